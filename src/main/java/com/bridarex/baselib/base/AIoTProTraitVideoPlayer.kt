package com.bridarex.baselib.base

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bridarex.baselib.R
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * The portrait player of a liked moment: the video on a surface, with an optional background
 * music track played beside it (in music-video mode the video's own sound is off). A tap on the
 * player pauses or resumes both; the listener hears each state change and the end of the video.
 */
class AIoTProTraitVideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), SurfaceHolder.Callback {

    interface PlayerListener {
        fun onPlayStateChanged(isPlaying: Boolean)
        fun onComplete()
    }

    private val surfaceView = SurfaceView(context)
    /** The centre play mark, shown while paused. */
    val videoStatusView = ImageView(context)
    /** The control strip along the bottom, holding the download button. */
    val bottomLayout = RelativeLayout(context)
    val download = ImageView(context)

    var ijkMediaPlayer: IjkMediaPlayer? = null
        private set
    /** The background music, when one is set. */
    var mediaPlayer: MediaPlayer? = null
        private set

    private var playerListener: PlayerListener? = null
    private var musicVideoPlayMode = false
    private var paused = false
    private var prepared = false
    private var musicPrepared = false

    init {
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        videoStatusView.setImageResource(R.drawable.video_play_icon_new)
        addView(videoStatusView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        download.setImageResource(R.drawable.download)
        val downloadParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        downloadParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        bottomLayout.addView(download, downloadParams)
        addView(bottomLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        surfaceView.holder.addCallback(this)
        setOnClickListener { if (isPlaying()) pauseVideo() else resumeVideo() }
    }

    fun setPlayerListener(listener: PlayerListener?) {
        playerListener = listener
    }

    /** Starts the video at url (played at once unless startPaused). */
    fun setUpVideo(url: String?, title: String?, startPaused: Boolean) {
        releaseVideo()
        paused = startPaused
        prepared = false
        val player = IjkMediaPlayer()
        ijkMediaPlayer = player
        player.setOnPreparedListener {
            prepared = true
            applyVideoVolume()
            if (!paused) start()
        }
        player.setOnCompletionListener {
            mediaPlayer?.pause()
            videoStatusView.visibility = VISIBLE
            playerListener?.onPlayStateChanged(false)
            playerListener?.onComplete()
        }
        player.setDisplay(surfaceView.holder)
        player.setDataSource(url ?: "")
        player.prepareAsync()
    }

    /** Plays url beside the video; an empty url plays none. */
    fun setBackgroundMusic(url: String?) {
        mediaPlayer?.release()
        mediaPlayer = null
        musicPrepared = false
        if (url.isNullOrEmpty()) return
        val music = MediaPlayer()
        mediaPlayer = music
        music.isLooping = true
        music.setOnPreparedListener {
            musicPrepared = true
            if (!paused && prepared) it.start()
        }
        music.setDataSource(url)
        music.prepareAsync()
    }

    /** In music-video mode the video plays muted under its background music. */
    fun setMusicVideoPlayMode(musicMode: Boolean) {
        musicVideoPlayMode = musicMode
        applyVideoVolume()
    }

    /** Shows the play mark according to whether the video now plays. */
    fun setMusicPlayState() {
        videoStatusView.visibility = if (isPlaying()) GONE else VISIBLE
    }

    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    fun pauseVideo() {
        paused = true
        ijkMediaPlayer?.pause()
        mediaPlayer?.takeIf { it.isPlaying }?.pause()
        videoStatusView.visibility = VISIBLE
        playerListener?.onPlayStateChanged(false)
    }

    fun resumeVideo() {
        paused = false
        if (prepared) start()
    }

    fun releaseVideo() {
        ijkMediaPlayer?.release()
        ijkMediaPlayer = null
        mediaPlayer?.release()
        mediaPlayer = null
        prepared = false
    }

    private fun start() {
        ijkMediaPlayer?.start()
        if (musicPrepared) mediaPlayer?.start()
        videoStatusView.visibility = GONE
        playerListener?.onPlayStateChanged(true)
    }

    private fun isPlaying(): Boolean = ijkMediaPlayer?.isPlaying == true

    private fun applyVideoVolume() {
        val volume = if (musicVideoPlayMode) 0f else 1f
        ijkMediaPlayer?.setVolume(volume, volume)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        ijkMediaPlayer?.setDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        ijkMediaPlayer?.setDisplay(null)
    }
}
