/*
 * Shows the tracks of one FM album and controls playback on the device by sending text commands
 * over channel 0 of a camera session. The camera object arrives as a sticky EventBus event. Device
 * reports arrive as sticky LabelHolder JSON, which update the current track, album, play id,
 * state, play button and progress bar. initData loads the track list from the server and orders it
 * by numeric voice id, keeping parallel lists of names and ids that are handed to the play detail
 * page. While the device reports playing, a Handler asks for progress every second. Going back
 * returns the current album and state to the caller.
 */
package com.bridarex.chair.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chair.adapter.ChairFmListAdapter;
import app.config.ServerConfig;
import app.reminder.KeyValueCell;
import app.reminder.LabelHolder;
import app.chair.RequestParams;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.BaseCallback;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.chair.R;
import com.bridarex.chair.bean.ChairConnectTutkBean;
import com.bridarex.chair.bean.ChairFMListBean;

import com.alibaba.android.arouter.launcher.ARouter;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Route(path = "/chair/ChairFMListActivity")
public class ChairFMListActivity extends BaseActivity2 {

    public TitleLayout titleLayout;
    public RecyclerView recyclerView;
    public ChairFmListAdapter fmListAdapter;
    /**
     * Set only by getCameraEventBus; it stays null until that sticky event is delivered, and every
     * send path checks it first.
     */
    public MyCamera camera;
    public String fmId;
    public String deviceId;
    public String listName;
    public ChairConnectTutkBean tutkBean;
    /**
     * The adapter shows this list; musicList and fmIdList are filled in parallel, so index i in
     * each holds the name and voice id of fmItems[i].
     */
    public final List<ChairFMListBean.FMListDetailBean> fmItems = new ArrayList<>();
    public final ArrayList<String> musicList = new ArrayList<>();
    public final ArrayList<String> fmIdList = new ArrayList<>();

    public CricleProgressBarTextView progressBar;
    public TextView musicTitleText;
    public String curMusic;
    /**
     * "1" is treated as playing by every branch; any other value, including null, counts as not
     * playing.
     */
    public String musicState;
    public String curAlbum;
    public String curPlayId;
    public ImageView playStatusImage, nextImage;
    public ConstraintLayout contentLayout;
    public String playId;
    public String albumId;
    public SmartRefreshLayout refreshLayout;
    /**
     * Created in initView and onResume, and nulled in onPause and onDestroy; while it is null,
     * reports cannot start the polling loop.
     */
    public Handler handler;

    private void goBack(View view) {
        onBackPressed();
    }

    /**
     * 专辑列表中控制音乐播放
     */
    private void togglePlay(String fmId, String voiceName, String voiceId) {
        // All commands travel on channel 0, so both the session and that channel must be
        // connected.
        if (camera == null || !camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0)) {
            ToastUtil.showDefault(this, getResources().getString(R.string.baby_offline));
            return;
        }
        // If the name or id is empty, nothing is sent.
        if (!TextUtils.isEmpty(voiceName) && !TextUtils.isEmpty(voiceId)) {
            String cmd;
            // Pauses only when playing and the id matches the current one; otherwise plays.
            // Example: state "1" with curPlayId "3" sends "SET_FM_PLAY,<fmId>,3,pause" for voiceId
            // "3" and "...,4,play" for voiceId "4".
            if ("1".equals(musicState)) {
                if (!voiceId.equals(curPlayId)) {
                    cmd = "SET_FM_PLAY," + fmId + "," + voiceId + ",play";
                    sendCommand(cmd);
                } else {
                    cmd = "SET_FM_PLAY," + fmId + "," + voiceId + ",pause";
                    sendCommand(cmd);
                }
            } else {
                cmd = "SET_FM_PLAY," + fmId + "," + voiceId + ",play";
                sendCommand(cmd);
            }
            // CHECK follows each play or pause command here, as it does after next and on resume.
            sendCommand("CHECK");
        }
    }

    private void sendCommand(String cmd) {
        if (camera != null) {
            // The string is passed through encryptIfEnabled with the device IP, and its bytes in
            // the platform default charset go out as IO control type 800. Nothing is sent while
            // camera is null.
            cmd = EncryptUtils.INSTANCE.encryptIfEnabled(cmd, camera.getIpAddress(), true);
            camera.TK_sendIOCtrlToChannel(0, 800, cmd.getBytes());
        }
    }

    private void requestFmList(String deviceImei, String fmId) {
        String url = ServerConfig.getServerPath("app/baby/fm/v20201030/getFmVoiceInfos", 260);

        OkHttp3Utils.getInstance().postAsync(url,
                UrlParamUtil.toDataMap(RequestParams.fmParams(deviceImei, "100", "0", fmId)),
                new BaseCallback<ChairFMListBean>() {
            @Override
            public void onSuccess(ChairFMListBean responseWrap) {
                if (responseWrap == null) {
                    ToastUtil.showDefault(ChairFMListActivity.this, getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                // An Is_success of 500713 sends the user to login, 1 means success, and any other
                // code is shown as an error toast.
                if (500713 == responseWrap.getIs_success()) {
                    Router.jumpToLogin(ChairFMListActivity.this, true, true);
                } else if (1 == responseWrap.getIs_success()) {
                    List<ChairFMListBean.FMListDetailBean> items = responseWrap.getData();
                    if (items != null && items.size() > 0) {
                        // i runs from 0 to size inclusive, and each item whose numeric voice id
                        // equals i is appended. Example: ids "2","0","1" end up in the order
                        // 0,1,2. An id of "7" in a three-item list is never added, while duplicate
                        // ids are all kept. parseInt throws on an id that is not numeric.
                        for (int i = 0; i < items.size() + 1; i++) {
                            for (int j = 0; j < items.size(); j++) {
                                if (i == Integer.parseInt(items.get(j).getVoiceId())) {
                                    fmItems.add(items.get(j));
                                }
                            }
                        }
                    }
                    // The three lists are appended to and never cleared, so a second request would
                    // duplicate entries.
                    if (fmItems.size() > 0) {
                        for (ChairFMListBean.FMListDetailBean fMListDetailBean : fmItems) {
                            musicList.add(fMListDetailBean.getVoiceName());
                            fmIdList.add(fMListDetailBean.getVoiceId());
                        }
                    }
                    // fmItems is the same list the adapter was built with in initAdapter.
                    fmListAdapter.setNewData(fmItems);
                } else {
                    ToastUtil.showErrorCode(ChairFMListActivity.this, responseWrap.getIs_success());
                }
            }

            @Override
            public void onError(Call call, IOException e) {

            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.chair_activity_fm_list;
    }

    @Override
    public void initData() {
        super.initData();
        // titleLayout and the other views used here must already be bound by initView.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            fmId = bundle.getString("fmId");
            deviceId = bundle.getString("deviceId");
            listName = bundle.getString("name");
            curMusic = bundle.getString("CUR_MUSIC");
            curAlbum = bundle.getString("CUR_ALBUM");
            curPlayId = bundle.getString("CUR_PLAYID");
            requestFmList(deviceId, fmId);
            titleLayout.setMiddleText(listName);
            if (!TextUtils.isEmpty(curMusic)) {
                musicTitleText.setText(curMusic);
            }
        }
        progressBar.setProgressNum(0.0F);
        playStatusImage.setOnClickListener(this); nextImage.setOnClickListener(this); contentLayout.setOnClickListener(this);
        refreshLayout.setEnableOverScrollBounce(true);
        initAdapter();
        // musicState is not read from the extras, so this holds null unless a device report has
        // already set it.
        if (!TextUtils.isEmpty(curMusic) && !TextUtils.isEmpty(curPlayId)) {
            updateCurrentPlay(curPlayId, musicState);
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
        titleLayout = findViewById(R.id.tl_title);
        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progress_bar);
        musicTitleText = findViewById(R.id.tv_music_title);
        playStatusImage = findViewById(R.id.iv_play_status);
        contentLayout = findViewById(R.id.cl_content);
        nextImage = findViewById(R.id.iv_next);
        refreshLayout = findViewById(R.id.smartRefreshLayout);
        // The back arrow goes through onBackPressed, so the result is set there as well.
        titleLayout.setOnLeftViewClickListener(v -> goBack(v));
        handler = new Handler();

        // Registering delivers any pending sticky camera event and device report at once, on the
        // main thread.
        EventBus.getDefault().register(this);
    }


    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueCell cell) {
        // Only the "camera" key with a non-null value replaces camera; all other cells are
        // ignored.
        if (cell.getKey().equals("camera") && cell.getValue() != null) {
            camera = (MyCamera) cell.getValue();
        }
    }

    @Override
    public void onBackPressed() {
        // The caller gets CUR_ALBUM and MusicState back with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra("CUR_ALBUM", curAlbum);
        intent.putExtra("MusicState", musicState);
        setResult(RESULT_OK, intent);
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.iv_play_status) {
            togglePlay(curAlbum, curMusic, curPlayId);
        } else if (v.getId() == R.id.iv_next) {
            String cmd;
            if (camera == null || !camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0)) {
                ToastUtil.showDefault(this, getResources().getString(R.string.baby_offline));
                return;
            }
            // "next" is relative to the album and play id last reported by the device.
            cmd = "SET_FM_PLAY," + curAlbum + "," + curPlayId + ",next";
            sendCommand(cmd);
            sendCommand("CHECK");
        } else if (v.getId() == R.id.cl_content) {
            // The camera is posted sticky again, so a subscriber that registers later still
            // receives it.
            EventBus.getDefault().postSticky(new KeyValueCell("camera", camera));
            ARouter.getInstance().build("/chair/ChairFMPlayDetailActivity")
                    .withString("musicName", curMusic)
                    .withStringArrayList("fmIdList", fmIdList)
                    .withStringArrayList("musicList", musicList)
                    .navigation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Passing null removes every pending runnable, which ends the polling loop.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nulling the handler stops polling while paused, and reports received then cannot start
        // it again.
        if (handler != null) {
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
        // On each resume a new handler is made and the device is asked for its state and play
        // info, so a playing report starts polling again.
        sendCommand("CHECK");
        sendCommand("GET_MP3_PLAYINFO");
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder json) {
        // A report with an empty label changes nothing but is still removed from the sticky store
        // below.
        if (!TextUtils.isEmpty(json.getLabel())) {
            String tutkInfo = json.getLabel();
            Gson gson = new Gson();
            tutkBean = gson.fromJson(tutkInfo, ChairConnectTutkBean.class);
            // Each field is taken only when the report contains it, so a partial report keeps the
            // earlier values.
            if (tutkBean.getCUR_MUSIC() != null) {
                curMusic = tutkBean.getCUR_MUSIC();
                if (!TextUtils.isEmpty(curMusic)) {
                    musicTitleText.setText(curMusic);
                }
            }
            if (tutkBean.getCUR_ALBUM() != null) {
                curAlbum = tutkBean.getCUR_ALBUM();
            }
            if (tutkBean.getCUR_PLAYID() != null) {
                curPlayId = tutkBean.getCUR_PLAYID();
            }
            if (tutkBean.getMusicState() != null) {
                musicState = tutkBean.getMusicState();
                // While playing, GET_MP3_PLAYINFO is requested every 1000 ms by a runnable that
                // reschedules itself. A later report, or any other state, removes all pending
                // callbacks, which ends the loop. The handler is null while the page is paused, so
                // reports that arrive then start no loop; onResume's CHECK starts it again.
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
                    }
                    playStatusImage.setImageResource(R.drawable.iv_fm_bottom_playing);
                } else {
                    playStatusImage.setImageResource(R.drawable.iv_baby_fm_bottom_pause);
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            }
            // Marks the playing row again after every report, using the values just updated.
            updateCurrentPlay(curPlayId, musicState);
            // Progress fields are read only from replies to GET_MP3_PLAYINFO; the maximum is set
            // before the current position.
            if ("GET_MP3_PLAYINFO".equals(tutkBean.getREQUEST_CMD())) {
                playId = tutkBean.getPlay_id();//当前播放音频ID
                albumId = tutkBean.getAlbum_id();//当前播放专辑ID
                int mp_current_sec = tutkBean.getMp3_current_sec();
                int mp3_full_sec = tutkBean.getMp3_full_sec();
                tutkBean.getMp3_state();
                progressBar.setMaxNum(mp3_full_sec);
                progressBar.setProgressNum(mp_current_sec);

            }
        }
        // Removing the consumed event keeps it from being redelivered when a subscriber registers
        // later.
        EventBus.getDefault().removeStickyEvent(json);
    }

    /**
     * 初始化 adapter
     */
    private void initAdapter() {
        fmListAdapter = new ChairFmListAdapter(fmItems);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(fmListAdapter);
        fmListAdapter.setOnItemChildClickListener(this::onItemChildClick);
    }

    /**
     * 播放音乐
     */
    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Adapter data is fmItems, so position also indexes musicList and fmIdList, which the
        // detail page receives along with it.
        List<ChairFMListBean.FMListDetailBean> data = adapter.getData();
        if (view.getId() == R.id.parentLayout) {
            // Tapping a row plays that track at once and then opens the detail page with the row
            // position and both parallel lists.
            String CMD_PLAY = "SET_FM_PLAY," + data.get(position).getFmId() + "," + data.get(position).getVoiceId() + ",play";
            sendCommand(CMD_PLAY);
            EventBus.getDefault().postSticky(new KeyValueCell("camera", camera));
            ARouter.getInstance().build("/chair/ChairFMPlayDetailActivity")
                    .withInt("position", position)
                    .withStringArrayList("musicList", musicList)
                    .withString("musicName", data.get(position).getVoiceName())
                    .withStringArrayList("fmIdList", fmIdList)
                    .withString("VoiceImgPath", data.get(position).getVoiceImgPath())
                    .navigation();
        } else if (view.getId() == R.id.iv_play_status) {
            // A row's play button toggles through togglePlay using that row's album, name and id.
            togglePlay(data.get(position).getFmId(), data.get(position).getVoiceName(), data.get(position).getVoiceId());
        }
    }

    /**
     * Marks the row whose voice id equals playId, but only when the device's current album is this
     * page's album. Example: with fmIdList ["0","1","2"] and playId "1", row 1 is updated and the
     * loop stops at that first match.
     */
    public void updateCurrentPlay(String playId, String musicState) {
        if (fmIdList.size() > 0 && fmListAdapter != null) {
            for (int i = 0; i < fmIdList.size(); i++) {
                if (playId != null && playId.equals(fmIdList.get(i))) {
                    if (curAlbum.equals(fmId)) {
                        fmListAdapter.updatePlayState(i, musicState);
                        break;
                    }
                }
            }
        }
    }
}
