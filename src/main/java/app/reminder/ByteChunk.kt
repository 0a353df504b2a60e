package app.reminder

/**
 * Sticky EventBus message from the playback service: one audio frame (data, size).
 */
class ByteChunk(val data: ByteArray, val size: Int)
