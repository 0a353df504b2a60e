/*
 * Drives the firmware upgrade screen for the current camera, using device info held in
 * BabyPro2Application and a shared StreamClient session. The device's VER string is split into
 * current and offered versions, which pick one of three states: a new release with an update
 * button, the current version only, or a link to an alpha build found through two server calls. An
 * upgrade sends a command over the session, then polls the server through a Timer. The
 * notUpdating, returnToMain and progress fields are shared by the UI, the session callbacks and
 * the poll, and input is blocked while notUpdating is false.
 */
package com.bridarex.babypro2.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.google.gson.Gson;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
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
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.x5web.X5WebLauncher;
import com.tutk.IOTC.IOTCAPIs;

import app.config.ServerConfig;
import com.alibaba.android.arouter.launcher.ARouter;
import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

/**
 * 固件升级   有升级选项的情况
 */
public class BabyPro2FirmwareUpdateNewActivity extends BaseActivity {

    /**
     * Request code for the alpha info screen; onActivityResult only acts on a result carrying this
     * code.
     */
    static final int REQ_BETA_TEST_UPDATE = 0x0127;
    /**
     * What mainHandler receives 90 s after startUpgrade, to begin polling the server for the
     * upgrade result.
     */
    private static final int MSG_UPDATE_RESULT = 0x0125;

    public TitleLayout titleLayout;
    public TextView versionInfoText;
    public AppCompatImageView logoImage;
    public Button updateButton;
    public TextView getBetaText;

    public MyCamera camera;
    public StreamClient ioCtrlSession;

    public String deviceId = "";
    /**
     * current device firmware version
     */
    public String currentVersion;
    /**
     * newest firmware version
     */
    public String firmwareVersion = "";
    /**
     * alpha firmware version
     */
    public String alphaVersion;
    /**
     * alpha firmware content
     */
    public String alphaVersionContent;
    /**
     * Whether no upgrade is running
     */
    public boolean notUpdating = true;
    /**
     * Poll counter, raised by 10 on each 10 s tick; checkUpgradeResult gives up once it reaches
     * 210.
     */
    public int progress = 0;
    /**
     * When true, finish() and the title back button open the main screen instead of only closing
     * this one.
     */
    public boolean returnToMain;
    /**
     * Only written by onBlockedInput, which updates it at most once every 5 s.
     */
    public long lastBackPressTime;
    public Timer pollTimer;
    public TimerTask pollTask;
    /**
     * Set once the user accepts the alpha build, so a plain update click sends the alpha version
     * and onResume stops offering the alpha link.
     */
    public boolean alphaUpgraded;
    /**
     * Set by connectSession; until then receiveSessionInfo shows no connection failure.
     */
    public boolean tutkStarted;

    @SuppressLint("HandlerLeak")
    public final Handler mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // poll the upgrade result
                case MSG_UPDATE_RESULT:
                    // A new Timer per message; cancelPollTimer releases it and any older one it
                    // still holds.
                    pollTimer = new Timer();
                    pollTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Timer ticks run on the Timer's own thread, so the body is posted to
                            // the main looper, where progress and the UI are touched.
                            mainHandler.postDelayed(() -> {
                                // The first tick asks at once, ticks 2 and 3 only count, and from
                                // tick 4 on every tick asks. Tick n runs 90 + 10(n-1) s after the
                                // command and leaves progress at 10n, so 210 is reached on tick
                                // 21, about 290 s in.
                                if (progress == 0) {
                                    checkUpgradeResult();
                                }
                                progress = progress + 10;
                                if (progress >= 40) {
                                    checkUpgradeResult();
                                }
                            }, 0);
                        }
                    };
                    // 每 10s 执行一次
                    pollTimer.schedule(pollTask, 0, 10_000);
                    break;
                // back to MainActivity
                case 0x0126:
                    // Stops polling before leaving, since a success result does not cancel the
                    // timer itself.
                    cancelPollTimer();
                    ARouter.getInstance().build("/app/MainActivity").navigation();
                    // Cleared before finishing so that finish() does not open the main screen a
                    // second time.
                    returnToMain = false;
                    ActivityNavigator.finishActivity(BabyPro2FirmwareUpdateNewActivity.this);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * device require data callback
     */
    public final CameraDataCallback ioCtrlCallback = new CameraDataCallback() {
        @Override
        public void receiveIOCtrlData(StreamClient session, int avChannel, int avIOCtrlMsgType, byte[] data) {
            // The device reply is decoded as UTF-8, and U+FFFD replacement characters left by
            // undecodable bytes are removed so the JSON check can pass.
            String params = new String(data, StandardCharsets.UTF_8).trim();
            params = params.replace("\ufffd", "");
            if (JsonUtil.isJsonString(params)) {
                Gson gson = new Gson();
                // The parsed info replaces the global copy, and message 99 moves the UI work onto
                // the main looper through dataHandler.
                Baby2BasisInfoBean basisInfoBean = gson.fromJson(params, Baby2BasisInfoBean.class);
                BabyPro2Application.setBasisInfo(basisInfoBean);
                dataHandler.sendEmptyMessage(99);
            }
        }

        @Override
        public void receiveSessionInfo(StreamClient session, int resultCode) {
            // Codes 1 and 2 never show a failure, and other codes only do after connectSession has
            // run; in that case the version text is hidden while the failure text is drawn.
            if (2 != resultCode && tutkStarted && 1 != resultCode) {
                versionInfoText.setVisibility(View.GONE);
                logoImage.setImageDrawable(getResources().getDrawableForDensity(R.drawable.baby_camera_update_nomal, 0, null));
                showConnectFailed();
            } else if (2 == resultCode) {
                if (ioCtrlSession != null) {
                    // Once connected (code 2), CHECK_ONLINE goes to channel 0 as message type 800,
                    // encrypted with the camera's IP address.
                    ioCtrlSession.sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", camera.getIpAddress(), true).getBytes());
                }
            }
        }
    };

    /**
     * Processes each device info reply on the main thread; the version display is only refreshed
     * while no upgrade is running.
     */
    public final Handler dataHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 99:
                    Baby2BasisInfoBean basisInfoBean = BabyPro2Application.getBasisInfo();
                    if (basisInfoBean == null) {
                        return false;
                    }
                    if (notUpdating) {

                        //当前版本
                        logoImage.setImageResource(R.drawable.baby_camera_update_nomal);
                        // VER may carry "current/offered"; for example "105/106" gives current 105
                        // and offered 106, while "105" alone sets both to 105.
                        if (basisInfoBean.getVER().contains("/")) {
                            currentVersion = basisInfoBean.getVER().substring(0, basisInfoBean.getVER().indexOf("/"));
                            firmwareVersion = basisInfoBean.getVER().substring(basisInfoBean.getVER().indexOf("/") + 1);
                        } else {
                            firmwareVersion = currentVersion = basisInfoBean.getVER();
                        }

                        //如果支持升级，并且当前版本号为偶数 或者当前为内测版本
                        if ("1".equals(basisInfoBean.getFIRMWARE())) {
                            // The offered version must be numeric here. An odd offered version
                            // stores status 2 for this device's nickname and leaves the display
                            // alone; an even one shows the update button and resets the status to
                            // 0.
                            if (!TextUtils.isEmpty(firmwareVersion) && Integer.parseInt(firmwareVersion) % 2 != 0) {
                                SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 2);
                            } else {
                                showNewVersion();
                                SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 0);
                            }
                        } else {
                            //固件过期
                            if (isApplyTimeExpired()) {
                                SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 0);
                            }

                            showCurrentVersion();
                        }
                    }

                    //内测完升级结果
                    if ("BETA_UPGRADE".equals(basisInfoBean.getREQUEST_CMD()) && "0".equals(basisInfoBean.getBetaDownloadResult())) {
                        notUpdating = true;
                        returnToMain = false;
                        showUpgradeFailed();
                        cancelPollTimer();
                        mainHandler.removeMessages(MSG_UPDATE_RESULT);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views must be bound before initData, since it may call the show* methods that write into
        // them.
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro2_activity_firmware_update);

        initViews();
        initData();
        initListeners();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without extras is ignored even when it is RESULT_OK.
        if (data == null) {
            return;
        }
        Bundle extras = data.getExtras();
        if (extras == null) {
            return;
        }
        if (requestCode == REQ_BETA_TEST_UPDATE && resultCode == RESULT_OK) {
            alphaUpgraded = true;
            // The alpha version comes from fetchAlphaVersion, which set it before the alpha link
            // could be shown.
            startUpgrade("UPGRADE_FIRMWARE," + alphaVersion);
        }
    }

    /**
     * Does nothing during an upgrade. With returnToMain set it opens the main screen but leaves
     * this activity open.
     */
    private void onTitleLeftClick(View view) {
        // If not updating, go back directly
        if (notUpdating) {
            if (returnToMain) {
                ARouter.getInstance().build("/app/MainActivity").navigation();
            } else {
                ActivityNavigator.finishActivity(this);
            }
        }
    }

    private void onTitleRightClick(View view) {
        X5WebLauncher.openGuidePage(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        BabyPro2Application.setTopActivity(this);
        // Both versions must be numeric. When the alpha build is newer than the current one,
        // CHECK_ONLINE is sent again and the alpha link is redrawn, unless the user already
        // accepted it or an upgrade is running.
        if (!TextUtils.isEmpty(alphaVersion) && !TextUtils.isEmpty(currentVersion) && Integer.parseInt(alphaVersion) > Integer.parseInt(currentVersion)) {
            if (ioCtrlSession != null) {
                ioCtrlSession.sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", camera.getIpAddress(), true).getBytes());
            }
            if (!alphaUpgraded && notUpdating) {
                showAlphaEntry();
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the callback from the shared session, since the session can outlive this
        // activity.
        if (ioCtrlSession != null) {
            ioCtrlSession.removeStatusListener(ioCtrlCallback);
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        // Stops any poll still running, so no server check starts after the screen is gone.
        cancelPollTimer();
        dismissLoading();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // BACK is consumed while updating, so it never reaches the default handling that would
        // close the screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !notUpdating) {
            // BACK is blocked during the upgrade
            onBlockedInput();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is dropped, so no new gesture reaches the views while updating; later
        // events of the gesture still go to super.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && !notUpdating) {
            onBlockedInput();
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        // Once returnToMain is set, finishing opens the main screen before super.finish().
        if (returnToMain) {
            ARouter.getInstance().build("/app/MainActivity").navigation();
        }
        super.finish();
    }

    public void onViewClicked(View view) {
        // Version choice: when the device reports BETA "1" the offered version is sent, else an
        // accepted alpha build, else the offered version; for example offered 106 gives
        // "UPGRADE_FIRMWARE,106".
        if (view.getId() == R.id.btn_update) {
            //如果是内测固件，使用内测固件的升级包
            if ("1".equals(BabyPro2Application.getBasisInfo().getBETA())) {
                startUpgrade("UPGRADE_FIRMWARE," + firmwareVersion);
            } else if (alphaUpgraded) {
                startUpgrade("UPGRADE_FIRMWARE," + alphaVersion);
            } else {
                startUpgrade("UPGRADE_FIRMWARE," + firmwareVersion);
            }

            // Starting any upgrade clears the stored request time and resets the status to 0 for
            // this nickname.
            SPUtils.getInstance("ApplyFirmwareTime").put("ApplyFirmwareTime_" + camera.getDeviceNickname(), "");
            SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 0);
        } else if (view.getId() == R.id.btn_get_beat) { //get alpha firmware
            // The alpha info screen gets the device id and alpha details; its RESULT_OK comes back
            // through onActivityResult under REQ_BETA_TEST_UPDATE.
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            bundle.putString("alpha_version", alphaVersion);
            bundle.putString("alpha_version_content", alphaVersionContent);
            ActivityNavigator.startActivityForResult(this, BabyPro2FirmwareUpdateAlphaInfoActivity.class, bundle, REQ_BETA_TEST_UPDATE);
        }
    }

    /**
     * Switch the UI to the updating state and send the upgrade command
     */
    private void startUpgrade(final String cmd) {
        // Reset first, so a retry after a failure polls again from tick 1 with the full 210 limit.
        progress = 0;

        // Without a session nothing changes, and notUpdating stays true, so input is not blocked.
        if (ioCtrlSession != null) {
            notUpdating = false;

            versionInfoText.setText(getResources().getString(R.string.firmware_update_tips));
            versionInfoText.setTextColor(getResources().getColor(R.color.basis_gray, null));
            versionInfoText.setVisibility(View.VISIBLE);

            GlideImageLoader.loadImageResized(context,
                R.drawable.firmware_updating, 268, 268, logoImage);

            updateButton.setVisibility(View.GONE);
            getBetaText.setVisibility(View.GONE);
            // The poll is queued before the command is sent, and it starts 90 s later.
            mainHandler.sendEmptyMessageDelayed(MSG_UPDATE_RESULT, 90 * 1000);
            ioCtrlSession.sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(cmd, camera.getIpAddress(), true).getBytes());
        }
    }

    /**
     * Show the connecting state and connect again
     */
    private void retryConnect() {
        // Reached from the clickable retry text in showConnectFailed.
        GlideImageLoader.loadImageResized(context, R.drawable.firmware_update_connecting, 268, 268, logoImage);
        versionInfoText.setText(getResources().getString(R.string.uopdate_get_versioning_tips));
        versionInfoText.setTextColor(getResources().getColor(R.color.basis_gray, null));
        versionInfoText.setVisibility(View.VISIBLE);
        connectSession();
    }

    private void connectSession() {
        // Needs both a session and the "registTutk" preference; otherwise only the connecting
        // image and text appear.
        if (ioCtrlSession != null && SpUtils.getBoolean(this, "registTutk")) {
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
            // The listener is attached before connecting, so the session result reaches
            // receiveSessionInfo.
            ioCtrlSession.addStatusListener(ioCtrlCallback);
            ioCtrlSession.disconnect();
            ioCtrlSession.connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
            ioCtrlSession.startStream(0);
            ioCtrlSession.startShow(0, false, false, false);
            // From here on, failing session codes show the connection failure text.
            tutkStarted = true;
        }
    }


    private void initListeners() {
        updateButton.setOnClickListener(this::onViewClicked);

        getBetaText.setOnClickListener(this::onViewClicked);
        titleLayout.setOnLeftViewClickListener(view -> onTitleLeftClick(view));
        titleLayout.setOnRightViewClickListener(view -> onTitleRightClick(view));
    }

    private boolean isApplyTimeExpired() {
        long currentTime = System.currentTimeMillis();
        // The stored value is a millisecond timestamp as a string; a missing or empty value counts
        // as not expired.
        String timeString = SPUtils.getInstance("ApplyFirmwareTime").getString("ApplyFirmwareTime_" + camera.getDeviceNickname());
        long time = 0;
        if (!TextUtils.isEmpty(timeString)) {
            time = Long.parseLong(timeString);
        } else {
            return false;
        }
        // One day is 24 * 60 = 1440 minutes: a minuteDiff of 1500 gives 60 and so true, and one of
        // 1440 gives 0 and so false.
        long spaceTime = DateTimeHelper.minuteDiff(currentTime, time) - 24 * 60;
        if (spaceTime > 0) {
            return true;
        } else {
            return false;
        }
    }

    private void initViews() {
        titleLayout = findViewById(R.id.title);
        versionInfoText = findViewById(R.id.tv_version_info);
        logoImage = findViewById(R.id.iv_logo);
        updateButton = findViewById(R.id.btn_update);
        getBetaText = findViewById(R.id.btn_get_beat);
    }

    private void initData() {
        camera = BabyPro2Application.getCamera();
        ioCtrlSession = BabyPro2Application.getSession();
        // The listener is attached before the intent checks, and onDestroy removes it even when
        // the screen closes early.
        ioCtrlSession.addStatusListener(ioCtrlCallback);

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

        // Sent to the server when polling the upgrade result and passed on to the alpha info
        // screen.
        deviceId = extras.getString("deviceId", "");

        Baby2BasisInfoBean basisInfoBean = BabyPro2Application.getBasisInfo();
        if (basisInfoBean == null) {
            // Without device info there is nothing to show, so the screen closes at once.
            finish();
            return;
        }

        if (basisInfoBean.getVER().contains("/")) {
            currentVersion = basisInfoBean.getVER().substring(0, basisInfoBean.getVER().indexOf("/"));
            firmwareVersion = basisInfoBean.getVER().substring(basisInfoBean.getVER().indexOf("/") + 1);
        } else {
            firmwareVersion = currentVersion = basisInfoBean.getVER();
        }

        // The release check only runs when a current version is known; it may in turn fetch an
        // alpha build.
        if (!TextUtils.isEmpty(currentVersion)) {
            checkLatestVersion();
        }

        // Same rule as dataHandler: an update is offered only when the device allows it and the
        // offered version is even.
        if ("1".equals(basisInfoBean.getFIRMWARE()) && !TextUtils.isEmpty(firmwareVersion) && Integer.parseInt(firmwareVersion) % 2 == 0) {
            showNewVersion();
        } else {
            showCurrentVersion();
        }
    }

    /**
     * Show the current and the new firmware version and enable the update button
     */
    private void showNewVersion() {

        // The current version gets the "V" prefix, or the beta label when the device reports BETA
        // "1"; the new version always gets "V".
        String beta = BabyPro2Application.getBasisInfo().getBETA();
        String version = "V";
        if ("1".equals(beta)) {
            version = "内测版N";
        }
        SpanUtils.with(versionInfoText)
            .appendLine(getResources().getString(R.string.firmware_version_info_current))
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null)).append(version + currentVersion)
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .appendLine().appendLine().append(getResources().getString(R.string.firmware_version_info_new))
            .setForegroundColor(getResources().getColor(R.color.app_color, null)).append("V")
            .setForegroundColor(getResources().getColor(R.color.app_color, null)).append(firmwareVersion)
            .setForegroundColor(getResources().getColor(R.color.app_color, null))
            .create();

        versionInfoText.setVisibility(View.VISIBLE);
        // The button also serves for retry, so its look and enabled state are set again each time.
        updateButton.setBackgroundResource(R.drawable.general_btn_shape);
        updateButton.setEnabled(true);
        updateButton.setVisibility(View.VISIBLE);
    }

    private void showUpgradeSucceeded() {
        versionInfoText.setTextColor(getResources().getColor(R.color.basis_gray, null));
        updateButton.setVisibility(View.GONE);
        versionInfoText.setVisibility(View.VISIBLE);
        logoImage.setImageResource(R.drawable.baby_camera_update_nomal);

        // The display text is built in a local value, so firmwareVersion stays numeric. An odd
        // version is shown as the alpha.
        String shownVersion;
        // For example offered 106 shows "V106", while 107 shows the beta label with alphaVersion.
        if (Integer.parseInt(firmwareVersion) % 2 == 0) {
            shownVersion = "V" + firmwareVersion;
        } else {
            shownVersion = "内测版N" + alphaVersion;
            updateButton.setText(getResources().getString(R.string.firmware_download_final));
        }
        SpanUtils.with(versionInfoText)
            .appendLine(getResources().getString(R.string.firmware_version_info_current))
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null)).append(shownVersion)
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .create();

    }

    /**
     * Show the upgrade failure state
     */
    private void showUpgradeFailed() {
        // The button keeps its onViewClicked listener, so pressing retry starts the same upgrade
        // path again.
        updateButton.setVisibility(View.VISIBLE);
        updateButton.setBackgroundResource(R.drawable.general_btn_shape);
        updateButton.setText(getText(R.string.firmware_version_getting_retry));
        updateButton.setEnabled(true);

        versionInfoText.setText(getResources().getString(R.string.firmware_download_failed));
        versionInfoText.setTextColor(getResources().getColor(R.color.basis_gray, null));
        versionInfoText.setVisibility(View.VISIBLE);

        logoImage.setImageResource(R.drawable.simcam_camera_update_fail);
    }

    /**
     * Show the current version and the entry to get the alpha firmware
     */
    private void showAlphaEntry() {
        String beta = BabyPro2Application.getBasisInfo().getBETA();
        String fireware = BabyPro2Application.getBasisInfo().getFIRMWARE();
        // Stored status defaults to 0 when absent and picks the link text: 0 gives the plain
        // request text, 1 within a day the pending text, and 2 when FIRMWARE is "1" the third
        // text.
        int status = SPUtils.getInstance("ApplyFirmwareStatus").getInt("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 0);
        String version = "V";
        if ("1".equals(beta)) {
            version = "内测版N";
        }
        SpanUtils.with(versionInfoText)
            .appendLine(getResources().getString(R.string.firmware_version_info_current))
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null)).append(version + currentVersion)
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .create();

        versionInfoText.setVisibility(View.VISIBLE);
        getBetaText.setVisibility(View.VISIBLE);
        if (status == 0) {
            getBetaText.setText(getResources().getString(R.string.get_firmware_alpha));
        } else if (1 == status && !isApplyTimeExpired()) {
            getBetaText.setText(getResources().getString(R.string.get_firmware_alpha02));
        } else {
            if ("1".equals(fireware) && 2 == status) {
                getBetaText.setText(getResources().getString(R.string.get_firmware_alpha01));
            } else {
                getBetaText.setText(getResources().getString(R.string.get_firmware_alpha));
            }
        }
        //设置点击View的下划线
        getBetaText.getPaint()
            .setFlags(getBetaText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // When a new even release is offered it takes over and the alpha link is hidden; otherwise
        // showCurrentVersion redraws the version text and sets the button.
        if ("1".equals(fireware) && !TextUtils.isEmpty(firmwareVersion) && Integer.parseInt(firmwareVersion) % 2 == 0) {
            showNewVersion();
            getBetaText.setVisibility(View.GONE);
        } else {
            showCurrentVersion();
        }
    }

    /**
     * Show the current version only
     */
    private void showCurrentVersion() {
        // Reads BETA and FIRMWARE again from the global device info, so the result follows the
        // latest device reply.
        String beta = BabyPro2Application.getBasisInfo().getBETA();
        String fireware = BabyPro2Application.getBasisInfo().getFIRMWARE();
        String version = "V";
        if ("1".equals(beta)) {
            version = "内测版N";
        }
        SpanUtils.with(versionInfoText)
            .appendLine(getResources().getString(R.string.firmware_version_info_current))
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null)).append(version + currentVersion)
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .create();

        versionInfoText.setVisibility(View.VISIBLE);

        // 内测版本
        if ("1".equals(beta) && !TextUtils.isEmpty(fireware) && "1".equals(fireware)) {

            updateButton.setVisibility(View.VISIBLE);
            updateButton.setText(getResources().getString(R.string.firmware_download_final));

        } else { //最终版本
            updateButton.setVisibility(View.GONE);
        }
    }

    private void onBlockedInput() {
        long currentTime = System.currentTimeMillis();
        // Nothing is shown to the user here; the timestamp moves only after 5000 ms have passed
        // since the last stored press.
        long time = currentTime - lastBackPressTime;
        if (time >= 5000) {
            lastBackPressTime = currentTime;
        }
    }

    private void showConnectFailed() {
        // The second span is clickable and calls retryConnect, which reconnects the session.
        SpanUtils.with(versionInfoText)
            .appendLine(getResources().getString(R.string.firmware_version_getting_failed))
            .setForegroundColor(getResources().getColor(R.color.color_30, null))
            .append(getResources().getString(R.string.firmware_try_again))
            .setForegroundColor(getResources().getColor(R.color.app_color, null))
            .setClickSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    retryConnect();
                }
            })
            .create();

        versionInfoText.setVisibility(View.VISIBLE);
    }

    private void checkLatestVersion() {
        //检测 “当前版本是否真的是最新版本”
        String newVerUrl = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0);
        // Without a camera the request is skipped, so no alpha version is fetched either.
        if (camera == null) {
            return;
        }
        OkHttp3Utils.getInstance().postAsync(newVerUrl, UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera.getOnlineStatus())), new JsonCallback<FirmwareVersionBean>() {
            @Override
            public void onError(Call call, IOException e) {
            }

            @Override
            public void onSuccess(FirmwareVersionBean resultModel) {
                if (resultModel == null) {
                    return;
                }
                // The version sits between the first '.' and ".zip": "abc.106.zip" gives "106".
                // For "106.zip" the first '.' is the one in ".zip", so Math.min keeps the start at
                // that index and the result is empty, which never matches.
                if (resultModel.getIs_success() == 1 && resultModel.getData().contains(".zip")) {
                    String result = resultModel.getData();
                    String version = result.substring(Math.min(result.indexOf(".") + 1, result.indexOf(".zip")), result.indexOf(".zip"));
                    // The current version is the latest release, look for an alpha version
                    if (!TextUtils.isEmpty(currentVersion) && !TextUtils.isEmpty(version) && currentVersion.equals(version)) {
                        // An alpha build is only looked up when the device already runs the latest
                        // release.
                        fetchAlphaVersion();
                    }

                }
            }
        });
    }

    /**
     * Get the latest alpha firmware version
     */
    private void fetchAlphaVersion() {
        String verUrl = ServerConfig.getServerPath("ota/app/ota/v2/getLatestVersion", 0);
        String userUid = SpUtils.getString(this, "USERUID");
        // The alpha query needs the signed-in user's id and is skipped without it.
        if (TextUtils.isEmpty(userUid)) {
            return;
        }
        OkHttp3Utils.getInstance().postAsync(verUrl, UrlParamUtil.toDataMap(RequestParamBuilder.buildUserDeviceTypeParams(userUid, "999")), new JsonCallback<FirmwareAlphaVersionBean>() {
            // Captured when the callback is built, so the comparison uses VER as it was at request
            // time.
            private final String localVersion = BabyPro2Application.getBasisInfo().getVER();

            @Override
            public void onError(Call call, IOException e) {
            }

            @Override
            public void onSuccess(FirmwareAlphaVersionBean resultModel) {
                if (resultModel == null) {
                    return;
                }
                if (resultModel.getIs_success() == 1) {
                    FirmwareAlphaVersionBean.FirmwareAlphaVersionDetail alphaVersionDetail = resultModel.getData();
                    if (alphaVersionDetail != null && alphaVersionDetail.getVersion().contains(".zip")) {
                        // The same extraction as in checkLatestVersion; alphaVersion and its
                        // content are kept even when the alpha link is not shown, and onResume
                        // reads them later.
                        alphaVersion = alphaVersionDetail.getVersion().substring(Math.min(alphaVersionDetail.getVersion().indexOf(".") + 1, alphaVersionDetail.getVersion().indexOf(".zip")), alphaVersionDetail.getVersion().indexOf(".zip"));
                        alphaVersionContent = alphaVersionDetail.getContent();

                        String curVersion = localVersion;
                        if (curVersion.contains("/")) {
                            curVersion = curVersion.substring(0, localVersion.indexOf("/"));
                        }
                        // Offer the alpha firmware only when it is newer than the current version
                        if (!TextUtils.isEmpty(alphaVersion) && !TextUtils.isEmpty(curVersion) && Integer.parseInt(alphaVersion) > Integer.parseInt(curVersion)) {
                            showAlphaEntry();
                        }
                    }
                }
            }
        });
    }

    /**
     * Ask the server for the upgrade result
     */
    private void checkUpgradeResult() {
        String ifFinishUrl = ServerConfig.getServerPath("ota/ota/getOtaIfSuccess", 0);
        OkHttp3Utils.getInstance().postAsync(ifFinishUrl, UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceId(deviceId)), new JsonCallback<FirmwareVersionBean>() {
            @Override
            public void onError(Call call, IOException e) {
                // A network error sets the flags and the next tick asks again, until the same 210
                // limit as below ends polling with the failure screen.
                returnToMain = true;
                notUpdating = true;
                if (210 <= progress) {
                    showUpgradeFailed();
                    cancelPollTimer();
                }
            }

            @Override
            public void onSuccess(FirmwareVersionBean resultModel) {
                // An empty body fails at once and does not send the user to the main screen.
                if (resultModel == null) {
                    notUpdating = true;
                    returnToMain = false;
                    showUpgradeFailed();
                    cancelPollTimer();
                } else if (500713 == resultModel.getIs_success()) {
                    Router.jumpToLogin(context, true, true);
                } else if (resultModel.getData() != null && 1 == Integer.parseInt(resultModel.getData())) {
                    ToastUtil.show(context, getResources().getString(R.string.firmware_download_successful));
                    notUpdating = true;
                    returnToMain = true;
                    showUpgradeSucceeded();
                    mainHandler.sendEmptyMessageDelayed(0x0126, 1000 * 4);
                } else if ((resultModel.getData() != null && Integer.parseInt(resultModel.getData()) == 0) || 210 <= progress) {
                    notUpdating = true;
                    returnToMain = true;
                    showUpgradeFailed();
                    cancelPollTimer();
                }
            }
        });
    }

    private void cancelPollTimer() {
        // Fields are nulled so that repeated calls, from the handler, results and onDestroy, do
        // nothing.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
    }

}
