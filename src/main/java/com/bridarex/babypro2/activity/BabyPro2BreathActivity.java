/*
 * Shows a live breathing-rate readout and chart next to the camera video, and lets the user switch
 * breath monitoring on the device on or off. On start, polling registers a callback on the
 * app-wide device link, attaches the video monitor, and every 15 s sends an encrypted
 * "DEBUG_BREATHE,1" command. Frame callbacks pull a rate out of each payload, and JSON control
 * replies are merged into the shared basis info; both go through a main-looper handler that
 * updates the views. onPause detaches the video, drops queued messages, stops the timer, removes
 * the callback and sends "DEBUG_BREATHE,0", and onResume restarts polling only after such a pause.
 * initData uses views bound in initView.
 */
package com.bridarex.babypro2.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.bridarex.baselib.util.ByteConverter;
import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;
import com.DalleNex.IOTC.MyCamera;
import com.google.gson.Gson;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.babypro2.widget.BabyPro2HeartChart;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.simtutk.widget.SVideoMonitor;

import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

public class BabyPro2BreathActivity extends BaseActivity2 {
    public SwitchCompat breathSwitch;
    public TextView frequencyText;
    public BabyPro2HeartChart heartChart;
    public long lastUpdateTime;
    /**
     * Minimum gap in milliseconds between two displayed rate updates; rate frames that arrive
     * sooner are dropped by the handler.
     */
    public final int pollIntervalMs = 5000;
    public MyCamera camera;
    /**
     * Both methods only post messages to handler, so every view change happens on the main looper
     * and not on the thread that delivers stream data.
     */
    public final CameraDataCallback sessionListener = new CameraDataCallback() {
        @Override
        public void receiveFrameInfo(StreamClient session, int channel, int bitRate, boolean codecId, boolean isKeyFrame, boolean isLast, int frameIndex, byte[] payload) {
            // The rate is read from payload bytes 8 to 11; a payload shorter than 12 bytes makes
            // arraycopy throw.
            byte[] frequencyBytes = new byte[4];
            System.arraycopy(payload, 8, frequencyBytes, 0, 4);
            int frequency = ByteConverter.bytesToInt(frequencyBytes);
            // Message 99 carries the decoded rate in arg1.
            Message msg = new Message();
            msg.what = 99;
            msg.arg1 = frequency;
            handler.sendMessage(msg);
        }

        @Override
        public void receiveIOCtrlData(StreamClient tempSession, int channel, int type, byte[] data) {
            // The reply is decoded as UTF-8, trimmed and stripped of replacement characters so
            // padding or invalid bytes don't fail the JSON check; non-JSON replies are ignored.
            String params = new String(data, StandardCharsets.UTF_8).trim().replace("\uFFFD", "");
            if (!JsonUtil.isJsonString(params)) {
                return;
            }
            // The reply is merged into the app-wide info rather than kept here, and message 98
            // makes the handler read it back.
            BabyPro2Application.mergeBasisInfo(new Gson().fromJson(params, Baby2BasisInfoBean.class));
            handler.sendEmptyMessage(98);
        }
    };
    public final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            int frequency;
            switch (msg.what) {
                case 99:
                    // The first frame is always shown because lastUpdateTime starts at 0; after
                    // that, a frame 3000 ms after the last shown one is dropped and one 6000 ms
                    // after it is shown.
                    if (lastUpdateTime == 0 || System.currentTimeMillis() - lastUpdateTime > pollIntervalMs) { // refresh the display at most once every 5 s
                        lastUpdateTime = System.currentTimeMillis();
                        frequency = msg.arg1;
                        heartChart.setData(frequency);
                        // Rate bands: negative gives the not-sleeping text, 0 to 6 gives
                        // detecting, 7 to 100 is shown as a count (for example 32 gives "32次/分"),
                        // and above 100 gives the playing text.
                        if (frequency < 0) {
                            frequencyText.setText(R.string.babypro2_breath_no_sleeping);
                        } else if (frequency <= 6) {
                            frequencyText.setText(R.string.babypro2_breath_detecting);
                        } else if (frequency <= 100) {
                            frequencyText.setText(String.format("%1$s次/分", frequency));
                        } else {
                            frequencyText.setText(R.string.babypro2_breath_playing);
                        }
                    }
                    break;
                case 98:
                    Baby2BasisInfoBean info = BabyPro2Application.getBasisInfo();
                    if (info != null) {
                        String breath = info.getBE();
                        breathSwitch.setChecked(TextUtils.equals("1", breath));
                    }
                    break;
            }
            // Returning false lets the plain Handler also run its own empty handleMessage.
            return false;
        }
    };
    public TimerTask pingTask;
    /**
     * Tied to the main looper so that messages posted from stream callbacks and timer threads
     * reach the views on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), messageCallback);
    public SVideoMonitor videoMonitor;
    public StreamClient session;
    public Timer timer;
    /**
     * Set only by onPause, so onResume restarts polling after a real pause but not on the first
     * resume, which follows initData.
     */
    private boolean paused;

    public BabyPro2BreathActivity() {
    }

    /**
     * Sets the switch from the "isBreathOpen" extra; with no intent or no extras the layout
     * default stays, and a missing key gives false.
     */
    private void restoreSwitchState() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        breathSwitch.setChecked(bundle.getBoolean("isBreathOpen"));
    }

    @Override
    public int getLayoutId() {
        return R.layout.babypro2_activity_breath;
    }

    @Override
    public void initData() {
        super.initData();
        session = BabyPro2Application.getDeviceLink();
        camera = BabyPro2Application.getCamera();
        // The session from the application must be non-null here, because startPolling registers
        // the listener on it without a check.
        startPolling();
        restoreSwitchState();
    }

    private void startPolling() {
        session.addStatusListener(sessionListener);
        videoMonitor.attachCamera(session, 0);
        // A new Timer is built on each start because onPause cancels the old one, and a cancelled
        // Timer cannot schedule again.
        timer = new Timer();
        pingTask = new TimerTask() {
            @Override
            public void run() {
                if (session == null) {
                    return;
                }
                String commandText = "DEBUG_BREATHE,1";
                session.sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(commandText, camera.getIpAddress(), true).getBytes());
            }
        };
        // The first ping is sent at once, then every 15000 ms on the timer's own thread.
        timer.schedule(pingTask, 0, 15000);
    }

    @Override
    public void initView() {
        super.initView();
        TitleLayout titleLayout = findViewById(R.id.title);
        titleLayout.setOnLeftViewClickListener(view -> onBackClicked(view));

        breathSwitch = findViewById(R.id.switch_btn_breath);
        frequencyText = findViewById(R.id.frequency);
        heartChart = findViewById(R.id.breath_chart);
        videoMonitor = findViewById(R.id.videoMonitor);
        breathSwitch.setOnClickListener(view -> onSwitchClicked(view));

        heartChart.setChartPadding(12, 37, 12, 7);
        heartChart.setParams(Color.parseColor("#EBF3FF"), false, Color.parseColor("#5F9BFF"), 45, 80, 4950L, 40.0F);
        frequencyText.setText(R.string.babypro2_breath_no_sleeping);
        TextView backToMain = findViewById(R.id.backToMain);
        backToMain.setOnClickListener(view -> onBackToMainClicked(view));

        // Registers this screen with the application so that finishAllActivities can close it.
        BabyPro2Application.pushActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BabyPro2Application.setCurrentActivity(this);
        if (paused) {
            paused = false;
            startPolling();
        }
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onSwitchClicked(View view) {
        // The switch has already toggled when the click listener runs, so isChecked gives the new
        // state to send.
        String commandText = breathSwitch.isChecked() ? "Breath,1" : "Breath,0";
        session.sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(commandText, camera.getIpAddress(), true).getBytes());
    }

    public static void onBackToMainClicked(View view) {
        BabyPro2Application.finishAllActivities();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        videoMonitor.detachCamera();
        // Removes queued 99 and 98 messages so that no rate or switch update lands after the
        // pause.
        handler.removeCallbacksAndMessages(null);
        if (timer != null) {
            timer.cancel();
        }
        if (pingTask != null) {
            pingTask.cancel();
        }
        if (session != null) {
            session.removeStatusListener(sessionListener);
            // Tells the device to stop the breath debug stream once this screen is no longer
            // listening.
            session.sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled("DEBUG_BREATHE,0", camera.getIpAddress(), true).getBytes());
        }
    }
}
