/*
 * Drives a playback screen from the lists of recorded chunks (VideoInfo) and alarm or motion
 * events (VideoEvent) it holds. Timeline drags, calendar picks and button clicks are turned into
 * controlListener callbacks such as onSeek, onDateSelected and onTimeChanged. setViewStatus maps
 * each PlaybackStatus to visible panels, button states and a timer-driven loading percentage. The
 * chunk and event lists, the selected day (selectedYearMonthDay and selectedDate), dateList and
 * the locating flag are shared by the timeline, calendar and click paths. bindViews has to run
 * before the timeline is used, because it is what calls initVideoBar to register the drag
 * listener.
 */
package com.bridarex.babypro.view.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import ba.CalendarPopup;
import playback.popup.CalendarSelectListener;
import playback.popup.PlaybackCalendarDialog;

import com.haibin.calendarview.Calendar;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.babypro.R;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.baselib.util.ViewAnimUtils;
import com.bridarex.device.database.VideoEvent;
import com.bridarex.device.database.VideoInfo;
import com.bridarex.device.widget.videoline.OnBarMoveListener;
import com.bridarex.device.widget.videoline.VideoLineDateUtils;


import display.DisplayModeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.blankj.utilcode.util.Utils;
import com.lxj.xpopup.interfaces.SimpleCallback;
/**
 * Handles playback control, timeline interaction, and fullscreen/compact rendering.
 */
public class BabyProProProPlaybackView extends BabyProProPlaybackViewTouch {

    /** Log tag */
    public final String tag2 = BabyProProProPlaybackView.class.getSimpleName();
    /**
     * Current playback UI state.
     */
    public PlaybackStatus playbackStatus;
    /* Recording */
    public boolean recording = false;     //是否正在录像，默认没有正在录像

    /**
     * Holds every chunk, private ones included. setVideoInfoList empties and refills this same
     * list rather than replacing it, so references handed out by getVideoInfoList stay current.
     */
    public List<VideoInfo> videoInfos = new ArrayList<>();

    /**
     * Holds every event, private ones included, and is refilled in place the same way as
     * videoInfos.
     */
    public List<VideoEvent> videoEvents = new ArrayList<>();


    /**
     * Base timestamp from the video (ms).
     */
    public long baseTimeMillis;

    /**
     * Timezone offset from base time (hours).
     */
    public float offsetHours;

    /**
     * Target timestamp to seek to (ms).
     */
    public long targetTimeMillis;

    /**
     * Calendar selected date (int[3]: Y, M, D).
     */
    public int[] selectedYearMonthDay;

    /**
     * Formatted date string (yyyy-MM-dd).
     */
    public String selectedDate = "";

    /**
     * List of dates with recordings.
     */
    public List<String> dateList = new ArrayList<>();

    /**
     * First load flag.
     */
    public boolean initialLoad = true;

    /**
     * Auto-selected video start time.
     */
    public long videoStartTime = -1;

    /**
     * Auto-selected video time zone.
     */
    public float videoTimeZoneNumber = -1;

    /**
     * Locating flag to prevent rapid re-entry.
     */
    public boolean locating = false;

    /**
     * Progress view state.
     */
    public boolean progressShowing;
    /* progress */
    public Timer timer;
    /**
     * A java.util.Timer will not schedule a task that was cancelled or is already scheduled, so
     * the task and the timer are both nulled when the progress hides and rebuilt on the next show.
     */
    public TimerTask timerTask;
    /**
     * Holds the simulated loading percentage. Each 50 ms tick adds one, so the shown value reaches
     * 99 after about 4.95 s, and toggleProgress(false) puts it back to 0.
     */
    public int progressNum;

    /**
     * The no-argument Handler is bound to the looper of the thread that builds the view, so ticks
     * posted from the Timer's background thread update proLoadingView on that thread.
     */
    @SuppressLint("HandlerLeak")
    public final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 8 is the only message code that the timer task sends.
                case 8:
                    progressNum++;
                    // The shown value stops at 99 even though the counter keeps rising, so the bar
                    // never looks complete until it is hidden.
                    if (progressNum < 100) {
                        proLoadingView.setProgressNum(progressNum);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Both constructors only pass through to the superclass; views are bound later in bindViews.
     */
    public BabyProProProPlaybackView(Context context) {
        super(context);
    }

    public BabyProProProPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Show/hide progress and start/stop timer.
     */
    public void toggleProgress(boolean visible) {
        // A call with false takes the else branch, which hides the progress and stops the timer.
        // True while already shown changes nothing.
        if (visible && !progressShowing) {
            // The flag is set before scheduling, so a second show request while visible skips this
            // block and never schedules the same task twice, which Timer would reject.
            progressShowing = true;
            // Hides the status panel (no records, offline and so on) so that it doesn't sit over
            // the loading view.
            viewStatusLayout.setVisibility(GONE);
            proLoadingLayout.setVisibility(VISIBLE);
            proLoadingView.setVisibility(VISIBLE);
            // A maximum of 100 matches the handler's progressNum < 100 cap.
            proLoadingView.setMaxNum(100);

            if (timer == null) {
                timer = new Timer();
            }
            if (timerTask == null) {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = 8;
                        progressHandler.sendMessage(message);
                    }
                };
            }

            if (timer != null) {  //延迟0，每次回调间隔50毫秒  每次走1%
                timer.schedule(timerTask, 0, 50);
            }
        } else if (!visible) {
            progressShowing = false;
            proLoadingLayout.setVisibility(GONE);
            proLoadingView.setVisibility(GONE);

            // Cancelling the Timer ends its background thread. The reference is dropped because a
            // cancelled Timer can't schedule again.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            // Resets the count so the next show starts from 0%.
            progressNum = 0;
        }
    }

    /**
     * Update base time and offset, then optionally update timeline.
     */
    public void setBaseTimeAndOffset(long baseTimeMillis, float offset) {
        this.baseTimeMillis = baseTimeMillis;
        this.offsetHours = offset;

        // Adds the hour offset in milliseconds to the base time. An offset of 8 adds 28,800,000
        // ms, and 5.5 adds 19,800,000 ms because the multiply happens in float before the long
        // cast.
        targetTimeMillis = baseTimeMillis + (long) (offset * 60 * 60 * 1000);

        // When the bar isn't updating its position in real time, only the fields change, and
        // neither the timeline nor the listener is told.
        if (videoLineBar.isUpdateRealtimePosition()) {
            videoLineBar.moveToTargetTime(this.targetTimeMillis);
            // locateOnce throttles this path, so frequent base-time updates reach the listener at
            // most once a second.
            locateOnce(targetTimeMillis);
        }
    }

    /**
     * Dismiss all open popups.
     */
    public void dismissPanels() {
        // Closes both calendar kinds whatever the current mode. Each one comes from its own
        // per-context accessor.
        CalendarPopup.of(context).dismiss();
        PlaybackCalendarDialog.getInstance(context).dismiss();
    }

    /**
     * Locate to a specific time.
     */
    public final void locateTime(long timeMillis) {
        // Formats the time as yyyy-MM-dd, then splits it on '-' and parses each part into [year,
        // month, day]. parseInt drops the padding, so "07" becomes 7.
        int[] yearMonthDay = new int[3];
        String endDate = VideoLineDateUtils.INSTANCE.long2StringTime(timeMillis, "yyyy-MM-dd");
        String[] strings = endDate.split("-");
        yearMonthDay[0] = Integer.parseInt(strings[0]);
        yearMonthDay[1] = Integer.parseInt(strings[1]);
        yearMonthDay[2] = Integer.parseInt(strings[2]);
        // The compact screen checks CalendarPopup and fullscreen checks PlaybackCalendarDialog.
        // While the matching calendar is open, the selection is left alone and no date callback
        // fires.
        if (!fullScreen) {
            if (!CalendarPopup.of(context).isShowing()) {
                // onDateSelected fires only when the formatted day differs from selectedDate, so
                // moving within the same day gives just onTimeChanged.
                if (controlListener != null && !selectedDate.equals(endDate)) {
                    controlListener.onDateSelected(timeMillis);
                }
                setSelectYearMonthDay(yearMonthDay);
            }
        } else {
            if (!PlaybackCalendarDialog.getInstance(context).isShowing()) {
                if (controlListener != null && !selectedDate.equals(endDate)) {
                    controlListener.onDateSelected(timeMillis);
                }
                setSelectYearMonthDay(yearMonthDay);
            }
        }
        // onTimeChanged fires on every call, even while a calendar is open.
        if (controlListener != null) {
            controlListener.onTimeChanged(timeMillis);
        }
    }

    /**
     * Locate once, avoid rapid repeated calls.
     */
    public final void locateOnce(long timeMillis) {
        // Calls that arrive while locating is true are dropped. The flag is set after locateTime
        // and cleared 1000 ms later by resetLocating.
        if (!locating) {
            locateTime(timeMillis);
            locating = true;
            if (videoEvents != null && videoEvents.size() > 0) {
                // Looks up the event using the targetTimeMillis field, which setBaseTimeAndOffset
                // sets to the same value just before calling here.
                VideoEvent videoEvent = VideoLineDateUtils.INSTANCE.getVideoEventBySelectedTime(targetTimeMillis, videoEvents);
                controlListener.onEventSelected(videoEvent);
            }
            // The new Handler posts to the calling thread's looper, which ends the one-second
            // window.
            new Handler().postDelayed(this::resetLocating, 1000);
        }
    }

    /**
     * Seek playback and update calendar/date.
     */
    public final void seekToVideo(long timeMillis, VideoInfo videoInfo, boolean isPlaying, boolean isPause, boolean isChangeTime) {
        // Builds [year, month, day] the same way as locateTime.
        int[] yearMonthDay = new int[3];
        String endDate = VideoLineDateUtils.INSTANCE.long2StringTime(timeMillis, "yyyy-MM-dd");
        String[] strings = endDate.split("-");
        yearMonthDay[0] = Integer.parseInt(strings[0]);
        yearMonthDay[1] = Integer.parseInt(strings[1]);
        yearMonthDay[2] = Integer.parseInt(strings[2]);
        // Only the compact CalendarPopup is checked here, whichever screen mode is active.
        if (!CalendarPopup.of(context).isShowing()) {
            if (controlListener != null && !selectedDate.equals(endDate)) {
                controlListener.onDateSelected(timeMillis);
            }
            setSelectYearMonthDay(yearMonthDay);
        }
        // A null chunk means the time has no recording. Only a pause-flagged call then sends
        // onSeek(0, 0, false, …).
        if (videoInfo != null) {
            // Turns the timeline's local time back into a base time by subtracting the chunk's
            // zone. The zone is scaled before the long cast, so a fractional zone keeps its
            // fraction: zone 8 subtracts 28,800,000 ms.
            long targetTimeMillis = timeMillis - (long) (videoInfo.getTimeZoneNumber() * 60 * 60 * 1000);
            // isPlaying sends a seek that plays and isPause sends one that doesn't; if both are
            // true, both are sent. In this class, moving the bar passes neither flag and so only
            // tracks the date, while finishing a drag or the first enter passes isPlaying.
            if (isPlaying && controlListener != null) {    //定位
                controlListener.onSeek(targetTimeMillis, videoInfo.getTimeZoneNumber(), true, isChangeTime);
            }
            if (isPause && controlListener != null) { //拖动
                controlListener.onSeek(targetTimeMillis, videoInfo.getTimeZoneNumber(), false, isChangeTime);
            }
        } else {
            if (isPause && controlListener != null) {
                controlListener.onSeek(0, 0, false, isChangeTime);
            }
        }
    }

    /**
     * Find default seek time (latest video start time of today).
     */
    public final void locateTodayVideo(List<VideoInfo> videoList, List<VideoEvent> videoEventList, long selectTime) {
        // -1 marks "nothing found". videoTimeZoneNumber isn't reset, so it only counts when
        // videoStartTime is not -1.
        videoStartTime = -1;
        long todayStartTime = VideoLineDateUtils.INSTANCE.getTodayStart(selectTime);
        long todayEndTime = VideoLineDateUtils.INSTANCE.getTodayEnd(selectTime);
        //优先使用报警视频进入播放
        if (videoEventList != null) {
            // Events come first. The last event in list order whose start lies within [dayStart,
            // dayEnd] wins.
            for (int i = videoEventList.size() - 1; i >= 0; i--) {
                if (videoEventList.get(i).getStartTimeMillis() >= todayStartTime && videoEventList.get(i).getStartTimeMillis() <= todayEndTime) {
                    videoStartTime = videoEventList.get(i).getStartTimeMillis();
                    videoTimeZoneNumber = videoEventList.get(i).getTimeZoneNumber();
                    return;
                }
            }
        }
        // With no matching event, the first chunk in list order that starts within the same day is
        // used.
        if (videoList != null) {
            //其次使用录像文件的第一个进入播放
            for (int i = 0; i < videoList.size(); i++) {
                if (videoList.get(i).getStartTimeMillis() >= todayStartTime && videoList.get(i).getStartTimeMillis() <= todayEndTime) {
                    if (todayStartTime <= videoList.get(i).getStartTimeMillis()) {
                        videoStartTime = videoList.get(i).getStartTimeMillis();
                        videoTimeZoneNumber = videoList.get(i).getTimeZoneNumber();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Toggle calendar popup in fullscreen or compact mode.
     */
    public final void toggleCalendar(boolean isFullScreen) {
        if (isFullScreen) {
            if (PlaybackCalendarDialog.getInstance(context).isShowing()) {
                PlaybackCalendarDialog.getInstance(context).dismiss();
            } else {
                // Fills dateList lazily from the chunk start days, and only when it is empty.
                // contains skips days already present, so three chunks on two days give two
                // entries.
                if (dateList.size() == 0 && videoInfos.size() > 0) {
                    for (int i = 0; i < videoInfos.size(); i++) {
                        String date = VideoLineDateUtils.INSTANCE.long2StringTime(videoInfos.get(i).getStartTimeMillis(), "yyyy-MM-dd");
                        if (!dateList.contains(date)) {
                            dateList.add(date);
                        }
                    }
                }
                PlaybackCalendarDialog.getInstance(context)
                        .setSelectedDate(selectedYearMonthDay)
                        .setMarkedDates(dateList)
                        .setListener(calendarListener)
                        .show();
            }
        } else {
            if (CalendarPopup.of(context).isShowing()) {
                CalendarPopup.of(context).dismiss();
            } else {
                // The compact popup is anchored to topTitleLayout, and popupListener flips the
                // arrow icon as it opens and closes.
                CalendarPopup.of(context)
                        .show(topTitleLayout, selectedYearMonthDay, dateList, calendarListener, popupListener)
                        .setDelay(200);
            }
        }
    }

    /**
     * Set volume button selected state.
     */
    public void setVolumeSelected(boolean selected) {
        volumeSwitch.setSelected(selected);
    }

    /**
     * Apply view status to UI.
     */
    public void setViewStatus(PlaybackStatus status) {
        // Return if already the same
        if (this.playbackStatus == status) return;
        // Setting the status it already has returns early, so repeated reports don't restart the
        // progress or re-run the control animations.
        this.playbackStatus = status;
        //加载状态
        if (PlaybackStatus.FLAG_LOADING == status) {
            toggleProgress(true);
            // Loading hides the controls and disables snapshot and record until FLAG_SUCCESSFUL
            // turns them on.
            setControlsVisible(false, 0, false, false);
            playSwitch.setSelected(false);
            pictureButton.setEnabled(false);
            videoRecordButton.setEnabled(false);
        }
        //拖动状态
        if (PlaybackStatus.FLAG_LOADING_BY_DRAG == status) {
            // A drag reload shows the progress but leaves the controls as they are, unlike
            // FLAG_LOADING.
            toggleProgress(true);
            playSwitch.setSelected(false);
            pictureButton.setEnabled(false);
            videoRecordButton.setEnabled(false);
        } else if (PlaybackStatus.FLAG_LOADING_FIRST_SUCCESS == status) {
            // The first success keeps the buttons disabled and the progress showing; only
            // FLAG_SUCCESSFUL clears them.
            playSwitch.setSelected(false);
            pictureButton.setEnabled(false);
            videoRecordButton.setEnabled(false);
        } else if (PlaybackStatus.FLAG_SUCCESSFUL == status) {
            // Hides the progress, brings the controls back and marks the play switch as playing.
            toggleProgress(false);
            setControlsVisibleAnimated(true, false, false);
            playSwitch.setSelected(true);
            pictureButton.setEnabled(true);
            videoRecordButton.setEnabled(true);
        } else if (PlaybackStatus.FLAG_PAUSE == status) {
            playSwitch.setSelected(false);
        } else if (PlaybackStatus.FLAG_UPDATE_VIDEO_LINE == status) {
        } else if (PlaybackStatus.FLAG_NO_RECORDS == status) {
            new Exception("RDT").printStackTrace();
            // Each error branch below fills the shared status panel with its own icon and text,
            // hides the progress and shows the controls. The branches differ only in whether
            // reconnect or back-to-live is visible.
            viewStatusIv.setImageResource(R.drawable.device_no_records);
            viewStatusTv.setText(Utils.getApp().getResources().getString(R.string.playback_no_records));
            viewStatusLayout.setVisibility(VISIBLE);
            reconnectTv.setVisibility(GONE);
            backToLive.setVisibility(GONE);
            toggleProgress(false);
            setControlsVisibleAnimated(true, true, false);
        } else if (PlaybackStatus.FLAG_NO_SD_CARD == status) {
            viewStatusIv.setImageResource(R.drawable.device_no_sdcard);
            viewStatusTv.setText(Utils.getApp().getResources().getString(R.string.playback_no_sdcard));
            viewStatusLayout.setVisibility(VISIBLE);
            reconnectTv.setVisibility(GONE);
            backToLive.setVisibility(GONE);
            toggleProgress(false);
            setControlsVisibleAnimated(true, true, false);
        } else if (PlaybackStatus.FLAG_OFFLINE == status) {
            viewStatusIv.setImageResource(R.drawable.device_offline);
            viewStatusTv.setText(Utils.getApp().getResources().getString(R.string.playback_device_offline));
            viewStatusLayout.setVisibility(VISIBLE);
            reconnectTv.setVisibility(GONE);
            backToLive.setVisibility(GONE);
            toggleProgress(false);
            setControlsVisibleAnimated(true, true, false);
        } else if (PlaybackStatus.FLAG_DISCONNECTED == status) {
            // A disconnect is the only branch that shows the reconnect text.
            viewStatusIv.setImageResource(R.drawable.device_disconnect);
            viewStatusTv.setText(Utils.getApp().getResources().getString(R.string.playback_device_disconnect));
            reconnectTv.setText(Utils.getApp().getResources().getString(R.string.playback_device_reconnect));
            viewStatusLayout.setVisibility(VISIBLE);
            reconnectTv.setVisibility(VISIBLE);
            backToLive.setVisibility(GONE);
            toggleProgress(false);
            setControlsVisibleAnimated(true, true, false);
        } else if (PlaybackStatus.FLAG_RECORDING == status) {    //正在录像，不显示重连按钮
            // The recording state shows back-to-live instead of reconnect.
            viewStatusIv.setImageResource(R.drawable.camera_video_processing);
            viewStatusTv.setText(Utils.getApp().getResources().getString(R.string.baby_video_recording));
            reconnectTv.setText(Utils.getApp().getResources().getString(R.string.playback_device_reconnect));
            viewStatusLayout.setVisibility(VISIBLE);
            backToLive.setVisibility(VISIBLE);
            reconnectTv.setVisibility(GONE);
            toggleProgress(false);
            setControlsVisibleAnimated(true, true, false);
        }
    }


    /**
     * Return whether playing.
     */
    public boolean getPlayStatus() {
        // Reads the play switch's selected flag, not playbackStatus, so the value follows the last
        // toggle or setPlayStatus call.
        return playSwitch.isSelected();
    }

    public int[] getSelectYearMonthDay() {
        return selectedYearMonthDay;
    }

    /**
     * Return alarm/motion list.
     */
    public List<VideoEvent> getVideoEventList() {
        // Returns the live list, private events included. Changes made by the caller alter the
        // view's state.
        return videoEvents;
    }

    /**
     * Return video info list.
     */
    public List<VideoInfo> getVideoInfoList() {
        return videoInfos;
    }

    /**
     * Return current UI status.
     */
    public PlaybackStatus getViewStatus() {
        return playbackStatus;
    }

    /**
     * Bind subviews and bottom area adapt.
     */
    @Override
    public void bindViews(View view) {
        // super.bindViews runs first so that the fields used below are bound.
        super.bindViews(view);
        // Elderly mode hides the snapshot and record buttons.
        pictureButton.setVisibility(DisplayModeHelper.isElderlyMode() ? GONE : VISIBLE);
        videoRecordButton.setVisibility(DisplayModeHelper.isElderlyMode() ? GONE : VISIBLE);
        // Dismiss the calendar popup
        CalendarPopup.of(context).dismiss();
        // Needs videoLineBar, which is bound just above.
        initVideoBar();
    }

    /**
     * Click handling.
     */
    @Override
    public void onClick(View view) {
        // Every branch except videoScale guards with ClickUtils.isFastClick on its own view, so a
        // rapid second tap is ignored.
        super.onClick(view);
        int viewId = view.getId();
        if (viewId == R.id.backIv) {            //返回
            if (ClickUtils.isFastClick(backIv)) return;
            // In fullscreen, back asks to leave fullscreen; otherwise it reports a back click.
            if (fullScreen) {
                if (controlListener != null) {
                    controlListener.onFullScreenClick(false);
                }
            } else {
                if (controlListener != null) {
                    controlListener.onBackClick();
                }
            }
        } else if (viewId == R.id.calendarLayout || viewId == R.id.calendarTv) {
            // The calendar has two guards because either view can be tapped, and calendarLayout
            // may be null.
            if (calendarLayout != null && ClickUtils.isFastClick(calendarLayout))
                return;
            if (ClickUtils.isFastClick(calendarTv)) return;
            toggleCalendar(fullScreen);
        } else if (viewId == R.id.filterTv) {
            if (ClickUtils.isFastClick(filterTv)) return;
            if (controlListener != null) {
                controlListener.onFilterClick();
            }
        } else if (viewId == R.id.playSwitch) { //播放开关
            if (ClickUtils.isFastClick(playSwitch)) return;
            // Toggles are ignored during both loading states, so the switch can't drift from a
            // pending load.
            if (playbackStatus == PlaybackStatus.FLAG_LOADING ||
                    playbackStatus == PlaybackStatus.FLAG_LOADING_BY_DRAG) {
                return;
            }
            // Flips the switch and seeks to the current base time and offset. The play argument
            // equals the new switch state, and isChangeTime is true.
            if (playSwitch.isSelected()) {
                playSwitch.setSelected(false);
                if (controlListener != null) {
                    controlListener.onSeek(baseTimeMillis, offsetHours, false, true);
                }
            } else {
                playSwitch.setSelected(true);
                if (controlListener != null) {
                    controlListener.onSeek(baseTimeMillis, offsetHours, true, true);
                }
            }
        } else if (viewId == R.id.volumeSwitch) {   //音量开关
            if (ClickUtils.isFastClick(volumeSwitch)) return;
            if (controlListener != null) {
                controlListener.onMuteClick();
            }
        } else if (viewId == R.id.switchSpeedRl) {
            if (ClickUtils.isFastClick(switchSpeedRl)) return;
            // Cycles speedIndex and wraps at the end. With four speeds, index 3 goes to 0.
            if (speedIndex + 1 == speeds.length) {
                speedIndex = 0;
            } else {
                speedIndex++;
            }
            // When both permission values are nonzero, the volume switch stays hidden. Otherwise
            // it shows only at speed index 0.
            if (videoPermission != 0 && audioPermission != 0) {
                volumeSwitch.setVisibility(GONE);
            } else if (speedIndex == 0) {
                volumeSwitch.setVisibility(VISIBLE);
            } else {
                volumeSwitch.setVisibility(GONE);
            }

            switchSpeed.setText(speeds[speedIndex] + "X");
            if (controlListener != null) {
                controlListener.onSpeedChanged(speeds[speedIndex]);
            }
        } else if (viewId == R.id.fullScreenSwitch) { //全屏
            if (ClickUtils.isFastClick(fullScreenSwitch)) return;
            if (controlListener != null) {
                controlListener.onFullScreenClick(!fullScreen);
            }
        } else if (viewId == R.id.reconnectTv) {    //重连
            if (ClickUtils.isFastClick(reconnectTv)) return;
            if (controlListener != null) {
                controlListener.onRetryClick();
            }
        } else if (viewId == R.id.backToLive) {    //返回直播
            if (ClickUtils.isFastClick(backToLive)) return;
            if (controlListener != null) {
                controlListener.onLiveClick();
            }
        } else if (viewId == R.id.bt_picture) { //截屏
            if (ClickUtils.isFastClick(pictureButton)) return;
            if (controlListener != null) {
                controlListener.onSnapshotClick();
            }
        } else if (viewId == R.id.bt_videoRecord) {  //录像
            if (ClickUtils.isFastClick(videoRecordButton)) return;
            if (controlListener != null) {
                // Recording is toggled only when a listener exists, so without one the button and
                // the flag stay as they are.
                recording = !recording;
                videoRecordButton.setSelected(recording);
                controlListener.onRecordClick(recording);
            }
        } else if (viewId == R.id.videoScale) {
            if (controlListener != null) {
                controlListener.onScaleClick();
            }
        }
    }

    /**
     * Set play status.
     */
    public void setPlayStatus(boolean playing) {
        playSwitch.setSelected(playing);
    }

    /**
     * Show recording time UI.
     */
    public void setRecordTime(String time) {
        // Also sets recording to true, so the next record click sends onRecordClick(false).
        recordingLayout.setVisibility(VISIBLE);
        ViewAnimUtils.blink(recordPoint);
        recordTimeTv.setText(time);
        videoRecordButton.setSelected(true);
        recording = true;
    }

    /**
     * Set selected date.
     */
    public void setSelectYearMonthDay(int[] selectYearMonthDay) {
        // Keeps the caller's array itself and derives selectedDate from it, which is what
        // locateTime and seekToVideo compare against.
        this.selectedYearMonthDay = selectYearMonthDay;
        this.selectedDate = formatDate(selectYearMonthDay);
        calendarTv.setText(selectedDate);
    }

    /**
     * Stop recording UI.
     */
    public void setStopRecord() {
        // Hides the recording indicator, resets its label and clears the flag so the next record
        // click starts a new recording.
        recordingLayout.setVisibility(GONE);
        recordTimeTv.setText("00:00");
        videoRecordButton.setSelected(false);
        recording = false;
    }

    /**
     * Replace data and update line.
     */
    public void setVideoInfoList(List<VideoInfo> videoList, List<VideoEvent> videoEventList,  long target) {
        // The identity check skips the copy when the caller passes the field list back, because
        // clear() followed by addAll of that same list would leave it empty.
        if (this.videoInfos != videoList) {
            this.videoInfos.clear();
            this.videoInfos.addAll(videoList);
            // dateList is seeded from chunk days only on the first load. Private entries aren't
            // filtered in this overload.
            if (initialLoad) {
                for (int i = 0; i < videoList.size(); i++) {
                    String date = VideoLineDateUtils.INSTANCE.long2StringTime(videoList.get(i).getStartTimeMillis(), "yyyy-MM-dd");
                    if (!dateList.contains(date))
                        dateList.add(date);
                }
                initialLoad = false;
            }
        }
        if (this.videoEvents != videoEventList) {
            this.videoEvents.clear();
            this.videoEvents.addAll(videoEventList);
        }
        if (videoLineBar != null) {
            videoLineBar.setVideoInfoList(videoInfos, videoEvents);
            // Places the timeline at target after the new data is set, passing false.
            videoLineBar.locationToTargetTimeAndPlay(target, false);
        }
    }

    /**
     * Update replays list, date highlights, default seek.
     */
    public void setVideoInfoList(List<VideoInfo> videoList,
                                 List<VideoEvent> videoEventList,
                                 List<String> dates,
                                 boolean locateDefault) {
        // These locals shadow the fields. They collect only the non-private entries for the
        // timeline, while the fields keep the full lists.
        List<VideoInfo> videoInfos = new ArrayList<>();
        List<VideoEvent> videoEvents = new ArrayList<>();
        // Takes the caller's list reference as dateList, replacing any days gathered earlier.
        this.dateList = dates;
        if (this.videoInfos != videoList) {
            this.videoInfos.clear();
            this.videoInfos.addAll(videoList);
            for (VideoInfo videoInfo : videoList) {
                if (!videoInfo.isPrivateTime()) {
                    videoInfos.add(videoInfo);
                }
            }
        }
        if (this.videoEvents != videoEventList) {
            this.videoEvents.clear();
            this.videoEvents.addAll(videoEventList);
            for (VideoEvent videoEvent : videoEventList) {
                if (!videoEvent.isPrivateEvent()) {
                    videoEvents.add(videoEvent);
                }
            }
        }

        // With locateDefault, the start is searched relative to the current time. -1 shows the
        // no-records panel and still hands the data to the bar without moving it.
        if (locateDefault) {
            long startTime = findDefaultVideoTime(videoInfos, videoEvents, VideoLineDateUtils.INSTANCE.currentTimeMillis());
            if (startTime == -1) {
                setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                if (videoLineBar != null) {
                    videoLineBar.setVideoInfoList(videoInfos, videoEvents);
                }
            } else {
                if (videoLineBar != null) {
                    videoLineBar.setVideoInfoList(videoInfos, videoEvents);
                    videoLineBar.locationToTargetTimeAndPlay(startTime, false);
                }
            }
        } else {
            if (videoLineBar != null) {
                videoLineBar.setVideoInfoList(videoInfos, videoEvents);
            }
        }
    }

    /**
     * Update scale button text.
     */
    public void setVideoScale(String scaleStr) {
        scaleButton.setText(scaleStr);
    }

    /**
     * Find default time: latest event, else last hour.
     */
    public final long findDefaultVideoTime(List<VideoInfo> videoList, List<VideoEvent> videoEventList, long selectTime) {
        // The day bounds come from selectTime, so only starts inside that day count.
        long todayStartTime = VideoLineDateUtils.INSTANCE.getTodayStart(selectTime);
        long todayEndTime = VideoLineDateUtils.INSTANCE.getTodayEnd(selectTime);
        // Use alarm/motion event first
        if (videoEventList != null && videoEventList.size() > 0) {
            // The last event in list order that starts within the day wins, ahead of any chunk.
            for (int i = videoEventList.size() - 1; i >= 0; i--) {
                if (videoEventList.get(i).getStartTimeMillis() >= todayStartTime && videoEventList.get(i).getStartTimeMillis() <= todayEndTime) {
                    return videoEventList.get(i).getStartTimeMillis();
                }
            }
        }
        //优先使用报警视频，其次使用指定时间前1小时内的录像文件进入播放
        if (videoList != null && videoList.size() > 0) {
            // Sets the cutoff one hour before selectTime; 3600 * 1000 is 3,600,000 ms.
            long prePlayTime = selectTime - 3600 * 1000;

            // Returns the first chunk in list order that starts within the day and at or after the
            // cutoff. With selectTime at 10:30, a chunk at 08:00 is skipped and one at 09:45 is
            // taken.
            for (int i = 0; i < videoList.size(); i++) {
                if (videoList.get(i).getStartTimeMillis() < todayStartTime) {
                    continue;
                }
                if (videoList.get(i).getStartTimeMillis() >= prePlayTime) {
                    return videoList.get(i).getStartTimeMillis();
                }
            }
            //指定时间没有找到，拿当天最后的1小时拼接
            prePlayTime = videoList.get(videoList.size() - 1).getStartTimeMillis() - 3600 * 1000;

            // Second pass, with the cutoff one hour before the last chunk's start. If the last
            // chunk starts at 18:00, the first same-day chunk at or after 17:00 is returned.
            for (int i = 0; i < videoList.size(); i++) {
                if (videoList.get(i).getStartTimeMillis() < todayStartTime) {
                    continue;
                }
                if (videoList.get(i).getStartTimeMillis() >= prePlayTime) {
                    return videoList.get(i).getStartTimeMillis();
                }
            }
        }
        // -1 means no candidate, and callers treat it as "no records".
        return -1;
    }

    /**
     * Format [Y,M,D] => yyyy-MM-dd
     */
    public final String formatDate(int[] yearMonthDay) {
        // null or a length other than 3 gives "", which never equals a real formatted day.
        if (yearMonthDay == null || yearMonthDay.length != 3) {
            return "";
        }
        int year = yearMonthDay[0];
        int month = yearMonthDay[1];
        int day = yearMonthDay[2];
        // Zero-pads single-digit months and days, so [y, 3, 7] becomes "y-03-07". The year is not
        // padded.
        String mouthStr = String.valueOf(month);
        if (mouthStr.length() == 1) {
            mouthStr = "0" + mouthStr;
        }
        String dayStr = String.valueOf(day);
        if (dayStr.length() == 1) {
            dayStr = "0" + dayStr;
        }
        return year + "-" + mouthStr + "-" + dayStr;
    }

    /**
     * Calendar listener.
     */
    public CalendarSelectListener calendarListener = new CalendarSelectListener() {
        @Override
        public void onCalendarSelected(Calendar calendar, boolean isClick) {
            // Only user clicks act; selections made in code are ignored.
            if (isClick) {
                CalendarPopup.of(context).dismiss();
                new StringBuilder().append("已选择日期：").append(selectedDate);
                // Private entries are filtered out before the default start is searched, as in the
                // four-argument setVideoInfoList.
                List<VideoInfo> shownInfos = new ArrayList<>();
                for (VideoInfo info : videoInfos) {
                    if (!info.isPrivateTime()) shownInfos.add(info);
                }
                List<VideoEvent> shownEvents = new ArrayList<>();
                for (VideoEvent event : videoEvents) {
                    if (!event.isPrivateEvent()) shownEvents.add(event);
                }
                // Searches before updating the selection. The calendar's day is still selected
                // when nothing is found.
                locateTodayVideo(shownInfos, shownEvents, calendar.getTimeInMillis());
                setSelectYearMonthDay(new int[]{calendar.getYear(), calendar.getMonth(), calendar.getDay()});
                if (videoStartTime == -1) {    //暂无录像
                    setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                } else {
                    if (controlListener != null) {
                        // Subtracts the zone with its fraction kept: zone 8 removes 28,800,000 ms.
                        // The seek plays and marks a time change.
                        controlListener.onSeek(videoStartTime - (long) (videoTimeZoneNumber * 60 * 60 * 1000), videoTimeZoneNumber, true,true);
                        // Reports the local start time, with no zone subtracted.
                        controlListener.onDateSelected(videoStartTime);
                    }
                }
            }
        }

        @Override
        public void onMonthChanged(int[] yearMonthDay) {
            // Paging months makes the array the listener provides into the selection, and the
            // label changes to match.
            setSelectYearMonthDay(yearMonthDay);
        }
    };

    /**
     * Popup state listener: rotate arrow.
     */
    public SimpleCallback popupListener = new SimpleCallback() {
        @Override
        public void onShow(BasePopupView popupView) {
            super.onShow(popupView);
            // Only the compact popup has the arrow icon, so fullscreen leaves it alone.
            if (!fullScreen) {
                calendarArrowIv.setImageResource(R.drawable.arrow_up);
            }
        }

        @Override
        public void onDismiss(BasePopupView popupView) {
            super.onDismiss(popupView);
            if (!fullScreen) {
                calendarArrowIv.setImageResource(R.drawable.arrow_down);
            }
        }
    };

    /**
     * Locate the timeline to now and register its drag callbacks.
     */
    public final void initVideoBar() {
        // Positions the timeline at the current time, passing false.
        videoLineBar.locationToTargetTimeAndPlay(VideoLineDateUtils.INSTANCE.currentTimeMillis(), false);
        videoLineBar.setOnBarMoveListener(new OnBarMoveListener() {   //拖动时，进度改变时就会回调
            /**
             * 拖动中的回调。
             *
             * @param time       拖动中的时间
             * @param videoChunk 时间所对应的时间段
             */
            @Override
            public void onBarMoving(long time, VideoInfo videoChunk) {
                // Moving the bar passes neither play nor pause, so it only updates the selected
                // day.
                seekToVideo(time, videoChunk, false, false, true);
            }

            /**
             * 拖动时的回调。
             */
            @Override
            public void onDragBar(long time) {
                // Sends the dragged time on as onTimeChanged, and a date change when the day
                // differs.
                locateTime(time);
            }

            /**
             * 拖动结束时的回调。
             *
             * @param time       拖动结束时时间点
             * @param videoChunk 所对应的时间段
             */
            @Override
            public void onDragBarFinish(long time, VideoInfo videoChunk) {
                // Releasing the drag seeks and plays, flagged as a time change.
                seekToVideo(time, videoChunk, true, false, true);
            }

            /**
             * 首次进入完成时的回调。
             *
             * @param time       时间点
             * @param videoChunk 所对应的时间段，可能为null
             */
            @Override
            public void onFirstEnterFinish(long time, VideoInfo videoChunk) {
                // The first positioning seeks and plays without the time-change flag. A null chunk
                // sends no seek, because isPause is false.
                seekToVideo(time, videoChunk, true, false, false);
            }
        });
    }

    /**
     * Reset locating flag.
     */
    public final void resetLocating() {
        // Runs from the delayed post in locateOnce and opens the next one-second window.
        locating = false;
    }
}
