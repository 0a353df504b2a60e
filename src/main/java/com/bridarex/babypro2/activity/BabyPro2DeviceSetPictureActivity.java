/*
 * Adjusts a camera device's picture through three sliders (luminance, contrast, saturation) and
 * four switches (vertical flip, horizontal flip, forced color, watermark), seeded from the
 * application-wide basis info. When both the network and the device session are up, each change
 * goes out as a text command on channel 0 of the stream session, encrypted with the camera's IP
 * address. Replies arrive on sessionListener, are parsed as JSON, merged into the shared basis
 * info and posted to a main-looper handler that refreshes the widgets; a session status other than
 * 4 posts a rollback message instead. A timer ticks a progress indicator until the video monitor
 * reports that rendering started or failed.
 */
package com.bridarex.babypro2.activity;

import android.content.Context;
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
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.JsonUtil;
import com.blankj.utilcode.util.NetworkUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.SeekBarIndicated;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.simtutk.widget.SVideoMonitor;

import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;

import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnCheckedChangeListener so that one callback serves all four switches, told apart by
 * view id.
 */
public class BabyPro2DeviceSetPictureActivity extends BaseActivity2 implements CompoundButton.OnCheckedChangeListener {

    private SeekBarIndicated seekBarLuminance, seekBarContrast, seekBarSaturation;
    private TextView luminanceText, contrastText, saturationText;
    /**
     * The last slider positions seen while the network was up; they are sent when the finger lifts
     * and restored on message 98.
     */
    private int luminanceValue = 0;
    private int contrastValue = 0;
    private int saturationValue = 0;

    //Video Monitor
    private SVideoMonitor videoMonitor;

    private SwitchCompat verticalFlipSwitch;
    private SwitchCompat horizontalFlipSwitch;
    private SwitchCompat forcedColorSwitch;
    private SwitchCompat watermarkSwitch;

    /**
     * A slider's state becomes "open" once its value has been sent, and a switch's state is "open"
     * or "close" after each send; null means nothing was sent, so refreshSwitches and the rollback
     * leave that widget alone.
     */
    private String luminanceState, contrastState, saturationState;
    private String forcedColorState, horizontalFlipState, verticalFlipState, watermarkState;

    private LinearLayout loadingLayout;
    private CricleProgressBarTextView loadingView;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Counts loading ticks from message 8; cancelLoadingTimer and stopLoading reset it to 0.
     */
    private int progress;
    /**
     * True between startLoading and stopLoading; the render start callback only stops loading
     * while this is set.
     */
    private boolean loading;
    private MyCamera camera;
    private StreamClient session;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timer so its thread stops posting tick messages once the screen is gone.
        stopLoading();
    }

    @Override
    public void onBackPressed() {
        // Stops the timer before finishing, since back navigation skips the normal loading end.
        stopLoading();
        ActivityNavigator.finishActivity(this);
    }

    /**
     * The session listener is added here and again by initData on every resume, so it may be added
     * more than once.
     */
    private void setListener() {
        verticalFlipSwitch.setOnCheckedChangeListener(this);
        horizontalFlipSwitch.setOnCheckedChangeListener(this);
        forcedColorSwitch.setOnCheckedChangeListener(this);
        watermarkSwitch.setOnCheckedChangeListener(this);
        setBarListener();
        if (this.session != null) {
            session.addStatusListener(sessionListener);
        }
    }

    @Override
    public void initData() {
        super.initData();
        camera = BabyPro2Application.getCamera();
        this.session = BabyPro2Application.getDeviceLink();
        if (this.session != null) {
            session.addStatusListener(sessionListener);
        }
        // Uses loadingLayout and loadingView, so the views must already be bound by initView.
        startLoading();
    }

    public void initEvent() {
    }

    private void startLoading() {
        loading = true;
        // Drops any earlier timer first so that repeated resumes do not stack ticking tasks.
        cancelLoadingTimer();
        loadingLayout.setVisibility(View.VISIBLE);
        loadingView.setMaxNum(100);
        // Both fields are null after cancelLoadingTimer, so fresh objects are always made here; a
        // cancelled java.util.Timer cannot be scheduled again.
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the Timer's own thread, so the tick goes through the
                    // main-looper handler rather than touching the view directly.
                    Message message = new Message();
                    message.what = 8;
                    handler.sendMessage(message);
                }
            };
        }
        if (timer != null) {
            // Starts with no delay and repeats every 40 ms: at 25 ticks per second, progress
            // reaches 99 after about 3.96 s, after which the view stops changing but ticks
            // continue until stopLoading.
            timer.schedule(timerTask, 0, 40);
        }
    }

    /**
     * Same as stopLoading except the layout stays visible and loading stays true.
     */
    private void cancelLoadingTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        progress = 0;
    }

    private void stopLoading() {
        // Can run repeatedly; after the first call the null checks leave only the hide and the
        // resets.
        loadingLayout.setVisibility(View.GONE);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        progress = 0;
        loading = false;
    }

    @Override
    public void onResume() {
        // Registers this screen with the application before initData refetches the session.
        BabyPro2Application.setCurrentActivity(this);
        initData();
        if (this.session != null) {
            // Attaches the monitor to channel 0, the same channel sendCommand writes to.
            videoMonitor.attachCamera(this.session, 0);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The session outlives this screen; onResume adds the listener again through initData.
        if (this.session != null) {
            session.removeStatusListener(sessionListener);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.babypro2_activity_device_set_picture;
    }

    @Override
    public void initView() {
        super.initView();
        ((TitleLayout) findViewById(R.id.tl_setting_picture)).setOnLeftViewClickListener(this::onBackClicked);

        // Binds the sliders and their value labels; the labels, not the sliders, show the numbers,
        // since setProgessTextHidden hides the built-in text.
        seekBarLuminance = (SeekBarIndicated) findViewById(R.id.seek_bar_luminance);
        seekBarContrast = (SeekBarIndicated) findViewById(R.id.seek_bar_contrast);
        seekBarSaturation = (SeekBarIndicated) findViewById(R.id.seek_bar_saturation);
        luminanceText = (TextView) findViewById(R.id.tv_luminance_progress);
        contrastText = (TextView) findViewById(R.id.tv_contrast_progress);
        saturationText = (TextView) findViewById(R.id.tv_saturation_progress);

        videoMonitor = (SVideoMonitor) findViewById(R.id.videoMonitor);
        loadingLayout = (LinearLayout) findViewById(R.id.proLoadingLayout);
        loadingView = (CricleProgressBarTextView) findViewById(R.id.proLoadingView);
        // start ends loading only if it is still running; error always ends it and shows a decoder
        // failure toast.
        videoMonitor.setOnSurfaceRenderListener(new SVideoMonitor.SurfaceRenderListener() {
            @Override
            public void start() {
                if (loading) {
                    stopLoading();
                }
            }

            @Override
            public void error() {
                stopLoading();
                ToastUtil.showCenter(BabyPro2DeviceSetPictureActivity.this, getResources().getString(R.string.decoder_init_failed));
            }
        });
        verticalFlipSwitch = (SwitchCompat) findViewById(R.id.switch_button_vertical_flip);
        horizontalFlipSwitch = (SwitchCompat) findViewById(R.id.switch_button_horizontal_flip);
        forcedColorSwitch = (SwitchCompat) findViewById(R.id.switch_button_forced_color);
        watermarkSwitch = (SwitchCompat) findViewById(R.id.switch_button_watermark);

        seekBarLuminance.setProgessTextHidden();
        seekBarContrast.setProgessTextHidden();
        seekBarSaturation.setProgessTextHidden();
        // The three fields are strings parsed inside one try, so a non-numeric LUMI skips setting
        // contrast and saturation as well; the exception is only printed.
        Baby2BasisInfoBean info = BabyPro2Application.getBasisInfo();
        if (info != null) {
            try {
                if (!TextUtils.isEmpty(info.getLUMI())) seekBarLuminance.setValue(Integer.parseInt(info.getLUMI()));
                if (!TextUtils.isEmpty(info.getCONT())) seekBarContrast.setValue(Integer.parseInt(info.getCONT()));
                if (!TextUtils.isEmpty(info.getSATU())) seekBarSaturation.setValue(Integer.parseInt(info.getSATU()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The labels get the raw strings even when parsing failed.
            luminanceText.setText(info.getLUMI());
            contrastText.setText(info.getCONT());
            saturationText.setText(info.getSATU());
            // Runs before setListener, so setting the initial checked states does not reach
            // onCheckedChanged and sends no commands.
            initSwitchState();
        }
        setListener();
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * Forced color is inverted: FC of "1" shows the switch off, matching onCheckedChanged, where
     * checked sends FORCE_RGB,0.
     */
    private void initSwitchState() {
        Baby2BasisInfoBean info = BabyPro2Application.getBasisInfo();
        if (info != null) {
            verticalFlipSwitch.setChecked("1".equals(info.getFV()));
            horizontalFlipSwitch.setChecked("1".equals(info.getFH()));
            forcedColorSwitch.setChecked(!"1".equals(info.getFC()));
            watermarkSwitch.setChecked("1".equals(info.getLOGO()));
        }
    }

    /**
     * A device counts as online only if the session exists, is valid and channel 0 is connected.
     */
    private boolean checkDeviceState() {
        return session != null && session.isSessionValid() && session.isChannelConnected(0);
    }

    /**
     * If basis info is missing, no slider listeners are attached at all.
     */
    private void setBarListener() {
        Baby2BasisInfoBean baby2BasisInfo = BabyPro2Application.getBasisInfo();
        if (baby2BasisInfo == null) {
            return;
        }

        // Captured once as the revert values; later merges of basis info do not change these
        // finals.
        final String LUMI = baby2BasisInfo.getLUMI();
        final String CONT = baby2BasisInfo.getCONT();
        final String SATU = baby2BasisInfo.getSATU();

        seekBarLuminance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Offline, the bar snaps back to the captured value and luminanceValue keeps its
                // last online value.
                if (!NetworkUtils.isConnected()) {
                    seekBarLuminance.setValue(TextUtils.isEmpty(LUMI) ? 0 : Integer.parseInt(LUMI));
                    return;
                }
                // fromUser is not checked, so programmatic progress changes also update the label
                // and luminanceValue.
                luminanceText.setText(String.valueOf(progress));
                luminanceValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.no_net));
                    return;
                }
                if (checkDeviceState()) {
                    // Slider commands read "UISPC,<index>,<value>"; luminance is index 0, so
                    // releasing at 57 sends "UISPC,0,57".
                    sendCommand("UISPC," + 0 + "," + luminanceValue);
                    // Marks luminance as sent, so message 98 puts luminanceValue back on the bar.
                    luminanceState = "open";
                } else {
                    seekBarLuminance.setValue(TextUtils.isEmpty(LUMI) ? 0 : Integer.parseInt(LUMI));
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
                }
            }
        });
        // Same flow as luminance, with contrast as index 1 and CONT as the revert value.
        seekBarContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!NetworkUtils.isConnected()) {
                    seekBarContrast.setValue(TextUtils.isEmpty(CONT) ? 0 : Integer.parseInt(CONT));
                    return;
                }
                contrastText.setText(String.valueOf(progress));
                contrastValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.no_net));
                    return;
                }
                if (checkDeviceState()) {
                    sendCommand("UISPC," + 1 + "," + contrastValue);
                    contrastState = "open";
                } else {
                    seekBarContrast.setValue(TextUtils.isEmpty(CONT) ? 0 : Integer.parseInt(CONT));
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
                }
            }
        });
        // Same flow as luminance, with saturation as index 2 and SATU as the revert value.
        seekBarSaturation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!NetworkUtils.isConnected()) {
                    seekBarSaturation.setValue(TextUtils.isEmpty(SATU) ? 0 : Integer.parseInt(SATU));
                    return;
                }
                saturationText.setText(String.valueOf(progress));
                saturationValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.no_net));
                    return;
                }
                if (checkDeviceState()) {
                    sendCommand("UISPC," + 2 + "," + saturationValue);
                    saturationState = "open";
                } else {
                    seekBarSaturation.setValue(TextUtils.isEmpty(SATU) ? 0 : Integer.parseInt(SATU));
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each branch first reverts the toggle when offline, then sends and records the state if
        // the device is online, else resets all four switches from basis info and shows a toast.
        int id = buttonView.getId();
        if (id == R.id.switch_button_vertical_flip) {
            if (!NetworkUtils.isConnected()) {
                verticalFlipSwitch.setChecked(!isChecked);
                return;
            }
            if (checkDeviceState()) {
                if (isChecked) {
                    // Vertical flip is UISPC index 4 with 1 for on and 0 for off; horizontal flip
                    // below uses index 3.
                    sendCommand("UISPC," + 4 + "," + 1);
                    verticalFlipState = "open";
                } else {
                    sendCommand("UISPC," + 4 + "," + 0);
                    verticalFlipState = "close";
                }
            } else {
                initSwitchState();
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_button_horizontal_flip) {
            if (!NetworkUtils.isConnected()) {
                horizontalFlipSwitch.setChecked(!isChecked);
                return;
            }
            if (checkDeviceState()) {
                if (isChecked) {
                    sendCommand("UISPC," + 3 + "," + 1);
                    horizontalFlipState = "open";
                } else {
                    sendCommand("UISPC," + 3 + "," + 0);
                    horizontalFlipState = "close";
                }
            } else {
                initSwitchState();
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_button_forced_color) {
            if (!NetworkUtils.isConnected()) {
                forcedColorSwitch.setChecked(!isChecked);
                return;
            }
            if (checkDeviceState()) {
                if (isChecked) {
                    // Inverted like initSwitchState: checked sends 0 and unchecked sends 1.
                    sendCommand("FORCE_RGB," + 0);
                    forcedColorState = "open";
                } else {
                    sendCommand("FORCE_RGB," + 1);
                    forcedColorState = "close";
                }
            } else {
                initSwitchState();
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.switch_button_watermark) {
            if (!NetworkUtils.isConnected()) {
                watermarkSwitch.setChecked(!isChecked);
                return;
            }
            if (checkDeviceState()) {
                if (isChecked) {
                    // Also inverted: checked sends DISABLE_LOGO_DISP,0, unchecked sends 1,
                    // consistent with LOGO of "1" showing the switch on.
                    sendCommand("DISABLE_LOGO_DISP," + 0);
                    watermarkState = "open";
                } else {
                    sendCommand("DISABLE_LOGO_DISP," + 1);
                    watermarkState = "close";
                }
            } else {
                initSwitchState();
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.device_not_online_tips));
            }
        }
    }

    /**
     * A null session drops the command silently; otherwise the text is encrypted per camera IP and
     * sent on channel 0 as IO control type 800, which needs camera set by initData.
     */
    private void sendCommand(String cmdContent) {
        if (session != null) {
            String encstr = EncryptUtils.INSTANCE.encryptIfEnabled(cmdContent, camera.getIpAddress(), true);
            session.sendIOCtrlToChannel(0, 800, encstr.getBytes());
        }
    }

    /**
     * Runs on the main looper: 99 means fresh basis info was merged, 98 means a session status
     * other than 4, and 8 is a loading tick. Returning true means the Handler does nothing more
     * with the message.
     */
    private final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Baby2BasisInfoBean info = BabyPro2Application.getBasisInfo();
            if (msg.what == 99) {
                hideLoading();
                // Missing basis info falls back to "0", moving the bars to zero; an empty field
                // leaves that bar as it is.
                String contrast = info == null ? "0" : info.getCONT();
                String luminance = info == null ? "0" : info.getLUMI();
                String saturation = info == null ? "0" : info.getSATU();

                if (!TextUtils.isEmpty(contrast)) {
                    seekBarContrast.setValue(Integer.parseInt(contrast));
                    contrastText.setText(contrast);
                }
                if (!TextUtils.isEmpty(luminance)) {
                    seekBarLuminance.setValue(Integer.parseInt(luminance));
                    luminanceText.setText(luminance);
                }
                if (!TextUtils.isEmpty(saturation)) {
                    seekBarSaturation.setValue(Integer.parseInt(saturation));
                    saturationText.setText(saturation);
                }
                // Switches are set from the last sent states, not from the reply's fields.
                refreshSwitches();
            } else if (msg.what == 98) {
                // The session dropped: roll the switches back to their state before the last change
                if ("open".equals(horizontalFlipState)) {
                    horizontalFlipSwitch.setChecked(false);
                } else if ("close".equals(horizontalFlipState)) {
                    horizontalFlipSwitch.setChecked(true);
                }
                if ("open".equals(verticalFlipState)) {
                    verticalFlipSwitch.setChecked(false);
                } else if ("close".equals(verticalFlipState)) {
                    verticalFlipSwitch.setChecked(true);
                }
                if ("open".equals(forcedColorState)) {
                    forcedColorSwitch.setChecked(false);
                } else if ("close".equals(forcedColorState)) {
                    forcedColorSwitch.setChecked(true);
                }
                // Unlike the other switches, the watermark is reset from the LOGO field, with
                // missing info counting as off.
                watermarkSwitch.setChecked("1".equals(info != null ? info.getLOGO() : "0"));

                // Sliders are set to the last value sent, not the captured revert value.
                if ("open".equals(luminanceState)) {
                    seekBarLuminance.setValue(luminanceValue);
                }
                if ("open".equals(contrastState)) {
                    seekBarContrast.setValue(contrastValue);
                }
                if ("open".equals(saturationState)) {
                    seekBarSaturation.setValue(saturationValue);
                }
            } else if (msg.what == 8) {
                // One step per 40 ms tick; after 25 ticks the view shows 25, and from 100 on the
                // view is left at 99.
                progress += 1;
                if (progress < 100) {
                    loadingView.setProgressNum(progress);
                }

            }
            return true;
        }
    };

    /**
     * A null state leaves that switch as it is; a real change here reaches onCheckedChanged, which
     * can send the command again.
     */
    private void refreshSwitches() {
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
     * Must stay declared after handlerCallback: field initializers run in order, so moving it
     * above would pass a null callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);


    /**
     * Updates no views itself and only posts to handler, keeping widget updates on the main
     * thread.
     */
    private final CameraDataCallback sessionListener = new CameraDataCallback() {

        @Override
        public void receiveIOCtrlData(StreamClient session, int type, int result, byte[] data) {
            // Decodes the reply as UTF-8, trims it and strips U+FFFD, which invalid byte sequences
            // decode to; type and result are ignored, and text that is not JSON is dropped.
            String params = new String(data, StandardCharsets.UTF_8).trim().replace("\uFFFD", "");
            if (JsonUtil.isJsonString(params)) {
                Baby2BasisInfoBean basisInfo = new Gson().fromJson(params, Baby2BasisInfoBean.class);
                // Merges into the shared info so that handler and later screens read the updated
                // fields.
                BabyPro2Application.mergeBasisInfo(basisInfo);
                handler.sendEmptyMessage(99);
            }
        }

        @Override
        public void receiveSessionInfo(StreamClient session, int resultCode) {
            // Any resultCode except 4 triggers the rollback in message 98.
            if (4 != resultCode) {
                handler.sendEmptyMessage(98);
            }
        }
    };

    /**
     * Opens this screen with no extras; all its data comes from the application's shared state.
     */
    public static void start3(Context context) {
        ActivityNavigator.startActivity(context, BabyPro2DeviceSetPictureActivity.class, null);
    }
}
