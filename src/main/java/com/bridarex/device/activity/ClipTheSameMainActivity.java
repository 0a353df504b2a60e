/*
 * Runs an editing screen that plays one video in a ClipVideoView with a PAG template, background
 * color, LUT filter and music layered on it, and hands the chosen settings to
 * ClipTheSameExportActivity on save. initData reads the launch extras and starts three server
 * requests. When the template list arrives, applyFirstValidPag picks the first non-VIP template
 * and playPagTemplate sets up the player once. Later menu clicks fetch files through
 * downloadResource, ensureFileReady and downloadIfMissing, and each callback posts back with
 * runOnUiThread. The fields pagPath, audioPath, bgColor and lutFilterPath track what was last sent
 * to the view, and onClick exports them.
 */
package com.bridarex.device.activity;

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

import bc.h_2;

import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.SimFileUtils;
import com.blankj.utilcode.util.FileUtils;
import com.bridarex.baselib.util.TaskExecutor;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.device.R;
import com.bridarex.device.base.DeviceApplication;
import com.bridarex.device.bean.ClipBackgroundBean;
import com.bridarex.device.bean.ClipMusicFilterBean;
import com.bridarex.device.bean.ClipPagBean;
import com.bridarex.device.bean.MusicFilterFileBean;
import com.bridarex.device.bean.PagFileBean;
import com.bridarex.device.openGL.ClipVideoView;
import com.bridarex.device.openGL.Type;
import com.bridarex.device.widget.ClipMenuView;
import com.bridarex.device.widget.popupwindow.PopupFactory;

import event.EventMessage;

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

import permission.PermissionHelper;

import kotlin.Unit;

import api.ApiConfig;

import org.greenrobot.eventbus.EventBus;

public class ClipTheSameMainActivity extends BaseActivity2 {

    public ClipVideoView videoView;
    public ImageView playStateIcon;
    public String videoPath;
    public int deviceType;
    public SeekBar progressBar;
    /**
     * False only while the user drags the seek bar, so onPlayTimeChanged stops overwriting the
     * thumb position mid-drag; onStopTrackingTouch sets it back to true.
     */
    public boolean isMoveProgressBar = true;
    /**
     * Static, so every instance of this screen shares it, and onDestroy shuts it down;
     * downloadVideoSource and downloadIfMissing run on its threads.
     */
    public static final TaskExecutor taskExecutor = new TaskExecutor(5, 5, 1000L);
    public String pagPath;
    public int audioStartTime;
    public ClipMenuView menuView;
    public String audioPath;
    public List<Integer> pagImageIndex;
    public String selectPagId;
    public BasePopupView popupView;
    /**
     * Background color last chosen and sent to export; applyFirstValidPag seeds it from bgList
     * index 1.
     */
    public int bgColor;
    /**
     * Server templates, with a null placed at index 0 once data is present; that null is the
     * no-template entry, and onPagClick treats a null selection as clearing the template.
     */
    public final LinkedList<ClipPagBean> pagList = new LinkedList<>();

    public final List<ClipBackgroundBean> bgList = new ArrayList<>();
    public final LinkedList<ClipMusicFilterBean> musicList = new LinkedList<>();
    public final LinkedList<ClipMusicFilterBean> filterList = new LinkedList<>();
    /**
     * Lets onResume skip its first call, which follows the initial creation, so onHostResume only
     * runs after a real onPause.
     */
    public boolean isFirst = true;
    public String lutFilterPath;
    public float lutSeekValue;
    /**
     * Writes pair true with a visible playStateIcon and false with a hidden one;
     * onStopTrackingTouch only sets false and leaves hiding the icon to seekVideo. The
     * player-layout tap chooses between pauseVideo and resumeVideo from this flag.
     */
    public boolean isPlaying = false;
    /**
     * Guards playPagTemplate so setupPlayer runs at most once per initData; later template changes
     * go through setPagTemplate instead.
     */
    public boolean isFirstResUnGet = true;
    private boolean isPagTemplateReady;
    private boolean isVideoReady = true;

    /**
     * The extras written here are the ones initData reads. A videoPath that does not start with
     * the file separator is treated as remote and downloaded.
     */
    public static void launch(Context context, int deviceType, String videoPath) {
        Bundle bundle = new Bundle();
        bundle.putInt("deviceType", deviceType);
        bundle.putString("videoPath", videoPath);
        ActivityNavigator.start(context, ClipTheSameMainActivity.class, bundle);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_clip_the_same_main;
    }

    @Override
    public void initData() {
        super.initData();
        Bundle extras = getIntent().getExtras();
        // Missing extras mean there is no video to edit, so the screen finishes before any list or
        // request is set up.
        if (extras == null) {
            finish();
            return;
        }
        // Index 0 is the no-background entry, index 1 the blur entry, and the rest are fixed
        // colors; applyFirstValidPag and setPagBgData both use index 1 as the default.
        bgList.add(new ClipBackgroundBean(Type.BgType.NONE, "无", -1));
        bgList.add(new ClipBackgroundBean(Type.BgType.BLUR, "虚化", 0));
        bgList.add(new ClipBackgroundBean(Type.BgType.COLOR, "", -11578785));
        bgList.add(new ClipBackgroundBean(Type.BgType.COLOR, "", -16728890));
        bgList.add(new ClipBackgroundBean(Type.BgType.COLOR, "", -9514097));
        bgList.add(new ClipBackgroundBean(Type.BgType.COLOR, "", -9197573));
        bgList.add(new ClipBackgroundBean(Type.BgType.COLOR, "", -19091));
        bgList.add(new ClipBackgroundBean(Type.BgType.COLOR, "", -400725));
        bgList.add(new ClipBackgroundBean(Type.BgType.COLOR, "", -3981762));
        bgList.add(new ClipBackgroundBean(Type.BgType.COLOR, "", -341306));
        bgList.add(new ClipBackgroundBean(Type.BgType.COLOR, "", -4218680));
        isFirstResUnGet = true;

        deviceType = extras.getInt("deviceType");
        String sourceVideoPath = extras.getString("videoPath");
        // 判断是否是本地，还是ossUrl
        if (sourceVideoPath != null && !sourceVideoPath.startsWith(File.separator)) {
            // A remote path maps to a file under the root dir named by its last segment, e.g.
            // "videos/a/clip.mp4" becomes root + "/clip.mp4". The download starts only once the
            // permission is granted, and nothing happens if it is refused.
            videoPath = FilePathUtil.getStorageRoot() + File.separator + sourceVideoPath.substring(sourceVideoPath.lastIndexOf("/") + 1);
            isVideoReady = FileUtils.isFileExists(videoPath);
            PermissionHelper.requestPermission(this, (isGranted -> {
                if (!isGranted) {
                    return;
                }
                downloadSource(sourceVideoPath);
            }));
        } else {
            // Absolute local paths are used as is, and a null path stays null.
            videoPath = sourceVideoPath;
        }
        // The three requests are independent and may finish in any order; each fills its own list
        // and menu section.
        loadPagTemplates(deviceType);
        loadMusicList(0); // 背景音乐
        loadMusicList(1); // 滤镜
    }

    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        ImmersionBar.with(this).statusBarColor(R.color.transparent).statusBarDarkFont(false).navigationBarColor(R.color.basis_black).navigationBarDarkIcon(true).autoDarkModeEnable(true, 0.2f).init();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initView() {
        super.initView();
        menuView = findViewById(R.id.clip_menu_tab);
        menuView.setOnClickMenuListener(new ClipMenuView.MenuClickListener() {

            @Override
            public void onFilterClick(ClipMusicFilterBean clipMusicFilterBean, float v) {
                // A null bean is the leading none entry: the filter is cleared at once with an
                // empty path, and lutSeekValue keeps its old value.
                if (clipMusicFilterBean == null) {
                    lutFilterPath = "";
                    videoView.setFilter(lutFilterPath, v);
                    return;
                }
                showLoading(mActivity.getResources().getString(R.string.dialog_src_loading));
                downloadResource(clipMusicFilterBean.getFileUrl(), clipMusicFilterBean.getLocalPath(),
                        s -> onFilterLoaded(v, s));
            }

            // The callback runs either on the permission callback's thread when the file is cached
            // or on a taskExecutor thread after a download, so the view work is posted to the UI
            // thread; the returned null is unused.
            public final Object onFilterLoaded(float v, String s) {
                runOnUiThread(() -> applyFilter(s, v));
                return null;
            }

            public final void applyFilter(String s, float v) {
                dismissLoading();
                if (TextUtils.isEmpty(s)) {
                    return;
                }
                // lutFilterPath and lutSeekValue are stored so the save button exports the same
                // filter settings.
                lutFilterPath = s;
                lutSeekValue = v;
                videoView.setFilter(lutFilterPath, v);
            }

            @Override
            public void onPagClick(ClipPagBean clipPagBean) {
                if (clipPagBean == null) {
                    setPagTemplate(null, null, null, "", 0);
                    return;
                }
                // VIP templates are never applied from here; they only open the preview popup.
                if (clipPagBean.isVipRes()) {
                    ToastUtil.show(mActivity, "判断用户是否vip,且vip是否到期");
                    openPagPopup(clipPagBean);
                    return;
                }
                // If either file is missing, a two-step chain runs: the PAG file first, then
                // loadPagAudio for the audio, and only then setPagTemplate. When both files exist,
                // the template is applied at once with no loading dialog.
                if (!FileUtils.isFileExists(clipPagBean.getLocalPagPath()) || !FileUtils.isFileExists(clipPagBean.getLocalAudioPath())) {
                    showLoading(mActivity.getResources().getString(R.string.dialog_src_loading));
                    downloadResource(clipPagBean.getPagName(), clipPagBean.getLocalPagPath(),
                            s -> onPagFileLoaded(clipPagBean, s));
                } else {
                    setPagTemplate(clipPagBean.getId(), clipPagBean.getLocalPagPath(), clipPagBean.getEditableImageIndex(),
                            clipPagBean.getLocalAudioPath(), clipPagBean.getStartPlay());
                }
            }

            public final Object onPagFileLoaded(ClipPagBean clipPagBean, String s1) {
                runOnUiThread(() -> {
                    if (TextUtils.isEmpty(s1)) {
                        dismissLoading();
                        return;
                    }
                    loadPagAudio(clipPagBean);
                });
                return null;
            }

            public final void loadPagAudio(ClipPagBean clipPagBean) {
                // An empty audio name skips the second download and applies the template with
                // whatever getLocalAudioPath returned.
                if (!TextUtils.isEmpty(clipPagBean.getAudioName())) {
                    downloadResource(clipPagBean.getAudioName(), clipPagBean.getLocalAudioPath(),
                            s -> onPagAudioLoaded(clipPagBean, s));
                } else {
                    dismissLoading();
                    setPagTemplate(clipPagBean.getId(), clipPagBean.getLocalPagPath(), clipPagBean.getEditableImageIndex(),
                            clipPagBean.getLocalAudioPath(), clipPagBean.getStartPlay());
                }
            }

            public final Object onPagAudioLoaded(ClipPagBean clipPagBean, String s1) {
                runOnUiThread(() -> applyPag(clipPagBean));
                return null;
            }

            public final void applyPag(ClipPagBean clipPagBean) {
                dismissLoading();
                setPagTemplate(clipPagBean.getId(), clipPagBean.getLocalPagPath(), clipPagBean.getEditableImageIndex(),
                        clipPagBean.getLocalAudioPath(), clipPagBean.getStartPlay());
            }

            @Override
            public void onBackgroundClick(ClipBackgroundBean clipBackgroundBean) {
                // Null selections are ignored, so the background keeps its last color.
                if (clipBackgroundBean != null) {
                    setBackgroundColor(clipBackgroundBean.getColor());
                }
            }

            @Override
            public void onMusicClick(ClipMusicFilterBean clipMusicFilterBean) {
                // A null bean calls setMusicPath(""), which empties the audio only while a
                // template is active.
                if (clipMusicFilterBean == null) {
                    setMusicPath("");
                    return;
                }
                showLoading(mActivity.getResources().getString(R.string.dialog_src_loading));
                downloadResource(clipMusicFilterBean.getFileUrl(), clipMusicFilterBean.getLocalPath(),
                        s -> onMusicLoaded(s));
            }

            public final Object onMusicLoaded(String s) {
                runOnUiThread(() -> applyMusic(s));
                return null;
            }

            public final void applyMusic(String s) {
                dismissLoading();
                if (TextUtils.isEmpty(s)) {
                    return;
                }
                setMusicPath(s);
            }
        });
        videoView = (ClipVideoView) findViewById(R.id.glVideoView);
        playStateIcon = (ImageView) findViewById(R.id.iv_playState);
        setClickViews(R.id.cl_content, R.id.iv_back, R.id.tv_save, R.id.videoPlayerLayout);
        progressBar = (SeekBar) findViewById(R.id.video_progress_bar);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isMoveProgressBar = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Dragging is over, so playback ticks may move the thumb again. The fraction sent
                // to seekVideo is progress divided by max, e.g. 3,000,000 of 10,000,000 gives 0.3.
                isMoveProgressBar = true;
                isPlaying = false;
                seekVideo(seekBar.getProgress() * 1.0f / seekBar.getMax());
            }
        });
        RelativeLayout progressParent = (RelativeLayout) findViewById(R.id.video_progress_bar_parent);
        // Touches on the wider parent strip are passed to the seek bar through onProgressTouch.
        progressParent.setOnTouchListener((v, event) -> onProgressTouch(v, event));

        videoView.setVideoPlayListener(new ClipVideoView.PlayerListener() {
            @Override
            public void onStart() {
                isPlaying = true;
                playStateIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStop(h_2 item, long playTime) {
                isPlaying=false;
                playStateIcon.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {
                isPlaying = true;
                playStateIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(long l) {
                isPlaying = true;
                playStateIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onComplete() {
                isPlaying = true;
                playStateIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPlayTimeChanged(int trackerDurationUs, int videoDurationUs) {
                // Each tick hides the icon and clears isPlaying. While the user is not dragging,
                // progress and max are both reset from the reported values.
                isPlaying = false;
                playStateIcon.setVisibility(View.GONE);
                if (isMoveProgressBar) {
                    progressBar.setMax(videoDurationUs);
                    progressBar.setProgress(trackerDurationUs);
                }
                // Reaching or passing the duration, e.g. 10,000,000 of 10,000,000, shows the icon
                // again and sets isPlaying back to true.
                if (trackerDurationUs >= videoDurationUs) {
                    isPlaying = true;
                    playStateIcon.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.tv_save) {
            // The view's EGL context is handed to DeviceApplication before export starts;
            // onDestroy clears it again.
            DeviceApplication.setEglContext(videoView.getEglContext());
            // resumeVideo calls pause on the view, so the view is paused before the export screen
            // opens.
            resumeVideo();
            Bundle bundle = new Bundle();
            bundle.putInt("deviceType", deviceType);
            bundle.putString("videoPath", videoPath);
            bundle.putInt("viewWidth", videoView.getWidth());
            bundle.putInt("viewHeight", videoView.getHeight());

            bundle.putString("pagPath", pagPath);
            bundle.putString("selectPagId", selectPagId);
            // The cast relies on pagImageIndex coming from parseIntList, which builds an
            // ArrayList, or being null after setPagTemplate cleared it.
            bundle.putIntegerArrayList("pagImageIndex", (ArrayList<Integer>) pagImageIndex);
            bundle.putString("audioPath", audioPath);
            bundle.putInt("audioStartPlayTimeS", audioStartTime);
            bundle.putInt("bgColor", bgColor);
            bundle.putString("lutFilterPath", lutFilterPath);
            bundle.putFloat("lutSeekValue",lutSeekValue);
            ActivityNavigator.start(this, ClipTheSameExportActivity.class, bundle);
        } else if(v.getId()==R.id.videoPlayerLayout){
            // An open menu takes the first tap: it collapses, and playback is left as it is.
            if (menuView.isExpanded()) {
                menuView.collapse();
                return;
            }
            // With isPlaying true, pauseVideo runs, which calls play on the view and hides the
            // icon; otherwise resumeVideo calls pause and shows it.
            if(isPlaying){
                pauseVideo();
            } else {
                resumeVideo();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DeviceApplication.clearEglContext();
        if (videoView != null) {
            videoView.release();
        }
        // The executor is static, so this shutdown affects the single pool that all instances of
        // the screen share.
        if (taskExecutor != null) {
            taskExecutor.shutdown();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.onHostPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFirst) {
            isFirst = false;
            return;
        }
        if (videoView != null) {
            videoView.onHostResume();
        }
    }


    @Override
    public void finish() {
        // This runs before super.finish on every exit path, including the back button and missing
        // extras.
        EventBus.getDefault().post(new EventMessage("NeedRefresh", null));
        super.finish();
    }

    /**
     * Calls pause on the view, then sets isPlaying true and shows playStateIcon; does nothing
     * before the view exists.
     */
    public final void resumeVideo() {
        if (videoView != null) {
            videoView.pause();
            isPlaying = true;
            playStateIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calls play on the view, then clears isPlaying and hides playStateIcon.
     */
    public final void pauseVideo() {
        if (videoView != null) {
            videoView.play();
            isPlaying = false;
            playStateIcon.setVisibility(View.GONE);
        }
    }

    /**
     * seekProgress is a fraction of the whole video, as computed in onStopTrackingTouch; the icon
     * is hidden after every seek.
     */
    public final void seekVideo(float seekProgress) {
        if (videoView != null) {
            videoView.seekTo(seekProgress);
            isPlaying = false;
            playStateIcon.setVisibility(View.GONE);
        }
    }

    /**
     * 获取pag模板列表
     */
    public final void loadPagTemplates(int deviceType) {
        // 获取pag文件接口
        String pagFileApi = ApiConfig.getUrl("order/template/getLists", 0);
        Map<String, String> params = new HashMap<>();
        params.put("deviceType", "1");
        OkHttp3Utils.getInstance().getSigned(pagFileApi, params, new JsonCallback<PagFileBean>() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onSuccess(PagFileBean result) {
                if (result == null) {
                    ToastUtil.show(mActivity,
                            mActivity.getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                // A result code of 500713 sends the user to login. Any code other than 1 leaves
                // pagList as it was, as does a network failure, since onFailure is empty.
                if (500713 == result.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (result.getIs_success() == 1) {
                    pagList.clear();
                    pagList.addAll(result.getData());
                    if (!pagList.isEmpty()) {
                        int pagCount = pagList.size();
                        for (int i = 0; i < pagCount; i++) {
                            ClipPagBean clipPagBean = pagList.get(i);
                            // Local PAG and audio paths are built from the deviceType argument and
                            // the file names, so later existence checks need no network.
                            String pagLocalPath = FilePathUtil.getPagTemplateFilePath(deviceType, clipPagBean.getPagName());
                            clipPagBean.setLocalPagPath(pagLocalPath);
                            String audioLocalPath = FilePathUtil.getPagTemplateFilePath(deviceType, clipPagBean.getAudioName());
                            clipPagBean.setLocalAudioPath(audioLocalPath);
                        }
                        // The null head is added only when data arrived, so an empty response
                        // leaves pagList empty.
                        pagList.addFirst(null);
                    }
                    // Runs even when the list is empty, which still sets the default bgColor.
                    applyFirstValidPag();
                }
            }
        });
    }

    // 只在第一次使用，主要场景：用户第一次获取数据成功，并且未触发更改滤镜或其他 等操作
    public final void applyFirstValidPag() {
        // Index 1 is the blur entry added in initData, so the default background takes that
        // entry's color value.
        if (bgList.size()>1) {
            bgColor = bgList.get(1).getColor();
        }
        if (!pagList.isEmpty()) {
            int nextIndex = 0;
            ClipPagBean selectPagBean = null;
            // Picks the first non-null, non-VIP entry, e.g. [null, vip, free, ...] gives nextIndex
            // 2. If every template is VIP, nothing plays and the menu data is not set.
            for (int i = 0; i < pagList.size(); i++) {
                ClipPagBean clipPagBean = pagList.get(i);
                if (clipPagBean !=null && !clipPagBean.isVipRes()) {
                    nextIndex = i;
                    selectPagBean = clipPagBean;
                    break;
                }
            }
            if (selectPagBean != null) {
                ClipPagBean finalSelectPagBean = selectPagBean;
                // If both files are cached, the template plays at once and the menu marks
                // nextIndex as selected. Otherwise the PAG file is fetched first, then the audio,
                // and the same two calls follow.
                if (FileUtils.isFileExists(selectPagBean.getLocalPagPath()) && FileUtils.isFileExists(selectPagBean.getLocalAudioPath())) {
                    playPagTemplate(finalSelectPagBean.getId(), finalSelectPagBean.getLocalPagPath(), finalSelectPagBean.getEditableImageIndex(),
                            finalSelectPagBean.getLocalAudioPath(), finalSelectPagBean.getStartPlay());
                    menuView.setPagBgData(pagList,nextIndex,bgList,1);
                } else {
                    showLoading(mActivity.getResources().getString(R.string.dialog_src_loading));
                    int index =nextIndex;
                    downloadResource(selectPagBean.getPagName(),selectPagBean.getLocalPagPath(),s->{
                        return onPagFileReady(finalSelectPagBean, index, s);
                    });
                }
            }
        }
    }

    // pag文件就绪后切回主线程
    public final Object onPagFileReady(ClipPagBean selectPagBean, int nextIndex, String s1) {
        // Download callbacks may arrive off the UI thread, so view work is posted with
        // runOnUiThread; the returned null is unused.
        runOnUiThread(() -> {
            if (TextUtils.isEmpty(s1)) {
                dismissLoading();
                return;
            }
            applyAudioAndPag(selectPagBean, nextIndex);
        });
        return null;
    }

    // 下载当前pag用到的音频后再播放
    public final void applyAudioAndPag(ClipPagBean selectPagBean, int nextIndex) {
        // With no audio name, the template plays with an empty music path rather than
        // getLocalAudioPath, which differs from the onPagClick path.
        if (!TextUtils.isEmpty(selectPagBean.getAudioName())) {
            downloadResource(selectPagBean.getAudioName(), selectPagBean.getLocalAudioPath(),
                    s -> onPagAudioReady(selectPagBean, nextIndex, s));
        } else {
            dismissLoading();
            playPagTemplate(selectPagBean.getId(), selectPagBean.getLocalPagPath(), selectPagBean.getEditableImageIndex(),
                    "", selectPagBean.getStartPlay());
            menuView.setPagBgData(pagList,nextIndex,bgList,1);
        }
    }

    public final Object onPagAudioReady(ClipPagBean selectPagBean, int nextIndex, String s1) {
        runOnUiThread(() -> applyPagAfterDownload(selectPagBean, nextIndex));
        return null;
    }

    public final void applyPagAfterDownload(ClipPagBean selectPagBean, int nextIndex) {
        dismissLoading();
        playPagTemplate(selectPagBean.getId(), selectPagBean.getLocalPagPath(), selectPagBean.getEditableImageIndex(),
                selectPagBean.getLocalAudioPath(), selectPagBean.getStartPlay());
        menuView.setPagBgData(pagList,nextIndex,bgList,1);
    }

    public final void playPagTemplate(String selectPagId, String newPagPath, String imageIndex, String music,
                                 int audioStartTimeS) {
        // Only the first call takes effect; afterwards the method returns without touching the
        // player, so later selections must go through setPagTemplate.
        if (isFirstResUnGet && !isPagTemplateReady) {
            isPagTemplateReady = true;
            this.selectPagId = selectPagId;
            pagPath = newPagPath;
            pagImageIndex = parseIntList(imageIndex);
            audioPath = music;
            audioStartTime = audioStartTimeS;
            setupPlayerIfReady();
        }
    }

    // Sets up the player once both the template and the video file are ready.
    private void setupPlayerIfReady() {
        if (isFirstResUnGet && isPagTemplateReady && isVideoReady) {
            isFirstResUnGet = false;
            videoView.setupPlayer(videoPath, PAGFile.Load(pagPath), pagImageIndex,
                    audioPath, audioStartTime, 0);
        }
    }

    /**
     * 视频
     */
    public final void downloadSource(String remoteUrl) {
        // This only schedules the work; downloadVideoSource then skips the download when videoPath
        // already exists.
        taskExecutor.execute(() -> downloadVideoSource(remoteUrl));
    }

    public final void downloadVideoSource(String remoteUrl) {
        // A non-empty result string marks a finished download, after which refreshFile is called
        // on the new file.
        if (!FileUtils.isFileExists(videoPath)) {
            OssUtils.downFromOSS(remoteUrl, videoPath, s -> {
                if (!TextUtils.isEmpty(s)) {
                    FileUtils.notifySystemToScan(videoPath);
                    runOnUiThread(() -> {
                        isVideoReady = true;
                        setupPlayerIfReady();
                    });
                }
                return Unit.INSTANCE;
            });
        } else {
            runOnUiThread(() -> {
                isVideoReady = true;
                setupPlayerIfReady();
            });
        }
    }

    /**
     * Every resource fetch first asks for permission; if it is refused, ensureFileReady returns
     * before the callback runs.
     */
    public final void downloadResource(String remoteUrl, String localPath, Function<String, Object> function) {
        PermissionHelper.requestPermission(this, (isGranted -> ensureFileReady(localPath, function, remoteUrl, isGranted)));
    }

    public static void ensureFileReady(
            String localPath, final Function callback, String remoteUrl, boolean isGranted) {
        if (!isGranted) {
            return;
        }
        // A cached file calls back at once on the current thread without using taskExecutor.
        if (FileUtils.isFileExists(localPath)) {
            callback.apply(localPath);
        } else {
            taskExecutor.execute(() -> downloadIfMissing(localPath, remoteUrl, callback));
        }
    }

    // 异步线程内触发回调
    public static void downloadIfMissing(String localPath, String remoteUrl, Function callback) {
        // Existence is checked again on the worker thread. If the file appeared meanwhile, the
        // callback gets the path; if the download returns an empty string, it gets "".
        if (!FileUtils.isFileExists(localPath)) {
            OssUtils.downFromOSS(remoteUrl, localPath, s1 -> {
                if (!TextUtils.isEmpty(s1)) {
                    FileUtils.notifySystemToScan(localPath);
                    callback.apply(localPath);
                } else {
                    callback.apply("");
                }
                return Unit.INSTANCE;
            });
        } else {
            callback.apply(localPath);
        }
    }

    // vip模板弹窗
    public final void openPagPopup(ClipPagBean clipPagBean) {
        // A new popup is built only when popupView is null or its H() returns false; the popup's
        // listener calls v() on the stored popupView.
        if (popupView != null && popupView.H()) {
            return;
        }
        popupView = PopupFactory.showPagPopup(mActivity, clipPagBean.getLocalPagPath(), (view, position, data) -> {
            popupView.v();
        });
    }


    /**
     * pag点击切换
     */
    public final void setPagTemplate(String selectPagId, String newPagPath, String imageIndex, String music,
                                int audioStartTimeS) {
        // An empty path clears the template fields but keeps audioPath and audioStartTime, so the
        // current music stays. A new template replaces the audio with its own, even an empty one.
        if (TextUtils.isEmpty(newPagPath)) {
            this.pagPath = null;
            this.selectPagId = null;
            this.pagImageIndex = null;
        } else {
            this.pagPath = newPagPath;
            this.selectPagId = selectPagId;
            this.pagImageIndex = parseIntList(imageIndex);
            this.audioPath = music;
            this.audioStartTime = audioStartTimeS;
        }

        // With no template, pagPath is null here, and PAGFile.Load receives that null.
        videoView.setPagFile(PAGFile.Load(pagPath), pagImageIndex, audioPath, audioStartTime);
    }

    /**
     * 设置背景色
     */
    public final void setBackgroundColor(int color) {
        // bgColor is stored so the export bundle carries the same color.
        bgColor = color;
        videoView.setVideoBackground(color);
    }

    /**
     * 音乐
     **/
    public final void setMusicPath(String selectedPath) {
        // A non-empty path replaces the audio and restarts it at 0. An empty path clears the audio
        // only while a template is set. With no template, an empty path keeps the previous
        // audioPath and start time, e.g. ones left over from a removed template.
        if (!TextUtils.isEmpty(selectedPath)) {
            audioPath = selectedPath;
            audioStartTime = 0;
        } else if (!TextUtils.isEmpty(pagPath)) {
            audioPath = "";
            audioStartTime = 0;
        }
        videoView.setMusic(audioPath, audioStartTime);
    }

    /**
     * 音乐滤镜列表
     **/
    public final void loadMusicList(int fileType) {
        // 获取音乐文件接口
        String musicFileApi = ApiConfig.getUrl("order/music/getMusicList", 0);
        Map<String, String> params = new HashMap<>();
        // fileType is sent as text, e.g. 0 becomes "0", and the response handler routes results by
        // the same value.
        params.put("fileType", String.valueOf(fileType));
        OkHttp3Utils.getInstance().post(musicFileApi, params, true, new JsonCallback<MusicFilterFileBean>() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(MusicFilterFileBean result) {
                if (result == null) {
                    ToastUtil.show(mActivity,
                            mActivity.getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                if (500713 == result.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (result.getIs_success() == 1) {
                    // fileType 0 fills filterList and passes it to menuView.setMusicData with -1
                    // as the selection; fileType 1 fills musicList and passes it to setFilterData
                    // with 0.
                    if (fileType == 0) {
                        filterList.clear();
                        filterList.addAll(result.getData());
                        if (!filterList.isEmpty()) {
                            int pathCount = filterList.size();
                            for (int i = 0; i < pathCount; i++) {
                                ClipMusicFilterBean filterBean =  filterList.get(i);
                                String localPath =
                                        FilePathUtil.getPagTemplateFilePath(deviceType, filterBean.getFileUrl());
                                filterBean.setLocalPath(localPath);
                            }
                            // As with pagList, the null head is the none entry that the click
                            // handlers treat as clearing, and it is added only when data arrived.
                            filterList.addFirst(null);
                            menuView.setMusicData(filterList, -1);
                        }
                    } else if (fileType == 1) {
                        musicList.clear();
                        musicList.addAll(result.getData());
                        if (!musicList.isEmpty()) {
                            int pathCount = musicList.size();
                            for (int i = 0; i < pathCount; i++) {
                                ClipMusicFilterBean musicBean = musicList.get(i);
                                String localPath =
                                        FilePathUtil.getPagTemplateFilePath(deviceType, musicBean.getFileUrl());
                                musicBean.setLocalPath(localPath);
                            }
                            musicList.addFirst(null);
                            menuView.setFilterData(musicList, 0);
                        }
                    }
                }
            }
        });
    }

    /**
     * Lets touches near the seek bar drag it. A touch counts when it lies within 200 px above or
     * below the bar's hit rect and between its left and right edges.
     */
    public final boolean onProgressTouch(View view, MotionEvent event) {
        Rect seekRect = new Rect();
        progressBar.getHitRect(seekRect);
        // 判断触摸区域是否接近进度条区域
        if (event.getY() >= (seekRect.top - 200) &&
                event.getY() <= (seekRect.bottom + 200) &&
                event.getX() >= seekRect.left &&
                event.getX() <= seekRect.right) {
            // 微调y轴，确保在点击区域内
            MotionEvent myEvent = MotionEvent.obtain(event.getDownTime(),
                    event.getEventTime(), event.getAction(), event.getX() - seekRect.left,
                    seekRect.top + seekRect.height() / 2f, event.getMetaState());
            // The copied event takes x relative to the bar's left edge and y at the rect's
            // vertical middle; e.g. left 40, top 1000, bottom 1040 turns a touch at (540, 850)
            // into (500, 1020). Returning false for other touches leaves them unhandled.
            return progressBar.onTouchEvent(myEvent);
        }
        return false;
    }

    /**
     * 将pag的编辑图片位置的逗号分隔字符串转换为List
     */
    public final List<Integer> parseIntList(String imageList) {
        // Splits on commas and skips empty pieces, so "2,,5" gives [2, 5]. A piece that is not a
        // number is logged and dropped, and null or empty input gives an empty list, never null.
        List<Integer> integerList = new ArrayList<>();
        if (!TextUtils.isEmpty(imageList)) {
            String[] strings = imageList.split(",");
            for (String s : strings) {
                if (!TextUtils.isEmpty(s)) {
                    try {
                        integerList.add(Integer.parseInt(s));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return integerList;
    }


}
