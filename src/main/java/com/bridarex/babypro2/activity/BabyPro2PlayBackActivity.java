/*
 * Plays back camera-stored recordings in an activity. It asks the camera for a recording index
 * over a StreamClient and reassembles the chunked index bytes. It stores them through
 * PlaybackHelper, then reads them back as VideoInfo and VideoEvent lists that feed a portrait and
 * a landscape BabyPro2PlaybackView. User actions arrive through controlListener and camera data
 * arrives on dataCallback. Most view changes are posted as numbered messages to uiHandler and
 * handled by messageCallback on the main thread. currentPlayTime is shared state: seeks set it,
 * frame info advances it, and the watch timer reads it from its own thread. Resources are released
 * in onPause only after finish has set finishing.
 */
package com.bridarex.babypro2.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.Utils;
import com.blankj.utilcode.util.RomUtils;
import com.google.gson.Gson;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.view.playback.BabyPro2PlaybackView;
import com.bridarex.babypro2.view.playback.PlaybackStatus;
import com.bridarex.baselib.base.BaseVolumeActivity;
import com.bridarex.baselib.database.MediaFileDBUtils;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.util.LogUtils2;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.decoding.eventbus.SimcamDeviceInfoFromTutk;
import com.bridarex.device.database.EventType;
import com.bridarex.device.database.PlaybackHelper;
import com.bridarex.device.database.VideoEvent;
import com.bridarex.device.database.VideoInfo;
import com.bridarex.device.dialog.PlaybackEventFilterDialog;
import com.bridarex.device.dialog.ResolutionDialog;
import com.bridarex.device.util.AspectRatioLayouter;
import com.bridarex.device.widget.videoline.VideoLineDateUtils;
import com.bridarex.device_share.manager.WatchTimeUtils;
import com.bridarex.simtutk.widget.SVideoMonitor;
import com.tencent.mmkv.MMKV;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import event.adapter.EventTypeFilterAdapter;
import event.adapter.VideoEventAdapter;

import app.camera.stream.CameraDataCallback;
import app.camera.stream.HeartbeatThread;
import app.camera.stream.PlaybackListener;
import app.camera.stream.StreamClient;

import listener.PlaybackActionListener;

import kotlin.Unit;

import refresh.LoadMoreListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import refresh.LoadMoreListener;

import command.CameraCommands;

import helper.CloudHelper;

/**
 * Acts as the CloudHelper playback listener, whose three player hooks do nothing here, and as the
 * pull-to-refresh handler for the event list.
 */
public class BabyPro2PlayBackActivity extends BaseVolumeActivity implements CloudHelper.PlaybackPresenterListener, LoadMoreListener {
    public final String TAG = BabyPro2PlayBackActivity.class.getSimpleName();
    public SVideoMonitor videoMonitor;
    public BabyPro2PlaybackView playbackView, playbackViewFull;
    /**
     * Size of videoMonitor captured after its first layout in initViews; onConfigurationChanged
     * restores it when returning to portrait.
     */
    public int videoWidth;
    public int videoHeight;
    /**
     * 录像速度
     */
    public int curSpeed = 1;
    /**
     * 是否横屏
     */
    public boolean landscape = false;
    /**
     * 等待回调
     */
    public boolean waitingFrame = false;
    /**
     * Starts true and onPostInit sets it false; onRestart only takes its resume branch once it is
     * false.
     */
    public boolean initialized = true;
    public CloudHelper cloudHelper;
    public final float hourOffset = 0.0f;
    public RelativeLayout bottomLayout;
    public SwipeRecyclerView eventListView;
    public SmartRefreshLayout refreshLayout;
    public RecyclerView filterRecyclerView;
    public View stubView;
    /**
     * Runs autoRefresh once a minute; releaseResources shuts it down, and a shut-down executor
     * cannot be scheduled again.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * True while a refresh started by autoRefresh is outstanding, which blocks further ticks;
     * message 513 or 5 clears it.
     */
    public boolean loading = false;
    public boolean fetchingEvents = false;
    public boolean autoPlay = true;
    /**
     * Holds the quotient computed in receiveFrameInfo; currentPlayTime treats it as seconds
     * elapsed since playStartMillis, and it keeps its old value when a frame's divisor or dividend
     * is zero.
     */
    public int frameRate = 0;
    public String recordPath;
    /**
     * 本次开始播放的时间戳(单位:毫秒)
     */
    public long playStartMillis = System.currentTimeMillis();
    /**
     * 当前视频播放的时间戳(单位:毫秒)
     */
    public long currentPlayTime = 0;
    /**
     * 是否在录像
     */
    public boolean recording = false;
    /**
     * Volatile because autoRefresh reads it on the scheduler thread while the main thread writes
     * it.
     */
    public volatile boolean playing = false;
    /**
     * Set in finish; gates releaseResources in onPause and suppresses the status change for
     * message 1.
     */
    public boolean finishing = false;
    /**
     * Set by onVolumeInit; while true autoRefresh does nothing, and onRestart consumes it to
     * restart playback.
     */
    public boolean restartPending;
    public HeartbeatThread heartbeat;
    /**
     * Index 0 is the localized full-screen label and index 1 is "16:9"; the chosen index is
     * persisted under ReviewVideoScale.
     */
    public String[] scaleOptions;
    /**
     * Guarded by its own monitor because the watch timer copies it on the Timer thread;
     * videoEventList and dayTags are only used without a lock.
     */
    public final List<VideoInfo> videoInfoList = new ArrayList<>();
    public final List<VideoEvent> videoEventList = new ArrayList<>();
    /**
     * The events of the selected day after type filtering, as shown in the list; null until
     * filterEventsByDay first runs.
     */
    public List<VideoEvent> dayEvents;
    public final List<EventType> selectedEventTypes = new ArrayList<>();
    public VideoEventAdapter eventAdapter;
    public EventTypeFilterAdapter filterAdapter;
    /**
     * Rewritten by every filterEventsByDay call, so filter changes refilter the last day asked
     * for.
     */
    public long selectedDayMillis;
    public final List<String> dayTags = new ArrayList<>();
    /**
     * Overwritten by onWatchTimeResult; a value of 0 together with a nonzero color mode turns on
     * the watch timer.
     */
    public int deviceType = 1;
    public StreamClient streamClient;
    public String timeZone;
    public MyCamera camera;
    public Timer watchTimer;
    public TimerTask watchTask;
    public String userUid;

    /**
     * Only pull-to-refresh is enabled, not load-more; a pull calls onLoadMore, and updateEventList
     * ends the refresh animation once data comes back.
     */
    private void initEventListView() {
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(this::onLoadMore);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        eventListView.setLayoutManager(linearLayoutManager);
        eventListView.setItemAnimator(new DefaultItemAnimator());
        // The adapter starts on videoEventList, but updateEventList later passes it the filtered
        // day list through setEvents.
        eventAdapter = new VideoEventAdapter(this, videoEventList);
        eventListView.setAdapter(eventAdapter);
        eventAdapter.setCommonOnItemClickListener(this::onEventClick);
    }

    /**
     * The isCCMT check reads deviceType after parseWatchInfo returns, so it sees whatever
     * onWatchTimeResult has stored by then. A null camera counts as color mode 0 and an empty
     * storage path or nickname.
     */
    private void initWatchTime() {
        WatchTimeUtils.INSTANCE.parseWatchInfo(camera == null ? "" : camera.getStoragePath(), this::onWatchTimeResult);
        boolean isCCMT = deviceType == 0 && (camera == null ? 0 : camera.getColorMode()) != 0;
        if (isCCMT) {
            startWatchTimer();
        }
        PlaybackHelper.setPlaybackInfo(userUid, camera == null ? "" : camera.getDeviceNickname(), isCCMT, timeZone, 61, 30);
    }

    /**
     * Horizontal strip of the selected event types, hidden while none is selected; tapping an item
     * removes that type in onFilterItemClick.
     */
    private void initFilterList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterRecyclerView.setLayoutManager(linearLayoutManager);
        filterRecyclerView.setItemAnimator(new DefaultItemAnimator());
        filterAdapter = new EventTypeFilterAdapter(this, selectedEventTypes);
        filterRecyclerView.setAdapter(filterAdapter);
        filterAdapter.setCommonOnItemClickListener(this::onFilterItemClick);
        filterRecyclerView.setVisibility(selectedEventTypes.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void initViews() {
        // Expects three dash-separated numeric parts in year, month, day order; any other shape
        // makes parseInt or the array access throw.
        String[] dates = DateTimeHelper.getTodayDate().split("-");
        int[] current = new int[]{Integer.parseInt(dates[0]), Integer.parseInt(dates[1]), Integer.parseInt(dates[2])};

        playbackView = findViewById(R.id.babypro_playbackView);
        playbackViewFull = findViewById(R.id.babypro_playbackViewFull);
        // Both playback views get identical setup so that either can be shown after rotation
        // without further configuration.
        playbackView.setCurSpeed(curSpeed);
        playbackViewFull.setCurSpeed(curSpeed);

        playbackView.setVoicePermission((camera == null ? 0 : camera.getColorMode()), (camera == null ? 0 : camera.getFrameRate()));
        playbackViewFull.setVoicePermission((camera == null ? 0 : camera.getColorMode()), (camera == null ? 0 : camera.getFrameRate()));

        playbackView.setSelectYearMonthDay(current);
        playbackViewFull.setSelectYearMonthDay(current);
        playbackView.setOnControlListener(controlListener);
        playbackViewFull.setOnControlListener(controlListener);
        videoMonitor = findViewById(R.id.videoMonitor);
        playbackView.setTouchTarget(videoMonitor);
        playbackViewFull.setTouchTarget(videoMonitor);
        bottomLayout = findViewById(R.id.bottomLayout);
        refreshLayout = findViewById(R.id.smartRefreshLayout);
        eventListView = findViewById(R.id.swipeRecyclerView);
        filterRecyclerView = findViewById(R.id.eventFilterRv);
        // Deferred with post because the monitor has no size before its first layout; reading it
        // directly here would give 0.
        videoMonitor.post(() -> {
            videoWidth = videoMonitor.getWidth();
            videoHeight = videoMonitor.getHeight();
        });

        // start only signals while a frame is awaited; error always sends 514 so the timeline
        // refresh still runs, and shows a decoder toast.
        videoMonitor.setOnSurfaceRenderListener(new SVideoMonitor.SurfaceRenderListener() {
            @Override
            public void start() {
                if (waitingFrame) {
                    uiHandler.sendEmptyMessage(514);
                }
            }

            @Override
            public void error() {
                uiHandler.sendEmptyMessage(514);
                ToastUtil.show(BabyPro2PlayBackActivity.this, getResources().getString(R.string.decoder_init_failed));
            }
        });
        initEventListView();
    }

    /**
     * Returns Unit because it is passed as a Kotlin function; it only stores the device type and
     * zone for later use by the watch timer and PlaybackHelper.
     */
    private Unit onWatchTimeResult(Integer type, String zone) {
        deviceType = type;
        timeZone = zone;
        return Unit.INSTANCE;
    }

    /**
     * Pre-Android R insets handler: paints the decor view black and pads its top by the status bar
     * inset so content sits below the bar.
     */
    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        view.setBackgroundColor(getColor(R.color.basis_black));
        view.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
        return insets;
    }

    /**
     * Sends the current position in whole seconds, so 90,500 ms becomes "90". The last argument is
     * 1 here but 0 in seekTo and requestPlayback.
     */
    private void sendPlaybackRequest() {
        byte[] buffer = CameraCommands.buildPlaybackCommand((byte) 2, String.valueOf(currentPlayTime / 1000), (byte) 0, (byte) curSpeed, (byte) 1);
        streamClient.sendIOCtrl(0, 61441, buffer);
    }

    /**
     * Ends a seek and resumes at currentPlayTime; used when the timeline reports a non-date seek
     * and by pauseViews.
     */
    private void resetSeekState() {
        seeking = false;
        sendPlaybackRequest();
    }

    /**
     * The reassembly buffer is dropped first so the chunks of the new reply start at offset 0. The
     * type 512 reply arrives through receiveVideoData.
     */
    private void sendRealtimeRequest() {
        resetFileBuffer();
        streamClient.sendIOCtrl(0, 512, new byte[]{0});
    }

    /**
     * Order matters. Pending handler messages are removed first so nothing posted later touches
     * the views, and the callback is unregistered after the final four control commands are sent.
     * The scheduler shutdown is guarded, and videoInfoList is cleared under its lock because the
     * watch timer may still hold it.
     */
    private void releaseResources() {
        cancelWatchTimer();
        uiHandler.removeCallbacksAndMessages(null);

        if (videoMonitor != null) {
            videoMonitor.stopRender();
        }
        if (streamClient != null) {
            streamClient.sendIOCtrl(0, 767, new byte[8]);
            streamClient.sendIOCtrl(0, 769, new byte[8]);
            streamClient.sendIOCtrl(0, 511, new byte[8]);
            streamClient.sendIOCtrl(0, 768, new byte[8]);
            streamClient.unregisterCallback(dataCallback);
        }
        if (playbackView != null) {
            playbackView.hideCalendarPopups();
        }
        if (playbackViewFull != null) {
            playbackViewFull.hideCalendarPopups();
        }
        autoPlay = false;
        playing = false;

        if (!scheduler.isShutdown()) {
            scheduler.shutdown();
        }
        if (cloudHelper != null) {
            cloudHelper.release();
        }
        synchronized (videoInfoList) { videoInfoList.clear(); }
        videoEventList.clear();
        selectedEventTypes.clear();
    }

    /**
     * Synchronized on the activity, the same monitor as onVideoDataReceived, so a reset cannot
     * interleave with a chunk copy.
     */
    private synchronized void resetFileBuffer() {
        receivedLength = 0;
        fileBuffer = null;
    }

    /**
     * 刷新列表
     */
    private synchronized void refreshEventList(boolean isShowBubbleText) {
        if (!videoEventList.isEmpty()) {
            // The view stores the month 1-based, while Calendar months are 0-based, hence the
            // minus one. The time of day is left as now because filterEventsByDay compares only
            // the date text.
            int[] originalDateArray = playbackView.getSelectYearMonthDay();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(System.currentTimeMillis()));
            calendar.set(Calendar.YEAR, originalDateArray[0]);
            calendar.set(Calendar.MONTH, originalDateArray[1] - 1);
            calendar.set(Calendar.DAY_OF_MONTH, originalDateArray[2]);
            dayEvents = filterEventsByDay(calendar.getTimeInMillis());
            updateEventList(dayEvents, isShowBubbleText);
            filterAdapter.setEventTypes(selectedEventTypes);
            filterRecyclerView.setVisibility(selectedEventTypes.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            showEmptyView();
        }

        // Only the view that is currently shown gets the new timeline; switchVideoView copies it
        // across on rotation.
        if (landscape) {
            playbackViewFull.setVideoInfoList(videoInfoList, videoEventList, dayTags, isShowBubbleText);
        } else {
            playbackView.setVideoInfoList(videoInfoList, videoEventList, dayTags, isShowBubbleText);
        }
    }

    /**
     * position indexes scaleOptions and is also passed on to AspectRatioLayouter to size the
     * monitor.
     */
    private void applyVideoScale(int position) {
        playbackViewFull.setVideoScale(scaleOptions[position]);
        AspectRatioLayouter.INSTANCE.adjustLayout(this, videoMonitor, null, position);
    }

    private void showEventList() {
        bottomLayout.setVisibility(View.VISIBLE);
        if (stubView != null) {
            stubView.setVisibility(View.GONE);
        }
    }

    /**
     * A ViewStub can be inflated only once, so the first call inflates it and later calls just
     * make the inflated view visible again.
     */
    private void showEmptyView() {
        bottomLayout.setVisibility(View.GONE);
        if (stubView == null) {
            stubView = ((ViewStub) findViewById(R.id.viewStub)).inflate();
        } else {
            stubView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True from seekTo until resetSeekState; message 513 and onRestart use it to decide whether to
     * seek again.
     */
    public boolean seeking = false;

    /**
     * 跳转到指定时间播放录像
     *
     * @param time 时间戳
     */
    private void seekTo(long time, float timeZoneNumber, boolean isEventPlay) {
        // Both views are switched to loading first, and the start time is reset so that the frame
        // offsets in receiveFrameInfo count from the new target.
        playbackView.setViewStatus(PlaybackStatus.FLAG_LOADING);
        playbackViewFull.setViewStatus(PlaybackStatus.FLAG_LOADING);
        seeking = true;
        waitingFrame = true;
        playStartMillis = currentPlayTime = time;

        // When isEventPlay is true, the views show the drag-loading status and any recording is
        // stopped. When it is false, as with a tap in the event list, they show the first-success
        // status instead.
        if (playbackView.getViewStatus() != PlaybackStatus.FLAG_LOADING_BY_DRAG) {
            if (isEventPlay) {
                playbackView.setViewStatus(PlaybackStatus.FLAG_LOADING_BY_DRAG);
                playbackViewFull.setViewStatus(PlaybackStatus.FLAG_LOADING_BY_DRAG);
                if (recording) {
                    stopRecording();
                }
            } else {
                playbackView.setViewStatus(PlaybackStatus.FLAG_LOADING_FIRST_SUCCESS);
                playbackViewFull.setViewStatus(PlaybackStatus.FLAG_LOADING_FIRST_SUCCESS);
            }
        }

        playbackView.setRealtimeTarget(time, timeZoneNumber);
        playbackViewFull.setRealtimeTarget(time, timeZoneNumber);
        // Used only for logging; the cast truncates fractional hours, so a zone of 5.5 adds 5 ×
        // 3,600,000 = 18,000,000 ms.
        long startPlayTimeMillis = playStartMillis + (long) timeZoneNumber * 60 * 60 * 1000;
        LogUtils2.debugTagged(TAG, "开始加载视频 startPlayTimeMillis:" + startPlayTimeMillis + "  >>>>  " + VideoLineDateUtils.INSTANCE.long2StringTime(startPlayTimeMillis, "yyyy-MM-dd HH:mm:ss"));
        // Asks the camera to play from the target time in whole seconds at the current speed.
        byte[] buffer = CameraCommands.buildPlaybackCommand((byte) 2, String.valueOf(time / 1000), (byte) 0, (byte) curSpeed, (byte) 0);
        streamClient.sendIOCtrl(0, 61441, buffer);
        LogUtils2.debugTagged(TAG, "开始加载视频");
    }

    /**
     * Runs every second on the Timer thread from time zero. Nothing happens while no position is
     * known or the position is inside watch time. Otherwise the copied list is searched for the
     * entry holding currentPlayTime, and the following private entries are skipped. For example,
     * with entries [A, B private, C] and the position in A, index 0 moves to 1 and the target
     * becomes C's start.
     */
    private void startWatchTimer() {
        watchTimer = new Timer();
        watchTask = new TimerTask() {
            @Override
            public void run() {
                if (currentPlayTime <= 0 || WatchTimeUtils.INSTANCE.isInWatchTime(currentPlayTime, timeZone)) {
                    return;
                }
                List<VideoInfo> tempList;
                synchronized (videoInfoList) {
                    tempList = new ArrayList<>(videoInfoList);
                }
                // If no entry matches, indexOf gives -1 and the scan starts at index 0.
                int startIndex = tempList.indexOf(VideoLineDateUtils.INSTANCE.getVideoInfoBySelectedTime(currentPlayTime, tempList));

                while (startIndex + 1 < tempList.size()
                        && tempList.get(startIndex + 1).isPrivateTime()) {
                    startIndex++;
                }

                // When no non-private entry follows, the target instead moves back 60,000 ms from
                // the current position.
                final long finalTarget = startIndex + 1 >= tempList.size()
                        ? currentPlayTime - 60_000L
                        : tempList.get(startIndex + 1).getStartTimeMillis();

                // The seek touches views, so it is posted to the UI thread; isEventPlay true also
                // stops any running recording.
                runOnUiThread(() -> seekAt(finalTarget));
            }

            private void seekAt(long time) {
                seekTo(time, 0, true);
            }
        };
        watchTimer.schedule(watchTask, 0, 1000);
    }

    /**
     * Record buttons are disabled until the timer in message 6 reaches 3 seconds. Audio is
     * recorded only when canRecord allows it and playback runs at 1x.
     */
    private void startRecording() {
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.show(this, getResources().getString(R.string.tips_no_sdcard));
            return;
        }
        playbackView.getRecordIv().setEnabled(false);
        playbackViewFull.getRecordIv().setEnabled(false);
        recording = true;
        recordPath = FilePathUtil.createVideoFilePath(Utils.getApp(), camera == null ? "" : camera.getDeviceNickname());
        if (playbackView != null) {
            playbackView.setRecordTime("00:00");
        }
        if (playbackViewFull != null) {
            playbackViewFull.setRecordTime("00:00");
        }
        streamClient.startRecord(recordPath, canRecord() && curSpeed == 1, true, 0, 0, recordListener);
    }

    /**
     * Only onStart acts: it posts message 6 with a count of 0, which starts the self-repeating
     * one-second record timer.
     */
    public final PlaybackListener recordListener = new PlaybackListener() {
        @Override
        public void onStart() {
            Message message = new Message();
            message.what = 6;
            message.arg1 = 0;
            uiHandler.sendMessage(message);
        }

        @Override
        public void onProgress(long timeStamp) {

        }

        @Override
        public void onStop() {

        }
    };

    /**
     * Needs external storage; on completion onSnapshotSaved shows the toast and registers the file
     * with the media store.
     */
    private void takeSnapshot() {
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.show(this, getResources().getString(R.string.tips_no_sdcard));
            return;
        }
        String path = FilePathUtil.createPhotoFilePath(Utils.getApp(), camera == null ? "" : camera.getDeviceNickname());
        streamClient.snapshot(this, 0, path, (result, uri) -> onSnapshotSaved(path, result, uri));
    }

    /**
     * Both are cleared to null because a cancelled java.util.Timer cannot schedule again, so
     * startWatchTimer must build a new one.
     */
    private void cancelWatchTimer() {
        if (watchTask != null) {
            watchTask.cancel();
            watchTask = null;
        }
        if (watchTimer != null) {
            watchTimer.cancel();
            watchTimer = null;
        }
    }

    /**
     * Does nothing when not recording, which lets finish, onVolumeInit and seeks call it
     * unconditionally. Removing message 6 ends the timer loop. A file of zero or unknown length is
     * deleted and reported as failed.
     */
    private void stopRecording() {
        if (recording) {
            streamClient.stopRecord(0);
            recording = false;
            playbackView.setStopRecord();
            playbackViewFull.setStopRecord();
            MediaFileDBUtils.notifyVideoChanged(recordPath);
            uiHandler.removeMessages(6);
            if (playbackView != null) {
                playbackView.setStopRecord();
            }
            if (playbackViewFull != null) {
                playbackViewFull.setStopRecord();
            }
            long length = FileUtils.getLength(recordPath);
            if (length <= 0) {
                FileUtils.delete(recordPath);
            }
            ToastUtil.show(Utils.getApp(), getString(length > 0 ? R.string.toast_record_ok : R.string.toast_record_fail));
        }
    }

    /**
     * Restarts playback at the current position after a speed change; listening is turned on only
     * when canRecord allows it, with audio only at 1x.
     */
    private void requestPlayback() {
        byte[] buffer = CameraCommands.buildPlaybackCommand((byte) 2, String.valueOf(currentPlayTime / 1000), (byte) 0, (byte) curSpeed, (byte) 0);
        streamClient.sendIOCtrl(0, 61441, buffer);
        if (canRecord()) {
            streamClient.startListen(0, curSpeed == 1);
        }
    }

    /**
     * Copies date, speed, volume, play status and timeline from the view being hidden to the one
     * being shown, so that both views stay consistent across rotation.
     */
    private void switchVideoView(boolean isLandscape) {
        if (isLandscape) {
            playbackView.setVisibility(View.GONE);
            playbackViewFull.setVisibility(View.VISIBLE);
            playbackViewFull.setSelectYearMonthDay(playbackView.getSelectYearMonthDay());
            playbackViewFull.setCurSpeed(playbackView.getCurSpeed());
            playbackViewFull.setVolumeChecked(isVolumeMute());
            playbackViewFull.setControlsVisible(true, !autoPlay, false);
            playbackViewFull.setPlayStatus(playbackView.getPlayStatus());
            playbackViewFull.setVideoInfoList(playbackView.getVideoInfoList(), playbackView.getVideoEventList(), dayTags, false);
        } else {
            playbackView.setVisibility(View.VISIBLE);
            playbackViewFull.setVisibility(View.GONE);
            playbackView.setSelectYearMonthDay(playbackViewFull.getSelectYearMonthDay());
            playbackView.setCurSpeed(playbackViewFull.getCurSpeed());
            playbackView.setVolumeChecked(isVolumeMute());
            playbackView.setControlsVisible(true, !autoPlay, false);
            playbackView.setPlayStatus(playbackViewFull.getPlayStatus());
            playbackView.setVideoInfoList(playbackViewFull.getVideoInfoList(), playbackViewFull.getVideoEventList(), dayTags, false);
        }
    }

    /**
     * Returns false only when both the color mode and the frame rate are nonzero; a null camera
     * counts as 0 and so returns true. It gates audio, volume and record sound.
     */
    public final boolean canRecord() {
        if ((camera == null ? 0 : camera.getColorMode()) != 0
                && (camera == null ? 0 : camera.getFrameRate()) != 0) {
            return false;
        }
        return true;
    }

    public final PlaybackActionListener controlListener = new PlaybackActionListener() {
        @Override
        public void onVolumeClick() {
            if (!canRecord()) {
                return;
            }
            setVolumeMute(!isVolumeMute());
            playbackView.setVolumeChecked(isVolumeMute());
            playbackViewFull.setVolumeChecked(isVolumeMute());
            setAppMute(isVolumeMute());
            if (!isVolumeMute()) {
                streamClient.startListen(0, true);
            } else {
                streamClient.stopListen(0);
            }
        }

        @Override
        public void onFullScreenClick(boolean isChecked) {
            if (isChecked) {
                playbackViewFull.setFullScreen(true);
                playbackView.setFullScreen(false);
                setLandscape();
                if (RomUtils.isHuawei() && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    BabyPro2PlayBackActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    ScreenUtils.hideNavigationBar(BabyPro2PlayBackActivity.this);
                }
            } else {
                playbackView.setFullScreen(false);
                playbackViewFull.setFullScreen(false);
                setPortrait();
            }
            initImmersionBar();
        }

        @Override
        public void onPlayClick() {
            startPlayback();
        }

        @Override
        public void onDateSelected(long timeStamp) {
            if (recording) {
                stopRecording();
            }
            dayEvents = filterEventsByDay(timeStamp);
            updateEventList(dayEvents, true);
        }

        @Override
        public void onTimeChanged(long timeStamp) {

        }

        @Override
        public void onSnapshotClick() {
            takeSnapshot();
        }

        @Override
        public void onSeek(long time, float timeZoneNumber, boolean isDate, boolean isEventPlay) {
            if (isDate) {
                seekTo(time, timeZoneNumber, isEventPlay);
            } else {
                resetSeekState();
            }
        }

        @Override
        public void onSpeedChanged(int speed) {
            curSpeed = speed;
            streamClient.setMute(0, curSpeed != 1);
            setAppMute(curSpeed != 1);
            requestPlayback();
        }

        @Override
        public void onFilterClick() {
            PlaybackEventFilterDialog.INSTANCE.setDeviceType(9).setSelectedEventTypes(selectedEventTypes).setOnConfirmListener((dialog, data) -> {
                for (EventType eventType : selectedEventTypes) {
                    for (VideoEvent videoEvent : dayEvents) {
                        if (eventType.getEventTypeValue().contains(videoEvent.getEventType().getEventTypeValue())) {

                            break;
                        }
                        eventAdapter.setSelectedPosition(-1);
                    }
                }
                selectedEventTypes.clear();
                selectedEventTypes.addAll(ScreenUtils.castList(data, EventType.class));
                dayEvents = filterEventsByDay(selectedDayMillis);
                updateEventList(dayEvents, true);
                filterAdapter.setEventTypes(selectedEventTypes);
                filterRecyclerView.setVisibility(selectedEventTypes.isEmpty() ? View.GONE : View.VISIBLE);
            }).setGravity(Gravity.BOTTOM).show(BabyPro2PlayBackActivity.this);
        }

        @Override
        public void onRecordClick(boolean isRecord) {
            if (isRecord) {
                startRecording();
            } else {
                stopRecording();
            }
        }

        @Override
        public void onBackClick() {
            finish();
        }

        @Override
        public void onSettingsClick() {
            BabyPro2Application.openSettings();
        }

        @Override
        public void onScaleClick() {
            if (ResolutionDialog.getInstance(BabyPro2PlayBackActivity.this).isShowing()) {
                ResolutionDialog.getInstance(BabyPro2PlayBackActivity.this).dismiss();
            }
            ResolutionDialog.getInstance(BabyPro2PlayBackActivity.this)
                    .setConfig(MMKV.defaultMMKV().decodeInt("ReviewVideoScale", 0), "")
                    .setListener(pos -> {
                        MMKV.defaultMMKV().encode("ReviewVideoScale", pos);
                        applyVideoScale(pos);
                    })
                    .showResolutionTexts(BabyPro2PlayBackActivity.this.scaleOptions[0], BabyPro2PlayBackActivity.this.scaleOptions[1], "");
        }

        @Override
        public void onEventSelected(VideoEvent eventItem) {
            if (dayEvents != null) {
                int selectedPosition = dayEvents.indexOf(eventItem);
                eventAdapter.setSelectedPosition(selectedPosition);
            }
        }
    };

    /**
     * Once either view shows the no-SD-card status, every message is swallowed, so that status
     * persists. Every message is reported as handled.
     */
    public final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (PlaybackStatus.FLAG_NO_SD_CARD == playbackView.getViewStatus()
                    || PlaybackStatus.FLAG_NO_SD_CARD == playbackViewFull.getViewStatus()) {
                return true;
            }

            switch (msg.what) {
                case 1:
                    // While finishing, this message leaves the status unchanged.
                    if (!finishing) {
                        playbackView.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                        playbackViewFull.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                    }
                    break;
                case 2:
                    playbackView.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                    playbackViewFull.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                    break;
                case 3:
                    playbackView.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                    playbackViewFull.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                    break;
                case 4:
                    playbackView.setViewStatus(PlaybackStatus.FLAG_RECORDING);
                    playbackViewFull.setViewStatus(PlaybackStatus.FLAG_RECORDING);
                    break;
                // Posted 30 s after the camera reports type code 5. It clears loading and, while
                // playing, reloads the lists.
                case 5:
                    loading = false;
                    if (playing) {
                        loadVideoList();
                    }
                    break;
                case 257:
                    playbackView.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                    playbackViewFull.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                    break;
                case 258:
                    playbackView.setViewStatus(PlaybackStatus.FLAG_NO_SD_CARD);
                    playbackViewFull.setViewStatus(PlaybackStatus.FLAG_NO_SD_CARD);
                    break;
                case 259:
                    playbackView.setViewStatus(PlaybackStatus.FLAG_OFFLINE);
                    playbackViewFull.setViewStatus(PlaybackStatus.FLAG_OFFLINE);
                    break;
                case 260:
                    playbackView.setViewStatus(PlaybackStatus.FLAG_DISCONNECTED);
                    playbackViewFull.setViewStatus(PlaybackStatus.FLAG_DISCONNECTED);
                    break;
                // Sent when loadVideoList has finished reading events. A refresh from autoRefresh
                // only updates the list. A pending seek with a known position seeks again unless
                // recording. Otherwise reloadOnResume decides whether to seek again. Passing true
                // scrolls the list to the newest entry.
                case 513:
                    fetchingEvents = false;
                    if (loading) {
                        refreshEventList(false);
                        loading = false;
                    } else if (currentPlayTime > 0 && seeking) {
                        if (!recording) {
                            refreshEventList(false);
                            seekTo(currentPlayTime, 0, true);
                        } else {
                            refreshEventList(true);
                        }
                    } else {
                        if (reloadOnResume) {
                            refreshEventList(false);
                            seekTo(currentPlayTime, 0, true);
                        } else {
                            refreshEventList(true);
                        }
                    }
                    break;
                // Sent for every frame info and by the render listener. The views switch to
                // success once per wait, and only when the last frame info had updateFrame set.
                // The visible timeline then moves to currentPlayTime.
                case 514:
                    if (waitingFrame && frameReady) {
                        waitingFrame = false;
                        playbackView.setViewStatus(PlaybackStatus.FLAG_SUCCESSFUL);
                        playbackViewFull.setViewStatus(PlaybackStatus.FLAG_SUCCESSFUL);
                    }
                    if (landscape) {
                        playbackViewFull.setRealtimeTarget(currentPlayTime, 0);
                        playbackViewFull.setViewStatus(PlaybackStatus.FLAG_UPDATE_VIDEO_LINE);
                    } else {
                        playbackView.setRealtimeTarget(currentPlayTime, 0);
                        playbackView.setViewStatus(PlaybackStatus.FLAG_UPDATE_VIDEO_LINE);
                    }
                    // After a resume that asked for a reload, playback pauses 500 ms later.
                    if (reloadOnResume) {
                        reloadOnResume = false;
                        uiHandler.postDelayed(this::pauseViews, 500);
                    }
                    break;
                // arg1 counts seconds since recording began; each message reposts itself with arg1
                // + 1 one second later. At 3 both record buttons are enabled again. stopRecording
                // breaks the loop by removing message 6.
                case 6:
                    int timeSpan = msg.arg1;
                    String showTime = DateTimeHelper.formatDuration(timeSpan);
                    if (playbackView != null) {
                        playbackView.setRecordTime(showTime);
                        if (timeSpan == 3) {
                            playbackView.getRecordIv().setEnabled(true);
                        }
                    }
                    if (playbackViewFull != null) {
                        playbackViewFull.setRecordTime(showTime);
                        if (timeSpan == 3) {
                            playbackViewFull.getRecordIv().setEnabled(true);
                        }
                    }
                    Message timerMessage = new Message();
                    timerMessage.what = 6;
                    timerMessage.arg1 = timeSpan + 1;
                    uiHandler.sendMessageDelayed(timerMessage, 1000L);
                    break;
                case 7:
                    ToastUtil.show(Utils.getApp(), getResources().getString(R.string.toast_snapshot_ok));
                    break;
            }
            return true;
        }

        // Resumes the request at the current position, then shows the pause status in both views.
        private void pauseViews() {
            resetSeekState();
            playbackView.setViewStatus(PlaybackStatus.FLAG_PAUSE);
            playbackViewFull.setViewStatus(PlaybackStatus.FLAG_PAUSE);
        }
    };

    /**
     * Bound to the main looper so view updates sent from stream and Timer threads run on the main
     * thread.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper(), messageCallback);

    public final CameraDataCallback dataCallback = new CameraDataCallback() {

        @Override
        public void receiveFrameInfo(StreamClient camera, int resultCode, int codec, boolean completed, boolean updateFrame, boolean hasFrame, int width, byte[] payload) {
            frameReady = updateFrame;
            ByteBuffer formatBuffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) formatBuffer).clear();
            short videoH1 = formatBuffer.getShort(6);
            char videoH2 = formatBuffer.getChar(18);

            byte[] multiplierBytes = new byte[2];
            System.arraycopy(payload, 14, multiplierBytes, 0, 2);
            int videoH = videoH1 + multiplierBytes[0] * (Short.MAX_VALUE) + multiplierBytes[1] * (Short.MAX_VALUE) * 255;

            // 当前录像播放进度
            if (videoH != 0 && videoH2 != 0x0000) {
                frameRate = videoH / videoH2;
            }
            // 累加后得出当前播放时间
            currentPlayTime = playStartMillis + (frameRate * 1000L);
            uiHandler.sendEmptyMessage(514);
        }

        @Override
        public void receiveIOCtrlData(StreamClient camera, int resultCode, int messageType, byte[] data) {
            if (messageType == 61442) {
                handleIOCtrlData(data);
                return;
            }
            if (messageType == 801) {
                String deviceInfoJson = new String(data, StandardCharsets.UTF_8).trim().replace("\uFFFD", "");
                SimcamDeviceInfoFromTutk deviceInfo = JsonUtil.isJsonString(deviceInfoJson) ? new Gson().fromJson(deviceInfoJson, SimcamDeviceInfoFromTutk.class) : null;
                if (deviceInfo != null && "1".equals(deviceInfo.getSD_STATE())) {
                    uiHandler.sendEmptyMessage(258);
                }
            }
        }

        @Override
        public void receiveVideoData(StreamClient camera, int resultCode, byte[] header, byte[] videoData, int messageType) {
            if (messageType == 512) {
                onVideoDataReceived(header, videoData);
            }
        }
    };

    /**
     * The first little-endian int is the type code and the next six ints are skipped, so data
     * shorter than 28 bytes throws. Codes 0, 1, 2 and 5 are logged under the names shown. Code 1
     * shows a toast, and code 5 shows the recording status with message 5 following 30 s later.
     */
    private void handleIOCtrlData(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).clear();
        int typeCode = buffer.getInt();
        buffer.getInt();
        buffer.getInt();
        buffer.getInt();
        buffer.getInt();
        buffer.getInt();
        buffer.getInt();

        if (typeCode == 0) {
            LogUtils2.debugTagged(TAG, "AVIOCTRLDEFs.FILEFOUND 0");
        } else if (typeCode == 1) {
            ToastUtil.show(Utils.getApp(), StringUtils.getString(R.string.file_not_found));
            LogUtils2.debugTagged(TAG, "AVIOCTRLDEFs.FILENOTFOUND 1");
        } else if (typeCode == 2) {
            LogUtils2.debugTagged(TAG, "AVIOCTRLDEFs.ENDOFFILE 2");
        } else if (typeCode == 5) {
            LogUtils2.debugTagged(TAG, "AVIOCTRLDEFs.RECORDING 5");
            uiHandler.sendEmptyMessage(4);
            uiHandler.sendEmptyMessageDelayed(5, 30 * 1000L);
        }
    }

    /**
     * Written by receiveFrameInfo and read by message 514 to decide when loading has succeeded.
     */
    public boolean frameReady;
    /**
     * fileBuffer and receivedLength form the reassembly state; both are guarded by the activity
     * monitor.
     */
    public byte[] fileBuffer;
    public int receivedLength = 0;

    /**
     * Needs a header of at least 24 bytes. The int at offset 8 is the total size and the short at
     * 22 is this chunk's length; the other fields only go into the info text. A total of zero or
     * less, or a chunk length that is negative or longer than the chunk, discards all progress.
     */
    public final synchronized void onVideoDataReceived(byte[] headers, byte[] chunk) {
        if (headers == null || headers.length < 24 || chunk == null) {
            return;
        }
        ByteBuffer headerBuffer = ByteBuffer.wrap(headers).order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) headerBuffer).clear();
        short version = headerBuffer.getShort(0);
        int target = headerBuffer.getInt(8);
        int timestamp = headerBuffer.getInt(12);
        short playbackType = headerBuffer.getShort(20);
        short payloadLength = headerBuffer.getShort(22);

        StringBuilder info = new StringBuilder();
        info.append("编码=").append(version);
        info.append(" 数据库总长度=").append(target);
        info.append(" 发送时间=").append(timestamp);
        info.append(" 索引=").append(playbackType);
        info.append(" 片段长度=").append(payloadLength);
        if (target <= 0 || payloadLength < 0 || payloadLength > chunk.length) {
            resetFileBuffer();
            return;
        }
        // The first chunk of a transfer allocates the whole buffer at the total size.
        if (fileBuffer == null) {
            fileBuffer = new byte[target];
            receivedLength = 0;
        }
        // The bound is written as a subtraction so the sum cannot overflow. With a total of 1000,
        // chunks of 400, 400 and 200 reach 1000 exactly, but a chunk of 300 after 800 exceeds the
        // 200 remaining and resets. Since the length is a short, chunks above 32767 bytes read as
        // negative and reset.
        if (receivedLength < 0 || payloadLength > fileBuffer.length - receivedLength) {
            resetFileBuffer();
            return;
        }
        System.arraycopy(chunk, 0, fileBuffer, receivedLength, payloadLength);
        receivedLength += payloadLength;
        // A complete buffer is saved as a one-element list; only the success callback reloads the
        // lists and frees the buffer.
        if (receivedLength == target) {
            List<byte[]> payload = new ArrayList<>();
            payload.add(fileBuffer);
            PlaybackHelper.saveFileJava(userUid, camera == null ? "" : camera.getDeviceNickname(), payload, new PlaybackHelper.Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    loadVideoList();
                    resetFileBuffer();
                }

                @Override
                public void onFailed(Exception e) {
                    StringBuilder logMessage = new StringBuilder();
                    logMessage.append("保存数据库失败[").append(e.getMessage()).append("]");
                }
            });
        }
    }

    /**
     * Clears the lists first so the timeline empties while reading. Video entries are reversed
     * before storing, and events are read using the time zone of the last entry after that
     * reversal. Message 513 follows the event read whether it succeeds, returns nothing or fails.
     * An empty or failed video read posts 3 instead.
     */
    public final void loadVideoList() {
        synchronized (videoInfoList) { videoInfoList.clear(); }
        videoEventList.clear();
        dayTags.clear();
        PlaybackHelper.readVideoDataJava(new PlaybackHelper.VideoDataCallback() {

            @Override
            public void onSuccess(List<VideoInfo> videoData, List<String> dayTags) {
                if (videoData.isEmpty()) {
                    uiHandler.sendEmptyMessage(3);
                } else {
                    // The callback parameter shadows the field, so the field is reached through
                    // the outer instance.
                    BabyPro2PlayBackActivity.this.dayTags.addAll(dayTags);
                    Collections.reverse(videoData);
                    synchronized (videoInfoList) { BabyPro2PlayBackActivity.this.videoInfoList.addAll(videoData); }
                    PlaybackHelper.readVideoEventJava(videoData.get(videoData.size() - 1).getTimeZoneNumber(), new PlaybackHelper.Callback<List<VideoEvent>>() {
                        @Override
                        public void onSuccess(List<VideoEvent> eventList) {
                            if (eventList != null && !eventList.isEmpty()) {
                                Collections.reverse(eventList);
                                BabyPro2PlayBackActivity.this.videoEventList.addAll(eventList);
                                uiHandler.sendEmptyMessage(513);
                            } else {
                                uiHandler.sendEmptyMessage(513);
                            }
                        }

                        @Override
                        public void onFailed(Exception e) {
                            uiHandler.sendEmptyMessage(513);
                            StringBuilder logMessage = new StringBuilder();
                            logMessage.append("读取事件列表出现异常[").append(e.getMessage()).append("]");
                        }
                    });
                }
            }

            @Override
            public void onFailed(Exception e) {
                uiHandler.sendEmptyMessage(3);
                StringBuilder logMessage = new StringBuilder();
                logMessage.append("读取视频列表出现异常[").append(e.getMessage()).append("]");
            }
        });
    }

    /**
     * Restarts rendering of channel 0 from scratch; waitingFrame lets the next frame info or
     * render start switch the views to success.
     */
    public final void startPlayback() {
        autoPlay = true;
        playing = true;
        waitingFrame = true;
        playbackView.setViewStatus(PlaybackStatus.FLAG_LOADING);
        playbackViewFull.setViewStatus(PlaybackStatus.FLAG_LOADING);
        videoMonitor.stopRender();
        videoMonitor.startRender(streamClient, 0, true);
    }

    /**
     * Records the day even when there is nothing to filter. Events match when their yyyy-MM-dd
     * text equals the target's. An empty type selection keeps every event of the day; otherwise
     * contains relies on EventType equality. The result is reversed, so events on day D among D
     * and D+1 come back as only D's events in reverse order.
     */
    public List<VideoEvent> filterEventsByDay(long millis) {
        selectedDayMillis = millis;
        List<VideoEvent> resultList = new ArrayList<>();
        String targetDate = VideoLineDateUtils.INSTANCE.long2StringTime(millis, "yyyy-MM-dd");
        if (videoEventList.isEmpty()) {
            return resultList;
        }

        for (VideoEvent item : videoEventList) {
            String itemDate = VideoLineDateUtils.INSTANCE.long2StringTime(item.getStartTimeMillis(), "yyyy-MM-dd");
            if (!targetDate.equals(itemDate)) {
                continue;
            }
            if (selectedEventTypes.isEmpty()) {
                resultList.add(item);
                continue;
            }

            if (selectedEventTypes.contains(item.getEventType())) {
                resultList.add(item);
            }
        }
        Collections.reverse(resultList);
        return resultList;
    }

    @Override
    public int getLayoutId() {
        return R.layout.babypro2_activity_playback;
    }

    /**
     * Stops any recording and seeks using the event's own time zone; isEventPlay is false here, so
     * the views show the first-success status.
     */
    public final void onEventClick(View view, int position, Object item) {
        if (recording) {
            stopRecording();
        }
        VideoEvent event = (VideoEvent) item;
        seekTo(event.getStartTimeMillis(), event.getTimeZoneNumber(), false);
        ToastUtil.showDefault(this, StringUtils.getString(R.string.baby_playback_select_tips));
    }

    /**
     * result and uri are not inspected, so the success toast and media-store update follow any
     * completion.
     */
    public final void onSnapshotSaved(String path, String result, Uri uri) {
        Message msg = uiHandler.obtainMessage();
        msg.what = 7;
        uiHandler.sendMessage(msg);
        MediaFileDBUtils.notifyImageChanged(path);
    }

    /**
     * position indexes selectedEventTypes directly, because the filter adapter was built on that
     * same list.
     */
    public final void onFilterItemClick(View view, int position, Object item) {
        selectedEventTypes.remove(position);
        dayEvents = filterEventsByDay(selectedDayMillis);
        updateEventList(dayEvents, true);
        filterAdapter.setEventTypes(selectedEventTypes);
        filterRecyclerView.setVisibility(selectedEventTypes.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs on the scheduler thread, first one minute after onPostInit. loading is set before the
     * request so later ticks skip until message 513 or 5 clears it.
     */
    public final void autoRefresh() {
        if (!restartPending && playing && !loading) {
            loading = true;
            sendRealtimeRequest();
        }
    }

    @Override
    public void onPostInit() {
        super.onPostInit();
        scheduler.scheduleWithFixedDelay(this::autoRefresh, 1, 1, TimeUnit.MINUTES);
        initialized = false;
        cloudHelper = new CloudHelper(this);
        cloudHelper.setListener(this);
        initFilterList();
        BabyPro2Application.addActivity(this);
    }

    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        ImmersionBar.with(this).statusBarColor(R.color.basis_black).statusBarDarkFont(false).hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
                Insets statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars());
                view.setBackgroundColor(getColor(R.color.basis_black));
                view.setPadding(0, statusBarInsets.top, 0, 0);
                return insets;
            });
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), this::applyWindowInsets);
        }
    }

    @Override
    public void initData() {
        super.initData();
        camera = BabyPro2Application.getCamera();
        streamClient = BabyPro2Application.getStreamClient();
        scaleOptions = new String[]{getString(R.string.baby_fullscreen_scale), "16:9"};
        userUid = SpUtils.getString(this, "USERUID");
        initWatchTime();
    }

    @Override
    public void finish() {
        if (landscape) {
            setPortrait();
        } else {
            if (heartbeat != null) {
                heartbeat.interrupt();
            }
            finishing = true;
            stopRecording();
            super.finish();
        }
    }

    @Override
    public void onLoadMore(com.scwang.smart.refresh.layout.api.RefreshLayout refreshLayout) {
        if (streamClient != null) {
            sendRealtimeRequest();
        }
    }

    @Override
    public void onStopPlayer() {

    }

    @Override
    public void onResumePlayer() {

    }

    @Override
    public void onPausePlayer() {

    }

    /**
     * An empty list switches to the stub view. The refresh and load-more indicators are finished
     * in both cases so a pull never stays spinning.
     */
    public void updateEventList(List<VideoEvent> events, boolean selectLatest) {
        if (!events.isEmpty()) {
            showEventList();
            eventAdapter.setEvents(events);
            if (selectLatest) {
                eventListView.scrollToPosition(0);
            }
        } else {
            showEmptyView();
        }

        if (refreshLayout != null) {
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadMore();
        }
    }

    @Override
    public void onVolumeInit() {
        sendPlaybackRequest();
        restartPending = true;
        stopRecording();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;
            switchVideoView(false);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) videoMonitor.getLayoutParams();
            layoutParams.height = videoHeight;
            layoutParams.width = videoWidth;
            videoMonitor.setLayoutParams(layoutParams);
        } else {
            landscape = true;
            switchVideoView(true);
            applyVideoScale(MMKV.defaultMMKV().decodeInt("ReviewVideoScale", 0));
        }
        initImmersionBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (finishing) {
            releaseResources();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (restartPending) {
            restartPending = false;
            if (!seeking) {
                reloadOnResume = true;
            }
            startPlayback();
        } else if (!initialized) {
            if (currentPlayTime > 0) {
                if (seeking) {
                    seekTo(currentPlayTime, 0, true);
                }
            } else {
                startPlayback();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BabyPro2Application.setTopActivity(this);
        if (streamClient == null) {
            return;
        }
        try {
            streamClient.registerCallback(dataCallback);
            int linkMode = streamClient.getChannel(0) != null ? streamClient.getChannel(0).getConnectionState() : -1;
            if (heartbeat != null) {
                heartbeat.interrupt();
            }
            heartbeat = new HeartbeatThread(linkMode, userUid);
            heartbeat.start();
            sendRealtimeRequest();
            startPlayback();
        } catch (Exception e) {
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("初始化设备状态出现异常[").append(e.getMessage()).append("]");
        }
    }

    @Override
    public void onVolumeStateChanged(boolean state, int type) {
        if (streamClient == null) {
            return;
        }
        if (camera == null) {
            return;
        }
        if (!canRecord()) {
            return;
        }
        if (playbackView != null) {
            playbackView.setVolumeChecked(isVolumeMute());
        }
        if (playbackViewFull != null) {
            playbackViewFull.setVolumeChecked(isVolumeMute());
        }
        if (!isVolumeMute()) {
            streamClient.startListen(0, true);
        } else {
            streamClient.stopListen(0);
        }
    }

    /**
     * Set by onRestart after a pending restart; message 514 clears it and schedules the pause.
     */
    public boolean reloadOnResume = false;
}
