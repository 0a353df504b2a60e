/*
 * Runs a playback screen for a baby-monitor camera. It takes the camera from a sticky EventBus
 * record, sends text commands to it, and shows the JSON status replies in a mini player bar and
 * two tabbed fragments. Commands go through sendIOCtrl, which does nothing until both camera and
 * cameraKey are set. receiveIOCtrlMessage handles the replies and updates the shared fields
 * musicState, curAlbum, curPlayId, curMusic and babySpeak. The click handlers later read those
 * fields to build play, pause and next commands. While the device reports playing, a handler loop
 * asks for progress every second; onPause stops it and onResume sends the status queries again.
 */
package com.landador.obvera.activity;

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
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.flyco.tablayout.SlidingTabLayout;
import com.google.gson.Gson;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.landador.obvera.R;
import com.landador.obvera.bean.BabyTutkInfoBean;

import java.util.ArrayList;
import java.util.List;

import app.baby.AppeaseMusicFragment;
import app.baby.BabyFmFragment;

import org.greenrobot.eventbus.ThreadMode;

import app.reminder.KeyValueRecord;
import app.reminder.LabelHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.alibaba.android.arouter.launcher.ARouter;

/**
 * Registered under this route path so that other screens can open it through ARouter.
 */
@Route(path = "/baby/BabyNurseryRhymesTimeActivity")
public class BabyNurseryRhymesTimeActivity extends BaseActivity {
    /**
     * Recreated in onResume and set to null in onPause and onDestroy, so code that posts to it
     * checks for null first.
     */
    public Handler handler;
    public BabyTutkInfoBean deviceInfo;
    /**
     * True while the last reply had YSGN equal to "1". Play and next taps then only show a toast.
     */
    public boolean sleeping=false;
    public ImageView backButton;
    public SlidingTabLayout tabLayout;
    public ViewPager viewPager;
    public List<Fragment> fragments = new ArrayList<>();
    public FmPagerAdapter pagerAdapter;
    public CricleProgressBarTextView progressBar;
    /**
     * "1" means playing: the play button then sends pause instead of play, and the progress poll
     * runs.
     */
    public String musicState;
    public ImageView playStatusView;
    public ImageView nextButton;
    public TextView musicTitleView;
    public TextView musicDetailView;
    public ConstraintLayout contentLayout;
    public AppeaseMusicFragment lullabyFragment;
    /**
     * Replaced in initViewPage. Its index order matches fragments, with the FM page first.
     */
    public String[] pageTitles = new String[2];
    public BabyFmFragment fmFragment;
    /**
     * Lullaby names in play order, read from the intent. Next wraps from the last entry back to
     * the first.
     */
    public ArrayList<String> musicList = new ArrayList<>();
    /**
     * When it is "1", the next button is refused with a voice-music tip.
     */
    public String babySpeak;
    public String curMusic = "";
    /**
     * When curAlbum is "Music" and curPlayId is "0", lullaby commands are sent; any other pair
     * uses FM commands.
     */
    public String curAlbum;
    public String curPlayId;
    public String albumId;
    public MyCamera camera;
    /**
     * The camera's IP address. It is passed as the key for every outgoing command and is set only
     * when the camera record arrives.
     */
    public String cameraKey;
    /**
     * Read from the intent (0 if the key is absent) and forwarded to both fragments and the detail
     * screen.
     */
    public int permissionStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.baby_activity_fm_music);
        handler = new Handler();
        // Runs before initViewPage because the fragments are created with musicList, curMusic,
        // babySpeak and permissionStatus.
        readIntent();
        initViews();
        // Called with this activity once the views are bound; onDestroy calls u on the same object
        // with the same argument.
        EventBus.getDefault().register(activity);
        // Sends only if the sticky camera record was delivered during registration just above.
        // Otherwise camera is still null and nothing goes out.
        queryDeviceStatus();
        // Needs camera, so it must come after registration; without a camera no tabs are built.
        initViewPage();
    }

    /**
     * Asks for online status and current track info. Both replies come back through
     * receiveIOCtrlMessage.
     */
    private void queryDeviceStatus() {
        sendIOCtrl("CHECK_ONLINE");
        sendIOCtrl("GET_MP3_PLAYINFO");
    }

    private void initViews() {
        backButton = findViewById(R.id.iv_back);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        progressBar = findViewById(R.id.progress_bar);
        playStatusView = findViewById(R.id.iv_play_status);
        nextButton = findViewById(R.id.iv_next);
        musicTitleView = findViewById(R.id.tv_music_title);
        musicDetailView = findViewById(R.id.tv_music_detail);
        contentLayout = findViewById(R.id.cl_content);
        backButton.setOnClickListener(this);
        playStatusView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        contentLayout.setOnClickListener(this);
        // The bar starts at zero until the first GET_MP3_PLAYINFO reply sets its maximum and
        // position.
        progressBar.setProgressNum(0.0F, false);
    }

    private void initViewPage() {
        pageTitles = new String[]{getResources().getString(R.string.baby_FM), getResources().getString(R.string.baby_FM_music)};
        // Without a camera the pager gets no adapter and the tab layout stays unbound.
        if (camera != null) {
            fmFragment = BabyFmFragment.newInstance(camera, camera.getDeviceNickname(), curMusic, babySpeak, musicList, curAlbum, curPlayId, albumId, permissionStatus);
            lullabyFragment = AppeaseMusicFragment.newInstance(camera, camera.getDeviceNickname(), musicList, curMusic, babySpeak,permissionStatus);
            fragments.add(fmFragment);
            fragments.add(lullabyFragment);
            pagerAdapter = new FmPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setViewPager(viewPager, pageTitles);
        }
    }

    /**
     * Sends the string returned by encryptIfEnabled, built from the command and cameraKey, as
     * bytes on channel 0. It is silently skipped while either field is null.
     */
    private void sendIOCtrl(String ioCmd) {
        if (camera != null && cameraKey != null) {
            camera.TK_sendIOCtrlToChannel(0, 0x320, EncryptUtils.INSTANCE.encryptIfEnabled(ioCmd, cameraKey, true).getBytes());
        }
    }

    /**
     * Receives the camera even if it was posted before this screen registered, because the
     * subscription is sticky; it runs on the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueRecord keyValuePair) {
        if (keyValuePair.getKey().equals("camera") && keyValuePair.getValue() != null) {
            camera = (MyCamera) keyValuePair.getValue();
            if (camera != null) {
                cameraKey = camera.getIpAddress();
                // Asks the camera to sync its album as soon as the camera is known.
                sendIOCtrl("SET_SYNC_ALBUM");
            }
        }
    }

    /**
     * Returns early with the field defaults kept when there is no intent or no extras.
     */
    public final void readIntent() {
        Intent intent = getIntent();
        if (null == intent) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (null == bundle) {
            return;
        }
        musicList = bundle.getStringArrayList("musicList");
        curMusic = bundle.getString("cur_music");
        babySpeak = bundle.getString("baby_Speak");
        permissionStatus = bundle.getInt("permissionStatus");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.iv_play_status) {
            // Drops repeated taps that ClickUtils counts as too fast.
            if (ClickUtils.isFastClick(playStatusView)) {
                return;
            }
            if (sleeping) {
                ToastUtil.showBottom2(activity, getString(R.string.baby_sleeping));
                return;
            }
            // The empty branch lets the tap continue only when the session and channel 0 are both
            // connected.
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
            } else {
                ToastUtil.showBottom2(activity, getResources().getString(R.string.baby_offline));
                return;
            }
            // Example: musicState "1", curAlbum "Music" and curPlayId "0" send
            // "SET_LULLABY_PLAY,pause," plus the current song name. Album "7" with id "3" sends
            // "SET_FM_PLAY,7,3,pause".
            if ("1".equals(musicState)) {
                if ("Music".equals(curAlbum) && "0".equals(curPlayId)) {
                    sendIOCtrl("SET_LULLABY_PLAY,pause," + curMusic);
                } else {
                    sendIOCtrl("SET_FM_PLAY," + curAlbum + "," + curPlayId + ",pause");
                }
            } else {
                if ("Music".equals(curAlbum) && "0".equals(curPlayId)) {
                    sendIOCtrl("SET_LULLABY_PLAY,play," + curMusic);
                } else {
                    sendIOCtrl("SET_FM_PLAY," + curAlbum + "," + curPlayId + ",play");
                }
            }
            // Asks for a fresh status so the reply can update musicState and the icon.
            sendIOCtrl("CHECK_ONLINE");

        } else if (id == R.id.iv_next) {
            if (ClickUtils.isFastClick(nextButton)) {
                return;
            }
            if (sleeping) {
                ToastUtil.showBottom2(activity, getString(R.string.baby_sleeping));
                return;
            }
            if (!TextUtils.isEmpty(babySpeak) && "1".equals(babySpeak)) {
                ToastUtil.showBottom2(activity, activity.getResources().getString(com.bridarex.baselib.R.string.baby_voice_music_tips));
                return;
            }
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
            } else {
                ToastUtil.showBottom2(activity, getResources().getString(R.string.baby_offline));
                return;
            }
            // Lullaby next example: list ["a","b","c"] with curMusic "c" matches the last index
            // and sends "a"; with "a" it sends "b". Either match returns at once.
            if ("Music".equals(curAlbum) && "0".equals(curPlayId)) {
                if (musicList.size() > 0) {
                    for (int i = 0; i < musicList.size(); i++) {
                        if (curMusic.equals(musicList.get(i))) {
                            if (i == (musicList.size() - 1)) {
                                sendIOCtrl("SET_LULLABY_PLAY,play," + musicList.get(0));
                                return;
                            } else {
                                sendIOCtrl("SET_LULLABY_PLAY,play," + musicList.get((i + 1)));
                                return;
                            }
                        }
                    }
                }
            } else {
                // In FM mode the device picks the next item itself.
                sendIOCtrl("SET_FM_PLAY," + curAlbum + "," + curPlayId + ",next");
            }
            // Reached only after an FM next, or when the list is empty or does not contain
            // curMusic, in which case no play command was sent.
            sendIOCtrl("CHECK_ONLINE");
        } else if (id == R.id.cl_content) {
            // Posts the camera again as a sticky record so that a sticky subscriber on the detail
            // screen can pick it up.
            EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
            ARouter.getInstance().build("/baby/BabyFMPlayDetailActivity")
                    .withStringArrayList("musicList", musicList)
                    .withString("musicName", curMusic)
                    .withInt("permissionStatus", permissionStatus)
                    .withBoolean("isFm", true)
                    .navigation();
        }

    }

    /**
     * Handles each JSON status reply. Fields missing from a reply leave the stored state
     * unchanged.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder labelHolder) {
        dismissLoading();
        String content = labelHolder.getLabel();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(content)) {
            deviceInfo = gson.fromJson(content, BabyTutkInfoBean.class);
            LogUtils2.debugTagged("回看","deviceinfo:"+content);
            if (deviceInfo.getYSGN() != null) {
                if ("1".equals(deviceInfo.getYSGN())) {
                    sleeping = true;
                    // While the device is sleeping the button shows the pause image, and the
                    // playing branch below does not replace it.
                    playStatusView.setImageResource(R.drawable.iv_baby_fm_bottom_pause);
                } else {
                    sleeping = false;
                }
                if (lullabyFragment != null) {
                    lullabyFragment.setPlaying(sleeping);
                }
            }
            if (deviceInfo.getMusicState() != null) {
                musicState = deviceInfo.getMusicState();
                if ("1".equals(musicState)) {
                    // the handler is released while paused
                    if (handler != null) {
                        // Clears any pending poll before posting, so only one loop runs however
                        // many playing replies arrive.
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendIOCtrl("GET_MP3_PLAYINFO");
                                // Reposts itself every 1000 ms until removeCallbacksAndMessages
                                // clears it on a non-playing reply, onPause or onDestroy.
                                handler.postDelayed(this, 1000);
                            }
                        }, 1000);
                    }
                    if (!sleeping) {
                        playStatusView.setImageResource(R.drawable.iv_fm_bottom_playing);
                    }
                } else {
                    playStatusView.setImageResource(R.drawable.iv_baby_fm_bottom_pause);
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            }
            if (deviceInfo.getCUR_ALBUM() != null) {
                curAlbum = deviceInfo.getCUR_ALBUM();
            }
            if (deviceInfo.getCUR_PLAYID() != null) {
                curPlayId = deviceInfo.getCUR_PLAYID();
            }
            if (deviceInfo.getCUR_MUSIC() != null) {
                curMusic = deviceInfo.getCUR_MUSIC();
                musicTitleView.setText(curMusic);
            }
            if (deviceInfo.getSPEAKER() != null) {
                babySpeak = deviceInfo.getSPEAKER();
            }
            // Only progress replies move the bar. For example, current 30 and full 180 show one
            // sixth filled.
            if ("GET_MP3_PLAYINFO".equals(deviceInfo.getREQUEST_CMD())) {
                albumId = deviceInfo.getAlbum_id();
                int curSec = deviceInfo.getMp3_current_sec();
                int sumSec = deviceInfo.getMp3_full_sec();
                progressBar.setMaxNum(sumSec);
                progressBar.setProgressNum(curSec, false);
            }
            // A list reply asks both fragments to re-mark the current song or album, but only once
            // the needed fields are known.
            if ("GET_LULLABY_LIST".equals(deviceInfo.getREQUEST_CMD())) {
                if (lullabyFragment != null && !TextUtils.isEmpty(curMusic) && !TextUtils.isEmpty(musicState)) {
                    lullabyFragment.refreshHighlight(curMusic,musicState);
                }
                if (fmFragment != null && !TextUtils.isEmpty(curAlbum) && !TextUtils.isEmpty(musicState)) {
                    fmFragment.updatePlayState(curAlbum, musicState);
                }
            }
        }
        // Removes the reply from the sticky store so it is not delivered again on a later
        // registration.
        EventBus.getDefault().removeStickyEvent(labelHolder);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the poll before the handler is dropped so no queued runnable runs after
        // destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        EventBus.getDefault().unregister(activity);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing and nulling the handler stops the poll, and the null check in
        // receiveIOCtrlMessage keeps new loops from starting while paused.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives the poll a handler again and re-queries status, which restarts the loop if the
        // device is still playing.
        if (handler == null) {
            handler = new Handler();
        }
        sendIOCtrl("CHECK_ONLINE");
        sendIOCtrl("GET_MP3_PLAYINFO");
    }

    /**
     * Serves pages from the outer fragments list and titles from pageTitles, so both must share
     * the same order and length.
     */
    public class FmPagerAdapter extends FragmentPagerAdapter {
        public FmPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Returns 0 pages when the list is null.
            return null == fragments ? 0 : fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }
    }
}
