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
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.BitmapUtil;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.TaskExecutor;
import com.bridarex.baselib.util.DateTimeHelper;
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
import java.util.concurrent.atomic.AtomicInteger;
import audio.AudioState;
import jf.a_2;
import jf.l_2;
import app.dialog2.AppUpdateDialog;
import app.dialog2.FenceSettingDialogFragment;
import app.dialog2.FirmwareUpdateDialog;
import dialogs.ConfirmDialogListener;
import popup.ConfirmDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import com.bridarex.baselib.util.SimThumbnailUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.device.util.BackgroundImageHelper;
import com.tutk.IOTC.Camera;
import event.DeviceVideosEvent;
import event.CameraEvent2;
import event.RefreshEvent;
import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.view.WindowManager;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.bridarex.babypro.bean.UpdateContentBean;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.base.PushManager;
import com.bridarex.baselib.bean.FirmwareVersionBean;
import com.bridarex.baselib.bean.SetPermissionBean;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.device.util.FirmwareDialogHelper;
import com.bridarex.device_share.manager.WatchTimeUtils;
import com.tencent.mmkv.MMKV;
import com.tutk.IOTC.IOTCAPIs;
import java.io.IOException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import okhttp3.Call;
import api.UrlBuilder;
import stats.CameraStatsUtils;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.os.Build;
import com.app.hubert.guide.model.HighLight;
import com.blankj.utilcode.util.f_2;
import com.bridarex.babypro.R$dimen;
import com.bridarex.babypro.R$id;
import com.bridarex.babypro.R$layout;
import com.bridarex.babypro.R$string;
import com.bridarex.babypro.activity.BabyProSettingActivity;
import com.bridarex.decoding.floatWindow.FloatWindowReceiver;
import com.bridarex.device.activity.BabyAlbumActivity;
import camerastate.CameraStateSender;
import config.AppConfig;
import event.DeviceEvent;
import com.alibaba.android.arouter.launcher.ARouter;
import com.bridarex.baselib.database.MediaFileDBUtils;
import com.bridarex.baselib.util.DirectionCommandBuilder;
import com.bridarex.device.activity.WiFiStatusActivity;
import com.bridarex.device.util.DrawerControlHelper;
import com.bridarex.device.util.ViewAspectHelper;
import anim.SlideAnimUtil;
import config.FeatureSwitch;
import event.MessageEvent;
import permission.PermissionHelper;
import androidx.fragment.app.c_2;
import com.blankj.utilcode.util.c0_2;
import com.blankj.utilcode.util.j_2;
import com.blankj.utilcode.util.w_2;
import com.bridarex.baselib.bean.BaseDataBean;
import com.bridarex.baselib.database.DeviceDbUtils;
import com.bridarex.baselib.database.entity.DeviceInfoEntity;
import com.bridarex.baselib.util.FileSizeUtil;
import com.bridarex.device.dialog.FloatDialog;
import com.bridarex.device.dialog.QualityDialog;
import java.util.HashMap;
import java.util.Map;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import events.DeviceVisibilityEvent;
import events.StopRecordEvent;
import com.bridarex.babypro.activity.BabyProPlayBackActivity;
import com.bridarex.babypro.bean.BabyMarvellousBean;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.baselib.util.AspectRatioUtils;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.sleep_report.activity.SleepReportActivity;
import appconfig.AppConstants;
import camerastate.CameraStateReporter;
import event.CameraConnectionEvent;
import featureconfig.LiteModeConfig;
import permission.PermissionUtils;
import popup.DialogButtonListener;
import android.content.res.Configuration;
import event.LiveVideoEvent;
import event.VideoDataEvent;
import event.TutkConnectEvent;
import event.ResolutionEvent;
import event.CameraObjectEvent;
import event.IoCtrlEvent;
import event.BabyRefreshEvent;
import event.DeviceRenameEvent;
import event.LullabyMusicEvent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;
import com.blankj.utilcode.util.ResourceUtils;
import com.bridarex.baselib.util.LogUtils2;
import event.EncodeChangedEvent;
import event.ReceiveVideoEvent;


/**
 * Live view of a baby monitor camera: connection state, offline and failure hints,
 * the 2K and firmware dialogs and the status handler.
 */
public class ObveRaFragment extends BaseDialogFragment implements View.OnClickListener, AppUpdateDialog.UpdateListener, ConfirmDialog.ScreenStateListener, FenceSettingDialogFragment.FenceDialogListener, FirmwareUpdateDialog.UpdateResultCallback, MyCamera.CameraListener {

    /**
     * Callback for TUTK connection status codes: receiveTutkConnectMessage passes each received
     * code to connectStatusListener when that field is set. onAttach casts the host context to
     * this interface and stores it in connectListener, so attaching to a host that does not
     * implement it throws ClassCastException.
     */
    public interface ConnectStatusListener {
        void onStatusChanged(int status);
    }

    /* ===================== 常量 ===================== */
    private static final int MSG_FENCE_CHECK     = 0x05;
    /**
     * Message codes read by handlerCallback. Several senders post the raw numbers instead of these
     * names (8, 9, 14, 16, 91 and 661 appear as literals in this class), so changing a value here
     * means changing those call sites too. This code only shows the snapshot toast, and the toast
     * is skipped when no activity is attached.
     */
    private static final int MSG_SNAPSHOT_OK     = 0x06;
    /**
     * Posted every 40 ms by the task scheduleOnlineCheck creates. Each message adds one to
     * loadProgress, and the ring is updated only while the value is below 100. Starting from 0 it
     * reaches 99 after 99 messages, about 3.96 s, and holds there until the first-frame branch
     * writes 100.
     */
    private static final int MSG_INC_PROGRESS    = 0x08;
    /**
     * Sent by receiveTutkConnectMessage for status 6, 8, 11 or any negative code, and by
     * showReconnectMessage when the wait for a device reply ends without one. Each such message
     * may schedule one more counted reconnect attempt.
     */
    private static final int MSG_RECONNECT       = 0x09;
    /**
     * Posted once a second by the task startRefreshTimer schedules. This code and MSG_FENCE_CHECK
     * are the two that fall through to the shared tick counter at the end of handleMessage.
     */
    private static final int MSG_TICK            = 0x0E;
    /**
     * Posted by startTimeoutTimer once more than four seconds have been counted. The handler then
     * shows the loading layout and connects again without counting an attempt, unless the error
     * layout is already visible.
     */
    private static final int MSG_RESTART_CONNECT = 0x10;
    /**
     * Posted once a second by the recording task in startRecordTimer, and only while isRecording
     * is true. Each message advances the recording clock by one second.
     */
    private static final int MSG_UPDATE_TIME     = 0x5B;
    /**
     * Raised by frameInfoListener and by the monitor's monitorIsReady callback. It swaps the
     * offline layout for the live one, ends the loading state and makes the capture, record, speak
     * and voice buttons clickable.
     */
    private static final int MSG_FIRST_FRAME     = 0x295;
    /**
     * Switches to the offline layout and sets the offline flag. The live layout is made invisible,
     * not gone, so it keeps its place in the layout.
     */
    private static final int MSG_DEVICE_OFFLINE  = 0x29A;
    public String deviceNickName;
    public String upgradeUrl;
    public TextView subtitleText;
    public String deviceVersion;
    public boolean talking;
    public String upgradeVersion;
    public TextView offlineTipText;
    public boolean listening;
    public boolean upgrading;
    public TextView statusHintText;
    public String wifiName;
    public boolean nightMode;
    public String upgradeContent;
    public TextView detailText;
    public Activity hostActivity;
    public Dialog tipDialog;
    public TextView labelText;
    public String ipAddress;
    public TextView offlineDescText;
    public CardView controlCard;
    public String shareCode;
    public TextView captionText;
    public String timeZone;
    public String humidityValue;
    public RelativeLayout titleBarLayout;
    public String temperatureValue;
    public String lightMode;
    public String sdCardState;
    public RelativeLayout toolbarLayout;
    public String sdCardTotal;
    public String cryMode;
    public RelativeLayout recordTimeLayout;
    public String sdCardFree;
    public boolean fullScreen;
    public VideoMonitorDrag videoView;
    public String motionSensitivity;
    public View coverView;
    public String soundSensitivity;
    public String serverRegion;
    public String lullabyName;
    public FenceSettingDialogFragment fenceDialog;
    public ActivityResultLauncher<Intent> settingsLauncher;
    public ImageView fullCaptureButton;
    public String lullabyTime;
    public boolean musicPlaying;
    public ImageView liveVoiceButton;
    public String nightLightState;
    public boolean nightLightOn;
    public String nightLightBrightness;
    public String statusMessage;
    public String breathState;
    public boolean breathEnabled;
    /**
     * Assigned only in showFirmwareDialog, which tests it for null before creating a dialog, so
     * the firmware dialog is created at most once for this fragment. enterFullScreen calls w2() on
     * it when it is present.
     */
    public FirmwareUpdateDialog firmwareUpdateDialog;
    public RelativeLayout fullControlLayout;
    public String sleepState;
    public String cloudState;
    public TextView messageText;
    public String alarmState;
    public RelativeLayout topOverlayLayout;
    public int alarmCount;
    public String alarmTime;
    public LinearLayout drawerContainer;
    public BasePopupView offlinePopup;
    public ButtonM helpButton;
    public String alarmSound;
    public AnimationDrawable waveAnimation;
    public boolean hasSdCard;
    public String shareUser;
    public String bindTime;
    /**
     * Selects between the two icon sets and dialog shapes. When it is true, updateVoiceIcon
     * changes liveVoiceButton and show2kTipDialog sizes its dialog to half the screen width; when
     * it is false, voiceButton and the default dialog width are used.
     */
    public boolean useLiveViewStyle;
    public boolean supportBreath;
    public LinearLayout musicLayout;
    public RelativeLayout waveformLayout;
    public boolean supportNightLight;
    public String[] musicNames;
    public boolean supportMusic;
    public boolean supportTemperature;
    public ButtonM reconnectButton;
    public boolean deviceOffline;
    public int loadProgress;
    public CardView videoCard;
    public boolean supportCry;
    public boolean streamReady;
    public ImageView settingButton;
    public ConstraintLayout offlineLayout;
    public boolean supportFence;
    public boolean supportUpgrade;
    public boolean reconnecting;
    public TaskExecutor monitorListener;
    public boolean landscape;
    public boolean recording;
    public boolean talkbackEnabled;
    public ImageView musicButton;
    public ImageView voiceButton;
    public int resolutionIndex;
    public ImageView nightLightButton;
    public int recordSeconds;
    public ImageView temperatureIcon;
    public int signalLevel;
    public boolean firmwareChecked;
    public String account;
    public String userId;
    public ImageView fullMusicButton;
    public String roomName;
    public Timer statusTimer;
    public VerticalDrawerControlLayout drawerLayout;
    public ImageView fullNightLightButton;
    public String babyBirthday;
    public TimerTask recordTask;
    public ImageView fullSettingButton;
    public String babyName;
    public ImageView deviceStateIcon;
    public String babyGender;
    public TimerTask statusTask;
    public ImageView batteryIcon;
    public String productType;
    public String lastFrameTime;
    public AppCompatTextView humidityText;
    public ImageView signalIcon;
    public String channelName;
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
    public boolean firstLoad = true;
    /**
     * Label resources by quality index: 0 is 2K, 1 is 1080 and 2 is 360, the same order as
     * resolutionOptions.
     */
    public final int[] resolutionNames = {R.string.baby_monitor_resolution_2k, R.string.baby_monitor_resolution_1080,
            R.string.baby_monitor_resolution_360};
    public String musicMode = "";
    public boolean autoRefresh = true;
    public String deviceRegion = "";
    public boolean showControls = true;
    public String currentTemperature = "";
    public boolean connectionAlive = true;
    /**
     * Holds the last request made through setDrawerOpen. It is written even when no activity is
     * attached and the drawer itself is left untouched.
     */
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
    public final DeviceUtils deviceUtils = new DeviceUtils();
    public final a_2<we.j_2> primaryAction;
    public final a_2<we.j_2> secondaryAction;
    public final l_2<Integer, we.j_2> valueAction;
    /**
     * Single entry point for every numbered message posted to handler. Each branch returns false,
     * which lets Handler also run its own handleMessage; for the plain Handler built below, that
     * does nothing.
     */
    public final Handler.Callback handlerCallback;
    public final Handler handler;

    /**
     * Builds every callback that captures this fragment, so the handler and the frame listener
     * exist before any lifecycle method can post to them.
     */
    public ObveRaFragment() {
        ObveRaFragment fragment = this;
        primaryAction = () -> fragment.onPrimaryAction();
        secondaryAction = () -> fragment.onSecondaryAction();
        valueAction = integer -> fragment.onValueAction(integer);
        handlerCallback = new Handler.Callback() {
            /** Connects again and counts the attempt. */
            public final void reconnect() {
                // startConnect(true) is the counted retry path. With reconnectCount starting at 0
                // and raised once per retry, the timeout branch below shows the first retry text
                // when it reads 1 and the second text when it reads 3. It stops retrying when it
                // reads 5, which is the sixth timeout. Timeouts at counts 0, 2 and 4 retry without
                // showing a new text.
                ObveRaFragment.startConnect(ObveRaFragment.this, true);
                ObveRaFragment host = ObveRaFragment.this;
                ObveRaFragment.setReconnectCount(host, ObveRaFragment.getReconnectCount(host) + 1);
                ObveRaFragment.setReconnecting(ObveRaFragment.this, true);
            }

            // Uncounted retry used by MSG_RESTART_CONNECT: startConnect(false) is called, and
            // reconnectCount and the reconnecting flag stay as they are.
            public final void connectAgain() {
                ObveRaFragment.startConnect(ObveRaFragment.this, false);
            }

            @Override
            public boolean handleMessage(Message message) {
                // The chain below tests for inequality, so each named branch returns from inside
                // it. The two exceptions are MSG_FENCE_CHECK, which takes the outer else, and
                // MSG_TICK, which skips the innermost if; both continue to the tick counter at the
                // end. Any code not listed returns false at once.
                int what = message.what;
                if (what != MSG_FENCE_CHECK) {
                    if (what == MSG_SNAPSHOT_OK) {
                        // The activity field can be null after detach. In that case the toast is
                        // skipped and the message is simply consumed.
                        Context context = ObveRaFragment.this.activity;
                        if (context != null) {
                            ToastUtil.showTop(context, context.getResources().getString(R.string.toast_snapshot_ok));
                        }
                        return false;
                    }
                    if (what == MSG_INC_PROGRESS) {
                        ObveRaFragment host = ObveRaFragment.this;
                        ObveRaFragment.setLoadProgress(host, ObveRaFragment.getLoadProgress(host) + 1);
                        // The ring shows at most 99 through this path; the value 100 is written
                        // only by the first-frame branch.
                        if (ObveRaFragment.getLoadProgress(ObveRaFragment.this) < 100) {
                            ObveRaFragment.getProgressBar(ObveRaFragment.this).setProgressNum(ObveRaFragment.getLoadProgress(ObveRaFragment.this));
                        }
                        return false;
                    }
                    if (what == MSG_RECONNECT) {
                        // connection timed out: tell the user which retry is running
                        if (ObveRaFragment.getReconnectCount(ObveRaFragment.this) == 1) {
                            // A count of 1 means one retry has already run, so a loading dialog
                            // opens with the first-retry text.
                            ObveRaFragment.this.showLoading("\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u7b2c\u4e00\u6b21\u91cd\u8fde");
                        } else if (ObveRaFragment.getReconnectCount(ObveRaFragment.this) == 3) {
                            // At count 3 the second-retry text opens a dialog when none is
                            // showing; otherwise it replaces the text of the dialog already on
                            // screen instead of calling showLoading again.
                            if (!ObveRaFragment.this.isLoadingShowing()) {
                                ObveRaFragment.this.showLoading("\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u7b2c\u4e8c\u6b21\u91cd\u8fde");
                            } else {
                                ObveRaFragment.this.updateLoading("\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u7b2c\u4e8c\u6b21\u91cd\u8fde");
                            }
                        } else if (ObveRaFragment.getReconnectCount(ObveRaFragment.this) > 4) {
                            // After more than four counted retries, the connection is marked dead,
                            // the loading dialog is closed and onStreamStopped is called.
                            // Returning here skips the reconnect post below, which ends the retry
                            // cycle.
                            ObveRaFragment.setConnectionAlive(ObveRaFragment.this, false);
                            ObveRaFragment.this.dismissLoading();
                            ObveRaFragment.onStreamStopped(ObveRaFragment.this);
                            return false;
                        }
                        // Counts 0, 2 and 4 reach this point with no new text. The loading state
                        // and the timer are turned off first, and the counted reconnect is posted
                        // 500 ms later on the main looper instead of running inside this callback.
                        ObveRaFragment.setLoadingState(ObveRaFragment.this, false, false);
                        ObveRaFragment.setTimerEnabled(ObveRaFragment.this, false);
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
                                    // The visibility constants appear as numbers: 0 is
                                    // View.VISIBLE, 4 is View.INVISIBLE and 8 is View.GONE.
                                    ObveRaFragment.getOfflineLayout(ObveRaFragment.this).setVisibility(0);
                                    ObveRaFragment.getLiveLayout(ObveRaFragment.this).setVisibility(4);
                                    ObveRaFragment.setDeviceOffline(ObveRaFragment.this, true);
                                    return false;
                                }
                                // While paused, the two layouts are left alone, but the loading
                                // layout is still hidden and the buttons are still made clickable.
                                if (!ObveRaFragment.isPaused(ObveRaFragment.this)) {
                                    ObveRaFragment.getOfflineLayout(ObveRaFragment.this).setVisibility(8);
                                    ObveRaFragment.getLiveLayout(ObveRaFragment.this).setVisibility(0);
                                }
                                ObveRaFragment.getLoadingLayout(ObveRaFragment.this).setVisibility(8);
                                ObveRaFragment.setStreamReady(ObveRaFragment.this, true);
                                ObveRaFragment.getCaptureButton(ObveRaFragment.this).setClickable(true);
                                ObveRaFragment.getRecordButton(ObveRaFragment.this).setClickable(true);
                                ObveRaFragment.getFrameIcon(ObveRaFragment.this).setClickable(true);
                                ObveRaFragment.getFullSpeakButton(ObveRaFragment.this).setClickable(true);
                                ObveRaFragment.getVoiceButton(ObveRaFragment.this).setClickable(true);
                                ObveRaFragment.getCloseIcon(ObveRaFragment.this).setClickable(true);
                                // The ring is pushed to 100 before setLoadingState closes it, so a
                                // connection that finishes early does not end on a partial value
                                // such as 57.
                                if (ObveRaFragment.isLoading(ObveRaFragment.this)) {
                                    if (ObveRaFragment.getProgressBar(ObveRaFragment.this) != null) {
                                        ObveRaFragment.getProgressBar(ObveRaFragment.this).setProgressNum(100.0F);
                                    }
                                    ObveRaFragment.setLoadingState(ObveRaFragment.this, true, false);
                                }
                                ObveRaFragment.refreshControls(ObveRaFragment.this);
                                // An automatic start needs autoPlay true, isMuted false, J0()
                                // false and isAlarmOn false. When it runs, autoStartPending is
                                // cleared and restartLive is called. This branch runs for every
                                // first-frame message, so the same checks repeat each time one
                                // arrives.
                                if (ObveRaFragment.isAutoPlay(ObveRaFragment.this) && !ObveRaFragment.isMuted(ObveRaFragment.this) && !ObveRaFragment.this.J0() && !ObveRaFragment.isAlarmOn(ObveRaFragment.this)) {
                                    ObveRaFragment.setAutoStartPending(ObveRaFragment.this, false);
                                    ObveRaFragment.restartLive(ObveRaFragment.this);
                                }
                                return false;
                            }
                            // MSG_UPDATE_TIME: recordSeconds grows by one per message. In
                            // landscape only the full-screen time text is updated, and the
                            // portrait label keeps its last value.
                            ObveRaFragment host = ObveRaFragment.this;
                            ObveRaFragment.setRecordSeconds(host, ObveRaFragment.getRecordSeconds(host) + 1);
                            if (ObveRaFragment.isLandscape(ObveRaFragment.this)) {
                                ObveRaFragment.getFullRecordTimeText(ObveRaFragment.this).setText(DateTimeHelper.formatDuration(ObveRaFragment.getRecordSeconds(ObveRaFragment.this)));
                                return false;
                            }
                            // widen the portrait time label once the recording passes one hour
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ObveRaFragment.getRecordTimeText(ObveRaFragment.this)
                                    .getLayoutParams();
                            // The label is 45 dp wide below one hour and 70 dp from 3600 s on. The
                            // current width is compared first, so a layout change is requested
                            // only on the tick that crosses the boundary, for example at 3600 s,
                            // and not every second.
                            if (ObveRaFragment.getRecordSeconds(ObveRaFragment.this) < 3600
                                    && ObveRaFragment.getRecordTimeText(ObveRaFragment.this).getWidth() != ScreenUtils.dpToPx(ObveRaFragment.this.activity, 45.0F)) {
                                layoutParams.width = ScreenUtils.dpToPx(ObveRaFragment.this.activity, 45.0F);
                                ObveRaFragment.getRecordTimeText(ObveRaFragment.this).setLayoutParams(layoutParams);
                            } else if (ObveRaFragment.getRecordSeconds(ObveRaFragment.this) >= 3600
                                    && ObveRaFragment.getRecordTimeText(ObveRaFragment.this).getWidth() != ScreenUtils.dpToPx(ObveRaFragment.this.activity, 70.0F)) {
                                layoutParams.width = ScreenUtils.dpToPx(ObveRaFragment.this.activity, 70.0F);
                                ObveRaFragment.getRecordTimeText(ObveRaFragment.this).setLayoutParams(layoutParams);
                            }
                            ObveRaFragment.getRecordTimeText(ObveRaFragment.this).setText(DateTimeHelper.formatDuration(ObveRaFragment.getRecordSeconds(ObveRaFragment.this)));
                            return false;
                        }
                        // MSG_RESTART_CONNECT: while the error layout is visible the message is
                        // dropped, so a restart does not replace an error that is on screen.
                        if (ObveRaFragment.getErrorLayout(ObveRaFragment.this).getVisibility() == 0) {
                            return false;
                        }
                        // The timer is paused, the loading layout shown and the error layout
                        // hidden; connectAgain then runs 500 ms later.
                        ObveRaFragment.setTimerEnabled(ObveRaFragment.this, false);
                        ObveRaFragment.getLoadingLayout(ObveRaFragment.this).setVisibility(0);
                        ObveRaFragment.getErrorLayout(ObveRaFragment.this).setVisibility(8);
                        ObveRaFragment.getHandler(ObveRaFragment.this).postDelayed(() -> connectAgain(), 500L);
                        return false;
                    }
                } else {
                    // The reminder preference defaults to true. onNoMoreRemind writes false under
                    // the same "BABYPRO" key.
                    ObveRaFragment host = ObveRaFragment.this;
                    ObveRaFragment.setFenceReminderEnabled(host, SpUtils.getBoolean(host.activity, "BABYPRO", true));
                    // offer the electronic fence for babies aged 3 to 12 months
                    if (!TextUtils.isEmpty(ObveRaFragment.getBabyBirthday(ObveRaFragment.this)) && ObveRaFragment.getBabyBirthday(ObveRaFragment.this).contains("-") && ObveRaFragment.shouldRemindFence(ObveRaFragment.this)
                            && ObveRaFragment.getCameraMode(ObveRaFragment.this) == 0 && !ObveRaFragment.isPaused(ObveRaFragment.this)) {
                        // getAgeInMonths reads the birthday string. The "-" check before this call
                        // rejects birthday values that contain no dash.
                        int months = ScreenUtils.getAgeInMonths(ObveRaFragment.getBabyBirthday(ObveRaFragment.this));
                        // The range is inclusive: a baby of 2 months gets no dialog, babies of 3
                        // and 12 months do, and a baby of 13 months does not.
                        if (months >= 3 && months <= 12) {
                            ObveRaFragment target = ObveRaFragment.this;
                            ObveRaFragment.showFenceDialog(target, target.activity.getResources().getString(R.string.electronic_fence_set),
                                    ObveRaFragment.this.activity.getResources().getString(R.string.electronic_fence_set_tips),
                                    ObveRaFragment.this.activity.getResources().getString(R.string.permission_to_set),
                                    ObveRaFragment.this.activity.getResources().getString(R.string.baby_2k_not_reminder));
                        }
                    }
                }
                // Shared tick counter reached by MSG_FENCE_CHECK and MSG_TICK. It is not reset
                // here, so once it reaches 3, onPeriodicCheck runs on that message and on every
                // later message of either kind.
                ObveRaFragment host = ObveRaFragment.this;
                ObveRaFragment.setTickCount(host, ObveRaFragment.getTickCount(host) + 1);
                if (ObveRaFragment.getTickCount(ObveRaFragment.this) >= 3) {
                    ObveRaFragment.this.onPeriodicCheck();
                }
                return false;
            }
        };
        // Bound to the main looper, so Timer threads and SDK callbacks can post here while the
        // callback still runs on the UI thread.
        handler = new Handler(Looper.getMainLooper(), handlerCallback);
        // Frame-info callbacks come from the camera SDK. Whenever byte 16 of the info block is 0,
        // a first-frame message is posted, so the block must hold at least 17 bytes, and the
        // message can repeat for later frames.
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
     * The static get, set, call and access helpers below take the fragment as an argument. The
     * handler and listener callbacks in this class reach fields and private methods through them.
     */
    public static ImageView getCaptureButton(ObveRaFragment fragment) {
        return fragment.captureButton;
    }

    public static void setStatusMessage(ObveRaFragment fragment, String message) {
        fragment.statusMessage = message;
    }

    /**
     * Asks the user to confirm 2K mode. Confirming calls onConfirmHighRes. The cancel button
     * carries the no-reminder text but only dismisses the dialog and stores nothing.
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
        // Live-view style: the dialog width is half the screen width in pixels, for example 540 on
        // a screen 1080 pixels wide, and setPersistent(true) is applied. 8388611 is Gravity.START
        // for the content text and 17 is Gravity.CENTER for the dialog.
        if (useLiveViewStyle) {
            CommonDialog.getOrCreate(activity).setContentWithGravity(content, activity.getResources().getColor(R.color.black, null), 8388611)
                    .setCancelTextAndColor(noReminder, activity.getResources().getColor(R.color.basis_gray, null)).setConfirmTextAndColor(confirm, appColor)
                    .setDialogWidth((int) (ScreenUtils.getScreenWidth(activity) * 0.5)).setPersistent(true).setDialogGravity(17).setListener(new ConfirmDialogListener() {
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
            // Default style: same texts and listener, without the width or persistent settings.
            CommonDialog.getOrCreate(activity).setContentWithGravity(content, activity.getResources().getColor(R.color.black, null), 8388611)
                    .setCancelTextAndColor(noReminder, activity.getResources().getColor(R.color.basis_gray, null)).setConfirmTextAndColor(confirm, appColor).setDialogGravity(17)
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
     * Handles a failed connection. Controls and loading are closed, connectionAlive is cleared,
     * and the offline layout replaces the live one with a failure message. Unlike showOffline,
     * this method also cancels the timers and stops a running recording.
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
        // The second part of the text carries a ClickableSpan that makes the same
        // startConnect(true) call the timeout retries use.
        SpanUtils.with(offlineTipText).c(getResources().getString(R.string.doorbell_connect_failed)).m(getResources().getColor(R.color.white, null))
                .a(getResources().getString(R.string.doorbell_reconnect)).m(getResources().getColor(R.color.app_color, null))
                .setClickSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ObveRaFragment.startConnect(ObveRaFragment.this, true);
            }
        }).f();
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

    /**
     * Result of the overlay-permission settings screen launched from the float-window dialog.
     * reloadAfterResult runs whatever the result code is, so a denied permission still reloads.
     */
    private void onSettingsResult(ActivityResult result) {
        reloadAfterResult();
    }

    /**
     * Needs an attached activity. The dialog is created only when the a_2.b check on the activity
     * passes and no firmware dialog exists yet; G2(false) is applied before it is shown under the
     * tag "firmwareDialog".
     */
    private void showFirmwareDialog(String title, String content, int imageRes, String button) {
        FragmentActivity context = activity;
        if (context == null) {
            return;
        }
        if (com.blankj.utilcode.util.a_2.b(context) && firmwareUpdateDialog == null) {
            (firmwareUpdateDialog = FirmwareUpdateDialog.newInstance(title, content, imageRes, button, 5, this)).G2(false);
            firmwareUpdateDialog.S2(getParentFragmentManager(), "firmwareDialog");
        }
    }

    public static ImageView getRecordButton(ObveRaFragment fragment) {
        return fragment.recordButton;
    }

    public static void setTipDialog(ObveRaFragment fragment, Dialog dialog) {
        fragment.tipDialog = dialog;
    }

    /**
     * Used as clLoading's click listener. Setting any listener makes the overlay clickable, so
     * taps on it are consumed instead of reaching the views beneath.
     */
    private static void ignoreClick(View view) {}

    /**
     * The icons follow the style flag. AudioState.voiceMode is a static field, set to 6 when muted
     * and 5 otherwise, so its value is shared beyond this fragment.
     */
    private void updateVoiceIcon(boolean muted) {
        if (useLiveViewStyle) {
            liveVoiceButton.setImageResource(muted ? R.drawable.live_view_iv_voice_disable : R.drawable.live_view_iv_voice_enable);
        } else {
            voiceButton.setImageResource(muted ? R.drawable.simcam_window_voice_nonpress : R.drawable.simcam_window_voice_press);
        }
        AudioState.voiceMode = muted ? 6 : 5;
    }

    public static ConstraintLayout getOfflineLayout(ObveRaFragment fragment) {
        return fragment.offlineLayout;
    }

    public static void callReconnectCamera(ObveRaFragment fragment) {
        fragment.reconnectCamera();
    }

    /**
     * Shows the device-offline state. Unlike showConnectFailed, it leaves connectionAlive, the
     * timers and the control state untouched, and its clickable text toggles the offline tips
     * popup instead of reconnecting.
     */
    private void showOffline() {
        offlineDescText.setVisibility(8);
        liveLayout.setVisibility(4);
        statusHintText.setVisibility(8);
        offlineLayout.setVisibility(0);
        deviceStateIcon.setImageResource(R.drawable.device_offline);
        deviceStateIcon.setEnabled(false);
        // The styled text needs the activity for its resources; without an activity the layouts
        // still switch, but the tip text keeps its earlier content.
        if (activity != null) {
            SpanUtils.with(offlineTipText).a(activity.getResources().getString(R.string.baby_device_offline_1))
                    .m(activity.getResources().getColor(R.color.white, null)).a(" ")
                    .a(activity.getResources().getString(R.string.baby_device_offline_2))
                    .m(activity.getResources().getColor(R.color.app_color, null)).setClickSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // An existing popup whose H() check passes gets v() called on it. Otherwise
                    // DevicePopupHelper builds a new popup and the stored reference is replaced.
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

    /**
     * drawerClosed is written before the activity check, so the flag records the request even when
     * the drawer cannot be changed. The drawer is expanded or collapsed only when its current
     * state differs, so a repeated call with the same value only sets the flag.
     */
    private void setDrawerOpen(boolean open) {
        boolean closed = drawerClosed = !open;
        if (activity == null) {
            return;
        }
        // Collapsed, the container gets the rounded-bottom drawable; expanded, it gets a flat
        // white background.
        if (closed) {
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

    public TextView deviceStateView;
    public TextView deviceStateDetailView;
    public String settings;
    public RelativeLayout recordIndicatorLayout;
    public MusicPlayerViewOld musicPlayer;
    public RelativeLayout bottomBarLayout;
    public ImageView recordButton;
    public AppUpdateDialog firmwareDialog;
    /**
     * Set while an update notice is waiting to be shown. showUpdateDialog and showNoticeDialog
     * clear it after showing their dialog, and backFromFullVideo offers the notice only while it
     * is true.
     */
    public boolean hasUpdate;
    public Timer pollTimer;
    public TimerTask refreshTask;
    public RelativeLayout fullRecordLayout;
    public ConstraintLayout fullBottomLayout;
    public String newVersion;
    public TextView fullRecordTime;
    public RelativeLayout fullTitleLayout;
    public String deviceId;
    public ScrollView controlScrollView;
    /** Muted flag. */
    public boolean isStopped;
    public String pendingCommand;
    public boolean isFullScreen;
    public LinearLayout controlLayout;
    public CricleProgressBarTextView progressBar;
    public Timer progressTimer;
    public TimerTask progressTask;
    public int babySleepStatus;
    public ImageView actionIv;
    /** True while waiting for stream to connect. */
    public boolean isWaiting;
    public ConstraintLayout loadingLayout;
    /** "Voice → Device" talkback is active. */
    public boolean isSoundToDevice;
    public ImageView captureButton;
    /**
     * True between the start and stop branches of stopRecording2. The recording tick task posts
     * only while it is set, and changeResolution and the quality buttons refuse to switch while it
     * is true.
     */
    public boolean isRecording;
    public ImageView ivSpeak;
    public ImageView ivVideoRecord;
    /**
     * Holds the recording time shown through DateTimeHelper.formatDuration in both layouts; stopRecordTimers
     * resets it to 0.
     */
    public int bitrate;
    /**
     * Only stopHeartbeat touches this timer in this class; onDestroyView calls it.
     */
    public Timer heartbeatTimer;
    public Timer recordTimer;
    public ImageView actionIv2;
    public String babyAge;
    public TimerTask heartbeatTask;
    public TimerTask checkOnlineTask;
    public ImageView deviceStateIconView;
    public AppCompatTextView firmwareMenuButton;
    public TextView musicPlayerCount;
    public String cameraName = "";
    public boolean firstShow = true;
    /** Whether audio receiving is enabled. */
    public boolean isAudioEnabled = true;
    public int index = 0;
    public int avChannel = 0;
    public final List<String> pendingItems = Collections.synchronizedList(new ArrayList<>());
    /**
     * Receives the Timer messages of this class (codes 8, 14 and 91), the fence and reconnect
     * messages from the EventBus handlers and the delayed reattach from changeResolution.
     * onDestroyView clears its queue first.
     */
    public final Handler uiHandler;

    // ── Fence setting dialog ──────────────────────────────────────────────────

    private void showFenceDialog() {
        // Offers the fence setup while no fence is set. Confirming sets dragged, closes the drawer
        // and routes to the fence screen with the current fence values; cancelling only dismisses.
        // The dialog is persistent.
        Context context = hostContext;
        if (context == null) return;
        String tip01 = context.getResources().getString(R.string.fence_dialog_tips01);
        String cancelText = hostContext.getResources().getString(R.string.Cancel);
        String confirmText = hostContext.getResources().getString(R.string.fence_dialog_tips_set);
        CommonDialog.getOrCreate(hostContext).setContentAndColor(tip01,
                        hostContext.getResources().getColor(R.color.basis_black, null))
                .setCancelTextAndColor(cancelText, hostContext.getResources().getColor(R.color.basis_gray, null))
                .setConfirmTextAndColor(confirmText, hostContext.getResources().getColor(R.color.app_color, null))
                .setPersistent(true)
                .setListener(new ConfirmDialogListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        // dragged stays true until onResume clears it; while it is set, w1 skips
                        // the suspend report.
                        ObveRaFragment.setDragged(ObveRaFragment.this, true);
                        if (ObveRaFragment.getDrawerLayout(ObveRaFragment.this) != null) {
                            ObveRaFragment.accessSetDrawerOpen(ObveRaFragment.this, false);
                        }
                        dialog.dismiss();
                        // The keys match the bundle onSetFence builds, so the fence screen
                        // receives the same key set whichever path opens it.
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
                        bundle.putString("FLAG_AROUT", "fence");
                        bundle.putInt("RECEIVE_CODE", ObveRaFragment.getVideoWidth(ObveRaFragment.this));
                        // The camera is posted as a CameraEvent2 only when one exists; the route
                        // is navigated either way.
                        if (ObveRaFragment.getCamera(ObveRaFragment.this) != null) {
                            yf.c_2.c().o(new CameraEvent2("camera", ObveRaFragment.getCamera(ObveRaFragment.this)));
                        }
                        u1.a_2.c().a("/baby_pro/BabyProFenceActivity")
                                .with(bundle)
                                .navigation(ObveRaFragment.this.hostContext);
                    }
                })
                .show();
    }

    public static BabyTutkInfoBean getTutkInfo(ObveRaFragment fragment) {
        return fragment.tutkInfo;
    }

    public static void accessRestoreVideoView(ObveRaFragment fragment) {
        fragment.restoreVideoView();
    }

    /** Asks to confirm turning the camera off (sleep mode on) or back on. */
    private void showSleepModeDialog(boolean sleep) {
        // Needs hostContext. The message text depends on the requested direction: turning off for
        // sleep true, turning on for false.
        Context context = hostContext;
        if (context == null) return;
        String message = context.getResources().getString(sleep ? R.string.camera_turn_off : R.string.camera_turn_on);
        String cancelText = hostContext.getResources().getString(R.string.Cancel);
        String confirmText = hostContext.getResources().getString(R.string.confirm);
        CommonDialog.getOrCreate(hostContext).setContentAndColor(message,
                        hostContext.getResources().getColor(R.color.basis_black, null))
                .setCancelTextAndColor(cancelText, hostContext.getResources().getColor(R.color.basis_gray, null))
                .setConfirmTextAndColor(confirmText, hostContext.getResources().getColor(R.color.app_color, null))
                .setListener(new ConfirmDialogListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        // SET_SLEEP_MODE,1 asks the device to sleep and SET_SLEEP_MODE,0 asks it
                        // to wake. The stream is paused in both cases, and the UI switches only
                        // when receiveIOCtrlMessage handles the SET_SLEEP_MODE reply.
                        if (sleep) {
                            ObveRaFragment.accessSendCommand(ObveRaFragment.this, "SET_SLEEP_MODE,1");
                        } else {
                            ObveRaFragment.accessSendCommand(ObveRaFragment.this, "SET_SLEEP_MODE,0");
                        }
                        ObveRaFragment.accessPauseStream(ObveRaFragment.this, true);
                    }
                })
                .show();
    }

    public static String getCameraName(ObveRaFragment fragment) {
        return fragment.cameraName;
    }

    public static void accessStopLive(ObveRaFragment fragment, boolean z) {
        fragment.stopLive(z);
    }

    /**
     * Applied when the device reports YSGN "1". Controls are closed, the music player is told the
     * device sleeps, and the baby-state layout replaces the live view. The capture, record, audio
     * and speak buttons stay clickable so taps still reach onClick, whose branches show the
     * sleeping toast while isBabySleeping is true.
     */
    private void showSleepingState() {
        setControlsState(false, false);
        if (musicPlayer != null) {
            musicPlayer.setIsSleeping(true);
            musicPlayer.setPlaying(false);
        }
        isBabySleeping = true;
        captureButton.setClickable(true);
        ivVideoRecord.setEnabled(true);
        audioButton.setEnabled(true);
        ivSpeak.setClickable(true);
        captureButton2.setClickable(true);
        babyStateLayout.setVisibility(View.VISIBLE);
        liveLayout.setVisibility(View.INVISIBLE);
        deviceStateIconView.setImageResource(R.drawable.baby_device_sleeping_new);
        deviceStateIconView.setEnabled(false);
        // Only permissionStatus 0 sees the detail view; in both cases the state text reads as
        // sleeping.
        if (permissionStatus == 0) {
            deviceStateDetailView.setVisibility(View.VISIBLE);
            deviceStateView.setText(q0().getString(R.string.baby_sleeping));
        } else {
            deviceStateView.setText(q0().getString(R.string.baby_sleeping));
            deviceStateDetailView.setVisibility(View.GONE);
        }
        // stopRecording2 and stopTalkback both toggle, so each is called only while its flag is
        // on, and the call turns that feature off. startVoiceTalk runs only when isAudioEnabled is
        // false.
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

    /**
     * Changes only the icon of the speak button that belongs to the current layout; the talk state
     * itself is held in isSoundToDevice.
     */
    private void setSpeakingToDevice(boolean speaking) {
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

    /**
     * Uses the same guard as showFirmwareDialog: a_2.b must pass and no dialog may exist yet.
     * Showing the dialog clears hasUpdate, so backFromFullVideo does not offer the notice again.
     */
    private void showUpdateDialog(String first, String second, String third,
                                  String fourth, String fifth, String sixth) {
        FragmentActivity host = hostContext;
        if (host == null) return;
        if (com.blankj.utilcode.util.a_2.b(host) && firmwareDialog == null) {
            (firmwareDialog = AppUpdateDialog.newInstance(first, second, third, fourth, fifth, sixth, this)).G2(false);
            firmwareDialog.O2(getParentFragmentManager(), "noticeDialog");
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
        // Saves a photo only while the session and channel 0 are both connected; otherwise nothing
        // happens and no message is shown.
        if (hostContext == null) return;
        Camera cam = camera;
        if (cam != null && cam.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
            // With storage mounted, the picture button shows its pressed icon, a file path is
            // created for this camera's uid, the capture runs on a new thread, and the idle icon
            // returns 200 ms later.
            if (ScreenUtils.isExternalStorageMounted()) {
                ivVideoRecord.setImageResource(R.drawable.simcam_window_picture_press);
                snapshotFilePath = FilePathUtil.createPhotoFilePath(hostContext, camera.getUid());
                ObveRaFragment fragment = this;
                new Thread(() -> fragment.takeSnapshot2()).start();
                // new Handler() binds to the calling thread's looper, so this method must run on a
                // looper thread such as the main thread.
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
        // Requires a connected session and channel 0; otherwise the flag and icons are unchanged.
        // Each call flips isSoundToDevice and starts or stops the upstream audio to match.
        Camera cam = camera;
        if (cam != null && cam.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
            isSoundToDevice = !isSoundToDevice;
            if (isSoundToDevice) {
                // When starting, the speak format is set and the echo canceller is started and
                // tuned before sound-to-device begins on channel 0. When stopping, the echo
                // canceller is ended first, then the upstream audio.
                camera.TK_setAudioSpeakFormats(0, 138, 3, 0, 1);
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

    /**
     * Opens the floating window only when the overlay permission is already granted; otherwise the
     * call does nothing.
     */
    private void checkOverlayPermission() {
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
        // Runs once per waiting period: isWaiting blocks a second timer until setControlsState
        // clears it. stopProgress runs first, which also resets babySleepStatus to 0 and nulls the
        // old timer and task, so the null checks below always build new ones.
        if (!isWaiting) {
            stopProgress();
            isWaiting = true;
            controlLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            // The ring's maximum is 100, matching the 99 limit of the progress handler and the 100
            // written on the first frame.
            progressBar.setMaxNum(100.0f);
            if (progressTimer == null) progressTimer = new Timer();
            if (progressTask == null) {
                progressTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        // 8 is MSG_INC_PROGRESS in the handler's numbering; with a 40 ms period
                        // this makes 25 messages a second.
                        msg.what = 8;
                        ObveRaFragment.getUiHandler(ObveRaFragment.this).sendMessage(msg);
                    }
                };
            }
            // Timer.schedule throws IllegalStateException for a task that is already scheduled or
            // for a cancelled timer. Both objects are new here because stopProgress cleared them
            // above.
            if (progressTimer != null) progressTimer.schedule(progressTask, 0, 40L);
        }
    }

    public static boolean isAutoPlay(ObveRaFragment fragment) {
        return fragment.autoPlay;
    }

    public static void accessStartStatusPolling(ObveRaFragment fragment) {
        fragment.startStatusPolling();
    }

    /**
     * Starts the one-second code-14 tick used while recording; it is called from the start branch
     * of stopRecording2. The capture button is disabled while it runs.
     */
    private void startRefreshTimer() {
        // Timer rejects a task that is already scheduled, so a task left from an earlier
        // recording is cancelled and cleared first.
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        if (refreshTask == null) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    ObveRaFragment.getUiHandler(ObveRaFragment.this).sendEmptyMessage(14);
                }
            };
        }
        // pollTimer is created once and reused; only the task is replaced for each recording.
        if (pollTimer == null) {
            pollTimer = new Timer();
        }
        pollTimer.schedule(refreshTask, 0, 1000L);
        // Both clickable and enabled are turned off, so the button neither fires nor looks active.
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
        // The timer and task are reused when they exist. startRecording calls stopRecordTimers
        // just before this method, which nulls both, so a fresh pair is scheduled and the task
        // handed to Timer.schedule is not already scheduled.
        if (recordTimer == null) {
            recordTimer = new Timer();
        }
        if (checkOnlineTask == null) {
            checkOnlineTask = new TimerTask() {
                @Override
                public void run() {
                    // The task checks isRecording on every run, so ticks stop as soon as the flag
                    // is cleared, even before the timer is cancelled.
                    if (ObveRaFragment.isRecording(ObveRaFragment.this)) {
                        Message message = new Message();
                        // 91 is MSG_UPDATE_TIME; each message adds one second to the displayed
                        // time.
                        message.what = 91;
                        ObveRaFragment.getUiHandler(ObveRaFragment.this).sendMessage(message);
                    }
                }
            };
        }
        Timer timer = recordTimer;
        if (timer != null) {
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

    /**
     * Cancels and clears the loading-progress timer and task; scheduleOnlineCheck relies on both
     * being null afterwards. babySleepStatus is reset here as well.
     */
    private void stopProgress() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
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
        // bitrate is the value passed to DateTimeHelper.formatDuration as the recording time, so clearing it
        // here makes the next recording's display start at zero.
        bitrate = 0;
        // Timer.cancel stops future runs. The task is also cancelled and cleared, so
        // startRecordTimer builds a new one instead of reusing this one.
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
        // Index 0 sends 1440 (2K), 1 sends 1080 and 2 sends 360. Any other index sends nothing but
        // still shows the FHD wait text and reattaches one second later.
        if (camera == null) return;
        // The recording block applies only when hostContext is attached; it shows a toast and
        // returns.
        if (isRecording && hostContext != null) {
            ToastUtil.showTop(hostContext, hostContext.getResources().getString(R.string.live_view_record_resolution_block));
            return;
        }
        // The default toast text is the FHD wait message, and the 1080 and 360 branches replace
        // it. For example, index 2 sends CHANGE_RESOLUTION,360, selects label index 2 and shows
        // the SD text.
        int resId = R.string.live_view_switching_to_fhd_please_wait;
        if (mSegId == 0) {
            sendCommand("CHANGE_RESOLUTION,1440");
            setResolution(mSegId);
            // Choosing 2K also shows the high-resolution dialog when isDeviceBound() is false.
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
        // One second later, reattachCamera registers the listeners again, reattaches the monitor
        // view and calls startLive(false, false).
        uiHandler.postDelayed(this::reattachCamera, 1000);
    }

    public static MusicPlayerViewOld getMusicPlayer(ObveRaFragment fragment) {
        return fragment.musicPlayer;
    }

    // ── Heartbeat ─────────────────────────────────────────────────────────────

    private void stopHeartbeat() {
        // Cancels and clears the heartbeat timer and task. The null checks make a second call do
        // nothing.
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
        // The argument keys must match readArguments, which reads permissionStatus,
        // babyVoicePermission, settings and babyAge; isPlay is written here but not read there. g2
        // receives the bundle.
        ObveRaFragment f = new ObveRaFragment();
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
        // Runs only with external storage mounted and a camera set; the thumbnail path is built
        // from the camera's name and uid.
        if (ScreenUtils.isExternalStorageMounted()) {
            MyCamera cam = camera;
            if (cam != null) {
                FragmentActivity host = hostContext;
                if (host == null) return;
                String path = SimThumbnailUtils.getThumbnailFilePath(host, cam.getDeviceName(), camera.getUid());
                try {
                    // A thumbnail is saved only when the snapshot call reports success. The bitmap
                    // is then decoded from the written file and posted as a string in a
                    // DeviceVideosEvent with type 0.
                    if (camera.TK_setSnapshotByCurrentBitmap(0, path, Long.MAX_VALUE, false)) {
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        SimThumbnailUtils.saveThumbnail(path);
                        yf.c_2.c().o(new DeviceVideosEvent(BitmapUtil.bitmapToString(bitmap), deviceId, 0));
                    }
                } catch (Exception exception) {
                    // Any exception from the snapshot or the decode is caught here and is not
                    // propagated to the caller.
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
        yf.c_2.c().l(new RefreshEvent("NeedRefresh", null));
        ActivityNavigator.finishActivity(getActivity());
    }

    /**
     * Loads the lullaby list into the player; receiveIOCtrlMessage calls this only for the first
     * list reply. tutkInfo must be non-null, and its volume, when present, must be a decimal
     * integer or parseInt throws.
     */
    private void setupMusicPlayer() {
        MusicPlayerViewOld player = musicPlayer;
        if (player == null) return;
        ArrayList<String> list = musicList;
        int i = 0;
        // Index 0 is selected first; the loop below moves the selection to the playing track if
        // that track is in the list.
        player.setMusicList(list, 0);
        if (!TextUtils.isEmpty(tutkInfo.getVolume())) {
            musicPlayer.setCurVolume(Integer.parseInt(tutkInfo.getVolume()));
        }
        // The player shows playing only for musicState "1"; null or any other value shows it
        // stopped.
        musicPlayer.setPlaying("1".equals(musicState));
        if (currentMusicName != null) {
            // The loop does not stop at the first match, so with duplicate names the last matching
            // index wins: for names A, B, A with A playing, index 2 is selected.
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
        // Stores the mode and refreshes the voice and speak icons, since the button each one
        // changes depends on it.
        isFullScreen = fullscreen;
        updateVoiceIcon(isAudioEnabled);
        setSpeakingToDevice(isSoundToDevice);
        if (fullscreen) {
            // A running recording keeps its indicator in both layouts; bitrate holds the elapsed
            // seconds that are shown.
            if (isRecording) {
                fullRecordLayout.setVisibility(View.VISIBLE);
                fullRecordTime.setText(DateTimeHelper.formatDuration(bitrate));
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
            // In full screen, the direction pad appears for permissionStatus 0, or for other
            // accounts only when the camera mode is "0". Otherwise the method returns and
            // controlView keeps its previous visibility.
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
            videoMonitor.setVisibility(View.VISIBLE);
            bottomBarLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            fullTitleLayout.setVisibility(View.GONE);
            fullBottomLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            controlScrollView.setVisibility(View.VISIBLE);
            controlView.setVisibility(View.GONE);
            drawerLayout.setVisibility(View.VISIBLE);
            // The portrait record indicator and icons need resources, so they are skipped when no
            // host context is attached.
            Context context = hostContext;
            if (context != null) {
                if (isRecording) {
                    recordIndicatorLayout.setVisibility(View.VISIBLE);
                    captureButton.setImageDrawable(hostContext.getResources()
                            .getDrawableForDensity(R.drawable.simcam_window_video_press, 0, null));
                    portraitTimeText.setText(DateTimeHelper.formatDuration(bitrate));
                } else {
                    captureButton.setImageDrawable(context.getResources()
                            .getDrawableForDensity(R.drawable.simcam_window_video_nonpress, 0, null));
                    recordIndicatorLayout.setVisibility(View.GONE);
                }
            }
        }
    }
    public String recordPath;
    public TextView currentMusicView;
    public Dialog loadingDialog;
    public String versionName;
    public AppUpdateDialog appUpdateDialog;
    public String updateContent;
    public ActivityResultLauncher<Intent> intentLauncher;
    public String currentVersion;
    public String deviceModel;
    public int batteryLevel;
    public String cameraUid;
    public String lastMusicName;
    public RelativeLayout fmButtonLayout;
    /**
     * Set by reconnectCamera. While it is true, getContentView and receivePushMsgCameraObject skip
     * their refreshDeviceStatus call.
     */
    public boolean connectedOnce;
    public int pendingRetries;
    public ConstraintLayout liveLayout;
    public int connectAttempts;
    public boolean isConnecting;
    /**
     * Executor for recording start and stop, so those SDK file calls run off the main thread; it
     * is created in getContentView.
     */
    public TaskExecutor cameraListener;
    public boolean isSpeaking;
    public int videoWidth;
    public String deviceNickname;
    public ImageView captureButton2;
    public ControlMenuView controlMenuView;
    public TextView portraitTimeText;
    public TextView statusText;
    public String deviceSn;
    public String newVersionNumber = "";
    public String deviceIdForLog = "";
    public int lastActionFlag = 0;
    public boolean autoRotate = true;
    public int lastAction = 0;
    public final Function0<Unit> timeoutCallback;
    public final Function1<Integer, Unit> progressCallback;
    public final InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener;

    /**
     * Brings the live view back. It requires a host context and a network connection; without a
     * network only a toast is shown. With a camera and a view present, the listeners are
     * registered and the view reattached. The readiness flags are set even when there is no
     * camera.
     */
    private void restoreVideoView() {
        if (hostContext == null) {
            return;
        }
        if (!ScreenUtils.isNetworkConnected(hostContext)) {
            ToastUtil.showDefault(hostContext, hostContext.getResources().getString(R.string.no_net));
            return;
        }
        if (camera != null && videoMonitor != null) {
            captureButton2.setEnabled(true);
            ivVideoRecord.setEnabled(true);
            audioButton.setEnabled(true);
            videoMonitor.setVisibility(View.VISIBLE);
            // The IOTC, video-data and frame-info listeners are registered each time, because
            // onHiddenChanged and stopLive unregister some of them.
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            camera.TK_registerFrameInfoListener(frameInfoListener);
            // The start report is skipped while isHidden is true.
            if (!isHidden) {
                CameraStatsUtils.report(camera, "start");
            }
            // TK_startShow runs only on the first load; later restores only detach and reattach
            // the view.
            if (isFirstLoad) {
                camera.TK_startShow(0, false, false, false);
            }
            videoMonitor.TK_deattachCamera();
            videoMonitor.TK_attachCamera(camera, 0);
            pauseStream(isAudioEnabled);
            PushManager.pushNoticeShare(deviceIdForLog, camera.getDeviceId(), camera.getDeviceName());
        }
        // isFirstLoad is cleared here, so later calls skip TK_startShow. isConnecting is cleared
        // for the suspend check in receiveIOCtrlMessage.
        isCameraReady = true;
        isFirstLoad = false;
        isConnecting = false;

    }

    /**
     * Shows the now-playing label, and sends CHECK_ONLINE and rebuilds the label only when
     * something changed.
     */
    private void showMusicPlaying() {
        musicPlayer.setPlayState(true);
        // && binds tighter than ||. The label is rebuilt when the track name changed and the label
        // view exists, or when the FM button layout is not visible; either case sends CHECK_ONLINE
        // and shows the layout.
        if (!TextUtils.equals(currentMusicName, lastMusicName) && currentMusicView != null
                || fmButtonLayout.getVisibility() != View.VISIBLE) {
            sendCommand("CHECK_ONLINE");
            fmButtonLayout.setVisibility(View.VISIBLE);
            // currentMusicName must be non-null here. Names longer than four characters get the
            // dp_110 width before the marquee starts; a name of four characters keeps the current
            // width.
            if (currentMusicName.length() > 4) {
                setTextMaxWidth(currentMusicView, R.dimen.dp_110);
            }
            currentMusicView.setText(getResources().getString(R.string.device_playing) + currentMusicName);
            startMarquee(currentMusicView);
        }
        // Remembering the name makes the next report of the same track skip the rebuild while the
        // layout stays visible.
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
     * Fetches the newest firmware version for this model and compares it with the version the
     * device reports. The URL is built before the camera check, and nothing is sent without a
     * camera.
     */
    private void checkFirmwareUpdate() {
        String url = UrlBuilder.build("ota/ota/app/getNewVersion", 0);
        if(camera==null){
            return;
        }
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera.getModelId())), new JsonCallback<FirmwareVersionBean>() {
            // Waits until the device info is known, then compares its firmware version with the server's
            private void compareVersion() {
                // Polls every 100 ms with no time limit until getBabyInfo returns a value, so this
                // thread lives until device info arrives. An interrupt is caught and the loop
                // keeps waiting.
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
                // Only the part before "/" is compared; for example "105/110" becomes "105".
                if(version.contains("/")){
                    version = version.substring(0, version.indexOf("/"));
                }
                if (!TextUtils.isEmpty(ObveRaFragment.getCameraName(ObveRaFragment.this)) && !TextUtils.isEmpty(version)){
                    // Both strings must be plain decimal integers or parseInt throws on this
                    // thread. With cameraName "110" and version "105", 110 > 105 sends
                    // CHECK_UPDATE,110 and marks an update as available; equal or lower values do
                    // nothing.
                    int cameraVersion = Integer.parseInt(ObveRaFragment.getCameraName(ObveRaFragment.this));
                    int babyVersion = Integer.parseInt(version);
                    if (cameraVersion > babyVersion) {
                        ObveRaFragment.postCommand(ObveRaFragment.this,
                                "CHECK_UPDATE," + ObveRaFragment.getCameraName(ObveRaFragment.this));
                        ObveRaFragment.setUpdateAvailable(ObveRaFragment.this, true);
                    }
                }
            }

            // Network failures are ignored and no retry is made.
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(FirmwareVersionBean data) {
                if(data==null){
                    return;
                }
                if (data.getIs_success() == 1) {
                    // The version sits between the first "." and ".zip". For "pkg.123.zip",
                    // indexOf(".") is 3 and indexOf(".zip") is 7, giving substring(4, 7) = "123".
                    if(data.getData().contains(".zip")){
                        ObveRaFragment.setPreviousValue(ObveRaFragment.this,
                                data.getData().substring(data.getData().indexOf(".") + 1, data.getData().indexOf(".zip")));
                    }
                    // The comparison waits for device info, so it runs on its own thread instead
                    // of the callback's thread.
                    new Thread(() -> compareVersion()).start();

                }
            }
        });
    }

    /**
     * Returns true when the device is awake. Otherwise it shows the sleeping toast, when a context
     * exists, and returns false.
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
     * Gate before restoring video. A missing or invalid deviceModel makes fromJson return null or
     * throw; either way the exception is caught and restoreVideoView still runs.
     */
    private void checkOnline() {
        try {
            SetPermissionBean permissionBean = new Gson().fromJson(deviceModel, SetPermissionBean.class);
            // With isPrivate 0 and the server time inside the configured watch time, the screen is
            // left through goBack and the restore is skipped.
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

    /**
     * The flag is stored in the "BABY_PRO" preferences file under a key that includes the device
     * id; camera must be non-null.
     */
    private void saveBabyPro2kFlag() {
        String key = "BABY_PRO_2K" + camera.getDeviceId();
        SPUtils.getInstance("BABY_PRO").put(key, true);
    }

    /**
     * Toggles recording. It requires a host context and a camera with channel 0 and the session
     * connected; otherwise nothing changes.
     */
    private void stopRecording2() {
        if (hostContext == null) {
            return;
        }

        if (camera != null) {
            if (camera.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
                // Stop branch: the flag and bitrate are cleared at once, the SDK stop runs on
                // cameraListener, and the indicator and time text of the current layout are reset.
                if (isRecording) {
                    isRecording = false;
                    bitrate = 0;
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
                    // Start branch: needs mounted storage, otherwise a no-SD-card toast is shown.
                    // The tick timer, file path, flag and indicator are set up on the main thread
                    // before the SDK start is handed to the executor.
                    if (ScreenUtils.isExternalStorageMounted()) {
                        startRefreshTimer();
                        recordPath = FilePathUtil.createVideoFilePath(hostContext, camera.getDeviceId());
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
                        // True only for a non-zero permissionStatus with non-zero audioChannels;
                        // startRecording then tries the recorder without audio first.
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

    /**
     * Reconnects without tearing the session down. Only a missing session or channel is opened
     * again, then the listeners, the show and CHECK_ONLINE follow. A background wait for a device
     * reply starts first.
     */
    private void reconnectCamera() {
        // runAsyncCheck waits up to 20 s for a binding code. A false result reaches
        // showReconnectMessage, which posts the timeout message 9.
        runAsyncCheck(show -> showReconnectMessage(show));
        // Nothing happens unless the "registTutk" preference is true.
        if (camera != null && SpUtils.getBoolean(hostContext, "registTutk")) {
            camera.setPaused(false);
            if (!camera.TK_isSessionConnected()) {
                // The IOTC session alive timeout is set to 30 seconds before connecting with the
                // view account and password.
                IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
                camera.TK_connect(camera.getUid(), camera.getViewAccount(), camera.getViewPassword());
            }
            if (!camera.TK_isChannelConnected(0)) {
                camera.TK_start(0);
            }
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            camera.TK_registerFrameInfoListener(frameInfoListener);
            cameraUid = camera.getUid();
            camera.TK_startShow(0, false, false, false);
            captureButton2.setEnabled(true);
            sendCommand("CHECK_ONLINE");
            // connectedOnce stops getContentView and receivePushMsgCameraObject from running
            // refreshDeviceStatus again.
            connectedOnce = true;
        }
    }

    /**
     * Stores the dismissed firmware version in the "BABY" preferences file; onNegative passes the
     * part of babyVersion after "/".
     */
    private void saveBabyVersion(String fmVersion) {
        String key = "BABY_VER_" + camera.getDeviceId();
        SPUtils.getInstance("BABY").put(key, fmVersion);
    }

    public static String getCurrentVersion(ObveRaFragment fragment) {
        return fragment.currentVersion;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void enterFullScreen() {
        if (activity == null) {
            return;
        }
        int fullWidth;
        int fullHeight;
        // Zoom is reset first, then the live layout, the speak button and the monitor are all set
        // to MATCH_PARENT.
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
        // applyOrientation(true) runs before the landscape request and the fullscreen window flag.
        applyOrientation(true);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (appUpdateDialog != null) {
            appUpdateDialog.w2();
        }
        if (firmwareUpdateDialog != null) {
            firmwareUpdateDialog.w2();
        }
        // The saved "VideoScale" index, default 0, is applied again for the landscape layout;
        // applyVideoScale also writes it back.
        applyVideoScale(MMKV.defaultMMKV().decodeInt("VideoScale", 0));
    }

    /**
     * Hands the stream to the floating window. The activity is finished first, then an ordered
     * broadcast limited to this package carries the camera and its state;
     * registerFloatWindowReceiver listens for the same action.
     */
    private void openFloatWindow() {
        activity.finish();
        Intent intent = new Intent();
        intent.setAction("com.bridarex.cn.aiothd.action.FLOATWINDOW");
        intent.setPackage(activity.getPackageName());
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

    /**
     * Returns to portrait: closes the drawer, resets zoom, and sizes the live layout and the
     * monitor to the screen width with a 16:9 height.
     */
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
        // The height is width × 9 / 16; for example a width of 1080 pixels gives 607.5, which is
        // cast to 607 below.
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
        // The firmware notice comes back only when an update is pending, both version strings are
        // set and equal, the layout is not full screen and isValidUid accepts the value.
        if (hasUpdate && !TextUtils.isEmpty(firmwareUrl) && !TextUtils.isEmpty(newVersionNumber) && !isFullScreen && firmwareUrl.equals(newVersionNumber) && isValidUid(firmwareUrl)) {
            showNoticeDialog(getString(R.string.firmware_update_discover_new_version), currentVersion, newVersionNumber, getString(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately), getString(R.string.splash_screen_update_vertion_dialog_negative_button_later), getString(R.string.firmware_version_no));
        }
    }

    /**
     * Every device command goes through here. The text is encrypted when EncryptUtils has
     * encryption on for this uid, then sent on channel 0 as IO-control type 800. Without a camera
     * or a cameraUid the command is dropped silently.
     */
    private void sendCommand(String command) {
        if (camera != null && cameraUid != null) {
            String encryptedCommand = EncryptUtils.INSTANCE.encryptIfEnabled(command, cameraUid, true);
            // String.getBytes() uses the platform default charset.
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

        // The helper's callback arguments are forwarded in order to notifyCommand, which shows the
        // firmware dialog.
        FirmwareDialogHelper.INSTANCE.showDialog(hostContext, 5, title, cameraName, (command, action1, action, cameraId) -> notifyCommand(command, action1, action, cameraId));
    }

    /**
     * quality must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException on
     * resolutionOptions. Both buttons show the same label.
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

    /**
     * Fetches the OTA change notes for this model and shows the update notice when the server
     * version matches content. It requires a host context, and camera must be non-null for the
     * request.
     */
    private void checkOtaContent(String content) {
        if (hostContext == null) {
            return;
        }
        String url = UrlBuilder.build("ota/ota/getOtaContent",  0);
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceType("" + camera.getModelId())), new JsonCallback<UpdateContentBean>() {
            public String versionNum;

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(UpdateContentBean data) {
                if(data==null){
                    return;
                }
                // 500713 sends the user to the login screen; only 1 is treated as success.
                if (500713 == data.getIs_success()) {
                    Router.jumpToLogin(hostContext, true, true);
                } else if (1 == data.getIs_success()) {
                    UpdateContentBean.UpdateContentBeanDetail detail = data.getData();
                    // The version between the first "." and ".zip" is kept in the callback's
                    // versionNum field; without ".zip" it stays null and the match below fails.
                    if (detail.getVersionNum().contains(".zip")) {
                        versionNum = detail.getVersionNum().substring(detail.getVersionNum().indexOf(".") + 1, detail.getVersionNum().indexOf(".zip"));
                    }
                    if (!TextUtils.isEmpty(detail.getContent())) {
                        // Full-width vertical bars in the notes become line breaks.
                        ObveRaFragment.setLastUid(ObveRaFragment.this, detail.getContent().replace("｜", "\n"));
                        // The notice shows only in portrait, with content equal to the server
                        // version and checkUid passing; for example content "125" matches
                        // "x.125.zip". Otherwise setFullScreenFlag(true) is called instead.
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
    public String wifiSignal;
    public String alarmMessage;
    public String wifiSsid;
    public String alarmTitle;
    public boolean isAlarmShown;
    public String cameraModel;
    public String sleepTracking;
    public TextView noPermissionView;
    public CardView sleepCard;
    public String dangerDisplay;
    public CardView musicCard;
    public String countdownLabel;
    public String fenceDisplay;
    public String disableNotify;
    public String ild;
    public RelativeLayout controlsLayout;
    public String cryAppease;
    public String utimeStart;
    public String utimeEnd;
    public String fenceSet;
    public ImageView fullRecordButton;
    public String dangerSet;
    public ImageView fullSnapshotButton;
    public ImageView fullBackButton;
    public String version;
    public ImageView localVoiceButton;
    public String rtsp;
    public ImageView fullSpeakButton;
    public String ip;
    public TimerTask timerTask;
    public String deviceInfo;
    public String face;
    public String settingsJson;
    public String block;
    public int dialogType;
    public ButtonM qualityButton;
    public BasePopupView popupView;
    public ButtonM videoScaleButton;
    public ButtonM retryButton;
    public CardView albumCard;
    public ImageView backButton;
    public ImageView floatWindowButton;
    public ConstraintLayout statusLayout;
    public boolean isH265Encode;
    public ImageView fullFloatWindowButton;
    public boolean isTalking;
    public ImageView speakButton;
    public String notifyTime;
    public ImageView snapshotButton;
    public ImageView fullscreenButton;
    public String danger;
    public String fence;
    public String ease;
    public int babyVoicePermission;
    public boolean isPreviewing;
    public String flipHorizontal;
    public Timer timer;
    public ImageView menuButton;
    public String frequencyControl;
    public String flipVertical;
    public ImageView settingsButton;
    public String audio;
    public ImageView moreButton;
    public String luminance;
    public AppCompatTextView fenceMenuButton;
    public String contrast;
    public String cryDetectSense;
    public AppCompatTextView previewText;
    public ImageView shareButton;
    public String saturation;
    public String musicAppeasing;
    public TextView shareTextView;
    public String breathingLed;
    public String macAddress;
    public TextView statusView;
    public String recordTime;
    public String aiBox;
    public String temperatureUnit = "0";
    public boolean isFirstResume = true;
    public boolean isForeground = true;
    public String closeAi = "0";
    public boolean voiceMuted = true;
    public int musicPermission = 0;
    public int marvellousPermission = 0;
    public int speakPermission = 0;
    public int collectPermission = 0;
    public final List<String> messageQueue = Collections.synchronizedList(new ArrayList<>());
    public final a_2<we.j_2> pendingCallback;

    /**
     * Opens the device settings screen. Accounts with a non-zero permissionStatus only get a
     * toast. For the owner, the camera and device info are posted first, the current setting
     * values travel in the bundle, and the live session is then suspended.
     */
    private void openSettings() {
        if (permissionStatus != 0) {
            FragmentActivity host = hostContext;
            if (host == null) {
                return;
            }
            ToastUtil.show(host, w0(R$string.account_authorization));
        } else if (camera != null) {
            // The sleep card is disabled while the settings screen opens.
            setSleepCardEnabled(false);
            yf.c_2.c().o(new CameraEvent2("camera", camera));
            yf.c_2.c().o(new DeviceEvent("dev", deviceInfo));
            Bundle bundle = new Bundle();
            bundle.putString("FLAG_AROUT", "BABYCAM");
            bundle.putString("deviceName", camera.getDeviceName());
            bundle.putString("deviceId", camera.getDeviceId());
            bundle.putString("baby_Face", face);
            bundle.putString("baby_Block", block);
            bundle.putString("baby_DANGER", danger);
            bundle.putString("baby_FENCE", fence);
            bundle.putString("baby_EASE", ease);
            bundle.putString("baby_MUSIC_APPEASING", musicAppeasing);
            bundle.putString("baby_BREATHING_LED", breathingLed);
            bundle.putString("baby_CRY_DETECT_SENSE", cryDetectSense);
            bundle.putString("baby_RES", resolution);
            bundle.putString("FH", flipHorizontal);
            bundle.putString("FC", frequencyControl);
            bundle.putString("FV", flipVertical);
            bundle.putString("SATU", saturation);
            bundle.putString("CONT", contrast);
            bundle.putString("LUMI", luminance);
            bundle.putString("AUDIO", audio);
            bundle.putString("baby_TEMPERATURE", temperature);
            bundle.putString("baby_HUMIDITY", humidity);
            bundle.putInt("Camera.DEFAULT_AV_CHANNEL", 0);
            bundle.putString("UTIME_START", utimeStart);
            bundle.putString("UTIME_END", utimeEnd);
            bundle.putString("VOLUME", volume);
            bundle.putString("baby_dis_FENCE", fenceDisplay);
            bundle.putString("baby_dis_DANGER", dangerDisplay);
            bundle.putString("baby_CRY_APPEASE", cryAppease);
            bundle.putStringArrayList("musicList", musicList);
            bundle.putString("record_time", recordTime);
            bundle.putString("temperature_unit", temperatureUnit);
            bundle.putInt("RECEIVE_CODE", receiveCode);
            bundle.putInt("permissionStatus", permissionStatus);
            bundle.putString("baby_set_DANGER", dangerSet);
            bundle.putString("baby_set_FENCE", fenceSet);
            bundle.putString("baby_FIRMWARE", firmware);
            bundle.putString("baby_VER", version);
            bundle.putString("IP", ip);
            bundle.putString("RTSP", rtsp);
            bundle.putBoolean("isH265Encode", isH265Encode);
            bundle.putString("baby_SLEEP_TRACKING", sleepTracking);
            bundle.putString("AIBOX", aiBox);
            bundle.putString("DISABLE_NOTIFY", disableNotify);
            bundle.putString("CAMERA_MODEL", cameraModel);
            bundle.putString("WIFI_SIGNAL", wifiSignal);
            bundle.putString("WIFI_SSID", wifiSsid);
            bundle.putString("SD_STATUS", sdCardStatus);
            bundle.putString("mac_address", macAddress);
            bundle.putString("NOTIFY_TIME", notifyTime);
            bundle.putString("CLOSE_AI", closeAi);
            bundle.putInt("babyVoicePermission", babyVoicePermission);
            bundle.putString("ILD", ild);
            // The keys mirror those onActivityResult reads back in its requestCode 1 branch; the 1
            // passed with the intent below is that request code.
            Intent intent = new Intent(getContext(), BabyProSettingActivity.class);
            intent.putExtras(bundle);
            q2(intent, 1);
            // After launching, loading and timers stop, talkback is turned off, phone audio stops
            // and the camera is reported as suspended. isSuspended keeps onPause from resuming the
            // stream.
            setControlsState(false, false);
            releaseResources();
            if (isTalking) {
                stopTalkback();
            }
            camera.TK_stopSoundToPhone(0);
            CameraStateSender.send(camera, "suspend");
            isSuspended = true;
            VerticalDrawerControlLayout drawer = this.drawerLayout;
            if (drawer != null && drawer.isOpened()) {
                setDrawerOpen(false);
            }
        }
    }

    private void setSleepCardEnabled(boolean enabled) {
        sleepCard.setEnabled(enabled);
        sleepCard.setClickable(enabled);
        sleepCard.setFocusable(enabled);
    }

    public static ConstraintLayout getStatusLayout(ObveRaFragment fragment) {
        return fragment.statusLayout;
    }

    public static void setDialogType(ObveRaFragment fragment, int type) {
        fragment.dialogType = type;
    }

    /**
     * Reads the newInstance arguments and applies the permission layout. The bundle comes from
     * T(); when there is none, nothing changes.
     */
    private void readArguments() {
        BaseBundle bundle = T();
        if (bundle == null) {
            return;
        }
        permissionStatus = bundle.getInt("permissionStatus");
        babyVoicePermission = bundle.getInt("babyVoicePermission");
        settingsJson = bundle.getString("settings");
        babyAge = bundle.getString("babyAge");
        Context context = hostContext;
        boolean allowed = true;
        // With a context, both titles show the camera name, or the default monitor name, as
        // single-line selected text so they can scroll.
        if (context != null) {
            TextView view = nameView;
            MyCamera camera = this.camera;
            view.setText(camera != null ? camera.getDeviceName() : context.getString(R$string.baby_monitor_pro));
            nameView.setSingleLine(true);
            nameView.setSelected(true);
            TextView fullView = fullTitleView;
            MyCamera fullCamera = this.camera;
            fullView.setText(fullCamera != null ? fullCamera.getDeviceName() : hostContext.getString(R$string.baby_monitor_pro));
            fullTitleView.setSingleLine(true);
            fullTitleView.setSelected(true);
        }
        MyCamera camera = this.camera;
        if (camera != null) {
            // Drawer control is allowed for permissionStatus 0 or when the camera's control
            // permission is "0"; any other combination passes false.
            drawerLayout.setPermissionStatus(permissionStatus != 0 && !"0".equals(camera.getControlPermission()) ? false : allowed);
        }
        // Non-owner accounts lose the share controls and get the permission mask at 45 dp wide.
        // The no-permission view shows when the view permission is "0", and the direction pad
        // hides unless the control permission is "0".
        if (permissionStatus != 0) {
            shareTextView.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            permissionMask.setVisibility(View.VISIBLE);
            MyCamera sharedCamera = this.camera;
            if (sharedCamera != null && "0".equals(sharedCamera.getViewPermission())) {
                noPermissionView.setVisibility(View.VISIBLE);
            } else {
                noPermissionView.setVisibility(View.GONE);
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) permissionMask.getLayoutParams();
            layoutParams.width = q0().getDimensionPixelSize(R$dimen.dp_45);
            permissionMask.setLayoutParams(layoutParams);
            MyCamera controlCamera = this.camera;
            if (controlCamera != null && !"0".equals(controlCamera.getControlPermission())) {
                controlView.setVisibility(View.GONE);
            }
            // parsePermissions turns the settings JSON into the per-feature flags that onClick
            // checks.
            parsePermissions(settingsJson);
        } else {
            // Owner path: the status icons are shown after 500 ms on a handler bound to the
            // calling thread.
            new Handler().postDelayed(() -> showStatusIcons(), 500L);
        }
    }

    public static String getBabyAge(ObveRaFragment fragment) {
        return fragment.babyAge;
    }

    public static void setPopupView(ObveRaFragment fragment, BasePopupView view) {
        fragment.popupView = view;
    }

    /**
     * Wires every clickable view to onClick and disables the capture, record, speak and
     * full-screen buttons until the first frame enables them again.
     */
    private void initListeners() {
        floatWindowButton.setVisibility(View.VISIBLE);
        fullFloatWindowButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        floatWindowButton.setOnClickListener(this);
        fullFloatWindowButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        speakButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        videoMonitor.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        albumCard.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deviceStateDetailView.setOnClickListener(this);
        speakButton.setClickable(false);
        fullSpeakButton.setClickable(false);
        fullscreenButton.setEnabled(false);
        recordButton.setClickable(false);
        snapshotButton.setClickable(false);
        fullRecordButton.setClickable(false);
        fullBackButton.setOnClickListener(this);
        fullRecordButton.setOnClickListener(this);
        localVoiceButton.setOnClickListener(this);
        fullSpeakButton.setOnClickListener(this);
        qualityButton.setOnClickListener(this);
        videoScaleButton.setOnClickListener(this);
        fullSnapshotButton.setOnClickListener(this);
        sleepCard.setOnClickListener(this);
        musicCard.setOnClickListener(this);
        fullTitleLayout.setOnClickListener(this);
        fullBottomLayout.setOnClickListener(this);
        contentLayout.setFocusable(false);
        fenceMenuButton.setOnClickListener(this);
        previewText.setOnClickListener(this);
        noPermissionView.setOnClickListener(this);
        // A tap on the video view calls setVoiceMode with the current autoRefresh flag; the action
        // callback does nothing.
        videoMonitor.setOnControlListener(new VideoMonitorDrag.OnControlListener() {
            @Override
            public void onClick() {
                ObveRaFragment fragment = ObveRaFragment.this;
                ObveRaFragment.setVoiceMode(fragment, ObveRaFragment.isAutoRefresh(fragment));
            }

            @Override
            public void onAction(String action, int value) {}
        });
        videoMonitor.TK_setMonitorListener(new InterfaceCtrl.SimpleMonitorListener() {
            @Override
            public void monitorIsReady(int channel, boolean ready) {
                // 661 is MSG_FIRST_FRAME, so a ready monitor triggers the same first-frame
                // handling as a frame-info block.
                ObveRaFragment.getHandler(ObveRaFragment.this).sendEmptyMessage(661);
            }
        });
        // Opens the album once per click; shared accounts without album permission get a toast.
        albumCard.setOnClickListener(new f_2.c_2(10) {
            // This replaces the listener set on albumCard above, since a view keeps only one click
            // listener. Only a count of 1 opens the album, and a retry count of 1 gets the
            // no-permission toast instead.
            @Override
            public void a(View view, int count) {
                if (ObveRaFragment.getRetryCount(ObveRaFragment.this) == 1) {
                    ObveRaFragment fragment = ObveRaFragment.this;
                    ToastUtil.show(fragment.hostContext, fragment.q0().getString(R$string.share_accout_no_permission));
                    return;
                }
                if (1 == count) {
                    // Before leaving, the foreground flag is cleared and the mute and speaker
                    // states are switched off.
                    ObveRaFragment.setForeground(ObveRaFragment.this, false);
                    if (ObveRaFragment.getDrawerLayout(ObveRaFragment.this) != null) {
                        ObveRaFragment.setMuteState(ObveRaFragment.this, false);
                    }
                    ObveRaFragment.setSpeakerState(ObveRaFragment.this, false);
                    Bundle bundle = new Bundle();
                    if (ObveRaFragment.getCamera(ObveRaFragment.this) != null) {
                        bundle.putString("deviceId", ObveRaFragment.getCamera(ObveRaFragment.this).getDeviceId());
                    }
                    // The album receives getCameraMode as its permissionStatus and recordSeconds
                    // under "collect".
                    bundle.putInt("permissionStatus", ObveRaFragment.getCameraMode(ObveRaFragment.this));
                    bundle.putInt("collect", ObveRaFragment.getRecordSeconds(ObveRaFragment.this));
                    bundle.putString("flag", "babyPro");
                    bundle.putInt("deviceType", 5);
                    ActivityNavigator.startActivity(ObveRaFragment.this.hostContext, BabyAlbumActivity.class, bundle);
                }
            }

            @Override
            public void b(View view) {}
        });
        // Reacts only in camera mode 0 and only for a count of 1. The controls hide when the
        // camera is connected with a binding code and not paused.
        controlsLayout.setOnClickListener(new f_2.c_2(10) {
            @Override
            public void a(View view, int count) {
                if (ObveRaFragment.getCameraMode(ObveRaFragment.this) != 0) {
                    return;
                }
                ObveRaFragment fragment = ObveRaFragment.this;
                if (fragment.hostContext == null) {
                    return;
                }
                if (1 == count) {
                    if (ObveRaFragment.getCamera(fragment) != null
                            && ObveRaFragment.getCamera(ObveRaFragment.this).TK_isSessionConnected()
                            && ObveRaFragment.getCamera(ObveRaFragment.this).TK_isChannelConnected(0)
                            && !TextUtils.isEmpty(ObveRaFragment.getBindingCode(ObveRaFragment.this))) {
                        // A paused device is answered with the sleeping toast, and a disconnected
                        // one with the connect toast.
                        if (!ObveRaFragment.isPaused(ObveRaFragment.this)) {
                            ObveRaFragment.callHideControls(ObveRaFragment.this);
                        } else {
                            ObveRaFragment current = ObveRaFragment.this;
                            ToastUtil.showDefault(current.hostContext, current.w0(R$string.baby_sleeping));
                        }
                    } else {
                        ObveRaFragment current = ObveRaFragment.this;
                        ToastUtil.showDefault(current.hostContext, current.w0(R$string.camera_connet));
                    }
                }
            }

            @Override
            public void b(View view) {}
        });
        // The drawer drag, music player and direction pad callbacks are bound last.
        setupDrawerCallback();
        bindMusicPlayerCallbacks();
        bindControlListeners();
    }

    /**
     * Loads this device's saved snapshot as the background when the file check reports it valid;
     * requires a camera and a host context.
     */
    private void loadDeviceThumbnail() {
        MyCamera camera = this.camera;
        if (camera != null) {
            FragmentActivity host = hostContext;
            if (host == null) {
                return;
            }
            String path = camera.getSnapshotPath(host, camera.getDeviceUid(), this.camera.getDeviceId());
            SimThumbnailUtils.checkThumbnailFile(path, valid -> loadThumbnail(path, valid));
        }
    }

    public static BasePopupView getPopupView(ObveRaFragment fragment) {
        return fragment.popupView;
    }

    public static void setCameraName(ObveRaFragment fragment, String name) {
        fragment.cameraName = name;
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void registerFloatWindowReceiver() {
        // The same singleton receiver instance is registered on each call, for the action
        // openFloatWindow broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bridarex.cn.aiothd.action.FLOATWINDOW");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED exists from API 33, so older versions use the two-argument form.
            // The receiver is registered on the activity and must be unregistered through the same
            // context.
            activity.registerReceiver(FloatWindowReceiver.getInstance(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(FloatWindowReceiver.getInstance(), filter);
        }
    }

    /**
     * Needs a camera; without one, neither voiceMuted nor the icon changes.
     */
    private void setSoundToPhone(boolean muted) {
        // Shared accounts without voice permission always stay muted.
        int allowed = permissionStatus != 0 && babyVoicePermission != 0 ? 0 : 1;
        Camera camera = this.camera;
        if (camera != null) {
            if (allowed != 0) {
                this.voiceMuted = muted;
            } else {
                this.voiceMuted = true;
            }
            camera.TK_startSoundToPhone(0, !muted);
            updateVoiceIcon(muted);
        }
    }

    public static String getFence(ObveRaFragment fragment) {
        return fragment.fence;
    }

    public static void setWaitingLoad(ObveRaFragment fragment, boolean waiting) {
        fragment.isWaitingLoad = waiting;
    }

    /**
     * Finds the full-screen controls in rootView, so it must run after rootView is inflated. The
     * video-scale button is made visible here.
     */
    @SuppressLint("CutPasteId")
    private void initFullscreenViews() {
        fullFloatWindowButton = (ImageView) rootView.findViewById(R$id.full_float_window);
        fullBottomLayout = (ConstraintLayout) rootView.findViewById(R$id.ll_fullscreen_bottom);
        fullTitleLayout = (RelativeLayout) rootView.findViewById(R$id.rl_fullscreen_title);
        fullSnapshotButton = (ImageView) rootView.findViewById(R$id.btn_full_snapshot);
        fullRecordButton = (ImageView) rootView.findViewById(R$id.btn_full_videoRecord);
        fullSpeakButton = (ImageView) rootView.findViewById(R$id.btn_full_speak);
        localVoiceButton = (ImageView) rootView.findViewById(R$id.btn_local_voice);
        qualityButton = (ButtonM) rootView.findViewById(R$id.qualitychange_bt);
        (videoScaleButton = (ButtonM) rootView.findViewById(R$id.videoScale)).setVisibility(View.VISIBLE);
        fullRecordTime = (TextView) rootView.findViewById(R$id.fullRecord_time);
        fullRecordLayout = (RelativeLayout) rootView.findViewById(R$id.fullRecord_layout);
        fullBackButton = (ImageView) rootView.findViewById(R$id.fullback_video);
        controlView = (ControlView) rootView.findViewById(R$id.landscapeControl);
    }

    /**
     * Each permission becomes 1 when the bean value is non-zero and 0 otherwise. Empty JSON resets
     * all four to 0, JSON that parses to null leaves the previous values, and malformed JSON makes
     * Gson throw.
     */
    private void parsePermissions(String json) {
        boolean empty = TextUtils.isEmpty(json);
        int disabled = 0;
        if (!empty) {
            SetPermissionBean bean = new Gson().fromJson(json, SetPermissionBean.class);
            if (bean != null) {
                musicPermission = bean.getMusic() != 0 ? 1 : 0;
                marvellousPermission = bean.getMarvellous() != 0 ? 1 : 0;
                speakPermission = bean.getAllowSpeak() != 0 ? 1 : 0;
                collectPermission = bean.getCollect() != 0 ? 1 : disabled;
            }
        } else {
            musicPermission = 0;
            marvellousPermission = 0;
            speakPermission = 0;
            collectPermission = 0;
        }
    }

    public static String getAlarmTitle(ObveRaFragment fragment) {
        return fragment.alarmTitle;
    }

    public static void setFullScreen(ObveRaFragment fragment, boolean fullScreen) {
        fragment.isFullScreen = fullScreen;
    }

    /**
     * Shows the first-run guide unless J0() is true or the activity is finishing. The guide is
     * built from up to four highlighted pages.
     */
    private void showGuide() {
        if (J0()) {
            return;
        }
        com.app.hubert.guide.model.a_2 menuPage = com.app.hubert.guide.model.a_2.l().a(menuButton, HighLight.Shape.CIRCLE)
                .m(R$layout.babypro_view_guide_menu);
        com.app.hubert.guide.model.a_2 sleepBase = com.app.hubert.guide.model.a_2.l();
        CardView view = sleepCard;
        HighLight.Shape shape = HighLight.Shape.ROUND_RECTANGLE;
        com.app.hubert.guide.model.a_2 sleepPage = sleepBase.b(view, shape, 35, 0,
                new f4.a_2(R$layout.babypro_view_guide_sleep, 48));
        com.app.hubert.guide.model.a_2 musicPage = com.app.hubert.guide.model.a_2.l()
                .b(musicCard, shape, 35, 0, new f4.a_2(R$layout.babypro_view_guide_music, 80));
        com.app.hubert.guide.model.a_2 albumPage = com.app.hubert.guide.model.a_2.l()
                .b(albumCard, shape, 43, 0, new f4.a_2(R$layout.babypro_view_guide2, 48));
        if (!activity.isFinishing()) {
            c4.a_2 builder = b4.a_2.b(this);
            builder.d("BabyProDeviceGuide");
            builder.b(false);
            // Simple-guide mode leaves out the menu and sleep pages, so two pages are shown
            // instead of four.
            if (!AppConfig.INSTANCE.isSimpleGuide()) {
                builder.a(menuPage);
                builder.a(sleepPage);
            }
            builder.a(musicPage);
            builder.a(albumPage);
            builder.f();
        }
    }

    public static String getAlarmMessage(ObveRaFragment fragment) {
        return fragment.alarmMessage;
    }

    public static void setAlarmShown(ObveRaFragment fragment, boolean shown) {
        fragment.isAlarmShown = shown;
    }

    private void setupDrawerCallback() {
        drawerLayout.setOnDragCallback(progress -> updateMenuIcon(progress));
    }

    /**
     * Maps the device's RES text to a quality index: "1440" to 0, "1080" to 1 and "360" to 2.
     * Unknown non-empty text leaves the selection unchanged, and null or empty selects 1080.
     */
    private void applyResolution(String str) {
        if (!TextUtils.isEmpty(str)) {
            switch (str) {
                case "360":
                    setResolution(2);
                    break;
                case "1080":
                    setResolution(1);
                    break;
                case "1440":
                    setResolution(0);
                    break;
                default:
                    break;
            }
        } else {
            setResolution(1);
        }
    }

    public static String getFlipHorizontal(ObveRaFragment fragment) {
        return fragment.flipHorizontal;
    }

    public static void setForeground(ObveRaFragment fragment, boolean foreground) {
        fragment.isForeground = foreground;
    }

    public TextView titleText;
    public TextView fullTitleText;
    public boolean micPermissionPending;
    public TextView deviceStateText;
    public boolean cameraReady;
    public TextView deviceStateSubText;
    public boolean permissionRequesting;
    public TextView currentMusicText;
    public TextView playbackSettingText;
    public TextView wifiOfflineSizeText;
    public String firmwareVersion;
    public CardView fmCard;
    public TextView wifiSizeText;
    public String hardwareVersion;
    public String controlSessionId;
    public RelativeLayout recordingLayout;
    public String currentMusic;
    public RelativeLayout settingLayout;
    public RelativeLayout portraitTitleLayout;
    public RelativeLayout bottomLayout;
    public View spaceView;
    public ImageView landscapeSpeakButton;
    public ImageView landscapeVoiceButton;
    public ImageView sdCardIcon;
    public boolean openedFmDetail;
    public ConstraintLayout landscapeControlLayout;
    public RelativeLayout landscapeTitleLayout;
    public int timeoutSeconds;
    public LinearLayout monitorControlLayout;
    public ButtonM scaleButton;
    public String snapshotFilePath;
    public ScrollView scrollView;
    public CricleProgressBarTextView loadingProgressView;
    public String[] scaleNames;
    public View rootView;
    public int babyState;
    public CardView pictureCard;
    public boolean audioOpened;
    public ConstraintLayout monitorTopLayout;
    public ImageView fullScreenButton;
    public boolean hasNewFirmware;
    public ImageView videoRecordButton;
    public ControlView controlView;
    public ImageView pictureButton;
    public ImageView noPictureIcon;
    public String devicePassword;
    public String controlKey;
    public ImageView lightIcon;
    public Timer timeoutTimer;
    public ImageView monitorBackground;
    public String deviceAccount;
    public ControlMenuView controlMenu;
    public TimerTask timeoutTask;
    public AppCompatTextView menuResetButton;
    public ImageView firmwareTipsIcon;
    public AppCompatTextView menuFenceButton;
    public ImageView sleepIcon;
    public boolean fenceShown;
    public TextView settingText;
    public String deviceName;
    public String playType;
    public TextView recordTimeText;
    public String deviceUid;
    public String playIndex;
    public OnMonitorListener monitorCallback;
    public boolean controlsVisible = true;
    public String captureType = "";
    public boolean firstFrame = true;
    public boolean menuCollapsed = true;
    public boolean autoResume = true;
    public boolean lightOn = true;
    public int shareType = 0;
    public int reconnectCount = 0;
    public final DrawerControlHelper drawerHelper = new DrawerControlHelper();
    public final Function0<Unit> onFmPlayClick;
    public final Function0<Unit> onFmPauseClick;
    public final Function1<Integer, Unit> onDirectionControl;

    /**
     * 播放器回调
     */
    private void bindMusicPlayerCallbacks() {
        // Each player action is sent as a SET_LULLABY_PLAY command, only while channel 0 and the
        // session are connected. Refreshing the list sends GET_LULLABY_LIST without that check.
        musicPlayer.setMusicPlayerCallBack(new MusicPlayerViewOld.MusicPlayerCallBack() {
            @Override
            public void onVolumeChange(int progress) {
                if (ObveRaFragment.cameraOf(ObveRaFragment.this) != null
                        && ObveRaFragment.cameraOf(ObveRaFragment.this).TK_isChannelConnected(0)
                        && ObveRaFragment.cameraOf(ObveRaFragment.this).TK_isSessionConnected()) {
                    // A volume of 7 becomes SET_LULLABY_PLAY,set_volume,7.
                    String str = "SET_LULLABY_PLAY,set_volume," + progress;
                    ObveRaFragment.sendCommandFor(ObveRaFragment.this, str);
                }
            }

            @Override
            public void onPause(String str) {
                if (ObveRaFragment.cameraOf(ObveRaFragment.this) != null
                        && ObveRaFragment.cameraOf(ObveRaFragment.this).TK_isChannelConnected(0)
                        && ObveRaFragment.cameraOf(ObveRaFragment.this).TK_isSessionConnected()) {
                    ObveRaFragment.musicPlayerOf(ObveRaFragment.this).setPlayState(false);
                    String str2 = "SET_LULLABY_PLAY,pause," + str;
                    ObveRaFragment.sendCommandFor(ObveRaFragment.this, str2);
                    // After pause or play, CHECK_ONLINE is sent so the device's reply refreshes
                    // the music state, and setMicActive(true) follows.
                    ObveRaFragment.sendCommandFor(ObveRaFragment.this, "CHECK_ONLINE");
                    ObveRaFragment.setMicActive(ObveRaFragment.this, true);
                }
            }

            @Override
            public void onRefreshList(String str) {
                ObveRaFragment.sendCommandFor(ObveRaFragment.this, "GET_LULLABY_LIST");
            }

            @Override
            public void onPlay(String str) {
                if (ObveRaFragment.cameraOf(ObveRaFragment.this) != null
                        && ObveRaFragment.cameraOf(ObveRaFragment.this).TK_isChannelConnected(0)
                        && ObveRaFragment.cameraOf(ObveRaFragment.this).TK_isSessionConnected()) {
                    ObveRaFragment.musicPlayerOf(ObveRaFragment.this).setPlayState(true);
                    String str2 = "SET_LULLABY_PLAY,play," + str;
                    ObveRaFragment.sendCommandFor(ObveRaFragment.this, str2);
                    ObveRaFragment.sendCommandFor(ObveRaFragment.this, "CHECK_ONLINE");
                    ObveRaFragment.setMicActive(ObveRaFragment.this, true);
                }
            }
        });
    }

    /**
     * Persists the scale index, updates the label, and resizes the background and the monitor
     * against monitor_top. The index must be valid for scaleNames.
     */
    private void applyVideoScale(int scale) {
        MMKV.defaultMMKV().encode("VideoScale", scale);
        scaleButton.setText(scaleNames[scale]);
        ViewAspectHelper helper = ViewAspectHelper.INSTANCE;
        helper.applyAspectRatio(activity, monitorBackground, R.id.monitor_top, scale);
        helper.applyAspectRatio(activity, videoMonitor, R.id.monitor_top, scale);

        ViewGroup.MarginLayoutParams fullLayoutParams = (ConstraintLayout.LayoutParams) landscapeControlLayout.getLayoutParams();
        // Index 1 uses 10 dp margins for the landscape controls and the direction pad; every other
        // index uses 48 dp.
        float marginDp = (scale == 1) ? 10.0f : 48.0f;
        fullLayoutParams.setMarginEnd(ScreenUtils.dpToPx(mActivity, marginDp));
        landscapeControlLayout.setLayoutParams(fullLayoutParams);

        ConstraintLayout.LayoutParams controlLayoutParams = (ConstraintLayout.LayoutParams) controlView.getLayoutParams();
        float marginDp2 = (scale == 1) ? 10.0f : 48.0f;
        controlLayoutParams.setMarginStart(ScreenUtils.dpToPx(mActivity, marginDp2));
        controlView.setLayoutParams(controlLayoutParams);
    }

    public static String deviceUidOf(ObveRaFragment fragment) {
        return fragment.deviceUid;
    }

    public static void setFirstFrame(ObveRaFragment fragment, boolean firstFrame) {
        fragment.firstFrame = firstFrame;
    }

    private void bindControlListeners() {
        // Both direction views share the onDirectionControl callback.
        controlView.setOnControlListener(onDirectionControl);
        controlMenu.setOnControlListener(onDirectionControl);
    }

    /**
     * Turns a text view into a single-line marquee; marquee text scrolls only while the view is
     * selected, hence setSelected(true). A null view is ignored.
     */
    private void enableMarquee(TextView view) {
        if (view != null) {
            view.setMaxLines(9);
            view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            view.setSingleLine(true);
            view.setSelected(true);
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
        }
    }

    public static String devicePasswordOf(ObveRaFragment fragment) {
        return fragment.devicePassword;
    }

    /**
     * Looks up the portrait views in rootView, so it must run after rootView is inflated.
     * drawerHelper.attach runs last because it needs the drawer and the FM button found just
     * above.
     */
    private void initViews() {
        portraitTitleLayout = (RelativeLayout) rootView.findViewById(R.id.rl_portrait_title);
        bottomLayout = (RelativeLayout) rootView.findViewById(R.id.bottomLayout);
        pictureCard = (CardView) rootView.findViewById(R.id.rl_picture);
        settingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_setting);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        firmwareTipsIcon = (ImageView) rootView.findViewById(R.id.update_firmware_tips);
        backButton = (ImageView) rootView.findViewById(R.id.iv_back);
        coverImage = (ImageView) rootView.findViewById(R.id.iv_cover);
        videoMonitor = (VideoMonitorDrag) rootView.findViewById(R.id.tv_monitor);
        fullScreenButton = (ImageView) rootView.findViewById(R.id.full_screen);
        floatWindowButton = (ImageView) rootView.findViewById(R.id.float_window);
        videoRecordButton = (ImageView) rootView.findViewById(R.id.bt_videoRecord);
        recordTimeText = (TextView) rootView.findViewById(R.id.tv_record_time);
        speakButton = (ImageView) rootView.findViewById(R.id.bt_speak);
        voiceButton = (ImageView) rootView.findViewById(R.id.bt_voice);
        recordingLayout = (RelativeLayout) rootView.findViewById(R.id.rlayout_reconding);
        qualityButton = (ButtonM) rootView.findViewById(R.id.quality_change);
        pictureButton = (ImageView) rootView.findViewById(R.id.bt_picture);
        monitorTopLayout = (ConstraintLayout) rootView.findViewById(R.id.monitor_top);
        noPictureText = (TextView) rootView.findViewById(R.id.tv_no_picture);
        noPictureIcon = (ImageView) rootView.findViewById(R.id.iv_no_picture);
        lightIcon = (ImageView) rootView.findViewById(R.id.iv_light);
        monitorBackground = (ImageView) rootView.findViewById(R.id.iv_monitor_background);
        babyStateLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_baby_state);
        deviceStateIcon = (ImageView) rootView.findViewById(R.id.iv_device_state);
        deviceStateText = (TextView) rootView.findViewById(R.id.tv_device_state);
        deviceStateSubText = (TextView) rootView.findViewById(R.id.tv_device_state01);
        sleepIcon = (ImageView) rootView.findViewById(R.id.iv_sleep);
        sleepCard = (CardView) rootView.findViewById(R.id.card_sleep);
        fmCard = (CardView) rootView.findViewById(R.id.card_fm);
        musicPlayer = (MusicPlayerViewOld) rootView.findViewById(R.id.music_player);
        sdCardIcon = (ImageView) rootView.findViewById(R.id.iv_sdcard);
        settingText = (TextView) rootView.findViewById(R.id.tv_setting);
        spaceView = rootView.findViewById(R.id.view_space);
        monitorControlLayout = (LinearLayout) rootView.findViewById(R.id.monitor_control);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.proLoadingLayout);
        loadingProgressView = (CricleProgressBarTextView) rootView.findViewById(R.id.proLoadingView);
        drawerLayout = (VerticalDrawerControlLayout) rootView.findViewById(R.id.vertical_drawer_control_layout);
        controlMenu = (ControlMenuView) rootView.findViewById(R.id.controlMenuView);
        menuResetButton = (AppCompatTextView) rootView.findViewById(R.id.btn_menu_reset);
        menuFenceButton = (AppCompatTextView) rootView.findViewById(R.id.btn_menu_fence);
        fullTitleText = (TextView) rootView.findViewById(R.id.tv_title_full);
        playbackSettingText = (TextView) rootView.findViewById(R.id.tv_playback_setting);
        currentMusicText = (TextView) rootView.findViewById(R.id.tv_cur_music);
        wifiOfflineSizeText = (TextView) rootView.findViewById(R.id.tv_wifi_offline_size);
        wifiSizeText = (TextView) rootView.findViewById(R.id.tv_wifi_size);
        RelativeLayout fmLayout = fmButtonLayout = (RelativeLayout) rootView.findViewById(R.id.fl_fm_button);
        drawerHelper.attach(activity, drawerLayout, fmLayout, onFmPlayClick, onFmPauseClick);
    }

    public static String deviceNameOf(ObveRaFragment fragment) {
        return fragment.deviceName;
    }

    public static void setHasNewFirmware(ObveRaFragment fragment, boolean hasNewFirmware) {
        fragment.hasNewFirmware = hasNewFirmware;
    }

    /**
     * True when the "BABY_PRO" preferences contain the 2K key for this uid; camera must be
     * non-null.
     */
    private boolean is2kDevice() {
        String key = "BABY_PRO_2K" + camera.getUid();
        return SPUtils.getInstance("BABY_PRO").contains(key);
    }

    /**
     * Hides or shows the control bars; in full screen the direction pad is only shown when control is permitted.
     */
    private void setControlsHidden(boolean hidden) {
        // controlsVisible is updated before either layout branch, so it reflects the request even
        // when the pad is left hidden below.
        controlsVisible = !hidden;
        if (!isFullScreen) {
            if (hidden) {
                SlideAnimUtil.slideOut(bottomLayout, 2);
            } else {
                SlideAnimUtil.slideIn(bottomLayout, 2);
            }
            return;
        }
        if (hidden) {
            SlideAnimUtil.slideOut(landscapeTitleLayout, 1);
            SlideAnimUtil.slideOut(landscapeControlLayout, 4);
            SlideAnimUtil.slideOut(controlView, 2);
        } else {
            SlideAnimUtil.slideIn(landscapeTitleLayout, 1);
            SlideAnimUtil.slideIn(landscapeControlLayout, 4);
            // The pad slides back only for permissionStatus 0 or when the control permission is
            // "0"; otherwise the method returns with the pad still hidden.
            if (permissionStatus != 0) {
                MyCamera camera = this.camera;
                if (camera == null || !"0".equals(camera.getControlPermission())) {
                    return;
                }
            }
            SlideAnimUtil.slideIn(controlView, 2);
        }
    }

    public static String firmwareVersionOf(ObveRaFragment fragment) {
        return fragment.firmwareVersion;
    }

    public static void setAudioOpened(ObveRaFragment fragment, boolean audioOpened) {
        fragment.audioOpened = audioOpened;
    }

    /**
     * True when nothing, or a different string, is stored under "BABY_VER_" plus the uid; camera
     * must be non-null.
     */
    private boolean isFirmwareVersionChanged(String version) {
        String key = "BABY_VER_" + camera.getUid();
        return !version.equals(SPUtils.getInstance("BABY").getString(key));
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void toggleLight() {
        setLightState(!lightOn);
    }

    public static String hardwareVersionOf(ObveRaFragment fragment) {
        return fragment.hardwareVersion;
    }

    public static void setBabySleeping(ObveRaFragment fragment, boolean sleeping) {
        fragment.isBabySleeping = sleeping;
    }

    public static String deviceModelOf(ObveRaFragment fragment) {
        return fragment.deviceModel;
    }

    public static void setBabyState(ObveRaFragment fragment, int babyState) {
        fragment.babyState = babyState;
    }

    public static ImageView speakButtonOf(ObveRaFragment fragment) {
        return fragment.speakButton;
    }

    public static void setReconnectCount(ObveRaFragment fragment, int count) {
        fragment.reconnectCount = count;
    }

    public final void showSettingViews() {
        settingText.setVisibility(0);
        // The sleep icon is hidden when FeatureSwitch says so; 8 is View.GONE and 0 is
        // View.VISIBLE.
        sleepIcon.setVisibility(FeatureSwitch.INSTANCE.isSleepHidden() ? 8 : 0);
        spaceView.setVisibility(8);
    }

    /**
     * A drawer drag offset of 0 counts as collapsed. Any other value, such as 0.1 partway through
     * a drag, already selects the open icon and the white background. The call is ignored in full
     * screen or without an activity.
     */
    public final void updateMenuState(float offset) {
        if (isFullScreen) {
            return;
        }
        if (mActivity == null) {
            return;
        }
        if (offset == 0.0F) {
            menuCollapsed = true;
            lightIcon.setImageResource(R.drawable.babypro_menu_unselect);
            monitorControlLayout.setBackground(mActivity.getResources()
                    .getDrawableForDensity(R.drawable.shape_ractangle_bottom_witer_rad15, 0, null));
        } else {
            menuCollapsed = false;
            lightIcon.setImageResource(R.drawable.babypro_menu_select);
            monitorControlLayout.setBackgroundColor(mActivity.getResources().getColor(R.color.white, null));
        }
    }

    /**
     * Runs the base C2() first, then calls toggleVideoRecord only while isRecording is true, then
     * tears the live session down with stopLive(true).
     */
    @Override
    public void C2() {
        super.C2();
        if (isRecording) {
            toggleVideoRecord();
        }
        stopLive(true);
    }

    /**
     * Non-owner accounts whose control permission is not "0" are ignored. 1 maps to LEFT, 2 to
     * RIGHT, 3 to DOWN, and any other value, such as 0 or 4, to UP.
     */
    public final Unit handleDirection(Integer direction) {
        if (permissionStatus != 0) {
            MyCamera camera = this.camera;
            if (camera != null && !"0".equals(camera.getControlPermission())) {
                return Unit.INSTANCE;
            }
        }
        String directionName = direction.intValue() == 1 ? "LEFT"
                : direction.intValue() == 2 ? "RIGHT" : direction.intValue() == 3 ? "DOWN" : "UP";
        // A command is built and sent only when a control session id exists; "5" and controlKey
        // are passed to the builder as they are.
        if (!TextUtils.isEmpty(controlSessionId)) {
            String command = DirectionCommandBuilder.buildDirectionCommand("5", directionName, controlSessionId, controlKey);
            LogUtils2.debugTagged("cmd", "CMD: " + command);
            sendCommand(command);
        }
        return Unit.INSTANCE;
    }

    /**
     * Opens the FM detail screen. A share type of 1, no activity, a sleeping device, or a missing
     * connection or device info stops it, with a toast in every case except the missing activity.
     */
    public final Unit openFmDetail() {
        if (shareType == 1) {
            ToastUtil.showDefault(mActivity, q0().getString(R.string.share_accout_no_permission));
            return Unit.INSTANCE;
        }
        FragmentActivity hostActivity = mActivity;
        if (hostActivity == null) {
            return Unit.INSTANCE;
        }
        if (isBabySleeping) {
            ToastUtil.show(hostActivity, w0(R.string.baby_sleeping));
            return Unit.INSTANCE;
        }
        Camera tutkCamera = this.camera;
        if (tutkCamera != null && tutkCamera.TK_isSessionConnected() && this.camera.TK_isChannelConnected(0) && tutkInfo != null) {
            // Live audio is turned off before navigating. openedFmDetail and autoResume record
            // that the FM screen was opened.
            setLiveAudio(false);
            yf.c_2.c().o(new MessageEvent("camera", this.camera));
            ARouter.getInstance().build("/baby_pro/BabyProFMPlayDetailActivity").withString("baby_Speak", babySpeak)
                    .withInt("permissionStatus", permissionStatus).withString("deviceId", this.camera.getUid())
                    .withString("cur_music", currentMusic)
                    .withStringArrayList("musicList", musicList).navigation();
            openedFmDetail = true;
            autoResume = false;
        } else {
            ToastUtil.show(mActivity, w0(R.string.camera_connet));
        }
        return Unit.INSTANCE;
    }

    public final Unit pauseFm() {
        FragmentActivity hostActivity = mActivity;
        if (hostActivity == null) {
            return Unit.INSTANCE;
        }
        if (shareType == 1) {
            ToastUtil.showDefault(hostActivity, q0().getString(R.string.share_accout_no_permission));
            return Unit.INSTANCE;
        }
        Camera tutkCamera = this.camera;
        if (tutkCamera != null && tutkCamera.TK_isSessionConnected() && this.camera.TK_isChannelConnected(0) && tutkInfo != null) {
            // playType "Music" with playIndex "0" pauses the lullaby by name. Anything else, for
            // example type "FM" with index "3", sends SET_FM_PLAY,FM,3,pause.
            sendCommand("Music".equals(playType) && "0".equals(playIndex) ? "SET_LULLABY_PLAY,pause," + currentMusic
                    : "SET_FM_PLAY," + playType + "," + playIndex + ",pause");
        } else {
            ToastUtil.show(mActivity, w0(R.string.camera_connet));
        }
        return Unit.INSTANCE;
    }

    /**
     * camera must be non-null; changeResolution checks this before scheduling the call. The
     * listeners are registered again, the view is reattached to channel 0 and the live stream is
     * restarted.
     */
    public final void reattachCamera() {
        MyCamera camera = this.camera;
        camera.TK_registerIOTCListener(camera.iotcListener);
        MyCamera camera2 = this.camera;
        camera2.TK_registerVideoDataListeners(camera2.videoDataListener);
        videoMonitor.TK_deattachCamera();
        videoMonitor.TK_attachCamera(this.camera, 0);
        startLive(false, false);
    }

    public final void requestStoragePermission() {
        // Clears the pending-request flag before asking for storage; the result goes to
        // onStoragePermissionResult.
        permissionRequesting = false;
        ObveRaFragment fragment = this;
        PermissionHelper.requestStorage(mActivity, granted -> fragment.onStoragePermissionResult(granted));
    }

    /**
     * captureType was set in onClick before the permission request: "picture" captures a photo and
     * "videoRecord" toggles recording. A denial does nothing.
     */
    public final void onCapturePermissionResult(boolean granted) {
        if (!granted) {
            return;
        }
        if ("picture".equals(captureType)) {
            capturePicture();
        } else if ("videoRecord".equals(captureType)) {
            toggleVideoRecord();
        }
    }

    /**
     * A granted microphone clears the pending flag and starts talking; a denial leaves the flag
     * set.
     */
    public final void onMicPermissionResult(boolean granted) {
        if (!granted) {
            return;
        }
        micPermissionPending = false;
        startSpeak();
    }

    @Override
    public void onDismissed() {}

    public final void onMicPermissionGranted(boolean granted) {
        if (!granted) {
            return;
        }
        micPermissionPending = false;
        startSpeak();
    }

    /**
     * Counts down while the WiFi signal is below 30% and offers the WiFi status page.
     */
    public final void checkWifiStrength() {
        // The strength text may end in "%", which is stripped before parsing. "25%" gives 25 and
        // starts a 5-second countdown, while "30%" does nothing. A null or non-numeric value
        // throws.
        if (Integer.parseInt(camera.getWifiStrength().replace("%", "")) < 30) {
            (countDownTimer = new CountDownTimer(5000L, 1000L) {
                @Override
                public void onFinish() {
                    if (ObveRaFragment.weakSignalDialogOf(ObveRaFragment.this) != null) {
                        ObveRaFragment.weakSignalDialogOf(ObveRaFragment.this).dismiss();
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // CountDownTimer ticks once a second, starting right after start(). The dialog
                    // is created on the first tick, the null check keeps later ticks from creating
                    // another, and onFinish dismisses it after 5 s.
                    if (ObveRaFragment.weakSignalDialogOf(ObveRaFragment.this) == null) {
                        ObveRaFragment fragment = ObveRaFragment.this;
                        ObveRaFragment.setWeakSignalDialog(fragment, CommonDialog.showWiFiStatusDialog(fragment.mActivity, new ConfirmDialogListener() {
                            @Override
                            public void onCancel(Dialog dialog) {
                                dialog.dismiss();
                            }

                            // Confirming opens the WiFi status screen with the camera's strength
                            // and quality texts.
                            @Override
                            public void onConfirm(Dialog dialog) {
                                Bundle bundle = new Bundle();
                                bundle.putString("wifi_strength", ObveRaFragment.cameraOf(ObveRaFragment.this).getWifiStrength());
                                bundle.putString("wifi_quality", ObveRaFragment.cameraOf(ObveRaFragment.this).getWifiQuality());
                                ActivityNavigator.startActivity(ObveRaFragment.this.mActivity, WiFiStatusActivity.class, bundle);
                                dialog.dismiss();
                            }
                        }));
                    }
                }
            }).start();
        }
    }

    public final void onCapturePermissionGranted(boolean granted) {
        if (!granted) {
            return;
        }
        if ("picture".equals(captureType)) {
            capturePicture();
        } else if ("videoRecord".equals(captureType)) {
            toggleVideoRecord();
        }
    }

    public final void onStoragePermissionResult(boolean granted) {
        if (!granted) {
            return;
        }
        if ("picture".equals(captureType)) {
            capturePicture();
        } else if ("videoRecord".equals(captureType)) {
            toggleVideoRecord();
        }
    }

    /**
     * Runs performConfirmedAction only for a true result, and returns Unit for the Kotlin
     * callback.
     */
    public final Unit onConfirmResult(Boolean confirmed) {
        if (confirmed) {
            performConfirmedAction();
        }
        return Unit.INSTANCE;
    }

    public final void resetPermissionRequest() {
        permissionRequesting = false;
    }

    /**
     * Ticks once a second; after more than 4 counted seconds the handler gets message 16.
     */
    public final void startTimeoutTimer() {
        // Only one timeout timer runs; a call made while one exists is ignored.
        if (timeoutTimer != null) {
            return;
        }
        timeoutSeconds = 0;
        timeoutTimer = new Timer();
        TimerTask task = timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // Seconds are counted only while not paused. The first run is immediate, so the
                // count reaches 5 at about 4 s, and from then on every run posts code 16.
                if (!ObveRaFragment.isTimerPausedOf(ObveRaFragment.this)) {
                    ObveRaFragment fragment = ObveRaFragment.this;
                    ObveRaFragment.setTimeoutSeconds(fragment, ObveRaFragment.timeoutSecondsOf(fragment) + 1);
                }
                if (ObveRaFragment.timeoutSecondsOf(ObveRaFragment.this) > 4) {
                    ObveRaFragment.handlerOf(ObveRaFragment.this).sendEmptyMessage(16);
                }
            }
        };
        timeoutTimer.schedule(task, 0L, 1000L);
    }

    /**
     * A null bitmap is ignored, so the previous background stays.
     */
    public final Unit showMonitorBackground(Bitmap bitmap) {
        if (bitmap != null) {
            monitorBackground.setImageBitmap(bitmap);
        }
        return Unit.INSTANCE;
    }

    /**
     * Only an existing file is decoded; the bitmap arrives through a callback and goes to
     * showMonitorBackground.
     */
    public final Unit loadMonitorBackground(String path, Boolean exists) {
        if (exists) {
            ObveRaFragment fragment = this;
            SimThumbnailUtils.getThumbnail(path, bitmap -> fragment.showMonitorBackground(bitmap));
        }
        return Unit.INSTANCE;
    }
    public TextView nameView;
    public String fenceDetectTime;
    public TextView fullTitleView;
    public String fenceDetectSense;
    /**
     * While true, restoreVideoView and startLiveView skip the start report, and
     * receiveIOCtrlMessage does not keep a CHECK_ONLINE reply.
     */
    public boolean isHidden;
    public String recordFilePath;
    public CountDownTimer countDownTimer;
    public String dangerDisabled;
    public String beta;
    public String disFence;
    public String ildState;
    public VideoMonitorDrag videoMonitor;
    public String setFence;
    public String dangerActivity;
    public ImageView optionButton;
    public FirmwareUpdateDialog confirmDialog;
    public RelativeLayout videoLayout;
    public String babyFace;
    public String babyBlock;
    public int refreshCount;
    /**
     * Set from sticky camera events, or rebuilt from the database in refreshDeviceStatus; most
     * methods check it for null before use.
     */
    public MyCamera camera;
    public ConstraintLayout babyStateLayout;
    public boolean encodeH265;
    public String appease;
    public String resolution;
    public String frameHeight;
    /**
     * Screen-state watcher created in getContentView with this fragment as its listener; stopped
     * in onDestroyView.
     */
    public ConfirmDialog connectionWatcher;
    public String flipCenter;
    public Timer refreshTimer;
    public String frameVersion;
    public TimerTask refreshTimerTask;
    public String temperature;
    public String humidity;
    public ConnectStatusListener connectListener;
    public String tempUnit = "0";
    /**
     * True until the first restoreVideoView or startLiveView. It limits TK_startShow, and the
     * loading ring of startLiveView, to that first start.
     */
    public boolean isFirstLoad = true;
    public String bindingCode2 = "";
    public boolean isActive = true;
    public boolean autoPlayFlag = true;
    public String aiSwitchValue = "0";
    public boolean autoPlayEnabled = true;

    /**
     * Result callback for waitForResult. It runs on the waiting thread, not on the main thread.
     */
    public interface BooleanCallback {
        void onResult(boolean value);
    }

    /**
     * Applies results for request codes 1 and 2. A result without extras, or without RESULT_OK, is
     * ignored.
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
            // Request 1: every setting the settings screen returns is copied back, and a new name
            // updates both titles and the camera.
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
                if (!TextUtils.isEmpty(name)) {
                    nameView.setText(name);
                    nameView.setSingleLine(true);
                    nameView.setSelected(true);
                    fullTitleView.setText(name);
                    if (camera != null) {
                        camera.setDeviceName(name);
                    }
                }
                // When the screen reports an H.265 change and the stream is live, a start report
                // is sent and the view is reattached after 3 s.
                if (encodeHEVC) {
                    if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0) && isCameraReady && !isFirstLoad && !isHidden) {
                        CameraStatsUtils.report(camera, "start");
                        new Handler().postDelayed(() -> attachCameraView(), 3000L);
                    }
                }
                // A camera that is not ready gets a fresh loading state with autoPlayFlag off.
                if (!isCameraReady) {
                    autoPlayFlag = false;
                    waitForResultStop();
                    showProgress();
                    videoMonitor.setVisibility(View.VISIBLE);
                }
            } else if (requestCode == 2) {
                // Request 2: the view is reset and the returned resolution is applied to the
                // quality labels; isSpeaking restores the talk flag.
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
     * Resets the refresh counter and cancels the refresh timer and task; when both are already
     * null, a call only resets the counter.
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

    public final void stopRecordingThread() {
        try {
            // Exceptions from the SDK stop are caught and not rethrown.
            camera.TK_stopRecording(0);
        } catch (Exception e) {
            new StringBuilder().append("\u5f55\u50cf\u7ebf\u7a0b\u505c\u6b62\u51fa\u73b0\u5f02\u5e38[")
                    .append(e.getMessage()).append("]");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement ConnectStatusListener; otherwise this cast throws
        // ClassCastException during attach.
        connectListener = (ConnectStatusListener) context;
    }

    public final void releaseCamera() {
        // A running recording is stopped on the executor before the view is detached.
        if (isRecording) {
            cameraListener.execute(this::stopRecordingThread);
        }
        // Timers are released only when the video view exists.
        if (videoMonitor != null) {
            videoMonitor.TK_deattachCamera();
            releaseResources();
        }

    }

    public final void hideControlPanel() {
        setControlsState(false, false);
    }

    /**
     * Hides the control layout and stops the loading ring whatever the arguments are. isWaiting is
     * cleared only when both arguments are false and the camera is not ready, so
     * setControlsState(false, true) from the full-screen button leaves a pending wait in place.
     */
    public final void setControlsState(boolean show, boolean visible) {
        if (!visible && !isCameraReady && !show) {
            isWaiting = false;
        }
        controlLayout.setVisibility(View.GONE);
        stopProgress();
    }

    public final void startRecording(boolean withoutAudio) {
        if (camera != null) {
            // 24*60*60*1000 is 86,400,000 ms, one day. When withoutAudio is true and that recorder
            // fails to start, the else branch still tries TK_startRecordingForChannel.
            if (withoutAudio && camera.TK_startRecordingWithoutAudio(recordFilePath, true, 0, 24 * 60 * 60 * 1000L)) {
                // On success the old timer is cleared and a new clock is started, so the display
                // restarts from zero; the camera listener is removed and the thumbnail path is set
                // from the recording file.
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
     * Called on the cameraListener executor from stopRecording2. The SDK stop and the timer reset
     * come before the file-size check, and any exception is caught.
     */
    public final void stopRecording() {
        try {
            camera.TK_stopRecording(0);
            stopRecordTimers();
            // Keep the recording only if the file has any content
            if (FileSizeUtil.getFileSize(recordFilePath, 1) > 0.0) {
                // A kept file is registered with the media database, and a StopRecordEvent(true)
                // is posted, the event onReceiveBabyFragmentStopRecord handles. An empty file is
                // passed to j_2.l and the failure toast is shown.
                ToastUtil.showDefault(hostContext, hostContext.getResources().getString(R.string.toast_record_ok));
                MediaFileDBUtils.notifyVideoChanged(recordFilePath);
                EventBus.getDefault().post(new StopRecordEvent(true));
            } else {
                j_2.l(recordFilePath);
                ToastUtil.showDefault(hostContext, hostContext.getResources().getString(R.string.toast_record_fail));
            }
        } catch (Exception e) {
            new StringBuilder().append("\u5f55\u50cf\u7ebf\u7a0b\u505c\u6b62\u51fa\u73b0\u5f02\u5e38[")
                    .append(e.getMessage()).append("]");
        }
    }

    /**
     * Fence settings picked from the fence dialog: x2() is called on the dialog, then the fence
     * screen opens with the current fence values. The camera event is posted only when a camera
     * exists.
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
     * Captures the start time on the calling thread, then runs waitForResult on a new thread, so
     * the busy wait stays off the UI thread.
     */
    public final void runAsyncCheck(BooleanCallback callback) {
        final long start = System.currentTimeMillis();
        new Thread(() -> waitForResult(callback, start)).start();
    }

    /**
     * With retry false, the cached connectStatus decides: 1 reconnects, 0 shows offline, and
     * anything else does nothing. With retry true, the server is asked for the device status.
     * Without a camera, one is rebuilt from the saved device id.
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

            // getDeviceStatus is built with server index 3 and posts only the device id.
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
                                    ToastUtil.showDefault(hostContext, hostContext.getResources().getString(R.string.failed_to_get_data));
                                }
                                updateSleepView(ObveRaFragment.this);
                                return;
                            }

                            // is_success values 1 and 0 are both accepted. The message text
                            // "device online" decides between refreshing the live state and the
                            // sleep view, and the cached status is set to match.
                            if (1 == bean.getIs_success() || bean.getIs_success() == 0) {
                                if ("device online".equals(bean.getMsg())) {
                                    callRefreshStatus(ObveRaFragment.this);
                                    getCamera(ObveRaFragment.this).setConnectStatus(1);
                                } else {
                                    updateSleepView(ObveRaFragment.this);
                                    getCamera(ObveRaFragment.this).setConnectStatus(0);
                                }


                                // data is stored only when it parses to a number above 0; a
                                // non-numeric value throws here.
                                if (!TextUtils.isEmpty(bean.getData()) && Integer.parseInt(bean.getData()) > 0) {
                                    getCamera(ObveRaFragment.this).setStatusData(bean.getData());
                                }
                                if (!TextUtils.isEmpty(bean.getDatas())) {
                                    getCamera(ObveRaFragment.this).setExtraData(bean.getDatas());
                                }

                                // resetRecordTimer runs for both online and offline answers.
                                resetRecordTimer(ObveRaFragment.this);
                            }
                        }
                    });
        } else {
            // No camera yet: rebuild it from the device id saved earlier
            String deviceId = w_2.d("BabyProFragment").i("PRO_deviceId", "");
            // Uses the id saved by getCameraEventBus under "PRO_deviceId". Its database entity
            // must exist, or reading its fields throws.
            if (!TextUtils.isEmpty(deviceId)) {
                DeviceInfoEntity entity = DeviceDbUtils.getDevice(c0_2.a().getApplicationContext(), deviceId);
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
                // The rebuilt camera is given status(1). The recursive call with retry false then
                // takes the cached-status path, since camera is no longer null.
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
     * True when the session and channel 0 are connected and bindingCode2 holds a value; otherwise
     * shows the connect toast and returns false.
     */
    public final boolean isCameraPlayable() {
        if (camera == null || !camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0) || TextUtils.isEmpty(this.bindingCode2)) {
            ToastUtil.showDefault(hostContext, getString(R.string.camera_connet));
            return false;
        }
        return true;
    }

    /**
     * Full reconnect. Unlike reconnectCamera, pending commands are removed and the session is
     * disconnected and opened again with the account and password; channel 0, the show and the
     * view attachment then start anew.
     */
    public final void connectCamera(boolean withProgress) {
        if (withProgress) {
            showProgress();
        }
        babyStateLayout.setVisibility(View.GONE);
        liveLayout.setVisibility(View.VISIBLE);
        videoMonitor.setVisibility(View.VISIBLE);
        // connected true lets waitForResult keep polling; receiveIOCtrlMessage sets it back to
        // false.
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
            videoMonitor.TK_deattachCamera();
            videoMonitor.TK_attachCamera(camera, 0);
            captureButton2.setEnabled(true);
            sendCommand("CHECK_ONLINE");
        }
    }

    /**
     * which 0 opens the firmware update screen with the device version. which 1 checks the OTA
     * notes again for the owner when the firmware flag is "1" and a version suffix exists.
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

    @Override
    public void onDestroyView() {
        // Queued messages are removed first, so no delayed post reaches views that are being
        // destroyed.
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
        // bindingCode2 is emptied, so isCameraPlayable fails until it is set again; connected
        // false ends any running waitForResult loop.
        bindingCode2 = "";
        isActive = false;
        connected = false;
        autoPlayFlag = true;
        batteryLevel = 0;

        // DeviceVisibilityEvent(true) is posted before the camera teardown.
        EventBus.getDefault().post(new DeviceVisibilityEvent(true));

        // Teardown order: stop report, releaseCamera (recording and view), listener removal, both
        // audio directions and the echo canceller, then the show, the channel and the session.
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

        // Unregistering comes after every EventBus post above and before super.onDestroyView.
        EventBus.getDefault().unregister(this);

        super.onDestroyView();
    }

    /**
     * Starts live view after the device leaves sleep mode; camera must be non-null when the
     * fragment is not hidden. The loading ring shows only on the first load.
     */
    public final void startLiveView() {
        if (isFirstLoad) {
            showProgress();
        }
        isAudioEnabled = false;
        babyStateLayout.setVisibility(View.GONE);
        liveLayout.setVisibility(View.VISIBLE);
        videoMonitor.setVisibility(View.VISIBLE);
        // While hidden only the layouts switch; no listener, view or readiness change happens.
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
     * The event is sticky, so a camera posted before this fragment registered still arrives. The
     * device id is saved under "PRO_deviceId" so refreshDeviceStatus can rebuild the camera later.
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
    public boolean hiddenState;
    public boolean babySleepingFlag;
    public Activity activity;
    public TextView playbackSettingView;
    public CardView cardContainer;
    public ImageView audioButton;
    public FenceSettingDialogFragment noticeDialog;
    public boolean isFmPlaying;
    public LinearLayout contentLayout;
    public boolean isSuspended;
    public String[] musicArray;
    public boolean isVideoPending;
    public boolean isBabySleeping;
    public boolean isWaitingLoad;
    public ConstraintLayout clLoading;
    public String lastMessage;
    /**
     * 0 is the account with full rights: settings, the fence menu and sharing open only for 0. Any
     * other value applies the per-feature flags from parsePermissions and the camera's permission
     * strings.
     */
    public int permissionStatus;
    public int qualityLevel;
    /**
     * Checked together with permissionStatus. For a non-owner, a non-zero value blocks the voice
     * buttons, selects recording without audio, and travels to the playback screen as
     * babyVoicePermission.
     */
    public int audioChannels;
    public ImageView ivQuality;
    public ImageView coverImage;
    public TimerTask delayTask;
    /**
     * Set when the playback screen opens. While it is true, stopLive and onPause keep the stream
     * and w1 suspends it; onResume clears the flag and reconnects if the camera is not ready.
     */
    public boolean alarmOn;
    public String courseServiceName;
    /**
     * True while the live stream is attached. onHiddenChanged and w1 clear it; restoreVideoView
     * and startLiveView set it.
     */
    public boolean isCameraReady = true;
    public boolean active = true;
    public boolean autoPlay = true;
    public int fenceTime = 0;
    public int humidityThreshold = 0;
    /**
     * Cleared when the fragment is hidden and at the start of each marvellous load.
     */
    public final List<String> pendingCommands = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onHiddenChanged(boolean z) {
        this.hiddenState = z;
        if (z) {
            this.clLoading.setVisibility(8);
            // Hiding: auto-play is switched off, the drawer is closed, and the loading and refresh
            // timers stop before the camera is suspended.
            this.autoPlay = false;
            if (this.drawerLayout != null) {
                setDrawerOpen(false);
            }
            setControlsState(false, false);
            releaseResources();
            MyCamera camera = this.camera;
            if (camera != null) {
                // isCameraReady is cleared; the camera is reported suspended, and phone audio and
                // the video-data listener are stopped.
                this.isCameraReady = false;
                CameraStateReporter.report(camera, "suspend");
                this.camera.TK_stopSoundToPhone(0);
                this.camera.TK_unregisterVideoDataListeners(this.camera.videoDataListener);
                // A CameraConnectionEvent reports whether the session and channel 0 were still
                // connected at the time of hiding.
                if (this.camera.TK_isSessionConnected() && this.camera.TK_isChannelConnected(0)) {
                    yf.c_2.c().o(new CameraConnectionEvent("camera", this.camera, true));
                } else {
                    yf.c_2.c().o(new CameraConnectionEvent("camera", this.camera, false));
                }
                // Active talkback and recording are ended, and the player's talk state is reset.
                if (this.isSoundToDevice) {
                    setSpeakingToDevice(false);
                    this.camera.TK_stopSoundToDevice(0);
                    this.isSoundToDevice = false;
                    this.musicPlayer.setTalkState(false);
                }
                if (this.isRecording) {
                    stopRecording2();
                }
                // Except on the first load, a stream that had delivered video or was still loading
                // is handed to resumeStream after isSuspended is set.
                if (!this.isFirstLoad && (this.isVideoPending || this.isWaitingLoad)) {
                    this.isSuspended = true;
                    resumeStream();
                }
                if (this.frameAnimation != null) {
                    this.frameAnimation.stop();
                    this.frameAnimation = null;
                }
                // Pending commands are dropped after the frame animation is stopped and released.
                this.pendingCommands.clear();
            }
            this.ivVideoRecord.setEnabled(false);
            this.audioButton.setEnabled(false);
            FragmentActivity context = this.hostContext;
            if (context != null) {
                // The cover image takes the live view's aspect height and replaces the detached
                // video.
                AspectRatioUtils.setAspectHeight(context, this.coverImage);
            }
            this.coverImage.setVisibility(0);
            this.videoMonitor.TK_deattachCamera();
        } else {
            // Showing: isSuspended is cleared, the watch-time permission is checked, the listeners
            // are registered again and CHECK_ONLINE asks for fresh state. 500 ms later,
            // checkOnline decides between leaving the screen and restoring the video.
            this.isSuspended = false;
            WatchTimeUtils.instance.checkPermissionJson(this.deviceModel, bool -> onStatusCallback(bool));
            MyCamera camera = this.camera;
            if (camera != null) {
                camera.TK_registerIOTCListener(camera.iotcListener);
                this.camera.TK_registerVideoDataListeners(this.camera.videoDataListener);
                this.camera.TK_registerFrameInfoListener(this.frameInfoListener);
            }
            sendCommand("CHECK_ONLINE");
            new Handler().postDelayed(() -> checkOnline(), 500L);
            scheduleOnlineCheck();
        }
        // super runs after both branches.
        super.onHiddenChanged(z);
    }

    public final void loadMarvellous() {
        // Clears pending commands, then either refreshes from local data when humidityThreshold is
        // 1 or loads the first five marvellous moments from the server; camera must be non-null
        // for the URL.
        this.pendingCommands.clear();
        if (this.humidityThreshold == 1) {
            refreshMarvellous(true);
        } else {
            String url = UrlBuilder.build("event/marvellous/v2/getMarvellousInfo", RequestParamBuilder.buildPagedDeviceUserParams(this.camera.getDeviceId(), "1", "5", this.deviceIdForLog), 0);

            // The URL is built before this check; without a context no request is sent.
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
                    // 500713 goes to login. 1 with an empty list shows the empty state and clears
                    // the image. Other codes and failures show the empty state.
                    if (500713 == babyMarvellousBean.getIs_success()) {
                        Router.jumpToLogin(ObveRaFragment.this.hostContext, true, true);
                    } else if (babyMarvellousBean.getIs_success() == 1) {
                        if (babyMarvellousBean.getData().getData().isEmpty()) {
                            showEmptyMarvellous(ObveRaFragment.this, true);
                            ImageView convert = getMarvellousView(ObveRaFragment.this);
                            convert.setImageDrawable(null);
                        } else {
                            // At most five entries are used. remaining counts the entries that
                            // have images and each decrypt callback decrements it; for three such
                            // entries the values go 2, 1, 0.
                            int min = Math.min(babyMarvellousBean.getData().getData().size(), 5);
                            AtomicInteger remaining = new AtomicInteger();
                            for (int i = 0; i < min; i++) {
                                if (babyMarvellousBean.getData().getData().get(i).getInfo().size() > 0) {
                                    remaining.incrementAndGet();
                                }
                            }
                            for (int i = 0; i < min; i++) {
                                List<BabyMarvellousBean.DataBeanX.DataBean.InfoBean> info = babyMarvellousBean.getData().getData().get(i).getInfo();
                                if (info.size() > 0) {
                                    // The last info item of each entry supplies the thumbnail and
                                    // its secret name.
                                    String thumbnail = info.get(info.size() - 1).getThumbnail();
                                    String secretName = info.get(info.size() - 1).getSecretName();
                                    // Only the last callback to arrive passes true.
                                    SimFileUtils.setImageDecrypt(ObveRaFragment.this.hostContext, AppConstants.IMAGE_DIR, getCamera(ObveRaFragment.this).getDeviceId(), thumbnail, secretName, path -> onMarvellousImage(remaining.decrementAndGet() == 0, path));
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
     * Tears down the live session unless something else still needs it. isExiting is stored first,
     * even when the method returns early, so onResume can refresh the device status.
     */
    public final void stopLive(boolean z) {
        this.clLoading.setVisibility(8);
        this.isExiting = z;
        // A missing camera, a sleeping device, a stopped state, the FM screen or the playback
        // screen each keeps the session open.
        if (this.camera == null || this.isBabySleeping || this.isStopped || this.isFmPlaying || this.alarmOn) {
            return;
        }
        // Order: the stream is paused, the talk flag and icon are cleared, the stop is reported,
        // the recording and view are released, the listeners removed and the audio stopped; then
        // the show, channel and session are closed and the connect state is set to 0.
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
     * Lite mode hides the control area with 4 (INVISIBLE, which keeps its space) and the cards and
     * extra buttons with 8 (GONE). It then rebuilds contentLayout with only the capture, speak and
     * quality views.
     */
    public final void applyLandscapeLayout() {
        boolean liteMode = LiteModeConfig.INSTANCE.isLiteMode();
        this.controlsLayout.setVisibility(liteMode ? 4 : 0);
        this.cardContainer.setVisibility(liteMode ? 8 : 0);
        this.recordButton.setVisibility(liteMode ? 8 : 0);
        this.audioButton.setVisibility(liteMode ? 8 : 0);
        this.captureButton.setVisibility(liteMode ? 8 : 0);
        this.ivVideoRecord.setVisibility(liteMode ? 8 : 0);
        // addView throws IllegalStateException for a view that still has a parent, so these three
        // views must either be children of contentLayout, removed just before, or have no parent.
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
        // batteryLevel resets on every layout change. The panel is hidden through runOnUiThread,
        // which runs at once on the main thread and posts from any other thread.
        this.batteryLevel = 0;
        this.activity.runOnUiThread(() -> hideControlPanel());
    }

    @Override
    public void onNoMoreRemind(androidx.fragment.app.c_2 dialogFragment) {
        // x2() is called on the dialog. The BABYPRO preference becomes false, which the
        // fence-check message reads before offering the fence dialog again.
        dialogFragment.x2();
        this.autoRotate = false;
        SpUtils.put(this.hostContext, "BABYPRO", Boolean.FALSE);
    }

    public final void showNoticeDialog(String str, String str2, String str3, String str4) {
        // Shown at most once per fragment: an existing noticeDialog blocks a new one, as does a
        // failed a_2.b check. hasUpdate is cleared after the dialog is shown.
        if (!com.blankj.utilcode.util.a_2.b(this.hostContext) || this.noticeDialog != null) {
            return;
        }
        this.noticeDialog = FenceSettingDialogFragment.newInstance(str, str2, str3, str4, this);
        this.noticeDialog.G2(false);
        this.noticeDialog.Q2(getParentFragmentManager(), "noticeDialog");
        this.hasUpdate = false;
    }

    @Override
    public void onPauseLive() {
        stopLive(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The watch-time timer is stopped and the cards are enabled again, undoing the
        // setCardEnabled(false) calls made by the card clicks.
        WatchTimeUtils.instance.stopTimer();
        setCardEnabled(true);
        releaseResources();
        // The stream is resumed only when it had loaded or was loading and no other state holds
        // it: not the first load, not suspended, sleeping, full screen, stopped or in playback.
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
        // Full-screen button: when a drawer exists, the drawer is closed and the icon reset.
        // setControlsState(false, true) hides the controls but keeps a pending wait, and a camera
        // that is not ready is restored after entering full screen.
        if (id == R.id.full_screen) {
            if (this.drawerLayout != null) {
                this.ivQuality.setImageResource(R.drawable.babypro_menu_unselect);
                this.isFullScreen = true;
                setDrawerOpen(false);
            }
            setControlsState(false, true);
            if (this.camera != null) {
                enterFullScreen();
                if (!this.isCameraReady) {
                    restoreVideoView();
                    scheduleOnlineCheck();
                    this.videoMonitor.setVisibility(0);
                }
            }
        } else if (id == R.id.float_window || id == R.id.full_float_window) {
            // Without the overlay permission, a dialog explains it, and confirming launches the
            // system overlay settings through intentLauncher, which getContentView registered only
            // in this case; the result reloads through onSettingsResult.
            if (!Settings.canDrawOverlays(this.activity)) {
                CommonDialog.getOrCreate(this.activity).setTitleAndColor(getResources().getString(R.string.float_window_permission), getResources().getColor(R.color.basis_black, null)).setContentAndColor(getResources().getString(R.string.float_window_permission_tips), getResources().getColor(R.color.basis_black, null)).setCancelText(w0(R.string.Cancel)).setConfirmTextAndColor(w0(R.string.dialog_permission_confirm), getResources().getColor(R.color.growth_tips_color, null)).setListener(new DialogButtonListener() {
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
                // Returns only when the channel, the session and the binding code are all missing;
                // any one of them present lets the quality menu open.
                if (!camera.TK_isChannelConnected(0) && !this.camera.TK_isSessionConnected() && TextUtils.isEmpty(this.bindingCode)) {
                    return;
                }
                if (this.isRecording) {
                    Context context = this.hostContext;
                    ToastUtil.showTop(context, context.getResources().getString(R.string.live_view_record_resolution_block));
                    return;
                }
                Activity activity = this.activity;
                // A finishing activity does nothing. Otherwise the quality menu toggles, and a
                // choice goes to changeResolution.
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
                // captureType is set before the storage request, so the permission result knows
                // which action to run.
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
            if (ClickUtils.isFastClickSlow(this.cardContainer, true)) {
                return;
            }
            if (this.camera != null) {
                this.autoPlay = false;
                setCardEnabled(false);
                Bundle bundle = new Bundle();
                bundle.putString("deviceId", this.camera.getDeviceId());
                bundle.putInt("deviceType", 5);
                ActivityNavigator.startActivity(this.activity, SleepReportActivity.class, bundle);
            }
        } else if (id == R.id.card_fm) {
            if (this.fenceTime == 1) {
                ToastUtil.showDefault(this.hostContext, getResources().getString(R.string.share_accout_no_permission));
            } else if (this.isBabySleeping) {
                ToastUtil.showTop(this.hostContext, w0(R.string.baby_sleeping));
            } else if (ClickUtils.isFastClickSlow(this.cardContainer, true)) {
            } else {
                Camera camera5 = this.camera;
                if (camera5 == null || !camera5.TK_isSessionConnected() || !this.camera.TK_isChannelConnected(0) || this.tutkInfo == null) {
                    ToastUtil.showTop(this.hostContext, w0(R.string.camera_connet));
                    return;
                }
                setCardEnabled(false);
                yf.c_2.c().o(new CameraEvent2("camera", this.camera));
                u1.a_2.c().a("/baby_pro/BabyProNurseryRhymesTimeActivity").withString("baby_Speak", this.babySpeak).withInt("permissionStatus", this.permissionStatus).withString("deviceId", this.camera.getDeviceId()).withString("cur_music", this.currentMusicName).withStringArrayList("musicList", this.musicList).navigation();
                this.isFmPlaying = true;
                this.autoPlay = false;
            }
        } else if (id == R.id.btn_menu_reset) {
            if (this.hostContext == null) {
                return;
            }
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
            this.alarmOn = true;
            Bundle bundle2 = new Bundle();
            bundle2.putInt("babyVoicePermission", this.audioChannels);
            bundle2.putInt("permissionStatus", this.permissionStatus);
            bundle2.putString("settings", this.deviceModel);
            bundle2.putString("deviceId", this.camera.getDeviceId());
            bundle2.putString("tutkId", this.camera.getTutkId());
            bundle2.putString("password", this.camera.getPassword());
            ActivityNavigator.startActivity(this.hostContext, BabyProPlayBackActivity.class, bundle2);
        } else if (id == R.id.videoScale) {
            if (QualityDialog.getInstance(this.hostContext).isShowing()) {
                QualityDialog.getInstance(this.hostContext).dismiss();
            }
            QualityDialog.getInstance(this.hostContext).setSelected(MMKV.defaultMMKV().decodeInt("VideoScale", 0), "").setOnItemSelected(i -> applyVideoScale(i)).showOptions(this.musicArray[0], this.musicArray[1], "");
        }
    }

    public static List<BabyTutkInfoBean> babyInfoList = Collections.synchronizedList(new ArrayList<>());
    public boolean liveVideoAttached;
    public BabyTutkInfoBean tutkInfo;
    public String curPlayId, curAlbum;
    public String bindingCode = "";
    public boolean connected = true;
    public int receiveCode;

    public TextView noPictureText;
    public ImageView controlIcon, sdCardIconView, bottomLayout2, firmwareTipsIconView;
    public View permissionMask;
    public ButtonM liveButton;

    public String musicState, currentMusicName, babySpeak, cameraSetting, deviceBrand, volume, sdCardStatus, lightStatus, rtspAddr, ipAddr, babyVersion, currentFm;

    public final int[] resolutionOptions = {
            R.string.baby_monitor_resolution_2k,
            R.string.baby_monitor_resolution_1080,
            R.string.baby_monitor_resolution_360,
    };

    public String checkOnlinePayload;

    public ConnectStatusListener connectStatusListener;
    public boolean isPlaying = false;

    //声音列表
    public ArrayList<String> musicList = new ArrayList<>();
    public String firmware, firmwareUrl;
    public boolean lullabyListLoaded, firmwareDismissed;

    public final BackgroundImageHelper deviceStateHolder = new BackgroundImageHelper();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullScreen();
        } else {
            backFromFullVideo();
        }
    }

    @yf.l_2(threadMode = ThreadMode.MAIN, sticky = true)
    public void onReceiveBabyFragmentStopRecord(StopRecordEvent event) {
        if (event.stop) {
            stopRecordTimers();
            isRecording = false;
        }
    }

    @yf.l_2(threadMode = ThreadMode.MAIN, sticky = true)
    public void onSwitchResolution(ResolutionEvent event) {
        switch (event.resolution) {
            case 640:
                liveButton.setText(resolutionOptions[0]);
                break;
            case 1280:
                liveButton.setText(resolutionOptions[1]);
                break;
            case 1920:
                liveButton.setText(resolutionOptions[2]);
                break;
            default:
                break;
        }
        yf.c_2.c().s(event);
    }

    public final void setNoPictureVisible(boolean visible) {
        if (visible) {
            noPictureText.setVisibility(View.VISIBLE);
            controlIcon.setVisibility(View.VISIBLE);
        } else {
            noPictureText.setVisibility(View.GONE);
            controlIcon.setVisibility(View.GONE);
        }
    }

    @yf.l_2(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveIOCtrlMessage(IoCtrlEvent event) {
        stopStream();
        if (event == null) {
            return;
        }
        bindingCode = event.getMessage();

        Gson gson = new Gson();
        if (!TextUtils.isEmpty(bindingCode)) {
            if (!isCameraReady && isConnecting) {
                CameraStatsUtils.sendCommand(camera, "suspend");
            }

            connected = false;

            tutkInfo = gson.fromJson(bindingCode, BabyTutkInfoBean.class);
            if (tutkInfo != null && camera != null) {
                if ("CHECK_ONLINE".equals(tutkInfo.getREQUEST_CMD()) && !isHidden) {
                    checkOnlinePayload = bindingCode;
                    CameraStatsUtils.sendCommand(camera, "start");
                }

                if (tutkInfo.getYSGN() != null) {
                    if ("1".equals(tutkInfo.getYSGN())) {
                        showSleepingState();
                    } else {
                        isBabySleeping = false;
                        if (musicPlayer != null) {
                            musicPlayer.setIsSleeping(false);
                        }
                    }
                    yf.c_2.c().o(new RefreshEvent("isSleeping", tutkInfo.getYSGN()));
                }

                if (tutkInfo.getSNAPSHOT() != null) {
                    babyFace = tutkInfo.getSNAPSHOT();
                }

                if (tutkInfo.getSPEAKER() != null) {
                    babySpeak = tutkInfo.getSPEAKER();
                    if ("1".equals(babySpeak)) {
                        if (isPlaying) {
                            isPlaying = false;
                            if (hostContext != null) {
                                ToastUtil.showTop(hostContext, hostContext.getResources().getString(R.string.baby_voice_music_tips));
                            }
                        }
                    }
                }
                if (tutkInfo.getBLOCK() != null) {
                    babyBlock = tutkInfo.getBLOCK();
                }
                if (tutkInfo.getFENCE() != null) {
                    fence = tutkInfo.getFENCE();
                    if (fence.equals("0")) {
                        uiHandler.sendEmptyMessage(5);
                    }
                }
                if (tutkInfo.getDANGER() != null) {
                    danger = tutkInfo.getDANGER();
                }
                if (tutkInfo.getAPPEASE() != null) {
                    appease = tutkInfo.getAPPEASE();
                }
                if (tutkInfo.getBREATHING_LED() != null) {
                    breathingLed = tutkInfo.getBREATHING_LED();
                }
                if (tutkInfo.getBaby_MUSIC_APPEASING() != null) {
                    musicAppeasing = tutkInfo.getBaby_MUSIC_APPEASING();
                }
                if (tutkInfo.getCUR_MUSIC() != null) {
                    currentMusicName = tutkInfo.getCUR_MUSIC();
                }
                if (tutkInfo.getCRY_DETECT_SENSE() != null) {
                    cryDetectSense = tutkInfo.getCRY_DETECT_SENSE();
                }
                //分辨率
                if (tutkInfo.getRES() != null) {
                    resolution = tutkInfo.getRES();
                    applyResolution(resolution);
                }
                if (tutkInfo.getFH() != null) {
                    frameHeight = tutkInfo.getFH();
                }
                if (tutkInfo.getFC() != null) {
                    flipCenter = tutkInfo.getFC();
                }
                if (tutkInfo.getFV() != null) {
                    frameVersion = tutkInfo.getFV();
                }
                if (tutkInfo.getAUDIO() != null) {
                    audio = tutkInfo.getAUDIO();
                }
                //画面亮度
                if (tutkInfo.getLUMI() != null) {
                    luminance = tutkInfo.getLUMI();
                }
                //画面对比
                if (tutkInfo.getCONT() != null) {
                    contrast = tutkInfo.getCONT();
                }
                //画面饱和
                if (tutkInfo.getSATU() != null) {
                    saturation = tutkInfo.getSATU();
                }
                if (tutkInfo.getTEMPERATURE() != null && tutkInfo.getTEMPERATURE_UNIT() != null) {
                    temperature = tutkInfo.getTEMPERATURE();
                    tempUnit = tutkInfo.getTEMPERATURE_UNIT();
                }
                if (tutkInfo.getHUMIDITY() != null) {
                    humidity = tutkInfo.getHUMIDITY();
                }

                if (tutkInfo.getSTART_TIME() != null) {
                    utimeStart = tutkInfo.getSTART_TIME();
                }
                if (tutkInfo.getEND_TIME() != null) {
                    utimeEnd = tutkInfo.getEND_TIME();
                }

                if (tutkInfo.getDANGER_DISPLAY() != null) {
                    dangerDisabled = tutkInfo.getDANGER_DISPLAY();
                }
                if (tutkInfo.getFENCE_DISPLAY() != null) {
                    disFence = tutkInfo.getFENCE_DISPLAY();
                }
                if (tutkInfo.getFENCE_ACTIVITY() != null) {
                    setFence = tutkInfo.getFENCE_ACTIVITY();
                }
                if (tutkInfo.getFENCEDET_TIME() != null) {
                    cameraSetting = tutkInfo.getFENCEDET_TIME();
                }
                if (tutkInfo.getFENCEDET_SENSE() != null) {
                    deviceBrand = tutkInfo.getFENCEDET_SENSE();
                }
                if (tutkInfo.getDANGER_ACTIVITY() != null) {
                    dangerActivity = tutkInfo.getDANGER_ACTIVITY();
                }
                if (tutkInfo.getSLEEP_TRACKING() != null) {
                    sleepTracking = tutkInfo.getSLEEP_TRACKING();
                }
                if (tutkInfo.getAIBOX() != null) {
                    aiBox = tutkInfo.getAIBOX();
                }
                if (tutkInfo.getDISABLE_NOTIFY() != null) {
                    disableNotify = tutkInfo.getDISABLE_NOTIFY();
                }
                if (tutkInfo.getCAMERA_MODEL() != null) {
                    cameraModel = tutkInfo.getCAMERA_MODEL();
                }
                if (tutkInfo.getILD() != null) {
                    ildState = tutkInfo.getILD();
                }
                //版本信息
                if (tutkInfo.getVER() != null) {
                    babyVersion = tutkInfo.getVER();
                    if (babyVersion.contains("/")) {
                        firmwareUrl = babyVersion.substring(babyVersion.indexOf("/") + 1);
                    }
                    if (TextUtils.isEmpty(SpUtils.getString(hostContext, tutkInfo.getDEVID())) && !TextUtils.isEmpty(babyVersion)) {
                        showSelectDialog(babyVersion, tutkInfo.getDEVID());
                    }
                }
                //beta
                if (tutkInfo.getBETA() != null) {
                    beta = tutkInfo.getBETA();
                }
                //是否有固件需要更新
                if (tutkInfo.getFIRMWARE() != null) {
                    firmware = tutkInfo.getFIRMWARE();
                    if ("1".equals(firmware) && permissionStatus == 0) {
                        firmwareTipsIconView.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(firmwareUrl)) {
                            checkOtaContent(firmwareUrl);
                        }
                    } else {
                        firmwareTipsIconView.setVisibility(View.GONE);
                        if (!firmwareDismissed) {
                            checkFirmwareUpdate();
                        }
                    }
                }
                if ("CHECK_UPDATE".equals(tutkInfo.getREQUEST_CMD())) {
                    firmware = tutkInfo.getFIRMWARE();
                    if ("1".equals(firmware) && permissionStatus == 0) {
                        firmwareTipsIconView.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(firmwareUrl)) {
                            checkOtaContent(firmwareUrl);
                        }
                    }
                }
                if ("SET_SLEEP_MODE".equals(tutkInfo.getREQUEST_CMD())) {
                    if (tutkInfo.getYSGN() != null) {
                        if ("1".equals(tutkInfo.getYSGN())) {
                            showSleepingState();
                        } else {
                            startLiveView();
                        }
                    }
                }
                babyInfoList.add(tutkInfo);
                if (tutkInfo.getMusicState() != null) {
                    musicState = tutkInfo.getMusicState();
                    if ("1".equals(musicState)) {
                        if (!TextUtils.isEmpty(tutkInfo.getDEVID())) {
                            if (camera.getDeviceUid().equals(tutkInfo.getDEVID())) {
                                updatePlayingStatus();
                            }
                        } else {
                            updatePlayingStatus();
                        }
                    } else {
                        musicPlayer.setPlaying(false);
                        fmButtonLayout.setVisibility(View.GONE);
                        deviceStateHolder.stop();
                        currentFm = "";
                        if (currentMusicView != null) {
                            setViewWidth(currentMusicView, R.dimen.dp_120);
                            currentMusicView.setText(getString(R.string.baby_FM_tips));
                        }
                    }
                }

                if ("SET_LULLABY_PLAY".equals(tutkInfo.getREQUEST_CMD()) || "GET_LULLABY_LIST".equals(tutkInfo.getREQUEST_CMD())) {
                    if (musicList != null) {
                        if (!musicList.isEmpty()) {
                            musicList.clear();
                        }
                    }

                    if (!TextUtils.isEmpty(tutkInfo.getMusic0())) {
                        musicList.add(tutkInfo.getMusic0());
                    }
                    if (!TextUtils.isEmpty(tutkInfo.getMusic1())) {
                        musicList.add(tutkInfo.getMusic1());
                    }
                    if (!TextUtils.isEmpty(tutkInfo.getMusic2())) {
                        musicList.add(tutkInfo.getMusic2());
                    }
                    if (!TextUtils.isEmpty(tutkInfo.getMusic3())) {
                        musicList.add(tutkInfo.getMusic3());
                    }
                    if (!TextUtils.isEmpty(tutkInfo.getMusic4())) {
                        musicList.add(tutkInfo.getMusic4());
                    }
                    if (!TextUtils.isEmpty(tutkInfo.getMusic5())) {
                        musicList.add(tutkInfo.getMusic5());
                    }
                    if (tutkInfo.getCUR_MUSIC() != null) {
                        currentMusicName = tutkInfo.getCUR_MUSIC();
                    }
                    if (tutkInfo.getCUR_ALBUM() != null) {
                        curAlbum = tutkInfo.getCUR_ALBUM();
                    }
                    if (tutkInfo.getCUR_PLAYID() != null) {
                        curPlayId = tutkInfo.getCUR_PLAYID();
                    }
                    if (!TextUtils.isEmpty(musicPlayer.getCurMusic()) && currentMusicName != null) {
                        for (int j = 0; j < musicList.size(); j++) {
                            if (currentMusicName.equals(musicList.get(j))) {
                                musicPlayer.setCurMusic(j);
                            }
                        }
                    }
                    if (!lullabyListLoaded) {
                        lullabyListLoaded = true;
                        setupMusicPlayer();
                    }
                }

                if (tutkInfo.getVolume() != null) {
                    volume = tutkInfo.getVolume();
                    if (musicPlayer != null) {
                        musicPlayer.setCurVolume(Integer.parseInt(volume));
                    }
                }
                if (tutkInfo.getCRY_APPEASE() != null) {
                    cryAppease = tutkInfo.getCRY_APPEASE();
                }
                if (tutkInfo.getRECORDTIME() != null) {
                    recordTime = tutkInfo.getRECORDTIME();
                }
                if (tutkInfo.getIP_ADDR() != null) {
                    ipAddr = tutkInfo.getIP_ADDR();
                }
                if (tutkInfo.getRTSP_ADDR() != null) {
                    rtspAddr = tutkInfo.getRTSP_ADDR();
                }

                if (tutkInfo.getSET_ENCODE_H265() != null) {
                    encodeH265 = tutkInfo.getSET_ENCODE_H265().equals("1");
                }

                if (tutkInfo.getWIFI_SIGNAL() != null) {
                    wifiSignal = tutkInfo.getWIFI_SIGNAL();
                }
                if (tutkInfo.getWIFI_SSID() != null) {
                    wifiSsid = tutkInfo.getWIFI_SSID();
                }
                if (tutkInfo.getSD_STATE() != null) {
                    sdCardStatus = tutkInfo.getSD_STATE();
                    yf.c_2.c().o(new RefreshEvent("sd_state", sdCardStatus));
                    if ("1".equals(sdCardStatus) || "2".equals(sdCardStatus)) {
                        sdCardIconView.setVisibility(View.VISIBLE);
                        permissionMask.setVisibility(View.VISIBLE);
                        if (permissionStatus != 0) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) permissionMask.getLayoutParams();
                            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.dp_20);
                            permissionMask.setLayoutParams(layoutParams);
                        } else {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
                            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_20);
                            nameView.setLayoutParams(layoutParams);
                        }
                    } else {
                        sdCardIconView.setVisibility(View.GONE);
                        if (permissionStatus != 0) {
                            permissionMask.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) permissionMask.getLayoutParams();
                            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.dp_45);
                            permissionMask.setLayoutParams(layoutParams);
                        } else {
                            permissionMask.setVisibility(View.GONE);
                        }
                    }
                }
                if (tutkInfo.getMAC_ADDR() != null) {
                    lightStatus = tutkInfo.getMAC_ADDR();
                }
                if ("TUTK_DBGINFO".equals(tutkInfo.getREQUEST_CMD())) {
                    String frameSendResult = tutkInfo.getFrameSendResult();
                    String bufUsageRate = tutkInfo.getBufUsageRate();
                    if (!TextUtils.isEmpty(frameSendResult) && !TextUtils.isEmpty(bufUsageRate)) {
                        if (hostContext != null) {
                            ToastUtil.showLongCenter(hostContext, "[" + bufUsageRate + "," + frameSendResult + "]");
                        }
                    }
                }
                if (!TextUtils.isEmpty(tutkInfo.getNOTIFY_TIME())) {
                    notifyTime = tutkInfo.getNOTIFY_TIME();
                }

                if (currentMusicName != null && musicState != null) {
                    if ("GET_LULLABY_LIST".equals(tutkInfo.getREQUEST_CMD())) {
                        yf.c_2.c().o(new LullabyMusicEvent(musicState, currentMusicName));
                    }
                }

                if (tutkInfo.getFM_MODE() != null) {
                    deviceStateHolder.setFmMode(tutkInfo.getFM_MODE());
                }
                if (tutkInfo.getEND_PLAYTIME() != null) {
                    deviceStateHolder.setEndPlayTime(tutkInfo.getEND_PLAYTIME());
                }
            }
        }

        yf.c_2.c().s(event);
    }

    //视频播放
    @yf.l_2(threadMode = ThreadMode.MAIN)
    public void receiveLiveVideo(LiveVideoEvent heart) {
        if (heart.isLive() && !liveVideoAttached) {
            //连接成功，开始传输数据
            videoMonitor.TK_attachCamera(camera, 0);
            liveVideoAttached = true;
            setControlsState(false, false);
        }
        yf.c_2.c().s(heart);
    }

    //传值
    @yf.l_2(threadMode = ThreadMode.MAIN, sticky = true)
    public void receivePushMsgCameraObject(CameraObjectEvent event) {
        if (event.getType().equals("camera")) {
            camera = (MyCamera) event.getObject();
            if (camera != null) {
                cameraUid = camera.getCameraUid();
                camera.setCameraCallback(this);
                if (!connectedOnce) {
                    if (hostContext != null) {
                        if (contentLayout == null) {
                            if (rootView != null) {
                                AspectRatioUtils.setAspectHeight(hostContext, liveLayout);
                                AspectRatioUtils.setAspectHeight(hostContext, bottomLayout2);
                            }
                        } else {
                            AspectRatioUtils.setAspectHeight(hostContext, liveLayout);
                            AspectRatioUtils.setAspectHeight(hostContext, bottomLayout2);
                        }
                    }
                    refreshDeviceStatus(true);
                }
                cameraBound = true;
                camera.TK_registerIOTCListener(camera.iotcListener);
                camera.TK_registerVideoDataListeners(camera.videoDataListener);
                camera.TK_registerFrameInfoListener(frameInfoListener);
            }
        }
        yf.c_2.c().s(event);
    }

    @yf.l_2(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveTutkConnectMessage(TutkConnectEvent event) {

        receiveCode = event.getStatus();
        try {
            if (hostContext != null) {
                DeviceInfoEntity deviceInfoEntity = DeviceDbUtils.getDevice(hostContext, camera.getDeviceUid());
                deviceInfoEntity.deviceId = camera.getDeviceUid();
                deviceInfoEntity.connectionStatue = receiveCode;
                DeviceDbUtils.saveOrUpdate(hostContext, deviceInfoEntity);
            }
        } catch (Exception e) {
            new StringBuilder()
                    .append("获取设备ID出现了异常[")
                    .append(e.getMessage())
                    .append("]");
        }
        if (connectStatusListener != null) {
            connectStatusListener.onStatusChanged(receiveCode);
        }
        //摄像头断开或连接失败
        if (3 == receiveCode) {
            connected = false;
            stopStream();
            showOffline();
        } else if (8 == receiveCode
                || 11 == receiveCode
                || 6 == receiveCode
                || receiveCode < 0) {
            Message msg = new Message();
            msg.what = 9;
            Bundle bundle = new Bundle();
            bundle.putString("message", "连接超时，正在尝试重连");
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
        }
    }

    @yf.l_2(threadMode = ThreadMode.MAIN)
    public void receiveVideo(VideoDataEvent event) {
        if (event.isReceived()) {
            yf.c_2.c().o(new LiveVideoEvent(true));
        }
        if (liveVideoAttached) {
            yf.c_2.c().s(event);
        }
    }

    @yf.l_2(threadMode = ThreadMode.MAIN)
    public void refreshMessageEvent(BabyRefreshEvent heart) {
        if (heart.refresh) {
            if (camera != null && camera.getDeviceUid() != null) {
                loadMarvellous();
            }
        }
    }

    @yf.l_2(sticky = true, threadMode = ThreadMode.MAIN)
    public void renameDeviceMessage(DeviceRenameEvent event) {
        if (camera != null) {
            camera.setName(event.getName());
            if (hostContext != null) {
                nameView.setText(camera != null ? camera.getName() : hostContext.getString(R.string.baby_monitor_pro));
                fullTitleView.setText(camera != null ? camera.getName() : hostContext.getString(R.string.baby_monitor));
            }
            nameView.setSingleLine(true);
            nameView.setSelected(true);
        }
    }
    public String userUid = "";
    public boolean cameraBound;
    public AnimationDrawable frameAnimation;
    public boolean isCameraBound;
    public boolean isExiting;
    public boolean isMuted = true;
    public String phone;
    public boolean dragged;
    public int audioSampleRate;
    public String[] scaleOptions;
    public ImageView coverImageView;
    public TextView bottomBar, temperatureText;
    public final List<String> snapshotPaths = Collections.synchronizedList(new ArrayList<>());


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setEncodeH265MessageEvent(EncodeChangedEvent encodeChangedEvent) {
        if (encodeChangedEvent.isChanged()) {
            if (this.camera != null && this.camera.TK_isSessionConnected() && this.camera.TK_isChannelConnected(0) && isCameraReady && !this.isFirstLoad) {
                scheduleOnlineCheck();
                this.camera.TK_unregisterVideoDataListeners(this.camera.j1);
                videoMonitor.TK_deattachCamera();
                releaseResources();
                CameraStatsUtils.report(this.camera, "suspend");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.camera != null) {
            if (this.isFirstLoad) {
                this.camera.TK_stopSoundToPhone(0);
            }
            if (videoMonitor != null && isCameraReady && !isMuted) {
                this.camera.TK_startSoundToPhone(0, !(this.audioSampleRate != 0 && this.audioChannels != 0));
            }
            if (isExiting) {
                isExiting = false;
                refreshDeviceStatus(cameraBound);
            }
        }
        if (!J0()) {
            restoreVideoView();
            scheduleOnlineCheck();
            videoMonitor.setVisibility(View.VISIBLE);
        }
        isStopped = false;
        isFmPlaying = false;
        dragged = false;
        updateVoiceIcon(isMuted);
        setSpeakingToDevice(isSoundToDevice);
        loadThumbnail();
        sendCommand("CHECK_ONLINE");

        new Handler().postDelayed(() -> clearBabySleepingFlag(), 1500L);
        if (alarmOn) {
            alarmOn = false;
            if (!isCameraReady) {
                autoPlay = false;
                checkOnline();
                scheduleOnlineCheck();
                videoMonitor.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onNegative(DialogFragment dialogFragment, int i) {
        dialogFragment.w2();
        if (i == 0 && !TextUtils.isEmpty(this.babyVersion) && this.babyVersion.contains("/")) {
            String babyVersion2 = this.babyVersion;
            saveBabyVersion(babyVersion2.substring(babyVersion2.indexOf("/") + 1));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!(this.camera == null || this.camera.z0() == null)) {
            loadMarvellous();
            String savedDate = SpUtils.getString(hostContext, this.camera.z0());
            if (!TextUtils.isEmpty(savedDate) && !TextUtils.equals(savedDate, DateTimeHelper.getTodayDate())) {
                SpUtils.putString(hostContext, this.camera.z0(), "");
            }
        }

    }

    public final void setViewWidth(TextView textView, int width) {
        if (textView != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
            params.width = q0().getDimensionPixelSize(width);
            textView.setLayoutParams(params);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getContentView() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        this.activity = getActivity();
        if (!Settings.canDrawOverlays(this.activity)) {
            this.intentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), ObveRaFragment.this::onSettingsResult);
        } else {
            registerFloatWindowReceiver();
        }


        this.cameraListener = new TaskExecutor(2, 3, 10000L);

        if (null == rootView) {
            rootView = LayoutInflater.from(hostContext).inflate(R.layout.babypro_fragment_device_unfullscreen, null);
        }

        scaleOptions = new String[]{q0().getString(R.string.baby_fullscreen_scale), "16:9"};
        bindViews2();
        bindViews();

        clLoading = rootView.findViewById(R.id.autoReload);
        clLoading.setOnClickListener(ObveRaFragment::ignoreClick);
        userUid = SpUtils.getString(hostContext, "USERUID");
        phone = SpUtils.getString(hostContext, "PHONE");
        scheduleOnlineCheck();
        AspectRatioUtils.setAspectHeight(hostContext, liveLayout);
        AspectRatioUtils.setAspectHeight(hostContext, bottomLayout2);
        setCardEnabled(true);
        loadArguments();
        if (!connectedOnce) {
            refreshDeviceStatus(cameraBound);
        }
        bindListeners();
        updateVoiceIcon(false);
        showGuide();
        connectionWatcher = new ConfirmDialog(hostContext);
        connectionWatcher.setScreenStateListener(this);
        refreshSignalView();
        applyLandscapeLayout();

        return rootView;
    }

    // Busy-waits until a binding code arrives or 20 seconds have passed since the given start time.
    public final void waitForResult(BooleanCallback booleanCallback, long j) {
        boolean z = true;
        while (true) {
            if (connected && booleanCallback != null) {
                if (!TextUtils.isEmpty(bindingCode)) {
                    booleanCallback.onResult(true);
                    break;
                } else if (System.currentTimeMillis() - j > 20000) {
                    if (TextUtils.isEmpty(bindingCode)) {
                        z = false;
                    }
                    booleanCallback.onResult(z);
                    return;
                }
            } else {
                return;
            }
        }
    }

    @Override
    public void w1() {
        snapshotPaths.clear();
        if (isRecording) {
            stopRecording2();
        }
        if (this.camera != null) {
            if (isCameraReady && (!isCameraBound || isStopped || alarmOn)) {
                isCameraReady = false;
                this.camera.TK_stopSoundToPhone(0);
                if (!dragged) {
                    CameraStatsUtils.report(this.camera, "suspend");
                }
                this.camera.TK_unregisterVideoDataListeners(this.camera.j1);
                LogUtils2.debugTagged("isMonitorPlaying", "suspend");
                if (isSoundToDevice) {
                    setSpeakingToDevice(false);
                    this.camera.TK_stopSoundToDevice(0);
                    isSoundToDevice = false;
                    musicPlayer.setTalking(false);
                }
                ivVideoRecord.setEnabled(false);
                audioButton.setEnabled(false);
            }

        }
        setControlsState(false, false);
        releaseResources();
        super.w1();
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    // Picks the Wi-Fi strength icon from the camera's signal value.
    public final void showWifiState() {
        if (!TextUtils.isEmpty(camera.Q0())) {
            if (Integer.parseInt(camera.Q0()) < 30) {
                bottomBar.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state01));
                temperatureText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state01));
            } else if (Integer.parseInt(camera.Q0()) <= 29 || Integer.parseInt(camera.Q0()) >= 71) {
                bottomBar.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state03));
                temperatureText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state03));
            } else {
                bottomBar.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state02));
                temperatureText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state02));
            }
        }

    }


    public final void refreshSignalView() {
        if (camera != null && !TextUtils.isEmpty(camera.Q0()) && this.temperatureText != null && this.bottomBar != null) {
            startLowSignalCountdown();
            showWifiState();
        }
    }


    public final void showReconnectMessage(boolean z) {
        if (!z) {
            Message message = new Message();
            message.what = 9;
            Bundle bundle = new Bundle();
            bundle.putString("message", "连接超时，正在尝试重连");
            message.setData(bundle);
            uiHandler.sendMessage(message);
        }
    }

    public final Unit notifyCommand(String command, String productId, Integer state, String time) {
        showFirmwareDialog(command, productId, state, time);
        return Unit.INSTANCE;
    }

    public final void addSnapshotFrame(String path, boolean playMarvellous) {
        snapshotPaths.add(path);
        if (!playMarvellous) {
            return;
        }
        try {
            refreshMarvellous(false);
            frameAnimation = new AnimationDrawable();
            for (String framePath : snapshotPaths) {
                Bitmap decodeFile = BitmapFactory.decodeFile(framePath);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(null, decodeFile);
                frameAnimation.addFrame(bitmapDrawable, 8000);
                frameAnimation.setOneShot(false);
                frameAnimation.setEnterFadeDuration(1500);
                frameAnimation.setExitFadeDuration(1500);
                coverImageView.setImageDrawable(frameAnimation);
                frameAnimation.start();
            }
        } catch (Exception e) {
            new StringBuilder().append("精彩时刻图片轮询出现异常[").append(e.getMessage()).append("]");
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveVideo(ReceiveVideoEvent event) {
        if (event.isReceived()) {
            isVideoPending = true;
            setControlsState(false, false);
            captureButton.setClickable(true);
            recordButton.setClickable(true);
            ivSpeak.setClickable(true);
            fullSpeakButton.setClickable(true);
            captureButton2.setClickable(true);
            ivQuality.setClickable(true);
            return;
        }
        isVideoPending = false;
    }
}
