/*
 * Runs as a foreground service that holds the state of one home-screen widget and redraws every
 * widget instance from that state. The widget has sections for breastfeeding, bottle feeding,
 * complementary food, diapers, height and weight, plus three remark sections. Intents sent to
 * onStartCommand do one of two things. Some pull the latest records and the day's statistics over
 * the network, overwrite the fields and redraw. Others edit the in-memory selections or submit a
 * record; a successful submission triggers another pull. The fields are shared by main-thread
 * command handling and IO coroutines, and every change ends in updateWidget, which rebuilds the
 * whole RemoteViews from them. A breastfeeding session is timed with elapsedRealtime across the
 * left and right sides.
 */
package com.bridarex.widget.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.SpUtils
import com.bridarex.feed_diary.data.EventDetailData
import com.bridarex.feed_diary.data.EventStatisticsData
import com.bridarex.feed_diary.data.StatisticsData
import com.bridarex.widget.R
import com.bridarex.widget.bean.LatestByTypeBean
import com.bridarex.widget.data.BaseData
import com.bridarex.widget.provider.NavigationWidget
import com.bridarex.widget.work.WidgetDataFetcher
import com.bridarex.widget.work.WidgetSubmitter
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 统一小组件服务 - 展示所有类型的喂养记录
 */
class UnifiedWidgetService : Service() {

    /**
     * Every network fetch and submission runs in this scope on the IO dispatcher. SupervisorJob
     * keeps one failed child from cancelling the others. onDestroy cancels the whole scope,
     * including requests still in flight.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Left-side timing state: a running flag, the milliseconds gathered over finished stretches,
     * and the elapsedRealtime at which the current stretch began (0 when not running). While
     * running, the shown total is leftElapsed plus now minus leftStart.
     */
    private var leftRunning = false
    private var leftElapsed = 0L
    private var leftStart = 0L

    /**
     * Right-side counterpart of the left fields. toggleLeft and toggleRight keep at most one side
     * running by first folding the other side's stretch into its elapsed total.
     */
    private var rightRunning = false
    private var rightElapsed = 0L
    private var rightStart = 0L

    /**
     * Day totals from the statistics call. breastTotalMs receives the day's minutes times 60, and
     * formatBreastSummary divides by 60 to get the minutes back, so 75 minutes is stored as 4500.
     */
    private var breastCount = 0
    private var breastTotalMs = 0L
    private var breastLabel: String = ""

    /**
     * breastStartLabel is the HH:mm at which the current session started. On the widget it takes
     * precedence over breastLabel, the HH:mm of the latest server record.
     */
    private var breastStartLabel: String = ""
    private var breastActive = false
    private var breastPending = false

    /**
     * breastLastTime is the epoch-millisecond start of the latest breastfeeding record. Its
     * time-ago text shows only while breastCountdownActive is true, and that flag also stops
     * cancelCountdownJob from cancelling the periodic redraw.
     */
    private var breastLastTime: Long = 0L
    private var breastCountdownActive = false
    private var breastTime: String = ""
    /**
     * The timer job adds 1 each second to the counter of the running side, and toggles that side
     * off once the two counters together reach 5400.
     */
    private var leftMinutes: Int = 0
    private var rightMinutes: Int = 0
    private var countdownJob: Job? = null
    private var timerJob: Job? = null

    /**
     * bottleType is "请选择" until a type is chosen or loaded, then "奶粉" or "母乳". bottleMl is the
     * amount to submit, moved in 5 ml steps from the widget.
     */
    private var bottleType: String = "请选择"
    private var bottleMl: Int = 0


    private var bottleTotal: Int = 0
    private var bottleCount: Int = 0

    /**
     * Epoch milliseconds from the bottle record's createTime. applyEventList compares against it
     * to keep the newer of the two bottle record types.
     */
    private var bottleLastTime: Long = 0L

    private var bottleFlag = false

    private var bottleTime: String = ""

    private var foodType: String = "请选择"

    private var foodCount: Int = 0

    private var foodTime: String = ""
    private var foodLastTime: Long = 0L
    private var foodStarted = false

    /**
     * diapersMain decides which of the two sub-values apply. The sub-values start at the defaults
     * that clearState and resetAllData restore.
     */
    private var diapersMain: String = "请选择"
    private var diapersSub1: String = "正常"
    private var diapersSub2: String = "黄色"

    private var diapersCount: Int = 0

    private var diapersTime: String = ""

    private var diapersLastTime: Long = 0L

    private var diapersFlag = false
    /**
     * These defaults equal the lower bounds checked by decreaseHeight and decreaseWeight.
     */
    private var heightCm: Double = 45.0
    private var weightKg: Double = 2.0

    private var heightTime: String = ""

    /**
     * Each remark section shows its time only when its remarks text is non-empty.
     */
    private var outdoorTime: String = ""

    private var outdoorRemarks: String = ""

    private var parentingTime: String = ""

    private var parentingRemarks: String = ""

    private var customTime: String = ""

    private var customRemarks: String = ""

    /**
     * The channel is created before the notification that uses it is posted. runCatching swallows
     * a failure of startForeground, so a refused foreground start does not abort onCreate and
     * resetAllData still draws the default widget. API 34 and above pass the data-sync type
     * explicitly.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(2001, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(2001, buildNotification())
            }
        }
        resetAllData()
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Cancels the redraw job directly, bypassing the breastCountdownActive guard in
        // cancelCountdownJob. scope.cancel then stops the timer and any fetch or submission still
        // running.
        countdownJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A null action arrives when the system restarts the sticky service without an intent, and it
     * is handled as a refresh. Every command, whatever its action, ends with scheduleStopCheck.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            null -> refreshFromServer()
            // ========== 数据刷新 ==========
            "com.bridarex.widget.ACTION_REFRESH_WIDGET" -> refreshFromServer()
            "com.bridarex.widget.ACTION_SYNC_FEED_LIST" -> {
                // The sync action carries the latest-records JSON. An empty extra still fetches
                // the statistics. A parsed response with null data skips both the list and the
                // statistics, so the widget stays as it was.
                val json = intent?.getStringExtra("feed_list_json")
                var shouldSyncStats = true
                if (!json.isNullOrEmpty()) {
                    val response = Gson().fromJson(json, LatestByTypeBean::class.java)
                    val list = response.data
                    if (list == null) {
                        shouldSyncStats = false
                    } else {
                        applyEventList(list)
                    }
                }
                if (shouldSyncStats) {
                    // Launched after applyEventList has already run synchronously, so the
                    // statistics overwrite the totals that clearState zeroed.
                    fetchAndSyncDailyStatistics(DateTimeHelper.getTodayDate())
                }
            }
            // ========== 数据重置 ==========
            "com.bridarex.widget.RESET_DATA" -> resetAllData()
            // ========== 喂奶小组件交互 ==========
            "com.bridarex.widget.ACTION_BREAST_SUBMIT" -> submitBreast()
            "com.bridarex.widget.ACTION_TOGGLE_LEFT" -> toggleLeft()
            "com.bridarex.widget.ACTION_TOGGLE_RIGHT" -> toggleRight()
            "com.bridarex.widget.ACTION_BOTTLE_SUBMIT" -> submitBottle()
            "com.bridarex.widget.ACTION_BOTTLE_INCREASE" -> increaseBottle()
            "com.bridarex.widget.ACTION_BOTTLE_DECREASE" -> decreaseBottle()
            "com.bridarex.widget.ACTION_BOTTLE_CHANGE_TYPE" -> toggleBottleType()
            "com.bridarex.widget.ACTION_RESET_LEFT" -> resetLeft()
            "com.bridarex.widget.ACTION_RESET_RIGHT" -> resetRight()
            // ========== 纸尿裤小组件交互 ==========
            "com.bridarex.widget.ACTION_DIAPERS_SUBMIT" -> submitDiaper()
            "com.bridarex.widget.ACTION_CHANGE_DIAPERS_MAIN" -> cycleDiaperMain()
            "com.bridarex.widget.ACTION_CHANGE_DIAPERS_SUB1" -> cycleDiaperSub1()
            "com.bridarex.widget.ACTION_CHANGE_DIAPERS_SUB2" -> cycleDiaperSub2()
            // ========== 辅食小组件交互 ==========
            "com.bridarex.widget.ACTION_FOOD_SUBMIT" -> submitFood()
            "com.bridarex.widget.ACTION_CHANGE_FOOD" -> cycleFood()
            // ========== 身高体重小组件交互 ==========
            "com.bridarex.widget.ACTION_HEIGHT_SUBMIT" -> submitHeight()
            "com.bridarex.widget.ACTION_HEIGHT_DECREASE" -> decreaseHeight()
            "com.bridarex.widget.ACTION_HEIGHT_INCREASE" -> increaseHeight()
            "com.bridarex.widget.ACTION_WEIGHT_DECREASE" -> decreaseWeight()
            "com.bridarex.widget.ACTION_WEIGHT_INCREASE" -> increaseWeight()
        }
        // ========== 无任务时延迟停止服务 ==========
        scheduleStopCheck()
        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-action branch above.
        return START_STICKY
    }

    /**
     * The channel id must match the one passed in buildNotification. Low importance with no badge
     * keeps the ongoing notification quiet.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            "unified_widget_channel",
            "宝宝记录服务",
            NotificationManager.IMPORTANCE_LOW
        )
        channel.setShowBadge(false)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        return NotificationCompat.Builder(this, "unified_widget_channel")
            .setContentTitle("宝宝记录助手")
            .setContentText("萌芽宝贝组件服务运行中")
            .setSmallIcon(R.mipmap.notify_icon)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * 无需继续运行时，30 秒后再次检查，仍无需运行则停止服务
     */
    private fun scheduleStopCheck() {
        // Returns at once while a session or countdown still needs the service. Otherwise it
        // checks again 30 s later on the main looper, so a command arriving in between that starts
        // a session keeps the service alive. Each command posts its own delayed check.
        if (shouldKeepRunning()) return
        Handler(mainLooper).postDelayed({
            if (!shouldKeepRunning()) stopSelf()
        }, 30000L)
    }

    /**
     * stopCountdownAndUpdate, cancelCountdownAndUpdate and stopFoodCountdownAndUpdate all do the
     * same thing: cancel the redraw job unless the breast countdown is active, then redraw.
     */
    private fun stopCountdownAndUpdate() {
        cancelCountdownJob()
        updateWidget()
    }

    /**
     * Turns off the breast time-ago display. With the flag now false, cancelCountdownJob can
     * actually cancel the redraw job. When the countdown is already off, it returns without
     * redrawing.
     */
    private fun clearBreastCountdown() {
        if (!breastCountdownActive) {
            return
        }
        breastCountdownActive = false
        cancelCountdownJob()
        updateWidget()
    }

    private fun cancelCountdownAndUpdate() {
        cancelCountdownJob()
        updateWidget()
    }

    private fun stopFoodCountdownAndUpdate() {
        cancelCountdownJob()
        updateWidget()
    }

    /**
     * Only one redraw job runs at a time; a call while it is active returns. The job redraws every
     * 30 seconds so the time-ago texts advance, with the first redraw 30 s after it starts. It
     * ends at the first tick on which breastCountdownActive is false and clears countdownJob, so a
     * later call can start a new one.
     */
    private fun startCountdownUpdater() {
        if (countdownJob?.isActive == true) {
            return
        }
        countdownJob = scope.launch {
            while (true) {
                delay(30.seconds)
                if (!breastCountdownActive) {
                    break
                }
                updateWidget()
            }
            countdownJob?.cancel()
            countdownJob = null
        }
    }

    /**
     * Replaces any previous timer, so the timer only follows the side started last. Each loop
     * first checks the limit, then waits one second and adds 1 to that side's counter. When the
     * sum reaches 5400, it calls the same toggle on the main thread, which stops the side and
     * cancels this job.
     */
    private fun startTimer(isLeft: Boolean) {
        cancelTimerJob()
        timerJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                if (leftMinutes + rightMinutes >= 5400) {
                    withContext(Dispatchers.Main) {
                        if (isLeft) {
                            toggleLeft()
                        } else {
                            toggleRight()
                        }
                    }
                    cancelTimerJob()
                }
                delay(1.seconds)
                if (isLeft) {
                    leftMinutes += 1
                } else {
                    rightMinutes += 1
                }
            }
        }
    }

    /**
     * This is a no-op while the breast countdown is active. Callers that must stop the redraw
     * therefore clear the flag first, as resetAllData and clearBreastCountdown do.
     */
    private fun cancelCountdownJob() {
        if (breastCountdownActive) {
            return
        }
        countdownJob?.cancel()
        countdownJob = null
    }

    private fun cancelTimerJob() {
        timerJob?.cancel()
        timerJob = null
    }

    /**
     * Resets everything to defaults, including an in-progress breast session, then redraws. The
     * countdown flag is cleared before cancelCountdownJob so the guard there does not keep the job
     * alive.
     */
    private fun resetAllData() {
        breastCountdownActive = false
        cancelCountdownJob()
        leftRunning = false
        rightRunning = false
        leftElapsed = 0L
        rightElapsed = 0L
        leftStart = 0L
        rightStart = 0L
        breastCount = 0
        breastTotalMs = 0L
        breastLabel = ""
        breastStartLabel = ""
        breastActive = false
        breastPending = false
        breastCountdownActive = false
        breastLastTime = 0L
        leftMinutes = 0
        rightMinutes = 0
        bottleType = "请选择"
        bottleMl = 0
        bottleTotal = 0
        bottleCount = 0
        bottleTime = ""
        bottleFlag = false
        bottleLastTime = 0L
        foodType = "请选择"
        foodCount = 0
        foodTime = ""
        foodStarted = false
        foodLastTime = 0L
        diapersMain = "请选择"
        diapersSub1 = "正常"
        diapersSub2 = "黄色"
        diapersCount = 0
        diapersTime = ""
        diapersFlag = false
        diapersLastTime = 0L
        heightCm = 45.0
        weightKg = 2.0
        heightTime = ""
        outdoorTime = ""
        outdoorRemarks = ""
        parentingTime = ""
        parentingRemarks = ""
        customTime = ""
        customRemarks = ""
        updateWidget()
    }

    /**
     * Like resetAllData, but when isTiming is true it keeps the unsubmitted breast session: side
     * flags, elapsed totals, start label and timer counters. Day totals, the countdown flag and
     * every other section are always reset. It neither redraws nor cancels the countdown job;
     * applyEventList redraws after refilling the fields.
     */
    private fun clearState() {
        val keepSession = isTiming()
        if (!keepSession) {
            leftRunning = false
            leftElapsed = 0L
            leftStart = 0L
            rightRunning = false
            rightElapsed = 0L
            rightStart = 0L
        }
        breastCount = 0
        breastTotalMs = 0L
        if (!keepSession) {
            breastStartLabel = ""
            breastActive = false
            breastPending = false
        }
        breastCountdownActive = false
        breastLastTime = 0L
        breastTime = ""
        if (!keepSession) {
            leftMinutes = 0
            rightMinutes = 0
        }
        bottleType = "请选择"
        bottleMl = 0
        bottleTotal = 0
        bottleCount = 0
        bottleTime = ""
        bottleFlag = false
        bottleLastTime = 0L
        foodType = "请选择"
        foodCount = 0
        foodTime = ""
        foodStarted = false
        foodLastTime = 0L
        diapersMain = "请选择"
        diapersSub1 = "正常"
        diapersSub2 = "黄色"
        diapersCount = 0
        diapersTime = ""
        diapersFlag = false
        diapersLastTime = 0L
        heightCm = 45.0
        weightKg = 2.0
        heightTime = ""
        outdoorTime = ""
        outdoorRemarks = ""
        parentingTime = ""
        parentingRemarks = ""
        customTime = ""
        customRemarks = ""
    }

    /**
     * 从服务端拉取各类型最新记录并刷新小组件
     */
    private fun refreshFromServer() {
        // The list is fetched on IO and redraws the widget; the statistics are fetched after it,
        // since applying the list clears the day's totals.
        scope.launch {
            // Both ids come from shared preferences. If either is missing the whole refresh is
            // skipped, statistics included.
            val userId = SpUtils.getString(this@UnifiedWidgetService, "USERUID")
            val babyId = SpUtils.getString(this@UnifiedWidgetService, "selected_baby_id")
            if (userId.isNullOrEmpty() || babyId.isNullOrEmpty()) {
                return@launch
            }
            // An empty response, or one with null data, leaves the fields untouched, but the
            // statistics are still fetched below.
            val json = WidgetDataFetcher.fetchLatestRecords(userId, babyId)
            if (!json.isNullOrEmpty()) {
                Gson().fromJson(json, LatestByTypeBean::class.java).data?.let { applyEventList(it) }
            }
            // 再从统计 API 获取当天汇总数据
            fetchAndSyncDailyStatistics(DateTimeHelper.getTodayDate())
        }
    }

    /**
     * 从统计数据 API 获取当天各类型统计并同步到 Widget
     */
    private fun fetchAndSyncDailyStatistics(targetDate: String) {
        // Runs as its own coroutine. When called from refreshFromServer, it therefore starts after
        // the list has been applied.
        scope.launch {
            val userId = SpUtils.getString(this@UnifiedWidgetService, "USERUID")
            val babyId = SpUtils.getString(this@UnifiedWidgetService, "selected_baby_id")
            if (userId.isNullOrEmpty() || babyId.isNullOrEmpty()) {
                return@launch
            }
            // Both callers pass DateTimeHelper.getTodayDate. An empty response ends here without
            // changing the widget.
            val json = WidgetDataFetcher.fetchDailyStatistics(userId, babyId, targetDate)
            if (json.isNullOrEmpty()) return@launch
            parseAndSyncDailyStatistics(json)
        }
    }

    /**
     * 解析统计数据 API 的 JSON 响应并同步到 Widget
     */
    private fun parseAndSyncDailyStatistics(json: String) {
        // Any is_success other than 1 leaves the current totals in place.
        val response = Gson().fromJson(json, EventStatisticsData::class.java)
        if (response.is_success != 1) {
            return
        }
        applyStatistics(response.data)
    }

    /**
     * 用当天统计数据更新喂奶时长、奶瓶总量及各类次数
     */
    private fun applyStatistics(list: List<StatisticsData>) {
        // An empty list keeps the current totals, which after applyEventList are the zeros set by
        // clearState.
        if (list.isEmpty()) {
            return
        }
        var breastMinutes = 0
        var breastTimes = 0
        var bottleMlSum = 0
        var bottleTimes = 0
        var foodTimes = 0
        var diaperTimes = 0
        // Breastfeeding, diaper and food entries overwrite, so the last entry of each type wins.
        // The two bottle types add together. Example: Powderedmilk with value 120 and number 2,
        // plus Bottlefeeding with value 90 and number 1, give bottleTotal 210 and bottleCount 3,
        // shown as "3次/210ml".
        for (item in list) {
            when (item.type) {
                "Breastfeeding" -> {
                    breastMinutes = item.value
                    breastTimes = item.number
                }
                "Powderedmilk", "Bottlefeeding" -> {
                    bottleMlSum += item.value
                    bottleTimes += item.number
                }
                "Diapers" -> diaperTimes = item.number
                "Complementaryfood" -> foodTimes = item.number
            }
        }
        // Stored as minutes times 60; formatBreastSummary does the reverse step.
        breastTotalMs = breastMinutes * 60L
        breastCount = breastTimes
        bottleTotal = bottleMlSum
        bottleCount = bottleTimes
        foodCount = foodTimes
        diapersCount = diaperTimes
        updateWidget()
    }

    /**
     * Fills each section from the latest record of its type and redraws once at the end. Start
     * times are parsed as "yyyy-MM-dd HH:mm" in the default time zone into epoch milliseconds for
     * the time-ago texts. A parse failure inside runCatching leaves that field at its cleared
     * value. Types not listed in the when are ignored.
     */
    private fun applyEventList(list: List<EventDetailData>) {
        // Every field except an unsubmitted breast session is reset first, so a type missing from
        // the list goes back to its default display.
        clearState()
        if (list.isEmpty()) {
            updateWidget()
            return
        }
        for (event in list) {
            // A startTime whose clock part is 08:30 yields the label "08:30".
            val timeLabel = DateTimeHelper.reformatDate(
                event.startTime,
                "yyyy-MM-dd HH:mm",
                "HH:mm"
            )
            when (event.type) {
                "Breastfeeding" -> {
                    breastLabel = timeLabel
                    runCatching {
                        val startTime = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                            .parse(event.startTime)?.time ?: 0L
                        // Only a breast record with a parsable start time turns the countdown on.
                        // That flag is also what keeps the redraw job running past its first tick.
                        if (startTime > 0L) {
                            breastLastTime = startTime
                            breastCountdownActive = true
                            startCountdownUpdater()
                        }
                    }
                }
                "Powderedmilk" -> {
                    runCatching {
                        // Bottle records are timed by createTime with a numeric zone offset,
                        // converted to an instant. clearState set bottleLastTime to 0, so the
                        // first parsable bottle record is always taken. A later one replaces it
                        // only if it was created afterwards.
                        val recordMs = OffsetDateTime.parse(event.createTime, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"))
                            .toInstant()
                            .toEpochMilli()
                        if (recordMs > bottleLastTime) {
                            // A non-numeric value becomes 0, which leaves the add icon disabled in
                            // updateBottleViews.
                            bottleMl = event.value.toIntOrNull() ?: 0
                            bottleType = "奶粉"
                            bottleTime = timeLabel
                            bottleLastTime = recordMs
                            startCountdownUpdater()
                        }
                    }
                }
                "Heightweight" -> {
                    // A value that does not parse keeps the current number, which after clearState
                    // is the default 45.0 or 2.0.
                    heightCm = event.height.toDoubleOrNull() ?: heightCm
                    weightKg = event.weight.toDoubleOrNull() ?: weightKg
                    heightTime = timeLabel
                }
                "Diapers" -> {
                    // diapersMain takes the server value as it is. For "嘘嘘+臭臭", sub2 is forced to
                    // "正常". For main values not listed here, the sub fields keep their cleared
                    // defaults.
                    diapersMain = event.diapersState
                    when (diapersMain) {
                        "嘘嘘+臭臭" -> {
                            diapersSub1 = event.shape
                            diapersSub2 = "正常"
                        }
                        "嘘嘘" -> {
                            diapersSub1 = event.urinationColor
                        }
                        "臭臭" -> {
                            diapersSub1 = event.shape
                            diapersSub2 = event.shitColor
                        }
                    }
                    diapersTime = timeLabel
                    // A missing number counts as 0.
                    diapersCount = (event.number ?: "0").toInt()
                    runCatching {
                        val startTime = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                            .parse(event.startTime)?.time ?: 0L
                        if (startTime > 0L) {
                            diapersLastTime = startTime
                            startCountdownUpdater()
                        }
                    }
                }
                "Complementaryfood" -> {
                    // A null babyFood keeps "请选择", so food submission stays disabled until a type
                    // is chosen.
                    foodType = event.babyFood ?: foodType
                    foodTime = timeLabel
                    foodCount = (event.number ?: "0").toInt()
                    runCatching {
                        val startTime = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                            .parse(event.startTime)?.time ?: 0L
                        if (startTime > 0L) {
                            foodLastTime = startTime
                            startCountdownUpdater()
                        }
                    }
                }
                "OutdoorActivity" -> {
                    // Empty remarks make the section display as having no record.
                    outdoorRemarks = event.remarks ?: ""
                    outdoorTime = timeLabel
                }
                "Bottlefeeding" -> {
                    runCatching {
                        val recordMs = OffsetDateTime.parse(event.createTime, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"))
                            .toInstant()
                            .toEpochMilli()
                        if (recordMs > bottleLastTime) {
                            bottleMl = event.value.toIntOrNull() ?: 0
                            // Same as the Powderedmilk branch apart from the type label; both
                            // share bottleLastTime, so only the newer one is shown.
                            bottleType = "母乳"
                            bottleTime = timeLabel
                            bottleLastTime = recordMs
                            startCountdownUpdater()
                        }
                    }
                }
                "Parentingdiary" -> {
                    parentingRemarks = event.remarks ?: ""
                    parentingTime = timeLabel
                }
                "Custom" -> {
                    customRemarks = event.remarks ?: ""
                    customTime = timeLabel
                }
            }
        }
        updateWidget()
    }

    // ==================== 喂奶功能 ====================

    private fun toggleLeft() {
        // Starts or stops the left side. The timer follows the same toggle: stopping cancels it,
        // and starting replaces any right-side timer. A running right stretch is first added to
        // rightElapsed, so at most one side runs. The first toggle of a session sets breastActive
        // and records the wall-clock HH:mm start label.
        if (leftRunning) {
            cancelTimerJob()
        } else {
            startTimer(true)
        }
        // Starting or stopping either side ends the since-last-feed display.
        clearBreastCountdown()
        val now = SystemClock.elapsedRealtime()
        if (rightRunning) {
            rightElapsed += now - rightStart
            rightRunning = false
            rightStart = 0L
        }
        if (!breastActive) {
            breastActive = true
            breastStartLabel = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        }
        if (!leftRunning) {
            leftStart = now
            leftRunning = true
        } else {
            // Example: a stretch started at elapsedRealtime 10000 and stopped at 70000 adds 60000
            // ms to leftElapsed.
            leftElapsed += now - leftStart
            leftRunning = false
            leftStart = 0L
        }
        updateWidget()
    }

    /**
     * Mirror of toggleLeft for the right side; a running left stretch is folded into leftElapsed
     * first.
     */
    private fun toggleRight() {
        if (rightRunning) {
            cancelTimerJob()
        } else {
            startTimer(false)
        }
        clearBreastCountdown()
        val now = SystemClock.elapsedRealtime()
        if (leftRunning) {
            leftElapsed += now - leftStart
            leftRunning = false
            leftStart = 0L
        }
        if (!breastActive) {
            breastActive = true
            breastStartLabel = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        }
        if (!rightRunning) {
            rightStart = now
            rightRunning = true
        } else {
            rightElapsed += now - rightStart
            rightRunning = false
            rightStart = 0L
        }
        updateWidget()
    }

    /**
     * Discards only the left total. A remaining right total still counts for isTiming and
     * shouldKeepRunning. The timer job is cancelled whichever side it was following.
     */
    private fun resetLeft() {
        cancelTimerJob()
        clearBreastCountdown()
        leftRunning = false
        leftElapsed = 0L
        leftStart = 0L
        updateWidget()
    }

    private fun resetRight() {
        cancelTimerJob()
        clearBreastCountdown()
        rightRunning = false
        rightElapsed = 0L
        rightStart = 0L
        updateWidget()
    }

    /**
     * breastActive is cleared and the timer cancelled even when nothing was timed and the method
     * returns. Otherwise any running side is stopped and the totals are rounded to minutes. If
     * either total is non-zero, the local session is cleared before the request is sent with the
     * captured minutes and the current wall-clock time.
     */
    private fun submitBreast() {
        breastActive = false
        cancelTimerJob()
        if (!isTiming()) return
        
        clearBreastCountdown()
        val now = SystemClock.elapsedRealtime()
        if (leftRunning) { leftElapsed += now - leftStart; leftRunning = false; leftStart = 0L }
        if (rightRunning) { rightElapsed += now - rightStart; rightRunning = false; rightStart = 0L }
        
        breastTime = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
        
        // Elapsed milliseconds are cut to whole seconds before rounding; for example, 135900 ms
        // gives 135 s.
        val leftMins = (leftElapsed / 1000).toRoundedMinutes()
        val rightMins = (rightElapsed / 1000).toRoundedMinutes()
        // A session that rounds to 0 on both sides is not submitted. Its totals are discarded and
        // the since-last-feed display comes back on.
        if (leftMins == 0 && rightMins == 0) {
            breastCountdownActive = true
            leftElapsed = 0L
            rightElapsed = 0L
            breastStartLabel = ""
            leftMinutes = 0
            rightMinutes = 0
            updateWidget()
            return
        }
        leftElapsed = 0L
        rightElapsed = 0L
        breastStartLabel = ""
        leftMinutes = 0
        rightMinutes = 0
        updateWidget()
        
        // On success the refresh reloads the records and statistics, replacing the local fields.
        scope.launch {
            val userId = SpUtils.getString(this@UnifiedWidgetService, "USERUID")
            val babyId = SpUtils.getString(this@UnifiedWidgetService, "selected_baby_id")
            if (userId.isNullOrEmpty() || babyId.isNullOrEmpty()) return@launch
            val result = WidgetSubmitter.submitBreastFeed(this@UnifiedWidgetService, userId!!, babyId!!, leftMins, rightMins, breastTime)
            if (result.isSuccess) {
                refreshFromServer()
            }
        }
    }

    /**
     * Converts seconds to minutes, rounding up only when more than 15 seconds remain. 135 s gives
     * 2, 136 s gives 3, and anything up to 15 s gives 0. Zero or negative input also gives 0.
     */
    private fun Long.toRoundedMinutes(): Int {
        if (this <= 0L) {
            return 0
        }
        val base = (this / 60L).toInt()
        val remainder = (this % 60L).toInt()
        return if (remainder > 15) base + 1 else base
    }

    // ==================== 奶瓶功能 ====================

    private fun increaseBottle() {
        // Steps up by 5 ml, capped at 500. A loaded value of 498 becomes 500 rather than 503,
        // while a loaded value of 500 or more is left unchanged.
        stopCountdownAndUpdate()
        if (bottleMl < 500) {
            bottleMl += 5
            if (bottleMl > 500) bottleMl = 500
            updateWidget()
        }
    }

    private fun decreaseBottle() {
        stopCountdownAndUpdate()
        // Subtracts only when at least 5 ml remain, so the amount never goes below 0; a loaded
        // value such as 3 stays at 3.
        if (bottleMl >= 5) {
            bottleMl -= 5
            updateWidget()
        }
    }

    /**
     * Moves "请选择" to "奶粉", then alternates between "奶粉" and "母乳". It never returns to the
     * unselected value.
     */
    private fun toggleBottleType() {
        stopCountdownAndUpdate()
        bottleType = if (bottleType == "请选择") {
            "奶粉"
        } else if (bottleType == "奶粉") {
            "母乳"
        } else {
            "奶粉"
        }
        updateWidget()
    }

    private fun submitBottle() {
        // Requires a chosen type and a positive amount. The submission time is the current
        // wall-clock minute, and bottleMl is read when the coroutine runs.
        if (bottleType == "请选择" || bottleMl <= 0) return
        stopCountdownAndUpdate()
        val now = Date()
        val timeAdd = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(now)
        // Maps the display type to the record type names that applyEventList and applyStatistics
        // read back.
        val apiBottleType = when (bottleType) {
            "奶粉" -> "Powderedmilk"
            "母乳" -> "Bottlefeeding"
            else -> return
        }
        
        scope.launch {
            val userId = SpUtils.getString(this@UnifiedWidgetService, "USERUID")
            val babyId = SpUtils.getString(this@UnifiedWidgetService, "selected_baby_id")
            if (userId.isNullOrEmpty() || babyId.isNullOrEmpty()) return@launch
            val result = WidgetSubmitter.submitBottleFeed(this@UnifiedWidgetService, userId!!, babyId!!, apiBottleType, bottleMl, timeAdd)
            if (result.isSuccess) {
                refreshFromServer()
            }
        }
    }

    // ==================== 纸尿裤功能 ====================

    private fun cycleDiaperMain() {
        // From the unselected state the first choice is "嘘嘘", with both sub-values set to "正常".
        // Otherwise it takes the next entry of BaseData.MAIN_OPTIONS, wrapping from the last entry
        // to the first; a value not in the list (index -1) also goes to the first. The sub-values
        // are then reset for the new main value where the when lists it.
        cancelCountdownAndUpdate()
        if (diapersMain == "请选择") {
            diapersMain = "嘘嘘"
            diapersSub1 = "正常"
            diapersSub2 = "正常"
        } else {
            val current = BaseData.MAIN_OPTIONS.indexOf(diapersMain)
            diapersMain = if (current in 0 until BaseData.MAIN_OPTIONS.size - 1) {
                BaseData.MAIN_OPTIONS[current + 1]
            } else {
                BaseData.MAIN_OPTIONS.first()
            }
            when (diapersMain) {
                "嘘嘘+臭臭" -> {
                    diapersSub1 = "膏状"
                }
                "嘘嘘" -> {
                    diapersSub1 = "正常"
                }
                "臭臭" -> {
                    diapersSub1 = "膏状"
                    diapersSub2 = "黄色"
                }
            }
        }
        updateWidget()
    }

    private fun cycleDiaperSub1() {
        cancelCountdownAndUpdate()
        // The option list depends on the main value. For any other main value, including the
        // unselected one, nothing cycles, although the countdown cancel and redraw have already
        // happened. The wrap rule is the same as in cycleDiaperMain.
        val options = when (diapersMain) {
            "嘘嘘" -> BaseData.SUB1_PEE_OPTIONS
            "臭臭" -> BaseData.SUB1_POOP_OPTIONS
            "嘘嘘+臭臭" -> BaseData.SUB1_POOP_OPTIONS
            else -> return
        }
        val current = options.indexOf(diapersSub1)
        diapersSub1 = if (current in 0 until options.size - 1) {
            options[current + 1]
        } else {
            options.first()
        }
        updateWidget()
    }

    private fun cycleDiaperSub2() {
        // The second sub-value exists only for "臭臭", matching updateDiaperViews, which shows it
        // only in that case.
        if (diapersMain != "臭臭") {
            return
        }
        cancelCountdownAndUpdate()
        val current = BaseData.SUB2_POOP_OPTIONS.indexOf(diapersSub2)
        diapersSub2 = if (current in 0 until BaseData.SUB2_POOP_OPTIONS.size - 1) {
            BaseData.SUB2_POOP_OPTIONS[current + 1]
        } else {
            BaseData.SUB2_POOP_OPTIONS.first()
        }
        updateWidget()
    }

    private fun submitDiaper() {
        // Nothing is sent while unselected. The main value decides which fields are sent. The
        // combined value sends sub1 as the shape with fixed "正常" colours. "嘘嘘" sends only the
        // urine colour, and "臭臭" sends the shape and the stool colour. The stool state argument is
        // always "正常".
        if (diapersMain == "请选择") return
        cancelCountdownAndUpdate()
        val timeAdd = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
        val diapersState = diapersMain
        
        val urinationColor: String?
        val stoolShape: String?
        val stoolColor: String?
        
        when (diapersMain) {
            "嘘嘘+臭臭" -> {
                urinationColor = "正常"
                stoolShape = diapersSub1
                stoolColor = "正常"
            }
            "嘘嘘" -> {
                urinationColor = diapersSub1
                stoolShape = null
                stoolColor = null
            }
            "臭臭" -> {
                urinationColor = null
                stoolShape = diapersSub1
                stoolColor = diapersSub2
            }
            else -> {
                urinationColor = null
                stoolShape = null
                stoolColor = null
            }
        }
        
        scope.launch {
            val userId = SpUtils.getString(this@UnifiedWidgetService, "USERUID")
            val babyId = SpUtils.getString(this@UnifiedWidgetService, "selected_baby_id")
            if (userId.isNullOrEmpty() || babyId.isNullOrEmpty()) return@launch
            val result = WidgetSubmitter.submitChangeDiapers(this@UnifiedWidgetService, userId!!, babyId!!, diapersState, urinationColor, stoolShape, "正常", stoolColor, timeAdd)
            if (result.isSuccess) {
                refreshFromServer()
            }
        }
    }

    // ==================== 辅食功能 ====================

    private fun cycleFood() {
        // "请选择" moves to the first entry of BaseData.FOOD_LIST. Otherwise it takes the next entry,
        // wrapping at the end or when the current value is not in the list.
        stopFoodCountdownAndUpdate()
        foodType = if (foodType == "请选择") {
            BaseData.FOOD_LIST.first()
        } else {
            val current = BaseData.FOOD_LIST.indexOf(foodType)
            if (current in 0 until BaseData.FOOD_LIST.size - 1) {
                BaseData.FOOD_LIST[current + 1]
            } else {
                BaseData.FOOD_LIST.first()
            }
        }
        updateWidget()
    }

    private fun submitFood() {
        if (foodType == "请选择") return
        stopFoodCountdownAndUpdate()
        // foodType is read inside the coroutine, after the submission time has been captured here.
        val timeAdd = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
        
        scope.launch {
            val userId = SpUtils.getString(this@UnifiedWidgetService, "USERUID")
            val babyId = SpUtils.getString(this@UnifiedWidgetService, "selected_baby_id")
            if (userId.isNullOrEmpty() || babyId.isNullOrEmpty()) return@launch
            val result = WidgetSubmitter.submitBabyFood(this@UnifiedWidgetService, userId!!, babyId!!, foodType, timeAdd)
            if (result.isSuccess) {
                refreshFromServer()
            }
        }
    }

    // ==================== 身高体重功能 ====================

    private fun decreaseHeight() {
        // Decimal arithmetic on the Double's string form keeps each 0.01 step exact; for example,
        // 45.5 plus 0.01 gives 45.51 rather than a binary approximation. A step that would leave
        // the 45.0 to 220.0 cm range is ignored, not clamped, so 45.00 stays 45.00 on decrease.
        val newValue = BigDecimal(heightCm.toString()).subtract(BigDecimal("0.01"))
        if (newValue >= BigDecimal("45.0")) { heightCm = newValue.setScale(2).toDouble(); updateWidget() }
    }

    private fun increaseHeight() {
        val newValue = BigDecimal(heightCm.toString()).add(BigDecimal("0.01"))
        if (newValue <= BigDecimal("220.0")) { heightCm = newValue.setScale(2).toDouble(); updateWidget() }
    }

    private fun decreaseWeight() {
        // Same stepping rule for weight, with bounds of 2.0 to 120.0 kg.
        val newValue = BigDecimal(weightKg.toString()).subtract(BigDecimal("0.01"))
        if (newValue >= BigDecimal("2.0")) { weightKg = newValue.setScale(2).toDouble(); updateWidget() }
    }

    private fun increaseWeight() {
        val newValue = BigDecimal(weightKg.toString()).add(BigDecimal("0.01"))
        if (newValue <= BigDecimal("120.0")) { weightKg = newValue.setScale(2).toDouble(); updateWidget() }
    }

    private fun submitHeight() {
        // Height and weight are sent with two decimals, formatted for the default locale. There is
        // no range check and no countdown cancel here.
        val timeAdd = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
        val heightStr = String.format(Locale.getDefault(), "%.2f", heightCm)
        val weightStr = String.format(Locale.getDefault(), "%.2f", weightKg)
        
        scope.launch {
            val userId = SpUtils.getString(this@UnifiedWidgetService, "USERUID")
            val babyId = SpUtils.getString(this@UnifiedWidgetService, "selected_baby_id")
            if (userId.isNullOrEmpty() || babyId.isNullOrEmpty()) return@launch
            val result = WidgetSubmitter.submitBabyHeightWeight(this@UnifiedWidgetService, userId!!, babyId!!, heightStr, weightStr, timeAdd)
            if (result.isSuccess) {
                refreshFromServer()
            }
        }
    }

    // ==================== 统一工具方法 ====================

    private fun isTiming(): Boolean = leftRunning || rightRunning || leftElapsed > 0L || rightElapsed > 0L

    /**
     * 服务是否需要继续运行
     * 
     * 正在计时、有未提交的计时时长或喂奶倒计时进行中时返回 true。
     */
    private fun shouldKeepRunning(): Boolean {
        // A running side is enough to keep the service. Past that check both sides are paused, so
        // the realtime values equal the elapsed totals. Any unsubmitted time then keeps the
        // service alive; otherwise only an active breast countdown does.
        if (leftRunning || rightRunning) {
            return true
        }
        val now = SystemClock.elapsedRealtime()
        val leftRealtime = if (leftRunning) leftElapsed + (now - leftStart) else leftElapsed
        val rightRealtime = if (rightRunning) rightElapsed + (now - rightStart) else rightElapsed
        if (leftRealtime > 0L || rightRealtime > 0L) {
            return true
        }
        return breastCountdownActive
    }

    private fun updateWidget() {
        // With no NavigationWidget instance placed, nothing is drawn. All instances receive the
        // same RemoteViews, built entirely from the fields, so each update is complete on its own.
        val manager = AppWidgetManager.getInstance(this)
        val ids = manager.getAppWidgetIds(ComponentName(this, NavigationWidget::class.java))
        if (ids.isEmpty()) return
        
        val views = RemoteViews(packageName, R.layout.widget_layout)
        
        updateBreastViews(views)
        updateBottleViews(views)
        updateFoodViews(views)
        updateDiaperViews(views)
        updateHeightViews(views)
        updateOutdoorViews(views)
        updateParentingViews(views)
        updateCustomViews(views)
        
        ids.forEach { manager.updateAppWidget(it, views) }
    }

    private fun updateBreastViews(views: RemoteViews) {
        // Computes the current total for each side. A Chronometer shows now minus its base, so a
        // base of now minus the total shows exactly the total, and it ticks by itself while the
        // side runs. A paused total of 90000 ms shows 01:30 and stays there.
        val now = SystemClock.elapsedRealtime()
        val leftRealtime = if (leftRunning) leftElapsed + (now - leftStart) else leftElapsed
        val rightRealtime = if (rightRunning) rightElapsed + (now - rightStart) else rightElapsed
        val isTiming = leftRunning || rightRunning || leftElapsed > 0 || rightElapsed > 0
        
        // 左右侧时长由 Chronometer 自行计时显示
        views.setChronometer(
            R.id.breastLeftRecordTv,
            SystemClock.elapsedRealtime() - leftRealtime,
            "%s",
            leftRunning
        )
        views.setChronometer(
            R.id.breastRightRecordTv,
            SystemClock.elapsedRealtime() - rightRealtime,
            "%s",
            rightRunning
        )

        views.setImageViewResource(R.id.breastLeftStartIv,
            if (leftRunning) R.drawable.breast_milk_recording else R.drawable.breast_milk_start)
        views.setImageViewResource(R.id.breastRightStartIv,
            if (rightRunning) R.drawable.breast_milk_recording else R.drawable.breast_milk_start)

        // Reset buttons appear only for the side that is running.
        views.setViewVisibility(R.id.breastLeftResetIv, if (leftRunning) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.breastRightResetIv, if (rightRunning) View.VISIBLE else View.GONE)
        views.setImageViewResource(R.id.breastMilkAddIv,
            if (isTiming) R.drawable.breast_milk_add_enable else R.drawable.breast_milk_add)
        
        // When neither label is set, no text is written here.
        if (breastStartLabel.isNotEmpty()) {
            views.setTextViewText(R.id.breastRecordTimeTv, breastStartLabel)
        } else if (breastLabel.isNotEmpty()) {
            views.setTextViewText(R.id.breastRecordTimeTv, breastLabel)
        }
        
        // There is no else branch, so with a zero total this call leaves the summary views
        // unchanged.
        if (breastTotalMs > 0L) {
            views.setTextViewText(R.id.breastRecordCountTv, formatBreastSummary())
            views.setViewVisibility(R.id.dotOne, View.VISIBLE)
            views.setViewVisibility(R.id.breastRecordCountTv, View.VISIBLE)
        }

        // The time-ago text needs both the flag and a known last time.
        if (breastCountdownActive && breastLastTime != 0L) {
            val countdownText = formatTimeAgo(breastLastTime)
            views.setTextViewText(R.id.breastCountdownTv, countdownText)
            views.setViewVisibility(R.id.breastCountdownTv, View.VISIBLE)
            views.setViewVisibility(R.id.dotTwo, View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.breastCountdownTv, View.GONE)
            views.setViewVisibility(R.id.dotTwo, View.GONE)
        }
    }

    private fun updateBottleViews(views: RemoteViews) {
        val placeholder = bottleType
        // The add icon is enabled under the same conditions submitBottle checks: a chosen type and
        // a positive amount.
        val hasRecord = placeholder != "请选择" && bottleMl > 0
        val addIv = if (hasRecord) R.drawable.breast_milk_add_enable else R.drawable.breast_milk_add
        
        val bottleValue = "${bottleMl}ml"
        // For example, 3 feeds and 210 ml give "3次/210ml"; with no count, only "210ml" is shown.
        val recordValue = if (bottleCount > 0) {
            "${bottleCount}次/${bottleTotal}ml"
        } else {
            "${bottleTotal}ml"
        }
        // The record line appears once there is a count, a loaded time or bottleFlag. A missing
        // time shows "--:--".
        val showValue = bottleCount > 0 || bottleTime.isNotEmpty() || bottleFlag
        
        views.setTextViewText(R.id.bottleLeftRecordTv, placeholder)
        views.setTextViewText(R.id.bottleRightRecordTv, bottleValue)
        views.setImageViewResource(R.id.bottleMilkAddIv, addIv)
        
        if (showValue) {
            views.setTextViewText(R.id.bottleRecordTimeTv, bottleTime.ifEmpty { "--:--" })
            views.setViewVisibility(R.id.bottleDotOne, View.VISIBLE)
            views.setViewVisibility(R.id.bottleRecordCountTv, View.VISIBLE)
            // The count text is written only when the total is positive.
            if (bottleTotal > 0) views.setTextViewText(R.id.bottleRecordCountTv, recordValue)

            if (bottleLastTime != 0L) {
                val countdownText = formatTimeAgo(bottleLastTime)
                views.setTextViewText(R.id.bottleCountdownTv, countdownText)
                views.setViewVisibility(R.id.bottleCountdownTv, View.VISIBLE)
                views.setViewVisibility(R.id.bottleDotTwo, View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.bottleCountdownTv, View.GONE)
                views.setViewVisibility(R.id.bottleDotTwo, View.GONE)
            }
        } else {
            views.setTextViewText(R.id.bottleRecordTimeTv, "--:--")
            views.setViewVisibility(R.id.bottleDotOne, View.GONE)
            views.setViewVisibility(R.id.bottleRecordCountTv, View.GONE)
            views.setViewVisibility(R.id.bottleCountdownTv, View.GONE)
            views.setViewVisibility(R.id.bottleDotTwo, View.GONE)
        }
    }

    private fun updateDiaperViews(views: RemoteViews) {
        val hasMain = diapersMain != "请选择"
        // "干爽" hides the first sub-value, and only "臭臭" shows the second, so the combined value
        // shows only one sub-value.
        val showSubOne = hasMain && diapersMain != "干爽"
        val showSubTwo = hasMain && diapersMain == "臭臭"
        val addIv = if (hasMain) R.drawable.change_diapers_add_enable else R.drawable.change_diapers_add
        // A zero count writes an empty string, even though the count view is visible when a time
        // exists.
        val countValue = if (diapersCount > 0) "${diapersCount}次" else ""
        val showValue = diapersCount > 0 || diapersTime.isNotEmpty()

        views.setTextViewText(R.id.diapersChoseOneTv, diapersMain)

        views.setImageViewResource(R.id.diapersAddIv, addIv)
        if (showSubOne) {
            views.setViewVisibility(R.id.diapersChoseTwo, View.VISIBLE)
            views.setTextViewText(R.id.diapersChoseTwoTv, diapersSub1)
        } else {
            views.setViewVisibility(R.id.diapersChoseTwo, View.GONE)
        }
        if (showSubTwo) {
            views.setViewVisibility(R.id.diapersChoseThree, View.VISIBLE)
            views.setTextViewText(R.id.diapersChoseThreeTv, diapersSub2)
        } else {
            views.setViewVisibility(R.id.diapersChoseThree, View.GONE)
        }
        
        if (showValue) {
            views.setTextViewText(R.id.diapersRecordTimeTv, diapersTime.ifEmpty { "--:--" })
            views.setViewVisibility(R.id.diapersDotOne, View.VISIBLE)
            views.setViewVisibility(R.id.diapersRecordCountTv, View.VISIBLE)
            views.setTextViewText(R.id.diapersRecordCountTv, countValue)

            if (diapersLastTime != 0L) {
                val countdownText = formatTimeAgo(diapersLastTime)
                views.setTextViewText(R.id.diapersCountdownTv, countdownText)
                views.setViewVisibility(R.id.diapersCountdownTv, View.VISIBLE)
                views.setViewVisibility(R.id.diapersDotTwo, View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.diapersCountdownTv, View.GONE)
                views.setViewVisibility(R.id.diapersDotTwo, View.GONE)
            }
        } else {
            views.setTextViewText(R.id.diapersRecordTimeTv, "--:--")
            views.setViewVisibility(R.id.diapersDotOne, View.GONE)
            views.setViewVisibility(R.id.diapersRecordCountTv, View.GONE)
            views.setViewVisibility(R.id.diapersCountdownTv, View.GONE)
            views.setViewVisibility(R.id.diapersDotTwo, View.GONE)
        }
    }

    private fun updateFoodViews(views: RemoteViews) {
        val hasFood = foodType != "请选择"
        // The add icon is enabled once a food type is chosen, matching the guard in submitFood.
        val addIv = if (hasFood) R.drawable.baby_food_add_enable else R.drawable.baby_food_add
        val countValue = if (foodCount > 0) "${foodCount}次" else ""
        val showValue = foodCount > 0 || foodTime.isNotEmpty()
        
        views.setTextViewText(R.id.foodLeftRecordTv, foodType)
        views.setImageViewResource(R.id.babyFoodAddIv, addIv)
        
        if (showValue) {
            views.setTextViewText(R.id.foodRecordTimeTv, foodTime.ifEmpty { "--:--" })
            views.setViewVisibility(R.id.foodDotOne, View.VISIBLE)
            views.setViewVisibility(R.id.foodRecordCountTv, View.VISIBLE)
            views.setTextViewText(R.id.foodRecordCountTv, countValue)

            if (foodLastTime != 0L) {
                val countdownText = formatTimeAgo(foodLastTime)
                views.setTextViewText(R.id.foodCountdownTv, countdownText)
                views.setViewVisibility(R.id.foodCountdownTv, View.VISIBLE)
                views.setViewVisibility(R.id.foodDotTwo, View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.foodCountdownTv, View.GONE)
                views.setViewVisibility(R.id.foodDotTwo, View.GONE)
            }
        } else {
            views.setTextViewText(R.id.foodRecordTimeTv, "--:--")
            views.setViewVisibility(R.id.foodDotOne, View.GONE)
            views.setViewVisibility(R.id.foodRecordCountTv, View.GONE)
            views.setViewVisibility(R.id.foodCountdownTv, View.GONE)
            views.setViewVisibility(R.id.foodDotTwo, View.GONE)
        }
    }

    private fun updateHeightViews(views: RemoteViews) {
        // Both values show two decimals for the default locale. The add icon is always enabled,
        // since submitHeight has no guard.
        val heightText = String.format(Locale.getDefault(), "%.2fcm", heightCm) 
        val weightText = String.format(Locale.getDefault(), "%.2fkg", weightKg)
        
        views.setTextViewText(R.id.heightRecordTv, heightText)
        views.setTextViewText(R.id.weightRecordTv, weightText)
        
        if (heightTime.isNotEmpty()) {
            views.setTextViewText(R.id.heightRecordTimeTv, heightTime)
        } else {
            views.setTextViewText(R.id.heightRecordTimeTv, "--:--")
        }
        views.setImageViewResource(R.id.babyHeightAddIv, R.drawable.baby_height_add_enable)
    }

    private fun updateOutdoorViews(views: RemoteViews) {
        // The remarks text decides whether the section counts as recorded. A record with empty
        // remarks shows "暂无记录" in grey with "--:--".
        if (outdoorRemarks.isNotEmpty()) {
            views.setTextViewText(R.id.outdooRecordTimeTv, outdoorTime)
            views.setTextViewText(R.id.outdoorContentTv, outdoorRemarks)
            views.setTextColor(R.id.outdoorContentTv, ContextCompat.getColor(this, R.color.black))
        } else {
            views.setTextViewText(R.id.outdooRecordTimeTv, "--:--")
            views.setTextViewText(R.id.outdoorContentTv, "暂无记录")
            views.setTextColor(R.id.outdoorContentTv, ContextCompat.getColor(this, R.color.color_a3a3a3))
        }
    }

    private fun updateParentingViews(views: RemoteViews) {
        // Same rule as the outdoor section: empty remarks show the grey "暂无记录" placeholder.
        if (parentingRemarks.isNotEmpty()) {
            views.setTextViewText(R.id.parentingRecordTimeTv, parentingTime)
            views.setTextViewText(R.id.parentingContentTv, parentingRemarks)
            views.setTextColor(R.id.parentingContentTv, ContextCompat.getColor(this, R.color.black))
        } else {
            views.setTextViewText(R.id.parentingRecordTimeTv, "--:--")
            views.setTextViewText(R.id.parentingContentTv, "暂无记录")
            views.setTextColor(R.id.parentingContentTv, ContextCompat.getColor(this, R.color.color_a3a3a3))
        }
    }

    private fun updateCustomViews(views: RemoteViews) {
        // Same rule as the outdoor section for the custom record.
        if (customRemarks.isNotEmpty()) {
            views.setTextViewText(R.id.customizeRecordTimeTv, customTime)
            views.setTextViewText(R.id.customizeContentTv, customRemarks)
            views.setTextColor(R.id.customizeContentTv, ContextCompat.getColor(this, R.color.black))
        } else {
            views.setTextViewText(R.id.customizeRecordTimeTv, "--:--")
            views.setTextViewText(R.id.customizeContentTv, "暂无记录")
            views.setTextColor(R.id.customizeContentTv, ContextCompat.getColor(this, R.color.color_a3a3a3))
        }
    }

    private fun formatBreastSummary(): String {
        // breastTotalMs holds minutes times 60, so dividing by 60 gives minutes. Example: 4500
        // with breastCount 2 gives 75 minutes, shown as "2次/共1小时15分钟". 3600 with no count gives
        // "共1小时" with no minute part. A total under 60 gives "共0分钟" without the count.
        val totalMinutes = breastTotalMs / 60
        if (totalMinutes == 0L) return "共0分钟"
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        val builder = StringBuilder()
        if (breastCount > 0) builder.append("${breastCount}次/")
        builder.append("共")
        if (hours > 0) builder.append("${hours}小时")
        if (minutes > 0) builder.append("${minutes}分钟")
        return builder.toString()
    }

    /**
     * 格式化距离现在的时间
     * 
     * - <60秒：刚刚
     * - 1分钟~59分钟：N分钟前
     * - 1小时及以上：N小时前 / N小时M分钟前
     */
    private fun formatTimeAgo(timestamp: Long): String {
        // Timestamps are epoch milliseconds compared with wall-clock now. Example: 11100 s ago is
        // 3 hours and 5 minutes, shown as "3小时5分钟前", and 7200 s gives "2小时前". A timestamp in the
        // future gives a negative difference and therefore "刚刚".
        val totalSeconds = (System.currentTimeMillis() - timestamp) / 1000
        return when {
            totalSeconds < 60 -> "刚刚"
            totalSeconds < 60 * 60 -> "${totalSeconds / 60}分钟前"
            else -> {
                val hours = totalSeconds / 3600
                val minutes = (totalSeconds % 3600) / 60
                if (minutes.toInt() == 0) "${hours}小时前" else "${hours}小时${minutes}分钟前"
            }
        }
    }
}
