package app.reminder

/**
 * EventBus message to the live view: the display layout should be adjusted.
 */
class AdjustDisplayLayoutEvent
