package app.reminder

/**
 * Sticky EventBus message: the local pictures changed.
 */
class ShowFlag(val changed: Boolean)
