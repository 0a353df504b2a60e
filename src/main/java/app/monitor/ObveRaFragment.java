package app.monitor;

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
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import launcher.ActivityLauncher;

import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.SpanUtils;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.babypro.R$color;
import com.bridarex.babypro.R$drawable;
import com.bridarex.babypro.R$string;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.TaskExecutor;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.CommonUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.decoding.VideoMonitorDrag;
import com.bridarex.device.util.AudioPlayer;
import com.bridarex.device.widget.ControlMenuView;
import com.bridarex.device.widget.ControlView;
import com.bridarex.device.widget.MusicPlayerViewOld;
import com.bridarex.device.widget.VerticalDrawerControlLayout;
import com.bridarex.device.widget.popupwindow.MusicListPopup;
import com.tutk.IOTC.camera.InterfaceCtrl;

import kotlin.Unit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import audio.VoiceState;

import app.dialog.DeviceController;
import app.dialog.FenceDialogFragment;
import app.dialog.NoticeDialog;

import helper.CloudHelper;
import helper.DialogActionListener;

/**
 * Live-view screen for one camera. UI changes from camera callbacks, timers and popups go through
 * the main-thread handler built in the constructor, keyed by integer message codes.
 */
public class ObveRaFragment extends BaseDialogFragment implements View.OnClickListener, NoticeDialog.ControlListener, CloudHelper.PlaybackPresenterListener, FenceDialogFragment.OnFenceActionListener, DeviceController.DeviceListener, MyCamera.FrameListener {

    /**
     * Callback for connection progress. It is held in connectionListener, so at most one listener
     * is registered at a time.
     */
    public interface ProgressListener {
        void onProgress(int progress);
    }
    /**
     * Static, so every instance of this fragment shares the same list. The synchronized wrapper
     * locks single calls only; iterating over it still needs a synchronized block on the list.
     */
    public static List<BabyTutkInfoBean> tutkInfoList = Collections.synchronizedList(new ArrayList<>());
    public TextView temperatureText;
    public String cryDetectSense;
    public String fenceDanger;
    public ProgressListener connectionListener;
    public TextView humidityText;
    public String motionSense;
    public String deviceVersion;
    public TextView babyStatusText;
    public String audioSense;
    public boolean talking;
    public String lightValue;
    public TextView deviceStateText;
    public String bedValue;
    public boolean recording;
    public boolean muted;
    public TextView connectingText;
    public String detectPeople;
    public boolean nightMode;
    public String temperatureUnit;
    public TextView resolutionText;
    public String recordContent;
    public Activity hostActivity;
    public Dialog tipsDialog;
    public TextView sleepTimeText;
    public String recordSound;
    public CardView musicCard;
    public CountDownTimer countDownTimer;
    public TextView signalText;
    public String recordLength;
    public CardView fenceCard;
    public String humidityValue;
    public TextView nightModeText;
    public String lumiMode;
    public String sdStatus;
    public String temperatureValue;
    public RelativeLayout topBarLayout;
    public String deviceMac;
    public String snapshotPath;
    public RelativeLayout bottomBarLayout;
    public String wifiSsid;
    public MusicPlayerViewOld musicPlayer;
    public RelativeLayout volumeLayout;
    public String ipAddress;
    public String recordPath;
    public RelativeLayout albumLayout;
    public String bindStatus;
    public boolean fenceEnabled;
    public VideoMonitorDrag videoView;
    public String deviceModel;
    public View controlPanel;
    public ImageView landTalkButton;
    public String babyName;
    public NoticeDialog noticeDialog;
    public String lullabyName;
    public ImageView landBackButton;
    public String babyBirthday;
    public FenceDialogFragment fenceDialog;
    public ActivityLauncher<Intent> activityLauncher;
    public ImageView landRecordButton;
    public String babyGender;
    public boolean lullabyPlaying;
    public ImageView landVoiceButton;
    public String devicePassword;
    public boolean sleeping;
    public Timer statusTimer;
    public ImageView landSnapshotButton;
    public String deviceName;
    public String selectedMusicId;
    public TimerTask statusTask;
    public ImageView landFullScreenButton;
    public String deviceUid;
    public boolean upgrading;
    public DeviceController firmwareDialog;
    public RelativeLayout decoderContainer;
    public String firmwareVersion;
    public ConstraintLayout controlBarLayout;
    public String cloudStatus;
    public TextView versionText;
    public String latestVersion;
    public RelativeLayout fmButtonLayout;
    public int volume;
    public ButtonM retryButton;
    public String upgradeInfo;
    public LinearLayout bottomLayout;
    public BasePopupView offlinePopup;
    public ButtonM cancelButton;
    public String sleepDuration;
    public ScrollView infoScroll;
    public AnimationDrawable loadingAnimation;
    public boolean soundEnabled;
    public String babyStatus;
    public String currentPlayId;
    public boolean is2kDevice;
    public boolean speakerOn;
    public LinearLayout recordingBar;
    public RelativeLayout rightLayout;
    public boolean snapshotting;
    public CricleProgressBarTextView progressView;
    public String[] resolutionNames;
    public boolean videoPaused;
    public Timer progressTimer;
    public View rootView;
    public MyCamera camera;
    public boolean audioStarted;
    public TimerTask progressTask;
    public CardView videoCard;
    public ButtonM fenceButton;
    public boolean waitingFirstFrame;
    public int progress;
    public ImageView backButton;
    public BabyTutkInfoBean tutkInfo;
    public boolean destroyed;
    public ImageView settingButton;
    public ConstraintLayout videoLayout;
    public boolean frameReceived;
    public ImageView fullScreenButton;
    public ConstraintLayout disconnectedLayout;
    public boolean online;
    public int retryCount;
    public ImageView soundButton;
    public ConstraintLayout loadingLayout;
    public boolean lowBattery;
    public boolean reconnecting;
    public ImageView talkButton;
    public TaskExecutor taskExecutor;
    public boolean pageResumed;
    public String deviceState;
    public ImageView recordButton;
    public boolean fullScreen;
    public boolean paused;
    public ImageView voiceButton;
    public int screenWidth;
    public String cameraStatus;
    public ImageView snapshotButton;
    public int screenHeight;
    public ControlView controlView;
    public ImageView albumButton;
    public String resolution;
    public int recordSeconds;
    public String channelKey;
    public int videoWidth;
    public String deviceKey;
    public int videoHeight;
    public boolean pendingStart;
    public String cameraUid;
    public Timer recordTimer;
    public String secondCameraUid;
    public Timer heartbeatTimer;
    public CloudHelper cloudHelper;
    public ImageView lightButton;
    public String sdCardState;
    public Timer reconnectTimer;
    public VerticalDrawerControlLayout drawerLayout;
    public ImageView musicButton;
    public String hostAddress;
    public TimerTask recordTask;
    public ControlMenuView controlMenuView;
    public ImageView fenceIcon;
    public String babyFace;
    public TimerTask heartbeatTask;
    public ImageView deviceStateIcon;
    public String dangerActivity;
    public TimerTask reconnectTask;
    public AppCompatTextView titleView;
    public ImageView batteryIcon;
    public String humidityLevel;
    public String aiSetting;
    public AppCompatTextView subtitleView;
    public ImageView signalIcon;
    public String integrateStatus;
    public String fenceSetting;
    public boolean fenceShown;
    public TextView titleText;
    public String roomTemperature;
    public String fenceArea;
    public String warmMode;
    public TextView subtitleText;
    public String lullabyId;
    public String fenceSense;
    public String playMode;
    public boolean autoPlay = true;
    public ArrayList<String> musicList = new ArrayList<>();
    /**
     * The order here fixes the index of each label: 0 is 2K, 1 is 1080 and 2 is 360. Any index
     * stored or sent for a resolution must follow this order.
     */
    public final int[] resolutionLabels = {R$string.baby_monitor_resolution_2k, R$string.baby_monitor_resolution_1080,
            R$string.baby_monitor_resolution_360};
    public String macAddress = "";
    public String versionCode = "0";
    public String cameraModel = "";
    public boolean actionsEnabled = true;
    public String cryAppease = "";
    public boolean controlsVisible = true;
    public String captureType = "";
    public boolean connectionAlive = true;
    public boolean drawerClosed = true;
    public boolean autoActionReady = true;
    public String sdCardReady = "0";
    public boolean resumable = true;
    public int connectState = 0;
    public int babyState = 0;
    public int fenceCount = 0;
    public int permissionState = 0;
    public boolean babyProReminder = true;
    public int receiveCode = 0;
    /**
     * Synchronized because entries may be added and checked from more than one thread. Iteration
     * still needs a lock on the list.
     */
    public final List<String> pendingCommands = Collections.synchronizedList(new ArrayList<>());
    public final AudioPlayer audioPlayer = new AudioPlayer();
    public final Function0<Unit> fmStartCallback;
    public final Function0<Unit> failCallback;
    public final Function1<Integer, Unit> fmStateCallback;
    public final Handler.Callback handlerCallback;
    public final Handler handler;
    public final InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener;

    /**
     * The final callback fields must be assigned here, before any of them is handed out. Each
     * lambda captures this instance, so a callback that outlives the fragment keeps it reachable.
     */
    public ObveRaFragment() {
        ObveRaFragment fragment = this;
        fmStartCallback = () -> fragment.onFmStartCallback();
        failCallback = () -> fragment.onFailCallback();
        fmStateCallback = integer -> fragment.onFmStateCallback(integer);
        handlerCallback = new Handler.Callback() {
            // Each timeout retry bumps retryCount after starting the connection. The message 9
            // branch uses that count to decide when to give up.
            public final void reconnectAfterTimeout() {
                ObveRaFragment.startConnect(ObveRaFragment.this, true);
                ObveRaFragment fragment = ObveRaFragment.this;
                ObveRaFragment.setRetryCount(fragment, ObveRaFragment.getRetryCount(fragment) + 1);
                ObveRaFragment.setReconnecting(ObveRaFragment.this, true);
            }

            // This reconnect leaves retryCount alone, so message 16 can repeat without ever
            // reaching the failure layout.
            public final void reconnectQuietly() {
                ObveRaFragment.startConnect(ObveRaFragment.this, false);
            }

            @Override
            public boolean handleMessage(Message message) {
                // Every branch returns false. Codes 5 and 14 fall through to the prompt-check
                // counter at the end. Any code not listed is ignored.
                int what = message.what;
                if (what != 5) {
                    if (what == 6) {
                        Context activity = ObveRaFragment.this.activity;
                        if (activity != null) {
                            ToastUtil.showToast(activity, activity.getResources().getString(R$string.toast_snapshot_ok));
                        }
                        return false;
                    }
                    if (what == 8) {
                        ObveRaFragment fragment = ObveRaFragment.this;
                        // Progress can climb past 100, but the view is only updated below 100. The
                        // value 100 itself is set only when the first frame arrives, in the 661
                        // branch.
                        ObveRaFragment.setProgress(fragment, ObveRaFragment.getProgress(fragment) + 1);
                        if (ObveRaFragment.getProgress(ObveRaFragment.this) < 100) {
                            ObveRaFragment.getProgressView(ObveRaFragment.this).setProgressNum(ObveRaFragment.getProgress(ObveRaFragment.this));
                        }
                        return false;
                    }
                    if (what == 9) {
                        // connection timeout: retry a few times before showing the failure layout
                        if (ObveRaFragment.getRetryCount(ObveRaFragment.this) == 1) {
                            ObveRaFragment.this.showLoading("\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u7b2c\u4e00\u6b21\u91cd\u8fde");
                        } else if (ObveRaFragment.getRetryCount(ObveRaFragment.this) == 3) {
                            if (!ObveRaFragment.this.isLoadingShowing()) {
                                ObveRaFragment.this.showLoading("\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u7b2c\u4e8c\u6b21\u91cd\u8fde");
                            } else {
                                ObveRaFragment.this.updateLoading("\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u7b2c\u4e8c\u6b21\u91cd\u8fde");
                            }
                        } else if (ObveRaFragment.getRetryCount(ObveRaFragment.this) > 4) {
                            ObveRaFragment.setConnectionAlive(ObveRaFragment.this, false);
                            ObveRaFragment.this.dismissLoading();
                            ObveRaFragment.handleConnectFailed(ObveRaFragment.this);
                            return false;
                        }
                        // Playback is marked stopped before the delayed reconnect. The 500 ms
                        // delay keeps the new attempt out of this message dispatch.
                        ObveRaFragment.updatePlayState(ObveRaFragment.this, false, false);
                        ObveRaFragment.setVideoPlaying(ObveRaFragment.this, false);
                        ObveRaFragment.getHandler(ObveRaFragment.this).postDelayed(() -> reconnectAfterTimeout(), 500L);
                        return false;
                    }
                    if (what != 14) {
                        if (what != 16) {
                            if (what != 91) {
                                if (what != 661) {
                                    if (what != 666) {
                                        return false;
                                    }
                                    // 0 is View.VISIBLE and 4 is View.INVISIBLE, so the video
                                    // layout keeps its space while hidden. waitingFirstFrame is
                                    // set so the next 661 frame restores the view.
                                    ObveRaFragment.getDisconnectedLayout(ObveRaFragment.this).setVisibility(0);
                                    ObveRaFragment.getVideoLayout(ObveRaFragment.this).setVisibility(4);
                                    ObveRaFragment.setWaitingFirstFrame(ObveRaFragment.this, true);
                                    return false;
                                }
                                // first video frame arrived
                                if (!ObveRaFragment.isDeviceOffline(ObveRaFragment.this)) {
                                    ObveRaFragment.getDisconnectedLayout(ObveRaFragment.this).setVisibility(8);
                                    ObveRaFragment.getVideoLayout(ObveRaFragment.this).setVisibility(0);
                                }
                                ObveRaFragment.getLoadingLayout(ObveRaFragment.this).setVisibility(8);
                                ObveRaFragment.setFrameReceived(ObveRaFragment.this, true);
                                // Talk, snapshot, voice and settings only become clickable once a
                                // frame has been shown.
                                ObveRaFragment.getTalkButton(ObveRaFragment.this).setClickable(true);
                                ObveRaFragment.getLandTalkButton(ObveRaFragment.this).setClickable(true);
                                ObveRaFragment.getSnapshotButton(ObveRaFragment.this).setClickable(true);
                                ObveRaFragment.getLandSnapshotButton(ObveRaFragment.this).setClickable(true);
                                ObveRaFragment.getVoiceButton(ObveRaFragment.this).setClickable(true);
                                ObveRaFragment.getSettingsButton(ObveRaFragment.this).setClickable(true);
                                if (ObveRaFragment.isProgressShowing(ObveRaFragment.this)) {
                                    if (ObveRaFragment.getProgressView(ObveRaFragment.this) != null) {
                                        ObveRaFragment.getProgressView(ObveRaFragment.this).setProgressNum(100.0F);
                                    }
                                    ObveRaFragment.updatePlayState(ObveRaFragment.this, true, false);
                                }
                                ObveRaFragment.onFirstFrameShown(ObveRaFragment.this);
                                // autoActionReady is cleared before runAutoAction runs, so the
                                // auto action happens at most once until something sets the flag
                                // again.
                                if (ObveRaFragment.isAutoActionReady(ObveRaFragment.this) && !ObveRaFragment.isFenceShown(ObveRaFragment.this) && !ObveRaFragment.this.J0() && !ObveRaFragment.isPageStopped(ObveRaFragment.this)) {
                                    ObveRaFragment.setAutoActionReady(ObveRaFragment.this, false);
                                    ObveRaFragment.runAutoAction(ObveRaFragment.this);
                                }
                                return false;
                            }
                            // one second of recording elapsed
                            ObveRaFragment fragment = ObveRaFragment.this;
                            ObveRaFragment.setRecordSeconds(fragment, ObveRaFragment.getRecordSeconds(fragment) + 1);
                            // In full screen only the full-screen label is updated, and the
                            // portrait label keeps its last value.
                            if (ObveRaFragment.isRecordInFullScreen(ObveRaFragment.this)) {
                                ObveRaFragment.getFullScreenRecordText(ObveRaFragment.this).setText(DateTimeHelper.formatDuration(ObveRaFragment.getRecordSeconds(ObveRaFragment.this)));
                                return false;
                            }
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ObveRaFragment.getRecordTimeText(ObveRaFragment.this)
                                    .getLayoutParams();
                            if (ObveRaFragment.getRecordSeconds(ObveRaFragment.this) < 3600
                                    && ObveRaFragment.getRecordTimeText(ObveRaFragment.this).getWidth() != CommonUtils.dp2px(ObveRaFragment.this.activity, 45.0F)) {
                                layoutParams.width = CommonUtils.dp2px(ObveRaFragment.this.activity, 45.0F);
                                ObveRaFragment.getRecordTimeText(ObveRaFragment.this).setLayoutParams(layoutParams);
                            } else if (ObveRaFragment.getRecordSeconds(ObveRaFragment.this) >= 3600
                                    && ObveRaFragment.getRecordTimeText(ObveRaFragment.this).getWidth() != CommonUtils.dp2px(ObveRaFragment.this.activity, 70.0F)) {
                                layoutParams.width = CommonUtils.dp2px(ObveRaFragment.this.activity, 70.0F);
                                ObveRaFragment.getRecordTimeText(ObveRaFragment.this).setLayoutParams(layoutParams);
                            }
                            ObveRaFragment.getRecordTimeText(ObveRaFragment.this).setText(DateTimeHelper.formatDuration(ObveRaFragment.getRecordSeconds(ObveRaFragment.this)));
                            return false;
                        }
                        // A visible retry layout means the user is being asked to retry, so this
                        // automatic reload is skipped.
                        if (ObveRaFragment.getRetryLayout(ObveRaFragment.this).getVisibility() == 0) {
                            return false;
                        }
                        ObveRaFragment.setVideoPlaying(ObveRaFragment.this, false);
                        ObveRaFragment.getLoadingLayout(ObveRaFragment.this).setVisibility(0);
                        ObveRaFragment.getRetryLayout(ObveRaFragment.this).setVisibility(8);
                        // Quiet reconnect: the loading layout is shown, but no timeout text
                        // appears and retryCount is unchanged.
                        ObveRaFragment.getHandler(ObveRaFragment.this).postDelayed(() -> reconnectQuietly(), 500L);
                        return false;
                    }
                } else {
                    ObveRaFragment fragment = ObveRaFragment.this;
                    // The reminder preference defaults to true when it has never been stored.
                    ObveRaFragment.setBabyProReminder(fragment, SpUtils.getBoolean(fragment.activity, "BABYPRO", true));
                    // The birthday must be non-empty and contain "-" before getMonthAge is called
                    // on it. The fence prompt state must be 0 and the device must be online.
                    if (!TextUtils.isEmpty(ObveRaFragment.getBabyBirthday(ObveRaFragment.this)) && ObveRaFragment.getBabyBirthday(ObveRaFragment.this).contains("-") && ObveRaFragment.isBabyProReminder(ObveRaFragment.this)
                            && ObveRaFragment.getFencePromptState(ObveRaFragment.this) == 0 && !ObveRaFragment.isDeviceOffline(ObveRaFragment.this)) {
                        int monthAge = CommonUtils.getMonthAge(ObveRaFragment.getBabyBirthday(ObveRaFragment.this));
                        // suggest the electronic fence for babies aged 3 to 12 months
                        if (monthAge >= 3 && monthAge <= 12) {
                            ObveRaFragment owner = ObveRaFragment.this;
                            ObveRaFragment.showFenceTipsDialog(owner, owner.activity.getResources().getString(R$string.electronic_fence_set),
                                    ObveRaFragment.this.activity.getResources().getString(R$string.electronic_fence_set_tips),
                                    ObveRaFragment.this.activity.getResources().getString(R$string.permission_to_set),
                                    ObveRaFragment.this.activity.getResources().getString(R$string.baby_2k_not_reminder));
                        }
                    }
                }
                // Messages 5 and 14 both land here. The prompt check stops after its third run.
                ObveRaFragment fragment = ObveRaFragment.this;
                ObveRaFragment.setPromptCheckCount(fragment, ObveRaFragment.getPromptCheckCount(fragment) + 1);
                if (ObveRaFragment.getPromptCheckCount(ObveRaFragment.this) >= 3) {
                    ObveRaFragment.this.stopPromptCheck();
                }
                return false;
            }
        };
        // Bound to the main looper, so messages sent from any thread run their view updates on the
        // UI thread.
        handler = new Handler(Looper.getMainLooper(), handlerCallback);
        frameInfoListener = new InterfaceCtrl.SimpleIRegisterFrameInfoListener() {
            @Override
            public void frameDataInfo(int channel, byte[] frameInfo) {
                // frameInfo must hold at least 17 bytes, or this throws
                // ArrayIndexOutOfBoundsException. Only a zero at index 16 posts 661; any other
                // value is ignored.
                if (frameInfo[16] == 0) {
                    ObveRaFragment.getHandler(ObveRaFragment.this).sendEmptyMessage(661);
                }
            }
        };
    }

    /**
     * Static accessors like this one give the constructor's anonymous callbacks access to the
     * fragment's fields.
     */
    public static ImageView getTalkButton(ObveRaFragment fragment) {
        return fragment.talkButton;
    }

    public static void setSelectedMusicId(ObveRaFragment fragment, String musicId) {
        fragment.selectedMusicId = musicId;
    }

    private void show2kDialog() {
        // Without an attached activity there are no resources to build the dialog, so nothing is
        // shown.
        Context activity = this.activity;
        if (activity == null) {
            return;
        }
        String content = activity.getResources().getString(R$string.baby_2k_content);
        String notReminder = this.activity.getResources().getString(R$string.baby_2k_not_reminder);
        String confirm = this.activity.getResources().getString(R$string.confirm);
        int appColor = this.activity.getResources().getColor(R$color.app_color, null);
        // Both variants centre the dialog (17 is Gravity.CENTER) and start-align the text (8388611
        // is Gravity.START). Only the 2K variant is cancelable and limited to half the screen
        // width.
        if (is2kDevice) {
            CommonDialog.obtain(this.activity).setContentWithGravity(content, this.activity.getResources().getColor(R$color.black, null), 8388611)
                    .setCancelTextAndColor(notReminder, this.activity.getResources().getColor(R$color.basis_gray, null)).setConfirmTextAndColor(confirm, appColor)
                    .setWidth((int) (CommonUtils.getScreenWidth(this.activity) * 0.5)).setCancelable(true).setDialogGravity(17).setListener(new DialogActionListener() {
                @Override
                public void onConfirm(Dialog dialog) {
                    // Only confirm calls onNotRemindConfirmed; cancel just dismisses.
                    dialog.dismiss();
                    ObveRaFragment.onNotRemindConfirmed(ObveRaFragment.this);
                }

                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            CommonDialog.obtain(this.activity).setContentWithGravity(content, this.activity.getResources().getColor(R$color.black, null), 8388611)
                    .setCancelTextAndColor(notReminder, this.activity.getResources().getColor(R$color.basis_gray, null)).setConfirmTextAndColor(confirm, appColor).setDialogGravity(17)
                    .setListener(new DialogActionListener() {
                @Override
                public void onConfirm(Dialog dialog) {
                    dialog.dismiss();
                    ObveRaFragment.onNotRemindConfirmed(ObveRaFragment.this);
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

    public static void setBabyProReminder(ObveRaFragment fragment, boolean enabled) {
        fragment.babyProReminder = enabled;
    }

    private void showConnectFailedLayout() {
        // Media state is stopped and connectionAlive is cleared before the views change, so later
        // callbacks see the failed state.
        updateMediaState(false, false);
        dismissLoading();
        connectionAlive = false;
        disconnectedLayout.setVisibility(0);
        // 4 is View.INVISIBLE and 8 is View.GONE. The video keeps its space, while the connecting
        // text takes none.
        videoLayout.setVisibility(4);
        connectingText.setVisibility(8);
        deviceStateIcon.setImageResource(R$drawable.device_disconnect);
        deviceStateIcon.setEnabled(false);
        SpanUtils.t(deviceStateText).c(q0().getString(R$string.doorbell_connect_failed)).m(q0().getColor(R$color.white, null))
                .a(q0().getString(R$string.doorbell_reconnect)).m(q0().getColor(R$color.app_color, null))
                .i(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Tapping the reconnect span starts a connection with the same argument as the
                // timeout retry path.
                ObveRaFragment.startConnect(ObveRaFragment.this, true);
            }
        }).f();
        // Recording state is reset so a recording cannot appear to continue over a dead
        // connection.
        resetRecordState();
        // Full-screen controls are built separately, so they need their own refresh.
        if (fullScreen) {
            refreshFullScreenControls();
        }
    }

    public static ImageView getLandSnapshotButton(ObveRaFragment fragment) {
        return fragment.landSnapshotButton;
    }

    public static void setRecordSeconds(ObveRaFragment fragment, int seconds) {
        fragment.recordSeconds = seconds;
    }

    private void showFirmwareDialog(String title, String message, int updateType, String versionName) {
        FragmentActivity activity = this.activity;
        if (activity == null) {
            return;
        }
        // The null check on firmwareDialog allows only one dialog at a time, because this method
        // never clears the field.
        if (com.blankj.utilcode.util.a_2.c(activity) && firmwareDialog == null) {
            (firmwareDialog = DeviceController.newInstance(title, message, updateType, versionName, 5, this)).G2(false);
            firmwareDialog.S2(t2(), "firmwareDialog");
        }
    }

    public static ImageView getLandTalkButton(ObveRaFragment fragment) {
        return fragment.landTalkButton;
    }

    public static void setTipsDialog(ObveRaFragment fragment, Dialog dialog) {
        fragment.tipsDialog = dialog;
    }

    private void onLauncherResult(ActivityResult result) {
        // Device info is refreshed for every launcher result, whatever the result code.
        refreshDeviceInfo();
    }

    private void updateVoiceIcon(boolean mute) {
        if (is2kDevice) {
            landVoiceButton.setImageResource(mute ? R$drawable.live_view_iv_voice_disable : R$drawable.live_view_iv_voice_enable);
        } else {
            voiceButton.setImageResource(mute ? R$drawable.simcam_window_voice_nonpress : R$drawable.simcam_window_voice_press);
        }
        // VoiceState.mode is static, so this write is seen by every reader, not only this
        // fragment. It is 6 when muted and 5 otherwise.
        VoiceState.mode = mute ? 6 : 5;
    }

    public static ConstraintLayout getDisconnectedLayout(ObveRaFragment fragment) {
        return fragment.disconnectedLayout;
    }

    public static void accessStartLiveView(ObveRaFragment fragment) {
        fragment.startLiveView();
    }

    private static void onBlankClick(View view) {}

    private void showOfflineLayout() {
        // This layout sets no connection flags and does not stop media; it only swaps the views to
        // the offline state.
        signalText.setVisibility(8);
        videoLayout.setVisibility(4);
        connectingText.setVisibility(8);
        disconnectedLayout.setVisibility(0);
        deviceStateIcon.setImageResource(R$drawable.device_offline);
        deviceStateIcon.setEnabled(false);
        // The span text needs resources, so without an activity the status text is left as it was.
        if (activity != null) {
            SpanUtils.t(deviceStateText).a(activity.getResources().getString(R$string.baby_device_offline_1))
                    .m(activity.getResources().getColor(R$color.white, null)).a(" ")
                    .a(activity.getResources().getString(R$string.baby_device_offline_2))
                    .m(activity.getResources().getColor(R$color.app_color, null)).i(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // The stored popup is reused when it exists and passes H(). Otherwise the
                    // field is replaced with a new MusicListPopup.
                    if (ObveRaFragment.getOfflinePopup(ObveRaFragment.this) != null && ObveRaFragment.getOfflinePopup(ObveRaFragment.this).H()) {
                        ObveRaFragment.getOfflinePopup(ObveRaFragment.this).v();
                    } else {
                        ObveRaFragment fragment = ObveRaFragment.this;
                        ObveRaFragment.setOfflinePopup(fragment, MusicListPopup.show(fragment.activity));
                    }
                }
            }).f();
        }
        if (fullScreen) {
            refreshFullScreenControls();
        }
    }

    public static int getPermissionState(ObveRaFragment fragment) {
        return fragment.permissionState;
    }

    public static void accessStopLiveView(ObveRaFragment fragment) {
        fragment.stopLiveView();
    }

    private void setDrawerOpen(boolean open) {
        // The flag is updated before the activity check, so it tracks the requested state even
        // when the views cannot be changed.
        drawerClosed = !open;
        if (activity == null) {
            return;
        }
        if (!open) {
            // isOpen() guards make repeated calls no-ops, so the background is only swapped when
            // the drawer actually changes state.
            if (drawerLayout.isOpen()) {
                bottomLayout.setBackground(activity.getResources()
                        .getDrawableForDensity(R$drawable.shape_ractangle_bottom_witer_rad15, 0, null));
                drawerLayout.close();
            }
        } else if (!drawerLayout.isOpen()) {
            bottomLayout.setBackgroundColor(activity.getResources().getColor(R$color.white, null));
            drawerLayout.open();
        }
    }

    public static int getBabyState(ObveRaFragment fragment) {
        return fragment.babyState;
    }

    public static boolean accessIsCommandPending(ObveRaFragment fragment, String command) {
        return fragment.isCommandPending(command);
    }
}
