/*
 * Receives CalendarDialog's reports: either a chosen day or a month switch with the carried-over
 * date.
 */
package playback.calendar

import com.haibin.calendarview.Calendar

interface DateSelectCallback {
    fun onDateSelected(calendar: Calendar?, isClick: Boolean)

    fun onDateChanged(date: IntArray?)
}
