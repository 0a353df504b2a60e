package event

/**
 * Sticky EventBus message: whether there are unread messages, which the home page's message icon
 * shows.
 */
class GuideEvent(val hasNew: Boolean)
