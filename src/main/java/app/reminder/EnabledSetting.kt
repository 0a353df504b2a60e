package app.reminder

/**
 * EventBus message that a device setting screen is usable (true) or no longer is, as after the
 * device was unbound.
 */
class EnabledSetting(val enabled: Boolean)
