/*
 * Shows a list of daily clip images from the application-wide cache as full-screen pages, so the
 * user can swipe between them, like or unlike, delete, share, download and apply filters with a
 * strength slider. onCreate finds the views and reads the intent extras, which picks the starting
 * image and wires the buttons. It then builds the horizontal snapping image list and the filter
 * list. The fields currentPos, currentUrl, currentImageUrl, selectIds and secretName describe the
 * image on screen. The scroll listener and a successful delete refresh them, and the like, share,
 * download and delete actions read them. Beauty mode locks paging until save or cancel, and finish
 * hands back whether anything was downloaded or liked.
 */
package com.bridarex.babypro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.bridarex.babypro.R;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.BaseApplication;
import com.bridarex.baselib.base.FilterNames;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.bean.DayClipsDetailsBean;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.ImageDecrypt;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.BaseCallback;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.DialogFactory;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.UrlParamUtil;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.ShareUtils2;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.view.CustomLinearLayoutManager;
import com.bridarex.baselib.view.PhotoRecycleView;
import com.bridarex.device.util.RequestParamUtil;


import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import app.reminder.BabyRefreshEvent;
import app.reminder.LikeEvent;

import app.config.AppConstants;
import app.config.ServerConfig;

import com.chad.library.adapter.base.BaseQuickAdapter;

import app.adapter4.BabyPreviewAdapter;

import app.adapter3.FilterAdapter;

import app.permission.PermissionHelper;

import org.greenrobot.eventbus.EventBus;
import kotlin.Unit;
/**
 * ARouter route for this screen. It implements BabyPreviewAdapter.ImageLoadCallback to show or
 * hide the action bar, and item-child clicks for the filter list.
 */
@Route(path = "/baby_pro/BabyProEveryDayClipsPicActivity")
public class BabyProEveryDayClipsPicActivity extends BaseActivity implements BabyPreviewAdapter.ImageLoadCallback, BaseQuickAdapter.OnItemChildClickListener {
    /**
     * Zero-based index into dayClipsList of the image on screen; displayIndex is normally
     * currentPos + 1 and drives the "n/total" label.
     */
    public int currentPos = 0;
    //用于显示当前位置
    public int displayIndex = 1;

    /**
     * 数据
     */
    public final ArrayList<DayClipsDetailsBean> dayClipsList = new ArrayList<>();
    /**
     * Taken from the intent; it is also part of cache, share and photo paths and its bytes serve
     * as the decryption key.
     */
    public String deviceId = "";
    /**
     * 权限状态，为0时显示删除按钮
     */
    public int permissionStatus;
    /**
     * 为1时无权限点赞
     */
    public int collectStatus;
    /**
     * Remote URL of the current image, used as the download source; currentImageUrl holds the same
     * value and its last path segment gives local file names.
     */
    public String currentUrl;
    /**
     * Baby id of the current image, sent with like and delete requests.
     */
    public String selectIds;
    public String currentImageUrl;
    /**
     * Recorded in initRecyclerViews before the jump to currentPos; the scroll listener treats an
     * idle stop at a different first visible position as a page change.
     */
    public int lastFirstVisiblePos = -1;
    // 适配器
    public BabyPreviewAdapter imageAdapter;
    /**
     * Custom manager whose scrolling is switched off while beauty mode is active, so the page
     * under edit cannot change.
     */
    public CustomLinearLayoutManager photoLayoutManager;
    /**
     * Filled from FilterNames.NAMES at the end of onCreate; index 0 is treated as "no filter" by
     * onItemChildClick.
     */
    public final List<String> filterNames = new ArrayList<>();
    public FilterAdapter filterAdapter;

    /**
     * 控件
     */

    //分享
    public Dialog shareDialog;

    public TextView indexText;
    public ConstraintLayout imageBeautyLayout;
    public LinearLayout titleLayout;
    //美颜效果的显示进度
    public SeekBar beautyProgressBar;
    /**
     * Selected filter index, 0 meaning none; passed with the slider progress to scaleBitmap.
     */
    public int filterPos;

    public LinearLayoutManager filterLayoutManager;
    public TextView likedView;
    //下载
    public ImageView downloadView;
    public TextView filterNameView;
    public TextView imageBeautyView;
    public RecyclerView filtersRecyclerView;
    public TextView saveView;
    public TextView cancelView;
    //删除
    public ImageView deleteView;
    public ImageView shareView;
    /**
     * Set after a successful download or a like, and returned to the caller by finish.
     */
    public boolean hasDownloadFile;
    /**
     * While true, tapping the image does not close the screen and onLoadSucceeded leaves the
     * action bar hidden.
     */
    public boolean inBeautyMode = false;
    /**
     * Non-empty means the image is encrypted: it is parsed as an integer for ImageDecrypt and
     * makes sharing look for the "_decrypt.jpg" copy.
     */
    public String secretName;
    /**
     * When true, like and delete results are also posted as a LikeEvent.
     */
    public boolean isLibrary;
    /**
     * Updates the current-image fields when a swipe settles.
     */
    public final RecyclerView.OnScrollListener scrollListener =
            new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView view, int state) {
                    super.onScrollStateChanged(view, state);
                    int currentVisiblePos = photoLayoutManager.findFirstVisibleItemPosition();
                    // Only an idle state counts, so positions passed mid-fling are ignored; with
                    // the PagerSnapHelper, idle means snapped onto a page. Swiping from page 0 to
                    // page 1 of five gives currentPos 1 and label "2/5".
                    if (state == RecyclerView.SCROLL_STATE_IDLE && currentVisiblePos
                            != lastFirstVisiblePos) {
                        // Filter selection belongs to the previous image, so it is cleared before
                        // switching.
                        resetBeautyState();
                        currentPos = currentVisiblePos;
                        displayIndex = currentPos + 1;
                        indexText.setText(displayIndex + "/" + dayClipsList.size());
                        // 更新当前图片信息和点赞状态
                        if (currentPos < dayClipsList.size()) {
                            currentUrl = dayClipsList.get(currentPos).getImg();
                            currentImageUrl = currentUrl;
                            selectIds = dayClipsList.get(currentPos).getBabyId();
                            secretName = dayClipsList.get(currentPos).getSecretName();
                            // Status "1" marks a liked image; onLikeClick toggles between "1" and
                            // "2".
                            if ("1".equals(dayClipsList.get(currentPos).getStatus())) {
                                likedView.setBackground(getResources().getDrawableForDensity(R.drawable.iv_liked_big, 0, null));
                            } else {
                                likedView.setBackground(getResources().getDrawableForDensity(R.drawable.iv_unliked_big, 0, null));
                            }

                        }
                    }
                }

                // Adds nothing beyond the default handling.
                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    super.onScrolled(view, dx, dy);
                }
            };

    /**
     * Returns early when there are no extras, and in that case bindClickListeners is never
     * reached.
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }
        String flag = bundle.getString("flag");
        deviceId = bundle.getString("deviceId");
        // The clip list comes from BaseApplication, not the intent, and is copied into
        // dayClipsList, which the image adapter later binds to.
        ArrayList<DayClipsDetailsBean> clipsList = BaseApplication.getInstance().getDayClipsList();
        if (clipsList != null && !clipsList.isEmpty()) {
            dayClipsList.addAll(clipsList);
        }

        String currentUrl = bundle.getString("selectUrl"); // 当前点击的图片URL
        selectIds = bundle.getString("selectIds");
        // selectPos is used only when flag is "baby"; the URL match below can still override it.
        int currentPosition = bundle.getInt("selectPos");
        permissionStatus = bundle.getInt("permissionStatus");
        collectStatus = bundle.getInt("collect");
        isLibrary = bundle.getBoolean("isLibrary");
        if ("baby".equals(flag)) {
            indexText.setVisibility(View.VISIBLE);
            currentPos = currentPosition;
        } else {
            indexText.setVisibility(View.VISIBLE);
        }
        this.currentUrl = currentUrl;
        currentImageUrl = currentUrl;
        // Each image whose URL equals selectUrl sets currentPos, so with duplicate URLs the last
        // match wins. With three images and a match at index 2, currentPos becomes 2 and the like
        // icon follows that image's status.
        if (!dayClipsList.isEmpty()) {
            for (int i = 0; i < dayClipsList.size(); i++) {
                if (!TextUtils.isEmpty(currentUrl) && currentUrl.equals(dayClipsList.get(i).getImg())) {
                    currentPos = i;
                    secretName = dayClipsList.get(i).getSecretName();
                    if ("1".equals(dayClipsList.get(i).getStatus())) {
                        likedView.setBackground(getResources().getDrawableForDensity(R.drawable.iv_liked_big, 0, null));
                    } else {
                        likedView.setBackground(getResources().getDrawableForDensity(R.drawable.iv_unliked_big, 0, null));
                    }
                }
            }
        }
        // Runs after permissionStatus and collectStatus are read, because the delete button's
        // visibility depends on them.
        bindClickListeners();
    }

    /**
     * Must run before readIntentExtras, which already touches indexText and likedView. The slider
     * and the filter name stay hidden until a filter is picked.
     */
    private void findViews() {
        indexText = (TextView) findViewById(R.id.indexTv);
        likedView = (TextView) findViewById(R.id.liked);
        downloadView = (ImageView) findViewById(R.id.download);
        shareView = (ImageView) findViewById(R.id.share);
        deleteView = (ImageView) findViewById(R.id.delete);
        beautyProgressBar = (SeekBar) findViewById(R.id.beautyProgress);
        imageBeautyView = (TextView) findViewById(R.id.imageBeauty);
        titleLayout = (LinearLayout) findViewById(R.id.titleLayout);
        imageBeautyLayout = (ConstraintLayout) findViewById(R.id.imageBeautyLayout);
        cancelView = (TextView) findViewById(R.id.cancel);
        saveView = (TextView) findViewById(R.id.save);
        filterNameView = (TextView) findViewById(R.id.filterName);
        filtersRecyclerView = (RecyclerView) findViewById(R.id.filters);
        beautyProgressBar.setVisibility(View.INVISIBLE);
        filterNameView.setVisibility(View.INVISIBLE);
    }

    /**
     * Checks permissionStatus again even though the button is hidden when it is not 0.
     */
    private void onDeleteClick(View v) {
        if (permissionStatus == 0) {
            showDeleteDialog();
        }
    }

    public final void onShareClick(View v) {
        showShareDialog();
    }

    /**
     * collectStatus 1 blocks liking with a toast. Otherwise the status is toggled, "1" becoming
     * "2" and anything else becoming "1", and sent with the current item's fields.
     */
    public final void onLikeClick(View v) {
        if (collectStatus == 1) {
            ToastUtil.showBottom2(BabyProEveryDayClipsPicActivity.this, getResources().getString(R.string.share_accout_no_permission));
            return;
        }
        if (currentPos < dayClipsList.size()) {
            updateLikeStatus(selectIds, "1".equals(dayClipsList.get(currentPos).getStatus()) ? "2" : "1", dayClipsList.get(currentPos).getPraiseAnalysis(), dayClipsList.get(currentPos).getCreateTime(), dayClipsList.get(currentPos).getThumbnail(), dayClipsList.get(currentPos).getImg(), dayClipsList.get(currentPos).getVideo());
        }

    }

    /**
     * Hides the label and actions, shows the filter panel and locks paging so currentPos stays
     * valid for the adapter calls made on save or cancel. The filter list is scrolled back to its
     * first entry.
     */
    public final void onBeautyClick(View v) {
        indexText.setVisibility(View.GONE);
        imageBeautyView.setVisibility(View.GONE);
        likedView.setVisibility(View.GONE);
        beautyProgressBar.setProgress(0);
        titleLayout.setVisibility(View.GONE);
        imageBeautyLayout.setVisibility(View.VISIBLE);
        inBeautyMode = true;
        photoLayoutManager.setScrollEnabled(false);
        if (filterLayoutManager != null) {
            filterLayoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    /**
     * Restores the normal action bar, then has the adapter write the edited current image into
     * IMAGE_EDIT_DIR, which is created first if absent.
     */
    public final void onBeautySaveClick(View v) {
        indexText.setVisibility(View.VISIBLE);
        titleLayout.setVisibility(View.VISIBLE);
        imageBeautyView.setVisibility(View.VISIBLE);
        likedView.setVisibility(View.VISIBLE);
        imageBeautyLayout.setVisibility(View.GONE);

        String srcPath = AppConstants.IMAGE_EDIT_DIR;
        com.blankj.utilcode.util.FileUtils.createOrExistsDir(srcPath);
        imageAdapter.saveImage(currentPos, srcPath);
        imageAdapter.reloadBitmap(currentPos);
        // Filter state is reset only after the save, and paging is unlocked last.
        resetBeautyState();
        inBeautyMode = false;
        photoLayoutManager.setScrollEnabled(true);
    }

    /**
     * Used for taps on the image itself: it closes the screen only outside beauty mode.
     */
    public final void exitIfNotInBeautyMode() {
        if (!inBeautyMode) {
            finish();
        }
    }

    /**
     * 恢复默认状态
     */
    private void resetBeautyState() {
        // Called on page change, save and cancel; it puts the filter back at index 0 and hides the
        // slider and name, matching the "none" case in onItemChildClick.
        beautyProgressBar.setProgress(0);
        beautyProgressBar.setVisibility(View.INVISIBLE);
        filterAdapter.setSelectedPosition(0);
        filterPos = 0;
        filterNameView.setVisibility(View.INVISIBLE);
    }

    /**
     * Same restore steps as save, but it only reloads the current bitmap and writes nothing to
     * disk.
     */
    public final void onBeautyCancelClick(View v) {
        indexText.setVisibility(View.VISIBLE);
        titleLayout.setVisibility(View.VISIBLE);
        imageBeautyView.setVisibility(View.VISIBLE);
        likedView.setVisibility(View.VISIBLE);
        imageBeautyLayout.setVisibility(View.GONE);
        imageAdapter.reloadBitmap(currentPos);
        resetBeautyState();
        inBeautyMode = false;
        photoLayoutManager.setScrollEnabled(true);
    }

    /**
     * The delete button is shown only when permissionStatus is 0; every other button gets its
     * handler here.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void bindClickListeners() {
        if (permissionStatus == 0) {
            deleteView.setVisibility(View.VISIBLE);
        } else {
            deleteView.setVisibility(View.GONE);
        }
        deleteView.setOnClickListener(this::onDeleteClick);
        shareView.setOnClickListener(this::onShareClick);
        likedView.setOnClickListener(this::onLikeClick);
        imageBeautyView.setOnClickListener(this::onBeautyClick);
        saveView.setOnClickListener(this::onBeautySaveClick);
        beautyProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The filter is applied only when the user lets go of the slider, using the current
            // image, filter index and final progress, rather than on each progress step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                imageAdapter.scaleBitmap(currentPos, filterPos, seekBar.getProgress());
            }
        });
        cancelView.setOnClickListener(this::onBeautyCancelClick);
        downloadView.setOnClickListener(this::onDownloadClick);
    }

    /**
     * The file path is worked out now and captured by the callback, so the share uses the image
     * shown when the dialog opened. Any earlier dialog is dismissed and a new one built each time.
     */
    private void showShareDialog() {
        List<String> shareItems = new ArrayList<>();
        shareItems.add(getResources().getString(R.string.share_moment));
        shareItems.add(getResources().getString(R.string.share_wechat));
        final String shareImagePath = getShareFilePath();
        // 每次重新创建，保证分享的是当前图片
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
        shareDialog =
                DialogFactory.getInstance()
                        .createShareDialog(this, shareItems, selectedType -> onShareTypeSelected(shareImagePath, selectedType));
        shareDialog.show();
    }

    /**
     * The file name is the last segment of currentImageUrl; an encrypted image uses its decrypted
     * copy, so "x/123.jpg" with a secretName becomes "123_decrypt.jpg". A URL with no "/" leaves
     * the name empty and the path ends in "/".
     */
    private String getShareFilePath() {
        String imagePath = "";
        if (currentImageUrl.contains("/")) {
            imagePath = currentImageUrl.substring(currentImageUrl.lastIndexOf("/") + 1);
        }
        if (!TextUtils.isEmpty(secretName)) {
            if (imagePath.contains(".jpg")) {
                imagePath = imagePath.replace(".jpg", "_decrypt.jpg");
            }
        }
        String filePath;
        // When the UPDATE_ALBUM_ preference for this device is 1, the file is expected in
        // IMAGE_EDIT_DIR. Otherwise it is copied from the per-user, per-device album cache into
        // the matching share folder, and that copy's path is returned.
        if (1 == SpUtils.getInt(mActivity, "UPDATE_ALBUM_" + deviceId)) {
            com.blankj.utilcode.util.FileUtils.createOrExistsDir(AppConstants.IMAGE_EDIT_DIR);
            filePath = AppConstants.IMAGE_EDIT_DIR;
        } else {
            filePath =
                    AppConstants.ALBUM_CACHE_DIR
                            + File.separator
                            + SpUtils.getString(mActivity, "USERUID")
                            + File.separator
                            + deviceId;
            String newFilePath =
                    AppConstants.SHARE_DIR
                            + File.separator
                            + SpUtils.getString(mActivity, "USERUID")
                            + File.separator
                            + deviceId;

            com.blankj.utilcode.util.FileUtils.createOrExistsDir(newFilePath);
            com.blankj.utilcode.util.FileUtils.createOrExistsDir(filePath);
            // The copy is redone every time the share dialog opens, after both folders are
            // created.
            com.blankj.utilcode.util.FileUtils.copy(filePath + "/" + imagePath, newFilePath + "/" + imagePath);
            filePath = newFilePath;
        }
        return filePath + "/" + imagePath;
    }

    /**
     * likedPos captures the page at request time, so a swipe during the request does not send the
     * result to the wrong image. The icon changes only if that page is still shown, but the list
     * entry at likedPos is always updated. Missing user id, ids, status or deviceId hides the
     * spinner and returns without a request.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public final void updateLikeStatus(String selectIds, String status, String praiseAnalysis, String createTime, String thumbnail, String img, String video) {
        showLoading();
        final int likedPos = currentPos;
        String httpUrl = RequestParamUtil.getLikePicPath();
        if (mActivity == null) {
            return;
        }
        String imei = SpUtils.getString(mActivity, "USERUID");
        if (TextUtils.isEmpty(imei) || TextUtils.isEmpty(selectIds) || TextUtils.isEmpty(status) || TextUtils.isEmpty(deviceId)) {
            hideLoading();
            return;
        }
        HashMap<String, String> map;
        map = RequestParamUtil.buildMarvellousParams(selectIds, "", status, imei, deviceId, null, praiseAnalysis, createTime, thumbnail, img, secretName, video);
        OkHttp3Utils.getInstance().postSigned(httpUrl, map, new BaseCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                hideLoading();
            }
            @Override
            public void onSuccess(BaseBean baseBean) {
                hideLoading();
                if (baseBean == null) {
                    ToastUtil.showCenter(mActivity, getResources().getString(R.string.failed_to_get_data));
                    return;
                }

                // Result code 500713 sends the user to the login screen and stops here.
                if (500713 == baseBean.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                    return;
                }
                if (baseBean.getIs_success() == 1) {
                    // 更新点赞状态
                    if (likedPos == currentPos) {
                        if ("1".equals(status)) {
                            likedView.setBackground(getResources().getDrawableForDensity(R.drawable.iv_liked_big, 0, null));
                        } else {
                            likedView.setBackground(getResources().getDrawableForDensity(R.drawable.iv_unliked_big, 0, null));
                        }
                    }
                    //需要重新缓存
                    if (!dayClipsList.isEmpty() && dayClipsList.size() > likedPos) {
                        dayClipsList.get(likedPos).setStatus(status);
                    }
                    //先更新缓存中的数据
                    RequestParamUtil.downloadDiaryPic(mActivity, false, TextUtils.equals("1", status), dayClipsList.get(likedPos).getImg(), dayClipsList.get(likedPos).getCreateTime(), dayClipsList.get(likedPos).getSecretName(), deviceId.getBytes());
                    //用于保存的标志位
                    if (TextUtils.equals("1", status)) {
                        hasDownloadFile = true;
                    }
                    if (isLibrary) {
                        EventBus.getDefault().post(new LikeEvent(false, true, deviceId, 0, selectIds, status));
                    }
                } else {
                    //提示错误码
                    ToastUtil.showErrorCode(mActivity, baseBean.getIs_success());
                }
            }
        });
    }

    /**
     * 初始化RecyclerViews
     */
    private void initRecyclerViews() {

        // A horizontal list with a PagerSnapHelper gives one image per page. The adapter binds
        // dayClipsList directly, so removals from that list plus notifications keep them in step.
        // This must run after readIntentExtras, because currentPos is needed for the initial
        // scroll.
        PhotoRecycleView imageRecyclerView = findViewById(R.id.recyclerView);
        photoLayoutManager = new CustomLinearLayoutManager(mActivity);
        photoLayoutManager.setScrollEnabled(true);
        photoLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        imageRecyclerView.setLayoutManager(photoLayoutManager);
        new androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(imageRecyclerView);
        imageAdapter = new BabyPreviewAdapter(dayClipsList);
        imageRecyclerView.setAdapter(imageAdapter);
        // Nothing is laid out yet, so this reads RecyclerView.NO_POSITION (-1), and the first idle
        // stop on any page counts as a change.
        lastFirstVisiblePos = photoLayoutManager.findFirstVisibleItemPosition();
        photoLayoutManager.scrollToPositionWithOffset(currentPos, 0);
        imageRecyclerView.addOnScrollListener(scrollListener);
        displayIndex = currentPos + 1;
        // With currentPos 2 and five images, the label reads "3/5".
        indexText.setText(displayIndex + "/" + dayClipsList.size());
        imageAdapter.setPreviewClickListener(this::exitIfNotInBeautyMode);
        imageAdapter.setLoadCallback(this);
        filterLayoutManager = new LinearLayoutManager(mActivity);
        filterLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        // The adapter is built on filterNames while that list is still empty; onCreate adds the
        // names afterwards.
        filterAdapter = new FilterAdapter(this, filterNames);
        filtersRecyclerView.setLayoutManager(filterLayoutManager);
        filtersRecyclerView.setAdapter(filterAdapter);
        //设置监听
        filterAdapter.setOnItemChildClickListener(this);
    }

    public final void onDownloadClick(View v) {
        downloadImage();
    }

    /**
     * Needs mounted external storage. It saves into the per-device photo folder, naming the file
     * after the last URL segment with ".jpg" added if missing, so "clip7" becomes "clip7.jpg",
     * then downloads currentUrl and hands both paths to decryptAndSaveFile.
     */
    private void downloadImage() {
        // 先检查sd卡是否可用
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showBottom2(mActivity, getString(R.string.tips_no_sdcard));
            return;
        }
        String saveDirPath = FilePathUtil.getPhotoDirectory(this, deviceId);
        com.blankj.utilcode.util.FileUtils.createOrExistsDir(saveDirPath);
        String imageName = currentImageUrl.substring(currentImageUrl.lastIndexOf("/") + 1);
        if (!imageName.contains(".jpg")) {
            imageName += ".jpg";
        }
        String savePath = saveDirPath + File.separator + imageName;
        OssUtils.downFromOSS(currentUrl, savePath, localPath -> decryptAndSaveFile(savePath, localPath));
    }

    /**
     * On confirmation, onDeleteConfirmed runs, which sends the delete request.
     */
    private void showDeleteDialog() {
        CommonDialog.showDeleteDialog(this, this::onDeleteConfirmed);
    }

    /**
     * Posts the deviceId and selectIds, signed by DeviceRequestParams, to the deleteLists
     * endpoint; on success it removes the current item and moves to a neighbour.
     */
    private void deleteImage() {
        showLoading();
        String httpUrl = ServerConfig.getServerPath("event/marvellous/deleteLists", 0);
        String mac = DeviceRequestParams.signBabyIds(deviceId, selectIds);
        OkHttp3Utils.getInstance().postAsync(httpUrl, UrlParamUtil.toDataMap(mac), new BaseCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                hideLoading();
            }
            // Full rebind of the image list, run on the UI thread after the item removal.
            public final void refreshAdapter() {
                if (imageAdapter != null) {
                    imageAdapter.notifyDataSetChanged();
                }
            }
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onSuccess(BaseBean beanTest) {
                hideLoading();
                if (beanTest == null) {
                    ToastUtil.showCenter(BabyProEveryDayClipsPicActivity.this, getResources().getString(R.string.no_net));
                    return;
                }

                // Result code 500713 sends the user to login without touching the list.
                if (500713 == beanTest.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                    return;
                }
                if (1 == beanTest.getIs_success()) {
                    //通知刷新列表
                    EventBus.getDefault().post(new BabyRefreshEvent(true, null, 0, null));

                    if (isLibrary) {
                        //通知删除操作
                        EventBus.getDefault().post(new LikeEvent(true, false, deviceId, 0, selectIds, ""));
                    }


                    // Index bookkeeping before the removal. With five images viewing the last
                    // (currentPos 4, displayIndex 5), displayIndex drops to 4, index 4 is removed
                    // and the view scrolls to index 3. currentPos is then clamped to 3 and the
                    // label reads "4/4". Deleting the middle image at currentPos 1 keeps
                    // displayIndex 2, so the next image slides into index 1 and the label reads
                    // "2/4".
                    if (!dayClipsList.isEmpty() && dayClipsList.size() == currentPos) {
                        currentPos = currentPos - 1;
                    }
                    if (!dayClipsList.isEmpty() && dayClipsList.size() == displayIndex) {
                        displayIndex = displayIndex - 1;
                        if (displayIndex <= 0) {
                            displayIndex = 1;
                        }
                    }
                    if (!dayClipsList.isEmpty() && (currentPos >= 0) && (currentPos < dayClipsList.size())) {
                        dayClipsList.remove(currentPos);
                        imageAdapter.notifyItemRemoved(currentPos);
                    }
                    if (displayIndex > 0 && displayIndex <= dayClipsList.size()) {
                        photoLayoutManager.scrollToPositionWithOffset(displayIndex - 1, 0);
                    }
                    runOnUiThread(() -> this.refreshAdapter());
                    // 更新缓存数据
                    imageAdapter.removeImage(currentPos);
                    if (!dayClipsList.isEmpty() && currentPos >= dayClipsList.size()) {
                        currentPos = dayClipsList.size() - 1;
                    }
                    // Writes the shrunk list back to the application cache so other screens see
                    // the deletion.
                    BaseApplication.getInstance().setDayClipsList(dayClipsList);
                    // Deleting the last remaining image closes the screen, which still reports the
                    // result through finish.
                    if (dayClipsList.isEmpty()) {
                        finish();
                        return;
                    }
                    if (displayIndex == dayClipsList.size()) {
                        indexText.setText(displayIndex + "/" + dayClipsList.size());
                    } else if (displayIndex < dayClipsList.size() && displayIndex > 0) {
                        indexText.setText(displayIndex + "/" + dayClipsList.size());
                    } else if (displayIndex <= 0) {
                        indexText.setText(1 + "/" + dayClipsList.size());
                    }
                    // The current-image fields are refilled from the image now at displayIndex -
                    // 1.
                    if (displayIndex > 0) {
                        selectIds = dayClipsList.get(displayIndex - 1).getBabyId();
                        currentUrl = dayClipsList.get(displayIndex - 1).getImg();
                        currentImageUrl = currentUrl;
                        secretName = dayClipsList.get(displayIndex - 1).getSecretName();
                        if (currentPos < dayClipsList.size()) {
                            if ("1".equals(dayClipsList.get(currentPos).getStatus())) {
                                likedView.setBackground(getResources().getDrawableForDensity(R.drawable.iv_liked_big, 0, null));
                            } else {
                                likedView.setBackground(getResources().getDrawableForDensity(R.drawable.iv_unliked_big, 0, null));
                            }
                        } else if (displayIndex == dayClipsList.size()) {
                            if ("1".equals(dayClipsList.get(displayIndex - 1).getStatus())) {
                                likedView.setBackground(getResources().getDrawableForDensity(R.drawable.iv_liked_big, 0, null));
                            } else {
                                likedView.setBackground(getResources().getDrawableForDensity(R.drawable.iv_unliked_big, 0, null));
                            }

                        }
                    }


                } else {
                    //提示错误码
                    ToastUtil.showErrorCode(mActivity, beanTest.getIs_success());
                }
            }
        });
    }

    /**
     * Returns Unit because it serves as the completion callback passed to OssUtils.downFromOSS. An
     * empty localPath means the download failed and only shows a toast. For encrypted images the
     * file is decrypted in place, with secretName as an integer and the deviceId bytes, and saved
     * to the album only when decryption returns 0. hasDownloadFile is set either way.
     */
    public final Unit decryptAndSaveFile(String savePath, String localPath) {
        if (!localPath.isEmpty()) {
            if (!TextUtils.isEmpty(secretName)) {
                if (ImageDecrypt.decryptFile(localPath, localPath, Integer.parseInt(secretName), deviceId.getBytes()) == 0) {
                    // 保存到相册
                    SimFileUtils.saveToAlbum(mActivity, savePath, true);
                }
            } else {
                // 保存到相册
                SimFileUtils.saveToAlbum(mActivity, savePath, true);
            }
            hasDownloadFile = true;
        } else {
            ToastUtil.showCenter(mActivity, StringUtils.getString(R.string.aws_download));

        }
        return Unit.INSTANCE;
    }

    /**
     * Both arguments are ignored; any confirmation starts the delete.
     */
    public final void onDeleteConfirmed(Object type, Object eventId) {
        deleteImage();
    }

    /**
     * The choice is matched by its displayed text. The two share targets pass 1 or 2 to
     * ShareUtils2, and the download choice asks for storage permission first.
     */
    public final void onShareTypeSelected(String imagePath, String selectedType) {
        if (selectedType.equals(getResources().getString(R.string.share_wechat))) {
            ShareUtils2.shareImage(this, new File(imagePath), 1);
            ToastUtil.showBottom2(this, getString(R.string.ssdk_oks_sharing));
        } else if (selectedType.equals(getResources().getString(R.string.share_moment))) {
            ShareUtils2.shareImage(this, new File(imagePath), 2);
            ToastUtil.showBottom2(this, getString(R.string.ssdk_oks_sharing));
        } else if (selectedType.equals(getResources().getString(R.string.share_download))) {
            PermissionHelper.requestStorage(this, this::onDownloadPermissionResult);
        }
    }

    /**
     * Downloads only when storage permission was granted; a refusal does nothing.
     */
    public final void onDownloadPermissionResult(boolean granted) {
        if (granted) {
            downloadImage();
        }
    }

    /**
     * Brings back the action bar once an image loads, unless beauty mode has hidden it on purpose.
     */
    @Override
    public void onLoadSucceeded() {
        if (!inBeautyMode) {
            titleLayout.setVisibility(View.VISIBLE);
            imageBeautyView.setVisibility(View.VISIBLE);
            likedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the actions so a failed image cannot be liked or edited.
     */
    @Override
    public void onLoadFailed() {
        titleLayout.setVisibility(View.INVISIBLE);
        imageBeautyView.setVisibility(View.INVISIBLE);
        likedView.setVisibility(View.INVISIBLE);
    }

    /**
     * Every exit, including a tap on the image or deleting the last image, dismisses the spinner
     * and returns RESULT_OK with the hasDownloadFile flag.
     */
    @Override
    public void finish() {
        hideLoading();
        Intent intent = new Intent();
        intent.putExtra("hasDownloadFile", hasDownloadFile);
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    /**
     * Reacts only to clicks on parentLayout. Index 0 hides the slider and name; any other index
     * shows the slider reset to 0 and shows the name unless it is "无". The current image is
     * redrawn each time.
     */
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
//添加点击事件
        if (view.getId() == R.id.parentLayout) {
            filterPos = position;
            filterAdapter.setSelectedPosition(position);
            imageAdapter.refreshBitmap(currentPos);
            //无效果
            if (filterPos == 0) {
                beautyProgressBar.setVisibility(View.INVISIBLE);
                filterNameView.setVisibility(View.INVISIBLE);
            } else {
                beautyProgressBar.setVisibility(View.VISIBLE);
                if (filterNames.get(filterPos).equals("无")) {
                    filterNameView.setVisibility(View.INVISIBLE);
                } else {
                    filterNameView.setVisibility(View.VISIBLE);
                    filterNameView.setText(filterNames.get(filterPos));
                }
                beautyProgressBar.setProgress(0);
            }
        }
    }


    /**
     * Views must exist before readIntentExtras, and currentPos must be known before
     * initRecyclerViews; the bars are hidden for a full-screen view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_BAR).init();
        setContentView(R.layout.babypro_activity_everyday_clips_pic);
        findViews();

        readIntentExtras();
        initRecyclerViews();
        // The filter names are added last, after the FilterAdapter has been created on this list.
        filterNames.addAll(Arrays.asList(FilterNames.NAMES));
    }

    /**
     * Dismisses the shared CommonDialog and the share dialog so neither outlives the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 关闭Dialog
        if (null != mActivity) {
            CommonDialog.getOrCreate(mActivity).dismissDialog();
        }
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog = null;
        }
    }
}
