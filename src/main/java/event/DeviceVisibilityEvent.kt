package event

/**
 * EventBus message: a camera's live page is closing (visible = true), so the pages under it may show again.
 */
class DeviceVisibilityEvent(val visible: Boolean)
