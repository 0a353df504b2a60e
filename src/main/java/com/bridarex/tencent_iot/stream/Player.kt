/*
 * Plays a device stream through an IjkMediaPlayer onto a TencentMonitor surface, with a start
 * timeout, muting while the view is hidden, and delivery of SEI data to registered callbacks.
 * startPlayer starts a 15 second timeout, hooks a pre-draw listener onto the monitor, maps the
 * quality to a probe size and resolution, then builds, configures and starts the player on the
 * main dispatcher. The first rendered frame stops the timeout, while a player error or an expired
 * timeout reports CONNECTED_FAILED through onStatus. stopPlayer undoes this, but it leaves
 * callbackList, volume, speakAble and voicePermission as they are.
 */
package com.bridarex.tencent_iot.stream

import android.util.Size
import android.view.ViewTreeObserver
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.iot.video.link.util.audio.AudioRecordUtil
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class Player {
    companion object {
        // IjkMediaPlayer option categories
        private const val FORMAT = 1
        private const val CODEC = 2
        private const val PLAYER = 4

        /**
         * startPlayer picks one of these by quality and stores it in size.
         */
        val SIZE_4K = Size(3840, 2160)
        val SIZE_3K = Size(2880, 1620)
        val SIZE_2K = Size(2560, 1440)
        val SIZE_1080 = Size(1920, 1080)
        val SIZE_360 = Size(640, 360)
    }

    private var audioRecordUtil: AudioRecordUtil? = null
    private var cmd: Cmd? = null
    private var ijkMediaPlayer: IjkMediaPlayer? = null
    private var playerJod: Job? = null
    private var onStatus: ((Int) -> Unit)? = null
    private var isSurfaceVisible = false
    private var speakAble: Boolean = false
    /**
     * Last volume asked for, restored by onPreDrawListener whenever the monitor becomes shown
     * again.
     */
    private var volume: Float = 0f
    /**
     * 0 sets the "an" option to 0, and any other value sets it to 1.
     */
    private var voicePermission = 0
    var size = SIZE_1080
    private var monitor: TencentMonitor? = null
    /**
     * Seconds counted by startTimeout.
     */
    private var timeout = 0
    private var timeoutJod: Job? = null

    /**
     * onInfoSEI copies this list under its lock before iterating, so callbacks can register or
     * unregister while SEI is being delivered.
     */
    private val callbackList: MutableList<TencentIOT.OnCommandCallback> =
        Collections.synchronizedList(ArrayList())

    private val onInitListener = object : IMediaPlayer.OnInfoListener {
        override fun onInfo(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
            "onInfo...what=$what extra=$extra"
            // The first frame ends the 15 s start timeout.
            if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) stopTimeout()
            return true
        }

        override fun onInfoAudioPcmData(mp: IMediaPlayer?, data: ByteArray?, audioSize: Int) {
            // Player PCM is passed on only while speaking is enabled and a recorder has been set.
            if (speakAble && audioRecordUtil != null && audioSize > 0)
                audioRecordUtil!!.setPlayerPcmData(data)
        }

        override fun onInfoSEI(mp: IMediaPlayer?, what: Int, extra: Int, sei: String?): Boolean {
            // Flags on cmd that SEI has arrived, then passes the string to each callback.
            cmd?.setOnSeiReceived(true)
            synchronized(callbackList) { callbackList.toList() }.forEach {
                it.onInfoSEI(sei)
            }
            return true
        }
    }

    private val onErrorListener = IMediaPlayer.OnErrorListener { _, what, extra ->
        "onError...what=$what extra=$extra"
        onStatus?.invoke(TencentIOT.CONNECTED_FAILED)
        true
    }

    /**
     * Does nothing when ijkMediaPlayer is null, so it must run after the player is created and
     * before setDataSource and prepareAsync; probesize comes from the quality, e.g. "high" gives
     * 51200.
     */
    private fun settingPlayer(probesize: Long) {
        ijkMediaPlayer?.run {
            setOption(FORMAT, "analyzemaxduration", 100L)
            setOption(FORMAT, "probesize", probesize)
            setOption(PLAYER, "packet-buffering", 0L)
            setOption(PLAYER, "start-on-prepared", 1L)
            setOption(CODEC, "threads", 2L)
            setOption(PLAYER, "sync-av-start", 0L)
            setOption(PLAYER, "mediacodec", 1L)
            setOption(PLAYER, "mediacodec-auto-rotate", 1L)
            setOption(PLAYER, "mediacodec-handle-resolution-change", 1L)
            setOption(PLAYER, "an", if (voicePermission == 0) 0L else 1L)
            setFrameSpeed(1.05F)
            setMaxPacketNum(5)
        }
    }

    // Mutes the player while the monitor view is not shown
    private val onPreDrawListener = ViewTreeObserver.OnPreDrawListener {
        // Compares against the cached visibility so volume changes only on a transition: hidden
        // sets 0, and shown again restores volume. Returning true lets the draw go ahead.
        if (monitor?.isShown != isSurfaceVisible) {
            isSurfaceVisible = monitor?.isShown ?: false
            (if (isSurfaceVisible) volume else 0f).run {
                ijkMediaPlayer?.setVolume(this, this)
            }
        }
        true
    }

    // Reports a failure once 15 seconds have passed without the timeout being stopped
    private fun startTimeout() {
        // Counts once per second on the IO dispatcher, so onStatus is called off the main thread;
        // at 15 it reports failure and cancels its own job, which ends the loop.
        timeoutJod = MainScope().launch(Dispatchers.IO) {
            while (isActive) {
                if (timeout >= 15) {
                    onStatus?.invoke(TencentIOT.CONNECTED_FAILED)
                    stopTimeout()
                } else {
                    timeout++
                    delay(1000)
                }
            }
        }
    }

    private fun stopTimeout() {
        // The counter is reset only when a job exists.
        timeoutJod?.apply {
            timeout = 0
            cancel()
            timeoutJod = null
        }
    }

    fun registerCallback(onCommandCallback: TencentIOT.OnCommandCallback) {
        // Duplicates are ignored, so each callback gets each SEI once.
        if (callbackList.contains(onCommandCallback)) return
        callbackList.add(onCommandCallback)
    }

    fun setAudioRecordUtil(audioRecordUtil: AudioRecordUtil) {
        this.audioRecordUtil = audioRecordUtil
    }

    fun setOnStatus(onStatus: (Int) -> Unit) {
        this.onStatus = onStatus
    }

    fun setSpeakAble(able: Boolean) {
        this.speakAble = able
    }

    fun setVoicePermission(permission: Int) {
        this.voicePermission = permission
    }

    /**
     * Applied at once, whether or not the monitor is shown.
     */
    fun setVolume(v: Float) {
        volume = v
        ijkMediaPlayer?.run {
            setVolume(volume, volume)
        }
    }

    fun startPlayer(cmd: Cmd, monitor: TencentMonitor, url: String, quality: String, isMuted: Boolean) {
        startTimeout()
        this.cmd = cmd
        this.monitor = monitor.apply {
            viewTreeObserver?.addOnPreDrawListener(onPreDrawListener)
        }

        // E.g. "super/2k" gives probesize 102400 and 2560x1440, and any unknown quality gives
        // 10240 and 640x360.
        val (probesize, resolution) = when(quality) {
            "super/4k" -> 102400L to SIZE_4K
            "super/3k" -> 102400L to SIZE_3K
            "super/2k" -> 102400L to SIZE_2K
            "high" -> 51200L to SIZE_1080
            else -> 10240L to SIZE_360
        }
        size = resolution

        // Dispatchers.Main posts this block, so cancelling playerJod in stopPlayer before it runs
        // stops the player from being created.
        playerJod = MainScope().launch(Dispatchers.Main) {
            ijkMediaPlayer = IjkMediaPlayer()

            ijkMediaPlayer?.reset()
            ijkMediaPlayer?.setOnInfoListener(onInitListener)
            ijkMediaPlayer?.setOnPreparedListener {

            }
            ijkMediaPlayer?.setOnErrorListener(onErrorListener)
            ijkMediaPlayer?.setOnCompletionListener {

            }
            settingPlayer(probesize)
            // Exits after the player is created, so stopPlayer still stops and releases it.
            if (url.contains("app.xnet").not()) {
                onStatus?.invoke(TencentIOT.CONNECTED_FAILED)
                return@launch
            }
            ijkMediaPlayer?.setDataSource(url)
            ijkMediaPlayer?.setSurface(monitor.surface)
            ijkMediaPlayer?.prepareAsync()
            ijkMediaPlayer?.start()
            // Unmuted starts at 1, which also becomes the volume restored when the view reappears.
            setVolume(if (isMuted) 0f else 1f)
        }
    }

    fun startRecord(path: String): Int {
        // Gives -1 when no player exists, otherwise the player's own result.
        return ((ijkMediaPlayer?.startRecord(path) ?: -1)).also {
            "startRecord...result=$it"
        }
    }

    fun stopPlayer() {
        stopTimeout()
        playerJod?.apply{
            cancel()
        }
        // Exceptions are swallowed so the listener removal and clearing below always run.
        try {
            ijkMediaPlayer?.stop()
            ijkMediaPlayer?.release()
        } catch (ex: Exception) {
            "player stop error [$ex]"
        }
        // Must happen before monitor is set to null, or the listener stays attached.
        monitor?.viewTreeObserver?.removeOnPreDrawListener(onPreDrawListener)
        monitor = null
        ijkMediaPlayer = null
        audioRecordUtil = null
        onStatus = null
        cmd = null
    }

    fun stopRecord(): Int {
        return ((ijkMediaPlayer?.stopRecord() ?: -1)).also {
            "stopRecord...result=$it"
        }
    }

    fun unregisterCallback(onCommandCallback: TencentIOT.OnCommandCallback) {
        callbackList.remove(onCommandCallback)
    }
}
