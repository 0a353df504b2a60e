/*
 * Picture-and-sound settings for a camera: mute and infrared-light switches, a speaker-volume
 * dialog and a link to the picture settings screen. Current values come first from the launching
 * intent's extras, then from device replies delivered as sticky EventBus events. The camera and
 * the device info also arrive as sticky events. A switch change or volume choice is sent as a text
 * command on channel 0 when the network, the camera's session and channel 0 are all connected, and
 * is otherwise undone with a toast. The values are passed on to the picture screen and returned to
 * the caller on leaving.
 */
package com.bridarex.babypro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.bean.BaseDeviceInfo;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.blankj.utilcode.util.NetworkUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;

import org.greenrobot.eventbus.ThreadMode;

import app.reminder.CountHolder;
import app.reminder.KeyValueNode;
import app.reminder.LabelHolder;
import app.reminder.NamePair;

import app.dialog.VolumeSetDialog;


import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
/**
 * ClassName：BabyProDeviceSetActivity
 * NAME:图像和声音
 * USE:控制音乐和声音等
 */
@Route(path = "/baby_pro/BabyProDeviceSetActivity")
public class BabyProDeviceSetActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener,
        CompoundButton.OnCheckedChangeListener {
    public TitleLayout titleLayout;

    public BaseDeviceInfo deviceInfo;
    /**
     * Read from the device info JSON; commands are still always sent on channel 0.
     */
    public int channelIndex;
    public MyCamera camera;
    public BabyTutkInfoBean tutkInfoBean;

    public SwitchCompat muteSwitch;
    public SwitchCompat ildSwitch;
    public TextView volumeText;

    public String deviceId = "";
    public String deviceName;

    public String luminance;   //亮度
    public String contrast;    //对比度
    public String saturation;  //饱和度
    /**
     * audioState and ildValue are "1"/"0" strings from the extras or from replies. These, not
     * muteState/ildState, drive resetSwitches.
     */
    public String audioState;  //静音
    public String ildValue;    //红外灯
    public String flagAround;
    public String systemVolume;    //设备音量
    public String flipControl;     //倒置
    public String flipHorizontal;  //水平镜像
    public String flipVertical;    //垂直镜像
    public String logo;            //logo
    /**
     * Set to "open" or "close" when a command is sent, and null before any. applyStates and
     * receiveTutkConnectMessage read these two states to show or undo the last change.
     */
    public String muteState;       //静音状态
    public String ildState;        //红外灯状态
    /**
     * Last code from a connect-status event. It is passed on to the picture screen and returned
     * under RECEIVE_CODE.
     */
    public int receiveCode;
    public int savedLuminance = 0;
    public int savedContrast = 0;
    public int savedSaturation = 0;
    public int savedAudio = 0;
    public int savedIld = 0;
    public int savedFlipVertical = 0;
    public int savedFlipHorizontal = 0;


    /**
     * True only with a camera whose session and channel 0 are both connected. Both switches and
     * the volume dialog check it before sending.
     */
    private boolean isCameraReady(){
        return  null != camera && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0);
        }

    /**
     * A missing intent or missing extras finishes the screen, but onCreate still goes on to build
     * the views with these fields unset. Missing keys fall back to "0" for the picture values,
     * ILD, volume and logo, and to an empty string for the others.
     */
    private void loadIntentData() {
        Intent intent = getIntent();
        if (null == intent) {
            ActivityNavigator.finish(BabyProDeviceSetActivity.this);
            return;
        }

        Bundle bundle = intent.getExtras();
        if (null == bundle) {
            ActivityNavigator.finish(BabyProDeviceSetActivity.this);
            return;
        }

        this.deviceId = bundle.getString("deviceId", "");
        this.luminance = bundle.getString("LUMI", "0");
        this.contrast = bundle.getString("CONT", "0");
        this.saturation = bundle.getString("SATU", "0");
        this.audioState = bundle.getString("AUDIO", "");   // 1 开  ,0 关
        this.ildValue = bundle.getString("ILD", "0");
        this.flipVertical = bundle.getString("FV", ""); //垂直镜像
        this.flipHorizontal = bundle.getString("FH", "");   //水平镜像
        this.flipControl = bundle.getString("FC", "");
        this.flagAround = bundle.getString("FLAG_AROUT", "");
        this.deviceName = bundle.getString("deviceName", "");
        this.receiveCode = bundle.getInt("RECEIVE_CODE", 0);
        //系统音量，页面回退还会调用
        this.systemVolume = bundle.getString("baby_System_Volume", "0");
        this.logo = bundle.getString("baby_logo", "0");
    }

    /**
     * Runs after initViews and after EventBus registration, so the setChecked calls made there,
     * and by sticky replies delivered during register, don't reach onCheckedChanged and send
     * commands.
     */
    private void bindListeners() {
        titleLayout.setOnLeftViewClickListener(this);
        muteSwitch.setOnCheckedChangeListener(this);
        ildSwitch.setOnCheckedChangeListener(this);
        findViewById(R.id.rl_setting_picture).setOnClickListener(this);
        findViewById(R.id.rl_setting_volume).setOnClickListener(this);

    }

    // 按已保存的值显示开关
    private void resetSwitches() {
        // Only "1" checks a switch; an empty or missing value shows it off.
        muteSwitch.setChecked("1".equals(audioState));
        ildSwitch.setChecked("1".equals(ildValue));
    }

    private void initViews(){
        titleLayout = findViewById(R.id.tl_picture_and_sound);
        volumeText = findViewById(R.id.tv_device_volume);
        muteSwitch = findViewById(R.id.switch_button_mute);
        ildSwitch = findViewById(R.id.switch_button_ild);
        // systemVolume must already be loaded here, which is why loadIntentData runs first in
        // onCreate.
        volumeText.setText(systemVolume);
        resetSwitches();
    }
    /**
     * Passes the text through EncryptUtils.encryptIfEnabled with the camera's IP address, then
     * sends the bytes on channel 0 with type 800. Does nothing until a camera has arrived.
     */
    private void sendCommand(String command){
        if (camera != null) {
            camera.TK_sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(command,camera.getIpAddress(),true).getBytes());
            }
        }
    /**
     * Shows the last commanded states, not the AUDIO/ILD values of a reply. A null or unknown
     * state leaves its switch unchanged.
     */
    private void applyStates() {
        if ("open".equals(muteState)) {
            muteSwitch.setChecked(true);
        } else if ("close".equals(muteState)) {
            muteSwitch.setChecked(false);
        }
        if ("open".equals(ildState)) {
            ildSwitch.setChecked(true);
        } else if ("close".equals(ildState)) {
            ildSwitch.setChecked(false);
        }
    }

    /**
     * Besides storing the camera, asks it to report with CHECK_ONLINE. The picture click posts
     * this same sticky event, which also reaches this subscriber and sends CHECK_ONLINE again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueNode keyValueNode) {
        if (keyValueNode.getKey().equals("camera")){
            if (keyValueNode.getValue() != null){
                camera = (MyCamera) keyValueNode.getValue();
                this.sendCommand("CHECK_ONLINE");
            }
        }
    }

    /**
     * The sticky event is removed whatever its contents, so a later registration anywhere won't
     * receive it again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getDeviceEventBus(NamePair namePairNode) {
        if (namePairNode.getFirst().equals("dev")) {
            if (namePairNode.getSecond() != null) {
                Gson gson = new Gson();
                deviceInfo = gson.fromJson(namePairNode.getSecond(), BaseDeviceInfo.class);
                channelIndex = deviceInfo.getChannelIndex();
            }
        }
        EventBus.getDefault().removeStickyEvent(namePairNode);
    }

    @Override
    public void onBackPressed() {
        // Returns the values under the keys that loadIntentData reads. The launching intent is
        // reused and putExtras merges into its existing extras, so keys not written here, such as
        // baby_logo and deviceName, travel back as they arrived.
        Bundle bundle = new Bundle();
        bundle.putString("deviceId",deviceId);
        bundle.putString("LUMI", luminance);
        bundle.putString("CONT", contrast);
        bundle.putString("SATU", saturation);
        bundle.putString("AUDIO",audioState);
        bundle.putString("ILD", ildValue);
        bundle.putString("FV", flipVertical);
        bundle.putString("FH", flipHorizontal);
        bundle.putString("FC", flipControl);
        bundle.putString("baby_System_Volume", systemVolume);
        bundle.putInt("RECEIVE_CODE",receiveCode);

        Intent intent = this.getIntent();
        intent.putExtras(bundle);
        // Set before finishing so the caller receives the result.
        setResult(Activity.RESULT_OK, intent);
        ActivityNavigator.finish(BabyProDeviceSetActivity.this);
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
         int id = buttonView.getId();
         if (id == R.id.switch_button_mute) {
                 // With no network, the switch is turned back and nothing is sent.
                 if (!NetworkUtils.isConnected()) {
                     if (isChecked) {
                         muteSwitch.setChecked(false);
                     } else {
                         muteSwitch.setChecked(true);
                     }
                     return;
                 }
                 // With the camera ready, the command goes out and muteState records the pending
                 // change, which receiveTutkConnectMessage may later undo. Otherwise both switches
                 // are reset from audioState and ildValue.
                 if (isCameraReady()) {
                     if (isChecked) {
                         this.sendCommand("SYS_AUDIO,1");
                         muteState = "open";
                     }else{
                         this.sendCommand("SYS_AUDIO,0");
                         muteState = "close";
                     }
                 }else{
                     resetSwitches();
                     ToastUtil.showBottom2(context, context.getResources().getString(R.string.device_not_online_tips));
                 }
         } else if (id == R.id.switch_button_ild) {
                 if (!NetworkUtils.isConnected()) {
                     if (isChecked) {
                         ildSwitch.setChecked(false);
                     }else{
                         ildSwitch.setChecked(true);
                     }
                     return;
                 }
                 if (isCameraReady()) {
                     // SET_LED,1 turns the light on and SET_LED,0 turns it off; ildState records
                     // which one was sent.
                     if (isChecked) {
                         this.sendCommand("SET_LED,1");
                         ildState = "open";
                     } else {
                         this.sendCommand("SET_LED,0");
                         ildState = "close";
                     }
                 }else{
                     resetSwitches();
                     ToastUtil.showBottom2(context,context.getResources().getString(R.string.device_not_online_tips));
                 }
         }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();
        // Passes every current value on to the picture screen, with FLAG_AROUT fixed to BABYCAM.
        // The camera is posted as a sticky event before launch so the new screen receives it when
        // it registers.
        if (id == R.id.rl_setting_picture) {
                Bundle bundle = new Bundle();
                bundle.putString("deviceId",deviceId);
                bundle.putString("LUMI", luminance);
                bundle.putString("CONT", contrast);
                bundle.putString("SATU", saturation);
                bundle.putString("AUDIO",audioState);
                bundle.putString("ILD", ildValue);
                bundle.putString("FV", flipVertical);
                bundle.putString("FH", flipHorizontal);
                bundle.putString("FC", flipControl);
                bundle.putString("baby_logo", logo);
                bundle.putString("FLAG_AROUT","BABYCAM");
                bundle.putInt("RECEIVE_CODE",receiveCode);
                bundle.putString("baby_System_Volume", systemVolume);
                EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
                BabyProDeviceSetPictureActivity.launch(context,bundle);

        } else if (id == R.id.rl_setting_volume) {
                // A volume that is not an integer, such as an empty string, opens the dialog at 0.
                int volume;
                try {
                    volume = Integer.parseInt(systemVolume);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    volume = 0;
                }
                // The value the dialog opened with, used to put the dialog back when the device
                // can't be reached.
                final int tempVolume = volume;
                VolumeSetDialog.getInstance(context).setVolume(volume).setListener((volumeSetDialog, volume1) -> {
                    // With no network the dialog stays open and nothing is sent.
                    if (!NetworkUtils.isConnected()) {
                        ToastUtil.showBottom2(context, context.getResources().getString(R.string.no_net));
                        return;
                    }
                    StringBuilder builder = new StringBuilder();
                    builder.append("volume = ");
                    builder.append(volume1);

                    // systemVolume and its label are not changed here; they follow the Volume
                    // field of the next device reply.
                    if (isDeviceOnline(BabyProDeviceSetActivity.this)) {
                        sendCommand("SET_SPEAKER_VOLUME," + volume1);
                    } else {
                        volumeSetDialog.updateVolume(tempVolume);
                        ToastUtil.showBottom2(context, context.getResources().getString(R.string.device_not_online_tips));
                    }
                    volumeSetDialog.dismiss();
                }).show();
        }
    }

    @Override
    public void onLeftViewClick(View view) {
        onBackPressed();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveTutkConnectMessage(CountHolder countHolder) {
        receiveCode = countHolder.getCount();
        dismissLoading();
        //如果返回失败不更新值
        if (4 != receiveCode){
            // Listeners are removed while switching back, so the undo doesn't reach
            // onCheckedChanged and send the opposite command.
            muteSwitch.setOnCheckedChangeListener(null);
            ildSwitch.setOnCheckedChangeListener(null);
            if ("open".equals(muteState)) {
                muteSwitch.setChecked(false);
            } else if ("close".equals(muteState)) {
                muteSwitch.setChecked(true);
            }
            if ("open".equals(ildState)) {
                ildSwitch.setChecked(false);
            } else if ("close".equals(ildState)) {
                ildSwitch.setChecked(true);
            }
            muteSwitch.setOnCheckedChangeListener(this);
            ildSwitch.setOnCheckedChangeListener(this);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder labelHolder) {
        dismissLoading();
        if (labelHolder.getLabel() != null && labelHolder.getLabel().length()>0){
            String fullStr = labelHolder.getLabel();
            Gson gson = new Gson();
            tutkInfoBean = gson.fromJson(fullStr, BabyTutkInfoBean.class);
            if (tutkInfoBean.getFC() != null){  //反转
                flipControl = tutkInfoBean.getFC();
            }
            if (tutkInfoBean.getFH() != null){  //水平镜像
                flipHorizontal = tutkInfoBean.getFH();
            }
            if (tutkInfoBean.getFV() != null){  //垂直镜像
                flipVertical = tutkInfoBean.getFV();
            }
            if (tutkInfoBean.getAUDIO() != null){
                audioState = tutkInfoBean.getAUDIO();

            }
            if (tutkInfoBean.getILD() != null){
                ildValue =   tutkInfoBean.getILD();
            }
            if (tutkInfoBean.getLOGO() != null){
                logo = tutkInfoBean.getLOGO();
            }
            if (tutkInfoBean.getCONT() != null){    //对比度
                contrast = tutkInfoBean.getCONT();
            }
            if (tutkInfoBean.getLUMI() != null){
                luminance = tutkInfoBean.getLUMI();
            }
            if (tutkInfoBean.getSATU() != null){    //饱和度
                saturation = tutkInfoBean.getSATU();
            }
            if (tutkInfoBean.getVolume() != null){  //音量
                systemVolume = tutkInfoBean.getVolume();
                volumeText.setText(tutkInfoBean.getVolume());
            }
            // The switches follow muteState and ildState, so a reply received before any command
            // leaves them as the extras set them.
            this.applyStates();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));

        setContentView(R.layout.babypro_activity_picture_and_sound);
        // Order matters: extras before views, because the volume label and switches read them.
        // Views come before registration, because sticky events touch them. Listeners are bound
        // last.
        this.loadIntentData();
        this.initViews();
        EventBus.getDefault().register(this);
        this.bindListeners();
    }
    @Override
    public void onDestroy() {
        // Unregistering here stops later replies from reaching views that are being destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Static form of isCameraReady, called from the volume dialog callback.
     */
    private static boolean isDeviceOnline(BabyProDeviceSetActivity deviceActivity) {
        return deviceActivity.isCameraReady();
    }
}
