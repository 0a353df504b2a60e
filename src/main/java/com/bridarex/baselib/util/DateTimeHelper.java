/*
 * Parses, formats and compares dates with SimpleDateFormat in the default locale and time zone,
 * building a new formatter on every call. Also builds picker label lists (days, months, years,
 * padded hours, 10-minute slots) and index lookups that find a value's position in them, falling
 * back to today's day, month or year, or to "00:00", when the value is empty. hourList, minuteList
 * and decimalFormat are shared static state, and initTimeLists fills the two lists before the slot
 * builders read them. dayDiff, hourDiff and minuteDiff chain, each adding a finer field to the
 * coarser difference.
 */
package com.bridarex.baselib.util;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 日期时间辅助工具类
 * 支持解析、格式化、计算及默认微调条集合功能
 *
 */
public class DateTimeHelper {

    /**
     * 从未被赋值，因此小时列表在每次初始化时都会重新创建
     */
    public static Long initMarker;

    /**
     * 解析日期字符串为 Date 对象。
     * 若格式不匹配，返回 null 并记录堆栈。
     *
     * @param value  待解析的时间文本
     * @param format 解析所用的日期格式
     * @return 解析成功的时间，否则为 null
     */
    public static Date parseDate(String value, String format) {
        DateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        Date result = null;
        try {
            result = formatter.parse(value);
            Calendar cal = Calendar.getInstance();
            cal.setTime(result);
        } catch (ParseException ex) {
            // Only ParseException is caught: unmatched text prints the trace and returns null,
            // which callers must check.
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 将 ISO8601 风格（yyyy-MM-dd'T'HH:mm:ss）转换为可读的 yyyy/MM/dd HH:mm:ss。
     *
     * @param raw 原始时间
     * @return 标准化后的时间，或 null
     */
    public static String convertIsoDateTime(String raw) {
        // Only separators change: dashes become slashes and the T becomes a space; text not in
        // this layout yields null.
        DateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        String converted = null;
        try {
            Date parsed = isoFormatter.parse(raw);
            converted = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(parsed);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return converted;
    }

    /**
     * Shared with getTimeSlots and getTimeSlotsCopy; the contents are valid only after
     * initTimeLists has run.
     */
    public static ArrayList<String> hourList;
    public static ArrayList<String> minuteList;
    /**
     * Created on the first formatDuration call and reused after that.
     */
    public static DecimalFormat decimalFormat;

    /**
     * 初始化小时列表、分钟列表（每 10 分钟一个）。
     */
    public static void initTimeLists() {
        // Whichever lists exist are cleared before refilling, so repeated calls leave exactly 25
        // hours and 6 minutes, never duplicates; minuteList is created only on the first call.
        if (initMarker == null) {
            // 初始化小时
            hourList = new ArrayList<>(25);
        }
        if (minuteList == null) {
            // 初始化分钟
            minuteList = new ArrayList<>(6);
        }
        hourList.clear();
        minuteList.clear();
        // Labels run from 00 to 24, padded to two digits; 24 is kept here and dropped by the slot
        // builders.
        for (int i = 0; i <= 24; i++) {
            if (i < 10) {
                hourList.add("0" + i);
            } else {
                hourList.add(i + "");
            }
        }
        // Steps of 10 give six labels: 00, 10, 20, 30, 40, 50.
        for (int i = 0; i <= 50; i += 10) {
            if (i < 10) {
                minuteList.add("0" + i);
            } else {
                minuteList.add(i + "");
            }
        }

    }

    /**
     * 重新格式化日期：先按 origFormat 解析，再按 targetFormat 输出。
     *
     * @param raw          原始日期
     * @param origFormat   原始解析格式
     * @param targetFormat 输出格式
     * @return 重新格式化后的日期
     */
    public static String reformatDate(String raw, String origFormat, String targetFormat) {
        DateFormat formatter = new SimpleDateFormat(origFormat, Locale.getDefault());
        Date parsed = null;
        try {
            parsed = formatter.parse(raw);
        } catch (ParseException e) {
            e.printStackTrace();
            // A parse failure returns an empty string, unlike parseDate and convertIsoDateTime,
            // which return null.
            return "";
        }
        return new SimpleDateFormat(targetFormat, Locale.getDefault()).format(parsed);
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String formatMonthDay(Date date) {
        // 日期
        return formatDate(date, "MM/dd");
    }

    public static String formatDuration(int seconds) {
        if (decimalFormat == null) {
            // The "00" pattern pads to at least two digits but does not cut longer values, so 100
            // hours prints as "100".
            decimalFormat = new DecimalFormat("00");
        }
        StringBuilder builder = new StringBuilder();

        // Integer division splits the total; e.g. 3725 s gives 3725/3600 = 1 hour, 3725%3600/60 =
        // 2 minutes and 3725%60 = 5 seconds, so "01:02:05", while 125 s gives "02:05" because
        // hours appear only from 3600 up.
        String hour = decimalFormat.format(seconds / 3600);
        String minuteText = decimalFormat.format(seconds % 3600 / 60);
        String secondText = decimalFormat.format(seconds % 60);
        if (seconds >= 3600) {
            builder.append(hour).append(":").append(minuteText).append(":").append(secondText);
        } else {
            builder.append(minuteText).append(":").append(secondText);
        }
        return builder.toString();
    }

    public static List<String> getDayList(int maxDay) {
        List<String> list = new ArrayList<>();
        // Unpadded labels run from 1日 to maxDay日; a maxDay below 1 gives an empty list.
        for (int i = 1; i <= maxDay; i++) {
            list.add(i + "日");
        }
        return list;
    }

    public static List<String> getDaysOfMonth() {
        List<String> list = new ArrayList<>();
        // Always 31 entries, whatever the real length of the month.
        for (int i = 1; i <= 31; i++) {
            list.add(i + "日");
        }
        return list;
    }

    public static List<String> getTimeSlots() {
        initTimeLists();
        // 24 hours × 6 minute steps = 144 labels, from "00:00" to "23:50".
        List<String> list = new ArrayList<>(144);
        for (int i = 0, hourCount = hourList.size(); i < hourCount; i++) {
            for (int j = 0, minuteCount = minuteList.size(); j < minuteCount; j++) {
                // Hour index 24 is skipped, so no "24:xx" label is produced.
                if (i < 24) {
                    list.add(String.format("%s:%s", hourList.get(i), minuteList.get(j)));
                }
            }
        }
        return list;
    }

    public static List<String> getMonthList() {
        List<String> list = new ArrayList<>();
        // Unpadded 1月 to 12月, matching the text indexOfMonth looks up.
        for (int i = 1; i <= 12; i++) {
            list.add(i + "月");
        }
        return list;
    }

    public static List<String> getMonthNumberList() {
        List<String> list = new ArrayList<>();
        // Padded 01 to 12, without the 月 suffix.
        for (int i = 1; i <= 12; i++) {
            if (i < 10) {
                list.add("0" + i);
            } else {
                list.add(i + "");
            }
        }
        return list;
    }

    /**
     * 获取当前日期，格式为 yyyy-MM-dd。
     *
     * @return 当前日期字符串
     */
    public static String getTodayDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Formatted in the default time zone, so the date follows the device setting.
        Date today = new Date(System.currentTimeMillis());
        return formatter.format(today);
    }

    /**
     * 计算位于毫秒时间戳计算日期天数差。
     * 对跨年情况进行特殊处理。
     */
    public static int dayDiff(long first, long second) {
        // Counts calendar-day changes in the default time zone, not elapsed 24-hour spans. When
        // the years differ, the lengths of the earlier years are added to the later day of year. Example:
        // day 2 against day 365 of a 365-day previous year gives 2 + 365 − 365 = 2.
        Calendar firstCal = Calendar.getInstance();
        firstCal.setTimeInMillis(first);
        Calendar secondCal = Calendar.getInstance();
        secondCal.setTimeInMillis(second);

        // Positive when first lies in a later year than second.
        int yearDiff = firstCal.get(Calendar.YEAR) - secondCal.get(Calendar.YEAR);
        int firstDayOfYear = firstCal.get(Calendar.DAY_OF_YEAR);
        int secondDayOfYear = secondCal.get(Calendar.DAY_OF_YEAR);
        if (yearDiff > 0) {
            // Starts from second's year and adds that year's actual length (365 or 366), then the
            // next year's, until first's year is reached.
            Calendar yearCal = (Calendar) secondCal.clone();
            for (int i = 0; i < yearDiff; i++) {
                firstDayOfYear += yearCal.getActualMaximum(Calendar.DAY_OF_YEAR);
                yearCal.add(Calendar.YEAR, 1);
            }
        } else if (yearDiff < 0) {
            // First is earlier: the lengths of the years from first's year up to second's year are
            // subtracted, e.g. day 365 of a 365-day year against day 2 of the next year gives 365
            // − 365 − 2 = −2.
            Calendar yearCal = (Calendar) firstCal.clone();
            for (int i = 0; i < -yearDiff; i++) {
                firstDayOfYear -= yearCal.getActualMaximum(Calendar.DAY_OF_YEAR);
                yearCal.add(Calendar.YEAR, 1);
            }
        }
        return firstDayOfYear - secondDayOfYear;
    }

    /**
     * Calendar-based: the hour-of-day difference plus 24 per day from dayDiff, ignoring minutes;
     * e.g. 01:00 the next day against 23:00 gives 1 − 23 + 24 = 2, and 10:59 against 10:00 gives
     * 0.
     */
    public static int hourDiff(long first, long second) {
        Calendar firstCal = Calendar.getInstance();
        firstCal.setTimeInMillis(first);
        Calendar secondCal = Calendar.getInstance();
        secondCal.setTimeInMillis(second);

        int hourOfDayFirst = firstCal.get(Calendar.HOUR_OF_DAY);
        int hourOfDaySecond = secondCal.get(Calendar.HOUR_OF_DAY);
        int dayDif = dayDiff(first, second);

        return hourOfDayFirst - hourOfDaySecond + dayDif * 24;
    }

    /**
     * The minute difference plus 60 per hour from hourDiff, ignoring seconds; e.g. 10:05 against
     * 09:55 the same day gives 5 − 55 + 60 = 10.
     */
    public static int minuteDiff(long first, long second) {
        Calendar firstCal = Calendar.getInstance();
        firstCal.setTimeInMillis(first);
        Calendar secondCal = Calendar.getInstance();
        secondCal.setTimeInMillis(second);

        int minuteFirst = firstCal.get(Calendar.MINUTE);
        int minuteSecond = secondCal.get(Calendar.MINUTE);
        int hourDif = hourDiff(first, second);

        return minuteFirst - minuteSecond + hourDif * 60;
    }

    /**
     * Builds the same 144 labels as getTimeSlots; indexOfTimeSlot uses this one and
     * indexOfHourMinute the other.
     */
    public static List<String> getTimeSlotsCopy() {
        initTimeLists();
        List<String> list = new ArrayList<>(144);
        for (int i = 0, hourCount = hourList.size(); i < hourCount; i++) {
            for (int j = 0, minuteCount = minuteList.size(); j < minuteCount; j++) {
                if (i < 24) {
                    list.add(String.format("%s:%s", hourList.get(i), minuteList.get(j)));
                }
            }
        }
        return list;
    }

    public static int indexOfDay(String day) {
        int index;
        if (!TextUtils.isEmpty(day)) {
            // The list labels are unpadded, so "5" finds index 4 while "05" gives −1; an empty
            // value uses today's day of month.
            index = getDaysOfMonth().indexOf(day + "日");
        } else {
            Calendar calendar = Calendar.getInstance();
            int today = calendar.get(Calendar.DAY_OF_MONTH);
            index = getDaysOfMonth().indexOf(today + "日");
        }
        return index;
    }

    public static int indexOfTimeSlot(String text) {
        int index;
        if (!TextUtils.isEmpty(text)) {
            // Exact match only: "08:10" is index 49, "08:15" gives −1, and an empty value looks up
            // "00:00", index 0.
            index = getTimeSlotsCopy().indexOf(text);
        } else {
            index = getTimeSlotsCopy().indexOf("00:00");
        }
        return index;
    }

    public static int indexOfMonth(String text) {
        int index;
        if (!TextUtils.isEmpty(text)) {
            index = getMonthList().indexOf(text + "月");
        } else {
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH counts from 0, hence the +1 to match the 1月–12月 labels.
            int currentMonth = calendar.get(Calendar.MONTH) + 1;

            index = getMonthList().indexOf(currentMonth + "月");
        }
        return index;
    }

    public static int indexOfHourMinute(String time) {
        int index;
        if (!TextUtils.isEmpty(time)) {
            index = getTimeSlots().indexOf(time);
        } else {
            // Same lookup as indexOfTimeSlot, over a list from getTimeSlots.
            index = getTimeSlots().indexOf("00:00");
        }
        return index;
    }

    public static int indexOfYear(String year) {
        int index;
        if (!TextUtils.isEmpty(year)) {
            // The list spans the last 100 years plus this one, so this year is index 100, and
            // older or future years give −1.
            index = getYearList().indexOf(year + "年");
        } else {
            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);

            index = getYearList().indexOf(currentYear + "年");
        }
        return index;
    }

    /**
     * 从一百年前到当年的年份列表。
     */
    public static List<String> getYearList() {
        Calendar calendar = Calendar.getInstance();
        // 当前年份
        int currentYear = calendar.get(Calendar.YEAR);
        List<String> list = new ArrayList<>();
        // 101 entries, from the current year − 100 to the current year inclusive.
        for (int i = currentYear - 100; i <= currentYear; i++) {
            list.add(i + "年");
        }
        return list;
    }

    /**
     * 指定起始年份列表。
     *
     * @param startYear 起始年份
     */
    public static List<String> getYearListFrom(int startYear) {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);

        // A start year later than now falls back to 1970; these labels carry no 年 suffix, unlike
        // getYearList.
        if (startYear > currentYear) {
            startYear = 1970;
        }
        List<String> list = new ArrayList<>();
        for (int i = startYear; i <= currentYear; i++) {
            list.add(i + "");
        }
        return list;
    }

    /**
     * 判断第一个时间是否晚于或等于第二个时间。
     * 即 first ≥ second 时返回 true，否则 false。
     */
    public static boolean isNotAfter(String first, String second) {
        // Both values must use exactly this layout and are read in the default time zone; a value
        // in another layout answers false.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date firstTime = null;
        Date secondTime = null;
        try {
            firstTime = formatter.parse(first);
            secondTime = formatter.parse(second);

        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        if (firstTime.getTime() > secondTime.getTime() ||
                (firstTime.getTime() >= secondTime.getTime() &&
                        firstTime.getTime() == secondTime.getTime())) {
            return true;
        }
        return false;
    }

    /**
     * 自定义格式的时间戳格式化（毫秒时间戳）。
     *
     * @param timestampMillis 毫秒时间戳
     * @param pattern         自定义格式
     */
    public static String formatTimestamp(long timestampMillis, String pattern) {
        // The timestamp is rendered in the default time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timestampMillis));
    }

    /**
     * 格式化为 yyyy-MM-dd。
     */
    public static String formatDateOnly(long timestampMillis) {
        return formatTimestamp(timestampMillis, "yyyy-MM-dd");
    }

    /**
     * 格式化为 yyyy-MM-dd HH:mm:ss。
     */
    public static String formatDateTime(long timestampMillis) {
        // Same result as formatTimestamp with this pattern.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(timestampMillis));
    }
}
