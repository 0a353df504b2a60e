package app.reminder

/**
 * Sticky EventBus message: the local videos changed.
 */
class AutoFlag(val changed: Boolean)
