package model

/** One stretch of the sleep quality chart, in epoch milliseconds; type 1 is deep sleep. */
class FileNameUtil(val startTime: Long, val endTime: Long, val type: Int)
