package app.reminder

/**
 * EventBus message of the reminder pairing (R2): the name screen closed on a failed BLE link: the Wi-Fi screen closes too.
 */
class ExpandedFlag(val isExpanded: Boolean)
