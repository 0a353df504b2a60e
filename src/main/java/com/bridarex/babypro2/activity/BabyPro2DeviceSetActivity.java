/*
 * Settings screen for a camera device's speaker volume, audio switch and LED switch. On creation
 * it shows the volume and switch states cached in BabyPro2Application, then sends text commands
 * over the shared StreamClient session on channel 0. Replies arrive in ioCtrlListener on the
 * session's side and are handed to a main-looper Handler: message 99 refreshes the views from the
 * merged cache, and message 98 reverts the switches when the session mode is not 4. The listener
 * is added in bindListeners and onResume and removed in onPause, together with any pending
 * messages.
 */
package com.bridarex.babypro2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.DalleNex.IOTC.MyCamera;
import com.google.gson.Gson;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.blankj.utilcode.util.NetworkUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.view.TitleLayout;

import java.nio.charset.StandardCharsets;

import app.dialog.VolumeSetDialog;

import app.camera.stream.StreamClient;
import app.camera.stream.CameraDataCallback;

public class BabyPro2DeviceSetActivity extends BaseActivity
        implements TitleLayout.OnLeftViewClickListener, CompoundButton.OnCheckedChangeListener {

    private String aroutFlag;
    private String volume;

    /*音频*/
    private String audioState;
    /*指示灯*/
    private String ledState;

    private TitleLayout titleLayout;
    private TextView volumeText;
    private SwitchCompat muteSwitch;
    private SwitchCompat ledSwitch;

    private MyCamera camera;
    private StreamClient session;

    private final CameraDataCallback ioCtrlListener = new CameraDataCallback() {
        @Override
        public void receiveIOCtrlData(StreamClient session, int msgType, int msgId, byte[] data) {
            // trim drops every char at or below U+0020, NUL padding included, and the replace
            // strips U+FFFD replacement chars left by invalid UTF-8 bytes, so JSON detection sees
            // only the payload.
            String content = new String(data, StandardCharsets.UTF_8).trim().replace("\uFFFD", "");
            new StringBuilder()
                    .append("receiveIOCtrlData length=").append(data.length)
                    .append(" params=").append(content);
            // Only JSON replies are merged into the shared cache; any other payload is ignored and
            // no UI message is posted.
            if (JsonUtil.isJsonString(content)) {
                Baby2BasisInfoBean bean = new Gson().fromJson(content, Baby2BasisInfoBean.class);
                BabyPro2Application.mergeBasisInfo(bean);
                // Views are not touched here; the refresh runs on the main thread through message
                // 99.
                handler.sendEmptyMessage(99);
            }
        }

        @Override
        public void receiveSessionInfo(StreamClient session, int mode) {
            // Every mode other than 4 posts the revert message 98.
            if (4 != mode) {
                handler.sendEmptyMessage(98);
            }
        }
    };

    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 99) {
                hideLoading();
                // Reads the volume from the cache just merged by message 99, then reapplies the
                // last state the user requested.
                volume = BabyPro2Application.getBasisInfo().getVolume();
                volumeText.setText(volume);
                applySwitchStates();
            } else if (msg.what == 98) {
                // session lost: revert the switches to their state before the last change
                if ("open".equals(audioState)) {
                    muteSwitch.setChecked(false);
                } else if ("close".equals(audioState)) {
                    muteSwitch.setChecked(true);
                }
                // A state still null, because no toggle was sent yet, leaves that switch
                // unchanged. Each setChecked here fires onCheckedChanged when the value changes,
                // so a revert passes through the same network and online checks and may send a
                // command.
                if ("open".equals(ledState)) {
                    ledSwitch.setChecked(false);
                } else if ("close".equals(ledState)) {
                    ledSwitch.setChecked(true);
                }
            }
            return true;
        }
    };

    /**
     * Bound to the main looper, so messages posted from any thread run messageCallback on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), messageCallback);

    private void initCamera() {
        camera = BabyPro2Application.getCamera();
        session = BabyPro2Application.getDeviceLink();

        Intent intent = getIntent();
        if (intent == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }

        // Stored as an empty string when the extra is absent.
        aroutFlag = bundle.getString("FLAG_AROUT", "");
    }

    private void bindListeners() {
        titleLayout.setOnLeftViewClickListener(this);
        muteSwitch.setOnCheckedChangeListener(this);
        ledSwitch.setOnCheckedChangeListener(this);
        // Clicks go to onClick below, which dispatches by view id.
        findViewById(R.id.rl_setting_picture).setOnClickListener(this);
        findViewById(R.id.rl_setting_volume).setOnClickListener(this);
        if (session != null) {
            session.addStatusListener(ioCtrlListener);
        }
    }

    private void initViews() {
        titleLayout = findViewById(R.id.tl_picture_and_sound);
        volumeText = findViewById(R.id.tv_device_volume);
        muteSwitch = findViewById(R.id.switch_button_mute);
        ledSwitch = findViewById(R.id.switch_button_ild);

        // If nothing is cached yet, volume stays null and the switches keep their layout defaults;
        // onClick then falls back to volume 0.
        Baby2BasisInfoBean basisInfo = BabyPro2Application.getBasisInfo();
        if (basisInfo != null) {
            volume = basisInfo.getVolume();
            volumeText.setText(volume);
            loadSwitchStates();
        }
    }

    /**
     * Only the string "1" checks a switch; any other value, null included, unchecks it.
     */
    private void loadSwitchStates() {
        Baby2BasisInfoBean basisInfo = BabyPro2Application.getBasisInfo();
        if (basisInfo != null) {
            muteSwitch.setChecked("1".equals(basisInfo.getAUDIO()));
            ledSwitch.setChecked("1".equals(basisInfo.getLED()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro2_activity_picture_and_sound);
        initCamera();
        // initViews runs before bindListeners, so the initial setChecked calls do not reach
        // onCheckedChanged and send no commands.
        initViews();
        bindListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (session != null) {
            session.removeStatusListener(ioCtrlListener);
        }
        // Drops queued 99/98 messages so they cannot update views after pause.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        BabyPro2Application.setCurrentActivity(this);
        if (session != null) {
            session.addStatusListener(ioCtrlListener);
        }
    }

    @Override
    public void onBackPressed() {
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.rl_setting_picture) {
            BabyPro2DeviceSetPictureActivity.start3(activity);
        } else if (id == R.id.rl_setting_volume) {
            // Example: a volume of "7" gives 7, while null or "abc" throws NumberFormatException
            // and leaves 0.
            int vol = 0;
            try {
                vol = Integer.parseInt(volume);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // An effectively final copy, so the anonymous listener can restore the dialog to the
            // starting volume when the device is offline.
            int finalVol = vol;
            VolumeSetDialog.getInstance(activity)
                    .setVolume(vol)
                    .setListener(new VolumeSetDialog.OnVolumeChangedListener() {
                        @Override
                        public void onVolumeChanged(VolumeSetDialog dialog, int volume) {
                            // With no network the dialog stays open, because this return skips
                            // dismiss.
                            if (!NetworkUtils.isConnected()) {
                                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.no_net));
                                return;
                            }
                            if (isDeviceOnline()) {
                                // Example: volume 5 sends "SET_SPEAKER_VOLUME,5". volumeText
                                // changes only when the device answers with JSON and message 99
                                // runs.
                                sendCommand("SET_SPEAKER_VOLUME," + volume);
                            } else {
                                dialog.updateVolume(finalVol);
                                ToastUtil.showBottom2(activity,
                                        activity.getResources().getString(R.string.device_not_online_tips));
                            }
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onLeftViewClick(View view) {
        onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.switch_button_mute) {
            if (!NetworkUtils.isConnected()) {
                // Flips the switch back. Called inside this listener, setChecked does not notify
                // again, because CompoundButton suppresses nested broadcasts, so this does not
                // recurse.
                muteSwitch.setChecked(!isChecked);
                return;
            }
            if (isDeviceOnline()) {
                if (isChecked) {
                    sendCommand("SYS_AUDIO,1");
                    // audioState keeps the last requested state: message 99 reapplies it and
                    // message 98 inverts it.
                    audioState = "open";
                } else {
                    sendCommand("SYS_AUDIO,0");
                    audioState = "close";
                }
            } else {
                // When the device is offline the switch is reset from the cached device values,
                // not simply inverted.
                loadSwitchStates();
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_button_ild) {
            if (!NetworkUtils.isConnected()) {
                ledSwitch.setChecked(!isChecked);
                return;
            }
            if (isDeviceOnline()) {
                if (isChecked) {
                    sendCommand("SET_LED,1");
                    // ledState plays the same role for the LED switch as audioState does for
                    // audio.
                    ledState = "open";
                } else {
                    sendCommand("SET_LED,0");
                    ledState = "close";
                }
            } else {
                loadSwitchStates();
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        }
    }

    private boolean isDeviceOnline() {
        // Channel 0 must be connected because sendCommand always writes to channel 0.
        return session != null && session.isSessionValid()
                && session.isChannelConnected(0);
    }

    private void sendCommand(String command) {
        if (session != null) {
            // The command text goes through EncryptUtils together with the camera's IP address,
            // then is sent as IO-control type 800 on channel 0. When session is null, nothing is
            // sent.
            String encrypted = EncryptUtils.INSTANCE.encryptIfEnabled(command, camera.getIpAddress(), true);
            session.sendIOCtrlToChannel(0, 800, encrypted.getBytes());
        }
    }

    /**
     * Runs after a device reply; a null state leaves its switch as it is. Because listeners are
     * bound by then, a change here triggers onCheckedChanged and resends the matching command.
     */
    private void applySwitchStates() {
        if ("open".equals(audioState)) {
            muteSwitch.setChecked(true);
        } else if ("close".equals(audioState)) {
            muteSwitch.setChecked(false);
        }
        if ("open".equals(ledState)) {
            ledSwitch.setChecked(true);
        } else if ("close".equals(ledState)) {
            ledSwitch.setChecked(false);
        }
    }
}
