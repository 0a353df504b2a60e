package app.monitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.babypro.R;
import com.bridarex.babypro.activity.BabyProPlayBackActivity;
import com.bridarex.babypro.bean.BabyMarvellousBean;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.decoding.VideoMonitorDrag;
import com.bridarex.device.dialog.ResolutionDialog;
import com.bridarex.device.dialog.ResolutionPopupHelper;
import com.bridarex.device.widget.VerticalDrawerControlLayout;
import com.bridarex.device_share.manager.WatchTimeUtils;
import com.bridarex.sleep_report.activity.SleepReportActivity;
import com.tencent.mmkv.MMKV;

import dh.o_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import camera.CameraCommands;
import common.CloudHelper;
import common.DialogActionListener;
import app.config.AppConstants;
import app.config.ServerConfig;
import app.dialog.DeviceController;
import app.dialog.FenceDialogFragment;
import app.dialog.NoticeDialog;
import display.DisplayModeHelper;
import app.permission.PermissionHelper;
import app.reminder.KeyValueNode;
import app.reminder.VibrateFlag;

public class ObveRaFragment extends BaseDialogFragment implements View.OnClickListener, NoticeDialog.ControlListener, CloudHelper.PlaybackPresenterListener, FenceDialogFragment.OnFenceActionListener, DeviceController.DeviceListener, MyCamera.FrameListener {
    public int babyVoicePermission;
    public TextView bottomText;
    public TextView deviceStateText2;
    public ImageView backButton2;
    public ImageView fullScreenButton2;
    public ImageView ivRecord;
    public TextView closeView;
    public boolean isSleeping;//睡眠模式
    public CardView sleepCard;//睡眠模式卡片
    public ImageView soundButton;
    public ImageView pictureButton;
    public ImageView speakButton;
    public ImageView backButton;
    public ConstraintLayout bottomLayout2;
    public ConstraintLayout babyStateLayout;
    public ConstraintLayout topLayout;
    public LinearLayout controlsLayout;
    public ImageView recordButton;
    public ImageView snapshotButton;

    public boolean isRecordingVideo;
    public boolean isRecordingActive;

    public RelativeLayout albumLayout;
    public boolean backgrounded;
    public boolean isSpeaking;
    public boolean isPlaying;
    public AnimationDrawable loadingAnimation;
    public MyCamera camera;
    public VerticalDrawerControlLayout drawerLayout;
    public NoticeDialog dialogFragment;
    public Timer refreshTimer;
    public CountDownTimer countDownTimer;
    public boolean isNightMode;
    public boolean isCameraOn = true;
    public ArrayList<String> musicList = new ArrayList<>();
    public DeviceController firmwareDialog;
    public RelativeLayout portraitControls;
    public boolean fullScreen;
    public String deviceKey2 = "";
    public VideoMonitorDrag videoView;
    public boolean hasNewVersion;
    public boolean autoPlay = true;
    public String settingsJson;
    public String curMusic;
    public String babySpeak;
    public String audio_path;
    public String sdStatus;
    public String fenceActivity;
    public String breathingLed;
    public String humidity;
    public String captureType = "";
    public int orientationMode;
    public int permissionStatus;
    public String[] scaleOptions; //画面缩放
    public boolean babySleeping;
    public BabyTutkInfoBean babyInfo;
    public boolean isConnecting;
    public CloudHelper cloudHelper;
    public boolean connected;
    public final Handler handler;
    public boolean actionsEnabled = true;
    public int frameCount;
    public boolean idleState = true;
    public String hostAddress = "";
    public TimerTask hideTask;
    public boolean floatWindowAllowed;
    public FenceDialogFragment noticeDialog;
    public boolean allowDrag = true;
    public boolean resumable = true;
    public boolean cameraReady;
    public boolean isPendingStart;
    public int connectState;
    public int accountPermission = 0;
    public int batteryLevel = 0;
    public int fenceSenseLevel = 0;
    public Activity hostActivity;
    public final List<String> pendingCommands = Collections.synchronizedList(new ArrayList<>());

    /**
     * Full teardown of the live view. Unlike stopPlayback, it also drops the audio and frame-info
     * listeners, releases cloudHelper and cancels the countdown, whatever the sleeping, background
     * or night-mode flags say.
     */
    public void releaseLiveView() {
        // Frames are flushed while recording is still flagged and before pending handler work is
        // removed below, so an active recording is not cut off without its frames.
        if (isRecordingVideo) {
            flushPictureFrames();
        }
        handler.removeCallbacksAndMessages(null);
        FragmentActivity context = this.activity;
        if (context != null) {
            ResolutionDialog.getInstance(context).dismiss();
            ResolutionPopupHelper.getInstance(this.activity).dismiss();
        }
        androidx.fragment.app.c_2 dialog = dialogFragment;
        if (dialog != null) {
            dialog.x2();
        }
        androidx.fragment.app.c_2 deviceDialog = firmwareDialog;
        if (deviceDialog != null) {
            deviceDialog.x2();
        }
        resetPlayState();
        y2();
        stopSleepTimers();
        stopHideTimers();
        // An empty hostAddress counts as disconnected in the quality and sleep-mode click checks,
        // so it must be cleared together with the camera teardown.
        hostAddress = "";
        idleState = false;
        isPendingStart = false;
        resumable = true;
        connectState = 0;
        vi.c_2.c().o(new VibrateFlag(true));
        if (camera != null) {
            CameraCommands.send(camera, "stop");
            detachCamera();
            // 先清除音视频数据的监听再进行断开连接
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
            camera.setCodecType(0);
        }
        if (cloudHelper != null) {
            cloudHelper.release();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        vi.c_2.c().u(this);
    }

    /**
     * Only the bottom bar and isPlaying change on every call. The argument is stored as isPlaying
     * as given.
     */
    public final void stopPlayback(boolean closeLiveView) {
        bottomLayout2.setVisibility(View.GONE);
        isPlaying = closeLiveView;

        // Teardown runs only when none of these flags is set. Opening playback sets isNightMode
        // and opening the nursery rhymes screen sets isConnecting, so leaving for either of those
        // screens keeps the camera connection open.
        if (camera != null && !isSleeping && !backgrounded && !isConnecting && !isNightMode) {
            // Sound is re-enabled and talkback turned off before the stream stops, so neither is
            // left active once the camera disconnects.
            setSoundEnabled(true);
            isSpeaking = false;
            applySpeakerState(false);

            CameraCommands.send(camera, "stop");
            detachCamera();
            // 先清除音视频数据的监听再进行断开连接
            camera.TK_unregisterIOTCListener(camera.iotcListener);
            camera.TK_unregisterVideoDataListeners(camera.videoDataListener);
            camera.TK_stopSoundToDevice(0);
            camera.TK_stopAcousticEchoCanceler();
            camera.TK_stopSoundToPhone(0);
            camera.TK_stopShow();
            camera.TK_stop(0);
            camera.TK_disconnect();
            camera.setCodecType(0);
        }
    }

    public final void loadMarvellousInfo() {
        // Commands from an earlier load are dropped first, so results from two loads never mix.
        pendingCommands.clear();
        if (batteryLevel == 1) {
            setControlsVisible(true);
            return;
        }
        // Asks for page 1 with 5 items, which matches the cap of 5 entries handled in the
        // callback.
        String query = DeviceRequestParams.signPagedQuery(camera.getDeviceNickname(), "1", "5", deviceKey2);
        String requestUrl = ServerConfig.getBodyFromServer("event/marvellous/v2/getMarvellousInfo", query, 0);
        Activity context = this.activity;
        if (context == null) {
            return;
        }
        OkHttp3Utils.getInstance().getAsync(requestUrl, new JsonCallback<BabyMarvellousBean>() {
            @Override
            public void onError(Call call, IOException error) {
                setRecordingEnabled(ObveRaFragment.this, true);
            }

            @Override
            public void onSuccess(BabyMarvellousBean response) {
                // This status sends the user to login instead of updating the view.
                if (500713 == response.getIs_success()) {
                    Router.toLogin(ObveRaFragment.this.activity, true, true);
                } else if (response.getIs_success() == 1) {
                    if (response.getData().getData().isEmpty()) {
                        setRecordingEnabled(ObveRaFragment.this, true);
                        ObveRaFragment.getFullscreenButton(ObveRaFragment.this).setImageDrawable(null);
                    } else {
                        // 最多处理前5项
                        final int count = Math.min(response.getData().getData().size(), 5);
                        for (int i = 0; i < count; i++) {
                            List<BabyMarvellousBean.DataBeanX.DataBean.InfoBean> infoList = response.getData().getData().get(i).getInfo();
                            int size = infoList.size();
                            if (size > 0) {
                                // 取最后一个信息对象
                                String thumbnail = infoList.get(size - 1).getThumbnail();
                                String file = infoList.get(size - 1).getSecretName();
                                // 标记最后一项
                                boolean isLast = (i == count - 1);
                                // Decryption finishes in a callback, so the command for each entry
                                // is sent only once its thumbnail file exists.
                                SimFileUtils.setImageDecrypt(ObveRaFragment.this.activity, AppConstants.IMAGE_CACHE_PATH, ObveRaFragment.getCamera(ObveRaFragment.this).getDeviceNickname(), thumbnail, file, outputFile -> {
                                    sendCommandWithFlag(ObveRaFragment.this, outputFile, isLast);
                                    return o_2.a;
                                });
                            }
                        }
                    }
                } else {
                    setRecordingEnabled(ObveRaFragment.this, true);
                }
            }
        });
    }

    @Override
    public void onDialogCancel() {

    }

    /**
     * Hiding the loading view is posted to the UI thread, so it works whichever thread delivers
     * the frame.
     */
    @Override
    public void onFrameReady(boolean isPlaying) {
        orientationMode = 0;
        hostActivity.runOnUiThread(this::hideLoading);
    }

    public final void initVideoCallbacks() {
        boolean hidden = DisplayModeHelper.INSTANCE.isHidden();
        // When hidden, the album area becomes INVISIBLE and keeps its space, while the other items
        // become GONE.
        this.albumLayout.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        this.sleepCard.setVisibility(hidden ? View.GONE : View.VISIBLE);
        this.snapshotButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
        this.ivRecord.setVisibility(hidden ? View.GONE : View.VISIBLE);
        this.recordButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
        this.pictureButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
        if (hidden) {
            // When hidden, the row is rebuilt with only sound, speak and fullscreen, in that
            // order. Nothing here restores the removed views when hidden is false.
            this.controlsLayout.removeAllViews();
            this.controlsLayout.addView(this.soundButton);
            this.controlsLayout.addView(this.speakButton);
            this.controlsLayout.addView(this.fullScreenButton2);
            this.backButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only one notice dialog is shown at a time. A second call returns while noticeDialog is still
     * set.
     */
    public final void showNoticeDialog(final String msg, final String cancel, final String confirm, final String extra) {
        final Activity context = this.activity;
        if (!com.blankj.utilcode.util.a_2.c(context) || this.noticeDialog != null) {
            return;
        }
        final FenceDialogFragment noticeDialog = FenceDialogFragment.newInstance(msg, cancel, confirm, extra, this);
        // The field is set before the dialog is shown, so a repeat call made during showing is
        // already rejected.
        this.noticeDialog = noticeDialog;
        noticeDialog.G2(false);
        noticeDialog.Q2(t2(), "noticeDialog");
        hasNewVersion = false;
    }

    /**
     * The false value is saved under "BABYPRO", so it lasts beyond this fragment.
     */
    @Override
    public void onTipDismissed(androidx.fragment.app.c_2 dialog) {
        dialog.x2();
        isCameraOn = false;
        SpUtils.put(activity, "BABYPRO", false);
    }

    @Override
    public void o1() {
        super.o1();
        WatchTimeUtils.INSTANCE.resumeTiming();
        setCardEnabled(true);
        releaseCamera();
        // A screenshot is taken only when the stream is idle, meaning not autoplaying, recording,
        // sleeping, fullscreen, backgrounded or in night mode, and only if the camera is connected
        // or ready.
        if (!autoPlay && !isRecordingActive && !isSleeping && !fullScreen && (connected || cameraReady) && !backgrounded && !isNightMode) {
            captureScreenshot();
        }
        // The animation is stopped and dropped so a later start does not reuse it.
        if (null != loadingAnimation) {
            loadingAnimation.stop();
            loadingAnimation = null;
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.full_screen) { // 进入全屏模式
            if (drawerLayout != null) {
                this.fullScreenButton2.setImageResource(R.drawable.babypro_menu_unselect);
                fullScreen = true;
                updateDrawerState(false);
            }
            hideControls(false, true);
            if (this.camera != null) {
                enterFullscreen();
                // If actions are disabled, the camera is reconnected and the video view shown
                // again after entering fullscreen.
                if (!actionsEnabled) {
                    connectCamera();
                    startProgressTimer();
                    videoView.setVisibility(View.VISIBLE);
                }
            }
        } else if (id == R.id.float_window || id == R.id.full_float_window) {// 悬浮窗
            // With overlay permission already granted, it goes straight on. Without it, a dialog
            // can send the user to the system overlay settings.
            if (Settings.canDrawOverlays(hostActivity)) {
                checkOverlayPermission();
            } else {
                CommonDialog.obtain(hostActivity).setTitleAndColor(q0().getString(R.string.float_window_permission), q0().getColor(R.color.basis_black, null)).setContentAndColor(q0().getString(R.string.float_window_permission_tips), q0().getColor(R.color.basis_black, null)).setCancelText(w0(R.string.Cancel)).setConfirmTextAndColor(w0(R.string.dialog_permission_confirm), q0().getColor(R.color.growth_tips_color, null)).setListener(new DialogActionListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        ObveRaFragment.getActivityResultLauncher(ObveRaFragment.this).a(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
                    }
                }).show();
            }
        } else if (id == R.id.quality_change) {// 画质设置
            if (this.activity == null) {
                return;
            }
            if (this.camera == null) {
                return;
            }
            // Continues if any one of these holds: the channel is connected, the session is
            // connected, or a host address is set. The mute button below needs both the session
            // and the channel.
            if (!this.camera.TK_isChannelConnected(0) && !this.camera.TK_isSessionConnected() && TextUtils.isEmpty(hostAddress)) {
                return;
            }
            // Resolution cannot change while recording.
            if (isRecordingVideo) {
                ToastUtil.showTop(this.activity, this.activity.getResources().getString(R.string.live_view_record_resolution_block));
                return;
            }
            if (hostActivity != null && hostActivity.isFinishing()) {
                return;
            }
            //清晰度设置
            if (ResolutionPopupHelper.getInstance(this.activity).isShowing()) {
                ResolutionPopupHelper.getInstance(this.activity).dismiss();
                return;
            }
            ResolutionPopupHelper.getInstance(this.activity).show("5", this.portraitControls, topLayout, frameCount, true, this::switchResolution).hideDelayed(200);
        } else if (id == R.id.bt_videoRecord || id == R.id.btn_full_videoRecord) {// 录像
            if (isSleeping) {
                Activity context2 = this.activity;
                if (context2 != null) {
                    ToastUtil.showTop(context2, w0(R.string.baby_sleeping));
                }
                return;
            }
            if (actionsEnabled) {
                // captureType is set before the permission request, so the result callback knows
                // which action to resume.
                captureType = "videoRecord";
                PermissionHelper.requestStorage(this.activity, result -> resumePendingAction(result));
            }
        } else if (id == R.id.bt_picture || id == R.id.btn_full_snapshot) {// 拍照
            Activity context2 = this.activity;
            if (context2 == null) {
                return;
            }
            if (isSleeping) {
                ToastUtil.showTop(context2, w0(R.string.baby_sleeping));
                return;
            }
            if (actionsEnabled) {
                captureType = "picture";
                // When the baby is marked sleeping, the storage check waits 1000 ms instead of
                // asking for permission at once.
                if (babySleeping) {
                    new Handler().postDelayed(() -> checkStorageAccess(), 1000L);//可根据实际情况调整延迟时间
                } else {
                    PermissionHelper.requestStorage(context2, result -> resumeMediaAction(result));
                }

            }
        } else if (id == R.id.bt_speak) {// 对讲
            Activity context2 = this.activity;
            if (context2 == null) {
                return;
            }
            // Talkback is refused only when both permissionStatus and fenceSenseLevel are
            // non-zero.
            if (permissionStatus != 0 && fenceSenseLevel != 0) {
                ToastUtil.showBottom2(context2, w0(R.string.account_authorization));
                return;
            }
            if (isSleeping) {
                ToastUtil.showTop(context2, w0(R.string.baby_sleeping));
                return;
            }
            if (actionsEnabled) {
                PermissionHelper.requestMicrophone(context2, result -> handleReconnectResult(result));
            }
        } else if (id == R.id.bt_voice) { // 静音
            Activity context2 = this.activity;
            if (context2 == null) {
                return;
            }
            if (this.camera == null) {
                return;
            }
            if (!this.camera.TK_isSessionConnected() || !this.camera.TK_isChannelConnected(0)) {
                return; // 未连接
            }
            // Mute is refused only when both permissionStatus and babyVoicePermission are
            // non-zero.
            if (permissionStatus != 0 && babyVoicePermission != 0) {
                ToastUtil.showBottom2(this.activity, w0(R.string.account_authorization));
                return;
            }
            if (isSleeping) {
                ToastUtil.showTop(this.activity, w0(R.string.baby_sleeping));
                return;
            }
            toggleAutoPlay();
        } else if (R.id.iv_light == id) {
            if (this.activity == null) {
                return;
            }
            // Refused for accounts with restricted permission unless the camera's encryption key
            // is "0".
            if (permissionStatus != 0 && this.camera != null && !"0".equals(camera.getEncryptionKey())) {
                ToastUtil.showBottom2(this.activity, w0(R.string.account_authorization));
                return;
            }
            updateDrawerState(allowDrag);
        } else if (R.id.iv_back == id) { // 返回
            hostActivity.finish();
        } else if (R.id.iv_sleep == id) {
            // Unlike the device-state label below, this entry also needs a non-empty host address.
            if (this.camera != null && this.camera.TK_isChannelConnected(0) && this.camera.TK_isSessionConnected() && !TextUtils.isEmpty(hostAddress)) {
                showSleepModeDialog(true);
            }
        } else if (R.id.tv_device_state01 == id) {
            if (camera != null && camera.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
                showSleepModeDialog(false);
            }
        } else if (R.id.fullback_video == id) {// 退出全屏
            exitFullscreen();
        } else if (R.id.btn_local_voice == id) {// 静音
            Activity context2 = this.activity;
            if (context2 == null) {
                return;
            }
            // This mute button checks permissions only. There is no connection or sleep check
            // here.
            if (permissionStatus != 0 && babyVoicePermission != 0) {
                ToastUtil.showBottom2(context2, w0(R.string.account_authorization));
                return;
            }
            toggleAutoPlay();
        } else if (R.id.btn_full_speak == id) { // 对讲
            Activity context2 = this.activity;
            if (context2 == null) {
                return;
            }
            if (permissionStatus != 0 && fenceSenseLevel != 0) {
                ToastUtil.showBottom2(context2, w0(R.string.account_authorization));
                return;
            }
            if (isSleeping) {
                ToastUtil.showTop(context2, w0(R.string.baby_sleeping));
                return;
            }
            if (actionsEnabled) {
                PermissionHelper.requestMicrophone(context2, result -> handleResumeResult(result));
            }
        } else if (R.id.qualitychange_bt == id) {// 画质设置
            Activity context2 = this.activity;
            if (context2 == null) {
                return;
            }
            if (isRecordingVideo) {
                ToastUtil.showTop(context2, context2.getResources().getString(R.string.live_view_record_resolution_block));
                return;
            }
            if (hostActivity != null && hostActivity.isFinishing()) {
                return;
            }
            // This works like the popup above: tapping again closes an open dialog.
            if (ResolutionDialog.getInstance(this.activity).isShowing()) {
                ResolutionDialog.getInstance(this.activity).dismiss();
            } else {
                if (hostActivity.isFinishing() || hostActivity.isDestroyed()) {
                    return;
                }
                ResolutionDialog.getInstance(this.activity).setConfig(frameCount, "5").setListener(resolution -> {
                    switchResolution(resolution);
                }).showResolutionMenu();
            }
        } else if (R.id.card_sleep == id) {// 睡眠报告
            // A fast repeated tap is ignored, so the report screen is not opened twice.
            if (ClickUtils.isFastClickSlow(sleepCard, true)) {
                return;
            }
            if (this.camera != null) {
                // The card is disabled before navigating, which blocks further taps until the card
                // is enabled again.
                resumable = false;
                setCardEnabled(false);
                Bundle arguments = new Bundle();
                arguments.putString("deviceId", this.camera.getDeviceNickname());
                arguments.putInt("deviceType", 5);
                ActivityNavigator.start(hostActivity, SleepReportActivity.class, arguments);
            }
        } else if (R.id.card_fm == id) {//儿歌故事
            Activity context2 = this.activity;
            // accountPermission 1 has no access to nursery rhymes.
            if (this.accountPermission == 1) {
                ToastUtil.showBottom2(context2, q0().getString(R.string.share_accout_no_permission));
                return;
            }
            if (isSleeping) {
                ToastUtil.showTop(this.activity, w0(R.string.baby_sleeping));
                return;
            }
            // The debounce is keyed on sleepCard, the same view the sleep report card uses, so a
            // tap on either card briefly blocks the other.
            if (ClickUtils.isFastClickSlow(sleepCard, true)) {
                return;
            }
            if (this.camera != null && this.camera.TK_isSessionConnected() && this.camera.TK_isChannelConnected(0) && babyInfo != null) {
                setCardEnabled(false);
                vi.c_2.c().o(new KeyValueNode("camera", this.camera));
                i2.a_2.c().a("/baby_pro/BabyProNurseryRhymesTimeActivity").withString("baby_Speak", babySpeak).withInt("permissionStatus", permissionStatus).withString("deviceId", this.camera.getDeviceNickname()).withString("cur_music", curMusic).withStringArrayList("musicList", musicList).navigation();
                // This makes stopPlayback skip its teardown, so the session stays up for the
                // nursery rhymes screen, which is handed the camera just above.
                isConnecting = true;
                resumable = false;
            } else {
                ToastUtil.showTop(this.activity, w0(R.string.camera_connet));
            }
        } else if (R.id.btn_menu_reset == id) {//归位
            Activity context2 = this.activity;
            if (context2 == null) {
                return;
            }
            // The motor reset command is sent only when dragging is off. Otherwise the tap is
            // ignored silently.
            if (allowDrag) {
                return;
            }
            if (isSleeping) {
                ToastUtil.showTop(context2, w0(R.string.baby_sleeping));
                return;
            }
            sendCommand("SET_MOTOR_RESET");
            ToastUtil.showTop(this.activity, w0(R.string.baby_menu_reset_tips));
        } else if (R.id.btn_menu_fence == id) {//围栏
            Activity context2 = this.activity;
            if (context2 == null) {
                return;
            }
            if (permissionStatus != 0) {
                ToastUtil.showBottom2(context2, w0(R.string.account_authorization));
                return;
            }
            if (allowDrag) {
                return;
            }
            if (isSleeping) {
                ToastUtil.showTop(context2, w0(R.string.baby_sleeping));
                return;
            }
            // If fenceActivity is "0", the fence dialog is shown. Any other value, including null,
            // sends the motor back command.
            if ("0".equals(fenceActivity)) {
                showFenceDialog();
            } else {
                sendCommand("SET_MOTOR_BACK");
                ToastUtil.showTop(this.activity, w0(R.string.baby_menu_fence_tips));
            }
        } else if (R.id.tv_playback_setting == id) {//回看/设置
            if (!isCameraReady() || !checkNotSleeping()) {
                return;
            }
            // An sdStatus of "1" or "2" blocks playback with its own message.
            if (TextUtils.equals(sdStatus, "1")) {
                ToastUtil.showBottom2(this.activity, q0().getString(R.string.playback_no_sdcard));
                return;
            }
            if (TextUtils.equals(sdStatus, "2")) {
                ToastUtil.showBottom2(this.activity, q0().getString(R.string.sd_exception));
                return;
            }
            hideControls(false, false);
            // Talkback is ended before leaving for playback.
            if (isSpeaking) {
                toggleSpeak();
            }
            // This keeps stopPlayback from disconnecting the camera while the playback screen is
            // open.
            isNightMode = true;
            Bundle arguments = new Bundle();
            arguments.putInt("babyVoicePermission", babyVoicePermission);
            arguments.putInt("permissionStatus", permissionStatus);
            arguments.putString("settings", settingsJson);
            arguments.putString("deviceId", camera.getDeviceNickname());
            arguments.putString("tutkId", camera.getIpAddress());
            arguments.putString("password", camera.getServerName());
            ActivityNavigator.start(this.activity, BabyProPlayBackActivity.class, arguments);
        } else if (R.id.videoScale == id) {//视频缩放
            if (ResolutionDialog.getInstance(this.activity).isShowing()) {
                ResolutionDialog.getInstance(this.activity).dismiss();
            }
            // Any open dialog is closed first and then reopened with the saved scale (MMKV
            // "VideoScale", default 0). scaleOptions needs at least two entries.
            ResolutionDialog.getInstance(this.activity).setConfig(MMKV.defaultMMKV().decodeInt("VideoScale", 0), "").setListener(this::applyVideoScale).showResolutionTexts(scaleOptions[0], scaleOptions[1], "");
        }
    }
}
