/*
 * Shows a paged, date-grouped grid of liked items or clips for one device or for several devices,
 * and lets the user select items to delete on the server or download to the phone album. initView
 * builds the grid and listeners, and initData reads the launch extras and calls loadPage, whose
 * results pile up in dataList and are regrouped by groupByDate into sections for
 * MarvellousAdapter. In edit mode, selections are kept per section in selectedMap. processSelected
 * turns those selections into either a delete request or a background download run, whose worker
 * threads report back through handler messages on the main thread. The flag extra ("like" or
 * anything else) picks the title, endpoint, empty-state text and whether delete is offered.
 */
package com.bridarex.device.activity;

import com.blankj.utilcode.util.StringUtils;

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

import com.blankj.utilcode.util.FileUtils;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.SimpleCallback;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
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
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.RequestParamBuilder;
import app.permission.PermissionHelper;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.baselib.widget.pinnedHeaderRecycleView.PinnedHeaderRecyclerView;
import com.bridarex.device.R;
import com.bridarex.device.adapter.MarvellousAdapter;
import com.bridarex.device.bean.BabyMarvellousBean;
import com.bridarex.device.widget.popupwindow.DaysMomentDownloadProgressPopupView;
import com.bridarex.device.widget.popupwindow.MusicListPopup;

import event.BabyClearEvent;
import event.BabyDeleteEvent;
import event.ClipsClearEvent;
import event.ClipsDeleteEvent;
import event.EventMessage;
import event.MainRefreshEvent;

import config.ApiConfig;
import config.PathConfig;

import callback.DialogClickListener;

import params.RequestParams;

import section.SectionBean;

import decoration.GridItemDecoration;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity itself implements the title-bar, click, adapter item-click and load-more listeners,
 * so every user action on this screen lands in one of this object's methods and shares its fields.
 */
public class MyLikeMoreDetailActivity extends BaseActivity2 implements TitleLayout.OnLeftViewClickListener, TitleLayout.OnRightViewClickListener, View.OnClickListener, MarvellousAdapter.OnItemClickListener, OnLoadMoreListener {

    /**
     * These views are assigned in initView. readIntentExtras writes titleText, so it depends on
     * initView having run first.
     */
    public Group editGroup;
    public ImageView backView;
    public ImageView editView;
    public ImageView closeView;
    public TextView titleText;
    public TextView selectedText;
    public TextView deleteText;
    public TextView downloadText;

    /**
     * Selection state keyed by section index, then by child index within that section's info list.
     * The indexes are positions in dataList, which processSelected relies on when it maps
     * selections back to items. The map is emptied whenever edit mode is turned off.
     */
    public final SparseArray<SparseBooleanArray> selectedMap = new SparseArray<>();
    /**
     * Decides whether an item tap toggles selection (true) or opens the player (false).
     */
    public boolean editMode;
    /**
     * Recomputed from the adapter after each toggle, decremented once per item removed by a
     * delete, and reset to 0 when a download starts; reaching 0 during removals closes edit mode.
     */
    public int selectedCount = 0;
    public LinearLayout bottomEditArea;

    /**
     * Every page of date groups received so far, appended in server order. onResume clears it
     * before reloading page 1.
     */
    public final List<BabyMarvellousBean.DataBeanX.DataBean> dataList = new ArrayList<>();
    /**
     * Rebuilt on each item open from the tapped section only, then handed over through
     * BaseApplication.
     */
    public final ArrayList<DayClipsDetailsBean> clipsList = new ArrayList<>();
    public SmartRefreshLayout refreshLayout;
    /**
     * One-based page number; onLoadMore increments it and onResume resets it to 1.
     */
    public int page = 1;
    /**
     * Time of the last item open that actually started the player, used by the one-second tap
     * guard in onItemClick.
     */
    public long lastClickTime=0;
    public MarvellousAdapter adapter;
    public PinnedHeaderRecyclerView recyclerView;
    /**
     * deviceIds is filled when opened from home and deviceId when opened from a device; a key
     * missing from the extras reads back as "".
     */
    public String deviceIds, flag,deviceId;
    public int permissionStatus;
    public int deviceType;
    public View emptyView;
    public String userUid;
    public boolean isFromHome;

    /**
     * Number of files saved to the album in the current download run, compared with the run's
     * total to detect completion.
     */
    public int downloadedCount = 0;
    /**
     * Items that failed in the current run; shown in the progress popup and copied by its retry
     * action.
     */
    public final List<DaysMomentDownloadBean> pendingDownloads = new ArrayList<>();
    /**
     * Counts thumbnail-driven adapter refreshes since the last startThumbnailLoad, capped at 30 by
     * notifyLoadMore.
     */
    public long prefetchCount;
    /**
     * Latest worker started by downloadFiles, kept so cancelDownloads can interrupt it.
     */
    public Thread downloadThread;
    public List<SectionBean<String, BabyMarvellousBean.DataBeanX.DataBean.InfoBean>> groupedInfos;
    public BasePopupView popupView;
    /**
     * Lets the first onResume skip reloading, because initData has already requested page 1.
     */
    public boolean isFirstResume = true;

    /**
     * Worker threads post download results here so that counters, lists and the popup are only
     * touched on the main thread. The callback returns false, so Handler's own handleMessage still
     * runs afterwards.
     */
    public final Handler.Callback messageCallback = msg -> handleDownloadMessage(msg);
    public final Handler handler = new Handler(Looper.getMainLooper(), messageCallback);

    @Override
    public int getLayoutId() {
        return R.layout.activity_mylike_more_detail;
    }

    @Override
    public void onLeftViewClick(View v) {
        // The title-bar left button behaves exactly like the system back key.
        onBackPressed();
    }

    @Override
    public void onRightViewClick(View v) {
        // 预留：右侧操作
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Broadcasts "NeedRefresh" so other screens listening on EventBus can reload after this
        // one closes, then hides any loading indicator and finishes through ActivityNavigator.
        EventBus.getDefault().post(new EventMessage("NeedRefresh", null));
        dismissLoading();
        ActivityNavigator.finish(this);
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        // 上拉加载更多
        if (dataList.size() > 5) {
            // The next page is requested only when more than five date groups are held. For
            // example, if the first page produced 4 groups, the else branch runs instead and no
            // request is made.
            page++;
            // loadPage appends to dataList rather than replacing it, so earlier pages stay on
            // screen.
            loadPage(deviceId,deviceIds, page, userUid);
        } else {
            refreshLayout.a();
        }
    }

    @Override
    public void initData() {
        super.initData();
        // Reading the extras also triggers the first network load.
        readIntentExtras();
    }

    /**
     * Returns silently when there is no intent or no extras; flag then stays null and no request
     * is sent.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Bundle args = intent.getExtras();
        if (args == null) {
            return;
        }
        deviceIds = args.getString("deviceIds", "");
        deviceId = args.getString("deviceId", "");
        deviceType = args.getInt("deviceType");
        flag = args.getString("flag", "");
        permissionStatus = args.getInt("permissionStatus");
        isFromHome = args.getBoolean("isFromHome");
        // The user id comes from stored preferences, not from the intent.
        userUid = SpUtils.getString(mContext, "USERUID");

        if ("like".equals(flag)) {
            titleText.setText(StringUtils.getString(R.string.mine_liked));
        } else {
            titleText.setText(StringUtils.getString(R.string.Clips));
        }
        // First request, with page still at its initial value of 1.
        loadPage(deviceId,deviceIds, page, userUid);
    }

    /**
     * Routes the close, delete, download, edit and back views to onClick, and makes this activity
     * the load-more listener. It runs at the end of initView, after every view has been looked up.
     */
    private void bindListeners() {
        closeView.setOnClickListener(this);
        deleteText.setOnClickListener(this);
        downloadText.setOnClickListener(this);
        editView.setOnClickListener(this);
        backView.setOnClickListener(this);
        refreshLayout.M(true);
        refreshLayout.P(false);
        refreshLayout.setOnLoadMoreListener(this);
    }

    @Override
    public void initView() {
        super.initView();
        titleText = findViewById(R.id.title);
        selectedText = findViewById(R.id.tv_media_library_selected);
        editGroup = findViewById(R.id.group_media_library_edit);
        editView = findViewById(R.id.tv_media_library_edit);
        backView = findViewById(R.id.back);
        closeView = findViewById(R.id.iv_media_library_close);
        bottomEditArea = findViewById(R.id.bottom_edit_area);
        deleteText = findViewById(R.id.delete_text);
        downloadText = findViewById(R.id.download_text);

        refreshLayout = findViewById(R.id.refreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        // The adapter reports item clicks back to onItemClick.
        adapter = new MarvellousAdapter( this);
        adapter.setOnItemClickListener(this);
        // A three-column vertical grid; the span lookup below lets some rows take the full width.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                try {
                    // Items of view type 0 take all 3 spans and so sit alone on a row; every other
                    // item fills one cell.
                    if (adapter.getItemViewType(position) == 0) {
                        return layoutManager.getSpanCount();
                    } else {
                        return 1;
                    }
                }catch (IllegalArgumentException e){
                    e.printStackTrace();
                }
                return position;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new GridItemDecoration());

        RecyclerView.RecycledViewPool viewPool = recyclerView.getRecycledViewPool();
        // Allows up to 10 recycled holders of view type 0 instead of the pool's default.
        viewPool.setMaxRecycledViews(0, 10);// 设置view cache cnt
        recyclerView.setRecycledViewPool(viewPool);


        recyclerView.setAdapter(adapter);
        // Turning off change animations makes per-item updates such as selection or a new
        // thumbnail redraw in place, without the change animation.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }

        bindListeners();

        // Until readIntentExtras has set flag it is null, and this check falls to the else branch.
        if ("like".equals(flag)) {
            deleteText.setVisibility(View.GONE);
        } else {
            deleteText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean needEventBus() {
        // Opts this screen into EventBus delivery, which the MainRefreshEvent subscriber below
        // needs.
        return true;
    }

    /**
     * Delivered on the main thread. A status change updates every item with the matching babyId,
     * in any section, then regroups. A delete removes matching items, drops sections left empty,
     * and decrements selectedCount for each removal. Index and null errors during the walk are
     * printed and swallowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainActivityRefreshMessageEvent(MainRefreshEvent event) {
        boolean needRefresh = event.isDelete;
        boolean statusChanged = event.isStatusChanged;
        try {
            if (statusChanged && event.babyId != null && event.status != null) {
                String targetId = event.babyId;
                String newStatus = event.status;
                if (dataList.size() > 0) {
                    for (int i = 0; i < dataList.size(); i++) {
                        List<BabyMarvellousBean.DataBeanX.DataBean.InfoBean> arrayList = dataList.get(i).getInfo();
                        for (int j = 0; j < arrayList.size(); j++) {
                            if (targetId.equals(arrayList.get(j).getBabyId())) {
                                arrayList.get(j).setStatus(newStatus);
                            }
                        }
                    }
                    // Regrouping rebuilds the adapter's sections so the changed statuses are
                    // redrawn.
                    adapter.setData(groupByDate(dataList));
                }
            } else if (needRefresh && event.babyId != null) {
                String targetBabyId = event.babyId;
                if (dataList.size() > 0) {
                    for (int i = 0; i < dataList.size(); i++) {
                        List<BabyMarvellousBean.DataBeanX.DataBean.InfoBean> arrayList = dataList.get(i).getInfo();
                        if (arrayList.size() > 0) {
                            for (int j = 0; j < arrayList.size(); j++) {
                                if (targetBabyId.equals(arrayList.get(j).getBabyId())) {
                                    arrayList.remove(arrayList.get(j));
                                    adapter.notifyItemRemoved(j);
                                    adapter.notifyItemRangeChanged(j, adapter.getItemCount());
                                    // Stepping j back keeps the loop on the same index, because
                                    // removal shifts the next item into it. For example, removing
                                    // index 2 of [a,b,c,d] moves d to index 2, and it still gets
                                    // checked.
                                    j--;
                                    selectedCount--;
                                    if (selectedCount == 0) {
                                        refreshLayout.u();
                                        exitEditMode();
                                    }
                                }
                            }
                            // A section with no items left is removed, and i is stepped back for
                            // the same shifting reason.
                            if (arrayList.size() == 0) {
                                dataList.remove(i);
                                adapter.notifyItemRemoved(i);
                                i--;
                            }
                        }
                    }
                    // A full regroup from dataList replaces whatever the per-item notifications
                    // above left in the adapter.
                    adapter.setData(groupByDate(dataList));
                }
            }
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the normal title bar, hides the edit controls and clears all selection through
     * setEditMode(false). It is used by the close button, by popup dismissal and when removals
     * bring selectedCount to 0.
     */
    public final void exitEditMode() {
        editView.setVisibility(View.VISIBLE);
        editGroup.setVisibility(View.GONE);
        bottomEditArea.setVisibility(View.GONE);
        backView.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        setEditMode(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Single-device entry point: isFromHome false makes loadPage send deviceId, and deviceIds is
     * left absent, so it reads back as "".
     */
    public static void startFromDevice(Context ctx, String flag, String deviceId, int deviceType, int permissionStatus) {
        Bundle args = new Bundle();
        args.putString("flag", flag);
        args.putInt("permissionStatus", permissionStatus);
        args.putString("deviceId", deviceId);
        args.putInt("deviceType", deviceType);
        args.putBoolean("isFromHome", false);
        ActivityNavigator.start(ctx, MyLikeMoreDetailActivity.class, args);
    }

    /**
     * Home entry point: isFromHome true makes loadPage send deviceIds, and deviceId is left
     * absent, so it reads back as "".
     */
    public static void startFromHome(Context ctx, String flag, String deviceIds, int deviceType, int permissionStatus) {
        Bundle args = new Bundle();
        args.putString("flag", flag);
        args.putInt("permissionStatus", permissionStatus);
        args.putString("deviceIds", deviceIds);
        args.putInt("deviceType", deviceType);
        args.putBoolean("isFromHome", true);
        ActivityNavigator.start(ctx, MyLikeMoreDetailActivity.class, args);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onItemClick(View view, int parentPos, int childPos, boolean b, BabyMarvellousBean.DataBeanX.DataBean.InfoBean item, List<BabyMarvellousBean.DataBeanX.DataBean.InfoBean> list) {
        // In edit mode only items whose permissionStatus is 0 can be selected, and both view-id
        // branches store the choice the same way. An existing section array has its child set to
        // b. A section seen for the first time gets a new array with that child set to true.
        if(editMode) {
            if (view.getId() == R.id.days_textView) {
                if (list.get(childPos).getPermissionStatus()==0){
                    if (selectedMap.get(parentPos) != null) {
                        selectedMap.get(parentPos).put(childPos, b);
                    } else {
                        SparseBooleanArray childSelected = new SparseBooleanArray();
                        childSelected.append(childPos, true);
                        selectedMap.append(parentPos, childSelected);
                    }
                }
            } else if(list.get(childPos).getPermissionStatus()==0) {
                if (selectedMap.get(parentPos) != null) {
                    selectedMap.get(parentPos).put(childPos, b);
                } else {
                    SparseBooleanArray childSelected = new SparseBooleanArray();
                    childSelected.append(childPos, true);
                    selectedMap.append(parentPos, childSelected);
                }
            }
            // The adapter gets the same map instance, and the count is then read back from the
            // adapter rather than tallied here.
            adapter.setSelectedMap(selectedMap);
            updateSelectedCount();
        }else{
            // 防止快速重复点击
            long l = System.currentTimeMillis();
            // At most one player open per second. For example, taps at 5000 ms and 5600 ms open
            // once, since 600 is not greater than 1000. lastClickTime only moves when a screen is
            // actually opened.
            if (l - lastClickTime > 1000) {
                if (dataList.size() > 0) {
                    // The loops visit every section but copy only the tapped one (i == parentPos),
                    // so selectPos below indexes into this list.
                    clipsList.clear();
                    for (int i = 0; i < dataList.size(); i++) {
                        for (int j = 0; j < dataList.get(i).getInfo().size(); j++) {
                            if (i == parentPos) {
                                DayClipsDetailsBean dayClipsDetailsBean = new DayClipsDetailsBean();
                                dayClipsDetailsBean.setThumbnail(dataList.get(i).getInfo().get(j).getThumbnail());
                                dayClipsDetailsBean.setImg(dataList.get(i).getInfo().get(j).getImg());
                                dayClipsDetailsBean.setBabyId(dataList.get(i).getInfo().get(j).getBabyId());
                                dayClipsDetailsBean.setStatus(dataList.get(i).getInfo().get(j).getStatus());
                                dayClipsDetailsBean.setSecretName(dataList.get(i).getInfo().get(j).getSecretName());
                                dayClipsDetailsBean.setCreateTime(dataList.get(i).getInfo().get(j).getCreateTime());
                                dayClipsDetailsBean.setDate(dataList.get(i).getDate());
                                // The device id stored here is deviceIds, which is "" when the
                                // screen was opened from a device.
                                dayClipsDetailsBean.setDeviceId(deviceIds);
                                clipsList.add(dayClipsDetailsBean);
                            }
                        }
                    }
                }
                //处理录影带列表中的图片对应录影带
                if (TextUtils.isEmpty(item.getVideo())) {
                    String thumbnail = item.getThumbnail();
                    if (!TextUtils.isEmpty(thumbnail)) {
                        // A thumbnail path ending in "/snap.jpg" becomes a video path, e.g.
                        // ".../abc/snap.jpg" becomes ".../abc.mp4". It is stored on the item
                        // through setVideo.
                        thumbnail = thumbnail.replace("/snap.jpg", ".mp4");
                        item.setVideo(thumbnail);
                    }
                } else {
                    item.setVideo(item.getVideo());
                }
                // The section's items travel through BaseApplication rather than in the bundle.
                BaseApplication.getInstance().setDayClipsList(clipsList);
                Bundle bundle = new Bundle();
                bundle.putString("flag", flag);
                bundle.putString("selectUrl", item.getImg());
                bundle.putString("selectIds", item.getBabyId());
                bundle.putInt("selectPos", childPos);
                bundle.putInt("permissionStatus", item.getPermissionStatus());
                bundle.putString("deviceId", item.getDeviceId());
                bundle.putInt("deviceType", deviceType);
                bundle.putBoolean("isLibrary", true);
                bundle.putString("videoUrl", item.getVideo());
                bundle.putString("EventName", item.getThumbnail());
                bundle.putString("likeId", item.getLikeId());
                bundle.putString("createTime", item.getCreateTime());
                ActivityNavigator.start(mContext, MyLikeVideoPlayActivity.class, bundle);
                lastClickTime = l;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 非首次显示时重新加载第一页
        if(!isFirstResume){
            page = 1;
            if (dataList != null) {
                dataList.clear();
            }
            loadPage(deviceId,deviceIds, page, userUid);
        }

        isFirstResume = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_media_library_close) {
            exitEditMode();
        } else if (id == R.id.delete_text) {
            // Delete needs at least one selected item; otherwise a toast asks the user to pick
            // one.
            if (selectedCount > 0) {
                showDeleteDialog();
            } else {
                ToastUtil.showDefault(mContext, StringUtils.getString(R.string.select_video_please));
            }
        } else if (id == R.id.download_text) {
            if (selectedCount > 0) {
                // false selects the download path of processSelected.
                processSelected(false);
            } else {
                ToastUtil.showDefault(mContext, StringUtils.getString(R.string.select_video_please));
            }
        } else if (id == R.id.tv_media_library_edit) {
            editView.setVisibility(View.GONE);
            // In edit mode, delete is offered only on non-"like" lists and only when the screen's
            // permissionStatus is 0.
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
     * Asks for confirmation first. Confirm dismisses the dialog and runs the delete path of
     * processSelected; cancel only dismisses.
     */
    private void showDeleteDialog() {
        String titleText = getString(R.string.dialog_delete_file);
        String cancelText = getResources().getString(R.string.Cancel);
        String confirmText = getResources().getString(R.string.dialog_delete);

        CommonDialog.getOrCreate(this)
                .setContentAndColor(titleText, getResources().getColor(R.color.basis_black))
                .setCancelTextAndColor(cancelText, getResources().getColor(R.color.personal_text_gray_color))
                .setConfirmTextAndColor(confirmText, getResources().getColor(R.color.red))
                .setListener(new DialogClickListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        processSelected(true);

                    }
                })
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued download messages and posted thumbnail refreshes so that results arriving
        // from worker threads do not run after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Walks dataList against selectedMap, in section then child order, and collects the babyId and
     * a download bean for every selected item. Delete sends the ids to the server. Download resets
     * the run counters, opens the progress popup at 0 of N, and starts a background worker.
     */
    public final void processSelected(boolean isDelete) {
        List<String> idList = new ArrayList<>();
        List<DaysMomentDownloadBean> downloadList=new ArrayList<>();
        //遍历数组，取出选中item的标签值，将标签值判断存入
        for (int i = 0; i < dataList.size(); i++) {
            List<BabyMarvellousBean.DataBeanX.DataBean.InfoBean> infoList = dataList.get(i).getInfo();
            for (int j = 0; j < infoList.size(); j++) {
                // A section with no entry in the map has nothing selected, and
                // SparseBooleanArray.get returns false for children never stored.
                SparseBooleanArray childSelected = selectedMap.get(i);
                if (childSelected != null) {
                    if (childSelected.get(j)) {
                        idList.add(infoList.get(j).getBabyId());

                        DaysMomentDownloadBean bean = new DaysMomentDownloadBean();
                        bean.setDeviceId(infoList.get(j).getDeviceId());
                        bean.setImg(infoList.get(j).getImg());
                        bean.setThumbnail(infoList.get(j).getThumbnail());
                        bean.setVideo(infoList.get(j).getVideo());
                        bean.setSecretName(infoList.get(j).getSecretName());
                        downloadList.add(bean);
                    }
                }
            }
        }
        if (isDelete) {
            deleteBabyVideos(deviceId,deviceIds, idList);
        } else {
            // Clears the previous run's failures and counters so the completion check in
            // handleDownloadMessage starts from zero.
            pendingDownloads.clear();
            selectedCount = 0;
            downloadedCount = 0;
            showDownloadPopup();
            // The initial progress shows 0 done of N, with no failures.
            updateDownloadProgress(0, downloadList.size(), 0, pendingDownloads);
            downloadFiles(downloadList);
        }
    }

    /**
     * Reuses the existing popup when its check passes; otherwise creates one through PopupFactory
     * with cancel and retry actions plus back-key and dismissal callbacks.
     */
    public final void showDownloadPopup() {
        if (popupView != null && popupView.isShow()) {
            popupView.dismiss();
            return;
        }
        popupView = MusicListPopup.showDownloadProgress(mContext, new DaysMomentDownloadProgressPopupView.OnDownloadListener() {
            @Override
            public void onCancel() {
                cancelDownloads();
            }

            @Override
            public void onRetry(List<DaysMomentDownloadBean> videoIdList, List<LocalPhotoBean> localPhotoList) {
                // The failures are copied first because pendingDownloads is cleared right after,
                // while the new worker still iterates its list.
                List<DaysMomentDownloadBean> retryList = new ArrayList<>(pendingDownloads);
                if (retryList.size() > 0) {
                    downloadFiles(new ArrayList<>(retryList));
                }
                retryList.clear();
                pendingDownloads.clear();
                downloadedCount = 0;
            }
        }, new SimpleCallback() {
            @Override
            public boolean onBackPressed(BasePopupView popupView) {
                // The back key on the popup cancels the whole run before the default handling.
                cancelDownloads();
                return super.onBackPressed(popupView);
            }

            @Override
            public void g(BasePopupView popupView) {
                // Clears the run's failure list and count and closes edit mode, so the next
                // selection starts from an empty state.
                pendingDownloads.clear();
                downloadedCount = 0;
                exitEditMode();
                super.g(popupView);
            }
        });
    }

    /**
     * Hides the list and shows the empty layout. The ViewStub is inflated only on the first call,
     * and its text is chosen by flag at that moment; later calls just make it visible again.
     */
    private void showEmptyView() {
        refreshLayout.setVisibility(View.GONE);
        if (emptyView == null) {
            ViewStub vs = findViewById(R.id.emptyLayout);
            emptyView = vs.inflate();
            TextView tvEmpty = emptyView.findViewById(R.id.tv_data_empty);
            if ("like".equals(flag)) {
                tvEmpty.setText(R.string.my_like_empty);
            } else {
                tvEmpty.setText(R.string.media_library_empty);
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the list again; the empty layout is hidden only if it has ever been inflated.
     */
    private void showListView() {
        refreshLayout.setVisibility(View.VISIBLE);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the selected ids to the delete endpoint. On success it removes the matching items
     * locally, deletes their cached local thumbnails and tells the media store, drops empty
     * sections, regroups, and posts clear and delete events chosen by flag.
     */
    public final void deleteBabyVideos(String deviceId, String deviceIds, List<String> babyIds) {
        showLoading("");
        String url = ApiConfig.getSecureUrl("event/marvellous/v2/deleteLists", 0);
        String picIds = ScreenUtils.joinWithComma(babyIds);
        // deviceId is preferred when it is non-empty. For example, a screen opened from home has
        // deviceId "" and sends deviceIds instead.
        String data=RequestParamBuilder.buildDevicesBabyParams(TextUtils.isEmpty(deviceId)?deviceIds:deviceId,picIds);
        OkHttp3Utils
                .getInstance()
                .post(url, UrlParamUtil.toDataMap(data), new JsonCallback<BaseBean>() {
                    @Override
                    public void onError(Call call, IOException e) {
                        dismissLoading();
                    }

                    @Override
                    public void onSuccess(BaseBean bean) {
                        dismissLoading();
                        if (bean == null) {
                            ToastUtil.show(MyLikeMoreDetailActivity.this, getResources().getString(R.string.no_net));
                            return;
                        }
                        // Result code 500713 sends the user to the login screen, 1 is success, and
                        // any other code is shown through ToastUtil.showError.
                        if (500713 == bean.getIs_success()) {
                            Router.jumpToLogin(mContext, true, true);
                        } else if (1 == bean.getIs_success()) {
                            try {
                                // For each deleted id, every section and child is checked. k and j
                                // step back after each removal because the following elements
                                // shift down into the freed index.
                                for (int i = 0; i < babyIds.size(); i++) {
                                    if (dataList.size() > 0) {
                                        for (int j = 0; j < dataList.size(); j++) {
                                            if (dataList.get(j).getInfo().size() > 0) {
                                                for (int k = 0; k < dataList.get(j).getInfo().size(); k++) {
                                                    if (babyIds.get(i).equals(dataList.get(j).getInfo().get(k).getBabyId())) {
                                                        String secretThumbnail = dataList.get(j).getInfo().get(k).getSecretThumbnail();
                                                        dataList.get(j).getInfo().remove(dataList.get(j).getInfo().get(k));
                                                        adapter.notifyItemRemoved(k);
                                                        // The cached thumbnail file is deleted only if it
                                                        // exists, and the media store is told so galleries
                                                        // stop listing it.
                                                        if (FileUtils.isFileExists(secretThumbnail)) {
                                                            FileUtils.delete(secretThumbnail);
                                                            ScreenUtils.notifyMediaScanner(mContext, secretThumbnail);
                                                        }
                                                        k--;
                                                        selectedCount--;
                                                        // Once every selected item has been removed, edit
                                                        // mode closes.
                                                        if (selectedCount == 0) {
                                                            refreshLayout.u();
                                                            exitEditMode();
                                                        }
                                                    }
                                                }
                                                if (dataList.get(j).getInfo().size() == 0) {
                                                    dataList.remove(j);
                                                    adapter.notifyItemRemoved(j);
                                                    j--;
                                                }
                                            }
                                        }
                                        if (dataList.size() == 0) {
                                            String message = "没数据了";
                                            LogUtils2.debugTagged("长度", message);
                                        }
                                    }
                                }
                            } catch (IndexOutOfBoundsException | NullPointerException e) {
                                e.printStackTrace();
                            }

                            // Sections are rebuilt from what remains, and the empty view is shown
                            // when nothing does.
                            adapter.setData(groupByDate(dataList));
                            if (dataList.size() == 0) {
                                showEmptyView();
                            }
                            adapter.notifyItemRangeChanged(0, dataList.size());

                            // A "baby" flag posts the baby events; every other value posts the
                            // clips events. Both carry the deleted ids joined by
                            // ScreenUtils.joinWithComma.
                            if (flag.equals("baby")) {
                                EventBus.getDefault().post(new BabyClearEvent(true, null, 0, null));
                                EventBus.getDefault().post(new BabyDeleteEvent(true, false, deviceId, 0, ScreenUtils.joinWithComma(babyIds), ""));
                            } else {
                                EventBus.getDefault().post(new ClipsClearEvent(true, null, 0, null));
                                EventBus.getDefault().post(new ClipsDeleteEvent(true, false, deviceId, 0, ScreenUtils.joinWithComma(babyIds), ""));
                            }
                        } else {
                            ToastUtil.showError(mContext, bean.getIs_success());
                        }
                    }
                });
    }


    /**
     * A "like" list POSTs to getMealDeskLikes, while every other list GETs getMarvellousInfo. Both
     * ask for 10 groups per page and pick home or device parameters by isFromHome. Results are
     * appended to dataList.
     */
    public final void loadPage(String deviceId,String deviceIds, int page, String userUid) {
        showLoading("");
        OkHttp3Utils
                .Method method = OkHttp3Utils.Method.GET;
        Map<String, String> map;
        String url;
        if ("like".equals(flag)) {
            url = ApiConfig.getUrl("event/pic/getMealDeskLikes", 0);
            map = isFromHome
                    ? RequestParams.getHomeLikeParams(page, 10, userUid, deviceIds)
                    : RequestParams.getDeviceLikeParams(page, 10, userUid, deviceId);
            method = OkHttp3Utils.Method.POST;
        } else {
            url = ApiConfig.getUrl("event/marvellous/v3/getMarvellousInfo", 0);
            if (isFromHome) {
                map = RequestParams.getMarvellousParams(page, 10, userUid, deviceIds);
            } else {
                map = RequestParams.getMarvellousParams(page, 10, userUid, deviceId);
            }
        }
        OkHttp3Utils
                .getInstance().request(method, url, map, new JsonCallback<BabyMarvellousBean>() {
                    @Override
                    public void onError(Call call, IOException e) {
                        refreshLayout.z(true);
                        // A failed request shows the empty view only when nothing has been loaded
                        // yet, so a failed later page keeps the rows already shown.
                        if (dataList.size() == 0) {
                            showEmptyView();
                        }
                        dismissLoading();
                        if (MyLikeMoreDetailActivity.this.page > 1) MyLikeMoreDetailActivity.this.page--;
                    }

                    @Override
                    public void onSuccess(BabyMarvellousBean bean) {
                        refreshLayout.z(true);
                        dismissLoading();
                        if (bean == null) {
                            ToastUtil.show(MyLikeMoreDetailActivity.this, getResources().getString(R.string.no_net));
                        } else if (500713 == bean.getIs_success()) {
                            Router.jumpToLogin(mContext, true, true);
                        } else if (bean.getIs_success() == 1) {
                            // A non-empty page is appended, regrouped, shown, and its thumbnails
                            // start loading. An empty page shows the empty view if nothing is
                            // loaded, or a "no more" toast otherwise.
                            if (bean.getData().getData().size() > 0) {
                                dataList.addAll(bean.getData().getData());
                                if (dataList.size() > 0) {
                                    groupedInfos = groupByDate(dataList);
                                    // Skips setData while RecyclerView is computing layout,
                                    // because changing adapter data during a layout pass makes it
                                    // throw.
                                    if(!recyclerView.isComputingLayout()) {
                                        adapter.setData(groupedInfos);
                                    }
                                    showListView();
                                    startThumbnailLoad(groupedInfos);
                                } else {
                                    showEmptyView();
                                }
                            } else if (dataList.size() == 0) {
                                showEmptyView();
                            } else {
                                ToastUtil.show(MyLikeMoreDetailActivity.this, getResources().getString(R.string.baby_no_more_wonderful_video));
                            }
                            dismissLoading();
                        }
                    }
                });
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void updateSelectedCount() {
        if (adapter != null) {
            selectedCount = adapter.getSelectedCount();
            selectedText.setText(String.format(getResources().getString(R.string.media_library_selected), selectedCount));
        }
    }

    /**
     * Turning edit mode on shares selectedMap with the adapter. Turning it off clears the map and
     * the adapter's selection; the adapter step is skipped while a layout pass is running.
     */
    private void setEditMode(boolean enabled) {
        editMode = enabled;
        if (enabled && adapter != null) {
            adapter.setSelectedMap(selectedMap);
            updateSelectedCount();
        } else {
            selectedMap.clear();
            if (adapter != null && !recyclerView.isComputingLayout()) {
                adapter.clearSelected();
            }
        }
    }

    /**
     * Swaps the title and back button for the edit controls, then enables selection.
     */
    public final void enterEditMode() {
        titleText.setVisibility(View.GONE);
        backView.setVisibility(View.GONE);
        editGroup.setVisibility(View.VISIBLE);
        bottomEditArea.setVisibility(View.VISIBLE);
        setEditMode(true);
    }

    /**
     * Makes one expanded section per DataBean, in list order, with the DataBean's date as its
     * header. Groups that share a date are not merged.
     */
    public final List<SectionBean<String, BabyMarvellousBean.DataBeanX.DataBean.InfoBean>> groupByDate(List<BabyMarvellousBean.DataBeanX.DataBean> data) {
        List<SectionBean<String, BabyMarvellousBean.DataBeanX.DataBean.InfoBean>> headerList = new ArrayList<>();
        for (BabyMarvellousBean.DataBeanX.DataBean dataBean : data) {
            SectionBean<String, BabyMarvellousBean.DataBeanX.DataBean.InfoBean> section = new SectionBean<>();
            section.setItems(dataBean.getInfo());
            section.setHeader(dataBean.getDate());
            section.setExpanded(true);
            headerList.add(section);
        }
        return headerList;
    }
    /**
     * Called from download callbacks on other threads and synchronized there. arg1 carries the
     * index and arg2 the run total. An empty filePath marks a failure, and code 100 must match the
     * check in handleDownloadMessage.
     */
    public final synchronized void sendDownloadMessage(int position, String videoId, String secretName, int total, String filePath) {
        Message msg = new Message();
        msg.what = 100;
        msg.arg1 = position;
        msg.arg2 = total;
        Bundle bd = new Bundle();
        bd.putString("uri", filePath);
        bd.putString("remoteFileName", videoId);
        bd.putString("secretName", secretName);
        msg.setData(bd);
        handler.sendMessage(msg);
    }

    /**
     * Runs on the main thread. With storage permission and a path, the file is copied into the
     * album folder and onSaveResult counts it. Otherwise the item is recorded in pendingDownloads.
     * Once saves plus failures account for the total, the failures are shown with retry; for
     * example, total 5 with 3 saved and 2 failed gives 5 - 3 == 2.
     */
    private boolean handleDownloadMessage(Message message) {
        if (message.what == 100) {
            String filePath = message.getData().getString("uri");
            String videoId = message.getData().getString("remoteFileName");
            String secretName = message.getData().getString("secretName");
            int total = message.arg2;
            if (PermissionHelper.hasStoragePermission(mContext) && !TextUtils.isEmpty(filePath)) {
                // The album file keeps the name of the temporary download file.
                File srcPicFile = new File(PathConfig.ALBUM_DIR, ScreenUtils.getFileName(filePath));
                FileUtils.createOrExistsDir(new File(PathConfig.ALBUM_DIR));
                ScreenUtils.copyFile(mContext, filePath, srcPicFile.getPath(), success -> onSaveResult(filePath, total, success));
                // Compares against downloadedCount, which is advanced only by onSaveResult, so it
                // counts only the saves already reported.
                if (downloadedCount == total) {
                    downloadedCount = 0;
                    pendingDownloads.clear();
                    ToastUtil.show(mContext, mContext.getResources().getString(R.string.file_download_success_to_album));
                }
            } else {
                DaysMomentDownloadBean failBean = new DaysMomentDownloadBean();
                failBean.setDeviceId(deviceIds);
                failBean.setImg(videoId);
                failBean.setSecretName(secretName);
                pendingDownloads.add(failBean);
            }
            if (pendingDownloads.size() > 0 && total - downloadedCount == pendingDownloads.size()) {
                updateDownloadProgress(0, pendingDownloads.size(), pendingDownloads.size(), pendingDownloads);
            }
        }
        // Returning false leaves the message for Handler's own handleMessage as well.
        return false;
    }

    /**
     * Only a successful save changes state: the count goes up, the temporary download is deleted,
     * and the popup is updated.
     */
    public final void onSaveResult(String tempPath, int total, boolean success) {
        if (success) {
            downloadedCount++;
            FileUtils.delete(tempPath);
            updateDownloadProgress(downloadedCount, total, 0, pendingDownloads);
        }
    }

    /**
     * Updates the popup only when it exists, passes its check, and is a
     * DaysMomentDownloadProgressPopupView.
     */
    private void updateDownloadProgress(int current, int total, int failCount, List<DaysMomentDownloadBean> retryList) {
        if (popupView != null && popupView.isShow() && popupView instanceof DaysMomentDownloadProgressPopupView) {
            MusicListPopup.updateDownloadProgress((DaysMomentDownloadProgressPopupView) popupView, current, total, failCount, retryList, null);
        }
    }

    /**
     * Interrupts the latest worker and drops queued result messages so results not yet handled are
     * ignored, then resets the run state. Exceptions are printed and swallowed.
     */
    private void cancelDownloads() {
        try {
            Thread t = downloadThread;
            if (t != null) {
                t.interrupt();
                downloadThread = null;
            }
            handler.removeCallbacksAndMessages(null);
            pendingDownloads.clear();
            downloadedCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the refresh cap and starts a new thread for each successful page load.
     */
    public final void startThumbnailLoad(List<SectionBean<String, BabyMarvellousBean.DataBeanX.DataBean.InfoBean>> headerList) {
        prefetchCount = 0;
        new Thread(() -> saveThumbnails(headerList)).start();
    }

    /**
     * Loads a thumbnail only for items that have both a device id and a thumbnail path. Each
     * callback carries its own section list and child index, so the local path lands on the right
     * item.
     */
    public final void saveThumbnails(List<SectionBean<String, BabyMarvellousBean.DataBeanX.DataBean.InfoBean>> headerList) {
        adapter.updateData(headerList);
        for (int i = 0; i < headerList.size(); i++) {
            List<BabyMarvellousBean.DataBeanX.DataBean.InfoBean> infoList = headerList.get(i).getItems();
            for (int j = 0; j < infoList.size(); j++) {
                if (!TextUtils.isEmpty(infoList.get(j).getDeviceId()) && !TextUtils.isEmpty(infoList.get(j).getThumbnail())) {
                    // A final copy of j is needed for the lambda to capture.
                    final int child = j;
                    SimFileUtils.setImageDecrypt(mContext, PathConfig.THUMBNAIL_DIR,
                            infoList.get(j).getDeviceId(),
                            infoList.get(j).getThumbnail(),
                            infoList.get(j).getSecretName(), thumbnailPath -> onThumbnailSaved(infoList, child, thumbnailPath));
                }
            }
        }
    }

    // 缩略图保存完成后记录本地路径并刷新列表
    public final Unit onThumbnailSaved(List<BabyMarvellousBean.DataBeanX.DataBean.InfoBean> infoList, int child, String localThumbnailPath) {
        // The stored local path is what deleteBabyVideos later deletes from disk. The refresh is
        // posted to the main-thread handler because this callback may arrive off the main thread.
        infoList.get(child).setSecretThumbnail(localThumbnailPath);
        handler.post(this::notifyLoadMore);
        // Returns Unit to satisfy the Kotlin function type that SimFileUtils.setImageDecrypt
        // expects.
        return Unit.INSTANCE;
    }


    /**
     * Skipped during a layout pass. At most 30 refreshes happen per load; for example, with 40
     * thumbnails the first 30 saved trigger a refresh and the last 10 do not.
     */
    public final void notifyLoadMore() {
        if (recyclerView.isComputingLayout()) {
            return;
        }
        if (prefetchCount < 30) {
            prefetchCount++;
            adapter.refreshThumbnails();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public final synchronized void downloadFiles(List<DaysMomentDownloadBean> downloadList) {
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showDefault(mContext, getString(R.string.tips_no_sdcard));
            return;
        }
        downloadThread = new Thread(() -> downloadItems(downloadList));
        downloadThread.start();
    }

    /**
     * Items with a video path download under the name after the last "/", e.g. "a/b/c.mp4" becomes
     * saveDir/c.mp4. All other items download the img path to a timestamped "_index.jpg". Files go under
     * DOWNLOAD_DIR, then the stored PHONE value, then deviceIds.
     */
    public final void downloadItems(List<DaysMomentDownloadBean> downloadList) {
        for (int i = 0; i < downloadList.size(); i++) {
            String fileId = downloadList.get(i).getImg();
            String secretName = downloadList.get(i).getSecretName();
            String videoId = downloadList.get(i).getVideo();
            String saveDir = PathConfig.DOWNLOAD_DIR + File.separator + SpUtils.getString(this, "PHONE") + File.separator + deviceIds;
            FileUtils.createOrExistsDir(saveDir);
            if (!TextUtils.isEmpty(videoId)) {
                final int index = i;
                final List<DaysMomentDownloadBean> list = downloadList;
                OssUtils.downFromOSS(videoId,
                        saveDir + File.separator + videoId.substring(videoId.lastIndexOf("/") + 1),
                        videoPath -> onVideoDownloaded(index, videoId, list, videoPath));
            } else {
                final int index = i;
                final List<DaysMomentDownloadBean> list = downloadList;
                OssUtils.downFromOSS(fileId,
                        saveDir + File.separator + System.currentTimeMillis() + "_" + index + ".jpg",
                        filePath -> onImageDownloaded(secretName, index, fileId, list, filePath));
            }
        }
    }

    // 图片下载回调：有密钥时先解密，再通知主线程
    public final Unit onImageDownloaded(String secretName, int index, String fileId, List<DaysMomentDownloadBean> downloadList, String dstPath) {
        // secretName is parsed as an int, so a non-numeric value makes Integer.parseInt throw. The
        // file is decrypted in place, since source and destination are the same path, using the
        // bytes of the item's device id. A result of 0 counts as success; any other result sends an empty
        // path, which handleDownloadMessage records as a failure.
        if (!TextUtils.isEmpty(secretName)) {
            String srcPath = dstPath;
            int isSuccess = ImageDecrypt.decryptFile(srcPath, dstPath, Integer.parseInt(secretName), downloadList.get(index).getDeviceId().getBytes());
            if (isSuccess == 0) {
                sendDownloadMessage(index, fileId, secretName, downloadList.size(), dstPath);
            } else {
                sendDownloadMessage(index, fileId, secretName, downloadList.size(), "");
            }
        } else {
            sendDownloadMessage(index, fileId, secretName, downloadList.size(), dstPath);
        }
        return null;
    }

    // 视频下载回调
    public final Unit onVideoDownloaded(int index, String videoId, List<DaysMomentDownloadBean> downloadList, String dstPath) {
        // An empty destination path reaches the handler as a failure entry; any other path goes on
        // to be saved to the album.
        if (!TextUtils.isEmpty(dstPath)) {
            sendDownloadMessage(index, videoId, "", downloadList.size(), dstPath);
        } else {
            sendDownloadMessage(index, videoId, "", downloadList.size(), "");
        }
        return null;
    }
}
