package app.chart

import android.content.Context
import com.bridarex.baselib.bean.HeightWithWeightData
import com.bridarex.height_weight.view.BridaRexLineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import growth.GrowthStandardUtil
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * The height and weight page's reference chart: the baby's measures by age in months beside the
 * standard median of its sex (GrowthStandardUtil), the band between the two filled.
 */
class GrowthChartHelper : StandardChartHelper() {
    /** Keeps the legend, which the record chart hides. */
    override fun initChart(context: Context, chart: BridaRexLineChart?, babyType: Int) {
        super.initChart(context, chart, babyType)
        chart?.legend?.isEnabled = true
    }

    /** sex picks the standard; records without a readable time are left out. */
    fun setData(babyType: Int, sex: Int, growData: List<HeightWithWeightData>?, birthday: String?) {
        val birth = runCatching { LocalDate.parse(birthday.orEmpty().take(10)) }.getOrNull() ?: return
        val measures = growData.orEmpty().mapNotNull { data ->
            val day = runCatching { LocalDate.parse((data.uploadTime ?: data.time).orEmpty().take(10)) }.getOrNull()
            day?.let { Entry(ChronoUnit.MONTHS.between(birth, it).toFloat(), if (babyType == 0) data.babyHeight else data.babyWeight) }
        }.sortedBy { it.x }
        val last = (measures.maxOfOrNull { it.x.toInt() } ?: 0).coerceAtLeast(1)
        val standard = LineDataSet((0..last).map { Entry(it.toFloat(), GrowthStandardUtil.getMedian(babyType, sex, it).toFloat()) }, "")
        val baby = LineDataSet(measures, "").apply { setDrawFilled(true) }
        chart?.apply {
            setFillBaseLine(standard)
            data = LineData(standard, baby)
            notifyDataSetChanged()
            invalidate()
        }
    }
}
