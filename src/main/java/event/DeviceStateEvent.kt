package event

/**
 * EventBus message: a device's state changed (its firmware upgrade, for one), so the home lists
 * showing devices of that type redraw their rows.
 */
class DeviceStateEvent(@JvmField val deviceType: Int)
