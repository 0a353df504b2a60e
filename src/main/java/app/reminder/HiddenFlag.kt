package app.reminder

/**
 * EventBus message of the reminder pairing (R2): the BLE link to the device failed (MTU or write): the setup screens close.
 */
class HiddenFlag(val isHidden: Boolean)
