package app.obvera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import androidx.fragment.app.FragmentActivity;

import com.DalleNex.IOTC.MyCamera;
import com.app.hubert.guide.model.HighLight;
import com.blankj.utilcode.util.f_2;
import com.google.gson.Gson;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.babypro.R$dimen;
import com.bridarex.babypro.R$id;
import com.bridarex.babypro.R$layout;
import com.bridarex.babypro.R$string;
import com.bridarex.babypro.activity.BabyProSettingActivity;
import com.bridarex.baselib.base.BaseFragment2;
import com.bridarex.baselib.bean.SetPermissionBean;
import com.bridarex.baselib.util.ActivityUtil;
import com.bridarex.baselib.util.MonitorListener;
import com.bridarex.baselib.util.SimThumbnailUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.decoding.VideoMonitorDrag;
import com.bridarex.decoding.floatWindow.FloatWindowReceiver;
import com.bridarex.device.activity.BabyAlbumActivity;
import com.bridarex.device.util.BackgroundImageHelper;
import com.bridarex.device.widget.ControlMenuView;
import com.bridarex.device.widget.ControlView;
import com.bridarex.device.widget.VerticalDrawerControlLayout;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.camera.InterfaceCtrl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import camerastate.CameraStateSender;
import config.AppConfig;
import app.dialog2.AppUpdateDialog;
import app.dialog2.FenceSettingDialogFragment;
import app.dialog2.FirmwareUpdateDialog;
import event.CameraEvent2;
import event.DeviceEvent;
import jf.a_2;
import popup.ConfirmDialog;

/**
 * Live monitor screen for one camera. It owns the preview, talkback, phone audio, the control
 * drawer and the settings and album hand-offs. A non-zero permissionStatus marks a restricted
 * account, and most actions then check the separate permission fields.
 */
public class ObveRaFragment extends BaseFragment2 implements View.OnClickListener, AppUpdateDialog.UpdateListener,
        ConfirmDialog.ScreenStateListener, FenceSettingDialogFragment.FenceDialogListener,
        FirmwareUpdateDialog.UpdateResultCallback, MyCamera.StatusListener {
    public TextView nameView;
    public String wifiSignal;
    public String alarmMessage;
    public TextView fullTitleView;
    public String wifiSsid;
    public String alarmTitle;
    public String sdCardStatus;
    public boolean isAlarmShown;
    public TextView deviceStateDetailView;
    public String cameraModel;
    public String sleepTracking;
    public Activity activity;
    public TextView noPermissionView;
    public String volume;
    public CardView sleepCard;
    public CountDownTimer countDownTimer;
    public TextView temperatureText;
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
    public VideoMonitorDrag videoMonitor;
    public String fenceSet;
    public View permissionMask;
    public ImageView fullRecordButton;
    public String dangerSet;
    public String babyAge;
    public ImageView fullSnapshotButton;
    public String firmware;
    public ImageView fullBackButton;
    public String version;
    public ImageView localVoiceButton;
    public String rtsp;
    public ImageView fullSpeakButton;
    public String ip;
    public TimerTask timerTask;
    public String deviceInfo;
    public RelativeLayout fullRecordLayout;
    public String face;
    public ConstraintLayout fullBottomLayout;
    public String settingsJson;
    public TextView fullRecordTime;
    public String block;
    public RelativeLayout fullTitleLayout;
    public int dialogType;
    public ButtonM qualityButton;
    public LinearLayout contentLayout;
    public BasePopupView popupView;
    public ButtonM videoScaleButton;
    public boolean isSuspended;
    public String[] musicArray;
    public MyCamera camera;
    public View rootView;
    public ButtonM retryButton;
    public CardView albumCard;
    public ConstraintLayout clLoading;
    public boolean isFullScreen;
    public ImageView backButton;
    public ImageView floatWindowButton;
    public ConstraintLayout statusLayout;
    public boolean isH265Encode;
    public ImageView fullFloatWindowButton;
    public MonitorListener monitorListener;
    public boolean isTalking;
    public ImageView speakButton;
    public boolean isWaitingLoad;
    public ImageView recordButton;
    public int receiveCode;
    public String notifyTime;
    public ImageView snapshotButton;
    /**
     * 0 means full access. Any other value hides sharing, shows the permission mask and blocks
     * settings.
     */
    public int permissionStatus;
    public ControlView controlView;
    public ImageView fullscreenButton;
    public String danger;
    public String fence;
    public String ease;
    public int babyVoicePermission;
    public boolean isPreviewing;
    public String resolution;
    public String flipHorizontal;
    public Timer timer;
    public ConfirmDialog confirmDialog;
    public ImageView menuButton;
    public String frequencyControl;
    public VerticalDrawerControlLayout drawerLayout;
    public String flipVertical;
    public ControlMenuView controlMenu;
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
    public String temperature;
    public String breathingLed;
    public String humidity;
    public String macAddress;
    public TextView statusView;
    public String recordTime;
    public String aiBox;
    public ArrayList<String> musicList = new ArrayList<>();
    public String cameraName = "";
    public String temperatureUnit = "0";
    public boolean isFirstResume = true;
    public boolean isForeground = true;
    public String closeAi = "0";
    /**
     * Phone audio starts muted.
     */
    public boolean voiceMuted = true;
    /**
     * These stay 0 until parsePermissions runs, which only happens for restricted accounts.
     */
    public int musicPermission = 0;
    public int marvellousPermission = 0;
    public int speakPermission = 0;
    public int collectPermission = 0;
    public boolean isFirstLoad = true;
    /**
     * Readers that iterate this list must synchronize on it. Only single calls are locked by the
     * wrapper.
     */
    public final List<String> messageQueue = Collections.synchronizedList(new ArrayList<>());
    public final BackgroundImageHelper deviceStateHolder = new BackgroundImageHelper();
    public final a_2<we.j_2> pendingCallback;
    public final Handler handler;

    private void openSettings() {
        // Any non-zero permissionStatus blocks settings with a toast. A missing host makes this a
        // silent no-op.
        if (permissionStatus != 0) {
            FragmentActivity host = hostContext;
            if (host == null) {
                return;
            }
            ToastUtil.show(host, w0(R$string.account_authorization));
        } else if (camera != null) {
            setSleepCardEnabled(false);
            // The camera and the device info are posted on yf.c_2.c() before the settings screen
            // is started, alongside the Bundle extras.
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
            Intent intent = new Intent(V(), BabyProSettingActivity.class);
            intent.putExtras(bundle);
            // The settings screen is started before the preview is torn down. Once it is launched,
            // live video, talkback and phone audio on channel 0 are stopped, the camera is sent
            // "suspend" and isSuspended is set; this only happens when camera is non-null.
            q2(intent, 1);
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

    /**
     * Enabled, clickable and focusable change together, so a disabled card cannot be reached by
     * keyboard focus either.
     */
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

    private void readArguments() {
        BaseBundle bundle = T();
        // With no arguments, nothing is read, and all permission fields keep their defaults.
        if (bundle == null) {
            return;
        }
        // getInt returns 0 for a missing key, so a bundle without "permissionStatus" is treated as
        // the unrestricted case.
        permissionStatus = bundle.getInt("permissionStatus");
        babyVoicePermission = bundle.getInt("babyVoicePermission");
        settingsJson = bundle.getString("settings");
        babyAge = bundle.getString("babyAge");
        Context context = hostContext;
        boolean allowed = true;
        if (context != null) {
            TextView view = nameView;
            MyCamera camera = this.camera;
            // Without a camera, both titles fall back to the generic product name. Single line
            // plus selected lets a long name scroll as a marquee.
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
            // The drawer is denied only when the account is restricted and the camera's control
            // permission is anything but "0". Owner accounts (permissionStatus 0) are always
            // allowed.
            drawerLayout.setPermissionStatus(permissionStatus != 0 && !"0".equals(camera.getControlPermission()) ? false : allowed);
        }
        if (permissionStatus != 0) {
            shareTextView.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            permissionMask.setVisibility(View.VISIBLE);
            MyCamera sharedCamera = this.camera;
            // A view permission of exactly "0" shows the no-permission notice. Any other value, or
            // no camera, hides it.
            if (sharedCamera != null && "0".equals(sharedCamera.getViewPermission())) {
                noPermissionView.setVisibility(View.VISIBLE);
            } else {
                noPermissionView.setVisibility(View.GONE);
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) permissionMask.getLayoutParams();
            // The mask is narrowed to dp_45 for restricted accounts. Its layout params must be
            // RelativeLayout params, or the cast throws.
            layoutParams.width = q0().getDimensionPixelSize(R$dimen.dp_45);
            permissionMask.setLayoutParams(layoutParams);
            MyCamera controlCamera = this.camera;
            // The control view is hidden under the same rule as the drawer above: a control
            // permission other than "0".
            if (controlCamera != null && !"0".equals(controlCamera.getControlPermission())) {
                controlView.setVisibility(View.GONE);
            }
            // Fine-grained permissions are parsed only for restricted accounts. Owners keep the
            // field defaults of 0.
            parsePermissions(settingsJson);
        } else {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one. The 500 ms delay postpones the status icons for owner accounts.
            new Handler().postDelayed(() -> showStatusIcons(), 500L);
        }
    }

    public static String getBabyAge(ObveRaFragment fragment) {
        return fragment.babyAge;
    }

    public static void setPopupView(ObveRaFragment fragment, BasePopupView view) {
        fragment.popupView = view;
    }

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
        // Talk, record, snapshot and fullscreen start inert before any video is ready.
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
                // The ready signal is forwarded to the handler as message 661 rather than handled
                // inside the monitor callback.
                ObveRaFragment.getHandler(ObveRaFragment.this).sendEmptyMessage(661);
            }
        });
        // Opens the album once per click; shared accounts without album permission get a toast.
        albumCard.setOnClickListener(new f_2.c_2(10) {
            @Override
            public void a(View view, int count) {
                if (ObveRaFragment.getRetryCount(ObveRaFragment.this) == 1) {
                    ObveRaFragment fragment = ObveRaFragment.this;
                    ToastUtil.show(fragment.hostContext, fragment.q0().getString(R$string.share_accout_no_permission));
                    return;
                }
                if (1 == count) {
                    // Before the album opens, the fragment is marked as not in the foreground, and
                    // the speaker is turned off. Mute is only touched when the drawer exists.
                    ObveRaFragment.setForeground(ObveRaFragment.this, false);
                    if (ObveRaFragment.getDrawerLayout(ObveRaFragment.this) != null) {
                        ObveRaFragment.setMuteState(ObveRaFragment.this, false);
                    }
                    ObveRaFragment.setSpeakerState(ObveRaFragment.this, false);
                    Bundle bundle = new Bundle();
                    if (ObveRaFragment.getCamera(ObveRaFragment.this) != null) {
                        bundle.putString("deviceId", ObveRaFragment.getCamera(ObveRaFragment.this).getDeviceId());
                    }
                    // The album receives the value from getCameraMode under the "permissionStatus"
                    // key, and getRecordSeconds under "collect".
                    bundle.putInt("permissionStatus", ObveRaFragment.getCameraMode(ObveRaFragment.this));
                    bundle.putInt("collect", ObveRaFragment.getRecordSeconds(ObveRaFragment.this));
                    bundle.putString("flag", "babyPro");
                    bundle.putInt("deviceType", 5);
                    ActivityUtil.startActivity(ObveRaFragment.this.hostContext, BabyAlbumActivity.class, bundle);
                }
            }

            @Override
            public void b(View view) {}
        });
        controlsLayout.setOnClickListener(new f_2.c_2(10) {
            @Override
            public void a(View view, int count) {
                // Only mode 0 reacts, and only with an attached host.
                if (ObveRaFragment.getCameraMode(ObveRaFragment.this) != 0) {
                    return;
                }
                ObveRaFragment fragment = ObveRaFragment.this;
                if (fragment.hostContext == null) {
                    return;
                }
                if (1 == count) {
                    // Controls are hidden only with a live session, channel 0 connected and a
                    // non-empty binding code. Otherwise a "connect the camera" toast is shown;
                    // when paused, a sleeping toast is shown instead.
                    if (ObveRaFragment.getCamera(fragment) != null
                            && ObveRaFragment.getCamera(ObveRaFragment.this).TK_isSessionConnected()
                            && ObveRaFragment.getCamera(ObveRaFragment.this).TK_isChannelConnected(0)
                            && !TextUtils.isEmpty(ObveRaFragment.getBindingCode(ObveRaFragment.this))) {
                        if (!ObveRaFragment.isPaused(ObveRaFragment.this)) {
                            ObveRaFragment.callHideControls(ObveRaFragment.this);
                        } else {
                            ObveRaFragment current = ObveRaFragment.this;
                            ToastUtil.showToast(current.hostContext, current.w0(R$string.baby_sleeping));
                        }
                    } else {
                        ObveRaFragment current = ObveRaFragment.this;
                        ToastUtil.showToast(current.hostContext, current.w0(R$string.camera_connet));
                    }
                }
            }

            @Override
            public void b(View view) {}
        });
        setupDrawerCallback();
        bindMusicPlayerCallbacks();
        bindControlListeners();
    }

    /**
     * This does nothing without a camera or an attached host.
     */
    private void loadDeviceThumbnail() {
        MyCamera camera = this.camera;
        if (camera != null) {
            FragmentActivity host = hostContext;
            if (host == null) {
                return;
            }
            String path = camera.getSnapshotPath(host, camera.getDeviceUid(), this.camera.getDeviceId());
            // The snapshot path is keyed by host, device UID and device ID. loadThumbnail receives
            // that path together with the validity result.
            SimThumbnailUtils.checkThumbnail(path, valid -> loadThumbnail(path, valid));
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
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bridarex.cn.aiothd.action.FLOATWINDOW");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_EXPORTED exists from API 33, so older versions use the two-argument form.
            // The receiver is registered on the activity and must be unregistered through the same
            // context.
            activity.registerReceiver(FloatWindowReceiver.getInstance(), filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(FloatWindowReceiver.getInstance(), filter);
        }
    }

    /**
     * Nothing changes, the icon included, when there is no camera. The camera is always told the
     * opposite of muted on channel 0.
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

    @SuppressLint("CutPasteId")
    private void initFullscreenViews() {
        // rootView must already be inflated. findViewById returns null for an absent id, and the
        // first later use of that view would then throw.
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

    private void parsePermissions(String json) {
        boolean empty = TextUtils.isEmpty(json);
        int disabled = 0;
        if (!empty) {
            // Gson throws JsonSyntaxException on malformed JSON. A null result, such as the
            // literal "null", leaves the previous permission values untouched.
            SetPermissionBean bean = new Gson().fromJson(json, SetPermissionBean.class);
            if (bean != null) {
                // Each flag is normalised to 0 or 1, so any non-zero value, for example 2, becomes
                // 1.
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

    private void showGuide() {
        // When J0() is true, no guide is built.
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
        // No guide is shown for a finishing activity. Simple-guide mode drops the menu and sleep
        // pages, while the music and album pages are always added.
        if (!activity.isFinishing()) {
            c4.a_2 builder = b4.a_2.b(this);
            builder.d("BabyProDeviceGuide");
            builder.b(false);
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
        // The menu icon follows the drawer's drag progress.
        drawerLayout.setOnDragCallback(progress -> updateMenuIcon(progress));
    }

    private void applyResolution(String str) {
        if (!TextUtils.isEmpty(str)) {
            // "360" maps to 2, "1080" to 1 and "1440" to 0. An empty or null value also gives 1.
            // Any other string leaves the current resolution unchanged.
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
}
