package app.obvera;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.DalleNex.IOTC.MyCamera;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseFragment2;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.util.SimThumbnailUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.DensityUtil;
import com.bridarex.baselib.util.ActivityUtil;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.TimeUtil;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.decoding.VideoMonitorDrag;
import com.bridarex.device.util.BackgroundImageHelper;
import com.bridarex.device.widget.ControlMenuView;
import com.bridarex.device.widget.ControlView;
import com.bridarex.device.widget.MusicPlayerViewOld;
import com.bridarex.device.widget.VerticalDrawerControlLayout;
import com.tutk.IOTC.Camera;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import event.DeviceVideosEvent;
import event.CameraEvent2;
import event.RefreshEvent;

import app.dialog2.FirmwareUpdateDialog;
import app.dialog2.AppUpdateDialog;
import app.dialog2.FenceSettingDialogFragment;

import confirm.ConfirmDialogListener;
import confirm.ConfirmDialog;

/**
 * Live view screen of the baby monitor.
 */
public class ObveRaFragment extends BaseFragment2
        implements View.OnClickListener, AppUpdateDialog.UpdateListener,
                    ConfirmDialog.ScreenStateListener, FenceSettingDialogFragment.FenceDialogListener,
                    FirmwareUpdateDialog.UpdateResultCallback, MyCamera.CameraListener {

    public TextView deviceStateView;
    public TextView deviceStateDetailView;
    public Activity activity;
    public TextView temperatureText;
    public TextView bottomBar;
    public String settings;
    public RelativeLayout recordIndicatorLayout;
    /** Name of the currently playing music track. */
    public String currentMusicName;
    public MusicPlayerViewOld musicPlayer;
    public RelativeLayout bottomBarLayout;
    public String musicState;
    public RelativeLayout bottomLayout;
    public VideoMonitorDrag videoMonitor;
    public ImageView recordButton;
    public AppUpdateDialog firmwareDialog;
    public String deviceVersion;
    public ImageView audioButton;
    public ActivityResultLauncher<Intent> intentLauncher;
    public boolean hasUpdate;
    public Timer pollTimer;
    public ImageView fullSpeakButton;
    /**
     * Paired with pollTimer; posts message 14 once a second.
     */
    public TimerTask refreshTask;
    public FirmwareUpdateDialog firmwareUpdateDialog;
    public RelativeLayout fullRecordLayout;
    public ConstraintLayout fullBottomLayout;
    public String newVersion;
    public TextView fullRecordTime;
    public RelativeLayout fullTitleLayout;
    public int newVersionNumber;
    public String deviceId;
    public LinearLayout contentLayout;
    public BasePopupView popupView;
    public String snapshotFilePath;
    public ScrollView controlScrollView;
    public AnimationDrawable frameAnimation;
    /** Muted flag. */
    public boolean isStopped;
    public String pendingCommand;
    public boolean isFullScreen;
    public LinearLayout controlLayout;
    public RelativeLayout statusLayout;
    public CricleProgressBarTextView progressBar;
    public Timer progressTimer;
    public MyCamera camera;
    /**
     * Paired with progressTimer; posts message 8 every 40 ms while waiting.
     */
    public TimerTask progressTask;
    public boolean isBabySleeping;
    public int babySleepStatus;
    public BabyTutkInfoBean tutkInfo;
    public ImageView actionIv;
    public ConstraintLayout liveLayout;
    public ConstraintLayout babyStateLayout;
    /** True while waiting for stream to connect. */
    public boolean isWaiting;
    public ConstraintLayout loadingLayout;
    /** "Voice → Device" talkback is active. */
    public boolean isSoundToDevice;
    public ImageView captureButton;
    public boolean isRecording;
    public ImageView ivSpeak;
    public ImageView captureButton2;
    public int permissionStatus;
    public ControlView controlView;
    public ImageView ivVideoRecord;
    /**
     * Holds the recording time shown through TimeUtil.format in both layouts; stopRecordTimers
     * resets it to 0.
     */
    public int bitrate;
    public Timer heartbeatTimer;
    public Timer recordTimer;
    public ConfirmDialog connectionWatcher;
    public ImageView actionIv2;
    public VerticalDrawerControlLayout drawerLayout;
    public String babyAge;
    public TimerTask heartbeatTask;
    public ControlMenuView controlMenu;
    /**
     * Despite its name, this is the recording-time task scheduled on recordTimer.
     */
    public TimerTask checkOnlineTask;
    public ImageView deviceStateIconView;
    public AppCompatTextView fenceMenuButton;
    public AppCompatTextView firmwareMenuButton;
    public boolean dragged;
    public String deviceModel;
    public TextView portraitTimeText;
    /** Name of the currently tuned FM channel. */
    public String currentFm;
    public TextView musicPlayerCount;
    public boolean autoPlay = true;
    public ArrayList<String> musicList = new ArrayList<>();
    public String cameraUid = "";
    public String cameraName = "";
    public boolean firstShow = true;
    public String bindingCode = "0";
    /** Whether audio receiving is enabled. */
    public boolean isAudioEnabled = true;
    public int index = 0;
    public int lastAction = 0;
    public int avChannel = 0;
    public int collectPermission = 0;
    public boolean firstResume = true;
    public int retryCount = 0;
    /**
     * Collections.synchronizedList locks single calls only; iterating it still requires holding
     * the list's lock.
     */
    public final List<String> pendingItems = Collections.synchronizedList(new ArrayList<>());
    public final BackgroundImageHelper deviceStateHolder = new BackgroundImageHelper();
    public final Handler.Callback handlerCallback;
    public final Handler uiHandler;

    // ── Fence setting dialog ──────────────────────────────────────────────────

    private void showFenceDialog() {
        Context context = hostContext;
        // Without a host, no dialog is shown.
        if (context == null) return;
        String tip01 = context.getResources().getString(R.string.fence_dialog_tips01);
        String cancelText = hostContext.getResources().getString(R.string.Cancel);
        String confirmText = hostContext.getResources().getString(R.string.fence_dialog_tips_set);
        CommonDialog.create(hostContext).setContent(tip01,
                        hostContext.getResources().getColor(R.color.basis_black, null))
                .setCancelText(cancelText, hostContext.getResources().getColor(R.color.basis_gray, null))
                .setConfirmText(confirmText, hostContext.getResources().getColor(R.color.app_color, null))
                .setCancelOutside(true)
                .setListener(new ConfirmDialogListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        // The drawer is closed and dragged is set before navigating, so the fence
                        // screen opens over a closed drawer.
                        ObveRaFragment.setDragged(ObveRaFragment.this, true);
                        if (ObveRaFragment.getDrawerLayout(ObveRaFragment.this) != null) {
                            ObveRaFragment.accessSetDrawerOpen(ObveRaFragment.this, false);
                        }
                        dialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putString("baby_FENCE", ObveRaFragment.getFenceAlarm(ObveRaFragment.this));
                        bundle.putString("baby_RES", ObveRaFragment.getDeviceUidText(ObveRaFragment.this));
                        bundle.putString("baby_FH", ObveRaFragment.getFrameHeight(ObveRaFragment.this));
                        bundle.putString("baby_HUMIDITY", ObveRaFragment.getDeviceNameText(ObveRaFragment.this));
                        bundle.putString("baby_TEMPERATURE", ObveRaFragment.getMusicModeText(ObveRaFragment.this));
                        bundle.putString("baby_dis_DANGER", ObveRaFragment.getWifiStrengthText(ObveRaFragment.this));
                        bundle.putString("baby_dis_FENCE", ObveRaFragment.getFmStateText(ObveRaFragment.this));
                        bundle.putString("baby_set_FENCE", ObveRaFragment.getFmChannelNumber(ObveRaFragment.this));
                        bundle.putString("FENCEDET_TIME", ObveRaFragment.getCameraSetting(ObveRaFragment.this));
                        bundle.putString("FENCEDET_SENSE", ObveRaFragment.getDeviceBrand(ObveRaFragment.this));
                        // FLAG_AROUT is fixed to "fence" here; RECEIVE_CODE is the only int extra.
                        bundle.putString("FLAG_AROUT", "fence");
                        bundle.putInt("RECEIVE_CODE", ObveRaFragment.getVideoWidth(ObveRaFragment.this));
                        // The camera event is posted only when a camera exists, and always before
                        // navigation starts.
                        if (ObveRaFragment.getCamera(ObveRaFragment.this) != null) {
                            yf.c_2.c().o(new CameraEvent2("camera", ObveRaFragment.getCamera(ObveRaFragment.this)));
                        }
                        u1.a_2.c().a("/baby_pro/BabyProFenceActivity")
                                .with(bundle)
                                .navigation(ObveRaFragment.this.hostContext);
                    }
                })
                .showDialog();
    }

    public static BabyTutkInfoBean getTutkInfo(ObveRaFragment fragment) {
        return fragment.tutkInfo;
    }

    public static void accessRestoreVideoView(ObveRaFragment fragment) {
        fragment.restoreVideoView();
    }

    /** Asks to confirm turning the camera off (sleep mode on) or back on. */
    private void showSleepModeDialog(boolean sleep) {
        Context context = hostContext;
        if (context == null) return;
        String message = context.getResources().getString(sleep ? R.string.camera_turn_off : R.string.camera_turn_on);
        String cancelText = hostContext.getResources().getString(R.string.Cancel);
        String confirmText = hostContext.getResources().getString(R.string.confirm);
        CommonDialog.create(hostContext).setContent(message,
                        hostContext.getResources().getColor(R.color.basis_black, null))
                .setCancelText(cancelText, hostContext.getResources().getColor(R.color.basis_gray, null))
                .setConfirmText(confirmText, hostContext.getResources().getColor(R.color.app_color, null))
                .setListener(new ConfirmDialogListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        // Sleep true sends SET_SLEEP_MODE,1 (camera off) and false sends
                        // SET_SLEEP_MODE,0.
                        if (sleep) {
                            ObveRaFragment.accessSendCommand(ObveRaFragment.this, "SET_SLEEP_MODE,1");
                        } else {
                            ObveRaFragment.accessSendCommand(ObveRaFragment.this, "SET_SLEEP_MODE,0");
                        }
                        // The stream is paused with true after either command, not only when
                        // turning the camera off.
                        ObveRaFragment.accessPauseStream(ObveRaFragment.this, true);
                    }
                })
                .showDialog();
    }

    public static String getCameraName(ObveRaFragment fragment) {
        return fragment.cameraName;
    }

    public static void accessStopLive(ObveRaFragment fragment, boolean z) {
        fragment.stopLive(z);
    }

    private void showSleepingState() {
        setControlsState(false, false);
        if (musicPlayer != null) {
            musicPlayer.setIsSleeping(true);
            musicPlayer.setPlaying(false);
        }
        isBabySleeping = true;
        // These run after setControlsState(false, false), so capture, record, audio and speak
        // remain usable while the baby is sleeping.
        captureButton.setClickable(true);
        ivVideoRecord.setEnabled(true);
        audioButton.setEnabled(true);
        ivSpeak.setClickable(true);
        captureButton2.setClickable(true);
        babyStateLayout.setVisibility(View.VISIBLE);
        liveLayout.setVisibility(View.INVISIBLE);
        deviceStateIconView.setImageResource(R.drawable.baby_device_sleeping_new);
        deviceStateIconView.setEnabled(false);
        // Only the visibility of the detail line depends on permissionStatus; the main text is the
        // same in both branches.
        if (permissionStatus == 0) {
            deviceStateDetailView.setVisibility(View.VISIBLE);
            deviceStateView.setText(q0().getString(R.string.baby_sleeping));
        } else {
            deviceStateView.setText(q0().getString(R.string.baby_sleeping));
            deviceStateDetailView.setVisibility(View.GONE);
        }
        // An ongoing recording is stopped. stopTalkback toggles, so it is called only while talk
        // is on, which turns it off.
        if (isRecording) stopRecording2();
        if (isSoundToDevice) stopTalkback();
        if (!isAudioEnabled) startVoiceTalk();
    }

    public static VerticalDrawerControlLayout getDrawerLayout(ObveRaFragment fragment) {
        return fragment.drawerLayout;
    }

    public static void accessSaveBabyPro2kFlag(ObveRaFragment fragment) {
        fragment.saveBabyPro2kFlag();
    }

    private void setSpeakingToDevice(boolean speaking) {
        // Only the button for the current mode is repainted; the other keeps its old icon until
        // setFullScreenMode calls this again after a switch.
        if (isFullScreen) {
            fullSpeakButton.setImageResource(speaking
                    ? R.drawable.live_view_iv_speak_disable
                    : R.drawable.live_view_iv_speak_enable);
        } else {
            ivSpeak.setImageResource(speaking
                    ? R.drawable.babypro_speak_press
                    : R.drawable.babypro_speak_nonpress);
        }
    }

    public static String getCameraUid(ObveRaFragment fragment) {
        return fragment.cameraUid;
    }

    public static void accessSendCommand(ObveRaFragment fragment, String command) {
        fragment.sendCommand(command);
    }

    private void showUpdateDialog(String first, String second, String third,
                                  String fourth, String fifth, String sixth) {
        FragmentActivity host = hostContext;
        if (host == null) return;
        // The dialog is created only while firmwareDialog is null, so a second update notice does
        // not stack a second dialog. hasUpdate is cleared once it is shown.
        if (com.blankj.utilcode.util.a_2.b(host) && firmwareDialog == null) {
            (firmwareDialog = AppUpdateDialog.newInstance(first, second, third, fourth, fifth, sixth, this)).G2(false);
            firmwareDialog.O2(t2(), "noticeDialog");
            hasUpdate = false;
        }
    }

    public static TextView getFullRecordTime(ObveRaFragment fragment) {
        return fragment.fullRecordTime;
    }

    public static void accessRefreshMarvellous(ObveRaFragment fragment, boolean z) {
        fragment.refreshMarvellous(z);
    }

    public static Handler getUiHandler(ObveRaFragment fragment) {
        return fragment.uiHandler;
    }

    public static void accessSetCardEnabled(ObveRaFragment fragment, boolean z) {
        fragment.setCardEnabled(z);
    }

    // ── Screenshot ────────────────────────────────────────────────────────────

    private void takeSnapshot() {
        if (hostContext == null) return;
        Camera cam = camera;
        // A snapshot needs both channel 0 and the session connected; otherwise the tap is ignored
        // silently.
        if (cam != null && cam.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
            if (DensityUtil.isSdCardAvailable()) {
                ivVideoRecord.setImageResource(R.drawable.simcam_window_picture_press);
                snapshotFilePath = FilePathUtil.getSnapshotPath(hostContext, camera.getUid());
                ObveRaFragment fragment = this;
                // The frame is saved on a worker thread so the UI thread is not blocked by file
                // writing.
                new Thread(() -> fragment.takeSnapshot2()).start();
                // The icon goes back to idle after 200 ms whether or not the save has finished.
                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one.
                new Handler().postDelayed(() -> fragment.setPictureIdle(), 200L);
            } else {
                Context context = hostContext;
                ToastUtil.showDefault(context, context.getResources().getString(R.string.tips_no_sdcard));
            }
        }
    }

    public static boolean isFullScreen(ObveRaFragment fragment) {
        return fragment.isFullScreen;
    }

    public static void accessShowNoticeDialog(ObveRaFragment fragment, String first, String second,
                                              String third, String fourth) {
        fragment.showNoticeDialog(first, second, third, fourth);
    }

    // ── Talkback ──────────────────────────────────────────────────────────────

    /** Toggles two-way talk to the device. */
    private void stopTalkback() {
        Camera cam = camera;
        if (cam != null && cam.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
            // The flag is flipped before the branch, so the start path runs when talk has just
            // turned on. If channel 0 or the session is down, nothing changes and the flag keeps
            // its old value.
            isSoundToDevice = !isSoundToDevice;
            if (isSoundToDevice) {
                camera.TK_setAudioSpeakFormats(0, 138, 3, 0, 1);
                // The echo canceller starts before sound is sent to the device and stops before
                // sending stops, so both follow the flag together.
                camera.TK_startAcousticEchoCanceler();
                camera.TK_setAcousticEchoCancelerDelaySize(25, 6);
                camera.TK_startSoundToDevice(0, true, 640);
            } else {
                camera.TK_stopAcousticEchoCanceler();
                camera.TK_stopSoundToDevice(0);
            }
            setSpeakingToDevice(isSoundToDevice);
            musicPlayer.setSpeaking(isSoundToDevice);
        }
    }

    public static boolean isStopped(ObveRaFragment fragment) {
        return fragment.isStopped;
    }

    public static void accessPauseStream(ObveRaFragment fragment, boolean z) {
        fragment.pauseStream(z);
    }

    private void checkOverlayPermission() {
        // The float window opens only when overlay permission is already granted; otherwise
        // nothing happens.
        if (Settings.canDrawOverlays(activity)) {
            openFloatWindow();
        }
    }

    public static boolean isWaiting(ObveRaFragment fragment) {
        return fragment.isWaiting;
    }

    public static void accessShowLiveView(ObveRaFragment fragment, boolean z) {
        fragment.showLiveView(z);
    }

    public static boolean isFirstShow(ObveRaFragment fragment) {
        return fragment.firstShow;
    }

    public static void accessUpdateFullScreenLayout(ObveRaFragment fragment, boolean z) {
        fragment.updateFullScreenLayout(z);
    }

    // ── Stream init ───────────────────────────────────────────────────────────

    /** Shows the connection progress and ticks it every 40 ms. */
    private void scheduleOnlineCheck() {
        if (!isWaiting) {
            // A cancelled Timer or TimerTask cannot be scheduled again, so both are dropped here
            // and rebuilt below. Calls made while isWaiting is already true do nothing, which
            // keeps only one progress schedule alive.
            stopProgress();
            isWaiting = true;
            controlLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            progressBar.setMaxNum(100.0f);
            if (progressTimer == null) progressTimer = new Timer();
            if (progressTask == null) {
                progressTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The timer thread only posts message 8 to uiHandler and never touches
                        // views itself.
                        Message msg = new Message();
                        msg.what = 8;
                        ObveRaFragment.getUiHandler(ObveRaFragment.this).sendMessage(msg);
                    }
                };
            }
            // The first tick fires at once, then every 40 ms until stopProgress cancels it.
            if (progressTimer != null) progressTimer.schedule(progressTask, 0, 40L);
        }
    }

    public static boolean isAutoPlay(ObveRaFragment fragment) {
        return fragment.autoPlay;
    }

    public static void accessStartStatusPolling(ObveRaFragment fragment) {
        fragment.startStatusPolling();
    }

    private void startRefreshTimer() {
        // refreshTask is reused while it is non-null. Timer rejects a task that is already
        // scheduled, so this must not run again until the task has been cancelled and cleared.
        if (refreshTask == null) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    ObveRaFragment.getUiHandler(ObveRaFragment.this).sendEmptyMessage(14);
                }
            };
        }
        if (pollTimer == null) {
            pollTimer = new Timer();
        }
        // Message 14 is posted right away, then once a second on the timer thread.
        pollTimer.schedule(refreshTask, 0, 1000L);
        captureButton.setClickable(false);
        captureButton.setEnabled(false);
    }

    public static boolean isRecording(ObveRaFragment fragment) {
        return fragment.isRecording;
    }

    public static void accessAddSnapshotFrame(ObveRaFragment fragment, String path, boolean z) {
        fragment.addSnapshotFrame(path, z);
    }

    /** Ticks the recording time once a second while recording. */
    private void startRecordTimer() {
        if (recordTimer == null) {
            recordTimer = new Timer();
        }
        // This task is scheduled on recordTimer. It posts message 91 only while isRecording is
        // true, so the timer can keep running idle between recordings.
        if (checkOnlineTask == null) {
            checkOnlineTask = new TimerTask() {
                @Override
                public void run() {
                    if (ObveRaFragment.isRecording(ObveRaFragment.this)) {
                        Message message = new Message();
                        message.what = 91;
                        ObveRaFragment.getUiHandler(ObveRaFragment.this).sendMessage(message);
                    }
                }
            };
        }
        Timer timer = recordTimer;
        if (timer != null) {
            // The first tick fires at once, so the shown time updates without waiting a second.
            timer.schedule(checkOnlineTask, 0L, 1000L);
        }
    }

    public static boolean isDragged(ObveRaFragment fragment) {
        return fragment.dragged;
    }

    public static void accessShowDisconnected(ObveRaFragment fragment) {
        fragment.showDisconnected();
    }

    public static boolean isBabySleeping(ObveRaFragment fragment) {
        return fragment.isBabySleeping;
    }

    public static void accessShowOffline(ObveRaFragment fragment) {
        fragment.showOffline();
    }

    private void stopProgress() {
        if (progressTimer != null) {
            // The Timer and its task are both nulled after cancel because neither can be reused;
            // scheduleOnlineCheck relies on this to create fresh ones.
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        // Every call also resets babySleepStatus to 0, not only the progress timer.
        babySleepStatus = 0;
    }

    public static ImageView getActionIv(ObveRaFragment fragment) {
        return fragment.actionIv;
    }

    public static void accessSetDrawerOpen(ObveRaFragment fragment, boolean z) {
        fragment.setDrawerOpen(z);
    }

    public static ImageView getActionIv2(ObveRaFragment fragment) {
        return fragment.actionIv2;
    }

    public static void accessShowUpdateDialog(ObveRaFragment fragment, String first, String second,
                                              String third, String fourth, String fifth, String sixth) {
        fragment.showUpdateDialog(first, second, third, fourth, fifth, sixth);
    }

    public static MyCamera getCamera(ObveRaFragment fragment) {
        return fragment.camera;
    }

    public static void accessRefreshSignalView(ObveRaFragment fragment) {
        fragment.refreshSignalView();
    }

    private void stopRecordTimers() {
        // bitrate is the value passed to TimeUtil.format as the recording time, so clearing it
        // here makes the next recording's display start at zero.
        bitrate = 0;
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (checkOnlineTask != null) {
            checkOnlineTask.cancel();
            checkOnlineTask = null;
        }
    }

    public static ConstraintLayout getLiveLayout(ObveRaFragment fragment) {
        return fragment.liveLayout;
    }

    public static void accessSetControlsState(ObveRaFragment fragment, boolean enabled, boolean flag) {
        fragment.setControlsState(enabled, flag);
    }

    // ── Resolution change ─────────────────────────────────────────────────────

    private void changeResolution(int mSegId) {
        if (camera == null) return;
        // Switching is refused during recording, before any command is sent or the segment is
        // stored.
        if (isRecording && hostContext != null) {
            ToastUtil.showTop(hostContext, hostContext.getResources().getString(R.string.live_view_record_resolution_block));
            return;
        }
        // This default matches segment 0. Any other mSegId sends no command and stores nothing,
        // but still shows this toast and reattaches.
        int resId = R.string.live_view_switching_to_fhd_please_wait;
        if (mSegId == 0) {
            // Segments map to 0 → 1440, 1 → 1080 and 2 → 360.
            sendCommand("CHANGE_RESOLUTION,1440");
            setResolution(mSegId);
            // The high-resolution dialog appears only for the 1440 option, and only when the
            // device is not bound.
            if (!isDeviceBound()) {
                showHighResDialog();
            }
        } else if (mSegId == 1) {
            sendCommand("CHANGE_RESOLUTION,1080");
            setResolution(mSegId);
            resId = R.string.live_view_switching_to_hd_please_wait;
        } else if (mSegId == 2) {
            sendCommand("CHANGE_RESOLUTION,360");
            setResolution(mSegId);
            resId = R.string.live_view_switching_to_sd_please_wait;
        }
        if (hostContext != null) ToastUtil.showTop(hostContext, hostContext.getResources().getString(resId));
        // The camera is reattached one second after the command, on the UI thread, whatever the
        // segment.
        uiHandler.postDelayed(this::reattachCamera, 1000);
    }

    public static MusicPlayerViewOld getMusicPlayer(ObveRaFragment fragment) {
        return fragment.musicPlayer;
    }

    // ── Heartbeat ─────────────────────────────────────────────────────────────

    private void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
    }

    // ── Static factory ────────────────────────────────────────────────────────

    public static ObveRaFragment newInstance(boolean isPlay, int permissionStatus,
                                                   int babyVoicePermission, String babyDetailSettings,
                                                   String babyAge) {
        ObveRaFragment f = new ObveRaFragment();
        // The key strings are what the fragment later reads back; babyDetailSettings is stored
        // under "settings".
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPlay", isPlay);
        bundle.putInt("permissionStatus", permissionStatus);
        bundle.putInt("babyVoicePermission", babyVoicePermission);
        bundle.putString("settings", babyDetailSettings);
        bundle.putString("babyAge", babyAge);
        f.g2(bundle);
        return f;
    }

    /** Saves the current frame as a thumbnail and posts it as an event. */
    private void captureThumbnail() {
        // This does nothing without an SD card, a camera or a host.
        if (DensityUtil.isSdCardAvailable()) {
            MyCamera cam = camera;
            if (cam != null) {
                FragmentActivity host = hostContext;
                if (host == null) return;
                String path = SimThumbnailUtils.getThumbnailPath(host, cam.getDeviceName(), camera.getUid());
                try {
                    // The event is posted only when the snapshot file was written; the bitmap is
                    // decoded from that same path.
                    if (camera.TK_setSnapshotByCurrentBitmap(0, path, Long.MAX_VALUE, false)) {
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        SimThumbnailUtils.saveThumbnail(path);
                        yf.c_2.c().o(new DeviceVideosEvent(DensityUtil.bitmapToString(bitmap), deviceId, 0));
                    }
                } catch (Exception exception) {
                    new StringBuilder().append("\u622a\u56fe\u7ebf\u7a0b\u51fa\u73b0\u5f02\u5e38[")
                            .append(exception.getMessage()).append("]");
                }
            }
        }
    }

    public static int getPermissionStatus(ObveRaFragment fragment) {
        return fragment.permissionStatus;
    }

    private void exitAndRefresh() {
        // The refresh event is posted before the activity finishes.
        yf.c_2.c().l(new RefreshEvent("NeedRefresh", null));
        ActivityUtil.finishActivity(K());
    }

    private void setupMusicPlayer() {
        MusicPlayerViewOld player = musicPlayer;
        if (player == null) return;
        ArrayList<String> list = musicList;
        int i = 0;
        player.setMusicList(list, 0);
        // The volume must be an integer string. Empty or null skips the update; any other
        // non-numeric text throws NumberFormatException. tutkInfo must be non-null here.
        if (!TextUtils.isEmpty(tutkInfo.getVolume())) {
            musicPlayer.setCurVolume(Integer.parseInt(tutkInfo.getVolume()));
        }
        // Playing only when musicState is exactly "1"; null or any other value means stopped.
        musicPlayer.setPlaying("1".equals(musicState));
        if (currentMusicName != null) {
            // The loop does not break, so if a name appears twice the last match wins. With no
            // match, the index stays at 0 from setMusicList.
            for (; i < musicList.size(); i++) {
                if (currentMusicName.equals(musicList.get(i))) {
                    musicPlayer.setCurMusic(i);
                }
            }
        }
    }

    public static LinearLayout getControlLayout(ObveRaFragment fragment) {
        return fragment.controlLayout;
    }

    // ── Fullscreen ────────────────────────────────────────────────────────────

    private void setFullScreenMode(boolean fullscreen) {
        // This must be set first, because updateVoiceIcon and setSpeakingToDevice pick which
        // button to repaint from isFullScreen.
        isFullScreen = fullscreen;
        updateVoiceIcon(isAudioEnabled);
        setSpeakingToDevice(isSoundToDevice);
        if (fullscreen) {
            if (isRecording) {
                fullRecordLayout.setVisibility(View.VISIBLE);
                fullRecordTime.setText(TimeUtil.format(bitrate));
                recordButton.setImageResource(R.drawable.live_view_iv_record_disable);
            } else {
                fullRecordLayout.setVisibility(View.GONE);
                recordButton.setImageResource(R.drawable.live_view_iv_record_enable);
            }
            temperatureText.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            bottomBarLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            fullTitleLayout.setVisibility(View.VISIBLE);
            fullBottomLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            controlScrollView.setVisibility(View.GONE);
            drawerLayout.setVisibility(View.GONE);
            // The fullscreen control overlay is shown only with permissionStatus 0, or when the
            // camera mode is "0". Otherwise this returns early and leaves controlView as the
            // portrait branch set it.
            if (permissionStatus != 0) {
                MyCamera cam = camera;
                if (cam == null || !"0".equals(cam.getMode())) {
                    return;
                }
            }
            controlView.setVisibility(View.VISIBLE);
        } else {
            temperatureText.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            // Only the portrait branch sets videoMonitor visible; fullscreen leaves it as it is.
            videoMonitor.setVisibility(View.VISIBLE);
            bottomBarLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            fullTitleLayout.setVisibility(View.GONE);
            fullBottomLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            controlScrollView.setVisibility(View.VISIBLE);
            controlView.setVisibility(View.GONE);
            drawerLayout.setVisibility(View.VISIBLE);
            Context context = hostContext;
            // Without a host, the portrait record indicator, capture icon and time are left
            // unchanged.
            if (context != null) {
                if (isRecording) {
                    recordIndicatorLayout.setVisibility(View.VISIBLE);
                    captureButton.setImageDrawable(hostContext.getResources()
                            .getDrawableForDensity(R.drawable.simcam_window_video_press, 0, null));
                    portraitTimeText.setText(TimeUtil.format(bitrate));
                } else {
                    captureButton.setImageDrawable(context.getResources()
                            .getDrawableForDensity(R.drawable.simcam_window_video_nonpress, 0, null));
                    recordIndicatorLayout.setVisibility(View.GONE);
                }
            }
        }
    }
}
