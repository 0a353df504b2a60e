/*
 * Sleep-mode settings screen: it shows which sleep features are set on the camera, opens each
 * feature's screen, switches the AI mode and toggles PTZ tracking. On each resume it takes the
 * shared session and camera from BabyPro2Application, registers ioCtrlListener and sends its
 * requests. JSON replies are merged into the application's basis info, and a message 99 to
 * mHandler makes refreshUi redraw from that merged state on the main thread. The listener is
 * detached in onPause and before a feature screen opens, and onResume attaches it again.
 * SleepSettingDialogListener confirms or reverts the PTZ switch through getPtzSwitch and
 * sendCommandFrom.
 */
package com.bridarex.babypro2.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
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
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.x5web.X5WebLauncher;

import java.nio.charset.StandardCharsets;

public class BabyPro2SettingSleepActivity extends BaseActivity {

    /**
     * IO control type for every command this screen sends; the command text itself is the payload.
     */
    private static final int APP_REQUEST_CMD = 800;

    public RelativeLayout cryLayout, fenceLayout, sleepCheckLayout, rppLayout;
    public TextView cryText, fenceText, sleepCheckText, rppText, usingText;
    public SwitchCompat ptzTraceSwitch;

    public StreamClient session;
    public MyCamera camera;

    public final CameraDataCallback ioCtrlListener = new CameraDataCallback() {
        @Override
        public void receiveIOCtrlData(StreamClient session, int avChannel, int ioType, byte[] data) {
            // Undecodable bytes become U+FFFD and are stripped, and the text is trimmed, before
            // the JSON check; a payload that is not JSON is ignored.
            String result = new String(data, StandardCharsets.UTF_8).trim().replace("\uFFFD", "");
            if (JsonUtil.isJsonString(result)) {
                Baby2BasisInfoBean basisInfoBean = new Gson().fromJson(result, Baby2BasisInfoBean.class);
                BabyPro2Application.mergeBasisInfo(basisInfoBean);
                // Views are not touched here; message 99 hands the redraw to the main-looper
                // handler.
                mHandler.sendEmptyMessage(99);
            }
        }

        @Override
        public void receiveSessionInfo(StreamClient session, int errorCode) {
            // Only session code 2 triggers a request here; since sendCommand drops commands while
            // disconnected, this lets GetAIMode be sent again on a later session event.
            if (2 == errorCode) {
                sendCommand("GetAIMode");
            }
        }
    };

    public final Handler.Callback handlerCallback = this::handleMessage;

    public final Handler mHandler = new Handler(Looper.getMainLooper(), handlerCallback);

    private boolean handleMessage(@NonNull Message msg) {
        if (msg.what == 99) {
            hideLoading();
            refreshUi();
        }
        // Returning false lets Handler.handleMessage run as well, per the Handler.Callback
        // contract.
        return false;
    }

    /**
     * When isConnected is false the command is dropped silently, with no retry or error; otherwise
     * EncryptUtils processes it with the camera's IP address and it goes out on channel 0 as type
     * 800.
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
     * Redraws from the merged basis info held by BabyPro2Application rather than from the reply
     * that triggered it.
     */
    private void refreshUi() {
        Baby2BasisInfoBean basisInfoBean = BabyPro2Application.getBasisInfo();
        // CurAIMode "0" shows the badge as in use; any other value, including null, shows the use
        // button, which onUsingClick turns into SetAIMode,0.
        if (TextUtils.equals("0", basisInfoBean.getCurAIMode())) {
            usingText.setText(getResources().getString(R.string.babypro2_setting_sleep_using));
            // Density 0 loads the drawable for the device's current density.
            usingText.setBackground(getResources().getDrawableForDensity(R.drawable.babypro2_smart_using_shape, 0, null));
            usingText.setTextColor(getResources().getColor(R.color.babypro2_mode_using));
        } else {
            usingText.setText(getResources().getString(R.string.babypro2_setting_sleep_use));
            usingText.setBackground(getResources().getDrawableForDensity(R.drawable.babypro2_smart_use_shape, 0, null));
            usingText.setTextColor(getResources().getColor(R.color.white));
        }
        // When the merged info records SetAIMode as the last request, only the badge is updated;
        // the feature rows and PTZ switch keep what they show.
        if(TextUtils.equals("SetAIMode",basisInfoBean.getREQUEST_CMD())){
            return;
        }
        String fenceStatus = basisInfoBean.getFENCE();
        String sleepCheckStatus = basisInfoBean.getSLEEP_TRACKING();
        String cryStatus = basisInfoBean.getAPPEASE();
        String rppStatus = basisInfoBean.getMOS_ENABLE();
        // Each flag has just two outcomes: "1" gives the have-setting label, while anything else,
        // including null or "0", gives not-setting.
        fenceStatus = "1".equals(fenceStatus) ? getResources().getString(R.string.baby_have_setting) : getResources().getString(R.string.baby_not_setting);
        rppStatus = "1".equals(rppStatus) ? getResources().getString(R.string.baby_have_setting) : getResources().getString(R.string.baby_not_setting);
        if (fenceText != null) {
            fenceText.setText(TextUtils.isEmpty(fenceStatus) ? "" : fenceStatus);
        }
        if (rppText != null) {
            rppText.setText(TextUtils.isEmpty(rppStatus) ? "" : rppStatus);
        }

        sleepCheckStatus = "1".equals(sleepCheckStatus) ? getResources().getString(R.string.baby_have_setting) : getResources().getString(R.string.baby_not_setting);
        if (sleepCheckText != null) {
            sleepCheckText.setText(TextUtils.isEmpty(sleepCheckStatus) ? "" : sleepCheckStatus);
        }

        cryStatus = "1".equals(cryStatus) ? getResources().getString(R.string.baby_have_setting) : getResources().getString(R.string.baby_not_setting);
        if (cryText != null) {
            cryText.setText(TextUtils.isEmpty(cryStatus) ? "" : cryStatus);
        }

        // PT "1" checks the switch; setChecked does not fire the click listener, so this refresh
        // neither sends a PTZ command nor opens the dialog.
        ptzTraceSwitch.setChecked(TextUtils.equals("1", basisInfoBean.getPT()));
    }

    public SwitchCompat getPtzSwitch() {
        return ptzTraceSwitch;
    }

    /**
     * Entry point for SleepSettingDialogListener; the same connection check applies.
     */
    public void sendCommandFrom(String params) {
        sendCommand(params);
    }

    private boolean isConnected() {
        // The null check comes first, so the channel and validity calls are only made on an
        // existing session.
        return session != null && session.isChannelConnected(0) && session.isSessionValid();
    }

    /**
     * Runs on every resume, so the session and camera are read again from the application each
     * time this screen comes back.
     */
    private void initSession() {
        session = BabyPro2Application.getSession();
        camera = BabyPro2Application.getCamera();
        if (session != null) {
            // Loading is shown only when connected, because only a JSON reply handled through
            // message 99 hides it.
            if (isConnected()) {
                showLoading();
            }
            // The listener is attached before the requests go out so their replies are heard; both
            // requests are dropped if the session is not connected.
            session.addStatusListener(ioCtrlListener);
            sendCommand("AIModePage,0");
            sendCommand("GetAIMode");
        }
    }

    private void bindClickListeners() {
        cryLayout.setOnClickListener(this::onCryClick);
        fenceLayout.setOnClickListener(this::onFenceClick);
        sleepCheckLayout.setOnClickListener(this::onSleepCheckClick);
        rppLayout.setOnClickListener(this::onRppClick);
        ptzTraceSwitch.setOnClickListener(this::onPtzSwitchClick);
        usingText.setOnClickListener(this::onUsingClick);
    }

    private void onUsingClick(View view) {
        // If the merged info then records SetAIMode as REQUEST_CMD, refreshUi updates only the
        // badge.
        sendCommand("SetAIMode,0");
    }

    private void initViews() {
        TitleLayout titleLayout = findViewById(R.id.tl_setting);
        titleLayout.setOnLeftViewClickListener(this::onBackClick);
        titleLayout.setOnRightViewClickListener(this::onTipsClick);

        cryLayout = findViewById(R.id.rl_cry);
        cryText = findViewById(R.id.tv_cry);
        ptzTraceSwitch = findViewById(R.id.switch_ptz_trace);
        fenceLayout = findViewById(R.id.rl_fence);
        fenceText = findViewById(R.id.tv_fence);
        sleepCheckLayout = findViewById(R.id.rl_sleep_check_new);
        sleepCheckText = findViewById(R.id.tv_sleep_check_new);
        rppLayout = findViewById(R.id.rl_rpp);
        rppText = findViewById(R.id.tv_rpp);
        usingText = findViewById(R.id.using);
        TextView tips = findViewById(R.id.tv_sleep_tips);
        tips.setOnClickListener(this::onSleepTipsClick);
        // ORs the underline flag into the paint's existing flags instead of replacing them.
        tips.getPaint().setFlags(tips.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        findViewById(R.id.backToMain).setOnClickListener(BabyPro2SettingSleepActivity::onBackToMainClick);
        BabyPro2Application.addActivity(this);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onSleepTipsClick(View view) {
        X5WebLauncher.openSleepTips(mContext);
    }

    private void onTipsClick(View view) {
        X5WebLauncher.openUrl(this, "https://www.obvera.example/baby-plus-app/baby-plus-sleep-care.html");
    }

    private static void onBackToMainClick(View view) {
        BabyPro2Application.backToMain();
    }

    private void onCryClick(View view) {
        // Detaching stops this screen from handling replies while the cry screen is in front;
        // onResume attaches the listener again on return.
        if (session != null) {
            session.removeStatusListener(ioCtrlListener);
        }
        ActivityNavigator.startActivity(this, BabyPro2CryingActivity.class, null);
    }

    private void onFenceClick(View view) {
        // Before the first reply the tap is ignored, and the listener stays on to hear it.
        if (BabyPro2Application.getBasisInfo() == null) {
            return;
        }
        if (session != null) {
            session.removeStatusListener(ioCtrlListener);
        }
        Bundle bundle = new Bundle();
        // Passes mode "0", the same value this screen sends in SetAIMode,0.
        bundle.putString("mode", "0");
        ActivityNavigator.startActivity(this, BabyPro2FenceActivity.class, bundle);
    }

    private void onSleepCheckClick(View view) {
        if (session != null) {
            session.removeStatusListener(ioCtrlListener);
        }
        ActivityNavigator.startActivity(this, BabyPro2SleepCheckActivity.class, null);
    }

    private void onRppClick(View view) {
        if (session != null) {
            session.removeStatusListener(ioCtrlListener);
        }
        ActivityNavigator.startActivity(this, BabyPro2RegionalPrivacyProtectionActivity.class, null);
    }

    private void onPtzSwitchClick(View view) {
        // SwitchCompat has already toggled when this click runs, so isChecked is the state the
        // user asked for.
        if (isConnected()) {
            if (ptzTraceSwitch.isChecked()) {
                // Turning tracking on asks for confirmation first; turning it off is sent directly
                CommonDialog dialogSleepSetting = CommonDialog.getOrCreate(this);
                dialogSleepSetting.setContent(getResources().getString(R.string.babypro2_setting_open_ptz_tips))
                        .setCancelText(getResources().getString(R.string.Cancel))
                        .setConfirmText(getResources().getString(R.string.baby_ai_open_sure))
                        .setPersistent(true)
                        .setListener(new SleepSettingDialogListener(this))
                        .show();
            } else {
                sendCommand("PTZ_TRACK,0");
            }
        } else {
            // Offline, the toggle is undone and a toast is shown; nothing is sent.
            ptzTraceSwitch.setChecked(!ptzTraceSwitch.isChecked());
            ToastUtil.showBottom2(this, getResources().getString(R.string.device_not_online_tips));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全局改变文字颜色
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));

        setContentView(R.layout.babypro2_activity_sleep_setting);
        // Views must be looked up before bindClickListeners uses them.
        initViews();
        bindClickListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (session != null) {
            session.removeStatusListener(ioCtrlListener);
        }
        // Clearing pending messages keeps a queued message 99 from redrawing the screen after it
        // has paused.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        BabyPro2Application.setCurrentActivity(this);
        // Attaches the listener again after onPause removed it.
        initSession();
    }
}
