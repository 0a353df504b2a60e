// Stand-in for CalendarView by haibin (com.haibin.calendarview 3.7.x), which no registry serves:
// the row of weekday names above the month. Subclasses inflate their own seven labels.
package com.haibin.calendarview;

import android.content.Context;
import android.widget.LinearLayout;

public class WeekBar extends LinearLayout {

    public WeekBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    /** A day was selected; isClick is true when the user tapped it. */
    protected void onDateSelected(Calendar calendar, int weekStart, boolean isClick) {
    }

    /** The first day of the week: 1 Sunday, 2 Monday, 7 Saturday. */
    protected void onWeekStartChange(int weekStart) {
    }

    /** The label index of the calendar's weekday, counted from weekStart. */
    protected int getViewIndexByCalendar(Calendar calendar, int weekStart) {
        return (calendar.getWeek() + 1 - weekStart + 7) % 7;
    }
}
