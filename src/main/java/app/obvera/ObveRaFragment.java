package app.obvera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.SpanUtils;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseFragment2;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.DensityUtil;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.MonitorListener;
import com.bridarex.baselib.util.TimeUtil;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.decoding.VideoMonitorDrag;
import com.bridarex.device.util.DeviceUtils;
import com.bridarex.device.widget.ControlMenuView;
import com.bridarex.device.widget.ControlView;
import com.bridarex.device.widget.MusicPlayerViewOld;
import com.bridarex.device.widget.VerticalDrawerControlLayout;
import com.bridarex.device.widget.popupwindow.DevicePopupHelper;
import com.tutk.IOTC.camera.InterfaceCtrl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import audio.AudioState;

import jf.a_2;
import jf.l_2;

import app.dialog2.AppUpdateDialog;
import app.dialog2.FenceSettingDialogFragment;
import app.dialog2.FirmwareUpdateDialog;

import dialogs.ConfirmDialogListener;
import dialogs.ConfirmDialog;

/**
 * Live view of a baby monitor camera: connection state, offline and failure hints,
 * the 2K and firmware dialogs and the status handler.
 */
public class ObveRaFragment extends BaseFragment2 implements View.OnClickListener, AppUpdateDialog.UpdateListener, ConfirmDialog.ScreenStateListener, FenceSettingDialogFragment.FenceDialogListener, FirmwareUpdateDialog.UpdateResultCallback, MyCamera.CameraListener {

    public interface ConnectStatusListener {
        void onStatusChanged(int status);
    }

    /* ===================== 常量 ===================== */
    private static final int MSG_FENCE_CHECK     = 0x05;
    private static final int MSG_SNAPSHOT_OK     = 0x06;
    private static final int MSG_INC_PROGRESS    = 0x08;
    private static final int MSG_RECONNECT       = 0x09;
    private static final int MSG_TICK            = 0x0E;
    private static final int MSG_RESTART_CONNECT = 0x10;
    private static final int MSG_UPDATE_TIME     = 0x5B;
    private static final int MSG_FIRST_FRAME     = 0x295;
    private static final int MSG_DEVICE_OFFLINE  = 0x29A;

    /* ===================== 成员变量 ===================== */
    public static List<BabyTutkInfoBean> babyInfoList = Collections.synchronizedList(new ArrayList<>());
    public TextView titleText;
    public String deviceNickName;
    public String upgradeUrl;
    public TextView subtitleText;
    public String deviceVersion;
    public boolean talking;
    public String upgradeVersion;
    public TextView offlineTipText;
    public String deviceModel;
    public boolean listening;
    public boolean upgrading;
    public TextView statusHintText;
    public String wifiName;
    public boolean nightMode;
    public String upgradeContent;
    public TextView detailText;
    public String wifiSignal;
    public Activity hostActivity;
    public Dialog tipDialog;
    public TextView labelText;
    public String ipAddress;
    public CardView musicCard;
    public CountDownTimer countDownTimer;
    public TextView offlineDescText;
    public String macAddress;
    public CardView controlCard;
    public String shareCode;
    public TextView captionText;
    public String timeZone;
    public String temperatureUnit;
    public String humidityValue;
    public RelativeLayout titleBarLayout;
    public String temperatureValue;
    public String lightMode;
    public RelativeLayout bottomBarLayout;
    public String sdCardState;
    public MusicPlayerViewOld musicPlayer;
    public RelativeLayout toolbarLayout;
    public String sdCardTotal;
    public String cryMode;
    public RelativeLayout recordTimeLayout;
    public String sdCardFree;
    public boolean fullScreen;
    public VideoMonitorDrag videoView;
    public String motionSensitivity;
    public View coverView;
    public ImageView recordButton;
    public String soundSensitivity;
    public AppUpdateDialog appUpdateDialog;
    public String serverRegion;
    public ImageView fullRecordButton;
    public String lullabyName;
    public FenceSettingDialogFragment fenceDialog;
    public ActivityResultLauncher<Intent> settingsLauncher;
    public ImageView fullCaptureButton;
    public String lullabyTime;
    public boolean musicPlaying;
    public ImageView liveVoiceButton;
    public String nightLightState;
    public boolean nightLightOn;
    public Timer refreshTimer;
    public ImageView fullSpeakButton;
    public String nightLightBrightness;
    public String statusMessage;
    public TimerTask refreshTask;
    public ImageView fullBackButton;
    public String breathState;
    public boolean breathEnabled;
    public FirmwareUpdateDialog firmwareUpdateDialog;
    public RelativeLayout fullControlLayout;
    public String sleepState;
    public ConstraintLayout controlLayout;
    public String cloudState;
    public TextView messageText;
    public String alarmState;
    public RelativeLayout topOverlayLayout;
    public int alarmCount;
    public ButtonM retryButton;
    public String alarmTime;
    public LinearLayout drawerContainer;
    public BasePopupView offlinePopup;
    public ButtonM helpButton;
    public String alarmSound;
    public ScrollView controlScrollView;
    public AnimationDrawable waveAnimation;
    public boolean hasSdCard;
    public String shareUser;
    public String bindTime;
    public boolean useLiveViewStyle;
    public boolean supportBreath;
    public LinearLayout musicLayout;
    public RelativeLayout waveformLayout;
    public boolean supportNightLight;
    public CricleProgressBarTextView progressBar;
    public String[] musicNames;
    public boolean supportMusic;
    public Timer progressTimer;
    public MyCamera camera;
    public boolean supportTemperature;
    public TimerTask progressTask;
    public View rootView;
    public ButtonM reconnectButton;
    public boolean deviceOffline;
    public int loadProgress;
    public CardView videoCard;
    public BabyTutkInfoBean tutkInfo;
    public boolean supportCry;
    public ImageView backButton;
    public ConstraintLayout liveLayout;
    public boolean streamReady;
    public ImageView settingButton;
    public ConstraintLayout offlineLayout;
    public boolean supportFence;
    public int reconnectCount;
    public ImageView shareButton;
    public ConstraintLayout loadingLayout;
    public boolean supportUpgrade;
    public boolean reconnecting;
    public ImageView fullScreenButton;
    public MonitorListener monitorListener;
    public boolean landscape;
    public String firmwareUrl;
    public ImageView captureButton;
    public boolean recording;
    public boolean talkbackEnabled;
    public ImageView musicButton;
    public int volume;
    public String firmwareVersion;
    public ImageView voiceButton;
    public int resolutionIndex;
    public ControlView controlView;
    public ImageView nightLightButton;
    public String deviceUid;
    public int recordSeconds;
    public ImageView temperatureIcon;
    public String devicePassword;
    public int batteryLevel;
    public String deviceName;
    public int signalLevel;
    public boolean firmwareChecked;
    public String account;
    public Timer recordTimer;
    public String userId;
    public Timer heartbeatTimer;
    public ConfirmDialog confirmDialog;
    public ImageView fullMusicButton;
    public String roomName;
    public Timer statusTimer;
    public VerticalDrawerControlLayout drawerLayout;
    public ImageView fullNightLightButton;
    public String babyBirthday;
    public TimerTask recordTask;
    public ControlMenuView controlMenu;
    public ImageView fullSettingButton;
    public String babyName;
    public TimerTask heartbeatTask;
    public ImageView deviceStateIcon;
    public String babyGender;
    public TimerTask statusTask;
    public AppCompatTextView temperatureText;
    public ImageView batteryIcon;
    public String productType;
    public String lastFrameTime;
    public AppCompatTextView humidityText;
    public ImageView signalIcon;
    public String channelName;
    public String recordPath;
    public boolean snapshotPending;
    public TextView deviceNameText;
    public String snapshotPath;
    public String lastSnapshotPath;
    public String upgradeState;
    public TextView infoText;
    public String cloudUrl;
    public String cloudExpireTime;
    public String upgradeProgress;
    public TextView tipText;
    public String cloudPlanName;
    public String cloudStartTime;
    public ConnectStatusListener connectStatusListener;
    public boolean firstLoad = true;
    public ArrayList<String> musicList = new ArrayList<>();
    /**
     * Labels for resolutionIndex, in order: 2K, 1080, 360. Index 0 is the 2K choice.
     */
    public final int[] resolutionNames = {R.string.baby_monitor_resolution_2k, R.string.baby_monitor_resolution_1080,
            R.string.baby_monitor_resolution_360};
    public String currentMusic = "";
    public String musicState = "0";
    public String musicMode = "";
    public boolean autoRefresh = true;
    public String deviceRegion = "";
    public boolean showControls = true;
    public String currentTemperature = "";
    public boolean connectionAlive = true;
    public boolean drawerClosed = true;
    public boolean autoStartPending = true;
    public String unitType = "0";
    public boolean firstResume = true;
    public int touchDownX = 0;
    public int touchDownY = 0;
    public int touchMoveX = 0;
    public int touchMoveY = 0;
    public boolean fenceReminderEnabled = true;
    public int retryCount = 0;
    /**
     * Wrapped so it can be read and written from more than one thread.
     */
    public final List<String> pendingCommands = Collections.synchronizedList(new ArrayList<>());
    public final DeviceUtils deviceUtils = new DeviceUtils();
    public final a_2<we.j_2> primaryAction;
    public final a_2<we.j_2> secondaryAction;
    public final l_2<Integer, we.j_2> valueAction;
    public final Handler.Callback handlerCallback;
    public final Handler handler;
    public final InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener;

    public ObveRaFragment() {
        // The local alias lets the lambdas call back into this instance. All three actions only
        // forward to the matching on...Action method.
        ObveRaFragment fragment = this;
        primaryAction = () -> fragment.onPrimaryAction();
        secondaryAction = () -> fragment.onSecondaryAction();
        valueAction = integer -> fragment.onValueAction(integer);
        handlerCallback = new Handler.Callback() {
            /** Connects again and counts the attempt. */
            public final void reconnect() {
                ObveRaFragment.startConnect(ObveRaFragment.this, true);
                ObveRaFragment host = ObveRaFragment.this;
                ObveRaFragment.setReconnectCount(host, ObveRaFragment.getReconnectCount(host) + 1);
                ObveRaFragment.setReconnecting(ObveRaFragment.this, true);
            }

            // Reconnects without the counting flag and without touching reconnectCount, so
            // restarts never use up the retry budget.
            public final void connectAgain() {
                ObveRaFragment.startConnect(ObveRaFragment.this, false);
            }

            // Every branch returns false, so the Handler's own handleMessage also runs. A plain
            // Handler leaves that empty.
            @Override
            public boolean handleMessage(Message message) {
                int what = message.what;
                // Only MSG_FENCE_CHECK (the else branch) and MSG_TICK reach the tick counter at
                // the end. Every other code returns inside this block.
                if (what != MSG_FENCE_CHECK) {
                    if (what == MSG_SNAPSHOT_OK) {
                        Context context = ObveRaFragment.this.activity;
                        if (context != null) {
                            ToastUtil.showTop(context, context.getResources().getString(R.string.toast_snapshot_ok));
                        }
                        return false;
                    }
                    // The bar is only updated while the count is below 100, so timer ticks show at
                    // most 99. For example, 99 is drawn but 100 is not. The full 100 is set only
                    // when the first frame arrives.
                    if (what == MSG_INC_PROGRESS) {
                        ObveRaFragment host = ObveRaFragment.this;
                        ObveRaFragment.setLoadProgress(host, ObveRaFragment.getLoadProgress(host) + 1);
                        if (ObveRaFragment.getLoadProgress(ObveRaFragment.this) < 100) {
                            ObveRaFragment.getProgressBar(ObveRaFragment.this).setProgressNum(ObveRaFragment.getLoadProgress(ObveRaFragment.this));
                        }
                        return false;
                    }
                    // Each pass through this branch schedules reconnect(), which adds one to the
                    // count. Counts 0, 2 and 4 retry without changing the loading text. At count 5
                    // and above the retries stop: the connection is marked dead and the stream
                    // stopped.
                    if (what == MSG_RECONNECT) {
                        // connection timed out: tell the user which retry is running
                        if (ObveRaFragment.getReconnectCount(ObveRaFragment.this) == 1) {
                            ObveRaFragment.this.showLoading("\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u7b2c\u4e00\u6b21\u91cd\u8fde");
                        } else if (ObveRaFragment.getReconnectCount(ObveRaFragment.this) == 3) {
                            // Count 3 may arrive while the loading view from count 1 is still up.
                            // Updating it avoids opening a second one.
                            if (!ObveRaFragment.this.isLoadingShowing()) {
                                ObveRaFragment.this.showLoading("\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u7b2c\u4e8c\u6b21\u91cd\u8fde");
                            } else {
                                ObveRaFragment.this.updateLoading("\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u7b2c\u4e8c\u6b21\u91cd\u8fde");
                            }
                        } else if (ObveRaFragment.getReconnectCount(ObveRaFragment.this) > 4) {
                            ObveRaFragment.setConnectionAlive(ObveRaFragment.this, false);
                            ObveRaFragment.this.dismissLoading();
                            ObveRaFragment.onStreamStopped(ObveRaFragment.this);
                            return false;
                        }
                        // Loading state and timer are switched off before the delayed retry so the
                        // old attempt's progress does not keep running.
                        ObveRaFragment.setLoadingState(ObveRaFragment.this, false, false);
                        ObveRaFragment.setTimerEnabled(ObveRaFragment.this, false);
                        // The 500 ms delay gives the previous attempt time to wind down before
                        // startConnect runs again.
                        ObveRaFragment.getHandler(ObveRaFragment.this).postDelayed(() -> reconnect(), 500L);
                        return false;
                    }
                    if (what != MSG_TICK) {
                        if (what != MSG_RESTART_CONNECT) {
                            if (what != MSG_UPDATE_TIME) {
                                if (what != MSG_FIRST_FRAME) {
                                    if (what != MSG_DEVICE_OFFLINE) {
                                        return false;
                                    }
                                    // Visibility codes: 0 is VISIBLE, 4 is INVISIBLE (keeps its
                                    // space) and 8 is GONE.
                                    ObveRaFragment.getOfflineLayout(ObveRaFragment.this).setVisibility(0);
                                    ObveRaFragment.getLiveLayout(ObveRaFragment.this).setVisibility(4);
                                    ObveRaFragment.setDeviceOffline(ObveRaFragment.this, true);
                                    return false;
                                }
                                // While paused the live layout is left as it is. Loading is still
                                // hidden and the controls still enabled, so resuming finds the
                                // stream ready.
                                if (!ObveRaFragment.isPaused(ObveRaFragment.this)) {
                                    ObveRaFragment.getOfflineLayout(ObveRaFragment.this).setVisibility(8);
                                    ObveRaFragment.getLiveLayout(ObveRaFragment.this).setVisibility(0);
                                }
                                ObveRaFragment.getLoadingLayout(ObveRaFragment.this).setVisibility(8);
                                ObveRaFragment.setStreamReady(ObveRaFragment.this, true);
                                // These controls become clickable only once a frame has arrived.
                                ObveRaFragment.getCaptureButton(ObveRaFragment.this).setClickable(true);
                                ObveRaFragment.getRecordButton(ObveRaFragment.this).setClickable(true);
                                ObveRaFragment.getFrameIcon(ObveRaFragment.this).setClickable(true);
                                ObveRaFragment.getFullSpeakButton(ObveRaFragment.this).setClickable(true);
                                ObveRaFragment.getVoiceButton(ObveRaFragment.this).setClickable(true);
                                ObveRaFragment.getCloseIcon(ObveRaFragment.this).setClickable(true);
                                // Forces the bar to 100 because MSG_INC_PROGRESS stops drawing at
                                // 99.
                                if (ObveRaFragment.isLoading(ObveRaFragment.this)) {
                                    if (ObveRaFragment.getProgressBar(ObveRaFragment.this) != null) {
                                        ObveRaFragment.getProgressBar(ObveRaFragment.this).setProgressNum(100.0F);
                                    }
                                    ObveRaFragment.setLoadingState(ObveRaFragment.this, true, false);
                                }
                                ObveRaFragment.refreshControls(ObveRaFragment.this);
                                // Auto start needs auto play on, not muted, J0() false and no
                                // alarm. autoStartPending is cleared first so this fires once per
                                // pending start.
                                if (ObveRaFragment.isAutoPlay(ObveRaFragment.this) && !ObveRaFragment.isMuted(ObveRaFragment.this) && !ObveRaFragment.this.J0() && !ObveRaFragment.isAlarmOn(ObveRaFragment.this)) {
                                    ObveRaFragment.setAutoStartPending(ObveRaFragment.this, false);
                                    ObveRaFragment.restartLive(ObveRaFragment.this);
                                }
                                return false;
                            }
                            // MSG_UPDATE_TIME runs once per recorded second. Landscape writes to
                            // its own label and never resizes it.
                            ObveRaFragment host = ObveRaFragment.this;
                            ObveRaFragment.setRecordSeconds(host, ObveRaFragment.getRecordSeconds(host) + 1);
                            if (ObveRaFragment.isLandscape(ObveRaFragment.this)) {
                                ObveRaFragment.getFullRecordTimeText(ObveRaFragment.this).setText(TimeUtil.formatDuration(ObveRaFragment.getRecordSeconds(ObveRaFragment.this)));
                                return false;
                            }
                            // widen the portrait time label once the recording passes one hour
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ObveRaFragment.getRecordTimeText(ObveRaFragment.this)
                                    .getLayoutParams();
                            // The width is compared before it is set so the layout is not
                            // requested again every second. For example, at 3599 s the label is 45
                            // dp, and from 3600 s on it is 70 dp.
                            if (ObveRaFragment.getRecordSeconds(ObveRaFragment.this) < 3600
                                    && ObveRaFragment.getRecordTimeText(ObveRaFragment.this).getWidth() != DensityUtil.dp2px(ObveRaFragment.this.activity, 45.0F)) {
                                layoutParams.width = DensityUtil.dp2px(ObveRaFragment.this.activity, 45.0F);
                                ObveRaFragment.getRecordTimeText(ObveRaFragment.this).setLayoutParams(layoutParams);
                            } else if (ObveRaFragment.getRecordSeconds(ObveRaFragment.this) >= 3600
                                    && ObveRaFragment.getRecordTimeText(ObveRaFragment.this).getWidth() != DensityUtil.dp2px(ObveRaFragment.this.activity, 70.0F)) {
                                layoutParams.width = DensityUtil.dp2px(ObveRaFragment.this.activity, 70.0F);
                                ObveRaFragment.getRecordTimeText(ObveRaFragment.this).setLayoutParams(layoutParams);
                            }
                            ObveRaFragment.getRecordTimeText(ObveRaFragment.this).setText(TimeUtil.formatDuration(ObveRaFragment.getRecordSeconds(ObveRaFragment.this)));
                            return false;
                        }
                        // MSG_RESTART_CONNECT is ignored while the error layout is showing.
                        // Otherwise the view switches to loading and a reconnect follows after 500
                        // ms without counting.
                        if (ObveRaFragment.getErrorLayout(ObveRaFragment.this).getVisibility() == 0) {
                            return false;
                        }
                        ObveRaFragment.setTimerEnabled(ObveRaFragment.this, false);
                        ObveRaFragment.getLoadingLayout(ObveRaFragment.this).setVisibility(0);
                        ObveRaFragment.getErrorLayout(ObveRaFragment.this).setVisibility(8);
                        ObveRaFragment.getHandler(ObveRaFragment.this).postDelayed(() -> connectAgain(), 500L);
                        return false;
                    }
                } else {
                    ObveRaFragment host = ObveRaFragment.this;
                    // The reminder flag is re-read from preferences on each check and defaults to
                    // true when never stored.
                    ObveRaFragment.setFenceReminderEnabled(host, SpUtils.getBoolean(host.activity, "BABYPRO", true));
                    // offer the electronic fence for babies aged 3 to 12 months
                    if (!TextUtils.isEmpty(ObveRaFragment.getBabyBirthday(ObveRaFragment.this)) && ObveRaFragment.getBabyBirthday(ObveRaFragment.this).contains("-") && ObveRaFragment.shouldRemindFence(ObveRaFragment.this)
                            && ObveRaFragment.getCameraMode(ObveRaFragment.this) == 0 && !ObveRaFragment.isPaused(ObveRaFragment.this)) {
                        int months = DensityUtil.getAgeInMonths(ObveRaFragment.getBabyBirthday(ObveRaFragment.this));
                        // Both ends count: 3 and 12 months show the dialog, while 2 and 13 do not.
                        if (months >= 3 && months <= 12) {
                            ObveRaFragment target = ObveRaFragment.this;
                            ObveRaFragment.showFenceDialog(target, target.activity.getResources().getString(R.string.electronic_fence_set),
                                    ObveRaFragment.this.activity.getResources().getString(R.string.electronic_fence_set_tips),
                                    ObveRaFragment.this.activity.getResources().getString(R.string.permission_to_set),
                                    ObveRaFragment.this.activity.getResources().getString(R.string.baby_2k_not_reminder));
                        }
                    }
                }
                ObveRaFragment host = ObveRaFragment.this;
                ObveRaFragment.setTickCount(host, ObveRaFragment.getTickCount(host) + 1);
                // tickCount is not reset here, so from the third counted message on, every
                // MSG_TICK or MSG_FENCE_CHECK calls onPeriodicCheck().
                if (ObveRaFragment.getTickCount(ObveRaFragment.this) >= 3) {
                    ObveRaFragment.this.onPeriodicCheck();
                }
                return false;
            }
        };
        // Bound to the main looper, so any thread may send messages and all view changes run on
        // the UI thread.
        handler = new Handler(Looper.getMainLooper(), handlerCallback);
        frameInfoListener = new InterfaceCtrl.SimpleIRegisterFrameInfoListener() {
            @Override
            public void frameDataInfo(int channel, byte[] data) {
                if (data[16] == 0) {
                    ObveRaFragment.getHandler(ObveRaFragment.this).sendEmptyMessage(MSG_FIRST_FRAME);
                }
            }
        };
    }

    /**
     * Static accessors like this one let the nested callbacks and lambdas reach the fragment's
     * fields and methods.
     */
    public static ImageView getCaptureButton(ObveRaFragment fragment) {
        return fragment.captureButton;
    }

    public static void setStatusMessage(ObveRaFragment fragment, String message) {
        fragment.statusMessage = message;
    }

    /**
     * Does nothing once the fragment has no activity. The two styles differ only in width: live
     * view style uses half the screen width.
     */
    private void show2kTipDialog() {
        Context context = activity;
        if (context == null) {
            return;
        }
        String content = context.getResources().getString(R.string.baby_2k_content);
        String noReminder = activity.getResources().getString(R.string.baby_2k_not_reminder);
        String confirm = activity.getResources().getString(R.string.confirm);
        int appColor = activity.getResources().getColor(R.color.app_color, null);
        if (useLiveViewStyle) {
            // 8388611 is Gravity.START for the content text and 17 is Gravity.CENTER for the
            // dialog.
            CommonDialog.with(activity).setContent(content, activity.getResources().getColor(R.color.black, null), 8388611)
                    .setLeftButton(noReminder, activity.getResources().getColor(R.color.basis_gray, null)).setRightButton(confirm, appColor)
                    .setWidth((int) (DensityUtil.getScreenWidth(activity) * 0.5)).setCustomWidth(true).setGravity(17).setListener(new ConfirmDialogListener() {
                @Override
                public void onConfirm(Dialog dialog) {
                    dialog.dismiss();
                    ObveRaFragment.onConfirmHighRes(ObveRaFragment.this);
                }

                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            CommonDialog.with(activity).setContent(content, activity.getResources().getColor(R.color.black, null), 8388611)
                    .setLeftButton(noReminder, activity.getResources().getColor(R.color.basis_gray, null)).setRightButton(confirm, appColor).setGravity(17)
                    .setListener(new ConfirmDialogListener() {
                @Override
                public void onConfirm(Dialog dialog) {
                    dialog.dismiss();
                    ObveRaFragment.onConfirmHighRes(ObveRaFragment.this);
                }

                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    public static ImageView getVoiceButton(ObveRaFragment fragment) {
        return fragment.voiceButton;
    }

    public static void setFenceReminderEnabled(ObveRaFragment fragment, boolean enabled) {
        fragment.fenceReminderEnabled = enabled;
    }

    /**
     * Disables the controls and hides loading before showing the offline layout. The live layout
     * is made invisible, not gone.
     */
    private void showConnectFailed() {
        setControlsState(false, false);
        dismissLoading();
        connectionAlive = false;
        offlineLayout.setVisibility(0);
        liveLayout.setVisibility(4);
        statusHintText.setVisibility(8);
        deviceStateIcon.setImageResource(R.drawable.device_disconnect);
        deviceStateIcon.setEnabled(false);
        // The trailing span is the only reconnect path here. It starts a counted attempt, like the
        // timeout retries.
        SpanUtils.with(offlineTipText).c(getResources().getString(R.string.doorbell_connect_failed)).m(getResources().getColor(R.color.white, null))
                .a(getResources().getString(R.string.doorbell_reconnect)).m(getResources().getColor(R.color.app_color, null))
                .setClickSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ObveRaFragment.startConnect(ObveRaFragment.this, true);
            }
        }).f();
        // Timers are cancelled before an active recording is stopped.
        cancelTimers();
        if (recording) {
            stopRecording();
        }
    }

    public static ImageView getFullSpeakButton(ObveRaFragment fragment) {
        return fragment.fullSpeakButton;
    }

    public static void setRecordSeconds(ObveRaFragment fragment, int seconds) {
        fragment.recordSeconds = seconds;
    }

    private void onSettingsResult(ActivityResult result) {
        reloadAfterResult();
    }

    private void showFirmwareDialog(String title, String content, int imageRes, String button) {
        FragmentActivity context = activity;
        if (context == null) {
            return;
        }
        // Only one firmware dialog is ever created, because nothing here clears
        // firmwareUpdateDialog. A later call while it is set is ignored.
        if (com.blankj.utilcode.util.a_2.b(context) && firmwareUpdateDialog == null) {
            (firmwareUpdateDialog = FirmwareUpdateDialog.newInstance(title, content, imageRes, button, 5, this)).G2(false);
            firmwareUpdateDialog.S2(t2(), "firmwareDialog");
        }
    }

    public static ImageView getRecordButton(ObveRaFragment fragment) {
        return fragment.recordButton;
    }

    public static void setTipDialog(ObveRaFragment fragment, Dialog dialog) {
        fragment.tipDialog = dialog;
    }

    private static void ignoreClick(View view) {}

    private void updateVoiceIcon(boolean muted) {
        if (useLiveViewStyle) {
            liveVoiceButton.setImageResource(muted ? R.drawable.live_view_iv_voice_disable : R.drawable.live_view_iv_voice_enable);
        } else {
            voiceButton.setImageResource(muted ? R.drawable.simcam_window_voice_nonpress : R.drawable.simcam_window_voice_press);
        }
        // The global voiceMode follows the icon: 6 when muted, 5 otherwise.
        AudioState.voiceMode = muted ? 6 : 5;
    }

    public static ConstraintLayout getOfflineLayout(ObveRaFragment fragment) {
        return fragment.offlineLayout;
    }

    public static void callReconnectCamera(ObveRaFragment fragment) {
        fragment.reconnectCamera();
    }

    /**
     * Unlike showConnectFailed, this neither cancels timers nor changes connectionAlive. It only
     * swaps layouts, sets the offline text and stops recording.
     */
    private void showOffline() {
        offlineDescText.setVisibility(8);
        liveLayout.setVisibility(4);
        statusHintText.setVisibility(8);
        offlineLayout.setVisibility(0);
        deviceStateIcon.setImageResource(R.drawable.device_offline);
        deviceStateIcon.setEnabled(false);
        if (activity != null) {
            SpanUtils.with(offlineTipText).a(activity.getResources().getString(R.string.baby_device_offline_1))
                    .m(activity.getResources().getColor(R.color.white, null)).a(" ")
                    .a(activity.getResources().getString(R.string.baby_device_offline_2))
                    .m(activity.getResources().getColor(R.color.app_color, null)).setClickSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // While an offline popup exists and its H() holds, v() is called on it.
                    // Otherwise a new popup is created and kept for the next tap.
                    if (ObveRaFragment.getOfflinePopup(ObveRaFragment.this) != null && ObveRaFragment.getOfflinePopup(ObveRaFragment.this).H()) {
                        ObveRaFragment.getOfflinePopup(ObveRaFragment.this).v();
                    } else {
                        ObveRaFragment fragment = ObveRaFragment.this;
                        ObveRaFragment.setOfflinePopup(fragment, DevicePopupHelper.showOfflineTips(fragment.activity));
                    }
                }
            }).f();
        }
        if (recording) {
            stopRecording();
        }
    }

    public static int getTouchMoveY(ObveRaFragment fragment) {
        return fragment.touchMoveY;
    }

    public static void callHideControls(ObveRaFragment fragment) {
        fragment.hideControls();
    }

    private void setDrawerOpen(boolean open) {
        // The closed flag is stored before the activity check, so it reflects the request even
        // when no view change is made.
        boolean closed = drawerClosed = !open;
        if (activity == null) {
            return;
        }
        if (closed) {
            // Collapses only when expanded and expands only when collapsed, so repeated calls with
            // the same value are no-ops. The collapsed state gets the rounded-bottom background
            // and the expanded state plain white.
            if (drawerLayout.isExpanded()) {
                drawerContainer.setBackground(activity.getResources()
                        .getDrawableForDensity(R.drawable.shape_ractangle_bottom_witer_rad15, 0, null));
                drawerLayout.collapse();
            }
        } else if (!drawerLayout.isExpanded()) {
            drawerContainer.setBackgroundColor(activity.getResources().getColor(R.color.white, null));
            drawerLayout.expand();
        }
    }

    public static int getTouchDownY(ObveRaFragment fragment) {
        return fragment.touchDownY;
    }

    public static boolean callIsValidUid(ObveRaFragment fragment, String uid) {
        return fragment.isValidUid(uid);
    }
}
