/*
 * Drives a camera's virtual-fence settings screen: a live 16:9 video preview, a fence on/off
 * switch, a switch that shows the fence area, a detection sensitivity picker and a time-window
 * picker. User actions become text commands that sendCommand encrypts and writes to the shared
 * stream client. The device answers with JSON. dataCallback stores it as the application's basis
 * info and posts message 99 to the main-thread handler, and refreshFenceUi then redraws every
 * control from that stored state. The callback is registered in onResume and removed in onPause,
 * and a failed session (message 98) rolls the switches back to their states before the last
 * command.
 */
package com.bridarex.babypro2.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.DalleNex.IOTC.MyCamera;
import com.app.hubert.guide.model.HighLight;
import com.app.hubert.guide.NewbieGuide;
import com.gyf.immersionbar.ImmersionBar;
import com.google.gson.Gson;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.DialogFactory;
import com.bridarex.baselib.util.JsonUtil;
import com.blankj.utilcode.util.StringUtils;
import androidx.core.content.ContextCompat;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.x5web.X5WebLauncher;
import com.bridarex.simtutk.widget.SVideoMonitor;

import app.dialog.TimeRangeDialog;
import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;

import java.nio.charset.StandardCharsets;

import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.listener.OnGuideChangedListener;
import com.app.hubert.guide.model.RelativeGuide;

import listener.DialogActionListener;

/**
 * Each click handler first checks isDeviceOnline, so offline taps only show a toast. The recorded
 * switch states let a connection failure undo the last optimistic toggle.
 */
public class BabyPro2FenceActivity extends BaseActivity implements View.OnClickListener {
    public TitleLayout titleLayout;
    public TextView tvSetFence;
    public SwitchCompat switchFence;
    public SwitchCompat switchMonitor;
    public SVideoMonitor videoMonitor;
    public MyCamera camera;
    public StreamClient streamClient;
    public TextView tvTips;
    public TextView tvTimeShow;
    public TextView tvTime;
    public TextView tvSensitivityShow;
    public TextView tvSensitivity;
    public TextView tvShowMonitorTips;
    public TextView tvShowMonitor;
    public RelativeLayout rlSensitivity;
    /**
     * Start of the detection window as "HH:mm", taken from FENCEDET_TIME or from the time dialog;
     * it is null until one of them has run.
     */
    public String startTime;
    public String endTime;
    /**
     * Positions of the current start and end times in the time dialog's slot lists, refreshed each
     * time the dialog opens and again on confirm.
     */
    public int startTimeIndex;
    public int endTimeIndex;
    public LinearLayout llTime;
    /**
     * Records the last fence command sent ("open" or "close", empty if none), so message 98 can
     * flip the switch back.
     */
    public String fenceSwitchState = "";
    public String monitorSwitchState = "";
    /**
     * Screen mode from the "mode" intent extra. With "0", turning the fence on skips the PT
     * confirmation, and the value is also sent to the device as "AIModePage,<mode>".
     */
    public String mode = "0";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置状态栏颜色
        int statusColor = R.color.white;
        // The guide has not been shown yet, so the status bar starts dimmed to match its overlay.
        // onRemoved later turns it white.
        if (TextUtils.isEmpty(SpUtils.getString(activity, "babypro2_fence_guid"))){
            statusColor = R.color.black_transparent_30;
        }
        ImmersionBar.with(this).statusBarColor(statusColor).statusBarDarkFont(true).navigationBarColor(R.color.white).navigationBarDarkIcon(true)
                .autoDarkModeEnable(true,0.2f)
                .init();
        // The layout must be set before initView looks up views, and getExtra runs here, before
        // the first onResume, so initCamera already sends the real mode.
        setContentView(R.layout.babypro2_activity_fence);
        initView();
        initEvent();
        setExploreMonitor();
        initGuide();
        getExtra();
    }

    private void initView() {
        //标题栏
        titleLayout = (TitleLayout) findViewById(R.id.tl_link_guide);
        switchFence = (SwitchCompat) findViewById(R.id.switch_button_fence);
        switchMonitor = (SwitchCompat) findViewById(R.id.switch_button_monitor);
        videoMonitor = (SVideoMonitor) findViewById(R.id.videoMonitor);
        tvSetFence = (TextView) findViewById(R.id.tv_set_fence);
        tvShowMonitor = (TextView) findViewById(R.id.tv_show_monitor);
        tvShowMonitorTips = (TextView) findViewById(R.id.tv_show_monitor_tips);
        tvTips = (TextView) findViewById(R.id.tv_tips);
        llTime = (LinearLayout) findViewById(R.id.ll_time);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvTimeShow = (TextView) findViewById(R.id.tv_time_show);
        rlSensitivity = (RelativeLayout) findViewById(R.id.rl_sensitivity);
        tvSensitivityShow = (TextView) findViewById(R.id.tv_sensitivity_show);
        tvSensitivity = (TextView) findViewById(R.id.tv_sensitivity);

        TextView backToMain = findViewById(R.id.backToMain);
        backToMain.setOnClickListener(v -> onBackToMainClick(v));
        TextView tvFenceTips = findViewById(R.id.tv_fence_tips);
        tvFenceTips.setOnClickListener(this::onFenceTipsClick);
        // 给文字加上下划线，提示这是一个链接
        tvFenceTips.getPaint().setFlags(tvFenceTips.getPaint().getFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);


        // Adds this screen to the application's own list of activities.
        BabyPro2Application.addActivity(this);
    }

    /**
     * tv_set_fence_clean is found here rather than kept in a field, because only its click handler
     * needs it.
     */
    private void initEvent() {
        titleLayout.setOnLeftViewClickListener(this::onBackClick);
        tvSetFence.setOnClickListener(this);
        switchFence.setOnClickListener(this);
        switchMonitor.setOnClickListener(this);
        llTime.setOnClickListener(this);
        rlSensitivity.setOnClickListener(this);
        RelativeLayout rl_content = (RelativeLayout) findViewById(R.id.rl_content);
        rl_content.setBackgroundResource(R.color.color_F7);
        TextView tv_set_fence_clean = (TextView) findViewById(R.id.tv_set_fence_clean);
        tv_set_fence_clean.setOnClickListener(this);
    }

    /**
     * 按屏幕宽度以16:9设置控件高度
     */
    private void setExploreMonitor() {
        // The shift by 4 divides by 16, giving height = width × 9 / 16; for a 360 dp wide screen
        // that is 3240 >> 4 = 202 dp, converted to pixels below.
        float height = ScreenUtils.getScreenWidthDp(activity) * 9 >> 4;
        ViewGroup.LayoutParams lp = videoMonitor.getLayoutParams();
        lp.width = com.blankj.utilcode.util.ScreenUtils.getScreenWidth();
        lp.height = ScreenUtils.dpToPx(activity, height);
        // The set-fence overlay gets the same size as the video so it covers the preview exactly.
        float fenceHeight = ScreenUtils.getScreenWidthDp(activity) * 9 >> 4;
        ViewGroup.LayoutParams fenceLp = tvSetFence.getLayoutParams();
        fenceLp.width = com.blankj.utilcode.util.ScreenUtils.getScreenWidth();
        fenceLp.height = ScreenUtils.dpToPx(activity, fenceHeight);
    }

    /**
     * Stops the preview before opening the drawing editor in MODE 3; onResume restarts it when the
     * user comes back.
     */
    private void openFenceEditor() {
        if (videoMonitor != null) videoMonitor.stopShow();
        Bundle bundle = new Bundle();
        bundle.putInt("MODE", 3);
        ActivityNavigator.startActivity(this, BabyPro2PaintingFrameActivity.class, bundle);
    }

    private void onBackClick(View v) {
        finish();
    }

    private static void onBackToMainClick(View v) {
        BabyPro2Application.backToMain();
    }

    private void onFenceTipsClick(View v) {//浏览器打开虚拟围栏介绍
        X5WebLauncher.openUrl(this,
                "https://help.example/baby-plus-app/baby-plus-virtual-fencing.html");
    }

    //点击事件
    @Override
    public void onClick(View v) {
        // The switch has already toggled by the time onClick runs, so isChecked() is the state the
        // user asked for.
        if (v.getId() == R.id.switch_button_fence) {//围栏
            SwitchCompat sw_t = (SwitchCompat) v;
            if (isDeviceOnline()) {
                if (sw_t.isChecked()) {
                    // Only mode "0" goes straight to openFence; any other mode first checks the PT
                    // flag in confirmOpenFence.
                    if (TextUtils.equals("0", mode)) {
                        openFence();
                    } else {
                        confirmOpenFence(sw_t);
                    }
                } else {
                    // Recorded before sending so that a session failure (message 98) can check the
                    // switch again.
                    fenceSwitchState = "close";
                    sendCommand("DEFENCE_NOTIFY,0");// 0-OFF       1-ON
                }
            } else {
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (v.getId() == R.id.tv_set_fence) {//设置围栏
            if (isDeviceOnline()) {
                openFenceEditor();
            } else {
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (v.getId() == R.id.tv_set_fence_clean) {//清除围栏
            // The device is not checked here; the clean dialog checks it when the user confirms.
            showCleanFenceDialog();
        } else if (v.getId() == R.id.switch_button_monitor) {//显示围栏区域
            if (isDeviceOnline()) {
                SwitchCompat sw_t = (SwitchCompat) v;
                if (sw_t.isChecked()) {
                    monitorSwitchState = "open";
                    sendCommand("DISPLAY_FENCE_AREA,1");// 0-OFF       1-ON
                } else {
                    monitorSwitchState = "close";
                    sendCommand("DISPLAY_FENCE_AREA,0");// 0-OFF       1-ON
                }
            } else {
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (v.getId() == R.id.rl_sensitivity) {//灵敏度
            // The dialog marks the current choice by the text now in tvSensitivityShow;
            // onSensitivitySelected receives the chosen row.
            DialogFactory.getInstance().createThreeItemDialog(activity,
                    activity.getResources().getString(R.string.baby_sensitivity),
                    activity.getResources().getString(R.string.doorbell_setting_high_sensitivity),
                    activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity),
                    activity.getResources().getString(R.string.doorbell_setting_low_sensitivity),
                    getString(R.string.baby_setting_move01_meter),
                    getString(R.string.baby_setting_move02_meter),
                    getString(R.string.baby_setting_move03_meter),
                    tvSensitivityShow.getText().toString(),
                    getResources().getString(R.string.Cancel),
                    getResources().getString(R.string.common_dialog_save),
                    this::onSensitivitySelected
            ).show();
        } else if (v.getId() == R.id.ll_time) {//时间
            showTimeDialog();
        }
    }

    /**
     * Rows are ordered high, medium, low but the device scale is the other way round: row 1 sends
     * 3, row 2 sends 2, row 3 sends 1, matching the 1 low / 3 high mapping in refreshFenceUi. Any
     * other value sends nothing and just closes the dialog.
     */
    private void onSensitivitySelected(Dialog dialog, int which) {
        String sensitivity_command;
        if (which == 1) {
            tvSensitivityShow.setText(activity.getResources().getString(R.string.doorbell_setting_high_sensitivity01));
            sensitivity_command = "SET_FENCEDET_SENSE," + 3;
            sendCommand(sensitivity_command);
        } else if (which == 2) {
            tvSensitivityShow.setText(activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
            sensitivity_command = "SET_FENCEDET_SENSE," + 2;
            sendCommand(sensitivity_command);
        } else if (which == 3) {
            tvSensitivityShow.setText(activity.getResources().getString(R.string.doorbell_setting_low_sensitivity01));
            sensitivity_command = "SET_FENCEDET_SENSE," + 1;
            sendCommand(sensitivity_command);
        }
        dialog.dismiss();
    }

    /**
     * A FENCE_ACTIVITY of "0" leads to the prompt to set the fence area first, and no command is
     * sent. The 100 ms delay lets the current click finish before the dialog appears.
     */
    private void openFence() {
        if ("0".equals(BabyPro2Application.getBasisInfo().getFENCE_ACTIVITY())) {
            handler.postDelayed(() -> showFenceTipsDialog(),100);
        } else {
            fenceSwitchState = "open";
            sendCommand("DEFENCE_NOTIFY,1");// 0-OFF       1-ON
        }
    }

    private void confirmOpenFence(SwitchCompat sw_t) {
        // With PT "0" the fence turns on directly; otherwise the user must confirm the warning
        // first.
        if (TextUtils.equals(BabyPro2Application.getBasisInfo().getPT(), "0")) {
            openFence();
        } else {
            CommonDialog.getOrCreate(this)
                    .setContent(getResources().getString(R.string.babypro2_fence_invalid_tips))
                    .setCancelText(getResources().getString(R.string.Cancel))
                    .setConfirmText(getResources().getString(R.string.baby_ai_open_sure))
                    .setPersistent(true)
                    .setListener(new DialogActionListener() {
                        @Override
                        public void onCancel(Dialog dialog) {
                            dialog.dismiss();
                            // Cancel undoes the toggle the click already made, because no command
                            // was sent.
                            sw_t.setChecked(!sw_t.isChecked());
                        }

                        @Override
                        public void onConfirm(Dialog dialog) {
                            dialog.dismiss();
                            openFence();
                        }
                    })
                    .show();
        }
    }

    //加密后发送指令
    private void sendCommand(String str) {
        // Without a stream client the command is dropped silently. The text is encrypted against
        // the camera's IP address and sent as IO control type 800 on channel 0. This needs camera,
        // which initCamera sets together with streamClient.
        if (streamClient != null) {
            streamClient.sendIOCtrl(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(str, camera.getIpAddress(), true).getBytes());
        }
    }

    ///////////////////// 初始化围栏显示UI
    private void refreshFenceUi() {
        //当前属性
        Baby2BasisInfoBean bean = BabyPro2Application.getBasisInfo();
        String strFENCE = bean.getFENCE();//电子围栏防护总开关    0 off  1  on
        String strDISPLAY_FENCE = bean.getFENCE_DISPLAY();//是否显示活动围栏区域  0 off  1  on
        String strFENCEDET_SENSE = bean.getFENCEDET_SENSE();//电子围栏侦测灵敏度    1 low  2 medium  3 high
        String strFENCEDET_TIME = bean.getFENCEDET_TIME();//电子围栏侦测时间，格式如 09:10-12:10

        //电子围栏总开关
        switchFence.setChecked("1".equals(strFENCE));
        //围栏灵敏度-围栏设置时间
        if (!"1".equals(strFENCE)) {
            tvSensitivity.setTextColor(getResources().getColor(R.color.basis_gray));
            tvTime.setTextColor(getResources().getColor(R.color.basis_gray));
            tvShowMonitor.setTextColor(getResources().getColor(R.color.basis_gray));
        } else {
            tvSensitivity.setTextColor(getResources().getColor(R.color.basis_black));
            tvTime.setTextColor(getResources().getColor(R.color.basis_black));
            tvShowMonitor.setTextColor(getResources().getColor(R.color.basis_black));
        }
        rlSensitivity.setEnabled("1".equals(strFENCE));
        llTime.setEnabled("1".equals(strFENCE));
        //显示围栏区域
        switchMonitor.setEnabled("1".equals(strFENCE));
        // The display switch shows as on only when both the fence and FENCE_DISPLAY are on.
        switchMonitor.setChecked(switchFence.isChecked() && "1".equals(strDISPLAY_FENCE));
        //灵敏度
        if ("1".equals(strFENCEDET_SENSE)) {
            tvSensitivityShow.setText(activity.getResources().getString(R.string.doorbell_setting_low_sensitivity01));
        } else if ("2".equals(strFENCEDET_SENSE)) {
            tvSensitivityShow.setText(activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
        } else if ("3".equals(strFENCEDET_SENSE)) {
            tvSensitivityShow.setText(activity.getResources().getString(R.string.doorbell_setting_high_sensitivity01));
        } else {
            tvSensitivityShow.setText(activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
        }
        //标题
        titleLayout.setMiddleText(activity.getResources().getString(R.string.baby_fence));
        tvTips.setText(activity.getResources().getString(R.string.set_fence_tips));//说明
        tvSetFence.setText(activity.getResources().getString(R.string.set_fence));
        tvShowMonitorTips.setText(activity.getResources().getString(R.string.baby_show_monitor_tips));
        tvShowMonitor.setText(activity.getResources().getString(R.string.baby_show_monitor));
        //围栏设置时间
        if (!TextUtils.isEmpty(strFENCEDET_TIME) && strFENCEDET_TIME.contains("-")) {
            startTime = strFENCEDET_TIME.substring(0, strFENCEDET_TIME.indexOf("-"));
            endTime = strFENCEDET_TIME.substring(strFENCEDET_TIME.indexOf("-") + 1);
            if (startTime.equals("24:00")) {
                startTime = "00:00";
            }
            if (endTime.equals("24:00")) {
                endTime = "00:00";
            }
            if (startTime.equals(endTime)) {
                tvTimeShow.setText(activity.getResources().getString(R.string.timer_all_day));
            } else {
                tvTimeShow.setText(strFENCEDET_TIME);
            }
        } else {
            tvTimeShow.setText(activity.getResources().getString(R.string.timer_all_day));
        }
    }

    //清除围栏
    private void showCleanFenceDialog() {
        String tips = activity.getResources().getString(R.string.fence_clean_dialog_tips);
        String cancelTxt = activity.getResources().getString(R.string.Cancel);
        String confirmTxt = activity.getResources().getString(R.string.dialog_positive_button_ok);
        CommonDialog.getOrCreate(activity)
                .setContentAndColor(tips, activity.getResources().getColor(R.color.basis_black))
                .setCancelTextAndColor(cancelTxt, activity.getResources().getColor(R.color.basis_gray))
                .setConfirmTextAndColor(confirmTxt, activity.getResources().getColor(R.color.color_remove))
                .setPersistent(true)
                .setListener(new DialogActionListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        // The device is checked again at confirm time, because the connection can
                        // drop while the dialog is open.
                        if (isDeviceOnline()) {
                            sendCommand("ADD_FENCE_AREA,0,4,0,0,0,1,1,0,1,1");//清除围栏
                        } else {
                            ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
                        }
                    }
                }).show();
    }
    //设置围栏时间
    private void showTimeDialog() {
        // Both indices are worked out from the current strings each time, so the dialog opens on
        // the window last read from the device or last confirmed.
        startTimeIndex = DateTimeHelper.indexOfTimeSlot(startTime);
        endTimeIndex = DateTimeHelper.indexOfHourMinute(endTime);
        TimeRangeDialog.create(activity)
                .setTitles(
                        StringUtils.getString(R.string.baby_work_time_start_time),
                        StringUtils.getString(R.string.baby_work_time_end_time),
                        ContextCompat.getColor(activity, R.color.dialog_title_color)
                )
                .setCancelButton(StringUtils.getString(R.string.common_dialog_cancel), ContextCompat.getColor(activity, R.color.dialog_cancel_color))
                .setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm), ContextCompat.getColor(activity, R.color.dialog_confirm_color))
                .setData(DateTimeHelper.getTimeSlotsCopy(), DateTimeHelper.getTimeSlots(), startTimeIndex, endTimeIndex)
                .setListener(new TimeRangeDialog.OnTimeRangeSetListener() {

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, String startTimeHourMinute, String endTimeHourMinute, int startIndex, int endIndex) {
                        startTimeIndex = startIndex;
                        endTimeIndex = endIndex;
                        startTime = startTimeHourMinute;
                        endTime = endTimeHourMinute;
                        dialog.dismiss();
                        String str = String.format("%s-%s", startTime, endTime);
                        // Equal times, or 00:00 to 24:00, mean the whole day. The device always
                        // gets the raw pair, e.g. "SET_FENCEDET_TIME,09:10,12:10", even though the
                        // label uses a dash.
                        if (startTime.equals(endTime) || (startTime.equals("00:00") && endTime.equals("24:00"))) {
                            tvTimeShow.setText(activity.getResources().getString(R.string.timer_all_day));
                        } else {
                            tvTimeShow.setText(str);
                        }
                        //设置围栏时间
                        String s = "SET_FENCEDET_TIME," + startTime + "," + endTime;
                        sendCommand(s);
                    }
                }).show(activity);
    }

    //提示先设置围栏区域
    private void showFenceTipsDialog() {
        String tips = activity.getResources().getString(R.string.fence_dialog_tips);
        String cancelTxt = activity.getResources().getString(R.string.Cancel);
        String confirmTxt = activity.getResources().getString(R.string.fence_dialog_tips_set);
        CommonDialog.getOrCreate(activity)
                .setContentAndColor(tips, activity.getResources().getColor(R.color.basis_black))
                .setCancelTextAndColor(cancelTxt, activity.getResources().getColor(R.color.basis_gray))
                .setConfirmTextAndColor(confirmTxt, activity.getResources().getColor(R.color.color_remove))
                .setPersistent(true)
                .setListener(new DialogActionListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                        // No command was sent for this toggle, so unchecking the switch is enough
                        // to undo it.
                        switchFence.setChecked(false);
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        // The editor opens after a short delay so the dialog is gone first;
                        // onPause removes the post if the user leaves before then.
                        handler.postDelayed(() -> openEditor(), 100);
                    }

                    private void openEditor() {
                        openFenceEditor();
                    }

                }).show();
    }

    //设备是否在线
    private boolean isDeviceOnline() {
        // Online needs all three: a client, a connected session and a connected channel 0, which
        // is the channel sendCommand and the preview use.
        return streamClient != null && streamClient.isConnected() && streamClient.isChannelConnected(0);
    }

    /**
     * Runs on every onResume and takes whatever client the application holds now. It registers the
     * callback before sending, so the replies to "AIModePage" and "GetAIMode" are caught and
     * trigger the first refreshFenceUi.
     */
    private void initCamera() {
        camera = BabyPro2Application.getCamera();
        streamClient = BabyPro2Application.getStreamClient();
        if (streamClient != null) {
            streamClient.registerCallback(this.dataCallback);
            sendCommand("AIModePage," + mode);
            sendCommand("GetAIMode");
        }
    }

    //引导
    private void initGuide() {
        //引导流程
        if (!isFinishing()) {
            // The marker is written right after show(), so the guide appears at most once even if
            // it is not completed. Its removal turns the dimmed status bar set in onCreate back to
            // white.
            if (TextUtils.isEmpty(SpUtils.getString(this, "babypro2_fence_guid"))){
                NewbieGuide.with(this)//传入activity
                        .setLabel("BabyPro2FenceGuide")//标识引导页的标签
                        .alwaysShow(false)
                        .addGuidePage(GuidePage.newInstance()
                                .addHighLight(tvSetFence, HighLight.Shape.RECTANGLE, 0, 0,
                                        new RelativeGuide(R.layout.babypro2_view_fence_guide, Gravity.TOP)))
                        .setOnGuideChangedListener(new OnGuideChangedListener() {
                            @Override
                            public void onShowed(com.app.hubert.guide.core.Controller controller) {

                            }

                            @Override
                            public void onRemoved(com.app.hubert.guide.core.Controller controller) {
                                getWindow().setStatusBarColor(getResources().getColor(R.color.white,null));
                            }
                        }).show();
                SpUtils.putString(activity,"babypro2_fence_guid","done");
            }
        }
    }

    /**
     * A missing intent or extras, or no "mode" key, keeps the default "0".
     */
    public void getExtra() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        mode = extras.getString("mode", mode);
    }

    @Override
    public void onResume() {
        BabyPro2Application.setCurrentActivity(this);
        // The callback is registered before the preview starts, and super.onResume runs last.
        initCamera();
        if (streamClient != null) {
            videoMonitor.startShow(streamClient, 0);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing all queued messages and posts stops delayed dialogs and pending 98/99 updates
        // from running after the screen has gone into the background.
        handler.removeCallbacksAndMessages(null);
        if (videoMonitor != null) videoMonitor.stopShow();
        if (streamClient != null) {
            // Unregistering here matches the registration in initCamera, so each resume adds
            // exactly one callback.
            streamClient.unregisterCallback(dataCallback);
        }
    }

    ///////////////////// 设备数据回调
    public final CameraDataCallback dataCallback = new CameraDataCallback() {
        @Override
        public void receiveSessionInfo(StreamClient cameraClient, int resultCode) {
            // Result codes 1 and 2 are ignored; any other code is treated as a failed connection
            // and sent as message 98.
            if (2 == resultCode || 1 == resultCode) {
                return;
            }
            //连接失败
            handler.sendEmptyMessage(98);
        }

        @Override
        public void receiveIOCtrlData(StreamClient cameraClient, int avChannel, int avIOCtrlMsgType, byte[] data) {
            // The payload is read as UTF-8, trimmed, and stripped of U+FFFD replacement characters
            // left by invalid bytes, so that the JSON check can pass.
            String params = new String(data, StandardCharsets.UTF_8).trim().replace("\ufffd", "");
            new StringBuilder()
                    .append("receiveIOCtrlData BabyPro2FenceActivity=")
                    .append(data.length)
                    .append(" params=")
                    .append(params);
            // Only JSON payloads count. Each one replaces the whole stored basis info, which the
            // rest of the screen reads through getBasisInfo. Channel and message type are not
            // checked.
            if (JsonUtil.isJsonString(params)) {
                Gson gson = new Gson();
                Baby2BasisInfoBean bean = gson.fromJson(params, Baby2BasisInfoBean.class);
                BabyPro2Application.setBasisInfo(bean);
                // UI work is posted to the main-looper handler, so it runs on the main thread
                // whatever thread delivered the data.
                handler.sendEmptyMessage(99);
            }
        }
    };

    public final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // 99 refreshes every control from the stored basis info. 98 reverses each switch whose
            // last command went out, using the recorded states. A state still empty leaves its
            // switch alone.
            if (msg.what == 99) {//改变参数界面更新
                dismissLoading();
                refreshFenceUi();
            } else if (msg.what == 98) {
                if (fenceSwitchState.equals("open")) {
                    switchFence.setChecked(false);
                } else if (fenceSwitchState.equals("close")) {
                    switchFence.setChecked(true);
                }
                if (monitorSwitchState.equals("open")) {
                    switchMonitor.setChecked(false);
                } else if (monitorSwitchState.equals("close")) {
                    switchMonitor.setChecked(true);
                }
            }
            return true;
        }
    };

    /**
     * Field initializers run from top to bottom, so handlerCallback must stay declared above this
     * line, or the handler would be built with a null callback.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);

}
