/*
 * Controls audio playback on a remote baby device. It sends short text commands over channel 0 of
 * the camera session and redraws the player, seek bar and buttons from the JSON status the device
 * sends back as sticky events. The camera and its key arrive through getCameraEventBus, and
 * sendCommand drops every command until both are set. Each status event updates shared fields such
 * as album, playId, musicState, currentMusic and musicList. The player callback, onClick and
 * playMusic read these fields to choose between single-track lullaby commands (album "Music" with
 * playId "0") and FM program commands. While the device reports playing, a handler polls play info
 * once a second, and a countdown timer plus a broadcast receiver track the timed-stop setting.
 */
package com.bridarex.babypro.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.babypro.bean.FMListBean;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.SetPermissionBean;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.util.AudioPlayer;
import com.bridarex.device.widget.MusicPlayerView;
import com.bridarex.device.widget.SpinAnimation;
import com.bridarex.device.widget.popupwindow.MusicListPopup;


import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;

import app.reminder.CountHolder;
import app.reminder.LabelPair;
import app.reminder.KeyValueNode;
import app.reminder.LabelHolder;

import app.config.ServerConfig;


import app.monitor.BabyMusicFragment;
import app.monitor.BabyFmFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.alibaba.android.arouter.launcher.ARouter;
import com.lxj.xpopup.interfaces.SimpleCallback;
/**
 * FM 播放详情页。
 */
@Route(path = "/baby_pro/BabyProFMPlayDetailActivity")
public class BabyProFMPlayDetailActivity extends BaseActivity2 implements TitleLayout.OnLeftViewClickListener {

    public MusicPlayerView musicPlayer;
    public TextView tvMusicTitle;
    public TextView tvMusicStartTime;
    public TextView tvMusicEndTime;
    public SeekBar seekBar;
    public TextView tv_volume;
    public TextView tv_loop_play;
    public TextView tv_timer_stop;
    public TextView tv_soothing_music;

    public MyCamera myCamera;
    public String encryptDataAESKey;
    public BabyTutkInfoBean babyTutkInfoBean;

    /**
     * Copied from the intent extras; only the exact value "1" turns on s_mode at start. After
     * that, the device's SPEAKER field drives s_mode.
     */
    public String babySpeak;
    /**
     * When true, the player is shown in speaker state and stopped, and play-mode changes and list
     * picks are refused with a tip.
     */
    public boolean s_mode;
    /**
     * Actions are blocked with an authorization toast only when both permissionStatus and
     * musicPermission are non-zero; either one being 0 lets them through.
     */
    public int permissionStatus;
    /**
     * Lullaby names from the Music0 to Music5 slots of the device status, so at most six entries.
     * The list is rebuilt on each SET_LULLABY_PLAY or GET_LULLABY_LIST reply. It may start as null
     * when the intent carries no list.
     */
    public ArrayList<String> musicList = new ArrayList<>();
    /**
     * Program names of the current FM album, in the same order as mList, so an index into one
     * matches the other.
     */
    public final ArrayList<String> mListMusicName = new ArrayList<>();
    public List<FMListBean.FMListDetailBean> mList = new ArrayList<>();
    /**
     * Title the device last reported as playing; it is matched by name against musicList or
     * mListMusicName to select the player row.
     */
    public String currentMusic;
    /**
     * Device play state string; "1" means playing and starts polling, "0" stops it. The value
     * persists between events, so later replies keep acting on the last known state.
     */
    public String musicState;
    public int musicPermission = 0;
    public String fmMode;
    public String cryAppeaseMusic;
    /**
     * Album the device reports. cur_album is the album the player list was last built for, and
     * updatePlayerState compares the two to skip redundant redraws.
     */
    public String album;
    public String cur_album;
    public String albumId;
    /**
     * Together with album "Music", a playId of "0" selects single-track lullaby commands; any
     * other pair selects SET_FM_PLAY commands.
     */
    public String playId;
    /**
     * Set from the device's YSGN field; while true, most buttons show a sleeping toast instead of
     * acting.
     */
    public boolean sleeping;
    /**
     * Drives the one-second play-info poll. It is null between onPause and onResume, so every use
     * checks it first.
     */
    public Handler handler;
    public BasePopupView musicVolumePopup;
    public BasePopupView musicListPopup;
    /**
     * isEnd comes from the END_PLAYTIME comparison; endPlayTimes is the remaining time in seconds
     * that startCountDown turns into milliseconds.
     */
    public boolean isEnd;
    public long endPlayTimes;
    public int volume;
    /**
     * Mode last shown on the loop button; onClick uses it to pick the next mode in the cycle.
     */
    public String playMode;
    public CountDownTimer countDownTimer;
    public TimerReceiver myBroadcastReceiver;
    /**
     * Tracks whether TimerReceiver is registered, so registerMyReceiver never registers twice and
     * onDestroy never unregisters a receiver that was never added.
     */
    public boolean receiver = false;

    /**
     * Message 0 auto-hides the volume popup; onClick posts it with a three second delay each time
     * the popup is opened.
     */
    public final Handler mHandler = new Handler(msg -> {
        if (msg.what == 0) {
            showVolumePopup(false);
        }
        return false;
    });
    public SpinAnimation spinAnimation;

    public BabyMusicFragment mBabyMusicFragment;
    public BabyFmFragment mBabyFmFragment;

    @Override
    public int getLayoutId() {
        return R.layout.babypro_activity_fm;
    }

    @Override
    public boolean isImmersiveEnabled() {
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

    @Override
    public void initView() {
        super.initView();
        // Created here for the play-info poll; onPause drops it and onResume recreates it.
        handler = new Handler();

        TitleLayout titleLayout = findViewById(R.id.tl_link_guide);
        musicPlayer = findViewById(R.id.music_player);
        tvMusicTitle = findViewById(R.id.tv_music_title);
        tvMusicStartTime = findViewById(R.id.tv_music_start_time);
        tvMusicEndTime = findViewById(R.id.tv_music_end_time);
        seekBar = findViewById(R.id.seekBar);
        tv_volume = findViewById(R.id.tv_volume);
        tv_loop_play = findViewById(R.id.tv_loop_play);
        tv_timer_stop = findViewById(R.id.tv_timer_stop);
        tv_soothing_music = findViewById(R.id.tv_soothing_music);
        TextView tv_music_list = findViewById(R.id.tv_music_list);

        titleLayout.setOnLeftViewClickListener(this);

        // The seek bar only shows the position the device reports and cannot be dragged, because
        // no seek command exists here.
        seekBar.setClickable(false);
        seekBar.setEnabled(false);
        seekBar.setFocusable(false);
        seekBar.setSelected(false);

        tv_volume.setOnClickListener(this);
        tv_loop_play.setOnClickListener(this);
        tv_timer_stop.setOnClickListener(this);
        tv_soothing_music.setOnClickListener(this);
        tv_music_list.setOnClickListener(this);
        AppCompatImageView iv_fm_bg = findViewById(R.id.iv_fm_bg);
        // The background image spin is kept in step with musicPlayer.setPlaying at every state
        // change below.
        spinAnimation = AudioPlayer.Companion.createSpinAnimation(iv_fm_bg);
    }

    @Override
    public void initData() {
        super.initData();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            babySpeak = bundle.getString("babySpeak");
            permissionStatus = bundle.getInt("permissionStatus");
            // This replaces the field's initial empty list and can set it to null; the status
            // handler creates a new list if so.
            musicList = bundle.getStringArrayList("musicList");
            String musicName = bundle.getString("musicName");
            if (!TextUtils.isEmpty(musicName)) {
                tvMusicTitle.setText(musicName);
            }
        }

        // In speaker mode the player is forced to its stopped look before any device status
        // arrives.
        s_mode = !TextUtils.isEmpty(babySpeak) && "1".equals(babySpeak);
        if (s_mode) {
            musicPlayer.setSPEAKER(true);
            musicPlayer.setPlaying(false);
            spinAnimation.setRunning(false);
        } else {
            musicPlayer.setSPEAKER(false);
        }

        // Both replies come back through receiveIOCtrlMessage, which fills in the title, state,
        // mode and progress.
        sendCommand("CHECK_ONLINE");
        sendCommand("GET_MP3_PLAYINFO");

        initMusicPlayerCallback();

        // Both fragments are built from the field values at this moment, so any value not yet set
        // by a status event is passed as null. They later receive updates through refreshPlaying
        // and updatePlaying.
        mBabyMusicFragment = BabyMusicFragment.newInstance(myCamera,
                myCamera.getDeviceNickname(),
                musicList,
                currentMusic,
                babySpeak,
                permissionStatus);
        mBabyFmFragment = BabyFmFragment.newInstance(myCamera,
                myCamera.getDeviceNickname(),
                currentMusic,
                babySpeak,
                musicList, album, playId, albumId, permissionStatus);

        registerMyReceiver();
    }

    /**
     * Turns player widget actions into device commands. Play, pause and mode changes first check
     * the connection and show an offline toast when it is down.
     */
    public final void initMusicPlayerCallback() {
        musicPlayer.setMusicPlayerCallBack(new MusicPlayerView.MusicPlayerCallBack() {
            @Override
            public void onTitleChanged(String musicName) {}

            @Override
            public void onVolumeChanged(int volume) {
                // Sent without a connection check; for example, volume 5 becomes
                // "SET_LULLABY_PLAY,set_volume,5".
                String cmd = "SET_LULLABY_PLAY," + "set_volume," + volume;
                sendCommand(cmd);
            }

            @Override
            public void onPauseRequested(String musicName) {
                if (isDeviceConnected()) {
                    // A single-track pause names the track, while an FM pause names the album and
                    // program id, followed by "pause".
                    if ("Music".equals(album) && "0".equals(playId)) {
                        String cmd = "SET_LULLABY_PLAY," + "pause," + musicName;
                        sendCommand(cmd);
                    } else {
                        String cmd = "SET_FM_PLAY," + album + "," + playId + "," + "pause";
                        sendCommand(cmd);
                    }
                    // The follow-up queries make the device report online state and list state
                    // again, so the screen reflects the result of the command.
                    sendCommand("CHECK_ONLINE");
                    sendCommand("GET_LULLABY_LIST");
                } else {
                    ToastUtil.showBottom2(mActivity, getResources().getString(R.string.baby_offline));
                }
            }

            @Override
            public void onPlayRequested(String musicName, int type) {
                if (isDeviceConnected()) {
                    if ("Music".equals(album) && "0".equals(playId)) {
                        // 单曲模式下随机播放只是在上层决定目标曲目，
                        // 最终仍通过统一的播放命令把决策结果下发给设备。
                        if (!TextUtils.isEmpty(fmMode) && "1".equals(fmMode) && (type == 0 || 2 == type)) {
                            if (musicList != null && !musicList.isEmpty()) {
                                Random random = new Random();
                                int i = random.nextInt(musicList.size());
                                musicName = musicList.get(i);
                            }
                        }
                        LogUtils2.debugTagged("单曲播放", musicName);
                        String cmd = "SET_LULLABY_PLAY," + "play," + musicName;
                        sendCommand(cmd);
                    } else {
                        // Any type other than 0, 1 or 2 sends no FM command, but the follow-up
                        // queries below are still sent.
                        if (type == 0) {
                            String cmd = "SET_FM_PLAY," + album + "," + playId + "," + "last";
                            sendCommand(cmd);
                        } else if (1 == type) {
                            String cmd = "SET_FM_PLAY," + album + "," + playId + "," + "play";
                            sendCommand(cmd);
                        } else if (2 == type) {
                            String cmd = "SET_FM_PLAY," + album + "," + playId + "," + "next";
                            sendCommand(cmd);
                        }
                    }
                    sendCommand("CHECK_ONLINE");
                    sendCommand("GET_LULLABY_LIST");
                } else {
                    ToastUtil.showBottom2(mActivity, getResources().getString(R.string.baby_offline));
                }
            }

            @Override
            public void onModeChanged(int mode) {
                if (isDeviceConnected()) {
                    // Same command sequence as sendFmMode; the button label changes only when the
                    // device reports the new FM_MODE.
                    String cmd = "SET_FM_MODE," + mode;
                    sendCommand(cmd);
                    sendCommand("CHECK_ONLINE");
                } else {
                    ToastUtil.showBottom2(mActivity, getResources().getString(R.string.baby_offline));
                }
            }
        });
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @SuppressLint("UseCompatLoadingForDrawables")
    public void receiveIOCtrlMessage(LabelHolder event) {
        // 设备主动推送 IOCtrl 结果后，统一在这里处理。
        dismissLoading();
        // Every field of the status is optional and handled in turn, so a reply can update any
        // subset of the screen. The event is removed at the end so a later subscriber does not get
        // it again.
        String content = event.getLabel();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(content)) {
            // The parsed bean is kept in a field, because updatePlayerState later reads the volume
            // from it.
            babyTutkInfoBean = gson.fromJson(content, BabyTutkInfoBean.class);
            LogUtils2.debugTagged("xdx", "deviceinfo:" + content);
            // "1" forces the stopped look and blocks buttons through sleeping; any other non-null
            // value clears the sleep state without restarting playback.
            if (babyTutkInfoBean.getYSGN() != null) {
                if ("1".equals(babyTutkInfoBean.getYSGN())) {
                    sleeping = true;
                    musicPlayer.setPlaying(false);
                    spinAnimation.setRunning(false);
                    musicPlayer.setIsSleeping(true);
                } else {
                    sleeping = false;
                    musicPlayer.setIsSleeping(false);
                }
            }

            // A SPEAKER value of "1" stops the player view the same way sleep does, and s_mode
            // follows the reported value.
            if (babyTutkInfoBean.getSPEAKER() != null) {
                if ("1".equals(babyTutkInfoBean.getSPEAKER())) {
                    musicPlayer.setSPEAKER(true);
                    musicPlayer.setPlaying(false);
                    spinAnimation.setRunning(false);
                } else {
                    musicPlayer.setSPEAKER(false);
                }
                s_mode = "1".equals(babyTutkInfoBean.getSPEAKER());
            }

            // The tag is not set on this path, so updatePlayModeUi updates the button without a
            // toast.
            if (babyTutkInfoBean.getFM_MODE() != null) {
                fmMode = babyTutkInfoBean.getFM_MODE();
                musicPlayer.setPlayType(fmMode);
                updatePlayModeUi(babyTutkInfoBean.getFM_MODE());
            }

            if (babyTutkInfoBean.getCUR_MUSIC() != null) {
                currentMusic = babyTutkInfoBean.getCUR_MUSIC();
                tvMusicTitle.setText(currentMusic);
            }

            if (!TextUtils.isEmpty(babyTutkInfoBean.getVolume())) {
                // Volume must be a decimal integer string; anything else throws
                // NumberFormatException here. An empty one is skipped.
                volume = Integer.parseInt(babyTutkInfoBean.getVolume());
                // updateVolumeUi also records the value that the volume popup opens with.
                musicPlayer.setCurVolume(volume);
                updateVolumeUi(volume);
            }

            if (babyTutkInfoBean.getMusicState() != null) {
                musicState = babyTutkInfoBean.getMusicState();
                // 播放进度轮询只在播放中时保持开启，暂停或停止时立即清掉消息队列。
                if ("1".equals(musicState)) {
                    if (handler != null) {
                        // The runnable re-posts itself every 1000 ms, so polling continues until
                        // the handler's queue is cleared.
                        Runnable runnable1 = new Runnable() {
                            @Override
                            public void run() {
                                sendCommand("GET_MP3_PLAYINFO");
                                handler.postDelayed(this, 1000);
                            }
                        };
                        // Clearing first makes sure repeated "playing" replies replace the poll
                        // instead of stacking several one-second loops.
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(runnable1, 1000);
                        musicPlayer.setPlaying(true);
                        spinAnimation.setRunning(true);
                    }
                } else {
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                    musicPlayer.setPlaying(false);
                    spinAnimation.setRunning(false);
                }
            }

            // Acts only when the album changes. "Music" redraws from musicList right away, while
            // any other album first fetches its program list, and the fetch callback redraws.
            // album is updated before playId below.
            if (babyTutkInfoBean.getCUR_ALBUM() != null) {
                if (!babyTutkInfoBean.getCUR_ALBUM().equals(album)) {
                    album = babyTutkInfoBean.getCUR_ALBUM();
                    if ("Music".equals(album)) {
                        updatePlayerState();
                    } else {
                        // Without a nickname, no program list is requested, and the player keeps
                        // its previous list.
                        if (!TextUtils.isEmpty(myCamera.getDeviceNickname())) {
                            requestFmVoiceInfos(myCamera.getDeviceNickname(), album);
                        }
                    }
                }
            }

            if (babyTutkInfoBean.getCUR_PLAYID() != null) {
                playId = babyTutkInfoBean.getCUR_PLAYID();
            }

            // List replies rebuild musicList from the six slots and skip empty ones. For example,
            // Music0 "A", Music1 "" and Music2 "B" give [A, B].
            if ("SET_LULLABY_PLAY".equals(babyTutkInfoBean.getREQUEST_CMD()) || "GET_LULLABY_LIST".equals(babyTutkInfoBean.getREQUEST_CMD())) {
                if (musicList != null && !musicList.isEmpty()) {
                    musicList.clear();
                }
                // Covers the case where the intent set musicList to null.
                if (musicList == null) {
                    musicList = new ArrayList<>();
                }
                if (!TextUtils.isEmpty(babyTutkInfoBean.getMusic0())) {
                    musicList.add(babyTutkInfoBean.getMusic0());
                }
                if (!TextUtils.isEmpty(babyTutkInfoBean.getMusic1())) {
                    musicList.add(babyTutkInfoBean.getMusic1());
                }
                if (!TextUtils.isEmpty(babyTutkInfoBean.getMusic2())) {
                    musicList.add(babyTutkInfoBean.getMusic2());
                }
                if (!TextUtils.isEmpty(babyTutkInfoBean.getMusic3())) {
                    musicList.add(babyTutkInfoBean.getMusic3());
                }
                if (!TextUtils.isEmpty(babyTutkInfoBean.getMusic4())) {
                    musicList.add(babyTutkInfoBean.getMusic4());
                }
                if (!TextUtils.isEmpty(babyTutkInfoBean.getMusic5())) {
                    musicList.add(babyTutkInfoBean.getMusic5());
                }

                if (babyTutkInfoBean.getCRY_APPEASE() != null) {
                    cryAppeaseMusic = babyTutkInfoBean.getCRY_APPEASE();
                }
                if (babyTutkInfoBean.getCUR_MUSIC() != null) {
                    currentMusic = babyTutkInfoBean.getCUR_MUSIC();
                    // The soothing button reads as already set only when the reported cry-appease
                    // track is the current track.
                    if (cryAppeaseMusic != null && cryAppeaseMusic.equals(currentMusic)) {
                        tv_soothing_music.setText(getResources().getString(R.string.fm_soothing_music_have_set));
                    } else {
                        tv_soothing_music.setText(getResources().getString(R.string.fm_soothing_music_set));
                    }
                }

                if (babyTutkInfoBean.getMusicState() != null) {
                    musicState = babyTutkInfoBean.getMusicState();
                }

                // updatePlayerState returns early when the album has not changed. The loop below
                // therefore re-selects the current track on every list reply, not only on album
                // changes.
                updatePlayerState();
                // The loop does not stop at the first match, so with duplicate names the last
                // matching index is selected.
                if (!TextUtils.isEmpty(musicPlayer.getCurMusic()) && currentMusic != null) {
                    for (int i = 0; i < musicList.size(); i++) {
                        if (currentMusic.equals(musicList.get(i))) {
                            musicPlayer.setCurMusic(i);
                        }
                    }
                }
            }

            // isEnd comes from DateTimeHelper.isNotAfter on the two formatted times. When endTime
            // is empty, isEnd keeps its value from the previous event.
            if (babyTutkInfoBean.getEND_PLAYTIME() != null) {
                String endTime = babyTutkInfoBean.getEND_PLAYTIME();
                if (!TextUtils.isEmpty(endTime)) {
                    endPlayTimes = Long.parseLong(endTime);
                    long endTimes = Long.parseLong(endTime) * 1000000 + System.currentTimeMillis();
                    String date1 = DateTimeHelper.formatDateTime(endTimes);
                    String date2 = DateTimeHelper.formatDateTime(System.currentTimeMillis());
                    isEnd = DateTimeHelper.isNotAfter(date1, date2);
                }
                // There are three outcomes: a live countdown when isEnd holds and time remains, a
                // static "on" label when isEnd holds with no time left, and otherwise a cancelled
                // timer with the "off" label.
                if (isEnd) {
                    if (endPlayTimes > 0) {
                        startCountDown();
                    } else {
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        setTextWithIcon(tv_timer_stop, R.string.fm_timer_stop_on, R.drawable.iv_fm_timer_stop_on);
                    }
                } else {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    setTextWithIcon(tv_timer_stop, R.string.fm_timer_stop_off, R.drawable.iv_fm_timer_stop_off);
                }
            }

            if (currentMusic != null && musicState != null) {
                // The sticky LabelPair is posted only for list replies and only once both the
                // title and the state are known.
                if ("GET_LULLABY_LIST".equals(babyTutkInfoBean.getREQUEST_CMD())) {
                    EventBus.getDefault().postSticky(new LabelPair(musicState, currentMusic));
                }
            }
            if ("GET_MP3_PLAYINFO".equals(babyTutkInfoBean.getREQUEST_CMD())) {
                // Positions arrive in whole seconds and are shown as mm:ss. For example, full 245
                // gives 04:05. Minutes wrap at 60, so 3725 also shows as 02:05.
                albumId = babyTutkInfoBean.getAlbum_id();
                int current = babyTutkInfoBean.getMp3_current_sec();
                int full = babyTutkInfoBean.getMp3_full_sec();

                StringBuilder number1 = new StringBuilder();
                Formatter number2 = new Formatter(number1, Locale.getDefault());
                int second1 = full % 60;
                int minute1 = full / 60 % 60;
                int second0 = current % 60;
                int minute0 = current / 60 % 60;

                String timeEnd = number2.format("%02d:%02d", minute1, second1).toString();
                seekBar.setMax(full);
                tvMusicEndTime.setText(timeEnd);
                // The Formatter writes into number1. Without this reset, the start time would be
                // appended to the end time, giving "04:0500:07" instead of "00:07".
                number1.setLength(0);
                String timeStart = number2.format("%02d:%02d", minute0, second0).toString();
                tvMusicStartTime.setText(timeStart);
                seekBar.setProgress(current);

                // A position of 1 or 3 seconds triggers a list query, so the title and state
                // refresh shortly after a new track starts.
                if (current == 1 || current == 3) {
                    sendCommand("GET_LULLABY_LIST");
                }
            }

            // This applies whatever the request was, so a stored "0" stops polling on every later
            // reply as well.
            if ("0".equals(musicState)) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                musicPlayer.setPlaying(false);
                spinAnimation.setRunning(false);
            }

            if ("GET_LULLABY_LIST".equals(babyTutkInfoBean.getREQUEST_CMD())) {
                // 收到 GET_LULLABY_LIST 后通知两个子列表页刷新播放状态。
                if (mBabyMusicFragment != null && !TextUtils.isEmpty(currentMusic) && !TextUtils.isEmpty(musicState)) {
                    mBabyMusicFragment.refreshPlaying(currentMusic, musicState);
                }
                if (mBabyFmFragment != null && !TextUtils.isEmpty(album) && !TextUtils.isEmpty(musicState)) {
                    mBabyFmFragment.updatePlaying(album, musicState);
                }
                // List replies set the final playing look, overriding any earlier step in this
                // handler.
                musicPlayer.setPlaying(!"0".equals(musicState));
                spinAnimation.setRunning(!TextUtils.equals("0", musicState));
            }
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueNode event) {
        // Only the "camera" key is handled; other keys are ignored.
        switch (event.getKey()) {
            case "camera":
                if (event.getValue() != null) {
                    myCamera = (MyCamera) event.getValue();
                    if (myCamera != null) {
                        // This value becomes the key for every command in sendCommand, so commands
                        // can only be sent after this event.
                        encryptDataAESKey = myCamera.getIpAddress();
                        // The storage path string is parsed as permission JSON to set
                        // musicPermission.
                        applyMusicPermission(myCamera.getStoragePath());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Every branch first refuses while the device reports sleep; the timer and soothing
        // buttons show that toast at the top, the others at the bottom.
        int id = v.getId();
        if (id == R.id.tv_volume) {
            if (!sleeping) {
                if (permissionStatus != 0 && musicPermission != 0) {
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.account_authorization));
                } else {
                    showVolumePopup(true);
                    // Removing the pending hide first makes the three seconds count from the
                    // latest tap. Tapping while the popup is open dismisses it, because
                    // showVolumePopup(true) toggles it.
                    mHandler.removeMessages(0);
                    mHandler.sendEmptyMessageDelayed(0, 3 * 1000);
                }
            } else {
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.baby_sleeping));
            }
        } else if (id == R.id.tv_loop_play) {
            if (!sleeping) {
                if (s_mode) {
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.baby_voice_music_tips));
                    return;
                }
                if (permissionStatus != 0 && musicPermission != 0) {
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.account_authorization));
                } else {
                    // The tag tells updatePlayModeUi to show the mode toast for this user change;
                    // it clears the tag afterwards.
                    tv_loop_play.setTag("isSetPlayMode");
                    // The cycle is 0 to 1 to 2 and back to 0, and an unknown or null mode goes to
                    // 0. The button changes before the device confirms.
                    if ("0".equals(playMode)) {
                        updatePlayModeUi("1");
                        sendFmMode(1);
                    } else if ("1".equals(playMode)) {
                        updatePlayModeUi("2");
                        sendFmMode(2);
                    } else if ("2".equals(playMode)) {
                        updatePlayModeUi("0");
                        sendFmMode(0);
                    } else {
                        updatePlayModeUi("0");
                        sendFmMode(0);
                    }
                }
            } else {
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.baby_sleeping));
            }
        } else if (id == R.id.tv_timer_stop) {
            if (!sleeping) {
                // The timer screen picks up the camera from this sticky event before it opens.
                EventBus.getDefault().postSticky(new KeyValueNode("camera", myCamera));
                ARouter.getInstance().build("/baby_pro/BabyProFMTimerCloseActivity").navigation(mActivity);
            } else {
                ToastUtil.showTop(mActivity, mActivity.getResources().getString(R.string.baby_sleeping));
            }
        } else if (id == R.id.tv_soothing_music) {
            if (!sleeping) {
                // If the track is already the soothing track, the toast just repeats the button's
                // current text.
                if (cryAppeaseMusic != null && cryAppeaseMusic.equals(currentMusic)) {
                    ToastUtil.showBottom2(mActivity, tv_soothing_music.getText().toString());
                } else {
                    if (!TextUtils.isEmpty(tvMusicTitle.getText().toString())) {
                        // Sends the displayed title, as "BABY_CRY_APPEASE,1," plus the title, and
                        // marks the button as set without waiting for a device reply. An empty
                        // title does nothing.
                        sendCommand("BABY_CRY_APPEASE" + "," + "1" + "," + tvMusicTitle.getText().toString());
                        ToastUtil.showBottom2(mActivity, getResources().getString(R.string.baby_set_successful));
                        tv_soothing_music.setText(getResources().getString(R.string.fm_soothing_music_have_set));
                    }
                }
            } else {
                ToastUtil.showTop(mActivity, mActivity.getResources().getString(R.string.baby_sleeping));
            }
        } else if (id == R.id.tv_music_list) {
            if (!sleeping) {
                if (permissionStatus != 0 && musicPermission != 0) {
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.account_authorization));
                } else {
                    onMusicListClicked();
                }
            } else {
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.baby_sleeping));
            }
        }
    }

    @Override
    public void onLeftViewClick(View v) {
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void onDestroy() {
        // Stops the poll and the countdown before teardown, so neither posts to views after the
        // activity is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Broadcasts PRO_CANCEL_TIMER on every destroy, whatever the timer state.
        Intent intent = new Intent();
        intent.setAction("PRO_CANCEL_TIMER");
        sendBroadcast(intent);
        if (myBroadcastReceiver != null && receiver) {
            receiver = false;
            unregisterReceiver(myBroadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Polling stops while the screen is hidden; onResume makes a fresh handler, but polling
        // restarts only when a later reply reports musicState "1".
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (handler == null) {
            handler = new Handler();
        }
        // Each return to the screen asks the device for its online state again.
        sendCommand("CHECK_ONLINE");
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveTutkConnectMessage(CountHolder code) {
        int receiveCode = code.getCount();
        LogUtils2.debugTagged("IOTCamera", "IOTCamera" + "+  receiveCode:" + receiveCode);
        // Any connect code other than 2 stops the player look, but only when the shared isPlaying
        // flag is set. Unlike the status handler, this one leaves the sticky event in place.
        if (2 != receiveCode && MusicPlayerView.isPlaying) {
            musicPlayer.setPlaying(false);
            spinAnimation.setRunning(false);
        }
    }

    private boolean isDeviceConnected() {
        // Requires both the session and channel 0, the same channel sendCommand writes to.
        return myCamera != null && myCamera.TK_isSessionConnected() && myCamera.TK_isChannelConnected(0);
    }

    private void sendCommand(String cmd) {
        // A missing camera or key drops the command silently, with no toast and no retry.
        if (myCamera != null && encryptDataAESKey != null) {
            // Each command is passed through encryptIfEnabled with the camera-supplied key and
            // sent as bytes on channel 0 with type 800.
            myCamera.TK_sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(cmd, encryptDataAESKey, true).getBytes());
        }
    }

    private void applyMusicPermission(String permissionJson) {
        // musicPermission becomes 1 when the music field is non-zero and 0 when the string is
        // empty. A JSON null leaves the previous value in place.
        if (!TextUtils.isEmpty(permissionJson)) {
            SetPermissionBean permissionBean = new Gson().fromJson(permissionJson, SetPermissionBean.class);
            if (permissionBean != null) {
                if (permissionBean.getMusic() != 0) {
                    musicPermission = 1;
                } else {
                    musicPermission = 0;
                }
            }
        } else {
            musicPermission = 0;
        }
    }

    private void requestFmVoiceInfos(String deviceNickName, String albumType) {
        // The FM program list is fetched with fixed arguments "100" and "0" for the given album
        // type. Network errors are ignored here, so the player keeps its old list.
        String url = ServerConfig.getServerPath("app/baby/fm/v20201030/getFmVoiceInfos", 260);
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(DeviceRequestParams.signFmPage(deviceNickName, "100", "0", albumType)), new JsonCallback<FMListBean>() {
            @Override
            public void onError(Call call, IOException e) {
            }

            @Override
            public void onSuccess(FMListBean response) {
                if (response == null) {
                    ToastUtil.showCenter(mActivity, mActivity.getResources().getString(R.string.failed_to_get_data));
                } else if (500713 == response.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (1 == response.getIs_success()) {
                    mList = response.getData();
                    mListMusicName.clear();
                    if (mList != null) {
                        // The list is reversed before names are copied, so mList and
                        // mListMusicName share the same order and playMusic can match by name.
                        Collections.reverse(mList);
                        // 提取节目名称列表，供播放器和列表弹窗使用。
                        for (int i = 0; i < mList.size(); i++) {
                            mListMusicName.add(mList.get(i).getVoiceName());
                        }
                    }
                    // This redraw runs after the fetch; cur_album still differs from album because
                    // the album change path does not call updatePlayerState for FM albums.
                    updatePlayerState();
                } else {
                    ToastUtil.showErrorCode(mActivity, response.getIs_success());
                }
            }
        });
    }

    public final void updatePlayerState() {
        // The player list is rebuilt only when the album differs from the one last drawn, which
        // avoids resetting the selection on every status. It needs babyTutkInfoBean to be already
        // parsed.
        if (TextUtils.equals(cur_album, album)) {
            return;
        }
        cur_album = album;
        if ("Music".equals(cur_album)) {
            // The player list always starts at index 0, and the loop below then moves the
            // selection to the current track.
            musicPlayer.setMusicList(musicList, 0);
        } else {
            musicPlayer.setMusicList(mListMusicName, 0);
        }
        if (!TextUtils.isEmpty(babyTutkInfoBean.getVolume())) {
            musicPlayer.setCurVolume(Integer.parseInt(babyTutkInfoBean.getVolume()));
        }
        // Only the state "1" shows as playing here, while list replies elsewhere treat any value
        // other than "0" as playing.
        musicPlayer.setPlaying("1".equals(musicState));
        spinAnimation.setRunning(TextUtils.equals("1", musicState));
        if (currentMusic != null) {
            List<String> names = "Music".equals(cur_album) ? musicList : mListMusicName;
            for (int i = 0; i < names.size(); i++) {
                if (currentMusic.equals(names.get(i))) {
                    musicPlayer.setCurMusic(i);
                }
            }
        }
    }

    public final void sendFmMode(int mode) {
        // Sends the mode and then an online check; the button label follows only when FM_MODE
        // comes back.
        if (isDeviceConnected()) {
            sendCommand("SET_FM_MODE," + mode);
            sendCommand("CHECK_ONLINE");
        } else {
            ToastUtil.showBottom2(mActivity, getResources().getString(R.string.baby_offline));
        }
    }

    public void playMusic(String musicName) {
        if (isDeviceConnected()) {
            // This condition is the opposite of single-track mode, so the FM path runs for any
            // album or playId outside that pair.
            if (!"Music".equals(album) || !"0".equals(playId)) {
                // The first program whose name matches is played by its fm id and voice id. If
                // nothing matches, no play command is sent, but the follow-up queries still go
                // out.
                for (int i = 0; i < mList.size(); i++) {
                    if (musicName.equals(mList.get(i).getVoiceName())) {
                        sendCommand("SET_FM_PLAY," + mList.get(i).getFmId() + "," + mList.get(i).getVoiceId() + ",play");
                        break;
                    }
                }
            } else {
                LogUtils2.debugTagged("单曲播放", musicName);
                sendCommand("SET_LULLABY_PLAY,play," + musicName);
            }
            sendCommand("CHECK_ONLINE");
            sendCommand("GET_LULLABY_LIST");
        } else {
            ToastUtil.showBottom2(mActivity, getResources().getString(R.string.baby_offline));
        }
    }

    public void updateVolumeUi(int volume) {
        // Called from device status, so this is the value the volume popup opens with; 0 shows the
        // mute icon and label.
        this.volume = volume;
        tv_volume.setEnabled(true);
        tv_volume.setClickable(true);
        int iconId = volume == 0 ? R.drawable.iv_fm_music_mute : R.drawable.iv_fm_music_volume;
        int textId = volume == 0 ? R.string.fm_volume_off : R.string.fm_volume_on;
        setTextWithIcon(tv_volume, textId, iconId);
    }

    public final void updatePlayModeUi(String playMode) {
        this.playMode = playMode;
        String tips;
        // Modes 0, 1 and 2 map to circle, random and single, and any other value falls back to the
        // circle look.
        if ("0".equals(playMode)) {
            setTextWithIcon(tv_loop_play, R.string.fm_play_circle, R.drawable.iv_fm_play_circle);
            tips = getString(R.string.fm_play_circle_mode);
        } else if ("1".equals(playMode)) {
            setTextWithIcon(tv_loop_play, R.string.fm_play_random, R.drawable.iv_fm_play_random);
            tips = getString(R.string.fm_play_random_mode);
        } else if ("2".equals(playMode)) {
            setTextWithIcon(tv_loop_play, R.string.fm_play_single, R.drawable.iv_fm_play_single);
            tips = getString(R.string.fm_play_single_mode);
        } else {
            setTextWithIcon(tv_loop_play, R.string.fm_play_circle, R.drawable.iv_fm_play_circle);
            tips = getString(R.string.fm_play_circle_mode);
        }
        // 只有用户点击切换模式时才提示
        if ("isSetPlayMode".equals(tv_loop_play.getTag())) {
            ToastUtil.showDefault(this, tips);
        }
        // Clearing the tag keeps status-driven updates from repeating the toast.
        tv_loop_play.setTag(null);
    }

    public final void setTextWithIcon(TextView view, int textId, int iconId) {
        // setCompoundDrawables draws nothing for a drawable without bounds, so bounds are set to
        // its minimum size first. The icon goes above the text.
        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(mActivity, iconId);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            view.setCompoundDrawables(null, drawable, null, null);
        }
        view.setText(textId);
    }

    /**
     * Same as setTextWithIcon, but takes a literal string such as a countdown time instead of a
     * resource id.
     */
    public final void setTextAndIcon(TextView view, String text, int iconId) {
        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(mActivity, iconId);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            view.setCompoundDrawables(null, drawable, null, null);
        }
        view.setText(text);
    }

    public final void showMusicListPopup(List<String> list) {
        // A second tap while the list is open closes it instead of stacking another popup.
        if (musicListPopup != null && musicListPopup.isShow()) {
            musicListPopup.dismiss();
            return;
        }
        // The popup opens at the shared static currentIndex and isPlaying values, and closing it
        // asks the device for the list again.
        musicListPopup = MusicListPopup.showMusicList(mActivity, list, MusicPlayerView.currentIndex, MusicPlayerView.isPlaying, (attachView, position, data) -> onMusicSelected(list, attachView, position, data), new SimpleCallback() {
            @Override
            public void onDismiss(BasePopupView popupView) {
                super.onDismiss(popupView);
                sendCommand("GET_LULLABY_LIST");
            }
        });
    }

    /**
     * 根据当前专辑选择显示音乐列表或 FM 节目列表。
     */
    public final void onMusicListClicked() {
        // Uses the same single-track test as playMusic, so the list shown matches the commands a
        // pick will send.
        if ("Music".equals(album) && "0".equals(playId)) {
            showMusicListPopup(musicList);
        } else {
            showMusicListPopup(mListMusicName);
        }
    }

    /**
     * 播放列表条目点击：校验状态和权限后播放所选曲目。
     */
    public final void onMusicSelected(List<String> list, View view, int position, Object data) {
        if (!s_mode) {
            if (!sleeping) {
                if (permissionStatus != 0 && musicPermission != 0) {
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.account_authorization));
                } else {
                    // The shared static index is set before playing, so the next popup opens on
                    // this row.
                    MusicPlayerView.currentIndex = position;
                    if (list != null && !list.isEmpty()) {
                        playMusic(list.get(MusicPlayerView.currentIndex));
                    }
                }
            } else {
                ToastUtil.showTop(mActivity, mActivity.getResources().getString(R.string.baby_sleeping));
            }
            // The popup closes after a pick even if sleep or permissions blocked it; in speaker
            // mode it stays open.
            musicListPopup.dismiss();
        } else {
            ToastUtil.showTop(mActivity, mActivity.getResources().getString(R.string.baby_voice_music_tips));
        }
    }

    /**
     * 音量弹窗选择后更新图标并下发音量。
     */
    public final void onVolumeSelected(Object data) {
        // data must be an Integer or the cast throws. The volume field is not changed here and is
        // updated only when the device reports back.
        int vl = (int) data;
        int iconId = vl == 0 ? R.drawable.iv_fm_music_mute : R.drawable.iv_fm_music_volume;
        int textId = vl == 0 ? R.string.fm_volume_off : R.string.fm_volume_on;
        setTextWithIcon(tv_volume, textId, iconId);
        sendCommand("SET_LULLABY_PLAY," + "set_volume," + data);
    }

    public final void showVolumePopup(boolean show) {
        // true toggles the popup, while false only closes an open one, which is what the delayed
        // message 0 needs.
        if (show) {
            if (musicVolumePopup != null && musicVolumePopup.isShow()) {
                musicVolumePopup.dismiss();
            } else {
                musicVolumePopup = MusicListPopup.showVolume(mActivity, -8, tv_volume, volume, data -> onVolumeSelected(data), new SimpleCallback() {
                    @Override
                    public void onShow(BasePopupView popupView) {
                        super.onShow(popupView);
                    }
                });
            }
        } else if (musicVolumePopup != null && musicVolumePopup.isShow()) {
            musicVolumePopup.dismiss();
        }
    }

    public final void registerMyReceiver() {
        // Registration happens at most once per true-to-false cycle of the receiver flag, and
        // onDestroy clears that flag.
        if (!receiver) {
            myBroadcastReceiver = new TimerReceiver();
            IntentFilter intentFilter = new IntentFilter();
            receiver = true;
            intentFilter.addAction("com.pro_fm.timer");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 a runtime receiver takes an export flag.
                registerReceiver(myBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(myBroadcastReceiver, intentFilter);
            }
        }
    }

    /**
     * Stores the "time" extra from "com.pro_fm.timer" broadcasts in endPlayTimes, defaulting to 0;
     * it does not start or stop the countdown itself.
     */
    public class TimerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.pro_fm.timer")) {
                endPlayTimes = intent.getLongExtra("time", 0);
            }
        }
    }

    // 定时关闭倒计时
    public final void startCountDown() {
        // Does nothing unless the stop is active and time remains. Any running timer is cancelled
        // first, so only one countdown updates the label.
        if (!isEnd || endPlayTimes <= 0) {
            return;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // endPlayTimes is in seconds, so 90 gives a 90 000 ms countdown that ticks every second.
        countDownTimer = new CountDownTimer(endPlayTimes * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // For example, 3725000 ms left gives 3725 s, shown as 01:02:05. Under an hour,
                // only minutes and seconds show, such as 02:05.
                long totalSeconds = millisUntilFinished / 1000;
                long seconds = totalSeconds % 60;
                long minutes = totalSeconds / 60 % 60;
                long hours = totalSeconds / 60 / 60 % 60;
                StringBuilder stringBuilder = new StringBuilder();
                Formatter formatter = new Formatter(stringBuilder, Locale.getDefault());
                String time = hours > 0
                        ? formatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString()
                        : formatter.format("%02d:%02d", minutes, seconds).toString();
                setTextAndIcon(tv_timer_stop, time, R.drawable.iv_fm_timer_stop_on);
            }

            @Override
            public void onFinish() {
                // The final label follows isEnd as it is when the countdown ends, since a status
                // event may have changed it meanwhile.
                int textId = isEnd ? R.string.fm_timer_stop_on : R.string.fm_timer_stop_off;
                int iconId = isEnd ? R.drawable.iv_fm_timer_stop_on : R.drawable.iv_fm_timer_stop_off;
                setTextWithIcon(tv_timer_stop, textId, iconId);
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }.start();
    }

}
