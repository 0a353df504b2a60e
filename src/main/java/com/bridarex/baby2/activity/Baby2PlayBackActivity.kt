/*
 * Plays back a camera's recorded video over a TencentIOT connection and lists the recorded events
 * for one day. The activity downloads the device's "record.db" in chunks through
 * deviceDataCallback into videoCache and saves it with PlaybackHelper. parseDB then reads videos,
 * events and dates and posts MSG_REFRESH_LIST to a main-looper handler, which feeds the timeline
 * views and the event list filtered by day and event type. Two playback views, portrait and full
 * screen, share one listener, and state is copied between them when the orientation changes. The
 * playback position comes from SEI frame numbers counted from the time of the last seekTo. A
 * 60-second timer re-downloads the database, and a one-second timer may skip playback ahead while
 * a watch-time limit applies.
 */
package com.bridarex.baby2.activity

import android.app.Dialog
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.ViewStub
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.RomUtils
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.babypro.view.playback.BabyProProProPlaybackView
import com.bridarex.babypro.view.playback.BabyProProPlaybackViewTouch
import com.bridarex.babypro.view.playback.PlaybackStatus
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.FilePathUtil
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.data.MessageType
import com.bridarex.device.database.EventType
import com.bridarex.device.database.PlaybackHelper
import com.bridarex.device.database.VideoEvent
import com.bridarex.device.database.VideoInfo
import com.bridarex.device.dialog.PlaybackEventFilterDialog
import com.bridarex.device.dialog.ResolutionDialog
import com.bridarex.device.util.AspectRatioLayouter
import com.bridarex.device.widget.videoline.VideoLineDateUtils
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import com.yanzhenjie.recyclerview.SwipeRecyclerView

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.launch

import app.playback.FilterAdapter
import app.playback.PlaybackAdapter
import listener.PlaybackControlListener

/**
 * Acts as the refresh listener of the pull-to-refresh layout wired in initEventList. initData
 * builds the handler and views before onResume uses them, onResume registers callbacks and starts
 * the reload timer, and onPause undoes both.
 */
class Baby2PlayBackActivity : BaseActivity2(), OnRefreshListener {
    /**
     * The surface the stream is rendered into. It is passed to playFile and snapShot, and both
     * playback views overlay it.
     */
    private lateinit var monitor: com.bridarex.tencent_iot.view.TencentMonitor
    /**
     * Holds the inflated empty-state view after the first showEmpty call and is null until then.
     */
    private var viewStub: View? = null
    private lateinit var bottomLayout: RelativeLayout
    /**
     * Taken from Baby2App.camera in initData. Its babyState selects the onResume branch: 0 means
     * offline, -1003 means disconnected, and any other value loads data.
     */
    private var iotCamera: IOTCamera? = null
    /**
     * Filled by monitor.post after the first layout pass and written back to the monitor on return
     * to portrait. Both stay zero until that pass has run.
     */
    private var monitorWidth = 0
    private var monitorHeight = 0
    /**
     * Start of the current playback segment in epoch milliseconds. SEI frame offsets are added to
     * it in onInfoSEI.
     */
    private var startPlaybackTime: Long = System.currentTimeMillis()
    /**
     * Current playback position in milliseconds. The value -1 means nothing has been played yet,
     * so onResume and MSG_REFRESH_LIST skip re-seeking and checkAndSeek returns early.
     */
    private var playbackTime: Long = -1
    private var isRecording = false
    private var recordFilePath: String? = null
    /**
     * The events of selectedDayTime that pass the type filters, sorted by start time. Its indices
     * match what eventAdapter shows, which onEventSelected relies on.
     */
    private var filteredEvents: List<VideoEvent?>? = null
    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var swipeRecyclerView: SwipeRecyclerView
    private var eventAdapter: PlaybackAdapter? = null
    /**
     * The last day passed to filterEventsByDay. It is reused to rebuild the list when the filter
     * set changes.
     */
    private var selectedDayTime: Long = 0
    private var filterAdapter: FilterAdapter? = null
    private lateinit var filterRecyclerView: RecyclerView
    /**
     * Filled by parseDB. videoList drives the timeline, eventList is the unfiltered event source,
     * and an empty filterEvents means no type filter is applied.
     */
    val videoList = ArrayList<VideoInfo>()
    val eventList = ArrayList<VideoEvent>()
    val filterEvents = ArrayList<EventType>()
    /**
     * The dates that have recordings, taken from the second part of readVideoData. They are passed
     * to the playback views with each data update.
     */
    private val dateList = ArrayList<String>()
    /**
     * Watch-time data from WatchTimeUtils. checkAndSeek tests the current position against
     * permissionsDateList.
     */
    private var permissionsDateList: String? = null
    private var permissionStatus: Int = 1

    companion object {
        /**
         * Message codes handled by messageCallback on the main looper.
         */
        private const val MSG_REFRESH_LIST = 513
        private const val MSG_UPDATE_TIME = 514
        private const val MSG_NO_RECORDS_1 = 1
        private const val MSG_NO_RECORDS_2 = 2
        private const val MSG_NO_RECORDS_3 = 3
        private const val MSG_RECORDING = 4
        private const val MSG_DOWNLOAD_RECORD = 5
        private const val MSG_RECORDING_TIME = 6
        private const val MSG_SNAPSHOT_SUCCESS = 7
        private const val MSG_NO_RECORDS_4 = 257
        private const val MSG_NO_SD_CARD = 258
        private const val MSG_STATUS_OFFLINE = 259
        private const val MSG_STATUS_DISCONNECT = 260
        // 每秒帧数
        private const val PLAYBACK_LENGTH = 20
    }

    override fun onPause() {
        // Recording is ended before the stream stops, so the file is closed while data still
        // flows. The device callbacks are then unregistered so nothing arrives while the activity
        // is paused.
        super.onPause()
        stopReloadTimerAndTask()
        stopRecord2()
        TencentIOT.getInstance().apply {
            stopStream()
            unregisterCallback(deviceDataCallback)
        }
        Baby2App.removeDeviceStatusCallback(deviceStatusCallback)
    }

    override fun onResume() {
        super.onResume()
        // Resuming always starts at normal speed, overriding the 0 set in initPlaybackViews.
        fullPlaybackView.curSpeed = 1
        mPlaybackView.curSpeed = 1

        startReloadTimer()

        Baby2App.setCurrentActivity(this)
        Baby2App.addDeviceStatusCallback(deviceStatusCallback)
        TencentIOT.getInstance().registerCallback(deviceDataCallback)

        // 0 shows the offline state. -1003 stops the transfer and schedules a reconnect, and
        // deviceStatusCallback later triggers the reload.
        when (iotCamera?.babyState) {
            0 -> handler.sendEmptyMessage(MSG_STATUS_OFFLINE)
            -1003 -> {
                stopPlayback()
                runOnUiThread { showLoadingUI() }
            }
            else -> {
                // The database is downloaded again. If a position was already reached, playback
                // seeks back to it as a drag, which puts the views into the drag-loading state.
                requestNewDb()
                showLoadingUI()
                if (playbackTime > 0) {
                    seekTo(playbackTime, timeZoneNumber, true)
                }
            }
        }
        updateSound()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Timers, pending messages and data lists are cleared only here, after the base class has
        // run.
        releaseVideoResources()
    }

    override fun initData() {
        super.initData()
        // Bound to the main looper, so messages sent from coroutines, SDK callbacks and timer
        // tasks all run on the UI thread. It is created first because every later step posts to
        // it.
        handler = Handler(Looper.getMainLooper(), messageCallback)
        iotCamera = Baby2App.camera
        // Index 0 is the full-screen scale label and index 1 is "16:9". The saved ReviewVideoScale
        // value is used as an index into this array, so it must be 0 or 1.
        permissionsArray = arrayOf(getString(R.string.baby_fullscreen_scale), "16:9")

        userUid = SpUtils.getString(this, "USERUID")

        // initPlaybackViews must run before initAdapter because it looks up filterRecyclerView. It
        // must also run before getDataPermissionFlag, which may start the query timer that reads
        // playback state.
        initPlaybackViews()
        getDataPermissionFlag()
        initAdapter()
        Baby2App.setCurrentActivity(this)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Any running recording is closed first. The refresh spinner is ended by updateEventList,
        // or by requestNewDb when saving fails.
        stopRecord2()
        requestNewDb()
    }

    private var isFullScreen: Boolean = false

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // isFullScreen, set here, decides which playback view receives timeline and data updates.
        val t = newConfig.orientation
        // The monitor gets back the size read in initView.
        if (t == Configuration.ORIENTATION_PORTRAIT) {
            isFullScreen = false
            switchLandscape(false)

            val constraintLayout = monitor.getLayoutParams() as ConstraintLayout.LayoutParams
            constraintLayout.height = monitorHeight
            constraintLayout.width = monitorWidth
            monitor.setLayoutParams(constraintLayout)
        } else {
            isFullScreen = true
            switchLandscape(true)
            // A missing key gives 0, which selects the first entry of permissionsArray.
            val s = MMKV.defaultMMKV().decodeInt("ReviewVideoScale", 0)
            setVideoScale(s)
        }
        initImmersionBar()
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        // Black status bar with light icons and a hidden navigation bar. The insets listener below
        // then pads the decor view by the status-bar height so content starts under the bar.
        ImmersionBar.with(this)
            .statusBarColor(R.color.basis_black)
            .statusBarDarkFont(false)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()

        // API 30 and above read the platform WindowInsets type, and older versions go through
        // WindowInsetsCompat. Both do the same padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.setOnApplyWindowInsetsListener { view, windowInsets ->
                val insets = windowInsets.getInsets(WindowInsets.Type.statusBars())
                view.setBackgroundColor(getColor(R.color.basis_black))
                view.setPadding(0, insets.top, 0, 0)
                // The insets are returned unconsumed so child views still receive them.
                windowInsets
            }
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, windowInsets ->
                view.setBackgroundColor(getColor(R.color.basis_black))
                view.setPadding(0, windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0)
                windowInsets
            }
        }
    }

    /** BaseActivity2's hook for the app going to the background or the screen off. */
    override fun onSessionReady() {
        super.onSessionReady()
        // Marking the camera -1003 makes a later onResume take the disconnected branch instead of
        // reloading.
        iotCamera?.babyState = -1003
        TencentIOT.getInstance().unregisterCallback(deviceDataCallback)
        Baby2App.removeDeviceStatusCallback(deviceStatusCallback)
    }

    /** BaseActivity2's hook for the app coming back to the foreground. */
    override fun onSessionLost() {
        super.onSessionLost()
        Baby2App.addDeviceStatusCallback(deviceStatusCallback)
        TencentIOT.getInstance().registerCallback(deviceDataCallback)
    }

    private fun getDataPermissionFlag() {
        // The callback receives the watch mode and the watch-time text parsed from the camera
        // settings.
        WatchTimeUtils.parseWatchInfo(iotCamera?.settings) { mode, watchTimes ->
            setDataPermissionFlag(mode, watchTimes)
        }
    }

    private fun setDataPermissionFlag(index: Int, content: String) {
        permissionStatus = index
        permissionsDateList = content
        // Example: mode 0 with camera permissionStatus 1 is limited, so the one-second query timer
        // starts. Mode 0 with permissionStatus 0, or any other mode, is not limited.
        // PlaybackHelper receives the outcome either way.
        val isLimited = index == 0 && iotCamera?.permissionStatus != 0
        if (isLimited) {
            startQueryTimer()
        }
        PlaybackHelper.setPlaybackInfo(userUid, iotCamera?.deviceId, isLimited, content)
    }

    private fun setVideoScale(scale: Int) {
        // The scale index picks the label from permissionsArray, and AspectRatioLayouter resizes
        // the monitor for the same index. A null array, before initData, throws here.
        fullPlaybackView.setVideoScale(permissionsArray!![scale])
        AspectRatioLayouter.adjustLayout(this, monitor, null, scale)
    }

    private fun handleEventClick2(view: View?, position: Int, data: Any?) {
        // The adapter item is cast to VideoEvent. isDrag is false, so the views go to the
        // first-success loading state. Recording was already stopped on the line above.
        val event = data as VideoEvent
        stopRecord2()
        seekTo(event.startTimeMillis, event.timeZoneNumber, false)
        ToastUtil.showTop(this, StringUtils.getString(R.string.baby_playback_select_tips))
    }

    private fun handleFilterRemoved(view: View?, position: Int, data: Any?) {
        // position indexes filterEvents directly, so the chip adapter's order must match that
        // list. The day list is then rebuilt and the chip row hidden when no filter remains.
        filterEvents.removeAt(position)
        filteredEvents = filterEventsByDay(selectedDayTime)
        updateEventList(filteredEvents, true)
        filterAdapter?.setFilters(filterEvents)
        filterRecyclerView.visibility = if (filterEvents.isNotEmpty()) View.VISIBLE else View.GONE
    }

    fun filterEventsByDay(day: Long): List<VideoEvent> {
        // Stored even when eventList is empty, so a later filter change reuses this day.
        selectedDayTime = day
        val result = ArrayList<VideoEvent>()
        // Days are compared as "yyyy-MM-dd" strings from VideoLineDateUtils, so only the calendar
        // date counts and the time of day does not.
        val selectedDate = VideoLineDateUtils.long2StringTime(day, "yyyy-MM-dd")
        if (eventList.isEmpty()) return result
        for (event in eventList) {
            val time = VideoLineDateUtils.long2StringTime(event.startTimeMillis, "yyyy-MM-dd")
            if (selectedDate == time) {
                var currentfilterEventType = event.eventType

                // Mouth-nose cover and face cover events are matched under the FACE_BOLCK type, so
                // choosing that filter shows all three. The event itself keeps its own type.
                if (currentfilterEventType.eventTypeValue == MessageType.MOUTH_NORSE_COVER.eventTypeValue || currentfilterEventType.eventTypeValue == MessageType.FACE_COVER.eventTypeValue) currentfilterEventType = EventType.convertType(MessageType.FACE_BOLCK.eventTypeValue)
                if (filterEvents.isEmpty()) {
                    result.add(element = event)
                }else{
                    // Matching uses List.contains, which depends on EventType equality with the
                    // instances chosen in the filter dialog.
                    if (filterEvents.contains(currentfilterEventType)) {
                        result.add(element = event)
                    }
                }
            }
        }
        // The result is a new list sorted ascending by start time. Example: events at 09:00, 07:30
        // and 08:15 on the selected day come back in the order 07:30, 08:15, 09:00.
        result.sortBy { it.startTimeMillis }
        return result
    }

    private lateinit var mPlaybackView: BabyProProProPlaybackView
    private lateinit var fullPlaybackView: BabyProProProPlaybackView

    private lateinit var handler: Handler

    private val messageCallback = Handler.Callback { msg ->
        if (validateViewStatus()) {
            return@Callback true
        }

        when (msg.what) {
            MSG_REFRESH_LIST -> {
                if (isFinishing) {
                    return@Callback true
                }
                when {
                    // A timer-driven reload refreshes the data without resetting the selected day
                    // or scrolling, and then clears the flag.
                    isAutoReload -> {
                        updateVideoListData(false)
                        isAutoReload = false
                    }

                    playbackTime > 0 -> {
                        // No re-seek happens while recording, because seekTo with isDrag true can
                        // call stopRecord2.
                        if (isRecording) {
                            updateVideoListData(true)
                        } else {
                            updateVideoListData(false)
                            seekTo(playbackTime, timeZoneNumber, true)
                        }
                    }

                    else -> {
                        // First load, with no position yet: the selected day is reset and the list
                        // scrolls to the top.
                        updateVideoListData(true)
                    }
                }
            }

            // 更新播放进度
            MSG_UPDATE_TIME -> {
                // The first update after a seek ends the loading state in both views. Later
                // updates move only the visible view's time line.
                if (isLoadingFile) {
                    isLoadingFile = false
                    mPlaybackView.setViewStatus(PlaybackStatus.FLAG_SUCCESSFUL)
                    fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_SUCCESSFUL)
                }
                val view = if (isFullScreen) fullPlaybackView else mPlaybackView
                view.setBaseTimeAndOffset(playbackTime, timeZoneNumber)
                view.setViewStatus(PlaybackStatus.FLAG_UPDATE_VIDEO_LINE)
            }

            // All four codes lead to the same no-records state.
            MSG_NO_RECORDS_1, MSG_NO_RECORDS_2, MSG_NO_RECORDS_3, MSG_NO_RECORDS_4 -> showNoRecordsUI(msg.what)

            MSG_DOWNLOAD_RECORD -> {
                isAutoReload = false
                parseDB()
            }

            MSG_RECORDING -> {
                mPlaybackView.setViewStatus(PlaybackStatus.FLAG_RECORDING)
                fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_RECORDING)
            }

            MSG_RECORDING_TIME -> {
                // arg1 counts elapsed seconds. The message reposts itself every 1000 ms with arg1
                // + 1 and so forms the recording clock until stopRecord2 removes the pending tick.
                // Example: a start at arg1 0 reaches 3 after about three seconds, and the record
                // button is enabled again then.
                val recordingTime = msg.arg1
                mPlaybackView.setRecordTime(DateTimeHelper.formatDuration(recordingTime))
                fullPlaybackView.setRecordTime(DateTimeHelper.formatDuration(recordingTime))
                if (recordingTime == 3) {
                    setRecordEnabled(true)
                }
                val message = Message().apply {
                    what = MSG_RECORDING_TIME
                    arg1 = recordingTime + 1
                }
                handler.sendMessageDelayed(message, 1000)
            }

            MSG_SNAPSHOT_SUCCESS -> {
                showSnapshotSuccessToast()
            }

            MSG_STATUS_OFFLINE -> showOfflineUI()

            MSG_STATUS_DISCONNECT -> showDisconnectedUI()

            MSG_NO_SD_CARD -> showNoSdCardUI()
        }
        true
    }

    private fun stopPlayback() {
        // Stops the file transfer and drops the connection, then restartStream reconnects after
        // 500 ms through Baby2App.
        TencentIOT.getInstance().stopFile(iotCamera?.deviceId)
        Baby2App.disconnect()
        handler.postDelayed({
            restartStream()
        },500)
    }

    private val deviceDataCallback = object : TencentIOT.OnCommandCallback {
        // Every non-null chunk is appended to videoCache. requestNewDb clears the cache before a
        // download, and saveFile writes the collected chunks.
        override fun avDataRecvHandle(peerId: String?, data: ByteArray?, bufSize: Int) {
            if (data != null) {
                videoCache.add(data)
            }
        }
        override fun onDeviceMsgArrived(s: String?, bytes: ByteArray?, i: Int) {

        }

        override fun commandRequest(s: String, s1: String) {
            // Only JSON payloads are forwarded to Baby2App.
            if (JsonUtil.isJsonString(s1)) {
                Baby2App.updateDeviceData(s1)
            }
        }

        override fun onInfoSEI(sei: String?) {
            if (sei == null) {
                return
            }
            var jsonObject: JSONObject? = null
            // A parse failure leaves jsonObject null, so the position is not updated.
            try {
                jsonObject = JSON.parseObject(sei)
            } catch (e: Exception) {
            }
            if (jsonObject != null && jsonObject.containsKey("frameNumber")) {
                val frameNumberStr = jsonObject.getString("frameNumber")
                // 帧数
                val frameNumber = frameNumberStr.toInt()
                // 当前播放的长度 20：帧数，1000：1秒，
                val time = frameNumber / PLAYBACK_LENGTH * 1000
                // 当前录像开始的时间
                val currentTime = startPlaybackTime
                playbackTime = currentTime + time
                handler.sendEmptyMessage(MSG_UPDATE_TIME)
            }
        }
    }

    private val deviceStatusCallback = object : TencentIOT.OnDeviceStatusCallback {
        override fun status(status: Int) {
            // Connecting marks the camera 1004 and reloads the database. Any other status marks it
            // -1003 and, on the UI thread, stops playback, schedules a reconnect and shows
            // loading.
            if (status == TencentIOT.CONNECTED) {
                iotCamera?.babyState = 1004
                requestNewDb()
            } else {
                iotCamera?.babyState = -1003
                runOnUiThread {
                    stopPlayback()
                    showLoadingUI()
                }
            }
        }
    }

    private fun requestNewDb() {
        // The cache is cleared first so chunks from an earlier transfer are not saved with this
        // one.
        videoCache.clear()
        // The progress callback ignores every url value except "download_finish". On that value
        // the transfer is stopped and the cache is saved in a lifecycle coroutine. parseDB follows
        // 200 ms after a successful save, and a failed save only ends the refresh spinner.
        TencentIOT.getInstance().startFile(Baby2App.productId, "record.db") { url, progress ->
            if (url == "download_finish") {
                TencentIOT.getInstance().stopFile(iotCamera?.deviceId)
                lifecycleScope.launch {
                    val result = PlaybackHelper.saveFile(videoCache)
                    if (result.isSuccess) {
                        handler.postDelayed({ parseDB() }, 200)
                    } else {
                        refreshLayout.finishRefresh()
                    }
                    result.exceptionOrNull()?.printStackTrace()
                }
            }
        }
    }

    private fun switchLandscape(isLandscape: Boolean) {
        // The shown view takes the selected day, speed, play status and data lists from the hidden
        // one, so both stay consistent. The final false keeps the selected day.
        if (isLandscape) {
            fullPlaybackView.visibility = View.VISIBLE
            mPlaybackView.visibility = View.GONE
            fullPlaybackView.selectYearMonthDay = mPlaybackView.selectYearMonthDay
            fullPlaybackView.curSpeed = mPlaybackView.curSpeed
            fullPlaybackView.setControlsVisibleAnimated(true, false, false)
            fullPlaybackView.playStatus = mPlaybackView.playStatus
            fullPlaybackView.setVideoInfoList(mPlaybackView.videoInfoList, mPlaybackView.videoEventList, dateList, false)
        } else {
            mPlaybackView.visibility = View.VISIBLE
            fullPlaybackView.visibility = View.GONE
            mPlaybackView.selectYearMonthDay = fullPlaybackView.selectYearMonthDay
            mPlaybackView.curSpeed = fullPlaybackView.curSpeed
            mPlaybackView.setControlsVisibleAnimated(true, false, false)
            mPlaybackView.playStatus = fullPlaybackView.playStatus
            mPlaybackView.setVideoInfoList(fullPlaybackView.videoInfoList, fullPlaybackView.videoEventList, dateList, false)
        }
    }

    /**
     * A single listener is shared by both playback views, so each callback acts on the activity
     * regardless of which view raised it.
     */
    private val controlListener = object : PlaybackControlListener {
        override fun onBackClick() {
            handleBack()
        }

        override fun onSeek(time: Long, timeZoneNumber: Float, isStart: Boolean, isDrag: Boolean) {
            // Only seek events flagged as a start trigger playback.
            if (isStart) {
                seekTo(time, timeZoneNumber, isDrag)
            }
        }

        fun onReconnect() {
            showLoadingUI()
            stopPlayback()
        }

        override fun onSpeedChanged(speed: Int) {
            // Any speed above 1 passes true to setSound. Otherwise soundEnabled is passed. The new
            // speed is then sent to the device as a text command.
            var isFastPlay = speed > 1
            var isMute = if (isFastPlay) {
                true
            } else {
                soundEnabled
            }

            TencentIOT.getInstance().setSound(isMute)
            TencentIOT.getInstance().sendCmdSync(Baby2App.productId, Baby2App.deviceName, "tencentP2P_set_speed,$speed", 1)
        }

        override fun onFullScreenClick(isFullscreen: Boolean) {
            // Full screen marks only the full view as full screen, and exit clears both. Huawei
            // devices above Android Q are also forced into landscape with the status bar and
            // navigation keys hidden.
            if (isFullscreen) {
                fullPlaybackView.setFullScreen(true)
                mPlaybackView.setFullScreen(false)
                setLandscape()
                if (RomUtils.isHuawei() && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    // 设置横屏
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    // 隐藏状态栏
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    // 隐藏虚拟按键
                    ScreenUtils.hideNavigationBar(this@Baby2PlayBackActivity)
                }
            } else {
                mPlaybackView.setFullScreen(false)
                fullPlaybackView.setFullScreen(false)
                setPortrait()
                ImmersionBar.with(this@Baby2PlayBackActivity).statusBarColor(R.color.basis_black).statusBarDarkFont(false).init()
            }
            initImmersionBar()
        }

        override fun onSnapshotClick() {
           // 拍照
            takeSnapshot()
        }

        override fun onMuteClick() {
            // The toggle works only when babyVoicePermission is 0. In any other case updateSound
            // forces sound back on.
            if (iotCamera?.babyVoicePermission == 0) {
                soundEnabled = !soundEnabled
                updateSound()
            }
        }

        override fun onRecordClick(recordOpen: Boolean) {
            if (recordOpen) {
                startRecord()
            } else {
                stopRecord2()
            }
        }

        override fun onFilterClick() {
           // 事件筛选
            PlaybackEventFilterDialog.setDeviceType(30).setSelectedEventTypes(filterEvents).setOnConfirmListener { dialog, selectedEventTypes ->
                confirmEventTypes(dialog, selectedEventTypes)
            }.setGravity(Gravity.BOTTOM).show(this@Baby2PlayBackActivity)
        }

        override fun onScaleClick() {
            // The dialog is a single shared instance, so an open one is dismissed before it is set
            // up again. The chosen scale is stored in MMKV under ReviewVideoScale and applied at
            // once.
            if (ResolutionDialog.getInstance(mContext).isShowing()) {
                ResolutionDialog.getInstance(mContext).dismiss()
            }
            ResolutionDialog.getInstance(mContext).setConfig(MMKV.defaultMMKV().decodeInt("ReviewVideoScale", 0),"").setListener { result ->
                MMKV.defaultMMKV().encode("ReviewVideoScale", result)
                setVideoScale(result)
            }.showResolutionTexts(permissionsArray!![0], permissionsArray!![1],"")
        }

        override fun onRetryClick() {
            Baby2App.reconnect()
        }

        override fun onLiveClick() {
            // Baby2App is sent back to the main screen and this activity closes.
            Baby2App.backToMain()
            finish()
        }

        override fun onEventSelected(event: VideoEvent?) {
            // indexOf gives -1 when the event is not in the current filtered list, which
            // setSelectedPosition also receives from confirmEventTypes. A null list gives position
            // 0.
            val i = filteredEvents?.indexOf(event) ?: 0
            eventAdapter?.setSelectedPosition(i)
        }

        override fun onTimeChanged(time: Long) {
        }

        override fun onDateSelected(time: Long) {
            // Recording ends, then the event list is rebuilt for the new day and scrolled to the
            // top.
            stopRecord2()
            filteredEvents = filterEventsByDay(time)
            updateEventList(filteredEvents, true)
        }
    }

    private fun confirmEventTypes(dialog: Dialog?, selectedEventTypes: Any?) {
        // Before the new selection applies, this scan can clear the adapter's highlighted row with
        // -1. It then replaces filterEvents with the dialog result cast to EventType, rebuilds the
        // list for selectedDayTime and shows the chip row only when a type is chosen.
        for (selectedEvent in filterEvents) {
            if (filteredEvents != null) {
                for (event in filteredEvents!!) {
                    if (selectedEvent.eventTypeValue.contains(event?.eventType?.eventTypeValue ?: "")) {
                        break
                    } else {
                        eventAdapter?.setSelectedPosition(-1)
                    }
                }
            }
        }
        filterEvents.clear()
        val events = ScreenUtils.castList(selectedEventTypes,EventType::class.java)
        filterEvents.addAll(events)
        filteredEvents = filterEventsByDay(selectedDayTime)
        updateEventList(filteredEvents, true)
        filterAdapter?.setFilters(filterEvents)
        filterRecyclerView.visibility = if (filterEvents.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun handleBack() {
        // In full screen, back returns to portrait instead of leaving the activity.
        if (isFullScreen) {
            setPortrait()
        } else {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    private var soundEnabled: Boolean = true
    private fun updateSound() {
        // Without a camera, or when babyVoicePermission is not 0, sound is forced on. The value
        // then goes to both volume icons and to the SDK.
        if (iotCamera == null || iotCamera!!.babyVoicePermission != 0) {
            soundEnabled = true
        }
        mPlaybackView.setVolumeSelected(soundEnabled)
        fullPlaybackView.setVolumeSelected(soundEnabled)
        TencentIOT.getInstance().setSound(soundEnabled)
    }

    private var permissionsArray: Array<String>? = null

    private fun takeSnapshot() {
        if (ScreenUtils.isExternalStorageMounted()) {
            // The photo path comes from FilePathUtil and is asserted non-null. The SDK callback
            // posts MSG_SNAPSHOT_SUCCESS so the toast shows on the main thread, then the media
            // database is told about the file.
            val path = FilePathUtil.createPhotoFilePath(mContext, iotCamera?.deviceId)
            TencentIOT.getInstance().snapShot(monitor, path!!) { _, _ ->
                val msg = Message().apply {
                    what = MSG_SNAPSHOT_SUCCESS
                }
                handler.sendMessage(msg)
                MediaFileDBUtils.notifyImageChanged(path)
            }
        } else {
            ToastUtil.showCenter(this, getResources().getString(R.string.tips_no_sdcard))
        }
    }

    private fun showSnapshotSuccessToast() {
        val snapShotOk = resources.getString(R.string.toast_snapshot_ok)
        ToastUtil.showCenter(this, snapShotOk)
    }

    private fun startRecord() {
        if (ScreenUtils.isExternalStorageMounted()) {
            // The target file is created before recording starts.
            currentRecordPath()
            val ret = TencentIOT.getInstance().startRecord(recordFilePath!!)

            // A non-zero result means recording did not start: both views reset, an error toast
            // shows and the empty file is deleted.
            if (ret != 0) {
                mPlaybackView.setStopRecord()
                fullPlaybackView.setStopRecord()
                ToastUtil.showCenter(this@Baby2PlayBackActivity, getString(R.string.toast_record_error))
                FileUtils.delete(recordFilePath)
                return
            }
            // The button stays disabled until the clock reaches 3 seconds, and the clock starts at
            // 0.
            setRecordEnabled(false)
            isRecording = true

            val message = Message()
            message.what = MSG_RECORDING_TIME
            message.arg1 = 0
            handler!!.sendMessage(message)

        } else {
            ToastUtil.showCenter(this, getResources().getString(R.string.tips_no_sdcard))
        }
    }

    private fun setRecordEnabled(enable: Boolean) {
        mPlaybackView.recordIv?.isEnabled = enable
        fullPlaybackView.recordIv?.isEnabled = enable
    }

    private fun currentRecordPath() {
        // Sets recordFilePath for startRecord and stopRecord2, resets both time labels and creates
        // the file.
        recordFilePath = FilePathUtil.createVideoFilePath(mContext,iotCamera?.deviceId)
        mPlaybackView.setRecordTime("00:00")
        fullPlaybackView.setRecordTime("00:00")
        FileUtils.createOrExistsFile(recordFilePath)
    }

    private fun stopRecord2() {
        // Does nothing unless recording, so every caller can invoke it without checking.
        if (!isRecording) return
        TencentIOT.getInstance().stopRecord()
        isRecording = false
        mPlaybackView.setStopRecord()
        fullPlaybackView.setStopRecord()

        MediaFileDBUtils.notifyVideoChanged(recordFilePath)
        // Removing the pending tick stops the clock loop started in startRecord.
        handler?.removeMessages(MSG_RECORDING_TIME)
        setRecordEnabled(true)
        val videoFileSize = FileUtils.getFileLength(recordFilePath)
        // A file of zero or negative length is deleted and the failure toast is chosen. For
        // example, a length of 0 gives toast_record_fail, and any positive length gives
        // toast_record_ok. The toast shows 100 ms later.
        if (videoFileSize<=0){
            FileUtils.delete(recordFilePath)
        }
        val toastText = getString(if (videoFileSize > 0) R.string.toast_record_ok else R.string.toast_record_fail)
        Handler(Looper.getMainLooper()).postDelayed({ showToast(toastText) }, 100)
    }

    private fun showToast(text: String) {
        ToastUtil.showCenter(this, text)
    }

    /**
     * Raw chunks of record.db, collected between requestNewDb and the save.
     */
    private val videoCache = ArrayList<ByteArray>()
    private fun parseDB() {
        // The lists are cleared synchronously before the coroutine reads the database, so they
        // stay empty until the read finishes.
        videoList.clear()
        eventList.clear()
        dateList.clear()
        lifecycleScope.launch {
            val readVideoDataResult = PlaybackHelper.readVideoData()
            if (readVideoDataResult.isSuccess) {
                val readVideoData = readVideoDataResult.getOrNull()!!
                // With no videos, the no-records state is shown and events are not read.
                if (readVideoData.first.isEmpty()) {
                    handler?.sendEmptyMessage(MSG_NO_RECORDS_3)
                    return@launch
                }
                dateList.addAll(readVideoData.second)
                videoList.addAll(readVideoData.first.toList())
                // The time zone comes from the last video in the list and is used for the event
                // read and for later seeks.
                timeZoneNumber = readVideoData.first[readVideoData.first.size - 1].timeZoneNumber
                val readVideoEventResult = PlaybackHelper.readVideoEvent(timeZoneNumber)
                if (readVideoEventResult.isSuccess) {
                    eventList.addAll(readVideoEventResult.getOrNull()!!.toList())
                    handler?.sendEmptyMessage(MSG_REFRESH_LIST)
                    return@launch
                }
                // A failed event read still refreshes, with videos and an empty event list.
                readVideoEventResult.exceptionOrNull()?.let {
                    it.printStackTrace()
                    handler?.sendEmptyMessage(MSG_REFRESH_LIST)
                }
            } else {
                readVideoDataResult.exceptionOrNull()?.printStackTrace()
                handler?.sendEmptyMessage(MSG_NO_RECORDS_3)
            }
        }
    }

    /**
     * 设置摄像头播放时间
     */
    fun seekTo(dragTime: Long, timeZoneNumber: Float, isDrag: Boolean) {
        // isLoadingFile stays true until the first MSG_UPDATE_TIME, which arrives from a rendered
        // frame or from SEI.
        mPlaybackView.setViewStatus(PlaybackStatus.FLAG_LOADING)
        fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_LOADING)
        isLoadingFile = true
        // Both values are reset so later SEI frame counts are measured from this point.
        startPlaybackTime = dragTime
        playbackTime = dragTime
        // When the drag-loading state is already set it is kept. Otherwise isDrag selects drag
        // loading, which also ends recording, or the first-success state.
        if (mPlaybackView.viewStatus != PlaybackStatus.FLAG_LOADING_BY_DRAG) {
            if (isDrag) {
                mPlaybackView.setViewStatus(PlaybackStatus.FLAG_LOADING_BY_DRAG)
                fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_LOADING_BY_DRAG)
                stopRecord2()
            } else {
                mPlaybackView.setViewStatus(PlaybackStatus.FLAG_LOADING_FIRST_SUCCESS)
                fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_LOADING_FIRST_SUCCESS)
            }
        }
        mPlaybackView.setBaseTimeAndOffset(dragTime, timeZoneNumber)
        fullPlaybackView.setBaseTimeAndOffset(dragTime, timeZoneNumber)
        // The SDK takes whole seconds. Example: a dragTime of 90500 ms becomes 90.
        playFile(dragTime/1000)
    }

    fun restartStream() {
        Baby2App.reconnect()
    }

    private fun playFile(dragTime: Long) {
        var speed = mPlaybackView.curSpeed
        // Any speed above 1 passes true to playFile. Otherwise soundEnabled is passed.
        var isMute = if (speed > 1) {
            true
        } else {
            soundEnabled
        }
        TencentIOT.getInstance().playFile(monitor, 1, dragTime, 2, isMute)
        val handler = Handler(Looper.getMainLooper())
        // After 500 ms the current speed is sent to the device again, so playback continues at the
        // speed chosen before the seek.
        handler.postDelayed({
            val request = "tencentP2P_set_speed,$speed"
            TencentIOT.getInstance().sendCmdSync(Baby2App.productId, Baby2App.deviceName, request, 1)
        }, 500)
    }

    private fun validateViewStatus(): Boolean {
        // Returns true while either view shows the no-SD-card state.
        if (PlaybackStatus.FLAG_NO_SD_CARD == mPlaybackView.viewStatus || PlaybackStatus.FLAG_NO_SD_CARD == fullPlaybackView.viewStatus) return true
        return false
    }


    /**
     * 是否正在加载回放文件
     */
    private var isLoadingFile = false

    /**
     * reloadTimer drives the 60-second database reload, and queryTimer drives the one-second
     * watch-time check.
     */
    private val reloadTimer = TencentTimer()
    private val queryTimer = TencentTimer()

    // 由定时刷新触发的数据库重新加载
    private var isAutoReload: Boolean = false
    // 获取录像数据库文件
    private fun startReloadTimer() {
        // Any running timer is stopped first, so repeated onResume calls never stack reload tasks.
        stopReloadTimerAndTask()
        //60 秒刷新一次
        reloadTimer.start(60000L, 60000L) {
            // The flag tells MSG_REFRESH_LIST to refresh without resetting the selected day.
            isAutoReload = true
            requestNewDb()
        }
    }

    private fun updateEventList(events: List<VideoEvent?>?, scrollToTop: Boolean) {
        // Null entries are dropped before the adapter receives the list. A null or empty input
        // shows the empty state instead.
        if (events != null && events.isNotEmpty()) {
            showContent()
            val list = ArrayList<VideoEvent>()
            for (event in events) {
                if (event != null) {
                    list.add(event)
                }
            }
            eventAdapter?.setEvents(list)
            if (scrollToTop) swipeRecyclerView.scrollToPosition(0)
        } else {
            showEmpty()
        }
        // Called on every path so the pull-to-refresh spinner always ends.
        this.refreshLayout.finishRefresh()
    }

    private fun showOfflineUI() {
        mPlaybackView.setViewStatus(PlaybackStatus.FLAG_OFFLINE)
        fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_OFFLINE)
    }

    private fun showDisconnectedUI() {
        mPlaybackView.setViewStatus(PlaybackStatus.FLAG_DISCONNECTED)
        fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_DISCONNECTED)
    }

    private fun showLoadingUI() {
        mPlaybackView.setViewStatus(PlaybackStatus.FLAG_LOADING)
        fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_LOADING)
    }

    private fun showNoSdCardUI() {
        mPlaybackView.setViewStatus(PlaybackStatus.FLAG_NO_SD_CARD)
        fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_NO_SD_CARD)
    }

    private fun showNoRecordsUI(status: Int) {
        // Every status code maps to the same FLAG_NO_RECORDS state.
        mPlaybackView.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS)
        fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS)
    }

    /**
     * Synchronized on the activity, so overlapping refreshes run one after another.
     */
    @Synchronized
    private fun updateVideoListData(resetSelectDay: Boolean) {
        val setVideoInfoList: BabyProProProPlaybackView?
        if (eventList.isEmpty()) {
            showEmpty()
        } else {
            // The day is taken from the portrait view even in full screen. Calendar months start
            // at 0, so a stored month of 3 is set as 2. The time of day stays at the current time.
            val selectDate = mPlaybackView.selectYearMonthDay
            val startVidoCal = Calendar.getInstance()
            startVidoCal.time = Date(System.currentTimeMillis())
            selectDate?.let {
                startVidoCal.set(Calendar.YEAR, selectDate[0])
                startVidoCal.set(Calendar.MONTH, selectDate[1] - 1)
                startVidoCal.set(Calendar.DAY_OF_MONTH, selectDate[2])
            }
            filteredEvents = filterEventsByDay(startVidoCal.timeInMillis)
            updateEventList(filteredEvents, resetSelectDay)
            filterAdapter?.setFilters(filterEvents)
            filterRecyclerView.visibility = if (filterEvents.isEmpty()) View.GONE else View.VISIBLE
        }
        // Only the visible view gets the new data. switchLandscape copies it to the other view
        // when orientation changes.
        setVideoInfoList = if (isFullScreen) fullPlaybackView else mPlaybackView
        setVideoInfoList?.setVideoInfoList(videoList, eventList, dateList, resetSelectDay)
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2_activity_playback
    }

    private fun initPlaybackViews() {
        val startVideoDate = IntArray(3)
        // Today's date string is split on "-" into year, month and day integers. The code expects
        // three numeric parts.
        val time = DateTimeHelper.getTodayDate()!!
        val splitBy = time.split("-")
        startVideoDate[0] = splitBy[0].toInt()
        startVideoDate[1] = splitBy[1].toInt()
        startVideoDate[2] = splitBy[2].toInt()

        mPlaybackView = findViewById(R.id.babypro_playbackView)
        fullPlaybackView = findViewById(R.id.babypro_playbackViewFull)

        // Speed starts at 0 here, and onResume then sets it to 1.
        mPlaybackView!!.curSpeed = 0
        fullPlaybackView!!.curSpeed = 0
        mPlaybackView!!.setVoicePermission(iotCamera?.permissionStatus ?: 0, iotCamera?.babyVoicePermission ?: 0)
        fullPlaybackView!!.setVoicePermission(iotCamera?.permissionStatus ?: 0, iotCamera?.babyVoicePermission ?: 0)
        mPlaybackView!!.selectYearMonthDay = startVideoDate
        fullPlaybackView!!.selectYearMonthDay = startVideoDate

        mPlaybackView!!.setOnControlListener(controlListener)
        fullPlaybackView!!.setOnControlListener(controlListener)
        monitor = findViewById(R.id.videoMonitor)
        (mPlaybackView as BabyProProPlaybackViewTouch).setOverlayView(monitor)
        (fullPlaybackView as BabyProProPlaybackViewTouch).setOverlayView(monitor)
        bottomLayout = findViewById(R.id.bottomLayout)
        refreshLayout = findViewById(R.id.smartRefreshLayout)
        swipeRecyclerView = findViewById(R.id.swipeRecyclerView)
        filterRecyclerView = findViewById(R.id.eventFilterRv)
        // Posted so the size is read after layout, when width and height are no longer zero.
        monitor.post {
            monitorWidth = monitor.width
            monitorHeight = monitor.height
        }

        monitor.setOnSurfaceRenderListener(object : TencentMonitor.OnSurfaceRenderListener {
            override fun start(surface: Surface) {
            }

            override fun render() {
                // While a file is loading, each rendered frame posts MSG_UPDATE_TIME. The first
                // one switches the views out of the loading state.
                if (isLoadingFile) {
                    handler?.sendEmptyMessage(MSG_UPDATE_TIME)
                }
            }

            override fun destroy() {
            }
        })
        initEventList()
    }

    private fun initEventList() {
        // Pull-to-refresh is on and load-more is off. A refresh calls onRefresh on this activity.
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setEnableLoadMore(false)
        refreshLayout.setOnRefreshListener(this)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        swipeRecyclerView.layoutManager = layoutManager
        swipeRecyclerView.itemAnimator = DefaultItemAnimator()

        // Tapping a row seeks to that event's start through handleEventClick2.
        eventAdapter = PlaybackAdapter(this, eventList)
        swipeRecyclerView.adapter = eventAdapter
        eventAdapter?.setCommonOnItemClickListener { view, position, data ->
            handleEventClick2(view, position, data)
        }
    }

    private fun showEmpty() {
        bottomLayout.visibility = View.GONE
        // A ViewStub can be inflated only once. The first call inflates it and keeps the result,
        // and later calls only change its visibility.
        if (null == viewStub) {
            val vs = findViewById<ViewStub>(R.id.viewStub)
            viewStub = vs.inflate()
        } else {
            viewStub!!.visibility = View.VISIBLE
        }
    }

    private fun showContent() {
        bottomLayout.visibility = View.VISIBLE
        if (viewStub != null) {
            viewStub!!.visibility = View.GONE
        }
    }

    private fun initAdapter() {
        // A horizontal row of chips for filterEvents. Tapping a chip removes that filter.
        val linearSnapHelper = LinearLayoutManager(this)
        linearSnapHelper.orientation = LinearLayoutManager.HORIZONTAL
        filterRecyclerView.layoutManager = linearSnapHelper
        filterRecyclerView.itemAnimator = DefaultItemAnimator()

        filterAdapter = FilterAdapter(this, filterEvents)
        filterRecyclerView.adapter = filterAdapter
        filterAdapter?.setCommonOnItemClickListener { view, position, data ->
            handleFilterRemoved(view, position, data)
        }
        filterRecyclerView.visibility = if (filterEvents.isEmpty()) View.GONE else View.VISIBLE
    }

    private var userUid: String? = null

    private fun startQueryTimer() {
        // Runs immediately and then every second until stopQueryTimer.
        queryTimer.start(0L, 1000L) {
            checkAndSeek()
        }
    }

    private fun checkAndSeek() {
        // Returns at once when nothing has been played.
        val currentTime = playbackTime
        if (currentTime <= 0) {
            return
        }

        if (WatchTimeUtils.isInWatchTime(
                currentTime, permissionsDateList)) {
            // The position lookup works on a copy of videoList, and the loop below reads
            // the same copy.
            val list = ArrayList<VideoInfo>()
            list.addAll(videoList)
            // From the index of the video holding the current position, the loop steps forward
            // past videos marked isPrivateTime. Example: four videos with the current one at index
            // 1, index 2 private and index 3 not, lead to a seek to the start of index 3. If
            // indexes 2 and 3 are both private, the index reaches 4 and the seek goes back 60000
            // ms.
            var nextVideoIndex = VideoLineDateUtils.getVideoIndexBySelectedTime(playbackTime,list)
            do {
                nextVideoIndex++
            }while (nextVideoIndex<list.size && list[nextVideoIndex].isPrivateTime)
            val seekTime = if (nextVideoIndex >= list.size) {
                playbackTime - 60000
            } else {
                list[nextVideoIndex].startTimeMillis
            }
            // The seek is posted with runOnUiThread because it changes views.
            runOnUiThread {
                waitSeekTimeAndSeek(seekTime)
            }
        }
    }

    private fun waitSeekTimeAndSeek(seekTime: Long) {
        seekTo(seekTime, timeZoneNumber, true)
    }

    /**
     * 停止定时器和任务
     */
    private fun stopReloadTimerAndTask() {
        // The flag is cleared so a stale auto-reload mark cannot change the next manual refresh.
        isAutoReload = false
        reloadTimer.stop()
    }

    private fun stopQueryTimer() {
        queryTimer.stop()
    }
    /**
     * Set by parseDB from the last video. It is passed to every seek and view time update.
     */
    private var timeZoneNumber: Float = 0f

    /**
     * 释放资源并停止定时器
     */
    private fun releaseVideoResources() {
        stopQueryTimer()
        videoCache.clear()
        // Removes all pending messages and runnables on this handler, including recording ticks
        // and delayed seeks. The separate Handler instances created in playFile and stopRecord2
        // are not covered.
        handler?.removeCallbacksAndMessages(null)
        mPlaybackView.dismissPanels()
        fullPlaybackView.dismissPanels()
        videoList.clear()
        eventList.clear()
        filterEvents.clear()
    }

}
