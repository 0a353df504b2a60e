package app.reminder

/**
 * EventBus message: the user's devices changed (a login, a device bound or unbound); the home page
 * reloads its device groups unless isRefreshed says it is done already.
 */
class EnabledSetting(val isRefreshed: Boolean)
