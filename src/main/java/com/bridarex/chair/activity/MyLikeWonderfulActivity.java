/*
 * Shows the user's liked clips in a horizontal list and highlight moments in a capped image grid,
 * each loaded by its own server request. A pull-to-refresh runs both loads; it is also triggered
 * on start and on each resume. Each response fills its list, sets its section's visibility and
 * then calls refreshListState, which ends the refresh and shows an empty view only when both lists
 * are empty. The two static starters supply either deviceIds (from home) or a single deviceId, and
 * isFromHome decides which one every request and navigation passes on. Tapping an item opens a
 * video player or a picture screen, with the item's fields in a bundle.
 */
package com.bridarex.chair.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.DayClipsDetailsBean;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.JsonCallback;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.chair.R;
import com.bridarex.chair.widget.MultiImageLayout;
import com.bridarex.device.activity.MediaLibraryActivity;
import com.bridarex.device.activity.MyLikeVideoPlayActivity;
import com.bridarex.device.bean.BabyMarvellousBean;
import com.bridarex.baselib.util.DeviceRequestParams;
import app.chair.adapter.MyLikeAdapter;
import app.config.ServerConfig;
import refresh.LoadMoreListener;
import ui.common.SpacingItemDecoration;
import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;


public class MyLikeWonderfulActivity extends BaseActivity2 implements TitleLayout.OnLeftViewClickListener, TitleLayout.OnRightViewClickListener, LoadMoreListener {

    private TitleLayout titleLayout;
    private SmartRefreshLayout refreshLayout;
    private LinearLayout myLikeLayout;
    private View emptyView;
    private LinearLayout wonderfulMomentLayout;
    private RecyclerView myLikeRecyclerView;
    private MultiImageLayout wonderfulMomentView;
    private MyLikeAdapter adapter;

    /**
     * Replaced on each likes response rather than filled in place, so the adapter must be handed
     * the new list through setNewData. It is never null because the converter always returns a
     * list.
     */
    private List<DayClipsDetailsBean> myLikeList = new ArrayList<>();
    /**
     * Cleared and refilled in place by the moments response. Together with myLikeList, its size
     * decides whether the empty view shows.
     */
    private final List<DayClipsDetailsBean> wonderfulList = new ArrayList<>();
    /**
     * Cap for moment items, used both when filling wonderfulList and when passed to the image
     * grid.
     */
    private final int maxCount = 9;

    private String deviceId;
    private int deviceType;
    /**
     * Used instead of deviceId whenever isFromHome is true: for both requests, the media library
     * and the detail screens.
     */
    private String deviceIds;
    private String deviceFlag;
    private String userUid;
    private boolean isFromHome;

    @Override
    public int getLayoutId() {
        return R.layout.activity_my_like_wonderfull;
    }

    @Override
    public void initData() {
        super.initData();
        // Both loaders return early when this stored id is empty, so without it no data is
        // requested.
        userUid = SpUtils.getString(mActivity, "USERUID");
        readIntentExtras();
    }

    /**
     * 从Intent中获取设备信息和来源
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        deviceId = bundle.getString("deviceId", "");
        deviceType = bundle.getInt("deviceType");
        deviceIds = bundle.getString("deviceIds", "");
        deviceFlag = bundle.getString("deviceFlag", "");
        isFromHome = bundle.getBoolean("isFromHome");
        // Precondition: titleLayout must already be found by initView. When opened from home, the
        // right title actions are hidden, so onRightViewClick cannot be reached by tapping.
        if (isFromHome) {
            titleLayout.getRightImageView().setVisibility(View.GONE);
            titleLayout.getRightTextView().setVisibility(View.GONE);
        }
    }

    @Override
    public void initView() {
        super.initView();

        titleLayout = findViewById(R.id.titleLayout);
        titleLayout.setOnLeftViewClickListener(this);
        titleLayout.setOnRightViewClickListener(this);
        refreshLayout = findViewById(R.id.smartRefreshLayout);
        myLikeLayout = findViewById(R.id.ll_my_like);
        wonderfulMomentLayout = findViewById(R.id.ll_wonderful_moment);
        myLikeRecyclerView = findViewById(R.id.rv_my_like);
        wonderfulMomentView = findViewById(R.id.wonderful_moment_view);

        // Triggers the refresh that onLoadMore answers, so the first data load starts here;
        // onResume triggers it again.
        refreshLayout.autoRefresh();
        // The refresh listener is onLoadMore itself, so pulling down reloads both sections from
        // page 1 rather than appending.
        refreshLayout.setOnRefreshListener(this::onLoadMore);
        setClickViews(R.id.more_my_like,R.id.more_wonderfull_moment);

        // The empty view stays up until a response gives either list some content.
        showEmptyState();
        initRecyclerView();
    }

    @Override
    public void onLoadMore(RefreshLayout arg) {
        loadMealDeskLikes();
        loadMarvellousInfo();
    }

    private void loadMarvellousInfo() {
        if (TextUtils.isEmpty(userUid)) {
            return;
        }
        String url = ServerConfig.getServerUrl("event/marvellous/v3/getMarvellousInfo", 0);
        // Always page 1 with 10 entries; from home it passes deviceIds, otherwise deviceId.
        Map<String, String> map = DeviceRequestParams.buildPagedDeviceMap(1, 10, userUid, isFromHome? deviceIds: deviceId);

        OkHttp3Utils.getInstance().getSigned(url, map, new JsonCallback<BabyMarvellousBean>() {
            @Override
            public void onError(Call call, IOException e) {
                dismissLoading();
                wonderfulMomentLayout.setVisibility(View.GONE);
                refreshListState();
            }

            @Override
            public void onSuccess(BabyMarvellousBean bean) {
                dismissLoading();
                // A null bean shows a toast and returns before refreshListState, so the sections
                // keep their previous visibility.
                if (bean == null) {
                    ToastUtil.showCenter(mActivity, StringUtils.getString(R.string.failed_to_get_data));
                    return;
                }
                // Status 500713 sends the user to the login screen. Only status 1 is read as data;
                // any other status hides the section.
                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (bean.getIs_success() == 1) {
                    if (bean.getData() != null && bean.getData().getData() != null) {
                        if (bean.getData().getData().size() > 0) {
                            wonderfulMomentLayout.setVisibility(View.VISIBLE);
                            wonderfulMomentView.setVisibility(View.VISIBLE);
                            wonderfulList.clear();
                            // The cap is checked before each group, not per item, so whole groups
                            // are added. Example with groups of 5, 6 and 4 items: 5 is added (0 <
                            // 9), then 6 (5 < 9) giving 11, and the third group is skipped because
                            // 11 is not below 9.
                            for (int i = 0; i < bean.getData().getData().size(); i++) {
                                if (wonderfulList.size() < maxCount) {
                                    wonderfulList.addAll(convertBabyInfoToDayClips(bean.getData().getData().get(i).getInfo()));
                                }
                            }
                            // The grid also receives maxCount along with the list.
                            setWonderfulMomentData(wonderfulList);
                        } else {
                            // Clearing here lets refreshListState see an empty moments list and
                            // fall back to the empty view if likes are empty too.
                            wonderfulList.clear();
                            wonderfulMomentLayout.setVisibility(View.GONE);
                            wonderfulMomentView.setVisibility(View.GONE);
                        }
                    } else {
                        // In this branch and the next, wonderfulList keeps what an earlier
                        // response left. If that list is non-empty, refreshListState makes the
                        // section visible again.
                        wonderfulMomentLayout.setVisibility(View.GONE);
                        wonderfulMomentView.setVisibility(View.GONE);
                    }
                } else {
                    wonderfulMomentLayout.setVisibility(View.GONE);
                    wonderfulMomentView.setVisibility(View.GONE);
                }
                refreshListState();
            }
        });
    }

    public final void loadMealDeskLikes() {
        // With no user id there is no request; refreshListState still runs so the refresh ends.
        if (TextUtils.isEmpty(userUid)) {
            refreshListState();
            return;
        }
        String url = ServerConfig.getServerUrl("event/pic/getMealDeskLikes",0);
        // Also page 1 with 10 entries. From home the request uses deviceIds; otherwise it uses
        // deviceId.
        Map<String, String> map = isFromHome ? DeviceRequestParams.buildPagedDeviceIdsParams(1, 10, userUid, deviceIds) : DeviceRequestParams.buildPagedDeviceParams(1, 10, userUid, deviceId);

        // A POST through the generic request call, unlike the signed call used for moments.
        OkHttp3Utils.Method method = OkHttp3Utils.Method.POST;
        OkHttp3Utils.getInstance().request(method, url, map, new JsonCallback<BabyMarvellousBean>() {
            @Override
            public void onError(Call call, IOException e) {
                dismissLoading();
                myLikeLayout.setVisibility(View.GONE);
                refreshListState();
            }

            @Override
            public void onSuccess(BabyMarvellousBean bean) {
                dismissLoading();
                if (bean == null) {
                    ToastUtil.showCenter(mActivity, StringUtils.getString(R.string.failed_to_get_data));
                    return;
                }
                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (bean.getIs_success() == 1) {
                    if (bean.getData() != null && bean.getData().getData() != null) {
                        if (bean.getData().getData().size() > 0) {
                            myLikeLayout.setVisibility(View.VISIBLE);
                            myLikeRecyclerView.setVisibility(View.VISIBLE);
                            // Only the first group's info list is shown; any further groups in the
                            // response are ignored.
                            myLikeList = convertBabyInfoToDayClips(bean.getData().getData().get(0).getInfo());
                        } else {
                            myLikeLayout.setVisibility(View.GONE);
                            myLikeRecyclerView.setVisibility(View.GONE);
                            // Converting null yields an empty list, which clears the adapter
                            // through setNewData below.
                            myLikeList = convertBabyInfoToDayClips(null);
                        }
                    } else {
                        myLikeLayout.setVisibility(View.GONE);
                        myLikeRecyclerView.setVisibility(View.GONE);
                        myLikeList = convertBabyInfoToDayClips(null);
                    }
                } else {
                    myLikeLayout.setVisibility(View.GONE);
                    myLikeRecyclerView.setVisibility(View.GONE);
                    myLikeList = convertBabyInfoToDayClips(null);
                }
                // Needed because myLikeList now points at a new list, not the one the adapter was
                // built with. onLikeItemClick indexes myLikeList by adapter position, so both must
                // hold the same list.
                adapter.setNewData(myLikeList);
                refreshListState();
            }
        });
    }

    private void refreshListState() {
        // Ends the pull indicator each time either response is handled.
        refreshLayout.finishRefresh();
        // The empty view wins only when both lists are empty. Otherwise each section follows its
        // own list: for example, 3 likes and 0 moments shows likes and hides moments.
        if (myLikeList.size() <= 0 && wonderfulList.size() <= 0) {
            showEmptyState();
        } else {
            myLikeLayout.setVisibility(myLikeList.size() > 0 ? View.VISIBLE : View.GONE);
            wonderfulMomentLayout.setVisibility(wonderfulList.size() > 0 ? View.VISIBLE : View.GONE);
            // emptyView stays null until showEmptyState first inflates the stub.
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private void showEmptyState() {
        myLikeLayout.setVisibility(View.GONE);
        wonderfulMomentLayout.setVisibility(View.GONE);
        // A ViewStub can be inflated only once, so the inflated view is kept and later just made
        // visible again.
        if (emptyView == null) {
            ViewStub viewStub = findViewById(R.id.emptyLayout);
            emptyView = viewStub.inflate();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public final void initRecyclerView() {
        // Horizontal list for liked clips; the spacing values are converted from dp to pixels for
        // the screen.
        myLikeRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        myLikeRecyclerView.addItemDecoration(new SpacingItemDecoration(
                ScreenUtils.dpToPx(mActivity, 8.0F), ScreenUtils.dpToPx(mActivity, 8.0F),
                ScreenUtils.dpToPx(mActivity, 17.0F), 0,
                ScreenUtils.dpToPx(mActivity, 17.0F), 0, false));
        // Built over the initial empty list; later data arrives through setNewData.
        adapter = new MyLikeAdapter(false, myLikeList);
        adapter.setOnItemClickListener((adapter, view, position) -> onLikeItemClick(adapter, view, position));
        myLikeRecyclerView.setAdapter(adapter);
    }

    public final void onLikeItemClick(BaseQuickAdapter adapter, View view, int position) {
        // An item counts as video when its video string is non-empty. Otherwise the picture screen
        // is opened through the router path with slide animations.
        boolean isVideo = !TextUtils.isEmpty(myLikeList.get(position).getVideo());
        Bundle bundle = new Bundle();
        bundle.putInt("deviceType", deviceType);
        bundle.putString("selectUrl", myLikeList.get(position).getImg());
        bundle.putString("selectIds", myLikeList.get(position).getBabyId());
        bundle.putString("deviceId", myLikeList.get(position).getDeviceId());
        bundle.putString("videoUrl", myLikeList.get(position).getVideo());
        // The thumbnail travels under the EventName key. The flag is "like" here and "moment" for
        // grid items.
        bundle.putString("EventName", myLikeList.get(position).getThumbnail());
        bundle.putInt("permissionStatus", myLikeList.get(position).getPermission());
        bundle.putString("likeId", myLikeList.get(position).getLikeId());
        bundle.putString("createTime", myLikeList.get(position).getCreateTime());
        bundle.putString("flag", "like");
        if (isVideo) {
            ActivityNavigator.startActivity(mActivity, MyLikeVideoPlayActivity.class, bundle);
        } else {
            ARouter.getInstance()
                    .build("/baby_pro/BabyProEveryDayClipsPicActivity")
                    .withTransition(R.anim.push_left_in, R.anim.push_left_out)
                    .with(bundle).navigation(mActivity);
        }
    }

    public final void setWonderfulMomentData(List<DayClipsDetailsBean> list) {
        // The grid decides isVideo itself and reports it to onItemClick. The bundle matches the
        // one for likes but adds status and uses flag "moment".
        wonderfulMomentView.setImageViewData(false, 0f, list, maxCount, new MultiImageLayout.OnItemActionListener() {
            @Override
            public void onItemClick(DayClipsDetailsBean item, boolean isVideo, int position) {
                Bundle bundle = new Bundle();
                bundle.putInt("deviceType", deviceType);
                bundle.putString("selectUrl", item.getImg());
                bundle.putString("selectIds", item.getBabyId());
                bundle.putString("deviceId", item.getDeviceId());
                bundle.putString("videoUrl", item.getVideo());
                bundle.putInt("permissionStatus", item.getPermission());
                bundle.putString("EventName", item.getThumbnail());
                bundle.putString("likeId", item.getLikeId());
                bundle.putString("status", item.getStatus());
                bundle.putString("createTime", item.getCreateTime());
                bundle.putString("flag", "moment");
                if (isVideo) {
                    ActivityNavigator.startActivity(mActivity, MyLikeVideoPlayActivity.class, bundle);
                } else {
                    ARouter.getInstance()
                            .build("/baby_pro/BabyProEveryDayClipsPicActivity")
                            .withTransition(R.anim.push_left_in, R.anim.push_left_out)
                            .with(bundle).navigation(mActivity);
                }
            }

            @Override
            public void onLikeClick(DayClipsDetailsBean item, boolean isVideo, int position, boolean isLiked) {
                // 如果需要点赞回调，可以在这里处理
            }
        });
    }

    private List<DayClipsDetailsBean> convertBabyInfoToDayClips(List<BabyMarvellousBean.DataBeanX.DataBean.InfoBean> infoList) {
        // Always returns a new list, empty for null or empty input, so callers can read its size
        // without a null check.
        List<DayClipsDetailsBean> clipsList = new ArrayList<>();
        if (infoList != null && infoList.size() > 0) {
            for (int i = 0; i < infoList.size(); i++) {
                BabyMarvellousBean.DataBeanX.DataBean.InfoBean info = infoList.get(i);
                DayClipsDetailsBean bean = new DayClipsDetailsBean();
                bean.setBabyId(info.getBabyId());
                bean.setDeviceId(info.getDeviceId());
                bean.setStatus(info.getStatus());
                bean.setLikeId(info.getLikeId());
                bean.setUserId(info.getUserId());
                bean.setThumbnail(info.getThumbnail());
                bean.setImg(info.getImg());
                bean.setVideo(info.getVideo());
                bean.setSecretName(info.getSecretName());
                // Permission status is stored as permission, which the click handlers send on as
                // permissionStatus.
                bean.setPermission(info.getPermissionStatus());
                clipsList.add(bean);
            }
        }
        return clipsList;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads both sections whenever the screen comes back to the front.
        refreshLayout.autoRefresh();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is applied after the default back handling has run.
        ActivityNavigator.applyExitAnimation(this);
    }

    @Override
    public void onLeftViewClick(View view) {
        // The left title action behaves like the back key, including the exit animation.
        onBackPressed();
    }

    @Override
    public void onRightViewClick(View view) {
        // Opens the media library with deviceIds from home or deviceId otherwise, together with
        // deviceFlag.
        MediaLibraryActivity.startActivity(MyLikeWonderfulActivity.this, isFromHome ? deviceIds : deviceId, deviceFlag, true);
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first. Then the two ids registered with setClickViews open the detail
        // list, with "like" or "moment" as the type and the device source chosen by isFromHome.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.more_my_like) {
            if (isFromHome){
                MyLikeMoreDetailActivity.launchWithDeviceIds(mActivity, "like", deviceIds, deviceType, 0);
            }else {
                MyLikeMoreDetailActivity.launchWithDeviceId(mActivity, "like", deviceId, deviceType, 0);
            }
        } else if (id == R.id.more_wonderfull_moment) {
            if (isFromHome){
                MyLikeMoreDetailActivity.launchWithDeviceIds(mActivity, "moment", deviceIds, deviceType, 0);
            }else {
                MyLikeMoreDetailActivity.launchWithDeviceId(mActivity, "moment", deviceId, deviceType, 0);
            }
        }
    }

    /**
     * Writes deviceIds and no deviceId. Both requests then use deviceIds.
     */
    public static void startFromHome(Context context, int deviceType, String deviceFlag, String deviceIds) {
        Bundle bundle = new Bundle();
        bundle.putString("deviceIds", deviceIds);
        bundle.putInt("deviceType", deviceType);
        bundle.putString("deviceFlag", deviceFlag);
        bundle.putBoolean("isFromHome", true);
        ActivityNavigator.startActivity(context, MyLikeWonderfulActivity.class, bundle);
    }

    /**
     * Single-device counterpart of startFromHome. It writes deviceId only, and isFromHome false
     * keeps the right title actions visible.
     */
    public static void startForDevice(Context context, int deviceType, String deviceFlag, String deviceId) {
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putInt("deviceType", deviceType);
        bundle.putString("deviceFlag", deviceFlag);
        bundle.putBoolean("isFromHome", false);
        ActivityNavigator.startActivity(context, MyLikeWonderfulActivity.class, bundle);
    }
}
