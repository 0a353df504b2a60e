/*
 * Shows a camera's firmware version, lets the user start an over-the-air upgrade, and polls a
 * server until that upgrade succeeds or fails. The version string ("current/new") comes first from
 * intent extras and later from JSON in sticky EventBus events, which also supply the camera
 * handle. readIntentExtras and receiveIOCtrlMessage split that string and pick the screen state,
 * while checkNewVersion chains into checkAlphaVersion to decide whether a beta offer is shown. A
 * click, or an OK result from the alpha-info screen, calls sendUpgradeCommand, whose delayed
 * message 293 starts a 10-second timer that drives checkOtaIfSuccess until message 294 leaves for
 * the main screen or the failure view appears. The idle, upgradeDone and progress fields are
 * shared by all these steps and decide whether input, refreshes and navigation are allowed.
 */
package com.bridarex.babypro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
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
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.google.gson.Gson;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.FirmwareAlphaVersionBean;
import com.bridarex.baselib.bean.FirmwareVersionBean;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.BaseCallback;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.x5web.X5WebLauncher;
import com.tutk.IOTC.IOTCAPIs;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;

import app.reminder.CountHolder;
import app.reminder.KeyValueNode;
import app.reminder.LabelHolder;

import app.config.ServerConfig;


import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.alibaba.android.arouter.launcher.ARouter;
/**
 * Opened through this router path; it in turn opens the alpha-info screen with request code 295,
 * which onActivityResult matches.
 */
@Route(path = "/baby_pro/BabyProFirmwareUpdateNewActivity")
public class BabyProFirmwareUpdateNewActivity extends BaseActivity {
    /**
     * 当前版本号，新版本号，当前固件序列号
     */
    public String currentVersion, newVersion = "", deviceId = "";
    // 连接TUTK返回的code
    public int connectCode;
    // 是否空闲（未在升级中）
    public boolean idle = true;
    // 是否已经连接TUTK
    public boolean tutkStarted;
    // 是否已经正式升级
    public boolean upgradeDone;

    /**
     * Poll counter: each timer tick adds 10, so it reads 10×n after the n-th tick, and
     * checkOtaIfSuccess treats 210 or more as a timeout. sendUpgradeCommand resets it to 0.
     */
    public int progress = 0;
    /**
     * Null when no polling runs; stopTimers cancels and clears it together with progressTask.
     */
    public Timer progressTimer;
    public TimerTask progressTask;

    // 返回键, 按下时间间隔
    public long lastBackTime;

    /**
     * Kept with its slash when there is one, e.g. "120/122"; it goes unchanged to the alpha-info
     * screen and is the fallback current version in checkAlphaVersion.
     */
    public String rawVersion = " "; // /接口返回的版本号
    /**
     * Only compared with "1"; with "1", an even newVersion means a released upgrade is offered. It
     * defaults to "0" when the extra is missing.
     */
    public String firmwareFlag; // /固件更新ota标志位
    /**
     * "1" switches the version prefix to the beta label and lets showCurrentVersion show the
     * final-firmware button.
     */
    public String betaFlag; // /内部测试标志位


    /**
     * Set by the sticky "camera" event, which EventBus delivers during register in onCreate;
     * several methods skip their work when it is null.
     */
    public MyCamera camera;
    /**
     * Taken from camera.getIpAddress() and passed to EncryptUtils when the online check is sent.
     */
    public String cameraUid;
    /**
     * Last JSON status from the camera; checkAlphaVersion prefers its VER over rawVersion.
     */
    public BabyTutkInfoBean tutkInfo;

    /**
     * Digits cut out of the server's zip file name by checkAlphaVersion, e.g. "125"; parsed as an
     * int when compared with currentVersion.
     */
    public String alphaVersion;
    public String alphaContent;
    /**
     * Set once the alpha-info screen returns OK. From then on the update button sends alphaVersion
     * instead of newVersion when betaFlag isn't "1", and onResume stops redrawing the status.
     */
    public boolean alphaUpgraded = false;


    public TitleLayout titleLayout;
    public TextView versionInfoText;//当前或新版本号文字
    public AppCompatImageView statusImage;//当前固件状态
    public Button updateButton;//去升级按钮
    public TextView beatButton;//申请内测版按钮

    /**
     * Created on the main thread and used to move timer ticks onto it, so progress is only changed
     * there.
     */
    @SuppressLint("HandlerLeak")
    public final Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only 293 and 294 are handled; any other code is ignored.
            switch (msg.what) {

                case 293:// 升级命令发出90秒后开始轮询升级结果
                    stopTimers();
                    progressTimer = new Timer();
                    // Each tick posts its body to the main thread with no delay. Trace: the first
                    // tick reads 0 and polls, then progress becomes 10; ticks two and three give
                    // 20 and 30 without polling; from the fourth tick (40) on, every tick polls.
                    // The 210 limit is reached on the 21st tick, about 200 seconds after polling
                    // starts and 290 seconds after the command.
                    progressTask = new TimerTask() {
                        @Override
                        public void run() {
                            messageHandler.postDelayed(() -> {
                                if (progress == 0) {
                                    checkOtaIfSuccess();
                                }
                                progress += 10;
                                if (progress >= 40) {
                                    checkOtaIfSuccess();
                                }
                            }, 0);
                        }
                    };
                    // A new Timer is created on each 293 message after cancelling any earlier
                    // one through stopTimers.
                    progressTimer.schedule(progressTask, 0, 10 * 1000);
                    break;
                // Posted 4 seconds after a confirmed success, so the success toast and the new
                // version stay visible first.
                case 294:// 下载成功，返回主页
                    stopTimers();
                    ARouter.getInstance().build("/app/MainActivity").navigation();
                    ActivityNavigator.finishActivity(BabyProFirmwareUpdateNewActivity.this);
                    break;
            }
        }
    };

    @SuppressLint("SetTextI18n")
    private void readIntentExtras() {

        // Without an intent or extras there is no device or version to show, so the screen closes
        // at once.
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
        // Missing keys fall back to defaults: an empty deviceId, firmware flag "0", and an empty
        // version and beta flag.
        deviceId = bundle.getString("deviceId", "");
        firmwareFlag = bundle.getString("baby_FIRMWARE", "0"); // /固件更新ota标志位
        rawVersion = bundle.getString("VER", ""); // /接口返回的版本号
        betaFlag = bundle.getString("BEAT", ""); // /内部测试标志位

        // Splits "current/new": "120/122" gives currentVersion "120" and newVersion "122"; "120"
        // alone gives 120 for both, so no newer version is seen; "120/" gives an empty newVersion.
        if (!TextUtils.isEmpty(rawVersion)) {
            if (rawVersion.contains("/")) {
                currentVersion = rawVersion.substring(0, rawVersion.indexOf("/"));
                newVersion = rawVersion.substring(rawVersion.indexOf("/") + 1);
            } else {
                currentVersion = newVersion = rawVersion;
            }
            // 向服务器请求新版本号
            if (!TextUtils.isEmpty(currentVersion)) {
                // Needs camera to be set already by the sticky event received in onCreate;
                // otherwise checkNewVersion returns without a request.
                checkNewVersion();
            }

            // Even new versions are treated as released upgrades. With flag "1", "122" shows the
            // upgrade offer while "123" falls back to the current-version view. newVersion must
            // parse as an int here.
            if ("1".equals(firmwareFlag)) {
                if (!TextUtils.isEmpty(newVersion) && Integer.valueOf(newVersion) % 2 == 0) {
                    showNewVersionAvailable();
                } else {
                    showCurrentVersion();
                }
            } else {
                showCurrentVersion();
            }
        } else {
            // An empty VER means no version is known, so the upgrade button is hidden and the
            // retry text is shown.
            updateButton.setVisibility(View.GONE);
            showVersionError();
        }
    }

    private void bindListeners() {
        // Both buttons share one handler that branches on the view id.
        updateButton.setOnClickListener(this::onViewClicked);
        beatButton.setOnClickListener(this::onViewClicked);
        titleLayout.setOnLeftViewClickListener(this::onTitleLeftClick);
        titleLayout.setOnRightViewClickListener(this::onTitleRightClick);
    }


    /**
     * Returns true only when a stored apply time exists and DateTimeHelper.minuteDiff between it
     * and now exceeds 24*60: a difference of 1441 is expired, 1440 isn't. An empty stored value,
     * which onViewClicked writes once an upgrade starts, counts as not expired.
     */
    private boolean isFirmwareApplyExpired() {
        long currentTimestamp = System.currentTimeMillis(); // 获取当前时间戳
        // Keyed per device by the camera's nickname, so each camera keeps its own apply time.
        final String acquireTimestamp = SPUtils.getInstance("ApplyFirmwareTime").getString("ApplyFirmwareTime_" + camera.getDeviceNickname());
        if (!TextUtils.isEmpty(acquireTimestamp)) {
            // 距申请时间是否超过24小时
            return DateTimeHelper.minuteDiff(currentTimestamp, Long.parseLong(acquireTimestamp)) - 24 * 60 > 0;
        } else {
            return false;
        }
    }

    private void bindViews() {
        titleLayout = findViewById(R.id.title);
        versionInfoText = findViewById(R.id.tv_version_info);
        statusImage = findViewById(R.id.iv_logo);
        updateButton = findViewById(R.id.btn_update);
        beatButton = findViewById(R.id.btn_get_beat);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // 状态栏使用深色字体和图标
        View decorView = getWindow().getDecorView();
        // Dark status-bar icons are needed because the bar colour set next is white.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // 设置状态栏颜色
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro_activity_firmware_update_new);

        // Order matters: views are bound first, then sticky events are received, then
        // readIntentExtras writes to them, then listeners are attached.
        bindViews();
        EventBus.getDefault().register(this);
        readIntentExtras();
        bindListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops sticky events from reaching the views of a destroyed screen.
        EventBus.getDefault().unregister(this);
        if (messageHandler != null) {
            // Removing all messages drops a pending 293 or 294, so no polling starts and no
            // navigation happens after destroy.
            messageHandler.removeCallbacksAndMessages(null);
        }
        stopTimers();
        cancelRequests();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, including the return from the alpha-info screen.
        // Example: alpha "125" and current "120" sends the online check, whose reply comes back
        // through receiveIOCtrlMessage, and redraws the beta offer while no upgrade runs. Both
        // values must parse as ints.
        final String alphaVer = alphaVersion;
        final String curFirmwareVer = this.currentVersion;
        if (!TextUtils.isEmpty(alphaVer) && !TextUtils.isEmpty(curFirmwareVer)) {
            if (Integer.parseInt(alphaVer) > Integer.parseInt(curFirmwareVer)) {
                if (camera != null) {
                    camera.TK_sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", cameraUid, true).getBytes());
                }
                if (!alphaUpgraded && idle) {
                    showVersionStatus();
                }
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueNode node) {
        // Only an event with key "camera" and a non-null value replaces the camera. onViewClicked
        // posts the same key again for the alpha-info screen.
        if (node.getKey().equals("camera")) {
            if (node.getValue() != null) {
                this.camera = (MyCamera) node.getValue();
                cameraUid = camera.getIpAddress();
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @SuppressLint("SetTextI18n")
    public void receiveIOCtrlMessage(LabelHolder stringNode) {
        // The event is sticky, so the last status posted before this screen opened is delivered on
        // register.
        String strData = stringNode.getLabel();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(strData)) {
            tutkInfo = gson.fromJson(strData, BabyTutkInfoBean.class);
            if (tutkInfo != null) {
                // While an upgrade runs, the version view is left alone so the progress text isn't
                // overwritten; the beta flag and the failure check below still apply.
                if (idle) {
                    // 更新设备状态图片
                    statusImage.setImageResource(R.drawable.baby_camera_update_nomal);

                    // Version data is taken only when FIRMWARE is present. rawVersion is kept if
                    // VER is absent, and the split matches readIntentExtras.
                    if (tutkInfo.getFIRMWARE() != null) {
                        firmwareFlag = tutkInfo.getFIRMWARE();
                        if (tutkInfo.getVER() != null) {
                            rawVersion = tutkInfo.getVER();
                        }
                        if (rawVersion.contains("/")) {
                            currentVersion = rawVersion.substring(0, rawVersion.indexOf("/"));
                            newVersion = rawVersion.substring(rawVersion.indexOf("/") + 1);
                        } else {
                            currentVersion = newVersion = rawVersion;
                        }
                        // Example: "120/123" stores status 2 and leaves the text as it was, while
                        // "120/122" or an empty newVersion shows the upgrade offer and stores 0.
                        // Without flag "1", the status is reset to 0 only once the 24-hour apply
                        // window has run out.
                        if ("1".equals(firmwareFlag)) {
                            if (!TextUtils.isEmpty(newVersion) && Integer.valueOf(newVersion) % 2 != 0) {
                                SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 2);
                            } else {
                                showNewVersionAvailable();
                                SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 0);
                            }
                        } else {
                            final boolean firmwareApplyExpired = isFirmwareApplyExpired();
                            if (firmwareApplyExpired) {
                                SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 0);
                            }
                            showCurrentVersion();
                        }
                    }
                }

                if (tutkInfo.getBETA() != null) {
                    betaFlag = tutkInfo.getBETA();
                }

                // A beta download reported as "0" ends the upgrade: the screen becomes idle, the
                // timers stop, and a pending 293 is removed so polling can't start later.
                if ("BETA_UPGRADE".equals(tutkInfo.getREQUEST_CMD())) {
                    if ("0".equals(tutkInfo.getBetaDownloadResult())) {
                        idle = true;
                        upgradeDone = false;
                        // 显示下载失败
                        showDownloadFailed();

                        stopTimers();
                        messageHandler.removeMessages(293);
                    }
                }
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveTutkConnectMessage(CountHolder countNode) {
        connectCode = countNode.getCount();
        "receiveCode:".concat(String.valueOf(connectCode));

        // Any code other than 1 or 2 counts as a failed connection, but only after connectTutk has
        // run in this screen; codes received before that don't show the error.
        if (2 != connectCode && tutkStarted && 1 != connectCode) {
            // 显示获取版本号错误
            versionInfoText.setVisibility(View.GONE);
            statusImage.setImageResource(R.drawable.baby_camera_update_nomal);
            showVersionError();
        }

        // Code 2 triggers an online check; the camera's reply comes back through
        // receiveIOCtrlMessage.
        if (2 == connectCode && camera != null) {
            camera.TK_sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", cameraUid, true).getBytes());
        }
    }

    /**
     * 停止升级
     */
    private void stopTimers() {
        // Cancels both the Timer and its task and clears the fields; with nothing scheduled it
        // does nothing.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    private void checkNewVersion() {
        // 检查服务器最新的版本
        String url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0);
        // Without a camera there are no device-type parameters, so no request is made.
        if (camera == null) {
            return;
        }
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera.getOnlineStatus())), new BaseCallback<FirmwareVersionBean>() {

            // Network errors are ignored and the screen keeps what it shows.
            @Override
            public void onError(Call call, IOException ioException) {
            }

            @Override
            public void onSuccess(FirmwareVersionBean versionBean) {
                if (versionBean == null) {
                    return;
                }
                if (versionBean.getIs_success() == 1) {
                    String version = versionBean.getData();
                    // Extracts the digits between the first dot and ".zip": "fw.122.zip" gives
                    // "122". If the first dot is the one in ".zip", as in "fw.zip", Math.min picks
                    // that index and the result is empty, so nothing follows.
                    if (version.contains(".zip")) {
                        version = version.substring(Math.min(version.indexOf(".") + 1, version.indexOf(".zip")), version.indexOf(".zip"));
                        // The beta version is looked up only when the device already runs the
                        // server's latest version.
                        if (!TextUtils.isEmpty(currentVersion) && !TextUtils.isEmpty(version) && currentVersion.equals(version)) {
                            checkAlphaVersion();
                        }
                    }
                }
            }
        });
    }

    private void checkAlphaVersion() {
        String url = ServerConfig.getServerPath("ota/app/ota/v2/getLatestVersion", 0);
        // A stored user uid is needed as well as a camera; if either is missing, no request is
        // made.
        String uid = SpUtils.getString(this, "USERUID");
        if (camera == null || TextUtils.isEmpty(uid)) return;
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildUserDeviceTypeParams(uid, "555")),
                new BaseCallback<FirmwareAlphaVersionBean>() {

                    @Override
                    public void onError(Call call, IOException ioException) {
                    }

                    @Override
                    public void onSuccess(FirmwareAlphaVersionBean versionBean) {
                        if (versionBean == null) {
                            return;
                        }
                        if (versionBean.getIs_success() == 1) {
                            FirmwareAlphaVersionBean.FirmwareAlphaVersionDetail version = versionBean.getData();
                            if (version != null && version.getVersion().contains(".zip")) {
                                // Same zip-name extraction as in checkNewVersion, e.g.
                                // "fw.125.zip" gives "125".
                                alphaVersion = version.getVersion().substring(Math.min(version.getVersion().indexOf(".") + 1, version.getVersion().indexOf(".zip")),
                                        version.getVersion().indexOf(".zip"));
                                alphaContent = version.getContent();
                                // This local hides the field, so the field isn't changed. The
                                // camera's latest VER wins over the intent's, and the text after a
                                // slash is dropped, so "120/122" gives "120".
                                String currentVersion = null;
                                if (tutkInfo != null) {
                                    currentVersion = tutkInfo.getVER();
                                }
                                if (currentVersion == null) {
                                    if (TextUtils.isEmpty(rawVersion)) {
                                        return;
                                    }
                                    currentVersion = rawVersion;
                                }
                                if (currentVersion.contains("/")) {
                                    currentVersion = currentVersion.substring(0, currentVersion.indexOf("/"));
                                }
                                // The beta is offered only for a strictly higher number: 125 over
                                // 120 shows the offer, 120 over 120 does not.
                                if (!TextUtils.isEmpty(alphaVersion) && !TextUtils.isEmpty(currentVersion) && Integer.parseInt(alphaVersion) > Integer.parseInt(currentVersion)) {
                                    showVersionStatus();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * 发送升级命令
     *
     * @param otaCommand 升级命令
     */
    private void sendUpgradeCommand(String otaCommand) {
        // Progress is reset even without a camera, but the UI and the command only change when
        // there is one.
        progress = 0;
        if (camera != null) {
            // idle false blocks touches, back presses and status refreshes until a result arrives.
            idle = false;
            // 显示更新中
            versionInfoText.setText(getResources().getString(R.string.firmware_update_tips));
            versionInfoText.setTextColor(getResources().getColor(R.color.basis_gray));
            versionInfoText.setVisibility(View.VISIBLE);
            GlideImageLoader.loadImageResized(mContext, R.drawable.firmware_updating, 268, 268, statusImage);
            updateButton.setVisibility(View.GONE);
            beatButton.setVisibility(View.GONE);

            // 固件升级超时
            messageHandler.sendEmptyMessageDelayed(293, 90000);
            // The command is "UPGRADE_FIRMWARE," plus the version, e.g. "UPGRADE_FIRMWARE,122",
            // passed through EncryptUtils with the camera's address and sent on channel 0.
            camera.TK_sendIOCtrlToChannel(0, 800,
                    EncryptUtils.INSTANCE.encryptIfEnabled(otaCommand, camera.getIpAddress(), true).getBytes());
        }

    }

    /**
     * 显示版本号状态
     */
    private void showVersionStatus() {
        // Reads the per-device apply status, which is 0 if never stored; camera must be set
        // because its nickname builds the key.
        final int firmwareApplyStatus = SPUtils.getInstance("ApplyFirmwareStatus").getInt("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 0);
        String versionPrefix = "1".equals(betaFlag) ? "内测版N" : "V";

        SpanUtils.with(versionInfoText).appendLine(getResources().getString(R.string.firmware_version_info_current)).setForegroundColor(getResources()
                .getColor(R.color.basis_gray)).append(versionPrefix + currentVersion).setForegroundColor(getResources().getColor(R.color
                .basis_gray)).create();
        versionInfoText.setVisibility(View.VISIBLE);
        beatButton.setVisibility(View.VISIBLE);
        // Chooses the beta link text: 0 gives the first apply text; 1 within 24 hours gives the
        // already-applied text; 2 with firmware flag "1" gives the re-apply text; anything else,
        // such as 1 after expiry, gives the first apply text again.
        if (firmwareApplyStatus == 0) {
            beatButton.setText(getResources().getString(R.string.get_firmware_alpha));
        } else if (1 == firmwareApplyStatus && !isFirmwareApplyExpired()) {// 已经申请了内测版
            beatButton.setText(getResources().getString(R.string.get_firmware_alpha02));
        } else if ("1".equals(firmwareFlag) && 2 == firmwareApplyStatus) {// 可以重新申请内测版
            beatButton.setText(getResources().getString(R.string.get_firmware_alpha01));
        } else {// 24小时过期也可以重新申请
            beatButton.setText(getResources().getString(R.string.get_firmware_alpha));
        }
        // Underlines the link by adding the paint flag without clearing the other flags.
        beatButton.getPaint().setFlags(beatButton.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // A released (even) upgrade comes first: with flag "1" and "122", the offer is shown and
        // the beta link is hidden.
        if ("1".equals(firmwareFlag) && !TextUtils.isEmpty(newVersion) && Integer.valueOf(newVersion) % 2 == 0) {
            showNewVersionAvailable();
            beatButton.setVisibility(View.GONE);
        } else {
            showCurrentVersion();
        }
    }


    /**
     * 显示当前版本号
     */
    private void showCurrentVersion() {
        // Prefix rule shared with the other version views: beta flag "1" gives the beta label,
        // anything else gives "V", as in "V120".
        String versionPrefix = "1".equals(betaFlag) ? "内测版N" : "V";
        SpanUtils.with(versionInfoText).appendLine(getResources().getString(R.string.firmware_version_info_current)).setForegroundColor(getResources()
                .getColor(R.color.basis_gray)).append(versionPrefix + currentVersion).setForegroundColor(getResources().getColor(R.color
                .basis_gray)).create();
        versionInfoText.setVisibility(View.VISIBLE);

        // The final-firmware button appears only when both the beta flag and the firmware flag are
        // "1".
        if ("1".equals(betaFlag) && !TextUtils.isEmpty(firmwareFlag) && "1".equals(firmwareFlag)) { // 显示【获取最新固件】
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setText(getResources().getString(R.string.firmware_download_final));
        } else { // 不显示【获取最新固件】
            updateButton.setVisibility(View.GONE);
        }
    }

    /**
     * Records the time only if at least 5000 ms have passed since the last record, so presses
     * within 5 seconds of it keep the earlier time.
     */
    private void updateLastBackTime() {
        long newBackTime = System.currentTimeMillis();
        if (newBackTime - lastBackTime >= (5 * 1000)) {
            lastBackTime = newBackTime;
        }
    }

    /**
     * 显示升级状态
     */
    private void showUpdateVersion() {
        versionInfoText.setTextColor(getResources().getColor(R.color.basis_gray));
        updateButton.setVisibility(View.GONE);
        versionInfoText.setVisibility(View.VISIBLE);

        statusImage.setImageResource(R.drawable.baby_camera_update_nomal);
        // The display text, such as "V122", is built in a local value, so newVersion still parses
        // as a number.
        String shownVersion;
        // newVersion must parse as an int. An odd value shows the beta label with alphaVersion
        // instead: newVersion 123 with alphaVersion 125 shows the beta label and 125.
        if (Integer.valueOf(newVersion) % 2 == 0) {
            shownVersion = "V" + newVersion;
        } else {
            shownVersion = "内测版N" + alphaVersion;
            updateButton.setText(getResources().getString(R.string.firmware_download_final));
        }
        SpanUtils.with(versionInfoText).appendLine(getResources().getString(R.string.firmware_version_info_current)).setForegroundColor(getResources()
                .getColor(R.color.basis_gray)).append(shownVersion).setForegroundColor(getResources().getColor(R.color.basis_gray)).create();
    }

    /**
     * 显示固件下载失败
     */
    private void showDownloadFailed() {
        // 显示重试按钮
        updateButton.setVisibility(View.VISIBLE);
        // Retry restores the normal background and enables the button. onViewClicked treats it as
        // the update button, so a retry sends the upgrade command again.
        updateButton.setBackgroundResource(R.drawable.general_btn_shape);
        updateButton.setText(getText(R.string.firmware_version_getting_retry));
        updateButton.setEnabled(true);
        // 显示"固件更新失败"
        versionInfoText.setText(getResources().getString(R.string.firmware_download_failed));
        versionInfoText.setTextColor(getResources().getColor(R.color.basis_gray));
        versionInfoText.setVisibility(View.VISIBLE);
        statusImage.setImageResource(R.drawable.simcam_camera_update_fail);
    }

    private void showNewVersionAvailable() {
        String versionPrefix = "1".equals(betaFlag) ? "内测版N" : "V";
        // Two lines: the current version in gray with the beta-aware prefix, then the new version
        // in the app colour, always prefixed with "V".
        SpanUtils.with(versionInfoText).appendLine(getResources().getString(R.string.firmware_version_info_current)).setForegroundColor(getResources()
                .getColor(R.color.basis_gray)).append(versionPrefix + currentVersion).setForegroundColor(getResources().getColor(R.color
                .basis_gray)).appendLine().appendLine().append(getResources().getString(R.string.firmware_version_info_new)).setForegroundColor(getResources()
                .getColor(R.color.app_color)).append("V").setForegroundColor(getResources().getColor(R.color.app_color)).append(newVersion)
                .setForegroundColor(getResources().getColor(R.color.app_color)).create();

        versionInfoText.setVisibility(View.VISIBLE);

        updateButton.setBackgroundResource(R.drawable.general_btn_shape);
        updateButton.setEnabled(true);
        updateButton.setVisibility(View.VISIBLE);
    }

    /**
     * 检查是否OTA是否成功
     */
    public final void checkOtaIfSuccess() {
        // Called from the poll timer with the signed device id. Data "1" means success and "0"
        // means failure; any other value keeps polling until the 210 limit.
        String url = ServerConfig.getServerPath("ota/ota/getOtaIfSuccess", 0);
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceId(deviceId)),
                new BaseCallback<FirmwareVersionBean>() {

                    @Override
                    public void onError(Call call, IOException ioException) {
                        // A network error leaves the upgrade state and the timer running, so the
                        // next tick polls again, until the same 210 limit as below ends it.
                        if (210 <= progress) {
                            idle = true;
                            upgradeDone = true;
                            showDownloadFailed();
                            stopTimers();
                        }
                    }

                    @Override
                    public void onSuccess(FirmwareVersionBean versionBean) {

                        // A null result ends the upgrade at once, unlike a network error, and
                        // leaves upgradeDone false, so back closes this screen instead of opening
                        // the main one.
                        if (versionBean == null) {
                            idle = true;
                            upgradeDone = false;
                            showDownloadFailed(); // 显示下载失败
                            stopTimers();
                            return;
                        }
                        // This result code sends the user to login and leaves the timer running.
                        if (500713 == versionBean.getIs_success()) {
                            Router.jumpToLogin(mContext, true, true);
                            return;
                        }
                        // Data must parse as an int. Success ends the upgrade, but the timer keeps
                        // running until message 294 stops it 4 seconds later.
                        if (versionBean.getData() != null && 1 == Integer.parseInt(versionBean.getData())) {
                            // 下载升级成功
                            ToastUtil.showBottom2(mContext, getResources().getString(R.string.firmware_download_successful));
                            idle = true;
                            upgradeDone = true;
                            // 显示升级后的版本号
                            showUpdateVersion();

                            messageHandler.sendEmptyMessageDelayed(294, 4 * 1000);
                        } else if (versionBean.getData() != null && 0 == Integer.parseInt(versionBean.getData()) || 210 <= progress) {
                            // 下载升级失败
                            idle = true;
                            // Reached when data is "0", or when progress is 210 or more whatever
                            // the data, because the condition groups as (data is "0") or (progress
                            // ≥ 210).
                            upgradeDone = true;
                            // 显示下载失败
                            showDownloadFailed();
                            stopTimers();
                        }
                    }
                });
    }

    /**
     * 获取版本号
     */
    public final void showConnectingVersion() {
        // Shows the connecting image and text, then reconnects; the outcome arrives as a count
        // event in receiveTutkConnectMessage.
        GlideImageLoader.loadImageResized(mContext, R.drawable.firmware_update_connecting, 268, 268, statusImage);

        versionInfoText.setText(getResources().getString(R.string.uopdate_get_versioning_tips));
        versionInfoText.setTextColor(getResources().getColor(R.color.basis_gray));
        versionInfoText.setVisibility(View.VISIBLE);
        connectTutk();
    }

    /**
     * 获取版本号错误
     */
    public final void showVersionError() {
        // The second part is a clickable span that starts a new connection attempt through
        // showConnectingVersion.
        SpanUtils.with(versionInfoText).appendLine(getResources().getString(R.string.firmware_version_getting_failed)).setForegroundColor(getResources()
                .getColor(R.color.color_30)).append(getResources().getString(R.string.firmware_try_again)).setForegroundColor(getResources()
                .getColor(R.color.app_color)).setClickSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                showConnectingVersion();
            }
        }).create();
        versionInfoText.setVisibility(View.VISIBLE);
    }

    public final void connectTutk() {
        if (camera == null) return;
        // Reconnects only when the stored "registTutk" flag is true; otherwise nothing happens and
        // tutkStarted stays false.
        if (SpUtils.getBoolean(this, "registTutk")) {
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            // Pending commands are cleared and the old session is dropped before connecting again
            // with the camera's address and server details.
            camera.TK_removeAllCmd();
            camera.TK_disconnect();
            camera.TK_connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
            camera.TK_start(0);
            camera.TK_startShow(0, true, true, false);
            // From here on, a connect code other than 1 or 2 shows the version error.
            tutkStarted = true;
        }
    }


    public void onViewClicked(View view) {
        // Version choice: with betaFlag "1" the new version is sent; otherwise alphaVersion is
        // sent once the alpha-info screen has returned OK, and newVersion before that.
        if (view.getId() == R.id.btn_update) {
            if ("1".equals(betaFlag)) {
                String otaUpgradeCommand = "UPGRADE_FIRMWARE," + newVersion;
                sendUpgradeCommand(otaUpgradeCommand);
            } else {
                if (alphaUpgraded) {
                    String otaUpgradeCommand = "UPGRADE_FIRMWARE," + alphaVersion;
                    sendUpgradeCommand(otaUpgradeCommand);
                } else {
                    String otaUpgradeCommand = "UPGRADE_FIRMWARE," + newVersion;
                    sendUpgradeCommand(otaUpgradeCommand);
                }
            }
            // Starting any upgrade clears the per-device apply time and status, so the beta link
            // goes back to its first text. camera must be set here.
            SPUtils.getInstance("ApplyFirmwareTime").put("ApplyFirmwareTime_" + camera.getDeviceNickname(), "");
            SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 0);
        } else if (view.getId() == R.id.btn_get_beat) {
            // Passes the version state and beta details to the alpha-info screen, and posts the
            // camera again as a sticky event so that screen can receive it.
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            bundle.putString("VER", rawVersion);
            bundle.putString("baby_FIRMWARE", firmwareFlag);
            bundle.putString("alpha_version", alphaVersion);
            bundle.putString("alpha_version_content", alphaContent);
            EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
            ARouter.getInstance().build("/baby_pro/BabyProFirmwareUpdateAlphaInfoActivity")
                    .with(bundle)
                    .navigation(this, 295);
        }
    }

    private void onTitleLeftClick(View v) {
        // Ignored during an upgrade. After a finished upgrade the main screen opens; otherwise
        // this screen closes.
        if (idle) {
            if (upgradeDone) {
                ARouter.getInstance().build("/app/MainActivity").navigation();
            } else {
                ActivityNavigator.finishActivity(this);
            }
        }
    }

    private void onTitleRightClick(View view) {
        // Opens a web page through X5WebLauncher, passing only this context.
        X5WebLauncher.openUrl(mContext);
    }

    @Override
    public void onBackPressed() {
        // Reached only while idle, because dispatchKeyEvent consumes back during an upgrade.
        if (upgradeDone) {
            ARouter.getInstance().build("/app/MainActivity").navigation();
        } else {
            ActivityNavigator.finishActivity(this);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Back is consumed while busy, so neither onBackPressed nor any view sees it.
        if ((KeyEvent.KEYCODE_BACK == event.getKeyCode()) && !idle) {
            updateLastBackTime();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While busy, a touch-down is dropped before it reaches any view, so buttons and the title
        // bar can't start a gesture; other actions pass through.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (!idle) {
                updateLastBackTime();
                return false;
            }
            return super.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result intent with extras is required, although only the request and result codes are
        // used.
        if (data == null) return;
        if (data.getExtras() == null) return;
        if (requestCode == 295 && resultCode == Activity.RESULT_OK) {
            // Marks the beta as chosen and starts its upgrade at once, e.g.
            // "UPGRADE_FIRMWARE,125".
            alphaUpgraded = true;
            String otaUpgradeCommand = "UPGRADE_FIRMWARE," + alphaVersion;
            sendUpgradeCommand(otaUpgradeCommand);
        }

    }
}
