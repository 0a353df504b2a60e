package app.reminder

/**
 * Sticky EventBus message carrying two names, read as first and second.
 */
class NamePair(val first: String?, val second: String?)
