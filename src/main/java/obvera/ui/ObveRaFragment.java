/*
 * Runs the live view of one baby camera: it opens a TUTK session on channel 0, shows its video in
 * a VideoMonitorDrag, and wraps snapshot, recording, two-way talk, phone audio, night lamp, sleep
 * mode, lullaby/FM playback, fence tips and firmware-update prompts around that stream.
 * getContentView has to run first, because it inflates and binds every view and creates uiHandler
 * and taskExecutor before checkDeviceStatus and connectTutk touch them. The MyCamera arrives
 * through CameraSetEvent or PushCameraEvent, or is rebuilt from the device database from a saved
 * id. From then on, almost all screen state follows the device's JSON replies in
 * receiveIOCtrlMessage. Timer tasks, the frame callback and background threads never touch views
 * directly; they post codes to BabyHandler, which applies them on the handler's thread to the many
 * shared flags and views kept as fields.
 */
package obvera.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import b.d_2;

import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.a_2;
import com.blankj.utilcode.util.f_2;
import com.google.gson.Gson;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.baselib.base.PushManager;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseDataBean;
import com.bridarex.baselib.bean.FirmwareVersionBean;
import com.bridarex.baselib.database.DeviceDbUtils;
import com.bridarex.baselib.database.MediaFileDBUtils;
import com.bridarex.baselib.database.entity.DeviceInfoEntity;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.BitmapUtil;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.bridarex.baselib.util.ClickUtils;
import com.blankj.utilcode.util.ResourceUtils;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.FileSizeUtil;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.AspectRatioUtils;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.TaskExecutor;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.baselib.util.SimThumbnailUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.decoding.VideoMonitorDrag;
import com.bridarex.decoding.floatWindow.FloatWindowReceiver;
import com.bridarex.device.activity.WiFiStatusActivity;
import com.bridarex.device.dialog.QualityDialog;
import com.bridarex.device.dialog.ResolutionPopup;
import com.bridarex.device.util.DeviceDialogUtil;
import com.bridarex.device.widget.MusicPlayerViewOld;
import com.bridarex.device.widget.popupwindow.DeviceOfflinePopup;
import com.bridarex.sleep_report.activity.SleepReportActivity;
import com.landador.obvera.R;
import com.landador.obvera.activity.BabyEveryDayClipsActivity;
import com.landador.obvera.activity.BabySettingActivity;
import com.landador.obvera.bean.BabyMarvellousBean;
import com.landador.obvera.bean.BabyTutkInfoBean;
import com.landador.obvera.bean.UpdateContentBean;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.camera.InterfaceCtrl;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import aa.ViewAnimUtil;
import ke.CameraController;
import kotlin.Unit;
import lb.CameraStatsUtils;
import lb.StatusCode;
import me.ParamsUtils;
import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;

import r9.BabyListRefreshEvent;
import r9.CameraEvent2;
import r9.CameraSetEvent;
import r9.DeviceEvent;
import r9.DeviceRenameEvent;
import r9.DeviceTabAdapter;
import r9.DeviceVisibilityEvent;
import r9.EncodeChangedEvent;
import r9.IoCtrlEvent;
import r9.LullabyMusicEvent;
import r9.NoVideoDataEvent;
import r9.PushCameraEvent;
import r9.RefreshEvent;
import r9.ResolutionEvent;
import r9.StopRecordEvent;
import r9.TutkConnectEvent;
import r9.VideoReadyEvent;

import s9.FileConstants;
import s9.UrlBuilder;

import app.dialog2.AppUpdateDialog;
import app.dialog2.FenceSettingDialogFragment;
import app.dialog2.FirmwareUpdateDialog;

import w9.DialogClickListener;
import x9.PermissionUtils;

import yf.l_2;

/**
 * Also acts as the callback target for the app-update, fence-setting and firmware-update dialogs
 * it creates, so the dialog clicks come back into the overridden methods further down.
 */
public class ObveRaFragment extends BaseDialogFragment implements View.OnClickListener, AppUpdateDialog.UpdateListener, FenceSettingDialogFragment.FenceDialogListener, FirmwareUpdateDialog.UpdateResultCallback {
    /**
     * Shared across instances. receiveIOCtrlMessage appends every parsed device reply here, and
     * within this class entries are only ever added.
     */
    public static List<BabyTutkInfoBean> tutkInfoList = Collections.synchronizedList(new ArrayList<>());

    public View rootView;
    public CardView clipsCard;
    public ImageView coverImage;
    public ImageView fullScreenButton;
    public ImageView floatWindowButton;
    public ImageView fullFloatWindowButton;
    public ImageView videoRecordButton;
    public ImageView speakButton;
    public ImageView voiceButton;
    public ImageView playButton;
    public ImageView pictureButton;
    public ImageView noPictureImage;
    public ImageView lightButton;
    public ImageView monitorBackground;
    public ImageView backButton;
    public ImageView deviceStateIcon;
    public ImageView updateTipsImage;
    public ImageView videoLoadingView;
    public ImageView sleepButton;
    public ImageView fmCancelButton;
    public ImageView fmDetailButton;
    public TextView settingText;
    public TextView recordTimeText;
    public TextView noPictureText;
    public TextView temperatureText;
    public TextView humidityText;
    public TextView titleText;
    public TextView titleFullText;
    public TextView deviceStateText;
    public TextView deviceStateText01;
    public TextView playbackSettingText;
    public TextView currentMusicText;
    public TextView loadingTipsText;
    public TextView wifiOfflineSizeText;
    public TextView wifiSizeText;
    public RelativeLayout recordingLayout;
    public RelativeLayout settingLayout;
    public RelativeLayout portraitTitleLayout;
    public RelativeLayout bottomLayout;
    public VideoMonitorDrag videoMonitor;
    public ImageView fullRecordButton;
    public ImageView fullSnapshotButton;
    public ImageView fullBackButton;
    public ImageView localVoiceButton;
    public ImageView fullSpeakButton;
    public ImageView sdcardIcon;
    public RelativeLayout fullRecordLayout;
    public TextView fullRecordTimeText;
    public ButtonM qualityButtonFull;
    public ButtonM qualityButton;
    public ConstraintLayout monitorTop;
    public ConstraintLayout babyStateLayout;
    public LinearLayout videoLoadingLayout;
    public CardView sleepCard;
    public CardView fmCard;
    public MusicPlayerViewOld musicPlayerView;
    public View spaceView;
    public LinearLayout fullBottomLayout;
    public RelativeLayout fullTitleLayout;
    public ConstraintLayout monitorControl;
    public ScrollView scrollView;
    public LinearLayout proLoadingLayout;
    public CricleProgressBarTextView proLoadingView;
    public FrameLayout fmButtonLayout;

    public String resolution;
    public String temperatureValue;
    public String humidityValue;
    public String recordTime;
    public String sdState;
    public String volume;
    public String firmwareFlag;
    public String firmwareVersion;
    /**
     * Raw JSON of the latest reply to CHECK_ONLINE, forwarded as a DeviceEvent when the settings
     * screen opens.
     */
    public String deviceInfoJson;
    public String cameraUid;
    /**
     * File path chosen in takeSnapshotIfReady just before the background thread in takeSnapshot
     * writes to it.
     */
    public String snapshotPath;
    public String currentMusic;
    public String musicState;
    public String fhStatus;
    public String dangerDisplay;
    public String fenceDisplay;
    public String fenceActivity;
    public String fenceDetectTime;
    public String fenceSense;
    public String newVersion;
    public String speakerFlag;
    public String fenceFlag;
    public String curAlbum;
    public String playId;
    /**
     * Target of the current recording; startRecording writes to it and stopRecording checks its
     * size and registers it as media.
     */
    public String recordPath;
    public String betaVersion;
    public String babyAge;
    public String phoneNumber;
    public String updateContent;

    public boolean isFullscreen;
    public boolean isInSettings;
    /**
     * Set by showOfflineState and showConnectFailed, and cleared by a connected state or a first
     * frame. While it is true, receiveNoVideoDataTimeOut will not raise a failure.
     */
    public boolean isOffline;
    public boolean isSuspended;
    /**
     * Set once connectTutk really starts the session. It stops getContentView and
     * receivePushMsgCameraObject from running checkDeviceStatus a second time.
     */
    public boolean isTutkStarted;
    public boolean isVideoReady;
    /**
     * Set by stopStream; when it is true, v1 consumes it once and queries the device status again.
     */
    public boolean needRefreshOnResume;
    /**
     * True while the device reports sleep mode (YSGN "1"). stopStream, checkAwake, the fence tip
     * and the no-video failure check all refuse to act while it is set.
     */
    public boolean isSleeping;
    /**
     * Set once compareDeviceVersion has sent CHECK_UPDATE, so later replies without a firmware
     * flag do not call checkNewVersion again.
     */
    public boolean newVersionChecked;
    public boolean isFrameReceived;
    /**
     * True from startProgressTimer until resetLoading, so a second start request cannot stack
     * another timer.
     */
    public boolean isLoadingStarted;
    public boolean isH265;
    public boolean isSpeaking;
    public boolean isNightLamp;
    public boolean isRecording;
    /**
     * While true, v1 and w1 skip suspending the stream. The two speak-permission callbacks clear
     * it.
     */
    public boolean speakPermissionPending;
    public boolean isHiddenState;
    /**
     * When set, a snapshot click retries the storage request after one second instead of asking at
     * once. clearSnapshotDelay and retrySnapshotPermission reset it.
     */
    public boolean isSnapshotDelayed;
    public boolean musicLoaded;
    public boolean isPushCamera;
    /**
     * Marks an update notice postponed by checkFirmwareUpdate until exitFullscreen can show it in
     * portrait.
     */
    public boolean isUpdateDialogPending;
    /**
     * Set while the music screens launched from here are open, so stopStream keeps the connection;
     * v1 clears it.
     */
    public boolean isFmLaunched;
    /**
     * Marks that a reconnect has been started. receiveIOCtrlMessage uses it to suspend the stream
     * again if the user had not pressed play, and startStream clears it.
     */
    public boolean isReconnectStarted;
    public boolean showSpeakerTips;
    /**
     * Set by openPlayback. It keeps stopStream and v1 from tearing down the stream, and v1
     * restarts the stream once playback returns.
     */
    public boolean isInPlayback;
    /**
     * Set when the 20-second wait or a retry in shouldRetryConnect gives up. While it is set,
     * receiveNoVideoDataTimeOut does not report a failure.
     */
    public boolean isTimedOut;

    /**
     * Last TUTK connection state from TutkConnectEvent. The code treats 2 as connected; 6 and 8
     * are retried; 6, 8 and 11 end in showConnectFailed.
     */
    public int receiveCode;
    /**
     * Read from the arguments. 0 shows the settings entry, sleep control, fence tip and firmware
     * prompts; any other value hides or blocks them.
     */
    public int permissionStatus;
    public int recordSeconds;
    /**
     * Checked together with permissionStatus: only when both are non-zero is phone audio pinned to
     * muted and recording done without audio.
     */
    public int babyVoicePermission;
    public int progressValue;
    /**
     * Counts MSG_CONNECT_TIMEOUT rounds. BabyHandler picks its loading text from it, and the count
     * is reset only in onDestroyView.
     */
    public int reconnectCount;
    /**
     * Counts no-video events while the view is visible. Five of them trigger onNoVideoTimeout.
     */
    public int noVideoTimeoutCount;

    public Timer connectTimer;
    public TimerTask connectTask;
    public Timer recordTimer;
    public TimerTask recordTask;
    public Timer progressTimer;
    public TimerTask progressTask;
    public Timer recordLockTimer;
    public TimerTask recordLockTask;

    public MyCamera camera;
    public BabyTutkInfoBean tutkInfo;
    public TaskExecutor taskExecutor;
    /**
     * The host activity, cast in onAttach. It is told of every connection state.
     */
    public ConnectStateListener stateListener;
    /**
     * Created in getContentView. It must exist before any timer or frame callback posts to it.
     */
    public BabyHandler uiHandler;
    public CountDownTimer wifiCountdown;
    public Dialog wifiDialog;
    public Activity hostActivity;
    public FenceSettingDialogFragment noticeDialog;
    public AppUpdateDialog updateDialog;
    public FirmwareUpdateDialog firmwareDialog;
    /**
     * Registered only when overlay permission is missing at creation. It opens the overlay
     * settings page, and its result registers the float-window receiver.
     */
    public ActivityResultLauncher<Intent> overlayLauncher;
    public BasePopupView offlinePopup;

    /**
     * Retries used by shouldRetryConnect for states 6 and 8, capped at three. onNoVideoTimeout
     * resets it.
     */
    public int connectRetryCount = 0;
    public final int defaultMode = 1;
    public final int defaultType = 1;
    /**
     * Whether the fullscreen title and bottom bars are shown. Single taps on the video flip it
     * through setBarsHidden.
     */
    public boolean isBarsVisible = true;
    /**
     * Lullaby titles from the latest list reply, at most six entries (Music0 to Music5). It is
     * also replaced by the list returned from the settings screen.
     */
    public ArrayList<String> musicList = new ArrayList<>();
    /**
     * Highlight entries from the latest loadMarvellousInfo response; only the first entry decides
     * the cover image.
     */
    public final List<BabyMarvellousBean.DataBeanX.DataBean> marvellousList = new ArrayList<>();
    /**
     * Latest firmware number parsed by checkNewVersion from the server's file name. exitFullscreen
     * compares it with newVersion.
     */
    public String latestVersion = "";
    // "0" Celsius, "1" Fahrenheit
    public String temperatureUnit = "0";
    public String userUid = "";
    public boolean isFirstPlay = true;
    public final long dayMillis = 86400000L;
    /**
     * Either "picture" or "videoRecord". It remembers which button asked for storage permission,
     * so the permission callbacks know what to run.
     */
    public String pendingAction = "";
    public boolean isPlaying = true;
    /**
     * Latest raw device reply. Empty means no reply has arrived yet, which checkCameraConnected
     * treats as not connected and waitForResponseLoop keeps waiting on.
     */
    public String lastIoctrlJson = "";
    /**
     * Loop flag for waitForResponseLoop. A reply, a connection failure, the fourth or fifth
     * timeout round, or onDestroyView sets it false.
     */
    public boolean isWaitingResponse = true;
    /**
     * Lets MSG_FIRST_FRAME start the stream automatically once. Opening another screen or hiding
     * the fragment sets it false so that return does not restart video on its own.
     */
    public boolean isAutoPlay = true;
    /**
     * Starts muted. setAudio keeps it, except that it stays true when both permission values are
     * non-zero.
     */
    public boolean isVolumeMute = true;
    public boolean isFenceTipEnabled = true;
    public int recordLockSeconds = 0;
    /**
     * Receives frame metadata from the camera for every frame and hands only the raw bytes to
     * parseFrameInfo.
     */
    public final InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener = new InterfaceCtrl.SimpleIRegisterFrameInfoListener() {
        @Override
        public void frameDataInfo(int totalLength, byte[] frame) {
            parseFrameInfo(frame);
        }
    };

    /**
     * Finishes the host activity and then sends an ordered broadcast, limited to this package, on
     * the action FloatWindowReceiver is registered for in registerFloatReceiver. The broadcast
     * carries the MyCamera parcel, the "tutk" and "baby" type tags and the current mute flag. It
     * is reached only once overlay permission is granted.
     */
    private void sendFloatWindowBroadcast() {
        hostActivity.finish();
        Intent intent = new Intent();
        intent.setAction("com.bridarex.cn.aiothd.action.FLOATWINDOW");
        intent.setPackage(hostActivity.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putParcelable("camera", camera);
        bundle.putString("type", "tutk");
        bundle.putString("deviceType", "baby");
        bundle.putBoolean("isVolumeMute", isVolumeMute);
        intent.putExtras(bundle);
        hostActivity.sendOrderedBroadcast(intent, null);
    }

    // Switches between the fullscreen and the portrait layout
    @SuppressLint("UseCompatLoadingForDrawables")
    private void applyFullscreenLayout(boolean fullscreen) {
        // isFullscreen is set before the icon updates because updateVoiceIcon and updateSpeakIcon
        // pick the fullscreen or the portrait button from it. The recording indicator is then
        // copied into whichever layout becomes visible, so a recording in progress keeps showing
        // its elapsed time across the switch.
        isFullscreen = fullscreen;
        updateVoiceIcon(isVolumeMute);
        updateSpeakIcon(isSpeaking);
        if (fullscreen) {
            if (isRecording) {
                fullRecordLayout.setVisibility(View.VISIBLE);
                fullRecordTimeText.setText(DateTimeHelper.formatDuration(recordSeconds));
                fullRecordButton.setBackgroundResource(R.drawable.live_view_iv_record_disable);
            } else {
                fullRecordLayout.setVisibility(View.GONE);
                fullRecordButton.setBackgroundResource(R.drawable.live_view_iv_record_enable);
            }
            wifiOfflineSizeText.setVisibility(View.GONE);
            wifiSizeText.setVisibility(View.GONE);
            portraitTitleLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            fullTitleLayout.setVisibility(View.VISIBLE);
            fullBottomLayout.setVisibility(View.VISIBLE);
            monitorControl.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
        } else {
            wifiOfflineSizeText.setVisibility(View.VISIBLE);
            wifiSizeText.setVisibility(View.VISIBLE);
            videoMonitor.setVisibility(View.VISIBLE);
            portraitTitleLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            fullTitleLayout.setVisibility(View.GONE);
            fullBottomLayout.setVisibility(View.GONE);
            monitorControl.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            // The portrait branch stops here when the activity is gone, after the layouts are
            // switched but before the record button drawables are loaded from its resources.
            Context context = activity;
            if (context == null) {
                return;
            }
            if (isRecording) {
                recordingLayout.setVisibility(View.VISIBLE);
                videoRecordButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.simcam_window_video_press));
                recordTimeText.setText(DateTimeHelper.formatDuration(recordSeconds));
            } else {
                videoRecordButton.setImageDrawable(context.getResources().getDrawable(R.drawable.simcam_window_video_nonpress));
                recordingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every device command in this class goes through here: IOCtrl type 800 on channel 0, with the
     * text passed through EncryptUtils together with the camera uid. When camera or cameraUid is
     * null, the command is dropped without notice.
     */
    private void sendCommand(String cmd) {
        if (camera != null && cameraUid != null) {
            camera.TK_sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(cmd, cameraUid, true).getBytes());
        }
    }

    /**
     * Full teardown of the TUTK session. It is skipped while sleeping or while the settings, FM or
     * playback screens are open, so those screens keep the connection. Audio is muted and
     * releaseMonitor stops any recording and detaches the view before the listeners, sound,
     * display, channel and session are shut down. The flag is recorded first, so v1 can re-query
     * device status later even when the teardown itself was skipped.
     */
    private void stopStream(boolean refreshOnResume) {
        needRefreshOnResume = refreshOnResume;
        if (camera != null && !isSleeping && !isInSettings && !isFmLaunched && !isInPlayback) {
            setAudio(true);
            CameraStatsUtils.setStreamState(camera, "stop");
            releaseMonitor();
            camera.TK_unregisterIOTCListener(camera.iotcListener);
            camera.TK_unregisterVideoDataListeners(camera.videoDataListener);
            camera.TK_stopSoundToDevice(0);
            camera.TK_stopAcousticEchoCanceler();
            camera.TK_stopSoundToPhone(0);
            camera.TK_stopShow();
            camera.TK_stop(0);
            camera.TK_disconnect();
            camera.setConnectStatus(0);
            MyCamera.isReleased = true;
        }
    }

    /**
     * Asks the server for the newest firmware file of this product model. On success it parses a
     * number out of the file name and compares it with the device's version on a separate thread,
     * because the device version may not have arrived yet.
     */
    private void checkNewVersion() {
        String url = UrlBuilder.getUrl("ota/ota/app/getNewVersion", 0);
        if (camera == null) {
            return;
        }
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera.getProductModel())), new JsonCallback<FirmwareVersionBean>() {
            // Waits for the device info, then compares its version with the latest one
            private void compareDeviceVersion() {
                // Blocks its own thread in 100 ms sleeps until receiveIOCtrlMessage has parsed the
                // first device reply into tutkInfo.
                while (tutkInfo == null) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                String deviceVersion = tutkInfo.getVER();
                if (deviceVersion == null) {
                    return;
                }
                // The device reports VER as "current/available". Only the part before the slash is
                // compared; for example "198/205" becomes 198.
                if (deviceVersion.contains("/")) {
                    deviceVersion = deviceVersion.substring(0, deviceVersion.indexOf("/"));
                }
                // With latestVersion "205" and device "198", 205 > 198 sends "CHECK_UPDATE,205".
                // The device's reply to that command is then handled by the CHECK_UPDATE branch in
                // receiveIOCtrlMessage.
                if (!TextUtils.isEmpty(latestVersion) && !TextUtils.isEmpty(deviceVersion)
                        && Integer.parseInt(latestVersion) > Integer.parseInt(deviceVersion)) {
                    sendCommand("CHECK_UPDATE," + latestVersion);
                    newVersionChecked = true;
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(FirmwareVersionBean version) {
                if (version == null) {
                    return;
                }
                if (version.getIs_success() == 1) {
                    // Takes the text between the first dot and ".zip"; for example "fw.205.zip"
                    // gives "205". Without ".zip", latestVersion keeps its earlier value, which is
                    // empty at first, so no comparison passes.
                    if (version.getData().contains(".zip")) {
                        latestVersion = version.getData().substring(version.getData().indexOf(".") + 1, version.getData().indexOf(".zip"));
                    }
                    new Thread(this::compareDeviceVersion).start();
                }
            }
        });
    }

    /**
     * Shows or hides the sleep, FM and clips cards together. They are hidden before opening
     * another screen and shown again in onResume.
     */
    private void updateCards(boolean show) {
        CameraController.getInstance().switchCards(show, fmCard, sleepCard, clipsCard);
    }

    /**
     * Starts the 20-second response wait before connecting, so the timer also covers a session
     * that never answers. Nothing here runs unless the "registTutk" preference is true.
     */
    private void connectTutk() {
        waitForResponse(this::onConnectResult);
        if (camera != null && SpUtils.getBoolean(activity, "registTutk")) {
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
            // Auto-reconnect is turned off; reconnection is driven here through shouldRetryConnect
            // and the MSG_CONNECT_TIMEOUT handling instead.
            camera.setAutoReconnect(false);
            camera.TK_removeAllCmd();
            cameraUid = camera.getUid();
            // Connects the session and starts channel 0 only when they are not already up, so
            // calling this again after a reconnect does not open them twice.
            if (!camera.TK_isSessionConnected()) {
                camera.TK_connect(camera.getUid(), camera.getViewAccount(), camera.getViewPassword());
            }
            if (!camera.TK_isChannelConnected(0)) {
                camera.TK_start(0);
            }
            camera.TK_startShow(0, false, false, false);
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            camera.TK_registerFrameInfoListener(frameInfoListener);
            CameraStatsUtils.setStreamState(camera, "start");
            CameraController.getInstance().startLive(camera);
            // The reply to CHECK_ONLINE fills lastIoctrlJson, which ends waitForResponseLoop and
            // enables checkCameraConnected.
            sendCommand("CHECK_ONLINE");
            isTutkStarted = true;
        }
    }

    /**
     * Creates the fence notice only when the a_2.b check on the activity passes and no notice
     * exists yet, so repeated FENCE "0" replies cannot stack dialogs. It shares the
     * isUpdateDialogPending flag with the update notice and clears it.
     */
    private void showFenceNoticeDialog(String title, String content, String positive, String negative) {
        if (a_2.b(activity) && noticeDialog == null) {
            noticeDialog = FenceSettingDialogFragment.newInstance(title, content, positive, negative, this);
            noticeDialog.G2(false);
            noticeDialog.showDialog(getParentFragmentManager(), "noticeDialog");
            isUpdateDialogPending = false;
        }
    }

    /**
     * Lets CameraController resize the monitor for landscape, shows the cached thumbnail behind
     * it, and switches the controls to the fullscreen set. The update dialogs also receive a call
     * here, so they are not left over the landscape video.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void enterFullscreen() {
        if (activity == null) {
            return;
        }
        CameraController.getInstance().enterFullscreen(activity, monitorTop, videoMonitor, monitorBackground);
        refreshThumbnail();
        applyFullscreenLayout(true);
        if (updateDialog != null) {
            updateDialog.w2();
        }
        if (firmwareDialog != null) {
            firmwareDialog.w2();
        }
    }

    /**
     * Looks for the saved thumbnail of this device. Only a file that passes the check is decoded
     * and set on monitorBackground, through onThumbnailChecked and showThumbnailBitmap.
     */
    private void refreshThumbnail() {
        FragmentActivity context = activity;
        if (context == null) {
            return;
        }
        if (camera != null) {
            String imagePath = camera.getThumbnailPath(context, camera.getProductModel(), camera.getDeviceId());
            SimThumbnailUtils.checkThumbnailFile(imagePath, valid -> onThumbnailChecked(imagePath, valid));
        }
    }

    /**
     * Restores the portrait monitor layout, then shows an update notice that checkFirmwareUpdate
     * postponed while in fullscreen.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void exitFullscreen() {
        if (activity == null) {
            return;
        }
        CameraController.getInstance().exitFullscreen(activity, monitorTop, videoMonitor);
        applyFullscreenLayout(false);
        // Show the postponed update notice once back in portrait
        if (isUpdateDialogPending && !TextUtils.isEmpty(newVersion) && !TextUtils.isEmpty(latestVersion) && !isFullscreen
                && newVersion.equals(latestVersion) && !isVersionIgnored(newVersion)) {
            // The notice appears only when the version the device offers (newVersion) equals the
            // server's latest (latestVersion) and the user has not chosen to ignore it.
            showUpdateNoticeDialog(w0(R.string.firmware_update_discover_new_version), updateContent, latestVersion,
                    w0(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately),
                    w0(R.string.splash_screen_update_vertion_dialog_negative_button_later),
                    w0(R.string.firmware_version_no));
        }
    }

    /**
     * Turns phone-side audio on or off and redraws the voice icon.
     */
    private void setAudio(boolean isQuiet) {
        // canSwitch is 0 only when both permission values are non-zero, and then isVolumeMute
        // stays true. For example, permissionStatus 1 with babyVoicePermission 0 gives 1, so the
        // mute flag follows the request.
        int canSwitch = permissionStatus != 0 && babyVoicePermission != 0 ? 0 : 1;
        if (camera != null) {
            if (canSwitch != 0) {
                isVolumeMute = isQuiet;
            } else {
                isVolumeMute = true;
            }
            camera.TK_startSoundToPhone(0, !isQuiet);
            updateVoiceIcon(isQuiet);
        }
    }

    /**
     * Shows the device-type-3 notice for this firmware. If the user goes on from it, the callback
     * arrives in onFirmwareDialogResult, which opens the firmware update dialog.
     * receiveIOCtrlMessage calls this while nothing is stored under the reply's DEVID.
     */
    private void showDeviceNotice(String version, String deviceId) {
        FragmentActivity context = activity;
        if (context == null) {
            return;
        }
        DeviceDialogUtil.INSTANCE.showDeviceDialog(context, 3, version, deviceId,
                (title, content, type, id) -> onFirmwareDialogResult(title, content, type, id));
    }

    /**
     * Passing the current isBarsVisible from the single-tap listener makes each tap toggle the
     * bars. The slide direction values are handed straight to ViewAnimUtil.
     */
    private void setBarsHidden(boolean hide) {
        isBarsVisible = !hide;
        if (hide) {
            ViewAnimUtil.slideOut(fullTitleLayout, 1);
            ViewAnimUtil.slideOut(fullBottomLayout, 2);
        } else {
            ViewAnimUtil.slideIn(fullTitleLayout, 1);
            ViewAnimUtil.slideIn(fullBottomLayout, 2);
        }
    }

    /**
     * Fetches the highlight ("marvellous") page for this device. The "no picture" placeholder is
     * shown for a failed request, a non-success code or no entry for today. Callers in this class
     * always ask for page 1 with one item.
     */
    private void loadMarvellousInfo(String deviceId, String pageNum, String pageSize, String uid) {
        if (activity == null) {
            return;
        }
        String url = UrlBuilder.getUrlWithQuery("event/marvellous/v2/getMarvellousInfo", ParamsUtils.buildMarvellousQuery(deviceId, pageNum, pageSize, uid), 0);
        OkHttp3Utils.getInstance().get(url, new JsonCallback<BabyMarvellousBean>() {
            @Override
            public void onFailure(Call call, IOException e) {
                noPictureText.setVisibility(View.VISIBLE);
                noPictureImage.setVisibility(View.VISIBLE);
            }

            // Gets the decrypted file location from SimFileUtils. A ".jpg" path is loaded by Glide
            // directly; any other path is decoded to a Bitmap first. The placeholder is hidden
            // only if loading does not throw.
            public final Unit showMarvellousImage(String path) {
                if (!TextUtils.isEmpty(path)) {
                    try {
                        if (path.contains(".jpg")) {
                            GlideImageLoader.loadImage(activity, path, R.drawable.baby_wonderful_default, coverImage);
                        } else {
                            Bitmap bitmap = BitmapUtil.decodeBitmap(path);
                            GlideImageLoader.loadImage(activity, bitmap, R.drawable.baby_wonderful_default, coverImage);
                        }
                        noPictureImage.setVisibility(View.GONE);
                        noPictureText.setVisibility(View.GONE);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                return Unit.INSTANCE;
            }

            @Override
            @SuppressLint("StaticFieldLeak")
            public void onSuccess(BabyMarvellousBean bean) {
                // The code 500713 sends the user to the login screen; 1 means success.
                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                } else if (bean.getIs_success() == 1) {
                    // The list is replaced, not merged, so it always mirrors the latest response.
                    marvellousList.clear();
                    if (bean.getData() != null) {
                        marvellousList.addAll(bean.getData().getData());
                    }
                    String today = ScreenUtils.getTodayDate();
                    if (marvellousList.size() > 0) {
                        BabyMarvellousBean.DataBeanX.DataBean first = bean.getData().getData().get(0);
                        // The cover is only used when the first entry is dated today and has at
                        // least one item. Its last item supplies the thumbnail and the name of the
                        // key used to decrypt it.
                        if (first.getDate() != null && today.equals(first.getDate()) && first.getInfo().size() > 0) {
                            BabyMarvellousBean.DataBeanX.DataBean.InfoBean last = first.getInfo().get(first.getInfo().size() - 1);
                            String thumbnail = last.getThumbnail();
                            String secretName = last.getSecretName();
                            SimFileUtils.setImageDecrypt(activity, FileConstants.marvellousDir, deviceId, thumbnail, secretName, this::showMarvellousImage);
                            noPictureText.setVisibility(View.GONE);
                            noPictureImage.setVisibility(View.GONE);
                        } else {
                            noPictureText.setVisibility(View.VISIBLE);
                            noPictureImage.setVisibility(View.VISIBLE);
                            coverImage.setImageDrawable(null);
                        }
                    } else {
                        noPictureText.setVisibility(View.VISIBLE);
                        noPictureImage.setVisibility(View.VISIBLE);
                        coverImage.setImageDrawable(null);
                    }
                } else {
                    noPictureText.setVisibility(View.VISIBLE);
                    noPictureImage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Flips the phone audio using the stored mute state.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void toggleVoice() {
        setAudio(!isVolumeMute);
    }

    /**
     * Fetches release notes for this product model and opens the update notice when the server
     * version matches the version the device offers. It is reached from firmware replies and from
     * onUpdateClick.
     */
    private void checkFirmwareUpdate(String version) {
        if (activity == null) {
            return;
        }
        OkHttp3Utils.getInstance().post(UrlBuilder.getUrl("", 0), UrlParamUtil.toDataMap(ParamsUtils.buildUpdateJson("" + camera.getProductModel())), new JsonCallback<UpdateContentBean>() {
            public String versionNum;

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(UpdateContentBean bean) {
                if (bean == null) {
                    return;
                }
                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                } else if (1 == bean.getIs_success()) {
                    UpdateContentBean.UpdateContentBeanDetail data = bean.getData();
                    // The same parse as in checkNewVersion: for example "fw.205.zip" gives
                    // versionNum "205". Without ".zip", versionNum stays null, the equals test
                    // fails and the notice is only marked pending.
                    if (data.getVersionNum().contains(".zip")) {
                        versionNum = data.getVersionNum().substring(data.getVersionNum().indexOf(".") + 1, data.getVersionNum().indexOf(".zip"));
                    }
                    if (!TextUtils.isEmpty(data.getContent())) {
                        updateContent = data.getContent().replace("", "\n");
                        // In portrait, with matching versions and no ignore mark, the notice opens
                        // right away. Otherwise isUpdateDialogPending is set, and exitFullscreen
                        // shows it later if newVersion also equals latestVersion.
                        if (!isFullscreen && !TextUtils.isEmpty(version) && version.equals(versionNum) && !isVersionIgnored(version)) {
                            if (ObveRaFragment.this.H0()) {
                                showUpdateNoticeDialog(ObveRaFragment.this.w0(R.string.firmware_update_discover_new_version), updateContent, versionNum,
                                        ObveRaFragment.this.w0(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately),
                                        ObveRaFragment.this.w0(R.string.splash_screen_update_vertion_dialog_negative_button_later),
                                        ObveRaFragment.this.w0(R.string.firmware_version_no));
                            }
                        } else {
                            isUpdateDialogPending = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * Maps the numeric strength to three icons: below 30 gives state01, 30 to 70 gives state02, 71
     * and above gives state03. For example "45" gives state02. Both the online and the offline
     * labels get the same drawable.
     */
    private void updateWifiIcon() {
        if (!TextUtils.isEmpty(camera.getWifiStrength())) {
            if (Integer.parseInt(camera.getWifiStrength()) < 30) {
                wifiSizeText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state01));
                wifiOfflineSizeText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state01));
            } else if (Integer.parseInt(camera.getWifiStrength()) > 29 && Integer.parseInt(camera.getWifiStrength()) < 71) {
                wifiSizeText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state02));
                wifiOfflineSizeText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state02));
            } else {
                wifiSizeText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state03));
                wifiOfflineSizeText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state03));
            }
        }
    }

    /**
     * Called on the camera's frame callback for every frame, so it posts to uiHandler instead of
     * touching views. The short and the two ints are read only to move the buffer position and are
     * thrown away; the check uses the absolute index 16 of the array.
     */
    private void parseFrameInfo(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).clear();
        bb.getShort();
        bb.getInt();
        bb.getInt();
        // Each frame with a zero at that byte posts another MSG_FIRST_FRAME. The handler is
        // written so that repeats are harmless: once loading has stopped, it mostly re-enables
        // buttons again.
        if (data[16] == 0) {
            Message msg = new Message();
            msg.what = BabyHandler.MSG_FIRST_FRAME;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Does nothing until a strength value and both Wi-Fi labels exist, because it is called before
     * and after the views are bound.
     */
    private void refreshWifiState() {
        if (camera != null && !TextUtils.isEmpty(camera.getWifiStrength()) && wifiOfflineSizeText != null && wifiSizeText != null) {
            checkWeakWifi();
            updateWifiIcon();
        }
    }

    /**
     * Only one firmware dialog is created for the life of the view. Device type 3 is passed as in
     * showDeviceNotice.
     */
    private void showFirmwareDialog(String title, String content, int type, String deviceId) {
        FragmentActivity context = activity;
        if (context == null) {
            return;
        }
        if (a_2.b(context) && firmwareDialog == null) {
            firmwareDialog = FirmwareUpdateDialog.newInstance(title, content, type, deviceId, 3, this);
            firmwareDialog.G2(false);
            firmwareDialog.showDialog(getParentFragmentManager(), "firmwareDialog");
        }
    }

    /**
     * Updates only the button of the current layout; applyFullscreenLayout calls this again after
     * a switch. It also sets the shared StatusCode.voiceState: 6 when muted, 5 otherwise.
     */
    private void updateVoiceIcon(boolean isMuted) {
        if (isFullscreen) {
            localVoiceButton.setImageResource(isMuted ? R.drawable.live_view_iv_voice_disable : R.drawable.live_view_iv_voice_enable);
        } else {
            voiceButton.setImageResource(isMuted ? R.drawable.simcam_window_voice_nonpress : R.drawable.simcam_window_voice_press);
        }
        StatusCode.voiceState = isMuted ? 6 : 5;
    }

    /**
     * Posts the camera and the last CHECK_ONLINE JSON as events, then opens the settings activity
     * with a snapshot of the current device state. The result comes back with request code 1 in
     * onActivityResult.
     */
    private void openBabySettings() {
        if (camera != null) {
            updateCards(false);
            yf.c_2.c().o(new CameraSetEvent("camera", camera));
            yf.c_2.c().o(new DeviceEvent("dev", deviceInfoJson));
            Bundle payload = new Bundle();
            payload.putString("FLAG_AROUT", "BABYCAM");
            payload.putString("deviceName", camera.getDeviceName());
            payload.putStringArrayList("musicList", musicList);
            payload.putString("temperature_unit", temperatureUnit);
            payload.putInt("RECEIVE_CODE", receiveCode);
            payload.putInt("permissionStatus", permissionStatus);
            payload.putString("baby_FIRMWARE", firmwareFlag);
            payload.putString("", firmwareVersion);
            payload.putBoolean("isH265Encode", isH265);
            payload.putString("SD_STATUS", sdState);
            payload.putString("record_time", recordTime);
            payload.putInt("babyVoicePermission", babyVoicePermission);
            Intent intent = new Intent(getContext(), BabySettingActivity.class);
            intent.putExtras(payload);
            startActivityForResult(intent, 1);
            // Loading is stopped and talking ended first. isInSettings is set last, so stopStream,
            // v1 and w1 know the connection must stay up while settings are open.
            resetLoading(false, false);
            if (isSpeaking) {
                toggleSpeak();
            }
            isInSettings = true;
        }
    }

    /**
     * Switches the monitor area to the offline panel and stops any recording in progress, because
     * no more frames will arrive.
     */
    private void showOfflineState() {
        isOffline = true;
        wifiOfflineSizeText.setVisibility(View.GONE);
        monitorTop.setVisibility(View.INVISIBLE);
        deviceStateText01.setVisibility(View.GONE);
        babyStateLayout.setVisibility(View.VISIBLE);
        deviceStateIcon.setImageResource(R.drawable.device_offline);
        deviceStateIcon.setEnabled(false);
        if (activity != null) {
            // Builds a two-part label: white text, then a clickable app-coloured link that handles
            // the DeviceOfflinePopup, opening a new one when none is showing.
            SpanUtils.t(deviceStateText).a(activity.getResources().getString(R.string.baby_device_offline_1))
                    .m(activity.getResources().getColor(R.color.white)).a(" ")
                    .a(activity.getResources().getString(R.string.baby_device_offline_2))
                    .m(activity.getResources().getColor(R.color.app_color)).i(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            if (offlinePopup != null && offlinePopup.H()) {
                                offlinePopup.v();
                            } else {
                                offlinePopup = DeviceOfflinePopup.show(activity);
                            }
                        }
                    }).f();
        }
        if (isRecording) {
            toggleVideoRecord();
        }
    }

    /**
     * Reads the values newInstance put in the arguments. Any non-zero permissionStatus hides
     * settings and sleep and shows the playback link only when the camera's playback flag is "0".
     */
    private void initArguments() {
        Bundle bundle = T();
        if (bundle == null) {
            return;
        }
        CameraController.getInstance().bindTitle(activity, titleText, titleFullText, camera);
        permissionStatus = bundle.getInt("permissionStatus");
        babyVoicePermission = bundle.getInt("babyVoicePermission");
        babyAge = bundle.getString("babyAge");
        if (permissionStatus != 0) {
            settingText.setVisibility(View.GONE);
            sleepButton.setVisibility(View.GONE);
            spaceView.setVisibility(View.VISIBLE);
            if (camera != null && "0".equals(camera.getPlaybackFlag())) {
                playbackSettingText.setVisibility(View.VISIBLE);
            } else {
                playbackSettingText.setVisibility(View.GONE);
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) spaceView.getLayoutParams();
            layoutParams.width = q0().getDimensionPixelSize(R.dimen.dp_45);
            spaceView.setLayoutParams(layoutParams);
        } else {
            // With permission 0, the settings entry and sleep button appear through
            // showSettingEntry only after 500 ms.
            new Handler().postDelayed(this::showSettingEntry, 500L);
        }
    }

    /**
     * Asks for confirmation before changing sleep mode: turnOff true sends "SET_SLEEP_MODE,1" and
     * false sends "SET_SLEEP_MODE,0". The screen changes only when the device replies, in the
     * SET_SLEEP_MODE branch of receiveIOCtrlMessage.
     */
    private void showSleepModeDialog(boolean turnOff) {
        Context context = activity;
        if (context == null) {
            return;
        }
        String message = context.getResources().getString(turnOff ? R.string.camera_turn_off : R.string.camera_turn_on);
        String cancel = activity.getResources().getString(R.string.Cancel);
        String confirm = activity.getResources().getString(R.string.confirm);
        CommonDialog.getOrCreate(activity).setContentAndColor(message, activity.getResources().getColor(R.color.basis_black))
                .setCancelTextAndColor(cancel, activity.getResources().getColor(R.color.basis_gray))
                .setConfirmTextAndColor(confirm, activity.getResources().getColor(R.color.app_color)).setListener(new DialogClickListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        if (turnOff) {
                            CameraController.getInstance().sendCommand(camera, "SET_SLEEP_MODE,1");
                        } else {
                            CameraController.getInstance().sendCommand(camera, "SET_SLEEP_MODE,0");
                        }
                        // Phone audio is muted as soon as the command is confirmed, whichever way
                        // it goes.
                        setAudio(true);
                    }
                }).show();
    }

    /**
     * Binds all click handling to this fragment. The media buttons stay unclickable until
     * MSG_FIRST_FRAME or a VideoReadyEvent shows that video is flowing.
     */
    private void initListeners() {
        floatWindowButton.setVisibility(View.VISIBLE);
        fullFloatWindowButton.setVisibility(View.VISIBLE);
        fullScreenButton.setOnClickListener(this);
        floatWindowButton.setOnClickListener(this);
        fullFloatWindowButton.setOnClickListener(this);
        qualityButton.setOnClickListener(this);
        videoRecordButton.setOnClickListener(this);
        speakButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        videoMonitor.setOnClickListener(this);
        pictureButton.setOnClickListener(this);
        lightButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        deviceStateIcon.setOnClickListener(this);
        clipsCard.setOnClickListener(this);
        sleepButton.setOnClickListener(this);
        deviceStateText01.setOnClickListener(this);
        videoRecordButton.setClickable(false);
        fullSpeakButton.setClickable(false);
        pictureButton.setEnabled(false);
        speakButton.setClickable(false);
        voiceButton.setClickable(false);
        fullRecordButton.setClickable(false);
        fullBackButton.setOnClickListener(this);
        fullRecordButton.setOnClickListener(this);
        localVoiceButton.setOnClickListener(this);
        fullSpeakButton.setOnClickListener(this);
        qualityButtonFull.setOnClickListener(this);
        fullSnapshotButton.setOnClickListener(this);
        sleepCard.setOnClickListener(this);
        fmCard.setOnClickListener(this);
        fullTitleLayout.setOnClickListener(this);
        fullBottomLayout.setOnClickListener(this);
        playbackSettingText.setOnClickListener(this);
        fmCancelButton.setOnClickListener(this);
        fmDetailButton.setOnClickListener(this);
        // A single tap on the video only matters in fullscreen, where it toggles the overlay bars.
        videoMonitor.setOnControlListener(new VideoMonitorDrag.OnControlListener() {
            @Override
            public void onSingleClick() {
                if (isFullscreen) {
                    setBarsHidden(isBarsVisible);
                }
            }

            @Override
            public void onGesture(String gesture, int value) {

            }
        });
        setupMusicCallbacks();
        // This listener replaces the plain click listener set on clipsCard above, since a View
        // holds one click listener. The clips screen opens only when count is 1.
        clipsCard.setOnClickListener(new f_2.c_2(10) {
            @Override
            public void a(View view, int count) {
                if (1 == count) {
                    isAutoPlay = false;
                    updateCards(false);
                    openEveryDayClips();
                }
            }

            @Override
            public void b(View view) {

            }
        });
        // Settings need permission 0, a connected camera with at least one reply, and a camera
        // that is not sleeping.
        settingLayout.setOnClickListener(new f_2.c_2(10) {
            @Override
            public void a(View view, int count) {
                if (permissionStatus != 0) {
                    return;
                }
                if (1 == count && checkCameraConnected() && checkAwake()) {
                    openBabySettings();
                }
            }

            @Override
            public void b(View view) {

            }
        });
    }

    /**
     * Shows the sleeping panel and releases the active features. Recording, talking and unmuted
     * audio are each switched off through their toggles, so their icons and flags stay consistent.
     * The buttons are made clickable, so pressing them later gives the sleeping message from
     * checkAwake.
     */
    private void showSleepingState() {
        resetLoading(false, false);
        if (musicPlayerView != null) {
            musicPlayerView.setIsSleeping(true);
            musicPlayerView.setPlayState(false);
        }
        isSleeping = true;
        videoRecordButton.setClickable(true);
        pictureButton.setEnabled(true);
        fullSnapshotButton.setEnabled(true);
        speakButton.setClickable(true);
        voiceButton.setClickable(true);
        babyStateLayout.setVisibility(View.VISIBLE);
        monitorTop.setVisibility(View.INVISIBLE);
        deviceStateIcon.setImageResource(R.drawable.baby_device_sleeping_new);
        deviceStateIcon.setEnabled(false);
        if (permissionStatus == 0) {
            deviceStateText01.setVisibility(View.VISIBLE);
            deviceStateText.setText(q0().getString(R.string.baby_sleeping));
        } else {
            deviceStateText.setText(q0().getString(R.string.baby_sleeping));
            deviceStateText01.setVisibility(View.GONE);
        }
        if (isRecording) {
            toggleVideoRecord();
        }
        if (isSpeaking) {
            toggleSpeak();
        }
        if (!isVolumeMute) {
            toggleVoice();
        }
    }

    /**
     * Listens for the float-window action from sendFloatWindowBroadcast. On API 33 and later the
     * receiver must be registered as not exported, which keeps other apps from sending to it.
     */
    private void registerFloatReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bridarex.cn.aiothd.action.FLOATWINDOW");
        if (Build.VERSION.SDK_INT >= 33) {
            hostActivity.registerReceiver(FloatWindowReceiver.getInstance(), intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            hostActivity.registerReceiver(FloatWindowReceiver.getInstance(), intentFilter);
        }
    }

    /**
     * Like updateVoiceIcon, it updates only the button of the current layout.
     */
    private void updateSpeakIcon(boolean isSpeakingState) {
        if (isFullscreen) {
            fullSpeakButton.setImageResource(isSpeakingState ? R.drawable.live_view_iv_speak_disable : R.drawable.live_view_iv_speak_enable);
        } else {
            speakButton.setImageResource(isSpeakingState ? R.drawable.babypro_speak_press : R.drawable.babypro_speak_nonpress);
        }
    }

    /**
     * Binds the views of the landscape overlay. It must run after rootView is inflated and before
     * initListeners.
     */
    @SuppressLint("CutPasteId")
    private void initFullscreenViews() {
        fullBottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_fullscreen_bottom);
        fullFloatWindowButton = (ImageView) rootView.findViewById(R.id.full_float_window);
        fullTitleLayout = (RelativeLayout) rootView.findViewById(R.id.rl_fullscreen_title);
        fullSnapshotButton = (ImageView) rootView.findViewById(R.id.btn_full_snapshot);
        fullRecordButton = (ImageView) rootView.findViewById(R.id.btn_full_videoRecord);
        fullSpeakButton = (ImageView) rootView.findViewById(R.id.btn_full_speak);
        localVoiceButton = (ImageView) rootView.findViewById(R.id.btn_local_voice);
        qualityButtonFull = (ButtonM) rootView.findViewById(R.id.qualitychange_bt);
        fullRecordTimeText = (TextView) rootView.findViewById(R.id.fullRecord_time);
        fullRecordLayout = (RelativeLayout) rootView.findViewById(R.id.fullRecord_layout);
        temperatureText = (TextView) rootView.findViewById(R.id.tv_temperatur);
        humidityText = (TextView) rootView.findViewById(R.id.tv_humidity);
        fullBackButton = (ImageView) rootView.findViewById(R.id.fullback_video);
    }

    /**
     * Only one update notice exists at a time. Showing it clears the pending flag, so
     * exitFullscreen does not show it again.
     */
    private void showUpdateNoticeDialog(String title, String content, String version, String positive, String negative, String never) {
        FragmentActivity context = activity;
        if (context == null) {
            return;
        }
        if (a_2.b(context) && updateDialog == null) {
            updateDialog = AppUpdateDialog.newInstance(title, content, version, positive, negative, never, this);
            updateDialog.G2(false);
            updateDialog.showDialog(getParentFragmentManager(), "noticeDialog");
            isUpdateDialogPending = false;
        }
    }

    /**
     * Skipped while the host is finishing, so the cards are not built for a screen that is
     * closing.
     */
    private void initCards() {
        if (!hostActivity.isFinishing()) {
            CameraController.getInstance().initCards(J0(), this, sleepCard, fmCard, clipsCard);
        }
    }

    // Offers the Wi-Fi status page when the signal is weak
    private void checkWeakWifi() {
        // The "%" is stripped before parsing. Below 30, a 5-second countdown creates the dialog on
        // its first tick, which CountDownTimer fires at once, and dismisses it on finish.
        if (Integer.parseInt(camera.getWifiStrength().replace("%", "")) < 30) {
            wifiCountdown = new CountDownTimer(5000L, 1000L) {
                @Override
                public void onFinish() {
                    if (wifiDialog != null) {
                        wifiDialog.dismiss();
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // The null check means the dialog is created once per fragment, even though
                    // onTick fires about every second.
                    if (wifiDialog == null) {
                        wifiDialog = CommonDialog.showWiFiStatusDialog(activity, new DialogClickListener() {
                            @Override
                            public void onCancel(Dialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onConfirm(Dialog dialog) {
                                Bundle bundle = new Bundle();
                                bundle.putString("wifi_strength", camera.getWifiStrength());
                                bundle.putString("wifi_quality", camera.getWifiQuality());
                                ActivityNavigator.startActivity(activity, WiFiStatusActivity.class, bundle);
                                dialog.dismiss();
                            }
                        });
                    }
                }
            };
            wifiCountdown.start();
        }
    }

    /**
     * Sends lullaby commands only while the session and channel are connected. After play or stop
     * it sends CHECK_ONLINE, and sets showSpeakerTips so the next SPEAKER "1" reply shows the
     * speaker toast once.
     */
    private void setupMusicCallbacks() {
        musicPlayerView.setMusicPlayerCallBack(new MusicPlayerViewOld.MusicPlayerCallback() {
            @Override
            public void onVolumeChanged(int volume) {
                if (camera != null && camera.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
                    String ioStr = "SET_LULLABY_PLAY,set_volume," + volume;
                    sendCommand(ioStr);
                }
            }

            @Override
            public void onStop(String cmd) {
                if (camera != null && camera.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
                    musicPlayerView.setPlayState(false);
                    String ioStr = "" + cmd;
                    sendCommand(ioStr);
                    sendCommand("CHECK_ONLINE");
                    showSpeakerTips = true;
                }
            }

            @Override
            public void onRefreshList(String cmd) {
                sendCommand("GET_LULLABY_LIST");
            }

            @Override
            public void onPlay(String cmd) {
                if (camera != null && camera.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
                    musicPlayerView.setPlayState(true);
                    String ioStr = "" + cmd;
                    sendCommand(ioStr);
                    sendCommand("CHECK_ONLINE");
                    showSpeakerTips = true;
                }
            }
        });
    }

    /**
     * Captures the current frame to a new photo file when connected and storage is mounted. The
     * capture runs on its own thread, while the pressed icon is reset after 200 ms whether or not
     * the capture succeeded.
     */
    private void takeSnapshotIfReady() {
        if (activity == null) {
            return;
        }
        if (camera != null && camera.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
            if (ScreenUtils.isExternalStorageMounted()) {
                pictureButton.setImageResource(R.drawable.simcam_window_picture_press);
                snapshotPath = FilePathUtil.createPhotoFilePath(activity, camera.getDeviceId());
                new Thread(this::takeSnapshot).start();
                new Handler().postDelayed(this::clearSnapshotIcon, 200L);
            } else {
                Context context = activity;
                ToastUtil.showDefault(context, context.getResources().getString(R.string.tips_no_sdcard));
            }
        }
    }

    /**
     * Binds the portrait views from rootView. Almost every other method reads these fields, so
     * this must run before anything else touches them.
     */
    private void initViews() {
        portraitTitleLayout = (RelativeLayout) rootView.findViewById(R.id.rl_portrait_title);
        bottomLayout = (RelativeLayout) rootView.findViewById(R.id.bottomLayout);
        clipsCard = (CardView) rootView.findViewById(R.id.rl_picture);
        settingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_setting);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        updateTipsImage = (ImageView) rootView.findViewById(R.id.update_firmware_tips);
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
        playButton = (ImageView) rootView.findViewById(R.id.iv_play);
        pictureButton = (ImageView) rootView.findViewById(R.id.bt_picture);
        monitorTop = (ConstraintLayout) rootView.findViewById(R.id.monitor_top);
        noPictureText = (TextView) rootView.findViewById(R.id.tv_no_picture);
        noPictureImage = (ImageView) rootView.findViewById(R.id.iv_no_picture);
        lightButton = (ImageView) rootView.findViewById(R.id.iv_light);
        monitorBackground = (ImageView) rootView.findViewById(R.id.iv_monitor_background);
        temperatureText = (TextView) rootView.findViewById(R.id.tv_temperatur);
        humidityText = (TextView) rootView.findViewById(R.id.tv_humidity);
        babyStateLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_baby_state);
        deviceStateIcon = (ImageView) rootView.findViewById(R.id.iv_device_state);
        deviceStateText = (TextView) rootView.findViewById(R.id.tv_device_state);
        deviceStateText01 = (TextView) rootView.findViewById(R.id.tv_device_state01);
        videoLoadingLayout = (LinearLayout) rootView.findViewById(R.id.videoLoadingLayout);
        loadingTipsText = (TextView) rootView.findViewById(R.id.videoLoadingTips);
        videoLoadingView = (ImageView) rootView.findViewById(R.id.videoLoadingView);
        sleepButton = (ImageView) rootView.findViewById(R.id.iv_sleep);
        sleepCard = (CardView) rootView.findViewById(R.id.card_sleep);
        fmCard = (CardView) rootView.findViewById(R.id.card_fm);
        musicPlayerView = (MusicPlayerViewOld) rootView.findViewById(R.id.music_player);
        sdcardIcon = (ImageView) rootView.findViewById(R.id.iv_sdcard);
        settingText = (TextView) rootView.findViewById(R.id.tv_setting);
        spaceView = rootView.findViewById(R.id.view_space);
        monitorControl = (ConstraintLayout) rootView.findViewById(R.id.monitor_control);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        proLoadingLayout = (LinearLayout) rootView.findViewById(R.id.proLoadingLayout);
        proLoadingView = (CricleProgressBarTextView) rootView.findViewById(R.id.proLoadingView);
        titleFullText = (TextView) rootView.findViewById(R.id.tv_title_full);
        playbackSettingText = (TextView) rootView.findViewById(R.id.tv_playback_setting);
        fmButtonLayout = (FrameLayout) rootView.findViewById(R.id.fl_fm_button);
        fmCancelButton = (ImageView) rootView.findViewById(R.id.iv_fm_cancel);
        fmDetailButton = (ImageView) rootView.findViewById(R.id.iv_fm_detail);
        currentMusicText = (TextView) rootView.findViewById(R.id.tv_cur_music);
        wifiOfflineSizeText = (TextView) rootView.findViewById(R.id.tv_wifi_offline_size);
        wifiSizeText = (TextView) rootView.findViewById(R.id.tv_wifi_size);
    }

    /**
     * Only toggles while connected. CameraController turns device sound on or off, and the music
     * view is told so it can react to talk state.
     */
    private void toggleSpeak() {
        if (camera != null && camera.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
            isSpeaking = !isSpeaking;
            CameraController.getInstance().setTalking(isSpeaking, camera);
            updateSpeakIcon(isSpeaking);
            musicPlayerView.setTalkState(isSpeaking);
        }
    }

    /**
     * Checks the permission again before sending, because the settings round trip may have been
     * declined.
     */
    private void checkOverlayPermission() {
        if (Settings.canDrawOverlays(hostActivity)) {
            sendFloatWindowBroadcast();
        }
    }

    /**
     * Starts the fake loading bar at 0. Each 40 ms tick posts MSG_PROGRESS_ADD, so the bar reaches
     * 99 after about 4 seconds and stays there until the first frame completes it.
     */
    private void startProgressTimer() {
        if (!isLoadingStarted) {
            // A cancelled Timer cannot be scheduled again, so any old one is cancelled and nulled
            // here and fresh ones are made below.
            stopProgressTimer();
            isLoadingStarted = true;
            playButton.setVisibility(View.GONE);
            proLoadingLayout.setVisibility(View.VISIBLE);
            proLoadingView.setMaxNum(100.0F);
            if (progressTimer == null) {
                progressTimer = new Timer();
            }
            if (progressTask == null) {
                progressTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = BabyHandler.MSG_PROGRESS_ADD;
                        uiHandler.sendMessage(msg);
                    }
                };
            }
            if (progressTimer != null) {
                progressTimer.schedule(progressTask, 0L, 40L);
            }
        }
    }

    // Keeps the record button disabled for a few seconds after recording starts
    private void startRecordLockTimer() {
        // The first tick runs at once, with 0 delay, and then every second. recordLockSeconds
        // reaches 3 on the third tick, about 2 seconds after the start, and stopRecordLockTimer
        // then enables the button again.
        stopRecordLockTimer();
        if (recordLockTask == null) {
            recordLockTask = new TimerTask() {
                @Override
                public void run() {
                    uiHandler.sendEmptyMessage(BabyHandler.MSG_RECORD_LOCK_TICK);
                }
            };
        }
        if (recordLockTimer == null) {
            recordLockTimer = new Timer();
        }
        recordLockTimer.schedule(recordLockTask, 0L, 1000L);
        videoRecordButton.setClickable(false);
        videoRecordButton.setEnabled(false);
    }

    /**
     * Ticks every second from now on. Each tick posts RECORD_TIME_ADD only while isRecording, so
     * ticks that come after a stop do not change the label.
     */
    private void startRecordTimer() {
        if (recordTimer == null) {
            recordTimer = new Timer();
        }
        if (recordTask == null) {
            recordTask = new TimerTask() {
                @Override
                public void run() {
                    if (isRecording) {
                        Message message = new Message();
                        message.what = BabyHandler.RECORD_TIME_ADD;
                        uiHandler.sendMessage(message);
                    }
                }
            };
        }
        if (recordTimer != null) {
            recordTimer.schedule(recordTask, 0L, 1000L);
        }
    }

    /**
     * Stops the progress timer without touching the bar's visibility. startProgressTimer uses it
     * to clear any earlier run.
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
        progressValue = 0;
    }

    /**
     * Registers the receiver whatever the result, and checkOverlayPermission checks the permission
     * again before any broadcast.
     */
    private void onOverlayResult(ActivityResult result) {
        registerFloatReceiver();
    }

    /**
     * Stops a running recording on the executor, not on the calling thread, then detaches the
     * camera from the video view.
     */
    private void releaseMonitor() {
        if (isRecording) {
            taskExecutor.execute(this::stopRecordingSafe);
        }
        if (videoMonitor != null) {
            videoMonitor.TK_deattachCamera();
        }
    }

    /**
     * Ends the loading bar. The play button comes back only when nothing is playing and neither
     * flag asks to keep it hidden: the full-screen click passes keepPlayButton, and the first
     * frame passes hidePlayButton.
     */
    private void resetLoading(boolean hidePlayButton, boolean keepPlayButton) {
        if (!keepPlayButton && !isPlaying) {
            if (playButton != null && !hidePlayButton) {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        isLoadingStarted = false;
        if (proLoadingLayout != null) {
            proLoadingLayout.setVisibility(View.GONE);
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        progressValue = 0;
    }

    /**
     * Runs after the microphone request from the fullscreen talk button; it behaves like
     * onSpeakPermission.
     */
    private void onFullSpeakPermission(boolean granted) {
        if (granted) {
            speakPermissionPending = false;
            toggleSpeak();
        }
    }

    /**
     * Also resets recordSeconds to 0, so startRecording starts counting from zero after its reset.
     */
    private void stopRecordTimers() {
        recordSeconds = 0;
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recordTask != null) {
            recordTask.cancel();
            recordTask = null;
        }
    }

    /**
     * Pushes the list, volume, play state and current track to the music view.
     * receiveIOCtrlMessage calls it only for the first lullaby list. The loop picks the index of
     * the entry equal to currentMusic, the last one if titles repeat.
     */
    private void refreshMusicList() {
        if (musicPlayerView == null) {
            return;
        }
        musicPlayerView.setMusicList(musicList, 0);
        if (!TextUtils.isEmpty(tutkInfo.getVolume())) {
            musicPlayerView.setCurVolume(Integer.parseInt(tutkInfo.getVolume()));
        }
        musicPlayerView.setPlayState("1".equals(musicState));
        if (currentMusic != null) {
            for (int i = 0; i < musicList.size(); i++) {
                if (currentMusic.equals(musicList.get(i))) {
                    musicPlayerView.setCurMusic(i);
                }
            }
        }
    }

    /**
     * Storage-permission callback for the record button; pendingAction decides whether a snapshot
     * or a recording starts.
     */
    private void onRecordPermission(boolean granted) {
        if (!granted) {
            return;
        }
        if ("picture".equals(pendingAction)) {
            takeSnapshotIfReady();
        } else if ("videoRecord".equals(pendingAction)) {
            toggleVideoRecord();
        }
    }

    /**
     * Same dispatch as onRecordPermission, reached through retrySnapshotPermission after the
     * one-second delay.
     */
    private void onDelayedSnapshotPermission(boolean granted) {
        if (!granted) {
            return;
        }
        if ("picture".equals(pendingAction)) {
            takeSnapshotIfReady();
        } else if ("videoRecord".equals(pendingAction)) {
            toggleVideoRecord();
        }
    }

    /**
     * Connected means session and channel up and at least one device reply received; otherwise a
     * centred toast explains it.
     */
    private boolean checkCameraConnected() {
        boolean isConnected = camera != null && camera.TK_isSessionConnected()
                && camera.TK_isChannelConnected(0)
                && !TextUtils.isEmpty(lastIoctrlJson);
        if (!isConnected) {
            if (activity != null) {
                ToastUtil.showCenter(activity, w0(R.string.camera_connet));
            }
        }
        return isConnected;
    }

    /**
     * Returns false with a toast while the device sleeps. Most controls pass through here before
     * acting.
     */
    private boolean checkAwake() {
        if (isSleeping) {
            if (activity != null) {
                ToastUtil.showCenter(activity, w0(R.string.baby_sleeping));
            }
            return false;
        }
        return true;
    }

    /**
     * Storage-permission callback for an immediate snapshot click.
     */
    private void onSnapshotPermission(boolean granted) {
        if (!granted) {
            return;
        }
        if ("picture".equals(pendingAction)) {
            takeSnapshotIfReady();
        } else if ("videoRecord".equals(pendingAction)) {
            toggleVideoRecord();
        }
    }

    /**
     * Starts or stops recording to local storage while connected. Starting locks the button for
     * about 2 seconds, shows 00:00 in the visible layout and runs startRecording on the executor.
     * Stopping clears the flag right away, so the record timer stops posting at once, and runs
     * stopRecording in the background.
     */
    private void toggleVideoRecord() {
        if (activity == null) {
            return;
        }
        if (camera != null && camera.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
            if (!isRecording) {
                if (ScreenUtils.isExternalStorageMounted()) {
                    startRecordLockTimer();
                    recordPath = FilePathUtil.createVideoFilePath(activity, camera.getDeviceId());
                    isRecording = true;
                    if (isFullscreen) {
                        fullRecordButton.setBackgroundResource(R.drawable.live_view_iv_record_disable);
                        fullRecordTimeText.setText("00:00");
                        fullRecordLayout.setVisibility(View.VISIBLE);
                    } else {
                        recordTimeText.setText("00:00");
                        recordingLayout.setVisibility(View.VISIBLE);
                        videoRecordButton.setImageResource(R.drawable.simcam_window_video_press);
                    }
                    // Records without audio only when both permission values are non-zero, the
                    // same rule setAudio uses.
                    boolean withoutAudio = permissionStatus != 0 && babyVoicePermission != 0;
                    taskExecutor.execute(() -> startRecording(withoutAudio));
                } else {
                    ToastUtil.showDefault(activity, w0(R.string.tips_no_sdcard));
                }
            } else {
                isRecording = false;
                recordSeconds = 0;
                taskExecutor.execute(this::stopRecording);
                if (isFullscreen) {
                    fullRecordTimeText.setText("");
                    fullRecordLayout.setVisibility(View.GONE);
                    fullRecordButton.setBackgroundResource(R.drawable.live_view_iv_record_enable);
                } else {
                    recordTimeText.setText("");
                    recordingLayout.setVisibility(View.GONE);
                    videoRecordButton.setImageResource(R.drawable.simcam_window_video_nonpress);
                }
            }
        }
    }

    private void onSpeakPermission(boolean granted) {
        if (granted) {
            speakPermissionPending = false;
            toggleSpeak();
        }
    }

    /**
     * Handles the device leaving sleep mode. The panel is always hidden, but the stream is
     * restarted only when the fragment is not hidden; onHiddenChanged handles the visible case
     * later.
     */
    private void wakeUp() {
        if (isFirstPlay) {
            startProgressTimer();
        }
        isSleeping = false;
        babyStateLayout.setVisibility(View.GONE);
        monitorTop.setVisibility(View.VISIBLE);
        videoMonitor.setVisibility(View.VISIBLE);
        if (!isHiddenState) {
            CameraStatsUtils.setStreamState(camera, "start");
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            setAudio(isVolumeMute);
            CameraController.getInstance().startLive(camera);
            // Detaching before attaching keeps the view from holding the camera twice.
            videoMonitor.TK_deattachCamera();
            videoMonitor.TK_attachCamera(camera, 0);
            pictureButton.setEnabled(true);
            fullSnapshotButton.setEnabled(true);
            isSleeping = false;
            isPlaying = true;
            isFirstPlay = false;
            playButton.setVisibility(View.GONE);
            monitorBackground.setVisibility(View.GONE);
            if (musicPlayerView != null) {
                musicPlayerView.setIsSleeping(false);
            }
        }
    }

    /**
     * The argument keys must match the ones initArguments reads.
     */
    public static ObveRaFragment newInstance(boolean isPlay, int permissionStatus, int babyVoicePermission, String babyAge) {
        ObveRaFragment fragment = new ObveRaFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPlay", isPlay);
        bundle.putInt("permissionStatus", permissionStatus);
        bundle.putInt("babyVoicePermission", babyVoicePermission);
        bundle.putString("babyAge", babyAge);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Posts the refresh event even when the activity is already gone, and closes the screen only
     * when it exists.
     */
    private void goBack() {
        yf.c_2.c().l(new RefreshEvent("NeedRefresh", null));
        FragmentActivity context = activity;
        if (context == null) {
            return;
        }
        ActivityNavigator.finishActivity(context);
    }

    /**
     * Resumes or starts the live view. With no network it only shows a toast and returns before
     * any flag changes, so isPlaying stays false and the play button remains.
     */
    private void startStream() {
        if (!ScreenUtils.isNetworkConnected(com.blankj.utilcode.util.c0_2.a())) {
            ToastUtil.showDefault(com.blankj.utilcode.util.c0_2.a(), StringUtils.getString(R.string.no_net));
            return;
        }
        if (camera != null && videoMonitor != null) {
            CameraController.getInstance().startLive(camera);
            pictureButton.setEnabled(true);
            fullSnapshotButton.setEnabled(true);
            videoMonitor.setVisibility(View.VISIBLE);
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            camera.TK_registerFrameInfoListener(frameInfoListener);
            CameraStatsUtils.setStreamState(camera, "start");
            // The display is started only on the first play; later plays register listeners again
            // and reattach the view to the same channel.
            if (isFirstPlay) {
                camera.TK_startShow(0, false, false, false);
            }
            videoMonitor.TK_deattachCamera();
            videoMonitor.TK_attachCamera(camera, 0);
            // Restores the user's last mute choice, with setAudio's permission rule applied.
            setAudio(isVolumeMute);
            PushManager.pushNoticeShare(userUid, camera.getDeviceId(), camera.getDeviceTag());
        }
        playButton.setVisibility(View.GONE);
        isPlaying = true;
        isFirstPlay = false;
        isReconnectStarted = false;
    }

    /**
     * Three routes: with a camera and queryOnline false, the cached online status decides between
     * connecting and showing offline; with queryOnline true, the server is asked; without a
     * camera, one is rebuilt from the device database.
     */
    private void checkDeviceStatus(boolean queryOnline) {
        if (camera != null) {
            if (!queryOnline) {
                if (camera.getOnlineStatus() == 1) {
                    connectTutk();
                } else if (camera.getOnlineStatus() == 0) {
                    showOfflineState();
                }
            } else {
                Map<String, String> map = new HashMap<>();
                map.put("deviceId", camera.getDeviceId());
                String url = UrlBuilder.getUrl("getDeviceStatus", 3);
                OkHttp3Utils.getInstance().post(url, map, new JsonCallback<BaseDataBean>() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        showOfflineState();
                    }

                    @Override
                    public void onSuccess(BaseDataBean bean) {
                        if (bean == null) {
                            Context context = activity;
                            if (context != null) {
                                ToastUtil.showLongCenter(context, context.getResources().getString(R.string.failed_to_get_data));
                            }
                            showOfflineState();
                            return;
                        }
                        // Both 1 and 0 are accepted as answers. Only the exact message "device
                        // online" leads to a connection.
                        if (1 == bean.getIs_success() || bean.getIs_success() == 0) {
                            if ("device online".equals(bean.getMsg())) {
                                connectTutk();
                                camera.setOnlineStatus(1);
                            } else {
                                showOfflineState();
                                camera.setOnlineStatus(0);
                            }
                            // data holds the Wi-Fi strength and is stored only when it parses
                            // above 0; datas holds the Wi-Fi quality.
                            if (!TextUtils.isEmpty(bean.getData()) && Integer.valueOf(bean.getData()).intValue() > 0) {
                                camera.setWifiStrength(bean.getData());
                            }
                            if (!TextUtils.isEmpty(bean.getDatas())) {
                                camera.setWifiQuality(bean.getDatas());
                            }
                            refreshWifiState();
                        }
                    }
                });
            }
        } else {
            // The id saved by getCameraEventBus under the same name and key is used to rebuild the
            // MyCamera from the database, marked online so the recursive call below goes straight
            // to connectTutk.
            String deviceId = com.blankj.utilcode.util.w_2.d("BabyFragment").i("baby_deviceId", "");
            if (!TextUtils.isEmpty(deviceId)) {
                DeviceInfoEntity entity = DeviceDbUtils.getDevice(com.blankj.utilcode.util.c0_2.a().getApplicationContext(), deviceId);
                camera = new MyCamera.Builder().setDeviceName(entity.deviceName)
                        .setUserUid(SpUtils.getString(com.blankj.utilcode.util.c0_2.a().getApplicationContext(), "USERUID"))
                        .setDeviceId(entity.deviceId).setTutkId(entity.tutkId).setOnlineStatus(1).setAccount(entity.deviceAccount)
                        .setPassword(entity.devicePassword).setDeviceType(entity.deviceType).setSceneName(entity.sceneName)
                        .setPermissionStatus(entity.permissionStatus).setShareStatus(entity.shareStatus)
                        .setBabyVoicePermission(entity.babyVoicePermission).setPushSwitch(entity.pushSwitch)
                        .setNickname(entity.nickname).setDateBirth(entity.dateBirth).setBindTime(entity.bindTime)
                        .setPermissionReview(entity.permissionReview).setPermissionControl(entity.permissionControl)
                        .setPermissionPush(entity.permissionPush).build();
                checkDeviceStatus(false);
                CameraController.getInstance().bindTitle(activity, titleText, titleFullText, camera);
                refreshWifiState();
            }
        }
    }

    /**
     * Tears down and reopens the session on every call, unlike connectTutk, which keeps live
     * connections. Listeners are registered before reconnecting so the new session's events are
     * caught. Used by the failure link and by shouldRetryConnect.
     */
    private void reconnect(boolean showProgress) {
        if (showProgress) {
            startProgressTimer();
        }
        babyStateLayout.setVisibility(View.GONE);
        monitorTop.setVisibility(View.VISIBLE);
        videoMonitor.setVisibility(View.VISIBLE);
        monitorBackground.setVisibility(View.GONE);
        isReconnectStarted = true;
        if (camera != null && SpUtils.getBoolean(activity, "registTutk")) {
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            camera.TK_registerFrameInfoListener(frameInfoListener);
            camera.TK_removeAllCmd();
            camera.TK_disconnect();
            camera.TK_connect(camera.getUid(), camera.getViewAccount(), camera.getViewPassword());
            camera.TK_start(0);
            camera.TK_startShow(0, false, false, false);
            videoMonitor.TK_deattachCamera();
            videoMonitor.TK_attachCamera(camera, 0);
            CameraStatsUtils.setStreamState(camera, "start");
            CameraController.getInstance().startLive(camera);
            sendCommand("CHECK_ONLINE");
        }
    }

    /**
     * Cancels the connect timer and task if they exist.
     */
    private void stopConnectTimer() {
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
        if (connectTask != null) {
            connectTask.cancel();
            connectTask = null;
        }
    }

    /**
     * Stores the ignored version under the device id, the key isVersionIgnored reads.
     */
    private void saveIgnoredVersion(String version) {
        String key = "" + camera.getDeviceId();
        com.blankj.utilcode.util.w_2.d("BABY").m(key, version);
    }

    /**
     * Resets the lock count and makes the record button usable again. It is public because
     * BabyHandler calls it on the third tick.
     */
    public void stopRecordLockTimer() {
        recordLockSeconds = 0;
        if (recordLockTimer != null) {
            recordLockTimer.cancel();
            recordLockTimer = null;
        }
        if (recordLockTask != null) {
            recordLockTask.cancel();
            recordLockTask = null;
        }
        videoRecordButton.setClickable(true);
        videoRecordButton.setEnabled(true);
    }

    /**
     * Ends any recording through the normal toggle, then tears down the stream with
     * needRefreshOnResume set, so v1 queries the device status again.
     */
    @Override
    public void C2() {
        super.C2();
        if (isRecording) {
            toggleVideoRecord();
        }
        stopStream(true);
    }

    /**
     * Captures the start time on the calling thread, then polls on a new thread so the caller is
     * never blocked.
     */
    public final void waitForResponse(ConnectResultCallback callback) {
        long startTime = System.currentTimeMillis();
        new Thread(() -> waitForResponseLoop(callback, startTime)).start();
    }

    /**
     * Opens the daily clips screen with request code 3 for this device.
     */
    public final void openEveryDayClips() {
        Bundle bundle = new Bundle();
        if (camera != null) {
            bundle.putString("deviceId", camera.getDeviceId());
        }
        bundle.putInt("permissionStatus", permissionStatus);
        bundle.putString("flag", "baby");
        bundle.putInt("deviceType", 3);
        ActivityNavigator.startActivityForResult(activity, BabyEveryDayClipsActivity.class, bundle, 3);
    }

    /**
     * Shows the "connection failed" panel with a clickable link. The link calls reconnect(true),
     * so the loading bar runs again. It also stops the response wait, so waitForResponseLoop
     * exits, and ends any recording.
     */
    public final void showConnectFailed(int textColor) {
        resetLoading(false, false);
        dismissLoading();
        isWaitingResponse = false;
        isOffline = true;
        babyStateLayout.setVisibility(View.VISIBLE);
        monitorTop.setVisibility(View.INVISIBLE);
        deviceStateText01.setVisibility(View.GONE);
        deviceStateIcon.setImageResource(R.drawable.device_disconnect);
        deviceStateIcon.setEnabled(false);
        SpanUtils.t(deviceStateText).c(q0().getString(R.string.doorbell_connect_failed)).m(q0().getColor(textColor))
                .a(q0().getString(R.string.doorbell_reconnect)).m(q0().getColor(R.color.app_color))
                .i(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        reconnect(true);
                    }
                }).f();
        updateWifiIcon();
        if (isRecording) {
            toggleVideoRecord();
        }
    }

    /**
     * Hides the cards and sets isFmLaunched before leaving, so stopStream keeps the connection
     * while the music screen is open.
     */
    public final void openMusic() {
        updateCards(false);
        isFmLaunched = true;
        isAutoPlay = false;
        yf.c_2.c().o(new CameraSetEvent("camera", camera));
        CameraController.getInstance().openMusic(camera, speakerFlag, permissionStatus, currentMusic, musicList);
    }

    /**
     * Stops talk and marks playback open. v1 later clears the flag and restarts the live stream if
     * it was not playing.
     */
    public final void openPlayback() {
        resetLoading(false, false);
        if (isSpeaking) {
            toggleSpeak();
        }
        isInPlayback = true;
        yf.c_2.c().o(new CameraSetEvent("camera", camera));
        CameraController.getInstance().openPlayback(permissionStatus, babyVoicePermission);
    }

    /**
     * Opens the sleep report for this device. It needs a non-null camera, which the click branch
     * checks.
     */
    public final void openSleepReport() {
        isAutoPlay = false;
        updateCards(false);
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", camera.getDeviceId());
        bundle.putInt("deviceType", 3);
        ActivityNavigator.startActivity(hostActivity, SleepReportActivity.class, bundle);
    }

    /**
     * Resets the state-6/8 retry budget so a later connection attempt gets three retries again,
     * then shows the failure panel.
     */
    public final void onNoVideoTimeout() {
        connectRetryCount = 0;
        showConnectFailed(R.color.white);
    }

    /**
     * -1 is Activity.RESULT_OK. Request 3 (clips) only restores audio. Request 1 (settings) copies
     * back the values the settings screen may have changed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        Bundle extras = data.getExtras();
        if (extras == null) {
            return;
        }
        if (-1 == resultCode) {
            if (requestCode != 1) {
                if (requestCode == 3) {
                    setAudio(isVolumeMute);
                }
            } else {
                resolution = extras.getString("baby_RES");
                temperatureUnit = extras.getString("temperature_unit");
                volume = extras.getString("VOLUME");
                musicList = extras.getStringArrayList("musicList");
                String deviceName = extras.getString("deviceName");
                recordTime = extras.getString("record_time");
                isH265 = extras.getBoolean("isH265Encode");
                boolean needReattach = extras.getBoolean("");
                if (!TextUtils.isEmpty(deviceName)) {
                    titleText.setText(deviceName);
                    titleText.setSingleLine(true);
                    titleText.setSelected(true);
                    titleFullText.setText(deviceName);
                    if (camera != null) {
                        camera.setDeviceName(deviceName);
                    }
                }
                // When settings ask for a reattach and the stream is live, the view is reattached
                // after 3 seconds in reattachMonitor, so the device has time to apply the change.
                if (needReattach) {
                    if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0) && isPlaying && !isFirstPlay) {
                        CameraStatsUtils.setStreamState(camera, "start");
                        new Handler().postDelayed(this::reattachMonitor, 3000L);
                    }
                }
                // If the stream had been stopped, coming back from settings restarts it with the
                // loading bar.
                if (!isPlaying) {
                    isAutoPlay = false;
                    startStream();
                    startProgressTimer();
                    videoMonitor.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ConnectStateListener, otherwise this cast throws
        // ClassCastException.
        stateListener = (ConnectStateListener) context;
    }

    /**
     * True when the stored value for this device equals the given version, for example "205" after
     * the user chose to ignore 205.
     */
    public final boolean isVersionIgnored(String version) {
        String key = "" + camera.getDeviceId();
        return version.equals(com.blankj.utilcode.util.w_2.d("BABY").h(key));
    }

    // Polls until the device answers, the connection is up or 20 seconds have passed
    public final void waitForResponseLoop(ConnectResultCallback callback, long startTime) {
        // The loop runs until something outside sets isWaitingResponse false, mainly
        // receiveIOCtrlMessage on the first reply.
        while (isWaitingResponse) {
            if (callback == null) {
                isTimedOut = false;
                break;
            }
            // A reply or state 2 reports success and keeps looping. onConnectResult does nothing
            // for true, so only the timeout path below posts anything.
            if (!TextUtils.isEmpty(lastIoctrlJson) || receiveCode == 2) {
                callback.onResult(true);
                isTimedOut = false;
                continue;
            }
            // After 20 seconds without state 2 the callback gets whether any reply arrived.
            // isTimedOut is set, which stops receiveNoVideoDataTimeOut from also reporting a
            // failure.
            if (System.currentTimeMillis() - startTime > 20000L && receiveCode != 2) {
                callback.onResult(!TextUtils.isEmpty(lastIoctrlJson));
                isTimedOut = true;
                break;
            }
        }
    }

    /**
     * A failed wait posts MSG_CONNECT_TIMEOUT with a fixed message. BabyHandler then tears down
     * and reconnects, and that connect starts the next 20-second wait.
     */
    public final void onConnectResult(boolean connected) {
        if (!connected) {
            Message message = new Message();
            message.what = BabyHandler.MSG_CONNECT_TIMEOUT;
            Bundle bundle = new Bundle();
            bundle.putString("message", "\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u91cd\u8fde");
            message.setData(bundle);
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Bridge from the DeviceDialogUtil callback to showFirmwareDialog; the Unit return fits the
     * Kotlin function type.
     */
    public final Unit onFirmwareDialogResult(String title, String content, Integer type, String deviceId) {
        showFirmwareDialog(title, content, type, deviceId);
        return Unit.INSTANCE;
    }

    /**
     * Delayed by 500 ms from initArguments when permissionStatus is 0.
     */
    public final void showSettingEntry() {
        settingText.setVisibility(View.VISIBLE);
        sleepButton.setVisibility(View.VISIBLE);
        spaceView.setVisibility(View.GONE);
    }

    /**
     * Passes the fence and sensor values gathered from device replies to the fence screen through
     * the router path, and posts the camera first so that screen can find it.
     */
    @Override
    public void onFenceSetClick(DialogFragment dialog) {
        dialog.x2();
        Bundle bundle = new Bundle();
        bundle.putString("baby_FENCE", fenceFlag);
        bundle.putString("baby_RES", resolution);
        bundle.putString("baby_FH", fhStatus);
        bundle.putString("baby_HUMIDITY", humidityValue);
        bundle.putString("baby_TEMPERATURE", temperatureValue);
        bundle.putString("baby_dis_DANGER", dangerDisplay);
        bundle.putString("baby_dis_FENCE", fenceDisplay);
        bundle.putString("baby_set_FENCE", fenceActivity);
        bundle.putString("FENCEDET_TIME", fenceDetectTime);
        bundle.putString("FENCEDET_SENSE", fenceSense);
        bundle.putString("FLAG_AROUT", "fence");
        bundle.putInt("RECEIVE_CODE", receiveCode);
        if (camera != null) {
            yf.c_2.c().o(new CameraEvent2("camera", camera));
        }
        u1.a_2.c().a("/baby/BabyFenceActivity").with(bundle).navigation(activity);
    }

    /**
     * Runs 3 seconds after a settings change that needs a reattach. It registers the listeners
     * again, reattaches the view and clears the loading bar.
     */
    public final void reattachMonitor() {
        camera.TK_registerIOTCListener(camera.iotcListener);
        camera.TK_registerVideoDataListeners(camera.videoDataListener);
        videoMonitor.TK_deattachCamera();
        videoMonitor.TK_attachCamera(camera, 0);
        resetLoading(false, false);
    }

    /**
     * which 0 asks CameraController to start the firmware update. which 1 checks the release notes
     * again, but only for permission 0 with firmware flag "1" and a known newVersion.
     */
    @Override
    public void onUpdateClick(DialogFragment dialog, int which) {
        dialog.w2();
        if (which == 0) {
            if (camera != null) {
                CameraController.getInstance().startFirmwareUpdate(camera, firmwareVersion, firmwareFlag, betaVersion);
            }
        } else if (which == 1 && !TextUtils.isEmpty(firmwareFlag) && !TextUtils.isEmpty(newVersion) && "1".equals(firmwareFlag) && permissionStatus == 0) {
            checkFirmwareUpdate(newVersion);
        }
    }

    /**
     * Stops every timer and the waiting loop and resets the connection counters before the views
     * go away.
     */
    @Override
    public void onDestroyView() {
        FragmentActivity context = activity;
        if (context != null) {
            QualityDialog.with(context).dismiss();
            ResolutionPopup.with(activity).dismiss();
        }
        stopRecordLockTimer();
        dismissLoading();
        stopRecordTimers();
        stopConnectTimer();
        lastIoctrlJson = "";
        isWaitingResponse = false;
        isReconnectStarted = false;
        isAutoPlay = true;
        reconnectCount = 0;
        connectRetryCount = 0;
        yf.c_2.c().o(new DeviceVisibilityEvent(true));
        // Removes queued messages, so tasks that posted just before cancellation cannot reach the
        // views of a destroyed layout.
        uiHandler.removeCallbacksAndMessages(null);
        if (camera != null) {
            CameraStatsUtils.setStreamState(camera, "stop");
            releaseMonitor();
            CameraController.getInstance().release(camera);
        }
        yf.c_2.c().u(this);
        if (updateDialog != null) {
            updateDialog.x2();
        }
        if (firmwareDialog != null) {
            firmwareDialog.x2();
        }
        if (wifiCountdown != null) {
            wifiCountdown.cancel();
            wifiCountdown = null;
        }
        super.onDestroyView();
    }

    /**
     * Resolution choice from the fullscreen quality dialog. It goes through the same
     * CameraController call as the portrait popup.
     */
    public final void onFullResolutionSelected(int resolution) {
        CameraController.getInstance().changeResolution(activity, camera, isRecording, resolution, uiHandler, isPlaying, videoMonitor, qualityButton, qualityButtonFull);
    }

    /**
     * Sends the lamp state to the device. The icon is corrected later by the NightLamp field of
     * the reply.
     */
    public final void setNightLamp(boolean isOpen) {
        sendCommand(!isOpen ? "NIGHT_LAMP,0" : "NIGHT_LAMP,1");
    }

    public final void onResolutionSelected(int resolution) {
        CameraController.getInstance().changeResolution(activity, camera, isRecording, resolution, uiHandler, isPlaying, videoMonitor, qualityButton, qualityButtonFull);
    }

    /**
     * Takes the camera from the event and saves its device id under "baby_deviceId", which
     * checkDeviceStatus uses to rebuild the camera when none is set.
     */
    @l_2(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(CameraSetEvent event) {
        if (!TextUtils.isEmpty(event.getKey()) && event.getKey().equals("camera") && event.getValue() != null) {
            MyCamera myCamera = (MyCamera) event.getValue();
            camera = myCamera;
            if (myCamera != null && !TextUtils.isEmpty(myCamera.getDeviceId())) {
                com.blankj.utilcode.util.w_2.d("BabyFragment").m("baby_deviceId", camera.getDeviceId());
            }
            if (camera != null) {
                cameraUid = camera.getUid();
            }
        }
    }

    /**
     * Blocks the talk and voice buttons with a toast when both permission values are non-zero.
     */
    public final boolean checkVoicePermission() {
        if (permissionStatus != 0 && babyVoicePermission != 0) {
            FragmentActivity context = activity;
            if (context != null) {
                ToastUtil.showDefault(context, w0(R.string.account_authorization));
            }
            return false;
        }
        return true;
    }

    /**
     * When hidden, the stream is suspended but the session kept: phone sound and video listeners
     * are removed, talking and recording end, and a DeviceTabAdapter event reports whether the
     * camera is still connected. When shown again, the listeners come back and CHECK_ONLINE asks
     * for fresh state; the view itself is only reattached by play or wakeUp.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        isHiddenState = hidden;
        if (hidden) {
            if (activity == null) {
                return;
            }
            isAutoPlay = false;
            resetLoading(false, false);
            if (camera != null) {
                isPlaying = false;
                CameraStatsUtils.setStreamState(camera, "suspend");
                camera.TK_stopSoundToPhone(0);
                camera.TK_unregisterVideoDataListeners(camera.videoDataListener);
                if (camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                    yf.c_2.c().o(new DeviceTabAdapter("camera", camera, true));
                } else {
                    yf.c_2.c().o(new DeviceTabAdapter("camera", camera, false));
                }
                if (isSpeaking) {
                    updateSpeakIcon(false);
                    camera.TK_stopSoundToDevice(0);
                    isSpeaking = false;
                    musicPlayerView.setTalkState(false);
                }
                if (isRecording) {
                    toggleVideoRecord();
                }
                // After a real play, a thumbnail is saved if video was on screen; on the first
                // play there is no frame yet, so the saved thumbnail is shown instead.
                if (!isFirstPlay) {
                    if (isVideoReady || isFrameReceived) {
                        isSuspended = true;
                        if (playButton.getVisibility() != View.VISIBLE && ScreenUtils.isExternalStorageMounted() && camera != null) {
                            CameraController.getInstance().saveThumbnail(activity, camera);
                        }
                    }
                } else {
                    videoMonitor.setVisibility(View.GONE);
                    refreshThumbnail();
                }
            }
            pictureButton.setEnabled(false);
            fullSnapshotButton.setEnabled(false);
            playButton.setVisibility(View.VISIBLE);
            AspectRatioUtils.setAspectHeight(activity, monitorBackground);
            monitorBackground.setVisibility(View.VISIBLE);
            videoMonitor.TK_deattachCamera();
        } else {
            isSuspended = false;
            if (camera != null) {
                camera.TK_registerIOTCListener(camera.iotcListener);
                camera.TK_registerVideoDataListeners(camera.videoDataListener);
                sendCommand("CHECK_ONLINE");
                CameraStatsUtils.setStreamState(camera, "start");
            }
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Runs one second after a delayed snapshot click and clears the delay before asking for
     * storage again.
     */
    public final void retrySnapshotPermission() {
        isSnapshotDelayed = false;
        PermissionUtils.requestStorage(activity, granted -> onDelayedSnapshotPermission(granted));
    }

    /**
     * Stores false under "BABYCAM", which MSG_FENCE_TIP reads, so the fence tip never appears
     * again for this user.
     */
    @Override
    public void onFenceNotRemindClick(DialogFragment dialog) {
        dialog.x2();
        isFenceTipEnabled = false;
        SpUtils.putBoolean(activity, "BABYCAM", Boolean.FALSE);
    }

    /**
     * Posted 1.5 seconds after v1 so snapshots can be requested directly again.
     */
    public final void clearSnapshotDelay() {
        isSnapshotDelayed = false;
    }

    /**
     * Shows a decoded thumbnail behind the video; a null bitmap leaves the old image.
     */
    public final Unit showThumbnailBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            monitorBackground.setImageBitmap(bitmap);
        }
        return Unit.INSTANCE;
    }

    /**
     * Saves a thumbnail only when a frame is actually on screen in portrait: not first play, not
     * suspended, sleeping or fullscreen, video ready or a frame received, play button hidden, no
     * settings or playback open, and storage mounted.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (activity == null) {
            return;
        }
        if (!isFirstPlay && !isSuspended && !isSleeping && !isFullscreen && (isVideoReady || isFrameReceived) && playButton.getVisibility() != View.VISIBLE
                && !isInSettings && !isInPlayback && ScreenUtils.isExternalStorageMounted() && camera != null) {
            CameraController.getInstance().saveThumbnail(activity, camera);
        }
    }

    /**
     * Decodes the thumbnail only when the file check passed.
     */
    public final Unit onThumbnailChecked(String path, Boolean valid) {
        if (valid) {
            SimThumbnailUtils.getThumbnail(path, this::showThumbnailBitmap);
        }
        return Unit.INSTANCE;
    }

    /**
     * Dispatches every button by view id. Most actions first pass checkAwake, checkCameraConnected
     * or checkVoicePermission, which show their own toasts.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.full_screen) {
            // Keeps the play button while switching, then starts the stream in landscape if it was
            // stopped.
            resetLoading(false, true);
            if (camera != null) {
                enterFullscreen();
                if (!isPlaying) {
                    startStream();
                    startProgressTimer();
                    videoMonitor.setVisibility(View.VISIBLE);
                }
            }
        } else if (viewId == R.id.float_window || viewId == R.id.full_float_window) {
            // Without overlay permission, a dialog explains it and sends the user to the system
            // page through overlayLauncher; the float window opens on a later click.
            if (!Settings.canDrawOverlays(hostActivity)) {
                CommonDialog.getOrCreate(hostActivity)
                        .setTitleAndColor(q0().getString(R.string.float_window_permission), q0().getColor(R.color.basis_black, null))
                        .setContentAndColor(q0().getString(R.string.float_window_permission_tips), q0().getColor(R.color.basis_black, null))
                        .setCancelText(w0(R.string.Cancel))
                        .setConfirmTextAndColor(w0(R.string.dialog_permission_confirm), q0().getColor(R.color.growth_tips_color, null))
                        .setListener(new DialogClickListener() {
                            @Override
                            public void onCancel(Dialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onConfirm(Dialog dialog) {
                                dialog.dismiss();
                                overlayLauncher.launch(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"));
                            }
                        }).show();
            } else {
                checkOverlayPermission();
            }
        } else if (viewId == R.id.iv_play) {
            if (camera != null) {
                startStream();
                startProgressTimer();
            }
        } else if (viewId == R.id.quality_change) {
            if (activity == null) {
                return;
            }
            // Resolution cannot change while recording. A second click closes an open popup
            // instead of opening another one.
            if (checkCameraConnected()) {
                if (isRecording) {
                    Context context = activity;
                    ToastUtil.showCenter(context, context.getResources().getString(R.string.live_view_record_resolution_block));
                    return;
                }
                if (activity.isFinishing()) {
                    return;
                }
                if (ResolutionPopup.with(activity).isShowing()) {
                    ResolutionPopup.with(activity).dismiss();
                } else {
                    ResolutionPopup.with(activity).setup("baby", portraitTitleLayout, monitorTop, CameraController.getInstance().getResolutions(), true, this::onResolutionSelected)
                            .showDelayed(200L);
                }
            }
        } else if (viewId == R.id.bt_videoRecord || viewId == R.id.btn_full_videoRecord) {
            if (checkAwake() && isPlaying) {
                pendingAction = "videoRecord";
                PermissionUtils.requestStorage(activity, granted -> onRecordPermission(granted));
            }
        } else if (viewId == R.id.bt_picture || viewId == R.id.btn_full_snapshot) {
            if (checkAwake() && isPlaying) {
                pendingAction = "picture";
                // A delayed snapshot waits one second before asking for permission.
                if (isSnapshotDelayed) {
                    new Handler().postDelayed(this::retrySnapshotPermission, 1000L);
                } else {
                    PermissionUtils.requestStorage(activity, granted -> onSnapshotPermission(granted));
                }
            }
        } else if (viewId == R.id.bt_speak) {
            if (checkVoicePermission() && checkAwake() && isPlaying) {
                PermissionUtils.requestMicrophone(activity, granted -> onSpeakPermission(granted));
            }
        } else if (viewId == R.id.bt_voice) {
            if (isPlaying && checkVoicePermission() && checkAwake()) {
                toggleVoice();
            }
        } else if (viewId == R.id.iv_light) {
            if (checkAwake()) {
                // The local flag and command flip at once; the next reply's NightLamp value fixes
                // the icon.
                if (isNightLamp) {
                    isNightLamp = false;
                    setNightLamp(false);
                } else {
                    isNightLamp = true;
                    setNightLamp(true);
                }
            }
        } else if (viewId == R.id.iv_back) {
            goBack();
        } else if (viewId == R.id.iv_sleep) {
            if (checkCameraConnected()) {
                showSleepModeDialog(true);
            }
        } else if (viewId == R.id.tv_device_state01) {
            if (checkCameraConnected()) {
                showSleepModeDialog(false);
            }
        } else if (viewId == R.id.fullback_video) {
            exitFullscreen();
        } else if (viewId == R.id.btn_local_voice) {
            if (checkVoicePermission() && checkAwake() && isPlaying) {
                toggleVoice();
            }
        } else if (viewId == R.id.btn_full_speak) {
            if (checkVoicePermission() && checkAwake() && isPlaying) {
                PermissionUtils.requestMicrophone(activity, granted -> onFullSpeakPermission(granted));
            }
        } else if (viewId == R.id.qualitychange_bt) {
            FragmentActivity context = activity;
            if (context == null) {
                return;
            }
            if (isRecording) {
                ToastUtil.showCenter(context, context.getResources().getString(R.string.live_view_record_resolution_block));
                return;
            }
            if (context.isFinishing()) {
                return;
            }
            if (QualityDialog.with(activity).isShowing()) {
                QualityDialog.with(activity).dismiss();
            } else if (!activity.isFinishing()) {
                QualityDialog.with(activity).setData(CameraController.getInstance().getResolutions(), "baby").setOnSelectListener(this::onFullResolutionSelected).show();
            }
        } else if (viewId == R.id.card_sleep) {
            if (ClickUtils.isFastClickSlow(sleepCard, true)) {
                return;
            }
            if (camera != null) {
                openSleepReport();
            }
        } else if (viewId == R.id.card_fm) {
            if (ClickUtils.isFastClickSlow(sleepCard, true)) {
                return;
            }
            if (checkCameraConnected() && checkAwake()) {
                openMusic();
            }
        } else if (viewId == R.id.iv_fm_detail) {
            FragmentActivity context = activity;
            if (context == null) {
                return;
            }
            if (isSleeping) {
                ToastUtil.showCenter(context, w0(R.string.baby_sleeping));
                return;
            }
            if (ClickUtils.isFastClickSlow(fmDetailButton, true)) {
                return;
            }
            // The FM detail screen needs a live connection and at least one parsed reply.
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0) && tutkInfo != null) {
                updateCards(false);
                yf.c_2.c().o(new CameraEvent2("camera", camera));
                CameraController.getInstance().openMusicDetail(permissionStatus, speakerFlag, camera, currentMusic, musicList);
                isFmLaunched = true;
                isAutoPlay = false;
            } else {
                ToastUtil.showCenter(activity, w0(R.string.camera_connet));
            }
        } else if (viewId == R.id.iv_fm_cancel) {
            if (activity == null) {
                return;
            }
            if (ClickUtils.isFastClickSlow(fmDetailButton, true)) {
                return;
            }
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0) && tutkInfo != null) {
                // When the album is "Music" and playId "0", the track is paused with the lullaby
                // command; any other album or id is paused with the FM command built from curAlbum
                // and playId.
                if ("Music".equals(curAlbum) && "0".equals(playId)) {
                    sendCommand("SET_LULLABY_PLAY,pause," + currentMusic);
                } else {
                    sendCommand("SET_FM_PLAY," + curAlbum + "," + playId + ",pause");
                }
            } else {
                ToastUtil.showCenter(activity, w0(R.string.camera_connet));
            }
        } else if (viewId == R.id.tv_playback_setting) {
            if (activity == null) {
                return;
            }
            if (checkCameraConnected() && checkAwake()) {
                // SD state "1" shows the "no SD card" toast instead of opening playback.
                if (!TextUtils.isEmpty(sdState) && "1".equals(sdState)) {
                    ToastUtil.showDefault(activity, q0().getString(R.string.playback_no_sdcard));
                } else if (camera != null) {
                    openPlayback();
                }
            }
        }
    }

    /**
     * Rotation alone switches layouts: landscape enters fullscreen, any other orientation leaves
     * it.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullscreen();
        } else {
            exitFullscreen();
        }
    }

    /**
     * When the event says stopped, it only resets the record timer and flag; the icons are not
     * changed here.
     */
    @l_2(sticky = true, threadMode = ThreadMode.MAIN)
    public void onReceiveBabyFragmentStopRecord(StopRecordEvent event) {
        if (event.stopped) {
            stopRecordTimers();
            isRecording = false;
        }
    }

    /**
     * Updates the quality button for the new resolution.
     */
    @l_2(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSwitchResolution(ResolutionEvent event) {
        CameraController.getInstance().switchResolution(event.resolution, qualityButton);
        yf.c_2.c().s(event);
    }

    /**
     * Runs on a background thread. Only a successful capture posts the toast message and registers
     * the file with the media database; exceptions are printed and ignored.
     */
    public final void takeSnapshot() {
        try {
            if (camera.TK_setSnapshotByCurrentBitmap(0, snapshotPath, Long.MAX_VALUE, false)) {
                Message message = uiHandler.obtainMessage();
                message.what = BabyHandler.MSG_SNAPSHOT_OK;
                uiHandler.sendMessage(message);
                MediaFileDBUtils.notifyImageChanged(snapshotPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void clearSnapshotIcon() {
        pictureButton.setImageResource(R.drawable.simcam_window_picture_nonpress);
    }

    /**
     * Stop used by releaseMonitor during teardown: unlike stopRecording, it shows no toast and
     * does not inspect the file.
     */
    public final void stopRecordingSafe() {
        try {
            camera.TK_stopRecording(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Main handler of device replies. A reply may carry only some fields, so each one is applied
     * only when present, and earlier values stay otherwise.
     */
    @l_2(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(IoCtrlEvent event) {
        dismissLoading();
        if (event == null) {
            return;
        }
        // Any non-empty reply counts as proof of connection: it ends waitForResponseLoop and
        // enables checkCameraConnected.
        lastIoctrlJson = event.getMessage();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(lastIoctrlJson)) {
            // If a reconnect finished while the user had not pressed play, the stream is suspended
            // again and the play button stays the way in.
            if (!isPlaying && isReconnectStarted && camera != null && playButton.getVisibility() == View.VISIBLE) {
                CameraStatsUtils.setStreamState(camera, "suspend");
                isReconnectStarted = false;
            }
            isWaitingResponse = false;
            tutkInfo = gson.fromJson(lastIoctrlJson, BabyTutkInfoBean.class);
            // Only the CHECK_ONLINE reply is kept as the device-info JSON for settings, since
            // other commands return other field sets.
            if ("CHECK_ONLINE".equals(tutkInfo.getREQUEST_CMD())) {
                deviceInfoJson = lastIoctrlJson;
            }
            if (tutkInfo.getNightLamp() != null) {
                if ("0".equals(tutkInfo.getNightLamp())) {
                    isNightLamp = false;
                    lightButton.setImageResource(R.drawable.ic_night_light);
                } else {
                    isNightLamp = true;
                    lightButton.setImageResource(R.drawable.ic_night_light_press);
                }
            }
            // YSGN "1" means sleeping. Any other value only clears the flag; waking the stream
            // happens in the SET_SLEEP_MODE branch through wakeUp.
            if (tutkInfo.getYSGN() != null) {
                if ("1".equals(tutkInfo.getYSGN())) {
                    showSleepingState();
                } else {
                    isSleeping = false;
                    if (musicPlayerView != null) {
                        musicPlayerView.setIsSleeping(false);
                    }
                }
            }
            // The speaker toast appears once after a play or stop sets showSpeakerTips.
            if (tutkInfo.getSPEAKER() != null) {
                speakerFlag = tutkInfo.getSPEAKER();
                if ("1".equals(speakerFlag) && showSpeakerTips) {
                    showSpeakerTips = false;
                    Context context = activity;
                    ToastUtil.showCenter(context, context.getResources().getString(com.bridarex.baselib.R.string.baby_voice_music_tips));
                }
            }
            // FENCE "0" asks BabyHandler for the fence tip, which checks age, preference and
            // permission before showing it.
            if (tutkInfo.getFENCE() != null) {
                fenceFlag = tutkInfo.getFENCE();
                if (fenceFlag.equals("0")) {
                    uiHandler.sendEmptyMessage(BabyHandler.MSG_FENCE_TIP);
                }
            }
            if (!TextUtils.isEmpty(tutkInfo.getRECORDTIME())) {
                recordTime = tutkInfo.getRECORDTIME();
            }
            if (tutkInfo.getCUR_MUSIC() != null) {
                currentMusic = tutkInfo.getCUR_MUSIC();
            }
            if (tutkInfo.getRES() != null) {
                resolution = tutkInfo.getRES();
                CameraController.getInstance().updateResolutionButtons(qualityButton, qualityButtonFull, resolution);
            }
            if (tutkInfo.getFH() != null) {
                fhStatus = tutkInfo.getFH();
            }
            if (tutkInfo.getDANGER_DISPLAY() != null) {
                dangerDisplay = tutkInfo.getDANGER_DISPLAY();
            }
            if (tutkInfo.getFENCE_DISPLAY() != null) {
                fenceDisplay = tutkInfo.getFENCE_DISPLAY();
            }
            if (tutkInfo.getFENCE_ACTIVITY() != null) {
                fenceActivity = tutkInfo.getFENCE_ACTIVITY();
            }
            if (tutkInfo.getFENCEDET_TIME() != null) {
                fenceDetectTime = tutkInfo.getFENCEDET_TIME();
            }
            if (tutkInfo.getFENCEDET_SENSE() != null) {
                fenceSense = tutkInfo.getFENCEDET_SENSE();
            }
            if (tutkInfo.getTEMPERATURE() != null && tutkInfo.getTEMPERATURE_UNIT() != null) {
                temperatureValue = tutkInfo.getTEMPERATURE();
                temperatureUnit = tutkInfo.getTEMPERATURE_UNIT();
            }
            if (tutkInfo.getHUMIDITY() != null) {
                humidityValue = tutkInfo.getHUMIDITY();
            }
            // newVersion is the part after the slash: "198/205" gives "205". Without a slash
            // newVersion keeps its earlier value.
            if (tutkInfo.getVER() != null) {
                firmwareVersion = tutkInfo.getVER();
                if (firmwareVersion.contains("/")) {
                    newVersion = firmwareVersion.substring(firmwareVersion.indexOf("/") + 1);
                }
                // The device notice is shown while nothing is stored under this reply's DEVID. u2
                // clears that stored value on a new day.
                if (TextUtils.isEmpty(SpUtils.getString(activity, tutkInfo.getDEVID())) && !TextUtils.isEmpty(firmwareVersion)) {
                    showDeviceNotice(firmwareVersion, tutkInfo.getDEVID());
                }
            }
            // "1" means an upgrade package is available
            if (tutkInfo.getFIRMWARE() != null) {
                firmwareFlag = tutkInfo.getFIRMWARE();
                // For permission 0 the update badge appears and the release notes are fetched.
                // Otherwise the badge is hidden and the server is asked for the latest version
                // once, until newVersionChecked is set.
                if ("1".equals(firmwareFlag) && permissionStatus == 0) {
                    updateTipsImage.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(newVersion)) {
                        checkFirmwareUpdate(newVersion);
                    }
                } else {
                    updateTipsImage.setVisibility(View.GONE);
                    if (!newVersionChecked) {
                        checkNewVersion();
                    }
                }
            }
            if (tutkInfo.getBETA() != null) {
                betaVersion = tutkInfo.getBETA();
            }
            // The reply to CHECK_UPDATE, sent by compareDeviceVersion, runs the same badge and
            // release-note logic.
            if ("CHECK_UPDATE".equals(tutkInfo.getREQUEST_CMD())) {
                firmwareFlag = tutkInfo.getFIRMWARE();
                if ("1".equals(firmwareFlag) && permissionStatus == 0) {
                    updateTipsImage.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(newVersion)) {
                        checkFirmwareUpdate(newVersion);
                    }
                }
            }
            // Confirms a sleep-mode change: "1" shows the sleeping panel, anything else restarts
            // the stream through wakeUp.
            if ("SET_SLEEP_MODE".equals(tutkInfo.getREQUEST_CMD()) && tutkInfo.getYSGN() != null) {
                if ("1".equals(tutkInfo.getYSGN())) {
                    showSleepingState();
                } else {
                    wakeUp();
                }
            }
            tutkInfoList.add(tutkInfo);
            if (tutkInfo.getMusicState() != null) {
                musicState = tutkInfo.getMusicState();
                // Playing music shows the FM bar, but only for a reply from this camera's device
                // id and only when the bar was hidden, so the marquee is not restarted by every
                // reply.
                if ("1".equals(musicState)) {
                    if (!TextUtils.isEmpty(tutkInfo.getDEVID())) {
                        if (camera != null && camera.getDeviceId().equals(tutkInfo.getDEVID())) {
                            musicPlayerView.setPlayState(true);
                            if (fmButtonLayout.getVisibility() == View.GONE) {
                                fmButtonLayout.setVisibility(View.VISIBLE);
                                if (!TextUtils.isEmpty(currentMusic) && currentMusicText != null) {
                                    // Titles longer than four characters get a 110 dp limit; when
                                    // music stops, the label goes back to the tip text with a 120
                                    // dp limit.
                                    if (currentMusic.length() > 4) {
                                        CameraController.getInstance().setTextMaxWidth(currentMusicText, R.dimen.dp_110);
                                    }
                                    currentMusicText.setText(hostActivity.getResources().getString(R.string.device_playing) + currentMusic);
                                    CameraController.getInstance().startMarquee(currentMusicText);
                                }
                            }
                        }
                    }
                } else {
                    musicPlayerView.setPlayState(false);
                    fmButtonLayout.setVisibility(View.GONE);
                    if (currentMusicText != null) {
                        CameraController.getInstance().setTextMaxWidth(currentMusicText, R.dimen.dp_120);
                        currentMusicText.setText(A0(R.string.baby_FM_tips));
                    }
                }
            }
            // Both commands answer with the lullaby list
            if ("SET_LULLABY_PLAY".equals(tutkInfo.getREQUEST_CMD()) || "GET_LULLABY_LIST".equals(tutkInfo.getREQUEST_CMD())) {
                if (musicList != null && musicList.size() > 0) {
                    musicList.clear();
                }
                // The six slots are copied in order, and empty slots are skipped, so a list with
                // three titles gives three entries.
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
                    currentMusic = tutkInfo.getCUR_MUSIC();
                }
                if (tutkInfo.getCUR_ALBUM() != null) {
                    curAlbum = tutkInfo.getCUR_ALBUM();
                }
                if (tutkInfo.getCUR_PLAYID() != null) {
                    playId = tutkInfo.getCUR_PLAYID();
                }
                if (!TextUtils.isEmpty(musicPlayerView.getCurMusic()) && currentMusic != null) {
                    for (int i = 0; i < musicList.size(); i++) {
                        if (currentMusic.equals(musicList.get(i))) {
                            musicPlayerView.setCurMusic(i);
                        }
                    }
                }
                // Only the first list pushes the whole state into the music view; later lists only
                // update the current-track index above.
                if (!musicLoaded) {
                    musicLoaded = true;
                    refreshMusicList();
                }
            }
            if (tutkInfo.getVolume() != null) {
                volume = tutkInfo.getVolume();
                if (musicPlayerView != null) {
                    musicPlayerView.setCurVolume(Integer.parseInt(volume));
                }
            }
            if (tutkInfo.getSET_ENCODE_H265() != null) {
                isH265 = tutkInfo.getSET_ENCODE_H265().equals("1");
            }
            // SD states "1" and "2" show the card icon and spacer; any other value hides them.
            if (tutkInfo.getSD_STATE() != null) {
                sdState = tutkInfo.getSD_STATE();
                if (!"1".equals(sdState) && !"2".equals(sdState)) {
                    sdcardIcon.setVisibility(View.GONE);
                    CameraController.getInstance().hideSdCardState(permissionStatus, spaceView);
                } else {
                    sdcardIcon.setVisibility(View.VISIBLE);
                    spaceView.setVisibility(View.VISIBLE);
                    CameraController.getInstance().showSdCardState(permissionStatus, spaceView, titleText);
                }
            }
            // Debug replies show the buffer usage and frame send result in a toast.
            if ("TUTK_DBGINFO".equals(tutkInfo.getREQUEST_CMD())) {
                String frameSendResult = tutkInfo.getFrameSendResult();
                String bufUsageRate = tutkInfo.getBufUsageRate();
                if (!TextUtils.isEmpty(frameSendResult) && !TextUtils.isEmpty(bufUsageRate)) {
                    ToastUtil.showDefault(activity, "[" + bufUsageRate + "," + frameSendResult + "]");
                }
            }
            // The lullaby state goes to other screens only with a list reply that has both a
            // current track and a play state.
            if (currentMusic != null && musicState != null && "GET_LULLABY_LIST".equals(tutkInfo.getREQUEST_CMD())) {
                yf.c_2.c().o(new LullabyMusicEvent(musicState, currentMusic));
            }
        }
        yf.c_2.c().s(event);
    }

    /**
     * Counts no-video events only while visible; hiding resets the count. At 5 events, during a
     * real play with the device awake, online and not already timed out, the failure panel is
     * shown. For example, five events with a count above 0 in a row give onNoVideoTimeout.
     */
    @l_2(threadMode = ThreadMode.MAIN)
    public void receiveNoVideoDataTimeOut(NoVideoDataEvent event) {
        if (isHiddenState) {
            noVideoTimeoutCount = 0;
        } else if (event.getCount() > 0) {
            noVideoTimeoutCount++;
        }
        if (noVideoTimeoutCount >= 5 && !isFirstPlay && isPlaying && !isSleeping && !isOffline && !isTimedOut) {
            onNoVideoTimeout();
        }
    }

    /**
     * Camera delivered by a push. The first time, before TUTK has started, it sizes the monitor
     * views and asks the server for the online status. isPushCamera makes later checkDeviceStatus
     * calls query the server too.
     */
    @l_2(sticky = true, threadMode = ThreadMode.MAIN)
    public void receivePushMsgCameraObject(PushCameraEvent event) {
        if (!TextUtils.isEmpty(event.getKey()) && event.getKey().equals("camera")) {
            MyCamera myCamera = (MyCamera) event.getValue();
            camera = myCamera;
            if (myCamera != null) {
                cameraUid = myCamera.getUid();
                if (!isTutkStarted) {
                    FragmentActivity context = activity;
                    if (context == null) {
                        return;
                    }
                    if (monitorControl == null) {
                        if (rootView != null) {
                            AspectRatioUtils.setAspectHeight(context, monitorTop);
                            AspectRatioUtils.setAspectHeight(activity, monitorBackground);
                        }
                    } else {
                        AspectRatioUtils.setAspectHeight(context, monitorTop);
                        AspectRatioUtils.setAspectHeight(activity, monitorBackground);
                    }
                    checkDeviceStatus(true);
                }
                isPushCamera = true;
                camera.TK_registerIOTCListener(camera.iotcListener);
                camera.TK_registerVideoDataListeners(camera.videoDataListener);
                camera.TK_registerFrameInfoListener(frameInfoListener);
            }
        }
        yf.c_2.c().s(event);
    }

    /**
     * Every state goes to the host first. States 6 and 8 are retried up to three times; after
     * that, 6, 8 and 11 show the failure panel. 2 counts as connected and asks for fresh state.
     */
    @l_2(sticky = true, threadMode = ThreadMode.MAIN)
    @SuppressLint("UseCompatLoadingForDrawables")
    public void receiveTutkConnectMessage(TutkConnectEvent event) {
        int state = receiveCode = event.getState();
        if (stateListener != null) {
            stateListener.onConnectState(state);
        }
        // For example, three state-8 events each call reconnect; the fourth falls through and
        // shows "connection failed".
        if (shouldRetryConnect(receiveCode)) {
            return;
        }
        if (receiveCode == 2) {
            CameraStatsUtils.setStreamState(camera, "start");
            sendCommand("CHECK_ONLINE");
            isOffline = false;
        } else if (receiveCode == 8 || receiveCode == 6 || receiveCode == 11) {
            showConnectFailed(R.color.white);
        }
    }

    /**
     * A ready stream stops the loading bar and enables the media and lamp buttons. A not-ready
     * event only clears the flag.
     */
    @l_2(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveVideo(VideoReadyEvent event) {
        if (event.isReady()) {
            isVideoReady = true;
            resetLoading(false, false);
            videoRecordButton.setClickable(true);
            fullRecordButton.setClickable(true);
            speakButton.setClickable(true);
            fullSpeakButton.setClickable(true);
            voiceButton.setClickable(true);
            lightButton.setClickable(true);
        } else {
            isVideoReady = false;
        }
    }

    /**
     * Reloads the highlight cover when another screen asks for a refresh.
     */
    @l_2(threadMode = ThreadMode.MAIN)
    public void refreshMessageEvent(BabyListRefreshEvent event) {
        if (event.refresh) {
            if (camera != null && camera.getDeviceId() != null) {
                loadMarvellousInfo(camera.getDeviceId(), String.valueOf(1), String.valueOf(1), userUid);
            }
        }
    }

    /**
     * Applies a new device name to both titles and enables the marquee scroll on the portrait
     * title.
     */
    @l_2(sticky = true, threadMode = ThreadMode.MAIN)
    public void renameDeviceMessage(DeviceRenameEvent event) {
        if (camera != null) {
            if (activity == null) {
                return;
            }
            camera.setDeviceName(event.getName());
            titleText.setText(camera != null ? camera.getDeviceName() : activity.getString(R.string.baby_monitor));
            titleFullText.setText(camera != null ? camera.getDeviceName() : activity.getString(R.string.baby_monitor));
            titleText.setSingleLine(true);
            titleText.setSelected(true);
        }
    }

    /**
     * Runs on the executor. Only a recording that has really started resets and restarts the
     * seconds timer. 86400000L is 24 hours in milliseconds, the same value as dayMillis.
     */
    public final void startRecording(boolean withoutAudio) {
        if (camera != null) {
            if (withoutAudio && camera.TK_startRecordingWithoutAudio(recordPath, true, 0, 86400000L)) {
                stopRecordTimers();
                startRecordTimer();
                camera.TK_setCameraListener(null);
                camera.setThumbnailPath(recordPath, activity);
            } else if (camera.TK_startRecordingForChannel(recordPath, true, 0, 86400000L)) {
                stopRecordTimers();
                startRecordTimer();
                camera.TK_setCameraListener(null);
                camera.setThumbnailPath(recordPath, activity);
            }
        }
    }

    /**
     * After a successful encoding change, the live view is torn down (listeners, view, stream
     * state) and the loading bar starts, so old-codec frames are not drawn.
     */
    @l_2(threadMode = ThreadMode.MAIN)
    public void setEncodeH265MessageEvent(EncodeChangedEvent event) {
        if (event.isSuccess()) {
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0) && isPlaying && !isFirstPlay) {
                startProgressTimer();
                camera.TK_unregisterVideoDataListeners(camera.videoDataListener);
                videoMonitor.TK_deattachCamera();
                CameraStatsUtils.setStreamState(camera, "suspend");
            }
        }
    }

    /**
     * Shows again the cards that were hidden before opening another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateCards(true);
    }

    /**
     * Stops the recording and checks the file: a non-empty file gets a success toast, a
     * media-database entry and a StopRecordEvent, while an empty file is passed to j_2.l and a
     * failure toast is shown.
     */
    public final void stopRecording() {
        try {
            camera.TK_stopRecording(0);
            stopRecordTimers();
            if (FileSizeUtil.getFileSize(recordPath, 1) > 0.0) {
                Context context = activity;
                ToastUtil.showCenter(context, context.getResources().getString(R.string.toast_record_ok));
                MediaFileDBUtils.notifyVideoChanged(recordPath);
                yf.c_2.c().o(new StopRecordEvent(true));
            } else {
                com.blankj.utilcode.util.j_2.l(recordPath);
                Context context = activity;
                ToastUtil.showCenter(context, context.getResources().getString(R.string.toast_record_fail));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * which 0 stores the version after the slash, for example "205" from "198/205", the same value
     * receiveIOCtrlMessage puts in newVersion, so the notice stops appearing for it.
     */
    @Override
    public void onIgnoreVersionClick(DialogFragment dialog, int which) {
        dialog.w2();
        if (which == 0 && !TextUtils.isEmpty(firmwareVersion) && firmwareVersion.contains("/")) {
            String version = firmwareVersion;
            saveIgnoredVersion(version.substring(version.indexOf("/") + 1));
        }
    }

    /**
     * Refreshes the highlight cover and clears the stored date for this device once it is not
     * today, which lets showDeviceNotice appear again.
     */
    @Override
    public void u2() {
        super.u2();
        if (camera != null && camera.getDeviceId() != null) {
            loadMarvellousInfo(camera.getDeviceId(), String.valueOf(1), String.valueOf(1), userUid);
            String day = SpUtils.getString(activity, camera.getDeviceId());
            // Clear the stored day once it is no longer today
            if (!TextUtils.isEmpty(day) && !TextUtils.equals(day, DateTimeHelper.getTodayDate())) {
                SpUtils.putString(activity, camera.getDeviceId(), "");
            }
        }
    }

    /**
     * Suspends a running stream unless it is the first play, settings or playback are open, a
     * speak permission is pending, or the device is both asleep and offline. It then restores
     * phone sound, repeats a status query requested by stopStream, and asks the device for fresh
     * state.
     */
    @Override
    public void v1() {
        super.v1();
        if (camera != null) {
            if (!isFirstPlay && !isInSettings && !speakPermissionPending && !isInPlayback && (!isSleeping || !isOffline)) {
                if (activity == null) {
                    return;
                }
                CameraStatsUtils.setStreamState(camera, "suspend");
                isPlaying = false;
                camera.TK_stopSoundToPhone(0);
                camera.TK_unregisterVideoDataListeners(camera.videoDataListener);
                videoMonitor.TK_deattachCamera();
                AspectRatioUtils.setAspectHeight(activity, monitorBackground);
                monitorBackground.setVisibility(View.VISIBLE);
            }
            if (isFirstPlay) {
                camera.TK_stopSoundToPhone(0);
            }
            // Phone sound is turned back on only while playing and unmuted, and only when the
            // permission rule allows audio.
            if (videoMonitor != null && isPlaying && !isVolumeMute) {
                boolean noVoicePermission = permissionStatus != 0 && babyVoicePermission != 0;
                camera.TK_startSoundToPhone(0, !noVoicePermission);
            }
            if (needRefreshOnResume) {
                needRefreshOnResume = false;
                checkDeviceStatus(isPushCamera);
            }
        }
        // These flags are cleared after the checks above have used them.
        isInSettings = false;
        isFmLaunched = false;
        updateVoiceIcon(isVolumeMute);
        updateSpeakIcon(isSpeaking);
        refreshThumbnail();
        sendCommand("CHECK_ONLINE");
        new Handler().postDelayed(this::clearSnapshotDelay, 1500L);
        // Returning from playback restarts the live stream if it had stopped.
        if (isInPlayback) {
            isInPlayback = false;
            if (!isPlaying) {
                isAutoPlay = false;
                startStream();
                startProgressTimer();
                videoMonitor.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the view once and wires everything in dependency order: the event subscription, the
     * float-window setup, the executor and handler, the views, the loading bar and sizes, the
     * arguments, the device check, listeners, cards and Wi-Fi state.
     */
    @Override
    @SuppressLint("InflateParams")
    public View getContentView() {
        if (!yf.c_2.c().j(this)) {
            yf.c_2.c().q(this);
        }
        // registerForActivityResult is only allowed before the fragment reaches STARTED, so the
        // overlay launcher is created here or not at all.
        if (!Settings.canDrawOverlays(hostActivity = getActivity())) {
            overlayLauncher = registerForActivityResult(new d_2(), this::onOverlayResult);
        } else {
            registerFloatReceiver();
        }
        // Background work for recording and snapshots goes through this executor.
        taskExecutor = new TaskExecutor(2, 3, 10000L);
        // Must exist before startProgressTimer, since its timer posts to this handler.
        uiHandler = new BabyHandler(this);
        // An existing rootView is reused, so a rebuilt content view keeps its inflated layout.
        if (rootView == null) {
            rootView = LayoutInflater.from(activity).inflate(R.layout.baby_fragment_device_unfullscreen_new, null);
        }
        initViews();
        initFullscreenViews();
        userUid = SpUtils.getString(activity, "USERUID");
        phoneNumber = SpUtils.getString(activity, "PHONE");
        startProgressTimer();
        AspectRatioUtils.setAspectHeight(activity, monitorTop);
        AspectRatioUtils.setAspectHeight(activity, monitorBackground);
        initArguments();
        // Skipped once TUTK has started, so the session is not opened a second time.
        if (!isTutkStarted) {
            checkDeviceStatus(isPushCamera);
        }
        initListeners();
        updateVoiceIcon(false);
        initCards();
        refreshWifiState();
        return rootView;
    }

    /**
     * Ends any recording, then pauses the stream and talk. This runs when playing with a camera
     * and no pending speak permission, and also whenever settings or playback are open. The
     * session itself stays up.
     */
    @Override
    public void w1() {
        if (isRecording) {
            toggleVideoRecord();
        }
        if (camera != null && isPlaying && !speakPermissionPending || isInSettings || isInPlayback) {
            isPlaying = false;
            playButton.setVisibility(View.VISIBLE);
            camera.TK_stopSoundToPhone(0);
            CameraStatsUtils.setStreamState(camera, "suspend");
            camera.TK_unregisterVideoDataListeners(camera.videoDataListener);
            if (isSpeaking) {
                updateSpeakIcon(false);
                camera.TK_stopSoundToDevice(0);
                isSpeaking = false;
                musicPlayerView.setTalkState(false);
            }
            pictureButton.setEnabled(false);
            fullSnapshotButton.setEnabled(false);
        }
        resetLoading(false, false);
        super.w1();
    }

    @Override
    public boolean w2() {
        return true;
    }

    // Reconnects up to three times for connection states 6 and 8
    public final boolean shouldRetryConnect(int state) {
        // Marks the attempt as timed out, so no-video events do not raise a second failure while
        // the reconnect is running.
        if (state == 8 || state == 6) {
            int count = connectRetryCount;
            if (count < 3) {
                connectRetryCount = count + 1;
                reconnect(false);
                isTimedOut = true;
                return true;
            }
        }
        isTimedOut = false;
        return false;
    }

    /**
     * Implemented by the host activity, which receives every TUTK connection state.
     */
    public interface ConnectStateListener {
        void onConnectState(int state);
    }

    /**
     * Applies work from timer threads and the frame callback on the handler's thread. A
     * WeakReference keeps queued messages from holding the fragment, and nothing is done once the
     * fragment is gone.
     */
    public static class BabyHandler extends Handler {
        private static final int MSG_FENCE_TIP = 5;
        private static final int MSG_SNAPSHOT_OK = 6;
        private static final int MSG_PROGRESS_ADD = 8;
        private static final int MSG_CONNECT_TIMEOUT = 9;
        private static final int MSG_RECORD_LOCK_TICK = 14;
        private static final int RECORD_TIME_ADD = 91;
        private static final int MSG_FIRST_FRAME = 661;
        private static final int MSG_SLEEPING = 666;

        public final WeakReference<Fragment> fragmentRef;

        public BabyHandler(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The cast to ObveRaFragment assumes the handler was created with this fragment, as
            // getContentView does.
            if (fragmentRef.get() != null && !fragmentRef.get().N0()) {
                ObveRaFragment fragment = (ObveRaFragment) fragmentRef.get();
                switch (msg.what) {
                    case MSG_FENCE_TIP:
                        // The tip appears only for a baby age string containing "-" that gives 3
                        // to 12 months, with permission 0, the device awake and the tip not turned
                        // off. For example, 5 months shows it and 13 months does not.
                        fragment.isFenceTipEnabled = SpUtils.getBoolean(fragment.activity, "BABYCAM", true);
                        if (!TextUtils.isEmpty(fragment.babyAge) && fragment.babyAge.contains("-") && fragment.isFenceTipEnabled
                                && fragment.permissionStatus == 0 && !fragment.isSleeping) {
                            int months = ScreenUtils.getAgeInMonths(fragment.babyAge);
                            if (months >= 3 && months <= 12) {
                                fragment.showFenceNoticeDialog(fragment.activity.getResources().getString(R.string.electronic_fence_set),
                                        fragment.activity.getResources().getString(R.string.electronic_fence_set_tips),
                                        fragment.activity.getResources().getString(R.string.permission_to_set),
                                        fragment.activity.getResources().getString(R.string.baby_2k_not_reminder));
                            }
                        }
                        break;
                    case MSG_SNAPSHOT_OK:
                        FragmentActivity context = fragment.activity;
                        if (context == null) {
                            return;
                        }
                        ToastUtil.showCenter(context, fragment.q0().getString(R.string.toast_snapshot_ok));
                        break;
                    case MSG_PROGRESS_ADD:
                        // Each 40 ms tick adds 1; values from 100 up are no longer drawn, so the
                        // bar stops at 99 until MSG_FIRST_FRAME sets 100.
                        fragment.progressValue = fragment.progressValue + 1;
                        if (fragment.progressValue < 100) {
                            fragment.proLoadingView.setProgressNum(fragment.progressValue);
                        }
                        break;
                    case MSG_CONNECT_TIMEOUT:
                        // Round 0 and round 2 show no text, rounds 1 and 3 show fixed loading
                        // texts, and rounds 4 and 5 end the wait. Every round then tears down,
                        // reconnects and counts up; once waiting has ended, the new wait loop
                        // exits at once.
                        if (fragment.reconnectCount == 1) {
                            fragment.showLoading("\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u7b2c\u4e00\u6b21\u91cd\u8fde");
                        } else if (fragment.reconnectCount == 3) {
                            if (!fragment.isLoadingShowing()) {
                                fragment.showLoading("\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u7b2c\u4e8c\u6b21\u91cd\u8fde");
                            } else {
                                fragment.setLoadingText("\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u7b2c\u4e8c\u6b21\u91cd\u8fde");
                            }
                        } else if (fragment.reconnectCount == 4 || fragment.reconnectCount == 5) {
                            fragment.isWaitingResponse = false;
                            fragment.dismissLoading();
                        }
                        fragment.resetLoading(false, false);
                        fragment.stopStream(false);
                        fragment.connectTutk();
                        fragment.reconnectCount = fragment.reconnectCount + 1;
                        fragment.isReconnectStarted = true;
                        break;
                    case MSG_RECORD_LOCK_TICK:
                        // Unlocks the record button on the third tick, about 2 seconds after
                        // recording started.
                        fragment.recordLockSeconds = fragment.recordLockSeconds + 1;
                        if (fragment.recordLockSeconds >= 3) {
                            fragment.stopRecordLockTimer();
                        }
                        break;
                    case RECORD_TIME_ADD:
                        fragment.recordSeconds = fragment.recordSeconds + 1;
                        if (fragment.isFullscreen) {
                            fragment.fullRecordTimeText.setText(DateTimeHelper.formatDuration(fragment.recordSeconds));
                        } else {
                            fragment.recordTimeText.setText(DateTimeHelper.formatDuration(fragment.recordSeconds));
                        }
                        break;
                    case MSG_FIRST_FRAME:
                        // While the device sleeps, the sleeping panel stays over the video even
                        // though frames arrive.
                        if (!fragment.isSleeping) {
                            fragment.babyStateLayout.setVisibility(View.GONE);
                            fragment.monitorTop.setVisibility(View.VISIBLE);
                        }
                        fragment.isFrameReceived = true;
                        fragment.isOffline = false;
                        fragment.videoRecordButton.setClickable(true);
                        fragment.fullRecordButton.setClickable(true);
                        fragment.speakButton.setClickable(true);
                        fragment.fullSpeakButton.setClickable(true);
                        fragment.voiceButton.setClickable(true);
                        fragment.lightButton.setClickable(true);
                        // The first frame finishes the loading bar at 100 and hides the play
                        // button.
                        if (fragment.isLoadingStarted) {
                            if (fragment.proLoadingView != null) {
                                fragment.proLoadingView.setProgressNum(100.0F);
                            }
                            fragment.resetLoading(true, false);
                        }
                        // Starts the stream once automatically after the first frame, unless
                        // another screen is open or the J0() check is true; isAutoPlay is cleared
                        // so later frames do not start it again.
                        if (fragment.isAutoPlay && !fragment.isInSettings && !fragment.isInPlayback && !fragment.J0()) {
                            fragment.isAutoPlay = false;
                            fragment.startStream();
                        }
                        break;
                    case MSG_SLEEPING:
                        fragment.babyStateLayout.setVisibility(View.VISIBLE);
                        fragment.monitorTop.setVisibility(View.INVISIBLE);
                        fragment.isSleeping = true;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Result of the 20-second wait in waitForResponseLoop; true means a reply or a connected state
     * arrived.
     */
    public interface ConnectResultCallback {
        void onResult(boolean connected);
    }
}
