/*
 * Shows a device's firmware version, lets the user start a firmware upgrade, and follows that
 * upgrade to success or failure. Version data comes first from the intent extras and later from
 * device JSON, which arrives either through the stream session callback and UiHandler or as a
 * sticky LabelHolder event. That JSON is split into current and target versions and decides which
 * view state is drawn. Starting an upgrade checks the battery, locks input by clearing idle, and
 * sends a command over the session. Ninety seconds later a 10-second timer begins asking the
 * server whether the update succeeded. The handler, the timer and the HTTP callbacks all share
 * state through the public fields.
 */
package com.bridarex.chair.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.google.gson.Gson;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.FirmwareAlphaVersionBean;
import com.bridarex.baselib.bean.FirmwareVersionBean;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.chair.R;
import com.bridarex.chair.base.ChairApplication;
import com.bridarex.chair.bean.ChairConnectTutkBean;
import com.bridarex.device.x5web.X5WebLauncher;
import com.tutk.IOTC.IOTCAPIs;

import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;
import app.chair.RequestParams;
import app.config.ServerConfig;
import app.reminder.KeyValueCell;
import app.reminder.KeyValueNode;
import app.reminder.LabelHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * ARouter resolves this screen by this path, and the screen reaches the main screen and the
 * alpha-info screen the same way.
 */
@Route(path = "/chair/ChairFirmwareUpdateNewActivity")
public class ChairFirmwareUpdateNewActivity  extends BaseActivity  {
    /**
     * Moves session callbacks and timer ticks onto the thread that built it, which is the main
     * thread because onCreate creates it. Message codes are 3 for device JSON, 4 for session
     * status, 293 to start OTA polling, and 294 to leave for the main screen. The activity is held
     * only weakly.
     */
    public static class UiHandler extends Handler {
        public final WeakReference<ChairFirmwareUpdateNewActivity> activityRef;

        public UiHandler(ChairFirmwareUpdateNewActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ChairFirmwareUpdateNewActivity activity = this.activityRef.get();
            switch (msg.what) {
                case 3: {
                    // This string has already been decoded, trimmed and checked as JSON in
                    // cameraListener.receiveIOCtrlData.
                    String IOCtrlData = msg.getData().getString("IOCtrlData");

                    if (JsonUtil.isJsonString(IOCtrlData)) {
                        Gson gson = new Gson();
                        activity.connectBean = gson.fromJson(IOCtrlData, ChairConnectTutkBean.class);
                        if (activity.connectBean != null) {

                            // The version display is redrawn only while idle, so the upgrade
                            // status text stays up during an upgrade. The battery and beta-failure
                            // checks below still run in both cases.
                            if (activity.idle) {
                                activity.logoView.setImageResource(R.drawable.baby_camera_update_nomal);
                                if (activity.connectBean.getFIRMWARE() != null) {
                                    activity.firmwareFlag = activity.connectBean.getFIRMWARE();
                                    if (activity.connectBean.getVER() != null) {
                                        activity.deviceVersion = activity.connectBean.getVER();
                                    }

                                    // VER has the form current/target. For example, "105/106"
                                    // gives currentVersion "105" and targetVersion "106", while
                                    // "106" alone sets both to "106".
                                    if (activity.deviceVersion.contains("/")) {
                                        activity.currentVersion = activity.deviceVersion.substring(0, activity.deviceVersion.indexOf("/"));
                                        activity.targetVersion = activity.deviceVersion.substring(activity.deviceVersion.indexOf("/") + 1);
                                    } else {
                                        activity.currentVersion = activity.deviceVersion;
                                        activity.targetVersion = activity.deviceVersion;
                                    }
                                    // Flag "1" with an odd target stores status 2 and leaves the
                                    // view as it is. For example, "107" gives 107 % 2 = 1. An even
                                    // target such as "106" shows the new version and stores 0.
                                    // Integer.valueOf needs the target to be an integer string.
                                    if ("1".equals(activity.firmwareFlag)) {
                                        if (!TextUtils.isEmpty(activity.targetVersion) && Integer.valueOf(activity.targetVersion) % 2 != 0) {
                                            SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + activity.camera.getDeviceNickname(), 2);
                                        } else {
                                            activity.showNewVersion();
                                            SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + activity.camera.getDeviceNickname(), 0);
                                        }

                                    } else {
                                        // A flag other than "1" resets the stored status to 0 only
                                        // when isApplyExpired is true. The current version is
                                        // always shown.
                                        if (activity.isApplyExpired()) {
                                            SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + activity.camera.getDeviceNickname(), 0);
                                        }
                                        activity.showCurrentVersion();
                                    }
                                }
                            }
                            if (!TextUtils.isEmpty(activity.connectBean.getBATTERY())) {
                                // Keeping batteryLevel fresh lets the low-battery check in
                                // startUpgrade use the latest reading.
                                activity.batteryLevel = activity.connectBean.getBATTERY();
                            }
                            // A BETA_UPGRADE reply with download result "0" ends the upgrade at
                            // once. It unlocks input, shows the failure state, stops the timer,
                            // and drops a pending 293 so polling never starts.
                            if ("BETA_UPGRADE".equals(activity.connectBean.getREQUEST_CMD())&&"0".equals(activity.connectBean.getBetaDownloadResult()))
                            {
                                activity.idle = true;
                                activity.hasAlphaVersion=false;
                                activity.showDownloadFailed();
                                activity.cancelTimers();
                                activity.uiHandler.removeMessages(293);
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    int SessionCode = msg.getData().getInt("SessionCode");
                    // Code 2 asks the device again with CHECK_ONLINE, and code 1 does nothing. Any
                    // other code shows the failure view, but only after startTutkSession has set
                    // tutkRegistered.
                    if (2 == SessionCode || !activity.tutkRegistered || 1 == SessionCode) {
                        if (2 == SessionCode) {
                            activity.sendCommand("CHECK_ONLINE");
                        }
                    } else {
                        activity.versionInfoView.setVisibility(View.GONE);
                        activity.logoView.setImageResource(R.drawable.baby_camera_update_nomal);
                        activity.showVersionFailed();
                    }
                    break;
                }
                case 293: {
                    // polls the OTA result every 10 seconds
                    activity.cancelTimers();
                    // The first tick runs at once, with progress at 0, and checks immediately.
                    // Ticks two and three only raise progress to 20 and 30. From tick four
                    // (progress 40) every tick checks, so checks fall at 0 s, 30 s, 40 s, 50 s and
                    // so on after polling starts.
                    activity.pollTimer=new Timer();
                    activity.pollTask = new TimerTask() {
                        private void pollStep() {
                            if (activity.progress == 0) {
                                activity.checkOtaResult();
                            }
                            activity.progress += 10;
                            if (activity.progress >= 40) {
                                activity.checkOtaResult();
                            }
                        }
                        @Override
                        public void run() {
                            // TimerTask.run executes on the Timer's own thread. Posting pollStep
                            // keeps progress updates and checkOtaResult calls on the handler's
                            // thread.
                            activity.uiHandler.postDelayed(this::pollStep, 0L);
                        }
                    };
                    // The first run has no delay, and later runs come every 10000 ms.
                    activity.pollTimer.schedule(activity.pollTask, 0L, 10000L);
                    break;
                }
                case 294: {
                    activity.cancelTimers();
                    // Sent 4 s after a successful OTA check. It stops polling, opens the main
                    // screen and closes this one.
                    ARouter.getInstance().build("/app/MainActivity").navigation();
                    ActivityNavigator.finish(activity);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Sent with the OTA result query and passed to the alpha-info screen.
     */
    public String deviceId = "";
    public StreamClient session;
    public MyCamera camera;
    public String firmwareFlag;
    public String currentVersion;
    public String targetVersion="";
    /**
     * False from startUpgrade until a success or failure result. While false, back and touch input
     * are swallowed and version redraws are skipped.
     */
    public boolean idle = true;
    /**
     * Grows by 10 on each poll tick. A failing OTA check ends the upgrade only once it reaches
     * 310.
     */
    public int progress=0;
    /**
     * Decides where back goes: the main screen when true, otherwise this screen just closes.
     */
    public boolean hasAlphaVersion;
    public ChairConnectTutkBean connectBean;
    public String batteryLevel;
    public String cameraUid;
    /**
     * Raw VER text, possibly of the form current/target, which both readIntentExtras and the
     * device JSON split.
     */
    public String deviceVersion=" ";
    /**
     * Set by startTutkSession. Session failures are reported in the UI only after that.
     */
    public boolean tutkRegistered;
    public Timer pollTimer;
    public TimerTask pollTask;
    public String alphaVersion;
    public String alphaVersionContent;
    /**
     * Time of the last swallowed input while busy, refreshed at most once every 5 s.
     */
    public long lastClickTime;

    public TitleLayout titleLayout;
    public TextView versionInfoView;
    public AppCompatImageView logoView;
    public Button updateButton;
    public TextView getBeatView;
    public UiHandler uiHandler;

    /**
     * Must run before readIntentExtras, which already changes updateButton and versionInfoView.
     */
    private void bindViews() {
        titleLayout = findViewById(R.id.title);
        versionInfoView = findViewById(R.id.tv_version_info);
        logoView = findViewById(R.id.iv_logo);
        updateButton = findViewById(R.id.btn_update);
        getBeatView = findViewById(R.id.btn_get_beat);
    }

    private void bindListeners() {
        // Both views share onViewClicked, which dispatches on the view id.
        updateButton.setOnClickListener(this::onViewClicked);
        getBeatView.setOnClickListener(this::onViewClicked);
        // The title's left button does nothing while an upgrade is running.
        titleLayout.setOnLeftViewClickListener(v -> {
            if (idle) {
                if(hasAlphaVersion)
                    ARouter.getInstance().build("/app/MainActivity").navigation();
                else
                    ActivityNavigator.finish(ChairFirmwareUpdateNewActivity.this);
            }

        });
        titleLayout.setOnRightViewClickListener(v -> {
            X5WebLauncher.openGuidePage(mContext);
        });
    }

    public void onViewClicked(View view) {
        if (view.getId() == R.id.btn_update) {
            // The target version parsed from VER is sent with the command. After
            // showDownloadFailed the same button acts as retry and sends it again.
            startUpgrade("UPGRADE_FIRMWARE," +targetVersion);
            // The stored apply time is cleared to an empty string, so isApplyExpired returns false
            // for this device until a time is stored again.
            SPUtils.getInstance("ApplyFirmwareTime").put("ApplyFirmwareTime_" + camera.getDeviceNickname(), "");
            SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 0);
        } else if (view.getId() == R.id.btn_get_beat) {
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            bundle.putString("VER", deviceVersion);
            bundle.putString("baby_FIRMWARE", firmwareFlag);
            bundle.putString("alpha_version", alphaVersion);
            bundle.putString("alpha_version_content", alphaVersionContent);
            // The camera is posted sticky, so the next screen receives it even if it subscribes
            // after this post.
            EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
            // Request code 295 is matched in onActivityResult, which starts the alpha upgrade when
            // the result is RESULT_OK.
            ARouter.getInstance().build("/baby_pro/BabyProFirmwareUpdateAlphaInfoActivity")
                    .with(bundle)
                    .navigation(this, 295);
        }
    }
    /**
     * Reads the device id, firmware flag, version and battery from the extras, hooks the session
     * listener, and draws the first version state. It closes the screen when there is no intent or
     * no extras.
     */
    @SuppressLint("SetTextI18n")
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            ActivityNavigator.finish(this);
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            ActivityNavigator.finish(this);
            return;
        }
        deviceId = extras.getString("deviceId", "");
        firmwareFlag = extras.getString("baby_FIRMWARE", "0");
        deviceVersion = extras.getString("VER","");
        batteryLevel = extras.getString("BATTERY", "");
        // The application's shared session is reused when there is one. Otherwise a fresh
        // StreamClient is made, and it has not been connected here.
        session = ChairApplication.getSession();
        if (session == null) {
            session = new StreamClient();
        }
        session.addStatusListener(cameraListener);
        if (!TextUtils.isEmpty(deviceVersion)) {
            if (deviceVersion.contains("/")) {
                currentVersion = deviceVersion.substring(0, deviceVersion.indexOf("/"));
                targetVersion = deviceVersion.substring(deviceVersion.indexOf("/") + 1);
            } else {
                targetVersion = deviceVersion;
                currentVersion = deviceVersion;
            }
            // requestNewVersion needs camera. The sticky camera event may already have set it,
            // because EventBus delivers sticky events during register, which onCreate calls first.
            if (!TextUtils.isEmpty(currentVersion)) {
                requestNewVersion();
            }
            // The new version is shown only when the flag is "1" and there is a target to show.
            // For example, "105/" leaves the target empty and falls back to the current view.
            if ("1".equals(firmwareFlag) && !TextUtils.isEmpty(targetVersion)) {
                showNewVersion();
            } else {
                showCurrentVersion();
            }
        } else {
            // Without any version text there is nothing to upgrade to, so the button is hidden and
            // the retry link is offered.
            updateButton.setVisibility(View.GONE);
            showVersionFailed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dark status-bar icons on a white bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.chair_activity_firmware_update_new);
        // The handler must exist before register and readIntentExtras, because sticky events and
        // session callbacks send to it.
        uiHandler = new UiHandler(this);
        bindViews();
        // Registering before readIntentExtras lets the sticky camera event fill camera before
        // requestNewVersion reads it.
        EventBus.getDefault().register(this);
        readIntentExtras();
        bindListeners();
    }
    /**
     * Applies the same steps as UiHandler message 3 to sticky LabelHolder events. The difference
     * is that the text is only checked for being non-empty, not for being JSON.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @SuppressLint("SetTextI18n")
    public void receiveIOCtrlMessage(LabelHolder holder) {
        String IOCtrlData = holder.getLabel();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(IOCtrlData)) {
            connectBean = gson.fromJson(IOCtrlData, ChairConnectTutkBean.class);
            if (connectBean != null) {
                if (idle) {
                    logoView.setImageResource(R.drawable.baby_camera_update_nomal);
                    if (connectBean.getFIRMWARE() != null) {
                        firmwareFlag = connectBean.getFIRMWARE();
                        if (connectBean.getVER() != null) {
                            deviceVersion = connectBean.getVER();
                        }
                        if (deviceVersion.contains("/")) {
                            currentVersion = deviceVersion.substring(0, deviceVersion.indexOf("/"));
                            targetVersion = deviceVersion.substring(deviceVersion.indexOf("/") + 1);
                        } else {
                            currentVersion = deviceVersion;
                            targetVersion = deviceVersion;
                        }
                        if ("1".equals(firmwareFlag)) {
                            // Same parity rule as in the handler. For example, target "107" stores
                            // status 2, while "106" shows the new version and stores 0.
                            if (!TextUtils.isEmpty(targetVersion) && Integer.valueOf(targetVersion) % 2 != 0) {
                                SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 2);
                            } else {
                                showNewVersion();
                                SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 0);
                            }
                        } else {
                            if (isApplyExpired()) {
                                SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 0);
                            }
                            showCurrentVersion();
                        }

                    }
                }

                if (!TextUtils.isEmpty(connectBean.getBATTERY())) {
                    batteryLevel = connectBean.getBATTERY();
                }
                if ("BETA_UPGRADE".equals(connectBean.getREQUEST_CMD())&&"0".equals(connectBean.getBetaDownloadResult()))
                {
                    idle = true;
                    hasAlphaVersion=false;
                    showDownloadFailed();
                    cancelTimers();
                    uiHandler.removeMessages(293);
                }
            }
        }
    }
    /**
     * Only a cell keyed "camera" with a non-null value replaces camera. cameraUid takes the
     * camera's getIpAddress value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getCameraEventBus(KeyValueCell keyValueCell) {
        if(keyValueCell.getKey().equals("camera")&&keyValueCell.getValue()!=null) {
            camera=(MyCamera)keyValueCell.getValue();
            cameraUid=camera.getIpAddress();
        }
    }
    /**
     * While an upgrade runs, dispatchKeyEvent consumes back key presses before they reach this
     * method.
     */
    @Override
    public void onBackPressed() {
        if(hasAlphaVersion)
            ARouter.getInstance().build("/app/MainActivity").navigation();
        else
            ActivityNavigator.finish(ChairFirmwareUpdateNewActivity.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (uiHandler != null) {
            // A null token removes every pending message and posted runnable, including a queued
            // 293 start and a 294 exit.
            uiHandler.removeCallbacksAndMessages(null);
        }        if (session != null) {
            session.removeStatusListener(cameraListener);
        }
        cancelTimers();
        cancelRequests();
    }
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
            case 295:
                if (resultCode == RESULT_OK) {
                    startUpgrade("UPGRADE_FIRMWARE," + alphaVersion);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Removing 293 stops polling that has not started yet. Cancelling the timer and task stops
     * future ticks, and the fields are nulled so message 293 can build fresh ones.
     */
    private void cancelTimers() {
        if (uiHandler != null) {
            uiHandler.removeMessages(293);
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
    }
    /**
     * Runs only after requestNewVersion finds the device already on the latest release, and only
     * with a camera and a stored user id. On success it stores the alpha version number and its
     * description for the alpha-info screen and onResume.
     */
    private void requestAlphaVersion() {
        String apiUrl = ServerConfig.getServerPath("ota/app/ota/v2/getLatestVersion", 0);
        String userUid = SpUtils.getString(this, "USERUID");
        if (camera != null) {
            if (!TextUtils.isEmpty(userUid)) {
                String params = RequestParamBuilder.buildUserDeviceTypeParams(userUid, "555");
                OkHttp3Utils.getInstance().postAsync(apiUrl, UrlParamUtil.toDataMap(params), new JsonCallback<FirmwareAlphaVersionBean>() {
                    @Override
                    public void onSuccess(FirmwareAlphaVersionBean response) {
                        if (response == null) {
                            return;
                        }
                        if (1 == response.getIs_success()) {
                            FirmwareAlphaVersionBean.FirmwareAlphaVersionDetail content = response.getData();
                            if (content != null && content.getVersion().contains(".zip")) {
                                // Takes the text between the first dot and ".zip". For example,
                                // "fw.107.zip" gives "107". Math.min covers names whose only dot
                                // is in ".zip": "fw107.zip" gives substring(5, 5), which is empty.
                                alphaVersion = content.getVersion().substring(Math.min(content.getVersion().indexOf(".") + 1, content.getVersion().indexOf(".zip")), content.getVersion().indexOf(".zip"));
                                alphaVersionContent = content.getContent();
                                String currentFirmwareVer = null;
                                if (connectBean != null) {
                                    currentFirmwareVer = connectBean.getVER();
                                }
                                if (currentFirmwareVer == null) {
                                    if (TextUtils.isEmpty(deviceVersion)) {
                                        return;
                                    }
                                    currentFirmwareVer = deviceVersion;
                                }
                                if (currentFirmwareVer.contains("/")) {
                                    currentFirmwareVer = currentFirmwareVer.substring(0, currentFirmwareVer.indexOf("/"));
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, IOException e) {
                    }
                });
            }
        }
    }

    /**
     * Asks the server for the latest release name and compares it with currentVersion. A match
     * leads on to requestAlphaVersion. The method does nothing before camera is set.
     */
    private void requestNewVersion() {
        String apiUrl = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0);
        if(camera==null)
            return;
        // The camera's getOnlineStatus value is what gets sent as the device type.
        int deviceType = camera.getOnlineStatus();
        String params = RequestParamBuilder.buildDeviceTypeParams(deviceType);
        OkHttp3Utils.getInstance().postAsync(apiUrl, UrlParamUtil.toDataMap(params), new JsonCallback<FirmwareVersionBean>() {
            @Override
            public void onSuccess(FirmwareVersionBean response) {
                if(response == null) {
                    return;
                }
                if (1 == response.getIs_success()) {
                    if (response.getData().contains(".zip")) {
                        // Same parsing as for the alpha version. For example, "fw.106.zip" gives
                        // "106", which is then compared as text with currentVersion.
                        String newVersion = response.getData().substring(Math.min(response.getData().indexOf(".") + 1, response.getData().indexOf(".zip")), response.getData().indexOf(".zip"));
                        if (!TextUtils.isEmpty(currentVersion) && !TextUtils.isEmpty(newVersion)) {
                            if (currentVersion.equals(newVersion)) {
                                requestAlphaVersion();
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(Call call, IOException e) {
            }
        });
    }


    /**
     * Shown when the user taps the retry link. It swaps in the connecting image and text, then
     * reconnects the session.
     */
    private void showConnecting() {
        GlideImageLoader.loadImageResized(mContext, R.drawable.firmware_update_connecting, 268, 268, logoView);
        versionInfoView.setText(getResources().getString(R.string.uopdate_get_versioning_tips));
        versionInfoView.setTextColor(getResources().getColor(R.color.basis_gray));
        versionInfoView.setVisibility(View.VISIBLE);
        startTutkSession();
    }

    private void startTutkSession() {
        // Connects only when the "registTutk" preference is true. The session stays alive for 30 s
        // without traffic, and the session result comes back as handler message 4.
        if (session != null && SpUtils.getBoolean(this, "registTutk")) {
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
            session.addStatusListener(cameraListener);
            // camera must already be set here, because its address and server details are read
            // without a check.
            session.connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
            tutkRegistered = true;
        }
    }
    /**
     * Only the session-status and control-data callbacks do any work. Each one forwards its data
     * to uiHandler, so the handler code runs on the main thread.
     */
    public final CameraDataCallback cameraListener = new CameraDataCallback() {
        @Override
        public void receiveFrameInfo(StreamClient mSession, int avChannel, int frameRate, boolean keyFrame, boolean hasAudio, boolean hasVideo, int frameCount, byte[] frameInfo) {
            // 视频帧信息回调
        }
        @Override
        public void receiveSessionInfo(StreamClient mSession, int result) {
            Message message1 = new Message();
            message1.what = 4;
            Bundle bundle1 = new Bundle();
            bundle1.putInt("SessionCode", result);
            message1.setData(bundle1);
            // result becomes SessionCode, which handler message 4 acts on.
            uiHandler.sendMessage(message1);
        }

        @Override
        public void receiveIOCtrlData(StreamClient mSession, int avChannel, int avIOCtrlMsgType, byte[] data) {
            // The bytes are decoded as UTF-8. Trimming strips padding, and removing U+FFFD drops
            // characters that did not decode, before the JSON check.
            String MSG = new String(data, StandardCharsets.UTF_8);
            MSG = MSG.trim();
            MSG = MSG.replace("\uFFFD", "");
            if (JsonUtil.isJsonString(MSG)) {
                Message message = new Message();
                message.what = 3;
                Bundle bundle = new Bundle();
                bundle.putString("IOCtrlData", MSG);
                message.setData(bundle);
                uiHandler.sendMessage(message);
            }
        }

        @Override
        public void receiveVideoData(StreamClient mSession, int avChannel, byte[] videoBufer, byte[] data, int nLen) {
            // 视频数据回调
        }

        @Override
        public void receiveAudioData(StreamClient mSession, int avChannel, byte[] audioBuffer, byte[] data, int nLen) {
            // 语音数据回调
        }
    };
    /**
     * Asks the server whether this device's OTA has finished. It is called by pollStep, and each
     * result either ends the upgrade or leaves the timer to try again.
     */
    private void checkOtaResult() {
        String apiUrl = ServerConfig.getServerPath("ota/ota/getOtaIfSuccess", 0);
        String params = RequestParams.deviceParams(deviceId);
        OkHttp3Utils.getInstance().postAsync(apiUrl, UrlParamUtil.toDataMap(params), new JsonCallback<FirmwareVersionBean>() {
            @Override
            public void onSuccess(FirmwareVersionBean response) {
                // A null response counts as failure at once, whatever the progress.
                if (response == null) {
                    idle = true;
                    hasAlphaVersion=false;
                    showDownloadFailed();
                    cancelTimers();
                    return;
                }
                if (500713 == response.getIs_success()) {
                    // This result code sends the user to the login screen, and polling keeps
                    // running.
                    Router.jumpToLogin(mContext, true, true);
                } else {
                    // Data "1" means success: a toast, the new version is shown, and 294 is sent.
                    // The timer keeps ticking until 294 stops it.
                    if (response.getData() != null && 1 == Integer.parseInt(response.getData())) {
                        ToastUtil.showBottom2(mContext, getResources().getString(R.string.firmware_download_successful));
                        idle = true;
                        hasAlphaVersion = true;
                        showTargetVersion();
                        uiHandler.sendEmptyMessageDelayed(294, 4000);
                    } else {
                        // Other results are ignored until progress reaches 310, on the 31st tick,
                        // about 300 s after polling began, which is roughly 390 s after
                        // startUpgrade.
                        if (310 <= progress) {
                            idle = true;
                            hasAlphaVersion=true;
                            showDownloadFailed();
                            cancelTimers();
                        }
                    }
                }
            }

            // Network errors leave the timer running, so a later tick can still report success,
            // until the same 310 limit as above ends it. hasAlphaVersion makes back go to the main
            // screen.
            @Override
            public void onError(Call call, IOException e) {
                hasAlphaVersion=true;
                idle = true;
                if (310 <= progress) {
                    showDownloadFailed();
                    cancelTimers();
                }
            }
        });
    }
    /**
     * Called by the update button with the device's target version and by onActivityResult with
     * the alpha version. The command has the form "UPGRADE_FIRMWARE,<version>", for example
     * "UPGRADE_FIRMWARE,106".
     */
    private void startUpgrade(String command) {
        // An unknown battery level counts as low. Otherwise batteryLevel must hold an integer
        // string, or parseInt throws. Below 10 the upgrade is refused and nothing is sent to the
        // device.
        if (TextUtils.isEmpty(batteryLevel) || Integer.parseInt(batteryLevel) < 10) {
            ToastUtil.showCenter(this, getResources().getString(R.string.chair_setting_low_power));
            return;
        }
        // Resetting progress to 0 makes the first poll tick check right away.
        progress = 0;
        idle = false;
        versionInfoView.setText(getResources().getString(R.string.firmware_update_tips));
        versionInfoView.setTextColor(getResources().getColor(R.color.basis_gray));
        versionInfoView.setVisibility(View.VISIBLE);
        GlideImageLoader.loadImageResized(mContext, R.drawable.firmware_updating, 268, 268, logoView);
        updateButton.setVisibility(View.GONE);
        getBeatView.setVisibility(View.GONE);
        // Polling starts 90 s later through handler message 293, giving the device time before the
        // first result query.
        uiHandler.sendEmptyMessageDelayed(293, 90000);
        sendCommand(command);
    }
    @Override
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(alphaVersion) && !TextUtils.isEmpty(currentVersion) && Integer.parseInt(alphaVersion) > Integer.parseInt(currentVersion)) {
            sendCommand("CHECK_ONLINE");
        }
    }
    // true when the stored apply time is more than a day old
    private boolean isApplyExpired() {
        long now = System.currentTimeMillis();
        String lastTime = SPUtils.getInstance("ApplyFirmwareTime").getString("ApplyFirmwareTime_" + camera.getDeviceNickname());
        // An empty stored time, as written by the update button, returns false without parsing.
        // Otherwise, if minuteDiff yields 1500, then 1500 - 1440 = 60 > 0 gives true, and exactly
        // 1440 gives false.
        return !TextUtils.isEmpty(lastTime) && DateTimeHelper.minuteDiff(now, Long.parseLong(lastTime)) - 24 * 60 > 0;
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes back while busy, so neither onBackPressed nor the title bar runs
        // mid-upgrade.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (!idle) {
                updateLastClickTime();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While busy, down events are not passed on, so taps never reach the buttons or the retry
        // link.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!idle) {
                updateLastClickTime();
                return false;
            }
        }
        return super.dispatchTouchEvent(event);
    }
    private void updateLastClickTime() {
        long currentTime = System.currentTimeMillis();
        long distance = currentTime - lastClickTime;
        // Refreshes at most once every 5000 ms. A press at T sets it, a press at T+3000 leaves it,
        // and one at T+6000 sets it again.
        if (distance >= 5000) {
            lastClickTime = currentTime;
        }
    }
    /**
     * Every device command goes through here. Nothing is sent without a camera or a session, or if
     * encryption returns an empty string.
     */
    private void sendCommand(String cmd) {
        if (camera != null) {
            // The camera's getIpAddress value goes to the encryption call with the command.
            cmd = EncryptUtils.INSTANCE.encryptIfEnabled(cmd, camera.getIpAddress(), true);
            if (session != null && !TextUtils.isEmpty(cmd)) {
                // Sent on channel 0 as control type 800. getBytes uses the platform default
                // charset, which is UTF-8 on Android.
                session.sendIOCtrlToChannel(0, 800, cmd.getBytes());
            }
        }
    }
    /**
     * Shows only the current version. The button appears only for flag "1", with the
     * final-download text, which readIntentExtras reaches when the flag is "1" but the target is
     * empty.
     */
    private void showCurrentVersion() {
        int appGrayColor = getResources().getColor(R.color.basis_gray);
        SpanUtils.with(versionInfoView)
                .append(getResources().getString(R.string.firmware_version_info_current))
                .setForegroundColor(appGrayColor)
                .append("V" + currentVersion)
                .setForegroundColor(appGrayColor)
                .create();
        versionInfoView.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(firmwareFlag) && "1".equals(firmwareFlag)) {
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setText(getResources().getString(R.string.firmware_download_final));
        } else {
            updateButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the current and new versions in two colours and re-enables the button, which may still
     * carry the retry look from showDownloadFailed.
     */
    private void showNewVersion() {
        int appGrayColor = getResources().getColor(R.color.basis_gray);
        SpanUtils.with(versionInfoView)
                .append(getResources().getString(R.string.firmware_version_info_current))
                .setForegroundColor(appGrayColor)
                .append("V" + currentVersion)
                .setForegroundColor(appGrayColor)
                .appendLine()
                .appendLine()
                .append(getResources().getString(R.string.firmware_version_info_new))
                .setForegroundColor(getResources().getColor(R.color.app_color))
                .append("V")
                .setForegroundColor(getResources().getColor(R.color.app_color))
                .append(targetVersion)
                .setForegroundColor(getResources().getColor(R.color.app_color))
                .create();
        versionInfoView.setVisibility(View.VISIBLE);
        updateButton.setBackgroundResource(R.drawable.general_btn_shape);
        updateButton.setEnabled(true);
        updateButton.setVisibility(View.VISIBLE);
    }

    /**
     * After success, the target is shown as the current version.
     */
    private void showTargetVersion() {
        versionInfoView.setTextColor(getResources().getColor(R.color.basis_gray));
        updateButton.setVisibility(View.GONE);
        versionInfoView.setVisibility(View.VISIBLE);
        logoView.setImageResource(R.drawable.baby_camera_update_nomal);
        // The field itself is changed. For example, "106" becomes "V106", and any later read of
        // targetVersion, such as by the update button, gets the prefixed value.
        targetVersion = "V" + targetVersion;

        int appGrayColor = getResources().getColor(R.color.basis_gray);
        SpanUtils.with(versionInfoView)
                .append(getResources().getString(R.string.firmware_version_info_current))
                .setForegroundColor(appGrayColor)
                .append(targetVersion)
                .setForegroundColor(appGrayColor)
                .create();
    }
    /**
     * The update button becomes a retry. Its click still goes through onViewClicked and
     * startUpgrade with targetVersion.
     */
    private void showDownloadFailed() {
        updateButton.setVisibility(View.VISIBLE);
        updateButton.setBackgroundResource(R.drawable.general_btn_shape);
        updateButton.setText(getText(R.string.firmware_version_getting_retry));
        updateButton.setEnabled(true);
        versionInfoView.setText(getResources().getString(R.string.firmware_download_failed));
        versionInfoView.setTextColor(getResources().getColor(R.color.basis_gray));
        versionInfoView.setVisibility(View.VISIBLE);
        logoView.setImageResource(R.drawable.simcam_camera_update_fail);
    }
    /**
     * The "try again" part of the text is a clickable span that runs showConnecting to reconnect
     * and fetch the version again.
     */
    private void showVersionFailed() {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                showConnecting();
            }
        };
        int appGrayColor = getResources().getColor(R.color.color_30);
        SpanUtils.with(versionInfoView)
                .append(getResources().getString(R.string.firmware_version_getting_failed))
                .setForegroundColor(appGrayColor)
                .append(getResources().getString(R.string.firmware_try_again))
                .setForegroundColor(getResources().getColor(R.color.app_color))
                .setClickSpan(clickableSpan)
                .create();
        versionInfoView.setVisibility(View.VISIBLE);
    }
}
