/*
 * Draws a sleep line chart with one point per entry, scaled against the largest duration, above a
 * horizontal axis that carries each entry's label and a dashed vertical grid line. The chart also
 * draws a gradient fill under the line and a marker bitmap with the formatted duration above the
 * selected point. setChartData stores the entries and builds the points, the line path and a
 * PathMeasure from the current view size. It then either starts a 1.5 s animator that grows
 * animPath along the measure, or just invalidates; onLayout rebuilds the same state when the size
 * changes. onDraw runs axis, series and marker in that order, and a short tap near a point selects
 * it.
 */
package com.bridarex.sleep_report.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent

import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.widget.BaseCustomView
import com.bridarex.sleep_report.R

import model.SleepDataPoint

class SleepWeekLineChart : BaseCustomView {

    /**
     * Every constructor decodes the marker bitmap right away, so drawSelectedMarker can
     * dereference markerBitmap without a check.
     */
    constructor(context: Context) : super(context) {
        loadMarker()
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        loadMarker()
    }

    constructor(context: Context, attributeSet: AttributeSet?, i: Int) : super(context, attributeSet, i) {
        loadMarker()
    }

    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    private var paddingLeft: Float = 0f
    private var paddingRight: Float = 0f
    private var paddingTop: Float = 0f
    private var paddingBottom: Float = 0f
    /**
     * Horizontal distance between neighbouring points, written by buildPoints and drawAxis and
     * read by onTouchEvent as the width of each point's hit range.
     */
    private var stepX: Float = 0f
    /**
     * Y of the axis line: view height minus bottom padding minus twice the label text height,
     * computed the same way in onLayout, buildPoints and drawAxis.
     */
    private var baselineY: Float = 0f

    private val textColor = Color.parseColor("#131317")
    private val axisColor = Color.parseColor("#FF9B43")
    private val gridColor = Color.parseColor("#FFEDD7")
    private val lineColor: Int = Color.parseColor("#F97126")

    private var linePath = Path()
    /**
     * Reset in setChartData and onLayout and filled in by drawFillArea during drawing.
     */
    private val fillPath = Path()
    private val gradientColors =
        intArrayOf(Color.parseColor("#66FF8A43"), Color.TRANSPARENT) // #66FF8A43(alpha 0.4) -> transparent

    private val labelPaint by lazy { createLabelPaint() }
    private val axisPaint by lazy { createAxisPaint() }
    private val gridPaint by lazy { createGridPaint() }
    private val linePaint by lazy { createLinePaint() }
    private val shaderPaint by lazy { createShaderPaint() }

    private var dataList: List<SleepDataPoint>? = ArrayList()
    private var points: MutableList<PointInfo>? = ArrayList()
    /**
     * -1 means no selection, and drawSelectedMarker then draws nothing.
     */
    private var selectedIndex = -1
    private var selectedLabel: String = ""

    private var touchDownTime: Long = 0
    private val marginStart = dp2px(15f)
    private val marginEnd = dp2px(15f)
    private val markerGap = dp2px(8f)
    private val labelGap = dp2px(8f)

    private var markerBitmap: Bitmap? = null

    /**
     * Last animated fraction from 0 to 1; onLayout uses it to cut animPath to the same share of a
     * rebuilt path.
     */
    private var animProgress: Float = 0f

    private val animPath = Path() // Sub-path of actual drawing
    private var pathMeasure: PathMeasure? = null
    /**
     * Gates the gradient fill; true at once when animation is off, otherwise set by
     * onAnimationUpdate on the final frame.
     */
    private var isDrawComplete = false
    private var isAnimate = true
    private var runningAnimator: ValueAnimator? = null

    private fun loadMarker() {
        markerBitmap = BitmapFactory.decodeResource(resources, R.drawable.baby_sleep_history_marker_bg)
    }

    private fun createAxisPaint(): Paint {
        return Paint().apply {
            isAntiAlias = true
            color = axisColor
            style = Paint.Style.FILL
        }
    }

    private fun createGridPaint(): Paint {
        return Paint().apply {
            isAntiAlias = true
            color = gridColor
            strokeWidth = dp2px(1.1f)
        }
    }

    private fun createLabelPaint(): Paint {
        return Paint().apply {
            isAntiAlias = true
            color = textColor
            textSize = dp2px(10f)
            isFakeBoldText = true
        }
    }

    private fun createLinePaint(): Paint {
        return Paint().apply {
            isAntiAlias = true
            color = lineColor
            style = Paint.Style.STROKE
            strokeWidth = dp2px(1.1f)
        }
    }

    private fun createShaderPaint(): Paint {
        return Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            strokeWidth = dp2px(1.1f)
        }
    }

    private fun startAnimation() {
        // Cancelling first keeps two animators from writing into animPath at the same time.
        runningAnimator?.cancel()
        animPath.reset()

        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            // With a repeat count of 0 the animator runs once and never reaches the
            // onAnimationRepeat callback below.
            repeatCount = 0
            repeatMode = ValueAnimator.RESTART
            duration = 1500
            addUpdateListener(::onAnimationUpdate)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationRepeat(animation: Animator) {
                    // Not in use
                    pathMeasure!!.getSegment(0f, pathMeasure!!.length, animPath, true)
                    pathMeasure!!.nextContour()
                    if (pathMeasure!!.length == 0f) {
                        animPath.reset()
                        animPath.lineTo(0f, viewHeight.toFloat())
                        pathMeasure!!.setPath(linePath, false)
                    }
                }
            })
        }
        runningAnimator = animator
        animator.start()
    }

    private fun onAnimationUpdate(animation: ValueAnimator) {
        animProgress = animation.animatedValue as Float
        // Example: a path 600 px long at progress 0.25 gives stopLen 150, so the visible line ends
        // 150 px along the polyline.
        val stopLen = pathMeasure!!.length * animProgress

        // Each frame appends the segment from the start up to stopLen onto animPath, which
        // startAnimation resets only once.
        pathMeasure!!.getSegment(0f, stopLen, animPath, true)
        // On the last frame animatedValue is exactly 1f, so stopLen equals the full length and the
        // fill becomes allowed.
        isDrawComplete = pathMeasure!!.length == stopLen // If equal, complete
        postInvalidate()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The size is stored before any rebuild because buildPoints reads viewWidth and
        // viewHeight.
        viewWidth = width
        viewHeight = height

        paddingLeft = dp2px(20f)
        paddingRight = dp2px(20f)
        paddingTop = dp2px(20f)
        paddingBottom = dp2px(20f)

        val labelTextSize = measureText("00/00", labelPaint)[1]
        baselineY = viewHeight.toFloat() - paddingBottom.toFloat() - labelTextSize * 2f
        // Points built by setChartData before the first layout used a zero size, and this rebuild
        // puts them at their real positions once the size changes.
        if (changed && !dataList.isNullOrEmpty()) {
            points = buildPoints(dataList!!)
            linePath = buildLinePath(points)
            pathMeasure = PathMeasure(linePath, false)
            fillPath.reset()
            animPath.reset()
            // Cuts animPath to the current progress, so a finished animation (progress 1) shows
            // the whole new line and a running one keeps its share.
            pathMeasure!!.getSegment(0f, pathMeasure!!.length * animProgress, animPath, true)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)

        val widthSpecMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightSpecMode = MeasureSpec.getMode(heightMeasureSpec)

        // Only EXACTLY keeps the offered size; AT_MOST and UNSPECIFIED halve it, e.g. an AT_MOST
        // width of 1080 measures as 540.
        val viewWidth = if (widthSpecMode == MeasureSpec.EXACTLY) parentWidth else parentWidth / 2
        val viewHeight = if (heightSpecMode == MeasureSpec.EXACTLY) parentHeight else parentHeight / 2
        setMeasuredDimension(viewWidth, viewHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // drawAxis must run before the series and marker because it recomputes stepX and
        // baselineY, and the marker is drawn last so it sits on top.
        if (dataList.isNullOrEmpty()) return

        // Sleep distribution axis.
        drawAxis(canvas)
        // Sleep distribution line chart.
        drawSeries(canvas)
        drawSelectedMarker(canvas)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val touchX = event.x.toInt()
        val touchY = event.y.toInt()
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDownTime = System.currentTimeMillis()
            }

            MotionEvent.ACTION_UP -> {
                val clickTime = System.currentTimeMillis() - touchDownTime
                // A press held longer than 500 ms counts as no tap and changes nothing.
                if (clickTime > 500) {
                    return true
                }
                points?.let {
                    for (i in it.indices) {
                        val centerX = it[i].x
                        // Calculate the range of horizontal touch
                        val leftX = centerX - stepX * 0.5f
                        // Example: stepX 100 and a point at x 150 give the range 100..200;
                        // neighbouring ranges share an edge, and the loop keeps going, so a tap
                        // exactly on an edge ends on the later index.
                        val rightX = centerX + stepX * 0.5f
                        // Screen y grows downward, so this accepts only taps at or above the axis
                        // line.
                        if (touchX >= leftX && touchX <= rightX && touchY <= baselineY) {
                            selectedIndex = i
                            if ((dataList?.size ?: 0) > selectedIndex) {
                                selectedLabel = formatDuration(dataList!![selectedIndex].duration)
                            }
                            postInvalidate()
                        }
                    }
                }
            }
        }
        return true
    }

    // Set the data to draw
    fun setChartData(dataList: List<SleepDataPoint>, animEnable: Boolean) {
        // Points and path are built before the empty check, so an empty list clears the shared
        // points and yields an empty path.
        this.dataList = dataList
        isAnimate = animEnable
        isDrawComplete = !isAnimate
        this.points = buildPoints(this.dataList!!)
        this.linePath = buildLinePath(this.points)
        // The measure must exist before startAnimation, because onAnimationUpdate reads it on
        // every frame.
        pathMeasure = PathMeasure(linePath, false)

        // List size cannot be 0
        if (this.dataList.isNullOrEmpty()) return

        // Polygon filling is done every time. Recalculate the data and clear when updating the interface
        fillPath.reset()

        if (isAnimate) {
            startAnimation()
        } else {
            postInvalidate()
        }
    }

    /**
     * The first point starts the path and each later one adds a straight segment, so a null or
     * empty list gives a path of length 0.
     */
    private fun buildLinePath(points: MutableList<PointInfo>?): Path {
        val path = Path()
        points?.forEachIndexed { index, pointInfo ->
            val x = pointInfo.x
            val y = pointInfo.y
            if (index == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }
        return path
    }

    // Format the duration as hours and minutes
    fun formatDuration(duration: Float): String {
        // The duration is truncated to a Long before splitting, and the first two returned values
        // are joined with the hour and minute strings.
        val longVal = ScreenUtils.splitDuration(duration.toLong())
        return longVal[0].toString() + resources.getString(R.string.baby_sleep_hour) +
                longVal[1] + resources.getString(R.string.baby_sleep_minute)
    }

    // Initialize the data source of points and update the selected item data
    private fun buildPoints(dataList: List<SleepDataPoint>): MutableList<PointInfo>? {
        if (dataList.isEmpty()) {
            points?.clear()
            return points
        }
        val clone = ArrayList(dataList)
        // The sorted copy is only used to find the largest duration, and the x order of the points
        // follows the original list.
        val sortedDataList = clone.sortedWith { o1, o2 -> o2.duration.compareTo(o1.duration) }
        val dataMaxValue = sortedDataList[0].duration
        // Horizontal step between points
        stepX = (viewWidth.toFloat() - paddingLeft - paddingRight - marginStart - marginEnd) / (dataList.size - 1).coerceAtLeast(1)
        val h = measureText("00/00", labelPaint)[1]

        // Available height for the values
        val yAxis = viewHeight.toFloat() - paddingTop - paddingBottom - markerGap - labelGap - dp2px(30f)
        val sy = yAxis / dataList.size

        baselineY = viewHeight.toFloat() - paddingBottom.toFloat() - h * 2f
        var yValue = 0f
        if (dataMaxValue != 0f) {
            // This reduces to yAxis / max, so the largest entry sits yAxis above the baseline;
            // e.g. yAxis 300 and max 480 give 0.625, putting a 240 entry 150 px up. When max is 0,
            // every point lies on the baseline.
            yValue = (sy / dataMaxValue.toFloat()) * dataList.size
        }
        points?.clear()
        for ((i, datum) in dataList.withIndex()) {
            val dataY = datum.duration.toFloat()
            val y = baselineY.toFloat() - dataY * yValue
            // Positions come from the view size at call time, and onLayout builds them again when
            // the view is laid out with a new size.
            val x = paddingLeft + marginStart + i * stepX
            points?.add(PointInfo(x, y))
        }
        // Preselects the first entry that has the largest duration.
        updateSelectedIndex(dataMaxValue.toFloat())
        return points
    }

    // 1. Draw horizontal axis and grid
    fun drawAxis(canvas: Canvas) {
        stepX = ((viewWidth.toFloat() - paddingLeft - paddingRight - marginStart - marginEnd)
                / dataList!!.size.minus(1).coerceAtLeast(1))
        val labelTextSize = measureText("00/00", labelPaint)
        val labelTextHeight = labelTextSize[1]
        // The level of the bottom week label
        val labelBaseY = viewHeight - paddingBottom.toFloat()
        baselineY = viewHeight - paddingBottom.toFloat() - labelTextHeight * 2f

        // Draw axis
        axisPaint.color = axisColor
        axisPaint.strokeWidth = dp2px(1.3f)
        canvas.drawLine(
            paddingLeft.toFloat(), baselineY.toFloat(),
            viewWidth - paddingRight.toFloat(), baselineY.toFloat(), axisPaint
        )
        // Draw label and grid
        dataList?.forEachIndexed { i, pointItem ->
            // Get point's x coordinate
            val pointX = paddingLeft.toFloat() + marginStart + i * stepX
            val labelTextWidth = measureText(pointItem.label, labelPaint)[0]

            // Label text rect location
            val bRect = RectF().apply {
                top = labelBaseY - labelTextHeight
                bottom = labelBaseY
                left = pointX - labelTextWidth
                right = pointX
            }

            // Draw label
            val pos = getTextPosition(bRect, labelPaint)
            labelPaint.color = textColor
            canvas.drawText(pointItem.label, pos[0], pos[1], labelPaint)

            // Draw grid.
            gridPaint.pathEffect = DashPathEffect(floatArrayOf(10f, 15f), 0f)
            canvas.drawLine(pointX, paddingTop.toFloat() + markerGap, pointX, baselineY.toFloat(), gridPaint)
        }
    }

    // 2. Draw sleep distribution line chart, line and points, gradient fill
    fun drawSeries(canvas: Canvas) {
        if (points != null && points!!.size == 0) {
            return // Stop without data
        }
        linePaint.color = lineColor
        linePaint.style = Paint.Style.STROKE
        // Animation line
        if (isAnimate) {
            // While animating, only the grown sub-path is drawn; otherwise the full line is drawn.
            canvas.drawPath(animPath, linePaint)
        } else {
            canvas.drawPath(linePath, linePaint)
        }
        if (isDrawComplete) {
            // Start drawing only after all animations are executed
            drawFillArea(canvas, points!!)
        }

        points?.forEach { point ->
            val touchX = point.x
            val touchY = point.y
            // A white 4 dp disc under a 2 dp line-coloured disc draws each point as a ring;
            // drawAxis sets axisPaint's colour back on the next frame.
            axisPaint.color = Color.WHITE
            canvas.drawCircle(touchX, touchY, dp2px(4f), axisPaint)
            axisPaint.color = lineColor
            canvas.drawCircle(touchX, touchY, dp2px(2f), axisPaint)
        }
    }

    // 3. selected marker
    fun drawSelectedMarker(canvas: Canvas) {
        if (selectedIndex < 0 || (points?.size ?: 0) <= selectedIndex) return

        val point = points!![selectedIndex]
        val marker = markerBitmap!!
        val markerWidth = marker.width
        val markerHeight = marker.height
        // The bitmap is centred on the point horizontally, with its bottom edge 6 dp above the
        // point.
        val markX = point.x - markerWidth * .5f
        val markY = point.y - markerHeight.toFloat() - dp2px(6f)
        canvas.drawBitmap(marker, markX, markY, linePaint)

        val labelTextWidth = measureText(selectedLabel, labelPaint)[0]
        val bRect = RectF().apply {
            top = markY
            // The text box spans from the marker's top to 5 dp above its bottom edge, and the
            // label is drawn in white over the bitmap.
            bottom = markY + markerHeight - dp2px(5f)
            left = point.x - labelTextWidth
            right = point.x
        }
        val pos = getTextPosition(bRect, labelPaint)
        labelPaint.color = Color.WHITE
        canvas.drawText(selectedLabel, pos[0], pos[1], labelPaint)
    }

    fun drawFillArea(canvas: Canvas, points: MutableList<PointInfo>) {

        points.forEachIndexed { index, pointItem ->
            val x = pointItem.x
            val y = pointItem.y
            if (index == 0) {
                fillPath.moveTo(x, y)
            } else {
                fillPath.lineTo(x, y)
                // Complete shape drawing
                if (index == dataList!!.size - 1) {
                    fillPath.lineTo(x, baselineY.toFloat())
                    fillPath.lineTo(points[0].x, baselineY.toFloat())
                    fillPath.close()
                }
            }
        }
        // Find the largest y value
        val clone = ArrayList(points)
        // The comparator orders by descending y, so datas[0] is the point with the largest y, the
        // lowest on screen; converting the difference to Int treats points less than 1 px apart as
        // equal.
        val datas = clone.sortedWith { o1, o2 -> (o2.y - o1.y).toInt() }

        val linearGradient =
            LinearGradient(
                viewWidth.toFloat() * .5f, baselineY.toFloat() - datas[0].y, viewWidth.toFloat() * .5f,
                baselineY.toFloat(), gradientColors, null, Shader.TileMode.CLAMP
            )
        shaderPaint.shader = linearGradient
        shaderPaint.style = Paint.Style.FILL
        canvas.drawPath(fillPath, shaderPaint)
    }

    // Select the entry with the given duration and format its label
    fun updateSelectedIndex(value: Float) {
        dataList?.forEachIndexed { i, pointItem ->
            if (pointItem.duration == value) {
                selectedIndex = i
                if (dataList!!.size > selectedIndex) {
                    selectedLabel = formatDuration(dataList!![selectedIndex].duration)
                }
                return
            }
        }
    }

    /**
     * Pixel coordinates of one plotted point in the view's own space.
     */
    data class PointInfo(val x: Float, val y: Float)
}
