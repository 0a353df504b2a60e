package chart

/**
 * One sleep span of the day chart (the green bars of SleepChartView): from falling asleep to
 * waking up, in epoch milliseconds.
 */
data class CalendarPopup(val startTime: Long, val endTime: Long)
