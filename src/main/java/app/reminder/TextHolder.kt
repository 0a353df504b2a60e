package app.reminder

/**
 * EventBus message carrying the device's new name after a rename.
 */
class TextHolder(val text: String?)
