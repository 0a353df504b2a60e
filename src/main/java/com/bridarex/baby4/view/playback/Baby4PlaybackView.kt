/*
 * A playback control view built on a touch-handling base: it turns taps, timeline-bar movement and
 * calendar picks into calls on onControlListener, and shows the player's state in its widgets.
 * Data enters through setVideoInfoList, which copies recordings and events into this view's lists,
 * hands only non-private entries to the timeline bar, and can choose a start point and move the
 * bar there. Bar callbacks registered by initVideoLineBar go through applySeek or notifySeekTime,
 * which refresh the shown date and forward a zone-adjusted seek. The player reports time back
 * through updateSeek, which can move the bar and, at most once per second, sync the date and
 * current event. updateStatus drives the loading, error and success widgets, and showLoading runs
 * a timer that advances the progress view.
 */
package com.bridarex.baby4.view.playback

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.haibin.calendarview.Calendar
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby4.R
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.ViewAnimUtils
import com.bridarex.device.database.VideoEvent
import com.bridarex.device.database.VideoInfo
import com.bridarex.device.widget.videoline.OnBarMoveListener
import com.bridarex.device.widget.videoline.VideoLineDateUtils
import com.bridarex.tencent_iot.utils.TencentTimer

import popup.PopupStateListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import display.DisplayModeHelper

/**
 * Most widget fields used here come from Baby4PlaybackViewTouch and are dereferenced with !!, so
 * the layout must provide them before any of these methods run.
 */
class Baby4PlaybackView : Baby4PlaybackViewTouch {
    /**
     * Written only by updateStatus, which returns early when the same status arrives again, so
     * repeated reports don't redo widget changes; onClick reads it to ignore play taps while
     * loading.
     */
    var viewStatus: PlaybackStatus? = null//播放状态
        private set
    /**
     * seekStartMillis and seekTimeZone are the last position reported by updateSeek; the play
     * switch resends them to onSeek when toggled.
     */
    private var seekStartMillis: Long = 0L//当前播放时间
    private var seekTimeZone: Float = 0F//时区
    /**
     * Zone-shifted time used for the bar and event lookup: a start of 1_000_000 with zone 8 gives
     * 1_000_000 + 28_800_000 = 29_800_000.
     */
    private var seekEndMillis: Long = 0L//加上时区后的播放时间，用于判断事件
    /**
     * Set by the record button, setRecordTime and setStopRecord; while true, the speed button
     * refuses to change speed.
     */
    private var recordingActive: Boolean = false //当前视频是否在录制中
    /**
     * Counts timer callbacks; the progress view shows min(ticks, 100), so 130 ticks still shows
     * 100. Reset to 0 when loading is hidden.
     */
    private var timerTicks: Int = 0 //计时器执行的次数
    /**
     * Guards showLoading(true) so a second call while already loading doesn't start another timer.
     */
    private var loading = false//当前是否处于加载状态中
    /**
     * Throttle flag for syncVideoEvent, cleared by a delayed post one second after it is set.
     */
    private var seekPending = false//1秒内只同步一次日期与事件
    /**
     * Every assignment reformats the date and writes it to calendarTv; a null or wrong-length
     * array shows an empty string, and a null calendarTv throws.
     */
    var selectYearMonthDay: IntArray? = null
        set(IntArray) {
            field = IntArray
            selectedDateText = formatYearMonthDay(IntArray)
            calendarTv!!.text = selectedDateText
        }
    /**
     * videoInfoList and videoEventList keep every entry, private ones included; calendar selection
     * and event sync search these, while the bar gets only the filtered copies.
     */
    val videoInfoList: ArrayList<VideoInfo> = ArrayList()//录制视频数据
    val videoEventList: ArrayList<VideoEvent> = ArrayList()//录制事件数据
    /**
     * -1 means selectPlaybackInDay found nothing for the chosen day; calendarListener shows the
     * no-records state in that case.
     */
    private var selectedStartMillis: Long = -1//点击进入的录像/事件数据
    private var selectedTimeZone: Float = -1F
    private val progressTimer = TencentTimer()//加载进度计时器
    private var selectedDateText: String = ""//显示当前选择的日期 (yyyy-MM-dd)
    /**
     * Replaced by setVideoInfoList with the caller's list object itself; toggleCalendar fills it
     * from recordings only when it is still empty.
     */
    private var markedDates = mutableListOf<String>()//日历显示哪些天有录制视频

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)


    /**
     * Shared by the inline popup and the full-screen picker, so a day pick behaves the same in
     * both modes.
     */
    private val calendarListener = object : CalendarSelectListener {
        override fun onSelect(calendar: Calendar?, isClick: Boolean) {
            // Only clicked selections act; non-click selections are ignored here.
            if (isClick) {
                CalendarPopup.hide()
                // Must run before selectedStartMillis is read below, since it resets that field to
                // -1 and then searches the picked day.
                selectPlaybackInDay(videoInfoList, videoEventList, calendar!!.timeInMillis)
                selectYearMonthDay = intArrayOf(calendar.year, calendar.month, calendar.day)
                if (selectedStartMillis == -1L) {
                    updateStatus(PlaybackStatus.FLAG_NO_RECORDS)
                } else {
                    // The zone offset keeps fractional hours, as in applySeek.
                    onControlListener?.onSeek(
                        selectedStartMillis - (selectedTimeZone * 60 * 60 * 1000).toLong(),
                        selectedTimeZone,
                        true, true
                    )
                    // onDateChange gets the zone-shifted start, while onSeek above got the
                    // unshifted one: a start of 1_000_000_000 with zone 8 sends 971_200_000 to
                    // onSeek.
                    onControlListener?.onDateChange(selectedStartMillis)
                }
            }
        }

        // Paging the calendar only updates the date text; nothing is sought.
        override fun onYearMonthDayChanged(ymd: IntArray?) {
            selectYearMonthDay = ymd
        }
    }

    /**
     * Flips the calendar arrow on show and dismiss, but only outside full screen; the full-screen
     * picker is not given this listener.
     */
    private val popupListener = object : PopupStateListener() {
        override fun onShow(popupView: BasePopupView) {
            super.onShow(popupView)
            if (!isFullScreen) {
                calendarArrowIv!!.setImageResource(R.drawable.arrow_up)
            }
        }

        override fun onDismiss(popupView: BasePopupView) {
            super.onDismiss(popupView)
            if (!this@Baby4PlaybackView.isFullScreen) {
                calendarArrowIv!!.setImageResource(R.drawable.arrow_down)
            }
        }
    }


    /**
     * After the base class updates visibility, hides screenshot and record in simple mode, closes
     * the popup and re-runs initVideoLineBar, which moves the bar to the current time and
     * registers its listener again.
     */
    override fun updateSwitchVisibility(view: View?) {
        super.updateSwitchVisibility(view)
        screenshotSwitch?.visibility = if (DisplayModeHelper.isSimpleMode()) View.GONE else View.VISIBLE
        videoRecordSwitch?.visibility = if (DisplayModeHelper.isSimpleMode()) View.GONE else View.VISIBLE
        CalendarPopup.hide()
        initVideoLineBar()
    }


    /**
     * Each branch debounces on its own view through ClickUtils.isFastClick before acting; the
     * videoScale branch has no debounce.
     */
    override fun onClick(view: View) {
        super.onClick(view)
        val id = view.id
        if (id == R.id.backIv) {
            if (ClickUtils.isFastClick(backIv!!)) return
            // In full screen, back leaves full screen instead of leaving the screen.
            if (isFullScreen) {
                onControlListener?.onFullScreenChange(false)
            } else {
                onControlListener?.onBackClick()
            }
        } else if (id == R.id.calendarLayout || id == R.id.calendarTv) {
            // calendarLayout is checked only when present, but calendarTv is always dereferenced.
            if (calendarLayout != null) {
                if (ClickUtils.isFastClick(calendarLayout!!)) return
            }
            if (ClickUtils.isFastClick(calendarTv!!)) return
            toggleCalendar(isFullScreen)
        } else if (id == R.id.filterTv) {
            if (ClickUtils.isFastClick(filterTv!!)) return
            onControlListener?.onFilterClick()
        } else if (id == R.id.playSwitch) {
            if (ClickUtils.isFastClick(playSwitch!!)) return
            // Play and pause taps are dropped while either loading status is active.
            val status = viewStatus
            if (status == PlaybackStatus.FLAG_LOADING || status == PlaybackStatus.FLAG_LOADING_BY_DRAG) {
                return
            }
            // Toggles the switch first, then replays the last updateSeek position with play set to
            // the new state.
            if (playSwitch!!.isSelected) {
                playSwitch!!.isSelected = false
                onControlListener?.onSeek(seekStartMillis, seekTimeZone, false, true)
            } else {
                playSwitch!!.isSelected = true
                onControlListener?.onSeek(seekStartMillis, seekTimeZone, true, true)
            }
        } else if (id == R.id.volumeSwitch) {
            if (ClickUtils.isFastClick(volumeSwitch!!)) return
            onControlListener?.onVolumeClick()
        } else if (id == R.id.switchSpeedRl) {
            if (ClickUtils.isFastClick(switchSpeedRl!!)) return
            // Speed changes are refused while recording.
            if (recordingActive) {
                ToastUtil.showCenter(mContext, mContext?.getString(R.string.video_recording_not_switch))
                return
            }
            // Cycles the speed index with wraparound: with three speed modes, index 2 goes back to
            // 0.
            curSpeedIndex = if (curSpeedIndex + 1 == speedModes.size) {
                0
            } else {
                curSpeedIndex + 1
            }
            // Volume is hidden when both permission values are nonzero; otherwise it is shown only
            // at speed index 0.
            if (permissionStatus != 0 && voicePermission != 0) {
                volumeSwitch!!.visibility = View.GONE
            } else {
                if (curSpeedIndex == 0) {
                    volumeSwitch!!.visibility = View.VISIBLE
                } else {
                    volumeSwitch!!.visibility = View.GONE
                }
            }
            switchSpeed!!.text = "${speedModes[curSpeedIndex]}X"
            onControlListener?.onSpeedChange(speedModes[curSpeedIndex])
        } else if (id == R.id.fullScreenSwitch) {
            if (ClickUtils.isFastClick(fullScreenSwitch!!)) return
            onControlListener?.onFullScreenChange(!isFullScreen)
        } else if (id == R.id.reconnectTv) {
            if (ClickUtils.isFastClick(reconnectTv!!)) return
            onControlListener?.onReconnectClick()
        } else if (id == R.id.backToLive) {
            if (ClickUtils.isFastClick(backToLive!!)) return
            onControlListener?.onBackToLiveClick()
        } else if (id == R.id.bt_picture) {
            if (ClickUtils.isFastClick(screenshotSwitch!!)) return
            onControlListener?.onScreenshotClick()
        } else if (id == R.id.bt_videoRecord) {
            if (ClickUtils.isFastClick(videoRecordSwitch!!)) return
            // Flips the local state before telling the listener; setRecordTime and setStopRecord
            // later set it explicitly.
            recordingActive = !recordingActive
            videoRecordSwitch!!.isSelected = recordingActive
            onControlListener?.onVideoRecordChange(recordingActive)
        } else if (id == R.id.videoScale) {
            onControlListener?.onVideoScaleClick()
        }
    }

    /**
     * Full screen uses CalendarPicker, otherwise CalendarPopup anchored to topTitleLayout with a
     * 200 delay; each branch closes its own calendar when it is already open.
     */
    private fun toggleCalendar(fullScreen: Boolean) {
        if (fullScreen) {
            if (CalendarPicker.isPickerShowing()) {
                CalendarPicker.hide()
            } else {
                // Builds dates only when none were supplied: each recording's start becomes a
                // yyyy-MM-dd string, added once. Events don't contribute.
                if (markedDates.isEmpty() && videoInfoList.isNotEmpty()) {
                    val size = videoInfoList.size
                    for (i in 0 until size) {
                        val time = VideoLineDateUtils.long2StringTime(videoInfoList[i].startTimeMillis, "yyyy-MM-dd")
                        if (!markedDates.contains(time)) {
                            markedDates.add(time)
                        }
                    }
                }
                CalendarPicker
                    .setYearMonthDay(selectYearMonthDay)
                    .setMarkedDates(markedDates)
                    .setListener(calendarListener)
                    .show(mContext!!)
            }
        } else {
            if (CalendarPopup.isShowing()) {
                CalendarPopup.hide()
            } else {
                CalendarPopup.show(
                    mContext!!,
                    topTitleLayout,
                    selectYearMonthDay,
                    markedDates,
                    calendarListener,
                    popupListener
                )
                    .delay(200)
            }
        }
    }

    fun setVolumeSelected(selected: Boolean) {
        volumeSwitch!!.isSelected = selected
    }


    /**
     * Status values are compared by identity; each branch sets only the widgets it names and
     * leaves the others as they were.
     */
    fun updateStatus(status: PlaybackStatus) {
        if (viewStatus === status) return
        viewStatus = status
        //默认：加载中
        if (PlaybackStatus.FLAG_LOADING == status) {
            showLoading(true)
            setProgressState(false, 0, snapBack = false, isInit = false)
            playSwitch!!.isSelected = false
            screenshotSwitch!!.isEnabled = false
            videoRecordSwitch!!.isEnabled = false
        }

        // Loading after a drag shows the spinner but keeps the progress position.
        if (PlaybackStatus.FLAG_LOADING_BY_DRAG == status) {
            showLoading(true)
            playSwitch!!.isSelected = false
            screenshotSwitch!!.isEnabled = false
            videoRecordSwitch!!.isEnabled = false
        } else if (PlaybackStatus.FLAG_LOADING_FIRST_SUCCESS == status) {
            playSwitch!!.isSelected = false
            screenshotSwitch!!.isEnabled = false
            videoRecordSwitch!!.isEnabled = false
        } else if (PlaybackStatus.FLAG_SUCCESSFUL == status) {
            // Hides loading, shows the controls without the overlay and enables screenshot and
            // recording.
            showLoading(false)
            setControlsVisible(controlsShow = true, overlayVisible = false, dimVideo = false)
            playSwitch!!.isSelected = true
            screenshotSwitch!!.isEnabled = true
            videoRecordSwitch!!.isEnabled = true
        } else if (PlaybackStatus.FLAG_PAUSE == status) {
            playSwitch!!.isSelected = false
        } else if (PlaybackStatus.FLAG_UPDATE_VIDEO_LINE == status) {
            // Changes no widgets, only prints the status name.
            println("FLAG_UPDATE_VIDEO_LINE")
        } else if (PlaybackStatus.FLAG_NO_RECORDS == status) {
            // Each no-records, no-SD-card, offline, disconnected and recording state shows the
            // status layout, hides loading and shows controls with the overlay, differing only in
            // icon, text and buttons.
            viewStatusIv!!.setImageResource(R.drawable.device_no_records)
            viewStatusTv!!.text = mContext!!.resources.getString(R.string.playback_no_records)
            viewStatusLayout!!.visibility = View.VISIBLE
            reconnectTv!!.visibility = View.GONE
            backToLive!!.visibility = View.GONE
            showLoading(false)
            setControlsVisible(controlsShow = true, overlayVisible = true, dimVideo = false)
        } else if (PlaybackStatus.FLAG_NO_SD_CARD == status) {
            viewStatusIv!!.setImageResource(R.drawable.device_no_sdcard)
            viewStatusTv!!.text = mContext!!.resources.getString(R.string.playback_no_sdcard)
            viewStatusLayout!!.visibility = View.VISIBLE
            reconnectTv!!.visibility = View.GONE
            backToLive!!.visibility = View.GONE
            showLoading(false)
            setControlsVisible(controlsShow = true, overlayVisible = true, dimVideo = false)
        } else if (PlaybackStatus.FLAG_OFFLINE == status) {
            viewStatusIv!!.setImageResource(R.drawable.device_offline)
            viewStatusTv!!.text = mContext!!.resources.getString(R.string.playback_device_offline)
            viewStatusLayout!!.visibility = View.VISIBLE
            reconnectTv!!.visibility = View.GONE
            backToLive!!.visibility = View.GONE
            showLoading(false)
            setControlsVisible(controlsShow = true, overlayVisible = true, dimVideo = false)
        } else if (PlaybackStatus.FLAG_DISCONNECTED == status) {
            viewStatusIv!!.setImageResource(R.drawable.device_disconnect)
            viewStatusTv!!.text = mContext!!.resources.getString(R.string.playback_device_disconnect)
            // Disconnected is the only state that shows the reconnect button.
            reconnectTv!!.text = mContext!!.resources.getString(R.string.playback_device_reconnect)
            viewStatusLayout!!.visibility = View.VISIBLE
            reconnectTv!!.visibility = View.VISIBLE
            backToLive!!.visibility = View.GONE
            showLoading(false)
            setControlsVisible(controlsShow = true, overlayVisible = true, dimVideo = false)
        } else if (PlaybackStatus.FLAG_RECORDING == status) {
            viewStatusIv!!.setImageResource(R.drawable.camera_video_processing)
            viewStatusTv!!.text = mContext!!.resources.getString(R.string.baby_video_recording)
            reconnectTv!!.text = mContext!!.resources.getString(R.string.playback_device_reconnect)
            viewStatusLayout!!.visibility = View.VISIBLE
            // Recording shows back-to-live instead of reconnect.
            backToLive!!.visibility = View.VISIBLE
            reconnectTv!!.visibility = View.GONE
            showLoading(false)
            setControlsVisible(controlsShow = true, overlayVisible = true, dimVideo = false)
        }
    }

    /**
     * Returns -1 only when no event lies within the day bounds and the recording list is null or
     * empty; a non-empty list always yields a start.
     */
    private fun findPlaybackStart(
        videoInfoList: List<VideoInfo>?,
        videoEventList: List<VideoEvent>?,
        currentMillis: Long,
    ): Long {
        val startOfDay = VideoLineDateUtils.getTodayStart(currentMillis)
        val endOfDay = VideoLineDateUtils.getTodayEnd(currentMillis)

        //事件数据优先
        videoEventList?.toList()?.forEach { event ->
            if (event.startTimeMillis in startOfDay..endOfDay) {
                return event.startTimeMillis
            }
        }

        //录像数据其次
        videoInfoList?.let { list ->
            if (list.isEmpty()) return@let
            // Prefers the first recording, in list order, that starts no earlier than the day
            // start and no more than one hour before currentMillis; with now at 14:30 and starts
            // at 9:00, 13:45 and 15:00, this picks 13:45.
            val anchor = currentMillis - 60 * 60 * 1000
            list.forEach { info ->
                if (info.startTimeMillis >= startOfDay && info.startTimeMillis >= anchor) {
                    return info.startTimeMillis
                }
            }

            // With no hit, retries with an anchor one hour before the last recording's start, then
            // falls back to that last start.
            list.last().let { last ->
                val anchor = last.startTimeMillis - 60 * 60 * 1000
                list.forEach { info ->
                    if (info.startTimeMillis >= startOfDay && info.startTimeMillis >= anchor) {
                        return info.startTimeMillis
                    }
                }
                // 若仍未命中，则返回最后一条录像的起始时间
                return last.startTimeMillis
            }
        }
        return -1
    }

    /**
     * Shows the blinking record indicator with the given time text and marks recording active,
     * which blocks speed changes.
     */
    fun setRecordTime(time: String?) {
        recordLayout!!.visibility = View.VISIBLE
        ViewAnimUtils.blink(recordPoint)
        recordTimeTv!!.text = time
        videoRecordSwitch!!.isSelected = true
        recordingActive = true
    }

    /**
     * Resets the indicator to 00:00 and clears the recording state set by setRecordTime.
     */
    fun setStopRecord() {
        recordLayout!!.visibility = View.GONE
        recordTimeTv!!.text = "00:00"
        videoRecordSwitch!!.isSelected = false
        recordingActive = false
    }

    /**
     * Each timer callback launches on the main thread through the activity's lifecycleScope, so
     * context must be an AppCompatActivity or the cast throws.
     */
    private fun startTimer() {
        progressTimer.start(0, 50) {
            (context as AppCompatActivity).lifecycleScope.launch(Dispatchers.Main) {
                timerTicks++
                proLoadingView!!.progressNum = timerTicks.coerceAtMost(100)
            }
        }
    }

    private fun stopProgressTimer() {
        progressTimer.stop()
    }

    /**
     * 刷新视频数据
     */
    fun setVideoInfoList(
        videoInfoList: MutableList<VideoInfo>,
        videoEventList: MutableList<VideoEvent>,
        mPointList: MutableList<String>,
        selecedFirstOne: Boolean
    ) {
        // The bar gets only the temp lists, which hold non-private entries; the copy and filter
        // run only when the incoming list is a different object from the stored one, since !==
        // compares references.
        val tempVideoInfoList = mutableListOf<VideoInfo>()
        val tempvideoEventList = mutableListOf<VideoEvent>()
        this.markedDates = mPointList
        if (this.videoInfoList !== videoInfoList) {
            this.videoInfoList.clear()
            this.videoInfoList.addAll(videoInfoList)
            videoInfoList.forEach {
                if (!it.isPrivateTime) {
                    tempVideoInfoList.add(it)
                }
            }
        }
        if (this.videoEventList !== videoEventList) {
            this.videoEventList.clear()
            this.videoEventList.addAll(videoEventList)
            videoEventList.forEach {
                if (!it.isPrivateEvent) {
                    tempvideoEventList.add(it)
                }
            }
        }
        // The start is picked from the filtered lists against the current time; -1 shows no
        // records, but the bar still receives its data.
        if (selecedFirstOne) {
            val playbackStart =
                findPlaybackStart(tempVideoInfoList, tempvideoEventList, VideoLineDateUtils.currentTimeMillis())
            if (playbackStart == -1L) {
                updateStatus(PlaybackStatus.FLAG_NO_RECORDS)
                videoLineBar?.setVideoInfoList(tempVideoInfoList, tempvideoEventList)
            } else {
                // Data is set before the bar is located, so the jump can land on the new blocks.
                videoLineBar?.setVideoInfoList(tempVideoInfoList, tempvideoEventList)
                videoLineBar?.locationToTargetTimeAndPlay(playbackStart, false)
            }
        } else {
            videoLineBar?.setVideoInfoList(tempVideoInfoList, tempvideoEventList)
        }
    }

    /**
     * Unlike findPlaybackStart, there is no one-hour anchor and no fallback: the first event in
     * the clicked day wins, then the first recording in that day, and the zone is stored
     * alongside. The calendar passes the unfiltered lists.
     */
    private fun selectPlaybackInDay(
        videoInfoList: List<VideoInfo>?,
        videoEventList: List<VideoEvent>?,
        clickMillis: Long,
    ) {

        val startOfDay = VideoLineDateUtils.getTodayStart(clickMillis)
        val endOfDay = VideoLineDateUtils.getTodayEnd(clickMillis)
        // Reset first, so a day with no match leaves -1 for calendarListener.
        selectedStartMillis = -1

        videoEventList?.toList()?.forEach { event ->
            if (event.startTimeMillis in startOfDay..endOfDay) {
                selectedStartMillis = event.startTimeMillis
                selectedTimeZone = event.timeZoneNumber
                return
            }
        }

        videoInfoList?.let { list ->
            for (info in list) {
                if (info.startTimeMillis in startOfDay..endOfDay) {
                    selectedStartMillis = info.startTimeMillis
                    selectedTimeZone = info.timeZoneNumber
                    return
                }
            }
        }

    }

    /**
     * Zero-pads month and day to two digits: month 3 and day 7 become "-03-07"; null or any length
     * other than 3 gives "".
     */
    private fun formatYearMonthDay(ymd: IntArray?): String {
        if (ymd == null || ymd.size != 3) return ""
        val year = ymd[0]
        val month = ymd[1]
        val day = ymd[2]
        var monthText = month.toString()
        if (monthText.length == 1) {
            monthText = "0$monthText"
        }
        var dayText = day.toString()
        if (dayText.length == 1) {
            dayText = "0$dayText"
        }
        return "$year-$monthText-$dayText"
    }

    /**
     *  初始化视频数据视图
     */
    private fun initVideoLineBar() {
        // Places the bar at the current time before registering the listener.
        videoLineBar!!.locationToTargetTimeAndPlay(VideoLineDateUtils.currentTimeMillis(), false)
        videoLineBar!!.setOnBarMoveListener(object : OnBarMoveListener {
            // Moving only refreshes the date, since play is not allowed; dragging previews;
            // finishing a drag or the first entry plays, with notifyBlock set only for the drag.
            override fun onBarMoving(time: Long, currentBlockUI: VideoInfo?) {
                applySeek(time, currentBlockUI, false, notifyBlock = true)
            }

            override fun onDragBar(time: Long) {
                notifySeekTime(time)
            }

            override fun onDragBarFinish(time: Long, currentBlockUI: VideoInfo?) {
                applySeek(time, currentBlockUI, true, notifyBlock = true)
            }

            override fun onFirstEnterFinish(time: Long, currentBlockUI: VideoInfo?) {
                applySeek(time, currentBlockUI, true, notifyBlock = false)
            }
        })
    }

    /**
     * Gets year, month and day by formatting time as yyyy-MM-dd and splitting it; the date text is
     * updated only while CalendarPopup is hidden, and onDateChange fires only when the day
     * differs.
     */
    fun applySeek(
        time: Long,
        currentBlockUI: VideoInfo?,
        allowPlayWhenInactive: Boolean,
        allowPauseWhenInactive: Boolean = false,
        notifyBlock: Boolean,
    ) {
        val ymd = IntArray(3)
        val dateText = VideoLineDateUtils.long2StringTime(time, "yyyy-MM-dd")
        val dateParts = dateText.split("-").toTypedArray()
        ymd[0] = dateParts[0].toInt()
        ymd[1] = dateParts[1].toInt()
        ymd[2] = dateParts[2].toInt()
        if (!CalendarPopup.isShowing()) {
            if (selectedDateText != dateText) {
                onControlListener?.onDateChange(time)
            }
            selectYearMonthDay = ymd
        }
        if (currentBlockUI != null) {
            // Fractional hours are kept, so a zone of 5.5 shifts by 5.5 hours. The bar
            // works in zone-shifted time, while onSeek receives the unshifted time.
            val zoneOffsetMillis = (currentBlockUI.timeZoneNumber * 60 * 60 * 1000).toLong()
            // With zone -3.5 the offset is -12_600_000, so a time of 1_000_000_000 becomes
            // 1_012_600_000.
            val localTime = time - zoneOffsetMillis
            if (allowPlayWhenInactive) {
                onControlListener?.onSeek(
                    localTime,
                    currentBlockUI.timeZoneNumber,
                    true,
                    notifyBlock
                )
            }
            // With both flags set, two onSeek calls go out, play then pause, for the same time.
            if (allowPauseWhenInactive) {
                onControlListener?.onSeek(
                    localTime,
                    currentBlockUI.timeZoneNumber,
                    false,
                    notifyBlock
                )
            }
        } else {
            //暂停视频，切换状态
            if (allowPauseWhenInactive) {
                // With no block under the bar, a pause request sends time 0 and zone 0.
                onControlListener?.onSeek(0, 0F, false, notifyBlock)
            }
        }
    }

    /**
     * Showing hides the status layout and starts the timer once; hiding stops it and zeroes the
     * ticks so the next load starts from 0.
     */
    private fun showLoading(show: Boolean) {
        if (show) {
            if (!loading) {
                loading = true
                viewStatusLayout!!.visibility = View.GONE
                proLoadingLayout!!.visibility = View.VISIBLE
                proLoadingView!!.visibility = View.VISIBLE
                proLoadingView!!.maxNum = 100f
                startTimer()
            }
        } else {
            loading = false
            proLoadingLayout!!.visibility = View.GONE
            proLoadingView!!.visibility = View.GONE
            stopProgressTimer()
            timerTicks = 0
        }
    }

    fun setVideoScale(scale: String?) {
        videoScaleBtn?.text = scale
    }

    /**
     * 播放按钮
     */
    var playStatus: Boolean
        get() = playSwitch!!.isSelected
        set(status) {
            playSwitch!!.isSelected = status
        }

    /**
     * 视频比例按钮文字
     */
    val videoScale: String
        get() = videoScaleBtn?.text.toString()

    /**
     * Always stores the position, but moves the bar and syncs events only while the bar accepts
     * realtime updates.
     */
    fun updateSeek(timeMillis: Long, timeZone: Float) {
        seekStartMillis = timeMillis
        seekTimeZone = timeZone
        seekEndMillis =
            timeMillis + (timeZone * 60 * 60 * 1000).toLong()
        if (videoLineBar!!.isUpdateRealtimePosition) {
            videoLineBar!!.moveToTargetTime(seekEndMillis)
            syncVideoEvent(seekEndMillis)
        }
    }


    /**
     * Closes both calendar forms, whichever mode is active.
     */
    fun hideCalendars() {
        CalendarPopup.hide()
        CalendarPicker.hide()
    }


    /**
     * Same date handling as applySeek, then always sends a preview seek for the dragged time.
     */
    private fun notifySeekTime(timeMillis: Long) {
        val ymd = IntArray(3)
        val dateText = VideoLineDateUtils.long2StringTime(timeMillis, "yyyy-MM-dd")
        val dateParts = dateText.split("-").toTypedArray()
        ymd[0] = dateParts[0].toInt()
        ymd[1] = dateParts[1].toInt()
        ymd[2] = dateParts[2].toInt()
        if (!CalendarPopup.isShowing()) {
            if (selectedDateText != dateText) {
                onControlListener?.onDateChange(timeMillis)
            }
            selectYearMonthDay = ymd
        }
        onControlListener?.onPreviewSeek(timeMillis)
    }

    /**
     * Runs at most once per second: the flag blocks repeat calls until the delayed post clears it.
     * The event lookup reads seekEndMillis, which equals timeMillis when called from updateSeek.
     */
    private fun syncVideoEvent(timeMillis: Long) {
        if (!seekPending) {
            notifySeekTime(timeMillis)
            seekPending = true

            if (videoEventList.isNotEmpty()) {
                val videoEvent = VideoLineDateUtils.getVideoEventBySelectedTime(
                    seekEndMillis, videoEventList
                )
                onControlListener?.onVideoEventChange(videoEvent)
            }
            handler?.postDelayed({
                seekPending = false
            }, 1000)
        }
    }
}
