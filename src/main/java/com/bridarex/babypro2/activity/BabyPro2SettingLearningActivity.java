/*
 * Runs a settings screen for AI mode "2" with three info rows and a button that makes that mode
 * current, following the same cycle as the standalone mode-3 screen. Each onResume attaches a
 * listener to the application's shared session and sends AIModePage,2 and GetAIMode. Each JSON
 * reply is merged into the shared basis info and posts message 99, which hides loading and runs
 * refreshUi on the main looper. onPause detaches the listener and clears queued messages. Every
 * command goes through sendCommand, which sends only while isDeviceOnline holds.
 */
package com.bridarex.babypro2.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.DalleNex.IOTC.MyCamera;
import com.google.gson.Gson;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.view.TitleLayout;

import java.nio.charset.StandardCharsets;

import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;

public class BabyPro2SettingLearningActivity extends BaseActivity {
    public RelativeLayout errorLayout, startLayout, purposeLayout;
    public TextView errorText, startText, purposeText, sleepUsingButton;

    public StreamClient ioCtrlSession;
    public MyCamera camera;

    public final CameraDataCallback ioCtrlListener = new CameraDataCallback() {
        // Session info with errCode 2 triggers a fresh mode query.
        @Override
        public void receiveSessionInfo(StreamClient session, int errCode) {
            if (2 == errCode) {
                sendCommand("GetAIMode");
            }
        }

        @Override
        public void receiveIOCtrlData(StreamClient session, int channel, int avIOCtrlMsgType, byte[] data) {
            // Trims padding and strips U+FFFD from invalid bytes before the JSON check; non-JSON
            // replies post nothing.
            String params = new String(data, StandardCharsets.UTF_8).trim().replace("\uFFFD", "");
            new StringBuilder().append("receiveIOCtrlData BabyPro2SettingLearningActivity=").append(data.length)
                    .append(" params=").append(params);
            if (JsonUtil.isJsonString(params)) {
                Baby2BasisInfoBean basisInfoBean = new Gson().fromJson(params, Baby2BasisInfoBean.class);
                BabyPro2Application.mergeBasisInfo(basisInfoBean);
                // Hands the repaint to the main looper instead of touching views from the
                // callback.
                getHandler(BabyPro2SettingLearningActivity.this).sendEmptyMessage(99);
            }

        }
    };

    public final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Only code 99 is handled; refreshUi reads the merged shared state rather than this
            // reply.
            if (msg.what == 99) {
                hideLoading();
                refreshUi();
            }
            return false;
        }
    };

    public final Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);

    public static Handler getHandler(BabyPro2SettingLearningActivity activity) {
        return activity.handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro2_activity_learning_setting);
        initViews();
        bindClicks();
    }

    @Override
    public void onResume() {
        super.onResume();
        BabyPro2Application.setCurrentActivity(this);

        initDevice();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (ioCtrlSession != null) {
            ioCtrlSession.removeStatusListener(ioCtrlListener);
        }
        // Stops any queued repaint from running while the activity is paused.
        handler.removeCallbacksAndMessages(null);
    }

    private void initDevice() {
        ioCtrlSession = BabyPro2Application.getDeviceLink();
        camera = BabyPro2Application.getCamera();
        if (ioCtrlSession != null) {
            // Re-attached on every resume, since onPause always detaches it.
            ioCtrlSession.addStatusListener(ioCtrlListener);
            sendCommand("AIModePage,2");
            sendCommand("GetAIMode");
            // Loading is hidden only by message 99 after a JSON reply. If the device is offline,
            // both commands are skipped and loading is not shown.
            if (isDeviceOnline()) {
                showLoading();
            }
        }
    }

    private void bindClicks() {
        // Must run after initViews, which assigns these view fields.
        errorLayout.setOnClickListener(BabyPro2SettingLearningActivity::onErrorClicked);
        startLayout.setOnClickListener(BabyPro2SettingLearningActivity::onStartClicked);
        purposeLayout.setOnClickListener(BabyPro2SettingLearningActivity::onPurposeClicked);
        sleepUsingButton.setOnClickListener(this::onUsingClicked);
    }

    private void initViews() {
        TitleLayout titleLayout = findViewById(R.id.tl_setting);
        titleLayout.setOnLeftViewClickListener(this::onBackClicked);

        errorLayout = findViewById(R.id.rl_error);
        errorText = findViewById(R.id.tv_error);

        startLayout = findViewById(R.id.rl_start);
        startText = findViewById(R.id.tv_start);

        purposeLayout = findViewById(R.id.rl_purpose);
        purposeText = findViewById(R.id.tv_purpose);

        sleepUsingButton = findViewById(R.id.using);

        TextView backToMain = findViewById(R.id.backToMain);
        backToMain.setOnClickListener(BabyPro2SettingLearningActivity::onHomeClicked);

        // Registers with the application when the views are built, whatever the session state.
        BabyPro2Application.pushActivity(this);
    }

    private static void onErrorClicked(View i) {
    }

    private void onBackClicked(View v) {
        finish();
    }

    private static void onStartClicked(View i) {
    }

    private static void onPurposeClicked(View i) {
    }

    private static void onHomeClicked(View i) {
        BabyPro2Application.backToMain();
    }

    private void onUsingClicked(View h) {
        // The current-mode label changes only after the device's reply comes back through message
        // 99.
        sendCommand("SetAIMode,2");
    }

    private void sendCommand(String cmd) {
        if (!isDeviceOnline()) {
            return;
        }
        // Channel 0, message type 800; the command string may be encrypted with the camera's IP
        // address before being turned into bytes.
        ioCtrlSession.sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(cmd, camera.getIpAddress(), true).getBytes());
    }

    private void refreshUi() {
        Baby2BasisInfoBean basisInfoBean = BabyPro2Application.getBasisInfo();
        // Shows the "using" text only for mode "2"; TextUtils.equals treats a null mode as a
        // mismatch.
        if (TextUtils.equals(basisInfoBean.getCurAIMode(), "2")) {
            sleepUsingButton.setText(getResources().getString(R.string.babypro2_setting_sleep_using));
        } else {
            sleepUsingButton.setText(getResources().getString(R.string.babypro2_setting_sleep_use));
        }
        // For a reply to SetAIMode only the button text is updated.
        if (TextUtils.equals("SetAIMode", basisInfoBean.getREQUEST_CMD())) {
            return;
        }
        // For any other reply, all three rows get the same fixed literal, whatever the reply
        // contained.
        String error = "未设置";
        String start = "未设置";
        String purpose = "未设置";
        errorText.setText(error);
        startText.setText(start);
        purposeText.setText(purpose);
    }

    private boolean isDeviceOnline() {
        // All three checks must pass: a session exists, channel 0 is connected, and the session is
        // valid.
        return ioCtrlSession != null && ioCtrlSession.isChannelConnected(0) && ioCtrlSession.isSessionValid();
    }
}
