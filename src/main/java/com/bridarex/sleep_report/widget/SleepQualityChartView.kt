/*
 * Draws a sleep chart covering the 24 hours from 08:00 on a chosen day to 08:00 the next day. It
 * shows one vertical grid line per hour, hour labels under every other line, a horizontal base
 * axis and one rounded bar per sleep record. setChartData turns the date into the 08:00 base time,
 * stores the records and posts a step that sizes the bars and then either animates their shared
 * height or sets it at once. onLayout stores the size and margins that onDraw reads, and each draw
 * recomputes bounds, then draws the axes, whose pass sets the hour spacing that the bars need.
 * Every bar has the same height, animProgress; only its horizontal span and colour depend on the
 * record.
 */
package com.bridarex.sleep_report.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.blankj.utilcode.util.StringUtils
import model.FileNameUtil
import ui.common.UiHelper
import java.util.Calendar

/**
 * 睡眠质量
 */
class SleepQualityChartView : View, UiHelper {
    private var viewWidth = 0 // 控件宽度
    private var viewHeight = 0 // 控件高度
    /**
     * The 25 lines bound 24 one-hour intervals, and hourLabels holds one entry per line.
     */
    private val columnCount = 25 // Y轴刻度线条数

    private var marginLeft = 0f //左边距
    private var marginRight = 0f // 右边距
    private var marginTop = 0f //上边距
    private var marginBottom = 0f //下边距
    private val leftInset = dpToPx(12f)
    private val rightInset = dpToPx(12f)
    private val labelGap = dpToPx(8f)

    private var columnStep = 0f // X坐标刻度之间的距离间隔
    private var axisY = 0f

    private var animProgress = 0f // 条形当前(动画)高度
    private var barMaxHeight = 0f // 条的最大高度
    private var chartLeft = 0f
    private var baseTimeMillis = 0L
    private var sleepRecords: List<FileNameUtil> = mutableListOf()
    /**
     * Entries at even indices hold text and those at odd indices are blank, so only every second
     * hour is labelled; drawAxes draws labels only while this array has at least columnCount
     * entries.
     */
    private val hourLabels = arrayOf(
        "08","", "10","", "12","", "14","", "16","", "18","",
        "20","", "22","", "24","", "02","", "04","", "06","","08"
    )

    private val gridColor = Color.parseColor("#F7F7F7") // Y轴刻度线颜色
    private val axisColor = Color.parseColor("#F2F2F2") // X轴刻度线颜色

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * All labels share this paint, and drawAxes changes its colour, size and alignment per line,
     * so a line whose index matches neither style rule keeps the previous line's settings.
     */
    private val xAxisTextPaint by lazy {
        Paint().apply {
            isAntiAlias = true
            isFakeBoldText = true
            textSize = 12f.spToPx()
        }
    }
    private val axisPaint by lazy { // X坐标刻度线画笔
        Paint().apply {
            isAntiAlias = true
            color = axisColor
            style = Paint.Style.FILL
        }
    }
    private val gridPaint by lazy { // Y坐标刻度线画笔
        Paint().apply {
            isAntiAlias = true
            color = gridColor
            strokeWidth = 1f.spToPx()
        }
    }
    /**
     * The colour set here is replaced for each record in drawBars before the bar is drawn.
     */
    private val barPaint by lazy { // 绘制条形画笔
        Paint().apply {
            isAntiAlias = true
            color = Color.parseColor("#00DAAF")
            style = Paint.Style.FILL
        }
    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Must run before drawAxes and drawBars: both read axisY, and barMaxHeight and chartLeft
        // are set here. drawAxes sets columnStep, which drawBars then uses.
        updateBounds()
        drawAxes(canvas)
        drawBars(canvas)
    }

    /**
     * The stored sizes stay 0 until the first layout; horizontal margins are fixed at 20dp and
     * vertical ones at 0.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        viewWidth = width
        viewHeight = height
        marginLeft = dpToPx(20f)
        marginRight = dpToPx(20f)
        marginTop = dpToPx(0f)
        marginBottom = dpToPx(0f)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val wMode = MeasureSpec.getMode(widthMeasureSpec)
        val hMode = MeasureSpec.getMode(heightMeasureSpec)
        var w = width
        var h = height
        // Any mode other than EXACTLY halves the offered size, so for example AT_MOST 1000px
        // yields 500px.
        if (wMode != MeasureSpec.EXACTLY) {
            w = width / 2
        }
        if (hMode != MeasureSpec.EXACTLY) {
            h = height / 2
        }
        setMeasuredDimension(w, h)
    }

    /**
     * A null list is treated as empty, which makes drawBars draw nothing, and the date must be in
     * the yyyy-MM-dd form that parseDateMillis splits.
     */
    fun setChartData(selectDate: String, list: List<FileNameUtil>?, animate: Boolean) {
        baseTimeMillis = parseDateMillis(selectDate)
        sleepRecords = list ?: mutableListOf()
        if (animate) {
            // Posted so that it runs after a pending layout, and updateBounds then gives the
            // height for the current size.
            post {
                updateBounds()
                startAnimation(barMaxHeight)
            }
        } else {
            post {
                updateBounds()
                animProgress = barMaxHeight
                postInvalidate()
            }
        }
    }

    private fun drawAxes(canvas: Canvas) {
        // Splits the usable width into 24 hour spacings; for example, viewWidth 1080 at a density
        // of 1 gives (1080 - 40 - 24) / 24 ≈ 42.3px.
        columnStep = (viewWidth - marginLeft - marginRight - leftInset - rightInset) / (columnCount - 1)
        val labelTop = axisY + dpToPx(5f)
        for (i in 0 until columnCount) {
            val x = marginLeft + leftInset + columnStep * i
            // 绘制刻度线
            canvas.drawLine(x, marginTop + labelGap, x, axisY, gridPaint)

            var textHeight = 0f
            // 绘制 x 轴刻度
            if ((i + 2) % 4 == 0) {
                xAxisTextPaint.color = Color.parseColor("#DDDDDD")
                xAxisTextPaint.textSize = 10f.spToPx()
                textHeight = measureTextSize("00:00", xAxisTextPaint)[1].toFloat()
            }
            if (i % 4 == 0) { // 每隔四条 绘制 x 轴主刻度
                xAxisTextPaint.color = Color.parseColor("#575761")
                xAxisTextPaint.textSize = 12f.spToPx()
                textHeight = measureTextSize("00:00", xAxisTextPaint)[1].toFloat()
            }
            // The label box is one column wide, centred on the grid line, starts 5dp below the
            // axis and takes element 1 of measureTextSize as its height.
            val rect = RectF().apply {
                top = labelTop
                bottom = textHeight + labelTop
                left = x - columnStep / 2
                right = x + columnStep / 2
            }
            val position = getTextCenterPosition(rect, xAxisTextPaint)
            if (hourLabels.size >= columnCount) {
                xAxisTextPaint.textAlign = Paint.Align.CENTER
                canvas.drawText(hourLabels[i], position[0], position[1], xAxisTextPaint)
            }
        }
        axisPaint.color = axisColor
        axisPaint.strokeWidth = dpToPx(1f)
        // Spans the full width inside the margins, so it runs past the insets at both ends.
        canvas.drawLine(marginLeft, axisY, viewWidth - marginRight, axisY, axisPaint)
    }

    private fun drawBars(canvas: Canvas) {
        if (sleepRecords.isEmpty()) return
        for (record in sleepRecords) {
            // 以所选日期 08:00 为起点, 每小时对应一个刻度间隔
            val rect = RectF().apply {
                top = axisY - animProgress
                bottom = axisY
                // Each millisecond after the base maps to columnStep / 3600000 px, so with
                // columnStep 40px a record starting 15.5 hours after 08:00 (23:30) begins 620px
                // right of chartLeft, the first grid line. No clamping is done, so times outside
                // the day land beyond the grid.
                left = chartLeft + (record.startTime - baseTimeMillis) * columnStep / 3600000f
                right = chartLeft + (record.endTime - baseTimeMillis) * columnStep / 3600000f
            }
            // Type 1 gets one colour and every other type gets the second.
            if (1 == record.type) {
                barPaint.color = Color.parseColor("#549DF7")
            } else {
                barPaint.color = Color.parseColor("#63CCFD")
            }
            canvas.drawRoundRect(rect, dpToPx(2f), dpToPx(2f), barPaint)
        }
    }

    // 解析 yyyy-MM-dd, 返回当天 08:00 的时间戳
    private fun parseDateMillis(date: String): Long {
        // Returns 0 as the base whenever StringUtils.isEmpty accepts the string. Any other input must have three
        // numeric dash-separated parts, or the split or toInt throws.
        if (StringUtils.isEmpty(date)) return 0L
        val parts = date.split("-")
        val year = parts[0].toInt()
        val month = parts[1].toInt()
        val day = parts[2].toInt()
        val calendar = Calendar.getInstance()
        // Calendar months start at 0, hence month - 1; the calendar's default time zone together
        // with the fields set here decides the timestamp.
        calendar.set(year, month - 1, day)
        calendar.set(Calendar.HOUR_OF_DAY, 8)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    private fun updateBounds() {
        // Leaves 20dp above the bottom margin for the hour labels.
        axisY = viewHeight - marginBottom - dpToPx(20f)
        // Bars can grow from the axis up to the top of the grid lines.
        barMaxHeight = axisY - marginTop - labelGap
        chartLeft = marginLeft + leftInset
    }

    private fun startAnimation(progress: Float) {
        // Runs once, from 0 to the full height, and the repeat mode has no effect with a repeat
        // count of 0; each frame stores the value and redraws.
        val anim = ValueAnimator.ofFloat(0f, progress)
        anim.repeatCount = 0
        anim.setRepeatMode(ValueAnimator.RESTART)
        anim.setDuration(1500)
        anim.addUpdateListener{
            animProgress = it.animatedValue as Float
            postInvalidate()
        }
        anim.start()
    }
}
