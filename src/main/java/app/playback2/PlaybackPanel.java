/*
 * Drives a playback control panel: a date label with a calendar popup, a timeline bar, a loading
 * spinner, a status overlay and a play/pause toggle, and reports user actions through
 * PlaybackCallback. The host wires the views with initDateBar, initViews and bindVideoLineBar,
 * because updateStatus, showDate and setPlaybackTarget use those views directly. setVideoData
 * loads recording segments and events and, on the first load, picks a default start time with
 * pickDefaultTarget. Timeline moves go through notifyPlayback, which turns a time into a file name
 * and a second offset for onPlayRequested. The player reports its position back through
 * setPlaybackTarget. The selectedDate string is shared by these paths and decides when
 * onDateChanged fires.
 */
package app.playback2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.calendar.CalendarPopupManager;
import playback.popup.CalendarSelectListener;

import androidx.core.content.ContextCompat;

import com.haibin.calendarview.Calendar;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.chair.R;
import com.bridarex.chair.widget.playback.PlaybackStatus;
import com.bridarex.chair.widget.videoline.OnBarMoveListener;
import com.bridarex.chair.widget.videoline.VideoEvent;
import com.bridarex.chair.widget.videoline.VideoInfo;
import com.bridarex.chair.widget.videoline.VideoLineBar;
import com.bridarex.chair.widget.videoline.VideoLineDateUtils;

import com.lxj.xpopup.interfaces.SimpleCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频回播
 */
public class PlaybackPanel {
    public final String tag = getClass().getSimpleName();
    public final Context context;
    /**
     * May be null; the play, date and reconnect paths check it before calling.
     */
    public PlaybackCallback callback;

    public VideoLineBar videoLineBar; // 时间条

    /**
     * Last status applied by updateStatus; null until the first call, so any first status is
     * applied.
     */
    public PlaybackStatus status;

    // 当前要播放的参数
    public long targetTime;
    /**
     * targetTime, fileName and offset are written only by setPlaybackTarget, and onPlayClick sends
     * them back unchanged when the user toggles play.
     */
    public String fileName;
    public long offset;

    /** 播放控制面板 */
    public RelativeLayout rootLayout; // 加载动画父布局
    public CricleProgressBarTextView loadingView; // 加载动画
    public ConstraintLayout statusLayout; // 状态显示
    public ImageView statusIcon; // 状态图标
    public TextView statusText; // 状态文字
    public TextView reconnectText; // 状态-重连按钮
    public ConstraintLayout controlLayout; // 播放界面
    public ImageView playSwitch; // 播放按钮

    /**
     * A new Timer and TimerTask are made on each start, because a cancelled Timer cannot schedule
     * again and a TimerTask cannot be scheduled twice.
     */
    public Timer progressTimer; // 加载率定时器

    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() { // 动画加载进度
        @Override
        public boolean handleMessage(Message msg) {
            // Only what == 8 counts; that is the value progressTask sends.
            if (msg.what == 8) {
                progress++;
                // progress keeps rising past 100, but the view is only set up to 99. At one tick
                // every 50 ms that takes about 4.95 s, after which the spinner stays at 99 until
                // loading stops.
                if (progress < 100) {
                    loadingView.setProgressNum(progress);
                }
            }
            return true;
        }
    });
    public TimerTask progressTask;
    public int progress;
    public boolean loading; // 是否加载动画

    /** 日期控制器 */
    public LinearLayout dateBar;
    public TextView dateText;
    public ImageView dateArrow;
    /**
     * Last date shown, as {year, month, day}; showCalendar passes it to the popup.
     */
    public int[] date;
    /**
     * Always in yyyy-MM-dd form once showDate has run. syncDate and notifyPlayback compare it with
     * a time's date string, so onDateChanged fires only when the day really changes.
     */
    public String selectedDate = "";
    /**
     * Distinct yyyy-MM-dd strings of segment start times, filled once by setVideoData and passed
     * to the calendar popup.
     */
    public final List<String> loadedDates = new ArrayList<>();
    /**
     * While the popup is open the arrow points up and the date bar ignores clicks, so a second
     * popup cannot be opened; dismissing restores both.
     */
    public final SimpleCallback popupListener = new SimpleCallback() {
        @Override
        public void onShow(BasePopupView basePopup) {
            super.onShow(basePopup);
            dateArrow.setImageResource(R.drawable.arrow_up);
            dateBar.setClickable(false);
        }

        @Override
        public void onDismiss(BasePopupView basePopup) {
            super.onDismiss(basePopup);
            dateArrow.setImageResource(R.drawable.arrow_down);
            dateBar.setClickable(true);
        }
    };
    public final CalendarSelectListener calendarListener = new CalendarSelectListener() {
        @Override
        public void onMonthChanged(int[] date) {
        }

        @Override
        public void onCalendarSelected(Calendar calendar, boolean isLongClick) {
            // Only a long press on a day acts. It closes the popup, finds that day's first record,
            // shows the day, and then either plays the record or shows the no-records status.
            if (isLongClick) {
                CalendarPopupManager.getInstance(context).reset();
                locateTodayRecord(videoInfos, videoEvents, calendar.getTimeInMillis());
                showDate(new int[]{calendar.getYear(), calendar.getMonth(), calendar.getDay()});
                // A currentStartTime of -1 means locateTodayRecord found neither an event nor a
                // segment on that day.
                if (currentStartTime == -1) {
                    updateStatus(PlaybackStatus.FLAG_NO_RECORDS);
                } else if (callback != null) {
                    callback.onPlayRequested(currentStartTime, currentFileName, currentTimeOffset, true, false);
                    callback.onDateChanged(currentStartTime);
                }
            }
        }
    };
    /**
     * These three fields hold the result of locateTodayRecord; -1 and "" mean nothing was found.
     */
    public String currentFileName = "";
    public long currentStartTime = -1;
    public long currentTimeOffset = -1;

    public int speed = 1;
    public final List<VideoInfo> videoInfos = new ArrayList<>();
    public final List<VideoEvent> videoEvents = new ArrayList<>();
    /**
     * Cleared after the first setVideoData call that brings a different list, so loadedDates is
     * filled only once.
     */
    public boolean firstLoad = true;

    /**
     * Set by syncPlaybackOnce and cleared one second later by clearSeekGuard; while it is set,
     * further position reports are ignored.
     */
    public boolean timeSyncPending = false; // 时间同步防重复标记
    /**
     * Written as a side effect of pickDefaultTarget. After a non -1 result exactly one of the two
     * is non-null, and setVideoData passes both to the timeline.
     */
    public VideoInfo selectedInfo;
    public VideoEvent selectedEvent;


    public boolean pendingInit = false;

    public PlaybackPanel(Context context, PlaybackCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void initDateBar(LinearLayout dateView, ImageView dateArrow, TextView dateText) {
        this.dateBar = dateView;
        this.dateArrow = dateArrow;
        this.dateText = dateText;
        // dateText must already be assigned, because showDate writes to it.
        int[] startDate = new int[3];
        selectedDate = VideoLineDateUtils.getNowTimePhone();
        // The phone date string must split on '-' into three numeric parts, or parseInt throws.
        String[] split = selectedDate.split("-");
        startDate[0] = Integer.parseInt(split[0]);
        startDate[1] = Integer.parseInt(split[1]);
        startDate[2] = Integer.parseInt(split[2]);
        showDate(startDate);
    }

    public void initViews(RelativeLayout prolayout, ConstraintLayout statusLayout, ConstraintLayout controlLayout) {
        rootLayout = prolayout;
        loadingView = rootLayout.findViewById(R.id.proLoadingView);

        this.statusLayout = statusLayout;
        statusIcon = this.statusLayout.findViewById(R.id.viewStatusIv);
        statusText = this.statusLayout.findViewById(R.id.viewStatusTv);
        reconnectText = this.statusLayout.findViewById(R.id.reconnectTv);
        // The underline flag is ORed into the paint's current flags so the other flags stay set.
        reconnectText.getPaint().setFlags(reconnectText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        reconnectText.getPaint().setAntiAlias(true);
        reconnectText.setOnClickListener(this::onReconnectClick);

        this.controlLayout = controlLayout;
        playSwitch = this.controlLayout.findViewById(R.id.playSwitch);
        this.controlLayout.setOnClickListener(this::onPlayClick);
    }

    public void bindVideoLineBar(VideoLineBar videoLineBar) {
        this.videoLineBar = videoLineBar;
        this.videoLineBar.setScaleTextColor(
                ContextCompat.getColor(context, R.color.chair_video_line_bar_scale_textcolor),
                ContextCompat.getColor(context, R.color.chair_video_line_bar_scale_textcolor_over)
        );
        this.videoLineBar.setScaleColor(ContextCompat.getColor(context, R.color.chair_video_line_bar_scale_color));
        this.videoLineBar.setVideoAreaColor(ContextCompat.getColor(context, R.color.chair_video_line_bar_video_area_color));// 区域color
        this.videoLineBar.setVideoColor(ContextCompat.getColor(context, R.color.chair_video_line_bar_video_color)); // 视频color
        this.videoLineBar.setEventColor(ContextCompat.getColor(context, R.color.chair_video_line_bar_event_color)); // 事件color
        // Initial placement at the first-entry time with play set to false; the move listener
        // below then reports where the bar settled.
        this.videoLineBar.initLocationToTargetTimeAndPlay(VideoLineDateUtils.firstEnterCurrentTimeMillis(), false); // 第一次初始化
        this.videoLineBar.setOnBarMoveListener(new OnBarMoveListener() {
            @Override
            public void onFirstEnterFinish(long t, VideoInfo info, VideoEvent e) {
                // First placement and a finished drag both ask to play. Only the drag sets isDrag,
                // and neither ever sets isPause.
                notifyPlayback(t, info, e, true, false, false);
            }

            @Override
            public void onDragBarFinish(long t, VideoInfo info, VideoEvent e) {
                notifyPlayback(t, info, e, true, false, true);
            }

            @Override
            public void onDragBar(long currentTime) {
                // While the bar is still moving, only the date label and time are updated, and no
                // playback is requested.
                syncDate(currentTime);
            }
        });
    }

    /**
     * 设置当前播放的位置，并在需要时同步时间轴
     */
    public void setPlaybackTarget(long time, String path, long offset, int speed) {
        this.targetTime = time;
        this.fileName = path;
        this.offset = offset;
        this.speed = speed;
        // The bar is moved only when it accepts position updates and the time is positive, so a
        // zero or negative report just stores the values.
        if (videoLineBar.isUpdateRealtimePosition()) {
            if (targetTime > 0) {
                videoLineBar.moveToTargetTime(targetTime);
                // Moving the bar comes first. syncPlaybackOnce then updates the date and selected
                // event at most once per second.
                syncPlaybackOnce(targetTime);
            }
        }
    }

    public final void onReconnectClick(View view) {
        if (ClickUtils.isFastClick(reconnectText)) {
            return;
        }
        if (callback != null) {
            callback.onReconnectRequested();
        }
    }

    public final void onPlayClick(View view) {
        if (ClickUtils.isFastClick(reconnectText)) {
            return;
        }
        // A selected playSwitch means playing, since FLAG_SUCCESSFUL selects it and FLAG_PAUSE
        // clears it. A click therefore flips to the other state and sends the stored target with
        // the matching play flag.
        if (playSwitch.isSelected()) {
            // 暂停
            if (callback != null) {
                callback.onPlayRequested(targetTime, fileName, offset, false, false);
            }
            updateStatus(PlaybackStatus.FLAG_PAUSE);
        } else {
            // 播放
            if (callback != null) {
                callback.onPlayRequested(targetTime, fileName, offset, true, false);
            }
            updateStatus(PlaybackStatus.FLAG_SUCCESSFUL);
        }
    }

    public final void clearSeekGuard() {
        timeSyncPending = false;
    }

    /**
     * 时间变化
     */
    public final void syncDate(long time) {
        // Zero or negative times are ignored completely, and no callbacks fire.
        if (time <= 0) return;
        // 设置日期
        String currentTimePhone = VideoLineDateUtils.long2StringTime(time, "yyyy-MM-dd");
        String[] split = currentTimePhone.split("-");
        int[] startDate = new int[3];
        startDate[0] = Integer.parseInt(split[0]);
        startDate[1] = Integer.parseInt(split[1]);
        startDate[2] = Integer.parseInt(split[2]);

        // While the calendar popup is open, neither the date label nor onDateChanged is touched,
        // so the user's view in the popup stays as it is; onTimeChanged still fires.
        if (!CalendarPopupManager.getInstance(context).isShowing()) {
            if (callback != null && !selectedDate.equals(currentTimePhone)) {
                callback.onDateChanged(time);
            }
            showDate(startDate);
        }

        if (callback != null) {
            callback.onTimeChanged(time);
        }
    }

    /**
     * The first call in a window updates the date and the selected event, then sets the guard.
     * Calls during the next second do nothing until clearSeekGuard runs.
     */
    public final void syncPlaybackOnce(long time) {
        if (!timeSyncPending) {
            syncDate(time);
            timeSyncPending = true;
            if (videoEvents.size() > 0) {
                // The event lookup uses the targetTime field, not the time argument;
                // setPlaybackTarget passes the same value.
                VideoEvent videoEvent = VideoLineDateUtils.getVideoEventBySelectedTime(targetTime, videoEvents);
                callback.onEventSelected(videoEvent);
            }
            // 1 秒内防止重复同步
            new Handler().postDelayed(this::clearSeekGuard, 1000);
        }
    }

    /**
     * 根据时间轴位置通知播放或暂停
     */
    public final void notifyPlayback(long time, VideoInfo info, VideoEvent event, boolean isPlay, boolean isPause, boolean isDrag) {
        int[] startDate = new int[3];
        String currentTimePhone = VideoLineDateUtils.long2StringTime(time, "yyyy-MM-dd");
        String[] split = currentTimePhone.split("-");
        startDate[0] = Integer.parseInt(split[0]);
        startDate[1] = Integer.parseInt(split[1]);
        startDate[2] = Integer.parseInt(split[2]);

        // Same date rule as syncDate: the label and onDateChanged are skipped while the popup is
        // open.
        if (!CalendarPopupManager.getInstance(context).isShowing()) {
            if (callback != null && !selectedDate.equals(currentTimePhone)) {
                callback.onDateChanged(time);
            }
            showDate(startDate);
        }

        // A segment takes priority over an event when both are given, and at most one play and one
        // pause request can be sent.
        if (info != null) {
            if (isPlay && callback != null) {
                // The offset is whole seconds into the segment file, truncated. For example,
                // 30,999 ms after the segment start gives 30.
                long timeOffset = (time - info.getStartTimeMillis()) / 1000;
                callback.onPlayRequested(time, info.getFileName(), timeOffset, true, isDrag);
            }
            if (isPause && callback != null) {
                long timeOffset = (time - info.getStartTimeMillis()) / 1000;
                callback.onPlayRequested(time, info.getFileName(), timeOffset, false, isDrag);
            }
        } else if (event != null) {
            if (isPlay && callback != null) {
                // For an event, the event's own offset in its file is added. For example, an
                // offset of 120 s and a time 5,400 ms after the event start gives 125.
                long timeOffset = event.getTimeOffset() + (time - event.getStartTimeMillis()) / 1000;
                callback.onPlayRequested(time, event.getFileName(), timeOffset, true, isDrag);
            }
            if (isPause && callback != null) {
                long timeOffset = event.getTimeOffset() + (time - event.getStartTimeMillis()) / 1000;
                callback.onPlayRequested(time, event.getFileName(), timeOffset, false, isDrag);
            }
        } else {
            // 播放界面留白时
            if (isPause && callback != null) {
                // With no segment or event under the cursor, only a pause is sent, with time 0 and
                // an empty file name.
                callback.onPlayRequested(0, "", 0, false, isDrag);
            }
        }
    }

    public void updateStatus(PlaybackStatus playbackStatus) {
        // Repeating the current status returns at once, so the spinner is not restarted and the
        // views are not reset.
        if (status == playbackStatus) {
            return;
        }
        status = playbackStatus;
        // The first chain handles playback states and sets the toggle and spinner. The second
        // handles overlay states and never touches playSwitch.
        if (PlaybackStatus.FLAG_LOADING == status) {
            setLoading(true);
            playSwitch.setSelected(false);
            playSwitch.setVisibility(View.GONE);
        } else if (PlaybackStatus.FLAG_LOADING_BY_DRAG == status) {
            setLoading(true);
            playSwitch.setSelected(false);
            playSwitch.setVisibility(View.GONE);
        } else if (PlaybackStatus.FLAG_LOADING_FIRST_SUCCESS == status) {
            // 首次进入播放成功，不设置选中状态
            playSwitch.setSelected(false);
            playSwitch.setVisibility(View.GONE);
        } else if (PlaybackStatus.FLAG_SUCCESSFUL == status) {
            setLoading(false);
            playSwitch.setSelected(true);
            playSwitch.setVisibility(View.GONE);
        } else if (PlaybackStatus.FLAG_PAUSE == status) {
            setLoading(false);
            playSwitch.setSelected(false);
            playSwitch.setVisibility(View.VISIBLE);
        }
        // Each overlay state stops the spinner and shows its icon and text. Only FLAG_DISCONNECTED
        // shows the reconnect link.
        if (PlaybackStatus.FLAG_NO_RECORDS == status) {
            setLoading(false);
            // 设备没录像
            statusIcon.setImageResource(R.drawable.device_no_records);
            statusText.setText(context.getResources().getString(R.string.playback_no_records));
            statusLayout.setVisibility(View.VISIBLE);
            reconnectText.setVisibility(View.GONE);
        } else if (PlaybackStatus.FLAG_NO_SD_CARD == status) {
            setLoading(false);
            // 设备没SD卡
            statusIcon.setImageResource(R.drawable.device_no_sdcard);
            statusText.setText(context.getResources().getString(R.string.playback_no_sdcard));
            statusLayout.setVisibility(View.VISIBLE);
            reconnectText.setVisibility(View.GONE);
        } else if (PlaybackStatus.FLAG_OFFLINE == status) {
            setLoading(false);
            // 设备离线
            statusIcon.setImageResource(R.drawable.device_offline);
            statusText.setText(context.getResources().getString(R.string.baby_offline));
            statusLayout.setVisibility(View.VISIBLE);
            reconnectText.setVisibility(View.GONE);
        } else if (PlaybackStatus.FLAG_DISCONNECTED == status) {
            setLoading(false);
            // 设备断连
            statusIcon.setImageResource(R.drawable.device_disconnect);
            statusText.setText(context.getResources().getString(R.string.playback_device_disconnect));
            reconnectText.setText(context.getResources().getString(R.string.playback_device_reconnect));
            statusLayout.setVisibility(View.VISIBLE);
            reconnectText.setVisibility(View.VISIBLE);
        } else if (PlaybackStatus.FLAG_RECORDING == status) {
            setLoading(false);
            // 设备录制中
            statusIcon.setImageResource(R.drawable.camera_video_processing);
            statusText.setText(context.getResources().getString(R.string.baby_video_processing));
            reconnectText.setText(context.getResources().getString(R.string.playback_device_reconnect));
            statusLayout.setVisibility(View.VISIBLE);
            reconnectText.setVisibility(View.GONE);
        }

    }

    public PlaybackStatus getStatus() {
        return status;
    }

    public void setVideoData(List<VideoInfo> videoInfos, List<VideoEvent> videoEvents, boolean isFirst) {
        // The lists are compared by identity. If the panel's own list is passed back, clear()
        // would empty it before addAll, so that step is skipped.
        if (this.videoInfos != videoInfos) {
            this.videoInfos.clear();
            this.videoInfos.addAll(videoInfos);
            if (firstLoad) {
                // 缓存已加载日期
                for (int i = 0; i < videoInfos.size(); i++) {
                    String date = VideoLineDateUtils.long2StringTime(videoInfos.get(i).getStartTimeMillis(), "yyyy-MM-dd");
                    if (!loadedDates.contains(date)) {
                        loadedDates.add(date);
                    }
                }
                firstLoad = false;
            }
        }
        if (this.videoEvents != videoEvents) {
            this.videoEvents.clear();
            this.videoEvents.addAll(videoEvents);
        }
        // Only on the first load is a start time chosen. When nothing is found, the timeline still
        // gets the lists but shows the no-records status instead of moving.
        if (isFirst) {
            long timeMillis = VideoLineDateUtils.firstEnterCurrentTimeMillis();
            long l = pickDefaultTarget(this.videoInfos, this.videoEvents, timeMillis);
            if (l == -1) {
                updateStatus(PlaybackStatus.FLAG_NO_RECORDS);
                if (videoLineBar != null) {
                    videoLineBar.setVideoInfoList(this.videoInfos, this.videoEvents);
                }
            } else {
                if (videoLineBar != null) {
                    videoLineBar.setVideoInfoList(this.videoInfos, this.videoEvents);
                    // selectedInfo and selectedEvent were just set by pickDefaultTarget and tell
                    // the bar which record holds the time.
                    videoLineBar.locationToTargetTimeAndPlay(l, selectedInfo, selectedEvent, false);
                }
            }
        } else {
            if (videoLineBar != null) {
                videoLineBar.setVideoInfoList(this.videoInfos, this.videoEvents);
            }
        }
    }


    /**
     * 默认时间选择
     * <p>
     * 规则：
     * 1. 优先今天最后一个事件；
     * 2. 今天起始于当前时间前 1 小时之后的第一段视频；
     * 3. 今天起始于最后一段视频前 1 小时之后的第一段视频；
     * 4. 否则取最后一段视频；
     * 5. 如果没有视频段信息，返回 -1。
     *
     * @param now    当前时间（毫秒时间戳）
     * @param events 事件数据
     */
    public final long pickDefaultTarget(List<VideoInfo> videoInfos, List<VideoEvent> events, long now) {
        // today is worked out from now, so later segments on that day still count; step 1 has no
        // upper bound on a segment's start.
        long todayStart = VideoLineDateUtils.getTodayStart(now);
        long todayEnd = VideoLineDateUtils.getTodayEnd(now);
        long previous = now - 60L * 60 * 1000L; // 当前时间之前一小时

        //=====================================================
        // 0) 优先事件：今天事件
        //=====================================================
        if (events != null && events.size() > 0) {
            // The list is scanned from the end, so the event chosen is the last one in list order
            // that starts today.
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i).getStartTimeMillis() >= todayStart && events.get(i).getStartTimeMillis() <= todayEnd) {
                    selectedInfo = null;
                    selectedEvent = events.get(i);
                    return events.get(i).getStartTimeMillis();
                }
            }
        }

        // 没有视频信息时返回 -1
        if (videoInfos == null || videoInfos.size() <= 0) {
            return -1L;
        }

        //=====================================================
        // 1) 首选：当前时间前一小时之后的视频段
        //=====================================================
        for (int i = 0; i < videoInfos.size(); i++) {
            // Example: with now at 15:00, previous is 14:00. Segments at 09:00, 13:30 and 14:20
            // give 14:20, the first one at or after 14:00.
            if (videoInfos.get(i).getStartTimeMillis() >= todayStart && videoInfos.get(i).getStartTimeMillis() >= previous) {
                selectedInfo = videoInfos.get(i);
                selectedEvent = null;
                return videoInfos.get(i).getStartTimeMillis();
            }
        }

        //=====================================================
        // 2) 退化：最后一段视频前一小时之后的视频段
        //=====================================================
        long previous2 = videoInfos.get(videoInfos.size() - 1).getStartTimeMillis() - 60L * 60 * 1000L; // 最后一小时
        for (int i = 0; i < videoInfos.size(); i++) {
            if (videoInfos.get(i).getStartTimeMillis() >= todayStart && videoInfos.get(i).getStartTimeMillis() >= previous2) {
                selectedInfo = videoInfos.get(i);
                selectedEvent = null;
                return videoInfos.get(i).getStartTimeMillis();
            }
        }

        //=====================================================
        // 3) 退化：使用最后一段视频
        //=====================================================
        selectedInfo = videoInfos.get(videoInfos.size() - 1);
        selectedEvent = null;

        return videoInfos.get(videoInfos.size() - 1).getStartTimeMillis();
    }

    /**
     * Like pickDefaultTarget, but for the day that holds now. It picks the last event of that day,
     * or else its first segment, and writes the result into the current fields instead of
     * returning it.
     */
    public final void locateTodayRecord(List<VideoInfo> videoInfos, List<VideoEvent> videoEvents, long now) {
        long todayStart = VideoLineDateUtils.getTodayStart(now);
        long todayEnd = VideoLineDateUtils.getTodayEnd(now);
        // 清除上一次定位的结果
        currentFileName = "";
        currentStartTime = -1;
        currentTimeOffset = -1;

        // 0) 优先事件：今天事件
        if (videoEvents != null) {
            for (int i = videoEvents.size() - 1; i >= 0; i--) {
                if (videoEvents.get(i).getStartTimeMillis() >= todayStart && videoEvents.get(i).getStartTimeMillis() <= todayEnd) {
                    currentFileName = videoEvents.get(i).getFileName();
                    currentStartTime = videoEvents.get(i).getStartTimeMillis();
                    currentTimeOffset = videoEvents.get(i).getTimeOffset();
                    return;
                }
            }
        }
        if (videoInfos != null) {
            for (int i = 0; i < videoInfos.size(); i++) {
                if (videoInfos.get(i).getStartTimeMillis() >= todayStart && videoInfos.get(i).getStartTimeMillis() <= todayEnd) {
                    if (todayStart <= videoInfos.get(i).getStartTimeMillis()) {
                        currentFileName = videoInfos.get(i).getFileName();
                        currentStartTime = videoInfos.get(i).getStartTimeMillis();
                        currentTimeOffset = videoInfos.get(i).getTimeOffset();
                        return;
                    }
                }
            }
        }
    }

    public final void showDate(int[] date) {
        this.date = date;
        // selectedDate is replaced here, and this is where the comparisons in syncDate and
        // notifyPlayback get their value.
        selectedDate = formatDate(date);
        dateText.setText(selectedDate);
    }

    public final String formatDate(int[] date) {
        if (date != null && date.length == 3) {
            int year = date[0];
            int month = date[1];
            int day = date[2];
            String monthStr = String.valueOf(month);
            // Month and day are padded to two digits, so 3 and 7 become 03 and 07, which keeps the
            // form equal to the yyyy-MM-dd strings used elsewhere. The year is not padded.
            if (monthStr.length() == 1) {
                monthStr = "0" + monthStr;
            }
            String dayStr = String.valueOf(day);
            if (dayStr.length() == 1) {
                dayStr = "0" + dayStr;
            }
            return year + "-" + monthStr + "-" + dayStr;
        } else {
            // A null array, or one not of length 3, gives "". showDate then sets selectedDate to
            // "", which no yyyy-MM-dd string equals.
            return "";
        }
    }

    public int[] getDate() {
        return date;
    }

    public void showCalendar() {
        CalendarPopupManager.getInstance(context)
                .showCalendar(dateBar, date, loadedDates, calendarListener, popupListener).dismissPopup();
    }

    public void dismissCalendar() {
        CalendarPopupManager.getInstance(context).reset();
    }

    public final void setLoading(boolean isLoading) {
        // Entered only on a change from not loading to loading. A repeated true does nothing,
        // and false takes the stop branch.
        if (isLoading && !loading) {
            loading = true;
            cancelProgress();
            // Toggling GONE and then VISIBLE leaves the spinner container visible.
            rootLayout.setVisibility(View.GONE);
            rootLayout.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.setMaxNum(100);

            if (progressTimer == null) {
                progressTimer = new Timer();
            }
            if (progressTask == null) {
                progressTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = 8;
                        handler.sendMessage(message);
                    }
                };
            }
            if (progressTimer != null) {
                // First tick immediately, then one every 50 ms on the Timer's own thread. Each
                // tick only posts to the main-thread handler.
                progressTimer.schedule(progressTask, 0, 50);
            }
        } else if (!isLoading) {
            loading = false;
            rootLayout.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            if (progressTask != null) {
                progressTask.cancel();
                progressTask = null;
            }
            // Resetting progress means the next start counts again from 1.
            progress = 0;
        }
    }

    /**
     * Stops the Timer and task and resets progress without hiding any views or changing the
     * loading flag; setLoading uses it to start from a clean state.
     */
    public final void cancelProgress() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        progress = 0;
    }
}
