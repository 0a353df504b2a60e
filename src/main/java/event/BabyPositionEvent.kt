package event

/**
 * EventBus message of the home page: the baby card scrolled into view ("babyPosition" and its
 * index), so the tabs below follow that baby.
 */
class BabyPositionEvent(val flag: String, val obj: Any?)
