/*
 * Plays recorded camera footage back on a timeline, and lists the recorded events for the chosen
 * day with filters, recording and snapshots. Each refresh downloads the device's record database
 * file in chunks, saves it, parses it into video segments and events, and then sends message 513
 * to the main-thread handler, which refreshes the list and timeline. Seeks, the 60-second poll and
 * the watch-time check all end in seekTo, which starts playback at a second-resolution timestamp.
 * SEI frame numbers and surface renders both send message 514 to move the timeline. Two playback
 * views, one half-screen and one full-screen, share one monitor and are kept in step whenever the
 * orientation changes.
 */
package com.bridarex.baby2new.activity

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
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import listener.PlaybackControlListener

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.RomUtils
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.babypro.view.playback.BabyProProProPlaybackView
import com.bridarex.babypro.view.playback.PlaybackStatus
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.database.MediaFileDBUtils
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.FilePathUtil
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

import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.launch

import app.playback.PlaybackAdapter
import app.playback.FilterAdapter

class Baby2NewPlayBackActivity : BaseActivity2(), OnRefreshListener {
    /**
     * Half-screen controller; onConfigurationChanged shows it in portrait and copies the full
     * view's state into it on the way back.
     */
    private var playbackView: BabyProProProPlaybackView? = null
    /**
     * Landscape controller; switchView copies date, speed, play status and timeline lists into it
     * from playbackView on entering landscape.
     */
    private var fullPlaybackView: BabyProProProPlaybackView? = null
    private var monitor: TencentMonitor? = null
    private var stubView: View? = null
    private var bottomLayout: RelativeLayout? = null
    private var camera: IOTCamera? = null
    private var scaleOptions: Array<String>? = null
    /**
     * Monitor size captured after the first layout; restored when returning to portrait because
     * setScale changes the monitor's layout params in landscape.
     */
    private var monitorWidth = 0
    private var monitorHeight = 0
    private var isFull = false
    /**
     * True from a seek until the first 514 message arrives, so the views are set to
     * FLAG_SUCCESSFUL once per seek.
     */
    private var openDelay = false
    private var userUid: String? = null
    /**
     * Set by the 60-second poll so the next 513 message refreshes the lists without scrolling or
     * re-seeking.
     */
    private var pollDatabase = false
    private var webTimeZone = 0f
    private var recording = false
    private var recordFilePath: String? = null
    /**
     * The selected day's events after filtering, sorted by start time; the adapter shows these and
     * onEventSelected looks positions up in it.
     */
    private var videoEventList: List<VideoEvent?>? = null
    private var mRefreshLayout: SmartRefreshLayout? = null
    private var recyclerView: SwipeRecyclerView? = null
    private var eventAdapter: PlaybackAdapter? = null
    /**
     * Day last passed to getEventList; filter changes rebuild the list for this day.
     */
    private var eventDate = 0L
    private var filterAdapter: FilterAdapter? = null
    private var eventFilterRv: RecyclerView? = null
    private var mWatchTimes: String? = null
    private var handler: Handler? = null
    private val keepAliveTimer = TencentTimer()
    /**
     * Playback start time of the latest seek; SEI frame numbers are counted from it.
     */
    private var tencentTime = System.currentTimeMillis()
    /**
     * Current playback position in ms; -1 means nothing has been played yet, and the checks for
     * dragTime > 0 skip re-seeking in that case.
     */
    private var dragTime = -1L
    /**
     * Every segment and every event parsed from the record database, unfiltered; parseDB fills
     * them and the timeline reads them.
     */
    private val videoInfoList = ArrayList<VideoInfo>()
    private val videoEventList2 = ArrayList<VideoEvent>()
    private val filterEventList = ArrayList<EventType>()
    private val mLockedDateList = ArrayList<String>()
    private var isUseWatchTime = 1
    private var soundOn = true
    /**
     * Timer behind the one-second watch-time check, not the sound setting.
     */
    private val soundTimer = TencentTimer()
    private val onDeviceStatusCallback = object : TencentIOT.OnDeviceStatusCallback {
        override fun status(code: Int) {
            // On connection the database is fetched again; on any other code the session is torn
            // down and reconnected, and this repeats until CONNECTED arrives.
            if (code == TencentIOT.CONNECTED) {
                camera?.setBabyState(1004)
                queryDatabase()
            } else {
                camera?.setBabyState(-1003)
                // The status callback is not assumed to run on the main thread, so the UI changes
                // are posted to it.
                this@Baby2NewPlayBackActivity.runOnUiThread {
                    stopTencentIot()
                    showLoadingUI()
                }
            }
        }
    }

    private fun stopTencentIot() {
        // The file transfer is stopped before disconnecting, so a half-received database is
        // abandoned; queryDatabase clears the chunk list before the next download.
        TencentIOT.instance.stopFile(camera?.deviceId)
        Baby2NewApp.disconnect()
        // Reconnects 500 ms later through the activity handler; releaseData removes this pending
        // call when the activity is destroyed.
        handler?.postDelayed({
            Baby2NewApp.reconnect()
        }, 500)
    }

    private fun showLoadingUI() {
        playbackView?.setViewStatus(PlaybackStatus.FLAG_LOADING)
        fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_LOADING)
    }

    private val onCommandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            // Only payloads that parse as JSON are passed on as device data; anything else is
            // ignored.
            if (JsonUtil.isJsonString(requestCmd))
                Baby2NewApp.updateDeviceData(requestCmd)
        }

        override fun avDataRecvHandle(id: String?, data: ByteArray?, length: Int) {
            if (data != null) {
                // Chunks of the record database arrive here in order while queryDatabase's
                // transfer runs, and saveFile writes them out once download_finish arrives.
                avDataList.add(data)
            }
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, length: Int) {
        }

        override fun onInfoSEI(sei: String?) {
            if (sei == null) {
                return
            }
            var object1: JSONObject? = null
            // Bad or non-JSON SEI text leaves object1 null, and the frame is skipped.
            try {
                object1 = JSON.parseObject(sei)
            } catch (e: Exception) {

            }
            if (object1 == null) {
                return
            }
            if (!object1.containsKey("frameNumber"))
                return

            // 按帧号推算当前播放位置
            val frameNumber = object1.getString("frameNumber")
            val frameNumberInt = frameNumber.toInt()
            // The integer division drops partial seconds before scaling, so frame 45 gives 45 / 20
            // = 2 and adds 2000 ms to tencentTime.
            dragTime = tencentTime + frameNumberInt / 20 * 1000
            handler?.sendEmptyMessage(514)
        }
    }

    private val onControlListener = object : PlaybackControlListener {
        override fun onMuteClick() {
            // Muting can only be toggled when babyVoicePermission is 0; setBabySoundOn forces
            // sound back on in every other case.
            if (camera?.babyVoicePermission == 0) {
                soundOn = !soundOn
                setBabySoundOn()
            }
        }

        override fun onFullScreenClick(full: Boolean) {
            if (full) {
                //全屏
                fullPlaybackView?.setFullScreen(true)
                playbackView?.setFullScreen(false)
                setLandscape()
                // 隐藏状态栏
                if (RomUtils.isHuawei() && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    ScreenUtils.hideNavigationBar(this@Baby2NewPlayBackActivity)
                }

            } else {
                //半屏
                playbackView?.setFullScreen(false)
                fullPlaybackView?.setFullScreen(false)
                setPortrait()
                ImmersionBar.with(this@Baby2NewPlayBackActivity).statusBarColor(R.color.basis_black)
                    .statusBarDarkFont(false)
                    .init()
            }
            // Runs after both branches so the insets padding and the hidden navigation bar are
            // applied again for the new orientation.
            initImmersionBar()
        }

        override fun onRetryClick() {
            showLoadingUI()
            // Retry reuses the disconnect/reconnect path; the CONNECTED status then fetches the
            // database again.
            stopTencentIot()
        }

        override fun onDateSelected(time: Long) {
            // A running recording is stopped first, so a clip never covers two days.
            stopRecord()
            videoEventList = getEventList(time)
            updateViews(videoEventList, true)
        }

        override fun onTimeChanged(time: Long) {
        }

        override fun onSnapshotClick() {
            screenshot()
        }

        override fun onSeek(time: Long, timeZone: Float, isEnd: Boolean, showLoading: Boolean) {
            // Only the end of a drag seeks; intermediate positions are ignored, so the stream is
            // not restarted while the user is still dragging.
            if (isEnd) {
                seekTo(time, timeZone, showLoading)
            }
        }

        override fun onSpeedChanged(speed: Int) {
            // Any speed above 1 forces sound on whatever the mute setting is; playByTcIot uses the
            // same rule.
            TencentIOT.instance.setSound(if (speed > 1) true else soundOn)
            TencentIOT.instance.sendCmdSync(Baby2NewApp.productId, Baby2NewApp.deviceName, "tencentP2P_set_speed,$speed", 1)
        }

        override fun onFilterClick() {
            PlaybackEventFilterDialog.setDeviceType(34)
                .setSelectedEventTypes(filterEventList)
                .setOnConfirmListener { _, data ->
                    for (type in filterEventList) {
                        val list = videoEventList
                        if (list != null) {
                            for (event in list) {
                                val eventTypeValue = event?.eventType?.eventTypeValue ?: ""
                                if (type.eventTypeValue.contains(eventTypeValue)) {
                                    break
                                }
                                eventAdapter?.setSelectedPosition(-1)
                            }
                        }
                    }
                    // The confirmed selection replaces the old filters; the list is rebuilt for
                    // the day last shown, and the chip row is shown only while at least one filter
                    // is set.
                    filterEventList.clear()
                    filterEventList.addAll(ScreenUtils.castList(data, EventType::class.java))
                    videoEventList = getEventList(eventDate)
                    updateViews(videoEventList, true)
                    filterAdapter?.setFilters(filterEventList)
                    if (filterEventList.isNotEmpty()) {
                        eventFilterRv?.visibility = View.VISIBLE
                    } else {
                        eventFilterRv?.visibility = View.GONE
                    }
                }
                .setGravity(Gravity.BOTTOM)
                .show(this@Baby2NewPlayBackActivity)
        }

        override fun onRecordClick(start: Boolean) {
            if (start) {
                startRecord()
            } else {
                stopRecord()
            }
        }

        override fun onBackClick() {
            handleBackPressed()
        }

        override fun onLiveClick() {
            Baby2NewApp.backToMain()
        }

        override fun onScaleClick() {
            // The dialog is a shared instance, so an open one is dismissed before it is
            // reconfigured.
            if (ResolutionDialog.getInstance(mContext).isShowing()) {
                ResolutionDialog.getInstance(mContext).dismiss()
            }
            // Index 0 or 1 into scaleOptions, saved under ReviewVideoScale; onConfigurationChanged
            // reapplies it when the screen turns to landscape.
            val currentScale = MMKV.defaultMMKV().decodeInt("ReviewVideoScale", 0)
            ResolutionDialog.getInstance(mContext)
                .setConfig(currentScale, "")
                .setListener { newScale ->
                    MMKV.defaultMMKV().encode("ReviewVideoScale", newScale)
                    setScale(newScale)
                }
                .showResolutionTexts(scaleOptions!![0], scaleOptions!![1], "")
        }

        override fun onEventSelected(event: VideoEvent?) {
            // Gives -1 when the event is not in the current day's list, and 0 when the list is
            // null.
            val position = videoEventList?.indexOf(event) ?: 0
            eventAdapter?.setSelectedPosition(position)
        }
    }

    private fun initPlaybackViews() {
        // Today's date split on "-" into year, month and day integers, and used as the starting
        // day for both views.
        val west = IntArray(3)
        val str: String = DateTimeHelper.getTodayDate()!!
        val st = str.split("-").toTypedArray()
        west[0] = st[0].toInt()
        west[1] = st[1].toInt()
        west[2] = st[2].toInt()
        playbackView = findViewById<BabyProProProPlaybackView>(R.id.babypro_playbackView)
        fullPlaybackView = findViewById<BabyProProProPlaybackView>(R.id.babypro_playbackViewFull)

        playbackView?.setCurSpeed(0)
        fullPlaybackView?.setCurSpeed(0)

        playbackView?.setVoicePermission(camera?.permissionStatus ?: 0, camera?.babyVoicePermission ?: 0)
        fullPlaybackView?.setVoicePermission(camera?.permissionStatus ?: 0, camera?.babyVoicePermission ?: 0)

        playbackView?.setSelectYearMonthDay(west)
        fullPlaybackView?.setSelectYearMonthDay(west)

        playbackView?.setOnControlListener(onControlListener)
        fullPlaybackView?.setOnControlListener(onControlListener)

        monitor = findViewById(R.id.videoMonitor)
        // Both controllers are laid over the same monitor, so switching views never moves the
        // video surface.
        playbackView?.setOverlayView(monitor)
        fullPlaybackView?.setOverlayView(monitor)

        bottomLayout = findViewById(R.id.bottomLayout)
        mRefreshLayout = findViewById(R.id.smartRefreshLayout)
        recyclerView = findViewById(R.id.swipeRecyclerView)
        eventFilterRv = findViewById(R.id.eventFilterRv)
        // Deferred to after layout, because the monitor has no size until it has been measured.
        monitor?.post {
            monitorWidth = monitor?.width ?: 0
            monitorHeight = monitor?.height ?: 0
        }

        monitor?.setOnSurfaceRenderListener(object : TencentMonitor.OnSurfaceRenderListener {
            override fun start(surface: Surface) {
            }

            override fun render() {
                // The first rendered frame after a seek ends the loading state through message
                // 514.
                if (openDelay) {
                    handler?.sendEmptyMessage(514)
                }
            }

            override fun destroy() {
            }
        })

        initRecyclerView()
    }

    private fun initRecyclerView() {
        mRefreshLayout?.setEnableRefresh(true)
        mRefreshLayout?.setEnableLoadMore(false)
        mRefreshLayout?.setOnRefreshListener(this)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView?.layoutManager = layoutManager

        val messageAnimator: RecyclerView.ItemAnimator = DefaultItemAnimator()
        recyclerView?.itemAnimator = messageAnimator

        // The adapter is built over videoEventList2, but updateViews later gives it the filtered
        // day list through setEvents.
        eventAdapter = PlaybackAdapter(this, videoEventList2)
        recyclerView?.adapter = eventAdapter
        eventAdapter?.setCommonOnItemClickListener { view, position, data ->
            stopRecord()
            val item = data as VideoEvent
            // Seeks to the event's start without the drag-loading state, using the event's own
            // time zone.
            seekTo(item.startTimeMillis, item.timeZoneNumber, false)
            ToastUtil.showDefault(this, StringUtils.getString(R.string.baby_playback_select_tips))
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        stopRecord()
        queryDatabase()
    }

    private fun queryDatabase() {
        avDataList.clear()
        // Downloads the device's record.db and collects its chunks in avDataList; parseDB runs
        // only after download_finish and a successful save.
        TencentIOT.instance.startFile(Baby2NewApp.productId, "record.db") { action, _ ->
            if (action == "download_finish") {
                TencentIOT.instance.stopFile(camera?.deviceId)
                lifecycleScope.launch {
                    PlaybackHelper.saveFile(avDataList).onSuccess {
                        // parseDB runs 200 ms after the file is saved, and only if the save
                        // succeeded. On failure the list is left as it was and the refresh ends.
                        handler?.postDelayed({
                            parseDB()
                        }, 200)
                    }.onFailure { e ->
                        e.printStackTrace()
                        mRefreshLayout?.finishRefresh()
                    }
                }
            }
        }
    }

    /**
     * Nulls are dropped before the adapter gets the list; finishRefresh runs in both branches, so
     * pull-to-refresh ends even when the day has no events.
     */
    fun updateViews(list: List<VideoEvent?>?, toTop: Boolean) {
        if (list.isNullOrEmpty()) {
            showEmptyView()
        } else {
            showBottomLayout()
            val eventList = ArrayList<VideoEvent>()
            for (event in list) {
                if (event != null) {
                    eventList.add(event)
                }
            }
            eventAdapter?.setEvents(eventList)
            if (toTop) {
                recyclerView?.scrollToPosition(0)
            }
        }
        mRefreshLayout?.finishRefresh()
    }

    override fun getLayoutId() = R.layout.baby2new_activity_playback

    override fun initImmersionBar() {
        super.initImmersionBar()
        // The navigation bar is hidden in both orientations.
        ImmersionBar.with(this)
            .statusBarColor(R.color.basis_black)
            .statusBarDarkFont(false)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The decor view is padded by the status bar height and painted black, so content
            // starts below the status bar.
            window.decorView.setOnApplyWindowInsetsListener { view: View, insets: WindowInsets ->
                val statusBars = insets.getInsets(WindowInsets.Type.statusBars())

                view.setBackgroundColor(getColor(R.color.basis_black))
                view.setPadding(0, statusBars.top, 0, 0)
                insets
            }
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
                view.setBackgroundColor(getColor(R.color.basis_black))
                // Before Android R the top system-window inset stands in for the status bar
                // height.
                view.setPadding(0, insets.systemWindowInsetTop, 0, 0)
                insets
            }
        }
    }

    override fun initView() {
        super.initView()
        // The handler is created before the views, because view callbacks send messages to it.
        handler = Handler(Looper.getMainLooper(), handlerCallback)
        // The camera is read before initPlaybackViews because the voice permissions are copied
        // from it there.
        camera = Baby2NewApp.camera
        scaleOptions = arrayOf(
            getString(R.string.baby_fullscreen_scale),
            "16:9"
        )
        userUid = SpUtils.getString(this, "USERUID")
        initPlaybackViews()
        loadWatchTimes(camera?.settings)
        initFilterRv()
        Baby2NewApp.addActivity(this)
    }

    private fun loadWatchTimes(settings: String?) {
        WatchTimeUtils.parseWatchInfo(settings) { useWatchTime, watchTimes ->
            isUseWatchTime = useWatchTime
            mWatchTimes = watchTimes
            // The watch-time check starts only when useWatchTime is 0 and permissionStatus is not
            // 0.
            val showQuick = if (useWatchTime == 0) {
                camera?.permissionStatus != 0
            } else {
                false
            }
            if (showQuick) {
                startWatchTimeCheck()
            }
            PlaybackHelper.setPlaybackInfo(userUid, camera?.deviceId, showQuick, watchTimes)
        }
    }

    private fun initFilterRv() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        eventFilterRv?.layoutManager = layoutManager

        val messageAnimator: RecyclerView.ItemAnimator = DefaultItemAnimator()
        eventFilterRv?.itemAnimator = messageAnimator

        filterAdapter = FilterAdapter(this, filterEventList)
        eventFilterRv?.adapter = filterAdapter
        filterAdapter?.setCommonOnItemClickListener { view, position, data ->
            filterEventList.removeAt(position)
            videoEventList = getEventList(eventDate)
            updateViews(videoEventList, true)
            filterAdapter?.setFilters(filterEventList)
            if (filterEventList.isNotEmpty()) {
                eventFilterRv?.visibility = View.VISIBLE
            } else {
                eventFilterRv?.visibility = View.GONE
            }
        }

        eventFilterRv?.visibility =
            if (filterEventList.isEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }
    }

    override fun onSessionReady() {
        super.onSessionReady()
        camera?.setBabyState(-1003)
        // The command and status callbacks are detached here; onSessionLost attaches them again,
        // just as onResume does.
        TencentIOT.instance.unregisterCallback(onCommandCallback)
        Baby2NewApp.removeDeviceStatusCallback(onDeviceStatusCallback)
    }

    override fun onSessionLost() {
        super.onSessionLost()
        Baby2NewApp.addDeviceStatusCallback(onDeviceStatusCallback)
        TencentIOT.instance.registerCallback(onCommandCallback)
    }

    /**
     * Also records time as eventDate; days are compared as yyyy-MM-dd strings, so only the
     * calendar day of time matters.
     */
    fun getEventList(time: Long): MutableList<VideoEvent> {
        eventDate = time
        val list = ArrayList<VideoEvent>()
        val day = VideoLineDateUtils.long2StringTime(time, "yyyy-MM-dd")
        if (videoEventList2.isEmpty()) {
            return list
        }
        for (event in videoEventList2) {
            val endDay = VideoLineDateUtils.long2StringTime(event.startTimeMillis, "yyyy-MM-dd")
            if (day == endDay) {
                var eventType = event.eventType
                // Mouth/nose cover and face cover events match the FACE_BOLCK filter; the event
                // itself is added unchanged.
                if (eventType.eventTypeValue == MessageType.MOUTH_NORSE_COVER.eventTypeValue
                    || eventType.eventTypeValue == MessageType.FACE_COVER.eventTypeValue) {
                    eventType = EventType.convertType(MessageType.FACE_BOLCK.eventTypeValue)
                }
                // An empty filter list lets every event for the day through.
                if (filterEventList.isEmpty()) {
                    list.add(event)
                } else if (filterEventList.contains(eventType)) {
                    list.add(event)
                }
            }
        }
        // Sorted by start time, ascending, whatever order the database returned.
        list.sortBy { it.startTimeMillis }
        return list
    }

    private fun showBottomLayout() {
        bottomLayout?.visibility = View.VISIBLE
        stubView?.visibility = View.GONE
    }

    private fun showEmptyView() {
        bottomLayout?.visibility = View.GONE
        // A ViewStub can be inflated only once because it replaces itself, so the inflated view is
        // kept and shown again later.
        if (stubView == null) {
            val viewStub = findViewById<ViewStub>(R.id.viewStub)
            stubView = viewStub.inflate()
        } else {
            stubView?.visibility = View.VISIBLE
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // In portrait the monitor gets back the size captured after the first layout, undoing the
        // aspect ratio set in landscape.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isFull = false
            switchView(isFull)
            val params = monitor?.layoutParams as ConstraintLayout.LayoutParams
            params.height = monitorHeight
            params.width = monitorWidth
            monitor?.layoutParams = params
        } else {
            isFull = true
            switchView(isFull)
            // The saved scale is applied on every switch to landscape, so the stored choice
            // survives rotation.
            setScale(MMKV.defaultMMKV().decodeInt("ReviewVideoScale", 0))
        }
        initImmersionBar()
    }

    private fun setScale(currentScale: Int) {
        // Throws if currentScale is outside 0..1, since scaleOptions has two entries.
        fullPlaybackView?.setVideoScale(scaleOptions!![currentScale])
        monitor?.let {
            ViewAspectHelper.applyAspectRatio(this, it, null, currentScale)
        }
    }

    private fun switchView(isFullScreen: Boolean) {
        if (isFullScreen) {
            playbackView?.visibility = View.GONE
            fullPlaybackView?.visibility = View.VISIBLE

            // The hidden view holds the current state, so it is copied into the one being shown
            // before that view appears.
            fullPlaybackView?.setSelectYearMonthDay(playbackView?.selectYearMonthDay)
            fullPlaybackView?.setCurSpeed(playbackView?.curSpeed ?: 0)
            fullPlaybackView?.setControlsVisibleAnimated(true, false, false)

            fullPlaybackView?.setPlayStatus(playbackView?.playStatus == true)
            fullPlaybackView?.setVideoInfoList(
                playbackView!!.videoInfoList,
                playbackView!!.videoEventList,
                mLockedDateList,
                false
            )
        } else {
            playbackView?.visibility = View.VISIBLE
            fullPlaybackView?.visibility = View.GONE

            playbackView?.setSelectYearMonthDay(fullPlaybackView?.selectYearMonthDay)
            playbackView?.setCurSpeed(fullPlaybackView?.curSpeed ?: 0)
            playbackView?.setControlsVisibleAnimated(true, false, false)

            playbackView?.setPlayStatus(fullPlaybackView?.playStatus == true)
            playbackView?.setVideoInfoList(
                fullPlaybackView!!.videoInfoList,
                fullPlaybackView!!.videoEventList,
                mLockedDateList,
                false
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Playback speed starts again at 1 on every resume.
        fullPlaybackView?.setCurSpeed(1)
        playbackView?.setCurSpeed(1)
        // Restarts the 60-second database poll that onPause stopped.
        startPoll()
        Baby2NewApp.setCurrentActivity(this)
        Baby2NewApp.addDeviceStatusCallback(onDeviceStatusCallback)
        TencentIOT.instance.registerCallback(onCommandCallback)
        val babyState = camera?.babyState
        // babyState 0 shows the offline state; -1003 starts the reconnect loop; any other value
        // fetches the database and goes back to the last position.
        if (babyState != null && babyState == 0) {
            handler?.sendEmptyMessage(259)
        } else if (babyState != null && babyState == -1003) {
            stopTencentIot()
            this@Baby2NewPlayBackActivity.runOnUiThread {
                showLoadingUI()
            }
        } else {
            queryDatabase()
            showLoadingUI()
            // Seeks back to where playback was before the pause, if anything had been played.
            if (dragTime > 0) {
                seekTo(dragTime, webTimeZone, true)
            }
        }
        setBabySoundOn()
    }

    override fun onPause() {
        super.onPause()
        stopPoll()
        stopRecord()
        // The stream and the callbacks are dropped on pause, so nothing updates the views while
        // they are hidden.
        TencentIOT.instance.stopStream()
        TencentIOT.instance.unregisterCallback(onCommandCallback)
        Baby2NewApp.removeDeviceStatusCallback(onDeviceStatusCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseData()
    }

    // 处于不可观看时段时跳到下一段可播放的录像
    private fun startWatchTimeCheck() {
        soundTimer.start(0, 1000) {
            // Runs every second while the current position passes isInWatchTime, and moves
            // playback to the next segment not marked isPrivateTime.
            if (dragTime > 0 && WatchTimeUtils.isInWatchTime(dragTime, mWatchTimes)) {
                // The index is looked up in a copy of videoInfoList, and the walk forward reads the
                // same copy.
                val list = ArrayList<VideoInfo>()
                list.addAll(videoInfoList)
                var index = VideoLineDateUtils.getVideoIndexBySelectedTime(dragTime, list)
                // Starts at the segment after the current one; with five segments, current index
                // 2, and 3 and 4 both private, the walk ends at 5.
                do {
                    index++
                } while (index < list.size && list[index].isPrivateTime)

                // When no later playable segment exists, the target is one minute before the
                // current position.
                val mTargetTime = if (index >= list.size) {
                    dragTime - 60000
                } else {
                    list[index].startTimeMillis
                }

                // The timer thread is not assumed to be the main thread, so the seek is posted to
                // the UI thread.
                runOnUiThread { seekTo(mTargetTime, webTimeZone, true) }
            }
        }
    }

    private fun stopWatchTimeCheck() {
        soundTimer.stop()
    }

    private fun startPoll() {
        // Stopping first guarantees only one poll timer runs, however often onResume fires.
        stopPoll()
        // First fires after 60 s and then every 60 s; the resulting 513 message refreshes the
        // lists without scrolling or seeking.
        keepAliveTimer.start(60 * 1000L, 60 * 1000L) {
            pollDatabase = true
            queryDatabase()
        }
    }

    private fun stopPoll() {
        pollDatabase = false
        keepAliveTimer.stop()
    }

    private fun seekTo(time: Long, zone: Float, showLoading: Boolean) {
        playbackView?.setViewStatus(PlaybackStatus.FLAG_LOADING)
        fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_LOADING)
        // With openDelay set, the next render or SEI event marks the seek successful.
        openDelay = true
        tencentTime = time
        dragTime = time
        // Unless the half-screen view already shows drag loading, showLoading chooses drag
        // loading, which also stops a recording, or the first-success state.
        if (playbackView?.viewStatus != PlaybackStatus.FLAG_LOADING_BY_DRAG) {
            if (showLoading) {
                playbackView?.setViewStatus(PlaybackStatus.FLAG_LOADING_BY_DRAG)
                fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_LOADING_BY_DRAG)
                stopRecord()
            } else {
                playbackView?.setViewStatus(PlaybackStatus.FLAG_LOADING_FIRST_SUCCESS)
                fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_LOADING_FIRST_SUCCESS)
            }

        }
        playbackView?.setBaseTimeAndOffset(time, zone)
        fullPlaybackView?.setBaseTimeAndOffset(time, zone)
        // The device takes whole seconds, so 90500 ms is sent as 90.
        playByTcIot(time / 1000)
    }

    private fun setBabySoundOn() {
        // Without a camera, or when voice permission is not 0, sound is forced on, overriding an
        // earlier mute.
        if (camera == null || camera?.babyVoicePermission != 0) {
            soundOn = true
        }
        playbackView?.setVolumeSelected(soundOn)
        fullPlaybackView?.setVolumeSelected(soundOn)
        TencentIOT.instance.setSound(soundOn)
    }

    private fun handleBackPressed() {
        // In full screen, back returns to portrait instead of leaving the activity.
        if (isFull){
            setPortrait()
        } else {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    private val handlerCallback = Handler.Callback { msg ->
        if (playbackView?.viewStatus != PlaybackStatus.FLAG_NO_SD_CARD && fullPlaybackView?.viewStatus != PlaybackStatus.FLAG_NO_SD_CARD) {
            when (msg.what) {
                1, 2, 3 -> {
                    playbackView?.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS)
                    fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS)
                }

                4 -> {
                    playbackView?.setViewStatus(PlaybackStatus.FLAG_RECORDING)
                    fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_RECORDING)
                }

                //初始化时间轴数据
                5 -> {
                    pollDatabase = false
                    parseDB()
                }

                //录制时间
                6 -> {
                    val time = msg.arg1
                    playbackView?.setRecordTime(DateTimeHelper.formatDuration(time))
                    fullPlaybackView?.setRecordTime(DateTimeHelper.formatDuration(time))
                    // Three ticks after recording starts, the snapshot and record buttons are
                    // enabled again.
                    if (time == 3) {
                        setShootOrRecordEnabled(true)
                    }
                    // Schedules the next tick one second later with the count plus one; stopRecord
                    // ends the chain by removing pending 6 messages.
                    val message = Message()
                    message.what = 6
                    message.arg1 = time + 1
                    handler?.sendMessageDelayed(message, 1000)
                }

                //截屏成功
                7 -> {
                    ToastUtil.showDefault(this, resources.getString(R.string.toast_snapshot_ok))
                }

                //没有录像
                257 -> {
                    playbackView?.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS)
                    fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS)
                }

                //播放成功
                514 -> {
                    if (openDelay) {
                        openDelay = false
                        playbackView?.setViewStatus(PlaybackStatus.FLAG_SUCCESSFUL)
                        fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_SUCCESSFUL)
                    }
                    // Only the visible view's timeline is moved to dragTime.
                    val currentView = if (isFull) fullPlaybackView else playbackView
                    currentView?.setBaseTimeAndOffset(dragTime, webTimeZone)
                    currentView?.setViewStatus(PlaybackStatus.FLAG_UPDATE_VIDEO_LINE)
                }

                //没有sd卡
                258 -> {
                    playbackView?.setViewStatus(PlaybackStatus.FLAG_NO_SD_CARD)
                    fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_NO_SD_CARD)
                }

                //离线
                259 -> {
                    playbackView?.setViewStatus(PlaybackStatus.FLAG_OFFLINE)
                    fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_OFFLINE)
                }

                //断线
                260 -> {
                    playbackView?.setViewStatus(PlaybackStatus.FLAG_DISCONNECTED)
                    fullPlaybackView?.setViewStatus(PlaybackStatus.FLAG_DISCONNECTED)
                }

                513 -> {
                    // Results that arrive while the activity is finishing are dropped.
                    if (isFinishing) {
                        return@Callback true
                    }
                    if (pollDatabase) {
                        refreshEventList(false)
                        pollDatabase = false
                    } else {
                        // When not recording, playback also returns to the last position, because
                        // refreshing reloads the timeline.
                        if (dragTime > 0) {
                            if (recording == false) {
                                refreshEventList(false)
                                seekTo(dragTime, webTimeZone, true)
                            } else {
                                refreshEventList(true)
                            }
                        } else {
                            refreshEventList(true)
                        }
                    }
                }
            }
        }
        true
    }

    @Synchronized
    private fun refreshEventList(toTop: Boolean) {
        // Rebuilds the filtered list for the half-screen view's selected day; the timeline then
        // gets the full, unfiltered lists.
        if (videoEventList2.isNotEmpty()) {
            val selectYearDate = playbackView?.selectYearMonthDay
            // 切换到对应的日期
            val calendar = Calendar.getInstance()
            // The time of day comes from the current clock, but getEventList compares only the
            // day.
            calendar.time = Date(System.currentTimeMillis())
            if (selectYearDate != null) {
                calendar[Calendar.YEAR] = selectYearDate[0]
                // Calendar months start at 0, so a selected month of 3 becomes index 2.
                calendar[Calendar.MONTH] = selectYearDate[1] - 1
                calendar[Calendar.DAY_OF_MONTH] = selectYearDate[2]
            }
            videoEventList = getEventList(calendar.timeInMillis)
            updateViews(videoEventList, toTop)
            filterAdapter?.setFilters(filterEventList)
            if (filterEventList.isNotEmpty()) {
                eventFilterRv?.visibility = View.VISIBLE
            } else {
                eventFilterRv?.visibility = View.GONE
            }
        } else {
            showEmptyView()
        }
        if (isFull) {
            fullPlaybackView?.setVideoInfoList(videoInfoList, videoEventList2, mLockedDateList, toTop)
        } else {
            playbackView?.setVideoInfoList(videoInfoList, videoEventList2, mLockedDateList, toTop)
        }
    }

    private fun releaseData() {
        stopWatchTimeCheck()
        avDataList.clear()
        // Removes every pending message and posted runnable on this handler, including the
        // reconnect, parseDB and record ticks.
        handler?.removeCallbacksAndMessages(null)
        playbackView?.dismissPanels()
        fullPlaybackView?.dismissPanels()
        videoInfoList.clear()
        videoEventList2.clear()
        filterEventList.clear()
    }

    private fun setShootOrRecordEnabled(enable: Boolean) {
        playbackView?.recordIv?.isEnabled = enable
        fullPlaybackView?.recordIv?.isEnabled = enable
    }

    private fun parseDB() {
        // The lists are emptied before the read starts, so until it finishes the timeline has
        // nothing to show.
        videoInfoList.clear()
        videoEventList2.clear()
        mLockedDateList.clear()
        lifecycleScope.launch {
            PlaybackHelper.readVideoData().onSuccess { eventArr ->
                val eventArr1 = eventArr.first
                // An empty result, or a failed read, sends message 3, which shows no records.
                if (eventArr1.isEmpty()) {
                    handler?.sendEmptyMessage(3)
                    return@onSuccess
                }
                mLockedDateList.addAll(eventArr.second)
                videoInfoList.addAll(eventArr1.distinct())
                // Events are read in the time zone of the last segment in the list.
                val timeZoneTemp: Float = eventArr1[eventArr1.size - 1].timeZoneNumber
                PlaybackHelper.readVideoEvent(timeZoneTemp).onSuccess { events ->
                    videoEventList2.addAll(events.distinct())
                    handler?.sendEmptyMessage(513)
                }.onFailure { e ->
                    e.printStackTrace()
                    // The lists are refreshed even when reading events fails, so the timeline
                    // still shows the segments.
                    handler?.sendEmptyMessage(513)
                }
            }.onFailure { e ->
                e.printStackTrace()
                handler?.sendEmptyMessage(3)
            }
        }
    }

    private fun screenshot() {
        if (ScreenUtils.isExternalStorageMounted()) {
            val fileName = FilePathUtil.createPhotoFilePath(mContext, camera?.deviceId)
            TencentIOT.instance.snapShot(monitor!!, fileName!!) { s, uri ->
                val message = Message()
                // The success toast is routed through the handler, so it shows on the main thread.
                message.what = 7
                handler?.sendMessage(message)
                MediaFileDBUtils.notifyImageChanged(fileName)
            }
        } else {
            ToastUtil.showDefault(this, resources.getString(R.string.tips_no_sdcard))
        }
    }

    private fun startRecord() {
            if (ScreenUtils.isExternalStorageMounted()) {
                recordFilePath = FilePathUtil.createVideoFilePath(mContext, camera?.deviceId)
                FileUtils.createOrExistsFile(recordFilePath)
                playbackView?.setRecordTime("00:00")
                fullPlaybackView?.setRecordTime("00:00")
                val result: Int = TencentIOT.instance.startRecord(recordFilePath!!)
                // A non-zero result from startRecord counts as failure: the UI is reset, an error
                // toast shown and the empty file deleted.
                if (result != 0) {
                    playbackView?.setStopRecord()
                    fullPlaybackView?.setStopRecord()
                    ToastUtil.showDefault(this, getString(R.string.toast_record_error))
                    FileUtils.delete(recordFilePath)
                } else {
                    // Snapshot and record stay disabled until the third tick of message 6.
                    setShootOrRecordEnabled(false)
                    recording = true
                    val message = Message()
                    message.what = 6
                    message.arg1 = 0
                    handler?.sendMessage(message)
                }
            } else {
                ToastUtil.showDefault(this, resources.getString(R.string.tips_no_sdcard))
            }
    }

    private fun stopRecord() {
        // Does nothing unless a recording is running, so it can be called freely before seeks,
        // refreshes and pauses.
        if (!recording) {
            return
        }
        TencentIOT.instance.stopRecord()
        recording = false
        playbackView?.setStopRecord()
        fullPlaybackView?.setStopRecord()
        MediaFileDBUtils.notifyVideoChanged(recordFilePath)
        handler?.removeMessages(6)
        setShootOrRecordEnabled(true)
        val size: Long = FileUtils.getFileLength(recordFilePath)
        // A file with no data is deleted, and the toast reports failure.
        if (size <= 0) {
            FileUtils.delete(recordFilePath)
        }
        val msg = getString(if (size > 0) R.string.toast_record_ok else R.string.toast_record_fail)
        // The result toast is posted 100 ms later on a new main-thread handler.
        Handler(Looper.getMainLooper()).postDelayed({
            ToastUtil.showDefault(this, msg)
        }, 100)
    }

    private fun playByTcIot(timestamp: Long) {
        // The speed is read from the half-screen view, and any speed above 1 forces sound on.
        val speed = playbackView?.curSpeed ?: 0
        val withVoiceOn = if (speed > 1) true else soundOn

        // Xp2p 直连播放
        TencentIOT.instance.playFile(monitor, 1, timestamp, 2, withVoiceOn)

        // 延迟一段时间再发送 P2P 速度命令
        val openPlayDelay = 500L
        // The speed command is sent 500 ms after playback opens.
        Handler(Looper.getMainLooper()).postDelayed({
            TencentIOT.instance.sendCmdSync(Baby2NewApp.productId, Baby2NewApp.deviceName, "tencentP2P_set_speed,$speed", 1)
        }, openPlayDelay)
    }

    /**
     * Raw record-database chunks collected during a download; queryDatabase and releaseData clear
     * them.
     */
    private val avDataList: ArrayList<ByteArray> = ArrayList()

    companion object
}
