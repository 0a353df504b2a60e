/*
 * Runs the living-room care settings screen for a camera device. On resume it attaches a data
 * listener to the application's stream session and sends text commands on channel 0. When a JSON
 * reply arrives, it repaints the screen from the application-wide basis info. Replies arrive on
 * the session callback and are merged into that shared info, and they reach the views only through
 * a main-looper handler message. Each user action (PTZ tracking, the appear-notify switch, AI
 * mode, the care time range) sends one command, sometimes after a confirmation or picker dialog.
 * The listener is removed on pause and before the crying or fence page opens.
 */
package com.bridarex.babypro2.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;
import app.dialog.TimeRangeDialog;

import com.DalleNex.IOTC.MyCamera;
import com.google.gson.Gson;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.DialogFactory;
import com.bridarex.baselib.util.JsonUtil;
import com.blankj.utilcode.util.StringUtils;
import androidx.core.content.ContextCompat;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.x5web.X5WebLauncher;

import java.nio.charset.StandardCharsets;

import listener.DialogActionListener;

/**
 * Views are looked up in initViews, and session and camera are fetched again from the application
 * on every resume.
 */
public class BabyPro2SettingParlorActivity extends BaseActivity {
    public RelativeLayout cryLayout;
    public RelativeLayout fenceLayout;
    public RelativeLayout ptzTraceLayout;
    public RelativeLayout careTimeLayout;
    public TextView cryText;
    public TextView fenceText;
    public TextView usingText;
    public TextView ptzText;
    public TextView careTimeText;
    public SwitchCompat parlorSwitch;

    /**
     * A null session counts as offline in isDeviceOnline, which every command path goes through
     * before the session is used.
     */
    public StreamClient session;
    public MyCamera camera;

    /**
     * The care window's two ends are parsed from the device's "start-end" string or chosen in the
     * picker, and equal ends are shown as all day. Both start at 00:00, so a reply without a '-'
     * still reads as all day.
     */
    public String startTime = "00:00";
    public String endTime = "00:00";
    /**
     * Picker positions are recomputed each time the picker opens and are overwritten with the
     * positions the user confirms.
     */
    public int startIndex;
    public int endIndex;

    public final CameraDataCallback ioCtrlListener = new CameraDataCallback() {

        @Override
        public void receiveIOCtrlData(StreamClient si, int avChannel, int ioType, byte[] ioContent) {
            // trim() drops leading and trailing characters up to U+0020, NUL bytes included. The
            // U+FFFD replacement characters that decoding puts in for invalid UTF-8 are also
            // stripped, so padding does not spoil the JSON check.
            String params = new String(ioContent, StandardCharsets.UTF_8).trim().replace("\uFFFD", "");
            String jsonByReceive = params;
            // Non-JSON payloads are ignored. The views may only be touched on the main thread, so
            // the repaint is handed over as message 99 to the main-looper handler.
            if (JsonUtil.isJsonString(jsonByReceive)) {
                BabyPro2Application.mergeBasisInfo(new Gson().fromJson(jsonByReceive, Baby2BasisInfoBean.class));
                handler.sendEmptyMessage(99);
            }
        }

        @Override
        public void receiveSessionInfo(StreamClient si, int resultCode) {
            // 2: session connected
            if (2 == resultCode) {
                // Once the session reports connected, asks for the AI mode so the screen can fill
                // in from the reply.
                sendCommand("GetAIMode");
            }
        }
    };


    public final Handler.Callback messageCallback = this::onRefreshMessage;

    /**
     * onPause clears this handler's queue, so a queued repaint never runs while the screen is
     * paused.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), messageCallback);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light-status-bar flag gives dark status icons to go with the white status bar colour
        // set below.
        int options = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(options);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro2_activity_parlor_setting);
        // Views must be looked up before listeners are bound, since bindClickListeners
        // dereferences the layout fields.
        initViews();
        bindClickListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the listener and dropping all queued messages keeps replies that arrive while
        // paused from repainting this screen; onResume attaches the listener again.
        if (session != null) {
            session.removeStatusListener(ioCtrlListener);
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from a sub-page reattaches the listener that was
        // removed when that page opened, and the state is requested again.
        BabyPro2Application.setCurrentActivity(this);
        startSession();
    }

    private void initViews() {
        TitleLayout titleLayout = findViewById(R.id.tl_setting);
        titleLayout.setOnLeftViewClickListener(this::onBackClick);
        titleLayout.setOnRightViewClickListener(this::openHelpPage);
        cryLayout = findViewById(R.id.rl_cry);
        cryText = findViewById(R.id.tv_cry);
        ptzText = findViewById(R.id.tv_ptz);
        ptzTraceLayout = findViewById(R.id.rl_ptz_trace);
        parlorSwitch = findViewById(R.id.switch_parlor);
        fenceLayout = findViewById(R.id.rl_fence);
        fenceText = findViewById(R.id.tv_fence);
        careTimeLayout = findViewById(R.id.rlCareTime);
        careTimeText = findViewById(R.id.tvCareTime);
        usingText = findViewById(R.id.using);

        TextView backToMain = findViewById(R.id.backToMain);
        backToMain.setOnClickListener(BabyPro2SettingParlorActivity::goToMainPage);
        // Registers this screen with the application so that finishAllActivities in goToMainPage
        // can act on it.
        BabyPro2Application.pushActivity(this);
    }

    private void bindClickListeners() {
        cryLayout.setOnClickListener(this::openCryPage);
        fenceLayout.setOnClickListener(this::openFencePage);
        ptzTraceLayout.setOnClickListener(this::showPtzTraceDialog);
        parlorSwitch.setOnClickListener(this::toggleAppearNotify);
        usingText.setOnClickListener(this::setAiMode);
        careTimeLayout.setOnClickListener(this::onCareTimeClick);
    }

    private void openCryPage(View view) {
        // Stops listening before leaving, so replies during the crying page are not handled by
        // this screen's listener until onResume reattaches it.
        if (session != null) {
            session.removeStatusListener(ioCtrlListener);
        }
        ActivityNavigator.start(BabyPro2SettingParlorActivity.this, BabyPro2CryingActivity.class, null);
    }

    private void openFencePage(View view) {
        if (session != null) {
            session.removeStatusListener(ioCtrlListener);
        }
        // Without basis info the fence page is not opened, and the listener stays detached until
        // the next resume.
        if (BabyPro2Application.getBasisInfo() == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("mode", "1");
        ActivityNavigator.start(BabyPro2SettingParlorActivity.this, BabyPro2FenceActivity.class, bundle);
    }

    /**
     * Modes 1 and 2 go through selectPtzMode, which may ask for confirmation first. Mode 3 turns
     * tracking off at once with PTZ_TRACK,0, and any other value does nothing, but the dialog is
     * dismissed in every case.
     */
    public final void onPtzModeChosen(Dialog dialog, int mode) {
        switch (mode) {
            case 1:
            case 2:
                selectPtzMode(mode);
                break;
            case 3:
                ptzText.setText(activity.getResources().getString(R.string.baby_setting_sens_close));
                sendCommand("PTZ_TRACK,0");
                break;
            default:
                break;
        }

        dialog.dismiss();
    }

    private void showPtzTraceDialog(View view) {
        // The check comes before the dialog opens, because sendCommand would silently drop the
        // choice when offline.
        if (!isDeviceOnline()) {
            ToastUtil.showBottom2(BabyPro2SettingParlorActivity.this, getResources().getString(R.string.device_not_online_tips));
            return;
        }

        // The options are the baby, pedestrian and off labels, the same strings refreshUi writes
        // to ptzText, so the current label text passed below matches one of them.
        DialogFactory.getInstance().createThreeItemDialog(activity, activity.getResources().getString(R.string.babypro2_breath_PTZ_trace),
                activity.getResources().getString(R.string.baby_monitor_baby),
                activity.getResources().getString(R.string.baby_monitor_pedestrian),
                activity.getResources().getString(R.string.baby_setting_sens_close),
                "",
                "",
                "",
                ptzText.getText().toString(),
                getResources().getString(R.string.Cancel),
                getResources().getString(R.string.common_dialog_save),
                this::onPtzModeChosen).show();
    }

    private void toggleAppearNotify(View view) {
        // The switch has already toggled when the click listener runs, so when offline it is
        // flipped back to undo the tap.
        if (!isDeviceOnline()) {
            parlorSwitch.setChecked(!parlorSwitch.isChecked());
            ToastUtil.showBottom2(BabyPro2SettingParlorActivity.this, getResources().getString(R.string.device_not_online_tips));
            return;
        }

        // Sends the switch's new state: checked sends 1 and unchecked sends 0. refreshUi later
        // sets the switch from BabyAppearNotify.
        if (!parlorSwitch.isChecked()) {
            sendCommand("BabyAppearNotify,0");
        } else {
            sendCommand("BabyAppearNotify,1");
        }
    }

    private void setAiMode(View view) {
        // No label changes here; the using button only changes when a reply repaints through
        // refreshUi, and offline taps are dropped silently.
        sendCommand("SetAIMode,1");
    }

    private void onCareTimeClick(View view) {
        showWorkTimePicker();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void openHelpPage(View view) {
        X5WebLauncher.openUrl(BabyPro2SettingParlorActivity.this, "https://www.company.example/baby-plus-app/baby-plus-living-room-care.html");
    }

    private static void goToMainPage(View view) {
        BabyPro2Application.finishAllActivities();
    }

    // 99: basis info received from the device
    private boolean onRefreshMessage(Message message) {
        // Hides the loading shown in startSession and then repaints. Returning false lets the
        // Handler's own handleMessage run too, which is empty for a plain Handler.
        if (message.what == 99) {
            hideLoading();
            refreshUi();
        }
        return false;
    }

    private void sendCommand(String command) {
        // Offline commands are dropped without notice, so callers that need to tell the user check
        // isDeviceOnline themselves.
        if (!isDeviceOnline()) {
            return;
        }
        // The command may be encrypted, with the camera's IP address passed in. The result goes
        // out as default-charset bytes on channel 0 with IO type 800.
        String finalText = EncryptUtils.INSTANCE.encryptIfEnabled(command, camera.getIpAddress(), true);
        session.sendIOCtrlToChannel(0, 800, finalText.getBytes());
    }

    private void refreshUi() {
        Baby2BasisInfoBean bean = BabyPro2Application.getBasisInfo();
        // Any curAIMode other than "1", null included, shows the "use" style; "1" shows the
        // "using" style.
        if (!TextUtils.equals("1", bean.getCurAIMode())) {
            usingText.setText(getResources().getString(R.string.babypro2_setting_sleep_use));
            usingText.setBackground(getResources().getDrawableForDensity(R.drawable.babypro2_smart_use_shape, 0, null));
            usingText.setTextColor(getResources().getColor(R.color.white, null));
        } else {
            usingText.setText(getResources().getString(R.string.babypro2_setting_sleep_using));
            usingText.setBackground(getResources().getDrawableForDensity(R.drawable.babypro2_smart_using_shape, 0, null));
            usingText.setTextColor(getResources().getColor(R.color.babypro2_mode_using, null));
        }

        // For a SetAIMode reply the method stops here, leaving the fence, crying, PTZ, time and
        // switch views as they were.
        if (TextUtils.equals("SetAIMode", bean.getREQUEST_CMD())) return;

        String fencesString = bean.getFENCE();
        String cryString = bean.getAPPEASE();
        String timeString = bean.getParlorWorkTime();

        // Only the string "1" counts as set; null or any other value shows not set, and the same
        // rule applies to the crying text.
        String fenceHinString = "1".equals(fencesString) ? getResources().getString(R.string.baby_have_setting) : getResources().getString(R.string.baby_not_setting);
        if (fenceText != null) {
            fenceText.setText(TextUtils.isEmpty(fenceHinString) ? "" : fenceHinString);
        }

        String cryHintString = "1".equals(cryString) ? getResources().getString(R.string.baby_have_setting) : getResources().getString(R.string.baby_not_setting);
        if (cryText != null) {
            cryText.setText(TextUtils.isEmpty(cryHintString) ? "" : cryHintString);
        }
        // PT "2" shows the baby label and "1" shows pedestrian, matching the PTZ_TRACK,2 and
        // PTZ_TRACK,1 that selectPtzMode sends for those labels; anything else shows off.
        if (TextUtils.equals("2", bean.getPT())) {
            ptzText.setText(activity.getResources().getString(R.string.baby_monitor_baby));
        } else if (TextUtils.equals("1", bean.getPT())) {
            ptzText.setText(activity.getResources().getString(R.string.baby_monitor_pedestrian));
        } else {
            ptzText.setText(activity.getResources().getString(R.string.baby_setting_sens_close));
        }

        // A null or empty ParlorWorkTime hides the care-time row.
        if (TextUtils.isEmpty(timeString)) {
            careTimeLayout.setVisibility(View.GONE);
        } else {
            careTimeLayout.setVisibility(View.VISIBLE);
        }
        // Splits at the first '-': "08:00-20:00" gives start 08:00 and end 20:00. Without a '-'
        // the previous values stay.
        if (timeString != null && timeString.contains("-")) {
            startTime = timeString.substring(0, timeString.indexOf("-"));
            endTime = timeString.substring(timeString.indexOf("-") + 1);
        }
        // Equal ends, as in "00:00-00:00", show all day; otherwise the device string is shown as
        // received.
        if (startTime.equals(endTime)) {
            careTimeText.setText(activity.getResources().getString(R.string.timer_all_day));
        } else {
            careTimeText.setText(timeString);
        }

        boolean appearNotifyChecked = TextUtils.equals("1", bean.getBabyAppearNotify());
        parlorSwitch.setChecked(appearNotifyChecked);
    }

    private void showWorkTimePicker() {
        // Converts the current ends into positions in the slot lists, so the picker opens on the
        // current window.
        startIndex = DateTimeHelper.indexOfTimeSlot(startTime);
        endIndex = DateTimeHelper.indexOfHourMinute(endTime);

        TimeRangeDialog
                .create(activity)
                .setTitles(StringUtils.getString(R.string.baby_work_time_start_time),
                        StringUtils.getString(R.string.baby_work_time_end_time),
                        ContextCompat.getColor(activity, R.color.dialog_title_color))
                .setCancelButton(StringUtils.getString(R.string.common_dialog_cancel), ContextCompat.getColor(activity, R.color.dialog_cancel_color))
                .setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm), ContextCompat.getColor(activity, R.color.dialog_confirm_color))
                .setTimeData(DateTimeHelper.getTimeSlots(),
                        DateTimeHelper.getTimeSlotsCopy(),
                        startIndex,
                        endIndex).setListener(new TimeRangeDialog.OnTimeRangeSetListener() {
                    @Override
                    public void onConfirm(Dialog dialog, String startText, String endText, int startIndex, int endIndex) {
                        // Qualified names are needed because the callback parameters shadow the
                        // activity's startIndex and endIndex.
                        BabyPro2SettingParlorActivity.this.startIndex = startIndex;
                        BabyPro2SettingParlorActivity.this.endIndex = endIndex;
                        startTime = startText;
                        endTime = endText;
                        dialog.dismiss();
                        String timeStr = String.format("%s-%s", startTime, endTime);
                        // equal times or 00:00-24:00 both mean the whole day
                        if (!startTime.equals(endTime) && (!startTime.equals("00:00") || !endTime.equals("24:00"))) {
                            // For example, 08:00 and 20:00 show "08:00-20:00".
                            careTimeText.setText(timeStr);
                        } else {
                            careTimeText.setText(activity.getResources().getString(R.string.timer_all_day));
                        }
                        // The label is updated before sending. The command uses commas, as in
                        // ParlorWorkTime,08:00,20:00, while the device reports the window with a
                        // dash.
                        String command = "ParlorWorkTime," + startTime + "," + endTime;
                        sendCommand(command);
                    }

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }
                }).show(activity);
    }


    private void selectPtzMode(int mode) {
        // Tracking is sent directly only when basis info exists and FENCE is "0". Null info or any
        // other FENCE value asks for confirmation first, and cancelling sends nothing and leaves
        // the label unchanged.
        if (BabyPro2Application.getBasisInfo() != null && TextUtils.equals(BabyPro2Application.getBasisInfo().getFENCE(), "0")) {
            if (mode == 1) {
                ptzText.setText(activity.getResources().getString(R.string.baby_monitor_baby));
                sendCommand("PTZ_TRACK,2");
            } else if (mode == 2) {
                ptzText.setText(activity.getResources().getString(R.string.baby_monitor_pedestrian));
                sendCommand("PTZ_TRACK,1");
            }
        } else {
            CommonDialog.getOrCreate(BabyPro2SettingParlorActivity.this)
                    .setContent(getResources().getString(R.string.babypro2_setting_open_ptz_tips))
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
                            // mode is effectively final, so the listener can read it after
                            // selectPtzMode has returned.
                            if (mode == 1) {
                                ptzText.setText(activity.getResources().getString(R.string.baby_monitor_baby));
                                sendCommand("PTZ_TRACK,2");
                            } else if (mode == 2) {
                                ptzText.setText(activity.getResources().getString(R.string.baby_monitor_pedestrian));
                                sendCommand("PTZ_TRACK,1");
                            }
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    private boolean isDeviceOnline() {
        // Online requires a session, a connected channel 0 and a valid session; commands are only
        // ever sent on channel 0.
        return session != null && session.isChannelConnected(0) && session.isSessionValid();
    }

    private void startSession() {
        session = BabyPro2Application.getDeviceLink();
        camera = BabyPro2Application.getCamera();
        if (session != null) {
            session.addStatusListener(ioCtrlListener);
        } else return;
        // Both requests are dropped by sendCommand if the channel is not yet connected, and
        // receiveSessionInfo then sends GetAIMode once it connects.
        sendCommand("AIModePage,1");
        sendCommand("GetAIMode");
        // Loading stays visible until a JSON reply posts message 99, so it is shown only online.
        if (isDeviceOnline()) {
            showLoading();
        }
    }
}
