package event

/**
 * Sticky EventBus message from the home page: the baby info changed, so pages that show it
 * (the moments of the camera page) load again.
 */
class RefreshEvent(val needRefresh: Boolean)
