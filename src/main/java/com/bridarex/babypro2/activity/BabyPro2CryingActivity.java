/*
 * Shows and edits a camera's cry-detection settings: the detection switch, the sensitivity level,
 * the song played to soothe, auto-play, and the daily detection window. On each resume it
 * registers a data callback on the application's shared StreamClient and sends "GetAIMode". JSON
 * replies are merged into application-held basis info, and a what=99 message on a main-looper
 * Handler hides the loading indicator and redraws every control from that info. User actions
 * become comma-separated text commands that sendCommand encrypts and writes as IOCtrl type 800 on
 * channel 0. onPause removes the callback and pending messages, so device updates reach the views
 * only while the screen is resumed.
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
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.DateTimeHelper;
import com.blankj.utilcode.util.StringUtils;
import androidx.core.content.ContextCompat;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DialogFactory;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.view.TitleLayout;

import java.nio.charset.StandardCharsets;

import app.dialog.TimeRangeDialog;

import app.camera.stream.StreamClient;
import app.camera.stream.CameraDataCallback;

import listener.DialogActionListener;

/**
 * Baby crying detection and auto music settings screen for BABYPRO2.
 *
 * @see Baby2BasisInfoBean
 * @see BabyPro2DefaultPlayActivity
 */
@SuppressWarnings({"deprecation", "unused"})
public class BabyPro2CryingActivity extends BaseActivity {

    // ===== View 引用 =====
    public SwitchCompat mSwCtrl;
    public SwitchCompat mSwAutoPlay;
    public LinearLayout mLlDefaultPlayItem;
    // Besides showing the chosen song, its trimmed text is the state every BABY_CRY_APPEASE
    // command is built from: it is compared against the localized auto and none labels to pick the
    // value sent.
    public TextView mDefaultPlayText;
    public RelativeLayout mRlSensitivity;
    public TextView mTvSensitivity;
    // Shows the current sensitivity; its text is handed to the three-item dialog as the
    // preselected entry.
    public TextView mBabyTvSensitivity;
    public TextView mTvAutoPlayTitle;
    public TextView mTvMusicAppeasing;
    public LinearLayout mLlTime;
    public TextView mTvTime;
    public TextView mTvTimeShow;

    // ===== Session =====
    public MyCamera mCamera;
    // Re-read from the application on every bindDevice; while it is null, sendCommand sends
    // nothing and isDeviceOnline reports offline.
    public StreamClient mStreamClient;

    // ===== State =====
    public String startTime, endTime;
    // Picker positions for start and end time, recomputed from startTime and endTime each time the
    // picker opens and overwritten with the dialog's indices on confirm.
    public int startHourIndex;
    public int endMinuteIndex;

    // Declared before mHandler because field initializers run in textual order; swapping the two
    // would give the Handler a null callback.
    public final Handler.Callback mHandlerCallback = this::handleMessage;

    // Bound to the main looper, so posting to it moves refreshSettings onto the main thread
    // whatever thread delivers device data.
    public final Handler mHandler = new Handler(Looper.getMainLooper(), mHandlerCallback);

    /** 设备 IOCtrl 数据监听器 */
    public final CameraDataCallback handler = new CameraDataCallback() {
        @Override
        public void receiveIOCtrlData(StreamClient client, int channel, int type, byte[] data) {
            // Decodes the payload as UTF-8, then trims it and strips U+FFFD replacement characters
            // left by invalid bytes, so the JSON check sees only text.
            String content = new String(data, StandardCharsets.UTF_8).trim()
                    .replace("\uFFFD", "");
            new StringBuilder().append("receiveIOCtrlData length=").append(data.length).append(" params=").append(content);
            // Non-JSON replies are ignored: no message is posted, so the loading indicator stays
            // until a JSON reply arrives.
            if (JsonUtil.isJsonString(content)) {
                Baby2BasisInfoBean basis = new Gson().fromJson(content, Baby2BasisInfoBean.class);
                // Folds this reply into the application-held info that refreshSettings reads back,
                // rather than keeping a copy in this activity.
                BabyPro2Application.mergeBasisInfo(basis);
                Message msg = mHandler.obtainMessage();
                // 99 is the only code handleMessage acts on.
                msg.what = 99;
                mHandler.sendMessage(msg);
            }
        }
    };

    // ===== Lifecycle =====

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro2_activity_crying);

        mSwCtrl = (SwitchCompat) findViewById(R.id.switch_btn_crying);
        mSwAutoPlay = (SwitchCompat) findViewById(R.id.switch_music_appeasing);
        mLlDefaultPlayItem = (LinearLayout) findViewById(R.id.change_default_play_layout);
        mDefaultPlayText = (TextView) findViewById(R.id.change_default_play_tv);
        mRlSensitivity = (RelativeLayout) findViewById(R.id.rl_sensitivity);
        mTvSensitivity = (TextView) findViewById(R.id.tv_sensitivity);
        mBabyTvSensitivity = (TextView) findViewById(R.id.baby_tv_sensitivity);
        mTvAutoPlayTitle = (TextView) findViewById(R.id.tv_auto_play);
        mTvMusicAppeasing = (TextView) findViewById(R.id.tv_music_appeasing);
        mLlTime = (LinearLayout) findViewById(R.id.ll_time);
        mTvTime = (TextView) findViewById(R.id.tv_time);
        mTvTimeShow = (TextView) findViewById(R.id.tv_time_show);
        // All five rows route to onClick, which dispatches by view id.
        mLlDefaultPlayItem.setOnClickListener(this);
        mSwCtrl.setOnClickListener(this);
        mSwAutoPlay.setOnClickListener(this);
        mRlSensitivity.setOnClickListener(this);
        mLlTime.setOnClickListener(this);
        ((TextView) findViewById(R.id.backToMain)).setOnClickListener(view -> onBackToMainClick(view));
        initTitle();
        // Registers with the application so the back-to-main button can close this screen through
        // finishAllActivities.
        BabyPro2Application.pushActivity(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the one used to launch BabyPro2DefaultPlayActivity from onClick;
        // the chosen song comes back under "song_name".
        if (1 == requestCode && RESULT_OK == resultCode && data != null) {
            String songName = data.getStringExtra("song_name");
            mDefaultPlayText.setText(songName);
            // With detection off the label changes but nothing is sent; the new choice travels
            // with the next BABY_CRY_APPEASE command from toggleCryingDetect.
            if (mSwCtrl.isChecked()) {
                String command;
                // The auto label maps to "auto", the none label to "0", any other text is sent
                // verbatim; choosing a song titled Lullaby sends "BABY_CRY_APPEASE,1,Lullaby".
                if (mDefaultPlayText.getText().toString().trim()
                        .equals(mActivity.getResources().getString(R.string.select_song_auto))) {
                    command = "BABY_CRY_APPEASE,1,auto";
                } else if (mDefaultPlayText.getText().toString().trim()
                        .equals(mActivity.getResources().getString(R.string.select_song_none))) {
                    command = "BABY_CRY_APPEASE,1,0";
                } else {
                    command = "BABY_CRY_APPEASE,1," + mDefaultPlayText.getText().toString().trim();
                }
                if (isDeviceOnline()) {
                    sendCommand(command);
                } else {
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mStreamClient != null) {
            // Pairs with addStatusListener in bindDevice, so each resume/pause cycle adds and
            // removes the callback once.
            mStreamClient.removeStatusListener(handler);
        }
        // Drops a pending what=99 message so refreshSettings cannot run after the screen has
        // paused.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        BabyPro2Application.setCurrentActivity(this);
        // Runs on every resume, including the return from the song picker, so the settings are
        // requested again each time.
        bindDevice();
    }

    // ===== Lambda 命名方法引用 =====
    private static void onBackToMainClick(View v) { BabyPro2Application.finishAllActivities(); }
    public final void onTitleLeftClick(View v) { onBackPressed(); }

    private void initTitle() {
        ((TitleLayout) findViewById(R.id.titleLayout)).setOnLeftViewClickListener(view -> onTitleLeftClick(view));
    }

    // Returns true for every message, including codes other than 99.
    private boolean handleMessage(Message msg) {
        if (msg.what == 99) {
            hideLoading();
            refreshSettings();
        }
        return true;
    }

    /** 设备会话初始化（在 onResume 中调用） */
    private void bindDevice() {
        // sendCommand reads the IP address from mCamera whenever mStreamClient is non-null, so the
        // two are expected to be set together.
        mCamera = BabyPro2Application.getCamera();
        mStreamClient = BabyPro2Application.getDeviceLink();
        if (mStreamClient != null) {
            mStreamClient.addStatusListener(handler);
            // Sent right after the callback is registered so the reply is not missed; loading
            // stays shown until handleMessage receives what=99.
            sendCommand("GetAIMode");
            showLoading();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.change_default_play_layout) {
            if (isDeviceOnline()) {
                Bundle bundle = new Bundle();
                bundle.putString("song_name", mDefaultPlayText.getText().toString().trim());
                ActivityNavigator.startActivityForResult(mActivity, BabyPro2DefaultPlayActivity.class,
                        bundle, 1);
            } else {
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_btn_crying) {
            if (isDeviceOnline()) {
                // A CompoundButton toggles before its click listener runs, so this passes true
                // when the user has just turned detection off; toggleCryingDetect's true branch
                // then confirms and sends the off command.
                toggleCryingDetect(!mSwCtrl.isChecked());
            } else {
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_music_appeasing) {
            if (isDeviceOnline()) {
                // isChecked is already the new state: off sends MUSIC_APPEASING,0; on with an
                // empty song label sends BABY_CRY_APPEASE,1,auto instead; otherwise
                // MUSIC_APPEASING,1.
                if (!mSwAutoPlay.isChecked()) {
                    sendCommand("MUSIC_APPEASING,0");
                } else if (TextUtils.isEmpty(mDefaultPlayText.getText().toString().trim())) {
                    sendCommand("BABY_CRY_APPEASE,1,auto");
                } else {
                    sendCommand("MUSIC_APPEASING,1");
                }
            } else {
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.rl_sensitivity) {
            // The dialog's choice comes back through onSensitivitySelected; this call itself sends
            // nothing.
            DialogFactory.getInstance().createThreeItemDialog(mActivity,
                    mActivity.getResources().getString(R.string.baby_sensitivity),
                    mActivity.getResources().getString(R.string.doorbell_setting_high_sensitivity),
                    mActivity.getResources().getString(R.string.doorbell_setting_medium_sensitivity),
                    mActivity.getResources().getString(R.string.doorbell_setting_low_sensitivity),
                    mActivity.getResources().getString(R.string.baby_setting_cry01_meter),
                    mActivity.getResources().getString(R.string.baby_setting_cry02_meter),
                    mActivity.getResources().getString(R.string.baby_setting_cry03_meter),
                    mBabyTvSensitivity.getText().toString(),
                    getResources().getString(R.string.Cancel),
                    getResources().getString(R.string.common_dialog_save),
                    (dialog, which) -> onSensitivitySelected(dialog, which)).show();
        } else if (id == R.id.ll_time) {
            showTimePicker();
        }
    }

    public final void onSensitivitySelected(Dialog dialog, int which) {
        // Choices 1, 2 and 3 are high, medium and low, which the device encodes in reverse as 2, 1
        // and 0; tapping the second entry sends "CRY_DETECT_SENSE,1". Any other value changes
        // nothing.
        if (which == 1) {
            mBabyTvSensitivity.setText(mActivity.getResources().getString(R.string.doorbell_setting_high_sensitivity01));
            sendCommand("CRY_DETECT_SENSE,2");
        } else if (which == 2) {
            mBabyTvSensitivity.setText(mActivity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
            sendCommand("CRY_DETECT_SENSE,1");
        } else if (which == 3) {
            mBabyTvSensitivity.setText(mActivity.getResources().getString(R.string.doorbell_setting_low_sensitivity01));
            sendCommand("CRY_DETECT_SENSE,0");
        }
        // Reached for every value, so the dialog always closes.
        dialog.dismiss();
    }

    // ===== 私有辅助方法 =====

    /** 发送 IOCtrl 命令 */
    private void sendCommand(String plain) {
        // With no link the command is dropped without feedback; the callers that show the offline
        // toast check isDeviceOnline first.
        if (mStreamClient != null) {
            // The plain command is passed through EncryptUtils together with the camera's IP
            // address, and the returned string is what gets written.
            String encrypted = EncryptUtils.INSTANCE.encryptIfEnabled(plain, mCamera.getIpAddress(), true);
            // Channel 0 is the same channel isDeviceOnline checks.
            mStreamClient.sendIOCtrlToChannel(0, 800,
                    encrypted.getBytes());
        }
    }

    /** 启用/禁用控件状态 */
    private void setControlsEnabled(boolean enable) {
        // The detection switch itself is not touched, so it stays usable for turning detection
        // back on.
        mRlSensitivity.setEnabled(enable);
        mLlDefaultPlayItem.setEnabled(enable);
        mSwAutoPlay.setEnabled(enable);
        mLlTime.setEnabled(enable);

        // Enabled state alone does not change the look, so a disabled switch drawable and gray
        // text are applied explicitly, with black text on re-enable.
        if (!enable) {
            mSwAutoPlay.setButtonDrawable(getResources().getDrawableForDensity(R.drawable.set_switch_disable, 0, null));
            mTvSensitivity.setTextColor(getResources().getColor(R.color.basis_gray));
            mTvAutoPlayTitle.setTextColor(getResources().getColor(R.color.basis_gray));
            mTvMusicAppeasing.setTextColor(getResources().getColor(R.color.basis_gray));
            mTvTime.setTextColor(getResources().getColor(R.color.basis_gray));
        } else {
            mSwAutoPlay.setButtonDrawable(getResources().getDrawableForDensity(R.drawable.set_switch, 0, null));
            mTvSensitivity.setTextColor(getResources().getColor(R.color.basis_black));
            mTvAutoPlayTitle.setTextColor(getResources().getColor(R.color.basis_black));
            mTvMusicAppeasing.setTextColor(getResources().getColor(R.color.basis_black));
            mTvTime.setTextColor(getResources().getColor(R.color.basis_black));
        }
    }

    /** 设备是否在线 */
    private boolean isDeviceOnline() {
        // Requires a link object, a valid session and a connected channel 0; failing any of them
        // counts as offline.
        return mStreamClient != null && mStreamClient.isSessionValid() && mStreamClient.isChannelConnected(0);
    }

    /** 刷新基础信息显示 */
    private void refreshSettings() {
        Baby2BasisInfoBean basis = BabyPro2Application.getBasisInfo();
        // No info yet means nothing has been received, and the views keep their current values.
        if (basis == null) return;

        String appease = basis.getAPPEASE();
        String cryAppease = basis.getCRY_APPEASE();
        String crydetTime = basis.getCRYDET_TIME();
        String cryDetectSense = basis.getCRY_DETECT_SENSE();
        String musicAppeasing = basis.getMUSIC_APPEASING();

        // "1" means on, and the same value decides whether the dependent controls are enabled.
        mSwCtrl.setChecked(TextUtils.equals("1", appease));
        setControlsEnabled(TextUtils.equals("1", appease));
        mSwAutoPlay.setChecked("1".equals(musicAppeasing));

        // Device values 0, 1 and 2 display as low, medium and high; any other string falls back to
        // medium.
        switch (cryDetectSense) {
            case "0":
                mBabyTvSensitivity.setText(mActivity.getResources().getString(R.string.doorbell_setting_low_sensitivity01));
                break;
            case "1":
                mBabyTvSensitivity.setText(mActivity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
                break;
            case "2":
                mBabyTvSensitivity.setText(mActivity.getResources().getString(R.string.doorbell_setting_high_sensitivity01));
                break;
            default:
                mBabyTvSensitivity.setText(mActivity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
                break;
        }

        // Reverses the mapping used when sending: "auto" and "0" become the localized labels, any
        // other value is shown as the song name.
        if (cryAppease.equals("auto")) {
            mDefaultPlayText.setText(mActivity.getResources().getString(R.string.select_song_auto));
        } else if (cryAppease.equals("0")) {
            mDefaultPlayText.setText(mActivity.getResources().getString(R.string.select_song_none));
        } else {
            mDefaultPlayText.setText(cryAppease);
        }

        // Expects "HH:MM-HH:MM" and splits at the first dash: "22:00-06:00" gives startTime
        // "22:00" and endTime "06:00", shown as is. "24:00" becomes "00:00" on either side, so
        // "00:00-24:00" ends up equal and displays as all day.
        if (crydetTime.contains("-")) {
            startTime = crydetTime.substring(0, crydetTime.indexOf("-"));
            endTime = crydetTime.substring(crydetTime.indexOf("-") + 1);
            if (startTime.equals("24:00")) startTime = "00:00";
            if (endTime.equals("24:00")) endTime = "00:00";
            if (startTime.equals(endTime)) {
                mTvTimeShow.setText(mActivity.getResources().getString(R.string.timer_all_day));
            } else {
                mTvTimeShow.setText(crydetTime);
            }
        } else {
            mTvTimeShow.setText(mActivity.getResources().getString(R.string.timer_all_day));
        }
    }

    /** 切换啼哭检测开关 */
    private void toggleCryingDetect(boolean enable) {
        if (enable) {
            String message = mActivity.getResources().getString(R.string.baby_dialog_crying_tips);
            String cancelText = mActivity.getResources().getString(R.string.Cancel);
            String confirmText = mActivity.getResources().getString(R.string.confirm);
            CommonDialog.getOrCreate(mActivity)
                    .setContentAndColor(message, mActivity.getResources().getColor(R.color.basis_black))
                    .setCancelTextAndColor(cancelText, mActivity.getResources().getColor(R.color.basis_gray))
                    .setConfirmTextAndColor(confirmText, mActivity.getResources().getColor(R.color.color_remove))
                    .setPersistent(true)
                    .setListener(new DialogActionListener() {
                        @Override
                        public void onCancel(Dialog dialog) {
                            dialog.dismiss();
                            // Cancel undoes the click's toggle: coming from onClick the switch is
                            // already off, so the second branch turns it back on and re-enables
                            // the controls.
                            if (mSwCtrl.isChecked()) {
                                mSwCtrl.setChecked(false);
                                setControlsEnabled(false);
                            } else if (!mSwCtrl.isChecked()) {
                                mSwCtrl.setChecked(true);
                                setControlsEnabled(true);
                            }
                        }

                        @Override
                        public void onConfirm(Dialog dialog) {
                            dialog.dismiss();
                            String command;
                            // Same song mapping as elsewhere, with 0 as the middle field to switch
                            // detection off while keeping the chosen song.
                            if (mDefaultPlayText.getText().toString().trim()
                                    .equals(mActivity.getResources().getString(R.string.select_song_auto))) {
                                command = "BABY_CRY_APPEASE,0,auto";
                                sendCommand(command);
                            } else if (mDefaultPlayText.getText().toString().trim()
                                    .equals(mActivity.getResources().getString(R.string.select_song_none))) {
                                command = "BABY_CRY_APPEASE,0,0";
                                sendCommand(command);
                            } else {
                                command = "BABY_CRY_APPEASE,0," + mDefaultPlayText.getText().toString().trim();
                                sendCommand(command);
                            }
                            // Controls are disabled as soon as the command is sent, without
                            // waiting for a device reply.
                            setControlsEnabled(false);
                        }
                    })
                    .show();
        } else {
            // Turning detection on needs no confirmation: the on command goes out immediately with
            // the current song.
            String command;
            if (mDefaultPlayText.getText().toString().trim()
                    .equals(mActivity.getResources().getString(R.string.select_song_auto))) {
                command = "BABY_CRY_APPEASE,1,auto";
                sendCommand(command);
            } else if (mDefaultPlayText.getText().toString().trim()
                    .equals(mActivity.getResources().getString(R.string.select_song_none))) {
                command = "BABY_CRY_APPEASE,1,0";
                sendCommand(command);
            } else {
                command = "BABY_CRY_APPEASE,1," + mDefaultPlayText.getText().toString().trim();
                sendCommand(command);
            }
            setControlsEnabled(true);
        }
    }

    /** 时间选择器对话框 */
    private void showTimePicker() {
        // Start and end are looked up with two different DateTimeHelper methods, matching the two
        // lists passed to setTimeData.
        startHourIndex = DateTimeHelper.indexOfTimeSlot(startTime);
        endMinuteIndex = DateTimeHelper.indexOfHourMinute(endTime);
        TimeRangeDialog.create(mActivity)
                .setTitles(
                        StringUtils.getString(R.string.baby_work_time_start_time),
                        StringUtils.getString(R.string.baby_work_time_end_time),
                        ContextCompat.getColor(mActivity, R.color.dialog_title_color))
                .setCancelButton(
                        StringUtils.getString(R.string.common_dialog_cancel),
                        ContextCompat.getColor(mActivity, R.color.dialog_cancel_color))
                .setConfirmButton(
                        StringUtils.getString(R.string.common_dialog_confirm),
                        ContextCompat.getColor(mActivity, R.color.dialog_confirm_color))
                .setTimeData(
                        DateTimeHelper.getTimeSlotsCopy(),
                        DateTimeHelper.getTimeSlots(),
                        startHourIndex,
                        endMinuteIndex)
                .setListener(new TimeRangeDialog.OnTimeRangeSetListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, String startTime, String endTime,
                                               int startOriginIndex, int endOriginIndex) {
                        // Stores the picked values so the next opening of the picker starts from
                        // them.
                        BabyPro2CryingActivity.this.startHourIndex = startOriginIndex;
                        BabyPro2CryingActivity.this.endMinuteIndex = endOriginIndex;
                        BabyPro2CryingActivity.this.startTime = startTime;
                        BabyPro2CryingActivity.this.endTime = endTime;
                        dialog.dismiss();
                        String time = String.format("%s-%s", BabyPro2CryingActivity.this.startTime,
                                BabyPro2CryingActivity.this.endTime);
                        // Equal times, or 00:00 to 24:00, display as all day, but the command
                        // still carries the raw times; picking 08:00 and 20:00 shows "08:00-20:00"
                        // and sends "SET_CRYDET_TIME,08:00,20:00".
                        if (BabyPro2CryingActivity.this.startTime.equals(BabyPro2CryingActivity.this.endTime) ||
                                (BabyPro2CryingActivity.this.startTime.equals("00:00") &&
                                        BabyPro2CryingActivity.this.endTime.equals("24:00"))) {
                            mTvTimeShow.setText(BabyPro2CryingActivity.this.mActivity.getResources().getString(R.string.timer_all_day));
                        } else {
                            mTvTimeShow.setText(time);
                        }
                        String command = "SET_CRYDET_TIME," + BabyPro2CryingActivity.this.startTime + "," +
                                BabyPro2CryingActivity.this.endTime;
                        sendCommand(command);
                    }
                })
                .show(mActivity);
    }

}
