/*
 * Shows and edits a device's notification settings: one switch per event type, a push switch, and
 * a daily time range. On create, views are bound, then the shared camera and stream link are taken
 * from the application, a data listener is registered on the link and CHECK_ONLINE is sent. JSON
 * payloads from the link are merged into the application's stored basis info, and message 99 is
 * posted to a main-looper handler, which copies that info into the switches and the time text.
 * Event switches and the time picker send "NAME,value" commands over channel 0, while the push
 * switch goes through an HTTP request; switch clicks while offline are reverted. The listener and
 * pending messages are dropped on destroy.
 */
package com.bridarex.babypro2.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.DalleNex.IOTC.MyCamera;
import com.google.gson.Gson;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.babypro2.bean.UpdateBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.JsonUtil;
import com.blankj.utilcode.util.StringUtils;
import androidx.core.content.ContextCompat;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.view.TitleLayout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import app.config.ServerConfig;

import app.dialog.TimeRangeDialog;

import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;

public class BabyPro2MessageNotifyActivity extends BaseActivity {

    public SwitchCompat crySwitch;
    public SwitchCompat fenceSwitch;
    public SwitchCompat sleepSwitch;
    public SwitchCompat shareSwitch;
    public SwitchCompat faceBlockSwitch;
    public SwitchCompat tempSwitch;
    public SwitchCompat growingSwitch;
    /**
     * Taken from the application in initDevice; its IP address selects encryption in sendCommand
     * and its nickname is sent as deviceId.
     */
    public MyCamera camera;
    /**
     * Shared link from the application; it may be null, in which case sendCommand does nothing and
     * isDeviceOnline reports offline.
     */
    public StreamClient session;
    /**
     * Starts as the camera's device model when that is non-empty and becomes the requested push
     * value after a successful update; the share switch is checked only when it equals "1".
     */
    public String deviceUid;
    public TextView timeShowTv;
    /**
     * Indexes into DateTimeHelper's slot lists, recomputed from startTime and endTime each time
     * the picker opens and overwritten on confirm.
     */
    public int startHourIndex;
    public int endHourIndex;
    /**
     * Hour:minute strings; both are "00:00" when the device reports no usable range, which the UI
     * shows as all day.
     */
    public String endTime, startTime;

    /**
     * Receives raw payloads from the link but never touches views itself: it stores the merged
     * settings and leaves the UI update to the handler.
     */
    public final CameraDataCallback ioCtrlListener = new CameraDataCallback() {

        @Override
        public void receiveIOCtrlData(StreamClient streamClient, int i, int type, byte[] data) {
            // Decodes as UTF-8, trims, then strips U+FFFD, the replacement character left wherever
            // the bytes were not valid UTF-8.
            String params = new String(data, StandardCharsets.UTF_8).trim().replace(
                    "\ufffd", "");
            StringBuilder sb = new StringBuilder();
            sb.append("receiveIOCtrlData BabyPro2MessageNotifyActivity=").append(data.length)
                    .append(" params=").append(params);
            // Payloads that are not JSON are ignored, so nothing is merged and no UI refresh is
            // posted.
            if (JsonUtil.isJsonString(params)) {
                Baby2BasisInfoBean infoBean = new Gson().fromJson(params, Baby2BasisInfoBean.class);
                // The merge must come before the message, because the handler reads the stored
                // info through getBasisInfo rather than from the message.
                BabyPro2Application.mergeBasisInfo(infoBean);
                handler.sendEmptyMessage(99);
            }
        }
    };
    // Applies the device's notification settings to the switches and the time range text
    public final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            final int what = msg.what;
            switch (what) {
                // Returns without touching views when the application has no basis info yet.
                case 99:
                    Baby2BasisInfoBean baby2BasisInfoBean = BabyPro2Application.getBasisInfo();
                    if (baby2BasisInfoBean == null) return false;
                    final String sleepNotify = baby2BasisInfoBean.getSLEEP_NOTIFY();
                    final String fenceNotify = baby2BasisInfoBean.getFENCE_NOTIFY();
                    final String appeaseNotify = baby2BasisInfoBean.getAPPEASE_NOTIFY();
                    final String blockNotify = baby2BasisInfoBean.getBLOCK_NOTIFY();
                    final String notifyTime = baby2BasisInfoBean.getNOTIFY_TIME();

                    final String tempNotify = baby2BasisInfoBean.getTEMP_NOTIFY();
                    final String growNotify = baby2BasisInfoBean.getGROWTH_NOTIFY();
                    // A flag counts as on only for the exact string "1"; null, "0" or any other
                    // value leaves the switch unchecked.
                    sleepSwitch.setChecked(TextUtils.equals(sleepNotify, "1"));
                    fenceSwitch.setChecked(TextUtils.equals(fenceNotify, "1"));
                    crySwitch.setChecked(TextUtils.equals(appeaseNotify, "1"));
                    faceBlockSwitch.setChecked(TextUtils.equals(blockNotify, "1"));
                    tempSwitch.setChecked(TextUtils.equals(tempNotify, "1"));
                    growingSwitch.setChecked(TextUtils.equals(growNotify, "1"));
                    shareSwitch.setChecked(TextUtils.equals(deviceUid, "1"));
                    // An empty value or one without a dash means all day, e.g. "" shows the
                    // all-day text with both times set to "00:00".
                    if (TextUtils.isEmpty(notifyTime) || !notifyTime.contains("-")) {
                        timeShowTv.setText(activity.getResources().getString(R.string.timer_all_day));
                        startTime = "00:00";
                        endTime = "00:00";
                    } else {
                        // Splits at the first dash: "22:00-07:00" gives start "22:00" and end
                        // "07:00" and shows "22:00-07:00".
                        startTime = notifyTime.substring(0, notifyTime.indexOf("-"));
                        endTime = notifyTime.substring(notifyTime.indexOf("-") + 1);
                        if (startTime.equals("24:00")) {
                            startTime = "00:00";
                        }
                        // "24:00" is stored as "00:00", so "00:00-24:00" ends with equal times and
                        // is shown as all day.
                        if (endTime.equals("24:00")) {
                            endTime = "00:00";
                        }
                        if (startTime.equals(endTime)) {
                            timeShowTv.setText(activity.getResources().getString(R.string.timer_all_day));
                        } else {
                            // The raw device string is shown here, not the normalized times.
                            timeShowTv.setText(notifyTime);
                        }
                    }
                    break;
            }
            return false;
        }
    };
    /**
     * Bound to the main looper, so message 99 runs on the UI thread whatever thread the listener
     * is called on.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), messageCallback);

    /**
     * Binds the switches and time row and routes all their clicks, plus the title bar's, to
     * onClick.
     */
    private void initViews() {
        TitleLayout tl = findViewById(R.id.titleLayout);
        crySwitch = findViewById(R.id.switch_btn_cry);
        fenceSwitch = findViewById(R.id.switch_btn_fence);
        sleepSwitch = findViewById(R.id.switch_btn_sleep);
        shareSwitch = findViewById(R.id.switch_btn_share);
        tempSwitch = findViewById(R.id.switch_temp);
        growingSwitch = findViewById(R.id.switch_growing);
        faceBlockSwitch = findViewById(R.id.face_occlusion);
        LinearLayout timeLl = findViewById(R.id.ll_time);
        timeShowTv = findViewById(R.id.tv_time_show);

        crySwitch.setOnClickListener(this);
        fenceSwitch.setOnClickListener(this);
        sleepSwitch.setOnClickListener(this);
        shareSwitch.setOnClickListener(this);
        faceBlockSwitch.setOnClickListener(this);
        tempSwitch.setOnClickListener(this);
        growingSwitch.setOnClickListener(this);
        timeLl.setOnClickListener(this);

        tl.setOnClickListener(this);
    }

    /**
     * Sends the push value to the server rather than to the device. A result of 1 stores it in
     * deviceUid and the camera. 500713 reverts the switch and opens login. Any other result, a
     * null body or a network error reverts the switch and shows a toast.
     */
    private void updatePushSwitch(final String pushSwitch) {
        final Map<String, String> param = new HashMap<>();
        param.put("deviceId", camera.getDeviceNickname());
        param.put("pushSwitch", pushSwitch);
        String urlMain = ServerConfig.getServerPath("bind/bind/settingDevice", 0);
        final String dataParams = UrlParamUtil.toQueryString(param);
        // The map is turned into a query string and then into the map that is posted.
        Map<String, String> paramsDataMap = UrlParamUtil.toDataMap(dataParams);
        OkHttp3Utils.getInstance().postAsync(urlMain, paramsDataMap, new JsonCallback<UpdateBean>() {

            @Override
            public void onError(Call call, IOException e) {
                // Puts the switch back to the state before the click, because the click had
                // already toggled it.
                setShareChecked(pushSwitch);
                ToastUtil.showCenter(activity, getResources().getString(R.string.service_Fail));
            }

            @Override
            public void onSuccess(UpdateBean data) {
                if (data == null) {
                    setShareChecked(pushSwitch);
                    ToastUtil.showCenter(activity, getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                if (500713 == data.getIs_success()) {
                    setShareChecked(pushSwitch);
                    Router.jumpToLogin(activity, true, true);
                } else if (data.getIs_success() == 1) {
                    // Stored so the share switch matches the new value the next time the handler
                    // refreshes it.
                    deviceUid = pushSwitch;
                    if (camera != null) {
                        camera.setPushSwitch(deviceUid);
                    }
                } else {
                    setShareChecked(pushSwitch);
                    ToastUtil.showCenter(activity, getResources().getString(R.string.service_Fail));
                }
            }
        });
    }

    /**
     * Does nothing without a link; otherwise the command may be encrypted depending on the
     * camera's IP address and is sent as bytes on channel 0 with type 800.
     */
    private void sendCommand(String command) {
        if (session != null) {
            command = EncryptUtils.INSTANCE.encryptIfEnabled(command, camera.getIpAddress(), true);
            session.sendIOCtrlToChannel(0, 800, command.getBytes());
        }
    }

    /**
     * Opens a start/end time dialog seeded from the current times. On confirm it stores the chosen
     * values and indexes, updates the text and sends SET_NOTIFY_TIME to the device.
     */
    private void showTimePicker() {
        startHourIndex = DateTimeHelper.indexOfTimeSlot(startTime);
        endHourIndex = DateTimeHelper.indexOfHourMinute(endTime);
        TimeRangeDialog.create(activity)
                .setTitles(StringUtils.getString(R.string.baby_work_time_start_time),
                        StringUtils.getString(R.string.baby_work_time_end_time),
                        ContextCompat.getColor(activity, R.color.dialog_title_color))
                .setCancelButton(StringUtils.getString(R.string.common_dialog_cancel),
                        ContextCompat.getColor(activity, R.color.dialog_cancel_color))
                .setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm),
                        ContextCompat.getColor(activity, R.color.dialog_confirm_color))
                .setTimeData(DateTimeHelper.getTimeSlotsCopy(),
                        DateTimeHelper.getTimeSlots(),
                        startHourIndex, endHourIndex)
                .setListener(new TimeRangeDialog.OnTimeRangeSetListener() {
                    @Override
                    public void onCancel(@NonNull Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(@NonNull Dialog dialog, @NonNull String startTimeValue,
                                          @NonNull String endTimeValue, int startHourIndexValue,
                                          int endHourIndexValue) {
                        startHourIndex = startHourIndexValue;
                        endHourIndex = endHourIndexValue;
                        startTime = startTimeValue;
                        endTime = endTimeValue;
                        dialog.dismiss();

                        String timeText = String.format("%s-%s", startTime, endTime);
                        // Equal times, or 00:00 to 24:00, both mean all day, e.g. 08:00 and 08:00
                        // shows the all-day text. The command below still carries the times as
                        // chosen, including "24:00".
                        if (startTime.equals(endTime) || (startTime.equals("00:00") && endTime.equals("24:00"))) {
                            timeText = activity.getResources().getString(R.string.timer_all_day);
                        }
                        timeShowTv.setText(timeText);
                        // Produces for example "SET_NOTIFY_TIME,22:00,07:00".
                        String cmd = "SET_NOTIFY_TIME," + startTime + "," + endTime;
                        sendCommand(cmd);

                    }
                })
                .show(activity);
    }

    /**
     * Online means the link exists, is connected, and its channel 0 is connected, which is the
     * channel sendCommand writes to.
     */
    private boolean isDeviceOnline() {
        if (session != null && session.isConnected() && session.isChannelConnected(0)) {
            return true;
        }
        return false;
    }

    /**
     * The camera is dereferenced without a check, so the application must hold a camera before
     * this screen opens. A non-empty device model seeds deviceUid.
     */
    private void initDevice() {
        camera = BabyPro2Application.getCamera();
        session = BabyPro2Application.getDeviceLink();
        final String deviceModel = camera.getDeviceModel();
        if (!TextUtils.isEmpty(deviceModel)) {
            deviceUid = deviceModel;
        }
        if (session != null) {
            // The listener is registered before CHECK_ONLINE is sent, so data the link delivers
            // after the command reaches this screen.
            session.addStatusListener(ioCtrlListener);
            sendCommand("CHECK_ONLINE");
        }
    }

    // Restores the share switch when the push switch update did not succeed
    private void setShareChecked(String pushSwitch) {
        // Shows the opposite of the requested value: a failed request for "1" leaves the switch
        // unchecked, and a failed request for "0" leaves it checked.
        shareSwitch.setChecked(!"1".equals(pushSwitch));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // A switch has already toggled by the time its click arrives, so isChecked gives the newly
        // requested state, e.g. turning cry on sends "APPEASE_MSG_NOTIFY,1".
        final int id = v.getId();
        if (id == R.id.titleLayout) {
            finish();
        } else if (id == R.id.switch_btn_cry) {
            if (isDeviceOnline()) {
                if (crySwitch.isChecked()) {
                    sendCommand("APPEASE_MSG_NOTIFY,1");
                } else {
                    sendCommand("APPEASE_MSG_NOTIFY,0");
                }
            } else {
                // Offline: flipping the switch back undoes the toggle the click just made, so the
                // UI keeps the device's last known state.
                crySwitch.setChecked(!crySwitch.isChecked());
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_btn_fence) {
            if (isDeviceOnline()) {
                if (fenceSwitch.isChecked()) {
                    sendCommand("FENCE_MSG_NOTIFY,1");
                } else {
                    sendCommand("FENCE_MSG_NOTIFY,0");
                }
            } else {
                fenceSwitch.setChecked(!fenceSwitch.isChecked());
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_btn_sleep) {
            if (isDeviceOnline()) {
                if (sleepSwitch.isChecked()) {
                    sendCommand("SLEEP_MSG_NOTIFY,1");
                } else {
                    sendCommand("SLEEP_MSG_NOTIFY,0");
                }
            } else {
                sleepSwitch.setChecked(!sleepSwitch.isChecked());
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.face_occlusion) {
            if (isDeviceOnline()) {
                if (faceBlockSwitch.isChecked()) {
                    sendCommand("FACE_BLOCK_NOTIFY,1");
                } else {
                    sendCommand("FACE_BLOCK_NOTIFY,0");
                }
            } else {
                faceBlockSwitch.setChecked(!faceBlockSwitch.isChecked());
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_btn_share) {
            // The push switch is also gated on the device link being online, even though its
            // change goes to the server over HTTP.
            if (isDeviceOnline()) {
                if (shareSwitch.isChecked()) {
                    updatePushSwitch("1");
                } else {
                    updatePushSwitch("0");
                }
            } else {
                shareSwitch.setChecked(!shareSwitch.isChecked());
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_temp) {
            if (isDeviceOnline()) {
                if (tempSwitch.isChecked()) {
                    sendCommand("TEMP_ABNORM_NOTIFY,1");
                } else {
                    sendCommand("TEMP_ABNORM_NOTIFY,0");
                }
            } else {
                tempSwitch.setChecked(!tempSwitch.isChecked());
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_growing) {
            if (isDeviceOnline()) {
                if (growingSwitch.isChecked()) {
                    sendCommand("GROWTH_TIME_NOTIFY,1");
                } else {
                    sendCommand("GROWTH_TIME_NOTIFY,0");
                }
            } else {
                growingSwitch.setChecked(!growingSwitch.isChecked());
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.ll_time) {
            showTimePicker();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dark status bar icons are requested because the status bar is painted white on the next
        // line.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro2_activity_message_notify);
        // Views are bound before initDevice registers the listener, because any payload it
        // receives leads the handler to write to these switches.
        initViews();
        initDevice();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (session != null) {
            // The link is shared through the application, so the listener is removed to stop it
            // calling into this finished screen.
            session.removeStatusListener(ioCtrlListener);
        }
        // Discards queued 99 messages so none update views after destruction.
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen with the application as the current activity each time it comes to
        // the front.
        BabyPro2Application.setCurrentActivity(this);
    }
}
