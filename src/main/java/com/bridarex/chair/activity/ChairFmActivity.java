/*
 * Shows a device's FM album list and works as a remote control for its playback. On start it takes
 * the device from the launching intent and asks the server to pass a keep-alive message to it.
 * When that request succeeds, it opens a TUTK session and channel 0; separately it fetches the
 * album list into fmList and the adapter. The play, pause and next buttons send text commands over
 * channel 0, each followed by CHECK. Replies arrive as sticky EventBus LabelHolder events carrying
 * JSON, which set the track, album, play id and state that later commands and the list highlight
 * read, and a handler polls progress once a second while the state is "1".
 */
package com.bridarex.chair.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.BaseCallback;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.chair.R;
import com.bridarex.chair.bean.ChairConnectTutkBean;
import com.bridarex.chair.bean.ChairFMBean;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Region;
import com.tutk.IOTC.TUTKGlobalAPIs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;

import app.chair.RequestParams;
import app.chair.adapter.ChairFmAdapter;
import app.config.ServerConfig;
import app.reminder.CountHolder;
import app.reminder.KeyValueCell;
import app.reminder.LabelHolder;

import com.alibaba.android.arouter.launcher.ARouter;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Reachable by this router path. It opens ChairFMListActivity with request code 1 and reads that
 * screen's result in onActivityResult.
 */
@Route(path = "/chair/ChairFmActivity")
public class ChairFmActivity extends BaseActivity2 {


    public TitleLayout titleLayout;

    public RecyclerView recyclerView;

    public SmartRefreshLayout refreshLayout;

    public TextView musicTitleView;

    public ImageView nextButton;

    public CricleProgressBarTextView progressBar;

    /**
     * The adapter is built on this same instance in initRecyclerView, and loadFmInfos clears and
     * refills it rather than replacing it, so the field is never reassigned.
     */
    public final List<ChairFMBean.FMBean> fmList = new ArrayList<>();

    /**
     * Set to the camera's device nickname, which both server requests send as the device id. It
     * stays empty when the intent carries no extras.
     */
    public String deviceId = "";

    public ChairFmAdapter adapter;

    /**
     * Read from shared preferences under the USERUID key and sent with the device id in the FM
     * list request.
     */
    public String userUid;

    /**
     * TUTK device handle taken from the intent extras. Every playback command goes to its channel
     * 0.
     */
    public MyCamera camera;

    /**
     * currentMusic, currentAlbum and currentPlayId hold the last values the device reported in a
     * reply. Play, pause and next send nothing until both the album and the play id are non-empty.
     */
    public String currentMusic;

    public String currentAlbum;

    public String currentPlayId;

    public ImageView playStatusView;

    /**
     * Device playback state as text. The buttons and the progress poll treat "1" as playing and
     * any other value as paused.
     */
    public String musicState;

    public String albumId;

    /**
     * Runs the once-a-second progress poll on the main thread. It is set to null in onPause and
     * onDestroy and created again in onResume, so every use checks it for null first.
     */
    public Handler handler;

    @Override
    public int getLayoutId() {
        return R.layout.chair_activity_fm;
    }

    @Override
    public void initData() {
        // Without extras no camera is set and no request is made, so play, pause and next later
        // show the offline toast.
        super.initData();
        userUid = String.valueOf(SpUtils.getString(this, "USERUID"));
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            camera = extras.getParcelable("camera");
            deviceId = camera.getDeviceNickname();
            keepDeviceAlive(deviceId);
            loadFmInfos(deviceId, userUid);
        }
        initRecyclerView();
        handler = new Handler();
    }


    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).navigationBarColor(R.color.white).navigationBarDarkIcon(true).init();
    }

    @Override
    public void initView() {
        super.initView();
        titleLayout = findViewById(R.id.titleLayout);
        recyclerView = findViewById(R.id.recyclerView);
        refreshLayout = findViewById(R.id.smartRefreshLayout);
        musicTitleView = findViewById(R.id.tv_music_title);
        nextButton = findViewById(R.id.iv_next);
        progressBar = findViewById(R.id.progress_bar);
        playStatusView = findViewById(R.id.iv_play_status);

        refreshLayout.setEnableOverScrollBounce(true);
        progressBar.setProgressNum(0.0F);
        titleLayout.setOnLeftViewClickListener(this::goBack);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        playStatusView.setOnClickListener(this);
        nextButton.setOnClickListener(this);


    }

    private void goBack(View view) {
        onBackPressed();
    }

    private void loadFmInfos(String deviceId, String userUid) {

        String serverPath = ServerConfig.getServerPath("app/baby/fm/v20201030/getFmInfos", 260);
        // Builds the request text from the device id, "100", "0" and the user id, then turns that
        // string into the form map that the POST sends.
        String params = RequestParams.recordParams(deviceId, "100", "0", userUid);
        Map<String, String> dataMap = UrlParamUtil.toDataMap(params);
        // A network error leaves the list as it was and shows a failure message.
        OkHttp3Utils.getInstance().postAsync(serverPath, dataMap, new BaseCallback<ChairFMBean>() {
            @Override
            public void onError(Call call, IOException e) {
                ToastUtil.showCenter(ChairFmActivity.this, getResources().getString(R.string.failed_to_get_data));
            }

            @Override
            public void onSuccess(ChairFMBean responseInfo) {
                if (responseInfo == null) {
                    ToastUtil.showCenter(ChairFmActivity.this, getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                // 500713: login session expired
                if (500713 == responseInfo.getIs_success()) {
                    Router.jumpToLogin(ChairFmActivity.this, true, true);
                    return;
                }
                // A value of 1 means success. The list is cleared and refilled from the reply
                // instead of being appended to, and the adapter gets the same list instance.
                if (1 == responseInfo.getIs_success()) {
                    if (fmList != null) {
                        fmList.clear();
                    }
                    fmList.addAll(responseInfo.getData());
                    adapter.setFmList(fmList);
                } else {
                    // Any other code goes to the shared error-code toast, and the list keeps its
                    // earlier content.
                    ToastUtil.showErrorCode(ChairFmActivity.this, responseInfo.getIs_success());

                }

            }
        });
    }

    private void initRecyclerView() {
        // Pull-to-refresh and load-more are both off, so the list changes only through
        // loadFmInfos.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableOverScrollDrag(true);
        adapter = new ChairFmAdapter(fmList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);


        adapter.setOnItemClickListener((baseAdapter, view, i) -> onFmItemClick(baseAdapter, view, i));

    }

    private void onFmItemClick(BaseQuickAdapter baseAdapter, View view, int i) {
        // Posts the camera on EventBus under the key "camera" before navigating. It then opens the
        // list screen for row i with the current track, album and play id. Request code 1 matches
        // the case handled in onActivityResult.
        EventBus.getDefault().post(new KeyValueCell("camera", camera));
        ARouter.getInstance().build("/chair/ChairFMListActivity").withString("deviceId", camera.getDeviceNickname()).withString("fmId", fmList.get(i).getFmId()).withString("name", fmList.get(i).getTitle()).withString("CUR_MUSIC", currentMusic).withString("CUR_ALBUM", currentAlbum).withString("CUR_PLAYID", currentPlayId).navigation(this, 1);
    }


    /**
     * Asks the server to forward the message "zrtalive" to the device. A network error is ignored
     * silently, so the device stays unconnected with no message shown.
     */
    public final void keepDeviceAlive(String deviceId) {
        String url = ServerConfig.getServerPath("message/sendMessageToDevice", 1365);
        Map<String, String> map = new HashMap<>();
        map.put("deviceId", deviceId);
        map.put("msg", "zrtalive");
        OkHttp3Utils.getInstance().postAsync(url, map, new BaseCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {

            }

            @Override
            public void onSuccess(BaseBean responseInfo) {
                if (responseInfo == null) {
                    ToastUtil.showCenter(ChairFmActivity.this, getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                if (500713 == responseInfo.getIs_success()) {
                    Router.jumpToLogin(ChairFmActivity.this, true, true);
                    return;
                }
                // Any is_success value other than the session-expired code reaches this point,
                // non-1 codes included, and goes on to connect.
                connectTutk();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    String album_id = data.getStringExtra("CUR_ALBUM");
                    String musicState = data.getStringExtra("MusicState");
                    new StringBuilder().append("album_id =").append(album_id).append("MusicState =").append(musicState);
                    if (!TextUtils.isEmpty(album_id) && !TextUtils.isEmpty(musicState)) {
                        updatePlayingItem(album_id, musicState);
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_play_status) {
            if (ClickUtils.isFastClick(playStatusView)) {
                return;
            }
            if (null == camera || !camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0)) {
                ToastUtil.showBottom2(mContext, getResources().getString(R.string.baby_offline));
                return;
            }
            if (!TextUtils.isEmpty(currentAlbum) && !TextUtils.isEmpty(currentPlayId)) {
                // When the state is "1" the toggle sends pause, and for any other state it sends
                // play. The text has the form SET_FM_PLAY,album,playId,action, so album 12 with
                // play id 5 gives SET_FM_PLAY,12,5,pause.
                if ("1".equals(musicState)) {
                    String playMusicCommand = "SET_FM_PLAY" + "," + currentAlbum + "," + currentPlayId + "," + "pause";
                    sendCommand(playMusicCommand);
                } else {
                    String playMusicCommand = "SET_FM_PLAY" + "," + currentAlbum + "," + currentPlayId + "," + "play";
                    sendCommand(playMusicCommand);
                }
                // CHECK follows each control command, as it does in onResume. The icon and
                // musicState change only when a reply event arrives, not here.
                String changeStateCommand = "CHECK";
                sendCommand(changeStateCommand);
            }
        } else if (id == R.id.iv_next) {
            if (ClickUtils.isFastClick(nextButton)) {
                return;
            }
            if (null == camera || !camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0)) {
                ToastUtil.showBottom2(mContext, getResources().getString(R.string.baby_offline));
                return;
            }
            if (!TextUtils.isEmpty(currentAlbum) && !TextUtils.isEmpty(currentPlayId)) {
                String playNextMusicCommand = "SET_FM_PLAY" + "," + currentAlbum + "," + currentPlayId + "," + "next";
                sendCommand(playNextMusicCommand);
                String changeStateCommand = "CHECK";
                sendCommand(changeStateCommand);
            }
        } else if (id == R.id.cl_content) {
            // currentMusic may still be null here if no reply has arrived yet.
            ARouter.getInstance().build("/baby/BabyFMPlayDetailActivity").withString("musicName", currentMusic).navigation();
        }
    }

    /**
     * First calls setPlayState with -1, then with the index of the first row whose fmId equals
     * album_id, and stops there. If no row matches, only the -1 call is made. For example,
     * album_id "7" over rows with fmIds 3, 7 and 9 marks index 1.
     */
    private void updatePlayingItem(String album_id, String musicState) {
        if (fmList.size() > 0 && null != adapter) {
            adapter.setPlayState(-1, musicState);
            for (int i = 0; i < fmList.size(); i++) {
                if (!TextUtils.isEmpty(album_id) && album_id.equals(fmList.get(i).getFmId())) {
                    adapter.setPlayState(i, musicState);
                    return;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the progress poll and drops the handler before unsubscribing from EventBus.
        super.onDestroy();
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        EventBus.getDefault().unregister(mContext);
    }

    @Override
    public void onPause() {
        // Removing all callbacks stops the self-rescheduling poll while the screen is hidden. A
        // null handler also makes the reply handler skip starting the poll again until onResume
        // creates a new handler.
        super.onPause();
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onResume() {
        // Each time the screen comes back it sends CHECK, so a reply can refresh the track and
        // state and restart the poll if the device is playing. sendCommand checks only that camera
        // is non-null, not that it is connected.
        super.onResume();
        if (null == handler) {
            handler = new Handler();
        }
        String changeStateCommand = "CHECK";
        sendCommand(changeStateCommand);
    }

    /**
     * Runs only when a camera is set and the registTutk preference is true. It sets the region and
     * a session alive timeout of 20, then registers the camera's own listener. It connects the
     * session and starts channel 0 only if each is not already connected, so repeated calls do not
     * reconnect.
     */
    public final void connectTutk() {
        if (null != camera) {
            if (SpUtils.getBoolean(this, "registTutk")) {
                TUTKGlobalAPIs.TUTK_Set_Region(Region.REGION_CN);
                IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(20);
                camera.TK_registerIOTCListener(camera.iotcListener);
                if (!camera.TK_isSessionConnected()) {
                    camera.TK_connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
                }
                if (!camera.TK_isChannelConnected(0)) {
                    camera.TK_start(0);
                }
            }

        }
    }

    /**
     * The text goes through EncryptUtils, keyed with the camera's IP address. Its bytes, in the
     * platform default charset, are then sent as IO control type 800 on channel 0. With no camera
     * nothing is sent and no error is raised.
     */
    public final void sendCommand(String playMusicCommand) {
        new StringBuilder().append("ChairFm Send  = ").append(playMusicCommand);
        if (null != camera) {
            String command = EncryptUtils.INSTANCE.encryptIfEnabled(playMusicCommand, camera.getIpAddress(), true);
            camera.TK_sendIOCtrlToChannel(0, 800, command.getBytes());


        }
    }


    /**
     * Sticky, so the last label posted is delivered right after registration in initView, even one
     * posted before this screen existed. Each reply is parsed as JSON, and each non-null field
     * replaces the stored value, while fields missing from the reply keep their earlier value.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder label) {
        if (!TextUtils.isEmpty(label.getLabel())) {
            String data = label.getLabel();
            new StringBuilder().append("Chair FM  = ").append(data);

            if (!TextUtils.isEmpty(data)) {
                Gson gson = new Gson();
                connectBean = gson.fromJson(data, ChairConnectTutkBean.class);
                if (connectBean.getCUR_MUSIC() != null) {
                    currentMusic = connectBean.getCUR_MUSIC();
                    if (!TextUtils.isEmpty(currentMusic)) {
                        musicTitleView.setText(currentMusic);
                    }
                }
                if (connectBean.getCUR_ALBUM() != null) {
                    currentAlbum = connectBean.getCUR_ALBUM();
                }
                if (connectBean.getCUR_PLAYID() != null) {
                    currentPlayId = connectBean.getCUR_PLAYID();
                }
                if (connectBean.getMusicState() != null) {
                    musicState = connectBean.getMusicState();
                }
                if (connectBean.getMusicState() != null) {
                    musicState = connectBean.getMusicState();
                    if ("1".equals(musicState)) {
                        // While playing, poll the device for playback progress every second
                        if (null != handler) {
                            // The runnable reschedules itself every 1000 ms. It stops only when
                            // the handler's callbacks are removed: on a later reply, on a non-"1"
                            // state, in onPause or in onDestroy.
                            handler.removeCallbacksAndMessages(null);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String changeStateCommand = "GET_MP3_PLAYINFO";
                                    sendCommand(changeStateCommand);
                                    handler.postDelayed(this, 1000);
                                }
                            }, 1000);
                        }
                        // The icon shows the playing image only for "1", and the else branch also
                        // stops any running poll.
                        playStatusView.setImageResource(R.drawable.iv_fm_bottom_playing);
                    } else {
                        playStatusView.setImageResource(R.drawable.iv_baby_fm_bottom_pause);
                        if (null != handler) {
                            handler.removeCallbacksAndMessages(null);
                        }
                    }
                }
                // The highlight is worked out again on every reply from the stored album and
                // state, even when this reply left them out.
                updatePlayingItem(currentAlbum, musicState);

                // Progress replies set the bar's maximum before its position. For example, full
                // 240 and current 60 give maximum 240 and position 60.
                if ("GET_MP3_PLAYINFO".equals(connectBean.getREQUEST_CMD())) {
                    albumId = connectBean.getAlbum_id();
                    int mp3_current_sec = connectBean.getMp3_current_sec();
                    int mp3_full_sec = connectBean.getMp3_full_sec();
                    progressBar.setMaxNum(mp3_full_sec);
                    progressBar.setProgressNum(mp3_current_sec);
                    connectBean.getMp3_state();
                }
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveTutkConnectMessage(CountHolder connectHolder) {
        connectHolder.getCount();
    }

    /**
     * Holds the last parsed reply and is replaced on each non-empty label.
     */
    public ChairConnectTutkBean connectBean;


}
