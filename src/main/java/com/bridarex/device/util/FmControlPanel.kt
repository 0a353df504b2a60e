/*
 * Drives a floating FM panel that shows the play mode, the song name and a sleep-timer countdown.
 * bindViews must run first: it stores the context and views that the setters use, and some of them
 * are dereferenced with !!. Each setter ignores empty values and values equal to the last one it
 * applied. The countdown runs on a java.util.Timer that posts a tick to the main thread every
 * second. When the count drops below zero, the tick hides the panel root and stops the timer.
 */
package com.bridarex.device.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.device.R
import android.view.animation.RotateAnimation
import java.util.Formatter
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class FmControlPanel {
    private var root: RelativeLayout? = null

    private var playTypeView: AppCompatImageView? = null

    private var playSongView: TextView? = null
    private var deadlineTimeView: TextView? = null


    private var detailView: AppCompatImageView? = null

    private var context: Context? = null

    private var timer: Timer? = null

    private var timerTask: TimerTask? = null

    /**
     * Seconds still to show; only tickCountdown decrements it, and it runs on the main thread.
     */
    private var deadlineCountdownSeconds: Int = 0

    /**
     * Last values applied, kept so that repeated identical updates are skipped.
     */
    private var playType: String? = null
    private var songName: String? = null
    private var deadLineTime: String? = null

    fun bindViews(
        context: Context?,
        handle: View?,
        panelRoot: RelativeLayout?,
        onDetail: () -> Unit,
        onCancel: () -> Unit
    ) {
        this.context = context
        root = panelRoot
        // An empty click listener makes the panel consume taps, so they do not reach the views
        // underneath it.
        panelRoot?.setOnClickListener { }
        val cancelView: AppCompatImageView? = panelRoot?.findViewById(R.id.iv_fm_cancel)

        this.detailView = panelRoot?.findViewById(R.id.iv_fm_detail)

        playTypeView = panelRoot?.findViewById(R.id.playTypeView)

        playSongView = panelRoot?.findViewById(R.id.playSongView)

        deadlineTimeView = panelRoot?.findViewById(R.id.deadlineTimeView)

        detailView?.setOnClickListener {
            if (!ClickUtils.isFastClick(it)) onDetail()
        }

        cancelView?.setOnClickListener {
            if (!ClickUtils.isFastClick(it)) {
                stopCountdown()
                onCancel()
            }
        }

        // startRotation dereferences the view with !!, so the layout must contain iv_fm_detail.
        startRotation(detailView)

        // Dragging is enabled only when both views exist, and context!! then requires a non-null
        // context.
        if (handle != null && panelRoot != null) {
            DraggableViewHelper(context!!).enableDrag(handle, panelRoot)
        }
    }

    fun setDeadLineTime(deadLineTime: String) {
        if (deadLineTime.isEmpty()) return
        if (this.deadLineTime == deadLineTime) return
        this.deadLineTime = deadLineTime

        // The value is a count of seconds; text that is not an integer throws
        // NumberFormatException. A positive count starts the countdown, a negative one shows the
        // timer-closed text and zero shows the close-after-this-song text.
        val remainingSeconds = deadLineTime.toInt()
        // Any earlier timer is cancelled first, so two timers never tick on the same field.
        stopCountdown()
        when {
            remainingSeconds > 0 -> startCountdown(remainingSeconds)
            remainingSeconds < 0 -> deadlineTimeView?.text = context!!.resources.getString(R.string.fm_timer_close)
            else -> deadlineTimeView?.text =
                context!!.resources.getString(R.string.fm_timer_close_play_complete_music)
        }
        // The cached song name is applied again after the timer text changes.
        postSongNameUpdate()
    }

    fun setPlayType(type: String?) {
        if (type.isNullOrEmpty()) return
        if (playType == type) return
        playType = type

        val resources = context?.resources
        // "1" selects random play, "2" selects single play, and any other value falls back to the
        // loop drawable.
        val playTypeDrawable = when (playType) {
            "1" -> {
                resources?.getDrawableForDensity(R.drawable.iv_fm_play_random, 0, null)
            }
            "2" -> {
                resources?.getDrawableForDensity(R.drawable.iv_fm_play_single, 0, null)
            }
            else -> {
                resources?.getDrawableForDensity(R.drawable.iv_fm_play_circle, 0, null)
            }
        }
        playTypeView?.setImageDrawable(playTypeDrawable)
    }

    fun setSongName(name: String?) {
        if (name.isNullOrEmpty()) return
        if (songName == name) return
        songName = name
        postSongNameUpdate()
    }

    private fun postSongNameUpdate() {
        // Posting defers the update to the view's message queue, after any pending layout.
        playSongView?.post { applySongName() }
    }

    private fun applySongName() {
        // A marquee scrolls only when the text is single line and the view is selected or focused,
        // so all these flags are set together.
        playSongView?.apply {
            text = songName
            ellipsize = TextUtils.TruncateAt.MARQUEE
            isSingleLine = true
            isSelected = true
            isFocusable = true
            isFocusableInTouchMode = true
        }
    }

    private fun startCountdown(time: Int) {
        deadlineCountdownSeconds = time
        // A cancelled Timer cannot be reused, so each countdown creates a new one; run() executes
        // on the timer thread, so it posts the tick to the main looper before touching views.
        timer = Timer()
        val countdownTask = object : TimerTask() {
            override fun run() {
                val mainThreadHandler = Handler(Looper.getMainLooper())
                mainThreadHandler.post { tickCountdown() }
            }
        }
        timerTask = countdownTask
        // With no initial delay the first value appears at once. A count of 3 shows 00:03, 00:02,
        // 00:01 and 00:00, and the fifth tick sees -1 and hides the panel.
        timer?.schedule(countdownTask, 0L, 1000L)
    }

    private fun tickCountdown() {
        if (deadlineCountdownSeconds < 0) {
            root!!.visibility = View.GONE
            stopCountdown()
            return
        }

        // For 3725 seconds this gives second 5 and minute 2 (3725 / 60 = 62, and 62 % 60 = 2).
        val second = deadlineCountdownSeconds % 60
        val minute = deadlineCountdownSeconds / 60 % 60
        deadlineTimeView?.text = formatCountdown(minute, second)

        deadlineCountdownSeconds--
    }

    /**
     * Remaining time followed by "后关闭"; the hour part is shown only when it is above zero.
     */
    private fun formatCountdown(minute: Int, second: Int): String {
        // The hour is read from the field, which is not yet decremented, so it matches minute and
        // second: 3725 gives 1 and the text "01:02:05后关闭".
        val hour = deadlineCountdownSeconds / 60 / 60 % 60
        val stringBuilder = StringBuilder()
        val formatter = Formatter(stringBuilder, Locale.getDefault())
        return if (hour > 0) {
            formatter.format(
                "%02d:%02d:%02d后关闭",
                hour, minute, second
            ).toString()
        } else {
            formatter.format("%02d:%02d后关闭", minute, second)
                .toString()
        }
    }

    fun stopCountdown() {
        // The task and the timer are both cancelled, which ends the timer thread. The counter
        // reset keeps a tick that is already queued from hiding the panel.
        deadlineCountdownSeconds = 0
        timerTask?.cancel()
        timer?.cancel()
    }

    companion object {
        /**
         * Sets up an endless linear spin around the view's centre, one turn every 2000 ms after a
         * 10 ms start offset, and attaches it to the view.
         */
        fun startRotation(view: AppCompatImageView?): RotateAnimation {
            val rotateAnimation = RotateAnimation(
                0f,
                359f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            )
            rotateAnimation.interpolator = LinearInterpolator()
            rotateAnimation.duration = 2000
            rotateAnimation.repeatCount = Animation.INFINITE
            rotateAnimation.fillAfter = true
            rotateAnimation.startOffset = 10
            view!!.animation = rotateAnimation

            return rotateAnimation
        }
    }

}
