package app.reminder

/**
 * EventBus message from the media library of a TUTK camera page: its grid entered (true) or left
 * edit mode.
 */
class DarkFlag(val dark: Boolean)
