/*
 * Runs the baby camera's settings screen. It gets the live camera connection from sticky EventBus
 * events and its starting settings from intent extras, and keeps them as raw string fields.
 * Changes go to the device as encrypted text commands on channel 0. Device reports arrive as JSON
 * labels that refresh those fields, the labels and the switches. Sub-screens get the camera
 * re-posted as a sticky event, and their results are merged back in onActivityResult or the scene
 * launcher. Back returns the fields to the caller, while firmware checks and repeated SD format
 * commands run on a worker thread and a Handler.
 */
package com.bridarex.babypro.activity;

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
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.SwitchCompat;


import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.app.hubert.guide.model.HighLight;
import com.blankj.utilcode.util.SpanUtils;
import com.google.gson.Gson;
import com.bridarex.babypro.R;
import com.bridarex.babypro.base.BabyApplication;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.bean.FirmwareVersionBean;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.JsonCallback;
import com.blankj.utilcode.util.NetworkUtils;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.dialog.DecodeSwitchDialog;
import com.bridarex.device.util.DeviceUnbindUtils;
import com.bridarex.device_share.manager.DeviceShareLauncher;

import app.config.ServerConfig;


import app.reminder.CountHolder;
import app.reminder.KeyValueNode;
import app.reminder.KeyValueRecord;
import app.reminder.LabelHolder;
import app.reminder.ReadyFlag;

import app.dialog2.UnbindDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import listener.DialogActionListener;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;


import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.alibaba.android.arouter.launcher.ARouter;
import kotlin.Unit;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
/**
 * Description: 宝宝版设备设置页面
 */
@Route(path = "/baby_pro/BabyProSettingActivity")
public class BabyProSettingActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener, View.OnClickListener {

    /**
     * Assigned only by getCameraEventBus. sendIoCtrl does nothing while it is null, and most
     * command paths also require its session and channel 0 to be connected before they send
     * anything.
     */
    MyCamera camera;

    /**
     * Taken from camera.getIpAddress() when the camera event arrives, and passed as the second
     * argument of encryptIfEnabled for every command. It stays null until that event.
     */
    private String tutkId;
    /**
     * Last connection code. It is seeded from the extras, replaced by each CountHolder event and
     * by most sub-screen results, passed on to sub-screens and returned to the caller. Codes 1 and
     * 2 make receiveTutkConnectMessage send CHECK_ONLINE.
     */
    private int receiveCode;

    //*******参数设置*******
    private String deviceId = "";
    /**
     * Parsed from the "LED" extra and written back only in onBackPressed as a string, so this
     * screen returns it unchanged.
     */
    private int ledMode = 1;//指示灯模式
    private String pendingSetting = "";
    /**
     * Registered in onCreate, because result launchers must be registered before the activity
     * starts. The rename screen returns its new name and scene through it to onSceneResult.
     */
    private ActivityResultLauncher<Intent> sceneLauncher;

    //标题栏
    private TitleLayout titleLayout;

    private RelativeLayout videoFormatLayout;
    private TextView fenceTitleText;
    private TextView sleepTitleText;
    private TextView cryTitleText;

    private TextView videoFormatText;
    private RelativeLayout formatSdLayout;//sd卡格式化
    private RelativeLayout resetCameraLayout;//重启设备
    /**
     * The settings below are kept as the strings the caller or device sends, and many are compared
     * against "1". Each is seeded in parseExtras and replaced by receiveIOCtrlMessage when a
     * report carries its key. It is passed to sub-screens and written back in onBackPressed.
     */
    private String version;
    private String firmware;
    private String logo;
    private String beta;
    private String luminance;
    private String contrast;//对比度
    private String saturation;//饱和度
    private String audio;//声音
    private String ildLevel;
    private String danger;//危险探测
    private String fence;//围栏探测
    private String ease;//情绪缓解
    private String musicAppeasing;//音乐缓解
    private String breathingLed;//呼吸灯
    private String cryDetectSense;//灵敏度
    private String resolution;//视频分辨率
    private String flipHorizontal;
    private String flipVertical;
    private String frameCode;
    private String temperature;
    private String humidity;
    private String scheduleStartTime;//开始时间
    private String scheduleEndTime;//结束时间
    private String volume;//系统音量
    private ArrayList<String> musicList;
    private int voicePermission;

    private String fenceDisplay;//围栏显示
    private String dangerDisplay;//危险区域显示
    private String recordTime;
    private String temperatureUnit;
    private String cryAppease;
    private String dangerActivity;
    private String fenceActivity;
    /**
     * Server version digits, cut out of the package name in checkFirmwareUpdate. If the server's
     * name has no ".zip" it keeps its old value; an empty value makes the parse in checkVersion
     * fail, so nothing is sent.
     */
    private String firmwareVersion = "";
    /**
     * Device version with everything from the first "/" removed, so "200/ab" becomes "200". It is
     * set from the extras, from device reports and again in checkVersion before the comparison.
     */
    private String currentVersion;
    private String ipAddress;
    private String rtspAddress;
    private String cameraModel;
    private String wifiSignal;
    private String wifiSsid;
    private String sdStatus;
    private UnbindDialog permissionHelper;

    /**
     * Comes from the "permissionStatus" extra and is handed to the unbind helper and to the
     * playback screen.
     */
    private int permissionStatus;

    /**
     * Encoding picker created by showEncodePicker. onDestroy dismisses and clears it so it does
     * not outlive the window.
     */
    private DecodeSwitchDialog decodeDialog;
    /**
     * Last known video encoding: from the "isH265Encode" extra, then from SET_ENCODE_H265 reports
     * or the picker. true shows "H265" and false shows "H264".
     */
    private boolean h265Encode;


    private RelativeLayout cameraInfoLayout;//摄像头信息
    private TextView cameraNameText;//摄像头别名
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private SwitchCompat sleepSwitch;//睡眠跟踪开关
    private RadioGroup unitGroup;
    private RadioGroup durationGroup;//录制时长
    private RelativeLayout cameraNameLayout;//摄像头别名

    private RelativeLayout cameraSettingLayout;//摄像头设置
    private RelativeLayout workScheduleLayout;//摄像头工作日程设置
    private RelativeLayout networkTimingLayout;//校准时间
    private RelativeLayout firmwareUpdateLayout;//固件更新
    private RelativeLayout resetWifiLayout;//重置WiFi

    private RelativeLayout cameraShareLayout;//设备分享
    private RelativeLayout playbackLayout;//回放
    private RelativeLayout instructionsLayout;//使用说明

    private TextView unbindText;//移除设备

    private LinearLayout setContentLayout;//设置内容布局
    private TextView smileText;//宝宝笑脸描述
    private RelativeLayout smileLayout;//宝宝笑脸
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private SwitchCompat faceSwitch;//面部阻挡开关
    private RelativeLayout dangerousLayout;
    private TextView dangerousLocalText;//危险区域描述
    private RelativeLayout fenceLayout;//围栏
    private TextView fenceText;//围栏描述
    private RelativeLayout cryLayout;//哭声安抚
    private TextView cryText;//哭声安抚描述
    private TextView sdcardStatusText;//sd卡状态
    private RelativeLayout sleepCheckLayout;
    private TextView sleepCheckText;//睡眠检测
    private RelativeLayout messageNotifyLayout;//消息通知
    private TextView messageNotifyTitleText;
    private LinearLayout aiLayout;
    private RelativeLayout aiCheckLayout;
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private SwitchCompat aiSwitch;//AI开关
    private TextView openAiText;//开启说明
    private TextView aiCheckTitleText;//AI识别标题
    private RelativeLayout babyInfoLayout;//宝宝信息
    private TextView babyNickText;//宝宝昵称
    /**
     * Created in onCreate, and drives the timed chain of FORMAT_SDCARD commands started by
     * sendFormatProgress.
     */
    private ActivityHandler messageHandler;
    private static final int MSG_WHAT_FORMAT_SDCARD = 0;

    private String sleepTracking;//睡眠跟踪
    private String sleepTrackSense;//睡眠跟踪灵敏度
    private String aiBox;
    private String macAddress;//mac地址
    private String block;//面部阻挡
    private String nightSnap;//夜间抓拍
    private String face;
    private String cryDetectTime;//哭声时长
    private String fenceDetectTime;//围栏时长
    private String fenceDetectSense;//围栏灵敏度
    private String notifyTime;//消息通知
    private String appeaseNotifyDisabled;//哄睡关闭
    private String sleepNotifyDisabled;//睡眠通知
    private String fenceNotifyDisabled;//围栏通知
    private String notifyDisabled;//是否关闭通知
    private String closeAi;//是否关闭AI
    private boolean updateChecked = false;//防止频繁获取固件信息更新
    private String deviceName = "";
    /**
     * Last device report parsed in receiveIOCtrlMessage, replaced whole by each new report, so
     * unlike the string fields it reflects only the latest one. It is volatile so the checkVersion
     * thread, which polls it, sees the main thread's write.
     */
    private volatile BabyTutkInfoBean tutkInfo;

    /**
     * Scene returned by the rename screen. While it is empty, the rename screen is given the
     * camera's access code or the default scene string instead.
     */
    private String deviceScene;

    /**
     * Becomes true once the user picks an encoding in the picker, and is returned to the caller as
     * "isSetH265".
     */
    private boolean h265Set;

    /**
     * Only looks up views. It must run after setContentView and before parseExtras,
     * bindClickListeners and bindListeners, which all dereference these fields.
     */
    private void initViews() {

        aiLayout = findViewById(R.id.ll_ai);

        //标题栏
        titleLayout = findViewById(R.id.tl_setting);
        cameraNameText = findViewById(R.id.tv_camera_name);
        firmwareTipsText = findViewById(R.id.update_firmware_tips);
        smileText = findViewById(R.id.tv_smile);
        smileLayout = findViewById(R.id.rl_smile);
        aiSwitch = findViewById(R.id.switch_button_ai);
        dangerousLayout = findViewById(R.id.rl_dangerous_local);
        dangerousLocalText = findViewById(R.id.tv_dangerous_local);
        fenceLayout = findViewById(R.id.rl_fence);
        fenceText = findViewById(R.id.tv_fence);
        cryLayout = findViewById(R.id.rl_cry);
        cryText = findViewById(R.id.tv_cry);
        faceSwitch = findViewById(R.id.switch_button_face_baby);
        sleepSwitch = findViewById(R.id.switch_button_sleep);
        unitGroup = findViewById(R.id.rg_unit);
        durationGroup = findViewById(R.id.recordDurationRg);
        videoFormatText = findViewById(R.id.tv_video_format);
        formatSdLayout = findViewById(R.id.rl_format_sd_card);
        sdcardStatusText = findViewById(R.id.tv_sdcard_status);
        videoFormatLayout = findViewById(R.id.rl_videoformat_setting);
        resetCameraLayout = findViewById(R.id.rl_reset_camera);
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
        unbindText = findViewById(R.id.camera_unbind);
        setContentLayout = findViewById(R.id.ll_set_content);

        sleepCheckLayout = findViewById(R.id.rl_sleep_check_new);

        messageNotifyLayout = findViewById(R.id.rl_message_notify);

        sleepCheckText = findViewById(R.id.tv_sleep_check_new);
        babyInfoLayout = findViewById(R.id.rl_camera_baby_info);
        aiCheckLayout = findViewById(R.id.rl_ai_check);

        openAiText = findViewById(R.id.tv_open_ai);

        fenceTitleText = findViewById(R.id.tv_fence_title);
        sleepTitleText = findViewById(R.id.tv_sleep_check_title);
        cryTitleText = findViewById(R.id.tv_cry_title);
        aiCheckTitleText = findViewById(R.id.tv_ai_check_title);
        messageNotifyTitleText = findViewById(R.id.tv_message_notify_title);
        babyNickText = findViewById(R.id.tv_baby_nick);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The guide flag also picks the status bar color. It is white once the guide has been
        // shown, and a translucent dark color while the guide overlay is still to appear;
        // showGuideOnce turns it white when the guide is removed.
        if (!TextUtils.isEmpty(SpUtils.getString(this, "babypro_setting_guid"))) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor( getResources().getColor(R.color.white, null));
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(getResources().getColor(R.color.black_transparent_30, null));
        }
        setContentView(R.layout.babypro_activity_setting);
        initViews();

        // Registering comes before parseExtras so sticky events already posted, such as the
        // "camera" node, are delivered during register(). All subscribers use the main thread and
        // onCreate runs on it, so camera is already set when parseExtras checks it. A sticky
        // device report delivered here is then partly overwritten by the extras.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        sceneLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onSceneResult(result));
        // parseExtras may call finishActivity on a missing intent or bundle, but onCreate still
        // goes on with the calls below.
        parseExtras();
        bindClickListeners();
        bindListeners();
        messageHandler = new ActivityHandler(this);

        showGuideOnce();

        // Adds this screen to the application's activity list.
        BabyApplication.getInstance().addActivity(BabyProSettingActivity.this);

    }


    @Override
    public void onDestroy() {

        // Unregistering first keeps posted and sticky events from reaching views that are being
        // torn down.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Both dialogs are dismissed before super.onDestroy so they are not left attached to a
        // closing window. Only the encoding dialog reference is cleared.
        if (decodeDialog != null) {
            decodeDialog.dismiss();
            decodeDialog = null;
        }
        if (permissionHelper != null) {
            permissionHelper.dismiss();
        }
        super.onDestroy();
        dismissLoading();

    }

    /**
     * Each group is checked from the stored value before its listener is attached. That way the
     * first selection does not send SET_RECORD_TIMES or SET_TEMPERATURE_UNIT to the device.
     */
    private void bindListeners() {
        titleLayout.setOnLeftViewClickListener(this);
        checkDurationRadio();
        durationGroup.setOnCheckedChangeListener(this::onRecordDurationChecked);
        checkUnitRadio();
        unitGroup.setOnCheckedChangeListener(this::onUnitChecked);
    }

    // 根据设备上报的录制时长选中对应按钮
    private void checkDurationRadio() {
        // The stored value is matched against the 15, 30 and 60 second buttons. Any other value,
        // including the empty default, leaves the group as it is.
        if ("15".equals(recordTime)) {
            durationGroup.check(R.id.duration15s);
        } else if ("30".equals(recordTime)) {
            durationGroup.check(R.id.duration30s);
        } else if ("60".equals(recordTime)) {
            durationGroup.check(R.id.duration60s);
        }
    }

    // 根据设备上报的温度单位选中对应按钮
    private void checkUnitRadio() {
        // "0" selects rbtn_c and "1" selects rbtn_f. Any other value, such as the empty default,
        // changes nothing.
        if ("0".equals(temperatureUnit)) {
            unitGroup.check(R.id.rbtn_c);
        } else if ("1".equals(temperatureUnit)) {
            unitGroup.check(R.id.rbtn_f);
        }
    }

    /**
     * Sends only when the session and channel 0 are connected. Otherwise it reselects the button
     * for the stored recordTime and shows the offline toast. recordTime is not changed here, so it
     * follows the device only when a report carries RECORDTIME.
     */
    private void onRecordDurationChecked(RadioGroup group, int checkedId) {
        if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
            if (checkedId == R.id.duration15s) {
                sendIoCtrl("SET_RECORD_TIMES,15");
            } else if (checkedId == R.id.duration30s) {
                sendIoCtrl("SET_RECORD_TIMES,30");
            } else if (checkedId == R.id.duration60s) {
                sendIoCtrl("SET_RECORD_TIMES,60");
            }
        } else {
            checkDurationRadio();
            ToastUtil.showBottom2(BabyProSettingActivity.this, getResources().getString(R.string.device_not_online_tips));
        }
    }

    /**
     * Works like the record-duration handler: a connected camera gets SET_TEMPERATURE_UNIT with 0
     * or 1. When offline, the button for temperatureUnit is reselected and the field stays as it
     * was until a report brings TEMPERATURE_UNIT.
     */
    private void onUnitChecked(RadioGroup group, int checkedId) {
        if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
            if (checkedId == R.id.rbtn_c) {
                sendIoCtrl("SET_TEMPERATURE_UNIT,0");
            } else if (checkedId == R.id.rbtn_f) {
                sendIoCtrl("SET_TEMPERATURE_UNIT,1");
            }
        } else {
            checkUnitRadio();
            ToastUtil.showBottom2(BabyProSettingActivity.this, getResources().getString(R.string.device_not_online_tips));
        }
    }

    //图标点击监听
    private void bindClickListeners() {
        // The video format row is hidden here, though it still gets a click listener below.
        videoFormatLayout.setVisibility(View.GONE);
        // Shows the name from the extras; later renames arrive through onSceneResult.
        cameraNameText.setText(TextUtils.isEmpty(deviceName) ? "" : deviceName);
        cameraNameText.setSelected(true);

        // Each view below sends its clicks to onClick, which dispatches on the view id.
        cameraInfoLayout.setOnClickListener(this);
        cameraNameLayout.setOnClickListener(this);
        cameraSettingLayout.setOnClickListener(this);
        workScheduleLayout.setOnClickListener(this);
        networkTimingLayout.setOnClickListener(this);
        firmwareUpdateLayout.setOnClickListener(this);
        resetWifiLayout.setOnClickListener(this);
        cameraShareLayout.setOnClickListener(this);
        instructionsLayout.setOnClickListener(this);
        unbindText.setOnClickListener(this);
        playbackLayout.setOnClickListener(this);
        smileLayout.setOnClickListener(this);
        faceSwitch.setOnClickListener(this);
        formatSdLayout.setOnClickListener(this);
        fenceLayout.setOnClickListener(this);
        cryLayout.setOnClickListener(this);
        dangerousLayout.setOnClickListener(this);
        videoFormatLayout.setOnClickListener(this);
        // Switches use click listeners rather than checked-change listeners. The setChecked calls
        // in refreshSwitchStates and in the revert paths therefore never send commands.
        sleepSwitch.setOnClickListener(this);
        aiSwitch.setOnClickListener(this);
        resetCameraLayout.setOnClickListener(this);


        sleepCheckLayout.setOnClickListener(this);
        messageNotifyLayout.setOnClickListener(this);


        babyInfoLayout.setOnClickListener(this);
        openAiText.setOnClickListener(this);

    }

    /**
     * 打开摄像机固件更新
     **/

    private void openFirmwareUpdate() {
        // Passes the version and firmware values and re-posts the camera as a sticky event for the
        // update screen. Request code 13 makes onActivityResult finish this screen when that
        // screen returns RESULT_OK.
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putString("VER", version);
        bundle.putString("BEAT", beta);
        bundle.putString("baby_FIRMWARE", firmware);

        // Sticky, so the next screen receives the camera even if it registers after this post.
        EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
        ARouter.getInstance().build("/baby_pro/BabyProFirmwareUpdateNewActivity").with(bundle).navigation(BabyProSettingActivity.this, 13);
    }

    /**
     * Results without data or extras are ignored. The scene is stored even when null and written
     * to the camera as its access code. The name changes only when non-empty, so an empty name
     * keeps the old label and field.
     */
    private void onSceneResult(ActivityResult result) {
        final Intent data = result.getData();
        if (data == null) {
            return;
        }
        final Bundle extras = data.getExtras();
        if (extras == null) {
            return;
        }
        String nickname = extras.getString("deviceName");//设备名称
        deviceScene = extras.getString("intent_device_scene");//设备场景
        if (camera != null) {
            camera.setAccessCode(deviceScene);
        }
        if (!TextUtils.isEmpty(nickname)) {
            deviceName = nickname;
            cameraNameText.setText(nickname);
        }
    }

    /**
     * Signs the device id and posts it to the baby reset-event endpoint. On success it hides the
     * loading view and opens the main screen after 2 seconds. On error it only hides the loading
     * view and stays on this screen.
     */
    private void postResetEvent(String deviceId) {
        showLoading();
        // UrlParamUtil turns the signed request into form fields for the POST.
        String url = ServerConfig.getServerPath("event/app/baby/resetEvent", 0);
        String signRequest = DeviceRequestParams.signDevice(deviceId);
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(signRequest), new JsonCallback<BaseBean>() {
            @Override
            public void onSuccess(BaseBean baseBean) {
                dismissLoading();
                new Handler().postDelayed(() -> {
                    ARouter.getInstance().build("/app/MainActivity").navigation();
                }, 2000L);
            }

            @Override
            public void onError(Call call, IOException e) {
                dismissLoading();
            }

        });
    }

    /**
     * Hands the work to DeviceUnbindUtils.unbindDeviceFromBase with permissionStatus, the constant
     * 5 and deviceId. It is reached from the unbind confirmation through
     * formatSdCardAfterPermission and from type 1 of showConfirmDialog.
     */
    private void formatSdCard() {
        DeviceUnbindUtils.INSTANCE.unbindDeviceFromBase(this,
                permissionStatus, 5, deviceId);
    }

    /**
     * Each message carries a remaining count. The handler sends FORMAT_SDCARD and calls back here
     * with that count minus one. Example: count 3 with now true sends at once, then after 10 s and
     * after 20 s, three commands in all. A count of 0 or less ends the chain.
     */
    private void sendFormatProgress(int count, boolean now) {
        if (count > 0) {
            Message message = new Message();
            message.what = MSG_WHAT_FORMAT_SDCARD;
            message.arg1 = count;
            if (now) {
                messageHandler.sendMessage(message);
            } else {
                //间隔10s发
                messageHandler.sendMessageDelayed(message, 10 * 1000);
            }
            new StringBuilder().append("通知固件格式化SD卡：count = ").append(count);
        }
    }

    /**
     * Encrypts the text command through EncryptUtils using tutkId, then writes its bytes in the
     * platform default charset to channel 0 as IO control type 800. It does nothing while camera
     * is null and does not check the connection itself, so callers do that where needed.
     */
    private void sendIoCtrl(String cmd) {
        if (camera != null) {
            cmd = EncryptUtils.INSTANCE.encryptIfEnabled(cmd, tutkId, true);
            camera.TK_sendIOCtrlToChannel(0, 800, cmd.getBytes());
        }
    }

    /**
     * Called with false before a sub-screen opens so a second tap cannot open it twice, and with
     * true in onResume on return. Smile, message notify, work schedule, SD format, both reset
     * rows, unbind, the switches and the radio groups are not in this list.
     */
    private void setControlsEnabled(boolean enabled) {
        playbackLayout.setClickable(enabled);
        playbackLayout.setFocusable(enabled);
        playbackLayout.setEnabled(enabled);
        cameraInfoLayout.setClickable(enabled);
        cameraInfoLayout.setFocusable(enabled);
        cameraInfoLayout.setEnabled(enabled);
        cryLayout.setClickable(enabled);
        cryLayout.setFocusable(enabled);
        cryLayout.setEnabled(enabled);
        dangerousLayout.setClickable(enabled);
        dangerousLayout.setFocusable(enabled);
        dangerousLayout.setEnabled(enabled);
        fenceLayout.setClickable(enabled);
        fenceLayout.setFocusable(enabled);
        fenceLayout.setEnabled(enabled);
        instructionsLayout.setClickable(enabled);
        instructionsLayout.setFocusable(enabled);
        instructionsLayout.setEnabled(enabled);
        cameraShareLayout.setClickable(enabled);
        cameraShareLayout.setFocusable(enabled);
        cameraShareLayout.setEnabled(enabled);
        firmwareUpdateLayout.setClickable(enabled);
        firmwareUpdateLayout.setFocusable(enabled);
        firmwareUpdateLayout.setEnabled(enabled);

        cameraSettingLayout.setClickable(enabled);
        cameraSettingLayout.setFocusable(enabled);
        cameraSettingLayout.setEnabled(enabled);
        cameraNameLayout.setClickable(enabled);
        cameraNameLayout.setFocusable(enabled);
        cameraNameLayout.setEnabled(enabled);
        sleepCheckLayout.setClickable(enabled);
        sleepCheckLayout.setFocusable(enabled);
        sleepCheckLayout.setEnabled(enabled);

        babyInfoLayout.setClickable(enabled);
        babyInfoLayout.setFocusable(enabled);
        babyInfoLayout.setEnabled(enabled);
        aiCheckLayout.setClickable(enabled);
        aiCheckLayout.setFocusable(enabled);
        aiCheckLayout.setEnabled(enabled);
    }

    /**
     * Each label shows the have-setting string when its flag is "1" and the not-setting string for
     * anything else, including null. The fence label reads fence, the danger label reads
     * dangerActivity rather than danger, sleep reads sleepTracking and cry reads ease.
     */
    private void refreshSettingLabels() {
        String fenceTextStr = "1".equals(fence)
                ? currentActivity.getResources().getString(R.string.baby_have_setting)
                : getResources().getString(R.string.baby_not_setting);
        if (fenceText != null) {
            fenceText.setText(TextUtils.isEmpty(fenceTextStr) ? "" : fenceTextStr);
        }

        String sleepTextStr = "1".equals(sleepTracking)
                ? getResources().getString(R.string.baby_have_setting)
                : getResources().getString(R.string.baby_not_setting);
        if (sleepCheckText != null) {
            sleepCheckText.setText(TextUtils.isEmpty(sleepTextStr) ? "" : sleepTextStr);
        }

        String dangerTextStr = "1".equals(dangerActivity)
                ? getResources().getString(R.string.baby_have_setting)
                : getResources().getString(R.string.baby_not_setting);
        if (dangerousLocalText != null) {
            dangerousLocalText.setText(TextUtils.isEmpty(dangerTextStr) ? "" : dangerTextStr);
        }

        String cryTextStr = "1".equals(ease)
                ? getResources().getString(R.string.baby_have_setting)
                : getResources().getString(R.string.baby_not_setting);
        if (cryText != null) {
            cryText.setText(TextUtils.isEmpty(cryTextStr) ? "" : cryTextStr);
        }
    }

    /**
     * Returns early until a device report has been parsed. Before that, the switches keep their
     * layout defaults even though parseExtras seeded block, sleepTracking and aiBox. Each switch
     * moves only when the latest report carries its key, but it reads the accumulated field.
     */
    private void refreshSwitchStates() {
        if (tutkInfo == null) {
            return;
        }
        // The smile label follows SNAPSHOT from the latest report directly, not the face field.
        if (tutkInfo.getSNAPSHOT() != null && smileText != null) {
            String smileTextStr = "1".equals(tutkInfo.getSNAPSHOT())
                    ? getResources().getString(R.string.baby_have_setting)
                    : getResources().getString(R.string.baby_not_setting);
            smileText.setText(TextUtils.isEmpty(smileTextStr) ? "" : smileTextStr);
        }

        // Only "1" and "0" move the face switch; any other value leaves it where the user or
        // layout put it.
        if (tutkInfo.getBLOCK() != null && faceSwitch != null) {
            if ("1".equals(block)) {
                faceSwitch.setChecked(true);
            } else if ("0".equals(block)) {
                faceSwitch.setChecked(false);
            }
        }

        if (tutkInfo.getSLEEP_TRACKING() != null && sleepSwitch != null) {
            if ("1".equals(sleepTracking)) {
                sleepSwitch.setChecked(true);
            } else if ("0".equals(sleepTracking)) {
                sleepSwitch.setChecked(false);
            }
        }

        // The AI switch is inverted against aiBox: it is checked for every value except "1", the
        // value sent by DISABLE_AIBOX,1.
        if (tutkInfo.getAIBOX() != null && aiSwitch != null) {
            if ("0".equals(aiBox)) {
                aiSwitch.setChecked(true);
            } else {
                aiSwitch.setChecked("1".equals(aiBox) ? false : true);
            }
        }
    }


    /**
     * 获取最新版本
     **/
    private void checkFirmwareUpdate() {

        // Needs camera to build the device-type parameters from its online status. With no camera,
        // nothing is requested and no comparison happens.
        if (camera != null) {
            String url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0);
            OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera.getOnlineStatus())), new JsonCallback<FirmwareVersionBean>() {
                @Override
                public void onSuccess(FirmwareVersionBean bean) {
                    if (bean == null) {
                        ToastUtil.showCenter(BabyProSettingActivity.this, getResources().getString(R.string.failed_to_get_data));
                    } else {
                        // Only is_success 1 goes on. The version is the text between the first "."
                        // and ".zip": "fw.205.zip" gives indexes 2 and 6 and yields "205". A name
                        // with more dots, such as "a.1.2.zip", yields "1.2", which checkVersion
                        // cannot parse.
                        if (bean.getIs_success() == 1) {
                            if (bean.getData().contains(".zip")) {
                                firmwareVersion = bean.getData().substring(bean.getData().indexOf(".") + 1, bean.getData().indexOf(".zip"));
                            }
                            new StringBuilder().append("firmwareVersion:").append(firmwareVersion);
                            new Thread(this::checkVersion).start();
                        }
                    }
                }

                // A failed request is silent and not retried. updateChecked stays false, so the
                // next report whose FIRMWARE is not "1" asks again.
                @Override
                public void onError(Call call, IOException e) {
                }


                // Runs on its own thread because it sleeps in 100 ms steps until the first device
                // report sets tutkInfo. There is no timeout, but it ends once the screen is
                // destroyed.
                private void checkVersion() {
                    while (tutkInfo == null) {
                        if (BabyProSettingActivity.this.isDestroyed()) return;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // A report without VER ends the check; nothing is sent and updateChecked stays
                    // false.
                    String ver = tutkInfo.getVER();
                    if (ver == null) {
                        return;
                    }
                    if (ver.contains("/")) {
                        currentVersion = ver.substring(0, ver.indexOf("/"));
                    } else {
                        currentVersion = ver;
                    }

                    // Both strings must be plain decimal integers; otherwise no comparison is
                    // made. CHECK_UPDATE is sent only when the server number is strictly
                    // greater, and that is the only place updateChecked becomes true.
                    int last;
                    int current;
                    try {
                        last = Integer.parseInt(firmwareVersion);//获取服务器版本号
                        current = Integer.parseInt(currentVersion);//获取当前版本号
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // With server "205" and device "200", 205 > 200 sends "CHECK_UPDATE,205".
                    // Equal or lower numbers send nothing.
                    if (last > current) {
                        sendIoCtrl("CHECK_UPDATE," + firmwareVersion);
                        updateChecked = true;
                    }
                }
            });
        }
    }

    /**
     * Seeds every setting from the extras with defaults, mostly "0" or "". It then sets the SD,
     * update-tip, encoding and nickname views and refreshes the labels and switches. A missing
     * intent or bundle finishes the screen and returns before any of this.
     */
    private void parseExtras() {

        //获取其他界面传来的数据
        Intent intent = getIntent();
        if (intent == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }

        deviceId = bundle.getString("deviceId", "");
        deviceName = bundle.getString("deviceName", "");
        luminance = bundle.getString("LUMI", "0");
        contrast = bundle.getString("CONT", "0");
        saturation = bundle.getString("SATU", "0");
        audio = bundle.getString("AUDIO", "0");
        ildLevel = bundle.getString("ILD", "0");
        flipVertical = bundle.getString("FV", "0");
        flipHorizontal = bundle.getString("FH", "0");
        frameCode = bundle.getString("FC", "0");
        // LED arrives as a string; a non-numeric value makes parseInt throw NumberFormatException
        // here.
        ledMode = Integer.parseInt(bundle.getString("LED", "1"));

        scheduleStartTime = bundle.getString("UTIME_START", "");
        scheduleEndTime = bundle.getString("UTIME_END", "");
        volume = bundle.getString("VOLUME", "0");

        versionType = bundle.getInt("version_type", 2);
        musicList = bundle.getStringArrayList("musicList");
        face = bundle.getString("baby_Face", "0");
        block = bundle.getString("baby_Block", "0");
        fence = bundle.getString("baby_FENCE", "0");
        danger = bundle.getString("baby_DANGER", "0");
        ease = bundle.getString("baby_EASE", "0");
        musicAppeasing = bundle.getString("baby_MUSIC_APPEASING", "1");
        breathingLed = bundle.getString("baby_BREATHING_LED", "1");
        cryDetectSense = bundle.getString("baby_CRY_DETECT_SENSE", "1");
        resolution = bundle.getString("baby_RES", "0");
        temperature = bundle.getString("baby_TEMPERATURE", "0");
        humidity = bundle.getString("baby_HUMIDITY", "0");
        fenceDisplay = bundle.getString("baby_dis_FENCE", "0");
        dangerDisplay = bundle.getString("baby_dis_DANGER", "0");
        recordTime = bundle.getString("record_time", "");
        temperatureUnit = bundle.getString("temperature_unit", "");
        cryAppease = bundle.getString("baby_CRY_APPEASE", "");
        // Missing int extras default to 0.
        receiveCode = bundle.getInt("RECEIVE_CODE", 0);
        permissionStatus = bundle.getInt("permissionStatus", 0);


        dangerActivity = bundle.getString("baby_set_DANGER", "");
        fenceActivity = bundle.getString("baby_set_FENCE", "");
        firmware = bundle.getString("baby_FIRMWARE", "");
        version = bundle.getString("baby_VER", "");
        ipAddress = bundle.getString("IP", "");
        rtspAddress = bundle.getString("RTSP", "");
        cameraModel = bundle.getString("CAMERA_MODEL", "");
        // getBoolean defaults to false, so a missing extra shows H264.
        h265Encode = bundle.getBoolean("isH265Encode");
        sleepTracking = bundle.getString("baby_SLEEP_TRACKING", "");
        aiBox = bundle.getString("AIBOX", "");
        wifiSignal = bundle.getString("WIFI_SIGNAL", "");
        wifiSsid = bundle.getString("WIFI_SSID", "");
        sdStatus = bundle.getString("SD_STATUS", "");
        macAddress = bundle.getString("mac_address", "");
        notifyTime = bundle.getString("NOTIFY_TIME", "");
        closeAi = bundle.getString("CLOSE_AI", "");
        // getInt without a default gives 0 when the extra is absent.
        voicePermission = bundle.getInt("babyVoicePermission");

        //检测是否有固件更新
        if ("1".equals(firmware)) {
            firmwareTipsText.setVisibility(View.VISIBLE);
        } else {
            if (version.contains("/")) {
                currentVersion = version.substring(0, version.indexOf("/"));
            } else {
                currentVersion = version;
            }
            firmwareTipsText.setVisibility(View.GONE);
            checkFirmwareUpdate();
        }

        videoFormatText.setText(h265Encode ? "H265" : "H264");

        // sd卡
        if (!TextUtils.isEmpty(sdStatus)) {
            if ("1".equals(sdStatus)) {
                sdcardStatusText.setText(getResources().getString(R.string.setting_no_sd_card));
                formatSdLayout.setEnabled(false);
            } else if ("2".equals(sdStatus)) {
                sdcardStatusText.setText(getResources().getString(R.string.sdcard_err));
                formatSdLayout.setEnabled(true);
            } else {
                sdcardStatusText.setText(getResources().getString(R.string.simcam_sd_normal));
                formatSdLayout.setEnabled(true);
            }
        }

        // Shows the camera's device serial when one is known, otherwise a fixed default label.
        if (camera != null && !TextUtils.isEmpty(camera.getDeviceSerial())) {
            babyNickText.setText(camera.getDeviceSerial());
        } else {
            babyNickText.setText("海马宝宝");
        }
        // Builds the AI hint from two resource strings in two colors; tapping it opens the AI
        // dialog through onClick.
        SpanUtils.with(openAiText).append(getResources().getString(R.string.baby_ai_open01)).setForegroundColor(getResources().getColor(R.color.activity_7b)).append(getResources().getString(R.string.baby_ai_open02)).setForegroundColor(getResources().getColor(R.color.login_agreement_textr_color)).create();

        // The labels use the seeded flags. refreshSwitchStates returns at once unless a sticky
        // report set tutkInfo during registration.
        refreshSettingLabels();
        refreshSwitchStates();
    }

    /**
     * The guide runs only when the preference flag is empty and the screen is not finishing. The
     * flag is written right after show(), so the guide appears at most once even if the user
     * leaves without dismissing it. onCreate then uses the white status bar on later launches.
     */
    private void showGuideOnce() {
        if (isFinishing()) {
            return;
        }
        if (!TextUtils.isEmpty(SpUtils.getString(this, "babypro_setting_guid"))) {
            return;
        }
        com.app.hubert.guide.NewbieGuide.with(this)
                .setLabel("BabyProSettingGuide")
                .alwaysShow(false)
                .addGuidePage(com.app.hubert.guide.model.GuidePage.newInstance()
                        .addHighLight(aiLayout, HighLight.Shape.RECTANGLE, 0, 0, new com.app.hubert.guide.model.RelativeGuide(R.layout.babypro_view_guide3, Gravity.TOP)))
                .setOnGuideChangedListener(new com.app.hubert.guide.listener.OnGuideChangedListener() {
                    @Override
                    public void onShowed(com.app.hubert.guide.core.Controller controller) {
                    }

                    @Override
                    public void onRemoved(com.app.hubert.guide.core.Controller controller) {
                        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
                    }
                })
                .show();
        SpUtils.putString(this, "babypro_setting_guid", "done");
    }


    /**
     * Returns the accumulated settings to the caller as RESULT_OK, mostly under the keys
     * parseExtras reads, so the caller can pass them back next time. The result must be set before
     * finishing for the caller to receive it.
     */
    @Override
    public void onBackPressed() {

        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putString("LED", String.valueOf(ledMode));
        // String.valueOf turns a null face or block into the text "null", while the other keys
        // pass null through.
        bundle.putString("baby_Face", String.valueOf(face));
        bundle.putString("baby_Block", String.valueOf(block));
        bundle.putString("baby_FENCE", fence);
        bundle.putString("baby_DANGER", danger);
        bundle.putString("baby_EASE", ease);
        bundle.putString("baby_MUSIC_APPEASING", musicAppeasing);
        bundle.putString("baby_BREATHING_LED", breathingLed);
        bundle.putString("baby_CRY_DETECT_SENSE", cryDetectSense);
        bundle.putString("baby_RES", resolution);
        bundle.putString("FH", flipHorizontal);
        bundle.putString("FV", flipVertical);
        bundle.putString("FC", frameCode);
        bundle.putString("AUDIO", audio);
        bundle.putString("ILD", ildLevel);
        bundle.putString("LUMI", luminance);
        bundle.putString("CONT", contrast);
        bundle.putString("SATU", saturation);
        bundle.putString("baby_TEMPERATURE", temperature);
        bundle.putString("baby_HUMIDITY", humidity);
        bundle.putString("UTIME_START", scheduleStartTime);
        bundle.putString("UTIME_END", scheduleEndTime);
        bundle.putString("VOLUME", volume);
        bundle.putString("baby_dis_FENCE", fenceDisplay);
        bundle.putString("baby_dis_DANGER", dangerDisplay);
        bundle.putString("baby_CRY_APPEASE", cryAppease);
        bundle.putString("baby_set_DANGER", dangerActivity);
        bundle.putString("baby_set_FENCE", fenceActivity);
        bundle.putStringArrayList("musicList", musicList);
        bundle.putString("record_time", recordTime);
        bundle.putString("temperature_unit", temperatureUnit);
        bundle.putInt("RECEIVE_CODE", receiveCode);
        bundle.putString("IP", ipAddress);
        bundle.putString("RTSP", rtspAddress);
        bundle.putString("CAMERA_MODEL", cameraModel);
        // The name is taken from the label text, trimmed, rather than from deviceName.
        bundle.putString("deviceName", cameraNameText.getText().toString().trim());
        bundle.putBoolean("isH265Encode", h265Encode);
        bundle.putString("baby_SLEEP_TRACKING", sleepTracking);
        bundle.putString("AIBOX", aiBox);
        // notifyDisabled stays null until a report carries DISABLE_NOTIFY, and then it is returned
        // as null.
        bundle.putString("DISABLE_NOTIFY", notifyDisabled);

        bundle.putBoolean("isSetH265", h265Set);
        bundle.putString("CLOSE_AI", closeAi);

        Intent intent = new Intent(); // 创建一个空的Intent
        intent.putExtras(bundle); // 在Intent中放入Bundle数据
        setResult(RESULT_OK, intent); // 设置结果码及带有数据的Intent

        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    /**
     * The title bar back arrow takes the same path as system back, so the result is set either
     * way.
     */
    @Override
    public void onLeftViewClick(View view) {
        onBackPressed();
    }

    /**
     * Re-enables the rows that setControlsEnabled covers, after a sub-screen returns. A connected
     * device is also asked for CHECK_ONLINE each time the screen resumes.
     */
    @Override
    public void onResume() {
        if (camera != null) {
            if (camera.TK_isChannelConnected(0) && camera.TK_isSessionConnected()) {
                sendIoCtrl("CHECK_ONLINE");
            }
        }

        setControlsEnabled(true);
        super.onResume();
    }

    /**
     * Sticky, so a camera posted before this screen opened is delivered on registration. This
     * screen re-posts the same camera before opening sub-screens, which delivers it here again.
     * Events with another key or a null value are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getCameraEventBus(KeyValueNode node) {
        if (node.getKey().equals("camera")) {
            if (node.getValue() != null) {
                camera = (MyCamera) node.getValue();
                tutkId = camera.getIpAddress();
            }
        }
    }

    /**
     * Hides the loading view on every code. Codes 1 and 2 query the device with CHECK_ONLINE. Any
     * other code undoes the last face-block change: after "open" the switch goes off, after
     * "close" it goes back on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveTutkConnectMessage(CountHolder notification) {
        receiveCode = notification.getCount();
        dismissLoading();

        if (2 == receiveCode || 1 == receiveCode) {
            // 连接成功后查询设备在线状态
            sendIoCtrl("CHECK_ONLINE");
        } else {
            if (switchState.equals("open")) {
                faceSwitch.setChecked(false);
            } else if (switchState.equals("close")) {
                faceSwitch.setChecked(true);
            }
        }
    }

    /**
     * Holds "open" or "close" from the last face-block command, and "" after a sleep-tracking
     * command. receiveTutkConnectMessage uses it to undo only the face switch; an empty value
     * undoes nothing.
     */
    private String switchState = "";

    /**
     * Parses a non-empty label as JSON into tutkInfo and copies each key that is present into its
     * field, so a partial report updates only what it carries. Most keys count as present when not
     * null. RECORDTIME, TEMPERATURE_UNIT and the second TEMPERATURE check also reject "". It ends
     * by refreshing the switches and labels.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveIOCtrlMessage(LabelHolder holder) {
        //数据收到后,取消Loading
        dismissLoading();
        if (holder.getLabel() != null && holder.getLabel().length() > 0) {
            String cmd = holder.getLabel();
            Gson gson = new Gson();
            // Gson throws on malformed JSON, leaving tutkInfo and every field unchanged.
            tutkInfo = gson.fromJson(cmd, BabyTutkInfoBean.class);
            // SNAPSHOT feeds face, which the smile screen and onBackPressed use.
            if (tutkInfo.getSNAPSHOT() != null) {
                face = tutkInfo.getSNAPSHOT();
            }
            if (tutkInfo.getNIGHT_SNAP() != null) {
                nightSnap = tutkInfo.getNIGHT_SNAP();
            }
            if (tutkInfo.getMAC_ADDR() != null) {
                macAddress = tutkInfo.getMAC_ADDR();
            }

            if (tutkInfo.getBLOCK() != null) {
                block = tutkInfo.getBLOCK();
            }

            if (tutkInfo.getLUMI() != null) {
                luminance = tutkInfo.getLUMI();
            }
            if (tutkInfo.getCONT() != null) {
                contrast = tutkInfo.getCONT();
            }
            if (tutkInfo.getSATU() != null) {
                saturation = tutkInfo.getSATU();
            }
            if (tutkInfo.getAUDIO() != null) {
                audio = tutkInfo.getAUDIO();
            }
            if (tutkInfo.getILD() != null) {
                ildLevel = tutkInfo.getILD();
            }
            if (tutkInfo.getFV() != null) {
                flipVertical = tutkInfo.getFV();
            }
            if (tutkInfo.getFH() != null) {
                flipHorizontal = tutkInfo.getFH();
            }
            if (tutkInfo.getFC() != null) {
                frameCode = tutkInfo.getFC();
            }

            if (tutkInfo.getDANGER() != null) {
                danger = tutkInfo.getDANGER();
            }
            if (tutkInfo.getFENCE() != null) {
                fence = tutkInfo.getFENCE();
            }
            if (tutkInfo.getAPPEASE() != null) {
                ease = tutkInfo.getAPPEASE();
            }
            if (tutkInfo.getCRY_DETECT_SENSE() != null) {
                cryDetectSense = tutkInfo.getCRY_DETECT_SENSE();
            }
            if (tutkInfo.getBREATHING_LED() != null) {
                breathingLed = tutkInfo.getBREATHING_LED();
            }
            if (tutkInfo.getBaby_MUSIC_APPEASING() != null) {
                musicAppeasing = tutkInfo.getBaby_MUSIC_APPEASING();
            }
            if (tutkInfo.getRES() != null) {
                resolution = tutkInfo.getRES();
            }
            if (tutkInfo.getFH() != null) {
                flipHorizontal = tutkInfo.getFH();
            }
            if (tutkInfo.getTEMPERATURE() != null) {
                temperature = tutkInfo.getTEMPERATURE();
            }
            if (tutkInfo.getHUMIDITY() != null) {
                humidity = tutkInfo.getHUMIDITY();
            }
            if (tutkInfo.getSTART_TIME() != null) {
                scheduleStartTime = tutkInfo.getSTART_TIME();
            }
            if (tutkInfo.getEND_TIME() != null) {
                scheduleEndTime = tutkInfo.getEND_TIME();
            }
            if (tutkInfo.getVolume() != null) {
                volume = tutkInfo.getVolume();
            }
            if (tutkInfo.getFENCE_DISPLAY() != null) {
                fenceDisplay = tutkInfo.getFENCE_DISPLAY();
            }
            if (tutkInfo.getDANGER_DISPLAY() != null) {
                dangerDisplay = tutkInfo.getDANGER_DISPLAY();
            }
            if (tutkInfo.getCRY_APPEASE() != null) {
                cryAppease = tutkInfo.getCRY_APPEASE();
            }
            // Only non-empty values replace recordTime, temperature and temperatureUnit. The radio
            // groups are not re-checked here.
            if (!TextUtils.isEmpty(tutkInfo.getRECORDTIME())) {
                recordTime = tutkInfo.getRECORDTIME();
            }
            if (!TextUtils.isEmpty(tutkInfo.getTEMPERATURE())) {
                temperature = tutkInfo.getTEMPERATURE();
            }
            if (!TextUtils.isEmpty(tutkInfo.getTEMPERATURE_UNIT())) {
                temperatureUnit = tutkInfo.getTEMPERATURE_UNIT();
            }
            if (tutkInfo.getFENCE_ACTIVITY() != null) {
                fenceActivity = tutkInfo.getFENCE_ACTIVITY();
            }
            if (tutkInfo.getDANGER_ACTIVITY() != null) {
                dangerActivity = tutkInfo.getDANGER_ACTIVITY();
            }


            if (tutkInfo.getIP_ADDR() != null) {
                ipAddress = tutkInfo.getIP_ADDR();
            }

            if (tutkInfo.getRTSP_ADDR() != null) {
                rtspAddress = tutkInfo.getRTSP_ADDR();
            }


            if (tutkInfo.getSLEEP_TRACKING() != null) {
                sleepTracking = tutkInfo.getSLEEP_TRACKING();
            }
            if (tutkInfo.getSLEEP_TRACK_SENSE() != null) {
                sleepTrackSense = tutkInfo.getSLEEP_TRACK_SENSE();
            }
            if (tutkInfo.getAPPEASE_NOTIFY() != null) {
                appeaseNotifyDisabled = tutkInfo.getAPPEASE_NOTIFY();
            }
            if (tutkInfo.getFENCE_NOTIFY() != null) {
                fenceNotifyDisabled = tutkInfo.getFENCE_NOTIFY();
            }
            if (tutkInfo.getSLEEP_NOTIFY() != null) {
                sleepNotifyDisabled = tutkInfo.getSLEEP_NOTIFY();
            }

            if (tutkInfo.getAIBOX() != null) {
                aiBox = tutkInfo.getAIBOX();
            }
            if (tutkInfo.getDISABLE_NOTIFY() != null) {
                notifyDisabled = tutkInfo.getDISABLE_NOTIFY();
            }


            if (tutkInfo.getCAMERA_MODEL() != null) {
                cameraModel = tutkInfo.getCAMERA_MODEL();
            }

            if (tutkInfo.getWIFI_SIGNAL() != null) {
                wifiSignal = tutkInfo.getWIFI_SIGNAL();
            }


            if (tutkInfo.getWIFI_SSID() != null) {
                wifiSsid = tutkInfo.getWIFI_SSID();
            }

            //sd卡
            if (tutkInfo.getSD_STATE() != null) {
                sdStatus = tutkInfo.getSD_STATE();
                if ("1".equals(sdStatus)) {
                    sdcardStatusText.setText(new StringBuilder().append(getString(R.string.playback_no_sdcard)));
                    formatSdLayout.setEnabled(false);
                } else if ("2".equals(sdStatus)) {
                    sdcardStatusText.setText(new StringBuilder().append(getString(R.string.sdcard_err)));
                    formatSdLayout.setEnabled(true);
                } else {
                    sdcardStatusText.setText(new StringBuilder().append(getString(R.string.simcam_sd_normal)));
                    formatSdLayout.setEnabled(true);
                }
            }
            //固件更新
            if (tutkInfo.getVER() != null) {
                version = tutkInfo.getVER();
            }

            // FIRMWARE "1" shows the tip. Other values with a non-empty VER hide it, refresh
            // currentVersion and ask the server again until checkVersion sets updateChecked. Until
            // then, each such report can start another server request and another polling thread.
            if (tutkInfo.getFIRMWARE() != null) {
                firmware = tutkInfo.getFIRMWARE();
                if ("1".equals(tutkInfo.getFIRMWARE())) {
                    firmwareTipsText.setVisibility(View.VISIBLE);
                } else {
                    if (!TextUtils.isEmpty(tutkInfo.getVER())) {
                        if (tutkInfo.getVER().contains("/")) {
                            currentVersion = tutkInfo.getVER().substring(0, tutkInfo.getVER().indexOf("/"));
                        } else {
                            currentVersion = tutkInfo.getVER();
                        }
                        firmwareTipsText.setVisibility(View.GONE);
                        if (!updateChecked) {
                            checkFirmwareUpdate();
                        }
                    }
                }
            }

            // A reply to CHECK_UPDATE copies FIRMWARE even when it is null, and it can only show
            // the tip, never hide it.
            if ("CHECK_UPDATE".equals(tutkInfo.getREQUEST_CMD())) {
                firmware = tutkInfo.getFIRMWARE();
                if ("1".equals(firmware)) {
                    firmwareTipsText.setVisibility(View.VISIBLE);
                }
            }
            // Any value other than "1" means H264.
            if (tutkInfo.getSET_ENCODE_H265() != null) {
                h265Encode = tutkInfo.getSET_ENCODE_H265().equals("1");
                videoFormatText.setText(h265Encode ? "H265" : "H264");
            }
            if (tutkInfo.getCRYDET_TIME() != null) {
                cryDetectTime = tutkInfo.getCRYDET_TIME();
            }
            if (tutkInfo.getFENCEDET_TIME() != null) {
                fenceDetectTime = tutkInfo.getFENCEDET_TIME();
            }
            if (tutkInfo.getFENCEDET_SENSE() != null) {
                fenceDetectSense = tutkInfo.getFENCEDET_SENSE();
            }
            if (tutkInfo.getNOTIFY_TIME() != null) {
                notifyTime = tutkInfo.getNOTIFY_TIME();
            }

            if (tutkInfo.getBETA() != null) {
                beta = tutkInfo.getBETA();
            }
            if (tutkInfo.getLOGO() != null) {
                logo = tutkInfo.getLOGO();
            }


            // The switches are refreshed before the labels; neither step reads what the other
            // writes.
            refreshSwitchStates();
            refreshSettingLabels();
        }
    }

    /**
     * Dispatches by view id. Navigation rows disable the controls first and pass their fields plus
     * a sticky camera. Device commands need a connected session and channel 0, and switches undo
     * their own toggle when offline.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rl_camera_info) {
            setControlsEnabled(false);
            Bundle bundle = new Bundle();
            bundle.putString("VER", version);
            bundle.putString("IP", ipAddress);
            bundle.putString("RTSP", rtspAddress);
            bundle.putString("CAMERA_MODEL", cameraModel);
            bundle.putString("WIFI_SIGNAL", wifiSignal);
            bundle.putString("WIFI_SSID", wifiSsid);
            bundle.putString("mac_address", macAddress);
            EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
            // Request code 21. onActivityResult copies back only non-empty Wi-Fi, IP and model
            // values.
            ARouter.getInstance().build("/baby_pro/BabyProCameraInfoActivity").with(bundle).navigation(BabyProSettingActivity.this, 21);
        } else if (id == R.id.rl_videoformat_setting) {
            // Opens the encoding picker only for a connected camera; otherwise only the offline
            // toast appears.
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                showEncodePicker();
            } else {
                ToastUtil.showBottom2(BabyProSettingActivity.this, getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.rl_camera_name) {//修改摄像头别名
            setControlsEnabled(false);
            String nick = cameraNameText.getText().toString().trim();
            // The scene sent is deviceScene when it is set, else the camera's access code, else
            // the default scene string. The rename result comes back through sceneLauncher.
            String sceneName = camera != null && !TextUtils.isEmpty(camera.getAccessCode()) ? camera.getAccessCode()
                    : getString(R.string.scene_default);
            Router.navigateToRenameDevice(this, 5, StringUtils.getString(R.string.baby_setting_name_settings), deviceId, nick,
                    TextUtils.isEmpty(deviceScene) ? sceneName : deviceScene, sceneLauncher);
        } else if (id == R.id.rl_camera_setting) {
            setControlsEnabled(false);
            openDeviceSettings();
        } else if (id == R.id.rl_camera_work_schedule) {
            // With a network connection this branch does nothing else.
            if (!NetworkUtils.isConnected()) {
                ToastUtil.showBottom2(BabyProSettingActivity.this, getResources().getString(R.string.no_net));
                return;
            }
        } else if (id == R.id.rl_firmware_update) {
            if (!NetworkUtils.isConnected()) {
                //设置网络
                ToastUtil.showBottom2(BabyProSettingActivity.this, getResources().getString(R.string.no_net));
                return;
            }
            setControlsEnabled(false);
            openFirmwareUpdate();
        } else if (id == R.id.rl_format_sd_card) {
            if (!NetworkUtils.isConnected()) {
                //设置网络
                ToastUtil.showBottom2(BabyProSettingActivity.this, getResources().getString(R.string.no_net));
                return;
            }
            // Format goes through showConfirmDialog type 2 and needs both network and a connected
            // camera.
            if (camera != null &&
                    camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                showConfirmDialog(2, "", getResources().getString(R.string.format_sd_card_prompt));
            } else {
                ToastUtil.showBottom2(BabyProSettingActivity.this, getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.rl_reset_wifi) {
            if (!NetworkUtils.isConnected()) {
                //设置网络
                ToastUtil.showBottom2(BabyProSettingActivity.this, getResources().getString(R.string.no_net));
                return;
            }
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                // Type 4: confirming sends RESET_WIFI; cancelling only closes the dialog.
                showConfirmDialog(4, "", getResources().getString(R.string.setting_reset_wifi_prompt));
            } else {
                ToastUtil.showBottom2(BabyProSettingActivity.this, getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.rl_camera_share) {
            setControlsEnabled(false);
            // Share management gets the id and current name; nothing comes back to this screen
            // here.
            DeviceShareLauncher.INSTANCE.openManageActivity(this, 5, deviceId, deviceName);
        } else if (id == R.id.rl_instructions) {
            setControlsEnabled(false);
            ARouter.getInstance().build("/app/InstructionsActivity").withString("FLAG_AROUT", "BABYCAM").navigation();

        } else if (id == R.id.camera_unbind) {
            // The unbind text opens the unbind confirmation, whose confirm runs formatSdCard.
            requestAiPermission();

        } else if (id == R.id.rl_smile) {
            setControlsEnabled(false);
            Bundle bundle = new Bundle();
            bundle.putString("baby_Face", face);
            bundle.putString("baby_NIGHT_SNAP", nightSnap);

            EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
            // BABYPRO_SETTING_FACE (23) routes the result to the smile-label branch of
            // onActivityResult.
            ARouter.getInstance().build("/baby_pro/BabyProDailyMomentActivity").with(bundle).navigation(BabyProSettingActivity.this, BABYPRO_SETTING_FACE);
        } else if (id == R.id.switch_button_face_baby) {
            // By the time onClick runs the switch has already toggled, so isChecked is the new
            // state. Turning it off asks for confirmation (type 3). Turning it on sends
            // BLOCK_DETECT,1 at once and records "open" for a later revert.
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                if (!faceSwitch.isChecked()) {
                    showConfirmDialog(3, "", getResources().getString(R.string.baby_face_dialog_tips));
                } else {
                    sendIoCtrl("BLOCK_DETECT,1");
                    switchState = "open";
                }
            } else {
                // When offline, the user's toggle is undone by flipping it back before the toast.
                if (faceSwitch.isChecked()) {
                    faceSwitch.setChecked(false);
                } else if (!faceSwitch.isChecked()) {
                    faceSwitch.setChecked(true);
                }
                ToastUtil.showBottom2(BabyProSettingActivity.this, getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.rl_fence) {
            setControlsEnabled(false);
            Bundle bundle = new Bundle();
            bundle.putString("baby_FENCE", fence);
            bundle.putString("baby_RES", resolution);
            bundle.putString("baby_FH", flipHorizontal);
            bundle.putString("baby_HUMIDITY", humidity);
            bundle.putString("baby_TEMPERATURE", temperature);
            bundle.putString("baby_dis_DANGER", dangerDisplay);
            bundle.putString("baby_dis_FENCE", fenceDisplay);
            bundle.putString("baby_set_FENCE", fenceActivity);
            bundle.putString("FENCEDET_TIME", fenceDetectTime);
            bundle.putString("FENCEDET_SENSE", fenceDetectSense);
            bundle.putString("FLAG_AROUT", "fence");
            bundle.putInt("RECEIVE_CODE", receiveCode);

            EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));

            // Request code 15; the fence and danger rows share BabyProFenceActivity and are told
            // apart by FLAG_AROUT.
            ARouter.getInstance().build("/baby_pro/BabyProFenceActivity").with(bundle).navigation(BabyProSettingActivity.this, 15);
        } else if (id == R.id.rl_dangerous_local) {
            setControlsEnabled(false);
            Bundle bundle = new Bundle();
            bundle.putString("baby_DANGER", danger);
            bundle.putString("baby_RES", resolution);
            bundle.putString("baby_FH", flipHorizontal);
            bundle.putString("baby_HUMIDITY", humidity);
            bundle.putString("baby_TEMPERATURE", temperature);
            bundle.putString("baby_dis_DANGER", dangerDisplay);
            bundle.putString("baby_dis_FENCE", fenceDisplay);
            bundle.putString("baby_set_DANGER", dangerActivity);
            bundle.putString("FLAG_AROUT", "dangerous");
            bundle.putInt("RECEIVE_CODE", receiveCode);

            EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
            // Same screen as the fence row, with FLAG_AROUT "dangerous" and request code 18, whose
            // result updates the danger fields.
            ARouter.getInstance().build("/baby_pro/BabyProFenceActivity").with(bundle).navigation(BabyProSettingActivity.this, 18);
        } else if (id == R.id.rl_cry) {
            setControlsEnabled(false);
            Bundle bundle = new Bundle();
            bundle.putString("baby_EASE", ease);
            bundle.putString("baby_MUSIC_APPEASING", musicAppeasing);
            bundle.putString("baby_BREATHING_LED", breathingLed);
            bundle.putString("baby_CRY_APPEASE", cryAppease);
            bundle.putString("baby_CRY_DETECT_SENSE", cryDetectSense);
            bundle.putStringArrayList("musicList", musicList);
            bundle.putString("VER", version);
            bundle.putString("CRYDET_TIME", cryDetectTime);
            bundle.putInt("RECEIVE_CODE", receiveCode);

            EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));

            // Request code 16; its result brings back the cry-related fields and refreshes the cry
            // label.
            ARouter.getInstance().build("/baby_pro/BabyProCryingActivity").with(bundle).navigation(BabyProSettingActivity.this, 16);

        } else if (id == R.id.switch_button_ai) {
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                // Unchecked sends DISABLE_AIBOX,1 and checked sends DISABLE_AIBOX,0, matching
                // refreshSwitchStates, which shows the switch off only for aiBox "1".
                if (!aiSwitch.isChecked()) {
                    sendIoCtrl("DISABLE_AIBOX,1");
                } else {
                    sendIoCtrl("DISABLE_AIBOX,0");
                }
            } else {
                if (aiSwitch.isChecked()) {
                    aiSwitch.setChecked(false);
                } else if (!aiSwitch.isChecked()) {
                    aiSwitch.setChecked(true);
                }
                ToastUtil.showBottom2(BabyProSettingActivity.this, getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.rl_playback) {
            // SD status "1" or "2" blocks playback with a toast; an empty status or any other
            // value opens playback.
            if (!TextUtils.isEmpty(sdStatus) && sdStatus.equals("1")) {
                ToastUtil.showBottom2(BabyProSettingActivity.this, getResources().getString(R.string.playback_no_sdcard));
            } else if (!TextUtils.isEmpty(sdStatus) && sdStatus.equals("2")) {
                ToastUtil.showBottom2(BabyProSettingActivity.this, getResources().getString(R.string.sd_exception));
            } else {
                setControlsEnabled(false);
                Bundle bundle = new Bundle();
                bundle.putInt("babyVoicePermission", voicePermission);
                bundle.putInt("permissionStatus", permissionStatus);
                bundle.putString("deviceId", deviceId);
                // The camera's address, server name and storage path go to playback under the keys
                // tutkId, password and settings.
                bundle.putString("tutkId", camera.getIpAddress());
                bundle.putString("password", camera.getServerName());
                bundle.putString("settings", camera.getStoragePath());
                ActivityNavigator.startActivity(this, BabyProPlayBackActivity.class, bundle);
            }
        } else if (id == R.id.rl_reset_camera) {
            if (!NetworkUtils.isConnected()) {
                ToastUtil.showBottom2(BabyProSettingActivity.this, getResources().getString(R.string.no_net));
                return;
            }
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                // Type 6: confirming sends REBOOT_DEVICE and opens the main screen one second
                // later.
                showConfirmDialog(6, "", getResources().getString(R.string.camera_restart));
            } else {
                ToastUtil.showBottom2(BabyProSettingActivity.this, getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.rl_sleep_check_new) {
            setControlsEnabled(false);
            // Passes the sleep tracking values and block to the sleep check screen, with the
            // camera as a sticky event.
            Bundle bundle = new Bundle();
            bundle.putString("baby_SLEEP_TRACKING", sleepTracking);
            bundle.putString("baby_SLEEP_TRACK_SENSE", sleepTrackSense);
            bundle.putString("baby_Block", block);

            EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
            ARouter.getInstance().build("/baby_pro/BabyProSleepCheckActivity").with(bundle).navigation(BabyProSettingActivity.this);
        } else if (id == R.id.rl_message_notify) {
            setControlsEnabled(false);
            Bundle bundle = new Bundle();
            // Passes the three notify flags and NOTIFY_TIME taken from device reports; they stay
            // null until a report has carried them.
            bundle.putString("DISABLE_SLEEP_NOTIFY", sleepNotifyDisabled);
            bundle.putString("DISABLE_FENCE_NOTIFY", fenceNotifyDisabled);
            bundle.putString("DISABLE_APPEASE_NOTIFY", appeaseNotifyDisabled);
            bundle.putString("NOTIFY_TIME", notifyTime);

            EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
            ARouter.getInstance().build("/baby_pro/BabyProMessageNotifyActivity").with(bundle).navigation(BabyProSettingActivity.this);
        } else if (id == R.id.rl_camera_baby_info) {
            setControlsEnabled(false);
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);

            EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
            // Request code 22; its result makes this screen re-read the serial from the camera.
            ARouter.getInstance().build("/baby_pro/BabyProInfoActivity").with(bundle).navigation(BabyProSettingActivity.this, 22);
        } else if (id == R.id.tv_open_ai) {
            // Only the open variant of the AI dialog is used from this screen.
            showAiDialog(true);
        } else if (id == R.id.switch_button_sleep) {
            // Sends the new sleep tracking state at once, with no confirmation, and clears
            // switchState so a later connection failure does not undo the face switch.
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                if (!sleepSwitch.isChecked()) {
                    sendIoCtrl("SLEEP_TRACKING,0");
                    switchState = "";
                } else {
                    sendIoCtrl("SLEEP_TRACKING,1");
                    switchState = "";
                }
            } else {
                if (sleepSwitch.isChecked()) {
                    sleepSwitch.setChecked(false);
                } else if (!sleepSwitch.isChecked()) {
                    sleepSwitch.setChecked(true);
                }
                ToastUtil.showBottom2(BabyProSettingActivity.this, getResources().getString(R.string.device_not_online_tips));
            }
        }
    }


    /**
     * Request code for the smile screen, used by both onClick and onActivityResult.
     */
    private static final int BABYPRO_SETTING_FACE = 23;//宝宝笑脸设置界面返回

    /**
     * Ignores results without extras. Each request code copies back the keys its screen returns,
     * and getString without a default sets a field to null when a key is missing. Codes 15, 16 and
     * 18 refresh the labels, 13 finishes this screen, and 21 keeps only non-empty values.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return;
        }
        switch (requestCode) {
            case BABYPRO_SETTING_FACE:
                if (resultCode == RESULT_OK) {
                    // Relabels from the returned flag only when camera is set and the flag is
                    // non-empty. The face field itself is not updated here.
                    if (camera != null && !TextUtils.isEmpty(bundle.getString("baby_Face"))) {
                        String smileTextStr = "1".equals(bundle.getString("baby_Face"))
                                ? getResources().getString(R.string.baby_have_setting)
                                : getResources().getString(R.string.baby_not_setting);
                        smileText.setText(TextUtils.isEmpty(smileTextStr) ? "" : smileTextStr);
                    }
                }
                break;
            // Results of the device settings screen opened by openDeviceSettings. The volume comes
            // back under baby_System_Volume, the key it was sent with.
            case 11:
                if (resultCode == RESULT_OK) {
                    deviceId = bundle.getString("deviceId");
                    luminance = bundle.getString("LUMI");
                    contrast = bundle.getString("CONT");
                    saturation = bundle.getString("SATU");
                    audio = bundle.getString("AUDIO");
                    ildLevel = bundle.getString("ILD");
                    flipVertical = bundle.getString("FV");
                    flipHorizontal = bundle.getString("FH");
                    frameCode = bundle.getString("FC");
                    receiveCode = bundle.getInt("RECEIVE_CODE");
                    volume = bundle.getString("baby_System_Volume");

                }
                break;
            // Only the schedule times, device id and connection code are taken back.
            case 12:
                if (resultCode == RESULT_OK) {

                    deviceId = bundle.getString("deviceId");
                    scheduleStartTime = bundle.getString("UTIME_START");
                    scheduleEndTime = bundle.getString("UTIME_END");
                    receiveCode = bundle.getInt("RECEIVE_CODE");


                }
                break;
            // RESULT_OK from the firmware update screen also finishes this screen.
            case 13:
                if (resultCode == RESULT_OK) {
                    ActivityNavigator.finishActivity(BabyProSettingActivity.this);
                }
                break;
            // Only the device id is taken back.
            case 14:
                if (resultCode == RESULT_OK) {
                    deviceId = bundle.getString("deviceId");
                }
                break;
            case 15:
                if (resultCode == RESULT_OK) {
                    fence = bundle.getString("baby_FENCE");
                    resolution = bundle.getString("baby_RES");
                    flipHorizontal = bundle.getString("baby_FH");
                    temperature = bundle.getString("baby_TEMPERATURE");
                    humidity = bundle.getString("baby_HUMIDITY");
                    fenceDisplay = bundle.getString("baby_dis_FENCE");
                    fenceActivity = bundle.getString("baby_set_FENCE");
                    receiveCode = bundle.getInt("RECEIVE_CODE");
                    refreshSettingLabels();
                }
                break;
            case 18:
                if (resultCode == RESULT_OK) {
                    danger = bundle.getString("baby_DANGER");
                    resolution = bundle.getString("baby_RES");
                    flipHorizontal = bundle.getString("baby_FH");
                    temperature = bundle.getString("baby_TEMPERATURE");
                    humidity = bundle.getString("baby_HUMIDITY");
                    dangerDisplay = bundle.getString("baby_dis_DANGER");
                    dangerActivity = bundle.getString("baby_set_DANGER");
                    receiveCode = bundle.getInt("RECEIVE_CODE");
                    refreshSettingLabels();
                }
                break;
            // Only the connection code is taken back.
            case 19:
                if (resultCode == RESULT_OK) {
                    receiveCode = bundle.getInt("RECEIVE_CODE");
                }
                break;
            // Each value replaces its field only when non-empty, so a screen that returns blanks
            // keeps the current info.
            case 21:
                if (resultCode == RESULT_OK) {
                    if (!TextUtils.isEmpty(bundle.getString("WIFI_SSID"))) {
                        wifiSsid = bundle.getString("WIFI_SSID");
                    }
                    if (!TextUtils.isEmpty(bundle.getString("WIFI_SIGNAL"))) {
                        wifiSignal = bundle.getString("WIFI_SIGNAL");
                    }
                    if (!TextUtils.isEmpty(bundle.getString("IP"))) {
                        ipAddress = bundle.getString("IP");
                    }
                    if (!TextUtils.isEmpty(bundle.getString("CAMERA_MODEL"))) {
                        cameraModel = bundle.getString("CAMERA_MODEL");
                    }
                }
                break;
            case 16:
                if (resultCode == RESULT_OK) {
                    ease = bundle.getString("baby_EASE");
                    musicAppeasing = bundle.getString("baby_MUSIC_APPEASING");
                    breathingLed = bundle.getString("baby_BREATHING_LED");
                    cryAppease = bundle.getString("baby_CRY_APPEASE");
                    cryDetectSense = bundle.getString("baby_CRY_DETECT_SENSE");
                    receiveCode = bundle.getInt("RECEIVE_CODE");
                    refreshSettingLabels();
                }
                break;
            // The volume is read under "VOLUME" here, not under the baby_System_Volume key used by
            // case 11.
            case 17:
                if (resultCode == RESULT_OK) {
                    volume = bundle.getString("VOLUME");
                    receiveCode = bundle.getInt("RECEIVE_CODE");
                }
                break;
            // The nickname is re-read from the camera's device serial rather than from the
            // returned extras.
            case 22:
                if (resultCode == RESULT_OK) {
                    if (camera != null && !TextUtils.isEmpty(camera.getDeviceSerial())) {
                        babyNickText.setText(camera.getDeviceSerial());
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Preselects 1 for H265 and 0 for H264. On a pick, action 1 sends SET_ENCODE_H265,1 and any
     * other action sends SET_ENCODE_H265,0. The label changes at once without waiting for the
     * device, and a later SET_ENCODE_H265 report can overwrite it. h265Set and a sticky ReadyFlag
     * mark that a choice was made.
     */
    private void showEncodePicker() {
        decodeDialog = DecodeSwitchDialog.getInstance(this);
        decodeDialog.setCodecType(h265Encode ? 1 : 0)
                .setGravity(Gravity.BOTTOM)
                .setListener((view, actionId, object) -> {
                    if (actionId == 1) {
                        sendIoCtrl("SET_ENCODE_H265,1");
                        videoFormatText.setText("H265");
                    } else {
                        sendIoCtrl("SET_ENCODE_H265,0");
                        videoFormatText.setText("H264");
                    }
                    h265Set = true;
                    EventBus.getDefault().postSticky(new ReadyFlag(true));
                })
                .show(this);
    }

    /**
     * Read from "version_type" in parseExtras, with 2 as the default.
     */
    private int versionType;
    /**
     * Update tip view: shown when firmware is "1", hidden when a known version lets the server
     * check run.
     */
    private TextView firmwareTipsText;


    /**
     * The unbind confirmation is created once and reused. formatSdCard runs only from its confirm
     * button (show), and onDestroy dismisses it.
     */
    private void requestAiPermission() {
        if (permissionHelper == null) {
            permissionHelper = new UnbindDialog(this);
        }
        permissionHelper.show(this::formatSdCardAfterPermission);
    }

    /**
     * Adapts formatSdCard to the Kotlin callback that UnbindDialog.show expects, which must return
     * Unit.
     */
    private Unit formatSdCardAfterPermission() {
        formatSdCard();
        return Unit.INSTANCE;
    }

    /**
     * Request code 11. Case 11 of onActivityResult reads back the same keys, including
     * baby_System_Volume and RECEIVE_CODE.
     */
    private void openDeviceSettings() {

        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putString("LUMI", luminance);
        bundle.putString("CONT", contrast);
        bundle.putString("SATU", saturation);
        bundle.putString("AUDIO", audio);//音频
        bundle.putString("ILD", ildLevel);
        bundle.putString("FV", flipVertical);
        bundle.putString("FH", flipHorizontal);//图像翻转
        bundle.putString("FC", frameCode);
        bundle.putString("baby_logo", logo);//logo
        bundle.putString("FLAG_AROUT", "BABYCAM");
        bundle.putInt("RECEIVE_CODE", receiveCode);
        bundle.putString("baby_System_Volume", volume);
        EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
        ARouter.getInstance().build("/baby_pro/BabyProDeviceSetActivity").with(bundle).navigation(BabyProSettingActivity.this, 11);
    }

    /**
     * open picks the open or close texts and the confirm color. Confirming sends SET_CLOSE_AI,0
     * when opening and SET_CLOSE_AI,1 when closing; cancel only dismisses. No switch or field
     * changes here.
     */
    private void showAiDialog(boolean open) {
        String title = getResources().getString(open ? R.string.baby_ai_open_title : R.string.baby_ai_close_title);
        String content = getResources().getString(open ? R.string.baby_ai_open_content : R.string.baby_ai_close_content);
        String cancelText = getResources().getString(R.string.Cancel);
        String confirmText = getResources().getString(open ? R.string.baby_ai_open_sure : R.string.baby_ai_close_sure);
        int confirmColor = getResources().getColor(open ? R.color.app_color : R.color.doorbell_red);
        CommonDialog.getOrCreate(this).setTitleAndColor(title, getResources().getColor(R.color.basis_black)).setContentAndColor(content, getResources().getColor(R.color.basis_gray)).setCancelTextAndColor(cancelText, getResources().getColor(R.color.basis_gray)).setConfirmTextAndColor(confirmText, confirmColor).setListener(new DialogActionListener() {

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                if (open) {
                    sendIoCtrl("SET_CLOSE_AI,0");
                } else {
                    sendIoCtrl("SET_CLOSE_AI,1");
                }
            }
        }).show();
    }

    /**
     * type chooses the confirm action. Type 2 sends FORMAT_SDCARD three times 10 s apart and posts
     * the reset event; 3 sends BLOCK_DETECT,0 and records "close"; 4 resets Wi-Fi; 6 reboots.
     * Types 1 and 5 run formatSdCard and FACE_SNAPSHOT,0, and only type 5 makes the dialog
     * persistent.
     */
    private void showConfirmDialog(int type, String title, String content) {
        String cancelText = getResources().getString(R.string.Cancel);
        String confirmText = getResources().getString(R.string.confirm);
        boolean isFormat = type == 5;
        CommonDialog.getOrCreate(this).setTitle(title).setPersistent(isFormat).setContentAndColor(content, getResources().getColor(R.color.basis_black)).setCancelTextAndColor(cancelText, getResources().getColor(R.color.basis_gray)).setConfirmTextAndColor(confirmText, getResources().getColor(R.color.color_remove)).setListener(new DialogActionListener() {

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                // Cancelling type 3 flips the face switch back on, because the click had already
                // turned it off before the dialog appeared.
                if (3 == type) {
                    if (faceSwitch.isChecked()) {
                        faceSwitch.setChecked(false);
                    } else if (!faceSwitch.isChecked()) {
                        faceSwitch.setChecked(true);
                    }
                }
            }

            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();

                if (1 == type) {
                    formatSdCard();
                } else if (2 == type) {
                    // Queues the repeated format commands before the server call, so they are sent
                    // whether or not the reset request succeeds.
                    sendFormatProgress(3, true);
                    postResetEvent(deviceId);
                } else if (3 == type) {
                    //关闭面部阻挡
                    sendIoCtrl("BLOCK_DETECT,0");
                    // Recorded so a later connection failure reported to receiveTutkConnectMessage
                    // turns the face switch back on.
                    switchState = "close";
                } else if (4 == type) {
                    sendIoCtrl("RESET_WIFI");

                } else if (5 == type) {
                    sendIoCtrl("FACE_SNAPSHOT,0");
                    pendingSetting = "close";
                } else if (6 == type) {
                    sendIoCtrl("REBOOT_DEVICE");
                    // The main screen opens one second after the reboot command, whatever the
                    // device replies.
                    new Handler().postDelayed(() -> {
                        ARouter.getInstance().build("/app/MainActivity").navigation();
                    }, 1000);
                }
            }
        }).show();
    }

    // 定时向设备发送SD卡格式化指令的Handler类
    static class ActivityHandler extends Handler {
        /**
         * A static nested class holds no hidden reference to the activity, and the weak reference
         * lets pending delayed messages not keep it alive. Once the activity is collected, the
         * next message is dropped and the chain stops.
         */
        private WeakReference<BabyProSettingActivity> activityRef;

        ActivityHandler(BabyProSettingActivity object) {
            activityRef = new WeakReference<>(object);
        }

        /**
         * Decrements before sending: a message with arg1 2 sends FORMAT_SDCARD and schedules one
         * with 1, which sends again and passes 0, ending the chain. Messages with any other what
         * are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BabyProSettingActivity obj = activityRef.get();
            if (obj == null) {
                return;
            }
            switch (msg.what) {
                case MSG_WHAT_FORMAT_SDCARD:
                    int count = msg.arg1 - 1;
                    obj.sendIoCtrl("FORMAT_SDCARD");
                    obj.sendFormatProgress(count, false);
                    break;
            }
        }
    }

}
