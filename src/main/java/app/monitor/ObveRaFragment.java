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
import android.view.Gravity;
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
import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.SpanUtils;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.TaskExecutor;
import com.bridarex.baselib.util.DateTimeHelper;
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
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import audio.VoiceState;
import app.dialog2.FirmwareUpdateDialog;
import app.dialog.FenceDialogFragment;
import app.dialog2.AppUpdateDialog;
import helper.CloudHelper;
import listener.DialogActionListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import androidx.activity.result.ActivityResultLauncher;
import com.alibaba.android.arouter.launcher.ARouter;
import com.bridarex.babypro.R;
import com.bridarex.baselib.util.SimThumbnailUtils;
import com.bridarex.baselib.util.FilePathUtil;
import org.greenrobot.eventbus.EventBus;
import app.reminder.KeyValueNode;
import app.reminder.SnapshotEvent;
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
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.device.util.FirmwareDialogHelper;
import com.bridarex.device_share.manager.WatchTimeUtils;
import com.tencent.mmkv.MMKV;
import com.tutk.IOTC.IOTCAPIs;
import java.io.IOException;
import okhttp3.Call;
import app.config.ServerConfig;
import command.CameraCommands;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.os.Build;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.blankj.utilcode.util.ClickUtils;
import com.bridarex.babypro.activity.BabyProSettingActivity;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.decoding.floatWindow.FloatWindowReceiver;
import com.bridarex.device.activity.BabyAlbumActivity;
import display.DisplayModeHelper;
import event.CameraEvent;
import event.DeviceEvent;
import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Builder;
import com.app.hubert.guide.model.RelativeGuide;
import com.bridarex.baselib.util.ViewAnimUtils;
import app.permission.PermissionHelper;
import com.bridarex.baselib.util.DirectionCommandBuilder;
import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.device.activity.WiFiStatusActivity;
import com.bridarex.device.util.AspectRatioLayouter;
import com.tutk.IOTC.Camera;
import androidx.fragment.app.DialogFragment;
import com.blankj.utilcode.util.Utils;
import com.bridarex.baselib.bean.BaseDataBean;
import com.bridarex.baselib.database.MediaFileDBUtils;
import com.bridarex.baselib.database.DeviceDbUtils;
import com.bridarex.baselib.database.entity.DeviceInfoEntity;
import com.bridarex.baselib.util.AspectRatioUtils;
import com.bridarex.baselib.util.FileSizeUtil;
import java.util.HashMap;
import java.util.Map;
import org.greenrobot.eventbus.ThreadMode;
import app.reminder.SilentFlag;
import app.reminder.KeyValueMarked;
import com.bridarex.babypro.activity.BabyProPlayBackActivity;
import com.bridarex.babypro.bean.BabyMarvellousBean;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.device.dialog.ResolutionDialog;
import com.bridarex.device.dialog.ResolutionPopupHelper;
import com.bridarex.sleep_report.activity.SleepReportActivity;
import app.config.AppConstants;
import app.reminder.VibrateFlag;
import android.content.res.Configuration;
import org.greenrobot.eventbus.Subscribe;
import app.reminder.CountHolder;
import app.reminder.KeyValueEntry;
import app.reminder.KeyValueSlot;
import app.reminder.LabelHolder;
import app.reminder.LabelPair;
import app.reminder.ActiveFlag;
import app.reminder.BabyRefreshEvent;
import app.reminder.StreamTypeEvent;
import app.reminder.TextHolder;
import app.reminder.VisibleFlag;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import com.blankj.utilcode.util.ResourceUtils;
import app.reminder.EnabledFlag;
import app.reminder.ReadyFlag;


import androidx.activity.result.contract.ActivityResultContracts;
/**
 * Implements the listeners of the app-update, fence and firmware dialogs, the cloud playback
 * presenter and the camera frame callback, so each of those collaborators calls straight back into
 * this fragment; the dialog factories used below are all given this instance as their listener.
 */
public class ObveRaFragment extends BaseDialogFragment implements View.OnClickListener, AppUpdateDialog.UpdateListener, CloudHelper.PlaybackPresenterListener, FenceDialogFragment.OnFenceActionListener, FirmwareUpdateDialog.UpdateResultCallback, MyCamera.FrameListener {
    public TextView temperatureText;
    public String fenceDanger;
    public TextView humidityText;
    public String motionSense;
    public String deviceVersion;
    public TextView babyStatusText;
    public String audioSense;
    public boolean talking;
    public String lightValue;
    public TextView deviceStateText;
    public String bedValue;
    public boolean muted;
    public TextView connectingText;
    public String detectPeople;
    public boolean nightMode;
    public TextView resolutionText;
    public String recordContent;
    public Dialog tipsDialog;
    public TextView sleepTimeText;
    public String recordSound;
    public CardView musicCard;
    public TextView signalText;
    public String recordLength;
    public CardView fenceCard;
    public String humidityValue;
    public TextView nightModeText;
    public String lumiMode;
    public String temperatureValue;
    public RelativeLayout topBarLayout;
    public String deviceMac;
    public RelativeLayout bottomBarLayout;
    public RelativeLayout volumeLayout;
    public String recordPath;
    public String bindStatus;
    public boolean fenceEnabled;
    public View controlPanel;
    public ImageView landTalkButton;
    public String babyName;
    public String lullabyName;
    public ImageView landBackButton;
    public String babyBirthday;
    public FenceDialogFragment fenceDialog;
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
    public FirmwareUpdateDialog firmwareDialog;
    public RelativeLayout decoderContainer;
    public ConstraintLayout controlBarLayout;
    public String cloudStatus;
    public TextView versionText;
    public String latestVersion;
    public ButtonM retryButton;
    public String upgradeInfo;
    public BasePopupView offlinePopup;
    public ButtonM cancelButton;
    public String sleepDuration;
    public String currentPlayId;
    public boolean is2kDevice;
    public boolean speakerOn;
    public RelativeLayout rightLayout;
    public boolean snapshotting;
    public String[] resolutionNames;
    public boolean videoPaused;
    public boolean audioStarted;
    public CardView videoCard;
    public ButtonM fenceButton;
    public boolean waitingFirstFrame;
    public int progress;
    public BabyTutkInfoBean tutkInfo;
    public boolean destroyed;
    public ImageView settingButton;
    public ConstraintLayout videoLayout;
    public boolean frameReceived;
    public ConstraintLayout disconnectedLayout;
    public boolean online;
    public int retryCount;
    public boolean lowBattery;
    public boolean reconnecting;
    public ImageView talkButton;
    public TaskExecutor taskExecutor;
    public boolean pageResumed;
    public String deviceState;
    public boolean paused;
    public ImageView voiceButton;
    public int screenWidth;
    public int screenHeight;
    public ImageView albumButton;
    public String resolution;
    public int recordSeconds;
    public int videoWidth;
    public int videoHeight;
    public boolean pendingStart;
    public Timer recordTimer;
    public String secondCameraUid;
    public Timer heartbeatTimer;
    public ImageView lightButton;
    public String sdCardState;
    public Timer reconnectTimer;
    public VerticalDrawerControlLayout drawerLayout;
    public ImageView musicButton;
    public TimerTask recordTask;
    public ControlMenuView controlMenuView;
    public ImageView fenceIcon;
    public TimerTask heartbeatTask;
    public ImageView deviceStateIcon;
    public AppCompatTextView titleView;
    public ImageView batteryIcon;
    public String humidityLevel;
    public String aiSetting;
    public ImageView signalIcon;
    public String integrateStatus;
    public String fenceSetting;
    public boolean fenceShown;
    public String roomTemperature;
    public String fenceArea;
    public String warmMode;
    public TextView subtitleText;
    public String lullabyId;
    public String fenceSense;
    public String versionCode = "0";
    /**
     * Cleared when message 9 runs out of retries and whenever the connect-failed layout is shown.
     */
    public boolean connectionAlive = true;
    public boolean drawerClosed = true;
    /**
     * True until the first decoded frame (message 661) calls initGuide; it is cleared there, so
     * the newbie guide runs at most once per fragment instance.
     */
    public boolean autoActionReady = true;
    public String sdCardReady = "0";
    public int babyState = 0;
    /**
     * The fence reminder handled by message 5 appears only while this count is 0.
     */
    public int fenceCount = 0;
    public int permissionState = 0;
    /**
     * Reloaded from the BABYPRO preference, default true, each time message 5 is handled;
     * onNoMoreRemind writes false to that preference.
     */
    public boolean babyProReminder = true;
    /**
     * Kotlin function objects built in the constructor. The first two are handed to the
     * AudioPlayer in bindViews as its FM open and FM pause actions; fmStateCallback is the same
     * object as controlListener and sends pad directions to sendDirectionCommand.
     */
    public final Function0<Unit> fmStartCallback;
    public final Function0<Unit> failCallback;
    public final Function1<Integer, Unit> fmStateCallback;
    /**
     * Callback of the main-looper handler; the message codes it understands are listed above
     * handleMessage.
     */
    public final Handler.Callback handlerCallback;

    /**
     * Builds the objects that need a reference to this instance: the three Kotlin callbacks, the
     * Handler callback with its message dispatcher, the main-looper Handler and the frame-info
     * listener. The listener is registered with the camera later, in connectCamera,
     * startConnection, startLiveView, receivePushMsgCameraObject and when the fragment is shown
     * again.
     */
    public ObveRaFragment() {
        ObveRaFragment fragment = this;
        fmStartCallback = () -> fragment.openFmPlayer();
        failCallback = () -> fragment.toggleFmPlayPause();
        // One lambda is stored in both fields, so the landscape pad and the drawer menu pad send
        // identical direction commands.
        fmStateCallback = controlListener = integer -> fragment.sendDirectionCommand(integer);
        handlerCallback = new Handler.Callback() {
            // Runs 500 ms after a timeout message: restarts the live view with the loading ring,
            // counts the attempt and marks the reconnect, so the next timeout message sees the
            // higher retryCount.
            public final void reconnectAfterTimeout() {
                ObveRaFragment.this.startLiveView(true);
                ObveRaFragment fragment = ObveRaFragment.this;
                fragment.retryCount = fragment.retryCount + 1;
                ObveRaFragment.this.reconnecting = true;
            }

            // Used by message 16: reconnects without restarting the loading ring, because the
            // caller has already made the loading layout visible.
            public final void reconnectQuietly() {
                ObveRaFragment.this.startLiveView(false);
            }

            // Dispatches on message.what: 5 fence reminder, 6 snapshot saved, 8 progress tick, 9
            // connection timeout, 14 refresh tick, 16 stream stalled, 91 recording second, 661
            // first frame, 666 disconnected. Codes 5 and 14 are the only ones that fall through to
            // the shared counter at the bottom; every other known code returns inside its own
            // branch and unknown codes return false at once. Because false is returned, the
            // Handler also runs its own handleMessage afterwards.
            @Override
            public boolean handleMessage(Message message) {
                int what = message.what;
                if (what != 5) {
                    if (what == 6) {
                        Context activity = ObveRaFragment.this.activity;
                        if (activity != null) {
                            ToastUtil.showDefault(activity, activity.getResources().getString(R.string.toast_snapshot_ok));
                        }
                        return false;
                    }
                    // Ticks come every 40 ms from startProgressTimer, so the ring advances one
                    // point per tick and would reach 100 after about 4 s (100 × 40 ms). Values
                    // from 100 up are not drawn here; the first frame sets exactly 100 itself.
                    if (what == MESSAGE_PROGRESS_TICK) {
                        ObveRaFragment fragment = ObveRaFragment.this;
                        fragment.progress = fragment.progress + 1;
                        if (ObveRaFragment.this.progress < 100) {
                            ObveRaFragment.getProgressView(ObveRaFragment.this).setProgressNum(ObveRaFragment.this.progress);
                        }
                        return false;
                    }
                    // retryCount grows by one in reconnectAfterTimeout, 500 ms after each timeout,
                    // and returns to 0 on the first frame. Starting from 0 the timeouts see 0, 1,
                    // 2, 3, 4 and 5: a dialog text appears at 1 and at 3, the counts 0, 2 and 4
                    // retry silently, and at 5, the sixth timeout, the failure layout replaces any
                    // further retry.
                    if (what == 9) {
                        // connection timeout: retry a few times before showing the failure layout
                        if (ObveRaFragment.this.retryCount == 1) {
                            ObveRaFragment.this.showDialog("\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u7b2c\u4e00\u6b21\u91cd\u8fde");
                        } else if (ObveRaFragment.this.retryCount == 3) {
                            if (!ObveRaFragment.this.isDialogShowing()) {
                                ObveRaFragment.this.showDialog("\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u7b2c\u4e8c\u6b21\u91cd\u8fde");
                            } else {
                                ObveRaFragment.this.showDialog("\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u7b2c\u4e8c\u6b21\u91cd\u8fde");
                            }
                        } else if (ObveRaFragment.this.retryCount > 4) {
                            // Giving up cancels the dialog and shows the reconnect link; no retry
                            // is posted on this path.
                            ObveRaFragment.this.connectionAlive = false;
                            ObveRaFragment.this.cancelDialog();
                            ObveRaFragment.this.showConnectFailedLayout();
                            return false;
                        }
                        // Before retrying, the loading layout is hidden and its timer stopped and
                        // isPlaying cleared; startLiveView(true) in the delayed retry starts the
                        // ring again.
                        ObveRaFragment.setLiveControls(ObveRaFragment.this, false, false);
                        ObveRaFragment.this.isPlaying = false;
                        ObveRaFragment.getHandler(ObveRaFragment.this).postDelayed(() -> reconnectAfterTimeout(), 500L);
                        return false;
                    }
                    // Code 14, the refresh tick, skips this whole block and reaches the counter at
                    // the end of the method.
                    if (what != MESSAGE_REFRESH_INFO) {
                        if (what != 16) {
                            if (what != MESSAGE_TIME_TASK) {
                                if (what != 661) {
                                    if (what != 666) {
                                        return false;
                                    }
                                    // The video layout keeps its space while hidden.
                                    // waitingFirstFrame is set so the next 661 frame restores the view.
                                    ObveRaFragment.getDisconnectedLayout(ObveRaFragment.this).setVisibility(View.VISIBLE);
                                    ObveRaFragment.this.videoLayout.setVisibility(View.INVISIBLE);
                                    ObveRaFragment.this.waitingFirstFrame = true;
                                    return false;
                                }
                                // first video frame arrived
                                if (!ObveRaFragment.this.isSleeping) {
                                    // Skipped while isSleeping, because disconnectedLayout is the
                                    // same view as babyStateLayout, which serves as the sleep
                                    // screen.
                                    ObveRaFragment.getDisconnectedLayout(ObveRaFragment.this).setVisibility(View.GONE);
                                    ObveRaFragment.this.videoLayout.setVisibility(View.VISIBLE);
                                }
                                ObveRaFragment.this.loadingLayout.setVisibility(View.GONE);
                                // frameReceived stops startPolling from counting stalled seconds,
                                // and resetting retryCount gives the next timeout a fresh retry
                                // budget.
                                ObveRaFragment.this.frameReceived = true;
                                ObveRaFragment.this.retryCount = 0;
                                // Talk, snapshot, mute and record controls start non-clickable in
                                // bindViewListeners and are released here; settingButton is the
                                // same view as recordButton (bt_videoRecord).
                                ObveRaFragment.getTalkButton(ObveRaFragment.this).setClickable(true);
                                ObveRaFragment.getLandTalkButton(ObveRaFragment.this).setClickable(true);
                                ObveRaFragment.this.snapshotButton.setClickable(true);
                                ObveRaFragment.getLandSnapshotButton(ObveRaFragment.this).setClickable(true);
                                ObveRaFragment.getVoiceButton(ObveRaFragment.this).setClickable(true);
                                ObveRaFragment.this.settingButton.setClickable(true);
                                // isProgressRunning reads isDoorbellMode, which startProgressTimer
                                // sets; when it is set the ring is filled to 100 and the loading
                                // layout hidden.
                                if (ObveRaFragment.isProgressRunning(ObveRaFragment.this)) {
                                    if (ObveRaFragment.getProgressView(ObveRaFragment.this) != null) {
                                        ObveRaFragment.getProgressView(ObveRaFragment.this).setProgressNum(100.0F);
                                    }
                                    ObveRaFragment.setLiveControls(ObveRaFragment.this, true, false);
                                }
                                // onFrameReady resets orientationMode and hides the loading layout
                                // once more through runOnUiThread.
                                ObveRaFragment.this.onFrameReady(true);
                                // The guide runs only on the first frame, and only when no fence
                                // dialog is up, the fragment is not hidden and paused is false.
                                if (ObveRaFragment.this.autoActionReady && !ObveRaFragment.this.fenceShown && !ObveRaFragment.this.isHidden() && !ObveRaFragment.this.paused) {
                                    ObveRaFragment.this.autoActionReady = false;
                                    ObveRaFragment.this.initGuide();
                                }
                                return false;
                            }
                            // one second of recording elapsed
                            ObveRaFragment fragment = ObveRaFragment.this;
                            // setRecordSeconds writes elapsedSeconds, the counter that
                            // stopSleepTimers resets to 0 and that formatDuration renders on
                            // screen.
                            ObveRaFragment.setRecordSeconds(fragment, fragment.elapsedSeconds + 1);
                            // In landscape only the recording-bar text changes; the portrait label
                            // keeps its width.
                            if (ObveRaFragment.this.fullScreen) {
                                ObveRaFragment.this.recordTimeText.setText(DateTimeHelper.formatDuration(ObveRaFragment.this.elapsedSeconds));
                                return false;
                            }
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ObveRaFragment.this.bottomText
                                    .getLayoutParams();
                            // The portrait label is 45 dp wide below one hour and 70 dp from 3600
                            // s on. The current width is compared first, so layout params are set
                            // only when the size actually changes, for example once at second 3600
                            // rather than every second.
                            if (ObveRaFragment.this.elapsedSeconds < 3600
                                    && ObveRaFragment.this.bottomText.getWidth() != ScreenUtils.dpToPx(ObveRaFragment.this.activity, 45.0F)) {
                                layoutParams.width = ScreenUtils.dpToPx(ObveRaFragment.this.activity, 45.0F);
                                ObveRaFragment.this.bottomText.setLayoutParams(layoutParams);
                            } else if (ObveRaFragment.this.elapsedSeconds >= 3600
                                    && ObveRaFragment.this.bottomText.getWidth() != ScreenUtils.dpToPx(ObveRaFragment.this.activity, 70.0F)) {
                                layoutParams.width = ScreenUtils.dpToPx(ObveRaFragment.this.activity, 70.0F);
                                ObveRaFragment.this.bottomText.setLayoutParams(layoutParams);
                            }
                            ObveRaFragment.this.bottomText.setText(DateTimeHelper.formatDuration(ObveRaFragment.this.elapsedSeconds));
                            return false;
                        }
                        // Code 16, no frame for more than 4 s, is ignored while the disconnected
                        // or sleep layout is visible, so it cannot cover that screen with the
                        // loading ring.
                        if (ObveRaFragment.this.disconnectedLayout.getVisibility() == View.VISIBLE) {
                            return false;
                        }
                        // The loading layout is shown, isPlaying cleared, and a quiet reconnect
                        // through startLiveView(false) follows 500 ms later.
                        ObveRaFragment.this.isPlaying = false;
                        ObveRaFragment.this.loadingLayout.setVisibility(View.VISIBLE);
                        ObveRaFragment.this.disconnectedLayout.setVisibility(View.GONE);
                        ObveRaFragment.getHandler(ObveRaFragment.this).postDelayed(() -> reconnectQuietly(), 500L);
                        return false;
                    }
                } else {
                    // Code 5 is sent when a device reply reports FENCE as "0".
                    ObveRaFragment fragment = ObveRaFragment.this;
                    // The reminder needs a birthday containing '-', the BABYPRO preference still
                    // true, fenceCount 0 and the device awake.
                    ObveRaFragment.setBabyProReminder(fragment, SpUtils.getBoolean(fragment.activity, "BABYPRO", true));
                    if (!TextUtils.isEmpty(ObveRaFragment.this.babyBirthday) && ObveRaFragment.this.babyBirthday.contains("-") && ObveRaFragment.this.babyProReminder
                            && ObveRaFragment.this.fenceCount == 0 && !ObveRaFragment.this.isSleeping) {
                        // The month count from ScreenUtils.getAgeInMonths is checked inclusively
                        // below: 3 and 12 show the dialog, 2 and 13 do not.
                        int monthAge = ScreenUtils.getAgeInMonths(ObveRaFragment.this.babyBirthday);
                        // suggest the electronic fence for babies aged 3 to 12 months
                        if (monthAge >= 3 && monthAge <= 12) {
                            ObveRaFragment owner = ObveRaFragment.this;
                            // This four-argument overload opens a FenceDialogFragment only while
                            // noticeDialog is null, so repeated fence replies do not stack
                            // dialogs.
                            owner.showNoticeDialog(owner.activity.getResources().getString(R.string.electronic_fence_set),
                                    ObveRaFragment.this.activity.getResources().getString(R.string.electronic_fence_set_tips),
                                    ObveRaFragment.this.activity.getResources().getString(R.string.permission_to_set),
                                    ObveRaFragment.this.activity.getResources().getString(R.string.baby_2k_not_reminder));
                        }
                    }
                }
                // Reached only by codes 5 and 14. startRefreshTimer ticks at 0 s, 1 s and 2 s, so
                // the third tick lifts cameraStatus to 3 and resetPlayState cancels that timer and
                // unlocks the record button, about 2 s after a recording starts; a code 5 arriving
                // in between counts as a tick too.
                ObveRaFragment fragment = ObveRaFragment.this;
                fragment.cameraStatus = fragment.cameraStatus + 1;
                if (ObveRaFragment.this.cameraStatus >= 3) {
                    ObveRaFragment.this.resetPlayState();
                }
                return false;
            }
        };
        // Bound to the main looper, so messages sent from Timer threads, the snapshot thread and
        // the frame callback all do their UI work on the main thread.
        handler = new Handler(Looper.getMainLooper(), handlerCallback);
        // Registered on the camera so frame-info callbacks can signal a first frame as message
        // 661.
        frameInfoListener = new InterfaceCtrl.SimpleIRegisterFrameInfoListener() {
            @Override
            public void frameDataInfo(int channel, byte[] frameInfo) {
                // Only frames whose byte at index 16 is zero send 661; the array must hold at
                // least 17 bytes or the index throws.
                if (frameInfo[16] == 0) {
                    ObveRaFragment.getHandler(ObveRaFragment.this).sendEmptyMessage(661);
                }
            }
        };
    }

    public static ImageView getTalkButton(ObveRaFragment fragment) {
        return fragment.talkButton;
    }

    public static void setSelectedMusicId(ObveRaFragment fragment, String musicId) {
        fragment.selectedMusicId = musicId;
    }

    /**
     * Shown by switchResolution when position 0 (2K) is chosen and isProFeatureEnabled is false.
     * Confirming stores the per-device flag through markBabyPro2k, after which switching to 2K no
     * longer shows it for that device; cancelling only dismisses, so the next switch to 2K shows
     * it again.
     */
    private void show2kDialog() {
        Context activity = this.activity;
        if (activity == null) {
            return;
        }
        String content = activity.getResources().getString(R.string.baby_2k_content);
        String notReminder = this.activity.getResources().getString(R.string.baby_2k_not_reminder);
        String confirm = this.activity.getResources().getString(R.string.confirm);
        int appColor = this.activity.getResources().getColor(R.color.app_color, null);
        // Both variants centre the dialog and start-align the text. Only the 2K variant is
        // cancelable and limited to half the screen width.
        if (is2kDevice) {
            CommonDialog.getOrCreate(this.activity).setContentWithGravity(content, this.activity.getResources().getColor(R.color.black, null), Gravity.START)
                    .setCancelTextAndColor(notReminder, this.activity.getResources().getColor(R.color.basis_gray, null)).setConfirmTextAndColor(confirm, appColor)
                    .setDialogWidth((int) (ScreenUtils.getScreenWidth(this.activity) * 0.5)).setPersistent(true).setDialogGravity(Gravity.CENTER).setListener(new DialogActionListener() {
                @Override
                public void onConfirm(Dialog dialog) {
                    dialog.dismiss();
                    ObveRaFragment.this.markBabyPro2k();
                }

                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            CommonDialog.getOrCreate(this.activity).setContentWithGravity(content, this.activity.getResources().getColor(R.color.black, null), Gravity.START)
                    .setCancelTextAndColor(notReminder, this.activity.getResources().getColor(R.color.basis_gray, null)).setConfirmTextAndColor(confirm, appColor).setDialogGravity(Gravity.CENTER)
                    .setListener(new DialogActionListener() {
                @Override
                public void onConfirm(Dialog dialog) {
                    dialog.dismiss();
                    ObveRaFragment.this.markBabyPro2k();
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

    /**
     * End state after the retries of message 9 run out, also reachable through stopSleepTimer. The
     * span's reconnect link calls startLiveView(true), which hides this layout, shows the video
     * area and restarts the ring.
     */
    private void showConnectFailedLayout() {
        hideControls(false, false);
        cancelDialog();
        connectionAlive = false;
        disconnectedLayout.setVisibility(View.VISIBLE);
        // The video keeps its space, while the connecting text takes none.
        videoLayout.setVisibility(View.INVISIBLE);
        // connectingText is the same view as deviceStateText2, the wake link of the sleep screen,
        // so that link is hidden here.
        connectingText.setVisibility(View.GONE);
        deviceStateIcon.setImageResource(R.drawable.device_disconnect);
        deviceStateIcon.setEnabled(false);
        // The first line is white status text and the appended part is an app-coloured clickable
        // span; create applies both to deviceStateText.
        SpanUtils.with(deviceStateText).appendLine(getResources().getString(R.string.doorbell_connect_failed)).setForegroundColor(getResources().getColor(R.color.white, null))
                .append(getResources().getString(R.string.doorbell_reconnect)).setForegroundColor(getResources().getColor(R.color.app_color, null))
                .setClickSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ObveRaFragment.this.startLiveView(true);
            }
        }).create();
        // Cancels the refresh timer and unlocks the record button in case the failure came within
        // the first seconds of a recording.
        resetPlayState();
        // In landscape the landscape visibility rules are applied again so the landscape controls
        // stay in their landscape state.
        if (fullScreen) {
            applyOrientationLayout(true);
        }
    }

    public static ImageView getLandSnapshotButton(ObveRaFragment fragment) {
        return fragment.landSnapshotButton;
    }

    public static void setRecordSeconds(ObveRaFragment fragment, int seconds) {
        fragment.elapsedSeconds = seconds;
    }

    /**
     * Opens the non-cancelable FirmwareUpdateDialog with this fragment as its result callback. It
     * does nothing when the activity is gone or while firmwareDialog already holds an instance.
     * Reached through showPermissionDialog, FirmwareDialogHelper and onCameraCommand.
     */
    private void showFirmwareDialog(String title, String message, int updateType, String versionName) {
        FragmentActivity activity = this.activity;
        if (activity == null) {
            return;
        }
        if (com.blankj.utilcode.util.ActivityUtils.isActivityAlive(activity) && firmwareDialog == null) {
            (firmwareDialog = FirmwareUpdateDialog.newInstance(title, message, updateType, versionName, 5, this)).setCancelable(false);
            firmwareDialog.show(getFragmentManagerSafe(), "firmwareDialog");
        }
    }

    public static ImageView getLandTalkButton(ObveRaFragment fragment) {
        return fragment.landTalkButton;
    }

    public static void setTipsDialog(ObveRaFragment fragment, Dialog dialog) {
        fragment.tipsDialog = dialog;
    }

    /**
     * Result of the overlay-permission settings screen opened from the float-window branch of
     * onClick; the result itself is ignored and only the Wi-Fi status is redrawn.
     */
    private void onLauncherResult(ActivityResult result) {
        refreshWifiStatus();
    }

    /**
     * Landscape uses landVoiceButton when is2kDevice is set, otherwise the portrait voiceButton.
     * setSoundEnabled passes its argument here as mute, so true picks the disabled or nonpress
     * icon and stores 6 in VoiceState.mode, false stores 5.
     */
    private void updateVoiceIcon(boolean mute) {
        if (is2kDevice) {
            landVoiceButton.setImageResource(mute ? R.drawable.live_view_iv_voice_disable : R.drawable.live_view_iv_voice_enable);
        } else {
            voiceButton.setImageResource(mute ? R.drawable.simcam_window_voice_nonpress : R.drawable.simcam_window_voice_press);
        }
        VoiceState.mode = mute ? 6 : 5;
    }

    public static ConstraintLayout getDisconnectedLayout(ObveRaFragment fragment) {
        return fragment.disconnectedLayout;
    }

    public static void accessStartLiveView(ObveRaFragment fragment) {
        fragment.startLiveView(true);
    }

    /**
     * Empty listener for the autoReload layout; having any click listener makes that view
     * clickable, so taps on it are consumed instead of reaching the views below.
     */
    private static void onBlankClick(View view) {}

    /**
     * Shown for connection state 3 and whenever the device is reported offline through
     * refreshConnection or resetVideoState. Unlike showConnectFailedLayout it leaves the loading
     * and refresh timers alone, and its link toggles a MusicListPopup rather than reconnecting.
     */
    private void showOfflineLayout() {
        signalText.setVisibility(View.GONE);
        videoLayout.setVisibility(View.INVISIBLE);
        connectingText.setVisibility(View.GONE);
        disconnectedLayout.setVisibility(View.VISIBLE);
        deviceStateIcon.setImageResource(R.drawable.device_offline);
        deviceStateIcon.setEnabled(false);
        // The clickable part shows the popup on the first tap and dismisses it when it is already
        // showing.
        if (activity != null) {
            SpanUtils.with(deviceStateText).append(activity.getResources().getString(R.string.baby_device_offline_1))
                    .setForegroundColor(activity.getResources().getColor(R.color.white, null)).append(" ")
                    .append(activity.getResources().getString(R.string.baby_device_offline_2))
                    .setForegroundColor(activity.getResources().getColor(R.color.app_color, null)).setClickSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if (ObveRaFragment.this.offlinePopup != null && ObveRaFragment.this.offlinePopup.isShow()) {
                        ObveRaFragment.this.offlinePopup.dismiss();
                    } else {
                        ObveRaFragment fragment = ObveRaFragment.this;
                        fragment.offlinePopup = MusicListPopup.show(fragment.activity);
                    }
                }
            }).create();
        }
        if (fullScreen) {
            applyOrientationLayout(true);
        }
    }

    public static int getPermissionState(ObveRaFragment fragment) {
        return fragment.permissionState;
    }

    public static void accessStopLiveView(ObveRaFragment fragment) {
        fragment.stopPlayback(true);
    }

    /**
     * drawerClosed is updated even when the activity is gone, so later checks see the requested
     * state. The bottom layout has rounded corners only while the drawer is closed and a flat
     * white background while it is open, and each change happens only when the drawer is in the
     * other state.
     */
    private void setDrawerOpen(boolean open) {
        drawerClosed = !open;
        if (activity == null) {
            return;
        }
        if (!open) {
            if (drawerLayout.isOpen()) {
                bottomLayout.setBackground(activity.getResources()
                        .getDrawableForDensity(R.drawable.shape_ractangle_bottom_witer_rad15, 0, null));
                drawerLayout.close();
            }
        } else if (!drawerLayout.isOpen()) {
            bottomLayout.setBackgroundColor(activity.getResources().getColor(R.color.white, null));
            drawerLayout.open();
        }
    }

    public static int getBabyState(ObveRaFragment fragment) {
        return fragment.babyState;
    }

    /**
     * Returns isVersionChanged: true when the given version differs from the one saved for this
     * device.
     */
    public static boolean accessIsCommandPending(ObveRaFragment fragment, String command) {
        return fragment.isVersionChanged(command);
    }
    /**
     * Message codes and delays shared by the handler and the timers. PERMISSION_DENIED is 0 and is
     * also used as a plain zero, for example to reset babyStatus and elapsedSeconds and as the
     * last SnapshotEvent argument.
     */
    private static final int CAMERA_RELOAD_DELAY_MS = 1000;
    private static final int MESSAGE_TIME_TASK = 91;
    private static final int PERMISSION_DENIED = 0;
    private static final int DEFAULT_MUSIC_INDEX = 0;
    private static final int MESSAGE_REFRESH_INFO = 14;
    private static final int REFRESH_INTERVAL_MS = 1000;
    private static final int SCREENSHOT_DELAY_MS = 200;
    private static final int MESSAGE_PROGRESS_TICK = 8;
    public TextView deviceStateText2;
    public String babyAge;
    public MusicPlayerViewOld musicPlayer;
    public AppUpdateDialog dialogFragment;
    public String deviceId;
    public boolean hasNewVersion;
    public Timer timer;
    public TimerTask refreshTask;
    public TextView timeText;
    public BasePopupView popupView;
    public LinearLayout controlLayout;
    public CricleProgressBarTextView progressView;
    public Timer progressTimer;
    public TimerTask progressTask;
    public int babyStatus;
    public ImageView coverImage;
    public boolean isDoorbellMode;
    public boolean isSpeaking;
    public ImageView speakButton;
    public boolean isRecordingVideo;
    public boolean talkEnabled;
    public Timer hideTimer;
    public Timer sleepTimer2;
    public CloudHelper helper;
    public TimerTask hideTask;
    public TimerTask reconnectTask;
    public TextView tipTextView;
    /**
     * Read by the video tap through isVisibleFlag and passed to the one-argument
     * setControlsVisible.
     */
    public boolean areControlsVisible = true;
    public int fenceAlarmDelay = PERMISSION_DENIED;
    public final List<String> spanOne = Collections.synchronizedList(new ArrayList<String>());
    public final Handler handler;

    /**
     * Reconnects through connectCamera, which reattaches the existing session rather than opening
     * a new one.
     */
    public static void reconnectCamera(ObveRaFragment fragment) {
        fragment.connectCamera();
    }

    /**
     * Offered when the drawer's fence button is pressed while fenceActivity is "0". Confirming
     * closes the drawer, posts the camera as a plain KeyValueNode, so only subscribers registered
     * at that moment receive it, and opens the fence screen with the cached fence, resolution,
     * sensor and detection values.
     */
    private void showFenceDialog() {
        if (activity == null)
            return;
        String title = activity.getResources().getString(R.string.fence_dialog_tips01);
        String cancel = activity.getResources().getString(R.string.Cancel);
        String confirm = activity.getResources().getString(R.string.fence_dialog_tips_set);
        CommonDialog.getOrCreate(activity)
                .setContentAndColor(title, activity.getResources().getColor(R.color.basis_black, null))
                .setCancelTextAndColor(cancel, activity.getResources().getColor(R.color.basis_gray, null))
                .setConfirmTextAndColor(confirm, activity.getResources().getColor(R.color.app_color, null))
                .setPersistent(true)
                .setListener(new DialogActionListener() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(Dialog dialog) {
                ObveRaFragment.this.fenceEnabled = true;
                if (getDrawerLayout(ObveRaFragment.this) != null) {
                    setControlsVisible(ObveRaFragment.this, false);
                }
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("baby_FENCE", ObveRaFragment.this.babyFence);
                bundle.putString("baby_RES", ObveRaFragment.this.babyResolution);
                bundle.putString("baby_FH", ObveRaFragment.this.channelKey);
                bundle.putString("baby_HUMIDITY", ObveRaFragment.this.humidity);
                bundle.putString("baby_TEMPERATURE", ObveRaFragment.this.temperature);
                bundle.putString("baby_dis_DANGER", ObveRaFragment.this.dangerDisplay);
                bundle.putString("baby_dis_FENCE", ObveRaFragment.this.deviceModel);
                bundle.putString("baby_set_FENCE", ObveRaFragment.this.fenceActivity);
                bundle.putString("FENCEDET_TIME", ObveRaFragment.this.fenceDetectTime);
                bundle.putString("FENCEDET_SENSE", ObveRaFragment.this.fenceDetectSense);
                bundle.putString("FLAG_AROUT", "fence");
                // getElapsedSeconds returns receiveCode, not the recording time.
                bundle.putInt("RECEIVE_CODE", getElapsedSeconds(ObveRaFragment.this));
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
     * true asks to turn the camera off and sends SET_SLEEP_MODE,1; false asks to turn it on and
     * sends SET_SLEEP_MODE,0. The screen switches only when the device answers with REQUEST_CMD
     * SET_SLEEP_MODE, which receiveIOCtrlMessage turns into showSleepingState or resumeVideo.
     */
    private void showSleepModeDialog(final boolean value) {
        if (activity == null)
            return;
        String title = activity.getResources().getString(value ? R.string.camera_turn_off : R.string.camera_turn_on);
        String cancel = activity.getResources().getString(R.string.Cancel);
        String confirm = activity.getResources().getString(R.string.confirm);
        CommonDialog.getOrCreate(activity).setContentAndColor(title, activity.getResources().getColor(R.color.basis_black, null)).setCancelTextAndColor(cancel, activity.getResources().getColor(R.color.basis_gray, null)).setConfirmTextAndColor(confirm, activity.getResources().getColor(R.color.app_color, null)).setListener(new DialogActionListener() {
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
                // setRecordingState calls setSoundEnabled(true), whichever way the switch goes.
                setRecordingState(ObveRaFragment.this, true);
            }

        }).show();
    }

    /**
     * Returns hostAddress, the raw JSON of the latest device reply; it is empty until a reply
     * arrives and again after releaseLiveView.
     */
    public static String getDeviceName(ObveRaFragment fragment) {
        return fragment.hostAddress;
    }

    /**
     * Starts the live view; z decides whether the loading ring is shown.
     */
    public static void setFenceMode(ObveRaFragment fragment, boolean z) {
        fragment.startLiveView(z);
    }

    /**
     * Switches to the sleep screen when the device reports YSGN "1": loading hidden, music player
     * told it is sleeping, the baby-state layout shown over the invisible video area. From then on
     * isSleeping makes onClick refuse capture, talk, mute and the FM card.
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
        // Owners (permissionStatus 0) also see deviceStateText2, whose click opens the wake
        // confirmation; shared accounts only get the status text.
        if (permissionStatus == PERMISSION_DENIED) {
            deviceStateText2.setVisibility(View.VISIBLE);
            deviceStateText.setText(getResources().getString(R.string.baby_sleeping));
        } else {
            deviceStateText.setText(getResources().getString(R.string.baby_sleeping));
            deviceStateText2.setVisibility(View.GONE);
        }
        // Stop any running recording, talk-back or music while the device sleeps
        if (isRecordingVideo) {
            stopRecording();
        }
        if (isSpeaking) {
            toggleSpeak();
        }
        // If soundEnabled is false, toggleAutoPlay sets it back to true through setSoundEnabled.
        if (!soundEnabled) {
            toggleAutoPlay();
        }
    }

    public static VerticalDrawerControlLayout getDrawerLayout(ObveRaFragment fragment) {
        return fragment.drawerLayout;
    }

    /**
     * Only stores the per-device 2K flag through markBabyPro2k.
     */
    public static void resetTalkState(ObveRaFragment fragment) {
        fragment.markBabyPro2k();
    }

    /**
     * Landscape updates ivFullscreen, the same view as landTalkButton (btn_full_speak); portrait
     * updates speakButton. true selects the disable or press icon, false the enable or nonpress
     * icon.
     */
    private void applySpeakerState(boolean isColor) {
        if (fullScreen) {
            ivFullscreen.setImageResource(isColor ? R.drawable.live_view_iv_speak_disable : R.drawable.live_view_iv_speak_enable);
        } else {
            speakButton.setImageResource(isColor ? R.drawable.babypro_speak_press : R.drawable.babypro_speak_nonpress);
        }
    }

    /**
     * Returns currentVersion, the firmware number parsed from the server reply in
     * checkFirmwareUpdate.
     */
    public static String getRtspUrl(ObveRaFragment fragment) {
        return fragment.currentVersion;
    }

    public static void sendCameraCommand(ObveRaFragment fragment, String str) {
        fragment.sendCommand(str);
    }

    /**
     * Opens the non-cancelable AppUpdateDialog only while dialogFragment is null and the activity
     * is alive, and clears hasNewVersion so exitFullscreen does not offer the prompt again.
     */
    private void showNoticeDialog(String tip, String tvYes, String tvNo, String returnUrl, String str, String url) {
        if (activity == null) {
            return;
        }
        if (com.blankj.utilcode.util.ActivityUtils.isActivityAlive(activity) && dialogFragment == null) {
            dialogFragment = AppUpdateDialog.newInstance(tip, tvYes, tvNo, returnUrl, str, url, this);
            dialogFragment.setCancelable(false);
            dialogFragment.show(getFragmentManagerSafe(), "noticeDialog");
            hasNewVersion = false;
        }
    }

    public static TextView getTimeText(ObveRaFragment fragment) {
        return fragment.timeText;
    }

    public static void updateSoundState(ObveRaFragment fragment, boolean z) {
        fragment.setSoundEnabled(z);
    }

    public static Handler getHandler(ObveRaFragment fragment) {
        return fragment.handler;
    }

    /**
     * Enables or disables the sleep-report card through setCardEnabled; sound is not touched.
     */
    public static void setMuteState(ObveRaFragment fragment, boolean z) {
        fragment.setCardEnabled(z);
    }

    /**
     * Needs a connected session and channel 0; without external storage only a toast appears. The
     * image is written on a new thread by takeSnapshot2, which posts message 6 for the success
     * toast, while the pressed icon is restored 200 ms later whether or not the capture has
     * finished.
     */
    private void takeSnapshot() {
        if (activity == null || camera == null || !camera.TK_isChannelConnected(0) || !camera.TK_isSessionConnected()) {
            return;
        }
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.tips_no_sdcard));
            return;
        }
        pictureButton.setImageResource(R.drawable.simcam_window_picture_press);
        snapshotPath = FilePathUtil.createPhotoFilePath(activity, camera.getDeviceNickname());
        new Thread(() -> takeSnapshot2()).start();
        // new Handler() binds to the calling thread's Looper, so this method must run on a Looper
        // thread such as the main thread.
        new Handler().postDelayed(() -> resetPictureButton(), SCREENSHOT_DELAY_MS);
    }

    /**
     * Returns fullScreen; checkOtaContent uses it to hold the update prompt back while in
     * landscape.
     */
    public static boolean isSpeakDisabled(ObveRaFragment fragment) {
        return fragment.fullScreen;
    }

    /**
     * Opens the fence-style notice dialog through the four-argument showNoticeDialog.
     */
    public static void sendFenceSettings(ObveRaFragment fragment, String str, String str2, String str3, String str4) {
        fragment.showNoticeDialog(str, str2, str3, str4);
    }

    /**
     * Flips isSpeaking first and then starts or stops sending microphone audio on channel 0, with
     * the echo canceller started before and stopped together with the sound. Called from the talk
     * permission callbacks and to end talk when sleep, settings or playback take over. musicPlayer
     * must be non-null at the end.
     */
    private void toggleSpeak() {
        if (camera == null || !camera.TK_isChannelConnected(0) || !camera.TK_isSessionConnected()) {
            return;
        }

        isSpeaking = !isSpeaking;
        if (isSpeaking) {
            // Two-way audio to the device with echo cancellation
            camera.TK_setAudioSpeakFormats(0, 138, 3, 0, 1);
            camera.TK_startAcousticEchoCanceler();
            camera.TK_setAcousticEchoCancelerDelaySize(25, 6);
            camera.TK_startSoundToDevice(0, true, 640);
        } else {
            camera.TK_stopAcousticEchoCanceler();
            camera.TK_stopSoundToDevice(0);
        }
        // The talk icon and the music player's voice flag follow the new state.
        applySpeakerState(isSpeaking);
        musicPlayer.setVoicePlaying(isSpeaking);

    }

    /**
     * Returns backgrounded, which is set while the settings screen is open and cleared in
     * onResume.
     */
    public static boolean isFenceAlarmOn(ObveRaFragment fragment) {
        return fragment.backgrounded;
    }

    /**
     * Calls setSoundEnabled; no recording is started or stopped.
     */
    public static void setRecordingState(ObveRaFragment fragment, boolean z) {
        fragment.setSoundEnabled(z);
    }

    /**
     * Repeats the overlay check right before the stream is handed to the float window.
     */
    private void checkOverlayPermission() {
        if (Settings.canDrawOverlays(hostActivity)) {
            sendFloatWindowBroadcast();
        }
    }

    /**
     * Returns isDoorbellMode, the flag startProgressTimer sets when it starts the ring.
     */
    public static boolean isProgressRunning(ObveRaFragment fragment) {
        return fragment.isDoorbellMode;
    }

    /**
     * Shows or hides the no-picture icon through setPreviewMode.
     */
    public static void setRecordingEnabled(ObveRaFragment fragment, boolean z) {
        fragment.setPreviewMode(z);
    }

    /**
     * Returns resumable, cleared when another screen is opened from here and set again by
     * releaseLiveView.
     */
    public static boolean isFenceEnabled(ObveRaFragment fragment) {
        return fragment.resumable;
    }

    /**
     * Calls the one-argument setControlsVisible, which toggles the no-picture text and icon, not
     * the drawer.
     */
    public static void setSleepSwitch(ObveRaFragment fragment, boolean z) {
        fragment.setControlsVisible(z);
    }

    /**
     * Shows the loading layout and starts a 40 ms tick that feeds message 8. It returns at once
     * while isDoorbellMode is set, and the first call sets it. stopProgressTimer runs first
     * because a cancelled Timer or TimerTask cannot be scheduled again, so new ones are built
     * below.
     */
    private void startProgressTimer() {
        if (isDoorbellMode) {
            return;
        }
        stopProgressTimer();
        progress = 0;
        isDoorbellMode = true;
        controlLayout.setVisibility(View.VISIBLE);
        bottomLayout2.setVisibility(View.GONE);
        // A maximum of 100 matches the handler, which draws values below 100 and sets exactly 100
        // on the first frame.
        progressView.setMaxNum(100.0f);
        if (progressTimer == null) {
            progressTimer = new Timer();
        }
        if (progressTask == null) {
            progressTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = MESSAGE_PROGRESS_TICK;
                    getHandler(ObveRaFragment.this).sendMessage(message);
                }
            };
        }
        if (progressTimer != null) {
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
     * A TimerTask may be scheduled only once, so resetPlayState first cancels and clears the
     * refreshTask and timer of an earlier call.
     */
    private void startRefreshTimer() {
        resetPlayState();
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
        // Ticks at 0, 1 s and 2 s bring cameraStatus to 3 in the handler, which calls
        // resetPlayState and unlocks the record button that is locked just below.
        timer.schedule(refreshTask, 0L, REFRESH_INTERVAL_MS);
        recordButton.setClickable(false);
        recordButton.setEnabled(false);
    }

    public static boolean isRecordingVideo(ObveRaFragment fragment) {
        return fragment.isRecordingVideo;
    }

    /**
     * Adds a decrypted moment image through addPictureFrame; z true builds the slideshow from
     * everything collected so far.
     */
    public static void sendCommandWithFlag(ObveRaFragment fragment, String str, boolean z) {
        fragment.addPictureFrame(str, z);
    }

    /**
     * The recording clock: every second, starting at once, it posts message 91 while
     * isRecordingVideo is true, and the handler adds one to elapsedSeconds. startRecording calls
     * stopSleepTimers just before this, so a fresh Timer and task are scheduled each time.
     */
    private void startSleepTimer() {
        if (sleepTimer2 == null) {
            sleepTimer2 = new Timer();
        }
        if (reconnectTask == null) {
            reconnectTask = new TimerTask() {
                @Override
                public void run() {
                    // Checked on the Timer thread, so after a recording stops the ticks continue
                    // without posting until stopSleepTimers cancels them.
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

    /**
     * Returns isNightMode, which is set while the playback screen is open.
     */
    public static boolean isTalkEnabled(ObveRaFragment fragment) {
        return fragment.isNightMode;
    }

    /**
     * Shows the connect-failed layout; the recording clock is not touched.
     */
    public static void stopSleepTimer(ObveRaFragment fragment) {
        fragment.showConnectFailedLayout();
    }

    public static boolean isSleeping(ObveRaFragment fragment) {
        return fragment.isSleeping;
    }

    /**
     * Shows the offline layout.
     */
    public static void resetVideoState(ObveRaFragment fragment) {
        fragment.showOfflineLayout();
    }

    /**
     * Cancels and drops both the Timer and the task so the next startProgressTimer can build new
     * ones. babyStatus, which getVolume returns, is reset to 0 here.
     */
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

    /**
     * Returns coverImage (iv_cover), the view that shows the moments slideshow.
     */
    public static ImageView getFullscreenButton(ObveRaFragment fragment) {
        return fragment.coverImage;
    }

    /**
     * Opens or closes the drawer through setDrawerOpen; unlike the one-argument instance method
     * with the same name it leaves the no-picture views alone.
     */
    public static void setControlsVisible(ObveRaFragment fragment, boolean z) {
        fragment.setDrawerOpen(z);
    }

    /**
     * Returns fullScreenButton2, the menu button (iv_light).
     */
    public static ImageView getMuteIcon(ObveRaFragment fragment) {
        return fragment.fullScreenButton2;
    }

    public static void showNotice(ObveRaFragment fragment, String str, String str2, String str3, String str4, String str5, String str6) {
        fragment.showNoticeDialog(str, str2, str3, str4, str5, str6);
    }

    public static MyCamera getCamera(ObveRaFragment fragment) {
        return fragment.camera;
    }

    /**
     * Starts stall polling through startPolling.
     */
    public static void onRecordingEnded(ObveRaFragment fragment) {
        fragment.startPolling();
    }

    /**
     * Stops the recording clock and resets elapsedSeconds to 0; both a stopped recording and the
     * SilentFlag event come through here.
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

    /**
     * Returns topLayout, the monitor_top video area.
     */
    public static ConstraintLayout getContentLayout(ObveRaFragment fragment) {
        return fragment.topLayout;
    }

    /**
     * Forwards to hideControls, which always hides the loading layout; the two flags only decide
     * whether connected is cleared.
     */
    public static void setLiveControls(ObveRaFragment fragment, boolean z, boolean z2) {
        fragment.hideControls(z, z2);
    }

    /**
     * Positions 0, 1 and 2 send CHANGE_RESOLUTION with 1440, 1080 and 360 and relabel both
     * resolution buttons; position 0 also shows the 2K dialog until it has been confirmed for this
     * device. Any other position sends nothing but still shows the default text and reattaches.
     * Refused with a toast while recording.
     */
    private void switchResolution(int position) {
        if (camera == null) {
            return;
        }
        if (isRecordingVideo && activity != null) {
            ToastUtil.showTop(activity, activity.getResources().getString(R.string.live_view_record_resolution_block));
            return;
        }
        // The default text belongs to position 0; the other cases replace it.
        int tipResId = R.string.live_view_switching_to_fhd_please_wait;
        switch (position) {
            case 0:
                sendCommand("CHANGE_RESOLUTION,1440");
                setResolutionIndex(position);
                if (!isProFeatureEnabled()) {
                    show2kDialog();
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
        // One second after the command the listeners are registered again, the video view
        // reattached and the live view restarted without the loading ring.
        handler.postDelayed(() -> reattachCamera(), CAMERA_RELOAD_DELAY_MS);
    }

    public static MusicPlayerViewOld getMusicPlayer(ObveRaFragment fragment) {
        return fragment.musicPlayer;
    }

    /**
     * Cancels and drops the hide timer and its task; releaseLiveView calls this during teardown.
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
     * Saves the current frame as this device's thumbnail, then posts it as PNG bytes with
     * cameraUid and 0 in a SnapshotEvent. Called when the fragment is hidden or paused under the
     * conditions checked there. Long.MAX_VALUE is passed as the third capture argument; any
     * exception is caught and dropped.
     */
    private void captureScreenshot() {
        if (ScreenUtils.isExternalStorageMounted() && camera != null && activity != null) {
            String snapshotFile = SimThumbnailUtils.getThumbnailFilePath(activity, camera.getOnlineStatus(), camera.getDeviceNickname());
            try {
                if (camera.TK_setSnapshotByCurrentBitmap(0, snapshotFile, Long.MAX_VALUE, false)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(snapshotFile);
                    SimThumbnailUtils.saveThumbnail(snapshotFile);
                    EventBus.getDefault().post(new SnapshotEvent(ScreenUtils.bitmapToPngBytes(bitmap), cameraUid, PERMISSION_DENIED));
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
     * permissionStatus, babyVoicePermission, settings and babyAge are read back in initButtons;
     * isPlay is stored alongside them.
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
     * Runs once, on the first lullaby list reply, guarded by lullabyRequested. babyInfo must be
     * non-null, and a volume that is not an integer throws NumberFormatException.
     */
    private void setupMusicPlayer() {
        if (musicPlayer == null) {
            return;
        }

        musicPlayer.setMusicList(musicList, DEFAULT_MUSIC_INDEX);
        if (!TextUtils.isEmpty(babyInfo.getVolume())) {
            musicPlayer.setCurVolume(Integer.parseInt(babyInfo.getVolume()));
        }
        // musicAutoPlay "1" marks the player as playing; any other value, null included, marks it
        // stopped.
        musicPlayer.setMusicPlaying("1".equals(musicAutoPlay));


        // If the same title appears twice the later index wins, because the loop does not stop at
        // the first match.
        if (curMusic != null) {
            for (int i = 0; i < musicList.size(); i++) {
                if (curMusic.equals(musicList.get(i))) {
                    musicPlayer.setCurMusic(i);
                }
            }
        }
    }

    /**
     * Returns controlLayout, the same LinearLayout as loadingLayout (proLoadingLayout).
     */
    public static LinearLayout getRecordLayout(ObveRaFragment fragment) {
        return fragment.controlLayout;
    }
    public String videoFilePath;
    public TextView closeView;
    public Dialog loadingDialog;
    public CardView sleepCard;
    public RelativeLayout playerContainer;
    public RelativeLayout portraitControls;
    public ImageView snapshotButton;
    public ActivityResultLauncher<Intent> activityLauncher;
    public ImageView backButton1;
    public String newVersionName;
    public RelativeLayout recordingBar;
    public String settingsJson;
    public TextView recordTimeText;
    public RelativeLayout bottomControls;
    /**
     * Reset to 0 by releaseCamera and onFrameReady.
     */
    public int orientationMode;
    public String cameraUid;
    public ScrollView infoScroll;
    public String currentAlbum;
    public boolean fullScreen;
    public RelativeLayout fmButtonLayout;
    public boolean isMuted;
    public ButtonM btnCancel;
    public ConstraintLayout topLayout;
    public int connectState;
    public ConstraintLayout bottomPanel;
    public boolean isPendingStart;
    public ImageView recordButton;
    public TaskExecutor deviceStatus;
    public ImageView soundButton;
    /**
     * Sent as RECEIVE_CODE to the settings and fence screens.
     */
    public int receiveCode;
    /**
     * Seconds of the current recording: incremented by message 91 and reset to 0 by
     * stopSleepTimers and when a recording is stopped.
     */
    public int elapsedSeconds;
    public ImageView ivMenuSettings;
    public ImageView backButton2;
    public TextView bottomText;
    /**
     * Indexes 0, 1 and 2 are the 2K, 1080 and 360 labels, matching the switchResolution positions
     * and applyQuality.
     */
    public final int[] resolutionLabels = new int[]{R.string.baby_monitor_resolution_2k, R.string.baby_monitor_resolution_1080, R.string.baby_monitor_resolution_360};
    /**
     * Latest firmware number from the server; empty until checkFirmwareUpdate parses one.
     */
    public String currentVersion = "";
    public String deviceKey2 = "";
    /**
     * Last value given to setSoundEnabled; it is passed on as the mute flag of updateVoiceIcon and
     * is forced to true for shared accounts without voice permission.
     */
    public boolean soundEnabled = true;
    /**
     * Cleared by onNoMoreRemind; read through isVersionCheckedFlag.
     */
    public boolean isCameraOn = true;
    /**
     * Tick counter for codes 5 and 14; resetPlayState sets it back to 0.
     */
    public int cameraStatus = 0;
    /**
     * AudioPlayer for FM playback; audioPlayer is initialised to this same instance.
     */
    public final AudioPlayer deviceControlHelper = new AudioPlayer();
    public Handler handlerInstance;
    public final InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener;

    /**
     * Sets fullScreen and shows one set of controls or the other; only visibility changes here,
     * while enterFullscreen and exitFullscreen change sizes and orientation. The recording state
     * carries over: the landscape bar and record icon, or the portrait timer row and record icon,
     * follow isRecordingVideo and elapsedSeconds.
     */
    private void applyOrientationLayout(boolean isFullscreen) {
        fullScreen = isFullscreen;
        updateVoiceIcon(soundEnabled);
        applySpeakerState(isSpeaking);
        if (isFullscreen) {
            if (isRecordingVideo) {
                recordingBar.setVisibility(View.VISIBLE);
                recordTimeText.setText(DateTimeHelper.formatDuration(elapsedSeconds));
                // snapshotButton is the landscape record button (btn_full_videoRecord), so it gets
                // record icons.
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
            // The landscape pad is shown for owners, and for shared accounts only when the
            // camera's encryption key is "0"; otherwise the method returns without changing the
            // pad's visibility.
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
            // Without an activity the portrait record row is not restored.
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

    /**
     * Reattaches an existing session to the view rather than reconnecting: it registers the
     * listeners, sends "start" unless cameraStarted is set, and starts the show only while
     * autoPlay is still true. Without network it only shows a toast and leaves the flags as they
     * were. With a null camera or video view the attach is skipped, yet actionsEnabled is still
     * set and autoPlay and isPendingStart cleared.
     */
    private void connectCamera() {
        if (activity == null) return;
        if (!ScreenUtils.isNetworkConnected(activity)) {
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
            // cameraStarted mirrors the hidden flag from onHiddenChanged, so a hidden fragment
            // does not send "start".
            if (!cameraStarted) {
                CameraCommands.sendCommand(camera, "start");
            }
            if (autoPlay) {
                camera.TK_startShow(0, false, false, false);
            }
            // The view is detached and attached again so it binds to channel 0 of the current
            // camera.
            videoView.TK_deattachCamera();
            videoView.TK_attachCamera(camera, 0);
            setSoundEnabled(soundEnabled);

            // Shares this device's push notice settings together with deviceKey2, the stored
            // USERUID.
            PushManager.pushNoticeShare(deviceKey2, camera.getDeviceNickname(), camera.getAlarmConfig());
        }
        actionsEnabled = true;
        autoPlay = false;
        isPendingStart = false;
    }

    /**
     * Called when a reply reports MusicState "1" for this camera. The label and CHECK_ONLINE are
     * refreshed only when the title changed (and closeView exists) or the FM button is hidden;
     * currentAlbum then remembers the title so the same reply does not redo them. curMusic must be
     * non-null on that path.
     */
    private void updatePlayingDevice() {
        musicPlayer.setMusicPlaying(true);
        if ((!TextUtils.equals(curMusic, currentAlbum) && closeView != null) || fmButtonLayout.getVisibility() != View.VISIBLE) {
            sendCommand("CHECK_ONLINE");
            fmButtonLayout.setVisibility(View.VISIBLE);
            String device = curMusic;
            // Titles longer than 4 characters widen the label to dp_110; for example "Rain" keeps
            // the width and "Lullaby" widens it.
            if (device.length() > 4)
                setTextViewWidth(closeView, R.dimen.dp_110);
            closeView.setText(getResources().getString(R.string.device_playing) + curMusic);
            setupMarqueeText(closeView);
        }
        currentAlbum = curMusic;
        // The AudioPlayer is given the title on every call, even when nothing else changed.
        deviceControlHelper.play(currentAlbum);
    }

    public static CricleProgressBarTextView getProgressView(ObveRaFragment fragment) {
        return fragment.progressView;
    }

    public static int getVolume(ObveRaFragment fragment) {
        return fragment.babyStatus;
    }

    /**
     * Asks the OTA server for the newest firmware of this device type. On success the text between
     * the first '.' and ".zip" becomes currentVersion, so "fw.205.zip" gives "205". A worker
     * thread then waits for the first device reply and, when that number is greater than the
     * device's own, sends CHECK_UPDATE with it and sets babySleeping. Network errors are ignored.
     */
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
                                setCurrentVersion(ObveRaFragment.this, bean.getData().substring(bean.getData().indexOf(".") + 1, bean.getData().indexOf(".zip")));
                            }
                            // The comparison runs on its own thread because checkVersion sleeps
                            // until babyInfo is available.
                            new Thread(this::checkVersion).start();
                        }
                    }

                    // 等待设备信息返回后比较固件版本
                    private void checkVersion() {
                        // Polls every 100 ms with no upper bound; babyInfo is set by
                        // receiveIOCtrlMessage.
                        while (getBabyInfo(ObveRaFragment.this) == null) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                new StringBuilder().append("固件版本获取线程中断出现异常[").append(e.getMessage()).append("]");
                            }
                        }
                        String ver = getBabyInfo(ObveRaFragment.this).getVER();
                        if (ver == null) return;
                        // Only the part before '/' is compared: VER "198/205" gives 198, so with
                        // currentVersion "205" the check sends CHECK_UPDATE,205. Both strings must
                        // parse as int or parseInt throws.
                        if (ver.contains("/")) {
                            ver = ver.substring(0, ver.indexOf("/"));
                        }
                        if (!TextUtils.isEmpty(getRtspUrl(ObveRaFragment.this)) && !TextUtils.isEmpty(ver) && Integer.parseInt(getRtspUrl(ObveRaFragment.this)) > Integer.parseInt(ver)) {
                            sendCameraCommand(ObveRaFragment.this, "CHECK_UPDATE," + getRtspUrl(ObveRaFragment.this));
                            // babySleeping true makes openFmPlayer refuse and makes onClick delay
                            // the snapshot permission request by 1 s.
                            setBabySleeping(ObveRaFragment.this, true);
                        }
                    }

                    @Override
                    public void onError(Call call, IOException e) {
                    }
                });
    }

    /**
     * Returns true while awake; while isSleeping it shows the sleeping toast and returns false.
     */
    private boolean checkNotSleeping() {
        if (!isSleeping) return true;
        if (activity != null) {
            ToastUtil.showTop(activity, getString(R.string.baby_sleeping));
        }
        return false;
    }

    /**
     * Returns receiveCode, not elapsedSeconds.
     */
    public static int getElapsedSeconds(ObveRaFragment fragment) {
        return fragment.receiveCode;
    }

    /**
     * Ends the screen when getIsPrivate() is 0 and the server time lies inside the configured
     * watch time; otherwise connects the camera. A parse failure, including a null JSON for which
     * Gson returns null and the next call throws, is caught and also leads to connectCamera.
     */
    private void checkWatchTime() {
        try {
            SetPermissionBean setPermission = new Gson().fromJson(settingsJson, SetPermissionBean.class);
            if (setPermission.getIsPrivate() == 0) {
                WatchTimeUtils watchTimeUtils = WatchTimeUtils.INSTANCE;
                if (watchTimeUtils.isInWatchTime(watchTimeUtils.getServerTime(), setPermission.getWatchtime())) {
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

    /**
     * Stores true under BABY_PRO_2K plus the device nickname in the BABY_PRO preferences;
     * isProFeatureEnabled reads the same key. camera must be non-null.
     */
    private void markBabyPro2k() {
        String key = "BABY_PRO_2K" + camera.getDeviceNickname();
        SPUtils.getInstance("BABY_PRO").put(key, true);
    }

    /**
     * Starts or stops a local recording on a connected camera; without a session and channel 0 it
     * does nothing. Starting locks the record button for about 2 s through startRefreshTimer,
     * creates the file path, switches the UI to the recording state and runs startRecording on the
     * executor; stopping switches the UI back and runs stopRecording there.
     */
    private void toggleRecording() {
        if (activity == null) return;
        if (camera != null) {
            if (camera.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
                if (!isRecordingVideo) {
                    if (ScreenUtils.isExternalStorageMounted()) {
                        startRefreshTimer();
                        // The String field getDisconnectedLayout holds the recording file path
                        // used by startRecording and stopRecording.
                        getDisconnectedLayout = FilePathUtil.createVideoFilePath(activity, camera.getDeviceNickname());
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
                        // withAudio is true only for a shared account lacking voice permission
                        // (both values non-zero), and startRecording then records without audio;
                        // for owners it is false and the normal recording call is used.
                        boolean withAudio = permissionStatus != 0 && babyVoicePermission != 0;
                        deviceStatus.execute(() -> startRecording(withAudio));
                    } else {
                        ToastUtil.showBottom2(activity, getString(R.string.tips_no_sdcard));
                    }
                } else {
                    // isRecordingVideo and elapsedSeconds are cleared on the main thread before
                    // the stop runs on the executor, so the clock stops posting at once.
                    isRecordingVideo = false;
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

    /**
     * Returns cameraStatus, the tick counter of codes 5 and 14.
     */
    public static int getOfflineTimes(ObveRaFragment fragment) {
        return fragment.cameraStatus;
    }

    /**
     * Opens the session when needed and starts the show. szHostAddress is cleared first so the
     * watcher from checkStatusAsync waits for a fresh reply; that watcher runs even when the
     * method returns early below, so without a camera or with registTutk false it times out after
     * 20 s and message 9 starts the retries.
     */
    private void startConnection() {
        szHostAddress = "";
        checkStatusAsync(result -> notifyConnectTimeout(result));
        if (camera == null) return;
        if (!SpUtils.getBoolean(activity, "registTutk")) return;
        camera.setFirstFrameReceived(false);
        if (!camera.TK_isSessionConnected()) {
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
            camera.TK_connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
        }
        if (!camera.TK_isChannelConnected(0)) {
            camera.TK_start(0);
        }
        camera.TK_registerIOTCListener(camera.iotcListener);
        camera.TK_registerVideoDataListeners(camera.videoDataListener);
        camera.TK_registerFrameInfoListener(frameInfoListener);
        // cameraUid is needed by sendCommand, which drops commands while it is null.
        cameraUid = camera.getIpAddress();
        camera.TK_startShow(0, false, false, false);
        soundButton.setEnabled(true);
        sendCommand("CHECK_ONLINE");
        // isMuted true stops receivePushMsgCameraObject from starting another HTTP status refresh
        // on later camera events.
        isMuted = true;
    }

    /**
     * Stores the version under BABY_VER_ plus the nickname, after which isVersionChanged returns
     * false for it and the prompt stops offering it. Written by onNegative; camera must be
     * non-null.
     */
    private void saveFirmwareVersion(String version) {
        String key = "BABY_VER_" + camera.getDeviceNickname();
        SPUtils.getInstance("BABY").put(key, version);
    }

    public static String getNewVersionName(ObveRaFragment fragment) {
        return fragment.newVersionName;
    }

    /**
     * Switches to landscape: the video area, background image and video view are stretched to
     * MATCH_PARENT, the thumbnail reloaded, the landscape controls shown, landscape and the
     * fullscreen window flag requested, open update dialogs dismissed, and the saved VideoScale
     * (default 0) applied. The zoom is reset first so a portrait zoom does not carry over.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void enterFullscreen() {
        if (hostActivity == null) return;
        videoView.resetZoom();
        ViewGroup.LayoutParams layoutParams;
        layoutParams = topLayout.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        topLayout.setLayoutParams(layoutParams);
        // ivMenuSettings is the same ImageView as monitorBackground (iv_monitor_background).
        layoutParams = ivMenuSettings.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        ivMenuSettings.setLayoutParams(layoutParams);
        layoutParams = videoView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        videoView.setLayoutParams(layoutParams);
        checkCameraState();
        applyOrientationLayout(true);
        hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        hostActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (dialogFragment != null) dialogFragment.dismissAllowingStateLoss();
        if (firmwareDialog != null) firmwareDialog.dismissAllowingStateLoss();
        setVideoScale(MMKV.defaultMMKV().decodeInt("VideoScale", 0));
    }

    /**
     * Hands the live stream to the floating window: the host activity finishes and an ordered
     * broadcast, limited to this app's package, carries the camera parcel, the mute state and the
     * settings JSON to the FLOATWINDOW receiver registered in registerFloatWindowReceiver.
     */
    private void sendFloatWindowBroadcast() {
        hostActivity.finish();
        Intent intent = new Intent();
        intent.setAction("com.bridarex.cn.aiothd.action.FLOATWINDOW");
        intent.setPackage(hostActivity.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putParcelable("camera", camera);
        bundle.putString("type", "tutk");
        bundle.putString("deviceType", "babypro");
        bundle.putBoolean("isVolumeMute", soundEnabled);
        bundle.putString("settings", settingsJson);
        intent.putExtras(bundle);
        hostActivity.sendOrderedBroadcast(intent, null);
        // The receiver unregisters itself once the broadcast reaches it.
        floatWindowReceiverRegistered = false;
    }

    /**
     * Returns isCameraOn, cleared by onNoMoreRemind.
     */
    public static boolean isVersionCheckedFlag(ObveRaFragment fragment) {
        return fragment.isCameraOn;
    }

    /**
     * Back to portrait: drawer closed, zoom reset, orientation and window flag restored, and the
     * video area and video view sized to the screen width with a 16:9 height; a 1080-pixel wide
     * display gives 1080 × 9 / 16 = 607.5, stored as 607.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void exitFullscreen() {
        if (hostActivity == null) return;
        setDrawerOpen(false);
        videoView.resetZoom();
        ViewGroup.LayoutParams layoutParams = topLayout.getLayoutParams();
        ViewGroup.LayoutParams layoutParams2 = videoView.getLayoutParams();
        float displayWidth = getResources().getDisplayMetrics().widthPixels;
        float playerHeight = getResources().getDisplayMetrics().widthPixels * 9.0f / 16.0f;
        hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        hostActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        layoutParams.width = layoutParams2.width = (int) displayWidth;
        layoutParams.height = layoutParams2.height = (int) playerHeight;
        topLayout.setLayoutParams(layoutParams);
        videoView.setLayoutParams(layoutParams2);
        applyOrientationLayout(false);
        // A firmware prompt held back in landscape is offered here when firmwareVersion equals the
        // server's currentVersion and that version has not been dismissed for this device.
        if (hasNewVersion && !TextUtils.isEmpty(firmwareVersion) && !TextUtils.isEmpty(currentVersion) && !fullScreen) {
            if (firmwareVersion.equals(currentVersion) && this.isVersionChanged(firmwareVersion)) {
                this.showNoticeDialog(getString(R.string.firmware_update_discover_new_version), this.newVersionName, this.currentVersion, this.getString(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately), this.getString(R.string.splash_screen_update_vertion_dialog_negative_button_later), this.getString(R.string.firmware_version_no));
            }
        }
    }

    /**
     * Every command leaves on channel 0 as IO-control type 800 after EncryptUtils.encryptIfEnabled
     * with cameraUid. Commands are dropped silently while camera or cameraUid is null, for example
     * before startConnection or a camera event sets cameraUid. getBytes uses the platform default
     * charset.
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
     * frameCount keeps the selected index for the resolution popup and dialog. index must be 0, 1
     * or 2, or resolutionLabels throws ArrayIndexOutOfBoundsException.
     */
    private void setResolutionIndex(int index) {
        this.frameCount = index;
        btnCancel.setText(resolutionLabels[index]);
        btnRetry.setText(resolutionLabels[index]);
    }

    /**
     * Returns connectState, which releaseLiveView resets to 0.
     */
    public static int getQualityLevel(ObveRaFragment fragment) {
        return fragment.connectState;
    }

    public static TextView getRecordingStatusText(ObveRaFragment fragment) {
        return fragment.bottomText;
    }

    /**
     * Called from receiveIOCtrlMessage with the VER string and the DEVID when nothing is stored
     * for that DEVID; both go to FirmwareDialogHelper.checkAndShowPrompt with onCameraCommand as
     * the callback that opens the firmware dialog.
     */
    private void showPermissionDialog(String title, String message) {
        FragmentActivity activity = this.activity;
        if (activity == null) return;
        FirmwareDialogHelper.INSTANCE.checkAndShowPrompt(activity, 5, title, message, (key, value, code, extra) -> onCameraCommand(key, value, code, extra));
    }

    public static ActivityResultLauncher getActivityResultLauncher(ObveRaFragment fragment) {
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

    /**
     * Fetches the update notes. Code 500713 sends the user to login; code 1 parses the server
     * version between the first '.' and ".zip" and turns each '｜' in the notes into a newline.
     * When notes exist, the update dialog opens only in portrait when the given version equals the
     * server version and has not been dismissed for this device; otherwise musicPlaying is set to
     * true.
     */
    private void checkOtaContent(String version) {
        if (activity == null) return;
        OkHttp3Utils.getInstance().postAsync(ServerConfig.getServerPath("ota/ota/getOtaContent", 0),
                UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceType("" + camera.getOnlineStatus())),
                new JsonCallback<UpdateContentBean>() {
                    // This field shadows the fragment's latestVersion; only the callback's own
                    // copy is written.
                    public String latestVersion;

                    @Override
                    public void onSuccess(UpdateContentBean bean) {
                        if (bean == null) return;
                        if (500713 == bean.getIs_success()) {
                            Router.jumpToLogin(activity, true, true);
                        } else if (1 == bean.getIs_success()) {
                            UpdateContentBean.UpdateContentBeanDetail detail = bean.getData();
                            if (detail.getVersionNum().contains(".zip")) {
                                latestVersion = detail.getVersionNum().substring(detail.getVersionNum().indexOf(".") + 1, detail.getVersionNum().indexOf(".zip"));
                            }
                            if (!TextUtils.isEmpty(detail.getContent())) {
                                ObveRaFragment.this.upgradeInfo = detail.getContent().replace("｜", "\n");
                                if (!isSpeakDisabled(ObveRaFragment.this) && !TextUtils.isEmpty(version) && !TextUtils.isEmpty(latestVersion) && version.equals(latestVersion) && isVersionChanged(version)) {
                                    ObveRaFragment fragment = ObveRaFragment.this;
                                    showNotice(fragment, fragment.getString(R.string.firmware_update_discover_new_version), getNewVersionName(ObveRaFragment.this), latestVersion, ObveRaFragment.this.getString(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately), ObveRaFragment.this.getString(R.string.splash_screen_update_vertion_dialog_negative_button_later), ObveRaFragment.this.getString(R.string.firmware_version_no));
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
     * Disabled when the settings, FM, album or sleep-report screens are opened from here; onPause
     * and getContentView enable it again.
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

    public BasePopupView mPopupView;
    public String temperatureUnit = "0";

    public boolean floatWindowAllowed;
    public ImageView fullscreenIcon, ivFullscreen, ivSpeaker, batteryView, ivCall, floatWindowButton;
    public CardView cardPreview, cardBottom;
    public AppCompatTextView leftTextView;
    public TextView nightModeView;
    public ButtonM btnRetry, btnSettings;

    public String deviceInfo, disableNotify, fenceDisplay, fenceDetectSense, fenceDetectValue, channelKey2;
    public int babyVoicePermission;
    /**
     * batteryLevel and fenceOffset hold permission flags from parsePermissionSettings:
     * batteryLevel 1 turns off the moments slideshow, and fenceOffset is sent to the album as
     * collect.
     */
    public int batteryLevel = 0, fenceOffset = 0;
    /**
     * Cleared when another screen is opened from here; releaseLiveView sets it again.
     */
    public boolean resumable = true;
    public String closeAi = "0";
    /**
     * Checked by onPause, together with connected, before a thumbnail is taken.
     */
    public boolean cameraReady;
    public boolean getSnapshotView;

    /**
     * Shared accounts only get a toast. For owners the camera and device info are posted on
     * EventBus and the cached device settings packed into a bundle for BabyProSettingActivity
     * under request code 1; onActivityResult case 1 reads the edited values back. The stream is
     * then paused: loading hidden, polling stopped, talk ended, sound to the phone stopped and
     * "suspend" sent.
     */
    private void openSettings() {
        if (permissionStatus != 0) {
            if (activity == null) {
                return;
            }
            ToastUtil.showBottom2(activity, getString(R.string.account_authorization));
        } else if (camera != null) {
            setCardEnabled(false);
            EventBus.getDefault().post(new CameraEvent("camera", camera));
            EventBus.getDefault().post(new DeviceEvent("dev", deviceInfo));
            Bundle bundle = new Bundle();
            bundle.putString("FLAG_AROUT", "BABYCAM");
            bundle.putString("deviceName", camera.getUid());
            bundle.putString("deviceId", camera.getDeviceNickname());
            bundle.putString("baby_Face", babyFace);
            bundle.putString("baby_Block", babyBlock);
            bundle.putString("baby_DANGER", babyDanger);
            bundle.putString("baby_FENCE", babyFence);
            bundle.putString("baby_EASE", babyEase);
            bundle.putString("baby_MUSIC_APPEASING", appeaseMusic);
            bundle.putString("baby_BREATHING_LED", breathingLed);
            bundle.putString("baby_CRY_DETECT_SENSE", cryDetectSense);
            bundle.putString("baby_RES", babyResolution);
            bundle.putString("FH", fenceDetectSense);
            bundle.putString("FC", fenceDetectTime);
            bundle.putString("FV", fenceDetectValue);
            bundle.putString("SATU", satu);
            bundle.putString("CONT", cont);
            bundle.putString("LUMI", lumi);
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
            bundle.putString("baby_set_DANGER", dangerActivity);
            bundle.putString("baby_set_FENCE", fenceActivity);
            bundle.putString("baby_FIRMWARE", firmware);
            bundle.putString("baby_VER", version);
            bundle.putString("IP", ipAddress);
            bundle.putString("RTSP", rtspAddress);
            bundle.putBoolean("isH265Encode", h265Enabled);
            bundle.putString("baby_SLEEP_TRACKING", sleepTracking);
            bundle.putString("AIBOX", aiBox);
            bundle.putString("DISABLE_NOTIFY", disableNotify);
            bundle.putString("CAMERA_MODEL", cameraModel);
            bundle.putString("WIFI_SIGNAL", wifiSignal);
            bundle.putString("WIFI_SSID", wifiSsid);
            bundle.putString("SD_STATUS", sdStatus);
            bundle.putString("mac_address", macAddress);
            bundle.putString("NOTIFY_TIME", notifyTime);
            bundle.putString("CLOSE_AI", closeAi);
            bundle.putInt("babyVoicePermission", babyVoicePermission);
            bundle.putString("ILD", ild);
            Intent intent = new Intent(getContext(), BabyProSettingActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1);
            hideControls(false, false);
            releaseCamera();
            if (isSpeaking) {
                toggleSpeak();
            }
            camera.TK_stopSoundToPhone(0);
            CameraCommands.sendCommand(camera, "suspend");
            // backgrounded makes stopPlayback skip its teardown and onPause skip the thumbnail
            // while settings are open; onResume clears it.
            backgrounded = true;
            VerticalDrawerControlLayout drawer = this.drawerLayout;
            if (drawer != null && drawer.isOpen()) {
                setDrawerOpen(false);
            }
        }
    }

    /**
     * Reads the newInstance arguments and adapts the header to the account. Owners
     * (permissionStatus 0) get the settings text and sleep icon 500 ms later through
     * showSleepControls; shared accounts lose them, get a 45 dp spacer and have their permissions
     * parsed from the settings JSON. Without arguments nothing is set.
     */
    private void initButtons() {

        BaseBundle bundle = getArguments();
        if (bundle == null) {
            return;
        }

        permissionStatus = bundle.getInt("permissionStatus");
        babyVoicePermission = bundle.getInt("babyVoicePermission");
        settingsJson = bundle.getString("settings");
        babyAge = bundle.getString("babyAge");

        if (activity != null) {

            // Sticky camera events are delivered when getContentView registers with EventBus, so
            // camera may already be set; otherwise the product name is shown.
            titleText.setText(camera != null ? camera.getUid() : activity.getString(R.string.baby_monitor_pro));
            titleText.setSingleLine(true);
            titleText.setSelected(true);
            subtitleView.setText(camera != null ? camera.getUid() : activity.getString(R.string.baby_monitor_pro));
            subtitleView.setSingleLine(true);
            subtitleView.setSelected(true);
        }

        if (camera != null) {
            // The drawer allows full control for owners, or when the camera's encryption key is
            // "0".
            drawerLayout.setPermissionStatus(permissionStatus == 0 || "0".equals(camera.getEncryptionKey()));
        }

        if (permissionStatus != 0) {
            settingText.setVisibility(View.GONE);
            batteryView.setVisibility(View.GONE);
            landscapeBackView.setVisibility(View.VISIBLE);

            // nightModeView is the tv_playback_setting view; shared accounts see it only when the
            // device version is "0".
            if (camera != null && "0".equals(camera.getDeviceVersion())) {
                nightModeView.setVisibility(View.VISIBLE);
            } else {
                nightModeView.setVisibility(View.GONE);
            }
            RelativeLayout.LayoutParams  params = (RelativeLayout.LayoutParams) landscapeBackView.getLayoutParams();
            params.width = getResources().getDimensionPixelSize(R.dimen.dp_45);
            landscapeBackView.setLayoutParams(params);
            if (camera != null && !"0".equals(camera.getEncryptionKey())) {
                controlView.setVisibility(View.GONE);
            }
            parsePermissionSettings(settingsJson);
        } else {
            new Handler().postDelayed(() -> showSleepControls(), 500);
        }
    }

    /**
     * Turns each switch of the settings JSON into a 0 or 1 flag, any non-zero switch giving 1:
     * music sets accountPermission (blocks FM, the FM card and the album), marvellous sets
     * batteryLevel (no slideshow), allowSpeak sets fenceSenseLevel (blocks talk), collect sets
     * fenceOffset (sent to the album). Empty JSON gives all 0, a null bean keeps the old values,
     * and malformed JSON throws from Gson.
     */
    private void parsePermissionSettings(String json) {
        if (!TextUtils.isEmpty(json)) {
            SetPermissionBean bean = new Gson().fromJson(json, SetPermissionBean.class);
            if (bean != null) {
                accountPermission = bean.getMusic() != 0 ? 1 : 0;
                batteryLevel = bean.getMarvellous() != 0 ? 1 : 0;
                fenceSenseLevel = bean.getAllowSpeak() != 0 ? 1 : 0;
                fenceOffset = bean.getCollect() != 0 ? 1 : 0;
            }
        } else {
            accountPermission = 0;
            batteryLevel = 0;
            fenceSenseLevel = 0;
            fenceOffset = 0;
        }
    }

    /**
     * Loads the stored thumbnail of this device into the background image: checkThumbnailFile
     * passes a Boolean to loadThumbnail, which loads and shows the image only when it is true.
     */
    private void checkCameraState() {

        if (camera != null && activity != null) {
            String path = camera.loadSimFile(activity, camera.getOnlineStatus(), camera.getDeviceNickname());
            SimThumbnailUtils.checkThumbnailFile(path, result -> loadThumbnail(path, result));
        }
    }

    /**
     * Registers the shared FloatWindowReceiver once; the flag blocks a second registration and
     * tells onDestroy whether to unregister.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void registerFloatWindowReceiver() {
        if (floatWindowReceiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bridarex.cn.aiothd.action.FLOATWINDOW");
        // From API 33 the export flag can be passed explicitly. It is not exported, as only this
        // app's own pages send the float-window broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hostActivity.registerReceiver(FloatWindowReceiver.getInstance(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            hostActivity.registerReceiver(FloatWindowReceiver.getInstance(), filter);
        }
        floatWindowReceiverRegistered = true;
    }

    private boolean floatWindowReceiverRegistered;

    /**
     * Unregisters only when this fragment registered the receiver and sendFloatWindowBroadcast has
     * not cleared the flag; unregistering a receiver that is not registered would throw
     * IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        if (floatWindowReceiverRegistered && hostActivity != null) {
            hostActivity.unregisterReceiver(FloatWindowReceiver.getInstance());
            floatWindowReceiverRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * Routes most taps to onClick; the moments card, settings area and album area use multi-click
     * listeners instead. Talk, mute, record and snapshot start disabled and are released by the
     * first frame (message 661) or an EnabledFlag event.
     */
    private void bindViewListeners() {

        floatWindowButton.setVisibility(View.VISIBLE);
        ivCall.setVisibility(View.VISIBLE);
        fullScreenButton.setOnClickListener(this);
        floatWindowButton.setOnClickListener(this);
        ivCall.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        speakButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        videoView.setOnClickListener(this);
        pictureButton.setOnClickListener(this);
        fullScreenButton2.setOnClickListener(this);
        backButton.setOnClickListener(this);
        deviceStateIcon.setOnClickListener(this);
        // This listener is replaced further down, because setOnClickListener keeps only the last
        // listener set.
        cardPreview.setOnClickListener(this);
        batteryView.setOnClickListener(this);
        deviceStateText2.setOnClickListener(this);
        recordButton.setClickable(false);
        ivFullscreen.setClickable(false);
        pictureButton.setEnabled(false);
        speakButton.setClickable(false);
        soundButton.setClickable(false);
        snapshotButton.setClickable(false);
        ivSpeaker.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        fullscreenIcon.setOnClickListener(this);
        ivFullscreen.setOnClickListener(this);
        btnRetry.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
        ivRecord.setOnClickListener(this);
        sleepCard.setOnClickListener(this);
        cardBottom.setOnClickListener(this);
        bottomControls.setOnClickListener(this);
        layoutControlBar.setOnClickListener(this);
        controlsLayout.setFocusable(false);
        leftTextView.setOnClickListener(this);
        fenceMenuButton.setOnClickListener(this);
        nightModeView.setOnClickListener(this);

        videoView.setOnControlListener(new VideoMonitorDrag.ControlListener() {
            @Override
            public void onTap() {
                // A tap on the video calls the one-argument setControlsVisible with
                // areControlsVisible.
                setSleepSwitch(ObveRaFragment.this, isVisibleFlag(ObveRaFragment.this));
            }

            @Override
            public void onMove(String s, int i) {

            }
        });

        videoView.TK_setMonitorListener(new InterfaceCtrl.SimpleMonitorListener() {

            @Override
            public void monitorIsReady(int i, boolean b) {

                // A ready monitor is handled like a first frame.
                getHandler(ObveRaFragment.this).sendEmptyMessage(661);
            }
        });

        // Only the first tap of a multi-click sequence opens the album
        cardPreview.setOnClickListener(new ClickUtils.OnMultiClickListener(10) {
            @Override
            public void onBeforeTriggerClick(View v, int pos) {

                // Shared accounts with the music restriction (accountPermission 1) cannot open the
                // album.
                if(ObveRaFragment.this.accountPermission==1){
                    ToastUtil.showBottom2(activity, getResources().getString(R.string.share_accout_no_permission));
                    return;
                }

                if (1 == pos) {

                    // resumable is cleared, the drawer closed and the sleep card disabled before
                    // the album opens.
                    setResumable(ObveRaFragment.this, false);

                    VerticalDrawerControlLayout localMenuSettings = getDrawerLayout(ObveRaFragment.this);
                    if (localMenuSettings != null) {
                        setControlsVisible(ObveRaFragment.this, false);
                    }

                    setMuteState(ObveRaFragment.this, false);

                    Bundle bundle = new Bundle();
                    if (getCamera(ObveRaFragment.this) != null) {
                        bundle.putString("deviceId", getCamera(ObveRaFragment.this).getDeviceNickname());
                    }
                    bundle.putInt("permissionStatus", getPermissionStatus(ObveRaFragment.this));
                    bundle.putInt("collect", ObveRaFragment.this.fenceOffset);
                    bundle.putString("flag", "babyPro");
                    bundle.putInt("deviceType", 5);
                    ActivityNavigator.start(activity, BabyAlbumActivity.class, bundle);
                }
            }

            @Override
            public void onTriggerClick(View v) {
            }
        });

        // The first tap opens the settings for the owner, with the link up and the baby awake.
        settingLayout.setOnClickListener(new ClickUtils.OnMultiClickListener(10) {
            @Override
            public void onBeforeTriggerClick(View v, int pos) {
                if (1 == pos && isCameraReady() && checkNotSleeping()) {
                    openSettings();
                }
            }

            @Override
            public void onTriggerClick(View v) {
            }
        });

        albumLayout.setOnClickListener(new ClickUtils.OnMultiClickListener(10) {
            @Override
            public void onBeforeTriggerClick(View v, int pos) {
                // Owner only. On the first tap with a connected camera and a device reply already
                // received, the tap is forwarded to onClick with playbackSettingText, which opens
                // playback unless the device sleeps.
                if (getPermissionStatus(ObveRaFragment.this) == 0) {
                    if (activity == null) return;
                    if (1 == pos) {
                        boolean isConnected = getCamera(ObveRaFragment.this) != null && getCamera(ObveRaFragment.this).TK_isSessionConnected() && getCamera(ObveRaFragment.this).TK_isChannelConnected(0);

                        if (!isConnected || TextUtils.isEmpty(getDeviceName(ObveRaFragment.this))) {

                            ToastUtil.showTop(activity, getString(R.string.camera_connet));

                        } else if (!isSleeping(ObveRaFragment.this)) {
                            ObveRaFragment.this.onClick(ObveRaFragment.this.playbackSettingText);
                        } else {
                            ToastUtil.showTop(activity, getString(R.string.baby_sleeping));
                        }
                    }
                }
            }

            @Override
            public void onTriggerClick(View v) {
            }
        });

        // Drawer drag, pad and music-player callbacks are attached last, once every view has been
        // found.
        setupDragCallback();
        bindControlListeners();
        initMusicPlayerCallback();
    }

    //此方法用于声音播放控制
    private void setSoundEnabled(boolean enabled) {
        // granted is true for owners or when babyVoicePermission is 0. Shared accounts without
        // voice permission keep soundEnabled at true, while the camera call and the icon still
        // follow the argument. Nothing happens without a camera.
        boolean granted = permissionStatus == 0 || babyVoicePermission == 0;
        if (null != camera) {
            if (granted) {
                soundEnabled = enabled;  //更新当前状态
            } else {
                soundEnabled = true;
            }
            camera.TK_startSoundToPhone(0, !enabled);
            updateVoiceIcon(enabled);//音频切换或设置
        }
    }

    /**
     * Binds the landscape controls, several under two names: ivRecord and landSnapshotButton are
     * the snapshot button, snapshotButton is the record button, ivFullscreen and landTalkButton
     * the talk button, fullscreenIcon and landVoiceButton the mute button, btnSettings and
     * scaleButton the scale button, and ivSpeaker the exit-fullscreen button.
     */
    private void findFullscreenViews() {
        ivCall = rootView.findViewById(R.id.full_float_window);
        layoutControlBar = rootView.findViewById(R.id.ll_fullscreen_bottom);
        bottomControls = landscapeTitleLayout = rootView.findViewById(R.id.rl_fullscreen_title);
        ivRecord = landSnapshotButton = rootView.findViewById(R.id.btn_full_snapshot);
        snapshotButton = rootView.findViewById(R.id.btn_full_videoRecord);
        ivFullscreen = landTalkButton = rootView.findViewById(R.id.btn_full_speak);
        fullscreenIcon = landVoiceButton = rootView.findViewById(R.id.btn_local_voice);
        btnRetry = rootView.findViewById(R.id.qualitychange_bt);
        btnSettings = scaleButton = rootView.findViewById(R.id.videoScale);
        btnSettings.setVisibility(View.VISIBLE);
        recordTimeText = rootView.findViewById(R.id.fullRecord_time);
        recordingBar = rootView.findViewById(R.id.fullRecord_layout);
        ivSpeaker = rootView.findViewById(R.id.fullback_video);
        controlView = rootView.findViewById(R.id.landscapeControl);

    }

    /**
     * Shows guide pages over the menu button, the sleep card, the FM card and the moments card;
     * elderly mode drops the menu and sleep pages. alwaysShow(true) shows it on every call, and
     * the handler calls this once per instance through autoActionReady.
     */
    private void initGuide() {
        if (isHidden()) {
            return;
        }
        GuidePage main = GuidePage.newInstance()
                .addHighLight(fullScreenButton2, HighLight.Shape.CIRCLE)
                .setLayoutRes(R.layout.babypro_view_guide_menu);

        GuidePage sleep = GuidePage.newInstance()
                .addHighLight(sleepCard, HighLight.Shape.ROUND_RECTANGLE, 35, 0, new RelativeGuide(R.layout.babypro_view_guide_sleep, 48));

        GuidePage music = GuidePage.newInstance()
                .addHighLight(cardBottom, HighLight.Shape.ROUND_RECTANGLE, 35, 0, new RelativeGuide(R.layout.babypro_view_guide_music, 80));

        GuidePage preview = GuidePage.newInstance()
                .addHighLight(cardPreview, HighLight.Shape.ROUND_RECTANGLE, 43, 0, new RelativeGuide(R.layout.babypro_view_guide2, 48));

        if (!hostActivity.isFinishing()) {
            Builder s = NewbieGuide.with(this);
            s.setLabel("BabyProDeviceGuide");
            s.alwaysShow(true);

            if (!DisplayModeHelper.isElderlyMode()) {
                s.addGuidePage(main);
                s.addGuidePage(sleep);
            }
            s.addGuidePage(music);
            s.addGuidePage(preview);

            s.show();
        }
    }

    /**
     * Maps a reported stream height to the resolution index: "1440" gives 0, "1080" gives 1, "360"
     * gives 2, and empty or null gives 1. Any other value leaves the buttons unchanged.
     */
    private void applyQuality(String quality) {
        if (!TextUtils.isEmpty(quality)) {
            switch (quality) {
                case "1440":
                    setResolutionIndex(0);
                    break;
                case "1080":
                    setResolutionIndex(1);
                    break;
                case "360":
                    setResolutionIndex(2);
                    break;
            }
        } else {
            setResolutionIndex(1);
        }
    }

    /**
     * The drawer reports its drag progress to updateBottomMenu.
     */
    private void setupDragCallback() {
        drawerLayout.setOnDragCallback(progress -> updateBottomMenu(progress));
    }

    public static String getBabyAge(ObveRaFragment fragment) {
        return fragment.babyAge;
    }

    public static String getBabyFence(ObveRaFragment fragment) {

        return fragment.babyFence;
    }

    public static void setPopupView(ObveRaFragment fragment, BasePopupView basePopupView) {
        fragment.mPopupView = basePopupView;
    }

    public static void setCurrentVersion(ObveRaFragment fragment, String currentVersion) {
        fragment.currentVersion = currentVersion;
    }

    public static void setFloatWindowAllowed(ObveRaFragment fragment, boolean floatWindowAllowed) {
        fragment.floatWindowAllowed = floatWindowAllowed;
    }

    public static void setCameraReady(ObveRaFragment fragment, boolean cameraReady) {
        fragment.cameraReady = cameraReady;
    }

    public static BasePopupView getPopupView(ObveRaFragment fragment) {
        return fragment.mPopupView;
    }


    public static String getFenceDetectSense(ObveRaFragment fragment) {
        return fragment.fenceDetectSense;
    }

    public static String getChannelKey(ObveRaFragment fragment) {
        return fragment.channelKey;
    }

    public static String getChannelKey2(ObveRaFragment fragment) {
        return fragment.channelKey2;
    }

    public static void setSnapshotView(ObveRaFragment fragment, boolean getSnapshotView) {
        fragment.getSnapshotView = getSnapshotView;
    }

    public static void setResumable(ObveRaFragment fragment, boolean resumable) {
        fragment.resumable = resumable;
    }
    public TextView hintText;
    public boolean speakPending;
    public boolean permissionRequesting;
    public TextView curMusicText;
    public TextView playbackSettingText;
    public TextView wifiOfflineSizeText;
    public CardView fmCard;
    public TextView wifiSizeText;
    public String deviceKey;
    public RelativeLayout recordingLayout;
    public RelativeLayout settingLayout;
    public RelativeLayout portraitTitleLayout;
    public RelativeLayout bottomLayout;
    public String fenceDefence;
    public ImageView ivMenuSnapshot;
    public boolean streamStarted;
    public ImageView sdcardIcon;
    public boolean fmDetailOpened;
    public ConstraintLayout layoutControlBar;
    public String statusMessage;
    public RelativeLayout landscapeTitleLayout;
    /**
     * Seconds without a frame counted by startPolling.
     */
    public int waitSeconds;
    public ButtonM scaleButton;
    public String sleepState;
    public LinearLayout loadingLayout;
    /**
     * Scale labels: index 0 is the baby_fullscreen_scale string and index 1 "16:9"; scaleOptions
     * is the same array.
     */
    public String[] scaleNames;
    public View rootView;
    public ButtonM qualityButton;
    public boolean babySleeping;
    public int playMode;
    public boolean musicPlaying;
    public ImageView fullScreenButton;
    public ConstraintLayout menuLayout;
    public boolean alarmEnabled;
    public boolean recording;
    public ControlView controlView;
    public ImageView noPictureIcon;
    public String cid;
    public ImageView menuButton;
    public String token;
    public Timer refreshTimer;
    public ImageView monitorBackground;
    public ControlMenuView controlMenu;
    public ImageView backButton;
    public AppCompatTextView resetMenuButton;
    public ImageView firmwareTipsIcon;
    public AppCompatTextView fenceMenuButton;
    public ImageView sleepIcon;
    public boolean drawerOpened;
    public TextView settingText;
    public String tokenCid;
    public String tempToken;
    public String curPlayId;
    /**
     * Written by setControlsHidden.
     */
    public boolean controlsVisible = true;
    /**
     * "picture" or "videoRecord"; the storage permission callbacks run the matching capture.
     */
    public String pendingAction = "";
    public boolean firstLoad = true;
    public boolean menuCollapsed = true;
    /**
     * 1 blocks music, FM and the album for shared accounts; set by parsePermissionSettings.
     */
    public int accountPermission = 0;
    public int reconnectCount = 0;
    public int lightMode = 0;
    public final Function1<Integer, Unit> controlListener;

    /**
     * Saves the scale under VideoScale, labels the scale button and resizes the background and
     * video view through AspectRatioLayouter. Scale 1 uses 10 dp margins for the control bar and
     * pad, any other value 48 dp. scale must be 0 or 1, the size of scaleNames.
     */
    private void setVideoScale(int scale) {
        MMKV.defaultMMKV().encode("VideoScale", scale);
        scaleButton.setText(scaleNames[scale]);
        AspectRatioLayouter layouter = AspectRatioLayouter.INSTANCE;
        layouter.adjustLayout(hostActivity, monitorBackground, R.id.monitor_top, scale);
        layouter.adjustLayout(hostActivity, videoView, R.id.monitor_top, scale);
        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) layoutControlBar.getLayoutParams();
        layoutParams.setMarginEnd(ScreenUtils.dpToPx(activity, scale == 1 ? 10.0F : 48.0F));
        layoutControlBar.setLayoutParams(layoutParams);
        ConstraintLayout.LayoutParams controlParams = (ConstraintLayout.LayoutParams) controlView.getLayoutParams();
        controlParams.setMarginStart(ScreenUtils.dpToPx(activity, scale == 1 ? 10.0F : 48.0F));
        controlView.setLayoutParams(controlParams);
    }

    public static String getTempToken(ObveRaFragment fragment) {
        return fragment.tempToken;
    }

    public static void setFirstLoad(ObveRaFragment fragment, boolean firstLoad) {
        fragment.firstLoad = firstLoad;
    }

    /**
     * Turns music player actions into lullaby commands. Play and pause are sent only on a
     * connected camera, update the player first, follow with CHECK_ONLINE and set
     * lullabyRequested, so a later list reply does not run setupMusicPlayer again.
     */
    private void initMusicPlayerCallback() {
        musicPlayer.setMusicPlayerCallBack(new MusicPlayerViewOld.MusicPlayerCallBack() {
            @Override
            public void onVolumeChanged(int volume) {
                if (getCamera(ObveRaFragment.this) != null && getCamera(ObveRaFragment.this).TK_isChannelConnected(0)
                        && getCamera(ObveRaFragment.this).TK_isSessionConnected()) {
                    String cmd = "SET_LULLABY_PLAY,set_volume," + volume;
                    sendCameraCommand(ObveRaFragment.this, cmd);
                }
            }

            @Override
            public void onPause(String music) {
                if (getCamera(ObveRaFragment.this) != null && getCamera(ObveRaFragment.this).TK_isChannelConnected(0)
                        && getCamera(ObveRaFragment.this).TK_isSessionConnected()) {
                    getMusicPlayer(ObveRaFragment.this).setMusicPlaying(false);
                    String cmd = "SET_LULLABY_PLAY,pause," + music;
                    sendCameraCommand(ObveRaFragment.this, cmd);
                    sendCameraCommand(ObveRaFragment.this, "CHECK_ONLINE");
                    ObveRaFragment.this.lullabyRequested = true;
                }
            }

            @Override
            public void onListShown(String music) {
                sendCameraCommand(ObveRaFragment.this, "GET_LULLABY_LIST");
            }

            @Override
            public void onPlay(String music) {
                if (getCamera(ObveRaFragment.this) != null && getCamera(ObveRaFragment.this).TK_isChannelConnected(0)
                        && getCamera(ObveRaFragment.this).TK_isSessionConnected()) {
                    getMusicPlayer(ObveRaFragment.this).setMusicPlaying(true);
                    String cmd = "SET_LULLABY_PLAY,play," + music;
                    sendCameraCommand(ObveRaFragment.this, cmd);
                    sendCameraCommand(ObveRaFragment.this, "CHECK_ONLINE");
                    ObveRaFragment.this.lullabyRequested = true;
                }
            }
        });
    }

    /**
     * A marquee scrolls only on a single-line, selected view; setSingleLine also replaces the
     * maxLines value set just before it.
     */
    private void setupMarqueeText(TextView textView) {
        if (textView != null) {
            textView.setMaxLines(9);
            textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            textView.setSingleLine(true);
            textView.setSelected(true);
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
        }
    }

    public static String getCid(ObveRaFragment fragment) {
        return fragment.cid;
    }

    public static void setStreamStarted(ObveRaFragment fragment, boolean started) {
        fragment.streamStarted = started;
    }

    /**
     * Both pads share controlListener, so their directions all go through sendDirectionCommand.
     */
    private void bindControlListeners() {
        controlView.setOnControlListener(controlListener);
        controlMenu.setOnControlListener(controlListener);
    }

    public static String getTokenCid(ObveRaFragment fragment) {
        return fragment.tokenCid;
    }

    public static void setAlarmEnabled(ObveRaFragment fragment, boolean alarmEnabled) {
        fragment.alarmEnabled = alarmEnabled;
    }

    /**
     * Finds the portrait views, giving many of them several field names: videoLayout, topLayout
     * and mTopLayout are monitor_top; disconnectedLayout and babyStateLayout are cl_baby_state;
     * loadingLayout and controlLayout are proLoadingLayout; monitorBackground, ivMenuSettings,
     * mIvMenuSettings and ivPlay are iv_monitor_background. The AudioPlayer is initialised last
     * with the FM callbacks from the constructor.
     */
    private void bindViews() {
        portraitTitleLayout = portraitControls = (RelativeLayout) rootView.findViewById(R.id.rl_portrait_title);
        bottomLayout = (RelativeLayout) rootView.findViewById(R.id.bottomLayout);
        cardPreview = (CardView) rootView.findViewById(R.id.rl_picture);
        settingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_setting);
        albumLayout = (RelativeLayout) rootView.findViewById(R.id.rl_playback);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        firmwareTipsIcon = mBackButton2 = (ImageView) rootView.findViewById(R.id.update_firmware_tips);
        backButton = (ImageView) rootView.findViewById(R.id.iv_back);
        coverImage = (ImageView) rootView.findViewById(R.id.iv_cover);
        videoView = (VideoMonitorDrag) rootView.findViewById(R.id.tv_monitor);
        fullScreenButton = (ImageView) rootView.findViewById(R.id.full_screen);
        floatWindowButton = (ImageView) rootView.findViewById(R.id.float_window);
        // recordButton and settingButton are both bt_videoRecord.
        recordButton = settingButton = (ImageView) rootView.findViewById(R.id.bt_videoRecord);
        recordTimeText = bottomText = (TextView) rootView.findViewById(R.id.tv_record_time);
        speakButton = talkButton = (ImageView) rootView.findViewById(R.id.bt_speak);
        soundButton = voiceButton = (ImageView) rootView.findViewById(R.id.bt_voice);
        recordingLayout = playerContainer = (RelativeLayout) rootView.findViewById(R.id.rlayout_reconding);
        qualityButton = btnCancel = mBtnCancel = (ButtonM) rootView.findViewById(R.id.quality_change);
        pictureButton = (ImageView) rootView.findViewById(R.id.bt_picture);
        topLayout = videoLayout = mTopLayout = (ConstraintLayout) rootView.findViewById(R.id.monitor_top);
        hintText = mTvQuestion = (TextView) rootView.findViewById(R.id.tv_no_picture);
        noPictureIcon = mIvMenuSnapshot = (ImageView) rootView.findViewById(R.id.iv_no_picture);
        menuButton = fullScreenButton2 = (ImageView) rootView.findViewById(R.id.iv_light);
        monitorBackground = ivMenuSettings = mIvMenuSettings = ivPlay = (ImageView) rootView.findViewById(R.id.iv_monitor_background);
        babyStateLayout = disconnectedLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_baby_state);
        deviceStateIcon = (ImageView) rootView.findViewById(R.id.iv_device_state);
        deviceStateText = (TextView) rootView.findViewById(R.id.tv_device_state);
        deviceStateText2 = connectingText = (TextView) rootView.findViewById(R.id.tv_device_state01);
        sleepIcon = batteryView = (ImageView) rootView.findViewById(R.id.iv_sleep);
        sleepCard = (CardView) rootView.findViewById(R.id.card_sleep);
        fmCard = cardBottom = (CardView) rootView.findViewById(R.id.card_fm);
        musicPlayer = (MusicPlayerViewOld) rootView.findViewById(R.id.music_player);
        sdcardIcon = mIvPlay = (ImageView) rootView.findViewById(R.id.iv_sdcard);
        settingText = (TextView) rootView.findViewById(R.id.tv_setting);
        landscapeBackView = rootView.findViewById(R.id.view_space);
        controlsLayout = (LinearLayout) rootView.findViewById(R.id.monitor_control);
        infoScroll = (ScrollView) rootView.findViewById(R.id.scrollView);
        loadingLayout = controlLayout = (LinearLayout) rootView.findViewById(R.id.proLoadingLayout);
        progressView = (CricleProgressBarTextView) rootView.findViewById(R.id.proLoadingView);
        drawerLayout = (VerticalDrawerControlLayout) rootView.findViewById(R.id.vertical_drawer_control_layout);
        controlMenu = (ControlMenuView) rootView.findViewById(R.id.controlMenuView);
        resetMenuButton = leftTextView = (AppCompatTextView) rootView.findViewById(R.id.btn_menu_reset);
        fenceMenuButton = (AppCompatTextView) rootView.findViewById(R.id.btn_menu_fence);
        subtitleView = (TextView) rootView.findViewById(R.id.tv_title_full);
        // nightModeView and playbackSettingText are the same view, so its click reaches the
        // tv_playback_setting branch of onClick.
        playbackSettingText = nightModeView = (TextView) rootView.findViewById(R.id.tv_playback_setting);
        curMusicText = closeView = (TextView) rootView.findViewById(R.id.tv_cur_music);
        // liveTopText, signalText and wifiOfflineSizeText share one view, whose background
        // updateWifiIcon sets.
        wifiOfflineSizeText = signalText = liveTopText = (TextView) rootView.findViewById(R.id.tv_wifi_offline_size);
        wifiSizeText = liveBottomText = (TextView) rootView.findViewById(R.id.tv_wifi_size);
        fmButtonLayout = (RelativeLayout) rootView.findViewById(R.id.fl_fm_button);
        deviceControlHelper.init(hostActivity, drawerLayout, fmButtonLayout, fmStartCallback, failCallback);
    }

    /**
     * Animates the controls out or in over 300 ms: in portrait only the bottom layout, in
     * landscape the title bar, the control bar and the pad. When showing, the pad is skipped for
     * shared accounts unless the camera's encryption key is "0".
     */
    private void setControlsHidden(boolean hide) {
        controlsVisible = !hide;
        if (!fullScreen) {
            if (hide) {
                ViewAnimUtils.hideWithAnim(bottomLayout, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L);
            } else {
                ViewAnimUtils.showWithAnim(bottomLayout, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L);
            }
            return;
        }
        if (hide) {
            ViewAnimUtils.hideWithAnim(landscapeTitleLayout, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L);
            ViewAnimUtils.hideWithAnim(layoutControlBar, ViewAnimUtils.Anim.LEFT_TO_RIGHT, 300L);
            ViewAnimUtils.hideWithAnim(controlView, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L);
        } else {
            ViewAnimUtils.showWithAnim(landscapeTitleLayout, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L);
            ViewAnimUtils.showWithAnim(layoutControlBar, ViewAnimUtils.Anim.RIGHT_TO_LEFT, 300L);
            if (permissionStatus != 0) {
                MyCamera camera = this.camera;
                if (camera == null || !"0".equals(camera.getEncryptionKey())) {
                    return;
                }
            }
            ViewAnimUtils.showWithAnim(controlView, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L);
        }
    }

    public static String getDeviceModel(ObveRaFragment fragment) {
        return fragment.deviceModel;
    }

    public static void setMusicPlaying(ObveRaFragment fragment, boolean playing) {
        fragment.musicPlaying = playing;
    }

    /**
     * Reads the per-device flag written by markBabyPro2k; it stays false until the 2K dialog is
     * confirmed. camera must be non-null.
     */
    private boolean isProFeatureEnabled() {
        return SPUtils.getInstance("BABY_PRO").getBoolean("BABY_PRO_2K" + camera.getDeviceNickname());
    }

    /**
     * Flips soundEnabled through setSoundEnabled.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void toggleAutoPlay() {
        setSoundEnabled(!soundEnabled);
    }

    public static String getFenceActivity(ObveRaFragment fragment) {
        return fragment.fenceActivity;
    }

    public static void setBabySleeping(ObveRaFragment fragment, boolean sleeping) {
        fragment.babySleeping = sleeping;
    }

    /**
     * True when the given version differs from the one saved for this device by
     * saveFirmwareVersion, so a dismissed version stops prompting. The argument must be non-null.
     */
    private boolean isVersionChanged(String currentVersion) {
        String cachedVersion = SPUtils.getInstance("BABY").getString("BABY_VER_" + camera.getDeviceNickname());
        return !currentVersion.equals(cachedVersion);
    }

    public static String getFenceDefence(ObveRaFragment fragment) {
        return fragment.fenceDefence;
    }

    public static void setPlayMode(ObveRaFragment fragment, int playMode) {
        fragment.playMode = playMode;
    }

    public static ImageView getSpeakButton(ObveRaFragment fragment) {
        return fragment.speakButton;
    }

    public static void setLightMode(ObveRaFragment fragment, int mode) {
        fragment.lightMode = mode;
    }

    /**
     * Callback for FirmwareDialogHelper that opens the firmware dialog with its four values; a
     * null Integer would throw when unboxed.
     */
    public final Unit onCameraCommand(String type, String action, Integer value, String extra) {
        showFirmwareDialog(type, action, value, extra);
        return Unit.INSTANCE;
    }

    /**
     * 显示控件
     */
    public final void showSleepControls() {
        settingText.setVisibility(View.VISIBLE);
        // sleepIcon is the same view as batteryView (iv_sleep); elderly mode hides it.
        sleepIcon.setVisibility(DisplayModeHelper.isElderlyMode() ? View.GONE : View.VISIBLE);
        landscapeBackView.setVisibility(View.GONE);
    }

    /**
     * Going to the background stops an active recording through toggleRecording and then tears the
     * stream down with stopPlayback(true); isPlaying becomes true, so onResume reconnects.
     */
    @Override
    public void onAppBackground() {
        super.onAppBackground();
        if (isRecordingVideo) {
            toggleRecording();
        }
        stopPlayback(true);
    }

    /**
     * Called with the drawer's drag progress: exactly 0 counts as collapsed, with the unselected
     * menu icon and rounded background, and any other value as open. Ignored in landscape.
     */
    public final void updateBottomMenu(float alpha) {
        if (fullScreen) return;
        if (activity == null) return;
        if (alpha == 0.0f) {
            menuCollapsed = true;
            menuButton.setImageResource(R.drawable.babypro_menu_unselect);
            controlsLayout.setBackground(activity.getResources().getDrawableForDensity(R.drawable.shape_ractangle_bottom_witer_rad15, 0, null));
        } else {
            menuCollapsed = false;
            menuButton.setImageResource(R.drawable.babypro_menu_select);
            controlsLayout.setBackgroundColor(activity.getResources().getColor(R.color.white, null));
        }
    }

    /**
     * Maps a pad direction: 1 LEFT, 2 RIGHT, 3 DOWN, and every other value, such as 0 or 4, UP.
     * Shared accounts are blocked when the camera's key is not "0", and nothing is sent while
     * deviceKey, the stored PHONE value, is empty. The command comes from DirectionCommandBuilder
     * with deviceKey and channelKey and is logged before sending.
     */
    public final Unit sendDirectionCommand(Integer direction) {
        if (permissionStatus != 0) {
            MyCamera camera = this.camera;
            if (camera != null && !"0".equals(camera.getEncryptionKey())) {
                return Unit.INSTANCE;
            }
        }
        String command;
        if (direction == 1) {
            command = "LEFT";
        } else if (direction == 2) {
            command = "RIGHT";
        } else if (direction == 3) {
            command = "DOWN";
        } else {
            command = "UP";
        }
        if (!TextUtils.isEmpty(deviceKey)) {
            String sendCmd = DirectionCommandBuilder.buildDirectionCommand("5", command, deviceKey, channelKey);
            LogUtils2.debugTagged("cmd", "CMD: " + sendCmd);
            sendCommand(sendCmd);
        }
        return Unit.INSTANCE;
    }

    /**
     * FM action from the AudioPlayer: refused for the music restriction, while babySleeping, or
     * without a connected camera and a device reply. Otherwise the camera is posted, the FM detail
     * screen opened with the music list, fmDetailOpened set and resumable cleared.
     */
    public final Unit openFmPlayer() {
        if (accountPermission == 1) {
            ToastUtil.showCenter(this.activity, getResources().getString(R.string.share_accout_no_permission));
            return Unit.INSTANCE;
        }
        FragmentActivity activity = this.activity;
        if (activity == null)
            return Unit.INSTANCE;
        if (babySleeping) {
            ToastUtil.showDefault(activity, getString(R.string.baby_sleeping));
            return Unit.INSTANCE;
        }
        Camera camera = this.camera;
        if (camera != null && camera.TK_isSessionConnected() && this.camera.TK_isChannelConnected(0) && babyInfo != null) {
            setCardEnabled(false);
            EventBus.getDefault().post(new KeyValueNode("camera", this.camera));
            ARouter.getInstance().build("/baby_pro/BabyProFMPlayDetailActivity")
                    .withString("baby_Speak", babySpeak)
                    .withInt("permissionStatus", permissionStatus)
                    .withString("deviceId", this.camera.getDeviceNickname())
                    .withString("cur_music", curMusic)
                    .withStringArrayList("musicList", musicList)
                    .navigation();
            fmDetailOpened = true;
            resumable = false;
        } else {
            ToastUtil.showDefault(this.activity, getString(R.string.camera_connet));
        }
        return Unit.INSTANCE;
    }

    /**
     * Pauses what the device plays: with currentAlbum "Music" and curPlayId "0" it pauses the
     * lullaby, as SET_LULLABY_PLAY,pause,<curMusic>; otherwise it sends an FM pause, e.g.
     * SET_FM_PLAY,Stories,12,pause for album "Stories" and play id "12".
     */
    public final Unit toggleFmPlayPause() {
        FragmentActivity activity = this.activity;
        if (null == activity)
            return Unit.INSTANCE;
        if (accountPermission == 1) {
            ToastUtil.showCenter(activity, getResources().getString(R.string.share_accout_no_permission));
            return Unit.INSTANCE;
        }
        Camera camera = this.camera;
        if (camera != null && camera.TK_isSessionConnected() && this.camera.TK_isChannelConnected(0) && babyInfo != null) {
            String cmd;
            if ("Music".equals(currentAlbum) && "0".equals(curPlayId)) {
                cmd = "SET_LULLABY_PLAY,pause," + curMusic;
            } else {
                cmd = "SET_FM_PLAY," + currentAlbum + "," + curPlayId + ",pause";
            }
            sendCommand(cmd);
        } else {
            ToastUtil.showDefault(this.activity, getString(R.string.camera_connet));
        }
        return Unit.INSTANCE;
    }

    /**
     * Registers the listeners again, reattaches the video view and restarts the live view without
     * the loading ring; used 1 s after a resolution change and 3 s after an encoder change. camera
     * must be non-null.
     */
    public final void reattachCamera() {
        MyCamera camera = this.camera;
        camera.TK_registerIOTCListener(camera.iotcListener);
        MyCamera videoCamera = this.camera;
        videoCamera.TK_registerVideoDataListeners(videoCamera.videoDataListener);
        videoView.TK_deattachCamera();
        videoView.TK_attachCamera(this.camera, 0);
        startLiveView(false);
    }

    /**
     * Delayed snapshot path used while babySleeping; the result goes to handleCaptureAfterRequest.
     */
    public final void requestStoragePermission() {
        permissionRequesting = false;
        ObveRaFragment fragment = this;
        PermissionHelper.requestStorage(activity, granted -> fragment.handleCaptureAfterRequest(granted));
    }

    /**
     * Runs the capture named in pendingAction once storage access is granted; a denial does
     * nothing.
     */
    public final void handleCaptureAfterPermission(boolean granted) {
        if (!granted) {
            return;
        }
        if ("picture".equals(pendingAction)) {
            takeSnapshot();
        } else if ("videoRecord".equals(pendingAction)) {
            toggleRecording();
        }
    }

    /**
     * Talk starts only after microphone access; speakPending is cleared first.
     */
    public final void onTalkPermissionResult(boolean granted) {
        if (!granted) {
            return;
        }
        speakPending = false;
        toggleSpeak();
    }

    /**
     * Parses the camera's Wi-Fi strength after removing '%', so "25%" gives 25. Below 30 it starts
     * a 5 s countdown with 1 s ticks: the first tick, which comes right after start, shows the
     * Wi-Fi dialog if tipsDialog is null, and the finish dismisses it. A non-numeric strength
     * throws NumberFormatException.
     */
    public final void showWifiWarning() {
        String strength = camera.getWifiStrength();
        strength = strength.replace("%", "");
        int wifi_level = Integer.parseInt(strength);
        //显示wifi信号弱
        if (wifi_level < 30) {
            countDownTimer = new CountDownTimer(5000L, 1000L) {
                @Override
                public void onFinish() {
                    if (ObveRaFragment.this.tipsDialog != null) {
                        ObveRaFragment.this.tipsDialog.dismiss();
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    if (ObveRaFragment.this.tipsDialog == null) {
                        ObveRaFragment fragment = ObveRaFragment.this;
                        setTipsDialog(fragment, CommonDialog.showWiFiStatusDialog(fragment.activity, new DialogActionListener() {
                            @Override
                            public void onFirstClick(Dialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onSecondClick(Dialog dialog) {
                                Bundle params = new Bundle();
                                params.putString("wifi_strength", getCamera(ObveRaFragment.this).getWifiStrength());
                                params.putString("wifi_quality", getCamera(ObveRaFragment.this).getWifiQuality());
                                // The second button opens the Wi-Fi status screen with the
                                // strength and quality strings.
                                ActivityNavigator.startActivity(ObveRaFragment.this.activity, WiFiStatusActivity.class, params);
                                dialog.dismiss();
                            }
                        }));
                    }
                }
            };
            countDownTimer.start();
        }
    }

    /**
     * Landscape talk callback; the same rule as the portrait one applies.
     */
    public final void onAudioPermissionResult(boolean granted) {
        if (!granted) {
            return;
        }
        speakPending = false;
        toggleSpeak();
    }

    /**
     * Cloud playback presenter callbacks; of these only onResumePlayer does anything.
     */
    @Override
    public void onStopPlayer() {}

    /**
     * Storage callback for the record buttons.
     */
    public final void handleCaptureAfterStorage(boolean granted) {
        if (!granted) {
            return;
        }
        if ("picture".equals(pendingAction)) {
            takeSnapshot();
        } else if ("videoRecord".equals(pendingAction)) {
            toggleRecording();
        }
    }

    /**
     * Storage callback for the snapshot buttons and the delayed snapshot path.
     */
    public final void handleCaptureAfterRequest(boolean granted) {
        if (!granted) {
            return;
        }
        if ("picture".equals(pendingAction)) {
            takeSnapshot();
        } else if ("videoRecord".equals(pendingAction)) {
            toggleRecording();
        }
    }

    /**
     * Callback of WatchTimeUtils.checkPermissionJson; true ends the host activity.
     */
    public final Unit finishActivity(Boolean finish) {
        if (finish) hostActivity.finish();
        return Unit.INSTANCE;
    }

    /**
     * Counts the seconds the stream is not ready; after more than 4 the handler is notified.
     */
    public final void startPolling() {
        // Only one polling Timer exists at a time; releaseCamera clears refreshTimer so a later
        // call can start again.
        if (refreshTimer != null)
            return;
        waitSeconds = 0;
        refreshTimer = new Timer();
        connectTask = new TimerTask() {
            @Override
            public void run() {
                // Seconds are counted only until the first frame. With no frame the ticks at 0, 1,
                // 2, 3 and 4 s bring waitSeconds to 5 and the fifth tick sends 16. waitSeconds is
                // not reset here, so once above 4 message 16 is sent on every later tick until the
                // timer is cancelled.
                if (!ObveRaFragment.this.frameReceived) {
                    ObveRaFragment fragment = ObveRaFragment.this;
                    fragment.waitSeconds = fragment.waitSeconds + 1;
                }
                if (ObveRaFragment.this.waitSeconds > 4)
                    getHandler(ObveRaFragment.this).sendEmptyMessage(16);
            }
        };
        refreshTimer.schedule(connectTask, 0L, 1000L);
    }

    public final void onPermissionCancelled() {
        permissionRequesting = false;
    }

    /**
     * A null bitmap keeps the current background.
     */
    public final Unit showThumbnail(Bitmap bitmap) {
        if (bitmap != null) {
            monitorBackground.setImageBitmap(bitmap);
        }
        return Unit.INSTANCE;
    }

    /**
     * Fetches and shows the thumbnail only when the file check reported true.
     */
    public final Unit loadThumbnail(String url, Boolean cached) {
        if (cached) {
            SimThumbnailUtils.getThumbnail(url, this::showThumbnail);
        }
        return Unit.INSTANCE;
    }
    public String recordTime;
    public String aiBox;
    public TextView titleText;
    public String fenceDetectTime;
    public TextView subtitleView;
    /**
     * Set to the hidden flag by onHiddenChanged; while true, "start" is not sent.
     */
    public boolean cameraStarted;
    public String cameraModel;
    /**
     * Holds the path of the current recording file, created in toggleRecording.
     */
    public String getDisconnectedLayout;
    public String sleepTracking;
    public String dangerDisplay;
    public String betaFlag;
    public String deviceModel;
    public String ild;
    public String cryAppease;
    public String utimeStart;
    public String utimeEnd;
    public VideoMonitorDrag videoView;
    public String fenceActivity;
    public String dangerActivity;
    public ImageView ivRecord;
    public String babyFace;
    public String babyBlock;
    public String snapshotPath;
    public AnimationDrawable loadingAnimation;
    public String otaContent;
    public boolean hasRecorded;
    /**
     * Every assignment to camera in this class also sets mCamera, so both point at the same
     * object.
     */
    public MyCamera camera;
    public boolean streamingStarted2;
    public ButtonM actionButton;
    public ConstraintLayout babyStateLayout;
    public boolean streamingStarted;
    public boolean h265Enabled;
    public ImageView pictureButton;
    public String babyDanger;
    public String babyFence;
    public String babyEase;
    public String babyResolution;
    public String channelKey;
    public String firmwareCode;
    public ImageView ivPlay;
    public String audio;
    public String lumi;
    public TimerTask connectTask;
    public String cont;
    public String cryDetectSense;
    public String satu;
    public String appeaseMusic;
    public String temperature;
    public String breathingLed;
    public String humidity;
    /**
     * True until connectCamera or resumeVideo first restarts the stream; while true connectCamera
     * starts the show and onResume stops sound to the phone.
     */
    public boolean autoPlay = true;
    /**
     * False while the stream is suspended, set so in onHiddenChanged and onStop; capture and talk
     * in onClick need it, and several paths reconnect when it is false.
     */
    public boolean actionsEnabled = true;
    /**
     * Cleared when the fragment is hidden and by loadMarvellousInfo.
     */
    public final List<String> pendingCommands = Collections.synchronizedList(new ArrayList<>());

    /**
     * Runs waitForResult on a new thread with the current time as its start, so the callback also
     * runs on that thread.
     */
    public final void checkStatusAsync(ResultCallback callback) {
        long startTime = System.currentTimeMillis();
        new Thread(() -> waitForResult(callback, startTime)).start();
    }

    /**
     * Stops recording on channel 0 without the toasts and file check of stopRecording;
     * detachCamera uses it.
     */
    public final void stopRecordingQuietly() {
        try {
            camera.TK_stopRecording(0);
        } catch (Exception e) {
            new StringBuilder().append("录像线程停止出现异常[").append(e.getMessage()).append("]");
        }
    }

    /**
     * Handles only results with extras and RESULT_OK: code 1 is the settings screen, code 2
     * replaces the resolution and fence values. Activity results are delivered before onResume, so
     * the values copied here are in place when onResume reconnects.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent == null)
            return;
        final Bundle bundle = intent.getExtras();
        if (bundle == null)
            return;
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 1:
                    babyFace = bundle.getString("baby_Face");
                    babyBlock = bundle.getString("baby_Block");
                    babyDanger = bundle.getString("baby_DANGER");
                    babyFence = bundle.getString("baby_FENCE");
                    babyEase = bundle.getString("baby_EASE");
                    breathingLed = bundle.getString("baby_BREATHING_LED");
                    appeaseMusic = bundle.getString("baby_MUSIC_APPEASING");
                    cryDetectSense = bundle.getString("baby_CRY_DETECT_SENSE");
                    babyResolution = bundle.getString("baby_RES");
                    temperature = bundle.getString("baby_TEMPERATURE");
                    temperatureUnit = bundle.getString("temperature_unit");
                    humidity = bundle.getString("baby_HUMIDITY");
                    channelKey = bundle.getString("FH");
                    firmwareCode = bundle.getString("FC");
                    firmwareVersion = bundle.getString("FV");
                    lumi = bundle.getString("LUMI");
                    cont = bundle.getString("CONT");
                    satu = bundle.getString("SATU");
                    audio = bundle.getString("AUDIO");
                    utimeStart = bundle.getString("UTIME_START");
                    utimeEnd = bundle.getString("UTIME_END");
                    volume = bundle.getString("VOLUME");
                    dangerDisplay = bundle.getString("baby_dis_DANGER");
                    deviceModel = bundle.getString("baby_dis_FENCE");
                    cryAppease = bundle.getString("baby_CRY_APPEASE");
                    dangerActivity = bundle.getString("baby_set_DANGER");
                    fenceActivity = bundle.getString("baby_set_FENCE");
                    musicList = bundle.getStringArrayList("musicList");
                    // A renamed device updates both titles and the camera's uid.
                    String deviceName = bundle.getString("deviceName");
                    h265Enabled = bundle.getBoolean("isH265Encode");
                    sleepTracking = bundle.getString("baby_SLEEP_TRACKING");
                    aiBox = bundle.getString("AIBOX");
                    cameraModel = bundle.getString("CAMERA_MODEL");
                    recordTime = bundle.getString("record_time");
                    closeAi = bundle.getString("CLOSE_AI");
                    ild = bundle.getString("ILD");
                    boolean setH265 = bundle.getBoolean("isSetH265");
                    if (!TextUtils.isEmpty(deviceName)) {
                        titleText.setText(deviceName);
                        titleText.setSingleLine(true);
                        titleText.setSelected(true);
                        subtitleView.setText(deviceName);
                        if (camera != null) {
                            camera.setUid(deviceName);
                        }
                    }
                    // After an encoder change in settings, a connected stream that has started
                    // (autoPlay false) in a visible fragment gets "start" again and is reattached
                    // 3 s later.
                    if (setH265) {
                        if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0) && actionsEnabled) {
                            if (!autoPlay && !cameraStarted) {
                                CameraCommands.sendCommand(camera, "start");
                                new Handler().postDelayed(() -> reattachCamera(), 3000);
                            }
                        }
                    }
                    // A stream suspended by onStop is reconnected with the loading ring.
                    if (!actionsEnabled) {
                        resumable = false;
                        connectCamera();
                        startProgressTimer();
                        videoView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    videoView.resetZoom();
                    babyResolution = bundle.getString("dev_res");
                    channelKey = bundle.getString("FH");
                    dangerActivity = bundle.getString("isDangerous");
                    fenceActivity = bundle.getString("isFence");
                    isSpeaking = bundle.getBoolean("isSpeaking");
                    // The reported resolution relabels the buttons through applyQuality.
                    applyQuality(babyResolution);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the thread started by takeSnapshot. On success message 6 shows the toast on the main
     * thread and the media database is told about the new file; failures are caught and dropped.
     */
    public final void takeSnapshot2() {
        try {
            boolean success = camera.TK_setSnapshotByCurrentBitmap(0, snapshotPath, Long.MAX_VALUE, false);
            if (success) {
                Message msg = handler.obtainMessage();
                msg.what = 6; // snapshot saved
                handler.sendMessage(msg);

                MediaFileDBUtils.notifyVideoChanged(snapshotPath);
            }
        } catch (Exception e) {
            new StringBuilder().append("截图线程出现异常[").append(e.getMessage()).append("]");
        }
    }

    /**
     * Only cancels the stall-polling Timer and task from startPolling and resets orientationMode;
     * the camera session is left as it is.
     */
    public final void releaseCamera() {
        orientationMode = 0;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (connectTask != null) {
            connectTask.cancel();
            connectTask = null;
        }
    }

    public final void resetPictureButton() {
        pictureButton.setImageResource(R.drawable.simcam_window_picture_nonpress);
    }

    /**
     * The host context must implement ProgressListener, or the cast throws ClassCastException; it
     * is told every connection state.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        connectionListener = (ProgressListener) context;
    }

    /**
     * Stops a running recording on the executor, then detaches the video view and cancels polling.
     */
    public final void detachCamera() {
        if (isRecordingVideo) {
            deviceStatus.submit(() -> stopRecordingQuietly());
        }
        if (videoView != null) {
            videoView.TK_deattachCamera();
            releaseCamera();
        }
    }

    /**
     * Always hides the loading layout and stops the progress ring. connected is cleared only when
     * both flags are false and the stream is suspended (actionsEnabled false).
     */
    public final void hideControls(boolean autoHide, boolean force) {
        if (!force && !actionsEnabled && !autoHide) {
            connected = false;
        }
        controlLayout.setVisibility(View.GONE);
        stopProgressTimer();
    }

    public final void hideLoading() {
        hideControls(false, false);
    }

    /**
     * Runs on the executor. With h264Mode true the audio-less recording is tried first, and if it
     * returns false the normal call is tried. Both use a 24-hour limit, 24 × 3600 × 1000 =
     * 86,400,000 ms. On success the recording clock is restarted from 0, the camera listener
     * cleared and the thumbnail path set.
     */
    public final void startRecording(boolean h264Mode) {
        if (camera != null) {
            if (h264Mode && camera.TK_startRecordingWithoutAudio(getDisconnectedLayout, true, 0, 24 * 3600 * 1000L)) {
                stopSleepTimers();
                startSleepTimer();
                camera.TK_setCameraListener(null);
                camera.setThumbnailPath(getDisconnectedLayout, activity);
            } else if (camera.TK_startRecordingForChannel(getDisconnectedLayout, true, 0, 24 * 3600 * 1000L)) {
                stopSleepTimers();
                startSleepTimer();
                camera.TK_setCameraListener(null);
                camera.setThumbnailPath(getDisconnectedLayout, activity);
            }
        }
    }

    /**
     * A saved file posts SilentFlag(true) as a sticky event; this fragment receives it too and
     * clears isRecordingVideo. camera must be non-null, and any exception is caught and dropped.
     */
    public final void stopRecording() {
        try {
            camera.TK_stopRecording(0);
            stopSleepTimers();
            double vSize = FileSizeUtil.getFileSize(getDisconnectedLayout, 1);
            // Any size above 0.0 counts as a saved recording. Otherwise the path is handed to
            // FileUtils.delete and the failure toast is shown instead of the success toast.
            if (vSize > 0.0) {
                ToastUtil.showTop(activity, activity.getResources().getString(R.string.toast_record_ok));
                MediaFileDBUtils.notifyImageChanged(getDisconnectedLayout);
                EventBus.getDefault().postSticky(new SilentFlag(true));
            } else {
                com.blankj.utilcode.util.FileUtils.delete(getDisconnectedLayout);
                ToastUtil.showTop(activity, activity.getResources().getString(R.string.toast_record_fail));
            }
        } catch (Exception e) {
            new StringBuilder().append("录像线程停止出现异常[").append(e.getMessage()).append("]");
        }
    }

    /**
     * Undoes startRefreshTimer: counter back to 0, Timer and task cancelled and dropped, record
     * button unlocked.
     */
    public void resetPlayState() {
        cameraStatus = 0;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        recordButton.setClickable(true);
        recordButton.setEnabled(true);
    }

    /**
     * Set action of the fence reminder: the same bundle as showFenceDialog, but with receiveCode
     * read directly and the camera posted sticky, so the fence screen can still receive it after
     * it registers.
     */
    @Override
    public void onSet(DialogFragment dialogFragment) {
        dialogFragment.dismiss();
        Bundle param = new Bundle();
        param.putString("baby_FENCE", babyFence);
        param.putString("baby_RES", babyResolution);
        param.putString("baby_FH", channelKey);
        param.putString("baby_HUMIDITY", humidity);
        param.putString("baby_TEMPERATURE", temperature);
        param.putString("baby_dis_DANGER", dangerDisplay);
        param.putString("baby_dis_FENCE", deviceModel);
        param.putString("baby_set_FENCE", fenceActivity);
        param.putString("FENCEDET_TIME", fenceDetectTime);
        param.putString("FENCEDET_SENSE", fenceDetectSense);
        param.putString("FLAG_AROUT", "fence");
        param.putInt("RECEIVE_CODE", receiveCode);
        if (camera != null) {
            EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
        }
        ARouter.getInstance().build("/baby_pro/BabyProFenceActivity").with(param).navigation(activity);
    }

    /**
     * With useHttp false the camera's videoWidth serves as an online flag: 1 connects, 0 shows the
     * offline layout, other values do nothing. With useHttp true the server is asked and its
     * answer sets that flag and the versions. Without a camera one is rebuilt from the device
     * database under the saved PRO_deviceId; it is built with videoWidth 1, so the recursive call
     * goes straight to startConnection.
     */
    public final void refreshConnection(boolean useHttp) {
        if (camera != null) {
            if (!useHttp) {
                if (camera.getVideoWidth() == 1) {
                    startConnection();
                } else if (camera.getVideoWidth() == 0) {
                    showOfflineLayout();
                }
            } else {
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("deviceId", camera.getDeviceNickname());
                String url = ServerConfig.getServerPath("getDeviceStatus", 3);
                OkHttp3Utils.getInstance().postAsync(url, paramMap, new JsonCallback<BaseDataBean>() {
                    @Override
                    public void onError(Call call, IOException e) {
                        resetVideoState(ObveRaFragment.this);
                    }

                    @Override
                    public void onSuccess(BaseDataBean result) {
                        if (result == null) {
                            if (activity != null) {
                                ToastUtil.showCenter(activity, activity.getResources().getString(R.string.failed_to_get_data));
                            }
                            resetVideoState(ObveRaFragment.this);
                            return;
                        }
                        // is_success 1 and 0 are both taken as a valid answer; other codes change
                        // nothing.
                        if (1 == result.getIs_success() || result.getIs_success() == 0) {
                            if ("device online".equals(result.getMsg())) {
                                ObveRaFragment.this.startConnection();
                                getCamera(ObveRaFragment.this).setVideoWidth(1);
                            } else {
                                resetVideoState(ObveRaFragment.this);
                                getCamera(ObveRaFragment.this).setVideoWidth(0);
                            }
                            // data above 0 is stored as the hardware version, which updateWifiIcon
                            // compares with 30 and 71; a non-numeric value throws.
                            if (!TextUtils.isEmpty(result.getData()) && Integer.parseInt(result.getData()) > 0) {
                                getCamera(ObveRaFragment.this).setHardwareVersion(result.getData());
                            }
                            if (!TextUtils.isEmpty(result.getDatas())) {
                                getCamera(ObveRaFragment.this).setFirmwareVersion(result.getDatas());
                            }
                            refreshStatus(ObveRaFragment.this);
                        }
                    }
                });
            }
        } else {
            // Saved by getCameraEventBus whenever a camera with a nickname arrives.
            String deviceId = SPUtils.getInstance("BabyProFragment").getString("PRO_deviceId", "");
            if (!TextUtils.isEmpty(deviceId)) {
                DeviceInfoEntity deviceInfoEntity = DeviceDbUtils
                        .getDevice(Utils.getApp().getApplicationContext(), deviceId);
                camera = mCamera = new MyCamera.CameraBuilder()
                        .withUid(deviceInfoEntity.deviceName)
                        .withUserName(SpUtils.getString(Utils.getApp().getApplicationContext(), "USERUID"))
                        .withDeviceNickname(deviceInfoEntity.deviceId)
                        .withIpAddress(deviceInfoEntity.tutkId)
                        .withVideoWidth(1).withServerAddress(deviceInfoEntity.deviceAccount)
                        .withServerName(deviceInfoEntity.devicePassword).withOnlineStatus(deviceInfoEntity.deviceType)
                        .withSceneName(deviceInfoEntity.sceneName).withColorMode(deviceInfoEntity.permissionStatus)
                        .withSensorType(deviceInfoEntity.shareStatus).withFrameRate(deviceInfoEntity.babyVoicePermission)
                        .withDeviceModel(deviceInfoEntity.pushSwitch).withDeviceSerial(deviceInfoEntity.nickname)
                        .withExtraInfo(deviceInfoEntity.dateBirth).withVendorInfo(deviceInfoEntity.bindTime)
                        .withDeviceVersion(deviceInfoEntity.permissionReview).withEncryptionKey(deviceInfoEntity.permissionControl)
                        .withAuthToken(deviceInfoEntity.permissionPush).build();
                camera.setFrameReceiveListener(this);
                refreshConnection(false);
                titleText.setText(camera != null ? camera.getUid() : activity.getString(R.string.baby_monitor_pro));
                titleText.setSingleLine(true);
                titleText.setSelected(true);
                subtitleView.setText(camera != null ? camera.getUid() : activity.getString(R.string.baby_monitor_pro));
                subtitleView.setSingleLine(true);
                subtitleView.setSelected(true);
                refreshWifiStatus();
            }
        }
    }

    /**
     * Needs a connected session, channel 0 and at least one device reply (hostAddress non-empty);
     * otherwise it shows the connect toast and returns false.
     */
    public final boolean isCameraReady() {
        if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
            if (!TextUtils.isEmpty(hostAddress)) {
                return true;
            }
        }
        ToastUtil.showTop(activity, getString(R.string.camera_connet));
        return false;
    }

    /**
     * Full restart: pending commands removed, session disconnected and reconnected, channel 0 and
     * the show started, and the video view reattached. isPendingStart tells the next device reply
     * to send "suspend" if the stream has been disabled meanwhile. The camera steps are skipped
     * without a camera or with registTutk false, while the layouts change in every case.
     */
    public final void startLiveView(boolean showLoading) {
        if (showLoading) {
            startProgressTimer();
        }
        babyStateLayout.setVisibility(View.GONE);
        topLayout.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        isPendingStart = true;
        if (camera != null && SpUtils.getBoolean(activity, "registTutk")) {
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            camera.TK_registerFrameInfoListener(frameInfoListener);
            camera.TK_removeAllCmd();
            camera.TK_disconnect();
            camera.TK_connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
            camera.TK_start(0);
            camera.TK_startShow(0, false, false, false);
            videoView.TK_deattachCamera();
            videoView.TK_attachCamera(camera, 0);
            soundButton.setEnabled(true);
            sendCommand("CHECK_ONLINE");
        }
    }

    /**
     * Update dialog actions: 0 opens the firmware update screen with the version data and a sticky
     * camera; 1 fetches the OTA notes for owners when FIRMWARE is "1" and otaContent is set.
     */
    @Override
    public void onResult(DialogFragment dialogFragment, int action) {
        dialogFragment.dismissAllowingStateLoss();
        if (action == 0) {
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", camera.getDeviceNickname());
            bundle.putString("VER", version);
            bundle.putString("BEAT", betaFlag);
            bundle.putString("baby_FIRMWARE", firmware);
            EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
            ARouter.getInstance().build("/baby_pro/BabyProFirmwareUpdateNewActivity").with(bundle)
                    .navigation();
        } else if (action == 1) {
            if (!TextUtils.isEmpty(firmware) && !TextUtils.isEmpty(otaContent) && "1".equals(firmware)) {
                if (permissionStatus == 0) {
                    checkOtaContent(otaContent);
                }
            }
        }
    }

    /**
     * Leaves the sleep screen when the device reports it awake after SET_SLEEP_MODE. The stream
     * restarts only while cameraStarted is false; that path needs a non-null camera and hides
     * ivPlay, the background placeholder.
     */
    public final void resumeVideo() {
        if (autoPlay) {
            startProgressTimer();
        }
        isSleeping = false;
        babyStateLayout.setVisibility(View.GONE);
        topLayout.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        if (!cameraStarted) {
            CameraCommands.sendCommand(camera, "start");
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            setSoundEnabled(soundEnabled);
            soundButton.setEnabled(true);
            videoView.TK_deattachCamera();
            videoView.TK_attachCamera(camera, 0);
            pictureButton.setEnabled(true);
            ivRecord.setEnabled(true);
            isSleeping = false;
            actionsEnabled = true;
            autoPlay = false;
            ivPlay.setVisibility(View.GONE);
            if (musicPlayer != null) {
                musicPlayer.setIsSleeping(false);
            }
        }
    }

    /**
     * Sticky camera handoff: saves the nickname as PRO_deviceId so refreshConnection can rebuild
     * the camera later, sets cameraUid for sendCommand and registers this fragment for frames. A
     * null value is ignored, and the sticky event stays in place.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueNode keyValueNode) {
        if (keyValueNode.getKey().equals("camera")) {
            if (keyValueNode.getValue() != null) {
                camera = mCamera = (MyCamera) keyValueNode.getValue();
                if (camera != null && !TextUtils.isEmpty(camera.getDeviceNickname())) {
                    SPUtils.getInstance("BabyProFragment").put("PRO_deviceId", camera.getDeviceNickname());
                }
                if (camera != null) {
                    cameraUid = camera.getIpAddress();
                    camera.setFrameReceiveListener(this);
                }
            }
        }
    }

    /**
     * Hiding suspends the stream and leaves a placeholder image; showing registers the listeners
     * again, asks for a device reply and reconnects after the watch-time check. cameraStarted
     * mirrors hidden, so connectCamera and resumeVideo do not send "start" while hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        cameraStarted = hidden;
        if (hidden) {
            bottomLayout2.setVisibility(View.GONE);
            resumable = false;
            if (drawerLayout != null) {
                setDrawerOpen(false);
            }
            hideControls(false, false);
            releaseCamera();
            if (camera != null) {
                actionsEnabled = false;
                CameraCommands.sendCommand(camera, "suspend");
                camera.TK_stopSoundToPhone(0);
                camera.TK_unregisterVideoDataListeners(camera.videoDataListener);
                if (camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                    // The camera is posted together with whether its session and channel were
                    // connected at that moment.
                    EventBus.getDefault().postSticky(new KeyValueMarked("camera", camera, true));
                } else {
                    EventBus.getDefault().postSticky(new KeyValueMarked("camera", camera, false));
                }
                if (isSpeaking) {
                    applySpeakerState(false);
                    camera.TK_stopSoundToDevice(0);
                    isSpeaking = false;
                    musicPlayer.setVoicePlaying(false);
                }
                if (isRecordingVideo) {
                    stopRecording();
                }
                // A thumbnail is taken only once the show has started (autoPlay false) and one of
                // the stream flags is set.
                if (!autoPlay && (streamingStarted2 || streamingStarted)) {
                    hasRecorded = true;
                    captureScreenshot();
                }
                if (loadingAnimation != null) {
                    loadingAnimation.stop();
                    loadingAnimation = null;
                }
                pendingCommands.clear();
            }
            pictureButton.setEnabled(false);
            ivRecord.setEnabled(false);
            if (activity != null) {
                AspectRatioUtils.setAspectHeight(activity, ivPlay);
            }
            ivPlay.setVisibility(View.VISIBLE);
            videoView.TK_deattachCamera();
        } else {
            hasRecorded = false;
            // checkPermissionJson can finish the activity through finishActivity.
            WatchTimeUtils.INSTANCE.checkPermissionJson(settingsJson, time -> finishActivity(time));
            if (camera != null) {
                camera.TK_registerIOTCListener(camera.iotcListener);
                camera.TK_registerVideoDataListeners(camera.videoDataListener);
                camera.TK_registerFrameInfoListener(frameInfoListener);
            }
            sendCommand("CHECK_ONLINE");
            // checkWatchTime runs 500 ms later and calls connectCamera unless the watch time ends
            // the screen.
            new Handler().postDelayed(() -> checkWatchTime(), 500);
            startProgressTimer();
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Boolean result of waitForResult.
     */
    public interface ResultCallback {
        void onResult(boolean result);
    }
    public ImageView fullScreenButton2;
    /**
     * True while the device reports sleep; onClick refuses most actions meanwhile.
     */
    public boolean isSleeping;
    public LinearLayout controlsLayout;
    public boolean isRecordingActive;

    public RelativeLayout albumLayout;
    public boolean backgrounded;
    /**
     * Set to its argument by stopPlayback; onResume reconnects when it is true and clears it.
     */
    public boolean isPlaying;
    public CountDownTimer countDownTimer;
    /**
     * Set while the playback screen is open; onResume restarts the stream and clears it.
     */
    public boolean isNightMode;
    public String audio_path;
    public String sdStatus;
    public String captureType = "";
    public int permissionStatus;
    public String[] scaleOptions;
    /**
     * Set while the nursery rhymes screen is open; stopPlayback leaves the stream alone meanwhile.
     */
    public boolean isConnecting;
    public CloudHelper cloudHelper;
    /**
     * Selected resolution index, written by setResolutionIndex.
     */
    public int frameCount;
    public FenceDialogFragment noticeDialog;
    /**
     * True by default; the menu button opens the drawer with it, and the reset and fence buttons
     * do nothing while it is true.
     */
    public boolean allowDrag = true;
    public int fenceSenseLevel = 0;
    public Activity hostActivity;

    /**
     * Full teardown: stops recording, drops every queued handler message including pending retries
     * and reconnects, dismisses popups and dialogs, stops the refresh, recording and hide timers,
     * clears the reply state, posts VibrateFlag(true) sticky, sends "stop", detaches and
     * disconnects the camera, releases the cloud helper, cancels the Wi-Fi countdown and
     * unregisters from EventBus; getContentView registers again.
     */
    public void releaseLiveView() {
        if (isRecordingVideo) {
            stopRecording();
        }
        handler.removeCallbacksAndMessages(null);
        FragmentActivity context = this.activity;
        if (context != null) {
            ResolutionDialog.getInstance(context).dismiss();
            ResolutionPopupHelper.getInstance(this.activity).dismiss();
        }
        androidx.fragment.app.DialogFragment dialog = dialogFragment;
        if (dialog != null) {
            dialog.dismiss();
        }
        androidx.fragment.app.DialogFragment deviceDialog = firmwareDialog;
        if (deviceDialog != null) {
            deviceDialog.dismiss();
        }
        resetPlayState();
        cancelDialog();
        stopSleepTimers();
        stopHideTimers();
        hostAddress = "";
        idleState = false;
        isPendingStart = false;
        resumable = true;
        connectState = 0;
        EventBus.getDefault().postSticky(new VibrateFlag(true));
        if (camera != null) {
            CameraCommands.sendCommand(camera, "stop");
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
        EventBus.getDefault().unregister(this);
    }

    /**
     * Stops and disconnects the stream unless the device sleeps or a screen opened from here is
     * showing: settings (backgrounded), nursery rhymes (isConnecting) or playback (isNightMode).
     * isPlaying is set to the argument in every case, and onResume reconnects when it is true.
     * Sound is reset to true and talk marked off before disconnecting.
     */
    public final void stopPlayback(boolean closeLiveView) {
        bottomLayout2.setVisibility(View.GONE);
        isPlaying = closeLiveView;

        if (camera != null && !isSleeping && !backgrounded && !isConnecting && !isNightMode) {
            setSoundEnabled(true);
            isSpeaking = false;
            applySpeakerState(false);

            CameraCommands.sendCommand(camera, "stop");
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

    /**
     * Loads up to five moment images for the slideshow. With the marvellous restriction on
     * (batteryLevel 1) only the no-picture placeholder is shown. Otherwise the first page of 5 is
     * fetched; an error, an empty list or an unknown code shows the placeholder and 500713 sends
     * the user to login. camera must be non-null.
     */
    public final void loadMarvellousInfo() {
        pendingCommands.clear();
        pictureList.clear();
        if (batteryLevel == 1) {
            setControlsVisible(true);
            return;
        }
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
                if (500713 == response.getIs_success()) {
                    Router.jumpToLogin(ObveRaFragment.this.activity, true, true);
                } else if (response.getIs_success() == 1) {
                    if (response.getData().getData().isEmpty()) {
                        setRecordingEnabled(ObveRaFragment.this, true);
                        ObveRaFragment.getFullscreenButton(ObveRaFragment.this).setImageDrawable(null);
                    } else {
                        // 最多处理前5项
                        final int count = Math.min(response.getData().getData().size(), 5);
                        // remaining counts the items that carry images, so the callback that
                        // brings it to 0 starts the slideshow: 5 items with 2 empty give 3, and
                        // the third finished decryption passes true. With no images at all no
                        // callback runs and nothing changes.
                        AtomicInteger remaining = new AtomicInteger();
                        for (int i = 0; i < count; i++) {
                            if (response.getData().getData().get(i).getInfo().size() > 0) {
                                remaining.incrementAndGet();
                            }
                        }
                        for (int i = 0; i < count; i++) {
                            List<BabyMarvellousBean.DataBeanX.DataBean.InfoBean> infoList = response.getData().getData().get(i).getInfo();
                            int size = infoList.size();
                            if (size > 0) {
                                // 取最后一个信息对象
                                String thumbnail = infoList.get(size - 1).getThumbnail();
                                String file = infoList.get(size - 1).getSecretName();
                                SimFileUtils.setImageDecrypt(ObveRaFragment.this.activity, AppConstants.IMAGE_DIR, ObveRaFragment.getCamera(ObveRaFragment.this).getDeviceNickname(), thumbnail, file, outputFile -> {
                                    sendCommandWithFlag(ObveRaFragment.this, outputFile, remaining.decrementAndGet() == 0);
                                    return Unit.INSTANCE;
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
    public void onPausePlayer() {

    }

    /**
     * hideLoading is posted through runOnUiThread, so callers on any thread are served;
     * hostActivity must be set.
     */
    @Override
    public void onFrameReady(boolean isPlaying) {
        orientationMode = 0;
        hostActivity.runOnUiThread(this::hideLoading);
    }

    /**
     * Elderly mode hides the album, the sleep card and every capture button and rebuilds
     * controlsLayout with only mute, talk and menu. addView needs each view to be without a
     * parent, which holds only if these three were children of controlsLayout before
     * removeAllViews.
     */
    public final void initVideoCallbacks() {
        boolean hidden = DisplayModeHelper.isElderlyMode();
        this.albumLayout.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        this.sleepCard.setVisibility(hidden ? View.GONE : View.VISIBLE);
        this.snapshotButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
        this.ivRecord.setVisibility(hidden ? View.GONE : View.VISIBLE);
        this.recordButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
        this.pictureButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
        if (hidden) {
            this.controlsLayout.removeAllViews();
            this.controlsLayout.addView(this.soundButton);
            this.controlsLayout.addView(this.speakButton);
            this.controlsLayout.addView(this.fullScreenButton2);
            this.backButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fence reminder dialog: opened only while the activity is alive and noticeDialog is null,
     * non-cancelable, with this fragment receiving onSet and onNoMoreRemind.
     */
    public final void showNoticeDialog(final String msg, final String cancel, final String confirm, final String extra) {
        final Activity context = this.activity;
        if (!com.blankj.utilcode.util.ActivityUtils.isActivityAlive(context) || this.noticeDialog != null) {
            return;
        }
        final FenceDialogFragment noticeDialog = FenceDialogFragment.newInstance(msg, cancel, confirm, extra, this);
        this.noticeDialog = noticeDialog;
        noticeDialog.setCancelable(false);
        noticeDialog.show(getFragmentManagerSafe(), "noticeDialog");
        hasNewVersion = false;
    }

    /**
     * Writes BABYPRO false, which message 5 reads, so the fence reminder stops appearing.
     */
    @Override
    public void onNoMoreRemind(DialogFragment dialog) {
        dialog.dismiss();
        isCameraOn = false;
        SpUtils.put(activity, "BABYPRO", false);
    }

    /**
     * Stops the watch-time timer, unlocks the sleep card, stops polling and the loading animation.
     * A thumbnail is saved only for a started stream in portrait, not sleeping, recording-active,
     * backgrounded or in playback, and only when connected or cameraReady is set.
     */
    @Override
    public void onPause() {
        super.onPause();
        WatchTimeUtils.INSTANCE.stopTimer();
        setCardEnabled(true);
        releaseCamera();
        if (!autoPlay && !isRecordingActive && !isSleeping && !fullScreen && (connected || cameraReady) && !backgrounded && !isNightMode) {
            captureScreenshot();
        }
        if (null != loadingAnimation) {
            loadingAnimation.stop();
            loadingAnimation = null;
        }
    }

    /**
     * One dispatcher for portrait and landscape buttons by view id. Most actions are refused while
     * isSleeping, and capture and talk start only while actionsEnabled and after a runtime
     * permission is granted.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.full_screen) { // 进入全屏模式
            // fullScreen is set before the drawer closes; hideControls runs with force so
            // connected is kept.
            if (drawerLayout != null) {
                this.fullScreenButton2.setImageResource(R.drawable.babypro_menu_unselect);
                fullScreen = true;
                setDrawerOpen(false);
            }
            hideControls(false, true);
            if (this.camera != null) {
                enterFullscreen();
                if (!actionsEnabled) {
                    connectCamera();
                    startProgressTimer();
                    videoView.setVisibility(View.VISIBLE);
                }
            }
        } else if (id == R.id.float_window || id == R.id.full_float_window) {// 悬浮窗
            // With overlay permission the stream moves to the float window; otherwise a dialog
            // leads to the system overlay settings through activityLauncher, whose result redraws
            // the Wi-Fi status.
            if (Settings.canDrawOverlays(hostActivity)) {
                checkOverlayPermission();
            } else {
                CommonDialog.getOrCreate(hostActivity).setTitleAndColor(getResources().getString(R.string.float_window_permission), getResources().getColor(R.color.basis_black, null)).setContentAndColor(getResources().getString(R.string.float_window_permission_tips), getResources().getColor(R.color.basis_black, null)).setCancelText(getString(R.string.Cancel)).setConfirmTextAndColor(getString(R.string.dialog_permission_confirm), getResources().getColor(R.color.growth_tips_color, null)).setListener(new DialogActionListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        ObveRaFragment.getActivityResultLauncher(ObveRaFragment.this).launch(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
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
            // Returns only when the channel, the session and a device reply are all missing; any
            // one of them lets the popup open.
            if (!this.camera.TK_isChannelConnected(0) && !this.camera.TK_isSessionConnected() && TextUtils.isEmpty(hostAddress)) {
                return;
            }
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
            // The popup receives the current index and calls switchResolution with the choice.
            ResolutionPopupHelper.getInstance(this.activity).show("5", this.portraitControls, topLayout, frameCount, true, this::switchResolution).hideDelayed(200);
        } else if (id == R.id.bt_videoRecord || id == R.id.btn_full_videoRecord) {// 录像
            if (isSleeping) {
                FragmentActivity context2 = this.activity;
                if (context2 != null) {
                    ToastUtil.showTop(context2, getString(R.string.baby_sleeping));
                }
                return;
            }
            if (actionsEnabled) {
                // The action is remembered in pendingAction for the storage callback.
                captureType = pendingAction = "videoRecord";
                PermissionHelper.requestStorage(this.activity, result -> handleCaptureAfterStorage(result));
            }
        } else if (id == R.id.bt_picture || id == R.id.btn_full_snapshot) {// 拍照
            FragmentActivity context2 = this.activity;
            if (context2 == null) {
                return;
            }
            if (isSleeping) {
                ToastUtil.showTop(context2, getString(R.string.baby_sleeping));
                return;
            }
            if (actionsEnabled) {
                captureType = pendingAction = "picture";
                // While babySleeping the permission request is delayed by 1 s through
                // requestStoragePermission.
                if (babySleeping) {
                    new Handler().postDelayed(() -> requestStoragePermission(), 1000L);//可根据实际情况调整延迟时间
                } else {
                    PermissionHelper.requestStorage(context2, result -> handleCaptureAfterRequest(result));
                }

            }
        } else if (id == R.id.bt_speak) {// 对讲
            FragmentActivity context2 = this.activity;
            if (context2 == null) {
                return;
            }
            // Shared accounts with the talk restriction (fenceSenseLevel non-zero) are refused.
            if (permissionStatus != 0 && fenceSenseLevel != 0) {
                ToastUtil.showBottom2(context2, getString(R.string.account_authorization));
                return;
            }
            if (isSleeping) {
                ToastUtil.showTop(context2, getString(R.string.baby_sleeping));
                return;
            }
            if (actionsEnabled) {
                PermissionHelper.requestMicrophone(context2, result -> onTalkPermissionResult(result));
            }
        } else if (id == R.id.bt_voice) { // 静音
            FragmentActivity context2 = this.activity;
            if (context2 == null) {
                return;
            }
            if (this.camera == null) {
                return;
            }
            if (!this.camera.TK_isSessionConnected() || !this.camera.TK_isChannelConnected(0)) {
                return; // 未连接
            }
            if (permissionStatus != 0 && babyVoicePermission != 0) {
                ToastUtil.showBottom2(this.activity, getString(R.string.account_authorization));
                return;
            }
            if (isSleeping) {
                ToastUtil.showTop(this.activity, getString(R.string.baby_sleeping));
                return;
            }
            toggleAutoPlay();
        } else if (R.id.iv_light == id) {
            if (this.activity == null) {
                return;
            }
            if (permissionStatus != 0 && this.camera != null && !"0".equals(camera.getEncryptionKey())) {
                ToastUtil.showBottom2(this.activity, getString(R.string.account_authorization));
                return;
            }
            // allowDrag is true by default, so the menu button opens the drawer; a second tap
            // leaves it open, because setDrawerOpen(true) acts only on a closed drawer.
            setDrawerOpen(allowDrag);
        } else if (R.id.iv_back == id) { // 返回
            hostActivity.finish();
        } else if (R.id.iv_sleep == id) {
            // Sleep needs a connected camera and a device reply; waking through tv_device_state01
            // needs only the connection.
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
            FragmentActivity context2 = this.activity;
            if (context2 == null) {
                return;
            }
            // Landscape mute skips the connection and sleep checks of the portrait button.
            if (permissionStatus != 0 && babyVoicePermission != 0) {
                ToastUtil.showBottom2(context2, getString(R.string.account_authorization));
                return;
            }
            toggleAutoPlay();
        } else if (R.id.btn_full_speak == id) { // 对讲
            FragmentActivity context2 = this.activity;
            if (context2 == null) {
                return;
            }
            if (permissionStatus != 0 && fenceSenseLevel != 0) {
                ToastUtil.showBottom2(context2, getString(R.string.account_authorization));
                return;
            }
            if (isSleeping) {
                ToastUtil.showTop(context2, getString(R.string.baby_sleeping));
                return;
            }
            if (actionsEnabled) {
                PermissionHelper.requestMicrophone(context2, result -> onAudioPermissionResult(result));
            }
        } else if (R.id.qualitychange_bt == id) {// 画质设置
            FragmentActivity context2 = this.activity;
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
            // isFastClickSlow filters repeated taps before the report opens.
            if (com.bridarex.baselib.util.ClickUtils.isFastClickSlow(sleepCard, true)) {
                return;
            }
            if (this.camera != null) {
                resumable = false;
                setCardEnabled(false);
                Bundle arguments = new Bundle();
                arguments.putString("deviceId", this.camera.getDeviceNickname());
                arguments.putInt("deviceType", 5);
                ActivityNavigator.start(hostActivity, SleepReportActivity.class, arguments);
            }
        } else if (R.id.card_fm == id) {//儿歌故事
            FragmentActivity context2 = this.activity;
            if (this.accountPermission == 1) {
                ToastUtil.showBottom2(context2, getResources().getString(R.string.share_accout_no_permission));
                return;
            }
            if (isSleeping) {
                ToastUtil.showTop(this.activity, getString(R.string.baby_sleeping));
                return;
            }
            // The FM card runs its fast-click check against sleepCard.
            if (com.bridarex.baselib.util.ClickUtils.isFastClickSlow(sleepCard, true)) {
                return;
            }
            if (this.camera != null && this.camera.TK_isSessionConnected() && this.camera.TK_isChannelConnected(0) && babyInfo != null) {
                setCardEnabled(false);
                EventBus.getDefault().postSticky(new KeyValueNode("camera", this.camera));
                ARouter.getInstance().build("/baby_pro/BabyProNurseryRhymesTimeActivity").withString("baby_Speak", babySpeak).withInt("permissionStatus", permissionStatus).withString("deviceId", this.camera.getDeviceNickname()).withString("cur_music", curMusic).withStringArrayList("musicList", musicList).navigation();
                // isConnecting keeps stopPlayback from tearing down while this screen is open;
                // onResume clears it.
                isConnecting = true;
                resumable = false;
            } else {
                ToastUtil.showTop(this.activity, getString(R.string.camera_connet));
            }
        } else if (R.id.btn_menu_reset == id) {//归位
            FragmentActivity context2 = this.activity;
            if (context2 == null) {
                return;
            }
            // Reset and fence do nothing while allowDrag is true.
            if (allowDrag) {
                return;
            }
            if (isSleeping) {
                ToastUtil.showTop(context2, getString(R.string.baby_sleeping));
                return;
            }
            sendCommand("SET_MOTOR_RESET");
            ToastUtil.showTop(this.activity, getString(R.string.baby_menu_reset_tips));
        } else if (R.id.btn_menu_fence == id) {//围栏
            FragmentActivity context2 = this.activity;
            if (context2 == null) {
                return;
            }
            if (permissionStatus != 0) {
                ToastUtil.showBottom2(context2, getString(R.string.account_authorization));
                return;
            }
            if (allowDrag) {
                return;
            }
            if (isSleeping) {
                ToastUtil.showTop(context2, getString(R.string.baby_sleeping));
                return;
            }
            // With no fence set ("0") the user is asked to set one; otherwise SET_MOTOR_BACK is
            // sent.
            if ("0".equals(fenceActivity)) {
                showFenceDialog();
            } else {
                sendCommand("SET_MOTOR_BACK");
                ToastUtil.showTop(this.activity, getString(R.string.baby_menu_fence_tips));
            }
        } else if (R.id.tv_playback_setting == id) {//回看/设置
            if (!isCameraReady() || !checkNotSleeping()) {
                return;
            }
            // sdStatus "1" gives the no-card toast and "2" the card-error toast.
            if (TextUtils.equals(sdStatus, "1")) {
                ToastUtil.showBottom2(this.activity, getResources().getString(R.string.playback_no_sdcard));
                return;
            }
            if (TextUtils.equals(sdStatus, "2")) {
                ToastUtil.showBottom2(this.activity, getResources().getString(R.string.sd_exception));
                return;
            }
            hideControls(false, false);
            if (isSpeaking) {
                toggleSpeak();
            }
            // isNightMode keeps stopPlayback from tearing down while playback is open; onResume
            // restarts the stream and clears it.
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
            ResolutionDialog.getInstance(this.activity).setConfig(MMKV.defaultMMKV().decodeInt("VideoScale", 0), "").setListener(this::setVideoScale).showResolutionTexts(scaleOptions[0], scaleOptions[1], "");
        }
    }
    public View landscapeBackView;
    public final AudioPlayer audioPlayer = deviceControlHelper;
    public BabyTutkInfoBean babyInfo;
    public TextView mTvQuestion;
    public ImageView mIvMenuSnapshot;
    public ImageView mIvMenuSettings;
    public ImageView mBackButton2;
    public ImageView mIvPlay;
    public ButtonM mBtnCancel;
    public ConstraintLayout mTopLayout;
    public ProgressListener connectionListener;
    public String wifiSignal;
    public String wifiSsid;
    public String sdState;
    public String volume;
    public String mSwitchFenceDisplay;
    public String curMusic;
    public String musicAutoPlay;
    public String firmware;
    public String version;
    public String rtspAddress;
    public String ipAddress;
    public String connectRequest;
    public String firmwareVersion;
    public String babySpeak;
    public String notifyTime;
    public String deviceStatus2;
    public String mSwitchCry;
    public String curAlbum;
    public String macAddress;
    public boolean lullabyRequested;
    public boolean isReconnecting;
    public boolean firmwareChecked;
    public boolean isH265;
    public int connectionState;
    public ArrayList<String> musicList = new ArrayList<>();
    public final int[] resolutionResIds = {
            R.string.baby_monitor_resolution_2k,
            R.string.baby_monitor_resolution_1080,
            R.string.baby_monitor_resolution_360,
    };
    public String hostAddress = "";
    public boolean idleState = true;


    public interface ProgressListener {

        void onResolutionSelected(int percentage);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullscreen();
        } else {
            exitFullscreen();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onReceiveBabyFragmentStopRecord(SilentFlag closeRecord) {
        if (closeRecord.silent) {
            stopSleepTimers();
            isRecordingVideo = false;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSwitchResolution(StreamTypeEvent event) {
        int res = event.resolution;
        switch (res) {
            case 1280:
                mBtnCancel.setText(resolutionResIds[1]);
                break;
            case 1920:
                mBtnCancel.setText(resolutionResIds[2]);
                break;
            case 640:
                mBtnCancel.setText(resolutionResIds[0]);
                break;
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * 切换两个菜单控件的可见性
     *
     * @param isShow 是否显示
     */
    public final void setControlsVisible(boolean isShow) {
        if (isShow) {
            mTvQuestion.setVisibility(View.VISIBLE);

            mIvMenuSnapshot.setVisibility(View.VISIBLE);
        } else {

            mTvQuestion.setVisibility(View.GONE);
            mIvMenuSnapshot.setVisibility(View.GONE);
        }
    }

    public String isILD;

    //存放实时数据信息的列表
    public static List<BabyTutkInfoBean> tutkInfoList = Collections.synchronizedList(new ArrayList<BabyTutkInfoBean>());

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder event) {
        //设备cmd命令
        cancelDialog();
        if (event == null) {
            return;
        }
        hostAddress = event.getLabel();
        szHostAddress = hostAddress;
        //解析获取的数据
        Gson gson = new Gson();

        if (!TextUtils.isEmpty(hostAddress)) {
            if (!actionsEnabled && isPendingStart) {
                CameraCommands.sendCommand(camera, "suspend");
            }
            idleState = false;
            babyInfo = gson.fromJson(hostAddress, BabyTutkInfoBean.class);
            if (babyInfo != null && camera != null) {
                if (("CHECK_ONLINE").equals(babyInfo.getREQUEST_CMD())) {
                    if (!cameraStarted) {
                        connectRequest = hostAddress;
                        CameraCommands.sendCommand(camera, "start");
                    }
                }
                if (babyInfo.getYSGN() != null) {
                    if ("1".equals(babyInfo.getYSGN())) {
                        showSleepingState();
                    } else {
                        isSleeping = false;
                        if (musicPlayer != null) {
                            musicPlayer.setIsSleeping(false);
                        }
                    }
                    EventBus.getDefault().post(new KeyValueSlot("isSleeping", babyInfo.getYSGN()));
                }
                if (babyInfo.getSNAPSHOT() != null) {
                    babyFace = babyInfo.getSNAPSHOT();
                }
                if (babyInfo.getSPEAKER() != null) {
                    babySpeak = babyInfo.getSPEAKER();
                    if ("1".equals(babySpeak) && floatWindowAllowed) {
                        //提示只弹出一次
                        floatWindowAllowed = false;

                        if (activity != null) {
                            ToastUtil.showTop(activity, activity.getResources().getString(R.string.baby_voice_music_tips));
                        }
                    }
                }

                if (babyInfo.getBLOCK() != null) {
                    babyBlock = babyInfo.getBLOCK();
                }

                if (babyInfo.getFENCE() != null) {
                    babyFence = babyInfo.getFENCE();
                    if (babyFence.equals("0")) {
                        handler.sendEmptyMessage(5);
                    }
                }

                if (babyInfo.getDANGER() != null) {
                    babyDanger = babyInfo.getDANGER();
                }

                if (babyInfo.getAPPEASE() != null) {
                    babyEase = babyInfo.getAPPEASE();
                }

                if (babyInfo.getBREATHING_LED() != null) {
                    breathingLed = babyInfo.getBREATHING_LED();
                }

                if (babyInfo.getBaby_MUSIC_APPEASING() != null) {
                    appeaseMusic = babyInfo.getBaby_MUSIC_APPEASING();
                }

                if (babyInfo.getCUR_MUSIC() != null) {
                    curMusic = babyInfo.getCUR_MUSIC();
                }

                if (babyInfo.getCRY_DETECT_SENSE() != null) {
                    mSwitchCry = babyInfo.getCRY_DETECT_SENSE();
                }

                //宝宝模式中的推流清晰度
                if (babyInfo.getRES() != null) {
                    babyResolution = babyInfo.getRES();
                    applyQuality(babyResolution);
                }

                if (babyInfo.getFH() != null) {
                    channelKey = babyInfo.getFH();
                }

                if (babyInfo.getFC() != null) {
                    deviceStatus2 = babyInfo.getFC();
                }

                if (babyInfo.getFV() != null) {
                    firmwareCode = babyInfo.getFV();
                }

                if (babyInfo.getAUDIO() != null) {
                    audio = babyInfo.getAUDIO();
                }

                if (babyInfo.getLUMI() != null) {
                    lumi = babyInfo.getLUMI();
                }

                if (babyInfo.getCONT() != null) {
                    cont = babyInfo.getCONT();
                }

                if (babyInfo.getSATU() != null) {
                    satu = babyInfo.getSATU();
                }

                if (babyInfo.getTEMPERATURE() != null && babyInfo.getTEMPERATURE_UNIT() != null) {
                    temperature = babyInfo.getTEMPERATURE();
                    temperatureUnit = babyInfo.getTEMPERATURE_UNIT();
                }

                if (babyInfo.getHUMIDITY() != null) {
                    humidity = babyInfo.getHUMIDITY();
                }

                if (babyInfo.getSTART_TIME() != null) {
                    utimeStart = babyInfo.getSTART_TIME();
                }

                if (babyInfo.getEND_TIME() != null) {
                    utimeEnd = babyInfo.getEND_TIME();
                }

                if (babyInfo.getDANGER_DISPLAY() != null) {
                    dangerDisplay = babyInfo.getDANGER_DISPLAY();
                }

                if (babyInfo.getFENCE_DISPLAY() != null) {
                    mSwitchFenceDisplay = babyInfo.getFENCE_DISPLAY();
                }

                if (babyInfo.getFENCE_ACTIVITY() != null) {
                    fenceActivity = babyInfo.getFENCE_ACTIVITY();
                }

                if (babyInfo.getFENCEDET_TIME() != null) {
                    fenceDetectTime = babyInfo.getFENCEDET_TIME();
                }

                if (babyInfo.getFENCEDET_SENSE() != null) {
                    fenceDetectSense = babyInfo.getFENCEDET_SENSE();
                }

                if (babyInfo.getDANGER_ACTIVITY() != null) {
                    dangerActivity = babyInfo.getDANGER_ACTIVITY();
                }

                if (babyInfo.getSLEEP_TRACKING() != null) {
                    sleepTracking = babyInfo.getSLEEP_TRACKING();
                }

                if (babyInfo.getAIBOX() != null) {
                    aiBox = babyInfo.getAIBOX();
                }

                if (babyInfo.getDISABLE_NOTIFY() != null) {
                    disableNotify = babyInfo.getDISABLE_NOTIFY();
                }

                if (babyInfo.getCAMERA_MODEL() != null) {
                    cameraModel = babyInfo.getCAMERA_MODEL();
                }

                if (babyInfo.getILD() != null) {
                    isILD = babyInfo.getILD();
                }

                //版本号
                if (babyInfo.getVER() != null) {
                    version = babyInfo.getVER();
                    strFirmwareVersion = version;
                    if (version.contains("/")) {
                        firmwareVersion = version.substring(version.indexOf("/") + 1);
                    }

                    if (TextUtils.isEmpty(SpUtils.getString(activity, babyInfo.getDEVID()))) {
                        if (!TextUtils.isEmpty(version)) {
                            showPermissionDialog(version, babyInfo.getDEVID());
                        }
                    }
                }

                if (babyInfo.getBETA() != null) {
                    betaFlag = babyInfo.getBETA();
                }

                if (babyInfo.getFIRMWARE() != null) {
                    firmware = babyInfo.getFIRMWARE();
                    if ("1".equals(firmware) && permissionStatus == 0) {
                        mBackButton2.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(firmwareVersion)) {
                            checkOtaContent(firmwareVersion);
                        }
                    } else {
                        mBackButton2.setVisibility(View.GONE);
                        if (!firmwareChecked) {
                            checkFirmwareUpdate();
                        }
                    }
                }
                if (("CHECK_UPDATE").equals(babyInfo.getREQUEST_CMD())) {
                    firmware = babyInfo.getFIRMWARE();
                    if ("1".equals(firmware) && permissionStatus == 0) {
                        mBackButton2.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(firmwareVersion)) {
                            checkOtaContent(firmwareVersion);
                        }
                    }
                }

                if (("SET_SLEEP_MODE").equals(babyInfo.getREQUEST_CMD())) {
                    if (babyInfo.getYSGN() != null) {
                        if ("1".equals(babyInfo.getYSGN())) {
                            showSleepingState();
                        } else {
                            resumeVideo();
                        }
                    }
                }
                //存储命令
                tutkInfoList.add(babyInfo);

                if (babyInfo.getMusicState() != null) {
                    musicAutoPlay = babyInfo.getMusicState();
                    if ("1".equals(musicAutoPlay)) {
                        if (!TextUtils.isEmpty(babyInfo.getDEVID())) {
                            if (camera.getDeviceNickname().equals(babyInfo.getDEVID())) {
                                //当前camera获取到的是播放id正在播放
                                updatePlayingDevice();
                            }
                        } else {
                            updatePlayingDevice();
                        }
                    } else {
                        musicPlayer.setMusicPlaying(false);
                        fmButtonLayout.setVisibility(View.GONE);
                        //FM清空当前播放信息
                        audioPlayer.clearPlayInfo();
                        currentAlbum = "";

                        if (closeView != null) {
                            setTextViewWidth(closeView, R.dimen.dp_120);
                            closeView.setText(getString(R.string.baby_FM_tips));
                        }
                    }
                }

                if (("SET_LULLABY_PLAY").equals(babyInfo.getREQUEST_CMD()) || ("GET_LULLABY_LIST").equals(babyInfo.getREQUEST_CMD())) {
                    if (musicList != null && !musicList.isEmpty()) {
                        musicList.clear();
                    }

                    if (!TextUtils.isEmpty(babyInfo.getMusic0())) {
                        musicList.add(babyInfo.getMusic0());
                    }

                    if (!TextUtils.isEmpty(babyInfo.getMusic1())) {
                        musicList.add(babyInfo.getMusic1());
                    }

                    if (!TextUtils.isEmpty(babyInfo.getMusic2())) {
                        musicList.add(babyInfo.getMusic2());
                    }

                    if (!TextUtils.isEmpty(babyInfo.getMusic3())) {
                        musicList.add(babyInfo.getMusic3());
                    }

                    if (!TextUtils.isEmpty(babyInfo.getMusic4())) {
                        musicList.add(babyInfo.getMusic4());
                    }
                    if (!TextUtils.isEmpty(babyInfo.getMusic5())) {
                        musicList.add(babyInfo.getMusic5());
                    }

                    if (babyInfo.getCUR_MUSIC() != null) {
                        curMusic = babyInfo.getCUR_MUSIC();
                    }

                    if (babyInfo.getCUR_ALBUM() != null) {
                        curAlbum = babyInfo.getCUR_ALBUM();
                    }

                    if (babyInfo.getCUR_PLAYID() != null) {
                        curPlayId = babyInfo.getCUR_PLAYID();
                    }

                    if (!TextUtils.isEmpty(musicPlayer.getCurMusic())) {
                        if (curMusic != null) {
                            for (int i = 0; i < musicList.size(); i++) {
                                //找到当前播放歌曲的索引
                                if (curMusic.equals(musicList.get(i))) {
                                    musicPlayer.setCurMusic(i);
                                }
                            }
                        }
                    }

                    if (!lullabyRequested) {
                        lullabyRequested = true;
                        setupMusicPlayer();
                    }
                }

                //音量
                if (!TextUtils.isEmpty(babyInfo.getVolume())) {
                    volume = babyInfo.getVolume();
                    if (musicPlayer != null) {
                        musicPlayer.setCurVolume(Integer.parseInt(volume));
                    }
                }

                if (babyInfo.getCRY_APPEASE() != null) {
                    cryAppease = babyInfo.getCRY_APPEASE();
                }

                if (babyInfo.getRECORDTIME() != null) {
                    recordTime = babyInfo.getRECORDTIME();
                }

                if (babyInfo.getIP_ADDR() != null) {
                    ipAddress = babyInfo.getIP_ADDR();
                }

                if (babyInfo.getRTSP_ADDR() != null) {
                    rtspAddress = babyInfo.getRTSP_ADDR();
                }

                if (babyInfo.getSET_ENCODE_H265() != null) {
                    isH265 = babyInfo.getSET_ENCODE_H265().equals("1");
                }

                if (babyInfo.getWIFI_SIGNAL() != null) {
                    wifiSignal = babyInfo.getWIFI_SIGNAL();
                }

                if (babyInfo.getWIFI_SSID() != null) {
                    wifiSsid = babyInfo.getWIFI_SSID();
                }

                if (babyInfo.getSD_STATE() != null) {
                    sdState = babyInfo.getSD_STATE();
                    EventBus.getDefault().post(new KeyValueSlot("sd_state", sdState));
                    if (("1").equals(sdState) || ("2").equals(sdState)) {
                        mIvPlay.setVisibility(View.VISIBLE);

                        landscapeBackView.setVisibility(View.VISIBLE);

                        if (permissionStatus == 0) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
                            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_20);
                            titleText.setLayoutParams(layoutParams);
                        } else {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) landscapeBackView.getLayoutParams();
                            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.dp_20);
                            landscapeBackView.setLayoutParams(layoutParams);
                        }
                    } else {
                        mIvPlay.setVisibility(View.GONE);

                        if (permissionStatus != 0) {
                            landscapeBackView.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) landscapeBackView.getLayoutParams();
                            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.dp_45);
                            landscapeBackView.setLayoutParams(layoutParams);
                        } else {
                            landscapeBackView.setVisibility(View.GONE);
                        }
                    }
                }

                if (babyInfo.getMAC_ADDR() != null) {
                    macAddress = babyInfo.getMAC_ADDR();
                }
                //帧发送调试信息提示
                if (("TUTK_DBGINFO").equals(babyInfo.getREQUEST_CMD())) {
                    String tutkDebugCode = babyInfo.getFrameSendResult();
                    String tutkDebugInfo = babyInfo.getBufUsageRate();
                    if (!TextUtils.isEmpty(tutkDebugCode) && !TextUtils.isEmpty(tutkDebugInfo)) {
                        if (activity != null) {
                            ToastUtil.showLongCenter(activity, "[" + tutkDebugInfo + "," + tutkDebugCode + "]");
                        }
                    }
                }

                if (!TextUtils.isEmpty(babyInfo.getNOTIFY_TIME())) {
                    notifyTime = babyInfo.getNOTIFY_TIME();
                }

                if (curMusic != null && musicAutoPlay != null && ("GET_LULLABY_LIST").equals(babyInfo.getREQUEST_CMD())) {
                    EventBus.getDefault().post(new LabelPair(musicAutoPlay, curMusic));
                }

                if (babyInfo.getFM_MODE() != null) {
                    audioPlayer.setFmMode(babyInfo.getFM_MODE());
                }

                if (babyInfo.getEND_PLAYTIME() != null) {
                    audioPlayer.setEndPlayTime(babyInfo.getEND_PLAYTIME());
                }
            }
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveLiveVideo(VisibleFlag event) {
        if (event.isVisible()) {
            if (!isReconnecting) {
                videoView.TK_attachCamera(camera, 0);
                isReconnecting = true;
                hideControls(false, false);
            }
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receivePushMsgCameraObject(KeyValueEntry event) {
        if (event.getKey().equals("camera")) {
            camera = mCamera = (MyCamera) event.getValue();
            if (camera != null) {
                cameraUid = camera.getIpAddress();
                // 设置帧数据回调
                camera.setFrameReceiveListener(this);
                if (!isMuted) {
                    if (activity != null) {
                        if (controlsLayout == null) {
                            if (rootView != null) {
                                AspectRatioUtils.setAspectHeight(activity, mTopLayout);
                                AspectRatioUtils.setAspectHeight(activity, mIvMenuSettings);
                            }
                        } else {
                            AspectRatioUtils.setAspectHeight(activity, mTopLayout);
                            AspectRatioUtils.setAspectHeight(activity, mIvMenuSettings);
                        }
                    }
                    refreshConnection(true);
                }
                autoPlayOnResume = true;
                camera.TK_registerIOTCListener(camera.iotcListener);
                camera.TK_registerVideoDataListeners(camera.videoDataListener);
                camera.TK_registerFrameInfoListener(frameInfoListener);
            }
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveTutkConnectMessage(CountHolder event) {
        //获取设备连接状态
        connectionState = event.getCount();
        try {
            if (activity != null) {
                DeviceInfoEntity deviceInfo = DeviceDbUtils.getDevice(activity, camera.getDeviceNickname());
                deviceInfo.deviceId = camera.getDeviceNickname();
                deviceInfo.connectionStatue = connectionState;
                DeviceDbUtils.updateDevice(activity, deviceInfo);
            }
        } catch (Exception e) {
            String err = "获取设备ID出现了异常[" + e.getMessage() + "]";
        }
        if (connectionListener != null) {
            connectionListener.onResolutionSelected(connectionState);
        }
        if (3 == connectionState) {
            idleState = false;
            cancelDialog();
            showOfflineLayout();
        } else if (8 == connectionState || 11 == connectionState || 6 == connectionState || connectionState < 0) {
            Message msg0 = new Message();
            msg0.what = 9;
            Bundle bundle0 = new Bundle();
            bundle0.putString("message", "连接超时，正在尝试重连");
            msg0.setData(bundle0);
            handler.sendMessage(msg0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveVideo(ActiveFlag event) {
        if (event.isActive()) {
            EventBus.getDefault().post(new VisibleFlag(true));
        }

        if (isReconnecting) {
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshMessageEvent(BabyRefreshEvent event) {
        if (event.refresh) {
            if (camera != null && camera.getDeviceNickname() != null) {
                loadMarvellousInfo();
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void renameDeviceMessage(TextHolder event) {
        if (camera != null) {
            camera.setUid(event.getText());
            if (activity != null) {
                titleText.setText(camera != null ? camera.getUid() : activity.getString(R.string.baby_monitor_pro));
                subtitleView.setText(camera != null ? camera.getUid() : activity.getString(R.string.baby_monitor));
            }
            titleText.setSingleLine(true);
            titleText.setSelected(true);
        }
    }
    public TextView liveTopText, liveBottomText;
    public String Uid, statusText;
    public MyCamera mCamera;
    public boolean autoPlayOnResume, connected;
    public TaskExecutor executor;
    public TimerTask timeTask;
    public ConstraintLayout bottomLayout2;
    public String strFirmwareVersion;
    public String szHostAddress = "";
    public AnimationDrawable animationDrawable;
    public boolean isAudioKeepOn, blDisconnectedByHand = true, blResume = true, blCanPlayerSound = true;
    public boolean isAudioOn, skipInitialRefresh;
    public final List<String> pictureList = Collections.synchronizedList(new ArrayList<String>());
    public int sound_permission, baby_sound_permission;

    @Override
    @SuppressLint("InflateParams")
    public View getContentView() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        this.hostActivity = getActivity();
        if (!Settings.canDrawOverlays(this.hostActivity)) {
            this.activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onLauncherResult);
        } else {
            registerFloatWindowReceiver();
        }
        executor = deviceStatus = new TaskExecutor(2, 3, 10 * 1000);
        if (null == rootView) {
            rootView = LayoutInflater.from(activity).inflate(R.layout.babypro_fragment_device_unfullscreen, null);
        }
        scaleOptions = scaleNames = new String[]{getResources().getString(R.string.baby_fullscreen_scale), "16:9"};
        bindViews();
        findFullscreenViews();
        bottomLayout2 = rootView.findViewById(R.id.autoReload);
        bottomLayout2.setOnClickListener(view -> ObveRaFragment.onBlankClick(view));
        deviceKey2 = SpUtils.getString(activity, "USERUID");
        deviceKey = SpUtils.getString(activity, "PHONE");
        startProgressTimer();
        AspectRatioUtils.setAspectHeight(activity, topLayout);
        AspectRatioUtils.setAspectHeight(activity, ivMenuSettings);
        setCardEnabled(true);
        initButtons();
        if (!skipInitialRefresh) {
            refreshConnection(autoPlayOnResume);
        }
        bindViewListeners();
        updateVoiceIcon(false);
        bindControlListeners();
        cloudHelper = new CloudHelper(activity);
        cloudHelper.setListener(this);
        refreshWifiStatus();

        initVideoCallbacks();
        return rootView;
    }

    /**
     * 显示wifi强度
     *
     */
    public final void updateWifiIcon() {
        if (!TextUtils.isEmpty(mCamera.getHardwareVersion())) {
            if (Integer.parseInt(mCamera.getHardwareVersion()) < 30) {
                liveBottomText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state01));
                liveTopText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state01));
            } else if (Integer.parseInt(mCamera.getHardwareVersion()) > 29 && Integer.parseInt(mCamera.getHardwareVersion()) < 71) {
                liveBottomText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state02));
                liveTopText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state02));
            } else {
                liveBottomText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state03));
                liveTopText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state03));
            }
        }
    }

    /**
     * 等待主机地址就绪，最多20秒
     */
    public final void waitForResult(final ObveRaFragment.ResultCallback callback, long startTime) {
        // Polls with no sleep between checks. It stops when the address is ready, when
        // blDisconnectedByHand turns false or when more than 20 s have passed since startTime. On
        // timeout the result is true only if the address arrived on that final check.
        while (blDisconnectedByHand && null != callback) {
            if (!TextUtils.isEmpty(szHostAddress)) {
                callback.onResult(true);
                break;
            } else if (System.currentTimeMillis() - startTime > 20 * 1000) {
                callback.onResult(!TextUtils.isEmpty(szHostAddress));
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setEncodeH265MessageEvent(ReadyFlag mE) {
        if (mE.isReady()) {
            if (null != mCamera && mCamera.TK_isSessionConnected() && mCamera.TK_isChannelConnected(0) && actionsEnabled && autoPlay != true) {
                startProgressTimer();
                //注销视频监听
                mCamera.TK_unregisterVideoDataListeners(mCamera.videoDataListener);
                videoView.TK_deattachCamera();
                releaseCamera();
                CameraCommands.sendCommand(mCamera, "suspend");
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveVideo(EnabledFlag isMessageEvent) {
        if (isMessageEvent.isEnabled()) {
            connected = true;
            hideControls(false, false);
            recordButton.setClickable(true);
            snapshotButton.setClickable(true);
            speakButton.setClickable(true);
            ivFullscreen.setClickable(true);
            soundButton.setClickable(true);
            fullScreenButton2.setClickable(true);
        } else {
            connected = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != mCamera) {
            if (autoPlay) {
                //关闭声音播放
                mCamera.TK_stopSoundToPhone(0);
            }
            if (null != videoView && actionsEnabled && !blCanPlayerSound) {
                boolean b = sound_permission != 0 && baby_sound_permission != 0;
                mCamera.TK_startSoundToPhone(0, !b);
            }
            if (isPlaying) {
                isPlaying = false;
                refreshConnection(autoPlayOnResume);
            }
        }
        if (!isHidden()) {
            connectCamera();
            startProgressTimer();
            videoView.setVisibility(View.VISIBLE);
        }
        backgrounded = false;
        isConnecting = false;
        isAudioKeepOn = false;
        updateVoiceIcon(blCanPlayerSound);
        applySpeakerState(isSpeaking);
        checkCameraState();
        sendCommand("CHECK_ONLINE");
        new android.os.Handler().postDelayed(() -> refreshConnection(false), 1500);

        if (isNightMode) {
            isNightMode = false;
            if (!actionsEnabled) {
                blResume = false;
                checkWatchTime();
                startProgressTimer();
                videoView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
        pictureList.clear();
        if (isRecordingVideo) {
            stopRecording();
        }
        if (null != mCamera && actionsEnabled) {
            if (isAudioOn && !this.backgrounded && !isNightMode) {
            }else{
                actionsEnabled = false;
                mCamera.TK_stopSoundToPhone(0);
                if (!isAudioKeepOn)
                {
                    CameraCommands.sendCommand(mCamera, "suspend");
                }

                mCamera.TK_unregisterVideoDataListeners(mCamera.videoDataListener);
                LogUtils2.debugTagged("isMonitorPlaying", "suspend");
                if (isSpeaking) {
                    applySpeakerState(false);
                    mCamera.TK_stopSoundToDevice(0);
                    isSpeaking = false;
                    musicPlayer.setVoicePlaying(false);
                }
                pictureButton.setEnabled(false);
                ivRecord.setEnabled(false);
            }

        }
        hideControls(false, false);
        releaseCamera();
        super.onStop();
    }

    @Override
    public void onNegative(DialogFragment dialogFragment, int action) {
        dialogFragment.dismissAllowingStateLoss();
        if (action == 0 && !TextUtils.isEmpty(strFirmwareVersion) && strFirmwareVersion.contains("/")) {
            saveFirmwareVersion(strFirmwareVersion.substring(strFirmwareVersion.indexOf("/") + 1));
        }
    }

    @Override
    public void initData() {
        super.initData();

        if (null != mCamera && null != mCamera.getDeviceNickname()) {
            loadMarvellousInfo();
            String today = SpUtils.getString(activity, mCamera.getDeviceNickname());
            if (!TextUtils.isEmpty(today) && !TextUtils.equals(today, DateTimeHelper.getTodayDate())) {
                SpUtils.putString(activity, mCamera.getDeviceNickname(), "");
            }
        }
    }


    public final void notifyConnectTimeout(boolean result) {
        if (!result) {
            Message msg = new Message();
            msg.what = 9;
            Bundle bundle = new Bundle();
            bundle.putString("message", "连接超时，正在尝试重连");
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onResumePlayer() {
        setSoundEnabled(true);
    }

    public final void setTextViewWidth(TextView bodyView, int resId) {
        if (null != bodyView) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) bodyView.getLayoutParams();
            params.width = getResources().getDimensionPixelSize(resId);
            bodyView.setLayoutParams(params);
        }
    }

    /**
     * 添加帧
     */
    public final void addPictureFrame(String imgFilePath, boolean b) {
        pictureList.add(imgFilePath);
        if (!b) {
            return;
        }
        int ANIMATION_INTERVAL = 8000;
        try {
            setPreviewMode(false);
            animationDrawable = new AnimationDrawable();
            for (String s : pictureList) {
                Bitmap bitmap = BitmapFactory.decodeFile(s);
                BitmapDrawable drawable = new BitmapDrawable(null, bitmap);
                animationDrawable.addFrame(drawable, ANIMATION_INTERVAL);
                //循环
                animationDrawable.setOneShot(false);
                animationDrawable.setEnterFadeDuration(1500);
                animationDrawable.setExitFadeDuration(1500);
                coverImage.setImageDrawable(animationDrawable);
                animationDrawable.start();
            }
        } catch (Exception e) {
            new StringBuilder().append("精彩时刻图片轮询出现异常[").append(e.getMessage()).append("]");
        }
    }

    @Override
    public boolean needRegisterEvents() {
        return true;
    }

    public final void refreshWifiStatus() {
        if (null != mCamera && !TextUtils.isEmpty(mCamera.getHardwareVersion()) && null != liveTopText && null != liveBottomText) {
            showWifiWarning();
            updateWifiIcon();
        }
    }

    /** Shows the no-picture placeholder instead of the moments slideshow, or hides it. */
    public final void setPreviewMode(boolean show) {
        noPictureIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
