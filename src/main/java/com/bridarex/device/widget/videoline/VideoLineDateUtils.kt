/*
 * Date and time helpers for a video timeline: calendar fields, day start and end bounds and
 * formatted strings for a millisecond timestamp, plus lookup of the VideoInfo or VideoEvent whose
 * inclusive start–end range holds a selected time. Calendar fields and day bounds use the device's
 * default time zone, while the formatting helpers take a zone or fall back to the default one.
 */
package com.bridarex.device.widget.videoline

import android.annotation.SuppressLint
import com.bridarex.device.database.VideoEvent
import com.bridarex.device.database.VideoInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object VideoLineDateUtils {
    fun currentTimeMillis(): Long {
        return Calendar.getInstance().timeInMillis
    }
    // 获取当前是几月
    fun getMonth(date: Long): Int{
        val calendar = Calendar.getInstance()
        calendar.setTime(Date(date))
        // Calendar.MONTH is zero-based, so January returns 0.
        return calendar.get(Calendar.MONTH)
    }
    // 获取当前是几号
    fun getDay(date: Long):Int{
        val calendar = Calendar.getInstance()
        calendar.setTime(Date(date))
        return calendar.get(Calendar.DAY_OF_MONTH)
    }
    // 获取当前是哪一年
    fun getYear(date: Long):Int{
        val calendar = Calendar.getInstance()
        calendar.setTime(Date(date))
        return calendar.get(Calendar.YEAR)
    }

    fun getNowTime(timeZone: TimeZone): String {
        // The current instant is formatted in timeZone.
        val date = Date(currentTimeMillis())
        val format =
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault(Locale.Category.FORMAT))
        format.timeZone = timeZone
        return format.format(date)
    }

    fun currentTimeMillis(timeZone: TimeZone): Long {
        val calendar = Calendar.getInstance()
        calendar.timeZone = timeZone
        // timeInMillis is the same instant in every zone, so setting the zone does not change it;
        // the result is the current epoch time plus one hour while the zone is in daylight time,
        // for example 12:00 UTC becomes the value for 13:00 UTC.
        return if (isDaylight(timeZone, Date())) {
            calendar.timeInMillis + (60 * 60 * 1000)
        } else {
            calendar.timeInMillis
        }
    }



    /**
     * Any time in a day gives the same result, midnight of that day in the default zone.
     */
    fun getTodayStart(date: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.time = Date(date)
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.timeInMillis
    }

    fun getTodayEnd(todayStart: Long): Long {
        val start = getTodayStart(todayStart)
        // Start plus 86,400,000 minus 1,000 ms gives 23:59:59.000, one second before the next
        // day's start.
        return start + (24 * 60 * 60 * 1000) - 1000
    }

    fun long2StringTime(time: Long, format: String): String {
        val timeZone = TimeZone.getDefault()
        return long2StringTime(time, format, timeZone)
    }

    @SuppressLint("SimpleDateFormat")
    fun long2StringTime(time: Long, pattern: String?, timeZone: TimeZone): String {
        // A null pattern makes this constructor throw NullPointerException; format(Object) accepts
        // the Long as epoch milliseconds.
        val sdf = SimpleDateFormat(pattern)
        sdf.timeZone = timeZone
        return sdf.format(time)
    }

    // 是否在夏令时中
    private fun isDaylight(timeZone: TimeZone, date: Date): Boolean {
        // useDaylightTime tells whether the zone has daylight time at all, and inDaylightTime
        // whether the given date falls inside it.
        return timeZone.useDaylightTime() && timeZone.inDaylightTime(date)
    }

    private fun isInnerVideoArea(videoInfo: VideoInfo, time: Long): Boolean {
        val startTimeMillis = videoInfo.startTimeMillis
        val endTimeMillis = videoInfo.endTimeMillis
        // Both ends are inclusive, so a time equal to endTimeMillis still counts as inside.
        return time in startTimeMillis..endTimeMillis
    }

    private fun isInnerVideoArea(videoInfo: VideoEvent, time: Long): Boolean {
        val startTimeMillis = videoInfo.startTimeMillis
        val endTimeMillis = videoInfo.endTimeMillis
        return time in startTimeMillis..endTimeMillis
    }

    fun getVideoInfoBySelectedTime(
        time: Long,
        videoInfoList: List<VideoInfo>?
    ): VideoInfo? {
        // When ranges overlap, the first match in list order wins; a null list gives null.
        return videoInfoList?.firstOrNull { videoItem -> isInnerVideoArea(videoItem, time) }
    }

    fun getVideoEventBySelectedTime(
        time: Long,
        videoInfoList: List<VideoEvent>?
    ): VideoEvent? {
        if (videoInfoList == null) return null
        val filterIndex: MutableList<Int> = ArrayList()
        for (i in videoInfoList.indices) {
            val innerVideoArea = isInnerVideoArea(videoInfoList[i], time)
            if (innerVideoArea) {
                filterIndex.add(i)
            }
        }
        val videoInfo: VideoEvent?
        when (filterIndex.size) {
            0 -> {
                videoInfo = null
            }

            1 -> {
                videoInfo = videoInfoList[filterIndex[0]]
            }

            else -> {
                // Every candidate's range holds time, so its start is not after time and the
                // nearest start is the latest one; for example, at time 100 with starts 40 and 90
                // the offsets are 60 and 10, so the one starting at 90 is chosen, and on a tie the
                // earlier index stays because the test is strict.
                var offset = Long.MAX_VALUE
                var index = 0
                for (integer in filterIndex) {
                    val startTimeMillis = videoInfoList[integer].startTimeMillis
                    val abs = abs(time - startTimeMillis)
                    if (abs < offset) {
                        index = integer
                        offset = abs
                    }
                }
                videoInfo = videoInfoList[index]
            }
        }
        return videoInfo
    }

    fun getVideoIndexBySelectedTime(time: Long, videoInfoList: List<VideoInfo>?): Int {
        if (videoInfoList != null) {
            for ((index,videoInfo) in videoInfoList.withIndex()) {
                if (isInnerVideoArea(videoInfo, time)) {
                    return index
                }
            }
        }
        // A null list or no match also gives 0, the same as a match at the first index.
        return  0
    }
}
