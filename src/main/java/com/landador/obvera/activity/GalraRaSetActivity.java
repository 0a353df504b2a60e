/*
 * Screen for a camera's picture and sound settings. It shows the speaker volume and a switch for
 * the device audio, and forwards picture values to GalraRaSetPictureActivity. Values start from
 * intent extras and are refreshed by sticky EventBus events carrying the camera object, a JSON
 * state reply, a connection count and a device description. They go back to the caller as result
 * extras on back navigation. Audio and volume commands are encrypted and sent only when the
 * network is up and the camera session and channel 0 are connected; otherwise the switch or dialog
 * is reset and a toast is shown.
 */
package com.landador.obvera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.bean.BaseDeviceInfo;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.blankj.utilcode.util.NetworkUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.landador.obvera.R;
import com.landador.obvera.bean.BabyTutkInfoBean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.dialog.VolumeSetDialog;
import app.reminder.CountHolder;
import app.reminder.KeyValueRecord;
import app.reminder.LabelHolder;
import app.reminder.NamePair;

/**
 * 设置/画面声音设置
 */
@Route(path = "/baby/GalraRaSetActivity")
public class GalraRaSetActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Null until the sticky "camera" event arrives. isDeviceOnline and sendEncryptedCommand treat
     * null as offline or no-op.
     */
    private MyCamera camera;
    /**
     * The last parsed state reply, kept only so its fields can be read.
     */
    private BabyTutkInfoBean tutkInfo;
    private String audioState;
    private String deviceName;
    private String deviceId = "";
    /**
     * Comes from extras and then from connection events, and is handed on to the picture screen
     * and back to the caller. Only the value 4 is treated specially here.
     */
    private int receiveCode;
    private String logo;
    private int channelIndex;
    /**
     * Parsed from the "dev" event, and channelIndex is copied from it.
     */
    private BaseDeviceInfo deviceInfo;

    //-------------------------新的参数，用于传递到BabyDeviceSetPictureActivity.
    //（此页面不需要这些参数，但是为了创建BabyDeviceSetPictureActivity的通用性，这里接收到新的参数然后再传递给BabyDeviceSetPictureActivity）----------
    private String luminance;
    private String contrast;
    private String saturation;
    private String fvSetting;
    private String fhSetting;
    private String fcSetting;
    //系统音量
    private String systemVolume;
    //系统静音状态
    private String muteState;
    private int unusedIntJ = 0;
    private int unusedIntK = 0;
    private int unusedIntL = 0;
    private int unusedIntM = 0;
    private int unusedIntN = 0;
    private int unusedIntO = 0;
    private int unusedIntP = 0;
    //-------------------------------------
    private TitleLayout titleLayout;
    /**
     * Checked when audioState is "1", or later according to muteState.
     */
    private SwitchCompat muteSwitch;
    private TextView volumeText;

    /**
     * A missing intent or bundle finishes the activity, but this method only returns early.
     * onCreate still binds views with the fields at their defaults.
     */
    private void readIntentExtras() {
        Intent intent = this.getIntent();
        if (intent == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }
        Bundle b = intent.getExtras();
        if (b == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }
        // Absent keys get these defaults. The picture values and systemVolume fall back to "0",
        // and the volume dialog parses "0" as 0.
        deviceId = b.getString("deviceId", "");
        luminance = b.getString("LUMI", "0");
        contrast = b.getString("CONT", "0");
        saturation = b.getString("SATU", "0");
        audioState = b.getString("AUDIO", "");
        fvSetting = b.getString("FV", "");
        fhSetting = b.getString("FH", "");
        fcSetting = b.getString("FC", "");
        // Read here, but onClick always sends the fixed value "BABYCAM" under this key.
        flagAround = b.getString("FLAG_AROUT", "");
        deviceName = b.getString("deviceName", "");
        receiveCode = b.getInt("RECEIVE_CODE", 0);
        systemVolume = b.getString("baby_System_Volume", "0");
        logo = b.getString("baby_logo", "0");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //状态栏浅色背景、深色图标
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.baby_activity_picture_and_sound);
        // Extras come first because bindViews writes systemVolume and audioState into the views.
        readIntentExtras();
        bindViews();
        // Registration here pairs with the unregister in onDestroy. Sticky events are delivered as
        // part of this call, so the views must be bound first.
        EventBus.getDefault().register(this);
        // Listeners are attached last, so the setChecked calls in bindViews and in sticky events
        // delivered during register do not reach onCheckedChanged and send no command.
        bindListeners();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void bindListeners() {
        titleLayout.setOnLeftViewClickListener(GalraRaSetActivity.this);
        muteSwitch.setOnCheckedChangeListener(this);
        findViewById(R.id.rl_setting_picture).setOnClickListener(this);
        findViewById(R.id.rl_setting_volume).setOnClickListener(this);
    }

    /**
     * 根据获取的数据设置静音开关状态
     */
    private void updateMuteSwitch() {
        // Any value other than "1", including "" from a missing extra, shows the switch unchecked.
        muteSwitch.setChecked("1".equals(audioState));
    }

    private void bindViews() {
        titleLayout = findViewById(R.id.tl_picture_and_sound);
        volumeText = findViewById(R.id.tv_device_volume);
        muteSwitch = findViewById(R.id.switch_button_mute);
        volumeText.setText(systemVolume);
        //根据获取的数据设置音量状态
        updateMuteSwitch();
    }

    private boolean isDeviceOnline() {
        // Online means a camera is set and both its session and channel 0 report connected.
        return camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0);
    }

    /**
     * 通过传过来的参数发送对应指令
     */
    private void sendEncryptedCommand(final String commondStr) {
        if (camera != null) {
            String encryptedCommond = EncryptUtils.INSTANCE.encryptIfEnabled(commondStr, camera.getIpAddress(), true);
            camera.TK_sendIOCtrlToChannel(0, 800, encryptedCommond.getBytes());
        }
    }

    /**
     * muteState is set only by successful toggles in onCheckedChanged, so before the first toggle
     * this changes nothing. "open" maps to checked and "close" to unchecked.
     */
    private void applyMuteState() {
        if ("open".equals(muteState)) {
            muteSwitch.setChecked(true);
        } else if ("close".equals(muteState)) {
            muteSwitch.setChecked(false);
        }
    }

    /**
     * 处理获取到的事件实体类
     * 获取camera对象
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getCameraEventBus(KeyValueRecord kv) {
        // Only a non-null "camera" record is taken. Because the subscriber is sticky, this also
        // fires during registration if one was posted earlier.
        if (kv.getKey().equals("camera") && kv.getValue() != null) {
            camera = (MyCamera) kv.getValue();
            sendEncryptedCommand("CHECK_ONLINE");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveIOCtrlMessage(LabelHolder labelHolder) {
        hideLoading();
        if (labelHolder.getLabel() != null && labelHolder.getLabel().length() > 0) {
            //根据Tutk返回数据获取摄像头状态
            String infoJson = labelHolder.getLabel();
            // Each field replaces the stored value only when present, so a partial reply keeps
            // earlier values. audioState is updated here but the switch is driven by
            // applyMuteState below.
            tutkInfo = new Gson().fromJson(infoJson, BabyTutkInfoBean.class);
            if (tutkInfo.getFC() != null) {
                fcSetting = tutkInfo.getFC();
            }
            if (tutkInfo.getFH() != null) {
                fhSetting = tutkInfo.getFH();
            }
            if (tutkInfo.getFV() != null) {
                fvSetting = tutkInfo.getFV();
            }
            if (tutkInfo.getAUDIO() != null) {
                audioState = tutkInfo.getAUDIO();
            }
            //logo
            if (tutkInfo.getLOGO() != null) {
                logo = tutkInfo.getLOGO();
            }
            //对比度
            if (tutkInfo.getCONT() != null) {
                contrast = tutkInfo.getCONT();
            }
            //亮度
            if (tutkInfo.getLUMI() != null) {
                luminance = tutkInfo.getLUMI();
            }
            //饱合度
            if (tutkInfo.getSATU() != null) {
                saturation = tutkInfo.getSATU();
            }
            //系统音量
            if (tutkInfo.getVolume() != null) {
                // Volume is the only value shown on this screen, so its label is refreshed
                // immediately.
                systemVolume = tutkInfo.getVolume();
                volumeText.setText(systemVolume);
            }
            //设置静音状态
            applyMuteState();

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveTutkConnectMessage(CountHolder countHolder) {
        receiveCode = countHolder.getCount();
        hideLoading();
        // Any count other than 4 sets the switch opposite to muteState: "open" unchecks and
        // "close" checks. With muteState still null nothing changes. After onCreate, such a change
        // reaches onCheckedChanged just like a tap.
        if (4 != receiveCode) {
            if ("open".equals(muteState)) {
                muteSwitch.setChecked(false);
            } else if ("close".equals(muteState)) {
                muteSwitch.setChecked(true);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getDeviceEventBus(NamePair namePair) {
        // Only the "dev" pair is parsed, but the event is removed from sticky storage whatever its
        // key, so it is consumed once.
        if (namePair.getFirst().equals("dev") && namePair.getSecond() != null) {
            deviceInfo = new Gson().fromJson(namePair.getSecond(), BaseDeviceInfo.class);
            channelIndex = deviceInfo.getChannelIndex();
        }
        EventBus.getDefault().removeStickyEvent(namePair);
    }

    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        // Returns the same keys the screen read, so values refreshed from replies flow back. logo
        // and flagAround are not included.
        bundle.putString("deviceId", deviceId);
        //--------------------------
        bundle.putString("LUMI", luminance);
        bundle.putString("CONT", contrast);
        bundle.putString("SATU", saturation);
        bundle.putString("AUDIO", audioState);
        bundle.putString("FV", fvSetting);
        bundle.putString("FH", fhSetting);
        bundle.putString("FC", fcSetting);
        bundle.putString("baby_System_Volume", systemVolume);
        bundle.putInt("RECEIVE_CODE", receiveCode);
        //--------------------------
        Intent intent = getIntent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        // Finishing is left to ActivityNavigator, and super.onBackPressed is not called.
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void onLeftViewClick(View view) {
        onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.switch_button_mute) {
            // Without a network the switch is set back to its previous position. CompoundButton
            // does not re-notify a setChecked made from inside its own listener, so this revert
            // does not recurse.
            if (!NetworkUtils.isConnected()) {
                if (isChecked) {
                    muteSwitch.setChecked(false);
                } else {
                    muteSwitch.setChecked(true);
                }
                return;
            }
            if (isDeviceOnline()) {
                //操作传输指令
                if (isChecked) {
                    // Checked sends SYS_AUDIO,1 and records "open", and unchecked sends
                    // SYS_AUDIO,0 and records "close". audioState is not changed here, so the
                    // returned "AUDIO" value keeps the last reply or extra.
                    sendEncryptedCommand("SYS_AUDIO,1");
                    muteState = "open";
                } else {
                    sendEncryptedCommand("SYS_AUDIO,0");
                    muteState = "close";
                }
            } else {
                // Device offline: the switch is reset from audioState instead of being flipped
                // back. As above, the platform does not re-notify here, so no command follows.
                updateMuteSwitch();
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        }

    }

    private String flagAround;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        //画质设置
        if (id == R.id.rl_setting_picture) {
            Bundle bundle = new Bundle();
            // The picture screen gets the current values plus a fixed "FLAG_AROUT" of "BABYCAM".
            bundle.putString("deviceId", deviceId);
            bundle.putString("LUMI", luminance);
            bundle.putString("CONT", contrast);
            bundle.putString("SATU", saturation);
            bundle.putString("AUDIO", audioState);
            bundle.putString("FV", fvSetting);
            bundle.putString("FH", fhSetting);
            bundle.putString("FC", fcSetting);
            bundle.putString("baby_logo", logo);
            bundle.putString("FLAG_AROUT", "BABYCAM");
            bundle.putInt("RECEIVE_CODE", receiveCode);
            bundle.putString("baby_System_Volume", systemVolume);
            //--------------------------
            EventBus.getDefault().post(new KeyValueRecord("camera", camera));
            GalraRaSetPictureActivity.start(activity, bundle);
        } else if (id == R.id.rl_setting_volume) {
            int volume = 0;
            try {
                // A non-numeric systemVolume, such as "", is logged and the dialog starts at 0.
                volume = Integer.parseInt(systemVolume);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // A final copy of the starting volume for the listener, used to reset the dialog when
            // the camera is offline.
            final int currentVolume = volume;
            VolumeSetDialog.getInstance(activity)
                    .setVolume(volume)
                    .setListener(new VolumeSetDialog.OnVolumeChangedListener() {
                        @Override
                        public void onVolumeChanged(VolumeSetDialog dialog, int volume) {
                            if (!NetworkUtils.isConnected()) {
                                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.no_net));
                                return;
                            }
                            new StringBuilder().append("volume = ").append(volume);
                            if (isCameraOnline(GalraRaSetActivity.this)) {
                                // For example, choosing 7 sends "SET_SPEAKER_VOLUME,7".
                                // systemVolume and its label are not changed here; only a later
                                // state reply updates them.
                                sendCommandFromActivity(GalraRaSetActivity.this, "SET_SPEAKER_VOLUME," + volume);
                            } else {
                                dialog.updateVolume(currentVolume);
                                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
                            }
                            // The dialog closes after both the sent and the offline case, but not
                            // when the network check returned early.
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Static helpers that forward to the instance methods for use inside the dialog listener.
     */
    private static boolean isCameraOnline(GalraRaSetActivity activity) {
        return activity.isDeviceOnline();
    }

    private static void sendCommandFromActivity(GalraRaSetActivity activity, String command) {
        activity.sendEncryptedCommand(command);
    }
}
