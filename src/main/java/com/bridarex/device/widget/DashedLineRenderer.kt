/*
 * Customises MPAndroidChart line rendering in two ways: it draws a gray dashed vertical guide at
 * each visible point of the first data set, and it draws value labels at a whole-pixel x position.
 * drawData paints the guides before the base class renders the series, and only while the x axis
 * has its grid lines switched off. The dashed Paint is built on first use and reused for every
 * later guide.
 */
package com.bridarex.device.widget

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.renderer.LineChartRenderer
import com.github.mikephil.charting.utils.ViewPortHandler

class DashedLineRenderer(
    private val chart: LineChart,
    animator: ChartAnimator,
    viewPortHandler: ViewPortHandler
) : LineChartRenderer(chart, animator, viewPortHandler) {
    private val dashedPaintLazy = lazy {
        Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 1f
            color = Color.GRAY
            // Dash pattern of 20 px drawn then 20 px gap, starting at phase 0.
            pathEffect = DashPathEffect(floatArrayOf(20f, 20f), 0f)
        }
    }

    /**
     * Dashed lines are drawn first, so the base drawing lands on top of them. They are skipped
     * when the x axis draws its own grid lines.
     */
    override fun drawData(c: Canvas?) {
        if (!chart.xAxis.isDrawGridLinesEnabled) {
            if (c != null) drawDashedLines(c)
        }
        super.drawData(c)
    }

    /**
     * Replaces the base label drawing; x is truncated to a whole pixel before drawing, and
     * mValuePaint keeps these settings for later labels.
     */
    override fun drawValue(c: Canvas?, text: String?, x: Float, y: Float, color: Int) {
        mValuePaint.isAntiAlias = true
        mValuePaint.isSubpixelText = true
        mValuePaint.color = color
        if (text != null && c != null) {
            c.drawText(text, x.toInt().toFloat(), y, mValuePaint)
        }
    }

    // 在第一个数据集每个可见数据点的位置画一条竖直虚线
    private fun drawDashedLines(canvas: Canvas) {
        mChart.lineData ?: return
        // Only data set 0 gets guides; a missing or hidden set means none are drawn.
        val dataSet = mChart.lineData.getDataSetByIndex(0) as ILineDataSet?
        if (dataSet == null || !dataSet.isVisible) return
        val trans = mChart.getTransformer(dataSet.axisDependency)
        // The animator's y phase scales each point, so during an animation a guide ends at the
        // point's animated height rather than its final one.
        val phaseY = mAnimator.phaseY
        mXBounds.set(mChart, dataSet)
        var x = mXBounds.min
        // Steps x by 1 from mXBounds.min through mXBounds.min + mXBounds.range inclusive.
        while (x <= mXBounds.min + mXBounds.range) {
            val e: Entry? = dataSet.getEntryForIndex(x)
            if (e != null) {
                val pos = trans.getPixelForValues(e.x, e.y * phaseY)
                // When pos.y is not positive, the line is drawn down to Float.MAX_VALUE.
                canvas.drawLine(
                    pos.x.toFloat(),
                    mViewPortHandler.contentTop(),
                    pos.x.toFloat(),
                    if (pos.y > 0.0) pos.y.toFloat() else Float.MAX_VALUE,
                    getDashedPaint()
                )
            }
            x++
        }
    }

    fun getDashedPaint(): Paint = dashedPaintLazy.value

}
