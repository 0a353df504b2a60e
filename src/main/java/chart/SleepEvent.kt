package chart

/** The cries (or movements) of one hour on the sleep report's day chart: the hour's start in epoch milliseconds, and how many. */
class SleepEvent(val startTime: Long, val count: Int)
