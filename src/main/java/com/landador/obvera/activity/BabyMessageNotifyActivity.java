/*
 * Shows and edits a device's notification settings: three on/off alerts, a push-sharing switch and
 * a daily notify time window. onCreate binds the views and registers for a sticky EventBus event
 * that supplies the MyCamera and its device model. It then fills the switches from the intent
 * extras and from that model. Alert switches and the time window are sent to the device as
 * encrypted IO control strings, while the share switch goes to the server through
 * updatePushSwitch. Any of the four switches tapped while the camera is missing or not connected
 * on channel 0 is flipped back and a toast is shown.
 */
package com.landador.obvera.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.JsonCallback;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.landador.obvera.R;
import com.landador.obvera.bean.UpdateBean;

import app.config.ServerConfig;
import app.dialog.TimeRangeDialog;
import app.reminder.KeyValueRecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Registered with ARouter under this path so other modules can open the screen by path instead of
 * by class.
 */
@Route(path = "/baby/BabyMessageNotifyActivity")
public class BabyMessageNotifyActivity extends BaseActivity {
    public TitleLayout titleLayout;
    /**
     * Raw extras values, where "0" means the alert is enabled and "1" disabled; notifyTime is a
     * "start-end" string such as "22:00-07:00".
     */
    public String sleepNotify,fenceNotify,appeaseNotify,notifyTime;
    public Switch crySwitch, fenceSwitch, sleepSwitch, shareSwitch;
    public LinearLayout timeLayout;
    public TextView timeShow;
    public String startTime;
    public String endTime;
    public MyCamera camera;
    /**
     * Holds the push setting "1" or "0", read from the camera's device model and overwritten only
     * after the server accepts a change.
     */
    public String cameraId;
    /**
     * Positions in DateTimeHelper's slot lists, used to preselect the picker and replaced on
     * confirm.
     */
    public int startTimeIndex;
    public int endTimeIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dark status bar icons, to stay readable on the white status bar set next.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));

        setContentView(R.layout.baby_activity_message_notify);
        // EventBus throws if the same subscriber registers twice, hence the check. Registering
        // before loadIntentSettings matters: a sticky camera event already posted is delivered
        // during register on the main thread, setting cameraId before the share switch is filled.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initViews();
        loadIntentSettings();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueRecord keyValueRecord) {
        // Only the "camera" key is handled and other records are ignored. An empty device model
        // leaves cameraId unchanged, so the share switch keeps its layout default.
        if (keyValueRecord.getKey().equals("camera")) {
            if (keyValueRecord.getValue() != null) {
                camera = (MyCamera) keyValueRecord.getValue();
                if (!TextUtils.isEmpty(camera.getDeviceModel())) {
                    cameraId = camera.getDeviceModel();
                }
            }
        }
    }

    private void loadIntentSettings() {
        Bundle extras = getIntent().getExtras();
        // Without extras the switches keep their layout state and the time fields are not set.
        if (extras == null) {
            return;
        }

        sleepNotify = extras.getString("DISABLE_SLEEP_NOTIFY");
        fenceNotify = extras.getString("DISABLE_FENCE_NOTIFY");
        appeaseNotify = extras.getString("DISABLE_APPEASE_NOTIFY");
        notifyTime = extras.getString("NOTIFY_TIME");

        // Each alert switch is checked for "0", unchecked for "1", and checked for null or any
        // other value, so a missing extra shows the alert as enabled.
        if ("0".equals(sleepNotify)) {
            sleepSwitch.setChecked(true);
        } else if ("1".equals(sleepNotify)) {
            sleepSwitch.setChecked(false);
        } else {
            sleepSwitch.setChecked(true);
        }
        if ("0".equals(fenceNotify)) {
            fenceSwitch.setChecked(true);
        } else if ("1".equals(fenceNotify)) {
            fenceSwitch.setChecked(false);
        } else {
            fenceSwitch.setChecked(true);
        }
        if ("0".equals(appeaseNotify)) {
            crySwitch.setChecked(true);
        } else if ("1".equals(appeaseNotify)) {
            crySwitch.setChecked(false);
        } else {
            crySwitch.setChecked(true);
        }
        // A cameraId other than "1" or "0" leaves the share switch as the layout set it.
        if (!TextUtils.isEmpty(cameraId)) {
            if ("1".equals(cameraId)) {
                shareSwitch.setChecked(true);
            } else if ("0".equals(cameraId)) {
                shareSwitch.setChecked(false);
            }
        }

        // Splits at the first dash, e.g. "22:00-07:00" gives "22:00" and "07:00". "24:00" is
        // folded to "00:00" so that "00:00-24:00" compares equal and shows as all day; other
        // ranges display notifyTime as received.
        if (!TextUtils.isEmpty(notifyTime) && notifyTime.contains("-")) {
            startTime = notifyTime.substring(0, notifyTime.indexOf("-"));
            endTime = notifyTime.substring(notifyTime.indexOf("-") + 1);
            if (startTime.equals("24:00")) {
                startTime = "00:00";
            }

            if (endTime.equals("24:00")) {
                endTime = "00:00";
            }
            if (startTime.equals(endTime)) {
                timeShow.setText(context.getResources().getString(R.string.timer_all_day));
            } else {
                timeShow.setText(notifyTime);
            }
        } else {
            // No usable range means all day, stored as 00:00 to 00:00.
            timeShow.setText(context.getResources().getString(R.string.timer_all_day));
            startTime = "00:00";
            endTime = "00:00";
        }
    }

    // Puts the share switch back to the state it had before the requested change
    private void updateShareSwitch(String cameraId) {
        // Called with the requested value: "1" means the user turned sharing on, so the switch is
        // unchecked again; any other value rechecks it.
        if ("1".equals(cameraId)) {
            shareSwitch.setChecked(false);
        } else {
            shareSwitch.setChecked(true);
        }
    }

    private void initViews() {
        titleLayout = findViewById(R.id.titleLayout);
        crySwitch = findViewById(R.id.switch_btn_cry);
        fenceSwitch = findViewById(R.id.switch_btn_fence);
        sleepSwitch = findViewById(R.id.switch_btn_sleep);
        shareSwitch = findViewById(R.id.switch_btn_share);
        timeLayout = findViewById(R.id.ll_time);
        timeShow = findViewById(R.id.tv_time_show);
        // The activity handles every click in onClick, dispatching on the view id.
        crySwitch.setOnClickListener(this);
        fenceSwitch.setOnClickListener(this);
        sleepSwitch.setOnClickListener(this);
        shareSwitch.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        titleLayout.setOnClickListener(this);
    }

    private void updatePushSwitch(final String pushSwitch) {
        // Parameters go through a query string and back into a map before posting. Callers check
        // that camera is not null, since its nickname is read directly here.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("deviceId", camera.getDeviceNickname());
        hashMap.put("pushSwitch", pushSwitch);
        String path = ServerConfig.getServerPath("bind/bind/settingDevice", 0);
        Map<String, String> DataMap = UrlParamUtil.toDataMap(UrlParamUtil.toQueryString(hashMap));
        OkHttp3Utils.getInstance().postAsync(path, DataMap, new JsonCallback<UpdateBean>() {
            @Override
            public void onError(Call call, IOException e) {
                updateShareSwitch(pushSwitch);
                ToastUtil.showCenter(context, getResources().getString(R.string.service_Fail));
            }

            @Override
            public void onSuccess(UpdateBean resultBean) {
                // Every outcome except is_success 1 undoes the switch, so the screen matches the
                // setting the server still holds.
                if (resultBean == null) {
                    updateShareSwitch(pushSwitch);
                    ToastUtil.showCenter(context, getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                // For 500713 the switch is put back and Router.jumpToLogin is called instead of
                // showing a toast.
                if (500713 == resultBean.getIs_success()) {
                    updateShareSwitch(pushSwitch);
                    Router.jumpToLogin(context, true, true);
                } else if (resultBean.getIs_success() == 1) {
                    // Success records the new value both here and in the camera's device model, so
                    // later reads of the model see the change.
                    cameraId = pushSwitch;
                    if (camera != null) {
                        camera.setDeviceModel(cameraId);
                    }
                } else {
                    updateShareSwitch(pushSwitch);
                    ToastUtil.showCenter(context, getResources().getString(R.string.service_Fail));
                }
            }
        });
    }

    // Sends the encrypted command string to the device on channel 0
    private void sendIoCtrlCommand(String cmd) {
        if (camera != null) {
            // Command type 800 on channel 0 carries the text, passed through EncryptUtils with the
            // camera's IP address before conversion to bytes. Nothing is sent and nothing is shown
            // when camera is null.
            camera.TK_sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(cmd, camera.getIpAddress(), true).getBytes());
        }
    }

    private void showTimePicker() {
        // The start and end indices come from two different DateTimeHelper lookups and preselect
        // the dialog's two wheels.
        startTimeIndex = DateTimeHelper.indexOfTimeSlot(startTime);
        endTimeIndex = DateTimeHelper.indexOfHourMinute(endTime);
        TimeRangeDialog.create(context)
                .setTitles(StringUtils.getString(R.string.baby_work_time_start_time), StringUtils.getString(R.string.baby_work_time_end_time), ColorUtils.getColor(R.color.dialog_title_color))
                .setCancelButton(StringUtils.getString(R.string.common_dialog_cancel), ColorUtils.getColor(R.color.dialog_cancel_color))
                .setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm), ColorUtils.getColor(R.color.dialog_confirm_color))
                .setTimeData(DateTimeHelper.getTimeSlotsCopy(), DateTimeHelper.getTimeSlots(), startTimeIndex, endTimeIndex)
                .setListener(new TimeRangeDialog.OnTimeRangeSetListener() {

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, String startTimeText, String endTimeText, int startIndex, int endIndex) {
                        // The chosen values are stored before being shown or sent, so reopening
                        // the picker starts from them.
                        startTimeIndex = startIndex;
                        endTimeIndex = endIndex;
                        startTime = startTimeText;
                        endTime = endTimeText;
                        dialog.dismiss();
                        String time = String.format("%s-%s", startTime, endTime);
                        // A range is shown as text unless start equals end or it spans 00:00 to
                        // 24:00; e.g. 08:00-20:00 shows as is, while 00:00-24:00 and 07:00-07:00
                        // show as all day.
                        if (!startTime.equals(endTime) && (!startTime.equals("00:00") || !endTime.equals("24:00"))) {
                            timeShow.setText(time);
                        } else {
                            timeShow.setText(context.getResources().getString(R.string.timer_all_day));
                        }
                        // The device receives the times as picked, e.g.
                        // "SET_NOTIFY_TIME,08:00,20:00", without the connection check the switches
                        // use.
                        String cmd = "SET_NOTIFY_TIME," + startTime + "," + endTime;
                        sendIoCtrlCommand(cmd);
                    }
                })
                .show(context);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.titleLayout) {
            finish();
        } else if (id == R.id.switch_btn_cry) {
            // Android toggles a Switch before its click listener runs, so isChecked is already the
            // new state: unchecked sends DISABLE_APPEASE_NOTIFY,1 and checked sends
            // DISABLE_APPEASE_NOTIFY,0.
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                if (!crySwitch.isChecked()) {
                    sendIoCtrlCommand("DISABLE_APPEASE_NOTIFY,1");
                } else {
                    sendIoCtrlCommand("DISABLE_APPEASE_NOTIFY,0");
                }
            } else {
                // When the session or channel 0 is down, the toggle is reversed so the switch
                // still shows the unchanged setting.
                if (crySwitch.isChecked()) {
                    crySwitch.setChecked(false);
                } else {
                    if (!crySwitch.isChecked()) {
                        crySwitch.setChecked(true);
                    }
                }
                ToastUtil.showBottom2(context, context.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_btn_fence) {
            // Same pattern as the cry switch, sending DISABLE_FENCE_NOTIFY with 1 for off and 0
            // for on.
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                if (!fenceSwitch.isChecked()) {
                    sendIoCtrlCommand("DISABLE_FENCE_NOTIFY,1");
                } else {
                    sendIoCtrlCommand("DISABLE_FENCE_NOTIFY,0");
                }
            } else {
                if (fenceSwitch.isChecked()) {
                    fenceSwitch.setChecked(false);
                } else {
                    if (!fenceSwitch.isChecked()) {
                        fenceSwitch.setChecked(true);
                    }
                }
                ToastUtil.showBottom2(context, context.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_btn_sleep) {
            // Same pattern again for DISABLE_SLEEP_NOTIFY.
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                if (!sleepSwitch.isChecked()) {
                    sendIoCtrlCommand("DISABLE_SLEEP_NOTIFY,1");
                } else {
                    sendIoCtrlCommand("DISABLE_SLEEP_NOTIFY,0");
                }
            } else {
                if (sleepSwitch.isChecked()) {
                    sleepSwitch.setChecked(false);
                } else {
                    if (!sleepSwitch.isChecked()) {
                        sleepSwitch.setChecked(true);
                    }
                }
                ToastUtil.showBottom2(context, context.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_btn_share) {
            // Sharing is a server setting: checked requests "1" and unchecked "0", and
            // updatePushSwitch reverts the switch if the call fails. A live device connection is
            // still required before the request is made.
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                if (shareSwitch.isChecked()) {
                    updatePushSwitch("1");
                } else {
                    updatePushSwitch("0");
                }
            } else {
                if (shareSwitch.isChecked()) {
                    shareSwitch.setChecked(false);
                } else {
                    if (!shareSwitch.isChecked()) {
                        shareSwitch.setChecked(true);
                    }
                }
                ToastUtil.showBottom2(context, context.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.ll_time) {
            // The time window opens even when the device is offline; only a null camera stops the
            // command.
            showTimePicker();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering stops EventBus from keeping this destroyed activity or delivering later
        // camera events to it.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
