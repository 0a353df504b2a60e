package app.reminder

import event.GuideEvent

/**
 * EventBus message from the announcements screen: whether unread messages are left, with a text.
 * It is a [GuideEvent], so the home page's message icon takes it.
 */
class FlagText(hasNew: Boolean, val text: String) : GuideEvent(hasNew)
