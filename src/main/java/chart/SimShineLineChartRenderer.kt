package chart

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.renderer.LineChartRenderer
import com.github.mikephil.charting.utils.ViewPortHandler

/**
 * The growth chart's line renderer: a filled data set is filled down to the base line (the
 * standard curve) instead of the axis, so the band between the baby's curve and the standard
 * shows; with no base line set it fills as usual.
 */
class SimShineLineChartRenderer(
    chart: LineDataProvider, animator: ChartAnimator, viewPortHandler: ViewPortHandler
) : LineChartRenderer(chart, animator, viewPortHandler) {

    private var baseDataSet: LineDataSet? = null

    fun setBaseDataSet(baseDataSet: LineDataSet?) {
        this.baseDataSet = baseDataSet
    }

    override fun drawFilled(c: Canvas, dataSet: ILineDataSet, line: Path, pts: FloatArray) {
        val base = baseDataSet
        if (base == null || base === dataSet || base.entryCount == 0) {
            super.drawFilled(c, dataSet, line, pts)
            return
        }
        val transformer = mChart.getTransformer(base.axisDependency)
        val fill = Path(line)
        for (i in base.entryCount - 1 downTo 0) {
            val entry = base.getEntryForIndex(i)
            val point = transformer.getPixelForValues(entry.x, entry.y)
            fill.lineTo(point.x.toFloat(), point.y.toFloat())
        }
        fill.close()
        mRenderPaint.style = Paint.Style.FILL
        mRenderPaint.color = (dataSet.fillAlpha shl 24) or (dataSet.fillColor and 0xffffff)
        c.drawPath(fill, mRenderPaint)
    }
}
