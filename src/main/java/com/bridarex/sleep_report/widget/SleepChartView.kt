/*
 * Draws a 24-hour sleep timeline that starts at 08:00 of a chosen day: an hourly grid with labels,
 * green bars for sleep ranges, and shorter orange and blue bars stacked above them for events.
 * setChartData stores the data and the day origin, then posts a step that computes the layout and
 * either animates or sets animationProgress, the shared height scale for all three bar colours.
 * onDraw recomputes the layout, draws the axis (which also sets columnWidth, the pixel width of
 * one hour) and then the three bar layers from that state.
 */
package com.bridarex.sleep_report.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet

import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.widget.BaseCustomView

import chart.CalendarPopup
import chart.SleepEvent

import java.util.Calendar

/**
 * describe :  条形图
 */
class SleepChartView : BaseCustomView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)


    /**
     * Copied from width and height in onLayout. All layout math reads these values rather than the
     * view's size directly.
     */
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0


    /**
     * Assigned constant values in onLayout (20dp at the sides, 0 at top and bottom), not read from
     * the view's padding attributes.
     */
    private var paddingLeft: Float = 0f
    private var paddingRight: Float = 0f
    private var paddingTop: Float = 0f
    private var paddingBottom: Float = 0f


    /**
     * Pixel width of one hour on the time axis. It is set in drawXAxis, so it stays 0 until the
     * first draw.
     */
    private var columnWidth = 0f
    private var axisY = 0f
    /**
     * Current total stacked bar height in pixels. It runs from 0 up to barMaxHeight while
     * animating.
     */
    private var animationProgress = 0f
    private var barMaxHeight = 0f
    private var chartStartX = 0f
    /**
     * Epoch millis of 08:00 on the selected day, the time at the left end of the axis.
     */
    private var dayStartMillis: Long = 0

    private val gridColor = Color.parseColor("#F7F7F7")
    private val axisColor = Color.parseColor("#F2F2F2")


    private val axisPaint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = axisColor
            style = Paint.Style.FILL
        }
    }

    private val barPaint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = Color.parseColor("#00DAAF")
            style = Paint.Style.FILL
        }
    }

    private val gridLinesPaint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = gridColor
            strokeWidth = sp2px(1f)
        }
    }

    private val xAxisTextPaint by lazy {
        Paint().apply {
            isAntiAlias = true
            isFakeBoldText = true
            textSize = sp2px(12f)
        }
    }

    /**
     * 25 ticks give 24 hourly columns, from 08 to 08 of the next day, which matches the entries of
     * xAxisLabels.
     */
    private val tickCount = 25

    private val innerLeft = dp2px(12f)
    private val innerRight = dp2px(12f)

    private val labelGap = dp2px(8f)

    private var ranges: List<CalendarPopup> = ArrayList()
    private var orangeSegments: List<SleepEvent> = ArrayList()
    private var blueSegments: List<SleepEvent> = ArrayList()


    // X轴的小时标签，从08到次日08
    private val xAxisLabels =
        arrayOf(
            "08",
            "",
            "10",
            "",
            "12",
            "",
            "14",
            "",
            "16",
            "",
            "18",
            "",
            "20",
            "",
            "22",
            "",
            "24",
            "",
            "02",
            "",
            "04",
            "",
            "06",
            "",
            "08"
        )


    /**
     * 绘制X轴和网格线
     */
    private fun drawXAxis(canvas: Canvas) {
        // 计算列宽，让第一条和最后一条网格线与坐标轴的边缘有一定距离
        columnWidth = (viewWidth - paddingLeft - paddingRight - innerLeft - innerRight) / (tickCount - 1)

        // X轴文字顶部坐标
        val xAxisY = axisY + dp2px(5f)


        for (i in 0 until tickCount) {
            // 为每个刻度添加padding，使边际刻度与坐标轴边缘留出空隙
            val x = paddingLeft + innerLeft + i * columnWidth


            // 绘制网格线
            canvas.drawLine(x, paddingTop + labelGap, x, axisY, gridLinesPaint)

            // Ticks with i % 4 == 0 get the dark 12sp style and ticks with (i + 2) % 4 == 0 the
            // light 10sp style. All other ticks have empty labels, keep the paint settings of the
            // previous tick and use a text height of 0.
            var textH = 0f

            // 次要刻度文字：浅色小号
            if ((i + 2) % 4 == 0) {
                xAxisTextPaint.color = Color.parseColor("#DDDDDD")
                xAxisTextPaint.textSize = sp2px(10f)

                val bounds = measureTextSize("00:00", xAxisTextPaint)
                textH = bounds[1]
            }


            if (i % 4 == 0) {
                // 主要刻度文字：深色
                xAxisTextPaint.color = Color.parseColor("#575761")
                xAxisTextPaint.textSize = sp2px(12f)

                val measureText = measureTextSize("00:00", xAxisTextPaint)

                textH = measureText[1]
            }


            // The label box is one column wide, centred on the tick line, with its top 5dp below
            // the axis. getTextDrawPosition's result is passed as the x and y of drawText.
            val textRect = RectF()
            textRect.top = xAxisY
            textRect.bottom = xAxisY + textH
            textRect.left = x - columnWidth / 2
            textRect.right = x + columnWidth / 2

            val center = getTextDrawPosition(textRect, xAxisTextPaint)
            // Guards the index xAxisLabels[i] against a label array shorter than tickCount.
            if (xAxisLabels.size >= tickCount) {
                xAxisTextPaint.textAlign = Paint.Align.CENTER
                canvas.drawText(xAxisLabels[i], center[0], center[1], xAxisTextPaint)
            }

        }

        // 绘制X轴
        axisPaint.color = axisColor
        axisPaint.strokeWidth = dp2px(1f)
        canvas.drawLine(paddingLeft, axisY, viewWidth - paddingRight, axisY, axisPaint)
    }

    /**
     * Puts the axis 20dp above the bottom padding to leave room for labels, and caps bar height
     * 20dp below the top of the grid lines (paddingTop + labelGap). For example, with a height of
     * 300px, dp2px(20f) = 40 and dp2px(8f) = 16, axisY is 260 and barMaxHeight is 300 - 40 - 16 -
     * 40 = 204.
     */
    private fun computeLayout() {
        barMaxHeight =
            (viewHeight - paddingBottom - dp2px(20f) - paddingTop - labelGap) - dp2px(20f)

        axisY = viewHeight - paddingBottom - dp2px(20f)
        chartStartX = paddingLeft + innerLeft
    }

    /**
     * Caches size and padding after the layout pass. computeLayout reads them later, from onDraw
     * or from the runnable posted in setChartData.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        viewWidth = width
        viewHeight = height

        paddingLeft = dp2px(20f)
        paddingRight = dp2px(20f)
        paddingTop = dp2px(0f)
        paddingBottom = dp2px(0f)

    }

    /**
     * EXACTLY uses the spec size, while AT_MOST and UNSPECIFIED use half of it. For example,
     * AT_MOST 800 gives 400, and an UNSPECIFIED size of 0 gives 0.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val specWidth = MeasureSpec.getSize(widthMeasureSpec)
        val specHeight = MeasureSpec.getSize(heightMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        val width = if (widthMode == MeasureSpec.EXACTLY) specWidth else (specWidth / 2)
        val height = if (heightMode == MeasureSpec.EXACTLY) specHeight else (specHeight / 2)
        setMeasuredDimension(width, height)
    }

    /**
     * drawXAxis must run before the bar methods because it sets columnWidth, which they use to
     * turn a time into an x position.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        computeLayout()
        drawXAxis(canvas)
        drawGreenRanges(canvas)
        drawOrangeSegments(canvas)
        drawBlueSegments(canvas)
    }


    /**
     * 绘制绿色长条
     */
    fun drawGreenRanges(canvas: Canvas) {
        if (ranges.isEmpty()) {
            return
        }
        // Each bar spans its start to end time, each converted to hours after dayStartMillis
        // (millis / 3600000) and multiplied by columnWidth. For example, 10:30 to 13:00 maps to
        // 2.5 and 5 columns right of chartStartX. Its height is half of animationProgress.
        for (r in ranges) {
            val rect = RectF()
            rect.top = axisY - animationProgress * 0.5f
            rect.bottom = axisY

            rect.left = chartStartX + (r.startTime - dayStartMillis) * columnWidth / 3600000f
            rect.right = chartStartX + (r.endTime - dayStartMillis) * columnWidth / 3600000f

            barPaint.color = Color.parseColor("#00DAAF")
            canvas.drawRoundRect(rect, dp2px(2f), dp2px(2f), barPaint)
        }
    }

    /**
     * 绘制橙色短条（在绿色条顶部）
     */
    fun drawOrangeSegments(canvas: Canvas) {
        if (orangeSegments.isEmpty()) {
            return
        }
        for (seg in orangeSegments) {
            // The width grows in steps of one third of an hour: counts 1 to 5 give columnWidth /
            // 3, counts 6 to 10 give two thirds, and counts above 10 a full column. Counts of 0 or
            // less fall to the else branch and get one third.
            val factor = when {
                seg.count in 1..5 -> 1f
                seg.count in 6..10 -> 2f
                seg.count > 10 -> 3f
                else -> 1f
            }
            val rect = RectF()
            // Sits on top of the green band, from half of animationProgress up to five sixths of
            // it. For example, a progress of 204 gives 102 to 170 pixels above the axis.
            rect.top = axisY - animationProgress * 0.5f * 5 / 3
            rect.bottom = axisY - animationProgress * 0.5f

            // Only startTime places the bar; its length comes from factor, not from an end time.
            rect.left = chartStartX + (seg.startTime - dayStartMillis) * columnWidth / 3600000f
            rect.right =
                chartStartX + (seg.startTime - dayStartMillis) * columnWidth / 3600000f + columnWidth * (1.0f / 3.0f) * factor

            barPaint.color = Color.parseColor("#FBCA83")
            canvas.drawRoundRect(rect, dp2px(2f), dp2px(2f), barPaint)
        }
    }

    /**
     * 绘制蓝色短条（在橙色条顶部）
     */
    fun drawBlueSegments(canvas: Canvas) {
        if (blueSegments.isEmpty()) {
            return
        }
        for (seg in blueSegments) {
            val factor = when {
                seg.count in 1..5 -> 1f
                seg.count in 6..10 -> 2f
                seg.count > 10 -> 3f
                else -> 1f
            }
            val rect = RectF()
            // Top band, from five sixths of animationProgress up to the full value, for example
            // 170 to 204 pixels above the axis, so the three colours meet without overlapping.
            rect.top = axisY - animationProgress
            rect.bottom = axisY - animationProgress * 0.5f * 5 / 3

            rect.left = chartStartX + (seg.startTime - dayStartMillis) * columnWidth / 3600000f
            rect.right =
                chartStartX + (seg.startTime - dayStartMillis) * columnWidth / 3600000f + columnWidth * (1.0f / 3.0f) * factor

            barPaint.color = Color.parseColor("#6F9BF6")
            canvas.drawRoundRect(rect, dp2px(2f), dp2px(2f), barPaint)
        }
    }

    /**
     * Animates animationProgress from 0 to maxValue once over 1500 ms and requests a redraw on
     * each frame. Each call creates and starts a new animator.
     */
    fun startAnimation(maxValue: Float) {
        val anim = ValueAnimator.ofFloat(0f, maxValue)
        anim.run {
            repeatCount = 0
            repeatMode = ValueAnimator.RESTART
            duration = 1500
            addUpdateListener { animator ->
                val value = animator.animatedValue as Float
                animationProgress = value
                postInvalidate()

            }
        }
        anim.start()
    }

    fun dateToMillis(dateStr: String): Long {
        // Returns 0 when StringUtils.isEmpty(dateStr) holds. Bars are then placed relative to the epoch.
        if (StringUtils.isEmpty(dateStr)) {
            return 0L
        }
        // Expects year, month and day separated by dashes. Fewer than three parts throws
        // IndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
        val parts = dateStr.split("-")
        val y = parts[0].toInt()
        val m = parts[1].toInt()
        val d = parts[2].toInt()
        val cal = Calendar.getInstance()
        // Calendar months start at 0, hence m - 1. The time is set to 08:00:00.000 in the default
        // time zone so that the result lines up with the first axis label.
        cal.set(y, m - 1, d, 8, 0, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /**
     * Replaces all three data lists, treating null as empty, and sets the day origin. Bar heights
     * are applied later in a posted runnable.
     */
    fun setChartData(
        selectDate: String,
        greenSegmentsIn: List<CalendarPopup>?,
        orangeSegmentsIn: List<SleepEvent>?,
        blueSegmentsIn: List<SleepEvent>?,
        animate: Boolean
    ) {
        dayStartMillis = dateToMillis(selectDate)
        ranges = greenSegmentsIn ?: ArrayList()
        orangeSegments = orangeSegmentsIn ?: ArrayList()
        blueSegments = blueSegmentsIn ?: ArrayList()
        if (animate) {
            // Posted so that it runs after a pending layout, and computeLayout then gives the
            // height for the current size.
            post {
                computeLayout()
                startAnimation(barMaxHeight)
            }
        } else {
            // Without animation, the bars appear at once at the full height barMaxHeight.
            post {
                computeLayout()
                animationProgress = barMaxHeight
                postInvalidate()
            }
        }
    }


}
