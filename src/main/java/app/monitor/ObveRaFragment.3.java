package app.monitor;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import c.b_2;

import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.babypro.bean.UpdateContentBean;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.base.PushManager;
import com.bridarex.baselib.bean.FirmwareVersionBean;
import com.bridarex.baselib.bean.SetPermissionBean;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.TaskExecutor;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.bridarex.baselib.util.CommonUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.decoding.VideoMonitorDrag;
import com.bridarex.device.util.AudioPlayer;
import com.bridarex.device.util.DeviceAccessUtil;
import com.bridarex.device.widget.ControlView;
import com.bridarex.device.widget.MusicPlayerViewOld;
import com.bridarex.device.widget.VerticalDrawerControlLayout;
import com.bridarex.device_share.manager.WatchTimeUtils;
import com.tencent.mmkv.MMKV;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.camera.InterfaceCtrl;

import dh.o_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import okhttp3.Call;

import sh.a_2;
import sh.l_2;

import app.config.ServerConfig;
import app.dialog.DeviceController;
import app.dialog.FenceDialogFragment;
import app.dialog.NoticeDialog;

import cloud.CloudHelper;

import command.CameraCommands;

public class ObveRaFragment extends BaseDialogFragment implements View.OnClickListener, NoticeDialog.ControlListener, CloudHelper.PlaybackPresenterListener, FenceDialogFragment.OnFenceActionListener, DeviceController.DeviceListener, MyCamera.FrameListener {

    /**
     * The list is static, so all instances share it. synchronizedList guards single calls, but
     * iteration still needs a lock on the list.
     */
    public static List<BabyTutkInfoBean> tutkInfoList = Collections.synchronizedList(new ArrayList<>());
    public TextView hintText;
    public boolean cameraStarted;
    public TextView deviceStateText;
    public String videoFilePath;
    public TextView closeView;
    public Activity hostActivity;
    public Dialog loadingDialog;
    public CardView sleepCard;
    public TextView liveTopText;
    public String notifyTime;
    public TextView liveBottomText;
    public RelativeLayout playerContainer;
    public String curMusic;
    public MusicPlayerViewOld musicPlayer;
    public RelativeLayout portraitControls;
    public RelativeLayout bottomLayout;
    public VideoMonitorDrag videoView;
    public ImageView snapshotButton;
    public NoticeDialog dialogFragment;
    public ImageView ivRecord;
    public b_2<Intent> activityLauncher;
    public ImageView backButton1;
    public boolean hasNewVersion;
    public String newVersionName;
    public DeviceController firmwareDialog;
    public RelativeLayout recordingBar;
    public ConstraintLayout layoutControlBar;
    public String settingsJson;
    public TextView recordTimeText;
    public RelativeLayout bottomControls;
    public int orientationMode;
    public ButtonM btnRetry;
    public String cameraUid;
    public LinearLayout controlsLayout;
    public ScrollView infoScroll;
    public String firmwareVersion;
    public String currentAlbum;
    public boolean fullScreen;
    public RelativeLayout fmButtonLayout;
    public boolean isMuted;
    public CricleProgressBarTextView progressView;
    public MyCamera camera;
    public ButtonM btnCancel;
    public boolean isSleeping;
    public int babyStatus;
    public ConstraintLayout topLayout;
    public int connectState;
    public ConstraintLayout bottomPanel;
    public boolean isPendingStart;
    public ImageView recordButton;
    public TaskExecutor deviceStatus;
    public boolean isSpeaking;
    public String macAddress;
    /**
     * 是否正在录像
     */
    public boolean isRecordingVideo;
    public boolean floatWindowAllowed;
    public ImageView soundButton;
    public int receiveCode;
    public String babySpeak;
    public ImageView pictureButton;
    public int permissionStatus;
    public ControlView controlView;
    public int elapsedSeconds;
    public int frameCount;
    public int babyVoicePermission;
    public Timer refreshTimer;
    public VerticalDrawerControlLayout drawerLayout;
    public ImageView ivMenuSettings;
    public ImageView backButton2;
    public TextView bottomText;
    public String betaFlag;
    public String humidity;
    /**
     * These labels are indexed by setResolutionIndex.
     */
    public final int[] resolutionLabels = new int[]{R.string.baby_monitor_resolution_2k, R.string.baby_monitor_resolution_1080, R.string.baby_monitor_resolution_360};
    public String currentVersion = "";
    public String deviceKey2 = "";
    public boolean autoPlay = true;
    public boolean actionsEnabled = true;
    public boolean soundEnabled = true;
    public int batteryLevel = 0;
    public boolean isCameraOn = true;
    public int cameraStatus = 0;
    public final AudioPlayer deviceControlHelper = new AudioPlayer();
    public final a_2<o_2> onFailCallback;
    public final a_2<o_2> onFmStartCallback;
    public final l_2<Integer, o_2> controlListener;
    public final Handler.Callback handlerCallback;
    public final Handler handlerInstance;
    public final InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener;

    private void applyOrientationLayout(boolean isFullscreen) {
        // fullScreen is set first because applySoundToPhone and applySpeakerState run next and may
        // depend on the new mode.
        fullScreen = isFullscreen;
        applySoundToPhone(soundEnabled);
        applySpeakerState(isSpeaking);
        if (isFullscreen) {
            if (isRecordingVideo) {
                recordingBar.setVisibility(View.VISIBLE);
                recordTimeText.setText(DateTimeHelper.formatDuration(elapsedSeconds));
                snapshotButton.setImageResource(R.drawable.live_view_iv_record_disable);
            } else {
                recordingBar.setVisibility(View.GONE);
                snapshotButton.setImageResource(R.drawable.live_view_iv_record_enable);
            }

            liveTopText.setVisibility(View.GONE);
            liveBottomText.setVisibility(View.GONE);
            portraitControls.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            bottomControls.setVisibility(View.VISIBLE);
            layoutControlBar.setVisibility(View.VISIBLE);
            controlsLayout.setVisibility(View.GONE);
            infoScroll.setVisibility(View.GONE);
            drawerLayout.setVisibility(View.GONE);
            // With a non-zero permissionStatus, controlView is shown only if the camera's
            // encryption key is "0"; otherwise the early return leaves controlView's visibility as
            // it was.
            if (permissionStatus != 0) {
                if (camera == null || !"0".equals(camera.getEncryptionKey())) return;
            }
            controlView.setVisibility(View.VISIBLE);
        } else {
            liveTopText.setVisibility(View.VISIBLE);
            liveBottomText.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
            portraitControls.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            bottomControls.setVisibility(View.GONE);
            layoutControlBar.setVisibility(View.GONE);
            controlsLayout.setVisibility(View.VISIBLE);
            infoScroll.setVisibility(View.VISIBLE);
            controlView.setVisibility(View.GONE);
            drawerLayout.setVisibility(View.VISIBLE);
            // Recording state in portrait is refreshed only while attached to an activity. A
            // density of 0 asks Resources for the current display density.
            if (activity != null) {
                if (isRecordingVideo) {
                    playerContainer.setVisibility(View.VISIBLE);
                    recordButton.setImageDrawable(activity.getResources().getDrawableForDensity(R.drawable.simcam_window_video_press, 0, null));
                    bottomText.setText(DateTimeHelper.formatDuration(elapsedSeconds));
                } else {
                    recordButton.setImageDrawable(activity.getResources().getDrawableForDensity(R.drawable.simcam_window_video_nonpress, 0, null));
                    playerContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    private void connectCamera() {
        if (activity == null) return;
        if (!CommonUtils.isNetworkConnected(activity)) {
            ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.no_net));
            return;
        }
        if (camera != null && videoView != null) {
            soundButton.setEnabled(true);
            pictureButton.setEnabled(true);
            ivRecord.setEnabled(true);
            videoView.setVisibility(View.VISIBLE);
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            camera.TK_registerFrameInfoListener(frameInfoListener);
            // The start command is sent only while cameraStarted is false.
            if (!cameraStarted) {
                CameraCommands.sendCommand(camera, "start");
            }
            if (autoPlay) {
                camera.TK_startShow(0, false, false, false);
            }
            // The view is detached first so it is never attached to a camera twice.
            videoView.TK_deattachCamera();
            videoView.TK_attachCamera(camera, 0);
            setSoundEnabled(soundEnabled);

            PushManager.pushNoticeShare(deviceKey2, camera.getDeviceNickname(), camera.getAlarmConfig());
        }
        // These flags reset even when camera or videoView is null. autoPlay turning false means
        // TK_startShow above runs only on the first successful call. With no network the method
        // returns before this point, so the flags are kept.
        actionsEnabled = true;
        autoPlay = false;
        isPendingStart = false;
    }

    private void updatePlayingDevice() {
        musicPlayer.setMusicPlaying(true);
        // The bar is re-laid out when the track differs from the last one or the bar is hidden.
        // curMusic must be non-null because its length is read below.
        if ((!TextUtils.equals(curMusic, currentAlbum) && closeView != null) || fmButtonLayout.getVisibility() != View.VISIBLE) {
            sendCommand("CHECK_ONLINE");
            fmButtonLayout.setVisibility(View.VISIBLE);
            String device = curMusic;
            // Names longer than 4 characters widen the label to dp_110.
            if (device.length() > 4)
                setIconWidth(closeView, R.dimen.dp_110);
            closeView.setText(q0().getString(R.string.device_playing) + curMusic);
            setupMarqueeText(closeView);
        }
        // currentAlbum is updated only after the comparison, so repeating the same track skips the
        // re-layout but still calls play.
        currentAlbum = curMusic;
        deviceControlHelper.play(currentAlbum);
    }

    /**
     * These static accessors give callbacks access to fields. Several return a field of another
     * name, e.g. getVolume returns babyStatus and getElapsedSeconds returns receiveCode.
     */
    public static CricleProgressBarTextView getProgressView(ObveRaFragment fragment) {
        return fragment.progressView;
    }

    public static int getVolume(ObveRaFragment fragment) {
        return fragment.babyStatus;
    }

    private void checkFirmwareUpdate() {
        String url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0);
        if (camera == null) {
            return;
        }
        OkHttp3Utils.getInstance().postAsync(url,
                UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera.getOnlineStatus())),
                new JsonCallback<FirmwareVersionBean>() {
                    @Override
                    public void onSuccess(FirmwareVersionBean bean) {
                        if (bean == null) return;
                        if (bean.getIs_success() == 1) {
                            if (bean.getData().contains(".zip")) {
                                // The version is the text between the first '.' and ".zip", e.g.
                                // "pkg.123.zip" gives "123". A name with no ".zip" leaves the
                                // current version unchanged.
                                setCurrentVersion(ObveRaFragment.this, bean.getData().substring(bean.getData().indexOf(".") + 1, bean.getData().indexOf(".zip")));
                            }
                            // The check runs on a new thread because checkVersion blocks in a
                            // sleep loop, which would stall the callback's thread.
                            new Thread(this::checkVersion).start();
                        }
                    }

                    // 等待设备信息返回后比较固件版本
                    private void checkVersion() {
                        // This polls every 100 ms with no time limit until device info arrives. An
                        // interrupt is swallowed and does not end the loop, so the thread runs
                        // until getBabyInfo returns non-null.
                        while (getBabyInfo(ObveRaFragment.this) == null) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                new StringBuilder().append("固件版本获取线程中断出现异常[").append(e.getMessage()).append("]");
                            }
                        }
                        String ver = getBabyInfo(ObveRaFragment.this).getVER();
                        if (ver == null) return;
                        // This keeps only the part before the first '/', e.g. "105/b" becomes
                        // "105".
                        if (ver.contains("/")) {
                            ver = ver.substring(0, ver.indexOf("/"));
                        }
                        // Both strings go through Integer.parseInt, so each must be all digits;
                        // anything else throws NumberFormatException on this background thread. An
                        // update command is sent only when the server number is strictly higher,
                        // e.g. 120 > 105, and equal versions send nothing.
                        if (!TextUtils.isEmpty(getRtspUrl(ObveRaFragment.this)) && !TextUtils.isEmpty(ver) && Integer.parseInt(getRtspUrl(ObveRaFragment.this)) > Integer.parseInt(ver)) {
                            sendCameraCommand(ObveRaFragment.this, "CHECK_UPDATE," + getRtspUrl(ObveRaFragment.this));
                            setSleepModeOn(ObveRaFragment.this, true);
                        }
                    }

                    @Override
                    public void onError(Call call, IOException e) {
                    }
                });
    }

    /**
     * Returns true when an action may proceed. While sleeping it shows a toast, if attached, and
     * returns false.
     */
    private boolean checkNotSleeping() {
        if (!isSleeping) return true;
        if (activity != null) {
            ToastUtil.showTop(activity, w0(R.string.baby_sleeping));
        }
        return false;
    }

    public static int getElapsedSeconds(ObveRaFragment fragment) {
        return fragment.receiveCode;
    }

    /**
     * A settings string that fails to parse, or is null (Gson returns null, so the access below
     * throws), is caught and the camera still connects. Only a parsed isPrivate of 0 with the
     * current time outside the watch time finishes the host and skips connecting.
     */
    private void checkWatchTime() {
        try {
            SetPermissionBean setPermission = new Gson().fromJson(settingsJson, SetPermissionBean.class);
            if (setPermission.getIsPrivate() == 0) {
                WatchTimeUtils watchTimeUtils = WatchTimeUtils.INSTANCE;
                if (watchTimeUtils.isOutOfWatchTime(watchTimeUtils.getCurrentTime(), setPermission.getWatchtime())) {
                    hostActivity.finish();
                    return;
                }
            }
        } catch (Exception exception) {
            StringBuilder sb = new StringBuilder();
            sb.append("\u89e3\u6790\u9690\u79c1\u65f6\u95f4\u51fa\u73b0\u5f02\u5e38:");
            sb.append(exception.getMessage());
        }
        connectCamera();
    }

    private void markBabyPro2k() {
        // The key is "BABY_PRO_2K" plus the nickname, e.g. "BABY_PRO_2Kcot", so each device keeps
        // its own flag. camera must be non-null.
        String key = "BABY_PRO_2K" + camera.getDeviceNickname();
        SPUtils.getInstance("BABY_PRO").put(key, true);
    }

    private void toggleRecording() {
        if (activity == null) return;
        if (camera != null) {
            // Recording toggles only while channel 0 and the session are both connected; otherwise
            // a tap does nothing.
            if (camera.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
                if (!isRecordingVideo) {
                    if (CommonUtils.isExternalStorageMounted()) {
                        startRefreshTimer();
                        videoFilePath = FilePathUtil.createVideoFilePath(activity, camera.getDeviceNickname());
                        // The flag flips before the async start, so a second tap takes the stop
                        // branch even if recording has not begun yet.
                        isRecordingVideo = true;
                        if (fullScreen) {
                            snapshotButton.setImageResource(R.drawable.live_view_iv_record_disable);
                            recordTimeText.setText("00:00");
                            recordingBar.setVisibility(View.VISIBLE);
                        } else {
                            bottomText.setText("00:00");
                            playerContainer.setVisibility(View.VISIBLE);
                            recordButton.setImageResource(R.drawable.simcam_window_video_press);
                        }
                        // Recording includes audio only when both permissionStatus and
                        // babyVoicePermission are non-zero.
                        boolean withAudio = permissionStatus != 0 && babyVoicePermission != 0;
                        deviceStatus.execute(() -> startRecording(withAudio));
                    } else {
                        ToastUtil.showBottom2(activity, w0(R.string.tips_no_sdcard));
                    }
                } else {
                    isRecordingVideo = false;
                    // The counter resets before the stop task is queued, so any UI refresh
                    // afterwards shows zero.
                    elapsedSeconds = 0;
                    deviceStatus.execute(() -> stopRecording());
                    if (fullScreen) {
                        recordTimeText.setText("");
                        recordingBar.setVisibility(View.GONE);
                        snapshotButton.setImageResource(R.drawable.live_view_iv_record_enable);
                    } else {
                        bottomText.setText("");
                        playerContainer.setVisibility(View.GONE);
                        recordButton.setImageResource(R.drawable.simcam_window_video_nonpress);
                    }
                }
            }
        }
    }

    public static int getOfflineTimes(ObveRaFragment fragment) {
        return fragment.cameraStatus;
    }

    private void startConnection() {
        // The timeout check starts before the camera null check, so it runs even when no
        // connection is attempted.
        checkStatusAsync(result -> notifyConnectTimeout(result));
        if (camera == null) return;
        // Nothing connects unless the "registTutk" preference is true.
        if (!SpUtils.getBoolean(activity, "registTutk")) return;
        // This resets the first-frame flag so the next frame counts as the first of this
        // connection.
        camera.setFirstFrameReceived(false);
        if (!camera.TK_isSessionConnected()) {
            // The session alive timeout is set before TK_connect so the new session picks it up.
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
            camera.TK_connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
        }
        if (!camera.TK_isChannelConnected(0)) {
            camera.TK_start(0);
        }
        camera.TK_registerIOTCListener(camera.iotcListener);
        camera.TK_registerVideoDataListeners(camera.videoDataListener);
        camera.TK_registerFrameInfoListener(frameInfoListener);
        // cameraUid must be set before sendCommand below, because sendCommand does nothing while
        // cameraUid is null.
        cameraUid = camera.getIpAddress();
        // TK_startShow always runs, while connect and start run only when the session or channel
        // is not already up.
        camera.TK_startShow(0, false, false, false);
        soundButton.setEnabled(true);
        sendCommand("CHECK_ONLINE");
        isMuted = true;
    }

    private void saveFirmwareVersion(String version) {
        // Each device stores its version under "BABY_VER_" plus its nickname.
        String key = "BABY_VER_" + camera.getDeviceNickname();
        SPUtils.getInstance("BABY").put(key, version);
    }

    public static String getNewVersionName(ObveRaFragment fragment) {
        return fragment.newVersionName;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void enterFullscreen() {
        if (hostActivity == null) return;
        videoView.resetZoom();
        ViewGroup.LayoutParams layoutParams;
        layoutParams = topLayout.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        topLayout.setLayoutParams(layoutParams);
        layoutParams = ivMenuSettings.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        ivMenuSettings.setLayoutParams(layoutParams);
        layoutParams = videoView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        videoView.setLayoutParams(layoutParams);
        checkCameraState();
        // The layout is switched to fullscreen before landscape is requested, so controls already
        // match when rotation happens.
        applyOrientationLayout(true);
        hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        hostActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (dialogFragment != null) dialogFragment.w2();
        if (firmwareDialog != null) firmwareDialog.w2();
        // The saved scale is read from MMKV key "VideoScale", defaulting to 0.
        applyVideoScale(MMKV.defaultMMKV().decodeInt("VideoScale", 0));
    }

    private void sendFloatWindowBroadcast() {
        // finish only schedules the activity to close, so hostActivity can still send the
        // broadcast below.
        hostActivity.finish();
        Intent intent = new Intent();
        intent.setAction("com.bridarex.cn.aiothd.action.FLOATWINDOW");
        Bundle bundle = new Bundle();
        bundle.putParcelable("camera", camera);
        bundle.putString("type", "tutk");
        bundle.putString("deviceType", "babypro");
        // The receiver gets soundEnabled under the key "isVolumeMute".
        bundle.putBoolean("isVolumeMute", soundEnabled);
        bundle.putString("settings", settingsJson);
        intent.putExtras(bundle);
        hostActivity.sendOrderedBroadcast(intent, null);
    }

    public static boolean isVersionCheckedFlag(ObveRaFragment fragment) {
        return fragment.isCameraOn;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void exitFullscreen() {
        if (hostActivity == null) return;
        updateDrawerState(false);
        videoView.resetZoom();
        ViewGroup.LayoutParams layoutParams = topLayout.getLayoutParams();
        ViewGroup.LayoutParams layoutParams2 = videoView.getLayoutParams();
        float displayWidth = q0().getDisplayMetrics().widthPixels;
        // The portrait player is 16:9 of the screen width, e.g. 1080 px gives 607.5, cast to 607.
        float playerHeight = q0().getDisplayMetrics().widthPixels * 9.0f / 16.0f;
        hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        hostActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        layoutParams.width = layoutParams2.width = (int) displayWidth;
        layoutParams.height = layoutParams2.height = (int) playerHeight;
        topLayout.setLayoutParams(layoutParams);
        videoView.setLayoutParams(layoutParams2);
        applyOrientationLayout(false);
        // applyOrientationLayout(false) has just cleared fullScreen, so the update prompt can
        // appear here. It appears only when both versions are non-empty and equal and
        // isVersionChanged agrees.
        if (hasNewVersion && !TextUtils.isEmpty(firmwareVersion) && !TextUtils.isEmpty(currentVersion) && !fullScreen) {
            if (firmwareVersion.equals(currentVersion) && this.isVersionChanged(firmwareVersion)) {
                this.showNoticeDialog(w0(R.string.firmware_update_discover_new_version), this.newVersionName, this.currentVersion, this.w0(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately), this.w0(R.string.splash_screen_update_vertion_dialog_negative_button_later), this.w0(R.string.firmware_version_no));
            }
        }
    }

    /**
     * This does nothing until both camera and cameraUid are set. The command is encrypted with
     * cameraUid as the key and sent on channel 0. getBytes uses the platform default charset.
     */
    private void sendCommand(String command) {
        if (camera != null && cameraUid != null) {
            String encrypted = EncryptUtils.INSTANCE.encryptIfEnabled(command, cameraUid, true);
            camera.TK_sendIOCtrlToChannel(0, 800, encrypted.getBytes());
        }
    }

    public static int getRecordDuration(ObveRaFragment fragment) {
        return fragment.elapsedSeconds;
    }

    /**
     * index must be 0 to 2 to match resolutionLabels; frameCount stores the chosen index.
     */
    private void setResolutionIndex(int index) {
        this.frameCount = index;
        btnCancel.setText(resolutionLabels[index]);
        btnRetry.setText(resolutionLabels[index]);
    }

    public static int getQualityLevel(ObveRaFragment fragment) {
        return fragment.connectState;
    }

    public static TextView getRecordingStatusText(ObveRaFragment fragment) {
        return fragment.bottomText;
    }

    private void showPermissionDialog(String title, String message) {
        FragmentActivity activity = this.activity;
        if (activity == null) return;
        DeviceAccessUtil.INSTANCE.dot(activity, 5, title, message, (key, value, code, extra) -> onCameraCommand(key, value, code, extra));
    }

    public static b_2 getActivityResultLauncher(ObveRaFragment fragment) {
        return fragment.activityLauncher;
    }

    public static Dialog getUpdateDialog(ObveRaFragment fragment) {
        return fragment.loadingDialog;
    }

    public static int getOrientationMode(ObveRaFragment fragment) {
        return fragment.orientationMode;
    }

    public static void setQualityLevel(ObveRaFragment fragment, int qualityLevel) {
        fragment.connectState = qualityLevel;
    }

    private void checkOtaContent(String version) {
        if (activity == null) return;
        OkHttp3Utils.getInstance().postAsync(ServerConfig.getServerPath("ota/ota/getOtaContent", 0),
                UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceType("" + camera.getOnlineStatus())),
                new JsonCallback<UpdateContentBean>() {
                    public String latestVersion;

                    @Override
                    public void onSuccess(UpdateContentBean bean) {
                        if (bean == null) return;
                        // Any status other than 500713 or 1 is ignored, as are network errors.
                        if (500713 == bean.getIs_success()) {
                            Router.navigate(activity, true, true);
                        } else if (1 == bean.getIs_success()) {
                            UpdateContentBean.UpdateContentBeanDetail detail = bean.getData();
                            // latestVersion stays null when the name has no ".zip", and that alone
                            // keeps the dialog from showing. Otherwise it parses like
                            // "pkg.123.zip" to "123".
                            if (detail.getVersionNum().contains(".zip")) {
                                latestVersion = detail.getVersionNum().substring(detail.getVersionNum().indexOf(".") + 1, detail.getVersionNum().indexOf(".zip"));
                            }
                            if (!TextUtils.isEmpty(detail.getContent())) {
                                // Full-width bars in the content become line breaks. With empty
                                // content neither the dialog nor setMusicPlaying runs.
                                ObveRaFragment.setPendingUrl(ObveRaFragment.this, detail.getContent().replace("｜", "\n"));
                                if (!isSpeakDisabled(ObveRaFragment.this) && !TextUtils.isEmpty(version) && !TextUtils.isEmpty(latestVersion) && version.equals(latestVersion) && checkNameValid(ObveRaFragment.this, version)) {
                                    ObveRaFragment fragment = ObveRaFragment.this;
                                    showNotice(fragment, fragment.w0(R.string.firmware_update_discover_new_version), getNewVersionName(ObveRaFragment.this), latestVersion, ObveRaFragment.this.w0(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately), ObveRaFragment.this.w0(R.string.splash_screen_update_vertion_dialog_negative_button_later), ObveRaFragment.this.w0(R.string.firmware_version_no));
                                } else {
                                    ObveRaFragment.setMusicPlaying(ObveRaFragment.this, true);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, IOException e) {
                    }
                });
    }

    /**
     * All three are set so a disabled card neither takes taps nor gains focus.
     */
    private void setCardEnabled(boolean enabled) {
        sleepCard.setEnabled(enabled);
        sleepCard.setClickable(enabled);
        sleepCard.setFocusable(enabled);
    }

    public static ConstraintLayout getBottomPanel(ObveRaFragment fragment) {
        return fragment.bottomPanel;
    }

    public static void setOrientationMode(ObveRaFragment fragment, int mode) {
        fragment.orientationMode = mode;
    }

}
