/*
 * Sets up an MPAndroidChart LineChart as a 24-slot hourly chart and loads entry lists into it.
 * styleLineChart does the one-time setup: a custom renderer, dragging without user zoom, both Y
 * axes hidden, and a minimum X scale that keeps only part of the day on screen. updateLineData is
 * then called for each entry list. It fits the X axis to a 24-slot window that ends at the last x
 * value, styles the data set either as a visible filled line or as an invisible set, scrolls to
 * the newest entry and redraws.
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
import com.bridarex.device.R
import com.bridarex.device.widget.DashedLineRenderer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun LineChart.styleLineChart(): LineChart {
    val lineChart = this

    val animator = lineChart.animator
    val viewPortHandler = lineChart.viewPortHandler
    val customRenderer = DashedLineRenderer(lineChart, animator, viewPortHandler)
    lineChart.renderer = customRenderer

    lineChart.extraBottomOffset = 20f
    lineChart.extraLeftOffset = 20f
    lineChart.extraRightOffset = 20f
    lineChart.extraTopOffset = 0f
    lineChart.setTouchEnabled(true)
    lineChart.isDragEnabled = true
    lineChart.setScaleEnabled(false)
    lineChart.setPinchZoom(false)
    lineChart.setDrawGridBackground(false)
    //将Y轴缩放禁用
    lineChart.isScaleYEnabled = false
    lineChart.description.isEnabled = true
    lineChart.description.text = ""
    lineChart.description.textColor = Color.BLACK
    lineChart.legend.isEnabled = false
    lineChart.animateX(200)
    lineChart.animateY(200)
    lineChart.xAxis.apply {
        position = XAxis.XAxisPosition.BOTTOM
        granularity = 1f

        labelCount = 6
        valueFormatter = object : ValueFormatter() {
            // Maps a slot index to an hour counted back from now. Slot 23 is the current hour and
            // slot 0 is 23 hours earlier, so at 14:20 in a whole-hour time zone, slot 20 reads
            // 11点.
            override fun getFormattedValue(value: Float): String {
                val now = System.currentTimeMillis()
                val startHour =
                    ((now / 1000 / 3600) - 23 + value).toLong() // 以当前时间的小时数为基准
                val date = Date(startHour * 3600 * 1000) // 转换为毫秒时间戳
                val dateFormat = SimpleDateFormat("HH", Locale.getDefault())
                return dateFormat.format(date) + "点"
            }
        }
        typeface = Typeface.SANS_SERIF
        textSize = 14f
        textColor = Color.parseColor("#FF131317")
        // Labels start hidden; updateLineData turns them on only when isLineChartView is true.
        setDrawLabels(false)
        axisMaximum = 23f  // Set the maximum value on x-axis
        axisMinimum = 0f
    }
    lineChart.axisLeft.apply {
        setDrawLabels(false)
        isEnabled = false
    }

    lineChart.axisRight.isEnabled = false
    val handler = lineChart.viewPortHandler
    // With a minimum X scale of 4, only about a quarter of the X range (roughly six of the 24
    // slots) is visible at once, and the rest is reached by dragging.
    handler.setMinimumScaleX(4f) // 设置最小缩放比例
    handler.setMinimumScaleY(1f) // 设置最小缩放比例
    // Fixed content offsets replace the automatically computed ones.
    lineChart.setViewPortOffsets(4f, 0f, 0f, 0f)
    return lineChart
}

/**
 * entries must not be empty, because maxBy and minBy throw on an empty list. A deviceType of 0
 * picks the first drawable, the teal colour and one-decimal ℃ value labels; any other value picks
 * the second drawable and integer % labels.
 */
fun LineChart.updateLineData(
    isLineChartView: Boolean,
    deviceType: Int,
    entries: ArrayList<Entry>
): LineChart {
    val lineChart = this
    val fillDrawable =
        ResourceUtils.getDrawable(if (deviceType == 0) R.drawable.baby_shape_temp_curve else R.drawable.baby_shape_hum_curve)

    val lineColor = if (deviceType == 0) {
        Color.parseColor("#00BCC6")
    } else {
        Color.parseColor("#39C3FF")
    }

    val leftAxis = lineChart.axisLeft
    // The Y bounds come from the data spread. Values 20..30 give range 1, so the axis runs from 0
    // to 32. Values 10..60 give range 5, so it runs from 0 to 70. Equal values of 25 use range 2,
    // so it runs from 15 to 29.
    if(!isLineChartView) {
        val maxValue = entries.maxBy { it.y }
        val minValue = entries.minBy { it.y }
        val range = if (maxValue.y == minValue.y) {
            // Handle the case where values have the same extremes
            2f
        } else {
            (maxValue.y - minValue.y) / 10f // Calculate the range for y-axis
        }

        leftAxis.axisMinimum = if (range > 1f)
            minValue.y - 10f
        else
            minValue.y - range * 20 // Slightly below the minimum data point
        leftAxis.axisMaximum =
            maxValue.y + range * 2 // Slightly above the maximum data point
        leftAxis.granularity = range

    }
    val xAxis = lineChart.xAxis
    if (isLineChartView) {
        xAxis.setDrawLabels(true) // 显示x轴下方说明文字
        xAxis.enableGridDashedLine(20f, 20f, 0f)
    } else {
        xAxis.setDrawLabels(false)
    }

    xAxis.labelCount = 6

    val maxX = entries.maxBy { it.x }.x
    val minX = entries.minBy { it.x }.x
    // The axis always spans 24 unit slots whose centres are whole numbers. For example, minX 5 and
    // maxX 20 give offset 8, so the axis runs from -3.5 to 20.5.
    val offset = 23 - (maxX - minX)
    xAxis.axisMaximum = maxX + 0.5f
    xAxis.axisMinimum = (minX - offset).toInt() - 0.5f
    xAxis.granularity = 1f

    //设置折线数据集数据
    val lineDataSet =
        LineDataSet(entries, "")
    if (isLineChartView) {
        // The data set draws nothing visible, so this view shows only the x-axis labels and the
        // dashed grid lines.
        lineDataSet.color = 0x00000000 // 透明色
        lineDataSet.setDrawCircles(false)
        lineDataSet.setDrawFilled(false)
        lineDataSet.setDrawValues(false)

    } else {
        lineDataSet.color = lineColor
        lineDataSet.lineWidth = 1f
        lineDataSet.setDrawCircles(true)
        lineDataSet.setCircleRadius(8f)
        lineDataSet.setCircleHoleRadius(6.5f)

        lineDataSet.setCircleColors(listOf(lineColor))
        lineDataSet.setCircleHoleColor(Color.WHITE)

        lineDataSet.setHighlightEnabled(false) // 禁用高光效果
        lineDataSet.setDrawFilled(true)
        lineDataSet.fillDrawable = fillDrawable
        // The fill reaches down to the left axis minimum computed above, which the lambda reads
        // each time the chart draws.
        lineDataSet.fillFormatter =
            IFillFormatter { dataSet, dataProvider -> lineChart.axisLeft.axisMinimum }
        lineDataSet.mode = LineDataSet.Mode.LINEAR // 直线模式
        lineDataSet.setDrawValues(true)
        lineDataSet.formSize = 10f
        // 自定义 ValueFormatter
        lineDataSet.setValueFormatter(object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                return if (deviceType == 0)
                    return String.format(Locale.getDefault(), "%.1f℃", value)
                else
                    return value.toInt().toString() + "%"
            }
        })

    }

    // 创建一个装LineDataSet的LineData对象
    val lineData = LineData(lineDataSet)
    lineData.setValueTypeface(
        Utils.getApp().resources.getFont(R.font.alibabapupuiti_medium)
    )
    lineData.setValueTextSize(12f)
    lineData.setValueTextColor(Color.parseColor("#FFA1A3A7"))

    // 将数据插入
    lineChart.centerViewTo(entries[entries.size - 1].x, 0f, YAxis.AxisDependency.RIGHT)
    lineChart.data = lineData

    //刷新视图
    lineChart.invalidate()
    return lineChart
}
