/*
 * Shows and edits a baby monitor's sleep-tracking settings: the master sleep switch, a face/block
 * detection switch, a movement-alarm sensitivity, and a link to the breath screen. On resume it
 * registers ioCtrlListener and sends "GetAIMode" over channel 0. Each JSON reply is handed to the
 * application's shared basis info and posted to the main-thread handler as message 99, which hides
 * the loading view and redraws every control from that shared bean. User changes go out as
 * encrypted text commands through sendIoCtrlCommand, and the views are updated at once without
 * waiting for a reply. The listener is removed in onPause and before opening the breath screen,
 * and the state is queried again on return.
 */
package com.bridarex.babypro2.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.DalleNex.IOTC.MyCamera;
import com.google.gson.Gson;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.bean.SensitivityBean;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DialogFactory;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.util.GuidanceSpanHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.camera.stream.StreamClient;
import app.camera.stream.CameraDataCallback;

import listener.DialogActionListener;

/**
 * Acts as the click listener for its own views; BaseActivity supplies the activity field, the
 * loading view and the base onClick.
 */
public class BabyPro2SleepCheckActivity extends BaseActivity {
    public SwitchCompat sleepSwitch;
    public RelativeLayout sensitivityLayout;
    public TextView sensitivityText;
    public SwitchCompat faceSwitch;
    public TextView babyEventText;
    public RelativeLayout sleepFaceLayout;
    public TextView sleepFaceText;
    public RelativeLayout breathLayout;
    public TextView breathText;
    public TextView breathTitleText;
    public MyCamera camera;
    public StreamClient deviceController;
    /**
     * Four options in dialog order: index 0 high, 1 medium, 2 low, 3 off. onSensitivityChosen and
     * applySensitivity depend on these positions, so reordering the adds changes which command a
     * tap sends.
     */
    public final List<SensitivityBean> sensitivityList = new ArrayList<>();
    /**
     * Bound to the main looper, so handleMessage can touch views even when the listener callback
     * runs on another thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), msg -> handleMessage(msg));

    /**
     * Online needs a controller, a live session and channel 0 connected; channel 0 is the only
     * channel commands are sent on.
     */
    private boolean isDeviceOnline() {
        return deviceController != null && deviceController.isConnected() && deviceController.isChannelConnected(0);
    }

    // 初始化数据
    private void initData() {
        sensitivityList.clear();
        SensitivityBean bean1 = new SensitivityBean(getString(R.string.doorbell_setting_high_sensitivity), getString(R.string.baby_setting_two_meter));
        SensitivityBean bean2 = new SensitivityBean(getString(R.string.doorbell_setting_medium_sensitivity), getString(R.string.baby_setting_five_meter));
        SensitivityBean bean3 = new SensitivityBean(getString(R.string.doorbell_setting_low_sensitivity), getString(R.string.baby_setting_ten_meter));
        SensitivityBean bean4 = new SensitivityBean(getString(R.string.baby_setting_sens_close), getString(R.string.baby_setting_sens_close_tips));
        sensitivityList.add(bean1);
        sensitivityList.add(bean2);
        sensitivityList.add(bean3);
        sensitivityList.add(bean4);
        // Both objects come from the application. If deviceController is null, onResume neither
        // registers the listener nor queries. sendIoCtrlCommand needs both to be non-null.
        camera = BabyPro2Application.getCamera();
        deviceController = BabyPro2Application.getDeviceLink();

    }

    private void initViews() {
        TitleLayout titleLayout = findViewById(R.id.titleLayout);
        sleepSwitch = findViewById(R.id.switch_btn_sleep);
        faceSwitch = findViewById(R.id.switch_btn_face);
        babyEventText = findViewById(R.id.tv_baby_event);
        sensitivityLayout = findViewById(R.id.rl_sensitivity);
        sensitivityText = findViewById(R.id.tv_sensitivity);
        sleepFaceText = findViewById(R.id.tv_sleep_face);
        sleepFaceLayout = findViewById(R.id.rl_sleep_face);
        breathLayout = findViewById(R.id.rl_breath);
        breathText = findViewById(R.id.tv_breath);
        breathTitleText = findViewById(R.id.tv_breath_title);

        faceSwitch.setOnClickListener(this);
        sleepSwitch.setOnClickListener(this);
        sensitivityLayout.setOnClickListener(this);
        breathLayout.setOnClickListener(this);
        titleLayout.setOnClickListener(this);

        // Finishes every activity held by the application's stack, which includes this one through
        // pushActivity below.
        findViewById(R.id.backToMain).setOnClickListener(BabyPro2SleepCheckActivity::onBackToMainClick);

        LinearLayout content = findViewById(R.id.guidanceLayout);

        GuidanceSpanHelper.INSTANCE.bind(this, content, false);


        BabyPro2Application.pushActivity(BabyPro2SleepCheckActivity.this);
    }

    private static void onBackToMainClick(View v) {
        BabyPro2Application.finishAllActivities();
    }

    private boolean handleMessage(Message msg) {
        // 99 is the only message posted, and only by ioCtrlListener after a JSON reply has been
        // merged.
        if (msg.what == 99) {

            hideLoading();

            refreshSwitchStates();
        }
        // Returns true for every message, so other what values are consumed without doing
        // anything.
        return true;
    }


    // ==================== UI 更新方法 ====================

    /**
     * 刷新开关状态
     */
    private void refreshSwitchStates() {
        // Reads the shared state built from device replies. If it is still null, the controls keep
        // whatever state they have.
        Baby2BasisInfoBean object = BabyPro2Application.getBasisInfo();
        if (object == null) {
            return;
        }
        String SLEEP_TRACKING = object.getSLEEP_TRACKING();
        String SLEEP_TRACK_SENSE = object.getSLEEP_TRACK_SENSE();
        String BLOCK = object.getBLOCK();
        String MOVING_NOTIFY = object.getMOVING_NOTIFY();
        String BE = object.getBE();


        // "1" enables the dependent rows and uses black text, and "0" disables them and grays them
        // out. Any other value, null included, leaves enable states as they are, but the lines
        // after the chain still run.
        if ("1".equals(SLEEP_TRACKING)) {
            sleepSwitch.setChecked(true);
            sensitivityLayout.setEnabled(true);
            breathLayout.setEnabled(true);
            faceSwitch.setEnabled(true);
            faceSwitch.setButtonDrawable(getResources().getDrawableForDensity(R.drawable.set_switch, 0, null));
            babyEventText.setTextColor(activity
                    .getResources().getColor(R.color.basis_black, null));
            sleepFaceLayout.setEnabled(true);
            sleepFaceText.setTextColor(activity
                    .getResources().getColor(R.color.basis_black, null));
            breathTitleText.setTextColor(activity
                    .getResources().getColor(R.color.basis_black, null));
        } else if ("0".equals(SLEEP_TRACKING)) {
            sleepSwitch.setChecked(false);
            faceSwitch.setChecked(false);
            faceSwitch.setEnabled(false);
            faceSwitch.setButtonDrawable(getResources().getDrawableForDensity(R.drawable.set_switch_disable, 0, null));
            babyEventText.setTextColor(activity
                    .getResources().getColor(R.color.basis_gray, null));
            sensitivityLayout.setEnabled(false);
            sleepFaceLayout.setEnabled(false);
            sleepFaceText.setTextColor(activity
                    .getResources().getColor(R.color.basis_gray, null));
            breathLayout.setEnabled(false);
            breathTitleText.setTextColor(activity
                    .getResources().getColor(R.color.basis_gray, null));
        }
        // The face switch follows BLOCK whatever the tracking state, so this overrides the
        // unchecking done in the "0" branch.
        faceSwitch.setChecked("1".equals(BLOCK));
        // MOVING_NOTIFY "0" shows "off" regardless of SLEEP_TRACK_SENSE. Otherwise "3" shows high,
        // "1" shows low, and anything else, including "2", empty or null, shows medium. For
        // example, MOVING_NOTIFY "1" with sense "1" displays low.
        if (TextUtils.equals("0", MOVING_NOTIFY)) {
            sensitivityText.setText(getResources().getString(R.string.baby_setting_sens_close));
        } else if (!TextUtils.isEmpty(SLEEP_TRACK_SENSE)) {
            switch (SLEEP_TRACK_SENSE) {
                case "3":
                    sensitivityText.setText(activity.getResources().getString(R.string.doorbell_setting_high_sensitivity));
                    break;
                case "1":
                    sensitivityText.setText(activity.getResources().getString(R.string.doorbell_setting_low_sensitivity));
                    break;
                default:
                    sensitivityText.setText(activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity));
            }
        } else {
            sensitivityText.setText(activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity));
        }
        // The label text itself carries the breath state: the rl_breath click compares it with
        // baby_have_setting to build isBreathOpen.
        String breathStatus = "1".equals(BE) ?
                getResources().getString(R.string.baby_have_setting) : getResources().getString(R.string.baby_not_setting);
        if (breathText != null) {
            breathText.setText(breathStatus);
        }


    }


    /**
     * 显示报警灵敏度设置对话框
     */
    private void showAlarmSensitivityDialog(int position) {
        // Asks the user to confirm turning movement alerts on before changing the sensitivity.
        // Cancel sends nothing and leaves the label unchanged.
        CommonDialog.getOrCreate(this)
                .setContent(getResources().getString(R.string.babypro2_more_event_remind_tips))
                .setCancelText(getResources().getString(R.string.Cancel))
                .setConfirmText(getResources().getString(R.string.baby_ai_open_sure))
                .setPersistent(true)
                .setListener(new DialogActionListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        // Alerts are enabled before the sense level is sent. Positions map in
                        // reverse: 0 sends 3, 1 sends 2, 2 sends 1. Any other position only
                        // enables alerts.
                        sendIoCtrlCommand("BABY_MOVING_NOTIFY,1");
                        if (position == 0) {
                            sensitivityText.setText(getResources().getString(R.string.doorbell_setting_high_sensitivity01));
                            sendIoCtrlCommand("SET_SLEEP_TRACK_SENSE,3");
                        } else if (position == 1) {
                            sensitivityText.setText(getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
                            sendIoCtrlCommand("SET_SLEEP_TRACK_SENSE,2");
                        } else if (position == 2) {
                            sensitivityText.setText(getResources().getString(R.string.doorbell_setting_low_sensitivity01));
                            sendIoCtrlCommand("SET_SLEEP_TRACK_SENSE,1");
                        }
                    }
                }).show();
    }

    /**
     * 应用报警灵敏度设置
     *
     * @param position 选中的灵敏度位置：0=高，1=中，2=低
     */
    private void applySensitivity(final int position) {
        // If alerts are already "1", the level is sent directly. When alerts are off, or no basis
        // info has arrived yet, the confirmation dialog is shown first.
        if (BabyPro2Application.getBasisInfo() != null) {
            if (TextUtils.equals("1", BabyPro2Application.getBasisInfo().getMOVING_NOTIFY())) {
                if (position == 0) {
                    sensitivityText.setText(getResources().getString(R.string.doorbell_setting_high_sensitivity01));
                    sendIoCtrlCommand("SET_SLEEP_TRACK_SENSE,3");
                } else if (position == 1) {
                    sensitivityText.setText(getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
                    sendIoCtrlCommand("SET_SLEEP_TRACK_SENSE,2");
                } else if (position == 2) {
                    sensitivityText.setText(getResources().getString(R.string.doorbell_setting_low_sensitivity01));
                    sendIoCtrlCommand("SET_SLEEP_TRACK_SENSE,1");
                }
            } else {
                showAlarmSensitivityDialog(position);
            }
        } else {
            showAlarmSensitivityDialog(position);
        }

    }

    /**
     * 发送IOCTRL命令
     */
    private void sendIoCtrlCommand(String command) {
        // Encrypts the text through encryptIfEnabled, keyed with the camera's IP address, turns it
        // into bytes, and sends it on channel 0 with type 800. It does not check connectivity, so
        // callers test isDeviceOnline first.
        deviceController.sendIOCtrlToChannel(0, 800,
                EncryptUtils.INSTANCE.encryptIfEnabled(command, camera.getIpAddress(), true).getBytes());
    }

    /**
     * Callback from the sensitivity dialog. Position 3 (off) disables alerts and sets the sense
     * level to 2. That path does not touch the label, which changes only when a later reply is
     * redrawn by refreshSwitchStates. Offline, a toast is shown and nothing is sent. The dialog is
     * dismissed in every case.
     */
    public final void onSensitivityChosen(Dialog dialog, int position) {
        if (isDeviceOnline()) {
            if (position == 3) {
                sendIoCtrlCommand("BABY_MOVING_NOTIFY,0");
                sendIoCtrlCommand("SET_SLEEP_TRACK_SENSE,2");
            } else {
                applySensitivity(position);
            }
        } else {
            ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
        }
        dialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the breath screen opened from rl_breath. The state is queried again on
        // return so its changes show up here.
        if (requestCode == 1 && deviceController != null) {
            sendIoCtrlCommand("GetAIMode");
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // Tapping the title bar closes this screen.
        if (id == R.id.titleLayout) {
            finish();
        } else if (id == R.id.switch_btn_sleep) {
            // By the time onClick runs, the switch has already toggled itself, so isChecked is the
            // state the user asked for.
            if (isDeviceOnline()) {
                if (!sleepSwitch.isChecked()) {
                    sendIoCtrlCommand("SLEEP_TRACKING,0");
                    sensitivityLayout.setEnabled(false);
                    sleepFaceLayout.setEnabled(false);
                    breathLayout.setEnabled(false);
                    faceSwitch.setEnabled(false);
                    faceSwitch.setButtonDrawable(
                            getResources().getDrawableForDensity(R.drawable.set_switch_disable, 0, null));
                    babyEventText.setTextColor(activity.getResources().getColor(R.color.basis_gray, null));
                    sleepFaceText.setTextColor(activity.getResources().getColor(R.color.basis_gray, null));
                    breathTitleText.setTextColor(activity.getResources().getColor(R.color.basis_gray, null));
                } else {
                    sendIoCtrlCommand("SLEEP_TRACKING,1");
                    sensitivityLayout.setEnabled(true);
                    breathLayout.setEnabled(true);
                    faceSwitch.setEnabled(true);
                    faceSwitch.setButtonDrawable(
                            getResources().getDrawableForDensity(R.drawable.set_switch, 0, null));
                    babyEventText.setTextColor(activity.getResources().getColor(R.color.basis_black, null));
                    sleepFaceLayout.setEnabled(true);
                    sleepFaceText.setTextColor(activity.getResources().getColor(R.color.basis_black, null));
                    breathTitleText.setTextColor(activity.getResources().getColor(R.color.basis_black, null));
                }
            } else {
                // Offline, the toggle is reverted and a toast is shown. If the click turned it on,
                // it goes back off and the rows are grayed; if off, it goes back on. Unlike the
                // online branch, this path also recolors sensitivityText.
                if (sleepSwitch.isChecked()) {
                    sleepSwitch.setChecked(false);
                    sensitivityLayout.setEnabled(false);
                    breathLayout.setEnabled(false);
                    faceSwitch.setEnabled(false);
                    faceSwitch.setButtonDrawable(
                            getResources().getDrawableForDensity(R.drawable.set_switch_disable, 0, null));
                    babyEventText.setTextColor(activity.getResources().getColor(R.color.basis_gray, null));
                    sensitivityText.setTextColor(activity.getResources().getColor(R.color.basis_gray, null));
                    sleepFaceLayout.setEnabled(false);
                    sleepFaceText.setTextColor(activity.getResources().getColor(R.color.basis_gray, null));
                    breathTitleText.setTextColor(activity.getResources().getColor(R.color.basis_gray, null));
                } else {
                    if (!sleepSwitch.isChecked()) {
                        sleepSwitch.setChecked(true);
                        sensitivityLayout.setEnabled(true);
                        breathLayout.setEnabled(true);
                        faceSwitch.setEnabled(true);
                        faceSwitch.setButtonDrawable(
                                getResources().getDrawableForDensity(R.drawable.set_switch, 0, null));
                        babyEventText.setTextColor(activity.getResources().getColor(R.color.basis_black, null));
                        sensitivityText.setTextColor(activity.getResources().getColor(R.color.basis_black, null));
                        sleepFaceLayout.setEnabled(true);
                        sleepFaceText.setTextColor(activity.getResources().getColor(R.color.basis_black, null));
                        breathTitleText.setTextColor(activity.getResources().getColor(R.color.basis_black, null));
                    }
                }
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (v.getId() == R.id.switch_btn_face) {
            if (isDeviceOnline()) {
                // As with the sleep switch, the checked state is already the new value: unchecked
                // sends 0, checked sends 1.
                if (!faceSwitch.isChecked()) {
                    sendIoCtrlCommand("BLOCK_DETECT,0");
                } else {
                    sendIoCtrlCommand("BLOCK_DETECT,1");
                }
            } else {
                // Offline, the self-toggle is undone so the switch keeps showing the last known
                // device state.
                faceSwitch.setChecked(!faceSwitch.isChecked());
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (v.getId() == R.id.rl_sensitivity) {
            // The dialog preselects an option by matching the current label text. The chosen index
            // is passed to onSensitivityChosen.
            DialogFactory.getInstance()
                    .createSensitivityDialog(this,
                            getResources().getString(R.string.baby_msg_baby_event_reminder),
                            sensitivityList,
                            sensitivityText.getText().toString(),
                            getResources().getString(R.string.Cancel),
                            getResources().getString(R.string.remind_light_save),
                            this::onSensitivityChosen)
                    .show();
        } else if (v.getId() == R.id.rl_breath) {
            if (deviceController != null) {
                // Replies stop being merged while the breath screen is in front; onResume
                // registers the listener again on return.
                deviceController.removeStatusListener(ioCtrlListener);
            }
            String breathStatus = breathText.getText().toString();
            boolean isBreathOpen = breathStatus.equals(getResources().getString(R.string.baby_have_setting));
            Bundle bundle = new Bundle();
            bundle.putBoolean("isBreathOpen", isBreathOpen);
            ActivityNavigator.startActivityForResult(this, BabyPro2BreathActivity.class, bundle, 1);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dark status-bar icons so they stay visible on the white status bar set next.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        getWindow().setNavigationBarColor(getResources().getColor(R.color.color_F7, null));

        // The layout must be set before initViews, since every findViewById depends on it.
        setContentView(R.layout.babypro2_activity_sleep_check);
        initViews();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sensitivityList.clear();
    }

    public final CameraDataCallback ioCtrlListener = new CameraDataCallback() {
        @Override
        public void receiveIOCtrlData(StreamClient client, int avChannel, int type, byte[] data) {
            // Decodes the payload as UTF-8, trims it and strips U+FFFD replacement characters left
            // by undecodable bytes, so the JSON check sees clean text.
            String jsonStr = new String(data, StandardCharsets.UTF_8).trim().replace("\uFFFD", "");

            new StringBuilder().append("receiveIOCtrlData BabyPro2SleepCheckActivity=").append(data.length)
                    .append(" params=").append(jsonStr);

            // Payloads that are not JSON are ignored: nothing is merged and the loading view stays
            // up.
            if (JsonUtil.isJsonString(jsonStr)) {
                // Parses the reply into a bean and passes it to the application's shared basis
                // info, which refreshSwitchStates reads back on the UI thread after message 99.
                BabyPro2Application.mergeBasisInfo(new Gson().fromJson(jsonStr, Baby2BasisInfoBean.class));
                handler.sendEmptyMessage(99);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addStatusListener in onResume, so replies are only processed while this
        // screen is in the foreground.
        if (deviceController != null) {
            deviceController.removeStatusListener(ioCtrlListener);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        BabyPro2Application.setCurrentActivity(this);
        if (deviceController != null) {
            // The loading view is hidden only by message 99, so it stays until a JSON reply
            // arrives.
            showLoading();
            deviceController.addStatusListener(ioCtrlListener);
            // The query is sent after the listener is added, so the reply has a receiver.
            sendIoCtrlCommand("GetAIMode");
        }

    }


}
