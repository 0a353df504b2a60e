/*
 * Shows and edits a baby monitor's notification settings: sleep, protected-area and cry alerts, a
 * push switch whose state is kept on the server, and a daily notification time window. Initial
 * switch states and the time window come from intent extras, while the camera object and the push
 * state arrive through a sticky EventBus event. Switch taps and the time dialog build
 * comma-separated text commands that are encrypted and sent to the camera over its IO-control
 * channel. The push switch instead posts to a server endpoint and is flipped back on any failure.
 * Every switch change needs a connected camera; the time window is sent whenever a camera is set.
 */
package com.bridarex.babypro.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.config.ServerConfig;
import app.dialog.TimeRangeDialog;
import app.reminder.KeyValueNode;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.UpdateBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.BaseCallback;
import com.bridarex.baselib.util.DateTimeHelper;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.view.TitleLayout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Opened through this router path; the stored settings are read as string extras and the camera
 * from a sticky event.
 */
@Route(path = "/baby_pro/BabyProMessageNotifyActivity")
public class BabyProMessageNotifyActivity extends BaseActivity {

    public TitleLayout titleLayout;

    public Switch sleepSwitch;
    public Switch fenceSwitch;
    public Switch crySwitch;
    public Switch shareSwitch;

    /**
     * Raw extra values: "0" shows the alert as on, "1" as off, and any other value, including
     * null, is also shown as on.
     */
    public String disableSleepNotify;
    public String disableFenceNotify;
    public String disableAppeaseNotify;
    /**
     * Window text in "start-end" form, split at the first dash when read back.
     */
    public String notifyTime;

    public LinearLayout timeLayout;
    public TextView timeText;
    /**
     * Current window ends; equal values are displayed as all day.
     */
    public String startTime, endTime;
    /**
     * Positions used to preselect the start and end entries when the time dialog opens.
     */
    public int startTimeIndex, endTimeIndex;

    /**
     * Holds the push switch state, "1" or "0", read from the camera's device model and replaced
     * after a successful upload.
     */
    public String deviceUid;
    /**
     * Null until the sticky event arrives; switch taps then report the device as offline, and time
     * commands are silently dropped.
     */
    public MyCamera camera;

    @Override
    public void onDestroy() {
        // The guard keeps unregister from being called on a subscriber that was never registered.
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro_activity_message_notify);
        // Registering before restoreSettings matters: a sticky KeyValueNode already posted is
        // delivered during register, so deviceUid can be set before the share switch is restored
        // from it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initViews();
        restoreSettings();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueNode node) {
        // Events with other keys are ignored, and an empty device model keeps the previous
        // deviceUid.
        if (node.getKey().equals("camera")) {
            if (node.getValue() != null) {
                camera = (MyCamera) node.getValue();
                if (!TextUtils.isEmpty(camera.getDeviceModel())) {
                    deviceUid = camera.getDeviceModel();
                }
            }

        }
    }

    private void restoreSettings(){
        Bundle bundle = getIntent().getExtras();
        // Without extras the switches keep their layout defaults, the time text is not set and
        // startTime and endTime stay null.
        if(bundle == null){
            return;
        }
        disableSleepNotify = bundle.getString("DISABLE_SLEEP_NOTIFY");
        disableFenceNotify = bundle.getString("DISABLE_FENCE_NOTIFY");
        disableAppeaseNotify = bundle.getString("DISABLE_APPEASE_NOTIFY");
        notifyTime = bundle.getString("NOTIFY_TIME");
        //恢复睡眠通知设置
        if("0".equals(disableSleepNotify)){
            sleepSwitch.setChecked(true);
        }else if("1".equals(disableSleepNotify)){
            sleepSwitch.setChecked(false);
        }else {
            sleepSwitch.setChecked(true);
        }
        //恢复防护区通知设置
        if("0".equals(disableFenceNotify)){
            fenceSwitch.setChecked(true);
        }else if("1".equals(disableFenceNotify)){
            fenceSwitch.setChecked(false);
        }else {
            fenceSwitch.setChecked(true);
        }
        //恢复哭声提示
        if("0".equals(disableAppeaseNotify)){
            crySwitch.setChecked(true);
        }else if("1".equals(disableAppeaseNotify)){
            crySwitch.setChecked(false);
        }else {
            crySwitch.setChecked(true);
        }
        // The share switch changes only on an exact "1" or "0"; any other value leaves its layout
        // default.
        if (!TextUtils.isEmpty(deviceUid)) {
            if ("1".equals(deviceUid)) {
                shareSwitch.setChecked(true);
            } else if ("0".equals(deviceUid)) {
                shareSwitch.setChecked(false);
            }
        }
        //恢复通知时间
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
                timeText.setText(currentActivity.getResources().getString(R.string.timer_all_day));
            } else {
                timeText.setText(notifyTime);
            }
        }else {
            timeText.setText(currentActivity.getResources().getString(R.string.timer_all_day));
            startTime = "00:00";
            endTime = "00:00";
        }
    }

    // 上传失败时把开关恢复到操作之前的状态
    private void setShareChecked(String pushSwitch){
        // pushSwitch is the value that was attempted, so "1" means the switch was turned on and
        // must go back off.
        if ("1".equals(pushSwitch)) {
            shareSwitch.setChecked(false);
        } else {
            shareSwitch.setChecked(true);
        }
    }


    private void initViews(){
        titleLayout = findViewById(R.id.titleLayout);
        crySwitch = findViewById(R.id.switch_btn_cry);
        fenceSwitch = findViewById(R.id.switch_btn_fence);
        sleepSwitch = findViewById(R.id.switch_btn_sleep);
        shareSwitch = findViewById(R.id.switch_btn_share);
        timeLayout = findViewById(R.id.ll_time);
        timeText = findViewById(R.id.tv_time_show);
        // The activity itself is the listener, so every tap below is routed to onClick by view id.
        crySwitch.setOnClickListener(this);
        fenceSwitch.setOnClickListener(this);
        sleepSwitch.setOnClickListener(this);
        shareSwitch.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        titleLayout.setOnClickListener(this);
    }

    private void uploadPushSwitch(final String pushSwitch) {
        HashMap<String, String> query = new HashMap<>();
        // camera is dereferenced without a check; onClick only calls this after confirming a
        // connected camera.
        query.put("deviceId", camera.getDeviceNickname());
        query.put("pushSwitch", pushSwitch);
        String url = ServerConfig.getServerPath("bind/bind/settingDevice", 0);
        Map<String, String> params = UrlParamUtil.toDataMap(UrlParamUtil.toQueryString(query));
        OkHttp3Utils.getInstance().postAsync(url, params, new BaseCallback<UpdateBean>() {
            @Override
            public void onSuccess(UpdateBean updateBean) {
                if (updateBean == null) {
                    setShareChecked(pushSwitch);
                    ToastUtil.showCenter(currentActivity, getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                // 500713 sends the user to login after restoring the switch; only 1 counts as
                // success, and any other code restores it with a failure toast.
                if (500713 == updateBean.getIs_success()) {
                    setShareChecked(pushSwitch);
                    Router.jumpToLogin(currentActivity, true, true);
                } else if (updateBean.getIs_success() == 1) {
                    // 成功操作
                    deviceUid = pushSwitch;
                    // Storing the new state on the camera keeps it where getCameraEventBus reads
                    // it when the event is delivered again.
                    if (camera != null) {
                        camera.setDeviceModel(deviceUid);
                    }
                } else {
                    setShareChecked(pushSwitch);
                    ToastUtil.showCenter(currentActivity, getResources().getString(R.string.service_Fail));
                }
            }

            @Override
            public void onError(Call call, IOException e) {
                // A transport failure is treated like a rejected request: the switch returns to
                // its previous state.
                setShareChecked(pushSwitch);
                ToastUtil.showCenter(currentActivity, getResources().getString(R.string.service_Fail));
            }
        });
    }


    private void sendIoCtrlCommand(String notifyTime) {
        if (camera != null) {
            // 加密后通过通道 0 以 IO 控制类型 800 发送给设备
            String tmp = EncryptUtils.INSTANCE.encryptIfEnabled(notifyTime, camera.getIpAddress(), true);
            // encryptIfEnabled receives the command, the camera's getIpAddress value and true; the
            // bytes use the platform default charset, and no reply is checked, so the switch is
            // not reverted if the device ignores the command.
            camera.TK_sendIOCtrlToChannel(0, 800, tmp.getBytes());
        }
    }

    private void showTimePicker(){
        // Start and end positions come from two different DateTimeHelper lookups on the stored
        // times.
        startTimeIndex = DateTimeHelper.indexOfTimeSlot(startTime);
        endTimeIndex = DateTimeHelper.indexOfHourMinute(endTime);
        TimeRangeDialog.create(currentActivity)
                .setTitles(StringUtils.getString(R.string.baby_work_time_start_time),
                        StringUtils.getString(R.string.baby_work_time_end_time),
                        ColorUtils.getColor(R.color.dialog_title_color))
                .setCancelButton(StringUtils.getString(R.string.common_dialog_cancel),
                        ColorUtils.getColor(R.color.dialog_cancel_color))
                .setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm),
                        ColorUtils.getColor(R.color.dialog_confirm_color))
                .setTimeData(DateTimeHelper.getTimeSlotsCopy(), DateTimeHelper.getTimeSlots(), startTimeIndex, endTimeIndex)
                .setListener(new TimeRangeDialog.OnTimeRangeSetListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, String fromTime, String toTime, int fromTimeIndex, int toTimeIndex) {
                        // The chosen values replace the stored ones before display, so reopening
                        // the dialog preselects them.
                        startTimeIndex = fromTimeIndex;
                        endTimeIndex = toTimeIndex;
                        startTime = fromTime;
                        endTime = toTime;
                        dialog.dismiss();
                        String showTime = String.format("%s-%s", startTime, endTime);
                        // Example: 08:00 to 08:00 or 00:00 to 24:00 shows all day, while 21:00 to
                        // 07:00 shows "21:00-07:00".
                        if (startTime.equals(endTime) || (startTime.equals("00:00") && endTime.equals("24:00"))) {
                            timeText.setText(currentActivity.getResources().getString(R.string.timer_all_day));
                        } else {
                            timeText.setText(showTime);
                        }
                        // The times are sent as chosen, so an end of 24:00 is not rewritten here;
                        // unlike the switches, no connection check runs first.
                        String noticeTime = "SET_NOTIFY_TIME," + startTime + "," + endTime;
                        sendIoCtrlCommand(noticeTime);
                    }
                }).show(currentActivity);
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first, then the id picks the setting.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.titleLayout) {
            finish();
        } else if (id == R.id.switch_btn_cry) {
            // A Switch has already toggled when its click arrives, so isChecked is the new state:
            // unchecking the cry alert sends "DISABLE_APPEASE_NOTIFY,1", checking it sends ",0".
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                if (!crySwitch.isChecked()) {
                    String appeaseNotify = "DISABLE_APPEASE_NOTIFY,1";
                    sendIoCtrlCommand(appeaseNotify);
                } else {
                    String appeaseNotify = "DISABLE_APPEASE_NOTIFY,0";
                    sendIoCtrlCommand(appeaseNotify);
                }
            } else {
                // Offline or no camera: the toggle is undone so the switch shows the unchanged
                // device setting, then a not-online tip appears.
                if (crySwitch.isChecked()) {
                    crySwitch.setChecked(false);
                } else {
                    if (!crySwitch.isChecked()) {
                        crySwitch.setChecked(true);
                    }
                }
                ToastUtil.showBottom2(currentActivity, currentActivity.getResources().getString(R.string.device_not_online_tips));
            }
        }else if (id == R.id.switch_btn_fence) {
            // Same pattern for the protected-area alert: unchecked sends "DISABLE_FENCE_NOTIFY,1".
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                if (!fenceSwitch.isChecked()) {
                    String fenceNotify = "DISABLE_FENCE_NOTIFY,1";
                    sendIoCtrlCommand(fenceNotify);
                } else {
                    String fenceNotify = "DISABLE_FENCE_NOTIFY,0";
                    sendIoCtrlCommand(fenceNotify);
                }
            } else {
                if (fenceSwitch.isChecked()) {
                    fenceSwitch.setChecked(false);
                } else {
                    if (!fenceSwitch.isChecked()) {
                        fenceSwitch.setChecked(true);
                    }
                }
                ToastUtil.showBottom2(currentActivity, currentActivity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_btn_sleep) {
            // Same pattern for the sleep alert: unchecked sends "DISABLE_SLEEP_NOTIFY,1".
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                if (!sleepSwitch.isChecked()) {
                    String sleepNotify = "DISABLE_SLEEP_NOTIFY,1";
                    sendIoCtrlCommand(sleepNotify);
                } else {
                    String sleepNotify = "DISABLE_SLEEP_NOTIFY,0";
                    sendIoCtrlCommand(sleepNotify);
                }
            } else {
                if (sleepSwitch.isChecked()) {
                    sleepSwitch.setChecked(false);
                } else {
                    if (!sleepSwitch.isChecked()) {
                        sleepSwitch.setChecked(true);
                    }
                }
                ToastUtil.showBottom2(currentActivity, currentActivity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_btn_share) {
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                // The push switch uses the opposite sense: checked uploads "1" to the server
                // instead of sending a device command.
                if (shareSwitch.isChecked()) {
                    uploadPushSwitch("1");
                } else {
                    uploadPushSwitch("0");
                }
            } else {
                // Undoing the toggle here keeps the shown state equal to deviceUid, since no
                // upload ran.
                if (shareSwitch.isChecked()) {
                    shareSwitch.setChecked(false);
                } else {
                    if (!shareSwitch.isChecked()) {
                        shareSwitch.setChecked(true);
                    }
                }
                ToastUtil.showBottom2(currentActivity, currentActivity.getResources().getString(R.string.device_not_online_tips));
            }
        }else if(id == R.id.ll_time){
            // Opens the dialog even when the camera is offline; the confirmed window is only sent
            // if a camera is set.
            showTimePicker();
        }
    }
}
