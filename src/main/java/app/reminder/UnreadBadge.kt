package app.reminder

/**
 * EventBus message: the unread message count of a device changed (refresh, device id, device type).
 */
class UnreadBadge(val refresh: Boolean, val deviceId: String?, val deviceType: Int)
