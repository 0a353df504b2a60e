/*
 * Weekday header row for the calendar that inflates its labels from a layout and names them by the
 * first day of the week. It also highlights the label of the selected date. selectedIndex carries
 * the highlighted child between onDateSelected calls so the previous label can be cleared.
 */
package com.bridarex.babypro.view.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.WeekBar;
import com.bridarex.babypro.R;

public class BabyProPlaybackWeekBar extends WeekBar {

    /**
     * 当前选中的星期标签的下标
     */
    public int selectedIndex;

    public BabyProPlaybackWeekBar(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.babypro_playback_week_bar, this, true);
        setBackgroundColor(context.getResources().getColor(R.color.basis_black));
    }


    /**
     * Maps a label position to an entry of week_string_array for start 1, 2 or any other value.
     * With start 2, index 0 gives weekArray[1] and index 6 wraps to weekArray[0]. With any other
     * start, index 0 gives weekArray[6] and the rest shift back by one.
     */
    private String getWeekName(int index, int start) {
        String weekName = "";
        String[] weekArray = getContext().getResources().getStringArray(R.array.week_string_array);
        if (start == 1) {
            weekName = weekArray[index];
        } else if (start == 2) {
            weekName = index == 6 ? weekArray[0] : weekArray[index + 1];
        } else {
            weekName = index == 0 ? weekArray[6] : weekArray[index - 1];
        }
        return weekName;
    }

    @Override
    public void onWeekStartChange(int firstDayOfWeek) {
        // Every child is cast to TextView, so the inflated layout must hold only text labels, one
        // per weekday.
        for (int i = 0; i < getChildCount(); i++) {
            TextView tv = (TextView) getChildAt(i);
            tv.setText(getWeekName(i, firstDayOfWeek));
        }
    }

    @Override
    public void onDateSelected(Calendar calendar, int curWeekNumber, boolean setSelectedCalendar) {

        // 将上一个选中的取消掉
        this.getChildAt(selectedIndex).setSelected(false);

        // The library helper turns the date and current week number into the child index to
        // highlight.
        final int i = getViewIndexByCalendar(calendar, curWeekNumber);

        getChildAt(i).setSelected(true);

        selectedIndex = i;
    }

}
