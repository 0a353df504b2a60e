/*
 * Shows the voice items of one FM album, fetched from the server for one device, and drives
 * playback on the camera by sending text commands over channel 0. The camera comes in as a sticky
 * event, and intent extras seed the title, current track, lullaby list and speaker flag before
 * initData starts the list request. Camera replies arrive as sticky LabelHolder events whose JSON
 * updates shared fields such as curAlbum, curPlayId, musicState, babySpeak, isSleeping and
 * musicList, which togglePlay, the next button and updateItemProgress then read. While the device
 * reports playing, a Handler asks for play info every second; onPause stops this and onResume
 * sends fresh queries.
 */
package com.bridarex.babypro.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.babypro.bean.FMListBean;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.BaseCallback;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.tutk.IOTC.Camera;

import app.adapter4.FmListAdapter;
import app.config.ServerConfig;
import app.reminder.KeyValueNode;
import app.reminder.LabelHolder;
import app.monitor.BabyFmFragment;
import app.monitor.BabyMusicFragment;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.alibaba.android.arouter.launcher.ARouter;
@Route(path = "/baby_pro/BabyProFMListActivity")
public class BabyProFMListActivity extends BaseActivity2 {

    /**
     * Set only by getCameraEventBus; while it is null, sendCommand silently drops every command.
     */
    MyCamera camera;
    /**
     * When this is "1", play, next and item clicks show a tip and send nothing.
     */
    String babySpeak;
    int permissionStatus;
    TitleLayout titleLayout;
    RecyclerView recyclerView;
    FmListAdapter adapter;
    CricleProgressBarTextView progressBar;
    TextView musicTitleText;
    ImageView playStatusView;
    ImageView nextView;
    ConstraintLayout contentLayout;
    public Handler handler;
    /**
     * Replaced on each successful load and stored in reverse of the server order.
     */
    public List<FMListBean.FMListDetailBean> fmList = new ArrayList<>();
    public ArrayList<String> musicList = new ArrayList<>();
    /**
     * Voice ids in the same order as the adapter rows, so index i here is row i in
     * updateItemProgress; this class only appends to it.
     */
    public final ArrayList<String> fmIdList = new ArrayList<>();
    public String currentMusic;
    public String musicState;
    /**
     * Set from the YSGN flag in replies; while true, play and next only show a toast.
     */
    boolean isSleeping;
    /**
     * playId comes from GET_MP3_PLAYINFO replies, curPlayId from CUR_PLAYID; togglePlay and the
     * next button compare against curPlayId.
     */
    public String playId,curPlayId;

    /**
     * Built in initData only when camera is already set; refreshed from GET_LULLABY_LIST replies.
     */
    BabyMusicFragment lullabyController;
    BabyFmFragment fmController;
    /**
     * Empty defaults let curAlbum.equals(fmId) in updateItemProgress run before any reply sets
     * them.
     */
    String albumId = "";
    String curAlbum = "";
    String fmId = "";

    @Override
    public int getLayoutId() {
        return R.layout.babypro_activity_fm_list;
    }

    @Override
    public void initData() {
        // Reads views bound in initView, so those must exist before this runs.
        super.initData();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String deviceId = bundle.getString("deviceId");
            fmId = bundle.getString("fmId");
            String title = bundle.getString("name");
            currentMusic = bundle.getString("cur_music");
            babySpeak = bundle.getString("babySpeak");
            // Bundle.getStringArrayList returns null when the extra is absent;
            // receiveIOCtrlMessage recreates the list in that case.
            musicList = bundle.getStringArrayList("musicList");
            permissionStatus = bundle.getInt("permissionStatus");
            if (!TextUtils.isEmpty(title)) {
                titleLayout.setMiddleText(title);
            }
            if (!TextUtils.isEmpty(currentMusic)) {
                musicTitleText.setText(currentMusic);
            }

            // The request needs both values; without them no adapter is ever set and the list
            // stays blank.
            if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(fmId)){
                loadFmList(deviceId,fmId); // 获取fm相关列表数据
            }
        }

        // Progress starts at zero until the first GET_MP3_PLAYINFO reply supplies real seconds.
        progressBar.setProgressNum(0,false);
        //刷新播放状态和进度信息
        playStatusView.setOnClickListener(this);
        nextView.setOnClickListener(this);
        contentLayout.setOnClickListener(this);

        if (camera != null){
            // curAlbum, curPlayId and albumId still hold their initial values here, because no
            // camera reply has arrived yet.
            lullabyController = BabyMusicFragment.newInstance(camera,camera.getDeviceNickname(), musicList,currentMusic,babySpeak,permissionStatus);
            fmController = BabyFmFragment.newInstance(camera,camera.getDeviceNickname(), currentMusic,babySpeak, musicList,curAlbum,curPlayId,albumId,permissionStatus);
        }
    }

    @Override
    public void initView() {
        super.initView();
        // Created here and recreated in onResume, since onPause sets it to null.
        handler = new Handler();
        recyclerView = findViewById(R.id.recyclerView);
        titleLayout = findViewById(R.id.tl_title);
        progressBar = findViewById(R.id.progress_bar);
        musicTitleText = findViewById(R.id.tv_music_title);
        playStatusView = findViewById(R.id.iv_play_status);
        contentLayout = findViewById(R.id.cl_content);
        nextView = findViewById(R.id.iv_next);

        titleLayout.setOnLeftViewClickListener(this::onBackClick);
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
    public boolean isImmersiveEnabled() {
        return false;
    }

    /**
     * Sticky, so a camera posted before this screen opened is still delivered once the activity
     * registers; only a non-null value under the key "camera" is taken.
     */
    @Subscribe(threadMode = ThreadMode.MAIN,sticky = true)
    public void getCameraEventBus(KeyValueNode event) {
        if ((event.getKey()).equals("camera") && event.getValue() != null) {
            camera = (MyCamera) event.getValue();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.iv_play_status) {
            //播放暂停
            togglePlay(curAlbum,currentMusic,curPlayId);

        } else if (id == R.id.iv_next) {
            //下一首
            if (!isSleeping) {
                // Speaker mode "1" blocks skipping, as in togglePlay.
                if (!TextUtils.isEmpty(babySpeak) && "1".equals(babySpeak)) {
                    ToastUtil.showBottom2(currentActivity, currentActivity.getResources().getString(com.bridarex.baselib.R.string.baby_voice_music_tips));
                    return;
                }
                // The session and channel 0 must both be connected, otherwise the offline toast is
                // shown.
                Camera camera = this.camera;
                if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                    // Album "Music" with play id "0" marks lullaby playback; anything else is
                    // treated as FM and the device is asked for the next item.
                    if (("Music").equals(curAlbum) && ("0").equals(curPlayId)) {
                        if (!musicList.isEmpty()) {
                            for (int i = 0; i < musicList.size(); i++) {
                                if (currentMusic.equals(musicList.get(i))) {
                                    // Wraps around: with musicList [A, B, C] and current C (index
                                    // 2, the last), A is played; with current A, B is played. The
                                    // return skips CHECK_ONLINE, and a current track missing from
                                    // the list sends only CHECK_ONLINE.
                                    if (i == (musicList.size() - 1)) {
                                        sendCommand("SET_LULLABY_PLAY," + "play" + "," + musicList.get(0));
                                    } else {
                                        sendCommand("SET_LULLABY_PLAY," + "play" + "," + musicList.get(i + 1));
                                    }
                                    return;
                                }
                            }
                        }
                    } else {
                        //发送获取下一个Fm命令
                        sendCommand("SET_FM_PLAY," + curAlbum + "," + curPlayId + "," + "next");
                    }
                    // Asks for the online state so a reply refreshes the bar after the command.
                    sendCommand("CHECK_ONLINE");
                } else {
                    ToastUtil.showBottom2(currentActivity, getResources().getString(R.string.baby_offline));
                }
            } else {
                ToastUtil.showBottom2(currentActivity, getString(R.string.baby_sleeping));
            }
        } else if (R.id.cl_content == id) {
            // Re-posts the camera as sticky so the detail screen receives it on registration.
            EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
            ARouter.getInstance().build("/baby_pro/BabyProFMPlayDetailActivity").
                    withStringArrayList("musicList", musicList).
                    withStringArrayList("fmIdList", fmIdList).
                    withString("musicName", currentMusic).
                    withInt("permissionStatus", permissionStatus).
                    navigation();
        }
    }

    @Override

    public void onPause() {
        super.onPause();
        if (handler != null) {
            // Drops the polling runnable; nulling the field keeps replies that arrive while paused
            // from restarting the poll until onResume makes a new Handler.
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
        // Refreshes online state and the current track and progress each time the screen returns.
        sendCommand("CHECK_ONLINE");
        sendCommand("GET_MP3_PLAYINFO");
    }

    @Subscribe(threadMode = ThreadMode.MAIN,sticky = true)
    public void receiveIOCtrlMessage(LabelHolder event) {
        // Each field is applied only when the reply carries it, so a partial reply leaves the
        // other state unchanged.
        dismissLoading();
        final String message = event.getLabel();
        Gson gson = new Gson();

        if (!TextUtils.isEmpty(message)) {
            BabyTutkInfoBean info = gson.fromJson(message, BabyTutkInfoBean.class);
            // YSGN "1" means sleeping and shows the pause icon.
            if (info.getYSGN() != null) {
                if ("1".equals(info.getYSGN())) {
                    isSleeping = true;
                    playStatusView.setImageResource(R.drawable.iv_baby_fm_bottom_pause);
                } else {
                    isSleeping = false;
                    playStatusView.setImageResource(R.drawable.iv_fm_bottom_playing);
                }
            }
            if (info.getSPEAKER() != null) {
                babySpeak = info.getSPEAKER();
            }
            if (info.getCUR_ALBUM()!= null){
                curAlbum = info.getCUR_ALBUM();
            }
            if (info.getCUR_PLAYID()!= null){
                curPlayId = info.getCUR_PLAYID();
            }
            if (info.getMusicState() != null) {
                musicState = info.getMusicState();
                // musicState "1" is treated as playing. Earlier callbacks are removed first so
                // repeated "1" replies, including those caused by the poll itself, restart one
                // single 1000 ms loop instead of stacking several.
                if ("1".equals(musicState)) {
                    if (handler != null){
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendCommand("GET_MP3_PLAYINFO");
                                // Re-posts itself through the handler field, so the loop runs
                                // until callbacks are removed.
                                handler.postDelayed(this,1000);
                            }
                        },1000);
                    }
                    playStatusView.setImageResource(R.drawable.iv_fm_bottom_playing);
                } else {
                    playStatusView.setImageResource(R.drawable.iv_baby_fm_bottom_pause);
                    if (handler != null){
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            }
            // The bar title follows the device's reported track name.
            if (info.getCUR_MUSIC() != null) {
                currentMusic = info.getCUR_MUSIC();
                musicTitleText.setText(currentMusic);
            }
            // Only play-info replies carry the album and play ids and the progress seconds.
            if ("GET_MP3_PLAYINFO".equals(info.getREQUEST_CMD())){
                albumId = info.getAlbum_id();
                playId = info.getPlay_id();
                int currentSec = info.getMp3_current_sec();
                int fullSec = info.getMp3_full_sec();
                // The maximum is set before the position so the position is measured against this
                // reply's full length.
                progressBar.setMaxNum(fullSec);
                progressBar.setProgressNum(currentSec,false);
            }

            // Rebuilds the lullaby list from up to six slots, Music0 to Music5, skipping empty
            // ones. For example, slots A, "", C give [A, C].
            if ("SET_LULLABY_PLAY".equals(info.getREQUEST_CMD()) || "GET_LULLABY_LIST".equals(info.getREQUEST_CMD())) {
                if (musicList != null && !musicList.isEmpty()) {
                    musicList.clear();
                }
                if (musicList == null) {
                    musicList = new ArrayList<>();
                }
                if (!TextUtils.isEmpty(info.getMusic0())) {
                    musicList.add(info.getMusic0());
                }
                if (!TextUtils.isEmpty(info.getMusic1())) {
                    musicList.add(info.getMusic1());
                }
                if (!TextUtils.isEmpty(info.getMusic2())) {
                    musicList.add(info.getMusic2());
                }
                if (!TextUtils.isEmpty(info.getMusic3())) {
                    musicList.add(info.getMusic3());
                }
                if (!TextUtils.isEmpty(info.getMusic4())) {
                    musicList.add(info.getMusic4());
                }
                if (!TextUtils.isEmpty(info.getMusic5())) {
                    musicList.add(info.getMusic5());
                }
            }

            // Pushes the current play state to both controllers, and to the list row, once the
            // lullaby list reply arrives.
            if ("GET_LULLABY_LIST".equals(info.getREQUEST_CMD())) {
                if (lullabyController != null && !TextUtils.isEmpty(currentMusic) && !TextUtils.isEmpty(musicState)) {
                    lullabyController.refreshPlaying(currentMusic,musicState);
                }
                if (fmController != null && !TextUtils.isEmpty(curAlbum) && !TextUtils.isEmpty(musicState)) {
                    fmController.updatePlaying(curAlbum,musicState);
                }
                // Uses curPlayId here, while initRecyclerView passes playId.
                updateItemProgress(curPlayId,musicState);
            }
        }
        // Removes the sticky reply so it is not redelivered when a subscriber registers later.
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * 获取FM列表
     */
    private void loadFmList(String deviceId,String fmId) {
        // Path and number are passed as they stand to ServerConfig to build the request URL.
        final String url = ServerConfig.getServerPath("app/baby/fm/v20201030/getFmVoiceInfos", 260);

        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(DeviceRequestParams.signFmPage(deviceId, "100", "0",fmId)), new BaseCallback<FMListBean>() {

            @Override
            public void onError(Call call, IOException e) {
                // A network failure only shows a toast, and the list stays empty.
                ToastUtil.showCenter(currentActivity, currentActivity.getResources().getString(R.string.failed_to_get_data));
            }

            @Override
            public void onSuccess(FMListBean response) {
                if (response == null) {
                    ToastUtil.showCenter(currentActivity, currentActivity.getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                // Result 500713 sends the user to login, 1 means success, and any other value is
                // shown as an error code.
                if (500713 == response.getIs_success()) {
                    Router.jumpToLogin(currentActivity,true,true);
                } else if (1 == response.getIs_success()) {
                    // Null data becomes an empty list. The ids are collected after the reversal so
                    // fmIdList indices match the displayed rows.
                    fmList = response.getData() != null ? response.getData() : new ArrayList<>();
                    Collections.reverse(fmList);

                    if (!fmList.isEmpty()){
                        for(int i = 0;i < fmList.size();i++){
                            fmIdList.add(fmList.get(i).getVoiceId());
                        }
                    }
                    initRecyclerView();
                } else {
                    ToastUtil.showErrorCode(currentActivity, response.getIs_success());
                }
            }
        });
    }

    /**
     * Builds a new adapter over fmList on each successful load.
     */
    private void initRecyclerView(){
        adapter = new FmListAdapter(fmList);
        recyclerView.setLayoutManager(new LinearLayoutManager(currentActivity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        //音乐播放状态切换
        adapter.setOnItemChildClickListener(this::onItemChildClick);

        // When a track is already known, the matching row is marked at once instead of waiting for
        // the next reply.
        if (!TextUtils.isEmpty(currentMusic)){
            updateItemProgress(playId,musicState);
        }
    }

    private void onItemChildClick(BaseQuickAdapter baseAdapter, View v, int position) {

        // The adapter's data is cast to the item type so the clicked position maps to its FM and
        // voice ids.
        List<FMListBean.FMListDetailBean> list = ScreenUtils.castList(baseAdapter.getData(), FMListBean.FMListDetailBean.class);
        if (v.getId() == R.id.parentLayout) {
            // Same sleeping and speaker checks as the bottom bar, applied before any command is
            // sent.
            if (isSleeping) {
                ToastUtil.showBottom2(currentActivity, getString(R.string.baby_sleeping));
                return;
            }
            if (!TextUtils.isEmpty(babySpeak) && "1".equals(babySpeak)) {
                ToastUtil.showBottom2(currentActivity,currentActivity.getResources().getString(com.bridarex.baselib.R.string.baby_voice_music_tips));
                return;
            }
            // Starts the tapped voice on the device, then opens the detail screen with its
            // position, name and image.
            sendCommand("SET_FM_PLAY," + list.get(position).getFmId() + "," + list.get(position).getVoiceId() + "," + "play");
            EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
            ARouter.getInstance().build("/baby_pro/BabyProFMPlayDetailActivity").
                    withInt("position", position).
                    withStringArrayList("musicList", musicList).
                    withStringArrayList("fmIdList", fmIdList).
                    withString("musicName", list.get(position).getVoiceName()).
                    withString("VoiceImgPath", list.get(position).getVoiceImgPath()).
                    withBoolean("isFm", true).
                    withInt("permissionStatus", permissionStatus).
                    navigation();
        } else if (v.getId() == R.id.item_play_status_pro) {
            //播放暂停FM
            togglePlay(list.get(position).getFmId(),list.get(position).getVoiceName(),list.get(position).getVoiceId());
        }
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Encrypts the text when EncryptUtils enables it for this camera's IP, then sends the bytes to
     * channel 0 with type 800; nothing is sent without a camera.
     */
    private void sendCommand(String cmd) {
        if (camera != null) {
            byte[] command = (EncryptUtils.INSTANCE.encryptIfEnabled(cmd, camera.getIpAddress(), true)).getBytes();
            camera.TK_sendIOCtrlToChannel(0, 800, command);
        }
    }

    /**
     * With musicState "1", a lullaby ("Music" with id "0") is paused, an FM voice equal to
     * curPlayId is paused, and a different voice is played instead, which switches tracks.
     * Otherwise the given item is played. For example, playing voice v2 and tapping v5 sends
     * SET_FM_PLAY with v5 and play.
     */
    private void togglePlay(String curAlbumId,String musicName,String voiceId){
        if (!isSleeping) {
            // Speaker mode "1" blocks play and pause with a tip.
            if (!TextUtils.isEmpty(babySpeak) && "1".equals(babySpeak)) {
                ToastUtil.showBottom2(this, getResources().getString(com.bridarex.baselib.R.string.baby_voice_music_tips));
                return;
            }
            Camera camera = this.camera;
            // Commands go out only while the session and channel 0 are connected; otherwise the
            // offline toast is shown.
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                if ("1".equals(musicState)) {
                    if (("Music").equals(curAlbumId) && ("0").equals(voiceId)) {
                        sendCommand("SET_LULLABY_PLAY," + "pause" + "," + musicName);
                    } else {
                        //暂停
                        if (voiceId.equals(curPlayId)){
                            sendCommand("SET_FM_PLAY," + curAlbumId + "," + voiceId + "," + "pause");
                        }else {
                            sendCommand("SET_FM_PLAY," + curAlbumId + "," + voiceId + "," + "play");
                        }
                    }
                } else {
                    if (("Music").equals(curAlbumId) && ("0").equals(voiceId)) {
                        sendCommand("SET_LULLABY_PLAY," + "play" + "," + musicName);
                    } else {
                        sendCommand("SET_FM_PLAY," + curAlbumId + "," + voiceId + "," + "play");
                    }
                }
                // Follows each command with an online check so the reply refreshes state.
                sendCommand("CHECK_ONLINE");
            } else {
                ToastUtil.showBottom2(this, getResources().getString(R.string.baby_offline));
            }
        } else {
            ToastUtil.showBottom2(this, getString(R.string.baby_sleeping));
        }
    }

    //更新当前Item播放状态和进度条
    public void updateItemProgress(String playId,String musicState){
        if (!fmIdList.isEmpty() && adapter != null){
            for (int i = 0; i < fmIdList.size(); i++) {
                if (playId != null && playId.equals(fmIdList.get(i))) {
                    if (curAlbum.equals(fmId)){
                        adapter.updatePlaying(i,musicState);
                        break;
                    }
                }
            }
        }
    }

}
