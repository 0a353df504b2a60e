package app.reminder

/**
 * EventBus message from the media library: whether its grid is in edit mode (true) or not.
 */
class MuteFlag(val isMuted: Boolean)
