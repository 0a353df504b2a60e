/*
 * Shows and changes a camera's sleep-tracking settings: a tracking switch, a face-block switch and
 * a three-level sensitivity. The starting states come from intent extras and the camera from a
 * sticky EventBus record. Each change is sent to the camera as a text command through sendIOCtrl.
 * If the camera's session or channel 0 is not connected, a switch tap is undone and a toast is
 * shown instead. Turning tracking off disables and greys the sensitivity and face rows, and
 * readExtras and onClick keep those rows in step with the tracking switch.
 */
package com.landador.obvera.activity;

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
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.DialogFactory;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.x5web.X5WebLauncher;
import com.landador.obvera.R;
import com.landador.obvera.bean.BabyTutkInfoBean;

import org.greenrobot.eventbus.ThreadMode;

import app.reminder.KeyValueRecord;
import app.reminder.LabelHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@Route(path = "/baby/BabySleepCheckActivity")
public class BabySleepCheckActivity extends BaseActivity {
    public TitleLayout titleLayout;
    public Switch sleepSwitch;
    public Switch faceSwitch;
    public RelativeLayout sensitivityLayout;
    public RelativeLayout sleepFaceLayout;
    public TextView sensitivityText;
    public TextView sensitivityLabel;
    public TextView sleepTipsText;
    public TextView sleepFaceLabel;
    public MyCamera camera;
    /**
     * Tracking and block states arrive as "1" for on and "0" for off.
     */
    public String trackingState;
    public String blockState;
    /**
     * Sensitivity code from the extras: "1" low, "2" medium, "3" high.
     */
    public String trackSense;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.baby_activity_sleep_check);
        // Registering here delivers any sticky camera record at once. The isRegistered check
        // avoids registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Must run before readExtras, which writes to these views.
        initViews();
        readExtras();

    }

    private void readExtras() {
        Bundle bundle = getIntent().getExtras();
        if (null == bundle) {
            return;
        }
        trackingState = bundle.getString("baby_SLEEP_TRACKING");
        trackSense = bundle.getString("baby_SLEEP_TRACK_SENSE");
        blockState = bundle.getString("baby_Block");
        // Any value other than "1" or "0", including null, leaves the switch and rows as the
        // layout set them.
        if ("1".equals(trackingState)) {
            sleepSwitch.setChecked(true);
            sensitivityLayout.setEnabled(true);
            sensitivityLabel.setTextColor(activity.getResources().getColor(R.color.basis_black));
            sleepFaceLayout.setEnabled(true);
            sleepFaceLabel.setTextColor(activity.getResources().getColor(R.color.basis_black));
        } else if ("0".equals(trackingState)) {
            sleepSwitch.setChecked(false);
            sensitivityLayout.setEnabled(false);
            sensitivityLabel.setTextColor(activity.getResources().getColor(R.color.basis_gray));
            sleepFaceLayout.setEnabled(false);
            sleepFaceLabel.setTextColor(activity.getResources().getColor(R.color.basis_gray));
        }
        if ("1".equals(blockState)) {
            faceSwitch.setChecked(true);
        } else {
            faceSwitch.setChecked(false);
        }
        // Empty, missing or unknown codes all show medium. For example, "3" shows the high label
        // and "7" shows medium.
        if (!TextUtils.isEmpty(trackSense)) {
            if ("1".equals(trackSense)) {
                sensitivityText.setText(activity.getResources().getString(R.string.doorbell_setting_low_sensitivity));
            } else if ("2".equals(trackSense)) {
                sensitivityText.setText(activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity));
            } else if ("3".equals(trackSense)) {
                sensitivityText.setText(activity.getResources().getString(R.string.doorbell_setting_high_sensitivity));
            } else {
                sensitivityText.setText(activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity));
            }
        } else {
            sensitivityText.setText(activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity));
        }
        // Underlines the tips link. The paint's existing flags are kept.
        sleepTipsText.getPaint().setFlags(sleepTipsText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private void initViews() {
        titleLayout = findViewById(R.id.titleLayout);
        sleepSwitch = findViewById(R.id.switch_btn_sleep);
        faceSwitch = findViewById(R.id.switch_btn_face);
        sensitivityLayout = findViewById(R.id.rl_sensitivity);
        sensitivityText = findViewById(R.id.baby_tv_sensitivity);
        sensitivityLabel = findViewById(R.id.tv_sensitivity);
        sleepTipsText = findViewById(R.id.tv_sleep_tips);
        sleepFaceLabel = findViewById(R.id.tv_sleep_face);
        sleepFaceLayout = findViewById(R.id.rl_sleep_face);
        sleepSwitch.setOnClickListener(this);
        faceSwitch.setOnClickListener(this);
        sensitivityLayout.setOnClickListener(this);
        titleLayout.setOnClickListener(this);
        sleepTipsText.setOnClickListener(this);
    }

    /**
     * Reads the IP address from the camera on each call and passes it with the command to
     * encryptIfEnabled. Nothing is sent while camera is null.
     */
    private void sendIOCtrl(String ioCtrlStr) {
        if (camera != null) {
            camera.TK_sendIOCtrlToChannel(0, 0x320, EncryptUtils.INSTANCE.encryptIfEnabled(ioCtrlStr, camera.getIpAddress(), true).getBytes());
        }
    }

    /**
     * Sticky, so a camera posted before this screen opened still arrives.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueRecord keyValuePair) {
        if (keyValuePair.getKey().equals("camera") && keyValuePair.getValue() != null) {
            camera = (MyCamera) keyValuePair.getValue();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.titleLayout) {
            finish();
        } else if (id == R.id.switch_btn_sleep) {
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                // A Switch has already flipped when its click listener runs, so isChecked is the
                // state the user just chose.
                if (!sleepSwitch.isChecked()) {
                    sendIOCtrl("SLEEP_TRACKING,0");
                    sensitivityLayout.setEnabled(false);
                    sleepFaceLayout.setEnabled(false);
                    sensitivityLabel.setTextColor(activity.getResources().getColor(R.color.basis_gray));
                    sleepFaceLabel.setTextColor(activity.getResources().getColor(R.color.basis_gray));
                } else {
                    sendIOCtrl("SLEEP_TRACKING,1");
                    sensitivityLayout.setEnabled(true);
                    sensitivityLabel.setTextColor(activity.getResources().getColor(R.color.basis_black));
                    sleepFaceLayout.setEnabled(true);
                    sleepFaceLabel.setTextColor(activity.getResources().getColor(R.color.basis_black));
                }
            } else {
                // Offline: flips the switch back to its state before the tap and restores the
                // matching row colors, so the screen still shows the device's setting.
                if (sleepSwitch.isChecked()) {
                    sleepSwitch.setChecked(false);
                    sensitivityLayout.setEnabled(false);
                    sensitivityLabel.setTextColor(activity.getResources().getColor(R.color.basis_gray));
                    sleepFaceLayout.setEnabled(false);
                    sleepFaceLabel.setTextColor(activity.getResources().getColor(R.color.basis_gray));
                } else if (!sleepSwitch.isChecked()) {
                    sleepSwitch.setChecked(true);
                    sensitivityLayout.setEnabled(true);
                    sensitivityLabel.setTextColor(activity.getResources().getColor(R.color.basis_black));
                    sleepFaceLayout.setEnabled(true);
                    sleepFaceLabel.setTextColor(activity.getResources().getColor(R.color.basis_black));
                }
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_btn_face) {
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                if (!faceSwitch.isChecked()) {
                    sendIOCtrl("BLOCK_DETECT,0");
                } else {
                    sendIOCtrl("BLOCK_DETECT,1");
                }
            } else {
                // Same undo for the face-block switch while offline.
                if (faceSwitch.isChecked()) {
                    faceSwitch.setChecked(false);
                } else if (!faceSwitch.isChecked()) {
                    faceSwitch.setChecked(true);
                }
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.rl_sensitivity) {
            // Opens a three-choice dialog with the current label preselected. The chosen button
            // index goes to onSensitivityPicked.
            DialogFactory factory = DialogFactory.getInstance();
            AppCompatActivity mActivity = activity;
            factory.createThreeItemDialog(
                    mActivity,
                    mActivity.getResources().getString(R.string.baby_sensitivity),
                    activity.getResources().getString(R.string.doorbell_setting_high_sensitivity),
                    activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity),
                    activity.getResources().getString(R.string.doorbell_setting_low_sensitivity),
                    activity.getResources().getString(R.string.baby_setting_two_meter),
                    activity.getResources().getString(R.string.baby_setting_five_meter),
                    activity.getResources().getString(R.string.baby_setting_ten_meter),
                    sensitivityText.getText().toString(),
                    getResources().getString(R.string.Cancel), getResources().getString(R.string.common_dialog_save),
                    (dialog, whichButton) -> onSensitivityPicked(dialog, whichButton)
            ).show();
        } else if (id == R.id.tv_sleep_tips) {
            X5WebLauncher.openSleepTips(activity);
        }
    }

    /**
     * Button numbers map in reverse to device codes: button 1 sets high and sends 3, button 2
     * sends 2, and button 3 sets low and sends 1. Any other index, such as cancel, only closes the
     * dialog.
     */
    private void onSensitivityPicked(Dialog dialog, int whichButton) {
        // The online check covers only the three choices, so cancelling works while the camera is
        // offline.
        if (whichButton >= 1 && whichButton <= 3
                && (camera == null || !camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0))) {
            ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            dialog.dismiss();
            return;
        }
        if (whichButton == 1) {
            sensitivityText.setText(activity.getResources().getString(R.string.doorbell_setting_high_sensitivity01));
            sendIOCtrl("SET_SLEEP_TRACK_SENSE,3");
        } else if (whichButton == 2) {
            sensitivityText.setText(activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
            sendIOCtrl("SET_SLEEP_TRACK_SENSE,2");
        } else if (whichButton == 3) {
            sensitivityText.setText(activity.getResources().getString(R.string.doorbell_setting_low_sensitivity01));
            sendIOCtrl("SET_SLEEP_TRACK_SENSE,1");
        }
        dialog.dismiss();
    }

    /**
     * Runs on the main thread and hides the loading indicator for every reply, including one
     * posted before registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder labelHolder) {
        dismissLoading();
        Gson gson = new Gson();
        BabyTutkInfoBean deviceInfo;
        if (labelHolder.getLabel() != null && labelHolder.getLabel().length() > 0) {
            String content = labelHolder.getLabel();
            deviceInfo = gson.fromJson(content, BabyTutkInfoBean.class);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before the base teardown. The check avoids an error if registration never
        // happened.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
