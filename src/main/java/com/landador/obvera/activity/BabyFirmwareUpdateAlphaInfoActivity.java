/*
 * Shows an alpha firmware version and its change notes taken from the launching extras, and drives
 * a three-state apply button for one camera. onCreate binds the views and registers with EventBus
 * so the sticky camera record arrives, then loadIntentData reads the extras and the saved apply
 * status, so registration must come first. A click in status 0, or in status 1 once a day has
 * passed, sends a BETA_REQUIRE command to the camera. A matching reply event sets status 1 and
 * saves it with a timestamp under the camera's nickname. In status 2 a click hands the version
 * extras back to the caller.
 */
package com.landador.obvera.activity;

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
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.DateTimeHelper;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.view.TitleLayout;
import com.landador.obvera.R;
import com.landador.obvera.bean.BabyTutkInfoBean;

import org.greenrobot.eventbus.ThreadMode;

import app.reminder.KeyValueRecord;
import app.reminder.LabelHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@Route(path = "/baby/BabyFirmwareUpdateAlphaInfoActivity")
public class BabyFirmwareUpdateAlphaInfoActivity extends BaseActivity {
    public TitleLayout titleLayout;
    public TextView alphaVersionText;
    public TextView updateContentText;
    public Button applyButton;
    public BabyTutkInfoBean babyTutkInfo;
    /**
     * Supplied by the sticky camera event in getCameraEventBus; loadIntentData dereferences it, so
     * it must be set before that runs.
     */
    public MyCamera camera;
    public String deviceId;
    public String version;
    public String babyFirmware;
    public String alphaVersion;
    public String alphaVersionContent;
    /**
     * 0 or any unknown value means the user may apply; 1 is set only by receiveIOCtrlMessage and
     * blocks a new request for a day; 2 makes a click return the extras to the caller.
     */
    public int applyStatus;

    /**
     * Chooses text and enablement from applyStatus; status 1 is greyed out and disabled only while
     * isApplyCooldownOver is false, and after the cooldown it falls to the last branch and looks
     * exactly like status 0.
     */
    private void refreshApplyButton() {
        if (0 == applyStatus) {
            applyButton.setText(StringUtils.getString(R.string.apply_firmware_alpha));
            applyButton.setEnabled(true);
            applyButton.setClickable(true);
            applyButton.setFocusable(true);
            applyButton.setAlpha(1.0f);
        } else if (1 == applyStatus && !isApplyCooldownOver()) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.color_F7, null));
        setContentView(R.layout.baby_activity_firmware_update_alpha_info);
        initViews();
        EventBus.getDefault().register(this);
        loadIntentData();
    }

    @SuppressLint("SetTextI18n")
    private void loadIntentData() {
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
        // Every key has a default, so a missing extra yields "" or "0" rather than null, and the
        // isEmpty checks below skip only values passed as empty.
        deviceId = bundle.getString("deviceId", "");
        version = bundle.getString("VER", "0");
        babyFirmware = bundle.getString("baby_FIRMWARE", "0");
        alphaVersion = bundle.getString("alpha_version", "0");
        alphaVersionContent = bundle.getString("alpha_version_content", "0");
        if (!TextUtils.isEmpty(alphaVersion)) {
            alphaVersionText.setText("Acme " + alphaVersion);
        }
        if (!TextUtils.isEmpty(alphaVersionContent)) {
            // The separator sequence becomes a newline so each note entry shows on its own line.
            if (alphaVersionContent.contains("| ")) {
                alphaVersionContent = alphaVersionContent.replace("| ", "\n");
            }
            if (alphaVersionContent.contains("| ")) {
                alphaVersionContent = alphaVersionContent.replace("| ", "\n");
            }
            updateContentText.setText(alphaVersionContent);
        }
        // Keyed by the camera's nickname, so the status survives leaving the screen and is shared
        // by devices with the same nickname; 0 when nothing was saved.
        applyStatus = SPUtils.getInstance("ApplyFirmwareStatus").getInt("ApplyFirmwareStatus_" +
                camera.getDeviceNickname(), 0);
        refreshApplyButton();
    }

    private void initViews() {
        titleLayout = findViewById(R.id.title);
        alphaVersionText = findViewById(R.id.tv_alpha_version);
        updateContentText = findViewById(R.id.tv_update_content);
        applyButton = findViewById(R.id.getBtn);

        bindListeners();
    }

    private void bindListeners() {
        titleLayout.setOnLeftViewClickListener(view -> onBackClicked(view));
        applyButton.setOnClickListener(view -> onApplyClicked(view));
    }

    // True once more than 1440 minutes have passed since the stored request time
    private boolean isApplyCooldownOver() {
        long nowMillis = System.currentTimeMillis();
        // Without a camera there is no key to look up, so the cooldown counts as still running.
        if (camera == null) {
            return false;
        }
        String stored = SPUtils.getInstance("ApplyFirmwareTime")
                .getString("ApplyFirmwareTime_" + camera.getDeviceNickname());
        if (!TextUtils.isEmpty(stored)) {
            // The stored value is the millisecond timestamp written by receiveIOCtrlMessage.
            long minutes = DateTimeHelper.minuteDiff(nowMillis, Long.parseLong(stored));
            // Strictly more than a day: a difference of 1440 minutes gives false, 1441 gives true.
            return minutes - 1440 > 0;
        }
        // With no saved time the cooldown is treated as not over, so status 1 stays disabled.
        return false;
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onApplyClicked(View view) {
        // Only sends the request; applyStatus and the button change later, when the reply reaches
        // receiveIOCtrlMessage. Status 1 within the day is rejected here as well as by the
        // disabled button.
        if (0 == applyStatus || (1 == applyStatus && isApplyCooldownOver())) {
            camera.TK_sendIOCtrlToChannel(0, 800,
                    EncryptUtils.INSTANCE.encryptIfEnabled("BETA_REQUIRE", camera.getIpAddress(), true).getBytes());
        } else if (2 == applyStatus) {
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            bundle.putString("VER", version);
            bundle.putString("baby_FIRMWARE", babyFirmware);
            bundle.putString("alpha_version", alphaVersion);
            // The launching intent is reused, so the caller gets its original extras plus these.
            Intent intent = getIntent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            ActivityNavigator.finishActivity(this);
        }
    }

    /**
     * Sticky, so the latest camera record posted before this screen opened is delivered as soon as
     * onCreate registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueRecord record) {
        if (record.getKey().equals("camera")) {
            if (record.getValue() != null) {
                camera = (MyCamera) record.getValue();
            }
        }
    }

    /**
     * Parses the JSON label and acts only when REQUEST_CMD is BETA_REQUIRE; any other payload is
     * parsed and ignored.
     */
    @SuppressLint("SetTextI18n")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder holder) {
        String json = holder.getLabel();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(json)) {
            babyTutkInfo = gson.fromJson(json, BabyTutkInfoBean.class);
            if ("BETA_REQUIRE".equals(babyTutkInfo.getREQUEST_CMD())) {
                applyStatus = 1;
                long nowMillis = System.currentTimeMillis();
                // Time and status are saved only when the camera is known, because its nickname
                // forms the key; the in-memory status becomes 1 either way.
                if (camera != null) {
                    SPUtils.getInstance("ApplyFirmwareTime").put("ApplyFirmwareTime_" +
                            camera.getDeviceNickname(), nowMillis + "");
                    SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" +
                            camera.getDeviceNickname(), applyStatus);
                }
                refreshApplyButton();

                // Each accepted BETA_REQUIRE reply is followed by a CHECK_ONLINE command on the
                // same channel and type.
                if (camera != null) {
                    camera.TK_sendIOCtrlToChannel(0, 800,
                            EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", camera.getIpAddress(), true).getBytes());
                }
            }
        }
    }
}
