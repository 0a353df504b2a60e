/*
 * Drives a camera settings screen that configures either the fence area or the dangerous area,
 * chosen by the FLAG_AROUT extra stored in mode. The starting state comes from intent extras. The
 * camera itself arrives as a sticky EventBus KeyValueRecord and is attached to the embedded
 * VideoMonitor. User actions become short text commands that sendCommand pushes to the camera over
 * the IO control channel. Device replies arrive as sticky LabelHolder events carrying JSON, which
 * refresh the shared state fields and switches. CountHolder events with a code other than 1 or 2
 * roll back the last toggle. On back, the current state fields are handed to the caller as an
 * activity result using the same keys readIntentExtras reads.
 */
package com.landador.obvera.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BaseBundle;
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
import com.gyf.immersionbar.ImmersionBar;
import com.google.gson.Gson;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.SpUtils;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DialogFactory;
import com.bridarex.baselib.view.TitleLayout;
import com.landador.obvera.R;
import com.landador.obvera.bean.BabyTutkInfoBean;
import com.tutk.IOTC.VideoMonitor;

import java.io.File;

import org.greenrobot.eventbus.ThreadMode;

import com.app.hubert.guide.listener.OnGuideChangedListener;

import app.reminder.CountHolder;
import app.reminder.SnapshotEvent;
import app.reminder.LabelHolder;
import app.reminder.KeyValueRecord;

import app.dialog.TimeRangeDialog;

import app.config.AppConstants;

import command.CameraCommands;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import listener.DialogActionListener;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.model.RelativeGuide;

/**
 * One activity serves both modes: every handler branches on mode, and the same two switches and
 * texts are relabelled in readIntentExtras.
 */
@Route(path = "/baby/BabyFenceActivity")
public class BabyFenceActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener, View.OnClickListener {
    public TitleLayout titleLayout;
    public Switch fenceSwitch, monitorSwitch;
    public VideoMonitor videoMonitor;
    public MyCamera camera = null;
    public int channel;
    public String uid;
    /**
     * Holds "fence" or "dangerous". readIntentExtras overwrites it from the FLAG_AROUT extra, and
     * any value other than "fence" takes the dangerous branches there.
     */
    public String mode = "fence";//fence,dangerous
    public TextView setFenceButton, cleanFenceButton, tipsText;
    /**
     * Device-reported on/off state as the strings "1" or "0". Intent extras default both to "1"
     * when absent.
     */
    public String fenceState, dangerState;
    public BabyTutkInfoBean tutkInfo;
    /**
     * Records the user's last toggle as "open" or "close". It stays "" until the switch is
     * clicked, so refreshSwitchStates and receiveTutkConnectMessage can tell a pending user change
     * from the device-reported state.
     */
    public String fenceSwitchState = "", dangerSwitchState = "";
    /**
     * Last code from a CountHolder event, returned to the caller on back press.
     */
    public int receiveCode;
    public String res;
    public String fh;
    public String humidity, temperature;
    public String dangerDisplay, fenceDisplay;
    /**
     * Same open/close bookkeeping as fenceSwitchState, but for the area-display switch.
     */
    public String fenceMonitorState = "", dangerMonitorState = "";
    /**
     * A fenceSetting of "0" is treated as "no fence area drawn yet": the fence switch then opens
     * showFenceDialog, and refreshSwitchStates disables every control.
     */
    public String fenceSetting = "", dangerSetting;
    public TextView showMonitorText, showMonitorTipsText;
    /**
     * Gates the thumbnail snapshot taken in onDestroy.
     */
    public boolean add_monitor_snapshot = false;
    public ConstraintLayout showLayout;
    public RelativeLayout sensitivityLayout, bottomLayout;
    public TextView timeText, timeShowText;
    public LinearLayout timeLayout;
    /**
     * Detection window as "HH:mm" strings, parsed from a "start-end" value such as "22:00-06:00".
     */
    public String startTime, endTime;
    public String fencedetTime, fencedetSense;
    public TextView sensitivityText, sensitivityShowText;
    /**
     * Picker positions for startTime and endTime, recomputed each time the time dialog opens.
     */
    public int startIndex, endIndex;

    /**
     * Maps the dialog row to a level in reverse order: row 1 (high) sends 3, row 2 sends 2, and
     * row 3 (low) sends 1. This matches updateSensitivityText, where "3" reads as high. Any other
     * row only dismisses the dialog.
     */
    private void onSensitivitySelected(Dialog dialog, int which) {
        if (which == 1) {
            sensitivityShowText.setText(mActivity.getResources().getString(R.string.doorbell_setting_high_sensitivity01));
            sendCommand("SET_FENCEDET_SENSE,3");
        } else if (which == 2) {
            sensitivityShowText.setText(mActivity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
            sendCommand("SET_FENCEDET_SENSE,2");
        } else if (which == 3) {
            sensitivityShowText.setText(mActivity.getResources().getString(R.string.doorbell_setting_low_sensitivity01));
            sendCommand("SET_FENCEDET_SENSE,1");
        }
        dialog.dismiss();
    }

    /**
     * Silently drops the command while no camera has been delivered. Otherwise the text goes
     * through EncryptUtils with the camera's getIpAddress() value, is turned into bytes with the
     * platform default charset, and is sent on the current channel. Every command in this screen
     * uses type 800.
     */
    private void sendCommand(String commandLine) {
        if (camera != null) {
            String encrypted = EncryptUtils.INSTANCE.encryptIfEnabled(
                    commandLine,
                    camera.getIpAddress(), true);
            byte[] command = encrypted.getBytes();
            camera.TK_sendIOCtrlToChannel(channel, 800, command);
        }
    }

    /**
     * Greys or blackens the three labels alongside the enabled flags, so the disabled look stays
     * in step with the clickable state.
     */
    private void setControlsEnabled(boolean enabled) {
        sensitivityLayout.setEnabled(enabled);
        timeLayout.setEnabled(enabled);
        showLayout.setEnabled(enabled);
        monitorSwitch.setEnabled(enabled);

        if (!enabled) {
            int grayColor = getResources().getColor(R.color.basis_gray);
            sensitivityText.setTextColor(grayColor);
            timeText.setTextColor(grayColor);
            showMonitorText.setTextColor(grayColor);
        } else {
            int blackColor = getResources().getColor(R.color.basis_black);
            sensitivityText.setTextColor(blackColor);
            timeText.setTextColor(blackColor);
            showMonitorText.setTextColor(blackColor);
        }
    }

    /**
     * Reconciles the switches after a device reply. The user's recorded toggle and the device
     * value are OR-ed, so "open" or a "1" wins. For example, fenceSwitchState "close" with
     * fenceState "1" still leaves the switch checked. In fence mode, an unset area ("0") overrides
     * everything and locks the display switch off. Dangerous mode only changes checked states and
     * never enabled states.
     */
    private void refreshSwitchStates() {
        // 根据设备返回的状态同步开关
        if ("fence".equals(mode)) {
            if ("0".equals(fenceSetting)) {
                // 未设置防区
                fenceSwitch.setChecked(false);
                setControlsEnabled(false);
                showLayout.setEnabled(false);
                monitorSwitch.setChecked(false);
                monitorSwitch.setEnabled(false);
            } else {
                // 开关状态
                if (fenceSwitchState.equals("open") || "1".equals(fenceState)) {
                    fenceSwitch.setChecked(true);
                    setControlsEnabled(true);
                    showLayout.setEnabled(true);
                    monitorSwitch.setEnabled(true);
                } else if (fenceSwitchState.equals("close") || "0".equals(fenceState)) {
                    fenceSwitch.setChecked(false);
                    setControlsEnabled(false);
                }

                // 开关状态更新
                if (fenceMonitorState.equals("open") || "1".equals(fenceDisplay)) {
                    monitorSwitch.setChecked(true);
                    showLayout.setEnabled(true);
                    monitorSwitch.setEnabled(true);
                } else if (fenceMonitorState.equals("close") || "0".equals(fenceDisplay)) {
                    monitorSwitch.setEnabled(true);
                    monitorSwitch.setChecked(false);
                }
            }
        }
        if ("dangerous".equals(mode)) {
            // 开关状态
            if (dangerSwitchState.equals("open") || "1".equals(dangerState)) {
                fenceSwitch.setChecked(true);
            } else if (dangerSwitchState.equals("close") || "0".equals(dangerState)) {
                fenceSwitch.setChecked(false);
            }
            // 开关状态更新
            if (dangerMonitorState.equals("open") || "1".equals(dangerDisplay)) {
                monitorSwitch.setChecked(true);
            } else if (dangerMonitorState.equals("close") || "0".equals(dangerDisplay)) {
                monitorSwitch.setChecked(false);
            }
        }
    }

    /**
     * Sizes the video view to full screen width and a 9:16 share of the width in dp. The division
     * is integer before the float conversion: a 360 dp screen gives 3240 / 16 = 202 dp, not 202.5.
     * The same size is applied to the set-area button.
     */
    private void adjustLayoutSize() {
        // 调整播放窗口的大小，采用9:16
        int width1 = ScreenUtils.getScreenWidthDp(mActivity) * 9;
        float v = width1 / 16;
        // The layout params are changed in place during onCreate, before the first layout pass.
        ViewGroup.LayoutParams layoutParams = videoMonitor.getLayoutParams();
        layoutParams.width = com.blankj.utilcode.util.ScreenUtils.getScreenWidth();
        layoutParams.height = ScreenUtils.dpToPx(mActivity, v);

        int width2 = ScreenUtils.getScreenWidthDp(mActivity) * 9;
        float v2 = width2 / 16;
        ViewGroup.LayoutParams layoutParams2 = setFenceButton.getLayoutParams();
        layoutParams2.width = com.blankj.utilcode.util.ScreenUtils.getScreenWidth();
        layoutParams2.height = ScreenUtils.dpToPx(mActivity, v2);
    }

    /**
     * Asks for confirmation before clearing the drawn area. The persistent dialog must be
     * dismissed through its own buttons.
     */
    private void showCleanFenceDialog() {
        String content = mActivity.getResources().getString(R.string.fence_clean_dialog_tips);
        String cancel = mActivity.getResources().getString(R.string.Cancel);
        String confirm = mActivity.getResources().getString(R.string.dialog_positive_button_ok);
        CommonDialog.getOrCreate(mActivity).setContentAndColor(content, mActivity.getResources().getColor(R.color.basis_black)).setCancelTextAndColor(cancel, mActivity.getResources().getColor(R.color.basis_gray)).setConfirmTextAndColor(confirm, mActivity.getResources().getColor(R.color.color_remove)).setPersistent(true).setListener(new DialogActionListener() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                // Connection is checked again at confirm time, because the device can drop while
                // the dialog is open.
                if (camera != null && camera.TK_isSessionConnected()) {
                    if (camera.TK_isChannelConnected(0)) {
                        // 清除区域信息
                        String str = "ADD_FENCE_AREA,0,4,0,0,0,1,1,0,1,1";
                        // Sends a fixed ADD_FENCE_AREA argument list to reset the area.
                        sendCommand(str);
                        // 重新挂载摄像机以刷新画面
                        if (videoMonitor != null) {
                            // Detaching and reattaching the camera forces the preview to restart
                            // after the area change.
                            videoMonitor.TK_deattachCamera();
                            videoMonitor.TK_attachCamera(camera, channel);
                        }
                    } else {
                        ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
                    }
                } else {
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
                }
            }
        }).show();
    }

    /**
     * Opens the start/end time picker seeded from the current window. The two indices come from
     * different DateTimeHelper lookups, and both lists come from DateTimeHelper as well.
     */
    private void showTimePicker() {
        startIndex = DateTimeHelper.indexOfTimeSlot(startTime);
        endIndex = DateTimeHelper.indexOfHourMinute(endTime);
        TimeRangeDialog.create(mActivity).setTitles(StringUtils.getString(R.string.baby_work_time_start_time), StringUtils.getString(R.string.baby_work_time_end_time), ColorUtils.getColor(R.color.dialog_title_color)).setCancelButton(StringUtils.getString(R.string.common_dialog_cancel), ColorUtils.getColor(R.color.dialog_cancel_color)).setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm), ColorUtils.getColor(R.color.dialog_confirm_color)).setData(DateTimeHelper.getTimeSlotsCopy(), DateTimeHelper.getTimeSlots(), startIndex, endIndex).setListener(new TimeRangeDialog.OnTimeRangeSetListener() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(Dialog dialog, String start, String end, int startEndIndex, int endEndIndex) {
                // The confirmed values are stored before the command is built, so a later reopen
                // starts from the new selection.
                startIndex = startEndIndex;
                endIndex = endEndIndex;
                startTime = start;
                endTime = end;
                dialog.dismiss();

                String timeShow = String.format("%s-%s", startTime, endTime);
                // Identical ends, or exactly 00:00 to 24:00, are shown as all day. Otherwise the
                // label reads like "08:00-20:00".
                if (startTime.equals(endTime) || (startTime.equals("00:00") && endTime.equals("24:00"))) {
                    timeShowText.setText(mActivity.getResources().getString(R.string.timer_all_day));
                } else {
                    timeShowText.setText(timeShow);
                }

                // Produces commands such as "SET_FENCEDET_TIME,08:00,20:00", using the picker
                // strings unchanged.
                String str = "SET_FENCEDET_TIME," + startTime + "," + endTime;
                sendCommand(str);
            }
        }).show(mActivity);
    }

    /**
     * 隐藏设防区域
     */
    private void hideFenceArea() {
        // Run from onClick through a 200 ms delayed post after DEFENCE_NOTIFY,0, so the two
        // commands are not sent back to back.
        String String = "DISPLAY_FENCE_AREA,0";
        sendCommand(String);
    }

    /**
     * Shown when the fence switch is tapped while no area is set.
     */
    private void showFenceDialog() {
        String content = mActivity.getResources().getString(R.string.fence_dialog_tips);
        String cancel = mActivity.getResources().getString(R.string.Cancel);
        String confirm = mActivity.getResources().getString(R.string.fence_dialog_tips_set);
        CommonDialog.getOrCreate(mActivity).setContentAndColor(content, mActivity.getResources().getColor(R.color.basis_black)).setCancelTextAndColor(cancel, mActivity.getResources().getColor(R.color.basis_gray)).setConfirmTextAndColor(confirm, mActivity.getResources().getColor(R.color.color_remove)).setPersistent(true).setListener(new DialogActionListener() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                // The click has already toggled the switch on, so cancelling has to uncheck it by
                // hand.
                fenceSwitch.setChecked(false);
            }

            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                // Confirming takes the user to the live view through openLiveView.
                openLiveView();
            }
        }).show();
    }

    /**
     * Must run after the views are found in onCreate, because it writes labels and switch states
     * directly. The state and display extras default to "1", and the setting extras default to "".
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        BaseBundle bundle = intent.getExtras();
        fenceState = bundle.getString("baby_FENCE", "1");
        dangerState = bundle.getString("baby_DANGER", "1");
        res = bundle.getString("baby_RES");
        fh = bundle.getString("baby_FH");
        humidity = bundle.getString("baby_HUMIDITY");
        temperature = bundle.getString("baby_TEMPERATURE");
        fenceDisplay = bundle.getString("baby_dis_FENCE", "1");
        dangerDisplay = bundle.getString("baby_dis_DANGER", "1");
        fenceSetting = bundle.getString("baby_set_FENCE", "");
        dangerSetting = bundle.getString("baby_set_DANGER", "");
        String tutkStr = bundle.getString("dev");
        Gson gson = new Gson();
        // The "dev" extra is JSON parsed into BabyTutkInfoBean with Gson.
        tutkInfo = gson.fromJson(tutkStr, BabyTutkInfoBean.class);
        mode = bundle.getString("FLAG_AROUT");
        receiveCode = bundle.getInt("RECEIVE_CODE");
        fencedetTime = bundle.getString("FENCEDET_TIME");
        fencedetSense = bundle.getString("FENCEDET_SENSE");

        // mode is dereferenced here, so FLAG_AROUT is expected to be present in the extras.
        if (mode.equals("fence")) {
            restoreFenceState();
            updateSensitivityText();
            titleLayout.setMiddleText(mActivity.getResources().getString(R.string.baby_fence));
            tipsText.setText(mActivity.getResources().getString(R.string.set_fence_tips));
            setFenceButton.setText(mActivity.getResources().getString(R.string.set_fence));
            showMonitorTipsText.setText(mActivity.getResources().getString(R.string.baby_show_monitor_tips));
            showMonitorText.setText(mActivity.getResources().getString(R.string.baby_show_monitor));
        } else {
            restoreDangerState();
            titleLayout.setMiddleText(mActivity.getResources().getString(R.string.dangerous_local));
            tipsText.setText(mActivity.getResources().getString(R.string.set_dangerous_tips));
            setFenceButton.setText(mActivity.getResources().getString(R.string.set_dangerous));
            showMonitorTipsText.setText(mActivity.getResources().getString(R.string.show_monitor_tips_red));
            showMonitorText.setText(mActivity.getResources().getString(R.string.show_monitor_dangerous));
        }
        // 范围时间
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
                timeShowText.setText(mActivity.getResources().getString(R.string.timer_all_day));
            } else {
                timeShowText.setText(fencedetTime);
            }
        }
    }

    /**
     * 显示新手指导
     */
    private void showGuide() {
        // 新手引导数据
        if (!isFinishing() && TextUtils.isEmpty(SpUtils.getString(this, "baby_fence_guid"))) {
            NewbieGuide.with(this).setLabel("BabyFenceGuide").alwaysShow(false).addGuidePage(com.app.hubert.guide.model.GuidePage.newInstance().addHighLight(setFenceButton, HighLight.Shape.RECTANGLE, 0, 0, new RelativeGuide(R.layout.baby_view_fence_guide, Gravity.TOP))).setOnGuideChangedListener(new OnGuideChangedListener() {
                @Override
                public void onShowed(com.app.hubert.guide.core.Controller guideController) {
                    // 新手引导时设置状态栏颜色为白色
                    getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
                }

                @Override
                public void onRemoved(com.app.hubert.guide.core.Controller guideController) {
                }
            }).show();
            // 保存已经完成新手指导，新手指导只显示一次
            SpUtils.putString(mActivity, "baby_fence_guid", "done");
        }
    }

    /**
     * Depends on the sticky camera event having been delivered during EventBus registration in
     * onCreate. Without it, nothing is started and no command is sent.
     */
    private void connectCamera() {
        if (camera != null) {
            // Starts the camera, registers the camera's own listeners, and attaches the video
            // before CHECK_ONLINE is sent.
            CameraCommands.sendCommand(camera, "start");
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            videoMonitor.TK_attachCamera(camera, channel);
            uid = camera.getIpAddress();
            sendCommand("CHECK_ONLINE");
        }
    }

    /**
     * Only "1" or "0" move a switch, so any other value leaves the current checked state
     * untouched. onClick calls this to undo a toggle made while the device is offline.
     */
    private void restoreDangerState() {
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
     * Same as restoreDangerState, plus enabling or disabling the fence controls to match.
     */
    private void restoreFenceState() {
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
     * Anything other than "1", "2" or "3", including null, is displayed as medium.
     */
    private void updateSensitivityText() {
        if ("1".equals(fencedetSense)) {
            sensitivityShowText.setText(mActivity.getResources().getString(R.string.doorbell_setting_low_sensitivity01));
        } else if ("2".equals(fencedetSense)) {
            sensitivityShowText.setText(mActivity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
        } else if ("3".equals(fencedetSense)) {
            sensitivityShowText.setText(mActivity.getResources().getString(R.string.doorbell_setting_high_sensitivity01));
        } else {
            sensitivityShowText.setText(mActivity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
        }
    }

    /**
     * Detaches the preview first, then opens BabyLiveViewActivity with the device credentials and
     * the current state. onResume reattaches when this screen returns.
     */
    private void openLiveView() {
        // 实时画面为单独的窗口播放
        if (videoMonitor != null) {
            videoMonitor.TK_deattachCamera();
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (camera != null) {
            // The bundle keys are filled from getUserName, getServerAddress and getServerName in
            // that pairing.
            bundle.putString("dev_uid", camera.getUserName());
            bundle.putString("view_acc", camera.getServerAddress());
            bundle.putString("view_pwd", camera.getServerName());
        }
        // The live view is always opened on channel 0, whatever the channel field holds.
        bundle.putInt("camera_channel", 0);
        bundle.putString("dev_res", res);
        bundle.putString("des_fh", fh);
        bundle.putBoolean("isPlay", true);
        bundle.putString("baby_FENCE", fenceState);
        bundle.putString("isFence", fenceSetting);
        bundle.putString("isDangerous", dangerSetting);
        bundle.putString("isShowFence", fenceDisplay);
        bundle.putString("isShowDangerous", dangerDisplay);
        bundle.putString("baby_TEMPERATURE", temperature);
        bundle.putString("baby_HUMIDITY", humidity);
        bundle.putString("FLAG_AROUT", mode);
        // 通知实时Activity摄像机更新订阅
        EventBus.getDefault().post(new KeyValueRecord("camera", camera));
        intent.putExtras(bundle);
        intent.setClass(this, BabyLiveViewActivity.class);
        // Request code 1. The result is not read in onActivityResult.
        startActivityForResult(intent, 1);
    }

    /**
     * Releases the preview and resets the codec type to 0 before the activity closes. This only
     * happens when a camera was delivered.
     */
    @Override
    public void finish() {
        if (camera != null) {
            if (videoMonitor != null) {
                videoMonitor.TK_deattachCamera();
            }
            camera.setCodecType(0);
        }
        super.finish();
    }

    /**
     * 接收传递过来的摄像机
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueRecord event) {
        if (event.getKey().equals("camera") && event.getValue() != null) {
            camera = (MyCamera) event.getValue();
            uid = camera.getIpAddress();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns every state field under the keys readIntentExtras reads, so the caller can reopen
     * this screen with the latest device state.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("baby_FENCE", fenceState);
        bundle.putString("baby_DANGER", dangerState);
        bundle.putString("baby_RES", res);
        bundle.putString("baby_FH", fh);
        bundle.putString("baby_HUMIDITY", humidity);
        bundle.putString("baby_TEMPERATURE", temperature);
        bundle.putString("baby_dis_DANGER", dangerDisplay);
        bundle.putString("baby_dis_FENCE", fenceDisplay);
        bundle.putString("baby_dis_FENCE", fenceDisplay);
        bundle.putString("baby_set_FENCE", fenceSetting);
        bundle.putString("baby_set_DANGER", dangerSetting);
        bundle.putInt("RECEIVE_CODE", receiveCode);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Switch has already flipped its checked state when onClick runs, so isChecked() gives the
        // state the user asked for.
        if (v.getId() == R.id.switch_button_fence) { // 防区开关
            Switch mSwitch = (Switch) v;
            // 判断设备是否在线，给出提示，避免误操作
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                if ("0".equals(fenceSetting)) {
                    // 没有设防区弹出提示
                    showFenceDialog();
                } else if (mSwitch.isChecked()) {
                    if ("fence".equals(mode)) {
                        // The open/close string is recorded before sending, so a failing
                        // CountHolder code can flip the switch back.
                        fenceSwitchState = "open";
                        // 开
                        String str = "DEFENCE_NOTIFY,1";
                        sendCommand(str);
                        setControlsEnabled(true);
                    } else if ("dangerous".equals(mode)) {
                        dangerSwitchState = "open";
                        // 开
                        String str = "INDANGER_NOTIFY,1";
                        sendCommand(str);
                    }
                } else {
                    if ("fence".equals(mode)) {
                        fenceSwitchState = "close";
                        String str = "DEFENCE_NOTIFY,0";
                        sendCommand(str);
                        // Turning the fence off also hides the drawn area 200 ms later and greys
                        // the controls. The display state is marked closed without unchecking its
                        // switch here.
                        new Handler().postDelayed(this::hideFenceArea, 200);
                        //关
                        setControlsEnabled(false);
                        fenceMonitorState = "close";
                    } else if ("dangerous".equals(mode)) {
                        dangerSwitchState = "close";
                        // 关
                        String str = "INDANGER_NOTIFY,0";
                        sendCommand(str);
                    }
                }
            } else {
                // 恢复发送前的状态
                if ("fence".equals(mode)) {
                    restoreFenceState();
                } else {
                    restoreDangerState();
                }
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (v.getId() == R.id.tv_set_fence) {
            // The live view is only opened for a connected device, because that is where the area
            // is set up.
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                openLiveView();
            } else {
                //提示设备不在线
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (v.getId() == R.id.tv_set_fence_clean) {
            showCleanFenceDialog();
        } else if (v.getId() == R.id.switch_button_monitor) { // 显示开关
            Switch mSwitch = (Switch) v;
            // Same connectivity guard as the fence switch, but it returns early so that no display
            // command is sent.
            if (camera == null || !camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0)) {
                // 恢复发送前的状态
                if ("fence".equals(mode)) {
                    restoreFenceState();
                } else {
                    restoreDangerState();
                }
                // 提示设备不在线
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
                // 不在线不发送命令
                return;
            }
            if (mSwitch.isChecked()) {
                if ("fence".equals(mode)) {
                    fenceMonitorState = "open";
                    String str = "DISPLAY_FENCE_AREA,1";
                    sendCommand(str);
                } else if ("dangerous".equals(mode)) {
                    dangerMonitorState = "open";
                    String str = "DISPLAY_DANGER_AREA,1";
                    sendCommand(str);
                }
            } else {
                if ("fence".equals(mode)) {
                    fenceMonitorState = "close";
                    String str = "DISPLAY_FENCE_AREA,0";
                    sendCommand(str);
                } else if ("dangerous".equals(mode)) {
                    dangerMonitorState = "close";
                    String str = "DISPLAY_DANGER_AREA,0";
                    sendCommand(str);
                }
            }
        } else if (v.getId() == R.id.rl_sensitivity) {
            // Builds a three-choice dialog with distance hints and passes the current sensitivity
            // label. The selected row is handled by onSensitivitySelected.
            DialogFactory.getInstance().createThreeItemDialog(mActivity, mActivity.getResources().getString(R.string.baby_sensitivity), mActivity.getResources().getString(R.string.doorbell_setting_high_sensitivity), mActivity.getResources().getString(R.string.doorbell_setting_medium_sensitivity), mActivity.getResources().getString(R.string.doorbell_setting_low_sensitivity), getString(R.string.baby_setting_move01_meter), getString(R.string.baby_setting_move02_meter), getString(R.string.baby_setting_move03_meter), sensitivityShowText.getText().toString(), getResources().getString(R.string.Cancel), getResources().getString(R.string.common_dialog_save), (dialog, which) -> onSensitivitySelected(dialog, which)).show();
        } else if (v.getId() == R.id.ll_time) {
            showTimePicker();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int barColor;
        // A missing guide flag means the guide is about to be shown, so the status bar starts
        // translucent dark instead of white.
        if (TextUtils.isEmpty(SpUtils.getString(mActivity, "baby_fence_guid"))) {
            barColor = R.color.black_transparent_30;
        } else {
            barColor = R.color.white;
        }
        ImmersionBar.with(this).statusBarColor(barColor).statusBarDarkFont(true).navigationBarColor(R.color.white).navigationBarDarkIcon(true).autoDarkModeEnable(true, 0.2f).init();
        setContentView(R.layout.baby_activity_fence);
        titleLayout = findViewById(R.id.tl_link_guide);
        fenceSwitch = findViewById(R.id.switch_button_fence);
        monitorSwitch = findViewById(R.id.switch_button_monitor);
        videoMonitor = findViewById(R.id.videoMonitor);
        setFenceButton = findViewById(R.id.tv_set_fence);
        cleanFenceButton = findViewById(R.id.tv_set_fence_clean);
        bottomLayout = findViewById(R.id.bottomLayout);
        showMonitorText = findViewById(R.id.tv_show_monitor);
        showMonitorTipsText = findViewById(R.id.tv_show_monitor_tips);
        showLayout = findViewById(R.id.cl_show);
        tipsText = findViewById(R.id.tv_tips);
        timeLayout = findViewById(R.id.ll_time);
        timeText = findViewById(R.id.tv_time);
        timeShowText = findViewById(R.id.tv_time_show);
        sensitivityLayout = findViewById(R.id.rl_sensitivity);
        sensitivityShowText = findViewById(R.id.tv_sensitivity_show);
        sensitivityText = findViewById(R.id.tv_sensitivity);
        // 调整播放窗口的大小
        adjustLayoutSize();
        titleLayout.setOnLeftViewClickListener(this);
        setFenceButton.setOnClickListener(this);
        fenceSwitch.setOnClickListener(this);
        monitorSwitch.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        cleanFenceButton.setOnClickListener(this);
        sensitivityLayout.setOnClickListener(this);
        if (bottomLayout != null) {
            bottomLayout.setBackgroundResource(R.color.color_F7);
        }
        // Registration comes before readIntentExtras and connectCamera so the sticky camera is
        // already in place. A stored sticky LabelHolder is also applied at this point, and
        // readIntentExtras then overwrites the same fields from the intent.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // 初始化控件的值
        readIntentExtras();
        // 初始化相机
        connectCamera();
        showGuide();
    }

    @Override
    public void onDestroy() {
        if (camera != null) {
            // Suspends the camera stream before any snapshot work.
            CameraCommands.sendCommand(camera, "suspend");
        }
        if (add_monitor_snapshot && ScreenUtils.isExternalStorageMounted()) {
            if (camera != null) {
                // The snapshot path is photoRootDir/USERUID/device nickname/thumbnail.png. The
                // directory is created first if it does not exist.
                String deviceFolder = AppConstants.photoRootDir + File.separator + SpUtils.getString(mActivity, "USERUID") + File.separator + camera.getDeviceNickname();
                com.blankj.utilcode.util.FileUtils.createOrExistsDir(deviceFolder);
                String snapshotPath = deviceFolder + File.separator + "thumbnail.png";
                try {
                    // Only when this call reports true is the file decoded and posted as PNG bytes
                    // with uid and channel. Any exception is printed and the destroy continues.
                    boolean needSetLabel = camera.TK_setSnapshotByCurrentBitmap(channel, snapshotPath, Long.MAX_VALUE, false);
                    if (needSetLabel) {
                        Bitmap bitMap = BitmapFactory.decodeFile(snapshotPath);
                        EventBus.getDefault().post(new SnapshotEvent(ScreenUtils.bitmapToPngBytes(bitMap), uid, channel));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Unregisters so that later sticky posts no longer reach this finished activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onLeftViewClick(View view) {
        onBackPressed();
    }

    @Override
    public void onResume() {
        // Reattaches the preview on every resume, which also restores it after openLiveView
        // detached it.
        if (camera != null) {
            videoMonitor.TK_attachCamera(camera, channel);
        }
        super.onResume();
    }

    /**
     * 订阅发送命令收到的结果
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder holder) {
        // Any reply ends the loading indicator, even an empty label, which is otherwise ignored.
        hideLoading();
        if (holder.getLabel() != null && holder.getLabel().length() > 0) {
            String tutk_Str = holder.getLabel();
            Gson gson = new Gson();
            // Each non-null field of the parsed reply replaces the matching state field. Missing
            // fields keep their previous value.
            tutkInfo = gson.fromJson(tutk_Str, BabyTutkInfoBean.class);
            if (tutkInfo.getDANGER() != null) {
                dangerState = tutkInfo.getDANGER();
            }
            if (tutkInfo.getFENCE() != null) {
                fenceState = tutkInfo.getFENCE();
            }
            if (tutkInfo.getDANGER_DISPLAY() != null) {
                dangerDisplay = tutkInfo.getDANGER_DISPLAY();
            }
            if (tutkInfo.getFENCE_DISPLAY() != null) {
                fenceDisplay = tutkInfo.getFENCE_DISPLAY();
            }
            if (tutkInfo.getFENCE_ACTIVITY() != null) {
                fenceSetting = tutkInfo.getFENCE_ACTIVITY();
            }
            // 灵敏度
            if (tutkInfo.getFENCEDET_SENSE() != null) {
                fencedetSense = tutkInfo.getFENCEDET_SENSE();
                updateSensitivityText();
            }
            // Same split and 24:00 normalisation as in readIntentExtras, applied only when the
            // value contains "-".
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
                    timeShowText.setText(mActivity.getResources().getString(R.string.timer_all_day));
                } else {
                    timeShowText.setText(fencedetTime);
                }
            }
            if (tutkInfo.getDANGER_ACTIVITY() != null) {
                dangerSetting = tutkInfo.getDANGER_ACTIVITY();
            }
            // 校准开关状态
            refreshSwitchStates();
            LogUtils2.debugTagged("fence", "Fence页面接收TUTK的 baby_DISPLAY_FENCE：" + fenceDisplay);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveTutkConnectMessage(CountHolder holder) {
        receiveCode = holder.getCount();
        hideLoading();
        // Codes 1 and 2 are accepted. Any other code reverses the user's last toggle: for example,
        // fenceSwitchState "open" with code 0 unchecks the switch. An empty state string changes
        // nothing, and the recorded strings themselves are left as they are.
        if (2 != receiveCode && 1 != receiveCode) {
            if ("fence".equals(mode)) {
                // 开关状态
                if (fenceSwitchState.equals("open")) {
                    fenceSwitch.setChecked(false);
                } else if (fenceSwitchState.equals("close")) {
                    fenceSwitch.setChecked(true);
                }
                // 开关状态更新
                if (fenceMonitorState.equals("open")) {
                    monitorSwitch.setChecked(false);
                } else if (fenceMonitorState.equals("close")) {
                    monitorSwitch.setChecked(true);
                }
            }
            if ("dangerous".equals(mode)) {
                // 开关状态
                if (dangerSwitchState.equals("open")) {
                    fenceSwitch.setChecked(false);
                } else if (dangerSwitchState.equals("close")) {
                    fenceSwitch.setChecked(true);
                }
                // 开关状态更新
                if (dangerMonitorState.equals("open")) {
                    monitorSwitch.setChecked(false);
                } else if (dangerMonitorState.equals("close")) {
                    monitorSwitch.setChecked(true);
                }
            }
        }
    }
}
