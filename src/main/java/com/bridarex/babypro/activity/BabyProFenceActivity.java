/*
 * Runs a camera settings screen for either a baby "fence" area or a "dangerous" area, chosen by
 * the FLAG_AROUT intent extra. It reads the current alert, display, time and sensitivity state
 * from the launching intent and attaches a live video view to a camera object delivered as a
 * sticky EventBus event. Switch, time and sensitivity changes go to the device as text commands
 * through sendCommand. Device replies come back as sticky LabelHolder events (JSON state) and
 * CountHolder events (result codes), which update the shared state strings and then re-sync or
 * roll back the switches. Back navigation returns those state strings to the caller as a result
 * bundle.
 */
package com.bridarex.babypro.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.app.hubert.guide.model.HighLight;
import com.google.gson.Gson;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.DialogFactory;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.LogUtils2;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.tutk.IOTC.VideoMonitor;

import java.io.File;

import org.greenrobot.eventbus.ThreadMode;

import app.config.AppConstants;

import command.CameraCommands;

import app.reminder.KeyValueNode;
import app.reminder.SnapshotEvent;
import app.reminder.CountHolder;
import app.reminder.LabelHolder;

import listener.DialogActionListener;

import app.dialog.TimeRangeDialog;



import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.app.hubert.guide.listener.OnGuideChangedListener;
import com.blankj.utilcode.util.ScreenUtils;
/**
 * Registers the screen under this path so it can be opened by route name rather than by class.
 */
@Route(path = "/baby_pro/BabyProFenceActivity")
public class BabyProFenceActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener, View.OnClickListener {

    public TitleLayout titleLayout;
    public Switch fenceSwitch;
    public TextView setFenceButton;
    public TextView cleanFenceButton;
    public Switch monitorSwitch;
    public TextView timeText;
    public TextView sensitivityText;

    public TextView monitorText;
    public ConstraintLayout showLayout;
    public LinearLayout timeLayout;
    public RelativeLayout sensitivityLayout;
    public RelativeLayout contentLayout;

    /**
     * Fence alert state from the intent or the device's FENCE field; "1" turns the main switch on
     * and enables the sub-controls, "0" turns them off, and any other value leaves the switch
     * unchanged.
     */
    public String fenceState;
    /**
     * Danger alert state with the same "1"/"0" meaning as fenceState, but it only drives the main
     * switch; it never enables or disables the sub-controls.
     */
    public String dangerState;
    /**
     * Whether the fence area is drawn on the monitor, "1" or "0"; it drives the monitor switch in
     * fence mode.
     */
    public String fenceDisplay;
    public String dangerDisplay;
    public String flagType = "fence";// 默认为围栏 可切换为危险区域fence,dangerous
    /**
     * Last action the user took on the main switch in fence mode, "open", "close" or empty;
     * receiveTutkConnectMessage uses it to undo that action when the device reports failure.
     */
    public String fenceSwitchState = "";
    public String dangerSwitchState = "";
    /**
     * Last monitor-switch action in danger mode ("open"/"close"/empty); it is kept so a failed
     * command can be rolled back.
     */
    public String monitorDangerState = "";
    public String monitorFenceState = "";
    /**
     * The value "0" means no area is configured. It forces both switches off and makes the main
     * switch open the "set fence" dialog instead of sending a command. Device replies refresh it
     * from FENCE_ACTIVITY.
     */
    public String receiveCodeText = "";//是否设置围栏
    public String dangerActivity;
    public String devRes;
    public String devFh;
    public String temperature;
    public String humidity;
    /**
     * Result code from the last CountHolder event; only 1 and 2 count as success, and it is handed
     * back to the caller on back press.
     */
    public int receiveCode;

    public TextView tipsText;
    public TextView monitorTipsText;

    /**
     * Raw "start-end" time window such as "08:00-20:00", split into startTime and endTime wherever
     * it is set.
     */
    public String fencedetTime;
    public String startTime;
    public String endTime;
    public TextView timeShowText;
    public TextView sensitivityShowText;
    /**
     * Device sensitivity level as a string: "1" low, "2" medium, "3" high.
     */
    public String fencedetSense;

    public VideoMonitor videoMonitor;
    public String uid;
    public MyCamera camera;
    public int channel;
    public boolean needSnapshot;
    public BabyTutkInfoBean tutkInfo;
    public boolean fragmentMode;
    /**
     * Positions of the current start and end times in the time-slot lists; they are recomputed
     * each time the picker opens and overwritten when the user confirms.
     */
    public int startHourIndex;
    public int endHourIndex;

    /**
     * Greys or blackens the three labels and toggles the sensitivity, time and display rows plus
     * the monitor switch together. It never changes whether a switch is checked, so callers set
     * the checked state separately.
     */
    private void setControlsEnabled(boolean enabled) {
        if (!enabled) {
            sensitivityText.setTextColor(getResources().getColor(R.color.basis_gray));
            timeText.setTextColor(getResources().getColor(R.color.basis_gray));
            monitorText.setTextColor(getResources().getColor(R.color.basis_gray));
        } else {
            monitorText.setTextColor(getResources().getColor(R.color.basis_black));
            sensitivityText.setTextColor(getResources().getColor(R.color.basis_black));
            timeText.setTextColor(getResources().getColor(R.color.basis_black));
        }
        sensitivityLayout.setEnabled(enabled);
        timeLayout.setEnabled(enabled);
        showLayout.setEnabled(enabled);
        monitorSwitch.setEnabled(enabled);
    }

    /**
     * Re-syncs both switches after a device reply. In fence mode a receiveCodeText of "0" forces
     * everything off. Otherwise the user's last action or the device state turns the switch on.
     * For example, fenceSwitchState "close" with fenceState "1" still checks the switch, because
     * the first OR test matches on the device value. Danger mode only sets checked states and
     * never touches enablement.
     */
    private void refreshSwitchStates() {
        if ("fence".equals(flagType)) {
            //围栏
            if ("0".equals(receiveCodeText)) {
                fenceSwitch.setChecked(false);
                // setControlsEnabled(false) already disables the row and the monitor switch; the
                // explicit calls that follow repeat it alongside unchecking the monitor switch.
                setControlsEnabled(false);
                showLayout.setEnabled(false);
                monitorSwitch.setChecked(false);
                monitorSwitch.setEnabled(false);
            } else {
                // fenceSwitchState starts as "" rather than null, so calling equals on it here
                // cannot throw.
                if (fenceSwitchState.equals("open") || "1".equals(fenceState)) {
                    fenceSwitch.setChecked(true);
                    setControlsEnabled(true);
                    showLayout.setEnabled(true);
                    monitorSwitch.setEnabled(true);
                } else if (fenceSwitchState.equals("close") || "0".equals(fenceState)) {
                    fenceSwitch.setChecked(false);
                    setControlsEnabled(false);
                }
                // The monitor switch follows the device display flag even while the main switch is
                // off; any value other than "1" or "0" leaves it as it is.
                if ("1".equals(fenceDisplay)) {
                    monitorSwitch.setChecked(true);
                } else if ("0".equals(fenceDisplay)) {
                    monitorSwitch.setChecked(false);
                }
            }
        }
        if ("dangerous".equals(flagType)) {
            //危险区域

            if (dangerSwitchState.equals("open") || "1".equals(dangerState)) {
                fenceSwitch.setChecked(true);
            } else if (dangerSwitchState.equals("close") || "0".equals(dangerState)) {
                fenceSwitch.setChecked(false);
            }
            if (monitorDangerState.equals("open") || "1".equals(dangerDisplay)) {
                monitorSwitch.setChecked(true);
            } else if (monitorDangerState.equals("close") || "0".equals(dangerDisplay)) {
                monitorSwitch.setChecked(false);
            }
        }
    }

    /**
     * Sizes the video view to full screen width with a 16:9 height computed in dp and then
     * converted to px; for example, a screen 360 dp wide gives a height of about 202 dp. The
     * set-fence button receives the same width and height.
     */
    private void adjustLayoutHeights() {
        float aspectRatio = com.bridarex.baselib.util.ScreenUtils.getScreenWidthDp(activity) * 9 / 16;
        ViewGroup.LayoutParams params = videoMonitor.getLayoutParams();
        params.width = ScreenUtils.getScreenWidth();
        params.height = com.bridarex.baselib.util.ScreenUtils.dpToPx(activity, aspectRatio);

        float buttonAspectRatio = com.bridarex.baselib.util.ScreenUtils.getScreenWidthDp(activity) * 9 / 16;
        ViewGroup.LayoutParams buttonParams = setFenceButton.getLayoutParams();
        buttonParams.width = ScreenUtils.getScreenWidth();
        buttonParams.height = com.bridarex.baselib.util.ScreenUtils.dpToPx(activity, buttonAspectRatio);
    }

    /**
     * Asks for confirmation before clearing the area. Confirm sends a fixed ADD_FENCE_AREA
     * command, but only while the session and channel 0 are connected; otherwise only an offline
     * toast is shown. Cancel just closes the dialog.
     */
    private void showCleanFenceDialog() {
        String tips = activity.getResources().getString(R.string.fence_clean_dialog_tips);
        String cancelTips = activity.getResources().getString(R.string.Cancel);
        String okTips = activity.getResources().getString(R.string.dialog_positive_button_ok);
        CommonDialog.getOrCreate(activity)
                .setContentAndColor(tips, activity.getResources().getColor(R.color.basis_black))
                .setCancelTextAndColor(cancelTips, activity.getResources().getColor(R.color.basis_gray))
                .setConfirmTextAndColor(okTips, activity.getResources().getColor(R.color.color_remove))
                .setPersistent(true).setListener(new DialogActionListener() {
                    @Override
                    public void onFirstClick(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onSecondClick(Dialog dialog) {
                        dialog.dismiss();
                        // The connection check repeats the one used for the switches, so a dropped
                        // device is reported instead of silently dropping the command.
                        if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                            sendCommand("ADD_FENCE_AREA,0,4,0,0,0,1,1,0,1,1");
                        } else {
                            ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
                        }
                    }
                }).show();
    }

    /**
     * Opens a start/end picker positioned at the current times. The start index comes from
     * indexOfTimeSlot and the end index from indexOfHourMinute, and the two columns are fed the
     * copied and the original slot lists respectively.
     */
    private void showTimePicker() {
        startHourIndex = DateTimeHelper.indexOfTimeSlot(startTime);
        endHourIndex = DateTimeHelper.indexOfHourMinute(endTime);
        TimeRangeDialog.create(activity)
                .setTitles(StringUtils.getString(R.string.baby_work_time_start_time), StringUtils.getString(R.string.baby_work_time_end_time), ColorUtils.getColor(R.color.dialog_title_color))
                .setCancelButton(StringUtils.getString(R.string.common_dialog_cancel), ColorUtils.getColor(R.color.dialog_cancel_color))
                .setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm), ColorUtils.getColor(R.color.dialog_confirm_color))
                .setTimeData(DateTimeHelper.getTimeSlotsCopy(), DateTimeHelper.getTimeSlots(), startHourIndex, endHourIndex)
                .setListener(new TimeRangeDialog.OnTimeRangeSetListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, String startTime1, String endTime1, int startIndex1, int endIndex1) {
                        // The fields are updated before the command is sent, so the next time the
                        // picker opens it starts from the confirmed choice even if the device
                        // later rejects it.
                        startHourIndex = startIndex1;
                        endHourIndex = endIndex1;
                        startTime = startTime1;
                        endTime = endTime1;
                        dialog.dismiss();
                        String timeDisplay = String.format("%s-%s", startTime, endTime);
                        // Equal times, or the full 00:00 to 24:00 span, are both shown as "all
                        // day". Any other pair is shown as "start-end", the same dash format that
                        // initData and device replies parse back.
                        if (startTime.equals(endTime) || (startTime.equals("00:00") && endTime.equals("24:00"))) {
                            timeShowText.setText(activity.getResources().getString(R.string.timer_all_day));
                        } else {
                            timeShowText.setText(timeDisplay);
                        }
                        // For example, choosing 08:00 and 20:00 sends
                        // "SET_FENCEDET_TIME,08:00,20:00".
                        String fencedetTime = "SET_FENCEDET_TIME," + startTime + "," + endTime;
                        sendCommand(fencedetTime);
                    }
                }).show(activity);
    }


    /**
     * Shown when no area is configured yet and the user turns the main switch on. Confirm leads to
     * the live view where the area is drawn.
     */
    private void showFenceSetDialog() {
        String tips = activity.getResources().getString(R.string.fence_dialog_tips);
        String cancelTips = activity.getResources().getString(R.string.Cancel);
        String okTips = activity.getResources().getString(R.string.fence_dialog_tips_set);
        CommonDialog.getOrCreate(activity)
                .setContentAndColor(tips, activity.getResources().getColor(R.color.basis_black))
                .setCancelTextAndColor(cancelTips, activity.getResources().getColor(R.color.basis_gray))
                .setConfirmTextAndColor(okTips, activity.getResources().getColor(R.color.color_remove))
                .setPersistent(true).setListener(new DialogActionListener() {
                    @Override
                    public void onFirstClick(Dialog dialog) {
                        dialog.dismiss();
                        // The click has already flipped the switch on, so cancelling flips it back
                        // to match the unconfigured device.
                        fenceSwitch.setChecked(false);
                    }

                    @Override
                    public void onSecondClick(Dialog dialog) {
                        dialog.dismiss();
                        openLiveViewActivity();
                    }
                }).show();
    }

    /**
     * Loads state from the launching intent, so the intent must carry extras and a FLAG_AROUT
     * value, because equals is called on it directly. Alert and display flags default to "1" when
     * absent. The mode then picks which texts are shown and which restore method sets the
     * switches.
     */
    private void initData() {
        fenceState = getIntent().getExtras().getString("baby_FENCE", "1");
        dangerState = getIntent().getExtras().getString("baby_DANGER", "1");
        devRes = getIntent().getExtras().getString("baby_RES");
        devFh = getIntent().getExtras().getString("baby_FH");
        humidity = getIntent().getExtras().getString("baby_HUMIDITY");
        temperature = getIntent().getExtras().getString("baby_TEMPERATURE");
        fenceDisplay = getIntent().getExtras().getString("baby_dis_FENCE", "1");
        dangerDisplay = getIntent().getExtras().getString("baby_dis_DANGER", "1");
        receiveCodeText = getIntent().getExtras().getString("baby_set_FENCE", "");
        dangerActivity = getIntent().getExtras().getString("baby_set_DANGER", "");
        fragmentMode = getIntent().getExtras().getBoolean("isFragment");
        String dev = getIntent().getExtras().getString("dev");
        tutkInfo = new Gson().fromJson(dev,
                BabyTutkInfoBean.class);
        flagType = getIntent().getExtras().getString("FLAG_AROUT");
        receiveCode = getIntent().getExtras().getInt("RECEIVE_CODE");
        fencedetTime = getIntent().getExtras().getString("FENCEDET_TIME");
        fencedetSense = getIntent().getExtras().getString("FENCEDET_SENSE");

        // Any FLAG_AROUT value other than "fence" falls into the danger-area branch, which never
        // updates the sensitivity label.
        if (flagType.equals("fence")) {
            //围栏
            restoreFenceStatus();
            updateSensitivityText();
            titleLayout.setMiddleText(activity.getResources().getString(R.string.baby_fence));
            tipsText.setText(activity.getResources().getString(R.string.set_fence_tips));
            setFenceButton.setText(activity.getResources().getString(R.string.set_fence));
            monitorTipsText.setText(activity.getResources().getString(R.string.baby_show_monitor_tips));
            monitorText.setText(activity.getResources().getString(R.string.baby_show_monitor));
        } else {
            //危险区域
            restoreDangerStatus();
            titleLayout.setMiddleText(activity.getResources().getString(R.string.dangerous_local));
            tipsText.setText(activity.getResources().getString(R.string.set_dangerous_tips));
            setFenceButton.setText(activity.getResources().getString(R.string.set_dangerous));
            monitorTipsText.setText(activity.getResources().getString(R.string.show_monitor_tips_red));
            monitorText.setText(activity.getResources().getString(R.string.show_monitor_dangerous));
        }

        // Splits "HH:MM-HH:MM" at the first dash and maps "24:00" to "00:00" on either side. For
        // example, "00:00-24:00" becomes start "00:00" and end "00:00", which are equal and so are
        // shown as all day. "08:00-20:00" is shown unchanged.
        if (!TextUtils.isEmpty(fencedetTime) && fencedetTime.contains("-")) {
            startTime = fencedetTime.substring(0, fencedetTime.indexOf("-"));
            endTime = fencedetTime.substring(fencedetTime.indexOf("-") + 1);
            if (startTime.equals("24:00")) {
                startTime = "00:00";
            }
            if (endTime.equals("24:00")) {
                endTime = "00:00";
            }
            if (startTime.equals(endTime)) {
                timeShowText.setText(activity.getResources().getString(R.string.timer_all_day));
            } else {
                timeShowText.setText(fencedetTime);
            }
        }
    }

    /**
     * Shows a one-time highlight over the set-fence button, keyed by a stored preference. The
     * value "done" is written right after show(), so the guide appears at most once even if it is
     * dismissed early. The finishing check avoids attaching an overlay to a closing window.
     */
    private void showFenceGuide() {
        if (isFinishing()) {
            return;
        }
        String key = "babypro_fence_guid";
        String guideText = SpUtils.getString(activity, key);
        if (TextUtils.isEmpty(guideText)) {
            final com.app.hubert.guide.model.RelativeGuide fenceGuide = new com.app.hubert.guide.model.RelativeGuide(R.layout.babypro_view_fence_guide, Gravity.TOP);

            com.app.hubert.guide.NewbieGuide.with(this)
                    .setLabel("BabyProFenceGuide")
                    .alwaysShow(false)
                    .addGuidePage(com.app.hubert.guide.model.GuidePage.newInstance()
                            .addHighLight(setFenceButton, HighLight.Shape.RECTANGLE, 0, 0, fenceGuide))
                    .setOnGuideChangedListener(new OnGuideChangedListener() {
                        @Override
                        public void onShowed(com.app.hubert.guide.core.Controller controller) {

                        }

                        @Override
                        public void onRemoved(com.app.hubert.guide.core.Controller controller) {
                            // onCreate gives the status bar a translucent color while the guide
                            // has not been seen, so once the overlay is removed the bar is
                            // switched back to white.
                            getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
                        }
                    })
                    .show();

            // 更新引导状态
            SpUtils.putString(activity, key, "done");
        }
    }

    /**
     * Does nothing until getCameraEventBus has supplied a camera. Because EventBus hands a sticky
     * event over during register(), onCreate must register before calling this method. It then
     * starts the camera, hooks its listeners, binds the video view and asks the device for an
     * online check.
     */
    private void attachCamera() {
        if (camera != null) {
            // 启动
            CameraCommands.sendCommand(camera, "start");
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            videoMonitor.TK_attachCamera(camera, channel);
            uid = camera.getIpAddress();
            sendCommand("CHECK_ONLINE");
        }
    }

    /**
     * Maps the device level to a label; null or any unknown value shows medium.
     */
    private void updateSensitivityText() {
        if ("1".equals(fencedetSense)) {
            sensitivityShowText.setText(activity.getResources().getString(R.string.doorbell_setting_low_sensitivity01));
        } else if ("2".equals(fencedetSense)) {
            sensitivityShowText.setText(activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
        } else if ("3".equals(fencedetSense)) {
            sensitivityShowText.setText(activity.getResources().getString(R.string.doorbell_setting_high_sensitivity01));
        } else {
            sensitivityShowText.setText(activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
        }
    }

    /**
     * Detaches the video view first so the next screen can attach the same camera. It then passes
     * connection details and the current state strings in the bundle and re-posts the camera as a
     * sticky event so the live view receives it. onResume reattaches the view when this screen
     * returns.
     */
    private void openLiveViewActivity() {
        if (videoMonitor != null) {
            videoMonitor.TK_deattachCamera();
        }
        Bundle bundle = new Bundle();
        if (camera != null) {
            bundle.putString("dev_uid", camera.getUserName()); // ID
            bundle.putString("view_acc", camera.getServerAddress()); // 账号
            bundle.putString("view_pwd", camera.getServerName()); // 密码
        }
        bundle.putInt("camera_channel", 0);
        bundle.putString("dev_res", devRes);
        bundle.putString("des_fh", devFh);
        bundle.putBoolean("isPlay", true);
        bundle.putString("baby_FENCE", fenceState);
        bundle.putString("isFence", receiveCodeText);
        bundle.putString("isDangerous", dangerActivity);
        bundle.putString("isShowFence", fenceDisplay);
        bundle.putString("isShowDangerous", dangerDisplay);
        bundle.putString("baby_TEMPERATURE", temperature);
        bundle.putString("baby_HUMIDITY", humidity);
        bundle.putString("FLAG_AROUT", flagType);
        EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(BabyProFenceActivity.this, BabyProLiveViewActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * The dialog lists high, medium and low in that order, so positions 1, 2 and 3 map to device
     * levels 3, 2 and 1 (the reverse order). Any other position only closes the dialog.
     */
    private void onSensitivitySelected(Dialog dialog, int position) {
        if (position == 1) {
            sensitivityShowText.setText(activity.getResources().getString(R.string.doorbell_setting_high_sensitivity01));
            sendCommand("SET_FENCEDET_SENSE,3");
        } else if (position == 2) {
            sensitivityShowText.setText(activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
            sendCommand("SET_FENCEDET_SENSE,2");
        } else if (position == 3) {
            sensitivityShowText.setText(activity.getResources().getString(R.string.doorbell_setting_low_sensitivity01));
            sendCommand("SET_FENCEDET_SENSE,1");
        }
        dialog.dismiss();
    }

    /**
     * Does nothing without a camera. Otherwise the command text goes through encryptIfEnabled,
     * using the camera address, and is sent on the current channel as bytes in the platform
     * default charset (UTF-8 on Android) with IO control type 800.
     */
    private void sendCommand(String command) {
        if (camera != null) {
            int type = 800;
            String content = EncryptUtils.INSTANCE.encryptIfEnabled(command, camera.getIpAddress(), true);
            camera.TK_sendIOCtrlToChannel(channel, type, content.getBytes());
        }
    }

    /**
     * Releases the video view and resets the camera codec type before the normal finish whenever a
     * camera is held.
     */
    @Override
    public void finish() {
        if (camera == null) {
            super.finish();
            return;
        }
        if (videoMonitor != null) {
            videoMonitor.TK_deattachCamera();
        }
        camera.setCodecType(0);
        super.finish();
    }

    /**
     * Sticky, so a camera posted earlier by the previous screen is delivered as soon as this
     * activity registers. Events with another key or a null value are ignored.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN,
            sticky = true
    )
    public void getCameraEventBus(KeyValueNode keyValueNode) {
        if (keyValueNode.getKey().equals("camera") && keyValueNode.getValue() != null) {
            camera = (MyCamera) keyValueNode.getValue();
            uid = camera.getIpAddress();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns every state string, including changes from device replies, to the caller under the
     * same keys that initData reads, so the caller can launch this screen again with fresh values.
     */
    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putString("baby_FENCE", fenceState);
        bundle.putString("baby_DANGER", dangerState);
        bundle.putString("baby_RES", devRes);
        bundle.putString("baby_FH", devFh);
        bundle.putString("baby_HUMIDITY", humidity);
        bundle.putString("baby_TEMPERATURE", temperature);
        bundle.putString("baby_dis_DANGER", dangerDisplay);
        bundle.putString("baby_dis_FENCE", fenceDisplay);
        bundle.putString("baby_dis_FENCE", fenceDisplay);
        bundle.putString("baby_set_FENCE", receiveCodeText);
        bundle.putString("baby_set_DANGER", dangerActivity);
        bundle.putInt("RECEIVE_CODE", receiveCode);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    /**
     * A Switch's click listener runs after it has toggled, so isChecked() already holds the user's
     * new choice.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.switch_button_fence) {
            Switch switchBtn = (Switch) view;
            // Each switch action needs the session and channel 0 connected; otherwise the switches
            // are restored from the last known device state, which undoes the user's toggle, and a
            // toast is shown.
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                if ("0".equals(receiveCodeText)) {
                    showFenceSetDialog();
                } else {
                    if (switchBtn.isChecked()) {
                        if ("fence".equals(flagType)) {
                            // Recording the action lets receiveTutkConnectMessage reverse exactly
                            // this toggle if the device answers with a failure code.
                            fenceSwitchState = "open";
                            sendCommand("DEFENCE_NOTIFY,1");
                            setControlsEnabled(true);
                        } else if ("dangerous".equals(flagType)) {
                            dangerSwitchState = "open";
                            sendCommand("INDANGER_NOTIFY,1");
                        }
                    } else {
                        if ("fence".equals(flagType)) {
                            fenceSwitchState = "close";
                            sendCommand("DEFENCE_NOTIFY,0");
                            // The command that hides the area display is posted on the main looper
                            // 200 ms after the notify command, so the two commands do not go out
                            // back to back.
                            new Handler().postDelayed(() -> hideFenceArea(), 200);
                            setControlsEnabled(false);
                        } else if ("dangerous".equals(flagType)) {
                            dangerSwitchState = "close";
                            sendCommand("INDANGER_NOTIFY,0");
                        }
                    }
                }
            } else {
                if ("fence".equals(flagType)) {
                    restoreFenceStatus();
                } else {
                    restoreDangerStatus();
                }
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (view.getId() == R.id.tv_set_fence) {
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                openLiveViewActivity();
            } else {
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (view.getId() == R.id.tv_set_fence_clean) {
            // The confirmation dialog checks the connection itself, so no check is made here.
            showCleanFenceDialog();
        } else if (view.getId() == R.id.switch_button_monitor) {
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                Switch switchBtn = (Switch) view;
                if (switchBtn.isChecked()) {
                    if ("fence".equals(flagType)) {
                        monitorFenceState = "open";
                        sendCommand("DISPLAY_FENCE_AREA,1");
                    } else if ("dangerous".equals(flagType)) {
                        monitorDangerState = "open";
                        sendCommand("DISPLAY_DANGER_AREA,1");
                    }
                } else {
                    if ("fence".equals(flagType)) {
                        monitorFenceState = "close";
                        sendCommand("DISPLAY_FENCE_AREA,0");
                    } else if ("dangerous".equals(flagType)) {
                        monitorDangerState = "close";
                        sendCommand("DISPLAY_DANGER_AREA,0");
                    }
                }
            } else {
                if ("fence".equals(flagType)) {
                    restoreFenceStatus();
                } else {
                    restoreDangerStatus();
                }
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (view.getId() == R.id.rl_sensitivity) {
            // Builds a three-choice dialog with the current label passed in; onSensitivitySelected
            // maps the chosen position to a device level.
            Dialog dialog = DialogFactory.getInstance()
                    .createThreeItemDialog(activity,
                            activity.getResources().getString(R.string.baby_sensitivity),
                            activity.getResources().getString(R.string.doorbell_setting_high_sensitivity),
                            activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity),
                            activity.getResources().getString(R.string.doorbell_setting_low_sensitivity),
                            getString(R.string.baby_setting_move01_meter),
                            getString(R.string.baby_setting_move02_meter),
                            getString(R.string.baby_setting_move03_meter),
                            sensitivityShowText.getText().toString(),
                            getResources().getString(R.string.common_dialog_cancel),
                            getResources().getString(R.string.common_dialog_save),
                            (dialogInterface, position) -> onSensitivitySelected(dialogInterface, position));
            dialog.show();
        } else if (view.getId() == R.id.ll_time) {
            showTimePicker();
        }
    }

    /**
     * The views must be bound before adjustLayoutHeights, initData and attachCamera, since all
     * three write into them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String value = SpUtils.getString(activity, "babypro_fence_guid");
        // A translucent status bar is used only while the guide is still to be shown, matching the
        // reset done when the guide is removed.
        int guideColor = TextUtils.isEmpty(value) ? R.color.black_transparent_30 : R.color.white;
        com.gyf.immersionbar.ImmersionBar.with(this).statusBarColor(guideColor).statusBarDarkFont(true).navigationBarColor(R.color.white).navigationBarDarkIcon(true).autoDarkModeEnable(true, 0.2F).init();
        setContentView(R.layout.babypro_activity_fence);
        titleLayout = (TitleLayout) findViewById(R.id.tl_link_guide);
        fenceSwitch = (Switch) findViewById(R.id.switch_button_fence);
        monitorSwitch = (Switch) findViewById(R.id.switch_button_monitor);
        videoMonitor = findViewById(R.id.videoMonitor);
        setFenceButton = (TextView) findViewById(R.id.tv_set_fence);
        cleanFenceButton = (TextView) findViewById(R.id.tv_set_fence_clean);
        monitorText = (TextView) findViewById(R.id.tv_show_monitor);
        monitorTipsText = (TextView) findViewById(R.id.tv_show_monitor_tips);
        showLayout = (ConstraintLayout) findViewById(R.id.cl_show);
        tipsText = (TextView) findViewById(R.id.tv_tips);
        timeLayout = (LinearLayout) findViewById(R.id.ll_time);
        timeText = (TextView) findViewById(R.id.tv_time);
        timeShowText = (TextView) findViewById(R.id.tv_time_show);
        sensitivityLayout = (RelativeLayout) findViewById(R.id.rl_sensitivity);
        sensitivityShowText = (TextView) findViewById(R.id.tv_sensitivity_show);
        sensitivityText = (TextView) findViewById(R.id.tv_sensitivity);
        contentLayout = findViewById(R.id.rl_content);
        adjustLayoutHeights();
        titleLayout.setOnLeftViewClickListener(this);
        setFenceButton.setOnClickListener(this);
        cleanFenceButton.setOnClickListener(this);
        fenceSwitch.setOnClickListener(this);
        monitorSwitch.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        sensitivityLayout.setOnClickListener(this);
        if (contentLayout != null) {
            contentLayout.setBackgroundResource(R.color.color_F7);
        }

        // Guarded so a second registration of the same subscriber cannot throw. Registering here
        // also delivers any sticky camera and state events before initData and attachCamera run.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        initData();

        attachCamera();

        showFenceGuide();
    }

    /**
     * Puts the camera into its suspended state. When needSnapshot is set and external storage is
     * mounted, it saves the current frame to photoRootDir/<user id>/<device
     * nickname>/thumbnail.png and posts it as sticky PNG bytes. Unregistering comes before super
     * so no event reaches a destroyed activity.
     */
    @Override
    public void onDestroy() {

        if (camera != null) {
            CameraCommands.sendCommand(camera, "suspend");
        }

        if (needSnapshot) {
            // 截图
            if (com.bridarex.baselib.util.ScreenUtils.isExternalStorageMounted()) {
                if (camera != null) {
                    String video_snapshot_path = AppConstants.photoRootDir + File.separator + SpUtils.getString(activity, "USERUID") +
                            File.separator + camera.getDeviceNickname();
                    com.blankj.utilcode.util.FileUtils.createOrExistsDir(video_snapshot_path);
                    video_snapshot_path += File.separator + "thumbnail" + ".png";
                    try {

                        // Any failure while saving or decoding the frame is printed and skipped,
                        // so destroy always goes on to unregister.
                        boolean snapshot = camera.TK_setSnapshotByCurrentBitmap(channel, video_snapshot_path, Long.MAX_VALUE, false);
                        if (snapshot) {
                            LogUtils2.debugTagged("截图", "截图成功");
                            Bitmap bitmap = BitmapFactory.decodeFile(video_snapshot_path);
                            EventBus.getDefault().postSticky(new SnapshotEvent(com.bridarex.baselib.util.ScreenUtils.bitmapToPngBytes(bitmap), uid, channel));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onLeftViewClick(View v) {
        onBackPressed();
    }

    /**
     * Reattaches the video view that openLiveViewActivity detached before leaving this screen.
     */
    @Override
    public void onResume() {
        if (camera != null) {
            videoMonitor.TK_attachCamera(camera, channel);
        }
        super.onResume();
    }

    /**
     * Applies a JSON state reply from the device. Only non-null fields overwrite the current
     * values, so a partial reply keeps the earlier state. An empty or null label is ignored apart
     * from hiding the loading view.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN,
            sticky = true
    )
    public void receiveIOCtrlMessage(LabelHolder labelHolder) {
        hideLoading();
        if (labelHolder.getLabel() != null && labelHolder.getLabel().length() > 0) {
            String ioCtrlMsg = labelHolder.getLabel();
            tutkInfo = new Gson().fromJson(ioCtrlMsg, BabyTutkInfoBean.class);
            if (tutkInfo.getDANGER() != null)
                dangerState = tutkInfo.getDANGER();
            if (tutkInfo.getFENCE() != null)
                fenceState = tutkInfo.getFENCE();
            if (tutkInfo.getDANGER_DISPLAY() != null)
                dangerDisplay = tutkInfo.getDANGER_DISPLAY();
            if (tutkInfo.getFENCE_DISPLAY() != null)
                fenceDisplay = tutkInfo.getFENCE_DISPLAY();
            if (tutkInfo.getFENCE_ACTIVITY() != null)
                receiveCodeText = tutkInfo.getFENCE_ACTIVITY();
            if (tutkInfo.getFENCEDET_SENSE() != null) {
                fencedetSense = tutkInfo.getFENCEDET_SENSE();
                updateSensitivityText();
            }
            // Uses the same dash split and "24:00" to "00:00" mapping as initData, so the two
            // displays agree.
            if (tutkInfo.getFENCEDET_TIME() != null && tutkInfo.getFENCEDET_TIME().contains("-")) {
                fencedetTime = tutkInfo.getFENCEDET_TIME();
                startTime = fencedetTime.substring(0, fencedetTime.indexOf("-"));
                endTime = fencedetTime.substring(fencedetTime.indexOf("-") + 1);
                if (startTime.equals("24:00")) {
                    startTime = "00:00";
                }
                if (endTime.equals("24:00")) {
                    endTime = "00:00";
                }
                if (startTime.equals(endTime)) {
                    timeShowText.setText(activity.getResources().getString(R.string.timer_all_day));
                } else {
                    timeShowText.setText(fencedetTime);
                }
            }
            if (tutkInfo.getDANGER_ACTIVITY() != null)
                dangerActivity = tutkInfo.getDANGER_ACTIVITY();

            // Called last so the switches see every field this reply updated.
            refreshSwitchStates();
        }
    }

    /**
     * Handles a command result code. Codes 1 and 2 are kept as success. Any other code flips each
     * switch back against the user's last recorded action; for example, if fenceSwitchState is
     * "open" and code 0 arrives, the main switch is unchecked again. The sub-controls' enablement
     * is not rolled back here.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN,
            sticky = true
    )
    public void receiveTutkConnectMessage(CountHolder countHolder) {
        receiveCode = countHolder.getCount();
        hideLoading();
        // 连接失败时将开关恢复到操作前的状态
        if (2 != receiveCode && 1 != receiveCode) {
            if ("fence".equals(flagType)) {
                if (fenceSwitchState.equals("open")) {
                    fenceSwitch.setChecked(false);
                } else if (fenceSwitchState.equals("close")) {
                    fenceSwitch.setChecked(true);
                }

                if (monitorFenceState.equals("open")) {
                    monitorSwitch.setChecked(false);
                } else if (monitorFenceState.equals("close")) {
                    monitorSwitch.setChecked(true);
                }
            }
            if ("dangerous".equals(flagType)) {
                if (dangerSwitchState.equals("open")) {
                    fenceSwitch.setChecked(false);
                } else if (dangerSwitchState.equals("close")) {
                    fenceSwitch.setChecked(true);
                }

                if (monitorDangerState.equals("open")) {
                    monitorSwitch.setChecked(false);
                } else if (monitorDangerState.equals("close")) {
                    monitorSwitch.setChecked(true);
                }
            }
        }
    }

    /**
     * Sets the switches from the device's danger values only; values other than "1" or "0" leave a
     * switch as it is.
     */
    public final void restoreDangerStatus() {
        if ("1".equals(dangerState)) {
            fenceSwitch.setChecked(true);
        } else if ("0".equals(dangerState)) {
            fenceSwitch.setChecked(false);
        }
        if ("1".equals(dangerDisplay)) {
            monitorSwitch.setChecked(true);
        } else if ("0".equals(dangerDisplay)) {
            monitorSwitch.setChecked(false);
        }
    }

    /**
     * Same as restoreDangerStatus but for fence values, and it also enables or disables the
     * sub-controls to match the alert state.
     */
    public final void restoreFenceStatus() {
        if ("1".equals(fenceState)) {
            fenceSwitch.setChecked(true);
            setControlsEnabled(true);
        } else if ("0".equals(fenceState)) {
            fenceSwitch.setChecked(false);
            setControlsEnabled(false);
        }
        if ("1".equals(fenceDisplay)) {
            monitorSwitch.setChecked(true);
        } else if ("0".equals(fenceDisplay)) {
            monitorSwitch.setChecked(false);
        }
    }

    /**
     * Separate method so it can be run as the delayed action in onClick after the fence alert is
     * turned off.
     */
    public final void hideFenceArea() {
        sendCommand("DISPLAY_FENCE_AREA,0");
    }
}
