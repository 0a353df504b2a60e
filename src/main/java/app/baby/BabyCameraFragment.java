/*
 * Runs the live view of one baby camera and the controls around it. It connects a MyCamera
 * session, attaches the video view, and sends text commands to the device through sendIoCommand.
 * The device's JSON replies arrive as sticky EventBus events in receiveIOCtrlMessage, which parses
 * them into tutkInfo and updates the flags and views each reply carries. Timer tasks, worker
 * threads and the frame listener never touch views directly: they post numbered messages to
 * UiHandler, which does the UI work on the looper it was created on. Lifecycle callbacks (onStart,
 * onStop, onHiddenChanged, onActivityResult) suspend, resume or rebuild the stream. Shared flags
 * such as livePlaying, firstLoad, inSettings, playbackStarted and autoRestart decide what each
 * callback does.
 */
package app.baby;

import com.alibaba.android.arouter.launcher.ARouter;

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
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bridarex.baselib.util.ViewAnimUtils;

import obvera.ui.BabyCameraHelper;

import androidx.activity.result.ActivityResultLauncher;

import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.base.PushManager;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseDataBean;
import com.bridarex.baselib.bean.FirmwareVersionBean;
import com.bridarex.baselib.database.DeviceDbUtils;
import com.bridarex.baselib.database.MediaFileDBUtils;
import com.bridarex.baselib.database.entity.DeviceInfoEntity;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.AspectRatioUtils;
import com.bridarex.baselib.util.BitmapUtil;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.FileSizeUtil;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.blankj.utilcode.util.ResourceUtils;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.baselib.util.SimThumbnailUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.TaskExecutor;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.decoding.VideoMonitorDrag;
import com.bridarex.decoding.floatWindow.FloatWindowReceiver;
import com.bridarex.device.activity.WiFiStatusActivity;
import com.bridarex.device.dialog.ResolutionDialog;
import com.bridarex.device.dialog.ResolutionPopupHelper;
import com.bridarex.device.util.FirmwareDialogHelper;
import com.bridarex.device.widget.MusicPlayerViewOld;
import com.bridarex.device.widget.popupwindow.MusicListPopup;
import com.bridarex.sleep_report.activity.SleepReportActivity;
import com.landador.obvera.R;
import com.landador.obvera.activity.BabyEveryDayClipsActivity;
import com.landador.obvera.activity.BabySettingActivity;
import com.landador.obvera.bean.BabyMarvellousBean;
import com.landador.obvera.bean.BabyTutkInfoBean;
import com.landador.obvera.bean.UpdateContentBean;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.camera.InterfaceCtrl;

import app.config.AppConstants;
import app.config.ServerConfig;

import androidx.activity.result.contract.ActivityResultContracts;

import kotlin.Unit;

import app.dialog2.FirmwareUpdateDialog;
import androidx.fragment.app.DialogFragment;
import app.dialog.FenceDialogFragment;
import app.dialog2.AppUpdateDialog;

import app.reminder.KeyValueNode;
import app.reminder.KeyValueRecord;
import app.reminder.KeyValueMarked;
import event.DeviceEvent;
import app.reminder.ReadyFlag;
import app.reminder.VibrateFlag;
import app.reminder.LabelHolder;
import app.reminder.LabelPair;
import app.reminder.OffsetHolder;
import app.reminder.KeyValueEntry;
import app.reminder.BabyRefreshEvent;
import app.reminder.TextHolder;
import app.reminder.SilentFlag;
import app.reminder.StreamTypeEvent;
import app.reminder.CountHolder;
import app.reminder.ActiveFlag;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import listener.DialogActionListener;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.permission.PermissionHelper;

import com.bridarex.baselib.util.DeviceRequestParams;

import audio.VoiceState;
import command.CameraCommands;

/**
 * The fragment passes itself as the listener to the update, fence and firmware dialogs it creates.
 * Their button presses therefore arrive in the overridden dialog callbacks further down (onSet,
 * onResult, onNegative, onNoMoreRemind).
 */
public class BabyCameraFragment extends BaseDialogFragment implements View.OnClickListener, AppUpdateDialog.UpdateListener,
        FenceDialogFragment.OnFenceActionListener, FirmwareUpdateDialog.UpdateResultCallback {
    /**
     * Every parsed status bean is appended here in receiveIOCtrlMessage, and nothing in this class
     * removes entries, so the list grows by one per device reply. It is static, so it is shared by
     * all instances and outlives any one fragment. The synchronized wrapper makes single add and
     * get calls thread-safe for readers on other threads.
     */
    public static List<BabyTutkInfoBean> tutkInfoList = Collections.synchronizedList(new ArrayList<>());
    public ImageView firmwareTipsIcon;
    /**
     * Holds the device's FIRMWARE value. When it is "1" and permissionStatus is 0, the firmware
     * tips icon is shown and the update content is fetched. The value is also passed on to the
     * settings page and to firmware navigation.
     */
    public String firmwareFlag;
    public RelativeLayout fullscreenTitleBar;
    public ImageView videoLoadingImage;
    /**
     * Raw VER string from the device. When it contains a slash, the part after the slash becomes
     * newVersion: for "1024/1025", deviceVersion stays "1024/1025" and newVersion becomes "1025".
     */
    public String deviceVersion;
    public ConstraintLayout monitorControlLayout;
    public ImageView sleepButton;
    /**
     * Raw JSON of the last reply whose REQUEST_CMD was CHECK_ONLINE. openBabySettingsPage posts it
     * as a sticky DeviceEvent.
     */
    public String onlineInfo;
    public ScrollView controlScrollView;
    public ImageView fmCancelButton;
    /**
     * Copied from camera.getIpAddress() whenever a camera arrives or streaming starts.
     * sendIoCommand silently drops commands while it is null.
     */
    public String encryptKey;
    public ImageView fmDetailButton;
    public String snapshotPath;
    public String newVersion;
    public TextView settingText;
    public String currentMusic;
    public LinearLayout proLoadingLayout;
    public TextView recordTimeText;
    public String musicState;
    public CricleProgressBarTextView progressView;
    public TextView noPictureText;
    public String fhValue;
    /**
     * The loading progress timer and its task are recreated on every start. A cancelled
     * java.util.Timer or TimerTask cannot be scheduled again, so stopLoadingProgress and
     * resetProgress set both back to null.
     */
    public Timer progressTimer;
    public TextView temperatureText;
    public String dangerDisplay;
    public TimerTask progressTask;
    public TextView humidityText;
    public String fenceDisplay;
    /**
     * Counted up by UiHandler message 8, once per 40 ms tick. The bar is updated only while the
     * value is below 100, so it reaches 99 after about 99 × 40 ms ≈ 4 s and stays there until
     * message 661 sets it to 100.
     */
    public int progressValue;
    public TextView titleText;
    public String fenceActivity;
    public TextView fullTitleText;
    public String fenceDetTime;
    public TextView deviceStateText;
    public String fenceDetSense;
    /**
     * Counts connection timeouts handled by UiHandler message 9. Values 1 and 3 show retry
     * dialogs, and values 4 or 5 stop the waiting loop.
     */
    public int retryCount;
    public TextView deviceStateHint;
    /**
     * True while a reconnect is in progress. When a reply arrives during a reconnect while the
     * user has paused live view, receiveIOCtrlMessage suspends the stream again.
     */
    public boolean reconnecting;
    public TextView playbackSettingText;
    /**
     * Set while BabySettingActivity is open so that stopStreaming, onStart and onStop keep the
     * session alive. It is cleared in onStart.
     */
    public boolean inSettings;
    public String speakerState;
    public TextView currentMusicText;
    /**
     * Set when the device is shown as offline or the connection has failed. Cleared by message 661
     * or a receiveCode of 2. While it is true, receiveNoVideoDataTimeOut does not trigger another
     * timeout.
     */
    public boolean offline;
    public String fenceState;
    public TextView loadingTips;
    /**
     * Set when onHiddenChanged has already saved a snapshot, so onPause does not save a second
     * one.
     */
    public boolean hiddenSnapshotTaken;
    /**
     * Set after the music player sends play or pause. The next reply with SPEAKER "1" shows a tip
     * once and clears the flag.
     */
    public boolean speakerTipPending;
    public TextView wifiOfflineText;
    /**
     * Becomes true once startStreamingAll has run its connect branch. It stops getContentView and
     * receivePushMsgCameraObject from running the device status check a second time.
     */
    public boolean connectInitialized;
    /**
     * The host activity, cast in onAttach. Connection state changes are forwarded to it.
     */
    public StatusCallback statusCallback;
    public TextView wifiText;
    public boolean videoReceived;
    public boolean pendingRestart;
    public RelativeLayout recordingLayout;
    public boolean sleeping;
    public RelativeLayout settingLayout;
    public boolean firmwareChecked;
    public UiHandler uiHandler;
    public RelativeLayout portraitTitleBar;
    /**
     * Set by message 661, which is posted when a frame info record has a zero byte at index 16.
     * Together with videoReceived it decides whether a snapshot is saved on pause or hide.
     */
    public boolean streamReady;
    public RelativeLayout bottomLayout;
    /**
     * Guards startLoadingProgress, so a second call while the bar is running does nothing.
     */
    public boolean progressActive;
    /**
     * Set while the playback page is open. It keeps stopStreaming from tearing down the session,
     * forces onStop to suspend the stream, and makes onStart restart live view on return.
     */
    public boolean playbackStarted;
    public VideoMonitorDrag videoMonitor;
    public boolean isH265Encode;
    public String currentAlbum;
    public ImageView fullRecordButton;
    public boolean speakEnabled;
    public String currentPlayId;
    public ImageView fullSnapshotButton;
    public boolean nightLampOn;
    public FrameLayout fmButtonLayout;
    public ImageView fullBackButton;
    public boolean recording;
    public String recordPath;
    public ImageView fullVoiceButton;
    /**
     * Consulted by onStart and onStop so the stream is left running around a permission prompt. It
     * is cleared when microphone permission is granted.
     */
    public boolean requestingPermission;
    public CountDownTimer wifiCountdown;
    public ImageView fullSpeakButton;
    public boolean fragmentHidden;
    public Dialog wifiWeakDialog;
    public ImageView sdcardIcon;
    /**
     * When true, a snapshot tap waits one second before asking for storage permission. onStart
     * clears it 1.5 s after each start.
     */
    public boolean pictureFlag;
    public String betaFlag;
    public RelativeLayout fullRecordLayout;
    public boolean musicListLoaded;
    public Activity hostActivity;
    public TextView fullRecordTime;
    /**
     * Last connection state received through CountHolder. A value of 2 counts as an answer in
     * waitForResponse. The value is also passed on to the settings and fence pages.
     */
    public int receiveCode;
    /**
     * Counts positive no-video offsets. It is reset to 0 while the fragment is hidden, and at 5 or
     * more onConnectTimeout runs.
     */
    public int noVideoCount;
    public View rootView;
    public ButtonM fullQualityButton;
    /**
     * When it is 0, the full set of controls is available: settings, sleep, firmware prompts and
     * the fence tip. Any other value hides those controls. If voicePermission is also non-zero,
     * voice, talk and audio recording are restricted as well.
     */
    public int permissionStatus;
    /**
     * Set when waitForResponse gives up after 20 s or shouldReconnect starts a quick reconnect.
     * While it is true, receiveNoVideoDataTimeOut does not report a timeout of its own.
     */
    public boolean timeoutFlag;
    public CardView pictureCard;
    public int recordSeconds;
    public String babyAge;
    public ImageView coverImage;
    public int voicePermission;
    public ImageView fullScreenButton;
    public boolean fullscreen;
    public Timer statusTimer;
    public FenceDialogFragment noticeDialog;
    public ImageView floatWindowButton;
    public MyCamera camera;
    public Timer recordTimer;
    /**
     * Registered in getContentView only when overlay permission is missing at that point. The
     * float-window click launches it only in that same case.
     */
    public ActivityResultLauncher<Intent> overlayPermissionLauncher;
    public ImageView fullFloatWindowButton;
    public ButtonM qualityButton;
    public TimerTask statusTask;
    public ImageView recordButton;
    /**
     * Most recent parsed device reply. compareVersion waits for it to become non-null, and
     * refreshMusicList and the FM buttons read it.
     */
    public BabyTutkInfoBean tutkInfo;
    public TimerTask recordTask;
    public Timer sessionTimer;
    public ImageView speakButton;
    public LinearLayout videoLoadingLayout;
    public TimerTask sessionTask;
    public ConstraintLayout monitorTopLayout;
    public String phoneNumber;
    public ConstraintLayout babyStateLayout;
    /**
     * Assigned once in showFirmwareDialog and never reset to null here. The null check in
     * showFirmwareDialog therefore lets at most one firmware dialog be created per fragment
     * instance. noticeDialog and updateNoticeDialog follow the same pattern.
     */
    public FirmwareUpdateDialog fmDialog;
    /**
     * Created in getContentView. Starting and stopping recordings run on it so the camera calls
     * stay off the main thread.
     */
    public TaskExecutor taskExecutor;
    public CardView sleepCard;
    public BasePopupView popupView;
    public CardView fmCard;
    public ImageView voiceButton;
    public MusicPlayerViewOld musicPlayerView;
    public ImageView playButton;
    public View spaceView;
    public ImageView pictureButton;
    public String resolution;
    public AppUpdateDialog updateNoticeDialog;
    public ImageView noPictureImage;
    public String temperatureValue;
    public boolean fromPush;
    public ImageView lightButton;
    public String humidityValue;
    public boolean updateDialogPending;
    public ImageView monitorBackground;
    public String recordTime;
    public String updateContent;
    public ImageView backButton;
    public String sdStatus;
    public boolean fmOpened;
    public ImageView deviceStateIcon;
    public String volume;
    public LinearLayout fullscreenBottom;
    /**
     * Counts quick reconnects in shouldReconnect, capped at 3. It is reset by onConnectTimeout and
     * release.
     */
    public int reconnectCount = 0;
    public final int mainMode = 1;
    public final int subMode = 1;
    /**
     * True while the fullscreen title and bottom bars are shown. A tap in fullscreen passes this
     * value to applyPortraitLayout, which hides the bars when they are visible and shows them when
     * they are hidden.
     */
    public boolean portraitMode = true;
    public ArrayList<String> musicList = new ArrayList<>();
    public final List<BabyMarvellousBean.DataBeanX.DataBean> marvellousList = new ArrayList<>();
    /**
     * Numeric firmware version parsed from the server file name: the text between the first "."
     * and ".zip". For "fw.2048.zip" it is "2048".
     */
    public String latestVersion = "";
    public String temperatureUnit = "0";
    public String userUid = "";
    public boolean firstLoad = true;
    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000). startRecording passes the same literal value
     * as the recording length argument.
     */
    public final long dayMillis = 86400000L;
    /**
     * Either "picture" or "videoRecord". It is set before asking for storage permission, so the
     * shared grant callbacks know which action to run.
     */
    public String pendingMode = "";
    /**
     * True while live video is supposed to be showing. Cleared whenever the stream is suspended
     * (hide, stop, start after returning), and set again by startLiveStream and wakeUpDevice.
     */
    public boolean livePlaying = true;
    /**
     * Last raw reply from the device. It is empty until the first reply arrives and is cleared by
     * release. isCameraConnected treats an empty value as not connected.
     */
    public String ioCtrlMessage = "";
    /**
     * Loop condition of waitForResponse. It is cleared by the first device reply,
     * showConnectFailed, release, and the fourth or fifth retry in message 9.
     */
    public boolean waitingResponse = true;
    /**
     * When true, the next message 661 calls startLiveStream once and then clears the flag.
     * Navigation away and hiding clear it first so the stream does not start by itself.
     */
    public boolean autoRestart = true;
    public boolean volumeMuted = true;
    public boolean shownTip = true;
    public int checkCount = 0;
    /**
     * The frame info callback is registered with the camera in startStreamingAll, startLiveStream,
     * reconnect and receivePushMsgCameraObject. It only hands the raw bytes to onFrameDataInfo.
     */
    public final InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener = new InterfaceCtrl.SimpleIRegisterFrameInfoListener() {
        @Override
        public void frameDataInfo(int codec, byte[] data) {
            onFrameDataInfo(data);
        }
    };

    private void openFloatWindow() {
        // The host activity is finished before the broadcast is sent. The action string matches
        // the filter in registerFloatWindowReceiver, and setPackage restricts delivery to this
        // app. The bundle carries the camera and mute state so the float window can continue the
        // stream.
        hostActivity.finish();
        Intent intent = new Intent();
        intent.setAction("com.bridarex.cn.aiothd.action.FLOATWINDOW");
        intent.setPackage(hostActivity.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putParcelable("camera", camera);
        bundle.putString("type", "tutk");
        bundle.putString("deviceType", "baby");
        bundle.putBoolean("isVolumeMute", volumeMuted);
        intent.putExtras(bundle);
        hostActivity.sendOrderedBroadcast(intent, null);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void updateLiveLayout(boolean full) {
        // The flag must be assigned before the two icon updates, because updateVoiceIcon and
        // updateSpeakIcon pick the fullscreen or portrait button by reading fullscreen.
        fullscreen = full;
        updateVoiceIcon(volumeMuted);
        updateSpeakIcon(speakEnabled);
        // In fullscreen, only the fullscreen bars stay visible, and a running recording keeps its
        // elapsed time. For recordSeconds 75 the label shows whatever
        // DateTimeHelper.formatDuration returns for 75 seconds.
        if (full) {
            if (recording) {
                fullRecordLayout.setVisibility(View.VISIBLE);
                fullRecordTime.setText(DateTimeHelper.formatDuration(recordSeconds));
                fullRecordButton.setBackgroundResource(R.drawable.live_view_iv_record_disable);
            } else {
                fullRecordLayout.setVisibility(View.GONE);
                fullRecordButton.setBackgroundResource(R.drawable.live_view_iv_record_enable);
            }
            wifiOfflineText.setVisibility(View.GONE);
            wifiText.setVisibility(View.GONE);
            portraitTitleBar.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            fullscreenTitleBar.setVisibility(View.VISIBLE);
            fullscreenBottom.setVisibility(View.VISIBLE);
            monitorControlLayout.setVisibility(View.GONE);
            controlScrollView.setVisibility(View.GONE);
        } else {
            wifiOfflineText.setVisibility(View.VISIBLE);
            wifiText.setVisibility(View.VISIBLE);
            videoMonitor.setVisibility(View.VISIBLE);
            portraitTitleBar.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            fullscreenTitleBar.setVisibility(View.GONE);
            fullscreenBottom.setVisibility(View.GONE);
            monitorControlLayout.setVisibility(View.VISIBLE);
            controlScrollView.setVisibility(View.VISIBLE);
            // Without an activity the portrait recording views are left as they were, because the
            // drawables below need its resources.
            if (activity == null) {
                return;
            }
            if (recording) {
                recordingLayout.setVisibility(View.VISIBLE);
                recordButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.simcam_window_video_press));
                recordTimeText.setText(DateTimeHelper.formatDuration(recordSeconds));
            } else {
                recordButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.simcam_window_video_nonpress));
                recordingLayout.setVisibility(View.GONE);
            }
        }
    }

    private void sendIoCommand(String command) {
        // Commands go to channel 0 with message type 800. Each command is passed through
        // EncryptUtils with the session key before its bytes are sent. Nothing is sent until both
        // a camera and a key are present.
        if (camera != null && encryptKey != null) {
            camera.TK_sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(command, encryptKey, true).getBytes());
        }
    }

    private void stopStreaming(boolean restartPending) {
        // pendingRestart is recorded even when the guard below skips the teardown, so the next
        // onStart still runs checkDeviceStatus.
        pendingRestart = restartPending;
        // Teardown is skipped while the device is asleep, or while settings, the FM page or
        // playback is open, because those pages keep using the same session.
        if (camera != null && !sleeping && !inSettings && !fmOpened && !playbackStarted) {
            // The steps run in this order: mute the phone audio, send "stop", finish any recording
            // and detach the view, unregister the listeners, stop audio in both directions, stop
            // the show and channel 0, then disconnect and reset the codec type.
            setVoiceState(true);
            CameraCommands.sendCommand(camera, "stop");
            stopRecordingQuietly();
            camera.TK_unregisterIOTCListener(camera.iotcListener);
            camera.TK_unregisterVideoDataListeners(camera.videoDataListener);
            camera.TK_stopSoundToDevice(0);
            camera.TK_stopAcousticEchoCanceler();
            camera.TK_stopSoundToPhone(0);
            camera.TK_stopShow();
            camera.TK_stop(0);
            camera.TK_disconnect();
            camera.setCodecType(0);
            MyCamera.enableDebug = true;
        }
    }

    private void checkFirmwareVersion() {
        // The server is asked for the newest firmware for this device type. The comparison with
        // the device's own version happens in compareVersion once a reply has been parsed.
        String url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0);
        if (camera == null) {
            return;
        }
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera.getOnlineStatus())),
                new JsonCallback<FirmwareVersionBean>() {
            // Waits for the device info, then asks the device to check for an update if the server version is newer
            private void compareVersion() {
                // The wait runs on its own thread in 100 ms steps because tutkInfo is filled in by
                // receiveIOCtrlMessage on the main thread. The network callback may arrive before
                // the first device reply.
                while (tutkInfo == null) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                String ver = tutkInfo.getVER();
                if (ver == null) {
                    return;
                }
                // For a VER of "1024/1025", only "1024" is compared here.
                if (ver.contains("/")) {
                    ver = ver.substring(0, ver.indexOf("/"));
                }
                // Both strings are compared as integers. For a server version of "1025" and a
                // device version of "1024", CHECK_UPDATE,1025 is sent, and firmwareChecked stops
                // receiveIOCtrlMessage from asking again.
                if (!TextUtils.isEmpty(latestVersion) && !TextUtils.isEmpty(ver)
                        && Integer.parseInt(latestVersion) > Integer.parseInt(ver)) {
                    sendIoCommand("CHECK_UPDATE," + latestVersion);
                    firmwareChecked = true;
                }
            }

            @Override
            public void onError(Call call, IOException e) {}

            @Override
            public void onSuccess(FirmwareVersionBean bean) {
                if (bean == null) {
                    return;
                }
                if (bean.getIs_success() == 1) {
                    // If the data has no ".zip", latestVersion keeps its previous value. If that
                    // value is still empty, compareVersion sends nothing.
                    if (bean.getData().contains(".zip")) {
                        latestVersion = bean.getData()
                                .substring(bean.getData().indexOf(".") + 1, bean.getData().indexOf(".zip"));
                    }
                    new Thread(() -> compareVersion()).start();
                }
            }
        });
    }

    private void updateLiveStatus(boolean clickable) {
        // Cards are disabled just before navigating away so a second tap cannot open another page.
        // onResume enables them again.
        BabyCameraHelper.getInstance().setCardsEnabled(clickable, fmCard, sleepCard, pictureCard);
    }

    private void startStreamingAll() {
        // The timeout watcher starts before the connect calls, so its 20 s window includes the
        // time spent connecting.
        startTimeoutCheck(connected -> onConnectResult(connected));
        // Nothing is connected unless the "registTutk" preference is true.
        if (camera != null && SpUtils.getBoolean(activity, "registTutk")) {
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
            camera.TK_removeAllCmd();
            encryptKey = camera.getIpAddress();
            // The session and channel 0 are opened only when they are not already open. This is
            // unlike reconnect, which always disconnects first.
            if (!camera.TK_isSessionConnected()) {
                camera.TK_connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
            }
            if (!camera.TK_isChannelConnected(0)) {
                camera.TK_start(0);
            }
            camera.TK_startShow(0, false, false, false);
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            camera.TK_registerFrameInfoListener(frameInfoListener);
            CameraCommands.sendCommand(camera, "start");
            BabyCameraHelper.getInstance().initAudioCodec(camera);
            // The reply to CHECK_ONLINE sets ioCtrlMessage, and that ends the wait started above.
            sendIoCommand("CHECK_ONLINE");
            connectInitialized = true;
        }
    }

    private void showFenceNoticeDialog(String title, String content, String confirm, String cancel) {
        // The tag "noticeDialog" is also used by showUpdateNoticeDialog.
        if (ActivityUtils.isActivityAlive(activity) && noticeDialog == null) {
            noticeDialog = FenceDialogFragment.newInstance(title, content, confirm, cancel, this);
            noticeDialog.setCancelable(false);
            noticeDialog.show(getParentFragmentManager(), "noticeDialog");
            updateDialogPending = false;
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void enterFullscreen() {
        if (activity == null) {
            return;
        }
        // After the helper switches to fullscreen, the cover thumbnail is loaded into the
        // background view. Any open update or firmware dialog is dismissed, since update notices
        // are deferred while in fullscreen.
        BabyCameraHelper.getInstance().enterFullscreen(activity, monitorTopLayout, videoMonitor, monitorBackground);
        loadCoverThumbnail();
        updateLiveLayout(true);
        if (updateNoticeDialog != null) {
            updateNoticeDialog.dismissAllowingStateLoss();
        }
        if (fmDialog != null) {
            fmDialog.dismissAllowingStateLoss();
        }
    }

    private void loadCoverThumbnail() {
        if (activity == null) {
            return;
        }
        if (camera != null) {
            String path = camera.loadSimFile(activity, camera.getOnlineStatus(), camera.getDeviceNickname());
            SimThumbnailUtils.checkThumbnailFile(path, exists -> onCoverExists(path, exists));
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void exitFullscreen() {
        if (activity == null) {
            return;
        }
        // Leaving fullscreen is when an update notice deferred by checkUpdateContent can appear.
        // It needs a pending flag, a device version equal to the server version, and a version the
        // user has not chosen to ignore.
        BabyCameraHelper.getInstance().exitFullscreen(activity, monitorTopLayout, videoMonitor);
        updateLiveLayout(false);
        if (updateDialogPending && !TextUtils.isEmpty(newVersion) && !TextUtils.isEmpty(latestVersion) && !fullscreen
                && newVersion.equals(latestVersion) && !isIgnoredVersion(newVersion)) {
            showUpdateNoticeDialog(getString(R.string.firmware_update_discover_new_version), updateContent, latestVersion,
                    getString(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately),
                    getString(R.string.splash_screen_update_vertion_dialog_negative_button_later),
                    getString(R.string.firmware_version_no));
        }
    }

    private void setVoiceState(boolean mute) {
        // Voice is refused only when both permissionStatus and voicePermission are non-zero. With
        // permissionStatus 1 and voicePermission 0, voiceAllowed is true; with 1 and 1 it is false
        // and volumeMuted is forced to true.
        boolean voiceAllowed = !(permissionStatus != 0 && voicePermission != 0);
        if (camera != null) {
            if (voiceAllowed) {
                volumeMuted = mute;
            } else {
                volumeMuted = true;
            }
            camera.TK_startSoundToPhone(0, !mute);
            updateVoiceIcon(mute);
        }
    }

    private void applyPortraitLayout(boolean hide) {
        // hide true slides the title bar up and the bottom bar down over 300 ms. hide false
        // reverses both animations.
        portraitMode = !hide;
        if (hide) {
            ViewAnimUtils.hideWithAnim(fullscreenTitleBar, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L);
            ViewAnimUtils.hideWithAnim(fullscreenBottom, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L);
        } else {
            ViewAnimUtils.showWithAnim(fullscreenTitleBar, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L);
            ViewAnimUtils.showWithAnim(fullscreenBottom, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L);
        }
    }

    private void checkFirmwareInfo(String version, String deviceId) {
        if (activity == null) {
            return;
        }
        // If the helper decides a prompt is due, it calls back with the dialog data, and
        // onFirmwareInfo shows it.
        FirmwareDialogHelper.INSTANCE.checkAndShowPrompt(activity, 3, version, deviceId,
                (title, content, code, type) -> onFirmwareInfo(title, content, code, type));
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void toggleVoice() {
        setVoiceState(!volumeMuted);
    }

    private void loadMarvellous(String deviceId, String page, String pageSize, String uid) {
        if (activity == null) {
            return;
        }
        // The query asks for one page of highlight entries for the device and user.
        // refreshMessageEvent and onVisible both ask for page 1 with page size 1.
        String url = ServerConfig.getBodyFromServer("event/marvellous/v2/getMarvellousInfo",
                DeviceRequestParams.signPagedQuery(deviceId, page, pageSize, uid), 0);
        OkHttp3Utils.getInstance().get(url, new JsonCallback<BabyMarvellousBean>() {
            @Override
            public void onError(Call call, IOException e) {
                // A failed request only shows the placeholder. Any cover already shown stays.
                noPictureText.setVisibility(View.VISIBLE);
                noPictureImage.setVisibility(View.VISIBLE);
            }

            // Paths containing ".jpg" go straight to Glide. Any other path is decoded to a bitmap
            // first. It returns Unit because it is passed to a Kotlin callback.
            public final Unit showThumbnail(String path) {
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
                // Code 500713 sends the user to the login screen. Code 1 is the only other value
                // that fills the list.
                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                } else if (bean.getIs_success() == 1) {
                    marvellousList.clear();
                    if (bean.getData() != null) {
                        marvellousList.addAll(bean.getData().getData());
                    }
                    String today = ScreenUtils.getTodayDate();
                    if (marvellousList.size() > 0) {
                        // Only the first day group is examined. Its date must equal today's date
                        // string from ScreenUtils, and it must have at least one entry.
                        BabyMarvellousBean.DataBeanX.DataBean first = bean.getData().getData().get(0);
                        if (first.getDate() != null && today.equals(first.getDate()) && first.getInfo().size() > 0) {
                            // The last entry of that day is used. With three entries this is index
                            // 2. Its thumbnail is decrypted into AppConstants.IMAGE_DIR before
                            // showThumbnail loads it.
                            BabyMarvellousBean.DataBeanX.DataBean.InfoBean latest = first.getInfo().get(first.getInfo().size() - 1);
                            String thumbnail = latest.getThumbnail();
                            String secretName = latest.getSecretName();
                            SimFileUtils.setImageDecrypt(activity, AppConstants.IMAGE_DIR, deviceId, thumbnail, secretName,
                                    path -> showThumbnail(path));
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

    private void updateWifiIcon() {
        // Strength buckets: below 30 uses state01, 30 to 70 uses state02, 71 and above uses
        // state03. A strength of "45" gives state02. The portrait and offline labels always show
        // the same icon.
        if (!TextUtils.isEmpty(camera.getWifiStrength())) {
            if (Integer.parseInt(camera.getWifiStrength()) < 30) {
                wifiText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state01));
                wifiOfflineText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state01));
            } else if (Integer.parseInt(camera.getWifiStrength()) > 29 && Integer.parseInt(camera.getWifiStrength()) < 71) {
                wifiText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state02));
                wifiOfflineText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state02));
            } else {
                wifiText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state03));
                wifiOfflineText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state03));
            }
        }
    }

    /**
     * Fetches the release notes for the device type. A notice appears at once only when not in
     * fullscreen, the given version equals the server's parsed version, and that version is not
     * ignored. Otherwise updateDialogPending is set so exitFullscreen can show it later.
     */
    private void checkUpdateContent(String version) {
        if (activity == null) {
            return;
        }
        OkHttp3Utils.getInstance()
                .post(ServerConfig.getServerPath("", 0), UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceType("" + camera.getOnlineStatus())),
                        new JsonCallback<UpdateContentBean>() {
            // Holds the server version parsed from versionNum, for example "2048" from
            // "fw.2048.zip". It stays null when the value has no ".zip", and then the equality
            // check fails and the notice is deferred.
            public String versionNum;

            @Override
            public void onError(Call call, IOException e) {}

            @Override
            public void onSuccess(UpdateContentBean bean) {
                if (bean == null) {
                    return;
                }
                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                } else if (1 == bean.getIs_success()) {
                    UpdateContentBean.UpdateContentBeanDetail data = bean.getData();
                    if (data.getVersionNum().contains(".zip")) {
                        versionNum = data.getVersionNum()
                                .substring(data.getVersionNum().indexOf(".") + 1, data.getVersionNum().indexOf(".zip"));
                    }
                    if (!TextUtils.isEmpty(data.getContent())) {
                        updateContent = data.getContent().replace("", "\n");
                        if (!fullscreen && !TextUtils.isEmpty(version) && version.equals(versionNum) && !isIgnoredVersion(version)) {
                            // isAdded is checked because getString needs the fragment to be
                            // attached when the network callback arrives.
                            if (BabyCameraFragment.this.isAdded()) {
                                showUpdateNoticeDialog(BabyCameraFragment.this.getString(R.string.firmware_update_discover_new_version), updateContent, versionNum,
                                        BabyCameraFragment.this.getString(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately),
                                        BabyCameraFragment.this.getString(R.string.splash_screen_update_vertion_dialog_negative_button_later),
                                        BabyCameraFragment.this.getString(R.string.firmware_version_no));
                            }
                        } else {
                            updateDialogPending = true;
                        }
                    }
                }
            }
        });
    }

    private void checkWifiStrength() {
        // Both wifi labels must already exist, because getContentView calls this before the camera
        // may have been rebuilt.
        if (camera != null && !TextUtils.isEmpty(camera.getWifiStrength()) && wifiOfflineText != null && wifiText != null) {
            showWifiWeakTips();
            updateWifiIcon();
        }
    }

    private void onFrameDataInfo(byte[] data) {
        // The buffer reads a short and two ints in little-endian order, moving 10 bytes in, and
        // discards the values. The check below reads data[16] directly from the array, so the
        // buffer position does not affect it. data must be at least 17 bytes long.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        buffer.clear();
        buffer.getShort();
        buffer.getInt();
        buffer.getInt();
        if (data[16] == 0) {
            // The view changes for this state are done in UiHandler case 661. Posting through
            // uiHandler moves them onto the looper of the thread that created the handler in
            // getContentView.
            Message message = new Message();
            message.what = 661;
            uiHandler.sendMessage(message);
        }
    }

    private void showFirmwareDialog(String title, String content, int code, String type) {
        if (activity == null) {
            return;
        }
        // Shown only while the activity is alive, and only once, because fmDialog is never set
        // back to null here.
        if (ActivityUtils.isActivityAlive(activity) && fmDialog == null) {
            fmDialog = FirmwareUpdateDialog.newInstance(title, content, code, type, 3, this);
            fmDialog.setCancelable(false);
            fmDialog.show(getParentFragmentManager(), "firmwareDialog");
        }
    }

    private void updateVoiceIcon(boolean muted) {
        // The fullscreen and portrait buttons use different drawable sets, so only the button for
        // the current layout is updated. The other one is refreshed by updateLiveLayout when the
        // layout changes.
        if (fullscreen) {
            fullVoiceButton.setImageResource(muted ? R.drawable.live_view_iv_voice_disable : R.drawable.live_view_iv_voice_enable);
        } else {
            voiceButton.setImageResource(muted ? R.drawable.simcam_window_voice_nonpress : R.drawable.simcam_window_voice_press);
        }
        // VoiceState.mode is set to 6 when muted and 5 when not, for code that reads this shared
        // value.
        VoiceState.mode = muted ? 6 : 5;
    }

    private void showOffline() {
        offline = true;
        wifiOfflineText.setVisibility(View.GONE);
        monitorTopLayout.setVisibility(View.INVISIBLE);
        deviceStateHint.setVisibility(View.GONE);
        babyStateLayout.setVisibility(View.VISIBLE);
        deviceStateIcon.setImageResource(R.drawable.device_offline);
        deviceStateIcon.setEnabled(false);
        if (activity != null) {
            // The second span is clickable. Each tap shows a MusicListPopup, or dismisses it if it
            // is already showing.
            SpanUtils.with(deviceStateText).append(activity.getResources().getString(R.string.baby_device_offline_1))
                    .setForegroundColor(activity.getResources().getColor(R.color.white)).append(" ")
                    .append(activity.getResources().getString(R.string.baby_device_offline_2))
                    .setForegroundColor(activity.getResources().getColor(R.color.app_color)).setClickSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if (popupView != null && popupView.isShow()) {
                        popupView.dismiss();
                    } else {
                        popupView = MusicListPopup.show(activity);
                    }
                }
            }).create();
        }
        // A recording in progress is stopped through toggleRecording, so its file is finalized and
        // the record UI is reset.
        if (recording) {
            toggleRecording();
        }
    }

    private void openBabySettingsPage() {
        if (camera != null) {
            updateLiveStatus(false);
            // The camera and the last CHECK_ONLINE reply are posted as sticky events before the
            // activity starts, so BabySettingActivity finds them when it subscribes.
            EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
            EventBus.getDefault().postSticky(new DeviceEvent("dev", onlineInfo));
            Bundle bundle = new Bundle();
            bundle.putString("FLAG_AROUT", "BABYCAM");
            bundle.putString("deviceName", camera.getDeviceName());
            bundle.putStringArrayList("musicList", musicList);
            bundle.putString("temperature_unit", temperatureUnit);
            bundle.putInt("RECEIVE_CODE", receiveCode);
            bundle.putInt("permissionStatus", permissionStatus);
            bundle.putString("baby_FIRMWARE", firmwareFlag);
            bundle.putString("", deviceVersion);
            bundle.putBoolean("isH265Encode", isH265Encode);
            bundle.putString("SD_STATUS", sdStatus);
            bundle.putString("record_time", recordTime);
            bundle.putInt("babyVoicePermission", voicePermission);
            Intent intent = new Intent(getContext(), BabySettingActivity.class);
            intent.putExtras(bundle);
            // Request code 1 selects the settings branch in onActivityResult.
            startActivityForResult(intent, 1);
            resetProgress(false, false);
            if (speakEnabled) {
                toggleSpeakAudio();
            }
            // Set after the navigation so the onStop and onStart that follow keep the session
            // instead of suspending it.
            inSettings = true;
        }
    }

    private void showSleepDialog(boolean sleep) {
        if (activity == null) {
            return;
        }
        // sleep true asks the device to sleep with SET_SLEEP_MODE,1, and false asks it to wake
        // with 0. The views change only when the device's SET_SLEEP_MODE reply reaches
        // receiveIOCtrlMessage.
        String content = activity.getResources().getString(sleep ? R.string.camera_turn_off : R.string.camera_turn_on);
        String cancel = activity.getResources().getString(R.string.Cancel);
        String confirm = activity.getResources().getString(R.string.confirm);
        CommonDialog.getOrCreate(activity).setContentAndColor(content, activity.getResources().getColor(R.color.basis_black))
                .setCancelTextAndColor(cancel, activity.getResources().getColor(R.color.basis_gray))
                .setConfirmTextAndColor(confirm, activity.getResources().getColor(R.color.app_color))
                .setListener(new DialogActionListener() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                if (sleep) {
                    BabyCameraHelper.getInstance().sendCommand(camera, "SET_SLEEP_MODE,1");
                } else {
                    BabyCameraHelper.getInstance().sendCommand(camera, "SET_SLEEP_MODE,0");
                }
                // The phone audio is muted on confirm in both directions.
                setVoiceState(true);
            }
        }).show();
    }

    private void initFromArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }
        BabyCameraHelper.getInstance().setTitles(activity, titleText, fullTitleText, camera);
        permissionStatus = arguments.getInt("permissionStatus");
        voicePermission = arguments.getInt("babyVoicePermission");
        babyAge = arguments.getString("babyAge");
        // A non-zero permissionStatus hides settings and sleep and widens the spacer to dp_45. The
        // playback setting appears only for a device version of "0".
        if (permissionStatus != 0) {
            settingText.setVisibility(View.GONE);
            sleepButton.setVisibility(View.GONE);
            spaceView.setVisibility(View.VISIBLE);
            if (camera != null && "0".equals(camera.getDeviceVersion())) {
                playbackSettingText.setVisibility(View.VISIBLE);
            } else {
                playbackSettingText.setVisibility(View.GONE);
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) spaceView.getLayoutParams();
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.dp_45);
            spaceView.setLayoutParams(layoutParams);
        } else {
            // With full permission, the settings views appear after 500 ms through a Handler on
            // the current thread's looper.
            new Handler().postDelayed(() -> showSettingsViews(), 500L);
        }
    }

    private void showSleepingState() {
        // Sets the sleeping state, swaps the view for the sleeping image, and ends recording,
        // talk-back and phone audio. The hint that wakes the device is shown only when
        // permissionStatus is 0.
        resetProgress(false, false);
        if (musicPlayerView != null) {
            musicPlayerView.setIsSleeping(true);
            musicPlayerView.setMusicPlaying(false);
        }
        sleeping = true;
        recordButton.setClickable(true);
        pictureButton.setEnabled(true);
        fullSnapshotButton.setEnabled(true);
        speakButton.setClickable(true);
        voiceButton.setClickable(true);
        babyStateLayout.setVisibility(View.VISIBLE);
        monitorTopLayout.setVisibility(View.INVISIBLE);
        deviceStateIcon.setImageResource(R.drawable.baby_device_sleeping_new);
        deviceStateIcon.setEnabled(false);
        if (permissionStatus == 0) {
            deviceStateHint.setVisibility(View.VISIBLE);
            deviceStateText.setText(getResources().getString(R.string.baby_sleeping));
        } else {
            deviceStateText.setText(getResources().getString(R.string.baby_sleeping));
            deviceStateHint.setVisibility(View.GONE);
        }
        if (recording) {
            toggleRecording();
        }
        if (speakEnabled) {
            toggleSpeakAudio();
        }
        // When the phone audio is on, toggleVoice turns it off. If it is already muted, nothing
        // changes.
        if (!volumeMuted) {
            toggleVoice();
        }
    }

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
        playButton.setOnClickListener(this);
        videoMonitor.setOnClickListener(this);
        pictureButton.setOnClickListener(this);
        lightButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        deviceStateIcon.setOnClickListener(this);
        pictureCard.setOnClickListener(this);
        sleepButton.setOnClickListener(this);
        deviceStateHint.setOnClickListener(this);
        // The capture and audio buttons stay unusable until video arrives. receiveVideo or
        // UiHandler case 661 makes them clickable again.
        recordButton.setClickable(false);
        fullSpeakButton.setClickable(false);
        pictureButton.setEnabled(false);
        speakButton.setClickable(false);
        voiceButton.setClickable(false);
        fullRecordButton.setClickable(false);
        fullBackButton.setOnClickListener(this);
        fullRecordButton.setOnClickListener(this);
        fullVoiceButton.setOnClickListener(this);
        fullSpeakButton.setOnClickListener(this);
        fullQualityButton.setOnClickListener(this);
        fullSnapshotButton.setOnClickListener(this);
        sleepCard.setOnClickListener(this);
        fmCard.setOnClickListener(this);
        fullscreenTitleBar.setOnClickListener(this);
        fullscreenBottom.setOnClickListener(this);
        playbackSettingText.setOnClickListener(this);
        fmCancelButton.setOnClickListener(this);
        fmDetailButton.setOnClickListener(this);
        videoMonitor.setOnControlListener(new VideoMonitorDrag.ControlListener() {
            @Override
            public void onTap() {
                // Taps on the video toggle the bars only in fullscreen. In portrait the bars are
                // always visible.
                if (fullscreen) {
                    applyPortraitLayout(portraitMode);
                }
            }

            @Override
            public void onMove(String direction, int distance) {}
        });
        initMusicPlayer();
        // This listener replaces the plain one set on pictureCard above. It reacts only when count
        // is 1, the first tap of a streak, so repeated taps do not open the clips page again.
        // autoRestart is cleared so returning does not start the stream by itself.
        pictureCard.setOnClickListener(new com.blankj.utilcode.util.ClickUtils.OnMultiClickListener(10) {
            @Override
            public void onBeforeTriggerClick(View view, int count) {
                if (1 == count) {
                    autoRestart = false;
                    updateLiveStatus(false);
                    openClipsPageNow();
                }
            }

            @Override
            public void onTriggerClick(View view) {}
        });
        settingLayout.setOnClickListener(new com.blankj.utilcode.util.ClickUtils.OnMultiClickListener(10) {
            @Override
            public void onBeforeTriggerClick(View view, int count) {
                // Users without full permission cannot open settings. The page also needs a live,
                // answering session and an awake device, and each check shows its own toast when
                // it fails.
                if (permissionStatus != 0) {
                    return;
                }
                if (1 == count && isCameraConnected() && isNotSleeping()) {
                    openBabySettingsPage();
                }
            }

            @Override
            public void onTriggerClick(View view) {}
        });
    }

    private void updateSpeakIcon(boolean speaking) {
        if (fullscreen) {
            fullSpeakButton.setImageResource(speaking ? R.drawable.live_view_iv_speak_disable : R.drawable.live_view_iv_speak_enable);
        } else {
            speakButton.setImageResource(speaking ? R.drawable.babypro_speak_press : R.drawable.babypro_speak_nonpress);
        }
    }

    private void registerFloatWindowReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bridarex.cn.aiothd.action.FLOATWINDOW");
        // From Android 13 (API 33) a runtime receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, which matches the package
        // set in openFloatWindow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hostActivity.registerReceiver(FloatWindowReceiver.getInstance(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            hostActivity.registerReceiver(FloatWindowReceiver.getInstance(), filter);
        }
    }

    private void showUpdateNoticeDialog(String title, String content, String version, String confirm, String later, String ignore) {
        if (activity == null) {
            return;
        }
        // Only one notice is created per fragment instance. Creating it clears updateDialogPending
        // so exitFullscreen does not try again.
        if (ActivityUtils.isActivityAlive(activity) && updateNoticeDialog == null) {
            updateNoticeDialog = AppUpdateDialog.newInstance(title, content, version, confirm, later, ignore, this);
            updateNoticeDialog.setCancelable(false);
            updateNoticeDialog.show(getParentFragmentManager(), "noticeDialog");
            updateDialogPending = false;
        }
    }

    @SuppressLint("CutPasteId")
    private void initFullscreenViews() {
        fullscreenBottom = rootView.findViewById(R.id.ll_fullscreen_bottom);
        fullFloatWindowButton = rootView.findViewById(R.id.full_float_window);
        fullscreenTitleBar = rootView.findViewById(R.id.rl_fullscreen_title);
        fullSnapshotButton = rootView.findViewById(R.id.btn_full_snapshot);
        fullRecordButton = rootView.findViewById(R.id.btn_full_videoRecord);
        fullSpeakButton = rootView.findViewById(R.id.btn_full_speak);
        fullVoiceButton = rootView.findViewById(R.id.btn_local_voice);
        fullQualityButton = rootView.findViewById(R.id.qualitychange_bt);
        fullRecordTime = rootView.findViewById(R.id.fullRecord_time);
        fullRecordLayout = rootView.findViewById(R.id.fullRecord_layout);
        temperatureText = rootView.findViewById(R.id.tv_temperatur);
        humidityText = rootView.findViewById(R.id.tv_humidity);
        fullBackButton = rootView.findViewById(R.id.fullback_video);
    }

    private void showWifiWeakTips() {
        // The "%" sign is stripped before parsing. For "25%" the value 25 is below 30, so a 5 s
        // countdown with 1 s ticks starts. The first tick creates the weak-signal dialog and
        // onFinish dismisses it.
        if (Integer.parseInt(camera.getWifiStrength().replace("%", "")) < 30) {
            wifiCountdown = new CountDownTimer(5000L, 1000L) {
                @Override
                public void onFinish() {
                    if (wifiWeakDialog != null) {
                        wifiWeakDialog.dismiss();
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // wifiWeakDialog is never set back to null, so the dialog is created at most
                    // once per fragment instance even if this runs again.
                    if (wifiWeakDialog == null) {
                        wifiWeakDialog = CommonDialog.showWiFiStatusDialog(activity, new DialogActionListener() {
                            @Override
                            public void onCancel(Dialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onConfirm(Dialog dialog) {
                                Bundle bundle = new Bundle();
                                bundle.putString("wifi_strength", camera.getWifiStrength());
                                bundle.putString("wifi_quality", camera.getWifiQuality());
                                ActivityNavigator.start(activity, WiFiStatusActivity.class, bundle);
                                dialog.dismiss();
                            }
                        });
                    }
                }
            };
            wifiCountdown.start();
        }
    }

    private void initCards() {
        // The card guide is skipped when the host activity is already finishing.
        if (!hostActivity.isFinishing()) {
            BabyCameraHelper.getInstance().showGuide(isHidden(), this, sleepCard, fmCard, pictureCard);
        }
    }

    private void takeSnapshot() {
        if (activity == null) {
            return;
        }
        // A snapshot needs an open session and channel 0. It is saved as a file, so external
        // storage must be mounted; otherwise a toast explains why nothing happened.
        if (camera != null && camera.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
            if (ScreenUtils.isExternalStorageMounted()) {
                pictureButton.setImageResource(R.drawable.simcam_window_picture_press);
                snapshotPath = FilePathUtil.createPhotoFilePath(activity, camera.getDeviceId());
                // The capture runs on a new thread. The pressed icon is reset 200 ms later on the
                // main thread whether or not the capture has finished.
                new Thread(() -> captureSnapshot()).start();
                new Handler().postDelayed(() -> resetPictureIcon(), 200L);
            } else {
                ToastUtil.show(activity, activity.getResources().getString(R.string.tips_no_sdcard));
            }
        }
    }

    private void initMusicPlayer() {
        musicPlayerView.setMusicPlayerCallBack(new MusicPlayerViewOld.MusicPlayerCallBack() {
            @Override
            public void onVolumeChanged(int level) {
                if (camera != null && camera.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
                    // A level of 5 sends "SET_LULLABY_PLAY,set_volume,5".
                    String command = "SET_LULLABY_PLAY,set_volume," + level;
                    sendIoCommand(command);
                }
            }

            @Override
            public void onPause(String command) {
                if (camera != null && camera.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
                    musicPlayerView.setMusicPlaying(false);
                    // The player's command is forwarded as is, then CHECK_ONLINE is sent so the
                    // device reports its new SPEAKER and music state.
                    String message = "" + command;
                    sendIoCommand(message);
                    sendIoCommand("CHECK_ONLINE");
                    speakerTipPending = true;
                }
            }

            @Override
            public void onListShown(String command) {
                sendIoCommand("GET_LULLABY_LIST");
            }

            @Override
            public void onPlay(String command) {
                if (camera != null && camera.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
                    musicPlayerView.setMusicPlaying(true);
                    String message = "" + command;
                    sendIoCommand(message);
                    sendIoCommand("CHECK_ONLINE");
                    speakerTipPending = true;
                }
            }
        });
    }

    private void toggleSpeakAudio() {
        // Talk-back only toggles on an open session. The new state drives the helper, the icon and
        // the music player's voice indicator together.
        if (camera != null && camera.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
            speakEnabled = !speakEnabled;
            BabyCameraHelper.getInstance().toggleAudioTalk(speakEnabled, camera);
            updateSpeakIcon(speakEnabled);
            musicPlayerView.setVoicePlaying(speakEnabled);
        }
    }

    private void initViews() {
        portraitTitleBar = rootView.findViewById(R.id.rl_portrait_title);
        bottomLayout = rootView.findViewById(R.id.bottomLayout);
        pictureCard = rootView.findViewById(R.id.rl_picture);
        settingLayout = rootView.findViewById(R.id.rl_setting);
        titleText = rootView.findViewById(R.id.tv_title);
        firmwareTipsIcon = rootView.findViewById(R.id.update_firmware_tips);
        backButton = rootView.findViewById(R.id.iv_back);
        coverImage = rootView.findViewById(R.id.iv_cover);
        videoMonitor = rootView.findViewById(R.id.tv_monitor);
        fullScreenButton = rootView.findViewById(R.id.full_screen);
        floatWindowButton = rootView.findViewById(R.id.float_window);
        recordButton = rootView.findViewById(R.id.bt_videoRecord);
        recordTimeText = rootView.findViewById(R.id.tv_record_time);
        speakButton = rootView.findViewById(R.id.bt_speak);
        voiceButton = rootView.findViewById(R.id.bt_voice);
        recordingLayout = rootView.findViewById(R.id.rlayout_reconding);
        qualityButton = rootView.findViewById(R.id.quality_change);
        playButton = rootView.findViewById(R.id.iv_play);
        pictureButton = rootView.findViewById(R.id.bt_picture);
        monitorTopLayout = rootView.findViewById(R.id.monitor_top);
        noPictureText = rootView.findViewById(R.id.tv_no_picture);
        noPictureImage = rootView.findViewById(R.id.iv_no_picture);
        lightButton = rootView.findViewById(R.id.iv_light);
        monitorBackground = rootView.findViewById(R.id.iv_monitor_background);
        temperatureText = rootView.findViewById(R.id.tv_temperatur);
        humidityText = rootView.findViewById(R.id.tv_humidity);
        babyStateLayout = rootView.findViewById(R.id.cl_baby_state);
        deviceStateIcon = rootView.findViewById(R.id.iv_device_state);
        deviceStateText = rootView.findViewById(R.id.tv_device_state);
        deviceStateHint = rootView.findViewById(R.id.tv_device_state01);
        videoLoadingLayout = rootView.findViewById(R.id.videoLoadingLayout);
        loadingTips = rootView.findViewById(R.id.videoLoadingTips);
        videoLoadingImage = rootView.findViewById(R.id.videoLoadingView);
        sleepButton = rootView.findViewById(R.id.iv_sleep);
        sleepCard = rootView.findViewById(R.id.card_sleep);
        fmCard = rootView.findViewById(R.id.card_fm);
        musicPlayerView = rootView.findViewById(R.id.music_player);
        sdcardIcon = rootView.findViewById(R.id.iv_sdcard);
        settingText = rootView.findViewById(R.id.tv_setting);
        spaceView = rootView.findViewById(R.id.view_space);
        monitorControlLayout = rootView.findViewById(R.id.monitor_control);
        controlScrollView = rootView.findViewById(R.id.scrollView);
        proLoadingLayout = rootView.findViewById(R.id.proLoadingLayout);
        progressView = rootView.findViewById(R.id.proLoadingView);
        fullTitleText = rootView.findViewById(R.id.tv_title_full);
        playbackSettingText = rootView.findViewById(R.id.tv_playback_setting);
        fmButtonLayout = rootView.findViewById(R.id.fl_fm_button);
        fmCancelButton = rootView.findViewById(R.id.iv_fm_cancel);
        fmDetailButton = rootView.findViewById(R.id.iv_fm_detail);
        currentMusicText = rootView.findViewById(R.id.tv_cur_music);
        wifiOfflineText = rootView.findViewById(R.id.tv_wifi_offline_size);
        wifiText = rootView.findViewById(R.id.tv_wifi_size);
    }

    private void checkOverlayPermission() {
        if (Settings.canDrawOverlays(hostActivity)) {
            openFloatWindow();
        }
    }

    private void startLoadingProgress() {
        // A second call while the bar runs does nothing. stopLoadingProgress clears any stale
        // timer and the counter, so each run starts from zero.
        if (!progressActive) {
            stopLoadingProgress();
            progressActive = true;
            playButton.setVisibility(View.GONE);
            proLoadingLayout.setVisibility(View.VISIBLE);
            progressView.setMaxNum(100.0F);
            if (progressTimer == null) {
                progressTimer = new Timer();
            }
            if (progressTask == null) {
                progressTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = 8;
                        uiHandler.sendMessage(message);
                    }
                };
            }
            if (progressTimer != null) {
                // The task fires immediately and then every 40 ms, 25 times a second. Each tick
                // posts message 8.
                progressTimer.schedule(progressTask, 0L, 40L);
            }
        }
    }

    private void startCheckTimer() {
        // Restarts the one-second check. The first tick fires at 0 ms, so checkCount reaches 3 at
        // about 2 s, and then resetCheckTimers makes the record button usable again. This keeps a
        // new recording from being stopped within its first two seconds.
        resetCheckTimers();
        if (sessionTask == null) {
            sessionTask = new TimerTask() {
                @Override
                public void run() {
                    uiHandler.sendEmptyMessage(14);
                }
            };
        }
        if (sessionTimer == null) {
            sessionTimer = new Timer();
        }
        sessionTimer.schedule(sessionTask, 0L, 1000L);
        recordButton.setClickable(false);
        recordButton.setEnabled(false);
    }

    private void startRecordTimer() {
        if (recordTimer == null) {
            recordTimer = new Timer();
        }
        if (recordTask == null) {
            recordTask = new TimerTask() {
                @Override
                public void run() {
                    // The task keeps running after recording ends, but it posts message 91 only
                    // while recording is true.
                    if (recording) {
                        Message message = new Message();
                        message.what = 91;
                        uiHandler.sendMessage(message);
                    }
                }
            };
        }
        if (recordTimer != null) {
            recordTimer.schedule(recordTask, 0L, 1000L);
        }
    }

    private void stopLoadingProgress() {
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

    private void stopRecordingQuietly() {
        if (recording) {
            // The recording is stopped on the executor, while the video view is detached at once
            // on the caller's thread.
            taskExecutor.execute(() -> stopRecordingSilently());
        }
        if (videoMonitor != null) {
            videoMonitor.TK_deattachCamera();
        }
    }

    private void onOverlayPermissionResult(ActivityResult result) {
        // The receiver is registered whatever the user chose in the overlay settings. The
        // float-window click checks the permission again before opening.
        registerFloatWindowReceiver();
    }

    private void resetProgress(boolean keepPlayHidden, boolean skipPlayButton) {
        // The play button is shown again only when live view is off and neither flag asks to keep
        // it hidden. Message 661 passes keepPlayHidden true, and the fullscreen click passes
        // skipPlayButton true.
        if (!skipPlayButton && !livePlaying) {
            if (playButton != null && !keepPlayHidden) {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        progressActive = false;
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

    private void stopRecordTimers() {
        // The elapsed recording seconds are reset along with the timer, so the next recording
        // counts from 0.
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

    private void onFullSpeakPermission(boolean granted) {
        if (granted) {
            requestingPermission = false;
            toggleSpeakAudio();
        }
    }

    private void refreshMusicList() {
        if (musicPlayerView == null) {
            return;
        }
        // Must run after tutkInfo has been set, because its volume is read here.
        // receiveIOCtrlMessage calls it only after parsing a reply. When a name appears twice in
        // the list, the last matching index wins.
        musicPlayerView.setMusicList(musicList, 0);
        if (!TextUtils.isEmpty(tutkInfo.getVolume())) {
            musicPlayerView.setCurVolume(Integer.parseInt(tutkInfo.getVolume()));
        }
        musicPlayerView.setMusicPlaying("1".equals(musicState));
        if (currentMusic != null) {
            for (int i = 0; i < musicList.size(); i++) {
                if (currentMusic.equals(musicList.get(i))) {
                    musicPlayerView.setCurMusic(i);
                }
            }
        }
    }

    private void onRecordPermission(boolean granted) {
        if (!granted) {
            return;
        }
        // The same dispatch is used by the record, snapshot and delayed snapshot permission
        // callbacks. pendingMode picks the action once storage access is granted.
        if ("picture".equals(pendingMode)) {
            takeSnapshot();
        } else if ("videoRecord".equals(pendingMode)) {
            toggleRecording();
        }
    }

    private boolean isCameraConnected() {
        // Connected means an open session and channel 0 and at least one reply received. Any
        // failure shows a toast, so callers only need to check the result.
        if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0) && !TextUtils.isEmpty(ioCtrlMessage)) {
            return true;
        }
        if (activity != null) {
            ToastUtil.showCenter(activity, getString(R.string.camera_connet));
        }
        return false;
    }

    private void onDelayedPicturePermission(boolean granted) {
        if (!granted) {
            return;
        }
        if ("picture".equals(pendingMode)) {
            takeSnapshot();
        } else if ("videoRecord".equals(pendingMode)) {
            toggleRecording();
        }
    }

    private boolean isNotSleeping() {
        if (!sleeping) {
            return true;
        }
        if (activity != null) {
            ToastUtil.showCenter(activity, getString(R.string.baby_sleeping));
        }
        return false;
    }

    private void toggleRecording() {
        if (activity == null) {
            return;
        }
        if (camera != null && camera.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
            // Starting a recording: the check timer locks the record button, a path is created,
            // and the flag is set before the worker starts. withoutAudio is true only when both
            // permission values are non-zero.
            if (!recording) {
                if (ScreenUtils.isExternalStorageMounted()) {
                    startCheckTimer();
                    recordPath = FilePathUtil.createVideoFilePath(activity, camera.getDeviceId());
                    recording = true;
                    if (fullscreen) {
                        fullRecordButton.setBackgroundResource(R.drawable.live_view_iv_record_disable);
                        fullRecordTime.setText("00:00");
                        fullRecordLayout.setVisibility(View.VISIBLE);
                    } else {
                        recordTimeText.setText("00:00");
                        recordingLayout.setVisibility(View.VISIBLE);
                        recordButton.setImageResource(R.drawable.simcam_window_video_press);
                    }
                    boolean withoutAudio = permissionStatus != 0 && voicePermission != 0;
                    taskExecutor.execute(() -> startRecording(withoutAudio));
                } else {
                    ToastUtil.show(activity, getString(R.string.tips_no_sdcard));
                }
            } else {
                // Stopping a recording: recording is cleared first so the record task stops
                // posting time updates. The file is then closed on the executor by
                // finishRecording.
                recording = false;
                recordSeconds = 0;
                taskExecutor.execute(() -> finishRecording());
                if (fullscreen) {
                    fullRecordTime.setText("");
                    fullRecordLayout.setVisibility(View.GONE);
                    fullRecordButton.setBackgroundResource(R.drawable.live_view_iv_record_enable);
                } else {
                    recordTimeText.setText("");
                    recordingLayout.setVisibility(View.GONE);
                    recordButton.setImageResource(R.drawable.simcam_window_video_nonpress);
                }
            }
        }
    }

    private void onPicturePermission(boolean granted) {
        if (!granted) {
            return;
        }
        if ("picture".equals(pendingMode)) {
            takeSnapshot();
        } else if ("videoRecord".equals(pendingMode)) {
            toggleRecording();
        }
    }

    private void wakeUpDevice() {
        // Waking the device shows the loading bar only on first load. If the fragment is hidden,
        // only the views change and the stream is not restarted here.
        if (firstLoad) {
            startLoadingProgress();
        }
        sleeping = false;
        babyStateLayout.setVisibility(View.GONE);
        monitorTopLayout.setVisibility(View.VISIBLE);
        videoMonitor.setVisibility(View.VISIBLE);
        if (!fragmentHidden) {
            CameraCommands.sendCommand(camera, "start");
            // Listeners are registered again and the view is reattached, because sleeping left the
            // stream without its consumer.
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            setVoiceState(volumeMuted);
            BabyCameraHelper.getInstance().initAudioCodec(camera);
            videoMonitor.TK_deattachCamera();
            videoMonitor.TK_attachCamera(camera, 0);
            pictureButton.setEnabled(true);
            fullSnapshotButton.setEnabled(true);
            sleeping = false;
            livePlaying = true;
            firstLoad = false;
            playButton.setVisibility(View.GONE);
            monitorBackground.setVisibility(View.GONE);
            if (musicPlayerView != null) {
                musicPlayerView.setIsSleeping(false);
            }
        }
    }

    private void onSpeakPermissionResult(boolean granted) {
        if (granted) {
            requestingPermission = false;
            toggleSpeakAudio();
        }
    }

    public static BabyCameraFragment newInstance(boolean isPlay, int permissionStatus, int babyVoicePermission, String babyAge) {
        BabyCameraFragment fragment = new BabyCameraFragment();
        Bundle bundle = new Bundle();
        // These argument keys are read back in initFromArguments.
        bundle.putBoolean("isPlay", isPlay);
        bundle.putInt("permissionStatus", permissionStatus);
        bundle.putInt("babyVoicePermission", babyVoicePermission);
        bundle.putString("babyAge", babyAge);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void startLiveStream() {
        // Without a network the method returns early, leaving livePlaying, firstLoad and the play
        // button unchanged.
        if (!ScreenUtils.isNetworkConnected(Utils.getApp())) {
            ToastUtil.show(Utils.getApp(), StringUtils.getString(R.string.no_net));
            return;
        }
        if (camera != null && videoMonitor != null) {
            BabyCameraHelper.getInstance().initAudioCodec(camera);
            pictureButton.setEnabled(true);
            fullSnapshotButton.setEnabled(true);
            videoMonitor.setVisibility(View.VISIBLE);
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            camera.TK_registerFrameInfoListener(frameInfoListener);
            CameraCommands.sendCommand(camera, "start");
            // The show is started only on first load. Later calls only re-register listeners and
            // reattach the view to the running session.
            if (firstLoad) {
                camera.TK_startShow(0, false, false, false);
            }
            videoMonitor.TK_deattachCamera();
            videoMonitor.TK_attachCamera(camera, 0);
            setVoiceState(volumeMuted);
            PushManager.pushNoticeShare(userUid, camera.getDeviceId(), String.valueOf(camera.getDeviceType()));
        }
        playButton.setVisibility(View.GONE);
        livePlaying = true;
        firstLoad = false;
        reconnecting = false;
    }

    private void checkDeviceStatus(boolean fromServer) {
        if (camera != null) {
            // The local path reads the online marker the server path stores with setVideoWidth: 1
            // starts streaming, 0 shows offline, and any other value does nothing.
            if (!fromServer) {
                if (camera.getVideoWidth() == 1) {
                    startStreamingAll();
                } else if (camera.getVideoWidth() == 0) {
                    showOffline();
                }
            } else {
                Map<String, String> map = new HashMap<>();
                map.put("deviceId", camera.getDeviceId());
                String url = ServerConfig.getServerPath("getDeviceStatus", 3);
                OkHttp3Utils.getInstance().post(url, map, new JsonCallback<BaseDataBean>() {
                    @Override
                    public void onError(Call call, IOException e) {
                        showOffline();
                    }

                    @Override
                    public void onSuccess(BaseDataBean bean) {
                        if (bean == null) {
                            if (activity != null) {
                                ToastUtil.showDefault(activity, activity.getResources().getString(R.string.failed_to_get_data));
                            }
                            showOffline();
                            return;
                        }
                        // Both 0 and 1 are handled as usable answers. The device counts as online
                        // only when the message text is exactly "device online".
                        if (1 == bean.getIs_success() || bean.getIs_success() == 0) {
                            if ("device online".equals(bean.getMsg())) {
                                startStreamingAll();
                                camera.setVideoWidth(1);
                            } else {
                                showOffline();
                                camera.setVideoWidth(0);
                            }
                            // The hardware version is stored only when the data parses to a
                            // positive integer.
                            if (!TextUtils.isEmpty(bean.getData()) && Integer.valueOf(bean.getData()) > 0) {
                                camera.setHardwareVersion(bean.getData());
                            }
                            if (!TextUtils.isEmpty(bean.getDatas())) {
                                camera.setFirmwareVersion(bean.getDatas());
                            }
                            checkWifiStrength();
                        }
                    }
                });
            }
        } else {
            // With no camera in memory, the last device ID saved by getCameraEventBus is used to
            // rebuild the camera from DeviceInfoEntity, with each column mapped onto the builder
            // as listed. Its online marker is set to 1, so the local check that follows starts
            // streaming.
            String deviceId = com.blankj.utilcode.util.SPUtils.getInstance("BabyFragment").getString("baby_deviceId", "");
            if (!TextUtils.isEmpty(deviceId)) {
                DeviceInfoEntity entity = DeviceDbUtils.getDevice(Utils.getApp().getApplicationContext(), deviceId);
                camera = new MyCamera.CameraBuilder().withUid(entity.deviceName)
                        .withUserName(SpUtils.getString(Utils.getApp().getApplicationContext(), "USERUID"))
                        .withDeviceNickname(entity.deviceId).withIpAddress(entity.tutkId).withVideoWidth(1)
                        .withServerAddress(entity.deviceAccount).withServerName(entity.devicePassword)
                        .withOnlineStatus(entity.deviceType).withAccessCode(entity.sceneName)
                        .withColorMode(entity.permissionStatus).withSensorType(entity.shareStatus)
                        .withFrameRate(entity.babyVoicePermission).withDeviceModel(entity.pushSwitch)
                        .withDeviceSerial(entity.nickname).withExtraInfo(entity.dateBirth).withVendorInfo(entity.bindTime)
                        .withDeviceVersion(entity.permissionReview).withEncryptionKey(entity.permissionControl)
                        .withAuthToken(entity.permissionPush).build();
                checkDeviceStatus(false);
                BabyCameraHelper.getInstance().setTitles(activity, titleText, fullTitleText, camera);
                checkWifiStrength();
            }
        }
    }

    private void reconnect(boolean showProgress) {
        // Unlike startStreamingAll, this always disconnects and connects again and restarts
        // channel 0 and the show. It does not start a new timeout watcher.
        if (showProgress) {
            startLoadingProgress();
        }
        babyStateLayout.setVisibility(View.GONE);
        monitorTopLayout.setVisibility(View.VISIBLE);
        videoMonitor.setVisibility(View.VISIBLE);
        monitorBackground.setVisibility(View.GONE);
        reconnecting = true;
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
            videoMonitor.TK_deattachCamera();
            videoMonitor.TK_attachCamera(camera, 0);
            CameraCommands.sendCommand(camera, "start");
            BabyCameraHelper.getInstance().initAudioCodec(camera);
            sendIoCommand("CHECK_ONLINE");
        }
    }

    private void cancelStatusTimer() {
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
        if (statusTask != null) {
            statusTask.cancel();
            statusTask = null;
        }
    }

    private void saveIgnoredVersion(String version) {
        // Ignored versions are stored in the "BABY" preference file, one entry per device ID.
        // isIgnoredVersion reads the same key.
        String key = "" + camera.getDeviceId();
        com.blankj.utilcode.util.SPUtils.getInstance("BABY").put(key, version);
    }

    public void resetCheckTimers() {
        // Clears the recording-start lock: the counter and the one-second check timer are reset
        // and the record button is made usable again.
        checkCount = 0;
        if (sessionTimer != null) {
            sessionTimer.cancel();
            sessionTimer = null;
        }
        if (sessionTask != null) {
            sessionTask.cancel();
            sessionTask = null;
        }
        recordButton.setClickable(true);
        recordButton.setEnabled(true);
    }

    public void onInvisible() {
        if (recording) {
            toggleRecording();
        }
        // stopStreaming is passed true so the next onStart runs checkDeviceStatus again.
        stopStreaming(true);
    }

    public final void startTimeoutCheck(ConnectResultCallback callback) {
        long startTime = System.currentTimeMillis();
        // Each call starts its own polling thread. The callback therefore runs on that thread,
        // which is why onConnectResult only posts a message.
        new Thread(() -> waitForResponse(callback, startTime)).start();
    }

    public void release() {
        // Teardown order: finish any recording, close the resolution pickers, stop every timer,
        // reset the connection flags, clear pending handler messages, stop the streams, unregister
        // from EventBus, then dismiss the dialogs and the wifi countdown.
        if (recording) {
            toggleRecording();
        }
        if (activity != null) {
            ResolutionDialog.getInstance(activity).dismiss();
            ResolutionPopupHelper.getInstance(activity).dismiss();
        }
        resetCheckTimers();
        cancelDialog();
        stopRecordTimers();
        cancelStatusTimer();
        ioCtrlMessage = "";
        // Clearing waitingResponse ends any waitForResponse thread still polling.
        waitingResponse = false;
        reconnecting = false;
        autoRestart = true;
        retryCount = 0;
        reconnectCount = 0;
        EventBus.getDefault().postSticky(new VibrateFlag(true));
        uiHandler.removeCallbacksAndMessages(null);
        if (camera != null) {
            CameraCommands.sendCommand(camera, "stop");
            stopRecordingQuietly();
            BabyCameraHelper.getInstance().stopAllStreams(camera);
        }
        EventBus.getDefault().unregister(this);
        if (updateNoticeDialog != null) {
            updateNoticeDialog.dismissAllowingStateLoss();
        }
        if (fmDialog != null) {
            fmDialog.dismissAllowingStateLoss();
        }
        if (wifiCountdown != null) {
            wifiCountdown.cancel();
            wifiCountdown = null;
        }
    }

    public final void showConnectFailed(int colorRes) {
        // Marks the connection as failed. offline is set so receiveNoVideoDataTimeOut stays quiet,
        // and the second span lets the user call reconnect(true) with the loading bar.
        resetProgress(false, false);
        cancelDialog();
        waitingResponse = false;
        offline = true;
        babyStateLayout.setVisibility(View.VISIBLE);
        monitorTopLayout.setVisibility(View.INVISIBLE);
        deviceStateHint.setVisibility(View.GONE);
        deviceStateIcon.setImageResource(R.drawable.device_disconnect);
        deviceStateIcon.setEnabled(false);
        SpanUtils.with(deviceStateText).appendLine(getResources().getString(R.string.doorbell_connect_failed)).setForegroundColor(getResources().getColor(colorRes))
                .append(getResources().getString(R.string.doorbell_reconnect)).setForegroundColor(getResources().getColor(R.color.app_color))
                .setClickSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                reconnect(true);
            }
        }).create();
        updateWifiIcon();
        if (recording) {
            toggleRecording();
        }
    }

    /**
     * Request code 3 makes onActivityResult apply the voice state again when the clips page
     * returns.
     */
    public final void openClipsPageNow() {
        Bundle bundle = new Bundle();
        if (camera != null) {
            bundle.putString("deviceId", camera.getDeviceId());
        }
        bundle.putInt("permissionStatus", permissionStatus);
        bundle.putString("flag", "baby");
        bundle.putInt("deviceType", 3);
        ActivityNavigator.startActivityForResult(activity, BabyEveryDayClipsActivity.class, bundle, 3);
    }

    public final void openFmPlayer() {
        updateLiveStatus(false);
        // fmOpened keeps stopStreaming from tearing down the session while the FM page uses it.
        // autoRestart is cleared so the stream does not restart by itself on return.
        fmOpened = true;
        autoRestart = false;
        EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
        BabyCameraHelper.getInstance().navigateToPlayDetail(permissionStatus, speakerState, camera, currentMusic, musicList);
    }

    public final void openPlaybackSettingsNow() {
        resetProgress(false, false);
        if (speakEnabled) {
            toggleSpeakAudio();
        }
        // The flag makes onStop suspend the stream and onStart restart it when playback returns.
        playbackStarted = true;
        EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
        BabyCameraHelper.getInstance().navigateToPlayback(permissionStatus, voicePermission);
    }

    public final void onConnectTimeout() {
        // The quick reconnect budget in shouldReconnect is reset to 3 before showing the failure.
        reconnectCount = 0;
        showConnectFailed(R.color.white);
    }

    public final void openSleepReport() {
        autoRestart = false;
        updateLiveStatus(false);
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", camera.getDeviceId());
        bundle.putInt("deviceType", 3);
        ActivityNavigator.start(hostActivity, SleepReportActivity.class, bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results without data are ignored, even RESULT_OK ones.
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode != 1) {
                if (requestCode == 3) {
                    setVoiceState(volumeMuted);
                }
            } else {
                // Settings result: the returned resolution, units, volume, music list, name and
                // encoding replace the local copies. musicList becomes whatever list the settings
                // page returned.
                resolution = extras.getString("baby_RES");
                temperatureUnit = extras.getString("temperature_unit");
                volume = extras.getString("VOLUME");
                musicList = extras.getStringArrayList("musicList");
                String deviceName = extras.getString("deviceName");
                recordTime = extras.getString("record_time");
                isH265Encode = extras.getBoolean("isH265Encode");
                boolean changed = extras.getBoolean("");
                if (!TextUtils.isEmpty(deviceName)) {
                    titleText.setText(deviceName);
                    titleText.setSingleLine(true);
                    titleText.setSelected(true);
                    fullTitleText.setText(deviceName);
                    if (camera != null) {
                        camera.setDeviceName(deviceName);
                    }
                }
                // When the returned flag is set and the stream is live, "start" is sent and the
                // video is reattached 3 s later through reattachVideo.
                if (changed) {
                    if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0) && livePlaying && !firstLoad) {
                        CameraCommands.sendCommand(camera, "start");
                        new Handler().postDelayed(() -> reattachVideo(), 3000L);
                    }
                }
                // If live view was off when the user came back, it restarts here, and autoRestart
                // is cleared so message 661 does not start it a second time.
                if (!livePlaying) {
                    autoRestart = false;
                    startLiveStream();
                    startLoadingProgress();
                    videoMonitor.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement StatusCallback; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        statusCallback = (StatusCallback) context;
    }

    public final boolean isIgnoredVersion(String version) {
        // The version saved by saveIgnoredVersion for this device's ID is compared with the given
        // one.
        String key = "" + camera.getDeviceId();
        return version.equals(com.blankj.utilcode.util.SPUtils.getInstance("BABY").getString(key));
    }

    // Polls until the device answers or 20 s have passed without an answer
    public final void waitForResponse(ConnectResultCallback callback, long startTime) {
        while (waitingResponse) {
            // A null callback ends the loop at once, without a result.
            if (callback == null) {
                timeoutFlag = false;
                break;
            }
            // A non-empty reply or a receiveCode of 2 counts as an answer.
            if (!TextUtils.isEmpty(ioCtrlMessage) || receiveCode == 2) {
                callback.onResult(true);
                timeoutFlag = false;
                continue;
            }
            // After 20 s without an answer, the callback receives false. timeoutFlag is set so
            // receiveNoVideoDataTimeOut does not also report a timeout.
            if (System.currentTimeMillis() - startTime > 20000L && receiveCode != 2) {
                callback.onResult(!TextUtils.isEmpty(ioCtrlMessage));
                timeoutFlag = true;
                break;
            }
        }
    }

    public final void onConnectResult(boolean connected) {
        // A failed connection posts message 9, which drives the retry steps in UiHandler. The
        // fixed text is attached under the "message" key.
        if (!connected) {
            Message message = new Message();
            message.what = 9;
            Bundle bundle = new Bundle();
            bundle.putString("message", "\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u91cd\u8fde");
            message.setData(bundle);
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Returns Unit because it is passed as a Kotlin lambda from checkFirmwareInfo.
     */
    public final Unit onFirmwareInfo(String title, String content, Integer code, String type) {
        showFirmwareDialog(title, content, code, type);
        return Unit.INSTANCE;
    }

    @Override
    public void onSet(DialogFragment dialog) {
        // The fence page is opened through ARouter with the fence and climate values from the
        // latest replies. The camera is posted as a sticky event first so that page can read it.
        dialog.dismissAllowingStateLoss();
        Bundle bundle = new Bundle();
        bundle.putString("baby_FENCE", fenceState);
        bundle.putString("baby_RES", resolution);
        bundle.putString("baby_FH", fhValue);
        bundle.putString("baby_HUMIDITY", humidityValue);
        bundle.putString("baby_TEMPERATURE", temperatureValue);
        bundle.putString("baby_dis_DANGER", dangerDisplay);
        bundle.putString("baby_dis_FENCE", fenceDisplay);
        bundle.putString("baby_set_FENCE", fenceActivity);
        bundle.putString("FENCEDET_TIME", fenceDetTime);
        bundle.putString("FENCEDET_SENSE", fenceDetSense);
        bundle.putString("FLAG_AROUT", "fence");
        bundle.putInt("RECEIVE_CODE", receiveCode);
        if (camera != null) {
            EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
        }
        ARouter.getInstance().build("/baby/BabyFenceActivity").with(bundle).navigation(activity);
    }

    public final void showSettingsViews() {
        settingText.setVisibility(View.VISIBLE);
        sleepButton.setVisibility(View.VISIBLE);
        spaceView.setVisibility(View.GONE);
    }

    public final void reattachVideo() {
        // Re-registers the listeners and reattaches the view to the running session, then hides
        // the loading bar.
        camera.TK_registerIOTCListener(camera.iotcListener);
        camera.TK_registerVideoDataListeners(camera.videoDataListener);
        videoMonitor.TK_deattachCamera();
        videoMonitor.TK_attachCamera(camera, 0);
        resetProgress(false, false);
    }

    @Override
    public void onResult(DialogFragment dialog, int type) {
        dialog.dismissAllowingStateLoss();
        // Type 0 opens the firmware update flow with the current version, flag and beta flag. Type
        // 1 fetches the update notes again, but only for users with full permission when FIRMWARE
        // is "1" and a newVersion exists.
        if (type == 0) {
            if (camera != null) {
                BabyCameraHelper.getInstance().navigateToFirmwareUpdate(camera, deviceVersion, firmwareFlag, betaFlag);
            }
        } else if (type == 1 && !TextUtils.isEmpty(firmwareFlag) && !TextUtils.isEmpty(newVersion) && "1".equals(firmwareFlag)
                && permissionStatus == 0) {
            checkUpdateContent(newVersion);
        }
    }

    public final void setNightLamp(boolean on) {
        // The lamp state is sent as NIGHT_LAMP,1 or NIGHT_LAMP,0. The icon changes only when the
        // device's reply reports NightLamp.
        sendIoCommand(!on ? "NIGHT_LAMP,0" : "NIGHT_LAMP,1");
    }

    public final void applyResolution(int index) {
        // Recording state, live state and both quality buttons are passed so the helper can switch
        // the stream resolution and update its label.
        BabyCameraHelper.getInstance().switchResolution(activity, camera, recording, index, uiHandler, livePlaying, videoMonitor,
                qualityButton, fullQualityButton);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueNode event) {
        // A sticky camera event replaces the current camera. Its device ID is saved in the
        // "BabyFragment" preference file so checkDeviceStatus can rebuild the camera later.
        if (!TextUtils.isEmpty(event.getKey()) && event.getKey().equals("camera") && event.getValue() != null) {
            MyCamera newCamera = (MyCamera) event.getValue();
            camera = newCamera;
            if (newCamera != null && !TextUtils.isEmpty(newCamera.getDeviceId())) {
                com.blankj.utilcode.util.SPUtils.getInstance("BabyFragment").put("baby_deviceId", camera.getDeviceId());
            }
            if (camera != null) {
                encryptKey = camera.getIpAddress();
            }
        }
    }

    public final void applyResolutionFromDialog(int index) {
        BabyCameraHelper.getInstance().switchResolution(activity, camera, recording, index, uiHandler, livePlaying, videoMonitor,
                qualityButton, fullQualityButton);
    }

    public final boolean isDeviceReady() {
        // Refuses, with a toast, when both permission values are non-zero. With permissionStatus 1
        // and voicePermission 0 it allows the action.
        if (permissionStatus != 0 && voicePermission != 0) {
            if (activity != null) {
                ToastUtil.show(activity, getString(R.string.account_authorization));
            }
            return false;
        }
        return true;
    }

    @Override
    public void onHiddenChanged(boolean hide) {
        fragmentHidden = hide;
        if (hide) {
            if (activity == null) {
                return;
            }
            // On hide, autoRestart is cleared and the stream is suspended rather than
            // disconnected. The connection state is posted with the camera for other subscribers.
            autoRestart = false;
            resetProgress(false, false);
            if (camera != null) {
                livePlaying = false;
                CameraCommands.sendCommand(camera, "suspend");
                camera.TK_stopSoundToPhone(0);
                camera.TK_unregisterVideoDataListeners(camera.videoDataListener);
                if (camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                    EventBus.getDefault().postSticky(new KeyValueMarked("camera", camera, true));
                } else {
                    EventBus.getDefault().postSticky(new KeyValueMarked("camera", camera, false));
                }
                if (speakEnabled) {
                    updateSpeakIcon(false);
                    camera.TK_stopSoundToDevice(0);
                    speakEnabled = false;
                    musicPlayerView.setVoicePlaying(false);
                }
                if (recording) {
                    toggleRecording();
                }
                // After the first load, a snapshot is saved only if video had arrived and the play
                // button is hidden. hiddenSnapshotTaken then stops onPause from saving another
                // one. On the first load the cover thumbnail is shown instead.
                if (!firstLoad) {
                    if (videoReceived || streamReady) {
                        hiddenSnapshotTaken = true;
                        if (playButton.getVisibility() != View.VISIBLE && ScreenUtils.isExternalStorageMounted() && camera != null) {
                            BabyCameraHelper.getInstance().saveSnapshot(activity, camera);
                        }
                    }
                } else {
                    videoMonitor.setVisibility(View.GONE);
                    loadCoverThumbnail();
                }
            }
            pictureButton.setEnabled(false);
            fullSnapshotButton.setEnabled(false);
            playButton.setVisibility(View.VISIBLE);
            AspectRatioUtils.setAspectHeight(activity, monitorBackground);
            monitorBackground.setVisibility(View.VISIBLE);
            videoMonitor.TK_deattachCamera();
        } else {
            hiddenSnapshotTaken = false;
            // When shown again, the listeners are re-registered and "start" and CHECK_ONLINE are
            // sent, but the view stays detached. Video returns only once startLiveStream runs, for
            // example from the play button.
            if (camera != null) {
                camera.TK_registerIOTCListener(camera.iotcListener);
                camera.TK_registerVideoDataListeners(camera.videoDataListener);
                sendIoCommand("CHECK_ONLINE");
                CameraCommands.sendCommand(camera, "start");
            }
        }
        super.onHiddenChanged(hide);
    }

    public final void delayPicture() {
        // The flag is cleared before asking, so a second tap does not add another delay.
        pictureFlag = false;
        PermissionHelper.requestStorage(activity, granted -> onDelayedPicturePermission(granted));
    }

    public final void clearPictureFlag() {
        pictureFlag = false;
    }

    @Override
    public void onNoMoreRemind(DialogFragment dialog) {
        dialog.dismissAllowingStateLoss();
        // Stores false under "BABYCAM". UiHandler case 5 reads that value, so the fence tip is not
        // shown again.
        shownTip = false;
        SpUtils.putBoolean(activity, "BABYCAM", Boolean.FALSE);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (activity == null) {
            return;
        }
        // A cover snapshot is saved on pause only when video had arrived and the live view is
        // really showing. It is skipped when hide already saved one and while sleeping, in
        // fullscreen, in settings or in playback.
        if (!firstLoad && !hiddenSnapshotTaken && !sleeping && !fullscreen && (videoReceived || streamReady)
                && playButton.getVisibility() != View.VISIBLE && !inSettings && !playbackStarted
                && ScreenUtils.isExternalStorageMounted() && camera != null) {
            BabyCameraHelper.getInstance().saveSnapshot(activity, camera);
        }
    }

    public final Unit onCoverBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            monitorBackground.setImageBitmap(bitmap);
        }
        return Unit.INSTANCE;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.full_screen) {
            // The play button is left alone here. The stream restarts only if it was not live.
            resetProgress(false, true);
            if (camera != null) {
                enterFullscreen();
                if (!livePlaying) {
                    startLiveStream();
                    startLoadingProgress();
                    videoMonitor.setVisibility(View.VISIBLE);
                }
            }
        } else if (id == R.id.float_window || id == R.id.full_float_window) {
            // Without overlay permission, a dialog explains why and then opens the system overlay
            // settings through the launcher registered in getContentView. With permission already
            // granted, the float window opens at once.
            if (!Settings.canDrawOverlays(hostActivity)) {
                CommonDialog.getOrCreate(hostActivity)
                        .setTitleAndColor(getResources().getString(R.string.float_window_permission), getResources().getColor(R.color.basis_black, null))
                        .setContentAndColor(getResources().getString(R.string.float_window_permission_tips), getResources().getColor(R.color.basis_black, null))
                        .setCancelText(getString(R.string.Cancel))
                        .setConfirmTextAndColor(getString(R.string.dialog_permission_confirm), getResources().getColor(R.color.growth_tips_color, null))
                        .setListener(new DialogActionListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        overlayPermissionLauncher.launch(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
                    }
                }).show();
            } else {
                checkOverlayPermission();
            }
        } else if (id == R.id.iv_play) {
            if (camera != null) {
                startLiveStream();
                startLoadingProgress();
            }
        } else if (id == R.id.quality_change) {
            if (activity == null) {
                return;
            }
            if (isCameraConnected()) {
                // The resolution cannot change during a recording, so a toast explains why nothing
                // happens.
                if (recording) {
                    ToastUtil.showCenter(activity, activity.getResources().getString(R.string.live_view_record_resolution_block));
                    return;
                }
                if (activity.isFinishing()) {
                    return;
                }
                if (ResolutionPopupHelper.getInstance(activity).isShowing()) {
                    ResolutionPopupHelper.getInstance(activity).dismiss();
                } else {
                    ResolutionPopupHelper.getInstance(activity)
                            .show("baby", portraitTitleBar, monitorTopLayout, BabyCameraHelper.getInstance().getQualityIndex(), true,
                                    index -> applyResolutionFromDialog(index))
                            .hideDelayed(200L);
                }
            }
        } else if (id == R.id.bt_videoRecord || id == R.id.btn_full_videoRecord) {
            // Recording and snapshots need an awake device and live view. The shared
            // storage-permission callback then reads pendingMode to run the right action.
            if (isNotSleeping() && livePlaying) {
                pendingMode = "videoRecord";
                PermissionHelper.requestStorage(activity, granted -> onRecordPermission(granted));
            }
        } else if (id == R.id.bt_picture || id == R.id.btn_full_snapshot) {
            if (isNotSleeping() && livePlaying) {
                pendingMode = "picture";
                // Within 1.5 s of onStart, pictureFlag delays the snapshot request by one second.
                if (pictureFlag) {
                    new Handler().postDelayed(() -> delayPicture(), 1000L);
                } else {
                    PermissionHelper.requestStorage(activity, granted -> onPicturePermission(granted));
                }
            }
        } else if (id == R.id.bt_speak) {
            if (isDeviceReady() && isNotSleeping() && livePlaying) {
                PermissionHelper.requestMicrophone(activity, granted -> onSpeakPermissionResult(granted));
            }
        } else if (id == R.id.bt_voice) {
            if (livePlaying && isDeviceReady() && isNotSleeping()) {
                toggleVoice();
            }
        } else if (id == R.id.iv_light) {
            if (isNotSleeping()) {
                // The local flag is flipped immediately. The next reply carrying NightLamp sets
                // both the flag and the icon to the device's real state.
                if (nightLampOn) {
                    nightLampOn = false;
                    setNightLamp(false);
                } else {
                    nightLampOn = true;
                    setNightLamp(true);
                }
            }
        } else if (id == R.id.iv_back) {
            hostActivity.finish();
        } else if (id == R.id.iv_sleep) {
            if (isCameraConnected()) {
                showSleepDialog(true);
            }
        } else if (id == R.id.tv_device_state01) {
            if (isCameraConnected()) {
                showSleepDialog(false);
            }
        } else if (id == R.id.fullback_video) {
            exitFullscreen();
        } else if (id == R.id.btn_local_voice) {
            if (isDeviceReady() && isNotSleeping() && livePlaying) {
                toggleVoice();
            }
        } else if (id == R.id.btn_full_speak) {
            if (isDeviceReady() && isNotSleeping() && livePlaying) {
                PermissionHelper.requestMicrophone(activity, granted -> onFullSpeakPermission(granted));
            }
        } else if (id == R.id.qualitychange_bt) {
            if (activity == null) {
                return;
            }
            if (recording) {
                ToastUtil.showCenter(activity, activity.getResources().getString(R.string.live_view_record_resolution_block));
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
            if (ResolutionDialog.getInstance(activity).isShowing()) {
                ResolutionDialog.getInstance(activity).dismiss();
            } else if (!activity.isFinishing()) {
                ResolutionDialog.getInstance(activity)
                        .setConfig(BabyCameraHelper.getInstance().getQualityIndex(), "baby")
                        .setListener(index -> applyResolution(index))
                        .showResolutionMenu();
            }
        } else if (id == R.id.card_sleep) {
            if (ClickUtils.isFastClickSlow(sleepCard, true)) {
                return;
            }
            if (camera != null) {
                openSleepReport();
            }
        } else if (id == R.id.card_fm) {
            // The FM card is throttled with sleepCard as the key, so a tap on either card blocks
            // the other for the same throttle window.
            if (ClickUtils.isFastClickSlow(sleepCard, true)) {
                return;
            }
            if (isCameraConnected() && isNotSleeping()) {
                openFmPlayer();
            }
        } else if (id == R.id.iv_fm_detail) {
            if (activity == null) {
                return;
            }
            if (sleeping) {
                ToastUtil.showCenter(activity, getString(R.string.baby_sleeping));
                return;
            }
            if (ClickUtils.isFastClickSlow(fmDetailButton, true)) {
                return;
            }
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0) && tutkInfo != null) {
                updateLiveStatus(false);
                EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
                BabyCameraHelper.getInstance().navigateToPlayDetail(permissionStatus, speakerState, camera, currentMusic, musicList);
                fmOpened = true;
                autoRestart = false;
            } else {
                ToastUtil.showCenter(activity, getString(R.string.camera_connet));
            }
        } else if (id == R.id.iv_fm_cancel) {
            if (activity == null) {
                return;
            }
            if (ClickUtils.isFastClickSlow(fmDetailButton, true)) {
                return;
            }
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0) && tutkInfo != null) {
                // The current album and play ID pick the command. Album "Music" with play ID "0"
                // and current music "X" sends "SET_LULLABY_PLAY,pause,X". Anything else sends
                // SET_FM_PLAY with the album, the ID and "pause".
                if ("Music".equals(currentAlbum) && "0".equals(currentPlayId)) {
                    sendIoCommand("SET_LULLABY_PLAY,pause," + currentMusic);
                } else {
                    sendIoCommand("SET_FM_PLAY," + currentAlbum + "," + currentPlayId + ",pause");
                }
            } else {
                ToastUtil.showCenter(activity, getString(R.string.camera_connet));
            }
        } else if (id == R.id.tv_playback_setting) {
            if (activity == null) {
                return;
            }
            if (isCameraConnected() && isNotSleeping()) {
                // An SD status of "1" blocks playback with a toast.
                if (!TextUtils.isEmpty(sdStatus) && "1".equals(sdStatus)) {
                    ToastUtil.show(activity, getResources().getString(R.string.playback_no_sdcard));
                } else if (camera != null) {
                    openPlaybackSettingsNow();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Rotation alone decides the layout: landscape enters fullscreen and any other orientation
        // leaves it.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullscreen();
        } else {
            exitFullscreen();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onReceiveBabyFragmentStopRecord(SilentFlag event) {
        // finishRecording posts SilentFlag(true) after saving a file. This stops the record timer
        // and clears the recording flag on the main thread.
        if (event.silent) {
            stopRecordTimers();
            recording = false;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSwitchResolution(StreamTypeEvent event) {
        BabyCameraHelper.getInstance().setResolutionLabel(event.resolution, qualityButton);
        // The sticky event is removed after use so a later registration does not apply the old
        // label again.
        EventBus.getDefault().removeStickyEvent(event);
    }

    public final Unit onCoverExists(String path, Boolean exists) {
        // The thumbnail is read only when the helper reports that the file exists.
        if (exists) {
            SimThumbnailUtils.getThumbnail(path, bitmap -> onCoverBitmap(bitmap));
        }
        return Unit.INSTANCE;
    }

    public final void captureSnapshot() {
        try {
            // The current frame is saved to snapshotPath, with Long.MAX_VALUE as the third
            // argument. On success, message 6 shows a toast and the media database is told about
            // the new image.
            if (camera.TK_setSnapshotByCurrentBitmap(0, snapshotPath, Long.MAX_VALUE, false)) {
                Message message = uiHandler.obtainMessage();
                message.what = 6;
                uiHandler.sendMessage(message);
                MediaFileDBUtils.notifyImageChanged(snapshotPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void resetPictureIcon() {
        pictureButton.setImageResource(R.drawable.simcam_window_picture_nonpress);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder event) {
        // The retry dialog from message 9 is closed whenever any reply arrives.
        cancelDialog();
        if (event == null) {
            return;
        }
        ioCtrlMessage = event.getLabel();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(ioCtrlMessage)) {
            // If a reconnect answers while the user has paused live view with the play button
            // showing, the stream is suspended again so video does not resume on its own.
            if (!livePlaying && reconnecting && camera != null && playButton.getVisibility() == View.VISIBLE) {
                CameraCommands.sendCommand(camera, "suspend");
                reconnecting = false;
            }
            // Clearing waitingResponse ends the timeout thread started by startStreamingAll.
            waitingResponse = false;
            tutkInfo = gson.fromJson(ioCtrlMessage, BabyTutkInfoBean.class);
            if ("CHECK_ONLINE".equals(tutkInfo.getREQUEST_CMD())) {
                onlineInfo = ioCtrlMessage;
            }
            // Each field below is applied only when the reply carries it, so a partial reply
            // updates just the state it reports.
            if (tutkInfo.getNightLamp() != null) {
                if ("0".equals(tutkInfo.getNightLamp())) {
                    nightLampOn = false;
                    lightButton.setImageResource(R.drawable.ic_night_light);
                } else {
                    nightLampOn = true;
                    lightButton.setImageResource(R.drawable.ic_night_light_press);
                }
            }
            // A YSGN of "1" shows the sleeping state. Any other value only marks the device awake
            // without restarting the stream. A full wake happens only for SET_SLEEP_MODE replies,
            // further down.
            if (tutkInfo.getYSGN() != null) {
                if ("1".equals(tutkInfo.getYSGN())) {
                    showSleepingState();
                } else {
                    sleeping = false;
                    if (musicPlayerView != null) {
                        musicPlayerView.setIsSleeping(false);
                    }
                }
            }
            if (tutkInfo.getSPEAKER() != null) {
                speakerState = tutkInfo.getSPEAKER();
                if ("1".equals(speakerState) && speakerTipPending) {
                    speakerTipPending = false;
                    ToastUtil.showCenter(activity, activity.getResources().getString(com.bridarex.baselib.R.string.baby_voice_music_tips));
                }
            }
            if (tutkInfo.getFENCE() != null) {
                fenceState = tutkInfo.getFENCE();
                // A FENCE of "0" posts message 5, which may show the fence tip depending on age,
                // permission and the stored "BABYCAM" choice.
                if (fenceState.equals("0")) {
                    uiHandler.sendEmptyMessage(5);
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
                BabyCameraHelper.getInstance().applyResolutionSetting(fullQualityButton, qualityButton, resolution);
            }
            if (tutkInfo.getFH() != null) {
                fhValue = tutkInfo.getFH();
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
                fenceDetTime = tutkInfo.getFENCEDET_TIME();
            }
            if (tutkInfo.getFENCEDET_SENSE() != null) {
                fenceDetSense = tutkInfo.getFENCEDET_SENSE();
            }
            if (tutkInfo.getTEMPERATURE() != null && tutkInfo.getTEMPERATURE_UNIT() != null) {
                temperatureValue = tutkInfo.getTEMPERATURE();
                temperatureUnit = tutkInfo.getTEMPERATURE_UNIT();
            }
            if (tutkInfo.getHUMIDITY() != null) {
                humidityValue = tutkInfo.getHUMIDITY();
            }
            if (tutkInfo.getVER() != null) {
                deviceVersion = tutkInfo.getVER();
                // For "1024/1025", newVersion becomes "1025". A VER without a slash leaves
                // newVersion unchanged.
                if (deviceVersion.contains("/")) {
                    newVersion = deviceVersion.substring(deviceVersion.indexOf("/") + 1);
                }
                // The firmware prompt check runs only while no value is stored under this DEVID.
                // onVisible clears a stored value that is not today's date.
                if (TextUtils.isEmpty(SpUtils.getString(activity, tutkInfo.getDEVID())) && !TextUtils.isEmpty(deviceVersion)) {
                    checkFirmwareInfo(deviceVersion, tutkInfo.getDEVID());
                }
            }
            if (tutkInfo.getFIRMWARE() != null) {
                firmwareFlag = tutkInfo.getFIRMWARE();
                if ("1".equals(firmwareFlag) && permissionStatus == 0) {
                    firmwareTipsIcon.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(newVersion)) {
                        checkUpdateContent(newVersion);
                    }
                } else {
                    firmwareTipsIcon.setVisibility(View.GONE);
                    // When the device does not flag an update, the server is asked once per
                    // fragment. compareVersion then sets firmwareChecked.
                    if (!firmwareChecked) {
                        checkFirmwareVersion();
                    }
                }
            }
            if (tutkInfo.getBETA() != null) {
                betaFlag = tutkInfo.getBETA();
            }
            if ("CHECK_UPDATE".equals(tutkInfo.getREQUEST_CMD())) {
                firmwareFlag = tutkInfo.getFIRMWARE();
                if ("1".equals(firmwareFlag) && permissionStatus == 0) {
                    firmwareTipsIcon.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(newVersion)) {
                        checkUpdateContent(newVersion);
                    }
                }
            }
            // Only a direct reply to SET_SLEEP_MODE wakes the device fully through wakeUpDevice,
            // which reattaches the video.
            if ("SET_SLEEP_MODE".equals(tutkInfo.getREQUEST_CMD()) && tutkInfo.getYSGN() != null) {
                if ("1".equals(tutkInfo.getYSGN())) {
                    showSleepingState();
                } else {
                    wakeUpDevice();
                }
            }
            tutkInfoList.add(tutkInfo);
            if (tutkInfo.getMusicState() != null) {
                musicState = tutkInfo.getMusicState();
                if ("1".equals(musicState)) {
                    if (!TextUtils.isEmpty(tutkInfo.getDEVID())) {
                        // The FM strip appears only when music is playing and the reply's DEVID
                        // matches the current camera. Names longer than 4 characters widen the
                        // label to dp_110.
                        if (camera != null && camera.getDeviceId().equals(tutkInfo.getDEVID())) {
                            musicPlayerView.setMusicPlaying(true);
                            if (fmButtonLayout.getVisibility() == View.GONE) {
                                fmButtonLayout.setVisibility(View.VISIBLE);
                                if (!TextUtils.isEmpty(currentMusic) && currentMusicText != null) {
                                    if (currentMusic.length() > 4) {
                                        BabyCameraHelper.getInstance().setTextViewWidth(currentMusicText, R.dimen.dp_110);
                                    }
                                    currentMusicText.setText(hostActivity.getResources().getString(R.string.device_playing) + currentMusic);
                                    BabyCameraHelper.getInstance().setMarqueeText(currentMusicText);
                                }
                            }
                        }
                    }
                } else {
                    // When music is not playing, the strip is hidden and the label returns to the
                    // default tip at dp_120 width.
                    musicPlayerView.setMusicPlaying(false);
                    fmButtonLayout.setVisibility(View.GONE);
                    if (currentMusicText != null) {
                        BabyCameraHelper.getInstance().setTextViewWidth(currentMusicText, R.dimen.dp_120);
                        currentMusicText.setText(getString(R.string.baby_FM_tips));
                    }
                }
            }
            // Lullaby replies rebuild musicList from Music0 to Music5 in order, skipping empty
            // names, so it holds at most 6 entries. With Music0 "A", Music1 empty and Music2 "C",
            // the list becomes [A, C].
            if ("SET_LULLABY_PLAY".equals(tutkInfo.getREQUEST_CMD()) || "GET_LULLABY_LIST".equals(tutkInfo.getREQUEST_CMD())) {
                if (musicList != null && musicList.size() > 0) {
                    musicList.clear();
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
                    currentMusic = tutkInfo.getCUR_MUSIC();
                }
                if (tutkInfo.getCUR_ALBUM() != null) {
                    currentAlbum = tutkInfo.getCUR_ALBUM();
                }
                if (tutkInfo.getCUR_PLAYID() != null) {
                    currentPlayId = tutkInfo.getCUR_PLAYID();
                }
                if (!TextUtils.isEmpty(musicPlayerView.getCurMusic()) && currentMusic != null) {
                    for (int i = 0; i < musicList.size(); i++) {
                        if (currentMusic.equals(musicList.get(i))) {
                            musicPlayerView.setCurMusic(i);
                        }
                    }
                }
                // The first lullaby list received fills the player through refreshMusicList. Later
                // lists only update the current selection.
                if (!musicListLoaded) {
                    musicListLoaded = true;
                    refreshMusicList();
                }
            }
            if (!TextUtils.isEmpty(tutkInfo.getVolume())) {
                volume = tutkInfo.getVolume();
                if (musicPlayerView != null) {
                    musicPlayerView.setCurVolume(Integer.parseInt(volume));
                }
            }
            if (tutkInfo.getSET_ENCODE_H265() != null) {
                isH265Encode = tutkInfo.getSET_ENCODE_H265().equals("1");
            }
            if (tutkInfo.getSD_STATE() != null) {
                sdStatus = tutkInfo.getSD_STATE();
                // An SD status of "1" or "2" shows the card icon and adjusts the title width. Any
                // other value hides the icon and lets the helper set the spacer.
                if (!"1".equals(sdStatus) && !"2".equals(sdStatus)) {
                    sdcardIcon.setVisibility(View.GONE);
                    BabyCameraHelper.getInstance().toggleViewWidth(permissionStatus, spaceView);
                } else {
                    sdcardIcon.setVisibility(View.VISIBLE);
                    spaceView.setVisibility(View.VISIBLE);
                    BabyCameraHelper.getInstance().adjustLayoutWidth(permissionStatus, spaceView, titleText);
                }
            }
            if ("TUTK_DBGINFO".equals(tutkInfo.getREQUEST_CMD())) {
                String frameSendResult = tutkInfo.getFrameSendResult();
                String bufUsageRate = tutkInfo.getBufUsageRate();
                if (!TextUtils.isEmpty(frameSendResult) && !TextUtils.isEmpty(bufUsageRate)) {
                    ToastUtil.showLongCenter(activity, "[" + bufUsageRate + "," + frameSendResult + "]");
                }
            }
            // The music state and current song are posted only with GET_LULLABY_LIST replies, and
            // only after both are known.
            if (currentMusic != null && musicState != null && "GET_LULLABY_LIST".equals(tutkInfo.getREQUEST_CMD())) {
                EventBus.getDefault().postSticky(new LabelPair(musicState, currentMusic));
            }
        }
        // The sticky reply is removed so it is not delivered again on the next registration.
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveNoVideoDataTimeOut(OffsetHolder event) {
        // Time spent hidden does not count, and only positive offsets add to the count. Five such
        // events in live view trigger onConnectTimeout, unless the view is on first load, the
        // device is asleep or offline, or a timeout was already reported.
        if (fragmentHidden) {
            noVideoCount = 0;
        } else if (event.getOffset() > 0) {
            noVideoCount++;
        }
        if (noVideoCount >= 5 && !firstLoad && livePlaying && !sleeping && !offline && !timeoutFlag) {
            onConnectTimeout();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receivePushMsgCameraObject(KeyValueEntry event) {
        if (!TextUtils.isEmpty(event.getKey()) && event.getKey().equals("camera")) {
            MyCamera newCamera = (MyCamera) event.getValue();
            camera = newCamera;
            if (newCamera != null) {
                encryptKey = newCamera.getIpAddress();
                // Only the first camera pushed before streaming has started sets the view heights
                // and queries the server for device status.
                if (!connectInitialized) {
                    if (activity == null) {
                        return;
                    }
                    if (monitorControlLayout == null) {
                        if (rootView != null) {
                            AspectRatioUtils.setAspectHeight(activity, monitorTopLayout);
                            AspectRatioUtils.setAspectHeight(activity, monitorBackground);
                        }
                    } else {
                        AspectRatioUtils.setAspectHeight(activity, monitorTopLayout);
                        AspectRatioUtils.setAspectHeight(activity, monitorBackground);
                    }
                    checkDeviceStatus(true);
                }
                // fromPush makes later restarts in getContentView and onStart check status through
                // the server as well.
                fromPush = true;
                camera.TK_registerIOTCListener(camera.iotcListener);
                camera.TK_registerVideoDataListeners(camera.videoDataListener);
                camera.TK_registerFrameInfoListener(frameInfoListener);
            }
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @SuppressLint("UseCompatLoadingForDrawables")
    public void receiveTutkConnectMessage(CountHolder event) {
        // The state is forwarded to the host first, whatever it is. States 8 and 6 get up to three
        // quick reconnects. Four state-8 events in a row reconnect three times and then show the
        // failure.
        int state = receiveCode = event.getCount();
        if (statusCallback != null) {
            statusCallback.onStatusChanged(state);
        }
        if (shouldReconnect(receiveCode)) {
            return;
        }
        // State 2 restarts the stream and asks for status. A later state of 8, 6 or 11, once
        // reconnects are used up, shows the failure.
        if (receiveCode == 2) {
            CameraCommands.sendCommand(camera, "start");
            sendIoCommand("CHECK_ONLINE");
            offline = false;
        } else if (receiveCode == 8 || receiveCode == 6 || receiveCode == 11) {
            showConnectFailed(R.color.white);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveVideo(ActiveFlag event) {
        // Video arriving unlocks the capture, talk, voice and lamp buttons and hides the loading
        // bar.
        if (event.isActive()) {
            videoReceived = true;
            resetProgress(false, false);
            recordButton.setClickable(true);
            fullRecordButton.setClickable(true);
            speakButton.setClickable(true);
            fullSpeakButton.setClickable(true);
            voiceButton.setClickable(true);
            lightButton.setClickable(true);
        } else {
            videoReceived = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshMessageEvent(BabyRefreshEvent event) {
        if (event.refresh) {
            // Reloads the latest highlight (page 1, size 1) to refresh the cover card.
            if (camera != null && camera.getDeviceId() != null) {
                loadMarvellous(camera.getDeviceId(), String.valueOf(1), String.valueOf(1), userUid);
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void renameDeviceMessage(TextHolder event) {
        if (camera != null) {
            if (activity == null) {
                return;
            }
            camera.setDeviceName(event.getText());
            // camera is known to be non-null inside this branch, so both labels always show the
            // device name.
            titleText.setText(camera != null ? camera.getDeviceName() : activity.getString(R.string.baby_monitor));
            fullTitleText.setText(camera != null ? camera.getDeviceName() : activity.getString(R.string.baby_monitor));
            titleText.setSingleLine(true);
            titleText.setSelected(true);
        }
    }

    @Override
    public void onNegative(DialogFragment dialog, int type) {
        dialog.dismissAllowingStateLoss();
        // Type 0 stores the part of VER after the slash as ignored. For "1024/1025" the value
        // "1025" is saved and no longer prompted.
        if (type == 0 && !TextUtils.isEmpty(deviceVersion) && deviceVersion.contains("/")) {
            saveIgnoredVersion(deviceVersion.substring(deviceVersion.indexOf("/") + 1));
        }
    }

    public final void stopRecordingSilently() {
        try {
            camera.TK_stopRecording(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setEncodeH265MessageEvent(ReadyFlag event) {
        if (event.isReady()) {
            // When the event is ready and the stream is live, video is suspended and the view
            // detached, with the loading bar showing while the device changes encoding.
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0) && livePlaying && !firstLoad) {
                startLoadingProgress();
                camera.TK_unregisterVideoDataListeners(camera.videoDataListener);
                videoMonitor.TK_deattachCamera();
                CameraCommands.sendCommand(camera, "suspend");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Enables the cards that were disabled before navigating away.
        updateLiveStatus(true);
    }

    public final void startRecording(boolean withoutAudio) {
        if (camera != null) {
            // When withoutAudio is true but the audio-less start returns false, the else-if still
            // tries a recording with audio. The timer starts only after a start succeeds.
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

    public void onVisible() {
        if (camera != null && camera.getDeviceId() != null) {
            loadMarvellous(camera.getDeviceId(), String.valueOf(1), String.valueOf(1), userUid);
            // A per-device value that is not today's date is cleared. When the device's DEVID
            // equals its device ID, receiveIOCtrlMessage runs the firmware prompt check again on
            // the next reply.
            String savedDate = SpUtils.getString(activity, camera.getDeviceId());
            if (!TextUtils.isEmpty(savedDate) && !TextUtils.equals(savedDate, DateTimeHelper.getTodayDate())) {
                SpUtils.putString(activity, camera.getDeviceId(), "");
            }
        }
    }

    public final void finishRecording() {
        try {
            camera.TK_stopRecording(0);
            stopRecordTimers();
            // A file larger than 0, as measured by getFileSize with unit argument 1, is kept and
            // announced. An empty file is deleted and a failure toast is shown.
            if (FileSizeUtil.getFileSize(recordPath, 1) > 0.0) {
                ToastUtil.showCenter(activity, activity.getResources().getString(R.string.toast_record_ok));
                MediaFileDBUtils.notifyVideoChanged(recordPath);
                EventBus.getDefault().postSticky(new SilentFlag(true));
            } else {
                com.blankj.utilcode.util.FileUtils.delete(recordPath);
                ToastUtil.showCenter(activity, activity.getResources().getString(R.string.toast_record_fail));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (camera != null) {
            // Returning to the fragment suspends the live stream unless it is the first load, a
            // settings, permission or playback return, or the device is both asleep and offline.
            // The user restarts live view with the play button.
            if (!firstLoad && !inSettings && !requestingPermission && !playbackStarted && (!sleeping || !offline)) {
                if (activity == null) {
                    return;
                }
                CameraCommands.sendCommand(camera, "suspend");
                livePlaying = false;
                camera.TK_stopSoundToPhone(0);
                camera.TK_unregisterVideoDataListeners(camera.videoDataListener);
                videoMonitor.TK_deattachCamera();
                AspectRatioUtils.setAspectHeight(activity, monitorBackground);
                monitorBackground.setVisibility(View.VISIBLE);
            }
            if (firstLoad) {
                camera.TK_stopSoundToPhone(0);
            }
            // When live view continues unmuted, phone audio is enabled unless both permission
            // values are non-zero.
            if (videoMonitor != null && livePlaying && !volumeMuted) {
                boolean voiceRestricted = permissionStatus != 0 && voicePermission != 0;
                camera.TK_startSoundToPhone(0, !voiceRestricted);
            }
            // A restart requested by stopStreaming(true) runs the status check again, through the
            // server when the camera came from a push.
            if (pendingRestart) {
                pendingRestart = false;
                checkDeviceStatus(fromPush);
            }
        }
        inSettings = false;
        fmOpened = false;
        updateVoiceIcon(volumeMuted);
        updateSpeakIcon(speakEnabled);
        loadCoverThumbnail();
        // A CHECK_ONLINE request on every start refreshes the device state shown.
        sendIoCommand("CHECK_ONLINE");
        new Handler().postDelayed(() -> clearPictureFlag(), 1500L);
        // After playback, live view restarts here. autoRestart is cleared so message 661 does not
        // start it a second time.
        if (playbackStarted) {
            playbackStarted = false;
            if (!livePlaying) {
                autoRestart = false;
                startLiveStream();
                startLoadingProgress();
                videoMonitor.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public View getContentView() {
        // Registering first lets sticky camera events fill camera before checkDeviceStatus runs
        // below.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        hostActivity = getActivity();
        if (!Settings.canDrawOverlays(hostActivity)) {
            // The ActivityResult API requires the launcher to be registered before the fragment is
            // started, which is why it is registered here.
            overlayPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onOverlayPermissionResult(result));
        } else {
            registerFloatWindowReceiver();
        }
        taskExecutor = new TaskExecutor(2, 3, 10000L);
        // The handler is created here, so UiHandler messages are handled on the thread that builds
        // the view.
        uiHandler = new UiHandler(this);
        // The inflated root is reused on later calls, so views keep their state between calls.
        if (rootView == null) {
            rootView = LayoutInflater.from(activity).inflate(R.layout.baby_fragment_device_unfullscreen_new, null);
        }
        initViews();
        initFullscreenViews();
        userUid = SpUtils.getString(activity, "USERUID");
        phoneNumber = SpUtils.getString(activity, "PHONE");
        startLoadingProgress();
        AspectRatioUtils.setAspectHeight(activity, monitorTopLayout);
        AspectRatioUtils.setAspectHeight(activity, monitorBackground);
        initFromArguments();
        // The status check runs only if streaming has not already started, for example from a
        // pushed camera.
        if (!connectInitialized) {
            checkDeviceStatus(fromPush);
        }
        initListeners();
        updateVoiceIcon(false);
        initCards();
        checkWifiStrength();
        return rootView;
    }

    @Override
    public void onStop() {
        if (recording) {
            toggleRecording();
        }
        // && binds tighter than ||, so this reads (camera != null && livePlaying &&
        // !requestingPermission) || inSettings || playbackStarted. In settings or playback the
        // stream is always suspended on stop.
        if (camera != null && livePlaying && !requestingPermission || inSettings || playbackStarted) {
            livePlaying = false;
            playButton.setVisibility(View.VISIBLE);
            camera.TK_stopSoundToPhone(0);
            CameraCommands.sendCommand(camera, "suspend");
            camera.TK_unregisterVideoDataListeners(camera.videoDataListener);
            if (speakEnabled) {
                updateSpeakIcon(false);
                camera.TK_stopSoundToDevice(0);
                speakEnabled = false;
                musicPlayerView.setVoicePlaying(false);
            }
            pictureButton.setEnabled(false);
            fullSnapshotButton.setEnabled(false);
        }
        resetProgress(false, false);
        super.onStop();
    }

    public boolean useLazyLoad() {
        return true;
    }

    public final boolean shouldReconnect(int state) {
        // States 8 and 6 trigger quick reconnects while reconnectCount is below 3. The first three
        // such states reconnect and return true, and the fourth returns false so the caller shows
        // the failure.
        if (state == 8 || state == 6) {
            if (reconnectCount < 3) {
                reconnectCount++;
                reconnect(false);
                timeoutFlag = true;
                return true;
            }
        }
        timeoutFlag = false;
        return false;
    }

    /**
     * Implemented by the host activity. It receives each raw connection state.
     */
    public interface StatusCallback {
        void onStatusChanged(int state);
    }

    /**
     * The handler holds only a weak reference, so pending timer messages do not keep the fragment
     * alive. Messages are dropped once the fragment is gone or detached.
     */
    public static class UiHandler extends Handler {
        public final WeakReference<Fragment> activityRef;

        public UiHandler(Fragment fragment) {
            activityRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (activityRef.get() != null && !activityRef.get().isDetached()) {
                BabyCameraFragment fragment = (BabyCameraFragment) activityRef.get();
                switch (message.what) {
                    case 5:
                        // Case 5 shows the fence tip only when babyAge contains "-", the stored
                        // "BABYCAM" value is true, permissionStatus is 0 and the device is awake.
                        // The age must be 3 to 12 months inclusive: 6 months shows the dialog and
                        // 13 does not.
                        fragment.shownTip = SpUtils.getBoolean(fragment.activity, "BABYCAM", true);
                        if (!TextUtils.isEmpty(fragment.babyAge) && fragment.babyAge.contains("-") && fragment.shownTip
                                && fragment.permissionStatus == 0 && !fragment.sleeping) {
                            int months = ScreenUtils.getAgeInMonths(fragment.babyAge);
                            if (months >= 3 && months <= 12) {
                                fragment.showFenceNoticeDialog(fragment.activity.getResources().getString(R.string.electronic_fence_set),
                                        fragment.activity.getResources().getString(R.string.electronic_fence_set_tips),
                                        fragment.activity.getResources().getString(R.string.permission_to_set),
                                        fragment.activity.getResources().getString(R.string.baby_2k_not_reminder));
                            }
                        }
                        break;
                    case 6:
                        if (fragment.activity == null) {
                            return;
                        }
                        ToastUtil.showCenter(fragment.activity, fragment.getResources().getString(R.string.toast_snapshot_ok));
                        break;
                    case 8:
                        fragment.progressValue++;
                        if (fragment.progressValue < 100) {
                            fragment.progressView.setProgressNum(fragment.progressValue);
                        }
                        break;
                    case 9:
                        // Each timeout restarts streaming and raises retryCount. Count 1 and count
                        // 3 show the fixed retry texts. At count 4 waitingResponse is cleared, so
                        // the restart started here leaves its watcher thread with nothing to wait
                        // for, and the retries stop.
                        if (fragment.retryCount == 1) {
                            fragment.showDialog("\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u7b2c\u4e00\u6b21\u91cd\u8fde");
                        } else if (fragment.retryCount == 3) {
                            if (!fragment.isDialogShowing()) {
                                fragment.showDialog("\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u7b2c\u4e8c\u6b21\u91cd\u8fde");
                            } else {
                                fragment.showDialog("\u8fde\u63a5\u8d85\u65f6\uff0c\u6b63\u5728\u5c1d\u8bd5\u7b2c\u4e8c\u6b21\u91cd\u8fde");
                            }
                        } else if (fragment.retryCount == 4 || fragment.retryCount == 5) {
                            fragment.waitingResponse = false;
                            fragment.cancelDialog();
                        }
                        fragment.resetProgress(false, false);
                        fragment.stopStreaming(false);
                        fragment.startStreamingAll();
                        fragment.retryCount++;
                        fragment.reconnecting = true;
                        break;
                    case 14:
                        // Third tick of the one-second check, about 2 s after recording starts:
                        // the record button is unlocked.
                        fragment.checkCount++;
                        if (fragment.checkCount >= 3) {
                            fragment.resetCheckTimers();
                        }
                        break;
                    case 91:
                        // Adds one second and updates the label of whichever layout is showing.
                        fragment.recordSeconds++;
                        if (fragment.fullscreen) {
                            fragment.fullRecordTime.setText(DateTimeHelper.formatDuration(fragment.recordSeconds));
                        } else {
                            fragment.recordTimeText.setText(DateTimeHelper.formatDuration(fragment.recordSeconds));
                        }
                        break;
                    case 661:
                        // Case 661 marks the stream as ready and unlocks the buttons. The sleeping
                        // view stays if the device sleeps. A running loading bar jumps to 100 and
                        // hides without showing the play button.
                        if (!fragment.sleeping) {
                            fragment.babyStateLayout.setVisibility(View.GONE);
                            fragment.monitorTopLayout.setVisibility(View.VISIBLE);
                        }
                        fragment.streamReady = true;
                        fragment.offline = false;
                        fragment.recordButton.setClickable(true);
                        fragment.fullRecordButton.setClickable(true);
                        fragment.speakButton.setClickable(true);
                        fragment.fullSpeakButton.setClickable(true);
                        fragment.voiceButton.setClickable(true);
                        fragment.lightButton.setClickable(true);
                        if (fragment.progressActive) {
                            if (fragment.progressView != null) {
                                fragment.progressView.setProgressNum(100.0F);
                            }
                            fragment.resetProgress(true, false);
                        }
                        // autoRestart starts live view once and is then cleared. It is skipped
                        // while settings, playback or hiding is in effect.
                        if (fragment.autoRestart && !fragment.inSettings && !fragment.playbackStarted && !fragment.isHidden()) {
                            fragment.autoRestart = false;
                            fragment.startLiveStream();
                        }
                        break;
                    case 666:
                        // Case 666 only shows the sleeping view and sets the flag. Unlike
                        // showSleepingState, it does not stop recording, talk-back or audio.
                        fragment.babyStateLayout.setVisibility(View.VISIBLE);
                        fragment.monitorTopLayout.setVisibility(View.INVISIBLE);
                        fragment.sleeping = true;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called from the thread started by startTimeoutCheck, never from the main thread.
     */
    public interface ConnectResultCallback {
        void onResult(boolean result);
    }
}
