package event

/**
 * EventBus message between screens: what happened (name, such as "NeedRefresh") and its data.
 */
class EventMessage(val name: String, val data: Any?)
