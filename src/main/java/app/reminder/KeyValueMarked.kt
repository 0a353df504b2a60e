package app.reminder

/**
 * Sticky EventBus message carrying a keyed value with a flag, such as ("camera", camera, true) when the live view hands its camera to the message tab.
 */
class KeyValueMarked @JvmOverloads constructor(val key: String, val value: Any?, val flag: Boolean = false)
