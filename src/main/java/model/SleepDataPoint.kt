package model

/**
 * One day of the week line chart: its label under the axis and the sleep duration of that day
 * (as the week report gives it).
 */
data class SleepDataPoint(val label: String, val duration: Float)
