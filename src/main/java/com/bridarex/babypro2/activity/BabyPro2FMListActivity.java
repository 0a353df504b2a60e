/*
 * Shows one FM album of a camera device as a list and drives its playback by sending encrypted
 * text commands over IO control channel 0. The voice list comes from an HTTP call, and every JSON
 * reply from the device replaces the app-wide basis info. The reply is then posted as message 99
 * to a main-thread handler, which refreshes the sleep flag, play icon, progress bar, title and the
 * playing row. While resumed, a timer polls GET_MP3_PLAYINFO every second. onPause stops the
 * timer, drops pending messages and unregisters the listener, and onResume restores them.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.google.gson.Gson;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.babypro.bean.FMListBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.util.HttpCallback;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.baselib.widget.CricleProgressBarTextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import app.adapter4.FmListAdapter;
import com.bridarex.baselib.util.DeviceRequestParams;
import app.camera.stream.StreamClient;
import app.camera.stream.CameraDataCallback;
import app.config.ServerConfig;
import fragment.FmListFragment;
import fragment.MusicListFragment;
import com.chad.library.adapter.base.BaseQuickAdapter;

public class BabyPro2FMListActivity extends BaseActivity {
    public RecyclerView recyclerView;
    public TitleLayout titleLayout;
    public FmListAdapter adapter;
    /**
     * Replaced wholesale by the reversed server list, and the adapter wraps this same list.
     */
    public List<FMListBean.FMListDetailBean> fmList = new ArrayList<>();
    public MyCamera camera;
    public StreamClient cameraSession;
    public ImageView playStatusView;
    /**
     * Mirrors the device's YSGN flag from the last reply, and while true every play, pause and
     * next action only shows a tip.
     */
    public boolean babySleeping;
    /**
     * Non-null only between startPlayInfoTimer and stopPlayInfoTimer, so null doubles as the "not
     * polling" flag.
     */
    public Timer timer;
    public TimerTask timerTask;
    public CricleProgressBarTextView progressBar;
    public TextView musicTitleView;
    /**
     * Holds voice ids in the same order as fmList after the reverse, so index i here is adapter
     * row i in updateAdapterPlayState.
     */
    public final ArrayList<String> voiceIds = new ArrayList<>();
    /**
     * Taken from the intent extra "fmId" and compared with the device's CUR_ALBUM, so rows are
     * marked only while this album is playing.
     */
    public String albumId = "";
    public int permissionStatus;
    /**
     * Not attached anywhere in this class; it only receives updateCurrentMusic calls from the
     * handler on GET_LULLABY_LIST replies.
     */
    public MusicListFragment permissionPolicy;
    public FmListFragment musicController;
    public ImageView nextView;
    public ConstraintLayout contentLayout;

    /**
     * All commands go out on channel 0, so both the session and that channel must be connected
     * before playback commands are sent.
     */
    private boolean isCameraReady() {
        return cameraSession != null && cameraSession.isConnected() && cameraSession.isChannelConnected(0);
    }

    /**
     * Posts the device id, the fixed arguments "100" and "0" and the album id, and parses the
     * reply as FMListBean. Network failures are dropped without feedback.
     */
    private void requestFmVoiceInfos(String deviceId, String albumId) {
        String url = ServerConfig.getServerPath("app/baby/fm/v20201030/getFmVoiceInfos", 260);
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(DeviceRequestParams.signFmPage(deviceId, "100", "0", albumId)), new HttpCallback<FMListBean>() {
            @Override
            public void onSuccess(FMListBean response) {
                if (response == null) {
                    ToastUtil.showDefault(activity, activity.getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                // Code 500713 sends the user to login, 1 is success, and any other code is shown
                // through showErrorCode.
                if (500713 == response.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                } else if (1 == response.getIs_success()) {
                    fmList = response.getData() != null ? response.getData() : new ArrayList<>();
                    // Reversed before the adapter and voiceIds are built, so both share one order:
                    // a server list [a,b,c] shows as c,b,a and voiceIds becomes [c,b,a].
                    Collections.reverse(fmList);
                    // voiceIds is filled only after this call, so on a first load the play-state
                    // pass inside setupRecyclerView finds it empty. Rows get marked later through
                    // message 99.
                    setupRecyclerView();
                    if (fmList.size() > 0) {
                        for (int i = 0; i < fmList.size(); i++) {
                            voiceIds.add(fmList.get(i).getVoiceId());
                        }
                    }
                } else {
                    ToastUtil.showErrorCode(activity, response.getIs_success());
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {

            }
        });
    }

    /**
     * Builds a fresh adapter over the current fmList each time, then applies the cached play id
     * and mp3 state, if any, to mark the playing row.
     */
    private void setupRecyclerView() {
        adapter = new FmListAdapter(fmList);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemChildClickListener(this::onItemChildClick);

        if (BabyPro2Application.getBasisInfo() != null) {
            updateAdapterPlayState(BabyPro2Application.getBasisInfo().getPlay_id(), BabyPro2Application.getBasisInfo().getMp3_state());
        }
    }

    /**
     * A tap on the row body opens the detail screen with a ready play command, while a tap on the
     * row's status icon toggles playback in place.
     */
    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        List<FMListBean.FMListDetailBean> data = ((FmListAdapter) adapter).getData();
        if (view.getId() == R.id.parentLayout) {
            if (babySleeping) {
                ToastUtil.showDefault(activity, getString(R.string.baby_sleeping));
            } else {
                // A SPEAKER value of "1" blocks music, and the user gets a tip instead of the
                // detail screen.
                if (BabyPro2Application.getBasisInfo() != null && "1".equals(BabyPro2Application.getBasisInfo().getSPEAKER())) {
                    ToastUtil.showDefault(activity, activity.getResources().getString(com.bridarex.baselib.R.string.baby_voice_music_tips));
                    return;
                }
                // For example, fmId 12 and voiceId 34 give "SET_FM_PLAY,12,34,play".
                String result = "SET_FM_PLAY," + data.get(position).getFmId() + "," + data.get(position).getVoiceId() + ",play";
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                bundle.putString("setOrder", result);
                // The detail screen gets the whole id list plus the tapped position, so it can
                // move through the album itself.
                bundle.putStringArrayList("fmIdList", voiceIds);
                bundle.putString("musicName", data.get(position).getVoiceName());
                bundle.putString("VoiceImgPath", data.get(position).getVoiceImgPath());
                bundle.putBoolean("isFm", true);
                bundle.putInt("permissionStatus", permissionStatus);
                ActivityNavigator.start(this, BabyPro2FMPlayDetailActivity.class, bundle);
            }
        } else if (view.getId() == R.id.item_play_status_pro) {

            togglePlayback(data.get(position).getFmId(), data.get(position).getVoiceName(), data.get(position).getVoiceId());
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Picks the command from the cached musicState and CUR_PLAYID. If music is playing and the id
     * matches, it pauses, otherwise it plays the tapped voice. For example, with voice 34 playing,
     * tapping 34 sends pause and tapping 35 sends play for 35. The album id "Music" switches to
     * the lullaby command keyed by name.
     */
    private void togglePlayback(String fmId, String voiceName, String voiceId) {
        if (BabyPro2Application.getBasisInfo() == null) {
            return;
        }
        String speaker = BabyPro2Application.getBasisInfo().getSPEAKER();
        String musicState = BabyPro2Application.getBasisInfo().getMusicState();
        if (!babySleeping) {
            if (!TextUtils.isEmpty(speaker) && "1".equals(speaker)) {
                ToastUtil.showDefault(this, getResources().getString(com.bridarex.baselib.R.string.baby_voice_music_tips));
                return;
            }
            if (isCameraReady()) {
                String result = null;
                if ("1".equals(musicState)) {
                    if ("Music".equals(fmId)) {
                        result = "SET_LULLABY_PLAY,pause," + voiceName;
                    } else if (!voiceId.equals(BabyPro2Application.getBasisInfo().getCUR_PLAYID())) {
                        result = "SET_FM_PLAY," + fmId + "," + voiceId + ",play";
                    } else {
                        result = "SET_FM_PLAY," + fmId + "," + voiceId + ",pause";
                    }
                } else {
                    if ("Music".equals(fmId)) {
                        result = "SET_LULLABY_PLAY,play," + voiceName;
                    } else {
                        result = "SET_FM_PLAY," + fmId + "," + voiceId + ",play";
                    }
                }
                sendCommand(result);
                // The CHECK_ONLINE that follows gets a reply through ioCtrlListener, which
                // refreshes the UI state.
                sendCommand("CHECK_ONLINE");
            } else {
                ToastUtil.showDefault(this, getResources().getString(R.string.baby_offline));
            }
        } else {
            ToastUtil.showDefault(this, getString(R.string.baby_sleeping));
        }
    }

    /**
     * Encrypts the text with camera.getIpAddress() and sends the bytes as IO control type 800 on channel 0.
     * Without a session the command is silently dropped.
     */
    private void sendCommand(String result) {
        if (cameraSession != null) {
            cameraSession.sendIOCtrl(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(result, camera.getIpAddress(), true).getBytes());
        }
    }

    /**
     * The null guard keeps repeated onResume calls from stacking timers. The first poll runs at
     * once, then every 1000 ms on the Timer's own thread, so sendCommand is called off the main
     * thread here.
     */
    private void startPlayInfoTimer() {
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
     * Both references are nulled because a cancelled java.util.Timer cannot be scheduled again, so
     * the next start must build new ones.
     */
    private void stopPlayInfoTimer() {
        if (timer != null) {
            timer.cancel();
            timerTask.cancel();
        }
        timer = null;
        timerTask = null;
    }


    public final CameraDataCallback ioCtrlListener = new CameraDataCallback() {
        @Override
        public void receiveIOCtrlData(StreamClient camre, int avChannel, int sessionChannel, byte[] data) {
            // Decodes the reply as UTF-8, then trims it and strips U+FFFD replacement characters
            // left by undecodable bytes before the JSON check. Replies that are not JSON are
            // ignored.
            String params = new String(data, StandardCharsets.UTF_8).trim().replace("\ufffd", "");
            if (JsonUtil.isJsonString(params)) {
                Baby2BasisInfoBean basisInfoBean =
                        new Gson().fromJson(params, Baby2BasisInfoBean.class);
                // Each valid reply replaces the shared basis info. View updates are left to the
                // main-looper handler instead of being done here.
                BabyPro2Application.setBasisInfo(basisInfoBean);
                handler.sendEmptyMessage(99);
            }
        }
    };

    /**
     * Message 99 redraws the controls from the latest basis info, and message 98 triggers one
     * extra GET_MP3_PLAYINFO poll.
     */
    public final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 99) {
                hideLoading();
                Baby2BasisInfoBean result = BabyPro2Application.getBasisInfo();
                if (result == null) {
                    return false;
                }
                if ("1".equals(result.getYSGN())) {  // 1:睡眠模式
                    babySleeping = true;
                    playStatusView.setImageResource(R.drawable.iv_baby_fm_bottom_pause);
                } else {
                    babySleeping = false;
                    playStatusView.setImageResource(R.drawable.iv_fm_bottom_playing);
                }
                // While sleeping, the pause icon set just above stays; otherwise the shown icon
                // follows mp3_state.
                if (result.getMp3_state() == 1 && !babySleeping) {  // 0:暂停 1:播放
                    playStatusView.setImageResource(R.drawable.iv_fm_bottom_playing);
                } else {
                    playStatusView.setImageResource(R.drawable.iv_baby_fm_bottom_pause);
                }
                if (TextUtils.equals("GET_MP3_PLAYINFO", result.getREQUEST_CMD())) {
                    int mp3CurrentSec = result.getMp3_current_sec();
                    int mp3FullSec = result.getMp3_full_sec();
                    // The progress bar is updated only when the total length is known. For
                    // example, 30 of 180 seconds sets max 180 and progress 30, and a 0 total is
                    // skipped.
                    if (mp3FullSec != 0) {
                        progressBar.setMaxNum(mp3FullSec);
                        progressBar.setProgressNum(mp3CurrentSec, false);
                    }
                }
                musicTitleView.setText(result.getCUR_MUSIC());
                String curmusic = result.getCUR_MUSIC();
                int playingState = result.getMp3_state();
                String curAlbum = result.getCUR_ALBUM();
                String curPlayId = result.getCUR_PLAYID();
                // The two fragments are only updated from GET_LULLABY_LIST replies, while the row
                // state below is refreshed on every reply.
                if ("GET_LULLABY_LIST".equals(result.getREQUEST_CMD())) {
                    if (permissionPolicy != null) {
                        permissionPolicy.setCurrentMusic(curmusic);
                    }
                    if (musicController != null) {
                        musicController.updateAlbumState(curAlbum, playingState);
                    }
                }

                updateAdapterPlayState(curPlayId, playingState);
            } else if (msg.what == 98) {
                sendCommand("GET_MP3_PLAYINFO");
            }
            return true;
        }
    };

    /**
     * Marks the first row whose voice id equals curPlayId, and only while the device's current
     * album is this screen's albumId. For example, with voiceIds [c,b,a], playing b in this album
     * updates row 1 with the given status.
     */
    public void updateAdapterPlayState(String curPlayId, int SuspendStatus) {
        if (voiceIds.size() > 0 && adapter != null) {
            for (int i = 0; i < voiceIds.size(); i++) {
                if (curPlayId != null && curPlayId.equals(voiceIds.get(i)) && BabyPro2Application.getBasisInfo() != null && albumId.equals(BabyPro2Application.getBasisInfo().getCUR_ALBUM())) {
                    adapter.updatePlaying(i, String.valueOf(SuspendStatus));
                    break;
                }
            }
        }
    }

    /**
     * Field initializers run in textual order, so this must stay below messageCallback, or the
     * handler would be built with a null callback.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), messageCallback);


    @Override
    public void onClick(@NonNull View view) {
        super.onClick(view);
        int id = view.getId();
        // All three controls do nothing until some device reply has filled the basis info.
        if (BabyPro2Application.getBasisInfo() == null) {
            return;
        }

        String curMusic = BabyPro2Application.getBasisInfo().getCUR_MUSIC();
        String speaker = BabyPro2Application.getBasisInfo().getSPEAKER();
        String curAlbum = BabyPro2Application.getBasisInfo().getCUR_ALBUM();
        String curPlayId = BabyPro2Application.getBasisInfo().getCUR_PLAYID();

        if (id == R.id.iv_play_status) {
            // Passes the currently playing album, name and id, so the bottom button toggles
            // whatever is playing rather than a list row.
            togglePlayback(curAlbum, curMusic, curPlayId);
        } else if (id == R.id.iv_next) {
            if (!babySleeping) {
                if (!TextUtils.isEmpty(speaker) && "1".equals(speaker)) {
                    ToastUtil.showDefault(activity, activity.getResources().getString(com.bridarex.baselib.R.string.baby_voice_music_tips));
                    return;
                }
                if (isCameraReady()) {
                    // The lullaby "next" is worked out here by finding the current name in the
                    // lullaby list and playing the following one, wrapping from last to first. For
                    // example, with [x,y,z] playing z, it plays x. A match returns before
                    // CHECK_ONLINE, and a name that is not found sends nothing but CHECK_ONLINE.
                    if ("Music".equals(curAlbum)) {
                        if (BabyPro2Application.getLullabyList().size() > 0) {
                            for (int i = 0; i < BabyPro2Application.getLullabyList().size(); i++) {
                                if (curMusic.equals(BabyPro2Application.getLullabyList().get(i))) {
                                    if (i == BabyPro2Application.getLullabyList().size() - 1) {
                                        sendCommand("SET_LULLABY_PLAY,play," + BabyPro2Application.getLullabyList().get(0));
                                    } else {
                                        sendCommand("SET_LULLABY_PLAY,play," + BabyPro2Application.getLullabyList().get(i + 1));
                                    }
                                    return;
                                }
                            }
                        }
                    } else {
                        // For FM albums the device picks the next voice itself through the "next"
                        // action.
                        sendCommand("SET_FM_PLAY," + curAlbum + "," + curPlayId + ",next");
                    }
                    sendCommand("CHECK_ONLINE");
                } else {
                    ToastUtil.showDefault(activity, getResources().getString(R.string.baby_offline));
                }
            } else {
                ToastUtil.showDefault(activity, getString(R.string.baby_sleeping));
            }
        } else if (id == R.id.cl_content) {
            // Opens the detail screen with the id list only, with no position or play command, for
            // the track already playing.
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("fmIdList", voiceIds);
            bundle.putInt("permissionStatus", permissionStatus);
            ActivityNavigator.start(this, BabyPro2FMPlayDetailActivity.class, bundle);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        // The views must be bound before initData, which writes to them and attaches their
        // listeners.
        setContentView(R.layout.babypro2_activity_fm_list);

        recyclerView = findViewById(R.id.recyclerView);
        titleLayout = findViewById(R.id.tl_title);
        progressBar = findViewById(R.id.progress_bar);
        musicTitleView = findViewById(R.id.tv_music_title);
        playStatusView = findViewById(R.id.iv_play_status);
        contentLayout = findViewById(R.id.cl_content);
        nextView = findViewById(R.id.iv_next);

        titleLayout.setOnLeftViewClickListener(this::onBackClicked);

        initData();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPlayInfoTimer();
        // Pending 99 and 98 messages are dropped so no view updates arrive while paused. The
        // listener is registered again in onResume.
        handler.removeCallbacksAndMessages(null);
        if (cameraSession != null) {
            cameraSession.removeStatusListener(ioCtrlListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BabyPro2Application.setCurrentActivity(this);
        if (cameraSession != null) {
            cameraSession.addStatusListener(ioCtrlListener);
        }
        startPlayInfoTimer();
        // Asks for the device state right away, instead of waiting for the first poll reply, so
        // the controls refresh soon after returning.
        sendCommand("CHECK_ONLINE");
    }

    /**
     * Expects the app's camera, camera session and intent extras to be present, because each is
     * dereferenced without a check. The listener is registered here once before the first
     * onResume.
     */
    public void initData() {
        camera = BabyPro2Application.getCamera();
        cameraSession = BabyPro2Application.getCameraSession();
        cameraSession.addStatusListener(ioCtrlListener);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String deviceId = extras.getString("deviceId");
        albumId = extras.getString("fmId");
        String name = extras.getString("name");
        permissionStatus = extras.getInt("permissionStatus");
        if (!TextUtils.isEmpty(name)) {
            titleLayout.setMiddleText(name);
        }
        if (BabyPro2Application.getBasisInfo() != null) {
            musicTitleView.setText(BabyPro2Application.getBasisInfo().getCUR_MUSIC());
        }
        // The list is fetched only when both the device id and the album id arrived, and otherwise
        // it stays empty.
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(albumId)) {
            requestFmVoiceInfos(deviceId, albumId);
        }

        progressBar.setProgressNum(0, false);
        playStatusView.setOnClickListener(this);
        nextView.setOnClickListener(this);
        contentLayout.setOnClickListener(this);

        // The fragment instances are kept only as targets for the handler's GET_LULLABY_LIST
        // updates.
        permissionPolicy =
                MusicListFragment.newInstance(permissionStatus);
        musicController = FmListFragment.newInstance(camera.getDeviceId(), permissionStatus);
    }
}
