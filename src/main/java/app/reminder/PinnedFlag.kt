package app.reminder

/**
 * EventBus message of the reminder pairing (R2): the device answered over BLE that it is on the network.
 */
class PinnedFlag(val isPinned: Boolean)
