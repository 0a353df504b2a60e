/*
 * Callback contract for a calendar popup: a picked day, or the month now shown as {year, month,
 * day}.
 */
package playback.popup;

import com.haibin.calendarview.Calendar;

public interface CalendarSelectListener {
    /** 日历日期被选中时回调 */
    void onCalendarSelected(Calendar calendar, boolean isClick);

    /** 日历月份发生改变时回调 */
    void onMonthChanged(int[] date);
}
