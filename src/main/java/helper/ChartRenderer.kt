package helper

import chart.CalendarPopup
import chart.SleepEvent
import com.bridarex.sleep_report.data.SleepReportBean
import com.bridarex.sleep_report.data.SleepWeekBean
import com.bridarex.sleep_report.widget.SleepChartView
import com.bridarex.sleep_report.widget.SleepQualityChartView
import com.bridarex.sleep_report.widget.SleepWeekLineChart
import model.FileNameUtil
import model.SleepDataPoint
import java.text.SimpleDateFormat
import java.util.Locale

/** Hands the sleep report's answers to its three charts. Times come as "yyyy-MM-dd HH:mm:ss". */
object ChartRenderer {

    private fun millis(time: String?): Long? =
        runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(time!!)!!.time }.getOrNull()

    /** The day's sleeps, with its cries and movements marked on them. */
    fun bindDay(chart: SleepChartView, animate: Boolean, date: String, bean: SleepReportBean?) {
        val data = bean?.data
        val sleeps = data?.sleepInfos?.mapNotNull { info ->
            val start = millis(info.asleepSleepTime) ?: return@mapNotNull null
            millis(info.wakeSleepTime)?.let { CalendarPopup(start, it) }
        }
        chart.setChartData(date, sleeps, perHour(data?.cryTimes), perHour(data?.movingTimes), animate)
    }

    /** Times counted by the hour they fall in, one bar an hour. */
    private fun perHour(times: List<String>?): List<SleepEvent>? =
        times?.mapNotNull { millis(it) }?.groupingBy { it - it % 3_600_000L }?.eachCount()
            ?.map { (hour, count) -> SleepEvent(hour, count) }

    /** The day's deep and light sleep. */
    fun bindQuality(chart: SleepQualityChartView, animate: Boolean, date: String, bean: SleepReportBean?) {
        val stretches = bean?.data?.sleepQualityResults?.mapNotNull { result ->
            val start = millis(result.inTime) ?: return@mapNotNull null
            millis(result.outTime)?.let { FileNameUtil(start, it, result.type) }
        }
        chart.setChartData(date, stretches, animate)
    }

    /** One point for each of the week's days ("yyyy-MM-dd,..." oldest first); a day without an answer sleeps 0. */
    fun bindWeek(chart: SleepWeekLineChart, animate: Boolean, list: List<SleepWeekBean.DataBean>?, weekDates: String) {
        val points = weekDates.split(",").filter { it.isNotBlank() }.map { day ->
            val seconds = list?.find { it.x == day }?.y ?: 0
            val parts = day.split("-")
            SleepDataPoint("${parts.getOrElse(1) { "" }}/${parts.getOrElse(2) { "" }}", seconds.toFloat())
        }
        chart.setChartData(points, animate)
    }
}
