/*
 * Runs the full-screen live view of one baby camera. The camera arrives as a sticky EventBus event
 * during registration in onCreate, so readIntentExtras and setupListeners can attach it to the
 * VideoMonitor and send commands to it. Device commands are built as text, passed through
 * EncryptUtils with the camera's IP address and sent as ioctl 800 on cameraChannel. A main-thread
 * Handler joins the worker and timer threads with the UI: it counts connection retries, ticks the
 * recording clock and plays the snapshot animation. Touches on the monitor pan, pinch-zoom or send
 * up/down swipe commands. In "fence" and "dangerous" modes the screen draws areas, and the results
 * go back to the caller through the result Intent and sticky events.
 */
package com.landador.obvera.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.DalleNex.IOTC.MyCamera;
import com.google.gson.Gson;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.database.MediaFileDBUtils;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.FrameAnimLoader;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.util.MediaFileNameHelper;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.TaskExecutor;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.TrafficSpeedMonitor;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.device.dialog.ResolutionDialog;
import com.landador.obvera.R;
import com.landador.obvera.bean.BabyTutkInfoBean;
import com.landador.obvera.view.DrawView;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.IRegisterFrameInfoListener;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.ThreadMode;

import com.bridarex.baselib.util.ViewAnimUtils;

import app.reminder.ActiveFlag;
import app.reminder.SwitchClarityEvent;
import app.reminder.LabelHolder;
import app.reminder.KeyValueIndexed;
import app.reminder.KeyValueRecord;
import app.reminder.AdjustDisplayLayoutEvent;
import app.reminder.SilentFlag;
import app.reminder.StreamTypeEvent;
import app.reminder.VisibleFlag;

import app.config.AppConstants;

import command.CameraCommands;
import audio.VoiceState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import audio.VolumeObserver;

import androidx.core.content.ContextCompat;

import app.permission.PermissionHelper;

public class BabyLiveViewActivity extends BaseActivity implements
        ViewSwitcher.ViewFactory, View.OnTouchListener, View.OnClickListener, VolumeObserver.VolumeChangeListener {
    /**
     * Static handle to the running activity, set in onCreate; the snapshot animation callbacks and
     * the loadAnimation call use it as their Context.
     */
    @SuppressLint("StaticFieldLeak")
    private static BabyLiveViewActivity instance;
    // 画图模式
    public static boolean drawingMode;

    /**
     * When the boolean stored under this key is true, showInstructionPopup skips the drawing
     * instruction. startDrawMode passes this key for both fence and dangerous drawing, so one "no
     * longer remind" tick covers both.
     */
    private static final String DRAW_INSTRUCTION_NO_LONGER_REMIND_KEY = "live_view_draw_person_detecting_area_instruction";

    /**
     * Key for the gesture instruction shown by onLiveViewAdjustDisplayLayoutSize;
     * showInstructionPopup also adds side padding when it sees this key.
     */
    private static final String DRAW_GESTURE_INSTRUCTION = "live_view_draw_gesture_area_instruction";

    private ImageView voiceIv;
    /**
     * Raw strings from the intent or from device JSON; updateTemperature and updateHumidity show
     * only all-digit values and render anything else as "--".
     */
    private String temperature;
    private String temperatureUnit;
    private String humidity;

    private RelativeLayout liveViewLayout;
    private PopupWindow popup;
    private ImageView fenceIv;
    private ImageView chooseIv;

    private TextView nicknameText;
    private TextView temperatureText;
    private TextView humidityText;
    private TextView temperatureText01;
    private TextView humidityText01;
    private TextView recordTimeText;
    private RelativeLayout recordLayout;
    /**
     * Its label always comes from qualityButtonTitleIds, picked by setResolutionIndex or
     * onSwitchResolution.
     */
    private ButtonM qualityButton;
    private MyCamera camera = null;
    // 绘图视图
    private DrawView drawView;
    private ImageView snapshotImage;

    private VideoMonitor videoMonitor = null;
    private ImageView galleryIv;
    private ImageView snapshotButton;
    private ImageView fullBackVideoIv;
    private ImageView lightIv, musicIv;
    private ImageView fullBackIv;
    private ImageView resetIv;
    private ImageView submitIv;
    private ImageView cancelIv;
    private View spaceView;

    private LinearLayout loadingLayout;
    private ImageView loadingIv2;
    private TextView loadingTips;

    private RelativeLayout temperatureLayout;

    /**
     * Voice toggling and volume icon updates are allowed when this is 0; only when it is nonzero
     * is babyVoicePermission checked, with the same rule.
     */
    private int permissionStatus;
    private int babyVoicePermission;

    /**
     * Channel for every ioctl, recording, snapshot and attach in this class, except the
     * audio-format request in getCameraEvent, which always uses channel 0.
     */
    private int cameraChannel = 0;
    private String deviceResolution;
    /**
     * "0" keeps swipe directions as they are, and any other value swaps UP and DOWN in
     * sendSlideCommand; it is handed back to the caller in onBackPressed.
     */
    private String flipMode = "";
    private String fenceData;
    private String dangerousDisplay;
    private String fenceDisplay;
    /**
     * "1" makes the reset button visible in the matching entry mode (see onStart and
     * receiveIOCtrlMessage); both flags start from intent extras and are overwritten by device
     * JSON.
     */
    private String dangerousFlag = "";
    private String fenceFlag = "";
    /**
     * Set by takeSnapshot and read later by the scan callback and the animation in message 98, so
     * a second snapshot before the first finishes replaces the path both will use.
     */
    private String snapshotPath;
    private boolean isSpeaking;
    private boolean isListening;
    // 录像标志
    private boolean isRecording = false;

    // 录制时长，单位：秒
    private int recordElapsed;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the recording length limit passed to the camera.
     */
    private final long MAX_RECORDING_DURATION_MS = 24 * 60 * 60 * 1000L;
    private String recordFilePath;
    private Timer recordTimer;
    private TimerTask recordTask;
    /**
     * Connection-check timer; a cancelled java.util.Timer cannot be scheduled again, so
     * startRefreshTimer builds a new Timer and task each time.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;
    // 连接等待的秒数
    private int retryCount;
    // 是否在连接
    private boolean connecting;
    /**
     * Finger spread seen at the previous pinch move; each ACTION_MOVE adds its delta, so zoom
     * grows by increments and not from the gesture start.
     */
    private double pinchStartDistance;
    /**
     * Index 0 is the super-quality label and index 1 the standard one; recordResolutionIndex must
     * stay within 0..1.
     */
    private final int[] qualityButtonTitleIds = {R.string.live_view_stream_quality_super, R.string.live_view_stream_quality_standard};
    private int recordResolutionIndex = 0;
    /**
     * Number of fingers since the last ACTION_DOWN; it rises on ACTION_POINTER_DOWN and is never
     * lowered when a finger lifts.
     */
    private int touchPointers = 0;

    /**
     * "fence" or "dangerous" opens the screen straight into drawing that area: the toolbars are
     * hidden, taps on the video do not toggle them, and cancel may leave the screen. Any other
     * value gives the normal live view.
     */
    private String flagAround;
    private boolean controlsVisible = true;

    /**
     * Seconds already recorded, taken from the intent; when recording is restored, recordElapsed
     * starts from it.
     */
    private int recordTime;
    private TrafficSpeedMonitor mSpeedMonitor;

    // rl_shexiangji
    private RelativeLayout camera_layout;
    // rl_camera
    private LinearLayout cameraLayout;

    private TaskExecutor threadPool;
    private AudioManager audioManager;
    private VolumeObserver volumeController;
    /**
     * Last finger position used for panning; touchDownY keeps the ACTION_DOWN height so ACTION_UP
     * can measure the whole swipe.
     */
    private float touchStartX;
    private float touchStartY;
    private float touchDownY;
    private FrameAnimLoader playerLoading;
    private FrameAnimLoader.FrameAnimPlayer anim_loading;

    private boolean videoPlayFlag = false;
    /**
     * Makes sure receiveLiveVideo attaches the camera and hides the loader only once.
     */
    private boolean videoAttached = false;
    /**
     * Set after a new area or an area reset is sent; onBackPressed returns it to the caller as
     * "isNeedSnap".
     */
    private boolean isNeedSnap;

    /**
     * Either "picture" or "videoRecord", stored before the storage permission request and read by
     * performPendingAction once it is granted.
     */
    private String pendingAction;

    private boolean musicOn = false;

    private boolean lightOn = false;

    private Animation snapshotAnim;

    /**
     * takeSnapshot installs this listener. When the snapshot is written, the file is handed to the
     * media scanner, and the scan callback posts message 98 to run the on-screen animation.
     */
    private final InterfaceCtrl.SimpleCameraListener simpleCameraListener = new InterfaceCtrl.SimpleCameraListener() {

        @Override
        public void OnSnapshotComplete() {
            // The scan result comes back through a callback, so onScanCompleted posts to mHandler;
            // the view work in case 98 then runs on the main thread that owns mHandler.
            MediaScannerConnection.scanFile(BabyLiveViewActivity.this, new String[]{snapshotPath}, new String[]{"image/*"},
                    (path, uri) -> onScanCompleted(path, uri));
        }

        private void onScanCompleted(String path, Uri uri) {
            // 更新媒体文件(解决文件生成以后不刷新图片)
            Message messag = mHandler.obtainMessage();
            messag.what = 98;
            mHandler.sendMessage(messag);
            MediaFileDBUtils.notifyVideoChanged(snapshotPath);
        }

    };

    /**
     * Main-thread message hub. 4 is a connection-check tick, 5 means the frame info reported that
     * the connection wait is over, 90 is a one-second recording tick and 98 means a snapshot has
     * been saved; every message is then passed on to the base handleMessage.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    // The check timer starts 3 s after setup and ticks every second after a 1 s
                    // delay. Ticks at about 4, 5, 6 and 7 s raise retryCount to 1, 2, 3 and 4, and
                    // at 4 the loader is hidden and the timer stopped.
                    retryCount++;
                    if (retryCount > 3) {
                        hideLoading();
                        stopRecordTimers();
                    }
                    break;
                case 5:
                    // Ends the wait: the loader and check timer stop, and the frame-info listener
                    // is removed, so no further frame info reaches handleIoCtrlData.
                    hideLoading();
                    stopRecordTimers();
                    if (camera != null) {
                        camera.TK_unRegisterFrameInfoListener();
                    }
                    break;
                case 90:
                    // Each tick adds one second, so 65 ticks after a fresh start show
                    // formatDuration(65).
                    recordElapsed++;
                    recordTimeText.setText(DateTimeHelper.formatDuration(recordElapsed));
                    new StringBuilder().append("上面：").append(DateTimeHelper.formatDuration(recordElapsed));
                    break;
                case 98:
                    // The saved file is loaded into snapshotImage when the animation starts; when
                    // it ends, the image is cleared and hidden and the success toast is shown.
                    snapshotImage.setVisibility(View.VISIBLE);
                    snapshotImage.startAnimation(snapshotAnim);

                    snapshotAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            GlideImageLoader.loadImageSimple(instance, snapshotPath, snapshotImage);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            snapshotImage.setImageDrawable(null);
                            snapshotImage.setVisibility(View.GONE);
                            ToastUtil.showBottom2(instance, getResources().getString(R.string.toast_snapshot_ok));
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private final IRegisterFrameInfoListener frameInfoListener = (bufId, frameInfo) -> onFrameInfo(bufId, frameInfo);

    /**
     * Leaves drawing mode without sending anything: the submit and cancel buttons are hidden and
     * the drawn points and rectangle are cleared. Cancel uses this in the normal live view.
     */
    private void resetDrawView() {
        drawingMode = false;

        submitIv.setVisibility(View.GONE);
        cancelIv.setVisibility(View.GONE);

        drawView.clearPoints();
        drawView.clearUnTrackedRect();
        drawView.setVisibility(View.GONE);
    }

    /**
     * Reads the frame-info bytes. Byte 17 equal to 10 is checked first; otherwise byte 16 equal to
     * 0 posts message 5, which ends the connecting state. The array must be at least 18 bytes
     * long, because indices 16 and 17 are read straight from it and not through the buffer
     * position.
     */
    private void handleIoCtrlData(byte[] buf) {
        ByteBuffer byteBuf = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
        byteBuf.clear();
        Arrays.toString(buf);
        byteBuf.getShort();
        byteBuf.getInt();
        byteBuf.getInt();
        byte typeByte = buf[16];
        if (10 == buf[17]) {
            Message msgs = new Message();
            msgs.what = 666;
            mHandler.sendMessage(msgs);
        } else if (typeByte == 0) {
            Message msg = new Message();
            msg.what = 5;
            mHandler.sendMessage(msg);
        }
    }

    private void logScreenMetrics() {
        LogUtils2.info("widthPixels=" + getResources().getDisplayMetrics().widthPixels);
        LogUtils2.info("heightPixels=" + getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * Must run after setContentView and before readIntentExtras, which writes into these views
     * straight away.
     */
    private void initViews() {
        snapshotImage = findViewById(R.id.snapShotIv);
        musicIv = findViewById(R.id.imgMusic);
        lightIv = findViewById(R.id.imgLight);
        spaceView = findViewById(R.id.space_live_view);
        liveViewLayout = findViewById(R.id.rl_live_view);
        fullBackVideoIv = findViewById(R.id.fullback_video);
        snapshotButton = findViewById(R.id.imgSnapshot);
        galleryIv = findViewById(R.id.imgGallery);
        nicknameText = findViewById(R.id.tv_jump);
        chooseIv = findViewById(R.id.iv_choose);
        cameraLayout = findViewById(R.id.rl_camera);
        camera_layout = findViewById(R.id.rl_shexiangji);
        submitIv = findViewById(R.id.iv_tijiao);
        cancelIv = findViewById(R.id.iv_quxiao);
        fenceIv = findViewById(R.id.iv_fence);
        drawView = findViewById(R.id.myTestView);
        voiceIv = findViewById(R.id.btn_local_voice);
        qualityButton = findViewById(R.id.qualitychange_bt);
        recordTimeText = findViewById(R.id.fullRecord_time);
        recordLayout = findViewById(R.id.fullRecord_layout);
        temperatureText = findViewById(R.id.tv_temperatur);
        humidityText = findViewById(R.id.tv_humidity);
        videoMonitor = findViewById(R.id.monitor);
        temperatureLayout = findViewById(R.id.rl_temper);
        temperatureText01 = findViewById(R.id.tv_temperatur01);
        humidityText01 = findViewById(R.id.tv_humidity01);
        fullBackIv = findViewById(R.id.iv_full_back);
        resetIv = findViewById(R.id.iv_reset);
        loadingLayout = findViewById(R.id.fullVideoLoadingLayout);
        loadingIv2 = findViewById(R.id.fullVideoLoadingView);
        loadingTips = findViewById(R.id.fullVideoLoadingTips);
    }

    /**
     * Called for each frame-info buffer once getCameraEvent registers frameInfoListener; any UI
     * result travels to the main thread as a handler message.
     */
    private void onFrameInfo(int bufId, byte[] frameInfo) {
        handleIoCtrlData(frameInfo);
    }

    /**
     * Runs on threadPool so the camera call stays off the UI thread. Removing queued 90 messages
     * and stopping the timer are posted back to the main thread, and stopRecordTimer also resets
     * recordElapsed to 0. Exceptions are only printed, because onClick has already reset the
     * recording UI.
     */
    private void stopRecordingTask() {
        try {
            camera.TK_stopRecording(cameraChannel);
            mHandler.post(() -> {
                mHandler.removeMessages(90);
                stopRecordTimer();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for "fence" mode from onStart: draw flag 3, the fence polygon.
     */
    private void showFenceDialog() {
        startDrawMode(3, R.drawable.live_view_dialog_draw_fence_area, R.string.baby_fence_tips, R.string.baby_fence);
    }

    /**
     * Entry point for "dangerous" mode from onStart: draw flag 1, the dangerous-area polygon.
     */
    private void showDangerousDialog() {
        startDrawMode(1, R.drawable.live_view_dialog_draw_dangerous_area, R.string.baby_dangerous_tips, R.string.dangerous_local);
    }

    /**
     * If permission is denied, nothing happens and pendingAction keeps its value until the next
     * button press replaces it.
     */
    private void onPermissionResult(boolean granted) {
        if (!granted) {
            return;
        }
        performPendingAction();
    }

    private static void toggleChecked(View view) {
        CheckedTextView checkedView = (CheckedTextView) view;
        checkedView.setChecked(!checkedView.isChecked());
    }

    /**
     * Confirm and close act the same way: the checkbox state is stored under prefKey. In the light
     * theme, used for drawing instructions, the submit and cancel buttons then appear so the
     * drawing can be committed or dropped.
     */
    private void onConfirmClick(CheckedTextView checkView, String prefKey, boolean darkTheme, View view) {
        SpUtils.putBoolean(this, prefKey, checkView.isChecked());
        if (!darkTheme) {
            submitIv.setVisibility(View.VISIBLE);
            cancelIv.setVisibility(View.VISIBLE);
        }
        popup.dismiss();
    }

    private void onCloseClick(CheckedTextView checkView, String prefKey, boolean darkTheme, View view) {
        SpUtils.putBoolean(this, prefKey, checkView.isChecked());
        if (!darkTheme) {
            submitIv.setVisibility(View.VISIBLE);
            cancelIv.setVisibility(View.VISIBLE);
        }
        popup.dismiss();
    }

    /**
     * Runs on threadPool. A null camera or a false return from the start call counts as failure,
     * and the recording UI set by startRecording is rolled back on the main thread. On success the
     * listener set by takeSnapshot is removed, the thumbnail path is set, and the one-second timer
     * is restarted from 0 on the main thread.
     */
    private void startRecordingTask() {
        if (camera != null && camera.TK_startRecordingForChannel(recordFilePath, true, 0, MAX_RECORDING_DURATION_MS)) {
            camera.TK_setCameraListener(null);
            camera.setThumbnailPath(recordFilePath, BabyLiveViewActivity.this);
            mHandler.post(() -> {
                mHandler.removeMessages(90);
                stopRecordTimer();
                startRecordTimer();
            });
        } else {
            mHandler.post(() -> {
                isRecording = false;
                recordLayout.setVisibility(View.GONE);
                galleryIv.setBackgroundResource(R.drawable.live_view_iv_record_enable);
            });
        }
    }

    /**
     * The sticky KeyValueIndexed carries the listening, speaking and recording flags and the
     * elapsed seconds, so a subscriber registered later can pick up the same state. It is posted
     * before onBackPressed finishes the activity.
     */
    private void exitWithResult() {
        Map<String, Object> voiceRecordData = new HashMap<>();
        voiceRecordData.put("listening", isListening);
        voiceRecordData.put("speaking", isSpeaking);
        voiceRecordData.put("recording", isRecording);
        new StringBuilder().append("全屏传递半屏的参数 音频 :").append(isListening);
        new StringBuilder().append("fromfrag_record_time:").append(recordTime).append("---time:").append(recordElapsed);

        EventBus.getDefault().postSticky(new KeyValueIndexed("boolean", voiceRecordData, recordElapsed));
        onBackPressed();
    }

    /**
     * The result goes through onPermissionResult and then performPendingAction, which does
     * whatever pendingAction names.
     */
    private void requestSdcardPermission() {
        PermissionHelper.requestStorage(this, granted -> onPermissionResult(granted));
    }

    /**
     * Builds the tilt command. With flipMode "0", type 1 and speed 2 the text is "UYTKZ,UP,2", and
     * with flipMode "1" it becomes "UYTKZ,DOWN,2". A type other than 1 or 2 leaves only "UYTKZ,".
     */
    private void sendSlideCommand(int type, int moveSpeed) {
        StringBuilder builder = new StringBuilder();
        builder.append("UYTKZ");
        builder.append(',');
        switch (type) {
            case 1:
                if ("0".equals(flipMode)) {
                    builder.append("UP");
                } else {
                    builder.append("DOWN");
                }
                builder.append(',');
                builder.append(moveSpeed);
                break;
            case 2:
                if ("0".equals(flipMode)) {
                    builder.append("DOWN");
                } else {
                    builder.append("UP");
                }
                builder.append(',');
                builder.append(moveSpeed);
                break;
        }
        // Without a camera the command is dropped without notice; otherwise it is encrypted
        // against the device IP and sent as ioctl 800.
        if (camera != null) {
            byte[] b = EncryptUtils.INSTANCE.encryptIfEnabled(builder.toString(), camera.getIpAddress(), true).getBytes();
            camera.TK_sendIOCtrlToChannel(cameraChannel, 800, b);
        }
    }

    private void sendCheckOnline() {
        if (camera != null) {
            byte[] b = EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", camera.getIpAddress(), true).getBytes();
            camera.TK_sendIOCtrlToChannel(cameraChannel, 800, b);
        }
    }

    /**
     * Shared path for text commands such as the CHANGE_RESOLUTION ones from switchResolution; it
     * does nothing while camera is null.
     */
    private void sendCommand(String command) {
        if (camera != null) {
            byte[] b = EncryptUtils.INSTANCE.encryptIfEnabled(command, camera.getIpAddress(), true).getBytes();
            camera.TK_sendIOCtrlToChannel(cameraChannel, 800, b);
        }
    }

    /**
     * The index must be 0 or 1; any other value would overrun qualityButtonTitleIds and throw.
     */
    private void setResolutionIndex(int index) {
        recordResolutionIndex = index;
        qualityButton.setText(qualityButtonTitleIds[recordResolutionIndex]);
    }

    /**
     * The volume is read before unmuting, so a stream left at 0 gets half of its maximum with
     * integer division, for example 7 when the maximum is 15, and the system volume UI is shown.
     */
    private void setMuted(boolean mute) {
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (mute) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        } else {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            // 取消静音时音量为0，则恢复到一半音量
            if (streamVolume == 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, AudioManager.FLAG_SHOW_UI);
            }
        }
    }

    /**
     * "1080" picks the super label and "360" the standard one; null or empty also picks super, and
     * any other value leaves the label as it was.
     */
    private void applyResolution(String value) {
        if (!TextUtils.isEmpty(value)) {
            switch (value) {
                case "1080":
                    setResolutionIndex(0);
                    break;
                case "360":
                    setResolutionIndex(1);
                    break;
            }
        } else {
            setResolutionIndex(0);
        }
    }

    /**
     * Moves the scale pivot by the finger delta, which is the previous position minus the current
     * one, so dragging right by 10 px lowers pivot x by 10. Coordinates below 0 are raised to 0
     * and those above the view size are lowered to it; for example, pivot (100, 50) with delta
     * (-150, 20) becomes (0, 70).
     */
    private void panPreview(float deltaX, float deltaY) {
        float x = videoMonitor.getPivotX();
        float y = videoMonitor.getPivotY();
        x = x + deltaX;
        y = y + deltaY;
        if (x < 0 && y < 0) {
            x = 0;
            y = 0;
        } else if (x > 0 && y < 0) {
            if (x > videoMonitor.getWidth()) {
                x = videoMonitor.getWidth();
            }
            y = 0;
        } else if (x < 0 && y > 0) {
            if (y > videoMonitor.getHeight()) {
                y = videoMonitor.getHeight();
            }
            x = 0;
        } else {
            if (x > videoMonitor.getWidth()) {
                x = videoMonitor.getWidth();
            }
            if (y > videoMonitor.getHeight()) {
                y = videoMonitor.getHeight();
            }
        }

        setPivot(x, y);
    }

    /**
     * Callers pass controlsVisible, so a tap hides visible bars and shows hidden ones. Both bars
     * slide in opposite directions over 300 ms, and showing them also hides the temperature panel.
     */
    private void toggleControls(boolean isHiding) {
        if (isHiding) {
            controlsVisible = false;
            ViewAnimUtils.hideWithAnim(camera_layout, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L);
            ViewAnimUtils.hideWithAnim(cameraLayout, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L);
        } else {
            controlsVisible = true;
            ViewAnimUtils.showWithAnim(camera_layout, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L);
            ViewAnimUtils.showWithAnim(cameraLayout, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L);
            temperatureLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the screen on and full screen, sets the resolution label, wires every button to
     * onClick, and shows the loader before the camera is attached. The loader stays until message
     * 5, four check ticks or receiveLiveVideo hides it.
     */
    private void setupListeners() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        applyResolution(deviceResolution);
        qualityButton.setOnClickListener(this);
        submitIv.setOnClickListener(this);
        cancelIv.setOnClickListener(this);
        chooseIv.setOnClickListener(this);
        fenceIv.setOnClickListener(this);
        voiceIv.setOnClickListener(this);
        galleryIv.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        fullBackVideoIv.setOnClickListener(this);
        lightIv.setOnClickListener(this);
        musicIv.setOnClickListener(this);
        fullBackIv.setOnClickListener(this);
        resetIv.setOnClickListener(this);
        camera_layout.setOnClickListener(this);
        cameraLayout.setOnClickListener(this);
        showConnecting();

        // 监听设备是否在线
        mHandler.postDelayed(this::startRefreshTimer, 3000);

        mSpeedMonitor = new TrafficSpeedMonitor(BabyLiveViewActivity.this, mHandler);
        mSpeedMonitor.startMonitoring();

        // The camera is attached here only if getCameraEvent has already delivered it, which
        // happens during EventBus registration in onCreate.
        if (videoMonitor != null && camera != null) {
            videoMonitor.setClickable(true);
            videoMonitor.setOnTouchListener(this);
            videoMonitor.TK_attachCamera(camera, cameraChannel);
            CameraCommands.sendCommand(camera, "start");
        }
    }

    /**
     * If the "no longer remind" preference is set, the popup is skipped and the submit and cancel
     * buttons appear at once. Otherwise a full-screen popup shows the image, text and checkbox,
     * and its confirm and close handlers store the checkbox state.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void showInstructionPopup(String prefKey, int imageId, int descId, boolean showNameTitle, int nameResId, boolean darkTheme) {
        if (SpUtils.getBoolean(BabyLiveViewActivity.this, prefKey)) {
            submitIv.setVisibility(View.VISIBLE);
            cancelIv.setVisibility(View.VISIBLE);
            return;
        }
        View toastView = View.inflate(this, R.layout.dialog_baby_live_view_draw_shape_instruction, null);

        // The last argument makes the popup non-focusable; dispatchTouchEvent blocks activity
        // touches while it shows, and onKeyDown closes it on back.
        popup = new PopupWindow(toastView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        popup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.table_shape));
        popup.setOutsideTouchable(false);
        AppCompatImageView mIvInstruction = toastView.findViewById(R.id.iv_instruction);
        TextView mTvTitle = toastView.findViewById(R.id.tv_tips_title);
        TextView mTvInstruction = toastView.findViewById(R.id.tv_instruction);
        LinearLayout mLinearLayout = toastView.findViewById(R.id.remind_tips);
        ConstraintLayout mConstraintLayout = toastView.findViewById(R.id.cl_content);
        CheckedTextView mCheckTextView = toastView.findViewById(R.id.ctv_no_longer_remind);
        Button mBtnConfirm = toastView.findViewById(R.id.btn_confirm);
        ImageView mIvClose = toastView.findViewById(R.id.iv_close);
        GlideImageLoader.loadImageResized(mActivity, imageId, 500, 500, mIvInstruction);
        mTvInstruction.setText(descId);
        if (showNameTitle) {
            mTvTitle.setText(nameResId);
        } else {
            mTvTitle.setVisibility(View.INVISIBLE);
        }
        if (!darkTheme) {
            mIvClose.setVisibility(View.VISIBLE);
            mConstraintLayout.setBackground(mActivity.getResources().getDrawable(R.drawable.shape_dialog_baby_info_bg));
            mTvTitle.setTextColor(mActivity.getResources().getColor(R.color.color_30));
            mTvInstruction.setTextColor(mActivity.getResources().getColor(R.color.dialog_content_color));
            mCheckTextView.setTextColor(mActivity.getResources().getColor(R.color.device_tv_no_camera_color));
        } else {
            mIvClose.setVisibility(View.GONE);
            mTvTitle.setTextColor(mActivity.getResources().getColor(R.color.white));
            mTvInstruction.setTextColor(mActivity.getResources().getColor(R.color.white));
            mCheckTextView.setTextColor(mActivity.getResources().getColor(R.color.white));
        }
        // The cast binds to density before the multiply, so a density of 2.75 gives 200 px at the
        // sides and 30 px at the top.
        if (prefKey.equals(DRAW_GESTURE_INSTRUCTION)) {
            mLinearLayout.setPadding((int) this.getResources().getDisplayMetrics().density * 100,
                    (int) this.getResources().getDisplayMetrics().density * 15,
                    (int) this.getResources().getDisplayMetrics().density * 100, 0);
        }

        mCheckTextView.setOnClickListener(v -> toggleChecked(v));

        mBtnConfirm.setOnClickListener(v -> onConfirmClick(mCheckTextView, prefKey, darkTheme, v));

        mIvClose.setOnClickListener(v -> onCloseClick(mCheckTextView, prefKey, darkTheme, v));

        popup.showAtLocation(drawView, Gravity.CENTER, 0, 0);
    }

    /**
     * Shows humidity on both text views with the same icon and colour: 40–80 % is blue, other
     * numbers are red, and non-numeric input shows "--" in blue.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void updateHumidity(String humidity) {
        int temper_humidity;
        Drawable drawable;
        int color;
        // The regex accepts only digits, so "-5" or "45.5" show "--"; the emptiness test runs
        // first because the regex would also match "".
        if (TextUtils.isEmpty(humidity) || !humidity.matches("^[0-9]*$")) {// 判断是否为数字(湿度)
            drawable = mActivity.getResources().getDrawable(R.drawable.ic_baby_humidity_blue);
            color = mActivity.getResources().getColor(R.color.activity_myhb_tv_blue);
            humidityText.setText("--");
            humidityText.setTextColor(color);
            // 设置图片边界
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            humidityText.setCompoundDrawables(drawable, null, null, null);

            humidityText01.setText("--");
            humidityText01.setTextColor(color);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            humidityText01.setCompoundDrawables(drawable, null, null, null);
        } else {
            temper_humidity = Integer.parseInt(humidity);
            // For example, "85" shows "85%" in red and "40" shows "40%" in blue.
            if (temper_humidity >= 40 && temper_humidity <= 80) {
                drawable = mActivity.getResources().getDrawable(R.drawable.ic_baby_humidity_blue);
                color = mActivity.getResources().getColor(R.color.activity_myhb_tv_blue);
            } else {
                drawable = mActivity.getResources().getDrawable(R.drawable.ic_baby_humidity_red);
                color = mActivity.getResources().getColor(R.color.activity_myhb_tv_red);
            }

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(temper_humidity);
            stringBuilder.append("%");

            humidityText.setText(stringBuilder);
            humidityText.setTextColor(color);
            // 设置图片边界
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            humidityText.setCompoundDrawables(drawable, null, null, null);

            humidityText01.setText(stringBuilder);
            humidityText01.setTextColor(color);
            // 设置图片边界
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            humidityText01.setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * Status 0 means muted: listening goes off and the disabled icon is shown; any other status
     * turns listening on.
     */
    private void updateVoiceState(int status) {
        if (status == 0) {
            isListening = false;
            voiceIv.setBackgroundResource(R.drawable.live_view_iv_voice_disable); // 静音
        } else {
            isListening = true;
            voiceIv.setBackgroundResource(R.drawable.live_view_iv_voice_enable);   // 有声音
        }
    }

    /**
     * A stored "ACCOUNT" that is present, non-empty and not 0 blocks drawing with a "not
     * supported" toast; a missing, empty or "0" value allows it. The toolbars are then hidden,
     * drawView is shown with the given flag (1 dangerous, 3 fence), and the instruction popup or
     * the submit and cancel buttons follow.
     */
    private void startDrawMode(int mode, int imgResId, int tipResId, int labelResId) {
        if (SpUtils.getString(mActivity, "ACCOUNT") != null && !SpUtils.getString(mActivity, "ACCOUNT").isEmpty()) {
            if (Integer.parseInt(SpUtils.getString(mActivity, "ACCOUNT")) != 0x0) {
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.not_support));
                return;
            }
        }

        cameraLayout.setVisibility(View.GONE);
        camera_layout.setVisibility(View.GONE);
        // 初始化画板
        drawView.setVisibility(View.VISIBLE);
        drawView.setFlag(mode);
        drawingMode = true;
        drawView.clearUnTrackedRect();
        showInstructionPopup(DRAW_INSTRUCTION_NO_LONGER_REMIND_KEY, imgResId, tipResId, true, labelResId, false);
    }

    /**
     * Shows temperature on both text views. Celsius ("0") is blue from 14 to 28, Fahrenheit ("1")
     * is blue from 57 to 82, and other numbers are red. Any other unit shows the bare number in
     * blue, and non-numeric input shows "--".
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void updateTemperature(String temperature, String temperatureUnit) {
        int temper_temperature;
        Drawable drawable;
        int textColor;
        if (TextUtils.isEmpty(temperature) || !temperature.matches("^[0-9]*$")) {// 判断是否为数字(温度)
            drawable = mActivity.getResources().getDrawable(R.drawable.ic_baby_temperatur_blue);
            textColor = mActivity.getResources().getColor(R.color.activity_myhb_tv_blue);
            temperatureText.setText("--");
            temperatureText.setTextColor(textColor);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            temperatureText.setCompoundDrawables(drawable, null, null, null);

            temperatureText01.setText("--");
            temperatureText01.setTextColor(textColor);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            temperatureText01.setCompoundDrawables(drawable, null, null, null);

        } else {
            temper_temperature = Integer.parseInt(temperature);
            drawable = mActivity.getResources().getDrawable(R.drawable.ic_baby_temperatur_blue);
            textColor = mActivity.getResources().getColor(R.color.activity_myhb_tv_blue);

            StringBuilder temperatureStr = new StringBuilder();
            temperatureStr.append(temper_temperature);

            // For example, "30" with unit "0" gives "30°C" in red, and "70" with unit "1" gives
            // "70°F" in blue.
            if ("0".equals(temperatureUnit)) {  // 0-c 1-f
                // 单位：摄氏度
                temperatureStr.append("°C");
                if (temper_temperature >= 14 && temper_temperature <= 28) {
                    drawable = mActivity.getResources().getDrawable(R.drawable.ic_baby_temperatur_blue);
                    textColor = mActivity.getResources().getColor(R.color.activity_myhb_tv_blue);
                } else {
                    drawable = mActivity.getResources().getDrawable(R.drawable.ic_baby_temperatur_red);
                    textColor = mActivity.getResources().getColor(R.color.activity_myhb_tv_red);
                }
            } else if ("1".equals(temperatureUnit)) {
                temperatureStr.append("°F");
                if (temper_temperature >= 57 && temper_temperature <= 82) {
                    drawable = mActivity.getResources().getDrawable(R.drawable.ic_baby_temperatur_blue);
                    textColor = mActivity.getResources().getColor(R.color.activity_myhb_tv_blue);
                } else {
                    drawable = mActivity.getResources().getDrawable(R.drawable.ic_baby_temperatur_red);
                    textColor = mActivity.getResources().getColor(R.color.activity_myhb_tv_red);
                }
            }

            temperatureText.setText(temperatureStr);
            temperatureText.setTextColor(textColor);
            // 设置图片边界
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            temperatureText.setCompoundDrawables(drawable, null, null, null);

            temperatureText01.setText(temperatureStr);
            temperatureText01.setTextColor(textColor);
            // 设置图片边界
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            temperatureText01.setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * Pointers at (0, 0) and (30, 40) give 50. With any pointer count other than two, the result
     * is 0.
     */
    private double pointerDistance(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return Math.sqrt((x * x) + (y * y));
        }
        return 0;
    }

    /**
     * The frame loader is built once and reused; hideLoading drops playerLoading, so the next call
     * builds a new loader.
     */
    private void showConnecting() {
        connecting = true;
        loadingLayout.setVisibility(View.VISIBLE);
        loadingTips.setText(mActivity.getResources().getString(R.string.camera_connet));
        if (playerLoading == null) {
            playerLoading = new FrameAnimLoader(R.array.simcam_loading_array, 6);
            anim_loading = playerLoading.createFrameAnim(this, loadingIv2);
        }
        anim_loading.start();
    }

    /**
     * The recording UI changes before the camera confirms, and startRecordingTask rolls it back if
     * starting fails. Files go to videoRootDir/<PHONE pref>/<device nickname>/, and the directory
     * is created if it is missing. The caller must make sure camera is not null.
     */
    private void startRecording() {
        isRecording = true;
        recordTimeText.setText(new StringBuilder().append("00:00"));
        recordLayout.setVisibility(View.VISIBLE);
        String basePath = AppConstants.videoRootDir + File.separator + SpUtils.getString(mActivity, "PHONE") + File.separator +
                camera.getDeviceNickname();
        com.blankj.utilcode.util.FileUtils.createOrExistsDir(basePath);
        recordFilePath = basePath + File.separator + MediaFileNameHelper.createMediaFileName(true);
        threadPool.submit(() -> startRecordingTask());
        galleryIv.setBackgroundResource(R.drawable.live_view_iv_record_disable);
    }

    /**
     * Installs simpleCameraListener before asking for the snapshot, so the completion callback can
     * find snapshotPath.
     */
    private void takeSnapshot() {
        if (camera != null) {
            snapshotPath = FilePathUtil.createPhotoFilePath(mActivity, camera.getDeviceNickname());
            camera.TK_setCameraListener(simpleCameraListener);
            camera.TK_setSnapshot(cameraChannel, snapshotPath);
        }
    }

    /**
     * Ticks every second after a 1 s delay, and only while connecting is true; message 4 stops
     * this timer after the fourth tick.
     */
    private void startRefreshTimer() {
        refreshTimer = new Timer();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                if (connecting) {
                    Message message = new Message();
                    message.what = 4;
                    mHandler.sendMessage(message);
                }
            }
        };
        if (refreshTimer != null) {
            refreshTimer.scheduleAtFixedRate(refreshTask, 1000, 1000);
        }
    }

    /**
     * The first tick comes at once (delay 0). A TimerTask that is already scheduled, or a
     * cancelled Timer, cannot be scheduled again, so callers run stopRecordTimer first, which
     * nulls both so fresh ones are built here.
     */
    private void startRecordTimer() {
        if (recordTimer == null) {
            recordTimer = new Timer();
        }
        if (recordTask == null) {
            recordTask = new TimerTask() {
                @Override
                public void run() {
                    if (isRecording) {
                        Message message = new Message();
                        message.what = 90;
                        mHandler.sendMessage(message);
                    }
                }
            };
        }
        if (recordTimer != null) {
            recordTimer.scheduleAtFixedRate(recordTask, 0, 1000);
        }
    }

    /**
     * Clearing connecting keeps later check ticks from posting message 4, even before the timer
     * itself is cancelled.
     */
    public void hideLoading() {
        connecting = false;
        if (anim_loading != null) {
            anim_loading.stop();
        }
        if (playerLoading != null) {
            playerLoading = null;
        }
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Cancels only the connection-check timer and task and resets retryCount; the recording timer
     * is left as it is.
     */
    private void stopRecordTimers() {
        retryCount = 0;
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (refreshTask != null) {
            refreshTask.cancel();
        }
    }

    /**
     * With a missing Intent or extras the activity finishes and no views, timers or listeners are
     * set up. Otherwise the extras fill the fields and views, with defaults: "FH" "0", temperature
     * "0" in unit "0" and humidity "0".
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            ActivityNavigator.finishActivity(BabyLiveViewActivity.this);
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            ActivityNavigator.finishActivity(BabyLiveViewActivity.this);
            return;
        }
        cameraChannel = bundle.getInt("camera_channel");
        String deviceNickName = bundle.getString("dev_nickname");

        deviceResolution = bundle.getString("dev_res");
        flipMode = bundle.getString("FH", "0");
        fenceData = bundle.getString("baby_FENCE", "");
        fenceFlag = bundle.getString("isFence", "");
        dangerousFlag = bundle.getString("isDangerous", "");

        temperature = bundle.getString("baby_TEMPERATURE", "0");
        temperatureUnit = bundle.getString("baby_TEMPERATURE_UNIT", "0");

        humidity = bundle.getString("baby_HUMIDITY", "0");

        isSpeaking = bundle.getBoolean("isSpeaking", false);

        isListening = bundle.getBoolean("mIsListening", false);

        isRecording = bundle.getBoolean("recording", false);

        boolean connect = bundle.getBoolean("connect", false);

        recordTime = bundle.getInt("record_time", 0);

        flagAround = bundle.getString("FLAG_AROUT");

        permissionStatus = bundle.getInt("permissionStatus");
        babyVoicePermission = bundle.getInt("babyVoicePermission");

        nicknameText.setText(deviceNickName);

        updateTemperature(temperature, temperatureUnit);

        updateHumidity(humidity);

        // Without a connection, the voice, record and snapshot buttons are not clickable and their
        // clicks never reach onClick.
        if (connect) {
            voiceIv.setClickable(true);
            galleryIv.setClickable(true);
            snapshotButton.setClickable(true);
        } else {
            voiceIv.setClickable(false);
            galleryIv.setClickable(false);
            snapshotButton.setClickable(false);
        }
        if (isListening) {
            voiceIv.setBackgroundResource(R.drawable.live_view_iv_voice_enable);
        } else {
            voiceIv.setBackgroundResource(R.drawable.live_view_iv_voice_disable);
        }

        // The order matters: stopRecordTimer resets recordElapsed to 0, so the carried-over
        // recordTime is copied in afterwards. Because the first tick comes at once, resuming at 12
        // s shows 13 s almost immediately.
        if (isRecording) {
            galleryIv.setBackgroundResource(R.drawable.live_view_iv_record_disable);
            //显示录制时间
            recordLayout.setVisibility(View.VISIBLE);
            recordTimeText.setText(DateTimeHelper.formatDuration(recordTime));
            mHandler.removeMessages(90);
            stopRecordTimer();
            recordElapsed = recordTime;
            startRecordTimer();
        } else {
            mHandler.removeMessages(90);
            stopRecordTimer();
            galleryIv.setBackgroundResource(R.drawable.live_view_iv_record_enable);
            recordLayout.setVisibility(View.GONE);
        }

        // During onCreate the monitor is not laid out yet, so its width and height read 0 and the
        // pivot is set to (0, 0).
        resetZoom();
        logScreenMetrics();

        setupListeners();
        // Sent after setupListeners, so it reaches the camera only if getCameraEvent has already
        // supplied one.
        sendCheckOnline();
    }

    /**
     * Resets the elapsed seconds and throws away both timer objects, so startRecordTimer must
     * build new ones.
     */
    private void stopRecordTimer() {
        recordElapsed = 0;
        if (recordTask != null) {
            recordTask.cancel();
            recordTask = null;
        }
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer.purge();
            recordTimer = null;
        }
    }

    /**
     * Refused while recording. Menu position 0 sends "CHANGE_RESOLUTION,1080" and selects label 0;
     * position 2 sends "CHANGE_RESOLUTION,360" and selects label 1. Only those two positions send
     * a command, and the toast defaults to the FHD message.
     */
    private void switchResolution(int position) {
        if (camera == null) {
            return;
        }
        if (isRecording) {
            ToastUtil.showCenter(BabyLiveViewActivity.this, getResources().getString(R.string.live_view_record_resolution_block));
            return;
        }
        int toastResId = R.string.live_view_switching_to_fhd_please_wait;
        if (position == 0) {
            sendCommand("CHANGE_RESOLUTION,1080");
            setResolutionIndex(position);
            toastResId = R.string.live_view_switching_to_fhd_please_wait;
        } else if (position == 2) {
            sendCommand("CHANGE_RESOLUTION,360");
            setResolutionIndex(1);
            toastResId = R.string.live_view_switching_to_sd_please_wait;
        }
        ToastUtil.showBottom2(BabyLiveViewActivity.this, getResources().getString(toastResId));
    }

    /**
     * Pressing the button again while the shared ResolutionDialog is showing closes it. Otherwise
     * the dialog opens with the current label index and sends the chosen position to
     * switchResolution.
     */
    private void showQualityMenu() {
        if (isRecording) {
            // 解决录像时切换分辨率花屏的问题
            ToastUtil.showBottom2(BabyLiveViewActivity.this, mActivity.getResources().getString(R.string.live_view_record_resolution_block));
        } else {
            ResolutionDialog resolutionDialog = ResolutionDialog.getInstance(BabyLiveViewActivity.this);

            if (resolutionDialog.isShowing()) {
                ResolutionDialog.getInstance(BabyLiveViewActivity.this).dismiss();
            } else {
                ResolutionDialog.getInstance(BabyLiveViewActivity.this)
                        .setConfig(recordResolutionIndex, "baby")
                        .setListener(pos -> switchResolution(pos))
                        .showResolutionMenu();
            }
        }
    }

    private void resetVoiceState() {
        isListening = false;
        videoPlayFlag = false;
    }

    /**
     * Runs after the storage permission is granted. "picture" takes a snapshot and "videoRecord"
     * starts recording when a camera is present; anything else does nothing.
     */
    public final void performPendingAction() {
        if ("picture".equals(pendingAction)) {
            takeSnapshot();
        } else if ("videoRecord".equals(pendingAction) && camera != null) {
            startRecording();
        }
    }

    /**
     * Point coordinates are divided by the monitor's measured size. On a 1080×600 view, points
     * (540, 300), (0, 0) and (1080, 600) give ",0,3,0.5,0.5,0.0,0.0,1.0,1.0". That text goes after
     * "DANGEROUS_AREA" for shape 1 or "ADD_FENCE_AREA" otherwise.
     */
    public void commitAreaPoints(ArrayList<Point> points, int trackedShape) {
        int width = videoMonitor.getMeasuredWidth();
        int height = videoMonitor.getMeasuredHeight();
        StringBuilder rectStrsBuilder = new StringBuilder(",0,");
        rectStrsBuilder.append(points.size());
        for (Point point : points) {
            rectStrsBuilder.append(",");
            rectStrsBuilder.append(point.x / (float) width);
            rectStrsBuilder.append(",");
            rectStrsBuilder.append(point.y / (float) height);
        }
        if (camera != null) {
            if (trackedShape == 1) {
                byte[] b = EncryptUtils.INSTANCE.encryptIfEnabled("DANGEROUS_AREA" + rectStrsBuilder.toString(), camera.getIpAddress(), true).getBytes();
                camera.TK_sendIOCtrlToChannel(cameraChannel, 800, b);
            } else {
                byte[] b = EncryptUtils.INSTANCE.encryptIfEnabled("ADD_FENCE_AREA" + rectStrsBuilder.toString(), camera.getIpAddress(), true).getBytes();
                camera.TK_sendIOCtrlToChannel(cameraChannel, 800, b);
            }
            isNeedSnap = true;
        }
        // onBackPressed finishes the activity and returns isNeedSnap; the submit branch in onClick
        // still clears the drawing after this returns.
        onBackPressed();
    }

    /**
     * The edges are divided by the measured view size in the order left, right, top, bottom; left
     * 270 on a 1080 px width gives 0.25.
     */
    public void commitRectangle(RectF rect) {
        int width = videoMonitor.getMeasuredWidth();
        int height = videoMonitor.getMeasuredHeight();
        String rectStrs = "UWPJK_RECTANGLE," + String.valueOf(rect.left / width) + ","
                + String.valueOf(rect.right / width) + ","
                + String.valueOf(rect.top / height) + ","
                + String.valueOf(rect.bottom / height);
        if (camera != null) {
            EncryptUtils.INSTANCE.encryptIfEnabled(camera.getIpAddress(), rectStrs, true);
        }
    }

    /**
     * Sets the scale back to 1 and puts the pivot in the centre with integer halving; a 1080×600
     * view gets pivot (540, 300).
     */
    public void resetZoom() {
        if (videoMonitor != null) {
            videoMonitor.setScaleX(1);
            videoMonitor.setScaleY(1);
            setPivot(videoMonitor.getWidth() >> 1, videoMonitor.getHeight() >> 1);
        }
    }

    /**
     * 根据权限状态更新本地声音的图标
     */
    @Override
    public void onVolumeChanged(int status) {
        // Same permission gate as the voice button in onClick, so the icon only follows the system
        // volume when the user may toggle voice.
        if (permissionStatus == 0) {
            updateVoiceState(status);
        } else if (babyVoicePermission == 0) {
            updateVoiceState(status);
        }
    }

    public void setPivot(float x, float y) {
        videoMonitor.setPivotX(x);
        videoMonitor.setPivotY(y);
    }

    public void setZoom(float scale) {
        videoMonitor.setScaleX(scale);
        videoMonitor.setScaleY(scale);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 说明弹框显示时屏蔽触摸
        if (popup != null && popup.isShowing()) {
            // Returning false without calling super means no view gets the event while the
            // instruction popup is open.
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void finish() {
        // When a camera is present, its codec type is set back to 0 before finishing.
        if (camera == null) {
            super.finish();
            return;
        }
        camera.setCodecType(0);
        super.finish();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEvent(KeyValueRecord messageEvent) {
        // As a sticky subscriber, this runs during register() in onCreate if a camera event was
        // posted earlier, so camera is ready before readIntentExtras. It also requests the audio
        // output format (ioctl 810) on channel 0 and registers for frame info.
        if (messageEvent.getKey().equals("camera")) {
            camera = (MyCamera) messageEvent.getValue();
            if (camera != null) {
                camera.TK_sendIOCtrlToChannel(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent(0));
                camera.registerFrameInfoListener(frameInfoListener);//注册帧信息监听
            }
        }
    }

    @Override
    public View makeView() {
        return new TextView(this);
    }

    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        // Empty or null strings are left out of the result bundle, while the three boolean extras
        // are always added.
        if (!TextUtils.isEmpty(deviceResolution)) {
            bundle.putString("dev_res", deviceResolution);
        }
        if (!TextUtils.isEmpty(flipMode)) {
            bundle.putString("FH", flipMode);
        }
        if (!TextUtils.isEmpty(dangerousFlag)) {
            bundle.putString("isDangerous", dangerousFlag);
        }
        if (!TextUtils.isEmpty(fenceFlag)) {
            bundle.putString("isFence", fenceFlag);
        }
        if (!TextUtils.isEmpty(fenceData)) {
            bundle.putString("baby_FENCE", fenceData);
        }
        if (!TextUtils.isEmpty(fenceDisplay)) {
            bundle.putString("isShowFence", fenceDisplay);
        }
        if (!TextUtils.isEmpty(dangerousDisplay)) {
            bundle.putString("isShowDangerous", dangerousDisplay);
        }

        Intent returnIt = new Intent();
        returnIt.putExtras(bundle);
        returnIt.putExtra("isSpeaking", isSpeaking);
        returnIt.putExtra("mIsListening", isListening);
        returnIt.putExtra("isNeedSnap", isNeedSnap);
        setResult(RESULT_OK, returnIt);
        // ActivityNavigator.finishActivity and super.onBackPressed both run after setResult, so
        // the caller gets RESULT_OK with this Intent.
        ActivityNavigator.finishActivity(BabyLiveViewActivity.this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();//获取控件id
        // Record toggle: starting needs mounted storage and goes through the permission flow;
        // stopping happens right here.
        if (id == R.id.imgGallery) {// 录像
            if (camera == null) {
                return;
            }
            if (!isRecording) {
                if (ScreenUtils.isExternalStorageMounted()) {
                    pendingAction = "videoRecord";
                    requestSdcardPermission();
                } else {
                    ToastUtil.showBottom2(mActivity, getString(R.string.tips_no_sdcard));
                }
            } else {
                // 正在录像中 点击结束录像
                isRecording = false;
                // isRecording is cleared first so ticks still queued by the timer stop adding
                // seconds while the camera stops on the worker thread.
                threadPool.submit(() -> stopRecordingTask());
                recordLayout.setVisibility(View.GONE);// 隐藏录制时长
                ToastUtil.showBottom2(BabyLiveViewActivity.this, getResources().getString(R.string.toast_record_ok));
                galleryIv.setBackgroundResource(R.drawable.live_view_iv_record_enable);

                MediaFileDBUtils.notifyImageChanged(recordFilePath);

                // This activity also subscribes to SilentFlag, so the post reaches
                // onReceiveBabyFragmentStopRecord at once and stays sticky for later subscribers.
                EventBus.getDefault().postSticky(new SilentFlag(true));
            }
        } else if (id == R.id.imgLight) {
            // Light and music only flip their local flag, icon and toast; no device command is
            // sent from these branches.
            if (lightOn) {
                lightOn = false;
                lightIv.setBackgroundResource(R.drawable.ic_light_night);
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.led_off));
            } else {
                lightOn = true;
                lightIv.setBackgroundResource(R.drawable.ic_light_night_press);
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.led_on));
            }
        } else if (id == R.id.qualitychange_bt) {
            showQualityMenu();// 分辨率按钮
        } else if (id == R.id.imgSnapshot) {
            // A snapshot without a camera is ignored without notice; without mounted storage only
            // a toast is shown.
            if (camera != null) {
                if (ScreenUtils.isExternalStorageMounted()) {
                    pendingAction = "picture";  // 拍照
                    requestSdcardPermission();
                } else {
                    ToastUtil.showBottom2(BabyLiveViewActivity.this, mActivity.getResources().getString(R.string.tips_no_sdcard));
                }
            }
        } else if (id == R.id.btn_local_voice) {
            // Voice toggling is allowed when permissionStatus is 0, otherwise only when
            // babyVoicePermission is 0. VoiceState.mode becomes 6 when muted and 5 when
            // unmuted.
            if (permissionStatus == 0) {
                if (isListening) {
                    isListening = false;
                    setMuted(true);
                    voiceIv.setBackgroundResource(R.drawable.live_view_iv_voice_disable);
                    VoiceState.mode = 6;
                } else {
                    isListening = true;
                    setMuted(false);
                    voiceIv.setBackgroundResource(R.drawable.live_view_iv_voice_enable);
                    VoiceState.mode = 5;
                }
            } else {
                if (babyVoicePermission == 0) {
                    if (isListening) {
                        isListening = false;
                        setMuted(true);
                        voiceIv.setBackgroundResource(R.drawable.live_view_iv_voice_disable);
                        VoiceState.mode = 6;
                    } else {
                        isListening = true;
                        setMuted(false);
                        voiceIv.setBackgroundResource(R.drawable.live_view_iv_voice_enable);
                        VoiceState.mode = 5;
                    }
                } else {
                    ToastUtil.showBottom2(mActivity, getString(R.string.account_authorization));
                }
            }

        } else if (id == R.id.iv_choose) {
            startDrawMode(1, R.drawable.live_view_dialog_draw_dangerous_area, R.string.baby_dangerous_tips, R.string.dangerous_local);
        } else if (id == R.id.imgMusic) {
            if (musicOn) {
                musicOn = false;
                musicIv.setBackgroundResource(R.drawable.ic_music);
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.music_close));
            } else {
                musicOn = true;
                musicIv.setBackgroundResource(R.drawable.ic_music_press);
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.music_open));
            }
        } else if (id == R.id.iv_fence) {
            startDrawMode(3, R.drawable.live_view_dialog_draw_fence_area, R.string.baby_fence_tips, R.string.baby_fence);
        } else if (id == R.id.iv_tijiao) {
            // Submit hides both toolbars first, even if a showing popup then makes it return
            // early. Flags 1 and 3 need at least 3 polygon points, and flag 2 needs a drawn
            // rectangle. After a commit the drawing state is cleared.
            cameraLayout.setVisibility(View.GONE);
            camera_layout.setVisibility(View.GONE);
            if (popup != null && popup.isShowing()) {
                return;
            }
            if (drawView.getFlag() == 1) {
                if (DrawView.getPoints().size() < 3) {
                    ToastUtil.showBottom2(BabyLiveViewActivity.this, mActivity.getResources()
                            .getString(R.string.live_view_activity_commit_motion_detection_area_prompt));
                    return;
                }
                commitAreaPoints(DrawView.getPoints(), 1);
            }
            if (drawView.getFlag() == 2) {
                RectF rectF = drawView.getRectF();
                if (rectF == null) {
                    ToastUtil.showBottom2(BabyLiveViewActivity.this, mActivity.getResources()
                            .getString(R.string.baby_dangerous_tips_commit));
                    return;
                }
                commitRectangle(rectF);
            }
            if (drawView.getFlag() == 3) {
                if (DrawView.getPoints().size() < 3) {
                    ToastUtil.showBottom2(BabyLiveViewActivity.this, mActivity.getResources()
                            .getString(R.string.live_view_activity_commit_motion_detection_area_prompt));
                    return;
                }
                commitAreaPoints(DrawView.getPoints(), 3);
            }
            submitIv.setVisibility(View.GONE);
            cancelIv.setVisibility(View.GONE);

            drawView.clearPoints();
            drawView.clearUnTrackedRect();

            drawView.setVisibility(View.GONE);
            drawingMode = false;

        } else if (id == R.id.iv_quxiao) {
            // In an entry mode with 3 or more points drawn, cancel only clears the drawing and
            // stays. With fewer points it clears and leaves the screen. In the normal view it
            // quits drawing mode, unless a popup is showing.
            if ("fence".equals(flagAround) || "dangerous".equals(flagAround)) {
                if (DrawView.getPoints().size() >= 3) {
                    drawView.clearPoints();
                    drawView.clearUnTrackedRect();
                } else {
                    drawView.clearPoints();
                    drawView.clearUnTrackedRect();
                    onBackPressed();
                }
            } else {
                if (popup != null && popup.isShowing()) {
                    return;
                }
                if (drawingMode) {
                    drawView.clearPoints();
                    drawView.clearUnTrackedRect();
                }
                resetDrawView();  // 重置状态
            }
        } else if (id == R.id.fullback_video) {// 返回
            exitWithResult();
        } else if (id == R.id.iv_full_back) {// 返回
            onBackPressed();
        } else if (id == R.id.iv_reset) {// 重置围栏和危险区域
            if (camera == null) {
                return;
            }
            // Resets the area to the four normalized corners of the view, in the same
            // ",0,count,x,y…" layout commitAreaPoints builds. Fence mode resets the fence, and
            // every other mode resets the dangerous area.
            if ("fence".equals(flagAround)) {
                byte[] cmdData = EncryptUtils.INSTANCE.encryptIfEnabled("ADD_FENCE_AREA,0,4,0,0,0,1,1,0,1,1", camera.getIpAddress(), true).getBytes();
                camera.TK_sendIOCtrlToChannel(cameraChannel, 800, cmdData);
            } else {
                byte[] b = EncryptUtils.INSTANCE.encryptIfEnabled("DANGEROUS_AREA,0,4,0,0,0,1,1,0,1,1", camera.getIpAddress(), true).getBytes();
                camera.TK_sendIOCtrlToChannel(cameraChannel, 800, b);
            }
            isNeedSnap = true;
        } else if (id == R.id.monitor) {
            //非围栏非危险区域 点击事件
            if (!"fence".equals(flagAround) && !"dangerous".equals(flagAround)) {
                toggleControls(controlsVisible);
            }
        }
    }

    /**
     * Order matters: instance is set before the views are read, and the subscriber is registered
     * once they are.
     * initViews precedes readIntentExtras, which writes to the views. threadPool and audioManager
     * are only used by later user actions.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.baby_activity_liveview);
        setTransparentStatusBar();
        instance = this;
        initViews();
        EventBus.getDefault().register(this);
        readIntentExtras();
        if (!TrafficSpeedMonitor.isNetworkConnected()) {
            ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.no_net));
        }
        threadPool = new TaskExecutor(2, 3, 10000L);
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        volumeController = new VolumeObserver(this);
        volumeController.setVolumeChangeListener(this);
        volumeController.register();
        // Loaded last; only message 98 uses it, and that needs a finished snapshot.
        snapshotAnim = AnimationUtils.loadAnimation(instance, R.anim.snapshot_anim);
    }

    @Override
    public void onDestroy() {
        // Cleanup order: handler messages are removed before the timers stop, then the camera's
        // frame listener, the volume observer, EventBus and the shared resolution dialog are
        // released.
        if (mSpeedMonitor != null) {
            mSpeedMonitor.stopMonitoring();
        }
        mHandler.removeCallbacksAndMessages(null);
        if (anim_loading != null) {
            anim_loading.stop();
        }
        if (snapshotAnim != null) {
            snapshotAnim.cancel();
        }
        stopRecordTimer();
        stopRecordTimers();
        if (camera != null) {
            camera.TK_unRegisterFrameInfoListener();
        }
        volumeController.unregister();
        EventBus.getDefault().unregister(this);
        ResolutionDialog.getInstance(this).dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open instruction popup and shows the submit and cancel buttons,
        // consuming the key. Otherwise exitWithResult posts the state and finishes before the
        // default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
                submitIv.setVisibility(View.VISIBLE);
                cancelIv.setVisibility(View.VISIBLE);
                return true;
            }
            exitWithResult();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLiveViewAdjustDisplayLayoutSize(AdjustDisplayLayoutEvent messageEvent) {
        // Gesture instructions use the dark theme: no close icon, white text, and submit and
        // cancel are not shown afterwards.
        showInstructionPopup(DRAW_GESTURE_INSTRUCTION, R.drawable.live_view_dialog_draw_hand_gesture,
                R.string.init_gesture_tips, false, 0, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLiveViewSwitchClarityMessageEvent(SwitchClarityEvent messageEvent) {
        new StringBuilder().append("messageEvent.videoWidth=");
    }

    @Override
    public void onPause() {
        // Leaving the screen always mutes playback and marks VoiceState.mode 6; when microphone
        // permission is missing, listening and the playback flag are also cleared.
        if (isListening) {
            isListening = false;
            setMuted(true);
            voiceIv.setBackgroundResource(R.drawable.live_view_iv_voice_disable);
            VoiceState.mode = 6;
        }
        if (!PermissionHelper.hasMicrophonePermission(mActivity)) {
            resetVoiceState();
        }
        super.onPause();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onReceiveBabyFragmentStopRecord(SilentFlag stopRecord) {
        // Reached both from other screens and from this activity's own stop button. Stopping the
        // timer also resets recordElapsed to 0.
        if (stopRecord.silent) {
            mHandler.removeMessages(90);
            stopRecordTimer();
            isRecording = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Entry modes hide both toolbars and open the area instruction with postDelayed 100 ms, so
        // it shows after onStart returns. The reset button appears only when the matching flag is
        // "1"; the normal view shows the top bar and hides reset.
        if ("fence".equals(flagAround)) {
            camera_layout.setVisibility(View.GONE);
            cameraLayout.setVisibility(View.GONE);
            new Handler().postDelayed(() -> showFenceDialog(), 100);

            if ("1".equals(fenceFlag)) {
                resetIv.setVisibility(View.VISIBLE);
            } else {
                resetIv.setVisibility(View.GONE);
            }

        } else if ("dangerous".equals(flagAround)) {
            camera_layout.setVisibility(View.GONE);
            cameraLayout.setVisibility(View.GONE);
            new Handler().postDelayed(() -> showDangerousDialog(), 100);

            if ("1".equals(dangerousFlag)) {
                resetIv.setVisibility(View.VISIBLE);
            } else {
                resetIv.setVisibility(View.GONE);
            }

        } else {
            resetIv.setVisibility(View.GONE);
            camera_layout.setVisibility(View.VISIBLE);
        }
        super.onStart();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSwitchResolution(StreamTypeEvent resType) {
        // 640 and 1920 show the super label and 1280 the standard one; any other value leaves the
        // label. Removing the sticky event keeps it from being delivered again on the next
        // registration.
        switch (resType.resolution) {
            case 640:
                qualityButton.setText(qualityButtonTitleIds[0]);
                break;
            case 1280:
                qualityButton.setText(qualityButtonTitleIds[1]);
                break;
            case 1920:
                qualityButton.setText(qualityButtonTitleIds[0]);
                break;
        }
        EventBus.getDefault().removeStickyEvent(resType);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        // Returns false, so the events also go on to the monitor's own handling after pan, zoom
        // and swipe work here.
        if (view.getId() == R.id.monitor) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchDownY = event.getY();
                    touchPointers = 1;
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                    break;
                case MotionEvent.ACTION_UP: {
                    touchStartX = 0;
                    touchStartY = 0;
                    float y = event.getY();
                    // Swipe speed tiers use a third of the view height: on a 900 px view, step is
                    // 300, so a 200 px drag gives speed 1, 450 px gives 2 and 700 px gives 3. A
                    // drag under 50 px counts as a tap, and exactly 50 px keeps speed 3 but sends
                    // no command.
                    int measuredHeight = videoMonitor.getMeasuredHeight();
                    // 滑动速度按滑动距离占画面高度的比例分档
                    int moveSpeed = 3;
                    int step = measuredHeight / 3;
                    if (Math.abs(touchDownY - y) < 50) {
                        new StringBuilder().append("点击)").append(touchDownY - y);
                        if (!"fence".equals(flagAround) && !"dangerous".equals(flagAround)) {
                            toggleControls(controlsVisible);
                        }
                        moveSpeed = 0;
                    } else if (Math.abs(touchDownY - y) > 50 && Math.abs(touchDownY - y) <= step) {
                        moveSpeed = 1;
                    } else if (Math.abs(touchDownY - y) > step && Math.abs(touchDownY - y) <= step * 2) {
                        moveSpeed = 2;
                    }
                    // An upward swipe longer than 50 px sends type 1 and a downward one type 2;
                    // sendSlideCommand turns these into UP or DOWN according to flipMode.
                    if (touchDownY - y > 50) {
                        sendSlideCommand(1, moveSpeed);
                        new StringBuilder().append("上滑(从下向上滑动)").append(touchDownY - y);
                    } else if (y - touchDownY > 50) {
                        sendSlideCommand(2, moveSpeed);
                        new StringBuilder().append("下滑(从上向下滑动)").append(y - touchDownY);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    if (touchPointers == 1) {
                        // The stored start point moves on each event, so every move pans only by
                        // the distance since the last event.
                        panPreview(touchStartX - event.getX(), touchStartY - event.getY());
                        touchStartX = event.getX();
                        touchStartY = event.getY();
                    } else if (touchPointers == 2 && event.getPointerCount() == 2) {
                        // 双指缩放
                        double delta = pointerDistance(event) - pinchStartDistance;
                        pinchStartDistance += delta;
                        // The spread change is divided by the view width, so a 200 px spread on a
                        // 1000 px view adds 0.2 to the scale. Scales between 1 and 4 are applied,
                        // a result below 1 snaps to 1, and 4 or more leaves the zoom unchanged.
                        float scale = (float) (videoMonitor.getScaleX() + delta / videoMonitor.getWidth());
                        if (scale > 1 && scale < 4) {
                            setZoom(scale);
                        } else if (scale < 1) {
                            setZoom(1);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // The spread is measured when the second finger lands, and each move is
                    // compared with the one before it. touchPointers is reset to 1 only on
                    // ACTION_DOWN.
                    pinchStartDistance = pointerDistance(event);
                    touchPointers++;
                    break;
            }
        }
        return false;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder messageEvent) {
        // Device JSON replaces any field it carries, and null fields keep their current values.
        // The reset button is refreshed only when the fence flag changes in fence mode.
        dismissLoading();
        if (messageEvent.getLabel() != null && messageEvent.getLabel().length() > 0) {
            String json = messageEvent.getLabel();
            BabyTutkInfoBean bean = new Gson().fromJson(json, BabyTutkInfoBean.class);
            if (bean.getDANGER_ACTIVITY() != null && !dangerousFlag.equals(bean.getDANGER_ACTIVITY())) {
                dangerousFlag = bean.getDANGER_ACTIVITY();
            }
            if (bean.getFENCE_ACTIVITY() != null && !fenceFlag.equals(bean.getFENCE_ACTIVITY())) {
                fenceFlag = bean.getFENCE_ACTIVITY();
                if ("fence".equals(flagAround)) {
                    if (fenceFlag.equals("1")) {
                        resetIv.setVisibility(View.VISIBLE);
                    } else {
                        resetIv.setVisibility(View.GONE);
                    }
                }
            }
            if (bean.getDANGER_DISPLAY() != null) {
                dangerousDisplay = bean.getDANGER_DISPLAY();
            }
            if (bean.getFENCE() != null) {
                fenceData = bean.getFENCE();
            }
            if (bean.getFENCE_DISPLAY() != null) {
                fenceDisplay = bean.getFENCE_DISPLAY();
            }
            new StringBuilder().append("Live页面接收TUTK的baby_DISPLAY_FENCE ：").append(fenceDisplay);
            if (bean.getFH() != null) {
                flipMode = bean.getFH();
            }
            if (bean.getRES() != null) {
                deviceResolution = bean.getRES();
                applyResolution(deviceResolution);
            }
            // Temperature is redrawn only when the value and its unit both arrive, because the
            // colour ranges depend on the unit.
            if (bean.getTEMPERATURE() != null && bean.getTEMPERATURE_UNIT() != null) {
                temperature = bean.getTEMPERATURE();
                temperatureUnit = bean.getTEMPERATURE_UNIT();
                updateTemperature(temperature, temperatureUnit);
            }
            if (bean.getHUMIDITY() != null) {
                humidity = bean.getHUMIDITY();
                updateHumidity(humidity);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveLiveVideo(VisibleFlag flag) {  //开始视频
        // Attaches only once per activity and only if both camera and monitor exist; a visible
        // flag that arrives earlier is simply ignored.
        if (flag.isVisible()) {
            if (!videoAttached) {
                if (camera != null && videoMonitor != null) {
                    videoMonitor.TK_attachCamera(camera, cameraChannel);
                    videoAttached = true;
                    hideLoading();
                }
            }
        }

        // The VisibleFlag is removed as a sticky event even though this subscriber is not sticky,
        // so later sticky subscribers do not receive it again.
        EventBus.getDefault().removeStickyEvent(flag);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveVideo(ActiveFlag messageEvent) {
        // An active flag is posted again as a sticky VisibleFlag(true), which receiveLiveVideo
        // handles at once on the main thread.
        if (messageEvent.isActive()) {
            EventBus.getDefault().postSticky(new VisibleFlag(true));//显示视频
        }
    }
}
