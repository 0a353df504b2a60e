package app.monitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.DalleNex.IOTC.MyCamera;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.blankj.utilcode.util.ClickUtils;
import com.google.gson.Gson;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.babypro.R;
import com.bridarex.babypro.activity.BabyProSettingActivity;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.bean.SetPermissionBean;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.SimThumbnailUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.decoding.VideoMonitorDrag;
import com.bridarex.decoding.floatWindow.FloatWindowReceiver;
import com.bridarex.device.activity.BabyAlbumActivity;
import com.bridarex.device.widget.ControlView;
import com.bridarex.device.widget.VerticalDrawerControlLayout;
import com.tutk.IOTC.camera.InterfaceCtrl;

import bus.EventDispatcher;
import cloud.CloudHelper;
import command.CameraCommands;
import app.dialog.DeviceController;
import app.dialog.FenceDialogFragment;
import app.dialog.NoticeDialog;
import display.DisplayModeHelper;
import event.CameraEvent;
import event.DeviceEvent;
import guide.GuideLauncher;
import guidecore.GuideSession;
import guidemodel.GuideTip;

import java.util.ArrayList;
import java.util.Timer;

public class ObveRaFragment extends BaseDialogFragment implements View.OnClickListener,
        NoticeDialog.ControlListener, CloudHelper.PlaybackPresenterListener,
        FenceDialogFragment.OnFenceActionListener, DeviceController.DeviceListener, MyCamera.FrameListener {

    public BasePopupView mPopupView;

    public ArrayList<String> musicList = new ArrayList<>();
    /**
     * The order is fixed by applyQuality: index 0 is 2K, 1 is 1080p and 2 is 360p.
     */
    public final int[] resolutionLabels = new int[]{R.string.baby_monitor_resolution_2k, R.string.baby_monitor_resolution_1080, R.string.baby_monitor_resolution_360};

    public String currentVersion = "";

    public boolean isPlaying;
    public boolean isSpeaking;
    public boolean backgrounded;

    public int permissionStatus;
    public String temperatureUnit = "0";

    public boolean floatWindowAllowed;

    public View rootView;

    public TextView hintText, titleText, subtitleView, settingText, bottomText, recordTimeText, deviceStateText2;
    public ImageView pictureButton, fullScreenButton, fullScreenButton2, fullscreenIcon, backButton, backButton2, ivFullscreen, ivSpeaker, batteryView, snapshotButton, ivRecord, ivCall, recordButton, speakButton, soundButton, floatWindowButton, deviceStateIcon;
    public CardView cardPreview, sleepCard, cardBottom;
    public AppCompatTextView leftTextView, fenceMenuButton;
    public TextView closeView, nightModeView;
    public ButtonM btnCancel, btnRetry, btnSettings;
    public RelativeLayout recordingBar, fmButtonLayout, albumLayout, playerContainer, bottomControls;
    public LinearLayout controlsLayout;
    public ConstraintLayout layoutControlBar, bottomLayout2;
    public VerticalDrawerControlLayout drawerLayout;
    public ControlView controlView;
    public View landscapeBackView;

    public VideoMonitorDrag videoView;
    public ImageView ivMenuSettings;

    public CountDownTimer countDownTimer;
    public Timer hideTimer, timer;

    public boolean allowDrag = true;

    public CloudHelper cloudHelper;

    public MyCamera camera;
    public BabyTutkInfoBean babyInfo;

    public String deviceInfo, macAddress, ipAddress,
            satu, cont, notifyTime, lumi, audio, aiBox, disableNotify, ild,
            utimeStart, utimeEnd, cryAppease, cryDetectSense, temperature, humidity, volume, recordTime, cameraModel, version, sleepTracking,
            babyFace, babyBlock, babyDanger, babyFence, babyEase,
            deviceKey, babyAge, settingsJson, appeaseMusic, breathingLed, babyResolution,
            dangerActivity, fenceActivity, firmware, rtspAddress, dangerDisplay, fenceDisplay,
            sdStatus, wifiSsid, wifiSignal, fenceDetectTime, fenceDetectSense, fenceDetectValue,
            channelKey, channelKey2;
    public int receiveCode;
    public int babyVoicePermission;
    public int accountPermission = 0, batteryLevel = 0, fenceSenseLevel = 0, fenceOffset = 0;
    public boolean resumable = true;
    public String closeAi = "0";
    public boolean h265Enabled, cameraReady, soundEnabled = true;
    public Activity hostActivity;
    public AnimationDrawable loadingAnimation;
    public Dialog loadingDialog;
    public boolean getSnapshotView;

    /**
     * Shared accounts (permissionStatus non-zero) only get a toast, and nothing happens if
     * activity is null. For the owner, nothing happens unless camera is set. The two events are
     * posted before the settings screen starts. After it starts, the live stream is torn down and
     * the device is told to suspend.
     */
    private void openSettings() {
        if (permissionStatus != 0) {
            if (activity == null) {
                return;
            }
            ToastUtil.showBottom2(activity, getString(R.string.account_authorization));
        } else if (camera != null) {
            // Disabled before the settings activity starts; the result for request code 1 is
            // handled in onActivityResult.
            setCardEnabled(false);
            EventDispatcher.getDefault().post(new CameraEvent("camera", camera));
            EventDispatcher.getDefault().post(new DeviceEvent("dev", deviceInfo));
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
            // Every setting goes through these string keys, so the key names must match what
            // BabyProSettingActivity reads.
            Intent intent = new Intent(V(), BabyProSettingActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1);
            hideControls(false, false);
            releaseCamera();
            // Talk-back is turned off through toggleSpeak so isSpeaking and the button state are
            // cleared along with the audio path.
            if (isSpeaking) {
                toggleSpeak();
            }
            camera.TK_stopSoundToPhone(0);
            CameraCommands.send(camera, "suspend");
            // Marks the stream as deliberately paused while the settings screen is in front.
            backgrounded = true;
            VerticalDrawerControlLayout drawer = this.drawerLayout;
            if (drawer != null && drawer.isOpen()) {
                updateDrawerState(false);
            }
        }
    }

    /**
     * Does nothing if the fragment has no arguments, so no permission or settings fields are read.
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

            // With a camera the title shows its UID, otherwise the generic product name.
            titleText.setText(camera != null ? camera.getUid() : activity.getString(R.string.baby_monitor_pro));
            titleText.setSingleLine(true);
            // A selected single-line TextView can run a marquee without focus, provided the layout
            // sets marquee ellipsizing.
            titleText.setSelected(true);
            subtitleView.setText(camera != null ? camera.getUid() : activity.getString(R.string.baby_monitor_pro));
            subtitleView.setSingleLine(true);
            subtitleView.setSelected(true);
        }

        if (camera != null) {
            // Drawer controls are enabled for the owner, or for any account when the camera's
            // encryption key is "0".
            drawerLayout.setPermissionStatus(permissionStatus == 0 || "0".equals(camera.getEncryptionKey()));
        }

        // Shared account: settings and battery are hidden, the landscape back button is widened to
        // 45dp, and the per-feature flags are loaded from the "settings" JSON.
        if (permissionStatus != 0) {
            settingText.setVisibility(View.GONE);
            batteryView.setVisibility(View.GONE);
            landscapeBackView.setVisibility(View.VISIBLE);

            if (camera != null && "0".equals(camera.getDeviceVersion())) {
                nightModeView.setVisibility(View.VISIBLE);
            } else {
                nightModeView.setVisibility(View.GONE);
            }
            RelativeLayout.LayoutParams  params = (RelativeLayout.LayoutParams) landscapeBackView.getLayoutParams();
            params.width = getResources().getDimensionPixelSize(R.dimen.dp_45);
            landscapeBackView.setLayoutParams(params);
            // The landscape control bar stays visible for a shared account only when the
            // encryption key is "0".
            if (camera != null && !"0".equals(camera.getEncryptionKey())) {
                controlView.setVisibility(View.GONE);
            }
            parsePermissionSettings(settingsJson);
        } else {
            // The owner's sleep controls appear 500 ms later, on the thread that created this
            // Handler.
            new Handler().postDelayed(() -> showSleepControls(), 500);
        }
    }

    /**
     * Each flag becomes exactly 0 or 1, with any non-zero bean value counting as 1. An empty or
     * null string resets all four to 0. A null bean leaves the previous values in place. Malformed
     * JSON is not caught here, so Gson throws.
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

    private void checkCameraState() {

        if (camera != null && activity != null) {
            String path = camera.loadSimFile(activity, camera.getOnlineStatus(), camera.getDeviceNickname());
            SimThumbnailUtils.checkThumbnailFile(path, result -> loadThumbnail(path, result));
        }
    }

    /**
     * The lint suppression covers the pre-Tiramisu branch, where registerReceiver takes no export
     * flag.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void registerFloatWindowReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bridarex.cn.aiothd.action.FLOATWINDOW");
        // From API 33 the export flag can be passed explicitly. It is exported so the float-window
        // broadcast can arrive from outside this app's own components.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hostActivity.registerReceiver(FloatWindowReceiver.getInstance(), filter, Context.RECEIVER_EXPORTED);
        } else {
            hostActivity.registerReceiver(FloatWindowReceiver.getInstance(), filter);
        }
    }

    /**
     * Every view used here must already be found, for example by findFullscreenViews. A null field
     * throws here.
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
        cardPreview.setOnClickListener(this);
        batteryView.setOnClickListener(this);
        deviceStateText2.setOnClickListener(this);
        // Record, speak, sound and snapshot stay inert until the stream is up. monitorIsReady
        // posts message 661 to the handler for that.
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
                setSleepSwitch(ObveRaFragment.this, isVisibleFlag(ObveRaFragment.this));
            }

            @Override
            public void onMove(String s, int i) {

            }
        });

        videoView.TK_setMonitorListener(new InterfaceCtrl.SimpleMonitorListener() {

            @Override
            public void monitorIsReady(int i, boolean b) {

                // Called from the video view's callback, so the work is handed to the fragment's
                // handler instead of touching views here.
                getHandler(ObveRaFragment.this).sendEmptyMessage(661);
            }
        });

        // Only the first tap of a multi-click sequence opens the album
        cardPreview.setOnClickListener(new ClickUtils.OnMultiClickListener(10) {
            @Override
            public void onBeforeTriggerClick(View v, int pos) {

                // The share check runs before the position check, so a shared account sees the
                // toast on every tap of the sequence.
                if(getShareStatus(ObveRaFragment.this)==1){
                    ToastUtil.showBottom2(activity, getResources().getString(R.string.share_accout_no_permission));
                    return;
                }

                if (1 == pos) {

                    // resumable is cleared before leaving for the album.
                    setResumable(ObveRaFragment.this, false);

                    VerticalDrawerControlLayout localMenuSettings = getDrawerLayout(ObveRaFragment.this);
                    if (localMenuSettings != null) {
                        setControlsVisible(ObveRaFragment.this, false);
                    }

                    // The phone speaker is muted before the album opens.
                    setMuteState(ObveRaFragment.this, false);

                    Bundle bundle = new Bundle();
                    if (getCamera(ObveRaFragment.this) != null) {
                        bundle.putString("deviceId", getCamera(ObveRaFragment.this).getDeviceNickname());
                    }
                    bundle.putInt("permissionStatus", getPermissionStatus(ObveRaFragment.this));
                    bundle.putInt("collect", getCollectStatus(ObveRaFragment.this));
                    bundle.putString("flag", "babyPro");
                    bundle.putInt("deviceType", 5);
                    ActivityNavigator.start(activity, BabyAlbumActivity.class, bundle);
                }
            }

            @Override
            public void onTriggerClick(View v) {
            }
        });

        // Also reacts only to the first tap of a multi-click sequence. onTriggerClick is empty, so
        // reaching the tenth tap does nothing. Only the owner can open playback.
        albumLayout.setOnClickListener(new ClickUtils.OnMultiClickListener(10) {
            @Override
            public void onBeforeTriggerClick(View v, int pos) {
                if (getPermissionStatus(ObveRaFragment.this) == 0) {
                    if (activity == null) return;
                    if (1 == pos) {
                        // The null check comes first, so the later getCamera calls cannot be null.
                        // Playback needs both the session and AV channel 0 connected.
                        boolean isConnected = getCamera(ObveRaFragment.this) != null && getCamera(ObveRaFragment.this).TK_isSessionConnected() && getCamera(ObveRaFragment.this).TK_isChannelConnected(0);

                        if (!isConnected || TextUtils.isEmpty(getDeviceName(ObveRaFragment.this))) {

                            ToastUtil.showTop(activity, getString(R.string.camera_connet));

                        } else if (!isSleeping(ObveRaFragment.this)) {
                            openPlayback(ObveRaFragment.this);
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

        setupDragCallback();
        bindControlListeners();
        initMusicPlayerCallback();
    }

    //此方法用于声音播放控制
    private void setSoundEnabled(boolean enabled) {
        // Owner, or a shared account with babyVoicePermission 0, may change the sound state. For
        // anyone else soundEnabled is forced back to true, but the requested state is still sent
        // to the device. Without a camera nothing changes.
        boolean granted = permissionStatus == 0 || babyVoicePermission == 0;
        if (null != camera) {
            if (granted) {
                soundEnabled = enabled;  //更新当前状态
            } else {
                soundEnabled = true;
            }
            // The second argument is the inverse of enabled, so enabled=true passes false.
            camera.TK_startSoundToPhone(0, !enabled);
            applySoundToPhone(enabled);//音频切换或设置
        }
    }

    /**
     * Field names do not follow the view ids here: for example, ivRecord holds btn_full_snapshot
     * and snapshotButton holds btn_full_videoRecord. Go by the id when changing a handler.
     */
    private void findFullscreenViews() {
        ivCall = rootView.findViewById(R.id.full_float_window);
        layoutControlBar = rootView.findViewById(R.id.ll_fullscreen_bottom);
        bottomControls = rootView.findViewById(R.id.rl_fullscreen_title);
        ivRecord = rootView.findViewById(R.id.btn_full_snapshot);
        snapshotButton = rootView.findViewById(R.id.btn_full_videoRecord);
        ivFullscreen = rootView.findViewById(R.id.btn_full_speak);
        fullscreenIcon = rootView.findViewById(R.id.btn_local_voice);
        btnRetry = rootView.findViewById(R.id.qualitychange_bt);
        btnSettings = rootView.findViewById(R.id.videoScale);
        btnSettings.setVisibility(View.VISIBLE);
        recordTimeText = rootView.findViewById(R.id.fullRecord_time);
        recordingBar = rootView.findViewById(R.id.fullRecord_layout);
        ivSpeaker = rootView.findViewById(R.id.fullback_video);
        controlView = rootView.findViewById(R.id.landscapeControl);

    }

    /**
     * Pages show in the order they are added. setShowOnce(false) means the guide is not limited to
     * one showing. If the display mode helper is enabled, the menu and sleep pages are skipped.
     */
    private void initGuide() {
        if (J0()) {
            return;
        }
        GuidePage main = GuidePage.newInstance()
                .addHighLight(fullScreenButton2, HighLight.Shape.CIRCLE)
                .setLayoutRes(R.layout.babypro_view_guide_menu);

        GuidePage sleep = GuidePage.newInstance()
                .addHighLight(sleepCard, HighLight.Shape.ROUND_RECTANGLE, 35, 0, new GuideTip(R.layout.babypro_view_guide_sleep, 48));

        GuidePage music = GuidePage.newInstance()
                .addHighLight(cardBottom, HighLight.Shape.ROUND_RECTANGLE, 35, 0, new GuideTip(R.layout.babypro_view_guide_music, 80));

        GuidePage preview = GuidePage.newInstance()
                .addHighLight(cardPreview, HighLight.Shape.ROUND_RECTANGLE, 43, 0, new GuideTip(R.layout.babypro_view_guide2, 48));

        // Skipped while the host activity is finishing, so no guide is attached to a closing
        // window.
        if (!hostActivity.isFinishing()) {
            GuideSession s = GuideLauncher.with(this);
            s.setTag("BabyProDeviceGuide");
            s.setShowOnce(false);

            if (!DisplayModeHelper.INSTANCE.isEnabled()) {
                s.addGuide(main);
                s.addGuide(sleep);
            }
            s.addGuide(music);
            s.addGuide(preview);

            s.show();
        }
    }

    /**
     * Maps a device quality string to an index into resolutionLabels: "1440" to 0 (2K), "1080" to
     * 1, "360" to 2. An empty or null string selects 1080. Any other value leaves the current
     * index unchanged.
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

    private void setupDragCallback() {
        // Drag progress from the drawer drives the bottom menu layout while the drawer moves.
        drawerLayout.setOnDragCallback(progress -> updateBottomMenu(progress));
    }

    /**
     * Static accessors like this one let the anonymous listeners above read and write fragment
     * state through an explicit fragment reference.
     */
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
}
