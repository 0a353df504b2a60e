package com.bridarex.babyprotencent.widget.msgVideoPlayer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.bridarex.babyprotencent.R
import com.bridarex.tencent_iot.view.TencentMonitor

/**
 * The message player's video: the event's clip from the camera drawn in a TencentMonitor, a still
 * frame over it while paused, play/pause, time labels and seek bar, sound and full-screen
 * switches, and the full-screen title bar. Taps go to the page's ControlListener; the page sets
 * the playing state, the progress and the mode (as babypro's message player does over TUTK).
 */
class BabyProTencentMessageVideoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle), View.OnClickListener {

    interface ControlListener {
        fun soundClick()

        fun fullScreenClick(isFullScreen: Boolean)

        fun onPlayViewClick()

        fun onReportClick()

        fun onPause()
    }

    val videoPlayView: TencentMonitor?
    val seekBar: SeekBar?
    val snapIv: ImageView?
    val current: TextView?
    val total: TextView?
    val fullScreenTitle: TextView?
    private val playSwitch: ImageView?
    private val soundSwitch: ImageView?
    private val fullScreenSwitch: ImageView?
    private val topTitleLayout: View?

    private var controlListener: ControlListener? = null
    private var playing = false
    private var fullScreen = false

    init {
        val view = View.inflate(context, R.layout.babyprotencent_view_message_video_player, this)
        videoPlayView = view.findViewById(R.id.videoPlayer)
        seekBar = view.findViewById(R.id.progress)
        snapIv = view.findViewById(R.id.iv_snap)
        current = view.findViewById(R.id.current)
        total = view.findViewById(R.id.total)
        fullScreenTitle = view.findViewById(R.id.fullScreenTitle)
        playSwitch = view.findViewById(R.id.videoStatusSwitch)
        soundSwitch = view.findViewById(R.id.audioSwitch)
        fullScreenSwitch = view.findViewById(R.id.fullScreenSwitch)
        topTitleLayout = view.findViewById(R.id.topTitleLayout)
        playSwitch?.setOnClickListener(this)
        soundSwitch?.setOnClickListener(this)
        fullScreenSwitch?.setOnClickListener(this)
        view.findViewById<View>(R.id.fullScreenBack)?.setOnClickListener(this)
        view.findViewById<View>(R.id.fullScreenDownload)?.setOnClickListener(this)
        setVideoPlaying(false)
        setFullScreen(false)
    }

    fun setOnControlListener(listener: ControlListener?) {
        controlListener = listener
    }

    /** Any non-zero baby-voice permission keeps the sound switch off limits. */
    fun setPermissionStatus(babyVoicePermission: Int) {
        soundSwitch?.isEnabled = babyVoicePermission == 0
    }

    fun setSound(mute: Boolean) {
        soundSwitch?.setImageResource(if (mute) R.drawable.voice_close_icon_new else R.drawable.voice_play_icon_new)
    }

    /** Changes the state and the icon only; the page starts and stops the stream. */
    fun setVideoPlaying(playing: Boolean) {
        this.playing = playing
        playSwitch?.setImageResource(if (playing) R.drawable.video_play_icon_new else R.drawable.video_stop_icon_new)
    }

    fun isPlaying(): Boolean = playing

    /** The clip draws again: the still frame goes. */
    fun play() {
        snapIv?.visibility = View.GONE
        videoPlayView?.visibility = View.VISIBLE
    }

    fun resume() {
        snapIv?.visibility = View.GONE
    }

    fun stop() {
        setVideoPlaying(false)
    }

    fun refreshSeekBarStatus(playing: Boolean) {
        setVideoPlaying(playing)
    }

    fun isFullScreenMode(): Boolean = fullScreen

    fun setFullScreen(fullScreen: Boolean) {
        this.fullScreen = fullScreen
        topTitleLayout?.visibility = if (fullScreen) View.VISIBLE else View.GONE
        fullScreenSwitch?.visibility = if (fullScreen) View.GONE else View.VISIBLE
        fullScreenSwitch?.setImageResource(R.drawable.camera_ic_full)
    }

    override fun onClick(view: View) {
        val listener = controlListener ?: return
        when (view.id) {
            R.id.videoStatusSwitch -> if (playing) listener.onPause() else listener.onPlayViewClick()
            R.id.audioSwitch -> listener.soundClick()
            R.id.fullScreenSwitch -> listener.fullScreenClick(!fullScreen)
            R.id.fullScreenBack -> listener.fullScreenClick(false)
            R.id.fullScreenDownload -> listener.onReportClick()
        }
    }
}
