package app.reminder

/**
 * EventBus message of the reminder pairing (R2): the device did not report itself on the network in time: the scan and Wi-Fi screens close.
 */
class CheckedFlag(val isChecked: Boolean)
