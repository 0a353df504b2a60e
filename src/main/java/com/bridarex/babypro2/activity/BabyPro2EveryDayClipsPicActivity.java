/*
 * Full-screen viewer that pages sideways through the daily clip images held in the
 * application-wide list, with actions to like, share, download, delete and filter the image on
 * screen. initData copies that list and picks the starting page from the launch extras, and
 * initRecyclerView builds the photo pager and the filter strip. The scroll listener keeps
 * currentPos, currentIndex, imgUrl, downloadUrl, selectIds and secretName matched to the visible
 * page, and every action reads those fields. Beauty mode locks paging until Cancel or Save, and
 * finish always hands hasDownloadFile back to the caller.
 */
package com.bridarex.babypro2.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.blankj.utilcode.util.FileUtils;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.BaseApplication;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.base.FilterNames;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.bean.DayClipsDetailsBean;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.ImageDecrypt;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.SpUtils;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.ShareUtils2;
import com.bridarex.baselib.util.DialogFactory;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.util.HttpCallback;
import com.bridarex.baselib.view.CustomLinearLayoutManager;
import com.bridarex.baselib.view.PhotoRecycleView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import event.MainRefreshEvent;
import app.reminder.LikeEvent;
import app.reminder.BabyRefreshEvent;

import app.config.AppConstants;
import app.config.ServerConfig;

import app.permission.PermissionHelper;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.device.util.RequestParamUtil;

import okhttp3.Call;

import app.adapter4.BabyPreviewAdapter;
import app.adapter3.FilterAdapter;

/**
 * 每日锦囊 - 图片查看页
 */
@Route(path = "/baby22/BabyPro2EveryDayClipsPicActivity")
public class BabyPro2EveryDayClipsPicActivity extends BaseActivity implements
        BabyPreviewAdapter.ImageLoadCallback, BaseQuickAdapter.OnItemChildClickListener {
    public TextView indexTv;
    public BabyPreviewAdapter photoAdapter;
    public Dialog shareDialog;
    private String shareFilePath;
    /**
     * imgUrl is the URL of the visible image and gives the local file names; selectIds is the id
     * sent with delete and like requests and is refreshed from getBabyId when the page changes.
     */
    public String imgUrl, selectIds;
    /**
     * permissionStatus 0 allows deleting; collect 1 blocks the like button with a no-permission
     * tip.
     */
    public int permissionStatus, collect;
    public CustomLinearLayoutManager photoLayoutManager;
    /**
     * Remote source passed to OssUtils.downFromOSS; every place that changes imgUrl sets this to the
     * same value.
     */
    public String downloadUrl;
    public ConstraintLayout beautyLayout;//美颜布局
    public LinearLayout titleLayout;
    public TextView likedTv;
    public TextView beautyTv;
    public TextView cancelTv;//取消
    public TextView saveTv;//确定
    public TextView filterNameTv;
    public ImageView downloadIv, shareIv, deleteIv;//下载，分享,删除
    public SeekBar beautyProgress;
    public RecyclerView filterRecyclerView;
    /**
     * When true, successful deletes and likes also post a MainRefreshEvent besides the clip
     * events.
     */
    public boolean isLibrary;
    /**
     * A non-empty value marks the image as encrypted: it is parsed as an int key for ImageDecrypt
     * after download, and it adds the "_decrypt" suffix to the share file name.
     */
    public String secretName;//加密的密钥
    /**
     * Position chosen in the filter strip, where 0 means no filter; passed to applyFilter when the
     * slider is released.
     */
    public int filterIndex;
    public FilterAdapter filterAdapter;
    public LinearLayoutManager filterLayoutManager;
    /**
     * Set after a download that returns a path or after a successful like, and returned to the
     * caller by finish.
     */
    public boolean hasDownloadFile;//是否有下载文件
    /**
     * Filled in onCreate only after initRecyclerView has passed this list to FilterAdapter.
     */
    public final List<String> filterNames = new ArrayList<>();
    /**
     * True while the filter panel is open; while it is set, a photo tap does not close the page
     * and onLoadSucceeded does nothing.
     */
    public boolean isBeautyMode = false;

    /**
     * 0-based index into clipsList of the page on screen.
     */
    public int currentPos = 0;
    /**
     * 1-based number shown in indexTv, normally currentPos + 1.
     */
    public int currentIndex = 1;//当前显示第几个
    /**
     * Read once in initRecyclerView; the scroll listener acts only when the value it reads differs
     * from this one.
     */
    public int firstPos = -1;
    public String deviceId = "";
    /**
     * Handed to BabyPreviewAdapter's constructor, and written back to BaseApplication after a delete so
     * the launching screen sees the shorter list.
     */
    public final ArrayList<DayClipsDetailsBean> clipsList = new ArrayList<>();//每日锦囊展示的数据


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .hideBar(BarHide.FLAG_HIDE_BAR)
                .init();
        this.setContentView(R.layout.babypro2_activity_everyday_clips_pic);
        // Order matters: initData sets visibility and backgrounds on the views found by initView,
        // and initRecyclerView needs the clipsList and currentPos that initData fills in.
        initView();
        initData();
        initRecyclerView();
        // The filter names are added after FilterAdapter was built with this list.
        filterNames.addAll(Arrays.asList(FilterNames.NAMES));
    }

    private void initView() {
        indexTv = findViewById(R.id.indexTv);
        likedTv = findViewById(R.id.liked);
        downloadIv = findViewById(R.id.download);
        shareIv = findViewById(R.id.share);
        deleteIv = findViewById(R.id.delete);
        beautyProgress = findViewById(R.id.beautyProgress);
        beautyTv = findViewById(R.id.imageBeauty);
        titleLayout = findViewById(R.id.titleLayout);
        beautyLayout = findViewById(R.id.imageBeautyLayout);
        cancelTv = findViewById(R.id.cancel);
        saveTv = findViewById(R.id.save);
        filterNameTv = findViewById(R.id.filterName);
        filterRecyclerView = findViewById(R.id.filters);
        beautyProgress.setVisibility(View.INVISIBLE);
        filterNameTv.setVisibility(View.INVISIBLE);
    }

    private void initData() {
        Bundle extras = getIntent().getExtras();
        // With no extras the method returns before initListener, so clipsList stays empty and no
        // button gets a click handler.
        if (extras == null)
            return;
        String flag = extras.getString("flag");
        deviceId = extras.getString("deviceId");
        // Copies the shared list, so later removals here change the shared list only through the
        // setDayClipsList call in deleteClips.
        ArrayList<DayClipsDetailsBean> list = BaseApplication.getInstance().getDayClipsList();
        if (null != list && !list.isEmpty()) {
            clipsList.addAll(list);
        }

        String selectUrl = extras.getString("selectUrl");

        selectIds = extras.getString("selectIds");

        int selectPos = extras.getInt("selectPos");

        permissionStatus = extras.getInt("permissionStatus");//为0时可删除，否则不显示删除按钮
        collect = extras.getInt("collect");
        isLibrary = extras.getBoolean("isLibrary");

        // Both branches show the counter; only the "baby" flag takes selectPos as the starting
        // page, and the URL match below can still override it.
        if ("baby".equals(flag)) {
            indexTv.setVisibility(View.VISIBLE);
            currentPos = selectPos;
        } else {
            indexTv.setVisibility(View.VISIBLE);
        }
        downloadUrl = selectUrl;
        imgUrl = selectUrl;
        // Finds the image equal to selectUrl and takes its position, key and like icon from it; if
        // several match, the last one wins. If none matches, currentPos stays at selectPos (or 0)
        // and secretName stays null.
        if (!clipsList.isEmpty()) {
            for (int i = 0; i < clipsList.size(); i++) {
                if (!TextUtils.isEmpty(selectUrl) && selectUrl.equals(clipsList.get(i).getImg())) {
                    currentPos = i;
                    secretName = clipsList.get(i).getSecretName();
                    likedTv.setBackground(getResources().getDrawableForDensity("1".equals(clipsList.get(i).getStatus()) ? R.drawable.iv_liked_big : R.drawable.iv_unliked_big, 0, null));
                }
            }
        }
        initListener();
    }


    /**
     * Builds the path of the file to share from the last segment of imgUrl: ".../x/abc.jpg" gives
     * "abc.jpg", or "abc_decrypt.jpg" when secretName is set. If imgUrl has no "/", the name stays
     * empty.
     */
    private String getShareFilePath() {
        String fileName = "";
        if (imgUrl.contains("/")) {
            fileName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
        }

        if (!TextUtils.isEmpty(secretName) && fileName.contains(".jpg")) {
            fileName = fileName.replace(".jpg", "_decrypt.jpg");
        }

        String tempPath = null;
        // When the preference "UPDATE_ALBUM_" + deviceId is 1, only FILTER_DIR is created, nothing
        // is copied and the file is shared from there.
        if (1 == SpUtils.getInt(activity, "UPDATE_ALBUM_" + deviceId)) {
            tempPath = AppConstants.IMAGE_EDIT_DIR;
            FileUtils.createOrExistsDir(AppConstants.IMAGE_EDIT_DIR);

        } else {
            // Copies the album file under USERUID/deviceId into the share folder with the same
            // subpath, so sharing works on a copy and not on the album file.
            String unDecryptFilePath;
            unDecryptFilePath = AppConstants.ALBUM_CACHE_DIR + File.separator +
                    SpUtils.getString(activity, "USERUID")+ File.separator + deviceId;
            tempPath = AppConstants.SHARE_DIR + File.separator +
                    SpUtils.getString(activity, "USERUID") + File.separator + deviceId;
            FileUtils.createOrExistsDir(tempPath);
            FileUtils.createOrExistsDir(unDecryptFilePath);
            FileUtils.copy(unDecryptFilePath + "/" + fileName, tempPath + "/" + fileName);
        }
        return tempPath + "/" + fileName;
    }

    /**
     * Puts the filter UI back to "no filter". It is called on Cancel, on Save and on every page
     * change, and it needs filterAdapter, which initRecyclerView creates.
     */
    private void resetBeautyBar() {
        beautyProgress.setProgress(0);
        beautyProgress.setVisibility(View.INVISIBLE);
        filterAdapter.setSelectedPosition(0);
        filterIndex = 0;
        filterNameTv.setVisibility(View.INVISIBLE);
    }

    private void initListener() {
        if (permissionStatus == 0){//可以删除
            deleteIv.setVisibility(View.VISIBLE);
        }else {//不能删除，不显示
            deleteIv.setVisibility(View.GONE);
        }
        //删除
        deleteIv.setOnClickListener(v -> {
            if (permissionStatus == 0) {//可以删除图片
                showDeleteDialog();
            }
        });
        //分享
        shareIv.setOnClickListener(v -> showShareDialog());
        //点赞
        likedTv.setOnClickListener(v -> {
            if(collect==1){
                ToastUtil.showDefault(this,getResources().getString(R.string.share_accout_no_permission));
                return;
            }
            // Guards against an empty list or a stale position before reading the current item.
            if (currentPos < clipsList.size()) {
                // Toggles the like: status "1" sends "2", anything else sends "1". The praise
                // analysis, create time and thumbnail go in as photoAlbumId, utcTimestamp and the
                // imgUrl argument.
                updatePraise("1".equals(clipsList.get(currentPos).getStatus()) ? "2" : "1", clipsList.get(currentPos).getPraiseAnalysis(), clipsList.get(currentPos).getCreateTime(), clipsList.get(currentPos).getThumbnail());
            }
        });
        //美图
        beautyTv.setOnClickListener(v -> {
            indexTv.setVisibility(View.GONE);
            beautyTv.setVisibility(View.GONE);
            likedTv.setVisibility(View.GONE);
            beautyProgress.setProgress(0);
            titleLayout.setVisibility(View.GONE);
            beautyLayout.setVisibility(View.VISIBLE);
            isBeautyMode = true;
            photoLayoutManager.setScrollEnabled(false);
            if(filterLayoutManager!=null){
                filterLayoutManager.scrollToPositionWithOffset(0, 0);
            }

        });
        //取消
        cancelTv.setOnClickListener(v -> {
            indexTv.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
            beautyTv.setVisibility(View.VISIBLE);
            likedTv.setVisibility(View.VISIBLE);
            beautyLayout.setVisibility(View.GONE);
            photoAdapter.reloadBitmap(currentPos);
            resetBeautyBar();
            isBeautyMode = false;
            photoLayoutManager.setScrollEnabled(true);
        });
        //确定
        saveTv.setOnClickListener(v -> {
            indexTv.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
            beautyTv.setVisibility(View.VISIBLE);
            likedTv.setVisibility(View.VISIBLE);
            beautyLayout.setVisibility(View.GONE);
            String outPath = AppConstants.IMAGE_EDIT_DIR;
            FileUtils.createOrExistsDir(outPath);
            photoAdapter.saveImage(currentPos,outPath);
            photoAdapter.reloadBitmap(currentPos);
            resetBeautyBar();
            isBeautyMode = false;
            photoLayoutManager.setScrollEnabled(true);
        });
        //下载
        downloadIv.setOnClickListener((view) -> downloadImage());

        beautyProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The filter is applied only when the drag ends, so it is rendered once per
                // gesture instead of once per progress step.
                photoAdapter.scaleBitmap(currentPos, filterIndex, seekBar.getProgress());
            }
        });
    }

    private void initRecyclerView() {
        PhotoRecycleView photoRecycleView = findViewById(R.id.recyclerView);
        photoLayoutManager = new CustomLinearLayoutManager(activity);
        photoLayoutManager.setScrollEnabled(true);
        photoLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        photoRecycleView.setLayoutManager(photoLayoutManager);

        //滑动吸附
        new androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(photoRecycleView);
        photoRecycleView.setAdapter(photoAdapter = new BabyPreviewAdapter(clipsList));

        // Captured before the pager is moved to the starting page.
        firstPos = photoLayoutManager.findFirstVisibleItemPosition();
        photoLayoutManager.scrollToPositionWithOffset(currentPos, 0);//索引定位
        photoRecycleView.addOnScrollListener(scrollListener);
        currentIndex = currentPos + 1;
        // For example, starting at currentPos 3 in a list of 10 shows "4/10".
        indexTv.setText(new StringBuilder().append(currentIndex).append("/").append(clipsList.size()));

        photoAdapter.setPreviewClickListener(this::onPhotoClick);
        photoAdapter.setLoadCallback(this);
        filterLayoutManager = new LinearLayoutManager(activity);
        filterLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterAdapter = new FilterAdapter(this, filterNames);
        filterRecyclerView.setLayoutManager(filterLayoutManager);
        filterRecyclerView.setAdapter(filterAdapter);
        // Clicks on filter items arrive in onItemChildClick(), which this activity implements.
        filterAdapter.setOnItemChildClickListener(this);
    }

    private void onPhotoClick() {
        // A tap on the photo closes the viewer, except while a filter is being edited.
        if (!isBeautyMode) {
            finish();
        }
    }



    /**
     * Called when the delete dialog is confirmed; its two arguments are ignored.
     */
    private void onDeleteConfirm(Object o, Object o1) {
        deleteClips();
    }


    private void onShareItemClick(String filePath, String permissionCollectStatus) {
        // Matches the chosen label against the share string resources; the two share targets pass
        // 1 and 2 to ShareUtils2. The download label first asks for storage permission.
        if (permissionCollectStatus.equals(getResources().getString(R.string.share_wechat))) {
            ShareUtils2.shareImage(this, new File(filePath), 1);
            ToastUtil.showDefault(this, getString(R.string.ssdk_oks_sharing));
        } else if (permissionCollectStatus.equals(getResources().getString(R.string.share_moment))) {
            ShareUtils2.shareImage(this, new File(filePath), 2);
            ToastUtil.showDefault(this, getString(R.string.ssdk_oks_sharing));
        } else if (permissionCollectStatus.equals(getResources().getString(R.string.share_download))) {
            //下载
            PermissionHelper.requestStorage(this, granted -> onStoragePermissionResult(granted));
        }

    }

    /**
     * Starts the download only when storage permission was granted.
     */
    private void onStoragePermissionResult(boolean reuslt) {
        if (!reuslt)
            return;
        downloadImage();
    }

    private void downloadImage() {
        // Without external storage it shows a tip and downloads nothing.
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showDefault(activity,getString(R.string.tips_no_sdcard));
            return;
        }
        String savePath;
        savePath = FilePathUtil.getPhotoDirectory(this, deviceId);

        FileUtils.createOrExistsDir(savePath);
        // The file name is the last segment of imgUrl, with ".jpg" appended when it is missing, so
        // "abc" becomes "abc.jpg".
        String fileName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
        if (!fileName.contains(".jpg")) {
            fileName += ".jpg";
        }
        String finalName = fileName;
        String finalPath = savePath + File.separator + finalName;
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            public String doInBackground(String... strings) {
                // The OSS download starts from doInBackground, and the callback receives the
                // resulting path, which is empty on failure.
                OssUtils.downFromOSS(downloadUrl, finalPath, result -> onDownloadResult(finalPath, result));
                return finalPath;
            }

            public final Unit onDownloadResult(String path, String result) {
                // An empty result means the download failed, and a toast is shown. Otherwise,
                // encrypted images are decrypted with the downloaded path as both input and
                // output, using secretName as an int and deviceId's bytes. They are saved to the
                // album only when decryptFile returns 0, but hasDownloadFile is set either way.
                if (!result.isEmpty()) {
                    if (!TextUtils.isEmpty(secretName)) {
                        // A non-numeric secretName makes Integer.parseInt throw
                        // NumberFormatException here.
                        int isEncrypt = ImageDecrypt.decryptFile(result, result, Integer.parseInt(secretName), deviceId.getBytes());
                        if (isEncrypt == 0) {
                            SimFileUtils.saveToAlbum(activity, path, true);
                        }
                    } else {
                        SimFileUtils.saveToAlbum(activity, path, true);
                    }
                    hasDownloadFile = true;
                } else {
                    ToastUtil.showDefault(activity, StringUtils.getString(R.string.aws_download));
                }
                return null;
            }
        };
        task.execute();
    }

    /**
     * 删除弹窗 提醒
     */
    private void showDeleteDialog() {
        CommonDialog.showDeleteDialog(this, this::onDeleteConfirm);
    }


    private void showShareDialog() {
        // The dialog lists only the moment and chat share targets.
        List<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.share_moment));
        list.add(getResources().getString(R.string.share_wechat));
        // getShareFilePath runs on every call and makes the copy, while the dialog and its click
        // handler, which reads the path from the field, are built only on the first call and then
        // reused.
        shareFilePath = getShareFilePath();
        if (shareDialog == null)
            shareDialog = DialogFactory.getInstance().createShareDialog(this, list, value -> onShareItemClick(shareFilePath, value));
        shareDialog.show();
    }

    @Override
    public void onLoadSucceeded() {
        // Called by BabyPreviewAdapter; in beauty mode the toolbar stays hidden so it does not cover the
        // filter panel.
        if (!isBeautyMode){
            titleLayout.setVisibility(View.VISIBLE);
            beautyTv.setVisibility(View.VISIBLE);
            likedTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadFailed() {
        // INVISIBLE rather than GONE keeps the layout size, so the page does not shift when the
        // toolbar comes back.
        titleLayout.setVisibility(View.INVISIBLE);
        beautyTv.setVisibility(View.INVISIBLE);
        likedTv.setVisibility(View.INVISIBLE);
    }

    private void deleteClips() {
        showLoading();
        String url = ServerConfig.getServerPath("event/marvellous/deleteLists", 0);
        // The request body names the device and the ids in selectIds, which are the ids of the
        // visible clip.
        String deleteList = DeviceRequestParams.signBabyIds(deviceId, selectIds);
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(deleteList), new HttpCallback<BaseBean>() {

            private void refreshAdapter() {
                if (photoAdapter != null) {
                    photoAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only removes the loading view; the list is left as it was.
                hideLoading();
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onSuccess(BaseBean bean) {
                hideLoading();
                if (bean == null) {
                    ToastUtil.showDefault(BabyPro2EveryDayClipsPicActivity.this,getResources().getString(R.string.no_net));
                    return;
                }
                // Code 500713 sends the user to login instead of changing the list.
                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);

                } else if (1 == bean.getIs_success()) {
                    // On success, three events are posted so other screens drop the deleted clip;
                    // a fourth follows for library views.
                    EventBus.getDefault().post(new BabyRefreshEvent(true, null, 0, null));
                    EventBus.getDefault().post(new LikeEvent(true, false,deviceId, 0, selectIds,""));
                    if (isLibrary){
                        EventBus.getDefault().post(new MainRefreshEvent(true, false, deviceId, 0, selectIds,""));
                    }
                    // Applies only if currentPos equals the list size; it steps back so the
                    // removal below stays in range.
                    if (!clipsList.isEmpty() && clipsList.size() == currentPos) {
                        currentPos--;
                    }

                    // When the last clip is on screen, the counter steps back one and never goes
                    // below 1. For example, with 5 clips and the 5th shown, currentIndex goes from
                    // 5 to 4, and after the removal the pager moves to index 3.
                    if (!clipsList.isEmpty() && clipsList.size() == currentIndex) {
                        currentIndex--;
                        if (currentIndex <= 0)
                            currentIndex = 1;
                    }
                    // Removes the clip at currentPos and tells the adapter about that position.
                    // When a middle clip is deleted, for example the 2nd of 5, currentIndex stays
                    // 2 and now shows the former 3rd clip.
                    if (!clipsList.isEmpty() && currentPos >= 0 && currentPos < clipsList.size()) {
                        clipsList.remove(currentPos);
                        photoAdapter.notifyItemRemoved(currentPos);
                    }

                    if (currentIndex > 0 && currentIndex <= clipsList.size()) {
                        photoLayoutManager.scrollToPositionWithOffset(currentIndex - 1, 0);
                    }

                    runOnUiThread(this::refreshAdapter);
                    photoAdapter.removeImage(currentPos);
                    if (!clipsList.isEmpty() && currentPos >= clipsList.size()) {
                        currentPos = clipsList.size() - 1;
                    }
                    // Writes the shorter list back so the launching screen gets the change.
                    BaseApplication.getInstance().setDayClipsList(clipsList);
                    // Deleting the last remaining clip closes the viewer, and finish still returns
                    // hasDownloadFile.
                    if (clipsList.isEmpty()) {
                        finish();
                        return;
                    }

                    if (currentIndex == clipsList.size()) {
                        indexTv.setText(new StringBuilder().append(currentIndex).append("/").append(clipsList.size()));
                    } else if (currentIndex < clipsList.size() && currentIndex > 0) {
                        indexTv.setText(new StringBuilder().append(currentIndex).append("/").append(clipsList.size()));
                    } else if (currentIndex <= 0) {
                        indexTv.setText(new StringBuilder().append(1).append("/").append(clipsList.size()));
                    }
                    // Reloads the id, URLs and key from the clip now at currentIndex - 1, so the
                    // next action works on the newly shown image.
                    if (currentIndex > 0) {
                        selectIds = clipsList.get(currentIndex - 1).getBabyId();
                        String imgUrlValue = clipsList.get(currentIndex - 1).getImg();
                        downloadUrl = imgUrlValue;
                        imgUrl = imgUrlValue;
                        secretName = clipsList.get(currentIndex - 1).getSecretName();
                        // After the last of 5 clips is deleted, currentPos is moved back to 3, so
                        // the like icon comes from index 3.
                        if (currentPos < clipsList.size()) {
                            boolean isLike = TextUtils.equals("1", clipsList.get(currentPos).getStatus());
                            likedTv.setBackground(getResources().getDrawableForDensity(isLike ? R.drawable.iv_liked_big : R.drawable.iv_unliked_big, 0, null));
                        } else if (currentIndex == clipsList.size()) {
                            boolean isLike = TextUtils.equals("1", clipsList.get(currentIndex - 1).getStatus());
                            likedTv.setBackground(getResources().getDrawableForDensity(isLike ? R.drawable.iv_liked_big : R.drawable.iv_unliked_big, 0, null));
                        }
                    }
                } else {
                    ToastUtil.showErrorCode(activity, bean.getIs_success());
                }
            }
        });
    }


    /**
     * Sends the new like status for the visible clip. It returns before the request when activity
     * is null or when USERUID, selectIds, status or deviceId is empty. The imgUrl parameter hides
     * the field, and both are sent: the parameter and this.imgUrl.
     */
    public final void updatePraise(String status, String photoAlbumId, String utcTimestamp, String imgUrl) {
        showLoading();
        String value2 = RequestParamUtil.getLikePicPath();
        if (activity == null) {
            return;
        }
        String value1 = SpUtils.getString(activity, "USERUID");
        if (TextUtils.isEmpty(value1) || TextUtils.isEmpty(selectIds) || TextUtils.isEmpty(status) || TextUtils.isEmpty(deviceId)) {
            hideLoading();
            return;
        }
        HashMap<String, String> sign = RequestParamUtil.buildMarvellousParams(selectIds, "", status, value1, deviceId, null, photoAlbumId, utcTimestamp, imgUrl, this.imgUrl, secretName, "");
        OkHttp3Utils.getInstance().postParams(value2, sign, new HttpCallback<BaseBean>() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideLoading();
            }

            @Override
            public void onSuccess(BaseBean bean) {
                hideLoading();
                if (bean == null) {
                    ToastUtil.showDefault(activity,getResources().getString(R.string.failed_to_get_data));
                    return;
                }

                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(activity, true,true);
                } else if (bean.getIs_success() == 1) {
                    // The icon follows the status that was sent, not a value read back from the
                    // server.
                    if ("1".equals(status)) {
                        likedTv.setBackground(getResources().getDrawableForDensity(R.drawable.iv_liked_big, 0, null));
                    } else {
                        likedTv.setBackground(getResources().getDrawableForDensity(R.drawable.iv_unliked_big, 0, null));
                    }
                    // The status stored in clipsList is updated only when currentPos is in range.
                    if (!clipsList.isEmpty() && clipsList.size() > currentPos) {
                        clipsList.get(currentPos).setStatus(status);
                    }
                    boolean isLiked = TextUtils.equals("1", status);
                    // The like result and the current clip's image, time and key go to
                    // RequestParamUtil.downloadDiaryPic.
                    RequestParamUtil.downloadDiaryPic(activity, false, isLiked, clipsList.get(currentPos).getImg(), clipsList.get(currentPos).getCreateTime(), clipsList.get(currentPos).getSecretName(), deviceId.getBytes());
                    if (TextUtils.equals("1", status)) {
                        // A successful like counts as a download for the result returned by
                        // finish.
                        hasDownloadFile = true;
                    }
                    // The event carries the new status so listeners can update their copy of this
                    // clip.
                    EventBus.getDefault().post(new LikeEvent(false, true,deviceId, 0, selectIds,status));
                    if (isLibrary){
                        EventBus.getDefault().post(new MainRefreshEvent(false, true, deviceId, 0, selectIds,status));
                    }
                } else {
                    ToastUtil.showErrorCode(activity, bean.getIs_success());
                }
            }
        });
    }


    @Override
    public void finish() {
        hideLoading();
        Intent intent = new Intent();
        intent.putExtra("hasDownloadFile", hasDownloadFile);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Acts only when scrolling has stopped and the position read now differs from
            // firstPos. It then clears any filter preview and reloads the counter, URLs, id, key
            // and like icon from the new page.
            int curPos = photoLayoutManager.findFirstVisibleItemPosition();
            if (newState == RecyclerView.SCROLL_STATE_IDLE && curPos != firstPos) {
                resetBeautyBar();
                currentPos = curPos;
                currentIndex = currentPos + 1;
                indexTv.setText(new StringBuilder().append(currentIndex).append("/").append(clipsList.size()));
                // The bound check keeps a position past the end of the list from reading a clip.
                if (currentPos < clipsList.size()) {
                    boolean isLike = TextUtils.equals("1", clipsList.get(currentPos).getStatus());
                    downloadUrl = clipsList.get(currentPos).getImg();
                    imgUrl = clipsList.get(currentPos).getImg();
                    selectIds = clipsList.get(currentPos).getBabyId();
                    secretName = clipsList.get(currentPos).getSecretName();
                    likedTv.setBackground(getResources().getDrawableForDensity(isLike ? R.drawable.iv_liked_big : R.drawable.iv_unliked_big, 0, null));
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (activity != null) {
            // Dismisses the shared CommonDialog instance and the cached share dialog so neither
            // outlives this activity.
            CommonDialog.getOrCreate(activity).dismissDialog();
        }

        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this activity as the current one with the application.
        BabyPro2Application.setCurrentActivity(this);
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Handles clicks on a filter item's parentLayout. It records the filter index, marks it
        // selected and gets the current page ready for filtering.
        if (view.getId() == R.id.parentLayout) {
            filterIndex = position;
            filterAdapter.setSelectedPosition(position);
            photoAdapter.refreshBitmap(currentPos);
            // Position 0 hides the slider and the label. Any other position shows the slider reset
            // to 0, and shows the filter name unless the name is "无".
            if (position == 0) {
                beautyProgress.setVisibility(View.INVISIBLE);
                filterNameTv.setVisibility(View.INVISIBLE);
            } else {
                beautyProgress.setVisibility(View.VISIBLE);
                if (filterNames.get(position).equals("无")) {
                    filterNameTv.setVisibility(View.INVISIBLE);
                } else {
                    filterNameTv.setVisibility(View.VISIBLE);
                    filterNameTv.setText(filterNames.get(position));
                }
                beautyProgress.setProgress(0);
            }
        }
    }
}
