package app.reminder

/**
 * EventBus message carrying one keyed value, such as ("NeedRefresh", null) or ("isDelete", true).
 */
class KeyValueSlot(val key: String, val value: Any?)
