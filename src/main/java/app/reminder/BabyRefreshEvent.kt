package app.reminder

/**
 * EventBus message asking the camera pages to reload the baby's moments and album.
 */
class BabyRefreshEvent(@JvmField val refresh: Boolean, val deviceId: String?, val type: Int, val data: Any?)
