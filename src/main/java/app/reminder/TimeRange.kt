package app.reminder

/**
 * Sticky EventBus message from the playback service: the time and frame number of the frame shown.
 */
class TimeRange(val time: Long, val frameNo: Long)
