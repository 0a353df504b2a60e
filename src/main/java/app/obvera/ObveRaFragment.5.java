package app.obvera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseFragment2;
import com.bridarex.baselib.database.MediaFileDBUtils;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.util.SimThumbnailUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.DensityUtil;
import com.bridarex.baselib.util.CommandUtil;
import com.bridarex.baselib.util.ActivityUtil;
import com.bridarex.baselib.util.LogUtil;
import com.bridarex.baselib.util.MonitorListener;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.decoding.VideoMonitorDrag;
import com.bridarex.device.activity.WiFiStatusActivity;
import com.bridarex.device.util.DrawerControlHelper;
import com.bridarex.device.util.ViewAspectHelper;
import com.bridarex.device.widget.ControlMenuView;
import com.bridarex.device.widget.ControlView;
import com.bridarex.device.widget.MusicPlayerViewOld;
import com.bridarex.device.widget.VerticalDrawerControlLayout;
import com.tencent.mmkv.MMKV;
import com.tutk.IOTC.Camera;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import anim.SlideAnimUtil;
import config.FeatureSwitch;
import event.MessageEvent;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import permission.PermissionHelper;

import app.dialog2.AppUpdateDialog;
import app.dialog2.FenceSettingDialogFragment;
import app.dialog2.FirmwareUpdateDialog;

import dialog.ConfirmDialog;
import dialog.ConfirmDialogListener;

/**
 * Lullaby commands from the player callbacks and the FM pause are sent only while the camera
 * session and channel 0 are connected.
 */
public class ObveRaFragment extends BaseFragment2 implements View.OnClickListener,
        AppUpdateDialog.UpdateListener,
        ConfirmDialog.ScreenStateListener,
        FenceSettingDialogFragment.FenceDialogListener,
        FirmwareUpdateDialog.UpdateResultCallback,
        MyCamera.StateListener {

    public TextView titleText;
    public TextView fullTitleText;
    public boolean micPermissionPending;
    public TextView deviceStateText;
    public boolean cameraReady;
    public TextView deviceStateSubText;
    public boolean permissionRequesting;
    public TextView currentMusicText;
    public Activity activity;
    public CardView sleepCard;
    public CountDownTimer countDownTimer;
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
    public MusicPlayerViewOld musicPlayer;
    public RelativeLayout portraitTitleLayout;
    public RelativeLayout bottomLayout;
    public VideoMonitorDrag videoMonitor;
    public String deviceModel;
    public View spaceView;
    public ImageView landscapeSpeakButton;
    public ImageView landscapeVoiceButton;
    public boolean isForeground;
    public ImageView sdCardIcon;
    public boolean openedFmDetail;
    public ConstraintLayout landscapeControlLayout;
    public RelativeLayout landscapeTitleLayout;
    public int timeoutSeconds;
    public LinearLayout monitorControlLayout;
    public ButtonM scaleButton;
    public String snapshotFilePath;
    public ScrollView scrollView;
    public boolean isFullScreen;
    public LinearLayout loadingLayout;
    public RelativeLayout fmButtonLayout;
    public CricleProgressBarTextView loadingProgressView;
    public String[] scaleNames;
    public MyCamera camera;
    public View rootView;
    public ButtonM qualityButton;
    public boolean isBabySleeping;
    public int babyState;
    public CardView pictureCard;
    public BabyTutkInfoBean tutkInfo;
    public boolean audioOpened;
    public ImageView coverImage;
    public ConstraintLayout monitorTopLayout;
    public ImageView fullScreenButton;
    public ConstraintLayout babyStateLayout;
    public ImageView floatWindowButton;
    public boolean hasNewFirmware;
    public MonitorListener monitorListener;
    public String babySpeak;
    public ImageView videoRecordButton;
    public boolean isRecording;
    public ImageView speakButton;
    public ImageView voiceButton;
    public int permissionStatus;
    public ControlView controlView;
    public ImageView pictureButton;
    public ImageView noPictureIcon;
    public String devicePassword;
    public String controlKey;
    public ImageView lightIcon;
    public Timer timeoutTimer;
    public VerticalDrawerControlLayout drawerLayout;
    public ImageView monitorBackground;
    public String deviceAccount;
    public TimerTask refreshTimerTask;
    public ControlMenuView controlMenu;
    public ImageView backButton;
    public ImageView deviceStateIcon;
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
    public TextView noPictureText;
    public OnMonitorListener monitorCallback;
    public boolean controlsVisible = true;
    public ArrayList<String> musicList = new ArrayList<>();
    public String captureType = "";
    public boolean firstFrame = true;
    public boolean menuCollapsed = true;
    public boolean autoResume = true;
    public boolean lightOn = true;
    public int shareType = 0;
    public boolean firstLoad = true;
    public int reconnectCount = 0;
    /**
     * synchronizedList serializes single calls, but iterating over it still needs a synchronized
     * block on the list.
     */
    public final List<String> pendingCommands = Collections.synchronizedList(new ArrayList<>());
    public final DrawerControlHelper drawerHelper = new DrawerControlHelper();
    /**
     * These final fields have no initializer here, so every constructor must assign them.
     */
    public final Function0<Unit> onFmPlayClick;
    public final Function0<Unit> onFmPauseClick;
    public final Function1<Integer, Unit> onDirectionControl;
    /**
     * Receives message 6 after a successful snapshot and message 16 from the timeout timer.
     */
    public final Handler uiHandler;

    /**
     * 播放器回调
     */
    private void bindMusicPlayerCallbacks() {
        musicPlayer.setMusicPlayerCallBack(new MusicPlayerViewOld.MusicPlayerCallBack() {
            @Override
            public void onVolumeChange(int progress) {
                // Volume changes are sent only while the session and channel 0 are connected;
                // otherwise the change is dropped and not retried. For example, progress 35 sends
                // "SET_LULLABY_PLAY,set_volume,35".
                if (ObveRaFragment.cameraOf(ObveRaFragment.this) != null
                        && ObveRaFragment.cameraOf(ObveRaFragment.this).TK_isChannelConnected(0)
                        && ObveRaFragment.cameraOf(ObveRaFragment.this).TK_isSessionConnected()) {
                    String str = "SET_LULLABY_PLAY,set_volume," + progress;
                    ObveRaFragment.sendCommandFor(ObveRaFragment.this, str);
                }
            }

            @Override
            public void onPause(String str) {
                if (ObveRaFragment.cameraOf(ObveRaFragment.this) != null
                        && ObveRaFragment.cameraOf(ObveRaFragment.this).TK_isChannelConnected(0)
                        && ObveRaFragment.cameraOf(ObveRaFragment.this).TK_isSessionConnected()) {
                    // The player shows paused before the command goes out, and CHECK_ONLINE
                    // follows the pause command.
                    ObveRaFragment.musicPlayerOf(ObveRaFragment.this).setPlayState(false);
                    String str2 = "SET_LULLABY_PLAY,pause," + str;
                    ObveRaFragment.sendCommandFor(ObveRaFragment.this, str2);
                    ObveRaFragment.sendCommandFor(ObveRaFragment.this, "CHECK_ONLINE");
                    ObveRaFragment.setMicActive(ObveRaFragment.this, true);
                }
            }

            @Override
            public void onRefreshList(String str) {
                // Unlike play, pause and volume, the list request is sent without checking the
                // connection.
                ObveRaFragment.sendCommandFor(ObveRaFragment.this, "GET_LULLABY_LIST");
            }

            @Override
            public void onPlay(String str) {
                if (ObveRaFragment.cameraOf(ObveRaFragment.this) != null
                        && ObveRaFragment.cameraOf(ObveRaFragment.this).TK_isChannelConnected(0)
                        && ObveRaFragment.cameraOf(ObveRaFragment.this).TK_isSessionConnected()) {
                    // Same order as pause: play state first, then the play command, then
                    // CHECK_ONLINE.
                    ObveRaFragment.musicPlayerOf(ObveRaFragment.this).setPlayState(true);
                    String str2 = "SET_LULLABY_PLAY,play," + str;
                    ObveRaFragment.sendCommandFor(ObveRaFragment.this, str2);
                    ObveRaFragment.sendCommandFor(ObveRaFragment.this, "CHECK_ONLINE");
                    ObveRaFragment.setMicActive(ObveRaFragment.this, true);
                }
            }
        });
    }

    private void applyVideoScale(int scale) {
        MMKV.defaultMMKV().encode("VideoScale", scale);
        // The scale is stored before it indexes scaleNames. A value outside the array is therefore
        // persisted even though this line then throws.
        scaleButton.setText(scaleNames[scale]);
        ViewAspectHelper helper = ViewAspectHelper.INSTANCE;
        helper.applyAspectRatio(activity, monitorBackground, R.id.monitor_top, scale);
        helper.applyAspectRatio(activity, videoMonitor, R.id.monitor_top, scale);

        // landscapeControlLayout must sit in a ConstraintLayout, or this cast throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams fullLayoutParams = (ConstraintLayout.LayoutParams) landscapeControlLayout.getLayoutParams();
        // Scale 1 uses a 10 dp margin and every other scale uses 48 dp. The end margin of the
        // landscape controls and the start margin of the direction pad always move together.
        float marginDp = (scale == 1) ? 10.0f : 48.0f;
        fullLayoutParams.setMarginEnd(DensityUtil.dpToPx(mActivity, marginDp));
        landscapeControlLayout.setLayoutParams(fullLayoutParams);

        ConstraintLayout.LayoutParams controlLayoutParams = (ConstraintLayout.LayoutParams) controlView.getLayoutParams();
        float marginDp2 = (scale == 1) ? 10.0f : 48.0f;
        controlLayoutParams.setMarginStart(DensityUtil.dpToPx(mActivity, marginDp2));
        controlView.setLayoutParams(controlLayoutParams);
    }

    public static String deviceUidOf(ObveRaFragment fragment) {
        return fragment.deviceUid;
    }

    public static void setFirstFrame(ObveRaFragment fragment, boolean firstFrame) {
        fragment.firstFrame = firstFrame;
    }

    private void bindControlListeners() {
        controlView.setOnControlListener(onDirectionControl);
        controlMenu.setOnControlListener(onDirectionControl);
    }

    private void enableMarquee(TextView view) {
        if (view != null) {
            // setSingleLine(true) overrides the nine-line limit. The marquee scrolls only while
            // the view is selected and focusable.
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

    public static void setForeground(ObveRaFragment fragment, boolean foreground) {
        fragment.isForeground = foreground;
    }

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
        // Assigned in one step so the field and the helper share the same view. attach runs last,
        // after drawerLayout has been found.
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
     * Only the presence of the key counts, not its stored value. For uid "ABC" the key is
     * "BABY_PRO_2KABC". The camera must be non-null.
     */
    private boolean is2kDevice() {
        String key = "BABY_PRO_2K" + camera.getUid();
        return SPUtils.getInstance("BABY_PRO").contains(key);
    }

    /**
     * Hides or shows the control bars; in full screen the direction pad is only shown when control is permitted.
     */
    private void setControlsHidden(boolean hidden) {
        // The flag is updated before any early return, so it records the request even when the pad
        // is kept hidden.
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
            // The direction pad slides back in only when permissionStatus is 0 or the camera
            // reports control permission "0". With a non-zero status and no camera it stays
            // hidden.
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
     * Compares against the version stored under "BABY_VER_" plus the uid in the "BABY"
     * preferences. Both version and camera must be non-null.
     */
    private boolean isFirmwareVersionChanged(String version) {
        String key = "BABY_VER_" + camera.getUid();
        return !version.equals(SPUtils.getInstance("BABY").getString(key));
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void toggleLight() {
        // lightOn starts true, so the first toggle requests the light off.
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
        // 0 is View.VISIBLE and 8 is View.GONE.
        settingText.setVisibility(0);
        sleepIcon.setVisibility(FeatureSwitch.INSTANCE.isSleepHidden() ? 8 : 0);
        spaceView.setVisibility(8);
    }

    public final void updateMenuState(float offset) {
        if (isFullScreen) {
            return;
        }
        // The method is skipped in full screen and when the fragment has no activity, so
        // menuCollapsed keeps its last value in those cases.
        if (mActivity == null) {
            return;
        }
        // Only an offset of exactly 0 counts as collapsed; any other value, however small, selects
        // the expanded style.
        if (offset == 0.0F) {
            menuCollapsed = true;
            lightIcon.setImageResource(R.drawable.babypro_menu_unselect);
            // Density 0 asks Resources for the drawable at the density of the current
            // configuration.
            monitorControlLayout.setBackground(mActivity.getResources()
                    .getDrawableForDensity(R.drawable.shape_ractangle_bottom_witer_rad15, 0, null));
        } else {
            menuCollapsed = false;
            lightIcon.setImageResource(R.drawable.babypro_menu_select);
            monitorControlLayout.setBackgroundColor(mActivity.getResources().getColor(R.color.white, null));
        }
    }

    @Override
    public void C2() {
        super.C2();
        // An active recording is toggled off before stopLive, so the recording ends while the
        // stream is still up.
        if (isRecording) {
            toggleVideoRecord();
        }
        stopLive(true);
    }

    public final Unit handleDirection(Integer direction) {
        // The command is refused only when permissionStatus is non-zero and a camera is present
        // whose control permission is not "0".
        if (permissionStatus != 0) {
            MyCamera camera = this.camera;
            if (camera != null && !"0".equals(camera.getControlPermission())) {
                return Unit.INSTANCE;
            }
        }
        // 1 maps to LEFT, 2 to RIGHT, 3 to DOWN, and any other value, including 0, maps to UP. A
        // null direction throws on unboxing.
        String directionName = direction.intValue() == 1 ? "LEFT"
                : direction.intValue() == 2 ? "RIGHT" : direction.intValue() == 3 ? "DOWN" : "UP";
        // Without a control session id the direction is dropped with no message to the user.
        if (!TextUtils.isEmpty(controlSessionId)) {
            String command = CommandUtil.buildControlCommand("5", directionName, controlSessionId, controlKey);
            LogUtil.d("cmd", "CMD: " + command);
            sendCommand(command);
        }
        return Unit.INSTANCE;
    }

    public final Unit openFmDetail() {
        // Accounts with shareType 1 are refused before any other check.
        if (shareType == 1) {
            ToastUtil.showText(mActivity, q0().getString(R.string.share_accout_no_permission));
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
        // Session, channel 0 and tutkInfo must all be present. Otherwise a connect toast is shown
        // and nothing is opened.
        if (tutkCamera != null && tutkCamera.TK_isSessionConnected() && this.camera.TK_isChannelConnected(0) && tutkInfo != null) {
            // Live audio is switched off before leaving for the detail screen.
            setLiveAudio(false);
            yf.c_2.c().o(new MessageEvent("camera", this.camera));
            ARouter.getInstance().build("/baby_pro/BabyProFMPlayDetailActivity").withString("baby_Speak", babySpeak)
                    .withInt("permissionStatus", permissionStatus).withString("deviceId", this.camera.getUid())
                    .withString("cur_music", currentMusic)
                    .withStringArrayList("musicList", musicList).navigation();
            // Both flags change only when navigation was started; a refused open leaves them as
            // they were.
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
            ToastUtil.showText(hostActivity, q0().getString(R.string.share_accout_no_permission));
            return Unit.INSTANCE;
        }
        Camera tutkCamera = this.camera;
        if (tutkCamera != null && tutkCamera.TK_isSessionConnected() && this.camera.TK_isChannelConnected(0) && tutkInfo != null) {
            // Only playType "Music" with index "0" sends the lullaby pause with the current track
            // name. Otherwise, for example, playType "FM" with playIndex "3" sends
            // "SET_FM_PLAY,FM,3,pause".
            sendCommand("Music".equals(playType) && "0".equals(playIndex) ? "SET_LULLABY_PLAY,pause," + currentMusic
                    : "SET_FM_PLAY," + playType + "," + playIndex + ",pause");
        } else {
            ToastUtil.show(mActivity, w0(R.string.camera_connet));
        }
        return Unit.INSTANCE;
    }

    /**
     * The camera must be non-null. Listeners are registered before the view is reattached, and the
     * view is detached first so any earlier binding is released before the new attach.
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
        permissionRequesting = false;
        ObveRaFragment fragment = this;
        PermissionHelper.requestStorage(mActivity, granted -> fragment.onStoragePermissionResult(granted));
    }

    public final void onCapturePermissionResult(boolean granted) {
        // A denial does nothing and leaves captureType unchanged. Only "picture" and "videoRecord"
        // resume an action; any other value is ignored.
        if (!granted) {
            return;
        }
        if ("picture".equals(captureType)) {
            capturePicture();
        } else if ("videoRecord".equals(captureType)) {
            toggleVideoRecord();
        }
    }

    public final void onMicPermissionResult(boolean granted) {
        if (!granted) {
            return;
        }
        // micPermissionPending stays set when permission is denied.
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
        // The strength must be an integer with an optional percent sign. For example, "25%" parses
        // to 25 and starts the countdown, while any other text throws NumberFormatException.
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
                    // The dialog is created on the first tick only. Later ticks find it set and do
                    // nothing, and onFinish dismisses it when the countdown ends.
                    if (ObveRaFragment.weakSignalDialogOf(ObveRaFragment.this) == null) {
                        ObveRaFragment fragment = ObveRaFragment.this;
                        ObveRaFragment.setWeakSignalDialog(fragment, CommonDialog.showWeakSignalDialog(fragment.mActivity, new ConfirmDialogListener() {
                            @Override
                            public void onCancel(Dialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onConfirm(Dialog dialog) {
                                Bundle bundle = new Bundle();
                                // Strength and quality are read when the user confirms, not when
                                // the dialog opened.
                                bundle.putString("wifi_strength", ObveRaFragment.cameraOf(ObveRaFragment.this).getWifiStrength());
                                bundle.putString("wifi_quality", ObveRaFragment.cameraOf(ObveRaFragment.this).getWifiQuality());
                                ActivityUtil.startActivity(ObveRaFragment.this.mActivity, WiFiStatusActivity.class, bundle);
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
     * A null result throws on unboxing.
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
        // Only one timer runs at a time; a second call leaves the running timer and its count as
        // they are.
        if (timeoutTimer != null) {
            return;
        }
        timeoutSeconds = 0;
        timeoutTimer = new Timer();
        TimerTask task = timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // A paused tick leaves the count unchanged, but the limit is still checked. Once
                // the count has passed 4, message 16 is sent again every second, paused or not.
                if (!ObveRaFragment.isTimerPausedOf(ObveRaFragment.this)) {
                    ObveRaFragment fragment = ObveRaFragment.this;
                    ObveRaFragment.setTimeoutSeconds(fragment, ObveRaFragment.timeoutSecondsOf(fragment) + 1);
                }
                // This runs on the Timer thread, so any UI reaction has to come from the handler
                // that receives the message.
                if (ObveRaFragment.timeoutSecondsOf(ObveRaFragment.this) > 4) {
                    ObveRaFragment.handlerOf(ObveRaFragment.this).sendEmptyMessage(16);
                }
            }
        };
        // With no initial delay the first run happens at once. The count reaches 5 on the fifth
        // run, about four seconds after start (runs at 0, 1, 2, 3 and 4 s).
        timeoutTimer.schedule(task, 0L, 1000L);
    }

    public final Unit showMonitorBackground(Bitmap bitmap) {
        // A null bitmap keeps whatever image is already shown.
        if (bitmap != null) {
            monitorBackground.setImageBitmap(bitmap);
        }
        return Unit.INSTANCE;
    }

    public final Unit loadMonitorBackground(String path, Boolean exists) {
        // A null exists flag throws on unboxing. The thumbnail is loaded only when the file
        // exists.
        if (exists) {
            ObveRaFragment fragment = this;
            SimThumbnailUtils.loadThumbnail(path, bitmap -> fragment.showMonitorBackground(bitmap));
        }
        return Unit.INSTANCE;
    }

    public final void takeSnapshot() {
        // If the snapshot call fails, nothing is sent. A failure in saveFile comes after message 6
        // has already gone out. In either case no exception reaches the caller.
        try {
            // The UI is told with message 6 before the file is recorded in the media database.
            // Both happen only when the snapshot call returns true.
            if (camera.TK_setSnapshotByCurrentBitmap(0, snapshotFilePath, Long.MAX_VALUE, false)) {
                Message message = uiHandler.obtainMessage();
                message.what = 6;
                uiHandler.sendMessage(message);
                MediaFileDBUtils.INSTANCE.saveFile(snapshotFilePath);
            }
        } catch (Exception e) {
            new StringBuilder().append("\u622a\u56fe\u7ebf\u7a0b\u51fa\u73b0\u5f02\u5e38[").append(e.getMessage())
                    .append("]");
        }
    }
}
