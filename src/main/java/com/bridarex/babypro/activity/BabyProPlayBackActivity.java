/*
 * Plays back video recorded on a camera device: it shows a day timeline, an event list with type
 * filters, snapshots and local recording. onPostInit opens the RDT link through RDTHelper. Its
 * connect callback stores the AV channel and submits the video, IO-control and audio receive
 * loops, while data it delivers is saved and re-read through PlaybackDBHelper to fill the timeline
 * and event list on the UI thread. Play, pause, seek and speed changes all go out as one
 * IO-control command built from playTimeMillis, the speed and a play/pause flag. Worker threads
 * report back only through the main-looper handler. The volatile threadRunning flag, avClient and
 * pausedInBackground are shared state that gates all three loops.
 */
package com.bridarex.babypro.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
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

import com.google.gson.Gson;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bridarex.babypro.R;
import com.bridarex.babypro.base.BabyApplication;
import com.bridarex.babypro.database.playback.PlaybackDBHelper;
import com.bridarex.babypro.database.playback.RDTHelper;
import com.bridarex.babypro.view.playback.BabyProProProPlaybackView;
import com.bridarex.device.database.EventType;
import com.bridarex.babypro.view.playback.PlaybackStatus;
import com.bridarex.baselib.base.BaseVolumeActivity;
import com.bridarex.baselib.database.MediaFileDBUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.DelayedTaskScheduler;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.FileSizeUtil;
import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.util.MediaFileNameHelper;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.TaskExecutor;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.tencent_iot.view.ZoomTextureView;
import com.bridarex.decoding.eventbus.SimcamDeviceInfoFromTutk;
import com.bridarex.device.database.VideoEvent;
import com.bridarex.device.database.VideoInfo;
import com.bridarex.device.dialog.ResolutionDialog;
import com.bridarex.device.util.AspectRatioLayouter;
import com.bridarex.device.widget.videoline.VideoLineDateUtils;
import com.bridarex.device_share.manager.WatchTimeUtils;
import com.tencent.mmkv.MMKV;
import com.tutk.IOTC.AVAPIs;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import app.adapter4.EventTypeFilterAdapter;
import app.adapter4.VideoEventAdapter;

import audio.AudioPlayer;

import decoder.AudioDecoder;

import app.camera.NalUnitParser;

import helper.CloudHelper;

import codec.AudioCodec;
import com.DalleNex.decoder.util.MediaCodecDecoder;
import codec.VideoFormatHelper;

import command.CameraCommands;

import com.bridarex.device.dialog.PlaybackEventFilterDialog;
import listener.PlaybackControlListener;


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
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import record.StreamManager;

import refresh.LoadMoreListener;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import kotlin.Unit;
import com.blankj.utilcode.util.RomUtils;
/**
 * @Description 宝宝回看页面
 */
public class BabyProPlayBackActivity extends BaseVolumeActivity implements CloudHelper.PlaybackPresenterListener, LoadMoreListener {

    /**
     * Message codes for the main-thread handler; worker threads and callbacks only post these
     * numbers, and handleMessage maps each to view statuses and stream teardown.
     */
    private static final int HANDLER_ON_CONNECT_ERROR = 0x01;
    private static final int HANDLER_ON_VIDEO_STOP = 0x02;
    private static final int HANDLER_ON_VIDEO_QUERY_PAUSED = 0x03;
    private static final int HANDLER_ON_VIDEO_FRAME = 0x04; // 收到一帧视频
    private static final int HANDLER_ON_VIDEO_QUERY_RECORD = 0x05; // 视频录制中
    private static final int HANDLER_ON_VIDEO_READ_ERROR = 0x06;
    private static final int HANDLER_ON_VIDEO_QUERY_RETRY = 0x07; // 视频录制中 定时重发指令
    private static final int HANDLER_ON_TIME_COUNT = 14; // 时间计数

    private static final int HANDLER_ON_VIDEO_NO_RECORDS = 0x101;
    private static final int HANDLER_ON_VIDEO_NO_SD_CARD = 0x102;
    private static final int HANDLER_ON_VIDEO_OFFLINE = 0x103; // 设备离线
    private static final int HANDLER_ON_VIDEO_DISCONNECT = 0x104; // 设备断开连接
    private static final int HANDLER_ON_VIDEO_INFO = 0x201; // 查信息
    private static final int HANDLER_ON_VIDEO_FRAME_RENDERED = 0x202; // 渲染了一帧到屏幕
    private static final int HANDLER_ON_RECORD_FRAME = 0x203;

    /**
     * Codes passed to RDTHelper.RDTListener.failed; failed() turns each into handler messages, and
     * any other code is ignored.
     */
    private static final int HANDLER_ON_RDT_CONNECT_FAILED = -1;
    private static final int HANDLER_ON_RDT_CONNECT_DISCONNECT = -2;
    private static final int HANDLER_ON_RDT_CONNECT_OFFLINE = -3;

    /**
     * Read from the intent extras; isVoiceAllowed treats 0 here, or 0 in permissionStatus, as
     * permission to play and record sound.
     */
    public int babyVoicePermission; // 宝宝端是否允许监听
    public int permissionStatus; // 是否有语音权限
    /**
     * Events of the selected day after the type filter, in the reversed order produced by
     * getEventsForDate; onEventSelected looks indexes up in this list.
     */
    public List<VideoEvent> videoEvents;
    public SmartRefreshLayout refreshLayout;
    public SwipeRecyclerView swipeRecyclerView;
    public VideoEventAdapter eventAdapter;
    /**
     * Set as a side effect of getEventsForDate, so filter changes can rebuild the list for the
     * same day.
     */
    public long selectedTimeMillis;
    public EventTypeFilterAdapter filterAdapter;
    public RecyclerView filterRecyclerView;
    public Timer recordTimer;
    public BabyProProProPlaybackView playbackView;
    public Timer pollTimer;
    public BabyProProProPlaybackView fullPlaybackView;
    public TimerTask recordTimerTask;
    public ZoomTextureView videoTextureView;
    public TimerTask pollTimerTask;
    /**
     * Filled by the parseWatchInfo callback in readIntentExtras and later passed to
     * PlaybackDBHelper.setPlaybackInfo.
     */
    public String settingsJson;
    public View loadingView;
    public RelativeLayout bottomLayout;
    public Surface videoSurface;
    /**
     * Portrait size of the texture view, captured after its first layout in initViews and
     * reapplied when the orientation returns to portrait.
     */
    public int videoWidth;
    public int videoHeight;
    public String userUid;
    public String deviceId;
    public String tutkId;
    public DelayedTaskScheduler taskScheduler;
    public String tutkPassword;
    /**
     * Set in onPausePlayer and cleared in onRestart; while true the receive loops idle in 20 ms
     * sleeps instead of reading, and the minute check skips its query.
     */
    public boolean pausedInBackground;
    public TaskExecutor threadPool;
    public String[] videoScaleOptions;
    public String snapshotPath;
    /**
     * Read by the video and audio receive threads on every frame to decide whether to feed
     * StreamManager.
     */
    public boolean isRecording;
    public String recordPath;
    /**
     * Set by onPause and onResume; while true the video thread still decodes frames but skips the
     * decoder's start call.
     */
    public boolean paused;
    public CloudHelper voiceHelper;
    public final String logTag = BabyProPlayBackActivity.class.getSimpleName();
    public final String ioCtrlTag = BabyProPlayBackActivity.class.getSimpleName() + "_IOTCamera_AV";
    /**
     * Sent in every play/pause command; any value other than 1 mutes the app, writes silence to
     * the audio player and keeps sound out of recordings.
     */
    public int playSpeed = 1; // 播放速度 默认1倍速
    public boolean isFullScreen = false;
    public boolean isLoadingEvents = false;
    public boolean firstLaunch = true;
    public boolean reloadEventsPending = false; // 下拉刷新事件
    public boolean keepReceiving = true;
    /**
     * AV channel index from the RDT connect callback; -1 means no connection, which makes every
     * receive loop sleep 10 ms per pass, and stopStreams puts it back to -1.
     */
    public int avClient = -1;
    public boolean firstLoadFlag = true;
    /**
     * The three receive loops are reused objects; each carries a queued flag so
     * ensureThreadsRunning submits it to threadPool at most once until stopStreams clears the
     * flag.
     */
    public final VideoReceiveThread videoThread = new VideoReceiveThread();
    public final IoCtrlReceiveThread ioCtrlThread = new IoCtrlReceiveThread();
    public final AudioReceiveThread audioThread = new AudioReceiveThread();
    /**
     * Whole seconds elapsed in the current playback, derived in parseFrameInfo; stopMuxer resets
     * it to 0.
     */
    public int timeOffset = 0;
    public final float baseOffset = 0.0F;
    /**
     * startTimeMillis is the time a seek started from. playTimeMillis is that time plus timeOffset
     * seconds; it is drawn on the timeline and sent as the start second in every play/pause
     * command.
     */
    public long startTimeMillis = 0L;
    public long playTimeMillis = 0L;
    /**
     * Shared by all three receive loops: any one of them clears it through its interrupt()
     * override, which ends every loop, and each sets it back to true when it starts running.
     */
    public volatile boolean threadRunning = false;
    public boolean finishing = false; // 是否退出
    /**
     * Counts onPausePlayer calls since the last onRestart; on the second call stopStreams is
     * skipped.
     */
    public int resumeCount = 0;
    /**
     * Ticks of the one-second timer that keeps the record button disabled; see startRecordTimer.
     */
    public int recordCounter = 0;
    public int timeZoneNumber = 1;

    /**
     * The Surface made here is what the video thread checks before decoding. Each frame drawn to
     * the texture view posts HANDLER_ON_VIDEO_FRAME_RENDERED to advance the timeline.
     */
    public final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture arg0, int arg1, int arg2) {
            videoSurface = new Surface(arg0);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0) {
            // Releasing the Surface and stopping the decoder means the video thread's isValid
            // check fails and it stops decoding into it. Returning false leaves the SurfaceTexture
            // for the app to release, which onPause does when finishing.
            videoSurface.release();
            MediaCodecDecoder.getInstance().stop();
            return false;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int arg1, int arg2) {
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture arg0) {
            handler.sendEmptyMessage(HANDLER_ON_VIDEO_FRAME_RENDERED);
        }
    };

    public final List<VideoEvent> allVideoEvents = new ArrayList<>();
    public final List<VideoInfo> allVideoInfos = new ArrayList<>(); // 视频信息
    public final List<EventType> filterTypes = new ArrayList<>();
    public final List<String> dateList = new ArrayList<>(); // 视频所有日期

    /**
     * Receives callbacks from both playback views; handlers that change shared state, such as
     * mute, update both views because only one is visible at a time.
     */
    public final PlaybackControlListener playbackControlListener = new PlaybackControlListener() {
        @Override
        public void onMuteClick() {
            // When neither permission value is 0 the mute toggle is ignored and sound stays as it
            // was.
            if (!isVoiceAllowed()) {
                return;
            }
            setVolumeMute(!isVolumeMute());
            playbackView.setVolumeSelected(isVolumeMute());
            fullPlaybackView.setVolumeSelected(isVolumeMute()); // 静音按钮
            setAppMute(isVolumeMute());
        }

        @Override
        public void onFullScreenClick(boolean isFullScreen) {
            // The swap between the two views and the video scaling are done in
            // onConfigurationChanged when the new orientation arrives, not here.
            if (isFullScreen) {
                // 全屏
                fullPlaybackView.setFullScreen(true);
                playbackView.setFullScreen(false);
                setLandscape();
                // Landscape, the fullscreen flag and a hidden navigation bar are forced only above
                // Android Q and when RomUtils.isHuawei() holds.
                if (RomUtils.isHuawei() && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    ScreenUtils.hideNavigationBar(mActivity);
                }
            } else {
                playbackView.setFullScreen(false);
                fullPlaybackView.setFullScreen(false);
                setPortrait();
            }
            applyImmersionBar();
        }

        @Override
        public void onRetryClick() {
            startPlayback(false);
        }

        @Override
        public void onDateSelected(long seekDay) {
            // Any recording in progress is finished first, then the event list is rebuilt for the
            // picked day and scrolled to the top.
            if (isRecording) {
                stopRecording();
            }
            videoEvents = getEventsForDate(seekDay);
            showEvents(videoEvents, true);
        }

        @Override
        public void onTimeChanged(long controlTime) {
        }

        @Override
        public void onSnapshotClick() {
            takeSnapshot();
        }

        @Override
        public void onSeek(long jumpTime, float offset, boolean stopMove, boolean isJumpTime) {
            // While the timeline is being dragged, playback is paused; only on release (stopMove)
            // does it seek to the new time.
            if (stopMove) {
                seekAndPlay(jumpTime, offset, isJumpTime);
            } else {
                pausePlayback();
            }
        }

        @Override
        public void onSpeedChanged(int speed) {
            playSpeed = speed;
            // Speed 1 restores sound and other speeds mute it; sendPlayCommand then resends play
            // with the new speed from the current playTimeMillis.
            setAppMute(playSpeed != 1);
            sendPlayCommand();
        }

        @Override
        public void onFilterClick() {
            // Opens the bottom filter dialog with the current types preselected; its confirm
            // callback replaces filterTypes and rebuilds the day's list.
            PlaybackEventFilterDialog.INSTANCE.setSelectedEventTypes(filterTypes)
                    .setOnConfirmListener((dialog, result) -> onFilterConfirmed(dialog, result))
                    .setGravity(Gravity.BOTTOM).show(BabyProPlayBackActivity.this);
        }

        @Override
        public void onRecordClick(boolean isRecording) {
            if (isRecording) {
                startRecording();
            } else {
                stopRecording();
            }
        }

        @Override
        public void onBackClick() {
            // Goes through the overridden finish, so in full screen this only returns to portrait.
            finish();
        }

        @Override
        public void onLiveClick() {
            BabyApplication.getInstance().finishAllAndBackToLive();
        }

        @Override
        public void onScaleClick() {
            if (ResolutionDialog.getInstance(mActivity).isShowing()) {
                ResolutionDialog.getInstance(mActivity).dismiss();
            }
            // The stored "ReviewVideoScale" index (default 0) selects between videoScaleOptions[0]
            // and [1]; the choice is saved back and applied in onScaleSelected.
            ResolutionDialog.getInstance(mActivity)
                    .setConfig(MMKV.defaultMMKV().decodeInt("ReviewVideoScale", 0), "").setListener(mode -> onScaleSelected(mode))
                    .showResolutionTexts(videoScaleOptions[0], videoScaleOptions[1], "");
        }

        @Override
        public void onEventSelected(VideoEvent videoEvent) {
            if (videoEvents != null) {
                // indexOf gives -1 for an event not in the current filtered list, and that value
                // is passed to the adapter unchanged.
                int index = videoEvents.indexOf(videoEvent);
                eventAdapter.setSelectedPosition(index);
            }
        }

        public final void onFilterConfirmed(Dialog dialog, Object result) {
            // For each filter type, clears the adapter's selected position once for every event
            // scanned before the first event whose type value is contained in that filter's value;
            // with no filter types nothing is cleared.
            for (EventType eventType1 : filterTypes) {
                for (VideoEvent videoEvent : videoEvents) {
                    if (eventType1.getEventTypeValue().contains(videoEvent.getEventType().getEventTypeValue())) {
                        break;
                    }
                    eventAdapter.setSelectedPosition(-1);
                }
            }
            filterTypes.clear(); // 清除上次选择
            // Clearing first means the dialog result fully replaces the old selection rather than
            // adding to it.
            filterTypes.addAll(ScreenUtils.castList(result, EventType.class));
            videoEvents = getEventsForDate(selectedTimeMillis);
            showEvents(videoEvents, true);
            filterAdapter.setFilterTypes(filterTypes);
            // The filter chip row is shown only while at least one type is selected.
            filterRecyclerView.setVisibility(!filterTypes.isEmpty() ? View.VISIBLE : View.GONE);
        }

        public final void onScaleSelected(int mode) {
            MMKV.defaultMMKV().encode("ReviewVideoScale", mode);
            applyVideoScale(mode);
        }
    };

    public long playTimeSeconds = 0L; // 录制视频秒数（用于显示录制时间）

    public Runnable recordRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run adds one second and formats the total as mm:ss. For 75 s, minutes is 1 and
            // becomes "01"; seconds is 75 % 3600 % 60 = 15, giving "01:15". Minutes are not
            // wrapped at 60, so 3700 s gives "61:40".
            playTimeSeconds = playTimeSeconds + 1L;
            long minutes = playTimeSeconds / 60L;
            long seconds = playTimeSeconds % 3600L % 60L;
            StringBuilder builder = new StringBuilder();
            if (String.valueOf(minutes).length() == 1) {
                builder.append("0");
            }
            builder.append(minutes);
            builder.append(":");
            if (String.valueOf(seconds).length() == 1) {
                builder.append("0");
            }
            builder.append(seconds);
            if (playbackView != null) {
                playbackView.setRecordTime(builder.toString());
            }
            if (fullPlaybackView != null) {
                fullPlaybackView.setRecordTime(builder.toString());
            }
        }
    };

    public boolean isSeekingFlag = false;
    public boolean needResume = false; // 是否需要恢复播放

    /**
     * Connection callbacks from RDTHelper; connect is where streaming actually begins, because it
     * supplies the channel the receive loops wait for.
     */
    public final RDTHelper.RDTListener rdtListener = new RDTHelper.RDTListener() {
        @Override
        public void connect(int client) {
            avClient = client;
            ensureThreadsRunning();
        }

        @Override
        public void failed(int code) {
            // For FAILED, three messages are queued in order. CONNECT_ERROR sets the no-records
            // status, OFFLINE overwrites it with offline, and the final DISCONNECT overwrites it
            // with disconnected; each also stops the streams.
            switch (code) {
                case HANDLER_ON_RDT_CONNECT_OFFLINE:
                    handler.sendEmptyMessage(HANDLER_ON_VIDEO_OFFLINE);
                    break;
                case HANDLER_ON_RDT_CONNECT_DISCONNECT:
                    break;
                case HANDLER_ON_RDT_CONNECT_FAILED:
                    handler.sendEmptyMessage(HANDLER_ON_CONNECT_ERROR);
                    handler.sendEmptyMessage(HANDLER_ON_VIDEO_OFFLINE);
                    break;
                // Unknown codes return before the disconnect message and so change nothing.
                default:
                    return;
            }
            handler.sendEmptyMessage(HANDLER_ON_VIDEO_DISCONNECT);
        }

        @Override
        public void receive(byte[] data) {
            // The device data is stored first. HANDLER_ON_VIDEO_INFO is queued 200 ms later to
            // re-read it into the timeline and event list, and each receive queues one such
            // message.
            PlaybackDBHelper.saveFile(data, userUid, deviceId);
            handler.sendEmptyMessageDelayed(HANDLER_ON_VIDEO_INFO, 200L);
        }
    };

    /**
     * Frame rate from the latest frame header; 25 is used until the first frame arrives, and it is
     * passed to StreamManager with every recorded frame.
     */
    public int avFrameRate = 25;

    public final Handler.Callback handlerCallback = new Handler.Callback() {

        // Final step of the load chain: VIDEO_INFO, then getVideoData, onVideoDataQueried,
        // getVideoEvent, this method, and postVideoData, which runs onEventsLoaded on the UI
        // thread.
        public final void onEventsQueried(List<VideoInfo> infoList, List<VideoEvent> eventList) {
            postVideoData(infoList, eventList);
            LogUtils2.debugTagged("IOTCamera", "事件总数 = " + eventList.size());
        }

        public final void onVideoDataQueried(List<VideoInfo> infoList, List<String> dates) {
            // With no video info nothing is loaded, and dateList keeps its previous days.
            if (infoList.isEmpty()) {
                return;
            }
            dateList.clear();
            dateList.addAll(dates);
            // The event query uses the time-zone number of the last info entry.
            float zoneNumber = infoList.get(infoList.size() - 1).getTimeZoneNumber();
            PlaybackDBHelper.getVideoEvent(mActivity, zoneNumber, eventList -> onEventsQueried(infoList, eventList));
        }

        // 恢复后暂停
        public final void onResumeAndPause() {
            // Used after a return from the background: a frame is shown first, then playback
            // pauses and both views show the pause state.
            pausePlayback();
            playbackView.setViewStatus(PlaybackStatus.FLAG_PAUSE);
            fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_PAUSE);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Every message is dropped while either view shows the no-SD-card status, so once that
            // status is set no later message changes the views.
            PlaybackStatus playbackStatus = PlaybackStatus.FLAG_NO_SD_CARD;
            if (playbackStatus != playbackView.getViewStatus() &&
                    playbackStatus != fullPlaybackView.getViewStatus()) {
                switch (msg.what) {
                    case HANDLER_ON_CONNECT_ERROR: {
                        if (!finishing) {
                            playbackView.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                            fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                            stopStreams();
                        }
                        break;
                    }
                    case HANDLER_ON_VIDEO_STOP: {
                        playbackView.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                        fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                        stopStreams();
                        break;
                    }
                    case HANDLER_ON_VIDEO_QUERY_PAUSED: {
                        playbackView.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                        fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                        stopStreams();
                        break;
                    }
                    case HANDLER_ON_VIDEO_QUERY_RECORD: // 录制中
                        playbackView.setViewStatus(PlaybackStatus.FLAG_RECORDING);
                        fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_RECORDING);
                        break;
                    // Queued 30 s after a "recording" file status. It re-queries video info only
                    // while the receive loops run, and clears reloadEventsPending so the result
                    // goes through the seek and resume branches of onEventsLoaded.
                    case HANDLER_ON_VIDEO_QUERY_RETRY: // 录制中重复
                        reloadEventsPending = false;
                        if (threadRunning) {
                            RDTHelper.getInstance().queryVideoInfo();
                        }
                        break;
                    case HANDLER_ON_VIDEO_NO_RECORDS: {
                        playbackView.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                        fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_NO_RECORDS);
                        stopStreams();
                        break;
                    }
                    case HANDLER_ON_VIDEO_NO_SD_CARD: {
                        playbackView.setViewStatus(playbackStatus);
                        fullPlaybackView.setViewStatus(playbackStatus);
                        stopStreams(); // 停止线程释放资源
                        break;
                    }
                    case HANDLER_ON_VIDEO_OFFLINE: { // 设备离线
                        playbackView.setViewStatus(PlaybackStatus.FLAG_OFFLINE);
                        fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_OFFLINE);
                        stopStreams(); // 停止线程释放资源
                        break;
                    }
                    case HANDLER_ON_VIDEO_DISCONNECT: { // 连接已断开
                        playbackView.setViewStatus(PlaybackStatus.FLAG_DISCONNECTED);
                        fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_DISCONNECTED);
                        stopStreams(); // 停止线程释放资源
                        break;
                    }
                    case HANDLER_ON_VIDEO_INFO: { // 查信息
                        // needReQuery is true only when the parsed time-zone number is 0 and
                        // permissionStatus is non-zero.
                        boolean needReQuery = timeZoneNumber == 0 && permissionStatus != 0;
                        PlaybackDBHelper.setPlaybackInfo(userUid, deviceId, needReQuery, 61, 30, settingsJson);
                        PlaybackDBHelper.getVideoData(mActivity, (infoList, dates) -> onVideoDataQueried(infoList, dates));
                        break;
                    }
                    case HANDLER_ON_VIDEO_FRAME_RENDERED: {
                        // startPlayback and seekAndPlay set isLoadingEvents, so the first frame
                        // drawn after either switches both views from loading to success.
                        if (isLoadingEvents) {
                            isLoadingEvents = false;
                            playbackView.setViewStatus(PlaybackStatus.FLAG_SUCCESSFUL);
                            fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_SUCCESSFUL);
                        }
                        // Only the visible view's timeline follows the play position.
                        if (isFullScreen) {
                            fullPlaybackView.setBaseTimeAndOffset(playTimeMillis, baseOffset);
                            fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_UPDATE_VIDEO_LINE);
                        } else {
                            playbackView.setBaseTimeAndOffset(playTimeMillis, baseOffset);
                            playbackView.setViewStatus(PlaybackStatus.FLAG_UPDATE_VIDEO_LINE);
                        }
                        // onRestart sets needResume after a background pause. The 500 ms delay
                        // lets the first frame after the return be drawn before onResumeAndPause
                        // pauses playback.
                        if (needResume) {
                            needResume = false;
                            handler.postDelayed(() -> onResumeAndPause(), 500L);
                        }
                        break;
                    }
                    case HANDLER_ON_TIME_COUNT: { // 时间计数
                        // The timer posts this every second, starting at 0 ms. The count therefore
                        // reaches 3 on the third tick, about 2 s after recording starts, and the
                        // record button is enabled again.
                        recordCounter = recordCounter + 1;
                        if (recordCounter >= 3) {
                            stopRecordingTimer();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // Returning false lets Handler.handleMessage run as well; for this plain Handler that
            // default does nothing.
            return false;
        }
    };
    public final Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);

    /**
     * Counterpart of showEmptyView: shows the bottom list area and hides the empty view if it was
     * ever inflated.
     */
    private void showPlaybackView() {
        bottomLayout.setVisibility(View.VISIBLE);
        if (null != loadingView) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * 显示空界面视图
     */
    private void showEmptyView() {
        // A ViewStub can be inflated only once, so the first call inflates it and keeps the
        // result, and later calls just show it.
        bottomLayout.setVisibility(View.GONE);
        if (null == loadingView) {
            ViewStub mStub = findViewById(R.id.viewStub);
            loadingView = mStub.inflate();
        } else {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 跳转播放
     *
     * @param startTime  开始时间
     * @param offset     偏移小时数
     * @param touch      是否拖动
     */
    private void seekAndPlay(long startTime, float offset, boolean touch) {
        // Without a connection the whole connect sequence is restarted; the command below still
        // goes out with the current avClient, and streaming starts when rdtListener.connect
        // supplies a channel.
        if (avClient < 0) {
            startPlayback(false);
        } else {
            playbackView.setViewStatus(PlaybackStatus.FLAG_LOADING);
            fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_LOADING);
        }
        // isSeekingFlag marks active playback that onRestart and onEventsLoaded may resume by
        // seeking again; pausePlayback clears it.
        isSeekingFlag = true;
        isLoadingEvents = true;
        this.startTimeMillis = startTime;
        playTimeMillis = startTime;
        // A drag-loading status that is already set is kept; otherwise touch chooses between the
        // drag status and the first-load status.
        if (playbackView.getViewStatus() != PlaybackStatus.FLAG_LOADING_BY_DRAG) {
            if (touch) {
                playbackView.setViewStatus(PlaybackStatus.FLAG_LOADING_BY_DRAG);
                fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_LOADING_BY_DRAG);
            } else {
                playbackView.setViewStatus(PlaybackStatus.FLAG_LOADING_FIRST_SUCCESS);
                fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_LOADING_FIRST_SUCCESS);
            }
        }
        playbackView.setBaseTimeAndOffset(startTime, offset); // 初始化进度
        fullPlaybackView.setBaseTimeAndOffset(startTime, offset);
        // This value is only logged. The offset is truncated to whole hours before scaling, so 1.5
        // adds 3,600,000 ms rather than 5,400,000, and the command itself starts from startTime
        // without any offset.
        long startPlayTimeMillis = this.startTimeMillis + (long) offset * 3600000L;
        LogUtils2.debugTagged(logTag, "开始加载视频 startPlayTimeMillis:" + startPlayTimeMillis +
                "  >>>>  " + VideoLineDateUtils.INSTANCE.long2StringTime(startPlayTimeMillis, "yyyy-MM-dd HH:mm:ss"));
        // Play flag 0 at the current speed; LoadVideoTask reads playTimeMillis when it runs, and
        // that field was just set to startTime.
        sendPlaybackCommand(avClient, playSpeed, 0);
        ensureThreadsRunning();
    }

    private void startRecording() {
        // Needs mounted external storage. The counter starts at "00:00" and the record button is
        // disabled for about 2 s. StreamManager is only started later, by the video thread on a
        // key frame while isRecording is true.
        if (ScreenUtils.isExternalStorageMounted()) {
            startRecordTimer();
            recordPath = FilePathUtil.createVideoFilePath(mActivity, deviceId);
            isRecording = true;
            if (playbackView != null) playbackView.setRecordTime("00:00");
            if (fullPlaybackView != null) fullPlaybackView.setRecordTime("00:00");
            startRecordingTimer();
        } else {
            ToastUtil.showCenter(mActivity, mActivity.getResources().getString(R.string.tips_no_sdcard));
        }
    }

    private void takeSnapshot() {
        if (ScreenUtils.isExternalStorageMounted()) {
            // The bitmap copy and file write run off the UI thread.
            new Thread(() -> saveSnapshot()).start();
        } else {
            ToastUtil.showCenter(mActivity, mActivity.getResources().getString(R.string.tips_no_sdcard));
        }
    }

    private void cancelTimers() {
        if (null != pollTimerTask) {
            pollTimerTask.cancel();
            pollTimerTask = null;
        }
        if (null != pollTimer) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Does nothing when not recording, so finish, onPausePlayer and list changes can all call it
     * without checking. Otherwise it finalises through stopMuxer, then deletes the file and shows
     * the failure toast when its reported size is 0 or less.
     */
    private void stopRecording() {
        if (isRecording) {
            isRecording = false;
            playbackView.setStopRecord();
            fullPlaybackView.setStopRecord();
            stopMuxer();
            MediaFileDBUtils.notifyVideoChanged(recordPath);
            cancelRecordingTimer();
            double size = FileSizeUtil.getFileSize(recordPath, 1);
            if (size <= 0) {
                com.blankj.utilcode.util.FileUtils.delete(recordPath);
            }
            ToastUtil.showCenter(mActivity, getString(size > 0 ? R.string.toast_record_ok : R.string.toast_record_fail));
        }
    }

    /**
     * Each view keeps its own selected day, speed, play status and timeline data, so these are
     * copied from the view being hidden to the one being shown.
     */
    private void updateFullScreenViews(boolean fullScreen) {
        if (fullScreen) {
            playbackView.setVisibility(View.GONE);
            fullPlaybackView.setVisibility(View.VISIBLE);
            fullPlaybackView.setSelectYearMonthDay(playbackView.getSelectYearMonthDay());
            fullPlaybackView.setCurSpeed(playbackView.getCurSpeed());
            fullPlaybackView.setVolumeSelected(isVolumeMute());
            fullPlaybackView.setControlsVisibleAnimated(true, !firstLoadFlag, false);
            fullPlaybackView.setPlayStatus(playbackView.getPlayStatus());
            fullPlaybackView.setVideoInfoList(playbackView.getVideoInfoList(), playbackView.getVideoEventList(), dateList, false);
        } else {
            playbackView.setVisibility(View.VISIBLE);
            fullPlaybackView.setVisibility(View.GONE);
            playbackView.setSelectYearMonthDay(fullPlaybackView.getSelectYearMonthDay());
            playbackView.setCurSpeed(fullPlaybackView.getCurSpeed());
            playbackView.setVolumeSelected(isVolumeMute());
            playbackView.setControlsVisibleAnimated(true, !firstLoadFlag, false);
            playbackView.setPlayStatus(fullPlaybackView.getPlayStatus());
            playbackView.setVideoInfoList(fullPlaybackView.getVideoInfoList(), fullPlaybackView.getVideoEventList(), dateList, false);
        }
    }

    /**
     * 加载事件
     */
    private void requestVideoInfo() {
        // reloadEventsPending sends the coming result through the first branch of onEventsLoaded:
        // the list is refreshed with no scroll and no seek.
        reloadEventsPending = true;
        RDTHelper.getInstance().queryVideoInfo();
    }

    private void stopStreams() {
        // avClient -1 makes any loop still running idle. interrupt() on any receiver clears the
        // shared threadRunning flag, so all three loops exit.
        avClient = -1;
        keepReceiving = true;
        videoThread.interrupt();
        ioCtrlThread.interrupt();
        audioThread.interrupt();
        // The loops end now, so the next ensureThreadsRunning submits them again.
        videoThread.queued = ioCtrlThread.queued = audioThread.queued = false;
        threadPool.shutdown();
    }

    // 初始化 SmartRefreshLayout
    private void initRefreshLayout() {
        // Pull-to-refresh on the event list calls onLoadMore, which re-queries the device;
        // load-more paging is turned off. The adapter starts on allVideoEvents, and showEvents
        // later gives it the filtered day list.
        if (refreshLayout != null) {
            refreshLayout.setEnableRefresh(true);
            refreshLayout.setEnableLoadMore(false);
            refreshLayout.setOnRefreshListener(this::onLoadMore);
            LinearLayoutManager manager = new LinearLayoutManager(mActivity);
            manager.setOrientation(RecyclerView.VERTICAL);
            swipeRecyclerView.setLayoutManager(manager);
            swipeRecyclerView.setItemAnimator(new DefaultItemAnimator());
            eventAdapter = new VideoEventAdapter(mActivity, allVideoEvents);
            swipeRecyclerView.setAdapter(eventAdapter);
            eventAdapter.setCommonOnItemClickListener(this::onEventItemClick);
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // A missing intent or extras closes the screen before any field is read. The settings
        // string goes through WatchTimeUtils, whose callback fills timeZoneNumber and
        // settingsJson.
        if (intent == null) {
            ActivityNavigator.close(this);
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            ActivityNavigator.close(this);
            return;
        }
        babyVoicePermission = bundle.getInt("babyVoicePermission");
        permissionStatus = bundle.getInt("permissionStatus");
        deviceId = bundle.getString("deviceId");
        tutkId = bundle.getString("tutkId");
        tutkPassword = bundle.getString("password");
        String settings = bundle.getString("settings");
        WatchTimeUtils.INSTANCE.parseWatchInfo(settings, (timeZone, json) -> onSettingsParsed(timeZone, json));
    }

    //初始化筛选控件
    private void initFilterList() {
        // Horizontal chip row backed by filterTypes itself; tapping a chip removes that type
        // through onFilterItemClick.
        LinearLayoutManager s = new LinearLayoutManager(mActivity);
        s.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterRecyclerView.setLayoutManager(s);
        filterRecyclerView.setItemAnimator(new DefaultItemAnimator());
        filterAdapter = new EventTypeFilterAdapter(mActivity, filterTypes);
        filterRecyclerView.setAdapter(filterAdapter);
        filterAdapter.setCommonOnItemClickListener(this::onFilterItemClick);
        filterRecyclerView.setVisibility(filterTypes.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * 初始化视图
     */
    @Override
    public void initViews() {
        // Expects getTodayDate to give three dash-separated numbers, year first, and both views
        // start on that day; any other shape throws from parseInt or the array index.
        int[] dates = new int[3];
        String[] parts = DateTimeHelper.getTodayDate().split("-");
        dates[0] = Integer.parseInt(parts[0]);
        dates[1] = Integer.parseInt(parts[1]);
        dates[2] = Integer.parseInt(parts[2]);
        playbackView = findViewById(R.id.babypro_playbackView);
        fullPlaybackView = findViewById(R.id.babypro_playbackViewFull);
        playbackView.setCurSpeed(playSpeed);
        fullPlaybackView.setCurSpeed(playSpeed);
        playbackView.setVoicePermission(permissionStatus, babyVoicePermission);//语音权限
        fullPlaybackView.setVoicePermission(permissionStatus, babyVoicePermission);
        playbackView.setSelectYearMonthDay(dates);
        fullPlaybackView.setSelectYearMonthDay(dates);
        playbackView.setOnControlListener(playbackControlListener);
        fullPlaybackView.setOnControlListener(playbackControlListener);
        videoTextureView = findViewById(R.id.video_player);
        playbackView.setOverlayView(videoTextureView);
        fullPlaybackView.setOverlayView(videoTextureView);
        bottomLayout = findViewById(R.id.bottomLayout);
        refreshLayout = findViewById(R.id.smartRefreshLayout);
        swipeRecyclerView = findViewById(R.id.swipeRecyclerView);
        filterRecyclerView = findViewById(R.id.eventFilterRv);
        // Width and height are read in a post so they are measured after layout; read directly
        // here they would still be 0.
        videoTextureView.post(() -> {
            videoWidth = videoTextureView.getWidth();
            videoHeight = videoTextureView.getHeight();
        });
        videoTextureView.setDrawingCacheEnabled(true);
        videoTextureView.setSurfaceTextureListener(surfaceTextureListener);
        initRefreshLayout();
    }

    /**
     * The pre-R path of applyImmersionBar: pads the decor view by the top system-window inset and
     * paints it black, so content starts below the status bar.
     */
    private WindowInsetsCompat applyInsetsPadding(View v, WindowInsetsCompat insets) {
        v.setBackgroundColor(getColor(R.color.basis_black));
        v.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
        return insets;
    }

    private void sendPauseCommand() {
        // Pause is the same command as play with flag 1, sent at the current speed and position.
        sendPlaybackCommand(avClient, playSpeed, 1);
    }

    private void applyVideoScale(int mode) {
        // mode indexes videoScaleOptions, so only 0 and 1 are valid; AspectRatioLayouter resizes
        // the texture view for that mode.
        fullPlaybackView.setVideoScale(videoScaleOptions[mode]);
        AspectRatioLayouter.INSTANCE.adjustLayout(this, videoTextureView, null, mode);
    }

    public final void postVideoData(List<VideoInfo> infoList, List<VideoEvent> eventList) {
        // Moves to the UI thread before onEventsLoaded touches views and lists.
        runOnUiThread(() -> onEventsLoaded(infoList, eventList));
    }

    @Override
    public void onLoadMore(RefreshLayout refreshHandle) {
        // Bound as the pull-to-refresh listener; the result lands in the reload branch of
        // onEventsLoaded.
        requestVideoInfo();
    }

    /**
     * 显示事件或空
     *
     * @param events      事件列表
     * @param scrollToTop 是否滚动到顶部
     */
    public void showEvents(List<VideoEvent> events, boolean scrollToTop) {
        // In both cases the refresh and load-more spinners are finished, so a pull on an empty day
        // still stops spinning.
        if (null == events || events.isEmpty()) {
            showEmptyView();
        } else {
            showPlaybackView();
            eventAdapter.setEvents(events);
            if (scrollToTop) {
                swipeRecyclerView.scrollToPosition(0);
            }
        }
        if (null != refreshLayout) {
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadMore();
        }
    }

    // 录制开始后暂时禁用录制按钮
    public final void startRecordTimer() {
        // The task and timer are created once and reused. stopRecordingTimer cancels and nulls
        // both so the next recording gets new ones, because a cancelled Timer or TimerTask cannot
        // be scheduled again.
        if (null == recordTimerTask) {
            recordTimerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(HANDLER_ON_TIME_COUNT);
                }
            };
        }
        if (null == recordTimer) {
            recordTimer = new Timer();
        }
        recordTimer.schedule(recordTimerTask, 0L, 1000L);
        playbackView.getRecordIv().setClickable(false);
        fullPlaybackView.getRecordIv().setClickable(false);
        playbackView.getRecordIv().setEnabled(false);
        fullPlaybackView.getRecordIv().setEnabled(false);
    }

    public final void ensureThreadsRunning() {
        // Each receiver is submitted only if its queued flag is clear, so repeated connect
        // callbacks or seeks do not start duplicate loops.
        if (keepReceiving) {
            keepReceiving = false;
        }
        if (!videoThread.queued) {
            videoThread.queued = true;
            threadPool.submit(videoThread);
        }
        if (!ioCtrlThread.queued) {
            ioCtrlThread.queued = true;
            threadPool.submit(ioCtrlThread);
        }
        if (!audioThread.queued) {
            audioThread.queued = true;
            threadPool.submit(audioThread);
        }
    }

    public final void startRecordingTimer() {
        // The scheduler and the first post of recordRunnable are created only when none exists,
        // and cancelRecordingTimer drops it, so each recording gets its own; the elapsed count
        // restarts at 0.
        if (null == taskScheduler) {
            taskScheduler = new DelayedTaskScheduler(new Handler());
            taskScheduler.postTask(recordRunnable, 1000L);
        }
        playTimeSeconds = 0L;
    }

    public final void cancelRecordingTimer() {
        if (null != taskScheduler) {
            taskScheduler.removeTask(recordRunnable);
            taskScheduler = null;
        }
        if (playbackView != null) playbackView.setStopRecord();
        if (fullPlaybackView != null) fullPlaybackView.setStopRecord();
    }

    @Override
    public void onResumePlayer() {
    }

    public final void sendPlayCommand() {
        // Resends play (flag 0) at the current speed from playTimeMillis.
        sendPlaybackCommand(avClient, playSpeed, 0);
    }

    public final void sleepMillis(long mills) {
        // Interrupts are caught and logged, so an interrupt during the sleep does not end a loop;
        // only threadRunning does.
        try {
            Thread.sleep(mills);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.babypro_activity_playback;
    }

    @Override
    public void onPostInit() {
        super.onPostInit();
        // initViews (BaseActivity2.initView runs it just before this hook) must run before
        // startPlayback, which sets status on both playback views.
        firstLaunch = false;
        // Playback starts here once the views exist; with firstLaunch cleared, onRestart takes its
        // resume branches on later returns.
        startPlayback(true);
        voiceHelper = new CloudHelper(this);
        voiceHelper.setListener(this);
        initFilterList();
        BabyApplication.getInstance().addActivity(this);
    }

    @Override
    public void applyImmersionBar() {
        super.applyImmersionBar();
        ImmersionBar.with(this).statusBarColor(R.color.basis_black).statusBarDarkFont(false)
                .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets systemInsets = insets.getInsets(WindowInsets.Type.statusBars());
                    v.setBackgroundColor(getColor(R.color.basis_black));
                    v.setPadding(0, systemInsets.top, 0, 0);
                    return insets;
                }
            });
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> applyInsetsPadding(v, insets));
        }
    }

    public void stopRecordingTimer() {
        recordCounter = 0;
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recordTimerTask != null) {
            recordTimerTask.cancel();
            recordTimerTask = null;
        }
        playbackView.getRecordIv().setClickable(true);
        fullPlaybackView.getRecordIv().setClickable(true);
        playbackView.getRecordIv().setEnabled(true);
        fullPlaybackView.getRecordIv().setEnabled(true);
    }

    //加载视频
    public final void startPlayback(boolean firstPlay) {
        // Resets the load state and shows loading on both views; streaming begins only when
        // rdtListener.connect supplies avClient.
        firstLoadFlag = true;
        threadRunning = true;
        keepReceiving = true;
        isLoadingEvents = true;
        playbackView.setViewStatus(PlaybackStatus.FLAG_LOADING);
        fullPlaybackView.setViewStatus(PlaybackStatus.FLAG_LOADING);
        startDeviceConnection(); // 连接成功收到回调再加载视频
    }

    @Override
    public void onLayoutInit() {
        super.onLayoutInit();
        // Prepares values the later steps read: the user id passed to PlaybackDBHelper, the scale
        // labels indexed by the stored scale mode, the worker pool for the receive loops, and the
        // intent values.
        userUid = SpUtils.getString(mActivity, "USERUID");
        videoScaleOptions = new String[]{getString(R.string.baby_fullscreen_scale), "16:9"};
        threadPool = new TaskExecutor(3, 3, 10000L);
        readIntentExtras();
    }

    public final void startDeviceConnection() {
        // The listener is set before initRDT and connect, so the connect and failure callbacks
        // reach this screen. A repeating checkConnectionAlive then runs every minute after an
        // initial one-minute delay.
        RDTHelper.getInstance().setRDTListener(rdtListener);
        RDTHelper.getInstance().initRDT(tutkId, tutkPassword);
        RDTHelper.getInstance().connect();
        // 每1分钟查询一次视频信息
        RDTHelper.getInstance().startExecutorService().scheduleWithFixedDelay(() -> checkConnectionAlive(), 1L, 1L, TimeUnit.MINUTES);
    }

    // 刷新列表 controlTime-毫秒级
    public List<VideoEvent> getEventsForDate(long controlTime) {
        // Sets selectedTimeMillis even when the result is empty. Events are matched by their
        // yyyy-MM-dd string against the picked day, kept only if their type is in filterTypes when
        // any types are chosen, and the kept order is then reversed.
        selectedTimeMillis = controlTime;
        List<VideoEvent> newList = new ArrayList<>();
        String dayTime = VideoLineDateUtils.INSTANCE.long2StringTime(controlTime, "yyyy-MM-dd");
        if (allVideoEvents.isEmpty()) {
            return newList;
        }
        for (VideoEvent event : allVideoEvents) {
            if (!dayTime.equals(VideoLineDateUtils.INSTANCE.long2StringTime(event.getStartTimeMillis(), "yyyy-MM-dd")))
                continue;
            if (filterTypes.isEmpty()) { // 满足当前日的全部事件
                newList.add(event);
            } else {
                if (filterTypes.contains(event.getEventType())) {
                    newList.add(event);
                }
            }
        }
        Collections.reverse(newList);
        return newList;
    }

    @Override
    public void finish() {
        // In full screen, back only rotates to portrait and a second back finishes. finishing is
        // set before super.finish so that onPause runs its full teardown.
        if (isFullScreen) {
            setPortrait();
        } else {
            finishing = true;
            stopRecording();
            super.finish();
        }
    }

    // 解析设备返回的回放文件状态
    public final void handleAvIoCtrlFileStatus(byte[] data) {
        // The first little-endian int is the status and six more are skipped, so data must hold at
        // least 28 bytes; the IoCtrl loop passes its 4096-byte buffer. The cast calls
        // Buffer.clear, which exists with the same signature on every Java level.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).clear();
        int status = buffer.getInt();
        buffer.getInt();
        buffer.getInt();
        buffer.getInt();
        buffer.getInt();
        buffer.getInt();
        buffer.getInt();
        if (status == 0) {
            LogUtils2.debugTagged(logTag, "AVIOCTRLDEFs.FILEFOUND 0");
        } else if (status == 1) {
            ToastUtil.showCenter(mActivity, StringUtils.getString(R.string.file_not_found));
            LogUtils2.debugTagged(logTag, "AVIOCTRLDEFs.FILENOTFOUND 1");
        } else if (status == 2) {
            LogUtils2.debugTagged(logTag, "AVIOCTRLDEFs.ENDOFFILE 2");
        } else if (status == 5) {
            LogUtils2.debugTagged(logTag, "AVIOCTRLDEFs.RECORDING 5");
            // Status 5 shows the recording state now and schedules a re-query 30 s later through
            // HANDLER_ON_VIDEO_QUERY_RETRY.
            handler.sendEmptyMessage(HANDLER_ON_VIDEO_QUERY_RECORD);
            handler.sendEmptyMessageDelayed(HANDLER_ON_VIDEO_QUERY_RETRY, 30000L);
        } else if (status == 3) {
            LogUtils2.debugTagged(logTag, "AVIOCTRLDEFs.READERROR 3");
            handler.sendEmptyMessage(HANDLER_ON_VIDEO_READ_ERROR);
        }
    }

    // 解析视频帧信息，更新帧率与播放时间，返回帧标志
    public final int parseFrameInfo(byte[] frameInfo) {
        // Runs on the video thread for each frame. It reads a little-endian short at offset 6, the
        // rate as an unsigned 16-bit char at 24 and two signed bytes at 18–19, combines them into
        // a frame count and divides by the rate. A count of 250 at 25 fps gives timeOffset 10, so
        // playTimeMillis = startTimeMillis + 10,000. A count or rate of 0 keeps the previous
        // timeOffset. The int at offset 2 is returned, and the caller treats 1 as a key frame.
        ByteBuffer buffer = ByteBuffer.wrap(frameInfo).order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).clear();
        short frameLow = buffer.getShort(6);
        this.avFrameRate = buffer.getChar(24);
        byte[] frameHigh = new byte[2];
        System.arraycopy(frameInfo, 18, frameHigh, 0, 2);
        int frameCount = frameHigh[1] * 8355585 + frameHigh[0] * 32767 + frameLow;
        if (frameCount != 0) {
            int frameRate = this.avFrameRate;
            if (frameRate != 0) {
                timeOffset = frameCount / frameRate;
            }
        }
        playTimeMillis = startTimeMillis + timeOffset * 1000L;
        if (isRecording) {
            handler.sendEmptyMessage(HANDLER_ON_RECORD_FRAME);
        }
        return buffer.getInt(2);
    }

    public final boolean isVoiceAllowed() {
        // True when either value is 0; gates the mute button, audio playback and audio in
        // recordings.
        return permissionStatus == 0 || babyVoicePermission == 0;
    }

    public void onFullScreenStateChanged() {
    }

    @Override
    public void onPausePlayer() {
        // Each background pause sends a pause command, ends any recording and releases audio; the
        // stream teardown is skipped when this is the second call since the last onRestart.
        resumeCount++;
        sendPauseCommand();
        pausedInBackground = true;
        stopRecording();
        if (resumeCount != 2) {
            stopStreams();
        }
        AudioPlayer.release();
    }

    public final void checkConnectionAlive() {
        // Runs every minute on RDTHelper's executor and re-queries only while the screen is in the
        // foreground and the loops run.
        if (!pausedInBackground && threadRunning) {
            requestVideoInfo();
        }
    }

    //点击事件列表项
    public final void onEventItemClick(View itemView, int position, Object o) {
        if (isRecording) {
            stopRecording();
        }
        VideoEvent event = (VideoEvent) o;
        // Seeks to the event's start time, passing the event's time-zone number as the hour
        // offset, which seekAndPlay only logs.
        seekAndPlay(event.getStartTimeMillis(), event.getTimeZoneNumber(), false);
        ToastUtil.showTop(mActivity, StringUtils.getString(R.string.baby_playback_select_tips));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait restores the size captured in initViews; landscape applies the saved scale
        // mode. isFullScreen follows the actual orientation, and FRAME_RENDERED uses it to pick
        // which view's timeline to move.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏
            isFullScreen = false;
            updateFullScreenViews(false);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) videoTextureView.getLayoutParams();
            layoutParams.height = videoHeight;
            layoutParams.width = videoWidth;
            videoTextureView.setLayoutParams(layoutParams);
        } else {
            isFullScreen = true;
            updateFullScreenViews(true);
            applyVideoScale(MMKV.defaultMMKV().decodeInt("ReviewVideoScale", 0));
        }
        applyImmersionBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the device link on destroy; stream teardown already happened in onPause when
        // finishing.
        RDTHelper.getInstance().closeRDT();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // Audio and the decoder stop on every pause; the rest of the teardown runs only when the
        // screen is finishing.
        AudioPlayer.release();
        MediaCodecDecoder.getInstance().stop();
        if (finishing) {
            //回放结束设置播放速度为1
            sendPlaybackCommand(avClient, 1, 1);
            cancelTimers();
            stopRecordingTimer();
            // Removing all handler messages drops queued status and frame updates, so nothing
            // touches the views after teardown.
            handler.removeCallbacksAndMessages(null);
            if (playbackView != null) playbackView.dismissPanels();
            if (fullPlaybackView != null) fullPlaybackView.dismissPanels();
            firstLoadFlag = false;
            threadRunning = false;
            if (voiceHelper != null) voiceHelper.release();
            // Releases the SurfaceTexture that onSurfaceTextureDestroyed left to the app by
            // returning false.
            videoTextureView.getSurfaceTexture().release();
            videoTextureView.setSurfaceTextureListener(null);
            stopStreams();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // After a background pause, loading restarts and then pauses after the first frame, unless
        // a seek was active. If there was no background pause and playback had a position while
        // seeking, it seeks there again; with no position yet it loads from scratch. While
        // firstLaunch is true both branches are skipped.
        resumeCount = 0;
        if (pausedInBackground) {
            /* 从后台到前台 */
            pausedInBackground = false;
            if (!isSeekingFlag) {
                needResume = true;
            }
            startPlayback(false);
        } else if (!firstLaunch) {
            if (playTimeMillis > 0L) {
                if (isSeekingFlag) {
                    seekAndPlay(playTimeMillis, 0.0F, true);
                }
            } else {
                startPlayback(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    public final Unit onSettingsParsed(Integer timeZone, String json) {
        // Callback of parseWatchInfo; it returns kotlin Unit because the callback type requires
        // it.
        timeZoneNumber = timeZone;
        settingsJson = json;
        return Unit.INSTANCE;
    }

    public final void onFilterItemClick(View itemView, int position, Object o) {
        // position is the chip's adapter index, which matches filterTypes because the adapter is
        // built on that same list.
        filterTypes.remove(position);
        videoEvents = getEventsForDate(selectedTimeMillis);
        showEvents(videoEvents, true);
        filterAdapter.setFilterTypes(filterTypes); // 刷新筛选
        filterRecyclerView.setVisibility(!filterTypes.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public final void onEventsLoaded(List<VideoInfo> infoList, List<VideoEvent> eventList) {
        // A pull-to-refresh or the minute check just refreshes the list. An active seek re-seeks
        // to the current position, except while recording, when the list is only refreshed and
        // scrolled. A background return re-seeks, and every other case refreshes and scrolls to
        // the top.
        if (reloadEventsPending) {
            updateEventList(infoList, eventList, false);
            reloadEventsPending = false;
        } else if (playTimeMillis > 0L && isSeekingFlag) {
            if (!isRecording) {
                updateEventList(infoList, eventList, false);
                seekAndPlay(playTimeMillis, 0.0F, true);
            } else {
                updateEventList(infoList, eventList, true);
            }
        } else if (needResume) {
            updateEventList(infoList, eventList, false);
            seekAndPlay(playTimeMillis, 0.0F, true);
        } else {
            updateEventList(infoList, eventList, true);
        }
    }

    public final void saveSnapshot() {
        // Runs on a worker thread started by takeSnapshot. The texture view is copied at 1920×1080
        // whatever its on-screen size; a null bitmap shows the failure toast.
        snapshotPath = FilePathUtil.createPhotoFilePath(mActivity, deviceId);
        Bitmap bitmap = videoTextureView.getBitmap(1920, 1080);
        if (bitmap != null) {
            MediaFileNameHelper.saveBitmap(bitmap, snapshotPath);
            ToastUtil.showCenter(mActivity, mActivity.getResources().getString(R.string.toast_snapshot_ok));
            MediaFileDBUtils.notifyImageChanged(snapshotPath);
        } else {
            ToastUtil.showCenter(mActivity, mActivity.getResources().getString(R.string.tips_snapshot_failed));
        }
    }

    @Override
    public void onStopPlayer() {
    }

    public final void pausePlayback() {
        // Clearing isSeekingFlag stops onRestart and onEventsLoaded from seeking again after an
        // explicit pause.
        isSeekingFlag = false;
        sendPauseCommand();
    }

    public final void stopMuxer() {
        // Stops the recorder and resets timeOffset to 0.
        StreamManager.getInstance().stop();
        timeOffset = 0;
    }

    /**
     * 发送回放控制指令
     *
     * @param avIndex 连接索引
     * @param speed   播放速度
     * @param command 0 播放，1 暂停
     */
    public final void sendPlaybackCommand(int avIndex, int speed, int command) {
        // Runs the send on a new executor and waits at most one second, so the caller, often the
        // UI thread, blocks for up to that long; a timeout or failure is only logged. shutdown()
        // does not stop a task that is still retrying; that task runs on to its end.
        ExecutorService exec = Executors.newCachedThreadPool();
        Future<Integer> future = exec.submit(new LoadVideoTask(avIndex, speed, command));
        try {
            int ret = future.get(1L, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exec.shutdown();
        }
    }

    /**
     * 更新事件列表数据
     *
     * @param infoList    视频日历
     * @param eventList   视频事件
     * @param scrollToTop 是否滚动到顶部
     */
    public final void updateEventList(List<VideoInfo> infoList, List<VideoEvent> eventList, boolean scrollToTop) {
        // An empty event list shows the empty view and keeps the previous allVideoEvents.
        // Otherwise the day comes from the view's selected year, month and day with today's time
        // of day. The view's month is 1-based and Calendar's is 0-based, so a view month of 3 is
        // set as 2.
        if (null == eventList || eventList.isEmpty()) {
            showEmptyView();
        } else {
            allVideoEvents.clear();
            allVideoEvents.addAll(eventList);
            int[] ymd = playbackView.getSelectYearMonthDay();
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(System.currentTimeMillis()));
            cal.set(Calendar.YEAR, ymd[0]);
            cal.set(Calendar.MONTH, ymd[1] - 1);
            cal.set(Calendar.DAY_OF_MONTH, ymd[2]);
            videoEvents = getEventsForDate(cal.getTimeInMillis());
            showEvents(videoEvents, scrollToTop);
            filterAdapter.setFilterTypes(filterTypes);
            filterRecyclerView.setVisibility(filterTypes.isEmpty() ? View.GONE : View.VISIBLE);
        }
        // allVideoInfos keeps the last non-null list, while the timeline receives infoList as
        // given, even when it is null.
        if (null != infoList) {
            allVideoInfos.clear();
            allVideoInfos.addAll(infoList);
        }
        if (isFullScreen) {
            fullPlaybackView.setVideoInfoList(infoList, allVideoEvents, dateList, scrollToTop);
        } else {
            playbackView.setVideoInfoList(infoList, allVideoEvents, dateList, scrollToTop);
        }
    }

    @Override
    public void onVolumeStateChanged(boolean voiceEnabled, int volume) {
        // When voice is not allowed the first check returns early, so neither view is updated.
        if (playbackView != null) {
            if (!isVoiceAllowed()) return;
            playbackView.setVolumeSelected(isVolumeMute());
        }
        if (fullPlaybackView != null) {
            if (!isVoiceAllowed()) return;
            fullPlaybackView.setVolumeSelected(isVolumeMute());
        }
    }

    /**
     * Reads video frames, decodes them onto videoSurface and, while recording, feeds them to
     * StreamManager. It runs on a threadPool worker; its interrupt() override stops it by clearing
     * threadRunning.
     */
    public class VideoReceiveThread extends Thread {
        /**
         * Receive buffer passed to avRecvFrameData2 as the frame limit; the 32-byte frame-info
         * array covers the header fields parseFrameInfo reads, up to offset 25.
         */
        public int frameBufferSize = 0x3F4800;
        public int frameInfoSize = 32;
        public int[] sizeOut = new int[1];
        public int[] frameInfoSizeOut = new int[1];
        public int[] seqOut = new int[1];
        public int[] timeOut = new int[1];
        public byte[] byFrameInfo = null;
        public byte[] videoBuffer = null;
        public int index = 0;
        private volatile boolean queued = false;

        @Override
        public void interrupt() {
            super.interrupt();
            threadRunning = false;
        }

        @Override
        public void run() {
            threadRunning = true;
            // The buffers and the NAL parser state are reset on each run, so a resubmitted loop
            // starts clean.
            videoBuffer = new byte[frameBufferSize];
            byFrameInfo = new byte[frameInfoSize];
            NalUnitParser.reset();
            while (threadRunning) {
                if (avClient < 0) {
                    sleepMillis(10L);
                    continue;
                }
                if (pausedInBackground) {
                    sleepMillis(20L);
                    continue;
                }
                // A negative result loops again at once with no sleep. A non-negative one is the
                // frame length, and the frame is copied into an array of that exact size because
                // the decoder and recorder take whole arrays.
                index = AVAPIs.avRecvFrameData2(avClient, videoBuffer, frameBufferSize, sizeOut, frameInfoSizeOut, byFrameInfo, frameInfoSize, seqOut, timeOut);
                if (index < 0) {
                    continue;
                }
                byte[] realBuffer = new byte[index];
                System.arraycopy(videoBuffer, 0, realBuffer, 0, index);
                // Decoding waits until a VPS has been seen and the surface is valid; until then
                // frames are dropped with a 20 ms sleep. Each new VPS rebuilds the shared decoder
                // format at 1920×1080.
                if (NalUnitParser.extractVps(realBuffer)) {
                    VideoFormatHelper.format = VideoFormatHelper.createFormat(1920, 1080, false);
                }
                if (videoSurface != null && videoSurface.isValid() && NalUnitParser.vpsData != null) {
                    handler.sendEmptyMessage(HANDLER_ON_VIDEO_FRAME);
                    // parseFrameInfo also updates playTimeMillis for the timeline before the frame
                    // is decoded.
                    boolean keyFrame = parseFrameInfo(byFrameInfo) == 1;
                    if (!paused) {  // 播放中
                        MediaCodecDecoder.getInstance().start(VideoFormatHelper.format, videoSurface, false);
                    }
                    MediaCodecDecoder.getInstance().decodeFrame(realBuffer);
                    // 录制
                    if (isRecording) {
                        // While recording, StreamManager.start is called on key frames, with audio
                        // requested only at speed 1 and with voice allowed; frames that arrive
                        // before the first key frame still go to addVideoFrame.
                        if (keyFrame) {
                            StreamManager.getInstance().start(recordPath, isVoiceAllowed() && playSpeed == 1);
                        }
                        StreamManager.getInstance().addVideoFrame(realBuffer, avFrameRate, false);
                        continue;
                    }
                    // When isRecording is false but StreamManager is still started, frames keep
                    // going to it with the last flag set to true.
                    if (StreamManager.getInstance().isStarted()) {
                        StreamManager.getInstance().addVideoFrame(realBuffer, avFrameRate, true);
                    }
                    continue;
                }
                sleepMillis(20L);
            }
            NalUnitParser.reset();
        }
    }

    /**
     * Polls IO-control replies with a 300 ms timeout into a new 4096-byte array on each pass and
     * dispatches by command type.
     */
    public class IoCtrlReceiveThread extends Thread {
        public final int[] cmdType = new int[1];
        private volatile boolean queued = false;

        @Override
        public void interrupt() {
            super.interrupt();
            threadRunning = false;
        }

        @Override
        public void run() {
            threadRunning = true;
            while (threadRunning) {
                if (avClient < 0) {
                    sleepMillis(10L);
                    continue;
                }
                if (pausedInBackground) {
                    sleepMillis(20L);
                    continue;
                }
                byte[] data = new byte[4096];
                int ret = AVAPIs.avRecvIOCtrl(avClient, cmdType, data, 4096, 300);
                LogUtils2.debug("RecIOCtrl-->" + ret + "初始返回指令:" + cmdType[0]);
                if (ret < 0) {
                    continue;
                }
                // 回放文件状态
                if (cmdType[0] == 61442) {
                    handleAvIoCtrlFileStatus(data);
                }
                // 设备信息
                if (cmdType[0] == 801) {
                    LogUtils2.debug("RecIOCtrl-->" + ret + "初始返回指令字符串:");
                    // The reply body is decoded as UTF-8 JSON of exactly ret bytes. An SD_STATE of
                    // "1" posts the no-SD-card message, after which handleMessage drops every
                    // later message.
                    SimcamDeviceInfoFromTutk info = new Gson().fromJson(new String(data, 0, ret, StandardCharsets.UTF_8), SimcamDeviceInfoFromTutk.class);
                    if (info != null && "1".equals(info.getSD_STATE())) {
                        handler.sendEmptyMessage(HANDLER_ON_VIDEO_NO_SD_CARD);
                    }
                }
                if (cmdType[0] == 770) {
                    LogUtils2.debugTagged(ioCtrlTag, "RecIOCtrl-->" + ret + "返回指令:" + cmdType[0]);
                }
            }
        }
    }

    /**
     * Receives audio into a 1280-byte buffer, decodes it into a PCM buffer twice the input length
     * and plays it at 16 kHz mono 16-bit. While recording at speed 1, it also passes the PCM
     * through AudioCodec into StreamManager.
     */
    public class AudioReceiveThread extends Thread {
        private volatile boolean queued = false;

        @Override
        public void interrupt() {
            super.interrupt();
            threadRunning = false;
        }

        @Override
        public void run() {
            byte[] dataOut = new byte[1280];
            byte[] byFrameInfo = new byte[32];
            int[] frameId = new int[1];
            threadRunning = true;
            LogUtils2.debugTagged(ioCtrlTag, "start avRecAudioData");
            while (threadRunning) {
                if (avClient < 0) {
                    sleepMillis(10L);
                    continue;
                }
                if (pausedInBackground) {
                    sleepMillis(20L);
                    continue;
                }
                AudioPlayer.init(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                int length = AVAPIs.avRecvAudioData(avClient, dataOut, 1280, byFrameInfo, 32, frameId);
                if (length < 0) {
                    continue;
                }
                byte[] rawData = new byte[length];
                System.arraycopy(dataOut, 0, rawData, 0, length);
                int pcmSize = length * 2;
                byte[] newpcm = new byte[pcmSize];
                int newLen = AudioDecoder.decode(rawData, 0, length, newpcm);
                // At speeds other than 1, a zero-filled buffer is written for the same length, so
                // the player receives silence. At speed 1, real PCM is played only when voice is
                // allowed.
                if (playSpeed != 1) {
                    AudioPlayer.write(new byte[pcmSize], 0, newLen);
                } else if (isVoiceAllowed()) { //设备端允许播放音频
                    AudioPlayer.write(newpcm, 0, newLen);
                }
                if (isRecording && isVoiceAllowed() && playSpeed == 1) {
                    AudioCodec.getInstance().setFormat(VideoFormatHelper.DEFAULT_FORMAT);
                    if (StreamManager.getInstance().isStarted()) {
                        AudioCodec.getInstance().process(newpcm, frame -> StreamManager.getInstance().addAudioFrame(frame));
                    }
                }
            }
            // The codec and player are released when the loop exits, which happens once
            // threadRunning is cleared.
            AudioCodec.getInstance().release();
            AudioPlayer.release();
        }
    }

    /**
     * One play/pause request, built by sendPlaybackCommand for each call and run on its own
     * executor.
     */
    public class LoadVideoTask implements Callable<Integer> {
        public final int avIndex;
        public final int speed;
        public final int command;

        public LoadVideoTask(int avIndex, int speed, int command) {
            this.avIndex = avIndex;
            this.speed = speed;
            this.command = command;
        }

        @Override
        public Integer call() {
            // playTimeMillis is read when the task runs, so the command carries the latest play
            // position in whole seconds as a decimal string, plus the speed and the 0/1 play/pause
            // flag.
            byte[] bytes = CameraCommands.buildCommand((byte) 2,
                    String.valueOf(playTimeMillis / 1000L),
                    (byte) 0,
                    (byte) speed,
                    (byte) command);
            int ret = AVAPIs.avSendIOCtrl(avIndex, 61441, bytes, bytes.length);
            // -20015 posts the disconnected status and returns -1 at once. -20021 is retried in a
            // tight loop for up to 2000 ms. Every other result, including a retry that still
            // fails, returns 0.
            if (ret == -20015) {
                handler.sendEmptyMessage(HANDLER_ON_VIDEO_DISCONNECT);
                return -1;
            }
            long start = System.currentTimeMillis();
            while (ret == -20021 && System.currentTimeMillis() - start <= 2000L) {
                ret = AVAPIs.avSendIOCtrl(avIndex, 61441, bytes, bytes.length);
                LogUtils2.debugTagged(logTag, "开始加载视频 -20021  ret = " + ret);
            }
            return 0;
        }
    }
}
