package event

/**
 * Sticky EventBus message: the display mode was switched, so the main screen goes back to its home
 * tab and the home page stops its refresh.
 */
class ExchangeModeEvent
