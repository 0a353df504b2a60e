/*
 * Drives a playback screen's controls over a recorded-video time bar. It keeps copies of the video
 * and event lists and converts between device time and local time using a timezone offset in
 * hours. User actions are forwarded to controlListener. Time bar callbacks from setupBarListener,
 * and updatePlaybackTime, feed applyTimeChanged, setPlaybackTime and locateFirstTime; these keep
 * the selected yyyy-MM-dd date (selectedDate, selectedYearMonthDay, calendarTv) in step and raise
 * seek and progress callbacks. Dates picked in the inline popup or the full-screen dialog run
 * through calendarListener and chooseInitialRecord, while setViewStatus switches overlays and
 * buttons and setLoading runs a Timer that posts ticks to handler.
 */
package com.landador.obvera.view.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.blankj.utilcode.util.Utils;
import com.haibin.calendarview.Calendar;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.baselib.util.ViewAnimUtils;
import com.landador.obvera.R;
import com.landador.obvera.view.videoline.OnBarMoveListener;
import com.landador.obvera.view.videoline.VideoEvent;
import com.landador.obvera.view.videoline.VideoInfo;
import com.landador.obvera.view.videoline.VideoLineDateUtils;

import com.lxj.xpopup.interfaces.SimpleCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import playback.popup.CalendarSelectListener;
import playback.popup.PlaybackCalendarDialog;
import playback.popup.PlaybackCalendarPopup;

/**
 * Fields used here such as videoLineBar, playSwitch, fullScreen, speeds, speedIndex and
 * controlListener are inherited from BabyPlaybackViewTouch.
 */
public class BabyPlaybackView extends BabyPlaybackViewTouch{

    public final String tag3 = BabyPlaybackView.class.getSimpleName();


    /**
     * Flipped by the record button only when a listener is set, and forced by setRecordTime and
     * setStopRecord; the record button's selected state is kept equal to it.
     */
    public boolean recording = false; //是否正在录制

    // 定位后1秒内不再重复定位
    public boolean seekPending = false;

    /**
     * Owned copies of the caller's lists: setVideoInfoList clears and refills them instead of
     * replacing the reference, so the same instances stay handed to videoLineBar and are read by
     * toggleCalendar and calendarListener.
     */
    public List<VideoInfo> videoInfoList = new ArrayList<>();
    public List<VideoEvent> videoEventList = new ArrayList<>();

    /**
     * 首次加载
     */
    public boolean firstLoad = true;
    /**
     * 所选日期中定位到的录像起始时间
     */
    public long selectedTimeMillis = -1;
    /**
     * Timezone offset in hours of the record picked by chooseInitialRecord; starts at -1 and keeps
     * its old value when no record is found for a day.
     */
    public float selectedTimeZone = -1;


    /**
     * Device time and its offset in hours as last given to updatePlaybackTime; the play/pause
     * button sends these back through onProgressChanged.
     */
    public long baseTimeMillis;
    public float baseTimeZone;
    /**
     * Local time, device time plus the offset, set in updatePlaybackTime; locateFirstTime looks up
     * the event by this field.
     */
    public long playbackTimeMillis;

    /**
     * 当前播放界面状态
     */
    public PlaybackStatus playbackStatus;

    /**
     * 加载进度
     **/
    public int progressNum = 0;
    /**
     * Timer and task that feed handler while loading; they are cancelled and nulled together
     * because a cancelled TimerTask cannot be scheduled again and a cancelled Timer accepts no
     * more tasks.
     */
    public Timer progressTimer;
    public TimerTask progressTask;
    /**
     * True between setLoading(true) and setLoading(false); further setLoading(true) calls are
     * ignored while it is set, so the counter does not restart.
     */
    public boolean progressRunning;
    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 8:
                    // One tick per 50 ms reaches 100 after about 5 seconds; from then the view
                    // stays at 99 while progressNum keeps counting until setLoading(false) or
                    // resetTimers zeroes it.
                    progressNum++;
                    if (progressNum < 100) {
                        proLoadingView.setProgressNum(progressNum);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public BabyPlaybackView(Context context) {
        super(context);
    }

    public BabyPlaybackView(Context context, AttributeSet set) {
        super(context, set);
    }

    /**
     * 更新设备实时时间
     * */
    public  void updatePlaybackTime(long timeMillis, float bastTime) {
        this.baseTimeMillis = timeMillis;
        this.baseTimeZone = bastTime;

        // The offset is in hours, so 8.0 adds 8 * 3,600,000 = 28,800,000 ms and 5.5 adds
        // 19,800,000 ms.
        long localTime = timeMillis + (long) (bastTime * 60 * 60 * 1000);
        this.playbackTimeMillis = localTime;

        // The bar is moved and the date synced only while the bar reports it is following real
        // time.
        if (videoLineBar.isUpdateRealtimePosition()) {
            videoLineBar.moveToTargetTime(playbackTimeMillis);
            locateFirstTime(playbackTimeMillis);
        }
    }


    /**
     * 消除弹窗显示
     * */
    public void dismissPopups() {
        // Both the inline popup and the full-screen dialog are dismissed, whichever is showing.
        PlaybackCalendarPopup.getInstance(context).dismiss();
        PlaybackCalendarDialog.getInstance(context).dismiss();
    }

    /**
     * Syncs the selected date to the day of localTime and reports a seek. The day is parsed from a
     * yyyy-MM-dd string into [year, month, day]. While the calendar for the current mode is open
     * (popup outside full screen, dialog in full screen), the shown date is left unchanged and no
     * onSeekStart is sent. onSeekStart fires only when the day differs from selectedDate, which
     * starts empty, so the first call fires it; onSeekEnd fires on every call that has a listener.
     */
    public final void setPlaybackTime(long localTime) {

        int[] yearMonthDay = new int[3];

        String selectedDate = VideoLineDateUtils.long2StringTime(localTime, "yyyy-MM-dd");
        String[] tArr = selectedDate.split("-");
        yearMonthDay[0] = Integer.parseInt(tArr[0]);
        yearMonthDay[1] = Integer.parseInt(tArr[1]);
        yearMonthDay[2] = Integer.parseInt(tArr[2]);

        if (!fullScreen) {
            if (!PlaybackCalendarPopup.getInstance(context).isShowing()) {
                // TRUE, 选中日期与当前显示的日期不同
                if (controlListener != null && !this.selectedDate.equals(selectedDate)) {
                    controlListener.onSeekStart(localTime);
                }
                setSelectYearMonthDay(yearMonthDay);
            }

        } else {
            if (!PlaybackCalendarDialog.getInstance(context).isShowing()) {
                // TRUE, 选中日期与当前显示的日期不同
                if (controlListener != null && !this.selectedDate.equals(selectedDate)) {
                    controlListener.onSeekStart(localTime);
                }
                setSelectYearMonthDay(yearMonthDay);
            }
        }

        if (controlListener != null) {
            controlListener.onSeekEnd(localTime);
        }
    }


    /**
     * After one call, further calls within the next second return at once; clearSeekPending is
     * posted 1000 ms later on a new Handler, which needs a looper on the calling thread. The event
     * is looked up by the playbackTimeMillis field rather than the localTime argument;
     * updatePlaybackTime sets both to the same value before calling.
     */
    public final void locateFirstTime(long localTime) {

        if (seekPending) return;
        setPlaybackTime(localTime);
        seekPending = true;

        //判断事件视频列表videoEventList中是否有内容
        if ((videoEventList != null) && (videoEventList.size() > 0)) {
            //往上抛出事件
            VideoEvent videoEvent = VideoLineDateUtils.getVideoEventBySelectedTime(
                    playbackTimeMillis, videoEventList);
            controlListener.onVideoEvent(videoEvent);
        }
        new Handler().postDelayed(this::clearSeekPending, 1000L);
    }

    /**
     * 时间条移动时更新选中日期与播放进度
     * */
    public final void applyTimeChanged(long localTime, VideoInfo vInfo,
                                  boolean isFinish, boolean isFirst, boolean isFromDragBar) {

        // Same yyyy-MM-dd parsing as setPlaybackTime, but here only the inline popup's visibility
        // is checked, whatever the screen mode.
        int[] yearMonthDay = new int[3];

        String selectedDate = VideoLineDateUtils.long2StringTime(localTime, "yyyy-MM-dd");
        String[] arr = selectedDate.split("-");
        yearMonthDay[0] = Integer.parseInt(arr[0]);
        yearMonthDay[1] = Integer.parseInt(arr[1]);
        yearMonthDay[2] = Integer.parseInt(arr[2]);

        if (!PlaybackCalendarPopup.getInstance(context).isShowing()) {
            // TRUE, 选中日期与当前显示的日期不同
            if (controlListener != null && !selectedDate.equals(this.selectedDate)) {
                controlListener.onSeekStart(localTime);
            }
            setSelectYearMonthDay(yearMonthDay);
        }

        // With a record, deviceTime strips that record's own offset; for example local 36,000,000
        // with offset 8 gives 36,000,000 - 28,800,000 = 7,200,000. isFinish sends the third
        // argument true and isFirst sends it false, and if both are set both calls go out in that
        // order. onBarMoving in setupBarListener passes neither, so moving the bar only updates
        // the date.
        if (vInfo != null) {
            //设备本地时间没有转换的时间
            long deviceTime = localTime - (long) (vInfo.getTimeZoneNumber() * 60 * 60 * 1000L);
            if (isFinish && controlListener != null) {
                controlListener.onProgressChanged(deviceTime,
                        vInfo.getTimeZoneNumber(),
                        true, isFromDragBar);
            }
            if (isFirst && controlListener != null) {
                controlListener.onProgressChanged(deviceTime,
                        vInfo.getTimeZoneNumber(),
                        false, isFromDragBar);
            }


        } else {
            // Without a record only isFirst reports, with zero time and zero offset.
            if (isFirst && controlListener != null) {
                controlListener.onProgressChanged(0, 0,
                        false, isFromDragBar);
            }
        }
    }


    /**
     *
     * 寻找所选日期的最佳视频时间片
     *
     */
    public final void chooseInitialRecord(List<VideoInfo> vLists, List<VideoEvent> eLists, long localTime) {
        // Resets selectedTimeMillis to -1, then writes selectedTimeMillis and selectedTimeZone only
        // when something starts within this day. Otherwise selectedTimeZone keeps its previous value.
        this.selectedTimeMillis = -1;
        // Day bounds come from VideoLineDateUtils for the day that contains localTime;
        // calendarListener passes the picked day's getTimeInMillis here.
        long dayStart = VideoLineDateUtils.getTodayStart(localTime);
        long dayEnd = VideoLineDateUtils.getTodayEnd(localTime);

        // Events win over plain videos and are scanned from the last index down, so the
        // highest-index event starting on that day is chosen; for example events at indices 0 and
        // 2 on that day pick index 2.
        if (eLists != null) {
            for (int i = eLists.size() - 1; i >= 0; i--) {
                if (eLists.get(i).getStartTimeMillis() >= dayStart
                        && eLists.get(i).getStartTimeMillis() <= dayEnd) {
                    this.selectedTimeMillis = eLists.get(i).getStartTimeMillis();
                    this.selectedTimeZone = eLists.get(i).getTimeZoneNumber();
                    return;
                }
            }
        }

        // With no such event, videos are scanned from index 0 up and the lowest-index video
        // starting on that day is chosen; for example videos at indices 1 and 3 on that day pick
        // index 1.
        if (vLists != null) {
            for (int i = 0; i < vLists.size(); i++) {
                if (vLists.get(i).getStartTimeMillis() >= dayStart
                        && vLists.get(i).getStartTimeMillis() <= dayEnd) {
                    if (dayStart <= vLists.get(i).getStartTimeMillis()) {
                        this.selectedTimeMillis = vLists.get(i).getStartTimeMillis();
                        this.selectedTimeZone = vLists.get(i).getTimeZoneNumber();
                        return;
                    }
                }
            }
        }
    }

    /**
     * 已选日期格式化
     */
    public String selectedDate = "";
    /**
     * Returns an empty string unless the array holds exactly three values. Single-digit month and
     * day get a leading zero, so {year, 5, 12} becomes year-05-12, while the year is not padded.
     * The result is compared with yyyy-MM-dd strings in setPlaybackTime and applyTimeChanged, so
     * its format has to match that pattern.
     */
    public final String formatDate(int[] selectedYearMonthDay) {
        if (selectedYearMonthDay == null || selectedYearMonthDay.length != 3) {
            return "";
        }

        int year = selectedYearMonthDay[0];
        int month = selectedYearMonthDay[1];
        int day = selectedYearMonthDay[2];

        String sMonth = String.valueOf(month);
        if (sMonth.length() == 1) {
            sMonth = "0" + sMonth;
        }

        String sDay = String.valueOf(day);
        if (sDay.length() == 1) {
            sDay = "0" + sDay;
        }

        return year + "-" + sMonth + "-" + sDay;
    }

    /**
     * 日历数据
     */
    public List<String> dateList = new ArrayList<>();

    /**
     * 选择年月日 数组[年,月,日]
     */
    public int[] selectedYearMonthDay;
    /**
     * Opens or closes the calendar for the given mode: full screen uses the dialog singleton,
     * otherwise the popup anchored on topTitleLayout with popupListener for the arrow icon. Both
     * get selectedYearMonthDay, dateList as the marked days and calendarListener.
     */
    public final void toggleCalendar(boolean isFullScreen) {
        if (isFullScreen) { // TRUE,全屏
            if (PlaybackCalendarDialog.getInstance(context).isShowing()) {
                PlaybackCalendarDialog.getInstance(context).dismiss();
            } else {
                // 添加日历标记
                if (dateList.size() == 0) {
                    if (videoInfoList.size() > 0) {
                        for (int i = 0; i < videoInfoList.size(); i++) {
                            String date = VideoLineDateUtils.long2StringTime(
                                    videoInfoList.get(i).getStartTimeMillis(),
                                    "yyyy-MM-dd");

                            if (!dateList.contains(date)) {
                                dateList.add(date);
                            }
                        }
                    }
                }

                // The dialog is shown with the application context from Utils.getApp(), while the
                // visibility check above uses the view's context.
                PlaybackCalendarDialog.getInstance(Utils.getApp())
                        .setSelectedDate(selectedYearMonthDay)
                        .setMarkedDates(dateList)
                        .setListener(calendarListener)
                        .show();


            }
        } else {

            if (PlaybackCalendarPopup.getInstance(context).isShowing()) {
                PlaybackCalendarPopup.getInstance(context).dismiss();
            } else {
                // dismissDelayed(200L) is chained onto the value that show returns.
                PlaybackCalendarPopup.getInstance(context)
                        .show(topTitleLayout,
                                selectedYearMonthDay,
                                dateList,
                                calendarListener,
                                popupListener)
                        .dismissDelayed(200L);
            }
        }
    }

    /**
     * 设置音量按钮选中状态
     */
    public void setVolumeSelected(boolean volumeSelected) {
        this.volumeSwitch.setSelected(volumeSelected);
    }

    /**
     * 显示录制时间，并标记为正在录制
     */
    public void setRecordTime(String reordTime) {
        // Shows the recording strip, starts the blink on recordPoint and marks the button and flag
        // as recording; setStopRecord hides the strip, resets the text to 00:00 and clears both.
        recordingLayout.setVisibility(VISIBLE);
        ViewAnimUtils.blink(recordPoint);
        recordTimeTv.setText(reordTime);
        videoRecordButton.setSelected(true);
        recording=true;
    }

    public void setStopRecord() {
        recordingLayout.setVisibility(GONE);
        recordTimeTv.setText("00:00");
        videoRecordButton.setSelected(false);
        recording=false;
    }

    /**
     * 要显示视频界面的状态
     * @param playbackStatus PlaybackStatus
     */
    public void setViewStatus(PlaybackStatus playbackStatus) {
        // Repeating the current status does nothing, so each branch runs once per change.
        // FLAG_LOADING has its own if ahead of the else-if chain and matches no branch of that
        // chain.
        if (this.playbackStatus == playbackStatus) {
            return;
        }
        this.playbackStatus = playbackStatus;
        //加载视频
        if (PlaybackStatus.FLAG_LOADING == playbackStatus) {
            setLoading(true);
            // Only plain loading hides the controls; loading after a drag leaves them visible.
            setControlsVisible(false, 0L, false, false);
            playSwitch.setSelected(false);
            pictureButton.setEnabled(false);
            videoRecordButton.setEnabled(false);
        }
        //拖动视频
        if (PlaybackStatus.FLAG_LOADING_BY_DRAG == playbackStatus) {
            setLoading(true);
            playSwitch.setSelected(false);
            pictureButton.setEnabled(false);
            videoRecordButton.setEnabled(false);
        }else if (PlaybackStatus.FLAG_LOADING_FIRST_SUCCESS == playbackStatus) {
            // First success leaves the loader as it is and keeps capture buttons disabled; they
            // are enabled only by FLAG_SUCCESSFUL.
            playSwitch.setSelected(false);
            pictureButton.setEnabled(false);
            videoRecordButton.setEnabled(false);
        }
        //视频播放成功
        else if (PlaybackStatus.FLAG_SUCCESSFUL == playbackStatus) {
            // Success stops the loader, shows controls with the second flag false and enables
            // picture and record.
            setLoading(false);
            setControlsVisibleAnimated(true,false,false);
            playSwitch.setSelected(true);
            pictureButton.setEnabled(true);
            videoRecordButton.setEnabled(true);
        }
        //视频播放暂停
        else if (PlaybackStatus.FLAG_PAUSE == playbackStatus) {
            playSwitch.setSelected(false);
        }
        //更新时间条数据
        else if (PlaybackStatus.FLAG_UPDATE_VIDEO_LINE == playbackStatus) {


        }
        //视频播放没有记录
        else if (PlaybackStatus.FLAG_NO_RECORDS == playbackStatus) {
            // Each status screen below sets its icon and text, stops loading and shows controls
            // with the second flag true; reconnectTv is hidden on all of them except
            // FLAG_DISCONNECTED.
            viewStatusIv.setImageResource(R.drawable.device_no_records);
            viewStatusTv.setText(context.getResources().getString(R.string.playback_no_records));
            viewStatusLayout.setVisibility(VISIBLE);
            reconnectTv.setVisibility(GONE);
            setLoading(false);
            setControlsVisibleAnimated(true,true,false);
        }
        //视频没有sd卡
        else if (PlaybackStatus.FLAG_NO_SD_CARD == playbackStatus) {
            viewStatusIv.setImageResource(R.drawable.device_no_sdcard);
            viewStatusTv.setText(context.getResources().getString(R.string.playback_no_sdcard));
            viewStatusLayout.setVisibility(VISIBLE);
            reconnectTv.setVisibility(GONE);
            setLoading(false);
            setControlsVisibleAnimated(true,true,false);
        }
        //设备离线
        else if (PlaybackStatus.FLAG_OFFLINE == playbackStatus) {
            viewStatusIv.setImageResource(R.drawable.device_offline);
            viewStatusTv.setText(context.getResources().getString(R.string.playback_device_offline));
            viewStatusLayout.setVisibility(VISIBLE);
            reconnectTv.setVisibility(GONE);
            setLoading(false);
            setControlsVisibleAnimated(true,true,false);
        }
        //连接断开
        else if (PlaybackStatus.FLAG_DISCONNECTED == playbackStatus) {
            viewStatusIv.setImageResource(R.drawable.device_disconnect);
            viewStatusTv.setText(context.getResources().getString(R.string.playback_device_disconnect));
            reconnectTv.setText(context.getResources().getString(R.string.playback_device_reconnect));
            viewStatusLayout.setVisibility(VISIBLE);
            // Only the disconnected screen shows reconnectTv, whose click reaches
            // controlListener.onPause.
            reconnectTv.setVisibility(VISIBLE);
            setLoading(false);
            setControlsVisibleAnimated(true,true,false);
        }
        //正在录制
        else if (PlaybackStatus.FLAG_RECORDING == playbackStatus) {
            viewStatusIv.setImageResource(R.drawable.camera_video_processing);
            viewStatusTv.setText(context.getResources().getString(R.string.baby_video_processing));
            // The reconnect text is set, but the button stays hidden for this status.
            reconnectTv.setText(context.getResources().getString(R.string.playback_device_reconnect));
            viewStatusLayout.setVisibility(VISIBLE);
            reconnectTv.setVisibility(GONE);
            setLoading(false);
            setControlsVisibleAnimated(true,true,false);
        }
    }

    public List<VideoEvent> getVideoEventList() {
        return videoEventList;
    }

    public List<VideoInfo> getVideoInfoList() {
        return videoInfoList;
    }

    public PlaybackStatus getViewStatus() {
        return playbackStatus;
    }

    /**
     * Cancels and drops the timer and task and zeroes the counter, without touching
     * progressRunning or the loading views; setLoading(true) calls it before creating a fresh
     * pair.
     */
    public void resetTimers() {

        if (this.progressTimer != null) {
            this.progressTimer.cancel();
            this.progressTimer = null;
        }

        if (this.progressTask != null) {
            this.progressTask.cancel();
            this.progressTask = null;
        }

        this.progressNum = 0;
    }

    @Override
    public void bindViews(View view) {
        // After the superclass binds the views, any calendar popup is closed and the bar listener
        // is attached; setupBarListener also moves the bar to the current time.
        super.bindViews(view);
        PlaybackCalendarPopup.getInstance(context).dismiss();
        setupBarListener();
    }

    /**
     * The play state is read from the play button's selected flag; no separate field holds it.
     */
    public boolean getPlayStatus() {
        return playSwitch.isSelected();
    }
    public int[] getSelectYearMonthDay() {
        return selectedYearMonthDay;
    }
    @Override
    public void onClick(View view) {
        // Each branch below first drops the click when ClickUtils.isFastClick reports a rapid
        // repeat on that view, then forwards to controlListener only when one is set.
        super.onClick(view);
        int i = view.getId();
        if (i == R.id.backIv) {
            if (ClickUtils.isFastClick(backIv)) return;
            if (fullScreen) {
                //屏幕方向切换
                if (controlListener != null) {
                    controlListener.onMuteChanged(false);//退出全屏
                }

            } else {
                if (controlListener != null) {
                    controlListener.onRetry();
                }
            }

        } else if (i == R.id.filterTv) {
            if (ClickUtils.isFastClick(filterTv)) return;
            if (controlListener != null) {
                controlListener.onSwitchCamera();
            }

        } else if (i == R.id.calendarLayout || i == R.id.calendarTv) {
            // Both calendar views share this branch; calendarLayout is null-checked before
            // debouncing, while calendarTv is always debounced.
            if (calendarLayout != null && ClickUtils.isFastClick(calendarLayout)) return;
            if (ClickUtils.isFastClick(calendarTv)) return;
            toggleCalendar(fullScreen);

        } else if (i == R.id.playSwitch) {
            if (ClickUtils.isFastClick(playSwitch)) return;

            // Clicks are ignored during either loading status, so the play state cannot change
            // while the loader runs.
            if (playbackStatus == PlaybackStatus.FLAG_LOADING
                    || playbackStatus == PlaybackStatus.FLAG_LOADING_BY_DRAG) return;

            // The new state goes out with baseTimeMillis and baseTimeZone, the device time from
            // updatePlaybackTime, and a last argument of true.
            if (playSwitch.isSelected()) {
                playSwitch.setSelected(false);
                if (controlListener != null) {
                    controlListener.onProgressChanged(baseTimeMillis, baseTimeZone, false, true);
                }

            } else {
                playSwitch.setSelected(true);
                if (controlListener != null) {
                    controlListener.onProgressChanged(baseTimeMillis, baseTimeZone, true, true);
                }
            }

        } else if (i == R.id.volumeSwitch) {
            if (ClickUtils.isFastClick(volumeSwitch)) return;
            if (controlListener != null) {
                controlListener.onPlay();
            }

        } else if (i == R.id.switchSpeedRl) {
            if (ClickUtils.isFastClick(switchSpeedRl)) return;

            // speedIndex wraps around: with three speeds it cycles 0, 1, 2, 0.
            if (speedIndex + 1 == speeds.length) {
                speedIndex = 0;
            } else {
                speedIndex += 1;
            }

            // volumeSwitch is shown only at index 0 and only when either permission field is 0;
            // any other speed or permission value hides it.
            if (speakerPermission == 0 || micPermission == 0) {
                if (speedIndex == 0) {
                    volumeSwitch.setVisibility(VISIBLE);
                } else {
                    volumeSwitch.setVisibility(GONE);
                }
            } else {
                volumeSwitch.setVisibility(GONE);
            }

            switchSpeed.setText(speeds[speedIndex] + "X");

            if (controlListener != null) {
                controlListener.onOrientationChanged(speeds[speedIndex]);
            }

        } else if (i == R.id.fullScreenSwitch) {
            if (ClickUtils.isFastClick(fullScreenSwitch)) return;

            if (controlListener != null) {
                controlListener.onMuteChanged(!fullScreen);//点击切换全屏
            }

        } else if (i == R.id.reconnectTv) {
            if (ClickUtils.isFastClick(reconnectTv)) return;
            if (controlListener != null) {
                controlListener.onPause();
            }

        } else if (i == R.id.bt_picture) {
            if (ClickUtils.isFastClick(pictureButton)) return;
            if (controlListener != null) {
                controlListener.onTouchStart();
            }
        } else if (i == R.id.bt_videoRecord) {
            if (ClickUtils.isFastClick(videoRecordButton)) return;
            if (controlListener != null) {
                // recording flips only when a listener exists, so with no listener the button and
                // flag stay unchanged.
                recording = !recording;

                videoRecordButton.setSelected(recording);
                controlListener.onFullscreenChanged(recording);
            }
        }
    }



    /**
     * 选中日期回调监听
     */
    public final CalendarSelectListener calendarListener = new CalendarSelectListener() {
        @Override
        public void onCalendarSelected(Calendar calendar, boolean isEnable) {

            // Disabled days are ignored. Only the popup is dismissed here, not the dialog, and
            // chooseInitialRecord runs before the date is displayed.
            if (isEnable) {

                PlaybackCalendarPopup.getInstance(context).dismiss();

                //寻找最佳视频时间片,并定位到这个时间片播放
                chooseInitialRecord(videoInfoList, videoEventList, calendar.getTimeInMillis());

                // The array is built from the calendar's fields rather than parsed, then goes
                // through formatDate like the other paths.
                int[] selectedYearMonthDay = new int[3];
                selectedYearMonthDay[0] = calendar.getYear();
                selectedYearMonthDay[1] = calendar.getMonth();
                selectedYearMonthDay[2] = calendar.getDay();
                setSelectYearMonthDay(selectedYearMonthDay);

                // -1 here means chooseInitialRecord found no record on this day.
                if (selectedTimeMillis == -1) {

                    setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);

                } else {
                    if (controlListener != null) {
                        // Converts the chosen local start back to device time, e.g. start
                        // 72,000,000 with offset 8 sends 72,000,000 - 28,800,000 = 43,200,000;
                        // onSeekStart then gets the local start.
                        controlListener.onProgressChanged(selectedTimeMillis - (long) (selectedTimeZone * 60 * 60 * 1000L),
                                selectedTimeZone, true, true);
                        controlListener.onSeekStart(selectedTimeMillis);
                    }
                }
            }
        }

        @Override
        public void onMonthChanged(int[] yearMonthDay) {
            // Stores whatever array the calendar passes; formatDate shows an empty label unless it
            // holds exactly three values.
            setSelectYearMonthDay(yearMonthDay);
        }
    };

    /**
     * 设置日历选中的年月日
     */
    public void setSelectYearMonthDay(int[] yearMonthDay) {
        // Keeps the caller's array itself, so later changes to it show through
        // getSelectYearMonthDay; selectedDate and calendarTv are refreshed together so date
        // comparisons and the label agree.
        this.selectedYearMonthDay = yearMonthDay;

        //选中的时间
        selectedDate = formatDate(yearMonthDay);
        calendarTv.setText(selectedDate);
    }

    /**
     * 设置播放状态
     */
    public void setPlayStatus(boolean playStatus) {
        // Only the button changes; no listener is told, unlike a playSwitch click.
        playSwitch.setSelected(playStatus);

    }

    /**
     * 日历弹窗显示与消失监听
     */
    public SimpleCallback popupListener = new SimpleCallback() {

        @Override
        public void onShow(BasePopupView popupView) {
            super.onShow(popupView);
            // The arrow is changed only outside full screen, the mode where toggleCalendar uses
            // this popup.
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
     * 设置加载
     * */
    public void setLoading(boolean isLoading) {
        // The start path calls resetTimers first, so both fields are null and a new Timer and
        // TimerTask are always created below. The status overlay is hidden, and the loader's
        // maximum is set to 100 to match the handler's cutoff.
        if (isLoading && !progressRunning) { // TRUE, 加载中 FALSE,没有加载
            progressRunning = true;//标记位

            resetTimers();

            viewStatusLayout.setVisibility(GONE);
            proLoadingLayout.setVisibility(VISIBLE);
            proLoadingView.setVisibility(VISIBLE);
            proLoadingView.setMaxNum(100.0f);

            if (this.progressTimer == null) {
                this.progressTimer = new Timer();
            }

            if (this.progressTask == null) {
                this.progressTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = 8; //发送消息
                        handler.sendMessage(message);
                    }
                };
            }

            if (this.progressTimer != null) {
                // First tick at once, then every 50 ms, each sending message 8 to handler.
                progressTimer.schedule(progressTask, 0, 50);
            }

        } else if (!isLoading) {
            // Stops and clears like resetTimers, and also clears progressRunning and hides the
            // loader; setLoading(true) while already running matches neither branch.
            progressRunning = false;
            proLoadingLayout.setVisibility(GONE);
            proLoadingView.setVisibility(GONE);

            if (this.progressTimer != null) {
                this.progressTimer.cancel();
                this.progressTimer = null;
            }

            if (this.progressTask != null) {
                this.progressTask.cancel();
                this.progressTask = null;
            }

            this.progressNum = 0;
        }
    }

    public final void setupBarListener() {
        // Before the listener is attached, the bar is moved to the current time with the second
        // argument false.
        videoLineBar.locationToTargetTimeAndPlay(VideoLineDateUtils.currentTimeMillis(),false);
        // Moving and drag-finish go through applyTimeChanged with isFromDragBar true, and the
        // first-entry finish with it false; a drag only syncs the date through setPlaybackTime.
        // Only the finish callbacks pass isFinish true, and none passes isFirst.
        videoLineBar.setOnBarMoveListener(new OnBarMoveListener() {
            @Override
            public void onBarMoving(long localTime, VideoInfo vInfo) {
                applyTimeChanged(localTime, vInfo, false, false, true);

            }

            @Override
            public void onDragBar(long localTime) {
                setPlaybackTime(localTime);
            }

            @Override
            public void onDragBarFinish(long localTime, VideoInfo vInfo) {
                applyTimeChanged(localTime, vInfo, true, false, true);

            }

            @Override
            public void onFirstEnterFinish(long localTime, VideoInfo vInfo) {
                applyTimeChanged(localTime, vInfo, true, false, false);

            }


        });
    }

    public final void clearSeekPending() {
        // Posted by locateFirstTime one second after a locate, which lets the next locate through.
        seekPending = false;
    }

    /**
     * 设置录像时间轴数据，并定位到指定时间
     * @param vLists 视频播放列表
     * @param eLists 视频事件列表
     * @param timeMillis 定位的时间
     */
    public void setVideoInfoList(List<VideoInfo> vLists, List<VideoEvent> eLists, long timeMillis) {

        // Skipped when the caller passes the internal list itself, because clear() would empty the
        // source before addAll copied it; when the lists differ, vLists and eLists must be
        // non-null.
        if (this.videoInfoList != vLists) {
            this.videoInfoList.clear();
            this.videoInfoList.addAll(vLists);
            // Calendar marks are collected only on the first load; later lists replace the bar
            // data but add no dates here.
            if (firstLoad) {
                for (int i = 0; i < vLists.size(); i++) {
                    String date = VideoLineDateUtils.long2StringTime(vLists.get(i).getStartTimeMillis(), "yyyy-MM-dd");
                    if (!dateList.contains(date)) {
                        dateList.add(date);
                    }
                }
                firstLoad = false;
            }
        }

        if (this.videoEventList != eLists) {
            this.videoEventList.clear();
            this.videoEventList.addAll(eLists);
        }

        if (videoLineBar != null) {
            // The bar gets the internal copies and is then positioned at timeMillis.
            videoLineBar.setVideoInfoList(videoInfoList, videoEventList);
            videoLineBar.locationToTargetTimeAndPlay(timeMillis, false);
        }
    }

    /**
     * 设置录像时间轴数据
     * @param vLists 视频播放列表
     * @param eLists 视频事件列表
     * @param first 是否定位到最近的录像
     */
    public void setVideoInfoList(List<VideoInfo> vLists, List<VideoEvent> eLists, boolean first) {

        if (this.videoInfoList != vLists) {
            this.videoInfoList.clear();
            this.videoInfoList.addAll(vLists);
            if (firstLoad) {
                if (vLists.size() > 0) {
                    for (int i = 0; i < vLists.size(); i++) {
                        String date = VideoLineDateUtils.long2StringTime(vLists.get(i).getStartTimeMillis(), "yyyy-MM-dd");
                        if (!dateList.contains(date)) {
                            dateList.add(date);
                        }
                    }
                }
                firstLoad = false;
            }
        }

        if (this.videoEventList != eLists) {
            this.videoEventList.clear();
            this.videoEventList.addAll(eLists);
        }

        // The target is chosen by getTimeframeByTime against the current clock; -1 shows the
        // no-records screen and hands the bar the caller's lists rather than the internal copies.
        if (first) {
            long timeMillis = getTimeframeByTime(vLists, eLists, VideoLineDateUtils.currentTimeMillis());

            if (timeMillis == -1) {
                //视频播放没有记录
                setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                if (videoLineBar != null) {
                    videoLineBar.setVideoInfoList(vLists, eLists);
                }

            } else {
                if (videoLineBar != null) {
                    videoLineBar.setVideoInfoList(videoInfoList, videoEventList);
                    videoLineBar.locationToTargetTimeAndPlay(timeMillis,false);
                }
            }
        } else {
            // Without first, only the bar data changes and its position is kept.
            if (videoLineBar != null) {
                videoLineBar.setVideoInfoList(videoInfoList, videoEventList);
            }
        }
    }


    /**
     * Picks a start time on the day containing timeMillis, or -1. Events come first, scanned from
     * the last index down and bounded to the day. Videos are then checked from index 0 for a start
     * at or after both the day start and one hour before timeMillis; e.g. at 15:00 with starts
     * 09:00 and 14:30 this returns 14:30. No end-of-day bound is applied to videos.
     */
    public final long getTimeframeByTime(List<VideoInfo> vLists, List<VideoEvent> eLists, long timeMillis){
        //当前时间
        long targetTimeMillis = timeMillis;
        //当前时间0点0分0秒
        long dayStart = VideoLineDateUtils.getTodayStart(targetTimeMillis);
        //当前时间23点59分59秒
        long dayEnd = VideoLineDateUtils.getTodayEnd(targetTimeMillis);

        if (eLists != null && eLists.size() > 0) {
            for (int i = eLists.size() - 1; i >= 0; i--) {
                if (eLists.get(i).getStartTimeMillis() >= dayStart
                        && eLists.get(i).getStartTimeMillis() <= dayEnd) {
                    return eLists.get(i).getStartTimeMillis();
                }
            }
        }
        if (vLists != null && vLists.size() > 0) {
            //往前推1小时
            long hourBefore = targetTimeMillis - 1000L * 60 * 60;
            for (int i = 0; i < vLists.size(); i++) {
                if (vLists.get(i).getStartTimeMillis() >= dayStart
                        && vLists.get(i).getStartTimeMillis() >= hourBefore) {
                    return vLists.get(i).getStartTimeMillis();
                }
            }

            //最后一段录像往前推1小时
            long dayStart2 = vLists.get(vLists.size()-1).getStartTimeMillis() - 1000L * 60 * 60;
            for (int i = 0; i < vLists.size(); i++) {
                if (vLists.get(i).getStartTimeMillis() >= dayStart
                        && vLists.get(i).getStartTimeMillis() >= dayStart2) {
                    return vLists.get(i).getStartTimeMillis();
                }
            }
        }

        // Reached when no event falls on the day and no video passes either cutoff, including
        // empty or null lists.
        return -1;
    }

}
