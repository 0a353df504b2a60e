package app.reminder

/**
 * Sticky EventBus message of the reminder pairing (R2): the JSON of the Wi-Fi settings that the BLE
 * scan screen writes to the device.
 */
class TextCarrier(val text: String?)
