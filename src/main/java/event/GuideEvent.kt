package event

/**
 * Sticky EventBus message: whether there are unread messages, which the home page's message icon
 * shows.
 */
open class GuideEvent(val hasNew: Boolean)
