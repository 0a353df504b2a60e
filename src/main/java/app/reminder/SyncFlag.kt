package app.reminder

/**
 * EventBus message from the media library of the baby pro camera page: its grid entered (true) or
 * left edit mode.
 */
class SyncFlag(@JvmField val sync: Boolean)
