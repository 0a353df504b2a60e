/*
 * Draws an animated, pulse-like waveform over a horizontally faded background band. Each setData
 * call runs on the UI thread through post, turns one input into pointCount random values, maps
 * them to screen points inside the chart padding and builds a polyline Path, keeping the previous
 * polyline. A ValueAnimator then reveals the new line from the left, while the old line is drawn
 * only to the right of a gap that moves just ahead of the new line's head, so the new wave seems
 * to overwrite the old one. onDraw paints the background and then the two partial paths that
 * onAnimationUpdate rebuilds on each frame. One Paint is shared, so each drawing step sets its own
 * shader and style.
 */
package com.bridarex.baby2plus.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import ui.common.UiHelper
import kotlin.math.max
import java.util.Random

/**
 * Hiển thị dạng sóng, thường dùng cho đồ thị nhịp tim
 */
class Baby2PlusHeartChart : View, UiHelper {

    private var backgroundColor = Color.parseColor("#EBF3FF")
    private var strokeColor = Color.parseColor("#EBF3FF")
    private var useGradient = true
    private var maxValue = 45// Giá trị tối đa
    private var pointCount = 100// Số lượng điểm dữ liệu
    private var animationDuration = 500L // Thời gian animation
    /**
     * Horizontal distance ahead of the new line's head at which the old line resumes, once the new
     * line is at least this long.
     */
    private var waveWidth = dpToPx(40f)

    // View size
    private var viewWidth = 0
    private var viewHeight = 0

    // Animation measurers
    private lateinit var previousMeasure: PathMeasure
    /**
     * Both measurers are first assigned in startAnimation, which runs before the animator can call
     * onAnimationUpdate, so they are set whenever that method reads them.
     */
    private lateinit var currentMeasure: PathMeasure
    private var pathAnimator: ValueAnimator? = null
    private var paddingLeft = dpToPx(12.0f)
    private var paddingRight = dpToPx(12.0f)
    private var paddingTop = dpToPx(7.0f)
    private var paddingBottom = dpToPx(7.0f)

    // Paint setup
    private val paint: Paint by lazy { createPaint() }

    /**
     * The style set here is overwritten on every draw, because the background and the wave both
     * use this paint.
     */
    private fun createPaint(): Paint {
        return Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            strokeWidth = dpToPx(2f)
            strokeJoin = Paint.Join.ROUND
        }
    }

    // Data storage
    private var firstData = true
    /**
     * Stays empty after the first setData, so the first animation has no old line to show.
     */
    private var previousValues = mutableListOf<Int>()
    private var currentValues = mutableListOf<Int>()
    private var previousPoints = mutableListOf<Point2>()
    private var currentPoints = mutableListOf<Point2>()

    /**
     * Replaced rather than reset on each refresh, so the PathMeasure objects built from the old
     * instances are not affected.
     */
    private var previousPath = Path()
    private var currentPath = Path()

    // Animation paths - reuse instances
    private val oldAnimatedPath = Path()
    /**
     * Cleared and refilled on every animation frame, and drawn as they are by onDraw.
     */
    private val newAnimatedPath = Path()

    // State flags
    private var lineVisible = true

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawBackground(canvas)

        if (lineVisible) {
            drawWaveLines(canvas)
        }
    }

    /**
     * Three bands (0–30%, 30–70% and 70–100% of the width) fade from edgeColor at both sides to a
     * flat centerColor in the middle. FILL is set again before each rect because drawWaveLines
     * leaves the paint in STROKE.
     */
    private fun drawBackground(canvas: Canvas) {
        if (useGradient) {
            val centerColor = applyAlpha(backgroundColor, 0.3f)
            val edgeColor = applyAlpha(backgroundColor, 0f)

            // Left section
            paint.shader = LinearGradient(
                0f, 0f, viewWidth * 0.3f, 0f,
                intArrayOf(edgeColor, centerColor), null, Shader.TileMode.CLAMP
            )
            paint.style = Paint.Style.FILL
            canvas.drawRect(0f, 0f, viewWidth * 0.3f, viewHeight.toFloat(), paint)

            // Center section
            paint.shader = LinearGradient(
                viewWidth * 0.3f, 0f, viewWidth * 0.7f, 0f,
                intArrayOf(centerColor, centerColor), null, Shader.TileMode.CLAMP
            )
            paint.style = Paint.Style.FILL
            canvas.drawRect(viewWidth * 0.3f, 0f, viewWidth * 0.7f, viewHeight.toFloat(), paint)

            // Right section
            paint.shader = LinearGradient(
                viewWidth * 0.7f, 0f, viewWidth.toFloat(), 0f,
                intArrayOf(centerColor, edgeColor), null, Shader.TileMode.CLAMP
            )
            paint.style = Paint.Style.FILL
            canvas.drawRect(viewWidth * 0.7f, 0f, viewWidth.toFloat(), viewHeight.toFloat(), paint)
        } else {
            // Solid fill that does not touch the paint, so the shader left from an earlier draw
            // has no effect here.
            canvas.drawColor(backgroundColor)
        }
    }

    /**
     * The MIRROR shader runs from fully transparent at x=0 to opaque at half the width, then back
     * to transparent at the right edge, so both lines fade toward the sides.
     */
    private fun drawWaveLines(canvas: Canvas) {
        // Gradient for wave effect
        paint.shader = LinearGradient(
            0f, 0f, viewWidth * 0.5f, 0f,
            intArrayOf(applyAlpha(strokeColor, 0f), applyAlpha(strokeColor, 1f)),
            null, Shader.TileMode.MIRROR
        )
        paint.style = Paint.Style.STROKE

        // Draw animated paths
        canvas.drawPath(oldAnimatedPath, paint)
        canvas.drawPath(newAnimatedPath, paint)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // setData reads these sizes later, so a call before the first layout maps points with a
        // width and height of 0.
        viewWidth = width
        viewHeight = height
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        // A non-EXACTLY spec gets half of the offered size. For example, AT_MOST 800 measures as
        // 400.
        val measuredWidth = if (widthMode == MeasureSpec.EXACTLY) parentWidth else parentWidth / 2
        val measuredHeight =
            if (heightMode == MeasureSpec.EXACTLY) parentHeight else parentHeight / 2
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    /**
     * Arguments are in dp. The new padding only moves points built by the next setData, because
     * the invalidate redraws paths that are already computed.
     */
    fun setChartPadding(left: Int, top: Int, right: Int, bottom: Int) {
        paddingLeft = dpToPx(left.toFloat())
        paddingTop = dpToPx(top.toFloat())
        paddingRight = dpToPx(right.toFloat())
        paddingBottom = dpToPx(bottom.toFloat())
        postInvalidate()
    }

    /**
     * Giá trị  trục x trả lên  và có thể thay đổi , tối ưu  rầm dữ liệu của sóng
     */
    fun setData(currentXValue: Int) {
        // Posting keeps every change to the value lists and paths on the UI thread and in call
        // order.
        post {
            if (firstData) {
                firstData = false
            } else {
                previousValues.clear()
                previousValues.addAll(currentValues)
            }

            currentValues.clear()
            currentValues.addAll(generateValues(currentXValue))

            refreshPaths()
        }
    }

    /**
     * Giá trị  trục x , từ 5 đến maxValue và được tính dựa trên maxValue
     */
    private fun generateValues(currXValue: Int): List<Int> {
        val values = mutableListOf<Int>()

        // Early return for edge cases
        if (currXValue < 5) {
            // Inputs below 5 give a flat line of pointCount fives.
            repeat(pointCount) { values.add(5) }
            return values
        }

        // A higher input gives more peaks. For example, with input 20 and pointCount 100,
        // pulseStrength is 5, step1 is 20 and xOffset2 is 10, so peaks start at i = 10, 30, 50, 70
        // and 90.
        val pulseStrength = max(currXValue / 4f, 1f).toInt()

        val random = Random()
        val step1 = pointCount / pulseStrength

        // step1 reaches 0 when pulseStrength is larger than pointCount (for example, input 404
        // with 100 points), and the method then returns an empty list before using step1 as a
        // modulus.
        if (step1 <= 0) {
            return values
        }

        val xOffset2 = step1 / 2
        val xOffset3 = step1 / 3

        var intensity5 = maxValue / 2
        val intensity4 = maxValue / 2

        // Pre-calculate constants to avoid repeated calculations
        val max1 = max(maxValue / 2, 5)
        val max2 = max(maxValue / 3, 5)
        val max3 = max(maxValue / 4, 5)
        val max4 = max(maxValue / 5, 5)

        // Starts at 2, so unless i=0 is a peak index, the first two points are drawn at maxValue.
        var countDown = 2
        // False right after a peak point, true after a low point
        var isPeakPattern = true

        for (i in 0 until pointCount) {
            var value: Int

            // Each peak sets a random run of 2 to 5 further points at maxValue. The guard is
            // needed because nextInt(0) throws.
            if ((i + xOffset2) % step1 == 0) {
                value = maxValue
                var patternStrength = if (xOffset3 > 0) random.nextInt(xOffset3) else 2
                patternStrength = if (patternStrength < 2) 2 else patternStrength
                patternStrength = if (patternStrength > 5) 5 else patternStrength
                countDown = patternStrength
                isPeakPattern = false
            } else if (countDown > 0) {
                value = maxValue
                countDown--
                isPeakPattern = false
            } else {
                // The first point after a peak run is pinned to 5. Later points wander around
                // intensity5, which holds the previous value.
                if (isPeakPattern) {
                    when ((i + xOffset2) % 3) {
                        0 -> {
                            value = if (random.nextBoolean())
                                random.nextInt(max3)
                            else
                                random.nextInt(max4)

                            value = if (random.nextBoolean())
                                intensity5 / 2 + value
                            else
                                intensity5 - value

                            // The point is capped at maxValue/2 and then raised to 5. The floor
                            // wins if maxValue is below 10.
                            value = if (value > intensity4) intensity4 else value
                            value = if (value < 5) 5 else value
                        }

                        1 -> {
                            value = random.nextInt(max1)
                            // This branch never drops below the previous value, so the line climbs
                            // or holds every third step.
                            value = max(value, intensity5)
                        }

                        2 -> {
                            value = if (random.nextBoolean())
                                random.nextInt(max2)
                            else
                                random.nextInt(max3)

                            val fluctuation =
                                0 + (if (random.nextBoolean()) value else -value)

                            value = intensity5 + (fluctuation)
                            value = if (value > intensity4) intensity4 else value
                            value = if (value < 5) 5 else value
                        }

                        else -> value = random.nextInt(max2)
                    }

                    value = max(value, 5)
                } else {
                    value = 5
                }

                intensity5 = value
                isPeakPattern = true
            }

            values.add(value)
        }

        return values
    }

    private fun refreshPaths() {
        // Value units become pixels measured up from the bottom padding. For example, with a
        // height of 100px and 14px padding top and bottom, multY = 72/45 = 1.6, so 45 maps to y=14
        // and 5 maps to y=78.
        val multY = (viewHeight - paddingTop - paddingBottom) / maxValue
        val availableWidth = viewWidth - paddingLeft - paddingRight

        previousPoints = createPoints(previousValues, availableWidth, multY)
        currentPoints = createPoints(currentValues, availableWidth, multY)

        previousPath = createPath(previousPoints)
        currentPath = createPath(currentPoints)

        startAnimation()
    }

    private fun startAnimation() {
        previousMeasure = PathMeasure(previousPath, false)
        currentMeasure = PathMeasure(currentPath, false)

        // Cancelling the running animator leaves only one listener rebuilding the shared animated
        // paths.
        pathAnimator?.cancel()
        val valueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            repeatCount = 0
            repeatMode = ValueAnimator.RESTART
            duration = animationDuration
            addUpdateListener { animation -> onAnimationUpdate(animation) }
        }
        pathAnimator = valueAnimator
        valueAnimator.start()
    }

    private fun createPath(points: List<Point2>?): Path {
        val path = Path()

        if (points.isNullOrEmpty()) {
            return path
        }

        var moved = false
        for (i in points.indices) {
            // Skip invalid points
            if (points[i].x == -1f || points[i].y == -1f) {
                continue
            }

            // The first valid point starts the path. Each later one is joined by a straight
            // segment, so skipped points are bridged by a line.
            if (!moved) {
                path.moveTo(points[i].x, points[i].y)
                moved = true
            } else {
                path.lineTo(points[i].x, points[i].y)
            }
        }

        return path
    }

    private fun createPoints(values: List<Int>?, contentWidth: Float, multY: Float): MutableList<Point2> {
        val points = mutableListOf<Point2>()
        if (values.isNullOrEmpty()) {
            return points
        }

        // Points span the content width evenly. For example, 100 values over 396px give multX = 4.
        val multX = contentWidth / (values.size - 1)

        for (i in values.indices) {
            val x = paddingLeft + i * multX
            // A negative value becomes the -1 marker that createPath skips.
            val y = if (values[i] < 0) -1f else (viewHeight - paddingBottom - values[i] * multY)
            points.add(Point2(x, y))
        }

        return points
    }

    private fun onAnimationUpdate(animation: ValueAnimator) {
        // Reset paths for reuse
        oldAnimatedPath.reset()
        newAnimatedPath.reset()

        val animValue = animation.animatedValue as Float
        // The new line is revealed from its start up to the animated fraction of its arc length.
        val drawLength = currentMeasure.length * animValue
        val drawSegmentWidth = waveWidth * animValue
        val drawPointX = drawLength
        val leftEnd = drawSegmentWidth

        currentMeasure.getSegment(0f, drawLength, newAnimatedPath, true)

        // Position of the head of the new path
        val tmpPos = FloatArray(2)
        currentMeasure.getPosTan(drawLength, tmpPos, null)

        val drawPointOffset = tmpPos[0]
        val maxDrawPointX = drawPointOffset + waveWidth
        // Once the revealed length reaches waveWidth, the old line resumes waveWidth to the right
        // of the head. Before that, the gap grows at eight times the animated rate. For example,
        // with waveWidth 40, anim 0.05 and a length of 500, drawLength is 25, so the gap is 16
        // (below the cap of 40).
        val newDrawPointX = if (drawPointX >= waveWidth) {
            maxDrawPointX
        } else {
            val tempDrawPointX = drawPointOffset + (leftEnd * 8).toFloat()
            if (tempDrawPointX < maxDrawPointX) tempDrawPointX else maxDrawPointX
        }

        // Linear scan for where the previous path starts being drawn
        val tempPos1 = FloatArray(2)
        val tempPos2 = FloatArray(2)
        val tmpLength = 1.0f
        // The old line is scanned in 1px arc-length steps. An old path shorter than 1px gives no
        // steps, which leaves oldAnimatedPath empty.
        val tmpCount = (previousMeasure.length / tmpLength).toInt()

        // Point x grows with index, so the first step whose x range holds newDrawPointX marks
        // where the old line resumes. If none matches, only the last step is drawn.
        for (i in 0 until tmpCount) {
            if (i >= tmpCount - 1) {
                previousMeasure.getSegment(
                    i * tmpLength,
                    previousMeasure.length,
                    oldAnimatedPath,
                    true
                )
                break
            }

            previousMeasure.getPosTan(i * tmpLength, tempPos1, null)
            previousMeasure.getPosTan((i + 1) * tmpLength, tempPos2, null)

            if (newDrawPointX >= tempPos1[0] && newDrawPointX < tempPos2[0]) {
                previousMeasure.getSegment(
                    i * tmpLength,
                    previousMeasure.length,
                    oldAnimatedPath,
                    true
                )
                break
            }
        }

        postInvalidate()
    }

    /**
     * maxValue and pointCount take effect on the next setData. The colors take effect on the next
     * draw, and waveWidth on the next animation frame.
     */
    fun setParams(
        backgroundColor: Int,
        useGradient: Boolean,
        strokeColor: Int,
        maxValue: Int,
        pointCount: Int,
        animationDuration: Long,
        waveWidth: Float
    ) {
        this.backgroundColor = backgroundColor
        this.strokeColor = strokeColor
        this.useGradient = useGradient
        this.maxValue = maxValue
        this.pointCount = pointCount
        this.animationDuration = animationDuration
        this.waveWidth = waveWidth
        postInvalidate()
    }

    /**
     * Invalidates, so the change shows at once.
     */
    fun setLineVisible(visible: Boolean) {
        this.lineVisible = visible
        postInvalidate()
    }

    companion object

    /**
     * Immutable screen coordinate. An x or y of -1 marks a point that createPath skips.
     */
    class Point2 {
        val x: Float
        val y: Float

        constructor(x: Float, y: Float) {
            this.x = x
            this.y = y
        }
    }
}
