package app.obvera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseFragment2;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ColorUtils;
import com.bridarex.baselib.util.ImageUtil;
import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.util.MonitorListener;
import com.bridarex.baselib.util.TimeUtil;
import com.bridarex.decoding.VideoMonitorDrag;
import com.bridarex.device.widget.MusicPlayerViewOld;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.dialog2.AppUpdateDialog;
import app.dialog2.FenceSettingDialogFragment;
import app.dialog2.FirmwareUpdateDialog;

import event.EncodeChangedEvent;
import event.ReceiveVideoEvent;

import popup.ConfirmDialog;

import stats.CameraStatsUtils;

public class ObveRaFragment extends BaseFragment2 implements View.OnClickListener, MyCamera.e_2, AppUpdateDialog.UpdateListener, ConfirmDialog.ScreenStateListener, FenceSettingDialogFragment.FenceDialogListener, FirmwareUpdateDialog.UpdateResultCallback {
    public String userUid = "";
    public MyCamera camera;
    public boolean cameraBound;
    public String cameraName;
    public String deviceIdForLog;
    public String deviceNickname;
    public ConfirmDialog connectionWatcher;
    public boolean connected = true;
    public boolean connectedOnce;
    public AnimationDrawable frameAnimation;
    public boolean isCameraBound;
    public boolean isCameraReady = true;
    public boolean isFirstLoad = true;
    public boolean isExiting;
    public boolean isMuted = true;
    public boolean autoPlay = true;
    public String musicAppeasing;
    public String cryDetectSense;
    public String babyVersion;
    public String phone;
    public boolean alarmOn;
    public boolean dragged;
    public boolean isFmPlaying;
    public boolean isStopped;
    public boolean isVideoPending;
    public boolean isSoundToDevice;
    public boolean isRecording;
    public int audioSampleRate;
    public int audioChannels;
    public String[] scaleOptions;
    public ActivityResultLauncher<Intent> intentLauncher;
    public MusicPlayerViewOld musicPlayer;
    public MonitorListener cameraListener;
    public Activity activity;
    public RelativeLayout controlsLayout;
    public ConstraintLayout clLoading, liveLayout;
    public ImageView recordButton, captureButton, ivSpeak, captureButton2, ivQuality, audioButton, fullSpeakButton, ivVideoRecord, bottomLayout2, coverImageView;
    public TextView bottomBar, temperatureText;
    public View rootView;
    public BabyTutkInfoBean tutkInfo;
    public String bindingCode = "";
    public final Handler uiHandler;
    public final List<String> snapshotPaths = Collections.synchronizedList(new ArrayList<>());

    public VideoMonitorDrag videoMonitor;


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setEncodeH265MessageEvent(EncodeChangedEvent encodeChangedEvent) {
        if (encodeChangedEvent.isChanged()) {
            // Teardown runs only while the session and channel 0 are both connected, playback is
            // ready and this is not the first load.
            if (this.camera != null && this.camera.TK_isSessionConnected() && this.camera.TK_isChannelConnected(0) && isCameraReady && !this.isFirstLoad) {
                scheduleOnlineCheck();
                // Video listeners are unregistered before the monitor is detached and resources
                // are released, so frame delivery stops first.
                this.camera.TK_unregisterVideoDataListeners(this.camera.j1);
                videoMonitor.TK_deattachCamera();
                releaseResources();
                CameraStatsUtils.report(this.camera, "suspend");
            }
        }
    }

    @Override
    public void t1() {
        super.t1();
        if (this.camera != null) {
            if (this.isFirstLoad) {
                this.camera.TK_stopSoundToPhone(0);
            }
            if (videoMonitor != null && isCameraReady && !isMuted) {
                // The second argument is true while either audioSampleRate or audioChannels is
                // still 0.
                this.camera.TK_startSoundToPhone(0, !(this.audioSampleRate != 0 && this.audioChannels != 0));
            }
            if (isExiting) {
                isExiting = false;
                refreshDeviceStatus(cameraBound);
            }
        }
        if (!J0()) {
            restoreVideoView();
            scheduleOnlineCheck();
            videoMonitor.setVisibility(View.VISIBLE);
        }
        isStopped = false;
        isFmPlaying = false;
        dragged = false;
        updateVoiceIcon(isMuted);
        setSpeakingToDevice(isSoundToDevice);
        loadThumbnail();
        sendCommand("CHECK_ONLINE");

        // clearBabySleepingFlag runs 1.5 s later on the looper of the thread calling t1.
        new Handler().postDelayed(() -> clearBabySleepingFlag(), 1500L);
        // alarmOn is consumed here, so this branch runs at most once per alarm.
        if (alarmOn) {
            alarmOn = false;
            if (!isCameraReady) {
                autoPlay = false;
                checkOnline();
                scheduleOnlineCheck();
                videoMonitor.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onNegative(DialogFragment dialogFragment, int i) {
        dialogFragment.w2();
        // Only button 0 saves, and only when babyVersion has a slash; the text after the first
        // slash is kept, so "1.0/2.3" saves "2.3" and "a/b/c" saves "b/c".
        if (i == 0 && !TextUtils.isEmpty(this.babyVersion) && this.babyVersion.contains("/")) {
            String babyVersion2 = this.babyVersion;
            saveBabyVersion(babyVersion2.substring(babyVersion2.indexOf("/") + 1));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!(this.camera == null || this.camera.z0() == null)) {
            loadMarvellous();
            String savedDate = SpUtils.getString(hostContext, this.camera.z0());
            // The stored date is cleared only when it belongs to a day other than today; an empty
            // value is left as is.
            if (!TextUtils.isEmpty(savedDate) && !TextUtils.equals(savedDate, TimeUtil.getToday())) {
                SpUtils.putString(hostContext, this.camera.z0(), "");
            }
        }

    }

    /**
     * width is a dimension resource id, and the cast requires the view to sit inside a
     * ConstraintLayout.
     */
    public final void setViewWidth(TextView textView, int width) {
        if (textView != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
            params.width = q0().getDimensionPixelSize(width);
            textView.setLayoutParams(params);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView() {
        // EventBus rejects registering the same subscriber twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        this.activity = K();
        // intentLauncher is only set when overlay permission is missing; otherwise it stays null.
        if (!Settings.canDrawOverlays(this.activity)) {
            this.intentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), ObveRaFragment.this::onSettingsResult);
        } else {
            registerFloatWindowReceiver();
        }


        this.cameraListener = new MonitorListener(2, 3, 10000L);

        // rootView is inflated once and reused when the view is created again.
        if (null == rootView) {
            rootView = LayoutInflater.from(hostContext).inflate(R.layout.babypro_fragment_device_unfullscreen, null);
        }

        scaleOptions = new String[]{q0().getString(R.string.baby_fullscreen_scale), "16:9"};
        bindViews2();
        bindViews();

        clLoading = rootView.findViewById(R.id.autoReload);
        // Setting a listener makes the loading overlay clickable, so taps on it do not reach the
        // views beneath.
        clLoading.setOnClickListener(ObveRaFragment::ignoreClick);
        userUid = SpUtils.getString(hostContext, "USERUID");
        phone = SpUtils.getString(hostContext, "PHONE");
        scheduleOnlineCheck();
        ImageUtil.apply(hostContext, liveLayout);
        ImageUtil.apply(hostContext, bottomLayout2);
        setCardEnabled(true);
        loadArguments();
        if (!connectedOnce) {
            refreshDeviceStatus(cameraBound);
        }
        bindListeners();
        updateVoiceIcon(false);
        showGuide();
        connectionWatcher = new ConfirmDialog(hostContext);
        connectionWatcher.setScreenStateListener(this);
        refreshSignalView();
        applyLandscapeLayout();

        return rootView;
    }

    // Busy-waits until a binding code arrives or 20 seconds have passed since the given start time.
    public final void waitForResult(BooleanCallback booleanCallback, long j) {
        // This loop blocks the calling thread. It returns without calling back if connected is
        // false or the callback is null; otherwise the callback gets true once bindingCode is
        // non-empty, or false after 20000 ms without one.
        boolean z = true;
        while (true) {
            if (connected && booleanCallback != null) {
                if (!TextUtils.isEmpty(bindingCode)) {
                    booleanCallback.onResult(true);
                    break;
                } else if (System.currentTimeMillis() - j > 20000) {
                    if (TextUtils.isEmpty(bindingCode)) {
                        z = false;
                    }
                    booleanCallback.onResult(z);
                    return;
                }
            } else {
                return;
            }
        }
    }

    @Override
    public void w1() {
        snapshotPaths.clear();
        if (isRecording) {
            stopRecording2();
        }
        if (this.camera != null) {
            // Playback is suspended only when it is ready and the camera is unbound, stopped or
            // alarmed; isCameraReady is cleared first so this runs once.
            if (isCameraReady && (!isCameraBound || isStopped || alarmOn)) {
                isCameraReady = false;
                this.camera.TK_stopSoundToPhone(0);
                // The "suspend" stat is not reported while dragged is set.
                if (!dragged) {
                    CameraStatsUtils.report(this.camera, "suspend");
                }
                this.camera.TK_unregisterVideoDataListeners(this.camera.j1);
                LogUtils2.d("isMonitorPlaying", "suspend");
                if (isSoundToDevice) {
                    setSpeakingToDevice(false);
                    this.camera.TK_stopSoundToDevice(0);
                    isSoundToDevice = false;
                    musicPlayer.setTalking(false);
                }
                ivVideoRecord.setEnabled(false);
                audioButton.setEnabled(false);
            }

        }
        setControlsState(false, false);
        releaseResources();
        super.w1();
    }

    @Override
    public boolean onBackPressed() {
        // The back press is always consumed here.
        return true;
    }

    // Picks the Wi-Fi strength icon from the camera's signal value.
    public final void showWifiState() {
        // Q0 must hold a decimal integer, since a non-numeric value makes parseInt throw. Below 30
        // shows state01, 30 to 70 shows state02, and 71 or more shows state03.
        if (!TextUtils.isEmpty(camera.Q0())) {
            if (Integer.parseInt(camera.Q0()) < 30) {
                bottomBar.setBackground(ColorUtils.getDrawable(R.drawable.ic_wifi_state01));
                temperatureText.setBackground(ColorUtils.getDrawable(R.drawable.ic_wifi_state01));
            } else if (Integer.parseInt(camera.Q0()) <= 29 || Integer.parseInt(camera.Q0()) >= 71) {
                bottomBar.setBackground(ColorUtils.getDrawable(R.drawable.ic_wifi_state03));
                temperatureText.setBackground(ColorUtils.getDrawable(R.drawable.ic_wifi_state03));
            } else {
                bottomBar.setBackground(ColorUtils.getDrawable(R.drawable.ic_wifi_state02));
                temperatureText.setBackground(ColorUtils.getDrawable(R.drawable.ic_wifi_state02));
            }
        }

    }

    public TimerTask heartbeatTask;
    public TimerTask refreshTimerTask;


    public final void refreshSignalView() {
        if (camera != null && !TextUtils.isEmpty(camera.Q0()) && this.temperatureText != null && this.bottomBar != null) {
            startLowSignalCountdown();
            showWifiState();
        }
    }


    public final void showReconnectMessage(boolean z) {
        // The message is only posted when z is false, as what 9 with its text under the "message"
        // key.
        if (!z) {
            Message message = new Message();
            message.what = 9;
            Bundle bundle = new Bundle();
            bundle.putString("message", "连接超时，正在尝试重连");
            message.setData(bundle);
            uiHandler.sendMessage(message);
        }
    }

    public interface ConnectStatusListener {
        void onStatusChanged(int state);
    }

    public interface BooleanCallback {
        void onResult(boolean result);
    }

    /**
     * Returning Unit.INSTANCE lets this be passed where a Kotlin function returning Unit is
     * expected.
     */
    public final Unit notifyCommand(String command, String productId, Integer state, String time) {
        showFirmwareDialog(command, productId, state, time);
        return Unit.INSTANCE;
    }

    public final void addSnapshotFrame(String path, boolean playMarvellous) {
        // The path is kept even when nothing plays, and the list grows until w1 clears it.
        snapshotPaths.add(path);
        if (!playMarvellous) {
            return;
        }
        try {
            refreshMarvellous(false);
            frameAnimation = new AnimationDrawable();
            // Each snapshot becomes an 8 s frame with 1.5 s fades, looping; three snapshots give a
            // 24 s cycle.
            for (String framePath : snapshotPaths) {
                Bitmap decodeFile = BitmapFactory.decodeFile(framePath);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(null, decodeFile);
                frameAnimation.addFrame(bitmapDrawable, 8000);
                frameAnimation.setOneShot(false);
                frameAnimation.setEnterFadeDuration(1500);
                frameAnimation.setExitFadeDuration(1500);
                coverImageView.setImageDrawable(frameAnimation);
                frameAnimation.start();
            }
        } catch (Exception e) {
            new StringBuilder().append("精彩时刻图片轮询出现异常[").append(e.getMessage()).append("]");
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveVideo(ReceiveVideoEvent event) {
        // The event is sticky, so the last one posted is delivered as soon as this fragment
        // registers.
        if (event.isReceived()) {
            isVideoPending = true;
            setControlsState(false, false);
            // These run after setControlsState(false, false), so their clickability is applied
            // last.
            captureButton.setClickable(true);
            recordButton.setClickable(true);
            ivSpeak.setClickable(true);
            fullSpeakButton.setClickable(true);
            captureButton2.setClickable(true);
            ivQuality.setClickable(true);
            return;
        }
        isVideoPending = false;
    }
}
