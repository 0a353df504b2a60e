/*
 * Blocks selection of calendar days after the current moment by turning the calendar view's day
 * into a java.util.Calendar and comparing its time with the system clock.
 */
package diary.home

import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView

class DiaryCalendarInterceptor : CalendarView.OnCalendarInterceptListener {
    override fun onCalendarInterceptClick(calendar: Calendar?, isClick: Boolean) {
    }

    override fun onCalendarIntercept(calendar: Calendar?): Boolean {
        if (calendar == null) return false
        // The calendar view's month is 1-based and java.util.Calendar's is 0-based, hence month -
        // 1. The time of day stays that of getInstance, so today is not blocked.
        val selectedDate =
            java.util.Calendar.getInstance()
                .apply {
                    set(calendar.year, calendar.month - 1, calendar.day) }
        val currentDate = System.currentTimeMillis()
        return selectedDate.timeInMillis > currentDate
    }
}
