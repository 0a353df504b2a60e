/*
 * Runs the picture-settings screen for a camera device: a live video preview, three seek bars
 * (brightness, contrast, saturation) and four switches (vertical flip, horizontal flip, forced
 * color, watermark). Starting values come from the launch bundle. The camera object and device
 * info arrive later as sticky EventBus events, and device replies arrive as JSON. User changes go
 * to the device as text commands through sendData, and the last command sent per control is
 * recorded so later events can restore or revert the widgets. A timer drives a loading ring until
 * the video surface first renders.
 */
package com.bridarex.babypro.activity;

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
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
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

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.ThreadMode;

import app.reminder.CountHolder;
import app.reminder.KeyValueNode;
import app.reminder.LabelHolder;
import app.reminder.NamePair;

import command.CameraCommands;


import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
/**
 * @description Device Settings - Image
 */
public class BabyProDeviceSetPictureActivity extends BaseActivity2 implements CompoundButton.OnCheckedChangeListener {

    //Brightness
    private SeekBarIndicated mLuminanceSeekBar;
    //Contrast
    private SeekBarIndicated mContrastSeekBar;
    //saturation
    private SeekBarIndicated mSaturationSeekBar;

    /**
     * Numeric labels beside each seek bar; the bars' own progress text is hidden in initView.
     */
    private TextView mLuminanceText;
    private TextView mContrastText;
    private TextView mSaturationText;
    /**
     * Last progress reported by the matching seek bar while the network was up; it is sent when a
     * drag ends and reapplied by receiveTutkConnectMessage.
     */
    private int mLuminanceValue = 0;
    private int mContrastValue = 0;
    private int mSaturationValue = 0;
    //Video player
    private SimVideoMonitor mMonitor;
    /**
     * In order: vertical flip, horizontal flip, forced color, watermark, as bound in initView.
     */
    private SwitchCompat mSBVerticalFlip, mSBLevelFlip, mSBObveRa, mSBMark;
    //Loading
    private LinearLayout mMProLoadingLayout;
    private CricleProgressBarTextView mMCPProLoadingView;
    /**
     * True from startProgress until hideLoadingProgress; hideLoading checks it so a render
     * callback only acts while the loading overlay is in progress.
     */
    private boolean isStart;
    //Progress bar timer
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Timer ticks since the last cancelTimer, which resets it to zero.
     */
    private int mProgress = 0;
    //Play video
    private MyCamera mCamera;

    /**
     * Current device values as strings, seeded from the bundle and overwritten by
     * receiveIOCtrlMessage. FV, FH or LOGO equal to "1" turns the matching switch on, while FC
     * equal to "1" turns forced color off.
     */
    private String mPlayerMark, ILD, LOGO, mAudioGain, FH, FV, FC, mPlayerSaturation, mPlayerContrast;

    private String mSaturationStatus;

    //Set to "open" once a seek bar value has been sent to the device
    private String mLuminanceAdjustStatus, mContrastAdjustStatus, mSaturationAdjustStatus;

    /**
     * Channel index from the device info, used only when attaching the video monitor.
     */
    private int mChannel;
    /**
     * Last connection code; receiveTutkConnectMessage reverts the controls for any value other
     * than 4.
     */
    private int mReceiveCode;
    private BaseDeviceInfo mMDevice;
    private BabyTutkInfoBean mTutkInfoBean;

    /**
     * Each what 8 message, posted by the timer task every 40 ms, advances the ring by one. Display
     * updates stop below 100, so after about 4 seconds (100 ticks × 40 ms) the ring stays at 99
     * until it is hidden.
     */
    private final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 8:
                    mProgress++;

                    if (mProgress < 100)
                        mMCPProLoadingView.setProgressNum(mProgress);
                    break;
            }
            return false;
        }
    };
    /**
     * mLuminanceStatus records vertical flip, mContrastStatus forced color, mSaturationStatus
     * horizontal flip and mPlayerMode watermark, each as "open" or "close" from the last command
     * sent in onCheckedChanged; null means no command was sent yet.
     */
    private String mLuminanceStatus, mContrastStatus;
    private String mPlayerMode;

    /**
     * Bound to the main looper so ticks posted from the Timer thread are handled on the UI thread,
     * where the progress view may be touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), handlerCallback);

    public static void launch(Context context, Bundle bundle) {
        ActivityNavigator.startActivity(context, BabyProDeviceSetPictureActivity.class, bundle);
    }

    @Override
    public int getLayoutId() {
        return R.layout.babypro_activity_device_set_picture;
    }

    @Override
    public boolean needEventBus() {
        return true;
    }

    /**
     * Finishes at once when the intent or its extras are missing. The switch fields are
     * dereferenced here, so initView must already have assigned them.
     */
    @Override
    public void initData() {
        super.initData();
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

        // Missing keys fall back to "0" for the numeric settings and to an empty string for FV, FH
        // and FC, so absent flip values leave those switches off and an absent FC leaves forced
        // color on.
        mPlayerMark = bundle.getString("LUMI", "0");
        mPlayerContrast = bundle.getString("CONT", "0");
        mPlayerSaturation = bundle.getString("SATU", "0");
        mAudioGain = bundle.getString("AUDIO", "");
        ILD = bundle.getString("ILD", "0");
        FV = bundle.getString("FV", "");
        FH = bundle.getString("FH", "");
        FC = bundle.getString("FC", "");

        mReceiveCode = bundle.getInt("RECEIVE_CODE", 0);
        LOGO = bundle.getString("baby_logo", "0");

        //Set switch state
        mSBVerticalFlip.setOnCheckedChangeListener(null);
        mSBLevelFlip.setOnCheckedChangeListener(null);
        mSBObveRa.setOnCheckedChangeListener(null);
        mSBMark.setOnCheckedChangeListener(null);
        initSwitchButtonState();
        initListener();
        followDevice();
    }

    @Override
    public void onPostInit() {
        super.onPostInit();
    }

    /**
     * Follow the device
     */
    public final void followDevice() {
        // Nothing happens until getCameraEventBus has stored a camera. Once it has, the overlay
        // starts, the device is told to start, listeners are registered, channel 0 is shown, and
        // an online check is sent whose answer comes back through the event handlers.
        if (mCamera != null) {
            startProgress();
            CameraCommands.sendCommand(mCamera, "start");
            //Register data listener
            mCamera.TK_registerIOTCListener(mCamera.iotcListener);
            //Register the video data listener
            mCamera.TK_registerVideoDataListeners(mCamera.videoDataListener);
            //Start showing the video of channel 0
            mCamera.TK_startShow(0, false, false, false);
            //Attach the camera to the video view
            mMonitor.TK_deattachCamera();
            // The preceding detach clears any earlier attachment before the monitor is bound to
            // mChannel.
            mMonitor.TK_attachCamera(mCamera, mChannel);
            //Check whether the device is online
            sendData("CHECK_ONLINE");
        }
    }

    @Override
    public void initView() {
        // Binds views and the back button, then sets switch states and attaches listeners;
        // initData later repeats the switch setup with the bundle values.
        super.initView();
        ((TitleLayout) findViewById(R.id.tl_setting_picture)).setOnLeftViewClickListener(new TitleLayout.OnLeftViewClickListener() {
            @Override
            public void onLeftViewClick(View view) {
                onBackPressed();
            }
        });
        mLuminanceSeekBar = (SeekBarIndicated) findViewById(R.id.seek_bar_luminance);//Brightness
        mContrastSeekBar = (SeekBarIndicated) findViewById(R.id.seek_bar_contrast);//Contrast
        mSaturationSeekBar = (SeekBarIndicated) findViewById(R.id.seek_bar_saturation);//Saturation

        mLuminanceText = (TextView) findViewById(R.id.tv_luminance_progress);
        mContrastText = (TextView) findViewById(R.id.tv_contrast_progress);
        mSaturationText = (TextView) findViewById(R.id.tv_saturation_progress);

        mMonitor = (SimVideoMonitor) findViewById(R.id.videoMonitor);
        mMProLoadingLayout = (LinearLayout) findViewById(R.id.proLoadingLayout);
        mMCPProLoadingView = (CricleProgressBarTextView) findViewById(R.id.proLoadingView);

        // The first rendered frame ends the loading overlay.
        mMonitor.setOnSurfaceRenderListener(() -> hideLoading()
        );

        //Switches
        mSBVerticalFlip = (SwitchCompat) findViewById(R.id.switch_button_vertical_flip);//Vertical flip
        mSBLevelFlip = (SwitchCompat) findViewById(R.id.switch_button_horizontal_flip);//Horizontal flip
        mSBObveRa = (SwitchCompat) findViewById(R.id.switch_button_forced_color);//Forced color
        mSBMark = (SwitchCompat) findViewById(R.id.switch_button_watermark);//Watermark

        // The bars' own text is hidden because the separate TextViews show the values.
        mLuminanceSeekBar.setProgessTextHidden();
        mContrastSeekBar.setProgessTextHidden();
        mSaturationSeekBar.setProgessTextHidden();

        initSwitchButtonState();
        initListener();
    }

    /**
     * Hides the loading progress once the video surface renders
     */
    public final void hideLoading() {
        // Render callbacks after loading has ended do nothing.
        if (isStart) {
            //Hide the progress bar
            hideLoadingProgress();
        }
    }

    @Override
    public void finish() {
        // When a camera was set, the monitor is detached from it before the activity closes.
        if (mCamera == null) {
            super.finish();
            return;
        }
        if (mMonitor != null) {
            mMonitor.TK_deattachCamera();
        }
        super.finish();
    }

    /**
     * Sets the switches from the current device values
     */
    private void initSwitchButtonState() {

        // Worked values: FV "1" turns vertical flip on, FV "" or "0" leaves it off; FC "1" turns
        // forced color off and anything else turns it on. When listeners are attached, each change
        // here passes through onCheckedChanged.
        mSBVerticalFlip.setChecked("1".equals(FV));
        mSBLevelFlip.setChecked("1".equals(FH));
        mSBObveRa.setChecked(!"1".equals(FC));
        mSBMark.setChecked("1".equals(LOGO));
    }

    /**
     * initialize
     */
    private void initListener() {
        // All four switches share this activity as listener; onCheckedChanged tells them apart by
        // view id.
        mSBVerticalFlip.setOnCheckedChangeListener(this);
        mSBLevelFlip.setOnCheckedChangeListener(this);
        mSBObveRa.setOnCheckedChangeListener(this);
        mSBMark.setOnCheckedChangeListener(this);
        initSeekBarChange();

    }

    /**
     * Send instructions
     */
    private void sendData(String data) {
        if (mCamera != null) {
            // Sends an IO control of type 800 on channel 0. The text is passed through
            // EncryptUtils with the camera's IP address, then turned into bytes with the platform
            // default charset. Nothing is sent while mCamera is null.
            mCamera.TK_sendIOCtrlToChannel(0, 800,
                    EncryptUtils.INSTANCE.encryptIfEnabled(data, mCamera.getIpAddress(), true).getBytes());
        }
    }

    /**
     * data    ---    After receiving the request data,
     * setting the control
     */
    private void initSetQuest() {
        // Forced color
        if ("open".equals(mContrastStatus)) {

            mSBObveRa.setChecked(true);

        } else if ("close".equals(mContrastStatus)) {

            mSBObveRa.setChecked(false);
        }

        //  Vertical flip
        if ("open".equals(mLuminanceStatus)) {

            mSBVerticalFlip.setChecked(true);

        } else if ("close".equals(mLuminanceStatus)) {

            mSBVerticalFlip.setChecked(false);
        }

        //  Horizontal flip
        if ("open".equals(mSaturationStatus)) {

            mSBLevelFlip.setChecked(true);

        } else if ("close".equals(mSaturationStatus)) {

            mSBLevelFlip.setChecked(false);

        }

        //  logo
        if ("open".equals(mPlayerMode)) {

            mSBMark.setChecked(true);

        } else if ("close".equals(mPlayerMode)) {

            mSBMark.setChecked(false);
        }

        // The watermark switch ends up following LOGO from the same reply.
        mSBMark.setChecked("1".equals(LOGO));


    }

    /**
     * Start a timer
     */
    private void startProgress() {
        // cancelTimer runs first because a cancelled java.util.Timer cannot schedule again and a
        // TimerTask can be scheduled only once, so each call builds a fresh pair; it also resets
        // mProgress to zero.
        isStart = true;
        cancelTimer();
        mMProLoadingLayout.setVisibility(View.VISIBLE);
        mMCPProLoadingView.setMaxNum(100.0F);
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 8;
                    mHandler.sendMessage(message);
                }
            };
        }
        if (mTimer != null) {
            // The first tick fires immediately (delay 0), then every 40 ms.
            mTimer.schedule(
                    mTimerTask,
                    0L,
                    40L);
        }
    }

    /**
     * Close the timer
     */
    public final void cancelTimer() {
        // Safe to call repeatedly; both fields end null and the progress count returns to zero.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        mProgress = 0;
    }

    /**
     * Close the loading progress bar
     */
    private void hideLoadingProgress() {
        //Hide the camera loading view
        mMProLoadingLayout.setVisibility(View.GONE);
        //Close the timer
        cancelTimer();
        // Reset so a later render callback leaves the overlay alone.
        isStart = false;
    }

    @Override
    public void onBackPressed() {
        // The timer is stopped before leaving so no more ticks post to the handler.
        hideLoadingProgress();
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the timer here keeps ticks from reaching the handler after destruction.
        super.onDestroy();
        //Close the loading progress bar
        hideLoadingProgress();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch follows one pattern: with no network it is flipped back; with the device
        // offline all switches are restored from the device strings and a toast is shown;
        // otherwise a command is sent and its status recorded. Flips use "UISPC,4,x" (vertical)
        // and "UISPC,3,x" (horizontal), where x is 1 for on.
        int id = buttonView.getId();
        if (id == R.id.switch_button_vertical_flip){
            // Vertical flip
            if (NetworkUtils.isConnected() == false){

                mSBVerticalFlip.setChecked(!isChecked);

                return;
            }

            if (isDeviceConnected()) {

                if (isChecked){
                    sendData("UISPC,4,1");
                    mLuminanceStatus = "open";
                }else {
                    sendData("UISPC,4,0");
                    mLuminanceStatus = "close";
                }

            }else {
                // Restores all four switches from FV, FH, FC and LOGO, not only this one.
                initSwitchButtonState();
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
            }


        } else if (id == R.id.switch_button_horizontal_flip) {
            //Horizontal flip
            if (NetworkUtils.isConnected() == false){

                mSBLevelFlip.setChecked(!isChecked);

                return;
            }

            if (isDeviceConnected()) {

                if (isChecked) {

                    sendData("UISPC,3,1");
                    mSaturationStatus = "open";
                } else {
                    sendData("UISPC,3,0");
                    mSaturationStatus = "close";
                }

            } else {
                initSwitchButtonState();
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
            }

        }else if (id == R.id.switch_button_forced_color){
            //Forced color
            if (NetworkUtils.isConnected() == false) {

                mSBObveRa.setChecked(!isChecked);

                return;
            }

            if (isDeviceConnected()) {

                // The value is inverted: switching forced color on sends 0, matching FC of "1"
                // meaning off in initSwitchButtonState.
                if (isChecked){
                    sendData("FORCE_RGB,0");
                    mContrastStatus = "open";
                }else {
                    sendData("FORCE_RGB,1");
                    mContrastStatus = "close";
                }

            }else {
                initSwitchButtonState();
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
            }

        }else if (id == R.id.switch_button_watermark){
            //Watermark
            if (NetworkUtils.isConnected() == false){

                mSBMark.setChecked(!isChecked);

                return;
            }

            if (isDeviceConnected()) {

                // Also inverted: showing the watermark sends DISABLE_LOGO_DISP,0.
                if (isChecked){
                    sendData("DISABLE_LOGO_DISP,0");
                    mPlayerMode = "open";
                }else {
                    sendData("DISABLE_LOGO_DISP,1");
                    mPlayerMode = "close";
                }

            }else {
                initSwitchButtonState();
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
            }

        }
    }

    /**
     * @param event The event notification is obtained after obtaining the camera object
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getCameraEventBus(KeyValueNode event) {
        // Sticky, so a camera posted before this activity registered is still delivered. The event
        // is not removed here, and an online check is sent as soon as the camera is stored.
        if (event.getKey().equals("camera")) {
            if (event.getValue() != null) {
                mCamera = (MyCamera) event.getValue();
                sendData("CHECK_ONLINE");
            }
        }
    }

    /**
     * Event notification is obtained after obtaining device information
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getDeviceEventBus(NamePair event) {
        // Parses the device info JSON to obtain the channel used by followDevice.
        if (event.getFirst().equals("dev")) {
            if (event.getSecond() != null) {
                mMDevice = new Gson().fromJson(event.getSecond(), BaseDeviceInfo.class);
                mChannel = mMDevice.getChannelIndex();
            }
        }
        // Removed whether or not the key matched, so this event is not delivered again to later
        // subscribers.
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Monitor responds to notifications
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveIOCtrlMessage(LabelHolder event) {
        //Hide the loading dialog
        dismissLoading();
        // dismissLoading runs for every reply; a null or empty label is otherwise ignored. Only
        // non-null fields overwrite the current values, so a partial reply keeps the rest.
        // Example: a reply of {"LUMI":"60"} sets mPlayerMark to "60" and moves the brightness bar
        // and label to 60, leaving contrast and saturation untouched.
        if (event.getLabel() != null && event.getLabel().length() > 0) {
            String obj = event.getLabel();
            mTutkInfoBean = new Gson().fromJson(obj, BabyTutkInfoBean.class);
            if (mTutkInfoBean.getFC() != null) {
                FC = mTutkInfoBean.getFC();
            }
            if (mTutkInfoBean.getFH() != null) {
                FH = mTutkInfoBean.getFH();
            }
            if (mTutkInfoBean.getFV() != null) {
                FV = mTutkInfoBean.getFV();
            }
            if (mTutkInfoBean.getAUDIO() != null) {
                mAudioGain = mTutkInfoBean.getAUDIO();
            }
            if (mTutkInfoBean.getILD() != null) {
                ILD = mTutkInfoBean.getILD();
            }
            if (mTutkInfoBean.getLOGO() != null) {
                LOGO = mTutkInfoBean.getLOGO();
            }

            // The three picture values also move their seek bars and labels, not just the stored
            // strings.
            if (mTutkInfoBean.getCONT() != null) {
                mPlayerContrast = mTutkInfoBean.getCONT();
                mContrastSeekBar.setValue(Integer.valueOf(mPlayerContrast));
                mContrastText.setText(mPlayerContrast);
            }
            if (mTutkInfoBean.getLUMI() != null) {
                mPlayerMark = mTutkInfoBean.getLUMI();
                mLuminanceSeekBar.setValue(Integer.valueOf(mPlayerMark));
                mLuminanceText.setText(mPlayerMark);
            }
            if (mTutkInfoBean.getSATU() != null) {
                mPlayerSaturation = mTutkInfoBean.getSATU();
                mSaturationSeekBar.setValue(Integer.valueOf(mPlayerSaturation));
                mSaturationText.setText(mPlayerSaturation);
            }
            //Initialize device settings
            initSetQuest();
        }
    }

    /**
     * Initialize seekbar
     */
    private void initSeekBarChange() {
        //Brightness
        mLuminanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!NetworkUtils.isConnected()) {
                    // With no network the bar snaps back to the last device value, or to 0 when
                    // that string is empty. Example: mPlayerMark "45" returns the bar to 45.
                    mLuminanceSeekBar.setValue(TextUtils.isEmpty(mPlayerMark) ? 0 : Integer.parseInt(mPlayerMark));
                    return;
                }
                // The value is only remembered while dragging; nothing is sent until the drag
                // ends.
                mLuminanceText.setText(String.valueOf(progress));
                mLuminanceValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (NetworkUtils.isConnected() == false){
                    //No network
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.no_net));
                    return;
                }
                //Send the new value once tracking stops
                if (isDeviceConnected()) {

                    // Example: a drag ending at 60 sends "UISPC,0,60". The status marks the value
                    // as sent so a later non-4 connection code reapplies it.
                    sendData("UISPC,0," + mLuminanceValue);
                    mLuminanceAdjustStatus = "open";

                } else {
                    // With the device offline the bar returns to the last device value.
                    mLuminanceSeekBar.setValue(Integer.parseInt(mPlayerMark));
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
                }
            }
        });

        //Contrast
        mContrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!NetworkUtils.isConnected()) {
                    mContrastSeekBar.setValue(TextUtils.isEmpty(mPlayerContrast) ? 0 : Integer.parseInt(mPlayerContrast));
                    return;
                }
                mContrastText.setText(String.valueOf(progress));
                mContrastValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (NetworkUtils.isConnected() == false){
                    //No network
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.no_net));
                    return;
                }

                if (isDeviceConnected()) {

                    // Example: a drag ending at 30 sends "UISPC,1,30".
                    sendData("UISPC,1," + mContrastValue);
                    mContrastAdjustStatus = "open";

                } else {
                    mContrastSeekBar.setValue(Integer.parseInt(mPlayerContrast));
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
                }
            }
        });

        //Saturation
        mSaturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!NetworkUtils.isConnected()) {
                    mSaturationSeekBar.setValue(TextUtils.isEmpty(mPlayerSaturation) ? 0 : Integer.parseInt(mPlayerSaturation));
                    return;
                }
                mSaturationText.setText(String.valueOf(progress));
                mSaturationValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (NetworkUtils.isConnected() == false){
                    //No network
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.no_net));
                    return;
                }

                if (isDeviceConnected()) {

                    // Example: a drag ending at 70 sends "UISPC,2,70".
                    sendData("UISPC,2," + mSaturationValue);
                    mSaturationAdjustStatus = "open";
                } else {
                    mSaturationSeekBar.setValue(Integer.parseInt(mPlayerSaturation));
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
                }
            }
        });
    }

    /**
     * Long connection state notification
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveTutkConnectMessage(CountHolder event) {
        // The code is stored and loading dismissed for every event; only codes other than 4 change
        // the controls.
        mReceiveCode = event.getCount();
        //Hide the loading dialog
        dismissLoading();

        if (4 != mReceiveCode) {

            // Each flip and forced color switch is set to the opposite of its last recorded
            // status, undoing the last toggle sent. Example: after horizontal flip was turned on,
            // mSaturationStatus is "open", so a code of 2 turns the switch off.
            if ("open".equals(mSaturationStatus)) {

                mSBLevelFlip.setChecked(false);

            } else if ("close".equals(mSaturationStatus)) {

                mSBLevelFlip.setChecked(true);
            }

            if ("open".equals(mLuminanceStatus)) {

                mSBVerticalFlip.setChecked(false);

            } else if ("close".equals(mLuminanceStatus)) {

                mSBVerticalFlip.setChecked(true);
            }


            if ("open".equals(mContrastStatus)) {

                mSBObveRa.setChecked(false);

            } else if ("close".equals(mContrastStatus)) {

                mSBObveRa.setChecked(true);
            }

            // The watermark switch follows LOGO rather than mPlayerMode.
            mSBMark.setChecked("1".equals(LOGO));

            // Bars the user adjusted and sent are set to the last dragged value; bars never sent
            // are left alone.
            if ("open".equals(mLuminanceAdjustStatus)) {

                mLuminanceSeekBar.setValue(mLuminanceValue);
            }

            if ("open".equals(mContrastAdjustStatus)) {

                mContrastSeekBar.setValue(mContrastValue);
            }

            if ("open".equals(mSaturationAdjustStatus)) {

                mSaturationSeekBar.setValue(mSaturationValue);
            }
        }
    }

    /**
     * Checks whether the device is online
     *
     * @return true : Online, false : Offline
     */
    private boolean isDeviceConnected() {
        // Requires both the session and channel 0 to be connected; mChannel plays no part here.
        if (mCamera != null && mCamera.TK_isSessionConnected()
                && mCamera.TK_isChannelConnected(0)) {
            return true;
        }
        return false;
    }

}
