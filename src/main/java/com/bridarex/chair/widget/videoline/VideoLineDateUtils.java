/*
 * Static helpers for a video timeline that turn epoch milliseconds into calendar fields, day
 * bounds, formatted strings and half-hour scale positions. They also find which VideoEvent or
 * VideoInfo covers a selected instant. Current-time readers add one hour when the chosen zone is
 * in daylight time, and the GMT and phone-zone variants delegate to the TimeZone overloads using
 * the two constant zones below. Methods that need a Calendar or SimpleDateFormat create a fresh
 * one per call. The only state is the two static final zones.
 */
package com.bridarex.chair.widget.videoline;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 描述: 视频线日期时间的工具类
 *
 */
public class VideoLineDateUtils {

    /**
     * GMT时区，默认GMT+00:00时区
     */
    public static final TimeZone mTimeZoneGMT = TimeZone.getTimeZone("GMT");
    /**
     * Read once when the class loads, so a later change of the device's default zone is not picked
     * up by any method that uses this field.
     */
    public static final TimeZone mTimeZoneDefault = TimeZone.getDefault();

    /**
     * 功能：获取GMT当前所在的时间戳
     *
     * @return 时间戳
     */
    public static long currentTimeMillis() {
        // GMT has no daylight rules, so this returns the plain current epoch milliseconds.
        return VideoLineDateUtils.currentTimeMillis(mTimeZoneGMT);
    }

    /**
     * 功能：获取手机当前所在的时间戳
     *
     * @return 时间戳
     */
    public static long currentTimeMillisPhone() {
        // Same instant as the GMT variant, plus 3,600,000 ms while the phone's zone is in daylight
        // time.
        return VideoLineDateUtils.currentTimeMillis(mTimeZoneDefault);
    }

    /**
     * 功能：将手机时区下的当前时间（精确到秒）格式化后，再按GMT解析成时间戳
     *
     * @return 时间戳
     */
    public static long firstEnterCurrentTimeMillis() {
        // The phone-zone wall clock is formatted to whole seconds and then re-read as GMT. For a
        // phone at UTC+8 reading 10:00:00.750, the result is the GMT instant 10:00:00.000, which
        // is 8 hours ahead of now with the milliseconds dropped. If the phone zone is in daylight
        // time, the hour added by currentTimeMillis is carried into the string as well.
        return VideoLineDateUtils.string2LongTime(VideoLineDateUtils.
                        long2StringTime(VideoLineDateUtils.currentTimeMillis(mTimeZoneDefault), "yyyy-MM-dd HH:mm:ss", mTimeZoneDefault),
                "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 功能：将时间戳换成 “时分秒” 的形式
     *
     * @param timeMillis 时间戳
     * @return 几时几分几秒
     */
    public static int getHourMinuteSecondMillisecond(long timeMillis, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTime(new Date(timeMillis));
        // Milliseconds since midnight in the given zone. For 01:02:03.004 this is 3,600,000 +
        // 120,000 + 3,000 + 4 = 3,723,004. The largest value is 86,399,999, which fits an int.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000
                + calendar.get(Calendar.MINUTE) * 60 * 1000
                + calendar.get(Calendar.SECOND) * 1000
                + calendar.get(Calendar.MILLISECOND);
    }

    /**
     * 功能：将时间戳换成 “时分秒” 的形式
     *
     * @param timeMillis 时间戳
     * @return 几时
     */
    public static int getHour(long timeMillis, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTime(new Date(timeMillis));
        // HOUR_OF_DAY is 0–23 in the given zone, so the same instant gives different hours for
        // different zones.
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * 功能：将时间戳换成 “分秒” 的形式
     *
     * @param timeMillis 时间戳
     * @return 几分几秒
     */
    public static int getMinuteSecondMillisecond(long timeMillis, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTime(new Date(timeMillis));
        // Milliseconds since the start of the current hour, from 0 to 3,599,999. For 02:03.004
        // this is 120,000 + 3,000 + 4 = 123,004.
        return calendar.get(Calendar.MINUTE) * 60 * 1000
                + calendar.get(Calendar.SECOND) * 1000
                + calendar.get(Calendar.MILLISECOND);
    }

    /**
     * 功能：将时间戳换成 “分” 的形式
     *
     * @param timeMillis 时间戳
     * @return 几分
     */
    public static int getMinute(long timeMillis, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTime(new Date(timeMillis));
        return calendar.get(Calendar.MINUTE);
    }

    /**
     * 功能：将时间戳换成 “秒” 的形式
     *
     * @param timeMillis 时间戳
     * @return 几秒
     */
    public static int getSecond(long timeMillis, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTime(new Date(timeMillis));
        return calendar.get(Calendar.SECOND);
    }

    /**
     * 功能：将时间戳换成 “秒毫秒” 的形式
     *
     * @param timeMillis 时间戳
     * @return 秒毫秒
     */
    public static int getSecondMillisecond(long timeMillis, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTime(new Date(timeMillis));
        // Milliseconds into the current minute, from 0 to 59,999.
        return calendar.get(Calendar.SECOND) * 1000
                + calendar.get(Calendar.MILLISECOND);
    }

    /**
     * 功能：将时间戳换成 “毫秒” 的形式
     *
     * @param timeMillis 时间戳
     * @return 毫秒
     */
    public static int getMillisecond(long timeMillis, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTime(new Date(timeMillis));
        return calendar.get(Calendar.MILLISECOND);
    }

    /**
     * 功能：将时间戳换成 “日” 的形式
     *
     * @param timeMillis 时间戳
     * @return 几号
     */
    public static int getDay(long timeMillis, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTime(new Date(timeMillis));
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 功能：将时间戳换成 “月” 的形式
     *
     * @param timeMillis 时间戳
     * @return 几月
     */
    public static int getMonth(long timeMillis, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTime(new Date(timeMillis));
        // Calendar.MONTH is zero-based, so January returns 0 and December returns 11.
        return calendar.get(Calendar.MONTH);
    }

    /**
     * 功能：将时间戳换成 “年” 的形式
     *
     * @param timeMillis 时间戳
     * @return 哪一年
     */
    public static int getYear(long timeMillis, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTime(new Date(timeMillis));
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Function：判断给定的时间是否在给定的时间区间内部
     *
     * @param timeMillis     给定的时间
     * @param startTimeMills 时间区间的开始时间
     * @param endTimeMills   时间区间的结束时间
     * @return 在时间区间内返回true，否则返回false
     */
    public static boolean isInnerItemArea(long timeMillis, long startTimeMills, long endTimeMills) {
        // Both ends are inclusive. If startTimeMills is greater than endTimeMills, the result is
        // always false.
        return (timeMillis >= startTimeMills && timeMillis <= endTimeMills);
    }

    /**
     * Function：根据给定的某天的时间戳，获取到时间戳是GMT时区下这一天的零点时间戳
     *
     * @param timeMillis 某天的时间戳
     * @return 0时区下某天零点的时间戳的时间戳
     */
    public static long getTodayStart(long timeMillis) {
        return getTodayStart(timeMillis, mTimeZoneGMT);
    }

    /**
     * Function：判断给定时区在给定时间是否处于夏令时
     *
     * @param tz   时区
     * @param date 任意的时间
     * @return 若为夏令时，返回true ；  否则返回false
     */
    private static boolean isDaylight(TimeZone tz, Date date) {
        // Both checks are needed: useDaylightTime says whether the zone has daylight rules at all,
        // and inDaylightTime says whether the given date falls inside them.
        return tz.useDaylightTime() && tz.inDaylightTime(date);
    }

    /**
     * Function：根据给定的某天的时间戳，获取到时间戳是这个时区下这一天的零点时间戳
     *
     * @param timeMillis 任意的一个时间戳
     * @return 时区下这一天的零点时间戳
     */
    public static long getTodayStart(long timeMillis, TimeZone targetTimeZone) {
        // The zone is set before the time, so the fields cleared below are the wall-clock fields
        // of targetTimeZone, not of the device zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(targetTimeZone);
        calendar.setTime(new Date(timeMillis));
        // Clearing the time fields keeps the date in the target zone. For example, 13:45:10.200
        // GMT becomes 00:00:00.000 GMT of the same day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Function：根据给定的某天的时间戳，获取到这一天的最后时间戳
     *
     * @param timeMillis 任意的一个时间戳
     * @return 时区下这一天的最后时间戳
     */
    public static long getTodayEnd(long timeMillis) {
        // Adds 86,400,000 − 1,000 = 86,399,000 ms to GMT midnight, giving 23:59:59.000. A fixed
        // day length works here because GMT days are always 24 hours.
        return getTodayStart(timeMillis) + 24 * 60 * 60 * 1000 - 1000;
    }

    /**
     * Function：根据给定的某天的时间戳，获取到这一天的最后时间戳
     *
     * @param timeMillis 任意的一个时间戳
     * @return 时区下这一天的最后时间戳
     */
    public static long getTodayEnd(long timeMillis, TimeZone targetTimeZone) {
        // Takes one second before the next midnight in targetTimeZone, so days of any length fit.
        Calendar calendar = Calendar.getInstance(targetTimeZone);
        calendar.setTimeInMillis(getTodayStart(timeMillis, targetTimeZone));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        // Subtracting 1,000 gives the last whole second with a .000 millisecond part. An instant
        // such as 23:59:59.500 therefore lies after this value.
        return calendar.getTimeInMillis() - 1000;
    }

    /**
     * Function:获取当前的时间戳，若给定时区此刻处于夏令时则额外加一个小时
     *
     * @return 时间戳
     */
    public static long currentTimeMillis(TimeZone targetTimeZone) {
        // Calendar.getInstance already holds the current instant, and setTimeZone does not change
        // its milliseconds. The zone only decides whether the daylight hour is added.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(targetTimeZone);
        Date d1 = new Date(calendar.getTimeInMillis());
        if (VideoLineDateUtils.isDaylight(targetTimeZone, d1)) {
            // Adds one hour, 3,600,000 ms, on top of the real instant.
            return calendar.getTimeInMillis() + 60 * 60 * 1000;
        } else {
            return calendar.getTimeInMillis();
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String getNowTime(TimeZone targetTimeZone) {
        // The current instant is formatted in targetTimeZone.
        Date now = new Date(VideoLineDateUtils.currentTimeMillis());
        // The instant comes from the GMT currentTimeMillis, so no daylight hour is added before
        // formatting, whatever zone is passed.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setTimeZone(targetTimeZone);
        return f.format(now);
    }

    /**
     * Description：获取GMT的当前时间（格式：yyyy-MM-dd）
     *
     * @return GMT现在的时间
     */
    public static String getNowTime() {
        return VideoLineDateUtils.getNowTime(mTimeZoneGMT);
    }

    /**
     * Description：获取手机的当前时间（格式：yyyy-MM-dd）
     *
     * @return 手机现在的时间
     */
    public static String getNowTimePhone() {
        return VideoLineDateUtils.getNowTime(mTimeZoneDefault);
    }

    /**
     * 功能：时间轴刻度值 = 实际距离/(半个小时所占的长度)
     * <p>
     * 比如说结束时间 = 1551672000000, 开始时间= 1551672000000 - (2 * 60 * 60 * 1000)表示实际时间是两个小时，
     * 根据每个时间单位代表半个小时，我们可以知道实际的时间刻度值就是4个单位。
     *
     * @param start   开始时间的时间戳long型
     * @param selTime 当前选择的时间的时间戳
     */
    public static float getScaleIndexByTime(long start, long selTime) {
        // The divisor is a float, so partial steps are kept. A 45-minute gap gives 2,700,000 /
        // 1,800,000 = 1.5, and a selTime before start gives a negative index.
        return (selTime - start) / (30 * 60 * 1000f);
    }

    /**
     * 功能：根据开始刻度值和刻度索引求解出对应刻度的时间戳，每个刻度代表半个小时
     *
     * @param startScaleValue 开始刻度值（时间戳）
     * @param scaleIndex      刻度索引
     * @return 对应的时间戳
     */
    public static long getScaleValueByScaleIndex(long startScaleValue, long scaleIndex) {
        // Inverse of getScaleIndexByTime for whole steps. An index of 3 adds 3 × 1,800,000 =
        // 5,400,000 ms.
        return startScaleValue + scaleIndex * 30 * 60 * 1000L;
    }

    /**
     * 功能：获取整点的时间
     *
     * @param mCurrentHours 通过判断该时间戳所处的位置 (前一个半点Y，后一个半点X) 获取X点还是Y点的整点时间
     * @return X点或是Y点的时间戳
     */
    @SuppressLint("SimpleDateFormat")
    public static String getMaxScaleTime(long mCurrentHours, String timePattern, TimeZone timeZone) {

        // 解析出当前时间戳的年月日 分
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTime(new Date(mCurrentHours));

        // Past the half hour, the method moves 30 minutes forward and truncates to the hour,
        // giving the next whole hour. For example, 10:40 becomes 11:10, then 11:00.
        if (calendar.get(Calendar.MINUTE) > 30) {  //如果在半点之后
            calendar.setTime(new Date(mCurrentHours + 30 * 60 * 1000L));
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
            calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return VideoLineDateUtils.long2StringTime(calendar.getTimeInMillis(), timePattern, timeZone);
        } else if (calendar.get(Calendar.MINUTE) < 30) {
            // Before the half hour, the method moves 30 minutes back and truncates, giving the
            // previous whole hour. For example, 10:20 becomes 09:50, then 09:00, and 00:10 falls
            // back to 23:00 of the previous day.
            calendar.setTime(new Date(mCurrentHours - 30 * 60 * 1000L));
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
            calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return VideoLineDateUtils.long2StringTime(calendar.getTimeInMillis(), timePattern, timeZone);
        } else {
            // At exactly minute 30 the time is formatted unchanged, so seconds and milliseconds
            // stay. For example, 10:30:15 is shown as 10:30:15 in a pattern that includes seconds.
            return VideoLineDateUtils.long2StringTime(mCurrentHours, timePattern, timeZone);
        }
    }

    /**
     * 功能：将刻度值转换成 “HH:mm” 形式的时间字符串
     * <p>
     * 小于10的"时"和"分"前面补0，例如 X:X 转换成 0X:0X 的标准形式。
     *
     * @param currentHour 当前选择的刻度值
     */
    public static String getTimeByCurrentHours(int currentHour) {
        // Each input unit counts as 10 seconds: the value times 10 is seconds, and dividing by 60
        // gives total minutes. For an input of 4,500 this is 45,000 / 60 = 750 minutes, which
        // gives "12:30". Hours wrap modulo 24, and an input above 214,748,364 overflows the int
        // multiplication.
        currentHour = currentHour * 10 / 60;
        int currentMinutes = currentHour % 60;
        currentHour = currentHour / 60;
        if (currentHour >= 24) {
            currentHour = currentHour % 24;
        }
        String hourStr = currentHour < 10 ? "0" + currentHour : String.valueOf(currentHour);
        String minuteStr = currentMinutes < 10 ? "0" + currentMinutes : String.valueOf(currentMinutes);
        return hourStr + ":" + minuteStr;
    }

    /**
     * 功能：时分形式转换
     *
     * @param currentSeconds 当前选择的秒数
     */
    public static String getTimeByCurrentSecond(int currentSeconds) {
        // Input is seconds, and leftover seconds are dropped. For 45,296 this is 754 minutes,
        // which gives "12:34". Hours wrap modulo 24.
        int currentMinutes = currentSeconds / 60;
        currentSeconds = currentMinutes % 60;
        currentMinutes = currentMinutes / 60;
        if (currentMinutes >= 24) {
            currentMinutes = currentMinutes % 24;
        }
        String hourStr = currentMinutes < 10 ? "0" + currentMinutes : String.valueOf(currentMinutes);
        String minuteStr = currentSeconds < 10 ? "0" + currentSeconds : String.valueOf(currentSeconds);
        return hourStr + ":" + minuteStr;
    }

    /**
     * 功能：根据指定的时间在视频线范围内寻找这个时间段的视频事件详细信息
     *
     * @param selectedTime 选择的时间（时间戳）
     * @return 对应的视频事件，若没有则为null
     */
    public static VideoEvent getVideoEventBySelectedTime(long selectedTime, List<VideoEvent> mVideoEvents) {
        // A null list gives null. An empty list skips the loop and also gives null.
        if (mVideoEvents == null) {
            return null;
        }
        for (int i = 0; i < mVideoEvents.size(); i++) {
            // The pair rule applies only when event i and event i+1 differ in type and event i
            // ends after event i+1 starts. If neither of the pair contains the time, the loop
            // moves on and tests event i+1 again on its own turn. For A 10:00–10:30 and B
            // 10:20–10:50 of different types, 10:25 returns B and 10:10 returns A.
            if (i < mVideoEvents.size() - 1) {
                // 相邻且类型不同的两个事件时间有重叠时，两者都包含该时间则取后一个
                if ((mVideoEvents.get(i).getEventType() != mVideoEvents.get(i + 1).getEventType()) &&
                        (mVideoEvents.get(i).getEndTimeMillis() > mVideoEvents.get(i + 1).getStartTimeMillis())) {
                    boolean first = VideoLineDateUtils.isInnerVideoArea(mVideoEvents.get(i), selectedTime);
                    boolean second = VideoLineDateUtils.isInnerVideoArea(mVideoEvents.get(i + 1), selectedTime);
                    if (first && second) {
                        return mVideoEvents.get(i + 1);
                    } else if (first) {
                        return mVideoEvents.get(i);
                    } else if (second) {
                        return mVideoEvents.get(i + 1);
                    }
                } else {
                    if (VideoLineDateUtils.isInnerVideoArea(mVideoEvents.get(i), selectedTime)) {
                        return mVideoEvents.get(i);
                    }
                }
            } else {
                // The last event has no successor to compare with, so it is tested alone.
                if (VideoLineDateUtils.isInnerVideoArea(mVideoEvents.get(i), selectedTime)) {
                    return mVideoEvents.get(i);
                }
            }
        }
        return null;
    }

    /**
     * 功能：根据指定的时间在视频线范围内寻找这个时间段的视频信息
     *
     * @param selectedTime 选择的时间（时间戳）
     * @return 对应的视频信息，若没有则为null
     */
    public static VideoInfo getVideoInfoBySelectedTime(long selectedTime, List<VideoInfo> mVideoInfos) {
        // Returns the first entry in list order whose inclusive range holds the time. Later
        // overlapping entries are never reached.
        if (mVideoInfos == null) {
            return null;
        }
        for (int i = 0; i < mVideoInfos.size(); i++) {
            if (VideoLineDateUtils.isInnerVideoArea(mVideoInfos.get(i), selectedTime)) {
                return mVideoInfos.get(i);
            }
        }
        return null;
    }

    /**
     * 功能：判断两个时间点是否都在录像的时间范围之内
     *
     * @return 两个时间点都在范围内返回true
     */
    public static boolean isContainTime(VideoInfo info, long time, long endTime) {
        // Both instants must lie in the same inclusive range. The range between them is not
        // checked.
        return (VideoLineDateUtils.isInnerVideoArea(info, time)
                && VideoLineDateUtils.isInnerVideoArea(info, endTime));
    }

    /**
     * 功能：判断时间是内部录像中的时间还是间隔中的时间
     *
     * @param info     VideoInfo的对象
     * @param selTimes 当前刻度所在的时间（时间戳）
     * @return true表示给定的时间 selTimes 属于录像的时间  false表示 selTimes属于间隔时间
     */
    public static boolean isInnerVideoArea(VideoInfo info, long selTimes) {
        // Both bounds are inclusive, and a null info throws NullPointerException.
        return selTimes >= info.getStartTimeMillis() && selTimes <= info.getEndTimeMillis();
    }

    /**
     * 功能：判断时间是否在视频事件的时间范围之内
     *
     * @param info     VideoEvent的对象
     * @param selTimes 当前刻度所在的时间（时间戳）
     * @return true 表示给定的时间 selTimes 在视频事件的时间范围之内   false表示不在
     */
    public static boolean isInnerVideoArea(VideoEvent info, long selTimes) {
        return selTimes >= info.getStartTimeMillis() && selTimes <= info.getEndTimeMillis();
    }

    /**
     * 功能：按给定的格式和时区将时间戳转换成字符串
     */
    @SuppressLint("SimpleDateFormat")
    public static String long2StringTime(long timeStamp, String pattern, TimeZone timeZone) {
        // The formatter uses the default locale. format receives the long as a Number, which
        // DateFormat treats as epoch milliseconds.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(timeZone);
        return sdf.format(timeStamp);
    }

    /**
     * 功能：日期字符串转成时间戳
     *
     * @param strTime 日期字符串
     * @return 时间戳
     */
    @SuppressLint("SimpleDateFormat")
    public static long string2LongTime(String strTime, String timePattern, TimeZone timeZone) {
        // The Calendar starts at the current instant. If parsing throws ParseException, the stack
        // trace is printed and that current instant is returned in place of a parsed value.
        Calendar c = Calendar.getInstance();
        try {
            @SuppressLint("SimpleDateFormat") DateFormat sf = new SimpleDateFormat(timePattern);
            sf.setTimeZone(timeZone);
            c.setTime(sf.parse(strTime));
            c.setTimeZone(timeZone);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return c.getTimeInMillis();
    }

    /**
     * 功能：按给定的格式将时间戳转换成GMT时区下的时间字符串
     *
     * @param timeStamp   时间戳
     * @param timePattern 时间的格式
     * @return 时间字符串
     */
    public static String long2StringTime(long timeStamp, String timePattern) {
        // Same as the three-argument form with the GMT zone.
        return long2StringTime(timeStamp, timePattern, mTimeZoneGMT);
    }

    /**
     * 功能：将时间转成时间戳
     *
     * @param time        带时间的格式化字符串
     * @param timePattern 时间的格式
     */
    public static long string2LongTime(String time, String timePattern) {
        // The string is read as GMT wall-clock time. For example, "yyyy-MM-dd HH:mm:ss" with
        // 08:00:00 gives an instant at 08:00 GMT.
        return string2LongTime(time, timePattern, mTimeZoneGMT);
    }
}
