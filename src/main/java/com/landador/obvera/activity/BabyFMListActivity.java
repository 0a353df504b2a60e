/*
 * Shows the radio voice list of one album for a baby camera and lets the user play, pause or skip
 * audio on that device. The camera arrives as a sticky EventBus record before initData runs, and
 * the list is fetched over HTTP. Every control action becomes a text command sent to the camera's
 * IO control channel. Device replies come back as sticky LabelHolder events, and
 * receiveIOCtrlMessage folds them into shared fields (sleeping, speaker, curAlbum, curPlayId,
 * curMusic, musicState, musicList) that the click handlers read before choosing a command. While
 * the device reports playing, a one-second handler loop keeps requesting progress, and onPause and
 * onResume stop and restart it.
 */
package com.landador.obvera.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.FmListAdapter;
import app.baby.AppeaseMusicFragment;
import app.baby.BabyFmFragment;
import app.config.ServerConfig;
import app.reminder.KeyValueRecord;
import app.reminder.LabelHolder;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.BaseCallback;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.landador.obvera.R;
import com.landador.obvera.bean.BabyTutkInfoBean;
import com.landador.obvera.bean.FMListBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.android.arouter.launcher.ARouter;

import com.bridarex.baselib.util.DeviceRequestParams;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 电台列表
 */
@Route(path = "/baby/BabyFMListActivity")
public class BabyFMListActivity extends BaseActivity {
    /**
     * Drives the one-second progress poll; it is set to null in onPause and onDestroy and rebuilt
     * in onResume, so every use checks for null first.
     */
    public Handler handler;
    /**
     * True while the last reply had YSGN of "1"; every play, next and row tap is refused with a
     * toast while it is set.
     */
    public boolean sleeping;
    public BabyTutkInfoBean tutkInfo;
    /**
     * Set only by the sticky "camera" event; when it is null, sendIoCommand drops every command
     * and the two fragments are not created.
     */
    public MyCamera camera;
    public TitleLayout titleLayout;
    public TextView musicTitleView;
    public ImageView playStatusView, nextView;
    public AppeaseMusicFragment lullabyControl;
    public BabyFmFragment fmControl;
    public CricleProgressBarTextView progressBar;
    public RecyclerView recyclerView;
    public FmListAdapter fmAdapter;
    /**
     * Rows shown by the adapter, in the reverse of the server's order.
     */
    public List<FMListBean.FMListDetailBean> fmList = new ArrayList<>();
    public final ArrayList<String> voiceNames = new ArrayList<>();
    /**
     * Device speaker flag; "1" blocks playback commands with a tip toast, while an empty or any
     * other value allows them.
     */
    public String speaker;
    /**
     * "1" means the device reports audio playing; togglePlay picks pause or play from it, and
     * receiveIOCtrlMessage starts or stops the poll from it.
     */
    public String musicState;
    /**
     * Lullaby names, first taken from the launch extras and later rebuilt from music0 to music5
     * replies; passed to the fragments and the detail screen.
     */
    public ArrayList<String> musicList = new ArrayList<>();
    /**
     * Filled in the same order as fmList, so index i here is adapter position i; updateItemState
     * relies on this to find the row to mark.
     */
    public final ArrayList<String> fmIdList = new ArrayList<>();
    public String curMusic;
    /**
     * Album the device last reported as current; "Music" together with play id "0" is treated as
     * the lullaby case rather than a radio track.
     */
    public String curAlbum = "";
    public String curPlayId;
    /**
     * Album whose voices this screen lists; a row can only be shown as playing when curAlbum
     * equals it.
     */
    public String fmId = "";
    public int permissionStatus;
    public ConstraintLayout contentLayout;

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getCameraEventBus(KeyValueRecord eventRecord) {
        // Only the "camera" key is taken, and a null value keeps the previous camera. Because the
        // subscription is sticky, a record posted before this screen registered is delivered when
        // it registers.
        if (eventRecord.getKey().equals("camera")) {
            if (eventRecord.getValue() != null) {
                camera = (MyCamera) eventRecord.getValue();
            }
        }
    }

    /**
     * Both are filled from GET_MP3_PLAYINFO replies.
     */
    public String playId;
    public String albumId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        // Registering before initData matters: the sticky camera record is delivered during
        // register, so camera is already set when initData builds the fragments.
        EventBus.getDefault().register(this);
        setContentView(R.layout.baby_activity_fm_list);
        handler = new Handler();
        recyclerView = findViewById(R.id.recyclerView);
        titleLayout = findViewById(R.id.tl_title);
        progressBar = findViewById(R.id.progress_bar);
        musicTitleView = findViewById(R.id.tv_music_title);
        playStatusView = findViewById(R.id.iv_play_status);
        contentLayout = findViewById(R.id.cl_content);
        nextView = findViewById(R.id.iv_next);
        titleLayout.setOnLeftViewClickListener(this::onBackClick);
        initData();
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Reads the launch extras; deviceId and fmId must both be non-empty or no list is requested.
     * The three click listeners all go to this activity's onClick.
     */
    public void initData() {
        Bundle extras = getIntent().getExtras();
        String deviceId = extras.getString("deviceId");
        fmId = extras.getString("fmId");
        extras.getString("play_id");
        String name = extras.getString("name");
        curMusic = extras.getString("cur_music");
        speaker = extras.getString("babySpeak");
        musicList = extras.getStringArrayList("musicList");
        permissionStatus = extras.getInt("permissionStatus");
        if (!TextUtils.isEmpty(name)) {
            titleLayout.setMiddleText(name);
        }
        if (!TextUtils.isEmpty(curMusic)) {
            musicTitleView.setText(curMusic);
        }
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(fmId)) {
            loadFmList(deviceId, fmId);
        }
        // Progress starts at zero until the first GET_MP3_PLAYINFO reply sets the maximum and
        // position.
        progressBar.setProgressNum(0, false);
        playStatusView.setOnClickListener(this);
        nextView.setOnClickListener(this);
        contentLayout.setOnClickListener(this);
        // The fragments are built only if the camera arrived before this point; they get the
        // values known at launch, with curAlbum and albumId still empty and curPlayId unset.
        if (camera != null) {
            lullabyControl = AppeaseMusicFragment.newInstance(
                    camera,
                    camera.getDeviceNickname(),
                    musicList,
                    curMusic,
                    speaker,
                    permissionStatus);
            fmControl = BabyFmFragment.newInstance(camera,
                    camera.getDeviceNickname(),
                    curMusic,
                    speaker,
                    musicList,
                    curAlbum,
                    curPlayId,
                    albumId,
                    permissionStatus);
        }
    }

    /**
     * Posts a signed request for the voices of album fmId. A null response shows a failure toast,
     * 500713 sends the user to login, 1 fills the list, and any other code is shown as an error
     * code; onError does nothing, so a network failure leaves the list empty.
     */
    private void loadFmList(String deviceId, String fmId) {
        String path = ServerConfig.getServerPath("app/baby/fm/v20201030/getFmVoiceInfos", 260);
        OkHttp3Utils.getInstance()
                .postAsync(
                        path,
                        UrlParamUtil.toDataMap(DeviceRequestParams.signFmPage(deviceId, "100", "0", fmId)),
                        new BaseCallback<FMListBean>() {
                            @Override
                            public void onError(Call call, IOException e) {

                            }

                            @Override
                            public void onSuccess(FMListBean response) {
                                if (response == null) {
                                    ToastUtil.showCenter(BabyFMListActivity.this, getResources()
                                            .getString(R.string.failed_to_get_data));
                                } else if (500713 == response.getIs_success()) {
                                    Router.jumpToLogin(BabyFMListActivity.this, true, true);
                                } else if (1 == response.getIs_success()) {
                                    fmList = response.getData() != null ? response.getData() : new ArrayList<>();
                                    // Reversed before the adapter and the id lists are built, so
                                    // all three share one order: server order A, B, C becomes rows
                                    // and fmIdList C, B, A.
                                    Collections.reverse(fmList);
                                    setupRecyclerView();
                                    // Each successful reply appends to voiceNames and fmIdList
                                    // without clearing them; loadFmList is called only once, from
                                    // initData.
                                    if (fmList.size() > 0) {
                                        for (int i = 0; i < fmList.size(); i++) {
                                            voiceNames.add(fmList.get(i).getVoiceName());
                                            fmIdList.add(fmList.get(i).getVoiceId());
                                        }
                                    }

                                } else {
                                    ToastUtil.showErrorCode(BabyFMListActivity.this, response.getIs_success());
                                }
                            }
                        });
    }

    /**
     * Builds a vertical list over fmList and routes child clicks to onItemChildClick; when a
     * current track name is known, it asks updateItemState to mark the playing row with playId and
     * musicState as they stand.
     */
    private void setupRecyclerView() {
        fmAdapter = new FmListAdapter(fmList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(fmAdapter);
        fmAdapter.setOnItemChildClickListener(this::onItemChildClick);
        if (!TextUtils.isEmpty(curMusic)) {
            updateItemState(playId, musicState);
        }
    }

    /**
     * A tap on the whole row sends a play command for that voice and opens the detail screen at
     * that position, while a tap on the row's status icon goes through togglePlay. Both are
     * refused while sleeping or when speaker is "1".
     */
    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        List<FMListBean.FMListDetailBean> data = adapter.getData();
        if (view.getId() == R.id.parentLayout) {
            if (sleeping) {
                ToastUtil.showBottom2(this, getString(R.string.baby_sleeping));
            } else if (TextUtils.isEmpty(speaker) || !"1".equals(speaker)) {
                sendIoCommand("SET_FM_PLAY," + data.get(position).getFmId() + "," + data.get(position).getVoiceId() + ",play");
                // The detail screen gets the camera through the same sticky "camera" record this
                // screen consumed, so it is posted again before navigating.
                EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
                ARouter.getInstance().build("/baby/BabyFMPlayDetailActivity")
                        .withInt("position", position)
                        .withStringArrayList("musicList", musicList)
                        .withStringArrayList("fmIdList", fmIdList)
                        .withString("musicName", data.get(position).getVoiceName())
                        .withString("VoiceImgPath", data.get(position).getVoiceImgPath())
                        .withBoolean("isFm", true)
                        .withInt("permissionStatus", permissionStatus)
                        .navigation();
            } else {
                ToastUtil.showBottom2(this, getResources()
                        .getString(com.bridarex.baselib.R.string.baby_voice_music_tips));
            }
        } else if (view.getId() == R.id.item_play_status) {
            togglePlay(data.get(position).getFmId(), data.get(position).getVoiceName(), data.get(position).getVoiceId());
        }
    }

    /**
     * Chooses the command from musicState and the target ids. Example: the device is playing with
     * curPlayId "7"; tapping voice "9" of album "A" sends "SET_FM_PLAY,A,9,play" and tapping "7"
     * sends "SET_FM_PLAY,A,7,pause". Album "Music" with voice "0" is the lullaby case and is
     * toggled by name instead.
     */
    private void togglePlay(String fmId, String voiceName, String voiceId) {
        if (!sleeping) {
            if (TextUtils.isEmpty(speaker) || !"1".equals(speaker)) {
                // Commands go out only when the session and channel 0 are both connected;
                // otherwise the offline toast shows.
                if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                    if ("1".equals(musicState)) {
                        if ("Music".equals(fmId) && "0".equals(voiceId)) {
                            sendIoCommand("SET_LULLABY_PLAY,pause," + voiceName);
                        } else if (!voiceId.equals(curPlayId)) {
                            sendIoCommand("SET_FM_PLAY," + fmId + "," + voiceId + ",play");
                        } else {
                            sendIoCommand("SET_FM_PLAY," + fmId + "," + voiceId + ",pause");
                        }
                    } else {
                        if ("Music".equals(fmId) && "0".equals(voiceId)) {
                            sendIoCommand("SET_LULLABY_PLAY,play," + voiceName);
                        } else {
                            sendIoCommand("SET_FM_PLAY," + fmId + "," + voiceId + ",play");
                        }
                    }

                    sendIoCommand("CHECK_ONLINE");
                } else {
                    ToastUtil.showBottom2(this, getResources().getString(R.string.baby_offline));
                }
            } else {
                ToastUtil.showBottom2(this, getResources().getString(com.bridarex.baselib.R.string.baby_voice_music_tips));
            }
        } else {
            ToastUtil.showBottom2(this, getString(R.string.baby_sleeping));
        }
    }

    /**
     * Handles the bottom bar: play/pause reuses togglePlay with the device's current album, track
     * id and name, next skips ahead, and tapping the bar opens the detail screen without a
     * position.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int i = v.getId();
        if (i == R.id.iv_play_status) {
            togglePlay(curAlbum, curMusic, curPlayId);
        } else if (i == R.id.iv_next) {
            if (!sleeping) {
                if (TextUtils.isEmpty(speaker) || !"1".equals(speaker)) {
                    if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                        // In the lullaby case the next name is found locally and wraps: with
                        // musicList [a, b, c] and curMusic c at index 2, the last one, it plays a.
                        // The return right after means no CHECK_ONLINE is sent in this case; if
                        // curMusic is not in the list, nothing is played and only CHECK_ONLINE
                        // goes out.
                        if ("Music".equals(curAlbum) && "0".equals(curPlayId)) {
                            if (musicList.size() > 0) {
                                for (int i2 = 0; i2 < musicList.size(); i2++) {
                                    if (curMusic.equals(musicList.get(i2))) {
                                        if (i2 == musicList.size() - 1) {
                                            sendIoCommand("SET_LULLABY_PLAY,play," + musicList.get(0));
                                        } else {
                                            sendIoCommand("SET_LULLABY_PLAY,play," + musicList.get(i2 + 1));
                                        }
                                        return;
                                    }
                                }
                            }
                        } else {
                            // For radio tracks the device itself chooses the next track.
                            sendIoCommand("SET_FM_PLAY," + curAlbum + "," + curPlayId + ",next");
                        }
                        sendIoCommand("CHECK_ONLINE");
                    } else {
                        ToastUtil.showBottom2(this, getResources().getString(R.string.baby_offline));
                    }
                } else {
                    ToastUtil.showBottom2(this, getResources().getString(com.bridarex.baselib.R.string.baby_voice_music_tips));
                }
            } else {
                ToastUtil.showBottom2(this, getString(R.string.baby_sleeping));
            }
        } else if (i == R.id.cl_content) {
            EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
            new StringBuilder().append("点击底部 musicList=").append(musicList);
            new StringBuilder().append("点击底部 fmIdList=").append(fmIdList);
            new StringBuilder().append("点击底部 musicName=").append(curMusic);
            ARouter.getInstance().build("/baby/BabyFMPlayDetailActivity")
                    .withStringArrayList("musicList", musicList)
                    .withStringArrayList("fmIdList", fmIdList)
                    .withString("musicName", curMusic)
                    .withInt("permissionStatus", permissionStatus)
                    .navigation();
        }
    }

    /**
     * Clears pending poll callbacks before dropping the handler, and unregisters so later replies
     * no longer reach this finished screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Cancels any pending poll so no commands are sent from the loop while the screen is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Restores the handler and asks for status and play info, so the UI catches up with anything
     * that changed while the screen was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (handler == null) {
            handler = new Handler();
        }
        sendIoCommand("CHECK_ONLINE");
        sendIoCommand("GET_MP3_PLAYINFO");
    }

    /**
     * Each reply is JSON for a BabyTutkInfoBean. A field overwrites the stored state only when
     * present, so a reply carrying only progress keeps the earlier album, speaker and sleep
     * values. The sticky event is removed at the end so it is not delivered again on a later
     * registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveIOCtrlMessage(LabelHolder message) {
        hideLoading();
        String json = message.getLabel();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(json)) {
            tutkInfo = gson.fromJson(json, BabyTutkInfoBean.class);
            // When a reply carries both YSGN and musicState, the musicState branch runs later and
            // its icon is the one left showing.
            if (null != tutkInfo.getYSGN()) {
                if ("1".equals(tutkInfo.getYSGN())) {
                    sleeping = true;
                    playStatusView.setImageResource(R.drawable.iv_baby_fm_bottom_pause);
                } else {
                    sleeping = false;
                    playStatusView.setImageResource(R.drawable.iv_fm_bottom_playing);
                }
            }
            if (null != tutkInfo.getSPEAKER()) {
                speaker = tutkInfo.getSPEAKER();
            }
            if (null != tutkInfo.getCUR_ALBUM()) {
                curAlbum = tutkInfo.getCUR_ALBUM();
            }
            if (null != tutkInfo.getCUR_PLAYID()) {
                curPlayId = tutkInfo.getCUR_PLAYID();
            }
            if (null != tutkInfo.getMusicState()) {
                musicState = tutkInfo.getMusicState();
                if ("1".equals(musicState)) {
                    // poll the play progress every second while music is playing; the handler is
                    // null while the screen is paused, and the replies to onResume's requests
                    // start the poll again
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendIoCommand("GET_MP3_PLAYINFO");
                                handler.postDelayed(this, 1000);
                            }
                        }, 1000);
                    }
                    playStatusView.setImageResource(R.drawable.iv_fm_bottom_playing);
                } else {
                    playStatusView.setImageResource(R.drawable.iv_baby_fm_bottom_pause);
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            }
            if (null != tutkInfo.getCUR_MUSIC()) {
                curMusic = tutkInfo.getCUR_MUSIC();
                musicTitleView.setText(curMusic);
            }

            // Progress example: current 45 and full 180 set the ring to 45 out of 180.
            if ("GET_MP3_PLAYINFO".equals(tutkInfo.getREQUEST_CMD())) {
                albumId = tutkInfo.getAlbum_id();
                playId = tutkInfo.getPlay_id();
                int current = tutkInfo.getMp3_current_sec();
                int full = tutkInfo.getMp3_full_sec();
                progressBar.setMaxNum(full);
                progressBar.setProgressNum(current, false);
            }
            // Both lullaby commands rebuild musicList in place, keeping only the non-empty names
            // among music0 to music5, so it holds at most six entries in that order.
            if ("SET_LULLABY_PLAY".equals(tutkInfo.getREQUEST_CMD()) || "GET_LULLABY_LIST".equals(tutkInfo.getREQUEST_CMD())) {
                if (musicList != null && musicList.size() > 0) {
                    musicList.clear();
                }
                if (musicList == null) {
                    musicList = new ArrayList<>();
                }
                if (!TextUtils.isEmpty(tutkInfo.getMusic0())) {
                    musicList.add(tutkInfo.getMusic0());
                }
                if (!TextUtils.isEmpty(tutkInfo.getMusic1())) {
                    musicList.add(tutkInfo.getMusic1());
                }
                if (!TextUtils.isEmpty(tutkInfo.getMusic2())) {
                    musicList.add(tutkInfo.getMusic2());
                }
                if (!TextUtils.isEmpty(tutkInfo.getMusic3())) {
                    musicList.add(tutkInfo.getMusic3());
                }
                if (!TextUtils.isEmpty(tutkInfo.getMusic4())) {
                    musicList.add(tutkInfo.getMusic4());
                }
                if (!TextUtils.isEmpty(tutkInfo.getMusic5())) {
                    musicList.add(tutkInfo.getMusic5());
                }
            }
            // Only a list reply refreshes the highlights in the two fragments and in the radio
            // rows, and each refresh needs its values to be non-empty.
            if ("GET_LULLABY_LIST".equals(tutkInfo.getREQUEST_CMD())) {
                if (lullabyControl != null) {
                    if (!TextUtils.isEmpty(curMusic) && !TextUtils.isEmpty(musicState)) {
                        lullabyControl.refreshHighlight(curMusic, musicState);
                    }
                }
                if (fmControl != null && !TextUtils.isEmpty(curAlbum) && !TextUtils.isEmpty(musicState)) {
                    fmControl.updatePlayState(curAlbum, musicState);
                }
                updateItemState(curPlayId, musicState);
            }
        }
        EventBus.getDefault().removeStickyEvent(message);
    }

    /**
     * Marks the first row whose id in fmIdList equals playId, and only when the device's current
     * album is this screen's fmId. Example: fmIdList [12, 15], playId 15 and curAlbum equal to
     * fmId give setPlayingState(1, musicState). Nothing happens before the list has loaded.
     */
    public void updateItemState(String playId, String musicState) {
        if (fmIdList.size() > 0 && fmAdapter != null) {
            for (int i = 0; i < fmIdList.size(); i++) {
                if (playId != null && playId.equals(fmIdList.get(i)) && curAlbum.equals(fmId)) {
                    fmAdapter.setPlayingState(i, musicState);
                    break;
                }
            }
        }
    }

    /**
     * Sends the text command on channel 0 with the value 800, after passing it through
     * EncryptUtils with the camera's IP address; with no camera, the command is dropped.
     */
    private void sendIoCommand(String message) {
        if (camera != null) {
            camera.TK_sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(message, camera.getIpAddress(), true).getBytes());
        }
    }
}
