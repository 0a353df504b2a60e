/*
 * A heartbeat-style line chart view: each setData call turns a count into a synthetic waveform,
 * maps it to points and builds a Path. A ValueAnimator then sweeps the new path in from the left
 * while the previous waveform is still shown to its right. onLayout stores the size that
 * computePoints needs, so data must be applied after layout. onDraw paints a banded background and
 * then the two animated paths, which the animator rebuilds on every frame. The paddings and the
 * shared mPaint are used by both the mapping and the drawing steps.
 */
package com.bridarex.baby2.widget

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
import java.util.Random
import ui.common.UiHelper
import kotlin.math.max

/**
 * Setters such as setParams and setChartPadding only invalidate; the paths are rebuilt only inside
 * updateData, so new padding, maxValue or pointCount take effect on the next setData.
 */
class Baby2HeartChart : View, UiHelper {

    constructor(context: Context) : super(context)
    constructor(context: Context, attr: AttributeSet?) : super(context, attr)
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr)

    private var viewWidth = 0

    private var viewHeight = 0

    /**
     * Built in startAnimation over mainPath (the previous waveform); the update listener reads it
     * with !!, so it must be set before the animator starts.
     */
    private var mainMeasure: PathMeasure? = null

    private var altMeasure: PathMeasure? = null

    /**
     * Kept so that a new setData can cancel the running sweep before a new one starts.
     */
    private var pathAnimator: ValueAnimator? = null

    /**
     * 主色调
     */
    public var primaryColor = Color.parseColor("#EBF3FF")

    /**
     * Used only for the line gradient in drawLines; primaryColor drives the background.
     */
    public var secondaryColor = Color.parseColor("#EBF3FF")
    /**
     * 绘制背景时是否渐变
     */
    public var gradientEnabled: Boolean = true
    /**
     * y轴最大刻度（最大值）
     */
    public var maxValue = 45
    /**
     * 图表每页显示的点数
     */
    public var pointCount = 100
    /**
     * 动画持续时间
     */
    public var animDuration = 500L
    /**
     * 步幅
     */
    public var stepWidth = dpToPx(40f)

    /**
     * 内边距
     */
    public var paddingLeft = dpToPx(12f)
    public var paddingRight = dpToPx(12f)
    public var paddingTop = dpToPx(7f)
    public var paddingBottom = dpToPx(7f)

    /**
     * One Paint is shared by background and line drawing, so each draw step sets its own shader
     * and style before use.
     */
    private val mPaint : Paint by lazy {
        Paint().apply {
            style = Paint.Style.FILL
            strokeWidth = dpToPx(2f)
            strokeJoin = Paint.Join.ROUND
            isAntiAlias = true
        }
    }

    /**
     * 是否第一次加载
     */
    private var firstData = true

    /**
     * 数据指代的是从左至右绘制过程中主路径对应的Y坐标轴的离散值
     */
    private var previousData: List<Int>? = listOf()
    /**
     * On the first update previousData stays an empty list, so mainPath is empty and only the new
     * curve animates in.
     */
    private var currentData: List<Int>? = listOf()

    /**
     * 数据指代的是从左至右绘制过程中主路径对应的point点集合
     */
    private var previousPoints: List<Point>? = listOf()
    private var currentPoints: List<Point>? = listOf()

    /**
     * 主路径 alt新增路径
     */
    private var mainPath: Path = Path()
    private var altPath: Path = Path()

    /**
     * 绘制时路径
     */
    private val mainDrawPath: Path = Path()
    private val altDrawPath = Path()

    /**
     * 是否显示曲线
     */
    private var lineVisible = true

    /**
     * The background is drawn first so the lines sit on top of it.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawBackground(canvas)
        if (lineVisible) {
            drawLines(canvas)
        }
    }

    /**
     * 背景绘制
     */
    public fun drawBackground(canvas: Canvas) {
        // Three horizontal bands: 0–30% of the width fades from applyAlpha 0.0 to 0.3, 30–70% is
        // flat, and 70–100% fades back out.
        if (gradientEnabled) {
            val bgColor = applyAlpha(primaryColor, 0.3f)
            val halfColor = applyAlpha(primaryColor, 0.0f)
            val boundColors = intArrayOf(halfColor, bgColor)
            val bg2Colors = intArrayOf(bgColor, bgColor)
            mPaint.shader = LinearGradient(0f, 0f, viewWidth * 0.3f, 0.0f, boundColors, null, Shader.TileMode.CLAMP)
            mPaint.style = Paint.Style.FILL
            canvas.drawRect(0f, 0f, viewWidth * 0.3f, viewHeight.toFloat(), mPaint)
            mPaint.shader = LinearGradient(viewWidth * 0.3f, 0.0f, viewWidth * 0.7f, 0.0f, bg2Colors, null, Shader.TileMode.CLAMP)
            mPaint.style = Paint.Style.FILL
            canvas.drawRect(viewWidth * 0.3f, 0f, viewWidth * 0.7f, viewHeight.toFloat(), mPaint)
            mPaint.shader = LinearGradient(viewWidth * 0.7f, 0.0f, viewWidth.toFloat(), 0.0f, intArrayOf(bgColor, halfColor), null, Shader.TileMode.CLAMP)
            mPaint.style = Paint.Style.FILL
            canvas.drawRect(viewWidth * 0.7f, 0f, viewWidth.toFloat(), viewHeight.toFloat(), mPaint)

        } else {
            // drawColor ignores mPaint, so a shader left over from an earlier frame does not
            // matter here.
            canvas.drawColor(primaryColor)
        }

    }

    /**
     * 绘制曲线
     */
    public fun drawLines(canvas: Canvas) {
        val lineColors = intArrayOf(
            applyAlpha(secondaryColor, 0.0f),
            applyAlpha(secondaryColor, 1.0f)
        )

        // Goes from the 0.0-alpha colour at x=0 to the 1.0-alpha colour at half the width; MIRROR
        // reflects it, so the line fades out again toward the right edge.
        mPaint.shader = LinearGradient(0f, 0f, viewWidth * 0.5f, 0f, lineColors, null, Shader.TileMode.MIRROR)
        mPaint.style = Paint.Style.STROKE

        // These are the trimmed copies filled by the animator, not mainPath and altPath
        // themselves.
        canvas.drawPath(mainDrawPath, mPaint)

        canvas.drawPath(altDrawPath, mPaint)
    }

    /**
     * 点连线生成路径，跳过无效点
     */
    fun buildPath(points: List<Point>?): Path {
        // A null or empty list gives an empty Path, and PathMeasure then reports length 0.
        val path = Path()
        if (!points.isNullOrEmpty()) {
            var isNew = true
            for (i in points.indices) {
                // A point is skipped if either coordinate is -1. isNew is never set back, so the
                // next valid point is joined by lineTo to the last valid one before the gap.
                if (points[i].x != -1.0f && points[i].y != -1.0f) {
                    if (isNew) {
                        path.moveTo(points[i].x, points[i].y)
                        isNew = false
                    } else {
                        path.lineTo(points[i].x, points[i].y)
                    }
                }
            }
        }
        return path
    }

    /**
     * 指代的是曲线路径上对应X轴点的离散值
     * @param data：指代的是从左至右绘制过程中主路径对应的Y坐标轴的离散值
     */
    fun mapToPoints(data: List<Int>?, ratioX: Float, ratioY: Float): List<Point> {
        val points = mutableListOf<Point>()
        if (!data.isNullOrEmpty()) {
            for (i in data.indices) {
                // x grows by ratioX per index starting at paddingLeft, so index size-1 lands at
                // the right padding edge.
                val x = paddingLeft + i * ratioX
                // Negative values become the -1 marker that buildPath skips. Example: viewHeight
                // 200, paddingBottom 10, ratioY 4 and value 45 give y = 200−10−180 = 10.
                val y = if (data[i] < 0) -1.0f else viewHeight - paddingBottom - data[i] * ratioY
                points.add(Point(x, y))
            }
        }
        return points
    }

    /**
     * 根据传入数值生成波形数据
     */
    fun generateData(count: Int): List<Int>? {
        val data = mutableListOf<Int>()
        // A count below 5 gives a flat line of pointCount values, each 5.
        if (count < 5) {
            for (i in 0 until pointCount) {
                data.add(5)
            }
            return data
        }
        // One beat per 4 counts: count 40 gives heartbeat 10, and with pointCount 100 that is
        // breakPoint 10.
        var heartbeat = max(count.toFloat() / 4f, 1f).toInt()
        val random = Random()
        var breakPoint = pointCount / heartbeat
        // If heartbeat is larger than pointCount, breakPoint is 0 and the result is an empty list.
        if (breakPoint <= 0) {
            return data
        }
        // Shifts the peaks by half a period: with breakPoint 10 and offset 5, peaks fall at i = 5,
        // 15, 25 and so on.
        var offset = breakPoint / 2
        var peakValueBound = breakPoint / 3
        var newBaseline = maxValue / 2
        var midPoint = maxValue / 2
        // With maxValue 45 these bounds are midPoint 22, valleyActive 22, aroundFluctuate 15,
        // lowActive 11 and highActive 9. The floor of 5 keeps every nextInt bound positive.
        var valleyActive = max(midPoint, 5)
        var aroundFluctuate = max(maxValue / 3, 5)
        var lowActive = max(maxValue / 4, 5)
        var highActive = max(maxValue / 5, 5)
        var nextHeight = 2
        var haveBreak = true
        for (i in 0 until pointCount) {
            // Starts a peak of maxValue.
            if ((i + offset) % breakPoint == 0) {
                data.add(maxValue)
                // Sets how many more points stay at maxValue after the peak, clamped to 2..5. With
                // peakValueBound 3, nextInt gives 0..2, which is raised to 2.
                nextHeight = if (peakValueBound > 0) {
                    random.nextInt(peakValueBound)
                } else {
                    2
                }
                if (nextHeight < 2) {
                    nextHeight = 2
                }
                if (nextHeight > 5) {
                    nextHeight = 5
                }
            } else {
                // Continues the flat top of the peak until nextHeight reaches 0.
                if (nextHeight > 0) {
                    data.add(maxValue)
                    nextHeight--
                } else {
                    // 峰值之后的第一个点固定为最低值，其后在基线附近随机波动
                    newBaseline = if (haveBreak) {
                        // The case is picked by position modulo 3. Cases 0 and 2 are clamped to
                        // the range [5, midPoint]. Case 1 can only hold or raise the previous
                        // baseline.
                        when ((i + offset) % 3) {
                            0 -> {
                                val offset2 = if (random.nextBoolean()) random.nextInt(lowActive) else random.nextInt(highActive)
                                var value = if (random.nextBoolean()) newBaseline / 2 + offset2 else newBaseline - offset2
                                if (value > midPoint) value = midPoint
                                if (value < 5) value = 5
                                value
                            }
                            1 -> {
                                max(random.nextInt(valleyActive), newBaseline)
                            }
                            2 -> {
                                var offset2 = if (random.nextBoolean()) random.nextInt(aroundFluctuate) else random.nextInt(lowActive)
                                var value = if (random.nextBoolean()) newBaseline + offset2 else newBaseline - offset2
                                if (value > midPoint) value = midPoint
                                if (value < 5) value = 5
                                value
                            }
                            else -> {
                                random.nextInt(aroundFluctuate)
                            }
                        }.let { max(it, 5) }

                    } else {
                        // haveBreak is false only just after a peak point, so the first point
                        // after each peak is 5.
                        5
                    }
                    data.add(newBaseline)
                    // continue skips the reset below, so later baseline points keep haveBreak true
                    // and stay random.
                    haveBreak = true
                    continue
                }
            }
            // Reached only by peak and flat-top points.
            haveBreak = false
        }
        return data
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // In a non-EXACTLY mode the view takes half the offered size, for example AT_MOST 800
        // gives 400.
        var width = if (widthMode == MeasureSpec.EXACTLY) widthSize else widthSize / 2
        var height = if (heightMode == MeasureSpec.EXACTLY) heightSize else heightSize / 2
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // computePoints depends on these values, which stay 0 until the first layout.
        viewWidth = width
        viewHeight = height
    }

    /**
     * 路径动画处理
     */
    private fun startAnimation() {
        // Measures are made from the paths built in updatePaths, so this must run after mainPath
        // and altPath are set.
        mainMeasure = PathMeasure(mainPath, false)
        altMeasure = PathMeasure(altPath, false)

        pathAnimator?.cancel()
        val animator = ValueAnimator.ofFloat(0.0f, 1.0f).apply {
            duration = animDuration
            repeatCount = 0
            repeatMode = ValueAnimator.RESTART
        }
        animator.addUpdateListener {
            mainDrawPath.reset()
            altDrawPath.reset()
            val value: Float = it.animatedValue as Float
            // Each frame draws the new path from its start up to the fraction value of its length.
            val length = altMeasure!!.length
            val animAl = length * value
            val animH = stepWidth * value
            ///截取alt路径
            altMeasure!!.getSegment(0f, animAl, altDrawPath, true)
            //预判x
            val posAt = FloatArray(2)
            altMeasure!!.getPosTan(animAl, posAt, null)
            val beforeX = posAt[0]
            // afterX is where the old curve resumes, leaving a gap of stepWidth after the new
            // curve's tip.
            var afterX = beforeX + stepWidth
            // Near the start the gap grows as 8·stepWidth·value. With stepWidth 40 and value 0.1,
            // animH is 4, so the gap is 32 instead of 40.
            if (animAl < stepWidth && (beforeX + animH * 8) < afterX) afterX = beforeX + animH * 8
            val nStartA = FloatArray(2)
            val nStartB = FloatArray(2)
            val mLength = mainMeasure!!.length
            // 找到afterX所在的主路径位置，从该处截取主路径
            for (i in 0 until mLength.toInt()) {
                // If no step matches afterX, the last unit of the old path is still drawn.
                if (i >= mLength.toInt() - 1) {
                    mainMeasure!!.getSegment(i.toFloat(), mainMeasure!!.length, mainDrawPath, true)
                    break
                }
                mainMeasure!!.getPosTan(
                    i.toFloat(),
                    nStartA,
                    null
                )
                mainMeasure!!.getPosTan(
                    (i + 1).toFloat(),
                    nStartB,
                    null
                )
                // The main path is walked in steps of one length unit until x crosses afterX, and
                // the old curve is drawn from there to its end.
                if (afterX >= nStartA[0]  &&  afterX < nStartB[0]) {
                    mainMeasure!!.getSegment(i.toFloat(), mainMeasure!!.length, mainDrawPath, true)
                    break
                }
            }
            // The listener only rebuilds the draw paths; the redraw shows them through onDraw.
            postInvalidate()
        }
        pathAnimator = animator
        animator.start()
    }

    /**
     * 数据更新处理
     */
    private fun updatePaths() {
        // Both point lists use the current size and padding, so the old curve is re-mapped too.
        previousPoints = computePoints(previousData)
        currentPoints = computePoints(currentData)
        mainPath = buildPath(previousPoints)
        altPath = buildPath(currentPoints)
        startAnimation()
    }

    private fun computePoints(data: List<Int>?): List<Point> {
        // The usable height and width are split evenly: maxValue steps on y and size−1 gaps on x.
        val ratioY = (viewHeight - paddingTop - paddingBottom) / maxValue
        val ratioX = (viewWidth - paddingLeft - paddingRight) / (data!!.size - 1)
        return mapToPoints(data, ratioX, ratioY)
    }


    /**
     * 图表区间显示边间距
     */
    public fun setChartPadding(paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int) {
        this.paddingLeft = dpToPx(paddingLeft.toFloat())
        this.paddingTop = dpToPx(paddingTop.toFloat())
        this.paddingRight = dpToPx(paddingRight.toFloat())
        this.paddingBottom = dpToPx(paddingBottom.toFloat())
        // Only redraws; the stored paths keep their old padding until the next setData.
        postInvalidate()
    }

    /**
     * 传入图表的Y轴对应的值
     */
    public fun setData(value: Int) {
        // post defers the update to the view's message queue, so it runs later on the UI thread
        // instead of inside this call.
        post { updateData(value) }
    }

    /**
     * 设置数据
     */
    private fun updateData(value: Int) {
        // The first call keeps previousData empty. Each later call moves the old currentData into
        // previousData before making new data.
        if (firstData) {
            firstData = false
        } else {
            previousData = currentData
        }
        // New data and paths are made only here, so every setData starts a fresh random waveform
        // and a new sweep.
        currentData = generateData(value)
        updatePaths()
    }

    /**
     * 设置是否显示曲线
     */
    public fun setLineVisible(lineVisible: Boolean) {
        this.lineVisible = lineVisible
        postInvalidate()

    }

    /**
     * 主色调
     * 渐变
     * 副色调
     * y轴最大刻度（最大值）
     * 图表每页显示的点数
     * 动画持续时间
     * 步幅
     */
    public fun setParams(primaryColor: Int, gradientEnabled: Boolean, secondColor: Int, maxV: Int, pointC: Int, anim: Long, stepWidth: Float) {
        // stepWidth is assigned as given, with no dp conversion, unlike the dpToPx default.
        // maxValue and pointCount are read only when the next data is generated.
        this.primaryColor = primaryColor
        this.secondaryColor = secondColor
        this.gradientEnabled = gradientEnabled
        this.maxValue = maxV
        this.pointCount = pointC
        this.animDuration = anim
        this.stepWidth = stepWidth
        postInvalidate()
    }

    companion object

    /**
     * The value -1 in either coordinate marks a point that buildPath leaves out.
     */
    class Point(val x: Float, val y: Float)
}
