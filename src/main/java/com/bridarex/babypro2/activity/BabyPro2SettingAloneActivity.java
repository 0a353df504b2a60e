/*
 * Runs a standalone settings screen for AI mode "3": cry and breath entries, PTZ tracking, a
 * sleep-tracking switch, and a button that makes mode 3 current. Each onResume fetches the shared
 * session and camera from the application, attaches the listener, and sends AIModePage,3 and
 * GetAIMode. JSON replies are merged into the application's shared basis info, and message 99
 * posted to the main handler hides loading and runs refreshUi, which repaints every row from that
 * shared state. onPause detaches the listener and drops queued messages, so nothing repaints while
 * paused. All outgoing commands pass through sendCommand, which sends nothing unless
 * isDeviceOnline holds.
 */
package com.bridarex.babypro2.activity;

import android.app.Dialog;
import android.content.Intent;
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
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.DalleNex.IOTC.MyCamera;
import com.google.gson.Gson;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DialogFactory;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.x5web.X5WebLauncher;

import java.nio.charset.StandardCharsets;

import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;

public class BabyPro2SettingAloneActivity extends BaseActivity {
    public RelativeLayout cryLayout, breathLayout, ptzTraceLayout;
    public TextView cryStatusText, breathStatusText, breathTitleText, ptzText, sleepUsingButton;
    public SwitchCompat sleepSwitch;

    public StreamClient ioCtrlSession;
    public MyCamera camera;

    /**
     * Attached in initDevice and detached in onPause or before opening the cry or breath page.
     * Session info with errCode 2 triggers a fresh mode query.
     */
    public final CameraDataCallback ioCtrlListener = new CameraDataCallback() {
        @Override
        public void receiveSessionInfo(StreamClient session, int errCode) {
            if (2 == errCode) {
                sendCommand("GetAIMode");
            }
        }

        @Override
        public void receiveIOCtrlData(StreamClient session, int channel, int avIOCtrlMsgType, byte[] data) {
            // Decodes as UTF-8, trims leading and trailing control and space characters, and
            // strips U+FFFD left by invalid bytes, so a padded reply can still pass the JSON
            // check.
            String params = new String(data, StandardCharsets.UTF_8).trim().replace("\uFFFD", "");
            new StringBuilder().append("receiveIOCtrlData BabyPro2SettingSleepActivity=").append(data.length)
                    .append(" params=").append(params);
            // Replies that are not JSON are dropped without posting 99, so a loading view shown in
            // initDevice stays up until a JSON reply arrives.
            if (JsonUtil.isJsonString(params)) {
                Baby2BasisInfoBean basisInfoBean = new Gson().fromJson(params, Baby2BasisInfoBean.class);
                BabyPro2Application.mergeBasisInfo(basisInfoBean);
                // The bean is only merged here; the UI work is posted as message 99 so refreshUi
                // runs on the main looper.
                getHandler(BabyPro2SettingAloneActivity.this).sendEmptyMessage(99);
            }

        }
    };

    public final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Only code 99 is handled; it hides loading and repaints from the merged shared state,
            // not from this particular reply.
            if (msg.what == 99) {
                hideLoading();
                refreshUi();
            }
            return false;
        }
    };

    public final Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);

    public static Handler getHandler(BabyPro2SettingAloneActivity activity) {
        return activity.handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro2_activity_alone_setting);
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
        // Clearing queued 99 messages keeps refreshUi from running after the activity has paused.
        handler.removeCallbacksAndMessages(null);
    }

    private void initDevice() {
        ioCtrlSession = BabyPro2Application.getDeviceLink();
        camera = BabyPro2Application.getCamera();
        if (null != ioCtrlSession) {
            // Re-attached on every resume, since onPause always detaches it.
            ioCtrlSession.addStatusListener(ioCtrlListener);
            // Both commands go through sendCommand, so while offline neither is sent and loading
            // is not shown either.
            sendCommand("AIModePage,3");
            sendCommand("GetAIMode");
            if (isDeviceOnline()) {
                showLoading();
            }
        }
    }

    private void bindClicks() {
        // Must run after initViews, because these fields are null until findViewById fills them.
        cryLayout.setOnClickListener(this::openCrying);
        breathLayout.setOnClickListener(this::openBreath);
        ptzTraceLayout.setOnClickListener(this::showPtzDialog);
        sleepSwitch.setOnClickListener(this::onSwitchToggled);
        sleepUsingButton.setOnClickListener(this::onUsingClicked);
    }

    private void initViews() {
        TitleLayout titleLayout = findViewById(R.id.tl_setting);
        titleLayout.setOnLeftViewClickListener(this::onBackClicked);
        titleLayout.setOnRightViewClickListener(this::openHelpPage);

        cryLayout = findViewById(R.id.rl_cry);
        cryStatusText = findViewById(R.id.tv_cry);
        ptzText = findViewById(R.id.tv_ptz);

        ptzTraceLayout = findViewById(R.id.rl_ptz_trace);

        sleepSwitch = findViewById(R.id.switch_btn_sleep);
        breathLayout = findViewById(R.id.rl_breath);
        breathStatusText = findViewById(R.id.tv_breath);
        breathTitleText = findViewById(R.id.tv_breath_title);
        sleepUsingButton = findViewById(R.id.using);

        TextView tipsText = findViewById(R.id.tv_sleep_tips);
        tipsText.getPaint().setFlags(tipsText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tipsText.setOnClickListener(this::openSleepTips);

        TextView backToMain = findViewById(R.id.backToMain);
        backToMain.setOnClickListener(BabyPro2SettingAloneActivity::openMainPage);

        // Registers with the application on creation, independent of whether a session exists.
        BabyPro2Application.pushActivity(this);
    }

    private void openCrying(View i) {
        if (ioCtrlSession != null) {
            // Detaches before leaving so this screen stops handling replies while the cry page is
            // on top.
            ioCtrlSession.removeStatusListener(ioCtrlListener);
        }
        ActivityNavigator.startActivity(this, BabyPro2CryingActivity.class, null);
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void openBreath(View view) {
        if (ioCtrlSession != null) {
            ioCtrlSession.removeStatusListener(ioCtrlListener);
        }

        // Whether breath is set is read back from the label refreshUi wrote, by comparing it with
        // the baby_have_setting string. Before any reply arrives, the layout's initial text
        // decides.
        boolean isBreathSetting = breathStatusText.getText().toString().equals(getResources().getString(R.string.baby_have_setting));
        Bundle extras = new Bundle();
        extras.putBoolean("isBreathOpen", isBreathSetting);
        // Request code 1 is the one onActivityResult watches to re-query the mode on return.
        ActivityNavigator.startActivityForResult(this, BabyPro2BreathActivity.class, extras, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-queries on return from the breath page whatever the result code, since that page may
        // have changed settings.
        if (requestCode == 1) {
            sendCommand("GetAIMode");
        }
    }

    public final void onPtzSelected(Dialog dialog, int which) {
        // Dialog items map to PTZ_TRACK values in reverse: 1 sends 2, 2 sends 1, and 3 sends 0,
        // matching how refreshUi reads PT ("2" baby, "1" pedestrian, anything else off). Any other
        // value only dismisses the dialog.
        if (which == 1) {
            ptzText.setText(mActivity.getResources().getString(R.string.baby_monitor_baby));
            sendCommand("PTZ_TRACK,2");
        } else if (which == 2) {
            ptzText.setText(mActivity.getResources().getString(R.string.baby_monitor_pedestrian));
            sendCommand("PTZ_TRACK,1");
        } else if (which == 3) {
            ptzText.setText(mActivity.getResources().getString(R.string.baby_setting_sens_close));
            sendCommand("PTZ_TRACK,0");
        }

        dialog.dismiss();
    }

    public final void showPtzDialog(View v) {
        // The dialog opens only when the device is online, preselected with the current label
        // text; offline, only a toast is shown.
        if (isDeviceOnline()) {
            DialogFactory.getInstance().createThreeItemDialog(mActivity, mActivity.getResources().getString(R.string.babypro2_breath_PTZ_trace),
                    mActivity.getResources().getString(R.string.baby_monitor_baby),
                    mActivity.getResources().getString(R.string.baby_monitor_pedestrian),
                    mActivity.getResources().getString(R.string.baby_setting_sens_close),
                    "", "", "",
                    ptzText.getText().toString(),
                    getResources().getString(R.string.Cancel),
                    getResources().getString(R.string.common_dialog_save),
                    this::onPtzSelected).show();
        } else {
            ToastUtil.showBottom2(this, getResources().getString(R.string.device_not_online_tips));
        }
    }

    public final void onSwitchToggled(View view) {
        // By the time this click arrives the switch has already flipped. Online, it sends the new
        // state and enables the breath row only when tracking is on.
        if (isDeviceOnline()) {
            if (sleepSwitch.isChecked()) {
                sendCommand("SLEEP_TRACKING,1");
                breathLayout.setEnabled(true);
                breathTitleText.setTextColor(mActivity.getResources().getColor(R.color.basis_black));
            } else {
                sendCommand("SLEEP_TRACKING,0");
                breathLayout.setEnabled(false);
                breathTitleText.setTextColor(mActivity.getResources().getColor(R.color.basis_gray));
            }
        } else {
            // Offline, the flip is undone, so checked becomes unchecked with the breath row
            // greyed, or the reverse. The toast then explains why.
            if (sleepSwitch.isChecked()) {
                sleepSwitch.setChecked(false);
                breathLayout.setEnabled(false);
                breathTitleText.setTextColor(mActivity.getResources().getColor(R.color.basis_gray));
            } else {
                sleepSwitch.setChecked(true);
                breathLayout.setEnabled(true);
                breathTitleText.setTextColor(mActivity.getResources().getColor(R.color.basis_black));
            }
            ToastUtil.showBottom2(this, getResources().getString(R.string.device_not_online_tips));
        }
    }

    private void openHelpPage(View i) {
        String url = "https://www.vendor.example/baby-plus-app/baby-plus-sleep-room-care.html";
        X5WebLauncher.openUrl(this, url);
    }

    private void openSleepTips(View i) {
        X5WebLauncher.openSleepTips(mActivity);
    }

    public static void openMainPage(View i) {
        BabyPro2Application.backToMain();
    }

    public final void onUsingClicked(View h) {
        sendCommand("SetAIMode,3");
    }

    /**
     * Returns silently when offline. Once the link is up it reads camera.getIpAddress, so camera
     * is expected to be set alongside the session in initDevice.
     */
    private void sendCommand(String cmd) {
        if (!isDeviceOnline()) {
            return;
        }
        ioCtrlSession.sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(cmd, camera.getIpAddress(), true).getBytes());
    }

    private void refreshUi() {
        Baby2BasisInfoBean basisInfoBean = BabyPro2Application.getBasisInfo();
        // Nothing is repainted until the application holds basis info.
        if (basisInfoBean == null) {
            return;
        }
        String ver = basisInfoBean.getVER();
        // VER may carry a suffix after "/"; only the part before it is compared as a number. For
        // example, "20221116/2" gives 20221116, which meets the threshold and shows the cry row,
        // while "20221115" hides it.
        if (ver.contains("/")) {
            ver = ver.substring(0, ver.indexOf("/"));
        }
        if (Integer.parseInt(ver) >= 20221116) {
            cryLayout.setVisibility(View.VISIBLE);
        } else {
            cryLayout.setVisibility(View.GONE);
        }
        String curAIMode = basisInfoBean.getCurAIMode();
        // Only the exact string "3" marks this mode as in use; null or any other value shows the
        // "use" styling.
        if (TextUtils.equals("3", curAIMode)) {
            sleepUsingButton.setText(getResources().getString(R.string.babypro2_setting_sleep_using));
            sleepUsingButton.setBackground(getResources().getDrawableForDensity(R.drawable.babypro2_smart_using_shape, 0, null));
            sleepUsingButton.setTextColor(getResources().getColor(R.color.babypro2_mode_using));
        } else {
            sleepUsingButton.setText(getResources().getString(R.string.babypro2_setting_sleep_use));
            sleepUsingButton.setBackground(getResources().getDrawableForDensity(R.drawable.babypro2_smart_use_shape, 0, null));
            sleepUsingButton.setTextColor(getResources().getColor(R.color.white));
        }
        // For a reply to SetAIMode only the button is refreshed, and the switch, breath, cry and
        // PTZ rows keep their current state.
        if (TextUtils.equals("SetAIMode", basisInfoBean.getREQUEST_CMD())) {
            return;
        }
        String sleepTracking = basisInfoBean.getSLEEP_TRACKING();
        String be = basisInfoBean.getBE();
        String appease = basisInfoBean.getAPPEASE();
        // Tracking counts as on only for exactly "1", so null or any other value unchecks the
        // switch and greys the breath row below.
        sleepSwitch.setChecked(TextUtils.equals("1", sleepTracking));
        if (breathStatusText != null) {
            // Breath reads as set only when BE is "1". openBreath later reads this label to decide
            // the extra it passes on.
            breathStatusText.setText("1".equals(be) ? getResources().getString(R.string.baby_have_setting) : getResources().getString(R.string.baby_not_setting));
        }
        if (TextUtils.equals("1", sleepTracking)) {
            breathLayout.setEnabled(true);
            breathTitleText.setTextColor(mActivity.getResources().getColor(R.color.basis_black));
        } else {
            breathLayout.setEnabled(false);
            breathTitleText.setTextColor(mActivity.getResources().getColor(R.color.basis_gray));
        }
        String cryingText = "1".equals(appease) ? getResources().getString(R.string.baby_have_setting) : getResources().getString(R.string.baby_not_setting);
        if (cryStatusText != null) {
            cryStatusText.setText(TextUtils.isEmpty(cryingText) ? "" : cryingText);
        }

        String motion_PT = basisInfoBean.getPT();
        // PT "2" maps to baby and "1" to pedestrian; null or any other value shows the off label.
        if (TextUtils.equals("2", motion_PT)) {
            ptzText.setText(mActivity.getResources().getString(R.string.baby_monitor_baby));
        } else if (TextUtils.equals("1", motion_PT)) {
            ptzText.setText(mActivity.getResources().getString(R.string.baby_monitor_pedestrian));
        } else {
            ptzText.setText(mActivity.getResources().getString(R.string.baby_setting_sens_close));
        }
    }

    private boolean isDeviceOnline() {
        // Online means a session exists, channel 0 is connected and the session is valid; all
        // three checks are needed before any send.
        return ioCtrlSession != null && ioCtrlSession.isChannelConnected(0) && ioCtrlSession.isSessionValid();
    }
}
