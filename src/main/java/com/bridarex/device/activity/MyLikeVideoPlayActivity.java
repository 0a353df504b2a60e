/*
 * Plays one liked or moment video full screen with a background music track and lets the user save
 * it, share it, like or unlike it, delete it, or open it in the clip editor. initView reads the
 * launch extras, binds the views, builds the music list and sets the like icon, then asks for
 * storage permission. Once permission is granted, startPlayback uses the cached local file or
 * downloads it into localDir, and playRandomMusic posts a message to the main-thread handler to
 * load the video with a track. Saving and sharing both go through mergeBgm, which mixes the track
 * into a BGM_ file, and handleDownloadFinished then copies it to the album or opens the share
 * dialog. finish sets needRefresh, so the next onPause releases the player and deletes the merged
 * files.
 */
package com.bridarex.device.activity;

import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.ScreenUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.baselib.base.AIoTProTraitVideoPlayer;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.base.BaseVolumeActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.DialogFactory;
import com.bridarex.baselib.util.FileSizeUtil;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.bridarex.baselib.util.ShareUtils2;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.clips.activity.ClipTheSameMainActivity;
import com.bridarex.device.R;
import com.bridarex.device.bean.MusicSelectBean;
import com.bridarex.device.util.RequestParamUtil;
import com.bridarex.device.widget.popupwindow.MusicListPopup;
import com.tencent.mmkv.MMKV;

import app.config.AppConstants;
import app.config.ServerConfig;
import app.config.StoragePaths;
import app.permission.PermissionHelper;
import app.reminder.KeyValueSlot;
import app.reminder.LikeEvent;
import helper.CloudHelper;
import mixer.AudioMixer;

import kotlin.Unit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

/**
 * Also receives the playback callbacks of the CloudHelper built in initView, which registers this
 * activity as its listener.
 */
public class MyLikeVideoPlayActivity extends BaseVolumeActivity implements CloudHelper.PlaybackPresenterListener {
    public AIoTProTraitVideoPlayer player;
    public ImageView backIv, downIv, musicIv, forwardIv, setIv,likeIv,clipIv;
    /**
     * selectIds is the record id sent in like and delete requests, and selectUrl, secretName and
     * the other strings below are forwarded unchanged in the like request.
     */
    public String secretName, deviceId, selectIds,selectUrl;
    /**
     * status is "1" when the video is liked and "2" when it is not; flag picks how setupLikeState
     * reads that state ("like" or "moment"); localVideoPath is the file the player loads; musicUrl
     * is the path of the chosen track.
     */
    public String musicUrl, localDir, localVideoPath, videoUrl,status,likeId,flag,createTime,userUid,thumbnail;
    /**
     * A collect value of 1 hides the like icon and blocks liking; a permissionStatus other than 0
     * hides the delete button.
     */
    public int deviceType, permissionStatus,collect;
    /**
     * When isLocalCache is true, videoUrl is already a local file path. needRefresh is true only
     * between finish and the next onResume, and it gates the teardown in onPause. hasDownloadFile
     * is returned to the caller in the result intent.
     */
    public boolean isLocalCache, needRefresh, hasDownloadFile;
    /**
     * The mute state: isVolumeMute returns it, onMuteStatusChanged
     * writes it, and onResume reapplies it.
     */
    public boolean isMute = false;

    /**
     * 音乐列表
     */
    public final List<MusicSelectBean> musicList = new ArrayList<>();

    /**
     * 选中的音乐ID
     */
    public int musicId = 100000;

    /**
     * Loading indicator; showLoading and hideLoading work on it through posts, so callers on any
     * thread reach the UI thread.
     */
    public ProgressBar progressBar;
    /**
     * The music picker popup, kept so that a second tap on the music button closes it.
     */
    public BasePopupView popupView;
    /**
     * Created in initView and released in the onPause teardown.
     */
    public CloudHelper immersionHelper;
    /**
     * Message codes for handler: EVENT_PAUSE loads the video with no music, EVENT_SHOW_DIALOG only
     * shows the loading indicator, and EVENT_CLOSE_DIALOG loads the video with musicUrl.
     */
    private static final int EVENT_SHOW_DIALOG = 2;
    private static final int EVENT_CLOSE_DIALOG = 3;
    private static final int EVENT_PAUSE = 1;

    /**
     * Static accessors let the anonymous callbacks in toggleLike, deleteVideo and mergeBgm reach
     * this activity's fields; each context getter returns the same inherited seekToTarget field.
     */
    public static  String getCreateTime(MyLikeVideoPlayActivity activity) {
        return activity.createTime;
    }

    public static  BaseActivity2 getLikeRouterContext(MyLikeVideoPlayActivity activity) {
        return activity.seekToTarget;
    }

    public static  BaseActivity2 getDeleteRouterContext(MyLikeVideoPlayActivity activity) {
        return activity.seekToTarget;
    }

    public static  BaseActivity2 getDeleteToastContext(MyLikeVideoPlayActivity activity) {
        return activity.seekToTarget;
    }

    public static  BaseActivity2 getNoNetToastContext(MyLikeVideoPlayActivity activity) {
        return activity.seekToTarget;
    }

    public static  BaseActivity2 getShareContext(MyLikeVideoPlayActivity activity) {
        return activity.seekToTarget;
    }

    public static  BaseActivity2 getAddHomeToastContext(MyLikeVideoPlayActivity activity) {
        return activity.seekToTarget;
    }

    public static  BaseActivity2 getAddHomeErrorToastContext(MyLikeVideoPlayActivity activity) {
        return activity.seekToTarget;
    }

    public static  BaseActivity2 getMergeFailToastContext(MyLikeVideoPlayActivity activity) {
        return activity.seekToTarget;
    }

    public static  BaseActivity2 getMessageToastContext(MyLikeVideoPlayActivity activity) {
        return activity.seekToTarget;
    }

    public static  String getDeviceId(MyLikeVideoPlayActivity activity) {
        return activity.deviceId;
    }

    public static  String getStatus(MyLikeVideoPlayActivity activity) {
        return activity.status;
    }

    public static  String getVideoUrl(MyLikeVideoPlayActivity activity) {
        return activity.videoUrl;
    }

    public static  void setHasDownloadFile(MyLikeVideoPlayActivity activity,boolean hasDownloadFile) {
        activity.hasDownloadFile = hasDownloadFile;
    }

    public static  void setStatus(MyLikeVideoPlayActivity activity,String status) {
        activity.status = status;
    }

    /**
     * The last argument reaches handleDownloadFinished as its toast switch, and the call goes
     * through runOnUiThread.
     */
    public static  void notifyMusicReady(MyLikeVideoPlayActivity activity,boolean showShareDialog,String path,String targetPath,boolean isLocalCache) {
        activity.dispatchDownloadFinished(showShareDialog,path,targetPath,isLocalCache);
    }

    /**
     * Used after a successful like to save the video with its music to the album.
     */
    public static  void startMergeBgm(MyLikeVideoPlayActivity activity,boolean showShareDialog,boolean isLocalCache) {
        activity.mergeBgm(showShareDialog,isLocalCache);
    }

    public static  String getFlag(MyLikeVideoPlayActivity activity) {
        return activity.flag;
    }

    public static   ImageView getLikeImageView(MyLikeVideoPlayActivity activity) {
        return activity.likeIv;
    }


    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        // Black status and navigation bars with light icons, then both bars are hidden so the
        // video fills the screen.
        ImmersionBar.with(this)
                .statusBarColor(R.color.basis_black)
                .statusBarDarkFont(false)
                .navigationBarColor(R.color.basis_black)
                .navigationBarDarkIcon(false)
                .hideBar(BarHide.FLAG_HIDE_BAR)
                .init();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_mylike_video_play;
    }

    @Override
    public void initView() {
        super.initView();
        // Must run first, because the setIv visibility, setupLikeState and toggleLike all read the
        // flag, permissionStatus, collect, likeId and status it fills.
        readIntentExtras();
        player = findViewById(R.id.momentPlayer);
        backIv = findViewById(R.id.iv_back);
        downIv = findViewById(R.id.downIv);
        musicIv = findViewById(R.id.iv_play_music);
        forwardIv = findViewById(R.id.iv_play_forward);
        likeIv = findViewById(R.id.iv_play_like);
        setIv = findViewById(R.id.iv_set);
        clipIv = findViewById(R.id.iv_clip);
        // Holds both the downloaded source videos and the BGM_ merged files that
        // deleteCombinedVideos removes.
        localDir = StoragePaths.getAppDirectory(this) + File.separator + "Baby/LikeVideo";
        // The delete button is never shown for liked-list entries; other entries show it only when
        // permissionStatus is 0.
        if(TextUtils.equals("like",flag)){
            setIv.setVisibility(View.GONE);
        }else {
            if (permissionStatus != 0) {
                setIv.setVisibility(View.GONE);
            } else {
                setIv.setVisibility(View.VISIBLE);
            }
        }
        progressBar = findViewById(R.id.loading);
        bindClickListeners();
        // Must come before playback starts, because playRandomMusic indexes musicList.
        initMusicList();
        setupLikeState();
        // Playback starts only through onAuthorized, so a refused permission leaves the player
        // without a video.
        PermissionHelper.requestStorage(this, this::onAuthorized);
        immersionHelper = new CloudHelper(this);
        immersionHelper.setListener(this);
    }

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // With no extras, every field keeps its default (null strings, 0 ints, false) and userUid
        // stays unread, so toggleLike will later return early.
        if (extras == null) {
            return;
        }

        isLocalCache=extras.getBoolean("isLocalCache",false);
        selectUrl=  extras.getString("selectUrl");
        thumbnail=  extras.getString("thumbnail");
        secretName=  extras.getString("secretName");
        selectIds =  extras.getString("selectIds");
        deviceId =  extras.getString("deviceId");
        videoUrl =  extras.getString("videoUrl");
        status =  extras.getString("status");
        likeId =  extras.getString("likeId");
        deviceType =  extras.getInt("deviceType");
        flag = extras.getString("flag");
        permissionStatus = extras.getInt("permissionStatus");
        // Defaults to the current field value, which is 0 at this point.
        collect = extras.getInt("collect",collect);
        createTime = extras.getString("createTime");
        userUid = SpUtils.getString(seekToTarget, "USERUID");

    }

    private void bindClickListeners() {
        player.setPlayerListener(playerListener);
        backIv.setOnClickListener(this);
        downIv.setOnClickListener(this);
        musicIv.setOnClickListener(this);
        forwardIv.setOnClickListener(this);
        likeIv.setOnClickListener(this);
        setIv.setOnClickListener(this);
        clipIv.setOnClickListener(this);
    }

    /**
     * A cached entry plays straight from videoUrl; otherwise the loading indicator stays up until
     * a download callback triggers playRandomMusic.
     */
    public final void startPlayback() {
        if (isLocalCache) {
            localVideoPath=videoUrl;
            playRandomMusic();
        } else {
            showLoading();
            downloadVideo(videoUrl);
        }
    }

    public final Handler.Callback messageCallback = this::handleMessage;

    /**
     * Bound to the main looper so that messages sent from download or mixer callbacks touch the
     * player on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), messageCallback);

    /**
     * Returns false, so the Handler's own handleMessage is also called after each case.
     */
    private boolean handleMessage(Message message) {
        switch (message.what) {
            case EVENT_PAUSE:
                hideLoading();
                // An empty music path loads the video without background music.
                player.setUpVideo(localVideoPath, "", false);
                player.setBackgroundMusic("");
                break;
            case EVENT_SHOW_DIALOG:
                showLoading();
                break;
            case EVENT_CLOSE_DIALOG:
                hideLoading();
                player.setUpVideo(localVideoPath, "", false);
                player.setBackgroundMusic(musicUrl);
                break;
        }
        return false;
    }

    public final AIoTProTraitVideoPlayer.PlayerListener playerListener = new AIoTProTraitVideoPlayer.PlayerListener() {
        @Override
        public void onPlayStateChanged(boolean isPlaying) {

        }

        @Override
        public void onComplete() {
        }
    };

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int viewId = v.getId();
        if(viewId==R.id.iv_back){
            finish();
        }else if(viewId == R.id.downIv){
            player.pauseVideo();
            showLoading();
            mergeBgm(false, true);
        }else if(viewId == R.id.iv_set){
            showMoreDialog();
        }else if(viewId == R.id.iv_play_music){
            showMusicPicker();
        }else if(viewId == R.id.iv_play_forward){
            ToastUtil.showBottom2(seekToTarget, getString(R.string.ssdk_oks_sharing));
            //分享
            player.pauseVideo();
            // The merged file is shared instead of copied to the album.
            mergeBgm(true, true);
        }else if(viewId == R.id.iv_play_like){
            // When collect is 1, like and unlike are both refused.
            if(collect==1){
                ToastUtil.showBottom2(this, getResources().getString(R.string.share_accout_no_permission));
                return;
            }
            // A cached entry makes no server request: it passes the bare file name to
            // downloadDiaryPic and closes the screen.
            if (isLocalCache){
                RequestParamUtil.downloadDiaryPic(this, true, false, videoUrl.substring(videoUrl.lastIndexOf("/") + 1), createTime, "", null);
                finish();
            }else{
                // Sends the opposite of the current state: status "1" gives operate "2" (unlike),
                // and anything else gives "1" (like).
                String operate=("1".equals(status)) ? "2" : "1";
                toggleLike(selectIds, operate);
            }
        }else if(viewId == R.id.iv_clip){
            ClipTheSameMainActivity.start(seekToTarget,deviceType,localVideoPath);
        }


    }

    @Override
    public void onStopPlayer() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // Without finish, needRefresh is false, so leaving the screen temporarily keeps the player
        // and the merged files.
        if (needRefresh) {
            musicList.clear();
            // Drops queued EVENT_ messages so none of them reaches the player after it is nulled
            // below.
            handler.removeCallbacksAndMessages(null);
            if (player.getMediaPlayer() != null) {
                player.getMediaPlayer().release();
            }
            if (player != null) {
                player.releaseVideo();
                player = null;
            }
            deleteCombinedVideos();
            immersionHelper.release();
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void finish() {
        // Set before super.finish so that the onPause which follows runs the full teardown.
        needRefresh = true;
        EventBus.getDefault().post(new KeyValueSlot("NeedRefresh", null));
        // 传递是否下载文件
        Intent intent = new Intent();
        // Tells the caller whether a file was saved to the album during this visit.
        intent.putExtra("hasDownloadFile", hasDownloadFile);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancels any teardown request, so coming back keeps the player alive.
        needRefresh = false;
        // Reapplies the mute state saved by onMuteStatusChanged.
        setAppMute(isMute);
        if (player != null && player.getIjkMediaPlayer() != null && !player.getIjkMediaPlayer().isPlaying()) {
            player.resumeVideo();
            player.setPaused(false);
        }
    }

    public final void addMusicItem(int id, int nameRes, int drawableRes) {
        MusicSelectBean bean = new MusicSelectBean();
        bean.setTitle(seekToTarget.getResources().getString(nameRes));
        bean.setId(id);
        bean.setDrawableRes(drawableRes);
        // The track file name comes from the id, so id 3 gives MUSIC_DIR/3s.mp3; mergeBgm later
        // strips ".mp3" to get "3s".
        bean.setMusicUrl(AppConstants.MUSIC_DIR + File.separator + id + "s.mp3");
        musicList.add(bean);
    }

    public final void dispatchDownloadFinished(boolean showShareDialog, String path, String targetPath, boolean showToast) {
        // Runs the handler on the UI thread whichever thread calls it; a call from the UI thread
        // runs at once.
        runOnUiThread(() -> handleDownloadFinished(showShareDialog, path, targetPath, showToast));
    }

    /**
     * 删除合成的文件
     */
    public final void deleteCombinedVideos() {
        // listFiles returns null when localDir does not exist, so there is nothing to delete.
        File[] listFiles = new File(localDir).listFiles();
        if (listFiles == null) {
            return;
        }
        try {
            for (File subFile : listFiles) {
                // Only merged outputs carry the BGM_ prefix, so downloaded source videos stay
                // cached for the next visit.
                if (subFile.getName().startsWith("BGM_")) {
                    boolean result = subFile.delete();
                    LogUtils2.infoTagged("OSS", "删除文件" + (result ? "成功" : "失败"));
                }
            }
        } catch (Exception e) {
            LogUtils2.debugTagged("OSS", "删除文件失败" + e.getMessage());
        }
    }

    public final void downloadVideo(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The cache file takes the last path segment of the URL, so ".../a/clip_x.mp4" is stored
        // as localDir/clip_x.mp4.
        localVideoPath = localDir + File.separator + url.substring(url.lastIndexOf("/") + 1);
        boolean isFileExist = com.blankj.utilcode.util.FileUtils.isFileExists(localVideoPath);
        if (!isFileExist) {
            // The empty file is created before the download starts; if a download leaves it at or
            // below the size threshold, the next visit deletes it and fetches it again.
            com.blankj.utilcode.util.FileUtils.createOrExistsFile(localVideoPath);
            OssUtils.downFromOSS(url, localVideoPath, this::onVideoDownloaded);
        } else {
            // 已存在的文件大于100时直接播放，否则删除后重新下载
            if (FileSizeUtil.getFileSize(localVideoPath, 2) > 100) {
                playRandomMusic();
            } else {
                com.blankj.utilcode.util.FileUtils.delete(localVideoPath);
                com.blankj.utilcode.util.FileUtils.createOrExistsFile(localVideoPath);
                OssUtils.downFromOSS(url, localVideoPath, this::onBgmSourceDownloaded);
            }
        }
    }

    public final void initMusicList() {
        // Ids run 1 to 12 in list order, so a track's index is its id minus one, which
        // playRandomMusic relies on.
        addMusicItem(1, R.string.music_name_1, R.drawable.muisc_cover_1);
        addMusicItem(2, R.string.music_name_2, R.drawable.muisc_cover_2);
        addMusicItem(3, R.string.music_name_3, R.drawable.muisc_cover_3);
        addMusicItem(4, R.string.music_name_4, R.drawable.muisc_cover_4);
        addMusicItem(5, R.string.music_name_5, R.drawable.muisc_cover_5);
        addMusicItem(6, R.string.music_name_6, R.drawable.muisc_cover_6);
        addMusicItem(7, R.string.music_name_7, R.drawable.muisc_cover_7);
        addMusicItem(8, R.string.music_name_8, R.drawable.muisc_cover_8);
        addMusicItem(9, R.string.music_name_9, R.drawable.muisc_cover_9);
        addMusicItem(10, R.string.music_name_10, R.drawable.muisc_cover_10);
        addMusicItem(11, R.string.music_name_11, R.drawable.muisc_cover_11);
        addMusicItem(12, R.string.music_name_12, R.drawable.muisc_cover_12);
    }

    // 从前四首音乐中随机选一首播放
    public final void playRandomMusic() {
        int[] arr = {0, 1, 2, 3};
        Random random = new Random();
        // Only indexes 0 to 3 can come out, so a first playback uses one of tracks 1 to 4.
        int num = arr[random.nextInt(arr.length)];
        musicUrl = musicList.get(num).getMusicUrl();
        // The index maps back to the id, so index 2 gives musicId 3, matching musicList.get(2).
        musicId = num + 1;
        handler.sendEmptyMessage(EVENT_CLOSE_DIALOG);
    }

    public final void setupLikeState() {
        // Switches the player to music mode, makes its bottom bar transparent and hides its
        // built-in download button, because downIv takes over that role.
        player.setMusicVideoPlayMode(true);
        player.getBottomLayout().setBackgroundColor(getResources().getColor(R.color.zero_percent_transparent, null));
        player.getDownload().setVisibility(View.GONE);
        player.setMusicPlayState();

        // The icon is hidden when flag is empty or collect is 1; a flag other than "like" or
        // "moment" leaves both the icon and status unchanged.
        if(!TextUtils.isEmpty(flag)&&collect!=1){
            if(flag.equals("like")){
                // A liked-list entry counts as liked exactly when it carries a likeId.
                if (!TextUtils.isEmpty(likeId)) {
                    status="1";
                    likeIv.setImageResource(R.drawable.iv_play_like);
                } else {
                    status="2";
                    likeIv.setImageResource(R.drawable.iv_play_unlike);
                }
            }else if (flag.equals("moment")){
                // A moment entry keeps its passed status only when that status is "1"; any other
                // value becomes "2".
                if (!TextUtils.isEmpty(status) && "1".equals(status)) {
                    status="1";
                    likeIv.setImageResource(R.drawable.iv_play_like);
                }else {
                    status="2";
                    likeIv.setImageResource(R.drawable.iv_play_unlike);
                }
            }
        }else{
            likeIv.setVisibility(View.GONE);
        }
    }

    public final void showShareDialog(String path) {
        List<String> shareList = new ArrayList<>();
        shareList.add(getResources().getString(R.string.share_wechat));
        // The dialog offers a single option, the WeChat label, and passes the chosen label to
        // shareToPlatform.
        final Dialog dialog = DialogFactory.getInstance().createShareDialog(this, shareList, tips -> shareToPlatform(path, tips));
        dialog.setOnDismissListener(dialog1 -> dismissDialog(dialog, dialog1)
        );
        dialog.show();
    }

    public final void shareToPlatform(String path,String content){
        // Matches the label text against the string resources: WeChat shares with type 1, moments
        // with type 2, and any other label does nothing.
        if (content.equals(getResources().getString(R.string.share_wechat))){
            ShareUtils2.shareVideo(seekToTarget, new File(path), 1);
        }else if (content.equals(getResources().getString(R.string.share_moment))){
            ShareUtils2.shareVideo(seekToTarget, new File(path), 2);
        }
    }

    /**
     * 操作点赞/取消点赞
     */
    public final void toggleLike(String id, String operate) {
        // If the context, user id, device id or record id is missing, no request is sent and no
        // loading dialog is shown.
        if (seekToTarget == null) {
            return;
        }
        if (TextUtils.isEmpty(userUid) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(id)) {
            return;
        }
        showLoadingDialog();
        String opearing = "1";
        // Device type 22 sends "2" as the opearing parameter; every other type sends "1".
        if (deviceType == 22) {
            opearing = "2";
        }
        HashMap<String, String> params = RequestParamUtil.buildMarvellousParams(id, likeId, operate, userUid, deviceId, opearing, "",createTime,thumbnail, selectUrl, secretName, videoUrl);
        String url = RequestParamUtil.getLikePicPath();
        OkHttp3Utils.getInstance().postSigned(url, params, new JsonCallback<BaseBean>() {
            @Override
            public void onSuccess(BaseBean responseBean) {
                dismissLoadingDialog();
                if (responseBean == null) {
                    ToastUtil.showCenter(getNoNetToastContext(MyLikeVideoPlayActivity.this)
                            , getResources().getString(R.string.failed_to_get_data));
                    return;
                }

                // 500713 sends the user to the login page, 1 means success, and any other code
                // shows the server's message.
                if (500713 == responseBean.getIs_success()) {
                    Router.jumpToLogin(getLikeRouterContext(MyLikeVideoPlayActivity.this), true, true);
                } else if (1 == responseBean.getIs_success()) {
                    // Both flag branches do the same work: they store operate as the new status,
                    // swap the icon and post a LikeEvent carrying operate, so list screens can
                    // update.
                    if (getFlag(MyLikeVideoPlayActivity.this).equals("like")){
                        if ("1".equals(operate)) {
                            setStatus(MyLikeVideoPlayActivity.this,"1");
                            getLikeImageView(MyLikeVideoPlayActivity.this).setImageResource(R.drawable.iv_play_like);
                            EventBus.getDefault().post(new LikeEvent(false, true,getDeviceId(MyLikeVideoPlayActivity.this), 0, id, "1"));
                        }else{
                            setStatus(MyLikeVideoPlayActivity.this,"2");
                            getLikeImageView(MyLikeVideoPlayActivity.this).setImageResource(R.drawable.iv_play_unlike);
                            EventBus.getDefault().post(new LikeEvent(false, true,getDeviceId(MyLikeVideoPlayActivity.this), 0, id, "2"));
                        }
                    }else if (getFlag(MyLikeVideoPlayActivity.this).equals("moment")){
                        if ("1".equals(operate)) {
                            setStatus(MyLikeVideoPlayActivity.this,"1");
                            getLikeImageView(MyLikeVideoPlayActivity.this).setImageResource(R.drawable.iv_play_like);
                            EventBus.getDefault().post(new LikeEvent(false, true,getDeviceId(MyLikeVideoPlayActivity.this), 0, id, "1"));
                        }else{
                            setStatus(MyLikeVideoPlayActivity.this,"2");
                            getLikeImageView(MyLikeVideoPlayActivity.this).setImageResource(R.drawable.iv_play_unlike);
                            EventBus.getDefault().post(new LikeEvent(false, true,getDeviceId(MyLikeVideoPlayActivity.this), 0, id, "2"));
                        }
                    }
                    // Called after every successful request; its third argument is true only when
                    // the video is now liked.
                    RequestParamUtil.downloadDiaryPic(getShareContext(MyLikeVideoPlayActivity.this),true, TextUtils.equals("1", getStatus(MyLikeVideoPlayActivity.this)),getVideoUrl(MyLikeVideoPlayActivity.this),getCreateTime(MyLikeVideoPlayActivity.this),"", getDeviceId(MyLikeVideoPlayActivity.this).getBytes());
                    if (TextUtils.equals("1", getStatus(MyLikeVideoPlayActivity.this))) {
                        setHasDownloadFile(MyLikeVideoPlayActivity.this, true);
                    }
                    // 是否需要合成保存，需要显示加入桌面提示
                    MMKV defaultMMKV = MMKV.defaultMMKV();
                    // The setting defaults to true when it has never been stored.
                    boolean isSettingTime = defaultMMKV.decodeBool("time_diary_like_setting", true);
                    if (TextUtils.equals("1", getStatus(MyLikeVideoPlayActivity.this))) {
                        //成功点赞才去添加加入桌面
                        if (isSettingTime) {
                            //需要合成和保存到本地相册
                            startMergeBgm(MyLikeVideoPlayActivity.this,false,false);
                            ToastUtil.showMultiCenter(getAddHomeToastContext(MyLikeVideoPlayActivity.this), getString(R.string.device_add_to_home), getString(R.string.device_add_to_home_tips));
                        } else {
                            //不需要合成和保存到本地相册
                            ToastUtil.showCenter(getAddHomeErrorToastContext(MyLikeVideoPlayActivity.this), getString(R.string.device_add_to_home));
                        }
                    }
                } else {
                    ToastUtil.showCenter(getMessageToastContext(MyLikeVideoPlayActivity.this), responseBean.getMessage());
                }
            }

            @Override
            public void onError(Call call, IOException e) {
                // A failed request only dismisses the dialog and shows the no-network toast;
                // status and the icon keep their old values.
                dismissLoadingDialog();
                ToastUtil.showCenter(getNoNetToastContext(MyLikeVideoPlayActivity.this)
                        , getResources().getString(R.string.no_net));
            }
        });
    }

    public final void mergeBgm(boolean showShareDialog, boolean isLocalCache) {
        // Returns silently when there is no video or no track, without hiding any loading
        // indicator the caller showed.
        if (TextUtils.isEmpty(videoUrl) || TextUtils.isEmpty(musicUrl)) {
            return;
        }
        // Uses the field, not the parameter of the same name: a cached entry reads videoUrl
        // directly, and otherwise the file saved by downloadVideo is used. The parameter only
        // switches the success toast.
        String videoFile = this.isLocalCache ? videoUrl : (localDir + File.separator + videoUrl.substring(videoUrl.lastIndexOf("/") + 1));
        // The sentinel 100000 means no music was chosen, so the source video is saved or shared
        // unmixed, named from the text after the last '_' or '/', so ".../clip_x.mp4" becomes
        // ALBUM_DIR/x.mp4.
        if (musicId == 100000) {
            String musicName = AppConstants.ALBUM_DIR + File.separator + videoUrl.substring(Math.max(videoUrl.lastIndexOf("_"), videoUrl.lastIndexOf("/")) + 1);
            dispatchDownloadFinished(showShareDialog, videoFile, musicName,isLocalCache);
            return;
        }

        String videoName;
        // Takes the text between the last '_' (or, if none, the last '/') and ".mp4", so
        // ".../clip_x.mp4" gives "x".
        if (videoUrl.contains("_")) {
            videoName = videoUrl.substring(videoUrl.lastIndexOf("_") + 1, videoUrl.indexOf(".mp4"));
        } else {
            videoName = videoUrl.substring(videoUrl.lastIndexOf("/") + 1, videoUrl.indexOf(".mp4"));
        }
        String musicName = musicUrl.substring(musicUrl.lastIndexOf("/") + 1).replace(".mp3", "");

        // With track "3s" and video "x", this yields localDir/BGM_3s_x.mp4 as the working file and
        // ALBUM_DIR/BGM_3s_x.mp4 as the album copy.
        String combinePath = localDir + File.separator + "BGM_" + musicName + "_" + videoName + ".mp4";
        String outputPath = AppConstants.ALBUM_DIR + File.separator + "BGM_" + musicName + "_" + videoName + ".mp4";
        // A merged file that already exists is reused only when it is non-empty, so an empty
        // placeholder left by an earlier attempt is mixed again.
        boolean isFileExist = com.blankj.utilcode.util.FileUtils.isFileExists(combinePath)
                && com.blankj.utilcode.util.FileUtils.getFileLength(combinePath) > 0;
        if (!isFileExist) {
            com.blankj.utilcode.util.FileUtils.createOrExistsFile(combinePath);
            // Mixes the track into the video and writes the result to combinePath.
            AudioMixer audioMixer = new AudioMixer(videoFile, musicUrl, combinePath, new AudioMixer.Callback() {

                @Override
                public void onSuccess(String path) {
                    // Goes through dispatchDownloadFinished, so the dialog or the album copy
                    // happens on the UI thread.
                    notifyMusicReady(MyLikeVideoPlayActivity.this,showShareDialog, path, outputPath,isLocalCache);
                }

                @Override
                public void onFailure(Exception e) {
                    // Removes the partial output, so the next attempt mixes again instead of
                    // reusing it.
                    com.blankj.utilcode.util.FileUtils.delete(combinePath);
                    runOnUiThread(this::showMergeFailed);
                }

                public final void showMergeFailed() {
                    hideLoading();
                    ToastUtil.showBottom2(getMergeFailToastContext(MyLikeVideoPlayActivity.this),"合成文件失败");
                }
            });
            // If the mixer cannot start, no callback follows, so the placeholder is removed and
            // the loading indicator is hidden here.
            if (!audioMixer.start()) {
                com.blankj.utilcode.util.FileUtils.delete(combinePath);
                hideLoading();
                ToastUtil.showBottom2(seekToTarget, "合成器开启失败，请重新尝试");
                return;
            }
        } else {
            dispatchDownloadFinished(showShareDialog, combinePath, outputPath,isLocalCache);
        }
    }

    public final void handleDownloadFinished(boolean showShareDialog, String localVideoPath, String targetPath,boolean isLocalCache) {
        // The share path leaves the loading indicator as it is and only opens the dialog on the
        // given file.
        if (showShareDialog) {
            showShareDialog(localVideoPath);
        } else {
            com.blankj.utilcode.util.FileUtils.copy(localVideoPath, targetPath);
            // The media scan makes the copied file appear in the gallery.
            ScreenUtils.scanMediaFile(seekToTarget, targetPath);
            if (isLocalCache){
                ToastUtil.showCenter(seekToTarget, getString(R.string.file_download_success_to_album));
            }
            hideLoading();
            // Reported to the caller by finish.
            hasDownloadFile = true;
        }
    }

    /**
     * Used as the share dialog's dismiss listener; the DialogInterface argument is ignored.
     */
    public static void dismissDialog(Dialog dialog, DialogInterface dialogInterface) {
        dialog.dismiss();
    }

    public final void showLoading() {
        if (progressBar != null) {
            // Posting runs the change on the UI thread even when this is called from a callback
            // thread.
            progressBar.post(this::showProgress);
        }
    }

    public final void hideLoading() {
        if (progressBar != null) {
            // If the indicator is not visible yet, the hide is delayed 500 ms, so a show that
            // showLoading has queued but not yet run is still followed by a hide.
            if (progressBar.isShown()) {
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                progressBar.postDelayed(this::hideProgress, 500);
            }
        }
    }

    public final void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public final void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }


    @Override
    public boolean isVolumeMute() {
        return isMute;
    }

    @Override
    public void onMuteStatusChanged(boolean isMute, int volumeLevel) {
        super.onMuteStatusChanged(isMute, volumeLevel);
        this.isMute = isMute;
    }

    @Override
    public void onPausePlayer() {
        // Skips the pause when the player or its media player does not exist.
        if (player != null && player.getIjkMediaPlayer() != null) {
            player.pauseVideo();
        }
    }

    @Override
    public void onResumePlayer() {

    }

    public final void onAuthorized(boolean granted) {
        // A refusal leaves the screen without a video.
        if (!granted) {
            return;
        }
        startPlayback();
    }

    /**
     * An empty path means the download failed, so no track is chosen and the loading indicator
     * stays. Returns Unit because the download callback expects a Kotlin function.
     */
    public final Unit onVideoDownloaded(String path) {
        if (!TextUtils.isEmpty(path)) {
            playRandomMusic();
        }
        return Unit.INSTANCE;
    }

    /**
     * Behaves like onVideoDownloaded; it handles the re-download of a cached file that was too
     * small.
     */
    public final Unit onBgmSourceDownloaded(String path) {
        if (!TextUtils.isEmpty(path)) {
            playRandomMusic();
        }
        return Unit.INSTANCE;
    }

    private void showMoreDialog() {
        // Only confirming the first option of this dialog deletes the video; see
        // onDeleteConfirmed.
        DialogFactory.getInstance()
                .createDeleteDialog(seekToTarget, this::onDeleteConfirmed)
                .show();

    }

    public final void onDeleteConfirmed(View view, int position, Object item) {
        // Position 0 is the delete option; other positions do nothing.
        if (position == 0) {
            deleteVideo(deviceId, selectIds);
        }
    }

//删除图片或者视频
    public final void deleteVideo(String deviceId,String selectId){
        showLoadingDialog();
        // Other device types keep this v1 endpoint and send empty params; group-one types send
        // device and record ids, and type 22 switches to the v2 endpoint with its own parameter
        // builder.
        String url = ServerConfig.getServerPath("event/marvellous/deleteLists", 0);
        String params="";
        if (ServerConfig.isGroupOne(deviceType)) {
            url = ServerConfig.getServerPath("event/marvellous/deleteLists", 0);
            params = RequestParamBuilder.buildDeviceBabyParams(deviceId,selectId);
        } else  if(deviceType==22){
            url = ServerConfig.getServerPath("event/marvellous/v2/deleteLists", 0);
            params = RequestParamBuilder.buildDevicesBabyParams(deviceId,selectId);
        }
        // The built parameter string is turned into a map before posting.
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(params), new JsonCallback<BaseBean>() {
            @Override
            public void onSuccess(BaseBean responseBean) {
                dismissLoadingDialog();
                if (responseBean == null) {
                    ToastUtil.showCenter(MyLikeVideoPlayActivity.this
                            , getResources().getString(R.string.no_net));
                    return;
                }

                // 500713 sends the user to login, 1 notifies lists that the record is gone and
                // closes the screen, and other codes show the error code.
                if (500713 == responseBean.getIs_success()) {
                    Router.jumpToLogin(getDeleteRouterContext(MyLikeVideoPlayActivity.this), true, true);
                } else if (1 == responseBean.getIs_success()) {
                    //通知列表刷新
                    EventBus.getDefault().post(new LikeEvent(true, false, deviceId, 0, selectId, ""));
                    finish();
                } else {
                    ToastUtil.showErrorCode(getDeleteToastContext(MyLikeVideoPlayActivity.this), responseBean.getIs_success());
                }
            }

            @Override
            public void onError(Call call, IOException e) {
                // A network failure only dismisses the dialog; no message is shown.
                dismissLoadingDialog();
            }
        });
    }

    public final void showMusicPicker() {

        // A tap while the popup is open closes it instead of opening a second one.
        if (popupView != null && popupView.isShow()) {
            popupView.dismiss();
            return;
        }

        // The current musicId is passed so the popup can mark the selection; the sentinel 100000
        // matches none of the twelve tracks.
        popupView = MusicListPopup.show(seekToTarget,
                musicList,
                musicId,
                this::onMusicSelected);
    }

    public final void onMusicSelected(View view, int position, Object item) {

        if (item != null) {
            // Hides the player's status overlay and shows loading until the handler reloads the
            // video.
            player.getVideoStatusView().setVisibility(View.GONE);
            showLoading();
            MusicSelectBean musicSelectBean = (MusicSelectBean) item;
            musicId = musicSelectBean.getId();
            musicUrl = musicSelectBean.getMusicUrl();
            // An id of 0, which none of the twelve tracks built here uses, means no music: it is
            // mapped to the 100000 sentinel, so mergeBgm will skip mixing.
            if (musicId != 0) {
                handler.sendEmptyMessage(EVENT_CLOSE_DIALOG);
            } else {
                musicId = 100000;
                handler.sendEmptyMessage(EVENT_PAUSE);
            }
        } else {
            // A null item is handled like the no-music choice.
            musicId = 100000;
            handler.sendEmptyMessage(EVENT_PAUSE);
        }
    }

}
