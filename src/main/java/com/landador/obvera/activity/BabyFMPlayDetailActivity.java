/*
 * Drives lullaby and FM playback on a connected camera. Taps on the player widget, the buttons and
 * the popups become text commands sent over the camera's IO-control channel 0. The device's JSON
 * replies arrive as sticky EventBus events and update the shared playback fields and views. A
 * camera and device id must first arrive through a sticky event, because sendCommand silently
 * drops commands while either is null. While a reply reports musicState "1", a Handler re-sends
 * GET_MP3_PLAYINFO every second to refresh the progress display. Track names come from the
 * device's Music0 to Music5 slots for the "Music" album and from a server request for any other
 * album.
 */
package com.landador.obvera.activity;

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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.BaseCallback;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.widget.MusicPlayerView;
import com.bridarex.device.widget.popupwindow.MusicListPopup;
import com.landador.obvera.R;
import com.landador.obvera.bean.BabyTutkInfoBean;
import com.landador.obvera.bean.FMListBean;

import com.lxj.xpopup.interfaces.SimpleCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import app.baby.AppeaseMusicFragment;
import app.baby.BabyFmFragment;

import app.config.ServerConfig;

import app.reminder.CountHolder;
import app.reminder.KeyValueNode;
import app.reminder.KeyValueRecord;
import app.reminder.LabelHolder;
import app.reminder.LabelPair;

import listener.OnItemClickListener;

import com.bridarex.baselib.util.DeviceRequestParams;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 宝宝FM详情页面
 */

@Route(path = "/baby/BabyFMPlayDetailActivity")
public class BabyFMPlayDetailActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener {
    /**
     * Set only by getCameraEventBus. Every device command and the connection check read it, and
     * readIntentExtras skips building the list controllers while it is null.
     */
    MyCamera camera;
    /**
     * 0 shows the soothing-music and timer buttons and lets them act; any other value hides them
     * and makes their clicks show the authorization toast.
     */
    private int permissionStatus;
    private String voiceImgPath;
    private boolean isFm;
    /**
     * Built in readIntentExtras only when a camera is present; GET_LULLABY_LIST replies push the
     * current track and state into it.
     */
    private AppeaseMusicFragment fmListController;
    private BabyFmFragment lullabyListController;
    private String musicName;
    /**
     * Mirrors a reported SPEAKER of "1". While true, loop-mode taps and list picks are refused
     * with a toast.
     */
    private boolean speakerOn = false;
    /**
     * An intent value of "1" starts the player widget in speaker state with playback off.
     */
    private String babySpeak;
    private String curMusic;
    /**
     * Track the device reports as CRY_APPEASE; compared with curMusic to choose the
     * soothing-button label and to stop a second set request.
     */
    private String cryAppeaseMusic;
    /**
     * "1" means playing and starts the one-second polling; "0" stops polling and marks the player
     * as paused.
     */
    private String musicState;
    /**
     * Last album id from a GET_MP3_PLAYINFO reply; a different non-empty id triggers a list
     * reload.
     */
    private String albumId;
    /**
     * First taken from the intent extra, so it can be null. List replies then rebuild it from the
     * device's non-empty Music slots.
     */
    private ArrayList<String> musicNames = new ArrayList<>();
    /**
     * Kept in the same order as fmVoiceList after that list is reversed, so an index in one
     * matches the other.
     */
    private ArrayList<String> fmNames = new ArrayList<>();
    private final ArrayList<String> voiceNames = new ArrayList<>();
    private BabyTutkInfoBean deviceInfo;
    private String deviceId;
    /**
     * Album whose track list was last pushed into the player; applyMusicList does nothing while it
     * equals curAlbum.
     */
    private String lastAlbum;
    private String curAlbum;
    /**
     * "0" loop, "1" random, "2" single; any other value is shown as loop.
     */
    private String playMode;
    /**
     * Together with curAlbum "Music", a value of "0" selects the SET_LULLABY_PLAY command form
     * over SET_FM_PLAY.
     */
    private String curPlayId;
    /**
     * Device FM_MODE; when it is "1", previous and next requests on the lullaby album pick a
     * random track.
     */
    private String fmMode;
    /**
     * Countdown length in seconds, taken from END_PLAYTIME replies or from the "time" extra of a
     * com.fm.timer broadcast.
     */
    private long timerSeconds;

    private TitleLayout titleLayout;
    private MusicPlayerView musicPlayer;
    private TextView musicTitleView;
    private TextView startTimeView;
    private TextView endTimeView;
    private ImageView bgImage;
    private SeekBar progressSeekBar;
    private TextView volumeView;
    private TextView loopPlayView;
    private TextView timerStopView;
    private TextView soothingMusicView;
    private TextView musicListView;

    private BasePopupView musicListPopup;
    private BasePopupView volumePopup;

    private int volume;
    /**
     * Reported YSGN of "1". While true, the volume, loop, timer, soothing and list buttons only
     * show a toast.
     */
    private boolean sleeping;
    /**
     * 当前专辑的音频列表
     */
    private List<FMListBean.FMListDetailBean> fmVoiceList = new ArrayList<>();

    //音量音量框隐藏处理
    private final Handler volumeHideHandler = new Handler(msg -> {
        // Message 0 hides the volume popup. onClick re-sends it three seconds after each open, so
        // another tap restarts the delay.
        if (msg.what == 0)
            showVolumePopup(false);
        // Returning false reports the message as not handled; the hide has already run.
        return false;
    });


    /**
     * Binds the views, subscribes to EventBus, then reads the intent. readIntentExtras needs both
     * the bound views and the camera fields that sticky delivery sets.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dark status-bar icons over a white bar, matching the color set on the next line.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.baby_activity_fm);
        // Also re-created in onResume, because onPause nulls it to end the polling loop.
        handler = new Handler();
        initViews();
        // Registering here lets the sticky camera event set camera and deviceId on the main
        // thread once the views are bound. That happens before readIntentExtras builds the
        // controllers and sends commands.
        EventBus.getDefault().register(mActivity);
        readIntentExtras();
    }

    /**
     * 再次进入页面
     */
    @Override
    public void onResume() {
        super.onResume();
        // The new Handler starts idle; polling only resumes when a later reply reports musicState
        // "1".
        if (handler == null) {
            handler = new Handler();
        }
        // Every return to the page asks the device again whether it is online, so replies refresh
        // the shown state.
        sendCommand("CHECK_ONLINE");
    }


    @Override
    public void onPause() {
        // Dropping all callbacks ends the self-reposting GET_MP3_PLAYINFO loop. Nulling the field
        // makes receiveIOCtrlMessage skip restarting it until onResume.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Sends a CANCEL_TIMER broadcast before teardown; this activity registers no receiver for
        // that action.
        Intent intentSend = new Intent();
        intentSend.setAction("CANCEL_TIMER");
        sendBroadcast(intentSend);
        // The flag guards against unregistering a receiver that was never registered, which
        // Android rejects with an IllegalArgumentException.
        if (timerReceiver != null && receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(timerReceiver);
        }
        // A running CountDownTimer would keep calling onTick and updating the timer view after the
        // activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        EventBus.getDefault().unregister(mActivity);
        super.onDestroy();
    }

    /**
     * Reads launch extras into fields, sends the first status requests, wires the player
     * callbacks, and builds the two list controllers when a camera is known.
     */
    private void readIntentExtras() {
        // With no extras, the fields keep their defaults and babySpeak stays null, so the speaker
        // branch below turns speaker state off.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            babySpeak = bundle.getString("baby_Speak");
            permissionStatus = bundle.getInt("permissionStatus");
            musicNames = bundle.getStringArrayList("musicList");
            voiceImgPath = bundle.getString("VoiceImgPath");
            musicName = bundle.getString("musicName");
            isFm = bundle.getBoolean("isFm");
            // Same rule as onClick: only permissionStatus 0 may use the soothing-music and timer
            // features.
            if (permissionStatus != 0) {
                soothingMusicView.setVisibility(View.GONE);
                timerStopView.setVisibility(View.GONE);
            } else {
                soothingMusicView.setVisibility(View.VISIBLE);
                timerStopView.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(musicName)) {
                musicTitleView.setText(musicName);
            }
        }

        if (!TextUtils.isEmpty(babySpeak) && "1".equals(babySpeak)) {
            musicPlayer.setSPEAKER(true);
            musicPlayer.setPlaying(false);
        } else {
            musicPlayer.setSPEAKER(false);
        }
        // These requests only go out if the sticky camera event was already delivered during
        // EventBus registration.
        sendCommand("CHECK_ONLINE");
        sendCommand("GET_MP3_PLAYINFO");
        bindPlayerCallbacks();
        // Without a camera, neither controller is created and the timer receiver is not
        // registered.
        if (camera == null) return;
        // Both controllers get the field values held at this point, which are whatever sticky
        // replies delivered during registration set.
        fmListController = AppeaseMusicFragment.newInstance(camera,
                camera.getDeviceNickname(),
                musicNames,
                curMusic,
                babySpeak,
                permissionStatus);
        lullabyListController = BabyFmFragment.newInstance(camera,
                camera.getDeviceNickname(),
                curMusic,
                babySpeak,
                musicNames,
                curAlbum,
                curPlayId,
                albumId,
                permissionStatus);

        registerTimerReceiver();
    }


    /**
     * Maps the player widget's volume, play, pause and mode actions to device commands. Each
     * action except volume checks the connection first.
     */
    private void bindPlayerCallbacks() {
        musicPlayer.setMusicPlayerCallBack(new MusicPlayerView.MusicPlayerCallBack() {
            @Override
            public void onVolumeChanged(int volume) {
                // No connection check here. sendCommand drops the command only when the camera or
                // deviceId is null.
                sendCommand("SET_LULLABY_PLAY,set_volume," + volume);
            }

            @Override
            public void onPauseRequested(String musicState) {
                if (isCameraConnected()) {
                    // "Music" with play id "0" addresses a local lullaby by name; any other pair
                    // addresses an FM album and item.
                    if ("Music".equals(curAlbum) && "0".equals(curPlayId)) {
                        sendCommand("SET_LULLABY_PLAY,pause," + musicState);
                    } else {
                        sendCommand("SET_FM_PLAY," + curAlbum + "," + curPlayId + ",pause");
                    }
                    // The follow-up requests make the device reply with fresh state, which updates
                    // the widget through receiveIOCtrlMessage.
                    sendCommand("CHECK_ONLINE");
                    sendCommand("GET_LULLABY_LIST");
                } else {
                    ToastUtil.showBottom2(mActivity, getResources().getString(R.string.baby_offline));
                }
            }

            @Override
            public void onPlayRequested(String musicState, int direction) {
                if (isCameraConnected()) {
                    if ("Music".equals(curAlbum) && "0".equals(curPlayId)) {
                        // In random mode, previous and next replace the name with a random pick.
                        // With four names, nextInt(4) returns 0 to 3; a 2 sends the third name.
                        if (!TextUtils.isEmpty(fmMode) && "1".equals(fmMode)
                                && (0 == direction || 2 == direction)) {
                            if (musicNames != null && musicNames.size() > 0) {
                                Random rand = new Random();
                                int mRandNum = rand.nextInt(musicNames.size());
                                musicState = musicNames.get(mRandNum);
                            }
                        }
                        LogUtils2.debugTagged("单曲播放", musicState);
                        sendCommand("SET_LULLABY_PLAY,play," + musicState);
                    } else {
                        // The FM form sends the current album and play id, and the device resolves
                        // last, play or next itself.
                        if (0 == direction) {
                            sendCommand("SET_FM_PLAY," + curAlbum + "," + curPlayId + ",last");
                        } else if (1 == direction) {
                            sendCommand("SET_FM_PLAY," + curAlbum + "," + curPlayId + ",play");
                        } else if (2 == direction) {
                            sendCommand("SET_FM_PLAY," + curAlbum + "," + curPlayId + ",next");
                        }
                    }
                    sendCommand("CHECK_ONLINE");
                    sendCommand("GET_LULLABY_LIST");
                } else {
                    ToastUtil.showBottom2(mActivity, getResources().getString(R.string.baby_offline));
                }
            }

            @Override
            public void onTitleChanged(String musicName) {

            }

            @Override
            public void onModeChanged(int mode) {
                if (isCameraConnected()) {
                    sendCommand("SET_FM_MODE," + mode);
                    sendCommand("CHECK_ONLINE");
                } else {
                    ToastUtil.showBottom2(mActivity, getResources().getString(R.string.baby_offline));
                }
            }
        });
    }

    /**
     * 初始化View
     */
    private void initViews() {
        // Looks up every view that later code uses. It must run before readIntentExtras, which
        // sets visibility and text on these views.
        titleLayout = findViewById(R.id.tl_link_guide);
        musicPlayer = findViewById(R.id.music_player);
        musicTitleView = findViewById(R.id.tv_music_title);
        startTimeView = findViewById(R.id.tv_music_start_time);
        endTimeView = findViewById(R.id.tv_music_end_time);
        bgImage = findViewById(R.id.iv_fm_bg);
        progressSeekBar = findViewById(R.id.seekBar);
        volumeView = findViewById(R.id.tv_volume);
        loopPlayView = findViewById(R.id.tv_loop_play);
        timerStopView = findViewById(R.id.tv_timer_stop);
        soothingMusicView = findViewById(R.id.tv_soothing_music);
        musicListView = findViewById(R.id.tv_music_list);

        titleLayout.setOnLeftViewClickListener(this);
        // The seek bar only displays progress; its position is set from GET_MP3_PLAYINFO replies,
        // never by the user.
        progressSeekBar.setClickable(false);
        progressSeekBar.setEnabled(false);
        progressSeekBar.setFocusable(false);
        progressSeekBar.setSelected(false);

        volumeView.setOnClickListener(this);
        loopPlayView.setOnClickListener(this);
        timerStopView.setOnClickListener(this);
        soothingMusicView.setOnClickListener(this);
        musicListView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each button first checks sleeping. The timer and soothing buttons also require
        // permissionStatus 0.
        int id = view.getId();
        if (id == R.id.tv_volume) {
            if (!sleeping) {
                showVolumePopup(true);
                // Removing the pending hide before queuing a new one keeps one three-second
                // timeout per open.
                volumeHideHandler.removeMessages(0);
                volumeHideHandler.sendEmptyMessageDelayed(0, 3000L);
            } else {
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.baby_sleeping));
            }
        } else if (id == R.id.tv_loop_play) {
            if (!sleeping) {
                // With the speaker on, the tap shows a toast and returns without changing the
                // mode.
                if (speakerOn) {
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.baby_voice_music_tips));
                    return;
                }
                // 循环 -> 随机 -> 单曲 -> 循环
                if ("0".equals(playMode)) {
                    // The label changes before the device answers. If the command is not sent
                    // because the camera is offline, the next FM_MODE reply resets the label.
                    updateLoopMode("1");
                    sendFmMode(1);
                } else if ("1".equals(playMode)) {
                    updateLoopMode("2");
                    sendFmMode(2);
                } else if ("2".equals(playMode)) {
                    updateLoopMode("0");
                    sendFmMode(0);
                } else {
                    updateLoopMode("0");
                    sendFmMode(0);
                }
            } else {
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.baby_sleeping));
            }
        } else if (id == R.id.tv_timer_stop) {
            if (!sleeping) {
                if (permissionStatus == 0) {
                    // Posts the camera in a KeyValueNode event before opening the timer page.
                    EventBus.getDefault().post(new KeyValueNode("camera", camera));
                    ARouter.getInstance().build("/baby/BabyFMTimerCloseActivity").navigation(mActivity);
                } else {
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.account_authorization));
                }
            } else {
                ToastUtil.showDefault(mActivity, mActivity.getResources().getString(R.string.baby_sleeping));
            }
        } else if (id == R.id.tv_soothing_music) {
            if (!sleeping) {
                if (permissionStatus == 0) {
                    // When the current track is already the soothing track, the tap only toasts
                    // the button's current label and returns.
                    if (cryAppeaseMusic != null && cryAppeaseMusic.equals(curMusic)) {
                        ToastUtil.showBottom2(mActivity, soothingMusicView.getText().toString());
                        return;
                    }
                    // The displayed title is the track name sent. An empty title sends nothing and
                    // leaves the label unchanged.
                    if (!TextUtils.isEmpty(musicTitleView.getText().toString())) {
                        sendCommand("BABY_CRY_APPEASE,1," + musicTitleView.getText().toString());
                        ToastUtil.showBottom2(mActivity, getResources().getString(R.string.baby_set_successful));
                        // The label is set without waiting for a reply; the next list reply
                        // recomputes it from CRY_APPEASE.
                        soothingMusicView.setText(getResources().getString(R.string.fm_soothing_music_have_set));
                    }
                } else {
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.account_authorization));
                }
            } else {
                ToastUtil.showDefault(mActivity, mActivity.getResources().getString(R.string.baby_sleeping));
            }
        } else if (id == R.id.tv_music_list) {
            if (!sleeping) {
                showMusicList();
            } else {
                ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.baby_sleeping));
            }
        }
    }

    /**
     * 根据名称通知设备播放对应音频
     */
    public void playMusicByName(String musicName) {
        // Lullaby tracks are addressed by name. For an FM album, the first entry in fmVoiceList
        // with that voice name supplies its fmId and voiceId; with no match, no play command is
        // sent but the status requests still go out.
        if (isCameraConnected()) {
            if ("Music".equals(curAlbum) && "0".equals(curPlayId)) {
                LogUtils2.debugTagged("单曲播放", musicName);
                sendCommand("SET_LULLABY_PLAY,play," + musicName);
            } else {
                for (int i = 0; i < fmVoiceList.size(); i++) {
                    if (musicName.equals(fmVoiceList.get(i).getVoiceName())) {
                        sendCommand("SET_FM_PLAY," + fmVoiceList.get(i).getFmId() + "," +
                                fmVoiceList.get(i).getVoiceId() + ",play");
                        break;
                    }
                }
            }
            sendCommand("CHECK_ONLINE");
            sendCommand("GET_LULLABY_LIST");
        } else {
            ToastUtil.showBottom2(mActivity, getResources().getString(R.string.baby_offline));
        }
    }

    //更新音量控件
    private void onVolumeChanged(Object value) {
        // The value is unboxed to int, so the popup must pass an Integer. For 0 it shows the mute
        // icon and the off text; for any other value it shows the volume icon.
        int resId = ((int) value == 0 ?
                R.drawable.iv_fm_music_mute : R.drawable.iv_fm_music_volume);
        int textResId = ((int) value == 0) ? R.string.fm_volume_off : R.string.fm_volume_on;
        setDrawableText(volumeView, textResId, resId);
        sendCommand("SET_LULLABY_PLAY,set_volume," + value);
    }

    /**
     * setCompoundDrawables draws nothing without bounds, so the drawable's minimum size is used.
     * The text is set even when the drawable cannot be loaded.
     */
    private void setDrawableText(TextView textView, int textId, int resId) {
        Drawable drawable = ContextCompat.getDrawable(mActivity, resId);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textView.setCompoundDrawables(null, drawable, null, null);
        }
        textView.setText(textId);
    }

    /**
     * String variant used by the countdown, whose text is formatted at run time rather than read
     * from resources.
     */
    private void setDrawableTextString(TextView textView, String string, int resId) {
        Drawable drawable = ContextCompat.getDrawable(mActivity, resId);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textView.setCompoundDrawables(null, drawable, null, null);
        }
        textView.setText(string);
    }

    /**
     * Called from device replies. It enables the volume button and updates only its look; no
     * command is sent.
     */
    public void updateVolume(int volume) {
        this.volume = volume;
        volumeView.setEnabled(true);
        volumeView.setClickable(true);
        int resId = (volume == 0 ?
                R.drawable.iv_fm_music_mute : R.drawable.iv_fm_music_volume);
        int textResId = ((volume == 0 ? R.string.fm_volume_off : R.string.fm_volume_on));
        setDrawableText(volumeView, textResId, resId);
    }

    /**
     * Unknown or null modes fall back to the loop text and icon but are still stored in playMode.
     */
    private void updateLoopMode(String mode) {
        playMode = mode;
        if ("0".equals(mode)) {
            setDrawableText(loopPlayView, R.string.fm_play_circle, R.drawable.iv_fm_play_circle);
        } else if ("1".equals(mode)) {
            setDrawableText(loopPlayView, R.string.fm_play_random, R.drawable.iv_fm_play_random);
        } else if ("2".equals(mode)) {
            setDrawableText(loopPlayView, R.string.fm_play_single, R.drawable.iv_fm_play_single);
        } else {
            setDrawableText(loopPlayView, R.string.fm_play_circle, R.drawable.iv_fm_play_circle);
        }
    }

    private void sendFmMode(int mode) {
        if (isCameraConnected()) {
            sendCommand("SET_FM_MODE," + mode);
            sendCommand("CHECK_ONLINE");
        } else {
            ToastUtil.showBottom2(mActivity, getResources().getString(R.string.baby_offline));
        }
    }

    /**
     * Both the session and channel 0 must be up; channel 0 is the one sendCommand writes to.
     */
    private boolean isCameraConnected() {
        return camera != null
                && camera.TK_isSessionConnected()
                && camera.TK_isChannelConnected(0);
    }

    /**
     * Fetches the track list for a non-"Music" album. It sends a signed form built from the
     * account, the fixed values shown and the album id.
     */
    private void loadFmVoices(String account, String fmId) {

        String url = ServerConfig.getServerPath("app/baby/fm/v20201030/getFmVoiceInfos", 260);
        OkHttp3Utils.getInstance().postAsync(url,
                UrlParamUtil.toDataMap(DeviceRequestParams.signFmPage(account, "100", "0", fmId)),
                new BaseCallback<FMListBean>() {
            @Override
            public void onError(Call call, IOException e) {

            }

            @Override
            public void onSuccess(FMListBean response) {
                if (null == response) {
                    ToastUtil.showCenter(mActivity, mActivity.getResources().getString(R.string.failed_to_get_data));
                    return;
                }

                // Response code 500713 sends the user to login. Codes other than 1 show an error
                // toast and leave the lists unchanged.
                if (500713 == response.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (1 == response.getIs_success()) {
                    // A null data list becomes empty. The server order is reversed, so [A, B, C]
                    // is stored as [C, B, A], and fmNames follows that order.
                    fmVoiceList = response.getData() != null ? response.getData() : new ArrayList<>();
                    Collections.reverse(fmVoiceList);
                    fmNames.clear();
                    if (null != fmVoiceList) {
                        for (int i = 0; i < fmVoiceList.size(); i++) {
                            fmNames.add(fmVoiceList.get(i).getVoiceName());
                        }
                    }
                    // The new names reach the player only if curAlbum differs from lastAlbum at
                    // this point.
                    applyMusicList();
                } else {
                    ToastUtil.showErrorCode(mActivity, response.getIs_success());
                }
            }
        });
    }


    /**
     * Pushes a track list into the player only when curAlbum changed since the last push. Every
     * caller runs after a reply has set deviceInfo, which this method reads without a null check.
     */
    private void applyMusicList() {
        if (TextUtils.equals(lastAlbum, curAlbum))
            return;
        lastAlbum = curAlbum;
        // Both lists are loaded with index 0 selected; the search below may move the selection.
        if ("Music".equals(lastAlbum)) {
            musicPlayer.setMusicList(musicNames, 0);
        } else {
            musicPlayer.setMusicList(fmNames, 0);
        }
        // The device must send the volume as a decimal integer string; parseInt throws
        // NumberFormatException otherwise.
        if (!TextUtils.isEmpty(deviceInfo.getVolume()))
            musicPlayer.setCurVolume(Integer.parseInt(deviceInfo.getVolume()));
        musicPlayer.setPlaying("1".equals(musicState));
        // The highlight search scans musicNames. With duplicate names, the last matching index is
        // the one kept.
        if (curMusic != null) {
            for (int i = 0; i < musicNames.size(); i++) {
                if (curMusic.equals(musicNames.get(i)))
                    musicPlayer.setCurMusic(i);
            }
        }
    }

    /**
     * 显示Music列表
     */
    private void showMusicList() {
        // Uses the same album and play-id rule as playback, so the popup lists the names that
        // playMusicByName can resolve.
        if ("Music".equals(curAlbum) && "0".equals(curPlayId)) {
            showMusicListPopup(musicNames);
        } else {
            showMusicListPopup(fmNames);
        }
    }

    private void showMusicListPopup(List<String> names) {
        // A second tap closes an open popup instead of opening another.
        if (musicListPopup != null && musicListPopup.isShow()) {
            musicListPopup.dismiss();
        } else {
            // The popup starts from MusicPlayerView's static currentIndex and isPlaying, which are
            // shared across all player views.
            musicListPopup = MusicListPopup.showMusicList(mActivity,
                    names,
                    MusicPlayerView.currentIndex,
                    MusicPlayerView.isPlaying,
                    new OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position, Object item) {
                            // With the speaker on, the pick is refused and the popup stays open.
                            // While sleeping it toasts and closes. Otherwise it stores the index
                            // in the shared static and plays that name.
                            if (!speakerOn) {
                                if (!sleeping) {
                                    MusicPlayerView.currentIndex = position;
                                    if (names != null && names.size() > 0) {
                                        playMusicByName(names.get(MusicPlayerView.currentIndex));
                                    }
                                } else {
                                    ToastUtil.showDefault(mActivity, mActivity.getResources().getString(R.string.baby_sleeping));
                                }
                                musicListPopup.dismiss();
                            } else {
                                ToastUtil.showDefault(mActivity, mActivity.getResources().getString(R.string.baby_voice_music_tips));
                            }
                        }
                    },
                    new SimpleCallback() {
                        @Override
                        public void onShow(BasePopupView popupView) {
                            super.onShow(popupView);
                            // Each time the popup opens, a list refresh is requested so replies
                            // can update the highlight.
                            sendCommand("GET_LULLABY_LIST");
                        }
                    });
        }
    }

    /**
     * Stores the "time" extra of com.fm.timer broadcasts in timerSeconds, or 0 when the extra is
     * missing. It starts no countdown; the next startCountDown uses the value.
     */
    public class TimerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.fm.timer")) {
                timerSeconds = intent.getLongExtra("time", 0);
                StringBuilder sb = new StringBuilder().append("millis: ").append(timerSeconds);
            }
        }
    }

    /**
     * Drops the command when either the camera or deviceId is missing. Otherwise it passes
     * deviceId to the encryption helper and writes the default-charset bytes to channel 0 with
     * type 800.
     */
    private void sendCommand(String cmd) {
        if (null != camera && null != deviceId) {
            camera.TK_sendIOCtrlToChannel(0,
                    800,
                    EncryptUtils.INSTANCE.encryptIfEnabled(cmd, deviceId, true).getBytes());
        }
    }

    TimerReceiver timerReceiver;
    boolean receiverRegistered = false;

    /**
     * The flag is set before registering, so repeated calls register one receiver at most.
     */
    private void registerTimerReceiver() {
        if (!receiverRegistered) {
            timerReceiver = new TimerReceiver();
            IntentFilter filter = new IntentFilter();
            receiverRegistered = true;
            filter.addAction("com.fm.timer");
            //Android 13 及以上注册广播需指定导出标志
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // RECEIVER_EXPORTED also lets broadcasts from other apps reach this receiver.
                registerReceiver(timerReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(timerReceiver, filter);
            }

        }
    }

    /**
     * With true, it toggles the popup, so a tap on an open popup closes it. With false, it only
     * closes an open popup and never opens one.
     */
    private void showVolumePopup(boolean show) {
        if (show) {
            if (volumePopup != null && volumePopup.isShow()) {
                volumePopup.dismiss();
            } else {
                volumePopup = MusicListPopup.showVolume(mActivity,
                        -8,
                        volumeView,
                        volume,
                        this::onVolumeChanged,
                        new SimpleCallback() {
                            @Override
                            public void onDismiss(BasePopupView popupView) {
                                super.onDismiss(popupView);
                            }
                        });
            }
        } else if (volumePopup != null && volumePopup.isShow()) {
            volumePopup.dismiss();
        }
    }

    /**
     * Runs only when timerActive is set and timerSeconds is positive. Any running countdown is
     * cancelled first, so one timer at most drives the label.
     */
    private void startCountDown() {
        if (timerActive) {
            if (timerSeconds > 0) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                countDownTimer = new CountDownTimer(timerSeconds * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // For 3725 seconds, the first tick gets about 3,725,000 ms, giving hour 1,
                        // minute 2 and second 5, shown as "01:02:05". For 125 seconds it shows
                        // "02:05".
                        long second = (millisUntilFinished / 1000) % 60L;
                        long minute = (millisUntilFinished / 1000 / 60L) % 60L;
                        long hour = (millisUntilFinished / 1000 / 60L / 60L) % 60L;
                        StringBuilder sb = new StringBuilder();
                        Formatter f = new Formatter(sb, Locale.getDefault());
                        String timeStr = hour > 0 ? f.format("%02d:%02d:%02d", hour, minute, second).toString() :
                                f.format("%02d:%02d", minute, second).toString();
                        setDrawableTextString(timerStopView, timeStr, R.drawable.iv_fm_timer_stop_on);

                    }

                    @Override
                    public void onFinish() {
                        // The final label is read from timerActive when the countdown ends, so a
                        // later reply can change it to off.
                        int resId = timerActive ? R.string.fm_timer_stop_on
                                : R.string.fm_timer_stop_off;
                        int resDrawId = timerActive ? R.drawable.iv_fm_timer_stop_on
                                : R.drawable.iv_fm_timer_stop_off;
                        setDrawableText(timerStopView, resId, resDrawId);
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                }.start();
            }
        }
    }

    //返回按钮
    @Override
    public void onLeftViewClick(View v) {
        ActivityNavigator.finishActivity(this);
    }

    /**
     * Sticky delivery means a camera posted before registration still arrives when
     * EventBus.register runs. Only the "camera" key with a non-null value is used.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueRecord keyValueRecord) {
        if (keyValueRecord.getKey().equals("camera")) {
            if (keyValueRecord.getValue() != null) {
                camera = (MyCamera) keyValueRecord.getValue();
                if (camera != null) {
                    // deviceId is the value every command passes to the encryption helper, so
                    // commands start flowing only after this line runs.
                    deviceId = camera.getIpAddress();
                }
            }
        }
    }

    /**
     * 保持连接获取设备信息
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @SuppressLint("UseCompatLoadingForDrawables")
    public void receiveIOCtrlMessage(LabelHolder holder) {
        // Applies one device reply. Each field left null means it was not reported and leaves the
        // matching state alone. An empty label only hides the loading view before the sticky event
        // is removed.
        hideLoading();
        String jsonValues = holder.getLabel();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(jsonValues)) {
            deviceInfo = gson.fromJson(jsonValues, BabyTutkInfoBean.class);
            LogUtils2.debugTagged("xdx", "deviceinfo:" + jsonValues);
            // Sleep mode also forces the player to not playing.
            if (null != deviceInfo.getYSGN()) {
                if ("1".equals(deviceInfo.getYSGN())) {
                    sleeping = true;
                    musicPlayer.setPlaying(false);
                    musicPlayer.setIsSleeping(true);
                } else {
                    sleeping = false;
                    musicPlayer.setIsSleeping(false);
                }
            }
            //设备连接包的属性
            if (null != deviceInfo.getSPEAKER()) {
                if ("1".equals(deviceInfo.getSPEAKER())) {
                    musicPlayer.setSPEAKER(true);
                    musicPlayer.setPlaying(false);
                } else {
                    musicPlayer.setSPEAKER(false);
                }
                // speakerOn follows the reported value so the loop and list handlers can refuse
                // changes while the speaker is in use.
                speakerOn = "1".equals(deviceInfo.getSPEAKER());
            }
            if (null != deviceInfo.getFM_MODE()) {
                fmMode = deviceInfo.getFM_MODE();
                musicPlayer.setPlayType(fmMode);
                // Both the widget's play type and the loop button take the device value,
                // overwriting any mode the user picked locally.
                updateLoopMode(deviceInfo.getFM_MODE());
            }

            if (null != deviceInfo.getCUR_MUSIC()) {
                curMusic = deviceInfo.getCUR_MUSIC();
                musicTitleView.setText(curMusic);
            }

            if (!TextUtils.isEmpty(deviceInfo.getVolume())) {
                volume = Integer.parseInt(deviceInfo.getVolume());
                musicPlayer.setCurVolume(volume);
                updateVolume(volume);
            }

            if (null != deviceInfo.getMusicState()) {
                musicState = deviceInfo.getMusicState();
                // Clearing the handler first keeps only one polling loop. The runnable requests
                // progress and reposts itself every 1000 ms until a "0" state, onPause or
                // onDestroy clears it.
                if ("1".equals(musicState)) {
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendCommand("GET_MP3_PLAYINFO");
                                handler.postDelayed(this, 1000);
                            }
                        }, 1000);
                        musicPlayer.setPlaying(true);
                    }
                } else {
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                    musicPlayer.setPlaying(false);
                }
            }

            // An album change reloads the list. "Music" uses the device slots; any other album is
            // fetched from the server with the camera nickname as the account, and the fetch is
            // skipped if the nickname is empty.
            if (null != deviceInfo.getCUR_ALBUM() && !deviceInfo.getCUR_ALBUM().equals(curAlbum)) {
                curAlbum = deviceInfo.getCUR_ALBUM();
                if ("Music".equals(curAlbum)) {
                    applyMusicList();
                } else {
                    if (!TextUtils.isEmpty(camera.getDeviceNickname())) {
                        loadFmVoices(camera.getDeviceNickname(), curAlbum);
                    }
                }

            }

            if (null != deviceInfo.getCUR_PLAYID()) {
                curPlayId = deviceInfo.getCUR_PLAYID();
            }

            // List replies rebuild musicNames from up to six slots, skipping empty ones. Music0
            // "A", Music1 "", Music2 "B" gives [A, B], so list indexes need not match slot
            // numbers.
            if ("SET_LULLABY_PLAY".equals(deviceInfo.getREQUEST_CMD())
                    || "GET_LULLABY_LIST".equals(deviceInfo.getREQUEST_CMD())) {
                // Cleared in place when it already has names; created when the intent left it
                // null.
                if (musicNames != null && musicNames.size() > 0) {
                    musicNames.clear();
                }
                if (musicNames == null) {
                    musicNames = new ArrayList<>();
                }
                if (!TextUtils.isEmpty(deviceInfo.getMusic0())) {
                    musicNames.add(deviceInfo.getMusic0());
                }
                if (!TextUtils.isEmpty(deviceInfo.getMusic1())) {
                    musicNames.add(deviceInfo.getMusic1());
                }
                if (!TextUtils.isEmpty(deviceInfo.getMusic2())) {
                    musicNames.add(deviceInfo.getMusic2());
                }
                if (!TextUtils.isEmpty(deviceInfo.getMusic3())) {
                    musicNames.add(deviceInfo.getMusic3());
                }
                if (!TextUtils.isEmpty(deviceInfo.getMusic4())) {
                    musicNames.add(deviceInfo.getMusic4());
                }
                if (!TextUtils.isEmpty(deviceInfo.getMusic5())) {
                    musicNames.add(deviceInfo.getMusic5());
                }
                if (null != deviceInfo.getCRY_APPEASE()) {
                    cryAppeaseMusic = deviceInfo.getCRY_APPEASE();
                }
                // The soothing label shows "already set" only when the current track equals the
                // reported cry-appease track.
                if (null != deviceInfo.getCUR_MUSIC()) {
                    curMusic = deviceInfo.getCUR_MUSIC();
                    if (cryAppeaseMusic != null && cryAppeaseMusic.equals(curMusic)) {
                        soothingMusicView.setText(getResources().getString(R.string.fm_soothing_music_have_set));
                    } else {
                        soothingMusicView.setText(getResources().getString(R.string.fm_soothing_music_set));
                    }

                }
                if (null != deviceInfo.getMusicState()) {
                    musicState = deviceInfo.getMusicState();
                }
                // This only refreshes the player if the album changed; the loop below re-selects
                // the current track either way.
                applyMusicList();
                // Re-selection happens only once the player already holds a current name.
                if (!TextUtils.isEmpty(musicPlayer.getCurMusic())) {
                    if (null != curMusic) {
                        for (int i = 0; i < musicNames.size(); i++) {
                            if (curMusic.equals(musicNames.get(i))) {
                                musicPlayer.setCurMusic(i);
                            }
                        }
                    }
                }

            }
            // An empty string leaves timerSeconds and timerActive as they were. Otherwise
            // timerActive comes from comparing two formatted times built from the reported value
            // and the current clock.
            if (null != deviceInfo.getEND_PLAYTIME()) {
                String millisStr = deviceInfo.getEND_PLAYTIME();
                if (!TextUtils.isEmpty(millisStr)) {
                    timerSeconds = Long.parseLong(millisStr);
                    timerActive = DateTimeHelper.isNotAfter(
                            DateTimeHelper.formatDateTime(Long.parseLong(millisStr) * 1000000L + System.currentTimeMillis()),
                            DateTimeHelper.formatDateTime(System.currentTimeMillis()));
                }
                // An active timer with positive seconds starts the countdown. An active timer with
                // zero seconds shows the static "on" label. An inactive timer cancels any
                // countdown and shows "off".
                if (timerActive) {
                    if (timerSeconds > 0) {
                        startCountDown();
                    } else {
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        setDrawableText(timerStopView, R.string.fm_timer_stop_on, R.drawable.iv_fm_timer_stop_on);
                    }
                } else {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    setDrawableText(timerStopView, R.string.fm_timer_stop_off, R.drawable.iv_fm_timer_stop_off);
                }
            }

            //更新数据中心
            if (null != curMusic && null != musicState) {
                if ("GET_LULLABY_LIST".equals(deviceInfo.getREQUEST_CMD())) {
                    EventBus.getDefault().post(new LabelPair(musicState, curMusic));
                }
            }

            // Progress replies carry seconds. A full length of 245 shows "04:05", and a position
            // of 75 shows "01:15". Minutes wrap at 60, so 3700 seconds shows "01:40".
            if ("GET_MP3_PLAYINFO".equals(deviceInfo.getREQUEST_CMD())) {
                if (!TextUtils.isEmpty(deviceInfo.getAlbum_id())
                        && !deviceInfo.getAlbum_id().equals(albumId)) {
                    albumId = deviceInfo.getAlbum_id();
                    if ("Music".equals(albumId)) {
                        applyMusicList();
                    } else {
                        if (!TextUtils.isEmpty(camera.getDeviceNickname())) {
                            loadFmVoices(camera.getDeviceNickname(), albumId);
                        }
                    }

                }

                int mp3_cur_sec = deviceInfo.getMp3_current_sec();
                int mp3_full_sec = deviceInfo.getMp3_full_sec();
                StringBuilder sb = new StringBuilder();
                Formatter f = new Formatter(sb, Locale.getDefault());
                int endSecond = mp3_full_sec % 60;
                int endMinute = (mp3_full_sec / 60) % 60;
                int startSecond = mp3_cur_sec % 60;
                int startMinute = (mp3_cur_sec / 60) % 60;
                String endTimeStr = f.format("%02d:%02d", endMinute, endSecond).toString();
                progressSeekBar.setMax(mp3_full_sec);
                endTimeView.setText(endTimeStr);
                // Formatter appends to sb, so without this reset the start text would contain the
                // end text before it.
                sb.setLength(0);
                String startTimeStr = f.format("%02d:%02d", startMinute, startSecond).toString();
                startTimeView.setText(startTimeStr);
                progressSeekBar.setProgress(mp3_cur_sec);
                // A reported position of 1 or 3 seconds also requests the list, so list state is
                // refreshed early in each track under one-second polling.
                if (mp3_cur_sec == 1 || mp3_cur_sec == 3) {
                    sendCommand("GET_LULLABY_LIST");
                }
            }

            // Any reply with state "0", whatever command it answers, stops polling and marks the
            // player as paused.
            if ("0".equals(musicState)) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                musicPlayer.setPlaying(false);
            }

            // Forwards the current track and album state to whichever list controllers exist. Any
            // musicState other than "0", including null, sets the player to playing.
            if ("GET_LULLABY_LIST".equals(deviceInfo.getREQUEST_CMD())) {
                if (fmListController != null && !TextUtils.isEmpty(curMusic) && !TextUtils.isEmpty(musicState)) {
                    fmListController.refreshHighlight(curMusic, musicState);
                }
                if (lullabyListController != null && !TextUtils.isEmpty(curAlbum) && !TextUtils.isEmpty(musicState)) {
                    lullabyListController.updatePlayState(curAlbum, musicState);
                }

                musicPlayer.setPlaying(!"0".equals(musicState));
            }
        }
        // Removing the sticky event stops this reply from being delivered again on a later
        // registration.
        EventBus.getDefault().removeStickyEvent(holder);
    }

    /**
     * 设备连接状态回调
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveTutkConnectMessage(CountHolder holder) {
        // Any connection code other than 2 while the shared isPlaying flag is set switches the
        // player to not playing.
        int receiveCode = holder.getCount();
        LogUtils2.debugTagged("IOTCamera", "IOTCamera+  receiveCode:" + receiveCode);
        if (2 != receiveCode && MusicPlayerView.isPlaying) {
            musicPlayer.setPlaying(false);
        }
    }

    /**
     * Created in onCreate and onResume, and nulled in onPause and onDestroy. Polling runs through
     * it only between those points.
     */
    private Handler handler;

    private CountDownTimer countDownTimer;
    /**
     * Set from END_PLAYTIME replies; startCountDown and onFinish both read it.
     */
    private boolean timerActive;
}
