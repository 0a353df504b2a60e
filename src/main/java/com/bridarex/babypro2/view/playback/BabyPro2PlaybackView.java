/*
 * Drives the playback screen. Calendar picks, timeline-bar moves and button taps become calls on
 * controlListener, and PlaybackStatus values become visible controls, status messages and a
 * loading progress counter. setVideoInfoList keeps the full segment and event lists, gives
 * videoLineBar only the non-private entries, and on init picks a start time with findInitialTime.
 * Calendar picks instead search the stored lists with selectTodayStart. Bar callbacks installed by
 * setupTimeBar go through locateAndNotify and moveBarTo, which keep selectedDate and the calendar
 * label in step before notifying the listener, and local times are shifted by the zone offset in
 * hours times 3,600,000 ms before onPlay.
 */
package com.bridarex.babypro2.view.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.blankj.utilcode.util.Utils;
import com.haibin.calendarview.Calendar;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.babypro2.R;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.baselib.util.ViewAnimUtils;
import com.bridarex.device.database.VideoEvent;
import com.bridarex.device.database.VideoInfo;
import com.bridarex.device.widget.videoline.OnBarMoveListener;
import com.bridarex.device.widget.videoline.VideoLineDateUtils;

import display.DisplayModeHelper;

import com.lxj.xpopup.interfaces.SimpleCallback;

import ba.CalendarPopup;
import playback.popup.PlaybackCalendarDialog;
import listener.PlaybackActionListener;
import playback.popup.CalendarSelectListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 回放视图控制器
 */
public class BabyPro2PlaybackView extends BabyPro2PlaybackViewTouch {

    public final String TAG2 = BabyPro2PlaybackView.class.getSimpleName();

    /**
     * 当前状态
     */
    public PlaybackStatus status;
    /**
     * 录像状态标志
     */
    public boolean isRecording = false;

    /**
     * 视频段列表集合
     */
    public final List<VideoInfo> videoInfoList = new ArrayList<>();

    /**
     * Holds every event, private ones included, as copied in by setVideoInfoList; being final, the
     * same instance is cleared and refilled, so getVideoEventList always hands out this one
     * object.
     */
    public final List<VideoEvent> videoEventList = new ArrayList<>();

    /**
     * 日历所选日期中要播放的录像开始时间戳，初始为-1
     */
    public long selectedStartMillis = -1;

    /**
     * 所选录像的时区，默认为-1
     */
    public float selectedTimeZone = -1;

    /**
     * Holds {year, month, day} as last passed to setSelectYearMonthDay, and is the selected date
     * shown by both calendar UIs; it is null until that first call, and formatDate turns null into
     * an empty string.
     */
    public int[] selectYearMonthDay;
    /**
     * 是否是首次定位
     */
    public boolean isFirstLocated = false;

    /**
     * 设置进度
     */
    public final Handler progressHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each message 8 adds one to progressNum and re-posts itself 50 ms later, so the
            // counter climbs about 20 per second and the shown value reaches its cap of 100 after
            // about 5 seconds; the chain only stops when setLoadingState(false) removes the
            // pending message.
            if (msg.what == 8) {
                progressNum++;
                loadingView.setProgressNum(Math.min(progressNum, 100));
                progressHandler.sendEmptyMessageDelayed(8, 50);
            }
            return false;
        }
    });

    /**
     * 已选日期
     */
    public String selectedDate = "";

    /**
     * 日历中有录像记录的日期
     */
    public List<String> recordDates = new ArrayList<>();


    /**
     * 是否在加载中
     */
    public boolean isLoading;
    /**
     * Raw tick count that can run past 100 while the loading view is given at most 100;
     * setLoadingState(false) resets it to 0 so the next load starts from zero.
     */
    public int progressNum;

    /**
     * 日历选择监听
     * <p>
     * 第一个回调：是否选择了新的日期
     * 第二个回调：新的年月日
     */
    public final CalendarSelectListener calendarListener = new CalendarSelectListener() {

        @Override
        public void onCalendarSelected(Calendar calendar, boolean isSelect) {
            // Nothing happens unless isSelect is true, so a callback without a selection leaves
            // the popup, the date and playback as they are.
            if (isSelect) {
                //有选择日期，隐藏日历
                CalendarPopup.of(context).dismiss();
                new StringBuilder().append("已选择日期：").append(selectedDate);
                // Reset before the search so that a day with no matching event or segment leaves
                // -1 and leads to FLAG_NO_RECORDS below, rather than replaying a start time found
                // for an earlier day.
                selectedStartMillis = -1;
                selectTodayStart(videoInfoList, videoEventList, calendar.getTimeInMillis());

                //选择年月日
                int[] selectDay = {calendar.getYear(), calendar.getMonth(), calendar.getDay()};
                setSelectYearMonthDay(selectDay); //设置日历

                //请求段
                if (selectedStartMillis == -1) {
                    //没有找到录像
                    setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                } else {
                    if (controlListener != null) {
                        // The selected time is turned back to zone 0 by subtracting the zone offset.
                        // Zone 8 subtracts 28,800,000 ms. The cast is applied after multiplying, so 5.5
                        // shifts by 5.5 hours.
                        controlListener.onPlay(selectedStartMillis - ((long) (selectedTimeZone * 60 * 60 * 1000)),
                                selectedTimeZone, true, true);//请求历史播放

                        // onDateChanged gets the zone-local start time, while onPlay above gets
                        // the same instant shifted back by the zone offset.
                        controlListener.onDateChanged(selectedStartMillis);//日历选择日期
                    }
                }
            }
        }

        @Override
        public void onMonthChanged(int[] date) {
            // A month change also replaces the selected date, so selectedDate and calendarTv
            // follow whatever array the calendar passes here.
            setSelectYearMonthDay(date); //更新日历选择
        }
    };

    /**
     * 在所选日期中选择要播放的录像
     */
    public final void selectTodayStart(List<VideoInfo> videoInfoList, List<VideoEvent> videoEventList, long targetTime) {
        //所选日期0：00时间戳
        long targetStartMillis = VideoLineDateUtils.INSTANCE.getTodayStart(targetTime);
        //所选日期23：59分时间戳
        long targetEndMillis = VideoLineDateUtils.INSTANCE.getTodayEnd(targetTime);

        //优先找事件
        if (videoEventList != null) {
            // Events are scanned from the last index down, so among several events on the chosen
            // day the one with the highest index wins; with events at 08:00 (index 0) and 15:00
            // (index 1), 15:00 is chosen.
            for (int i = videoEventList.size() - 1; i >= 0; i--) {
                if (videoEventList.get(i).getStartTimeMillis() >= targetStartMillis
                        && videoEventList.get(i).getStartTimeMillis() <= targetEndMillis) {
                    //取事件里面的时间开始播放
                    selectedStartMillis = videoEventList.get(i).getStartTimeMillis();
                    selectedTimeZone = videoEventList.get(i).getTimeZoneNumber();
                    // Returning here means segments are never consulted once an event of that day
                    // is found.
                    return;
                }
            }
        }

        //再找视频段
        if (videoInfoList != null) {
            // Segments are scanned from index 0 up, so the lowest-indexed segment starting within
            // the day is used; if nothing matches, both fields keep the values the caller left in
            // them.
            for (int i = 0; i < videoInfoList.size(); i++) {
                if (videoInfoList.get(i).getStartTimeMillis() >= targetStartMillis
                        && videoInfoList.get(i).getStartTimeMillis() <= targetEndMillis) {
                    if (targetStartMillis <= videoInfoList.get(i).getStartTimeMillis()) {
                        //取视频段里面的时间开始播放
                        selectedStartMillis = videoInfoList.get(i).getStartTimeMillis();
                        selectedTimeZone = videoInfoList.get(i).getTimeZoneNumber();
                        return;
                    }
                }
            }
        }
    }


    /**
     * 隐藏日历框
     */
    public void hideCalendarPopups() {
        // Both calendar UIs are dismissed because toggleCalendar opens the dialog in full screen
        // and the anchored popup otherwise.
        CalendarPopup.of(context).dismiss();
        PlaybackCalendarDialog.getInstance(context).dismiss();
    }

    public BabyPro2PlaybackView(Context context) {
        super(context);
    }

    public BabyPro2PlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 定位时切换日期、更新日历、播放
     *
     * @param startTimeMillis 定位到的时间
     * @param videoInfo       当前播放段，可为空
     * @param isHistory       是否开始播放历史段
     * @param isFirst         是否以非播放方式请求
     * @param isSelect        传给播放请求的标志
     */
    public final void locateAndNotify(long startTimeMillis, VideoInfo videoInfo, boolean isHistory, boolean isFirst, boolean isSelect) {
        // The "yyyy-MM-dd" string is split on "-" and each part parsed to int, so leading zeros
        // drop out ("07" becomes 7).
        int[] selectDay = new int[3];
        String day = VideoLineDateUtils.INSTANCE.long2StringTime(startTimeMillis, "yyyy-MM-dd"); //日期显示
        String[] ss = day.split("-");
        selectDay[0] = Integer.parseInt(ss[0]);
        selectDay[1] = Integer.parseInt(ss[1]);
        selectDay[2] = Integer.parseInt(ss[2]);

        // Only the anchored popup is checked: while it shows, the date and label stay unchanged,
        // and only the date-change notice and label update are skipped, not the playback calls
        // below.
        if (!CalendarPopup.of(context).isShowing()) {//如果日历弹窗是关闭状态
            if (controlListener != null) {
                //如果不同日期，让播放器切换日期
                if (!selectedDate.equals(day)) {
                    controlListener.onDateChanged(startTimeMillis);
                }
            }
            setSelectYearMonthDay(selectDay); //设置日历
        }

        // Without a segment there is no zone to convert with, so only the isFirst path fires, with
        // 0 for both time and zone.
        if (videoInfo != null) {
            //选中的视频段时区
            float timeZone = videoInfo.getTimeZoneNumber();
            //转回0时区的时间戳
            long selectZoneStartMillis = startTimeMillis - (long) (timeZone * 3600000L);

            //历史段开始播放
            if (isHistory) {
                // The third onPlay argument is true here and false in the isFirst branch; if both
                // flags were true, onPlay would fire twice in that order.
                if (controlListener != null) {
                    controlListener.onPlay(selectZoneStartMillis, timeZone, true, isSelect);
                }

            }

            // The bar callbacks in setupTimeBar always pass isFirst as false, so from there only
            // the isHistory branch can start playback.
            if (isFirst) {
                if (controlListener != null) {
                    controlListener.onPlay(selectZoneStartMillis, timeZone, false, isSelect);
                }
            }
        } else {
            if (isFirst) {
                if (controlListener != null) {
                    controlListener.onPlay(0, 0, false, isSelect);
                }
            }
        }
    }

    /**
     * Does the same date and label sync as locateAndNotify, but never starts playback; it only
     * reports the raw local drag time through onDragTime, with no zone shift.
     */
    public final void moveBarTo(long dragTime) {
        int[] selectDay = new int[3];
        String day = VideoLineDateUtils.INSTANCE.long2StringTime(dragTime, "yyyy-MM-dd"); //日期显示
        String[] ss = day.split("-");
        selectDay[0] = Integer.parseInt(ss[0]);
        selectDay[1] = Integer.parseInt(ss[1]);
        selectDay[2] = Integer.parseInt(ss[2]);

        if (!CalendarPopup.of(context).isShowing()) {//如果日历弹窗是关闭状态
            //如果不同日期，让播放器切换日期
            if (controlListener != null) {
                if (!selectedDate.equals(day)) {
                    controlListener.onDateChanged(dragTime);
                }
            }
            setSelectYearMonthDay(selectDay); //设置日历
        }


        if (controlListener != null) {
            controlListener.onDragTime(dragTime);
        }
    }

    public final void setupTimeBar() {
        // The bar is placed at the current time before its listener is installed.
        videoLineBar.locationToTargetTimeAndPlay(VideoLineDateUtils.INSTANCE.currentTimeMillis(), false);
        videoLineBar.setOnBarMoveListener(new OnBarMoveListener() {

            @Override
            public void onBarMoving(long currentTime, VideoInfo videoInfo) {
                // While the bar moves, isHistory and isFirst are both false, so only the date and
                // calendar are synced and no playback is requested.
                locateAndNotify(currentTime, videoInfo, false, false, true);
            }

            @Override
            public void onDragBar(long currentTime) {
                moveBarTo(currentTime);
            }


            @Override
            public void onDragBarFinish(long currentTime, VideoInfo videoInfo) {
                // Releasing a drag starts history playback with isSelect true; the first-entry
                // callback below does the same with isSelect false.
                locateAndNotify(currentTime, videoInfo, true, false, true);
            }

            @Override
            public void onFirstEnterFinish(long currentTime, VideoInfo videoInfo) {
                locateAndNotify(currentTime, videoInfo, true, false, false);
            }
        });
    }

    public void setVolumeChecked(boolean isChecked) {
        volumeSwitch.setSelected(isChecked);
    }

    /***
     * 更新播放状态
     * @param status newStatus
     */
    public void setViewStatus(PlaybackStatus status) {
        // Repeating the current status returns at once, so its UI work is not redone; status
        // starts null, so the first call always runs.
        if (this.status == status) return;

        this.status = status;
        //加载中
        if (PlaybackStatus.FLAG_LOADING == status) {
            // setLoadingState(true) only starts the progress loop if loading was off, so moving
            // from FLAG_LOADING_BY_DRAG to FLAG_LOADING keeps counting from the current value.
            setLoadingState(true);

            animateControls(false, 0, false, false);
            //播放开关false
            playSwitch.setSelected(false);
            pictureBtn.setEnabled(false);
            videoRecordBtn.setEnabled(false);
        }
        //拖动加载中
        if (PlaybackStatus.FLAG_LOADING_BY_DRAG == status) {
            // Unlike FLAG_LOADING, the drag variant does not call animateControls.
            setLoadingState(true);
            //播放开关false
            playSwitch.setSelected(false);
            pictureBtn.setEnabled(false);
            videoRecordBtn.setEnabled(false);
        }
        //加载中成功
        if (PlaybackStatus.FLAG_LOADING_FIRST_SUCCESS == status) {
            //播放开关false
            playSwitch.setSelected(false);
            pictureBtn.setEnabled(false);
            videoRecordBtn.setEnabled(false);
        }
        //播放中
        if (PlaybackStatus.FLAG_SUCCESSFUL == status) {
            // Stopping the loading state removes the pending progress message and resets the
            // counter before controls are shown.
            setLoadingState(false);
            setControlsVisible(true, false, false);
            //播放开关
            playSwitch.setSelected(true);
            pictureBtn.setEnabled(true);
            videoRecordBtn.setEnabled(true);
        }
        //暂停中
        if (PlaybackStatus.FLAG_PAUSE == status) {
            //播放开关false
            playSwitch.setSelected(false);
        }
        //更新视频段
        if (PlaybackStatus.FLAG_UPDATE_VIDEO_LINE == status) {
            System.out.println("FLAG_UPDATE_VIDEO_LINE");
        }
        //无录像：无SD卡、设备离线、直播状态断开
        //无录像
        if (PlaybackStatus.FLAG_NO_RECORDS == status) {
            viewStatusIv.setImageResource(R.drawable.device_no_records);
            viewStatusTv.setText(context.getResources().getString(R.string.playback_no_records));
            viewStatusLayout.setVisibility(View.VISIBLE);
            reconnectTv.setVisibility(View.GONE);
            backToLiveTv.setVisibility(View.GONE);
            setLoadingState(false);
            setControlsVisible(true, true, false);
        }
        //无SD卡
        if (PlaybackStatus.FLAG_NO_SD_CARD == status) {
            viewStatusIv.setImageResource(R.drawable.device_no_sdcard);
            viewStatusTv.setText(context.getResources().getString(R.string.playback_no_sdcard));
            viewStatusLayout.setVisibility(View.VISIBLE);
            reconnectTv.setVisibility(View.GONE);
            backToLiveTv.setVisibility(View.GONE);
            setLoadingState(false);
            setControlsVisible(true, true, false);
        }
        //设备离线
        if (PlaybackStatus.FLAG_OFFLINE == status) {
            viewStatusIv.setImageResource(R.drawable.device_offline);
            viewStatusTv.setText(context.getResources().getString(R.string.playback_device_offline));
            viewStatusLayout.setVisibility(View.VISIBLE);
            reconnectTv.setVisibility(View.GONE);
            backToLiveTv.setVisibility(View.GONE);
            setLoadingState(false);
            setControlsVisible(true, true, false);
        }
        //直播段断开连接
        if (PlaybackStatus.FLAG_DISCONNECTED == status) {
            viewStatusIv.setImageResource(R.drawable.device_disconnect);
            viewStatusTv.setText(context.getResources().getString(R.string.playback_device_disconnect));
            reconnectTv.setText(context.getResources().getString(R.string.playback_device_reconnect));
            viewStatusLayout.setVisibility(View.VISIBLE);
            reconnectTv.setVisibility(View.VISIBLE);
            backToLiveTv.setVisibility(View.GONE);
            setLoadingState(false);
            setControlsVisible(true, true, false);
        }
        //正在录像中
        if (PlaybackStatus.FLAG_RECORDING == status) {
            viewStatusIv.setImageResource(R.drawable.camera_video_processing);
            viewStatusTv.setText(context.getResources().getString(R.string.baby_video_recording));
            reconnectTv.setText(context.getResources().getString(R.string.playback_device_reconnect));
            viewStatusLayout.setVisibility(View.VISIBLE);
            backToLiveTv.setVisibility(View.VISIBLE);
            reconnectTv.setVisibility(View.GONE);
            setLoadingState(false);
            setControlsVisible(true, true, false);
        }
    }

    @Override
    public void bindViews(View view) {
        // super.bindViews runs first because the lines below use views that it assigns.
        super.bindViews(view);
        // In elderly mode the picture and record buttons are hidden, while setViewStatus still
        // enables and disables them.
        pictureBtn.setVisibility(DisplayModeHelper.isElderlyMode() ? View.GONE : View.VISIBLE);
        videoRecordBtn.setVisibility(DisplayModeHelper.isElderlyMode() ? View.GONE : View.VISIBLE);

        // Any calendar popup left open is closed before the time bar is set up.
        CalendarPopup.of(context).dismiss();
        setupTimeBar();
    }

    /**
     * Reads the play switch, which setViewStatus, setPlayStatus and play-switch taps all change.
     */
    public boolean getPlayStatus() {
        return playSwitch.isSelected();
    }

    public int[] getSelectYearMonthDay() {
        return selectYearMonthDay;
    }

    public List<VideoEvent> getVideoEventList() {
        return videoEventList;
    }

    public List<VideoInfo> getVideoInfoList() {
        return videoInfoList;
    }

    public PlaybackStatus getViewStatus() {
        return status;
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs before this dispatch; each branch then checks ClickUtils.isFastClick
        // on its own view and drops repeated taps.
        super.onClick(v);
        int i = v.getId();
        if (i == R.id.backIv) {
            if (ClickUtils.isFastClick(backIv)) return;

            // In full screen the back button only asks to leave full screen; otherwise it asks the
            // listener to go back.
            if (fullScreen) {
                if (controlListener != null) {
                    controlListener.onFullScreenChange(false);
                }
            } else {
                if (controlListener != null) {
                    controlListener.onBack();
                }
            }
        } else if (i == R.id.calendarLayout || i == R.id.calendarTv) {
            // A fast click on either calendarLayout or calendarTv drops the tap; calendarLayout
            // may be null, so it is checked first.
            if (calendarLayout != null && ClickUtils.isFastClick(calendarLayout)) return;
            if (ClickUtils.isFastClick(calendarTv)) return;

            // fullScreen picks the UI: true opens the dialog, false the popup anchored under the
            // title bar.
            toggleCalendar(fullScreen);
        } else if (i == R.id.filterTv) {
            if (ClickUtils.isFastClick(filterTv)) return;
            if (controlListener != null) {
                controlListener.onFilterClick();
            }
        } else if (i == R.id.playSwitch) {
            if (ClickUtils.isFastClick(playSwitch)) return;
            // Taps are ignored while loading, so the switch cannot change state until a new status
            // ends the load.
            if (status == PlaybackStatus.FLAG_LOADING 
                    || status == PlaybackStatus.FLAG_LOADING_BY_DRAG) return;

            // The switch flips first and onPlay gets the new state as its third argument, using
            // realtimeTime and hourOffset from the last setRealtimeTarget call (0 if it was never
            // called).
            if (playSwitch.isSelected()) {
                playSwitch.setSelected(false);
                if (controlListener != null) {
                    controlListener.onPlay(realtimeTime, hourOffset, false, true);
                }
            } else {
                playSwitch.setSelected(true);
                if (controlListener != null) {
                    controlListener.onPlay(realtimeTime, hourOffset, true, true);
                }
            }
        } else if (i == R.id.volumeSwitch) {
            if (ClickUtils.isFastClick(volumeSwitch)) return;
            if (controlListener != null) {
                controlListener.onVolumeClick();
            }
        } else if (i == R.id.switchSpeedRl) {
            if (ClickUtils.isFastClick(switchSpeedLayout)) return;
            // The index wraps around, so with four speed options index 3 goes back to 0.
            if (speedIndex + 1 == speedOptions.length) {
                speedIndex = 0;
            } else {
                speedIndex += 1;
            }
            // The volume switch shows only at speed index 0 and only when voicePermission or
            // voiceFlag is 0; every other case hides it.
            if (voicePermission == 0 || voiceFlag == 0) {
                if (speedIndex == 0) {
                    volumeSwitch.setVisibility(VISIBLE);
                } else {
                    volumeSwitch.setVisibility(GONE);
                }
            } else {
                volumeSwitch.setVisibility(GONE);
            }
            // The label is the chosen speed option followed by "X".
            switchSpeedTv.setText(speedOptions[speedIndex] + "X");
            if (controlListener != null) {
                controlListener.onSpeedChanged(speedOptions[speedIndex]);
            }
        } else if (i == R.id.fullScreenSwitch) {
            if (ClickUtils.isFastClick(fullScreenSwitch)) return;
            if (controlListener != null) {
                controlListener.onFullScreenChange(!fullScreen);
            }
        } else if (i == R.id.reconnectTv) {
            if (ClickUtils.isFastClick(reconnectTv)) return;
            if (controlListener != null) {
                controlListener.onReconnect();
            }
        } else if (i == R.id.backToLive) {
            if (ClickUtils.isFastClick(backToLiveTv)) return;
            if (controlListener != null) {
                controlListener.onBackToLive();
            }
        } else if (i == R.id.bt_picture) {
            if (ClickUtils.isFastClick(pictureBtn)) return;
            if (controlListener != null) {
                controlListener.onTakePicture();
            }
        } else if (i == R.id.bt_videoRecord) {
            if (ClickUtils.isFastClick(videoRecordBtn)) return;
            // isRecording flips only when a listener is set, so without one the button keeps its
            // state.
            if (controlListener != null) {
                isRecording = !isRecording;
                videoRecordBtn.setSelected(isRecording);
                controlListener.onRecordChanged(isRecording);
            }
        } else if (i == R.id.videoScale) {
            if (controlListener != null) {
                controlListener.onVideoScaleClick();
            }
        }
    }

    /**
     * 切换日历
     */
    public final void toggleCalendar(boolean isVertical) {
        // True opens or closes the PlaybackCalendarDialog singleton; false opens or closes the
        // CalendarPopup.
        if (isVertical) {
            if (PlaybackCalendarDialog.getInstance(context).isShowing()) {
                PlaybackCalendarDialog.getInstance(context).dismiss();
            } else {
                // 尚无录像日期时，从视频段中收集
                if (recordDates.size() == 0 && videoInfoList.size() > 0) {
                    for (int i = 0; i < videoInfoList.size(); i++) {
                        String day = VideoLineDateUtils.INSTANCE.long2StringTime(videoInfoList.get(i).getStartTimeMillis(), "yyyy-MM-dd");
                        if (!recordDates.contains(day)) {
                            recordDates.add(day);
                        }
                    }
                }
                PlaybackCalendarDialog.getInstance(Utils.getApp()).setSelectedDate(selectYearMonthDay)
                        .setMarkedDates(recordDates)
                        .setListener(calendarListener).show();
            }
        } else {
            if (CalendarPopup.of(context).isShowing()) {
                CalendarPopup.of(context).dismiss();
            } else {
                // The popup gets popupListener, which flips the arrow icon as it shows and hides.
                CalendarPopup.of(context)
                        .show(topTitleLayout, selectYearMonthDay, recordDates, calendarListener, popupListener)
                        .setDelay(200);
            }
        }
    }

    public void setPlayStatus(boolean isPlaying) {
        playSwitch.setSelected(isPlaying);
    }

    /**
     * Shows the recording bar with a blinking dot and the given time, and marks recording on so
     * the record button and isRecording match.
     */
    public void setRecordTime(String text) {
        recordingLayout.setVisibility(VISIBLE);
        ViewAnimUtils.blink(recordPointView);
        recordTimeTv.setText(text);
        videoRecordBtn.setSelected(true);
        isRecording = true;
    }

    /**
     * The array is stored as passed, not copied; {y, 3, 7} gives a label ending in "-03-07".
     */
    public void setSelectYearMonthDay(int[] date) {
        selectYearMonthDay = date;
        selectedDate = formatDate(date); //已选择日期
        calendarTv.setText(selectedDate);
    }

    /**
     * Undoes setRecordTime: hides the bar, resets the time text to "00:00" and clears the
     * recording flags.
     */
    public void setStopRecord() {
        recordingLayout.setVisibility(GONE);
        recordTimeTv.setText("00:00");
        videoRecordBtn.setSelected(false);
        isRecording = false;
    }

    public void setVideoInfoList(final List<VideoInfo> videoInfoList,
                                 final List<VideoEvent> newEventList,
                                 final List<String> newRecordDates,
                                 boolean isInit) {
        // Fresh lists are built on each call, so the bar gets only what this call filters.
        final List<VideoInfo> mUTCVideoInfoList = new ArrayList<>();
        final List<VideoEvent> mUTCEventList = new ArrayList<>();
        // The caller's list becomes recordDates, and toggleCalendar may later add days to it.
        recordDates = newRecordDates;

        // Copying and filtering run only when a different list object is passed; clear plus addAll
        // keeps the final field's identity.
        if (this.videoInfoList != videoInfoList) {
            this.videoInfoList.clear();
            this.videoInfoList.addAll(videoInfoList);
            // 只展示非隐私时段
            for (VideoInfo info : videoInfoList) {
                // The stored field keeps private segments, but the bar and findInitialTime see
                // only non-private ones; selectTodayStart searches the stored full lists.
                if (!info.isPrivateTime()) {
                    mUTCVideoInfoList.add(info);
                }
            }
        }

        if (this.videoEventList != newEventList) {
            this.videoEventList.clear();
            this.videoEventList.addAll(newEventList);
            for (VideoEvent event : newEventList) {
                if (!event.isPrivateEvent()) {
                    mUTCEventList.add(event);
                }
            }
        }

        // Only on init is a start time chosen from now; with -1 the status becomes
        // FLAG_NO_RECORDS, yet the bar still gets its lists.
        if (isInit) {
            long initMillis = findInitialTime(mUTCVideoInfoList, mUTCEventList, VideoLineDateUtils.INSTANCE.currentTimeMillis());
            if (initMillis == -1) {
                //没有找到初始的播放记录
                setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                if (videoLineBar != null) videoLineBar.setVideoInfoList(mUTCVideoInfoList, mUTCEventList); // 需要加载时间条
            } else {
                if (videoLineBar != null) {
                    videoLineBar.setVideoInfoList(mUTCVideoInfoList, mUTCEventList);
                    videoLineBar.locationToTargetTimeAndPlay(initMillis, false);
                }
            }
        } else {
            if (videoLineBar != null) videoLineBar.setVideoInfoList(mUTCVideoInfoList, mUTCEventList);
        }
    }

    /**
     * Search order: today's highest-indexed event; else the first segment starting today and no
     * more than an hour before now; else the first starting today and no more than an hour before
     * the last segment; else the last segment's start.
     */
    public final long findInitialTime(List<VideoInfo> videoInfoList, List<VideoEvent> videoEventList, long currentTimeMillis) {
        //所选日期0：00时间戳
        long targetStartMillis = VideoLineDateUtils.INSTANCE.getTodayStart(currentTimeMillis);
        //所选日期23：59分时间戳
        long targetEndMillis = VideoLineDateUtils.INSTANCE.getTodayEnd(currentTimeMillis);

        if (videoEventList != null && videoEventList.size() > 0) {
            for (int i = videoEventList.size() - 1; i >= 0; i--) {
                if (videoEventList.get(i).getStartTimeMillis() >= targetStartMillis
                        && videoEventList.get(i).getStartTimeMillis() <= targetEndMillis) {
                    return videoEventList.get(i).getStartTimeMillis();
                }
            }
        }
        if (videoInfoList != null && videoInfoList.size() > 0) {
            // With now at 14:30 and segments at 09:00, 13:45 and 14:10, the bound is 13:30 and
            // 13:45 is returned.
            long currentMillis = currentTimeMillis - 1000 * 60 * 60;
            //先找当前时间前一小时以内的视频段
            for (int i = 0; i < videoInfoList.size(); i++) {
                if (videoInfoList.get(i).getStartTimeMillis() >= targetStartMillis
                        && videoInfoList.get(i).getStartTimeMillis() >= currentMillis) {
                    return videoInfoList.get(i).getStartTimeMillis();
                }
            }

            //再以最后一个视频段前一小时为界查找
            currentMillis = videoInfoList.get(videoInfoList.size() - 1).getStartTimeMillis() - 1000 * 60 * 60;
            // If the last segment starts at 11:00, the bound is 10:00 and the first segment
            // starting today from 10:00 on is returned; when no segment starts today, the fallback
            // below returns the last segment's start.
            for (int i = 0; i < videoInfoList.size(); i++) {
                if (videoInfoList.get(i).getStartTimeMillis() >= targetStartMillis
                        && videoInfoList.get(i).getStartTimeMillis() >= currentMillis) {
                    return videoInfoList.get(i).getStartTimeMillis();
                }
            }

            //找不到就直接取最后一个视频段
            return videoInfoList.get(videoInfoList.size() - 1).getStartTimeMillis();
        } else {
            // -1 is returned only when no event of today was found and the segment list is null or
            // empty.
            return -1;
        }
    }

    public void setVideoScale(String screenPixels) {
        videoScaleBtn.setText(screenPixels);
    }

    // 将年月日格式化为 yyyy-MM-dd
    public final String formatDate(int[] result) {
        // Returns an empty string unless the array has exactly three elements.
        String date = "";
        if (result != null && result.length == 3) {
            int year = result[0];
            int month = result[1];
            int day = result[2];

            String t1_1 = String.valueOf(month);
            // Month and day get a leading zero when they have one digit (3 becomes "03"); the year
            // is used as is.
            String t1_2 = t1_1.length() == 1 ? "0" + month : "" + month;
            String t2_1 = String.valueOf(day);
            String t2_2 = t2_1.length() == 1 ? "0" + day : "" + day;

            date = year + "-" + t1_2 + "-" + t2_2;
        }
        return date;
    }

// ==========================日历控制器监听区=================================================//

    /**
     * 日历弹窗显示状态的监听器
     */
    public final SimpleCallback popupListener = new SimpleCallback() {

        @Override
        public void onShow(BasePopupView popupView) {
            super.onShow(popupView);

            // The arrow changes only outside full screen, where this popup is used; full screen
            // uses the dialog instead.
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
     * Called 1000 ms after onFirstLocate so that the next real-time target can locate again.
     */
    public final void resetFirstLocate() {
        isFirstLocated = false;
    }

    public void setLoadingState(boolean isLoading) {
        if (isLoading) {
            // This guard keeps a single progress chain running; a second sendEmptyMessage(8) would
            // start a second self-rescheduling chain and double the rate.
            if (!this.isLoading) {
                this.isLoading = true;
                viewStatusLayout.setVisibility(GONE);
                loadingLayout.setVisibility(VISIBLE);
                loadingView.setVisibility(VISIBLE);
                loadingView.setMaxNum(100);

                progressHandler.sendEmptyMessage(8);
            }
        } else {
            // Turning loading off always runs, removing every pending message 8 and resetting the
            // counter.
            this.isLoading = false;
            loadingLayout.setVisibility(GONE);
            loadingView.setVisibility(GONE);
            progressHandler.removeMessages(8);
            progressNum = 0;
        }
    }

    /**
     * realtimeTime and hourOffset are the zone-0 time and zone offset last given to
     * setRealtimeTarget; targetMillis is the matching local time.
     */
    public long realtimeTime;
    public float hourOffset;
    public long targetMillis;

    public void setRealtimeTarget(long targetClockTime, float getHourOffset) {
        realtimeTime = targetClockTime;
        hourOffset = getHourOffset;
        // Inverse of the onPlay conversion: zone 8 adds 28,800,000 ms to the zone-0 time.
        targetMillis = realtimeTime + (long) (hourOffset * 60 * 60 * 1000);
        new StringBuilder().append(VideoLineDateUtils.INSTANCE.long2StringTime(targetMillis, "yyyy-MM-dd HH:mm:ss"))
                .append(" >>>> isUpdateRealtimePosition = ").append(videoLineBar.isUpdateRealtimePosition());
        // The bar moves only when it reports that real-time updates are on.
        if (videoLineBar.isUpdateRealtimePosition()) {
            videoLineBar.moveToTargetTime(targetMillis);
            onFirstLocate(targetMillis);
        }
    }

    public final void onFirstLocate(long targetMillis) {
        // At most one locate runs per second: it syncs the date, reports the drag time and selects
        // the event at this.targetMillis, which matches the argument when called from
        // setRealtimeTarget.
        if (!isFirstLocated) {
            moveBarTo(targetMillis);

            isFirstLocated = true;

            // 更新事件面板
            if (videoEventList != null && videoEventList.size() > 0 && controlListener != null) {
                VideoEvent videoEvent = VideoLineDateUtils.INSTANCE.getVideoEventBySelectedTime(this.targetMillis, videoEventList);
                controlListener.onEventSelected(videoEvent);
            }

            // 1秒后允许再次定位
            new Handler().postDelayed(this::resetFirstLocate, 1000);
        }
    }
}
