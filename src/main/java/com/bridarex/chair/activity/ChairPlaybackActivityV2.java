/*
 * Plays back a device's recorded clips for a chosen date over a streaming session, and can take
 * snapshots and record the playing stream to a local file. initData picks up the shared camera and
 * StreamClient and schedules a heartbeat and an online check. It then calls loadRecordInfo, which
 * asks the server for keep-alive before connectSession opens channel 0. The callbacks in
 * frameCallback hand frame, control and session data to uiHandler as Messages, so messageHandler
 * applies status, progress and recording-time changes on the main looper. A device JSON reply
 * containing WIFI_SSID triggers requestRecordPoints, then requestRecords, and the result builds
 * one ChairPlaybackFragment page per record. onDestroy stops recording, releases the session,
 * shuts the scheduler and clears the shared pair on a background thread.
 */
package com.bridarex.chair.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.FileSizeUtil;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.ViewAnimUtils;
import com.bridarex.baselib.widget.MumLoadingView;
import com.bridarex.chair.R;
import com.bridarex.chair.base.ChairApplication;
import com.bridarex.chair.bean.ChairConnectTutkBean;
import com.bridarex.chair.bean.ChairPlaybackPointBean;
import com.bridarex.chair.bean.ChairPlaybackVideoBean;
import com.bridarex.chair.bean.ChairResolutionBean;
import com.bridarex.chair.widget.playback.PlaybackStatus;
import com.bridarex.decoding.floatWindow.FloatWindowReceiver;
import com.bridarex.simtutk.widget.SVideoMonitor;
import com.tutk.IOTC.IOTCAPIs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

import app.chair.adapter.FragmentPageAdapter;
import app.chair.adapter.PlaybackPointAdapter;
import app.chair.DeviceApi;
import command.CameraCommands;
import app.config.ServerConfig;
import chair.playback.ui.PlaybackCallback;
import chair.playback.ui.PlaybackViewController;
import app.reminder.AutoFlag;
import app.reminder.ShowFlag;
import ui.playback.ChairPlaybackFragment;
import com.tutk.utils.LogUtils;
import app.permission.PermissionHelper;
import app.camera.stream.CameraDataCallback;
import app.camera.stream.PlaybackListener;
import app.camera.stream.StreamClient;
import org.greenrobot.eventbus.EventBus;

/**
 * 椅子设备回看Activity V2
 */
public class ChairPlaybackActivityV2 extends BaseActivity2 {

    private final String TAG = getClass().getSimpleName();
    /**
     * Device descriptor. It is taken from ChairApplication first, and from the launching intent's
     * "camera" extra only when the application holds none. Snapshot and recording file names are
     * built from its nickname.
     */
    private MyCamera camera;
    /**
     * Streaming client shared through ChairApplication. Every command, snapshot and local
     * recording on this screen goes through its channel 0.
     */
    private StreamClient session;
    /**
     * Starts true. The first WIFI_SSID reply whose SD_STATE is not "1" clears it and runs
     * requestRecordPoints, so later replies do not refetch. receiveSessionInfo code 2 sets it back
     * to true. While it is false, checkOnline sends CHECK_ONLINE on every 60-second tick.
     */
    private boolean isOnline = true;
    /**
     * Path of the recording in progress. It is set when recording starts and read again on stop to
     * measure the file, or to delete it when it is empty.
     */
    private String recordFilePath;
    /**
     * Set by startPlayback. Message 514 clears it at the first I-frame and calls stopPlayback on
     * the fragment, so that happens once per startPlayback.
     */
    private boolean isPlaybackStarted = false;
    /**
     * Recomputed on every message 514 as frame number >= total frames. While it is true, the
     * record button does nothing.
     */
    private boolean reachedEnd = false;
    /**
     * A single-thread scheduler, so the heartbeat and online-check tasks run one after another,
     * never at the same time. It is shut down by cleanup or onDestroy, whichever runs first; both
     * check isShutdown before calling shutdown.
     */
    private final ScheduledExecutorService sch = Executors.newSingleThreadScheduledExecutor();
    /**
     * The camera's nickname, used as the device id in both server requests. Both requests return
     * without calling the server when it is empty.
     */
    private String deviceId;

    /**
     * Starts at 1. startPlayback sets 1 and startRecording sets 2. The record button and
     * stopRecording treat 1 and 3 the same way, and 2 differently.
     */
    private int playMode = 1;
    private volatile boolean sessionActive = false;
    /**
     * Set in onBackPressed so that a late message 1 no longer switches the status to no records
     * while the screen is closing.
     */
    private boolean isExiting = false;
    /**
     * True from connectSession until releaseSession. The 5-second heartbeat sends only while it is
     * set.
     */
    private boolean isStreaming = false;
    /**
     * One flag per record, rebuilt in showRecords and handed to PlaybackPointAdapter. It stays
     * index-aligned with records and pages.
     */
    private final List<Boolean> pointSelections = new ArrayList<>();
    private String userUid;

    // UI控件
    private RelativeLayout titleLayout;
    private LinearLayout rightControlLayout;
    private RelativeLayout recordingLayout;
    private View recordPointView;
    private TextView recordTimeText;
    private ImageView pictureButton;
    private ImageView videoRecordButton;
    private ConstraintLayout rootLayout;
    private ConstraintLayout playerLayout;
    private MumLoadingView loadingView;
    private PlaybackViewController statusController;
    private ConstraintLayout bottomMenu; // 竖屏的底部菜单
    private ConstraintLayout smallScreenMenu; //小屏的底部菜单
    private View bottomFillView; //底部填充布局
    private RecyclerView pointRecycler;
    private PlaybackPointAdapter pointAdapter;
    /**
     * Seek bar for the current clip. updateProgress sets its max and progress. Releasing the thumb
     * seeks the active fragment.
     */
    private SeekBar progressBar;
    /**
     * Vertical pager holding one ChairPlaybackFragment per record. Its page-change callback runs
     * selectPage.
     */
    private ViewPager2 playbackPager;
    private FragmentPageAdapter pagerAdapter;
    /**
     * Fragment of the selected page. It is null until selectPage runs on a non-empty list, and
     * most callers check it for null before use.
     */
    private ChairPlaybackFragment playbackFragment;
    private int currentIndex;
    /**
     * Parsed from a message 770 reply that names either main resolution key. It stays null until
     * such a reply arrives, and both layout methods skip resizing while it is null.
     */
    private ChairResolutionBean resolution;
    /**
     * The selected day's records, replaced by showRecords. Positions in this list match positions
     * in pages and pointSelections.
     */
    private List<ChairPlaybackVideoBean.RecordsBean> records = new ArrayList<>();
    private final List<Fragment> pages = new ArrayList<>();
    private ActivityResultLauncher<Intent> activityLauncher;
    /**
     * Holds "picture" or "videoRecord". The button click sets it before the storage request,
     * because the permission result arrives later through a callback; both result paths dispatch
     * on it.
     */
    private String pendingAction; // 待执行操作
    /**
     * True while a local recording runs. Only toggleRecording changes it. Pause, back, destroy, a
     * page change and reaching the clip end all check it in order to stop the recording.
     */
    private boolean isRecording;
    /**
     * Index of the page the pager last settled on. onPageScrolled compares against it to tell
     * forward scrolling from backward scrolling.
     */
    private int beforeScrollPosition;

    /**
     * Closes any floating window first, then passes the camera as a parcelable extra. initData
     * falls back to that extra only when ChairApplication holds no camera.
     */
    public static void start(Context context, MyCamera camera) {
        FloatWindowReceiver.getInstance().closeWindow();
        Bundle bundle = new Bundle();
        bundle.putParcelable("camera", camera);
        ActivityNavigator.startActivity(context, ChairPlaybackActivityV2.class, bundle);
    }

    @Override
    public int getLayoutId() {
        return R.layout.chair_activity_playback_v2;
    }

    /**
     * Resolves the camera and session and starts the heartbeat (first after 1 s, then every 5 s)
     * and the online check (first after 1 s, then every 60 s). Both tasks run on the sch thread.
     * loadRecordInfo uses statusController, so initView must already have created it.
     */
    @Override
    public void initData() {
        super.initData();

        // 初始化基本信息
        userUid = SpUtils.getString(this, "USERUID");

        // 启用SDK日志
        StreamClient.setDebugLog(true, "");
        LogUtils.setDebugMode(true);

        // 获取设备信息
        Bundle extras = getIntent().getExtras();
        // The application-wide camera wins; the intent extras are read only when it is null.
        camera = ChairApplication.getCamera();
        if (camera == null) {
            camera = extras.getParcelable("camera");
        }

        // 获取流客户端
        session = ChairApplication.getSession();
        if (session == null) {
            // A new client is created only when none is shared. Either way the pair is stored
            // back, so the shared state and this screen hold the same objects until teardown
            // clears them.
            session = new StreamClient();
        }
        ChairApplication.setSessionAndCamera(session, camera);
        // deviceId is derived from the nickname, so an empty nickname disables both record
        // requests.
        deviceId = camera.getDeviceNickname();

        // 定时发送心跳
        sch.scheduleAtFixedRate(this::sendHeartbeat, 1, 5, TimeUnit.SECONDS);

        // 检查在线状态
        sch.scheduleAtFixedRate(this::checkOnline, 1, 60, TimeUnit.SECONDS);

        // 加载录像信息
        loadRecordInfo();
    }

    /**
     * Black status bar with light icons, and the navigation bar tinted to the seek-bar background
     * colour.
     */
    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        // 沉浸式状态栏

        com.gyf.immersionbar.ImmersionBar.with(this)
                .statusBarColor(R.color.basis_black)
                .statusBarDarkFont(false)
                .navigationBarColor(R.color.chair_playback_seekbar_bg)
                .navigationBarDarkIcon(false)
                .init();
    }

    /**
     * registerForActivityResult must be called before the activity reaches STARTED, so this setup
     * must run while the activity is being created. The other views are looked up here before any
     * listener that uses them can fire.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initView() {
        super.initView();

        // 初始化权限请求
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onPermissionResult);

        // 初始化视图
        titleLayout = (RelativeLayout) findViewById(R.id.titleLayout);
        LinearLayout titleCalendarLayout = (LinearLayout) findViewById(R.id.title_layout_calendar);
        ImageView titleCalendarArrow = (ImageView) findViewById(R.id.title_iv_calendar_arrow);
        TextView titleCalendarText = (TextView) findViewById(R.id.title_tv_calendar);

        // Adds a top margin equal to the status bar height to the title bar.
        BarUtils.addMarginTopEqualStatusBarHeight(titleLayout);

        rightControlLayout = (LinearLayout) findViewById(R.id.videoRightControlLayout);
        recordingLayout = (RelativeLayout) findViewById(R.id.rlayout_reconding);
        recordPointView = findViewById(R.id.record_point);
        recordTimeText = (TextView) findViewById(R.id.tv_record_time);
        pictureButton = (ImageView) findViewById(R.id.bt_picture);
        videoRecordButton = (ImageView) findViewById(R.id.bt_videoRecord);
        rootLayout = (ConstraintLayout) findViewById(R.id.root_cl);
        playerLayout = (ConstraintLayout) findViewById(R.id.videoPlayerCl);

        loadingView = (MumLoadingView) findViewById(R.id.mumLodingView);
        playbackPager = (ViewPager2) findViewById(R.id.playbackRv);
        pointRecycler = (RecyclerView) findViewById(R.id.pointRv);
        // Both helpers must run before showRecords, which puts new adapters on these two views.
        initPointRecycler();
        initPlaybackPager();
        // 控制条设置
        RelativeLayout progressBarParent = (RelativeLayout) findViewById(R.id.video_progress_bar_parent);
        // 控制条，加大SeekBar可触摸区域，用于移动
        progressBarParent.setOnTouchListener(new View.OnTouchListener() {
            // Accepts touches up to 200 px above or below the seek bar's hit rect, within its left
            // and right edges. It forwards a copy with x made relative to the bar and y pinned to
            // the bar's vertical centre. Example: a rect with top 1000, bottom 1040 and left 40
            // accepts a touch at (240, 850) and forwards it as (200, 1020).
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Rect seekRect = new Rect();
                progressBar.getHitRect(seekRect);
                // A touch outside the widened band returns false, so the parent layout does not
                // consume it.
                if (event.getY() < (seekRect.top - 200) || event.getY() > (seekRect.bottom + 200)
                        || event.getX() < seekRect.left || event.getX() > seekRect.right)
                    return false;
                // 根据touch事件动态设置SeekBar的progress
                MotionEvent event2 = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                        event.getAction(), event.getX() - seekRect.left, seekRect.top
                                + seekRect.height() / 2f, event.getMetaState()
                );

                return progressBar.onTouchEvent(event2);
            }
        });

        // The touch listener above reads this field lazily, so it only needs to be assigned before
        // the first touch arrives.
        progressBar = (SeekBar) findViewById(R.id.video_progress_bar);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Seeking happens once, on release, using the final progress rather than every
            // intermediate value.
            public void onStopTrackingTouch(SeekBar seekBar) {//停止拖动
                //定位
                if (playbackFragment != null) {
                    playbackFragment.seekTo(seekBar.getProgress());
                }
            }

            // Called when a drag begins, so the fragment is marked as not playing during the drag.
            public void onStartTrackingTouch(SeekBar seekBar) {//开始拖动
                if (playbackFragment != null) {
                    playbackFragment.markNotPlaying();
                }
            }

            // Passes fromUser through, so the fragment receives both user drags and the
            // programmatic changes made by updateProgress.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {//拖动中
                if (playbackFragment != null) {
                    playbackFragment.setPlayPosition(progress, fromUser);
                }
            }
        });
        bottomFillView = findViewById(R.id.bottom_fill_view);
        bottomMenu = (ConstraintLayout) findViewById(R.id.bottom_player_menu);
        smallScreenMenu = (ConstraintLayout) findViewById(R.id.bottom_player_menu_small_screen);


        // 加载状态
        RelativeLayout proLoadingLayout = (RelativeLayout) findViewById(R.id.proLoadingLayout);
        ConstraintLayout viewstatusLayout = (ConstraintLayout) findViewById(R.id.viewStatusLayout);
        // The date arrives as {year, month, day} and is built into year-MM-dd with zero padding.
        // For example, month 3 and day 9 become "03" and "09".
        statusController = new PlaybackViewController(this, this, new PlaybackCallback() {
            @Override
            public void onDateSelected(int[] date) {
                StringBuilder sb = new StringBuilder();
                sb.append(date[0])
                        .append("-");
                if (date[1] < 10) {
                    sb.append(0);
                }
                sb.append(date[1])
                        .append("-");
                if (date[2] < 10) {
                    sb.append(0);
                }
                sb.append(date[2]);
                String time = sb.toString();
                // showLoading is true, so the spinner shows and the status is forced to successful
                // while the request runs.
                requestRecords(time, true);
            }

            @Override
            public void onReconnectClick() {
                // A retry starts again from the keep-alive check, not from the stream connection.
                loadRecordInfo();
            }
        });
        // The controller receives the title, menu and status views, which it then shows and hides
        // by status.
        statusController.initDatePicker(titleLayout, titleCalendarLayout, titleCalendarArrow, titleCalendarText);
        statusController.initItemViews(progressBarParent, bottomMenu, smallScreenMenu);
        statusController.initLoadingViews(proLoadingLayout, viewstatusLayout);
        // 点击事件
        setClickViews(R.id.title_iv_back, R.id.title_layout_calendar, R.id.bt_picture, R.id.bt_videoRecord);
    }

    @Override
    public void onLayoutInit() {
    }

    /**
     * The record button is ignored in mode 2 and once playback has reached the last frame. The
     * snapshot button has no guard and always goes to the storage request.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.title_iv_back) {
            onBackPressed();
        } else if (view.getId() == R.id.title_layout_calendar) {
            statusController.loadRecords();
        } else if (view.getId() == R.id.bt_picture) {
            // The action is stored first because the storage permission result is handled later by
            // a callback.
            pendingAction = "picture";
            requestPermission();
        } else if (view.getId() == R.id.bt_videoRecord) {
            if ((playMode == 1 || playMode == 3) && !reachedEnd) {
                pendingAction = "videoRecord";
                requestPermission();
            }
        }
    }

    /**
     * Shows loading and asks the server for keep-alive. Status 1 opens the stream; any other
     * status shows offline. The record list is not fetched here: it follows from a device reply
     * handled by message 770.
     */
    private void loadRecordInfo() {
        statusController.setStatus(PlaybackStatus.FLAG_LOADING);
        DeviceApi.sendKeepAlive(mActivity, deviceId, status -> {
            if (1 == status) {
                // 启动流播放
                connectSession();
            } else {
                statusController.setStatus(PlaybackStatus.FLAG_OFFLINE);
            }
        });
    }

    /**
     * Ready means a valid session with channel 0 connected; this screen uses only channel 0.
     */
    private boolean isSessionReady(StreamClient session) {
        return session != null && session.isSessionValid() && session.isChannelConnected(0);
    }

    /**
     * Returns early without a camera or session. The listener is added before connect, so
     * callbacks raised during connect reach frameCallback. The stream, display and audio are then
     * started on channel 0, with all flags false.
     */
    private void connectSession() {
        if (camera == null||session==null) return;
        sessionActive = true;
        // Sets a 30-second session-alive timeout before the connection is opened.
        IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);

        session.addStatusListener(frameCallback);
        session.connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
        session.startStream(0);
        session.startShow(0, false, false, false);
        session.startSoundToPhone(0, false);
        // The flag is set only after the start calls, so heartbeats begin on the next 5-second
        // tick.
        isStreaming = true;
    }

    /**
     * Pauses the fragment's player and unregisters frameCallback before the stop calls, so
     * teardown callbacks no longer post messages. It then stops audio, channel 0, the display and
     * all streams, and disconnects.
     */
    private void releaseSession() {
        if (playbackFragment != null) {
            playbackFragment.pausePlayer();
        }

        if (session != null) {
            session.removeStatusListener(frameCallback);
            session.stopSoundToPhone(0);
            session.stopChannel(0);
            session.stopAllShow();
            session.stopAll();
            session.disconnect();
        }
        isStreaming = false;
    }
    /**
     * Runs on the sch thread. It sends nothing while isStreaming is false.
     */
    private void sendHeartbeat() {
        if (isStreaming) {
            sendCommandEncrypted("HEART_TUTK");
        }
    }

    /**
     * Runs every 60 s on the sch thread, but sends only while isOnline is false.
     */
    private void checkOnline() {
        if (!isOnline) {
            sendCommandEncrypted("CHECK_ONLINE");
        }
    }

    /**
     * Sets mode 2 before the readiness check, so the mode changes even when nothing is sent. When
     * channel 0 is ready, it stops the live display, detaches the monitor and sends the playback
     * command as type 61441 with a last byte of 1. startPlayback sends the same command with 0.
     * The send result comes back as message 769.
     */
    public void startRecording(SVideoMonitor video, String time, long offsetTime) {
        playMode = 2;
        if (isSessionReady(session)) {
            session.startSoundToPhone(0, false);
            session.stopShow(0);
            if (video != null) {
                video.detachCamera();
            }
            // offsetTime is sent as an int, the same as in startPlayback.
            byte[] sendData = CameraCommands.buildPlaybackCommand((byte) 2, time, (int) offsetTime, (byte) 1, (byte) 1);
            session.sendIOCtrlToChannel(0, 61441, sendData);
        }
    }

    /**
     * Posts the loading view at once, even when the session is not ready and no command is sent.
     * It sets mode 1 and marks playback started, so the first I-frame seen in message 514 calls
     * stopPlayback on the fragment.
     */
    public void startPlayback(SVideoMonitor video, String time, long offsetTime) {
        postShowLoading();
        playMode = 1;
        // Must be set before the command is sent, or the first I-frame could be handled before the
        // flag exists.
        isPlaybackStarted = true;
        if (isSessionReady(session)) {
            session.stopShow(0);
            session.startSoundToPhone(0, false);

            if (video != null) {
                video.detachCamera();
            }

            byte[] sendData = CameraCommands.buildPlaybackCommand((byte) 2, time, (int) offsetTime, (byte) 1, (byte) 0);
            session.sendIOCtrlToChannel(0, 61441, sendData);
        }
    }

    /**
     * In modes 1 and 3, reattaches the monitor to channel 0 and restarts the display and audio
     * with the audio flag true. In mode 2, it only detaches the monitor.
     */
    public void stopRecording(SVideoMonitor video) {
        if (playMode == 1 || playMode == 3) {
            if (video != null) {
                video.detachCamera();
                video.attachCamera(session, 0);
            }
            if (isSessionReady(session)) {
                session.startShow(0, false, false, false);
                session.startSoundToPhone(0, true);
            }
        } else if (playMode == 2) {
            if (video != null) {
                video.detachCamera();
            }
        }
    }

    /**
     * The result goes to handleStoragePermission, which runs whichever action pendingAction names.
     */
    private void requestPermission() {
        PermissionHelper.requestStorage(this, this::handleStoragePermission);
    }

    /**
     * Synchronized because it is called from UI callbacks and from threads started in onPause,
     * onBackPressed and onDestroy. The start path needs mounted external storage; without it, only
     * a toast is shown.
     */
    private synchronized void toggleRecording(boolean startRecord) {
        if (startRecord) {
            // 开始录制
            if (ScreenUtils.isExternalStorageMounted()) {
                // The flag is set before the first 1024 message, because case 1024 ignores time
                // updates while isRecording is false.
                isRecording = true;
                Message message = new Message();
                message.what = 1024;
                message.obj = DateTimeHelper.formatDuration(0);
                uiHandler.sendMessage(message);
                // A new file is made per recording, named from the device nickname, and created
                // empty before the session starts writing to it.
                recordFilePath = FilePathUtil.createVideoFilePath(this, camera.getDeviceNickname());
                FileUtils.createOrExistsFile(recordFilePath);
                // Recording runs on channel 0's stream. Timer updates come back through the
                // listener as 1024 messages.
                session.startRecording(recordFilePath, true, true, 0, 86400000L, new PlaybackListener() {
                    // First timestamp seen, used as the zero point for the on-screen timer. It is
                    // 0 until onProgress first runs.
                    private long mTotalDuration = 0;

                    @Override
                    public void onStart() {
                        Message message = new Message();
                        message.what = 1024;
                        message.obj = DateTimeHelper.formatDuration(0);
                        uiHandler.sendMessage(message);
                    }

                    @Override
                    public void onProgress(long timestamp) {
                        if (isRecording) {
                            // A first timestamp of 0 leaves the base at 0, so the next non-zero
                            // timestamp becomes the base.
                            if (mTotalDuration == 0) {
                                mTotalDuration = timestamp;
                            }

                            // Example: a base of 5000 and a current timestamp of 12500 give (12500
                            // - 5000) / 1000 = 7. Integer division drops the remainder.
                            int duration = (int) ((timestamp - mTotalDuration) / 1000);
                            Message message = new Message();
                            message.what = 1024;
                            message.obj = DateTimeHelper.formatDuration(duration);
                            uiHandler.sendMessage(message);
                        }
                    }

                    @Override
                    public void onStop() {
                    }
                });
            } else {
                ToastUtil.showCenter(this, mActivity.getResources().getString(R.string.tips_no_sdcard));
            }
        } else {
            // 停止录制
            if (!isRecording) {
                return;
            }
            isRecording = false;
            // Message 1026 hides the timer on the main thread before the session's recording is
            // stopped.
            uiHandler.sendEmptyMessage(1026);
            try {
                session.stopRecording(0);
                // Success is decided by file size: a non-empty file gives the success toast and a
                // sticky ShowFlag, and a zero-size file is deleted and reported as failed.
                double size = FileSizeUtil.getFileSize(recordFilePath, 1);
                if (size > 0.0) {
                    ToastUtil.showCenter(mActivity, mActivity.getResources().getString(R.string.toast_record_ok));
                    // Posted sticky, so subscribers that register later still receive it.
                    EventBus.getDefault().postSticky(new ShowFlag(true));
                } else {
                    // 录像文件大小为0，删除该文件
                    FileUtils.delete(recordFilePath);
                    ToastUtil.showCenter(mActivity, mActivity.getResources().getString(R.string.toast_record_fail));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The storage check runs on the caller's thread. The snapshot itself runs on a new thread.
     */
    private void takeSnapshotInternal() {
        if (ScreenUtils.isExternalStorageMounted()) {
            new Thread(this::captureSnapshot).start();
        } else {
            ToastUtil.showCenter(this, getResources().getString(R.string.tips_no_sdcard));
        }
    }

    /**
     * A denied permission drops the pending action, and nothing is retried.
     */
    private void handleStoragePermission(boolean hasPermission) {
        if (!hasPermission) {
            return;
        }
        if ("picture".equals(pendingAction)) {
            takeSnapshotInternal();
        } else if ("videoRecord".equals(pendingAction)) {
            toggleRecording(!isRecording);
        }
    }

    /**
     * Called only from message 1024 while isRecording is true. It shows the recording row, sets
     * the timer text and marks the record button selected.
     */
    public void showRecordTime(String time) {
        recordingLayout.setVisibility(View.VISIBLE);
        ViewAnimUtils.blink(recordPointView);
        recordTimeText.setText(time);
        videoRecordButton.setSelected(true);
    }

    /**
     * Returns early once the activity is finishing or destroyed, because a stop path started
     * during exit can still post 1026.
     */
    public void hideRecordTime() {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        ViewAnimUtils.blink(recordPointView);
        recordingLayout.setVisibility(View.GONE);
        recordTimeText.setText("00:00");
        videoRecordButton.setSelected(false);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startAnim();
    }

    /**
     * Posts to the view's queue, so it can be called from any thread.
     */
    public void postShowLoading() {
        if (loadingView != null) {
            loadingView.post(this::showLoading);
        }
    }

    /**
     * The null check allows calls before initView has assigned the view.
     */
    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.INVISIBLE);
            loadingView.stopAnim();
        }
    }

    /**
     * Runs on the thread started by takeSnapshotInternal. onSnapshotSaved is called when the
     * session reports the file as saved.
     */
    private void captureSnapshot() {
        String filePath = FilePathUtil.createPhotoFilePath(mActivity, camera.getDeviceNickname());
        session.takeSnapshot(mActivity, 0, filePath, this::onSnapshotSaved);
    }

    /**
     * Shows a success toast and posts a sticky AutoFlag, which subscribers that register later
     * still receive.
     */
    private void onSnapshotSaved(String filePath, Uri media) {
        ToastUtil.showCenter(mActivity, getResources().getString(R.string.toast_snapshot_ok));
        EventBus.getDefault().postSticky(new AutoFlag(true));
    }


    /**
     * Registered on the session in connectSession and removed in releaseSession. It turns control
     * replies, session codes and frame info into uiHandler messages.
     */
    private final CameraDataCallback frameCallback = new CameraDataCallback() {
        @Override
        public void receiveIOCtrlData(StreamClient streamClient, int channelIndex, int avIOCtrlMsgType, byte[] data) {
            // Only control type 801 is read. The payload is decoded as UTF-8, trimmed, and
            // stripped of U+FFFD replacement characters before the JSON check.
            if (801 == avIOCtrlMsgType) {
                String toString = new String(data, StandardCharsets.UTF_8).trim().replace("\ufffd", "");
                if (JsonUtil.isJsonString(toString)) {
                    Message message = new Message();
                    message.what = 770;
                    Bundle bundle = new Bundle();
                    bundle.putString("IOCtrlData", toString);
                    message.setData(bundle);
                    // Forwarded as message 770 so parsing and status changes happen on the main
                    // looper.
                    uiHandler.sendMessage(message);
                    new StringBuilder().append("receiveIOCtrlData:").append(toString);

                }
            }
        }

        @Override
        public void receiveSessionInfo(StreamClient streamClient, int resultCode) {
            // Code -20015 posts message 4. Code 2 sends CHECK and CHECK_ONLINE, marks the device
            // online, and restarts audio to the phone with the flag false.
            switch (resultCode) {
                case -20015:
                {
                    uiHandler.sendEmptyMessage(4);
                    break;
                }
                case 2: {
                    sendCommandEncrypted("CHECK");
                    isOnline = true;
                    sendCommandEncrypted("CHECK_ONLINE");
                    if(session!=null) {
                        session.startSoundToPhone(0, false);
                    }
                    break;
                }
            }
        }

        @Override
        public void receiveFrameInfo(StreamClient videoView, int channel, int bitRate, boolean isIFrame, boolean endFlag, boolean isLive, int length, byte[] data) {
            super.receiveFrameInfo(videoView, channel, bitRate, isIFrame, endFlag, isLive, length, data);
            // Only frames flagged as the end are parsed. The array is read little-endian with
            // absolute offsets, so clear, which resets only position and limit, has no effect on
            // the values read.
            if (endFlag) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                byteBuffer.clear();
                // Seconds value from offset 12, a 2-byte char from offset 19, and the frame number
                // and frame total from offsets 20 and 22.
                int sec = byteBuffer.getInt(12);
                char videoChannel = byteBuffer.getChar(19);
                // Masking with 0xffff reads the shorts as unsigned, so bytes FF FF give 65535
                // rather than -1.
                int frmNo = byteBuffer.getShort(20) & 0xffff;
                int totalFrame = byteBuffer.getShort(22) & 0xffff;
                // Frames whose seconds value is zero or negative post nothing.
                if (sec > 0) {
                    Bundle data1 = new Bundle();
                    data1.putBoolean("isIFrame", isIFrame);
                    data1.putLong("timestamp", sec);
                    data1.putInt("endFrame", videoChannel);
                    data1.putInt("frmNo", frmNo);
                    data1.putInt("totalFrame", totalFrame);
                    Message message = new Message();
                    message.what = 514;
                    message.setData(data1);
                    uiHandler.sendMessage(message);
                }
            }
        }

        @Override
        public void receiveVideoData(StreamClient videoView, int channel, byte[] videoBuffer, byte[] header, int frameInfoLength) {
            super.receiveVideoData(videoView, channel, videoBuffer, header, frameInfoLength);
        }

        @Override
        public void sendIOCtrlCallback(StreamClient videoView, int channel, int type, byte[] data, int len, boolean success) {
            super.sendIOCtrlCallback(videoView, channel, type, data, len, success);
            new StringBuilder().append("receiveSendIOCtrlCallback:").append(success).append(", avIOCtrlMsgType = ").append(type);
            // Only the result of the type 61441 playback command is forwarded, as message 769;
            // results for other types are dropped.
            if (type == 61441) {
                Message message = new Message();
                message.what = 769;
                Bundle bundle = new Bundle();
                bundle.putBoolean("SendIOCtrl", success);
                message.setData(bundle);
                uiHandler.sendMessage(message);
                new StringBuilder().append("receiveSendIOCtrlCallback:").append(success);
            }
        }
    };

    /**
     * Handles every message posted to uiHandler on the main looper. While the status is the
     * no-SD-card state, every message is ignored, including recording-time and frame-progress
     * updates.
     */
    private final Handler.Callback messageHandler = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message inMessage) {
            // Returning false lets the Handler's own handleMessage run after this callback.
            if (PlaybackStatus.FLAG_NO_SD_CARD == statusController.getStatus()) {
                return false;
            }
            switch (inMessage.what) {
                case 1: {
                    if (!isExiting) {
                        statusController.setStatus(PlaybackStatus.FLAG_NO_RECORDS);
                    }
                    break;
                }
                case 2: {
                    statusController.setStatus(PlaybackStatus.FLAG_NO_RECORDS);
                    break;
                }
                case 3: {
                    statusController.setStatus(PlaybackStatus.FLAG_NO_RECORDS);
                    break;
                }
                case 5: {
                    statusController.setStatus(PlaybackStatus.FLAG_RECORDING);
                    break;
                }
                case 7: {
                    break;
                }
                // Shows no records and restarts playback on the current fragment, if there is one.
                case 257: {
                    statusController.setStatus(PlaybackStatus.FLAG_NO_RECORDS);
                    resetPlaybackFragment();
                    break;
                }
                // Posted from case 770 when SD_STATE is "1". It shows the no-SD-card status, which
                // blocks all later messages through the check above, and then tears down the
                // session on a new thread.
                case 258: {
                    statusController.setStatus(PlaybackStatus.FLAG_NO_SD_CARD);
                    hideLoading();
                    sessionActive = false;
                    new Thread(this::cleanup).start();
                    break;
                }
                case 259: {
                    statusController.setStatus(PlaybackStatus.FLAG_OFFLINE);
                    break;
                }
                case 260: {
                    statusController.setStatus(PlaybackStatus.FLAG_DISCONNECTED);
                    break;
                }
                case 513: {
                    statusController.setStatus(PlaybackStatus.FLAG_SUCCESSFUL);
                    break;
                }
                // Carries the frame info from receiveFrameInfo. Every such message passes the
                // seconds value to the fragment's progress.
                case 514: {
                    Bundle data = inMessage.getData();
                    boolean isIFrame = data.getBoolean("isIFrame");
                    long timestamp = data.getLong("timestamp");
                    int endFrame = data.getInt("endFrame");
                    int frmNo = data.getInt("frmNo");
                    int totalFrame = data.getInt("totalFrame");
                    // Example: frame 120 of 120 sets reachedEnd to true, while frame 119 of 120
                    // leaves it false.
                    reachedEnd = frmNo >= totalFrame;
                    if (isIFrame && isPlaybackStarted) {
                        isPlaybackStarted = false;
                        if (playbackFragment != null) {
                            playbackFragment.stopPlayback();
                        }
                    }
                    if (playbackFragment != null)
                        playbackFragment.updateProgress(timestamp);
                    break;
                }
                case 768: {

                    break;
                }
                // A successful send of the playback command starts the fragment's playback; a
                // failed send changes nothing.
                case 769: {
                    Bundle data = inMessage.getData();
                    boolean result = data.getBoolean("SendIOCtrl");
                    if (result) {
                        playbackFragment.startPlayback();
                    }
                    break;
                }
                // Replies naming either main resolution key are stored as resolution. Other
                // replies matter only when they contain WIFI_SSID; any other JSON is dropped.
                case 770: {
                    Bundle bundle = inMessage.getData();
                    String json = bundle.getString("IOCtrlData");
                    if (JsonUtil.isJsonString(json)) {
                        if (!json.contains("resolution_main_width") && !json.contains("resolution_main_height")) {
                            if (json.contains("WIFI_SSID")) {
                                String sdState = GsonUtils.fromJson(json, ChairConnectTutkBean.class).getSD_STATE();
                                if (!TextUtils.isEmpty(sdState) && "1".equals(sdState)) {
                                    uiHandler.sendEmptyMessage(258);
                                } else if (isOnline) {
                                    // Clearing isOnline before the request means further WIFI_SSID
                                    // replies skip it until receiveSessionInfo code 2 sets the
                                    // flag again.
                                    isOnline = false;
                                    requestRecordPoints();
                                }
                            }
                        } else {
                            // Kept for the next applyResolution or applyVideoSize call; nothing is
                            // resized here.
                            resolution = GsonUtils.fromJson(json, ChairResolutionBean.class);
                        }
                    }
                    break;
                }
                case 1024: {
                    // Updates that arrive after a stop are dropped, so the timer cannot reappear
                    // once 1026 has hidden it.
                    if (isRecording) {
                        String time = (String) inMessage.obj;
                        showRecordTime(time);
                    }
                    break;
                }
                case 1026: {
                    hideRecordTime();
                    break;
                }
            }
            return false;
        }

        // Started on a new thread from case 258. It releases the session, shuts the scheduler if
        // it is still running, and clears the shared session and camera.
        private void cleanup() {
            releaseSession();
            if (!sch.isShutdown()) {
                sch.shutdown();
            }
            ChairApplication.setSessionAndCamera(null, null);
        }
    };

    /**
     * Declared after messageHandler, which must already be assigned when this initializer runs. It
     * is bound to the main looper, so messages from any thread are handled on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper(), messageHandler);

    /**
     * Passes the command through EncryptUtils.encryptIfEnabled with the camera's IP address and
     * sends the result as type 800 on channel 0. Nothing is sent without a camera, without a
     * session, or when the result is empty.
     */
    private void sendCommandEncrypted(String cmd) {
        if (camera != null) {
            String encryptedCmd = EncryptUtils.INSTANCE
                    .encryptIfEnabled(cmd, camera.getIpAddress(), true);
            new StringBuilder().append("command: 加密： ").append(encryptedCmd);
            if(session!=null && !TextUtils.isEmpty(encryptedCmd)){
                session.sendIOCtrlToChannel(0, 800, encryptedCmd.getBytes());
            }
        }
    }

    /**
     * Stops any running recording on a background thread, because toggleRecording makes session
     * and file calls.
     */
    @Override
    public void onPause() {
        super.onPause();
        new Thread(() -> {
            if (isRecording) {
                toggleRecording(false);
            }
        }).start();
    }

    /**
     * isExiting is set after super, so a message 1 arriving later no longer shows no records. The
     * recording stop runs on its own thread, while finishing proceeds on this one.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        isExiting = true;
        new Thread(() -> {
            if (isRecording) {
                toggleRecording(false);
            }
        }).start();
        ActivityNavigator.finishActivity(mActivity);
    }

    /**
     * Stops the loading animation, releases the controller and drops pending messages on the main
     * thread. The recording stop, session release, scheduler shutdown and clearing of the shared
     * pair then run in that order on a new thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        hideLoading();
        statusController.release();
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        sessionActive = false;
        new Thread(() -> {
            if (isRecording) {
                toggleRecording(false);
            }
            releaseSession();
            if (!sch.isShutdown()) {
                sch.shutdown();
            }
            ChairApplication.setSessionAndCamera(null, null);
        }).start();
    }

    /**
     * Posts deviceId and the date. Result 500713 opens login, result 1 applies the resolution and
     * shows the records, and any other result is shown as an error code. With showLoading false,
     * as on the automatic path from requestRecordPoints, neither the spinner nor the status
     * changes.
     */
    private void requestRecords(String date, boolean showLoading) {
        if (TextUtils.isEmpty(deviceId)) return;
        if (showLoading) {
            postShowLoading();
            statusController.setStatus(PlaybackStatus.FLAG_SUCCESSFUL);
        }
        // Server path built by ServerConfig with index 0; the same index is used for the points
        // request.
        String url = ServerConfig.getServerPath("order/dc/event/getDcEventByDeviceIdAndTime", 0);
        Map<String, String> map = new HashMap<>();
        map.put("deviceId", deviceId);
        map.put("time", date);
        OkHttp3Utils.getInstance().postSignedWithFlag(url, map, true, new JsonCallback<ChairPlaybackVideoBean>() {

            @Override
            public void onError(Call call, IOException e) {
                if (showLoading) {
                    hideLoading();
                }
            }

            @Override
            public void onSuccess(ChairPlaybackVideoBean bean) {
                if (showLoading) {
                    hideLoading();
                }
                // Login is checked before success, so that code never reaches showRecords.
                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (bean.getIs_success() == 1) {
                    applyResolution();
                    showRecords(bean.getData());
                } else {
                    ToastUtil.showErrorCode(mActivity, bean.getIs_success());
                }
            }
        });
    }

    /**
     * Fetches the event times of days with records, hands them to the date filter, and loads
     * records for the last one. An empty list posts message 2, which shows no records.
     */
    private void requestRecordPoints() {
        if (TextUtils.isEmpty(deviceId)) return;
        String url = ServerConfig.getServerPath("order/dc/event/getDcEventGreenPionts", 0);
        Map<String, String> map = new HashMap<>();
        map.put("deviceId", deviceId);
        OkHttp3Utils.getInstance().postSignedWithFlag(url, map, true, new JsonCallback<ChairPlaybackPointBean>() {

            @Override
            public void onError(Call call, IOException e) {
                uiHandler.sendEmptyMessage(513);
            }

            @Override
            public void onSuccess(ChairPlaybackPointBean bean) {
                uiHandler.sendEmptyMessage(513);
                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (bean.getIs_success() == 1) {
                    // Only getEventTime of each entry is kept, in the server's order.
                    List<ChairPlaybackPointBean.DataBean> data = bean.getData();
                    List<String> list = new ArrayList<>();
                    for (int i = 0; i < data.size(); i++) {
                        list.add(data.get(i).getEventTime());
                    }
                    statusController.setFilterList(list);
                    if (list.size() > 0) {
                        // The last entry of the list is the date that is shown and requested,
                        // without the loading indicator.
                        String date = list.get(list.size() - 1);
                        statusController.setDateString(date);
                        requestRecords(date, false);
                    } else {
                        uiHandler.sendEmptyMessage(2);
                    }
                } else {
                    ToastUtil.showErrorCode(mActivity, bean.getIs_success());
                }
            }
        });
    }

    /**
     * Needs a resolution from an earlier 770 reply; without one, only the right-hand controls
     * slide in. It sets the player's aspect ratio, then, after layout, compares the height left
     * below the player with the title and menu heights to choose one of four arrangements.
     */
    private void applyResolution() {
        if (resolution != null && !TextUtils.isEmpty(resolution.getMainWidth()) && !TextUtils.isEmpty(resolution.getMainHeight())) {
            // The sizes must be decimal integers, or parseInt throws NumberFormatException.
            int width = Integer.parseInt(resolution.getMainWidth());
            int height = Integer.parseInt(resolution.getMainHeight());
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(rootLayout);

            // The "H," prefix makes height follow width; for example, 1920 and 1080 give
            // "H,1920:1080".
            String initRatio = "H," + width + ":" + height;
            constraintSet.setDimensionRatio(R.id.videoPlayerCl, initRatio);
            constraintSet.applyTo(rootLayout);

            playerLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Runs after layout so the heights are measured. Example: screen 2000 and
                    // player 1125 leave 875. With a title of 150 and a menu of 600, 875 is not
                    // below 150, 600 or 750, so the last branch places the full menu under the
                    // player.
                    int screenHeight = com.blankj.utilcode.util.ScreenUtils.getAppScreenHeight();
                    int playerHeight = playerLayout.getHeight();
                    int titleHeight = titleLayout.getHeight();
                    int bottomMenuHeight = bottomMenu.getHeight();
                    int bottomFillHeight = screenHeight - playerHeight;
                    ConstraintLayout.LayoutParams playerLP = (ConstraintLayout.LayoutParams) playerLayout.getLayoutParams();
                    ConstraintLayout.LayoutParams titLP = (ConstraintLayout.LayoutParams) titleLayout.getLayoutParams();
                    ConstraintLayout.LayoutParams menuLP = (ConstraintLayout.LayoutParams) bottomMenu.getLayoutParams();
                    // Less room than the title: the player spans parent top to bottom, the title
                    // is aligned to the player's top, and the small menu is aligned to its bottom.
                    if (bottomFillHeight < titleHeight) {
                        playerLP.topToTop = 0;
                        playerLP.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                        playerLP.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                        playerLP.bottomToBottom = 0;

                        titLP.topToTop = R.id.videoPlayerCl;
                        titLP.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                        titLP.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                        titLP.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;

                        menuLP.topToTop = ConstraintLayout.LayoutParams.UNSET;
                        menuLP.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                        menuLP.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                        menuLP.bottomToBottom = R.id.videoPlayerCl;
                        bottomMenu.setVisibility(View.GONE);
                        smallScreenMenu.setVisibility(View.VISIBLE);
                    } else if (bottomFillHeight < bottomMenuHeight) {
                        playerLP.topToTop = ConstraintLayout.LayoutParams.UNSET;
                        playerLP.topToBottom = R.id.titleLayout;
                        playerLP.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                        playerLP.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;

                        titLP.topToTop = 0;
                        titLP.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                        titLP.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                        titLP.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;

                        menuLP.topToTop = ConstraintLayout.LayoutParams.UNSET;
                        menuLP.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                        menuLP.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                        menuLP.bottomToBottom = R.id.videoPlayerCl;
                        bottomMenu.setVisibility(View.GONE);
                        smallScreenMenu.setVisibility(View.VISIBLE);

                    } else if (bottomFillHeight < titleHeight + bottomMenuHeight) {
                        // Room for either one but not both: the player and title are pinned to the
                        // parent top, and the full menu sits below the player.
                        playerLP.topToTop = 0;
                        playerLP.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                        playerLP.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                        playerLP.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;

                        titLP.topToTop = 0;
                        titLP.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                        titLP.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                        titLP.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;

                        menuLP.topToTop = ConstraintLayout.LayoutParams.UNSET;
                        menuLP.topToBottom = R.id.videoPlayerCl;
                        menuLP.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                        menuLP.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                        bottomMenu.setVisibility(View.VISIBLE);
                        smallScreenMenu.setVisibility(View.GONE);
                    } else {
                        playerLP.topToTop = 0;
                        playerLP.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                        playerLP.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                        playerLP.bottomToBottom = 0;

                        titLP.topToTop = 0;
                        titLP.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                        titLP.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                        titLP.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;

                        menuLP.topToTop = ConstraintLayout.LayoutParams.UNSET;
                        menuLP.topToBottom = R.id.videoPlayerCl;
                        menuLP.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                        menuLP.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                        bottomMenu.setVisibility(View.VISIBLE);
                        smallScreenMenu.setVisibility(View.GONE);

                    }
                    // The fill view is shown in all four cases.
                    bottomFillView.setVisibility(View.VISIBLE);
                }
            });
        }

        // Runs whether or not a resolution was applied.
        ViewAnimUtils.showFromRight(rightControlLayout, 300L);
    }

    /**
     * Uses the layout passed in. It applies the main ratio to video_player and, only when both sub
     * sizes are present, the sub ratio to video_cover. It then gives the monitor the main width
     * and height. Nothing changes while resolution is null.
     */
    public void applyVideoSize(ConstraintLayout playerLayout, SVideoMonitor monitor) {
        if (resolution != null && !TextUtils.isEmpty(resolution.getMainWidth()) && !TextUtils.isEmpty(resolution.getMainHeight())) {
            int width = Integer.parseInt(resolution.getMainWidth());
            int height = Integer.parseInt(resolution.getMainHeight());
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(playerLayout);
            String mainRatio = "H," + width + ":" + height;
            constraintSet.setDimensionRatio(R.id.video_player, mainRatio);
            if (!TextUtils.isEmpty(resolution.getSubWidth()) && !TextUtils.isEmpty(resolution.getSubHeight())) {
                String subMainRatio = "H," + resolution.getSubWidth() + ":" + resolution.getSubHeight();
                constraintSet.setDimensionRatio(R.id.video_cover, subMainRatio);
            }
            constraintSet.applyTo(playerLayout);

            monitor.setVideoWidth(width);
            monitor.setVideoHeight(height);
        }
    }


    /**
     * Replaces the list and rebuilds one selection flag and one fragment per record, with new
     * adapters each time. It then selects page 0. The point list is visible only for two or more
     * records, and an empty list still runs selectPage(0), which loads no fragment.
     */
    private void  showRecords(List<ChairPlaybackVideoBean.RecordsBean> records) {
        this.records = records;
        pointSelections.clear();
        pages.clear();
        for (int i = 0; i < this.records.size(); i++) {
            pointSelections.add(false);
            pages.add(new ChairPlaybackFragment());
        }
        // A single record shows no points, since there is nothing to choose between.
        pointRecycler.setVisibility(pointSelections.size() > 1 ? View.VISIBLE : View.GONE);
        pointAdapter = new PlaybackPointAdapter(pointSelections);
        pointRecycler.setAdapter(pointAdapter);
        pagerAdapter = new FragmentPageAdapter(this, pages);
        playbackPager.setAdapter(pagerAdapter);
        statusController.setRecords(records);
        selectPage(0);
    }
    /**
     * Keeps the point adapter, pager, point list and status controller on the same index.
     */
    public void selectPage(int position) {
        currentIndex = position;
        pointAdapter.selectPoint(position);
        playbackPager.setCurrentItem(position);
        pointRecycler.scrollToPosition(position);
        statusController.showItem(position);
        // The bounds check lets an empty list skip the fragment work.
        if (records.size() > position) {
            // 加载当前Item封面
            Fragment fragment = pages.get(position);
            if (fragment instanceof ChairPlaybackFragment) {
                playbackFragment = (ChairPlaybackFragment) fragment;
                playbackFragment.loadCover(records.get(position));
                playbackFragment.setRecord(records.get(position));
                // A running recording belongs to the previous clip, so it is stopped when the page
                // changes.
                if (isRecording) {
                    toggleRecording(false);
                }
            }
        }
    }
    /**
     * Asks the active fragment to restart its playback. Nothing happens while no fragment is
     * selected.
     */
    public void resetPlaybackFragment() {
        if (playbackFragment != null) {
            playbackFragment.restartPlayback();
        }
    }

    /**
     * Pages scroll vertically. Covers are loaded as pages come into view, not only on selection.
     */
    private void initPlaybackPager() {
        playbackPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        playbackPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                new StringBuilder().append("position = ").append(position).append(", positionOffset = ").append(positionOffset)
                        .append(", mBeforeScrollPosition = ").append(beforeScrollPosition);
                // At rest, loads the settled page's cover and stores it as the start. While
                // scrolling, a position at or above the start means moving forward, so the next
                // page's cover loads; otherwise the page at position loads. Example: from a start
                // of 2, moving toward 3 reports 2 and loads page 3, while moving toward 1 reports
                // 1 and loads page 1.
                if (positionOffset == 0) {
                    beforeScrollPosition = position;
                    Fragment fragment = pages.get(position);
                    if (fragment instanceof ChairPlaybackFragment) {
                        ((ChairPlaybackFragment) fragment).loadCover(records.get(position));
                    }
                } else if (position >= beforeScrollPosition) {
                    if (records.size() > position + 1) {
                        Fragment fragment = pages.get(position + 1);
                        if (fragment instanceof ChairPlaybackFragment) {
                            ((ChairPlaybackFragment) fragment).loadCover(records.get(position + 1));
                        }
                    }
                } else {
                    // Backward scroll: position is the page being revealed above the start.
                    Fragment fragment = pages.get(position);
                    if (fragment instanceof ChairPlaybackFragment) {
                        ((ChairPlaybackFragment) fragment).loadCover(records.get(position));
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Every settled page change goes through selectPage, which also swaps the active
                // fragment.
                selectPage(position);
            }
        });
    }

    /**
     * A vertical list with a fixed height of 80 dp and a LinearSnapHelper attached.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initPointRecycler() {
        pointRecycler.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        ViewGroup.LayoutParams layoutParams = pointRecycler.getLayoutParams();
        layoutParams.height = SizeUtils.dp2px(80f);
        pointRecycler.setLayoutParams(layoutParams);
        androidx.recyclerview.widget.LinearSnapHelper movementFlag = new androidx.recyclerview.widget.LinearSnapHelper();
        movementFlag.attachToRecyclerView(pointRecycler);
        pointRecycler.setFocusable(false);
        // Consuming every touch stops users from scrolling the points; only selectPage moves the
        // list.
        pointRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }
    /**
     * Retries the pending action only on API 30 or later, and only when all-files access has been
     * granted. Otherwise the result is ignored.
     */
    private void onPermissionResult(ActivityResult result) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                if ("picture".equals(pendingAction)) {
                    takeSnapshotInternal();
                } else if ("videoRecord".equals(pendingAction)) {
                    toggleRecording(!isRecording);
                }
            }
        }
    }
    /**
     * Sets the seek bar's max and progress only when updateProgress is true. A running recording
     * is stopped once the progress reaches the duration, for example 60 of 60, even when the bar
     * is not updated.
     */
    public void updateProgress(int currentProgress, int totalDuration, boolean updateProgress) {
        if (progressBar != null && updateProgress) {
            progressBar.setMax(totalDuration);
            progressBar.setProgress(currentProgress);
        }
        // With isRecording true, the argument evaluates to false, so this call can only stop a
        // recording, never start one.
        if (currentProgress >= totalDuration && isRecording) {
            toggleRecording(!isRecording);
        }
    }
}
