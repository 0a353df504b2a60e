package app.monitor;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.launcher.ARouter;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.util.SimThumbnailUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.CommonUtils;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.device.util.AudioPlayer;
import com.bridarex.device.widget.ControlMenuView;
import com.bridarex.device.widget.MusicPlayerViewOld;
import com.bridarex.device.widget.VerticalDrawerControlLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.greenrobot.eventbus.EventBus;

import app.reminder.KeyValueNode;
import app.reminder.SnapshotEvent;

import app.dialog.DeviceController;
import app.dialog.NoticeDialog;
import app.dialog.FenceDialogFragment;

import common.DialogActionListener;
import common.CloudHelper;

public class ObveRaFragment extends BaseDialogFragment implements View.OnClickListener, NoticeDialog.ControlListener, CloudHelper.PlaybackPresenterListener, FenceDialogFragment.OnFenceActionListener, DeviceController.DeviceListener, MyCamera.FrameListener {
    private static final int CAMERA_RELOAD_DELAY_MS = 1000;
    private static final int MESSAGE_TIME_TASK = 91;
    private static final int PERMISSION_DENIED = 0;
    private static final int DEFAULT_MUSIC_INDEX = 0;
    private static final int MESSAGE_REFRESH_INFO = 14;
    private static final int REFRESH_INTERVAL_MS = 1000;
    private static final int SCREENSHOT_DELAY_MS = 200;
    private static final int MESSAGE_DOORBELL_TIMEOUT = 8;

    public TextView deviceStateText;
    public TextView deviceStateText2;
    public Activity hostActivity;
    public String settingsJson;
    public String babyAge;
    public String curMusic;
    public MusicPlayerViewOld musicPlayer;
    public String musicAutoPlay;
    public NoticeDialog dialogFragment;
    public String deviceId;
    public ImageView ivRecord;
    public ActivityResultLauncher<Intent> activityLauncher;
    public boolean hasNewVersion;
    public Timer timer;
    public ImageView ivFullscreen;
    public TimerTask refreshTask;
    public DeviceController firmwareDialog;
    public String deviceKey;
    public TextView timeText;
    public int orientationMode;
    public String cameraUid;
    public BasePopupView popupView;
    public String snapshotPath;
    public AnimationDrawable animationDrawable;
    public boolean backgrounded;
    public String currentAlbum;
    public boolean fullScreen;
    public LinearLayout controlLayout;
    public RelativeLayout fmButtonLayout;
    public CricleProgressBarTextView progressView;
    public Timer progressTimer;
    public MyCamera camera;
    public TimerTask progressTask;
    public ButtonM btnCancel;
    public boolean isSleeping;
    public int babyStatus;
    public ImageView coverImage;
    public BabyTutkInfoBean babyInfo;
    public ConstraintLayout topLayout;
    public boolean isPlaying;
    public ConstraintLayout babyStateLayout;
    public boolean isDoorbellMode;
    public ConstraintLayout bottomLayout2;
    public ImageView recordButton;
    public boolean isSpeaking;
    public ImageView speakButton;
    public boolean isRecordingVideo;
    public ImageView soundButton;
    public ImageView pictureButton;
    public int permissionStatus;
    public int elapsedSeconds;
    public boolean talkEnabled;
    public Timer hideTimer;
    public Timer sleepTimer2;
    public CloudHelper helper;
    public ImageView fullScreenButton2;
    public String deviceName;
    public VerticalDrawerControlLayout drawerLayout;
    public TimerTask hideTask;
    public ControlMenuView controlMenu;
    public TimerTask reconnectTask;
    public ImageView deviceStateIcon;
    public AppCompatTextView fenceMenuButton;
    public AppCompatTextView leftTextView;
    public boolean isNightMode;
    public String betaFlag;
    public TextView tipTextView;
    public boolean areControlsVisible = true;
    public ArrayList<String> musicList = new ArrayList<>();
    public String currentVersion = "";
    public String hostAddress = "";
    public boolean resumable = true;
    public String closeAi = "0";
    public boolean soundEnabled = true;
    /**
     * PERMISSION_DENIED is 0. Battery and fence fields use it only as a zero start value.
     */
    public int accountPermission = PERMISSION_DENIED;
    public int batteryLevel = PERMISSION_DENIED;
    public int fenceSenseLevel = PERMISSION_DENIED;
    public int fenceOffset = PERMISSION_DENIED;
    public boolean isCameraOn = true;
    public int fenceAlarmDelay = PERMISSION_DENIED;
    public final List<String> spanOne = Collections.synchronizedList(new ArrayList<String>());
    public final AudioPlayer deviceControlHelper = new AudioPlayer();
    public final Function1<Integer, Unit> controlListener;
    public final Handler handler;

    public static void reconnectCamera(ObveRaFragment fragment) {
        fragment.connectCamera();
    }

    private void showFenceDialog() {
        if (activity == null)
            return;
        String title = activity.getResources().getString(R.string.fence_dialog_tips01);
        String cancel = activity.getResources().getString(R.string.Cancel);
        String confirm = activity.getResources().getString(R.string.fence_dialog_tips_set);
        CommonDialog.obtain(activity)
                .setContentAndColor(title, activity.getResources().getColor(R.color.basis_black, null))
                .setCancelTextAndColor(cancel, activity.getResources().getColor(R.color.basis_gray, null))
                .setConfirmTextAndColor(confirm, activity.getResources().getColor(R.color.app_color, null))
                .setPersistent(true)
                .setDialogListener(new DialogActionListener() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(Dialog dialog) {
                setFenceEnabled(ObveRaFragment.this, true);
                if (getDrawerLayout(ObveRaFragment.this) != null) {
                    setControlsVisible(ObveRaFragment.this, false);
                }
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("baby_FENCE", getFenceStatus(ObveRaFragment.this));
                bundle.putString("baby_RES", getResolution(ObveRaFragment.this));
                bundle.putString("baby_FH", getFenceHeight(ObveRaFragment.this));
                bundle.putString("baby_HUMIDITY", getHumidity(ObveRaFragment.this));
                bundle.putString("baby_TEMPERATURE", getTemperature(ObveRaFragment.this));
                bundle.putString("baby_dis_DANGER", getDangerDisabled(ObveRaFragment.this));
                bundle.putString("baby_dis_FENCE", getFenceDisabled(ObveRaFragment.this));
                bundle.putString("baby_set_FENCE", getSetFence(ObveRaFragment.this));
                bundle.putString("FENCEDET_TIME", getFenceDetTime(ObveRaFragment.this));
                bundle.putString("FENCEDET_SENSE", getFenceSense(ObveRaFragment.this));
                bundle.putString("FLAG_AROUT", "fence");
                bundle.putInt("RECEIVE_CODE", getElapsedSeconds(ObveRaFragment.this));
                // The camera is posted on EventBus before navigating and only when it is non-null.
                // The Bundle carries only strings and the elapsed-seconds int.
                if (getCamera(ObveRaFragment.this) != null) {
                    EventBus.getDefault().post(new KeyValueNode("camera", getCamera(ObveRaFragment.this)));
                }
                ARouter.getInstance().build("/baby_pro/BabyProFenceActivity").with(bundle).navigation(activity);
            }

        }).show();

    }

    public static BabyTutkInfoBean getBabyInfo(ObveRaFragment fragment) {
        return fragment.babyInfo;
    }

    /**
     * value true sends SET_SLEEP_MODE,1 and false sends SET_SLEEP_MODE,0. Either choice then sets
     * sound enabled to true.
     */
    private void showSleepModeDialog(final boolean value) {
        if (activity == null)
            return;
        String title = activity.getResources().getString(value ? R.string.camera_turn_off : R.string.camera_turn_on);
        String cancel = activity.getResources().getString(R.string.Cancel);
        String confirm = activity.getResources().getString(R.string.confirm);
        CommonDialog.obtain(activity).setContentAndColor(title, activity.getResources().getColor(R.color.basis_black, null)).setCancelTextAndColor(cancel, activity.getResources().getColor(R.color.basis_gray, null)).setConfirmTextAndColor(confirm, activity.getResources().getColor(R.color.app_color, null)).setDialogListener(new DialogActionListener() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                if (value) {
                    sendCameraCommand(ObveRaFragment.this, "SET_SLEEP_MODE,1");
                } else {
                    sendCameraCommand(ObveRaFragment.this, "SET_SLEEP_MODE,0");
                }
                setRecordingState(ObveRaFragment.this, true);
            }

        }).show();
    }

    public static String getDeviceName(ObveRaFragment fragment) {
        return fragment.hostAddress;
    }

    public static void setFenceMode(ObveRaFragment fragment, boolean z) {
        fragment.startLiveView(z);
    }

    /**
     * Leaves the record, picture, speak and sound buttons usable while showing the sleeping state.
     */
    private void showSleepingState() {
        hideControls(false, false);
        if (musicPlayer != null) {
            musicPlayer.setIsSleeping(true);
            musicPlayer.setMusicPlaying(false);
        }
        isSleeping = true;

        recordButton.setClickable(true);
        pictureButton.setEnabled(true);
        ivRecord.setEnabled(true);
        speakButton.setClickable(true);
        soundButton.setClickable(true);
        babyStateLayout.setVisibility(View.VISIBLE);
        topLayout.setVisibility(View.INVISIBLE);
        deviceStateIcon.setImageResource(R.drawable.baby_device_sleeping_new);
        deviceStateIcon.setEnabled(false);
        // With permissionStatus 0 the second state line is shown. Any other value hides it.
        if (permissionStatus == PERMISSION_DENIED) {
            deviceStateText2.setVisibility(View.VISIBLE);
            deviceStateText.setText(q0().getString(R.string.baby_sleeping));
        } else {
            deviceStateText.setText(q0().getString(R.string.baby_sleeping));
            deviceStateText2.setVisibility(View.GONE);
        }
        // Stop any running recording, talk-back or music while the device sleeps
        if (isRecordingVideo) {
            flushPictureFrames();
        }
        // toggleSpeak turns talk-back off only while the camera is connected. Otherwise isSpeaking
        // stays true.
        if (isSpeaking) {
            toggleSpeak();
        }
        if (!soundEnabled) {
            toggleAutoPlay();
        }
    }

    public static VerticalDrawerControlLayout getDrawerLayout(ObveRaFragment fragment) {
        return fragment.drawerLayout;
    }

    public static void resetTalkState(ObveRaFragment fragment) {
        fragment.markBabyPro2k();
    }

    /**
     * Only the view for the current layout is updated. After fullScreen changes, this has to be
     * called again for the other view to match.
     */
    private void applySpeakerState(boolean isColor) {
        if (fullScreen) {
            ivFullscreen.setImageResource(isColor ? R.drawable.live_view_iv_speak_disable : R.drawable.live_view_iv_speak_enable);
        } else {
            speakButton.setImageResource(isColor ? R.drawable.babypro_speak_press : R.drawable.babypro_speak_nonpress);
        }
    }

    public static String getRtspUrl(ObveRaFragment fragment) {
        return fragment.currentVersion;
    }

    public static void sendCameraCommand(ObveRaFragment fragment, String str) {
        fragment.sendCommand(str);
    }

    /**
     * At most one notice dialog exists, because dialogFragment is never cleared here. A later call
     * while it is set does nothing.
     */
    private void showNoticeDialog(String tip, String tvYes, String tvNo, String returnUrl, String str, String url) {
        if (activity == null) {
            return;
        }
        if (com.blankj.utilcode.util.a_2.c(activity) && dialogFragment == null) {
            dialogFragment = NoticeDialog.newInstance(tip, tvYes, tvNo, returnUrl, str, url, this);
            // Not cancelable, so the dialog can only be closed through its own buttons.
            dialogFragment.setCancelable(false);
            dialogFragment.show(t2(), "noticeDialog");
            // Cleared only once the dialog is actually shown.
            hasNewVersion = false;
        }
    }

    public static TextView getTimeText(ObveRaFragment fragment) {
        return fragment.timeText;
    }

    public static void updateSoundState(ObveRaFragment fragment, boolean z) {
        fragment.setSoundState(z);
    }

    public static Handler getHandler(ObveRaFragment fragment) {
        return fragment.handler;
    }

    public static void setMuteState(ObveRaFragment fragment, boolean z) {
        fragment.setCardEnabled(z);
    }

    /**
     * Needs channel 0 and the session both connected, and external storage mounted. Otherwise
     * nothing is captured and only the storage case shows a toast.
     */
    private void takeSnapshot() {
        if (activity == null || camera == null || !camera.TK_isChannelConnected(0) || !camera.TK_isSessionConnected()) {
            return;
        }
        if (!CommonUtils.isExternalStorageMounted()) {
            ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.tips_no_sdcard));
            return;
        }
        pictureButton.setImageResource(R.drawable.simcam_window_picture_press);
        // Set before the worker thread starts, so takeSnapshot2 can read the path.
        snapshotPath = FilePathUtil.createPhotoFilePath(activity, camera.getDeviceNickname());
        new Thread(() -> takeSnapshot2()).start();
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the UI thread. The press image is reset after 200 ms.
        new Handler().postDelayed(() -> resetPictureButton(), SCREENSHOT_DELAY_MS);
    }

    public static boolean isSpeakDisabled(ObveRaFragment fragment) {
        return fragment.fullScreen;
    }

    public static void sendFenceSettings(ObveRaFragment fragment, String str, String str2, String str3, String str4) {
        fragment.applyFenceSettings(str, str2, str3, str4);
    }

    /**
     * Returns without toggling when channel 0 or the session is down, so isSpeaking then keeps its
     * old value.
     */
    private void toggleSpeak() {
        if (camera == null || !camera.TK_isChannelConnected(0) || !camera.TK_isSessionConnected()) {
            return;
        }

        isSpeaking = !isSpeaking;
        if (isSpeaking) {
            // Two-way audio to the device with echo cancellation
            camera.TK_setAudioSpeakFormats(0, 138, 3, 0, 1);
            // The echo canceller is started before sound is sent to the device and stopped before
            // sound stops.
            camera.TK_startAcousticEchoCanceler();
            camera.TK_setAcousticEchoCancelerDelaySize(25, 6);
            camera.TK_startSoundToDevice(0, true, 640);
        } else {
            camera.TK_stopAcousticEchoCanceler();
            camera.TK_stopSoundToDevice(0);
        }
        // Icon and music player follow the new isSpeaking value.
        applySpeakerState(isSpeaking);
        musicPlayer.setVoicePlaying(isSpeaking);

    }

    public static boolean isFenceAlarmOn(ObveRaFragment fragment) {
        return fragment.backgrounded;
    }

    public static void setRecordingState(ObveRaFragment fragment, boolean z) {
        fragment.setSoundEnabled(z);
    }

    private void checkOverlayPermission() {
        // The broadcast is sent only when overlay permission is already granted. Otherwise nothing
        // happens.
        if (Settings.canDrawOverlays(hostActivity)) {
            sendFloatWindowBroadcast();
        }
    }

    public static boolean isProgressRunning(ObveRaFragment fragment) {
        return fragment.isDoorbellMode;
    }

    public static void setRecordingEnabled(ObveRaFragment fragment, boolean z) {
        fragment.enableRecording(z);
    }

    public static boolean isFenceEnabled(ObveRaFragment fragment) {
        return fragment.resumable;
    }

    public static void setSleepSwitch(ObveRaFragment fragment, boolean z) {
        fragment.updateControlsVisibility(z);
    }

    /**
     * Does nothing while isDoorbellMode is already true, so repeated calls never stack a second
     * timer. The flag stays set until code elsewhere clears it.
     */
    private void startProgressTimer() {
        if (isDoorbellMode) {
            return;
        }
        // Clears any earlier timer and task and resets babyStatus to 0 before the new run. A
        // cancelled Timer or TimerTask cannot be scheduled again, so fresh ones are built below.
        stopProgressTimer();
        isDoorbellMode = true;
        controlLayout.setVisibility(View.VISIBLE);
        bottomLayout2.setVisibility(View.GONE);
        progressView.setMaxNum(100.0f);
        if (progressTimer == null) {
            progressTimer = new Timer();
        }
        if (progressTask == null) {
            progressTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = MESSAGE_DOORBELL_TIMEOUT;
                    getHandler(ObveRaFragment.this).sendMessage(message);
                }
            };
        }
        if (progressTimer != null) {
            // Fires at once and then every 40 ms, which is 25 messages a second until
            // stopProgressTimer cancels it.
            progressTimer.schedule(progressTask, 0L, 40L);
        }
    }

    public static boolean isVisibleFlag(ObveRaFragment fragment) {
        return fragment.areControlsVisible;
    }

    public static void refreshStatus(ObveRaFragment fragment) {
        fragment.refreshWifiStatus();
    }

    /**
     * A TimerTask may be scheduled only once. If refreshTask is still set from an earlier call,
     * schedule throws IllegalStateException, so refreshTask and timer must be cancelled and nulled
     * before calling this again.
     */
    private void startRefreshTimer() {
        if (refreshTask == null) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    getHandler(ObveRaFragment.this).sendEmptyMessage(MESSAGE_REFRESH_INFO);
                }
            };
        }
        if (timer == null) {
            timer = new Timer();
        }
        // Posts MESSAGE_REFRESH_INFO at once and then every 1000 ms. The record button stays
        // disabled from here on.
        timer.schedule(refreshTask, 0L, REFRESH_INTERVAL_MS);
        recordButton.setClickable(false);
        recordButton.setEnabled(false);
    }

    public static boolean isRecordingVideo(ObveRaFragment fragment) {
        return fragment.isRecordingVideo;
    }

    public static void sendCommandWithFlag(ObveRaFragment fragment, String str, boolean z) {
        fragment.addPictureFrame(str, z);
    }

    /**
     * Same rule as startRefreshTimer: reconnectTask can be scheduled only once, so stopSleepTimers
     * must null it before this runs again.
     */
    private void startSleepTimer() {
        if (sleepTimer2 == null) {
            sleepTimer2 = new Timer();
        }
        if (reconnectTask == null) {
            reconnectTask = new TimerTask() {
                @Override
                public void run() {
                    // Ticks every second but only posts MESSAGE_TIME_TASK while a video is being
                    // recorded. Idle ticks send nothing.
                    if (isRecordingVideo(ObveRaFragment.this)) {
                        Message message = new Message();
                        message.what = MESSAGE_TIME_TASK;
                        getHandler(ObveRaFragment.this).sendMessage(message);
                    }
                }
            };
        }
        if (sleepTimer2 != null) {
            sleepTimer2.schedule(reconnectTask, 0L, REFRESH_INTERVAL_MS);
        }
    }

    public static boolean isTalkEnabled(ObveRaFragment fragment) {
        return fragment.isNightMode;
    }

    public static void stopSleepTimer(ObveRaFragment fragment) {
        fragment.showDisconnectedState();
    }

    public static boolean isSleeping(ObveRaFragment fragment) {
        return fragment.isSleeping;
    }

    public static void resetVideoState(ObveRaFragment fragment) {
        fragment.showOfflineState();
    }

    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        babyStatus = PERMISSION_DENIED;
    }

    public static ImageView getFullscreenButton(ObveRaFragment fragment) {
        return fragment.coverImage;
    }

    public static void setControlsVisible(ObveRaFragment fragment, boolean z) {
        fragment.updateDrawerState(z);
    }

    public static ImageView getMuteIcon(ObveRaFragment fragment) {
        return fragment.fullScreenButton2;
    }

    public static void showNotice(ObveRaFragment fragment, String str, String str2, String str3, String str4, String str5, String str6) {
        fragment.showNoticeDialog(str, str2, str3, str4, str5, str6);
    }

    public static MyCamera getCamera(ObveRaFragment fragment) {
        return fragment.camera;
    }

    public static void onRecordingEnded(ObveRaFragment fragment) {
        fragment.startPolling();
    }

    /**
     * Also resets elapsedSeconds to 0, so the next recording counts from zero.
     */
    private void stopSleepTimers() {
        elapsedSeconds = PERMISSION_DENIED;
        if (sleepTimer2 != null) {
            sleepTimer2.cancel();
            sleepTimer2 = null;
        }
        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
        }
    }

    public static ConstraintLayout getContentLayout(ObveRaFragment fragment) {
        return fragment.topLayout;
    }

    public static void setLiveControls(ObveRaFragment fragment, boolean z, boolean z2) {
        fragment.hideControls(z, z2);
    }

    /**
     * Only positions 0, 1 and 2 send a resolution command: 1440, 1080 and 360 in that order. The
     * change is refused while a video is recording.
     */
    private void switchResolution(int position) {
        if (camera == null) {
            return;
        }
        if (isRecordingVideo && activity != null) {
            ToastUtil.showTop(activity, activity.getResources().getString(R.string.live_view_record_resolution_block));
            return;
        }
        // Position 0 keeps this FHD tip. Positions 1 and 2 replace it.
        int tipResId = R.string.live_view_switching_to_fhd_please_wait;
        switch (position) {
            case 0:
                sendCommand("CHANGE_RESOLUTION,1440");
                setResolutionIndex(position);
                // The 1440 command is sent and the index stored before the upgrade dialog, so the
                // dialog appears after the switch was requested.
                if (!isProFeatureEnabled()) {
                    showUpgradeDialog();
                }
                break;
            case 1:
                sendCommand("CHANGE_RESOLUTION,1080");
                setResolutionIndex(position);
                tipResId = R.string.live_view_switching_to_hd_please_wait;
                break;
            case 2:
                sendCommand("CHANGE_RESOLUTION,360");
                setResolutionIndex(position);
                tipResId = R.string.live_view_switching_to_sd_please_wait;
                break;
        }
        if (activity != null) {
            ToastUtil.showTop(activity, activity.getResources().getString(tipResId));
        }
        // The camera is reattached 1000 ms after the command, giving the device time to switch
        // streams.
        handler.postDelayed(() -> reattachCamera(), CAMERA_RELOAD_DELAY_MS);
    }

    public static MusicPlayerViewOld getMusicPlayer(ObveRaFragment fragment) {
        return fragment.musicPlayer;
    }

    /**
     * Both are nulled after cancel because a cancelled Timer cannot take new tasks.
     */
    private void stopHideTimers() {
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        if (hideTask != null) {
            hideTask.cancel();
            hideTask = null;
        }
    }

    /**
     * Does nothing unless storage is mounted and both camera and activity exist. The event is
     * posted only when the device call reports success.
     */
    private void captureScreenshot() {
        if (CommonUtils.isExternalStorageMounted() && camera != null && activity != null) {
            String snapshotFile = SimThumbnailUtils.getThumbnailFilePath(activity, camera.getOnlineStatus(), camera.getDeviceNickname());
            try {
                // Any exception here is caught, and no event is posted for that attempt.
                if (camera.TK_setSnapshotByCurrentBitmap(0, snapshotFile, Long.MAX_VALUE, false)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(snapshotFile);
                    SimThumbnailUtils.saveThumbnail(snapshotFile);
                    EventBus.getDefault().post(new SnapshotEvent(CommonUtils.bitmapToPngBytes(bitmap), cameraUid, PERMISSION_DENIED));
                }
            } catch (Exception e) {
                new StringBuilder().append("截图线程出现异常[").append(e.getMessage()).append("]");
            }
        }
    }

    public static int getPermissionStatus(ObveRaFragment fragment) {
        return fragment.permissionStatus;
    }

    /**
     * The argument keys here must match the names read back when the fragment is created.
     */
    public static ObveRaFragment newInstance(boolean isPlay, int permissionStatus, int babyVoicePermission, String settings, String babyAge) {
        ObveRaFragment fragment = new ObveRaFragment();
        Bundle args = new Bundle();
        args.putBoolean("isPlay", isPlay);
        args.putInt("permissionStatus", permissionStatus);
        args.putInt("babyVoicePermission", babyVoicePermission);
        args.putString("settings", settings);
        args.putString("babyAge", babyAge);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * babyInfo must be non-null here.
     */
    private void setupMusicPlayer() {
        if (musicPlayer == null) {
            return;
        }

        musicPlayer.setMusicList(musicList, DEFAULT_MUSIC_INDEX);
        // Integer.parseInt throws NumberFormatException when the volume is not a plain integer.
        if (!TextUtils.isEmpty(babyInfo.getVolume())) {
            musicPlayer.setCurVolume(Integer.parseInt(babyInfo.getVolume()));
        }
        // Autoplay only when musicAutoPlay is exactly "1". A null value counts as off.
        musicPlayer.setMusicPlaying("1".equals(musicAutoPlay));


        if (curMusic != null) {
            // The loop does not break, so when a name appears twice the last match is selected.
            // With no match the player keeps the default index 0.
            for (int i = 0; i < musicList.size(); i++) {
                if (curMusic.equals(musicList.get(i))) {
                    musicPlayer.setCurMusic(i);
                }
            }
        }
    }

    public static LinearLayout getRecordLayout(ObveRaFragment fragment) {
        return fragment.controlLayout;
    }

}
