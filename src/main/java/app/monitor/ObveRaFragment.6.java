package app.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.bridarex.babypro.R;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.bean.BaseDataBean;
import com.bridarex.baselib.database.MediaFileDBUtils;
import com.bridarex.baselib.database.DeviceDbUtils;
import com.bridarex.baselib.database.entity.DeviceInfoEntity;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.AspectRatioUtils;
import com.bridarex.baselib.util.TaskExecutor;
import com.bridarex.baselib.util.DeviceUtil;
import com.bridarex.baselib.util.FileSizeUtil;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.decoding.VideoMonitorDrag;
import com.bridarex.device.widget.MusicPlayerViewOld;
import com.bridarex.device.widget.VerticalDrawerControlLayout;
import com.bridarex.device_share.manager.WatchTimeUtils;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.camera.InterfaceCtrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;

import app.reminder.SilentFlag;
import app.reminder.KeyValueMarked;
import app.reminder.KeyValueNode;

import app.dialog.DeviceController;
import app.dialog.NoticeDialog;
import app.dialog.FenceDialogFragment;

import app.cloud.CloudHelper;

import app.config.ServerConfig;

import app.command.CameraCommands;

public class ObveRaFragment extends BaseDialogFragment implements View.OnClickListener,
        NoticeDialog.ControlListener, CloudHelper.CloudListener,
        FenceDialogFragment.OnFenceActionListener, DeviceController.DeviceListener, MyCamera.FrameListener {
    public String recordTime;
    public String aiBox;
    public ProgressListener connectionListener;
    public TextView titleText;
    public String fenceDetectTime;
    public TextView subtitleView;
    public String fenceDetectSense;
    public boolean cameraStarted;
    public String cameraModel;
    public String getDisconnectedLayout;
    public String sleepTracking;
    public String volume;
    public String dangerDisplay;
    public String betaFlag;
    public String deviceModel;
    public String ild;
    public String cryAppease;
    public MusicPlayerViewOld musicPlayer;
    public String utimeStart;
    public String utimeEnd;
    public VideoMonitorDrag videoView;
    public String fenceActivity;
    public String dangerActivity;
    public ImageView ivRecord;
    public String firmware;
    public String version;
    public Timer timer;
    public TimerTask refreshTask;
    public ImageView ivMenuSettings;
    public String babyFace;
    public String settingsJson;
    public TextView recordTimeText;
    public String babyBlock;
    public int orientationMode;
    public String cameraUid;
    public String snapshotPath;
    public AnimationDrawable loadingAnimation;
    public String otaContent;
    public boolean hasRecorded;
    public LinearLayout controlLayout;
    public MyCamera camera;
    public boolean streamingStarted2;
    public ButtonM actionButton;
    public boolean isSleeping;
    public ConstraintLayout topLayout;
    public ConstraintLayout babyStateLayout;
    public ConstraintLayout bottomLayout2;
    public boolean streamingStarted;
    public boolean connected;
    public boolean h265Enabled;
    public boolean isPendingStart;
    public ImageView recordButton;
    public TaskExecutor deviceStatus;
    public boolean isSpeaking;
    public boolean isRecordingVideo;
    public ImageView soundButton;
    public int receiveCode;
    public ImageView pictureButton;
    public int permissionStatus;
    public String babyDanger;
    public String babyFence;
    public String babyEase;
    public String babyResolution;
    public String channelKey;
    public String firmwareCode;
    public Timer refreshTimer;
    public VerticalDrawerControlLayout drawerLayout;
    public ImageView ivPlay;
    public String firmwareVersion;
    public String audio;
    public String lumi;
    public TimerTask connectTask;
    public ImageView backButton2;
    public String cont;
    public String cryDetectSense;
    public String satu;
    public String appeaseMusic;
    public String temperature;
    public String breathingLed;
    public TextView bottomText;
    public String humidity;
    public ArrayList<String> musicList = new ArrayList<>();

    // 视频画质设置
    public final int[] resolutionLabels = {R.string.baby_monitor_resolution_2k, R.string.baby_monitor_resolution_1080, R.string.baby_monitor_resolution_360};

    public String currentVersion = "";
    public String temperatureUnit = "0";
    /**
     * This starts true. resumeVideo sets it to false once the stream has been started by hand.
     */
    public boolean autoPlay = true;
    /**
     * This is cleared when the view is hidden with a camera and set again by resumeVideo. It gates
     * reattachCamera and the restart after settings.
     */
    public boolean actionsEnabled = true;
    public String hostAddress = "";
    public boolean resumable = true;
    public String closeAi = "0";
    public boolean soundEnabled = true;
    public int cameraStatus = 0;
    /**
     * Single calls on this list are synchronized. Iterating over it still needs a lock on the list
     * itself.
     */
    public final List<String> pendingCommands = Collections.synchronizedList(new ArrayList<>());
    public final Handler handler;
    public final InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener;

    /**
     * The start time is taken on the calling thread before the worker starts. Any elapsed time
     * measured in waitForResult therefore includes the thread start-up delay.
     */
    public final void checkStatusAsync(ResultCallback callback) {
        long startTime = System.currentTimeMillis();
        new Thread(() -> waitForResult(callback, startTime)).start();
    }

    /**
     * Exceptions are swallowed, so this can run as an executor task from detachCamera without
     * failing the task.
     */
    public final void stopRecordingQuietly() {
        try {
            camera.TK_stopRecording(0);
        } catch (Exception e) {
            new StringBuilder().append("录像线程停止出现异常[").append(e.getMessage()).append("]");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent == null)
            return;
        final Bundle bundle = intent.getExtras();
        if (bundle == null)
            return;
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                // Every field here is overwritten. A key missing from the result sets its field to
                // null, or false for getBoolean. This replaces defaults such as temperatureUnit
                // "0" and closeAi "0", and can also leave musicList null.
                case 1:
                    babyFace = bundle.getString("baby_Face");
                    babyBlock = bundle.getString("baby_Block");
                    babyDanger = bundle.getString("baby_DANGER");
                    babyFence = bundle.getString("baby_FENCE");
                    babyEase = bundle.getString("baby_EASE");
                    breathingLed = bundle.getString("baby_BREATHING_LED");
                    appeaseMusic = bundle.getString("baby_MUSIC_APPEASING");
                    cryDetectSense = bundle.getString("baby_CRY_DETECT_SENSE");
                    babyResolution = bundle.getString("baby_RES");
                    temperature = bundle.getString("baby_TEMPERATURE");
                    temperatureUnit = bundle.getString("temperature_unit");
                    humidity = bundle.getString("baby_HUMIDITY");
                    channelKey = bundle.getString("FH");
                    firmwareCode = bundle.getString("FC");
                    firmwareVersion = bundle.getString("FV");
                    lumi = bundle.getString("LUMI");
                    cont = bundle.getString("CONT");
                    satu = bundle.getString("SATU");
                    audio = bundle.getString("AUDIO");
                    utimeStart = bundle.getString("UTIME_START");
                    utimeEnd = bundle.getString("UTIME_END");
                    volume = bundle.getString("VOLUME");
                    dangerDisplay = bundle.getString("baby_dis_DANGER");
                    deviceModel = bundle.getString("baby_dis_FENCE");
                    cryAppease = bundle.getString("baby_CRY_APPEASE");
                    dangerActivity = bundle.getString("baby_set_DANGER");
                    fenceActivity = bundle.getString("baby_set_FENCE");
                    musicList = bundle.getStringArrayList("musicList");
                    String deviceName = bundle.getString("deviceName");
                    h265Enabled = bundle.getBoolean("isH265Encode");
                    sleepTracking = bundle.getString("baby_SLEEP_TRACKING");
                    aiBox = bundle.getString("AIBOX");
                    cameraModel = bundle.getString("CAMERA_MODEL");
                    recordTime = bundle.getString("record_time");
                    closeAi = bundle.getString("CLOSE_AI");
                    ild = bundle.getString("ILD");
                    boolean setH265 = bundle.getBoolean("isSetH265");
                    // An empty device name leaves the title and the camera uid unchanged.
                    if (!TextUtils.isEmpty(deviceName)) {
                        titleText.setText(deviceName);
                        titleText.setSingleLine(true);
                        titleText.setSelected(true);
                        subtitleView.setText(deviceName);
                        if (camera != null) {
                            camera.setUid(deviceName);
                        }
                    }
                    if (setH265) {
                        // Restarting the stream needs session and channel 0 connected, actions
                        // enabled, and a stream that is neither auto-playing nor started. The view
                        // is attached 3000 ms after "start", on a Handler of the calling thread's
                        // looper.
                        if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0) && actionsEnabled) {
                            if (!autoPlay && !cameraStarted) {
                                CameraCommands.send(camera, "start");
                                new Handler().postDelayed(() -> attachCamera(), 3000);
                            }
                        }
                    }
                    // With actions disabled, a settings result reconnects and shows the view, and
                    // it also turns resumable off.
                    if (!actionsEnabled) {
                        resumable = false;
                        connectCamera();
                        startProgressTimer();
                        videoView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    // Zoom is reset before the new resolution is applied, so the old scale is not
                    // carried over to the new frame size.
                    videoView.resetZoom();
                    babyResolution = bundle.getString("dev_res");
                    channelKey = bundle.getString("FH");
                    dangerActivity = bundle.getString("isDangerous");
                    fenceActivity = bundle.getString("isFence");
                    isSpeaking = bundle.getBoolean("isSpeaking");
                    applyQuality(babyResolution);
                    break;
                default:
                    break;
            }
        }
    }

    public final void takeSnapshot2() {
        try {
            // Only a successful save posts message 6 and registers the file with the media
            // database. A failed save gives no feedback.
            boolean success = camera.TK_setSnapshotByCurrentBitmap(0, snapshotPath, Long.MAX_VALUE, false);
            if (success) {
                Message msg = handler.obtainMessage();
                msg.what = 6; // snapshot saved
                handler.sendMessage(msg);

                MediaFileDBUtils.INSTANCE.notifyVideoChanged(snapshotPath);
            }
        } catch (Exception e) {
            new StringBuilder().append("截图线程出现异常[").append(e.getMessage()).append("]");
        }
    }

    /**
     * The timers are nulled after cancel because a cancelled Timer cannot schedule again. A later
     * start must create new ones, and a second call here does nothing.
     */
    public final void releaseCamera() {
        orientationMode = 0;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (connectTask != null) {
            connectTask.cancel();
            connectTask = null;
        }
    }

    public final void resetPictureButton() {
        pictureButton.setImageResource(R.drawable.simcam_window_picture_nonpress);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement ProgressListener, or attaching throws
        // ClassCastException.
        connectionListener = (ProgressListener) context;
    }

    /**
     * Stopping the recording is submitted to deviceStatus, so it runs off the calling thread. The
     * view detach and timer release happen only when videoView exists.
     */
    public final void detachCamera() {
        if (isRecordingVideo) {
            deviceStatus.submit(() -> stopRecordingQuietly());
        }
        if (videoView != null) {
            videoView.TK_deattachCamera();
            releaseCamera();
        }
    }

    public final void reattachCamera() {
        // The view is detached before attaching, so it ends up bound to channel 0 of the current
        // camera. Nothing happens while actions are disabled.
        if (actionsEnabled) {
            videoView.TK_deattachCamera();
            videoView.TK_attachCamera(camera, 0);
        }
    }

    public final void hideControls(boolean autoHide, boolean force) {
        // connected is cleared only when neither flag is set and actions are disabled. The layout
        // is always hidden and the progress timer always stopped.
        if (!force && !actionsEnabled && !autoHide) {
            connected = false;
        }
        controlLayout.setVisibility(View.GONE);
        stopProgressTimer();
    }

    public final void hideLoading() {
        hideControls(false, false);
    }

    public final void startRecording(boolean h264Mode) {
        if (camera != null) {
            // The recording limit is 24 * 3600 * 1000 = 86,400,000 ms, which is 24 hours. In
            // h264Mode the audio-less start is tried first. If it returns false, or h264Mode is
            // false, the channel recording with audio is tried.
            if (h264Mode && camera.TK_startRecordingWithoutAudio(getDisconnectedLayout, true, 0, 24 * 3600 * 1000L)) {
                stopSleepTimers();
                startSleepTimer();
                // On a successful start the sleep timers are restarted and the camera listener is
                // cleared. The thumbnail is tied to the same recording path.
                camera.TK_setCameraListener(null);
                camera.setThumbnailPath(getDisconnectedLayout, activity);
            } else if (camera.TK_startRecordingForChannel(getDisconnectedLayout, true, 0, 24 * 3600 * 1000L)) {
                stopSleepTimers();
                startSleepTimer();
                camera.TK_setCameraListener(null);
                camera.setThumbnailPath(getDisconnectedLayout, activity);
            }
        }
    }

    public final void stopRecording() {
        try {
            camera.TK_stopRecording(0);
            stopSleepTimers();
            double vSize = FileSizeUtil.getFileSize(getDisconnectedLayout, 1);
            // Any size above 0.0 counts as a saved recording. Otherwise the path is handed to
            // j_2.l and the failure toast is shown instead of the success toast.
            if (vSize > 0.0) {
                ToastUtil.showTop(activity, activity.getResources().getString(R.string.toast_record_ok));
                MediaFileDBUtils.INSTANCE.notifyImageChanged(getDisconnectedLayout);
                vi.c_2.c().o(new SilentFlag(true));
            } else {
                com.blankj.utilcode.util.j_2.l(getDisconnectedLayout);
                ToastUtil.showTop(activity, activity.getResources().getString(R.string.toast_record_fail));
            }
        } catch (Exception e) {
            new StringBuilder().append("录像线程停止出现异常[").append(e.getMessage()).append("]");
        }
    }

    /**
     * This resets cameraStatus to 0, cancels both timers, and makes the record button usable
     * again.
     */
    public void resetPlayState() {
        cameraStatus = 0;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        recordButton.setClickable(true);
        recordButton.setEnabled(true);
    }

    @Override
    public void openFence(DialogFragment dialogFragment) {
        dialogFragment.x2();
        Bundle param = new Bundle();
        param.putString("baby_FENCE", babyFence);
        param.putString("baby_RES", babyResolution);
        param.putString("baby_FH", channelKey);
        param.putString("baby_HUMIDITY", humidity);
        param.putString("baby_TEMPERATURE", temperature);
        param.putString("baby_dis_DANGER", dangerDisplay);
        param.putString("baby_dis_FENCE", deviceModel);
        param.putString("baby_set_FENCE", fenceActivity);
        param.putString("FENCEDET_TIME", fenceDetectTime);
        param.putString("FENCEDET_SENSE", fenceDetectSense);
        param.putString("FLAG_AROUT", "fence");
        param.putInt("RECEIVE_CODE", receiveCode);
        if (camera != null) {
            vi.c_2.c().o(new KeyValueNode("camera", camera));
        }
        i2.a_2.c().a("/baby_pro/BabyProFenceActivity").with(param).navigation(activity);
    }

    /**
     * With useHttp false, the camera's video width doubles as an online flag: 1 starts the
     * connection, 0 shows the offline state, and any other value does nothing. With useHttp true,
     * the server's answer sets that flag to 1 only when the message is exactly "device online",
     * and to 0 otherwise.
     */
    public final void refreshConnection(boolean useHttp) {
        if (camera != null) {
            if (!useHttp) {
                if (camera.getVideoWidth() == 1) {
                    startConnection();
                } else if (camera.getVideoWidth() == 0) {
                    showOfflineState();
                }
            } else {
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("deviceId", camera.getDeviceNickname());
                String url = ServerConfig.getServerPath("getDeviceStatus", 3);
                OkHttp3Utils.getInstance().postAsync(url, paramMap, new JsonCallback<BaseDataBean>() {
                    @Override
                    public void onError(Call call, IOException e) {
                        resetVideoState(ObveRaFragment.this);
                    }

                    @Override
                    public void onSuccess(BaseDataBean result) {
                        if (result == null) {
                            if (activity != null) {
                                ToastUtil.showCenter(activity, activity.getResources().getString(R.string.failed_to_get_data));
                            }
                            resetVideoState(ObveRaFragment.this);
                            return;
                        }
                        // Both is_success 1 and 0 are handled. Any other value leaves the camera
                        // state, versions and views untouched.
                        if (1 == result.getIs_success() || result.getIs_success() == 0) {
                            if ("device online".equals(result.getMsg())) {
                                ObveRaFragment.callRefresh(ObveRaFragment.this);
                                getCamera(ObveRaFragment.this).setVideoWidth(1);
                            } else {
                                resetVideoState(ObveRaFragment.this);
                                getCamera(ObveRaFragment.this).setVideoWidth(0);
                            }
                            if (!TextUtils.isEmpty(result.getData()) && Integer.parseInt(result.getData()) > 0) {
                                getCamera(ObveRaFragment.this).setHardwareVersion(result.getData());
                            }
                            if (!TextUtils.isEmpty(result.getDatas())) {
                                getCamera(ObveRaFragment.this).setFirmwareVersion(result.getDatas());
                            }
                            refreshStatus(ObveRaFragment.this);
                        }
                    }
                });
            }
        } else {
            // With no camera, one is rebuilt from the device id stored by getCameraEventBus. An
            // empty stored id does nothing. The builder sets video width 1, so the recursive
            // refreshConnection(false) goes straight to startConnection.
            String deviceId = SPUtils.getInstance("BabyProFragment").getString("PRO_deviceId", "");
            if (!TextUtils.isEmpty(deviceId)) {
                DeviceInfoEntity deviceInfoEntity = DeviceDbUtils
                        .queryDevice(Utils.getApp().getApplicationContext(), deviceId);
                camera = new MyCamera.CameraBuilder()
                        .withUid(deviceInfoEntity.deviceName)
                        .withUserName(DeviceUtil.getString(Utils.getApp().getApplicationContext(), "USERUID"))
                        .withDeviceNickname(deviceInfoEntity.deviceId)
                        .withIpAddress(deviceInfoEntity.tutkId)
                        .withVideoWidth(1).withServerAddress(deviceInfoEntity.deviceAccount)
                        .withServerName(deviceInfoEntity.devicePassword).withOnlineStatus(deviceInfoEntity.deviceType)
                        .withSceneName(deviceInfoEntity.sceneName).withColorMode(deviceInfoEntity.permissionStatus)
                        .withSensorType(deviceInfoEntity.shareStatus).withFrameRate(deviceInfoEntity.babyVoicePermission)
                        .withDeviceModel(deviceInfoEntity.pushSwitch).withDeviceSerial(deviceInfoEntity.nickname)
                        .withExtraInfo(deviceInfoEntity.dateBirth).withVendorInfo(deviceInfoEntity.bindTime)
                        .withDeviceVersion(deviceInfoEntity.permissionReview).withEncryptionKey(deviceInfoEntity.permissionControl)
                        .withAuthToken(deviceInfoEntity.permissionPush).build();
                camera.setFrameListener(this);
                refreshConnection(false);
                titleText.setText(camera != null ? camera.getUid() : activity.getString(R.string.baby_monitor_pro));
                titleText.setSingleLine(true);
                titleText.setSelected(true);
                subtitleView.setText(camera != null ? camera.getUid() : activity.getString(R.string.baby_monitor_pro));
                subtitleView.setSingleLine(true);
                subtitleView.setSelected(true);
                refreshWifiStatus();
            }
        }
    }

    /**
     * Ready means session and channel 0 are connected and hostAddress is non-empty. Every false
     * result also shows the connect toast.
     */
    public final boolean isCameraReady() {
        if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
            if (!TextUtils.isEmpty(hostAddress)) {
                return true;
            }
        }
        ToastUtil.showTop(activity, w0(R.string.camera_connet));
        return false;
    }

    /**
     * isPendingStart is set even when the camera block below is skipped. The connection is only
     * opened when a camera exists and the "registTutk" preference is true.
     */
    public final void startLiveView(boolean showLoading) {
        if (showLoading) {
            startProgressTimer();
        }
        babyStateLayout.setVisibility(View.GONE);
        topLayout.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        isPendingStart = true;
        if (camera != null && DeviceUtil.getBoolean(activity, "registTutk")) {
            // The argument 30 is passed to IOTC_Setup_Session_Alive_Timeout before any listener or
            // connection is set up.
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
            // Listeners are registered before connecting, so callbacks raised during connect reach
            // them. Queued commands are dropped and the old session is disconnected first, so each
            // start opens a fresh session.
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            camera.TK_registerFrameInfoListener(frameInfoListener);
            camera.TK_removeAllCmd();
            camera.TK_disconnect();
            camera.TK_connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
            camera.TK_start(0);
            camera.TK_startShow(0, false, false, false);
            videoView.TK_deattachCamera();
            videoView.TK_attachCamera(camera, 0);
            soundButton.setEnabled(true);
            sendCommand("CHECK_ONLINE");
        }
    }

    @Override
    public void onDialogClick(DialogFragment dialogFragment, int action) {
        dialogFragment.w2();
        if (action == 0) {
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", camera.getDeviceNickname());
            bundle.putString("VER", version);
            bundle.putString("BEAT", betaFlag);
            bundle.putString("baby_FIRMWARE", firmware);
            vi.c_2.c().o(new KeyValueNode("camera", camera));
            i2.a_2.c().a("/baby_pro/BabyProFirmwareUpdateNewActivity").with(bundle)
                    .navigation();
        } else if (action == 1) {
            if (!TextUtils.isEmpty(firmware) && !TextUtils.isEmpty(otaContent) && "1".equals(firmware)) {
                if (permissionStatus == 0) {
                    checkOtaContent(otaContent);
                }
            }
        }
    }

    /**
     * The restart block runs only while cameraStarted is false, and camera must be non-null there.
     * It sets autoPlay to false, so later calls skip the progress timer.
     */
    public final void resumeVideo() {
        if (autoPlay) {
            startProgressTimer();
        }
        isSleeping = false;
        babyStateLayout.setVisibility(View.GONE);
        topLayout.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        if (!cameraStarted) {
            CameraCommands.send(camera, "start");
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            setSoundEnabled(soundEnabled);
            soundButton.setEnabled(true);
            videoView.TK_deattachCamera();
            videoView.TK_attachCamera(camera, 0);
            pictureButton.setEnabled(true);
            ivRecord.setEnabled(true);
            isSleeping = false;
            actionsEnabled = true;
            autoPlay = false;
            ivPlay.setVisibility(View.GONE);
            if (musicPlayer != null) {
                musicPlayer.setIsSleeping(false);
            }
        }
    }

    /**
     * Only the "camera" key with a non-null value is handled. The device nickname is stored for
     * the rebuild path in refreshConnection, and the frame listener moves to the new camera.
     */
    @vi.l_2(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueNode keyValueNode) {
        if (keyValueNode.getKey().equals("camera")) {
            if (keyValueNode.getValue() != null) {
                camera = (MyCamera) keyValueNode.getValue();
                if (camera != null && !TextUtils.isEmpty(camera.getDeviceNickname())) {
                    SPUtils.getInstance("BabyProFragment").put("PRO_deviceId", camera.getDeviceNickname());
                }
                if (camera != null) {
                    cameraUid = camera.getIpAddress();
                    camera.setFrameListener(this);
                }
            }
        }
    }

    @Override
    public void i1(boolean hidden) {
        cameraStarted = hidden;
        if (hidden) {
            bottomLayout2.setVisibility(View.GONE);
            resumable = false;
            if (drawerLayout != null) {
                updateDrawerState(false);
            }
            hideControls(false, false);
            releaseCamera();
            // The camera teardown runs only with a camera, so actionsEnabled stays unchanged when
            // there is none. The connection state at the moment of hiding is posted along with the
            // camera.
            if (camera != null) {
                actionsEnabled = false;
                CameraCommands.send(camera, "suspend");
                camera.TK_stopSoundToPhone(0);
                camera.TK_unregisterVideoDataListeners(camera.videoDataListener);
                if (camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                    vi.c_2.c().o(new KeyValueMarked("camera", camera, true));
                } else {
                    vi.c_2.c().o(new KeyValueMarked("camera", camera, false));
                }
                if (isSpeaking) {
                    applySpeakerState(false);
                    camera.TK_stopSoundToDevice(0);
                    isSpeaking = false;
                    musicPlayer.setVoicePlaying(false);
                }
                if (isRecordingVideo) {
                    flushPictureFrames();
                }
                // A screenshot is only taken for a stream that was started by hand (autoPlay
                // false) and has started streaming. hasRecorded marks this, and showing the view
                // again clears it.
                if (!autoPlay && (streamingStarted2 || streamingStarted)) {
                    hasRecorded = true;
                    captureScreenshot();
                }
                if (loadingAnimation != null) {
                    loadingAnimation.stop();
                    loadingAnimation = null;
                }
                // Queued commands are discarded while hidden. CHECK_ONLINE is sent again when the
                // view is shown.
                pendingCommands.clear();
            }
            pictureButton.setEnabled(false);
            ivRecord.setEnabled(false);
            if (activity != null) {
                AspectRatioUtils.setAspectHeight(activity, ivPlay);
            }
            ivPlay.setVisibility(View.VISIBLE);
            videoView.TK_deattachCamera();
        } else {
            hasRecorded = false;
            WatchTimeUtils.INSTANCE.queryWatchTime(settingsJson, time -> finishActivity(time));
            if (camera != null) {
                camera.TK_registerIOTCListener(camera.iotcListener);
                camera.TK_registerVideoDataListeners(camera.videoDataListener);
                camera.TK_registerFrameInfoListener(frameInfoListener);
            }
            sendCommand("CHECK_ONLINE");
            // The watch-time check runs 500 ms after the listeners are registered again, not at
            // once.
            new Handler().postDelayed(() -> checkWatchTime(), 500);
            startProgressTimer();
        }
        super.i1(hidden);
    }

    public interface ProgressListener {
        public void onResolutionSelected(int index);
    }

    public interface ResultCallback {
        void onResult(boolean result);
    }

}
