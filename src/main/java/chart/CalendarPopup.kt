package chart

/** One sleep on the sleep report's day chart: from falling asleep to waking, in epoch milliseconds. */
class CalendarPopup(val startTime: Long, val endTime: Long)
