/*
 * Draws a circular four-way pad and repeatedly reports which direction is held. onSizeChanged sets
 * the center, the radius and the arc bounds, which onDraw and hitTestSector depend on. A touch
 * down picks a sector and starts a coroutine that calls the listener every 100 ms. Up or cancel
 * clears the highlight and cancels that coroutine. pressedIndex is shared between touch handling
 * and drawing, so each change is followed by invalidate().
 */
package com.bridarex.device.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ControlMenuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var centerX = 0f
    private var centerY = 0f
    private var radius = 0f

    private val backgroundColor = Color.parseColor("#F8F8F8")
    private val ringColor = Color.parseColor("#EAEAEA")
    private val dotColor = Color.parseColor("#9E9E9E")

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val bounds = RectF()

    private var pressedIndex = -1
    private var controlListener: ((value: Int) -> Unit)? = null

    /**
     * Main-thread scope, but startTimer launches on Dispatchers.IO, so the listener runs on a
     * background thread.
     */
    private val scope = MainScope()
    private var job: Job? = null
    private var started = false

    private fun startTimer(onTick: () -> Unit) {
        // Cancels any running job first, so at most one ticker is active.
        stopTimer()
        // Repeats the tick every 100 ms until the job is cancelled
        job = scope.launch(Dispatchers.IO) {
            // The first tick fires at once, because the delay comes after onTick.
            while (isActive) {
                ensureActive()
                onTick()
                delay(100)
            }
        }
        started = true
    }

    private fun stopTimer() {
        job?.cancel()
        job = null
        started = false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        paint.color = backgroundColor
        paint.style = Paint.Style.FILL
        canvas.drawCircle(centerX, centerY, radius, paint)

        // Start angles match hitTestSector indexes in screen angles (clockwise from +x): 0 covers
        // 225 to 315 (up), 1 covers 135 to 225 (left), 2 covers -45 to 45 (right), 3 covers 45 to
        // 135 (down).
        if (pressedIndex != -1) {
            paint.color = ringColor
            val startAngle = when (pressedIndex) {
                0 -> 225f
                1 -> 135f
                2 -> -45f
                3 -> 45f
                else -> 0f
            }
            canvas.drawArc(bounds, startAngle, 90f, true, paint)
        }

        // The inner disc repaints the wedge's center, so only the outer ring segment stays
        // highlighted.
        paint.color = backgroundColor
        paint.style = Paint.Style.FILL
        canvas.drawCircle(centerX, centerY, radius / 2, paint)

        paint.color = dotColor
        canvas.drawCircle(centerX, centerY, radius * 0.06f, paint)

        drawArrows(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the smaller side so the view is square and the circle fills it.
        val defaultSize = minOf(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        )
        setMeasuredDimension(defaultSize, defaultSize)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centerX = w.toFloat() / 2
        centerY = h.toFloat() / 2
        // The view is square, so half the width is also the distance to the top and bottom edges.
        radius = centerX
        bounds.set(0f, 0f, w.toFloat(), h.toFloat())
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val pressed = hitTestSector(x, y)
                if (pressed != pressedIndex) {
                    pressedIndex = pressed
                    invalidate()
                }
                // The value is fixed at ACTION_DOWN and ACTION_MOVE is ignored, so sliding to
                // another sector keeps reporting the first one.
                startTimer { controlListener?.invoke(pressed) }
            }
            MotionEvent.ACTION_UP -> {
                pressedIndex = -1
                invalidate()
                stopTimer()
            }
            MotionEvent.ACTION_CANCEL -> {
                pressedIndex = -1
                invalidate()
                stopTimer()
            }
        }
        // Consumes every event so the later UP and CANCEL events reach this view.
        return true
    }

    fun setOnControlListener(onType: (Int) -> Unit) {
        controlListener = onType
    }

    fun setStarted(started: Boolean) {
        this.started = started
    }

    private fun drawArrow(canvas: Canvas, size: Float, x: Float, y: Float, rotation: Float) {
        // The restore in finally undoes the translate and rotate even if drawing throws, so later
        // arrows start from clean canvas state.
        val checkpoint = canvas.save()

        canvas.translate(x, y)
        try {
            canvas.rotate(rotation)
            path.reset()
            // At rotation 0 the triangle points up, with its apex size above the base line.
            // Rotating by 90 makes it point right and 270 makes it point left.
            path.moveTo(0f, -size)
            path.lineTo(-size, 0f)
            path.lineTo(size, 0f)
            path.close()
            canvas.drawPath(path, paint)
        } finally {
            canvas.restoreToCount(checkpoint)
        }
    }

    private fun drawArrows(canvas: Canvas) {
        paint.color = dotColor

        // 0.7 of the radius lies between the inner disc (0.5) and the edge (1.0), so the arrows
        // sit on the ring.
        val dis = radius * 0.7f
        val size = radius * 0.08f
        val up = centerY - dis
        drawArrow(canvas, size, centerX, up, 0f)
        val down = centerY + dis
        drawArrow(canvas, size, centerX, down, 180f)
        val left = centerX - dis
        drawArrow(canvas, size, left, centerY, 270f)
        val right = centerX + dis
        drawArrow(canvas, size, right, centerY, 90f)
    }

    // Returns 0 (up), 1 (left), 2 (right), 3 (down) for a touch on the ring, else -1
    private fun hitTestSector(x: Float, y: Float): Int {
        val dx = x - centerX
        val dy = y - centerY
        // Example: with radius 100, a touch 80 px right of center gives dist 80, inside 50 to 100.
        // Its angle is 0, which is outside 45 to 315, so it returns 2.
        val dist = sqrt(dx * dx + dy * dy)

        return when {
            dist > radius -> -1
            dist < radius / 2 -> -1
            else -> {
                var angle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()
                // atan2 returns -180 to 180, so this shift moves the angle into 0 to 360 for the
                // range checks.
                if (angle < 0) angle += 360f
                when {
                    // Ranges share their end points and the first match wins: exactly 45 gives 3,
                    // and exactly 315 gives 0.
                    angle !in 45.0..315.0 -> 2
                    angle in 45.0..135.0 -> 3
                    angle in 135.0..225.0 -> 1
                    angle in 225.0..315.0 -> 0
                    else -> -1
                }
            }
        }
    }
}
