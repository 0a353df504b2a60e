/*
 * Shows a horizontally snapping strip of days from 1970-01-01 up to today, oldest first. The list
 * is shared with CalendarAdapter and is filled once at construction, with today selected. When a
 * scroll comes to rest, the view reports the visible range, and it reports a new month when the
 * last visible day's month differs from the one it remembered. A click changes the selected day.
 * putCalendar collects marked dates into calendarMap, which refreshMarks hands to the adapter.
 * Registering a listener reports the last seven days right away.
 */
package com.bridarex.chair.widget.calendar2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import app.ui.calendar.CalendarAdapter;
import com.blankj.utilcode.util.TimeUtils;
import com.bridarex.chair.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.chad.library.adapter.base.BaseQuickAdapter;

public class ChairCalendarView extends FrameLayout {

    private RecyclerView recyclerView;
    private CalendarAdapter adapter;
    /**
     * Ordered oldest to newest once initCalendars has run. The adapter shows this same list, so
     * adapter positions index into it directly.
     */
    private final List<com.bridarex.chair.widget.calendar2.ChairCalendar> calendars = new ArrayList<>();
    /**
     * Keyed by the exact date string given to putCalendar, not by a normalised form.
     */
    private final Map<String, com.bridarex.chair.widget.calendar2.ChairCalendar> calendarMap = new HashMap<>();

    /**
     * Starts at 0, which matches no month from 1 to 12, so the first idle scroll always reports a
     * month.
     */
    private int lastMonth;

    private com.bridarex.chair.widget.calendar2.ChairCalendar todayCalendar;
    private com.bridarex.chair.widget.calendar2.ChairCalendar selectedCalendar;

    public interface CalendarListener {
        void onRangeChanged(List<ChairCalendar> calendars, ChairCalendar first, ChairCalendar last);

        void onCalendarSelected(ChairCalendar selectedDay, boolean isClick);

        void onMonthChanged(int year, int month);
    }

    private CalendarListener calendarListener;

    public ChairCalendarView(Context context) {
        this(context, null);
    }

    public ChairCalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChairCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, defStyleAttr);
        initView(context);
        initCalendars(context);
    }

    /**
     * Expects three dash-separated integers, year-month-day. Fewer parts or non-numbers throw.
     * Calendar's lenient default rolls overflowing days forward, so "2024-02-30" builds a mark for
     * March 1 that is still stored under "2024-02-30".
     */
    public Map<String, ChairCalendar> putCalendar(String date) {
        String[] dateStr = date.split("-");
        int year = Integer.parseInt(dateStr[0]);
        int month = Integer.parseInt(dateStr[1]);
        int day = Integer.parseInt(dateStr[2]);
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day);

        ChairCalendar mark = new ChairCalendar();
        mark.setYear(calendar.get(Calendar.YEAR));
        mark.setMonth(calendar.get(Calendar.MONTH) + 1);
        mark.setDay(calendar.get(Calendar.DATE));
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so week becomes 0 for Sunday through 6 for
        // Saturday.
        mark.setWeek(calendar.get(Calendar.DAY_OF_WEEK) - 1);
        mark.setWeekend(mark.getWeek() == 0 || mark.getWeek() == 6);

        // Relies on todayCalendar, which initCalendars sets during construction.
        if (todayCalendar.getYear() == mark.getYear() && todayCalendar.getMonth() == mark.getMonth() && todayCalendar.getDay() == mark.getDay()) {
            mark.setCurrentDay(true);
        }
        calendarMap.put(date, mark);

        // Returns the live map, so the caller's changes reach the adapter at the next
        // refreshMarks.
        return calendarMap;
    }

    public void refreshMarks() {
        adapter.setDayMap(calendarMap);
    }

    public int getCurDay() {
        return todayCalendar.getDay();
    }

    public int getCurMonth() {
        return todayCalendar.getMonth();
    }

    public int getCurYear() {
        return todayCalendar.getYear();
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.chair_calendar_view, this, true);
        recyclerView = findViewById(R.id.recyclerView);
        adapter = new CalendarAdapter(calendars);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        new LinearSnapHelper().attachToRecyclerView(recyclerView);

        adapter.setOnItemClickListener((adapter, view, position) -> onCalendarItemClick(adapter, view, position));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The visible range is only reported once scrolling has fully stopped, after any
                // snap has settled.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager == null) {
                        return;
                    }
                    int firstPosition = layoutManager.findFirstVisibleItemPosition();
                    int lastPosition = layoutManager.findLastVisibleItemPosition();
                    // -1 means nothing is laid out, so the range is skipped.
                    if (firstPosition != -1 && lastPosition != -1) {
                        ChairCalendar first = calendars.get(firstPosition);
                        ChairCalendar last = calendars.get(lastPosition);
                        if (calendarListener != null) {
                            if (lastMonth != last.getMonth()) {
                                lastMonth = last.getMonth();
                                calendarListener.onMonthChanged(last.getYear(), lastMonth);
                            }

                            // subList excludes its end, hence the +1. The result is a view backed
                            // by calendars, not a copy.
                            calendarListener.onRangeChanged(calendars.subList(firstPosition, lastPosition + 1), first, last);
                        }
                    }
                }
            }

        });
    }

    private void initCalendars(Context context) {
        Date date = new Date();
        int year = Integer.parseInt(TimeUtils.date2String(date, "yyyy"));
        int month = Integer.parseInt(TimeUtils.date2String(date, "MM"));
        int day = Integer.parseInt(TimeUtils.date2String(date, "dd"));
        SimpleDateFormat format = TimeUtils.getSafeDateFormat("yyyy-MM-dd");
        // now is midnight at the start of today, in milliseconds.
        long now = TimeUtils.string2Millis(TimeUtils.getNowString(format), "yyyy-MM-dd");
        // Number of whole days, with 86400000 ms as one day, between today and 1970-01-01. Since
        // the loop runs for i from 0 through num, it creates num + 1 days, from today back to the
        // epoch day.
        long num = TimeUtils.getTimeSpan(TimeUtils.getNowString(format), "1970-01-01", format, 86400000);
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i <= num; i++) {
            // Each pass restarts from today before subtracting i days, so offsets never
            // accumulate, and calendar arithmetic absorbs daylight-saving shifts.
            calendar.setTimeInMillis(now);
            calendar.add(Calendar.DATE, -i);
            ChairCalendar mark = new ChairCalendar();
            mark.setYear(calendar.get(Calendar.YEAR));
            mark.setMonth(calendar.get(Calendar.MONTH) + 1);
            mark.setDay(calendar.get(Calendar.DATE));
            mark.setWeek(calendar.get(Calendar.DAY_OF_WEEK) - 1);
            mark.setWeekend(mark.getWeek() == 0 || mark.getWeek() == 6);

            if (year == mark.getYear() && month == mark.getMonth() && day == mark.getDay()) {
                mark.setCurrentDay(true);
                todayCalendar = mark;
                selectedCalendar = mark;
            }

            calendars.add(mark);
        }
        // Reversal turns the newest-first build order into oldest-first, which leaves today at the
        // last position.
        Collections.reverse(calendars);

        adapter.setNewData(calendars);
        adapter.setSelectedDay(selectedCalendar);
        adapter.setDayMap(calendarMap);
        // Opens at the right-hand end, on today.
        recyclerView.scrollToPosition(calendars.size() - 1);
        if (calendarListener != null) {
            calendarListener.onCalendarSelected(selectedCalendar, true);

            int start = calendars.size() - 7;
            int end = calendars.size();

            calendarListener.onRangeChanged(calendars.subList(start, end), calendars.get(start), calendars.get(end - 1));
        }
    }

    private void onCalendarItemClick(BaseQuickAdapter adapter, View view, int position) {
        // position is an index into calendars, because the adapter was built on the same list.
        selectedCalendar = calendars.get(position);
        this.adapter.setSelectedDay(selectedCalendar);
        if (calendarListener != null) {
            calendarListener.onCalendarSelected(selectedCalendar, true);
        }
    }

    public void setOnCalendarListener(CalendarListener calendarListener) {
        this.calendarListener = calendarListener;
        // Sends the last seven days, ending with today, as the first range. With N days, start is
        // N - 7 and end is N.
        if (calendars != null && calendars.size() > 7) {
            int start = calendars.size() - 7;
            int end = calendars.size();

            this.calendarListener.onRangeChanged(calendars.subList(start, end), calendars.get(start), calendars.get(end - 1));
        }
    }
}
