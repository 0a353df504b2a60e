/*
 * Settings screen for a connected camera device. It reads the device id, name and permission from
 * the launching intent, adds a listener to the shared stream session, and sends a heartbeat
 * command every five seconds on a single-thread scheduler. Status replies (IO control type 801)
 * are passed to MessageHandler, which fills the fields, the SD card row, the watermark switch and
 * the firmware tip, and may start a server version lookup. Row clicks open other screens or send
 * text commands on channel 0 through sendCommand. Unbinding runs pushUnbindMessage, then
 * deleteDevice, then possibly unbindDevice, each started from the previous request's success
 * callback.
 */
package com.bridarex.chair.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.SwitchCompat;

import com.DalleNex.IOTC.MyCamera;
import com.google.gson.Gson;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.bean.FirmwareVersionBean;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.BaseCallback;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.bridarex.baselib.util.SimThumbnailUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.chair.R;
import com.bridarex.chair.base.ChairApplication;
import com.bridarex.chair.bean.ChairConnectTutkBean;
import com.bridarex.device_share.manager.DeviceShareLauncher;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import kotlin.Unit;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.alibaba.android.arouter.launcher.ARouter;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;

import app.reminder.EnabledSetting;
import app.reminder.KeyValueCell;

import app.config.ServerConfig;

import app.chair.RequestParams;

import app.dialog2.UnbindDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;

import listener.DialogActionListener;

/**
 * Row clicks are routed to onClick through setOnClickListener(this), which works because the base
 * activity accepts view click listeners; the title bar's left button goes to onLeftViewClick.
 */
public class ChairSettingActivity  extends  BaseActivity implements TitleLayout.OnLeftViewClickListener {

    public TitleLayout titleLayout;
    public TextView cameraNameText;
    public TextView firmwareTipsText;
    public TextView sdCardStatusText;
    public TextView unbindText;
    public RelativeLayout cameraNameLayout;
    public RelativeLayout cameraShareLayout;
    public RelativeLayout cameraInfoLayout;
    public RelativeLayout firmwareUpdateLayout;
    public RelativeLayout formatSdCardLayout;
    public RelativeLayout resetWifiLayout;
    public RelativeLayout instructionsLayout;
    public SwitchCompat watermarkSwitch;

    /**
     * Set only by getCameraEventBus from a sticky "myCamera" event; while it is null, sendCommand
     * and fetchLatestVersion do nothing and isCameraOnline is false.
     */
    public MyCamera camera;
    /**
     * Read from shared preferences under "USERUID" in onCreate and sent with both delete requests
     * in deleteDevice.
     */
    public String userUid = "";
    public String deviceId;
    public String deviceName;
    /**
     * Taken from the intent extra and passed to deleteDevice as rtype: nonzero selects the
     * share-removal endpoint, zero selects the owner unbind endpoint followed by unbindDevice.
     */
    public int permissionStatus;
    /**
     * Scene returned by the rename screen; when set, it is preferred over the camera's access code
     * the next time the rename screen opens.
     */
    public String sceneName;
    public UnbindDialog unbindHelper;

    /**
     * Raw VER text from the device; when it contains a slash, only the part before the first slash
     * is used as latestVersion, e.g. "105/3" gives "105".
     */
    public String version;
    public String cameraModel;
    public String wifiSsid;
    public String ipAddress;
    public String macAddress;
    public String wifiSignal;
    public String battery;
    public String firmwareVersion;
    /**
     * Taken from the server's file name, from after the first dot up to ".zip"; it stays null if
     * the name has no ".zip".
     */
    public String currentVersion;
    public String latestVersion;
    /**
     * Becomes true once the server version is larger than the device version; after that, status
     * reports no longer start fetchLatestVersion.
     */
    public boolean updateAvailable = false; //检测更新标志位
    /**
     * Empty until the first LOGO value arrives, so the switch starts unchecked; "0" means checked
     * and any other value means unchecked.
     */
    public String logoState = "";
    public ActivityResultLauncher<Intent> intentLauncher;

    /**
     * Last parsed status report; the worker thread in fetchLatestVersion polls this field until it
     * is non-null.
     */
    public ChairConnectTutkBean deviceInfo;
    /**
     * Holds the activity only weakly, so queued or delayed messages such as the ten-second
     * countdown do not keep a finished screen alive; messages that arrive after the screen is
     * collected are dropped.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<ChairSettingActivity> activityRef;

        public MessageHandler(ChairSettingActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ChairSettingActivity ctx = this.activityRef.get();
            if (ctx == null) return;
            // what 0 is one step of the SD card format countdown and what 3 carries a JSON status
            // report from the session listener.
            switch (msg.what) {
                case 0: // 格式化SD卡
                    // Trace from sendCountdown(3, true): arg1 3 sends FORMAT_SDCARD and queues
                    // arg1 2 after 10 s, then arg1 1 after another 10 s; the last step calls
                    // sendCountdown(0) and queues nothing, so the command goes out three times, 10
                    // s apart.
                    int countTime = msg.arg1;//获得传递的整数数据
                    int time = countTime - 1;
                    ctx.sendCommand("FORMAT_SDCARD");
                    ctx.sendCountdown(time, false);
                    break;
                case 3: //读取tutk数据
                    Bundle data = msg.getData();
                    String jsonStr = data.getString("IOCtrlData");
                    if (!JsonUtil.isJsonString(jsonStr)) return;
                    ctx.deviceInfo = new Gson().fromJson(jsonStr, ChairConnectTutkBean.class);
                    // Each value is copied only when non-empty, so a partial report keeps the
                    // values of earlier reports.
                    if (!TextUtils.isEmpty(ctx.deviceInfo.getCAMERA_MODEL())) {
                        ctx.cameraModel = ctx.deviceInfo.getCAMERA_MODEL(); //设备型号
                    }
                    if (!TextUtils.isEmpty(ctx.deviceInfo.getVER())) {
                        ctx.version = ctx.deviceInfo.getVER();
                    }
                    if (!TextUtils.isEmpty(ctx.deviceInfo.getWIFI_SSID())) {
                        ctx.wifiSsid = ctx.deviceInfo.getWIFI_SSID();
                    }
                    if (!TextUtils.isEmpty(ctx.deviceInfo.getWIFI_SIGNAL())) {
                        ctx.wifiSignal = ctx.deviceInfo.getWIFI_SIGNAL();
                    }
                    if (!TextUtils.isEmpty(ctx.deviceInfo.getIP_ADDR())) {
                        ctx.ipAddress = ctx.deviceInfo.getIP_ADDR();
                    }
                    if (!TextUtils.isEmpty(ctx.deviceInfo.getMAC_ADDR())) {
                        ctx.macAddress = ctx.deviceInfo.getMAC_ADDR();
                    }
                    if (!TextUtils.isEmpty(ctx.deviceInfo.getBATTERY())) {
                        ctx.battery = ctx.deviceInfo.getBATTERY();
                    }
                    if (!TextUtils.isEmpty(ctx.deviceInfo.getLOGO())) {
                        if ("0".equals(ctx.deviceInfo.getLOGO())) {
                            ctx.watermarkSwitch.setChecked(true);
                        } else {
                            ctx.watermarkSwitch.setChecked(false);
                        }
                        ctx.logoState = ctx.deviceInfo.getLOGO();
                    }
                    if (!TextUtils.isEmpty(ctx.deviceInfo.getSD_STATE())) {
                            // SD_STATE "1" shows no card and disables the format row; any other
                            // non-empty value shows normal and enables it.
                            if ("1".equals(ctx.deviceInfo.getSD_STATE())) {
                                ctx.sdCardStatusText.setText("无SD卡");
                                ctx.formatSdCardLayout.setEnabled(false);
                            }else {
                                ctx.sdCardStatusText.setText("正常");
                                ctx.formatSdCardLayout.setEnabled(true);
                            }
                    }
                    if (!TextUtils.isEmpty(ctx.deviceInfo.getFIRMWARE())) {
                        ctx.firmwareVersion = ctx.deviceInfo.getFIRMWARE();
                        // FIRMWARE "1" shows the red update tip. Any other value hides the tip and
                        // derives latestVersion from the version just stored; every such report
                        // starts a server lookup until updateAvailable becomes true.
                        if ("1".equals(ctx.firmwareVersion)) {
                            ctx.firmwareTipsText.setVisibility(View.VISIBLE);//版本更新红点提示
                        } else {
                            if (ctx.version != null && ctx.version.contains("/")){
                                ctx.latestVersion = ctx.version.substring(0,ctx.version.indexOf("/"));
                            }else {
                                ctx.latestVersion = ctx.version;
                            }
                            ctx.firmwareTipsText.setVisibility(View.GONE);//固件已是最新版本
                            if (!ctx.updateAvailable) {
                                ctx.fetchLatestVersion();//检测更新
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }
    public MessageHandler messageHandler;

    /**
     * Only IO control data is handled; the audio, frame, session and video callbacks are left
     * empty.
     */
    public final CameraDataCallback cameraListener = new CameraDataCallback() {

        @Override
        public void receiveAudioData(StreamClient sender, int sessionChannel, byte[] data, byte[] strAudioPara, int frameCount) {
        }

        @Override
        public void receiveFrameInfo(StreamClient sender, int sessionChannel, int bitRate, boolean isNetworkPartial, boolean switchOnMarker, boolean frameEndMarker, int timeStamp, byte[] extraPayload) {

        }

        @Override
        public void receiveIOCtrlData(StreamClient sender, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
            // Bytes are decoded as UTF-8, trimmed and stripped of U+FFFD replacement characters,
            // which stand for undecodable bytes. The text is forwarded as a what-3 message, so the
            // views are changed on the handler's thread, which is the main thread because the
            // handler is created in onCreate.
            if (801 == avIOCtrlMsgType) {
                String resStr = new String(data, StandardCharsets.UTF_8);
                resStr = resStr.trim().replace("\uFFFD", "");
                if (!JsonUtil.isJsonString(resStr)) return;
                Message msg = new Message();
                msg.what = 3;
                Bundle bundle = new Bundle();
                bundle.putString("IOCtrlData", resStr);//要传递的String
                msg.setData(bundle);//把bundle放到message中
                messageHandler.sendMessage(msg);//发送数据msg
            }
        }

        @Override
        public void receiveSessionInfo(StreamClient sender, int resultCode) {
        }

        @Override
        public void receiveVideoData(StreamClient sender, int sessionChannel, byte[] data, byte[] frameInfo, int frameCount) {
        }
    };
    /**
     * Taken from ChairApplication; if none exists, a new StreamClient is created, which
     * isCameraOnline reports as not connected unless it connects later.
     */
    public StreamClient cameraSession;
    /**
     * After shutdown an executor service cannot be restarted, so once this screen stops the
     * heartbeat it stays stopped for this instance.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Cleared before the scheduler is shut down, so a tick that still fires in between sends
     * nothing.
     */
    public boolean heartbeatRunning = false; // 控制心跳任务执行与停止
    public final void sendHeartbeat() {
        if (heartbeatRunning) {
            sendCommand("HEART_TUTK");
        }
    }
    private void stopScheduler() {
        if (!scheduler.isShutdown()) {
            scheduler.shutdown();
        }
    }

    private boolean isCameraOnline() {
        // Requires the camera object, a connected session and a connected channel 0; this check
        // guards formatting, Wi-Fi reset, the watermark switch and the CHECK_ONLINE command in
        // onResume.
        return camera != null && cameraSession != null && cameraSession.isConnected() && cameraSession.isChannelConnected(0);
    }
    /**
     * Posts device type parameters built from the camera's online status and compares the server
     * version with the one the device reports.
     */
    private void fetchLatestVersion() {
        if (camera == null) return;
        String url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0);
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(this.camera.getOnlineStatus())), new BaseCallback<FirmwareVersionBean>() {
            @Override
            public void onError(Call call, IOException e) {
            }

            @Override
            public void onSuccess(FirmwareVersionBean bean) {
                if (bean == null) {
                    ToastUtil.showCenter(ChairSettingActivity.this, getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                if (bean.getIs_success() == 1) {
                    // Example: a data value of "fw.120.zip" gives currentVersion "120". Without
                    // ".zip", currentVersion keeps its old value, and a null value makes the later
                    // parseInt throw NumberFormatException, which is caught below.
                    if (bean.getData().contains(".zip")){
                        currentVersion = bean.getData().substring(bean.getData().indexOf(".") + 1, bean.getData().indexOf(".zip"));
                    }

                    // waits until the device has reported its info
                    new Thread(() -> {
                        while (deviceInfo == null) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Reads VER from whichever report is current when polling ends; a missing
                        // VER ends the check.
                        String ver = deviceInfo.getVER();
                        if (ver == null) return;
                        if (ver.contains("/")){
                            latestVersion = ver.substring(0,ver.indexOf("/"));
                        }else {
                            latestVersion = ver;
                        }
                        // Both values are compared as decimal integers; text that is not a number
                        // ends the check without an update. updateAvailable then stops later
                        // reports from fetching again.
                        try {
                            if (Integer.parseInt(currentVersion)  > Integer.parseInt(latestVersion)) {
                                // Example: server "120" and device "105/3" compare 120 > 105, so
                                // "CHECK_UPDATE,120" is sent and no further lookups start.
                                sendCommand("CHECK_UPDATE," + currentVersion);

                                updateAvailable = true;
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * With no extras the screen finishes before the session is touched, so no listener is added
     * and no heartbeat is scheduled.
     */
    private void initData() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }
        deviceId = extras.getString("deviceId");
        deviceName = extras.getString("deviceName");
        permissionStatus = extras.getInt("permissionStatus");
        cameraNameText.setText(!TextUtils.isEmpty(deviceName) ? deviceName : "");
        cameraNameText.setSelected(true);
        cameraSession = ChairApplication.getSession();
        if (cameraSession == null) {
            cameraSession = new StreamClient();
        }
        // Added here and removed in onDestroy, so the session stops calling into this screen after
        // it is destroyed.
        cameraSession.addStatusListener(cameraListener);
        heartbeatRunning = true;
        // The first heartbeat runs after 1 s and then every 5 s on the scheduler's single thread.
        scheduler.scheduleAtFixedRate(this::sendHeartbeat, 1, 5, TimeUnit.SECONDS);
    }

    private void initViews() {
        titleLayout = findViewById(R.id.tl_setting);//标题
        cameraNameText = findViewById(R.id.tv_camera_name);//设备名称
        firmwareTipsText = findViewById(R.id.update_firmware_tips);//新版本提示
        sdCardStatusText = findViewById(R.id.tv_sdcard_status);//SD卡状态
        unbindText = findViewById(R.id.camera_unbind);//解绑按钮

        cameraNameLayout = findViewById(R.id.rl_camera_name);//设备名称
        cameraShareLayout = findViewById(R.id.rl_camera_share);//分享设置
        cameraInfoLayout = findViewById(R.id.rl_camera_info);//设备信息
        firmwareUpdateLayout = findViewById(R.id.rl_firmware_update);//固件更新
        formatSdCardLayout = findViewById(R.id.rl_format_sd_card);//格式化SD卡
        resetWifiLayout = findViewById(R.id.rl_reset_wifi);//重置WiFi
        instructionsLayout = findViewById(R.id.rl_instructions);//使用说明
        watermarkSwitch = findViewById(R.id.switch_button_watermark);//水印开关
    }

    /**
     * Uses the views found by initViews, so it must run after it.
     */
    private void setListeners() {
        cameraNameLayout.setOnClickListener(this);
        cameraShareLayout.setOnClickListener(this);
        cameraInfoLayout.setOnClickListener(this);
        firmwareUpdateLayout.setOnClickListener(this);
        formatSdCardLayout.setOnClickListener(this);
        resetWifiLayout.setOnClickListener(this);
        instructionsLayout.setOnClickListener(this);
        unbindText.setOnClickListener(this);
        titleLayout.setOnLeftViewClickListener(this);
        firmwareTipsText.setOnClickListener(this);
        watermarkSwitch.setOnClickListener(this);
    }

    /**
     * Sets the switch from logoState; onClick also calls it when the device is offline, to undo
     * the toggle the click has already made.
     */
    private void updateWatermarkSwitch() {
        if ("0".equals(logoState)) {
            watermarkSwitch.setChecked(true);
        } else {
            watermarkSwitch.setChecked(false);
        }
    }

    /**
     * Receives the rename screen's result through intentLauncher. sceneName is overwritten even
     * when the extra is absent, and the camera's access code is set to that same value.
     */
    private void handleActivityResult(ActivityResult result) {
        Intent data = result.getData();
        if (data == null) {
            return;
        }
        Bundle extras = data.getExtras();
        if (extras == null) {
            return;
        }
        String newName = extras.getString("deviceName");
        String editedScene = (sceneName = extras.getString("intent_device_scene"));
        if (camera != null) {
            camera.setAccessCode(editedScene);
        }
        if (!TextUtils.isEmpty(newName)) {
            deviceName = newName;
            cameraNameText.setText(newName);
        }
    }

    /**
     * Returns Unit so that it can be passed as the dialog's Kotlin callback; starts the unbind
     * chain with type 22 and the stored permission status.
     */
    public final Unit unbindWithPush() {
        pushUnbindMessage(22, permissionStatus, deviceId); //通知其它终端解绑成功
        return Unit.INSTANCE;
    }

    @Override
    public void onLeftViewClick(View view) {
        onBackPressed();
    }

    /**
     * Hands the possibly renamed deviceName back to the caller with RESULT_OK; the scheduler is
     * shut down on a separate thread.
     */
    @Override
    public void onBackPressed() {
        //返回时告知设备列表修改的名称
        heartbeatRunning = false;
        new Thread(() -> {
            stopScheduler();
        }).start();
        Bundle b = new Bundle();
        b.putString("deviceName", deviceName);
        Intent intent = new Intent();
        intent.putExtras(b);
        setResult(RESULT_OK, intent);
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.rl_camera_name) {
            // Scene shown in the rename screen: sceneName if set, otherwise the camera's access
            // code if non-empty, otherwise the default scene string.
            String scene = (camera != null && !TextUtils.isEmpty(camera.getAccessCode()))
                    ? camera.getAccessCode()
                    : getString(R.string.scene_default);
            Router.navigateToRenameDevice(activity, 22, StringUtils.getString(R.string.baby_setting_name_settings), deviceId, deviceName, !TextUtils.isEmpty(sceneName) ? sceneName : scene, intentLauncher);

        } else if (view.getId() == R.id.rl_camera_share) {
            //设备分享
            DeviceShareLauncher.INSTANCE.openManageActivity(this, 22, deviceId, deviceName);
        } else if (view.getId() == R.id.rl_camera_info) {
            //设备信息
            Bundle bundle = new Bundle();
            // Passes values from the latest status reports; each one is null if no report has
            // supplied it yet.
            bundle.putString("CAMERA_MODEL", cameraModel);
            bundle.putString("VER", version);
            bundle.putString("IP", ipAddress);
            bundle.putString("WIFI_SIGNAL", wifiSignal);
            bundle.putString("WIFI_SSID", wifiSsid);
            bundle.putString("MAC_ADDRESS", macAddress);

            ARouter.getInstance().build("/chair/ChairCameraInfoActivity")
                    .with(bundle)
                    .navigation(this.activity);
        } else if (view.getId() == R.id.rl_firmware_update) {
            Bundle bundle1 = new Bundle();
            bundle1.putString("deviceId", deviceId);
            bundle1.putString("VER", version);
            bundle1.putString("baby_FIRMWARE", firmwareVersion);
            bundle1.putString("BATTERY", battery);
            // The camera is posted as a sticky event under the key "camera" before navigation, so
            // the firmware screen can receive it when it registers; the screen is opened with
            // request code 13.
            EventBus.getDefault().postSticky(new KeyValueCell("camera", camera));
            ARouter.getInstance().build("/chair/ChairFirmwareUpdateNewActivity")
                    .with(bundle1)
                    .navigation(this.activity,13);
        } else if (view.getId() == R.id.rl_format_sd_card) {
            //格式化SD卡
            if (isCameraOnline()) {
                // Dialog type 1 selects the format branch in showConfirmDialog.
                showConfirmDialog(1, "", this.activity.getResources().getString(R.string.format_sd_card_prompt));
            } else {
                ToastUtil.showBottom2(this.activity, this.activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (view.getId() == R.id.rl_reset_wifi) {
            //重置WiFi
            if (isCameraOnline()) {
                // Dialog type 2 selects the Wi-Fi reset branch, which sends RECON.
                showConfirmDialog(2, "", this.activity.getResources().getString(R.string.setting_reset_wifi_prompt));
            } else {
                ToastUtil.showBottom2(this.activity, this.activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (view.getId() == R.id.rl_instructions) {
            //使用说明
            ARouter.getInstance().build("/app/InstructionsActivity").withString("FLAG_AROUT","CHAIR").navigation();// 跳转到使用说明页面
        } else if (view.getId() == R.id.camera_unbind) {
            showUnbindDialog(); //设备解绑
        }else if (view.getId() == R.id.switch_button_watermark) {
            //水印开关
            if (isCameraOnline()) {
                // The switch has already toggled when onClick runs, so a checked switch sends
                // ",0", which matches logoState "0" meaning checked.
                if (watermarkSwitch.isChecked()) {
                    sendCommand("DISABLE_LOGO_DISP,0");
                } else {
                    sendCommand("DISABLE_LOGO_DISP,1");
                }
            } else {
                updateWatermarkSwitch();
                ToastUtil.showBottom2(this.activity, this.activity.getResources().getString(R.string.device_not_online_tips));
            }
        }
    }
    /**
     * Because the subscription is sticky, a camera posted before registration is delivered as soon
     * as onCreate registers; only the key "myCamera" with a non-null value replaces the field.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getCameraEventBus(KeyValueCell keyValueCell) {
        if (keyValueCell.getKey().equals("myCamera")) {
            if (keyValueCell.getValue() != null) {
                camera = (MyCamera) keyValueCell.getValue();
            }
        }
    }

    /**
     * Sends a signed request carrying only the device id. After a success callback it opens
     * ChairMainActivity 2 s later, whatever is_success holds; on error it only hides the loading
     * view.
     */
    private void resetDevice(String deviceId) {
        showLoading();
        String url = ServerConfig.getServerPath("order/dc/event/resetEvent", 0);
        Map<String, String> stringParams = RequestParams.deviceIdParams(deviceId);
        OkHttp3Utils.getInstance().postSigned(url, stringParams, new BaseCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                hideLoading();
            }

            @Override
            public void onSuccess(BaseBean bean) {
                hideLoading();
                if (bean.getIs_success() == 1) {

                }
                new Handler().postDelayed(() ->
                    ActivityNavigator.startActivity(ChairSettingActivity.this, ChairMainActivity.class, null)
                , 2_000);
            }
        });
    }

    // 通知额外用户，当前设备解绑
    private void pushUnbindMessage(final int btype, final int rtype, final String did) {
        // With an empty id nothing is sent and no loading view appears. On success, deleteDevice
        // runs without the bean being checked, and the loading view stays up until deleteDevice's
        // callback hides it.
        if (TextUtils.isEmpty(did)) {
            return;
        }
        showLoading();
        final String url = ServerConfig.getServerPath("/push/jpush/pushMessage", 0);
        String body = RequestParamBuilder.buildDeviceEventParams(did, DateTimeHelper.formatDateTime(System.currentTimeMillis()), "unBindSubAccount", "");
        Map<String, String> stringParams = UrlParamUtil.toDataMap(body);

        OkHttp3Utils.getInstance().postAsync(url, stringParams, new BaseCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                hideLoading();
            }

            @Override
            public void onSuccess(BaseBean bean) {
                deleteDevice(btype, rtype, did);
            }
        });
    }

    /**
     * The dialog is created once and reused; confirming it runs unbindWithPush.
     */
    private void showUnbindDialog() {
        if (unbindHelper == null) {
            unbindHelper = new UnbindDialog(this);
        }
        unbindHelper.show(this::unbindWithPush);
    }
    /**
     * rtype nonzero removes this user's shared access; zero unbinds the device with btype and then
     * continues in unbindDevice after success.
     */
    public final void deleteDevice(int btype, int rtype, String did) {
        String url;
        String str;
        if (rtype != 0) {
            url = ServerConfig.getServerPath("bind/bind/delShareDevice", 0);
            str = RequestParams.userParams(did, userUid);
        } else {
            url = ServerConfig.getServerPath("bind/bind/unBabyBindDevice", 0);
            str = RequestParams.deviceTypeParams(did, userUid, btype); //手机解除绑定
        }
        Map<String, String> stringParams = UrlParamUtil.toDataMap(str);
        OkHttp3Utils.getInstance().postAsync(url, stringParams, new BaseCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                hideLoading();
                ToastUtil.showBottom2(ChairSettingActivity.this, getResources().getString(R.string.doorbell_unbind_fail));
            }

            @Override
            public void onSuccess(BaseBean bean) {
                hideLoading();
                if (bean == null) {
                    ToastUtil.showCenter(ChairSettingActivity.this, getResources().getString(R.string.failed_to_get_data));
                } else if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(ChairSettingActivity.this, true, true);
                } else if (1 == bean.getIs_success()) {
                    // The owner path hands cleanup to unbindDevice. The share path cleans up here:
                    // it deletes the type-22 thumbnail folder, posts EnabledSetting(false), opens
                    // the main screen and finishes.
                    if (rtype == 0) {
                        unbindDevice(did, btype);
                        return;
                    }
                    com.blankj.utilcode.util.FileUtils.delete(SimThumbnailUtils.getThumbnailDir(activity, 22, did));
                    EventBus.getDefault().post(new EnabledSetting(false));
                    ARouter.getInstance().build("/app/MainActivity").navigation();
                    ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_delete_successful));
                    finish();
                } else {
                    ToastUtil.showErrorCode(activity, bean.getIs_success());
                }
            }
        });
    }

    /**
     * Sends the same signed reset request as resetDevice. Only is_success 1 deletes the thumbnails
     * for the given type, posts EnabledSetting(false), opens the main screen and finishes; any
     * other result only hides the loading view.
     */
    public final void unbindDevice(final String deviceId, final int type) {
        showLoading();
        String url = ServerConfig.getServerPath("order/dc/event/resetEvent", 0);
        Map<String, String> stringParams = RequestParams.deviceIdParams(deviceId);
        OkHttp3Utils.getInstance().postSigned(url, stringParams, new BaseCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                hideLoading();
            }

            @Override
            public void onSuccess(BaseBean bean) {
                hideLoading();
                if (bean.getIs_success() == 1) {
                    ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.doorbell_unbind_successful));
                    com.blankj.utilcode.util.FileUtils.delete(SimThumbnailUtils.getThumbnailDir(activity, type, deviceId));
                    EventBus.getDefault().post(new EnabledSetting(false));
                    ARouter.getInstance().build("/app/MainActivity").navigation();
                    ChairSettingActivity.this.finish();
                }
            }
        });
    }
    /**
     * send true queues the message at once and false queues it after 10 s; a count of 0 or less
     * ends the countdown.
     */
    private void sendCountdown(int countTime, boolean send) {//倒计时
        if (countTime > 0) {
            Message msg = new Message();
            msg.what = 0;
            msg.arg1 = countTime;//存入数据到msg中，arg1参数为整型；
            if (send) {
                messageHandler.sendMessage(msg);
            } else {
                messageHandler.sendMessageDelayed(msg, 10_000);
            }
        }
    }
    /**
     * Passes the command and the camera's IP address to encryptIfEnabled and sends the result as
     * IO control type 800 on channel 0. It is silently dropped if the camera or session is null or
     * the result is empty.
     */
    private void sendCommand(String deviceCommand) {
        if (camera != null) {
            String cmd = EncryptUtils.INSTANCE.encryptIfEnabled(deviceCommand, camera.getIpAddress(), true);
            if (cameraSession != null && !TextUtils.isEmpty(cmd)) {
                cameraSession.sendIOCtrlToChannel(0, 800, cmd.getBytes());
            }
        }
    }

    private void showConfirmDialog(final int type, String title, String content) {
        // cancelColor and resetColor hold the button label texts; the colours are passed
        // separately below.
        String cancelColor = activity.getResources().getString(R.string.Cancel);
        String resetColor = activity.getResources().getString(R.string.confirm);
        CommonDialog.getOrCreate(activity)
                .setTitle(title)//标题
                .setPersistent(false)//点击非内容区域与返回键是否关闭
                .setContentAndColor(content, activity.getResources().getColor(R.color.basis_black))//内容
                .setCancelTextAndColor(cancelColor, activity.getResources().getColor(R.color.basis_gray))//取消按钮
                .setConfirmTextAndColor(resetColor, activity.getResources().getColor(R.color.color_remove))//确认按钮
                .setListener(new DialogActionListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        // Confirming a format starts the three-step FORMAT_SDCARD countdown and
                        // also sends the reset request through resetDevice.
                        if (1 == type) {//格式化SD卡
                            sendCountdown(3, true);
                            resetDevice(deviceId);
                        } else if (2 == type) {//重置WIFI
                            sendCommand("RECON");
                        }
                    }
                })
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dark status bar icons on a white status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        // Registering first delivers any sticky camera event at once, so camera is set before
        // initData and updateWatermarkSwitch run.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);//注册
        }
        userUid = SpUtils.getString(this, "USERUID");
        // Created before initData adds the session listener, because that listener posts to this
        // handler.
        messageHandler = new MessageHandler(this);
        setContentView(R.layout.chair_activity_setting);
        // Activity result launchers must be registered before the activity is started, so this
        // stays in onCreate.
        intentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleActivityResult);

        initViews();
        setListeners();
        initData();
        updateWatermarkSwitch();
    }
    @Override
    public void onResume() {
        super.onResume();
        if (isCameraOnline()) {
            // Asks the device for its state each time the screen resumes while the device is
            // online.
            sendCommand("CHECK_ONLINE");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops heartbeat sends, shuts the scheduler down off the main thread, closes the unbind
        // dialog, detaches from the shared session and unregisters from EventBus.
        heartbeatRunning = false;
        new Thread(this::stopScheduler).start();
        if (unbindHelper != null) {
            unbindHelper.dismiss();
        }
        if (cameraSession != null) {
            cameraSession.removeStatusListener(cameraListener);
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
