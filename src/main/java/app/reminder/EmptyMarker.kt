package app.reminder

/**
 * EventBus message: a user has signed in.
 */
class EmptyMarker
