/*
 * Static time helpers for the video timeline: reading calendar fields from millisecond values,
 * formatting and parsing dates, converting between half-hour scale positions and times, and
 * finding the segment or event that covers a selected time. Each field getter builds a fresh
 * Calendar in the device's default zone, so the same value can give different hours on devices in
 * different zones. The lookup methods scan lists in order and return a match or null. Their inputs
 * already carry the zone offset that VideoInfo and VideoEvent add in their constructors.
 */
package com.landador.obvera.view.videoline;

import android.annotation.SuppressLint;

import com.bridarex.device.database.EventType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class VideoLineDateUtils {

	/**
	 * 获取当前系统时间
	 * 
	 * @return currentTimeMillis
	 */
	public static long currentTimeMillis() {
		Calendar calendar = Calendar.getInstance();
		return calendar.getTimeInMillis();
	}

	/**
	 * 获取当前格林威治时间
	 * 
	 * @return currentTimeMillis
	 */
	public static long currentTimeMillisGMT() {

		Calendar calendar = Calendar.getInstance();
		TimeZone tz = TimeZone.getDefault();
		// Adds the default zone's offset at now, e.g. UTC+8 adds 28,800,000. While daylight time
		// is in effect that offset already includes the daylight saving.
		return calendar.getTimeInMillis()
				+ tz.getOffset(calendar.getTimeInMillis());
	}

	/**
	 * 
	 * 将时间转为yyyy-MM-dd的字符串日期
	 * 
	 * @param time
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getDateByCurrentTiem(long time) {
		// Formats in the default zone; DateFormat accepts the long because it is a Number.
		return new SimpleDateFormat("yyyy-MM-dd").format(time);
	}

	/**
	 * 
	 * 根据时间获取日
	 * 
	 * @param mills
	 */
	public static int getDay(long mills) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(mills));
		// DAY_OF_MONTH starts at 1.
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 根据时间获取时
	 * 
	 * @param currentTimeToGMT
	 * @return hourOfDay
	 */
	public static int getHour(long currentTimeToGMT) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(currentTimeToGMT));
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * 根据时间获时分秒毫秒
	 * 
	 * @param currentTimeToGMT
	 */
	public static int getHourMinuteSecondMillisecond(long currentTimeToGMT) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(currentTimeToGMT));
		// Milliseconds since local midnight: 13:05:07.250 gives 46,800,000 + 300,000 + 7,000 + 250
		// = 47,107,250. The largest result, 86,399,999, fits in an int.
		return calendar.get(Calendar.HOUR_OF_DAY) * 3600 * 1000
				+ calendar.get(Calendar.MINUTE) * 60 * 1000
				+ calendar.get(Calendar.SECOND) * 1000
				+ calendar.get(Calendar.MILLISECOND);
	}

	/**
	 * 将时间前后偏移半小时后取整点 yyyy-MM-dd HH:00:00，分钟为30时不做偏移
	 * 
	 * @param currentTimeToGMT
	 * @param fomat
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getMaxScaleTime(long currentTimeToGMT, String fomat) {
		// Minute above 30: the time moves forward half an hour and minutes, seconds and
		// milliseconds are cleared, so 10:45 becomes 11:15 and then 11:00, and 10:31 also gives
		// 11:00.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(currentTimeToGMT));
		if (calendar.get(Calendar.MINUTE) > 30) {
			calendar.setTime(new Date(currentTimeToGMT + 1800000L));
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
			calendar.set(Calendar.DATE, calendar.get(Calendar.DATE));
			calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			currentTimeToGMT = calendar.getTimeInMillis();
			return long2StringTime(currentTimeToGMT, fomat);
		}

		// Minute below 30: the time moves back half an hour before clearing, so 10:10 becomes 9:40
		// and then 9:00.
		if (calendar.get(Calendar.MINUTE) < 30) {
			calendar.setTime(new Date(currentTimeToGMT - 1800000L));
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
			calendar.set(Calendar.DATE, calendar.get(Calendar.DATE));
			calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			currentTimeToGMT = calendar.getTimeInMillis();
			return long2StringTime(currentTimeToGMT, fomat);
		}
		// At minute 30 exactly, the time is formatted unchanged, seconds included.
		return long2StringTime(currentTimeToGMT, fomat);
	}

	/**
	 * 获取毫秒
	 * 
	 * @param currentTimeToGMT
	 */
	public static int getMillisecond(long currentTimeToGMT) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(currentTimeToGMT));
		return calendar.get(Calendar.MILLISECOND);
	}

	/**
	 * 根据时间获取分
	 * 
	 * @param currentTimeToGMT
	 */
	public static int getMinute(long currentTimeToGMT) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(currentTimeToGMT));
		return calendar.get(Calendar.MINUTE);
	}

	/**
	 * 根据时间获分秒毫秒
	 * 
	 * @param currentTimeToGMT
	 */
	public static int getMinuteSecondMillisecond(long currentTimeToGMT) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(currentTimeToGMT));
		return calendar.get(Calendar.MINUTE) * 60 * 1000
				+ calendar.get(Calendar.SECOND) * 1000
				+ calendar.get(Calendar.MILLISECOND);
	}

	/**
	 * 获取月
	 * 
	 * @param currentTimeToGMT
	 */
	public static int getMonth(long currentTimeToGMT) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(currentTimeToGMT));
		// MONTH is zero-based: January gives 0.
		return calendar.get(Calendar.MONTH);
	}

	/**
	 * 返回当前日期 yyyy-MM-dd
	 * 
	 * @param timeZone
	 */
	public static String getNowTime(TimeZone timeZone) {
		// The current instant is formatted in timeZone.
		Date date = new Date(currentTimeMillis());
		// Only the formatter takes the given zone; the instant itself is the current time.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(timeZone);
		return format.format(date);
	}

	/**
	 * 获取当前刻度从左边向右数的个数（每个刻度半小时）
	 * 
	 * @param indexValue
	 * @param time
	 */
	public static float getScaleIndexByTime(long indexValue, long time) {
		// Fractional count of half-hour steps from indexValue to time, where 1.8E06 is 30 minutes
		// in milliseconds. A time 45 minutes after the origin gives 1.5, and a time before it
		// gives a negative value.
		return (time - indexValue) / 1.8E06F;
	}

	/**
	 * 获取当前刻度从左边向右数的值（每个刻度半小时）
	 * 
	 * @param indexValue
	 * @param scaleIndex
	 */
	public static long getScaleValueByScaleIndex(long indexValue, long scaleIndex) {
		// The inverse for whole steps: index 3 adds 5,400,000 ms to indexValue.
		return indexValue + scaleIndex * 1800000L;
	}

	/**
	 * 获取秒
	 * 
	 * @param currentTimeToGMT
	 */
	public static int getSecond(long currentTimeToGMT) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(currentTimeToGMT));
		return calendar.get(Calendar.SECOND);
	}

	/**
	 * 根据时间获秒、毫秒
	 * 
	 * @param currentTimeToGMT
	 */
	public static int getSecondMillisecond(long currentTimeToGMT) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(currentTimeToGMT));
		return calendar.get(Calendar.SECOND) * 1000
				+ calendar.get(Calendar.MILLISECOND);
	}

	/**
	 * 得到 几时:几分
	 * */
	public static String getTimeByCurrentHours(int value) {
		// Treats value as a count of 10-second units: 400 gives 4,000 s, or 66 whole minutes, and
		// shows "01:06". Hours of 24 or more wrap, so 8,640 gives "00:00".
		int all_min = value * 10 / 60;
		int minute = all_min % 60;
		int hour = all_min / 60;
		if (hour >= 24) {
			hour = hour % 24;
		}
		String rs_hour = hour < 10 ? ("0" + hour) : ("" + hour);
		String rs_minute = minute < 10 ? ("0" + minute) : ("" + minute);
		return rs_hour + ":" + rs_minute;
	}

	/**
	 * 得到 几时:几分
	 * */
	public static String getTimeByCurrentSecond(int value) {
		// Treats value as a count of seconds and drops the leftover seconds: 3,725 gives 62
		// minutes and shows "01:02".
		int all_min = value / 60;
		int minute = all_min % 60;
		int hour = all_min / 60;
		if (hour >= 24) {
			hour = hour % 24;
		}
		String rs_hour = hour < 10 ? ("0" + hour) : ("" + hour);
		String rs_minute = minute < 10 ? ("0" + minute) : ("" + minute);
		return rs_hour + ":" + rs_minute;
	}

	/**
	 * 获得指定时间 当天的 结束时间
	 * 
	 * @param oneDayStartTime
	 */
	public static long getTodayEnd(long oneDayStartTime) {
		// 86,399,000 is one second short of 24 hours, so on a 24-hour day the result is
		// 23:59:59.000 of that day.
		return getTodayStart(oneDayStartTime) + 86399000;
	}

	/**
	 * 
	 * 获得指定时间 当天的 开始时间
	 * 
	 * @param oneDayStartTime
	 */
	public static long getTodayStart(long oneDayStartTime) {
		// Clears the time of day in the default zone and keeps the date.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(oneDayStartTime));
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * 根据 传入的时间 点 显示其在 videoTimes 中的事件
	 * 
	 * @param currentTimeToGMT
	 * @param videoTimes
	 * @return VideoEvent
	 */
	public static VideoEvent getVideoEventBySelectedTime(
			long currentTimeToGMT, List<VideoEvent> videoTimes) {
		// A null list gives null; an empty list also falls through to null.
		if (videoTimes == null) {
			return null;
		}
		// Only adjacent pairs are compared, so the list order decides which overlaps get the
		// special rule. Example: a motion event from 10:00 to 10:05 and a sound event from 10:04
		// to 10:08; at 10:04:30 both contain the time and the later one is returned.
		for (int i = 0; i < videoTimes.size(); i++) {
			// 当后一段 越过 前一段的结束时间时 并且 前一段的 事件类型与后一段不相同时
			if (i < videoTimes.size() - 1
					&& videoTimes.get(i).getEventType() != videoTimes
							.get(i + 1).getEventType()
					&& videoTimes.get(i).getEndTimeMillis() > videoTimes.get(
							i + 1).getStartTimeMillis()) {

				boolean isareaA = isInnerVideoArea(videoTimes.get(i),
						currentTimeToGMT);
				boolean isareaB = isInnerVideoArea(videoTimes.get(i + 1),
						currentTimeToGMT);

				// Inside both events, the later one wins; inside one, that one is returned; inside
				// neither, the loop moves on to test the next event.
				if (isareaA && isareaB) {
					return videoTimes.get(i + 1);
				} else if (isareaA) {
					return videoTimes.get(i);
				} else if (isareaB) {
					return videoTimes.get(i + 1);
				} else {
					continue;
				}
			} else {
				// This path covers the last element, same-type neighbours and neighbours that do
				// not overlap.
				if (isInnerVideoArea(videoTimes.get(i), currentTimeToGMT)) {
					return videoTimes.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * 根据 传入的时间 点 显示其在 videoTimes 中的视频段
	 * 
	 * @param currentTimeToGMT
	 * @param videoTimes
	 * @return VideoInfo
	 */
	public static VideoInfo getVideoInfoBySelectedTime(long currentTimeToGMT,
			List<VideoInfo> videoTimes) {
		if (videoTimes == null) {
			return null;
		}
		// Returns the first segment in list order whose closed range holds the time.
		for (int i = 0; i < videoTimes.size(); i++) {

			boolean isIn = isInnerVideoArea(videoTimes.get(i), currentTimeToGMT);

			if (isIn) {
				return videoTimes.get(i);
			}
		}
		return null;
	}

	/**
	 * 根据时间获取年
	 * 
	 * @param currentTimeToGMT
	 */
	public static int getYear(long currentTimeToGMT) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(currentTimeToGMT));
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * 判断一个时间周期是否包含某个时间周期
	 * 
	 * @param videoInfo
	 * @param min
	 * @param max
	 */
	public static boolean isContainTime(VideoInfo videoInfo, long min, long max) {

		// With min not above max, both ends inside one contiguous segment means the whole span
		// lies inside it.
		boolean isareaA = isInnerVideoArea(videoInfo, min);
		boolean isareaB = isInnerVideoArea(videoInfo, max);

		if (isareaA && isareaB) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 是否为夏令时
	 * 
	 * @param timeZone
	 * @param currentTimeMill
	 */
	private static boolean isDaylight(TimeZone timeZone, Date currentTimeMill) {
		if (timeZone.useDaylightTime() && timeZone.inDaylightTime(currentTimeMill)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断时间是否在一个时间范围内
	 * 
	 * @param time
	 * @param min
	 * @param max
	 */
	public static boolean isInnerItemArea(long time, long min, long max) {
		// The range is closed, so both min and max count as inside.
		if (time >= min && time <= max) {
			return true;
		}
		return false;
	}

	/**
	 * 判断时间是否在事件的时间范围内
	 * 
	 * @param videoInfo
	 * @param time
	 */
	public static boolean isInnerVideoArea(VideoEvent videoInfo, long time) {
		if (time >= videoInfo.getStartTimeMillis()
				&& time <= videoInfo.getEndTimeMillis()) {
			return true;
		}
		return false;
	}

	/**
	 * 判断时间是否在事件开始后的5秒内
	 * 
	 * @param videoInfo
	 * @param time
	 */
	public static boolean isInnerVideoAreaTwo(VideoEvent videoInfo, long time) {
		// The window runs from the start to 5,000 ms later, both ends inclusive, whatever the
		// event's end time is.
		if (time >= videoInfo.getStartTimeMillis()
				&& time <= videoInfo.getStartTimeMillis() + 5000) {
			return true;
		}
		return false;
	}

	/**
	 * 按默认时区 进行时间转换
	 * 
	 * @param lTime
	 * @param formatType
	 */
	public static String long2StringTime(long lTime, String formatType) {
		return long2StringTime(lTime, formatType, TimeZone.getDefault());
	}

	/**
	 * 将字符串转为时间戳
	 * 
	 * @param time
	 * @param format
	 */
	public static long string2LongTime(String time, String format) {
		return string2LongTime(time, format, TimeZone.getDefault());
	}

	/**
	 * 判断时间是否在视频段的时间范围内
	 * 
	 * @param videoInfo
	 * @param time
	 */
	public static boolean isInnerVideoArea(VideoInfo videoInfo, long time) {
		if (time >= videoInfo.getStartTimeMillis()
				&& time <= videoInfo.getEndTimeMillis()) {
			return true;
		}
		return false;
	}

	/**
	 * 根据传入的时区 进行时间转换
	 * 
	 * @param lTime
	 * @param formatType
	 * @param timeZone
	 */
	@SuppressLint("SimpleDateFormat")
	public static String long2StringTime(long lTime, String formatType,
			TimeZone timeZone) {
		// Builds a new formatter for each call; an invalid pattern throws
		// IllegalArgumentException.
		SimpleDateFormat formatter = new SimpleDateFormat(formatType);
		formatter.setTimeZone(timeZone);
		return formatter.format(lTime);
	}

	/**
	 * 将字符串转为时间戳
	 * 
	 * @param time
	 * @param format
	 * @param timeZone
	 */
	@SuppressLint("SimpleDateFormat")
	public static long string2LongTime(String time, String format, TimeZone timeZone) {
		// If parsing fails, the stack trace is printed and the calendar still holds its initial
		// value, the current time, which is then returned.
		Calendar calendar = Calendar.getInstance();
		try {
			DateFormat dateFormat = new SimpleDateFormat(format);
			dateFormat.setTimeZone(timeZone);
			calendar.setTime(dateFormat.parse(time));
			// Setting the zone after setTime leaves the instant, and so the returned milliseconds,
			// unchanged.
			calendar.setTimeZone(timeZone);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return calendar.getTimeInMillis();
	}

	/**
	 * 获取当前系统时间
	 * 
	 * @return currentTimeMillis
	 */
	public static long currentTimeMillis(TimeZone timeZone) {
		// Changing the calendar's zone does not change getTimeInMillis, so the result is the
		// current instant plus 3,600,000 ms while the given zone is in daylight time now.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(timeZone);
		if (isDaylight(timeZone, new Date())) {
			return calendar.getTimeInMillis() + 3600000;
		} else {
			return calendar.getTimeInMillis();
		}
	}
}
