/*
 * Shows a drop-down calendar for picking a playback day, where only days listed in records can be
 * chosen and each listed day is marked in the app color. The host passes the starting selection as
 * a {year, month, day} array and the records as day strings. onCreate wires the calendar so that
 * selecting a day or paging months replaces selectedDate, refreshes the optional date label and
 * forwards the event to callBack. formatDate is the one place that turns a date array into the
 * string form shared by the label and the record lookup.
 */
package com.bridarex.babypro2.view.popup;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.lxj.xpopup.impl.PartShadowPopupView;
import com.bridarex.babypro2.R;
import com.bridarex.baselib.util.ToastUtil;

import playback.popup.CalendarSelectListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BabyPro2PlaybackCalendarPopupView extends PartShadowPopupView {

    public String TAG = BabyPro2PlaybackCalendarPopupView.class.getSimpleName();

    public Context context;
    public boolean yearMonthDayVisible = false;
    /**
     * Holds {year, month, day}; an array of any other length is treated as no selection by
     * formatDate, the month listener and the final scroll.
     */
    public int[] selectedDate;
    public CalendarSelectListener callBack;
    /**
     * Day strings that onCreate splits on "-" into year, month and day; an entry that does not
     * yield three integers makes onCreate throw.
     */
    public List<String> records;

    public void setCalendarCallBack(CalendarSelectListener listener) {
        this.callBack = listener;
    }


    public BabyPro2PlaybackCalendarPopupView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Keeps the caller's array and list references as given, so the intercept check reads the same
     * list object the caller holds.
     */
    public BabyPro2PlaybackCalendarPopupView(Context context, boolean yearMonthDayVisible, int[] selectedDate, List<String> records, CalendarSelectListener callBack) {
        super(context);
        this.context = context;
        this.yearMonthDayVisible = yearMonthDayVisible;
        this.selectedDate = selectedDate;
        this.records = records;
        this.callBack = callBack;
    }


    @Override
    public int getImplLayoutId() {
        return R.layout.babypro2_playback_calendar_popup;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LinearLayout calendarLayout = findViewById(R.id.calendarLayout);
        TextView yearMonthDayTv = findViewById(R.id.yearMonthDayTv);
        CalendarView calendarView = findViewById(R.id.calendarView);

        yearMonthDayTv.setVisibility(yearMonthDayVisible ? View.VISIBLE : View.GONE);
        calendarView.setSelectSingleMode();
        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int i, int i1) {
                // Paging months keeps the previously selected day; without a complete previous
                // selection the first day of the month is used.
                selectedDate = new int[]{i, i1, selectedDate != null && selectedDate.length == 3 ? selectedDate[2] : 1};
                yearMonthDayTv.setText(formatDate(selectedDate));
                if (callBack != null) callBack.onMonthChanged(selectedDate);
            }
        });
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarSelect(Calendar calendar, boolean b) {
                // Assigns a fresh array instead of writing into the old one, so the array handed
                // to the constructor is left unchanged.
                selectedDate = new int[]{calendar.getYear(), calendar.getMonth(), calendar.getDay()};
                yearMonthDayTv.setText(formatDate(selectedDate));
                if (callBack != null) callBack.onCalendarSelected(calendar, b);
            }

            @Override
            public void onCalendarOutOfRange(Calendar calendar) {

            }
        });

        // Returning true marks a day as intercepted; only days whose formatted string appears in
        // records pass.
        calendarView.setOnCalendarInterceptListener(new CalendarView.OnCalendarInterceptListener() {
            @Override
            public boolean onCalendarIntercept(Calendar calendar) {
                // Built with formatDate, so the key has the same zero-padded "year-MM-dd" shape as
                // the strings in records; with no records every day is intercepted.
                String date = formatDate(new int[]{calendar.getYear(), calendar.getMonth(), calendar.getDay()});
                return records == null || !records.contains(date);
            }

            @Override
            public void onCalendarInterceptClick(Calendar calendar, boolean b) {
                // Shows the no-records toast only when the library passes true for the click flag.
                if (b)
                    ToastUtil.showCenter(context, context.getResources().getString(com.bridarex.babypro2.R.string.playback_no_records));
            }
        });

        // Fills the label from the constructor's selection before any listener fires; with no
        // complete selection formatDate yields an empty label.
        yearMonthDayTv.setText(formatDate(selectedDate));

        // Each record becomes a scheme entry in the app color with empty text, keyed by the
        // Calendar's own string form, so duplicate records collapse onto one key.
        if (records != null && records.size() > 0) {
            Map<String, Calendar> colorMap = new HashMap<>();
            for (int i = 0; i < records.size(); i++) {
                String[] temp = records.get(i).split("-");
                int year = Integer.parseInt(temp[0]);
                int month = Integer.parseInt(temp[1]);
                int day = Integer.parseInt(temp[2]);
                // Two equal Calendar objects are built per record, one used only to produce the
                // key.
                colorMap.put(createScheme(year, month, day, context.getResources().getColor(R.color.app_color), "").toString(),
                        createScheme(year, month, day, context.getResources().getColor(R.color.app_color), ""));
            }
            calendarView.setSchemeDate(colorMap);
        }

        // Runs last, after the listeners and schemes are set, so any listener the scroll triggers
        // already sees them.
        if (selectedDate != null && selectedDate.length == 3) {
            calendarView.scrollToCalendar(selectedDate[0],selectedDate[1],selectedDate[2]);
        }


    }

    /**
     * 标记日期的详细数据
     */
    private Calendar createScheme(int year, int month, int day, int color, String text) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);//如果单独标记颜色、则会使用这个颜色
        calendar.setScheme(text);
        return calendar;
    }

    /**
     * Zero-pads month and day to two digits and leaves the year as is, e.g. {7, 3, 12} gives
     * "7-03-12"; a null array or one whose length is not three gives an empty string.
     */
    private String formatDate(int[] date) {
        if (date != null && date.length == 3) {
            int year = date[0];
            int month = date[1];
            int day = date[2];

            String monthStr = String.valueOf(month);
            if (monthStr.length() == 1) monthStr = "0" + monthStr;

            String dayStr = String.valueOf(day);
            if (dayStr.length() == 1) dayStr = "0" + dayStr;

            return year + "-" + monthStr + "-" + dayStr;
        } else {
            return "";
        }
    }
}
