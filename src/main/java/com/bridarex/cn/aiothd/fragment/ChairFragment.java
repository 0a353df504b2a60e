/*
 * Fragment inside MainActivity that shows the account's high-chair devices (device type 22) in a
 * RecyclerView, together with age-based recipes for the chosen baby and a strip of liked moments.
 * initViews reads the user id and display mode from preferences and loads type-22 devices from the
 * local database into boundDevices. It then runs filterShowDevices to build shownDevices, builds
 * the adapter, and fires the recipe, moment and chair-status requests. shownDevices is the list
 * that the adapter and every position-based handler index into, so it is rebuilt after an unbind
 * and when a BabyPositionEvent arrives. displayMode 0 gives a horizontal paged list with an
 * indicator and queries only the selected chair; mode 1 gives a vertical drag-to-sort list,
 * queries every chair and saves the new order to the server.
 */
package com.bridarex.cn.aiothd.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.baselib.base.BaseApplication;
import com.bridarex.baselib.base.BaseFragment;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BabyInfoListRes;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.bean.CheckNewDeviceBean;
import com.bridarex.baselib.bean.DayClipsDetailsBean;
import com.bridarex.baselib.database.DeviceDbUtils;
import com.bridarex.baselib.database.entity.DeviceInfoEntity;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.SimThumbnailUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.chair.activity.ChairMainActivity;
import com.bridarex.chair.activity.MyLikeWonderfulActivity;
import com.bridarex.chair.bean.ChairRecipesBean;
import com.bridarex.chair.widget.MultiImageLayout;
import com.bridarex.cn.aiothd.R;
import com.bridarex.cn.aiothd.activity.MainActivity;
import com.bridarex.cn.aiothd.activity.MyFragmentBabyInfoActivity;
import com.bridarex.device.activity.MyLikeVideoPlayActivity;
import com.bridarex.device.bean.BabyMarvellousBean;
import com.bridarex.device.dialog.AddBabyInfoDialog;
import com.bridarex.device.x5web.X5WebLauncher;
import com.bridarex.skin.view.CircleIndicator;

import app.adapter2.ChairDeviceAdapter;

import config.TutkConfig;

import app.chair.DeviceApi;

import ui.common.SpacingItemDecoration;

import app.dialog2.UnbindDialog;

import drag.DragItemCallback;

import event.BabyPositionEvent;
import event.DeviceStateEvent;
import app.reminder.KeyValueSlot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeSet;

import listener.DialogActionListener;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;

import app.shared.RequestParams;

import app.config.ServerConfig;
import com.bridarex.baselib.util.HttpCallback;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import kotlin.Unit;

/**
 * The adapter's live-video, long-press and delete callbacks and the add-baby dialog's confirm and
 * cancel land on the listener methods below, because this class registers itself with the adapter
 * and with the dialog.
 */
public class ChairFragment extends BaseFragment<MainActivity> implements ChairDeviceAdapter.OnJumpToLiveVideoListener,
        BaseQuickAdapter.OnItemChildLongClickListener, ChairDeviceAdapter.OnDeleteListener, AddBabyInfoDialog.AddBabyInfoListener {

    /**
     * Request code shared by onConfirm, which launches the baby-info page, and onActivityResult,
     * which reads that page's result.
     */
    private static final int REQUEST_CODE_SETTINGS = 259;
    // 绑定的餐椅设备
    private final List<DeviceInfoEntity> boundDevices = Collections.synchronizedList(new ArrayList<>());
    // 剩余设备
    private final List<DeviceInfoEntity> remainingDevices = Collections.synchronizedList(new ArrayList<>());
    // 当前展示的设备
    private final List<DeviceInfoEntity> shownDevices = Collections.synchronizedList(new ArrayList<>());
    /**
     * Moment items built by toMomentList. The same list instance is handed to the MultiImageLayout
     * and checked by updateMomentVisibility.
     */
    private final List<DayClipsDetailsBean> momentList = new ArrayList<>();
    /**
     * Recipes for the current baby's age. The same instance is passed to the adapter, and its
     * first entry supplies the article URLs opened by the item-child click handler.
     */
    private final List<ChairRecipesBean.DataBean> recipesList = new ArrayList<>();
    /**
     * Working copy of babyInfoList that filterShowDevices rebuilds on every call. moveBabyDevices
     * drops the selected baby from it, so removeBoundDevices only strips devices that belong to
     * the other babies.
     */
    private final List<BabyInfoListRes.BabyInfoListResDetail> pendingBabyList = new ArrayList<>();// 待移动设备的宝宝信息
    // 已更新餐椅状态的设备
    private final List<String> updatedDeviceIds = new ArrayList<>();
    //是否是餐椅列表编辑排序模式，默认为非编辑模式
    private int displayMode;
    /**
     * View fields are assigned in initData, and initViews and all later handlers use them.
     */
    private ImageView likeImageNone;
    private MultiImageLayout wonderfulMomentView;
    private RecyclerView recyclerView;
    private CircleIndicator circleIndicator;
    private ConstraintLayout emptyView;
    private ChairDeviceAdapter chairAdapter;
    /**
     * Holds the deserialized argument so that getEventBusMsg can re-read the baby list when the
     * selected baby changes.
     */
    private BabyInfoListRes babyInfoRes;
    private List<BabyInfoListRes.BabyInfoListResDetail> babyInfoList = new ArrayList<>();
    /**
     * Read from preferences in initViews. It is also part of the displayMode key, and
     * checkNewDevice and loadWonderfulMoments skip their requests while it is empty.
     */
    private String userId = "";
    /**
     * deviceId of the chair currently selected. The scroll listener and updateSelectedDevice set
     * it, and it is passed to the moment viewer.
     */
    private String selectedDeviceId = "";
    /**
     * deviceId of the first entry in boundDevices. It is used as the device parameter of the
     * liked-moments request.
     */
    private String firstDeviceId = "";
    /**
     * Birth date of the displayed baby. It feeds the recipe age calculation and is forwarded to
     * ChairMainActivity.
     */
    private String babyBirthDate = "";
    /**
     * Raw device-id string of the displayed baby, which may be a comma-separated list. It is
     * forwarded unchanged to ChairMainActivity.
     */
    private String galraRaId = "";
    private RelativeLayout mainLikeLayout;
    private TextView tvMineLiked;
    /**
     * Index into babyInfoList taken from the arguments. initViews and unbindDevice use it both as
     * the baby to filter for and as the scroll target in shownDevices.
     */
    private int babyPosition = 0;
    /**
     * Horizontal scroll offset divided by the visible extent. It is updated on every scroll and
     * stored as progress in onPause.
     */
    private float scrollRatio;
    /**
     * Index into shownDevices of the selected chair. Status queries, camera launch and moment
     * permissions all read it, so it must stay below shownDevices.size() whenever
     * requestAllChairStatus runs.
     */
    private int selectedPosition;
    /**
     * Created on the first owner unbind and reused afterwards. onDetach dismisses it.
     */
    private UnbindDialog loadingDialog;
    /**
     * Mirrors setUserVisibleHint. initViews checks it so the new-device prompt is only requested
     * while the fragment is visible.
     */
    private boolean isUserVisible;
    /**
     * Kept so that setupDeviceDrag can detach a previous helper before attaching a new one.
     */
    private ItemTouchHelper itemTouchHelper;
    private AddBabyInfoDialog noticeDialog;

    /**
     * Packs the three values that initViews reads back under the same keys. The baby list travels
     * as a Serializable.
     */
    public static ChairFragment newInstance(BabyInfoListRes babyInfoListRes, int babyPosition, boolean isManualRefresh) {
        Bundle args = new Bundle();
        args.putBoolean("isManualRefresh", isManualRefresh);
        args.putInt("babyPosition", babyPosition);
        args.putSerializable("babyInfoListRes", babyInfoListRes);

        ChairFragment fragment = new ChairFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean needEventBus() {
        return true;
    }

    /**
     * Registered in initViews as the application's login listener, so that every row is rebound
     * after an automatic login. It does nothing until the adapter exists.
     */
    private void refreshChairList() {
        if (chairAdapter != null) {
            chairAdapter.refreshAllPayloads();
        }
    }


    /**
     * 餐椅信息获取
     */
    private void requestChairStatus(DeviceInfoEntity deviceInfoEntity) {
        // Devices without an id are skipped. Otherwise the callback routes the four returned
        // values into updateDeviceChairState for this same entity object.
        if (TextUtils.isEmpty(deviceInfoEntity.deviceId)) {
            return;
        }
        DeviceApi.getDeviceStatus(deviceInfoEntity.deviceId, (chairState, batterySize, mealTime, lastMealTime) -> updateDeviceChairState(deviceInfoEntity, chairState, batterySize, mealTime, lastMealTime));
    }

    /**
     * 检查是否有新的餐椅设备需要提示
     */
    private void checkNewDevice() {
        // Posts the user id to the new-device check. The dialog is shown only when the server
        // reports success and asks for a popup, and only while the fragment is still added.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId);
        String url = ServerConfig.getServerPath("bind/baby/info/checkCyNewDevice", 0);
        OkHttp3Utils.getInstance().postForm(url, map, new HttpCallback<CheckNewDeviceBean>() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(CheckNewDeviceBean response) {
                // A null response means no parsed body, so a generic failure toast is shown. A
                // network failure is ignored silently.
                if (response == null) {
                    ToastUtil.showDefault(getBaseActivity(), getBaseActivity().getResources().getString(R.string.failed_to_get_data));
                } else if (1 == response.getIs_success()) {
                    boolean isPopup = response.getData().isPopup();
                    if (isPopup && isAdded()) {
                        showBindNotice(response.getData());
                    }
                }
            }
        });
    }

    private void showBindNotice(CheckNewDeviceBean.DataBean data) {
        FragmentActivity activity = getActivity();
        // Showing a DialogFragment needs a live activity and an attached fragment. Without this
        // check a late network callback could try to show it after the user left.
        if (!com.blankj.utilcode.util.ActivityUtils.isActivityAlive(activity) || !isAdded()) {
            return;
        }
        // The dialog is built for device type 22 with the server data. It is made non-cancelable,
        // so the user must choose confirm or cancel, and both are handled by this fragment.
        noticeDialog = new AddBabyInfoDialog(activity, 22, data);
        noticeDialog.setCancelable(false);
        noticeDialog.setListener(this);
        noticeDialog.show(getFragmentManagerSafe(), "homeNotice");
    }

    @Override
    public void onConfirm(DialogFragment dialog, String from) {
        // The dialog is dismissed first. Navigation happens only when the button label equals the
        // add-baby-info string; any other non-empty label just closes the dialog.
        dialog.dismiss();
        if (TextUtils.isEmpty(from)) {
            return;
        }
        if (from.equals(requireContext().getString(com.bridarex.device.R.string.add_baby_info))) {
            //添加宝宝信息
            Intent intent = new Intent(activity, MyFragmentBabyInfoActivity.class);
            // page_flag 6 selects the baby-info page mode. The result comes back to
            // onActivityResult under REQUEST_CODE_SETTINGS.
            intent.putExtra("page_flag", 6);
            startActivityForResult(intent, REQUEST_CODE_SETTINGS);
        }
    }

    @Override
    public void onCancel(DialogFragment dialog) {
        // Stores a persistent opt-out in the CHAIR preferences. initViews checks this flag, so
        // after one cancel checkNewDevice is no longer called.
        SPUtils.getInstance("CHAIR").put("bindTipsCancel", true);
        dialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_CODE_SETTINGS is handled; every other request code falls through to the
        // no-op default.
        switch (requestCode) {
            case REQUEST_CODE_SETTINGS:
                // The baby info refresh is posted only when the settings page reports isUpdate.
                if (Activity.RESULT_OK == resultCode) {
                    if (data.getExtras() != null && data.getExtras().getBoolean("isUpdate")) {
                        // The event carries only the key NeedFreshBabyInfo and a null value.
                        // Whichever subscriber handles it is expected to reload the baby list.
                        KeyValueSlot refreshEvent = new KeyValueSlot("NeedFreshBabyInfo", null);
                        EventBus.getDefault().post(refreshEvent);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.home_baby_chair;
    }


    @Override
    public void initViews() {
        super.initViews();
        // The user id must be read before displayMode, because the mode preference key is "mode"
        // followed by the user id.
        userId = SpUtils.getString(getBaseActivity(), "USERUID");
        // 0 means the paged view mode and 1 means the drag-to-sort edit mode. Every branch in this
        // class compares against these two values.
        displayMode = SpUtils.getInt(activity, "mode" + userId);
        // 监听自动登录
        BaseApplication.getInstance().setLoginListener(this::refreshChairList);

        Bundle bundle = getArguments();
        // Without arguments the list is never built. The views from initData stay in their layout
        // defaults, and no requests are made.
        if (bundle == null) {
            return;
        }
        boolean isManualRefresh = bundle.getBoolean("isManualRefresh");
        boundDevices.clear();
        // boundDevices is reloaded from the database, limited to type 22, on every initViews. It
        // is the source that filterShowDevices copies from.
        boundDevices.addAll(DeviceDbUtils.queryByType(activity, 22));
        babyInfoRes = (BabyInfoListRes) bundle.getSerializable("babyInfoListRes");
        babyPosition = bundle.getInt("babyPosition");
        // Clearing the updated set forces the scroll listener to keep requesting status until each
        // shown device has reported again.
        updatedDeviceIds.clear();
        if (null != babyInfoRes) {
            babyInfoList = babyInfoRes.getList();
            pendingBabyList.addAll(babyInfoList);
            // The recipe request and the birth-date and device-id fields need a baby at
            // babyPosition. With a shorter list they stay at their previous values.
            if (babyInfoList.size() > babyPosition) {
                babyBirthDate = babyInfoList.get(babyPosition).getDateBirth();  //当前展示的宝宝生日
                galraRaId = babyInfoList.get(babyPosition).getDeviceId();  //当前展示的宝宝绑定设备的ID
                loadRecipes(babyBirthDate);
            }
        }
        //第一个餐椅设备ID
        if (!boundDevices.isEmpty()) {
            firstDeviceId = boundDevices.get(0).deviceId;
        }

        // Must run before the adapter is created, because setupRecyclerView hands shownDevices to
        // the adapter by reference.
        filterShowDevices(babyPosition);
        if (!shownDevices.isEmpty()) {
            updateIndicatorVisibility(shownDevices, babyPosition);
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            showEmptyDeviceView();
        }
        setupRecyclerView(shownDevices, babyInfoList, recipesList);
        // babyPosition is used as a list index here. If shownDevices is shorter, for example
        // babyPosition 2 with only two chairs, it scrolls to 0.
        recyclerView.smoothScrollToPosition(shownDevices.size() > babyPosition ? babyPosition : 0);
        updateSelectedDevice();
        loadWonderfulMoments(); // 精彩瞬间
        requestAllChairStatus();
        // The prompt requires all four conditions: a manual refresh, at least one chair not linked
        // to any baby, a visible fragment, and no earlier cancel stored under bindTipsCancel.
        if (isManualRefresh && hasUnboundDevices() && isUserVisible && !SPUtils.getInstance("CHAIR").getBoolean("bindTipsCancel")) {
            checkNewDevice();
        }
    }

    @Override
    public void initData() {
        super.initData();
        // These lookups must run before initViews, which immediately sets visibility and builds
        // the adapter on recyclerView, emptyView and circleIndicator.
        wonderfulMomentView = (MultiImageLayout) findViewById(R.id.wonderful_moment_view);
        likeImageNone = (ImageView) findViewById(R.id.like_image_none);
        mainLikeLayout = (RelativeLayout) findViewById(R.id.mainLikeLayout);
        tvMineLiked = (TextView) findViewById(R.id.tv_mine_liked);
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        circleIndicator = (CircleIndicator) findViewById(R.id.circleIndicator);
        emptyView = (ConstraintLayout) findViewById(R.id.empty_view);

        /* 同步状态显示 */
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // In drag mode the list is vertical and not paged, so selection does not follow
                // scrolling.
                if (displayMode == 1) {
                    return;
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) ChairFragment.this.recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        if (shownDevices.isEmpty()) return;
                        try {
                            // The first fully visible row becomes the selection. When no row is
                            // fully visible, the lookup returns RecyclerView.NO_POSITION (-1), and
                            // the resulting index failure is caught below.
                            int selected = layoutManager.findFirstCompletelyVisibleItemPosition();
                            String deviceId = shownDevices.get(selected).deviceId;
                            if (!TextUtils.equals(selectedDeviceId, deviceId)) {
                                selectedPosition = selected;
                                selectedDeviceId = deviceId;
                                // Status is re-requested only while some shown device has not yet
                                // reported. Once each one is in updatedDeviceIds, swiping no
                                // longer triggers requests.
                                if (updatedDeviceIds.size() != shownDevices.size()) {
                                    requestAllChairStatus();
                                }
                            }
                        } catch (Exception e) {
                            new StringBuilder().append("onScrollStateChanged异常").append(e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 指示器跟随滑动
                int contentOffset = recyclerView.computeHorizontalScrollOffset();
                int contentExtend = recyclerView.computeHorizontalScrollExtent();
                // Offset is divided by visible width. For example, offset 540 with extent 1080
                // gives 0.5, which ScreenUtils.toProgress turns into the indicator progress.
                scrollRatio = contentOffset * 1.0f / contentExtend;
                updateIndicatorProgress(scrollRatio);
            }
        });
        // Only tv_mine_liked_all is wired to onClick here.
        setClickListeners(R.id.tv_mine_liked_all);
    }

    @Override
    public void onDeleteDevice(int position) {
        deleteDeviceAt(position);
    }

    /**
     * 加载推荐菜谱列表
     */
    private void loadRecipes(String babyBirthDate) {
        // A baby without a birth date gets no recipe request, and recipesList keeps whatever it
        // held before.
        if (TextUtils.isEmpty(babyBirthDate)) {
            return;
        }
        int month = ScreenUtils.getAgeInMonths(babyBirthDate);//宝宝年龄（月）
        // Clamps the age into the 1..24 month range the request uses. For example, 0 months
        // becomes 1 and 30 months becomes 24.
        month = month < 1 ? 1 : month;
        month = month > 24 ? 24 : month;
        String url = ServerConfig.getServerPath("order/meal/getArticleLists", 0);
        Map<String, String> headers = new HashMap<>();
        headers.put("month", String.valueOf(month));
        OkHttp3Utils.getInstance().getWithParams(url, headers, new HttpCallback<ChairRecipesBean>() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(ChairRecipesBean response) {
                if (response == null) {
                    ToastUtil.showDefault(getBaseActivity(), getBaseActivity().getResources().getString(R.string.failed_to_get_data));
                } else {
                    if (1 == response.getIs_success()) {
                        // recipesList is refilled in place rather than replaced, because the
                        // adapter and the click handler hold this same list instance.
                        recipesList.clear();
                        recipesList.addAll(response.getData());
                        chairAdapter.setRecipes(recipesList);
                    }
                }
            }
        });
    }

    /**
     * 获取精彩瞬间列表数据
     */
    private void loadWonderfulMoments() {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        //第一个餐椅设备ID
        String momentUrl = ServerConfig.getServerPath("event/pic/getMealDeskLikes", 0);
        // Builds paged parameters from the values 1 and 1, the user id and firstDeviceId. When
        // boundDevices was empty, firstDeviceId is the empty string.
        Map<String, String> momentParams = DeviceRequestParams.buildPagedDeviceParams(1, 1, userId, firstDeviceId);
        OkHttp3Utils.getInstance().getWithParams(momentUrl, momentParams, new HttpCallback<BabyMarvellousBean>() {
            @Override
            public void onFailure(Call call, IOException e) {
                cancelRequests();
                showEmptyMoments();
            }

            @Override
            public void onResponse(BabyMarvellousBean response) {
                cancelRequests();
                if (response == null) {
                    ToastUtil.showDefault(getBaseActivity(), StringUtils.getString(R.string.failed_to_get_data));
                } else if (500713 == response.getIs_success()) {
                    Router.jumpToLogin(getBaseActivity(), true, true);
                } else if (response.getIs_success() == 1) {
                    if (response.getData() == null || response.getData().getData() == null) {
                        showEmptyMoments();
                        return;
                    }
                    if (!response.getData().getData().isEmpty()) {
                        momentList.clear();
                        // Groups are flattened until at least three moments are collected. The
                        // check happens before each group, so a single large group can push the
                        // total above three. For example, groups of two give four items.
                        for (int i = 0; i < response.getData().getData().size(); i++) {
                            if (momentList.size() >= 3) {
                                break;
                            }
                            momentList.addAll(toMomentList(response.getData().getData().get(i).getInfo()));
                        }
                        setMomentData(momentList);
                        updateMomentVisibility(); // 更新精彩瞬间显示
                    } else {
                        showEmptyMoments();
                    }
                } else {
                    showEmptyMoments();
                }
            }
        });
    }

    /**
     * 转换为精彩瞬间数据
     */
    private List<DayClipsDetailsBean> toMomentList(List<BabyMarvellousBean.DataBeanX.DataBean.InfoBean> infoList) {
        List<DayClipsDetailsBean> moments = new ArrayList<>();
        if (infoList != null) {
            int size = infoList.size();
            for (int i = 0; i < size; i++) {
                BabyMarvellousBean.DataBeanX.DataBean.InfoBean info = infoList.get(i);
                DayClipsDetailsBean moment = new DayClipsDetailsBean();
                moment.setBabyId(info.getBabyId());
                moment.setDeviceId(info.getDeviceId());
                moment.setLikeId(info.getLikeId());
                moment.setStatus(info.getStatus());
                moment.setUserId(info.getUserId());
                moment.setThumbnail(info.getThumbnail());
                moment.setImg(info.getImg());
                // When the video URL is missing, it is derived from the thumbnail path. For
                // example, ".../clip/snap.jpg" becomes ".../clip.mp4". A thumbnail without
                // "/snap.jpg" is copied unchanged.
                if (TextUtils.isEmpty(info.getVideo())) {
                    // 无视频地址时由缩略图地址推导
                    String thumbnail = info.getThumbnail();
                    if (!TextUtils.isEmpty(thumbnail)) {
                        moment.setVideo(thumbnail.replace("/snap.jpg", ".mp4"));
                    }
                } else {
                    moment.setVideo(info.getVideo());
                }
                moment.setSecretName(info.getSecretName());
                moments.add(moment);
            }
        }
        return moments;
    }

    /**
     * Rebuilds shownDevices from boundDevices for the baby at position. In mode 1 every chair is
     * shown in stored order. In mode 0 the baby's chairs come first, then chairs not bound to any
     * other baby. For example, with chairs [A,B,C], baby 0 on "A", baby 1 on "B" and position 0,
     * the result is [A,C].
     */
    private void filterShowDevices(int position) {
        pendingBabyList.clear();
        pendingBabyList.addAll(babyInfoList);
        shownDevices.clear();
        remainingDevices.clear();
        // remainingDevices starts as a full copy, and the helpers below move or strip entries from
        // it. Whatever survives is appended to the end of shownDevices.
        remainingDevices.addAll(boundDevices);
        if (displayMode == 1) {
            // 拖拽
            shownDevices.addAll(boundDevices);
        } else {
            // 普通模式 可查看关联关系
            try {
                // With no babies nothing is moved or stripped, and all chairs are shown in stored
                // order.
                if (!pendingBabyList.isEmpty()) {
                    // 移动，宝宝关注设备
                    moveBabyDevices(position);
                    // 移除，已绑定设备
                    removeBoundDevices();
                }
                // 其余设备
                shownDevices.addAll(remainingDevices);
            } catch (Exception e) {
                // Any exception from the helpers, such as a position outside pendingBabyList, ends
                // the try block early. The append of remainingDevices is then skipped, leaving
                // shownDevices with whatever had already been moved.
                new StringBuilder().append("filterShowDevice异常").append(e.getMessage());
            }
        }
    }

    /**
     * 移除已绑定设备
     */
    private void removeBoundDevices() {
        // For each baby still pending, drops its chairs from remainingDevices. A comma-separated
        // id is matched against the split list; a single id is matched with equals.
        for (BabyInfoListRes.BabyInfoListResDetail babyInfoDetail : pendingBabyList) {
            String deviceId = babyInfoDetail.getDeviceId();
            Collection<String> devices = splitDeviceIds(deviceId);
            ListIterator<DeviceInfoEntity> iterator = remainingDevices.listIterator();
            while (iterator.hasNext()) {
                DeviceInfoEntity deviceInfo = iterator.next();
                if (deviceId.contains(",") && devices.contains(deviceInfo.deviceId)) {
                    // 1、该宝宝绑定了多个设备
                    devices.removeIf(s -> TextUtils.equals(s, deviceInfo.deviceId));
                    iterator.remove();
                } else if (deviceId.equals(deviceInfo.deviceId)) {
                    // 2、该宝宝绑定了一个设备
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Moves the chairs of the baby at position from remainingDevices into shownDevices, keeping
     * database order. It returns early when that baby has no device id or no chairs remain.
     */
    private void moveBabyDevices(int position) {
        if (TextUtils.isEmpty(pendingBabyList.get(position).getDeviceId())) return;
        if (remainingDevices.isEmpty()) return;
        boolean flag = false;
        String deviceId = pendingBabyList.get(position).getDeviceId();
        List<String> devices = splitDeviceIds(deviceId);
        ListIterator<DeviceInfoEntity> iterator = remainingDevices.listIterator();
        while (iterator.hasNext()) {
            DeviceInfoEntity deviceInfo = iterator.next();
            // The contains(",") test is needed because splitDeviceIds returns an empty list for a
            // single id. Single ids are handled by the equals branch instead.
            if (deviceId.contains(",") && devices.contains(deviceInfo.deviceId)) {
                // 1.该宝宝绑定多个设备
                ListIterator<String> deviceIterator = devices.listIterator();
                // Removing the matched id from the split list means a device id listed twice is
                // added to shownDevices only once.
                while (deviceIterator.hasNext()) {
                    String next = deviceIterator.next();
                    if (TextUtils.equals(next, deviceInfo.deviceId)) {
                        flag = true;
                        shownDevices.add(deviceInfo);
                        deviceIterator.remove();
                    }
                }
                iterator.remove();
            } else if (deviceId.equals(deviceInfo.deviceId)) {
                // 2.该宝宝绑定一个设备
                flag = true;
                shownDevices.add(deviceInfo);
                iterator.remove();
            }
        }
        // 移除宝宝信息
        if (flag) {
            // The baby is removed only when at least one of its chairs was found. A baby whose
            // chairs are all missing stays pending and is processed by removeBoundDevices.
            if (pendingBabyList.size() > position) {
                pendingBabyList.remove(position);
            }
        }
    }

    /**
     * Splits a comma-separated id string into sorted, de-duplicated ids. For example, "B,A,B"
     * gives [A, B]. A string without a comma, including a single id, gives an empty list.
     */
    public List<String> splitDeviceIds(String deviceId) {
        List<String> deviceIdList = new ArrayList<>();
        if (deviceId.contains(",")) {
            String[] devices = deviceId.split(",");
            // 移除重复的设备ID
            deviceIdList.addAll(new TreeSet<>(Arrays.asList(devices)));
        }
        return deviceIdList;
    }

    /**
     * 刷新精彩瞬间数据
     */
    private void setMomentData(List<DayClipsDetailsBean> momentList) {
        // Loads the moments into the strip. Likes are ignored here, and a tap opens either the
        // video player or the picture page with the tapped item's data.
        wonderfulMomentView.setImageViewDataFromHome(false, 0.0f, momentList, new MultiImageLayout.OnItemActionListener() {
            @Override
            public void onLikeClick(DayClipsDetailsBean dayClipsDetailsBean, boolean isVideo, int position, boolean showLavImage) {
            }

            @Override
            public void onItemClick(DayClipsDetailsBean dayClipsDetailsBean, boolean isVideo, int position) {
                Bundle bundle = new Bundle();
                bundle.putString("selectUrl", dayClipsDetailsBean.getImg());
                bundle.putString("selectIds", dayClipsDetailsBean.getBabyId());
                bundle.putString("deviceId", selectedDeviceId);
                bundle.putInt("deviceType", 22);
                bundle.putString("videoUrl", dayClipsDetailsBean.getVideo());
                bundle.putString("EventName", dayClipsDetailsBean.getThumbnail());
                // Uses the selected chair's permission status when selectedPosition is still
                // valid, and falls back to 0 otherwise.
                if (shownDevices.size() > selectedPosition) {
                    bundle.putInt("permissionStatus", shownDevices.get(selectedPosition).permissionStatus);
                } else {
                    bundle.putInt("permissionStatus", 0);
                }
                bundle.putString("likeId", dayClipsDetailsBean.getLikeId());
                bundle.putString("status", dayClipsDetailsBean.getStatus());
                bundle.putString("createTime", dayClipsDetailsBean.getCreateTime());
                // A non-empty likeId marks the item as a liked entry; otherwise it is sent as a
                // plain moment.
                if (!TextUtils.isEmpty(dayClipsDetailsBean.getLikeId())) {
                    bundle.putString("flag", "like");
                } else {
                    bundle.putString("flag", "moment");
                }
                if (isVideo) {
                    ActivityNavigator.startActivity(activity, MyLikeVideoPlayActivity.class, bundle);
                } else {
                    ARouter.getInstance().build("/baby_pro/BabyProEveryDayClipsPicActivity").withTransition(com.bridarex.device.R.anim.push_left_in, com.bridarex.device.R.anim.push_left_out).with(bundle).navigation(activity);
                }
            }
        });
    }

    /**
     * Both this method and showEmptyMoments keep the liked header and layout visible. Only the
     * gallery and the empty placeholder swap visibility.
     */
    private void updateMomentVisibility() {
        if (!momentList.isEmpty()) {
            likeImageNone.setVisibility(View.GONE);
            wonderfulMomentView.setVisibility(View.VISIBLE);
            mainLikeLayout.setVisibility(View.VISIBLE);
            tvMineLiked.setVisibility(View.VISIBLE);
        } else {
            showEmptyMoments();
        }
    }

    private void showEmptyMoments() {
        likeImageNone.setVisibility(View.VISIBLE);
        wonderfulMomentView.setVisibility(View.GONE);
        mainLikeLayout.setVisibility(View.VISIBLE);
        tvMineLiked.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
        // Only a long press on the thumbnail area reveals the delete control. Returning true
        // consumes every long press on child views.
        if (view.getId() == R.id.thumbLayout) {
            chairAdapter.showDeleteAt(position);
        }
        return true;
    }

    @Override
    public void onJumpToLiveVideo(int position, int type, String onlineStatus) {
        // The tapped position is recorded as the selection before the camera opens, so later
        // permission lookups use the same chair.
        selectedPosition = position;
        openChairCamera(position, type, onlineStatus);
    }

    /**
     * 跳转餐椅直播
     */
    private void openChairCamera(int position, int type, String onlineStatus) {
        // position must be a valid shownDevices index. The entity's fields are copied into the
        // MyCamera builder, and the camera is started together with the current baby's birth date
        // and device-id string.
        DeviceInfoEntity deviceInfo = shownDevices.get(position);
        MyCamera camera = new MyCamera.CameraBuilder()
                .withUid(deviceInfo.deviceName)
                .withUserName(deviceInfo.uId)
                .withPassword(deviceInfo.originalUid)
                .withDeviceNickname(deviceInfo.deviceId)
                .withIpAddress(deviceInfo.tutkId)
                .withServerAddress(TutkConfig.account)
                .withServerName(ScreenUtils.generatePassword(deviceInfo.deviceId, deviceInfo.tutkId))
                .withOnlineStatus(deviceInfo.deviceType)
                .withSceneName(deviceInfo.sceneName)
                .withColorMode(deviceInfo.permissionStatus)
                .withSensorType(deviceInfo.shareStatus)
                .withFrameRate(deviceInfo.babyVoicePermission)
                .withDeviceModel(deviceInfo.pushSwitch)
                .withDeviceSerial(deviceInfo.nickname)
                .withExtraInfo(deviceInfo.dateBirth)
                .withVendorInfo(deviceInfo.bindTime)
                .withDeviceVersion(deviceInfo.permissionReview)
                .withEncryptionKey(deviceInfo.permissionControl)
                .withAuthToken(deviceInfo.permissionPush)
                .withSdCardPath(deviceInfo.permissionSpeak)
                .withStoragePath(deviceInfo.permissionSettings)
                .withVideoHeight(deviceInfo.babyMode)
                .withVideoWidth(deviceInfo.babyState)
                .build();
        ChairMainActivity.start(getBaseActivity(), camera, type, onlineStatus, babyBirthDate, galraRaId);
    }

    /**
     * 更新指示器进度,跟随滑动
     */
    private void updateIndicatorProgress(float scrollRatio) {
        // scrollRatio comes from onScrolled, and the conversion to indicator progress is done by
        // ScreenUtils.toProgress.
        int progress = ScreenUtils.toProgress(scrollRatio);
        circleIndicator.setProgress(progress);
    }

    /**
     * 展示设备列表指示器
     *
     * @param deviceInfoList devices
     * @param selected       默认选中的位置
     */
    private void updateIndicatorVisibility(List<DeviceInfoEntity> deviceInfoList, int selected) {
        // The indicator is hidden in drag mode and when there are zero or one chairs. Otherwise it
        // is shown with selected as the current index out of the list size.
        if (displayMode == 1) {
            circleIndicator.setVisibility(View.GONE);
        } else {
            if (deviceInfoList != null && deviceInfoList.size() > 1) {
                showIndicatorPage(deviceInfoList, selected);
            } else {
                circleIndicator.setVisibility(View.GONE);
            }
        }
    }


    private void showIndicatorPage(List<DeviceInfoEntity> deviceInfoList, int position) {
        circleIndicator.setVisibility(View.VISIBLE);
        circleIndicator.setCurrentIndex(position, deviceInfoList.size());
    }

    /**
     * 查询餐椅状态
     */
    private void requestAllChairStatus() {
        // Mode 0 queries only the chair at selectedPosition, which must be a valid index here.
        // Mode 1 queries every shown chair, because all rows are visible at once.
        if (displayMode == 0) {
            // 查看模式，只查询当前选中设备的餐椅状态
            if (!shownDevices.isEmpty()) {
                requestChairStatus(shownDevices.get(selectedPosition));
            }
        } else {
            for (DeviceInfoEntity deviceInfo : shownDevices) {
                requestChairStatus(deviceInfo);
            }
        }
    }

    /**
     * Called once from initViews. Mode 0 uses a horizontal list with 8dp spacing and a visible
     * indicator; mode 1 uses a vertical list with 12dp spacing and hides the indicator. A
     * PagerSnapHelper is attached in both modes.
     */
    private void setupRecyclerView(List<DeviceInfoEntity> deviceInfoList, List<BabyInfoListRes.BabyInfoListResDetail> babyInfoList,
                                   List<ChairRecipesBean.DataBean> recipesList) {
        if (displayMode == 0) {
            SpacingItemDecoration divider = new SpacingItemDecoration(ScreenUtils.dpToPx(getContext(), 8f), 0);
            recyclerView.addItemDecoration(divider);
            circleIndicator.setVisibility(View.VISIBLE);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            linearLayoutManager.setRecycleChildrenOnDetach(true);
            recyclerView.setLayoutManager(linearLayoutManager);
        } else {
            SpacingItemDecoration divider = new SpacingItemDecoration(ScreenUtils.dpToPx(getContext(), 0f), ScreenUtils.dpToPx(activity, 12f));
            recyclerView.addItemDecoration(divider);
            circleIndicator.setVisibility(View.GONE);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            linearLayoutManager.setRecycleChildrenOnDetach(true);
            recyclerView.setLayoutManager(linearLayoutManager);
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        // The adapter receives the live lists by reference. Later in-place changes to these lists
        // reach it through setDevices or setRecipes calls.
        chairAdapter = new ChairDeviceAdapter(deviceInfoList, babyInfoList, recipesList);
        recyclerView.setAdapter(chairAdapter);
        recyclerView.smoothScrollToPosition(0);
        new androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(recyclerView);
        chairAdapter.setOnJumpToLiveVideoListener(this);
        chairAdapter.setOnItemChildLongClickListener(this);
        chairAdapter.setOnDeleteListener(this);
        // Both recipe areas open an article from the first recipe only. They do nothing while
        // recipesList is empty.
        chairAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            int id = view.getId();
            if (id == R.id.recipesLayout) {
                if (!recipesList.isEmpty()) {
                    X5WebLauncher.openUrl(getBaseActivity(), recipesList.get(0).getListArticle());
                }
            } else if (id == R.id.recommendedDishesLayout) {
                if (!recipesList.isEmpty()) {
                    X5WebLauncher.openUrl(getBaseActivity(), recipesList.get(0).getDetailArticle());
                }
            }
        });
        // A new adapter has not shown any status yet, so the updated set is reset.
        updatedDeviceIds.clear();
        if (displayMode == 1) {
            setupDeviceDrag();
        }
    }

    private void setupDeviceDrag() {
        // Loads all stored devices, of every type, because the sort order saved to the server
        // covers the whole device list and not only the chairs shown.
        List<DeviceInfoEntity> deviceInfoList = DeviceDbUtils.queryAll(activity);
        DragItemCallback onItemDragListener = new DragItemCallback(chairAdapter);
        onItemDragListener.setDragScale(1.0f);
        onItemDragListener.setDropScale(1.0f);
        onItemDragListener.setOnDragListener(new DragItemCallback.OnDragListener() {
            @Override
            public void onDragStart(int pos) {
                chairAdapter.showDeleteAt(pos);
            }

            @Override
            public void onDragEnd() {
                // The order is saved once, when the drag is released, and not on every
                // intermediate move.
                saveDeviceSort(deviceInfoList);
                chairAdapter.refreshAllPayloads();
            }

            @Override
            public void onMove(int fromPos, int toPos) {
                if (fromPos == toPos) return;
                // shownDevices is swapped first. swapDeviceOrder then reads the two entries after
                // the swap, but since a swap is symmetric the full list ends up with the same two
                // devices exchanged.
                Collections.swap(shownDevices, fromPos, toPos);
                swapDeviceOrder(deviceInfoList, fromPos, toPos);
            }
        });
        // Detaching the old helper first avoids having two touch helpers handling the same
        // RecyclerView.
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        itemTouchHelper = new ItemTouchHelper(onItemDragListener);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * 交换设备顺序
     */
    private void swapDeviceOrder(List<DeviceInfoEntity> deviceInfoList, int fromPos, int toPos) {
        DeviceInfoEntity deviceInfoFrom = shownDevices.get(fromPos);
        DeviceInfoEntity deviceInfoTo = shownDevices.get(toPos);
        int indexFrom = -1;
        int indexTo = -1;
        // Finds both devices in the full list by deviceId. If either is missing, for example a
        // device that is not in the database, the full list is left unchanged.
        for (int i = 0; i < deviceInfoList.size(); i++) {
            DeviceInfoEntity temp = deviceInfoList.get(i);
            if (TextUtils.equals(temp.deviceId, deviceInfoFrom.deviceId)) {
                indexFrom = i;
            }
            if (TextUtils.equals(temp.deviceId, deviceInfoTo.deviceId)) {
                indexTo = i;
            }
        }
        if (indexFrom != -1 && indexTo != -1) {
            Collections.swap(deviceInfoList, indexFrom, indexTo);
        }
    }

    /**
     * 保存设备排序
     */
    private void saveDeviceSort(List<DeviceInfoEntity> deviceInfoList) {
        String deviceIds = joinDeviceIds(deviceInfoList);
        String url = ServerConfig.getServerPath("bind/bind/deviceSort", 0);
        // The joined id string and the user id are built into JSON, which is converted into the
        // form map that is posted.
        String paramJson = RequestParams.buildDeviceIdsParams(userId, deviceIds);
        Map<String, String> body = UrlParamUtil.toDataMap(paramJson);
        OkHttp3Utils.getInstance().post(url, body, new HttpCallback<BaseBean>() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(BaseBean response) {
                if (response == null) return;
                if (1 == response.getIs_success()) {
                    // On success the adapter is given shownDevices, which is already in the
                    // dragged order. A failure or null response leaves the adapter as it is.
                    chairAdapter.setDevices(shownDevices);
                }
            }
        });
    }

    /**
     * 拼接设备ID
     */
    private String joinDeviceIds(List<DeviceInfoEntity> deviceInfoList) {
        StringBuilder deviceIdSb = new StringBuilder();
        for (DeviceInfoEntity deviceInfo : deviceInfoList) {
            deviceIdSb.append(deviceInfo.deviceId).append(",").append(",");
        }
        String deviceIds = deviceIdSb.toString();
        if (deviceIds.contains(",,")) {
            deviceIds = deviceIds.substring(0, deviceIds.lastIndexOf(",,"));
        }
        return deviceIds;
    }

    /**
     * 删除设备
     */
    public void deleteDeviceAt(int position) {
        // Reads type, share permission and id from the row at position. A null row or an empty id
        // aborts the delete.
        if (shownDevices.get(position) == null
                || TextUtils.isEmpty(shownDevices.get(position).deviceId)) {
            return;
        }
        //设备类型
        int deviceType = shownDevices.get(position).deviceType;
        //设备共享
        int permissionStatus = shownDevices.get(position).permissionStatus;
        //设备ID
        String deviceId = shownDevices.get(position).deviceId;

        //主账号解绑
        if (permissionStatus == 0) {
            if (loadingDialog == null) {
                loadingDialog = new UnbindDialog(getBaseActivity());
            }
            loadingDialog.show(() -> {
                unbindSubAccount(deviceType, permissionStatus, deviceId);
                return Unit.INSTANCE;
            });
        } else {
            //分享设备删除,弹窗确认
            String title = getBaseActivity().getResources().getString(R.string.delete_device);
            String negativeName = getBaseActivity().getResources().getString(R.string.Cancel);
            String positiveName = getBaseActivity().getResources().getString(R.string.delete);
            CommonDialog.getOrCreate(getBaseActivity()).setContent("").setTitleAndColor(title, getBaseActivity().getResources().getColor(R.color.color_remove_title, null)).setCancelTextAndColor(negativeName, getBaseActivity().getResources().getColor(R.color.personal_text_gray_color, null)).setConfirmTextAndColor(positiveName, getBaseActivity().getResources().getColor(R.color.color_remove, null)).setListener(new DialogActionListener() {
                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onConfirm(Dialog dialog) {
                    dialog.dismiss();
                    unbindSubAccount(deviceType, permissionStatus, deviceId);
                }
            }).show();
        }
    }

    /**
     * Posts an unBindSubAccount push event with the current time first. Any response from that
     * call, even an error body, continues to unbindDevice; only a network failure stops the unbind
     * with a toast.
     */
    public void unbindSubAccount(int deviceType, int permissionStatus, String deviceId) {
        String url = ServerConfig.getServerPath("/push/jpush/pushMessage", 0);
        String param = RequestParamBuilder.buildDeviceEventParams(deviceId, DateTimeHelper.formatDateTime(System.currentTimeMillis()), "unBindSubAccount", "");
        Map<String, String> pushMap = UrlParamUtil.toDataMap(param);
        OkHttp3Utils.getInstance().post(url, pushMap, new HttpCallback<BaseBean>() {
            @Override
            public void onFailure(Call call, IOException e) {
                //删除自动解绑账号推送失败
                ToastUtil.showDefault(getBaseActivity(), StringUtils.getString(R.string.failed_to_get_data));
            }

            @Override
            public void onResponse(BaseBean response) {
                unbindDevice(deviceType, permissionStatus, deviceId);
            }
        });
    }

    private void unbindDevice(int deviceType, int permissionStatus, String deviceId) {
        attachRequests();
        String requestJson;
        String url;
        // Shared devices use the share-removal endpoint with their own permission status, while
        // owned devices use the baby-unbind endpoint with 0.
        if (0 != permissionStatus) {
            url = ServerConfig.getServerPath("bind/bind/delShareDevice", 0);
            requestJson = RequestParams.INSTANCE.buildDeviceParams(deviceId, userId, permissionStatus, deviceType);
        } else {
            url = ServerConfig.getServerPath("bind/bind/unBabyBindDevice", 0);
            requestJson = RequestParams.INSTANCE.buildDeviceParams(deviceId, userId, 0, deviceType);
        }
        Map<String, String> body = UrlParamUtil.toDataMap(requestJson);
        OkHttp3Utils.getInstance().post(url, body, new HttpCallback<BaseBean>() {
            @Override
            public void onFailure(Call call, IOException e) {
                cancelRequests();
                new StringBuilder().append("Error:").append(e.toString());
            }

            @Override
            public void onResponse(BaseBean response) {
                if (response == null) {
                    ToastUtil.showDefault(getBaseActivity(), getBaseActivity().getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                if (500713 == response.getIs_success()) {
                    Router.jumpToLogin(getBaseActivity(), true, true);
                } else if (1 == response.getIs_success()) {
                    if (permissionStatus == 0) {
                        ToastUtil.showDefault(getBaseActivity(), getBaseActivity().getResources().getString(R.string.doorbell_unbind_successful));
                        // Both success branches delete the device's local thumbnail folder. The
                        // only difference is which success toast is shown.
                        String thumbnailDir = SimThumbnailUtils.getThumbnailDir(getBaseActivity(), deviceType, deviceId);
                        com.blankj.utilcode.util.FileUtils.delete(thumbnailDir);
                    } else {
                        String thumbnailDir = SimThumbnailUtils.getThumbnailDir(getBaseActivity(), deviceType, deviceId);
                        com.blankj.utilcode.util.FileUtils.delete(thumbnailDir);
                        ToastUtil.showDefault(getBaseActivity(), getBaseActivity().getResources().getString(R.string.device_delete_successful));
                    }
                    // 移除目标设备
                    ListIterator<DeviceInfoEntity> iterator = boundDevices.listIterator();
                    while (iterator.hasNext()) {
                        DeviceInfoEntity deviceInfo = iterator.next();
                        if (TextUtils.equals(deviceInfo.deviceId, deviceId)) {
                            iterator.remove();
                            DeviceDbUtils.delete(activity, deviceInfo);
                            break;
                        }
                    }
                    // After the removal, the list is re-filtered for babyPosition and handed to
                    // the adapter, and then the scroll, indicator, empty view, selection and
                    // moments are refreshed in the same order as in initViews.
                    filterShowDevices(babyPosition);
                    chairAdapter.setDevices(shownDevices);
                    recyclerView.smoothScrollToPosition(shownDevices.size() > babyPosition ? babyPosition : 0);
                    if (!shownDevices.isEmpty()) {
                        // The indicator is hidden first; updateIndicatorVisibility then shows it
                        // again only when there is more than one chair and the list is not in drag
                        // mode.
                        circleIndicator.setVisibility(View.GONE);
                        updateIndicatorVisibility(shownDevices, babyPosition);
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        showEmptyDeviceView();
                    }
                    updateSelectedDevice();
                    loadWonderfulMoments();
                } else {
                    ToastUtil.showErrorCode(getBaseActivity(), response.getIs_success());
                }
                cancelRequests();
            }
        });
    }

    /**
     * 空设备View
     */
    public void showEmptyDeviceView() {
        // Hides the list and indicator and fills the empty-state texts. The texts are set in code
        // rather than in the layout.
        recyclerView.setVisibility(View.GONE);
        circleIndicator.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        TextView emptyContentTv = (TextView) emptyView.findViewById(R.id.emptyContentTv);
        TextView emptyTipsTv = (TextView) emptyView.findViewById(R.id.emptyTipsTv);
        emptyContentTv.setText("该宝宝暂无餐椅设备");
        emptyTipsTv.setText("您可在“我的-我的宝宝”信息中修改并添加餐椅设备");
    }

    /**
     * 是否存在未关联宝宝的餐椅设备
     */
    private boolean hasUnboundDevices() {
        // Counts one match for each pair of baby and chair whose ids match, then compares the
        // count with the chair count. For example, two chairs with only one baby bound to "A"
        // gives 1 < 2, which returns true.
        List<String> devices = new ArrayList<>();
        if (babyInfoList != null && !babyInfoList.isEmpty()) {
            for (int i = 0; i < babyInfoList.size(); i++) {
                String galraRa = babyInfoList.get(i).getDeviceId();
                for (int j = 0; j < boundDevices.size(); j++) {
                    if (galraRa.contains(",") && splitDeviceIds(galraRa).contains(boundDevices.get(j).deviceId)) {
                        devices.add(galraRa);
                    } else if (galraRa.equals(boundDevices.get(j).deviceId)) {
                        devices.add(galraRa);
                    }
                }
            }
        }
        return devices.size() < boundDevices.size();
    }

    private void updateSelectedDevice() {
        // Only a type-22 device at a valid selectedPosition updates selectedDeviceId. The moment
        // strip visibility is refreshed in every case.
        if (shownDevices.size() > selectedPosition) {
            DeviceInfoEntity de = shownDevices.get(selectedPosition);
            if (de.deviceType == 22) {
                selectedDeviceId = de.deviceId;
            }
        }
        updateMomentVisibility();
    }

    /**
     * 更新设备的餐椅状态
     */
    private void updateDeviceChairState(DeviceInfoEntity deviceInfoEntity, int chairState, int batterySize, int mealTime, int lastMealTime) {
        // Records that this device has reported, which lets the scroll listener stop re-querying
        // once all shown devices are in the set.
        if (!updatedDeviceIds.contains(deviceInfoEntity.deviceId)) {
            updatedDeviceIds.add(deviceInfoEntity.deviceId);
        }
        // The entity is updated in place. Because boundDevices and shownDevices hold the same
        // object references, the new state shows up in both lists, is persisted to the database,
        // and is then pushed to the adapter.
        deviceInfoEntity.chairState = chairState;
        deviceInfoEntity.chairBatterySize = batterySize;
        deviceInfoEntity.chairMealTime = mealTime;
        deviceInfoEntity.chairLastMealTime = lastMealTime;
        DeviceDbUtils.update(activity, deviceInfoEntity);
        chairAdapter.setDevices(shownDevices);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_mine_liked_all) {
            // Joins every bound chair id with commas and drops the trailing comma. For example,
            // [A,B] gives "A,B". With no chairs the string stays empty.
            StringBuilder deviceList = new StringBuilder();
            for (DeviceInfoEntity deviceInfoEntity : boundDevices) {
                deviceList.append(deviceInfoEntity.deviceId);
                deviceList.append(",");
            }
            if (deviceList.length() > 0) {
                deviceList.deleteCharAt(deviceList.lastIndexOf(","));
            }
            // 跳转我的喜欢界面
            MyLikeWonderfulActivity.startFromHome(getBaseActivity(), 22, "CHAIR", deviceList.toString());
        }
    }

    /**
     * 刷新餐椅页面
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getEventBusMsg(BabyPositionEvent babyPositionEvent) {
        // Only events flagged babyPosition are handled, and the payload must be an Integer index
        // into the baby list. Every event, including unhandled ones, is removed as a sticky event
        // at the end.
        if (babyPositionEvent.getFlag() != null && babyPositionEvent.getFlag().equals("babyPosition")) {
            int position = (Integer) babyPositionEvent.getObj();
            if (babyInfoRes != null) {
                babyInfoList = babyInfoRes.getList();
                updatedDeviceIds.clear();
                filterShowDevices(position);
                // With no chairs for this baby the empty view is shown. The return skips the
                // sticky removal at the end of the method.
                if (shownDevices.isEmpty()) {
                    showEmptyDeviceView();
                    return;
                }
                int selectedPosition = 0;
                if (babyInfoList != null && !babyInfoList.isEmpty()) {
                    String deviceId = babyInfoList.get(position).getDeviceId();
                    ListIterator<DeviceInfoEntity> iterator = shownDevices.listIterator();
                    while (iterator.hasNext()) {
                        DeviceInfoEntity deviceInfo = iterator.next();
                        babyBirthDate = babyInfoList.get(position).getDateBirth();  //当前展示的宝宝生日
                        galraRaId = babyInfoList.get(position).getDeviceId();
                        // A multi-device baby stops at the first chair whose id appears in its id
                        // string. A single-device baby is reset to 0 whenever a later row does not
                        // match.
                        if (deviceId.contains(",") && deviceId.contains(deviceInfo.deviceId)) {
                            // 1、该宝宝绑定了多个设备
                            selectedPosition = iterator.previousIndex();
                            break;
                        }
                        // 2、该宝宝绑定了一个设备，不匹配时重置
                        if (TextUtils.equals(deviceId, deviceInfo.deviceId)) {
                            selectedPosition = iterator.nextIndex();
                        } else {
                            selectedPosition = 0;
                        }
                    }
                }
                // Guards against an index past the end, which can come from the single-device
                // branch, by falling back to the first chair.
                if (shownDevices.size() <= selectedPosition) {
                    // 重置因为宝宝未绑定时
                    selectedPosition = 0;
                }
                // In mode 0 the selection and the status request change only when the chosen chair
                // has not reported yet. The local selectedPosition is still used below for
                // scrolling and the indicator.
                if (displayMode == 0) {
                    if (!updatedDeviceIds.contains(shownDevices.get(selectedPosition).deviceId)) {
                        selectedDeviceId = shownDevices.get(selectedPosition).deviceId;
                        this.selectedPosition = selectedPosition;
                        requestAllChairStatus();
                    }
                } else {
                    requestAllChairStatus();
                }
                loadRecipes(babyBirthDate);
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                recyclerView.smoothScrollToPosition(selectedPosition);
                chairAdapter.setDevices(shownDevices);
                updateIndicatorVisibility(shownDevices, selectedPosition);
            }
        }
        // EventBus keeps sticky events for later subscribers. Removing this one stops the same
        // baby switch from being delivered again on the next registration.
        EventBus.getDefault().removeStickyEvent(babyPositionEvent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleData(DeviceStateEvent event) {
        // Status changes for other device types are ignored. A chair change rebinds every row
        // through the adapter's payload refresh.
        if (event.deviceType == 22) {
            chairAdapter.refreshAllPayloads();
        }
    }

    /**
     * 保存当前滑动位置
     */
    @Override
    public void onPause() {
        super.onPause();
        if (activity != null) {
            // The current scroll progress is stored under LOCATION_CHAIR each time the fragment
            // pauses.
            SpUtils.putInt(activity, "LOCATION_CHAIR", ScreenUtils.toProgress(scrollRatio));
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the visibility flag is recorded here. initViews reads it to decide whether to
        // request the new-device prompt.
        isUserVisible = isVisibleToUser;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismissing a dialog can throw IllegalStateException when the activity state has already
        // been saved, so both dismiss calls are wrapped.
        try {
            if (noticeDialog != null) {
                noticeDialog.dismiss();
            }
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (IllegalStateException e) {
            new StringBuilder().append("onDestroy出现异常").append(e.getMessage());
        }
        // Unregistering here stops MAIN-thread events from reaching this fragment after it has
        // detached.
        EventBus.getDefault().unregister(this);
    }
}
