/*
 * Plays back a camera's recorded video through TencentIOT and shows the recorded events for the
 * selected day. It keeps a portrait view and a full-screen view of the same time line, and it
 * copies their state across whenever the orientation changes. On resume, and then once a minute,
 * queryDatabase asks the device for "record.db". Its chunks gather in _audioData until
 * "download_finish" hands them to saveDatabaseAndRefresh. parseDatabase then fills videoInfos,
 * videoEvents and dates, and posts message 513 to the main-looper handler, whose handleMessage
 * makes every status change to the views. Seeks set seeking, currentTime and seekTime. SEI frame
 * numbers and surface renders then post 514 to move the time line and clear the loading state.
 */
package com.bridarex.baby4.activity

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

import app.playback.FilterAdapter
import app.playback.PlaybackAdapter

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.RomUtils
import com.blankj.utilcode.util.FileUtils
import com.gyf.immersionbar.ImmersionBar
import com.gyf.immersionbar.BarHide
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.babypro.view.playback.BabyProProProPlaybackView
import listener.PlaybackControlListener
import com.bridarex.babypro.view.playback.PlaybackStatus
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.FilePathUtil
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.data.MessageType
import com.bridarex.device.database.EventType
import com.bridarex.device.database.PlaybackHelper
import com.bridarex.device.database.VideoEvent
import com.bridarex.device.database.VideoInfo
import com.bridarex.device.dialog.PlaybackEventFilterDialog
import com.bridarex.device.dialog.ResolutionDialog
import com.bridarex.device.util.ViewAspectHelper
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


import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch



/**
 * Registered as the SmartRefreshLayout listener in initEventList, so a pull on the event list
 * lands in onRefresh.
 */
class Baby4PlayBackActivity : BaseActivity2(), OnRefreshListener {

    companion object

    /**
     * Portrait time line. fullPlaybackView is its landscape twin, and switchPlaybackView shows
     * only one of the two at a time.
     */
    private var playbackView: BabyProProProPlaybackView? = null
    private var fullPlaybackView: BabyProProProPlaybackView? = null
    private var monitor: TencentMonitor? = null
    private var emptyLayout: View? = null
    private var bottomLayout: RelativeLayout? = null
    private var camera: IOTCamera? = null
    /**
     * Built in initView with exactly two entries. The index saved under "ReviewVideoScale" picks
     * one of them, so only 0 and 1 are valid indices.
     */
    private var scaleOptions: Array<String>? = null

    // Monitor layout dimensions
    private var monitorWidth = 0
    /**
     * Set once, in the monitor's post callback after its first layout, and put back on the monitor
     * when onConfigurationChanged sees portrait.
     */
    private var monitorHeight = 0

    // State flags
    private var isFullScreen = false
    /**
     * Set by seekPlayback. The first 514 message clears it and marks both views successful, so a
     * render or SEI frame is what ends a loading state.
     */
    private var seeking = false
    private var userUid: String? = null
    private val stepTimer = TencentTimer()
    /**
     * Set by the minute timer before each download. When message 513 sees it, it refreshes the
     * list without re-seeking.
     */
    private var needRefresh = false
    private var speed = 0f
    /**
     * Time in milliseconds where the current seek started. onInfoSEI adds the device's frame
     * offset to it.
     */
    private var currentTime: Long = System.currentTimeMillis()
    /**
     * Playback position in milliseconds. The starting value of -1 fails every "> 0" check, so
     * nothing resumes or re-seeks until a seek has happened.
     */
    private var seekTime: Long = -1
    private var recording = false
    private var recordPath: String? = null
    /**
     * The date- and type-filtered events shown in eventAdapter. onEventSelected looks up positions
     * in this list, not in videoEvents.
     */
    private var currentEvents: List<VideoEvent?>? = null

    // Event list UI
    private var refreshLayout: SmartRefreshLayout? = null
    private var eventRecyclerView: SwipeRecyclerView? = null
    private var eventAdapter: PlaybackAdapter? = null
    /**
     * The last date given to filterEventsByDate. Filter changes reuse it, so they keep the current
     * day.
     */
    private var selectTime = 0L

    // Filter list UI
    private var filterAdapter: FilterAdapter? = null
    private var filterRecyclerView: RecyclerView? = null

    // Data
    private val videoInfos = ArrayList<VideoInfo>()
    private val videoEvents = ArrayList<VideoEvent>()
    private val selectedEventTypes = ArrayList<EventType>()
    private val dates = ArrayList<String>()

    // Settings
    private var watchTimes: String? = null
    private var watchMode = 1
    private var voiceEnabled = true
    private val privacyTimer = TencentTimer()
    /**
     * Created in initView on the main looper. Callbacks from other threads post their numeric
     * codes here, so every view update runs on the UI thread.
     */
    private var handler: Handler? = null

    // Callbacks
    private val deviceStatusCallback = object : TencentIOT.OnDeviceStatusCallback {
        override fun status(status: Int) {
            if (status == TencentIOT.CONNECTED) {
                camera?.setBabyState(1004)
                queryDatabase()
            } else {
                camera?.setBabyState(-1003)
                lifecycleScope.launch(Dispatchers.Main) {
                    playbackView?.setViewStatus(PlaybackStatus.FLAG_DISCONNECTED)
                    fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_DISCONNECTED)
                }
            }
        }
    }

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        // Each received chunk is appended in arrival order. queryDatabase empties the list before
        // every download, so the list holds only the current file.
        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {
            data?.let { _audioData.add(it) }
        }

        // Only payloads that JsonUtil accepts as JSON reach Baby4App.updateDeviceData; anything
        // else is dropped.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby4App.updateDeviceData(requestCmd)
            }
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {}

        // A payload that fails to parse leaves seiData null and is ignored, as is JSON without
        // "frameNumber".
        override fun onInfoSEI(seiInfo: String?) {
            if (seiInfo == null) return
            var seiData: JSONObject? = null
            try {
                seiData = JSON.parseObject(seiInfo)
            } catch (_: Exception) {
            }
            if (seiData != null && seiData.containsKey("frameNumber")) {
                val frameStr = seiData.getString("frameNumber")
                val frameInt = Integer.parseInt(frameStr)
                // The device reports frames at 20 per second
                val frameSec = frameInt / 20
                // Integer division drops partial seconds. For example, frameNumber 130 gives 6 s,
                // so seekTime becomes currentTime + 6000 before 514 moves the time line.
                seekTime = currentTime + frameSec * 1000
                handler?.sendEmptyMessage(514)
            }
        }
    }

    private val controlListener = object : PlaybackControlListener {
        // The toggle works only when getBabyVoicePermission returns 0. Otherwise applyVoiceState
        // forces voice back on.
        override fun onMuteClick() {
            if (camera?.getBabyVoicePermission() == 0) {
                voiceEnabled = !voiceEnabled
                applyVoiceState()
            }
        }

        // Sets the full-screen flag on each view, then requests the new orientation.
        // onConfigurationChanged does the actual view swap once the orientation has changed.
        override fun onFullScreenClick(isFullScreen: Boolean) {
            if (isFullScreen) {
                fullPlaybackView?.setFullScreen(true)
                playbackView?.setFullScreen(false)
                setLandscape()
                if (RomUtils.isHuawei()) {
                    // The forced landscape and full-screen flags apply only when RomUtils.isHuawei() holds and
                    // on API levels above 29.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                        ScreenUtils.hideNavigationBar(this@Baby4PlayBackActivity)
                    }
                }
            } else {
                playbackView?.setFullScreen(false)
                fullPlaybackView?.setFullScreen(false)
                setPortrait()
                ImmersionBar.with(this@Baby4PlayBackActivity)
                    .statusBarColor(R.color.basis_black)
                    .statusBarDarkFont(false)
                    .init()
            }
            applyImmersionBar()
        }

        // Shows loading on both views, then tears down and reconnects the device link.
        override fun onRetryClick() {
            showLoading()
            stopAndRestartStream()
        }

        // Any running recording is stopped first. The list is then re-filtered for the chosen day
        // and scrolled back to the top.
        override fun onDateSelected(date: Long) {
            stopRecording()
            currentEvents = filterEventsByDate(date)
            updateEventList(currentEvents, true)
        }

        override fun onTimeChanged(time: Long) {}

        override fun onSnapshotClick() {
            takeSnapshot()
        }

        // Seeks made while the view reports the device offline are ignored.
        override fun onSeek(time: Long, speed: Float, isOnline: Boolean, isDragging: Boolean) {
            if (isOnline) {
                seekPlayback(time, speed, isDragging)
            }
        }

        override fun onSpeedChanged(speed: Int) {
            // Sound stays on during fast playback: at a speed above 1, setSound(true) is used even
            // if the user muted.
            TencentIOT.getInstance().setSound(speed > 1 || voiceEnabled)
            TencentIOT.getInstance().sendCmdSync(
                Baby4App.productId,
                Baby4App.deviceName,
                "tencentP2P_set_speed,$speed",
                1
            )
        }

        // Opens the filter dialog preset with the current selection. On confirm, the dialog's data
        // replaces that selection in applyEventFilter.
        override fun onFilterClick() {
            PlaybackEventFilterDialog.setDeviceType(37)
                .setSelectedEventTypes(selectedEventTypes)
                .setOnConfirmListener { _, data ->
                    applyEventFilter(data)
                }
                .setGravity(Gravity.BOTTOM)
                .show(this@Baby4PlayBackActivity)
        }

        override fun onRecordClick(start: Boolean) {
            if (start) {
                startRecording()
            } else {
                stopRecording()
            }
        }

        override fun onBackClick() {
            handleBack()
        }

        override fun onLiveClick() {
            Baby4App.backToMain()
        }

        // A dialog that is already showing is dismissed first, so it reopens with the saved scale
        // index. Only the two scaleOptions texts are offered, and the choice goes to
        // saveVideoScale.
        override fun onScaleClick() {
            if (ResolutionDialog.getInstance(mContext).isShowing()) {
                ResolutionDialog.getInstance(mContext).dismiss()
            }

            ResolutionDialog.getInstance(mContext)
                .setConfig(MMKV.defaultMMKV().decodeInt("ReviewVideoScale", 0), "")
                .setListener { scaleIndex -> saveVideoScale(scaleIndex) }
                .showResolutionTexts(scaleOptions!![0], scaleOptions!![1], "")
        }

        override fun onEventSelected(event: VideoEvent?) {
            // indexOf returns -1 for an event that is not in currentEvents. A null list falls back
            // to position 0.
            val index = currentEvents?.indexOf(event) ?: 0
            eventAdapter?.setSelectedPosition(index)
        }
    }

    private val _audioData = ArrayList<ByteArray>()

    /**
     * Routes every message on handler to handleMessage.
     */
    private val messageCallback = Handler.Callback { msg ->
        handleMessage(msg)
    }

    /**
     * While either view shows the no-SD-card status, every code is ignored, including repeats of
     * 258. The method returns true on every path, so the handler never treats a message as
     * unhandled.
     */
    private fun handleMessage(msg: Message): Boolean {
        val noSdCard = PlaybackStatus.FLAG_NO_SD_CARD
        if (noSdCard != playbackView?.getViewStatus() && noSdCard != fullPlaybackView?.getViewStatus()) {
            when (msg.what) {
                // Sent after parseDatabase. A timer refresh only redraws and clears needRefresh. A
                // refresh with a known seekTime and no recording redraws, then re-seeks there by
                // drag. A refresh during a recording, or one with no position yet, redraws and
                // scrolls the list to the top.
                513 -> {
                    if (isFinishing) {
                        return true
                    }
                    if (needRefresh) {
                        refreshEventsByDate(false)
                        needRefresh = false
                    } else if (seekTime > 0L) {
                        if (!recording) {
                            refreshEventsByDate(false)
                            seekPlayback(seekTime, speed, true)
                        } else {
                            refreshEventsByDate(true)
                        }
                    } else {
                        refreshEventsByDate(true)
                    }
                }
                // Posted from onInfoSEI and from surface renders during a seek. Only the visible
                // view gets the new base time and a time-line redraw.
                514 -> {
                    if (seeking) {
                        seeking = false
                        playbackView?.setViewStatus(PlaybackStatus.FLAG_SUCCESSFUL)
                        fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_SUCCESSFUL)
                    }
                    val timeView = if (isFullScreen) fullPlaybackView else playbackView
                    timeView?.setBaseTimeAndOffset(seekTime, speed)
                    val lineView = if (isFullScreen) fullPlaybackView else playbackView
                    lineView?.setViewStatus(PlaybackStatus.FLAG_UPDATE_VIDEO_LINE)
                }
                // 3 comes from parseDatabase when it finds no video or the read fails.
                1, 2, 3 -> {
                    playbackView?.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS)
                    fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS)
                }
                4 -> {
                    playbackView?.setViewStatus(PlaybackStatus.FLAG_RECORDING)
                    fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_RECORDING)
                }
                // Clears needRefresh and parses the stored record file again.
                5 -> {
                    needRefresh = false
                    parseDatabase()
                }
                // Recording tick. Each message shows its elapsed seconds and schedules the next
                // one 1000 ms later, so arg1 counts 0, 1, 2 and so on until stopRecording removes
                // code 6. startRecording disables the record button, and it is enabled again at 3
                // seconds, so a recording cannot be stopped sooner than that.
                6 -> {
                    val seconds = msg.arg1
                    playbackView?.setRecordTime(DateTimeHelper.formatDuration(seconds))
                    fullPlaybackView?.setRecordTime(DateTimeHelper.formatDuration(seconds))
                    if (seconds == 3) {
                        setRecordEnabled(true)
                    }
                    val next = Message()
                    next.what = 6
                    next.arg1 = seconds + 1
                    handler?.sendMessageDelayed(next, 1000L)
                }
                // Posted from the snapshot callback, so the toast appears on the main thread.
                7 -> {
                    ToastUtil.show(this, resources.getString(R.string.toast_snapshot_ok))
                }
                257 -> {
                    playbackView?.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS)
                    fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS)
                }
                258 -> {
                    playbackView?.setViewStatus(noSdCard)
                    fullPlaybackView?.setViewStatus(noSdCard)
                }
                259 -> {
                    playbackView?.setViewStatus(PlaybackStatus.FLAG_OFFLINE)
                    fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_OFFLINE)
                }
                260 -> {
                    playbackView?.setViewStatus(PlaybackStatus.FLAG_DISCONNECTED)
                    fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_DISCONNECTED)
                }
            }
        }
        return true
    }

    override fun getLayoutId() = R.layout.baby4_activity_playback

    override fun initView() {
        super.initView()
        // The handler must exist before any view or device callback can post to it.
        handler = Handler(Looper.getMainLooper(), messageCallback)
        val app = Baby4App
        camera = app.camera
        scaleOptions = arrayOf(
            getString(R.string.baby_fullscreen_scale),
            "16:9"
        )
        userUid = SpUtils.getString(this, "USERUID")
        // initPlaybackViews finds filterRecyclerView, so it must run before initFilterList, which
        // sets that view up.
        initPlaybackViews()
        initWatchTime()
        initFilterList()
        app.addActivity(this)
    }

    /**
     * Horizontal row of the selected event types. A tap removes that type, and the row is hidden
     * while the selection is empty.
     */
    private fun initFilterList() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        filterRecyclerView?.layoutManager = layoutManager
        filterRecyclerView?.itemAnimator = DefaultItemAnimator()
        filterAdapter = FilterAdapter(this, selectedEventTypes)
        filterRecyclerView?.adapter = filterAdapter
        filterAdapter?.setCommonOnItemClickListener { _, position, _ ->
            removeEventFilter(position)
        }
        filterRecyclerView?.visibility = if (selectedEventTypes.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * position indexes selectedEventTypes, which the adapter shares. The list is re-filtered for
     * selectTime and scrolled back to the top.
     */
    private fun removeEventFilter(position: Int) {
        selectedEventTypes.removeAt(position)
        currentEvents = filterEventsByDate(selectTime)
        updateEventList(currentEvents, true)
        filterAdapter?.setFilters(selectedEventTypes)
        filterRecyclerView?.visibility = if (selectedEventTypes.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun initWatchTime() {
        WatchTimeUtils.parseWatchInfo(camera?.getSettings()) { mode, times ->
            onWatchTimeParsed(mode, times)
        }
    }

    /**
     * Privacy mode means mode 0 and a camera permission status other than 0. Only then does the
     * once-a-second privacy timer start, and PlaybackHelper gets the same flag and time ranges.
     */
    private fun onWatchTimeParsed(mode: Int, times: String) {
        watchMode = mode
        watchTimes = times
        val inPrivacyMode = mode == 0 && camera?.getPermissionStatus() != 0
        if (inPrivacyMode) {
            startPrivacyTimer()
        }
        PlaybackHelper.setPlaybackInfo(userUid, camera?.getDeviceId(), inPrivacyMode, times)
    }

    private fun initPlaybackViews() {
        val today = IntArray(3)
        // Expects three dash-separated numbers in year, month, day order with the month 1-based,
        // the same layout refreshEventsByDate reads back from getSelectYearMonthDay.
        val dateParts = DateTimeHelper.getTodayDate()!!.split("-").toTypedArray()
        today[0] = Integer.parseInt(dateParts[0])
        today[1] = Integer.parseInt(dateParts[1])
        today[2] = Integer.parseInt(dateParts[2])

        playbackView = findViewById(R.id.babypro_playbackView)
        fullPlaybackView = findViewById(R.id.babypro_playbackViewFull)
        playbackView?.setCurSpeed(0)
        fullPlaybackView?.setCurSpeed(0)
        playbackView?.setVoicePermission(
            camera?.getPermissionStatus() ?: 0,
            camera?.getBabyVoicePermission() ?: 0
        )
        fullPlaybackView?.setVoicePermission(
            camera?.getPermissionStatus() ?: 0,
            camera?.getBabyVoicePermission() ?: 0
        )
        playbackView?.setSelectYearMonthDay(today)
        fullPlaybackView?.setSelectYearMonthDay(today)
        playbackView?.setOnControlListener(controlListener)
        fullPlaybackView?.setOnControlListener(controlListener)

        monitor = findViewById(R.id.videoMonitor)
        playbackView?.setOverlayView(monitor)
        fullPlaybackView?.setOverlayView(monitor)
        bottomLayout = findViewById(R.id.bottomLayout)

        refreshLayout = findViewById(R.id.smartRefreshLayout)
        eventRecyclerView = findViewById(R.id.swipeRecyclerView)
        filterRecyclerView = findViewById(R.id.eventFilterRv)

        // Width and height are 0 before layout, so they are read in a posted runnable after the
        // first pass.
        monitor?.post {
            monitorWidth = monitor?.width ?: 0
            monitorHeight = monitor?.height ?: 0
        }
        monitor?.setOnSurfaceRenderListener(object : TencentMonitor.OnSurfaceRenderListener {
            override fun destroy() {}

            // While a seek is pending, each rendered frame posts 514, which ends the loading state
            // even without SEI data.
            override fun render() {
                if (seeking) {
                    handler?.sendEmptyMessage(514)
                }
            }

            override fun start(surface: Surface) {}
        })

        initEventList()
    }

    /**
     * Pull-to-refresh is on and load-more is off. The adapter is built on videoEvents, and
     * setEvents later replaces the shown items.
     */
    private fun initEventList() {
        refreshLayout?.setEnableRefresh(true)
        refreshLayout?.setEnableLoadMore(false)
        refreshLayout?.setOnRefreshListener(this)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        eventRecyclerView?.layoutManager = layoutManager
        eventRecyclerView?.itemAnimator = DefaultItemAnimator()
        eventAdapter = PlaybackAdapter(this, videoEvents)
        eventRecyclerView?.adapter = eventAdapter
        eventAdapter?.setCommonOnItemClickListener { _, _, data ->
            onEventItemClick(data)
        }
    }

    /**
     * Stops any recording, then seeks to the event's start time as a non-drag seek, so the views
     * show the first-load status.
     */
    private fun onEventItemClick(data: Any?) {
        stopRecording()
        val event = data as VideoEvent
        seekPlayback(event.startTimeMillis, event.timeZoneNumber, false)
        ToastUtil.showDefault(this, StringUtils.getString(R.string.baby_playback_select_tips))
    }

    /**
     * Saves the index first, so the next landscape switch in onConfigurationChanged reads it back.
     */
    private fun saveVideoScale(scaleType: Int) {
        MMKV.defaultMMKV().encode("ReviewVideoScale", scaleType)
        applyVideoScale(scaleType)
    }

    /**
     * scaleType indexes scaleOptions directly, so it must be 0 or 1. The monitor's aspect ratio
     * follows the same index.
     */
    private fun applyVideoScale(scaleType: Int) {
        fullPlaybackView?.setVideoScale(scaleOptions!![scaleType])
        monitor?.let {
            ViewAspectHelper.applyAspectRatio(this, it, null, scaleType)
        }
    }

    /**
     * Stops any earlier timer first, so only one runs. The first tick comes after 60 s and then
     * one every 60 s, and each sets needRefresh and downloads record.db again.
     */
    private fun startTimer() {
        stopTimer()
        stepTimer.start(60000L, 60000L) {
            needRefresh = true
            queryDatabase()
            Unit
        }
    }

    /**
     * Also clears needRefresh, so a download still in progress ends like a normal refresh.
     */
    private fun stopTimer() {
        needRefresh = false
        stepTimer.stop()
    }

    /**
     * Fires at once and then every second. When WatchTimeUtils.isInWatchTime is true for seekTime,
     * it moves playback off the current segment.
     */
    private fun startPrivacyTimer() {
        privacyTimer.start(0L, 1000L) {
            if (seekTime > 0) {
                if (WatchTimeUtils.isInWatchTime(seekTime, watchTimes)) {
                    val copyList = ArrayList<VideoInfo>()
                    copyList.addAll(videoInfos)
                    // The index lookup gets a snapshot copy of videoInfos. The loop below reads
                    // the same copy and checks its size on every step.
                    var videoIndex = VideoLineDateUtils.getVideoIndexBySelectedTime(seekTime, copyList)
                    // Skip forward past the segments recorded in private time
                    do {
                        videoIndex++
                    } while (videoIndex < copyList.size && copyList[videoIndex].isPrivateTime)

                    // Example: with five segments, the current one at index 2 and segments 3 and 4
                    // private, the loop stops at 5. That equals the size, so playback goes back
                    // 60000 ms from seekTime. If segment 4 were not private, playback would jump
                    // to its start.
                    val targetTime = if (videoIndex >= copyList.size) {
                        seekTime - 60000
                    } else {
                        copyList[videoIndex].startTimeMillis
                    }
                    // The timer callback may run off the main thread, so the seek is moved onto
                    // it.
                    lifecycleScope.launch(Dispatchers.Main) {
                        seekPlayback(targetTime, speed, true)
                    }
                }
            }
        }
    }

    private fun stopPrivacyTimer() {
        privacyTimer.stop()
    }

    /**
     * The view about to be shown takes the date, speed, play status and both lists from the view
     * being hidden. Both views must therefore exist, since the lists are read with non-null
     * assertions.
     */
    private fun switchPlaybackView(isFullScreen: Boolean) {
        if (isFullScreen) {
            playbackView?.setVisibility(View.GONE)
            fullPlaybackView?.setVisibility(View.VISIBLE)
            fullPlaybackView?.setSelectYearMonthDay(playbackView?.getSelectYearMonthDay())
            fullPlaybackView?.setCurSpeed(playbackView?.getCurSpeed() ?: 0)
            fullPlaybackView?.setControlsVisibleAnimated(true, false, false)
            fullPlaybackView?.setPlayStatus(playbackView?.getPlayStatus() ?: false)
            fullPlaybackView?.setVideoInfoList(
                playbackView!!.getVideoInfoList(),
                playbackView!!.getVideoEventList(),
                dates,
                false
            )
        } else {
            playbackView?.setVisibility(View.VISIBLE)
            fullPlaybackView?.setVisibility(View.GONE)
            playbackView?.setSelectYearMonthDay(fullPlaybackView?.getSelectYearMonthDay())
            playbackView?.setCurSpeed(fullPlaybackView?.getCurSpeed() ?: 0)
            playbackView?.setControlsVisibleAnimated(true, false, false)
            playbackView?.setPlayStatus(fullPlaybackView?.getPlayStatus() ?: false)
            playbackView?.setVideoInfoList(
                fullPlaybackView!!.getVideoInfoList(),
                fullPlaybackView!!.getVideoEventList(),
                dates,
                false
            )
        }
    }

    /**
     * time is in milliseconds. For example, 90500 ms becomes 90 s in playFromTime because the
     * division is by 1000. seeking stays true until the next 514.
     */
    private fun seekPlayback(time: Long, speed: Float, isDragging: Boolean) {
        playbackView?.setViewStatus(PlaybackStatus.FLAG_LOADING)
        fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_LOADING)
        seeking = true
        currentTime = time
        seekTime = time

        // A drag also stops any recording, so no recording spans a jump in time. A non-drag seek
        // marks the first-load status instead.
        if (playbackView?.getViewStatus() != PlaybackStatus.FLAG_LOADING_BY_DRAG) {
            if (isDragging) {
                playbackView?.setViewStatus(PlaybackStatus.FLAG_LOADING_BY_DRAG)
                fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_LOADING_BY_DRAG)
                stopRecording()
            } else {
                playbackView?.setViewStatus(PlaybackStatus.FLAG_LOADING_FIRST_SUCCESS)
                fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_LOADING_FIRST_SUCCESS)
            }
        }
        playbackView?.setBaseTimeAndOffset(time, speed)
        fullPlaybackView?.setBaseTimeAndOffset(time, speed)
        playFromTime(time / 1000)
    }

    /**
     * Sound is forced on above 1x, matching onSpeedChanged. The speed command goes out after the
     * playback request.
     */
    private fun playFromTime(time: Long) {
        var soundOn = voiceEnabled
        val curSpeed = playbackView?.getCurSpeed() ?: 0
        if (curSpeed > 1) {
            soundOn = true
        }
        TencentIOT.getInstance().playFile(
            monitor,
            1,
            time,
            2,
            soundOn,
            camera?.getDeviceId()
        )
        sendCmd(curSpeed)
    }

    /**
     * Waits 3000 ms before sending, on the main dispatcher. lifecycleScope cancels the send if the
     * activity is destroyed first.
     */
    private fun sendCmd(speed: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            delay(3000)
            TencentIOT.getInstance().sendCmdSync(
                Baby4App.productId,
                Baby4App.deviceName,
                "tencentP2P_set_speed,$speed",
                1
            )
        }
    }

    /**
     * Needs mounted external storage. When the snapshot callback fires, it posts code 7 for the
     * toast and registers the image in the media database.
     */
    private fun takeSnapshot() {
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.show(this, resources.getString(R.string.tips_no_sdcard))
            return
        }

        val fileName = FilePathUtil.createPhotoFilePath(mContext, camera?.getDeviceId())
        TencentIOT.getInstance().snapShot(monitor!!, fileName!!) { _, _ ->
            val msg = Message()
            msg.what = 7
            handler?.sendMessage(msg)
            MediaFileDBUtils.notifyImageChanged(fileName)
        }
    }

    /**
     * A non-zero startRecord result counts as failure: both views reset, the empty file is deleted
     * and an error toast shows. On success the record button is disabled and tick 0 starts the
     * seconds counter.
     */
    private fun startRecording() {
        if (ScreenUtils.isExternalStorageMounted()) {
            recordPath = FilePathUtil.createVideoFilePath(mContext, camera?.getDeviceId())
            FileUtils.createOrExistsFile(recordPath)
            playbackView?.setRecordTime("00:00")
            fullPlaybackView?.setRecordTime("00:00")
            val ret = TencentIOT.getInstance().startRecord(recordPath!!)
            if (ret != 0) {
                playbackView?.setStopRecord()
                fullPlaybackView?.setStopRecord()
                ToastUtil.show(this, getString(R.string.toast_record_error))
                FileUtils.delete(recordPath)
            } else {
                setRecordEnabled(false)
                recording = true
                val msg = Message()
                msg.what = 6
                msg.arg1 = 0
                handler?.sendMessage(msg)
            }
        } else {
            ToastUtil.show(this, resources.getString(R.string.tips_no_sdcard))
        }
    }

    /**
     * Does nothing when no recording is active, so the many callers can call it freely. A file
     * with length 0 or less is deleted and reported as a recording error.
     */
    private fun stopRecording() {
        if (!recording) return
        TencentIOT.getInstance().stopRecord()
        recording = false
        playbackView?.setStopRecord()
        fullPlaybackView?.setStopRecord()
        MediaFileDBUtils.notifyVideoChanged(recordPath)
        // Removes the pending tick, so the counter stops with the recording.
        handler?.removeMessages(6)
        setRecordEnabled(true)
        val fileSize = FileUtils.getLength(recordPath)
        if (fileSize <= 0L) {
            FileUtils.delete(recordPath)
        }
        lifecycleScope.launch(Dispatchers.Main) {
            if (fileSize <= 0L) {
                ToastUtil.show(this@Baby4PlayBackActivity, getString(R.string.toast_record_error))
            }
        }
    }

    private fun setRecordEnabled(enabled: Boolean) {
        playbackView?.getRecordIv()?.setEnabled(enabled)
        fullPlaybackView?.getRecordIv()?.setEnabled(enabled)
    }

    /**
     * In full screen, back returns to portrait; otherwise it leaves through the back dispatcher.
     */
    private fun handleBack() {
        if (isFullScreen) {
            setPortrait()
        } else {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * Stops the file transfer and disconnects. initDevice runs 500 ms later on the handler, so
     * releaseResources cancels it if the activity goes away first.
     */
    private fun stopAndRestartStream() {
        val tencentIOT = TencentIOT.getInstance()
        tencentIOT.stopFile(camera?.getDeviceId())
        Baby4App.disconnect()
        handler?.postDelayed({ finishRestart() }, 500)
    }

    private fun finishRestart() {
        Baby4App.initDevice()
    }

    /**
     * The three lists are cleared at once, before the asynchronous read finishes. The time zone of
     * the last VideoInfo selects the events, and distinct() drops equal duplicates.
     */
    private fun parseDatabase() {
        videoInfos.clear()
        videoEvents.clear()
        dates.clear()

        lifecycleScope.launch {
            PlaybackHelper.readVideoData().onSuccess { pair ->
                if (pair.first.isEmpty()) {
                    handler?.sendEmptyMessage(3)
                    return@onSuccess
                }
                dates.addAll(pair.second)
                videoInfos.addAll(pair.first.distinct())
                val timeZone = pair.first[pair.first.size - 1].timeZoneNumber
                PlaybackHelper.readVideoEvent(timeZone).onSuccess { eventList ->
                    videoEvents.addAll(eventList.distinct())
                    handler?.sendEmptyMessage(513)
                }.onFailure { e ->
                    e.printStackTrace()
                    // An event read failure still posts 513, so the time line shows recordings
                    // with no events.
                    handler?.sendEmptyMessage(513)
                }
            }.onFailure { e ->
                e.printStackTrace()
                handler?.sendEmptyMessage(3)
            }
        }
    }

    /**
     * Locks on the activity, so two calls cannot build the list at the same time.
     */
    @Synchronized
    private fun refreshEventsByDate(isRefresh: Boolean) {
        if (videoEvents.isNotEmpty()) {
            val videoView = playbackView
            val selectedDate = videoView?.getSelectYearMonthDay()
            val calendar = Calendar.getInstance()
            calendar.time = Date(System.currentTimeMillis())
            selectedDate?.let {
                // Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH. The stored month is
                // 1-based, so 3 becomes Calendar month 2. The time of day stays at now, which does
                // no harm because the filter compares only dates.
                calendar.set(1, it[0])
                calendar.set(2, it[1] - 1)
                calendar.set(5, it[2])
            }
            val filtered = filterEventsByDate(calendar.timeInMillis)
            currentEvents = filtered
            updateEventList(filtered, isRefresh)
            filterAdapter?.setFilters(selectedEventTypes)
            filterRecyclerView?.setVisibility(if (selectedEventTypes.isEmpty()) View.GONE else View.VISIBLE)
        } else {
            showEmptyView()
        }

        // Only the visible view gets the full, unfiltered lists. switchPlaybackView copies them to
        // the other view later.
        val targetVideoView = if (isFullScreen) fullPlaybackView else playbackView
        targetVideoView?.setVideoInfoList(videoInfos, videoEvents, dates, isRefresh)
    }

    /**
     * Empties the chunk list before the transfer, because avDataRecvHandle appends to it.
     * startTime goes with the status callback to saveDatabaseAndRefresh.
     */
    private fun queryDatabase() {
        _audioData.clear()
        val startTime = System.currentTimeMillis()
        TencentIOT.getInstance().startFile(Baby4App.productId, "record.db") { code, progress ->
            onFileDownloadStatus(startTime, code, progress)
        }
    }

    /**
     * Sets selectTime even when there are no events. Events match by their "yyyy-MM-dd" string, an
     * empty selection lets every type through, and the result is sorted by start time, earliest
     * first.
     */
    fun filterEventsByDate(date: Long): List<VideoEvent> {
        val eventList = ArrayList<VideoEvent>()
        selectTime = date
        val dateStr = VideoLineDateUtils.long2StringTime(date, "yyyy-MM-dd")

        if (videoEvents.isEmpty()) {
            return eventList
        }

        for (event in videoEvents) {
            val eventDate = VideoLineDateUtils.long2StringTime(event.startTimeMillis, "yyyy-MM-dd")
            if (dateStr == eventDate) {
                val eventType = event.eventType
                // Mouth/nose cover and face cover events are filtered as face block
                val displayType = if (eventType.eventTypeValue == MessageType.MOUTH_NORSE_COVER.eventTypeValue ||
                    eventType.eventTypeValue == MessageType.FACE_COVER.eventTypeValue) {
                    EventType.Companion.convertType(MessageType.FACE_BOLCK.eventTypeValue)
                } else {
                    eventType
                }
                if (selectedEventTypes.isEmpty()) {
                    eventList.add(event)
                } else if (selectedEventTypes.contains(displayType)) {
                    eventList.add(event)
                }
            }
        }
        eventList.sortBy { it.startTimeMillis }
        return eventList
    }

    /**
     * Every code other than "download_finish" is ignored, including progress updates. On finish
     * the transfer stops and the chunks are saved in a coroutine.
     */
    private fun onFileDownloadStatus(startTime: Long, code: String?, progress: Int) {
        if (code == "download_finish") {
            TencentIOT.getInstance().stopFile(camera?.getDeviceId())
            lifecycleScope.launch {
                saveDatabaseAndRefresh(this, startTime)
            }
        }
    }

    /**
     * Null entries are dropped before the adapter sees the list. finishRefresh runs on every path,
     * so a pull-to-refresh ends even on an empty result.
     */
    fun updateEventList(eventList: List<VideoEvent?>?, isRefresh: Boolean) {
        if (eventList.isNullOrEmpty()) {
            showEmptyView()
        } else {
            showContent()
            val items = ArrayList<VideoEvent>()
            for (event in eventList) {
                if (event != null) {
                    items.add(event)
                }
            }
            eventAdapter?.setEvents(items)
            if (isRefresh) {
                eventRecyclerView?.scrollToPosition(0)
            }
        }
        refreshLayout?.finishRefresh()
    }

    private fun showContent() {
        bottomLayout?.visibility = View.VISIBLE
        emptyLayout?.visibility = View.GONE
    }

    /**
     * The empty layout is inflated from the ViewStub on first use and shown again on later calls.
     * The stub can be inflated only once.
     */
    private fun showEmptyView() {
        bottomLayout?.visibility = View.GONE
        if (emptyLayout == null) {
            val viewStub = findViewById<ViewStub>(R.id.viewStub)
            emptyLayout = viewStub.inflate()
        } else {
            emptyLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * Stops any recording before downloading record.db again, then rebuilds the list through
     * message 513.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        stopRecording()
        queryDatabase()
    }

    override fun showLoading() {
        playbackView?.setViewStatus(PlaybackStatus.FLAG_LOADING)
        fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_LOADING)
    }

    private fun applyEventFilter(data: Any?) {
        for (type in selectedEventTypes) {
            val events = currentEvents
            if (events != null) {
                for (event in events) {
                    val eventTypeValue = event?.eventType?.eventTypeValue ?: ""
                    if (type.eventTypeValue.contains(eventTypeValue)) {
                        break
                    }
                    eventAdapter?.setSelectedPosition(-1)
                }
            }
        }
        selectedEventTypes.clear()
        // The dialog's data replaces the whole selection. The list is then re-filtered for
        // selectTime and scrolled back to the top.
        selectedEventTypes.addAll(ScreenUtils.castList(data, EventType::class.java))
        currentEvents = filterEventsByDate(selectTime)
        updateEventList(currentEvents, true)
        filterAdapter?.setFilters(selectedEventTypes)
        filterRecyclerView?.visibility = if (selectedEventTypes.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Without voice permission, voiceEnabled is forced to true before both views and the sound
     * output are updated.
     */
    private fun applyVoiceState() {
        if (camera?.getBabyVoicePermission() != 0) {
            voiceEnabled = true
        }
        playbackView?.setVolumeSelected(voiceEnabled)
        fullPlaybackView?.setVolumeSelected(voiceEnabled)
        TencentIOT.getInstance().setSound(voiceEnabled)
    }

    private fun releaseResources() {
        stopPrivacyTimer()
        _audioData.clear()
        // Removes every pending message and runnable, including recording ticks and the delayed
        // initDevice.
        handler?.removeCallbacksAndMessages(null)
        playbackView?.dismissPanels()
        fullPlaybackView?.dismissPanels()
        videoInfos.clear()
        videoEvents.clear()
        selectedEventTypes.clear()
    }

    /**
     * Pads the view's top by the status-bar height on a black background. The insets pass on
     * unchanged.
     */
    private fun applyStatusBarInsets(view: View, insets: WindowInsets): WindowInsets {
        val statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars())
        view.setBackgroundColor(getColor(R.color.basis_black))
        view.setPadding(0, statusBarInsets.top, 0, 0)
        return insets
    }

    private fun applyStatusBarInsetsCompat(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        view.setBackgroundColor(getColor(R.color.basis_black))
        view.setPadding(0, insets.systemWindowInsetTop, 0, 0)
        return insets
    }

    /**
     * Hides the navigation bar and sets a black status bar. The insets listener is chosen by API
     * level, using WindowInsets.Type from API 30 and the compat listener below it.
     */
    override fun applyImmersionBar() {
        super.applyImmersionBar()

        ImmersionBar.with(this)
            .statusBarColor(R.color.basis_black)
            .statusBarDarkFont(false)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                applyStatusBarInsets(view, insets)
            }
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
                applyStatusBarInsetsCompat(view, insets)
            }
        }
    }

    /**
     * Stores -1003 and drops both callbacks. onSessionLost registers them again.
     */
    override fun onSessionReady() {
        super.onSessionReady()
        camera?.setBabyState(-1003)
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        Baby4App.removeDeviceStatusCallback(deviceStatusCallback)
    }

    override fun onSessionLost() {
        super.onSessionLost()
        Baby4App.addDeviceStatusCallback(deviceStatusCallback)
        TencentIOT.getInstance().registerCallback(commandCallback)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // In portrait the monitor gets back the size captured in initViews. In landscape the saved
        // scale is applied again.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isFullScreen = false
            switchPlaybackView(false)
            // The cast requires the monitor's parent to be a ConstraintLayout.
            val params = monitor?.getLayoutParams() as ConstraintLayout.LayoutParams
            params.height = monitorHeight
            params.width = monitorWidth
            monitor?.setLayoutParams(params)
        } else {
            isFullScreen = true
            switchPlaybackView(true)
            val scaleType = MMKV.defaultMMKV().decodeInt("ReviewVideoScale", 0)
            applyVideoScale(scaleType)
        }
        applyImmersionBar()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
    }

    override fun onPause() {
        super.onPause()
        // Stops the minute timer, any recording and the stream, then drops both callbacks.
        // onResume registers them again.
        stopTimer()
        stopRecording()
        TencentIOT.getInstance().stopStream()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        Baby4App.removeDeviceStatusCallback(deviceStatusCallback)
    }

    override fun onResume() {
        super.onResume()
        // Both views go back to speed 1 on each resume.
        fullPlaybackView?.setCurSpeed(1)
        playbackView?.setCurSpeed(1)
        startTimer()
        Baby4App.setCurrentActivity(this)
        Baby4App.addDeviceStatusCallback(deviceStatusCallback)
        TencentIOT.getInstance().registerCallback(commandCallback)

        // State 0 shows offline, and -1003 restarts the device link. Any other state downloads
        // record.db and, if a position is known, seeks back to seekTime.
        when (camera?.getBabyState()) {
            0 -> handler?.sendEmptyMessage(259)
            -1003 -> {
                stopAndRestartStream()
                lifecycleScope.launch(Dispatchers.Main) {
                    showLoading()
                }
            }
            else -> {
                queryDatabase()
                showLoading()
                if (seekTime > 0) {
                    seekPlayback(seekTime, speed, true)
                }
            }
        }
        applyVoiceState()
    }

    /** The chunks of record.db received from the camera, which saveDatabaseAndRefresh writes out. */
    internal fun getPlaybackFiles(): List<ByteArray> = _audioData

    /** Reads the saved record.db onto the time line. */
    internal fun refreshPlaybackList() = parseDatabase()

    /** Ends the pull-to-refresh when record.db could not be saved. */
    internal fun finishRefreshing() = refreshLayout?.finishRefresh()
}
