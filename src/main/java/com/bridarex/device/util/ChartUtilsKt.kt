/*
 * Configures an MPAndroidChart line chart as a 24-slot hourly timeline and fills it with one
 * temperature or humidity series. styleChart sets the fixed look, the touch behaviour and the hour
 * labels once. bindChartData then sets the axis ranges, the grid and a data set from the given
 * entries, and scrolls to the newest point. getFillPosition supplies the baseline for the filled
 * area. Callers apply styleChart first, because bindChartData changes only range, grid and data
 * and leaves labels and touch handling as styleChart set them.
 */
package com.bridarex.device.util

import com.blankj.utilcode.util.Utils

import com.blankj.utilcode.util.ResourceUtils

import android.graphics.Color
import android.graphics.Typeface
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IFillFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.bridarex.device.R
import com.bridarex.device.widget.DashedLineRenderer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun LineChart.styleChart(): LineChart {
    // A custom renderer replaces the default line drawing, so how lines appear depends on
    // DashedLineRenderer.
    renderer =
        DashedLineRenderer(this, animator, viewPortHandler)
    extraBottomOffset = 20f
    extraLeftOffset = 20f
    extraRightOffset = 20f
    extraTopOffset = 0f
    setTouchEnabled(true)
    isDragEnabled = true
    setScaleEnabled(false)
    setPinchZoom(false)
    setDrawGridBackground(false)
    isScaleYEnabled = false
    description.run {
        isEnabled = true
        text = ""
        textColor = Color.BLACK
    }
    legend.run {
        isEnabled = false
    }
    animateX(200)
    animateY(200)

    xAxis.run {
        position = XAxis.XAxisPosition.BOTTOM
        granularity = 1f
        setLabelCount(6)
        textSize = 14f
        // Each x slot is one hour, counted back 23 hours from the current hour
        valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                // Slot 23 maps to the current epoch hour H and slot 0 to H-23, so value 5 gives
                // H-18; the hour is formatted as two digits in the default time zone, with a fixed
                // suffix appended.
                val index =
                    (System.currentTimeMillis() / 1000 / 3600 - 23L + value).toLong()
                return SimpleDateFormat(
                    "HH",
                    Locale.getDefault()
                )
                    .format(Date(index * 3600L * 1000)) + "点"
            }
        }
        typeface = Typeface.SANS_SERIF
        textColor = Color.parseColor("#FF131317")
        setDrawGridLines(false)
        // Fixes the range to the 24 slots 0..23 that the formatter understands; bindChartData
        // later overrides these bounds.
        axisMaximum = 23f
        axisMinimum = 0f
    }

    axisLeft.run {
        setDrawGridLines(false)
        isEnabled = false
    }
    axisRight.run {
        isEnabled = false
    }
    viewPortHandler.let {
        // Forcing at least 4x horizontal zoom keeps only about a quarter of the x-range (roughly
        // six hourly slots) on screen, and dragging pans through the rest.
        it.setMinimumScaleX(4f)
        it.setMinimumScaleY(1f)
    }
    setExtraOffsets(4f, 0f, 0f, 0f)
    return this
}

/**
 * entries must be non-empty, because minBy, maxBy and the last-element lookup all throw on an
 * empty list; chartType 0 selects the temperature style and any other value selects humidity.
 */
fun LineChart.bindChartData(
    simpleShow: Boolean,
    chartType: Int,
    entries: ArrayList<Entry>
): LineChart {
    val chartDrawableBg = ResourceUtils.getDrawable(
        if (chartType == 0) {
            R.drawable.baby_shape_temp_curve
        } else {
            R.drawable.baby_shape_hum_curve
        }
    )
    val lineColor = Color.parseColor(
        if (chartType == 0) {
            "#00BCC6"
        } else {
            "#39C3FF"
        }
    )
    axisLeft.let {
        if (!simpleShow) {
            // Only the detailed view fits the left axis to the data. With min 20 and max 30 the
            // interval is 1, so the top becomes 32 and the bottom 20 - 20 = 0. A flat series at 25
            // uses interval 2, giving 29 and 15.
            val min = entries.minBy { e -> e.y }.y
            val max = entries.maxBy { e -> e.y }.y
            val interval = if (max == min) {
                2f
            } else {
                (max - min) / 10f
            }
            max.let { maxValue -> it.axisMaximum = maxValue + 2 * interval }
            min.let { minValue ->
                it.axisMinimum = if (interval > 1) {
                    minValue - 10
                } else {
                    minValue - 10 * 2 * interval
                }
            }
            it.granularity = interval
        }
    }

    xAxis.run {
        if (simpleShow) {
            setDrawGridLines(true)
            enableGridDashedLine(20f, 20f, 0f)
        } else {
            setDrawGridLines(false)
        }
        setLabelCount(6)
        val max = entries.maxBy { e -> e.x }.x
        val min = entries.minBy { e -> e.x }.x
        // Pad the range on the left so it always spans 23 hours
        val newMax = 23 - (max - min)
        axisMaximum = max + 0.5f
        axisMinimum = (min - newMax).toInt() - 0.5f
        granularity = 1f
    }
    val chartLineDataSet = LineDataSet(entries, "")
    if (simpleShow) {
        // Color 0 is fully transparent, so the simple view draws no visible line, only the dashed
        // x grid.
        chartLineDataSet.color = 0
        chartLineDataSet.setDrawCircles(false)
        chartLineDataSet.setDrawFilled(false)
        chartLineDataSet.setDrawValues(false)
    } else {
        chartLineDataSet.color = lineColor
        chartLineDataSet.lineWidth = 1f
        chartLineDataSet.setDrawCircles(true)
        chartLineDataSet.circleRadius = 8f
        chartLineDataSet.circleHoleRadius = 6.5f
        chartLineDataSet.setCircleColors(listOf(lineColor))
        chartLineDataSet.setCircleHoleColor(Color.WHITE)
        chartLineDataSet.isHighlightEnabled = false
        chartLineDataSet.setDrawFilled(true)
        chartLineDataSet.fillDrawable = chartDrawableBg
        // The fill reaches down to the left axis minimum computed above.
        chartLineDataSet.fillFormatter =
            IFillFormatter { dataSet, dataProvider ->
                getFillPosition(dataSet, dataProvider)
            }
        chartLineDataSet.mode = LineDataSet.Mode.LINEAR
        chartLineDataSet.setDrawValues(true)
        chartLineDataSet.valueTextSize = 10f
        chartLineDataSet.valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                // Temperature values show one decimal with a degree-Celsius sign; humidity values
                // are truncated to an integer with a percent sign.
                return if (chartType == 0) {
                    String.format(
                        Locale.getDefault(),
                        "%.1f℃",
                        value
                    )
                } else {
                    value.toInt().toString() + "%"
                }
            }
        }
    }
    val lineData: LineData = LineData(chartLineDataSet)
    lineData.setValueTypeface(
        Utils.getApp().resources.getFont(R.font.alibabapupuiti_medium)
    )
    lineData.setValueTextSize(12f)
    lineData.setValueTextColor(Color.parseColor("#FFA1A3A7"))
    val latestEntry = entries[entries.size - 1]
    // Scrolls the zoomed viewport so the newest entry is in view.
    moveViewTo(latestEntry.x, 0f, YAxis.AxisDependency.RIGHT)
    this.data = lineData
    invalidate()
    return this
}


fun LineChart.getFillPosition(dataSet: ILineDataSet?, dataProvider: LineDataProvider?): Float {
    // Ignores both arguments; the baseline is whatever axisMinimum the left axis holds at draw
    // time.
    return axisLeft.axisMinimum
}
