package app.monitor;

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
import androidx.constraintlayout.widget.ConstraintLayout;

import c.b_2;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.babypro.R;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.util.AspectRatioUtils;
import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.util.TaskExecutor;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ResourceUtils;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.decoding.VideoMonitorDrag;
import com.bridarex.device.widget.MusicPlayerViewOld;

import d.d_2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.ThreadMode;
import app.reminder.EnabledFlag;
import app.reminder.ReadyFlag;

import app.dialog.DeviceController;
import app.dialog.NoticeDialog;
import app.dialog.FenceDialogFragment;

import ya.CloudHelper;

import tc.CameraCommands;

public class ObveRaFragment extends BaseDialogFragment implements View.OnClickListener, NoticeDialog.ControlListener, CloudHelper.PlaybackPresenterListener, FenceDialogFragment.OnFenceActionListener, DeviceController.DeviceListener, MyCamera.FrameListener {
    public b_2<Intent> activityLauncher;
    public View rootView;
    public Activity hostActivity;
    public ImageView ivMenuSettings, speakButton, snapshotButton, recordButton, soundButton, fullScreenButton2, ivRecord, pictureButton;
    public TextView liveTopText, liveBottomText;
    public ButtonM btnCancel;
    public RelativeLayout playerContainer;
    public VideoMonitorDrag videoView;
    public String[] scaleOptions;
    public String deviceKey2 = "";
    public String deviceKey, cryDetectSense, cont, Uid, statusText;
    public MyCamera mCamera;
    public Timer timer;
    public boolean autoPlayOnResume, connected;
    public CloudHelper cloudHelper;
    public TaskExecutor executor;
    public TimerTask timeTask;
    public TimerTask connectTask;
    public ConstraintLayout topLayout;
    public ConstraintLayout bottomLayout2;
    public boolean autoPlay = true, isNightMode, isPlaying, isConnecting, actionsEnabled = true;
    public String strFirmwareVersion;
    public String szHostAddress = "";
    public ImageView coverImage;
    public MusicPlayerViewOld musicPlayer;
    public AnimationDrawable animationDrawable;
    public ImageView ivFullscreen;
    public boolean isSpeaking, isRecordingVideo, isAudioKeepOn, blDisconnectedByHand = true, blResume = true, blCanPlayerSound = true;
    public boolean isAudioOn, backgrounded, skipInitialRefresh;
    public final List<String> pictureList = Collections.synchronizedList(new ArrayList<String>());
    public int sound_permission, baby_sound_permission;
    public final Handler handler;

    @Override
    @SuppressLint("InflateParams")
    public View getContentView() {
        if (!vi.c_2.c().j(this)) {
            vi.c_2.c().q(this);
        }
        this.hostActivity = L();
        // Without overlay permission a launcher is prepared for the request. The float-window
        // receiver is registered here only when permission is already granted.
        if (!Settings.canDrawOverlays(this.hostActivity)) {
            this.activityLauncher = Y1(new d_2(), this::onOverlayPermissionResult);
        } else {
            registerFloatWindowReceiver();
        }
        executor = new TaskExecutor(2, 3, 10 * 1000);
        // The layout is inflated once and reused, so later calls bind views on the same tree.
        if (null == rootView) {
            rootView = LayoutInflater.from(activity).inflate(R.layout.babypro_fragment_device_unfullscreen, null);
        }
        scaleOptions = new String[]{q0().getString(R.string.baby_fullscreen_scale), "16:9"};
        bindViews();
        findFullscreenViews();
        bottomLayout2 = rootView.findViewById(R.id.autoReload);
        bottomLayout2.setOnClickListener(view -> ObveRaFragment.onReloadClicked(view));
        deviceKey2 = SpUtils.getString(activity, "USERUID");
        deviceKey = SpUtils.getString(activity, "PHONE");
        startProgressTimer();
        AspectRatioUtils.setAspectHeight(activity, topLayout);
        AspectRatioUtils.setAspectHeight(activity, ivMenuSettings);
        setCardEnabled(true);
        initButtons();
        // When set, the first connection refresh is left to a later call.
        if (!skipInitialRefresh) {
            refreshConnection(autoPlayOnResume);
        }
        bindViewListeners();
        applySoundToPhone(false);
        initListeners();
        cloudHelper = new CloudHelper(activity);
        cloudHelper.setListener(this);
        refreshWifiStatus();

        initVideoCallbacks();
        return rootView;
    }

    /**
     * 显示wifi强度
     *
     */
    public final void updateWifiIcon() {
        if (!TextUtils.isEmpty(mCamera.getHardwareVersion())) {
            // Thresholds on the hardware version: below 30 shows state01, 30 to 70 shows state02,
            // 71 and up shows state03. For example "45" gives state02. A non-numeric version
            // throws NumberFormatException, and an empty one changes nothing.
            if (Integer.parseInt(mCamera.getHardwareVersion()) < 30) {
                liveBottomText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state01));
                liveTopText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state01));
            } else if (Integer.parseInt(mCamera.getHardwareVersion()) > 29 && Integer.parseInt(mCamera.getHardwareVersion()) < 71) {
                liveBottomText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state02));
                liveTopText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state02));
            } else {
                liveBottomText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state03));
                liveTopText.setBackground(ResourceUtils.getDrawable(R.drawable.ic_wifi_state03));
            }
        }
    }

    public interface ResultCallback {
        void onResult(boolean result);
    }

    /**
     * 等待主机地址就绪，最多20秒
     */
    public final void waitForResult(final ObveRaFragment.ResultCallback callback, long startTime) {
        // Polls with no sleep between checks. It stops only when blDisconnectedByHand turns false
        // or more than 20 s have passed since startTime. On timeout the result is true only if the
        // address arrived on that final check.
        while (blDisconnectedByHand && null != callback) {
            if (!TextUtils.isEmpty(szHostAddress)) {
                callback.onResult(true);
            } else if (System.currentTimeMillis() - startTime > 20 * 1000) {
                callback.onResult(!TextUtils.isEmpty(szHostAddress));
                break;
            }
        }
    }

    @vi.l_2(threadMode = ThreadMode.MAIN)
    public void setEncodeH265MessageEvent(ReadyFlag mE) {
        if (mE.isReady()) {
            // Suspends only a live session on channel 0 with actions enabled and autoPlay off. The
            // video listener is unregistered before the view detaches and the camera is released,
            // and the "suspend" command is sent last.
            if (null != mCamera && mCamera.TK_isSessionConnected() && mCamera.TK_isChannelConnected(0) && actionsEnabled && autoPlay != true) {
                startProgressTimer();
                //注销视频监听
                mCamera.TK_unregisterVideoDataListeners(mCamera.videoDataListener);
                videoView.TK_deattachCamera();
                releaseCamera();
                CameraCommands.send(mCamera, "suspend");
            }
        }
    }

    @vi.l_2(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveVideo(EnabledFlag isMessageEvent) {
        if (isMessageEvent.isEnabled()) {
            connected = true;
            hideControls(false, false);
            recordButton.setClickable(true);
            snapshotButton.setClickable(true);
            speakButton.setClickable(true);
            ivFullscreen.setClickable(true);
            soundButton.setClickable(true);
            fullScreenButton2.setClickable(true);
        } else {
            connected = false;
        }
    }

    @Override
    public void t1() {
        super.t1();
        if (null != mCamera) {
            if (autoPlay) {
                //关闭声音播放
                mCamera.TK_stopSoundToPhone(0);
            }
            if (null != videoView && actionsEnabled && !blCanPlayerSound) {
                // b is true only when both permissions are non-zero, so the flag passed on is
                // false exactly when both are set.
                boolean b = sound_permission != 0 && baby_sound_permission != 0;
                mCamera.TK_startSoundToPhone(0, !b);
            }
            if (isPlaying) {
                isPlaying = false;
                refreshConnection(autoPlayOnResume);
            }
        }
        if (!J0()) {
            connectCamera();
            startProgressTimer();
            videoView.setVisibility(View.VISIBLE);
        }
        backgrounded = false;
        isConnecting = false;
        isAudioKeepOn = false;
        applySoundToPhone(blCanPlayerSound);
        applySpeakerState(isSpeaking);
        checkCameraState();
        sendCommand("CHECK_ONLINE");
        // checkOnline runs 1.5 s after CHECK_ONLINE is sent, on the looper of the thread running
        // t1().
        new android.os.Handler().postDelayed(this::checkOnline, 1500);

        if (isNightMode) {
            isNightMode = false;
            if (!actionsEnabled) {
                blResume = false;
                checkWatchTime();
                startProgressTimer();
                videoView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void w1() {
        pictureList.clear();
        if (isRecordingVideo) {
            flushPictureFrames();
        }
        if (null != mCamera && actionsEnabled) {
            // If audio is on and the screen is neither backgrounded nor in night mode, playback is
            // left running. Otherwise actions are disabled and sound is stopped. The device is
            // suspended unless isAudioKeepOn is set.
            if (isAudioOn && !this.backgrounded && !isNightMode) {
            }else{
                actionsEnabled = false;
                mCamera.TK_stopSoundToPhone(0);
                if (!isAudioKeepOn)
                {
                    CameraCommands.send(mCamera, "suspend");
                }

                mCamera.TK_unregisterVideoDataListeners(mCamera.videoDataListener);
                LogUtils2.debugTagged("isMonitorPlaying", "suspend");
                // Talk-back is stopped on both the speaker state and the device so that the flag
                // and the player match.
                if (isSpeaking) {
                    applySpeakerState(false);
                    mCamera.TK_stopSoundToDevice(0);
                    isSpeaking = false;
                    musicPlayer.setVoicePlaying(false);
                }
                pictureButton.setEnabled(false);
                ivRecord.setEnabled(false);
            }

        }
        hideControls(false, false);
        releaseCamera();
        super.w1();
    }

    @Override
    public void onDialogAction(androidx.fragment.app.c_2 dialogFragment, int action) {
        dialogFragment.w2();
        if (action == 0 && !TextUtils.isEmpty(strFirmwareVersion) && strFirmwareVersion.contains("/")) {
            // Keeps only the text after the first "/". For example "1.2/3.4" saves "3.4". Values
            // without "/" are not saved.
            saveFirmwareVersion(strFirmwareVersion.substring(strFirmwareVersion.indexOf("/") + 1));
        }
    }

    @Override
    public void u2() {
        super.u2();

        if (null != mCamera && null != mCamera.getDeviceNickname()) {
            initCameraSettings();
            String today = SpUtils.getString(activity, mCamera.getDeviceNickname());
            // A date stored under the device nickname is cleared once it is no longer today's
            // date. An empty value is left as is.
            if (!TextUtils.isEmpty(today) && !TextUtils.equals(today, DateTimeHelper.getTodayDate())) {
                SpUtils.putString(activity, mCamera.getDeviceNickname(), "");
            }
        }
    }


    public final void notifyConnectTimeout(boolean result) {
        if (!result) {
            Message msg = new Message();
            // Posts message 9 only on failure, so a successful wait sends nothing.
            msg.what = 9;
            Bundle bundle = new Bundle();
            bundle.putString("message", "连接超时，正在尝试重连");
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onSoundRequested() {
        setSoundState(true);
    }

    public final void setTextViewWidth(TextView bodyView, int resId) {
        if (null != bodyView) {
            // The view's parent must be a ConstraintLayout or the cast throws.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) bodyView.getLayoutParams();
            params.width = q0().getDimensionPixelSize(resId);
            bodyView.setLayoutParams(params);
        }
    }

    /**
     * 添加帧
     */
    public final void addPictureFrame(String imgFilePath, boolean b) {
        // Every path is kept. When b is false the animation is not rebuilt.
        pictureList.add(imgFilePath);
        if (!b) {
            return;
        }
        // Each frame stays 8000 ms with 1500 ms fades in and out. The animation is rebuilt from
        // the whole list each time.
        int ANIMATION_INTERVAL = 8000;
        try {
            setPreviewMode(false);
            animationDrawable = new AnimationDrawable();
            for (String s : pictureList) {
                // decodeFile returns null for a file it cannot decode, and that frame is then
                // added without a bitmap.
                Bitmap bitmap = BitmapFactory.decodeFile(s);
                BitmapDrawable drawable = new BitmapDrawable(null, bitmap);
                animationDrawable.addFrame(drawable, ANIMATION_INTERVAL);
                //循环
                animationDrawable.setOneShot(false);
                animationDrawable.setEnterFadeDuration(1500);
                animationDrawable.setExitFadeDuration(1500);
                coverImage.setImageDrawable(animationDrawable);
                animationDrawable.start();
            }
        } catch (Exception e) {
            new StringBuilder().append("精彩时刻图片轮询出现异常[").append(e.getMessage()).append("]");
        }
    }

    @Override
    public boolean needRegisterEvents() {
        return true;
    }

    public final void refreshWifiStatus() {
        // updateWifiIcon does not null-check the camera or the text views, so this guard must come
        // first.
        if (null != mCamera && !TextUtils.isEmpty(mCamera.getHardwareVersion()) && null != liveTopText && null != liveBottomText) {
            showWifiWarning();
            updateWifiIcon();
        }
    }

    public interface ProgressListener {
        void onResolutionSelected(int p0);
    }
}
