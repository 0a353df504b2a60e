package app.reminder

/**
 * Sticky EventBus message: a recording on the live view was stopped (silent), so other pages end their record timers.
 */
class SilentFlag(@JvmField val silent: Boolean)
