/*
 * Shows a baby camera's firmware version and runs an over-the-air upgrade. Version data comes from
 * the launching intent's extras or from sticky EventBus events. A "current/new" string is split at
 * its first slash, and a flag of "1" shows the update button. Pressing the button sends an
 * encrypted upgrade command to the camera and locks back and touch input through the idle field;
 * 90 seconds later a Timer starts polling the server every 10 seconds. The poll result either
 * shows the new version and returns to the main screen, or shows a failure with a retry button.
 */
package com.landador.obvera.activity;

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

import app.config.ServerConfig;
import app.reminder.CountHolder;
import app.reminder.KeyValueRecord;
import app.reminder.LabelHolder;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SpanUtils;
import com.google.gson.Gson;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.FirmwareVersionBean;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.decoding.eventbus.SimcamDeviceInfoFromTutk;
import com.bridarex.device.x5web.X5WebLauncher;
import com.landador.obvera.R;
import com.tutk.IOTC.IOTCAPIs;

import com.bridarex.baselib.util.DeviceRequestParams;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Opened through ARouter at this path. It reads the extras deviceId, VER, baby_FIRMWARE and
 * isUpdate in readIntentExtras, and takes its MyCamera from a sticky KeyValueRecord event.
 */
@Route(path = "/baby/BabyFirmwareUpdateAlphaActivity")
public class BabyFirmwareUpdateAlphaActivity extends BaseActivity {
    public TitleLayout titleLayout;
    public TextView versionText;
    public Button btnUpdate;
    public AppCompatImageView logoImage;
    /**
     * Signed into the body of every OTA status request, so an empty id still sends a request.
     */
    public String deviceId = "";
    public SimcamDeviceInfoFromTutk deviceInfo;
    public MyCamera camera;
    public String currentVersion;//固件当前版本 已切割
    public String newVersion = "";//固件最新版本 已切割
    /**
     * False from the moment the upgrade command is sent until a poll result arrives; while false,
     * back presses and touches are swallowed and only the throttled toast is shown.
     */
    public boolean idle = true;
    /**
     * Chooses where back leads: true goes to MainActivity through ARouter, false just finishes
     * this screen.
     */
    public boolean updateFinished;
    /**
     * Grows by 10 on each 10-second timer tick; a value of 210 or more makes the next poll result
     * count as a failure.
     */
    public int progress = 0;
    public Timer timer;
    public TimerTask timerTask;
    /**
     * Set once connectCamera has run; after that, connection codes other than 1 and 2 switch the
     * screen to the version-failed state.
     */
    public boolean tutkStarted;
    public int receiveCode;
    public String cameraUid;
    /**
     * Raw "current/new" version text; the intent value replaces this initial single space.
     */
    public String versionRaw = " "; //固件版本 xxx/xxx(current/new)
    public long lastToastTime;
    public boolean isUpdate;
    public String firmwareFlag;//是否有新固件

    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted 90000 ms after the upgrade command. It starts a Timer whose first tick is
                // immediate, with a 10000 ms period.
                case 293:

                    timer = new Timer();
                    timerTask = new TimerTask() {
                        public final void onTick() {

                            // Trace: tick 1 sees 0 and queries, leaving 10; ticks 2 and 3 reach 20
                            // and 30 without a query; from tick 4 (40) on, every tick queries.
                            // Tick 21 reaches 210.
                            if (progress == 0) {
                                //进入就查询一次
                                requestOtaStatus();
                            }
                            progress += 10;
                            if (progress >= 40) {
                                //之后每次都查询
                                requestOtaStatus();
                            }
                        }

                        @Override
                        public void run() {
                            // Timer ticks run on a background thread; posting onTick to the
                            // activity's handler moves the progress count and the request call
                            // onto the main thread.
                            Handler handler = getHandler(BabyFirmwareUpdateAlphaActivity.this);
                            Runnable r = () -> onTick();
                            handler.postDelayed(r, 0);
                        }
                    };

                    timer.schedule(timerTask, 0, 10000);

                    break;
                // Sent 4000 ms after a successful poll, so the success toast and the new version
                // stay visible before the main screen opens.
                case 294:
                    callStopTimers(BabyFirmwareUpdateAlphaActivity.this);
                    ARouter.getInstance().build("/app/MainActivity").navigation();
                    break;
                default:
                    break;
            }
        }
    };

    private void initViews() {
        titleLayout = findViewById(R.id.title);
        versionText = findViewById(R.id.tv_version_info);
        logoImage = findViewById(R.id.iv_logo);
        btnUpdate = findViewById(R.id.btn_update);
    }

    private void initListeners() {
        btnUpdate.setOnClickListener(this::onViewClicked);
        titleLayout.setOnLeftViewClickListener(this::onLeftViewClicked);
        titleLayout.setOnRightViewClickListener(this::onRightViewClicked);
    }

    /**
     * Title-bar back button; it mirrors onBackPressed but also checks idle, because a view click
     * does not pass through dispatchKeyEvent.
     */
    private void onLeftViewClicked(View view) {
        if (idle) {
            if (updateFinished) {
                ARouter.getInstance().build("/app/MainActivity").navigation();
            } else {
                ActivityNavigator.finishActivity(BabyFirmwareUpdateAlphaActivity.this);
            }
        } else {
            ToastUtil.show(activity, activity.getResources().getString(R.string.uopdate_tips));
        }
    }

    private void onRightViewClicked(View view) {
        X5WebLauncher.openUrl(activity);
    }

    @SuppressLint("SetTextI18n")
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (null == intent) {
            ActivityNavigator.finishActivity(BabyFirmwareUpdateAlphaActivity.this);
            return;
        }
        Bundle bundle = intent.getExtras();
        if (null == bundle) {
            ActivityNavigator.finishActivity(BabyFirmwareUpdateAlphaActivity.this);
            return;
        }
        deviceId = bundle.getString("deviceId", "");
        firmwareFlag = bundle.getString("baby_FIRMWARE", "0");
        versionRaw = bundle.getString("VER", "");
        isUpdate = bundle.getBoolean("isUpdate", false);
        // Example: "1.2.3/1.2.4" gives current "1.2.3" and new "1.2.4". Only the first slash
        // splits, so "a/b/c" gives new "b/c". Text without a slash sets both versions to the same
        // value.
        if (!TextUtils.isEmpty(versionRaw)) {
            if (versionRaw.contains("/")) {
                currentVersion = versionRaw.substring(0, versionRaw.indexOf("/"));
                newVersion = versionRaw.substring(versionRaw.indexOf("/") + 1);
            } else {//防止固件小版本没有/
                newVersion = versionRaw;
                currentVersion = versionRaw;
            }
            if ("1".equals(firmwareFlag)) {
                showNewVersionInfo();
            } else {
                showCurrentVersion();
            }

        } else {
            // With no version text the update button is hidden and the tappable retry text is
            // shown instead.
            btnUpdate.setVisibility(View.GONE);
            showGettingVersionFailed();
        }
    }


    private void showDownloadingToast() {
        // lastToastTime starts at 0, so the first call always shows. With a toast at 0 ms, a touch
        // at 3000 ms is silent and one at 6000 ms shows again.
        long currentTime = System.currentTimeMillis();
        // 防止频繁弹出toast
        if (currentTime - lastToastTime >= 5000) {
            lastToastTime = currentTime;
            ToastUtil.show(this, getString(R.string.doorbell_setting_firmware_download_processing));
        }
    }


    /**
     * Reached from the retry link. It shows the connecting image and text, then reconnects the
     * camera; the new version data arrives later through receiveIOCtrlMessage.
     */
    private void showConnecting() {
        GlideImageLoader.loadImageResized(activity, R.drawable.firmware_update_connecting, 268, 268, logoImage);
        versionText.setText(getResources().getString(R.string.uopdate_get_versioning_tips));
        versionText.setTextColor(getResources().getColor(R.color.basis_gray));
        versionText.setVisibility(View.VISIBLE);
        connectCamera();
    }

    private void showCurrentVersion() {
        SpanUtils.with(versionText)
                .appendLine(getResources().getString(R.string.firmware_version_info_current))
                .setForegroundColor(getResources().getColor(R.color.basis_gray))
                .append("V" + currentVersion)
                .setForegroundColor(getResources().getColor(R.color.basis_gray))
                .create();
        versionText.setVisibility(View.VISIBLE);
        btnUpdate.setVisibility(View.GONE);
    }

    /**
     * Called after a successful poll. It shows newVersion as the current version and hides the
     * button, so the upgrade cannot be started twice.
     */
    private void showVersionInfo() {
        versionText.setTextColor(getResources().getColor(R.color.basis_gray));
        btnUpdate.setVisibility(View.GONE);
        versionText.setVisibility(View.VISIBLE);
        logoImage.setImageResource(R.drawable.baby_camera_update_nomal);
        //升级完成，以新版本作为当前版本显示
        SpanUtils.with(versionText)
                .appendLine(getResources().getString(R.string.firmware_version_info_current))
                .setForegroundColor(getResources().getColor(R.color.basis_gray))
                .append("V" + newVersion)
                .setForegroundColor(getResources().getColor(R.color.basis_gray))
                .create();
    }

    /**
     * The trailing phrase is a click span that calls showConnecting, so this text doubles as the
     * retry control when no version could be read.
     */
    private void showGettingVersionFailed() {
        SpanUtils.with(versionText)
                .appendLine(getResources().getString(R.string.firmware_version_getting_failed))
                .setForegroundColor(getResources().getColor(R.color.color_30))
                .append(getResources().getString(R.string.firmware_try_again))
                .setForegroundColor(getResources().getColor(R.color.app_color))
                .setClickSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        showConnecting();
                    }
                })
                .create();

        versionText.setVisibility(View.VISIBLE);
    }


    private void showNewVersionInfo() {

        // Current version in gray, a blank line, then the new version in the app color; the button
        // is enabled and shown last.
        SpanUtils.with(versionText)
                .appendLine(getResources().getString(R.string.firmware_version_info_current))
                .append("V")
                .setForegroundColor(getResources().getColor(R.color.basis_gray))
                .append(currentVersion)
                .setForegroundColor(getResources().getColor(R.color.basis_gray))
                .appendLine()
                .appendLine()
                .append(getResources().getString(R.string.firmware_version_info_new))
                .setForegroundColor(getResources().getColor(R.color.app_color))
                .append(" v")
                .setForegroundColor(getResources().getColor(R.color.app_color))
                .append(newVersion)
                .setForegroundColor(getResources().getColor(R.color.app_color))
                .create();

        versionText.setVisibility(View.VISIBLE);
        btnUpdate.setBackgroundResource(R.drawable.general_btn_shape);
        btnUpdate.setEnabled(true);
        btnUpdate.setVisibility(View.VISIBLE);

    }

    private void connectCamera() {
        // Does nothing unless a camera has arrived through getCameraEventBus and the
        // shared-preference flag "registTutk" is true.
        if (camera != null && SpUtils.getBoolean(this, "registTutk")) {
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            // Clears queued commands and drops the old session before reconnecting, so the
            // reconnect starts from a fresh session.
            camera.TK_removeAllCmd();
            camera.TK_disconnect();
            camera.TK_connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
            camera.TK_start(0);
            camera.TK_startShow(0, true, true, false);
            tutkStarted = true;
        }
    }

    /**
     * Posts the signed device id to the OTA status endpoint. Results are handled by the callback
     * below, which reads progress at the time the response arrives, not when the request was sent.
     */
    private void requestOtaStatus() {

        // 通过OkHttp 查询指令是否执行成功
        OkHttp3Utils.getInstance().postAsync(ServerConfig.getServerPath("ota/ota/getOtaIfSuccess", 0),
                UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceId(deviceId)), new JsonCallback<FirmwareVersionBean>() {

                    // A network failure unlocks the screen and makes back lead to MainActivity.
                    // Polling goes on until the same 210 limit as below ends it with the failure
                    // screen and its retry button.
                    @Override
                    public void onError(Call call, IOException error) {
                        updateFinished = true;
                        idle = true;
                        if (210 <= progress) {
                            callShowDownloadFailed(BabyFirmwareUpdateAlphaActivity.this);
                            callStopTimers(BabyFirmwareUpdateAlphaActivity.this);
                        }
                    }

                    @Override
                    public void onSuccess(FirmwareVersionBean response) {
                        if (null == response) {
                            idle = true;
                            updateFinished = false;
                            callShowDownloadFailed(BabyFirmwareUpdateAlphaActivity.this);
                            callStopTimers(BabyFirmwareUpdateAlphaActivity.this);
                        } else {
                            // An is_success of 500713 goes to Router.jumpToLogin. The timer is
                            // not stopped here, so the next tick queries again.
                            if (500713 == response.getIs_success()) {
                                Router.jumpToLogin(activity, true, true);
                            } else if (null != response.getData() && 1 == Integer.parseInt(response.getData())) {//固件成功
                                ToastUtil.show(activity, getResources().getString(R.string.firmware_download_successful));
                                idle = true;
                                updateFinished = true;
                                callShowVersionInfo(BabyFirmwareUpdateAlphaActivity.this);
                                getHandler(BabyFirmwareUpdateAlphaActivity.this).sendEmptyMessageDelayed(294, 4000);
                            } else if ((null != response.getData() && 0 == Integer.parseInt(response.getData())) || 210 <= progress) {
                                //显示下载失败和“重试”按钮
                                idle = true;
                                updateFinished = true;
                                callShowDownloadFailed(BabyFirmwareUpdateAlphaActivity.this);
                                callStopTimers(BabyFirmwareUpdateAlphaActivity.this);
                                return;
                            }
                        }
                    }
                });
    }

    private void sendUpgradeCommand(String ver) {
        // Reset first, so a retry from the failure screen polls for the full span again.
        progress = 0;
        // Without a camera nothing happens: no toast, no lock and no timer.
        if (camera != null) {
            ToastUtil.show(activity, activity.getResources().getString(R.string.uopdate_tips));
            idle = false;
            versionText.setText(getResources().getString(R.string.firmware_update_tips));
            versionText.setTextColor(getResources().getColor(R.color.basis_gray));
            versionText.setVisibility(View.VISIBLE);
            GlideImageLoader.loadImageResized(activity, R.drawable.firmware_updating, 268, 268, logoImage);
            btnUpdate.setVisibility(View.GONE);
            // Polling is delayed 90 seconds after the command; with the 10-second ticks, the 210
            // limit falls about 200 seconds after polling starts.
            handler.sendEmptyMessageDelayed(293, 90000);
            // Sent on channel 0 with command type 800, the same type that carries CHECK_ONLINE;
            // the text is passed through encryptIfEnabled with the camera's getIpAddress value.
            camera.TK_sendIOCtrlToChannel(0,
                    800,
                    EncryptUtils.INSTANCE.encryptIfEnabled(ver, camera.getIpAddress(), true).getBytes());
        }
    }


    public void onViewClicked(View view) {
        if (view.getId() == R.id.btn_update) {
            // Sends "UPGRADE_FIRMWARE," followed by the split new version, for example
            // "UPGRADE_FIRMWARE,1.2.4".
            sendUpgradeCommand("UPGRADE_FIRMWARE," + newVersion);
        } else if (view.getId() == R.id.btn_get_beat) {
            // Passes the same version extras on to the alpha info screen, together with fixed
            // alpha_version and alpha_version_content strings.
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            bundle.putString("VER", versionRaw);
            bundle.putString("baby_FIRMWARE", firmwareFlag);
            bundle.putString("alpha_version", "20202222");
            bundle.putString("alpha_version_content", "\u6240\u5f97\u7a0e\u591a\u5c11\u591a\u5c11\u591a\u5c11\u591a\u5c11\u591a\u5c11\u591a\u5c11\u591a\u5c11\u7684\u98a0\u4e09\u5012\u56db\u4f46\u662f\u5927\u4e09\u5927\u56db\u7684\u4e09\u5341\u591a\u5c81\u7684");
            // 相机数据
            EventBus.getDefault().post(new KeyValueRecord("camera", camera));
            ARouter.getInstance().build("/baby/BabyFirmwareUpdateAlphaInfoActivity")
                    .with(bundle)
                    .navigation(this);
        }

    }


    //****************************-------接收tuk---------*********************************************/
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @SuppressLint("SetTextI18n")
    public void receiveIOCtrlMessage(LabelHolder labeBean) {
        String jsonString = labeBean.getLabel();
        Gson gson = new Gson();
        // Parses the label as JSON into SimcamDeviceInfoFromTutk; an empty label changes nothing.
        if (!TextUtils.isEmpty(jsonString)) {
            deviceInfo = gson.fromJson(jsonString, SimcamDeviceInfoFromTutk.class);
            // Skipped while an upgrade is running, so incoming device info cannot redraw the
            // screen over the upgrade progress.
            if (idle) {
                logoImage.setImageResource(R.drawable.baby_camera_update_nomal);
                if (null != deviceInfo.getFIRMWARE()) {
                    firmwareFlag = deviceInfo.getFIRMWARE();//为1时有新固件
                    // A missing VER keeps the previous raw text and re-splits it under the new
                    // FIRMWARE flag.
                    if (null != deviceInfo.getVER()) {
                        versionRaw = deviceInfo.getVER();
                    }

                    if (versionRaw.contains("/")) {// 标准固件格式
                        currentVersion = versionRaw.substring(0, versionRaw.indexOf("/"));
                        newVersion = versionRaw.substring(versionRaw.indexOf("/") + 1);
                    } else {// 非标准
                        newVersion = versionRaw;
                        currentVersion = versionRaw;
                    }
                    if ("1".equals(firmwareFlag)) {
                        showNewVersionInfo();
                    } else {
                        showCurrentVersion();
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveTutkConnectMessage(CountHolder countHolder) {
        receiveCode = countHolder.getCount();
        new StringBuilder().append("receiveCode:").append(receiveCode);
        // Codes 1 and 2 never show failure, and neither does any code before connectCamera has
        // run; code 2 also asks the camera whether it is online.
        if ((2 == receiveCode) || (!tutkStarted) || (1 == receiveCode)) {
            if (2 == receiveCode) {
                if (null != camera) {
                    camera.TK_sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", cameraUid, true).getBytes());
                }

            }
        } else {
            //隐藏版本信息
            versionText.setVisibility(View.GONE);
            //显示加载失败
            logoImage.setImageResource(R.drawable.baby_camera_update_nomal);
            showGettingVersionFailed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getCameraEventBus(KeyValueRecord labelHolder) {
        String key = labelHolder.getKey();
        // Only a non-null value under the key "camera" replaces the camera; its getIpAddress value
        // is kept as cameraUid for the CHECK_ONLINE command.
        if (key.equals("camera")) {
            if (null != labelHolder.getValue()) {
                camera = (MyCamera) labelHolder.getValue();
                cameraUid = camera.getIpAddress();
            }
        }
    }

    //停止定时查询
    private void stopTimers() {
        // Both the Timer and its task are cancelled and cleared, so a later 293 message builds
        // fresh ones.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While an upgrade runs, back is consumed and never reaches onBackPressed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (idle) {
                return super.dispatchKeyEvent(event);
            } else {
                showDownloadingToast();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false for ACTION_DOWN means no view receives the gesture, so buttons and the
        // title bar cannot be used during the upgrade.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !idle) {
            showDownloadingToast();
            return false;
        }
        return super.dispatchTouchEvent(event);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.baby_activity_firmware_update_alpha);
        initViews();
        // Registered before readIntentExtras, so sticky events, including the camera, are
        // delivered first, and the intent's version text is drawn last.
        EventBus.getDefault().register(this);
        readIntentExtras();
        initListeners();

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
    public void onDestroy() {
        super.onDestroy();
        // Unregisters before clearing handler messages and timers, so no event, delayed 293/294
        // message or tick reaches this activity once it is destroyed.
        EventBus.getDefault().unregister(this);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        stopTimers();
        cancelRequests();
    }


    @Override
    public void onBackPressed() {
        // Reached only when idle, since dispatchKeyEvent consumes back presses otherwise.
        if (updateFinished) {
            ARouter.getInstance().build("/app/MainActivity").navigation();
        } else {
            ActivityNavigator.finishActivity(BabyFirmwareUpdateAlphaActivity.this);
        }
    }

    /**
     * Static accessors that give code holding an instance access to its handler, timer, progress
     * and idle state, and its display methods; the poll callback and timer task use getHandler,
     * callStopTimers, callShowDownloadFailed and callShowVersionInfo.
     */
    public static Handler getHandler(BabyFirmwareUpdateAlphaActivity baby) {
        return baby.handler;
    }

    public static Timer getTimer(BabyFirmwareUpdateAlphaActivity baby) {
        return baby.timer;
    }

    public static int getProgress(BabyFirmwareUpdateAlphaActivity baby) {
        return baby.progress;
    }

    public static TimerTask getTimerTask(BabyFirmwareUpdateAlphaActivity baby) {
        return baby.timerTask;
    }

    public static void setIdle(BabyFirmwareUpdateAlphaActivity baby, boolean id) {
        baby.idle = id;
    }

    public static void setUpdateFinished(BabyFirmwareUpdateAlphaActivity baby, boolean finish) {
        baby.updateFinished = finish;
    }

    public static void setTimer(BabyFirmwareUpdateAlphaActivity baby, Timer tim) {
        baby.timer = tim;
    }

    public static void setProgress(BabyFirmwareUpdateAlphaActivity baby, int pro) {
        baby.progress = pro;
    }

    public static void setTimerTask(BabyFirmwareUpdateAlphaActivity baby, TimerTask tim) {
        baby.timerTask = tim;
    }

    public static void callStopTimers(BabyFirmwareUpdateAlphaActivity baby) {
        baby.stopTimers();
    }

    public static void callShowConnecting(BabyFirmwareUpdateAlphaActivity baby) {
        baby.showConnecting();
    }

    public static void callRequestOtaStatus(BabyFirmwareUpdateAlphaActivity baby) {
        baby.requestOtaStatus();
    }

    public static void callShowDownloadFailed(BabyFirmwareUpdateAlphaActivity baby) {
        baby.showDownloadFailed();
    }

    public static void callShowVersionInfo(BabyFirmwareUpdateAlphaActivity baby) {
        baby.showVersionInfo();
    }

    /**
     * Turns the update button into a retry button; pressing it calls sendUpgradeCommand again with
     * the same newVersion.
     */
    private void showDownloadFailed() {
        btnUpdate.setVisibility(View.VISIBLE);
        btnUpdate.setBackgroundResource(R.drawable.general_btn_shape);
        btnUpdate.setText(getText(R.string.firmware_version_getting_retry));
        btnUpdate.setEnabled(true);
        versionText.setText(getResources().getString(R.string.firmware_download_failed));
        versionText.setTextColor(getResources().getColor(R.color.basis_gray));
        versionText.setVisibility(View.VISIBLE);
        logoImage.setImageResource(R.drawable.simcam_camera_update_fail);
    }


}
