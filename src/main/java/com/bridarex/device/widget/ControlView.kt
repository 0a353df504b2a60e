/*
 * Renders a four-way directional pad whose arrows report a direction code over and over while
 * held. Each constructor inflates the layout and wires the four arrow images to one shared touch
 * listener. A press maps the arrow's id to 0–3, shows that arrow's highlight image and starts a
 * main-scope coroutine that calls the registered callback at once and then every repeatInterval
 * ms. Release or cancel stops the coroutine and hides every highlight, and each new start cancels
 * any earlier job first.
 */
package com.bridarex.device.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.device.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class ControlView : RelativeLayout {
    /**
     * Milliseconds between callbacks while an arrow stays pressed; holding for 1000 ms gives calls
     * at 0, 400 and 800 ms.
     */
    private val repeatInterval: Long = 400

    /**
     * Arrow images take the touches; each matching *TouchView is the highlight made visible only
     * while its arrow is pressed.
     */
    private var upView: AppCompatImageView? = null
    private var upTouchView: AppCompatImageView? = null
    private var leftView: AppCompatImageView? = null
    private var leftTouchView: AppCompatImageView? = null
    private var rightView: AppCompatImageView? = null
    private var rightTouchView: AppCompatImageView? = null
    private var downView: AppCompatImageView? = null
    private var downTouchView: AppCompatImageView? = null

    /**
     * Called on the main thread with the pressed arrow's direction code on every repeat tick.
     */
    private var onControlListener: ((direct: Int) -> Unit)? = null
    private var repeatJob: Job? = null
    private var started: Boolean = false
    private val scope: CoroutineScope = MainScope()

    /**
     * One listener serves all four arrows; the touched view's id alone tells which arrow fired.
     */
    @SuppressLint("ClickableViewAccessibility")
    private val touchListener: View.OnTouchListener = View.OnTouchListener { view, motionEvent ->
        notify(getDirection(view.id), motionEvent)
    }

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        val root = LayoutInflater.from(context).inflate(R.layout.view_device_control, this, true)
        upView = root.findViewById(R.id.controlUp)
        upTouchView = root.findViewById(R.id.controlUpTouch)
        leftView = root.findViewById(R.id.controlLeft)
        leftTouchView = root.findViewById(R.id.controlLeftTouch)
        rightView = root.findViewById(R.id.controlRight)
        rightTouchView = root.findViewById(R.id.controlRightTouch)
        downView = root.findViewById(R.id.controlDown)
        downTouchView = root.findViewById(R.id.controlDownTouch)

        upView?.setOnTouchListener(touchListener)
        leftView?.setOnTouchListener(touchListener)
        rightView?.setOnTouchListener(touchListener)
        downView?.setOnTouchListener(touchListener)
    }

    fun setOnControlListener(onType: (direct: Int) -> Unit) {
        this.onControlListener = onType
    }

    fun setStarted(started: Boolean) {
        this.started = started
    }

    // 按钮 id 对应的方向：0 上，1 左，2 右，3 下，其他为 -1
    private fun getDirection(id: Int): Int {
        return when (id) {
            R.id.controlUp -> 0
            R.id.controlLeft -> 1
            R.id.controlRight -> 2
            R.id.controlDown -> 3
            else -> -1
        }
    }

    /**
     * Always returns true so the arrow consumes the gesture and still receives the later UP or
     * CANCEL that stops repeating; MOVE events change nothing.
     */
    private fun notify(direct: Int, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The lambda reads onControlListener on each tick, so a listener set during a
                // press is used from the next tick on.
                startRepeating { onControlListener?.invoke(direct) }
                setState(direct)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                stopRepeating()
                setState(-1)
            }
        }
        return true
    }

    // 按住期间每隔 repeatInterval 毫秒回调一次
    private fun startRepeating(onTick: () -> Unit) {
        // Cancelling first stops a second DOWN from leaving an older job running alongside the new
        // one.
        stopRepeating()
        repeatJob = scope.launch(Dispatchers.Main) {
            while (isActive) {
                ensureActive()
                onTick()
                delay(repeatInterval.toDuration(DurationUnit.MILLISECONDS))
            }
        }
        started = true
    }

    private fun stopRepeating() {
        repeatJob?.cancel()
        repeatJob = null
        started = false
    }

    /**
     * Passing -1 hides all four highlights; a direction from 0 to 3 shows exactly its own
     * highlight.
     */
    private fun setState(direct: Int) {
        upTouchView?.visibility = if (direct == 0) View.VISIBLE else View.GONE
        leftTouchView?.visibility = if (direct == 1) View.VISIBLE else View.GONE
        rightTouchView?.visibility = if (direct == 2) View.VISIBLE else View.GONE
        downTouchView?.visibility = if (direct == 3) View.VISIBLE else View.GONE
    }

}
