/*
 * Runs a music and FM player screen for the application's camera device and drives playback over
 * the camera session's IO control channel. Every request is an encrypted text command, and while
 * the screen is resumed a timer asks for play info once a second. Device replies that parse as
 * JSON are stored in the application as a Baby2BasisInfoBean, then message 99 is posted to a
 * main-looper handler. That handler refreshes the play icon, progress ring, title and both list
 * fragments. Click handling reads the same stored bean to choose which play, pause or next command
 * to send.
 */
package com.bridarex.babypro2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.DalleNex.IOTC.MyCamera;
import com.flyco.tablayout.SlidingTabLayout;
import com.google.gson.Gson;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.widget.CricleProgressBarTextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import fragment.FmListFragment;
import fragment.MusicListFragment;

import app.camera.stream.StreamClient;
import app.camera.stream.CameraDataCallback;

public class BabyPro2NurseryRhymesTimeActivity extends BaseActivity {
    public MyCamera camera;
    public ImageView nextButton;
    public ImageView playStatusIcon;
    public CricleProgressBarTextView progressBar;
    public SlidingTabLayout slidingTabLayout;
    public TextView musicTitleView;
    public ViewPager viewPager;

    public Timer timer;
    public TimerTask timerTask;
    public StreamClient cameraSession;
    public MusicListFragment musicFragment;
    public FmListFragment fmFragment;
    /**
     * Read from the launching intent's extras and passed on to both fragments and the detail
     * screen; it stays 0 when the intent has no extras.
     */
    public int permissionStatus;
    /**
     * Set from the last device info (YSGN equal to "1"); while true, the play and next buttons
     * only show a sleeping toast.
     */
    public boolean sleeping;
    /**
     * The listener never touches views: it stores the parsed bean and leaves all UI work to the
     * main-looper handler through message 99.
     */
    public final CameraDataCallback IoCtrlLis =  new CameraDataCallback() {

        @Override
        public void receiveIOCtrlData(StreamClient camera, int iotcindex, int avIndex, byte[] buf) {
            // Bytes that are not valid UTF-8 decode to U+FFFD; removing them along with
            // surrounding whitespace leaves plain text for the JSON check and parse.
            String s = new String(buf, StandardCharsets.UTF_8).trim().replace("\ufffd", "") ;
            Gson gson = new Gson();
            Baby2BasisInfoBean bean = null;
            new StringBuilder().append("BabyPro2NurseryRhymesTimeActivity receiveIOCtrlData length=").append(buf.length).append(" params=").append(s);

            // Non-JSON replies are dropped, so the stored info and the screen keep their previous
            // state.
            if (JsonUtil.isJsonString(s)) {
                bean = gson.fromJson(s, Baby2BasisInfoBean.class);
                // Stored before posting 99, so both the handler and onClick read the newest reply.
                BabyPro2Application.setBasisInfo(bean);
                handler.sendEmptyMessage(99);
            }
        }

    };

    /**
     * Must run before initFragments, which needs camera. With no intent or no extras it returns
     * early, leaving permissionStatus at 0 and skipping the SET_SYNC_ALBUM request.
     */
    private void initData() {
        camera = BabyPro2Application.getCamera();
        cameraSession = BabyPro2Application.getCameraSession();
        cameraSession.addStatusListener(IoCtrlLis);
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        permissionStatus = bundle.getInt("permissionStatus");

        sendCommand("SET_SYNC_ALBUM");
    }

    /**
     * The activity itself is the click listener for all four views; onClick tells them apart by
     * view id. The progress ring starts empty until play info arrives.
     */
    private void initViews() {
        ImageView backIcon = findViewById(R.id.iv_back);
        slidingTabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        progressBar = findViewById(R.id.progress_bar);
        playStatusIcon = findViewById(R.id.iv_play_status);
        nextButton = findViewById(R.id.iv_next);
        musicTitleView = findViewById(R.id.tv_music_title);
        ConstraintLayout contentLayout = findViewById(R.id.cl_content);

        backIcon.setOnClickListener(this);
        playStatusIcon.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        contentLayout.setOnClickListener(this);
        progressBar.setProgressNum(0.0f, false);
    }

    /**
     * Titles and fragments are parallel in the same order (FM first, music second), so titles[i]
     * labels fragments.get(i). When camera is null no adapter is set and the pager stays empty.
     */
    private void initFragments() {
        String[] tabTitles = new String[]{getResources().getString(R.string.baby_FM), getResources().getString(R.string.baby_FM_music)};
        if (camera != null) {
            musicFragment = MusicListFragment.newInstance(permissionStatus);
            fmFragment = FmListFragment.newInstance(camera.getDeviceId(), permissionStatus);
            List<Fragment> fragments = new ArrayList<>();
            fragments.add(fmFragment);
            fragments.add(musicFragment);
            MusicPagerAdapter pagerAdapter = new MusicPagerAdapter(fragments, tabTitles, getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            slidingTabLayout.setViewPager(viewPager, tabTitles);
        }
    }

    /**
     * Every command goes out on channel 0 as IO control type 0x320, encrypted with a key taken
     * from the camera. Nothing is sent while cameraSession is null.
     */
    private void sendCommand(String command) {
        if (cameraSession != null) {
            cameraSession.sendIOCtrl(0, 0x320, EncryptUtils.INSTANCE.encryptIfEnabled(command, camera.getIpAddress(), true).getBytes());
        }
    }

    /**
     * The null check keeps repeated onResume calls from stacking timers. The first
     * GET_MP3_PLAYINFO is sent immediately (delay 0) and then every 1000 ms on the Timer's own
     * thread.
     */
    private void startPlayInfoPolling() {
        if (timer == null) {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    sendCommand("GET_MP3_PLAYINFO");
                }
            };
            timer.schedule(timerTask, 0, 1000);
        }
    }

    /**
     * Both fields are nulled so the next start builds a fresh Timer, since a cancelled
     * java.util.Timer cannot schedule again.
     */
    private void stopPlayInfoPolling() {
        if (timer != null) {
            timer.cancel();
            timerTask.cancel();
        }
        timer = null;
        timerTask = null;
    }

    public final android.os.Handler.Callback handlerCallback = new android.os.Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // 99: new device info has been stored by the IO control listener
            if (msg.what == 99) {
                dismissLoading();
                Baby2BasisInfoBean bean = BabyPro2Application.getBasisInfo();
                if (bean == null) {
                    return false;
                }
                // YSGN "1" marks sleep mode, and that state is passed on to the music list.
                if ("1".equals(bean.getYSGN())) {
                    sleeping = true;
                    playStatusIcon.setImageResource(R.drawable.iv_baby_fm_bottom_pause);
                } else {
                    sleeping = false;
                }
                if (musicFragment != null) {
                    musicFragment.setSleeping(sleeping);
                }

                // mp3_state 1 shows the playing icon and any other value shows the paused one;
                // while sleeping, the pause icon set just above stays.
                if (bean.getMp3_state() == 1 && !sleeping) {
                    playStatusIcon.setImageResource(R.drawable.iv_fm_bottom_playing);
                } else {
                    playStatusIcon.setImageResource(R.drawable.iv_baby_fm_bottom_pause);
                }

                // The progress ring only moves for replies to GET_MP3_PLAYINFO. A full length of 0
                // is skipped, so the ring is never given a zero maximum. For example, current 30
                // and full 180 fill one sixth of the ring.
                if (TextUtils.equals("GET_MP3_PLAYINFO",
                        bean.getREQUEST_CMD())) {
                    int currentValue = bean.getMp3_current_sec();
                    int maxValue = bean.getMp3_full_sec();
                    if (maxValue != 0) {
                        progressBar.setMaxNum(maxValue);
                        progressBar.setProgressNum(currentValue, false);
                    }
                }
                musicTitleView.setText(bean.getCUR_MUSIC());

                String currentMusic = bean.getCUR_MUSIC();
                int playStatus = bean.getMp3_state();
                String currentAlbum = bean.getCUR_ALBUM();

                // Empty song or album values leave the fragments' current selection unchanged.
                if (musicFragment != null && !TextUtils.isEmpty(currentMusic)) {
                    musicFragment.setCurrentMusic(currentMusic);
                }

                if (fmFragment != null && !TextUtils.isEmpty(currentAlbum)) {
                    fmFragment.updateAlbumState(currentAlbum, playStatus);
                }
            }
            return true;
        }
    };

    /**
     * Bound to the main looper, so the callback runs on the UI thread no matter which thread sends
     * message 99.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);

    /**
     * Until a device info bean has been stored, every click does nothing, including back and the
     * content area.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        Baby2BasisInfoBean infoBean = BabyPro2Application.getBasisInfo();
        if(infoBean == null) {
            return;
        }
        String MUSIC_STATE = infoBean.getMusicState();
        String CUR_ALBUM = infoBean.getCUR_ALBUM();
        String CUR_PLAYID = infoBean.getCUR_PLAYID();
        String CUR_MUSIC = infoBean.getCUR_MUSIC();
        String SPEAKER = infoBean.getSPEAKER();
        if(id == R.id.iv_back) {
            finish();
        } else if (id == R.id.iv_play_status) {
            if(ClickUtils.isFastClick(playStatusIcon)) {
                return;
            }
            if(!sleeping) {
                if(cameraSession != null && cameraSession.isConnected()
                        && cameraSession.isChannelConnected(0)) {
                    // MUSIC_STATE "1" is taken as playing, so a tap sends pause, and any other
                    // value sends play. The album "Music" uses the lullaby command with the song
                    // name. Other albums use the FM command; for example, album A with play id 7
                    // gives "SET_FM_PLAY,A,7,pause".
                    if("1".equals(MUSIC_STATE)) {
                        if("Music".equals(CUR_ALBUM)) {
                            sendCommand("SET_LULLABY_PLAY,pause," + CUR_MUSIC);
                        } else {
                            sendCommand("SET_FM_PLAY," + CUR_ALBUM + "," + CUR_PLAYID + ",pause");
                        }
                    } else {
                        if("Music".equals(CUR_ALBUM)) {
                            sendCommand("SET_LULLABY_PLAY,play," + CUR_MUSIC);
                        } else {
                            sendCommand("SET_FM_PLAY," + CUR_ALBUM + "," + CUR_PLAYID + ",play");
                        }
                    }
                    // An online check follows each play or pause command.
                    sendCommand("CHECK_ONLINE");
                } else {
                    ToastUtil.showDefault(activity, getResources().getString(R.string.baby_offline));
                }
            } else{
                ToastUtil.showDefault(activity, getString(R.string.baby_sleeping));
            }
        } else if (id == R.id.iv_next) {
            if(ClickUtils.isFastClick(nextButton)) {
                return;
            }
            if(!sleeping) {
                // SPEAKER "1" blocks skipping and shows a tip instead.
                if(!TextUtils.isEmpty(SPEAKER) && "1".equals(SPEAKER)) {
                    ToastUtil.showDefault(activity, activity.getResources().getString(com.bridarex.baselib.R.string.baby_voice_music_tips));
                    return;
                }
                if(cameraSession != null && cameraSession.isConnected()
                        && cameraSession.isChannelConnected(0)) {
                    if("Music".equals(CUR_ALBUM)) {
                        // The next song is the one after the current song in the application's
                        // list, wrapping at the end: with [a, b, c] and current c, it sends a.
                        // After sending it returns, so no CHECK_ONLINE follows. If the current
                        // song is not in the list, only CHECK_ONLINE is sent.
                        if(BabyPro2Application.getMusicList().size() > 0) {
                            // play the song after the current one, wrapping around to the first
                            for(int i = 0; i < BabyPro2Application.getMusicList().size(); i++) {
                                if(CUR_MUSIC.equals(BabyPro2Application.getMusicList().get(i))) {
                                    if(i == (BabyPro2Application.getMusicList().size() - 1)) {
                                        sendCommand("SET_LULLABY_PLAY,play," + BabyPro2Application.getMusicList().get(0));
                                    } else {
                                        sendCommand("SET_LULLABY_PLAY,play," + BabyPro2Application.getMusicList().get(i + 1));
                                    }
                                    return;
                                }
                            }
                        }
                    } else {
                        // FM albums let the device pick the next track from the current album and
                        // play id.
                        sendCommand("SET_FM_PLAY," + CUR_ALBUM + "," + CUR_PLAYID + ",next");
                    }
                    sendCommand("CHECK_ONLINE");
                } else{
                    ToastUtil.showDefault(activity, getResources().getString(R.string.baby_offline));
                }
            } else{
                ToastUtil.showDefault(activity, getString(R.string.baby_sleeping));
            }
        } else if (id == R.id.cl_content) {
            // Opens the detail screen in FM mode and carries permissionStatus along.
            Bundle bundle = new Bundle();
            bundle.putInt("permissionStatus", permissionStatus);
            bundle.putBoolean("isFm", true);
            ActivityNavigator.startActivity(this, BabyPro2FMPlayDetailActivity.class, bundle);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro2_activity_fm_music);
        initData();
        initViews();
        initFragments();
    }

    /**
     * Stopping the polling, removing queued 99 messages and unregistering the listener mean the
     * screen gets no updates while it is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPlayInfoPolling();
        handler.removeCallbacksAndMessages(null);
        if (cameraSession != null) {
            cameraSession.removeStatusListener(IoCtrlLis);
        }
    }

    /**
     * Registers this activity as current, listens again, restarts the one-second polling and sends
     * an online check; together these undo what onPause did.
     */
    @Override
    public void onResume() {
        super.onResume();
        BabyPro2Application.setCurrentActivity(this);
        if (cameraSession != null) {
            cameraSession.addStatusListener(IoCtrlLis);
        }
        startPlayInfoPolling();
        sendCommand("CHECK_ONLINE");
    }

    /**
     * Serves pages from the fixed fragment list. getPageTitle indexes titles by position, so
     * titles must be at least as long as fragments.
     */
    public static class MusicPagerAdapter extends FragmentPagerAdapter {
        public final List<Fragment> fragments;
        public final String[] titles;

        public MusicPagerAdapter(List<Fragment> fragments, String[] titles, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
