package app.reminder

/**
 * Sticky EventBus message: the live page of a camera was left (the float window may take over).
 */
class VibrateFlag(val flag: Boolean)
