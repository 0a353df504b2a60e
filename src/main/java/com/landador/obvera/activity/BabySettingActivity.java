/*
 * Shows and changes the settings of one baby camera. Values come from the launching intent, from
 * sticky EventBus events (the camera object, JSON device reports, connection codes) and from child
 * screens through onActivityResult. They are cached in string fields that drive the switches,
 * status texts and the bundles handed to child screens. Changes go to the camera as text commands
 * on channel 0, each through sendIoCtrlCommand. Server calls handle unbinding as chained requests,
 * a reset event after SD card formatting, and a firmware version check that a polling thread
 * compares with the device's version.
 */
package com.landador.obvera.activity;

import com.alibaba.android.arouter.launcher.ARouter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.app.hubert.guide.model.HighLight;
import com.google.gson.Gson;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.AfterBindBean;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.bean.FirmwareVersionBean;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.SimThumbnailUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.TrafficSpeedMonitor;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.dialog.DecodeSwitchDialog;
import com.bridarex.device_share.manager.DeviceShareLauncher;
import com.landador.obvera.R;
import com.landador.obvera.bean.BabyTutkInfoBean;

import app.config.AppConstants;
import app.config.ServerConfig;

import kotlin.Unit;

import app.dialog2.UnbindDialog;

import app.reminder.CountHolder;
import app.reminder.EnabledSetting;
import app.reminder.KeyValueNode;
import app.reminder.KeyValueRecord;
import app.reminder.LabelHolder;
import app.reminder.ReadyFlag;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import listener.DialogActionListener;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;

import com.bridarex.baselib.util.DeviceRequestParams;
import app.chair.RequestParams;

import org.greenrobot.eventbus.Subscribe;

/**
 * Routed at /baby/BabySettingActivity. It is its own click listener for every settings row and
 * switch, and for the title bar's left button, which acts like back.
 */
@Route(path = "/baby/BabySettingActivity")
public class BabySettingActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener, android.view.View.OnClickListener {

    // Repeats the SD card format command on the device
    public ActivityHandler resetHandler;

    /**
     * Drives the repeated SD card format. It keeps the activity only through a WeakReference, so a
     * delayed message that fires after the activity has been collected does nothing.
     */
    public static class ActivityHandler extends Handler {
        public final WeakReference<BabySettingActivity> activityRef;

        public ActivityHandler(BabySettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BabySettingActivity activity = activityRef.get();
            if (activity == null) return;

            // Each message sends one FORMAT_SDCARD and schedules the next one with the count
            // lowered by one. Starting from 3: arg1 3 sends and schedules 2, arg1 2 sends and
            // schedules 1, arg1 1 sends and passes 0, which stops the chain, so the command goes
            // out three times.
            if (msg.what == 0) {
                int count = msg.arg1;
                count--;
                activity.sendIoCtrlCommand("FORMAT_SDCARD");
                activity.sendFormatSdCardMessage(count, false);
            }
        }
    }

    // UI components
    public ScrollView scrollView;
    public RelativeLayout cameraInfoLayout;
    public RelativeLayout cameraNameLayout;
    public RelativeLayout cameraSettingLayout;
    public RelativeLayout workScheduleLayout;
    public RelativeLayout networkTimingLayout;
    public RelativeLayout firmwareUpdateLayout;
    public RelativeLayout resetWifiLayout;
    public RelativeLayout cameraShareLayout;
    public RelativeLayout instructionsLayout;
    public TextView cameraUnbind;
    public LinearLayout setContentLayout;
    public RelativeLayout sleepCheckLayout;
    public RelativeLayout messageNotifyLayout;
    public RelativeLayout babyInfoLayout;
    public TitleLayout titleLayout;
    public TextView tvCameraName;
    public TextView updateFirmwareTips;
    public RelativeLayout rlVideoformatSetting;
    public RelativeLayout rlFormatSdCard;
    public TextView tvDangerousLocal;
    public TextView tvCry;
    public TextView tvFence;
    public RelativeLayout rlDangerousLocal;
    public RelativeLayout rlFence;
    public RelativeLayout rlCry;
    public TextView tvSdcardStatus;
    public TextView tvVideoFormat;
    public TextView tvSleepCheckNew;
    public RelativeLayout rlResetCamera;
    public TextView tvBabyNick;
    public TextView tvBasicSettings;
    public TextView tvIntelligent;
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    public SwitchCompat switchFaceBaby;
    public LinearLayout aiLayout;
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    public SwitchCompat switchSleep;
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    public SwitchCompat switchAi;
    public RadioGroup temperatureGroup;
    public RadioGroup recordDurationGroup;
    public RelativeLayout playbackLayout;
    public TextView tvSmile;
    public RelativeLayout rlSmile;

    // Data fields
    public MyCamera camera;
    /**
     * Key handed to EncryptUtils for every command. It is set from camera.getIpAddress() when the
     * camera event arrives and is null until then.
     */
    public String cameraKey;
    /**
     * Device identifier used in server requests and in child-screen bundles. It is taken from
     * camera.getDeviceNickname() and replaced by results from several child screens;
     * unbindSubAccount sends nothing while it is empty.
     */
    public String deviceId = "";
    public String deviceName = "";
    /**
     * True when the camera encodes H265. It starts from the intent, follows SET_ENCODE_H265 in
     * device reports, and is returned to the caller on back.
     */
    public boolean h265Encode;
    public String snapshot;
    public String nightSnap;
    public String macAddress;
    public String block;
    public String lumi;
    public String contrast;
    public String saturation;
    public String audio;
    public String fvValue;
    public String fh;
    public String fc;
    public String danger;
    public String fence;
    public String res;
    public String temperature;
    public String humidity;
    public String startTime;
    public String endTime;
    public String fenceDisplay;
    public String dangerDisplay;
    public String ease;
    public String cryAppease;
    public String cryDetectSense;
    public String breathingLed;
    public String musicAppeasing;
    public String fenceActivity;
    public String dangerActivity;
    public String volume;
    public String ipAddr;
    public String rtspAddr;
    public String cameraModel;
    public String wifiSignal;
    public String wifiSsid;
    public String sleepTracking;
    public String sleepTrackSense;
    public String appeaseNotify;
    public String fenceNotify;
    public String aibox;
    public String sleepNotify;
    public String disableNotify;
    public String snapshotState = "";
    /**
     * Holds "open" or "close" for the last command sent by the face switch handler, and "" after
     * the sleep switch handler. receiveTutkConnectMessage reads it to undo the face switch.
     */
    public String blockState = "";
    /**
     * "1" means no SD card: the format row is disabled and playback is refused. Device reports can
     * also give "2" for a card error, which keeps formatting enabled.
     */
    public String sdState;
    public String ver;
    /**
     * "1" shows the firmware update tip. Any other value leads to a server version check instead.
     */
    public String firmwareFlag;
    public String beta;
    public String cryDetectTime;
    public String fenceDetectTime;
    public String notifyTime;
    public String fenceDetectSense;
    /**
     * Last parsed device report. It is null until the first LabelHolder arrives, and the firmware
     * polling thread waits for exactly that.
     */
    public BabyTutkInfoBean babyInfo;
    public ArrayList<String> musicList;
    public String recordTime;
    public String temperatureUnit;
    public int versionType;
    public ActivityResultLauncher<Intent> activityLauncher;
    /**
     * Latest connection code from CountHolder events (1 and 2 lead to CHECK_ONLINE). Several
     * child-screen results also overwrite it; it is passed on to child screens and back to the
     * caller.
     */
    public int receiveCode;
    /**
     * 0 takes the owner path in unbindGalraRa, and any other value takes the shared-device path.
     * It is also passed to the playback screen.
     */
    public int permissionStatus;
    public int babyVoicePermission;
    public String logo;
    /**
     * Scene returned by the rename screen. When non-empty it is offered on the next rename ahead
     * of the camera's access code.
     */
    public String intentDeviceScene;
    public UnbindDialog unbindHelper;
    public DecodeSwitchDialog encodeDialog;
    /**
     * Set once a codec is picked in the video format dialog, and returned to the caller as
     * isSetH265.
     */
    public boolean h265Changed;

    // Firmware version info
    public String deviceVersion;
    /**
     * Firmware number cut out of the server's file name by checkNewVersion. It stays "" when that
     * name has no ".zip", and then no comparison is made.
     */
    public String newVersion = "";
    /**
     * Set only after a CHECK_UPDATE command has been sent. Until then, every device report with a
     * non-"1" FIRMWARE and a non-empty VER starts another checkNewVersion.
     */
    public boolean isCheckNewVersion = false;

    /**
     * Turns clickability, focus and enabled state of the rows that open child screens on or off
     * together. onClick turns them off before navigating, so a second tap cannot start another
     * screen; onResume turns them back on. The firmware row turns them back on at once when there
     * is no network. The format, reset, unbind and switch controls are not touched.
     */
    private void setControlsEnabled(boolean z) {
        if (z) {
            playbackLayout.setClickable(true);
            playbackLayout.setFocusable(true);
            playbackLayout.setEnabled(true);
            cameraInfoLayout.setClickable(true);
            cameraInfoLayout.setFocusable(true);
            cameraInfoLayout.setEnabled(true);
            rlCry.setClickable(true);
            rlCry.setFocusable(true);
            rlCry.setEnabled(true);
            rlDangerousLocal.setClickable(true);
            rlDangerousLocal.setFocusable(true);
            rlDangerousLocal.setEnabled(true);
            rlFence.setClickable(true);
            rlFence.setFocusable(true);
            rlFence.setEnabled(true);
            instructionsLayout.setClickable(true);
            instructionsLayout.setFocusable(true);
            instructionsLayout.setEnabled(true);
            cameraShareLayout.setClickable(true);
            cameraShareLayout.setFocusable(true);
            cameraShareLayout.setEnabled(true);
            firmwareUpdateLayout.setClickable(true);
            firmwareUpdateLayout.setFocusable(true);
            firmwareUpdateLayout.setEnabled(true);
            cameraSettingLayout.setClickable(true);
            cameraSettingLayout.setFocusable(true);
            cameraSettingLayout.setEnabled(true);
            cameraNameLayout.setClickable(true);
            cameraNameLayout.setFocusable(true);
            cameraNameLayout.setEnabled(true);
            sleepCheckLayout.setClickable(true);
            sleepCheckLayout.setFocusable(true);
            sleepCheckLayout.setEnabled(true);
            babyInfoLayout.setClickable(true);
            babyInfoLayout.setFocusable(true);
            babyInfoLayout.setEnabled(true);
        } else {
            playbackLayout.setClickable(false);
            playbackLayout.setFocusable(false);
            playbackLayout.setEnabled(false);
            cameraInfoLayout.setClickable(false);
            cameraInfoLayout.setFocusable(false);
            cameraInfoLayout.setEnabled(false);
            rlCry.setClickable(false);
            rlCry.setFocusable(false);
            rlCry.setEnabled(false);
            rlDangerousLocal.setClickable(false);
            rlDangerousLocal.setFocusable(false);
            rlDangerousLocal.setEnabled(false);
            rlFence.setClickable(false);
            rlFence.setFocusable(false);
            rlFence.setEnabled(false);
            instructionsLayout.setClickable(false);
            instructionsLayout.setFocusable(false);
            instructionsLayout.setEnabled(false);
            cameraShareLayout.setClickable(false);
            cameraShareLayout.setFocusable(false);
            cameraShareLayout.setEnabled(false);
            firmwareUpdateLayout.setClickable(false);
            firmwareUpdateLayout.setFocusable(false);
            firmwareUpdateLayout.setEnabled(false);
            cameraSettingLayout.setClickable(false);
            cameraSettingLayout.setFocusable(false);
            cameraSettingLayout.setEnabled(false);
            cameraNameLayout.setClickable(false);
            cameraNameLayout.setFocusable(false);
            cameraNameLayout.setEnabled(false);
            sleepCheckLayout.setClickable(false);
            sleepCheckLayout.setFocusable(false);
            sleepCheckLayout.setEnabled(false);
            babyInfoLayout.setClickable(false);
            babyInfoLayout.setFocusable(false);
            babyInfoLayout.setEnabled(false);
        }
    }

    /**
     * Looks up every view from baby_activity_setting, so it must run after setContentView and
     * before anything that touches a view, including sticky event handlers. The grey backgrounds
     * are applied only when the base class's mActivity is set.
     */
    private void bindViews() {
        aiLayout = findViewById(R.id.ll_ai);
        titleLayout = findViewById(R.id.tl_setting);
        tvCameraName = findViewById(R.id.tv_camera_name);
        updateFirmwareTips = findViewById(R.id.update_firmware_tips);
        tvSmile = findViewById(R.id.tv_smile);
        rlSmile = findViewById(R.id.rl_smile);
        switchAi = findViewById(R.id.switch_button_ai);
        rlDangerousLocal = findViewById(R.id.rl_dangerous_local);
        tvDangerousLocal = findViewById(R.id.tv_dangerous_local);
        rlFence = findViewById(R.id.rl_fence);
        tvFence = findViewById(R.id.tv_fence);
        rlCry = findViewById(R.id.rl_cry);
        tvCry = findViewById(R.id.tv_cry);
        switchFaceBaby = findViewById(R.id.switch_button_face_baby);
        switchSleep = findViewById(R.id.switch_button_sleep);
        temperatureGroup = findViewById(R.id.rg_unit);
        recordDurationGroup = findViewById(R.id.recordDurationRg);
        tvVideoFormat = findViewById(R.id.tv_video_format);
        rlFormatSdCard = findViewById(R.id.rl_format_sd_card);
        tvSdcardStatus = findViewById(R.id.tv_sdcard_status);
        rlVideoformatSetting = findViewById(R.id.rl_videoformat_setting);
        rlResetCamera = findViewById(R.id.rl_reset_camera);
        playbackLayout = findViewById(R.id.rl_playback);
        cameraInfoLayout = findViewById(R.id.rl_camera_info);
        cameraNameLayout = findViewById(R.id.rl_camera_name);
        cameraSettingLayout = findViewById(R.id.rl_camera_setting);
        workScheduleLayout = findViewById(R.id.rl_camera_work_schedule);
        networkTimingLayout = findViewById(R.id.rl_network_timing);
        firmwareUpdateLayout = findViewById(R.id.rl_firmware_update);
        resetWifiLayout = findViewById(R.id.rl_reset_wifi);
        cameraShareLayout = findViewById(R.id.rl_camera_share);
        instructionsLayout = findViewById(R.id.rl_instructions);
        cameraUnbind = findViewById(R.id.camera_unbind);
        setContentLayout = findViewById(R.id.ll_set_content);
        sleepCheckLayout = findViewById(R.id.rl_sleep_check_new);
        messageNotifyLayout = findViewById(R.id.rl_message_notify);
        tvSleepCheckNew = findViewById(R.id.tv_sleep_check_new);
        babyInfoLayout = findViewById(R.id.rl_camera_baby_info);
        tvBabyNick = findViewById(R.id.tv_baby_nick);
        tvBasicSettings = findViewById(R.id.tv_basic_settings);
        tvIntelligent = findViewById(R.id.tv_intelligent);
        scrollView = findViewById(R.id.scrollView);
        if (mActivity != null) {
            scrollView.setBackgroundColor(mActivity.getResources().getColor(R.color.color_F7));
            tvBasicSettings.setBackgroundColor(mActivity.getResources().getColor(R.color.color_F7));
            tvIntelligent.setBackgroundColor(mActivity.getResources().getColor(R.color.color_F7));
        }
    }

    /**
     * Reads the values the caller passed. With no intent or no extras it asks ActivityNavigator to
     * finish the screen and returns, leaving the fields at their defaults, and onCreate still goes
     * on to set up listeners. Bundle.getString with a default gives "" for a missing key, so ver
     * is not null below.
     */
    private void loadIntentData() {
        Intent intent = getIntent();
        if (intent == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }

        deviceName = extras.getString("deviceName", "");
        versionType = extras.getInt("version_type", 2);
        musicList = extras.getStringArrayList("musicList");
        recordTime = extras.getString("record_time", "");
        temperatureUnit = extras.getString("temperature_unit", "");
        receiveCode = extras.getInt("RECEIVE_CODE", 0);
        permissionStatus = extras.getInt("permissionStatus", 0);
        firmwareFlag = extras.getString("baby_FIRMWARE", "");
        ver = extras.getString("baby_VER", "");
        h265Encode = extras.getBoolean("isH265Encode");
        sdState = extras.getString("SD_STATUS", "");
        babyVoicePermission = extras.getInt("babyVoicePermission");
        // When the intent says an update exists, only the tip is shown. Otherwise deviceVersion is
        // ver up to the first "/" (for example "198/a" gives "198"), and the server is asked for
        // the newest version.
        if ("1".equals(firmwareFlag)) {
            updateFirmwareTips.setVisibility(View.VISIBLE);
        } else {
            if (ver.contains("/")) {
                deviceVersion = ver.substring(0, ver.indexOf("/"));
            } else {
                deviceVersion = ver;
            }
            updateFirmwareTips.setVisibility(View.GONE);
            // checkNewVersion does nothing unless the sticky camera event has already set camera.
            checkNewVersion();
        }
        tvVideoFormat.setText(h265Encode ? "H265" : "H264");

        // An empty state leaves the status text as laid out. "1" shows the no-card text and
        // disables formatting.
        if (!TextUtils.isEmpty(sdState)) {
            if ("1".equals(sdState)) {
                tvSdcardStatus.setText(getString(R.string.setting_no_sd_card));
                rlFormatSdCard.setEnabled(false);
            } else {
                tvSdcardStatus.setText("正常");
                rlFormatSdCard.setEnabled(true);
            }
        }

        // The nickname row shows the camera's serial when there is one, or a fixed fallback text
        // otherwise.
        if (camera != null && !TextUtils.isEmpty(camera.getDeviceSerial())) {
            tvBabyNick.setText(camera.getDeviceSerial());
        } else {
            tvBabyNick.setText("海马宝宝");
        }
    }

    /**
     * Preselects the record duration (15, 30 or 60 seconds) and the temperature unit ("0" Celsius,
     * "1" Fahrenheit) from the cached values, then attaches listeners that send the matching
     * command. The preselection happens before the listeners are attached, so it sends nothing to
     * the camera.
     */
    private void setupListeners() {
        titleLayout.setOnLeftViewClickListener(this);

        if ("15".equals(recordTime)) {
            recordDurationGroup.check(R.id.duration15s);
        } else if ("30".equals(recordTime)) {
            recordDurationGroup.check(R.id.duration30s);
        } else if ("60".equals(recordTime)) {
            recordDurationGroup.check(R.id.duration60s);
        }
        recordDurationGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // If the camera is missing or its session or channel 0 is down, the button matching
            // the last known recordTime is checked again and no command goes out. recordTime
            // itself is not changed here; it follows RECORDTIME in device reports.
            if (camera == null || !camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0)) {
                if ("15".equals(recordTime)) {
                    recordDurationGroup.check(R.id.duration15s);
                } else if ("30".equals(recordTime)) {
                    recordDurationGroup.check(R.id.duration30s);
                } else if ("60".equals(recordTime)) {
                    recordDurationGroup.check(R.id.duration60s);
                }
                ToastUtil.showBottom2(BabySettingActivity.this, getResources().getString(R.string.device_not_online_tips));
                return;
            }
            if (checkedId == R.id.duration15s) {
                sendIoCtrlCommand("SET_RECORD_TIMES,15");
            } else if (checkedId == R.id.duration30s) {
                sendIoCtrlCommand("SET_RECORD_TIMES,30");
            } else if (checkedId == R.id.duration60s) {
                sendIoCtrlCommand("SET_RECORD_TIMES,60");
            }
        });

        if ("0".equals(temperatureUnit)) {
            temperatureGroup.check(R.id.rbtn_c);
        } else if ("1".equals(temperatureUnit)) {
            temperatureGroup.check(R.id.rbtn_f);
        }
        // Same pattern as the duration group: while offline, the button for the cached
        // temperatureUnit is checked again, and the command is sent only when connected.
        temperatureGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (camera == null || !camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0)) {
                if ("0".equals(temperatureUnit)) {
                    temperatureGroup.check(R.id.rbtn_c);
                } else if ("1".equals(temperatureUnit)) {
                    temperatureGroup.check(R.id.rbtn_f);
                }
                ToastUtil.showBottom2(BabySettingActivity.this, getResources().getString(R.string.device_not_online_tips));
                return;
            }
            if (checkedId == R.id.rbtn_c) {
                sendIoCtrlCommand("SET_TEMPERATURE_UNIT,0");
            } else if (checkedId == R.id.rbtn_f) {
                sendIoCtrlCommand("SET_TEMPERATURE_UNIT,1");
            }
        });
    }

    /**
     * Hides the video format row, whose listener is still attached, and shows the device name or
     * "" when there is none. It then routes every row and switch to onClick, which tells them
     * apart by view id.
     */
    private void setClickListeners() {
        rlVideoformatSetting.setVisibility(View.GONE);
        tvCameraName.setText(!TextUtils.isEmpty(deviceName) ? deviceName : "");
        tvCameraName.setSelected(true);
        cameraNameLayout.setOnClickListener(this);
        cameraSettingLayout.setOnClickListener(this);
        workScheduleLayout.setOnClickListener(this);
        networkTimingLayout.setOnClickListener(this);
        firmwareUpdateLayout.setOnClickListener(this);
        rlFormatSdCard.setOnClickListener(this);
        resetWifiLayout.setOnClickListener(this);
        cameraShareLayout.setOnClickListener(this);
        instructionsLayout.setOnClickListener(this);
        cameraUnbind.setOnClickListener(this);
        rlSmile.setOnClickListener(this);
        rlFence.setOnClickListener(this);
        rlResetCamera.setOnClickListener(this);
        rlDangerousLocal.setOnClickListener(this);
        rlCry.setOnClickListener(this);
        cameraInfoLayout.setOnClickListener(this);
        rlVideoformatSetting.setOnClickListener(this);
        switchSleep.setOnClickListener(this);
        switchAi.setOnClickListener(this);
        switchFaceBaby.setOnClickListener(this);
        playbackLayout.setOnClickListener(this);
        sleepCheckLayout.setOnClickListener(this);
        messageNotifyLayout.setOnClickListener(this);
        babyInfoLayout.setOnClickListener(this);
    }

    /**
     * Every command to the camera goes through here. The text is passed to
     * EncryptUtils.encryptIfEnabled with cameraKey, and the bytes of the returned string are sent
     * to channel 0 with IO control type 0x320. When camera is null nothing is sent and nothing is
     * reported; callers check the connection themselves where it matters.
     */
    private void sendIoCtrlCommand(String cmd) {
        if (camera != null) {
            String str = EncryptUtils.INSTANCE.encryptIfEnabled(cmd, cameraKey, true);
            camera.TK_sendIOCtrlToChannel(0, 0x320, str.getBytes());
        }
    }

    /**
     * Sets the switches from the cached fields after a device report. The face and sleep switches
     * change only for "1" or "0", so other values keep their current state. The AI switch is
     * inverted: "1" turns it off, and "0" or any other value turns it on. setChecked does not fire
     * the OnClickListener, so no command is sent from here.
     */
    private void updateSettingsFromInfo() {
        if (babyInfo == null) return;

        if (babyInfo.getSNAPSHOT() != null && tvSmile != null) {
            String snapshotText = "1".equals(this.babyInfo.getSNAPSHOT())
                    ? getResources().getString(R.string.baby_have_setting)
                    : getResources().getString(R.string.baby_not_setting);
            tvSmile.setText(TextUtils.isEmpty(snapshotText) ? "" : snapshotText);
        }
        if (babyInfo.getBLOCK() != null && switchFaceBaby != null) {
            if ("1".equals(block)) {
                switchFaceBaby.setChecked(true);
            } else if ("0".equals(block)) {
                switchFaceBaby.setChecked(false);
            }
        }
        if (babyInfo.getSLEEP_TRACKING() != null && switchSleep != null) {
            if ("1".equals(sleepTracking)) {
                switchSleep.setChecked(true);
            } else if ("0".equals(sleepTracking)) {
                switchSleep.setChecked(false);
            }
        }

        if (babyInfo.getAIBOX() != null && switchAi != null) {
            if ("0".equals(aibox)) {
                switchAi.setChecked(true);
            } else if ("1".equals(aibox)) {
                switchAi.setChecked(false);
            } else {
                switchAi.setChecked(true);
            }
        }
    }

    /**
     * Each of the four rows shows the "have setting" text only when its field is exactly "1". Null
     * or any other value shows "not setting". The cry row reads ease, and the dangerous area row
     * reads dangerActivity rather than danger.
     */
    private void updateSettingStatusText() {
        String fenceText = "1".equals(fence)
                ? getResources().getString(R.string.baby_have_setting)
                : getResources().getString(R.string.baby_not_setting);
        if (tvFence != null) tvFence.setText(TextUtils.isEmpty(fenceText) ? "" : fenceText);

        String sleepText = "1".equals(sleepTracking)
                ? getResources().getString(R.string.baby_have_setting)
                : getResources().getString(R.string.baby_not_setting);
        if (tvSleepCheckNew != null) tvSleepCheckNew.setText(TextUtils.isEmpty(sleepText) ? "" : sleepText);

        String dangerText = "1".equals(dangerActivity)
                ? getResources().getString(R.string.baby_have_setting)
                : getResources().getString(R.string.baby_not_setting);
        if (tvDangerousLocal != null) tvDangerousLocal.setText(TextUtils.isEmpty(dangerText) ? "" : dangerText);

        String cryText = "1".equals(ease)
                ? getResources().getString(R.string.baby_have_setting)
                : getResources().getString(R.string.baby_not_setting);
        if (tvCry != null) tvCry.setText(TextUtils.isEmpty(cryText) ? "" : cryText);
    }

    /**
     * A non-zero permissionStatus means a shared device, so only the share is removed and local
     * files are handled at once. The owner (0) unbinds first and handles local files in
     * afterUnbindDevice. Status 500713 goes to Router.jumpToLogin, 1 is success, and any other
     * code is shown to the user.
     */
    public final void unbindGalraRa() {
        String dataInterface;
        String data;
        if (permissionStatus != 0) {
            dataInterface = ServerConfig.getServerPath("bind/bind/delShareDevice", 0);
            data = RequestParams.userParams(deviceId, SpUtils.getString(BabySettingActivity.this, "USERUID"));
        } else {
            dataInterface = ServerConfig.getServerPath("bind/bind/unBabyBindDevice", 0);
            data = RequestParams.deviceTypeParams(deviceId, SpUtils.getString(BabySettingActivity.this, "USERUID"), 3);
        }
        // The parameter string built above is turned into a form map before posting.
        Map<String, String> dataMap = UrlParamUtil.toDataMap(data);
        OkHttp3Utils.getInstance().postAsync(dataInterface, dataMap, new JsonCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                dismissLoading();
                ToastUtil.showBottom2(BabySettingActivity.this, BabySettingActivity.this.getResources().getString(R.string.doorbell_unbind_fail));
            }

            @Override
            public void onSuccess(BaseBean baseBean) {
                dismissLoading();
                if (baseBean == null) {
                    ToastUtil.showCenter(BabySettingActivity.this, BabySettingActivity.this.getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                if (500713 == baseBean.getIs_success()) {
                    Router.jumpToLogin(BabySettingActivity.this, true, true);
                } else if (1 == baseBean.getIs_success()) {
                    if (permissionStatus == 0) {
                        afterUnbindDevice(deviceId);
                    } else {
                        // For a shared device, the thumbnails, photos and videos stored under
                        // USERUID and deviceId are deleted. EnabledSetting(false) is then posted
                        // and the main screen opened before this one closes.
                        com.blankj.utilcode.util.FileUtils.delete
                                (SimThumbnailUtils.getThumbnailDir(
                                        mActivity,
                                        3,
                                        deviceId
                                ));
                        com.blankj.utilcode.util.FileUtils.delete
                                (AppConstants.photoRootDir
                                        + File.separator
                                        + SpUtils.getString(BabySettingActivity.this, "USERUID")
                                        + File.separator
                                        + deviceId
                                );
                        com.blankj.utilcode.util.FileUtils.delete
                                (AppConstants.videoRootDir
                                        + File.separator
                                        + SpUtils.getString(BabySettingActivity.this, "USERUID")
                                        + File.separator
                                        + deviceId
                                );
                        EventBus.getDefault().post(new EnabledSetting(false));
                        ARouter.getInstance().build("/app/MainActivity").navigation();
                        ToastUtil.showBottom2(BabySettingActivity.this, getResources().getString(R.string.doorbell_unbind_successful));
                        finish();
                    }
                } else {
                    ToastUtil.showErrorCode(BabySettingActivity.this, baseBean.getIs_success());
                }
            }
        });
    }

    /**
     * The device is already unbound on the server, so a network error runs the same local cleanup
     * and closes the screen as is_succcess == 1 does. The toast is skipped if the activity is
     * already finishing.
     */
    public final void afterUnbindDevice(String deviceId) {
        // The after-unbind request carries only deviceId as a form field.
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        String str = ServerConfig.getServerPath("afterUnBind", 3);
        OkHttp3Utils.getInstance().postAsync(str, params, new JsonCallback<AfterBindBean>() {
            @Override
            public void onError(Call call, IOException e) {
                AfterBindBean unbound = new AfterBindBean();
                unbound.setIs_succcess(1);
                onSuccess(unbound);
            }

            @Override
            public void onSuccess(AfterBindBean afterBindBean) {
                // A null bean shows a toast and leaves the screen open. An is_succcess other than
                // 1 does nothing, so the user stays here with the loading already cleared by
                // unbindGalraRa.
                if (afterBindBean == null) {
                    ToastUtil.showCenter(BabySettingActivity.this, BabySettingActivity.this.getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                if (1 == afterBindBean.getIs_succcess()) {
                    // The same local cleanup as the shared path in unbindGalraRa: thumbnails, then
                    // photos and videos under USERUID and deviceId.
                    com.blankj.utilcode.util.FileUtils.delete
                            (SimThumbnailUtils.getThumbnailDir(
                                    mActivity,
                                    3,
                                    deviceId
                            ));
                    com.blankj.utilcode.util.FileUtils.delete
                            (AppConstants.photoRootDir
                                    + File.separator
                                    + SpUtils.getString(BabySettingActivity.this, "USERUID")
                                    + File.separator
                                    + deviceId
                            );
                    com.blankj.utilcode.util.FileUtils.delete
                            (AppConstants.videoRootDir
                                    + File.separator
                                    + SpUtils.getString(BabySettingActivity.this, "USERUID")
                                    + File.separator
                                    + deviceId
                            );

                    EventBus.getDefault().post(new EnabledSetting(false));
                    ARouter.getInstance().build("/app/MainActivity").navigation();
                    if (!isFinishing()) {
                        ToastUtil.showBottom2(BabySettingActivity.this, getResources().getString(R.string.doorbell_unbind_successful));
                    }
                    finish();
                }
            }
        });
    }

    /**
     * Sticky, so a camera posted by the opening screen is delivered during register in onCreate.
     * Only a KeyValueRecord keyed "camera" with a non-null value is taken. camera, cameraKey and
     * deviceId are set together, and a later event replaces all three.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueRecord holders) {
        if (holders.getKey().equals("camera")) {
            if (holders.getValue() != null) {
                camera = (MyCamera) holders.getValue();
                cameraKey = camera.getIpAddress();
                deviceId = camera.getDeviceNickname();
            }
        }
    }

    /**
     * Takes back values changed by child screens, chosen by the request code they were started
     * with: 11 device settings, 13 firmware update, 15 fence, 16 cry, 18 dangerous area, 21 camera
     * info, 22 baby info, 23 daily moment. A result without data or extras is ignored whatever its
     * code, and only RESULT_OK changes anything.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        switch (requestCode) {
            case 11:
                if (resultCode == RESULT_OK) {
                    deviceId = extras.getString("deviceId");
                    lumi = extras.getString("LUMI");
                    contrast = extras.getString("CONT");
                    saturation = extras.getString("SATU");
                    audio = extras.getString("AUDIO");
                    fvValue = extras.getString("FV");
                    fh = extras.getString("FH");
                    fc = extras.getString("FC");
                    receiveCode = extras.getInt("RECEIVE_CODE");
                    volume = extras.getString("baby_System_Volume");
                }
                break;
            case 12:
                if (resultCode == RESULT_OK) {
                    deviceId = extras.getString("deviceId");
                    startTime = extras.getString("UTIME_START");
                    endTime = extras.getString("UTIME_END");
                    receiveCode = extras.getInt("RECEIVE_CODE");
                }
                break;
            // An OK from the firmware update screen closes this screen too, without the result
            // bundle that onBackPressed would set.
            case 13:
                if (resultCode == RESULT_OK) {
                    ActivityNavigator.finishActivity(this);
                    return;
                }
                break;
            case 14:
                if (resultCode == RESULT_OK) {
                    deviceId = extras.getString("deviceId");
                }
                break;
            // Fence and dangerous-area results share res, fh, temperature and humidity, so
            // whichever returns last wins. The status texts are redrawn from the new values.
            case 15:
                if (resultCode == RESULT_OK) {
                    fence = extras.getString("baby_FENCE");
                    res = extras.getString("baby_RES");
                    fh = extras.getString("baby_FH");
                    temperature = extras.getString("baby_TEMPERATURE");
                    humidity = extras.getString("baby_HUMIDITY");
                    fenceDisplay = extras.getString("baby_dis_FENCE");
                    fenceActivity = extras.getString("baby_set_FENCE");
                    receiveCode = extras.getInt("RECEIVE_CODE");
                    updateSettingStatusText();
                }
                break;
            case 16:
                if (resultCode == RESULT_OK) {
                    ease = extras.getString("baby_EASE");
                    musicAppeasing = extras.getString("baby_MUSIC_APPEASING");
                    breathingLed = extras.getString("baby_BREATHING_LED");
                    cryAppease = extras.getString("baby_CRY_APPEASE");
                    cryDetectSense = extras.getString("baby_CRY_DETECT_SENSE");
                    receiveCode = extras.getInt("RECEIVE_CODE");
                    updateSettingStatusText();
                }
                break;
            case 17:
                if (resultCode == RESULT_OK) {
                    volume = extras.getString("VOLUME");
                    receiveCode = extras.getInt("RECEIVE_CODE");
                }
                break;
            case 18:
                if (resultCode == RESULT_OK) {
                    danger = extras.getString("baby_DANGER");
                    res = extras.getString("baby_RES");
                    fh = extras.getString("baby_FH");
                    temperature = extras.getString("baby_TEMPERATURE");
                    humidity = extras.getString("baby_HUMIDITY");
                    dangerDisplay = extras.getString("baby_dis_DANGER");
                    dangerActivity = extras.getString("baby_set_DANGER");
                    receiveCode = extras.getInt("RECEIVE_CODE");
                    updateSettingStatusText();
                }
                break;
            case 19:
                if (resultCode == RESULT_OK) {
                    receiveCode = extras.getInt("RECEIVE_CODE");
                }
                break;
            case 21:
                if (resultCode == RESULT_OK) {
                    // Each camera info value replaces the cached one only when it is non-empty, so
                    // the screen cannot blank a value this screen already knew.
                    if (!TextUtils.isEmpty(extras.getString("WIFI_SSID")))
                        wifiSsid = extras.getString("WIFI_SSID");
                    if (!TextUtils.isEmpty(extras.getString("WIFI_SIGNAL")))
                        wifiSignal = extras.getString("WIFI_SIGNAL");
                    if (!TextUtils.isEmpty(extras.getString("IP"))) ipAddr = extras.getString("IP");
                    if (!TextUtils.isEmpty(extras.getString("CAMERA_MODEL")))
                        cameraModel = extras.getString("CAMERA_MODEL");
                }
                break;
            case 22:
                if (resultCode == RESULT_OK) {
                    if (camera != null && !TextUtils.isEmpty(camera.getDeviceSerial())) {
                        tvBabyNick.setText(camera.getDeviceSerial());
                    }
                }
                // falls through: the snapshot status is refreshed as well
            case 23:
                if (resultCode == RESULT_OK) {
                    // The daily moment text changes only when a camera is held and baby_Face is
                    // non-empty. "1" shows the "have setting" text.
                    if (camera != null && !TextUtils.isEmpty(extras.getString("baby_Face"))) {
                        String s = "1".equals(extras.getString("baby_Face"))
                                ? getResources().getString(R.string.baby_have_setting)
                                : getResources().getString(R.string.baby_not_setting);
                        tvSmile.setText(TextUtils.isEmpty(s) ? "" : s);
                    }
                }
                break;
        }
    }

    /**
     * Hands the screen's state to the caller as RESULT_OK before closing. The name is read from
     * the title text, which the rename result updates, and isSetH265 tells whether the codec was
     * changed here. Both ActivityNavigator.finishActivity and the default back handling run.
     */
    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putString("baby_RES", res);
        bundle.putStringArrayList("musicList", musicList);
        bundle.putString("temperature_unit", temperatureUnit);
        bundle.putInt("RECEIVE_CODE", receiveCode);
        bundle.putString("deviceName", tvCameraName.getText().toString().trim());
        bundle.putString("record_time", recordTime);
        bundle.putBoolean("isH265Encode", h265Encode);
        bundle.putBoolean("isSetH265", h265Changed);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    /**
     * One handler for every row and switch. Rows that open another screen first disable the
     * navigation rows and post the camera as a sticky event so that screen can receive it; their
     * results come back to onActivityResult by request code. Actions aimed at the device first
     * check that the camera's session and channel 0 are connected.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The scene offered for renaming is intentDeviceScene if non-empty, else the camera's
        // access code, else the default scene string. The result comes back through
        // activityLauncher, not onActivityResult.
        if (id == R.id.rl_camera_name) {
            setControlsEnabled(false);
            String nowNickname = tvCameraName.getText().toString().trim();
            String defaultScene ;
            if(camera != null && !TextUtils.isEmpty(camera.getAccessCode())){
                defaultScene = camera.getAccessCode();
            }else {
                defaultScene = getString(R.string.scene_default);
            }
            Router.navigateToRenameDevice(this, 3, StringUtils.getString(R.string.baby_setting_name_settings), deviceId, nowNickname, !TextUtils.isEmpty(intentDeviceScene) ? intentDeviceScene : defaultScene, activityLauncher);
        } else if (id == R.id.rl_camera_setting) {
            setControlsEnabled(false);
            openDeviceSettings();
        } else if (id == R.id.rl_camera_work_schedule) {
            if (!TrafficSpeedMonitor.isNetworkConnected()) {
                ToastUtil.showBottom2(BabySettingActivity.this, getResources().getString(R.string.no_net));
            }
        } else if (id == R.id.rl_firmware_update) {
            // With no network the rows are turned back on at once, because no child screen will
            // open and onResume would not run.
            setControlsEnabled(false);
            if (!TrafficSpeedMonitor.isNetworkConnected()) {
                ToastUtil.showBottom2(BabySettingActivity.this, getResources().getString(R.string.no_net));
                setControlsEnabled(true);
            } else {
                openFirmwareUpdate();
            }
        } else if (id == R.id.rl_format_sd_card) {
            // Needs both the phone network and a connected camera before asking for confirmation
            // type 2. That type formats the card and then posts the reset event to the server.
            if (!TrafficSpeedMonitor.isNetworkConnected()) {
                ToastUtil.showBottom2(BabySettingActivity.this, getResources().getString(R.string.no_net));
            } else {
                if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                    showConfirmDialog(2, "", getResources().getString(R.string.format_sd_card_prompt));
                } else {
                    ToastUtil.showBottom2(BabySettingActivity.this, getResources().getString(R.string.device_not_online_tips));
                }
            }
        } else if (id == R.id.rl_reset_wifi) {
            if (!TrafficSpeedMonitor.isNetworkConnected()) {
                ToastUtil.showBottom2(BabySettingActivity.this, getResources().getString(R.string.no_net));
            } else {
                // Reset Wi-Fi is also confirmed first (type 4), and only when the camera is
                // connected.
                if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                    showConfirmDialog(4, "", getResources().getString(R.string.setting_reset_wifi_prompt));
                } else {
                    ToastUtil.showBottom2(BabySettingActivity.this, getResources().getString(R.string.device_not_online_tips));
                }
            }
        } else if (id == R.id.rl_camera_share) {
            setControlsEnabled(false);
            DeviceShareLauncher.INSTANCE.openManageActivity(this, 3, deviceId, deviceName);
        } else if (id == R.id.rl_instructions) {
            setControlsEnabled(false);
            ARouter.getInstance().build("/app/InstructionsActivity").withString("FLAG_AROUT", "BABYCAM").navigation();
        } else if (id == R.id.camera_unbind) {
            // The unbind dialog's action leads to unbindSubAccount, which starts the chained
            // unbind requests.
            showUnbindDialog();
        } else if (id == R.id.rl_smile) {
            setControlsEnabled(false);
            Bundle bundle = new Bundle();
            bundle.putString("baby_Face", snapshot);
            bundle.putString("baby_NIGHT_SNAP", nightSnap);
            EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
            ARouter.getInstance().build("/baby/BabyDailyMomentActivity").with(bundle).navigation(this, 23);
        } else if (id == R.id.switch_button_face_baby) {
            // SwitchCompat has already toggled when onClick runs, so isChecked is the new state.
            // Turning the switch off asks for confirmation type 3, whose cancel flips it back.
            // Turning it on sends BLOCK_DETECT,1 at once. blockState records the command so that a
            // failure connection code can undo the switch. While offline, the toggle is reversed
            // and a toast shown.
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                if (!switchFaceBaby.isChecked()) {
                    showConfirmDialog(3, "", getResources().getString(R.string.baby_face_dialog_tips));
                } else {
                    sendIoCtrlCommand("BLOCK_DETECT,1");
                    blockState = "open";
                }
            } else {
                if (switchFaceBaby.isChecked()) {
                    switchFaceBaby.setChecked(false);
                } else if (!switchFaceBaby.isChecked()) {
                    switchFaceBaby.setChecked(true);
                }
                ToastUtil.showBottom2(BabySettingActivity.this, getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.rl_fence) {
            setControlsEnabled(false);
            // Fence and dangerous-area rows open the same screen; FLAG_AROUT and request code 15
            // or 18 tell the two apart.
            Bundle bundle = new Bundle();
            bundle.putString("baby_FENCE", fence);
            bundle.putString("baby_RES", res);
            bundle.putString("baby_FH", fh);
            bundle.putString("baby_HUMIDITY", humidity);
            bundle.putString("baby_TEMPERATURE", temperature);
            bundle.putString("baby_dis_DANGER", dangerDisplay);
            bundle.putString("baby_dis_FENCE", fenceDisplay);
            bundle.putString("baby_set_FENCE", fenceActivity);
            bundle.putString("baby_set_FENCE", fenceActivity);
            bundle.putString("FENCEDET_TIME", fenceDetectTime);
            bundle.putString("FENCEDET_SENSE", fenceDetectSense);
            bundle.putString("FLAG_AROUT", "fence");
            bundle.putInt("RECEIVE_CODE", receiveCode);
            EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
            ARouter.getInstance().build("/baby/BabyFenceActivity").with(bundle).navigation(this, 15);
        } else if (id == R.id.rl_dangerous_local) {
            setControlsEnabled(false);
            Bundle bundle = new Bundle();
            bundle.putString("baby_DANGER", danger);
            bundle.putString("baby_RES", res);
            bundle.putString("baby_FH", fh);
            bundle.putString("baby_HUMIDITY", humidity);
            bundle.putString("baby_TEMPERATURE", temperature);
            bundle.putString("baby_dis_DANGER", dangerDisplay);
            bundle.putString("baby_dis_FENCE", fenceDisplay);
            bundle.putString("baby_set_DANGER", dangerActivity);
            bundle.putString("FLAG_AROUT", "dangerous");
            bundle.putInt("RECEIVE_CODE", receiveCode);
            EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
            ARouter.getInstance().build("/baby/BabyFenceActivity").with(bundle).navigation(this, 18);
        } else if (id == R.id.rl_cry) {
            setControlsEnabled(false);
            // Cry settings go out with the music list and firmware version, and come back under
            // request code 16.
            Bundle bundle = new Bundle();
            bundle.putString("baby_EASE", ease);
            bundle.putString("baby_MUSIC_APPEASING", musicAppeasing);
            bundle.putString("baby_BREATHING_LED", breathingLed);
            bundle.putString("baby_CRY_APPEASE", cryAppease);
            bundle.putString("baby_CRY_DETECT_SENSE", cryDetectSense);
            bundle.putStringArrayList("musicList", musicList);
            bundle.putString("VER", ver);
            bundle.putString("CRYDET_TIME", cryDetectTime);
            bundle.putInt("RECEIVE_CODE", receiveCode);
            EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
            ARouter.getInstance().build("/baby/BabyCryingActivity").with(bundle).navigation(this, 16);
        } else if (id == R.id.rl_camera_info) {
            setControlsEnabled(false);
            // Network details come back under request code 21, where only non-empty values are
            // kept.
            Bundle bundle = new Bundle();
            bundle.putString("VER", ver);
            bundle.putString("IP", ipAddr);
            bundle.putString("RTSP", rtspAddr);
            bundle.putString("CAMERA_MODEL", cameraModel);
            bundle.putString("WIFI_SIGNAL", wifiSignal);
            bundle.putString("WIFI_SSID", wifiSsid);
            bundle.putString("mac_address", macAddress);
            EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
            ARouter.getInstance().build("/baby/BabyCameraInfoActivity").with(bundle).navigation(this, 21);
        } else if (id == R.id.rl_videoformat_setting) {
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                showVideoFormatDialog();
            } else {
                ToastUtil.showBottom2(BabySettingActivity.this, getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_button_sleep) {
            // Sends SLEEP_TRACKING with the switch's new state. It clears blockState, so a later
            // failure connection code no longer reverts the face switch.
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                if (!switchSleep.isChecked()) {
                    sendIoCtrlCommand("SLEEP_TRACKING,0");
                    blockState = "";
                } else {
                    sendIoCtrlCommand("SLEEP_TRACKING,1");
                    blockState = "";
                }
            } else {
                if (switchSleep.isChecked()) {
                    switchSleep.setChecked(false);
                } else if (!switchSleep.isChecked()) {
                    switchSleep.setChecked(true);
                }
                ToastUtil.showBottom2(BabySettingActivity.this, getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_button_ai) {
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                // Inverted like updateSettingsFromInfo: an unchecked switch sends DISABLE_AIBOX,1
                // and a checked one DISABLE_AIBOX,0.
                if (!switchAi.isChecked()) {
                    sendIoCtrlCommand("DISABLE_AIBOX,1");
                } else {
                    sendIoCtrlCommand("DISABLE_AIBOX,0");
                }
            } else {
                if (switchAi.isChecked()) {
                    switchAi.setChecked(false);
                } else if (!switchAi.isChecked()) {
                    switchAi.setChecked(true);
                }
                ToastUtil.showBottom2(BabySettingActivity.this, getResources().getString(R.string.device_not_online_tips));
            }
        }else if (id == R.id.rl_playback) {
            // sdState "1" (no card) blocks playback. Any other value, empty included, opens the
            // playback screen with both permission values.
            if (!TextUtils.isEmpty(sdState) && sdState.equals("1")) {
                ToastUtil.showBottom2(BabySettingActivity.this, getResources().getString(R.string.playback_no_sdcard));
            } else {
                setControlsEnabled(false);
                Bundle bundle = new Bundle();
                bundle.putInt("babyVoicePermission", babyVoicePermission);
                bundle.putInt("permissionStatus", permissionStatus);
                EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
                ActivityNavigator.startActivity(this, BabyPlayBackActivity.class, bundle);
            }
        } else if (id == R.id.rl_reset_camera) {
            if (!TrafficSpeedMonitor.isNetworkConnected()) {
                ToastUtil.showBottom2(BabySettingActivity.this, getResources().getString(R.string.no_net));
            } else {
                // Reboot is confirmed as type 6, which sends REBOOT_DEVICE and opens the main
                // screen one second later.
                if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                    showConfirmDialog(6, "", getResources().getString(R.string.camera_restart));
                } else {
                    ToastUtil.showBottom2(BabySettingActivity.this, getResources().getString(R.string.device_not_online_tips));
                }
            }

        } else if (id == R.id.rl_sleep_check_new) {
            // Sleep check and message notify are started without a request code, so they return
            // nothing to onActivityResult.
            setControlsEnabled(false);
            Bundle bundle = new Bundle();
            bundle.putString("baby_SLEEP_TRACKING", sleepTracking);
            bundle.putString("baby_SLEEP_TRACK_SENSE", sleepTrackSense);
            bundle.putString("baby_Block", block);
            EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
            ARouter.getInstance().build("/baby/BabySleepCheckActivity").with(bundle).navigation(this);
        } else if (id == R.id.rl_message_notify) {
            setControlsEnabled(false);
            Bundle bundle = new Bundle();
            bundle.putString("DISABLE_SLEEP_NOTIFY", sleepNotify);
            bundle.putString("DISABLE_FENCE_NOTIFY", fenceNotify);
            bundle.putString("DISABLE_APPEASE_NOTIFY", appeaseNotify);
            bundle.putString("NOTIFY_TIME", notifyTime);
            EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
            ARouter.getInstance().build("/baby/BabyMessageNotifyActivity").with(bundle).navigation(this);
        } else if (id == R.id.rl_camera_baby_info) {
            setControlsEnabled(false);
            // This row posts the camera as a KeyValueNode rather than a KeyValueRecord, and starts
            // its screen from mActivity with request code 22.
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
            ARouter.getInstance().build("/baby/BabyInfoActivity").with(bundle).navigation(mActivity, 22);
        }
    }

    /**
     * Call order matters: views are bound before EventBus registration, because replayed sticky
     * events write to views. The camera must be registered before loadIntentData and
     * checkNewVersion use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status bar is white once the guide flag is stored, and translucent dark while the
        // guide is still to be shown.
        if (!TextUtils.isEmpty(SpUtils.getString(BabySettingActivity.this, "baby_setting_guid"))) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(getResources().getColor(R.color.black_transparent_30, null));
        }

        setContentView(R.layout.baby_activity_setting);
        bindViews();

        // Sticky events are delivered during register, so camera, cameraKey, deviceId and any
        // replayed device report are set here. loadIntentData runs afterwards, so its intent
        // values overwrite fields a replayed report set, such as ver, sdState and h265Encode.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // registerForActivityResult must be called before the activity starts, hence here. It
        // handles the rename screen's result whatever the result code. The returned scene, even
        // null, is stored and written to the camera's access code; a non-empty name replaces
        // deviceName and the title text.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Intent intent = result.getData();
            if (intent == null) return;
            Bundle extras = intent.getExtras();
            if (extras == null) return;
            String deviceNameStr = extras.getString("deviceName");
            intentDeviceScene = extras.getString("intent_device_scene");
            if (camera != null) camera.setAccessCode(intentDeviceScene);
            if (!TextUtils.isEmpty(deviceNameStr)) {
                deviceName = deviceNameStr;
                tvCameraName.setText(deviceNameStr);
            }
        });

        loadIntentData();
        setClickListeners();
        setupListeners();
        // Created before any confirmation dialog can exist, so a format request always finds the
        // handler.
        resetHandler = new ActivityHandler(this);
        showSetupGuide();
    }

    /**
     * Shows a one-page guide highlighting the AI row, only while the "baby_setting_guid"
     * preference is empty. The flag is written right after show(), so the guide appears at most
     * once even if the user leaves before closing it.
     */
    private void showSetupGuide() {
        if (isFinishing()) return;
        if (!TextUtils.isEmpty(SpUtils.getString(this, "baby_setting_guid"))) return;


        com.app.hubert.guide.NewbieGuide.with(this)
                .setLabel("BabySettingGuide")
                .alwaysShow(false)
                .addGuidePage(com.app.hubert.guide.model.GuidePage.newInstance()
                        .addHighLight(aiLayout, HighLight.Shape.RECTANGLE, 0, 0, new com.app.hubert.guide.model.RelativeGuide(
                                R.layout.baby_view_guide3, Gravity.TOP
                        ))
                )
                .setOnGuideChangedListener(new com.app.hubert.guide.listener.OnGuideChangedListener() {
                    @Override
                    public void onShowed(com.app.hubert.guide.core.Controller controller) {
                        // While the guide is showing, the status bar switches from the dark color
                        // set in onCreate to white.
                        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
                    }

                    @Override
                    public void onRemoved(com.app.hubert.guide.core.Controller controller) {

                    }
                })
                .show();

        SpUtils.putString(this, "baby_setting_guid", "done");
    }

    /**
     * Unregisters so sticky events stop reaching this screen, and dismisses the dialogs that were
     * created with this activity. The codec dialog reference is also cleared.
     */
    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (encodeDialog != null) {
            encodeDialog.dismiss();
            encodeDialog = null;
        }
        if (unbindHelper != null) {
            unbindHelper.dismiss();
        }

        super.onDestroy();
        dismissLoading();
    }

    @Override
    public void onLeftViewClick(View view) {
        onBackPressed();
    }

    /**
     * Whenever the screen returns to the front, it sends CHECK_ONLINE if the camera is connected,
     * and turns back on the rows that were disabled before navigating away.
     */
    @Override
    public void onResume() {
        if (camera != null && camera.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
            String COMMAND = "CHECK_ONLINE";
            sendIoCtrlCommand(COMMAND);
        }
        setControlsEnabled(true);
        super.onResume();
    }

    /**
     * Parses a device report, JSON text in the holder's label, into babyInfo and copies each
     * present field into the cached strings. A null field keeps the previous value, so a partial
     * report updates only what it carries. Any report first clears the loading indicator. Being
     * sticky, the last report is replayed when this screen registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder ElderlyHolder) {
        dismissLoading();
        if(ElderlyHolder.getLabel() != null && ElderlyHolder.getLabel().length() > 0){
            String msg = ElderlyHolder.getLabel();
            Gson mGson = new Gson();
            babyInfo = mGson.fromJson(msg, BabyTutkInfoBean.class);
            if (babyInfo.getSNAPSHOT() != null) {
                snapshot = babyInfo.getSNAPSHOT();
            }
            if (babyInfo.getNIGHT_SNAP() != null) {
                nightSnap = babyInfo.getNIGHT_SNAP();
            }
            if (babyInfo.getMAC_ADDR() != null) {
                macAddress = babyInfo.getMAC_ADDR();
            }
            if (babyInfo.getBLOCK() != null) {
                block = babyInfo.getBLOCK();
            }

            if (babyInfo.getLUMI() != null) {
                lumi = babyInfo.getLUMI();
            }

            if (babyInfo.getCONT() != null) {
                contrast = babyInfo.getCONT();
            }

            if (babyInfo.getSATU() != null) {
                saturation = babyInfo.getSATU();
            }

            if (babyInfo.getAUDIO() != null) {
                audio = babyInfo.getAUDIO();
            }

            if (babyInfo.getFV() != null) {
                fvValue = babyInfo.getFV();
            }

            if (babyInfo.getFH() != null) {
                fh = babyInfo.getFH();
            }

            if (babyInfo.getFC() != null) {
                fc = babyInfo.getFC();
            }

            if (babyInfo.getDANGER() != null) {
                danger = babyInfo.getDANGER();
            }

            if (babyInfo.getFENCE() != null) {
                fence = babyInfo.getFENCE();
            }

            if (babyInfo.getAPPEASE() != null) {
                ease = babyInfo.getAPPEASE();
            }

            if (babyInfo.getCRY_DETECT_SENSE() != null) {
                cryDetectSense = babyInfo.getCRY_DETECT_SENSE();
            }

            if (babyInfo.getBREATHING_LED() != null) {
                breathingLed = babyInfo.getBREATHING_LED();
            }

            if (babyInfo.getBaby_MUSIC_APPEASING() != null) {
                musicAppeasing = babyInfo.getBaby_MUSIC_APPEASING();
            }

            if (babyInfo.getRES() != null) {
                res = babyInfo.getRES();
            }

            if (babyInfo.getFH() != null) {
                fh = babyInfo.getFH();
            }
            if (babyInfo.getTEMPERATURE() != null) {
                temperature = babyInfo.getTEMPERATURE();
            }

            if (babyInfo.getHUMIDITY() != null) {
                humidity = babyInfo.getHUMIDITY();
            }

            if (babyInfo.getSTART_TIME() != null) {
                startTime = babyInfo.getSTART_TIME();
            }
            if (babyInfo.getEND_TIME() != null) {
                endTime = babyInfo.getEND_TIME();
            }
            if (babyInfo.getVolume() != null) {
                volume = babyInfo.getVolume();
            }

            if (babyInfo.getFENCE_DISPLAY() != null) {
                fenceDisplay = babyInfo.getFENCE_DISPLAY();
            }
            if (babyInfo.getDANGER_DISPLAY() != null) {
                dangerDisplay = babyInfo.getDANGER_DISPLAY();
            }

            if (babyInfo.getCRY_APPEASE() != null) {
                cryAppease = babyInfo.getCRY_APPEASE();
            }
            // Record time and temperature unit must be non-empty, not just non-null, before they
            // replace the cached values.
            if (!TextUtils.isEmpty(babyInfo.getRECORDTIME())) {
                recordTime = babyInfo.getRECORDTIME();
            }
            if (!TextUtils.isEmpty(babyInfo.getTEMPERATURE())) {
                temperature = babyInfo.getTEMPERATURE();
            }
            if (!TextUtils.isEmpty(babyInfo.getTEMPERATURE_UNIT())) {
                temperatureUnit = babyInfo.getTEMPERATURE_UNIT();
            }
            if (babyInfo.getFENCE_ACTIVITY() != null) {
                fenceActivity = babyInfo.getFENCE_ACTIVITY();
            }

            if (babyInfo.getDANGER_ACTIVITY() != null) {
                dangerActivity = babyInfo.getDANGER_ACTIVITY();
            }

            if (babyInfo.getIP_ADDR() != null) {
                ipAddr = babyInfo.getIP_ADDR();
            }
            if (babyInfo.getRTSP_ADDR() != null) {
                rtspAddr = babyInfo.getRTSP_ADDR();
            }
            if (babyInfo.getSLEEP_TRACKING() != null) {
                sleepTracking = babyInfo.getSLEEP_TRACKING();
            }
            if (babyInfo.getSLEEP_TRACK_SENSE() != null) {
                sleepTrackSense = babyInfo.getSLEEP_TRACK_SENSE();
            }
            if (babyInfo.getAPPEASE_NOTIFY() != null) {
                appeaseNotify = babyInfo.getAPPEASE_NOTIFY();
            }
            if (babyInfo.getFENCE_NOTIFY() != null) {
                fenceNotify = babyInfo.getFENCE_NOTIFY();
            }
            if (babyInfo.getSLEEP_NOTIFY() != null) {
                sleepNotify = babyInfo.getSLEEP_NOTIFY();
            }
            if (babyInfo.getAIBOX() != null) {
                aibox = babyInfo.getAIBOX();
            }
            if (babyInfo.getDISABLE_NOTIFY() != null) {
                disableNotify = babyInfo.getDISABLE_NOTIFY();
            }
            if (babyInfo.getCAMERA_MODEL() != null) {
                cameraModel = babyInfo.getCAMERA_MODEL();
            }
            if (babyInfo.getWIFI_SIGNAL() != null) {
                wifiSignal = babyInfo.getWIFI_SIGNAL();
            }
            if (babyInfo.getWIFI_SSID() != null) {
                wifiSsid = babyInfo.getWIFI_SSID();
            }
            // Only a report that carries SD_STATE touches the status row. "1" disables formatting,
            // "2" shows a card error, and anything else shows normal.
            if (babyInfo.getSD_STATE() != null) {
                sdState = babyInfo.getSD_STATE();
                if ("1".equals(sdState)) {
                    tvSdcardStatus.setText(getString(R.string.playback_no_sdcard));
                    rlFormatSdCard.setEnabled(false);
                } else if ("2".equals(sdState)) {
                    tvSdcardStatus.setText(getString(R.string.sdcard_err));
                    rlFormatSdCard.setEnabled(true);
                } else {
                    tvSdcardStatus.setText(getString(R.string.simcam_sd_normal));
                    rlFormatSdCard.setEnabled(true);
                }
            }

            if (babyInfo.getVER() != null) {
                ver = babyInfo.getVER();
            }

            // The version check starts only when VER is present in this same report. It repeats
            // for each such report until isCheckNewVersion is set.
            if (babyInfo.getFIRMWARE() != null) {
                firmwareFlag = babyInfo.getFIRMWARE();
                if ("1".equals(babyInfo.getFIRMWARE())) {
                    updateFirmwareTips.setVisibility(View.VISIBLE);
                } else {
                    if (!TextUtils.isEmpty(babyInfo.getVER())) {
                        if (babyInfo.getVER().contains("/")) {
                            deviceVersion = babyInfo.getVER().substring(0, babyInfo.getVER().indexOf("/"));
                        }else {
                            deviceVersion = babyInfo.getVER();
                        }
                        updateFirmwareTips.setVisibility(View.GONE);
                        if (!isCheckNewVersion) {
                            checkNewVersion();
                        }
                    }
                }
            }

            // A report answering CHECK_UPDATE sets firmwareFlag from its FIRMWARE value, even when
            // that is null, and shows the tip for "1".
            if ("CHECK_UPDATE".equals(babyInfo.getREQUEST_CMD())) {
                firmwareFlag = babyInfo.getFIRMWARE();
                if ("1".equals(firmwareFlag)) {
                    updateFirmwareTips.setVisibility(View.VISIBLE);
                }
            }
            // The format text follows the device, so a choice made in the codec dialog appears
            // only once the device reports it.
            if (babyInfo.getSET_ENCODE_H265() != null) {
                h265Encode = babyInfo.getSET_ENCODE_H265().equals("1");
                tvVideoFormat.setText(h265Encode ? "H265" : "H264");
            }

            if (babyInfo.getCRYDET_TIME() != null) {
                cryDetectTime = babyInfo.getCRYDET_TIME();
            }
            if (babyInfo.getFENCEDET_TIME() != null) {
                fenceDetectTime = babyInfo.getFENCEDET_TIME();
            }
            if (babyInfo.getFENCEDET_SENSE() != null) {
                fenceDetectSense = babyInfo.getFENCEDET_SENSE();
            }
            if (babyInfo.getNOTIFY_TIME() != null) {
                notifyTime = babyInfo.getNOTIFY_TIME();
            }
            if (babyInfo.getBETA() != null) {
                beta = babyInfo.getBETA();
            }
            if (babyInfo.getLOGO() != null) {
                logo = babyInfo.getLOGO();
            }
            // Views are refreshed only after every field is copied, because both methods read the
            // cached fields, not babyInfo.
            updateSettingsFromInfo();
            updateSettingStatusText();
        }
    }

    /**
     * Sticky connection code event. Codes 1 and 2 send CHECK_ONLINE. Any other code reverts the
     * face switch to its state before the last BLOCK_DETECT command recorded in blockState; ""
     * leaves it alone.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveTutkConnectMessage(CountHolder codes) {
        receiveCode = codes.getCount();
        dismissLoading();
        if (2 == receiveCode || 1 == receiveCode) {
            String COMMAND = "CHECK_ONLINE";
            sendIoCtrlCommand(COMMAND);
        } else {
            if (blockState.equals("open")) {
                switchFaceBaby.setChecked(false);
            } else if (blockState.equals("close")) {
                switchFaceBaby.setChecked(true);
            }
        }
    }

    /**
     * Builds the shared CommonDialog from getOrCreate and acts on confirmType: 1 unbind, 2 format
     * the SD card and post the reset event, 3 turn face block detection off, 4 reset Wi-Fi, 5 turn
     * face snapshot off, 6 reboot. Only type 5 makes the dialog persistent.
     */
    private void showConfirmDialog(int confirmType, String title, String content) {
        String detectBt = getResources().getString(R.string.Cancel);
        String again = getResources().getString(R.string.confirm);
        boolean isPersistent = confirmType == 5;
        CommonDialog.getOrCreate(this).setTitle(title).setPersistent(isPersistent)
                .setContentAndColor(content, getResources().getColor(R.color.basis_black))
                .setCancelTextAndColor(detectBt, getResources().getColor(R.color.basis_gray))
                .setConfirmTextAndColor(again, getResources().getColor(R.color.color_remove))
                .setListener(new DialogActionListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        if (null != dialog) {
                            dialog.dismiss();
                        }
                        // The face switch already toggled off before this dialog opened, so
                        // cancelling type 3 flips it back.
                        if (3 == confirmType) {
                            if (switchFaceBaby.isChecked()) {
                                switchFaceBaby.setChecked(false);
                            } else if (!switchFaceBaby.isChecked()) {
                                switchFaceBaby.setChecked(true);
                            }
                        }
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        if (null != dialog) {
                            dialog.dismiss();
                        }
                        if (1 == confirmType) {
                            unbindSubAccount();
                        } else if (2 == confirmType) {
                            // FORMAT_SDCARD goes out at once and again 10 and 20 seconds later
                            // through resetHandler. The reset event is posted right away; its
                            // success opens the main screen two seconds later, whether or not the
                            // later format messages have run.
                            sendFormatSdCardMessage(3, true);
                            sendResetEvent(deviceId);
                        } else if (3 == confirmType) {
                            String COMMAND = "BLOCK_DETECT,0";
                            sendIoCtrlCommand(COMMAND);
                            blockState = "close";
                        } else if (4 == confirmType) {
                            String COMMAND = "RESET_WIFI";
                            sendIoCtrlCommand(COMMAND);
                        } else if (5 == confirmType) {
                            String COMMAND = "FACE_SNAPSHOT,0";
                            sendIoCtrlCommand(COMMAND);
                            snapshotState = "close";
                        } else if (6 == confirmType) {
                            String COMMAND = "REBOOT_DEVICE";
                            sendIoCtrlCommand(COMMAND);
                            // The handler is created on the main thread, so the navigation runs
                            // there one second after the reboot command.
                            new Handler().postDelayed(() -> {
                                ARouter
                                        .getInstance()
                                        .build("/app/MainActivity")
                                        .navigation();
                            }, 1000);
                        }
                    }
                })
                .show();
    }

    /**
     * Queues one format message carrying count. The first goes out immediately; each later one
     * waits 10000 ms. A count of zero or below queues nothing, which is how the chain in
     * ActivityHandler ends.
     */
    private void sendFormatSdCardMessage(int count, boolean isFirst) {
        if (count > 0) {
            Message msg = new Message();
            msg.what = 0;
            msg.arg1 = count;
            if (isFirst) {
                resetHandler.sendMessage(msg);
            } else {
                resetHandler.sendMessageDelayed(msg, 10000);
            }
            new StringBuilder().append("通知固件格式化SD卡：count = ").append(count);
        }
    }

    /**
     * Posts the device's signed parameters to the reset-event endpoint with the loading indicator
     * shown. An error only clears the loading; success opens the main screen after two seconds.
     */
    private void sendResetEvent(String deviceId) {
        showLoading();
        String url = ServerConfig.getServerPath("event/app/baby/resetEvent", 0);
        String jsonParams = DeviceRequestParams.signDevice(deviceId);
        Map<String, String> params = UrlParamUtil.toDataMap(jsonParams);
        OkHttp3Utils.getInstance().postAsync(url, params, new JsonCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                dismissLoading();
            }

            @Override
            public void onSuccess(BaseBean baseBean) {
                dismissLoading();
                new Handler().postDelayed(BabySettingActivity::openMainActivity, 2000);
            }
        });
    }

    /**
     * Static, so the delayed call in sendResetEvent keeps no reference to this activity.
     */
    private static void openMainActivity() {
        ARouter
                .getInstance()
                .build("/app/MainActivity")
                .navigation();
    }

    /**
     * Reuses one dialog per screen instance; onDestroy dismisses it.
     */
    private void showUnbindDialog() {
        if (unbindHelper == null) {
            unbindHelper = new UnbindDialog(BabySettingActivity.this);
        }
        unbindHelper.show(this::unbindAndExit);

    }

    /**
     * Matches the Kotlin function type UnbindDialog.show expects, hence the Unit return.
     */
    private Unit unbindAndExit() {
        unbindSubAccount();
        return Unit.INSTANCE;
    }

    /**
     * With an empty deviceId nothing is sent and no loading is shown. The loading started here is
     * cleared by unbindGalraRa's callback on the success path, or here on error.
     */
    private void unbindSubAccount() {
        if (TextUtils.isEmpty(deviceId)) return;
        showLoading();
        // Sends an unBindSubAccount push message, stamped with the current time, before unbinding.
        // On success the server's answer is not examined and unbindGalraRa runs.
        String url = ServerConfig.getServerPath("/push/jpush/pushMessage", 0);
        String time = DateTimeHelper.formatDateTime(System.currentTimeMillis());
        String unbindAccount = "unBindSubAccount";
        Map<String, String> params = UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceEventParams(deviceId, time, unbindAccount, ""));
        OkHttp3Utils.getInstance().postAsync(url, params, new JsonCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                dismissLoading();
            }

            @Override
            public void onSuccess(BaseBean baseBean) {
                unbindGalraRa();
            }
        });
    }

    /**
     * Opens the device settings screen with request code 11. The keys sent here are the ones case
     * 11 in onActivityResult reads back, so new picture or audio settings need an entry in both
     * places.
     */
    private void openDeviceSettings() {
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putString("LUMI", lumi);
        bundle.putString("CONT", contrast);
        bundle.putString("SATU", saturation);
        bundle.putString("AUDIO", audio);
        bundle.putString("FV", fvValue);
        bundle.putString("FH", fh);
        bundle.putString("FC", fc);
        bundle.putString("baby_logo", logo);
        bundle.putString("FLAG_AROUT", "BABYCAM");
        bundle.putInt("RECEIVE_CODE", receiveCode);
        bundle.putString("baby_System_Volume", volume);
        EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
        ARouter.getInstance().build("/baby/GalraRaSetActivity").with(bundle).navigation(this, 11);
    }

    /**
     * Request code 13: an OK result from this screen also closes the settings screen. The beta
     * value travels under the key BEAT.
     */
    private void openFirmwareUpdate() {
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putString("VER", ver);
        bundle.putString("baby_FIRMWARE", firmwareFlag);
        bundle.putString("BEAT", beta);
        EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
        ARouter.getInstance().build("/baby/BabyFirmwareUpdateNewActivity").with(bundle).navigation(this, 13);
    }

    /**
     * Codec type 1 means H265 and 0 means H264, in both directions, as onEncodeFormatChanged
     * shows.
     */
    private void showVideoFormatDialog() {
        encodeDialog = DecodeSwitchDialog.getInstance(this);
        encodeDialog.setCodecType(h265Encode ? 1 : 0)
                .setGravity(Gravity.BOTTOM)
                .setListener(this::onEncodeFormatChanged)
                .show(BabySettingActivity.this);
    }

    /**
     * Sends the chosen codec and marks it changed for the caller, then posts a sticky
     * ReadyFlag(true). h265Encode itself waits for the device to report SET_ENCODE_H265.
     */
    private void onEncodeFormatChanged(View v, int codecType, Object extra) {
        if (codecType == 1) {
            sendIoCtrlCommand("SET_ENCODE_H265,1");
        } else {
            sendIoCtrlCommand("SET_ENCODE_H265,0");
        }
        h265Changed = true;
        EventBus.getDefault().postSticky(new ReadyFlag(true));
    }

    /**
     * Asks the OTA endpoint for the newest firmware for the camera's type, built from
     * camera.getOnlineStatus(). If that version is newer than the device's, it sends CHECK_UPDATE
     * with the number. Without a camera nothing happens, and network errors are ignored.
     */
    private void checkNewVersion() {
        if (camera != null) {
            String url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0);
            OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera.getOnlineStatus())),
                    new JsonCallback<FirmwareVersionBean>() {
                        @Override
                        public void onError(Call call, IOException e) {
                        }

                        @Override
                        public void onSuccess(FirmwareVersionBean firmwareVersionBean) {
                            if (firmwareVersionBean == null) {
                                ToastUtil.showCenter(BabySettingActivity.this, BabySettingActivity.this.getResources().getString(R.string.failed_to_get_data));
                                return;
                            }

                            if (firmwareVersionBean.getIs_success() == 1) {
                                // The number lies between the first "." and ".zip". For
                                // "fw.205.zip" the first dot is at 2 and ".zip" at 6, so
                                // substring(3, 6) gives "205".
                                if (firmwareVersionBean.getData().contains(".zip")) {
                                    int index = firmwareVersionBean.getData().indexOf(".");
                                    int indexs = firmwareVersionBean.getData().indexOf(".zip");
                                    newVersion = firmwareVersionBean.getData().substring(index + 1, indexs);
                                }
                                new StringBuilder().append("firmwareVersion:").append(newVersion);

                                // Waits until the device has reported its info, then compares versions
                                Thread myThread = new Thread(() -> {
                                    while (true) {
                                        // The poll runs on a background thread every 100 ms until
                                        // a device report has filled babyInfo or the screen is
                                        // destroyed. If that report has no VER, the thread ends
                                        // without comparing.
                                        if (BabySettingActivity.this.isDestroyed()) return;
                                        if (babyInfo != null) {
                                            // This local shadows the field, so the field is
                                            // written through BabySettingActivity.this.
                                            String deviceVersion = babyInfo.getVER();
                                            if (deviceVersion == null) return;
                                            if (deviceVersion.contains("/")) {
                                                BabySettingActivity.this.deviceVersion = deviceVersion.substring(0, deviceVersion.indexOf("/"));
                                            } else {
                                                BabySettingActivity.this.deviceVersion = deviceVersion;
                                            }
                                            break;
                                        }
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // deviceVersion here is the field the loop just set. Both
                                    // numbers are parsed as integers: with newVersion "205" and a
                                    // device at "198", CHECK_UPDATE,205 is sent and
                                    // isCheckNewVersion stops further checks.
                                    if (!TextUtils.isEmpty(newVersion) && Integer.parseInt(newVersion) > Integer.parseInt(deviceVersion)) {
                                        String COMIMAND = "CHECK_UPDATE," + newVersion;
                                        sendIoCtrlCommand(COMIMAND);
                                        isCheckNewVersion = true;
                                    }
                                });
                                myThread.start();
                            }
                        }
                    });
        }
    }
}
