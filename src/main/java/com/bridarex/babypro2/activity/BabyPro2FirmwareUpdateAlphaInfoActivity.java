/*
 * Shows an alpha firmware version and its release notes taken from the launching intent, and lets
 * the user apply for it over the shared device link. initData reads the extras and a saved
 * per-device apply state, and updateButtonState turns that state into the button's text and
 * enabled look. onApplyClick either sends a BETA_REQUIRE command or returns the device id and
 * version to the caller. Device replies reach ioCtrlListener, which passes JSON payloads to a
 * main-looper Handler; a BETA_REQUIRE reply saves state 1 and the apply time under keys built from
 * the camera nickname, refreshes the button and sends CHECK_ONLINE.
 */
package com.bridarex.babypro2.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.JsonUtil;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.view.TitleLayout;

import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;

import java.nio.charset.StandardCharsets;

/**
 * 固件内测版本申请界面
 */
public class BabyPro2FirmwareUpdateAlphaInfoActivity extends BaseActivity {

    private MyCamera camera;
    private StreamClient ioSession;
    private TitleLayout titleLayout;
    private TextView alphaVersionText, updateContentText;
    private String deviceId, alphaVersion;
    private Button applyButton;
    /**
     * The saved state is 0 to 2. State 1 counts as state 0 once isApplyTimeElapsed returns true,
     * both for the button look and for what a click does.
     */
    private int applyState = 0;//0未申请，1已申请，2可升级

    @SuppressLint("SetTextI18n")
    private void initData() {
        camera = BabyPro2Application.getCamera();
        ioSession = BabyPro2Application.getDeviceLink();
        // The listener is added before the intent checks, so an early finish still leaves it
        // registered until onDestroy removes it.
        ioSession.addStatusListener(ioCtrlListener);
        Intent data = getIntent();
        if (data == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }
        Bundle bundle = data.getExtras();
        if (bundle == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }
        deviceId = bundle.getString("deviceId", "");
        // A missing extra gives "0", which is not empty, so the label then reads the product name
        // followed by " 0"; only an explicitly empty value skips the label.
        alphaVersion = bundle.getString("alpha_version", "0");

        final String alphaVersionContent = bundle.getString("alpha_version_content", "0");
        if (!TextUtils.isEmpty(alphaVersion)) {
            alphaVersionText.setText(getResources().getString(R.string.baby_pro2) + " " + alphaVersion);
        }
        if (!TextUtils.isEmpty(alphaVersionContent)) {

            String beta_version_content_new = alphaVersionContent;
            // Each "| " separator in the release notes becomes a line break, so "Fix A| Fix B"
            // shows as two lines.
            if(alphaVersionContent.contains("| ")) {
                beta_version_content_new = alphaVersionContent.replace("| " ,"\n");
            }
            String betaVersionContentNew = beta_version_content_new;
            if(betaVersionContentNew.contains("| ")) {
                betaVersionContentNew = betaVersionContentNew.replace("| " ,"\n");
            }
            updateContentText.setText( betaVersionContentNew );
        }

        if(camera != null) {
            // The state is stored in the "ApplyFirmwareStatus" preferences under
            // "ApplyFirmwareStatus_" plus the nickname, defaulting to 0. With no camera,
            // applyState stays 0.
            applyState = SPUtils.getInstance("ApplyFirmwareStatus").getInt("ApplyFirmwareStatus_" + camera.getDeviceNickname(),0);
        }

        // 更新申请按钮状态
        updateButtonState();
    }

    /**
     * 更新按钮状态
     */
    private void updateButtonState() {
        // State 1 within 24 hours is the only disabled case, shown at half opacity. State 1 after
        // 24 hours, and any value outside 0 to 2, fall to the last branch and look like state 0.
        if (0 == applyState) {
            // 未申请状态
            applyButton.setText(StringUtils.getString(R.string.apply_firmware_alpha));
            applyButton.setEnabled(true);
            applyButton.setClickable(true);
            applyButton.setFocusable(true);
            applyButton.setAlpha(1f);
        } else if (1 == applyState && !isApplyTimeElapsed()) {
            // 已申请但未到24小时
            applyButton.setEnabled(false);
            applyButton.setClickable(false);
            applyButton.setFocusable(false);
            applyButton.setAlpha(0.5f);
            applyButton.setText(StringUtils.getString(R.string.apply_firmware_alpha_loading));
        } else if (2 == applyState) {
            // 可升级状态
            applyButton.setText(StringUtils.getString(R.string.apply_firmware_alpha_able));
            applyButton.setEnabled(true);
            applyButton.setClickable(true);
            applyButton.setFocusable(true);
            applyButton.setAlpha(1f);
        } else {
            applyButton.setText(StringUtils.getString(R.string.apply_firmware_alpha));
            applyButton.setEnabled(true);
            applyButton.setClickable(true);
            applyButton.setFocusable(true);
            applyButton.setAlpha(1f);
        }
    }

    /**
     * 检查申请时间是否已经超过24小时
     */
    private boolean isApplyTimeElapsed() {
        // Returns true only when DateTimeHelper.minuteDiff between now and the saved time exceeds
        // 1440 (24 × 60). A diff of exactly 1440 still returns false. With no saved time it
        // returns false, so state 1 stays disabled. The saved value is a millisecond count stored
        // as a string by the reply handler and read back with Long.parseLong.
        long currentTime = System.currentTimeMillis();
        String key =  "ApplyFirmwareTime_" + camera.getDeviceNickname();
        String oldString = SPUtils.getInstance("ApplyFirmwareTime").getString(key);
        if (!TextUtils.isEmpty(oldString)) {
            long oldTime = Long.parseLong(oldString);
            return (DateTimeHelper.minuteDiff(currentTime,oldTime) - 24 * 60) > 0;
        }
        return false;
    }

    /**
     * Runs before initData, because initData writes into these views and calls updateButtonState.
     */
    private void initViews() {
        titleLayout = (TitleLayout) findViewById(R.id.title);
        alphaVersionText = (TextView) findViewById(R.id.tv_alpha_version);
        updateContentText = (TextView) findViewById(R.id.tv_update_content);
        applyButton = (Button) findViewById(R.id.getBtn);
        bindListeners();
    }

    private void bindListeners() {
        titleLayout.setOnLeftViewClickListener(view -> onBackClick(view));
        applyButton.setOnClickListener(view -> onApplyClick(view));
    }

    private void onApplyClick(View view) {

        // Only states 0 and 2 react to a click, and state 1 once 24 hours have passed. The request
        // goes to channel 0 as IO control type 800, the same channel and type as the online check
        // sent after the reply.
        if(applyState == 0 || (1 == applyState && isApplyTimeElapsed())) {
            ioSession.sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled("BETA_REQUIRE", camera.getIpAddress(), true).getBytes());
        }else if(2 == applyState) {
            // Hands the device id and alpha version back to the caller by adding them to the
            // intent that started this screen, and returns RESULT_OK.
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            bundle.putString("alpha_version", alphaVersion);
            Intent data = getIntent();
            data.putExtras(bundle);
            setResult(RESULT_OK, data);
            ActivityNavigator.finishActivity(this);
        }

    }

    private void onBackClick(View view) {
        // Leaving by the title's back view finishes without calling setResult, so the caller gets
        // Android's default RESULT_CANCELED.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.color_F7, null));
        setContentView(R.layout.babypro2_activity_firmware_update_alpha_info);
        initViews();
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        BabyPro2Application.setCurrentActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ioSession != null) {
            // The session comes from the application object and can outlive this screen, so the
            // listener has to be removed here.
            ioSession.removeStatusListener(ioCtrlListener);
        }
    }

    private final CameraDataCallback ioCtrlListener = new CameraDataCallback() {
        @Override
        public void receiveIOCtrlData(StreamClient client, int channel, int type, byte[] data) {
            // Decodes the payload as UTF-8, trims it and drops U+FFFD replacement characters left
            // by invalid bytes. Payloads that are not JSON are ignored.
            String params = new String(data, StandardCharsets.UTF_8).trim().replace("\ufffd", "");
            new StringBuilder().append("receiveIOCtrlData length=").append(data.length).append(" params=").append(params);
            if (!JsonUtil.isJsonString(params)) {
                return;
            }
            Message message = new Message();
            // 99 is the only message code the handler below acts on.
            message.what = 99;
            Bundle bundle = new Bundle();
            bundle.putString("data", params);
            message.setData(bundle);
            messageHandler.sendMessage(message);
        }
    };

    /**
     * Uses the main looper so the handler can update the button from data received in the
     * callback.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == 99) {
            String data = msg.getData().getString("data", "");
            Baby2BasisInfoBean resultBean = new Gson().fromJson(data, Baby2BasisInfoBean.class);
            if ("BETA_REQUIRE".equals(resultBean.getREQUEST_CMD())) {

                // Any reply whose REQUEST_CMD is BETA_REQUIRE counts as an accepted application;
                // the code checks no other field.
                applyState = 1;

                // 记录申请时间
                long currentTime = System.currentTimeMillis();
                String key =  "ApplyFirmwareTime_" + camera.getDeviceNickname();
                // The time is saved as a decimal string, for example "1700000000000", in the form
                // isApplyTimeElapsed parses back.
                SPUtils.getInstance("ApplyFirmwareTime").put(key, currentTime + "");

                SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera.getDeviceNickname(),applyState);

                // 更新按钮状态

                updateButtonState();

                // 查询设备在线状态
                if (ioSession != null) {
                    ioSession.sendIOCtrlToChannel(0,
                            800,
                            EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", camera.getIpAddress(), true).getBytes());
                }
            }
        }
        // Returning true marks every message as handled, including messages with other codes.
        return true;
    });

}
