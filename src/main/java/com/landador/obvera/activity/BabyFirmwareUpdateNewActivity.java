/*
 * Shows a baby camera's firmware version and drives an over-the-air upgrade of it. The version
 * string comes from intent extras and later from JSON that the camera connection posts through
 * EventBus. It is split at "/" into the displayed current version and a numeric target, and the
 * target's parity picks which screen is shown. Two chained server queries decide whether a newer
 * beta build is offered, and the beta screen returns here with request code 295. Starting an
 * upgrade sends a command to the camera and locks Back and touch input through isIdle; after 90
 * seconds a 10-second poll of the server for the result begins. Polling ends on success, failure
 * or a progress limit, and several steps return early until the camera arrives as a sticky event.
 */
package com.landador.obvera.activity;

import android.annotation.SuppressLint;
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
import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.FirmwareAlphaVersionBean;
import com.bridarex.baselib.bean.FirmwareVersionBean;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.x5web.X5WebLauncher;
import com.landador.obvera.R;
import com.landador.obvera.bean.BabyTutkInfoBean;
import com.tutk.IOTC.IOTCAPIs;

import app.config.ServerConfig;
import app.reminder.CountHolder;
import app.reminder.KeyValueRecord;
import app.reminder.LabelHolder;

import com.alibaba.android.arouter.launcher.ARouter;

import com.bridarex.baselib.util.DeviceRequestParams;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Routed through ARouter. The beta-info screen opened from here returns through onActivityResult
 * with request code 295.
 */
@Route(path = "/baby/BabyFirmwareUpdateNewActivity")
public class BabyFirmwareUpdateNewActivity extends BaseActivity {

    public Button updateButton;
    public TextView getBeatButton;
    public AppCompatImageView logoImage;
    public TextView versionInfoText;
    public TitleLayout titleLayout;

    /**
     * Device id from the intent. It is signed into each OTA result query.
     */
    public String deviceId = "";
    /**
     * The part of the version string after "/", or the whole string when there is none. It is
     * parsed as an integer whose parity chooses the screen, and it is sent in regular upgrade
     * commands.
     */
    public String version = "";
    public String cameraUid;
    public long lastActionTime;
    public MyCamera camera;
    /**
     * Beta build number cut from the server's zip name and sent in beta upgrade commands.
     */
    public String alphaVersion;
    public String firmwareFlag;
    /**
     * The part before "/". It is shown after the version prefix and compared with the server's
     * latest build and the beta build numbers.
     */
    public String currentVersion;
    /**
     * Raw version string. It starts as a single space and is replaced by the intent extra, then by
     * any VER the camera reports.
     */
    public String fullVersion=" ";
    public BabyTutkInfoBean tutkInfo;
    public String betaFlag;
    /**
     * False while an upgrade runs. In that state Back and touches are swallowed, and camera
     * reports leave the version screen alone.
     */
    public boolean isIdle = true;
    public Timer progressTimer;
    /**
     * Grows by 10 per poll tick and is reset to 0 by each upgrade command. Reaching 210 is the
     * limit after which an unfinished result counts as failure.
     */
    public int progressValue = 0;
    /**
     * When true, Back and the title's left button open the main screen instead of only finishing.
     */
    public boolean isUpgradeDone;
    public TimerTask progressTask;
    /**
     * Set when the beta screen returns OK, so a retry from the update button resends the beta
     * build instead of the regular one.
     */
    public boolean hasAlphaUpgradeRequest;
    public int tutkReceiveCode;
    public String alphaVersionContent;
    /**
     * Set only after startTutkConnection connects, so connection codes received before then never
     * switch to the failure screen.
     */
    public boolean isTutkRegistered;

    @SuppressLint("HandlerLeak")
    public final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Start polling the OTA result every 10 seconds
                case 293:
                    // Cancels any earlier poll so a repeated 293 never runs two timers at once.
                    stopProgressTimers();
                    progressTimer = new Timer();
                    progressTask = new TimerTask() {
                        @Override
                        public void run() {
                            // The timer fires on its own background thread. Posting to the handler
                            // moves updateProgress, and the UI work in checkOtaResult, onto the
                            // main thread.
                            progressHandler.postDelayed(() -> updateProgress(), 0);
                        }

                        // Queries on the first tick, skips the next two and then queries on every
                        // tick. Ticks at 0, 10, 20 and 30 s move progressValue to 10, 20, 30 and
                        // 40, so queries go out at 0 s, 30 s and every 10 s after that.
                        private void updateProgress() {
                            if (progressValue == 0) {
                                checkOtaResult();
                            }
                            progressValue += 10;
                            if (40 <= progressValue) {
                                checkOtaResult();
                            }
                        }
                    };
                    // The first tick runs at once, then every 10,000 ms. With the 90 s delay
                    // before 293 and the 210 limit, reached on the 21st tick 200 s into polling, a
                    // result still pending counts as failed about 290 s after the command.
                    progressTimer.schedule(progressTask, 0L, 10000);
                    break;
                // Update finished: go back to the main screen
                case 294:
                    // Message 294 is sent 4 s after a successful result, so the success screen
                    // stays visible that long before the main screen opens.
                    stopProgressTimers();
                    ARouter.getInstance().build("/app/MainActivity").navigation();
                    ActivityNavigator.finishActivity(BabyFirmwareUpdateNewActivity.this);
                    break;
            }
        }
    };

    /**
     * Can be called repeatedly: each reference is cancelled once and cleared, so later calls do
     * nothing.
     */
    private void stopProgressTimers() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    /**
     * Asks the server for the newest beta build and offers it when its number is above the
     * camera's current one. It runs only after checkNewVersion finds the device on the latest
     * regular build, and only with a camera and a stored user id.
     */
    private void checkLatestAlphaVersion() {
        String apiPath = ServerConfig.getServerPath("ota/app/ota/v2/getLatestVersion", 0);
        String userId = SpUtils.getString(this, "USERUID");
        if (camera == null || TextUtils.isEmpty(userId)) return;

        OkHttp3Utils.getInstance().postAsync(apiPath,
                UrlParamUtil.toDataMap(RequestParamBuilder.buildUserDeviceTypeParams(userId, "333")),
                new JsonCallback<FirmwareAlphaVersionBean>() {
                    // Lives in the callback object, which is new for each request, so no value
                    // carries over between checks.
                    private String latestVersion;
                    @Override
                    public void onError(Call call, IOException e) {
                    }

                    @Override
                    public void onSuccess(FirmwareAlphaVersionBean response) {
                        if (response == null) return;

                        if (1 == response.getIs_success()) {
                            FirmwareAlphaVersionBean.FirmwareAlphaVersionDetail data = response.getData();
                            // Example: "fw.206.zip" gives substring(3, 6), which is "206". For
                            // "206.zip" the first dot is the one in ".zip", so Math.min keeps both
                            // ends at 3 and the result is empty, which the isEmpty test below
                            // treats as no offer.
                            if (data != null && data.getVersion().contains(".zip")) {
                                alphaVersion = data.getVersion().substring(
                                        Math.min(data.getVersion().indexOf(".") + 1, data.getVersion().indexOf(".zip")),
                                        data.getVersion().indexOf(".zip")
                                );
                                alphaVersionContent = data.getContent();

                                // Prefers the version the camera last reported over the intent
                                // value.
                                if (tutkInfo != null) {
                                    latestVersion = tutkInfo.getVER();
                                }

                                if (latestVersion == null) {
                                    if (TextUtils.isEmpty(fullVersion)) {
                                        return;
                                    }
                                    latestVersion = fullVersion;
                                }

                                // Only the part before "/" is compared; "203/204" compares 203.
                                String parsedVersion = latestVersion;
                                if (latestVersion.contains("/")) {
                                    parsedVersion = latestVersion.substring(0, latestVersion.indexOf("/"));
                                }

                                // Both sides go through parseInt. With beta 206 against current
                                // 203, the beta link is shown.
                                if (!TextUtils.isEmpty(alphaVersion) && !TextUtils.isEmpty(parsedVersion) &&
                                        Integer.parseInt(alphaVersion) > Integer.parseInt(parsedVersion)) {
                                    showVersionInfoWithBeat();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Queries the latest regular firmware and continues to the beta check only when that build
     * number equals currentVersion.
     */
    private void checkNewVersion() {
        String apiPath = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0);
        if (camera == null) return;

        OkHttp3Utils.getInstance().postAsync(apiPath,
                UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera.getOnlineStatus())),
                new JsonCallback<FirmwareVersionBean>() {
                    @Override
                    public void onError(Call call, IOException e) {

                    }

                    @Override
                    public void onSuccess(FirmwareVersionBean response) {
                        if (response == null) return;

                        if (1 == response.getIs_success()
                                && response.getData().contains(".zip")) {
                            String data = response.getData();
                            // Same cut as in checkLatestAlphaVersion: the text between the first
                            // dot and ".zip", or empty when nothing lies between them.
                            String dataVersion = data.substring(
                                    Math.min(data.indexOf(".") + 1, data.indexOf(".zip")),
                                    data.indexOf(".zip")
                            );
                            if (!TextUtils.isEmpty(currentVersion) && !TextUtils.isEmpty(dataVersion)
                                    && currentVersion.equals(dataVersion)) {
                                checkLatestAlphaVersion();
                            }
                        }
                    }
                });
    }

    /**
     * Entered from the "try again" link. It shows the connecting image and text, then reconnects
     * so the camera reports its version again.
     */
    private void showConnecting() {
        GlideImageLoader.loadImageResized(context, R.drawable.firmware_update_connecting, 268, 268, logoImage);
        versionInfoText.setText(getResources().getString(R.string.uopdate_get_versioning_tips));
        versionInfoText.setTextColor(getResources().getColor(R.color.basis_gray));
        versionInfoText.setVisibility(View.VISIBLE);
        startTutkConnection();
    }

    /**
     * Does nothing unless a camera is present and the "registTutk" preference is true. Listeners
     * are registered, and queued commands and the old session are cleared, before the fresh
     * connect and the start on channel 0.
     */
    private void startTutkConnection() {
        if (camera != null && SpUtils.getBoolean(this, "registTutk")) {
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            camera.TK_removeAllCmd();
            camera.TK_disconnect();
            camera.TK_connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
            camera.TK_start(0);
            camera.TK_startShow(0, true, true, false);
            isTutkRegistered = true;
        }
    }

    /**
     * Asks whether the device's OTA has finished. A null body fails at once, and code 500713 sends
     * the user to login. Data "1" means success; data "0", or any other answer once progressValue
     * reaches 210, means failure. Any other answer below the limit leaves the timer polling.
     */
    private void checkOtaResult() {
        String apiPath = ServerConfig.getServerPath("ota/ota/getOtaIfSuccess", 0);
        OkHttp3Utils.getInstance().postAsync(apiPath,
                UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceId(deviceId)),
                new JsonCallback<FirmwareVersionBean>() {
                    // A network error unlocks the screen and makes Back return to the main screen.
                    // Polling goes on until the same 210 limit as below ends it with the failure
                    // screen.
                    @Override
                    public void onError(Call call, IOException e) {
                        isUpgradeDone = true;
                        isIdle = true;
                        if (210 <= progressValue) {
                            showDownloadFailed();
                            stopProgressTimers();
                        }
                    }

                    @Override
                    public void onSuccess(FirmwareVersionBean response) {
                        if (response == null) {
                            isIdle = true;
                            isUpgradeDone = false;
                            showDownloadFailed();
                            stopProgressTimers();
                        } else if (500713 == response.getIs_success()) {
                            Router.jumpToLogin(context, true, true);
                        } else if (response.getData() != null && 1 == Integer.parseInt(response.getData())) {
                            ToastUtil.showBottom2(context, getResources().getString(R.string.firmware_download_successful));
                            isIdle = true;
                            isUpgradeDone = true;
                            showVersionAfterUpdate();
                            // The timer is not stopped on success; message 294 stops it when it
                            // leaves the screen 4 s later.
                            progressHandler.sendEmptyMessageDelayed(294, 4000L);
                        } else if ((response.getData() != null && Integer.parseInt(response.getData()) == 0)
                                || 210 <= progressValue) {
                            isIdle = true;
                            isUpgradeDone = true;
                            showDownloadFailed();
                            stopProgressTimers();
                        }
                    }
                });
    }

    /**
     * Resets progressValue so the first poll tick queries at once. Without a camera, nothing
     * changes on screen and no poll is armed. Otherwise it enters the busy state, hides both
     * buttons and arms the 90 s poll start. It then sends the command as IO control type 800 on
     * channel 0, with the camera's IP address passed to encryptIfEnabled.
     */
    private void sendUpgradeCommand(String command) {
        progressValue = 0;
        if (camera != null) {
            isIdle = false;
            versionInfoText.setText(getResources().getString(R.string.firmware_update_tips));
            versionInfoText.setTextColor(getResources().getColor(R.color.basis_gray));
            versionInfoText.setVisibility(View.VISIBLE);
            GlideImageLoader.loadImageResized(context, R.drawable.firmware_updating, 268, 268, logoImage);
            updateButton.setVisibility(View.GONE);
            getBeatButton.setVisibility(View.GONE);
            progressHandler.sendEmptyMessageDelayed(293, 90000L);
            camera.TK_sendIOCtrlToChannel(0, 800,
                    EncryptUtils.INSTANCE.encryptIfEnabled(command, camera.getIpAddress(), true).getBytes());
        }
    }

    /**
     * Finishes at once when there is no intent or no extras. VER is split at "/": "203/204" gives
     * currentVersion 203 and version 204, while "205" sets both to 205. With baby_FIRMWARE "1", an
     * even version shows the new-version screen and an odd one the current-version screen. An
     * empty VER hides the update button and shows the retry link.
     */
    @SuppressLint("SetTextI18n")
    private void readIntentExtras() {
        Intent intent = this.getIntent();
        if (intent == null) {
            ActivityNavigator.finishActivity(this);
        } else {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                ActivityNavigator.finishActivity(this);
            } else {
                deviceId = extras.getString("deviceId", "");
                firmwareFlag = extras.getString("baby_FIRMWARE", "0");
                fullVersion = extras.getString("VER", "");
                betaFlag = extras.getString("BEAT", "");

                if (!TextUtils.isEmpty(fullVersion)) {
                    if (fullVersion.contains("/")) {
                        currentVersion = fullVersion.substring(0, fullVersion.indexOf("/"));
                        version = fullVersion.substring(fullVersion.indexOf("/") + 1);
                    } else {
                        currentVersion = fullVersion;
                        version = fullVersion;
                    }

                    if (!TextUtils.isEmpty(currentVersion)) {
                        // checkNewVersion returns at once if the sticky camera event has not
                        // arrived, which is why onCreate registers with EventBus before this runs.
                        checkNewVersion();
                    }

                    if ("1".equals(firmwareFlag) && !TextUtils.isEmpty(version)) {
                        if (Integer.valueOf(version) % 2 == 0) {
                            showNewVersionAvailable();
                        } else {
                            showCurrentVersionInfo();
                        }
                    } else {
                        showCurrentVersionInfo();
                    }
                } else {
                    updateButton.setVisibility(View.GONE);
                    showGettingVersionFailed();
                }
            }
        }
    }

    /**
     * Both buttons share onViewClicked, which tells them apart by view id.
     */
    private void setListeners() {
        updateButton.setOnClickListener(this::onViewClicked);
        getBeatButton.setOnClickListener(this::onViewClicked);
        titleLayout.setOnLeftViewClickListener(v -> onLeftViewClicked(v));
        titleLayout.setOnRightViewClickListener(v -> onRightViewClicked(v));
    }

    private void bindViews() {
        titleLayout = findViewById(R.id.title);
        versionInfoText = findViewById(R.id.tv_version_info);
        logoImage = findViewById(R.id.iv_logo);
        updateButton = findViewById(R.id.btn_update);
        getBeatButton = findViewById(R.id.btn_get_beat);
    }

    /**
     * Needs camera to be set. It is true only when a stored apply time exists for this camera's
     * nickname and the minuteDiff from it to now is above 1440, that is, more than a day. An empty
     * value, which onViewClicked stores, gives false.
     */
    private boolean isApplyTimeExpired() {
        long currentTime = System.currentTimeMillis();
        String applyTimeStr = SPUtils.getInstance("ApplyFirmwareTime").getString("ApplyFirmwareTime_" + camera.getDeviceNickname());
        return !TextUtils.isEmpty(applyTimeStr) &&
                DateTimeHelper.minuteDiff(currentTime, Long.parseLong(applyTimeStr)) - 1440 > 0;
    }

    /**
     * Ignored while an upgrade runs. After an upgrade it opens the main screen without finishing
     * this one; otherwise it only finishes.
     */
    private void onLeftViewClicked(View v) {
        if (isIdle) {
            if (isUpgradeDone) {
                ARouter.getInstance().build("/app/MainActivity").navigation();
            } else {
                ActivityNavigator.finishActivity(this);
            }
        }
    }

    private void onRightViewClicked(View v) {
        X5WebLauncher.openUrl(context);
    }

    /**
     * Picks the beta link label from the stored apply status. Status 0 gives the plain label, 1
     * while isApplyTimeExpired is false gives the second, 2 with baby_FIRMWARE "1" gives the
     * third, and anything else the plain one. The text set here is then rebuilt by the method
     * called at the end, which also hides the link on an even version.
     */
    private void showVersionInfoWithBeat() {
        String status = getResources().getString(R.string.firmware_version_info_current);
        int applyStatus = SPUtils.getInstance("ApplyFirmwareStatus").getInt("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 0);
        String versionPrefix = "1".equals(betaFlag) ? "内测版N" : "V";

        SpanUtils.with(versionInfoText)
                .appendLine(status)
                .setForegroundColor(getResources().getColor(R.color.basis_gray))
                .append(versionPrefix + currentVersion)
                .setForegroundColor(getResources().getColor(R.color.basis_gray))
                .create();

        versionInfoText.setVisibility(View.VISIBLE);
        getBeatButton.setVisibility(View.VISIBLE);

        if (applyStatus == 0) {
            getBeatButton.setText(getResources().getString(R.string.get_firmware_alpha));
        } else if (1 == applyStatus && !isApplyTimeExpired()) {
            getBeatButton.setText(getResources().getString(R.string.get_firmware_alpha02));
        } else if ("1".equals(firmwareFlag) && 2 == applyStatus) {
            getBeatButton.setText(getResources().getString(R.string.get_firmware_alpha01));
        } else {
            getBeatButton.setText(getResources().getString(R.string.get_firmware_alpha));
        }

        // OR-ing the underline flag keeps the paint's other flags.
        getBeatButton.getPaint().setFlags(getBeatButton.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);

        if ("1".equals(firmwareFlag) && !TextUtils.isEmpty(version)) {
            if (Integer.valueOf(version) % 2 == 0) {
                showNewVersionAvailable();
                getBeatButton.setVisibility(View.GONE);
            } else {
                showCurrentVersionInfo();
            }
        } else {
            showCurrentVersionInfo();
        }
    }

    /**
     * Uses the beta prefix when BEAT is "1", else "V". The update button appears, labelled as the
     * final build, only when both BEAT and baby_FIRMWARE are "1"; otherwise it is hidden.
     */
    private void showCurrentVersionInfo() {
        String status = getResources().getString(R.string.firmware_version_info_current);
        String versionPrefix = "1".equals(betaFlag) ? "内测版N" : "V";

        SpanUtils.with(versionInfoText)
                .appendLine(status)
                .setForegroundColor(getResources().getColor(R.color.basis_gray))
                .append(versionPrefix + currentVersion)
                .setForegroundColor(getResources().getColor(R.color.basis_gray))
                .create();

        versionInfoText.setVisibility(View.VISIBLE);

        if ("1".equals(betaFlag) && !TextUtils.isEmpty(firmwareFlag) && "1".equals(firmwareFlag)) {
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setText(getResources().getString(R.string.firmware_download_final));
        } else {
            updateButton.setVisibility(View.GONE);
        }
    }

    /**
     * During an upgrade Back is consumed here, before onBackPressed, so the screen cannot be left
     * mid-update.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK && !isIdle) {
            updateLastActionTime();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * While busy, the down event reaches no view and false is returned, so no gesture starts and
     * no button can be pressed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && !isIdle) {
            updateLastActionTime();
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Records at most one timestamp per 5 s; presses within 5 s of the last recorded one leave it
     * unchanged.
     */
    private void updateLastActionTime() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastActionTime >= 5000) {
            lastActionTime = currentTime;
        }
    }

    /**
     * The retry label goes on the update button, and its click resends a command through
     * onViewClicked.
     */
    private void showDownloadFailed() {
        updateButton.setVisibility(View.VISIBLE);
        updateButton.setBackgroundResource(R.drawable.general_btn_shape);
        updateButton.setText(getText(R.string.firmware_version_getting_retry));
        updateButton.setEnabled(true);
        versionInfoText.setText(getResources().getString(R.string.firmware_download_failed));
        versionInfoText.setTextColor(getResources().getColor(R.color.basis_gray));
        versionInfoText.setVisibility(View.VISIBLE);
        logoImage.setImageResource(R.drawable.simcam_camera_update_fail);
    }

    private void showVersionAfterUpdate() {
        versionInfoText.setTextColor(getResources().getColor(R.color.basis_gray));
        updateButton.setVisibility(View.GONE);
        versionInfoText.setVisibility(View.VISIBLE);
        logoImage.setImageResource(R.drawable.baby_camera_update_nomal);

        // An even version shows as "V" plus the number; an odd one shows the beta prefix with
        // alphaVersion, so alphaVersion must already be set. version itself stays numeric.
        String shownVersion;
        if (Integer.valueOf(version) % 2 == 0) {
            shownVersion = "V" + version;
        } else {
            shownVersion = "内测版N" + alphaVersion;
            updateButton.setText(getResources().getString(R.string.firmware_download_final));
        }

        SpanUtils.with(versionInfoText)
                .appendLine(getResources().getString(R.string.firmware_version_info_current))
                .setForegroundColor(getResources().getColor(R.color.basis_gray))
                .append(shownVersion)
                .setForegroundColor(getResources().getColor(R.color.basis_gray))
                .create();
    }

    /**
     * Layout: the current version line, a blank line, then the new-version label with "V" and
     * version in the app colour. It also enables and shows the update button.
     */
    private void showNewVersionAvailable() {
        String status = getResources().getString(R.string.firmware_version_info_current);
        String newVersion = getResources().getString(R.string.firmware_version_info_new);
        String versionPrefix = "1".equals(betaFlag) ? "内测版N" : "V";

        SpanUtils.with(versionInfoText)
                .appendLine(status)
                .setForegroundColor(getResources().getColor(R.color.basis_gray))
                .append(versionPrefix + currentVersion)
                .setForegroundColor(getResources().getColor(R.color.basis_gray))
                .appendLine().appendLine()
                .append(newVersion)
                .setForegroundColor(getResources().getColor(R.color.app_color))
                .append("V")
                .setForegroundColor(getResources().getColor(R.color.app_color))
                .append(version)
                .setForegroundColor(getResources().getColor(R.color.app_color))
                .create();

        versionInfoText.setVisibility(View.VISIBLE);
        updateButton.setBackgroundResource(R.drawable.general_btn_shape);
        updateButton.setEnabled(true);
        updateButton.setVisibility(View.VISIBLE);
    }

    /**
     * The second part is a clickable span whose click calls showConnecting to reconnect and fetch
     * the version again.
     */
    private void showGettingVersionFailed() {
        SpanUtils.with(versionInfoText)
                .appendLine(getResources().getString(R.string.firmware_version_getting_failed))
                .setForegroundColor(getResources().getColor(R.color.color_30))
                .append(getResources().getString(R.string.firmware_try_again))
                .setForegroundColor(getResources().getColor(R.color.app_color))
                .setClickSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View v) {
                        showConnecting();
                    }
                }).create();

        versionInfoText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.baby_activity_firmware_update_new);
        // Registering before readIntentExtras matters: a sticky camera event is delivered during
        // register on the main thread, so camera is set when the version checks run.
        EventBus.getDefault().register(this);
        bindViews();
        readIntentExtras();
        setListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        if (progressHandler != null) {
            // Dropping all messages and callbacks removes a pending 293 or 294 and any posted
            // progress update. The timer is stopped next, so no poll outlives the screen.
            progressHandler.removeCallbacksAndMessages(null);
        }

        stopProgressTimers();
        cancelRequests();
    }

    /**
     * Reached only while idle, since dispatchKeyEvent consumes Back during an upgrade. After an
     * upgrade it opens the main screen without finishing this one.
     */
    @Override
    public void onBackPressed() {
        if (isUpgradeDone) {
            ARouter.getInstance().build("/app/MainActivity").navigation();
        } else {
            ActivityNavigator.finishActivity(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The beta screen's result must carry extras, even though none are read, or the return is
        // ignored.
        if (data == null) return;
        Bundle bundle = data.getExtras();
        if (bundle == null) return;

        // A confirmed return from the beta screen, opened with 295, starts the beta upgrade at
        // once.
        if (requestCode == 295 && resultCode == RESULT_OK) {
            hasAlphaUpgradeRequest = true;
            String upgradeCommand = "UPGRADE_FIRMWARE," + alphaVersion;
            sendUpgradeCommand(upgradeCommand);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Once a beta build newer than currentVersion is known, each resume sends CHECK_ONLINE to
        // the camera. It also redraws the beta offer unless a beta request is pending or an
        // upgrade is running.
        if (!TextUtils.isEmpty(alphaVersion) && !TextUtils.isEmpty(currentVersion) &&
                Integer.parseInt(alphaVersion) > Integer.parseInt(currentVersion)) {
            if (camera != null) {
                camera.TK_sendIOCtrlToChannel(0, 800,
                        EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", cameraUid, true).getBytes());
            }
            if (!hasAlphaUpgradeRequest && isIdle) {
                showVersionInfoWithBeat();
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueRecord record) {
        if (record.getKey().equals("camera") && record.getValue() != null) {
            camera = (MyCamera) record.getValue();
            cameraUid = camera.getIpAddress();
        }
    }

    /**
     * For the update button, BEAT "1" sends version. Otherwise a pending beta request sends
     * alphaVersion once and clears the flag, and anything else sends version.
     */
    public void onViewClicked(View v) {
        if (v.getId() == R.id.btn_update) {
            if ("1".equals(betaFlag)) {
                sendUpgradeCommand("UPGRADE_FIRMWARE," + version);
            } else if (hasAlphaUpgradeRequest) {
                hasAlphaUpgradeRequest = false;
                String upgradeCommand = "UPGRADE_FIRMWARE," + alphaVersion;
                sendUpgradeCommand(upgradeCommand);
            } else {
                sendUpgradeCommand("UPGRADE_FIRMWARE," + version);
            }

            // Resets the stored beta apply state for this camera, which needs camera to be set.
            // The empty time makes isApplyTimeExpired false, and status 0 gives the plain beta
            // label.
            SPUtils.getInstance("ApplyFirmwareTime").put("ApplyFirmwareTime_" + camera.getDeviceNickname(), "");
            SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 0);
        } else if (v.getId() == R.id.btn_get_beat) {
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            bundle.putString("VER", fullVersion);
            bundle.putString("baby_FIRMWARE", firmwareFlag);
            bundle.putString("alpha_version", alphaVersion);
            bundle.putString("alpha_version_content", alphaVersionContent);
            // Re-posts the camera as sticky so the beta screen can pick it up when it registers.
            EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
            ARouter.getInstance().build("/baby/BabyFirmwareUpdateAlphaInfoActivity").with(bundle).navigation(this, 295);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @SuppressLint("SetTextI18n")
    public void receiveIOCtrlMessage(LabelHolder holder) {
        String message = holder.getLabel();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(message)) {
            tutkInfo = gson.fromJson(message, BabyTutkInfoBean.class);
            if (tutkInfo != null) {
                if (isIdle) {
                    logoImage.setImageResource(R.drawable.baby_camera_update_nomal);
                    if (tutkInfo.getFIRMWARE() != null) {
                        firmwareFlag = tutkInfo.getFIRMWARE();

                        // If VER is absent, the last known fullVersion is split again.
                        if (tutkInfo.getVER() != null) {
                            fullVersion = tutkInfo.getVER();
                        }

                        if (fullVersion.contains("/")) {
                            currentVersion = fullVersion.substring(0, fullVersion.indexOf("/"));
                            version = fullVersion.substring(fullVersion.indexOf("/") + 1);
                        } else {
                            currentVersion = fullVersion;
                            version = fullVersion;
                        }

                        if ("1".equals(firmwareFlag)) {
                            if (!TextUtils.isEmpty(version) && (Integer.valueOf(version) % 2 != 0)) {
                                // Status 2 later selects the third beta label in
                                // showVersionInfoWithBeat.
                                SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 2);
                            } else {
                                showNewVersionAvailable();
                                SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 0);
                            }
                        } else {
                            if (isApplyTimeExpired()) {
                                SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 0);
                            }
                            showCurrentVersionInfo();
                        }
                    }
                }

                // BETA is taken even during an upgrade, unlike the version fields above.
                if (tutkInfo.getBETA() != null) {
                    betaFlag = tutkInfo.getBETA();
                }

                if ("BETA_UPGRADE".equals(tutkInfo.getREQUEST_CMD()) && "0".equals(tutkInfo.getBetaDownloadResult())) {
                    isIdle = true;
                    isUpgradeDone = false;
                    showDownloadFailed();
                    stopProgressTimers();
                    // Removing 293 stops polling from starting later when the failure arrives
                    // inside the 90 s wait.
                    progressHandler.removeMessages(293);
                }
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveTutkConnectMessage(CountHolder holder) {
        tutkReceiveCode = holder.getCount();
        new StringBuilder().append("receiveCode:").append(tutkReceiveCode);

        if (2 != tutkReceiveCode && isTutkRegistered && 1 != tutkReceiveCode) {
            versionInfoText.setVisibility(View.GONE);
            logoImage.setImageResource(R.drawable.baby_camera_update_nomal);
            showGettingVersionFailed();
        } else if (2 == tutkReceiveCode) {
            if (camera != null) {
                camera.TK_sendIOCtrlToChannel(0, 800,
                        EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", cameraUid, true).getBytes());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
