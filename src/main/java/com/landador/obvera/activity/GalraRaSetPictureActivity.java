/*
 * Shows a live camera preview next to controls for the camera picture: brightness, contrast and
 * saturation sliders, plus switches for vertical flip, horizontal flip, forced color and the logo
 * watermark. Start values come from the launching Intent's extras. The camera object, device info,
 * connection results and device replies arrive later as sticky EventBus events, handled on the
 * main thread. Each user change first checks the phone's network and then the camera session, and
 * only then sends a text command over IOTC channel 0; if either check fails, the control is put
 * back. A Timer-driven progress ring covers the preview until the video surface first renders.
 */
package com.landador.obvera.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.DalleNex.IOTC.MyCamera;
import com.google.gson.Gson;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.bean.BaseDeviceInfo;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.blankj.utilcode.util.NetworkUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.SeekBarIndicated;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.decoding.SimVideoMonitor;
import com.landador.obvera.R;
import com.landador.obvera.bean.BabyTutkInfoBean;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.ThreadMode;

import app.reminder.CountHolder;
import app.reminder.KeyValueRecord;
import app.reminder.LabelHolder;
import app.reminder.NamePair;

import command.CameraCommands;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * One checked-change listener serves all four switches, and onCheckedChanged tells them apart by
 * view id.
 */
public class GalraRaSetPictureActivity extends BaseActivity2 implements CompoundButton.OnCheckedChangeListener {

    /**
     * Device-side values as strings. For the flips and the logo, "1" means on; for forced color,
     * "0" means forced color is on. They are filled from the Intent extras and replaced by each
     * IOCtrl reply.
     */
    private String verticalFlipValue;
    private String horizontalFlipValue;
    private String forcedColorValue;
    private String audioValue;
    private String logoValue;
    /**
     * Last known slider values as decimal strings, used to snap a slider back when a change can't
     * be sent. They must hold an integer whenever onStopTrackingTouch reaches its camera-offline
     * branch, which parses them directly.
     */
    private String luminanceText;
    private String contrastText;
    private String saturationText;
    private int channelIndex;
    /**
     * Latest slider positions, sent inside the UISPC command when a drag ends.
     */
    private int luminanceValue = 0;
    private int contrastValue = 0;
    private int saturationValue = 0;
    /**
     * Connection result, first taken from the extras and then replaced by each CountHolder event;
     * the value 4 skips the switch rollback in receiveTutkConnectMessage.
     */
    private int receiveCode;

    /**
     * Tick count of the loading ring, reset to 0 whenever the timer stops; loading stays true from
     * startProgress until stopLoading.
     */
    private int progress;
    private Timer progressTimer;
    private TimerTask progressTask;
    private boolean loading;
    /**
     * Last state the user asked the device for, "open" or "close", and null until a command has
     * gone out. A state is stored only after isCameraConnected passed. For the sliders only "open"
     * is ever stored.
     */
    private String verticalFlipState;
    private String horizontalFlipState;
    private String forcedColorState;
    private String watermarkState;
    private String luminanceState;
    private String contrastState;
    private String saturationState;

    private MyCamera camera;
    private BabyTutkInfoBean tutkInfo;
    private BaseDeviceInfo deviceInfo;

    private SeekBarIndicated luminanceBar;
    private SeekBarIndicated contrastBar;
    private SeekBarIndicated saturationBar;
    private TextView contrastProgressText;
    private TextView luminanceProgressText;
    private TextView saturationProgressText;
    private SwitchCompat verticalFlipSwitch;
    private SwitchCompat horizontalFlipSwitch;
    private SwitchCompat forcedColorSwitch;
    private SwitchCompat watermarkSwitch;
    private SimVideoMonitor videoMonitor;
    private LinearLayout loadingLayout;
    private CricleProgressBarTextView loadingView;

    private static final int MSG_SURFACE_RENDER = 8;
    /**
     * Timer ticks arrive here on the main looper, so the ring is only touched on the UI thread.
     * Each tick adds one, and the ring is updated only below 100. At one tick per 40 ms it climbs
     * to 99 in about four seconds and then stays there until stopLoading hides it. Returning false
     * lets the Handler's own handleMessage run as well.
     */
    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_SURFACE_RENDER) {
                progress += 1;
                if (progress < 100) {
                    loadingView.setProgressNum(progress);
                }
            }
            return false;
        }
    };
    /**
     * Bound to the main looper because TimerTask.run executes on the Timer's background thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), messageCallback);
    @Override
    public int getLayoutId() {
        return R.layout.baby_activity_device_set_picture;
    }


    /**
     * Opens this screen through ActivityNavigator, passing data as the Intent extras that initData
     * reads.
     */
    public static void start(Context context, Bundle data) {
        ActivityNavigator.startActivity(context, GalraRaSetPictureActivity.class, data);
    }


    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        if (null == intent) {
            ActivityNavigator.finishActivity(this);
            return;
        }

        Bundle data = intent.getExtras();
        if (null == data) {
            ActivityNavigator.finishActivity(this);
            return;
        }

        // 获取亮度,对比度,饱和度的值
        luminanceText = data.getString("LUMI", "0");
        contrastText = data.getString("CONT", "0");
        saturationText = data.getString("SATU", "0");
        // 获取音频开关,上下翻转,左右反转,强制彩色的值
        audioValue = data.getString("AUDIO", "");
        verticalFlipValue = data.getString("FV", "");
        horizontalFlipValue = data.getString("FH", "");
        forcedColorValue = data.getString("FC", "");
        receiveCode = data.getInt("RECEIVE_CODE", 0);
        logoValue = data.getString("baby_logo", "0");

        // Listeners are removed first so that setChecked in updateSwitches does not reach
        // onCheckedChanged and send commands for values the device already reported;
        // bindSwitchListeners then attaches them again.
        verticalFlipSwitch.setOnCheckedChangeListener(null);
        horizontalFlipSwitch.setOnCheckedChangeListener(null);
        forcedColorSwitch.setOnCheckedChangeListener(null);
        watermarkSwitch.setOnCheckedChangeListener(null);
        updateSwitches();
        bindSwitchListeners();
        startVideo();
    }

    public void initListener() {
    }


    @Override
    public void initView() {
        super.initView();
        //顶部标题栏
        TitleLayout tl_setting_picture = (TitleLayout) findViewById(R.id.tl_setting_picture);
        tl_setting_picture.setOnLeftViewClickListener(new TitleLayout.OnLeftViewClickListener() {
            @Override
            public void onLeftViewClick(View view) {
                onBackPressed();
            }
        });
        // 拖动条
        luminanceBar = (SeekBarIndicated) findViewById(R.id.seek_bar_luminance); // 亮度
        contrastBar = (SeekBarIndicated) findViewById(R.id.seek_bar_contrast); // 对比度
        saturationBar = (SeekBarIndicated) findViewById(R.id.seek_bar_saturation); // 饱和度

        // 拖动条左侧进度条值文本
        luminanceProgressText = findViewById(R.id.tv_luminance_progress); // 亮度
        contrastProgressText = findViewById(R.id.tv_contrast_progress); // 对比度
        saturationProgressText = findViewById(R.id.tv_saturation_progress); // 饱和度
        // 视频
        videoMonitor = findViewById(R.id.videoMonitor);
        loadingLayout = (LinearLayout) findViewById(R.id.proLoadingLayout);
        loadingView = (CricleProgressBarTextView) findViewById(R.id.proLoadingView);
        // The first rendered frame ends the loading ring through handleSurfaceRender.
        videoMonitor.setOnSurfaceRenderListener(() -> handleSurfaceRender());
        //开关按钮
        verticalFlipSwitch = (SwitchCompat) findViewById(R.id.switch_button_vertical_flip);
        horizontalFlipSwitch = (SwitchCompat) findViewById(R.id.switch_button_horizontal_flip);
        forcedColorSwitch = (SwitchCompat) findViewById(R.id.switch_button_forced_color);
        watermarkSwitch = (SwitchCompat) findViewById(R.id.switch_button_watermark);

        luminanceBar.setProgessTextHidden();
        contrastBar.setProgessTextHidden();
        saturationBar.setProgessTextHidden();

        updateSwitches();

        bindSwitchListeners();

    }

    @Override
    public boolean needEventBus() {
        return true;
    }

    @Override
    public void finish() {
        if (null == camera) {
            super.finish();
            return;
        }
        if (null != videoMonitor) {
            videoMonitor.TK_deattachCamera();
        }
        super.finish();
    }

    /**
     * 处理传回的设备详情
     *
     * @param event 设备详情事件
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getDeviceEventBus(NamePair event) {
        if (event.getFirst().equals("dev") && event.getSecond() != null) {
            deviceInfo = new Gson().fromJson(event.getSecond(), BaseDeviceInfo.class);
            channelIndex = deviceInfo.getChannelIndex();
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * 接收传回的camera事件
     *
     * @param event camera事件
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueRecord event) {
        if (event.getKey().equals("camera") && event.getValue() != null) {
            camera = (MyCamera) event.getValue();
            //发送信号检查在线状态
            sendCommand("CHECK_ONLINE");
        }
    }

    /**
     * 处理传回的tutk信息
     *
     * @param event 连接的状态
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveTutkConnectMessage(CountHolder event) {
        receiveCode = event.getCount();
        dismissLoading();
        if (4 != receiveCode) {
            // 水平左右翻转
            if ("open".equals(horizontalFlipState)) {
                horizontalFlipSwitch.setChecked(false);
            } else if ("close".equals(horizontalFlipState)) {
                horizontalFlipSwitch.setChecked(true);
            }
            // 垂直上下翻转
            if ("open".equals(verticalFlipState)) {
                verticalFlipSwitch.setChecked(false);
            } else if ("close".equals(verticalFlipState)) {
                verticalFlipSwitch.setChecked(true);
            }
            // 强制彩色
            if ("open".equals(forcedColorState)) {
                forcedColorSwitch.setChecked(false);
            } else if ("close".equals(forcedColorState)) {
                forcedColorSwitch.setChecked(true);
            }
            // 添加Logo
            watermarkSwitch.setChecked("1".equals(logoValue));
            // 亮度
            if ("open".equals(luminanceState)) {
                luminanceBar.setValue(luminanceValue);
            }
            // 对比度
            if ("open".equals(contrastState)) {
                contrastBar.setValue(contrastValue);
            }
            // 饱和度
            if ("open".equals(saturationState)) {
                saturationBar.setValue(saturationValue);
            }

        }
    }

    /**
     * 处理传回的tutk信息
     *
     * @param event IO信息
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder event) {
        dismissLoading();
        if (event.getLabel() != null && event.getLabel().length() > 0) {
            String ioCntrlMessage = event.getLabel();
            tutkInfo = new Gson().fromJson(ioCntrlMessage, BabyTutkInfoBean.class);

            if (tutkInfo.getFC() != null) {
                forcedColorValue = tutkInfo.getFC();
            }
            if (tutkInfo.getFH() != null) {
                horizontalFlipValue = tutkInfo.getFH();
            }
            if (tutkInfo.getFV() != null) {
                verticalFlipValue = tutkInfo.getFV();
            }
            if (tutkInfo.getAUDIO() != null) {
                audioValue = tutkInfo.getAUDIO();
            }
            if (tutkInfo.getLOGO() != null) {
                logoValue = tutkInfo.getLOGO();
            }
            if (tutkInfo.getCONT() != null) {
                contrastText = tutkInfo.getCONT();
                contrastBar.setValue(Integer.valueOf(contrastText));
                contrastProgressText.setText(contrastText);
            }
            if (tutkInfo.getLUMI() != null) {
                luminanceText = tutkInfo.getLUMI();
                luminanceBar.setValue(Integer.valueOf(luminanceText));
                luminanceProgressText.setText(luminanceText);
            }
            if (tutkInfo.getSATU() != null) {
                saturationText = tutkInfo.getSATU();
                saturationBar.setValue(Integer.valueOf(saturationText));
                saturationProgressText.setText(saturationText);
            }

            applySwitchStates();

        }


    }

    /**
     * Maps the device values onto the switches. Flips and watermark are checked only on exactly
     * "1". Forced color is inverted: FC "0" checks it, and so does any other value that is not
     * "1", including "" or null.
     */
    private void updateSwitches(){
        verticalFlipSwitch.setChecked("1".equals(verticalFlipValue));
        horizontalFlipSwitch.setChecked("1".equals(horizontalFlipValue));
        forcedColorSwitch.setChecked(!"1".equals(forcedColorValue)); // FC,0代表强制彩色 FC,1代表非强制彩色 这里控件是True代表强制彩色
        watermarkSwitch.setChecked("1".equals(logoValue));
    }

    /**
     * Counts as connected only when a camera is set, its session is up and channel 0 is up. Every
     * command path from the UI checks this before sending.
     */
    private boolean isCameraConnected() {
        return camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0);
    }

    /**
     * Shows the loading ring and sends "start" through CameraCommands. It then registers the
     * camera's own IOTC and video listeners and starts the stream on channel 0. The monitor is
     * detached before being attached to channelIndex, so it always attaches afresh. Finally it
     * asks for the online state.
     */
    private void startVideo() {
        if (camera != null) {
            startProgress();
            CameraCommands.sendCommand(camera, "start");
            camera.TK_registerIOTCListener(camera.iotcListener);
            camera.TK_registerVideoDataListeners(camera.videoDataListener);
            camera.TK_startShow(0, false, false, false);
            videoMonitor.TK_deattachCamera();
            videoMonitor.TK_attachCamera(camera, channelIndex);
            sendCommand("CHECK_ONLINE");
        }
    }

    /**
     * Called by the video monitor on render; only a render that happens while loading is true ends
     * the loading ring.
     */
    private void handleSurfaceRender() {
        if (loading) {
            stopLoading();
        }
    }

    /**
     * Called from both initView and initData, and also binds the sliders; each call replaces the
     * listeners set before.
     */
    private void bindSwitchListeners() {
        verticalFlipSwitch.setOnCheckedChangeListener(this);
        horizontalFlipSwitch.setOnCheckedChangeListener(this);
        forcedColorSwitch.setOnCheckedChangeListener(this);
        watermarkSwitch.setOnCheckedChangeListener(this);
        bindSeekBarListeners();
    }

    /**
     * The three listeners share one shape and differ only in the UISPC index: 0 for brightness, 1
     * for contrast, 2 for saturation. While dragging with network, the label and the stored value
     * follow the bar; without network, the bar snaps back to the last known text, with an empty
     * text giving 0. On release with the camera connected, brightness 35 for example sends
     * "UISPC,0,35" and records "open". If the camera is offline, the bar returns to luminanceText
     * and a toast is shown.
     */
    private void bindSeekBarListeners() {
        luminanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // NetworkUtils reports the phone's own connection, not the camera's.
                if (NetworkUtils.isConnected()) {
                    luminanceProgressText.setText(String.valueOf(progress));
                    luminanceValue = progress;
                } else {
                    luminanceBar.setValue(TextUtils.isEmpty(luminanceText) ? 0 : Integer.parseInt(luminanceText));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Without network, release only shows a toast, since onProgressChanged already
                // held the bar at its last value during the drag.
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.no_net));
                    return;
                } else {
                    if (isCameraConnected()) {
                        sendCommand("UISPC,0," + luminanceValue);
                        luminanceState = "open";
                    } else {
                        luminanceBar.setValue(Integer.parseInt(luminanceText));
                        ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
                    }
                }
            }
        });
        contrastBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (NetworkUtils.isConnected()) {
                    contrastProgressText.setText(String.valueOf(progress));
                    contrastValue = progress;
                } else {
                    contrastBar.setValue(TextUtils.isEmpty(contrastText) ? 0 : Integer.parseInt(contrastText));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.no_net));
                    return;
                } else {
                    if (isCameraConnected()) {
                        sendCommand("UISPC,1," + contrastValue);
                        contrastState = "open";
                    } else {
                        contrastBar.setValue(Integer.parseInt(contrastText));
                        ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
                    }
                }
            }
        });
        saturationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (NetworkUtils.isConnected()) {
                    saturationProgressText.setText(String.valueOf(progress));
                    saturationValue = progress;
                } else {
                    saturationBar.setValue(TextUtils.isEmpty(saturationText) ? 0 : Integer.parseInt(saturationText));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.no_net));
                    return;
                } else {
                    if (isCameraConnected()) {
                        sendCommand("UISPC,2," + saturationValue);
                        saturationState = "open";
                    } else {
                        saturationBar.setValue(Integer.parseInt(saturationText));
                        ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
                    }
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.switch_button_vertical_flip) {
            if (!NetworkUtils.isConnected()) {
                verticalFlipSwitch.setChecked(!isChecked);
                return;
            } else {
                if (isCameraConnected()) {
                    if (isChecked) {
                        sendCommand("UISPC,4,1");
                        verticalFlipState = "open";
                    } else {
                        sendCommand("UISPC,4,0");
                        verticalFlipState = "close";
                    }
                } else {
                    updateSwitches();
                    ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
                }
            }
        } else if (id == R.id.switch_button_horizontal_flip) {
            if (!NetworkUtils.isConnected()) {
                horizontalFlipSwitch.setChecked(!isChecked);
                return;
            } else {
                if (isCameraConnected()) {
                    if (isChecked) {
                        sendCommand("UISPC,3,1");
                        horizontalFlipState = "open";
                    } else {
                        sendCommand("UISPC,3,0");
                        horizontalFlipState = "close";
                    }
                } else {
                    updateSwitches();
                    ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
                }
            }
        } else if (id == R.id.switch_button_forced_color) {
            if (!NetworkUtils.isConnected()) {
                forcedColorSwitch.setChecked(!isChecked);
                return;
            } else {
                if (isCameraConnected()) {
                    if (isChecked) {
                        sendCommand("FORCE_RGB,0");
                        forcedColorState = "open";
                    } else {
                        sendCommand("FORCE_RGB,1");
                        forcedColorState = "close";
                    }
                } else {
                    updateSwitches();
                    ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
                }
            }
        } else if (id == R.id.switch_button_watermark) {
            if (!NetworkUtils.isConnected()) {
                watermarkSwitch.setChecked(!isChecked);
                return;
            } else {
                if (isCameraConnected()) {
                    if (isChecked) {
                        sendCommand("DISABLE_LOGO_DISP,0");
                        watermarkState = "open";
                    } else {
                        sendCommand("DISABLE_LOGO_DISP,1");
                        watermarkState = "close";
                    }
                } else {
                    updateSwitches();
                    ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
                }
            }
        }
    }

    /**
     * Dropped with no camera. The command string goes through EncryptUtils with the camera's IP
     * address and true, and its bytes in the platform default charset are sent on channel 0 with
     * IO control type 800.
     */
    private void sendCommand(String command) {
        if (null == camera) {
            return;
        }
        command = EncryptUtils.INSTANCE.encryptIfEnabled(command, camera.getIpAddress(), true);
        camera.TK_sendIOCtrlToChannel(0, 800, command.getBytes());
    }


    /**
     * Sets each switch from its recorded state, and a null state leaves that switch untouched. The
     * listeners are bound, so a switch that actually changes fires onCheckedChanged, which sends
     * its command again.
     */
    private void applySwitchStates() {
        if ("open".equals(forcedColorState)) {
            forcedColorSwitch.setChecked(true);
        } else if ("close".equals(forcedColorState)) {
            forcedColorSwitch.setChecked(false);
        }

        if ("open".equals(verticalFlipState)) {
            verticalFlipSwitch.setChecked(true);
        } else if ("close".equals(verticalFlipState)) {
            verticalFlipSwitch.setChecked(false);
        }

        if ("open".equals(horizontalFlipState)) {
            horizontalFlipSwitch.setChecked(true);
        } else if ("close".equals(horizontalFlipState)) {
            horizontalFlipSwitch.setChecked(false);
        }

        if ("open".equals(watermarkState)) {
            watermarkSwitch.setChecked(true);
        } else if ("close".equals(watermarkState)) {
            watermarkSwitch.setChecked(false);
        }
    }

    /**
     * stopProgressTimer nulls both the timer and the task first, so the null checks below always
     * create a new Timer and TimerTask. This is needed because a cancelled Timer cannot schedule
     * again and a TimerTask can be scheduled only once. The task fires immediately and then every
     * 40 ms against a maximum of 100.
     */
    private void startProgress() {
        loading = true;
        stopProgressTimer();
        loadingLayout.setVisibility(View.VISIBLE);
        loadingView.setMaxNum(100);
        if (progressTimer == null) {
            progressTimer = new Timer();
        }
        if (progressTask == null) {
            progressTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = MSG_SURFACE_RENDER;
                    handler.sendMessage(message);
                }
            };
        }
        if (progressTimer != null) {
            progressTimer.schedule(progressTask, 0, 40);
        }
    }

    /**
     * Cancels the ticks and resets the count, but leaves the ring visible and loading true;
     * startProgress uses it before restarting.
     */
    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        progress = 0;
    }

    /**
     * Besides stopping the ticks, hides the ring and clears loading. Every part is null-checked,
     * so it can run more than once, as when onBackPressed is followed by onDestroy.
     */
    private void stopLoading() {
        loadingLayout.setVisibility(View.GONE);
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        progress = 0;
        loading = false;
    }

    /**
     * Stops the timer so that no more ticks are posted to the handler after the screen is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLoading();
    }

    @Override
    public void onBackPressed() {
        stopLoading();
        ActivityNavigator.finishActivity(this);
    }
}
