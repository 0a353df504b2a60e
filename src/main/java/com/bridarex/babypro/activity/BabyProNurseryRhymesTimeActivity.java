/*
 * Shows a device's nursery-rhyme and FM player: two tab pages plus a bottom bar with play/pause,
 * next, a title and a progress ring. The camera arrives as a sticky KeyValueNode event and the
 * start-up list and flags come from intent extras. Every control action becomes a text command
 * that EncryptUtils processes before it is sent on channel 0. Replies arrive as sticky LabelHolder
 * events and are parsed into BabyTutkInfoBean. They update the shared fields (musicState,
 * curAlbum, curPlayId, curMusic, isSleeping) that onClick later reads to build commands. While
 * musicState is "1", a Handler re-requests play info every second; onPause stops it, and onResume
 * recreates the handler and asks again.
 */
package com.bridarex.babypro.activity;

import com.bridarex.babypro.R;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.flyco.tablayout.SlidingTabLayout;
import com.google.gson.Gson;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.tutk.IOTC.Camera;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import app.reminder.KeyValueNode;
import app.reminder.LabelHolder;


import app.monitor.BabyMusicFragment;
import app.monitor.BabyFmFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.alibaba.android.arouter.launcher.ARouter;
import androidx.fragment.app.FragmentPagerAdapter;
@Route(path = "/baby_pro/BabyProNurseryRhymesTimeActivity")
public class BabyProNurseryRhymesTimeActivity extends BaseActivity2 {

    /**
     * Passed unchanged to both fragments and to the detail screen; this class never inspects it.
     */
    public int permissionStatus;

    /**
     * Non-null only from onResume until onPause; the polling runnable posts through it, so
     * clearing it in onPause also ends the poll loop.
     */
    public Handler handler;

    public ViewPager viewPager;

    public SlidingTabLayout tabLayout;

    public ImageView ivPlayStatus;

    public TextView tvMusicTitle;

    public ImageView ivNext;

    public CricleProgressBarTextView progressBar;

    public BabyMusicFragment musicFragment;

    /**
     * Order matters: index 0 is the FM fragment and index 1 the music fragment, matching the
     * titles array that FmMusicFragmentAdapter reads by the same index.
     */
    public final List<Fragment> fragments = new ArrayList<>();

    public String[] titles = new String[2];

    public String babySpeak;

    /**
     * Title the device reports as current; it is the argument of lullaby play and pause commands
     * and the key used to find the next entry in musicList.
     */
    public String curMusic = "";

    /**
     * Passed as the key argument to EncryptUtils; no command is sent while it is null.
     */
    public String ipAddress;

    public MyCamera camera;

    /**
     * Together with curAlbum this picks the command family: curAlbum "Music" with curPlayId "0"
     * means lullaby commands, and anything else means FM commands.
     */
    public String curPlayId;

    public String curAlbum;

    public String albumId;

    /**
     * Set from the YSGN field of replies; while it is true, play and next only show a toast.
     */
    public boolean isSleeping;

    public ArrayList<String> musicList = new ArrayList<>();

    /**
     * "1" is treated as playing; any other reported value is treated as paused.
     */
    public String musicState;

    public BabyFmFragment fmFragment;

    /**
     * Serves pages straight from the fragments list and titles array, so both must be filled
     * before setAdapter is called.
     */
    public class FmMusicFragmentAdapter extends FragmentPagerAdapter {
        public FmMusicFragmentAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            return BabyProNurseryRhymesTimeActivity.this.fragments.get(i);
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return BabyProNurseryRhymesTimeActivity.this.titles[i];
        }

        @Override
        public int getCount() {
            return BabyProNurseryRhymesTimeActivity.this.fragments.size();
        }
    }

    /**
     * Builds both pages only if the camera has already been received; with no camera no pages are
     * created and the pager gets no adapter. initData calls it once, and each call appends two
     * fragments to the shared list.
     */
    public final void initTabView() {
        this.titles = new String[]{getResources().getString(R.string.baby_FM), getResources().getString(R.string.baby_FM_music)};
        MyCamera myCamera = this.camera;
        if (myCamera != null) {
            this.musicFragment = BabyMusicFragment.newInstance(myCamera, myCamera.getDeviceNickname(), this.musicList, this.curMusic, this.babySpeak, this.permissionStatus);
            String str = this.curMusic;
            String str2 = this.babySpeak;
            MyCamera myCamera2 = this.camera;
            this.fmFragment = BabyFmFragment.newInstance(myCamera2, myCamera2.getDeviceNickname(), str, str2, this.musicList, this.curAlbum, this.curPlayId, this.albumId, this.permissionStatus);
            this.fragments.add(this.fmFragment);
            this.fragments.add(this.musicFragment);
            this.viewPager.setAdapter(new FmMusicFragmentAdapter(getSupportFragmentManager()));
            this.tabLayout.setViewPager(this.viewPager, this.titles);
        }
    }

    /**
     * Asks the device for its online state and current playback info; the replies come back
     * through receiveIOCtrlMessage.
     */
    private void requestPlayInfo() {
        sendCommand("CHECK_ONLINE");
        sendCommand("GET_MP3_PLAYINFO");
    }

    /**
     * Drops the command silently unless both the camera and ipAddress are set, which happens only
     * in getCameraEventBus. Otherwise the text goes through EncryptUtils.encryptIfEnabled with the
     * IP address as key and is sent as bytes on channel 0 with the constant 800.
     */
    private void sendCommand(String str) {
        Camera camera = this.camera;
        if (camera != null) {
            String key = this.ipAddress;
            if (key != null) {
                camera.TK_sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(str, key, true).getBytes());
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.babypro_activity_fm_music;
    }

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        this.musicList = extras.getStringArrayList("musicList");
        this.curMusic = extras.getString("cur_music");
        this.babySpeak = extras.getString("baby_Speak");
        this.permissionStatus = extras.getInt("permissionStatus");
        // Play info is requested before the tabs are built; both need the camera, so if it has not
        // arrived yet the requests are dropped and no pages are created.
        requestPlayInfo();
        initTabView();
    }

    @Override
    public void initView() {
        super.initView();
        ImageView imageView = (ImageView) findViewById(R.id.iv_back);
        this.tabLayout = (SlidingTabLayout) findViewById(R.id.tabLayout);
        this.viewPager = (ViewPager) findViewById(R.id.viewPager);
        this.progressBar = (CricleProgressBarTextView) findViewById(R.id.progress_bar);
        this.ivPlayStatus = (ImageView) findViewById(R.id.iv_play_status);
        this.ivNext = (ImageView) findViewById(R.id.iv_next);
        this.tvMusicTitle = (TextView) findViewById(R.id.tv_music_title);
        ConstraintLayout constraintLayout = (ConstraintLayout) findViewById(R.id.cl_content);
        imageView.setOnClickListener(this);
        this.ivPlayStatus.setOnClickListener(this);
        this.ivNext.setOnClickListener(this);
        constraintLayout.setOnClickListener(this);
        // The ring starts empty until the first GET_MP3_PLAYINFO reply sets its maximum and
        // position.
        this.progressBar.setProgressNum(0.0f, false);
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

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueNode keyValueNode) {
        // Because the event is sticky, the camera is delivered even if it was posted before this
        // screen registered; SET_SYNC_ALBUM goes out as soon as the camera and its address are
        // known.
        if (keyValueNode.getKey().equals("camera") && keyValueNode.getValue() != null) {
            this.camera = (MyCamera) keyValueNode.getValue();
            if (this.camera != null) {
                this.ipAddress = this.camera.getIpAddress();
                sendCommand("SET_SYNC_ALBUM");
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.iv_play_status) {
            // Fast repeated taps are ignored. The sleeping check comes before the connection
            // check, so a sleeping device shows the sleeping toast even when offline.
            if (ClickUtils.isFastClick(this.ivPlayStatus)) {
                return;
            }
            if (this.isSleeping) {
                ToastUtil.showBottom2(this.mActivity, getString(R.string.baby_sleeping));
                return;
            }
            Camera camera = this.camera;
            if (camera != null && camera.TK_isSessionConnected() && this.camera.TK_isChannelConnected(0)) {
                // A musicState of "1" makes the button send pause, otherwise play. Example:
                // curAlbum "Music", curPlayId "0", curMusic "Twinkle" gives
                // "SET_LULLABY_PLAY,pause,Twinkle"; curAlbum "7", curPlayId "3" gives
                // "SET_FM_PLAY,7,3,pause". CHECK_ONLINE is sent after either one.
                if ("1".equals(this.musicState)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Music".equals(this.curAlbum) && "0".equals(this.curPlayId) ? "SET_LULLABY_PLAY,pause," + this.curMusic : "SET_FM_PLAY," + this.curAlbum + "," + this.curPlayId + ",pause");
                    sb.append("");
                    sendCommand(sb.toString());
                } else {
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("Music".equals(this.curAlbum) && "0".equals(this.curPlayId) ? "SET_LULLABY_PLAY,play," + this.curMusic : "SET_FM_PLAY," + this.curAlbum + "," + this.curPlayId + ",play");
                    sb2.append("");
                    sendCommand(sb2.toString());
                }
                sendCommand("CHECK_ONLINE");
                return;
            }
            ToastUtil.showBottom2(this.mActivity, getResources().getString(R.string.baby_offline));
        } else if (id == R.id.iv_next) {
            if (ClickUtils.isFastClick(this.ivNext)) {
                return;
            }
            if (this.isSleeping) {
                ToastUtil.showBottom2(this.mActivity, getString(R.string.baby_sleeping));
            } else if (!TextUtils.isEmpty(this.babySpeak) && "1".equals(this.babySpeak)) {
                ToastUtil.showBottom2(this.mActivity, this.mActivity.getResources().getString(com.bridarex.baselib.R.string.baby_voice_music_tips));
            } else {
                Camera camera2 = this.camera;
                if (camera2 == null || !camera2.TK_isSessionConnected() || !this.camera.TK_isChannelConnected(0)) {
                    ToastUtil.showBottom2(this.mActivity, getResources().getString(R.string.baby_offline));
                    return;
                }
                // For lullabies the next title is chosen locally from musicList. Example: with the
                // list [A, B, C], curMusic "C" sends "SET_LULLABY_PLAY,play,A" and "A" sends B. If
                // curMusic is not in the list, or the list is empty, no play command is sent and
                // only CHECK_ONLINE follows.
                if ("Music".equals(this.curAlbum) && "0".equals(this.curPlayId)) {
                    if (!this.musicList.isEmpty()) {
                        // Play the entry after the current one, wrapping around to the first
                        for (int i = 0; i < this.musicList.size(); i++) {
                            if (this.curMusic.equals(this.musicList.get(i))) {
                                if (i == this.musicList.size() - 1) {
                                    sendCommand("SET_LULLABY_PLAY,play," + this.musicList.get(0));
                                    return;
                                }
                                sendCommand("SET_LULLABY_PLAY,play," + this.musicList.get(i + 1));
                                return;
                            }
                        }
                    }
                } else {
                    // FM albums are advanced by the device itself through the "next" action.
                    sendCommand("SET_FM_PLAY," + this.curAlbum + "," + this.curPlayId + ",next");
                }
                sendCommand("CHECK_ONLINE");
            }
        } else if (id == R.id.cl_content) {
            // The camera is posted again as a sticky event just before navigating, so the detail
            // screen receives it when it subscribes.
            EventBus.getDefault().postSticky(new KeyValueNode("camera", this.camera));
            ARouter.getInstance().build("/baby_pro/BabyProFMPlayDetailActivity").withStringArrayList("musicList", this.musicList).withString("musicName", this.curMusic).withInt("permissionStatus", this.permissionStatus).withBoolean("isFm", true).navigation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Handler handler = this.handler;
        if (handler != null) {
            // Removes the pending poll runnable; nulling the field makes onResume create a fresh
            // handler.
            handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.handler == null) {
            this.handler = new Handler();
        }
        // State is requested again on every return to the screen, because polling stopped in
        // onPause.
        sendCommand("CHECK_ONLINE");
        sendCommand("GET_MP3_PLAYINFO");
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder labelHolder) {
        // Every reply, even one with an empty label, dismisses loading and is finally removed as a
        // sticky event, so a later subscriber does not get it again.
        dismissLoading();
        String label = labelHolder.getLabel();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(label)) {
            BabyTutkInfoBean babyTutkInfoBean = gson.fromJson(label, BabyTutkInfoBean.class);
            // Only replies that carry YSGN change isSleeping: "1" sets it and forces the pause
            // icon, any other value clears it, and the music fragment is given the new value.
            if (babyTutkInfoBean.getYSGN() != null) {
                if ("1".equals(babyTutkInfoBean.getYSGN())) {
                    this.isSleeping = true;
                    this.ivPlayStatus.setImageResource(R.drawable.iv_baby_fm_bottom_pause);
                } else {
                    this.isSleeping = false;
                }
                BabyMusicFragment babyMusicFragment = this.musicFragment;
                if (babyMusicFragment != null) {
                    babyMusicFragment.setPlaying(this.isSleeping);
                }
            }
            if (babyTutkInfoBean.getMusicState() != null) {
                this.musicState = babyTutkInfoBean.getMusicState();
                if ("1".equals(this.musicState)) {
                    // Old callbacks are removed first, so repeated "1" replies keep a single poll
                    // loop instead of adding one loop per reply.
                    Handler handler = this.handler;
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                        // Poll the playback progress every second while music is playing
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BabyProNurseryRhymesTimeActivity.this.sendCommand("GET_MP3_PLAYINFO");
                                BabyProNurseryRhymesTimeActivity.this.handler.postDelayed(this, 1000L);
                            }
                        }, 1000L);
                    }
                    // While sleeping, the pause icon set above stays even though music reports
                    // playing.
                    if (!this.isSleeping) {
                        this.ivPlayStatus.setImageResource(R.drawable.iv_fm_bottom_playing);
                    }
                } else {
                    this.ivPlayStatus.setImageResource(R.drawable.iv_baby_fm_bottom_pause);
                    Handler handler2 = this.handler;
                    if (handler2 != null) {
                        handler2.removeCallbacksAndMessages(null);
                    }
                }
            }
            // Each field is updated only when the reply carries it, so a partial reply keeps the
            // earlier values.
            if (babyTutkInfoBean.getCUR_ALBUM() != null) {
                this.curAlbum = babyTutkInfoBean.getCUR_ALBUM();
            }
            if (babyTutkInfoBean.getCUR_PLAYID() != null) {
                this.curPlayId = babyTutkInfoBean.getCUR_PLAYID();
            }
            if (babyTutkInfoBean.getCUR_MUSIC() != null) {
                this.curMusic = babyTutkInfoBean.getCUR_MUSIC();
                this.tvMusicTitle.setText(this.curMusic);
            }
            if (babyTutkInfoBean.getSPEAKER() != null) {
                this.babySpeak = babyTutkInfoBean.getSPEAKER();
            }
            // Example: mp3_full_sec 180 and mp3_current_sec 45 set the ring's maximum to 180 and
            // its position to 45, a quarter full.
            if ("GET_MP3_PLAYINFO".equals(babyTutkInfoBean.getREQUEST_CMD())) {
                this.albumId = babyTutkInfoBean.getAlbum_id();
                int mp3_current_sec = babyTutkInfoBean.getMp3_current_sec();
                int mp3_full_sec = babyTutkInfoBean.getMp3_full_sec();
                this.progressBar.setMaxNum(mp3_full_sec);
                this.progressBar.setProgressNum(mp3_current_sec, false);
            }
            // After a list reply, each page is given the current title or album and the state, but
            // only when those values are non-empty.
            if ("GET_LULLABY_LIST".equals(babyTutkInfoBean.getREQUEST_CMD())) {
                if (this.musicFragment != null && !TextUtils.isEmpty(this.curMusic) && !TextUtils.isEmpty(this.musicState)) {
                    this.musicFragment.refreshPlaying(this.curMusic, this.musicState);
                }
                if (this.fmFragment != null && !TextUtils.isEmpty(this.curAlbum) && !TextUtils.isEmpty(this.musicState)) {
                    this.fmFragment.updatePlaying(this.curAlbum, this.musicState);
                }
            }
        }
        EventBus.getDefault().removeStickyEvent(labelHolder);
    }
}
