/*
 * Shows a preview firmware's version and change notes for one camera, and drives a three-state
 * apply button. The camera arrives as a sticky EventBus KeyValueNode and must be set before the
 * stored apply status is read. The device's reply to an apply request arrives as a sticky
 * LabelHolder. Apply status and apply time are kept in SharedPreferences keyed by the camera
 * nickname, so they persist between visits. A ready status returns the version extras to the
 * caller as the activity result.
 */
package com.bridarex.babypro.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DateTimeHelper;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.view.TitleLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.reminder.KeyValueNode;
import app.reminder.LabelHolder;

// 预览版固件详情页
@Route(path = "/baby_pro/BabyProFirmwareUpdateAlphaInfoActivity")
public class BabyProFirmwareUpdateAlphaInfoActivity extends BaseActivity {

    public TitleLayout titleLayout;
    public TextView alphaVersionText;
    public TextView updateContentText;
    public Button applyButton;

    /**
     * Set only by getCameraEventBus. While it is null the stored status is not read, so
     * applyStatus stays at its initial 0, and a status-0 click sends nothing.
     */
    public MyCamera camera;
    /**
     * Last device reply parsed from a LabelHolder label; only its REQUEST_CMD is read here.
     */
    public BabyTutkInfoBean tutkInfo;

    public String deviceId;
    public String version;
    public String firmwareVersion;
    public String alphaVersion;
    /**
     * Holds the change notes as received, then the same text with "| " separators turned into
     * newlines once readIntentExtras has run.
     */
    public String alphaVersionContent;

    // applyStatus: 0=待申请, 1=申请中, 2=可体验
    public int applyStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.color_F7, null));
        setContentView(R.layout.babypro_activity_firmware_update_alpha_info);

        // Views must exist before registering, because a sticky LabelHolder delivered during
        // registration calls updateApplyButtonState, which uses applyButton.
        initViews();

        // Registering delivers sticky events that were already posted, so camera can be set here
        // before readIntentExtras reads the stored status for it.
        EventBus.getDefault().register(this);

        readIntentExtras();
    }

    // -------------------------------------------------------------------------
    // Intent extras
    // -------------------------------------------------------------------------

    @SuppressLint("SetTextI18n")
    private void readIntentExtras() {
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
        // Missing extras fall back to "0" (deviceId to an empty string), so the version and notes
        // views still get text unless an extra is explicitly empty.
        deviceId = bundle.getString("deviceId", "");
        version = bundle.getString("VER", "0");
        firmwareVersion = bundle.getString("baby_FIRMWARE", "0");
        alphaVersion = bundle.getString("alpha_version", "0");
        alphaVersionContent = bundle.getString("alpha_version_content", "0");
        if (!TextUtils.isEmpty(alphaVersion)) {
            alphaVersionText.setText("小鹿看护Pro " + alphaVersion);
        }
        if (!TextUtils.isEmpty(alphaVersionContent)) {
            // Each "| " separator in the notes becomes a line break before the text is shown.
            if (alphaVersionContent.contains("| ")) {
                alphaVersionContent = alphaVersionContent.replace("| ", "\n");
            }
            if (alphaVersionContent.contains("| ")) {
                alphaVersionContent = alphaVersionContent.replace("| ", "\n");
            }
            updateContentText.setText(alphaVersionContent);
        }
        if (camera != null) {
            // Status is stored per camera nickname and defaults to 0 (to apply) when nothing was
            // saved.
            applyStatus = SPUtils.getInstance("ApplyFirmwareStatus")
                    .getInt("ApplyFirmwareStatus_" + camera.getDeviceNickname(), 0);
        }
        updateApplyButtonState();
    }

    // -------------------------------------------------------------------------
    // Views
    // -------------------------------------------------------------------------

    private void initViews() {
        titleLayout = findViewById(R.id.title);
        alphaVersionText = findViewById(R.id.tv_alpha_version);
        updateContentText = findViewById(R.id.tv_update_content);
        applyButton = findViewById(R.id.getBtn);
        bindListeners();
    }

    private void bindListeners() {
        titleLayout.setOnLeftViewClickListener(this::closeActivity);
        applyButton.setOnClickListener(this::onApplyClick);
    }

    // -------------------------------------------------------------------------
    // Actions
    // -------------------------------------------------------------------------

    private void closeActivity(View v) {
        finish();
    }

    /**
     * Only states 0 (or 1 after the one-day cooldown) and 2 act on a click. The device's answer to
     * BETA_REQUIRE arrives through receiveIOCtrlMessage.
     */
    private void onApplyClick(View v) {
        // A status-1 click re-sends the request only when isApplyCooldownActive reports more than
        // a day since the stored apply time. The command text goes through encryptIfEnabled with
        // the camera's IP address and is sent as bytes on channel 0 with type 800.
        if (camera != null && (applyStatus == 0 || (1 == applyStatus && isApplyCooldownActive()))) {
            // 待申请 → 发送 BETA_REQUIRE 给设备
            camera.TK_sendIOCtrlToChannel(0, 800,
                    EncryptUtils.INSTANCE.encryptIfEnabled("BETA_REQUIRE",
                            camera.getIpAddress(), true).getBytes());
        } else if (2 == applyStatus) {
            // 可体验 → 带上版本信息返回上一页
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            bundle.putString("VER", version);
            bundle.putString("baby_FIRMWARE", firmwareVersion);
            bundle.putString("alpha_version", alphaVersion);
            // The version extras are added to the launching intent, so the caller gets back its
            // own extras plus these with RESULT_OK.
            Intent data = getIntent();
            data.putExtras(bundle);
            setResult(RESULT_OK, data);
            ActivityNavigator.finishActivity(this);
        }
    }

    private void updateApplyButtonState() {
        if (applyStatus == 0) {
            applyButton.setText(StringUtils.getString(R.string.apply_firmware_alpha));
            applyButton.setEnabled(true);
            applyButton.setClickable(true);
            applyButton.setFocusable(true);
            applyButton.setAlpha(1.0f);
        } else if (1 == applyStatus && !isApplyCooldownActive()) {
            applyButton.setEnabled(false);
            applyButton.setClickable(false);
            applyButton.setFocusable(false);
            applyButton.setAlpha(0.5f);
            applyButton.setText(StringUtils.getString(R.string.apply_firmware_alpha_loading));
        } else if (2 == applyStatus) {
            applyButton.setText(StringUtils.getString(R.string.apply_firmware_alpha_able));
            applyButton.setEnabled(true);
            applyButton.setClickable(true);
            applyButton.setFocusable(true);
            applyButton.setAlpha(1.0f);
        } else {
            applyButton.setText(StringUtils.getString(R.string.apply_firmware_alpha));
            applyButton.setEnabled(true);
            applyButton.setClickable(true);
            applyButton.setFocusable(true);
            applyButton.setAlpha(1.0f);
        }
    }

    // 申请时间距今是否已超过一天（以分钟计）
    private boolean isApplyCooldownActive() {
        // Returns true only when minuteDiff(now, stored) exceeds 24*60 = 1440. For example, 1500
        // gives 60 > 0, so true, while exactly 1440 gives 0, so false. A missing camera or no
        // stored time yields false.
        long nowMs = System.currentTimeMillis();
        if (camera == null) {
            return false;
        }
        String storedMs = SPUtils.getInstance("ApplyFirmwareTime")
                .getString("ApplyFirmwareTime_" + camera.getDeviceNickname());
        if (TextUtils.isEmpty(storedMs)) {
            return false;
        }
        long diff = DateTimeHelper.minuteDiff(nowMs, Long.parseLong(storedMs));
        return diff - 24 * 60 > 0;
    }

    // -------------------------------------------------------------------------
    // EventBus
    // -------------------------------------------------------------------------

    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveIOCtrlMessage(LabelHolder msg) {
        String label = msg.getLabel();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(label)) {
            // The label is parsed as JSON into BabyTutkInfoBean. Only a BETA_REQUIRE reply changes
            // state; other replies are parsed and ignored.
            tutkInfo = gson.fromJson(label, BabyTutkInfoBean.class);
            if ("BETA_REQUIRE".equals(tutkInfo.getREQUEST_CMD())) {
                // The acknowledged request moves the status to 1 (applying).
                applyStatus = 1;
                long nowMs = System.currentTimeMillis();
                if (camera != null) {
                    // The time is saved as a millisecond string because isApplyCooldownActive
                    // reads it back with Long.parseLong.
                    SPUtils.getInstance("ApplyFirmwareTime")
                            .put("ApplyFirmwareTime_" + camera.getDeviceNickname(), "" + nowMs);
                    SPUtils.getInstance("ApplyFirmwareStatus")
                            .put("ApplyFirmwareStatus_" + camera.getDeviceNickname(), applyStatus);
                }
                updateApplyButtonState();
                if (camera != null) {
                    // After the acknowledgement, a CHECK_ONLINE command follows on the same
                    // channel and type.
                    camera.TK_sendIOCtrlToChannel(0, 800,
                            EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE",
                                    camera.getIpAddress(), true).getBytes());
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getCameraEventBus(KeyValueNode camera) {
        // Only a non-null value under the key "camera" is taken, cast to MyCamera; any other event
        // is ignored.
        if (!camera.getKey().equals("camera") || camera.getValue() == null) {
            return;
        }
        this.camera = (MyCamera) camera.getValue();
    }
}
