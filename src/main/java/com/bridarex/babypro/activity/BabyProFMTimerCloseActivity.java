/*
 * Lets the user pick when a camera's playback should stop, sends that choice to the camera as an
 * encrypted SET_PLAYTIME command, and shows the camera's replies in the list. Commands can only go
 * out once a sticky event has supplied the camera. Replies arrive as sticky JSON events: PLAYTIME
 * picks the highlighted row, and END_PLAYTIME starts a countdown that ticks once per second. Each
 * tick updates the matching row's tip and broadcasts the remaining seconds. A bottom popup with a
 * minute wheel serves the custom row, and a PRO_CANCEL_TIMER broadcast or leaving the page stops
 * the countdown.
 */
package com.bridarex.babypro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter4.TimerCloseAdapter;
import app.reminder.KeyValueNode;
import app.reminder.LabelHolder;
import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ScreenUtils;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.baselib.view.WheelView;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.ThreadMode;


import listener.OnItemClickListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
@Route(path = "/baby_pro/BabyProFMTimerCloseActivity")
public class BabyProFMTimerCloseActivity extends BaseActivity2 implements OnItemClickListener {

    /**
     * Row labels for the adapter, filled in initData; every index lookup in this class depends on
     * their order.
     */
    public final List<String> options = new ArrayList<>();
    public final String notOpenLabel = StringUtils.getString(R.string.fm_timer_close_not_open);
    public final String minuteUnit = StringUtils.getString(R.string.fm_timer_close_time_minute_unit);
    /**
     * Preset labels are the number followed by the unit text, so stripping the unit gives back the
     * value that goes into the command, for example "30".
     */
    public final String label15 = "15" + minuteUnit;
    public final String label30 = "30" + minuteUnit;
    public final String label60 = "60" + minuteUnit;
    public final String label90 = "90" + minuteUnit;
    public final String customLabel = StringUtils.getString(R.string.fm_timer_close_time_minute_custom);
    public final String playCompleteLabel = StringUtils.getString(R.string.fm_timer_close_play_complete_music);
    public TimePopup timePopup;
    public RecyclerView recyclerView;
    public WheelView wheelView;
    public MyCamera camera;
    public String cameraUid;
    public TimerCancelReceiver cancelReceiver;
    public TimerCloseAdapter adapter;
    /**
     * Row index taken from the launch extra or from the last tapped row.
     */
    public int selectedIndex;
    /**
     * Row to highlight again when the custom popup is cancelled; it holds the last row chosen
     * outside the popup.
     */
    public int customIndex;
    /**
     * Seconds left until playback stops, seeded from the camera's END_PLAYTIME and decremented
     * once per tick.
     */
    public long remainingSeconds;
    public SwitchCompat asleepMuteSwitch;
    public RelativeLayout muteLayout;
    /**
     * Last PLAYTIME value the camera reported: "-1" for off, "0" for play-complete, otherwise a
     * number of minutes.
     */
    public String playTime;
    /**
     * Last END_PLAYTIME seen, kept so a repeated reply does not reseed or restart the countdown.
     */
    public String endPlayTime;
    public Timer countdownTimer;
    public TimerTask countdownTask;
    public long minutes = 0;
    public long seconds = 0;
    public long hours = 0;
    public String selectedTime;

    // Message 293 starts the one-second countdown of the remaining play time
    public final Handler handler = new Handler(Looper.getMainLooper()) {

        // Creates the Timer and task only when they are null, so a second 293 message during a
        // running countdown adds no second ticker.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what != 293) {
                return;
            }
            if (countdownTimer == null) {
                countdownTimer = new Timer();
            }
            if (countdownTask == null) {
                countdownTask = new TimerTask() {

                    // Runs on the main thread through the handler. Example: 3725 left becomes
                    // 3724, giving hours 1, minutes 2, seconds 4 and the text "(01:02:04)"; under
                    // an hour only minutes and seconds are shown.
                    public final void execute() {
                        StringBuilder stringBuilder = new StringBuilder();
                        Formatter formatter = new Formatter(stringBuilder, Locale.getDefault());
                        remainingSeconds--;
                        seconds = remainingSeconds % 60;
                        minutes = (remainingSeconds / 60) % 60;
                        hours = (remainingSeconds / 60 / 60) % 60;
                        String countText;
                        if (hours > 0) {
                            countText = formatter.format("(%02d:%02d:%02d)", hours, minutes, seconds).toString();
                        } else {
                            countText = formatter.format("(%02d:%02d)", minutes, seconds).toString();
                        }
                        // The tip goes on the row whose label, without its unit, equals playTime,
                        // e.g. "60" picks index 3. A custom minute count matches no row, so no tip
                        // is shown for it.
                        for (int i = 0; i < options.size(); i++) {
                            if (options.get(i).replace(minuteUnit, "").equals(playTime)) {
                                adapter.selectWithTip(i, countText);
                                break;
                            }
                        }

                        // When the count reaches zero, ticking stops, the play-complete row is
                        // highlighted and the camera is told "0".
                        if (remainingSeconds == 0) {
                            stopCountdown();
                            adapter.updateItems(options, options.indexOf(playCompleteLabel));
                            setPlayTimeCommand("0");
                        }
                        // Sent on every tick, including the final zero, so other screens can
                        // follow the countdown.
                        Intent intent = new Intent();
                        intent.putExtra("time", remainingSeconds);
                        intent.setAction("com.pro_fm.timer");
                        sendBroadcast(intent);
                    }

                    @Override
                    public void run() {
                        // The Timer thread only posts the tick, so the counter and the adapter are
                        // touched from the main looper alone.
                        handler.postDelayed(this::execute, 0);
                    }
                };
                // The first tick fires at once, so the displayed count drops by one as soon as the
                // countdown starts.
                countdownTimer.schedule(countdownTask, 0, 1000);
            }
        }

    };

    @Override
    public int getLayoutId() {
        return R.layout.babypro_activity_fm_timer_close;
    }

    @Override
    public void initData() {
        super.initData();
        // The order of this list fixes the row indexes: 0 is off, 1 to 4 are the
        // 15/30/60/90-minute presets, 5 is play-complete, and 6 is custom.
        options.add(notOpenLabel);
        options.add(label15);
        options.add(label30);
        options.add(label60);
        options.add(label90);
        options.add(playCompleteLabel);
        options.add(customLabel);
        Intent intent = getIntent();
        if (intent == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }
        BaseBundle bundle = intent.getExtras();
        if (bundle == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }
        // musicNum is a 1-based row number, e.g. "3" selects index 2 ("30" minutes). It must parse
        // as an integer. Values below 1 leave selectedIndex at 0, and positive values must not
        // exceed the row count.
        String musicNum = bundle.getString("musicNum");
        if (!TextUtils.isEmpty(musicNum)) {
            for (int i = 0; i < options.size(); i++) {
                if (Integer.parseInt(musicNum) - 1 > -1 && options.get(i).equals(options.get(Integer.parseInt(musicNum) - 1))) {
                    selectedIndex = i;
                }
            }
        }
        initRecycler();
        // Does nothing while no camera has arrived yet; onResume sends the same query again.
        sendCommand("CHECK_ONLINE");
        cancelReceiver = new TimerCancelReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PRO_CANCEL_TIMER");
        // From API 33 a receiver registered at runtime must declare whether it is exported, so the
        // flag is only passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cancelReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(cancelReceiver, intentFilter);
        }
    }

    @Override
    public void onLayoutInit() {
        super.onLayoutInit();
        TitleLayout titleLayout = (TitleLayout) findViewById(R.id.title);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerVie);
        muteLayout = (RelativeLayout) findViewById(R.id.asleepMuteLayout);
        asleepMuteSwitch = (SwitchCompat) findViewById(R.id.asleepMuteSwitch);

        titleLayout.setOnLeftViewClickListener(v -> onBackClicked(v));
        asleepMuteSwitch.setOnClickListener(v -> onMuteSwitchClicked(v));
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean needEventBus() {
        return true;
    }

    @Override
    public boolean hasTitleBar() {
        return true;
    }

    /**
     * Sticky, so the camera posted before this page opened is still delivered. Its IP address is
     * also the key that sendCommand passes to encryption.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueNode event) {
        if (event.getKey().equals("camera") && event.getValue() != null) {
            camera = (MyCamera) event.getValue();
            if (camera != null) {
                cameraUid = camera.getIpAddress();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sendCommand("CHECK_ONLINE");
    }

    /**
     * Handles a camera reply in JSON. The sticky event is removed on every path so a stale reply
     * is not delivered again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @SuppressLint("UseCompatLoadingForDrawables")
    public void receiveIOCtrlMessage(LabelHolder holder) {
        dismissLoading();
        String data = holder.getLabel();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(data)) {
            BabyTutkInfoBean bean = gson.fromJson(data, BabyTutkInfoBean.class);
            // The mute row shows only when the reply carries ASLEEP_MUTE, and the switch is on
            // only for "1".
            if (!TextUtils.isEmpty(bean.getASLEEP_MUTE())) {
                muteLayout.setVisibility(View.VISIBLE);
                asleepMuteSwitch.setChecked(TextUtils.equals(bean.getASLEEP_MUTE(), "1"));
            } else {
                muteLayout.setVisibility(View.GONE);
            }
            // The list is redrawn only when PLAYTIME actually changes.
            if (bean.getPLAYTIME() != null && !bean.getPLAYTIME().equals(playTime)) {
                playTime = bean.getPLAYTIME();
                refreshSelection();
            }
            if (!TextUtils.isEmpty(bean.getEND_PLAYTIME()) && !bean.getEND_PLAYTIME().equals(endPlayTime)) {
                endPlayTime = bean.getEND_PLAYTIME();
                remainingSeconds = Long.parseLong(endPlayTime);
                // Both "0" (play-complete) and "-1" (off) mean there is no minute countdown to
                // run.
                if ("0".equals(playTime)) {
                    stopCountdown();
                    EventBus.getDefault().removeStickyEvent(holder);
                    return;
                }
                if ("-1".equals(playTime)) {
                    stopCountdown();
                    EventBus.getDefault().removeStickyEvent(holder);
                    return;
                }
                // A positive remainder starts the ticker through message 293; zero or less only
                // stops it.
                if (remainingSeconds > 0) {
                    handler.sendEmptyMessageDelayed(293, 0);
                } else {
                    stopCountdown();
                }
                if (seconds == 0 && minutes == 0 && remainingSeconds == 0) {
                    stopCountdown();
                }
            }
        }
        EventBus.getDefault().removeStickyEvent(holder);
    }

    @Override
    public void onItemClick(View view, int position, Object item) {
        // The custom row does not update the highlight here; the popup either confirms a value or
        // restores customIndex on cancel.
        selectedIndex = position;
        String selectedLabel = (String) item;
        if (!customLabel.equals(selectedLabel)) {
            for (int i = 0; i < options.size(); i++) {
                if (options.get(i).equals(selectedLabel)) {
                    selectedIndex = i;
                }
            }
            adapter.updateItems(options, selectedIndex);
            customIndex = selectedIndex;
        }
        // Values sent to the camera: off is "-1", play-complete is "0", and presets send their
        // minute count.
        if (notOpenLabel.equals(selectedLabel)) {
            setPlayTimeCommand("-1");
        } else if (label15.equals(selectedLabel)) {
            setPlayTimeCommand("15");
        } else if (label30.equals(selectedLabel)) {
            setPlayTimeCommand("30");
        } else if (label60.equals(selectedLabel)) {
            setPlayTimeCommand("60");
        } else if (label90.equals(selectedLabel)) {
            setPlayTimeCommand("90");
        } else if (customLabel.equals(selectedLabel)) {
            showTimePopup();
        } else if (playCompleteLabel.equals(selectedLabel)) {
            setPlayTimeCommand("0");
        }
    }

    private void initRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(BabyProFMTimerCloseActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The adapter receives options together with selectedIndex, so a row preselected from the
        // launch extra is highlighted on first draw.
        adapter = new TimerCloseAdapter(this, options);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter.setOnItemClickListener(this);
        adapter.updateItems(options, selectedIndex);

    }

    private void onBackClicked(View v) {
        finish();
    }

    public final void onMuteSwitchClicked(View view) {
        // Sends the switch's state after the click, "1" for on and "0" for off.
        sendCommand("SET_ASLEEP_MUTE," + (asleepMuteSwitch.isChecked() ? "1" : "0"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown is stopped before the receiver is dropped, so no ticks run after the page
        // is gone.
        stopCountdown();
        if (cancelReceiver != null) {
            unregisterReceiver(cancelReceiver);
            cancelReceiver = null;
        }
    }

    /**
     * Can be called repeatedly. Clearing both fields lets the next 293 message build a fresh Timer
     * and task, and removing handler messages drops ticks that were already posted.
     */
    public final void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        // Remove handler tasks (safety cleanup)
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void sendCommand(String command) {
        // Without a camera or its address the command is dropped silently.
        if (camera != null && cameraUid != null) {
            // Encrypted with the camera address as key, then sent on channel 0 with type 800 as
            // bytes in the platform default charset.
            String commandCiphertext = EncryptUtils.INSTANCE.encryptIfEnabled(command, cameraUid, true);
            camera.TK_sendIOCtrlToChannel(0, 800, commandCiphertext.getBytes());
        }
    }

    public final void setPlayTimeCommand(String value) {
        sendCommand("SET_PLAYTIME," + value);
    }

    /**
     * Maps playTime to a row: "0" gives 5, "-1" gives 0, "60" gives 3, and a value with no preset
     * such as "25" gives the custom row 6, which also becomes customIndex.
     */
    public final void refreshSelection() {
        int newSelectedIndex = 0;
        if ("0".equals(playTime)) {
            newSelectedIndex = options.indexOf(playCompleteLabel);
        } else if ("-1".equals(playTime)) {
            newSelectedIndex = options.indexOf(notOpenLabel);
        } else {
            for (int i = 0; i < options.size(); i++) {
                String value = playTime + minuteUnit;
                int idx = options.indexOf(value);
                if (idx != -1) {
                    newSelectedIndex = idx;
                } else {
                    newSelectedIndex = options.indexOf(customLabel);
                    customIndex = newSelectedIndex;
                }
            }
        }
        adapter.updateItems(options, newSelectedIndex);
    }

    /**
     * The popup is built once and reused. selectedTime starts as null and is not one of the wheel
     * labels, so it is set to "00:00" on first use.
     */
    public final void showTimePopup() {
        if (timePopup == null) {
            timePopup = new TimePopup(this);
            ArrayList<String> minuteOptions = timePopup.minuteOptions;
            if (!minuteOptions.contains(selectedTime)) {
                selectedTime = "00:00";
            }
        }
        timePopup.showPopup(getWindow().getDecorView(), this);

    }

    /**
     * Stops the countdown when the cancel broadcast arrives, then unregisters itself. Clearing the
     * field stops onDestroy from unregistering it a second time.
     */
    public class TimerCancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (action.equals("PRO_CANCEL_TIMER")) {
                stopCountdown();
                // Already gone when the page closed first (onDestroy unregisters it).
                if (cancelReceiver != null) unregisterReceiver(cancelReceiver);
                cancelReceiver = null;
            }
        }
    }

    /**
     * Bottom sheet with a wheel of minute values for the custom row. It shares wheelView, playTime
     * and the adapter with the activity.
     */
    public class TimePopup {

        public PopupWindow popupWindow;
        public ArrayList<String> minuteOptions;

        public TimePopup(Activity activity) {
            setupPopup(activity);
        }
        
        @SuppressLint("InflateParams")
        public final void setupPopup(Activity activity) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            // 90% of screen width and focusable, so the wheel and buttons receive touch while the
            // popup is open.
            int popupWidth = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.9);
            int popupHeight = LayoutParams.WRAP_CONTENT;
            boolean focusable = true;
            View popupView = inflater.inflate(R.layout.fm_time_layout, null);
            wheelView = popupView.findViewById(R.id.wheel_view_start_time);
            popupWindow = new PopupWindow(popupView, popupWidth, popupHeight, focusable);
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            ScreenUtils.setDimBehind(activity, 0.5f, true);
            // Any dismissal, including a tap outside, restores full brightness behind the popup.
            popupWindow.setOnDismissListener(() -> onPopupDismissed(activity));

            View btnConfirm = popupView.findViewById(R.id.btn_confirm);
            btnConfirm.setOnClickListener(this::onPopupButtonClick);

            View btnCancel = popupView.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(this::onPopupButtonClick);

            populateOptions();
        }

        public final void populateOptions() {
            minuteOptions = new ArrayList<>();
            // Builds 12 entries, from 5 to 60 in steps of 5 minutes.
            for (int i = 5; i <= 60; i += 5) {
                minuteOptions.add(i + minuteUnit);
            }
            setupWheel(wheelView, minuteOptions);
        }

        public void setupWheel(WheelView wheelView, ArrayList<String> items) {
            wheelView.setVisibleItemCount(5);
            wheelView.setItems(items);
            wheelView.setCenterTextSize(17);
            wheelView.setOuterTextSize(15);
            // Index 2 (15 minutes) is the default, replaced by any entry equal to the reported
            // playTime, e.g. "25" moves to index 4.
            wheelView.setSelectedIndex(2);
            for (int i = 0; i < items.size(); i++) {
                String value = playTime + minuteUnit;
                if (TextUtils.isEmpty(playTime)) {
                    continue;
                }
                if (items.get(i).equals(value)) {
                    wheelView.setSelectedIndex(i);
                }
            }
            Typeface mTypeface = getResources().getFont(R.font.alibabapupuiti_medium);
            wheelView.setTypeface(mTypeface);
            wheelView.setTextColor(androidx.core.content.ContextCompat.getColor(mActivity, R.color.color_d3), androidx.core.content.ContextCompat.getColor(mActivity, R.color.basis_black));
            wheelView.setDividerConfig(null);

        }

        public final void onPopupDismissed(Activity activity) {
            ScreenUtils.setDimBehind(activity, 1.0F, false);
            dismissPopup();
        }

        public void showPopup(View parentView, Activity activity) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
            ScreenUtils.setDimBehind(activity, 0.5F, true);
        }

        public void dismissPopup() {
            // Dismisses only while the popup is showing; the dismiss listener calls this again and
            // then does nothing.
            if (!(popupWindow == null || !popupWindow.isShowing())) {
                popupWindow.dismiss();
            }
        }

        public void onPopupButtonClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.btn_cancel) {
                // Cancel restores the highlight to the row chosen before the custom row was
                // tapped.
                adapter.updateItems(options, customIndex);
                dismissPopup();
            } else if (viewId == R.id.btn_confirm) {
                // Confirm sends only the minute number, e.g. "25" from "25" plus the unit. The
                // list highlight changes only after the camera replies with the new PLAYTIME.
                selectedTime = minuteOptions.get(wheelView.getSelectedIndex());
                dismissPopup();
                if (selectedTime.contains(minuteUnit)) {
                    String newSelectedTime = selectedTime.replace(minuteUnit, "");
                    setPlayTimeCommand(newSelectedTime);
                }
                // selectedIndex holds the custom row here, so a later cancel keeps the custom row
                // highlighted.
                customIndex = selectedIndex;
            }
        }
    }
}
