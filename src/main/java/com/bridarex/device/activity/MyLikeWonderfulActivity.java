/*
 * Shows a user's liked clips and a grid of highlight moments, either for one device or, when
 * opened from home, for a set of devices. The static starters put the device extras in the intent,
 * and readIntentExtras copies them into fields. u fires two independent POST requests. Each
 * callback rebuilds one section's list and then calls updateContentVisibility, which looks at both
 * lists together to choose between the content sections and the inflated empty layout. Taps in
 * either section pack a DayClipsDetailsBean into a bundle and open either the video player or a
 * routed picture page. An empty user id skips both requests.
 */
package com.bridarex.device.activity;

import com.bridarex.baselib.util.ScreenUtils;

import com.blankj.utilcode.util.StringUtils;

import com.alibaba.android.arouter.launcher.ARouter;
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
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.R;
import com.bridarex.device.adapter.DayClipsAdapter;
import com.bridarex.device.bean.BabyMarvellousBean;
import com.bridarex.device.widget.MultiImageLayout;
import api.ApiConfig;
import decoration.SpaceItemDecoration;
import request.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import q7.i_2;

/**
 * 我的喜欢和精彩瞬间
 */
public class MyLikeWonderfulActivity extends BaseActivity2 implements TitleLayout.OnLeftViewClickListener, TitleLayout.OnRightViewClickListener, u7.c_2 {

    public TitleLayout titleLayout;
    public SmartRefreshLayout smartRefreshLayout;
    public LinearLayout myLikeLayout, wonderfulMomentLayout;
    public RecyclerView myLikeRecyclerView;
    public MultiImageLayout wonderfulMomentView;
    public View emptyView;

    /**
     * Read from SpUtils in initData; when it is empty, both load methods return before sending
     * anything, so the lists stay as they are.
     */
    public String userUid;
    public String deviceId;
    /**
     * deviceId is filled by startByDeviceId and deviceIds by startByDeviceIds; the one not
     * supplied falls back to "" in readIntentExtras.
     */
    public int deviceType;
    public boolean isFromHome;
    public String deviceIds;
    public String deviceFlag;

    /**
     * Replaced by a new list on every successful likes response rather than cleared, so code that
     * needs the current data must read this field and not keep its own reference.
     */
    public List<DayClipsDetailsBean> myLikeList = new ArrayList<>();
    public DayClipsAdapter adapter;

    /**
     * Final and refilled in place with clear plus addAll, so the list object handed to
     * showWonderfulMoments is always this same instance.
     */
    public final List<DayClipsDetailsBean> wonderfulMomentList = new ArrayList<>();
    /**
     * The moments loop stops pulling new groups once the list reaches this size;
     * showWonderfulMoments also passes 9 separately.
     */
    public final int maxMomentCount = 9;

    @Override
    public int getLayoutId() {
        return R.layout.activity_my_like_wonderfull;
    }

    @Override
    public void initData() {
        super.initData();
        userUid = SpUtils.getString(activity, "USERUID");
        readIntentExtras();
    }

    @Override
    public void initViews() {
        super.initViews();
        titleLayout = (TitleLayout) findViewById(R.id.titleLayout);
        titleLayout.setOnLeftViewClickListener(this);
        titleLayout.setOnRightViewClickListener(this);

        smartRefreshLayout = (SmartRefreshLayout) findViewById(R.id.smartRefreshLayout);
        myLikeLayout = (LinearLayout) findViewById(R.id.ll_my_like);
        wonderfulMomentLayout = (LinearLayout) findViewById(R.id.ll_wonderful_moment);
        myLikeRecyclerView = (RecyclerView) findViewById(R.id.rv_my_like);
        wonderfulMomentView = (MultiImageLayout) findViewById(R.id.wonderful_moment_view);

        // The same call is repeated in onResume, so it runs on the first display and again each
        // time the screen comes back.
        smartRefreshLayout.w();//刚开始刷新
        smartRefreshLayout.S(this);//刷新监听
        setClickListeners(R.id.more_my_like, R.id.more_wonderfull_moment);//点击监听
        // Starts with both sections hidden and the empty layout visible until a response reports
        // data.
        showEmptyView();
        // Must run before any likes response arrives, because onSuccess calls adapter.E0 and
        // adapter is only assigned here.
        initMyLikeRecycler();
    }

    @Override
    public void onResume() {
        super.onResume();
        smartRefreshLayout.w();//刚开始刷新
    }

    @Override
    public void onLeftViewClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityNavigator.applyExitAnimation(this);
    }

    @Override
    public void onRightViewClick(View view) {
        // From home the whole deviceIds string is passed, otherwise the single deviceId; the
        // trailing true is the same on both paths.
        MediaLibraryActivity.start(this, isFromHome ? deviceIds : deviceId, deviceFlag, true);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Both "more" buttons open MyLikeMoreDetailActivity, differing only in the "like" or
        // "moment" type string and in whether the device list or the single device is passed.
        if (v.getId() == R.id.more_my_like) {
            if (isFromHome) {
                MyLikeMoreDetailActivity.startFromHome(activity, "like", deviceIds, deviceType, 0);
            } else {
                MyLikeMoreDetailActivity.startFromDevice(activity, "like", deviceId, deviceType, 0);
            }

        } else if (v.getId() == R.id.more_wonderfull_moment) {
            if (isFromHome) {
                MyLikeMoreDetailActivity.startFromHome(activity, "moment", deviceIds, deviceType, 0);
            } else {
                MyLikeMoreDetailActivity.startFromDevice(activity, "moment", deviceId, deviceType, 0);
            }
        }
    }

    /**
     * Starts both loads with no ordering between them; whichever callback finishes last leaves the
     * final visibility, and because updateContentVisibility reads both lists, the result is the
     * same either way.
     */
    @Override
    public void u(i_2 refreshLayout) {
        loadMealDeskLikes(); //用户我的喜欢
        loadMyLikeMoments(); //用户精彩瞬间
    }

    private void readIntentExtras() {
        // getExtras is used without a null check, so the activity expects to be launched through
        // one of the static starters, which always supply a bundle.
        Bundle bundle = getIntent().getExtras();
        deviceId = bundle.getString("deviceId", "");
        deviceType = bundle.getInt("deviceType");
        deviceIds = bundle.getString("deviceIds", "");
        deviceFlag = bundle.getString("deviceFlag", "");
        isFromHome = bundle.getBoolean("isFromHome");
        // In home mode both the right image and right text of the title bar are hidden, so
        // onRightViewClick is only reachable from a single-device launch.
        if (isFromHome) {
            titleLayout.getRightImageView().setVisibility(View.GONE);
            titleLayout.getRightTextView().setVisibility(View.GONE);
        }
    }

    /**
     * 我的喜欢
     */
    public final void loadMealDeskLikes() {
        // With no logged-in user id there is no request; updateContentVisibility still runs so
        // the refresh ends.
        if (TextUtils.isEmpty(userUid)) {
            updateContentVisibility();
            return;
        }

        String url = ApiConfig.buildUrl("event/pic/getMealDeskLikes", 0);
        // From home deviceIds is sent, as loadMyLikeMoments does; otherwise deviceId.
        Map<String, String> params = isFromHome ? DeviceRequestParams.buildPagedDeviceIdsParams(1, 10, userUid, deviceIds) : RequestParams.forMealDeskLikes(1, 10, userUid, deviceId);

        OkHttp3Utils.getInstance().request(OkHttp3Utils.Method.POST, url, params, new JsonCallback<BabyMarvellousBean>() {
            @Override
            public void onFailure(Call call, IOException exception) {
                dismissLoading();
                myLikeLayout.setVisibility(View.GONE);
                updateContentVisibility();
            }

            @Override
            public void onSuccess(BabyMarvellousBean babyMarvellousBean) {
                dismissLoading();

                // A null body shows a toast and returns before updateContentVisibility, so the
                // list and visibility stay as they were.
                if (babyMarvellousBean == null) {
                    ToastUtil.show(activity, StringUtils.getString(R.string.failed_to_get_data));
                    return;
                }
                // Status 500713 sends the user to login and leaves myLikeList unchanged. Any
                // status other than 1 or 500713 falls to the final else and empties the list.
                if (500713 == babyMarvellousBean.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                } else if (babyMarvellousBean.getIs_success() == 1) {
                    if (babyMarvellousBean.getData() != null) {
                        if (babyMarvellousBean.getData().getData() != null) {
                            if (babyMarvellousBean.getData().getData().size() > 0) {
                                myLikeLayout.setVisibility(View.VISIBLE);
                                myLikeRecyclerView.setVisibility(View.VISIBLE);
                                // Only the first group's info list is used for likes; any further
                                // groups in the response are ignored.
                                myLikeList = toClipsBeans(babyMarvellousBean.getData().getData().get(0).getInfo());
                            } else {
                                myLikeLayout.setVisibility(View.GONE);
                                myLikeRecyclerView.setVisibility(View.GONE);
                                myLikeList = toClipsBeans(null);
                            }

                        } else {
                            myLikeLayout.setVisibility(View.GONE);
                            myLikeRecyclerView.setVisibility(View.GONE);
                            myLikeList = toClipsBeans(null);
                        }
                    } else {
                        myLikeLayout.setVisibility(View.GONE);
                        myLikeRecyclerView.setVisibility(View.GONE);
                        myLikeList = toClipsBeans(null);
                    }
                } else {
                    myLikeLayout.setVisibility(View.GONE);
                    myLikeRecyclerView.setVisibility(View.GONE);
                    myLikeList = toClipsBeans(null);
                }

                // Runs for every path except the null body, so after an empty or non-success reply
                // the adapter receives the fresh empty list from toClipsBeans(null).
                adapter.E0(myLikeList);
                updateContentVisibility();
            }
        });
    }

    private void loadMyLikeMoments() {
        if (TextUtils.isEmpty(userUid)) {
            return;
        }

        String url = ApiConfig.buildUrl("event/marvellous/v3/getMarvellousInfo", 0);
        // Unlike the likes request, this one goes through request rather than requestWithMethod
        // and switches between deviceIds and deviceId according to isFromHome.
        Map<String, String> params = RequestParams.forMarvellousInfo(1, 10, userUid, isFromHome ? deviceIds : deviceId);

        OkHttp3Utils.getInstance().postSigned(url, params, new JsonCallback<BabyMarvellousBean>() {
            @Override
            public void onFailure(Call call, IOException exception) {
                dismissLoading();
                wonderfulMomentLayout.setVisibility(View.GONE);
                updateContentVisibility();
            }

            @Override
            public void onSuccess(BabyMarvellousBean babyMarvellousBean) {
                dismissLoading();

                if (babyMarvellousBean == null) {
                    ToastUtil.show(activity, StringUtils.getString(R.string.failed_to_get_data));
                    return;
                }
                if (500713 == babyMarvellousBean.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                } else if (babyMarvellousBean.getIs_success() == 1) {
                    wonderfulMomentList.clear();
                    if (babyMarvellousBean.getData() != null) {
                        if (babyMarvellousBean.getData().getData() != null) {
                            if (babyMarvellousBean.getData().getData().size() > 0) {
                                wonderfulMomentLayout.setVisibility(View.VISIBLE);
                                wonderfulMomentView.setVisibility(View.VISIBLE);
                                // Cleared on every success and non-success reply, so the empty
                                // and non-success branches leave no old entries for
                                // updateContentVisibility to count.
                                wonderfulMomentList.clear();
                                int i = 0;
                                // Whole groups are appended until the size check fails. For groups
                                // of 4, 4 and 4 items the list holds 4, then 8, and since 8 is
                                // under 9 the third group is added too, giving 12.
                                while (i < babyMarvellousBean.getData().getData().size() && wonderfulMomentList.size() < maxMomentCount) {
                                    wonderfulMomentList.addAll(toClipsBeans(babyMarvellousBean.getData().getData().get(i).getInfo()));
                                    i++;
                                }
                                showWonderfulMoments(wonderfulMomentList);
                            } else {
                                wonderfulMomentLayout.setVisibility(View.GONE);
                                wonderfulMomentView.setVisibility(View.GONE);
                            }

                        } else {
                            wonderfulMomentLayout.setVisibility(View.GONE);
                            wonderfulMomentView.setVisibility(View.GONE);
                        }
                    } else {
                        wonderfulMomentLayout.setVisibility(View.GONE);
                        wonderfulMomentView.setVisibility(View.GONE);
                    }
                } else {
                    wonderfulMomentList.clear();
                    wonderfulMomentLayout.setVisibility(View.GONE);
                    wonderfulMomentView.setVisibility(View.GONE);
                }

                updateContentVisibility();
            }
        });
    }

    /**
     * Sets a horizontal list, item spacing converted from dp, and the click handler, then creates
     * the adapter over the list held in myLikeList at this moment.
     */
    public final void initMyLikeRecycler() {
        myLikeRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        myLikeRecyclerView.addItemDecoration(new SpaceItemDecoration(ScreenUtils.dpToPx(activity, 8.0F), ScreenUtils.dpToPx(activity, 8.0F),
                ScreenUtils.dpToPx(activity, 17.0F), 0, ScreenUtils.dpToPx(activity, 17.0F), 0, false));
        adapter = new DayClipsAdapter(false, 0f, myLikeList);
        adapter.setOnItemClickListener((adapter, view, position) -> {
            // The lambda reads myLikeList when the tap happens, so it uses whichever list the
            // latest response assigned. A non-empty video URL picks the video player; otherwise it
            // opens the routed picture page.
            boolean isVideo = !TextUtils.isEmpty(myLikeList.get(position).getVideo());
            Bundle bundle = new Bundle();
            bundle.putInt("deviceType", deviceType);
            bundle.putString("selectUrl", myLikeList.get(position).getImg());
            bundle.putString("selectIds", myLikeList.get(position).getBabyId());
            bundle.putString("deviceId", myLikeList.get(position).getDeviceId());
            bundle.putString("videoUrl", myLikeList.get(position).getVideo());
            bundle.putString("EventName", myLikeList.get(position).getThumbnail());
            bundle.putInt("permissionStatus", myLikeList.get(position).getPermission());
            bundle.putString("likeId", myLikeList.get(position).getLikeId());
            bundle.putString("createTime", myLikeList.get(position).getCreateTime());
            // "like" tells the opened page that the item came from the likes section;
            // showWonderfulMoments sends "moment" and adds a "status" value that this bundle
            // leaves out.
            bundle.putString("flag", "like");
            if (isVideo) {
                ActivityNavigator.startActivity(activity, MyLikeVideoPlayActivity.class, bundle);
            } else {
                ARouter.getInstance().build("/baby_pro/BabyProEveryDayClipsPicActivity")
                        .withTransition(R.anim.push_left_in, R.anim.push_left_out)
                        .with(bundle)
                        .navigation(activity);
            }
        });

        myLikeRecyclerView.setAdapter(adapter);
    }

    /**
     * 展示精彩瞬间
     */
    public final void showWonderfulMoments(List<DayClipsDetailsBean> list) {
        // Keys match the likes click handler except for the added "status" and the "moment" flag.
        // isVideo comes from the layout's callback instead of being worked out from the video URL
        // here.
        wonderfulMomentView.setImageViewData(false, 0f, list, 9,
                new MultiImageLayout.OnImageItemListener() {

                    @Override
                    public void onItemClick(DayClipsDetailsBean babyMarvellousUrl, boolean isVideo, int position) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("deviceType", deviceType);
                        bundle.putString("selectUrl", babyMarvellousUrl.getImg());
                        bundle.putString("selectIds", babyMarvellousUrl.getBabyId());
                        bundle.putString("deviceId", babyMarvellousUrl.getDeviceId());
                        bundle.putString("videoUrl", babyMarvellousUrl.getVideo());
                        bundle.putInt("permissionStatus", babyMarvellousUrl.getPermission());
                        bundle.putString("EventName", babyMarvellousUrl.getThumbnail());
                        bundle.putString("likeId", babyMarvellousUrl.getLikeId());
                        bundle.putString("status", babyMarvellousUrl.getStatus());
                        bundle.putString("createTime", babyMarvellousUrl.getCreateTime());
                        bundle.putString("flag", "moment");

                        if (isVideo) {
                            ActivityNavigator.startActivity(activity, MyLikeVideoPlayActivity.class, bundle);
                        } else {
                            ARouter.getInstance().build("/baby_pro/BabyProEveryDayClipsPicActivity")
                                    .withTransition(R.anim.push_left_in, R.anim.push_left_out)
                                    .with(bundle)
                                    .navigation(activity);
                        }
                    }

                    // Left empty, so like taps inside the moments grid do nothing on this screen.
                    @Override
                    public void onItemLikeClick(DayClipsDetailsBean babyMarvellousUrl, boolean isLike, int position, boolean isVideo) {
                    }
                });
    }

    /**
     * 把后台返回数据转为列表展示类型
     */
    private List<DayClipsDetailsBean> toClipsBeans(List<BabyMarvellousBean.DataBeanX.DataBean.InfoBean> picVideoInfoBeanList) {
        // Always returns a new list: empty for null or empty input, otherwise one
        // DayClipsDetailsBean per InfoBean in the same order. The input's permissionStatus is
        // stored as permission; createTime is not copied.
        List<DayClipsDetailsBean> clipsDetailsBeans = new ArrayList<>();
        if (picVideoInfoBeanList != null) {
            int size = picVideoInfoBeanList.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    BabyMarvellousBean.DataBeanX.DataBean.InfoBean item = picVideoInfoBeanList.get(i);
                    DayClipsDetailsBean clipsBean = new DayClipsDetailsBean();
                    clipsBean.setBabyId(item.getBabyId());
                    clipsBean.setDeviceId(item.getDeviceId());
                    clipsBean.setStatus(item.getStatus());
                    clipsBean.setLikeId(item.getLikeId());
                    clipsBean.setUserId(item.getUserId());
                    clipsBean.setThumbnail(item.getThumbnail());
                    clipsBean.setImg(item.getImg());
                    clipsBean.setVideo(item.getVideo());
                    clipsBean.setSecretName(item.getSecretName());
                    clipsBean.setPermission(item.getPermissionStatus());

                    clipsDetailsBeans.add(clipsBean);
                }
            }
        }
        return clipsDetailsBeans;
    }

    /**
     * 结束刷新，根据两个列表是否有数据显示内容或空布局
     */
    private void updateContentVisibility() {
        // Called at the end of every handled response, so it runs once per finished request, twice
        // per refresh when both requests complete.
        smartRefreshLayout.B();
        // The empty layout appears only when both lists are empty. If either has items, each
        // section's visibility follows its own list size, overriding whatever the callback set
        // just before.
        if (myLikeList.size() <= 0 && wonderfulMomentList.size() <= 0) {
            showEmptyView();
        } else {
            myLikeLayout.setVisibility(myLikeList.size() > 0 ? View.VISIBLE : View.GONE);
            wonderfulMomentLayout.setVisibility(wonderfulMomentList.size() > 0 ? View.VISIBLE : View.GONE);
            // Null when showEmptyView has never inflated the stub; there is then nothing to hide.
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private void showEmptyView() {
        myLikeLayout.setVisibility(View.GONE);
        wonderfulMomentLayout.setVisibility(View.GONE);
        // A ViewStub can be inflated only once and is replaced in the hierarchy afterwards, so the
        // inflated view is cached and later calls just make it visible again.
        if (emptyView == null) {
            emptyView = ((ViewStub) findViewById(R.id.emptyLayout)).inflate();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Single-device launch: deviceIds is left out and isFromHome is false, so the right title
     * views stay visible and requests use deviceId.
     */
    public static void startByDeviceId(Context context, int deviceType, String deviceFlag, String deviceId) {
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putInt("deviceType", deviceType);
        bundle.putString("deviceFlag", deviceFlag);
        bundle.putBoolean("isFromHome", false);
        ActivityNavigator.startActivity(context, MyLikeWonderfulActivity.class, bundle);
    }

    /**
     * Home launch: deviceId is left out, so it reads as "" in readIntentExtras, and the right
     * title views are hidden.
     */
    public static void startByDeviceIds(Context context, int deviceType, String deviceFlag, String deviceIds) {
        Bundle bundle = new Bundle();
        bundle.putString("deviceIds", deviceIds);
        bundle.putInt("deviceType", deviceType);
        bundle.putString("deviceFlag", deviceFlag);
        bundle.putBoolean("isFromHome", true);
        ActivityNavigator.startActivity(context, MyLikeWonderfulActivity.class, bundle);
    }
}
