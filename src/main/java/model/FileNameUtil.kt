package model

/**
 * One bar of the sleep-quality chart: a span in epoch milliseconds and its kind (1 deep sleep,
 * else light sleep), from a SleepQualityBean of the report.
 */
data class FileNameUtil(val startTime: Long, val endTime: Long, val type: Int)
