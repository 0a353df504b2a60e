/*
 * Drop-down calendar for choosing a playback day, limited to the days listed in recordDates.
 * Record days are marked as scheme dates in the app colour, and clicks on other days are blocked
 * with a "no records" toast. Month changes and day selections rewrite selectedDate as {year,
 * month, day} and are forwarded to the optional CalendarSelectListener. onCreate indexes
 * selectedDate[1], and the intercept check calls recordDates.contains, so both fields must be set
 * before the popup is shown.
 */
package com.bridarex.chair.widget.xpopup;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.lxj.xpopup.impl.PartShadowPopupView;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.chair.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import playback.popup.CalendarSelectListener;

/**
 * 描述: 椅回看页面的弹出日历
 */
public class ChairPlaybackCalendarPopupView extends PartShadowPopupView {
    public final String simpleName = ChairPlaybackCalendarPopupView.class.getSimpleName();
    /**
     * Used for the toast and for resource lookups in onCreate.
     */
    public final Context context;
    /**
     * 默认的选中时间
     */
    public int[] selectedDate;
    /**
     * 是否显示日历上方的年月日
     */
    public boolean showYearMonthDay = false;
    /**
     * 月份的格式化字符串
     */
    public String monthFormat = "%1$d月";
    /**
     * May be null, and every use checks for null first.
     */
    public CalendarSelectListener calendarCallback;
    /**
     * 日历上有录像的日期
     */
    public List<String> recordDates;

    /**
     * This constructor leaves selectedDate and recordDates null. Assign them before showing the
     * popup, since onCreate and the intercept listener index or query them.
     */
    public ChairPlaybackCalendarPopupView(Context context) {
        super(context);
        this.context = context;
    }

    public ChairPlaybackCalendarPopupView(Context context, boolean showYearMonthDay,
                                          int[] selectedDate,
                                          List<String> recordDates,
                                          CalendarSelectListener calendarCallback) {
        super(context);
        this.context = context;
        this.showYearMonthDay = showYearMonthDay;
        this.selectedDate = selectedDate;
        this.recordDates = recordDates;
        this.calendarCallback = calendarCallback;
    }

    @Override
    public int getImplLayoutId() {
        return R.layout.chair_playback_calendar_popup;
    }

    public void setCalendarCallBack(CalendarSelectListener calendarCallback) {
        this.calendarCallback = calendarCallback;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LinearLayout calendarLayout = findViewById(R.id.calendarLayout);
        TextView yearMonthDayTv = findViewById(R.id.yearMonthDayTv);
        TextView monthTv = findViewById(R.id.monthTv);
        CalendarView calendarView = findViewById(R.id.calendarView);
        // The year-month-day label depends on the flag, while the month label is always shown.
        yearMonthDayTv.setVisibility(showYearMonthDay ? VISIBLE : GONE);
        monthTv.setVisibility(VISIBLE);
        calendarView.setSelectSingleMode();
        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                // Keeps the previously selected day and takes the year and month from the calendar
                // as given. The month uses the same numbering as the record-date strings.
                selectedDate = new int[]{year, month, selectedDate[2]};
                monthTv.setText(String.format(monthFormat, month));
                if (calendarCallback != null) {
                    // A month change is reported through onMonthChanged, not onCalendarSelected.
                    calendarCallback.onMonthChanged(selectedDate);
                }
            }
        });
        /*
         * 设置日历选中监听回调
         */
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {
                // Replaces the array rather than editing it, so a caller holding the old array
                // does not see the change.
                selectedDate = new int[]{calendar.getYear(), calendar.getMonth(), calendar.getDay()};
                yearMonthDayTv.setText(formatDate(selectedDate));
                if (calendarCallback != null) {
                    // The listener receives the library Calendar, not selectedDate.
                    calendarCallback.onCalendarSelected(calendar, isClick);
                }
            }

            @Override
            public void onCalendarOutOfRange(Calendar calendar) {
            }
        });
        calendarView.setOnCalendarInterceptListener(new CalendarView.OnCalendarInterceptListener() {
            @Override
            public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {
                // The toast appears only for user clicks on a blocked day.
                if (isClick) {
                    ToastUtil.showCenter(context, context.getResources().getString(R.string.playback_no_records));
                }
            }

            @Override
            public boolean onCalendarIntercept(Calendar calendar) {
                // Returns true, which blocks the day, when its zero-padded "year-MM-dd" string is
                // not in recordDates. Record strings must use the same padding to match: month 3,
                // day 7 is written as "03" and "07".
                String date = formatDate(new int[]{calendar.getYear(), calendar.getMonth(), calendar.getDay()});
                return !recordDates.contains(date);
            }
        });
        /*
         * 设置默认选中时间
         */
        yearMonthDayTv.setText(formatDate(selectedDate));
        // Throws if selectedDate is null or has fewer than two elements, even though the scroll
        // below checks the length.
        monthTv.setText(String.format(monthFormat, selectedDate[1]));
        if (recordDates != null && recordDates.size() > 0) {
            Map<String, Calendar> map = new HashMap<>();
            for (int i = 0; i < recordDates.size(); i++) {
                String date = recordDates.get(i);
                String[] dateArr = date.split("-");
                int year = Integer.parseInt(dateArr[0]);
                int month = Integer.parseInt(dateArr[1]);
                int day = Integer.parseInt(dateArr[2]);
                // Each record string is split on '-' and its parts parsed as integers. Fewer than
                // three parts, or a non-numeric part, throws here. Two equal scheme Calendars are
                // built: one supplies the map key via toString and the other is stored as the
                // value.
                map.put(createScheme(year, month, day, context.getResources().getColor(R.color.app_color), "").toString(), createScheme(year, month, day, context.getResources().getColor(R.color.app_color), ""));
            }
            calendarView.setSchemeDate(map);
        }
        // Scrolls only when selectedDate holds exactly year, month and day.
        if (selectedDate != null && selectedDate.length == 3) {
            calendarView.scrollToCalendar(selectedDate[0], selectedDate[1], selectedDate[2]);
        }
    }

    /**
     * 创建一个带有特定属性的日历对象（Calendar）。该方法根据给定的参数生成一个
     * <p>
     * Calendar 对象，并设置其年、月、日、颜色和日历备注。生成的 Calendar 对象可用于在日历上显示特定日期并设置颜色或备注等属性。
     *
     * @param year  【新建日历时需要指定的年】
     * @param month 【新建日历时需要指定的月】
     * @param day   【新建日历时需要指定的日】
     * @param color 【新建日历的颜色】
     * @param text  【新建日历的日历备注】
     * @return Calendar 返回一个 Calendar 对象，表示新建的日历。
     */
    private Calendar createScheme(int year, int month, int day, int color, String text) {
        // An empty scheme text is passed from onCreate, so only the colour marks a record day.
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);//如果单独标记颜色、则会使用这个颜色
        calendar.setScheme(text);
        return calendar;
    }

    /**
     * 将代表日期的数字数组格式化为字符串。该方法接受一个由三个整数组成的数组，每个整数分别表示年、月、日，将它们格式化为 "yyyy-MM-dd" 的字符串形式返回。
     * 如果输入的不是三个整数组成的数组或者为空，则返回一个空字符串。
     *
     * @param date 表示日期的数字数组，应该包含三个元素，表示年、月、日
     * @return String 返回代表格式化后的日期的字符串。如果 date 不是有效的日期数组，则返回一个空字符串
     */
    private String formatDate(int[] date) {
        // Month and day get a leading zero when single-digit, and the year is used as is. For
        // example, {y, 3, 7} gives "y-03-07".
        if (date != null && date.length == 3) {
            String str = "";
            int year = date[0];
            int month = date[1];
            int day = date[2];
            String monthStr = String.valueOf(month);
            if (monthStr.length() == 1) {
                monthStr = "0" + monthStr;
            }
            String dayStr = String.valueOf(day);
            if (dayStr.length() == 1) {
                dayStr = "0" + dayStr;
            }
            str = year + "-" + monthStr + "-" + dayStr;
            return str;
        } else {
            return "";
        }
    }
}
