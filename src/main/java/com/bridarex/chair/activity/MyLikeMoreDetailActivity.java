/*
 * Shows a paged, date-grouped grid of liked items or clips for one device or for a set of devices,
 * and lets the user select items to delete or download. requestPage loads pages into dataList,
 * groupByDate turns each day entry into a header-plus-children group for BabyWonderfulAdapter, and
 * saveThumbnails decrypts thumbnails on a background thread. In edit mode, item taps record
 * checked states in selectionMap, keyed by group position and then child position. handleSelection
 * walks dataList against that map to build either a delete request or a download batch. Downloads
 * post one message per file to a main-looper handler, which copies results into the album, drives
 * the progress popup and keeps failures in pendingDownloads for retry.
 */
package com.bridarex.chair.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lxj.xpopup.core.BasePopupView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.base.BaseApplication;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.bean.DayClipsDetailsBean;
import com.bridarex.baselib.bean.DaysMomentDownloadBean;
import com.bridarex.baselib.bean.LocalPhotoBean;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.ImageDecrypt;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.RequestParamBuilder;
import app.permission.PermissionHelper;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.SpUtils;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.baselib.widget.pinnedHeaderRecycleView.PinnedHeaderRecyclerView;
import com.bridarex.chair.R;
import com.bridarex.device.activity.MyLikeVideoPlayActivity;
import com.bridarex.device.adapter.BabyWonderfulAdapter;
import com.bridarex.device.bean.BabyMarvellousBean;
import com.bridarex.device.bean.BabyMarvellousBean.DataBeanX.DataBean.InfoBean;
import com.bridarex.device.widget.popupwindow.DaysMomentDownloadProgressPopupView;
import com.bridarex.device.widget.popupwindow.MusicListPopup;

import kotlin.Unit;

import com.lxj.xpopup.interfaces.SimpleCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import app.config.AppConstants;
import app.config.ServerConfig;

import app.reminder.LikeEvent;
import app.reminder.BabyRefreshEvent;
import app.reminder.KeyValueSlot;

import group.GroupEntity;

import decoration.StickyHeaderDecoration;

import listener.DialogActionListener;

/**
 * Implements its own click, title-bar, item-check and load-more listeners; initView and
 * bindClickListeners register it with the views, the adapter and the refresh layout, so screen
 * events arrive at the methods below.
 */
public class MyLikeMoreDetailActivity extends BaseActivity2 implements TitleLayout.OnLeftViewClickListener, TitleLayout.OnRightViewClickListener, View.OnClickListener, BabyWonderfulAdapter.ItemCheckListener, OnLoadMoreListener {
    private ImageView editIcon, closeView, backView;
    private BabyWonderfulAdapter adapter;
    private PinnedHeaderRecyclerView recyclerView;

    private Group editGroup;
    /**
     * 用于存放列表选中状态
     */
    private final SparseArray<SparseBooleanArray> selectionMap = new SparseArray<>();
    private TextView deleteText;
    private TextView downloadText;
    private TextView selectedText;
    private LinearLayout bottomEditArea;
    /**
     * Read from the "deviceIds" extra; page requests use it instead of deviceId when fromHome is
     * true, and the download handler writes it into each failed-item bean.
     */
    private String deviceIds;
    /**
     * Read from the "deviceId" extra; requestDelete prefers it over deviceIds whenever it is
     * non-empty.
     */
    private String deviceId;
    /**
     * "like" selects the liked-items endpoint, title and empty text and hides delete; any other
     * value shows clips, and "baby" additionally posts a LikeEvent after a successful delete.
     */
    private String flag, userUid;
    /**
     * The grouping last built by requestPage, handed both to the adapter and to saveThumbnails.
     */
    private List<GroupEntity<String, BabyMarvellousBean.DataBeanX.DataBean.InfoBean>> groupedList;
    /**
     * Checked count copied from the adapter by updateSelectedCount; delete and download need it
     * above 0, and removals count it down, returning to normal mode when it reaches 0.
     */
    private int selectedItems = 0;
    /**
     * Holds every day entry loaded since the last reset, in load order; onResume clears it before
     * loading page 1 again.
     */
    private final List<BabyMarvellousBean.DataBeanX.DataBean> dataList = new ArrayList<>();
    /**
     * Page index starting at 1; onLoadMore increments it and a failed request rolls it back, but
     * never below 1.
     */
    private int page = 1;
    private TextView titleView;

    private SmartRefreshLayout refreshLayout;
    private BasePopupView progressPopup;
    /**
     * fromHome picks deviceIds over deviceId for page requests; editMode decides whether an item
     * tap toggles selection or opens the player.
     */
    private boolean fromHome, editMode;
    private int deviceType;
    /**
     * Time of the last item open outside edit mode; taps within 1000 ms of it are ignored.
     */
    private long lastClickTime = 0;
    /**
     * Rebuilt on each item open from the tapped day group and handed to the player screen through
     * BaseApplication.
     */
    private final ArrayList<DayClipsDetailsBean> clipsList = new ArrayList<>();
    /**
     * Inflated from the ViewStub on first use and only shown or hidden afterwards, since a
     * ViewStub can be inflated once.
     */
    private View emptyView;

    // Download State
    private int downloadedCount = 0;
    /**
     * Items of the current batch whose download or album copy failed; the popup shows them and
     * onRetry downloads a copy of this list again.
     */
    private final List<DaysMomentDownloadBean> pendingDownloads = new ArrayList<>();

    /**
     * From the launch extras; outside "like" mode, delete is offered in edit mode only when this
     * is 0.
     */
    private int permissionStatus;

    /**
     * Runs on the main looper for each message from sendDownloadMessage. A what of 100 carries one
     * finished download: arg2 is the batch size and the bundle holds the local path (empty on
     * failure), the remote name and the secretName needed to retry it.
     */
    private final Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 100) {
                String uri = msg.getData().getString("uri");
                String remoteFileName = msg.getData().getString("remoteFileName");
                String secretName = msg.getData().getString("secretName");
                int total = msg.arg2;

                // A non-empty uri means the file was downloaded, and decrypted where needed. It is
                // copied to the album only with storage permission; otherwise the item is queued
                // as failed.
                if (PermissionHelper.hasStoragePermission(mActivity) && !TextUtils.isEmpty(uri)) {
                    // The copy keeps the downloaded file's own name and goes into
                    // AppConstants.ALBUM_DIR.
                    File dstFile = new File(AppConstants.ALBUM_DIR, ScreenUtils.getFileName(uri));

                    // Makes sure the album folder exists before the copy writes into it.
                    com.blankj.utilcode.util.FileUtils.createOrExistsDir(new File(AppConstants.ALBUM_DIR));
                    // 复制到本地保存目录
                    ScreenUtils.copyFile(mActivity, uri, dstFile.getPath(), copySuccess -> {
                        // On success the temporary download file is deleted and the popup's
                        // progress moves to the new count; on failure the item joins
                        // pendingDownloads with enough data to download it again.
                        if (copySuccess) {
                            downloadedCount++;
                            com.blankj.utilcode.util.FileUtils.delete(uri);
                            updateDownloadProgress(downloadedCount, total, 0, pendingDownloads);
                        } else {
                            DaysMomentDownloadBean failedBean = new DaysMomentDownloadBean();
                            failedBean.setDeviceId(deviceIds);
                            failedBean.setImg(remoteFileName);
                            failedBean.setSecretName(secretName);
                            pendingDownloads.add(failedBean);
                        }
                    });

                    // Once downloadedCount reaches the batch size the counters are reset for the
                    // next batch and the success toast is shown. Example: in a batch of 3, the
                    // toast appears when the third successful copy brings the count to 3.
                    if (downloadedCount == total) {
                        downloadedCount = 0;
                        pendingDownloads.clear();
                        ToastUtil.showDefault(mActivity, mActivity.getResources().getString(R.string.file_download_success_to_album));
                    }
                } else {
                    // Missing storage permission or an empty path: record the item as failed so
                    // the popup can offer a retry.
                    DaysMomentDownloadBean dataBean = new DaysMomentDownloadBean();
                    dataBean.setDeviceId(deviceIds);
                    dataBean.setImg(remoteFileName);
                    dataBean.setSecretName(secretName);
                    pendingDownloads.add(dataBean);
                }

                // When the files still unaccounted for are exactly the failures, the popup is told
                // how many failed. Example: total 5, 3 copied and 2 pending gives 5 - 3 == 2, so
                // it reports 2 failures out of a maximum of 2.
                if (!pendingDownloads.isEmpty() && total - downloadedCount == pendingDownloads.size()) {
                    updateDownloadProgress(0, pendingDownloads.size(), pendingDownloads.size(), pendingDownloads);
                }
            }
            // Returning false lets the Handler fall through to its own handleMessage, which is not
            // overridden here.
            return false;
        }
    };
    /**
     * Bound to the main looper so callback changes views and the download counters on the UI
     * thread, whatever thread the OSS callbacks use.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), callback);

    /**
     * Used when the popup is cancelled or closed with back: queued download messages are dropped
     * so late results no longer touch the popup, then the failure list and counter are reset.
     */
    private void clearDownloadState() {
        try {
            // Remove any pending handler callbacks
            handler.removeCallbacksAndMessages(null);

            // Clear pending downloads list
            pendingDownloads.clear();

            // Reset download counter
            downloadedCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否为首次恢复
     */
    private boolean firstResume = true;

    /**
     * 读取Intent携带的参数，设置标题，并请求第一页数据。
     */
    private void readIntentArgs() {
        Intent it = getIntent();
        // Without an intent or extras the fields keep their defaults and no page is requested.
        if (it == null) {
            return;
        }
        Bundle extras = it.getExtras();
        if (extras == null) {
            return;
        }
        deviceIds = extras.getString("deviceIds", "");
        deviceId = extras.getString("deviceId", "");
        // getInt with no default gives 0 for a missing extra, so deviceType and permissionStatus
        // fall back to 0.
        deviceType = extras.getInt("deviceType");
        flag = extras.getString("flag", "");
        permissionStatus = extras.getInt("permissionStatus");
        fromHome = extras.getBoolean("isFromHome");
        // The user id comes from shared preferences, not the intent, and is sent with every page
        // request.
        userUid = SpUtils.getString(mActivity, "USERUID");

        // titleView must already be bound by initView when this runs.
        if ("like".equals(flag)) {
            titleView.setText(StringUtils.getString(R.string.mine_liked));
        } else {
            titleView.setText(StringUtils.getString(R.string.Clips));
        }
        requestPage(deviceId, deviceIds, page, userUid);
    }

    /**
     * 绑定顶部关闭、删除、下载、编辑、返回等按钮的点击事件，并设置刷新相关回调。
     */
    private void bindClickListeners() {
        closeView.setOnClickListener(this);
        deleteText.setOnClickListener(this);
        downloadText.setOnClickListener(this);
        editIcon.setOnClickListener(this);
        backView.setOnClickListener(this);

        //SmartRefresh
        refreshLayout.setEnableLoadMore(true);
        // Pull-to-refresh is off; fresh data comes only from onResume reloading page 1, and
        // further pages only from load-more.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnLoadMoreListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_mylike_more_detail;
    }

    @Override
    public void initData() {
        super.initData();
        readIntentArgs();
    }

    @Override
    public void initView() {
        super.initView();
        titleView = findViewById(R.id.title);
        selectedText = findViewById(R.id.tv_media_library_selected);
        editGroup = findViewById(R.id.group_media_library_edit);
        editIcon = findViewById(R.id.tv_media_library_edit);
        backView = findViewById(R.id.back);
        closeView = findViewById(R.id.iv_media_library_close);
        bottomEditArea = findViewById(R.id.bottom_edit_area);
        deleteText = findViewById(R.id.delete_text);
        downloadText = findViewById(R.id.download_text);
        refreshLayout = findViewById(R.id.refreshLayout);

        recyclerView = findViewById(R.id.recyclerView);
        adapter = new BabyWonderfulAdapter(this);
        adapter.setItemCheckListener(this);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        // Rows of view type 0 span all three columns so each one sits alone on its row; every
        // other row takes one cell of the grid.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                try {
                    return adapter.getItemViewType(position) == 0 ? layoutManager.getSpanCount() : 1;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return position;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new StickyHeaderDecoration());
        RecyclerView.RecycledViewPool recycledViewPool = recyclerView.getRecycledViewPool();
        // Allows up to 10 recycled views of type 0, the full-width rows, in the pool.
        recycledViewPool.setMaxRecycledViews(0, 10);
        recyclerView.setRecycledViewPool(recycledViewPool);

        recyclerView.setAdapter(adapter);
        // Change animations are off so refreshAll and range-change notifications redraw cells in
        // place instead of cross-fading them.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
        bindClickListeners();
        // Delete is hidden for liked items; onClick sets its visibility again on entering edit
        // mode, then also taking permissionStatus into account.
        if ("like".equals(flag)) {
            deleteText.setVisibility(View.GONE);
        } else {
            deleteText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the adapter for a tap on an item. In edit mode it records the new checked state
     * and refreshes the adapter and the count; otherwise it opens the player for the tapped item,
     * with the item's whole day group as the list to browse.
     */
    @Override
    public void onChildChecked(View view, int groupPosition, int childPosition, boolean isChecked,
                               InfoBean infoEntity, List<InfoBean> childData) {
        if (editMode) {
            // The days_textView branch and the other branch apply the same selection update.
            if (view.getId() == R.id.days_textView) {
                // Only items whose permissionStatus is 0 can be selected; taps on others leave
                // selectionMap unchanged.
                if (childData.get(childPosition).getPermissionStatus() == 0) {
                    if (selectionMap.get(groupPosition) != null) {
                        selectionMap.get(groupPosition).put(childPosition, isChecked);
                    } else {
                        // The first selection in a group creates its array with that child set to
                        // true.
                        SparseBooleanArray array = new SparseBooleanArray();
                        array.append(childPosition, true);
                        selectionMap.append(groupPosition, array);
                    }
                }
            } else {
                if (childData.get(childPosition).getPermissionStatus() == 0) {
                    if (selectionMap.get(groupPosition) != null) {
                        selectionMap.get(groupPosition).put(childPosition, isChecked);
                    } else {
                        SparseBooleanArray array = new SparseBooleanArray();
                        array.append(childPosition, true);
                        selectionMap.append(groupPosition, array);
                    }
                }
            }
            // The adapter gets the updated map, and the count is read back from the adapter rather
            // than from selectionMap.
            adapter.enterSelectionMode(selectionMap);
            updateSelectedCount();
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            // Debounce: a second open within 1000 ms is ignored, and lastClickTime moves only when
            // an open actually happens.
            if (currentTimeMillis - lastClickTime > 1000) {
                if (!dataList.isEmpty()) {
                    clipsList.clear();
                    // Copies every item of the tapped group, taking groupPosition as a dataList
                    // index, into clipsList; items of other groups are skipped.
                    for (int i = 0; i < dataList.size(); i++) {
                        for (int j = 0; j < dataList.get(i).getInfo().size(); j++) {
                            if (i == groupPosition) {
                                DayClipsDetailsBean dataBean = new DayClipsDetailsBean();
                                dataBean.setThumbnail(dataList.get(i).getInfo().get(j).getThumbnail());
                                dataBean.setImg(dataList.get(i).getInfo().get(j).getImg());
                                dataBean.setBabyId(dataList.get(i).getInfo().get(j).getBabyId());
                                dataBean.setStatus(dataList.get(i).getInfo().get(j).getStatus());
                                dataBean.setSecretName(dataList.get(i).getInfo().get(j).getSecretName());
                                dataBean.setCreateTime(dataList.get(i).getInfo().get(j).getCreateTime());
                                dataBean.setDate(dataList.get(i).getDate());
                                dataBean.setDeviceId(deviceIds);
                                clipsList.add(dataBean);
                            }
                        }
                    }
                }
                // With no video URL, one is derived from the thumbnail by replacing "/snap.jpg"
                // with ".mp4", so a/b/snap.jpg becomes a/b.mp4; a thumbnail without that text
                // becomes the video URL unchanged.
                if (TextUtils.isEmpty(infoEntity.getVideo())) {
                    String thumbnail = infoEntity.getThumbnail();
                    if (!TextUtils.isEmpty(thumbnail)) {
                        infoEntity.setVideo(thumbnail.replace("/snap.jpg", ".mp4"));
                    }
                } else {
                    infoEntity.setVideo(infoEntity.getVideo());
                }
                // The group list goes through the application object, while the bundle carries
                // only the tapped item's own fields.
                BaseApplication.getInstance().setDayClipsList(clipsList);
                Bundle bundle = new Bundle();
                bundle.putString("flag", flag);
                bundle.putString("selectUrl", infoEntity.getImg());
                bundle.putString("selectIds", infoEntity.getBabyId());
                // selectPos is the child index within the group, which equals the item's index in
                // clipsList because clipsList holds exactly that group in order.
                bundle.putInt("selectPos", childPosition);
                bundle.putInt("permissionStatus", infoEntity.getPermissionStatus());
                bundle.putString("deviceId", infoEntity.getDeviceId());
                bundle.putInt("deviceType", deviceType);
                bundle.putBoolean("isLibrary", true);
                bundle.putString("videoUrl", infoEntity.getVideo());
                bundle.putString("EventName", infoEntity.getThumbnail());
                bundle.putString("likeId", infoEntity.getLikeId());
                bundle.putString("createTime", infoEntity.getCreateTime());
                ActivityNavigator.start(mActivity, MyLikeVideoPlayActivity.class, bundle);
                lastClickTime = currentTimeMillis;
            }
        }
    }

    /**
     * 切换编辑状态
     */
    private void setEditMode(boolean edit) {
        editMode = edit;
        // Entering edit mode reapplies any existing selection. Leaving it always empties
        // selectionMap, but the adapter call is skipped while the RecyclerView is computing a
        // layout.
        if (edit && adapter != null) {
            adapter.enterSelectionMode(selectionMap);
            updateSelectedCount();
        } else {
            selectionMap.clear();
            if (adapter != null && !recyclerView.isComputingLayout()) {
                adapter.clearSelection();
            }
        }
    }

    /**
     * Shows the list and hides the empty view if it has been inflated.
     */
    private void showContentView() {
        refreshLayout.setVisibility(View.VISIBLE);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Confirming runs handleSelection(true), which gathers the checked ids and calls
     * requestDelete; cancelling only closes the dialog.
     */
    private void showDeleteDialog() {
        String title = getString(R.string.dialog_delete_file);
        String negative = getResources().getString(R.string.Cancel);
        String positive = getResources().getString(R.string.dialog_delete);
        CommonDialog.getOrCreate(this)
                .setContentAndColor(title, getResources().getColor(R.color.basis_black))
                .setCancelTextAndColor(negative, getResources().getColor(R.color.personal_text_gray_color))
                .setConfirmTextAndColor(positive, getResources().getColor(R.color.red))
                .setListener(new DialogActionListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        handleSelection(true);
                    }
                }).show();
    }

    /**
     * Forwards progress only while a download progress popup is showing; otherwise the update is
     * dropped. Callers pass the completed count, the batch size and the failure count.
     */
    private void updateDownloadProgress(int additionalProgress, int max, int downloadCount, List<DaysMomentDownloadBean> list) {
        if (progressPopup != null && progressPopup.isShow() && progressPopup instanceof DaysMomentDownloadProgressPopupView) {
            MusicListPopup.updateDownloadProgress((DaysMomentDownloadProgressPopupView) progressPopup, additionalProgress, max, downloadCount, list, null);
        }
    }

    private void showEmptyView() {
        refreshLayout.setVisibility(View.GONE);
        // The stub is inflated only the first time, with its text chosen by flag; later calls just
        // show the same view.
        if (emptyView == null) {
            ViewStub vs = findViewById(R.id.emptyLayout);
            emptyView = vs.inflate();
            TextView emptyTv = emptyView.findViewById(R.id.tv_data_empty);
            if ("like".equals(flag)) {
                emptyTv.setText(R.string.my_like_empty);
            } else {
                emptyTv.setText(R.string.media_library_empty);
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /***
     * 用于来自设备页
     */
    public static void launchWithDeviceId(Context context, String flag, String deviceId, int deviceType, int permissionStatus) {
        // Sets isFromHome false, so requests use the single deviceId and deviceIds reads back as
        // "".
        Bundle extras = new Bundle();
        extras.putString("flag", flag);
        extras.putInt("permissionStatus", permissionStatus);
        extras.putString("deviceId", deviceId);
        extras.putInt("deviceType", deviceType);
        extras.putBoolean("isFromHome", false);
        ActivityNavigator.start(context, MyLikeMoreDetailActivity.class, extras);
    }

    /***
     * 用于来自首页
     */
    public static void launchWithDeviceIds(Context context, String flag, String deviceIds, int deviceType, int permissionStatus) {
        // Sets isFromHome true, so page requests use deviceIds and deviceId reads back as "",
        // which makes requestDelete fall back to deviceIds.
        Bundle extras = new Bundle();
        extras.putString("flag", flag);
        extras.putInt("permissionStatus", permissionStatus);
        extras.putString("deviceIds", deviceIds);
        extras.putInt("deviceType", deviceType);
        extras.putBoolean("isFromHome", true);
        ActivityNavigator.start(context, MyLikeMoreDetailActivity.class, extras);
    }

    /**
     * 恢复普通模式，并清除选中状态。
     */
    public final void showNormalMode() {
        // Undoes enterEditMode's visibility changes, then clears the selection through
        // setEditMode(false).
        editIcon.setVisibility(View.VISIBLE);
        editGroup.setVisibility(View.GONE);
        bottomEditArea.setVisibility(View.GONE);
        backView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        setEditMode(false);
    }

    /**
     * 删除选中的宝贝瞬间视频。
     *
     * @param deviceId   设备实际ID，优先使用
     * @param deviceIds  多设备ID字符串，备用
     * @param list       要删除的 babyId 列表
     */
    public final void requestDelete(String deviceId, String deviceIds, List<String> list) {
        showLoading();
        String requestUrl = ServerConfig.getServerPath("event/marvellous/v2/deleteLists", 0);
        String babyIds = ScreenUtils.joinWithComma(list);
        // Example: deviceId "" with deviceIds "X" sends "X"; any non-empty deviceId wins.
        String mDevices = !TextUtils.isEmpty(deviceId) ? deviceId : deviceIds;
        String param = RequestParamBuilder.buildDevicesBabyParams(mDevices, babyIds);

        // Both callbacks end the loading indicator first; a failed call leaves dataList and the
        // selection as they were.
        OkHttp3Utils.getInstance().postAsync(
                requestUrl,
                UrlParamUtil.toDataMap(param),
                new JsonCallback<BaseBean>() {
                    @Override
                    public void onError(Call call, IOException e) {
                        dismissLoading();
                    }

                    @Override
                    public void onSuccess(BaseBean msg) {
                        dismissLoading();
                        if (msg == null) {
                            ToastUtil.showDefault(MyLikeMoreDetailActivity.this, MyLikeMoreDetailActivity.this.getResources().getString(R.string.no_net));
                            return;
                        }
                        // 500713 sends the user to the login screen, 1 means the delete succeeded,
                        // and any other code is shown as an error toast.
                        if (500713 == msg.getIs_success()) {
                            Router.jumpToLogin(mActivity, true, true);
                        } else if (1 == msg.getIs_success()) {
                            try {
                                // For each deleted id, removes every matching item from every
                                // group, deletes its decrypted thumbnail file if one exists and
                                // rescans it, and drops groups left empty.
                                for (int i = 0; i < list.size(); i++) {
                                    if (!dataList.isEmpty()) {
                                        for (int j = 0; j < dataList.size(); j++) {
                                            if (!dataList.get(j).getInfo().isEmpty()) {
                                                for (int k = 0; k < dataList.get(j).getInfo().size(); k++) {
                                                    if (list.get(i).equals(dataList.get(j).getInfo().get(k).getBabyId())) {
                                                        String secretThumbnail = dataList.get(j).getInfo().get(k).getSecretThumbnail();
                                                        dataList.get(j).getInfo().remove(dataList.get(j).getInfo().get(k));
                                                        adapter.notifyItemRemoved(k);
                                                        if (com.blankj.utilcode.util.FileUtils.isFileExists(secretThumbnail)) {
                                                            com.blankj.utilcode.util.FileUtils.delete(secretThumbnail);
                                                            ScreenUtils.scanMediaFile(mActivity, secretThumbnail);
                                                        }
                                                        // Stepping k back revisits the same index, since the
                                                        // removal shifted the next item into it.
                                                        k--;
                                                        // Each removal counts selectedItems down; reaching 0
                                                        // stops the load-more footer and leaves edit mode.
                                                        --selectedItems;
                                                        if (selectedItems == 0) {
                                                            refreshLayout.finishLoadMore();
                                                            showNormalMode();
                                                        }
                                                    }
                                                }
                                                // An emptied group is removed and j steps back for
                                                // the same reason as k above.
                                                if (dataList.get(j).getInfo().isEmpty()) {
                                                    dataList.remove(j);
                                                    adapter.notifyItemRemoved(j);
                                                    j--;
                                                }
                                            }
                                        }
                                        if (dataList.isEmpty()) {
                                            LogUtils2.debugTagged("长度", "没数据了");
                                        }
                                    }
                                }
                            } catch (IndexOutOfBoundsException | NullPointerException e) {
                                // Index or null errors while pruning are printed, and the regroup
                                // and refresh below still run.
                                e.printStackTrace();
                            }
                            // The adapter's groups are rebuilt from the pruned dataList so the
                            // adapter matches it, and the empty view appears if nothing is left.
                            adapter.setGroupList(groupByDate(dataList));
                            if (dataList.isEmpty()) {
                                showEmptyView();
                            }
                            adapter.notifyItemRangeChanged(0, dataList.size());
                            // Both paths post BabyRefreshEvent; for "baby" a LikeEvent marked as
                            // delete, carrying the joined ids, is posted as well.
                            if (flag.equals("baby")) {
                                EventBus.getDefault().post(new BabyRefreshEvent(true, null, 0, null));
                                EventBus.getDefault().post(new LikeEvent(true, false, deviceId, 0, ScreenUtils.joinWithComma(list), ""));
                            } else {
                                EventBus.getDefault().post(new BabyRefreshEvent(true, null, 0, null));
                            }
                        } else {
                            ToastUtil.showErrorCode(mActivity, msg.getIs_success());
                        }
                    }
                }
        );
    }

    /**
     * 请求时刻分页数据。
     *
     * @param deviceId    设备ID
     * @param deviceIds   多设备ID字符串（备用）
     * @param page        页码
     * @param userUid     用户UID
     */
    public final void requestPage(String deviceId, String deviceIds, int page, String userUid) {
        showLoading();
        Map<String, String> map;
        OkHttp3Utils.Method form = OkHttp3Utils.Method.GET;
        String requestUrl;
        // "like" sends a POST to the likes endpoint with parameters built from either deviceIds or
        // deviceId by fromHome; other flags send a GET to the clips endpoint with the matching id.
        // Both pass the page and 10.
        if ("like".equals(flag)) {
            requestUrl = ServerConfig.getServerUrl("event/pic/getMealDeskLikes", 0);
            if (fromHome) {
                map = DeviceRequestParams.buildPagedDeviceIdsParams(page, 10, userUid, deviceIds);
            } else {
                map = DeviceRequestParams.buildPagedDeviceParams(page, 10, userUid, deviceId);
            }
            form = OkHttp3Utils.Method.POST;
        } else {
            requestUrl = ServerConfig.getServerUrl("event/marvellous/v3/getMarvellousInfo", 0);
            String mDevices = fromHome ? deviceIds : deviceId;
            map = DeviceRequestParams.buildPagedDeviceMap(page, 10, userUid, mDevices);
        }

        OkHttp3Utils.getInstance().request(form, requestUrl, map, new JsonCallback<BabyMarvellousBean>() {
            @Override
            public void onError(Call call, IOException e) {
                // On failure the footer stops, the empty view appears if nothing is loaded, and
                // page is rolled back so the next load-more asks for the same page. Example: page
                // 3 fails, page becomes 2, the next load-more requests 3.
                refreshLayout.finishLoadMore(true);
                if (dataList.isEmpty()) {
                    showEmptyView();
                }
                dismissLoading();
                if (MyLikeMoreDetailActivity.this.page > 1) MyLikeMoreDetailActivity.this.page--;
            }

            @Override
            public void onSuccess(BabyMarvellousBean msg) {
                refreshLayout.finishLoadMore(true);
                dismissLoading();
                if (msg == null) {
                    ToastUtil.showDefault(MyLikeMoreDetailActivity.this, MyLikeMoreDetailActivity.this.getResources().getString(R.string.no_net));
                    return;
                }

                // 500713 sends the user to the login screen; only 1 is treated as data, and other
                // codes change nothing on screen.
                if (500713 == msg.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (msg.getIs_success() == 1) {
                    // The new day entries are appended and the whole dataList is regrouped, one
                    // group per entry, so headers follow the order the pages arrived in.
                    if (!msg.getData().getData().isEmpty()) {
                        dataList.addAll(msg.getData().getData());
                        if (!dataList.isEmpty()) {
                            groupedList = groupByDate(dataList);
                            // The adapter is not updated while the RecyclerView is computing a
                            // layout.
                            if (!recyclerView.isComputingLayout()) {
                                adapter.setGroupList(groupedList);
                            }
                            showContentView();
                            // Thumbnails are processed for all loaded groups on every page, not
                            // just the new ones.
                            saveThumbnails(groupedList);
                        } else {
                            showEmptyView();
                        }
                    } else {
                        // An empty page shows the empty view when nothing is loaded yet, or a
                        // no-more-videos toast when earlier pages are already shown.
                        if (dataList.isEmpty()) {
                            showEmptyView();
                        } else {
                            ToastUtil.showDefault(MyLikeMoreDetailActivity.this, MyLikeMoreDetailActivity.this.getResources().getString(R.string.baby_no_more_wonderful_video));
                        }
                    }
                    dismissLoading();
                }
            }
        });
    }

    /**
     * Makes one expanded group per DataBean in input order, with its date as header and its info
     * list as children. Group index therefore equals the dataList index, which onChildChecked and
     * handleSelection rely on.
     */
    public final List<GroupEntity<String, BabyMarvellousBean.DataBeanX.DataBean.InfoBean>> groupByDate(List<BabyMarvellousBean.DataBeanX.DataBean> list) {
        List<GroupEntity<String, BabyMarvellousBean.DataBeanX.DataBean.InfoBean>> mlist = new ArrayList<>();
        for (BabyMarvellousBean.DataBeanX.DataBean date : list) {
            GroupEntity<String, BabyMarvellousBean.DataBeanX.DataBean.InfoBean> entity = new GroupEntity<>();
            entity.setChildren(date.getInfo());
            entity.setHeader(date.getDate());
            entity.setExpanded(true);
            mlist.add(entity);
        }
        return mlist;
    }

    /**
     * Starts one OSS download per item and reports each result through sendDownloadMessage with
     * the item's index and the batch size; callback handles the results on the main thread.
     * Without mounted external storage it only shows a toast.
     */
    public final synchronized void downloadFiles(List<DaysMomentDownloadBean> needDownloadItems) {
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showDefault(mActivity, getString(R.string.tips_no_sdcard));
            return;
        }
        for (int i = 0; i < needDownloadItems.size(); i++) {
            final String dRemoteFileName = needDownloadItems.get(i).getImg();// 下载的远程文件名称
            final String secretName = needDownloadItems.get(i).getSecretName();
            final String video = needDownloadItems.get(i).getVideo();
            // 本地保存目录
            String localFilePath = AppConstants.downloadDir + File.separator + SpUtils.getString(this, "PHONE") + File.separator + deviceIds;
            final int finalI = i;
            // Files are saved under downloadDir, then the PHONE preference, then deviceIds, and
            // that folder is created if missing.
            com.blankj.utilcode.util.FileUtils.createOrExistsDir(localFilePath);
            // Items with a video URL are saved under the URL's last path segment, so
            // .../x/clip.mp4 is saved as clip.mp4; images are saved as the current millis, an
            // underscore, the loop index and .jpg, the index keeping names apart within one loop.
            if (!TextUtils.isEmpty(video)) {
                int startIndex = video.lastIndexOf("/");
                localFilePath = localFilePath + File.separator + video.substring(startIndex + 1);
                OssUtils.downFromOSS(video, localFilePath, path -> {
                    if (!TextUtils.isEmpty(path)) {
                        sendDownloadMessage(finalI, video, "", needDownloadItems.size(), path);
                    } else {
                        sendDownloadMessage(finalI, video, "", needDownloadItems.size(), "");
                    }
                    return Unit.INSTANCE;
                });
            } else {
                localFilePath = localFilePath + File.separator + System.currentTimeMillis() + "_" + finalI + ".jpg";
                OssUtils.downFromOSS(dRemoteFileName, localFilePath, path -> {
                    // An image with a secretName is decrypted in place. secretName is parsed as an
                    // int and the bytes of the id the list was loaded with (deviceIds from home,
                    // else deviceId) are the key. Any result other than 0 is reported as a failure
                    // with an empty path.
                    if (!TextUtils.isEmpty(secretName)) {
                        int result = ImageDecrypt.decryptFile(path, path, Integer.parseInt(secretName), (fromHome ? deviceIds : deviceId).getBytes());
                        if (result == 0) {
                            sendDownloadMessage(finalI, dRemoteFileName, secretName, needDownloadItems.size(), path);
                        } else {
                            sendDownloadMessage(finalI, dRemoteFileName, secretName, needDownloadItems.size(), "");
                        }
                    } else {
                        sendDownloadMessage(finalI, dRemoteFileName, secretName, needDownloadItems.size(), path);
                    }
                    return Unit.INSTANCE;
                });
            }
        }
    }

    /**
     * Packs one result into a what-100 message: arg1 is the item index, arg2 the batch size, and
     * the bundle holds the local path, remote name and secretName. Being synchronized on the
     * activity like downloadFiles, calls from another thread wait for a running downloadFiles
     * loop.
     */
    public final synchronized void sendDownloadMessage(int i, String dRemoteFileName, String secretName, int size, String path) {
        Message msg = new Message();
        msg.what = 100;
        msg.arg1 = i;
        msg.arg2 = size;
        Bundle data = new Bundle();
        data.putString("uri", path);
        data.putString("remoteFileName", dRemoteFileName);
        data.putString("secretName", secretName);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * On a new thread, attaches the groups to the adapter and asks SimFileUtils for a decrypted
     * copy of each item's thumbnail; each result path is stored as the item's secretThumbnail,
     * which requestDelete later deletes from disk.
     */
    public final void saveThumbnails(List<GroupEntity<String, InfoBean>> needDownloadUrls) {
        // cnt counts adapter refreshes triggered by thumbnail results, so resetting it here gives
        // each page load a fresh allowance of 30.
        cnt = 0;
        new Thread(() -> {
            adapter.attachGroupList(needDownloadUrls);
            //保存缩略图到指定路径
            for (int i = 0; i < needDownloadUrls.size(); i++) {
                List<InfoBean> data = needDownloadUrls.get(i).getChildren();
                for (int j = 0; j < data.size(); j++) {
                    // Items lacking a device id or thumbnail are skipped and keep no
                    // secretThumbnail.
                    if (!TextUtils.isEmpty(data.get(j).getDeviceId()) && !TextUtils.isEmpty(data.get(j).getThumbnail())) {
                        int finalJ = j;
                        SimFileUtils.setImageDecrypt(
                                mActivity,
                                AppConstants.BABY_LIKE_DIR_CACHE_PRIVATE,
                                data.get(j).getDeviceId(),
                                data.get(j).getThumbnail(),
                                data.get(j).getSecretName(),
                                path -> {
                                    data.get(finalJ).setSecretThumbnail(path);
                                    // 限制刷新次数，最多刷新30次
                                    if (!recyclerView.isComputingLayout() && cnt < 30) {
                                        cnt++;
                                        adapter.refreshAll();
                                    }
                                    return Unit.INSTANCE;
                                }
                        );
                    }
                }

            }

        }).start();
    }

    /**
     * Written by saveThumbnails and by its result callbacks.
     */
    private long cnt = 0;

    /**
     * Collects checked items by walking dataList group i, child j and reading selectionMap at the
     * same positions. Delete sends their baby ids to requestDelete; download resets the batch
     * state, opens the popup at 0 of N and starts the downloads.
     */
    public final void handleSelection(boolean isDelete) {
        List<String> babyIds = new ArrayList<>();
        List<DaysMomentDownloadBean> needDownloadUrls = new ArrayList<>();
        for (int i = 0; i < dataList.size(); i++) {
            List<InfoBean> info = dataList.get(i).getInfo();
            for (int j = 0; j < info.size(); j++) {
                // 通过分组位置i和子项位置j获取其选中状态。
                SparseBooleanArray sba = selectionMap.get(i);
                if (sba != null) {
                    if (sba.get(j)) {
                        // 选中该项。
                        babyIds.add(info.get(j).getBabyId());
                        DaysMomentDownloadBean dataBean = new DaysMomentDownloadBean();
                        dataBean.setDeviceId(info.get(j).getDeviceId());
                        dataBean.setImg(info.get(j).getImg());
                        dataBean.setThumbnail(info.get(j).getThumbnail());
                        dataBean.setVideo(info.get(j).getVideo());
                        dataBean.setSecretName(info.get(j).getSecretName());
                        needDownloadUrls.add(dataBean);
                    }
                }
            }
        }
        if (isDelete) {
            requestDelete(deviceId, deviceIds, babyIds);
        } else {
            // The failure list and counters are cleared before the popup opens so the handler's
            // completion checks count only this batch.
            pendingDownloads.clear();
            selectedItems = 0;
            downloadedCount = 0;
            showDownloadPopup();
            updateDownloadProgress(0, needDownloadUrls.size(), 0, pendingDownloads);
            downloadFiles(needDownloadUrls);
        }
    }

    /**
     * If a popup is already showing it is dismissed instead, which through onDismiss also resets
     * the batch and returns to normal mode; otherwise a new popup is shown and kept in
     * progressPopup.
     */
    public final void showDownloadPopup() {
        if (progressPopup != null && progressPopup.isShow()) {
            progressPopup.dismiss();
        } else {
            progressPopup = MusicListPopup.showDownloadProgress(mActivity,
                    new DaysMomentDownloadProgressPopupView.OnDownloadListener() {
                        @Override
                        public void onRetry(List<DaysMomentDownloadBean> selectedList, List<LocalPhotoBean> selectedPyqLocalList) {
                            // Retries from a copy so pendingDownloads and the counter can be
                            // cleared straight after; results arrive later through the handler and
                            // refill the list with any new failures.
                            List<DaysMomentDownloadBean> snapshot = new ArrayList<>(pendingDownloads);
                            if (!snapshot.isEmpty()) {
                                downloadFiles(snapshot);
                            }
                            snapshot.clear();
                            pendingDownloads.clear(); // Clear original
                            downloadedCount = 0;
                        }

                        @Override
                        public void onCancel() {
                            clearDownloadState();
                        }
                    },
                    new SimpleCallback() {
                        @Override
                        public boolean onBackPressed(BasePopupView popupView) {
                            // Back on the popup drops queued download messages and resets the
                            // batch before the popup closes.
                            clearDownloadState();
                            return super.onBackPressed(popupView);
                        }

                        @Override
                        public void onDismiss(BasePopupView popupView) {
                            // Any dismissal resets the batch and leaves edit mode, which clears
                            // the selection.
                            pendingDownloads.clear();
                            downloadedCount = 0;
                            showNormalMode();
                            super.onDismiss(popupView);
                        }
                    }
            );
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void updateSelectedCount() {
        if (null != adapter) {
            selectedItems = adapter.getCheckedCount();
            selectedText.setText(String.format(getResources().getString(R.string.media_library_selected), selectedItems));
        }
    }

    @Override
    public boolean needEventBus() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume after the first reloads from page 1 with an empty dataList, so changes made
        // on other screens show up; the first is skipped because readIntentArgs already requested
        // page 1.
        if (!firstResume) {
            page = 1;
            if (dataList != null) {
                dataList.clear();
            }
            requestPage(deviceId, deviceIds, page, userUid);
        }
        firstResume = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued download messages so callback does not run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Posts a NeedRefresh slot event for other screens, then closes the loading indicator and
        // finishes through ActivityNavigator.
        EventBus.getDefault().post(new KeyValueSlot("NeedRefresh", null));
        dismissLoading();
        ActivityNavigator.finish(this);
    }

    @Override
    public void onLoadMore(RefreshLayout event) {
        // Load-more proceeds only when more than 5 day groups are loaded; with 5 or fewer the
        // footer switches to no more data, so a first page of 3 days never asks for page 2.
        if (dataList.size() > 5) {
            page++;
            requestPage(deviceId, deviceIds, page, userUid);
        } else {
            event.finishLoadMoreWithNoMoreData();
        }
    }

    /**
     * Keeps the list in step with changes made elsewhere: an update event sets the status of items
     * whose babyId equals getIdList(), and a delete event removes them, drops emptied groups and
     * regroups the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainActivityRefreshMessageEvent(LikeEvent event) {
        if (event.isDelete() || event.isUpdate()) {
            try {
                // An update needs a non-null id and status and takes precedence when both flags
                // are set.
                if (event.isUpdate() && event.getIdList() != null && event.getStatus() != null) {
                    if (!dataList.isEmpty()) {
                        for (int i = 0; i < dataList.size(); i++) {
                            List<InfoBean> info = dataList.get(i).getInfo();
                            for (int j = 0; j < info.size(); j++) {
                                if (event.getIdList().equals(info.get(j).getBabyId())) {
                                    info.get(j).setStatus(event.getStatus());
                                }
                            }
                        }
                        adapter.setGroupList(groupByDate(dataList));
                    }
                } else if (event.isDelete() && event.getIdList() != null && !dataList.isEmpty()) {
                    for (int i = 0; i < dataList.size(); i++) {
                        List<InfoBean> info = dataList.get(i).getInfo();
                        if (!info.isEmpty()) {
                            for (int j = 0; j < info.size(); j++) {
                                if (event.getIdList().equals(info.get(j).getBabyId())) {
                                    // Stepping j back after a removal revisits the index the next
                                    // item moved into; each removal also counts selectedItems
                                    // down, leaving edit mode at 0.
                                    info.remove(info.get(j));
                                    adapter.notifyItemRemoved(j);
                                    adapter.notifyItemRangeChanged(j, adapter.getItemCount());
                                    --j;
                                    --selectedItems;
                                    if (selectedItems == 0) {
                                        refreshLayout.finishLoadMore();
                                        showNormalMode();
                                    }
                                }
                            }
                            // An emptied group is removed and i steps back so the group that moved
                            // into its place is still checked.
                            if (info.isEmpty()) {
                                dataList.remove(i);
                                adapter.notifyItemRemoved(i);
                                --i;
                            }
                        }
                    }
                    adapter.setGroupList(groupByDate(dataList));
                }
            } catch (IndexOutOfBoundsException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLeftViewClick(View v) {
        onBackPressed();
    }

    @Override
    public void onRightViewClick(View v) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_media_library_close) {
            showNormalMode();
        } else if (id == R.id.delete_text) {
            // Delete and download both need at least one checked item; otherwise a prompt toast is
            // shown.
            if (selectedItems > 0) {
                showDeleteDialog();
            } else {
                ToastUtil.showDefault(mActivity, StringUtils.getString(R.string.select_video_please));
            }
        } else if (id == R.id.download_text) {
            if (selectedItems > 0) {
                handleSelection(false);
            } else {
                ToastUtil.showDefault(mActivity, StringUtils.getString(R.string.select_video_please));
            }
        } else if (id == R.id.tv_media_library_edit) {
            editIcon.setVisibility(View.GONE);
            // On entering edit mode, delete is shown only for non-liked lists with
            // permissionStatus 0.
            if ("like".equals(flag)) {
                deleteText.setVisibility(View.GONE);
            } else {
                if (permissionStatus == 0) {
                    deleteText.setVisibility(View.VISIBLE);
                } else {
                    deleteText.setVisibility(View.GONE);
                }
            }
            enterEditMode();
        } else if (id == R.id.back) {
            onBackPressed();
        }
    }

    /**
     * Swaps the title bar for the edit header and bottom action bar, then turns on selection
     * through setEditMode(true).
     */
    public final void enterEditMode() {
        titleView.setVisibility(View.GONE);
        backView.setVisibility(View.GONE);
        editGroup.setVisibility(View.VISIBLE);
        bottomEditArea.setVisibility(View.VISIBLE);
        setEditMode(true);
    }
}
