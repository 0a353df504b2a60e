/*
 * Shows and controls FM playback on a device reached through a camera channel. The camera object
 * arrives as a sticky EventBus event, and every command goes through sendCommand as an IO control
 * on channel 0. Device replies come back as sticky LabelHolder JSON, and receiveIOCtrlMessage uses
 * them to refresh the title, volume, mode, play state, timer and progress. onResume asks for a
 * full CHECK, and while the device reports state "1" the handler polls GET_MP3_PLAYINFO once a
 * second. The timer end time comes either from the device reply or from the "com.fm.timer"
 * broadcast, and both feed the timed-choice dialog.
 */
package com.bridarex.chair.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.DialogFactory;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.chair.R;
import com.bridarex.chair.bean.ChairConnectTutkBean;
import com.bridarex.device.widget.MusicPlayerView;

import app.reminder.KeyValueCell;
import app.reminder.KeyValueRecord;
import app.reminder.LabelHolder;

import com.alibaba.android.arouter.launcher.ARouter;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * FM最终详情页面
 */
@Route(path = "/chair/ChairFMPlayDetailActivity")
public class ChairFMPlayDetailActivity extends BaseActivity2 {
    //音乐播放控制器
    public MusicPlayerView musicPlayer;
    //音乐名称
    public TextView musicTitleText;
    //进度
    public SeekBar seekBar;
    //音乐开始时间
    public TextView musicStartTimeText;
    //音乐结束时间
    public TextView musicEndTimeText;
    //展示列表数组
    public ArrayList<String> musicList=new ArrayList<>();
    //待播放音乐列表数组
    public final ArrayList<String> pendingMusicList=new ArrayList<>();
    public Guideline bottomGuideline;
    //上层页面传入的位置
    public int position=0;
    //fmbgView
    public ImageView fmBgView;
    public String musicName;
    //设置按钮
    public ImageView fmSetView;
    /**
     * Guards registerTimerReceiver and onDestroy, so the receiver is registered at most once and
     * is unregistered only when it was registered.
     */
    public boolean timerRegistered=false;

    public TimerReceiver timerReceiver;
    /**
     * Stores the "time" extra of each "com.fm.timer" broadcast in endPlayTime, or 0 when the extra
     * is absent; the next timed-choice dialog shows that value.
     */
    public class TimerReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.fm.timer")){
                endPlayTime =  intent.getLongExtra("time", 0L);
            }
        }
    }

    //连接设备的相机uid
    public String cameraUid = "";
    /**
     * Created in initView and onResume, and cleared and nulled in onPause and onDestroy, so
     * progress polling runs only while the page is in the foreground; receiveIOCtrlMessage starts
     * polling only when this is non-null.
     */
    public Handler handler;
    /**
     * Set from the sticky "camera" event; while it is null, sendCommand drops every command.
     */
    public MyCamera camera;

    //目前播放的歌曲名称
    public String curMusic;
    //目前播放的fm专辑id
    public String curAlbum;
    //目前播放歌曲的播放id
    public String curPlayId;
    /**
     * Raw play state from the device; the code treats "1" as playing and any other value as
     * stopped.
     */
    public String musicState;
    public String fmMode;
    public String albumId;

    //最终接收到的后台数据
    public ChairConnectTutkBean connectBean;

    //取消定时的结束时间
    public long endPlayTime;
    //判断是否到了定时器时间
    public boolean playTimeUp;
    @Override
    public int getLayoutId() {
        return R.layout.chair_activity_fm_detail;
    }

    @Override
    public void initData() {
        super.initData();
        // Without extras nothing below runs: no list, no click listener on the settings button and
        // no timer receiver.
        Bundle bundle = getIntent().getExtras();
        if (bundle!=null){
            position=bundle.getInt("position", 0);
            musicName = bundle.getString("musicName");
            // Replaces the default empty list with the bundle's list, which is null when the key
            // is missing.
            musicList=bundle.getStringArrayList("musicList");
            if (!TextUtils.isEmpty(musicName))musicTitleText.setText(musicName);
            // The player view always starts at index 0; the passed-in position is read but not
            // used here.
            musicPlayer.setMusicList(musicList,0);
            // The seek bar is display only: its max and progress come from device progress
            // reports, never from the user.
            seekBar.setClickable(false);
            seekBar.setEnabled(false);
            seekBar.setFocusable(false);
            seekBar.setSelected(false);
            fmSetView.setOnClickListener(this);
            registerTimerReceiver();
        }
    }

    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.white)
                .navigationBarDarkIcon(true)
                .init();
    }

    @Override
    public void initView() {
        super.initView();
        ((TitleLayout) findViewById(R.id.titleLayout))
                .setOnLeftViewClickListener(this::onTitleLeftClick);
        musicPlayer=findViewById(R.id.music_player);
        musicTitleText=findViewById(R.id.tv_music_title);
        musicStartTimeText=findViewById(R.id.tv_music_start_time);
        musicEndTimeText=findViewById(R.id.tv_music_end_time);
        fmBgView=findViewById(R.id.iv_fm_bg);
        fmSetView=findViewById(R.id.tv_fm_set);
        seekBar=findViewById(R.id.seekBar);
        bottomGuideline=findViewById(R.id.guide_bottom);
        setupMusicPlayer();
        // Registering delivers any pending sticky camera and reply events at once, so the views
        // must already be bound above.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        handler = new Handler();
    }

    private void onTitleLeftClick(View v) {
        this.onBackPressed();
    }
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueCell event) {
        if (event.getKey().equals("camera")&&event.getValue() != null) {
            camera = ((MyCamera) event.getValue());
            cameraUid = camera.getDeviceNickname();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling and also removes this activity from the navigator's
        // stack.
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_fm_set) {
            // The dialog opens with the current timer state, and its actions come back through
            // onFmSetDialogAction.
            DialogFactory.getInstance().createTimedChoiceDialog(
                    mContext,
                    playTimeUp,
                    endPlayTime,
                    (view, actionId, obj) -> onFmSetDialogAction(view, actionId, obj)
            ).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        //取消FM定时
        Intent i = new Intent();
        i.setAction("CANCEL_TIMER");
        sendBroadcast(i);

        //关闭fm定时广播
        if (timerReceiver!=null&&timerRegistered) {
            timerRegistered=false;
            unregisterReceiver(timerReceiver);
        }

        // Unregistered here only, so sticky events stay subscribed while the page is paused.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            // Removing callbacks stops the self-reposting poll; onResume creates a new handler,
            // and polling restarts only after the next reply reporting state "1".
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (handler == null) {
            handler = new Handler();
        }
        //每次onResume之前发送一次CHECK，刷新当前页面的最新信息
        sendCommand("CHECK");
    }

    /**
     * MusicPlayerView 监听
     */
    private void setupMusicPlayer() {
        musicPlayer.setMusicPlayerCallBack(new MusicPlayerView.MusicPlayerCallBack() {

            @Override
            public void onVolumeChanged(int progress) {

                // Unlike the other callbacks, volume changes skip the connection check;
                // sendCommand requires only a non-null camera.
                String msg="SET_LULLABY_PLAY,set_volume,"+progress;
                sendCommand(msg);

            }

            @Override
            public void onPauseRequested(String time) {
                //完成图片按钮操作直接发送数据
                if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                    // Album and play id come from the latest device reply; before any reply they
                    // are null and are concatenated as "null".
                    String msg = "SET_FM_PLAY,"+curAlbum+","+curPlayId+",pause";
                    sendCommand(msg);
                    sendCommand("CHECK");
                }else {
                    ToastUtil.showBottom2(mContext,getResources().getString(R.string.baby_offline));
                }
            }

            @Override
            public void onPlayRequested(String time,int action) {
                if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                    // Action 0 maps to "last", 1 to "play" and 2 to "next"; any other value sends
                    // only the CHECK below.
                    if (action == 0){
                        String msg = "SET_FM_PLAY,"+curAlbum+","+curPlayId+",last";
                        sendCommand(msg);
                    }else if(1==action) {
                        String msg = "SET_FM_PLAY,"+curAlbum+","+curPlayId+",play";
                        sendCommand(msg);
                    }else if(2==action) {
                        String msg = "SET_FM_PLAY,"+curAlbum+","+curPlayId+",next";
                        sendCommand(msg);
                    }
                    // A CHECK after each control makes the device report its new state, which
                    // updates the UI.
                    sendCommand("CHECK");
                }else {
                    ToastUtil.showBottom2(mContext,getResources().getString(R.string.baby_offline));
                }
            }

            @Override
            public void onTitleChanged(String time) {

            }

            @Override
            public void onModeChanged(int type) {
                if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                    String msg = "SET_FM_MODE,"+type;
                    sendCommand(msg);
                    sendCommand("CHECK");
                }else {
                    ToastUtil.showBottom2(mContext,getResources().getString(R.string.baby_offline));
                }
            }
        });
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder labelHolder) {
        String TUTKData = labelHolder.getLabel();
        if (!TextUtils.isEmpty(TUTKData)){
            new StringBuilder().append("FM最终页 接收TUTK数据 =").append(TUTKData);
            connectBean = new Gson().fromJson(TUTKData, ChairConnectTutkBean.class);
            // Each field is applied only when present, so a partial reply keeps earlier values for
            // the missing ones.
            if (connectBean.getCUR_MUSIC()!=null){
                curMusic = connectBean.getCUR_MUSIC();
                musicTitleText.setText(curMusic);
            }
            if (connectBean.getCUR_ALBUM()!=null){
                curAlbum = connectBean.getCUR_ALBUM();
            }
            if (connectBean.getCUR_PLAYID()!=null){
                curPlayId = connectBean.getCUR_PLAYID();
            }
            if (!TextUtils.isEmpty(connectBean.getVolume())){
                // A volume string that is not an integer throws NumberFormatException out of this
                // subscriber.
                int fmVolume = Integer.parseInt(connectBean.getVolume());
                musicPlayer.setCurVolume(fmVolume);
            }
            if (connectBean.getFM_MODE()!=null){
                fmMode = connectBean.getFM_MODE();
                musicPlayer.setPlayType(fmMode);
            }
            if (connectBean.getMusicState()!=null){
                musicState = connectBean.getMusicState();
                // Clearing first keeps a single poll loop: the runnable sends GET_MP3_PLAYINFO and
                // reposts itself every 1000 ms until the callbacks are removed. The playing icon
                // is set only if the handler exists.
                if ("1".equals(musicState)) {
                    if (handler!=null){
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendCommand("GET_MP3_PLAYINFO");
                                handler.postDelayed(this,1000L);
                            }
                        },1000L);
                        musicPlayer.setPlaying(true);
                    }
                }else {
                    if (handler!=null) {
                        // Any state other than "1" stops polling and shows the player as stopped.
                        handler.removeCallbacksAndMessages(null);
                    }
                    musicPlayer.setPlaying(false);
                }
            }
            if (connectBean.getEND_PLAYTIME()!=null){
                String endTime = connectBean.getEND_PLAYTIME();//定时时间
                long timeStamp = System.currentTimeMillis();
                if (!TextUtils.isEmpty(endTime)){
                    endPlayTime  = Long.parseLong(endTime);
                    // The device value is scaled by 1,000,000 and added to the current millis
                    // before comparison; for example "2" gives now + 2,000,000 ms. endPlayTime
                    // keeps the unscaled value.
                    playTimeUp = DateTimeHelper.isNotAfter(DateTimeHelper.formatDateTime(Long.parseLong(endTime) * 1000000L +System.currentTimeMillis()),DateTimeHelper.formatDateTime(System.currentTimeMillis()));
                }

            }
            // Progress fields are read only from replies to the once-per-second poll.
            if ("GET_MP3_PLAYINFO".equals(connectBean.getREQUEST_CMD())){
                albumId = connectBean.getAlbum_id();
                int mp3_current_sec = connectBean.getMp3_current_sec();
                int mp3_full_sec = connectBean.getMp3_full_sec();
                StringBuilder mFormatBuilder = new StringBuilder();
                Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
                // Minutes wrap at 60: a full length of 3725 s gives 62 / 60 → 62 % 60 = 2 minutes
                // and 3725 % 60 = 5 seconds, shown as "02:05".
                int fullsec = mp3_full_sec % 60;
                int fullMinute = mp3_full_sec / 60 % 60;
                int cursec = mp3_current_sec % 60;
                int curMinute = mp3_current_sec / 60 % 60;
                String fullString = mFormatter.format("%02d:%02d", fullMinute, fullsec).toString();
                seekBar.setMax(mp3_full_sec);
                musicEndTimeText.setText(fullString);
                // The Formatter appends to this builder, so it is cleared here; otherwise the
                // current-time text would start with the full-length text.
                mFormatBuilder.setLength(0);
                String curString = mFormatter.format("%02d:%02d", curMinute, cursec).toString();
                musicStartTimeText.setText(curString);
                seekBar.setProgress(mp3_current_sec);
            }
        }
        // Removing the sticky reply stops it from being delivered again on a later registration;
        // this runs even for an empty label.
        EventBus.getDefault().removeStickyEvent(labelHolder);
    }
    /**
     * 发送控制命令
     *
     * @param cmd
     */
    private void sendCommand(String cmd) {
        new StringBuilder().append("餐椅最终页发送指令 =").append(cmd);
        // Without a camera the command is silently dropped.
        if (camera != null) {
            // The command passes through EncryptUtils together with the camera's IP address, then
            // is sent as bytes in the default charset on channel 0 with IO control type 800.
            String legacy = EncryptUtils.INSTANCE.encryptIfEnabled(cmd, camera.getIpAddress(),
                    true);
            camera.TK_sendIOCtrlToChannel(0, 800, legacy.getBytes());
        }
    }

    /**
     * 弹窗操作
     */
    public final void onFmSetDialogAction(View view, int actionId, Object obj) {
        // Action 2 sends the shown title as a "BABY_CRY_APPEASE,1,<title>" command and does
        // nothing when the title is empty. Action 3 posts the camera sticky so the timer-close
        // screen can receive it before navigation. Action 4 only refreshes the state.
        if (2==actionId){
            if (TextUtils.isEmpty(musicTitleText.getText().toString()))return;
            sendCommand("BABY_CRY_APPEASE,1,"+musicTitleText.getText().toString());
            ToastUtil.showBottom2(mContext,getResources().getString(R.string.baby_set_successful));
        }else if (3==actionId){
            EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
            ARouter.getInstance().build("/chair/ChairMTimerCloseActivity")
                    .navigation(mContext);
        }else if (4==actionId){
            sendCommand("CHECK");
        }
    }


    /**
     * 注册转发service广播接收器
     */
    private void registerTimerReceiver() {
        if (!timerRegistered) {
            timerReceiver = new TimerReceiver();
            IntentFilter intentFilter = new IntentFilter();
            // The flag is set before registration, so a repeated call returns early even if
            // registration is still running.
            timerRegistered = true;
            intentFilter.addAction("com.fm.timer");
            // 检查是否为 Android 13 或更高版本、
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(timerReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(timerReceiver, intentFilter);
            }
        }
    }

}
