/*
 * A drop-down calendar popup for choosing a playback day. It marks each day in recordDates with
 * the app color, blocks taps on every other day with a toast, and passes selections and month
 * changes to the CalendarSelectListener. showDate, selectedDate, recordDates and callback must be
 * set before onCreate runs, because markers and the initial text are built from them only once.
 * Days are compared as zero-padded "yyyy-MM-dd" strings from formatDate, so recordDates entries
 * must use that exact form to be selectable.
 */
package com.landador.obvera.view.popup;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.lxj.xpopup.impl.PartShadowPopupView;
import com.bridarex.baselib.util.ToastUtil;
import com.landador.obvera.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import playback.popup.CalendarSelectListener;

public class BabyPlaybackCalendarPopupView extends PartShadowPopupView {

    public String tag = BabyPlaybackCalendarPopupView.class.getSimpleName();

    public Context context;

    // 是否显示年月日文本
    public boolean showDate = false;
    // 选中的日期
    public int[] selectedDate;
    // 有录像的日期
    public List<String> recordDates;

    // 监听器
    public CalendarSelectListener callback;


    /**
     * Leaves recordDates null, so until it is assigned every day is intercepted and cannot be
     * selected.
     */
    public BabyPlaybackCalendarPopupView(Context context) {
        super(context);
        this.context = context;
    }


    @Override
    public int getImplLayoutId() {
        // The layout must provide yearMonthDayTv and calendarView, because onCreate uses both
        // without null checks.
        return R.layout.baby_playback_calendar_popup;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LinearLayout calendarLayout = findViewById(R.id.calendarLayout);
        TextView yearMonthDayTv = findViewById(R.id.yearMonthDayTv);
        CalendarView calendarView = findViewById(R.id.calendarView);

        // showDate only hides or shows the text; the listeners below still keep its text current.
        if (showDate) {
            yearMonthDayTv.setVisibility(VISIBLE);
        } else {
            yearMonthDayTv.setVisibility(GONE);
        }
        calendarView.setSelectSingleMode();
        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                // Keeps the previous day with the new year and month. Without a full selectedDate,
                // today's day number is used.
                int day = (selectedDate != null && selectedDate.length == 3) ? selectedDate[2] : calendarView.getCurDay();
                // Assigns a new array instead of writing into the old one, so an array passed in
                // by the caller is left unchanged.
                selectedDate = new int[] { year, month, day};
                yearMonthDayTv.setText(formatDate(selectedDate));

                if (callback != null) {
                    callback.onMonthChanged(selectedDate);
                }
            }
        });
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {
                // A tapped day replaces the whole selection, including any day carried over by a
                // month change.
                selectedDate = new int[] { calendar.getYear(), calendar.getMonth(), calendar.getDay()};
                yearMonthDayTv.setText(formatDate(selectedDate));

                if (callback != null) {
                    callback.onCalendarSelected(calendar, isClick);
                }
            }

            @Override
            public void onCalendarOutOfRange(Calendar calendar) {

            }
        });
        calendarView.setOnCalendarInterceptListener(new CalendarView.OnCalendarInterceptListener() {
            @Override
            public boolean onCalendarIntercept(Calendar calendar) {
                String time = formatDate(new int[] { calendar.getYear(), calendar.getMonth(), calendar.getDay()});

                // Returning true blocks the day. With a null list every day is blocked. A day like
                // {2024, 3, 5} passes only if the list contains "2024-03-05".
                return recordDates == null || !recordDates.contains(time);
            }

            @Override
            public void onCalendarInterceptClick(Calendar calendar, boolean onCalendarIntercept) {
                // Shows the toast only for a blocked day; allowed days go through onCalendarSelect
                // instead.
                if (onCalendarIntercept) {
                    ToastUtil.showCenter(context, context.getResources().getString(R.string.playback_no_records));
                }
            }
        });
        // Sets the initial text, which is empty when selectedDate is null or does not have three
        // elements.
        yearMonthDayTv.setText(formatDate(selectedDate));

        // 设置已经拥有数据的情况
        if (recordDates != null && recordDates.size() > 0) {
            Map<String, Calendar> calendarMap = new HashMap<>();

            for (int i = 0; i < recordDates.size(); i++) {
                String dateStr = recordDates.get(i);

                // Each entry must have at least three dash-separated numeric parts. Otherwise
                // parseInt throws NumberFormatException or the indexing throws
                // ArrayIndexOutOfBoundsException, and onCreate fails.
                String[] ymdStrs = dateStr.split("-");
                int year = Integer.parseInt(ymdStrs[0]);
                int month = Integer.parseInt(ymdStrs[1]);
                int day = Integer.parseInt(ymdStrs[2]);

                int color = context.getResources().getColor(R.color.app_color);
                Calendar calendarSch = createScheme(year, month, day, color, "");
                calendarMap.put(calendarSch.toString(), calendarSch);
            }

            // Marker dots come only from this call, so changing recordDates after creation affects
            // the intercept check but not the markers.
            calendarView.setSchemeDate(calendarMap);
        }

        // 设置日历数据为选中的日期
        if (selectedDate != null && selectedDate.length == 3) {
            // Runs after the listeners and markers are set up, so the calendar opens on the
            // preselected day.
            calendarView.scrollToCalendar(selectedDate[0], selectedDate[1], selectedDate[2]);
        }
    }

    /**
     * 设置回调监听器
     *
     * @param callback
     */
    public void setCalendarCallBack(CalendarSelectListener callback) {
        this.callback = callback;
    }

    /**
     * Builds a marker-only Calendar; callers pass empty text, so only the scheme color shows.
     */
    private Calendar createScheme(int year, int month, int day, int color, String text){
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);//如果单独标记颜色、则会使用这个颜色
        calendar.setScheme(text);

        return calendar;
    }

    /**
     * Zero-pads month and day to two digits, so {2024, 3, 5} gives "2024-03-05" and {2024, 11, 20}
     * gives "2024-11-20". Null or a length other than three gives "".
     */
    private String formatDate(int[] date) {
        if (date != null && date.length == 3) {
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

            return year + "-" + monthStr + "-" + dayStr;
        } else {
            return "";
        }
    }


    /**
     * Stores all state for onCreate to read, so the popup should be built with this constructor
     * before it is shown.
     */
    public BabyPlaybackCalendarPopupView(Context context, boolean showDate, int[] selectedDate, List<String> recordDates, CalendarSelectListener callback) {
        super(context);

        this.context = context;
        this.showDate = showDate;
        this.selectedDate = selectedDate;
        this.recordDates = recordDates;
        this.callback = callback;
    }
}
