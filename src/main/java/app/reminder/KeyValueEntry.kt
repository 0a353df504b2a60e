package app.reminder

/**
 * Sticky EventBus message carrying one keyed value between the pages of a camera, such as ("camera", camera).
 */
class KeyValueEntry(val key: String, val value: Any?)
