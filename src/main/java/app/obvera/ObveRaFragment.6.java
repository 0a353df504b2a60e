package app.obvera;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.c_2;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.c0_2;
import com.blankj.utilcode.util.j_2;
import com.blankj.utilcode.util.w_2;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseFragment2;
import com.bridarex.baselib.bean.BaseDataBean;
import com.bridarex.baselib.database.DeviceInfoDao;
import com.bridarex.baselib.database.MediaFileDBUtils;
import com.bridarex.baselib.database.entity.DeviceInfoEntity;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.FileSizeUtil;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.MonitorListener;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.decoding.VideoMonitorDrag;
import com.bridarex.device.dialog.FloatDialog;
import com.bridarex.device.dialog.QualityDialog;
import com.bridarex.device.widget.MusicPlayerViewOld;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.CameraEvent2;
import events.DeviceVisibilityEvent;
import events.StopRecordEvent;

import app.dialog2.AppUpdateDialog;
import app.dialog2.FenceSettingDialogFragment;
import app.dialog2.FirmwareUpdateDialog;

import popups.ConfirmDialog;

import stats.CameraStatsUtils;
import api.UrlBuilder;

/**
 * Fragment for one camera's live view and settings. The camera arrives by event or is rebuilt from
 * a saved device id. Channel 0 is the only channel used throughout.
 */
public class ObveRaFragment extends BaseFragment2 implements View.OnClickListener, AppUpdateDialog.UpdateListener, ConfirmDialog.ScreenStateListener, FenceSettingDialogFragment.FenceDialogListener, FirmwareUpdateDialog.UpdateResultCallback, MyCamera.CameraCallback {
    public TextView nameView;
    public String fenceDetectTime;
    public TextView fullTitleView;
    public String fenceDetectSense;
    public boolean isHidden;
    public String cameraModel;
    public String recordFilePath;
    public String sleepTracking;
    public String volume;
    public CountDownTimer countDownTimer;
    public String dangerDisabled;
    public String beta;
    public String disFence;
    public String ildState;
    public String cryAppease;
    public MusicPlayerViewOld musicPlayer;
    public String utimeStart;
    public String utimeEnd;
    public VideoMonitorDrag videoMonitor;
    public String setFence;
    public String dangerActivity;
    public AppUpdateDialog firmwareDialog;
    public ImageView optionButton;
    public String firmware;
    public String babyVersion;
    public Timer pollTimer;
    public TimerTask refreshTask;
    public FirmwareUpdateDialog confirmDialog;
    public RelativeLayout videoLayout;
    public String babyFace;
    public String babyBlock;
    public int refreshCount;
    public ButtonM qualityButton;
    public String cameraUid;
    public String firmwareUrl;
    public LinearLayout controlLayout;
    public MyCamera camera;
    public boolean isAudioEnabled;
    public BabyTutkInfoBean tutkInfo;
    public ConstraintLayout liveLayout;
    public ConstraintLayout babyStateLayout;
    public boolean isWaiting;
    public int batteryLevel;
    public ConstraintLayout clLoading;
    public boolean encodeH265;
    public boolean connected;
    public MonitorListener cameraListener;
    public boolean isSoundToDevice;
    public ImageView captureButton;
    public boolean isRecording;
    public int receiveCode;
    public ImageView captureButton2;
    public int permissionStatus;
    public ImageView ivVideoRecord;
    public String danger;
    public String fence;
    public String appease;
    public String resolution;
    public String frameHeight;
    public ConfirmDialog connectionWatcher;
    public String flipCenter;
    public Timer refreshTimer;
    public ImageView bottomLayout2;
    public String frameVersion;
    public String audio;
    public String luminance;
    public TimerTask refreshTimerTask;
    public ImageView fullscreenButton;
    public String contrast;
    public String cryDetectSense;
    public ImageView audioButton;
    public String saturation;
    public String musicAppeasing;
    public String temperature;
    public String breathingLed;
    public String humidity;
    public String statusText;
    public TextView noPictureText;
    public String recordTime;
    public String aiBox;
    public ConnectStatusListener connectListener;
    public ArrayList<String> musicList = new ArrayList<>();
    public String tempUnit = "0";
    public boolean isFirstLoad = true;
    public boolean isCameraReady = true;
    public String bindingCode2 = "";
    public boolean isActive = true;
    public boolean autoPlayFlag = true;
    public String aiSwitchValue = "0";
    public boolean autoPlayEnabled = true;
    public int lastAction = 0;
    /**
     * Single calls are synchronized; iterating over the list still requires holding its lock.
     */
    public final List<String> pendingCommands = Collections.synchronizedList(new ArrayList<>());
    public final Handler uiHandler;
    public final InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener;

    public interface ConnectStatusListener {
        void onStatusChanged(int status);
    }

    public interface BooleanCallback {
        void onResult(boolean value);
    }

    /**
     * Only RESULT_OK results that carry extras are applied. Request 1 copies the settings screen
     * back. Request 2 applies quality changes. Any key missing from the bundle sets its field to
     * null, replacing defaults such as tempUnit "0" and aiSwitchValue "0".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return;
        }
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == 1) {
                babyFace = bundle.getString("baby_Face");
                babyBlock = bundle.getString("baby_Block");
                danger = bundle.getString("baby_DANGER");
                fence = bundle.getString("baby_FENCE");
                appease = bundle.getString("baby_EASE");
                breathingLed = bundle.getString("baby_BREATHING_LED");
                musicAppeasing = bundle.getString("baby_MUSIC_APPEASING");
                cryDetectSense = bundle.getString("baby_CRY_DETECT_SENSE");
                resolution = bundle.getString("baby_RES");
                temperature = bundle.getString("baby_TEMPERATURE");
                tempUnit = bundle.getString("temperature_unit");
                humidity = bundle.getString("baby_HUMIDITY");
                frameHeight = bundle.getString("FH");
                flipCenter = bundle.getString("FC");
                frameVersion = bundle.getString("FV");
                luminance = bundle.getString("LUMI");
                contrast = bundle.getString("CONT");
                saturation = bundle.getString("SATU");
                audio = bundle.getString("AUDIO");
                utimeStart = bundle.getString("UTIME_START");
                utimeEnd = bundle.getString("UTIME_END");
                volume = bundle.getString("VOLUME");
                dangerDisabled = bundle.getString("baby_dis_DANGER");
                disFence = bundle.getString("baby_dis_FENCE");
                cryAppease = bundle.getString("baby_CRY_APPEASE");
                dangerActivity = bundle.getString("baby_set_DANGER");
                setFence = bundle.getString("baby_set_FENCE");
                musicList = bundle.getStringArrayList("musicList");
                String name = bundle.getString("deviceName");
                encodeH265 = bundle.getBoolean("isH265Encode");
                sleepTracking = bundle.getString("baby_SLEEP_TRACKING");
                aiBox = bundle.getString("AIBOX");
                cameraModel = bundle.getString("CAMERA_MODEL");
                recordTime = bundle.getString("record_time");
                aiSwitchValue = bundle.getString("CLOSE_AI");
                ildState = bundle.getString("ILD");
                boolean encodeHEVC = bundle.getBoolean("isSetH265");
                // A null or empty name leaves both titles and the camera's name unchanged.
                if (!TextUtils.isEmpty(name)) {
                    nameView.setText(name);
                    nameView.setSingleLine(true);
                    nameView.setSelected(true);
                    fullTitleView.setText(name);
                    if (camera != null) {
                        camera.setDeviceName(name);
                    }
                }
                // The view is only reattached when session and channel 0 are connected, the view
                // is ready, it is not the first load and the fragment is visible. The reattach
                // waits 3000 ms, i.e. 3 s.
                if (encodeHEVC) {
                    if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0) && isCameraReady && !isFirstLoad && !isHidden) {
                        CameraStatsUtils.report(camera, "start");
                        new Handler().postDelayed(() -> attachCameraView(), 3000L);
                    }
                }
                // If the view is not ready, auto play is turned off and the progress indicator is
                // shown instead.
                if (!isCameraReady) {
                    autoPlayFlag = false;
                    waitForResultStop();
                    showProgress();
                    videoMonitor.setVisibility(View.VISIBLE);
                }
            } else if (requestCode == 2) {
                // The view is reset before the new resolution is applied.
                videoMonitor.resetView();
                resolution = bundle.getString("dev_res");
                frameHeight = bundle.getString("FH");
                dangerActivity = bundle.getString("isDangerous");
                setFence = bundle.getString("isFence");
                isSoundToDevice = bundle.getBoolean("isSpeaking");
                applyResolution(resolution);
            }

        }
    }

    public final void setPictureIdle() {
        ivVideoRecord.setImageResource(R.drawable.simcam_window_picture_nonpress);
    }

    /**
     * Fields are nulled after cancelling, so a second call does nothing beyond zeroing
     * refreshCount.
     */
    public final void releaseResources() {
        refreshCount = 0;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (refreshTimerTask != null) {
            refreshTimerTask.cancel();
            refreshTimerTask = null;
        }
    }

    /**
     * Exceptions are caught so the calling task keeps going.
     */
    public final void stopRecordingThread() {
        try {
            camera.TK_stopRecording(0);
        } catch (Exception e) {
            new StringBuilder().append("\u5f55\u50cf\u7ebf\u7a0b\u505c\u6b62\u51fa\u73b0\u5f02\u5e38[")
                    .append(e.getMessage()).append("]");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ConnectStatusListener, or this cast throws
        // ClassCastException.
        connectListener = (ConnectStatusListener) context;
    }

    /**
     * Rebinds the view only while it is ready, detaching first.
     */
    public final void reattachCamera() {
        if (isCameraReady) {
            videoMonitor.TK_deattachCamera();
            videoMonitor.TK_attachCamera(camera, 0);
        }
    }

    /**
     * The recording stop is handed to cameraListener before the view is detached. Timers are only
     * released when a view exists.
     */
    public final void releaseCamera() {
        if (isRecording) {
            cameraListener.execute(this::stopRecordingThread);
        }
        if (videoMonitor != null) {
            videoMonitor.TK_deattachCamera();
            releaseResources();
        }

    }

    public final void hideControlPanel() {
        setControlsState(false, false);
    }

    /**
     * The two flags only decide whether isWaiting is cleared, which needs both false and the view
     * not ready. The panel is hidden and progress stopped in every case.
     */
    public final void setControlsState(boolean show, boolean visible) {
        if (!visible && !isCameraReady && !show) {
            isWaiting = false;
        }
        controlLayout.setVisibility(View.GONE);
        stopProgress();
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day limit. If the audio-less start returns false,
     * the regular start is tried next. After either succeeds, the record timers restart and the
     * camera listener is cleared.
     */
    public final void startRecording(boolean withoutAudio) {
        if (camera != null) {
            if (withoutAudio && camera.TK_startRecordingWithoutAudio(recordFilePath, true, 0, 24 * 60 * 60 * 1000L)) {
                stopRecordTimers();
                startRecordTimer();
                camera.TK_setCameraListener(null);
                camera.setThumbnailPath(recordFilePath, hostContext);
            } else if (camera.TK_startRecordingForChannel(recordFilePath, true, 0, 24 * 60 * 60 * 1000L)) {
                stopRecordTimers();
                startRecordTimer();
                camera.TK_setCameraListener(null);
                camera.setThumbnailPath(recordFilePath, hostContext);
            }
        }
    }

    /**
     * An exception here skips both toasts and the stop event.
     */
    public final void stopRecording() {
        try {
            camera.TK_stopRecording(0);
            stopRecordTimers();
            // Keep the recording only if the file has any content
            if (FileSizeUtil.getFileSize(recordFilePath, 1) > 0.0) {
                ToastUtil.showShort(hostContext, hostContext.getResources().getString(R.string.toast_record_ok));
                MediaFileDBUtils.Companion.addMediaFile(recordFilePath);
                EventBus.getDefault().post(new StopRecordEvent(true));
            } else {
                j_2.l(recordFilePath);
                ToastUtil.showShort(hostContext, hostContext.getResources().getString(R.string.toast_record_fail));
            }
        } catch (Exception e) {
            new StringBuilder().append("\u5f55\u50cf\u7ebf\u7a0b\u505c\u6b62\u51fa\u73b0\u5f02\u5e38[")
                    .append(e.getMessage()).append("]");
        }
    }

    /**
     * Can be called repeatedly. It always re-enables the capture button, even when no timer was
     * running.
     */
    public void stopHeartbeat() {
        lastAction = 0;
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        captureButton.setClickable(true);
        captureButton.setEnabled(true);
    }

    /**
     * The camera event is posted before navigating, and only when a camera exists.
     */
    @Override
    public void onSetFence(c_2 dialog) {
        dialog.x2();
        Bundle bundle = new Bundle();
        bundle.putString("baby_FENCE", fence);
        bundle.putString("baby_RES", resolution);
        bundle.putString("baby_FH", frameHeight);
        bundle.putString("baby_HUMIDITY", humidity);
        bundle.putString("baby_TEMPERATURE", temperature);
        bundle.putString("baby_dis_DANGER", dangerDisabled);
        bundle.putString("baby_dis_FENCE", disFence);
        bundle.putString("baby_set_FENCE", setFence);
        bundle.putString("FENCEDET_TIME", fenceDetectTime);
        bundle.putString("FENCEDET_SENSE", fenceDetectSense);
        bundle.putString("FLAG_AROUT", "fence");
        bundle.putInt("RECEIVE_CODE", receiveCode);
        if (camera != null)
            EventBus.getDefault().post(new CameraEvent2("camera", camera));
        ARouter.getInstance().build("/baby_pro/BabyProFenceActivity").with(bundle).navigation(hostContext);

    }

    /**
     * The start time is taken on the caller's thread before the worker starts. Elapsed time
     * therefore includes thread start-up. waitForResult runs on the new thread, not the caller's.
     */
    public final void runAsyncCheck(BooleanCallback callback) {
        final long start = System.currentTimeMillis();
        new Thread(() -> waitForResult(callback, start)).start();
    }

    /**
     * With retry false, the cached connect status decides: 1 reconnects, 0 shows offline, any
     * other value does nothing. With retry true, the server is asked. With no camera, one is
     * rebuilt from the saved device id.
     */
    public final void refreshDeviceStatus(boolean retry) {
        if (camera != null) {
            if (!retry) {
                if (camera.getConnectStatus() == 1) {
                    reconnectCamera();
                } else if (camera.getConnectStatus() == 0) {
                    showOffline();
                }
                return;
            }

            Map<String, String> params = new HashMap<>();
            params.put("deviceId", camera.getDeviceId());
            String url = UrlBuilder.build("getDeviceStatus", 3);
            OkHttp3Utils.getInstance()
                    .post(url, params, new JsonCallback<BaseDataBean>() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            updateSleepView(ObveRaFragment.this);
                        }

                        @Override
                        public void onSuccess(BaseDataBean bean) {
                            if (bean == null) {
                                if (hostContext != null) {
                                    ToastUtil.showMessage(hostContext, hostContext.getResources().getString(R.string.failed_to_get_data));
                                }
                                updateSleepView(ObveRaFragment.this);
                                return;
                            }

                            // Both 0 and 1 count as an answer. Only the exact message "device
                            // online" marks the camera online; any other message marks it offline.
                            if (1 == bean.getIs_success() || bean.getIs_success() == 0) {
                                if ("device online".equals(bean.getMsg())) {
                                    callRefreshStatus(ObveRaFragment.this);
                                    getCamera(ObveRaFragment.this).setConnectStatus(1);
                                } else {
                                    updateSleepView(ObveRaFragment.this);
                                    getCamera(ObveRaFragment.this).setConnectStatus(0);
                                }


                                // data must be numeric. Only values above 0 are stored, so "0"
                                // leaves the previous status data in place.
                                if (!TextUtils.isEmpty(bean.getData()) && Integer.parseInt(bean.getData()) > 0) {
                                    getCamera(ObveRaFragment.this).setStatusData(bean.getData());
                                }
                                if (!TextUtils.isEmpty(bean.getDatas())) {
                                    getCamera(ObveRaFragment.this).setExtraData(bean.getDatas());
                                }

                                resetRecordTimer(ObveRaFragment.this);
                            }
                        }
                    });
        } else {
            // No camera yet: rebuild it from the device id saved earlier
            String deviceId = w_2.d("BabyProFragment").i("PRO_deviceId", "");
            if (!TextUtils.isEmpty(deviceId)) {
                DeviceInfoEntity entity = DeviceInfoDao.getDevice(c0_2.a().getApplicationContext(), deviceId);
                camera = new MyCamera.Builder()
                        .deviceName(entity.deviceName)
                        .userUid(SpUtils.getString(c0_2.a().getApplicationContext(), "USERUID"))
                        .deviceId(entity.deviceId)
                        .tutkId(entity.tutkId)
                        .status(1)
                        .account(entity.deviceAccount)
                        .password(entity.devicePassword)
                        .deviceType(entity.deviceType)
                        .sceneName(entity.sceneName)
                        .permissionStatus(entity.permissionStatus)
                        .shareStatus(entity.shareStatus)
                        .babyVoicePermission(entity.babyVoicePermission)
                        .pushSwitch(entity.pushSwitch)
                        .nickname(entity.nickname)
                        .dateBirth(entity.dateBirth)
                        .bindTime(entity.bindTime)
                        .permissionReview(entity.permissionReview)
                        .permissionControl(entity.permissionControl)
                        .permissionPush(entity.permissionPush)
                        .build();
                camera.setCameraCallback(this);
                // This call takes the non-retry branch, so the rebuild never repeats itself.
                refreshDeviceStatus(false);

                nameView.setText(camera != null ? camera.getDeviceName() : hostContext.getString(R.string.baby_monitor_pro));
                nameView.setSingleLine(true);
                nameView.setSelected(true);
                fullTitleView.setText(camera != null ? camera.getDeviceName() : hostContext.getString(R.string.baby_monitor_pro));
                fullTitleView.setSingleLine(true);
                fullTitleView.setSelected(true);

                refreshSignalView();
            }
        }
    }

    /**
     * Playable means session and channel 0 are connected and a binding code is present. Otherwise
     * a toast is shown.
     */
    public final boolean isCameraPlayable() {
        if (camera == null || !camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0) || TextUtils.isEmpty(this.bindingCode2)) {
            ToastUtil.showShort(hostContext, getString(R.string.camera_connet));
            return false;
        }
        return true;
    }

    /**
     * Listeners are registered only when the "registTutk" preference is set. The queued commands
     * are cleared and the old link is dropped before connecting, so channel 0 starts from a new
     * session. connected is set true even when that block is skipped.
     */
    public final void connectCamera(boolean withProgress) {
        if (withProgress) {
            showProgress();
        }
        babyStateLayout.setVisibility(View.GONE);
        liveLayout.setVisibility(View.VISIBLE);
        videoMonitor.setVisibility(View.VISIBLE);
        connected = true;
        if (camera != null && SpUtils.getBoolean(hostContext, "registTutk")) {
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            camera.TK_registerFrameInfoListener(frameInfoListener);
            camera.TK_removeAllCmd();
            camera.TK_disconnect();
            camera.TK_connect(camera.getUid(), camera.getAccount(), camera.getPassword());
            camera.TK_start(0);
            camera.TK_startShow(0, false, false, false);
            // Detach before attach so the view is bound to this camera only once.
            videoMonitor.TK_deattachCamera();
            videoMonitor.TK_attachCamera(camera, 0);
            captureButton2.setEnabled(true);
            sendCommand("CHECK_ONLINE");
        }
    }

    /**
     * Choice 0 opens the firmware screen. Choice 1 checks OTA content only when firmware is "1", a
     * URL is set and permissionStatus is 0.
     */
    @Override
    public void onResult(c_2 dialog, int which) {
        dialog.w2();
        if (which == 0) {
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", camera.getDeviceId());
            bundle.putString("VER", babyVersion);
            bundle.putString("BEAT", beta);
            bundle.putString("baby_FIRMWARE", firmware);
            EventBus.getDefault().post(new CameraEvent2("camera", camera));
            ARouter.getInstance().build("/baby_pro/BabyProFirmwareUpdateNewActivity").with(bundle).navigation();
        } else if (which == 1) {
            if (!TextUtils.isEmpty(firmware) && !TextUtils.isEmpty(firmwareUrl) && "1".equals(firmware)) {
                if (permissionStatus == 0)
                    checkOtaContent(firmwareUrl);
            }
        }
    }

    /**
     * Teardown order: queued UI work is dropped first so nothing runs against released views. Then
     * dialogs, timers and recording are stopped, and state is reset so the next show starts fresh.
     * The camera is shut down last, before leaving EventBus and calling super.
     */
    @Override
    public void f1() {
        uiHandler.removeCallbacksAndMessages(null);

        if (hostContext != null) {
            QualityDialog.getInstance(hostContext).dismiss();
            FloatDialog.getInstance(hostContext).dismiss();
        }

        if (firmwareDialog != null) {
            firmwareDialog.x2();
        }
        if (confirmDialog != null) {
            confirmDialog.x2();
        }

        stopHeartbeat();
        cleanUp();
        stopRecordTimers();
        cancelPendingTasks();
        // Clearing the binding code makes isCameraPlayable return false until it is set again.
        bindingCode2 = "";
        isActive = false;
        connected = false;
        autoPlayFlag = true;
        batteryLevel = 0;

        EventBus.getDefault().post(new DeviceVisibilityEvent(true));

        // Camera shutdown order: detach the view, unregister listeners, stop audio both ways, stop
        // the show, stop channel 0, then disconnect.
        if (camera != null) {
            CameraStatsUtils.report(camera, "stop");
            releaseCamera();
            camera.TK_unregisterIOTCListener(camera.iotcListener);
            camera.TK_unregisterVideoDataListeners(camera.videoDataListener);
            camera.TK_unregisterAudioListener();
            camera.TK_unRegisterFrameInfoListener();
            camera.TK_stopSoundToDevice(0);
            camera.TK_stopAcousticEchoCanceler();
            camera.TK_stopSoundToPhone(0);
            camera.TK_stopShow();
            camera.TK_stop(0);
            camera.TK_disconnect();
            camera.setPlayState(0);
        }

        if (connectionWatcher != null) {
            connectionWatcher.stop();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        EventBus.getDefault().unregister(this);

        super.f1();
    }

    /**
     * camera must be non-null when the fragment is not hidden. Progress is only shown on the first
     * load, because isFirstLoad is cleared here.
     */
    public final void startLiveView() {
        if (isFirstLoad) {
            showProgress();
        }
        isAudioEnabled = false;
        babyStateLayout.setVisibility(View.GONE);
        liveLayout.setVisibility(View.VISIBLE);
        videoMonitor.setVisibility(View.VISIBLE);
        if (!isHidden) {
            CameraStatsUtils.report(camera, "start");
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            pauseStream(autoPlayEnabled);
            captureButton2.setEnabled(true);
            videoMonitor.TK_deattachCamera();
            videoMonitor.TK_attachCamera(camera, 0);
            ivVideoRecord.setEnabled(true);
            optionButton.setEnabled(true);
            isAudioEnabled = false;
            isCameraReady = true;
            isFirstLoad = false;
            bottomLayout2.setVisibility(View.GONE);
            if (musicPlayer != null) {
                musicPlayer.setIsSleeping(false);
            }
        }
    }

    /**
     * Sticky, so the last CameraEvent2 is delivered on registration too. The device id is saved
     * under "PRO_deviceId" so refreshDeviceStatus can rebuild the camera later.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(CameraEvent2 event) {
        if (event.getKey().equals("camera") && event.getValue() != null) {
            camera = (MyCamera) event.getValue();

            if (camera != null && !TextUtils.isEmpty(camera.getDeviceId())) {
                w_2.d("BabyProFragment").m("PRO_deviceId", camera.getDeviceId());
            }

            if (camera != null) {
                cameraUid = camera.getUid();
                camera.setCameraCallback(this);
            }
        }
    }
}
