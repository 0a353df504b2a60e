// Stand-in for CalendarView by haibin (com.haibin.calendarview 3.7.x), which no registry serves.
// Plain form: a week bar over one MonthView grid of the shown month (six weeks, or the selected
// week when its CalendarLayout is shrunk); taps and scrollTo... select days and report them to the
// listeners, prev/next change the month. The XML attributes month_view and week_bar_view name the
// classes to use; calendar_height, day_text_size, the *_color attributes, week_start_with and
// select_mode are read as well.
package com.haibin.calendarview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarView extends FrameLayout {

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    public interface OnWeekChangeListener {
        void onWeekChange(List<Calendar> weekCalendars);
    }

    /** Days for which onCalendarIntercept returns true can't be selected. */
    public interface OnCalendarInterceptListener {
        boolean onCalendarIntercept(Calendar calendar);

        void onCalendarInterceptClick(Calendar calendar, boolean isClick);
    }

    int itemHeight;
    int schemeThemeColor = 0xFFFF6F61;
    final Map<String, Calendar> schemeDates = new HashMap<>();
    Calendar selected;
    boolean weekMode;

    private final MonthView monthView;
    private final WeekBar weekBar;
    private int weekStart = 1;
    private boolean singleMode;
    private int shownYear;
    private int shownMonth;
    private Calendar min = day(1971, 1, 1);
    private Calendar max = day(2055, 12, 31);
    private List<Calendar> shownWeek;
    private OnCalendarSelectListener selectListener;
    private OnMonthChangeListener monthChangeListener;
    private OnWeekChangeListener weekChangeListener;
    private OnCalendarInterceptListener interceptListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        itemHeight = (int) (56 * density);
        float dayTextSize = 16 * getResources().getDisplayMetrics().scaledDensity;
        int curMonthTextColor = 0xFF333333, otherMonthTextColor = 0xFFBBBBBB, schemeTextColor = 0xFF333333;
        int selectedTextColor = 0xFFFFFFFF, selectedThemeColor = 0xFF4A90E2, curDayTextColor = 0xFFE53935;
        String monthViewClass = null, weekBarClass = null;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            int attrId = attrs.getAttributeNameResource(i);
            if (attrId == 0) continue;
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attrId});
            // Only these names are read. Other attributes of the library, such as min_year and
            // max_year, are ignored, so the range comes from the defaults or from setRange.
            switch (attrs.getAttributeName(i)) {
                case "month_view": monthViewClass = a.getString(0); break;
                case "week_bar_view": weekBarClass = a.getString(0); break;
                case "calendar_height": itemHeight = a.getDimensionPixelSize(0, itemHeight); break;
                case "day_text_size": dayTextSize = a.getDimension(0, dayTextSize); break;
                case "current_month_text_color": curMonthTextColor = a.getColor(0, curMonthTextColor); break;
                case "other_month_text_color": otherMonthTextColor = a.getColor(0, otherMonthTextColor); break;
                case "scheme_text_color": schemeTextColor = a.getColor(0, schemeTextColor); break;
                case "selected_text_color": selectedTextColor = a.getColor(0, selectedTextColor); break;
                case "selected_theme_color": selectedThemeColor = a.getColor(0, selectedThemeColor); break;
                case "scheme_theme_color": schemeThemeColor = a.getColor(0, schemeThemeColor); break;
                case "current_day_text_color": curDayTextColor = a.getColor(0, curDayTextColor); break;
                case "week_start_with": weekStart = a.getInt(0, weekStart); break;
                // Any value other than 1 gives the default mode. The library's range and multi
                // select modes are not kept.
                case "select_mode": singleMode = a.getInt(0, 0) == 1; break;
                default: break;
            }
            a.recycle();
        }

        monthView = monthViewClass != null ? create(monthViewClass) : new DefaultMonthView(context);
        monthView.calendarView = this;
        monthView.mCurMonthTextPaint.setColor(curMonthTextColor);
        monthView.mOtherMonthTextPaint.setColor(otherMonthTextColor);
        monthView.mSchemeTextPaint.setColor(schemeTextColor);
        monthView.mSelectTextPaint.setColor(selectedTextColor);
        monthView.mCurDayTextPaint.setColor(curDayTextColor);
        monthView.mSelectedPaint.setColor(selectedThemeColor);
        monthView.mSchemePaint.setColor(schemeThemeColor);
        for (android.graphics.Paint paint : new android.graphics.Paint[]{monthView.mCurMonthTextPaint,
                monthView.mOtherMonthTextPaint, monthView.mSchemeTextPaint, monthView.mSelectTextPaint,
                monthView.mCurDayTextPaint}) {
            paint.setTextSize(dayTextSize);
        }
        weekBar = weekBarClass != null ? create(weekBarClass) : defaultWeekBar(context);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(weekBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        column.addView(monthView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Calendar today = Calendar.of(java.util.Calendar.getInstance());
        if (!singleMode) selected = today;
        weekBar.onWeekStartChange(weekStart);
        showMonth(today.getYear(), today.getMonth());
    }

    @SuppressWarnings("unchecked")
    private <T> T create(String className) {
        try {
            return (T) Class.forName(className).getConstructor(Context.class).newInstance(getContext());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't create " + className, e);
        }
    }

    private static WeekBar defaultWeekBar(Context context) {
        WeekBar bar = new WeekBar(context) {
            @Override
            protected void onWeekStartChange(int weekStart) {
                String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
                for (int i = 0; i < getChildCount(); i++) {
                    ((TextView) getChildAt(i)).setText(names[(weekStart - 1 + i) % 7 + 1]);
                }
            }
        };
        for (int i = 0; i < 7; i++) {
            TextView label = new TextView(context);
            label.setGravity(Gravity.CENTER);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            bar.addView(label, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        return bar;
    }

    private static Calendar day(int year, int month, int day) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        return calendar;
    }

    private boolean inRange(Calendar calendar) {
        return calendar.compareTo(min) >= 0 && calendar.compareTo(max) <= 0;
    }

    /** Shows the given month (or the selected week in it) and reports a change of month. */
    private void showMonth(int year, int month) {
        boolean changed = year != shownYear || month != shownMonth;
        boolean first = shownYear == 0;
        shownYear = year;
        shownMonth = month;
        java.util.Calendar cursor = day(year, month, 1).toJavaCalendar();
        int lead = (cursor.get(java.util.Calendar.DAY_OF_WEEK) - weekStart + 7) % 7;
        cursor.add(java.util.Calendar.DAY_OF_MONTH, -lead);
        List<Calendar> days = new ArrayList<>();
        for (int i = 0; i < 42; i++) {
            Calendar calendar = Calendar.of(cursor);
            calendar.currentMonth = calendar.getYear() == year && calendar.getMonth() == month;
            days.add(calendar);
            cursor.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        if (weekMode) {
            int anchor = selected != null && days.indexOf(selected) >= 0 ? days.indexOf(selected) : lead;
            List<Calendar> week = new ArrayList<>(days.subList(anchor / 7 * 7, anchor / 7 * 7 + 7));
            if (!week.equals(shownWeek) && weekChangeListener != null) weekChangeListener.onWeekChange(week);
            shownWeek = week;
            days = week;
        }
        monthView.setItems(days);
        if (changed && !first && monthChangeListener != null) monthChangeListener.onMonthChange(year, month);
    }

    void setWeekMode(boolean weekMode) {
        this.weekMode = weekMode;
        showMonth(shownYear, shownMonth);
    }

    /** Selects a day, unless it is out of range or intercepted, and reports it. */
    private void select(Calendar calendar, boolean isClick) {
        if (!inRange(calendar)) {
            if (selectListener != null) selectListener.onCalendarOutOfRange(calendar);
            return;
        }
        if (interceptListener != null && interceptListener.onCalendarIntercept(calendar)) {
            interceptListener.onCalendarInterceptClick(calendar, isClick);
            return;
        }
        selected = calendar;
        calendar.currentMonth = true;
        showMonth(calendar.getYear(), calendar.getMonth());
        weekBar.onDateSelected(calendar, weekStart, isClick);
        if (selectListener != null) selectListener.onCalendarSelect(calendar, isClick);
    }

    void onDayClick(Calendar calendar) {
        select(calendar, true);
    }

    public void scrollToCalendar(int year, int month, int day) {
        select(day(year, month, day), false);
    }

    /**
     * smoothScroll is ignored, so the month changes at once, where the library can animate its
     * month pager.
     */
    public void scrollToNext(boolean smoothScroll) {
        scrollMonths(1);
    }

    /**
     * As with scrollToNext, smoothScroll is ignored.
     */
    public void scrollToPre(boolean smoothScroll) {
        scrollMonths(-1);
    }

    /** Moves the shown month; outside single-select mode the new month's first day is selected. */
    private void scrollMonths(int by) {
        java.util.Calendar cursor = day(shownYear, shownMonth, 1).toJavaCalendar();
        cursor.add(java.util.Calendar.MONTH, by);
        Calendar first = Calendar.of(cursor);
        Calendar last = Calendar.of(cursor);
        last.setDay(cursor.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
        if (last.compareTo(min) < 0 || first.compareTo(max) > 0) return;
        if (singleMode) {
            showMonth(first.getYear(), first.getMonth());
        } else {
            Calendar today = Calendar.of(java.util.Calendar.getInstance());
            boolean thisMonth = today.getYear() == first.getYear() && today.getMonth() == first.getMonth();
            Calendar target = thisMonth ? today : first;
            if (!inRange(target)) target = first.compareTo(min) < 0 ? min : first;
            select(target, false);
            if (selected != target) showMonth(first.getYear(), first.getMonth());
        }
    }

    public void setRange(int minYear, int minYearMonth, int minYearDay, int maxYear, int maxYearMonth, int maxYearDay) {
        min = day(minYear, minYearMonth, minYearDay);
        max = day(maxYear, maxYearMonth, maxYearDay);
        if (selected != null && !inRange(selected)) selected = null;
        monthView.invalidate();
    }

    /** Marks days: the map's keys are the Calendars' toString() (yyyyMMdd). */
    public void setSchemeDate(Map<String, Calendar> schemes) {
        schemeDates.clear();
        if (schemes != null) schemeDates.putAll(schemes);
        monthView.invalidate();
    }

    /** Only taps and scrollToCalendar select a day; the selection is cleared. */
    public void setSelectSingleMode() {
        singleMode = true;
        selected = null;
        monthView.invalidate();
    }

    public int getCurYear() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
    }

    public int getCurMonth() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1;
    }

    public int getCurDay() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        selectListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthChangeListener = listener;
    }

    public void setOnWeekChangeListener(OnWeekChangeListener listener) {
        weekChangeListener = listener;
    }

    public void setOnCalendarInterceptListener(OnCalendarInterceptListener listener) {
        interceptListener = listener;
    }

    /** The grid used when the XML names no month_view: the day number, a dot for a scheme. */
    private static class DefaultMonthView extends MonthView {
        DefaultMonthView(Context context) {
            super(context);
        }

        @Override
        protected boolean onDrawSelected(android.graphics.Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
            canvas.drawCircle(x + mItemWidth / 2f, y + mItemHeight / 2f, Math.min(mItemWidth, mItemHeight) / 2.5f, mSelectedPaint);
            return true;
        }

        @Override
        protected void onDrawScheme(android.graphics.Canvas canvas, Calendar calendar, int x, int y) {
            canvas.drawCircle(x + mItemWidth / 2f, y + mItemHeight * 0.8f, mItemHeight / 16f, mSchemePaint);
        }

        @Override
        protected void onDrawText(android.graphics.Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
            android.graphics.Paint paint = isSelected ? mSelectTextPaint : calendar.isCurrentDay() ? mCurDayTextPaint
                    : !calendar.isCurrentMonth() ? mOtherMonthTextPaint : hasScheme ? mSchemeTextPaint : mCurMonthTextPaint;
            canvas.drawText(String.valueOf(calendar.getDay()), x + mItemWidth / 2f, y + mTextBaseLine, paint);
        }
    }
}
