/*
 * Runs the cry-detection settings screen of a baby-monitor camera: switches for cry soothing,
 * breathing light and music soothing, plus rows for sensitivity, the default song and a detection
 * time window. Starting values come from the launching Intent's extras. The MyCamera object
 * arrives through a sticky EventBus event, and device replies arrive as JSON labels that update
 * the state fields and views. User changes go to the device as encrypted text commands through
 * sendIoCommand; switch and song changes are sent only while the session and channel 0 are
 * connected. On back, the state strings are returned to the caller as the activity result.
 */
package com.landador.obvera.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.DialogFactory;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.landador.obvera.R;
import com.landador.obvera.bean.BabyTutkInfoBean;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

import app.dialog.TimeRangeDialog;
import app.reminder.CountHolder;
import app.reminder.KeyValueRecord;
import app.reminder.LabelHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import listener.DialogActionListener;

@Route(path = "/baby/BabyCryingActivity")
public class BabyCryingActivity extends BaseActivity {

    private Switch cryingSwitch;
    private Switch breathSwitch;
    private Switch musicAppeasingSwitch;
    private RelativeLayout musicAppeasingLayout;
    private RelativeLayout musicBreathLayout;
    /**
     * Not assigned anywhere in this class, so it keeps its default 0 and every command targets
     * channel 0.
     */
    private int channel;
    /**
     * Set only by getCameraEventBus; stays null until a "camera" record is delivered, and every
     * send checks it first.
     */
    private MyCamera camera;
    /**
     * "1" means the crying switch is on and "0" means off; any other value, including null, leaves
     * the switch as it is.
     */
    private String easeState;
    /**
     * Holds "auto", "0" for no song, or a song name, as received from extras or device replies.
     */
    private String cryAppeaseSetting;
    private String breathingLed;
    private String musicAppeasing;
    private RelativeLayout sensitivityLayout;
    private TextView sensitivityLabel, autoPlayLabel, breathLabel, musicAppeasingLabel, timeShowText;
    private TextView defaultPlayText, sensitivityValueText, timeLabel;
    private LinearLayout defaultPlayLayout, timeLayout;
    private BabyTutkInfoBean tutkInfo;
    private String songName;
    private String cryDetectSense;
    /**
     * Last connection result count; it is handed back to the caller in onBackPressed.
     */
    private int receiveCode;
    /**
     * Set to "open" or "close" only when a soothing command naming a song is sent;
     * receiveTutkConnectMessage reads it to roll the crying switch back.
     */
    private String appeaseState;
    private final int requestCode = 1;
    /**
     * Filled from extras, or from the first device reply that carries song names, and passed to
     * the song picker.
     */
    private ArrayList<String> musicList = new ArrayList<>();
    private TitleLayout titleLayout;
    /**
     * Detection window in "start-end" form, for example "08:00-20:00".
     */
    private String cryDetTime;
    private String startTime;
    private String endTime;
    private int startTimeIndex;
    private int endTimeIndex;
    /**
     * Firmware version string, either a plain number or "number/suffix";
     * updateTimeLayoutVisibility parses the number before any slash.
     */
    private String version;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow ();
        // The light status bar flag gives dark icons, which stay readable on the white bar set on
        // the next line.
        window.getDecorView ().setSystemUiVisibility (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setStatusBarColor(getResources().getColor(R.color.white, null));

        setContentView(R.layout.baby_activity_crying);
        // EventBus rejects registering the same subscriber twice, hence the check; sticky events
        // already posted are delivered during register, so camera can already be set at the null
        // check below.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        cryingSwitch = (Switch) findViewById(R.id.switch_btn_crying);
        breathSwitch = (Switch) findViewById(R.id.switch_btn_breath);
        musicAppeasingSwitch = (Switch) findViewById(R.id.switch_music_appeasing);
        defaultPlayLayout = (LinearLayout) findViewById(R.id.change_default_play_layout);
        defaultPlayText = (TextView) findViewById(R.id.change_default_play_tv);
        sensitivityLayout = (RelativeLayout) findViewById(R.id.rl_sensitivity);
        sensitivityLabel = (TextView) findViewById(R.id.tv_sensitivity);
        sensitivityValueText = (TextView) findViewById(R.id.baby_tv_sensitivity);
        autoPlayLabel = (TextView) findViewById(R.id.tv_auto_play);
        breathLabel = (TextView) findViewById(R.id.tv_breath);
        musicAppeasingLabel = (TextView) findViewById(R.id.tv_music_appeasing);
        musicAppeasingLayout = (RelativeLayout) findViewById(R.id.rl_music_appeasing);
        musicBreathLayout = (RelativeLayout) findViewById(R.id.rl_music_breath);
        timeLayout = (LinearLayout) findViewById(R.id.ll_time);
        timeLabel = (TextView) findViewById(R.id.tv_time);
        timeShowText = (TextView) findViewById(R.id.tv_time_show);
        defaultPlayLayout.setOnClickListener(this);
        cryingSwitch.setOnClickListener(this);
        breathSwitch.setOnClickListener(this);
        musicAppeasingSwitch.setOnClickListener(this);
        sensitivityLayout.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        // Asks an already known camera for its online state using the same IO type 800 and
        // encryption as sendIoCommand.
        if (null != camera) {
            camera.TK_sendIOCtrlToChannel(
                    channel,
                    800,
                    EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", camera.getIpAddress(), true).getBytes());
        }
        // Must run after all findViewById calls, because loadExtras writes into these views.
        loadExtras();
        initTitleLayout();
    }

    private void loadExtras() {
        // Precondition: the launching Intent carries extras; musicList becomes null if the
        // "musicList" extra is absent, which receiveIOCtrlMessage handles.
        Bundle extras = getIntent().getExtras();
        easeState = extras.getString("baby_EASE");
        cryAppeaseSetting = extras.getString("baby_CRY_APPEASE");
        breathingLed = extras.getString("baby_BREATHING_LED");
        musicAppeasing = extras.getString("baby_MUSIC_APPEASING");
        // A missing sensitivity defaults to "1", which updateSensitivityText shows as medium.
        cryDetectSense = extras.getString("baby_CRY_DETECT_SENSE", "1");
        musicList = extras.getStringArrayList("musicList");
        version = extras.getString("VER");
        receiveCode = extras.getInt("RECEIVE_CODE");
        cryDetTime = extras.getString("CRYDET_TIME");
        // Switches and sensitivity text are only applied when baby_EASE was passed.
        if (easeState != null) {
            applySwitchStates();
            updateSensitivityText();
        }
        if (cryAppeaseSetting != null) {
            // "auto" and "0" are shown as localized labels, and any other value as the song name
            // itself; handleCryingToggle and onActivityResult later compare this label text to
            // rebuild the command.
            if (cryAppeaseSetting.equals("auto")) {
                defaultPlayText.setText(activity.getResources().getString(R.string.select_song_auto));
            } else if (cryAppeaseSetting.equals("0")) {
                defaultPlayText.setText(activity.getResources().getString(R.string.select_song_none));
            } else {
                defaultPlayText.setText(cryAppeaseSetting);
            }
        }
        // Camera is usually still null or unconnected here, in which case the music, breathing and
        // time rows are hidden until a reply with a version calls this again.
        updateTimeLayoutVisibility();
        // For example "00:00-24:00" gives start "00:00" and end "24:00", which becomes "00:00", so
        // both match and the all-day text is shown; "08:00-20:00" is displayed as the raw string.
        if (!TextUtils.isEmpty(cryDetTime) && cryDetTime.contains("-")) {
            startTime = cryDetTime.substring(0, cryDetTime.indexOf("-"));
            endTime = cryDetTime.substring(cryDetTime.indexOf("-") + 1);
            // 24:00 is treated as 00:00, so equal bounds mean the whole day
            if (startTime.equals("24:00")) {
                startTime = "00:00";
            }
            if (endTime.equals("24:00")) {
                endTime = "00:00";
            }
            if (startTime.equals(endTime)) {
                timeShowText.setText(activity.getResources().getString(R.string.timer_all_day));
            } else {
                timeShowText.setText(cryDetTime);
            }
        }
    }

    /**
     * Also rolls back a click while offline: a Switch toggles itself when clicked, so reapplying
     * the stored strings undoes that toggle.
     */
    private void applySwitchStates() {
        if ("1".equals(easeState)) {
            cryingSwitch.setChecked(true);
            // Control enablement changes only for "1" or "0"; other easeState values leave the
            // rows as they were.
            setControlsEnabled(true);
        } else if ("0".equals(easeState)) {
            cryingSwitch.setChecked(false);
            setControlsEnabled(false);
        }
        // Anything other than "1", including null, shows the switch as off.
        if ("1".equals(breathingLed)) {
            breathSwitch.setChecked(true);
        } else {
            breathSwitch.setChecked(false);
        }
        if ("1".equals(musicAppeasing)) {
            musicAppeasingSwitch.setChecked(true);
        } else {
            musicAppeasingSwitch.setChecked(false);
        }
    }

    /**
     * Maps device levels 0, 1 and 2 to low, medium and high; unknown values fall back to medium.
     */
    private void updateSensitivityText() {
        if ("0".equals(cryDetectSense)) {
            sensitivityValueText.setText(activity.getResources().getString(R.string.doorbell_setting_low_sensitivity01));
        } else if ("1".equals(cryDetectSense)) {
            sensitivityValueText.setText(activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
        } else if ("2".equals(cryDetectSense)) {
            sensitivityValueText.setText(activity.getResources().getString(R.string.doorbell_setting_high_sensitivity01));
        } else {
            sensitivityValueText.setText(activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
        }
    }

    private void initTitleLayout() {
        titleLayout = findViewById(R.id.titleLayout);
        titleLayout.setOnLeftViewClickListener(new TitleLayout.OnLeftViewClickListener() {
            @Override
            public void onLeftViewClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Dialog positions run high, medium, low from 1, so position 1 sends level 2 and position 3
     * sends level 0. Other positions only dismiss the dialog. cryDetectSense is not changed here;
     * it follows the device reply.
     */
    private void onSensitivityChosen(Dialog dialog, int position) {
        if (position == 1) {
            sensitivityValueText.setText(activity.getResources().getString(R.string.doorbell_setting_high_sensitivity01));
            sendIoCommand("CRY_DETECT_SENSE,2");
        } else if (position == 2) {
            sensitivityValueText.setText(activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity01));
            sendIoCommand("CRY_DETECT_SENSE,1");
        } else if (position == 3) {
            sensitivityValueText.setText(activity.getResources().getString(R.string.doorbell_setting_low_sensitivity01));
            sendIoCommand("CRY_DETECT_SENSE,0");
        }
        dialog.dismiss();
    }

    /**
     * Does nothing when camera is null and does not check connection state itself, so the
     * sensitivity and time paths send even while offline.
     */
    private void sendIoCommand(String command) {
        if (camera != null) {
            camera.TK_sendIOCtrlToChannel(
                    channel,
                    800,
                    EncryptUtils.INSTANCE.encryptIfEnabled(command, camera.getIpAddress(), true).getBytes());
        }
    }

    /**
     * The crying switch is left enabled so the user can turn soothing back on; every other control
     * and its label follows tag.
     */
    private void setControlsEnabled(boolean tag) {
        sensitivityLayout.setEnabled(tag);
        defaultPlayLayout.setEnabled(tag);
        musicAppeasingSwitch.setEnabled(tag);
        breathSwitch.setEnabled(tag);
        timeLayout.setEnabled(tag);
        if (!tag) {
            breathSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch_disable));
            musicAppeasingSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch_disable));
            sensitivityLabel.setTextColor(getResources().getColor(R.color.basis_gray));
            autoPlayLabel.setTextColor(getResources().getColor(R.color.basis_gray));
            breathLabel.setTextColor(getResources().getColor(R.color.basis_gray));
            musicAppeasingLabel.setTextColor(getResources().getColor(R.color.basis_gray));
            timeLabel.setTextColor(getResources().getColor(R.color.basis_gray));
        } else {
            breathSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch));
            musicAppeasingSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch));
            sensitivityLabel.setTextColor(getResources().getColor(R.color.basis_black));
            autoPlayLabel.setTextColor(getResources().getColor(R.color.basis_black));
            breathLabel.setTextColor(getResources().getColor(R.color.basis_black));
            musicAppeasingLabel.setTextColor(getResources().getColor(R.color.basis_black));
            timeLabel.setTextColor(getResources().getColor(R.color.basis_black));
        }
    }

    /**
     * Unlike applySwitchStates, this touches only the crying switch and leaves control enablement
     * and the other switches alone.
     */
    private void syncCryingSwitch() {
        if ("1".equals(easeState)) {
            cryingSwitch.setChecked(true);
        } else if ("0".equals(easeState)) {
            cryingSwitch.setChecked(false);
        }
    }

    // Music, breathing light and schedule rows are only shown for a connected device with firmware 20200707 or newer
    private void updateTimeLayoutVisibility() {
        // Rows are hidden whenever there is no camera or the session or channel 0 is not
        // connected, whatever the version.
        if (camera == null || !camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0)) {
            musicAppeasingLayout.setVisibility(View.GONE);
            musicBreathLayout.setVisibility(View.GONE);
            timeLayout.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(version)) {
            // Example: "20200801/x" parses 20200801, which is not below 20200707, so the rows are
            // shown; "20200601" hides them. An empty or null version hides them too.
            if (version.contains("/")) {
                int ver = Integer.parseInt(version.substring(0, version.indexOf("/")));
                if (ver < 20200707) {
                    musicAppeasingLayout.setVisibility(View.GONE);
                    musicBreathLayout.setVisibility(View.GONE);
                    timeLayout.setVisibility(View.GONE);
                } else {
                    musicAppeasingLayout.setVisibility(View.VISIBLE);
                    musicBreathLayout.setVisibility(View.VISIBLE);
                    timeLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (Integer.parseInt(version) < 20200707) {
                    musicAppeasingLayout.setVisibility(View.GONE);
                    musicBreathLayout.setVisibility(View.GONE);
                    timeLayout.setVisibility(View.GONE);
                } else {
                    musicAppeasingLayout.setVisibility(View.VISIBLE);
                    musicBreathLayout.setVisibility(View.VISIBLE);
                    timeLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            musicAppeasingLayout.setVisibility(View.GONE);
            musicBreathLayout.setVisibility(View.GONE);
            timeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called with true when the click has just turned the switch off: that path asks for
     * confirmation and sends the 0 form. With false it sends the 1 form at once. The third command
     * field is "auto", "0" or the song name, rebuilt from the default-play label.
     */
    private void handleCryingToggle(boolean checked) {
        if (checked) {
            final String cancelText = activity.getResources().getString(R.string.Cancel);
            String confirmText = activity.getResources().getString(R.string.confirm);
            String title = activity.getResources().getString(R.string.baby_dialog_crying_tips);
            com.bridarex.baselib.dialog.CommonDialog
                    .getOrCreate(activity)
                    .setContentAndColor(title, activity.getResources().getColor(R.color.basis_black))
                    .setCancelTextAndColor(cancelText, activity.getResources().getColor(R.color.basis_gray))
                    .setConfirmTextAndColor(confirmText, activity.getResources().getColor(R.color.color_remove))
                    .setPersistent(true)
                    .setListener(new DialogActionListener() {
                        @Override
                        public void onCancel(Dialog dialog) {
                            // On cancel the switch is unchecked after the user's click, so the
                            // else branch runs, re-checks it and re-enables the controls, undoing
                            // the click.
                            dialog.dismiss();
                            if (cryingSwitch.isChecked()) {
                                cryingSwitch.setChecked(false);
                                setControlsEnabled(false);
                            } else if (!cryingSwitch.isChecked()) {
                                cryingSwitch.setChecked(true);
                                setControlsEnabled(true);
                            }
                        }

                        @Override
                        public void onConfirm(Dialog dialog) {
                            dialog.dismiss();
                            if (defaultPlayText.getText().toString().trim().equals(activity.getResources().getString(R.string.select_song_auto))) {
                                sendIoCommand("BABY_CRY_APPEASE,0,auto");
                            } else if (defaultPlayText.getText().toString().trim().equals(activity.getResources().getString(R.string.select_song_none))) {
                                sendIoCommand("BABY_CRY_APPEASE,0,0");
                            } else {
                                String songNameValue = defaultPlayText.getText().toString().trim();
                                sendIoCommand("BABY_CRY_APPEASE,0," + songNameValue);
                                // Only the song-name branch records appeaseState, so only that
                                // case can later be reverted by a failed connection result.
                                appeaseState = "close";
                            }
                            // Controls are disabled right away, without waiting for the device
                            // reply.
                            setControlsEnabled(false);
                        }
                    }).show();
        } else {
            if (defaultPlayText.getText().toString().trim().equals(activity.getResources().getString(R.string.select_song_auto))) {
                sendIoCommand("BABY_CRY_APPEASE,1,auto");
            } else if (defaultPlayText.getText().toString().trim().equals(activity.getResources().getString(R.string.select_song_none))) {
                sendIoCommand("BABY_CRY_APPEASE,1,0");
            } else {
                sendIoCommand("BABY_CRY_APPEASE,1," + defaultPlayText.getText().toString().trim());
                appeaseState = "open";
            }
            setControlsEnabled(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getCameraEventBus(KeyValueRecord keyValueRecord) {
        // Being sticky, a record posted before this screen registered is still delivered; a null
        // value keeps the previous camera.
        if (keyValueRecord.getKey().equals("camera")) {
            if (keyValueRecord.getValue() != null) {
                camera = (MyCamera) keyValueRecord.getValue();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode 1 matches the launchForResult call in onClick.
        if (this.requestCode == requestCode && Activity.RESULT_OK == resultCode && data != null) {
            // The label takes the picked song at once; when the crying switch is off nothing is
            // sent, and the song reaches the device later through handleCryingToggle, which reads
            // this label.
            songName = data.getStringExtra("song_name");
            defaultPlayText.setText(songName);
            if (cryingSwitch.isChecked()) {
                String command;
                if (defaultPlayText.getText().toString().trim().equals(activity.getResources().getString(R.string.select_song_auto))) {
                    command = "BABY_CRY_APPEASE,1,auto";
                } else if (defaultPlayText.getText().toString().trim().equals(activity.getResources().getString(R.string.select_song_none))) {
                    command = "BABY_CRY_APPEASE,1,0";
                } else {
                    command = "BABY_CRY_APPEASE,1," + defaultPlayText.getText().toString().trim();
                }
                // Unlike sendIoCommand alone, this path requires a connected session and channel 0
                // and shows an offline toast otherwise.
                if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                    sendIoCommand(command);
                    appeaseState = "open";
                } else {
                    ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Returns the state fields, which change on device replies rather than on every local
        // pick; for example a sensitivity choice is only included once the device has reported it
        // back.
        Bundle bundle = new Bundle();
        bundle.putString("baby_EASE", easeState);
        bundle.putString("baby_CRY_APPEASE", cryAppeaseSetting);
        bundle.putString("baby_BREATHING_LED", breathingLed);
        bundle.putString("baby_MUSIC_APPEASING", musicAppeasing);
        bundle.putString("baby_CRY_DETECT_SENSE", cryDetectSense);
        bundle.putInt("RECEIVE_CODE", receiveCode);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        String command;
        int id = view.getId();
        // Opens the song picker with request code 1, which onActivityResult matches; it needs a
        // connected device.
        if (id == R.id.change_default_play_layout) {
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                Bundle bundle = new Bundle();
                bundle.putString("song_name", defaultPlayText.getText().toString().trim());
                bundle.putStringArrayList("musicList", musicList);
                ActivityNavigator.startActivityForResult(activity, BabyDefaultPlayActivity.class, bundle, 1);
            } else {
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_btn_crying) {
            // The Switch has already toggled by the time onClick runs, so isChecked here is the
            // new state.
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                if (!cryingSwitch.isChecked()) {
                    handleCryingToggle(true);
                } else {
                    handleCryingToggle(false);
                }
            } else {
                applySwitchStates();
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_music_appeasing) {
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                // Unchecked after the click means music soothing was turned off. Turning it on
                // with an empty song label sends a cry-soothing command with "auto" instead of
                // MUSIC_APPEASING,1. The state fields wait for the device reply.
                if (!musicAppeasingSwitch.isChecked()) {
                    command = "MUSIC_APPEASING,0";
                    sendIoCommand(command);
                } else {
                    if (TextUtils.isEmpty(defaultPlayText.getText().toString().trim())) {
                        command = "BABY_CRY_APPEASE,1,auto";
                        sendIoCommand(command);
                    } else {
                        command = "MUSIC_APPEASING,1";
                        sendIoCommand(command);
                    }
                }
            } else {
                applySwitchStates();
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_btn_breath) {
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                // Sends 0 or 1 matching the switch's new state; breathingLed itself is updated
                // only from device replies.
                if (!breathSwitch.isChecked()) {
                    command = "BREATHING_LED,0";
                } else {
                    command = "BREATHING_LED,1";
                }
                sendIoCommand(command);
            } else {
                applySwitchStates();
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.rl_sensitivity) {
            DialogFactory.getInstance().createThreeItemDialog(activity, activity.getResources().getString(R.string.baby_sensitivity),
                    activity.getResources().getString(R.string.doorbell_setting_high_sensitivity),
                    activity.getResources().getString(R.string.doorbell_setting_medium_sensitivity),
                    activity.getResources().getString(R.string.doorbell_setting_low_sensitivity),
                    activity.getResources().getString(R.string.baby_setting_cry01_meter),
                    activity.getResources().getString(R.string.baby_setting_cry02_meter),
                    activity.getResources().getString(R.string.baby_setting_cry03_meter),
                    sensitivityValueText.getText().toString(),
                    getResources().getString(R.string.Cancel),
                    getResources().getString(R.string.common_dialog_save),
                    (dialog, position) -> {
                        // The dialog callback passes the 1-based position, which
                        // onSensitivityChosen turns into a level command.
                        onSensitivityChosen(dialog, position);
                    }).show();
        } else if (id == R.id.ll_time) {
            showTimeRangePicker();
        }
    }

    private void showTimeRangePicker() {
        // Uses startTime and endTime from the last window parsed from extras or a device reply.
        startTimeIndex = DateTimeHelper.indexOfTimeSlot(startTime);
        endTimeIndex = DateTimeHelper.indexOfHourMinute(endTime);
        TimeRangeDialog.create(activity)
                .setTitles(StringUtils.getString(R.string.baby_work_time_start_time),
                        StringUtils.getString(R.string.baby_work_time_end_time),
                        ColorUtils.getColor(R.color.dialog_title_color))
                .setCancelButton(StringUtils.getString(R.string.common_dialog_cancel),
                        ColorUtils.getColor(R.color.dialog_cancel_color))
                .setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm),
                        ColorUtils.getColor(R.color.dialog_confirm_color))
                .setTimeData(DateTimeHelper.getTimeSlotsCopy(), DateTimeHelper.getTimeSlots(),
                        startTimeIndex, endTimeIndex)
                .setListener(new TimeRangeDialog.OnTimeRangeSetListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, String startTimeValue, String endTimeName,
                                           int startIndex, int endIndex) {
                        // The picked values replace the stored window before the device confirms
                        // it.
                        startTimeIndex = startIndex;
                        endTimeIndex = endIndex;
                        startTime = startTimeValue;
                        endTime = endTimeName;
                        dialog.dismiss();
                        String time = String.format("%s-%s", startTime, endTime);
                        // Equal bounds or 00:00-24:00 mean the whole day
                        if (!startTime.equals(endTime) && (!startTime.equals("00:00") || !endTime.equals("24:00"))) {
                            timeShowText.setText(time);
                        } else {
                            timeShowText.setText(activity.getResources().getString(R.string.timer_all_day));
                        }
                        // Sends the raw picked values, for example "SET_CRYDET_TIME,08:00,20:00",
                        // including any "24:00" end.
                        String command = "SET_CRYDET_TIME," + startTime + "," + endTime;
                        sendIoCommand(command);
                    }
                })
                .show(activity);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveIOCtrlMessage(LabelHolder labelMessage) {
        // Any reply ends the loading state, even one with an empty label that is then ignored.
        dismissLoading();
        if (labelMessage.getLabel() != null && labelMessage.getLabel().length() > 0) {
            String value = labelMessage.getLabel();
            Gson gson = new Gson();
            // The label is parsed as JSON into BabyTutkInfoBean; a reply that parses to null stops
            // here.
            tutkInfo = gson.fromJson(value, BabyTutkInfoBean.class);
            if (tutkInfo == null) return;
            // Each field is copied only when the reply carries it, so partial replies keep earlier
            // values.
            if (tutkInfo.getVER() != null) {
                version = tutkInfo.getVER();
                updateTimeLayoutVisibility();
            }
            if (tutkInfo.getCRY_APPEASE() != null) {
                cryAppeaseSetting = tutkInfo.getCRY_APPEASE();
            }
            if (tutkInfo.getCRY_DETECT_SENSE() != null) {
                cryDetectSense = tutkInfo.getCRY_DETECT_SENSE();
                updateSensitivityText();
            }
            if (tutkInfo.getBREATHING_LED() != null) {
                breathingLed = tutkInfo.getBREATHING_LED();
            }
            if (tutkInfo.getBaby_MUSIC_APPEASING() != null) {
                musicAppeasing = tutkInfo.getBaby_MUSIC_APPEASING();
            }
            // Shows success when the reported CRY_APPEASE equals the song last picked in
            // onActivityResult.
            if ("BABY_CRY_APPEASE".equals(tutkInfo.getREQUEST_CMD()) || "CRY_DETECT_SENSE".equals(tutkInfo.getREQUEST_CMD())) {
                if (tutkInfo.getCRY_APPEASE() != null && songName != null && tutkInfo.getCRY_APPEASE().equals(songName)) {
                    ToastUtil.showBottom2(activity, getString(R.string.baby_set_successful));
                }
            }
            if ("BABY_CRY_APPEASE".equals(tutkInfo.getREQUEST_CMD())) {
                // easeState is taken even when the reply has no APPEASE; syncCryingSwitch then
                // leaves the switch unchanged.
                easeState = tutkInfo.getAPPEASE();
                syncCryingSwitch();
            }
            // Same parsing as in loadExtras, with 24:00 folded to 00:00 before comparing.
            if (tutkInfo.getCRYDET_TIME() != null && tutkInfo.getCRYDET_TIME().contains("-")) {
                cryDetTime = tutkInfo.getCRYDET_TIME();
                startTime = cryDetTime.substring(0, cryDetTime.indexOf("-"));
                endTime = cryDetTime.substring(cryDetTime.indexOf("-") + 1);
                if (startTime.equals("24:00")) {
                    startTime = "00:00";
                }
                if (endTime.equals("24:00")) {
                    endTime = "00:00";
                }
                if (startTime.equals(endTime)) {
                    timeShowText.setText(activity.getResources().getString(R.string.timer_all_day));
                } else {
                    timeShowText.setText(cryDetTime);
                }
            }
            // The song list is only filled once
            if (musicList != null && musicList.size() > 0) {
                return;
            }
            if (musicList == null) {
                musicList = new ArrayList<>();
            }
            // Adds up to five songs in order from music0 to music4, skipping empty entries.
            if (!TextUtils.isEmpty(tutkInfo.getMusic0())) musicList.add(tutkInfo.getMusic0());
            if (!TextUtils.isEmpty(tutkInfo.getMusic1())) musicList.add(tutkInfo.getMusic1());
            if (!TextUtils.isEmpty(tutkInfo.getMusic2())) musicList.add(tutkInfo.getMusic2());
            if (!TextUtils.isEmpty(tutkInfo.getMusic3())) musicList.add(tutkInfo.getMusic3());
            if (!TextUtils.isEmpty(tutkInfo.getMusic4())) musicList.add(tutkInfo.getMusic4());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveTutkConnectMessage(CountHolder journalRefreshMessage) {
        // Any connection result ends the loading state and is kept for the back result.
        receiveCode = journalRefreshMessage.getCount();
        dismissLoading();
        // On any other connection result, revert the crying switch to its state before the last command
        if (2 != receiveCode && 1 != receiveCode) {
            // "open" was recorded when soothing was switched on with a song, so the switch is
            // turned off again, and "close" the reverse. appeaseState is not cleared, so later
            // results can revert again.
            if ("open".equals(appeaseState)) {
                cryingSwitch.setChecked(false);
            } else if ("close".equals(appeaseState)) {
                cryingSwitch.setChecked(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters only if registered, matching the guarded register in onCreate.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
