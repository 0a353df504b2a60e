package app.reminder

/**
 * Sticky EventBus message carrying one keyed value to the message tab of a camera, such as ("camera", camera).
 */
class KeyValueToken(val key: String, val value: Any?)
