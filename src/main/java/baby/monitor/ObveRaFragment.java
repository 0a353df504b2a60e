/*
 * Drives the live-view screen of a baby monitor camera: it connects a StreamClient session, shows
 * the video in an SVideoMonitor and turns device data into UI state. Frame and reply callbacks
 * from the stream arrive in avDataListener, which hands them as numbered messages to a main-looper
 * handler; handlerCallback turns those messages into view updates. Text replies are parsed into a
 * shared Baby2BasisInfoBean kept by BabyPro2Application, which handleBasisInfo and many click
 * handlers read back. Commands go out through sendCommand. Lifecycle callbacks start, pause and
 * release the stream, while flags such as isRecording, isSpeaking, isSleeping, inSettings and
 * musicPageOpened decide what each step may do.
 */
package baby.monitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.DalleNex.IOTC.MyCamera;
import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Builder;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ClickUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.google.gson.Gson;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.activity.BabyPro2BreathActivity;
import com.bridarex.babypro2.activity.BabyPro2FenceActivity;
import com.bridarex.babypro2.activity.BabyPro2FirmwareUpdateNewActivity;
import com.bridarex.babypro2.activity.BabyPro2PlayBackActivity;
import com.bridarex.babypro2.activity.BabyPro2SettingActivity;
import com.bridarex.babypro2.activity.BabyPro2SettingAloneActivity;
import com.bridarex.babypro2.activity.BabyPro2SettingParlorActivity;
import com.bridarex.babypro2.activity.BabyPro2SettingSleepActivity;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.babypro2.bean.BabyMarvellousBean;
import com.bridarex.babypro2.bean.UpdateContentBean;
import com.bridarex.babypro2.widget.BabyPro2HeartChart;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.base.PushManager;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.FirmwareVersionBean;
import com.bridarex.baselib.bean.SetPermissionBean;
import com.bridarex.baselib.database.DeviceDbUtils;
import com.bridarex.baselib.database.MediaFileDBUtils;
import com.bridarex.baselib.database.entity.DeviceInfoEntity;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DirectionCommandBuilder;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.util.AspectRatioUtils;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.baselib.util.SimThumbnailUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.baselib.view.MarqueeTextView;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.decoding.floatWindow.FloatWindowReceiver;
import com.bridarex.device.activity.BabyAlbumActivity;
import com.bridarex.device.activity.WiFiStatusActivity;
import com.bridarex.device.dialog.ResolutionDialog;
import com.bridarex.device.dialog.ResolutionPopupHelper;
import com.bridarex.device.util.AudioPlayer;
import com.bridarex.device.util.FirmwareDialogHelper;
import com.bridarex.device.util.AspectRatioLayouter;
import com.bridarex.device.widget.ControlMenuView;
import com.bridarex.device.widget.ControlView;
import com.bridarex.device.widget.VerticalDrawerControlLayout;
import com.bridarex.device.widget.popupwindow.DevicePopupHelper;
import com.bridarex.device.x5web.X5WebLauncher;
import com.bridarex.device_share.manager.WatchTimeUtils;

import com.bridarex.happy_music.activity.HappyMusicDetailActivity;
import com.bridarex.happy_music.activity.HappyMusicPlayActivity;
import com.bridarex.happy_music.app.HappyMusicApp;
import com.bridarex.simtutk.widget.SVideoMonitor;
import com.bridarex.sleep_report.activity.SleepReportActivity;
import com.tencent.mmkv.MMKV;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.IOTCAPIs;

import anim.SlideAnimUtils;
import app.config.AppConstants;
import app.config.ServerConfig;
import audio.VoiceState;
import app.camera.stream.StreamClient;
import app.camera.stream.CameraDataCallback;
import app.camera.stream.PlaybackListener;
import breath.ui.SelriTroDialog;

import common.ConfirmDialog;
import common.ConfirmDialogListener;
import display.DisplayModeHelper;
import com.tutk.utils.LogUtils;
import app.dialog2.AppUpdateDialog;
import app.dialog2.FenceSettingDialogFragment;
import app.dialog2.FirmwareUpdateDialog;
import app.reminder.KeyValueMarked;
import app.reminder.KeyValueSlot;
import app.reminder.VibrateFlag;
import app.reminder.TextHolder;
import app.reminder.ReadyFlag;
import app.reminder.VisibleFlag;
import app.reminder.BabyRefreshEvent;
import app.reminder.SilentFlag;
import app.reminder.SnapshotEvent;
import com.app.hubert.guide.model.RelativeGuide;

import app.permission.PermissionHelper;
import ui.miniplayer.VipBadgeHelper;


import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Besides handling its own view clicks, the fragment is passed as the callback to the app-update,
 * fence and firmware dialogs and to the screen-state ConfirmDialog. Their results come back into
 * onResult, onNegative, onSetFence, onNoMoreRemind and the onScreenOn, onScreenOff and
 * onUserPresent methods further down.
 */
public class ObveRaFragment extends BaseDialogFragment implements View.OnClickListener,
        AppUpdateDialog.UpdateListener, ConfirmDialog.ScreenStateListener,
        FenceSettingDialogFragment.FenceDialogListener, FirmwareUpdateDialog.UpdateResultCallback {
    /**
     * Inflated once in getContentView and reused on later calls. Every findViewById in initViews,
     * initFullScreenViews, setSimpleMode and updateModeLayout searches this tree, so it must exist
     * before any of them runs.
     */
    public View rootView;
    public TextView fullTitleText;
    public TextView deviceStateText;
    public TextView wakeUpText;
    public TextView currentMusicText;
    public TextView playbackText;
    public TextView wifiOfflineText;
    public TextView breathStateText;
    public TextView tutorialText;
    public TextView wifiText;
    public RelativeLayout recordingLayout;
    public RelativeLayout settingLayout;
    public RelativeLayout portraitTitleLayout;
    public RelativeLayout bottomLayout;
    public RelativeLayout portraitTopLayout;
    public ConstraintLayout noPictureLayout;
    public ConstraintLayout autoReloadLayout;
    public SVideoMonitor videoMonitor;
    public TextView heartRateText;
    public TextView breathStateTips;
    public TextView temperatureText;
    public TextView humidityText;
    public ImageView breathStateCover;
    public ImageView breathCover;
    public BabyPro2HeartChart heartChart;
    public TextView musicCheckText;
    public TextView modeTitleText;
    public MarqueeTextView modeDetailText;
    public AppCompatImageView modeIcon;
    public CardView modeCard;
    public ImageView fullRecordButton;
    public CardView pictureCard;
    public ImageView fullSnapshotButton;
    public ImageView coverImage;
    public ImageView fullBackButton;
    public ImageView fullScreenButton;
    public ImageView fullVoiceButton;
    public ImageView floatWindowButton;
    public ImageView fullSpeakButton;
    public ImageView fullFloatWindowButton;
    public ImageView sdCardIcon;
    public ImageView recordButton;
    public RelativeLayout fullRecordLayout;
    public ImageView speakButton;
    public TextView fullRecordTimeText;
    public ImageView voiceButton;
    public ButtonM fullQualityButton;
    public ImageView snapshotButton;
    public ButtonM videoScaleButton;
    public ImageView noPictureImage;
    public TextView fullTemperatureText;
    public TextView fullHumidityText;
    /**
     * True while the landscape layout is showing. updateLayout sets it, and the icon, record-time,
     * temperature and drawer code use it to choose between the full-screen and portrait views.
     */
    public boolean isFullScreen;
    public ImageView menuButton;
    public String[] scaleNames;
    public ImageView monitorBackground;
    public MyCamera camera;
    public ImageView backButton;
    public StreamClient avClient;
    public ImageView deviceStateImage;
    public ButtonM qualityButton;
    public ImageView firmwareTipsImage;
    public ConstraintLayout monitorLayout;
    public ImageView sleepButton;
    public ConstraintLayout babyStateLayout;
    public TextView settingText;
    public TextView recordTimeText;
    public TextView titleText;
    /**
     * Set by openSettings and cleared in onResume. While it is set, stopLive keeps the session,
     * onPause skips the thumbnail, and onStop stops the stream even if a microphone request is
     * pending.
     */
    public boolean inSettings;
    /**
     * Marks that a thumbnail was already saved when the fragment was hidden, so that onPause does
     * not save a second one. It is cleared when the fragment is shown again.
     */
    public boolean thumbnailSaved;
    /**
     * Guards getContentView so that connect runs only when no session has been started yet.
     * startSession and the shown branch of onHiddenChanged set it.
     */
    public boolean sessionStarted;
    /**
     * Lets receiveLiveVideo restart the monitor only for the first VisibleFlag event that reports
     * visible; later events are ignored.
     */
    public boolean liveVideoStarted;
    /**
     * Mirrors the device's sleep state from the last parsed basis info (YSGN equal to "1"). It
     * blocks most controls through checkNotSleeping and pauses the no-frame counter in the
     * watchdog, so a sleeping device does not trigger reconnects.
     */
    public boolean isSleeping;
    /**
     * Set after checkLatestFirmware finds a newer server version and sends CHECK_UPDATE, so that
     * later CHECK_ONLINE replies do not query the server again during this fragment's life.
     */
    public boolean updateChecked;
    /**
     * Set once the first frame is drawn (message 661). onPause and onHiddenChanged save a
     * thumbnail only when video was actually shown, so a screen that never rendered does not
     * overwrite the stored cover.
     */
    public boolean videoRendered;
    /**
     * Prevents showLoading from restarting its timer while a loading run is active; hideLoading
     * clears it.
     */
    public boolean isLoading;
    public boolean isSpeaking;
    public boolean isRecording;
    /**
     * 0 means the current user has full rights over the device. Any other value gives a restricted
     * view, where settings, the fence, the mode card and the drawer refuse with a toast or do
     * nothing.
     */
    public int permissionStatus;
    /**
     * Index into resolutionNames for the stream quality last chosen or reported: 0 for 1440, 1 for
     * 1080, 2 for 360.
     */
    public int resolutionIndex;
    /**
     * 0 allows listening to device audio even when permissionStatus is not 0; hasVoicePermission
     * combines both values.
     */
    public int voicePermission;
    public Timer refreshTimer;
    public Timer watchdogTimer;
    public TimerTask refreshTask;
    public TimerTask watchdogTask;
    /**
     * Read only in onStop: while true and not in settings, onStop leaves the stream and speaking
     * running. onMicPermission resets it after a granted request.
     */
    public boolean speakPermissionRequesting;
    /**
     * When true, a snapshot tap waits one second before asking for storage permission. onResume
     * clears it 1.5 seconds after resuming, and requestSnapshotPermission clears it before asking.
     */
    public boolean snapshotBlocked;
    /**
     * Set when the user taps the wake-up text. The next basis info that reports the device awake
     * clears it and posts message 661 so the video page replaces the sleep page.
     */
    public boolean wakeUpRequested;
    public Activity activity;
    public CardView sleepCard;
    public CardView breathCard;
    public CardView fmCard;
    public CardView momentCard;
    public View titleSpace;
    public AppUpdateDialog updateDialog;
    /**
     * Records that a firmware update dialog was put off (full screen, or versions not matching) so
     * exitFullScreen can try again; it is cleared whenever an update or fence dialog is actually
     * shown.
     */
    public boolean updateDialogPending;
    /**
     * Release notes from loadUpdateContent, with each separator character in the server text
     * replaced by a newline, ready for the update dialog.
     */
    public String updateContent;
    /**
     * Set by openMusicPage and cleared in onResume. While it is set, stopLive keeps the session,
     * because the music screens were handed this same client.
     */
    public boolean musicPageOpened;
    public ConstraintLayout fullBottomLayout;
    public RelativeLayout fullTitleLayout;
    public LinearLayout controlLayout;
    public ScrollView scrollView;
    /**
     * The part after the slash in the device's VER value (for "100/7" this is "7"). It is compared
     * with the server's version to decide whether the update dialog may appear.
     */
    public String deviceFirmwareVersion;
    public LinearLayout loadingLayout;
    public CricleProgressBarTextView loadingProgress;
    public Timer loadingTimer;
    public TimerTask loadingTask;
    /**
     * Counts loading ticks from 0. Each 40 ms tick of message 6 adds one and feeds the circular
     * progress view.
     */
    public int loadingProgressValue;
    public ControlView landscapeControl;
    /**
     * Set by stopLive(true) when the app goes to the background or the screen turns off. onResume
     * then calls connect once and clears it.
     */
    public boolean reconnectOnResume;
    public ConfirmDialog screenListener;
    public VerticalDrawerControlLayout drawerLayout;
    public ControlMenuView controlMenuView;
    public AppCompatTextView menuResetButton;
    public AppCompatTextView menuFenceButton;
    /**
     * The host activity, cast in onAttach. It is told of every session status other than 0, 1 and
     * 2.
     */
    public OnConnectionListener connectionListener;
    /**
     * File path of the recording in progress. toggleRecord checks its length on stop, keeps the
     * file if it is non-empty and deletes it otherwise.
     */
    public String recordPath;
    public Dialog weakWifiDialog;
    public Dialog sdCardDialog;
    /**
     * Phone number read from stored preferences; onControl sends direction commands only when it
     * is non-empty.
     */
    public String phone;
    /**
     * Time in milliseconds of the last accepted breath-rate update, used to keep chart updates at
     * least 3 seconds apart; 0 means none yet.
     */
    public long lastBreathTime;
    public AnimationDrawable momentAnimation;
    /**
     * Seconds since the last frame. The watchdog adds one per second while the device is awake and
     * receiveFrameInfo resets it to 0; above 5 the live view is restarted.
     */
    public int noFrameSeconds;
    /**
     * Whether the last received frame carried a key frame; the render listener arms the watchdog
     * and sends 661 only while this is false.
     */
    public boolean keyFrameReceived;
    /**
     * Age string from the fragment arguments; message 273 needs it to contain a hyphen before
     * converting it to months.
     */
    public String babyAge;
    public FenceSettingDialogFragment fenceDialog;
    public ActivityResultLauncher<Intent> overlayPermissionLauncher;
    /**
     * FIRMWARE field from the last update or online reply. "1" together with full rights lets
     * onResult reload the release notes after the firmware dialog closes.
     */
    public String firmwareFlag;
    public FirmwareUpdateDialog firmwareDialog;
    /**
     * JSON permission settings of a shared user, taken from the camera. parsePermissions derives
     * the restriction flags from it, and the watch-time and privacy checks read its time window.
     */
    public String permissionSettings;
    public BasePopupView offlinePopup;
    public TextView connectStateText;
    /**
     * Name of the track last shown on the playing banner, so showFmButton rewrites the text and
     * restarts the marquee only when the track changes.
     */
    public String currentMp3Name;
    public RelativeLayout fmButtonLayout;
    public CardView fmParlorCard;
    public LinearLayout fmParlorLayout;
    public AppCompatImageView fmParlorCheck;
    /**
     * Display names indexed by resolutionIndex. The order must match changeResolution and
     * updateResolution: 0 for 1440, 1 for 1080, 2 for 360.
     */
    public final int[] resolutionNames = {R.string.baby_monitor_resolution_2k, R.string.baby_monitor_resolution_1080,
            R.string.baby_monitor_resolution_360};
    /**
     * Version number cut from the server's firmware file name in checkLatestFirmware; it stays
     * empty until a reply contains a ".zip" name.
     */
    public String latestFirmwareVersion = "";
    public String userUid = "";
    /**
     * Remembers which button asked for storage permission, "picture" or "videoRecord", so
     * onStoragePermission knows what to run when the grant arrives.
     */
    public String pendingAction = "";
    /**
     * Tracks the control drawer and starts closed. The menu button opens the drawer when this is
     * true, and the drawer's reset and fence buttons do nothing while it is true.
     */
    public boolean drawerClosed = true;
    /**
     * Starts muted. setMute keeps it true for users without voice permission, whatever value was
     * requested.
     */
    public boolean isMute = true;
    /**
     * Decoded moment image paths collected by addMomentImage. A synchronized list, so adds from
     * decode callbacks and clears from lifecycle methods each run under its lock.
     */
    public final List<String> momentImagePaths = Collections.synchronizedList(new ArrayList<>());
    /**
     * The four restriction flags become 1 when the matching value in permissionSettings is
     * non-zero and 0 otherwise. parsePermissions sets them only when permissionStatus is not 0.
     */
    public int musicRestricted = 0;
    public int momentRestricted = 0;
    public int speakRestricted = 0;
    public int collectRestricted = 0;
    /**
     * Whether the fence suggestion may appear. Message 273 reloads it from preferences, and
     * onNoMoreRemind sets it to false and stores that.
     */
    public boolean fenceReminderEnabled = true;
    /**
     * Owns the playing banner. initViews hands it the drawer, the banner layout and the play and
     * pause actions below.
     */
    public final AudioPlayer fmHelper = new AudioPlayer();

    /**
     * Kotlin function values passed to fmHelper, so that its play and pause buttons call playMusic
     * and pauseMusic.
     */
    public final Function0<Unit> playMusicAction = () -> playMusic();
    public final Function0<Unit> pauseMusicAction = () -> pauseMusic();

    /**
     * Handles the moment card and the settings area. The argument 10 is the click count that would
     * reach onTriggerClick, which is empty. The work runs in onBeforeTriggerClick and only when
     * count is 1, so further taps in the same run do nothing.
     */
    public final ClickUtils.OnMultiClickListener cardClickListener = new ClickUtils.OnMultiClickListener(10) {
        @Override
        public void onBeforeTriggerClick(View view, int count) {
            if (view.getId() == R.id.rl_picture) {
                if (momentRestricted == 1) {
                    ToastUtil.showCenter(hostActivity,
                            ObveRaFragment.this.getResources().getString(R.string.share_accout_no_permission));
                    return;
                }
                // Closes the drawer and disables the sleep card before opening the album, passing
                // the device id, the rights, the collect restriction, the fixed device type 9 and
                // a flag string.
                if (1 == count) {
                    if (drawerLayout != null) {
                        setDrawerOpen(false);
                    }
                    setSleepCardEnabled(false);
                    Bundle bundle = new Bundle();
                    if (camera != null) {
                        bundle.putString("deviceId", camera.getDeviceId());
                    }
                    bundle.putInt("permissionStatus", permissionStatus);
                    bundle.putInt("collect", collectRestricted);
                    bundle.putInt("deviceType", 9);
                    bundle.putString("flag", "baby2");
                    ActivityNavigator.startActivity(hostActivity, BabyAlbumActivity.class, bundle);
                }
            } else if (view.getId() == R.id.rl_setting) {
                // Restricted users get no response here at all, unlike other buttons that show a
                // toast.
                if (permissionStatus != 0) {
                    return;
                }
                if (hostActivity == null) {
                    return;
                }
                if (1 == count) {
                    // Settings cannot open without basis info yet; asking the device for it lets a
                    // later tap succeed once the reply has been parsed.
                    if (BabyPro2Application.getBasisInfo() == null) {
                        requestDeviceInfo();
                        return;
                    }
                    if (isConnected()) {
                        // Settings open only when the channel is connected and the device is
                        // awake; a sleeping device gets the sleeping toast from checkNotSleeping.
                        if (checkNotSleeping()) {
                            openSettings();
                        }
                    } else {
                        ToastUtil.showDefault(hostActivity, ObveRaFragment.this.getString(R.string.camera_connet));
                    }
                }
            }
        }

        @Override
        public void onTriggerClick(View view) {}
    };

    /**
     * Passed to both the landscape ControlView and the drawer's ControlMenuView, so both send the
     * same direction commands through onControl.
     */
    public final Function1<Integer, Unit> controlListener = direction -> onControl(direction);

    /**
     * Recording callbacks. Only onStart does work: it seeds the record timer at 0 seconds, and
     * message 91 then re-posts itself every second.
     */
    public final PlaybackListener recordListener = new PlaybackListener() {
        @Override
        public void onProgress(long duration) {}

        @Override
        public void onStart() {
            // start the record timer, retrying until the message is queued
            Message message = new Message();
            message.what = 91;
            message.arg1 = 0;
            // sendMessage reports failure by returning false; the loop repeats the send until it
            // returns true, so the timer is never left unstarted.
            for (boolean sent = handler.sendMessage(message); !sent; sent = handler.sendMessage(message)) {}
        }

        @Override
        public void onStop() {}
    };

    /**
     * Runs on the main looper and turns numbered messages from stream callbacks, timers and other
     * methods into UI work. Every case returns from inside the switch except 11, which continues
     * to the breath-rate code after it.
     */
    public final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 4: {
                    // snapshot saved
                    Context context = hostActivity;
                    if (context != null) {
                        ToastUtil.showDefault(context, context.getResources().getString(R.string.toast_snapshot_ok));
                    }
                    return true;
                }
                // Loading tick, sent every 40 ms by showLoading with the target in obj. For a
                // target of 100 the value climbs to 99 and then stops updating the view. For a
                // target of 90 the view moves up to 89, and on the 90th tick (about 3.6 s)
                // showSlowConnection stops the timer and shows the slow-connection text.
                case 6:
                    // loading progress tick
                    loadingProgressValue = loadingProgressValue + 1;
                    if (((Float) message.obj).floatValue() == 100.0F) {
                        if (loadingProgressValue < 100.0F) {
                            loadingProgress.setProgressNum(loadingProgressValue);
                        }
                    } else if (loadingProgressValue < 90.0F) {
                        loadingProgress.setProgressNum(loadingProgressValue);
                    } else {
                        showSlowConnection();
                    }
                    return true;
                // Record timer. Below one hour the portrait time label is 45 dp wide, and from
                // 3600 seconds on it widens to 70 dp; the layout params change only when the width
                // differs.
                case 91: {
                    // record timer, arg1 is the elapsed seconds
                    int seconds = message.arg1;
                    if (isFullScreen) {
                        fullRecordTimeText.setText(DateTimeHelper.formatDuration(seconds));
                    } else {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recordTimeText
                                .getLayoutParams();
                        if (seconds < 3600 && recordTimeText.getWidth() != ScreenUtils.dpToPx(hostActivity, 45.0F)) {
                            layoutParams.width = ScreenUtils.dpToPx(hostActivity, 45.0F);
                            recordTimeText.setLayoutParams(layoutParams);
                        } else if (seconds >= 3600
                                && recordTimeText.getWidth() != ScreenUtils.dpToPx(hostActivity, 70.0F)) {
                            layoutParams.width = ScreenUtils.dpToPx(hostActivity, 70.0F);
                            recordTimeText.setLayoutParams(layoutParams);
                        }
                        recordTimeText.setText(DateTimeHelper.formatDuration(seconds));
                    }
                    // The record buttons disabled in toggleRecord come back at 3 seconds, so a
                    // recording cannot be stopped within its first seconds.
                    if (seconds == 3) {
                        recordButton.setEnabled(true);
                        fullRecordButton.setEnabled(true);
                    }
                    // A new message with arg1 plus one is posted a second later, so the chain runs
                    // until removeMessages(91) is called by toggleRecord, onDestroyView or the
                    // SilentFlag subscriber.
                    Message next = new Message();
                    next.what = 91;
                    next.arg1 = seconds + 1;
                    handler.sendMessageDelayed(next, 1000L);
                    return true;
                }
                case 273:
                    // fence is off: suggest setting it for babies of 3 to 12 months
                    fenceReminderEnabled = SpUtils.getBoolean(hostActivity, "BABY2", true);
                    // Besides the age range, the age must contain a hyphen, the user must have
                    // full rights, the device must be awake and the reminder must not be switched
                    // off. showFenceDialog also refuses while a fence dialog already exists.
                    if (!TextUtils.isEmpty(babyAge) && babyAge.contains("-") && fenceReminderEnabled
                            && permissionStatus == 0 && !isSleeping) {
                        int months = ScreenUtils.getAgeInMonths(babyAge);
                        // Inclusive range: ages of 3 and 12 months both pass, 2 and 13 months do
                        // not.
                        if (months >= 3 && months <= 12) {
                            showFenceDialog(hostActivity.getResources().getString(R.string.electronic_fence_set),
                                    hostActivity.getResources().getString(R.string.electronic_fence_set_tips),
                                    hostActivity.getResources().getString(R.string.permission_to_set),
                                    hostActivity.getResources().getString(R.string.baby_2k_not_reminder));
                        }
                    }
                    return true;
                // Sent when the first frame is drawn, when the decoder fails and after a wake-up.
                // While the device sleeps the state page stays up, but the monitor is restarted,
                // controls are enabled and the loading bar is set to full before it is hidden.
                case 661:
                    // video is rendering
                    if (!isSleeping) {
                        babyStateLayout.setVisibility(View.GONE);
                        monitorLayout.setVisibility(View.VISIBLE);
                    }
                    videoMonitor.startShow(avClient, 0);
                    videoRendered = true;
                    setControlsClickable(true);
                    if (loadingProgress != null) {
                        loadingProgress.setProgressNum(100.0F);
                    }
                    hideLoading();
                    return true;
                // Music info poll. handleBasisInfo schedules this a second ahead while the device
                // is awake, and the reply comes back through receiveIOCtrlData as message 9, which
                // closes the loop.
                case 15:
                    sendCommand("GET_MP3_PLAYINFO");
                    return true;
                // Posted by the watchdog each second once no frame has arrived for more than five
                // seconds.
                case 16:
                    reconnectLive();
                    return true;
                // Basis info arrived. Exceptions from the parsing in handleBasisInfo, such as
                // NumberFormatException from a non-numeric mode or Wi-Fi value, are caught so the
                // main thread keeps running.
                case 9:
                    try {
                        handleBasisInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Case 11 is the only one that breaks out of the switch. Every other case
                    // returns before the breath-rate section.
                    return true;
                case 11:
                    break;
                // Session status other than 0, 1 and 2 from receiveSessionInfo. The live view is
                // torn down first; status 3 shows the offline page and any other status shows the
                // loading bar with the 90 target that ends in the slow-connection text.
                case 10:
                    stopLive(false);
                    if (3 == message.arg1) {
                        showOffline();
                        return true;
                    }
                    showReconnecting();
                    return true;
                // For example arg1 253 and arg2 478 become 25.3 and 47.8 with their unit signs
                // appended. Only the pair of labels matching the current layout is visible, and a
                // reading also hides the auto-reload overlay because it proves frames are flowing
                // again.
                case 12: {
                    // temperature and humidity in tenths
                    String temperature = String.format(Locale.getDefault(), "%.1f%s",
                            Double.valueOf(message.arg1 / 10.0), "\u2103");
                    String humidity = String.format(Locale.getDefault(), "%.1f%s",
                            Double.valueOf(message.arg2 / 10.0), "%");
                    temperatureText.setVisibility(isFullScreen ? View.GONE : View.VISIBLE);
                    humidityText.setVisibility(isFullScreen ? View.GONE : View.VISIBLE);
                    fullTemperatureText.setVisibility(isFullScreen ? View.VISIBLE : View.GONE);
                    fullHumidityText.setVisibility(!isFullScreen ? View.GONE : View.VISIBLE);
                    temperatureText.setText(temperature);
                    humidityText.setText(humidity);
                    fullTemperatureText.setText(temperature);
                    fullHumidityText.setText(humidity);
                    if (autoReloadLayout.getVisibility() == View.VISIBLE) {
                        autoReloadLayout.setVisibility(View.GONE);
                    }
                    return true;
                }
                // Posted when a GetAIMode reply changed the stored mode; any open dialog is
                // cancelled and the cards are rebuilt for the new mode.
                case 13:
                    cancelDialog();
                    updateModeLayout();
                    return true;
                default:
                    return true;
            }
            // breath rate, at most every 3 seconds
            if (BabyPro2Application.getBasisInfo() == null
                    || !TextUtils.equals("1", BabyPro2Application.getBasisInfo().getBE())) {
                return false;
            }
            // A lastBreathTime of 0 lets the first rate through at once; later rates are dropped
            // unless more than 3000 ms have passed since the last accepted one.
            if (lastBreathTime == 0L || System.currentTimeMillis() - lastBreathTime > 3000L) {
                lastBreathTime = System.currentTimeMillis();
                int rate = message.arg1;
                heartChart.setData(rate);
                // Rate bands: below 0 shows the not-sleeping cover, 0 to 6 the detecting cover, 7
                // to 100 the chart with the number, above 100 the playing cover. The chart
                // receives every accepted value, including those shown under a cover.
                if (rate < 0) {
                    showBreathChart(false);
                    breathStateTips.setText(R.string.babypro2_breath_no_sleeping);
                    breathStateCover.setBackground(ObveRaFragment.this.getResources()
                            .getDrawableForDensity(R.drawable.baby2_breath_no_sleeping, 0, null));
                } else if (rate <= 6) {
                    showBreathChart(false);
                    breathStateTips.setText(R.string.babypro2_breath_detecting);
                    breathStateCover.setBackground(ObveRaFragment.this.getResources()
                            .getDrawableForDensity(R.drawable.baby2_breath_detecting, 0, null));
                } else if (rate <= 100) {
                    showBreathChart(true);
                    heartRateText.setText(String.format("%1$s\u6b21/\u5206", Integer.valueOf(rate)));
                } else {
                    showBreathChart(false);
                    breathStateTips.setText(R.string.babypro2_breath_playing);
                    breathStateCover.setBackground(ObveRaFragment.this.getResources()
                            .getDrawableForDensity(R.drawable.baby2_breath_playing, 0, null));
                }
            }
            return true;
        }
    };

    /**
     * Bound to the main looper, so callbacks from stream and timer threads can post here and all
     * view work happens on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);

    /**
     * Five-second countdown started by checkWifiWeak. The first tick creates the weak Wi-Fi dialog
     * if none exists, and the finish dismisses it; confirming opens the Wi-Fi status page with the
     * signal value from basis info.
     */
    public final CountDownTimer weakWifiTimer = new CountDownTimer(5000L, 1000L) {
        @Override
        public void onFinish() {
            if (weakWifiDialog != null) {
                weakWifiDialog.dismiss();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (weakWifiDialog == null) {
                weakWifiDialog = CommonDialog.showWiFiStatusDialog(hostActivity, new ConfirmDialogListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        if (BabyPro2Application.getBasisInfo() == null) {
                            return;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("wifi_strength", BabyPro2Application.getBasisInfo().getWIFI_SIGNAL());
                        bundle.putString("wifi_quality", BabyPro2Application.getBasisInfo().getWIFI_SIGNAL());
                        ActivityNavigator.startActivity(hostActivity, WiFiStatusActivity.class, bundle);
                        dialog.dismiss();
                    }
                });
            }
        }
    };

    /**
     * Listener registered on the StreamClient. It touches views only through handler messages, and
     * shares data through BabyPro2Application's basis info.
     */
    public final CameraDataCallback avDataListener = new CameraDataCallback() {
        @Override
        public void receiveFrameInfo(StreamClient client, int channel, int dataSize, boolean isVideo, boolean hasKeyFrame,
                boolean isAudio, int timestamp, byte[] frameInfo) {
            // Any frame proves the stream is alive, so the watchdog counter resets here; the
            // key-frame flag decides whether the render listener arms the watchdog.
            keyFrameReceived = hasKeyFrame;
            noFrameSeconds = 0;
            // Frame info is read little-endian at absolute offsets: a 32-bit breath rate at byte 8
            // and 16-bit temperature and humidity at bytes 20 and 22. Absolute getInt and getShort
            // ignore the buffer position, so clear only resets it.
            ByteBuffer buffer = ByteBuffer.wrap(frameInfo).order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) buffer).clear();
            int breathRate = buffer.getInt(8);
            Message message = new Message();
            message.what = 11;
            message.arg1 = breathRate;
            handler.sendMessage(message);
            short temperature = buffer.getShort(20);
            short humidity = buffer.getShort(22);
            Message climateMessage = new Message();
            climateMessage.what = 12;
            climateMessage.arg1 = temperature;
            climateMessage.arg2 = humidity;
            handler.sendMessage(climateMessage);
        }

        @Override
        public void receiveIOCtrlData(StreamClient client, int channel, int type, byte[] data) {
            // Replies are text. Decoding as UTF-8 turns bytes that are not valid UTF-8 into
            // U+FFFD, which is then removed along with surrounding whitespace.
            String params = new String(data, StandardCharsets.UTF_8).trim().replace("\ufffd", "");
            new StringBuilder().append("BabyPro2DeviceFragment receiveIOCtrlData length=").append(data.length)
                    .append(" params=").append(params);
            // Only JSON replies replace the shared bean; message 9 is posted either way, so a
            // non-JSON reply makes handleBasisInfo run again on the previous bean.
            if (JsonUtil.isJsonString(params)) {
                BabyPro2Application.setBasisInfo(new Gson().fromJson(params, Baby2BasisInfoBean.class));
            }
            handler.sendEmptyMessage(9);
        }

        @Override
        public void receiveSessionInfo(StreamClient client, int connectionStatue) {
            new StringBuilder().append("receiveSessionInfo resultCode=").append(connectionStatue);
            // Every status is written to the stored device record first, before any filtering, so
            // the database sees 0, 1 and 2 too.
            if (hostActivity != null && camera != null) {
                DeviceInfoEntity entity = DeviceDbUtils.getDevice(hostActivity, camera.getDeviceId());
                if (entity != null) {
                    entity.deviceId = camera.getDeviceId();
                    entity.connectionStatue = connectionStatue;
                    DeviceDbUtils.update(hostActivity, entity);
                }
            }
            // 0 and 1 stop here, 2 asks for fresh device info, and any other value is reported to
            // the host and posted as message 10 with the status in arg1.
            if (connectionStatue == 0) {
                return;
            }
            if (connectionStatue == 1) {
                return;
            }
            if (connectionStatue == 2) {
                requestDeviceInfo();
                return;
            }
            if (connectionListener != null) {
                connectionListener.onConnectionStatusChanged(connectionStatue);
            }
            Message message = new Message();
            message.what = 10;
            message.arg1 = connectionStatue;
            handler.sendMessage(message);
        }
    };

    /**
     * Switches to the sleep page. The video stops, and any recording, talk or listening is ended
     * through the same toggles the buttons use, so files, icons and flags stay consistent. Only
     * users with full rights see the wake-up text.
     */
    private void showSleeping() {
        hideLoading();
        isSleeping = true;
        babyStateLayout.setVisibility(View.VISIBLE);
        monitorLayout.setVisibility(View.INVISIBLE);
        deviceStateImage.setImageResource(R.drawable.baby_device_sleeping_new);
        deviceStateImage.setEnabled(false);
        if (permissionStatus == 0) {
            wakeUpText.setVisibility(View.VISIBLE);
            deviceStateText.setText(getResources().getString(R.string.baby_sleeping));
        } else {
            deviceStateText.setText(getResources().getString(R.string.baby_sleeping));
            wakeUpText.setVisibility(View.GONE);
        }
        if (isRecording) {
            toggleRecord();
        }
        if (isSpeaking) {
            toggleSpeak();
        }
        if (!isMute) {
            toggleMute();
        }
        videoMonitor.stopShow();
        setControlsClickable(true);
    }

    /**
     * Picks the icon set for the active layout: the full-screen buttons use the disabled and
     * enabled pair, the portrait ones the pressed and non-pressed pair.
     */
    private void updateSpeakIcon(boolean speaking) {
        if (isFullScreen) {
            fullSpeakButton.setImageResource(speaking ? R.drawable.live_view_iv_speak_disable
                    : R.drawable.live_view_iv_speak_enable);
        } else {
            speakButton.setImageResource(speaking ? R.drawable.babypro_speak_press : R.drawable.babypro_speak_nonpress);
        }
    }

    /**
     * Shows at most one update dialog, because a non-null updateDialog blocks another. Showing
     * clears the pending flag; enterFullScreen dismisses the dialog and sets the flag again so
     * exitFullScreen can restore it.
     */
    private void showUpdateDialog(String title, String content, String version, String confirm, String cancel,
            String ignore) {
        FragmentActivity host = hostActivity;
        if (host == null) {
            return;
        }
        if (ActivityUtils.isActivityAlive(host) && updateDialog == null) {
            (updateDialog = AppUpdateDialog.newInstance(title, content, version, confirm, cancel, ignore, this))
                    .setCancelable(false);
            updateDialog.showDialog(getChildFragmentManager(), "noticeDialog");
            updateDialogPending = false;
        }
    }

    /**
     * Signals below 30 start the five-second weak Wi-Fi countdown; 30 and above leave it alone.
     */
    private void checkWifiWeak(int signal) {
        if (signal < 30) {
            weakWifiTimer.start();
        }
    }

    /**
     * Needs a connected channel and mounted external storage. The button shows its pressed image
     * for 200 ms while the client writes the frame to a new photo path; the save callback goes to
     * onSnapshotSaved, which posts message 4 for the toast.
     */
    private void takeSnapshot() {
        if (hostActivity != null && isConnected()) {
            if (!ScreenUtils.isExternalStorageMounted()) {
                Context context = hostActivity;
                ToastUtil.showCenter(context, context.getResources().getString(R.string.tips_no_sdcard));
                return;
            }
            snapshotButton.setImageDrawable(hostActivity.getResources()
                    .getDrawableForDensity(R.drawable.simcam_window_picture_press, 0, null));
            String path = FilePathUtil.createPhotoFilePath(hostActivity, camera == null ? "" : camera.getDeviceId());
            avClient.snapshot(activity, 0, path, (name, uri) -> onSnapshotSaved(path, name, uri));
            handler.postDelayed(() -> snapshotButton.setImageDrawable(hostActivity.getResources()
                    .getDrawableForDensity(R.drawable.simcam_window_picture_nonpress, 0, null)), 200L);
        }
    }

    /**
     * Callback of SimThumbnailUtils.getThumbnail; a null bitmap leaves the previous background
     * image in place.
     */
    private Unit onCoverLoaded(Bitmap bitmap) {
        if (bitmap != null) {
            monitorBackground.setImageBitmap(bitmap);
        }
        return Unit.INSTANCE;
    }

    /**
     * Flips isSpeaking and starts or stops the talk channel. Without a connection nothing changes,
     * so the flag and icon keep their values.
     */
    private void toggleSpeak() {
        if (!isConnected()) {
            return;
        }
        // isSpeaking ^= true flips the flag and yields the new value, so the first branch runs
        // when talking has just been turned on: it sends control request 810 with an audio-format
        // request, enables speaking and opens channel 0 for talk.
        if (isSpeaking ^= true) {
            avClient.sendIOCtrl(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent(0));
            avClient.setSpeakEnabled(true);
            avClient.startSpeaking(0, true, 16000);
        } else {
            avClient.stopSpeaking(0);
        }
        updateSpeakIcon(isSpeaking);
    }

    /**
     * Loads the thumbnail only when the file check reported that it exists.
     */
    private Unit onThumbnailChecked(String path, Boolean exists) {
        if (exists) {
            SimThumbnailUtils.getThumbnail(path, bitmap -> onCoverLoaded(bitmap));
        }
        return Unit.INSTANCE;
    }

    /**
     * Overlay permission is required for the floating window; without it nothing happens.
     */
    private void openFloatWindowIfAllowed() {
        if (Settings.canDrawOverlays(activity)) {
            showFloatWindow();
        }
    }

    // restarts the live view when no frame arrives for more than 5 seconds
    private void startWatchdog() {
        // Only one watchdog runs at a time. stopWatchdog nulls the timer so that the next call can
        // build a fresh one, since a cancelled java.util.Timer cannot schedule again.
        if (watchdogTimer == null) {
            noFrameSeconds = 0;
            watchdogTimer = new Timer();
            watchdogTask = new TimerTask() {
                @Override
                public void run() {
                    if (!isSleeping) {
                        noFrameSeconds = noFrameSeconds + 1;
                    }
                    // Once past 5 the message is posted every second until reconnectLive stops the
                    // watchdog or a frame resets the counter.
                    if (noFrameSeconds > 5) {
                        handler.sendEmptyMessage(16);
                    }
                }
            };
            watchdogTimer.schedule(watchdogTask, 0L, 1000L);
        }
    }

    /**
     * Starts a loading run with a target of 100 (normal) or 90 (reconnect, which ends in the
     * slow-connection text). A run already active is left alone, so callers needing a new target
     * call hideLoading first, as showReconnecting does.
     */
    private void showLoading(float target) {
        if (isLoading) {
            return;
        }
        cancelLoadingTimer();
        loadingProgressValue = 0;
        isLoading = true;
        monitorBackground.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        autoReloadLayout.setVisibility(View.GONE);
        loadingProgress.setMaxNum(100.0F);
        // Timer and task are recreated here because cancelLoadingTimer and hideLoading null both,
        // and a cancelled TimerTask cannot be scheduled again.
        if (this.loadingTimer == null) {
            this.loadingTimer = new Timer();
        }
        if (loadingTask == null) {
            loadingTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 6;
                    message.obj = target;
                    handler.sendMessage(message);
                }
            };
        }
        Timer timer = this.loadingTimer;
        if (timer != null) {
            timer.schedule(loadingTask, 0L, 40L);
        }
    }

    /**
     * Breath monitoring intro dialog. Its settings button needs the device online (videoWidth 1),
     * awake and full rights, and then opens the breath settings with whether BE is "1"; the help
     * button opens a web page.
     */
    private void showSelriTro() {
        if (ActivityUtils.isActivityAlive(hostActivity)) {
            SelriTroDialog dialog = new SelriTroDialog();
            dialog.setCancelable(false);
            dialog.show(getChildFragmentManager(), "selriTro");
            dialog.setListener(new SelriTroDialog.OnSelriTroListener() {
                @Override
                public void onSettingClick(DialogFragment dialogFragment) {
                    if (camera != null && camera.getVideoWidth() != 1) {
                        Context context = hostActivity;
                        ToastUtil.showLongCenter(context, context.getString(R.string.device_not_online));
                        return;
                    }
                    if (!checkNotSleeping()) {
                        return;
                    }
                    if (permissionStatus != 0) {
                        ToastUtil.showCenter(hostActivity,
                                ObveRaFragment.this.getResources().getString(R.string.share_accout_no_permission));
                        return;
                    }
                    dialogFragment.dismissAllowingStateLoss();
                    String breathEnabled = BabyPro2Application.getBasisInfo() != null
                            ? BabyPro2Application.getBasisInfo().getBE() : "";
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isBreathOpen", TextUtils.equals("1", breathEnabled));
                    ActivityNavigator.startActivity(activity, BabyPro2BreathActivity.class, bundle);
                }

                @Override
                public void onHelpClick(DialogFragment dialogFragment) {
                    dialogFragment.dismissAllowingStateLoss();
                    X5WebLauncher.openUrl(activity,
                            "https://www.vendor.example/baby-plus-app/baby-plus-sleep-quality.html");
                }
            });
        }
    }

    /**
     * Packs the rights, voice permission and age into arguments; initDeviceInfo reads the age
     * back, while rights come from the camera. The call also switches on stream-client and log
     * debug output for the process.
     */
    public static ObveRaFragment newInstance(int permissionStatus, int babyVoicePermission, String babyAge) {
        ObveRaFragment fragment = new ObveRaFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("permissionStatus", permissionStatus);
        bundle.putInt("babyVoicePermission", babyVoicePermission);
        bundle.putString("babyAge", babyAge);
        fragment.setArguments(bundle);
        StreamClient.setLogEnabled(true, "");
        LogUtils.setDebugMode(true);
        return fragment;
    }

    /**
     * Resets the counter and cancels both timer and task, nulling them so startWatchdog can build
     * new ones.
     */
    private void stopWatchdog() {
        noFrameSeconds = 0;
        Timer timer = watchdogTimer;
        if (timer != null) {
            timer.cancel();
            watchdogTimer = null;
        }
        TimerTask task = watchdogTask;
        if (task != null) {
            task.cancel();
            watchdogTask = null;
        }
    }

    /**
     * Cancels and drops the refresh timer and task; called from onDestroyView.
     */
    private void cancelRefreshTimer() {
        Timer timer = refreshTimer;
        if (timer != null) {
            timer.cancel();
            refreshTimer = null;
        }
        TimerTask task = refreshTask;
        if (task != null) {
            task.cancel();
            refreshTask = null;
        }
    }

    /**
     * Posts a NeedRefresh KeyValueSlot on EventBus, then finishes the host activity. Used by the
     * back button, the float window and the watch-time and privacy checks.
     */
    private void exit() {
        EventBus.getDefault().post(new KeyValueSlot("NeedRefresh", null));
        ActivityNavigator.finishActivity(getActivity());
    }

    /**
     * Stops the loading ticks without hiding the loading view; hideLoading does both.
     */
    private void cancelLoadingTimer() {
        Timer timer = this.loadingTimer;
        if (timer != null) {
            timer.cancel();
            this.loadingTimer = null;
        }
        TimerTask task = this.loadingTask;
        if (task != null) {
            task.cancel();
            this.loadingTask = null;
        }
    }

    /**
     * Applies the portrait or landscape set of views and refreshes the voice, speak and record
     * icons for it.
     */
    private void updateLayout(boolean fullScreen) {
        this.isFullScreen = fullScreen;
        temperatureText.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        humidityText.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        fullTemperatureText.setVisibility(fullScreen ? View.VISIBLE : View.GONE);
        fullHumidityText.setVisibility(fullScreen ? View.VISIBLE : View.GONE);
        updateVoiceIcon(isMute);
        updateSpeakIcon(isSpeaking);
        if (fullScreen) {
            if (isRecording) {
                fullRecordLayout.setVisibility(View.VISIBLE);
                fullRecordButton.setImageResource(R.drawable.live_view_iv_record_disable);
            } else {
                fullRecordLayout.setVisibility(View.GONE);
                fullRecordButton.setImageResource(R.drawable.live_view_iv_record_enable);
            }
            wifiOfflineText.setVisibility(View.GONE);
            wifiText.setVisibility(View.INVISIBLE);
            portraitTitleLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            fullTitleLayout.setVisibility(View.VISIBLE);
            fullBottomLayout.setVisibility(View.VISIBLE);
            controlLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            drawerLayout.setVisibility(View.GONE);
            // In landscape the direction pad appears only for users with full rights or with
            // control permission "0"; the early return skips only that last step.
            if (permissionStatus != 0) {
                if (camera == null || !"0".equals(camera.getControlPermission())) {
                    return;
                }
            }
            landscapeControl.setVisibility(View.VISIBLE);
        } else {
            wifiOfflineText.setVisibility(View.VISIBLE);
            wifiText.setVisibility(View.VISIBLE);
            videoMonitor.setVisibility(View.VISIBLE);
            portraitTitleLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            fullTitleLayout.setVisibility(View.GONE);
            fullBottomLayout.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            landscapeControl.setVisibility(View.GONE);
            drawerLayout.setVisibility(View.VISIBLE);
            if (isRecording) {
                recordingLayout.setVisibility(View.VISIBLE);
                recordButton.setImageDrawable(getResources()
                        .getDrawableForDensity(R.drawable.simcam_window_video_press, 0, null));
            } else {
                recordButton.setImageDrawable(getResources()
                        .getDrawableForDensity(R.drawable.simcam_window_video_nonpress, 0, null));
                recordingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requires a host, a network and a client with a monitor. It sends four fixed control requests
     * with 8-byte empty payloads, re-enables the sleep card, registers the data listener, starts
     * the monitor, reapplies the mute state and reports the share through PushManager.
     */
    private void startLive() {
        FragmentActivity host = hostActivity;
        if (host == null) {
            return;
        }
        if (!ScreenUtils.isNetworkConnected(host)) {
            Context context = hostActivity;
            ToastUtil.showCenter(context, context.getResources().getString(R.string.no_net));
            return;
        }
        if (camera != null) {
            StreamClient client = this.avClient;
            if (client != null && videoMonitor != null) {
                client.sendIOCtrl(0, 767, new byte[8]);
                this.avClient.sendIOCtrl(0, 769, new byte[8]);
                this.avClient.sendIOCtrl(0, 511, new byte[8]);
                this.avClient.sendIOCtrl(0, 768, new byte[8]);
                setSleepCardEnabled(true);
                videoMonitor.setVisibility(View.VISIBLE);
                this.avClient.addListener(avDataListener);
                videoMonitor.startShow(this.avClient, 0);
                // Reapplying isMute makes the client's listening match the flag after a reconnect.
                setMute(isMute);
                PushManager.pushNoticeShare(userUid, camera.getDeviceId(), camera.getUserAccount());
            }
        }
    }

    /**
     * Stops an active recording on the client, then the monitor and the watchdog; it leaves
     * isRecording and the record UI as they are.
     */
    private void stopVideo() {
        if (isRecording) {
            try {
                avClient.stopRecording(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SVideoMonitor monitor = videoMonitor;
        if (monitor != null) {
            monitor.stopShow();
            stopWatchdog();
        }
    }

    /**
     * Asks the server for the newest firmware of this device type; network errors are ignored.
     */
    private void checkLatestFirmware() {
        String url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0);
        if (this.camera == null) {
            return;
        }
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(this.camera.getDeviceType())),
                new JsonCallback<FirmwareVersionBean>() {
            @Override
            public void onError(Call call, IOException e) {}

            @Override
            public void onSuccess(FirmwareVersionBean bean) {
                if (bean != null && BabyPro2Application.getBasisInfo() != null && bean.getIs_success() == 1) {
                    // The server version is the text between the first dot and ".zip" of the
                    // returned name, so "fw.123.zip" gives "123".
                    if (bean.getData().contains(".zip")) {
                        latestFirmwareVersion = bean.getData()
                                .substring(bean.getData().indexOf(".") + 1, bean.getData().indexOf(".zip"));
                    }
                    String ver = BabyPro2Application.getBasisInfo().getVER();
                    if (ver == null) {
                        return;
                    }
                    if (ver.contains("/")) {
                        ver = ver.substring(0, ver.indexOf("/"));
                    }
                    // When that number is larger than the part of VER before any slash,
                    // CHECK_UPDATE is sent with it and updateChecked stops later checks; the reply
                    // returns through handleBasisInfo.
                    if (!TextUtils.isEmpty(latestFirmwareVersion) && !TextUtils.isEmpty(ver)
                            && Integer.parseInt(latestFirmwareVersion) > Integer.parseInt(ver)) {
                        sendCommand("CHECK_UPDATE," + latestFirmwareVersion);
                        updateChecked = true;
                    }
                }
            }
        });
    }

    /**
     * Ends a loading run: hides the background and progress views, clears isLoading and cancels
     * the tick timer.
     */
    private void hideLoading() {
        monitorBackground.setVisibility(View.GONE);
        isLoading = false;
        loadingLayout.setVisibility(View.GONE);
        Timer timer = this.loadingTimer;
        if (timer != null) {
            timer.cancel();
            this.loadingTimer = null;
        }
        TimerTask task = this.loadingTask;
        if (task != null) {
            task.cancel();
            this.loadingTask = null;
        }
    }

    /**
     * When isPrivate is 0 and the server time is outside the watch time, the screen exits.
     * Otherwise, or when the settings cannot be parsed and the exception is swallowed, live view
     * and a device info request start one second later.
     */
    private void checkPrivacy() {
        try {
            SetPermissionBean bean = new Gson().fromJson(permissionSettings, SetPermissionBean.class);
            if (bean.getIsPrivate() == 0) {
                WatchTimeUtils watchTimeUtils = WatchTimeUtils.INSTANCE;
                if (!watchTimeUtils.isInWatchTime(watchTimeUtils.getServerTime(), bean.getWatchtime())) {
                    exit();
                    return;
                }
            }
        } catch (Exception e) {
            new StringBuilder().append("\u89e3\u6790\u9690\u79c1\u65f6\u95f4\u51fa\u73b0\u5f02\u5e38:")
                    .append(e.getMessage());
        }
        handler.postDelayed(() -> {
            startLive();
            requestDeviceInfo();
        }, 1000L);
    }

    /**
     * Second half of reconnectLive: sets the session keep-alive timeout to 30, reconnects the
     * client, starts channel 0 and its AV stream, and restarts the monitor.
     */
    private void restartSession() {
        babyStateLayout.setVisibility(View.GONE);
        monitorLayout.setVisibility(View.VISIBLE);
        videoMonitor.setVisibility(View.VISIBLE);
        if (avClient != null && camera != null) {
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
            avClient.addListener(avDataListener);
            avClient.connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
            avClient.startChannel(0);
            avClient.startAvStream(0, false, false, false);
            videoMonitor.startShow(avClient, 0);
        }
    }

    /**
     * Refused while recording, because the record would change resolution mid-file.
     */
    private void changeResolution(int index) {
        if (camera == null) {
            return;
        }
        if (isRecording) {
            Context context = hostActivity;
            if (context != null) {
                ToastUtil.showDefault(context, context.getResources().getString(R.string.live_view_record_resolution_block));
                return;
            }
        }
        // Index 0 (1440) first shows the reminder dialog until its "not remind" button has been
        // used once for this device; both of the dialog's buttons then switch.
        if (index == 0) {
            if (!is2kReminded()) {
                show2kDialog();
            } else {
                switchResolution("1440", 0, R.string.live_view_switching_to_fhd_please_wait);
            }
        } else if (index == 1) {
            switchResolution("1080", 1, R.string.live_view_switching_to_hd_please_wait);
        } else if (index == 2) {
            switchResolution("360", 2, R.string.live_view_switching_to_sd_please_wait);
        }
    }

    /**
     * Opens the session for the first time: registers the data listener, connects with the
     * camera's addresses, starts channel 0 and its AV stream, and marks sessionStarted.
     */
    private void startSession() {
        StreamClient client = this.avClient;
        if (client != null && camera != null) {
            client.addListener(avDataListener);
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
            this.avClient.connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
            this.avClient.startChannel(0);
            this.avClient.startAvStream(0, false, false, false);
            sessionStarted = true;
        }
    }

    /**
     * currentMp3Name is cleared even when the banner was already hidden, so the next playing
     * report always counts as a new track.
     */
    private void hideFmButton() {
        if (fmButtonLayout.getVisibility() == View.VISIBLE) {
            fmButtonLayout.setVisibility(View.GONE);
            TextView view = currentMusicText;
            if (view != null) {
                view.setText(getText(R.string.baby_FM_tips));
            }
            fmHelper.clearPlayInfo();
        }
        currentMp3Name = "";
    }

    /**
     * Runs on worker threads from onPause and onHiddenChanged. It writes the current frame to this
     * device's thumbnail path and, if that worked, posts a sticky SnapshotEvent with the PNG bytes
     * and the camera uid.
     */
    private void saveThumbnail() {
        if (ScreenUtils.isExternalStorageMounted()) {
            if (camera != null && activity != null) {
                String path = SimThumbnailUtils.getThumbnailFilePath(hostActivity, camera.getDeviceType(),
                        camera.getDeviceId());
                if (avClient.saveSnapshot(0, path, 0)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    SimThumbnailUtils.saveThumbnail(path);
                    EventBus.getDefault().postSticky(new SnapshotEvent(ScreenUtils.bitmapToPngBytes(bitmap),
                            camera.getUid(), 0));
                }
            }
        }
    }

    /**
     * Switches to landscape: the cover is reloaded, landscape views are applied, and the window is
     * forced to landscape full screen.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void enterFullScreen() {
        if (activity == null) {
            return;
        }
        ViewGroup.LayoutParams monitorParams = monitorLayout.getLayoutParams();
        // Monitor, background and video fill the screen.
        monitorParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        monitorParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        monitorLayout.setLayoutParams(monitorParams);
        ViewGroup.LayoutParams backgroundParams = monitorBackground.getLayoutParams();
        backgroundParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        backgroundParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        monitorBackground.setLayoutParams(backgroundParams);
        ViewGroup.LayoutParams videoParams = videoMonitor.getLayoutParams();
        videoParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        videoParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        videoMonitor.setLayoutParams(videoParams);
        loadCover();
        updateLayout(true);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The update dialog is dismissed with the pending flag set, so exitFullScreen can bring it
        // back; the firmware dialog is dismissed too, and then the stored video scale is applied.
        DialogFragment notice = this.updateDialog;
        if (notice != null) {
            notice.dismiss();
            this.updateDialog = null;
            updateDialogPending = true;
        }
        DialogFragment firmware = firmwareDialog;
        if (firmware != null) {
            firmware.dismiss();
        }
        setVideoScale(MMKV.defaultMMKV().decodeInt("VideoScale", 0));
    }

    /**
     * Stores the per-device flag that is2kReminded reads; without a camera the key is just the
     * prefix.
     */
    private void save2kReminded() {
        String key = this.camera != null ? "BABY2_2K_" + this.camera.getDeviceId() : "BABY2_2K_";
        SPUtils.getInstance("BABY2").put(key, true);
    }

    /**
     * Called each time the device reports music playing. fmHelper receives the track name every
     * time, while the banner text changes only as described below.
     */
    private void showFmButton() {
        String mp3Name = BabyPro2Application.getBasisInfo().getMp3_name();
        // Because && binds before ||, the banner is rebuilt and CHECK_ONLINE sent when the name
        // changed and the label exists, or whenever the banner is hidden.
        if (!TextUtils.equals(mp3Name, currentMp3Name) && currentMusicText != null
                || fmButtonLayout.getVisibility() != View.VISIBLE) {
            fmButtonLayout.setVisibility(View.VISIBLE);
            sendCommand("CHECK_ONLINE");
            currentMusicText.setText(new StringBuilder().append(getResources().getString(R.string.device_playing))
                    .append(mp3Name));
            startMarquee(currentMusicText);
        }
        currentMp3Name = mp3Name;
        fmHelper.play(mp3Name);
    }

    /**
     * Switches back to portrait and sizes the monitor to a 16:9 box of the screen width; for
     * example 1080 px gives a 607 px height after truncation.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void exitFullScreen() {
        if (activity == null) {
            return;
        }
        setDrawerOpen(false);
        ViewGroup.LayoutParams monitorParams = monitorLayout.getLayoutParams();
        ViewGroup.LayoutParams videoParams = videoMonitor.getLayoutParams();
        float width = getResources().getDisplayMetrics().widthPixels;
        float height = getResources().getDisplayMetrics().widthPixels * 9.0F / 16.0F;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int newWidth = monitorParams.width = (int) width;
        int newHeight = monitorParams.height = (int) height;
        videoParams.width = newWidth;
        videoParams.height = newHeight;
        monitorLayout.setLayoutParams(monitorParams);
        videoMonitor.setLayoutParams(videoParams);
        updateLayout(false);
        // A dialog put off earlier is shown only in portrait, when the device and server versions
        // are both known and equal, and when that version was not ignored.
        if (updateDialogPending && !TextUtils.isEmpty(this.deviceFirmwareVersion)
                && !TextUtils.isEmpty(latestFirmwareVersion) && !isFullScreen
                && this.deviceFirmwareVersion.equals(latestFirmwareVersion)
                && isVersionNotIgnored(this.deviceFirmwareVersion)) {
            showUpdateDialog(getString(R.string.firmware_update_discover_new_version), updateContent,
                    latestFirmwareVersion,
                    getString(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately),
                    getString(R.string.splash_screen_update_vertion_dialog_negative_button_later),
                    getString(R.string.firmware_version_no));
        }
    }

    /**
     * Stores the version under a per-device key; isVersionNotIgnored compares against the same
     * key.
     */
    private void saveIgnoredVersion(String version) {
        SPUtils spUtils = SPUtils.getInstance("BABY2");
        StringBuilder builder = new StringBuilder().append("BABY2_VER_");
        spUtils.put(builder.append(camera == null ? "" : camera.getDeviceId()).toString(), version);
    }

    /**
     * Passes only with a connection and basis info; otherwise shows the connecting toast.
     */
    private boolean checkConnected() {
        if (isConnected() && BabyPro2Application.getBasisInfo() != null) {
            return true;
        }
        ToastUtil.showDefault(hostActivity, getString(R.string.camera_connet));
        return false;
    }

    /**
     * Lets FirmwareDialogHelper decide, for device type 9, whether to prompt; when it does, its
     * callback opens the firmware dialog.
     */
    private void checkFirmwareInfo(String version, String deviceId) {
        FragmentActivity host = hostActivity;
        if (host == null) {
            return;
        }
        FirmwareDialogHelper.INSTANCE.checkAndShowPrompt(host, 9, version, deviceId, (newVersion, content, type, url) -> {
            showFirmwareDialog(newVersion, content, type, url);
            return Unit.INSTANCE;
        });
    }

    /**
     * Sends an ordered broadcast carrying the camera, mute state and permission settings to the
     * float-window receiver registered in registerFloatReceiver, then leaves this screen.
     */
    private void showFloatWindow() {
        Intent intent = new Intent();
        intent.setAction("com.bridarex.cn.aiothd.action.FLOATWINDOW");
        intent.setPackage(activity.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putParcelable("camera", camera);
        bundle.putString("type", "simtutk");
        bundle.putBoolean("isVolumeMute", isMute);
        bundle.putString("deviceType", "baby2");
        bundle.putString("settings", permissionSettings);
        intent.putExtras(bundle);
        activity.sendOrderedBroadcast(intent, null);
        exit();
    }

    /**
     * Returns true when awake; otherwise shows the sleeping toast (if a host exists) and returns
     * false. Callers stop their action on false.
     */
    private boolean checkNotSleeping() {
        if (!isSleeping) {
            return true;
        }
        FragmentActivity host = hostActivity;
        if (host != null) {
            ToastUtil.showDefault(host, getString(R.string.baby_sleeping));
        }
        return false;
    }

    /**
     * Fetches up to five moment entries and decrypts the last image of each entry that has any.
     * Error code 500713 sends the user to login; empty, failed or other results show the
     * no-picture layout.
     */
    private void loadMoments() {
        momentImagePaths.clear();
        if (camera != null && !TextUtils.isEmpty(camera.getDeviceId()) && momentRestricted != 1) {
            String url = ServerConfig.getBodyFromServer("event/marvellous/v2/getMarvellousInfo",
                    RequestParamBuilder.buildPagedDeviceUserParams(this.camera.getDeviceId(), "1", "5", userUid), 0);
            if (hostActivity == null) {
                return;
            }
            OkHttp3Utils.getInstance().get(url, new JsonCallback<BabyMarvellousBean>() {
                private Unit onImageReady(boolean last, String path) {
                    addMomentImage(path, last);
                    return Unit.INSTANCE;
                }

                @Override
                public void onError(Call call, IOException e) {
                    noPictureLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(BabyMarvellousBean bean) {
                    if (500713 == bean.getIs_success()) {
                        Router.jumpToLogin(hostActivity, true, true);
                    } else if (bean.getIs_success() == 1) {
                        if (bean.getData().getData().isEmpty()) {
                            noPictureLayout.setVisibility(View.VISIBLE);
                            coverImage.setImageDrawable(null);
                            return;
                        }
                        int count = Math.min(bean.getData().getData().size(), 5);
                        // remaining first counts entries with images, then each decode callback
                        // decrements it, so only the callback that brings it to 0 builds the
                        // slideshow. Example: five entries, two without images, so remaining
                        // starts at 3 and the third decoded image triggers it.
                        AtomicInteger remaining = new AtomicInteger();
                        for (int i = 0; i < count; i++) {
                            if (bean.getData().getData().get(i).getInfo().size() > 0) {
                                remaining.incrementAndGet();
                            }
                        }
                        for (int i = 0; i < count; i++) {
                            List<BabyMarvellousBean.DataBeanX.DataBean.InfoBean> info = bean.getData().getData().get(i)
                                    .getInfo();
                            int size = info.size();
                            if (size > 0) {
                                size--;
                                String thumbnail = info.get(size).getThumbnail();
                                String secretName = info.get(size).getSecretName();
                                String dir = AppConstants.IMAGE_DIR;
                                SimFileUtils.setImageDecrypt(hostActivity, dir, camera.getDeviceId(), thumbnail,
                                        secretName, path -> onImageReady(remaining.decrementAndGet() == 0, path));
                            }
                        }
                    } else {
                        noPictureLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Every text command goes out as control type 800 on channel 0, first passed through
     * EncryptUtils with the camera's IP address. Nothing is sent without both a client and a
     * camera.
     */
    private void sendCommand(String command) {
        StreamClient client = this.avClient;
        if (client != null) {
            if (camera != null) {
                client.sendIOCtrl(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(command, camera.getIpAddress(), true).getBytes());
            }
        }
    }

    /**
     * Starts or stops a local recording. Both need a connection and mounted external storage.
     */
    private void toggleRecord() {
        if (hostActivity != null && isConnected()) {
            if (!ScreenUtils.isExternalStorageMounted()) {
                ToastUtil.showCenter(hostActivity, getString(R.string.tips_no_sdcard));
                return;
            }
            boolean recording = isRecording;
            String empty = "";
            // Starting disables both record buttons until the timer reaches 3 seconds, creates a
            // new file path and records with audio only if the user may listen; the listener's
            // onStart seeds the timer.
            if (!recording) {
                recordButton.setEnabled(false);
                fullRecordButton.setEnabled(false);
                recordPath = FilePathUtil.createVideoFilePath(hostActivity, camera != null ? camera.getDeviceId() : empty);
                isRecording = true;
                if (isFullScreen) {
                    fullRecordButton.setImageResource(R.drawable.live_view_iv_record_disable);
                    fullRecordTimeText.setText(new StringBuilder().append("00:00"));
                    fullRecordLayout.setVisibility(View.VISIBLE);
                } else {
                    recordTimeText.setText(new StringBuilder().append("00:00"));
                    recordingLayout.setVisibility(View.VISIBLE);
                    recordButton.setImageResource(R.drawable.simcam_window_video_press);
                }
                avClient.startRecording(recordPath, hasVoicePermission(), true, 0, 86400000L, recordListener);
            } else {
                // Stopping removes the timer, keeps a non-empty file and announces it, deletes an
                // empty one, and posts a sticky SilentFlag(true) that
                // onReceiveBabyFragmentStopRecord also receives.
                isRecording = false;
                handler.removeMessages(91);
                try {
                    avClient.stopRecording(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (FileUtils.getFileLength(recordPath) > 0L) {
                        Context context = hostActivity;
                        ToastUtil.showDefault(context, context.getResources().getString(R.string.toast_record_ok));
                        MediaFileDBUtils.notifyVideoChanged(recordPath);
                        EventBus.getDefault().postSticky(new SilentFlag(true));
                    } else {
                        FileUtils.delete(recordPath);
                        Context context = hostActivity;
                        ToastUtil.showDefault(context, context.getResources().getString(R.string.toast_record_fail));
                    }
                } catch (Exception e) {
                    new StringBuilder().append("\u5f00\u542f\u5f55\u50cf\u51fa\u73b0\u5f02\u5e38[")
                            .append(e.getMessage()).append("]");
                }
                if (isFullScreen) {
                    fullRecordTimeText.setText("");
                    fullRecordLayout.setVisibility(View.GONE);
                    fullRecordButton.setImageResource(R.drawable.live_view_iv_record_enable);
                } else {
                    recordTimeText.setText("");
                    recordingLayout.setVisibility(View.GONE);
                    recordButton.setImageResource(R.drawable.simcam_window_video_nonpress);
                }
            }
        }
    }

    /**
     * Gets the release notes for this device type. The version is cut from versionNum the same way
     * as in checkLatestFirmware, and notes with no content change nothing.
     */
    private void loadUpdateContent(String version) {
        if (hostActivity != null && camera != null) {
            OkHttp3Utils.getInstance().post(ServerConfig.getServerPath("ota/ota/getOtaContent", 0),
                    UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceType(String.valueOf(camera.getDeviceType()))),
                    new JsonCallback<UpdateContentBean>() {
                public String versionName;

                @Override
                public void onError(Call call, IOException e) {}

                @Override
                public void onSuccess(UpdateContentBean bean) {
                    if (bean == null) {
                        return;
                    }
                    if (500713 == bean.getIs_success()) {
                        Router.jumpToLogin(hostActivity, true, true);
                    } else if (1 == bean.getIs_success()) {
                        UpdateContentBean.UpdateContentBeanDetail data = bean.getData();
                        if (data == null) {
                            return;
                        }
                        if (data.getVersionNum().contains(".zip")) {
                            versionName = data.getVersionNum().substring(data.getVersionNum().indexOf(".") + 1,
                                    data.getVersionNum().indexOf(".zip"));
                        }
                        if (!TextUtils.isEmpty(data.getContent())) {
                            updateContent = data.getContent().replace("\uff5c", "\n");
                            // The dialog appears only in portrait when the requested version
                            // equals the server's and has not been ignored; otherwise
                            // updateDialogPending is set for exitFullScreen.
                            if (!isFullScreen && !TextUtils.isEmpty(version) && !TextUtils.isEmpty(versionName)
                                    && TextUtils.equals(version, versionName) && isVersionNotIgnored(version)) {
                                showUpdateDialog(hostActivity.getString(R.string.firmware_update_discover_new_version),
                                        updateContent, versionName,
                                        hostActivity.getString(R.string.firmware_download_final),
                                        hostActivity.getString(R.string.dialog_permission_cancel),
                                        hostActivity.getString(R.string.firmware_version_no));
                            } else {
                                updateDialogPending = true;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Swaps between the chart with its number and the tip text with its covers; exactly one of the
     * two groups is visible afterwards.
     */
    private void showBreathChart(boolean show) {
        if (show) {
            breathStateTips.setVisibility(View.GONE);
            breathStateCover.setVisibility(View.GONE);
            breathCover.setVisibility(View.GONE);
            heartChart.setVisibility(View.VISIBLE);
            heartRateText.setVisibility(View.VISIBLE);
        } else {
            breathStateTips.setVisibility(View.VISIBLE);
            breathStateCover.setVisibility(View.VISIBLE);
            breathCover.setVisibility(View.VISIBLE);
            heartChart.setVisibility(View.GONE);
            heartRateText.setVisibility(View.GONE);
        }
    }

    /**
     * For full rights, opens settings with request code 1 (handled in onActivityResult), ends
     * talking, stops the AV stream and marks inSettings so stopLive and onPause leave the session
     * alone.
     */
    private void openSettings() {
        if (permissionStatus != 0) {
            FragmentActivity host = hostActivity;
            if (host == null) {
                return;
            }
            ToastUtil.showCenter(host, getString(R.string.account_authorization));
        } else {
            setSleepCardEnabled(false);
            Bundle bundle = new Bundle();
            bundle.putString("FLAG_AROUT", "BABYCAM");
            bundle.putString("deviceName", camera == null ? "" : camera.getDeviceName());
            bundle.putString("deviceId", camera != null ? camera.getDeviceId() : "");
            bundle.putInt("permissionStatus", permissionStatus);
            bundle.putInt("babyVoicePermission", voicePermission);
            ActivityNavigator.startActivityForResult(hostActivity, BabyPro2SettingActivity.class, bundle, 1);
            hideLoading();
            if (isSpeaking) {
                toggleSpeak();
            }
            avClient.stopAvStream(0);
            inSettings = true;
            VerticalDrawerControlLayout drawer = this.drawerLayout;
            if (drawer != null && drawer.isOpen()) {
                setDrawerOpen(false);
            }
        }
    }

    /**
     * Full-rights users may always listen; others only when voicePermission is 0.
     */
    private boolean hasVoicePermission() {
        return permissionStatus == 0 || voicePermission == 0;
    }

    /**
     * Elderly mode uses the simple layout only. Otherwise every card is made visible first; AI
     * mode 1 then swaps the sleep, breath and music cards for the parlor music card, and mode 2
     * hides all three. Both modes use the taller 16:9 picture card.
     */
    private void updateModeLayout() {
        if (DisplayModeHelper.isElderlyMode()) {
            setSimpleMode(true);
            return;
        }
        setSimpleMode(false);
        rootView.findViewById(R.id.secondLayout).setVisibility(View.VISIBLE);
        fmCard.setVisibility(View.VISIBLE);
        breathCard.setVisibility(View.VISIBLE);
        sleepCard.setVisibility(View.VISIBLE);
        fmParlorCard.setVisibility(View.GONE);
        setPictureCardSize(true);
        if (camera == null) {
            return;
        }
        if (camera.getAiMode() == 1) {
            breathCard.setVisibility(View.GONE);
            sleepCard.setVisibility(View.GONE);
            fmCard.setVisibility(View.GONE);
            fmParlorCard.setVisibility(View.VISIBLE);
            setPictureCardSize(false);
        } else if (this.camera.getAiMode() == 2) {
            fmCard.setVisibility(View.GONE);
            breathCard.setVisibility(View.GONE);
            sleepCard.setVisibility(View.GONE);
            setPictureCardSize(false);
        }
    }

    /**
     * Loads rights, name and permission settings from the camera and the age from the arguments,
     * then shapes the title bar for the rights.
     */
    private void initDeviceInfo() {
        if (camera != null) {
            permissionStatus = camera.getPermissionStatus();
            voicePermission = this.camera.getVoicePermission();
            titleText.setText(camera != null ? camera.getDeviceName() : getString(R.string.baby_monitor_pro));
            fullTitleText.setText(camera != null ? camera.getDeviceName() : getString(R.string.baby_monitor_pro));
            permissionSettings = this.camera.getPermissionSettings();
        }
        Bundle arguments = getArguments();
        if (arguments != null) {
            babyAge = arguments.getString("babyAge");
        }
        titleText.setSingleLine(true);
        titleText.setSelected(true);
        fullTitleText.setSingleLine(true);
        fullTitleText.setSelected(true);
        if (camera != null) {
            // The drawer's controls are enabled for full rights or when control permission is "0".
            drawerLayout.setPermissionStatus(!(permissionStatus != 0 && !"0".equals(camera.getControlPermission())));
        }
        // Restricted users get a fixed 45 dp title spacer, no settings or sleep buttons, playback
        // only when its permission is "0", and their restriction flags. For full rights the title
        // controls appear 500 ms later.
        if (permissionStatus != 0) {
            settingText.setVisibility(View.GONE);
            sleepButton.setVisibility(View.GONE);
            titleSpace.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleSpace.getLayoutParams();
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.dp_45);
            titleSpace.setLayoutParams(layoutParams);
            if (camera != null) {
                if ("0".equals(camera.getPlaybackPermission())) {
                    playbackText.setVisibility(View.VISIBLE);
                } else {
                    playbackText.setVisibility(View.GONE);
                }
                if (!"0".equals(this.camera.getControlPermission())) {
                    landscapeControl.setVisibility(View.GONE);
                }
            }
            parsePermissions(permissionSettings);
        } else {
            handler.postDelayed(() -> {
                settingText.setVisibility(View.VISIBLE);
                sleepButton.setVisibility(DisplayModeHelper.isElderlyMode() ? View.GONE : View.VISIBLE);
                titleSpace.setVisibility(View.GONE);
            }, 500L);
        }
    }

    /**
     * The index must be 0, 1 or 2, since it selects from resolutionNames.
     */
    private void setResolutionIndex(int index) {
        resolutionIndex = index;
        qualityButton.setText(resolutionNames[index]);
        fullQualityButton.setText(resolutionNames[index]);
    }

    /**
     * Synchronized so calls from different threads do not interleave their commands. Each reply
     * arrives separately through receiveIOCtrlData. The mode sent with AIModePage comes from the
     * last basis info, else the camera, else 0.
     */
    private synchronized void requestDeviceInfo() {
        sendCommand("CHECK_ONLINE");
        if (BabyPro2Application.getBasisInfo() != null) {
            sendCommand("AIModePage," + BabyPro2Application.getBasisInfo().getCurAIMode());
        } else if (camera != null) {
            sendCommand("AIModePage," + camera.getAiMode());
        } else {
            sendCommand("AIModePage,0");
        }
        sendCommand("GetAIMode");
        sendCommand("GET_MP3_PLAYINFO");
    }

    /**
     * Applies the shared basis info to the UI after every reply. The mode goes first, then sleep
     * state, fence, resolution, firmware, SD card, Wi-Fi, music, breath and appeasing, each
     * reading its own fields. Nothing happens without a bean, a client and a camera.
     */
    private void handleBasisInfo() {
        Baby2BasisInfoBean bean = BabyPro2Application.getBasisInfo();
        if (bean != null && avClient != null && this.camera != null) {
            // Only a reply to GetAIMode writes the mode into the camera; message 13 then rebuilds
            // the cards.
            if (TextUtils.equals("GetAIMode", bean.getREQUEST_CMD())) {
                this.camera.setAiMode(Integer.parseInt(bean.getCurAIMode()));
                handler.sendEmptyMessage(13);
            }
            updateModeInfo(bean);
            // YSGN "1" shows the sleep page, and mp3_state is set to 0 on the shared bean as well.
            if ("1".equals(bean.getYSGN())) {
                bean.setMp3_state(0);
                showSleeping();
            } else {
                isSleeping = false;
                if (wakeUpRequested) {
                    wakeUpRequested = false;
                    handler.sendEmptyMessage(661);
                }
            }
            if ("0".equals(bean.getFENCE())) {
                handler.sendEmptyMessage(273);
            }
            updateResolution(bean.getRES());
            // Firmware state is read only from CHECK_UPDATE or CHECK_ONLINE replies. With FIRMWARE
            // "1" and full rights the tip dot shows and the release notes are fetched; otherwise
            // the server is asked once for the latest version.
            if ("CHECK_UPDATE".equals(bean.getREQUEST_CMD()) || "CHECK_ONLINE".equals(bean.getREQUEST_CMD())) {
                if ("1".equals(firmwareFlag = bean.getFIRMWARE()) && permissionStatus == 0) {
                    firmwareTipsImage.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(deviceFirmwareVersion)) {
                        loadUpdateContent(deviceFirmwareVersion);
                    }
                } else {
                    firmwareTipsImage.setVisibility(View.GONE);
                    if (!updateChecked) {
                        checkLatestFirmware();
                    }
                }
                if (!TextUtils.isEmpty(bean.getVER())) {
                    String key = "baby_firmware_version_9_" + this.camera.getDeviceId();
                    String version;
                    // VER may hold two parts split by a slash: for "100/7" the stored version is
                    // "100" and deviceFirmwareVersion becomes "7". Without a slash the whole value
                    // is stored and deviceFirmwareVersion keeps its old value.
                    if (bean.getVER().contains("/")) {
                        deviceFirmwareVersion = bean.getVER().substring(bean.getVER().indexOf("/") + 1);
                        version = bean.getVER().substring(0, bean.getVER().indexOf("/"));
                    } else {
                        version = bean.getVER();
                    }
                    SPUtils.getInstance().put(key, version);
                    // The firmware prompt is checked only while nothing is stored under the device
                    // id; initData clears that value when it holds a date other than today's.
                    if (TextUtils.isEmpty(SpUtils.getString(hostActivity, this.camera.getDeviceId()))) {
                        checkFirmwareInfo(bean.getVER(), bean.getDEVID());
                    }
                }
            }
            // SD_STATE "1" or "2" shows the card icon and narrows the title spacer; any other
            // value hides the icon. checkSdCard then shows or dismisses the card dialog.
            if (!"1".equals(bean.getSD_STATE()) && !"2".equals(bean.getSD_STATE())) {
                sdCardIcon.setVisibility(View.GONE);
                if (permissionStatus != 0) {
                    titleSpace.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleSpace.getLayoutParams();
                    layoutParams.width = getResources().getDimensionPixelSize(R.dimen.dp_45);
                    titleSpace.setLayoutParams(layoutParams);
                } else {
                    titleSpace.setVisibility(View.GONE);
                }
            } else {
                sdCardIcon.setVisibility(View.VISIBLE);
                titleSpace.setVisibility(View.VISIBLE);
                if (permissionStatus != 0) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleSpace.getLayoutParams();
                    layoutParams.width = getResources().getDimensionPixelSize(R.dimen.dp_20);
                    titleSpace.setLayoutParams(layoutParams);
                } else {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
                    layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_20);
                    titleText.setLayoutParams(layoutParams);
                }
            }
            checkSdCard(bean);
            updateWifiSignal(bean.getWIFI_SIGNAL());
            // While awake with mp3_state 1 or 0, message 15 is scheduled a second ahead unless one
            // is already queued, and the banner is updated in the same step. When asleep, or for
            // any other state, the banner is hidden.
            if (!isSleeping && bean.getMp3_state() == 1) {
                if (!handler.hasMessages(15)) {
                    handler.sendEmptyMessageDelayed(15, 1000L);
                    showFmButton();
                }
            } else if (!isSleeping && bean.getMp3_state() == 0) {
                if (!handler.hasMessages(15)) {
                    handler.sendEmptyMessageDelayed(15, 1000L);
                    hideFmButton();
                }
            } else {
                hideFmButton();
            }
            // BE "1" turns the chart line on; otherwise the chart area shows the no-data text and
            // the monitoring-closed label.
            if (TextUtils.equals("1", bean.getBE())) {
                heartChart.setLineVisible(true);
                breathStateText.setText(getResources().getString(R.string.baby_breathe_monitoring_normal));
            } else {
                heartChart.setLineVisible(false);
                showBreathChart(true);
                heartRateText.setText(R.string.baby_breathe_monitoring_tips_null);
                breathStateText.setText(getResources().getString(R.string.baby_breathe_monitoring_closed));
            }
            if (bean.getFM_MODE() != null) {
                fmHelper.setFmMode(bean.getFM_MODE());
            }
            if (bean.getEND_PLAYTIME() != null) {
                fmHelper.setEndPlayTime(bean.getEND_PLAYTIME());
            }
            // Appeasing counts as on only when both MUSIC_APPEASING and APPEASE are "1"; the label
            // then gets a fixed on or off suffix and the parlor card shows the matching switch
            // image.
            if (TextUtils.equals(bean.getMUSIC_APPEASING(), "1") && TextUtils.equals(bean.getAPPEASE(), "1")) {
                musicCheckText.setTextColor(getResources().getColor(R.color.personal_text_green_color, null));
                musicCheckText.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawableForDensity(R.drawable.baby2_ic_music_open, 0, null), null, null);
                musicCheckText.setText(new StringBuilder().append(getString(R.string.cry_music_appeasing))
                        .append("\u00b7\u5f00"));
                fmParlorCheck.setBackground(getResources().getDrawableForDensity(R.drawable.set_open_icon, 0, null));
            } else {
                musicCheckText.setTextColor(getResources().getColor(R.color.personal_text_gray_color, null));
                musicCheckText.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawableForDensity(R.drawable.baby2_ic_music_close, 0, null), null, null);
                musicCheckText.setText(new StringBuilder().append(getString(R.string.cry_music_appeasing))
                        .append("\u00b7\u5173"));
                fmParlorCheck.setBackground(getResources().getDrawableForDensity(R.drawable.set_shut_icon, 0, null));
            }
        }
    }

    /**
     * pictureCard is first given this fragment as listener and later cardClickListener; a view
     * keeps only its last click listener, so the moment card goes through the multi-click handler.
     * Controls start unclickable until video renders.
     */
    private void initListeners() {
        floatWindowButton.setVisibility(View.VISIBLE);
        fullFloatWindowButton.setVisibility(View.VISIBLE);
        fullScreenButton.setOnClickListener(this);
        floatWindowButton.setOnClickListener(this);
        fullFloatWindowButton.setOnClickListener(this);
        qualityButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        speakButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        deviceStateImage.setOnClickListener(this);
        pictureCard.setOnClickListener(this);
        musicCheckText.setOnClickListener(this);
        sleepButton.setOnClickListener(this);
        wakeUpText.setOnClickListener(this);
        setControlsClickable(false);
        fullBackButton.setOnClickListener(this);
        fullRecordButton.setOnClickListener(this);
        fullVoiceButton.setOnClickListener(this);
        fullSpeakButton.setOnClickListener(this);
        fullQualityButton.setOnClickListener(this);
        videoScaleButton.setOnClickListener(this);
        fullSnapshotButton.setOnClickListener(this);
        sleepCard.setOnClickListener(this);
        fmCard.setOnClickListener(this);
        fullTitleLayout.setOnClickListener(this);
        fullBottomLayout.setOnClickListener(this);
        controlLayout.setFocusable(false);
        menuResetButton.setOnClickListener(this);
        menuFenceButton.setOnClickListener(this);
        playbackText.setOnClickListener(this);
        breathCard.setOnClickListener(this);
        modeCard.setOnClickListener(this);
        fmParlorLayout.setOnClickListener(this);
        fmParlorCard.setOnClickListener(this);
        pictureCard.setOnClickListener(cardClickListener);
        settingLayout.setOnClickListener(cardClickListener);
        initDrawer();
        initControlListeners();
        videoMonitor.setOnSurfaceRenderListener(new SVideoMonitor.SurfaceRenderListener() {
            @Override
            public void error() {
                handler.sendEmptyMessage(661);
                videoMonitor.stopShow();
                ToastUtil.showLongCenter(activity,
                        ObveRaFragment.this.getResources().getString(R.string.decoder_init_failed));
            }

            @Override
            public void start() {
                if (!keyFrameReceived) {
                    startWatchdog();
                    handler.sendEmptyMessage(661);
                }
            }
        });
        videoMonitor.setOnClickListener(view -> toggleControls());
        tutorialText.setOnClickListener(view -> X5WebLauncher.openGuidePage(activity));
    }

    /**
     * Stops audio and video and releases the session on a new thread, so the release calls run off
     * the UI thread. Skipped while the settings or music screens use the session; the reconnect
     * flag is stored regardless.
     */
    private void stopLive(boolean reconnect) {
        autoReloadLayout.setVisibility(View.GONE);
        this.reconnectOnResume = reconnect;
        if (avClient != null && !inSettings && !musicPageOpened) {
            isSpeaking = false;
            setMute(true);
            updateSpeakIcon(isSpeaking);
            videoMonitor.stopShow();
            new Thread(() -> releaseSession()).start();
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void registerFloatReceiver() {
        // Registers the shared FloatWindowReceiver for the action that showFloatWindow broadcasts.
        // It runs directly when overlay permission is held, or after the user returns from the
        // overlay settings page.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bridarex.cn.aiothd.action.FLOATWINDOW");
        // registerReceiver takes flags from API 33 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(FloatWindowReceiver.getInstance(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(FloatWindowReceiver.getInstance(), filter);
        }
    }

    /**
     * Simple mode hides recording, snapshots, the second card row and the music toggle, makes the
     * picture card 200 dp tall instead of 103 dp, pads the scroll view and rebuilds the control
     * bar with only the voice, speak and menu buttons.
     */
    private void setSimpleMode(boolean simple) {
        settingLayout.setVisibility(simple ? View.INVISIBLE : View.VISIBLE);
        breathCard.setVisibility(simple ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.secondLayout).setVisibility(simple ? View.GONE : View.VISIBLE);
        fullRecordButton.setVisibility(simple ? View.GONE : View.VISIBLE);
        fullSnapshotButton.setVisibility(simple ? View.GONE : View.VISIBLE);
        recordButton.setVisibility(simple ? View.GONE : View.VISIBLE);
        snapshotButton.setVisibility(simple ? View.GONE : View.VISIBLE);
        musicCheckText.setVisibility(simple ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.musicLine).setVisibility(simple ? View.GONE : View.VISIBLE);
        scrollView.setPadding(0, 0, 0, simple ? 100 : 0);
        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) pictureCard.getLayoutParams();
        layoutParams.height = ScreenUtils.dpToPx(activity, simple ? 200.0F : 103.0F);
        pictureCard.setLayoutParams(layoutParams);
        if (simple) {
            controlLayout.removeAllViews();
            controlLayout.addView(voiceButton);
            controlLayout.addView(speakButton);
            controlLayout.addView(menuButton);
            sleepButton.setVisibility(View.GONE);
        }
    }

    @SuppressLint("CutPasteId")
    private void initFullScreenViews() {
        // Binds the landscape controls; the video scale button is always shown.
        fullFloatWindowButton = (ImageView) rootView.findViewById(R.id.full_float_window);
        fullBottomLayout = (ConstraintLayout) rootView.findViewById(R.id.ll_fullscreen_bottom);
        fullTitleLayout = (RelativeLayout) rootView.findViewById(R.id.rl_fullscreen_title);
        fullSnapshotButton = (ImageView) rootView.findViewById(R.id.btn_full_snapshot);
        fullRecordButton = (ImageView) rootView.findViewById(R.id.btn_full_videoRecord);
        fullSpeakButton = (ImageView) rootView.findViewById(R.id.btn_full_speak);
        fullVoiceButton = (ImageView) rootView.findViewById(R.id.btn_local_voice);
        fullQualityButton = (ButtonM) rootView.findViewById(R.id.qualitychange_bt);
        videoScaleButton = (ButtonM) rootView.findViewById(R.id.videoScale);
        fullRecordTimeText = (TextView) rootView.findViewById(R.id.fullRecord_time);
        fullRecordLayout = (RelativeLayout) rootView.findViewById(R.id.fullRecord_layout);
        fullBackButton = (ImageView) rootView.findViewById(R.id.fullback_video);
        landscapeControl = (ControlView) rootView.findViewById(R.id.landscapeControl);
        fullTemperatureText = (TextView) rootView.findViewById(R.id.fullTemperature);
        fullHumidityText = (TextView) rootView.findViewById(R.id.fullHumidity);
        videoScaleButton.setVisibility(View.VISIBLE);
    }

    /**
     * Disabled whenever another screen is opened from here; getContentView and startLive enable it
     * again.
     */
    private void setSleepCardEnabled(boolean enabled) {
        sleepCard.setEnabled(enabled);
        sleepCard.setClickable(enabled);
        sleepCard.setFocusable(enabled);
    }

    /**
     * Highlights the moment card always and, outside elderly mode, the sleep and breath cards for
     * AI modes 0 and 3. With a fixed label and alwaysShow(false), the guide library shows these
     * pages only once.
     */
    private void showGuide() {
        if (isHidden()) {
            return;
        }
        GuidePage page = GuidePage.newInstance();
        CardView card = sleepCard;
        HighLight.Shape shape = HighLight.Shape.ROUND_RECTANGLE;
        GuidePage sleepPage = page.addHighLight(card, shape, 35, 0,
                new RelativeGuide(R.layout.babypro2_view_guide_sleep, 48));
        GuidePage breathPage = GuidePage.newInstance()
                .addHighLight(breathCard, shape, 35, 0, new RelativeGuide(R.layout.babypro2_view_guide_breath, 48));
        GuidePage momentPage = GuidePage.newInstance()
                .addHighLight(momentCard, shape, 35, 0, new RelativeGuide(R.layout.babypro2_view_guide_moment, 48));
        if (!activity.isFinishing()) {
            Builder builder = NewbieGuide.with(activity);
            builder.setLabel("BabyPro2DeviceGuide");
            builder.alwaysShow(false);
            if (!DisplayModeHelper.isElderlyMode()) {
                if (camera != null && (camera.getAiMode() == 0 || this.camera.getAiMode() == 3)) {
                    builder.addGuidePage(sleepPage);
                    builder.addGuidePage(breathPage);
                }
            }
            builder.addGuidePage(momentPage);
            builder.show();
        }
    }

    /**
     * Shows at most one fence dialog, because a non-null fenceDialog blocks another; it also
     * clears updateDialogPending.
     */
    private void showFenceDialog(String title, String content, String confirm, String cancel) {
        if (ActivityUtils.isActivityAlive(hostActivity) && fenceDialog == null) {
            (fenceDialog = FenceSettingDialogFragment.newInstance(title, content, confirm, cancel, this))
                    .setCancelable(false);
            fenceDialog.showDialog(getChildFragmentManager(), "noticeDialog");
            updateDialogPending = false;
        }
    }

    private void initDrawer() {
        // Drag offsets from the drawer go to onDrawerDrag, which keeps drawerClosed and the menu
        // icon in step.
        drawerLayout.setOnDragCallback(offset -> onDrawerDrag(offset));
    }

    /**
     * snapshotButton is toggled with setEnabled while the other buttons use setClickable.
     */
    private void setControlsClickable(boolean clickable) {
        sleepButton.setClickable(clickable);
        recordButton.setClickable(clickable);
        snapshotButton.setEnabled(clickable);
        speakButton.setClickable(clickable);
        voiceButton.setClickable(clickable);
        menuButton.setClickable(clickable);
        floatWindowButton.setClickable(clickable);
        qualityButton.setClickable(clickable);
        fullScreenButton.setClickable(clickable);
        fullSnapshotButton.setClickable(clickable);
        fullSpeakButton.setClickable(clickable);
        fullRecordButton.setClickable(clickable);
        fullVoiceButton.setClickable(clickable);
        fullFloatWindowButton.setClickable(clickable);
        fullQualityButton.setClickable(clickable);
    }

    private void initControlListeners() {
        landscapeControl.setOnControlListener(controlListener);
        controlMenuView.setOnControlListener(controlListener);
    }

    /**
     * Checks for this device's stored thumbnail and, if present, loads it as the monitor
     * background.
     */
    private void loadCover() {
        MyCamera cam = this.camera;
        if (cam != null) {
            FragmentActivity host = hostActivity;
            if (host != null) {
                String path = SimThumbnailUtils.getThumbnailFilePath(host, cam.getDeviceType(), this.camera.getDeviceId());
                SimThumbnailUtils.checkThumbnailFile(path, exists -> onThumbnailChecked(path, exists));
            }
        }
    }

    /**
     * Must run after rootView is inflated and before any method touching these fields; it ends by
     * handing the drawer and banner views to fmHelper.
     */
    private void initViews() {
        portraitTitleLayout = (RelativeLayout) rootView.findViewById(R.id.rl_portrait_title);
        bottomLayout = (RelativeLayout) rootView.findViewById(R.id.bottomLayout);
        portraitTopLayout = (RelativeLayout) rootView.findViewById(R.id.portraitTopLayout);
        pictureCard = (CardView) rootView.findViewById(R.id.rl_picture);
        momentCard = (CardView) rootView.findViewById(R.id.card_picture);
        settingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_setting);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        firmwareTipsImage = (ImageView) rootView.findViewById(R.id.update_firmware_tips);
        backButton = (ImageView) rootView.findViewById(R.id.iv_back);
        coverImage = (ImageView) rootView.findViewById(R.id.iv_cover);
        videoMonitor = (SVideoMonitor) rootView.findViewById(R.id.tv_monitor);
        fullScreenButton = (ImageView) rootView.findViewById(R.id.full_screen);
        floatWindowButton = (ImageView) rootView.findViewById(R.id.float_window);
        recordButton = (ImageView) rootView.findViewById(R.id.bt_videoRecord);
        recordTimeText = (TextView) rootView.findViewById(R.id.tv_record_time);
        speakButton = (ImageView) rootView.findViewById(R.id.bt_speak);
        voiceButton = (ImageView) rootView.findViewById(R.id.bt_voice);
        recordingLayout = (RelativeLayout) rootView.findViewById(R.id.rlayout_reconding);
        qualityButton = (ButtonM) rootView.findViewById(R.id.quality_change);
        snapshotButton = (ImageView) rootView.findViewById(R.id.bt_picture);
        monitorLayout = (ConstraintLayout) rootView.findViewById(R.id.monitor_top);
        noPictureImage = (ImageView) rootView.findViewById(R.id.iv_no_picture);
        noPictureLayout = (ConstraintLayout) rootView.findViewById(R.id.noPictureLayout);
        menuButton = (ImageView) rootView.findViewById(R.id.iv_light);
        monitorBackground = (ImageView) rootView.findViewById(R.id.iv_monitor_background);
        babyStateLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_baby_state);
        deviceStateImage = (ImageView) rootView.findViewById(R.id.iv_device_state);
        deviceStateText = (TextView) rootView.findViewById(R.id.tv_device_state);
        wakeUpText = (TextView) rootView.findViewById(R.id.tv_device_state01);
        sleepButton = (ImageView) rootView.findViewById(R.id.iv_sleep);
        sleepCard = (CardView) rootView.findViewById(R.id.card_sleep);
        breathCard = (CardView) rootView.findViewById(R.id.card_breathe_monitoring);
        fmCard = (CardView) rootView.findViewById(R.id.card_fm);
        sdCardIcon = (ImageView) rootView.findViewById(R.id.iv_sdcard);
        settingText = (TextView) rootView.findViewById(R.id.tv_setting);
        titleSpace = rootView.findViewById(R.id.view_space);
        controlLayout = (LinearLayout) rootView.findViewById(R.id.monitor_control);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.proLoadingLayout);
        loadingProgress = (CricleProgressBarTextView) rootView.findViewById(R.id.proLoadingView);
        drawerLayout = (VerticalDrawerControlLayout) rootView.findViewById(R.id.vertical_drawer_control_layout);
        controlMenuView = (ControlMenuView) rootView.findViewById(R.id.controlMenuView);
        menuResetButton = (AppCompatTextView) rootView.findViewById(R.id.btn_menu_reset);
        menuFenceButton = (AppCompatTextView) rootView.findViewById(R.id.btn_menu_fence);
        fullTitleText = (TextView) rootView.findViewById(R.id.tv_title_full);
        playbackText = (TextView) rootView.findViewById(R.id.tv_playback_setting);
        currentMusicText = (TextView) rootView.findViewById(R.id.tv_cur_music);
        musicCheckText = (TextView) rootView.findViewById(R.id.musicCheck);
        modeTitleText = (TextView) rootView.findViewById(R.id.modeTitleTv);
        modeDetailText = (MarqueeTextView) rootView.findViewById(R.id.modeDetailTv);
        modeIcon = (AppCompatImageView) rootView.findViewById(R.id.modeIcon);
        modeCard = (CardView) rootView.findViewById(R.id.card_mode);
        wifiOfflineText = (TextView) rootView.findViewById(R.id.tv_wifi_offline_size);
        wifiText = (TextView) rootView.findViewById(R.id.tv_wifi_size);
        temperatureText = (TextView) rootView.findViewById(R.id.unFullTemperature);
        humidityText = (TextView) rootView.findViewById(R.id.unFullHumidity);
        breathStateTips = (TextView) rootView.findViewById(R.id.breath_state_tips);
        breathStateCover = (ImageView) rootView.findViewById(R.id.breath_state_cover);
        breathCover = (ImageView) rootView.findViewById(R.id.breath_cover);
        heartRateText = (TextView) rootView.findViewById(R.id.tv_heart);
        heartChart = (BabyPro2HeartChart) rootView.findViewById(R.id.heart_chart);
        breathStateText = (TextView) rootView.findViewById(R.id.tv_breath_state);
        tutorialText = (TextView) rootView.findViewById(R.id.usingTutorial);
        connectStateText = (TextView) rootView.findViewById(R.id.deviceConnectState);
        fmButtonLayout = (RelativeLayout) rootView.findViewById(R.id.fl_fm_button);
        fmParlorCard = (CardView) rootView.findViewById(R.id.cardFmParlor);
        fmParlorLayout = (LinearLayout) rootView.findViewById(R.id.fmParlorLayout);
        fmParlorCheck = (AppCompatImageView) rootView.findViewById(R.id.fmParlorCheck);
        fmHelper.init(getActivity(), drawerLayout, fmButtonLayout, playMusicAction, pauseMusicAction);
    }

    /**
     * Without voice permission isMute is forced to true; the client's listening and the icon are
     * set from the mute argument.
     */
    private void setMute(boolean mute) {
        if (avClient != null) {
            if (hasVoicePermission()) {
                this.isMute = mute;
            } else {
                this.isMute = true;
            }
            avClient.setListening(0, !mute);
            updateVoiceIcon(mute);
        }
    }

    /**
     * True only with a client whose channel 0 and connection both report connected.
     */
    private boolean isConnected() {
        StreamClient client = this.avClient;
        return client != null && client.isChannelConnected(0) && this.avClient.isConnected();
    }

    /**
     * Empty settings clear all four flags. Example: a music value of 0 and a marvellous value of 2
     * give musicRestricted 0 and momentRestricted 1.
     */
    private void parsePermissions(String json) {
        boolean empty = TextUtils.isEmpty(json);
        if (!empty) {
            SetPermissionBean bean = new Gson().fromJson(json, SetPermissionBean.class);
            if (bean != null) {
                musicRestricted = bean.getMusic() != 0 ? 1 : 0;
                momentRestricted = bean.getMarvellous() != 0 ? 1 : 0;
                speakRestricted = bean.getAllowSpeak() != 0 ? 1 : 0;
                collectRestricted = bean.getCollect() != 0 ? 1 : 0;
            }
        } else {
            musicRestricted = 0;
            momentRestricted = 0;
            speakRestricted = 0;
            collectRestricted = 0;
        }
    }

    /**
     * Reads the per-device flag written by save2kReminded; a missing key reads as false.
     */
    private boolean is2kReminded() {
        String key = this.camera != null ? "BABY2_2K_" + this.camera.getDeviceId() : "BABY2_2K_";
        return SPUtils.getInstance("BABY2").getBoolean(key);
    }

    /**
     * small gives a fixed 103 dp card with 10 dp image margins. Otherwise a height of 0 with ratio
     * "h,16:9" lets ConstraintLayout derive the height from the width (360 dp wide gives 202.5
     * dp), with 25 dp margins.
     */
    private void setPictureCardSize(boolean small) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) pictureCard.getLayoutParams();
        ViewGroup.MarginLayoutParams imageParams = (ConstraintLayout.LayoutParams) noPictureImage.getLayoutParams();
        if (small) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ScreenUtils.dpToPx(activity, 103.0F);
            imageParams.topMargin = ScreenUtils.dpToPx(activity, 10.0F);
            imageParams.bottomMargin = ScreenUtils.dpToPx(activity, 10.0F);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = 0;
            layoutParams.dimensionRatio = "h,16:9";
            imageParams.topMargin = ScreenUtils.dpToPx(activity, 25.0F);
            imageParams.bottomMargin = ScreenUtils.dpToPx(activity, 25.0F);
        }
        pictureCard.setLayoutParams(layoutParams);
        noPictureImage.setLayoutParams(imageParams);
    }

    private boolean isVersionNotIgnored(String version) {
        SPUtils spUtils = SPUtils.getInstance("BABY2");
        StringBuilder builder = new StringBuilder().append("BABY2_VER_");
        return !TextUtils.equals(version,
                spUtils.getString(builder.append(camera == null ? "" : camera.getDeviceId()).toString()));
    }

    /**
     * Maps the device's RES string to a quality index and the frame size the monitor should
     * expect.
     */
    private void updateResolution(String resolution) {
        if (!TextUtils.isEmpty(resolution)) {
            int width;
            int height;
            switch (resolution) {
                case "360":
                    setResolutionIndex(2);
                    width = 640;
                    height = 360;
                    break;
                // "1080" sets index 1 and falls into default, so it and any unknown string both
                // use 1920x1080; an unknown string leaves the index unchanged. An empty string
                // only resets the index to 1.
                case "1080":
                    setResolutionIndex(1);
                default:
                    width = 1920;
                    height = 1080;
                    break;
                case "1440":
                    setResolutionIndex(0);
                    width = 2560;
                    height = 1440;
                    break;
            }
            videoMonitor.setVideoWidth(width);
            videoMonitor.setVideoHeight(height);
        } else {
            setResolutionIndex(1);
        }
    }

    /**
     * Hands the music module this device, client and address and starts its session before opening
     * the page; musicPageOpened keeps stopLive from releasing the client in the meantime. Needs a
     * non-null camera.
     */
    private void openMusicPage(Class<?> target) {
        setSleepCardEnabled(false);
        Bundle bundle = new Bundle();
        bundle.putInt("permissionStatus", permissionStatus);
        HappyMusicApp.Companion companion = HappyMusicApp.Companion;
        companion.connectDevice(java.util.Collections.singletonList(camera.getDeviceId()), camera.getDeviceId(), avClient, camera.getIpAddress(),
                camera.getDeviceType());
        companion.startSession((AppCompatActivity) activity, camera.getSerialNumber());
        ActivityNavigator.startActivity(hostActivity, target, bundle);
        musicPageOpened = true;
    }

    /**
     * Persists the choice in MMKV, relabels the button and lays out the background and video for
     * it. Scale 1 uses 10 dp side margins for the full-screen bars, any other value 48 dp. scale
     * must index scaleNames, which holds two names.
     */
    private void setVideoScale(int scale) {
        MMKV.defaultMMKV().encode("VideoScale", scale);
        videoScaleButton.setText(scaleNames[scale]);
        AspectRatioLayouter helper = AspectRatioLayouter.INSTANCE;
        helper.adjustLayout(activity, monitorBackground, R.id.monitor_top, scale);
        helper.adjustLayout(activity, videoMonitor, R.id.monitor_top, scale);
        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) fullBottomLayout.getLayoutParams();
        layoutParams.setMarginEnd(ScreenUtils.dpToPx(hostActivity, scale == 1 ? 10.0F : 48.0F));
        fullBottomLayout.setLayoutParams(layoutParams);
        ConstraintLayout.LayoutParams controlParams = (ConstraintLayout.LayoutParams) landscapeControl.getLayoutParams();
        controlParams.setMarginStart(ScreenUtils.dpToPx(hostActivity, scale == 1 ? 10.0F : 48.0F));
        landscapeControl.setLayoutParams(controlParams);
    }

    /**
     * Marquee scrolling needs a single line and a selected, focusable view.
     */
    private void startMarquee(TextView view) {
        if (view != null) {
            view.setMaxLines(9);
            view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            view.setSingleLine(true);
            view.setSelected(true);
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
        }
    }

    private void toggleMute() {
        setMute(!isMute);
    }

    /**
     * Three icon levels: below 30, 30 to 59, and 60 or more.
     */
    private void updateWifiIcon(int signal) {
        if (signal < 30) {
            wifiText.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources()
                    .getDrawableForDensity(R.drawable.ic_wifi_state01, 0, null), null, null, null);
        } else if (signal < 60) {
            wifiText.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources()
                    .getDrawableForDensity(R.drawable.ic_wifi_state02, 0, null), null, null, null);
        } else {
            wifiText.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources()
                    .getDrawableForDensity(R.drawable.ic_wifi_state03, 0, null), null, null, null);
        }
    }

    /**
     * Example: "45%" becomes 45, which gives the middle icon and no weak-signal timer. A value
     * that is still not a number after removing the percent sign throws NumberFormatException,
     * caught around handleBasisInfo in message 9.
     */
    private void updateWifiSignal(String signal) {
        if (isFullScreen) {
            wifiText.setVisibility(View.INVISIBLE);
        } else {
            wifiText.setVisibility(View.VISIBLE);
        }
        String value = signal.replace("%", "");
        checkWifiWeak(Integer.parseInt(value));
        updateWifiIcon(Integer.parseInt(value));
    }

    // collects moment images and plays them as a slideshow once the last one arrived
    private void addMomentImage(String path, boolean last) {
        momentImagePaths.add(path);
        if (!last) {
            return;
        }
        noPictureLayout.setVisibility(View.GONE);
        // Each image stays 8 seconds with 1.5 second cross-fades and loops; onPause and
        // onHiddenChanged stop it.
        momentAnimation = new AnimationDrawable();
        try {
            for (String imagePath : momentImagePaths) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                BitmapDrawable drawable = new BitmapDrawable(null, bitmap);
                momentAnimation.addFrame(drawable, 8000);
                momentAnimation.setOneShot(false);
                momentAnimation.setEnterFadeDuration(1500);
                momentAnimation.setExitFadeDuration(1500);
                coverImage.setImageDrawable(momentAnimation);
                momentAnimation.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cancel button, labelled "not remind", also stores the per-device flag; both buttons then
     * switch to 1440. In full screen the dialog is immersive.
     */
    private void show2kDialog() {
        if (hostActivity == null) {
            return;
        }
        String content = getResources().getString(R.string.baby_2k_content);
        String notRemind = getResources().getString(R.string.baby_2k_not_reminder);
        String confirm = getResources().getString(R.string.confirm);
        int appColor = getResources().getColor(R.color.app_color, null);
        CommonDialog dialog = CommonDialog.getOrCreate(hostActivity);
        // In landscape the dialog takes half the screen width.
        dialog.setContentWithGravity(content, hostActivity.getResources().getColor(R.color.black, null), Gravity.START);
        dialog.setCancelTextAndColor(notRemind, hostActivity.getResources().getColor(R.color.basis_gray, null));
        dialog.setConfirmTextAndColor(confirm, appColor);
        if (isFullScreen) {
            dialog.setDialogWidth((int) (ScreenUtils.getScreenWidth(hostActivity) * 0.5));
            dialog.setImmersive(true);
        }
        dialog.setDialogGravity(Gravity.CENTER);
        dialog.setListener(new ConfirmDialogListener() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                save2kReminded();
                switchResolution("1440", 0, R.string.live_view_switching_to_fhd_please_wait);
            }

            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                switchResolution("1440", 0, R.string.live_view_switching_to_fhd_please_wait);
            }
        }).show();
    }

    /**
     * Reached when a 90-target loading run hits 90 ticks. Stops the timer, locks the controls and
     * shows a message whose underlined part opens the connection check popup.
     */
    private void showSlowConnection() {
        cancelLoadingTimer();
        setControlsClickable(false);
        connectStateText.setVisibility(View.VISIBLE);
        SpanUtils.with(connectStateText).append(getResources().getString(R.string.device_connect_slow))
                .setForegroundColor(getResources().getColor(R.color.white, null))
                .append(getResources().getString(R.string.check_connect)).setUnderline()
                .setForegroundColor(getResources().getColor(R.color.growth_tips_color, null))
                .setClickSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                new com.lxj.xpopup.XPopup.Builder(activity).asCustom(new com.bridarex.device.widget.popupwindow.BabyCheckConnectPopupView(activity, 9, camera.getDeviceId())).show();
            }
        }).create();
    }

    /**
     * Shows at most one firmware dialog, because a non-null firmwareDialog blocks another; type 9
     * is passed as the device type.
     */
    private void showFirmwareDialog(String version, String content, int type, String url) {
        FragmentActivity host = hostActivity;
        if (host == null) {
            return;
        }
        if (ActivityUtils.isActivityAlive(host) && firmwareDialog == null) {
            (firmwareDialog = FirmwareUpdateDialog.newInstance(version, content, type, url, 9, this))
                    .setCancelable(false);
            firmwareDialog.showDialog(getChildFragmentManager(), "firmwareDialog");
        }
    }

    /**
     * Play action from the banner: refused for music-restricted users or while asleep; otherwise
     * it opens the play screen when connected.
     */
    private Unit playMusic() {
        if (musicRestricted == 1) {
            ToastUtil.showCenter(hostActivity, getResources().getString(R.string.share_accout_no_permission));
            return Unit.INSTANCE;
        }
        if (!checkNotSleeping()) {
            return Unit.INSTANCE;
        }
        if (isConnected()) {
            openMusicPage(HappyMusicPlayActivity.class);
        } else {
            ToastUtil.showDefault(hostActivity, getString(R.string.camera_connet));
        }
        return Unit.INSTANCE;
    }

    /**
     * hideLoading runs first because showLoading returns early while a run is active; the new run
     * uses the 90 target.
     */
    private void showReconnecting() {
        hideLoading();
        cancelDialog();
        showLoading(90.0F);
    }

    /**
     * Builds the pause command from the current album: album "Music" uses the lullaby command with
     * the track, any other album the FM command with the album and play id.
     */
    private Unit pauseMusic() {
        Baby2BasisInfoBean bean = BabyPro2Application.getBasisInfo();
        if (bean == null) {
            requestDeviceInfo();
            return Unit.INSTANCE;
        }
        if (musicRestricted == 1) {
            ToastUtil.showCenter(hostActivity, getResources().getString(R.string.share_accout_no_permission));
            return Unit.INSTANCE;
        }
        if (isConnected()) {
            String album = bean.getCUR_ALBUM();
            String playId = bean.getCUR_PLAYID();
            String music = bean.getCUR_MUSIC();
            sendCommand("Music".equals(album) ? "SET_LULLABY_PLAY,pause," + music
                    : "SET_FM_PLAY," + album + "," + playId + ",pause");
        } else {
            ToastUtil.showDefault(hostActivity, getString(R.string.camera_connet));
        }
        return Unit.INSTANCE;
    }

    /**
     * Slides the bars in or out for the active layout; the direction pad comes back only for full
     * rights or control permission "0".
     */
    private void toggleControls() {
        if (!isFullScreen) {
            if (bottomLayout.getVisibility() == View.VISIBLE) {
                SlideAnimUtils.hide(bottomLayout, 2);
                SlideAnimUtils.hide(portraitTopLayout, 1);
            } else {
                SlideAnimUtils.show(bottomLayout, 2);
                SlideAnimUtils.show(portraitTopLayout, 1);
            }
            return;
        }
        if (fullTitleLayout.getVisibility() == View.VISIBLE) {
            SlideAnimUtils.hide(fullTitleLayout, 1);
            SlideAnimUtils.hide(fullBottomLayout, 4);
            SlideAnimUtils.hide(landscapeControl, 2);
        } else {
            SlideAnimUtils.show(fullTitleLayout, 1);
            SlideAnimUtils.show(fullBottomLayout, 4);
            if (permissionStatus != 0) {
                if (camera == null || !"0".equals(camera.getControlPermission())) {
                    return;
                }
            }
            SlideAnimUtils.show(landscapeControl, 2);
        }
    }

    /**
     * Also publishes the mode through VoiceState: 6 when muted, 5 otherwise.
     */
    private void updateVoiceIcon(boolean mute) {
        if (isFullScreen) {
            fullVoiceButton.setImageResource(mute ? R.drawable.live_view_iv_voice_disable
                    : R.drawable.live_view_iv_voice_enable);
        } else {
            voiceButton.setImageResource(mute ? R.drawable.simcam_window_voice_nonpress
                    : R.drawable.simcam_window_voice_press);
        }
        VoiceState.mode = mute ? 6 : 5;
    }

    /**
     * Shows the offline page and stops any recording; the highlighted part of the message toggles
     * a help popup.
     */
    private void showOffline() {
        cancelDialog();
        wifiOfflineText.setVisibility(View.GONE);
        monitorLayout.setVisibility(View.INVISIBLE);
        wakeUpText.setVisibility(View.GONE);
        babyStateLayout.setVisibility(View.VISIBLE);
        deviceStateImage.setImageResource(R.drawable.device_offline);
        deviceStateImage.setEnabled(false);
        if (hostActivity != null) {
            SpanUtils.with(deviceStateText).append(hostActivity.getResources().getString(R.string.baby_device_offline_1))
                    .setForegroundColor(hostActivity.getResources().getColor(R.color.white, null)).append(" ")
                    .append(hostActivity.getResources().getString(R.string.baby_device_offline_2))
                    .setForegroundColor(hostActivity.getResources().getColor(R.color.app_color, null))
                    .setClickSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if (offlinePopup != null && offlinePopup.isShow()) {
                        offlinePopup.dismiss();
                    } else {
                        offlinePopup = com.bridarex.device.widget.popupwindow.MusicListPopup.show(hostActivity);
                    }
                }
            }).create();
        }
        if (isRecording) {
            toggleRecord();
        }
    }

    /**
     * A denied request does nothing; a grant runs the action recorded in pendingAction.
     */
    private void onStoragePermission(boolean granted) {
        if (!granted) {
            return;
        }
        if ("picture".equals(pendingAction)) {
            takeSnapshot();
        } else if ("videoRecord".equals(pendingAction)) {
            toggleRecord();
        }
    }

    /**
     * drawerClosed is updated before the host check, so it changes even when nothing is drawn. The
     * bar gets a plain white background while open and its rounded drawable when closed; open and
     * close run only on a real state change.
     */
    private void setDrawerOpen(boolean open) {
        boolean closed = drawerClosed = !open;
        if (hostActivity == null) {
            return;
        }
        if (closed) {
            if (drawerLayout.isOpen()) {
                controlLayout.setBackground(hostActivity.getResources()
                        .getDrawableForDensity(R.drawable.shape_ractangle_bottom_witer_rad15, 0, null));
                drawerLayout.close();
            }
        } else if (!drawerLayout.isOpen()) {
            controlLayout.setBackgroundColor(hostActivity.getResources().getColor(R.color.white, null));
            drawerLayout.open();
        }
    }

    /**
     * Offered when FENCE_ACTIVITY is "0". Confirming opens the fence screen with the current AI
     * mode, except for mode "3", which shows a toast; without basis info it requests the info
     * instead.
     */
    private void showFenceTips() {
        Context context = hostActivity;
        if (context == null) {
            return;
        }
        String content = context.getResources().getString(R.string.fence_dialog_tips01);
        String cancel = hostActivity.getResources().getString(R.string.Cancel);
        String confirm = hostActivity.getResources().getString(R.string.fence_dialog_tips_set);
        CommonDialog.getOrCreate(hostActivity).setContentAndColor(content, hostActivity.getResources().getColor(R.color.basis_black, null))
                .setCancelTextAndColor(cancel, hostActivity.getResources().getColor(R.color.basis_gray, null))
                .setConfirmTextAndColor(confirm, hostActivity.getResources().getColor(R.color.app_color, null))
                .setPersistent(true).setListener(new ConfirmDialogListener() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(Dialog dialog) {
                if (drawerLayout != null) {
                    setDrawerOpen(false);
                }
                dialog.dismiss();
                if (BabyPro2Application.getBasisInfo() == null) {
                    requestDeviceInfo();
                    return;
                }
                if (TextUtils.equals(BabyPro2Application.getBasisInfo().getCurAIMode(), "3")) {
                    ToastUtil.showCenter(hostActivity,
                            "\u8be5\u6a21\u5f0f\u4e0b\u65e0\u6cd5\u8bbe\u7f6e\u865a\u62df\u56f4\u680f ");
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("mode", BabyPro2Application.getBasisInfo().getCurAIMode());
                    ActivityNavigator.startActivity(hostActivity, BabyPro2FenceActivity.class, bundle);
                }
            }
        }).show();
    }

    /**
     * Confirms before sending SET_SLEEP_MODE with 1 to sleep or 0 to wake, then asks for fresh
     * info so the sleep state updates, and mutes.
     */
    private void showSleepDialog(boolean sleep) {
        Context context = hostActivity;
        if (context == null) {
            return;
        }
        String content = context.getResources().getString(sleep ? R.string.camera_turn_off : R.string.camera_turn_on);
        String cancel = getResources().getString(R.string.Cancel);
        String confirm = getResources().getString(R.string.confirm);
        CommonDialog.getOrCreate(hostActivity).setContentAndColor(content, getResources().getColor(R.color.basis_black, null))
                .setCancelTextAndColor(cancel, getResources().getColor(R.color.basis_gray, null))
                .setConfirmTextAndColor(confirm, getResources().getColor(R.color.app_color, null))
                .setListener(new ConfirmDialogListener() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                if (sleep) {
                    sendCommand("SET_SLEEP_MODE,1");
                } else {
                    sendCommand("SET_SLEEP_MODE,0");
                }
                requestDeviceInfo();
                setMute(true);
            }
        }).show();
    }

    /**
     * A denied request leaves speakPermissionRequesting as it is; a grant clears it and toggles
     * talking.
     */
    public final void onMicPermission(boolean granted) {
        if (!granted) {
            return;
        }
        speakPermissionRequesting = false;
        toggleSpeak();
    }

    /**
     * Full teardown used by onDestroy on a background thread: monitor and watchdog first, then
     * recording, listener, talk, stream, channels, connection and finally the client itself.
     */
    public final void releaseAll() {
        SVideoMonitor monitor = videoMonitor;
        if (monitor != null) {
            monitor.stopShow();
            stopWatchdog();
        }
        if (avClient != null) {
            stopVideo();
            avClient.removeListener(avDataListener);
            avClient.stopSpeaking(0);
            avClient.stopAvStream(0);
            avClient.stopAllChannels();
            avClient.disconnect();
            avClient.release();
        }
    }

    /**
     * When visible, ends a recording and stops live with reconnect set, so onResume reconnects.
     */
    @Override
    public void onAppBackground() {
        super.onAppBackground();
        if (isHidden()) {
            return;
        }
        if (isRecording) {
            toggleRecord();
        }
        stopLive(true);
    }

    /**
     * Same client shutdown as releaseAll with stopVideo last; it runs on the thread started by
     * stopLive.
     */
    public final void releaseSession() {
        avClient.removeListener(avDataListener);
        avClient.stopSpeaking(0);
        avClient.stopAvStream(0);
        avClient.stopAllChannels();
        avClient.disconnect();
        avClient.release();
        stopVideo();
    }

    /**
     * Posts message 4 for the saved toast and tells the media database about the new image.
     */
    public final void onSnapshotSaved(String path, String name, Uri uri) {
        Message message = handler.obtainMessage();
        message.what = 4;
        handler.sendMessage(message);
        MediaFileDBUtils.notifyImageChanged(path);
    }

    /**
     * Watchdog recovery: tear everything down, stop recording, show the auto-reload overlay and
     * restart the session three seconds later.
     */
    public final void reconnectLive() {
        stopWatchdog();
        stopLive(false);
        if (isRecording) {
            toggleRecord();
        }
        autoReloadLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        handler.postDelayed(() -> restartSession(), 3000L);
    }

    @Override
    public void onScreenOn() {}

    /**
     * Used at first view creation and on resume after a background or screen-off stop.
     */
    public final void connect() {
        MyCamera cam = this.camera;
        if (cam == null) {
            return;
        }
        // Online status 1 starts the session and 0 shows the offline page. Other values do
        // nothing.
        // MyCamera keeps the online state in videoWidth; its onlineStatus holds the device type.
        if (cam.getVideoWidth() == 1) {
            startSession();
        } else if (this.camera.getVideoWidth() == 0) {
            showOffline();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without an intent or extras are ignored, even successful ones.
        if (data == null) {
            return;
        }
        Bundle extras = data.getExtras();
        if (extras == null) {
            return;
        }
        // Request 1 is the settings screen opened by openSettings.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode != 1) {
                // Request 2 brings back the talk state and reapplies the resolution from basis
                // info.
                if (requestCode == 2) {
                    isSpeaking = extras.getBoolean("isSpeaking");
                    if (BabyPro2Application.getBasisInfo() == null) {
                        return;
                    }
                    updateResolution(BabyPro2Application.getBasisInfo().getRES());
                }
            } else {
                // Back from settings: show loading, apply a new name, and when H.265 was set while
                // connected and visible, restart the video three seconds later; live view restarts
                // in any case.
                showLoading(100.0F);
                String deviceName = extras.getString("deviceName");
                boolean setH265 = extras.getBoolean("isSetH265");
                if (!TextUtils.isEmpty(deviceName)) {
                    titleText.setText(deviceName);
                    titleText.setSingleLine(true);
                    titleText.setSelected(true);
                    fullTitleText.setText(deviceName);
                    if (camera != null) {
                        camera.setDeviceName(deviceName);
                    }
                }
                if (setH265 && isConnected() && !isHidden()) {
                    handler.postDelayed(() -> restartVideo(), 3000L);
                }
                startLive();
                videoMonitor.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the mode card. The title is a fixed prefix plus the mode name, and for modes 0, 1 and
     * 3 the detail lists each enabled feature followed by a separator. Other modes get icon 0 and
     * no name.
     */
    public final void updateModeInfo(Baby2BasisInfoBean bean) {
        int mode = Integer.parseInt(bean.getCurAIMode());
        StringBuilder title = new StringBuilder();
        title.append(getString(R.string.babypro2_setting_ai));
        title.append("\u00b7");
        StringBuilder detail = new StringBuilder();
        int iconRes;
        if (mode == 0) {
            iconRes = R.drawable.baby2_ic_sleep_mode;
            title.append("\u7761\u7720");
            if (TextUtils.equals("1", bean.getAPPEASE())) {
                detail.append("\u54ed\u58f0\u3001");
            }
            if (TextUtils.equals("1", bean.getSLEEP_TRACKING())) {
                detail.append("\u7761\u7720\u3001");
            }
            if (TextUtils.equals("1", bean.getFENCE())) {
                detail.append("\u56f4\u680f\u3001");
            }
        } else if (mode == 1) {
            iconRes = R.drawable.baby2_ic_parlor_mode;
            title.append("\u5ba2\u5385");
            if (TextUtils.equals("1", bean.getAPPEASE())) {
                detail.append("\u54ed\u58f0\u3001");
            }
            if (TextUtils.equals("1", bean.getFENCE())) {
                detail.append("\u56f4\u680f\u3001");
            }
            if (TextUtils.equals("1", bean.getBabyAppearNotify())) {
                detail.append("\u6d3b\u52a8\u63d0\u9192\u3001");
            }
        } else if (mode == 3) {
            iconRes = R.drawable.baby2_ic_alone_mode;
            title.append("\u5206\u623f");
            if (TextUtils.equals("1", bean.getAPPEASE())) {
                detail.append("\u54ed\u58f0\u3001");
            }
            if (TextUtils.equals("1", bean.getSLEEP_TRACKING())) {
                detail.append("\u7761\u7720\u3001");
            }
        } else {
            iconRes = 0;
        }
        // Only the last separator is removed, leaving separators between items.
        if (detail.toString().contains("\u3001")) {
            detail.deleteCharAt(detail.lastIndexOf("\u3001"));
        }
        modeIcon.setImageResource(iconRes);
        modeTitleText.setText(title);
        // The detail text is reset only when it changed, so an unchanged marquee keeps scrolling.
        if (!TextUtils.equals(detail.toString(), modeDetailText.getText().toString())) {
            modeDetailText.setText(detail);
            startMarquee(modeDetailText);
        }
    }

    /**
     * The host must implement OnConnectionListener, or the cast throws ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        connectionListener = (OnConnectionListener) context;
    }

    /**
     * Fence dialog accepted: opens the fence screen with the current AI mode.
     */
    @Override
    public void onSetFence(DialogFragment dialog) {
        dialog.dismissAllowingStateLoss();
        Bundle bundle = new Bundle();
        bundle.putString("mode", BabyPro2Application.getBasisInfo().getCurAIMode());
        ActivityNavigator.startActivity(hostActivity, BabyPro2FenceActivity.class, bundle);
    }

    /**
     * Resets the music module and releases the client off the UI thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        HappyMusicApp.Companion.reset();
        new Thread(() -> releaseAll()).start();
    }

    /**
     * which 0 opens the firmware update screen; which 1 reloads the release notes when the device
     * flagged firmware and the user has full rights.
     */
    @Override
    public void onResult(DialogFragment dialog, int which) {
        dialog.dismiss();
        if (which == 0) {
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", camera == null ? "" : camera.getDeviceId());
            bundle.putString("BEAT", "");
            ActivityNavigator.startActivity(hostActivity, BabyPro2FirmwareUpdateNewActivity.class, bundle);
        } else if (which == 1 && !TextUtils.isEmpty(firmwareFlag) && !TextUtils.isEmpty(deviceFirmwareVersion)
                && "1".equals(firmwareFlag) && permissionStatus == 0) {
            loadUpdateContent(deviceFirmwareVersion);
        }
    }

    /**
     * Dismisses the shared resolution menus and dialogs, stops the record and refresh timers,
     * clears the shared basis info, posts a sticky VibrateFlag, stops screen listening and the
     * Wi-Fi countdown, and unregisters from EventBus before the base teardown.
     */
    @Override
    public void onDestroyView() {
        FragmentActivity host = hostActivity;
        if (host != null) {
            ResolutionDialog.getInstance(host).dismiss();
            ResolutionPopupHelper.getInstance(hostActivity).dismiss();
        }
        DialogFragment notice = this.updateDialog;
        if (notice != null) {
            notice.dismissAllowingStateLoss();
        }
        DialogFragment firmware = firmwareDialog;
        if (firmware != null) {
            firmware.dismissAllowingStateLoss();
        }
        cancelDialog();
        handler.removeMessages(91);
        cancelRefreshTimer();
        BabyPro2Application.setBasisInfo(null);
        EventBus.getDefault().postSticky(new VibrateFlag(true));
        ConfirmDialog listener = this.screenListener;
        if (listener != null) {
            listener.unregister();
        }
        weakWifiTimer.cancel();
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hidden: stop video and watchdog, stop the stream and report through a sticky camera
        // event whether it was connected, end talking and recording, save a thumbnail if video was
        // shown, and clear all handler messages and the slideshow.
        if (hidden) {
            autoReloadLayout.setVisibility(View.GONE);
            momentImagePaths.clear();
            SVideoMonitor monitor = videoMonitor;
            if (monitor != null) {
                monitor.stopShow();
                stopWatchdog();
            }
            if (drawerLayout != null) {
                setDrawerOpen(false);
            }
            hideLoading();
            StreamClient client = this.avClient;
            if (client != null) {
                client.removeListener(avDataListener);
                this.avClient.stopAvStream(0);
                if (isConnected()) {
                    EventBus.getDefault().postSticky(new KeyValueMarked("camera", camera, true));
                } else {
                    EventBus.getDefault().postSticky(new KeyValueMarked("camera", camera, false));
                }
                if (isSpeaking) {
                    updateSpeakIcon(false);
                    this.avClient.stopSpeaking(0);
                    isSpeaking = false;
                }
                if (isRecording) {
                    toggleRecord();
                }
                if (videoRendered) {
                    thumbnailSaved = true;
                    new Thread(() -> saveThumbnail()).start();
                }
            }
            setControlsClickable(false);
            FragmentActivity host = hostActivity;
            if (host != null) {
                AspectRatioUtils.setAspectHeight(host, monitorBackground);
            }
            handler.removeCallbacksAndMessages(null);
            AnimationDrawable animation = momentAnimation;
            if (animation != null) {
                animation.stop();
                momentAnimation = null;
            }
        } else {
            // Shown: refill camera and client from the application, reload info and moments, check
            // watch time, then checkPrivacy starts live view.
            if (camera == null) {
                camera = BabyPro2Application.getCamera();
            }
            if (this.avClient == null) {
                this.avClient = BabyPro2Application.getAvClient();
            }
            initDeviceInfo();
            showLoading(100.0F);
            loadMoments();
            thumbnailSaved = false;
            sessionStarted = true;
            WatchTimeUtils.INSTANCE.checkWatchTime(permissionSettings, outOfTime -> {
                if (outOfTime) {
                    exit();
                }
                return Unit.INSTANCE;
            });
            checkPrivacy();
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Sends CHANGE_RESOLUTION with the height label, updates the index and restarts the monitor on
     * the same client.
     */
    public final void switchResolution(String resolution, int index, int tipRes) {
        sendCommand("CHANGE_RESOLUTION," + resolution);
        setResolutionIndex(index);
        videoMonitor.startShow(avClient, 0);
        Context context = hostActivity;
        if (context != null) {
            ToastUtil.showDefault(context, context.getResources().getString(tipRes));
        }
    }

    @Override
    public void onUserPresent() {}

    /**
     * Stores false under the same preference key that message 273 reads.
     */
    @Override
    public void onNoMoreRemind(DialogFragment dialog) {
        dialog.dismissAllowingStateLoss();
        fenceReminderEnabled = false;
        SpUtils.putBoolean(hostActivity, "BABY2", Boolean.FALSE);
    }

    /**
     * When visible, stops live with reconnect set, like going to the background.
     */
    @Override
    public void onScreenOff() {
        if (isHidden()) {
            return;
        }
        stopLive(true);
    }

    /**
     * Removing all handler callbacks also stops message 91 and delayed posts such as
     * checkPrivacy's start.
     */
    @Override
    public void onPause() {
        super.onPause();
        WatchTimeUtils.INSTANCE.stopTimer();
        videoMonitor.stopShow();
        autoReloadLayout.setVisibility(View.GONE);
        stopWatchdog();
        if (avClient != null) {
            if (isSpeaking) {
                updateSpeakIcon(false);
                avClient.stopSpeaking(0);
                isSpeaking = false;
            }
            avClient.removeListener(avDataListener);
        }
        handler.removeCallbacksAndMessages(null);
        AnimationDrawable animation = momentAnimation;
        if (animation != null) {
            animation.stop();
            momentAnimation = null;
        }
        // A thumbnail is saved only when video was shown in portrait, the device is awake,
        // settings are not open and none was saved on hide.
        if (!thumbnailSaved && !isSleeping && !isFullScreen && videoRendered && !inSettings) {
            new Thread(() -> saveThumbnail()).start();
        }
    }

    /**
     * Offset 0 means fully closed; any other offset counts as open and switches the menu icon and
     * bar background.
     */
    public final void onDrawerDrag(float offset) {
        if (isFullScreen) {
            return;
        }
        if (hostActivity == null) {
            return;
        }
        if (offset == 0.0F) {
            drawerClosed = true;
            menuButton.setImageResource(R.drawable.babypro_menu_unselect);
            controlLayout.setBackground(hostActivity.getResources()
                    .getDrawableForDensity(R.drawable.shape_ractangle_bottom_witer_rad15, 0, null));
        } else {
            drawerClosed = false;
            menuButton.setImageResource(R.drawable.babypro_menu_select);
            controlLayout.setBackgroundColor(hostActivity.getResources().getColor(R.color.white, null));
        }
    }

    /**
     * Dispatches on view id. Most branches share the same gates: checkNotSleeping, isConnected,
     * permissionStatus or a restriction flag, and videoWidth 0 as offline.
     */
    @Override
    public void onClick(View view) {
        if (hostActivity == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.full_screen) {
            if (drawerLayout != null) {
                menuButton.setImageResource(R.drawable.babypro_menu_unselect);
                isFullScreen = true;
                setDrawerOpen(false);
            }
            enterFullScreen();
            videoMonitor.setVisibility(View.VISIBLE);
        } else if (id == R.id.float_window || id == R.id.full_float_window) {
            // Without overlay permission a dialog explains it and opens the system overlay
            // settings through overlayPermissionLauncher, whose result registers the float
            // receiver.
            if (!Settings.canDrawOverlays(activity)) {
                CommonDialog.getOrCreate(activity)
                        .setTitleAndColor(getResources().getString(R.string.float_window_permission),
                                getResources().getColor(R.color.basis_black, null))
                        .setContentAndColor(getResources().getString(R.string.float_window_permission_tips),
                                getResources().getColor(R.color.basis_black, null))
                        .setCancelText(getString(R.string.Cancel))
                        .setConfirmTextAndColor(getString(R.string.dialog_permission_confirm),
                                getResources().getColor(R.color.growth_tips_color, null))
                        .setListener(new ConfirmDialogListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        overlayPermissionLauncher.launch(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"));
                    }
                }).show();
            } else {
                openFloatWindowIfAllowed();
            }
        } else if (id == R.id.quality_change) {
            if (!isConnected()) {
                return;
            }
            if (isRecording) {
                Context context = hostActivity;
                ToastUtil.showDefault(context, context.getResources().getString(R.string.live_view_record_resolution_block));
                return;
            }
            if (activity != null && activity.isFinishing()) {
                return;
            }
            if (ResolutionPopupHelper.getInstance(hostActivity).isShowing()) {
                ResolutionPopupHelper.getInstance(hostActivity).dismiss();
            } else {
                ResolutionPopupHelper.getInstance(hostActivity).show("9", portraitTitleLayout, monitorLayout, resolutionIndex,
                        true, index -> changeResolution(index)).hideDelayed(200L);
            }
        } else if (id == R.id.bt_videoRecord || id == R.id.btn_full_videoRecord) {
            if (checkNotSleeping()) {
                pendingAction = "videoRecord";
                PermissionHelper.requestStorage(hostActivity, granted -> onStoragePermission(granted));
            }
        } else if (id == R.id.bt_picture || id == R.id.btn_full_snapshot) {
            if (checkNotSleeping()) {
                pendingAction = "picture";
                if (snapshotBlocked) {
                    handler.postDelayed(() -> requestSnapshotPermission(), 1000L);
                } else {
                    PermissionHelper.requestStorage(hostActivity, granted -> onStoragePermission(granted));
                }
            }
        } else if (id == R.id.musicCheck || id == R.id.fmParlorLayout) {
            // Music appeasing toggle. Restricted users instead open the play screen if music is
            // allowed. Full-rights users turn it off when both flags are "1", or else turn on cry
            // appeasing with the stored CRY_APPEASE value (or "0") and then music appeasing.
            String defaultAppease = "0";
            if (camera == null || camera.getVideoWidth() == 0) {
                ToastUtil.showCenter(hostActivity, getString(R.string.baby_offline));
                return;
            }
            if (permissionStatus != 0) {
                if (musicRestricted == 1) {
                    ToastUtil.showCenter(hostActivity, getResources().getString(R.string.share_accout_no_permission));
                    return;
                }
                openMusicPage(HappyMusicPlayActivity.class);
                return;
            }
            if (checkNotSleeping()) {
                Baby2BasisInfoBean bean = BabyPro2Application.getBasisInfo();
                if (bean == null) {
                    return;
                }
                if (TextUtils.equals(bean.getAPPEASE(), "1") && TextUtils.equals(bean.getMUSIC_APPEASING(), "1")) {
                    sendCommand("MUSIC_APPEASING,0");
                } else {
                    sendCommand("BABY_CRY_APPEASE,1,"
                            + (!TextUtils.isEmpty(bean.getCRY_APPEASE()) ? bean.getCRY_APPEASE() : defaultAppease));
                    sendCommand("MUSIC_APPEASING,1");
                }
            }
        } else if (id == R.id.bt_speak) {
            if (speakRestricted != 0) {
                ToastUtil.showCenter(hostActivity, getString(R.string.account_authorization));
                return;
            }
            if (checkNotSleeping()) {
                PermissionHelper.requestMicrophone(hostActivity, granted -> onMicPermission(granted));
            }
        } else if (id == R.id.bt_voice) {
            if (!isConnected()) {
                return;
            }
            if (!hasVoicePermission()) {
                ToastUtil.showCenter(hostActivity, getString(R.string.account_authorization));
                return;
            }
            if (checkNotSleeping()) {
                toggleMute();
            }
        } else if (id == R.id.iv_light) {
            // Restricted users need control permission "0" to use the drawer. It opens only with
            // the device online and basis info present, and it toggles with drawerClosed.
            if (permissionStatus != 0) {
                if (camera != null && !"0".equals(camera.getControlPermission())) {
                    ToastUtil.showCenter(hostActivity, getString(R.string.account_authorization));
                    return;
                }
            }
            if (camera == null || camera.getVideoWidth() == 0) {
                ToastUtil.showCenter(hostActivity, getString(R.string.baby_offline));
                return;
            }
            if (BabyPro2Application.getBasisInfo() == null) {
                requestDeviceInfo();
                return;
            }
            setDrawerOpen(drawerClosed);
        } else if (id == R.id.iv_back) {
            exit();
        } else if (id == R.id.iv_sleep) {
            if (isConnected()) {
                showSleepDialog(true);
            }
        } else if (id == R.id.tv_device_state01) {
            // The wake request flag is set even when not connected; handleBasisInfo clears it once
            // the device reports awake.
            wakeUpRequested = true;
            if (isConnected()) {
                showSleepDialog(false);
            }
        } else if (id == R.id.fullback_video) {
            exitFullScreen();
        } else if (id == R.id.btn_local_voice) {
            if (!hasVoicePermission()) {
                ToastUtil.showCenter(hostActivity, getString(R.string.account_authorization));
                return;
            }
            toggleMute();
        } else if (id == R.id.btn_full_speak) {
            if (speakRestricted != 0) {
                ToastUtil.showCenter(hostActivity, getString(R.string.account_authorization));
                return;
            }
            if (checkNotSleeping()) {
                PermissionHelper.requestMicrophone(hostActivity, granted -> onMicPermission(granted));
            }
        } else if (id == R.id.qualitychange_bt) {
            if (isRecording) {
                Context context = hostActivity;
                ToastUtil.showDefault(context, context.getResources().getString(R.string.live_view_record_resolution_block));
                return;
            }
            if (activity != null && activity.isFinishing()) {
                return;
            }
            if (ResolutionDialog.getInstance(hostActivity).isShowing()) {
                ResolutionDialog.getInstance(hostActivity).dismiss();
            } else if (!activity.isFinishing() && !activity.isDestroyed()) {
                ResolutionDialog.getInstance(hostActivity).setConfig(resolutionIndex, "9")
                        .setListener(index -> changeResolution(index)).showResolutionMenu();
            }
        } else if (id == R.id.card_sleep) {
            // isFastClickSlow ignores rapid repeat taps on the sleep card; the music cards below
            // use the sleep card as the key too.
            if (com.bridarex.baselib.util.ClickUtils.isFastClickSlow(sleepCard, true)) {
                return;
            }
            if (this.camera != null) {
                setSleepCardEnabled(false);
                Bundle bundle = new Bundle();
                bundle.putString("deviceId", this.camera.getDeviceId());
                bundle.putInt("deviceType", 9);
                ActivityNavigator.startActivity(activity, SleepReportActivity.class, bundle);
            }
        } else if (id == R.id.card_fm || id == R.id.cardFmParlor) {
            if (musicRestricted == 1) {
                ToastUtil.showCenter(hostActivity, getResources().getString(R.string.share_accout_no_permission));
                return;
            }
            if (!checkNotSleeping()) {
                return;
            }
            if (com.bridarex.baselib.util.ClickUtils.isFastClickSlow(sleepCard, true)) {
                return;
            }
            if (isConnected()) {
                openMusicPage(HappyMusicDetailActivity.class);
            } else {
                ToastUtil.showDefault(hostActivity, getString(R.string.camera_connet));
            }
        } else if (id == R.id.btn_menu_reset) {
            // Drawer buttons act only while the drawer is open.
            if (drawerClosed) {
                return;
            }
            if (!checkNotSleeping()) {
                return;
            }
            if (camera != null && camera.getVideoWidth() == 0) {
                ToastUtil.showCenter(hostActivity, getString(R.string.baby_offline));
                return;
            }
            sendCommand("SET_MOTOR_RESET");
            ToastUtil.showDefault(hostActivity, getString(R.string.baby_menu_reset_tips));
        } else if (id == R.id.btn_menu_fence) {
            if (drawerClosed) {
                return;
            }
            if (permissionStatus != 0) {
                ToastUtil.showCenter(hostActivity, getString(R.string.account_authorization));
                return;
            }
            if (!checkNotSleeping()) {
                return;
            }
            if (camera != null && camera.getVideoWidth() == 0) {
                ToastUtil.showCenter(hostActivity, getString(R.string.baby_offline));
                return;
            }
            if (BabyPro2Application.getBasisInfo() == null) {
                requestDeviceInfo();
                return;
            }
            // FENCE_ACTIVITY "0" shows the fence tips first; otherwise SET_MOTOR_BACK is sent and
            // a tip shown.
            if ("0".equals(BabyPro2Application.getBasisInfo().getFENCE_ACTIVITY())) {
                showFenceTips();
            } else {
                sendCommand("SET_MOTOR_BACK");
                ToastUtil.showDefault(hostActivity, getString(R.string.baby_menu_fence_tips));
            }
        } else if (id == R.id.tv_playback_setting) {
            if (checkConnected() && checkNotSleeping()) {
                if (BabyPro2Application.getBasisInfo() == null) {
                    requestDeviceInfo();
                    return;
                }
                String sdState = BabyPro2Application.getBasisInfo().getSD_STATE();
                // SD_STATE "1" blocks playback with a no-card toast; otherwise talking stops and
                // the data listener is removed before opening playback.
                if (!TextUtils.isEmpty(sdState) && sdState.equals("1")) {
                    ToastUtil.showCenter(hostActivity, getResources().getString(R.string.playback_no_sdcard));
                } else {
                    hideLoading();
                    if (isSpeaking) {
                        toggleSpeak();
                    }
                    StreamClient client = this.avClient;
                    if (client != null) {
                        client.removeListener(avDataListener);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("settings", permissionSettings);
                    ActivityNavigator.startActivity(hostActivity, BabyPro2PlayBackActivity.class, bundle);
                }
            }
        } else if (id == R.id.card_breathe_monitoring) {
            showSelriTro();
        } else if (id == R.id.videoScale) {
            // Reuses the resolution dialog as the scale picker, fed with the two scaleNames and
            // the stored scale.
            if (ResolutionDialog.getInstance(hostActivity).isShowing()) {
                ResolutionDialog.getInstance(hostActivity).dismiss();
            }
            ResolutionDialog dialog = ResolutionDialog.getInstance(hostActivity)
                    .setConfig(MMKV.defaultMMKV().decodeInt("VideoScale", 0), "")
                    .setListener(index -> setVideoScale(index));
            String[] names = this.scaleNames;
            dialog.showResolutionTexts(names[0], names[1], "");
        } else if (id == R.id.card_mode) {
            if (permissionStatus != 0) {
                ToastUtil.showCenter(hostActivity, getString(R.string.account_authorization));
                return;
            }
            if (com.bridarex.baselib.util.ClickUtils.isFastClickSlow(modeCard, true)) {
                return;
            }
            if (!checkNotSleeping()) {
                return;
            }
            // Opens the settings page for AI mode 0, 1 or 3; any other mode does nothing.
            if (isConnected()) {
                if (this.camera.getAiMode() == 0) {
                    ActivityNavigator.startActivity(activity, BabyPro2SettingSleepActivity.class, null);
                } else if (this.camera.getAiMode() == 1) {
                    ActivityNavigator.startActivity(activity, BabyPro2SettingParlorActivity.class, null);
                } else if (this.camera.getAiMode() == 3) {
                    ActivityNavigator.startActivity(activity, BabyPro2SettingAloneActivity.class, null);
                }
            } else {
                ToastUtil.showDefault(hostActivity, getString(R.string.camera_connet));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE; any other value returns to
        // portrait.
        if (configuration.orientation == 2) {
            enterFullScreen();
        } else {
            exitFullScreen();
        }
    }

    /**
     * Sticky, so it also runs on registration if a SilentFlag was posted earlier, such as by
     * toggleRecord after a recording ends.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onReceiveBabyFragmentStopRecord(SilentFlag event) {
        if (event.silent) {
            handler.removeMessages(91);
            isRecording = false;
        }
    }

    /**
     * Maps 1 to LEFT, 2 to RIGHT, 3 to DOWN and anything else to UP, and sends the command built
     * with the stored phone and the FH field. Restricted users need control permission "0".
     */
    public final Unit onControl(Integer direction) {
        if (permissionStatus != 0) {
            if (camera != null && !"0".equals(camera.getControlPermission())) {
                return Unit.INSTANCE;
            }
        }
        String directionName = direction.intValue() == 1 ? "LEFT"
                : direction.intValue() == 2 ? "RIGHT" : direction.intValue() == 3 ? "DOWN" : "UP";
        if (!TextUtils.isEmpty(phone)) {
            if (BabyPro2Application.getBasisInfo() == null) {
                return Unit.INSTANCE;
            }
            String fh = BabyPro2Application.getBasisInfo().getFH();
            sendCommand(DirectionCommandBuilder.buildDirectionCommand("9", directionName, phone, fh));
        }
        return Unit.INSTANCE;
    }

    /**
     * Starts the monitor once on the first visible event and hides the loading bar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveLiveVideo(VisibleFlag event) {
        if (event.isVisible() && !liveVideoStarted) {
            videoMonitor.startShow(avClient, 0);
            liveVideoStarted = true;
            hideLoading();
        }
    }

    /**
     * Reloads the moments slideshow when a refresh is requested.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshMessageEvent(BabyRefreshEvent event) {
        if (event.refresh) {
            loadMoments();
        }
    }

    /**
     * Removes the sticky event after applying it, so it is not delivered again on the next
     * registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void renameDeviceMessage(TextHolder event) {
        if (camera != null) {
            camera.setDeviceName(event.getText());
            Context context = hostActivity;
            if (context != null) {
                titleText.setText(camera != null ? camera.getDeviceName() : context.getString(R.string.baby_monitor_pro));
                fullTitleText.setText(camera != null ? camera.getDeviceName()
                        : hostActivity.getString(R.string.baby_monitor));
            }
            this.titleText.setSingleLine(true);
            this.titleText.setSelected(true);
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * When H.265 encoding is ready on a connected device, shows loading and stops video and
     * watchdog until the restart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setEncodeH265MessageEvent(ReadyFlag event) {
        if (event.isReady() && isConnected()) {
            showLoading(100.0F);
            videoMonitor.stopShow();
            stopWatchdog();
        }
    }

    /**
     * Order: show loading, refill camera and client, re-enable listening if unmuted, reconnect if
     * a background stop asked for it, then refresh info, moments, icons and cover. snapshotBlocked
     * clears 1.5 s later, and checkPrivacy starts live view only when visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        HappyMusicApp.Companion.reset();
        showLoading(100.0F);
        if (camera == null) {
            camera = BabyPro2Application.getCamera();
        }
        if (this.avClient == null) {
            this.avClient = BabyPro2Application.getAvClient();
        }
        StreamClient client = this.avClient;
        if (client != null) {
            if (!isMute) {
                client.setListening(0, hasVoicePermission());
            }
            if (reconnectOnResume) {
                reconnectOnResume = false;
                connect();
            }
        }
        initDeviceInfo();
        loadMoments();
        musicPageOpened = false;
        inSettings = false;
        updateVoiceIcon(isMute);
        updateSpeakIcon(isSpeaking);
        loadCover();
        handler.postDelayed(() -> snapshotBlocked = false, 1500L);
        if (!isHidden()) {
            checkPrivacy();
        }
    }

    /**
     * For which 0, splits VER like handleBasisInfo and stores the part after the slash as ignored
     * when the part before it exceeds the fixed threshold, so isVersionNotIgnored hides dialogs
     * for that version. Non-numeric values are caught.
     */
    @Override
    public void onNegative(DialogFragment dialog, int which) {
        dialog.dismiss();
        if (which == 0) {
            if (BabyPro2Application.getBasisInfo() == null) {
                return;
            }
            String ver = BabyPro2Application.getBasisInfo().getVER();
            if (!TextUtils.isEmpty(ver)) {
                String version;
                if (ver.contains("/")) {
                    String mainVersion = ver.substring(0, ver.indexOf("/"));
                    version = ver.substring(ver.indexOf("/") + 1);
                    ver = mainVersion;
                } else {
                    version = "";
                }
                try {
                    if (Integer.parseInt(ver) > 20220826 && !TextUtils.isEmpty(version)) {
                        saveIgnoredVersion(version);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the mode layout and guide, then clears the per-device value used by handleBasisInfo's
     * firmware check when it is not today's date.
     */
    @Override
    public void initData() {
        super.initData();
        updateModeLayout();
        showGuide();
        if (camera != null) {
            String date = SpUtils.getString(hostActivity, camera.getDeviceId());
            if (!TextUtils.isEmpty(date) && !TextUtils.equals(date, DateTimeHelper.getTodayDate())) {
                SpUtils.putString(hostActivity, this.camera.getDeviceId(), "");
            }
        }
    }

    /**
     * Re-registers the data listener and restarts the monitor, used three seconds after an H.265
     * change.
     */
    public final void restartVideo() {
        avClient.addListener(avDataListener);
        videoMonitor.stopShow();
        videoMonitor.startShow(avClient, 0);
        hideLoading();
    }

    /**
     * Setup order: EventBus and float receiver, inflate once, find views, default 2560x1440 frame
     * size, chart setup, stored user id and phone, camera and client from the application, connect
     * if no session, listeners, screen listener and VIP badges for listed device types.
     */
    @Override
    @SuppressLint("InflateParams")
    public View getContentView() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (!Settings.canDrawOverlays(activity = getActivity())) {
            overlayPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> registerFloatReceiver());
        } else {
            registerFloatReceiver();
        }
        if (rootView == null) {
            rootView = LayoutInflater.from(hostActivity).inflate(R.layout.babypro2_fragment_device_unfullscreen, null);
        }
        scaleNames = new String[]{getResources().getString(R.string.baby_fullscreen_scale), "16:9"};
        initViews();
        initFullScreenViews();
        videoMonitor.setVideoWidth(2560);
        videoMonitor.setVideoHeight(1440);
        (autoReloadLayout = (ConstraintLayout) rootView.findViewById(R.id.autoReload)).setOnClickListener(v -> {});
        heartChart.setChartPadding(12, 37, 12, 7);
        heartChart.setParams(Color.parseColor("#EBF3FF"), false, Color.parseColor("#5F9BFF"), 45, 80, 2950L, 40.0F);
        heartRateText.setText(R.string.baby_breathe_monitoring_tips_null);
        userUid = SpUtils.getString(hostActivity, "USERUID");
        phone = SpUtils.getString(hostActivity, "PHONE");
        AspectRatioUtils.setAspectHeight(hostActivity, monitorLayout);
        AspectRatioUtils.setAspectHeight(hostActivity, monitorBackground);
        setSleepCardEnabled(true);
        if (camera == null) {
            camera = BabyPro2Application.getCamera();
        }
        if (avClient == null) {
            avClient = BabyPro2Application.getAvClient();
        }
        if (!sessionStarted) {
            connect();
        }
        initListeners();
        updateVoiceIcon(false);
        (screenListener = new ConfirmDialog(hostActivity)).register(this);
        AppCompatImageView vipView = (AppCompatImageView) rootView.findViewById(R.id.vipStatusView);
        AppCompatImageView vipParlorView = (AppCompatImageView) rootView.findViewById(R.id.vipStatusViewParlor);
        if (java.util.Arrays.stream(ServerConfig.deviceTypes).anyMatch(type -> type == camera.getDeviceType())) {
            vipView.setVisibility(View.VISIBLE);
            vipParlorView.setVisibility(View.VISIBLE);
            new VipBadgeHelper().loadVipStatus((AppCompatActivity) activity, camera.getSerialNumber(),
                    new AppCompatImageView[]{vipView, vipParlorView});
        } else {
            vipView.setVisibility(View.GONE);
            vipParlorView.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * Ends recording, then stops the stream and talking unless a microphone request is pending
     * outside settings, and hides loading.
     */
    @Override
    public void onStop() {
        momentImagePaths.clear();
        if (isRecording) {
            toggleRecord();
        }
        StreamClient client = this.avClient;
        if (client != null && (!speakPermissionRequesting || inSettings)) {
            client.stopAvStream(0);
            if (isSpeaking) {
                updateSpeakIcon(false);
                this.avClient.stopSpeaking(0);
                isSpeaking = false;
            }
            setControlsClickable(false);
        }
        hideLoading();
        super.onStop();
    }

    public boolean useLazyLoad() {
        return true;
    }

    /**
     * Clears the block and asks for storage permission, continuing in onStoragePermission.
     */
    public final void requestSnapshotPermission() {
        snapshotBlocked = false;
        PermissionHelper.requestStorage(hostActivity, granted -> onStoragePermission(granted));
    }

    /**
     * Creates the SD dialog once while SD_STATE is "1" or "2", passing whether it is "1"; other
     * states dismiss an existing dialog.
     */
    public final void checkSdCard(Baby2BasisInfoBean bean) {
        if (!TextUtils.equals(bean.getSD_STATE(), "1") && !TextUtils.equals(bean.getSD_STATE(), "2")) {
            Dialog dialog = sdCardDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        } else if (sdCardDialog == null) {
            sdCardDialog = com.bridarex.baselib.util.DeviceSDUtils.createSdStatusDialog(hostActivity, TextUtils.equals(bean.getSD_STATE(), "1"));
        }
    }

    /**
     * Implemented by the host activity to learn session statuses other than 0, 1 and 2.
     */
    public interface OnConnectionListener {
        void onConnectionStatusChanged(int status);
    }
}
