/*
 * Lets the user choose when music playback on a connected device should pause, sends that choice
 * to the device and shows a live countdown of the time left. A sticky EventBus record keyed
 * "camera" supplies the MyCamera link, and sendCommand encrypts text commands such as CHECK or
 * SET_PLAYTIME,n and sends them over channel 0. Device replies arrive as sticky LabelHolder JSON:
 * PLAYTIME sets the highlighted option and END_PLAYTIME starts the countdown. A java.util.Timer
 * posts one tick per second onto the main-thread handler, which updates the label and broadcasts
 * the remaining count. Reaching zero or receiving a CANCEL_TIMER broadcast stops the countdown.
 */
package com.bridarex.chair.activity;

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
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chair.adapter.DeviceNameAdapter;
import app.reminder.KeyValueRecord;
import app.reminder.LabelHolder;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.baselib.view.WheelView;
import com.bridarex.chair.R;
import com.bridarex.chair.bean.ChairConnectTutkBean;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import listener.OnItemClickListener;

/**
 * ARouter opens this activity by this path, and the activity itself serves as the adapter's click
 * listener.
 */
@Route(path = "/chair/ChairMTimerCloseActivity")
public class ChairMTimerCloseActivity extends BaseActivity implements OnItemClickListener {
    private TitleLayout titleLayout;
    private RecyclerView recyclerView;
    /**
     * Index into options of the row last clicked or taken from the musicNum extra; 6 means the
     * custom wheel popup.
     */
    private int selectedPosition;
    private DeviceNameAdapter adapter;
    /**
     * The order is fixed and onItemClick and updateSelection rely on it: index 0 plays out the
     * current sound, 1 to 5 are preset minutes, 6 opens the custom popup and 7 turns the timer
     * off.
     */
    private final List<String> options = new ArrayList<>();

    private String cameraUid, deviceId, musicNum, color, eventName;
    private MyCamera camera;
    private ChairConnectTutkBean connectBean;
    private String playtime;
    private TextView timerText;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Loaded from the device's END_PLAYTIME and lowered by one on each one-second tick, so the
     * tick math treats it as a count of seconds.
     */
    private long remainingMillis;
    private String selectedTime;
    private TimePopup timePopup;
    private String endPlaytime;
    /**
     * Highlight index that the popup's cancel button restores; clicks on non-custom rows, popup
     * confirm and device replies update it.
     */
    private int state;
    /**
     * Each tick writes this split of remainingMillis, and receiveIOCtrlMessage reads the last
     * values.
     */
    private long minutes = 0, seconds = 0, hours = 0;
    private boolean timerSet;


    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 293) {
                if (timer == null) {
                    timer = new Timer();
                }
                if (timerTask == null) {
                    timerTask = new TimerTask() {
                        public void run() {
                            // The Timer runs on its own thread, so the tick is handed to the
                            // handler instead of touching timerText from here.
                            handler.postDelayed(this::tick, 0);
                        }

                        private void tick() {
                            remainingMillis -= 1;
                             // Example: remainingMillis 3725 after the decrement gives seconds 5,
                             // minutes 62 % 60 = 2 and hours 1; minutes then becomes 62, so the
                             // label reads 62分05秒 and hours never appear on their own.
                             seconds = remainingMillis % 60;
                            minutes = (remainingMillis / 60) % 60;
                             hours = ((remainingMillis / 60) / 60) % 60;

                            if (hours > 0) {
                                minutes += (hours * 60);
                            }

                            LogUtils2.debugTagged("计时", "millis：" + remainingMillis + "    totalSeconds: " + seconds + "    totalMinutes: " + minutes + "    totalHours: " + hours);
                            StringBuilder formatBuilder = new StringBuilder();
                            Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
                            String text = formatter.format("%02d分%02d秒后，将暂停播放歌曲", minutes, seconds).toString();
                            timerText.setText(text);
                            // At zero the countdown stops, row 0 is highlighted and SET_PLAYTIME,0
                            // goes to the device.
                            if (remainingMillis == 0) {
                                stopTimer();
                                timerText.setText("计时结束后，将暂停播放歌曲");
                                adapter.updateData(options, 0);
                                sendCommand("SET_PLAYTIME,0");
                            }

                            // Sent on every tick, including the final one with time 0.
                            Intent intent = new Intent();
                            intent.putExtra("time", remainingMillis);
                            intent.setAction("com.fm.timer");
                            sendBroadcast(intent);
                        }
                    };
                    // With zero delay the first tick runs at once, so an END_PLAYTIME of 600 shows
                    // 09分59秒 immediately.
                    timer.schedule(timerTask, 0, 1000);
                }

            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dark status bar icons on a white bar need these API 23 calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.setStatusBarColor(getResources().getColor(R.color.white,null));
        }
        setContentView(R.layout.chair_activity_fm_timer_close);

        bindViews();
        // The list is filled before readIntentExtras and setupRecyclerView because both of them
        // index into it.
        options.add("播完当前声音");
        options.add("10分钟");
        options.add("20分钟");
        options.add("30分钟");
        options.add("60分钟");
        options.add("90分钟");
        options.add("自定义");
        options.add("不开启");
        readIntentExtras();
        setupRecyclerView();
        // Sticky events are delivered on registration, so a stored camera record is in place
        // before the CHECK below, and the adapter already exists for any stored reply.
        EventBus.getDefault().register(mContext);
        // Also sent from onResume; nothing goes out while no camera is known.
        sendCommand("CHECK");
        // 初始化广播接收者
        cancelReceiver = new TimerCancelReceiver();
        // 注册广播接收者
        IntentFilter filter = new IntentFilter();
        filter.addAction("CANCEL_TIMER"); // 添加匹配规则
        // From Android 13 a runtime receiver takes an explicit export flag; exporting it lets
        // CANCEL_TIMER arrive from outside this app as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cancelReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(cancelReceiver, filter);
        }
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        adapter = new DeviceNameAdapter(this, options);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter.setOnItemClickListener(this);
        // Highlights whatever readIntentExtras chose, or row 0 by default.
        adapter.updateData(options, selectedPosition);
    }

    /**
     * Finishing here only schedules the close; onCreate still carries on with the rest of its
     * setup.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }
        eventName = extras.getString("eventName");
        musicNum = extras.getString("musicNum");
        deviceId = extras.getString("deviceId");
        color = extras.getString("color");

        // musicNum is a 1-based option number: "3" selects index 2 (20分钟), because the loop lands
        // on the row equal to options[n-1] and the labels all differ. It must parse as an integer
        // and not exceed the option count; zero or below leaves the selection unchanged.
        if (!TextUtils.isEmpty(musicNum)) {
            for (int i = 0; i < options.size(); i++) {
                if (Integer.parseInt(musicNum) - 1 > -1) {
                    if (options.get(i).equals(options.get(Integer.parseInt(musicNum) - 1))) {
                        selectedPosition = i;
                    }
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-queries the device each time the screen comes back to the front.
        sendCommand("CHECK");
    }

    @Override
    public void onItemClick(View view, int position, Object data) {

        // The row's text, not only its position, decides selectedPosition.
        if (view.getId() == R.id.devideNameLayout) {
            selectedPosition = position;
            String text = (String) data;

            for (int i = 0; i < options.size(); i++) {
                if (options.get(i).equals(text)) {
                    selectedPosition = i;
                }
            }
            // The custom row is not highlighted yet, and state keeps the previous choice so the
            // popup's cancel button can restore it.
            if (selectedPosition != 6) {
                state = selectedPosition;
                adapter.updateData(options, state);
            }


            // Example: tapping 30分钟 sends SET_PLAYTIME,30; row 0 sends 0 and the off row sends -1.
            if (selectedPosition == 0) {
                sendCommand("SET_PLAYTIME,"+selectedPosition);
            } else if (7 == selectedPosition) {
                sendCommand("SET_PLAYTIME,-1");
            } else if (5 < selectedPosition && selectedPosition < 7) {
                showTimePopup();
            } else {
                if (text.contains("分钟")) {
                    sendCommand("SET_PLAYTIME," + text.replace("分钟", ""));
                    timerSet = true;
                }
            }
        }
    }

    private void bindViews() {
        titleLayout = findViewById(R.id.title);
        recyclerView = findViewById(R.id.recyclerVie);
        timerText = findViewById(R.id.tv_timer);
        titleLayout.setOnLeftViewClickListener(this::onBackClicked);

    }

    private void onBackClicked(View view) {
        finish();
    }


    /**
     * Commands are dropped silently until a camera and its id have arrived. The text is passed
     * through EncryptUtils keyed by cameraUid and sent as IO control type 800 on channel 0.
     */
    private void sendCommand(String status) {
        if (camera != null && cameraUid != null) {
            camera.TK_sendIOCtrlToChannel(0,
                    800,
                    EncryptUtils.INSTANCE.encryptIfEnabled(status, cameraUid, true).getBytes());
        }
    }


    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueRecord keyValueRecord) {
        if (keyValueRecord.getKey().equals("camera")) {
            if (keyValueRecord.getValue() != null) {
                camera = (MyCamera) keyValueRecord.getValue();
                if (camera != null) cameraUid = camera.getIpAddress();
            }
        }
    }

    /**
     * 定时播放指令接收处
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder labelHolder) {
        // Replies are JSON for ChairConnectTutkBean: PLAYTIME picks the highlighted row and
        // END_PLAYTIME the countdown start.
        hideLoading();
        String info = labelHolder.getLabel();
        LogUtils2.debugTagged("xdx", "deviceinfo:" + info);
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(info)) {
            connectBean = gson.fromJson(info, ChairConnectTutkBean.class);
            if (connectBean.getPLAYTIME() != null) {
                playtime = connectBean.getPLAYTIME();
                updateSelection();
            }
            if (!TextUtils.isEmpty(connectBean.getEND_PLAYTIME())) {
                endPlaytime = connectBean.getEND_PLAYTIME();
                long currentTimeMillis = System.currentTimeMillis() / 1000;
                // END_PLAYTIME must parse as a long. The branch below tests playtime, which may
                // still hold an earlier reply's value when this one omits PLAYTIME. A playtime of
                // 0 or -1 shows fixed text and stops any countdown; otherwise a positive count
                // starts the ticker or feeds the running one.
                remainingMillis = Long.parseLong(endPlaytime);
                LogUtils2.debugTagged("计时", "Long.parseLong(baby_END_PLAYTIME): " + Long.parseLong(endPlaytime) + "-----currentTimeMillis: " + currentTimeMillis + "--- millis: " + remainingMillis);
                // These returns remove the sticky event themselves, as the end of this method does
                // for the other paths.
                if (("0").equals(playtime)) {
                    timerText.setText("计时结束后，将暂停播放歌曲");
                    stopTimer();
                    EventBus.getDefault().removeStickyEvent(labelHolder);
                    return;
                } else if (("-1").equals(playtime)) {
                    timerText.setText("定时关闭暂未开启");
                    stopTimer();
                    EventBus.getDefault().removeStickyEvent(labelHolder);
                    return;
                } else {
                    if (remainingMillis > 0) {
                        handler.sendEmptyMessageDelayed(293, 0);
                    } else {
                        // A count of zero or below shows the finished text instead of starting
                        // ticks.
                        timerText.setText("计时结束后，将暂停播放歌曲");
                        stopTimer();
                    }
                }
                // seconds and minutes here come from the last tick, not from this reply.
                if (seconds == 0 && minutes == 0 && remainingMillis == 0) {
                            timerText.setText("计时结束后，将暂停播放歌曲");
                            stopTimer();
                }
            }
        }
        // Removing the sticky reply keeps a later registration from replaying stale state.
        EventBus.getDefault().removeStickyEvent(labelHolder);
    }

    /**
     * Both fields are nulled so the next message 293 builds a new Timer, since a cancelled Timer
     * cannot schedule again. Removing handler messages also drops ticks that are already queued.
     */
    private void stopTimer() {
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


    private void showTimePopup() {
        // The popup is built once and reused, so its wheel is preselected from playtime only on
        // the first show. selectedTime falls back to 00:00 when it is not one of the wheel items,
        // as on the first call, when it is still null.
        if (timePopup == null) {
            timePopup = new TimePopup(this);
            int index = timePopup.items.indexOf(selectedTime);
            if (index == -1) {
                selectedTime = "00:00";
            }
        }
        timePopup.showPopup(getWindow().getDecorView(), this);
    }

    /**
     * Set during TimePopup setup and read when its confirm button is pressed.
     */
    private WheelView wheelViewStartTime;


    /**
     * Bottom popup with a minutes wheel: confirm sends the picked value and cancel restores the
     * previous highlight.
     */
    class TimePopup {
        private PopupWindow popupWindow;
        private ArrayList<String> items;

        TimePopup(Activity activity) {
            setupPopup(activity);
        }

        private void setupPopup(Activity activity) {
            @SuppressLint("InflateParams")
            View popupView = LayoutInflater.from(activity).inflate(R.layout.fm_time_layout, null);
            wheelViewStartTime = popupView.findViewById(R.id.wheel_view_start_time);
            int width = (int) (ScreenUtils.getScreenWidth(mContext) * 0.9);
            // Being focusable lets a touch outside close the popup, which fires the dismiss
            // listener that lifts the dim.
            popupWindow = new PopupWindow(popupView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            ScreenUtils.setDimBehind(activity, 0.5f, true);
            popupWindow.setOnDismissListener(() -> onPopupDismissed(activity));
            popupView.findViewById(R.id.btn_confirm).setOnClickListener(this::onButtonClick);
            popupView.findViewById(R.id.btn_cancel).setOnClickListener(this::onButtonClick);
            populateItems();
        }

        private void populateItems() {
            items = new ArrayList<>();
            // Twelve items, from 5分钟 to 60分钟 in steps of five.
            for (int i = 5; i <= 60; i += 5) {
                items.add(i + "分钟");
            }
            configureWheel(wheelViewStartTime, items);
        }

        public void configureWheel(WheelView wheelView, ArrayList<String> items) {
            wheelView.setVisibleItemCount(5);
            wheelView.setItems(items);
            wheelView.setCenterTextSize(17f);
            wheelView.setOuterTextSize(15f);
            // Defaults to index 2 (15分钟) unless playtime names a listed value; for example, a
            // playtime of 25 moves it to index 4.
            wheelView.setSelectedIndex(2);
            for (int i = 0; i < items.size(); i++) {
                if (!TextUtils.isEmpty(playtime)){

                String time = playtime + "分钟";
                if (items.get(i).equals(time)) {
                    wheelView.setSelectedIndex(i);
                }
                }

            }
            wheelView.setTypeface(getResources().getFont(R.font.alibabapupuiti_medium));
            // 设置选中和未选中的文字颜色
            int normalColor = androidx.core.content.ContextCompat.getColor(mContext, R.color.color_d3);
            int selectedColor = androidx.core.content.ContextCompat.getColor(mContext, R.color.basis_black);
            wheelView.setTextColor(normalColor, selectedColor);
            wheelView.setDividerConfig(null);
        }


        private void onButtonClick(View view) {
            if (view.getId() == R.id.btn_confirm) {
                // Example: picking 25分钟 sends SET_PLAYTIME,25. The list highlight is left
                // unchanged here, and state becomes 6.
                selectedTime = items.get(wheelViewStartTime.getSelectedIndex());
                dismissPopup();
                if (selectedTime.contains("分钟")) {
                    String command = "SET_PLAYTIME," + selectedTime.replace("分钟", "");
                    sendCommand(command);
                    timerSet = true;
                }
                state = selectedPosition;
            } else if (view.getId() == R.id.btn_cancel) {
                // Re-applies the highlight from before the custom row was tapped.
                adapter.updateData(options, state);
                dismissPopup();
            }
        }

        private void onPopupDismissed(Activity activity) {
            // Any dismissal, including an outside touch, undoes the dim set when the popup was
            // shown.
            ScreenUtils.setDimBehind(activity, 1f, false);
            dismissPopup();
        }

        public void dismissPopup() {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }

        public void showPopup(View parentView, Activity activity) {
            // Skips showing while the activity is finishing.
            if (activity != null && !activity.isFinishing()) {
                popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
                ScreenUtils.setDimBehind(activity, 0.5f, true);
            }
        }

    }

    // 广播接收者的成员变量
    private TimerCancelReceiver cancelReceiver;

    /**
     * Maps the device's PLAYTIME to a row: 0 gives row 0, -1 the off row, and any other value the
     * matching preset, or the custom row if none matches. Example: 30 finds 30分钟 at index 3, while
     * 25 matches nothing, so it selects row 6 and leaves state at 6.
     */
    private void updateSelection() {
        int newSelected;
        if ("0".equals(playtime)) {
            newSelected = 0;
        } else if ("-1".equals(playtime)) {
            newSelected = 7;
        } else {
            newSelected = 0;
            for (int i = 0; i < options.size(); i++) {
                String text = playtime + "分钟";
                if (options.get(i).equals(text)) {
                    newSelected = i;
                    break;
                }
                // Row 0 never matches a minute label, so this runs on the first pass and makes
                // custom the fallback; a later match overrides it and breaks out of the loop.
                state = 6;
                newSelected = 6;
            }
        }
        if (newSelected != 6) {
            state = newSelected;
        }
        adapter.updateData(options, newSelected);
    }


    // 实现广播接收者类
    public class TimerCancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action))
                if (action.equals("CANCEL_TIMER")) {
                    // The receiver unregisters itself and clears the field so onDestroy does not
                    // unregister it a second time; later CANCEL_TIMER broadcasts go unheard on
                    // this screen.
                    stopTimer();
                    unregisterReceiver(cancelReceiver);
                    cancelReceiver = null;
                }
        }
    }

    @Override
    public void onDestroy() {
        // Stopping first keeps Timer ticks from touching views after teardown.
        stopTimer();
        EventBus.getDefault().unregister(mContext);
        if (cancelReceiver != null) {
            unregisterReceiver(cancelReceiver);
            cancelReceiver = null;
        }
        super.onDestroy();
    }
}
