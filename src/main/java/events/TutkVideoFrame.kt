package events

/**
 * Sticky EventBus message from the playback service: one received video frame and its stream info.
 */
class TutkVideoFrame(
    val data: ByteArray,
    val width: Int,
    val height: Int,
    val streamSn: Int,
    val time: Long,
    val isFirstFrame: Boolean
)
