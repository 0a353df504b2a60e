/*
 * Shows one camera channel full screen and turns gestures and button taps into encrypted text
 * commands sent to the device through TK_sendIOCtrlToChannel with code 800. The MyCamera object is
 * not built here: it arrives in a sticky EventBus KeyValueNode event, is attached to the
 * VideoMonitor view, and gets a frame-info listener whose packets are turned into Handler
 * messages. Device state comes back as JSON in LabelHolder events and refreshes the temperature,
 * humidity, resolution and area flags. All timer, camera-callback and frame work reaches the UI
 * through the one main-thread handler, keyed by message code. On the way out, exit and
 * onBackPressed return listening, speaking, recording and area state to the caller in a sticky
 * event and the result intent.
 */
package com.bridarex.babypro.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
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
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.babypro.view.DrawViewPro;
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
import com.blankj.utilcode.util.NetworkUtils;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.device.dialog.ResolutionDialog;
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

import app.config.AppConstants;
import app.permission.PermissionHelper;
import app.reminder.ActiveFlag;
import app.reminder.AdjustDisplayLayoutEvent;
import app.reminder.LabelHolder;
import app.reminder.KeyValueIndexed;
import app.reminder.KeyValueNode;
import app.reminder.StreamTypeEvent;
import app.reminder.SilentFlag;
import app.reminder.SwitchClarityEvent;
import app.reminder.VisibleFlag;


import audio.VolumeObserver;

import audio.VoiceState;
import command.CameraCommands;

import com.bridarex.baselib.util.ViewAnimUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
/**
 * 婴宝直播页
 */
public class BabyProLiveViewActivity extends BaseActivity implements
        ViewSwitcher.ViewFactory, View.OnTouchListener, View.OnClickListener, VolumeObserver.VolumeChangeListener {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
     * newer instance created first is not wiped; the snapshot animation callbacks read it through
     * getInstance.
     */
    @SuppressLint("StaticFieldLeak")
    public static BabyProLiveViewActivity instance;
    public VolumeObserver volumeObserver;

    /**
     * Stays null until initViews binds it; touch handling, zoom, pivot and area normalisation all
     * read its size and scale.
     */
    public VideoMonitor monitor = null;
    public TextView viewStatus;
    public ImageView imgMusic;
    public ImageView imgLight;
    public ImageView fullbackVideo;
    public ButtonM qualityButton;
    /**
     * Cleared together with mIsListening by resetVoiceFlags.
     */
    public boolean pendingFlag;
    /**
     * Either "picture" or "videoRecord"; it records which action onPermissionResult should run
     * once storage permission is granted.
     */
    public String pendingType;
    public ImageView voiceButton; // 声音控制
    public TextView tvTemperature;
    public TextView tvHumidity;
    public RelativeLayout rlTemper;
    public TextView tvTemperature01;
    public TextView tvHumidity01;
    /**
     * Display flags from the device JSON; onBackPressed returns them only when they are non-empty.
     */
    public String baby_display_fence;
    public String baby_display_dangerous;
    /*假动画相关*/
    public FrameAnimLoader frameAnimLoader;
    public FrameAnimLoader.FrameAnimPlayer player;
    /**
     * Filled by getCameraEvent. Every command path checks it for null, except startRecord and
     * stopRecording, which rely on their callers.
     */
    public MyCamera camera = null;
    public LinearLayout fullVideoLoadingLayout;
    public ImageView fullVideoLoadingView;
    public TextView fullVideoLoadingTips;
    /**
     * Becomes true the first time receiveLiveVideo attaches the camera, so later VisibleFlag
     * events do not attach it again.
     */
    public boolean nowVideoInActivity = false;
    /**
     * Counts detect-timer ticks while the loading overlay is up; stopDetectTimer resets it to 0.
     */
    public int detectTime;
    public Timer detectTimer;
    public TimerTask detectTimerTask;
    public RelativeLayout rl_shexiangji;
    public LinearLayout rl_camera;
    public ImageView imgSnapshot;
    public ImageView imgGallery; // 录像
    public ImageView ivFence;
    //实时录制
    public TextView fullRecordTime;
    public RelativeLayout fullRecordLayout;
    public String temperature;
    public String temperatureUnit;
    public String humidity;
    public ImageView iv_choose;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the last argument of
     * TK_startRecordingForChannel.
     */
    public final long TIME = 24 * 60 * 60 * 1000;
    /**
     * Last two-finger distance. ACTION_POINTER_DOWN seeds it and each pinch move replaces it, so
     * zoom changes step by step rather than from the gesture start.
     */
    public double firstFingerDis;
    /**
     * ACTION_DOWN sets it to 1 and each extra pointer adds one; only 1 (pan) and 2 (pinch) drive a
     * move.
     */
    public int touchCount = 0;
    /**
     * Divisor for the monitor height that sets the band size used to grade swipe length into
     * positions 1 and 2.
     */
    private static final int SCROOL_TOP = 3;
    public TrafficSpeedMonitor trafficSpeedMonitor;
    // 录制
    public boolean isRecording = false;
    // 快照
    public boolean isNeedSnap;
    public String recordPath;
    public Animation snapshotAnim;
    public ImageView snapShotIv;
    public String snapshotPath;
    /**
     * Runs recording start and stop off the main thread; each task posts its UI work back to
     * handler.
     */
    public TaskExecutor mThreadPoolExecutor;//限制线程池
    /**
     * AV channel taken from the intent; used for every command except the audio-format request in
     * getCameraEvent, which always goes to channel 0.
     */
    public int mChannel = 0;
    public ImageView ivReset;
    public DrawViewPro mDrawViewPro;
    public RelativeLayout rl_live_view;
    public View spaceLiveView;

    /**
     * Euclidean distance between the first two pointers, or 0 unless exactly two are down.
     * Example: fingers at (100,200) and (400,600) give dx -300, dy -400 and a distance of 500.
     */
    public final double getDistance(MotionEvent event) {
        if (event.getPointerCount() == 2) {//当有两个手指按在屏幕上时，计算两指之间的距离
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return Math.sqrt(x * x + y * y);
        }
        return 0;
    }

    /**
     * Y at ACTION_DOWN, compared with the Y at ACTION_UP to measure swipe length; featCentreX and
     * featCentreY hold the previous finger position for pan deltas.
     */
    public float startCentreY;
    public float featCentreX, featCentreY;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {
        if (arg0.getId() == R.id.monitor) {
            switch (arg1.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN://手指压下屏幕
                    startCentreY = arg1.getY();
                    touchCount = 1;
                    featCentreX = arg1.getX();
                    featCentreY = arg1.getY();
                    break;
                // One finger pans by moving the scale pivot. Two fingers zoom from the change in
                // their distance since the last event.
                case MotionEvent.ACTION_MOVE:
                    if (touchCount == 1) {
                        translateMonitor(featCentreX - arg1.getX(), featCentreY - arg1.getY());
                        featCentreX = arg1.getX();
                        featCentreY = arg1.getY();
                    } else if (touchCount == 2 && arg1.getPointerCount() == 2) {
                        double fingerDis = getDistance(arg1);
                        // movingDis is measured from the previous move event, or from the
                        // distance saved when the second finger went down.
                        double movingDis = fingerDis - firstFingerDis;
                        firstFingerDis = fingerDis;
                        // 要改变的缩放比例值，其主要作用就是将移动的距离转换成缩放的比例值
                        // 值范围在-1 ~ +无穷大之间。值为正数，则是放大，值为负数，则是缩小
                        float lg = (float) (monitor.getScaleX() + movingDis / monitor.getWidth()); // 根据缩放手势，返回本次绽放比例因子
                        if (lg > 1 && lg < 4) {
                            setZoom(lg);
                        } else if (lg < 1) {
                            setZoom(1);
                        }
                    }
                    break;
                // Saving the distance here lets the first pinch move compute its change from the
                // moment the second finger landed.
                case MotionEvent.ACTION_POINTER_DOWN://当用两个手指按在屏幕上时调用的事件
                    firstFingerDis = getDistance(arg1);
                    touchCount++;
                    break;
                // Grades the vertical travel into a position and sends a tilt command. Example
                // with a measured height of 900: the band is 300, so travel under 50 is a tap
                // (position 0), more than 50 up to 300 gives 1, more than 300 up to 600 gives 2,
                // and longer gives 3. Travel of exactly 50 keeps position 3, and nothing is sent
                // because both direction checks need more than 50.
                case MotionEvent.ACTION_UP:
                    featCentreX = 0;
                    featCentreY = 0;
                    float y2 = arg1.getY();
                    int mTopHeight = monitor.getMeasuredHeight() / SCROOL_TOP;
                    int position = 3;
                    if (Math.abs(startCentreY - y2) < 50) {
                        new StringBuilder().append("点击)").append(startCentreY - y2);
                        // While drawing a fence or danger area, a tap must not toggle the control
                        // bars.
                        if (!"fence".equals(aroutFlag) && !"dangerous".equals(aroutFlag)) {
                            setControlsVisible(ischecked);
                        }
                        position = 0;
                    } else if (Math.abs(startCentreY - y2) > 50 && Math.abs(startCentreY - y2) <= mTopHeight) {
                        position = 1;
                    } else if (Math.abs(startCentreY - y2) > mTopHeight && Math.abs(startCentreY - y2) <= mTopHeight * 2) {
                        position = 2;
                    }
                    // A finger moving up (start Y larger than end Y) sends type 1 and moving down
                    // sends type 2; sendDirection may swap these depending on FH.
                    if (startCentreY - y2 > 50) {
                        sendDirection(1, position);
                        new StringBuilder().append("上滑(从下向上滑动)").append(startCentreY - y2);
                    } else if ((y2 - startCentreY) > 50) {
                        sendDirection(2, position);
                        new StringBuilder().append("下滑(从上向下滑动)").append(y2 - startCentreY);
                    }
                    break;
            }
        }
        return false;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void setTemper(String temper, String unit) {
        if (!TextUtils.isEmpty(temper) && temper.matches("^[0-9]*$")) {
            int temp = Integer.parseInt(temper);
            Drawable temperat_dr1 = mActivity.getResources().getDrawable(R.drawable.ic_baby_temperatur_blue);
            int mcolor = mActivity.getResources().getColor(R.color.activity_myhb_tv_blue);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(temp);
            if ("0".equals(unit)) {
                stringBuilder.append("°C");
                if (temp >= 14 && temp <= 28) {
                    temperat_dr1 = mActivity.getResources().getDrawable(R.drawable.ic_baby_temperatur_blue);
                    mcolor = mActivity.getResources().getColor(R.color.activity_myhb_tv_blue);
                } else {
                    temperat_dr1 = mActivity.getResources().getDrawable(R.drawable.ic_baby_temperatur_red);
                    mcolor = mActivity.getResources().getColor(R.color.activity_myhb_tv_red);
                }
            } else if ("1".equals(unit)) {
                stringBuilder.append("°F");
                if (temp >= 57 && temp <= 82) {
                    temperat_dr1 = mActivity.getResources().getDrawable(R.drawable.ic_baby_temperatur_blue);
                    mcolor = mActivity.getResources().getColor(R.color.activity_myhb_tv_blue);
                } else {
                    temperat_dr1 = mActivity.getResources().getDrawable(R.drawable.ic_baby_temperatur_red);
                    mcolor = mActivity.getResources().getColor(R.color.activity_myhb_tv_red);
                }
            }

            tvTemperature.setText(stringBuilder);
            tvTemperature.setTextColor(mcolor);
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
            // intrinsic size first or the icon would not appear.
            temperat_dr1.setBounds(0, 0, temperat_dr1.getIntrinsicWidth(), temperat_dr1.getIntrinsicHeight());
            tvTemperature.setCompoundDrawables(temperat_dr1, null, null, null);
            // Both temperature labels always get the same text, colour and icon.
            tvTemperature01.setText(stringBuilder);
            tvTemperature01.setTextColor(mcolor);
            temperat_dr1.setBounds(0, 0, temperat_dr1.getIntrinsicWidth(), temperat_dr1.getIntrinsicHeight());
            tvTemperature01.setCompoundDrawables(temperat_dr1, null, null, null);
        } else {
            Drawable temperat_dr1 = mActivity.getResources().getDrawable(R.drawable.ic_baby_temperatur_blue);
            int mcolor = mActivity.getResources().getColor(R.color.activity_myhb_tv_blue);
            tvTemperature.setText("--");
            tvTemperature.setTextColor(mcolor);
            temperat_dr1.setBounds(0, 0, temperat_dr1.getIntrinsicWidth(), temperat_dr1.getIntrinsicHeight());
            tvTemperature.setCompoundDrawables(temperat_dr1, null, null, null);
            tvTemperature01.setText("--");
            tvTemperature01.setTextColor(mcolor);
            temperat_dr1.setBounds(0, 0, temperat_dr1.getIntrinsicWidth(), temperat_dr1.getIntrinsicHeight());
            tvTemperature01.setCompoundDrawables(temperat_dr1, null, null, null);
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void setHumidity(String temper) {
        if (!TextUtils.isEmpty(temper) && temper.matches("^[0-9]*$")) {
            int temp = Integer.parseInt(temper);
            Drawable humidity_dr1;
            int mcolor;
            if (temp >= 40 && temp <= 80) {
                humidity_dr1 = mActivity.getResources().getDrawable(R.drawable.ic_baby_humidity_blue);
                mcolor = mActivity.getResources().getColor(R.color.activity_myhb_tv_blue);
            } else {
                humidity_dr1 = mActivity.getResources().getDrawable(R.drawable.ic_baby_humidity_red);
                mcolor = mActivity.getResources().getColor(R.color.activity_myhb_tv_red);
            }
            tvHumidity.setText(temp + "%");
            tvHumidity.setTextColor(mcolor);
            humidity_dr1.setBounds(0, 0, humidity_dr1.getIntrinsicWidth(), humidity_dr1.getIntrinsicHeight());
            tvHumidity.setCompoundDrawables(humidity_dr1, null, null, null);
            tvHumidity01.setText(temp + "%");
            tvHumidity01.setTextColor(mcolor);
            humidity_dr1.setBounds(0, 0, humidity_dr1.getIntrinsicWidth(), humidity_dr1.getIntrinsicHeight());
            tvHumidity01.setCompoundDrawables(humidity_dr1, null, null, null);
        } else {
            Drawable humidity_dr1 = mActivity.getResources().getDrawable(R.drawable.ic_baby_humidity_blue);
            int mcolor = mActivity.getResources().getColor(R.color.activity_myhb_tv_blue);
            tvHumidity.setText("--");
            tvHumidity.setTextColor(mcolor);
            humidity_dr1.setBounds(0, 0, humidity_dr1.getIntrinsicWidth(), humidity_dr1.getIntrinsicHeight());
            tvHumidity.setCompoundDrawables(humidity_dr1, null, null, null);
            tvHumidity01.setText("--");
            tvHumidity01.setTextColor(mcolor);
            tvHumidity01.setCompoundDrawables(humidity_dr1, null, null, null);
        }
    }

    /**
     * Fence data string from the intent or the device JSON, handed back unchanged by
     * onBackPressed.
     */
    public String fence;
    /**
     * Set to "1" when the fence is active; onStart and receiveIOCtrlMessage then show the reset
     * button in fence mode.
     */
    public String fence_flag = "";
    public String dangerous_flag = "";
    //用于标识画电子栅栏
    public String aroutFlag;
    /**
     * "0" keeps swipe directions as they are; any other value swaps UP and DOWN in sendDirection.
     */
    public String FH = "";
    /**
     * Seconds shown in the recording label; message 90 raises it by one, and stopRecordTimer sets
     * it back to 0.
     */
    public int recordLen;
    /**
     * Device resolution text; applyResolution maps "360" and "1080" onto the quality button.
     */
    public String res_str;


    /*选择分辨率的时候用到*/
    public int[] resStr = new int[]{R.string.live_view_stream_quality_super, R.string.live_view_stream_quality_standard};
    public int res = 0;
    public ImageView ivSubmit;//提交按钮
    public ImageView ivCancel;//取消按钮
    public boolean isSpeaking;
    /**
     * True while live audio is unmuted; it starts from the caller's value and is returned on exit.
     */
    public boolean mIsListening;//调用fragment默认传值过来音频值

    /**
     * Order matters: views are bound before initData writes to them, and EventBus registration
     * comes before initData. A sticky camera event that has already been posted is therefore
     * delivered during register on the main thread and can set camera before initListeners
     * attaches it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保持亮屏
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.babypro_activity_liveview);
        setTransparentStatusBar();
        instance = this;
        initViews();
        EventBus.getDefault().register(this);
        initData();
        if (!NetworkUtils.isConnected()) {
            ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.no_net));
        }
        // Two core threads, at most three, and a 10000 ms argument; only recording tasks use it.
        mThreadPoolExecutor = new TaskExecutor(2, 3, 10000L);
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        volumeObserver = new VolumeObserver(this);
        volumeObserver.setVolumeChangeListener(this);
        // From here on, volume changes reach onVolumeChanged and update the voice button.
        volumeObserver.register();
        // Loaded once and reused for every snapshot preview in message 98.
        snapshotAnim = AnimationUtils.loadAnimation(instance, R.anim.snapshot_anim);
    }

    /**
     * Must run before initData and initListeners, which dereference these views without null
     * checks.
     */
    private void initViews() {
        snapShotIv = findViewById(R.id.snapShotIv);
        imgMusic = findViewById(R.id.imgMusic);
        imgLight = findViewById(R.id.imgLight);
        spaceLiveView = findViewById(R.id.space_live_view);
        rl_live_view = (RelativeLayout) findViewById(R.id.rl_live_view);
        fullbackVideo = findViewById(R.id.fullback_video);
        imgSnapshot = findViewById(R.id.imgSnapshot);
        imgGallery = findViewById(R.id.imgGallery);
        viewStatus = findViewById(R.id.tv_jump);
        iv_choose = findViewById(R.id.iv_choose);
        rl_camera = findViewById(R.id.rl_camera);
        rl_shexiangji = findViewById(R.id.rl_shexiangji);
        ivSubmit = findViewById(R.id.iv_tijiao);
        ivCancel = findViewById(R.id.iv_quxiao);
        ivFence = findViewById(R.id.iv_fence);
        mDrawViewPro = (DrawViewPro) findViewById(R.id.pro_myTestView);
        voiceButton = findViewById(R.id.btn_local_voice);
        qualityButton = findViewById(R.id.qualitychange_bt);
        fullRecordTime = findViewById(R.id.fullRecord_time);
        fullRecordLayout = findViewById(R.id.fullRecord_layout);
        tvTemperature = findViewById(R.id.tv_temperatur);
        tvHumidity = findViewById(R.id.tv_humidity);
        monitor = findViewById(R.id.monitor);
        rlTemper = findViewById(R.id.rl_temper);
        tvTemperature01 = findViewById(R.id.tv_temperatur01);
        tvHumidity01 = findViewById(R.id.tv_humidity01);
        ivFullBack = findViewById(R.id.iv_full_back);
        ivReset = findViewById(R.id.iv_reset);
        fullVideoLoadingLayout = findViewById(R.id.fullVideoLoadingLayout);
        fullVideoLoadingView = findViewById(R.id.fullVideoLoadingView);
        fullVideoLoadingTips = findViewById(R.id.fullVideoLoadingTips);
    }

    /**
     * Finishes the activity when there is no intent or no extras, skipping listener setup and the
     * loading overlay. Otherwise it restores the half-screen state: name, area flags, sensor
     * readings, audio and recording status, and permission values.
     */
    private void initData() {
        Intent intent = this.getIntent();
        if (intent == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }
        mChannel = bundle.getInt("camera_channel");
        String name = bundle.getString("dev_nickname");
        res_str = bundle.getString("dev_res");
        FH = bundle.getString("FH", "0");
        fence = bundle.getString("baby_FENCE", "");
        fence_flag = bundle.getString("isFence", "");
        dangerous_flag = bundle.getString("isDangerous", "");
        temperature = bundle.getString("baby_TEMPERATURE", "0");
        temperatureUnit = bundle.getString("baby_TEMPERATURE_UNIT", "0");
        humidity = bundle.getString("baby_HUMIDITY", "0");
        isSpeaking = bundle.getBoolean("isSpeaking", false);
        mIsListening = bundle.getBoolean("mIsListening", false);
        isRecording = bundle.getBoolean("recording", false);
        boolean isConnected = bundle.getBoolean("connect", false);
        recordTime = bundle.getInt("record_time", 0);
        aroutFlag = bundle.getString("FLAG_AROUT");
        permissionStatus = bundle.getInt("permissionStatus");
        babyVoicePermission = bundle.getInt("babyVoicePermission");
        viewStatus.setText(name);

        setTemper(temperature, temperatureUnit);
        setHumidity(humidity);

        // Voice, record and snapshot buttons only take clicks if the caller reported a live
        // connection.
        if (isConnected) {
            voiceButton.setClickable(true);
            imgGallery.setClickable(true);
            imgSnapshot.setClickable(true);
        } else {
            voiceButton.setClickable(false);
            imgGallery.setClickable(false);
            imgSnapshot.setClickable(false);
        }
        if (mIsListening) {
            voiceButton.setBackgroundResource(R.drawable.live_view_iv_voice_enable);
        } else {
            voiceButton.setBackgroundResource(R.drawable.live_view_iv_voice_disable);
        }

        if (isRecording) {
            imgGallery.setBackgroundResource(R.drawable.live_view_iv_record_disable);
            fullRecordLayout.setVisibility(View.VISIBLE);
            fullRecordTime.setText(DateTimeHelper.formatDuration(recordTime));

            // Clears any queued per-second ticks from a previous timer before restarting the
            // count.
            if (handler != null) {
                handler.removeMessages(90);
            }
            // stopRecordTimer sets recordLen to 0, so the carried-over recordTime must be assigned
            // after it and before the timer restarts.
            stopRecordTimer();
            recordLen = recordTime;
            startRecordTimer();
        } else {
            if (handler != null) {
                handler.removeMessages(90);
            }
            stopRecordTimer();
            imgGallery.setBackgroundResource(R.drawable.live_view_iv_record_enable);
            fullRecordLayout.setVisibility(View.GONE);
        }

        // During onCreate the view has not been laid out yet, so its width and height are 0 and
        // the pivot starts at (0,0).
        resetZoom();
        printScreenSize();
        initListeners();
        checkOnline();
    }

    private void printScreenSize() {
        LogUtils2.info("widthPixels=" + getResources().getDisplayMetrics().widthPixels);
        LogUtils2.info("heightPixels=" + getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * Sends "CHECK_ONLINE" with code 800, encrypted by encryptIfEnabled using the camera's IP
     * address; does nothing while camera is null.
     */
    public final void checkOnline() {
        if (camera != null) {
            camera.TK_sendIOCtrlToChannel(mChannel, 800,
                    EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", camera.getIpAddress(), true).getBytes());
        }
    }

    /**
     * Sets the window to full screen, applies the initial resolution label and wires every button
     * to onClick. It then shows the loading overlay, starts the detect timer 3 s later and starts
     * traffic monitoring. The camera is attached only if getCameraEvent has already set it.
     */
    private void initListeners() {
        // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        applyResolution(res_str);

        qualityButton.setOnClickListener(this);
        ivSubmit.setOnClickListener(this);
        ivCancel.setOnClickListener(this);
        iv_choose.setOnClickListener(this);
        ivFence.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        imgSnapshot.setOnClickListener(this);
        fullbackVideo.setOnClickListener(this);
        imgLight.setOnClickListener(this);
        imgMusic.setOnClickListener(this);
        ivFullBack.setOnClickListener(this);
        ivReset.setOnClickListener(this);
        rl_shexiangji.setOnClickListener(this);
        rl_camera.setOnClickListener(this);

        showLoading();
        handler.postDelayed(
                this::startDetectTimer,
                3 * 1000);

        // The monitor is handed this activity's handler.
        trafficSpeedMonitor = new TrafficSpeedMonitor(this, handler);
        trafficSpeedMonitor.startMonitoring();

        if (null != monitor && null != camera) {
            monitor.setClickable(true);//增加手势缩放
            monitor.setOnTouchListener(this);
            monitor.TK_attachCamera(camera, mChannel);
            // Touch handling is installed only when a camera is attached, so panning, zooming and
            // swipes are inactive otherwise.
            CameraCommands.sendCommand(camera, "start");
        }
    }



    /**
     * Posts the current listening, speaking and recording state plus the elapsed seconds as a
     * sticky KeyValueIndexed event, so a receiver registered later still gets it. onBackPressed
     * then sets the result and finishes.
     */
    public final void exit() {
        Map<String, Object> map = new HashMap<>();
        map.put("listening", mIsListening);
        map.put("speaking", isSpeaking);
        map.put("recording", isRecording);
        new StringBuilder().append("全屏传递半屏的参数 音频 :").append(mIsListening);
        new StringBuilder().append("fromfrag_record_time:").append(recordTime).append("---time:").append(recordLen);
        EventBus.getDefault().postSticky(new KeyValueIndexed("boolean", map, recordLen));
        onBackPressed();
    }

    //快照
    public final void snapShot() {
        // The listener is set before the snapshot request so that OnSnapshotComplete can reach
        // this activity; the path is built from the camera's nickname.
        if (camera != null) {
            snapshotPath = FilePathUtil.createPhotoFilePath(mActivity, camera.getDeviceNickname());
            camera.TK_setCameraListener(cameraListener);
            camera.TK_setSnapshot(mChannel, snapshotPath);
        }
    }

    //抓拍完成回调
    public InterfaceCtrl.SimpleCameraListener cameraListener = new InterfaceCtrl.SimpleCameraListener() {
        @Override
        public void OnSnapshotComplete() {
            MediaScannerConnection.scanFile(BabyProLiveViewActivity.this, new String[]{snapshotPath}, new String[]{"image/*"}, (path, uri) -> {
                Message msg = handler.obtainMessage();
                msg.what = 98;
                handler.sendMessage(msg);

                MediaFileDBUtils.notifyVideoChanged(snapshotPath);
            });
        }
    };
    // 录制
    public final void startRecord() {
        fullRecordLayout.setVisibility(View.VISIBLE);
        isRecording = true;
        fullRecordTime.setText("00:00");
        // 获取录制保存的地址
        String recordDirPath = AppConstants.videoRootDir + File.separator + SpUtils.getString(mActivity, "PHONE") + File.separator + camera.getDeviceNickname();
        com.blankj.utilcode.util.FileUtils.createOrExistsDir(recordDirPath);
        recordPath = recordDirPath + File.separator + MediaFileNameHelper.createMediaFileName(true);
        mThreadPoolExecutor.submit(this::startRecordingTask);

        imgGallery.setBackgroundResource(R.drawable.live_view_iv_record_disable);
    }
    /**
     * Runs on the executor. On success it clears the camera listener, stores the thumbnail path
     * and restarts the seconds timer on the main thread, which counts from 0 because
     * stopRecordTimer resets recordLen. On failure it reverts the recording UI through the
     * handler.
     */
    public final void startRecordingTask() {
        if (camera != null) {
            if (camera.TK_startRecordingForChannel(recordPath, true, 0, TIME)) {
                camera.TK_setCameraListener(null);
                camera.setThumbnailPath(recordPath, this);
                handler.post(() -> {
                    handler.removeMessages(90);
                    stopRecordTimer();
                    startRecordTimer();
                });
            } else {
                handler.post(() -> {
                    isRecording = false;
                    fullRecordLayout.setVisibility(View.GONE);
                    imgGallery.setBackgroundResource(R.drawable.live_view_iv_record_enable);
                });
            }
        }
    }

    /**
     * 停止录像
     */
    private void stopRecording() {
        try {
            camera.TK_stopRecording(mChannel);
            handler.post(() -> {
                handler.removeMessages(90);
                stopRecordTimer();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True while the top and bottom control bars are visible; setControlsVisible flips it.
     */
    public boolean ischecked = true;//用于控制画面顶部导航条的显示

    /**
     * Flips the check state of the clicked CheckedTextView; the caller must pass a CheckedTextView
     * or the cast fails.
     */
    public static void toggleChecked(View v) {
        CheckedTextView checked = (CheckedTextView) v;
        if (checked.isChecked()) {
            checked.setChecked(false);
        } else {
            checked.setChecked(true);
        }
    }

    //全屏操作使用
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Ticks arrive once a second only while loading is active. The fourth tick pushes
                // detectTime to 4, which is past 3: started 3 s after initListeners, with the
                // first tick 1 s later, the overlay is hidden about 7 s in if nothing else hides
                // it first.
                case 4:
                    detectTime++;
                    if (detectTime > 3) {
                        hideLoading();
                        stopDetectTimer();
                    }
                    break;
                // Sent by handleIoctrlPacket. It ends loading and unregisters the frame listener,
                // so later packets no longer reach onFrame.
                case 5:
                    hideLoading();
                    stopDetectTimer();
                    if (camera != null)
                        camera.TK_unRegisterFrameInfoListener();
                    break;
                // One tick per second from the recording timer; the label shows the total
                // formatted by formatDuration.
                case 90:
                    recordLen++;
                    fullRecordTime.setText(DateTimeHelper.formatDuration(recordLen));
                    new StringBuilder().append("上面：").append(DateTimeHelper.formatDuration(recordLen));
                    break;
                // Shows the snapshot preview. The image is loaded when the animation starts; at
                // the end it is cleared and hidden, and a success toast appears.
                case 98:
                    snapShotIv.setVisibility(View.VISIBLE);
                    snapShotIv.startAnimation(snapshotAnim);
                    snapshotAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation arg0) {
                            GlideImageLoader.loadImageSimple(BabyProLiveViewActivity.getInstance(), snapshotPath, snapShotIv);

                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            snapShotIv.setImageDrawable(null);
                            snapShotIv.setVisibility(View.GONE);
                            ToastUtil.showBottom2(BabyProLiveViewActivity.getInstance(), BabyProLiveViewActivity.this.getResources().getString(R.string.toast_snapshot_ok));
                        }
                    });
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The current volume is read before unmuting. If it was 0, the music stream is raised to half
     * its maximum with the system volume UI shown; for a maximum of 15 that gives 7 by integer
     * division.
     */
    public final void setMute(boolean isMute) {
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (isMute) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        } else { // 取消静音
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            if (curVolume == 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, AudioManager.FLAG_SHOW_UI);
            }
        }
    }

    /**
     * Blocked while recording. taskId 0 sends "CHANGE_RESOLUTION,1080" and selects label 0; taskId
     * 2 sends "CHANGE_RESOLUTION,360" and selects label 1. Any other id sends nothing and only
     * shows the FHD toast.
     */
    public final void changeResolution(int taskId) {
        if (camera == null)
            return;
        if (isRecording) {
            ToastUtil.showCenter(this, getResources().getString(R.string.live_view_record_resolution_block));
            return;
        }
        String noti;
        if (taskId == 0) {
            sendCommand("CHANGE_RESOLUTION,1080");
            setSize(taskId);
            noti = getResources().getString(R.string.live_view_switching_to_fhd_please_wait);
        } else if (taskId == 2) {
            sendCommand("CHANGE_RESOLUTION,360");
            setSize(1);
            noti = getResources().getString(R.string.live_view_switching_to_sd_please_wait);
        } else {
            noti = getResources().getString(R.string.live_view_switching_to_fhd_please_wait);
        }

        ToastUtil.showBottom2(this, noti);
    }

    /**
     * Encrypts the command text against the camera's IP address and sends it with code 800 on
     * mChannel.
     */
    private void sendCommand(String command) {
        if (camera != null) {
            EncryptUtils encryptUtils = EncryptUtils.INSTANCE;
            camera.TK_sendIOCtrlToChannel(mChannel, 800, encryptUtils.encryptIfEnabled(command, camera.getIpAddress(), true).getBytes());
        }
    }

    /**
     * Both are created lazily in startRecordTimer and set to null in stopRecordTimer, so each
     * restart builds a new Timer and task; a cancelled Timer cannot be scheduled again.
     */
    public TimerTask recordingTask;
    public Timer recordingTimer;

    /**
     * Stops every source of handler messages and timers first, so no callback touches views after
     * teardown; then it unregisters observers and events, dismisses the shared resolution dialog
     * and detaches the frame listener.
     */
    @Override
    public void onDestroy() {
        if (trafficSpeedMonitor != null) {
            trafficSpeedMonitor.stopMonitoring();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (player != null) {
            player.stop();
        }
        if (snapshotAnim != null) {
            snapshotAnim.cancel();
        }
        stopRecordTimer();
        stopDetectTimer();

        volumeObserver.unregister();
        EventBus.getDefault().unregister(this);
        ResolutionDialog.getInstance(this).dismiss();
        if (camera != null) {
            camera.TK_unRegisterFrameInfoListener();
        }
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onPause() {
        if (mIsListening) { // 如果关闭声音
            mIsListening = false;
            setMute(true);
            voiceButton.setBackgroundResource(R.drawable.live_view_iv_voice_disable);
            VoiceState.mode = 6;
        }

        // Without microphone permission the listening and pending flags are cleared.
        if (!PermissionHelper.hasMicrophonePermission(mActivity)) {
            resetVoiceFlags();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * In fence or danger mode both control bars are hidden and draw mode opens 100 ms later
     * through a new main-thread Handler. The reset button appears only when that mode's flag is
     * "1"; in normal mode it is hidden and the bottom bar shown.
     */
    @Override
    public void onStart() {
        if ("fence".equals(aroutFlag)) {
            rl_shexiangji.setVisibility(View.GONE);
            rl_camera.setVisibility(View.GONE);
            new Handler().postDelayed(this::showFenceInstruction, 100);
            if ("1".equals(fence_flag)) {
                ivReset.setVisibility(View.VISIBLE);
            } else {
                ivReset.setVisibility(View.GONE);
            }
        } else if ("dangerous".equals(aroutFlag)) {
            rl_shexiangji.setVisibility(View.GONE);
            rl_camera.setVisibility(View.GONE);
            new Handler().postDelayed(this::showDangerousInstruction, 100);
            if ("1".equals(dangerous_flag)) {
                ivReset.setVisibility(View.VISIBLE);
            } else {
                ivReset.setVisibility(View.GONE);
            }
        } else {
            ivReset.setVisibility(View.GONE);
            rl_shexiangji.setVisibility(View.VISIBLE);
        }
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(res_str))
            bundle.putString("dev_res", res_str);
        if (!TextUtils.isEmpty(FH))
            bundle.putString("FH", FH);
        if (!TextUtils.isEmpty(dangerous_flag))
            bundle.putString("isDangerous", dangerous_flag);
        if (!TextUtils.isEmpty(fence_flag))
            bundle.putString("isFence", fence_flag);
        if (!TextUtils.isEmpty(fence))
            bundle.putString("baby_FENCE", fence);
        if (!TextUtils.isEmpty(baby_display_fence))
            bundle.putString("isShowFence", baby_display_fence);
        if (!TextUtils.isEmpty(baby_display_dangerous))
            bundle.putString("isShowDangerous", baby_display_dangerous);

        Intent data = new Intent().putExtras(bundle);
        data.putExtra("isSpeaking", isSpeaking);
        data.putExtra("mIsListening", mIsListening);
        data.putExtra("isNeedSnap", isNeedSnap);
        setResult(RESULT_OK, data);
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 如果弹窗是显示之后,点击DPAD键，则弹窗消失
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
                ivSubmit.setVisibility(View.VISIBLE);
                ivCancel.setVisibility(View.VISIBLE);
                return true;
            } else {
                exit();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resets the zoom to 1 and centres the pivot; the shift by 1 halves the size, e.g. 1080 × 600
     * gives a pivot of (540, 300).
     */
    public void resetZoom() {
        if (monitor != null) {
            monitor.setScaleX(1);
            monitor.setScaleY(1);
            setPivot(monitor.getWidth() >> 1, monitor.getHeight() >> 1);
        }
    }

    public void setPivot(float x, float y) {
        monitor.setPivotX(x);
        monitor.setPivotY(y);
    }

    /**
     * dx and dy are previous minus current, so the pivot moves against the finger. Example: pivot x
     * 540 dragged by dx -600 gives -60, which is set to 0.
     */
    public final void translateMonitor(float dx, float dy) {
        float x = monitor.getPivotX() + dx;
        float y = monitor.getPivotY() + dy;

        // Clamps the pivot to the view. A negative coordinate becomes 0 and one past the width or
        // height becomes that edge; a coordinate of exactly 0 falls through to the last branch.
        // Example: pivot (900, 50) in a 1000 × 600 view with dx 200 and dy -100 gives (1100, -50),
        // which becomes (1000, 0).
        if (x < 0 && y < 0) {
            x = 0;
            y = 0;
        } else if (x > 0 && y < 0) {
            x = x > monitor.getWidth() ? monitor.getWidth() : x;
            y = 0;
        } else if (x < 0 && y > 0) {
            x = 0;
            y = y > monitor.getHeight() ? monitor.getHeight() : y;
        } else {
            x = x > monitor.getWidth() ? monitor.getWidth() : x;
            y = y > monitor.getHeight() ? monitor.getHeight() : y;
        }
        setPivot(x, y);
    }

    /*全屏页面的导航条显示*/
    public final void setControlsVisible(boolean ischecked) {
        if (ischecked) {
            this.ischecked = false;
            ViewAnimUtils.hideWithAnim(rl_shexiangji, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L);
            ViewAnimUtils.hideWithAnim(rl_camera, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L);
        } else {
            this.ischecked = true;
            ViewAnimUtils.showWithAnim(rl_shexiangji, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L);
            ViewAnimUtils.showWithAnim(rl_camera, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L);
            rlTemper.setVisibility(View.GONE);
        }

    }

    public void setZoom(float scale) {
        monitor.setScaleX(scale);
        monitor.setScaleY(scale);
    }

    /**
     * flag indexes resStr, so only 0 and 1 are valid; the index is also passed to the resolution
     * dialog as the current choice.
     */
    public final void setSize(int flag) {
        res = flag;
        qualityButton.setText(resStr[res]);
    }

    // 根据设备分辨率更新清晰度按钮
    public final void applyResolution(String resolution) {
        if (!TextUtils.isEmpty(resolution)) {
            if ("360".equals(resolution)) {
                setSize(1);
            } else if ("1080".equals(resolution)) {
                setSize(0);
            }
        } else {
            setSize(0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (popup != null && popup.isShowing())
            return false;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        if (camera != null) {
            camera.setPlayState(0);
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgGallery) {
            if (camera != null) {
                if (isRecording) { // 录制中
                    // The flag is cleared on the main thread first, so the timer stops sending
                    // ticks; the device stop runs on the executor. The sticky SilentFlag also
                    // reaches this activity's own subscriber, which stops the timer.
                    isRecording = false;
                    mThreadPoolExecutor.submit(this::stopRecording);
                    fullRecordLayout.setVisibility(View.GONE);
                    ToastUtil.showBottom2(this, getResources().getString(R.string.toast_record_ok));
                    imgGallery.setBackgroundResource(R.drawable.live_view_iv_record_enable);
                    MediaFileDBUtils.notifyImageChanged(recordPath);
                    EventBus.getDefault().postSticky(new SilentFlag(true));
                } else {
                    // Starting a recording or snapshot needs mounted external storage and storage
                    // permission; pendingType tells onPermissionResult which action to run.
                    if (ScreenUtils.isExternalStorageMounted()) {
                        pendingType = "videoRecord";
                        requestStorageAndAct();
                    } else
                        ToastUtil.showBottom2(mActivity, getString(R.string.tips_no_sdcard));
                }
            }
        } else if (v.getId() == R.id.imgSnapshot) {
            if (camera != null) {
                if (ScreenUtils.isExternalStorageMounted()) {
                    pendingType = "picture";
                    requestStorageAndAct();
                } else {
                    ToastUtil.showBottom2(this, mActivity.getResources().getString(R.string.tips_no_sdcard));
                }
            }
        } else if (v.getId() == R.id.qualitychange_bt) {
            showDialog();
        } else if (v.getId() == R.id.iv_choose) {
            // Danger areas use draw flag 1 and fences flag 3; both are polygons sent by
            // sendAreaPoints.
            startDrawMode(1, R.drawable.live_view_dialog_draw_dangerous_area, R.string.baby_dangerous_tips, R.string.dangerous_local);
        } else if (v.getId() == R.id.iv_fence) {
            startDrawMode(3, R.drawable.live_view_dialog_draw_fence_area, R.string.baby_fence_tips, R.string.baby_fence);
        } else if (v.getId() == R.id.iv_quxiao) {
            // In fence or danger mode, cancel with three or more points only clears the drawing so
            // the user can redraw. With fewer points it clears and leaves the page.
            if ("fence".equals(aroutFlag) || "dangerous".equals(aroutFlag)) {
                ArrayList<Point> points = DrawViewPro.getPoints();
                if (points.size() >= 3) {
                    mDrawViewPro.clearPoints();
                    mDrawViewPro.clearUnTrackedRect();
                } else {
                    //取消电子栅栏
                    mDrawViewPro.clearPoints();
                    mDrawViewPro.clearUnTrackedRect();
                    onBackPressed();
                }
            } else if (popup != null && popup.isShowing()) {

            } else {
                if (isShowDrawView) {
                    mDrawViewPro.clearPoints();
                    mDrawViewPro.clearUnTrackedRect();
                }

                hideDrawViews();
            }
        } else if (v.getId() == R.id.iv_tijiao) {
            // Submit checks the shape for the current draw flag: polygons need at least three
            // points and flag 2 needs a rectangle. After sending, it hides the draw layer. For
            // flags 1 and 3, sendAreaPoints has already called onBackPressed by the time these
            // lines run.
            rl_camera.setVisibility(View.GONE);
            rl_shexiangji.setVisibility(View.GONE);
            if (popup != null && popup.isShowing())
                return;
            if (mDrawViewPro.getFlag() == 1) {
                ArrayList<Point> points = DrawViewPro.getPoints();
                if (points.size() < 3) {
                    ToastUtil.showBottom2(this
                            , mActivity.getResources().getString(R.string.live_view_activity_commit_motion_detection_area_prompt));
                    return;
                }
                sendAreaPoints(points, 1);
            }
            if (mDrawViewPro.getFlag() == 2) {
                RectF rectF = mDrawViewPro.getRectF();
                if (rectF == null) {
                    ToastUtil.showBottom2(this
                            , mActivity.getResources().getString(R.string.baby_dangerous_tips_commit));
                    return;
                }
                sendRectArea(rectF);
            }
            if (mDrawViewPro.getFlag() == 3) {
                ArrayList<Point> points = DrawViewPro.getPoints();
                if (points.size() < 3) {
                    ToastUtil.showBottom2(this
                            , mActivity.getResources().getString(R.string.live_view_activity_commit_motion_detection_area_prompt));
                    return;
                }

                sendAreaPoints(points, 3);
            }

            ivSubmit.setVisibility(View.GONE);
            ivCancel.setVisibility(View.GONE);
            mDrawViewPro.clearPoints();
            mDrawViewPro.clearUnTrackedRect();
            mDrawViewPro.setVisibility(View.GONE);
            isShowDrawView = false;

        } else if (v.getId() == R.id.btn_local_voice) {
            // Either permission value being 0 allows the toggle; otherwise an authorisation toast
            // is shown. Turning sound on uses VoiceState.mode 5 and turning it off uses 6.
            if (permissionStatus == 0 || babyVoicePermission == 0) {
                if (!mIsListening) {
                    mIsListening = true;
                    setMute(false);
                    voiceButton.setBackgroundResource(R.drawable.live_view_iv_voice_enable);
                    VoiceState.mode = 5;
                } else {
                    mIsListening = false;
                    setMute(true);
                    voiceButton.setBackgroundResource(R.drawable.live_view_iv_voice_disable);
                    VoiceState.mode = 6;
                }
            } else {
                ToastUtil.showBottom2(mActivity, getString(R.string.account_authorization));
            }

        } else if (v.getId() == R.id.fullback_video) {
            exit();
        } else if (v.getId() == R.id.imgMusic) {
            // Music and light only flip a local flag, icon and toast here.
            if (isMusicOn) {
                isMusicOn = false;
                imgMusic.setBackgroundResource(R.drawable.ic_music);
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.music_close));
            } else {
                isMusicOn = true;
                imgMusic.setBackgroundResource(R.drawable.ic_music_press);
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.music_open));
            }

        } else if (v.getId() == R.id.imgLight) {
            if (isLightOn) {
                isLightOn = false;
                imgLight.setBackgroundResource(R.drawable.ic_light_night);
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.led_off));
            } else {
                isLightOn = true;
                imgLight.setBackgroundResource(R.drawable.ic_light_night_press);
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.led_on));
            }

        } else if (v.getId() == R.id.monitor) {
            if (!"fence".equals(aroutFlag) && !"dangerous".equals(aroutFlag)) {
                setControlsVisible(ischecked);
            }
        } else if (v.getId() == R.id.iv_full_back) {
            onBackPressed();
        } else if (v.getId() == R.id.iv_reset) {
            if (camera != null) {
                // The fixed area string follows the layout sendAreaPoints builds: a 0, a count of
                // 4, then four normalised points (0,0), (0,1), (1,0), (1,1) spanning the whole
                // view. isNeedSnap is then returned to the caller through onBackPressed.
                if ("fence".equals(aroutFlag)) {
                    camera.TK_sendIOCtrlToChannel(mChannel, 800,
                            EncryptUtils.INSTANCE.encryptIfEnabled("ADD_FENCE_AREA,0,4,0,0,0,1,1,0,1,1", camera.getIpAddress(), true).getBytes());
                } else {
                    camera.TK_sendIOCtrlToChannel(mChannel, 800,
                            EncryptUtils.INSTANCE.encryptIfEnabled("DANGEROUS_AREA,0,4,0,0,0,1,1,0,1,1", camera.getIpAddress(), true).getBytes());
                }

                isNeedSnap = true;
            }

        }
    }

    /**
     * 开始完善型框操作
     */
    public final void startDrawMode(int flag, int gesture_imgId, int motion_detecting_areaId, int motion_detecting_areaTvId) {
        if (SpUtils.getString(mActivity, "ACCOUNT") != null && !SpUtils.getString(mActivity, "ACCOUNT").isEmpty()
                && Integer.parseInt(SpUtils.getString(mActivity, "ACCOUNT")) != 0) {
            ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.not_support));
            return;
        }
        rl_camera.setVisibility(View.GONE);
        rl_shexiangji.setVisibility(View.GONE);
        mDrawViewPro.setVisibility(View.VISIBLE);
        mDrawViewPro.setFlag(flag);
        isShowDrawView = true;
        mDrawViewPro.clearUnTrackedRect();
        showInstructionPopup("live_view_draw_person_detecting_area_instruction", gesture_imgId, motion_detecting_areaId, true, motion_detecting_areaTvId, false);
    }

    /**
     * Static, so the draw state is shared by every instance of this activity; the cancel path
     * reads it to decide whether to clear points.
     */
    public static boolean isShowDrawView = false;

    /**
     * Clears the draw state and hides the submit, cancel and draw views together, so none of them
     * stays visible.
     */
    public final void hideDrawViews() {
        isShowDrawView = false;
        ivSubmit.setVisibility(View.GONE);
        ivCancel.setVisibility(View.GONE);
        mDrawViewPro.clearPoints();
        mDrawViewPro.clearUnTrackedRect();
        mDrawViewPro.setVisibility(View.GONE);
    }


    public PopupWindow popup;

    /**
     * 开始密闭型框操作,先显示弹窗说明
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public final void showInstructionPopup(String sp_key, int img, int content, boolean is_show_title, int title, boolean is_full_screen) {
        boolean flag = SpUtils.getBoolean(this, sp_key);
        if (flag) {
            //表示不需要显示了
            ivSubmit.setVisibility(View.VISIBLE);
            ivCancel.setVisibility(View.VISIBLE);
            return;
        }
        View contentView = View.inflate(this, R.layout.dialog_baby_live_view_draw_shape_instruction, null);
        popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.table_shape);
        popup.setBackgroundDrawable(drawable);
        popup.setOutsideTouchable(false);
        AppCompatImageView iv_instruction = contentView.findViewById(R.id.iv_instruction);
        TextView tv_tips_title = contentView.findViewById(R.id.tv_tips_title);
        TextView tv_instruction = contentView.findViewById(R.id.tv_instruction);
        LinearLayout rl_remind_tips = contentView.findViewById(R.id.remind_tips);
        CheckedTextView ctv_no_longer_remind = contentView.findViewById(R.id.ctv_no_longer_remind);
        Button btn_confirm = contentView.findViewById(R.id.btn_confirm);
        ImageView iv_close = contentView.findViewById(R.id.iv_close);
        ConstraintLayout cl_content = contentView.findViewById(R.id.cl_content);
        GlideImageLoader.loadImageResized(mActivity, img, 268, 268, iv_instruction);
        tv_instruction.setText(content);
        if (is_show_title) {
            tv_tips_title.setText(title);
        } else {
            tv_tips_title.setVisibility(View.INVISIBLE);
        }
        if (!is_full_screen) {
            iv_close.setVisibility(View.VISIBLE);
            cl_content.setBackground(mActivity.getResources().getDrawable(R.drawable.shape_dialog_baby_info_bg));
            tv_tips_title.setTextColor(mActivity.getResources().getColor(R.color.color_30));
            tv_instruction.setTextColor(mActivity.getResources().getColor(R.color.dialog_content_color));
            ctv_no_longer_remind.setTextColor(mActivity.getResources().getColor(R.color.device_tv_no_camera_color));
        } else {
            iv_close.setVisibility(View.GONE);
            tv_tips_title.setTextColor(mActivity.getResources().getColor(R.color.white));
            tv_instruction.setTextColor(mActivity.getResources().getColor(R.color.white));
            ctv_no_longer_remind.setTextColor(mActivity.getResources().getColor(R.color.white));
        }
        // The density is cast to int before multiplying, so on a 2.75 density screen the side
        // padding is 100 × 2 = 200 px.
        if (sp_key.equals("live_view_draw_gesture_area_instruction")) {
            rl_remind_tips.setPadding(100 * ( int ) getResources()
                            .getDisplayMetrics().density, 15 * ( int ) getResources()
                            .getDisplayMetrics().density
                    , 100 * ( int ) getResources().getDisplayMetrics().density, 0);
        }
        ctv_no_longer_remind.setOnClickListener(BabyProLiveViewActivity::toggleChecked);
        btn_confirm.setOnClickListener(v -> {
            SpUtils.putBoolean(BabyProLiveViewActivity.this, sp_key, ctv_no_longer_remind.isChecked());
            if (!is_full_screen) {
                ivSubmit.setVisibility(View.VISIBLE);
                ivCancel.setVisibility(View.VISIBLE);
            }
            popup.dismiss();
        });
        iv_close.setOnClickListener(v -> {
            SpUtils.putBoolean(BabyProLiveViewActivity.this, sp_key, ctv_no_longer_remind.isChecked());
            if (!is_full_screen) {
                ivSubmit.setVisibility(View.VISIBLE);
                ivCancel.setVisibility(View.VISIBLE);
            }
            popup.dismiss();
        });

        popup.showAtLocation(mDrawViewPro, Gravity.CENTER, 0, 0);

    }

    public final void showFenceInstruction() {
        startDrawMode(3, R.drawable.live_view_dialog_draw_fence_area, R.string.baby_fence_tips, R.string.baby_fence);
    }

    public final void showDangerousInstruction() {
        startDrawMode(1, R.drawable.live_view_dialog_draw_dangerous_area, R.string.baby_dangerous_tips, R.string.dangerous_local);

    }

    /**
     * Sends the rectangle as fractions of the monitor size in the order left, right, top, bottom;
     * for example a left edge of 270 in a 1080 px view becomes 0.25. Unlike the polygon path, the
     * page stays open.
     */
    public void sendRectArea(RectF rectF) {
        int mViewWidth = monitor.getMeasuredWidth();
        int mViewHeight = monitor.getMeasuredHeight();

        StringBuilder repar = new StringBuilder("UWPJK_RECTANGLE");
        String left = String.valueOf(rectF.left / mViewWidth);
        String right = String.valueOf(rectF.right / mViewWidth);
        String top = String.valueOf(rectF.top / mViewHeight);
        String bottom = String.valueOf(rectF.bottom / mViewHeight);
        repar.append(",").append(left).append(",").append(right).append(",").append(top).append(",").append(bottom);

        if (this.camera != null) {
            EncryptUtils encryptUtils = EncryptUtils.INSTANCE;
            this.camera.TK_sendIOCtrlToChannel(mChannel, 800, encryptUtils.encryptIfEnabled(repar.toString(), this.camera.getIpAddress(), true).getBytes());
        }
    }

    /**
     * 发送点给IPC
     */
    public void sendAreaPoints(ArrayList<Point> points, int flag) {
        int halfViewWidth = monitor.getMeasuredWidth();
        int halfViewHeight = monitor.getMeasuredHeight();
        StringBuilder repar = new StringBuilder(",0,").append(points.size());
        for (Point point : points) {
            repar.append(",").append((float) point.x / (float) halfViewWidth)
                    .append(",").append((float) point.y / (float) halfViewHeight);

        }
        if (this.camera != null) {
            EncryptUtils encryptUtils = EncryptUtils.INSTANCE;
            if (1 == flag) {//危险区域
                this.camera.TK_sendIOCtrlToChannel(mChannel, 800, encryptUtils.encryptIfEnabled("DANGEROUS_AREA" + repar.toString(), this.camera.getIpAddress(), true).getBytes());
            } else {//电子栅栏
                this.camera.TK_sendIOCtrlToChannel(mChannel, 800, encryptUtils.encryptIfEnabled("ADD_FENCE_AREA" + repar.toString(), this.camera.getIpAddress(), true).getBytes());
            }
            isNeedSnap = true;
        }
        onBackPressed();
    }

    /**
     * @param type  1.UP 2.DOWN
     */
    public final void sendDirection(int type, int count) {
        StringBuilder repar = new StringBuilder("UYTKZ,");
        if (type == 1) {
            if ("0".equals(FH)) {
                repar.append("UP");
            } else {
                repar.append("DOWN");
            }
            repar.append(",");
            repar.append(count);

        } else if (type == 2) {

            if ("0".equals(FH)) {
                repar.append("DOWN");
            } else {
                repar.append("UP");
            }
            repar.append(",").append(count);

        }
        if (this.camera != null) {
            EncryptUtils encryptUtils = EncryptUtils.INSTANCE;
            this.camera.TK_sendIOCtrlToChannel(mChannel, 800, encryptUtils.encryptIfEnabled(repar.toString(), this.camera.getIpAddress(), true).getBytes());
        }

    }

    public boolean isMusicOn = false;
    private boolean isLightOn = false;

    /**
     * Blocked while recording. Otherwise it toggles the shared ResolutionDialog, opens it on the
     * current index and routes the picked id to changeResolution.
     */
    public final void showDialog() {
        if (isRecording) {
            ToastUtil.showBottom2(this, mActivity.getResources().getString(R.string.live_view_record_resolution_block));
            return;
        }
        if (ResolutionDialog.getInstance(this).isShowing()) {
            ResolutionDialog.getInstance(this).dismiss();
        } else {
            ResolutionDialog.getInstance(this)
                    .setConfig(res, "baby")
                    .setListener(taskId -> changeResolution(taskId))
                    .showResolutionMenu();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEvent(KeyValueNode e) {
        if (e.getKey().equals("camera")) {
            camera = ( MyCamera ) e.getValue();
            if (camera != null) {
                camera.TK_sendIOCtrlToChannel(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent(0));
                camera.registerFrameInfoListener(frameListener);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLiveViewSwitchClarityMessageEvent(SwitchClarityEvent messageEvent) {
        new StringBuilder().append("messageEvent.videoWidth=");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLiveViewAdjustDisplayLayoutSize(AdjustDisplayLayoutEvent messageEvent) {
        showInstructionPopup("live_view_draw_gesture_area_instruction", R.drawable.live_view_dialog_draw_hand_gesture, R.string.init_gesture_tips, false, 0, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveLiveVideo(VisibleFlag e) {
        if (e.isVisible() && !this.nowVideoInActivity) {
            MyCamera currentCamera = this.camera;
            if (currentCamera != null && this.monitor != null) {
                this.monitor.TK_attachCamera(currentCamera, this.mChannel);
                this.nowVideoInActivity = true;
                this.hideLoading();
            }
        }
        EventBus.getDefault().removeStickyEvent(e);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveVideo(ActiveFlag e) {
        if (e.isActive()) {
            EventBus.getDefault().postSticky(new VisibleFlag(true));
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onReceiveBabyFragmentStopRecord(SilentFlag e) {
        if (e.silent) {
            if (handler != null) {
                handler.removeMessages(90);
            }
            stopRecordTimer();
            isRecording = false;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSwitchResolution(StreamTypeEvent e) {
        int width = e.resolution;
        if (width == 640) {
            qualityButton.setText(resStr[0]);
        } else if (width == 1280) {
            qualityButton.setText(resStr[1]);
        } else if (width == 1920) {
            qualityButton.setText(resStr[0]);
        }
        EventBus.getDefault().removeStickyEvent(e);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder e) {
        dismissLoading();
        if (e.getLabel() != null && e.getLabel().length() > 0) {
            String json = e.getLabel();
            BabyTutkInfoBean bean = new Gson().fromJson(json, BabyTutkInfoBean.class);
            if (bean.getDANGER_ACTIVITY() != null && !dangerous_flag.equals(bean.getDANGER_ACTIVITY())) {
                dangerous_flag = bean.getDANGER_ACTIVITY();
            }
            if (bean.getFENCE_ACTIVITY() != null && !fence_flag.equals(bean.getFENCE_ACTIVITY())) {
                fence_flag = bean.getFENCE_ACTIVITY();
                if ("fence".equals(aroutFlag)) {
                    if (fence_flag.equals("1")) {
                        ivReset.setVisibility(View.VISIBLE);
                    } else {
                        ivReset.setVisibility(View.GONE);
                    }
                }
            }
            if (bean.getDANGER_DISPLAY() != null) {
                baby_display_dangerous = bean.getDANGER_DISPLAY();
            }
            if (bean.getFENCE() != null) {
                fence = bean.getFENCE();
            }
            if (bean.getFENCE_DISPLAY() != null) {
                baby_display_fence = bean.getFENCE_DISPLAY();
            }
            new StringBuilder().append("Live页面接收TUTK的baby_DISPLAY_FENCE ：").append(baby_display_fence);
            if (bean.getFH() != null) {
                FH = bean.getFH();
            }
            if (bean.getRES() != null) {
                res_str = bean.getRES();
                applyResolution(res_str);
            }
            if (bean.getTEMPERATURE() != null && bean.getTEMPERATURE_UNIT() != null) {
                temperature = bean.getTEMPERATURE();
                temperatureUnit = bean.getTEMPERATURE_UNIT();
                setTemper(temperature, temperatureUnit);
            }
            if (bean.getHUMIDITY() != null) {
                humidity = bean.getHUMIDITY();
                setHumidity(humidity);
            }
        }
    }

    public static BabyProLiveViewActivity getInstance() {
        return instance;
    }

    /**
     * The first tick comes 1 s after scheduling and then one every second, and each tick posts
     * message 4 only while loadingActive is true. A new Timer is built on every call.
     */
    public final void startDetectTimer() {
        detectTimer = new Timer();
        detectTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (loadingActive) {
                    Message msg = new Message();
                    msg.what = 4;
                    handler.sendMessage(msg);
                }
            }
        };
        if (detectTimer != null) {
            detectTimer.scheduleAtFixedRate(detectTimerTask, 1000, 1000);
        }
    }

    /**
     * Also resets the tick count, so a later start needs four ticks again before it hides loading.
     */
    public final void stopDetectTimer() {
        detectTime = 0;
        if (detectTimer != null) {
            detectTimer.cancel();
        }
        if (detectTimerTask != null) {
            detectTimerTask.cancel();
        }
    }

    /**
     * Creates the timer and task if absent. With a delay of 0 the first tick fires at once, so
     * recordLen becomes 1 right away and then rises by one each second while isRecording is true.
     */
    public final void startRecordTimer() {
        if (recordingTimer == null) {
            recordingTimer = new Timer();
        }
        if (recordingTask == null) {
            recordingTask = new TimerTask() {
                @Override
                public void run() {
                    if (isRecording) {
                        Message msg = new Message();
                        msg.what = 90;
                        handler.sendMessage(msg);
                    }
                }
            };
        }
        if (recordingTimer != null) {
            recordingTimer.scheduleAtFixedRate(recordingTask, 0, 1000);
        }
    }

    /**
     * Resets recordLen to 0; a caller that needs a carried-over count must assign it after this
     * call.
     */
    public final void stopRecordTimer() {
        recordLen = 0;
        if (recordingTask != null) {
            recordingTask.cancel();
            recordingTask = null;
        }
        if (recordingTimer != null) {
            recordingTimer.cancel();
            recordingTimer.purge();
            recordingTimer = null;
        }
    }

    public ImageView ivFullBack;
    public int recordTime;
    public int permissionStatus;
    public int babyVoicePermission;
    public AudioManager audioManager;


    /**
     * Registered in getCameraEvent and removed on message 5 or in onDestroy; every packet goes to
     * handleIoctrlPacket.
     */
    public IRegisterFrameInfoListener frameListener = (avChannel, data) -> onFrame(avChannel, data);

    /**
     * ViewSwitcher factory method; it builds a plain TextView each time it is called.
     */
    @Override
    public View makeView() {
        return new TextView(this);
    }

    /**
     * True from showLoading until hideLoading; the detect timer only sends ticks while it is set.
     */
    public boolean loadingActive;

    /*************************************假动画 */

    public final void showLoading() {
        loadingActive = true;
        fullVideoLoadingLayout.setVisibility(View.VISIBLE);
        fullVideoLoadingTips.setText(mActivity.getResources().getString(R.string.camera_connet));
        if (frameAnimLoader == null) {
            frameAnimLoader = new FrameAnimLoader(R.array.simcam_loading_array, 6);
            player = frameAnimLoader.createFrameAnim(this, fullVideoLoadingView);
        }
        player.start();

    }

    public void hideLoading() {
        loadingActive = false;
        if (player != null) {
            player.stop();
        }
        if (frameAnimLoader != null) {
            frameAnimLoader = null;
        }

        fullVideoLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Does nothing unless every requested permission was granted; then it runs the action stored
     * in pendingType.
     */
    private void onPermissionResult(boolean allGranted) {
        if (!allGranted) return;

        if ("picture".equals(pendingType)) {
            snapShot();
        } else if ("videoRecord".equals(pendingType) && camera != null) {
            startRecord();
        }
    }
    private void requestStorageAndAct() {
        PermissionHelper.requestStorage(this, this::onPermissionResult);
    }

    /**
     * Uses the same permission rule as the voice button. A volume of 0 shows listening as off, and
     * any other value shows it as on.
     */
    @Override
    public void onVolumeChanged(int volumeValue) {
        if (permissionStatus == 0) {
            setVoiceEnabled(volumeValue);
        } else {
            if (babyVoicePermission == 0) {
                setVoiceEnabled(volumeValue);
            }
        }
    }
    public final void resetVoiceFlags() {
        mIsListening = false;
        pendingFlag = false;
    }
    public final void setVoiceEnabled(int volumeValue) {
        if (volumeValue == 0) {
            mIsListening = false;
            voiceButton.setBackgroundResource(R.drawable.live_view_iv_voice_disable);
        } else {
            mIsListening = true;
            voiceButton.setBackgroundResource(R.drawable.live_view_iv_voice_enable);
        }
    }



    /**
     * Comes from the camera's frame-info listener; results reach the UI only through handler
     * messages.
     */
    public final void onFrame(int avChannel, byte[] data) {
        handleIoctrlPacket(data);
    }

    /**
     * The buffer needs at least 18 bytes. A 10-byte little-endian header (a short and two ints) is
     * read through the ByteBuffer, while bytes 16 and 17 are read straight from the array.
     */
    private void handleIoctrlPacket(byte[] ioctrlBuf) {
        ByteBuffer byteBuf = ByteBuffer.wrap(ioctrlBuf).order(ByteOrder.LITTLE_ENDIAN);
        byteBuf.clear();
        String str = Arrays.toString(ioctrlBuf);
        short ioType = byteBuf.getShort();
        int tutkSid = byteBuf.getInt();
        int frameDataSize = byteBuf.getInt();

        int evenNum = ioctrlBuf[16];


        int isRec = ioctrlBuf[17];

        // Byte 17 equal to 10 is checked first and wins over byte 16. Only when it is not 10 does
        // a zero in byte 16 send message 5.
        if (10 == isRec) {
            Message msg = new Message();
            msg.what = 666;
            handler.sendMessage(msg);
        } else if (evenNum == 0) {
            Message msg = new Message();
            msg.what = 5;
            handler.sendMessage(msg);
        }
    }
}
