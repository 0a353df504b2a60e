/*
 * Shows a list of sleep-timer options for a camera's music playback and sends the chosen duration
 * to the device as a "SET_PLAYTIME" command over the camera IO-control channel. EventBus delivers
 * two things: the camera object, which sendCommand needs before anything is sent, and device
 * status JSON, which updates the selected row and starts a countdown. The countdown runs on a
 * java.util.Timer whose task posts each tick to the main-thread handler. Each tick updates the row
 * tip and broadcasts the remaining seconds. A "CANCEL_TIMER" broadcast or onDestroy stops it
 * through stopTimers.
 */
package com.landador.obvera.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.LogUtils2;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.baselib.view.WheelView;
import com.landador.obvera.R;
import com.landador.obvera.bean.BabyTutkInfoBean;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.adapter4.TimerCloseAdapter;

import org.greenrobot.eventbus.ThreadMode;

import app.reminder.LabelHolder;

import app.reminder.KeyValueRecord;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.EventBus;

import listener.OnItemClickListener;

import androidx.core.content.ContextCompat;

@Route(path = "/baby/BabyFMTimerCloseActivity")
public class BabyFMTimerCloseActivity extends BaseActivity implements OnItemClickListener {

    public TitleLayout titleLayout;
    /**
     * Row order is fixed by onCreate: not open, 15, 30, 60, 90 minutes, custom, play complete.
     * Index lookups and musicNum in readIntent rely on that order.
     */
    public List<String> options = new ArrayList<>();//条目
    public RecyclerView recyclerView;

    public TimerCloseAdapter adapter;

    public String eventName;
    public String musicNum;
    public String deviceId;
    public String color;
    public String cameraUid;
    public String playtime;
    public String endPlaytime;
    public BabyTutkInfoBean tutkInfo;
    /**
     * Row currently highlighted. For the custom row it stays at the tapped position until the
     * picker is confirmed.
     */
    public int selectedIndex;
    public TimerPickerPopup timerPopup;
    public TimerCancelReceiver cancelReceiver;
    public WheelView wheelView;
    public String selectedTime;
    public Timer timer;
    public TimerTask timerTask;
    /**
     * Seconds left in the countdown. It is set straight from END_PLAYTIME and decremented once per
     * tick.
     */
    public long remainingSeconds;
    /**
     * Last committed selection. The picker's cancel button restores it, so tapping custom and then
     * cancelling returns the highlight here.
     */
    public int customIndex;
    public MyCamera camera;

    public final String notOpenLabel = StringUtils.getString(R.string.fm_timer_close_not_open);

    public final String minuteUnit = StringUtils.getString(R.string.fm_timer_close_time_minute_unit);
    /**
     * Fixed-duration labels are the number followed by the unit. The tick loop and
     * refreshSelection strip or append minuteUnit to match them against playtime.
     */
    public final String label15Min = "15" + minuteUnit;
    public final String label30Min = "30" + minuteUnit;
    public final String label60Min = "60" + minuteUnit;
    public final String label90Min = "90" + minuteUnit;
    public final String customLabel = StringUtils.getString(R.string.fm_timer_close_time_minute_custom);
    public final String playCompleteLabel = StringUtils.getString(R.string.fm_timer_close_play_complete_music);

    /**
     * Split of remainingSeconds computed on each tick for the tip text.
     */
    public long minutePart = 0;
    public long secondPart = 0;
    public long hourPart = 0;

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 0x125 is 293, the value receiveIOCtrlMessage sends. Timer and task are created only
            // when null, so repeated messages never start a second countdown while one runs.
            if (msg.what == 0x125) {
                if (timer == null) {
                    timer = new Timer();
                }
                if (timerTask == null) {
                    timerTask = new TimerTask() {
                        public void run() {
                            // Posting to the handler moves the tick onto the main thread, where
                            // the adapter and the fields can be touched.
                            handler.postDelayed(() -> {
                                StringBuilder builder = new StringBuilder();
                                Formatter formatter = new Formatter(builder, Locale.getDefault());
                                // Example: 3725 becomes 3724, giving 4 s, 62 % 60 = 2 min and 1 h,
                                // so the tip is "(01:02:04)". Below an hour only "(MM:SS)" is
                                // shown.
                                remainingSeconds--;
                                secondPart = remainingSeconds % 60L;
                                minutePart = remainingSeconds / 60 % 60;
                                hourPart = remainingSeconds / 60 / 60 % 60;
                                String timeStr = hourPart > 0 ? formatter.format("(%02d:%02d:%02d)", hourPart, minutePart, secondPart).toString()
                                        : formatter.format("(%02d:%02d)", minutePart, secondPart).toString();
                                // The tip goes on the row whose label without the unit equals
                                // playtime, e.g. "30" on the 30-minute row. A custom value such as
                                // "45" matches no row, so no tip is set.
                                for (int i = 0; i < options.size(); i++) {
                                    String value = options.get(i).replace(minuteUnit, "");
                                    if (value.equals(playtime)) {
                                        adapter.selectWithTip(i, timeStr);
                                        break;
                                    }
                                }
                                // At zero the countdown stops, the play-complete row is
                                // highlighted and the device is told "SET_PLAYTIME,0".
                                if (remainingSeconds == 0) {
                                    stopTimers();
                                    adapter.updateItems(options, options.indexOf(playCompleteLabel));
                                    sendCommand("SET_PLAYTIME,0");
                                }
                                // Sent on every tick, including the final zero, with the remaining
                                // seconds as a long extra.
                                Intent intent = new Intent();
                                intent.putExtra("time", remainingSeconds);
                                intent.setAction("com.fm.timer");
                                sendBroadcast(intent);
                            }, 0);
                        }
                    };

                    // First run immediately, then every 1000 ms.
                    timer.schedule(timerTask, 0, 1000);
                }

            }
        }
    };


    public class TimerCancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                // Other components can end the countdown by sending this action.
                if (action.equals("CANCEL_TIMER")) {
                    stopTimers();
                    // Already gone when the page closed first (onDestroy unregisters it).
                    if (cancelReceiver != null) unregisterReceiver(cancelReceiver);
                    cancelReceiver = null;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));

        setContentView(R.layout.baby_activity_fm_timer_close);
        bindViews();
        // The rows must exist before readIntent, which looks a row up by musicNum, and before
        // setupList hands the list to the adapter.
        options.add(notOpenLabel);
        options.add(label15Min);
        options.add(label30Min);
        options.add(label60Min);
        options.add(label90Min);
        options.add(customLabel);
        options.add(playCompleteLabel);
        readIntent();
        setupList();
        // Sticky replies are handled during register and update the list, so it must be set up.
        EventBus.getDefault().register(this.context);
        // Sent after registering because the sticky camera event, delivered during register, sets
        // camera and cameraUid; without them sendCommand does nothing.
        sendCommand("CHECK_ONLINE");

        cancelReceiver = new TimerCancelReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("CANCEL_TIMER");
        // From API 33 the receiver is registered with an explicit exported flag so it can receive
        // the broadcast from outside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cancelReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(cancelReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any running countdown so its task stops posting ticks to a destroyed page.
        stopTimers();
        EventBus.getDefault().unregister(this.context);
        if (cancelReceiver != null) {
            unregisterReceiver(cancelReceiver);
            cancelReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the device for fresh status each time the page returns to the foreground.
        sendCommand("CHECK_ONLINE");
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveIOCtrlMessage(LabelHolder message) {
        // Sticky, so the last status reply is delivered on registration as well as whenever a new
        // one is posted.
        hideLoading();
        String deviceInfo = message.getLabel();
        LogUtils2.debugTagged("xdx", "deviceinfo:" + deviceInfo);
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(deviceInfo)) {
            tutkInfo = gson.fromJson(deviceInfo, BabyTutkInfoBean.class);
            // playtime is updated before END_PLAYTIME is examined, so the "0" and "-1" checks
            // below see the latest value.
            if (tutkInfo.getPLAYTIME() != null) {
                if (!tutkInfo.getPLAYTIME().equals(playtime)) {
                    playtime = tutkInfo.getPLAYTIME();
                    refreshSelection();
                }
            }
            if (!TextUtils.isEmpty(tutkInfo.getEND_PLAYTIME())) {
                // Only a changed END_PLAYTIME restarts the countdown. Identical repeated replies
                // leave a running countdown alone. The value must be a decimal number, or
                // Long.parseLong throws.
                if (!tutkInfo.getEND_PLAYTIME().equals(endPlaytime)) {
                    endPlaytime = tutkInfo.getEND_PLAYTIME();
                    long currentTimeMillis = System.currentTimeMillis() / 1000;
                    long millis = Long.parseLong(endPlaytime);
                    remainingSeconds = millis;
                    LogUtils2.debugTagged("计时", "Long.parseLong(baby_END_PLAYTIME): " + Long.parseLong(endPlaytime) + ("-----currentTimeMillis: " + currentTimeMillis) + ("--- millis: " + millis));
                    // "0" (play to completion) and "-1" (not open) have no countdown, so any
                    // running one is stopped.
                    if ("0".equals(playtime)) {
                        stopTimers();
                        EventBus.getDefault().removeStickyEvent(message);
                        return;
                    }
                    if ("-1".equals(playtime)) {
                        stopTimers();
                        EventBus.getDefault().removeStickyEvent(message);
                        return;
                    }
                    if (remainingSeconds > 0) {
                        // 293 equals the 0x125 the handler checks, so this starts the per-second
                        // task when none is running.
                        this.handler.sendEmptyMessageDelayed(293, 0);
                    } else {
                        stopTimers();
                    }
                    if (secondPart == 0) {
                        if (minutePart == 0) {
                            if (remainingSeconds == 0) {
                                stopTimers();
                            }
                        }
                    }
                }
            }
        }
        // Removing the sticky event keeps it from being delivered again on the next registration.
        // The early returns above remove it before returning.
        EventBus.getDefault().removeStickyEvent(message);
    }

    private void bindViews() {
        this.titleLayout = (TitleLayout) findViewById(R.id.title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerVie);
        this.titleLayout.setOnLeftViewClickListener(view -> {
            onBackClicked(view);
        });
    }

    /**
     * Reads the page arguments; without an intent or extras the page is finished.
     */
    private void readIntent() {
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
        this.eventName = bundle.getString("eventName");
        this.musicNum = bundle.getString("musicNum");
        this.deviceId = bundle.getString("deviceId");
        this.color = bundle.getString("color");
        // musicNum is 1-based and must parse as an integer. Since the labels differ, the loop
        // leaves selectedIndex at musicNum − 1, e.g. "3" selects the 30-minute row. Values of 0 or
        // less leave selectedIndex at 0.
        if (!TextUtils.isEmpty(this.musicNum)) {
            for (int i = 0; i < options.size(); i++) {
                if (Integer.parseInt(musicNum) - 1 > -1) {
                    if (options.get(i).equals(options.get(Integer.parseInt(musicNum) - 1))) {
                        selectedIndex = i;
                    }
                }
            }
        }
    }

    private void setupList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);//默认垂直
        this.recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        this.adapter = new TimerCloseAdapter(this, options);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.adapter.setOnItemClickListener(this);
        // Applies the index from readIntent as the initial highlight.
        adapter.updateItems(options, selectedIndex);
    }

    private void onBackClicked(View view) {
        finish();
    }

    @Override
    public void onItemClick(View view, int position, Object model) {
        // For any row except custom, the index is recomputed by matching the label text; the
        // result is the same for distinct labels.
        selectedIndex = position;//选中

        String entry = (String) model;
        if (!customLabel.equals(entry)) {
            for (int i = 0; i < options.size(); i++) {
                String olderString = options.get(i);
                if (olderString.equals(entry)) {
                    selectedIndex = i;
                }
            }
        }
        // The custom row is not highlighted yet and customIndex is kept, so cancelling the picker
        // can restore the previous row.
        if (!customLabel.equals(entry)) {
            adapter.updateItems(options, selectedIndex);
            customIndex = selectedIndex;
        }
        // Rows map to values: not open sends "-1", fixed rows send their minutes, play complete
        // sends "0". Custom opens the picker instead of sending.
        if (notOpenLabel.equals(entry)) {
            sendPlayTime("-1");
        } else if (label15Min.equals(entry)) {
            sendPlayTime("15");
        } else if (label30Min.equals(entry)) {
            sendPlayTime("30");
        } else if (label60Min.equals(entry)) {
            sendPlayTime("60");
        } else if (label90Min.equals(entry)) {
            sendPlayTime("90");
        } else if (customLabel.equals(entry)) {
            showTimePicker();
        } else if (playCompleteLabel.equals(entry)) {
            sendPlayTime("0");
        }
    }

    private void sendPlayTime(String value) {
        String cmd = "SET_PLAYTIME," + value;
        sendCommand(cmd);
    }
    /**
     * Nothing is sent until getCameraEventBus has supplied camera and cameraUid. The command may
     * be encrypted with the UID as input, then converted with the platform default charset and
     * sent on channel 0 with type 800.
     */
    private void sendCommand(String command) {
        if(camera!=null&&cameraUid!=null){
            boolean encryptionAvailable = true;
            byte[] ctrlMessage = EncryptUtils.INSTANCE.encryptIfEnabled(
                    command,
                    cameraUid,
                    encryptionAvailable)
                    .getBytes();
            camera.TK_sendIOCtrlToChannel(0,800,ctrlMessage);
        }


    }


    /**
     * Bottom popup with a wheel of 5 to 60 minutes for the custom row. It writes the wheel into
     * the activity's wheelView field, which onButtonClick reads back.
     */
    public class TimerPickerPopup {

        public ArrayList<String> items;
        public PopupWindow popupWindow;


        public TimerPickerPopup(Activity activity) {
            initPopup(activity);
        }

        @SuppressLint("InflateParams")
        public final void initPopup(Activity activity) {
            View contentView = LayoutInflater.from(activity).inflate(R.layout.fm_time_layout, null);
            wheelView = contentView.findViewById(R.id.wheel_view_start_time);

            // 90% of the screen width. The final true makes the popup focusable.
            popupWindow = new PopupWindow(contentView, (int) ((double) ScreenUtils.getScreenWidth(context) * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            ScreenUtils.setDimBehind(activity, 0.5f, true);

            // Restores full brightness behind the window however the popup is closed.
            popupWindow.setOnDismissListener(() -> onPopupDismissed(activity));
            contentView.findViewById(R.id.btn_confirm).setOnClickListener(this::onButtonClick);
            contentView.findViewById(R.id.btn_cancel).setOnClickListener(this::onButtonClick);

            loadItems();
        }

        public final void loadItems() {
            items = new ArrayList<>();
            // Twelve entries: 5, 10, … 60, each followed by the unit.
            for (int i = 5; i <= 60; i += 5) {
                items.add(i + minuteUnit);
            }
            setupWheel(wheelView, items);
        }

        public void setupWheel(WheelView wheel, ArrayList<String> items) {
            wheel.setVisibleItemCount(5);
            wheel.setItems(items);
            wheel.setCenterTextSize(17);
            wheel.setOuterTextSize(15);
            // Index 2 (15 minutes) is the default. It is replaced when playtime matches an entry,
            // e.g. "45" selects index 8. A value like "90" matches nothing and keeps index 2.
            wheel.setSelectedIndex(2);//默认选中
            for (int i = 0; i < items.size(); i++) {
                String timeStr = playtime + minuteUnit;
                if (!TextUtils.isEmpty(playtime) && items.get(i).equals(timeStr)) {
                    wheel.setSelectedIndex(i);
                }
            }
            Typeface customFont = getResources().getFont(R.font.alibabapupuiti_medium);
            wheel.setTypeface(customFont);
            wheel.setTextColor(ContextCompat.getColor(context, R.color.color_d3), ContextCompat.getColor(context, R.color.basis_black));
            wheel.setDividerConfig(null);
        }

        public void showPopup(View anchor, Activity activity) {
            if (activity != null && !activity.isFinishing()) {
                int paddingBottom = 0;
                popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, paddingBottom);
                ScreenUtils.setDimBehind(activity, 0.5f, true);
            }
        }

        public void dismissPopup() {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }

        public final void onPopupDismissed(Activity activity) {
            ScreenUtils.setDimBehind(activity, 1.0f, false);
            dismissPopup();
        }

        public void onButtonClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_cancel) {
                // Cancel puts the highlight back on the last committed row.
                adapter.updateItems(options, customIndex);
                dismissPopup();
            } else if (id == R.id.btn_confirm) {
                int wheelIndex = wheelView.getSelectedIndex();
                selectedTime = items.get(wheelIndex);
                dismissPopup();
                // Stripping the unit leaves the number, e.g. "25" is sent as "SET_PLAYTIME,25".
                if (selectedTime.contains(minuteUnit)) {
                    String temp = selectedTime.replace(minuteUnit, "");
                    sendPlayTime(temp);
                }
                // selectedIndex still holds the custom row from onItemClick, so the custom row
                // becomes the committed selection.
                customIndex = selectedIndex;//更新自定义位置
            }
        }
    }

    /**
     * 显示自定义时长选择弹窗
     **/
    private void showTimePicker() {
        // The popup is built once and reused, so the wheel keeps its position between openings.
        if (timerPopup == null) {
            timerPopup = new TimerPickerPopup(this);
            ArrayList<String> items = timerPopup.items;

            int i = items.indexOf(selectedTime);
            // When selectedTime is not one of the wheel's entries, as on the first opening, it is
            // set to "00:00".
            if (i == -1) {
                selectedTime = "00:00";
            }
        }
        timerPopup.showPopup(getWindow().getDecorView(), this);

    }

    /**
     * Moves the highlight to the row for playtime. "0" and "-1" have their own rows. Otherwise
     * playtime plus the unit is looked up, e.g. "30" gives index 2. An unmatched value such as
     * "45" selects the custom row and records it in customIndex.
     */
    private void refreshSelection() {
        int index = 0;
        if ("0".equals(playtime)) {
            index = options.indexOf(playCompleteLabel);
        } else if ("-1".equals(playtime)) {
            index = options.indexOf(notOpenLabel);
        } else {
            for (int i = 0; i < options.size(); i++) {
                String timeStr = playtime + minuteUnit;
                index = options.indexOf(timeStr);
                if (index == -1) {//indexOf(-1)=没有,attention!
                    index = options.indexOf(customLabel);
                    customIndex = index;
                }
            }
        }
        adapter.updateItems(options, index);
    }

    /**
     * Clearing the handler also drops tick runnables already posted but not yet run, so no tick
     * fires after a stop.
     */
    private void stopTimers() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Sticky, so a camera posted before this page opened arrives during register in onCreate. Its
     * IP address value is kept as cameraUid for sendCommand.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getCameraEventBus(KeyValueRecord message) {
        String key = message.getKey();
        if (key.equals("camera")) {
            Object value = message.getValue();
            if (value != null) {
                camera = (MyCamera) value;
                if (camera != null) {
                    cameraUid = camera.getIpAddress();
                }
            }
        }
    }
}
