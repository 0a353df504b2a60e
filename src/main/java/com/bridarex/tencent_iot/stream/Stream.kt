/*
 * Waits on the main thread until the device connection is ready, then starts a player on a
 * live-stream URL. Each start launches a coroutine that checks every 50 ms for connectCode 0, a
 * non-empty urlPrefix and a surface not reported invalid. It then calls startPlayer with urlPrefix
 * plus StreamUtils.getStream and exits. startStream restarts the primary stream through
 * stopStream, while startSecondStream runs its own job beside it. The public fields are read on
 * every check, so they can be set after a start call.
 */
package com.bridarex.tencent_iot.stream

import com.bridarex.tencent_iot.view.TencentMonitor
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

class Stream {

    /**
     * Holds the player of the primary stream only; stopStream stops it, and the player given to
     * startSecondStream is not kept here.
     */
    private var player: Player? = null
    /**
     * Stays -1 until assigned, and both polling loops wait until it equals 0.
     */
    var connectCode = -1
    var urlPrefix = ""
    var deviceId = ""
    private var streamJob: Job? = null
    private var secondStreamJob: Job? = null

    fun startSecondStream(
        cmd: Cmd,
        player: Player,
        monitor: TencentMonitor?,
        quality: String,
        channel: Int,
        isMuted: Boolean = true
    ) {
        secondStreamJob?.cancel()
        secondStreamJob =
            MainScope().launch(Dispatchers.Main + CoroutineExceptionHandler { _, _ ->
                //捕捉异常
            }) {
                while (isActive) {
                    ensureActive()
                    // A null surface passes as well, because only isValid returning false holds
                    // the start back.
                    if (connectCode == 0 && urlPrefix.isNotEmpty()
                        && (monitor == null
                                || (monitor.surface?.isValid != false))
                    ) {
                        // Only the part before the first slash goes into the stream id, e.g. "a/b"
                        // gives "a", while startPlayer still gets the full quality string.
                        val streamId = StreamUtils.getStream(
                            channel,
                            if (quality.contains("/")) quality.substringBefore("/") else quality,
                            deviceId
                        )
                        player.startPlayer(
                            cmd,
                            monitor!!,
                            urlPrefix + streamId,
                            quality,
                            isMuted
                        )
                        break
                    }
                    delay(50.milliseconds)
                }
                secondStreamJob?.cancel()
            }
    }


    fun startStream(
        cmd: Cmd,
        player: Player,
        monitor: TencentMonitor?,
        quality: String,
        channel: Int,
        isMuted: Boolean = true
    ) {
        // Cancels both jobs and stops the old player before the new one is stored, so a restart
        // does not leave an earlier loop polling.
        stopStream()
        this.player = player
        streamJob =
            MainScope().launch(Dispatchers.Main + CoroutineExceptionHandler { _, _ ->
                //捕捉异常
            }) {
                while (isActive) {
                    ensureActive()
                    if (connectCode == 0 && urlPrefix.isNotEmpty()
                        //监视器存在才判断其有效性
                        && (monitor == null
                                || (monitor.surface?.isValid != false))
                    ) {
                        val streamId = StreamUtils.getStream(
                            channel,
                            if (quality.contains("/")) quality.substringBefore("/") else quality,
                            deviceId
                        )
                        player.startPlayer(cmd, monitor!!, urlPrefix + streamId, quality, isMuted)
                        break
                    }
                    delay(50.milliseconds)
                }
                streamJob?.cancel()
            }
    }

    /**
     * Every step is null-guarded, so calling it with nothing running does nothing.
     */
    fun stopStream() {
        streamJob?.cancel()
        secondStreamJob?.cancel()
        player?.stopPlayer()
        streamJob = null
        secondStreamJob = null
        player = null
    }

}
