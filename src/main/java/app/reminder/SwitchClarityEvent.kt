package app.reminder

/**
 * EventBus message to the live view: the clarity was switched.
 */
class SwitchClarityEvent
