package app.reminder

/**
 * Sticky EventBus message from the settings page: the H.265 encoding switch was changed and the stream is ready again.
 */
class ReadyFlag(val isReady: Boolean)
