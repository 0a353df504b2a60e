/*
 * Runs the live view of one camera device: it connects a StreamClient session, draws its video
 * into SVideoMonitor, and offers snapshot, recording, talk-back, mute, audience, menu and settings
 * controls. initData reuses the camera and session held by ChairApplication when there are any. It
 * starts a single-thread scheduler for periodic heartbeat and online-check commands, and connects
 * only after DeviceApi reports the device online. Text commands go out as IO ctrl type 800, and
 * JSON replies of type 801 come back through avListener, which passes them, errors and key-frame
 * state to a main-looper Handler that updates the views. Session teardown runs on new threads:
 * onPause only stops showing the stream, a later onResume re-attaches with retries, and back or
 * destroy fully disconnects.
 */
package com.bridarex.chair.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.DialogFragment;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ScreenUtils;
import com.gyf.immersionbar.ImmersionBar;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.BitmapUtil;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.FileSizeUtil;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.util.SimThumbnailUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.chair.R;
import com.bridarex.chair.base.ChairApplication;
import com.bridarex.chair.bean.ChairConnectTutkBean;
import com.bridarex.chair.bean.ChairResolutionBean;
import com.bridarex.chair.bean.ChiarUserInfo;
import com.bridarex.decoding.floatWindow.FloatWindowReceiver;
import com.bridarex.device.activity.MediaLibraryActivity;
import com.bridarex.device.util.FirmwareDialogHelper;
import com.bridarex.simtutk.widget.SVideoMonitor;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.IOTCAPIs;

import app.chair.ChairDialogs;
import app.chair.DeviceApi;
import app.dialog2.FirmwareUpdateDialog;
import app.reminder.AutoFlag;
import app.reminder.KeyValueCell;
import app.reminder.ShowFlag;
import app.reminder.SnapshotEvent;
import kotlin.Unit;
import com.tutk.utils.LogUtils;
import org.greenrobot.eventbus.EventBus;
import app.permission.PermissionHelper;
import app.camera.stream.CameraDataCallback;
import app.camera.stream.PlaybackListener;
import app.camera.stream.StreamClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements the firmware dialog's result callback so the dialog shown by showFirmwareDialog can
 * report back to this activity.
 */
public class ChairLiveActivity extends BaseActivity2 implements FirmwareUpdateDialog.UpdateResultCallback {

    private ConstraintLayout topLayout, rootLayout;
    private ChairResolutionBean resolutionBean;
    private FrameLayout videoPlayerArea;
    private LinearLayout bottomLayout;
    private Chronometer durationChronometer = null;
    private TextView audienceTv, statusTv;

    private SVideoMonitor videoMonitor;
    private ImageView snapshotBtn, galleryBtn, speakBtn, voiceBtn, thumbnailIv, pointIv, sdcardIv, setIv;
    private com.bridarex.baselib.widget.CricleProgressBarTextView loadingView;

    private RelativeLayout videoLoadingLayout;
    private ConstraintLayout viewStatusLayout;

    private MyCamera myCamera;
    private StreamClient session;
    private Timer timer, recordTimer;
    private ActivityResultLauncher<Intent> resultLauncher;
    private TimerTask progressTask;
    /**
     * permission holds the voice button state passed to showMuteStatus and starts true;
     * firstResume keeps the first onResume from reconnecting; framesAvailable is set by avListener
     * on a key frame and polled by the onResume retry thread.
     */
    private boolean speaking, permission = true, recording, timerRunning = false, firstResume = true, framesAvailable = false;
    /**
     * progress counts 50 ms loading ticks from startProgressTimer and is reset to 0 by
     * cancelTasks.
     */
    private int counter = 0, progress;
    /**
     * Realtime at which stopTiming last paused the chronometer; 0 means it was never paused, so
     * timing starts counting from the current time.
     */
    private long pauseTime = 0;
    /**
     * recordPath is kept after a recording starts so that stopping can check that file's size or
     * delete it; settings is passed on to the menu dialog.
     */
    private String deviceId, recordPath, deviceName, ver, settings;
    /**
     * Both are set in initData from camera getters; a nonzero permissionStatus hides the settings
     * icon in showControls.
     */
    private int channelId, permissionStatus;
    private ImageView viewStatusIv;
    private TextView viewStatusText, reconnectTv;

    /**
     * One thread runs both periodic commands; release and releaseAll shut it down, and a shut-down
     * executor rejects new tasks, so nothing may be scheduled on it after teardown.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Created at most once; while it is non-null, showFirmwareDialog shows nothing more.
     */
    private FirmwareUpdateDialog bottomSheetDialog;

    private TimerTask recordTimerTask;
    /**
     * True from the end of startStreaming until releaseStream; heartbeats are sent only while it
     * is true, and stopSession leaves it true.
     */
    private boolean isConnect = false;
    /**
     * Remembers which storage-gated action began the permission flow, so the grant callbacks and
     * the all-files-access result can finish that same action.
     */
    private String pendingAction;
    /**
     * Last parsed audience reply; the audience button opens its dialog only when this holds at
     * least one user.
     */
    private ChiarUserInfo chiarUserInfo;
    private boolean isFinish = false;
    private boolean hasError = false;

    /**
     * Runs on the main looper, so Timer ticks, stream callbacks and recording progress, which post
     * here by message code, update views on the UI thread. Returning false lets the Handler's own
     * handleMessage run as well.
     */
    private Handler.Callback mHandlerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    // Case 3 carries a JSON reply from receiveIOCtrlData, read under the same
                    // Bundle key that method writes. The kind of reply is chosen by the field
                    // names it contains, tested in this order, so a reply with a user list is
                    // never treated as a resolution or status reply.
                    String obj = msg.getData().getString("");
                    if (JsonUtil.isJsonString(obj)) {
                        if (obj.contains("List_UserInfo")) {
                            chiarUserInfo = com.blankj.utilcode.util.GsonUtils.fromJson(obj, ChiarUserInfo.class);
                            // An empty or missing list leaves the previous audience count on
                            // screen.
                            if (chiarUserInfo != null && chiarUserInfo.getList_UserInfo().size() > 0) {
                                audienceTv.setText(String.valueOf(chiarUserInfo.getList_UserInfo().size()));
                            }
                        } else if (obj.contains("resolution_main_width") ||
                                obj.contains("resolution_main_height")) {
                            // The parsed size reshapes the video area in applyResolution.
                            resolutionBean = com.blankj.utilcode.util.GsonUtils.fromJson(obj, ChairResolutionBean.class);
                            applyResolution();
                        } else if (obj.contains("WIFI_SSID") ||
                                obj.contains("")) {
                            ChairConnectTutkBean bean = com.blankj.utilcode.util.GsonUtils.fromJson(obj, ChairConnectTutkBean.class);
                            // Status reply: the SD card state drives the SD icon and the firmware
                            // version is kept in ver.
                            String flash = bean.getSD_STATE();
                            ver = bean.getVER();
                            // The firmware check runs only when no SharedPreferences string is
                            // stored under the device nickname and the reply carries a version.
                            if (TextUtils.isEmpty(SpUtils.getString(ChairLiveActivity.this, myCamera.getDeviceNickname())) && !TextUtils.isEmpty(ver)) {
                                checkFirmware(ver, bean.getDEVID());
                            }
                            // Only the exact value "1" shows the SD card icon; a missing or any
                            // other value hides it.
                            if (!TextUtils.isEmpty(flash) && "1".equals(flash)) {
                                sdcardIv.setVisibility(View.VISIBLE);
                            } else {
                                sdcardIv.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;
                // Posted by the recording listener with the formatted elapsed recording time.
                case 91:
                    statusTv.setText((String) msg.obj);
                    break;
                // Posted by reconnectStream from the retry thread so the chronometer restarts on
                // the main thread.
                case 258:
                    timing();
                    break;
                // One tick every 50 ms from startProgressTimer; the bar is updated only up to 99,
                // which it reaches after 99 ticks, about 5 s, and then holds until hideLoading
                // runs.
                case 6:
                    progress++;
                    if (progress < 100) {
                        loadingView.setProgressNum(progress);
                    }
                    break;
                // Session error forwarded by avListener: the chronometer stop and full session
                // teardown run on a new thread, while the disconnected panel is shown here on the
                // main thread.
                case 273:
                    hasError = true;
                    new Thread(() -> {
                        stopChronometer();
                        releaseStream();
                    }).start();
                    showDisconnected();
                    break;
                // Same handling as 273; an error code of -20015 posts both messages, so both cases
                // run.
                case 274:
                    hasError = true;
                    new Thread(() -> {
                        stopChronometer();
                        releaseStream();
                    }).start();
                    showDisconnected();
                    break;
            }
            return false;
        }
    };

    /**
     * Built on the main looper so that messages sent from Timer, scheduler and stream threads are
     * handled on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), mHandlerCallback);

    /**
     * Closes any floating window before opening, passes the camera as a parcelable that initData
     * uses only when ChairApplication holds none, and starts for a result so the caller receives
     * the device name on back.
     */
    public static void start(Context context, MyCamera camera, String settings, int requestCode) {
        FloatWindowReceiver.getInstance().closeWindow();
        Bundle bundle = new Bundle();
        bundle.putParcelable("camera", camera);
        bundle.putBoolean("isFromHome", false);
        bundle.putString("settings", settings);
        ActivityNavigator.startActivityForResult(context, ChairLiveActivity.class, bundle, requestCode);
    }

    @Override
    public int getLayoutId() {
        return R.layout.chair_activity_live;
    }

    @Override
    public void initData() {
        super.initData();
        Bundle extras = getIntent().getExtras();
        // The application-wide camera and session take priority over the extras; writing them back
        // makes this pair the shared one until releaseAll or onDestroy clears it.
        myCamera = ChairApplication.getCamera();
        if (myCamera == null)
            myCamera = extras.getParcelable("camera");
        session = ChairApplication.getSession();
        if (session == null)
            session = new StreamClient();
        ChairApplication.setSessionAndCamera(session, myCamera);
        // These fields take other getters' values: deviceId from the nickname, channelId from the
        // online status, deviceName from the UID and permissionStatus from the colour mode, and
        // the rest of the class reads them under these names.
        deviceId = myCamera.getDeviceNickname();
        channelId = myCamera.getOnlineStatus();
        deviceName = myCamera.getUid();
        permissionStatus = myCamera.getColorMode();
        settings = extras.getString("settings");
        // Both tasks first run after 1 s; the heartbeat repeats every 5 s but sends only while
        // isConnect is true, and the online check repeats every 60 s whatever the state.
        executorService.scheduleAtFixedRate(this::sendHeartbeat, 1, 5, TimeUnit.SECONDS);
        executorService.scheduleAtFixedRate(this::sendOnlineCheck, 1, 60, TimeUnit.SECONDS);
        // Streaming starts only after the keep-alive check reports the device online.
        connectDevice();
    }

    @Override
    public void initView() {
        super.initView();
        LogUtils.setDebugMode(true);
        topLayout = findViewById(R.id.topLayout);
        bottomLayout = findViewById(R.id.bottomLayout);
        durationChronometer = findViewById(R.id.liveDuration);
        audienceTv = findViewById(R.id.liveAudience);
        statusTv = findViewById(R.id.liveStatue);

        rootLayout = findViewById(R.id.root_cl);
        videoPlayerArea = findViewById(R.id.videoPlayerAreaLayout);
        videoMonitor = findViewById(R.id.video_player);
        snapshotBtn = findViewById(R.id.btn_snapshot);
        galleryBtn = findViewById(R.id.btn_gallery);
        speakBtn = findViewById(R.id.btn_speak);
        voiceBtn = findViewById(R.id.btn_voice);
        thumbnailIv = findViewById(R.id.video_thumbnail);
        loadingView = findViewById(R.id.videoLoadingView);
        videoLoadingLayout = findViewById(R.id.videoLoadingLayout);
        pointIv = findViewById(R.id.pointIv);
        viewStatusLayout = findViewById(R.id.viewStatusLayout);
        viewStatusIv = findViewById(R.id.viewStatusIv);
        viewStatusText = findViewById(R.id.viewStatusTv);
        reconnectTv = findViewById(R.id.reconnectTv);
        setIv = findViewById(R.id.chairSetIv);
        sdcardIv = findViewById(R.id.chairSdcardIv);

        setClickViews(R.id.liveCloseIv, R.id.liveAudience, R.id.btn_snapshot, R.id.btn_speak, R.id.btn_voice, R.id.btn_menu, R.id.btn_gallery, R.id.videoPlayerLayout, R.id.chairSetIv);
        // Every control starts disabled and hidden until the monitor reports its first render or a
        // decoder error.
        snapshotBtn.setEnabled(false);
        galleryBtn.setEnabled(false);
        speakBtn.setEnabled(false);
        voiceBtn.setEnabled(false);
        showControls(false);
        setControlsEnabled(false);
    }

    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(false)
                .navigationBarColor(R.color.basis_black)
                .navigationBarDarkIcon(false)
                .transparentNavigationBar()
                .init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate, as result launchers must be registered before the activity
        // starts. On Android 11 and later, once the returning screen leaves all-files access
        // granted, the action saved in pendingAction is carried out.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                if (Environment.isExternalStorageManager()) {
                    if ("picture".equals(pendingAction)) {
                        capturePicture();
                    } else if ("videoRecord".equals(pendingAction)) {
                        setRecording(!recording);
                    }
                }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped on the first resume because initData already connects; later resumes, after
        // onPause stopped showing the stream, show loading again and re-check that the device is
        // online.
        if (!firstResume && myCamera != null && videoMonitor != null) {
            startProgressTimer();
            DeviceApi.sendKeepAlive(mActivity, deviceId, online -> {
                if (1 == online) {
                    hideOffline();
                    // Cleared before retrying so that only a key frame arriving after this point
                    // ends the loop.
                    framesAvailable = false;
                    // Retry restoring the stream until the first key frame arrives.
                    new Thread(() -> {
                        // Up to 10 attempts 1.5 s apart, about 15 s in all; the flag is checked
                        // after each sleep, so even a frame that arrives at once costs one full
                        // wait.
                        int attempts = 10;
                        while (attempts > 0) {
                            reconnectStream();
                            attempts--;
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (framesAvailable)
                                break;
                        }
                    }).start();
                } else {
                    showOffline();
                }
            });
        }
        // Runs on every resume, the first included, so the last saved thumbnail is shown.
        loadThumbnail();
        firstResume = false;

    }

    private void hideOffline() {
        viewStatusLayout.setVisibility(View.GONE);
    }

    /**
     * Whatever the action value, the dialog is only dismissed.
     */
    @Override
    public void onResult(DialogFragment fragment, int action) {
        fragment.dismiss();
    }

    /**
     * Shows only while the activity is alive and only once per activity instance, because the
     * dialog field is never cleared; it cannot be cancelled, so it closes through onResult.
     */
    private void showFirmwareDialog(String tag, String txt, int len, String url) {
        if (com.blankj.utilcode.util.ActivityUtils.isActivityAlive(this)) {
            if (bottomSheetDialog == null) {
                bottomSheetDialog = FirmwareUpdateDialog.newInstance(tag, txt, len, url, 22, this);
                bottomSheetDialog.setCancelable(false);
                bottomSheetDialog.show(getSupportFragmentManager(), "firmwareDialog");
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.liveCloseIv) {
            onBackPressed();
        } else if (view.getId() == R.id.btn_menu) {
            showMenu(1, null, settings);
        } else if (view.getId() == R.id.liveAudience) {
            // The audience dialog reads the list directly, so it opens only after a reply with at
            // least one user has arrived.
            if (chiarUserInfo != null && chiarUserInfo.getList_UserInfo().size() > 0)
                showMenu(2, chiarUserInfo, settings);
        } else if (view.getId() == R.id.btn_snapshot) {
            // pendingAction is set before the request so the all-files-access result callback
            // registered in onCreate can repeat the same action.
            pendingAction = "picture";
            PermissionHelper.requestStorage(ChairLiveActivity.this, granted -> {
                if (granted) capturePicture();
            });
        } else if (view.getId() == R.id.btn_gallery) {
            pendingAction = "videoRecord";
            PermissionHelper.requestStorage(ChairLiveActivity.this, granted -> {
                // pendingAction was just set to videoRecord, so a grant here toggles recording.
                if (granted) {
                    if ("picture".equals(pendingAction)) {
                        capturePicture();
                    } else if ("videoRecord".equals(pendingAction)) {
                        setRecording(!recording);
                    }
                }
            });
        } else if (view.getId() == R.id.btn_speak) {
            PermissionHelper.requestMicrophone(ChairLiveActivity.this, granted -> {
                if (granted) toggleSpeak();
            });
        } else if (view.getId() == R.id.btn_voice) {
            toggleVoice();
        } else if (view.getId() == R.id.chairSetIv) {
            // The camera reaches the settings screen as a sticky EventBus event and the other
            // values through the bundle; request code 291 is matched in onActivityResult to pick
            // up a changed device name.
            EventBus.getDefault().postSticky(new KeyValueCell("myCamera", myCamera));
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            bundle.putString("deviceName", deviceName);
            bundle.putInt("permissionStatus", permissionStatus);
            ActivityNavigator.startActivityForResult(ChairLiveActivity.this, ChairSettingActivity.class, bundle, 291);
        }
    }

    private void toggleVoice() {
        // Each tap flips the flag, and showMuteStatus turns phone audio on only while it is false.
        permission = !permission;
        new StringBuilder().append("setVoiceListener =").append(permission);
        showMuteStatus(voiceBtn, permission);
    }

    private void toggleSpeak() {
        // Requires channel 0 connected and a valid session; otherwise the tap is ignored and
        // speaking keeps its value.
        if (session != null && session.isChannelConnected(0) && session.isSessionValid()) {
            setSpeak(speaking = !speaking);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void connectDevice() {
        // Also wired to the reconnect link after a disconnect. Only a state of 1 hides the offline
        // panel and starts streaming; any other value shows the offline panel.
        DeviceApi.sendKeepAlive(mActivity, deviceId, state -> {
            if (1 == state) {
                hideOffline();
                startStreaming();
            }
            else showOffline();
        });
    }

    private void loadThumbnail() {
        if (session != null) {
            // The path is built from channelId and deviceId, the same camera values saveThumbnail
            // uses, so a thumbnail saved on pause is found here.
            String path = SimThumbnailUtils.getThumbnailFilePath(mActivity, channelId, deviceId);
            SimThumbnailUtils.checkThumbnailFile(path, isExists -> generateThumbnail(path, isExists));
        }
    }

    private void sendHeartbeat() {
        // Runs on the scheduler thread every 5 s and does nothing until startStreaming sets
        // isConnect.
        if (isConnect) {
            sendCommand("HEART_TUTK");
        }
    }

    private void sendOnlineCheck() {
        sendCommand("CHECK_ONLINE");
    }

    /**
     * Needs both a camera and a session; otherwise nothing starts and isConnect stays false.
     */
    private void startStreaming() {
        if (myCamera != null && session != null) {
            startProgressTimer();
            if (myCamera != null && session != null) {
                // The order here is: set the session alive timeout, register avListener before
                // connecting so session events reach the handler, connect, then start the stream
                // and display on channel 0.
                IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
                session.addStatusListener(avListener);
                session.connect(myCamera.getIpAddress(), myCamera.getServerAddress(), myCamera.getServerName());
                session.startStream(0);
                session.startShow(0, false, false, false);

                // Phone audio starts off; showMuteStatus below then sets it from the voice button
                // state.
                session.startSoundToPhone(0, false);
            }

            // Start video monitor if available
            if (videoMonitor != null) {
                // start() acts only while the loading layout is visible, and hideLoading hides
                // that layout, so the switch to live controls happens once per loading phase.
                videoMonitor.setOnSurfaceRenderListener(new SVideoMonitor.SurfaceRenderListener() {
                    @Override
                    public void start() {
                        if (videoLoadingLayout.getVisibility() == View.VISIBLE) {
                            timing();
                            setControlsEnabled(true);
                            hideLoading();
                            showControls(true);
                            viewStatusLayout.setVisibility(View.GONE);
                            topLayout.setVisibility(View.VISIBLE);
                            bottomLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void error() {
                        // On decoder failure the controls are still shown and enabled, and a toast
                        // reports the failure.
                        setControlsEnabled(true);
                        hideLoading();
                        showControls(true);
                        viewStatusLayout.setVisibility(View.GONE);
                        topLayout.setVisibility(View.VISIBLE);
                        bottomLayout.setVisibility(View.VISIBLE);
                        ToastUtil.showCenter(ChairLiveActivity.this, getResources().getString(R.string.decoder_init_failed));
                    }
                });
                // Detach then attach, as reconnectStream also does, so a monitor that is already
                // bound is rebound to this session's channel 0.
                videoMonitor.detachCamera();
                videoMonitor.attachCamera(session, 0);
            }
            showMuteStatus(voiceBtn, permission);
            // Announces this user to the device with Set_UserInfo; stopSession later sends
            // Rm_UserInfo.
            sendUserInfo(0);
            isConnect = true;
        }
    }

    /**
     * Nulls the chronometer, so from then on timing and stopTiming leave the display alone; it
     * runs on session errors and on full teardown.
     */
    private void stopChronometer() {
        timerRunning = false;
        if (durationChronometer != null) {
            durationChronometer.stop();
            durationChronometer = null;
        }
    }

    /**
     * Each timer field is cancelled only when set and then cleared, so repeated calls do nothing
     * more.
     */
    private void stopRecordingTimers() {
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }

        if (recordTimerTask != null) {
            recordTimerTask.cancel();
            recordTimerTask = null;
        }
    }

    /**
     * Full teardown: it resets the speak icon, unbinds the monitor, removes avListener before
     * stopping so later session events stop reaching the handler, then stops everything,
     * disconnects and deinitializes. It runs on worker threads, which is why showSpeak posts its
     * view change to the UI thread.
     */
    private void releaseStream() {
        showSpeak(false);
        if (videoMonitor != null) {
            videoMonitor.detachCamera();
        }
        if (session != null) {
            session.removeStatusListener(avListener);
            session.stopShow(0);
            session.stopSoundToDevice(0);
            session.stopAll();
            session.disconnect();
            session.deInitialize();
        }
        isConnect = false;
    }

    /**
     * Lighter than releaseStream: it stops display and talk-back, unbinds the monitor, removes the
     * listener and tells the device this user left, but leaves the session connected and isConnect
     * true, so heartbeats continue and reconnectStream can resume without connecting again.
     */
    private void stopSession() {
        showSpeak(false);

        if (videoMonitor != null) {
            videoMonitor.detachCamera();
        }
        if (session != null) {
            session.stopSoundToDevice(0);
            session.stopShow(0);
            session.removeStatusListener(avListener);
            sendUserInfo(1);
        }
    }

    /**
     * Does nothing while already running or after stopChronometer nulled the view, so the repeated
     * 258 messages from reconnectStream restart it only once.
     */
    private void timing() {
        if (timerRunning)
            return;
        if (durationChronometer == null)
            return;
        timerRunning = true;
        // After a pause the base is shifted by the paused span so paused time is not counted: base
        // 1000, paused at 6000 showing 5 s, resumed at 9000, the new base is 4000 and the display
        // still reads 5 s.
        if (pauseTime != 0) {
            long delta = SystemClock.elapsedRealtime() - pauseTime;
            durationChronometer.setBase(durationChronometer.getBase() + delta);
        } else {
            durationChronometer.setBase(SystemClock.elapsedRealtime());
        }
        durationChronometer.start();
    }

    /**
     * Unlike showDisconnected, there is no reconnect link here; a later resume checks the device
     * again.
     */
    private void showOffline() {
        hideLoading();
        viewStatusLayout.setVisibility(View.VISIBLE);
        viewStatusIv.setImageResource(R.drawable.device_offline);
        viewStatusText.setText(R.string.baby_offline);
        reconnectTv.setVisibility(View.GONE);
        topLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        showControls(false);
    }

    private void showDisconnected() {
        hideLoading();
        viewStatusLayout.setVisibility(View.VISIBLE);
        viewStatusIv.setImageResource(R.drawable.device_disconnect);
        viewStatusText.setText(R.string.playback_device_disconnect);
        reconnectTv.setText(R.string.playback_device_reconnect);
        reconnectTv.setVisibility(View.VISIBLE);
        // The link repeats the keep-alive check and, once online, startStreaming on the current
        // session object.
        reconnectTv.setOnClickListener(v -> connectDevice());
        topLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        showControls(false);
    }

    /**
     * Pauses the timer if it is currently running.
     */
    private void stopTiming() {
        if (!timerRunning)
            return;

        timerRunning = false;

        if (durationChronometer != null) {
            durationChronometer.stop();
        }

        // Saved so that timing can move the base forward by the paused span.
        pauseTime = SystemClock.elapsedRealtime();
    }

    private void showSpeak(boolean pressed) {
        // Also called from the stream's worker threads (stopSession, releaseStream).
        runOnUiThread(() -> speakBtn.setImageResource(pressed ? R.drawable.chair_window_speak_press : R.drawable.chair_window_speak_nonpress));
    }

    /**
     * Sets the control state of the video player.
     *
     * @param enabled if {@code true}, shows the bottom bar and enables its buttons (snapshot, recording, speak, voice), otherwise hides the bar and disables them.
     */
    private void setControlsEnabled(boolean enabled) {
        // INVISIBLE rather than GONE keeps the bottom bar's space in the layout while it is
        // hidden.
        bottomLayout.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        snapshotBtn.setEnabled(enabled);
        galleryBtn.setEnabled(enabled);
        speakBtn.setEnabled(enabled);
        voiceBtn.setEnabled(enabled);
    }

    /**
     * Phone audio is the inverse of isSelected: a selected button shows the pressed icon and
     * passes false to startSoundToPhone.
     */
    private void showMuteStatus(ImageView view, boolean isSelected) {
        new StringBuilder().append("showMuteStatus =").append(isSelected);
        if (session != null) {
            session.startSoundToPhone(0, !isSelected);
        }
        // Also called from the stream's worker thread (reconnectStream).
        runOnUiThread(() -> view.setImageResource(isSelected ? R.drawable.chair_window_voice_press : R.drawable.chair_window_voice_nonpress));
    }

    /**
     * Turning on first requests the device's audio output format on channel 0 and enables echo
     * handling, then starts sending phone audio; turning off only stops sending. The icon changes
     * only when the session checks pass.
     */
    private void setSpeak(boolean on) {
        if (session != null && session.isChannelConnected(0) && session.isSessionValid()) {
            if (on) {
                session.sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent(0));
                session.enableEcho(true);
                session.startSoundToDevice(0, true, 16000);
            } else {
                session.stopSoundToDevice(0);
            }
            showSpeak(on);
        }
    }

    // Loads the thumbnail bitmap when the thumbnail file exists.
    private Unit generateThumbnail(String path, Boolean isExists) {
        // Returns Unit so it fits the Kotlin function type SimThumbnailUtils expects; nothing is
        // loaded when the file is absent.
        if (isExists) {
            SimThumbnailUtils.getThumbnail(path, bitmap -> setThumbnail(bitmap));
        }
        return Unit.INSTANCE;
    }

    // Sets the thumbnail image.
    private Unit setThumbnail(Bitmap bitmap) {
        // A null bitmap leaves the current image in place.
        if (bitmap != null) {
            thumbnailIv.setImageBitmap(bitmap);
        }
        return Unit.INSTANCE;
    }

    // Sets the recording status and updates the UI accordingly.
    private void setRecording(boolean record) {
        // Starting needs mounted external storage; otherwise only a toast shows and recording
        // stays false.
        if (record) {
            if (com.bridarex.baselib.util.ScreenUtils.isExternalStorageMounted()) {
                recording = true;
                pointIv.setImageResource(R.drawable.chair_red_point);
                statusTv.setText("00:00");
                galleryBtn.setSelected(true);
                // Each recording gets a new file path from the device nickname, and the file is
                // created before the session writes to it.
                recordPath = FilePathUtil.createVideoFilePath(ChairLiveActivity.this, myCamera.getDeviceNickname());
                com.blankj.utilcode.util.FileUtils.createOrExistsFile(recordPath);
                // The listener reports through message 91, which writes the elapsed time into
                // statusTv; it posts only while recording is still true, so a callback arriving
                // after stop does not overwrite the cleared text.
                session.startRecording(recordPath, true, true, 0, 86400000L, new PlaybackListener() {
                    @Override
                    public void onStart() {
                        if (recording) {
                            Message msg = new Message();
                            msg.what = 91;
                            msg.obj = DateTimeHelper.formatDuration(0);
                            handler.sendMessage(msg);
                        }
                    }

                    // Progress is made relative to the first value seen: with a first value of
                    // 5000 and a later one of 17000, (17000 − 5000) / 1000 = 12 is formatted.
                    long firstValue = 0;

                    @Override
                    public void onProgress(long currentSecond) {
                        if (recording) {
                            if (firstValue == 0) {
                                firstValue = currentSecond;
                            }
                            final int value = (int) ((currentSecond - firstValue) / 1000);
                            Message msg = new Message();
                            msg.what = 91;
                            msg.obj = DateTimeHelper.formatDuration(value);
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onStop() {
                    }
                });
            } else {
                ToastUtil.showCenter(ChairLiveActivity.this, mActivity.getResources().getString(R.string.tips_no_sdcard));
            }
        } else {
            // The UI is reset first, then the recorder stops and the file is judged by its size:
            // above 0 shows a success toast and posts a sticky ShowFlag, otherwise the empty file
            // is deleted. Any exception is only logged, so the reset UI stays as it is.
            recording = false;
            pointIv.setImageResource(R.drawable.chair_green_point);
            statusTv.setText("");
            galleryBtn.setSelected(false);
            try {
                session.stopRecording(0);
                stopRecordingTimers();
                double fileSize = FileSizeUtil.getFileSize(recordPath, 1);
                if (fileSize > 0) {
                    ToastUtil.showCenter(mActivity, mActivity.getResources().getString(R.string.toast_record_ok));
                    EventBus.getDefault().postSticky(new ShowFlag(true));
                } else {
                    com.blankj.utilcode.util.FileUtils.delete(recordPath);
                    ToastUtil.showCenter(mActivity, mActivity.getResources().getString(R.string.toast_record_fail));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Captures a picture.
    private void capturePicture() {
        // The snapshot runs on a new thread, and saveSnapshot reports back through
        // onSnapshotSaved.
        if (com.bridarex.baselib.util.ScreenUtils.isExternalStorageMounted()) {
            new Thread(this::saveSnapshot).start();
        } else {
            ToastUtil.showCenter(ChairLiveActivity.this, getResources().getString(R.string.tips_no_sdcard));
        }

    }

    /**
     * Every text command goes out on channel 0 as IO ctrl type 800 after
     * EncryptUtils.encryptIfEnabled is given the text and the camera's getIpAddress value; an
     * empty result sends nothing. It is called from the scheduler thread as well as the UI and
     * stream threads.
     */
    private void sendCommand(String s) {
        if (myCamera == null) return;
        String str = EncryptUtils.INSTANCE.encryptIfEnabled(s, myCamera.getIpAddress(), true);
        if (session != null && !TextUtils.isEmpty(str)) {
            session.sendIOCtrlToChannel(0, 800, (str).getBytes());
        }

    }

    /**
     * Only the visible branch decides the settings icon, shown when permissionStatus is 0 and
     * hidden otherwise. The hidden branch leaves topLayout and bottomLayout untouched, so callers
     * hide those themselves.
     */
    private void showControls(boolean visible) {
        if (visible) {
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            if (durationChronometer != null) durationChronometer.setVisibility(View.VISIBLE);
            if (audienceTv != null) audienceTv.setVisibility(View.VISIBLE);
            if (statusTv != null) statusTv.setVisibility(View.VISIBLE);
            if (pointIv != null) pointIv.setVisibility(View.VISIBLE);
            if (permissionStatus != 0) {
                if (setIv != null) setIv.setVisibility(View.GONE);
            } else {
                if (setIv != null) setIv.setVisibility(View.VISIBLE);
            }
        } else {
            if (durationChronometer != null) durationChronometer.setVisibility(View.GONE);
            if (audienceTv != null) audienceTv.setVisibility(View.GONE);
            if (statusTv != null) statusTv.setVisibility(View.GONE);
            if (pointIv != null) pointIv.setVisibility(View.GONE);
            if (setIv != null) setIv.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a JSON object from the name and URL stored under USERNAME and HEAD in
     * SharedPreferences; state 0 sends Set_UserInfo, 1 sends Rm_UserInfo, and any other state
     * sends an object with no fields.
     */
    private void sendUserInfo(int state) {
        JSONObject object = new JSONObject();
        if (state == 0) {
            object.put("cmd", "Set_UserInfo");
            object.put("name", SpUtils.getString(this, "USERNAME"));
            object.put("url", SpUtils.getString(this, "HEAD"));
        } else if (state == 1) {
            object.put("cmd", "Rm_UserInfo");
            object.put("name", SpUtils.getString(this, "USERNAME"));
            object.put("url", SpUtils.getString(this, "HEAD"));
        }
        sendCommand(object.toString());
    }

    /**
     * FirmwareDialogHelper decides whether to prompt; its callback passes the dialog fields to
     * showFirmwareDialog and returns Unit for the Kotlin function type.
     */
    private void checkFirmware(String ver, String deviceId) {
        FirmwareDialogHelper.INSTANCE.checkAndShowPrompt(this, 22, ver, deviceId, (tag, txt, i, str) -> {
            showFirmwareDialog(tag, txt, i, str);
            return Unit.INSTANCE;
        });
    }

    /**
     * State 1 builds a two-item menu whose choice goes to onLibrarySelected; any other state opens
     * the audience dialog, which needs a non-null chiarUserInfo.
     */
    private void showMenu(int state, ChiarUserInfo chiarUserInfo, String settings) {
        Dialog shareBottomSheetDialog;
        if (state == 1) {
            List<String> list = new ArrayList<>();
            list.add(getResources().getString(R.string.baby_main_rg_library));
            list.add(getResources().getString(R.string.time_capsule));
            shareBottomSheetDialog = ChairDialogs.getInstance().createShareDialog(this, list, s2 -> onLibrarySelected(s2));
        } else {
            shareBottomSheetDialog = ChairDialogs.getInstance().createAudienceDialog(this, chiarUserInfo.getList_UserInfo());
        }
        shareBottomSheetDialog.show();
    }

    /**
     * Both sizes must be present and are parsed as decimal ints, so non-numeric text throws
     * NumberFormatException. A width of 1920 and a height of 1080 give the ratio "1920:1080" on
     * the video area, and the monitor gets the same size. adjustLayout is posted rather than
     * called, so it reads the area's height on a later pass.
     */
    private void applyResolution() {
        if (resolutionBean != null && !TextUtils.isEmpty(resolutionBean.getMainWidth()) && !TextUtils.isEmpty(resolutionBean.getMainHeight())) {
            int videoWidth = Integer.parseInt(resolutionBean.getMainWidth());
            int videoHeight = Integer.parseInt(resolutionBean.getMainHeight());
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(rootLayout);
            String ratio = "" + videoWidth + ":" + videoHeight;
            constraintSet.setDimensionRatio(R.id.videoPlayerAreaLayout, ratio);
            constraintSet.applyTo(rootLayout);
            videoMonitor.setVideoWidth(videoWidth);
            videoMonitor.setVideoHeight(videoHeight);
            videoPlayerArea.post(this::adjustLayout);
        }
    }

    private void adjustLayout() {
        int screenHeight = ScreenUtils.getAppScreenHeight();
        int containerHeight = videoPlayerArea.getHeight();
        // layoutWidth and layoutWidth2 hold the heights of the top and bottom bars.
        int layoutWidth = topLayout.getHeight();
        int layoutWidth2 = bottomLayout.getHeight();
        int remainingSpace = screenHeight - containerHeight;
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) videoPlayerArea.getLayoutParams();
        ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) topLayout.getLayoutParams();
        ConstraintLayout.LayoutParams layoutParams3 = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
        // Screen 2000, video area 1900, bars 150 and 200: only 100 is left, less than the taller
        // bar, so the video is centred and both bars sit over its top and bottom edges.
        if (remainingSpace < Math.max(layoutWidth, layoutWidth2)) {
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams2.topToTop = R.id.videoPlayerAreaLayout;
            layoutParams2.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            layoutParams2.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams2.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            layoutParams3.topToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams3.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            layoutParams3.bottomToBottom = R.id.videoPlayerAreaLayout;
            layoutParams3.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        } else if (remainingSpace < layoutWidth + layoutWidth2) {
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            layoutParams2.topToTop = R.id.videoPlayerAreaLayout;
            layoutParams2.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            layoutParams2.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams2.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            layoutParams3.topToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams3.topToBottom = R.id.videoPlayerAreaLayout;
            layoutParams3.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams3.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        } else {
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams2.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams2.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            layoutParams2.bottomToTop = R.id.videoPlayerAreaLayout;
            layoutParams2.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            layoutParams3.topToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams3.topToBottom = R.id.videoPlayerAreaLayout;
            layoutParams3.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams3.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        }
    }

    /**
     * The choice is matched by its label text against the same string resources used to build the
     * menu, so both must come from the same locale.
     */
    private void onLibrarySelected(String text) {
        String string = getResources().getString(R.string.baby_main_rg_library);
        if (text.equals(string)) {
            MediaLibraryActivity.startActivity(mActivity, deviceId, "CHAIR", true);
        } else if (text.equals(getResources().getString(R.string.time_capsule))) {
            MyLikeWonderfulActivity.startForDevice(mActivity, 22, "CHAIR", deviceId);
        }
    }

    /**
     * Also stops the progress ticks and resets progress to 0, so the next loading phase starts
     * from an empty bar.
     */
    public void hideLoading() {
        cancelTasks();
        videoLoadingLayout.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    private void cancelTasks() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        progress = 0;
    }

    /**
     * cancelTasks runs first, so repeated calls never stack two tick tasks; a new Timer is made
     * each time because a cancelled Timer cannot schedule again.
     */
    private void startProgressTimer() {
        cancelTasks();
        videoLoadingLayout.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setProgressNum(progress);
        loadingView.setMaxNum(100.0f);
        if (timer == null)
            timer = new Timer();
        if (progressTask == null) {
            progressTask = new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 6; // Message type indicating progress update
                    handler.sendMessage(msg);
                }
            };
        }
        if (timer != null)
            timer.schedule(progressTask, 0, 50); // Schedule progress update task every 50 milliseconds
    }

    /**
     * Called from worker threads during pause and teardown. It writes channel 0's current frame to
     * the path loadThumbnail reads, then posts a sticky SnapshotEvent holding PNG bytes of the
     * image decoded by decodeSampledFile with 960 and 540.
     */
    public void saveThumbnail() {
        if (com.bridarex.baselib.util.ScreenUtils.isExternalStorageMounted() && session != null) {
            String filePath = SimThumbnailUtils.getThumbnailFilePath(this, myCamera.getOnlineStatus(), myCamera.getDeviceNickname());
            com.blankj.utilcode.util.FileUtils.createOrExistsDir(filePath);
            boolean isSuccess = session.setSnapshotByBitmap(0, filePath, 0);
            if (isSuccess) {
                Bitmap bitmap = BitmapUtil.decodeSampledFile(filePath, 960, 540);
                SimThumbnailUtils.saveThumbnail(filePath);
                EventBus.getDefault().postSticky(new SnapshotEvent(com.bridarex.baselib.util.ScreenUtils.bitmapToPngBytes(bitmap), deviceId, 0));
            }
        }
    }

    /**
     * The thumbnail is taken first, while the stream is still shown, then the chronometer pauses
     * and stopSession runs.
     */
    private void pauseStream() {
        saveThumbnail();
        stopTiming();
        stopSession();
    }

    /**
     * Full teardown started by onDestroy; unlike releaseAll it leaves the ChairApplication pair
     * alone, because onDestroy clears that itself.
     */
    private void release() {
        saveThumbnail();
        stopChronometer();
        releaseStream();
        if (!executorService.isShutdown()) {
            executorService.shutdown();
        }
    }

    /**
     * Each callback either sets a flag or posts to handler, apart from code 2, which sends
     * commands straight away.
     */
    private CameraDataCallback avListener = new CameraDataCallback() {
        @Override
        public void receiveSessionInfo(StreamClient camera, int errCode) {
            switch (errCode) {
                case -20015:
                    Message msg2 = new Message();
                    msg2.what = 273;
                    msg2.arg1 = errCode;
                    handler.sendMessage(msg2);
                    // A remote close is also reported as a disconnect.
                case -20016:
                    Message msg = new Message();
                    msg.what = 274;
                    msg.arg1 = errCode;
                    handler.sendMessage(msg);
                    break;
                // On code 2 it announces the user again and sends CHECK and CHECK_ONLINE; their
                // replies come back through receiveIOCtrlData.
                case 2:
                    sendUserInfo(0);
                    sendCommand("CHECK");
                    sendCommand("CHECK_ONLINE");
                    break;
            }
            Message msg3 = new Message();
            msg3.what = 0;
            msg3.arg1 = errCode;
            handler.sendMessage(msg3);
            new StringBuilder().append("receiveSessionInfo --------- resultCode:").append(errCode);
        }

        @Override
        public void receiveAudioData(StreamClient camera, int channelId, byte[] samples, byte[] info, int timeStamp) {

        }

        @Override
        public void receiveFrameInfo(StreamClient camera, int channelId, int bitmapResolution, boolean isIFrame, boolean isVisible, boolean isLandscape, int playbackBarPointCount, byte[] picData) {
            // Only key frames set the flag, which ends the onResume retry loop.
            if (isIFrame) {
                framesAvailable = true;
            }
        }

        @Override
        public void sendIOCtrlCallback(StreamClient camera, int channelId, int requestCode, byte[] info, int result, boolean afterSendHasFinish) {

        }

        @Override
        public void receiveVideoData(StreamClient camera, int channelId, byte[] picData, byte[] frameInfo, int playbackBarPointCount) {

        }

        @Override
        public void receiveIOCtrlData(StreamClient camera, int channelId, int requestCode, byte[] info) {
            // Only replies of type 801 are used: the bytes are decoded as UTF-8 and trimmed, and
            // the text is posted as message 3 only if it parses as JSON.
            if (801 == requestCode) {
                String strInfo = new String(info, StandardCharsets.UTF_8).trim().replace("", "");
                if (JsonUtil.isJsonString(strInfo)) {
                    Message message = new Message();
                    message.what = 3;
                    Bundle data = new Bundle();
                    data.putString("", strInfo);
                    message.setData(data);
                    handler.sendMessage(message);
                }
            }
        }

    };

    @Override
    public void onSessionReady() {
        super.onSessionReady();
        if (recording) setRecording(false);
        new Thread(this::pauseStream).start();
    }

    /**
     * Runs on the onResume retry thread up to 10 times. Each call re-adds avListener, restores the
     * talk-back and voice states, rebinds the monitor and announces the user again, without
     * connecting the session anew.
     */
    private void reconnectStream() {
        handler.sendEmptyMessage(258);
        session.addStatusListener(avListener);
        setSpeak(speaking);
        showMuteStatus(voiceBtn, permission);
        if (videoMonitor != null) {
            videoMonitor.detachCamera();
            videoMonitor.attachCamera(session, 0);
        }
        sendUserInfo(0);
    }

    /**
     * Used by onPause; it takes the same steps in the same order as pauseStream.
     */
    private void pauseStream2() {
        saveThumbnail();
        stopTiming();
        stopSession();
    }

    private void saveSnapshot() {
        // Runs on the thread started by capturePicture; the session writes channel 0's picture to
        // a new photo path and calls back when done.
        String filePath = FilePathUtil.createPhotoFilePath(mActivity, myCamera.getDeviceNickname());
        session.takeSnapshot(mActivity, 0, filePath, (fileName, uri) -> onSnapshotSaved(fileName, uri));
    }

    // Shows a toast message indicating that the screenshot was saved successfully and triggers an event bus message.
    private void onSnapshotSaved(String fileName, Uri uri) {
        ToastUtil.showCenter(mActivity, getResources().getString(R.string.toast_snapshot_ok));
        EventBus.getDefault().postSticky(new AutoFlag(true));
    }

    // Releases all resources and shuts down the scheduled executor service.
    private void releaseAll() {
        // Same steps as release, plus clearing ChairApplication's pair, so the next launch takes
        // its camera from the extras and makes a new StreamClient; used by onBackPressed.
        saveThumbnail();
        stopChronometer();
        releaseStream();
        if (!executorService.isShutdown()) {
            executorService.shutdown();
        }
        ChairApplication.setSessionAndCamera(null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 291 is the settings request from onClick; a returned name replaces deviceName, which
        // onBackPressed hands back to the caller.
        if (requestCode == 291 && resultCode == RESULT_OK && data != null) {
            deviceName = data.getStringExtra("deviceName");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending handler messages are dropped first, and the firmware dialog is dismissed
        // allowing state loss because the activity is being destroyed.
        handler.removeCallbacksAndMessages(null);
        if (bottomSheetDialog != null) {
            bottomSheetDialog.dismissAllowingStateLoss();
        }
        if (recording) setRecording(false);
        // Teardown runs on a new thread, while hideLoading and clearing the shared pair run here;
        // the thread works on this activity's own session and camera fields.
        new Thread(this::release).start();
        hideLoading();
        ChairApplication.setSessionAndCamera(null, null);
        hasError = false;
    }

    @Override
    public void onRestart() {
        super.onRestart();

    }

    @Override
    public void onBackPressed() {
        // The result carries deviceName, including any name changed in settings, before the
        // activity finishes.
        Bundle bundle = new Bundle();
        bundle.putString("deviceName", deviceName);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        handler.removeCallbacksAndMessages(null);
        if (recording) setRecording(false);
        new Thread(ChairLiveActivity.this::releaseAll).start();
        hideLoading();
        isFinish = true;
        hasError = false;
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the session runs on a new thread, and an active recording is stopped here on
        // the UI thread.
        new Thread(this::pauseStream2).start();
        if (recording) setRecording(false);
    }




}
