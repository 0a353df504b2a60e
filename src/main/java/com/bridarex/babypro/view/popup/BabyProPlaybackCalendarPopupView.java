/*
 * A partial-shadow popup showing a month calendar for picking a playback date, where only days
 * listed in recordDates can be selected and those days carry a colored mark. Dates move around in
 * two forms: an int array {year, month, day} and a "yyyy-MM-dd" string built by formatDate. The
 * interceptor compares that string against recordDates, so the list must use the same zero-padded
 * form. onCreate wires the listeners, paints the marks and scrolls to selectedDate. Month paging
 * and day taps both rewrite selectedDate and the header text, then forward to the
 * CalendarSelectListener.
 */
package com.bridarex.babypro.view.popup;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import playback.popup.CalendarSelectListener;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.lxj.xpopup.impl.PartShadowPopupView;
import com.bridarex.babypro.R;
import com.bridarex.baselib.util.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BabyProPlaybackCalendarPopupView extends PartShadowPopupView {

    public String TAG = BabyProPlaybackCalendarPopupView.class.getSimpleName();
    public Context context;
    /**
     * Controls only whether the header TextView is shown; its text is updated either way.
     */
    public boolean showYearMonthDay = false;
    /**
     * Expected as three ints {year, month, day}; null or any other length leaves the header empty
     * and skips the initial scroll.
     */
    public int[] selectedDate;
    public CalendarSelectListener callback;

    /**
     * Entries must be zero-padded "yyyy-MM-dd" strings, since onCreate splits them on "-" and
     * parses three parts. When this is null, the interceptor blocks every day.
     */
    public List<String> recordDates;

    /**
     * With this constructor recordDates stays null, so every day is intercepted unless the public
     * field is assigned before onCreate runs.
     */
    public BabyProPlaybackCalendarPopupView(Context context) {
        super(context);
        this.context = context;
    }

    public BabyProPlaybackCalendarPopupView(Context context, boolean showYearMonthDay, int[] date,List<String> dateList, CalendarSelectListener callback) {
        super(context);
        this.context = context;
        this.showYearMonthDay = showYearMonthDay;
        this.selectedDate = date;
        this.recordDates = dateList;
        this.callback = callback;
    }

    @Override
    public int getImplLayoutId() {
        return R.layout.babypro_playback_calendar_popup;
    }

    //初始化日历视图
    @Override
    public void onCreate() {
        super.onCreate();

        LinearLayout calendarLayout = findViewById(R.id.calendarLayout);
        final TextView yearMonthDayTv = findViewById(R.id.yearMonthDayTv);
        final CalendarView calendarView = findViewById(R.id.calendarView);

        yearMonthDayTv.setVisibility(showYearMonthDay ? VISIBLE : GONE);

        calendarView.setSelectSingleMode();

        //月份滑动切换
        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                // Paging to another month keeps the current day number. Without a full
                // selectedDate, today's day number is used.
                int day = (selectedDate != null && selectedDate.length == 3) ? selectedDate[2] : calendarView.getCurDay();
                // For example, {year, 3, 14} paged to month 4 becomes {year, 4, 14}; the callback
                // receives this array, not a Calendar.
                selectedDate = new int[]{year, month, day};
                yearMonthDayTv.setText(formatDate(selectedDate));

                if (callback != null) {
                    callback.onMonthChanged(selectedDate);
                }
            }
        });

        //点击日期切换
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarOutOfRange(Calendar calendar) {

            }

            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {
                // Unlike month paging, the callback here gets the library Calendar and the isClick
                // flag rather than the array.
                selectedDate = new int[]{calendar.getYear(), calendar.getMonth(), calendar.getDay()};
                yearMonthDayTv.setText(formatDate(selectedDate));

                if (callback != null) {
                    callback.onCalendarSelected(calendar, isClick);
                }
            }
        });
        //点击拦截，只允许选择有录像的日期
        calendarView.setOnCalendarInterceptListener(new CalendarView.OnCalendarInterceptListener() {
            @Override
            public boolean onCalendarIntercept(Calendar calendar) {
                // Built with the same padding as recordDates entries; an unpadded entry such as
                // "2020-3-7" would never match "2020-03-07".
                String date = formatDate(new int[]{calendar.getYear(), calendar.getMonth(), calendar.getDay()});

                // Returning true blocks the day, so a null list blocks all days and only listed
                // dates pass.
                return recordDates == null || !recordDates.contains(date);
            }

            @Override
            public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {
                // The toast is shown only for user taps, not for programmatic selection of a
                // blocked day.
                if (isClick) {
                    ToastUtil.showDefault(context, context.getResources().getString(R.string.playback_no_records));
                }
            }
        });

        yearMonthDayTv.setText(formatDate(selectedDate));

        //绘制有录像的点
        if (recordDates != null && recordDates.size() > 0) {
            // Two identical scheme Calendars are built per entry: one supplies the map key through
            // its toString, the other is the value.
            Map<String, Calendar> map = new HashMap<>();
            for (int i = 0; i < recordDates.size(); i++) {
                String date = recordDates.get(i);
                String[] arr = date.split("-");
                int year = Integer.parseInt(arr[0]);
                int month = Integer.parseInt(arr[1]);
                int day = Integer.parseInt(arr[2]);
                map.put(createScheme(year, month, day, context.getResources().getColor(R.color.app_color),"").toString(),
                        createScheme(year, month, day, context.getResources().getColor(R.color.app_color),""));
            }
            calendarView.setSchemeDate(map);
        }

        // The calendar scrolls to the preselected day only after the listeners and marks are in
        // place.
        if (selectedDate != null && selectedDate.length == 3) {
            calendarView.scrollToCalendar(selectedDate[0],selectedDate[1],selectedDate[2]);
        }
    }

    /**
     * Builds a standalone Calendar carrying one marked day, its mark color and its scheme text.
     */
    private Calendar createScheme(int year, int month, int day, int color, String scheme) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);
        calendar.setScheme(scheme);
        return calendar;
    }

    /**
     * Pads month and day to two digits; for example, {y, 3, 7} gives y + "-03-07". Two-digit parts
     * are kept as they are.
     */
    private String formatDate(int[] date) {
        if (date == null || date.length != 3) {
            return "";
        }
        int year = date[0];
        int month = date[1];
        int day = date[2];

        String m = String.valueOf(month);
        if(m.length() == 1){
            m = "0" + m;
        }

        String d = String.valueOf(day);
        if(d.length() == 1){
            d = "0" + d;
        }
        return year + "-" + m + "-" + d;
    }

    /**
     * The listeners read this field when each event fires, so replacing it affects later events
     * only.
     */
    public void setCalendarCallBack(CalendarSelectListener callback) {
        this.callback = callback;
    }
}
