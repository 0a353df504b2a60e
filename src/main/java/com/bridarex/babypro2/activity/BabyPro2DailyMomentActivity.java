/*
 * Shows and edits a camera's snapshot settings: the snapshot mode, a night-snapshot switch and a
 * baby-character choice. Values are read from the application's shared basis info when the screen
 * is created. They are read again whenever the device replies on the stream client: the callback
 * merges the reply's JSON into that shared info and posts message 99, and the main-thread handler
 * then redraws the label and the switch. User changes go out through sendCommand as text commands
 * on channel 0, and only while isDeviceOnline holds. The mode label changes at once, but shared
 * info changes only when the device replies.
 */
package com.bridarex.babypro2.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.bridarex.baselib.bean.SensitivityBean;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DialogFactory;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;

import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BabyPro2DailyMomentActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener {
    /**
     * Rows for the snapshot-mode dialog, filled in initData. The row index is what applySnapMode
     * turns into a command, so the order they are added in matters.
     */
    private final List<SensitivityBean> sensitivityList = new ArrayList<>();

    private SwitchCompat lightSwitch;
    private TextView smileText;
    private TextView lightFaceText;
    private TextView characterTitleText;
    private RelativeLayout lightFaceLayout;
    private RelativeLayout characterLayout;
    private RadioGroup characterRadioGroup;
    private MyCamera camera;
    private StreamClient deviceClient;
    /**
     * No views are touched here. The UI work is handed to handler so that it runs on the main
     * looper.
     */
    private final CameraDataCallback ioCtrlListener = new CameraDataCallback() {

        @Override
        public void receiveIOCtrlData(StreamClient deviceClient, int i, int i2, byte[] bArr) {
            String basisBase64 = new String(bArr, StandardCharsets.UTF_8);
            // Strips surrounding whitespace and the U+FFFD replacement characters that undecodable
            // bytes turn into, so the JSON check sees only the text payload.
            basisBase64 = basisBase64.trim().replace("\uFFFD", "");
            // Replies that are not JSON are dropped without changing shared info or the screen.
            if (JsonUtil.isJsonString(basisBase64)) {
                Baby2BasisInfoBean b2b = new Gson().fromJson(basisBase64, Baby2BasisInfoBean.class);
                BabyPro2Application.mergeBasisInfo(b2b);
                handler.sendEmptyMessage(99);
            }
        }
    };
    /**
     * Handler on the main looper. Only message 99 does any work, and every message is reported as
     * handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 99) {
                hideLoading();
                // A missing or non-numeric SNAPSHOT falls back to 0, shown as off. Device values
                // map 0 to close, 1 to p, 2 to v and 3 to pv. A value above 3 leaves the label
                // unchanged but still enables the controls.
                int snapshot;
                try {
                    snapshot = Integer.parseInt(BabyPro2Application.getBasisInfo().getSNAPSHOT());
                } catch (Exception e) {
                    snapshot = 0;
                }
                if (snapshot == 0) {
                    smileText.setText(getString(R.string.babypro2_moment_setting_close));
                } else if (snapshot == 1) {
                    smileText.setText(getString(R.string.babypro2_moment_setting_p));
                } else if (snapshot == 2) {
                    smileText.setText(getString(R.string.babypro2_moment_setting_v));
                } else if (snapshot == 3) {
                    smileText.setText(getString(R.string.babypro2_moment_setting_pv));
                }
                // A NIGHT_SNAP of "1" checks the switch; any other value, including null, unchecks
                // it.
                lightSwitch.setChecked("1".equals(BabyPro2Application.getBasisInfo().getNIGHT_SNAP()));
                setControlsEnabled(snapshot > 0);
            }
            return true;
        }
    });

    /**
     * Both the session and channel 0 must be up, and channel 0 is the one sendCommand writes to.
     */
    private boolean isDeviceOnline() {
        return deviceClient != null && deviceClient.isSessionValid()
                && deviceClient.isChannelConnected(0);
    }

    /**
     * option is the dialog row index, not the device value. Rows 0, 1, 2 and 3 send FACE_SNAPSHOT
     * 3, 1, 2 and 0. For example, row 0, built from the _pv strings, sends 3, which is the value
     * the handler labels with the same pv string.
     */
    private void applySnapMode(int option) {
        if (option == 3) {
            // Row 3 is the off row. Its label is set from the close string rather than read from
            // the list.
            smileText.setText(getString(R.string.babypro2_moment_setting_close));
            sendCommand("FACE_SNAPSHOT,0");
        } else {
            smileText.setText(sensitivityList.get(option).getTitle());
            if (option == 0) {
                sendCommand("FACE_SNAPSHOT,3");
            } else if (option == 1) {
                sendCommand("FACE_SNAPSHOT,1");
            } else if (option == 2) {
                sendCommand("FACE_SNAPSHOT,2");
            }
        }
        // Choosing off disables the dependent controls; any other row enables them.
        setControlsEnabled(option != 3);
    }

    private void initViews() {
        TitleLayout titleLayout = findViewById(R.id.titleLayout);
        lightSwitch = findViewById(R.id.switch_btn_light);
        lightFaceText = findViewById(R.id.tv_light_face);
        smileText = findViewById(R.id.tv_smile);
        lightFaceLayout = findViewById(R.id.rl_light_face);
        characterLayout = findViewById(R.id.characterLayout);
        characterTitleText = findViewById(R.id.characterTitle);
        characterRadioGroup = findViewById(R.id.characterRadioGroup);
        RelativeLayout smileLayout = findViewById(R.id.rl_smile);
        // The activity itself handles clicks on the switch and on the smile row; both are
        // dispatched in onClick.
        lightSwitch.setOnClickListener(this);
        smileLayout.setOnClickListener(this);
        titleLayout.setOnLeftViewClickListener(this);
        // The first child sends SET_SNAP_BABY,1 and any other child sends 0. initData detaches
        // this listener while it checks a button from code, so that sends no command.
        characterRadioGroup.setOnCheckedChangeListener(this::onCharacterChecked);
    }

    private void onCharacterChecked(RadioGroup group, int checkedId) {
        if (checkedId == group.getChildAt(0).getId()) {
            sendCommand("SET_SNAP_BABY,1");
        } else {
            sendCommand("SET_SNAP_BABY,0");
        }
    }

    private void initData() {
        sensitivityList.clear();
        SensitivityBean sensitivityBean1 = new SensitivityBean(getString(R.string.babypro2_moment_setting_pv), getString(R.string.babypro2_moment_setting_pv_tips));
        SensitivityBean sensitivityBean2 = new SensitivityBean(getString(R.string.babypro2_moment_setting_p), getString(R.string.babypro2_moment_setting_p_tips));
        SensitivityBean sensitivityBean3 = new SensitivityBean(getString(R.string.babypro2_moment_setting_v), getString(R.string.babypro2_moment_setting_v_tips));
        SensitivityBean sensitivityBean4 = new SensitivityBean(getString(R.string.babypro2_moment_setting_close), getString(R.string.babypro2_smile_dialog_tips));
        sensitivityList.add(sensitivityBean1);
        sensitivityList.add(sensitivityBean2);
        sensitivityList.add(sensitivityBean3);
        sensitivityList.add(sensitivityBean4);
        // Camera and link both come from the application. sendCommand needs camera to be non-null
        // because it reads its IP address.
        camera = BabyPro2Application.getCamera();
        deviceClient = BabyPro2Application.getDeviceLink();
        // The listener is registered before the basis-info check, so a reply can still fill the
        // screen when nothing is cached yet.
        deviceClient.addStatusListener(ioCtrlListener);
        // With no cached info, the views keep the state the layout gave them until the device
        // replies.
        if (BabyPro2Application.getBasisInfo() == null) {
            return;
        }
        // Same parse, fallback and label mapping as message 99.
        int snapshot;
        try {
            snapshot = Integer.parseInt(BabyPro2Application.getBasisInfo().getSNAPSHOT());
        } catch (Exception e) {
            snapshot = 0;
        }
        if (snapshot == 0) {
            smileText.setText(getString(R.string.babypro2_moment_setting_close));
        } else if (snapshot == 1) {
            smileText.setText(getString(R.string.babypro2_moment_setting_p));
        } else if (snapshot == 2) {
            smileText.setText(getString(R.string.babypro2_moment_setting_v));
        } else if (snapshot == 3) {
            smileText.setText(getString(R.string.babypro2_moment_setting_pv));
        }
        setControlsEnabled(snapshot > 0);
        lightSwitch.setChecked("1".equals(BabyPro2Application.getBasisInfo().getNIGHT_SNAP()));
        // An empty or null SNAP_BABY hides the character section. "1" checks the first button and
        // any other value checks the second.
        String snapBaby = BabyPro2Application.getBasisInfo().getSNAP_BABY();
        if (TextUtils.isEmpty(snapBaby)) {
            characterLayout.setVisibility(View.GONE);
        } else {
            characterLayout.setVisibility(View.VISIBLE);
            characterRadioGroup.setOnCheckedChangeListener(null);
            if (TextUtils.equals(snapBaby, "1")) {
                RadioButton rb = (RadioButton) characterRadioGroup.getChildAt(0);
                rb.setChecked(true);
            } else {
                RadioButton rb = (RadioButton) characterRadioGroup.getChildAt(1);
                rb.setChecked(true);
            }
            characterRadioGroup.setOnCheckedChangeListener(this::onCharacterChecked);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置状态栏
        View decorView = getWindow().getDecorView();
        // Asks for dark status-bar icons so they stay visible on the white status bar set next.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro2_activity_daily_monent);
        initViews();
        // initViews must run first, because initData writes to the views it looks up.
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen with the application as its current activity each time it comes
        // back to the foreground.
        BabyPro2Application.setCurrentActivity(this);
    }

    /**
     * Besides enabling or disabling the controls, this grays the texts and swaps the switch
     * drawable. The smile row itself is never disabled, so the mode can always be switched back
     * on.
     */
    private void setControlsEnabled(boolean enabled) {
        lightFaceLayout.setEnabled(enabled);
        lightSwitch.setEnabled(enabled);
        for (int i = 0; i < characterRadioGroup.getChildCount(); i++) {
            characterRadioGroup.getChildAt(i).setEnabled(enabled);
        }
        lightFaceText.setTextColor(activity.getResources().getColor(
                enabled ? R.color.basis_black : R.color.basis_gray, null));
        characterTitleText.setTextColor(activity.getResources().getColor(
                enabled ? R.color.basis_black : R.color.basis_gray, null));
        lightSwitch.setButtonDrawable(getResources().getDrawableForDensity(
                enabled ? R.drawable.set_switch : R.drawable.set_switch_disable, 0, null));
    }

    @Override
    public void onDestroy() {
        // Removing the callback stops replies that arrive after closing from posting updates for
        // this screen. deviceClient is null only if initData never reached its assignment.
        if (deviceClient != null) {
            deviceClient.removeStatusListener(ioCtrlListener);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        ActivityNavigator.applyExitAnimation(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.rl_smile) {
            // The dialog gets the four rows and the current label text. In the callback, which is
            // used as the row index into sensitivityList.
            DialogFactory.getInstance().createSensitivityDialog(BabyPro2DailyMomentActivity.this, getResources().getString(R.string.babypro2_setting_moment_album), sensitivityList, smileText.getText().toString(), getResources().getString(R.string.Cancel), getResources().getString(R.string.remind_light_save), (dialog, which) -> {
                if (isDeviceOnline()) {
                    applySnapMode(which);
                } else {
                    // When offline, nothing is sent and the label is left unchanged.
                    ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
                }
                dialog.dismiss();
            }).show();
        } else if (id == R.id.switch_btn_light) {
            if (isDeviceOnline()) {
                // By the time onClick runs the switch has already toggled. So a now-checked switch
                // sends DISABLE_NIGHT_SNAP,0 and an unchecked one sends 1.
                sendCommand("DISABLE_NIGHT_SNAP," + (lightSwitch.isChecked() ? "0" : "1"));
            } else {
                // When offline, flips the switch back so it still shows the last known state.
                lightSwitch.setChecked(!lightSwitch.isChecked());
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        }
    }

    @Override
    public void onLeftViewClick(View view) {
        onBackPressed();
    }

    /**
     * The text is encrypted when EncryptUtils has encryption enabled for the camera's IP, then
     * sent on channel 0 as IO control type 0x320. getBytes() uses the platform default charset.
     * Nothing is sent when there is no device client.
     */
    private void sendCommand(String originMsg) {
        if (deviceClient != null) {
            String reqMsg = EncryptUtils.INSTANCE.encryptIfEnabled(originMsg, camera.getIpAddress(), true);
            deviceClient.sendIOCtrlToChannel(0, 0x320, reqMsg.getBytes());
        }
    }
}
