package app.reminder

/**
 * EventBus message: the live video can be shown now (posted once a frame with a picture arrived).
 */
class VisibleFlag(val isVisible: Boolean)
