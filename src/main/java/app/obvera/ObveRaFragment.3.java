package app.obvera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.babypro.bean.UpdateContentBean;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.base.BaseFragment2;
import com.bridarex.baselib.base.BaseActivityUtils;
import com.bridarex.baselib.bean.FirmwareVersionBean;
import com.bridarex.baselib.bean.SetPermissionBean;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.RequestBodyUtils;
import com.bridarex.baselib.util.DensityUtil;
import com.bridarex.baselib.util.ByteUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.MonitorListener;
import com.bridarex.baselib.util.EncodingUtils;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.decoding.VideoMonitorDrag;
import com.bridarex.device.util.FirmwareDialogHelper;
import com.bridarex.device.util.BackgroundImageHelper;
import com.bridarex.device.widget.ControlMenuView;
import com.bridarex.device.widget.ControlView;
import com.bridarex.device.widget.MusicPlayerViewOld;
import com.bridarex.device_share.manager.WatchTimeUtils;
import com.tencent.mmkv.MMKV;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.camera.InterfaceCtrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import okhttp3.Call;

import app.dialog2.FirmwareUpdateDialog;
import app.dialog2.AppUpdateDialog;
import app.dialog2.FenceSettingDialogFragment;

import popup.ConfirmDialog;

import api.UrlBuilder;

import stats.CameraStatsUtils;

public class ObveRaFragment extends BaseFragment2 implements View.OnClickListener, AppUpdateDialog.UpdateListener
        , ConfirmDialog.ScreenStateListener
        , FenceSettingDialogFragment.FenceDialogListener
        , FirmwareUpdateDialog.UpdateResultCallback
        , MyCamera.CameraStateListener {

    /**
     * Shared by every instance of this fragment. Single calls are synchronized, but iterating the
     * list still has to hold its lock by hand.
     */
    public static List<BabyTutkInfoBean> babyInfoList = Collections.synchronizedList(new ArrayList<BabyTutkInfoBean>());
    public TextView titleText;
    public boolean isHidden;
    public String recordPath;
    public TextView currentMusicView;
    public Activity activity;
    public Dialog loadingDialog;
    public String versionName;
    public RelativeLayout recordIndicatorLayout;
    public String currentMusicName;
    public MusicPlayerViewOld musicPlayer;
    public VideoMonitorDrag videoMonitor;
    public ImageView recordButton;
    public AppUpdateDialog appUpdateDialog;
    public String updateContent;
    public ImageView audioButton;
    public ActivityResultLauncher<Intent> intentLauncher;
    public boolean hasUpdate;
    public ImageView fullScreenButton;
    public String currentVersion;
    public FirmwareUpdateDialog firmwareUpdateDialog;
    public RelativeLayout fullRecordLayout;
    public String deviceModel;
    public TextView fullRecordTime;
    public int batteryLevel;
    public ButtonM qualityButton;
    public String cameraUid;
    public String firmwareUrl;
    public String lastMusicName;
    public boolean isFullScreen;
    public RelativeLayout fmButtonLayout;
    public boolean connectedOnce;
    public CricleProgressBarTextView progressBar;
    public MyCamera camera;
    public ButtonM liveButton;
    public boolean isBabySleeping;
    public int pendingRetries;
    public BabyTutkInfoBean tutkInfo;
    public ConstraintLayout liveLayout;
    public int connectAttempts;
    public boolean isConnecting;
    public MonitorListener cameraListener;
    public ImageView captureButton;
    public boolean isRecording;
    public boolean isSpeaking;
    public int videoWidth;
    public String deviceNickname;
    public ImageView captureButton2;
    public int permissionStatus;
    public ControlView controlView;
    public ImageView ivVideoRecord;
    public int bitrate;
    public int qualityLevel;
    public int audioChannels;
    public ImageView fullSpeakButton;
    public TimerTask refreshTask;
    public ControlMenuView controlMenuView;
    public ImageView fullCaptureButton;
    public TextView portraitTimeText;
    public TextView statusText;
    public String deviceSn;
    public String currentFm;
    /**
     * Indexed by qualityLevel: 0 is 2K, 1 is 1080 and 2 is 360, so setResolution only accepts 0 to
     * 2.
     */
    public final int[] resolutionOptions = {R.string.baby_monitor_resolution_2k, R.string.baby_monitor_resolution_1080,
            R.string.baby_monitor_resolution_360};
    public String newVersionNumber = "";
    public String deviceIdForLog = "";
    public boolean isFirstLoad = true;
    public boolean isCameraReady = true;
    public boolean isAudioEnabled = true;
    public int lastActionFlag = 0;
    public boolean autoRotate = true;
    public int lastAction = 0;
    public final BackgroundImageHelper deviceStateHolder = new BackgroundImageHelper();
    public final Function0<Unit> timeoutCallback;
    public final Function1<Integer, Unit> progressCallback;
    public final Handler.Callback handlerCallback;
    public final Handler uiHandler;
    public final InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener;

    /**
     * Re-binds the camera's listeners to this fragment and reattaches the video view. Without a
     * context it does nothing, and without a network it only shows a toast.
     */
    private void restoreVideoView() {
        if (hostContext == null) {
            return;
        }
        if (!DensityUtil.isNetworkAvailable(hostContext)) {
            ToastUtil.showDefault(hostContext, hostContext.getResources().getString(R.string.no_net));
            return;
        }
        // With no camera or video view, nothing is attached, but the ready, first-load and
        // connecting flags below are still reset.
        if (camera != null && videoMonitor != null) {
            captureButton2.setEnabled(true);
            ivVideoRecord.setEnabled(true);
            audioButton.setEnabled(true);
            videoMonitor.setVisibility(View.VISIBLE);
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            camera.TK_registerFrameInfoListener(frameInfoListener);
            if (!isHidden) {
                CameraStatsUtils.report(camera, "start");
            }
            // The stream is started only on the first load. Later calls only detach and reattach
            // the view.
            if (isFirstLoad) {
                camera.TK_startShow(0, false, false, false);
            }
            // Detaching first keeps the view from being attached to the camera twice when this
            // runs again.
            videoMonitor.TK_deattachCamera();
            videoMonitor.TK_attachCamera(camera, 0);
            pauseStream(isAudioEnabled);
            BaseActivityUtils.logDeviceView(deviceIdForLog, camera.getDeviceId(), camera.getDeviceName());
        }
        isCameraReady = true;
        isFirstLoad = false;
        isConnecting = false;

    }

    /**
     * Shows the "playing" bar. currentMusicName must not be null, because its length is read.
     */
    private void showMusicPlaying() {
        musicPlayer.setPlayState(true);
        // && binds tighter than ||, so this redraws when the name changed while the text view
        // exists, or whenever the FM bar is hidden.
        if (!TextUtils.equals(currentMusicName, lastMusicName) && currentMusicView != null
                || fmButtonLayout.getVisibility() != View.VISIBLE) {
            sendCommand("CHECK_ONLINE");
            fmButtonLayout.setVisibility(View.VISIBLE);
            // Names longer than 4 characters get a fixed maximum width so the marquee scrolls
            // instead of the text stretching.
            if (currentMusicName.length() > 4) {
                setTextMaxWidth(currentMusicView, R.dimen.dp_110);
            }
            currentMusicView.setText(getResources().getString(R.string.device_playing) + currentMusicName);
            startMarquee(currentMusicView);
        }
        // Stored on every call, so a repeat call with the same name and a visible bar skips the
        // redraw.
        lastMusicName = currentMusicName;
        deviceStateHolder.update(lastMusicName);
    }

    public static CricleProgressBarTextView getProgressBar(ObveRaFragment fragment) {
        return fragment.progressBar;
    }

    public static int getPendingRetries(ObveRaFragment fragment) {
        return fragment.pendingRetries;
    }

    /**
     * Asks the server for the latest firmware for this model. It returns early while there is no
     * camera, and failures are ignored.
     */
    private void checkFirmwareUpdate() {
        String url = UrlBuilder.build("ota/ota/app/getNewVersion", 0);
        if(camera==null){
            return;
        }
        OkHttp3Utils.getInstance().post(url, RequestBodyUtils.create(ByteUtils.encode(camera.getModelId())), new JsonCallback<FirmwareVersionBean>() {
            // Waits until the device info is known, then compares its firmware version with the server's
            private void compareVersion() {
                // Polls every 100 ms until the device info arrives, with no upper bound. That is
                // why it runs on its own thread, started in onSuccess.
                while (ObveRaFragment.getBabyInfo(ObveRaFragment.this) == null) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        new StringBuilder().append("固件版本获取线程中断出现异常[").append(e.getMessage()).append("]");
                    }
                }
                String version = ObveRaFragment.getBabyInfo(ObveRaFragment.this).getVER();
                if(null == version){
                    return;
                }
                // Keeps only the part before the first slash, e.g. "120/abc" becomes "120".
                if(version.contains("/")){
                    version = version.substring(0, version.indexOf("/"));
                }
                if (!TextUtils.isEmpty(ObveRaFragment.getCameraName(ObveRaFragment.this)) && !TextUtils.isEmpty(version)){
                    // Both values must be plain decimal integers, because parseInt throws
                    // NumberFormatException otherwise and nothing here catches it.
                    int cameraVersion = Integer.parseInt(ObveRaFragment.getCameraName(ObveRaFragment.this));
                    int babyVersion = Integer.parseInt(version);
                    // Only a strictly newer server version sends CHECK_UPDATE and marks an update
                    // as available. Equal or older versions do nothing.
                    if (cameraVersion > babyVersion) {
                        ObveRaFragment.postCommand(ObveRaFragment.this,
                                "CHECK_UPDATE," + ObveRaFragment.getCameraName(ObveRaFragment.this));
                        ObveRaFragment.setUpdateAvailable(ObveRaFragment.this, true);
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(FirmwareVersionBean data) {
                if(data==null){
                    return;
                }
                if (data.getIs_success() == 1) {
                    // Takes the text between the first dot and ".zip", e.g. "fw.215.zip" gives
                    // "215". A name with more dots keeps the extra ones, e.g. "fw.a.215.zip" gives
                    // "a.215".
                    if(data.getData().contains(".zip")){
                        ObveRaFragment.setPreviousValue(ObveRaFragment.this,
                                data.getData().substring(data.getData().indexOf(".") + 1, data.getData().indexOf(".zip")));
                    }
                    // Started on a new thread because compareVersion may sleep for a long time.
                    new Thread(() -> compareVersion()).start();

                }
            }
        });
    }

    /**
     * Returns true when actions are allowed. While the baby is sleeping it returns false, with a
     * toast only if a context is attached.
     */
    private boolean checkNotSleeping() {
        if (!isBabySleeping) {
            return true;
        }

        if (hostContext != null) {
            ToastUtil.showTop(hostContext, getString(R.string.baby_sleeping));
        }
        return false;
    }

    public static int getVideoWidth(ObveRaFragment fragment) {
        return fragment.videoWidth;
    }

    /**
     * A private-mode value of 0 inside the watch-time window leaves the screen instead of showing
     * video. If the settings JSON fails to parse, the video is shown anyway.
     */
    private void checkOnline() {
        try {
            SetPermissionBean permissionBean = new Gson().fromJson(deviceModel, SetPermissionBean.class);
            if (permissionBean.getIsPrivate() == 0) {
                WatchTimeUtils instance = WatchTimeUtils.instance;
                if (instance.isInWatchTime(instance.getServerTime(), permissionBean.getWatchtime())) {
                    goBack();
                    return;
                }
            }
        } catch (Exception e) {
            new StringBuilder().append("解析隐私时间出现异常:").append(e.getMessage());
        }
        restoreVideoView();
    }

    private void saveBabyPro2kFlag() {
        // Keyed per device ID, so each camera keeps its own flag.
        String key = "BABY_PRO_2K" + camera.getDeviceId();
        SPUtils.getInstance("BABY_PRO").put(key, true);
    }

    /**
     * Toggles recording. It acts only while both the session and channel 0 are connected, and
     * otherwise does nothing.
     */
    private void stopRecording2() {
        if (hostContext == null) {
            return;
        }

        if (camera != null) {
            if (camera.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
                if (isRecording) {
                    isRecording = false;
                    bitrate = 0;
                    // Recording start and stop run through cameraListener, not inline on this
                    // thread.
                    cameraListener.execute(() -> stopRecording());
                    if (isFullScreen) {
                        fullRecordLayout.setVisibility(View.GONE);
                        fullRecordTime.setText("");
                        recordButton.setImageResource(R.drawable.live_view_iv_record_enable);
                    } else {
                        recordIndicatorLayout.setVisibility(View.GONE);
                        portraitTimeText.setText("");
                        captureButton.setImageResource(R.drawable.simcam_window_video_nonpress);
                    }
                } else {
                    // Recording needs an SD card. Without one, only a toast is shown and no state
                    // changes.
                    if (DensityUtil.hasSdCard()) {
                        // The timer is started and the flag set before recording begins, so the
                        // time label starts at 00:00.
                        startRefreshTimer();
                        recordPath = FilePathUtil.getRecordPath(hostContext, camera.getDeviceId());
                        isRecording = true;
                        if (isFullScreen) {
                            fullRecordLayout.setVisibility(View.VISIBLE);
                            fullRecordTime.setText("00:00");
                            recordButton.setImageResource(R.drawable.live_view_iv_record_disable);
                        } else {
                            recordIndicatorLayout.setVisibility(View.VISIBLE);
                            portraitTimeText.setText("00:00");
                            captureButton.setImageResource(R.drawable.simcam_window_video_press);
                        }
                        // Audio is recorded only when both permissionStatus and audioChannels are
                        // non-zero. It is copied to a final local so the lambda can capture it.
                        boolean withAudio = permissionStatus != 0 && audioChannels != 0;
                        cameraListener.execute(() -> startRecording(withAudio));
                    } else {
                        ToastUtil.showDefault(hostContext, getString(R.string.tips_no_sdcard));
                    }
                }
            }
        }
    }

    public static int getLastAction(ObveRaFragment fragment) {
        return fragment.lastAction;
    }

    private void reconnectCamera() {
        runAsyncCheck(show -> showReconnectMessage(show));
        // Reconnects only when a camera exists and the "registTutk" preference is set. Otherwise
        // only the async check above runs.
        if (camera != null && SpUtils.getBoolean(hostContext, "registTutk")) {
            camera.setPaused(false);
            if (!camera.TK_isSessionConnected()) {
                // The session timeout is set before TK_connect so it applies to the new session.
                IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
                camera.TK_connect(camera.getUid(), camera.getViewAccount(), camera.getViewPassword());
            }
            if (!camera.TK_isChannelConnected(0)) {
                camera.TK_start(0);
            }
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            camera.TK_registerFrameInfoListener(frameInfoListener);
            // cameraUid must be set before sendCommand, because sendCommand does nothing while it
            // is null.
            cameraUid = camera.getUid();
            camera.TK_startShow(0, false, false, false);
            captureButton2.setEnabled(true);
            sendCommand("CHECK_ONLINE");
            connectedOnce = true;
        }
    }

    private void saveBabyVersion(String fmVersion) {
        String key = "BABY_VER_" + camera.getDeviceId();
        SPUtils.getInstance("BABY").put(key, fmVersion);
    }

    public static String getCurrentVersion(ObveRaFragment fragment) {
        return fragment.currentVersion;
    }

    /**
     * Zoom is reset before resizing so the enlarged view does not keep the portrait zoom. The
     * layout goes to MATCH_PARENT and the screen is locked to landscape.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void enterFullScreen() {
        if (activity == null) {
            return;
        }
        int fullWidth;
        int fullHeight;
        videoMonitor.resetZoom();
        ViewGroup.LayoutParams lp = liveLayout.getLayoutParams();
        fullWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        fullHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = fullWidth;
        lp.height = fullHeight;
        liveLayout.setLayoutParams(lp);
        ViewGroup.LayoutParams layoutParams = fullSpeakButton.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        fullSpeakButton.setLayoutParams(layoutParams);
        ViewGroup.LayoutParams videoLp = videoMonitor.getLayoutParams();
        videoLp.width = fullWidth;
        videoLp.height = fullHeight;
        videoMonitor.setLayoutParams(videoLp);
        loadThumbnail();
        applyOrientation(true);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (appUpdateDialog != null) {
            appUpdateDialog.w2();
        }
        if (firmwareUpdateDialog != null) {
            firmwareUpdateDialog.w2();
        }
        // Restores the saved video scale, with 0 when none was stored.
        applyVideoScale(MMKV.defaultMMKV().decodeInt("VideoScale", 0));
    }

    /**
     * activity must not be null here. It is finished before the broadcast, and the camera and
     * settings go along in the bundle.
     */
    private void openFloatWindow() {
        activity.finish();
        Intent intent = new Intent();
        intent.setAction("com.bridarex.cn.aiothd.action.FLOATWINDOW");
        Bundle bundle = new Bundle();
        bundle.putParcelable("camera", camera);
        bundle.putString("type", "tutk");
        bundle.putString("deviceType", "babypro");
        bundle.putBoolean("isVolumeMute", isAudioEnabled);
        bundle.putString("settings", deviceModel);
        intent.putExtras(bundle);
        activity.sendOrderedBroadcast(intent, null);
    }

    public static boolean getAutoRotate(ObveRaFragment fragment) {
        return fragment.autoRotate;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void backFromFullVideo() {
        if (activity == null) {
            return;
        }
        setDrawerOpen(false);
        videoMonitor.resetZoom();
        int fullWidth;
        int fullHeight;
        ViewGroup.LayoutParams lp = liveLayout.getLayoutParams();
        ViewGroup.LayoutParams videoLp = videoMonitor.getLayoutParams();
        float screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The portrait height is 16:9 of the screen width, e.g. 1080 px wide gives 607.5, which
        // becomes 607 after the cast.
        float screenHeight = getResources().getDisplayMetrics().widthPixels * 9.0F / 16.0F;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        fullWidth = (int) screenWidth;
        fullHeight = (int) screenHeight;
        lp.width = fullWidth;
        lp.height = fullHeight;
        videoLp.width = fullWidth;
        videoLp.height = fullHeight;
        liveLayout.setLayoutParams(lp);
        videoMonitor.setLayoutParams(videoLp);

        applyOrientation(false);
        // The firmware dialog that was held back appears only after leaving full screen, and only
        // when both version strings are set, equal and accepted by isValidUid.
        if (hasUpdate && !TextUtils.isEmpty(firmwareUrl) && !TextUtils.isEmpty(newVersionNumber) && !isFullScreen && firmwareUrl.equals(newVersionNumber) && isValidUid(firmwareUrl)) {
            showNoticeDialog(getString(R.string.firmware_update_discover_new_version), currentVersion, newVersionNumber, getString(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately), getString(R.string.splash_screen_update_vertion_dialog_negative_button_later), getString(R.string.firmware_version_no));
        }
    }

    /**
     * Does nothing until both camera and cameraUid are set. The command is encrypted with
     * cameraUid, so the UID must be the one for this camera.
     */
    private void sendCommand(String command) {
        if (camera != null && cameraUid != null) {
            String encryptedCommand = EncryptUtils.INSTANCE.encryptMessage(command, cameraUid, true);
            camera.TK_sendIOCtrlToChannel(0, 800, encryptedCommand.getBytes());
        }
    }

    public static int getBitrate(ObveRaFragment fragment) {
        return fragment.bitrate;
    }

    private void showSelectDialog(String title, String cameraName) {
        if (hostContext == null) {
            return;
        }

        FirmwareDialogHelper.INSTANCE.showDialog(hostContext, 5, title, cameraName, (command, action1, action, cameraId) -> notifyCommand(command, action1, action, cameraId));
    }

    /**
     * quality must be 0 to 2, because resolutionOptions has three entries and a larger value
     * throws.
     */
    private void setResolution(int quality) {
        qualityLevel = quality;
        liveButton.setText(resolutionOptions[quality]);
        qualityButton.setText(resolutionOptions[quality]);
    }

    public static int getConnectAttempts(ObveRaFragment fragment) {
        return fragment.connectAttempts;
    }

    public static TextView getPortraitTimeText(ObveRaFragment fragment) {
        return fragment.portraitTimeText;
    }

    public static ActivityResultLauncher getIntentLauncher(ObveRaFragment fragment) {
        return fragment.intentLauncher;
    }

    public static Dialog getLoadingDialog(ObveRaFragment fragment) {
        return fragment.loadingDialog;
    }

    private void checkOtaContent(String content) {
        if (hostContext == null) {
            return;
        }
        String url = UrlBuilder.build("ota/ota/getOtaContent",  0);
        OkHttp3Utils.getInstance().post(url, RequestBodyUtils.create(EncodingUtils.encode("" + camera.getModelId())), new JsonCallback<UpdateContentBean>() {
            public String versionNum;

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(UpdateContentBean data) {
                if(data==null){
                    return;
                }
                // That status code sends the user to login. Only status 1 is processed further,
                // and any other status is ignored.
                if (500713 == data.getIs_success()) {
                    Router.jumpToLogin(hostContext, true, true);
                } else if (1 == data.getIs_success()) {
                    UpdateContentBean.UpdateContentBeanDetail detail = data.getData();
                    // Same extraction as the firmware check. Without ".zip", versionNum stays null
                    // and the dialog below is never shown.
                    if (detail.getVersionNum().contains(".zip")) {
                        versionNum = detail.getVersionNum().substring(detail.getVersionNum().indexOf(".") + 1, detail.getVersionNum().indexOf(".zip"));
                    }
                    if (!TextUtils.isEmpty(detail.getContent())) {
                        // Full-width bars in the content become line breaks.
                        ObveRaFragment.setLastUid(ObveRaFragment.this, detail.getContent().replace("｜", "\n"));
                        // The dialog is shown only in portrait and when the caller's version
                        // equals the server's. Otherwise the full-screen flag is set instead.
                        if (!ObveRaFragment.isLandscape(ObveRaFragment.this) && !TextUtils.isEmpty(content) && !TextUtils.isEmpty(versionNum) && content.equals(versionNum) && ObveRaFragment.checkUid(ObveRaFragment.this, content)) {
                            ObveRaFragment.openNoticeDialog(ObveRaFragment.this, getString(R.string.firmware_update_discover_new_version), getCurrentVersion(ObveRaFragment.this), versionNum, getString(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately), getString(R.string.splash_screen_update_vertion_dialog_negative_button_later), getString(R.string.firmware_version_no));
                        } else {
                            ObveRaFragment.setFullScreenFlag(ObveRaFragment.this, true);
                        }

                    }
                }
            }
        });
    }

    public static int getBatteryLevel(ObveRaFragment fragment) {
        return fragment.batteryLevel;
    }

    public static void setConnectAttempts(ObveRaFragment fragment, int connectAttempts) {
        fragment.connectAttempts = connectAttempts;
    }

}
