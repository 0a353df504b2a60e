package com.bridarex.device.util

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bridarex.device.R
import com.bridarex.device.widget.SpinAnimation

/**
 * The live page's floating FM button: a spinning disc that opens the FM page and a play/pause
 * button, shown in the page's FM button layout while the device plays an album.
 */
class AudioPlayer {

    private var disc: ImageView? = null
    private var playButton: ImageView? = null
    private var spinAnimation: SpinAnimation? = null

    /** The album the device reports playing; empty when nothing plays. */
    var album: String = ""
        private set
    var fmMode: String? = null
    var endPlayTime: String? = null

    /** Builds the disc and the play button into [fmButton]: the disc opens, the button toggles. */
    fun init(activity: Activity?, drawer: View?, fmButton: ViewGroup?, onOpen: () -> Unit, onToggle: () -> Unit) {
        if (activity == null || fmButton == null) return
        val size = activity.resources.getDimensionPixelSize(R.dimen.dp_45)
        disc = ImageView(activity).apply {
            id = View.generateViewId()
            setImageResource(R.drawable.music_player_music_list_normal)
            setOnClickListener { onOpen() }
        }
        playButton = ImageView(activity).apply {
            setImageResource(R.drawable.music_player_pause)
            setOnClickListener { onToggle() }
        }
        fmButton.addView(disc, RelativeLayout.LayoutParams(size, size))
        fmButton.addView(playButton, RelativeLayout.LayoutParams(size, size).apply {
            addRule(RelativeLayout.END_OF, disc!!.id)
        })
        spinAnimation = createSpinAnimation(disc!!)
    }

    /** Shows [album] as playing and spins the disc. */
    fun play(album: String?) {
        this.album = album ?: ""
        disc?.contentDescription = this.album
        playButton?.setImageResource(R.drawable.music_player_playing)
        spinAnimation?.setRunning(true)
    }

    /** The device stopped: the disc stops and the album is forgotten. */
    fun clearPlayInfo() {
        album = ""
        disc?.contentDescription = null
        playButton?.setImageResource(R.drawable.music_player_pause)
        spinAnimation?.setRunning(false)
    }

    /** The live tab's names for the same: its FM button built, the song reported, stopped. */
    fun setup(activity: Activity?, drawer: View?, fmButton: ViewGroup?, onOpen: () -> Unit, onToggle: () -> Unit) =
        init(activity, drawer, fmButton, onOpen, onToggle)

    fun updateSongName(name: String?) = play(name)

    fun stop() = clearPlayInfo()

    companion object {
        /** A full turn every 10 s around the view's centre, repeated; set running to start it. */
        fun createSpinAnimation(view: View): SpinAnimation {
            val animation = SpinAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            animation.duration = 10_000L
            animation.repeatCount = Animation.INFINITE
            animation.interpolator = LinearInterpolator()
            view.animation = animation
            return animation
        }
    }
}
