package com.bridarex.device.widget

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import chart.dataset.f_2

class DashedLineRenderer(
    private val chart: LineChart,
    animator: c6.a_2,
    viewPortHandler: p6.j_2
) : n6.j_2(chart, animator, viewPortHandler) {
    private val dashedPaintLazy = lazy {
        Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 1f
            color = Color.GRAY
            pathEffect = DashPathEffect(floatArrayOf(20f, 20f), 0f)
        }
    }

    /**
     * Dashed lines are drawn first, so the base drawing lands on top of them. They are skipped
     * when chart.xAxis.E() is true.
     */
    override fun b(c: Canvas?) {
        if (!chart.xAxis.E()) {
            if (c != null) drawDashedLines(c)
        }
        super.b(c)
    }

    /**
     * x is truncated to a whole pixel, e.g. 12.7 becomes 12.0 (toward zero for negatives).
     */
    override fun u(c: Canvas?, text: String?, x: Float, y: Float, color: Int) {
        f.isAntiAlias = true
        f.isSubpixelText = true
        f.color = color
        if (text != null && c != null) {
            c.drawText(text, x.toInt().toFloat(), y, f)
        }
    }

    // 在第一个数据集每个可见数据点的位置画一条竖直虚线
    private fun drawDashedLines(canvas: Canvas) {
        i.data ?: return
        val dataSet = i.data.e(0) as f_2?
        if (dataSet == null || !dataSet.isVisible) return
        val trans = i.a(dataSet.J0())
        val phaseY = b.f()
        g.a(i, dataSet)
        var x = g.a
        // Steps x by 1 from g.a through g.a + g.c inclusive.
        while (x <= g.a + g.c) {
            val e: Entry? = dataSet.R(x)
            if (e != null) {
                val pos = trans.e(e.i(), e.f() * phaseY)
                // When pos.d is not positive, the line is drawn down to Float.MAX_VALUE.
                canvas.drawLine(
                    pos.c.toFloat(),
                    a_5.f(),
                    pos.c.toFloat(),
                    if (pos.d > 0.0) pos.d.toFloat() else Float.MAX_VALUE,
                    getDashedPaint()
                )
            }
            x++
        }
    }

    fun getDashedPaint(): Paint = dashedPaintLazy.value

}
