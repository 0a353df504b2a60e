package app.chart

import android.content.Context
import com.bridarex.baselib.bean.HeightWithWeightData
import com.bridarex.height_weight.view.BridaRexLineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet

/**
 * The height and weight page's record chart: the baby's measures (type 0 height in cm, else weight
 * in kg) in the order they were taken. GrowthChartHelper shares its chart set-up and title.
 */
open class StandardChartHelper {
    protected var chart: BridaRexLineChart? = null

    open fun initChart(context: Context, chart: BridaRexLineChart?, babyType: Int) {
        this.chart = chart
        chart?.apply {
            description.isEnabled = false
            legend.isEnabled = false
            axisRight.isEnabled = false
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        }
    }

    fun setTitle(title: String) {
        chart?.description?.apply {
            text = title
            isEnabled = true
        }
    }

    fun setData(babyType: Int, growData: List<HeightWithWeightData>?, tips: String) {
        val entries = growData.orEmpty().mapIndexed { i, data ->
            Entry(i.toFloat(), if (babyType == 0) data.babyHeight else data.babyWeight)
        }
        chart?.apply {
            data = LineData(LineDataSet(entries, tips))
            notifyDataSetChanged()
            invalidate()
        }
    }
}
