package app.reminder

/**
 * EventBus message: a snapshot of the live video was taken (image bytes, device id, channel).
 */
class SnapshotEvent(val image: ByteArray?, val deviceId: String?, val channel: Int)
