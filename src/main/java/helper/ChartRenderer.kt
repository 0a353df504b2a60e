package helper

import chart.CalendarPopup
import chart.SleepEvent
import com.blankj.utilcode.util.TimeUtils
import com.bridarex.sleep_report.data.SleepReportBean
import com.bridarex.sleep_report.data.SleepWeekBean
import com.bridarex.sleep_report.widget.SleepChartView
import com.bridarex.sleep_report.widget.SleepQualityChartView
import com.bridarex.sleep_report.widget.SleepWeekLineChart
import model.FileNameUtil
import model.SleepDataPoint

/**
 * Turns the sleep report's beans into the data of its three charts. Times in the report read
 * "yyyy-MM-dd HH:mm:ss"; a time that does not parse is left out.
 */
object ChartRenderer {

    private const val HOUR = 3600000L

    /** Sleep spans as green bars, cries (orange) and movements (blue) counted per hour. */
    fun bindDay(chart: SleepChartView, animate: Boolean, date: String, bean: SleepReportBean?) {
        val data = bean?.data
        val ranges = data?.sleepInfos.orEmpty().mapNotNull { info ->
            val start = TimeUtils.string2Millis(info.asleepSleepTime)
            val end = TimeUtils.string2Millis(info.wakeSleepTime)
            if (start < 0 || end < 0) null else CalendarPopup(start, end)
        }
        chart.setChartData(date, ranges, countPerHour(data?.cryTimes), countPerHour(data?.movingTimes), animate)
    }

    /** One point a day of the week (dates comma-separated, oldest first); a day without data is 0. */
    fun bindWeek(chart: SleepWeekLineChart, animate: Boolean, week: List<SleepWeekBean.DataBean>?, dates: String) {
        val points = dates.split(",").filter { it.isNotEmpty() }.map { date ->
            val day = week.orEmpty().firstOrNull { it.x == date }
            SleepDataPoint(if (date.length > 5) date.substring(5) else date, (day?.y ?: 0).toFloat())
        }
        chart.setChartData(points, animate)
    }

    /** Deep and light sleep spans of the day. */
    fun bindQuality(chart: SleepQualityChartView, animate: Boolean, date: String, bean: SleepReportBean?) {
        val records = bean?.data?.sleepQualityResults.orEmpty().mapNotNull { quality ->
            val start = TimeUtils.string2Millis(quality.inTime)
            val end = TimeUtils.string2Millis(quality.outTime)
            if (start < 0 || end < 0) null else FileNameUtil(start, end, quality.type)
        }
        chart.setChartData(date, records, animate)
    }

    private fun countPerHour(times: List<String>?): List<SleepEvent> =
        times.orEmpty().map { TimeUtils.string2Millis(it) }.filter { it >= 0 }
            .groupBy { it - it % HOUR }
            .map { (hour, events) -> SleepEvent(hour, hour + HOUR, events.size) }
}
