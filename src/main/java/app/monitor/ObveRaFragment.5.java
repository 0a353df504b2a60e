package app.monitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import app.anim.ViewAnimationHelper;
import app.config.DisplayModeHelper;
import app.dialog.DeviceController;
import app.dialog.FenceDialogFragment;
import app.dialog.NoticeDialog;
import app.event.EventDispatcher;
import app.reminder.KeyValueNode;
import app.listener.DialogActionListener;
import app.listener.PlaybackPresenter;
import app.permission.PermissionHelper;
import app.router.RouteManager;

import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.w_2;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DirectionCommandBuilder;
import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.SimThumbnailUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.decoding.VideoMonitorDrag;
import com.bridarex.device.activity.WiFiStatusActivity;
import com.bridarex.device.util.AspectRatioLayouter;
import com.bridarex.device.util.AudioPlayer;
import com.bridarex.device.widget.ControlMenuView;
import com.bridarex.device.widget.ControlView;
import com.bridarex.device.widget.MusicPlayerViewOld;
import com.bridarex.device.widget.VerticalDrawerControlLayout;
import com.tencent.mmkv.MMKV;
import com.tutk.IOTC.Camera;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Hosts the live monitor view and its controls, and receives callbacks from notice dialogs,
 * playback, fence dialogs, device control and camera frames.
 */
public class ObveRaFragment extends BaseDialogFragment implements View.OnClickListener, NoticeDialog.OnNoticeListener, PlaybackPresenter.PlaybackPresenterListener, FenceDialogFragment.OnFenceActionListener, DeviceController.DeviceListener, MyCamera.FrameListener {
    public TextView hintText;
    public TextView titleText;
    public TextView subtitleView;
    public boolean speakPending;
    public TextView deviceStateText;
    public TextView deviceStateText2;
    public boolean permissionRequesting;
    public TextView curMusicText;
    public Activity hostActivity;
    public TextView playbackSettingText;
    public CardView sleepCard;
    public CountDownTimer countDownTimer;
    public TextView wifiOfflineSizeText;
    public String deviceModel;
    public CardView fmCard;
    public TextView wifiSizeText;
    public String fenceActivity;
    public String deviceKey;
    public RelativeLayout recordingLayout;
    public String curMusic;
    public RelativeLayout settingLayout;
    public MusicPlayerViewOld musicPlayer;
    public RelativeLayout portraitTitleLayout;
    public RelativeLayout bottomLayout;
    public VideoMonitorDrag videoView;
    public String fenceDefence;
    public View landscapeBackView;
    public ImageView ivMenuSettings;
    public ImageView ivMenuSnapshot;
    public boolean streamStarted;
    public ImageView sdcardIcon;
    public boolean fmDetailOpened;
    public ConstraintLayout layoutControlBar;
    public String statusMessage;
    public RelativeLayout landscapeTitleLayout;
    public int waitSeconds;
    public LinearLayout controlsLayout;
    public ButtonM scaleButton;
    public ScrollView infoScroll;
    public AnimationDrawable loadingAnimation;
    public String sleepState;
    public boolean fullScreen;
    public LinearLayout loadingLayout;
    public RelativeLayout fmButtonLayout;
    public CricleProgressBarTextView progressView;
    public String[] scaleNames;
    public View rootView;
    public MyCamera camera;
    public CardView cardPreview;
    public ButtonM qualityButton;
    public boolean babySleeping;
    public int playMode;
    public ImageView coverImage;
    public BabyTutkInfoBean babyInfo;
    public boolean musicPlaying;
    public ImageView fullScreenButton;
    public ConstraintLayout topLayout;
    public ImageView floatWindowButton;
    public ConstraintLayout babyStateLayout;
    public ConstraintLayout menuLayout;
    public boolean alarmEnabled;
    public ImageView recordButton;
    public String babySpeak;
    public ImageView speakButton;
    public boolean recording;
    public ImageView soundButton;
    public String firmwareVersion;
    public ImageView pictureButton;
    public int permissionStatus;
    public ControlView controlView;
    public ImageView noPictureIcon;
    public String cid;
    public String channelKey;
    public ImageView menuButton;
    public String token;
    public Timer refreshTimer;
    public VerticalDrawerControlLayout drawerLayout;
    public ImageView monitorBackground;
    public ControlMenuView controlMenu;
    public ImageView backButton;
    public ImageView deviceStateIcon;
    public TimerTask connectTask;
    public AppCompatTextView resetMenuButton;
    public ImageView firmwareTipsIcon;
    public AppCompatTextView fenceMenuButton;
    public ImageView sleepIcon;
    public boolean drawerOpened;
    public TextView settingText;
    public String tokenCid;
    public String currentAlbum;
    public TextView recordTimeText;
    public String tempToken;
    public String curPlayId;
    public boolean controlsVisible = true;
    public ArrayList<String> musicList = new ArrayList<>();
    public String pendingAction = "";
    public boolean firstLoad = true;
    public boolean menuCollapsed = true;
    public boolean resumable = true;
    public boolean soundEnabled = true;
    public int accountPermission = 0;
    public int reconnectCount = 0;
    public int lightMode = 0;
    public final AudioPlayer deviceControlHelper = new AudioPlayer();
    public final Function0<Unit> onFmStartCallback;
    public final Function0<Unit> onFailCallback;
    public final Function1<Integer, Unit> controlListener;

    /**
     * scale indexes scaleNames, so it must lie within 0 to scaleNames.length - 1. The value is
     * persisted under "VideoScale" before the layout is applied. Scale 1 gives 10 dp margins on
     * the control bar and controlView; every other scale gives 48 dp.
     */
    private void setVideoScale(int scale) {
        MMKV.defaultMMKV().encode("VideoScale", scale);
        scaleButton.setText(scaleNames[scale]);
        AspectRatioLayouter layouter = AspectRatioLayouter.INSTANCE;
        layouter.apply(hostActivity, monitorBackground, R.id.monitor_top, scale);
        layouter.apply(hostActivity, videoView, R.id.monitor_top, scale);
        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) layoutControlBar.getLayoutParams();
        layoutParams.setMarginEnd(ScreenUtils.dp2px(activity, scale == 1 ? 10.0F : 48.0F));
        layoutControlBar.setLayoutParams(layoutParams);
        ConstraintLayout.LayoutParams controlParams = (ConstraintLayout.LayoutParams) controlView.getLayoutParams();
        controlParams.setMarginStart(ScreenUtils.dp2px(activity, scale == 1 ? 10.0F : 48.0F));
        controlView.setLayoutParams(controlParams);
    }

    public static String getTempToken(ObveRaFragment fragment) {
        return fragment.tempToken;
    }

    public static void setFirstLoad(ObveRaFragment fragment, boolean firstLoad) {
        fragment.firstLoad = firstLoad;
    }

    private void initMusicPlayerCallback() {
        musicPlayer.setMusicPlayerCallBack(new MusicPlayerViewOld.MusicPlayerCallBack() {
            @Override
            public void onVolumeChanged(int volume) {
                // Volume is sent only when the camera exists and both the session and channel 0
                // are connected. Otherwise the change is dropped without notice.
                if (getCamera(ObveRaFragment.this) != null && getCamera(ObveRaFragment.this).TK_isChannelConnected(0)
                        && getCamera(ObveRaFragment.this).TK_isSessionConnected()) {
                    String cmd = "SET_LULLABY_PLAY,set_volume," + volume;
                    postCommand(ObveRaFragment.this, cmd);
                }
            }

            @Override
            public void onPause(String music) {
                if (getCamera(ObveRaFragment.this) != null && getCamera(ObveRaFragment.this).TK_isChannelConnected(0)
                        && getCamera(ObveRaFragment.this).TK_isSessionConnected()) {
                    // The player shows paused before the command is sent. CHECK_ONLINE follows the
                    // pause, and the lullaby is marked as changed.
                    getMusicPlayer(ObveRaFragment.this).setPlaying(false);
                    String cmd = "SET_LULLABY_PLAY,pause," + music;
                    postCommand(ObveRaFragment.this, cmd);
                    postCommand(ObveRaFragment.this, "CHECK_ONLINE");
                    setLullabyChanged(ObveRaFragment.this, true);
                }
            }

            @Override
            public void onRefreshList(String music) {
                // Unlike the other callbacks, this one sends without checking the connection.
                postCommand(ObveRaFragment.this, "GET_LULLABY_LIST");
            }

            @Override
            public void onPlay(String music) {
                if (getCamera(ObveRaFragment.this) != null && getCamera(ObveRaFragment.this).TK_isChannelConnected(0)
                        && getCamera(ObveRaFragment.this).TK_isSessionConnected()) {
                    // This mirrors onPause: local state first, then play, then CHECK_ONLINE, then
                    // mark changed.
                    getMusicPlayer(ObveRaFragment.this).setPlaying(true);
                    String cmd = "SET_LULLABY_PLAY,play," + music;
                    postCommand(ObveRaFragment.this, cmd);
                    postCommand(ObveRaFragment.this, "CHECK_ONLINE");
                    setLullabyChanged(ObveRaFragment.this, true);
                }
            }
        });
    }

    /**
     * A marquee scrolls only in single-line mode on a selected, focusable view. A null view is
     * ignored.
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

    private void bindControlListeners() {
        // The inline control view and the menu share one listener, so both drive the same
        // handling.
        controlView.setOnControlListener(controlListener);
        controlMenu.setOnControlListener(controlListener);
    }

    public static String getTokenCid(ObveRaFragment fragment) {
        return fragment.tokenCid;
    }

    public static void setAlarmEnabled(ObveRaFragment fragment, boolean alarmEnabled) {
        fragment.alarmEnabled = alarmEnabled;
    }

    private void bindViews() {
        portraitTitleLayout = (RelativeLayout) rootView.findViewById(R.id.rl_portrait_title);
        bottomLayout = (RelativeLayout) rootView.findViewById(R.id.bottomLayout);
        cardPreview = (CardView) rootView.findViewById(R.id.rl_picture);
        settingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_setting);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        firmwareTipsIcon = (ImageView) rootView.findViewById(R.id.update_firmware_tips);
        backButton = (ImageView) rootView.findViewById(R.id.iv_back);
        coverImage = (ImageView) rootView.findViewById(R.id.iv_cover);
        videoView = (VideoMonitorDrag) rootView.findViewById(R.id.tv_monitor);
        fullScreenButton = (ImageView) rootView.findViewById(R.id.full_screen);
        floatWindowButton = (ImageView) rootView.findViewById(R.id.float_window);
        recordButton = (ImageView) rootView.findViewById(R.id.bt_videoRecord);
        recordTimeText = (TextView) rootView.findViewById(R.id.tv_record_time);
        speakButton = (ImageView) rootView.findViewById(R.id.bt_speak);
        soundButton = (ImageView) rootView.findViewById(R.id.bt_voice);
        recordingLayout = (RelativeLayout) rootView.findViewById(R.id.rlayout_reconding);
        qualityButton = (ButtonM) rootView.findViewById(R.id.quality_change);
        pictureButton = (ImageView) rootView.findViewById(R.id.bt_picture);
        topLayout = (ConstraintLayout) rootView.findViewById(R.id.monitor_top);
        hintText = (TextView) rootView.findViewById(R.id.tv_no_picture);
        noPictureIcon = (ImageView) rootView.findViewById(R.id.iv_no_picture);
        menuButton = (ImageView) rootView.findViewById(R.id.iv_light);
        monitorBackground = (ImageView) rootView.findViewById(R.id.iv_monitor_background);
        babyStateLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_baby_state);
        deviceStateIcon = (ImageView) rootView.findViewById(R.id.iv_device_state);
        deviceStateText = (TextView) rootView.findViewById(R.id.tv_device_state);
        deviceStateText2 = (TextView) rootView.findViewById(R.id.tv_device_state01);
        sleepIcon = (ImageView) rootView.findViewById(R.id.iv_sleep);
        sleepCard = (CardView) rootView.findViewById(R.id.card_sleep);
        fmCard = (CardView) rootView.findViewById(R.id.card_fm);
        musicPlayer = (MusicPlayerViewOld) rootView.findViewById(R.id.music_player);
        sdcardIcon = (ImageView) rootView.findViewById(R.id.iv_sdcard);
        settingText = (TextView) rootView.findViewById(R.id.tv_setting);
        landscapeBackView = rootView.findViewById(R.id.view_space);
        controlsLayout = (LinearLayout) rootView.findViewById(R.id.monitor_control);
        infoScroll = (ScrollView) rootView.findViewById(R.id.scrollView);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.proLoadingLayout);
        progressView = (CricleProgressBarTextView) rootView.findViewById(R.id.proLoadingView);
        drawerLayout = (VerticalDrawerControlLayout) rootView.findViewById(R.id.vertical_drawer_control_layout);
        controlMenu = (ControlMenuView) rootView.findViewById(R.id.controlMenuView);
        resetMenuButton = (AppCompatTextView) rootView.findViewById(R.id.btn_menu_reset);
        fenceMenuButton = (AppCompatTextView) rootView.findViewById(R.id.btn_menu_fence);
        subtitleView = (TextView) rootView.findViewById(R.id.tv_title_full);
        playbackSettingText = (TextView) rootView.findViewById(R.id.tv_playback_setting);
        curMusicText = (TextView) rootView.findViewById(R.id.tv_cur_music);
        wifiOfflineSizeText = (TextView) rootView.findViewById(R.id.tv_wifi_offline_size);
        wifiSizeText = (TextView) rootView.findViewById(R.id.tv_wifi_size);
        fmButtonLayout = (RelativeLayout) rootView.findViewById(R.id.fl_fm_button);
        // This needs drawerLayout and fmButtonLayout already bound, so it must stay after their
        // lookups.
        deviceControlHelper.init(hostActivity, drawerLayout, fmButtonLayout, onFmStartCallback, onFailCallback);
    }

    /**
     * controlsVisible is updated before either branch, so it tracks the request even when the view
     * stays hidden. Outside full screen, only bottomLayout animates.
     */
    private void setControlsHidden(boolean hide) {
        controlsVisible = !hide;
        if (!fullScreen) {
            if (hide) {
                ViewAnimationHelper.hide(bottomLayout, 2);
            } else {
                ViewAnimationHelper.show(bottomLayout, 2);
            }
            return;
        }
        if (hide) {
            ViewAnimationHelper.hide(landscapeTitleLayout, 1);
            ViewAnimationHelper.hide(layoutControlBar, 4);
            ViewAnimationHelper.hide(controlView, 2);
        } else {
            ViewAnimationHelper.show(landscapeTitleLayout, 1);
            ViewAnimationHelper.show(layoutControlBar, 4);
            // With a non-zero permissionStatus, controlView is shown only when a camera exists and
            // its encryption key is "0". A null camera keeps it hidden, while the title and
            // control bar are still shown.
            if (permissionStatus != 0) {
                MyCamera camera = this.camera;
                if (camera == null || !"0".equals(camera.getEncryptionKey())) {
                    return;
                }
            }
            ViewAnimationHelper.show(controlView, 2);
        }
    }

    public static String getDeviceModel(ObveRaFragment fragment) {
        return fragment.deviceModel;
    }

    public static void setMusicPlaying(ObveRaFragment fragment, boolean playing) {
        fragment.musicPlaying = playing;
    }

    /**
     * The key joins a fixed prefix with the device id, so the camera must be non-null.
     */
    private boolean isProFeatureEnabled() {
        return w_2.d("BABY_PRO").a("BABY_PRO_2K" + camera.getDeviceId());
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void toggleAutoPlay() {
        // Flips soundEnabled; setSoundEnabled applies the new value.
        setSoundEnabled(!soundEnabled);
    }

    public static String getFenceActivity(ObveRaFragment fragment) {
        return fragment.fenceActivity;
    }

    public static void setBabySleeping(ObveRaFragment fragment, boolean sleeping) {
        fragment.babySleeping = sleeping;
    }

    /**
     * currentVersion must be non-null. Any difference from the value stored under "BABY_VER_" plus
     * the device id counts as changed.
     */
    private boolean isVersionChanged(String currentVersion) {
        String cachedVersion = w_2.d("BABY").h("BABY_VER_" + camera.getDeviceId());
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
     * The value is returned as Unit so this method fits a Kotlin function type.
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
        // The sleep icon is hidden while display mode is enabled.
        sleepIcon.setVisibility(DisplayModeHelper.INSTANCE.isEnabled() ? View.GONE : View.VISIBLE);
        landscapeBackView.setVisibility(View.GONE);
    }

    /**
     * An active recording is stopped through the toggle before the monitor pauses. The toggle runs
     * only while recording is true, so it never starts a new one here.
     */
    @Override
    public void C2() {
        super.C2();
        if (recording) {
            toggleRecording();
        }
        setMonitorPaused(true);
    }

    /**
     * Only an alpha of exactly 0 counts as collapsed; any other value, however small, shows the
     * expanded menu. This does nothing in full screen or when there is no activity.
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
     * With a non-zero permissionStatus, a command is blocked only when a camera exists and its
     * encryption key is not "0". A null camera does not block here. The direction must not be
     * null, because comparing it to an int unboxes it.
     */
    public final Unit sendDirectionCommand(Integer direction) {
        if (permissionStatus != 0) {
            MyCamera camera = this.camera;
            if (camera != null && !"0".equals(camera.getEncryptionKey())) {
                return Unit.INSTANCE;
            }
        }
        String command;
        // 1 maps to LEFT, 2 to RIGHT, 3 to DOWN, and any other value, including 0, maps to UP.
        if (direction == 1) {
            command = "LEFT";
        } else if (direction == 2) {
            command = "RIGHT";
        } else if (direction == 3) {
            command = "DOWN";
        } else {
            command = "UP";
        }
        // Without a deviceKey, nothing is built or sent.
        if (!TextUtils.isEmpty(deviceKey)) {
            String sendCmd = DirectionCommandBuilder.build("5", command, deviceKey, channelKey);
            LogUtils2.debugTagged("cmd", "CMD: " + sendCmd);
            sendCommand(sendCmd);
        }
        return Unit.INSTANCE;
    }

    /**
     * The shared-account check (accountPermission 1) comes before the activity null check, then
     * the sleeping check. The camera is posted to the event dispatcher before navigation so the
     * detail screen can pick it up. After navigation, resumable is set to false.
     */
    public final Unit openFmPlayer() {
        if (accountPermission == 1) {
            ToastUtil.showError(this.activity, q0().getString(R.string.share_accout_no_permission));
            return Unit.INSTANCE;
        }
        FragmentActivity activity = this.activity;
        if (activity == null)
            return Unit.INSTANCE;
        if (babySleeping) {
            ToastUtil.show(activity, w0(R.string.baby_sleeping));
            return Unit.INSTANCE;
        }
        Camera camera = this.camera;
        if (camera != null && camera.TK_isSessionConnected() && this.camera.TK_isChannelConnected(0) && babyInfo != null) {
            setCardEnabled(false);
            EventDispatcher.getDefault().post(new KeyValueNode("camera", this.camera));
            RouteManager.getInstance().build("/baby_pro/BabyProFMPlayDetailActivity")
                    .withString("baby_Speak", babySpeak)
                    .withInt("permissionStatus", permissionStatus)
                    .withString("deviceId", this.camera.getDeviceId())
                    .withString("cur_music", curMusic)
                    .withStringArrayList("musicList", musicList)
                    .navigation();
            fmDetailOpened = true;
            resumable = false;
        } else {
            ToastUtil.show(this.activity, w0(R.string.camera_connet));
        }
        return Unit.INSTANCE;
    }

    public final Unit toggleFmPlayPause() {
        FragmentActivity activity = this.activity;
        if (null == activity)
            return Unit.INSTANCE;
        if (accountPermission == 1) {
            ToastUtil.showError(activity, q0().getString(R.string.share_accout_no_permission));
            return Unit.INSTANCE;
        }
        Camera camera = this.camera;
        if (camera != null && camera.TK_isSessionConnected() && this.camera.TK_isChannelConnected(0) && babyInfo != null) {
            String cmd;
            // The lullaby pause applies only when the album is "Music" and the play id is "0". Any
            // other pair pauses FM; for example, album "A" with id "3" sends
            // "SET_FM_PLAY,A,3,pause".
            if ("Music".equals(currentAlbum) && "0".equals(curPlayId)) {
                cmd = "SET_LULLABY_PLAY,pause," + curMusic;
            } else {
                cmd = "SET_FM_PLAY," + currentAlbum + "," + curPlayId + ",pause";
            }
            sendCommand(cmd);
        } else {
            ToastUtil.show(this.activity, w0(R.string.camera_connet));
        }
        return Unit.INSTANCE;
    }

    /**
     * The camera must be non-null. The listeners are registered again, and the view is detached
     * before it is attached to channel 0, so it never holds two cameras. After that, the monitor
     * restarts.
     */
    public final void reattachCamera() {
        MyCamera camera = this.camera;
        camera.TK_registerIOTCListener(camera.iotcListener);
        MyCamera videoCamera = this.camera;
        videoCamera.TK_registerVideoDataListeners(videoCamera.videoDataListener);
        videoView.TK_deattachCamera();
        videoView.TK_attachCamera(this.camera, 0);
        startMonitor(false, false);
    }

    public final void requestStoragePermission() {
        // The flag is cleared before the request, so a callback that arrives later sees it reset.
        permissionRequesting = false;
        ObveRaFragment fragment = this;
        PermissionHelper.requestStorage(activity, granted -> fragment.handleCaptureAfterRequest(granted));
    }

    /**
     * On denial this does nothing. pendingAction picks the capture, and any value other than
     * "picture" or "videoRecord" is ignored.
     */
    public final void handleCaptureAfterPermission(boolean granted) {
        if (!granted) {
            return;
        }
        if ("picture".equals(pendingAction)) {
            takePicture();
        } else if ("videoRecord".equals(pendingAction)) {
            toggleRecording();
        }
    }

    public final void onTalkPermissionResult(boolean granted) {
        if (!granted) {
            return;
        }
        // speakPending is cleared before speaking starts, and only when permission was granted.
        speakPending = false;
        startSpeaking();
    }

    /**
     * The strength is read as a percentage string, e.g. "25%" becomes 25, which is below 30 and
     * starts the warning. A value that is not numeric after removing "%" makes parseInt throw. The
     * camera must be non-null.
     */
    public final void showWifiWarning() {
        String strength = camera.getWifiStrength();
        strength = strength.replace("%", "");
        int wifi_level = Integer.parseInt(strength);
        //显示wifi信号弱
        if (wifi_level < 30) {
            // Runs for 5 s in 1 s ticks. The dialog is created on a tick and dismissed when the
            // timer finishes. A new call replaces the countDownTimer reference without cancelling
            // the earlier one.
            countDownTimer = new CountDownTimer(5000L, 1000L) {
                @Override
                public void onFinish() {
                    if (getWifiDialog(ObveRaFragment.this) != null) {
                        getWifiDialog(ObveRaFragment.this).dismiss();
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // The dialog is created only while none is stored, so later ticks reuse it
                    // instead of stacking dialogs.
                    if (getWifiDialog(ObveRaFragment.this) == null) {
                        ObveRaFragment fragment = ObveRaFragment.this;
                        setWifiDialog(fragment, CommonDialog.createDialog(fragment.activity, new DialogActionListener() {
                            @Override
                            public void onNegative(Dialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onPositive(Dialog dialog) {
                                // The current Wi-Fi strength and quality are passed to
                                // WiFiStatusActivity when the dialog is confirmed.
                                Bundle params = new Bundle();
                                params.putString("wifi_strength", getCamera(ObveRaFragment.this).getWifiStrength());
                                params.putString("wifi_quality", getCamera(ObveRaFragment.this).getWifiQuality());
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

    public final void onAudioPermissionResult(boolean granted) {
        if (!granted) {
            return;
        }
        // This matches onTalkPermissionResult: on grant, the flag is cleared and then speaking
        // starts.
        speakPending = false;
        startSpeaking();
    }

    @Override
    public void onRelease() {}

    /**
     * This has the same rule as handleCaptureAfterPermission: denial is ignored, and pendingAction
     * chooses between a picture and a recording toggle.
     */
    public final void handleCaptureAfterStorage(boolean granted) {
        if (!granted) {
            return;
        }
        if ("picture".equals(pendingAction)) {
            takePicture();
        } else if ("videoRecord".equals(pendingAction)) {
            toggleRecording();
        }
    }

    /**
     * This is the callback given to requestStoragePermission, with the same pendingAction rule.
     */
    public final void handleCaptureAfterRequest(boolean granted) {
        if (!granted) {
            return;
        }
        if ("picture".equals(pendingAction)) {
            takePicture();
        } else if ("videoRecord".equals(pendingAction)) {
            toggleRecording();
        }
    }

    /**
     * finish must not be null, because the if unboxes it.
     */
    public final Unit finishActivity(Boolean finish) {
        if (finish) hostActivity.finish();
        return Unit.INSTANCE;
    }

    /**
     * Counts the seconds the stream is not ready; after more than 4 the handler is notified.
     */
    public final void startPolling() {
        if (refreshTimer != null)
            return;
        waitSeconds = 0;
        refreshTimer = new Timer();
        connectTask = new TimerTask() {
            @Override
            public void run() {
                if (!isStreamReady(ObveRaFragment.this)) {
                    ObveRaFragment fragment = ObveRaFragment.this;
                    setWaitSeconds(fragment, getWaitSeconds(fragment) + 1);
                }
                if (getWaitSeconds(ObveRaFragment.this) > 4)
                    getMainHandler(ObveRaFragment.this).sendEmptyMessage(16);
            }
        };
        refreshTimer.schedule(connectTask, 0L, 1000L);
    }

    public final void onPermissionCancelled() {
        permissionRequesting = false;
    }

    /**
     * A null bitmap leaves the current background in place.
     */
    public final Unit showThumbnail(Bitmap bitmap) {
        if (bitmap != null) {
            monitorBackground.setImageBitmap(bitmap);
        }
        return Unit.INSTANCE;
    }

    public final Unit loadThumbnail(String url, Boolean cached) {
        // Loads only when cached is true, and a null cached throws on unboxing.
        if (cached) {
            SimThumbnailUtils.load(url, this::showThumbnail);
        }
        return Unit.INSTANCE;
    }
}
