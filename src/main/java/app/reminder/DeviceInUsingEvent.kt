package app.reminder

/**
 * EventBus message that another account is using the camera now.
 */
class DeviceInUsingEvent
