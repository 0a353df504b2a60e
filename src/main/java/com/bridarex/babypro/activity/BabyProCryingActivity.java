/*
 * Shows and edits a baby monitor's cry-detection settings: the master switch, sensitivity, default
 * appeasing song, breathing light, one-tap appeasing and the detection time range. The launching
 * Intent's extras supply the initial state, a sticky EventBus event supplies the camera handle,
 * and readIntentExtras fills the controls from them. Each user change becomes a comma-separated
 * text command that sendCommand encrypts and sends over channel 0. State fields such as ease,
 * cryAppease and cryDetectSense change only from the extras or from device replies, which arrive
 * as sticky EventBus messages parsed by receiveIOCtrlMessage. receiveTutkConnectMessage reverts
 * the master switch when a result code is neither 1 nor 2. Back navigation hands the state fields
 * to the caller as the activity result.
 */
package com.bridarex.babypro.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.DialogFactory;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;

import app.dialog.TimeRangeDialog;
import app.reminder.CountHolder;
import app.reminder.KeyValueNode;
import app.reminder.LabelHolder;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import listener.DialogActionListener;

/**
 * 哭声检测界面
 */
@Route(path = "/baby_pro/BabyProCryingActivity")
public class BabyProCryingActivity extends BaseActivity {
    public SwitchCompat switchCrying;//哭声检测总控制开关
    public SwitchCompat switchBreath;//呼吸灯开关
    public RelativeLayout breathLayout;//呼吸灯layout
    public SwitchCompat switchMusicAppeasing;//一键安抚开关
    public RelativeLayout musicAppeasingLayout;//一键安抚layout
    /**
     * Master cry-detection state as the device reports it: "1" is on and "0" is off; other values,
     * null included, leave the master switch as it is.
     */
    public String ease;//安抚
    /**
     * Default song setting: "auto", "0" for none, or a song name; readIntentExtras maps the first
     * two to localized labels in defaultPlayText.
     */
    public String cryAppease;//自动播放音乐值
    public String breathingLed;//呼吸灯
    public String musicAppeasing;//一键安抚
    /**
     * Sensitivity code "0", "1" or "2" (low, medium, high); defaults to "1" when the extras lack
     * it.
     */
    public String cryDetectSense;
    /**
     * Set by the sticky "camera" event; every command is skipped while it is null.
     */
    public MyCamera camera;//连接服务端
    /**
     * Device version string; refreshFeatureVisibility reads the numeric part before any "/".
     */
    public String version;
    /**
     * Last connection result code; 1 and 2 count as success in receiveTutkConnectMessage.
     */
    public int receiveCode;
    /**
     * "open" or "close", recording the last master-switch command sent with a named song, so that
     * a failed result code can flip the switch back.
     */
    public String pendingState;
    public LinearLayout defaultPlayLayout;//默认播放歌曲layout
    public TextView defaultPlayText;//默认播放歌曲
    public RelativeLayout sensitivityLayout;//灵敏度layout
    public TextView sensitivityLabel;//请选择灵敏度
    public TextView sensitivityValue;//灵敏度值
    public TextView autoPlayLabel;//自动播放
    public TextView breathLabel;//呼吸灯
    public TextView musicAppeasingLabel;//一键安抚
    public final int requestCodeSelectSong = 1;
    public String songName;
    /**
     * Filled once, either from the extras or from the first device reply that lists songs, and
     * passed to the song picker.
     */
    public final ArrayList<String> musicList = new ArrayList<>();//音乐地址集合

    //时间
    public TextView timeLabel;//时间
    public LinearLayout timeLayout;//时间Layout
    public TextView timeValue;//时间值
    public String crydetTime;//时间段
    public String startTime;//开始时间
    public String endTime;//结束时间
    public int startIndex;
    /**
     * Indices into the time-slot lists used to preselect the time range dialog; both are
     * overwritten by each confirm.
     */
    public int endIndex;//结束时间索引

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dark status bar icons on a white status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro_activity_crying);
        // Registering delivers the last posted sticky events at once, so camera may already be set
        // by the time the online check below runs.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        switchCrying = findViewById(R.id.switch_btn_crying);
        switchBreath = findViewById(R.id.switch_btn_breath);
        switchMusicAppeasing = findViewById(R.id.switch_music_appeasing);
        defaultPlayLayout = findViewById(R.id.change_default_play_layout);
        defaultPlayText = findViewById(R.id.change_default_play_tv);
        sensitivityLayout = findViewById(R.id.rl_sensitivity);
        sensitivityLabel = findViewById(R.id.tv_sensitivity);
        sensitivityValue = findViewById(R.id.baby_tv_sensitivity);
        autoPlayLabel = findViewById(R.id.tv_auto_play);
        breathLabel = findViewById(R.id.tv_breath);
        musicAppeasingLabel = findViewById(R.id.tv_music_appeasing);
        musicAppeasingLayout = findViewById(R.id.rl_music_appeasing);
        breathLayout = findViewById(R.id.rl_music_breath);
        //时间
        timeLayout = findViewById(R.id.ll_time);
        timeLabel = findViewById(R.id.tv_time);
        timeValue = findViewById(R.id.tv_time_show);
        //默认播放歌曲
        defaultPlayLayout.setOnClickListener(this);
        switchCrying.setOnClickListener(this);
        switchBreath.setOnClickListener(this);
        switchMusicAppeasing.setOnClickListener(this);
        sensitivityLayout.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        // Probe the device only when a sticky camera event has already arrived; otherwise nothing
        // is sent.
        if (camera != null) {
            String data = EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", camera.getIpAddress(), true);
            camera.TK_sendIOCtrlToChannel(0, 800, data.getBytes());
        }
        // Must run after the views are bound, because it writes into them.
        readIntentExtras();
        setupTitleLayout();
    }


    /**
     * 哭声检测开关
     */
    private void toggleCrying(boolean isCheck) {
        // isCheck is true when the user has just turned the switch off, since onClick passes the
        // negated post-click state; turning detection off needs confirmation, turning it on does
        // not.
        if (isCheck) {
            String content = activity.getResources().getString(R.string.baby_dialog_crying_tips);
            String cancel = activity.getResources().getString(R.string.Cancel);
            String confirm = activity.getResources().getString(R.string.confirm);
            CommonDialog.getOrCreate(activity).setContentAndColor(content, activity.getResources().getColor(R.color.basis_black))
                    .setCancelTextAndColor(cancel, activity.getResources().getColor(R.color.basis_gray))
                    .setConfirmTextAndColor(confirm, activity.getResources().getColor(R.color.color_remove))
                    .setPersistent(true)
                    .setListener(new DialogActionListener() {
                        @Override
                        public void onCancel(Dialog dialog) {
                            dialog.dismiss();
                            if (switchCrying.isChecked()) {
                                switchCrying.setChecked(false);
                                applyControlsEnabled(false);
                            } else if (!switchCrying.isChecked()) {
                                switchCrying.setChecked(true);
                                applyControlsEnabled(true);
                            }
                        }

                        @Override
                        public void onConfirm(Dialog dialog) {
                            dialog.dismiss();
                            // The command's second field is the on/off flag and the third is the
                            // song. With the "auto" label showing, confirming sends
                            // "BABY_CRY_APPEASE,0,auto"; the "none" label maps to "0".
                            if (defaultPlayText.getText().toString().trim().equals(activity.getResources().getString(R.string.select_song_auto))) {
                                String cmd = "BABY_CRY_APPEASE," + 0 + "," + "auto";
                                sendCommand(cmd);
                            } else if (defaultPlayText.getText().toString().trim().equals(activity.getResources().getString(R.string.select_song_none))) {
                                String cmd = "BABY_CRY_APPEASE," + 0 + "," + "0";
                                sendCommand(cmd);
                            } else {
                                String cmd = "BABY_CRY_APPEASE," + 0 + "," + defaultPlayText.getText().toString().trim();
                                sendCommand(cmd);
                                // pendingState is set only in the named-song branch.
                                pendingState = "close";
                            }
                            applyControlsEnabled(false);
                        }
                    }).show();
        } else {
            // Turning detection on needs no dialog; with a song "Lullaby" selected this sends
            // "BABY_CRY_APPEASE,1,Lullaby".
            if (defaultPlayText.getText().toString().trim().equals(activity.getResources().getString(R.string.select_song_auto))) {
                String cmd = "BABY_CRY_APPEASE," + 1 + "," + "auto";
                sendCommand(cmd);
            } else if (defaultPlayText.getText().toString().trim().equals(activity.getResources().getString(R.string.select_song_none))) {
                String cmd = "BABY_CRY_APPEASE," + 1 + "," + "0";
                sendCommand(cmd);
            } else {
                String cmd = "BABY_CRY_APPEASE," + 1 + "," + defaultPlayText.getText().toString().trim();
                sendCommand(cmd);
                pendingState = "open";
            }
            // The dependent rows are enabled right away; the device's reply later re-syncs the
            // switch through applyCryingState.
            applyControlsEnabled(true);
        }
    }

    /**
     * 时间段选择对话框
     */
    private void showTimeDialog() {

        // Start and end indices come from two different DateTimeHelper lookups and preselect the
        // two wheels of the dialog.
        startIndex = DateTimeHelper.indexOfTimeSlot(startTime);
        endIndex = DateTimeHelper.indexOfHourMinute(endTime);
        TimeRangeDialog.create(activity).setTitles(StringUtils.getString(R.string.baby_work_time_start_time),
                StringUtils.getString(R.string.baby_work_time_end_time),
                ColorUtils.getColor(R.color.dialog_title_color))
                .setCancelButton(StringUtils.getString(R.string.common_dialog_cancel),
                        ColorUtils.getColor(R.color.dialog_cancel_color))
                .setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm),
                        ColorUtils.getColor(R.color.dialog_confirm_color))
                .setTimeData(DateTimeHelper.getTimeSlotsCopy(), DateTimeHelper.getTimeSlots(), startIndex, endIndex)
                .setListener(new TimeRangeDialog.OnTimeRangeSetListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, String startTimeStr, String endTimeStr, int startIndex2, int endIndex2) {
                        // Confirmed values replace the fields before any device reply, so
                        // reopening the dialog starts from them.
                        startIndex = startIndex2;
                        endIndex = endIndex2;
                        startTime = startTimeStr;
                        endTime = endTimeStr;
                        dialog.dismiss();
                        String timeValues = String.format("%s-%s", startTime, endTime);
                        // An equal start and end, or 00:00 to 24:00, is shown as the all-day
                        // label; for 08:00 and 20:00 the row shows "08:00-20:00" and
                        // "SET_CRYDET_TIME,08:00,20:00" is sent.
                        if (startTime.equals(endTime)) {
                            //全天
                            timeValue.setText(activity.getResources().getString(R.string.timer_all_day));
                        } else if (startTime.equals("00:00") && endTime.equals("24:00")) {
                            timeValue.setText(activity.getResources().getString(R.string.timer_all_day));
                        } else {
                            timeValue.setText(timeValues);
                        }
                        String text = "SET_CRYDET_TIME" + "," + startTime + "," + endTime;
                        sendCommand(text);
                    }
                }).show(activity);
    }

    /**
     * 从Intent获取参数
     * Get control parameters
     */
    private void readIntentExtras() {
        // Requires the activity to be started with extras; getExtras returns null otherwise and
        // the first getString call would fail.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        ease = bundle.getString("baby_EASE");
        cryAppease = bundle.getString("baby_CRY_APPEASE");
        breathingLed = bundle.getString("baby_BREATHING_LED");
        musicAppeasing = bundle.getString("baby_MUSIC_APPEASING");
        cryDetectSense = bundle.getString("baby_CRY_DETECT_SENSE", "1");
        musicList.clear();
        // A null list leaves musicList empty, so the first device reply that carries songs will
        // fill it.
        ArrayList<String> list = bundle.getStringArrayList("musicList");
        if (list != null) {
            musicList.addAll(list);
        }
        version = bundle.getString("VER");
        receiveCode = bundle.getInt("RECEIVE_CODE");
        crydetTime = bundle.getString("CRYDET_TIME");
        // Switch states and the sensitivity text are set only when the master state is present in
        // the extras.
        if (ease != null) {
            syncControlStates();
            updateSensitivityText();
        }
        if (cryAppease != null) {
            if (cryAppease.equals("auto")) {
                defaultPlayText.setText(activity.getResources().getString(R.string.select_song_auto));
            } else if (cryAppease.equals("0")) {
                defaultPlayText.setText(activity.getResources().getString(R.string.select_song_none));
            } else {
                defaultPlayText.setText(cryAppease);
            }
        }
        // Runs even without extras for ease, hiding the version-gated rows while the camera is
        // offline or the version is unknown.
        refreshFeatureVisibility();
        if (!TextUtils.isEmpty(crydetTime)) {
            // "24:00" is folded to "00:00" on either side so that "00:00-24:00" becomes an equal
            // start and end and shows as all day; any other range, such as "22:00-06:00", is shown
            // as the raw string, and a value without "-" leaves the row text unchanged.
            if (crydetTime.contains("-")) {
                startTime = crydetTime.substring(0, crydetTime.indexOf("-"));
                endTime = crydetTime.substring(crydetTime.indexOf("-") + 1);
                if (startTime.equals("24:00")) {
                    startTime = "00:00";
                }
                if (endTime.equals("24:00")) {
                    endTime = "00:00";
                }
                if (startTime.equals(endTime)) {
                    //全天
                    timeValue.setText(activity.getResources().getString(R.string.timer_all_day));
                } else {
                    timeValue.setText(crydetTime);
                }
            }
        }
    }

    /**
     * 更新灵敏度文本
     */
    private void updateSensitivityText() {
        // Any value other than "0", "1" or "2", null included, falls back to the medium label.
        if ("0".equals(cryDetectSense)) {
            sensitivityValue.setText(activity.getResources().getString(R.string.doorbell_setting_low_sensitivity01));
        } else if ("1".equals(cryDetectSense)) {
            sensitivityValue.setText(activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
        } else if ("2".equals(cryDetectSense)) {
            sensitivityValue.setText(activity.getResources().getString(R.string.doorbell_setting_high_sensitivity01));
        } else {
            sensitivityValue.setText(activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
        }
    }

    /**
     * 配置标题栏
     */
    private void setupTitleLayout() {
        TitleLayout titleLayout = findViewById(R.id.titleLayout);
        // The title's back arrow goes through onBackPressed so the state is still returned to the
        // caller.
        titleLayout.setOnLeftViewClickListener(this::onTitleLeftClick);
    }

    /**
     * 发送命令(加密后发送)
     */
    private void sendCommand(String cmd) {
        // Silently a no-op while no camera has arrived. The command is encrypted with the device
        // IP as input when encryption is enabled, then sent on channel 0 with I/O control type
        // 800.
        if (camera != null) {
            String data = EncryptUtils.INSTANCE.encryptIfEnabled(cmd, camera.getIpAddress(), true);
            camera.TK_sendIOCtrlToChannel(0, 800, data.getBytes());
        }
    }

    /**
     * 选择音乐
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the result of the song picker started from the default-play row.
        if (requestCodeSelectSong == requestCode) {
            if (RESULT_OK == resultCode) {
                if (data != null) {
                    songName = data.getStringExtra("song_name");
                    // The label updates even when the command below is not sent.
                    defaultPlayText.setText(songName);
                    // A command is sent only while detection is on; with it off, the chosen song
                    // is only shown and is sent by the next master-switch command.
                    if (switchCrying.isChecked()) {
                        String cmd;
                        if (defaultPlayText.getText().toString().trim().equals(activity.getResources().getString(R.string.select_song_auto))) {
                            cmd = "BABY_CRY_APPEASE," + 1 + "," + "auto";
                        } else if (defaultPlayText.getText().toString().trim().equals(activity.getResources().getString(R.string.select_song_none))) {
                            cmd = "BABY_CRY_APPEASE," + 1 + "," + "0";
                        } else {
                            cmd = "BABY_CRY_APPEASE," + 1 + "," + songName;
                        }
                        if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                            sendCommand(cmd);
                            // Marks the command so that a failure code from
                            // receiveTutkConnectMessage unchecks the master switch.
                            pendingState = "open";
                        } else {
                            ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 返回按钮
     */
    @Override
    public void onBackPressed() {
        // Returns the five setting strings and the result code; the version, song list and time
        // range are not passed back.
        Bundle bundle = new Bundle();
        bundle.putString("baby_EASE", ease);
        bundle.putString("baby_CRY_APPEASE", cryAppease);
        bundle.putString("baby_BREATHING_LED", breathingLed);
        bundle.putString("baby_MUSIC_APPEASING", musicAppeasing);
        bundle.putString("baby_CRY_DETECT_SENSE", cryDetectSense);
        bundle.putInt("RECEIVE_CODE", receiveCode);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        // The navigator helper finishes the activity before the default back handling runs.
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueNode keyValue) {
        // Only the "camera" key with a non-null value replaces the handle; other keys and null
        // values leave it as it was.
        if (keyValue.getKey().equals("camera")) {
            if (keyValue.getValue() != null) {
                camera = (MyCamera) keyValue.getValue();
            }
        }
    }

    /**
     * Tutk连接
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveTutkConnectMessage(CountHolder msg) {
        // Codes 1 and 2 keep the switch; any other code flips it back according to pendingState,
        // which stays set after use.
        receiveCode = msg.getCount();
        hideLoading();
        if (2 != receiveCode && 1 != receiveCode) {
            if ("open".equals(pendingState)) {
                switchCrying.setChecked(false);
            } else if ("close".equals(pendingState)) {
                switchCrying.setChecked(true);
            }
        }
    }

    /**
     * Receive Tutk message
     * Tutk返回的数据
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder msg) {
        hideLoading();
        // Empty or missing payloads are ignored; the loading indicator is hidden in either case.
        if (msg.getLabel() == null || msg.getLabel().length() <= 0) {
            return;
        }
        String data = msg.getLabel();
        // Each non-null field of the parsed reply overwrites the matching state field, so a
        // partial reply updates only what it carries.
        BabyTutkInfoBean entity = new Gson().fromJson(data, BabyTutkInfoBean.class);
        if (entity == null) {
            return;
        }
        if (entity.getVER() != null) {
            version = entity.getVER();
            // A new version can show or hide the gated rows, but they stay hidden while the camera
            // link is down.
            refreshFeatureVisibility();
        }
        if (entity.getCRY_APPEASE() != null) {
            cryAppease = entity.getCRY_APPEASE();
        }
        if (entity.getCRY_DETECT_SENSE() != null) {
            cryDetectSense = entity.getCRY_DETECT_SENSE();
            updateSensitivityText();
        }
        if (entity.getBREATHING_LED() != null) {
            breathingLed = entity.getBREATHING_LED();
        }
        if (entity.getBaby_MUSIC_APPEASING() != null) {
            musicAppeasing = entity.getBaby_MUSIC_APPEASING();
        }
        // The success toast appears only when the reported song equals the one last picked in this
        // screen, for either a song reply or a sensitivity reply.
        if ("BABY_CRY_APPEASE".equals(entity.getREQUEST_CMD()) ||
                "CRY_DETECT_SENSE".equals(entity.getREQUEST_CMD())) {
            if (entity.getCRY_APPEASE() != null) {
                if (songName != null && entity.getCRY_APPEASE().equals(songName)) {
                    ToastUtil.showBottom2(activity, getString(R.string.baby_set_successful));
                }
            }
        }
        if ("BABY_CRY_APPEASE".equals(entity.getREQUEST_CMD())) {
            // Only a BABY_CRY_APPEASE reply updates the master state; a reply without an APPEASE
            // value sets ease to null, which leaves the switch unchanged.
            ease = entity.getAPPEASE();
            // Sets only the switch; the enabled look of the dependent rows is not touched here.
            applyCryingState();
        }

        if (entity.getCRYDET_TIME() != null) {
            // Same "24:00" folding and all-day rule as readIntentExtras; values without "-" are
            // ignored and crydetTime keeps its old value.
            if (entity.getCRYDET_TIME().contains("-")) {
                crydetTime = entity.getCRYDET_TIME();
                startTime = crydetTime.substring(0, crydetTime.indexOf("-"));
                endTime = crydetTime.substring(crydetTime.indexOf("-") + 1);
                if (startTime.equals("24:00")) {
                    startTime = "00:00";
                }
                if (endTime.equals("24:00")) {
                    endTime = "00:00";
                }
                if (startTime.equals(endTime)) {
                    //全天
                    timeValue.setText(activity.getResources().getString(R.string.timer_all_day));
                } else {
                    timeValue.setText(crydetTime);
                }
            }
        }

        // Songs are collected only once; later replies never replace a list that already has
        // entries.
        if (musicList.size() > 0) {
            return;
        }
        // Up to five songs are added in the order Music0 to Music4, skipping empty ones.
        if (!TextUtils.isEmpty(entity.getMusic0())) {
            musicList.add(entity.getMusic0());
        }
        if (!TextUtils.isEmpty(entity.getMusic1())) {
            musicList.add(entity.getMusic1());
        }
        if (!TextUtils.isEmpty(entity.getMusic2())) {
            musicList.add(entity.getMusic2());
        }
        if (!TextUtils.isEmpty(entity.getMusic3())) {
            musicList.add(entity.getMusic3());
        }
        if (!TextUtils.isEmpty(entity.getMusic4())) {
            musicList.add(entity.getMusic4());
        }
    }

    /**
     * 同步开关与状态
     */
    public final void syncControlStates() {
        // Restores the switches from the last known device state; onClick also uses it to undo a
        // tap while offline.
        if ("1".equals(ease)) {//开启
            switchCrying.setChecked(true);
            applyControlsEnabled(true);
        } else if ("0".equals(ease)) {//关闭
            switchCrying.setChecked(false);
            applyControlsEnabled(false);
        }
        // The breathing-light and one-tap switches are checked only for exactly "1"; null or any
        // other value unchecks them.
        switchBreath.setChecked(TextUtils.equals("1", breathingLed));
        switchMusicAppeasing.setChecked(TextUtils.equals("1", musicAppeasing));
    }

    /**
     * Enables or greys out every row that depends on the master switch: sensitivity, default song,
     * one-tap appeasing, breathing light and time range.
     */
    private void applyControlsEnabled(boolean enable) {
        sensitivityLayout.setEnabled(enable);
        defaultPlayLayout.setEnabled(enable);
        switchMusicAppeasing.setEnabled(enable);
        switchBreath.setEnabled(enable);
        timeLayout.setEnabled(enable);
        // Disabled rows get the disabled switch drawable and gray labels, because the enabled
        // state alone does not change their look here.
        if (!enable) {
            switchBreath.setButtonDrawable(getResources().getDrawableForDensity(R.drawable.set_switch_disable, 0, null));
            switchMusicAppeasing.setButtonDrawable(getResources().getDrawableForDensity(R.drawable.set_switch_disable, 0, null));
            sensitivityLabel.setTextColor(getResources().getColor(R.color.basis_gray));
            autoPlayLabel.setTextColor(getResources().getColor(R.color.basis_gray));
            breathLabel.setTextColor(getResources().getColor(R.color.basis_gray));
            musicAppeasingLabel.setTextColor(getResources().getColor(R.color.basis_gray));
            timeLabel.setTextColor(getResources().getColor(R.color.basis_gray));
        } else {
            switchBreath.setButtonDrawable(getResources().getDrawableForDensity(R.drawable.set_switch, 0, null));
            switchMusicAppeasing.setButtonDrawable(getResources().getDrawableForDensity(R.drawable.set_switch, 0, null));
            sensitivityLabel.setTextColor(getResources().getColor(R.color.basis_black));
            autoPlayLabel.setTextColor(getResources().getColor(R.color.basis_black));
            breathLabel.setTextColor(getResources().getColor(R.color.basis_black));
            musicAppeasingLabel.setTextColor(getResources().getColor(R.color.basis_black));
            timeLabel.setTextColor(getResources().getColor(R.color.basis_black));
        }
    }

    /**
     * Unlike syncControlStates, this leaves the dependent rows' enabled state and the other
     * switches as they are.
     */
    private void applyCryingState() {
        if ("1".equals(ease)) {//开启
            switchCrying.setChecked(true);
        } else if ("0".equals(ease)) {//关闭
            switchCrying.setChecked(false);
        }
    }

    /**
     * 更新版本相关功能显示
     * Update versions of visibility
     */
    public final void refreshFeatureVisibility() {
        // Without a live session and channel 0 the three gated rows are hidden regardless of the
        // version.
        if (camera == null || !camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0)) {
            musicAppeasingLayout.setVisibility(View.GONE);
            breathLayout.setVisibility(View.GONE);
            timeLayout.setVisibility(View.GONE);
            return;
        }
        if (!TextUtils.isEmpty(version)) {
            if (version.contains("/")) {
                // For "20200708/abc" the part before "/" parses to 20200708, which is not below
                // 20200707, so the three rows become visible.
                int verInt = Integer.parseInt(version.substring(0, version.indexOf("/")));
                if (verInt < 20200707) {
                    musicAppeasingLayout.setVisibility(View.GONE);
                    breathLayout.setVisibility(View.GONE);
                    timeLayout.setVisibility(View.GONE);
                } else {
                    // On new enough versions the version-gated rows, breathLayout included, are
                    // shown.
                    musicAppeasingLayout.setVisibility(View.VISIBLE);
                    breathLayout.setVisibility(View.VISIBLE);
                    timeLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // A version without "/" is parsed whole; "20200601" is below 20200707 and hides
                // the rows.
                int verInt = Integer.parseInt(version);
                if (verInt < 20200707) {
                    musicAppeasingLayout.setVisibility(View.GONE);
                    breathLayout.setVisibility(View.GONE);
                    timeLayout.setVisibility(View.GONE);
                } else {
                    musicAppeasingLayout.setVisibility(View.VISIBLE);
                    breathLayout.setVisibility(View.VISIBLE);
                    timeLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // An empty or null version hides the rows until a reply carries one.
            musicAppeasingLayout.setVisibility(View.GONE);
            breathLayout.setVisibility(View.GONE);
            timeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.change_default_play_layout) {
            // 默认播放歌曲
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                Bundle bundle = new Bundle();
                bundle.putString("song_name", defaultPlayText.getText().toString().trim());
                bundle.putStringArrayList("musicList", musicList);
                ActivityNavigator.startActivityForResult(
                        activity,
                        BabyProDefaultPlayActivity.class,
                        bundle,
                        requestCodeSelectSong
                );
            } else {
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_btn_crying) {
            // 哭声开关
            if (camera == null || !camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0)) {
                syncControlStates();
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
                return;
            }
            toggleCrying(!switchCrying.isChecked());

        } else if (id == R.id.switch_music_appeasing) {
            // 一键安抚开关
            if (camera == null || !camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0)) {
                syncControlStates();
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
                return;
            }
            // isChecked is the state after the click: off sends "MUSIC_APPEASING,0", on sends
            // "MUSIC_APPEASING,1".
            if (!switchMusicAppeasing.isChecked()) {
                String cmd = "MUSIC_APPEASING," + 0;
                sendCommand(cmd);
            } else {
                // With no default song shown, turning one-tap appeasing on sends an auto-song
                // master command instead.
                if (TextUtils.isEmpty(defaultPlayText.getText().toString().trim())) {
                    String cmd = "BABY_CRY_APPEASE," + 1 + "," + "auto";
                    sendCommand(cmd);
                } else {
                    String cmd = "MUSIC_APPEASING," + 1;
                    sendCommand(cmd);
                }
            }

        } else if (id == R.id.switch_btn_breath) {
            // 呼吸灯
            if (camera == null || !camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0)) {
                syncControlStates();
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
                return;
            }
            // Sends the new post-click state: "BREATHING_LED,0" when turned off and
            // "BREATHING_LED,1" when turned on.
            if (!switchBreath.isChecked()) {
                String cmd = "BREATHING_LED," + 0;
                sendCommand(cmd);
            } else {
                String cmd = "BREATHING_LED," + 1;
                sendCommand(cmd);
            }
        } else if (id == R.id.rl_sensitivity) {
            // Items are listed high, medium, low with their captions; the current label is passed
            // in, and the chosen index goes to onSensitivitySelected.
            DialogFactory.getInstance().createThreeItemDialog(activity, activity.getResources().getString(R.string.baby_sensitivity),
                    activity.getResources().getString(R.string.doorbell_setting_high_sensitivity),
                    activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity),
                    activity.getResources().getString(R.string.doorbell_setting_low_sensitivity),
                    activity.getResources().getString(R.string.baby_setting_cry01_meter),
                    activity.getResources().getString(R.string.baby_setting_cry02_meter),
                    activity.getResources().getString(R.string.baby_setting_cry03_meter),
                    sensitivityValue.getText().toString(),
                    getResources().getString(R.string.Cancel),
                    getResources().getString(R.string.common_dialog_save),
                    (dialog, which) -> onSensitivitySelected(dialog, which)).show();
        } else if (id == R.id.ll_time) {
            // No online check here; while camera is null the confirm only updates the screen.
            showTimeDialog();
        }
    }

    /**
     * 返回按钮
     */
    public final void onTitleLeftClick(View v) {
        onBackPressed();
    }

    /**
     * 灵敏度选择结果
     */
    public final void onSensitivitySelected(Dialog dialog, int which) {
        // Dialog indexes run opposite to device codes: item 1 (high) sends "2" and item 3 (low)
        // sends "0". Only the label changes locally; cryDetectSense is updated from the device
        // reply, and any other index just closes the dialog.
        if (which == 1) { // 高灵敏
            sensitivityValue.
                    setText(activity.getResources().getString(R.string.doorbell_setting_high_sensitivity01));
            sendCommand("CRY_DETECT_SENSE,2");
        } else if (which == 2) { // 中灵敏
            sensitivityValue.
                    setText(activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
            sendCommand("CRY_DETECT_SENSE,1");
        } else if (which == 3) { // 低灵敏
            sensitivityValue.
                    setText(activity.getResources().getString(R.string.doorbell_setting_low_sensitivity01));
            sendCommand("CRY_DETECT_SENSE,0");
        }
        dialog.dismiss();
    }

    @Override
    public void onDestroy() {
        // Unregistering before super ends sticky deliveries to this finished instance.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
