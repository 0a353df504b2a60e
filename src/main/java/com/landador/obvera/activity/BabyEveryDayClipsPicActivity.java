/*
 * Shows a full-screen, horizontally paged viewer over the picture entries (those with no video) of
 * the day-clips list held by BaseApplication. The viewer keeps the current page's URL, baby id,
 * secret name and device id in fields, and the delete, like, download and share actions read those
 * fields. onCreate finds the views, then reads the intent extras, which fill clipsList and choose
 * the start index, then builds the pager and the filter strip. The scroll listener refreshes those
 * fields whenever paging settles on a new page. Beauty mode locks paging while the filter strip
 * and the seek bar drive the adapter's preview, and it ends in save or cancel. Every exit goes
 * through finish, which returns whether a file was downloaded.
 */
package com.landador.obvera.activity;

import org.greenrobot.eventbus.EventBus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import app.adapter4.BabyPreviewAdapter;
import app.adapter3.FilterAdapter;
import app.config.AppConstants;
import app.config.ServerConfig;
import app.permission.PermissionHelper;
import app.reminder.LikeEvent;
import event.ReminderEvent;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.FileUtils;
import com.gyf.immersionbar.BarHide;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.BaseApplication;
import com.bridarex.baselib.base.FilterNames;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.bean.DayClipsDetailsBean;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.ImageDecrypt;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.DialogFactory;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.ShareUtils2;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.view.CustomLinearLayoutManager;
import com.bridarex.baselib.view.PhotoRecycleView;
import com.bridarex.device.util.RequestParamUtil;
import com.landador.obvera.R;

import kotlin.Unit;

import com.bridarex.baselib.util.DeviceRequestParams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * Registered under this router path. The two implemented interfaces receive image load results
 * from the pager adapter and child clicks from the filter strip.
 */
@Route(path = "/baby/BabyEveryDayClipsPicActivity")
public class BabyEveryDayClipsPicActivity extends BaseActivity
        implements BabyPreviewAdapter.ImageLoadCallback,
                   BaseQuickAdapter.OnItemChildClickListener {

    /**
     * Zero-based adapter position of the picture on screen, and the index into clipsList that
     * every action uses.
     */
    private int       currentIndex    = 0;
    /**
     * One-based counterpart of currentIndex, used for the "n/total" label; for example, index 2 of
     * 5 pictures shows "3/5".
     */
    private int       displayPosition = 1;
    /**
     * downloadUrl and imageUrl are set to the same value at every assignment in this class.
     * downloadUrl is what OssUtils fetches, while imageUrl supplies file names and the local-cache
     * source path.
     */
    private String    downloadUrl;
    private String    imageUrl;
    /**
     * When true, downloads copy imageUrl straight to the album, likes skip the network request,
     * and sharing copies the file after storage permission is granted.
     */
    private boolean   isLocalCache;
    /**
     * Becomes true after a download returns a non-empty path or a like with status "1" succeeds.
     * finish sends it back in the result intent.
     */
    private boolean   hasDownloadFile;
    /**
     * Baby id of the current picture. The delete and like requests send it.
     */
    private String    selectIds;
    /**
     * When non-empty, a downloaded file is decrypted using Integer.parseInt of this value, so it
     * must be a decimal integer string or parsing throws NumberFormatException.
     */
    private String    secretName;
    /**
     * Starts as "" but is overwritten by the "deviceId" extra (null if that extra is absent) and
     * later by each page's own device id.
     */
    private String    deviceId        = "";
    private int       permissionStatus; // 0 - deleting allowed
    private boolean   isLibrary;        // changes are also posted as library events
    private TextView  indexView;
    private TextView  likedView;
    private TextView  imageBeautyView;
    private TextView  cancelView;
    private TextView  saveView;
    private TextView  filterNameView;
    private ImageView downloadView;
    private ImageView shareView;
    private ImageView deleteView;
    private Dialog              shareDialog;
    private RecyclerView        filtersRecycler;
    private SeekBar             beautySeekBar;
    private FilterAdapter       filterAdapter;
    private LinearLayoutManager filterLayoutManager;
    private LinearLayout        titleLayout;
    private ConstraintLayout    imageBeautyLayout;

    /**
     * Holds only entries whose video is empty, in the same order as the pager adapter's positions.
     * The same list instance is passed to BabyPreviewAdapter.
     */
    private final ArrayList<DayClipsDetailsBean> clipsList         = new ArrayList<>();
    /**
     * Compared with the first visible position when scrolling goes idle. It is assigned only in
     * initRecyclerView.
     */
    private       int                            lastScrollPosition = -1;
    private BabyPreviewAdapter             photoAdapter;
    private CustomLinearLayoutManager layoutManager;
    /**
     * Index into filterNames of the chosen filter. 0 means no filter, and then the seek bar and
     * the filter label stay hidden.
     */
    private int                       filterPosition;
    private final List<String>         filterNames = new ArrayList<>();
    /**
     * True from onBeautyClick until save or cancel. While true, tapping the picture does not
     * finish the activity, and a successful image load does not re-show the title bar.
     */
    private boolean                    beautyMode  = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.gyf.immersionbar.ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_BAR).init();
        setContentView(R.layout.baby_activity_everyday_clips_pic);
        findViews();
        // Must run before initRecyclerView, because it fills clipsList and sets currentIndex,
        // which the adapter and the initial scroll read.
        readIntentExtras();
        initRecyclerView();
        // Fills the same list instance that was handed to FilterAdapter in initRecyclerView.
        filterNames.addAll(Arrays.asList(FilterNames.NAMES));
    }

    // ==================== View Init ====================

    private void findViews() {
        indexView = findViewById(R.id.indexTv);
        likedView = findViewById(R.id.liked);
        downloadView = findViewById(R.id.download);
        shareView = findViewById(R.id.share);
        deleteView = findViewById(R.id.delete);

        beautySeekBar = findViewById(R.id.beautyProgress);
        imageBeautyView = findViewById(R.id.imageBeauty);
        titleLayout = findViewById(R.id.titleLayout);
        imageBeautyLayout = findViewById(R.id.imageBeautyLayout);
        cancelView = findViewById(R.id.cancel);
        saveView = findViewById(R.id.save);
        filterNameView = findViewById(R.id.filterName);

        filtersRecycler = findViewById(R.id.filters);

        // Both stay hidden until a filter other than position 0 is picked in onItemChildClick.
        beautySeekBar.setVisibility(View.INVISIBLE);
        filterNameView.setVisibility(View.INVISIBLE);
    }

    private void readIntentExtras() {
        BaseBundle bundle = getIntent().getExtras();
        // With no extras, clipsList stays empty and no click listeners are bound, because
        // bindClickListeners is only called at the end of this method.
        if (bundle == null) {
            return;
        }

        isLocalCache = bundle.getBoolean("isLocalCache", false);

        String source = bundle.getString("flag");
        deviceId = bundle.getString("deviceId");

        // Drops the entries that have a video. A cached list of picture, video, picture gives two
        // pages, so page indices can differ from indices in the cached list.
        ArrayList<DayClipsDetailsBean> cache = BaseApplication.getInstance().getDayClipsList();
        if (cache != null && !cache.isEmpty()) {
            for (DayClipsDetailsBean bean : cache) {
                if (TextUtils.isEmpty(bean.getVideo())) {
                    clipsList.add(bean);
                }
            }
        }

        String selectUrl = bundle.getString("selectUrl");
        selectIds = bundle.getString("selectIds");
        // Used as the start index only when the source is "baby", and even then a URL match below
        // replaces it.
        int fallbackIndex = bundle.getInt("selectPos");
        permissionStatus = bundle.getInt("permissionStatus");
        isLibrary = bundle.getBoolean("isLibrary");

        if ("baby".equals(source)) {
            indexView.setVisibility(View.VISIBLE);
            currentIndex = fallbackIndex;
        } else {
            indexView.setVisibility(View.VISIBLE);
        }

        downloadUrl = selectUrl;
        imageUrl = selectUrl;

        // The first entry whose img equals selectUrl sets the index, the secret name and the like
        // icon (status "1" means liked). With no match, currentIndex stays selectPos for "baby" or
        // 0 otherwise, and the icon is left unset.
        for (int i = 0; i < clipsList.size(); i++) {
            if (TextUtils.equals(selectUrl, clipsList.get(i).getImg())) {
                currentIndex = i;
                secretName = clipsList.get(i).getSecretName();
                likedView.setBackground(getResources().getDrawableForDensity(
                        TextUtils.equals("1", clipsList.get(i).getStatus())
                                ? R.drawable.iv_liked_big
                                : R.drawable.iv_unliked_big, 0, null));
                break;
            }
        }
        bindClickListeners();
    }

    private void initRecyclerView() {
        PhotoRecycleView recyclerView = findViewById(R.id.recyclerView);

        layoutManager = new CustomLinearLayoutManager(mActivity);
        layoutManager.setScrollEnabled(true);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // Snapping makes each fling stop on a single whole picture, so when scrolling is idle the
        // first visible position is the page on screen.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        photoAdapter = new BabyPreviewAdapter(clipsList);
        recyclerView.setAdapter(photoAdapter);

        lastScrollPosition = layoutManager.findFirstVisibleItemPosition();
        // Jumps to the start picture without animation. The label below is built from the same
        // index.
        layoutManager.scrollToPositionWithOffset(currentIndex, 0);

        recyclerView.addOnScrollListener(scrollListener);
        displayPosition = currentIndex + 1;
        indexView.setText(displayPosition + "/" + clipsList.size());

        // A tap on the picture goes to handleBack, which finishes only outside beauty mode.
        photoAdapter.setPreviewClickListener(this::handleBack);
        photoAdapter.setLoadCallback(this);

        filterLayoutManager = new LinearLayoutManager(mActivity);
        filterLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterAdapter = new FilterAdapter(this, filterNames);
        filtersRecycler.setLayoutManager(filterLayoutManager);
        filtersRecycler.setAdapter(filterAdapter);
        // Child clicks in the filter strip arrive at onItemChildClick below.
        filterAdapter.setOnItemChildClickListener(this);
    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            int visiblePosition = layoutManager.findFirstVisibleItemPosition();
            // Acts only once paging has settled, so the fields are not rewritten for every
            // intermediate frame.
            if (newState == RecyclerView.SCROLL_STATE_IDLE
                    && visiblePosition != lastScrollPosition) {
                // Clears any filter choice, so the newly shown page starts unfiltered.
                resetBeautyState();
                currentIndex = visiblePosition;
                displayPosition = currentIndex + 1;
                indexView.setText(displayPosition + "/" + clipsList.size());

                // Upper-bound check before reading the entry. The fields are updated only when the
                // index lies below the list size.
                if (currentIndex < clipsList.size()) {
                    downloadUrl = clipsList.get(currentIndex).getImg();
                    imageUrl = clipsList.get(currentIndex).getImg();
                    selectIds = clipsList.get(currentIndex).getBabyId();
                    secretName = clipsList.get(currentIndex).getSecretName();
                    deviceId = clipsList.get(currentIndex).getDeviceId();
                    likedView.setBackground(getResources().getDrawableForDensity(
                            TextUtils.equals("1", clipsList.get(currentIndex).getStatus())
                                    ? R.drawable.iv_liked_big
                                    : R.drawable.iv_unliked_big, 0, null));
                }
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    private void bindClickListeners() {
        // The delete button is shown only when permissionStatus is 0, and onDeleteClick checks the
        // same condition again before confirming.
        if (permissionStatus == 0) {
            deleteView.setVisibility(View.VISIBLE);
        } else {
            deleteView.setVisibility(View.GONE);
        }

        deleteView.setOnClickListener(this::onDeleteClick);
        shareView.setOnClickListener(this::onShareClick);
        likedView.setOnClickListener(this::onLikeClick);
        imageBeautyView.setOnClickListener(this::onBeautyClick);
        saveView.setOnClickListener(this::onBeautySave);
        beautySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applies the filter only when the drag ends, not on every progress change. It
                // passes the current page, the chosen filter index and the final progress.
                photoAdapter.scaleBitmap(currentIndex, filterPosition, seekBar.getProgress());
            }
        });
        cancelView.setOnClickListener(this::onBeautyCancel);
        downloadView.setOnClickListener(this::onDownloadClick);
    }

    private void onDeleteClick(View v) {
        if (permissionStatus == 0) {
            showDeleteConfirm();
        }
    }

    private void onShareClick(View v) {
        showShareMenu();
    }

    private void onLikeClick(View v) {
        if (currentIndex < clipsList.size()) {
            deviceId = clipsList.get(currentIndex).getDeviceId();
            // Toggles the like state: a current status of "1" sends "2", and any other status
            // sends "1". selectIds already holds this page's baby id after any page change.
            updatePraiseStatus(
                    selectIds,
                    "1".equals(clipsList.get(currentIndex).getStatus()) ? "2" : "1",
                    clipsList.get(currentIndex).getPraiseAnalysis(),
                    clipsList.get(currentIndex).getCreateTime(),
                    clipsList.get(currentIndex).getThumbnail(),
                    clipsList.get(currentIndex).getImg(),
                    clipsList.get(currentIndex).getVideo()
            );
        }
    }

    private void onBeautyClick(View v) {
        indexView.setVisibility(View.GONE);
        imageBeautyView.setVisibility(View.GONE);
        likedView.setVisibility(View.GONE);
        beautySeekBar.setProgress(0);
        titleLayout.setVisibility(View.GONE);
        imageBeautyLayout.setVisibility(View.VISIBLE);
        beautyMode = true;
        // Locks paging so that currentIndex keeps pointing at the picture being edited until save
        // or cancel.
        layoutManager.setScrollEnabled(false);
        if (filterLayoutManager != null) {
            // Scrolls the filter strip back to its first item each time beauty mode opens.
            filterLayoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    private void onBeautySave(View v) {
        indexView.setVisibility(View.VISIBLE);
        titleLayout.setVisibility(View.VISIBLE);
        imageBeautyView.setVisibility(View.VISIBLE);
        likedView.setVisibility(View.VISIBLE);
        imageBeautyLayout.setVisibility(View.GONE);
        String outputDir = AppConstants.tempDir;
        // Creates tempDir if it is absent before the adapter writes the edited picture there for
        // the current index.
        FileUtils.createOrExistsDir(outputDir);
        photoAdapter.saveImage(currentIndex, outputDir);
        photoAdapter.reloadBitmap(currentIndex);
        resetBeautyState();
        beautyMode = false;
        // Restores the controls, filter state and paging in the same way as cancel; the only
        // difference is the save above.
        layoutManager.setScrollEnabled(true);
    }

    private void onBeautyCancel(View v) {
        indexView.setVisibility(View.VISIBLE);
        titleLayout.setVisibility(View.VISIBLE);
        imageBeautyView.setVisibility(View.VISIBLE);
        likedView.setVisibility(View.VISIBLE);
        imageBeautyLayout.setVisibility(View.GONE);
        // Cancel does not write anything; it only reloads the current bitmap and resets the filter
        // state.
        photoAdapter.reloadBitmap(currentIndex);
        resetBeautyState();
        beautyMode = false;
        layoutManager.setScrollEnabled(true);
    }

    private void onDownloadClick(View v) {
        downloadImage();
    }

    private void resetBeautyState() {
        // Also called when the page changes. It does not touch beautyMode or paging.
        beautySeekBar.setProgress(0);
        beautySeekBar.setVisibility(View.INVISIBLE);
        filterAdapter.setSelectedPosition(0);
        filterPosition = 0;
        filterNameView.setVisibility(View.INVISIBLE);
    }

    private void handleBack() {
        if (!beautyMode) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Every exit, including the one taken after the last picture is deleted, returns RESULT_OK
        // with the hasDownloadFile flag.
        hideLoading();
        Intent intent = new Intent();
        intent.putExtra("hasDownloadFile", hasDownloadFile);
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    // ==================== Delete Image ====================

    private void showDeleteConfirm() {
        CommonDialog.showDeleteDialog(this, this::onDeleteConfirmed);
    }

    private void onDeleteConfirmed(Object selected, Object extra) {
        requestDelete();
    }

    private void requestDelete() {
        showLoading();
        String url = ServerConfig.getServerPath("event/marvellous/deleteLists", 0);
        // Signs the device id together with selectIds, so the request targets the picture shown
        // when delete was confirmed.
        String body = DeviceRequestParams.signBabyIds(deviceId, selectIds);
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(body),
                new JsonCallback<BaseBean>() {
                    @Override
                    public void onError(Call call, IOException e) {
                        hideLoading();
                    }

                    @Override
                    public void onSuccess(BaseBean bean) {
                        hideLoading();
                        if (bean == null) {
                            ToastUtil.showCenter(BabyEveryDayClipsPicActivity.this,
                                    getResources().getString(R.string.no_net));
                            return;
                        }
                        // is_success 500713 routes to the login screen, 1 means success, and any
                        // other code is shown as an error toast.
                        if (500713 == bean.getIs_success()) {
                            Router.jumpToLogin(mActivity, true, true);
                        } else if (1 == bean.getIs_success()) {
                            if (isLibrary) {
                                // Library listeners get a LikeEvent for the deletion carrying the
                                // same device id and baby id.
                                EventBus.getDefault().post(new LikeEvent(true, false, deviceId, 0, selectIds, ""));
                            }
                            removeCurrentImage();
                        } else {
                            ToastUtil.showErrorCode(mActivity, bean.getIs_success());
                        }
                    }
                });
    }

    /**
     * Example: with 3 pictures and currentIndex 2 (the last), displayPosition drops from 3 to 2,
     * index 2 is removed, the pager scrolls to index 1, currentIndex is clamped to 1, and the
     * label reads "2/2". Deleting index 0 of 3 removes it, scrolls to 0 and shows "1/2".
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void removeCurrentImage() {
        if (!clipsList.isEmpty() && clipsList.size() == currentIndex) {
            currentIndex = currentIndex - 1;
        }
        // When the last page is removed, the one-based position steps back by one but never goes
        // below 1.
        if (!clipsList.isEmpty() && clipsList.size() == displayPosition) {
            displayPosition = displayPosition - 1;
            if (displayPosition <= 0) {
                displayPosition = 1;
            }
        }
        // Removal happens only for an index inside the list, and the adapter is told before the
        // full refresh below.
        if (!clipsList.isEmpty() && currentIndex >= 0 && currentIndex < clipsList.size()) {
            clipsList.remove(currentIndex);
            photoAdapter.notifyItemRemoved(currentIndex);
        }
        if (displayPosition > 0 && displayPosition <= clipsList.size()) {
            layoutManager.scrollToPositionWithOffset(displayPosition - 1, 0);
        }
        if (photoAdapter != null) {
            photoAdapter.notifyDataSetChanged();
            photoAdapter.removeImage(currentIndex);
        }
        // Keeps currentIndex inside the shortened list, because the removed item may have been the
        // last one.
        if (!clipsList.isEmpty() && currentIndex >= clipsList.size()) {
            currentIndex = clipsList.size() - 1;
        }

        // Writes the shortened list back to the application. The stored list now holds only
        // picture entries, because clipsList was filtered when it was filled.
        BaseApplication.getInstance().setDayClipsList(clipsList);

        // After the last picture is deleted, the viewer closes through finish.
        if (clipsList.isEmpty()) {
            finish();
            return;
        }

        if (displayPosition == clipsList.size()) {
            indexView.setText(displayPosition + "/" + clipsList.size());
        } else if (displayPosition < clipsList.size() && displayPosition > 0) {
            indexView.setText(displayPosition + "/" + clipsList.size());
        } else if (displayPosition <= 0) {
            indexView.setText(1 + "/" + clipsList.size());
        }
        // Takes the fields from the entry at displayPosition - 1, which equals currentIndex in
        // both traced cases.
        if (displayPosition > 0) {
            selectIds = clipsList.get(displayPosition - 1).getBabyId();
            downloadUrl = clipsList.get(displayPosition - 1).getImg();
            imageUrl = clipsList.get(displayPosition - 1).getImg();
            secretName = clipsList.get(displayPosition - 1).getSecretName();
            if (currentIndex < clipsList.size()) {
                likedView.setBackground(getResources().getDrawableForDensity(
                        TextUtils.equals("1", clipsList.get(currentIndex).getStatus())
                                ? R.drawable.iv_liked_big
                                : R.drawable.iv_unliked_big,
                        0, null));
            } else if (displayPosition == clipsList.size()) {
                likedView.setBackground(getResources().getDrawableForDensity(
                        TextUtils.equals("1", clipsList.get(displayPosition - 1).getStatus())
                                ? R.drawable.iv_liked_big
                                : R.drawable.iv_unliked_big,
                        0, null));
            }
        }
    }

    // ==================== Download Image ====================

    private void downloadImage() {
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showBottom2(mActivity, getString(R.string.tips_no_sdcard));
            return;
        }
        // In local-cache mode the file already exists locally, so it is saved from imageUrl with
        // no download.
        if (isLocalCache) {
            SimFileUtils.saveToAlbum(mActivity, imageUrl, false);
            return;
        }

        String saveDir = FilePathUtil.getPhotoDirectory(this, deviceId);
        FileUtils.createOrExistsDir(saveDir);
        // The file name is the last URL segment, with ".jpg" appended when it is missing:
        // "a/b/123" gives "123.jpg", and "a/123.jpg" stays unchanged.
        String lastSegment = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
        if (!lastSegment.contains(".jpg")) {
            lastSegment = lastSegment + ".jpg";
        }
        String savePath = saveDir + File.separator + lastSegment;

        // The callback receives the saved path, and an empty path means the download failed.
        OssUtils.downFromOSS(downloadUrl, savePath, path -> {
            if (!path.isEmpty()) {
                if (!TextUtils.isEmpty(secretName)) {
                    // Decrypts the file in place, using the numeric secret name and the device id
                    // bytes. The picture reaches the album only when the decrypt result is 0.
                    int result = ImageDecrypt.decryptFile(path, path, Integer.parseInt(secretName), deviceId.getBytes());
                    if (0 == result) {
                        SimFileUtils.saveToAlbum(mActivity, savePath, true);
                    }
                } else {
                    SimFileUtils.saveToAlbum(mActivity, savePath, true);
                }
                hasDownloadFile = true;
            } else {
                ToastUtil.showCenter(mActivity, StringUtils.getString(R.string.aws_download));
            }
            // The callback is a Kotlin function type, so it must return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
    }

    // ==================== Like ====================

    private void updatePraiseStatus(String babyId, String status, String praiseAnalysis,
            String createTime, String thumbnail, String img, String video) {
        // In local-cache mode, liking sends no request. It calls downloadDiaryPic with the file
        // name and creation time, then removes the picture from this list.
        if (isLocalCache) {
            RequestParamUtil.downloadDiaryPic(this, false, false,
                    imageUrl.substring(imageUrl.lastIndexOf("/") + 1),
                    clipsList.get(currentIndex).getCreateTime(), "", null);
            removeCurrentImage();
            return;
        }
        showLoading();
        String likeUrl = RequestParamUtil.getLikePicPath();
        if (mActivity == null) {
            return;
        }
        String userUid = SpUtils.getString(mActivity, "USERUID");
        // If the user id, baby id, status or device id is empty, the loading indicator is hidden
        // and no request is sent.
        if (TextUtils.isEmpty(userUid) || TextUtils.isEmpty(babyId) || TextUtils.isEmpty(status) || TextUtils.isEmpty(deviceId)) {
            hideLoading();
            return;
        }
        HashMap<String, String> params = RequestParamUtil.buildMarvellousParams(
                babyId, "", status, userUid, deviceId, null, praiseAnalysis,
                createTime, thumbnail, img, secretName, video);
        OkHttp3Utils.getInstance().postSigned(likeUrl, params, new JsonCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                hideLoading();
            }

            @Override
            public void onSuccess(BaseBean bean) {
                hideLoading();
                if (bean == null) {
                    ToastUtil.showCenter(mActivity, getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (bean.getIs_success() == 1) {
                    // The icon follows the status that was sent ("1" liked, anything else
                    // unliked), not the status the server returned.
                    if ("1".equals(status)) {
                        likedView.setBackground(getResources().getDrawableForDensity(R.drawable.iv_liked_big, 0, null));
                    } else {
                        likedView.setBackground(getResources().getDrawableForDensity(R.drawable.iv_unliked_big, 0, null));
                    }
                    if (!clipsList.isEmpty() && currentIndex < clipsList.size()) {
                        clipsList.get(currentIndex).setStatus(status);
                    }
                    // Passes true as the third argument only when the new status is "1". It uses
                    // the current entry's image, creation time and secret name.
                    RequestParamUtil.downloadDiaryPic(mActivity, false,
                            TextUtils.equals("1", status),
                            clipsList.get(currentIndex).getImg(),
                            clipsList.get(currentIndex).getCreateTime(),
                            clipsList.get(currentIndex).getSecretName(),
                            deviceId.getBytes());
                    if (TextUtils.equals("1", status)) {
                        hasDownloadFile = true;
                    }
                    // A ReminderEvent is posted on every successful like change, and a LikeEvent
                    // is posted as well only for library views.
                    EventBus.getDefault().post(new ReminderEvent(false, true, deviceId, 0, babyId, status));
                    if (isLibrary) {
                        EventBus.getDefault().post(new LikeEvent(false, true, deviceId, 0, selectIds, status));
                    }
                } else {
                    ToastUtil.showErrorCode(mActivity, bean.getIs_success());
                }
            }
        });
    }

    // ==================== Share ====================

    private void showShareMenu() {
        List<String> channels = new ArrayList<>();
        channels.add(getResources().getString(R.string.share_moment));
        channels.add(getResources().getString(R.string.share_wechat));
        // In local-cache mode, imageUrl is copied into tempDir under its last segment after
        // storage permission is granted, and the dialog opens after the copy. Otherwise the path
        // comes from resolveSharePath.
        if (isLocalCache) {
            String outputDir = AppConstants.tempDir;
            FileUtils.createOrExistsDir(outputDir);
            String outputPath = outputDir + File.separator + imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
            PermissionHelper.requestStorage(this,
                    granted -> shareAfterPermission(outputPath, channels, granted));
        } else {
            String sharePath = resolveSharePath(imageUrl);
            showShareDialog(channels, sharePath);
        }
    }

    public final void shareAfterPermission(String sharePath, List<String> channels, boolean granted) {
        // If permission is denied, nothing is copied and no dialog appears.
        if (!granted) {
            return;
        }
        // The dialog opens when the copy reports back, whether the result is true or false,
        // because onShareFileSaved ignores it.
        ScreenUtils.copyFile(mActivity, imageUrl, sharePath, result -> {
            onShareFileSaved(channels, sharePath, result);
        });
    }

    public final void onShareFileSaved(List<String> channels, String sharePath, boolean success) {
        showShareDialog(channels, sharePath);
    }

    /**
     * Builds the share path from the last URL segment; a URL without "/" gives an empty name.
     * Encrypted pictures use the "_decrypt" variant: "a/123.jpg" becomes "123_decrypt.jpg". Unless
     * UPDATE_ALBUM_ for this device is 1, the returned path lies under cacheRoot/USERUID/deviceId;
     * with 1 it lies under tempDir.
     */
    public final String resolveSharePath(String url) {
        String fileName = "";
        if (url.contains("/")) {
            fileName = url.substring(url.lastIndexOf("/") + 1);
        }
        if (!TextUtils.isEmpty(secretName) && fileName.contains(".jpg")) {
            fileName = fileName.replace(".jpg", "_decrypt.jpg");
        }

        String albumPath = null;
        if (1 == SpUtils.getInt(mActivity, "UPDATE_ALBUM_" + deviceId)) {
            String tempDir = AppConstants.tempDir;
            FileUtils.createOrExistsDir(tempDir);
            albumPath = tempDir;
        } else {
            // The source file is read from ALBUM_ROOT_PATH/USERUID/deviceId and copied under the
            // same name into the cache directory. The share then points at that copy.
            String srcDir = AppConstants.ALBUM_ROOT_PATH + File.separator
                    + SpUtils.getString(mActivity, "USERUID") + File.separator + deviceId;
            albumPath = AppConstants.cacheDir + File.separator
                    + SpUtils.getString(mActivity, "USERUID") + File.separator + deviceId;
            FileUtils.createOrExistsDir(albumPath);
            FileUtils.createOrExistsDir(srcDir);
            FileUtils.copy(srcDir + "/" + fileName, albumPath + "/" + fileName);
        }
        return albumPath + "/" + fileName;
    }

    public final void showShareDialog(List<String> channels, String sharePath) {
        // Built for every share so the chosen option acts on the picture shown now
        if (shareDialog != null) {
            // Dismisses any earlier dialog first, so that only one is on screen and the field
            // always holds the visible one.
            shareDialog.dismiss();
        }
        shareDialog = DialogFactory.getInstance().createShareDialog(this, channels,
                option -> {
                    onShareOptionSelected(sharePath, option);
                });
        shareDialog.show();
    }

    public final void onShareOptionSelected(String sharePath, String option) {
        // Matches the chosen option by comparing label text with the string resources. The
        // share_wechat label passes 1 and the share_moment label passes 2 to shareImage.
        if (option.equals(getResources().getString(R.string.share_wechat))) {
            ShareUtils2.shareImage(this, new File(sharePath), 1);
            ToastUtil.showBottom2(this, getString(R.string.ssdk_oks_sharing));
        } else if (option.equals(getResources().getString(R.string.share_moment))) {
            ShareUtils2.shareImage(this, new File(sharePath), 2);
            ToastUtil.showBottom2(this, getString(R.string.ssdk_oks_sharing));
        } else if (option.equals(getResources().getString(R.string.share_download))) {
            // The download label asks for storage permission first, and downloadIfPermitted then
            // runs the same path as the download button.
            PermissionHelper.requestStorage(this, this::downloadIfPermitted);
        }
    }

    public final void downloadIfPermitted(boolean granted) {
        if (!granted) {
            return;
        }
        downloadImage();
    }

    // ==================== BabyPreviewAdapter.ImageLoadCallback ====================

    @Override
    public void onLoadFailed() {
        // Hides the title bar, beauty button and like button while the current picture has failed
        // to load.
        titleLayout.setVisibility(View.INVISIBLE);
        imageBeautyView.setVisibility(View.INVISIBLE);
        likedView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadSucceeded() {
        // Outside beauty mode the controls are restored; in beauty mode they stay hidden because
        // onBeautyClick hid them.
        if (!beautyMode) {
            titleLayout.setVisibility(View.VISIBLE);
            imageBeautyView.setVisibility(View.VISIBLE);
            likedView.setVisibility(View.VISIBLE);
        }
    }

    // ==================== Filter item clicks ====================

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Only clicks on an item's parentLayout change the filter.
        if (view.getId() == R.id.parentLayout) {
            filterPosition = position;
            filterAdapter.setSelectedPosition(position);
            // Refreshes the bitmap of the page being edited after filterPosition has been updated,
            // so the refresh sees the new choice.
            photoAdapter.refreshBitmap(currentIndex);
            if (position == 0) {
                beautySeekBar.setVisibility(View.INVISIBLE);
                filterNameView.setVisibility(View.INVISIBLE);
            } else {
                beautySeekBar.setVisibility(View.VISIBLE);
                // For an entry equal to this literal, the seek bar is shown but the name label
                // stays hidden.
                if (filterNames.get(position).equals("\u65e0")) {
                    filterNameView.setVisibility(View.INVISIBLE);
                } else {
                    filterNameView.setVisibility(View.VISIBLE);
                    filterNameView.setText(filterNames.get(position));
                }
                // Each newly chosen filter starts at progress 0, and its strength is applied only
                // when a seek bar drag ends.
                beautySeekBar.setProgress(0);
            }
        }
    }

    // ==================== Lifecycle ====================

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mActivity != null) {
            // Dismisses the shared CommonDialog tied to this activity, such as the delete
            // confirmation.
            CommonDialog.getOrCreate(mActivity).dismissDialog();
        }
        if (shareDialog != null) {
            // Dismissing and clearing the share dialog keeps it from outliving the destroyed
            // activity's window.
            shareDialog.dismiss();
            shareDialog = null;
        }
    }
}
