// Stand-in for CalendarView by haibin (com.haibin.calendarview 3.7.x), which no registry serves:
// the frame around a CalendarView that shows the whole month (expanded) or one week (shrunk).
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class CalendarLayout extends LinearLayout {

    private CalendarView calendarView;

    public CalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    private CalendarView calendarView() {
        if (calendarView == null) calendarView = find(this);
        return calendarView;
    }

    private static CalendarView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof CalendarView) return (CalendarView) child;
            if (child instanceof ViewGroup) {
                CalendarView found = find((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    public boolean isExpand() {
        return calendarView() != null && !calendarView().weekMode;
    }

    /**
     * This switches to the month grid at once. The library's expand and shrink animate the change.
     */
    public boolean expand() {
        if (calendarView() == null) return false;
        calendarView().setWeekMode(false);
        return true;
    }

    public boolean shrink() {
        if (calendarView() == null) return false;
        calendarView().setWeekMode(true);
        return true;
    }
}
