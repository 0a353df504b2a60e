/*
 * Shows a list of sleep-timer choices for FM playback on a camera device and sends the chosen
 * duration to the device as an encrypted SET_PLAYTIME command over the shared camera session.
 * Replies arrive through mIoCtrlListener, are parsed from JSON into Baby2BasisInfoBean, stored on
 * the application, and then applied on the main thread by mHandler, which updates the mute switch,
 * the selected row and the remaining seconds. When the device reports a positive countdown,
 * mMHandler starts a java.util.Timer whose task posts a tick back to the main looper every second.
 * Each tick rewrites the matching row with the time left and broadcasts that time. A popup wheel
 * offers custom durations, and a broadcast receiver stops the countdown on request.
 */
package com.bridarex.babypro2.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.google.gson.Gson;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ScreenUtils;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.baselib.view.WheelView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.adapter4.TimerCloseAdapter;

import listener.OnItemClickListener;
import androidx.core.content.ContextCompat;
import app.camera.stream.StreamClient;
import app.camera.stream.CameraDataCallback;

/**
 * Implements OnItemClickListener so that the adapter's row clicks are routed to onItemClick.
 */
public class BabyPro2FMTimerCloseActivity extends BaseActivity implements OnItemClickListener {

    // ─────────────────────────────────────────────
    //  常量
    // ─────────────────────────────────────────────
    private static final int MESSAGE_TIMER_WHAT = 0x125;

    /**
     * A broadcast with this action reaches TimerCancelReceiver, which stops the countdown and then
     * unregisters itself.
     */
    private static final String ACTION_TIMER_LISTENER = "PRO_CANCEL_TIMER";
    /**
     * Sent on every tick with the extra "time" set to the remaining seconds, including the final
     * 0.
     */
    private static final String ACTION_WRITE_TIME_LISTENER = "com.pro_fm.timer";

    /**
     * Values the device uses for PLAYTIME: PLAY_COMPLETE maps to PLAY_COMPLETE_LABEL and
     * PLAY_NOT_OPENED maps to NOT_OPEN_LABEL. They are both sent by setTimer and compared against
     * playTime.
     */
    private static final String PLAY_COMPLETE      = "0";
    private static final String PLAY_NOT_OPENED    = "-1";

    /**
     * Divisors that split mRemainingSeconds into seconds, minutes and hours in tick; the hours
     * value is wrapped modulo HOURS_PER_DAY.
     */
    private static final long SECONDS_PER_MINUTE = 60L;
    private static final long MINUTES_PER_HOUR = 60L;
    private static final int HOURS_PER_DAY = 60;

    private static final int TICK_INTERVAL_MS = 1000;
    /**
     * Every command goes out with this IO-control type, including CHECK_ONLINE and
     * SET_ASLEEP_MUTE, not only the timer commands.
     */
    private static final int CMD_SET_TIMER = 800;

    // ─────────────────────────────────────────────
    //  选项文案
    // ─────────────────────────────────────────────
    public final String NOT_OPEN_LABEL     = StringUtils.getString(R.string.fm_timer_close_not_open);
    /**
     * The fixed-duration labels are a number followed by MINUTE_UNIT. Stripping MINUTE_UNIT
     * therefore gives back the minute string that playTime holds, e.g. "30" + unit becomes "30".
     */
    public final String MINUTE_UNIT        = StringUtils.getString(R.string.fm_timer_close_time_minute_unit);
    public final String FIFTEEN_MIN_LABEL  = "15" + MINUTE_UNIT;
    public final String THIRTY_MIN_LABEL   = "30" + MINUTE_UNIT;
    public final String SIXTY_MIN_LABEL    = "60" + MINUTE_UNIT;
    public final String NINETY_MIN_LABEL   = "90" + MINUTE_UNIT;
    public final String CUSTOM_LABEL       = StringUtils.getString(R.string.fm_timer_close_time_minute_custom);
    public final String PLAY_COMPLETE_LABEL= StringUtils.getString(R.string.fm_timer_close_play_complete_music);

    // ─────────────────────────────────────────────
    //  SDK 会话对象
    // ─────────────────────────────────────────────
    public MyCamera     mCamera;
    /**
     * Session used both to register mIoCtrlListener and to send commands; sendCommand does nothing
     * while it is null.
     */
    public StreamClient mCallback;

    // ─────────────────────────────────────────────
    //  UI Views
    // ─────────────────────────────────────────────
    public RecyclerView                    recyclerVie;
    public SwitchCompat                    asleepMuteSwitch;
    public RelativeLayout                  asleepMuteLayout;
    public WheelView                       mWheelViewStartTime;

    // ─────────────────────────────────────────────
    //  Adapter / 数据
    // ─────────────────────────────────────────────
    public TimerCloseAdapter mAdapter;
    /**
     * Shared with mAdapter; an index into this list is what every setData call uses as the
     * selected position.
     */
    public final List<String> mLists = new ArrayList<>();

    // ─────────────────────────────────────────────
    //  定时器
    // ─────────────────────────────────────────────
    public Timer     mTimer;
    public TimerTask mTimerTask;
    public TimerCancelReceiver mTimpReceiver;
    /**
     * Text of the last wheel choice, such as "20" + unit; on the first popup build it is reset to
     * "00:00" when it is not one of the wheel items.
     */
    public String    mCurTvTime;
    /**
     * Loaded from END_PLAYTIME and decremented once per tick on the main thread; reaching exactly
     * 0 ends the countdown.
     */
    public long      mRemainingSeconds;

    // ─────────────────────────────────────────────
    //  数据状态
    // ─────────────────────────────────────────────
    public int    mSelectedPos;
    /**
     * Last PLAYTIME reported by the device, or set locally. It is null until the first report and
     * otherwise holds a minute count, "0" or "-1".
     */
    public String playTime;
    /**
     * Last END_PLAYTIME string; the countdown is reloaded only when this value changes.
     */
    public String  endPlayTime;
    public BabyPro2FMTimerCloseActivity.TimerPickerPopup mPopupWindow;

    /**
     * Recomputed from mRemainingSeconds on every tick.
     */
    public long hours;
    public long minutes;
    public long seconds;

    // ─────────────────────────────────────────────
    //  Listener / Handler
    // ─────────────────────────────────────────────

    public final CameraDataCallback mIoCtrlListener = new CameraDataCallback() {
        @Override
        public void receiveIOCtrlData(StreamClient camera, int sessionChannel, int avChannel, byte[] data) {
            // Decodes the payload as UTF-8, trims it and drops replacement characters so that a
            // trailing padding byte doesn't break the JSON check.
            String buffer = new String(data, StandardCharsets.UTF_8).trim().replace("\uFFFD", "");
            new StringBuilder().append("receiveIOCtrlData length=").append(data.length).append(" params=").append(buffer);
            // Replies that are not JSON are ignored.
            if (JsonUtil.isJsonString(buffer)) {
                Baby2BasisInfoBean infoBean = new Gson().fromJson(buffer, Baby2BasisInfoBean.class);
                BabyPro2Application.setBasisInfo(infoBean);
                // UI work is deferred to mHandler on the main looper. The bean is kept on the
                // application, so the handler always reads the latest report.
                mHandler.sendEmptyMessage(99);
            }
        }
    };

    public final Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any other message code falls through and returns true without doing anything.
            if (msg.what == 99){
                Baby2BasisInfoBean infoBean = BabyPro2Application.getBasisInfo();
                if (infoBean == null) return false;
                // An empty ASLEEP_MUTE hides the mute row; otherwise the switch is checked only
                // when the value is "1".
                if (!TextUtils.isEmpty(infoBean.getASLEEP_MUTE())){
                    asleepMuteLayout.setVisibility(View.VISIBLE);
                    asleepMuteSwitch.setChecked(TextUtils.equals(infoBean.getASLEEP_MUTE(), "1") );
                }else {
                    asleepMuteLayout.setVisibility(View.GONE);
                }

                // Selection is refreshed only when PLAYTIME changes, so repeated identical reports
                // leave the list alone.
                if (!TextUtils.isEmpty(infoBean.getPLAYTIME()) && !infoBean.getPLAYTIME().equals(playTime)){
                    playTime = infoBean.getPLAYTIME();
                    refreshSelection();
                }

                // Only a new END_PLAYTIME reloads the remaining seconds; Long.parseLong throws
                // NumberFormatException on a non-numeric value.
                if (!TextUtils.isEmpty(infoBean.getEND_PLAYTIME()) && !infoBean.getEND_PLAYTIME().equals(endPlayTime)){
                    endPlayTime = infoBean.getEND_PLAYTIME();
                    mRemainingSeconds = Long.parseLong(endPlayTime);
                    // For "0" (until playback completes) and "-1" (off), no countdown runs.
                    if ("0".equals(playTime)){
                        stopCountdown();
                    }else if ("-1".equals(playTime)){
                        stopCountdown();
                    }else {
                        // A positive value starts the ticking at once. If a timer already exists,
                        // mMHandler keeps it, and the running task simply reads the new
                        // mRemainingSeconds. For example, END_PLAYTIME "900" makes the first tick
                        // show (14:59).
                        if (mRemainingSeconds > 0) {
                            mMHandler.sendEmptyMessageDelayed(MESSAGE_TIMER_WHAT, 0);
                        } else {
                            stopCountdown();
                        }
                        if (seconds == 0 && minutes == 0 && mRemainingSeconds == 0) {
                            stopCountdown();
                        }
                    }

                }
            }
            return true;
        }
    };

    /**
     * Bound to the main looper so that the view updates in mHandlerCallback run on the UI thread.
     */
    public final Handler mHandler  = new Handler(Looper.getMainLooper(), mHandlerCallback);

    @SuppressLint("HandlerLeak")
    public final Handler mMHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == MESSAGE_TIMER_WHAT) {

                // Both objects are created lazily. stopCountdown nulls them, because a cancelled
                // Timer cannot be scheduled again, so the next start message builds fresh ones.
                if (mTimer == null) {
                    mTimer = new Timer();
                }
                if (mTimerTask == null) {
                    mTimerTask = new TimerTask() {
                        // Always runs on the main looper via run, so views and fields are touched
                        // from one thread.
                        public final void tick() {
                            StringBuilder mFormatBuilder = new StringBuilder();
                            Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
                            // Decrements before formatting; e.g. 3725 becomes 3724, giving seconds
                            // 4, minutes 62 % 60 = 2 and hours 1, so "(01:02:04)" is shown. Under
                            // an hour only "(mm:ss)" is shown.
                            mRemainingSeconds -= 1;
                            seconds = mRemainingSeconds % SECONDS_PER_MINUTE;
                            minutes = (mRemainingSeconds / SECONDS_PER_MINUTE) % SECONDS_PER_MINUTE;
                            hours   = (mRemainingSeconds / SECONDS_PER_MINUTE / MINUTES_PER_HOUR) % HOURS_PER_DAY;
                            String timeStr = hours > 0
                                    ? mFormatter.format("(%02d:%02d:%02d)", hours, minutes, seconds).toString()
                                    : mFormatter.format("(%02d:%02d)", minutes, seconds).toString();
                            // Finds the row whose text without MINUTE_UNIT equals playTime, e.g.
                            // the "30" + unit row for playTime "30", and replaces its text with
                            // the countdown; when no row matches, no row is updated.
                            for (int i = 0; i < mLists.size(); i++) {
                                String replace = mLists.get(i).replace(MINUTE_UNIT, "");
                                if (replace.equals(playTime)) {
                                    mAdapter.selectWithTip(i,timeStr);
                                    break;
                                }
                            }

                            // At zero the timer is stopped, the play-complete row is selected and
                            // the device is told to switch to play-until-complete.
                            if (mRemainingSeconds == 0) {
                                stopCountdown();
                                mAdapter.updateItems(mLists,mLists.indexOf(PLAY_COMPLETE_LABEL));
                                sendCommand("SET_PLAYTIME,0");
                            }
                            Intent intent = new Intent();
                            intent.putExtra("time", mRemainingSeconds);
                            intent.setAction(ACTION_WRITE_TIME_LISTENER);
                            sendBroadcast(intent);
                        }

                        @Override
                        public void run() {
                            // The Timer's background thread only posts; all state changes happen
                            // in tick on the main looper.
                            mMHandler.postDelayed(() -> tick(), 0);
                        }
                    };
                    // The first tick runs immediately, then every TICK_INTERVAL_MS.
                    mTimer.schedule(mTimerTask, 0, TICK_INTERVAL_MS);
                }
            }
            return false;
        }
    });

    /**
     * The array order fixes the row positions: 0 is not open, 1 to 4 are 15/30/60/90 minutes, 5 is
     * custom and 6 is play complete.
     */
    public final String[] mItems =  {
            NOT_OPEN_LABEL,
            FIFTEEN_MIN_LABEL,
            THIRTY_MIN_LABEL,
            SIXTY_MIN_LABEL,
            NINETY_MIN_LABEL,
            CUSTOM_LABEL,
            PLAY_COMPLETE_LABEL,
    };
    /**
     * Row that is restored when the custom picker is cancelled.
     */
    public int  mSavedIndex;
    // ─────────────────────────────────────────────
    //  Activity 生命周期
    // ─────────────────────────────────────────────

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dark status-bar icons to match the white status-bar colour set next.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro2_activity_fm_timer_close);
        // The views must exist before setupList uses recyclerVie. initCamera registers the
        // listener before CHECK_ONLINE is sent, so the reply is caught.
        initViews();
        initCamera();
        setupList();
        sendCommand("CHECK_ONLINE");

        mTimpReceiver = new TimerCancelReceiver();
        IntentFilter stopIntentFilter = new IntentFilter();
        stopIntentFilter.addAction(ACTION_TIMER_LISTENER);
        // On API 33 and later a receiver flag is required; RECEIVER_EXPORTED also accepts
        // broadcasts sent from outside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mTimpReceiver, stopIntentFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(mTimpReceiver, stopIntentFilter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending info messages and unregisters the listener so that no reply updates views
        // after destruction.
        mHandler.removeCallbacksAndMessages(null);
        stopCountdown();
        if (mTimpReceiver != null) {
            unregisterReceiver(mTimpReceiver);
            mTimpReceiver = null;
        }
        mLists.clear();
        if (mCallback != null) {
            mCallback.removeStatusListener(mIoCtrlListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BabyPro2Application.setCurrentActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Tells the caller whether a SET_PLAYTIME was sent during this visit.
        Intent intent = new Intent();
        intent.putExtra("notifyRestartTimer", isTimerRestartNeeded);
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }

    // ─────────────────────────────────────────────
    //  初始化
    // ─────────────────────────────────────────────

    private void initViews() {
        TitleLayout titleLayout = findViewById(R.id.title);
        recyclerVie      = findViewById(R.id.recyclerVie);
        // The title's back arrow goes through onBackPressed, so the result is set on that path
        // too.
        titleLayout.setOnLeftViewClickListener(this::onLeftViewClick);

        asleepMuteLayout = findViewById(R.id.asleepMuteLayout);
        asleepMuteSwitch = findViewById(R.id.asleepMuteSwitch);
        // A click listener rather than a checked-change listener, so the setChecked calls in
        // mHandlerCallback don't send a command back to the device.
        asleepMuteSwitch.setOnClickListener(this::onMuteClick);
    }

    private void initCamera() {
        // registerIoCtrlListener is called without a null check, so the application must already
        // hold a session.
        mCamera   = BabyPro2Application.getCamera();
        mCallback = BabyPro2Application.getCameraSession();
        mCallback.addStatusListener(mIoCtrlListener);
        sendCommand("CHECK_ONLINE");
    }

    private void setupList() {
        // Clearing first keeps a repeated call from duplicating the rows.
        mLists.clear();
        Collections.addAll(mLists, mItems);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerVie.setLayoutManager(manager);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mAdapter = new TimerCloseAdapter(this, mLists);
        recyclerVie.setAdapter(mAdapter);
        recyclerVie.setItemAnimator(new DefaultItemAnimator());
        mAdapter.setOnItemClickListener(this);
        // mSelectedPos is still 0 here, so the not-open row is selected until the device reports.
        mAdapter.updateItems(mLists, mSelectedPos);
    }

    // ─────────────────────────────────────────────
    //  点击事件
    // ─────────────────────────────────────────────

    private void onLeftViewClick(View view) {
        onBackPressed();
    }

    private void onMuteClick(View view) {
        // isChecked already reflects the toggle at click time: "1" sends on, "0" sends off.
        sendCommand("SET_ASLEEP_MUTE," + (asleepMuteSwitch.isChecked() ? "1" : "0"));
    }

    // ─────────────────────────────────────────────
    //  发送指令 & 状态更新
    // ─────────────────────────────────────────────

    public boolean isTimerRestartNeeded = false;
    private void setTimer(String time) {
        // For example, the 30-minute row sends "SET_PLAYTIME,30".
        sendCommand("SET_PLAYTIME," + time);
        isTimerRestartNeeded = true;
    }

    private void sendCommand(String cmd) {
        if (mCallback != null) {
            // Each command is encrypted by EncryptUtils with the value from mCamera.getIpAddress(), then
            // sent as bytes on channel 0.
            String encoded = EncryptUtils.INSTANCE.encryptIfEnabled(cmd, mCamera.getIpAddress(), true);
            mCallback.sendIOCtrlToChannel(0, CMD_SET_TIMER, encoded.getBytes());
        }
    }

    // ─────────────────────────────────────────────
    //  倒计时控制
    // ─────────────────────────────────────────────

    private void stopCountdown() {
        mSelectedPos = 0;
        recyclerVie.smoothScrollToPosition(mSelectedPos);
        // Cancels and nulls both the Timer and the task. Clearing mMHandler drops both a pending
        // start message and any queued tick posts.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mMHandler != null) {
            mMHandler.removeCallbacksAndMessages(null);
        }
    }

    // ─────────────────────────────────────────────
    //  自定义定时器弹窗
    // ─────────────────────────────────────────────

    private void showTimerPicker() {
        // The popup is built once and reused; mCurTvTime is only checked against the wheel items
        // on that first build.
        if (mPopupWindow == null) {
            mPopupWindow = new BabyPro2FMTimerCloseActivity.TimerPickerPopup(this);
            if (!mPopupWindow.items.contains(mCurTvTime)) {
                mCurTvTime = "00:00";
            }
        }
        mPopupWindow.showPopup(getWindow().getDecorView(), this);
    }

    /**
     * Maps playTime to a row: "0" gives the play-complete row, "-1" the not-open row, and
     * otherwise the minute label, e.g. "60" gives the 60-minute row. When no label matches, the
     * CUSTOM_LABEL lookup result is also kept in mSavedIndex.
     */
    private void refreshSelection() {
        int position = 0;
        if (PLAY_COMPLETE.equals(playTime)) {
            position = mLists.indexOf(PLAY_COMPLETE_LABEL);
        } else if (PLAY_NOT_OPENED.equals(playTime)) {
            position = mLists.indexOf(NOT_OPEN_LABEL);
        } else {
            for (int i = 0; i < mLists.size(); i++) {
                String minutePlayTime = playTime + MINUTE_UNIT;
                position = mLists.indexOf(minutePlayTime);
                if (position == -1){
                    position = mLists.indexOf(CUSTOM_LABEL);
                    mSavedIndex = position;
                }
            }
        }
        mAdapter.updateItems(mLists, position);
    }

    @Override
    public void onItemClick(View view, int position, Object data) {
        // The adapter position is replaced by the index of the matching text. The custom row skips
        // setData, so the selection changes only after the picker is confirmed.
        mSelectedPos = position;
        String item = (String) data;
        if (!CUSTOM_LABEL.equals(item)) {
            for (int i =0;i < mLists.size();i++){
                if (mLists.get(i).equals(item)){
                    mSelectedPos = i;
                }
            }
            mAdapter.updateItems(mLists,mSelectedPos);
            mSavedIndex = mSelectedPos;
        }
        // Each fixed row sends its minute count, and the two special rows send "-1" or "0".
        if (NOT_OPEN_LABEL.equals(item)) {
            setTimer(PLAY_NOT_OPENED);
        }else if (FIFTEEN_MIN_LABEL.equals(item)) {
            setTimer("15");
        }else if (THIRTY_MIN_LABEL.equals(item)) {
            setTimer("30");
        }else if (SIXTY_MIN_LABEL.equals(item)) {
            setTimer("60");
        }else if (NINETY_MIN_LABEL.equals(item)) {
            setTimer("90");
        }else if (CUSTOM_LABEL.equals(item)) {
            showTimerPicker();
        }else if (PLAY_COMPLETE_LABEL.equals(item)) {
            setTimer(PLAY_COMPLETE);
        }
    }

    // ─────────────────────────────────────────────
    //  内部类
    // ─────────────────────────────────────────────

    /**
     * 定时关闭选择弹窗
     */
    public class TimerPickerPopup {

        public PopupWindow mPopupWindow;
        public ArrayList<String> items;

        public TimerPickerPopup(Activity activity) {
            initPopup(activity);
        }

        @SuppressLint("InflateParams")
        public final void initPopup(Activity activity) {
            View popupView = LayoutInflater.from(activity).inflate(R.layout.fm_time_layout, null, false);
            // Assigns the outer activity's wheel field, which onButtonClick reads when confirming.
            mWheelViewStartTime = popupView.findViewById(R.id.wheel_view_start_time);
            // The window is 90% of the screen width and focusable. Together with the background
            // drawable set next, this lets touches outside dismiss it.
            mPopupWindow = new PopupWindow(
                    popupView,
                    (int) (ScreenUtils.getScreenWidth(mContext) * 0.9),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true
            );
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            // Dims the activity behind the popup; onPopupDismissed restores full alpha.
            ScreenUtils.setDimBehind(activity, 0.5f, true);
            mPopupWindow.setOnDismissListener(() -> onPopupDismissed(activity));

            popupView.findViewById(R.id.btn_confirm).setOnClickListener(this::onButtonClick);
            popupView.findViewById(R.id.btn_cancel).setOnClickListener(this::onButtonClick);
            loadItems();
        }

        public final void loadItems() {
            items = new ArrayList<>();
            // Produces 12 entries: 5, 10, … 60, each followed by MINUTE_UNIT.
            for (int i = 5; i <= 60; i += 5) {
                items.add(i + MINUTE_UNIT);
            }
            setupWheel(mWheelViewStartTime, items);
        }

        public void setupWheel(WheelView wheel, ArrayList<String> data) {
            wheel.setVisibleItemCount(5);
            wheel.setItems(data);
            wheel.setCenterTextSize(17);
            wheel.setOuterTextSize(15);
            // Index 2, the 15-minute entry, is the default. It is overridden when playTime matches
            // an entry, e.g. playTime "40" selects index 7.
            wheel.setSelectedIndex(2);

            for (int i = 0; i < data.size(); i++) {
                String curTv = playTime + MINUTE_UNIT;
                if (!TextUtils.isEmpty(playTime) && data.get(i).equals(curTv)) {
                    wheel.setSelectedIndex(i);
                }
            }

            wheel.setTypeface(getResources().getFont(R.font.alibabapupuiti_medium));
            wheel.setTextColor(
                    ContextCompat.getColor(mContext, R.color.color_d3),
                    ContextCompat.getColor(mContext, R.color.basis_black)
            );
            wheel.setDividerConfig(null);
        }

        public final void onPopupDismissed(Activity activity) {
            ScreenUtils.setDimBehind(activity, 1f, false);
            dismissPopup();
        }

        public void onButtonClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_confirm) {
                // Reads the wheel's current entry and strips the unit, so "25" + unit becomes
                // setTimer("25"). mSavedIndex then takes mSelectedPos, so a later cancel returns
                // to this row.
                mCurTvTime = items.get(mWheelViewStartTime.getSelectedIndex());
                dismissPopup();
                if (mCurTvTime.contains(MINUTE_UNIT)) {
                    String replace = mCurTvTime.replace(MINUTE_UNIT, "");
                    setTimer(replace);
                }
                mSavedIndex = mSelectedPos;
            } else if (id == R.id.btn_cancel) {
                // Cancelling restores the selection that was saved before the picker opened.
                mAdapter.updateItems(mLists,mSavedIndex);
                dismissPopup();
            }
        }

        public void showPopup(View view, Activity activity) {
            // Does nothing once the activity is finishing, because there is no usable window to
            // show the popup in.
            if (activity == null || activity.isFinishing()) return;
            mPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
            ScreenUtils.setDimBehind(activity, 0.5f, true);
        }

        public void dismissPopup() {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        }
    }

    /**
     * 定时器取消广播接收器
     */
    public class TimerCancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After the first stop broadcast the receiver unregisters itself, so later stop
            // broadcasts are not received.
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.equals(ACTION_TIMER_LISTENER)) {
                    stopCountdown();
                    unregisterReceiver(mTimpReceiver);
                    mTimpReceiver = null;
                }
            }
        }
    }
}
