/*
 * Edits a device's sleep-tracking settings: the tracking switch, the block-detection switch and
 * the tracking sensitivity. Starting values come from intent extras and the camera from a sticky
 * KeyValueNode event. onCreate registers with EventBus before initView and initData run, and
 * onDestroy unregisters. Each change is sent as a text command, processed by EncryptUtils, only
 * when the camera's session and channel 0 are connected; otherwise the switch is flipped back and
 * an offline toast appears. Turning tracking off disables and greys out the sensitivity and face
 * rows together.
 */
package com.bridarex.babypro.activity;

import com.bridarex.babypro.R;
import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.DialogFactory;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.x5web.X5WebLauncher;
import com.tutk.IOTC.Camera;

import org.greenrobot.eventbus.ThreadMode;

import app.reminder.KeyValueNode;
import app.reminder.LabelHolder;


import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
@Route(path = "/baby_pro/BabyProSleepCheckActivity")
public class BabyProSleepCheckActivity extends BaseActivity {

    public TitleLayout titleLayout;

    public Switch sleepSwitch;

    public Switch faceSwitch;

    public RelativeLayout rlSensitivity;

    public TextView tvSensitivityValue;

    public TextView tvSensitivity;

    public TextView tvSleepTips;

    public TextView tvSleepFace;

    public RelativeLayout rlSleepFace;

    /**
     * Holds the sensitivity extra, read as "1", "2" or "3" by initData.
     */
    public String sleepTrackSense;

    /**
     * Set only by getCameraEventBus. While it is null every toggle takes the offline path.
     */
    public MyCamera camera;

    /**
     * "1" enables the dependent rows and "0" disables them; any other value leaves them as the
     * layout defines them.
     */
    public String sleepTracking;

    /**
     * "1" checks the face switch; any other value, including null, unchecks it.
     */
    public String blockDetect;

    /**
     * Registers this activity as click listener for both switches, the sensitivity row, the title
     * bar and the tips text; onClick tells them apart by view id.
     */
    private void initView() {
        this.titleLayout = (TitleLayout) findViewById(R.id.titleLayout);
        this.sleepSwitch = (Switch) findViewById(R.id.switch_btn_sleep);
        this.faceSwitch = (Switch) findViewById(R.id.switch_btn_face);
        this.rlSensitivity = (RelativeLayout) findViewById(R.id.rl_sensitivity);
        this.tvSensitivityValue = (TextView) findViewById(R.id.baby_tv_sensitivity);
        this.tvSensitivity = (TextView) findViewById(R.id.tv_sensitivity);
        this.tvSleepTips = (TextView) findViewById(R.id.tv_sleep_tips);
        this.tvSleepFace = (TextView) findViewById(R.id.tv_sleep_face);
        this.rlSleepFace = (RelativeLayout) findViewById(R.id.rl_sleep_face);
        this.sleepSwitch.setOnClickListener(this);
        this.faceSwitch.setOnClickListener(this);
        this.rlSensitivity.setOnClickListener(this);
        this.titleLayout.setOnClickListener(this);
        this.tvSleepTips.setOnClickListener(this);
    }

    /**
     * Dialog index 1 is high, 2 is medium and 3 is low, and the command value runs the other way.
     * Example: picking high (i = 1) shows the high label and sends "SET_SLEEP_TRACK_SENSE,3". For
     * indexes 1 to 3 with the device offline, nothing changes and the dialog closes after a toast;
     * any other index only closes the dialog.
     */
    public final void onSensitivitySelected(Dialog dialog, int i) {
        if (i >= 1 && i <= 3
                && (camera == null || !camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0))) {
            ToastUtil.showBottom2(this.mActivity, this.mActivity.getResources().getString(R.string.device_not_online_tips));
            dialog.dismiss();
            return;
        }
        // The label changes at once; no reply from the device is awaited.
        if (i == 1) {
            this.tvSensitivityValue.setText(this.mActivity.getResources().getString(R.string.doorbell_setting_high_sensitivity01));
            sendCommand("SET_SLEEP_TRACK_SENSE,3");
        } else if (i == 2) {
            this.tvSensitivityValue.setText(this.mActivity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
            sendCommand("SET_SLEEP_TRACK_SENSE,2");
        } else if (i == 3) {
            this.tvSensitivityValue.setText(this.mActivity.getResources().getString(R.string.doorbell_setting_low_sensitivity01));
            sendCommand("SET_SLEEP_TRACK_SENSE,1");
        }
        dialog.dismiss();
    }

    /**
     * Tests only for a null camera, not for a live session. The camera's IP address is the key
     * argument on each call, and the bytes go out on channel 0 with the constant 800.
     */
    private void sendCommand(String str) {
        if (this.camera != null) {
            this.camera.TK_sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(str, this.camera.getIpAddress(), true).getBytes());
        }
    }

    /**
     * With no extras, every view keeps its layout default.
     */
    private void initData() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        this.sleepTracking = extras.getString("baby_SLEEP_TRACKING");
        this.sleepTrackSense = extras.getString("baby_SLEEP_TRACK_SENSE");
        this.blockDetect = extras.getString("baby_Block");
        if ("1".equals(this.sleepTracking)) {
            this.sleepSwitch.setChecked(true);
            this.rlSensitivity.setEnabled(true);
            this.tvSensitivity.setTextColor(this.mActivity.getResources().getColor(R.color.basis_black));
            this.rlSleepFace.setEnabled(true);
            this.tvSleepFace.setTextColor(this.mActivity.getResources().getColor(R.color.basis_black));
        } else if ("0".equals(this.sleepTracking)) {
            this.sleepSwitch.setChecked(false);
            this.rlSensitivity.setEnabled(false);
            this.tvSensitivity.setTextColor(this.mActivity.getResources().getColor(R.color.basis_gray));
            this.rlSleepFace.setEnabled(false);
            this.tvSleepFace.setTextColor(this.mActivity.getResources().getColor(R.color.basis_gray));
        }
        if ("1".equals(this.blockDetect)) {
            this.faceSwitch.setChecked(true);
        } else {
            this.faceSwitch.setChecked(false);
        }
        // Empty, missing or unknown values all show the medium label. Example: "3" shows high,
        // while "5" shows medium.
        if (!TextUtils.isEmpty(this.sleepTrackSense)) {
            if ("1".equals(this.sleepTrackSense)) {
                this.tvSensitivityValue.setText(this.mActivity.getResources().getString(R.string.doorbell_setting_low_sensitivity));
            } else if ("2".equals(this.sleepTrackSense)) {
                this.tvSensitivityValue.setText(this.mActivity.getResources().getString(R.string.doorbell_setting_medium_sensitivity));
            } else if ("3".equals(this.sleepTrackSense)) {
                this.tvSensitivityValue.setText(this.mActivity.getResources().getString(R.string.doorbell_setting_high_sensitivity));
            } else {
                this.tvSensitivityValue.setText(this.mActivity.getResources().getString(R.string.doorbell_setting_medium_sensitivity));
            }
        } else {
            this.tvSensitivityValue.setText(this.mActivity.getResources().getString(R.string.doorbell_setting_medium_sensitivity));
        }
        // Underline the tips link
        this.tvSleepTips.getPaint().setFlags(this.tvSleepTips.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueNode keyValueNode) {
        // Only a "camera" key with a non-null value is kept; other KeyValueNode events are
        // ignored.
        if (keyValueNode.getKey().equals("camera") && keyValueNode.getValue() != null) {
            this.camera = (MyCamera) keyValueNode.getValue();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.titleLayout) {
            finish();
        } else if (id == R.id.switch_btn_sleep) {
            Camera camera = this.camera;
            if (camera != null && camera.TK_isSessionConnected() && this.camera.TK_isChannelConnected(0)) {
                // A Switch has already toggled itself when its click listener runs, so isChecked()
                // here is the new state the user asked for.
                if (!this.sleepSwitch.isChecked()) {
                    sendCommand("SLEEP_TRACKING,0");
                    this.rlSensitivity.setEnabled(false);
                    this.rlSleepFace.setEnabled(false);
                    this.tvSensitivity.setTextColor(this.mActivity.getResources().getColor(R.color.basis_gray));
                    this.tvSleepFace.setTextColor(this.mActivity.getResources().getColor(R.color.basis_gray));
                    return;
                }
                sendCommand("SLEEP_TRACKING,1");
                this.rlSensitivity.setEnabled(true);
                this.tvSensitivity.setTextColor(this.mActivity.getResources().getColor(R.color.basis_black));
                this.rlSleepFace.setEnabled(true);
                this.tvSleepFace.setTextColor(this.mActivity.getResources().getColor(R.color.basis_black));
                return;
            }
            // Device offline: revert the switch to its previous state
            if (this.sleepSwitch.isChecked()) {
                this.sleepSwitch.setChecked(false);
                this.rlSensitivity.setEnabled(false);
                this.tvSensitivity.setTextColor(this.mActivity.getResources().getColor(R.color.basis_gray));
                this.rlSleepFace.setEnabled(false);
                this.tvSleepFace.setTextColor(this.mActivity.getResources().getColor(R.color.basis_gray));
            } else if (!this.sleepSwitch.isChecked()) {
                this.sleepSwitch.setChecked(true);
                this.rlSensitivity.setEnabled(true);
                this.tvSensitivity.setTextColor(this.mActivity.getResources().getColor(R.color.basis_black));
                this.rlSleepFace.setEnabled(true);
                this.tvSleepFace.setTextColor(this.mActivity.getResources().getColor(R.color.basis_black));
            }
            ToastUtil.showBottom2(this.mActivity, this.mActivity.getResources().getString(R.string.device_not_online_tips));
        } else if (id == R.id.switch_btn_face) {
            Camera camera2 = this.camera;
            if (camera2 != null && camera2.TK_isSessionConnected() && this.camera.TK_isChannelConnected(0)) {
                // Block detection sends only its new state and touches no other view.
                if (!this.faceSwitch.isChecked()) {
                    sendCommand("BLOCK_DETECT,0");
                    return;
                } else {
                    sendCommand("BLOCK_DETECT,1");
                    return;
                }
            }
            // Offline: the face switch is flipped back to undo the toggle the click itself made.
            if (this.faceSwitch.isChecked()) {
                this.faceSwitch.setChecked(false);
            } else if (!this.faceSwitch.isChecked()) {
                this.faceSwitch.setChecked(true);
            }
            ToastUtil.showBottom2(this.mActivity, this.mActivity.getResources().getString(R.string.device_not_online_tips));
        } else if (id == R.id.rl_sensitivity) {
            DialogFactory dialogFactory = DialogFactory.getInstance();
            AppCompatActivity appCompatActivity = this.mActivity;
            // The current label text is passed in as the preselected option. Each level is paired
            // with a second label, and the chosen index goes to onSensitivitySelected.
            dialogFactory.createThreeItemDialog(appCompatActivity, appCompatActivity.getResources().getString(R.string.baby_sensitivity), this.mActivity.getResources().getString(R.string.doorbell_setting_high_sensitivity), this.mActivity.getResources().getString(R.string.doorbell_setting_medium_sensitivity), this.mActivity.getResources().getString(R.string.doorbell_setting_low_sensitivity), this.mActivity.getResources().getString(R.string.baby_setting_two_meter), this.mActivity.getResources().getString(R.string.baby_setting_five_meter), this.mActivity.getResources().getString(R.string.baby_setting_ten_meter), this.tvSensitivityValue.getText().toString(), getResources().getString(R.string.Cancel), getResources().getString(R.string.common_dialog_save), (dialog, i) -> onSensitivitySelected(dialog, i)).show();
        } else if (id == R.id.tv_sleep_tips) {
            X5WebLauncher.openSleepTips(this.mActivity);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Dark status bar icons
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Resources.getColor with a Theme argument, here null, needs API level 23 or later.
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro_activity_sleep_check);
        // Registering delivers any sticky camera event at once, so camera may already be set when
        // initView and initData run.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // initView must run before initData, because initData writes to the views that initView
        // looks up.
        initView();
        initData();
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, so no further event reaches this screen once it is
        // being destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder labelHolder) {
        // dismissLoading runs for every reply, even one with a null or empty label.
        dismissLoading();
        if (labelHolder.getLabel() != null && labelHolder.getLabel().length() > 0) {
            String label = labelHolder.getLabel();
            BabyTutkInfoBean babyTutkInfoBean = new Gson().fromJson(label, BabyTutkInfoBean.class);
        }
    }
}
