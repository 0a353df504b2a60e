package app.obvera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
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
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.babypro.R;
import com.bridarex.babypro.activity.BabyProPlayBackActivity;
import com.bridarex.babypro.bean.BabyMarvellousBean;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.base.BaseFragment2;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ActivityUtil;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.ImageUtil;
import com.bridarex.baselib.util.MonitorListener;
import com.bridarex.baselib.util.EncodingUtils;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.decoding.VideoMonitorDrag;
import com.bridarex.device.dialog.FloatDialog;
import com.bridarex.device.dialog.QualityDialog;
import com.bridarex.device.widget.ControlMenuView;
import com.bridarex.device.widget.MusicPlayerViewOld;
import com.bridarex.device.widget.VerticalDrawerControlLayout;
import com.bridarex.device_share.manager.WatchTimeUtils;
import com.bridarex.sleep_report.activity.SleepReportActivity;
import com.tencent.mmkv.MMKV;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.camera.InterfaceCtrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

import okhttp3.Call;

import appconfig.AppConstants;
import appconfig.UrlBuilder;
import camerastate.CameraStateReporter;
import app.dialog2.AppUpdateDialog;
import app.dialog2.FenceSettingDialogFragment;
import app.dialog2.FirmwareUpdateDialog;
import event.CameraConnectionEvent;
import event.CameraEvent2;
import featureconfig.LiteModeConfig;
import permission.PermissionUtils;
import popup.ConfirmDialog;
import popup.DialogButtonListener;

/**
 * Live-view screen for one camera. It tracks connection, talk-back, recording, sleep, fence and
 * music state, and answers callbacks from the camera, dialogs and child screens.
 */
public class ObveRaFragment extends BaseFragment2 implements View.OnClickListener, AppUpdateDialog.UpdateListener, ConfirmDialog.ScreenStateListener, FenceSettingDialogFragment.FenceDialogListener, FirmwareUpdateDialog.UpdateResultCallback, MyCamera.CameraStateListener {
    public String sdCardStatus;
    public boolean hiddenState;
    public boolean babySleepingFlag;
    public TextView currentMusicView;
    public Activity activity;
    public TextView playbackSettingView;
    public CardView cardContainer;
    public String currentMusicName;
    public RelativeLayout controlsLayout;
    public MusicPlayerViewOld musicPlayer;
    public RelativeLayout bottomBarLayout;
    public VideoMonitorDrag videoMonitor;
    public String setFence;
    public ImageView recordButton;
    public ImageView audioButton;
    public FenceSettingDialogFragment noticeDialog;
    public boolean hasUpdate;
    public boolean isFmPlaying;
    public String deviceModel;
    public int batteryLevel;
    public LinearLayout contentLayout;
    public BasePopupView popupView;
    public AnimationDrawable frameAnimation;
    public boolean isStopped;
    public boolean isFullScreen;
    public boolean isSuspended;
    public String[] musicArray;
    public MyCamera camera;
    public boolean isVideoPending;
    public boolean isBabySleeping;
    public BabyTutkInfoBean tutkInfo;
    public ConstraintLayout liveLayout;
    public boolean isWaitingLoad;
    public ConstraintLayout clLoading;
    public MonitorListener cameraListener;
    public boolean isSoundToDevice;
    public String babySpeak;
    public ImageView captureButton;
    public boolean isRecording;
    public ImageView ivSpeak;
    public String lastMessage;
    public ImageView captureButton2;
    public int permissionStatus;
    public ImageView ivVideoRecord;
    public int qualityLevel;
    public String cameraName;
    public int audioChannels;
    public boolean isExiting;
    public ImageView ivQuality;
    public VerticalDrawerControlLayout drawerLayout;
    public ImageView coverImage;
    public TimerTask timerTask;
    public ControlMenuView controlMenu;
    public TimerTask delayTask;
    public ImageView fullscreenButton;
    public boolean alarmOn;
    public TextView noPictureText;
    public String courseServiceName;
    public ArrayList<String> musicList = new ArrayList<>();
    public String appease = "";
    public String deviceIdForLog = "";
    public boolean isFirstLoad = true;
    public String captureType = "";
    public boolean isCameraReady = true;
    public String bindingCode = "";
    public boolean active = true;
    public boolean autoPlay = true;
    public int fenceTime = 0;
    public int humidityThreshold = 0;
    public int speakPermission = 0;
    public boolean autoRotate = true;
    /**
     * Collections.synchronizedList makes single add, remove and clear calls thread-safe. Iterating
     * over it still needs a lock on the list itself.
     */
    public final List<String> pendingCommands = Collections.synchronizedList(new ArrayList<>());
    public final InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener;

    public interface BooleanCallback {
        void result(boolean value);
    }

    /**
     * Hiding tears the live view down and leaves a snapshot cover in its place. Showing again
     * registers the listeners and re-checks whether the camera is online. super is called only
     * after the local state is updated.
     */
    @Override
    public void onHiddenChanged(boolean z) {
        this.hiddenState = z;
        if (z) {
            // 8 is View.GONE and 0 is View.VISIBLE. Clearing autoPlay stops playback from
            // restarting while the fragment is hidden.
            this.clLoading.setVisibility(8);
            this.autoPlay = false;
            if (this.drawerLayout != null) {
                setDrawerOpen(false);
            }
            setControlsState(false, false);
            releaseResources();
            MyCamera camera = this.camera;
            if (camera != null) {
                // Capture, record and talk taps in onClick all require isCameraReady, so they are
                // ignored until the full-screen path restores the view.
                this.isCameraReady = false;
                CameraStateReporter.report(camera, "suspend");
                this.camera.TK_stopSoundToPhone(0);
                this.camera.TK_unregisterVideoDataListeners(this.camera.videoDataListener);
                // The event carries true only when both the session and channel 0 are connected.
                if (this.camera.TK_isSessionConnected() && this.camera.TK_isChannelConnected(0)) {
                    yf.c_2.c().o(new CameraConnectionEvent("camera", this.camera, true));
                } else {
                    yf.c_2.c().o(new CameraConnectionEvent("camera", this.camera, false));
                }
                // Talk-back is shut down in four places: the speaking flag, the device audio,
                // isSoundToDevice and the player's talk button. All four must stay in step.
                if (this.isSoundToDevice) {
                    setSpeakingToDevice(false);
                    this.camera.TK_stopSoundToDevice(0);
                    this.isSoundToDevice = false;
                    this.musicPlayer.setTalkState(false);
                }
                if (this.isRecording) {
                    stopRecording2();
                }
                // This applies only after the first load and only while a video or load is still
                // pending. isSuspended then makes o1 skip its own resumeStream call, so the stream
                // is not resumed twice.
                if (!this.isFirstLoad && (this.isVideoPending || this.isWaitingLoad)) {
                    this.isSuspended = true;
                    resumeStream();
                }
                // The animation is also nulled, so the same cleanup in o1 does not stop it a
                // second time.
                if (this.frameAnimation != null) {
                    this.frameAnimation.stop();
                    this.frameAnimation = null;
                }
                this.pendingCommands.clear();
            }
            this.ivVideoRecord.setEnabled(false);
            this.audioButton.setEnabled(false);
            // The snapshot is loaded only when a host context exists, but the cover is shown
            // either way before the camera is detached from the view.
            FragmentActivity context = this.hostContext;
            if (context != null) {
                ImageUtil.loadSnapshot(context, this.coverImage);
            }
            this.coverImage.setVisibility(0);
            this.videoMonitor.TK_deattachCamera();
        } else {
            // Clearing isSuspended lets o1 resume the stream again.
            this.isSuspended = false;
            WatchTimeUtils.instance.checkPermissionJson(this.deviceModel, bool -> onStatusCallback(bool));
            MyCamera camera = this.camera;
            if (camera != null) {
                // This restores the video data listener removed on hide. It also adds the IOTC and
                // frame info listeners, which stopLive may have removed.
                camera.TK_registerIOTCListener(camera.iotcListener);
                this.camera.TK_registerVideoDataListeners(this.camera.videoDataListener);
                this.camera.TK_registerFrameInfoListener(this.frameInfoListener);
            }
            sendCommand("CHECK_ONLINE");
            // The online check runs 500 ms after CHECK_ONLINE is queued. A Handler built with no
            // arguments posts to the calling thread's looper, which here is the main thread.
            new Handler().postDelayed(() -> checkOnline(), 500L);
            scheduleOnlineCheck();
        }
        super.onHiddenChanged(z);
    }

    /**
     * Loads up to five highlight thumbnails. When humidityThreshold is 1 it refreshes locally and
     * sends no request. Either way, queued commands are dropped first.
     */
    public final void loadMarvellous() {
        this.pendingCommands.clear();
        if (this.humidityThreshold == 1) {
            refreshMarvellous(true);
        } else {
            String url = UrlBuilder.build("event/marvellous/v2/getMarvellousInfo", EncodingUtils.encode(this.camera.getDeviceId(), "1", "5", this.deviceIdForLog), 0);

            // The request is skipped when there is no host context, because every callback uses
            // it.
            if (this.hostContext == null) {
                return;
            }

            OkHttp3Utils.getInstance().get(url, new JsonCallback<BabyMarvellousBean>() {
                @Override
                public void onFailure(Call call, IOException iOException) {
                    showEmptyMarvellous(ObveRaFragment.this, true);
                }

                public final we.j_2 onMarvellousImage(boolean z, String path) {
                    showMarvellousImage(ObveRaFragment.this, path, z);
                    return we.j_2.a;
                }

                @Override
                public void onSuccess(BabyMarvellousBean babyMarvellousBean) {
                    // Result code 500713 sends the user to login. Only code 1 is treated as data;
                    // any other code shows the empty state.
                    if (500713 == babyMarvellousBean.getIs_success()) {
                        Router.jumpToLogin(ObveRaFragment.this.hostContext, true, true);
                    } else if (babyMarvellousBean.getIs_success() == 1) {
                        // The image is cleared so a thumbnail from an earlier load does not stay
                        // visible next to the empty state.
                        if (babyMarvellousBean.getData().getData().isEmpty()) {
                            showEmptyMarvellous(ObveRaFragment.this, true);
                            ImageView convert = getMarvellousView(ObveRaFragment.this);
                            convert.setImageDrawable(null);
                        } else {
                            // Capped at five entries. For example, 8 entries use indexes 0 to 4,
                            // and 3 entries use 0 to 2.
                            int min = Math.min(babyMarvellousBean.getData().getData().size(), 5);
                            for (int i = 0; i < min; i++) {
                                List<BabyMarvellousBean.DataBeanX.DataBean.InfoBean> info = babyMarvellousBean.getData().getData().get(i).getInfo();
                                // Entries with no info are skipped. Otherwise the last info item
                                // supplies both the thumbnail and its secret name.
                                if (info.size() > 0) {
                                    String thumbnail = info.get(info.size() - 1).getThumbnail();
                                    String secretName = info.get(info.size() - 1).getSecretName();
                                    // Only the call for index min - 1 passes true. If that entry's
                                    // info list is empty, no call passes true.
                                    final boolean z = i == min - 1;
                                    SimFileUtils.setImageDecrypt(ObveRaFragment.this.hostContext, AppConstants.IMAGE_DIR, getCamera(ObveRaFragment.this).getDeviceId(), thumbnail, secretName, path -> onMarvellousImage(z, path));
                                }
                            }
                        }
                    } else {
                        showEmptyMarvellous(ObveRaFragment.this, true);
                    }
                }
            });
        }
    }

    /**
     * isExiting is recorded and the loading view hidden even when the method returns early.
     * Nothing is torn down while there is no camera, the baby is sleeping, the view is stopped, FM
     * is playing or alarmOn is set.
     */
    public final void stopLive(boolean z) {
        this.clLoading.setVisibility(8);
        this.isExiting = z;
        if (this.camera == null || this.isBabySleeping || this.isStopped || this.isFmPlaying || this.alarmOn) {
            return;
        }
        // Teardown order: stream and talk state, then listeners, then audio (to device, echo
        // canceler, to phone), then display, then channel 0, and finally the session. The connect
        // state is reset to 0 last.
        pauseStream(true);
        this.isSoundToDevice = false;
        setSpeakingToDevice(false);
        CameraStateReporter.report(this.camera, "stop");
        releaseCamera();
        this.camera.TK_unregisterIOTCListener(this.camera.iotcListener);
        this.camera.TK_unregisterVideoDataListeners(this.camera.videoDataListener);
        this.camera.TK_stopSoundToDevice(0);
        this.camera.TK_stopAcousticEchoCanceler();
        this.camera.TK_stopSoundToPhone(0);
        this.camera.TK_stopShow();
        this.camera.TK_stop(0);
        this.camera.TK_disconnect();
        this.camera.setConnectState(0);
    }

    @Override
    public void onCancel() {}

    /**
     * In lite mode the controls become INVISIBLE (4), so they keep their space. The other buttons
     * become GONE (8). contentLayout is then rebuilt with only capture, speak and quality.
     */
    public final void applyLandscapeLayout() {
        boolean liteMode = LiteModeConfig.INSTANCE.isLiteMode();
        this.controlsLayout.setVisibility(liteMode ? 4 : 0);
        this.cardContainer.setVisibility(liteMode ? 8 : 0);
        this.recordButton.setVisibility(liteMode ? 8 : 0);
        this.audioButton.setVisibility(liteMode ? 8 : 0);
        this.captureButton.setVisibility(liteMode ? 8 : 0);
        this.ivVideoRecord.setVisibility(liteMode ? 8 : 0);
        if (liteMode) {
            this.contentLayout.removeAllViews();
            this.contentLayout.addView(this.captureButton2);
            this.contentLayout.addView(this.ivSpeak);
            this.contentLayout.addView(this.ivQuality);
            this.fullscreenButton.setVisibility(8);
        }
    }

    @Override
    public void onLayoutChanged(boolean isLandscape) {
        // runOnUiThread runs the action at once on the main thread, or posts it there from any
        // other thread.
        this.batteryLevel = 0;
        this.activity.runOnUiThread(() -> hideControlPanel());
    }

    @Override
    public void onNoMoreRemind(androidx.fragment.app.c_2 dialogFragment) {
        dialogFragment.x2();
        this.autoRotate = false;
        // Choosing "no more remind" stores false under "BABYPRO" and turns off autoRotate for this
        // session.
        SpUtils.put(this.hostContext, "BABYPRO", Boolean.FALSE);
    }

    public final void showNoticeDialog(String str, String str2, String str3, String str4) {
        // Only one notice dialog is shown. The method returns while noticeDialog is already set.
        if (!com.blankj.utilcode.util.a_2.b(this.hostContext) || this.noticeDialog != null) {
            return;
        }
        this.noticeDialog = FenceSettingDialogFragment.newInstance(str, str2, str3, str4, this);
        this.noticeDialog.G2(false);
        this.noticeDialog.Q2(t2(), "noticeDialog");
        this.hasUpdate = false;
    }

    @Override
    public void onPauseLive() {
        stopLive(true);
    }

    @Override
    public void o1() {
        super.o1();
        WatchTimeUtils.instance.stopTimer();
        // Re-enables the card disabled when the sleep report or FM screen was opened.
        setCardEnabled(true);
        releaseResources();
        // Resume happens only when no other path owns the stream. That means not the first load,
        // not already resumed on hide, not sleeping, not full screen, not stopped and not in
        // playback, while a video or load is still pending.
        if (!this.isFirstLoad && !this.isSuspended && !this.isBabySleeping && !this.isFullScreen && (this.isVideoPending || this.isWaitingLoad) && !this.isStopped && !this.alarmOn) {
            resumeStream();
        }
        if (this.frameAnimation != null) {
            this.frameAnimation.stop();
            this.frameAnimation = null;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.full_screen) {
            if (this.drawerLayout != null) {
                this.ivQuality.setImageResource(R.drawable.babypro_menu_unselect);
                this.isFullScreen = true;
                setDrawerOpen(false);
            }
            setControlsState(false, true);
            if (this.camera != null) {
                enterFullScreen();
                // After a hide left the camera not ready, entering full screen restores the video
                // view and schedules the online check again.
                if (!this.isCameraReady) {
                    restoreVideoView();
                    scheduleOnlineCheck();
                    this.videoMonitor.setVisibility(0);
                }
            }
        } else if (id == R.id.float_window || id == R.id.full_float_window) {
            // The floating window needs the overlay permission. Without it the user is sent to
            // system settings, and the window is not opened on this tap.
            if (!Settings.canDrawOverlays(this.activity)) {
                CommonDialog.with(this.activity).setTitle(getResources().getString(R.string.float_window_permission), getResources().getColor(R.color.basis_black, null)).setContent(getResources().getString(R.string.float_window_permission_tips), getResources().getColor(R.color.basis_black, null)).setCancelText(w0(R.string.Cancel)).setConfirmText(w0(R.string.dialog_permission_confirm), getResources().getColor(R.color.growth_tips_color, null)).setListener(new DialogButtonListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        getIntentLauncher(ObveRaFragment.this).launch(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"));
                    }
                }).show();
                return;
            }
            showFloatingWindow();
        } else if (id == R.id.quality_change) {
            if (this.hostContext == null) {
                return;
            }
            Camera camera = this.camera;
            if (camera != null) {
                // The tap is ignored only when the channel, the session and bindingCode are all
                // missing; any one of them lets it continue.
                if (!camera.TK_isChannelConnected(0) && !this.camera.TK_isSessionConnected() && TextUtils.isEmpty(this.bindingCode)) {
                    return;
                }
                // Resolution cannot change while recording.
                if (this.isRecording) {
                    Context context = this.hostContext;
                    ToastUtil.showTop(context, context.getResources().getString(R.string.live_view_record_resolution_block));
                    return;
                }
                Activity activity = this.activity;
                // A second tap dismisses the dialog instead of opening another one.
                if (activity != null && activity.isFinishing()) {
                } else if (FloatDialog.getInstance(this.hostContext).isShowing()) {
                    FloatDialog.getInstance(this.hostContext).dismiss();
                } else {
                    FloatDialog.getInstance(this.hostContext).setup("5", this.bottomBarLayout, this.liveLayout, this.qualityLevel, true, i -> changeResolution(i)).show(200L);
                }
            }
        } else if (id == R.id.bt_videoRecord || id == R.id.btn_full_videoRecord) {
            if (this.isBabySleeping) {
                if (this.hostContext != null) {
                    ToastUtil.showTop(this.hostContext, w0(R.string.baby_sleeping));
                }
            } else if (this.isCameraReady) {
                // captureType is set before the permission request so the result callback knows
                // which capture was asked for.
                this.captureType = "videoRecord";
                PermissionUtils.requestStorage(this.hostContext, granted -> onPictureDialogResult(granted));
            }
        } else if (id == R.id.bt_picture || id == R.id.btn_full_snapshot) {
            if (this.hostContext == null) {
                return;
            }
            if (this.isBabySleeping) {
                ToastUtil.showTop(this.hostContext, w0(R.string.baby_sleeping));
            } else if (this.isCameraReady) {
                this.captureType = "picture";
                // With babySleepingFlag set, the picture is taken after one second without asking
                // for storage permission.
                if (this.babySleepingFlag) {
                    new Handler().postDelayed(() -> captureLocalPicture(), 1000L);
                } else {
                    PermissionUtils.requestStorage(this.hostContext, granted -> onPictureCallback(granted));
                }
            }
        } else if (id == R.id.bt_speak) {
            if (this.hostContext == null) {
                return;
            }
            // Talking is allowed when either permissionStatus or speakPermission is 0.
            if (this.permissionStatus == 0 || this.speakPermission == 0) {
                if (this.isBabySleeping) {
                    ToastUtil.showTop(this.hostContext, w0(R.string.baby_sleeping));
                } else if (this.isCameraReady) {
                    PermissionUtils.requestRecordAudio(this.hostContext, granted -> onBackResult(granted));
                }
            } else {
                ToastUtil.showDefault(this.hostContext, w0(R.string.account_authorization));
            }
        } else if (id == R.id.bt_voice) {
            if (this.hostContext == null) {
                return;
            }
            Camera camera1 = this.camera;
            if (camera1 != null && camera1.TK_isSessionConnected() && this.camera.TK_isChannelConnected(0)) {
                // Either permissionStatus or audioChannels being 0 grants access, but only once
                // both the session and channel 0 are connected.
                if (this.permissionStatus == 0 || this.audioChannels == 0) {
                    if (this.isBabySleeping) {
                        ToastUtil.showTop(this.hostContext, w0(R.string.baby_sleeping));
                    } else {
                        startVoiceTalk();
                    }
                } else {
                    ToastUtil.showDefault(this.hostContext, w0(R.string.account_authorization));
                }
            }
        } else if (id == R.id.iv_light) {
            if (this.hostContext == null) {
                return;
            }
            // A non-zero permissionStatus is still allowed when the camera is null or its
            // authority is "0".
            if (this.permissionStatus != 0) {
                MyCamera camera2 = this.camera;
                if (camera2 != null && !"0".equals(camera2.getAuthority())) {
                    ToastUtil.showDefault(this.hostContext, w0(R.string.account_authorization));
                    return;
                }
            }
            setDrawerOpen(this.active);
        } else if (id == R.id.iv_back) {
            goBack();
        } else if (id == R.id.iv_sleep) {
            Camera camera3 = this.camera;
            // Turning sleep on needs bindingCode; turning it off does not.
            if (camera3 != null && camera3.TK_isChannelConnected(0) && this.camera.TK_isSessionConnected() && !TextUtils.isEmpty(this.bindingCode)) {
                setSleepMode(true);
            }
        } else if (id == R.id.tv_device_state01) {
            Camera camera4 = this.camera;
            if (camera4 != null && camera4.TK_isChannelConnected(0) && this.camera.TK_isSessionConnected()) {
                setSleepMode(false);
            }
        } else if (id == R.id.fullback_video) {
            backFromFullVideo();
        } else if (id == R.id.btn_local_voice) {
            if (this.hostContext == null) {
                return;
            }
            // Unlike bt_voice, this path checks neither the connection nor the sleep state.
            if (this.permissionStatus != 0 && this.audioChannels != 0) {
                ToastUtil.showDefault(this.hostContext, w0(R.string.account_authorization));
            } else {
                startVoiceTalk();
            }
        } else if (id == R.id.btn_full_speak) {
            if (this.hostContext == null) {
                return;
            }
            if (this.permissionStatus == 0 || this.speakPermission == 0) {
                if (this.isBabySleeping) {
                    ToastUtil.showTop(this.hostContext, w0(R.string.baby_sleeping));
                } else if (this.isCameraReady) {
                    PermissionUtils.requestRecordAudio(this.hostContext, granted -> onFullSpeakPermission(granted));
                }
            } else {
                ToastUtil.showDefault(this.hostContext, w0(R.string.account_authorization));
            }
        } else if (id == R.id.qualitychange_bt) {
            if (this.hostContext == null) {
                return;
            }
            if (this.isRecording) {
                ToastUtil.showTop(this.hostContext, this.hostContext.getResources().getString(R.string.live_view_record_resolution_block));
                return;
            }
            Activity activity2 = this.activity;
            if (activity2 != null && activity2.isFinishing()) {
            } else if (QualityDialog.getInstance(this.hostContext).isShowing()) {
                QualityDialog.getInstance(this.hostContext).dismiss();
            } else if (!activity2.isFinishing() && !activity2.isDestroyed()) {
                QualityDialog.getInstance(this.hostContext).setSelected(this.qualityLevel, "5").setOnItemSelected(i -> changeResolution(i)).show();
            }
        } else if (id == R.id.card_sleep) {
            // The fast-click guard is keyed on cardContainer, so the sleep and FM cards share one
            // debounce.
            if (ClickUtils.isFastClick(this.cardContainer, true)) {
                return;
            }
            if (this.camera != null) {
                this.autoPlay = false;
                setCardEnabled(false);
                Bundle bundle = new Bundle();
                bundle.putString("deviceId", this.camera.getDeviceId());
                bundle.putInt("deviceType", 5);
                ActivityUtil.startActivity(this.activity, SleepReportActivity.class, bundle);
            }
        } else if (id == R.id.card_fm) {
            // fenceTime 1 blocks FM and shows the shared-account message.
            if (this.fenceTime == 1) {
                ToastUtil.showDefault(this.hostContext, getResources().getString(R.string.share_accout_no_permission));
            } else if (this.isBabySleeping) {
                ToastUtil.showTop(this.hostContext, w0(R.string.baby_sleeping));
            } else if (ClickUtils.isFastClick(this.cardContainer, true)) {
            } else {
                Camera camera5 = this.camera;
                // FM also needs tutkInfo to be loaded, not just a live connection.
                if (camera5 == null || !camera5.TK_isSessionConnected() || !this.camera.TK_isChannelConnected(0) || this.tutkInfo == null) {
                    ToastUtil.showTop(this.hostContext, w0(R.string.camera_connet));
                    return;
                }
                setCardEnabled(false);
                yf.c_2.c().o(new CameraEvent2("camera", this.camera));
                u1.a_2.c().a("/baby_pro/BabyProNurseryRhymesTimeActivity").withString("baby_Speak", this.babySpeak).withInt("permissionStatus", this.permissionStatus).withString("deviceId", this.camera.getDeviceId()).withString("cur_music", this.currentMusicName).withStringArrayList("musicList", this.musicList).navigation();
                // isFmPlaying makes stopLive return early while the FM screen is open.
                this.isFmPlaying = true;
                this.autoPlay = false;
            }
        } else if (id == R.id.btn_menu_reset) {
            if (this.hostContext == null) {
                return;
            }
            // Reset and fence do nothing while active is true.
            if (this.active) {
                return;
            }
            if (this.isBabySleeping) {
                ToastUtil.showTop(this.hostContext, w0(R.string.baby_sleeping));
                return;
            }
            sendCommand("SET_MOTOR_RESET");
            ToastUtil.showTop(this.hostContext, w0(R.string.baby_menu_reset_tips));
        } else if (id == R.id.btn_menu_fence) {
            if (this.hostContext == null) {
                return;
            }
            if (this.permissionStatus != 0) {
                ToastUtil.showDefault(this.hostContext, w0(R.string.account_authorization));
                return;
            }
            if (this.active) {
                return;
            }
            if (this.isBabySleeping) {
                ToastUtil.showTop(this.hostContext, w0(R.string.baby_sleeping));
                return;
            }
            // When setFence is "0" the fence dialog opens; otherwise SET_MOTOR_BACK is sent.
            if ("0".equals(this.setFence)) {
                showFenceDialog();
            } else {
                sendCommand("SET_MOTOR_BACK");
                ToastUtil.showTop(this.hostContext, w0(R.string.baby_menu_fence_tips));
            }
        } else if (id == R.id.tv_playback_setting) {
            if (!isCameraPlayable()) {
                return;
            }
            if (!checkNotSleeping()) {
                return;
            }
            // Any non-empty sdCardStatus other than "0" blocks playback. A null or empty value
            // lets it through.
            if (!TextUtils.isEmpty(this.sdCardStatus) && !this.sdCardStatus.equals("0")) {
                if (this.hostContext == null) {
                    return;
                } else {
                    ToastUtil.showDefault(this.hostContext, getResources().getString(R.string.playback_no_sdcard));
                    return;
                }
            }
            setControlsState(false, false);
            if (this.isSoundToDevice) {
                stopTalkback();
            }
            // alarmOn makes both stopLive and the resume in o1 skip while the playback screen
            // runs.
            this.alarmOn = true;
            Bundle bundle2 = new Bundle();
            // audioChannels is passed on under the key babyVoicePermission.
            bundle2.putInt("babyVoicePermission", this.audioChannels);
            bundle2.putInt("permissionStatus", this.permissionStatus);
            bundle2.putString("settings", this.deviceModel);
            bundle2.putString("deviceId", this.camera.getDeviceId());
            bundle2.putString("tutkId", this.camera.getTutkId());
            bundle2.putString("password", this.camera.getPassword());
            ActivityUtil.startActivity(this.hostContext, BabyProPlayBackActivity.class, bundle2);
        } else if (id == R.id.videoScale) {
            if (QualityDialog.getInstance(this.hostContext).isShowing()) {
                QualityDialog.getInstance(this.hostContext).dismiss();
            }
            // VideoScale defaults to 0 in MMKV. musicArray must hold at least two labels.
            QualityDialog.getInstance(this.hostContext).setSelected(MMKV.defaultMMKV().decodeInt("VideoScale", 0), "").setOnItemSelected(i -> applyVideoScale(i)).showOptions(this.musicArray[0], this.musicArray[1], "");
        }
    }
}
