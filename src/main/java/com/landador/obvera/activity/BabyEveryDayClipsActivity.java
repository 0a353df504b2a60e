/*
 * Shows one device's daily clips: the clips of the latest day in a horizontal list with that day's
 * date above it, and a banner of up to five clips picked at random from every day loaded so far.
 * getMarvellousInfo fetches a page of days and fills latestItems, pagedItems, clipsList and
 * bannerClips. It then hands the results to the views through handler messages 1 and 2. Likes made
 * in the list or the banner go through requestLike, which either rolls back a status set
 * beforehand or applies the new status once the server accepts it. ReminderEvent posts about likes
 * or deletions reset paging to page 1, patch the banner in place and reload the list, while
 * onLoadMore asks for later pages.
 */
package com.landador.obvera.activity;

import org.greenrobot.eventbus.EventBus;

import com.alibaba.android.arouter.launcher.ARouter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ClipBannerAdapter;
import app.config.ServerConfig;
import event.ReminderEvent;
import com.bridarex.baselib.util.DeviceRequestParams;

import com.app.hubert.guide.model.HighLight;
import com.blankj.utilcode.util.ScreenUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.BaseApplication;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.bean.DayClipsDetailsBean;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.CustomImageLayout;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.activity.WonderfulMomentActivity;
import com.bridarex.device.util.RequestParamUtil;
import com.landador.obvera.R;
import com.landador.obvera.bean.BabyMarvellousBean;


import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;

/**
 * The refresh layout calls onLoadMore on this activity; pull-to-refresh is not handled here, so
 * reloads come only from ReminderEvent posts.
 */
public class BabyEveryDayClipsActivity extends BaseActivity implements OnLoadMoreListener {

    public TitleLayout titleLayout;
    public RecyclerView recyclerView;
    public ClipBannerAdapter adapter;
    public SmartRefreshLayout refreshLayout;
    /**
     * tvYears, tvMonths and tvDays show the date of the latest day; tvCheckAll opens the full clip
     * list and is only visible while the banner has clips.
     */
    public TextView tvDays, tvMonths, tvYears,tvCheckAll;
    public final List<BabyMarvellousBean.DataBeanX.DataBean> latestItems = new ArrayList<>();//最新一天的数据
    public final List<BabyMarvellousBean.DataBeanX.DataBean> pagedItems = new ArrayList<>();//分页的数据
    public final ArrayList<DayClipsDetailsBean> clipsList = new ArrayList<>();//最新一天解析出来的数据
    public final ArrayList<DayClipsDetailsBean> bannerClips = new ArrayList<>();//随机选出的最多5条数据
    public String userId = "";
    /**
     * Month names from R.array.month_array, indexed by month number minus one.
     */
    public String[] monthArray;
    /**
     * Pool of every clip from pagedItems in shuffled order; it stays null until the first banner
     * pick, and the delete handling refills the banner from it.
     */
    public ArrayList<DayClipsDetailsBean> randomClips;
    /**
     * 1-based page number: onLoadMore raises it, a failed request lowers it again, and a like or
     * delete event resets it to 1.
     */
    public int pageIndex = 1;
    public final int pageSize = 7;
    public String deviceId = "";
    /**
     * Read from the launching intent (0 when absent) and passed on unchanged to every screen
     * opened from here.
     */
    public int permissionStatus;
    /**
     * Set in onCreate and cleared after the guide is shown, so later list refreshes in the same
     * activity do not show it again.
     */
    public boolean guideReady;
    /**
     * Shared by list clicks and banner clicks, so a tap on either is ignored within 1000 ms of the
     * last screen opened from either.
     */
    public long lastClickTime = 0;
    public LinearLayout contentLayout;
    /**
     * Empty-state view, shown instead of contentLayout when a request returns no days.
     */
    public ConstraintLayout viewStub;
    public CustomImageLayout imageLayout;
    public TextView tvTips, tvTips01;

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    dismissLoading();
                    // Flips the order the clips were added in; for example [a, b, c] is shown as
                    // [c, b, a]. Each message 1 flips clipsList again, and onDestroy flips it once
                    // more.
                    Collections.reverse(clipsList);
                    // The adapter was built on clipsList, so this resets it to the same list so
                    // that the newly added clips are drawn.
                    adapter.setNewData(clipsList);
                    // The 700 ms delay gives the RecyclerView time to lay out the new rows; if no
                    // first row exists yet, the guide is skipped and guideReady stays true.
                    new Handler().postDelayed(this::showGuideIfReady, 700);
                    break;
                case 2:
                    dismissLoading();
                    showBannerClips(bannerClips);
                    break;
            }
            return false;
        }

        // Shows the guide on the first visible row's banner_cardView, and only while guideReady is
        // set.
        public final void showGuideIfReady() {
            if (guideReady && recyclerView != null && recyclerView.getChildCount() > 0 && recyclerView.getChildAt(0)
                    .findViewById(R.id.banner_cardView) != null) {
                initGuideView(recyclerView.getChildAt(0).findViewById(R.id.banner_cardView));
                guideReady = false;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dark status bar icons, so they stay visible on the white status bar set next.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.baby_activity_everyday_clips);
        // The stored user id is sent with every clip request; events read it again before they
        // reload.
        userId = SpUtils.getString(this, "USERUID");
        guideReady = true;
        monthArray = getResources().getStringArray(R.array.month_array);
        // initData must run before initView, because initView reads deviceId to decide whether to
        // send the first request.
        initData();
        initView();
        initListener();
        // The check avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void initListener() {
        titleLayout.setOnLeftViewClickListener(this::onTitleLeftClick);
        tvCheckAll.setOnClickListener(this::onCheckAllClick);
    }

    private void initView() {
        titleLayout = findViewById(R.id.title);
        tvDays = findViewById(R.id.tv_days);
        tvMonths = findViewById(R.id.tv_months);
        tvYears = findViewById(R.id.tv_years);
        recyclerView = findViewById(R.id.banner_recyclerView);
        refreshLayout = findViewById(R.id.srf_layout);
        refreshLayout.setOnLoadMoreListener(this);
        contentLayout = findViewById(R.id.ll_content);
        viewStub = findViewById(R.id.viewStub);
        tvCheckAll = findViewById(R.id.tv_check_all);
        tvTips = findViewById(R.id.tv_tips);
        tvTips01 = findViewById(R.id.tv_tips01);
        imageLayout = findViewById(R.id.customImageLayout);
        // List height is 9/16 of the screen width in dp, using integer arithmetic; a 360 dp wide
        // screen gives 3240 / 16 = 202 dp, which is then converted to pixels.
        int height = com.bridarex.baselib.util.ScreenUtils.getScreenWidthDp(mActivity) * 9 / 16;
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        layoutParams.width = com.blankj.utilcode.util.ScreenUtils.getScreenWidth();
        layoutParams.height = com.bridarex.baselib.util.ScreenUtils.dpToPx(mActivity, height);
        // Without a device id, no request is sent and the layout keeps its initial state; isFirst
        // is true so the first day fills the date header and clipsList.
        if (!TextUtils.isEmpty(deviceId)) {
            showLoading();
            getMarvellousInfo(false, true, false, this.deviceId, String.valueOf(pageIndex), String.valueOf(pageSize), this.userId);
        }
        // The request above is asynchronous, so the adapter is in place before its callback posts
        // message 1.
        initAdapter();
    }

    private void onTitleLeftClick(View view) {
        onBackPressed();
    }

    /**
     * Opens the full moment list for this device, passing deviceType 3 and the "baby" flag
     * together with the ids and permission status.
     */
    private void onCheckAllClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putString("userId", userId);
        bundle.putString("flag", "baby");
        bundle.putInt("deviceType", 3);
        bundle.putInt("permissionStatus", permissionStatus);
        WonderfulMomentActivity.start(this, bundle);
    }

    /**
     * A missing deviceId extra gives null, which the TextUtils.isEmpty checks elsewhere treat as
     * empty.
     */
    private void initData() {
        Intent intent = getIntent();
        deviceId = intent.getStringExtra("deviceId");
        permissionStatus = intent.getIntExtra("permissionStatus", 0);
    }

    // 获取精彩瞬间数据
    public final void getMarvellousInfo(boolean isPull, boolean isFirst, boolean isLoadMore, String deviceId, String pageIndex, String pageSize, String userUid) {
        // isPull or isLoadMore clears the lists before the new days are added; isFirst routes the
        // first day into latestItems and clipsList and fills the date header; the banner is
        // re-picked only when both isPull and isLoadMore are false. The pageIndex and pageSize
        // parameters are strings that hide the fields, so the field is reached as
        // BabyEveryDayClipsActivity.this.pageIndex.
        String url = ServerConfig.getBodyFromServer("event/marvellous/v2/getMarvellousInfo",
                DeviceRequestParams.signPagedQuery(deviceId, pageIndex, pageSize, userUid), 0);
        OkHttp3Utils.getInstance().getAsync(url, new JsonCallback<BabyMarvellousBean>() {
            @Override
            public void onError(Call call, IOException e) {
                // On a network error, the lists and views keep their previous contents, and a
                // failed next page is asked for again on the next load-more.
                refreshLayout.finishLoadMore(false);
                dismissLoading();
                // A failed request for page 3 sets pageIndex back to 2, and page 1 is never
                // lowered to 0.
                if (BabyEveryDayClipsActivity.this.pageIndex > 1) BabyEveryDayClipsActivity.this.pageIndex--;
            }

            @Override
            public void onSuccess(BabyMarvellousBean bean) {
                // Load-more is marked as finished even when the body is null or carries an error
                // code.
                refreshLayout.finishLoadMore(true);
                dismissLoading();
                if (bean == null) {
                    ToastUtil.showCenter(BabyEveryDayClipsActivity.this,getResources().getString(R.string.no_net));
                    return;
                }
                // That result code sends the user to the login screen; any value other than it or
                // 1 leaves every list and view as it was.
                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (bean.getIs_success() == 1) {
                    // reloadData passes the event's isDelete and isLike here, so reloads after
                    // events rebuild the lists from page 1; the first load and paging append
                    // instead.
                    if (isPull || isLoadMore) {
                        latestItems.clear();
                        pagedItems.clear();
                        clipsList.clear();
                    }
                    // Only on page 1: when fewer than 7 days come back (the value of pageSize),
                    // loading more is switched off.
                    if (1 == BabyEveryDayClipsActivity.this.pageIndex) {
                        if (bean.getData().getData() != null) {
                            if (bean.getData().getData().size() < 7) {
                                refreshLayout.setEnableLoadMore(false);
                            }
                        }
                    }
                    if (bean.getData().getData() != null && bean.getData().getData().size() > 0) {
                        viewStub.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);
                        // With isFirst, a page of 7 days puts all 7 into pagedItems and only the
                        // first day into latestItems; without it, every day goes only into
                        // pagedItems.
                        for (int i = 0; i < bean.getData().getData().size(); i++) {
                            if (isFirst && i == 0) {
                                pagedItems.add(bean.getData().getData().get(0));
                                latestItems.add(bean.getData().getData().get(0));
                            } else {
                                pagedItems.add(bean.getData().getData().get(i));
                            }
                        }
                        if (isFirst) {
                            if (latestItems.size() > 0) {
                                // Date parts 1, 2 and 3 are year, month and day; for month "03",
                                // parseInt gives 3 and the label is monthArray[2].
                                tvYears.setText(com.bridarex.baselib.util.ScreenUtils.getDatePart(latestItems.get(0).getDate(), 1));
                                tvMonths.setText(monthArray[Integer.parseInt(com.bridarex.baselib.util.ScreenUtils.getDatePart(latestItems.get(0).getDate(), 2)) - 1]);
                                tvDays.setText(com.bridarex.baselib.util.ScreenUtils.getDatePart(latestItems.get(0).getDate(), 3));
                                if (latestItems.get(0).getInfo() != null) {
                                    if (latestItems.get(0).getInfo().size() > 0) {
                                        // Each clip of the latest day becomes a
                                        // DayClipsDetailsBean stamped with this device id; nothing
                                        // is added when the day has no info list.
                                        for (int j = 0; j < latestItems.get(0).getInfo().size(); j++) {
                                            DayClipsDetailsBean clip = new DayClipsDetailsBean();
                                            clip.setThumbnail(latestItems.get(0).getInfo().get(j).getThumbnail());
                                            clip.setImg(latestItems.get(0).getInfo().get(j).getImg());
                                            clip.setBabyId(latestItems.get(0).getInfo().get(j).getBabyId());
                                            clip.setStatus(latestItems.get(0).getInfo().get(j).getStatus());
                                            clip.setSecretName(latestItems.get(0).getInfo().get(j).getSecretName());
                                            clip.setDeviceId(deviceId);
                                            clip.setCreateTime(latestItems.get(0).getInfo().get(j).getCreateTime());
                                            clipsList.add(clip);
                                        }
                                    }
                                }
                            }
                            // Sent whenever isFirst is set, even if the latest day had no clips,
                            // so the list is redrawn either way.
                            handler.sendEmptyMessage(1);//刷新详情列表
                        }
                        if (pagedItems.size() > 0) {
                            // Clips are only picked for the banner when neither isPull nor
                            // isLoadMore is set. Paging through x passes both as false, so it also
                            // runs here over every day accumulated in pagedItems. bannerClips is
                            // cleared before the new picks are added.
                            if (!isLoadMore && !isPull) {
                                // A fresh pool is built from every clip of every held day,
                                // skipping days without an info list.
                                randomClips = new ArrayList<>();
                                bannerClips.clear();
                                for (int m = 0; m < pagedItems.size(); m++) {
                                    List<BabyMarvellousBean.DataBeanX.DataBean.InfoBean> itemInfo = pagedItems.get(m).getInfo();
                                    if (itemInfo == null) {
                                        continue;
                                    }
                                    for (int n = 0; n < itemInfo.size(); n++) {
                                        DayClipsDetailsBean clip = new DayClipsDetailsBean();
                                        clip.setThumbnail(itemInfo.get(n).getThumbnail());
                                        clip.setImg(itemInfo.get(n).getImg());
                                        clip.setBabyId(itemInfo.get(n).getBabyId());
                                        clip.setStatus(itemInfo.get(n).getStatus());
                                        clip.setSecretName(itemInfo.get(n).getSecretName());
                                        clip.setDeviceId(deviceId);
                                        clip.setCreateTime(itemInfo.get(n).getCreateTime());
                                        randomClips.add(clip);
                                    }
                                }
                                Collections.shuffle(randomClips);//随机打乱顺序
                                // Takes the first five shuffled clips, because the loop breaks
                                // after index 4; with 12 clips the banner gets 5, and with 3 clips
                                // it gets all 3.
                                for (int i = 0; i < randomClips.size(); i++) {
                                    DayClipsDetailsBean clip = randomClips.get(i);
                                    bannerClips.add(clip);
                                    if (i == 4) {
                                        break;
                                    }
                                }
                                handler.sendEmptyMessage(2);//刷新banner
                            }
                        }
                    } else {
                        // With no days returned, a pull reload always shows the empty state;
                        // otherwise only page 1 does, so an empty page 2 keeps the days already
                        // shown.
                        if (isPull) {
                            dismissLoading();
                            viewStub.setVisibility(View.VISIBLE);
                            contentLayout.setVisibility(View.GONE);
                        } else {
                            dismissLoading();
                            if (BabyEveryDayClipsActivity.this.pageIndex == 1) {
                                viewStub.setVisibility(View.VISIBLE);
                                contentLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The adapter starts on clipsList itself, and later updates pass that same list back through
     * setNewData.
     */
    public final void initAdapter() {
        adapter = new ClipBannerAdapter(clipsList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemChildClickListener(this::onItemChildClick);
    }

    /**
     * A tap on the cover opens the picture screen at that clip; a tap on the like icon flips its
     * status at once and then sends it to the server.
     */
    public final void onItemChildClick(com.chad.library.adapter.base.BaseQuickAdapter baseQuickAdapterChild, View viewChild, int position) {
        if (viewChild.getId() == R.id.iv_cover) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime > 1000) { //防止重复点击
                if (clipsList.size() < 1) {
                    return;
                }
                // The whole list is stored on the application object, and the picture screen is
                // given selectPos to start from the tapped clip.
                BaseApplication.getInstance().setDayClipsList(clipsList);
                Bundle bundle = new Bundle();
                bundle.putString("flag", "baby");
                bundle.putString("selectUrl", clipsList.get(position).getImg());
                bundle.putString("selectIds", clipsList.get(position).getBabyId());
                bundle.putString("secretName", clipsList.get(position).getSecretName());
                bundle.putInt("selectPos", position);
                bundle.putInt("permissionStatus", permissionStatus);
                bundle.putString("deviceId", deviceId);
                bundle.putBoolean("isBanner", true);
                ARouter.getInstance().build("/baby/BabyEveryDayClipsPicActivity")
                        .withTransition(R.anim.push_left_in, R.anim.push_left_out)
                        .with(bundle)
                        .navigation(mActivity);
                lastClickTime = currentTime;
            }
        } else if (viewChild.getId() == R.id.liked) { //精彩瞬间列表点赞
            String type = "";
            // Each pass reads the same position, so at most one flip happens: "1" becomes "2" and
            // "2" becomes "1". Any other status leaves type empty, and requestLike then sends
            // nothing.
            for (int i = 0; i < clipsList.size(); i++) {
                if ("1".equals(clipsList.get(position).getStatus())) {
                    type = "2";
                    clipsList.get(position).setStatus(type);
                    break;
                } else if ("2".equals(clipsList.get(position).getStatus())) {
                    type = "1";
                    clipsList.get(position).setStatus(type);
                    break;
                }
            }
            // isRefresh is true because the status was already changed above; requestLike restores
            // it if the request fails.
            requestLike(true, clipsList.get(position).getBabyId(), type, clipsList.get(position).getPraiseAnalysis(), clipsList.get(position).getCreateTime(),
                    clipsList.get(position).getThumbnail(), clipsList.get(position).getImg(), clipsList.get(position).getSecretName(), clipsList.get(position).getVideo());
            adapter.setNewData(clipsList);
            // Banner entries holding the same babyId get the same status, and the banner is
            // redrawn once for each match.
            for (int j = 0; j < bannerClips.size(); j++) {
                if (clipsList.get(position).getBabyId().equals(bannerClips.get(j).getBabyId())) { //更新精彩瞬间列表
                    bannerClips.get(j).setStatus(type);
                    showBannerClips(bannerClips);
                }
            }
        }
    }

    /**
     * Called through runOnUiThread after the adapter's list is cleared on an event.
     */
    public final void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Always reloads page 1 with isFirst set; isDelete acts as isPull and isLike acts as
     * isLoadMore, so both clear the lists and neither re-picks the banner.
     */
    public final void reloadData(ReminderEvent event) {
        getMarvellousInfo(event.isDelete, true, event.isLike, deviceId, String.valueOf(1), String.valueOf(pageSize), this.userId);
    }

    /**
     * isRefresh true means the caller already changed the status and only a failure is handled, by
     * restoring the old status; false means the status is written to both lists only after the
     * server reports success. Nothing is sent, and no loading is shown, without a stored user id,
     * a device id and a status.
     */
    public final void requestLike(boolean isRefresh, String babyId, String status, String praise, String focus, String thumbnail, String img, String secretName, String video) {
        String url;
        url = RequestParamUtil.getLikeUrl();
        BaseActivity activity = mActivity;
        if (activity == null) {
            return;
        }
        String userUid = SpUtils.getString(activity, "USERUID");
        if (!TextUtils.isEmpty(userUid) && !TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(status)) {
            showLoading();
            HashMap<String, String> paramsMap = RequestParamUtil.buildLikeParams(babyId, "", status, userUid, deviceId, null,
                    praise, focus, thumbnail, img, secretName, video);
            OkHttp3Utils.getInstance().postSigned(url, paramsMap, new JsonCallback<BaseBean>() {
                @Override
                public void onError(Call call, IOException e) {
                    dismissLoading();
                    ToastUtil.showCenter(mActivity, getResources().getString(R.string.no_net));
                    if (isRefresh) {
                        // The old status is the opposite of the one sent: sending "1" restores
                        // "2", and any other value restores "1".
                        String oldStatus = "1".equals(status) ? "2" : "1";
                        for (int i = 0; i < clipsList.size(); i++) {
                            if (babyId.equals(clipsList.get(i).getBabyId())) {
                                clipsList.get(i).setStatus(oldStatus);
                            }
                        }
                        adapter.setNewData(clipsList);
                        for (int j = 0; j < bannerClips.size(); j++) {
                            if (babyId.equals(bannerClips.get(j).getBabyId())) {
                                bannerClips.get(j).setStatus(oldStatus);
                            }
                        }
                        showBannerClips(bannerClips);
                    }
                }

                @Override
                public void onSuccess(BaseBean bean) {
                    dismissLoading();
                    if (bean == null) {
                        ToastUtil.showCenter(mActivity,getResources().getString(R.string.failed_to_get_data));
                        return;
                    }
                    if (500713 == bean.getIs_success()) {
                        Router.jumpToLogin(mActivity, true, true);
                    } else if (bean.getIs_success() == 1) {
                        // With isRefresh true the views already show the new status, so success
                        // needs no further update.
                        if (!isRefresh) {
                            for (int i = 0; i < bannerClips.size(); i++) {
                                if (babyId.equals(bannerClips.get(i).getBabyId())) {
                                    bannerClips.get(i).setStatus(status);
                                }
                            }
                            showBannerClips(bannerClips);
                            for (int j = 0; j < clipsList.size(); j++) {
                                if (babyId.equals(clipsList.get(j).getBabyId())) {
                                    clipsList.get(j).setStatus(status);
                                }
                            }
                            adapter.setNewData(clipsList);
                        }
                    } else {
                        // Other result codes only show the server's message.
                        ToastUtil.showCenter(mActivity, bean.getMessage());
                    }
                }
            });
        }
    }

    /**
     * A non-empty list is drawn into imageLayout, and the tips, the check-all link and a click
     * listener bound to that list are shown; null or empty hides them all.
     */
    public final void showBannerClips(ArrayList<DayClipsDetailsBean> bannerClips) {
        if (bannerClips != null && bannerClips.size() > 0) {
            imageLayout.setImageViewData(false, true, bannerClips, mActivity);
            tvTips.setVisibility(View.VISIBLE);
            tvTips01.setVisibility(View.VISIBLE);
            tvCheckAll.setVisibility(View.VISIBLE);
            imageLayout.setVisibility(View.VISIBLE);
            imageLayout.setCustomImageClickListener(bannerClips, new CustomImageLayout.ImageClickListener() {
                @Override
                public void onImageClicked(DayClipsDetailsBean bean, int position) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastClickTime > 1000) {
                        // Here the banner list, not clipsList, is handed to the picture screen,
                        // and selectPos is the position inside the banner.
                        BaseApplication.getInstance().setDayClipsList(bannerClips);
                        Bundle bundle = new Bundle();
                        bundle.putString("flag", "baby");
                        bundle.putString("selectUrl", bean.getImg());
                        bundle.putString("selectIds", bean.getBabyId());
                        bundle.putInt("selectPos", position);
                        bundle.putInt("permissionStatus", permissionStatus);
                        bundle.putString("deviceId", deviceId);
                        bundle.putBoolean("isBanner", true);
                        ARouter.getInstance().build("/baby/BabyEveryDayClipsPicActivity")
                                .withTransition(R.anim.push_left_in, R.anim.push_left_out)
                                .with(bundle)
                                .navigation(mActivity);
                        lastClickTime = currentTime;
                    }
                }

                @Override
                public void onLikeClicked(DayClipsDetailsBean bean, int position, boolean isLiked) {
                    // isLiked true sends status "1" and false sends "2".
                    String status;
                    if (isLiked) {
                        status = "1";
                    } else {
                        status = "2";
                    }
                    // isRefresh is false, so the banner and list change only after the server
                    // accepts the like.
                    requestLike(false, bean.getBabyId(), status, bean.getPraiseAnalysis(), bean.getCreateTime(), bean.getThumbnail(), bean.getImg(), bean.getSecretName(), bean.getVideo());
                }
            });
        } else {
            tvTips.setVisibility(View.GONE);
            tvTips01.setVisibility(View.GONE);
            tvCheckAll.setVisibility(View.GONE);
            imageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search by babyId, used when refilling the banner after a deletion so that no clip
     * appears twice.
     */
    public final boolean containsBabyId(String babyId, ArrayList<DayClipsDetailsBean> bannerClips) {
        for (int i = 0; i < bannerClips.size(); i++) {
            if (babyId.equals(bannerClips.get(i).getBabyId())) {
                return true;
            }
        }
        return false;
    }

    // 添加引导页面
    public void initGuideView(View targetView) {
        // Skipped while the activity is finishing; highlights targetView with a rounded rectangle
        // and places the baby_view_guide_like layout below it.
        if (!this.isFinishing()) {
            com.app.hubert.guide.NewbieGuide.with(this).setLabel("BabyEveryDayClipsGuide")
                    .alwaysShow(false)
                    .addGuidePage(com.app.hubert.guide.model.GuidePage.newInstance()
                            .addHighLight(targetView, HighLight.Shape.ROUND_RECTANGLE, 43, 0, new com.app.hubert.guide.model.RelativeGuide(R.layout.baby_view_guide_like, Gravity.BOTTOM)))
                    .setOnGuideChangedListener(new com.app.hubert.guide.listener.OnGuideChangedListener() {
                        @Override
                        public void onShowed(com.app.hubert.guide.core.Controller controller) {

                        }

                        @Override
                        public void onRemoved(com.app.hubert.guide.core.Controller controller) {

                        }
                    })
                    .show();
        }
    }

    @Override
    public void onBackPressed() {
        // Returns this device id to the caller under "DEVICEID" with RESULT_OK before finishing.
        Bundle bundle = new Bundle();
        bundle.putString("DEVICEID", deviceId);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        dismissLoading();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Flips clipsList once more; after a single message 1, this puts it back in the order the
        // clips were added.
        if (clipsList.size() > 0) {
            Collections.reverse(clipsList);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainActivityRefreshMessageEvent(ReminderEvent event) {
        if (event.isDelete || event.isLike) {
            if (event.data != null) {
                pageIndex = 1;
                userId = SpUtils.getString(this, "USERUID");
                // Returning here skips the removeStickyEvent call at the end of this method. The adapter
                // data is left as it was.
                if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(userId)) {
                    return;
                }
                showLoading();
                // Empties the adapter's list right away, so old clips are not shown while the
                // delayed reload waits.
                if (adapter != null) {
                    adapter.getData().clear();
                    runOnUiThread(this::notifyAdapter);
                }

                new Handler().postDelayed(() -> reloadData(event), 1000);
                // For likes, babyIds is compared as a single id with equals, and each banner entry
                // matching it gets the new status.
                if (event.isLike && event.babyIds != null && event.status != null) { //更新UI - 喜欢状态
                    if (bannerClips.size() > 0) {
                        for (int j = 0; j < bannerClips.size(); j++) {
                            if (event.babyIds.equals(bannerClips.get(j).getBabyId())) {
                                bannerClips.get(j).setStatus(event.status);
                            }
                        }
                    }
                    showBannerClips(bannerClips);
                } else if (event.isDelete && event.babyIds != null) { // 更新UI - 删除
                    if (bannerClips.size() > 0 && randomClips.size() > 0) {
                        //移除已删除的数据
                        for (int j = 0; j < bannerClips.size(); j++) {
                            if (event.babyIds.contains(bannerClips.get(j).getBabyId())) {
                                bannerClips.remove(j);
                                j--;
                            }
                        }
                        for (int i = 0; i < randomClips.size(); i++) {
                            if (event.babyIds.contains(randomClips.get(i).getBabyId())) {
                                randomClips.remove(i);
                                i--;
                            }
                        }
                        // Refills the banner from the shuffled pool until it has 5 clips or as
                        // many as the pool, skipping ids already shown; a banner of 5 that lost 2
                        // clips, with 10 left in the pool, takes pool clips in order until it is
                        // back at 5.
                        for (int i = 0; i < randomClips.size(); i++) {
                            if (bannerClips.size() < randomClips.size() && bannerClips.size() < 5) {
                                if (!event.babyIds.equals(randomClips.get(i).getBabyId())) {
                                    if (!containsBabyId(randomClips.get(i).getBabyId(), bannerClips)) {
                                        bannerClips.add(randomClips.get(i));
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    showBannerClips(bannerClips);
                }
            }
        }
        // Removes the event from EventBus's sticky store, so subscribers that register later do
        // not receive it again.
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onLoadMore(RefreshLayout arg) {
        // The next page is requested only when more than 5 days are held; otherwise the load-more
        // ends. pageIndex is raised before the request and lowered again if the request fails.
        if (pagedItems.size() > 5) {
            pageIndex = pageIndex + 1;
            showLoading();
            getMarvellousInfo(false, false, false, this.deviceId, String.valueOf(pageIndex), String.valueOf(pageSize), this.userId);
        } else {
            arg.finishLoadMore();
        }
    }
}
