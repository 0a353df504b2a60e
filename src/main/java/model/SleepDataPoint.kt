package model

/** One day of the sleep report's week chart: its label and its sleep in seconds. */
class SleepDataPoint(val label: String, val duration: Float)
