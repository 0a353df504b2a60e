/*
 * Week header bar whose day labels come from an inflated layout. It highlights the label that
 * matches the selected date, and relabels every child when the week start mode changes.
 */
package com.bridarex.chair.widget.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.WeekBar;
import com.bridarex.chair.R;

public class ChairPlaybackWeekBar extends WeekBar {
    /**
     * Index of the label that is currently highlighted. It starts at 0, so the first selection
     * clears child 0.
     */
    int selectedIndex;

    public ChairPlaybackWeekBar(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.chair_playback_calendar_week_bar, this, true);
        setBackgroundColor(context.getResources().getColor(R.color.basis_black));
    }

    private String getWeekText(int position, int mCalendarCellDisplayMode) {
        String[] weeks = getContext().getResources().getStringArray(R.array.week_string_array);
        // Mode 1 uses the array as it is. Mode 2 shifts each label one step forward, so position 6
        // wraps to 0. Any other mode shifts one step back, so position 0 wraps to 6 and, for
        // example, position 0 shows weeks[6].
        if (1 == mCalendarCellDisplayMode) {
            return weeks[position];
        } else if (2 == mCalendarCellDisplayMode) {
            int next = position == 6 ? 0 : position + 1;
            return weeks[next];
        } else {
            int next = position == 0 ? 6 : position - 1;
            return weeks[next];
        }
    }

    @Override
    protected void onDateSelected(Calendar calendar, int startDayOfWeek, boolean dateChanged) {
        // The old highlight is cleared before the new one is set, so at most one label stays
        // selected.
        getChildAt(selectedIndex).setSelected(false);
        int index = getViewIndexByCalendar(calendar, startDayOfWeek);
        getChildAt(index).setSelected(true);
        selectedIndex = index;
    }

    @Override
    protected void onWeekStartChange(int mCalendarCellDisplayMode) {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setText(getWeekText(i, mCalendarCellDisplayMode));
        }
    }
}
