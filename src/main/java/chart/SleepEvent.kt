package chart

/**
 * Events (cries or movements) of one hour of the day chart: the hour's span in epoch milliseconds
 * and how many events fell in it. SleepChartView widens the bar with the count.
 */
data class SleepEvent(val startTime: Long, val endTime: Long, val count: Int)
