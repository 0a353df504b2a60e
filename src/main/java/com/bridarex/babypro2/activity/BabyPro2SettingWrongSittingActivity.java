/*
 * Wrong-sitting settings screen with three setting rows and three switches. On each resume it
 * takes the shared session and camera from BabyPro2Application, registers ioCtrlListener and sends
 * GetAIMode. JSON replies are merged into the application's basis info, and message 99 to mHandler
 * then runs applyDefaults on the main thread. applyDefaults writes fixed values whatever the reply
 * holds, and activity results for request codes 1 and 2 do the same. The listener is removed only
 * in onDestroy.
 */
package com.bridarex.babypro2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;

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

public class BabyPro2SettingWrongSittingActivity extends BaseActivity {

    private static final int APP_REQUEST_CMD = 800;

    public RelativeLayout freqLayout, sensLayout, testLayout;
    public SwitchCompat detectSwitch, pushSwitch, voiceTipsSwitch;
    public TextView freqText, sensText;

    // 设备连接对象
    public StreamClient session;
    public MyCamera camera;

    // P2P 数据回调
    public final CameraDataCallback ioCtrlListener = new CameraDataCallback() {
        @Override
        public void receiveIOCtrlData(StreamClient session, int avChannel, int ioType, byte[] data) {
            // Replacement characters are stripped and the text trimmed before the JSON check;
            // anything that is not JSON is dropped.
            String result = new String(data, StandardCharsets.UTF_8).trim().replace("\uFFFD", "");
            if (JsonUtil.isJsonString(result)) {
                Baby2BasisInfoBean basisInfoBean = new Gson().fromJson(result, Baby2BasisInfoBean.class);
                BabyPro2Application.mergeBasisInfo(basisInfoBean);
                // The merged info is stored but not read back by this screen; message 99 only
                // triggers applyDefaults.
                mHandler.sendEmptyMessage(99);
            }
        }

        @Override
        public void receiveSessionInfo(StreamClient session, int errorCode) {
            // Every session event closes the loading dialog, whatever errorCode; only code 2
            // re-requests the AI mode.
            dismissLoading();
            if (2 == errorCode) {
                sendCommand("GetAIMode");
            }
        }
    };

    public final Handler.Callback handlerCallback = this::handleMessage;

    /**
     * Main-looper handler, so applyDefaults touches views on the UI thread.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper(), handlerCallback);

    /**
     * While disconnected, commands are dropped without notice; otherwise they go to channel 0 as
     * type 800 after EncryptUtils processes them with the camera's IP address.
     */
    private void sendCommand(String params) {
        if (!isConnected()) {
            return;
        }
        params = EncryptUtils.INSTANCE.encryptIfEnabled(params, camera.getIpAddress(), true);
        int channel = 0;
        session.sendIOCtrlToChannel(channel, APP_REQUEST_CMD, params.getBytes());
    }

    /**
     * Writes fixed labels and checks all three switches regardless of what the device reported;
     * setChecked does not fire the click listeners.
     */
    private void applyDefaults() {
        freqText.setText("10分钟");
        sensText.setText("高灵敏度");

        detectSwitch.setChecked(true);
        pushSwitch.setChecked(true);
        voiceTipsSwitch.setChecked(true);
    }

    private boolean isConnected() {
        return session != null && session.isChannelConnected(0) && session.isSessionValid();
    }

    /**
     * Runs on every resume and adds the listener each time, while only onDestroy removes it.
     */
    private void initSession() {
        session = BabyPro2Application.getSession();
        camera = BabyPro2Application.getCamera();
        session.addStatusListener(ioCtrlListener);
        // Sent after the listener is attached so the reply is heard; if it is dropped while
        // disconnected, session code 2 asks again.
        sendCommand("GetAIMode");
    }

    private void bindClickListeners() {
        freqLayout.setOnClickListener(BabyPro2SettingWrongSittingActivity::onFreqClick);
        sensLayout.setOnClickListener(BabyPro2SettingWrongSittingActivity::onSensClick);
        testLayout.setOnClickListener(BabyPro2SettingWrongSittingActivity::onTestClick);
        detectSwitch.setOnClickListener(BabyPro2SettingWrongSittingActivity::onDetectClick);
        pushSwitch.setOnClickListener(BabyPro2SettingWrongSittingActivity::onPushClick);
        voiceTipsSwitch.setOnClickListener(BabyPro2SettingWrongSittingActivity::onVoiceTipsClick);
    }

    private void initViews() {
        TitleLayout titleLayout = findViewById(R.id.tl_setting);
        titleLayout.setOnLeftViewClickListener(this::onBackClick);

        freqLayout = findViewById(R.id.rl_freq);
        freqText = findViewById(R.id.tv_freq);
        sensLayout = findViewById(R.id.rl_sens);
        sensText = findViewById(R.id.tv_sens);
        testLayout = findViewById(R.id.rl_test);

        detectSwitch = findViewById(R.id.detect_switch);
        pushSwitch = findViewById(R.id.push_switch);
        voiceTipsSwitch = findViewById(R.id.voice_tips_switch);

        findViewById(R.id.backToMain).setOnClickListener(BabyPro2SettingWrongSittingActivity::onBackToMainClick);

        BabyPro2Application.addActivity(this);
    }

    private void onBackClick(View view) {
        finish();
    }

    private static void onBackToMainClick(View view) {
        BabyPro2Application.backToMain();
    }

    private static void onFreqClick(View view) {
    }

    private static void onSensClick(View view) {

    }

    private static void onTestClick(View view) {

    }

    private static void onDetectClick(View view) {

    }

    private static void onPushClick(View view) {

    }

    private static void onVoiceTipsClick(View view) {

    }

    public final boolean handleMessage(@NonNull Message msg) {
        // Only message 99 is handled; returning false lets Handler.handleMessage run too.
        if (msg.what == 99) {
            applyDefaults();
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 1 and 2 reset the screen to the defaults; other codes, the result code and
        // the data are ignored.
        switch (requestCode) {
            case 1:
            case 2:
                applyDefaults();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全局改变文字颜色
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro2_activity_wrong_sitting);
        // Views are found before listeners are bound to them.
        initViews();
        bindClickListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the listener here rather than in onPause means replies keep being merged while
        // another screen covers this one.
        if (session != null) {
            session.removeStatusListener(ioCtrlListener);
        }

        // 清空所有回调和消息
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        BabyPro2Application.setCurrentActivity(this);
        // Reads the session and camera again each time the screen returns to the front.
        initSession();
    }
}
