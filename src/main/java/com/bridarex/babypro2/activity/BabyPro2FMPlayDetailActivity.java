/*
 * Drives a playback screen for lullaby music and FM albums on a connected camera device. User
 * actions become plain-text commands, which sendCommand encrypts and sends over the CameraSession
 * as IO-control messages. The device's JSON replies arrive in ioListener, are parsed into a
 * Baby2BasisInfoBean and stored in BabyPro2Application, and are then handled on the main looper by
 * callback. That handler refreshes the title, progress, volume, play mode, soothing-track label
 * and sleep-timer countdown. While the activity is resumed, a one-second Timer polls
 * GET_MP3_PLAYINFO. The track list is the application's music list when the current album is
 * "Music", and otherwise FM voice names fetched over HTTP.
 */
package com.bridarex.babypro2.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.DalleNex.IOTC.MyCamera;
import com.google.gson.Gson;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.babypro.bean.FMListBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.SetPermissionBean;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.util.HttpCallback;
import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.widget.SpinAnimation;
import com.bridarex.device.widget.MusicPlayerView;
import com.bridarex.device.widget.popupwindow.MusicListPopup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import com.bridarex.device.util.AudioPlayer;
import app.config.ServerConfig;
import app.camera.stream.StreamClient;
import app.camera.stream.CameraDataCallback;
import okhttp3.Call;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.lxj.xpopup.interfaces.SimpleCallback;
import androidx.core.content.ContextCompat;

/**
 * fm和音乐播放界面
 */
public class BabyPro2FMPlayDetailActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener {

    /**
     * Receives "com.pro_fm.timer" broadcasts that overwrite timerSeconds. receiverRegistered keeps
     * registerTimerReceiver and onDestroy from registering or unregistering it twice.
     */
    private TimerReceiver timerReceiver;
    private boolean receiverRegistered = false;

    private MusicPlayerView musicPlayer;
    private TextView musicTitle;
    private TextView startTimeView;
    private TextView endTimeView;
    private SeekBar seekBar;
    private TextView volumeView;
    private TextView loopView;
    private TextView timerStopView;
    private TextView soothingView;

    /**
     * Spins the background image in step with musicPlayer: every place that changes the player's
     * playing state sets this animator to the same value.
     */
    private SpinAnimation bgAnimator;

    /**
     * The polling timer and its task are created together in startPlayInfoTimer and cancelled and
     * nulled together in stopPlayInfoTimer, so a non-null playInfoTimer means polling is running.
     */
    private Timer playInfoTimer;
    private TimerTask playInfoTask;

    private MyCamera camera;
    private StreamClient session;
    /**
     * Comes from the launch extras and defaults to 0. Volume, play-mode and list actions are
     * allowed when either this or musicPermission is 0.
     */
    private int permissionStatus = 0;

    /**
     * Drives the sleep-timer label on timerStopView. Any existing instance is cancelled and nulled
     * before it is replaced or when a reply turns the timer off.
     */
    private CountDownTimer countDownTimer;

    private BasePopupView volumePopup;
    private BasePopupView musicPopup;
    /**
     * Set once the FM voice list for curAlbum has been fetched. callback clears it when the device
     * reports a different album, so the next loadPlayList fetches again.
     */
    private boolean fmLoaded;

    /**
     * The album last pushed into musicPlayer by refreshMusicList. While it equals curAlbum,
     * refreshMusicList returns without touching the player.
     */
    private String lastMusicAlbum;

    /**
     * Remaining sleep-timer length in seconds, taken from END_PLAYTIME or the timer broadcast.
     * startCountDown multiplies it by 1000, so 90 runs a 90000 ms countdown that first shows about
     * "01:30".
     */
    private long timerSeconds;

    private final int initialStatus = 1;
    private boolean timerOn;
    /**
     * Set to 1 by parsePermission when the camera's permission JSON has a non-zero music value,
     * and to 0 otherwise.
     */
    private int musicPermission = 0;
    private int volume;
    /**
     * Holds "0", "1" or "2" as cycled by the loop button; any other value is displayed as "0" and
     * advances to "1" on the next tap.
     */
    private String playMode;
    /**
     * cryAppease and curMusic are compared after each reply and on tap to decide whether the
     * current track is already the soothing track.
     */
    private String cryAppease;
    private String curMusic;
    private String curAlbum;
    private String curPlayId;
    private String fmMode;
    /**
     * True when the device reports SPEAKER as "1". It blocks play-mode changes and list selection.
     */
    private boolean voiceMusic;
    /**
     * Mirrors YSGN == "1" from the latest reply. It blocks the volume, loop, timer, soothing and
     * list buttons.
     */
    private boolean sleeping;
    /**
     * Starts true and is cleared when a countdown starts, so repeated replies don't restart it.
     * Only the timer screen's result (requestCode 1) can set it true again.
     */
    private boolean timerRestart = true;

    /**
     * Built in the same order as fmDetails after the reversal, so playMusic can map a name picked
     * from this list back to its fmId and voiceId.
     */
    private final List<String> fmNames = new ArrayList<>();
    private List<FMListBean.FMListDetailBean> fmDetails = new ArrayList<>();

    public BabyPro2FMPlayDetailActivity() {
        // timerHandler is built here, before onCreate runs, around handleTimerMessage. onClick
        // posts message 0 to it three seconds after opening the volume popup.
        timerHandler = new Handler(this::handleTimerMessage);
    }

    /**
     * Handles only message 0 by calling showVolumePopup(false). Returning false lets the Handler's
     * own handleMessage run as well.
     */
    private boolean handleTimerMessage(Message message) {
        if (message.what == 0) {
            showVolumePopup(false);
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A light status bar with a white background keeps the dark status icons readable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro2_activity_fm);

        // initView must run first, because initData writes to musicTitle and musicPlayer and uses
        // bgAnimator.
        initView();
        initData();
    }

    @Override
    public void onDestroy() {
        // Broadcasts PRO_CANCEL_TIMER before the receiver is unregistered and the activity is torn
        // down.
        Intent intent = new Intent();
        intent.setAction("PRO_CANCEL_TIMER");
        sendBroadcast(intent);

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }


        // The flag is cleared before unregistering, so a second pass through this method will not
        // call unregisterReceiver again.
        if (timerReceiver != null && receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(timerReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is ignored. requestCode 1 matches the startForResult call for the
        // timer screen, and a missing extra yields false, which leaves the countdown unable to
        // restart.
        if (data == null) {
            return;
        }
        if (android.app.Activity.RESULT_OK == resultCode && 1 == requestCode) {
            timerRestart = data.getBooleanExtra("notifyRestartTimer", false);
        }
    }

    private void initView() {
        TitleLayout linkDeviceGuideTitleView = (TitleLayout) findViewById(R.id.tl_link_guide);
        musicPlayer = (MusicPlayerView) findViewById(R.id.music_player);
        musicTitle = (TextView) findViewById(R.id.tv_music_title);
        startTimeView = (TextView) findViewById(R.id.tv_music_start_time);
        endTimeView = (TextView) findViewById(R.id.tv_music_end_time);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        volumeView = (TextView) findViewById(R.id.tv_volume);
        loopView = (TextView) findViewById(R.id.tv_loop_play);
        timerStopView = (TextView) findViewById(R.id.tv_timer_stop);
        soothingView = (TextView) findViewById(R.id.tv_soothing_music);
        TextView musicList = (TextView) findViewById(R.id.tv_music_list);

        linkDeviceGuideTitleView.setOnLeftViewClickListener(this);

        // The seek bar is display-only; its max and progress are set only from GET_MP3_PLAYINFO
        // replies in callback.
        seekBar.setClickable(false);
        seekBar.setEnabled(false);
        seekBar.setFocusable(false);
        seekBar.setSelected(false);

        volumeView.setOnClickListener(this);
        loopView.setOnClickListener(this);
        timerStopView.setOnClickListener(this);
        soothingView.setOnClickListener(this);
        musicList.setOnClickListener(this);

        AppCompatImageView bgImageView = (AppCompatImageView) findViewById(R.id.iv_fm_bg);
        this.bgAnimator = AudioPlayer.Companion.createSpinAnimation(bgImageView);
    }

    private void initData() {
        camera = BabyPro2Application.getCamera();
        session = BabyPro2Application.getCameraSession();
        // The listener is attached before any command is sent, so the reply to a launch "setOrder"
        // command is caught; onResume attaches it again.
        session.addStatusListener(ioListener);
        if (camera != null) {
            // Permission is parsed from the camera before the extras are read; a null camera
            // leaves musicPermission at 0.
            parsePermission(camera.getPermissionSettings());
        }
        Intent intent = getIntent();
        Bundle params = null;
        if (intent != null) {
            params = intent.getExtras();
        }
        if (params != null) {
            // Bundle.getInt returns 0 for a missing key, which counts as allowed in the permission
            // checks.
            permissionStatus = params.getInt("permissionStatus");
            String musicName = params.getString("musicName");
            String order = params.getString("setOrder");

            if (!TextUtils.isEmpty(musicName)) {
                musicTitle.setText(musicName);
            }
            if (!TextUtils.isEmpty(order)) {
                // The "setOrder" extra is sent unchanged as a device command.
                sendCommand(order);
            }
        }

        // SPEAKER "1" in the cached basis info puts the player into speaker mode and shows it
        // stopped. A null basis info counts as not speaker.
        voiceMusic = BabyPro2Application.getBasisInfo() != null && "1".equals(BabyPro2Application.getBasisInfo().getSPEAKER());
        if (voiceMusic) {
            musicPlayer.setSPEAKER(true);
            musicPlayer.setPlaying(false);
            bgAnimator.setRunning(false);
        } else {
            musicPlayer.setSPEAKER(false);
        }

        initPlayer();

        registerTimerReceiver();
    }

    private boolean isDeviceOnline() {
        // Every play, pause and mode command checks this first: it requires a connected session
        // and channel 0 online, and otherwise shows the offline toast.
        return session != null && session.isConnected() && session.isChannelConnected(0);
    }

    //广播接收回调
    public class TimerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is handled. A broadcast without "time" sets timerSeconds to 0.
            if (TextUtils.equals(intent.getAction(), "com.pro_fm.timer")) {
                timerSeconds = intent.getLongExtra("time", 0);
            }
        }
    }

    //注册广播
    private void registerTimerReceiver() {
        if (!receiverRegistered) {
            this.timerReceiver = new TimerReceiver();
            IntentFilter filter = new IntentFilter();
            receiverRegistered = true;
            filter.addAction("com.pro_fm.timer");
            // From Android 13 on, registerReceiver needs an export flag for runtime receivers;
            // RECEIVER_EXPORTED lets broadcasts from other apps reach this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(timerReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(timerReceiver, filter);
            }
        }
    }

    private void initPlayer() {
        // Without cached basis info this returns before installing the player callback and before
        // loading any list.
        if (BabyPro2Application.getBasisInfo() == null) {
            return;
        }
        // The anonymous callback captures this bean, and onPlayRequested rereads album, play id and
        // mode from this same object.
        Baby2BasisInfoBean data = BabyPro2Application.getBasisInfo();
        curAlbum = data.getCUR_ALBUM();
        curPlayId = data.getCUR_PLAYID();
        fmMode = data.getFM_MODE();
        musicPlayer.setMusicPlayerCallBack(new MusicPlayerView.MusicPlayerCallBack() {
            @Override
            public void onVolumeChanged(int volume) {
                // The slider's value goes straight into the command, so 7 sends
                // "SET_LULLABY_PLAY,set_volume,7".
                String order = "SET_LULLABY_PLAY,set_volume," + volume;
                sendCommand(order);
            }

            @Override
            public void onPauseRequested(String musicName) {
                if (isDeviceOnline()) {
                    String order;
                    // For the "Music" album, pause is addressed by track name. For an FM album it
                    // uses album and play id: album "12" with play id "34" sends
                    // "SET_FM_PLAY,12,34,pause".
                    if (TextUtils.equals("Music", curAlbum)) {
                        order = "SET_LULLABY_PLAY,pause," + musicName;
                    } else {
                        order = "SET_FM_PLAY," + curAlbum + "," + curPlayId + ",pause";
                    }
                    sendCommand(order);
                    // The follow-up requests make the device reply again, so callback refreshes
                    // the screen from the new state.
                    sendCommand("CHECK_ONLINE");
                    sendCommand("GET_LULLABY_LIST");
                } else {
                    ToastUtil.show(mActivity, getResources().getString(R.string.baby_offline));
                }
            }

            @Override
            public void onTitleChanged(String musicName) {
            }

            @Override
            public void onModeChanged(int type) {
                if (isDeviceOnline()) {
                    // The player's mode code is sent as is, e.g. type 2 sends "SET_FM_MODE,2".
                    String order = "SET_FM_MODE," + type;
                    sendCommand(order);
                    sendCommand("CHECK_ONLINE");
                } else {
                    ToastUtil.show(mActivity, getResources().getString(R.string.baby_offline));
                }
            }

            @Override
            public void onPlayRequested(String musicName, int btnStatus) {
                curAlbum = data.getCUR_ALBUM();
                curPlayId = data.getCUR_PLAYID();
                fmMode = data.getFM_MODE();
                if (isDeviceOnline()) {
                    // btnStatus 0, 1 and 2 mean previous, play and next, as the FM branch shows.
                    // In the Music album all three send a play-by-name command. In random mode
                    // ("1"), previous and next replace the name with a random track.
                    if (TextUtils.equals("Music", curAlbum)) {
                        // 0 = previous, 2 = next; in random mode pick a random track
                        if (TextUtils.equals("1", fmMode) && (btnStatus == 0 || 2 == btnStatus) && BabyPro2Application.getMusicList().size() > 0) {
                            // With a list of 5 tracks, nextInt(5) picks an index from 0 to 4. The
                            // size check above avoids nextInt(0), which throws
                            // IllegalArgumentException.
                            Random random = new Random();
                            int n = random.nextInt(BabyPro2Application.getMusicList().size());
                            musicName = BabyPro2Application.getMusicList().get(n);
                        }
                        LogUtils2.debugTagged("单曲播放", musicName);
                        musicName = "SET_LULLABY_PLAY,play," + musicName;
                        sendCommand(musicName);
                    } else {
                        // For FM albums the button maps to last, play or next on the current album
                        // and play id. Any other btnStatus sends no play command but still sends
                        // the follow-up requests.
                        if (btnStatus == 0) {
                            sendCommand("SET_FM_PLAY," + curAlbum + "," + curPlayId + ",last");
                        } else if (1 == btnStatus) {
                            sendCommand("SET_FM_PLAY," + curAlbum + "," + curPlayId + ",play");
                        } else if (2 == btnStatus) {
                            sendCommand("SET_FM_PLAY," + curAlbum + "," + curPlayId + ",next");
                        }
                    }
                    sendCommand("CHECK_ONLINE");
                    sendCommand("GET_LULLABY_LIST");
                } else {
                    ToastUtil.show(mActivity, getResources().getString(R.string.baby_offline));
                }

            }
        });

        // Loads the list only after the callback is installed, so the first list is shown on a
        // player that already reacts to taps.
        loadPlayList();
    }

    //设备返回数据回调
    private final CameraDataCallback ioListener = new CameraDataCallback() {
        @Override
        public void receiveIOCtrlData(StreamClient session, int avChannel, int ioType, byte[] data) {
            // Invalid UTF-8 bytes decode to U+FFFD. They are stripped, along with surrounding
            // whitespace, so JsonUtil.isJsonString and Gson see only the text.
            String result = new String(data, StandardCharsets.UTF_8).trim().replace("\ufffd", "");

            if (JsonUtil.isJsonString(result)) {
                // Non-JSON replies are dropped. Each JSON reply replaces the application's basis
                // info as a whole, and message 99 hands the view update to callback on the main
                // looper.
                Baby2BasisInfoBean cmd = new Gson().fromJson(result, Baby2BasisInfoBean.class);
                BabyPro2Application.setBasisInfo(cmd);
                callbackHandler.sendEmptyMessage(99);
            }
        }

        @Override
        public void receiveSessionInfo(StreamClient session, int resultCode) {
            // Any status other than 2 switches the player and animator to stopped, but only if
            // MusicPlayerView reports it is playing.
            if (2 != resultCode) {
                if (MusicPlayerView.isPlaying) {
                    musicPlayer.setPlaying(false);
                    bgAnimator.setRunning(false);
                }
            }
        }
    };

    private final Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only message 99 is processed. The handler returns true for every message, whatever
            // its code.
            if (msg.what == 99) {
                hideLoading();
                Baby2BasisInfoBean baseInfoCmd = BabyPro2Application.getBasisInfo();
                if (baseInfoCmd == null) {
                    return false;
                }

                // YSGN "1" marks the device as sleeping: playback shows stopped and the buttons in
                // onClick are refused until a later reply clears it.
                if (TextUtils.equals("1", baseInfoCmd.getYSGN())) {
                    sleeping = true;
                    musicPlayer.setPlaying(false);
                    bgAnimator.setRunning(false);
                    musicPlayer.setIsSleeping(true);
                } else {
                    sleeping = false;
                    musicPlayer.setIsSleeping(false);
                }

                // The SPEAKER state is applied again on every reply, so a device leaving speaker
                // mode re-enables play-mode changes and list selection.
                if (TextUtils.equals("1", baseInfoCmd.getSPEAKER())) {
                    musicPlayer.setSPEAKER(true);
                    musicPlayer.setPlaying(false);
                    bgAnimator.setRunning(false);
                } else {
                    musicPlayer.setSPEAKER(false);
                }

                voiceMusic = TextUtils.equals("1", baseInfoCmd.getSPEAKER());

                // updatePlayMode shows its toast only when the loop button set the tag, so
                // device-driven updates here stay silent.
                musicPlayer.setPlayType(baseInfoCmd.getFM_MODE());
                updatePlayMode(baseInfoCmd.getFM_MODE());

                String mp3name = baseInfoCmd.getCUR_MUSIC();
                musicTitle.setText(mp3name);

                if (!TextUtils.isEmpty(baseInfoCmd.getVolume())) {
                    // Integer.parseInt throws NumberFormatException if the device sends a
                    // non-numeric volume. A null or empty volume skips the volume update.
                    volume = Integer.parseInt(baseInfoCmd.getVolume());
                    musicPlayer.setCurVolume(volume);
                    updateVolume(volume);
                }

                // Progress is read only from GET_MP3_PLAYINFO replies, with negatives clamped to
                // 0. A full length of 245 s gives res_min 4 and res_sec 5, shown as "04:05". 3725
                // s gives 62 % 60 = 2 minutes and 5 seconds, shown as "02:05".
                if (TextUtils.equals("GET_MP3_PLAYINFO", baseInfoCmd.getREQUEST_CMD())) {
                    int curPlaySec = Math.max(baseInfoCmd.getMp3_current_sec(), 0);
                    int maxPlaySec = Math.max(baseInfoCmd.getMp3_full_sec(), 0);
                    int res_sec = maxPlaySec % 60;
                    int res_min = ((maxPlaySec / 60) % 60);
                    int cur_sec = curPlaySec % 60;
                    int cur_min = ((curPlaySec / 60) % 60);

                    // A zero duration leaves the playing state, seek bar and both time labels as
                    // they were.
                    if (0 != maxPlaySec) {
                        musicPlayer.setPlaying(1 == baseInfoCmd.getMp3_state());
                        bgAnimator.setRunning(1 == baseInfoCmd.getMp3_state());

                        seekBar.setMax(maxPlaySec);
                        endTimeView.setText(String.format(Locale.getDefault(),
                                "%02d:%02d",
                                res_min,
                                res_sec));
                        seekBar.setProgress(curPlaySec);
                        startTimeView.setText(String.format(Locale.getDefault(),
                                "%02d:%02d",
                                cur_min,
                                cur_sec));
                    }
                    // Because polling runs once a second, seconds 1 and 3 of a track trigger a
                    // state and list refresh shortly after each new track starts.
                    if (curPlaySec == 1 || curPlaySec == 3) {
                        sendCommand("CHECK_ONLINE");
                        sendCommand("GET_LULLABY_LIST");
                    }
                }

                // 更新哄睡曲目
                String volumeMp3 = baseInfoCmd.getCRY_APPEASE();
                cryAppease = volumeMp3;
                curMusic = baseInfoCmd.getCUR_MUSIC();
                // Equal strings, including both null, show the "have set" label, which onClick
                // then shows as a toast instead of setting again.
                if (TextUtils.equals(cryAppease, curMusic)) {
                    soothingView.setText(getResources().getString(R.string.fm_soothing_music_have_set));
                } else {
                    soothingView.setText(getResources().getString(R.string.fm_soothing_music_set));
                }

                // 更新时间
                if (!TextUtils.isEmpty(baseInfoCmd.getEND_PLAYTIME())) {
                    // Long.parseLong throws on a non-numeric END_PLAYTIME. A missing END_PLAYTIME
                    // skips this block and leaves the timer state unchanged.
                    String endTime = baseInfoCmd.getEND_PLAYTIME();
                    timerSeconds = Long.parseLong(endTime);
                    if (!TextUtils.isEmpty(endTime)) {
                        // timerOn comes from DateTimeHelper.isNotAfter comparing the current time with a
                        // time offset by END_PLAYTIME.
                        timerOn = DateTimeHelper.isNotAfter(DateTimeHelper.formatDateTime(Long.parseLong(endTime) * 1000000 + System.currentTimeMillis()), DateTimeHelper.formatDateTime(System.currentTimeMillis()));
                    }

                    // A positive timerSeconds starts the countdown, subject to the guards in
                    // startCountDown. Zero shows the "on" label without a countdown. timerOn false
                    // cancels any countdown and shows "off".
                    if (timerOn) {
                        if (timerSeconds > 0) {
                            startCountDown();
                        } else {
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                                countDownTimer = null;
                            }
                            setTopIconText(timerStopView, R.string.fm_timer_stop_on, R.drawable.iv_fm_timer_stop_on);
                        }
                    } else {
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        setTopIconText(timerStopView, R.string.fm_timer_stop_off, R.drawable.iv_fm_timer_stop_off);
                    }
                }


                //已加载列表
                if (TextUtils.equals("SET_LULLABY_PLAY", baseInfoCmd.getREQUEST_CMD())
                        || TextUtils.equals("GET_LULLABY_LIST", baseInfoCmd.getREQUEST_CMD())) {
                    // After play or list replies the list is refreshed and the player is pointed
                    // at the reported track. The loop does not break, so with duplicate names the
                    // last matching index wins.
                    refreshMusicList();
                    if (!TextUtils.isEmpty(musicPlayer.getCurMusic())) {
                        for (int i = 0; i < BabyPro2Application.getMusicList().size(); i++) {
                            if (TextUtils.equals(baseInfoCmd.getCUR_MUSIC(), BabyPro2Application.getMusicList().get(i))) {
                                musicPlayer.setCurMusic(i);
                            }
                        }
                    }
                }

                // A change of album invalidates the fetched FM list, so loadPlayList below fetches
                // the new album's voices.
                if (fmLoaded && !TextUtils.equals(curAlbum, baseInfoCmd.getCUR_ALBUM())) {
                    fmLoaded = false;
                }

                // The current album, play id and mode are replaced from every reply. loadPlayList
                // then does nothing unless the album changed or its FM list is not loaded yet.
                curAlbum = baseInfoCmd.getCUR_ALBUM();
                curPlayId = baseInfoCmd.getCUR_PLAYID();
                fmMode = baseInfoCmd.getFM_MODE();
                loadPlayList();
            }

            return true;
        }
    };
    /**
     * Bound to the main looper, so callback's view updates run on the UI thread whichever thread
     * sent message 99.
     */
    private final Handler callbackHandler = new Handler(Looper.getMainLooper(), callback);


    private void loadPlayList() {
        // The "Music" album uses the application's cached list. Other albums are fetched over HTTP
        // once per album and only when the camera has a non-empty did.
        if (TextUtils.equals("Music", curAlbum)) {
            refreshMusicList();
        } else {
            if (!fmLoaded && !TextUtils.isEmpty(camera.getDeviceId())) {
                loadFmVoiceList(camera.getDeviceId(), curAlbum);
            }
        }
    }

    private void loadFmVoiceList(String did, String albumId) {
        // Posts the device id and album id. The reply is handled inside onSuccess; onFailure does
        // nothing, so a network error leaves the previous list shown.
        OkHttp3Utils.getInstance().post(ServerConfig.getServerPath("app/baby/fm/v20201030/getFmVoiceInfos", 260), UrlParamUtil.toDataMap(DeviceRequestParams.signFmPage(did, "100", "0", albumId)), new HttpCallback<FMListBean>() {
            @Override
            public void onSuccess(FMListBean data) {
                if (data == null) {
                    ToastUtil.showError(mActivity, mActivity.getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                // 500713 sends the user to login, 1 is success, and any other code is shown via
                // ToastUtil.showErrorCode.
                if (500713 == data.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (1 == data.getIs_success()) {

                    fmLoaded = true;

                    // The list is reversed in place before names are collected, so fmNames and
                    // fmDetails share the same order.
                    fmDetails = data.getData() != null ? data.getData() : new ArrayList<>();
                    Collections.reverse(fmDetails);

                    fmNames.clear();
                    if (fmDetails != null) {
                        for (int i = 0; i < fmDetails.size(); i++) {
                            fmNames.add(fmDetails.get(i).getVoiceName());
                        }
                    }

                    refreshMusicList();
                } else {
                    ToastUtil.showErrorCode(mActivity, data.getIs_success());
                }
            }

            @Override
            public void onFailure(Call call, IOException ioException) {

            }
        });
    }

    private void refreshMusicList() {
        if (BabyPro2Application.getBasisInfo() == null) {
            return;
        }
        // Pushing the list is skipped while the album is unchanged, so repeated replies don't
        // reset the player's list and position.
        if (TextUtils.equals(lastMusicAlbum, curAlbum)) {
            return;
        }
        lastMusicAlbum = curAlbum;
        String musicName = BabyPro2Application.getBasisInfo().getMp3_name();
        int mp3status = BabyPro2Application.getBasisInfo().getMp3_state();
        String volume = BabyPro2Application.getBasisInfo().getVolume();
        if (TextUtils.equals("Music", curAlbum)) {
            // The Music album shows the application's list; other albums show the fetched FM
            // names.
            musicPlayer.setMusicList(BabyPro2Application.getMusicList(), 0);
        } else {
            musicPlayer.setMusicList(fmNames, 0);
        }
        // Integer.parseInt requires getVolume() to hold a number here; a null or empty value skips
        // the volume update, and a non-numeric value throws.
        if (!TextUtils.isEmpty(volume)) {
            musicPlayer.setCurVolume(Integer.parseInt(volume));
        }
        musicPlayer.setPlaying(1 == mp3status);
        bgAnimator.setRunning(1 == mp3status);
        // The reported Mp3_name is matched against the application's music list, and the last
        // match becomes the current track.
        if (musicName != null) {
            for (int i = 0; i < BabyPro2Application.getMusicList().size(); i++) {
                if (TextUtils.equals(musicName, BabyPro2Application.getMusicList().get(i))) {
                    musicPlayer.setCurMusic(i);
                }
            }
        }
    }

    @Override
    public void onLeftViewClick(View v) {
        // The title bar's left view closes the screen through ActivityNavigator.
        ActivityNavigator.finish(this);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_volume) {
            if (!sleeping) {
                // Opening the popup also schedules message 0 in 3000 ms. removeMessages first
                // drops any earlier pending message, so each tap restarts the delay.
                if (permissionStatus == 0 || musicPermission == 0) {

                    showVolumePopup(true);
                    timerHandler.removeMessages(0);
                    timerHandler.sendEmptyMessageDelayed(0, 3000);
                } else {
                    ToastUtil.show(mActivity, mActivity.getResources().getString(R.string.account_authorization));
                }
            } else {
                ToastUtil.show(mActivity, mActivity.getResources().getString(R.string.baby_sleeping));
            }
        } else if (id == R.id.tv_loop_play) {
            if (!sleeping) {
                if (voiceMusic) {
                    ToastUtil.show(mActivity, mActivity.getResources().getString(R.string.baby_voice_music_tips));
                } else {
                    // The tag makes the following updatePlayMode show a toast. The mode cycles "0"
                    // → "1" → "2" → "0", and an unknown value goes to "0". The label changes
                    // before sendPlayMode checks whether the device is online.
                    if (permissionStatus == 0 || musicPermission == 0) {
                        loopView.setTag("isSetPlayMode");
                        if (TextUtils.equals("0", playMode)) {
                            updatePlayMode("1");
                            sendPlayMode(1);
                        } else if (TextUtils.equals("1", playMode)) {
                            updatePlayMode("2");
                            sendPlayMode(2);
                        } else if (TextUtils.equals("2", playMode)) {
                            updatePlayMode("0");
                            sendPlayMode(0);
                        } else {
                            updatePlayMode("0");
                            sendPlayMode(0);
                        }
                    } else {
                        ToastUtil.show(mActivity, mActivity.getResources().getString(R.string.account_authorization));
                    }
                }
            } else {
                ToastUtil.show(mActivity, mActivity.getResources().getString(R.string.baby_sleeping));
            }
        } else if (id == R.id.tv_timer_stop) {
            if (!sleeping) {
                // Request code 1 is the one onActivityResult checks to decide whether the
                // countdown may restart.
                ActivityNavigator.startActivityForResult(this, BabyPro2FMTimerCloseActivity.class, null, 1);
            } else {
                ToastUtil.showDefault(mActivity, mActivity.getResources().getString(R.string.baby_sleeping));
            }
        } else if (id == R.id.tv_soothing_music) {
            if (!sleeping) {
                // If the current track is already the soothing track, the toast repeats the label.
                // Otherwise the shown title is sent as "BABY_CRY_APPEASE,1,<title>" and the label
                // changes without waiting for a reply; an empty title sends nothing.
                if (TextUtils.equals(cryAppease, curMusic)) {
                    ToastUtil.show(mActivity, soothingView.getText().toString());
                } else {
                    String musicName = musicTitle.getText().toString();
                    if (!TextUtils.isEmpty(musicName)) {
                        musicName = "BABY_CRY_APPEASE,1," + musicName;
                        sendCommand(musicName);
                        ToastUtil.show(mActivity, getResources().getString(R.string.baby_set_successful));
                        soothingView.setText(getResources().getString(R.string.fm_soothing_music_have_set));
                    }
                }
            } else {
                ToastUtil.showDefault(mActivity, mActivity.getResources().getString(R.string.baby_sleeping));
            }
        } else if (id == R.id.tv_music_list) {
            if (!sleeping) {
                if (permissionStatus == 0 || musicPermission == 0) {
                    // Shows the list matching the current album; see showPlayList.
                    showPlayList();
                } else {
                    ToastUtil.show(mActivity, mActivity.getResources().getString(R.string.account_authorization));
                }
            } else {
                ToastUtil.show(mActivity, mActivity.getResources().getString(R.string.baby_sleeping));
            }
        }
    }

    private void showVolumePopup(boolean isTop) {
        // A true argument toggles: a tap while the popup is showing dismisses it, otherwise a new
        // popup opens at the current volume and reports its choice to onVolumeSelected. A false
        // argument hides a showing popup.
        if (isTop) {
            if (volumePopup != null && volumePopup.isShow()) {
                volumePopup.dismiss();
            } else {
                volumePopup = MusicListPopup.showVolume(mActivity, -8, volumeView, volume, this::onVolumeSelected, new SimpleCallback() {
                    @Override
                    public void onShow(BasePopupView popupView) {
                        super.onShow(popupView);
                    }
                });
            }
        } else if (volumePopup != null && volumePopup.isShow()) {
            volumePopup.dismiss();
        }
    }

    private void onVolumeSelected(Object volume) {
        int drawableId_volume = R.drawable.iv_fm_music_volume;
        int drawableId = 0;
        // The value arrives boxed as an Integer. 0 picks the mute icon with the "off" label, any
        // other value the volume icon with "on". Unlike updateVolume, the volume field is not
        // updated here.
        if ((Integer) volume == 0) {
            drawableId_volume = R.drawable.iv_fm_music_mute;
            drawableId = R.string.fm_volume_off;
        } else {
            drawableId = R.string.fm_volume_on;
        }
        setTopIconText(volumeView, drawableId, drawableId_volume);

        String order = "SET_LULLABY_PLAY,set_volume," + volume;
        sendCommand(order);
    }

    private void showPlayList() {
        // Picks the list matching the current album, as refreshMusicList does.
        if (TextUtils.equals("Music", curAlbum)) {
            showMusicListPopup(BabyPro2Application.getMusicList());
        } else {
            showMusicListPopup(fmNames);
        }
    }

    private void showMusicListPopup(List<String> musicList) {
        if (musicPopup != null && musicPopup.isShow()) {
            musicPopup.dismiss();
        } else {
            // The highlighted row is the index of curMusic in the list given, or -1 when it is
            // absent. It is stored in MusicPlayerView's static currentIndex.
            MusicPlayerView.currentIndex = musicList.indexOf(curMusic);
            musicPopup = MusicListPopup.showMusicList(mActivity, musicList, MusicPlayerView.currentIndex, MusicPlayerView.isPlaying,
                    (view, position, object) -> onMusicItemSelected(musicList, view, position, object), new SimpleCallback() {
                @Override
                public void onDismiss(BasePopupView popupView) {
                    // This override calls super and then asks the device for a fresh list.
                    super.onDismiss(popupView);
                    sendCommand("GET_LULLABY_LIST");
                }
            });
        }
    }

    private void onMusicItemSelected(List<String> musicList, View view, int position, Object object) {
        // In speaker mode the tap is refused and the popup stays open. Otherwise the popup is
        // dismissed after the tap, even when sleeping or permission refuses it.
        if (!voiceMusic) {
            if (!sleeping) {
                if (permissionStatus == 0 || musicPermission == 0) {
                    MusicPlayerView.currentIndex = position;
                    // The size check guards the get call for an empty list.
                    if (musicList.size() > 0) {
                        playMusic(musicList.get(MusicPlayerView.currentIndex));
                    }
                } else {
                    ToastUtil.show(mActivity, mActivity.getResources().getString(R.string.account_authorization));
                }
            } else {
                ToastUtil.showDefault(mActivity, mActivity.getResources().getString(R.string.baby_sleeping));
            }
            musicPopup.dismiss();
        } else {
            ToastUtil.showDefault(mActivity, mActivity.getResources().getString(R.string.baby_voice_music_tips));
        }
    }

    public void playMusic(String musicName) {
        if (isDeviceOnline()) {
            if (TextUtils.equals("Music", curAlbum)) {
                LogUtils2.debugTagged("单曲播放", musicName);
                String order = "SET_LULLABY_PLAY,play," + musicName;
                sendCommand(order);
            } else {
                // An FM name is resolved to its fmId and voiceId through the first matching
                // fmDetails entry. If no entry matches, no play command is sent, but the follow-up
                // requests still go out.
                for (int i = 0; i < fmDetails.size(); i++) {
                    if (TextUtils.equals(musicName, fmDetails.get(i).getVoiceName())) {
                        String order = "SET_FM_PLAY," + fmDetails.get(i).getFmId() + "," + fmDetails.get(i).getVoiceId() + ",play";
                        sendCommand(order);
                        break;
                    }
                }
            }
            sendCommand("CHECK_ONLINE");

            sendCommand("GET_LULLABY_LIST");
        } else {
            ToastUtil.show(mActivity, getResources().getString(R.string.baby_offline));
        }
    }


    private void updatePlayMode(String playMode) {
        String content;
        // The mode is stored before the labels change, so the next loop-button tap advances from
        // this value.
        this.playMode = playMode;
        if ("0".equals(playMode)) {
            setTopIconText(loopView, R.string.fm_play_circle, R.drawable.iv_fm_play_circle);
            content = BabyPro2FMPlayDetailActivity.this.getString(R.string.fm_play_circle_mode);
        } else if ("1".equals(playMode)) {
            setTopIconText(loopView, R.string.fm_play_random, R.drawable.iv_fm_play_random);
            content = BabyPro2FMPlayDetailActivity.this.getString(R.string.fm_play_random_mode);
        } else if ("2".equals(playMode)) {
            setTopIconText(loopView, R.string.fm_play_single, R.drawable.iv_fm_play_single);
            content = BabyPro2FMPlayDetailActivity.this.getString(R.string.fm_play_single_mode);
        } else { //默认也是列表循环模式
            setTopIconText(loopView, R.string.fm_play_circle, R.drawable.iv_fm_play_circle);
            content = BabyPro2FMPlayDetailActivity.this.getString(R.string.fm_play_circle_mode);
        }
        // The tag is cleared after every call, so only the call right after a loop-button tap
        // shows the mode toast.
        if ("isSetPlayMode".equals(loopView.getTag())) {
            ToastUtil.showDefault(BabyPro2FMPlayDetailActivity.this, content);
        }
        loopView.setTag(null);
    }


    private void sendPlayMode(int type) {
        // Unlike the loop button's label change, the command is sent only when the device is
        // online.
        if (isDeviceOnline()) {
            String order = "SET_FM_MODE," + type;
            sendCommand(order);
            sendCommand("CHECK_ONLINE");
        } else {
            ToastUtil.show(mActivity, getResources().getString(R.string.baby_offline));
        }
    }

    private void startCountDown() {
        // The countdown starts only when the timer is on, time remains and timerRestart allows it.
        // Clearing timerRestart keeps every later reply during polling from rebuilding the
        // countdown.
        if (!timerOn || timerSeconds <= 0 || !timerRestart) {
            return;
        }
        timerRestart = false;

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Runs for timerSeconds seconds with one tick per second. 3725 s left gives h 1, m 2, s 5,
        // shown as "01:02:05"; under an hour only minutes and seconds show, e.g. "59:59".
        countDownTimer = new CountDownTimer(timerSeconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                long second = millisUntilFinished / 1000;

                long s = second % 60;//剩余的秒数
                long min = second / 60;
                long m = min % 60;//剩余的分钟数
                long h = (min / 60) % 60;

                StringBuilder formatBuilder = new StringBuilder();
                Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
                String time = h > 0 ? formatter.format("%02d:%02d:%02d", h, m, s).toString() : formatter.format("%02d:%02d", m, s).toString();

                setTopIconLabel(timerStopView, time, R.drawable.iv_fm_timer_stop_on);
            }

            @Override
            public void onFinish() {
                // The final label depends on timerOn at the moment the countdown ends.
                int resId = timerOn ? R.string.fm_timer_stop_on : R.string.fm_timer_stop_off;
                int drawId = timerOn ? R.drawable.iv_fm_timer_stop_on : R.drawable.iv_fm_timer_stop_off;
                setTopIconText(timerStopView, resId, drawId);
                countDownTimer.cancel();
                countDownTimer = null;
            }
        };
        countDownTimer.start();
    }

    private Handler timerHandler;

    private void setTopIconText(TextView textView, int resId, int drawableId) {
        // setCompoundDrawables draws a drawable at the bounds it already has, so the bounds are
        // set to its minimum size first; a null drawable leaves the old icon in place.
        Drawable topDrawable = ContextCompat.getDrawable(mActivity, drawableId);
        if (topDrawable != null) {
            topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
            textView.setCompoundDrawables(null, topDrawable, null, null);
        }
        textView.setText(resId);
    }

    private void setTopIconLabel(TextView textView, String text, int drawableId) {
        // Same as setTopIconText but with a literal string, used for the countdown text.
        Drawable topDrawable = ContextCompat.getDrawable(mActivity, drawableId);
        if (topDrawable != null) {
            topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
            textView.setCompoundDrawables(null, topDrawable, null, null);
        }
        textView.setText(text);
    }

    /**
     * Stores the device volume used by the next popup and enables the volume button. 0 shows the
     * mute icon and "off", any other value the volume icon and "on".
     */
    public void updateVolume(int volume) {
        this.volume = volume;
        volumeView.setEnabled(true);
        volumeView.setClickable(true);
        int drawableId_volume = R.drawable.iv_fm_music_volume;
        int drawableId = 0;
        if (volume == 0) {
            drawableId_volume = R.drawable.iv_fm_music_mute;
            drawableId = R.string.fm_volume_off;
        } else {
            drawableId = R.string.fm_volume_on;
        }
        setTopIconText(volumeView, drawableId, drawableId_volume);
    }


    private void parsePermission(String infoJson) {
        // An empty or null JSON sets musicPermission to 0. A non-zero music value sets it to 1. If
        // Gson returns null, the previous value is kept.
        if (!TextUtils.isEmpty(infoJson)) {
            SetPermissionBean spb = new Gson().fromJson(infoJson, SetPermissionBean.class);
            if (spb != null) {
                if (spb.getMusic() != 0) {
                    musicPermission = 1;
                } else {
                    musicPermission = 0;
                }
            }
        } else {
            musicPermission = 0;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops pending reply messages, stops polling and detaches the listener, so no replies
        // update the hidden screen; onResume reverses all three.
        callbackHandler.removeCallbacksAndMessages(null);
        stopPlayInfoTimer();

        if (session != null) {
            session.removeStatusListener(ioListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this activity as current, reattaches the listener, restarts polling and asks the
        // device for its state.
        BabyPro2Application.setCurrentActivity(this);
        if (session != null) {
            session.addStatusListener(ioListener);
        }
        startPlayInfoTimer();
        sendCommand("CHECK_ONLINE");
    }

    private void startPlayInfoTimer() {
        // The null check prevents a second timer. The task runs first at once and then every 1000
        // ms on the Timer's own thread.
        if (playInfoTimer == null) {
            playInfoTimer = new Timer();

            playInfoTask = new TimerTask() {
                @Override
                public void run() {
                    sendCommand("GET_MP3_PLAYINFO");
                }
            };
            playInfoTimer.schedule(playInfoTask, 0, 1000);
        }
    }

    private void stopPlayInfoTimer() {
        if (playInfoTimer != null) {
            // The timer and its task are both cancelled before the fields are nulled, so
            // startPlayInfoTimer can create fresh ones.
            playInfoTimer.cancel();
            playInfoTask.cancel();
        }
        playInfoTimer = null;
        playInfoTask = null;
    }

    private void sendCommand(String cmd) {
        // Nothing is sent without a session. The command is encrypted with the camera's key and
        // sent on channel 0 with IO type 800, so camera must be non-null whenever session is.
        if (session != null) {
            session.sendIOCtrl(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(cmd, camera.getIpAddress(), true).getBytes());
        }
    }

}
