package app.reminder

/**
 * Sticky EventBus message from the live view: a recorded voice clip (key, data) and its length.
 */
class KeyValueIndexed(val key: String, val value: Any?, val length: Int)
