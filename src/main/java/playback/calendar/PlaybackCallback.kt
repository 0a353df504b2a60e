/*
 * Declares a listener contract for playback. Lifecycle steps, loading and error states, time and
 * speed changes, fullscreen toggles and the chosen VideoEvent each get their own callback.
 * onPlaybackUpdate carries several of these values at once.
 */
package playback.calendar

import com.bridarex.device.database.VideoEvent

interface PlaybackCallback {
    fun onStart()

    fun onLoadingChanged(isLoading: Boolean)

    fun onStop()

    fun onSeek(time: Long)

    fun onProgress(time: Long)

    fun onFinish()

    fun onPlaybackUpdate(
        time: Long, speed: Float, isPlaying: Boolean,
        isFullscreen: Boolean
    )

    fun onSpeedChanged(speed: Int)

    fun onRetry()

    fun onFullscreenChanged(isFullscreen: Boolean)

    fun onError()

    fun onPrepared()

    fun onComplete()

    fun onEventSelected(event: VideoEvent?)
}
