/*
 * Lets the user build a video from a template: it takes a source video, fetches a list of PAG
 * templates plus background-music and filter lists from the server, downloads whatever a choice
 * needs into local storage, and pushes that choice into the GL video view. Menu taps go through
 * loadResource, which asks for storage permission, downloads a missing file and calls back with
 * its path or with null on failure; each callback hops to the UI thread before touching views. The
 * chosen template, audio, background colour and filter are kept in fields so the save button can
 * bundle them for the export screen. The first default template starts the player once via
 * initVideoWithPag, and later changes go through replacePagFile, replaceMusic, setFilter and
 * setVideoBackground, while the finished flag tracks play state for the tap-to-toggle behaviour.
 */
package com.bridarex.clips.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.SimFileUtils;
import com.blankj.utilcode.util.FileUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.clips.R;
import com.bridarex.clips.base.ClipsApplication;
import com.bridarex.clips.bean.ClipBackgroundBean;
import com.bridarex.clips.bean.ClipMusicFilterBean;
import com.bridarex.clips.bean.ClipPagBean;
import com.bridarex.clips.bean.MusicFilterFileBean;
import com.bridarex.clips.bean.PagFileBean;
import com.bridarex.device.openGL.ClipVideoView;
import com.bridarex.device.openGL.Type;
import com.bridarex.clips.widget.ClipMenuView;
import com.bridarex.device.widget.popupwindow.ClipVipReviewPopupView;

import app.config.ServerConfig;
import app.permission.PermissionHelper;
import app.reminder.KeyValueSlot;

import media.MediaItem;
import kotlin.Unit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import okhttp3.Call;

import org.libpag.PAGFile;

import org.greenrobot.eventbus.EventBus;

/**
 * 同款模板制作主页
 */
public class ClipTheSameMainActivity extends BaseActivity2 {

    private ImageView iv_play_state; // 播放暂停状态

    private SeekBar video_progress_bar; // 控制视频精度的进度条

    private boolean isUpdateVideoProgress = true; // 拖动进度条时不更新进度

    /**
     * Read from the launch extras; used to build local paths for music and filter files and passed
     * on to the export screen.
     */
    private int deviceType;
    /**
     * Either the extra path as given, when it starts with the file separator, or a local path
     * under the storage root that keeps only the remote file name.
     */
    private String videoPath;
    private ClipVideoView glVideoView;
    // 当前选择的PAG素材id
    private String selectPagId;
    // 当前选择的PAG素材路径
    private String pagPath;
    // 素材可替换图片的下标
    private List<Integer> pagImageIndex;
    // 当前选择的音乐路径
    private String audioPath;
    // pag音频起始播放时间
    private int audioStartPlayTimeS;

    // 底部菜单
    private ClipMenuView clip_menu_tab;
    /**
     * Once filled from the server, index 0 holds null as the "no template" entry, so indexes
     * handed to the menu count that entry.
     */
    private final LinkedList<ClipPagBean> pagBeanList = new LinkedList<>();
    private final List<ClipBackgroundBean> bgBeanList = new ArrayList<>();
    /**
     * Like the music list, gets a leading null "no filter" entry when the server returns any
     * items.
     */
    private final LinkedList<ClipMusicFilterBean> filterBeanList = new LinkedList<>();
    private final LinkedList<ClipMusicFilterBean> musicBeanList = new LinkedList<>();
    // pag视频画面背景颜色
    private int bgColor;
    /**
     * Empty string when the filter is cleared; otherwise the local path of the downloaded filter
     * file.
     */
    private String lutFilterPath;
    /**
     * Only updated when a filter is applied; clearing the filter leaves the last strength in
     * place.
     */
    private float lutSeekValue;
    // 首次选中模板时才初始化视频
    private boolean isFirstPagLoad = true;


    @Override
    public int getLayoutId() {
        return R.layout.activity_clip_the_same_main;
    }

    /**
     * A launch without extras closes the screen at once, before any lists or network requests are
     * set up.
     */
    @Override
    public void initData() {
        super.initData();
        Bundle bundle = getIntent().getExtras();
        if (null == bundle) {
            finish();
            return;
        }
        // Entry 0 is "none", entry 1 is blur and the rest are fixed colours; selectDefaultPag
        // takes entry 1 as the default bgColor and tells the menu to highlight index 1, so this
        // order matters.
        bgBeanList.add(new ClipBackgroundBean(Type.BgType.NONE, "无", -1));
        bgBeanList.add(new ClipBackgroundBean(Type.BgType.BLUR, "虚化", 0));
        bgBeanList.add(new ClipBackgroundBean(Type.BgType.COLOR, "", -11578785));
        bgBeanList.add(new ClipBackgroundBean(Type.BgType.COLOR, "", -16728890));
        bgBeanList.add(new ClipBackgroundBean(Type.BgType.COLOR, "", -9514097));
        bgBeanList.add(new ClipBackgroundBean(Type.BgType.COLOR, "", -9197573));
        bgBeanList.add(new ClipBackgroundBean(Type.BgType.COLOR, "", -19091));
        bgBeanList.add(new ClipBackgroundBean(Type.BgType.COLOR, "", -400725));
        bgBeanList.add(new ClipBackgroundBean(Type.BgType.COLOR, "", -3981762));
        bgBeanList.add(new ClipBackgroundBean(Type.BgType.COLOR, "", -341306));
        bgBeanList.add(new ClipBackgroundBean(Type.BgType.COLOR, "", -4218680));
        isFirstPagLoad = true;
        deviceType = bundle.getInt("deviceType");
        String path = bundle.getString("videoPath");
        // 把原视频拷贝到本地目录
        if (path != null && !path.startsWith(File.separator)) {
            // A path without a leading separator is treated as a remote key, e.g. "a/b/clip.mp4"
            // becomes storageRoot + "/clip.mp4"; videoPath is set now, but the file only appears
            // once the permission is granted and the asynchronous copy ends.
            videoPath = FilePathUtil.getStorageRoot() + File.separator + path.substring(path.lastIndexOf("/") + 1);
            PermissionHelper.requestStorage(this, granted -> {
                if (!granted) return;
                copyVideoFile(path);
            });
        } else {
            videoPath = path;
        }
        // The template list arrives asynchronously; the default template and the player are set up
        // only when the response comes in.
        getPagList(deviceType);

        // 获取背景音乐和滤镜
        getMusicFilterList(0);
        // Two separate requests, type 0 for music and 1 for filters; each fills only its own list,
        // in whatever order they return.
        getMusicFilterList(1);
    }

    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        ImmersionBar.with(this)
                .statusBarColor(R.color.transparent)
                .statusBarDarkFont(false)
                .navigationBarColor(R.color.basis_black)
                .navigationBarDarkIcon(true)
                .autoDarkModeEnable(true, 0.2f)
                .init();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initView() {
        // Wires the bottom menu, the seek bar, its enlarged touch area and the player listener;
        // all selection changes go through the menu listener here.
        super.initView();
        clip_menu_tab = findViewById(R.id.clip_menu_tab);
        clip_menu_tab.setOnClickMenuListener(new ClipMenuView.OnClickMenuListener() {
            @Override
            public void onPagClick(ClipPagBean item) {
                // A null item is the leading "none" entry; an empty path clears the template
                // fields in replacePagFile but leaves the current audio path as it was.
                if (null == item) {
                    replacePagFile(null, null, null, "", 0);
                    return;
                }
                // VIP templates are never applied from here; only the preview popup is shown.
                if (item.isVipRes()) {
                    ToastUtil.showCenter(mActivity, "判断用户是否vip,且vip是否到期");
                    showVipReviewPopup(item);
                    return;
                }
                // If either the template file or its audio file is missing, the template is
                // downloaded first and handlePagAudio then fetches the audio before the template
                // is applied.
                if (!FileUtils.isFileExists(item.getLocalPagPath()) || !FileUtils.isFileExists(item.getLocalAudioPath())) {
                    showLoading(mActivity.getResources().getString(R.string.dialog_src_loading));
                    loadResource(item.getPagName(), item.getLocalPagPath(),
                            obj2 -> onPagResourceDownloaded(item, obj2)
                    );
                    return;
                }
                replacePagFile(item.getId(),
                        item.getLocalPagPath(),
                        item.getEditableImageIndex(),
                        item.getLocalAudioPath(),
                        item.getStartPlay()
                );
            }

            // Last step of the download chain, run on the UI thread after both files are in place.
            public void applyPagSelection(ClipPagBean item) {
                dismissLoading();
                replacePagFile(item.getId(),
                        item.getLocalPagPath(),
                        item.getEditableImageIndex(),
                        item.getLocalAudioPath(),
                        item.getStartPlay()
                );
            }

            // 若模板自带音乐，需先下载模板自带音乐之后再替换对应音乐的下标，否则直接换模板
            public Object onPagResourceDownloaded(ClipPagBean clipPagBean, String str) {
                // A null path means the download failed, and onDownloadFailed hides the loading
                // dialog and shows a toast; the return value is ignored by downloadIfNeeded. The
                // download callback may run off the main thread, hence runOnUiThread.
                if (str == null) return onDownloadFailed();
                runOnUiThread(() -> handlePagAudio(clipPagBean));
                return null;
            }

            public void handlePagAudio(ClipPagBean clipPagBean) {
                // A template with no audio name skips the second download, but its local audio
                // path is still passed to replacePagFile.
                if (!TextUtils.isEmpty(clipPagBean.getAudioName())) {
                    loadResource(clipPagBean.getAudioName(),
                            clipPagBean.getLocalAudioPath(),
                            obj -> onPagFileDownloaded(clipPagBean, obj)
                    );
                    return;
                }

                dismissLoading();
                replacePagFile(clipPagBean.getId(),
                        clipPagBean.getLocalPagPath(),
                        clipPagBean.getEditableImageIndex(),
                        clipPagBean.getLocalAudioPath(),
                        clipPagBean.getStartPlay()
                );

            }

            public Object onPagFileDownloaded(ClipPagBean clipPagBean, String str) {
                if (str == null) return onDownloadFailed();
                runOnUiThread(() -> applyPagSelection(clipPagBean));
                return null;
            }

            @Override
            public void onMusicClick(ClipMusicFilterBean item) {
                // The null "none" entry sends an empty path, which replaceMusic turns into
                // dropping the music.
                if (null == item) {
                    replaceMusic("");
                    return;
                }
                showLoading(mActivity.getResources().getString(R.string.dialog_src_loading));
                // The music entry's file URL is both the download key and, through
                // getPagTemplateFilePath, the basis of its local path.
                loadResource(item.getFileUrl(),
                        item.getLocalPath(),
                        obj -> onMusicDownloaded(obj)
                );
            }

            public void applyMusicSelection(String path) {
                dismissLoading();
                replaceMusic(path);
            }

            // On success the downloaded local path is what becomes the new audio.
            public Object onMusicDownloaded(String str) {
                if (str == null) return onDownloadFailed();
                runOnUiThread(() -> applyMusicSelection(str));
                return null;
            }

            @Override
            public void onBackgroundClick(ClipBackgroundBean item) {
                // Only the colour is applied; the background type of the entry is not used here.
                if (null == item) return;
                setVideoBgColor(item.getColor());
            }

            @Override
            public void onFilterClick(ClipMusicFilterBean item, float seekValue) {
                // 若未选中滤镜
                if (null == item) {
                    // The strength passed along is the menu's, but lutSeekValue keeps its previous
                    // value.
                    lutFilterPath = "";
                    glVideoView.setFilter(lutFilterPath, seekValue);
                    return;
                }
                showLoading(mActivity.getResources().getString(R.string.dialog_src_loading));
                loadResource(item.getFileUrl(),
                        item.getLocalPath(),
                        obj -> onFilterDownloaded(seekValue, obj)
                );
            }

            // 应用滤镜
            private void applyFilter(String path, float seekValue) {
                // Stores path and strength so the save button can pass them to the export screen.
                dismissLoading();
                lutFilterPath = path;
                lutSeekValue = seekValue;
                glVideoView.setFilter(lutFilterPath, lutSeekValue);
            }

            // Same failure and thread handling as the other download callbacks, with the strength
            // carried through the lambda.
            public Object onFilterDownloaded(float seekValue, String path) {
                if (path == null) return onDownloadFailed();
                runOnUiThread(() -> applyFilter(path, seekValue));
                return null;
            }
        });
        glVideoView = findViewById(R.id.glVideoView);
        iv_play_state = findViewById(R.id.iv_playState);

        // 注册点击事件
        setClickViews(R.id.cl_content, R.id.iv_back, R.id.tv_save, R.id.videoPlayerLayout);

        video_progress_bar = findViewById(R.id.video_progress_bar);
        // 设置视频精度进度条监听
        video_progress_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // 开始拖动时，暂停UI中进度条的改变
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isUpdateVideoProgress = false;
            }

            // 拖动结束，开启UI中进度条的改变
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                // Re-enables progress updates, marks the player as running and seeks to a fraction
                // of the bar, e.g. progress 3000 of max 12000 seeks to 0.25.
                isUpdateVideoProgress = true;
                finished = false;
                // 视频跳转到指定位置开始播放
                seekVideo(arg0.getProgress() * 1.0f / arg0.getMax());
            }

            // 进度条值改变时的监听(快进和快退都会触发此回调)
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        // 触摸事件传递给进度条
        RelativeLayout video_progress_bar_parent = findViewById(R.id.video_progress_bar_parent);
        // Widens the seek bar's touch area to 200 px above and below its hit rect, within its left
        // and right edges. The event is rebuilt with x made relative to the bar's left edge and y
        // set to the bar's vertical centre, e.g. hit rect left 40, top 1000, bottom 1040 and a
        // touch at (240, 850) is passed on as (200, 1020). Touches outside that area return false
        // and are not consumed.
        video_progress_bar_parent.setOnTouchListener((view, motionEvent) -> {
            Rect seekRect = new Rect();
            video_progress_bar.getHitRect(seekRect);
            if (motionEvent.getY() >= (seekRect.top - 200) && motionEvent.getY() <= (seekRect.bottom + 200) && motionEvent.getX() >= seekRect.left && motionEvent.getX() <= seekRect.right) {
                motionEvent = MotionEvent.obtain(motionEvent.getDownTime(), motionEvent.getEventTime(), motionEvent.getAction(), motionEvent.getX() - (float) seekRect.left, seekRect.top + (seekRect.height() / 2.0f), motionEvent.getMetaState());
                return video_progress_bar.onTouchEvent(motionEvent);
            }
            return false;
        });

        // 播放状态监听
        glVideoView.setVideoPlayListener(new ClipVideoView.VideoPlayListener() {
            @Override
            public void onStopped(long posUs) {
                finished = true;
                iv_play_state.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPaused() {
                finished = true;
                iv_play_state.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCompleted() {
                finished = true;
                iv_play_state.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(int position, int duration) {
                finished = false;
                iv_play_state.setVisibility(View.GONE);
                // While the user drags, progress and max are left alone so the thumb is not pulled
                // back; the bar takes the player's own position and duration units.
                if (isUpdateVideoProgress) {
                    video_progress_bar.setProgress(position);
                    video_progress_bar.setMax(duration);
                }
                // Reaching the duration is treated as the end of playback even before onCompleted
                // arrives.
                if (position >= duration) {
                    finished = true;
                    iv_play_state.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStart(MediaItem source, long positionUs) {
                finished = false;
                iv_play_state.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception exception) {
                finished = true;
                iv_play_state.setVisibility(View.VISIBLE);
            }
        });
    }

    // 暂停播放
    private void pauseVideo() {
        // The play/pause/seek helpers update finished and the icon right away instead of waiting
        // for the player callback.
        if (glVideoView != null) {
            glVideoView.pause();
            finished = true;
            iv_play_state.setVisibility(View.VISIBLE);
        }
    }

    // 开始播放
    private void playVideo() {
        if (glVideoView != null) {
            glVideoView.play();
            finished = false;
            iv_play_state.setVisibility(View.GONE);
        }
    }

    // 视频跳转到指定进度开始播放
    private void seekVideo(float rate) {
        if (glVideoView != null) {
            glVideoView.seekTo(rate);
            finished = false;
            iv_play_state.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Taps on the registered content view fall through with no action here.
        int viewId = v.getId();
        if (viewId == R.id.iv_back) { // 返回
            finish();
        } else if (viewId == R.id.tv_save) {
            // 保存成片合成
            ClipsApplication.setEglContext(glVideoView.getEglContext());
            pauseVideo();
            Bundle bundle = new Bundle();
            bundle.putInt("deviceType", deviceType);
            bundle.putString("videoPath", videoPath);
            bundle.putInt("viewWidth", glVideoView.getWidth());
            bundle.putInt("viewHeight", glVideoView.getHeight());
            bundle.putString("pagPath", pagPath);
            bundle.putString("selectPagId", selectPagId);
            bundle.putIntegerArrayList("pagImageIndex", (ArrayList<Integer>) pagImageIndex);
            bundle.putString("audioPath", audioPath);
            bundle.putInt("audioStartPlayTimeS", audioStartPlayTimeS);
            bundle.putInt("bgColor", bgColor);
            bundle.putString("lutFilterPath", lutFilterPath);
            bundle.putFloat("lutSeekValue", lutSeekValue);
            ActivityNavigator.startActivity(this, ClipTheSameExportActivity.class, bundle);
        } else if (viewId == R.id.videoPlayerLayout) {
            // A tap on the video first closes an open menu panel; only when no panel is open does
            // it toggle play and pause through finished.
            if (clip_menu_tab.isPanelShowing()) {
                clip_menu_tab.hidePanel();
                return;
            }
            if (finished) {
                playVideo();
            } else {
                pauseVideo();
            }
        }
    }

    @Override
    public void finish() {
        // Posts the "NeedRefresh" event on every way out, including the early finish in initData
        // when extras are missing.
        EventBus.getDefault().post(new KeyValueSlot("NeedRefresh", null));
        super.finish();
    }

    @Override
    public void onDestroy() {
        // Drops the shared GL context and releases the player when the screen is destroyed.
        super.onDestroy();
        ClipsApplication.clearEglContext();
        if (null != glVideoView) {
            glVideoView.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the player's host work together with the activity.
        if (null != glVideoView) {
            glVideoView.onHostPause();
        }
    }

    /**
     * True means the video is not playing, so a tap on the video starts it; it starts as false.
     */
    private boolean finished = false;
    /**
     * Skips onHostResume on the first onResume after creation, so only a resume that follows a
     * pause resumes the player.
     */
    private boolean isFirst = true;

    @Override
    public void onResume() {
        super.onResume();
        if (isFirst) {
            isFirst = false;
        } else if (null != glVideoView) {
            glVideoView.onHostResume();
        }
    }

    // 把原视频拷贝到本地目录
    private void copyVideoFile(String oldPath) {
        // Does nothing if the local copy already exists; after a download with a non-empty result
        // the file is announced to the media scanner.
        String newPath = videoPath;
        if (!FileUtils.isFileExists(newPath)) {
            OssUtils.downFromOSS(oldPath, newPath, result -> {
                if (!TextUtils.isEmpty(result)) FileUtils.notifySystemToScan(videoPath);
                return Unit.INSTANCE;
            });
        }
    }

    // 获取pag模板列表
    private void getPagList(int type) {
        // Sends a signed request; status 1 fills the list, 500713 sends the user to login, and
        // other statuses or network errors change nothing.
        String url = ServerConfig.getServerPath("order/template/getLists", 0);
        Map<String, String> map = new HashMap<>();
        map.put("deviceType", "1");
        OkHttp3Utils.getInstance().postSigned(url, map,
                new JsonCallback<PagFileBean>() {
                    @Override
                    public void onSuccess(PagFileBean result) {
                        if (result == null) {
                            ToastUtil.showCenter(mActivity,
                                    mActivity.getResources().getString(R.string.failed_to_get_data));
                            return;
                        }
                        if (500713 == result.getIs_success()) {
                            Router.jumpToLogin(mActivity, true, true);
                        } else {
                            if (result.getIs_success() == 1) {
                                pagBeanList.clear();
                                pagBeanList.addAll(result.getData());
                                if (!pagBeanList.isEmpty()) {
                                    // Each template gets local paths for its PAG and audio file
                                    // built from the type and the file names.
                                    for (int i = 0, j = pagBeanList.size(); i < j; i++) {
                                        ClipPagBean item = pagBeanList.get(i);
                                        item.setLocalPagPath(
                                                FilePathUtil.getPagTemplateFilePath(type, item.getPagName()));
                                        item.setLocalAudioPath(
                                                FilePathUtil.getPagTemplateFilePath(type, item.getAudioName()));
                                    }
                                    // The null "none" entry is added only when the server returned
                                    // at least one template.
                                    pagBeanList.addFirst(null);
                                }
                                // Called even when the list is empty; it then sets the default
                                // background and returns.
                                selectDefaultPag();
                            }
                        }
                    }

                    // Network failures are ignored, so the menu simply gets no template data.
                    @Override
                    public void onError(Call p1, IOException p2) {
                    }

                });
    }

    // 选中第一个非会员模板并加载
    private void selectDefaultPag() {
        //设置默认背景色
        if (bgBeanList.size() > 1) bgColor = bgBeanList.get(1).getColor();
        int value = 0;
        ClipPagBean selectBean = null;
        if (pagBeanList.isEmpty()) {
            return;
        }
        // Picks the first non-null, non-VIP template; the index counts the leading null, e.g.
        // [null, VIP, free] gives value 2.
        for (int i = 0; i < pagBeanList.size(); i++) {
            ClipPagBean item = pagBeanList.get(i);
            if(item == null){
                continue;
            }
            //直接设置选中第一个
            if(!item.isVipRes()){
                selectBean = item;
                value = i;
                break;
            }
        }
        // If every template is VIP, the player is not started and the menu gets no template data.
        if (null != selectBean){
            // Same two-step download as in the menu listener, going through
            // onDefaultPagDownloaded, loadDefaultPagAudio, onDefaultPagAudioDownloaded and
            // applyDefaultPag.
            if (!FileUtils.isFileExists(selectBean.getLocalPagPath()) || !FileUtils.isFileExists(selectBean.getLocalAudioPath())) {
                showLoading(mActivity.getResources().getString(R.string.dialog_src_loading));
                ClipPagBean finalSelectBean = selectBean;
                int finalValue = value;
                loadResource(selectBean.getPagName(),
                        selectBean.getLocalPagPath(),
                        obj -> onDefaultPagDownloaded(finalSelectBean, finalValue, obj)
                );
                return;
            }
            initVideoWithPag(selectBean.getId(),
                    selectBean.getLocalPagPath(),
                    selectBean.getEditableImageIndex(),
                    selectBean.getLocalAudioPath(),
                    selectBean.getStartPlay());
            // Hands the menu the template list with the chosen index and the background list with
            // index 1 selected.
            clip_menu_tab.setPagBgData(pagBeanList, value, bgBeanList, 1);
        }
    }

    public Object onDefaultPagDownloaded(ClipPagBean clipPagBean, int index, String str) {
        if (str == null) return onDownloadFailed();
        runOnUiThread(() -> loadDefaultPagAudio(clipPagBean, index));
        return null;
    }

    public void loadDefaultPagAudio(ClipPagBean pagBean, int index) {
        // A template with an audio name needs a second download before the player starts.
        if (!TextUtils.isEmpty(pagBean.getAudioName())) {
            loadResource(pagBean.getAudioName(),
                    pagBean.getLocalAudioPath(),
                    obj -> onDefaultPagAudioDownloaded(pagBean, index, obj)
            );
            return;
        }
        dismissLoading();
        // With no audio name the player is started with an empty audio path rather than the
        // template's local audio path.
        initVideoWithPag(pagBean.getId(),
                pagBean.getLocalPagPath(),
                pagBean.getEditableImageIndex(),
                "",
                pagBean.getStartPlay()
        );
        clip_menu_tab.setPagBgData(pagBeanList, index, bgBeanList, 1);
    }

    public Object onDefaultPagAudioDownloaded(ClipPagBean clipPagBean, int index, String str) {
        if (str == null) return onDownloadFailed();
        runOnUiThread(() -> applyDefaultPag(clipPagBean, index));
        return null;
    }

    /**
     * Final step once both files are local; it starts the player and marks the selections in the
     * menu.
     */
    public void applyDefaultPag(ClipPagBean pagBean, int index) {
        dismissLoading();
        initVideoWithPag(pagBean.getId(),
                pagBean.getLocalPagPath(),
                pagBean.getEditableImageIndex(),
                pagBean.getLocalAudioPath(),
                pagBean.getStartPlay()
        );
        clip_menu_tab.setPagBgData(pagBeanList, index, bgBeanList, 1);
    }

    // 判断模板素材本地是否存在，若不存在，则去服务器下载
    private void loadResource(String url, String path, Function<String, Object> callback) {
        PermissionHelper.requestStorage(this, granted -> downloadIfNeeded(path, callback, url, granted));
    }

    /**
     * An existing file is reported at once on the calling thread; otherwise it is fetched from OSS
     * and reported from the download callback.
     */
    public static void downloadIfNeeded(String path, Function<String, Object> callback, String url, boolean granted) {
        if (!granted) return;
        if (FileUtils.isFileExists(path)) {
            callback.apply(path);
        } else {
            if (!FileUtils.isFileExists(path)) {
                OssUtils.downFromOSS(url, path, obj -> onResourceDownloaded(path, callback, obj));
            }
        }
    }

    /**
     * Returns Unit so it can serve as the Kotlin lambda passed to downFromOSS.
     */
    public static Unit onResourceDownloaded(String path, Function<String, Object> callback, String result) {
        // The callback gets null when the download result is empty, so the caller can report a
        // failed download.
        if (!TextUtils.isEmpty(result)) {
            // The file is announced to the media scanner before the caller is given its path.
            FileUtils.notifySystemToScan(path);
            callback.apply(path);
        } else {
            callback.apply(null);
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns null so callbacks can end with it; the UI work is posted, so it may be called from
     * any thread.
     */
    private Object onDownloadFailed() {
        runOnUiThread(() -> {
            dismissLoading();
            ToastUtil.showCenter(mActivity, mActivity.getResources().getString(R.string.failed_to_get_data));
        });
        return null;
    }

    // 获取背景音乐(0)或滤镜(1)列表
    private void getMusicFilterList(int musicType) {
        String url = ServerConfig.getServerPath("order/music/getMusicList", 0);
        Map<String, String> map = new HashMap<>();
        map.put("fileType", String.valueOf(musicType));
        OkHttp3Utils.getInstance().postSignedWithFlag(url, map, true,
                new JsonCallback<MusicFilterFileBean>() {
                    @Override
                    public void onSuccess(MusicFilterFileBean result) {
                        if (result == null) {
                            ToastUtil.showCenter(mActivity, mActivity.getResources().getString(R.string.failed_to_get_data));
                            return;
                        }
                        if (500713 == result.getIs_success()) {
                            Router.jumpToLogin(mActivity, true, true);
                        } else if (result.getIs_success() == 1) {
                            if (musicType == 0) { // 背景音乐
                                musicBeanList.clear();
                                musicBeanList.addAll(result.getData());
                                if (!musicBeanList.isEmpty()) {
                                    for (int i = 0, j = musicBeanList.size(); i < j; i++) {
                                        ClipMusicFilterBean item = musicBeanList.get(i);
                                        // 获取本地存储的背景音乐文件的路径
                                        item.setLocalPath(FilePathUtil.getPagTemplateFilePath(deviceType, item.getFileUrl()));
                                    }
                                    // Music gets a leading null "none" entry and is shown with
                                    // index -1, while filters are shown with index 0, the null "no
                                    // filter" entry, selected.
                                    musicBeanList.addFirst(null);
                                    clip_menu_tab.setMusicData(musicBeanList, -1);
                                }
                            } else if (musicType == 1) { // 滤镜
                                filterBeanList.clear();
                                filterBeanList.addAll(result.getData());
                                if (!filterBeanList.isEmpty()) {
                                    for (int i = 0, j = filterBeanList.size(); i < j; i++) {
                                        ClipMusicFilterBean item = filterBeanList.get(i);
                                        // 获取本地存储的滤镜文件的路径
                                        item.setLocalPath(FilePathUtil.getPagTemplateFilePath(deviceType, item.getFileUrl()));
                                    }
                                    filterBeanList.addFirst(null);
                                    clip_menu_tab.setFilterData(filterBeanList, 0);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, IOException e) {
                    }

                });
    }

    /**
     * Builds the extras that initData reads; videoPath may be a local path or a remote key.
     */
    public static void start(Context context, int deviceType, String videoPath) {
        Bundle bundle = new Bundle();
        bundle.putInt("deviceType", deviceType);
        bundle.putString("videoPath", videoPath);
        ActivityNavigator.startActivity(context, ClipTheSameMainActivity.class, bundle);
    }

    // 首次加载视频和PAG素材
    private void initVideoWithPag(String pagId, String path, String imageIndex, String audioPath, int startPlay) {
        if (isFirstPagLoad) {
            isFirstPagLoad = false;
            selectPagId = pagId;
            pagPath = path;
            pagImageIndex = parseImageIndex(imageIndex);
            this.audioPath = audioPath;
            audioStartPlayTimeS = startPlay;
            glVideoView.initPlayer(videoPath, PAGFile.Load(pagPath), pagImageIndex, this.audioPath, audioStartPlayTimeS, 0);
        }
    }

    // 替换视频PAG素材
    private void replacePagFile(String pagId, String path, String imageIndex, String filePath, int startPlay) {
        if (TextUtils.isEmpty(path)) {
            pagPath = null;
            selectPagId = null;
            pagImageIndex = null;
        } else {
            pagPath = path;
            selectPagId = pagId;
            pagImageIndex = parseImageIndex(imageIndex);
            audioPath = filePath;
            audioStartPlayTimeS = startPlay;
        }
        glVideoView.setPagFile(PAGFile.Load(pagPath), pagImageIndex, audioPath, audioStartPlayTimeS);
    }

    // 替换视频PAG素材上背景音乐
    private void replaceMusic(String musicPath) {
        // A non-empty path plays from 0 s; an empty path drops the audio only while a template is
        // set. With no template the current audio path is sent to the player again unchanged.
        if (!TextUtils.isEmpty(musicPath)) {
            audioPath = musicPath;
            audioStartPlayTimeS = 0;
        } else if (!TextUtils.isEmpty(pagPath)) {
            audioPath = "";
            audioStartPlayTimeS = 0;
        }
        glVideoView.setMusic(audioPath, audioStartPlayTimeS);
    }

    // 设置视频PAG画面背景颜色
    private void setVideoBgColor(int bgColor1) {
        // Stored so the chosen colour reaches the export screen.
        bgColor = bgColor1;
        glVideoView.setVideoBackground(bgColor1);
    }

    // 显示会员模板预览弹窗
    private void showVipReviewPopup(ClipPagBean item) {
        // Stops a second popup from opening while one is already showing.
        if (null != vipReviewPopupView && vipReviewPopupView.isShow()) return;

        ClipVipReviewPopupView clipVipReviewPopupView = new ClipVipReviewPopupView(this, item.getLocalPagPath(), (view, position, data) -> dismissVipReviewPopup(view, position, data));
        vipReviewPopupView = new XPopup.Builder(this)
                .hasShadowBg(true)
                .enableDrag(false)
                .asCustom(clipVipReviewPopupView)
                .show();
    }

    // 关闭会员模板预览弹窗
    private void dismissVipReviewPopup(View view, int position, Object data) {
        // The position and data from the popup are not used; the click only closes it.
        vipReviewPopupView.dismiss();
    }

    /**
     * Holds the last popup shown; it stays null until the first VIP template is tapped.
     */
    BasePopupView vipReviewPopupView;

    // 逗号分隔的字符串转整数列表
    private List<Integer> parseImageIndex(String s) {
        // Splits on commas, skips empty parts and logs and drops non-numbers, e.g. "0,2,,x,5"
        // gives [0, 2, 5]; null or empty input gives an empty list.
        List<Integer> imageIndexList = new ArrayList<>();
        if (TextUtils.isEmpty(s)) return imageIndexList;

        String[] s1 = s.split(",");
        for (String str : s1) {
            if (!TextUtils.isEmpty(str)) {
                try {
                    imageIndexList.add(Integer.parseInt(str));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return imageIndexList;
    }
}
