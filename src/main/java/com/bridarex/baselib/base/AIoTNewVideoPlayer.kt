/*
 * Wraps an IjkMediaPlayer in a FrameLayout that draws onto a SurfaceView and carries its own
 * play/pause, mute, seek, fullscreen and title controls. playVideo releases any earlier player,
 * builds a new one, applies options and starts asynchronous preparation; the prepared listener
 * then attaches the surface and starts or pauses playback. A coroutine job polls position and
 * duration while the flags isRunning and isCompleted allow, posting progress to the main thread.
 * Completion stops the player and sets needsReprepare, so the next resume resets it and prepares
 * the same URL again. Fullscreen and mute taps are only reported through PlayerListener; the view
 * itself changes mode or volume only when setFullscreenMode, setPortraitMode or
 * setPlayerMuteStatus are called.
 */
package com.bridarex.baselib.base

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.bridarex.baselib.R
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ViewAnimUtils

import java.io.IOException

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * Implements SurfaceHolder.Callback so surface size changes are handed to the player and a
 * destroyed surface pauses playback.
 */
class AIoTNewVideoPlayer : FrameLayout, SurfaceHolder.Callback {
    private val context: Context
    private var videoUrl: String? = null

    /**
     * Last known isShown value of the surface, compared on each pre-draw pass to detect the view
     * going out of sight.
     */
    private var lastSurfaceShown = false
    private var bottomRightLayout: LinearLayout? = null
    private var loadingAnimation: RotateAnimation? = null
    private var videoStatusIcon: ImageView? = null
    private var audioStatusIcon: ImageView? = null
    lateinit var fullscreen: ImageView
        private set
    private var backIcon: ImageView? = null
    private var downloadIcon: ImageView? = null
    private var playStateIcon: ImageView? = null
    private var topLayout: ConstraintLayout? = null
    private var bottomLayout: RelativeLayout? = null
    private var mediaPlayer: IjkMediaPlayer? = null
    private var surfaceView: SurfaceView? = null
    private var loadBgImage: ImageView? = null
    private var progressSeekBar: SeekBar? = null
    private var totalTimeText: TextView? = null
    private var currentTimeText: TextView? = null
    private var titleText: TextView? = null
    private var loadingIcon: AppCompatImageView? = null
    private var isFullscreen = false
    private var isPlaying = false
    /**
     * Set once completion stops the player; resumePlayback then resets and prepares instead of
     * calling start.
     */
    private var needsReprepare = false
    private var title: String? = null
    /**
     * When true, a tap on the surface pauses or resumes playback instead of toggling the control
     * bars. The JvmName on the setter keeps it from clashing on the JVM with the setControlsLocked
     * setter generated for controlsLocked.
     */
    @set:JvmName("setIsControlsLocked") var isControlsLocked: Boolean = false

    interface PlayerListener {
        fun onFullscreenChange(isFullscreen: Boolean)
        fun onVoiceClick()
    }

    private var playerListener: PlayerListener? = null

    /**
     * When true, play/pause clicks and the surface taps that toggle the bars are ignored.
     */
    var controlsLocked = false

    /**
     * Either isCompleted turning true or isRunning turning false ends the polling loop in
     * getRunJob.
     */
    private var isCompleted = false
    private var isRunning = true
    private var controlsVisible = true
    /**
     * Flipped on each locked surface tap by setPlayControlVisible; true means playing with the
     * play-state icon hidden.
     */
    private var isPlayControlVisible = true
    private var runJob: Job? = null

    constructor(context: Context) : super(context) {
        this.context = context
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.context = context
        initView(context)
    }

    /**
     * Order matters: the old player is released before the new one is created, options are applied
     * before preparation, and the surface callback is registered so surfaceChanged can attach the
     * display. With startPaused true the clip is still prepared and started, then paused in the
     * prepared listener. The play button stays unclickable until preparation finishes.
     */
    fun playVideo(url: String?, videoTitle: String?, startPaused: Boolean) {
        with(mediaPlayer) {
            if (this != null) {
                releasePlayer()
            }
        }
        isCompleted = false
        progressSeekBar?.progress = 0
        totalTimeText?.text = ScreenUtils.formatDurationMillis(0L)
        currentTimeText?.text = ScreenUtils.formatDurationMillis(0L)
        videoStatusIcon?.isClickable = false
        title = videoTitle
        videoUrl = url
        isRunning = true
        videoStatusIcon?.setImageDrawable(loadDrawable(R.drawable.video_play_icon_new))
        startLoadingAnimation()
        mediaPlayer = IjkMediaPlayer()
        setPlayerOptions()
        surfaceView?.holder?.addCallback(this)
        prepareVideo(startPaused)
    }

    private fun onPlayPauseClick(v: View?) {
        if (controlsLocked) return
        if (!isPlaying) {
            resumePlayback()
        } else {
            showPausedState()
        }
    }

    /**
     * Called from playVideo between creating the player and preparing it; does nothing if no
     * player exists.
     */
    fun setPlayerOptions() {
        mediaPlayer?.apply {
            setOption(1, "analyzeduration", 1L)
            setOption(1, "analyzemaxduration", 100L)
            setOption(1, "probesize", 10240L)
            setOption(1, "flush_packets", 1L)
            setOption(4, "packet-buffering", 1L)
            setOption(4, "framedrop", 1L)
            setOption(4, "enable-accurate-seek", 1L)
            setOption(1, "dns_cache_clear", 1L)
            setOption(4, "opensles", 0L)
            setOption(
                4,
                "overlay-format",
                842225234L
            )
            setOption(4, "start-on-prepared", 0L)
            setOption(2, "skip_loop_filter", 48L)
            setOption(1, "http-detect-range-support", 48L)
            setOption(4, "min-frames", 100L)
            setOption(1, "safe", 0L)
            setOption(1, "reconnect", 1L)
        }
    }

    // Polls the playback position every 100 ms and updates the progress on the UI dispatcher
    private fun getRunJob(): Job {
        // The job starts at once and keeps looping during preparation. Each pass clamps the
        // position to the duration, so a position of 10050 against a duration of 10000 is shown as
        // 10000, and a missing player yields 0 for both.
        return MainScope().launch(Dispatchers.IO) {
            while (isRunning && !isCompleted) {
                val totalDuration = mediaPlayer?.duration ?: 0L
                var currentDuration = mediaPlayer?.currentPosition ?: 0L
                currentDuration = minOf(currentDuration, totalDuration)
                MainScope().launch(Dispatchers.Main) {
                    updateProgress(currentDuration, totalDuration)
                }
                delay(100L)
            }
            runJob?.cancel()
        }
    }

    /**
     * Cancels any earlier poll job before creating a new one, so only one loop posts progress. If
     * the data source throws, the spinner stops and no preparation happens.
     */
    private fun prepareVideo(startPaused: Boolean) {
        runJob?.cancel()
        runJob = getRunJob()
        try {
            // A failed data source is logged and preparation is skipped.
            mediaPlayer?.setDataSource(context, Uri.parse(videoUrl))
        } catch (e: IOException) {
            e.printStackTrace()
            runJob?.cancel()
            stopLoadingAnimation()
            return
        }
        // The prepared listener attaches the surface holder, starts playback, and pauses again
        // when startPaused is true.
        mediaPlayer?.prepareAsync()
        mediaPlayer?.setOnPreparedListener { player ->
            runJob?.start()
            // 当视频准备完成后，启用播放/暂停按钮
            videoStatusIcon?.isClickable = true
            stopLoadingAnimation()

            player.setDisplay(surfaceView?.holder)
            player.start()
            isPlaying = true
            if (startPaused) showPausedState()
        }
        // Sets isCompleted so the polling loop exits, forces the bar to the full duration, then
        // stops the player and marks it for re-preparation.
        mediaPlayer?.setOnCompletionListener { mediaPlayer ->
            isCompleted = true
            updateProgress(mediaPlayer.duration, mediaPlayer.duration)
            stopPlayback()
        }
        mediaPlayer?.setOnBufferingUpdateListener { iMediaPlayer, i ->
            "setOnBufferingUpdateListener:${i}"
        }
        // Returns false, leaving the error unhandled by this listener.
        mediaPlayer?.setOnErrorListener { iMediaPlayer, i, i1 ->
            "setOnErrorListener i:${i} i1:${i1}"
            false
        }
    }

    /**
     * Clearing isRunning ends the polling loop; nulling the player afterwards turns every later
     * mediaPlayer?. call into a no-op until playVideo creates a new one.
     */
    fun releasePlayer() {
        isPlaying = false
        isRunning = false
        runJob?.cancel()
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * The seek bar works in milliseconds cast to Int, so max equals the duration; for a 90000 ms
     * clip at 45000 ms the thumb sits halfway. When both values format to the same text, the bar
     * is pushed to the end so it looks full at the last displayed time.
     */
    private fun updateProgress(currentPosition: Long, totalDuration: Long) {
        totalTimeText?.text = ScreenUtils.formatDurationMillis(totalDuration)
        progressSeekBar?.max = totalDuration.toInt()
        currentTimeText?.text = ScreenUtils.formatDurationMillis(currentPosition)
        progressSeekBar?.progress = currentPosition.toInt()

        if (ScreenUtils.formatDurationMillis(totalDuration) == ScreenUtils.formatDurationMillis(currentPosition)) {
            progressSeekBar?.progress = totalDuration.toInt()
        }
    }

    /**
     * Rotates the loading icon about its own centre, one 0 to 359 degree turn every 2000 ms,
     * repeating until stopLoadingAnimation clears it.
     */
    private fun startLoadingAnimation() {
        loadingIcon?.visibility = VISIBLE
        loadingAnimation = RotateAnimation(
            0f,
            359f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        ).apply {
            this.interpolator = LinearInterpolator()
            duration = 2000
            repeatCount = Animation.INFINITE
            fillAfter = true
            startOffset = 10
        }
        loadingIcon?.animation = loadingAnimation
    }

    private fun updateVoiceIcon(isMuted: Boolean) {
        if (isMuted) {
            audioStatusIcon?.setImageResource(R.drawable.voice_close_icon_new)
        } else {
            audioStatusIcon?.setImageResource(R.drawable.voice_play_icon_new)
        }
    }

    /**
     * Must run after initView has looked up the views, since fullscreen is lateinit and the other
     * views are read here.
     */
    private fun bindEvents() {
        fullscreen.setOnClickListener {
            playerListener?.onFullscreenChange(!isFullscreen)
        }

        videoStatusIcon?.setOnClickListener {
            onPlayPauseClick(it)
        }

        audioStatusIcon?.setOnClickListener {
            playerListener?.onVoiceClick()
        }


        progressSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // Seeks only when the user releases the thumb; progress is already in milliseconds, so
            // it goes straight to seekTo.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mediaPlayer?.seekTo(seekBar.progress.toLong())
                currentTimeText?.text = ScreenUtils.formatDurationMillis(seekBar.progress.toLong())
            }

        })
        backIcon?.setOnClickListener {
            playerListener?.onFullscreenChange(!isFullscreen)
        }

        // With isControlsLocked a tap flips between paused and playing; otherwise, unless
        // controlsLocked, it toggles the bars.
        surfaceView?.setOnClickListener {

            if (isControlsLocked) {
                setPlayControlVisible(isPlayControlVisible)
                return@setOnClickListener
            }
            if (controlsLocked) return@setOnClickListener
            setControlsVisible(!controlsVisible)
        }

        // Pauses when the surface stops being shown, for example when a parent is hidden;
        // returning true lets the draw proceed.
        surfaceView?.viewTreeObserver?.addOnPreDrawListener {
            if (lastSurfaceShown != surfaceView?.isShown) {
                lastSurfaceShown = surfaceView?.isShown ?: false
                if (!lastSurfaceShown) {
                    showPausedState()
                }
            }

            true
        }

        // The top bar starts hidden and is only shown in fullscreen mode.
        topLayout?.visibility = INVISIBLE

    }

    /**
     * Does nothing when already in the requested state. The top bar is animated only in
     * fullscreen, since portrait mode keeps it invisible; both bars slide over 300 ms.
     */
    private fun setControlsVisible(visible: Boolean) {
        if (controlsVisible == visible) return
        controlsVisible = visible
        if (controlsVisible) {
            if (isFullscreen) ViewAnimUtils.showWithAnim(topLayout, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L)
            ViewAnimUtils.showWithAnim(bottomLayout, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L)
        } else {
            if (isFullscreen) ViewAnimUtils.hideWithAnim(topLayout, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L)
            ViewAnimUtils.hideWithAnim(bottomLayout, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L)
        }
    }

    /**
     * Stores the inverse of its argument, and the caller passes the current value, so each call
     * flips it. Starting from true, the first locked tap sets it to false, pauses and shows the
     * play-state icon; the next tap resumes and hides it.
     */
    private fun setPlayControlVisible(visible: Boolean) {
        isPlayControlVisible = !visible
        if (isPlayControlVisible) {
            resumePlayback()
            playStateIcon?.visibility = GONE
        } else {
            showPausedState()
            playStateIcon?.visibility = VISIBLE
        }
    }

    /**
     * Restarts polling, since completion and stopPlayback end the loop while a plain pause does
     * not. After stopPlayback the player is reset and prepared again from videoUrl, this time
     * without pausing.
     */
    private fun resumePlayback() {
        videoStatusIcon?.setImageDrawable(loadDrawable(R.drawable.video_play_icon_new))
        isPlaying = true
        isRunning = true
        isCompleted = false

        runJob?.cancel()
        runJob = getRunJob()
        if (!needsReprepare) {
            mediaPlayer?.start()
        } else {
            mediaPlayer?.reset()
            prepareVideo(false)
            needsReprepare = false
        }
    }

    /**
     * Swaps in a prepared listener that attaches the display and pauses, so a preparation still in
     * progress ends paused rather than playing, then pauses the current player. The poll job keeps
     * running.
     */
    fun showPausedState() {
        isPlaying = false
        loadingIcon?.visibility = GONE
        videoStatusIcon?.setImageDrawable(loadDrawable(R.drawable.video_stop_icon_new))
        mediaPlayer?.setOnPreparedListener { player ->
            runJob?.start()
            // 当视频准备完成后，启用播放/暂停按钮
            videoStatusIcon?.isClickable = true
            stopLoadingAnimation()

            player.setDisplay(surfaceView?.holder)
            mediaPlayer?.pause()

            isPlaying = false


        }
        mediaPlayer?.pause()
    }

    /**
     * Cancels polling and stops the player; needsReprepare makes the next resume reset and prepare
     * again.
     */
    private fun stopPlayback() {
        needsReprepare = true  // 标记需要重新准备
        isPlaying = false
        loadingIcon?.visibility = GONE
        videoStatusIcon?.setImageDrawable(loadDrawable(R.drawable.video_stop_icon_new))
        runJob?.cancel()
        mediaPlayer?.stop()
    }

    private fun stopLoadingAnimation() {
        loadingIcon?.clearAnimation()
        loadingIcon?.visibility = GONE
        loadingAnimation?.cancel()
        loadingAnimation = null
    }

    /**
     * Hides the top bar and shows the fullscreen button; with isFullscreen false,
     * setControlsVisible leaves the top bar alone.
     */
    fun setPortraitMode() {
        isFullscreen = false
        topLayout?.visibility = INVISIBLE
        fullscreen.setImageResource(R.drawable.video_click_enter_fullscreen_new)
        fullscreen.visibility = VISIBLE
    }

    /**
     * Shows the top bar with the title and hides the fullscreen button; leaving fullscreen goes
     * through backIcon, which reports onFullscreenChange.
     */
    fun setFullscreenMode() {
        isFullscreen = true
        topLayout?.visibility = VISIBLE
        titleText?.text = title
        fullscreen.setImageResource(R.drawable.video_click_enter_fullscreen_new)
        titleText?.text = title
        fullscreen.visibility = GONE
    }

    override fun surfaceCreated(holder: SurfaceHolder) {

    }

    /**
     * Passes the resized surface to the player; playVideo registers this callback, so it attaches
     * whichever player is current.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        "surfaceChanged...format=${format} width=${width} height=${height}"
        holder.setFixedSize(width, height)
        mediaPlayer?.setDisplay(holder)
        mediaPlayer?.setSurface(holder.surface)
    }

    /**
     * Losing the surface pauses playback rather than releasing the player.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        showPausedState()
    }

    /**
     * Sets volume 0 or 1 on both channels; the icon changes even when no player exists.
     */
    fun setPlayerMuteStatus(isMuted: Boolean) {
        if (isMuted) {
            mediaPlayer?.setVolume(0F, 0F)
        } else {
            mediaPlayer?.setVolume(1F, 1F)
        }

        updateVoiceIcon(isMuted)
    }

    /**
     * Density 0 asks for the density of the current configuration, and no theme is applied.
     */
    private fun loadDrawable(drawableId: Int): Drawable? {
        return resources.getDrawableForDensity(drawableId, 0, null)
    }

    private fun onTopLayoutClick(v: View?) {}

    private fun onBottomLayoutClick(v: View?) {}

    private fun onLoadBgClick(v: View?) {}

    /**
     * Inflates the layout into this view, looks up each child, shows the stopped icon with the
     * loader hidden, then wires listeners; bindEvents comes last because it uses these references.
     */
    private fun initView(context: Context?) {
        LayoutInflater.from(context).inflate(R.layout.visitor_new_video_player, this)
        surfaceView = findViewById(R.id.surface_container)
        loadBgImage = findViewById(R.id.event_load_bg)
        videoStatusIcon = findViewById(R.id.video_status)
        audioStatusIcon = findViewById(R.id.audio_status)
        fullscreen = findViewById(R.id.fullscreen)
        progressSeekBar = findViewById(R.id.progress)
        totalTimeText = findViewById(R.id.total)
        topLayout = findViewById(R.id.layout_top)
        bottomLayout = findViewById(R.id.layout_bottom)
        bottomRightLayout = findViewById(R.id.bottom_right)
        playStateIcon = findViewById(R.id.iv_playState)
        downloadIcon = findViewById(R.id.download)
        topLayout?.setOnClickListener { onTopLayoutClick(it) }
        bottomLayout?.setOnClickListener { onBottomLayoutClick(it) }
        loadBgImage?.setOnClickListener { onLoadBgClick(it) }
        titleText = findViewById(R.id.title)
        backIcon = findViewById(R.id.back)
        currentTimeText = findViewById(R.id.current)
        loadingIcon = findViewById(R.id.loadingIcon)
        loadingIcon?.visibility = GONE
        videoStatusIcon?.setImageResource(R.drawable.video_stop_icon_new)
        bindEvents()
    }

    fun setPlayerListener(listener: PlayerListener?) {
        this.playerListener = listener
    }
}
