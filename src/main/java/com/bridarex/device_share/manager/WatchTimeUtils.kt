/*
 * Decides whether a shared device may be viewed by parsing permission JSON into SetPermissionBean
 * and testing its watch-time string against a clock. The watch-time string is optional
 * comma-separated day names, a semicolon, then an H:mm-H:mm range. fetchPermission sends
 * DeviceShareApi results through rejectIfNotAllowed, which shows a toast and finishes the activity
 * when access is denied. checkWatchTime either reports true at once or starts a once-per-second
 * coroutine that advances the shared watchTime clock until the range is entered. Only one timer
 * job exists at a time, and stopTimer ends it.
 */
package com.bridarex.device_share.manager

import android.app.Activity
import android.content.Context
import share2.DeviceShareApi
import com.google.gson.Gson
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.net.NetUtils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device_share.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object WatchTimeUtils {
    /** The object itself, for the callers that reach it as WatchTimeUtils.instance. */
    val instance: WatchTimeUtils get() = this

    /**
     * Simulated clock in milliseconds, seeded by checkWatchTime from getServerTime and advanced
     * 1000 ms per timer tick.
     */
    private var watchTime = 0L
    /**
     * Holds the single running timer; startTimer cancels any earlier job before replacing it.
     */
    private var watchJob: Job? = null
    
    /**
     * Index + 1 gives the Calendar.DAY_OF_WEEK value (Sunday = 1), which is how isInWatchTime maps
     * day names to numbers.
     */
    private val weekDays = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

    fun fetchPermission(activity: Activity, imei: String?, slave: String?, onSuccess: (String, String, Int) -> Unit) {
        // Missing ids return without calling onSuccess at all.
        if (imei.isNullOrEmpty() || slave.isNullOrEmpty()) return
        DeviceShareApi.getDeviceSettings(imei, slave,
            { json -> handlePermissionJson(activity, onSuccess, json) },
            { handlePermissionFailure(onSuccess) }
        )
    }

    private fun handlePermissionJson(activity: Activity, onSuccess: (String, String, Int) -> Unit, json: String) {
        try {
            val bean = Gson().fromJson(json, SetPermissionBean::class.java)
            // A rejected bean has already finished the activity, so onSuccess is skipped.
            if (rejectIfNotAllowed(activity, bean)) return
            onSuccess(json, bean.watchtime, bean.isPrivate)
        } catch (e: Exception) {
            // Unparseable JSON still reports the raw text, with no watch time and isPrivate 1.
            onSuccess(json, "", 1)
        }
    }

    private fun handlePermissionFailure(onSuccess: (String, String, Int) -> Unit) {
        onSuccess("", "", 1)
    }

    private fun rejectIfNotAllowed(activity: Activity, bean: SetPermissionBean): Boolean {
        // Any non-zero video flag denies access regardless of the watch time.
        if (bean.video != 0) {
            ToastUtil.showDefault(activity, activity.resources.getString(R.string.share_accout_no_permission))
            ActivityNavigator.finishActivity(activity)
            return true
        }
        // An isPrivate value of 0 combined with a current time inside the watch range also denies
        // access.
        if (bean.isPrivate == 0 && isInWatchTime(getServerTime(), bean.watchtime)) {
            ToastUtil.showDefault(activity, activity.resources.getString(R.string.share_accout_no_permission))
            ActivityNavigator.finishActivity(activity)
            return true
        }
        return false
    }

    fun getServerTime(): Long {
        val currentTime = System.currentTimeMillis()
        val netTime = NetUtils.getCurrentNetworkTime()
        // Absolute gap between device and network time in seconds, reduced modulo 60.
        val offset = Math.abs((currentTime - netTime).toDouble()) / 1000 % 60
        if (offset < 60) {
            // When that gap is below 60, the device time is stored as the network time and
            // returned.
            NetUtils.saveNetworkTime(currentTime)
        } else if (netTime > 0L) {
            return netTime
        }
        return currentTime
    }

    /**
     * Reports isPrivate 1 with an empty range for null, empty or unparseable JSON; a watchtime
     * without '-' is passed on as empty.
     */
    fun parseWatchInfo(json: String?, onSuccess: (Int, String) -> Unit) {
        if (json.isNullOrEmpty()) {
            onSuccess(1, "")
            return
        }
        try {
            val bean = Gson().fromJson(json, SetPermissionBean::class.java)
            val watchtime = bean.watchtime
            val isPrivate = bean.isPrivate
            if (watchtime.isNullOrEmpty() || !watchtime.contains("-")) {
                onSuccess(isPrivate, "")
            } else {
                onSuccess(isPrivate, watchtime)
            }
        } catch (e: Exception) {
            onSuccess(1, "")
        }
    }

    fun formatTimeRange(context: Context, start: String?, end: String?): String {
        if (start.isNullOrEmpty() || end.isNullOrEmpty()) {
            // Without both ends, the default 21:00 to next-day 09:00 text is returned.
            return "21:00-${context.resources.getString(R.string.timer_next_day)}09:00"
        }
        val times = toMinutes(arrayOf(start, end))
        // Start not earlier than end means an overnight range, for example 22:00 (1320) and 06:00
        // (360) gives "22:00-" + next-day label + "06:00".
        return if (times[0] >= times[1]) {
            start + "-" + context.resources.getString(R.string.timer_next_day) + end
        } else {
            "$start-$end"
        }
    }

    /**
     * Returns the shared array itself, not a copy.
     */
    fun getWeekDays(): Array<String> = weekDays

    fun formatWeekDays(context: Context, value: String?): String {
        // Week days are left out of the formatted text
        return ""
    }

    /**
     * Expects the range part to contain '-'; otherwise times[1] does not exist and the call
     * throws.
     */
    fun formatWatchTimes(context: Context, watchTimes: String): String {
        val parts = if (watchTimes.contains(";")) {
            watchTimes.split(";".toRegex()).let { Pair(it[0], it[1]) }
        } else {
            Pair("", watchTimes)
        }
        val week = parts.first
        val rangePart = parts.second
        val times = rangePart.split("-".toRegex())
        return formatWeekDays(context, week) + formatTimeRange(context, times[0], times[1])
    }

    fun checkWatchTime(watchTimes: String?, onResult: (Boolean) -> Unit) {
        // Must be set before startTimer, because the timer advances this value instead of reading
        // the clock again.
        watchTime = getServerTime()
        if (isInWatchTime(watchTime, watchTimes)) {
            onResult(true)
        } else {
            startTimer(watchTimes, onResult)
        }
    }

    fun checkPermissionJson(json: String?, onResult: (Boolean) -> Unit) {
        try {
            val bean = Gson().fromJson(json, SetPermissionBean::class.java)
            // Only isPrivate 0 runs the time check; any other value, or a null bean that throws,
            // yields false.
            if (bean.isPrivate == 0) {
                val watchtime: String = bean.watchtime
                checkWatchTime(watchtime, onResult)
            } else {
                onResult.invoke(false)
            }
        } catch (e: Exception) {
            onResult.invoke(false)
        }
    }

    fun isInWatchTimeAt(targetDate: String, watchTimes: String?): Boolean {
        // SimpleDateFormat.parse throws ParseException on text that does not match the pattern.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(targetDate)
            ?: return false
        return isInWatchTime(date.time, watchTimes)
    }

    /**
     * @param watchTimes "周一,周二,周三,周四,周五,周六,周日;9:00-21:00"
     */
    fun isInWatchTime(currentTime: Long, watchTimes: String?): Boolean {
        if (watchTimes.isNullOrEmpty()) return false

        val parts = if (watchTimes.contains(";")) {
            watchTimes.split(";".toRegex()).let { Pair(it[0], it[1]) }
        } else {
            Pair("", watchTimes)
        }
        val week = parts.first
        val rangePart = parts.second
        if (!rangePart.contains("-")) return false

        val times = rangePart.split("-".toRegex())
        if (!times[0].contains(":") || !times[1].contains(":")) return false

        // An unknown day name gives indexOf -1, stored as 0, which matches no Calendar day.
        val weeks = mutableListOf<Int>()
        if (week.contains(",")) {
            week.split(",".toRegex()).forEach { day ->
                weeks.add(weekDays.indexOf(day) + 1)
            }
        } else if (week.isNotEmpty()) {
            weeks.add(weekDays.indexOf(week) + 1)
        } else {
            // With no day list, all seven days count.
            weeks.addAll(listOf(1, 2, 3, 4, 5, 6, 7))
        }

        val calendar = Calendar.getInstance()
        calendar.time = Date(currentTime)
        val currentWeekDay = calendar.get(Calendar.DAY_OF_WEEK)
        val weekTimes = toMinutes(arrayOf(times[0], times[1]))
        val currentTimes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        // Sunday (1) wraps to Saturday (7), so an overnight range from the previous day still
        // applies.
        val preWeekDay = if (currentWeekDay - 1 == 0) 7 else currentWeekDay - 1

        return if (weeks.contains(currentWeekDay)) {
            // Overnight range on a listed day: the evening part always counts, and the
            // early-morning part counts only if the previous day is listed too.
            if (weekTimes[0] >= weekTimes[1]) {
                if (weeks.contains(preWeekDay)) {
                    (currentTimes in 0..weekTimes[1]) || (weekTimes[0] <= currentTimes && currentTimes < 1441)
                } else {
                    weekTimes[0] <= currentTimes && currentTimes < 1441
                }
            } else {
                weekTimes[0] <= currentTimes && currentTimes <= weekTimes[1]
            }
        } else {
            // Not in today's week list, check if previous day extends into today
            if (weeks.contains(preWeekDay) && weekTimes[0] >= weekTimes[1]) {
                // For example "周一;22:00-06:00" on Tuesday at 03:00 gives 180, which falls in
                // 0..360, so the result is true.
                currentTimes in 0..weekTimes[1]
            } else {
                false
            }
        }
    }

    private fun toMinutes(times: Array<String>): Array<Int> {
        val minutes = Array(times.size) { 0 }
        var i = 0
        for (time in times) {
            val hm = time.split(":".toRegex())
            // "9:00" becomes 540; any part that is not digits makes toInt throw
            // NumberFormatException.
            val m = hm[0].toInt() * 60 + hm[1].toInt()
            minutes[i++] = m
        }
        return minutes
    }

    private fun startTimer(watchTimes: String?, onResult: (Boolean) -> Unit) {
        stopTimer()
        // Ticks on the main dispatcher, so onResult runs on the main thread.
        watchJob = MainScope().launch {
            while (isActive) {
                ensureActive()
                watchTime += 1000L
                if (isInWatchTime(watchTime, watchTimes)) {
                    // Cancelling its own job here makes the following delay throw
                    // CancellationException, so the loop ends after this single true result.
                    stopTimer()
                    onResult.invoke(true)
                }
                delay(1000L)
            }
        }
    }

    fun stopTimer() {
        watchJob?.cancel()
        watchJob = null
    }
}
