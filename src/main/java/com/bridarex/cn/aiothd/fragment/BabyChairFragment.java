/*
 * Shows the user's chair devices (device type 22) on a home tab, together with each device's live
 * state, recipes for the selected baby's age and a short strip of liked moments. initData reads
 * the user id and display mode from preferences and loads the owned devices from the local
 * database. filterShowDevice then picks the devices to show, the RecyclerView is built around
 * them, and network requests go out for moments, chair states and, under some conditions, a
 * new-device check. In mode 0 the tab pages horizontally through the selected baby's devices plus
 * unbound ones, with an indicator; in mode 1 it lists every owned device vertically and lets the
 * user drag them into an order that is sent to the server. ownedDevices is the source list;
 * deleting a device or a sticky baby-change event reruns the filter and refreshes the adapter from
 * showDevices.
 */
package com.bridarex.cn.aiothd.fragment;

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
import com.alibaba.android.arouter.launcher.ARouter;
import com.bridarex.baselib.base.BaseActivity2;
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
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.SimThumbnailUtils;
import com.bridarex.baselib.util.SpUtils;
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
import camera.CameraConfig;
import chair.ChairRequestParams;
import app.chair.DeviceApi;
import app.config.ServerConfig;
import core.RequestParams;
import ui.common.SpacingItemDecoration;
import app.dialog.LoadingHelper;
import drag.DragSortCallback;
import app.reminder.BatteryAlert;
import app.reminder.KeyValueItem;
import event.MessageEvent;
import kotlin.Unit;
import listener.DialogActionListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeSet;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered as the adapter's live-video, delete and child long-click listener and as the
 * add-baby-info dialog's listener. Every adapter callback passes a position that indexes
 * showDevices.
 */
public class BabyChairFragment extends BaseFragment<MainActivity> implements ChairDeviceAdapter.OnJumpToLiveVideoListener, v5.b_2.f_2, ChairDeviceAdapter.OnDeleteListener, AddBabyInfoDialog.AddBabyInfoListener {
    private ChairDeviceAdapter chairAdapter;
    private ImageView likeImageNone;
    private RelativeLayout mainLikeLayout;
    private TextView likedTextView;
    private MultiImageLayout wonderfulMomentView;
    private CircleIndicator circleIndicator;
    private RecyclerView recycleView;
    private ConstraintLayout emptyView;
    private LoadingHelper loadingDialog;
    /**
     * Scratch list for filterShowDevice. It starts as a copy of ownedDevices, and each device
     * claimed by a baby is moved out of it or dropped from it.
     */
    private final List<DeviceInfoEntity> remainingDevices = Collections.synchronizedList(new ArrayList<>());// 剩下的设备
    /**
     * The same list instance is handed to ChairDeviceAdapter in setupRecyclerView.
     * filterShowDevice clears and refills it in place, and the adapter is then told to update from
     * it.
     */
    private final List<DeviceInfoEntity> showDevices = Collections.synchronizedList(new ArrayList<>());// 显示的设备
    /**
     * Reloaded from the database in initData with every entry of type 22. unbindDevice removes the
     * deleted entry here and from the database.
     */
    private final List<DeviceInfoEntity> ownedDevices = Collections.synchronizedList(new ArrayList<>());// 当前用户拥有的设备
    /**
     * Horizontal scroll offset divided by the visible extent, recomputed on each scroll and saved
     * in onPause.
     */
    private float scrollRatio;
    /**
     * Index into showDevices of the selected device. In mode 0, requestChairStates queries only
     * this entry, and the moment click reads its permissionStatus.
     */
    private int currentPosition;
    /**
     * Read in initData. While it is empty, loadWonderfulMoments and checkNewDevice return without
     * any request.
     */
    private String userUid = "";
    private String selectedDeviceId = "";
    /**
     * deviceId of the first owned device, sent as the device filter of the moments request.
     */
    private String firstDeviceId = "";
    /**
     * Clips shown in the moments strip. loadWonderfulMoments refills it; showContentViews checks
     * whether it is empty.
     */
    private final List<DayClipsDetailsBean> dayClips = new ArrayList<>();
    private final List<ChairRecipesBean.DataBean> recipes = new ArrayList<>();

    private BabyInfoListRes babyInfoRes;// 宝宝信息列表
    private List<BabyInfoListRes.BabyInfoListResDetail> babyDetails = new ArrayList<>();
    private final List<BabyInfoListRes.BabyInfoListResDetail> pendingBabyDetails = new ArrayList<>();

    /**
     * deviceIds whose state has arrived since the last reset. The scroll listener compares its
     * size with showDevices to decide whether states are still missing.
     */
    private final List<String> updatedDeviceIds = new ArrayList<>();
    private int displayMode; // 0表示按照宝宝展示桌椅设备;1表示按照设备列表展示设备,有多个设备时可调整展示顺序
    private AddBabyInfoDialog noticeDialog;
    /**
     * Index into babyDetails of the baby this page shows. It is also reused as a device index when
     * scrolling after a reload.
     */
    private int babyPosition = 0;
    private String birthDate = "";
    /**
     * The selected baby's deviceId field, which may be one id or a comma-separated list. It is
     * passed with birthDate to ChairMainActivity.
     */
    private String galraRaId = "";
    private ItemTouchHelper itemTouchHelper;
    /**
     * Updated from setUserVisibleHint. initData checks it before running the new-device check.
     */
    private boolean userVisible;

    /**
     * Puts the three values in a Bundle under the keys that initData reads back.
     */
    public static BabyChairFragment newInstance(BabyInfoListRes babyInfoListRes, int babyPosition, boolean isManualRefresh) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("isManualRefresh", isManualRefresh);
        arguments.putInt("babyPosition", babyPosition);
        arguments.putSerializable("babyInfoListRes", babyInfoListRes);
        BabyChairFragment fragment = new BabyChairFragment();
        fragment.g2(arguments);
        return fragment;
    }

    /**
     * Fetches liked moments for firstDeviceId. A 500713 result opens the login page. Success with
     * a non-empty list fills dayClips and shows the strip. A network error, a null list, an empty
     * list or any other code shows the empty placeholder.
     */
    private void loadWonderfulMoments() {
        if (TextUtils.isEmpty(userUid)) {
            return;
        }
        String url = ServerConfig.getEventUrl("event/pic/getMealDeskLikes", 0);
        Map<String, String> params = DeviceRequestParams.buildPagedDeviceParams(1, 1, userUid, firstDeviceId);
        OkHttp3Utils.getInstance().getWithParams(url, params, new JsonCallback<BabyMarvellousBean>() {

            @Override
            public void onError(Call call, IOException e) {
                hideLoading();
                showEmptyViews();
            }

            @Override
            public void onSuccess(BabyMarvellousBean babyMarvellousBean) {
                hideLoading();
                if (babyMarvellousBean == null) {
                    ToastUtil.showError(getAttachActivity(), StringUtils.getString(R.string.failed_to_get_data));
                    return;
                }
                // 500713 is the result code this file treats as a lapsed login in every request it
                // checks.
                if (500713 == babyMarvellousBean.getIs_success()) {
                    Router.jumpToLogin(getAttachActivity(), true, true);
                } else if (babyMarvellousBean.getIs_success() == 1) {
                    if (babyMarvellousBean.getData() != null && babyMarvellousBean.getData().getData() != null) {
                        if (!babyMarvellousBean.getData().getData().isEmpty()) {
                            // Each server entry can hold several clips. The size check runs before
                            // each entry, so the total can pass 3. For example, entries of 2 and 2
                            // clips give 4: at index 1 the size is 2, so 2 more are added, and the
                            // loop stops at index 2.
                            dayClips.clear();
                            for (int index = 0; index < babyMarvellousBean.getData().getData().size(); index++) {
                                if (dayClips.size() >= 3) {
                                    break;
                                }
                                dayClips.addAll(toDayClips(babyMarvellousBean.getData().getData().get(index).getInfo()));
                            }
                            showWonderfulMoments(dayClips);
                            showContentViews();
                        } else {
                            showEmptyViews();
                        }
                    } else {
                        showEmptyViews();
                    }
                } else {
                    showEmptyViews();
                }
            }
        });
    }

    /**
     * Copies each server info item into a DayClipsDetailsBean. A null or empty input gives an
     * empty list rather than null.
     */
    private List<DayClipsDetailsBean> toDayClips(List<BabyMarvellousBean.DataBeanX.DataBean.InfoBean> infoList) {
        List<DayClipsDetailsBean> dayClips = new ArrayList<>();
        if (infoList != null) {
            int infoSize = infoList.size();
            if (infoSize > 0) {
                for (int index = 0; index < infoSize; index++) {
                    BabyMarvellousBean.DataBeanX.DataBean.InfoBean info = infoList.get(index);
                    DayClipsDetailsBean dayClip = new DayClipsDetailsBean();
                    dayClip.setBabyId(info.getBabyId());
                    dayClip.setDeviceId(info.getDeviceId());
                    dayClip.setLikeId(info.getLikeId());
                    dayClip.setStatus(info.getStatus());
                    dayClip.setUserId(info.getUserId());
                    dayClip.setThumbnail(info.getThumbnail());
                    dayClip.setImg(info.getImg());
                    // With no video URL, one is derived from the thumbnail: ".../abc/snap.jpg"
                    // becomes ".../abc.mp4". A thumbnail without "/snap.jpg" is stored unchanged
                    // as the video. When both are empty, the video stays unset.
                    if (TextUtils.isEmpty(info.getVideo())) {
                        String thumbnail = info.getThumbnail();
                        if (!TextUtils.isEmpty(thumbnail)) {
                            dayClip.setVideo(thumbnail.replace("/snap.jpg", ".mp4"));
                        }
                    } else {
                        dayClip.setVideo(info.getVideo());
                    }
                    dayClip.setSecretName(info.getSecretName());
                    dayClips.add(dayClip);
                }
            }
        }
        return dayClips;
    }

    /**
     * Binds the clips to the moment view. A click builds one Bundle and opens either the
     * liked-video player or the routed daily-clips page.
     */
    private void showWonderfulMoments(List<DayClipsDetailsBean> momentList) {
        wonderfulMomentView.setImageViewDataFromHome(false, 0.0f, momentList, new MultiImageLayout.OnItemActionListener() {
            @Override
            public void onItemClick(DayClipsDetailsBean momentsItemBean, boolean isLike, int position) {
                Bundle bundle = new Bundle();
                bundle.putString("selectUrl", momentsItemBean.getImg());
                bundle.putString("selectIds", momentsItemBean.getBabyId());
                // Sends the selected device's id, not the clip's own deviceId.
                bundle.putString("deviceId", selectedDeviceId);
                // 22 is the chair device type used throughout this file for queries, alerts and
                // thumbnails.
                bundle.putInt("deviceType", 22);
                bundle.putString("videoUrl", momentsItemBean.getVideo());
                bundle.putString("EventName", momentsItemBean.getThumbnail());
                // Falls back to permissionStatus 0 when currentPosition is past the end of
                // showDevices, for example after the list shrank.
                if (showDevices.size() > currentPosition) {
                    bundle.putInt("permissionStatus", showDevices.get(currentPosition).permissionStatus);
                } else {
                    bundle.putInt("permissionStatus", 0);
                }
                bundle.putString("likeId", momentsItemBean.getLikeId());
                bundle.putString("status", momentsItemBean.getStatus());
                bundle.putString("createTime", momentsItemBean.getCreateTime());
                //两种状态
                if (!TextUtils.isEmpty(momentsItemBean.getLikeId())) {
                    bundle.putString("flag", "like");
                } else {
                    bundle.putString("flag", "moment");
                }
                // isLike, supplied by MultiImageLayout, chooses between the video player activity
                // and the ARouter path below.
                if (isLike) {
                    ActivityNavigator.startActivity(hostActivity, MyLikeVideoPlayActivity.class, bundle);
                } else {
                    ARouter.getInstance()
                            .build("/baby_pro/BabyProEveryDayClipsPicActivity")
                            .withTransition(com.bridarex.device.R.anim.push_left_in, com.bridarex.device.R.anim.push_left_out)
                            .with(bundle)
                            .navigation(hostActivity);
                }
            }

            @Override
            public void onLikeClick(DayClipsDetailsBean likeMomentsDetailsBean, boolean isLike, int position, boolean isAddLike) {

            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.home_baby_chair;
    }

    @Override
    public boolean isOverlayEnabled() {
        return true;
    }

    @Override
    public void initViews() {
        super.initViews();
        wonderfulMomentView = findViewById(R.id.wonderful_moment_view);
        likeImageNone = findViewById(R.id.like_image_none);
        mainLikeLayout = findViewById(R.id.mainLikeLayout);
        likedTextView = findViewById(R.id.tv_mine_liked);
        recycleView = findViewById(R.id.recycleView);
        circleIndicator = findViewById(R.id.circleIndicator);
        emptyView = findViewById(R.id.empty_view);
        // Tracks the selected device in mode 0 and drives the page indicator from the scroll
        // offset.
        recycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // In mode 1 the list is vertical and the selection is not tied to scrolling.
                if (displayMode == 1) {
                    return;
                }
                // Acts only once scrolling stops, so the selection changes once per fling rather
                // than on every frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recycleView.getLayoutManager();
                    if (layoutManager != null && !showDevices.isEmpty()) {
                        try {
                            // The position from the layout manager indexes showDevices. An
                            // out-of-range value throws inside the try, and the catch ends the
                            // handler without changing the selection.
                            int firstCompletelyVisibleItemPosition = layoutManager.e2();
                            String currentDeviceId = showDevices.get(firstCompletelyVisibleItemPosition).deviceId;
                            if (!TextUtils.equals(selectedDeviceId, currentDeviceId)) {
                                currentPosition = firstCompletelyVisibleItemPosition;
                                selectedDeviceId = currentDeviceId;
                                // Requests state again only while some shown device has not
                                // reported. In mode 0 that request covers just the newly selected
                                // currentPosition.
                                if (updatedDeviceIds.size() != showDevices.size()) {
                                    requestChairStates();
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
                // Example: an offset of 540 px with an extent of 1080 px gives a ratio of 0.5,
                // which ScreenUtils.toProgress turns into indicator progress.
                int mScrollX = recyclerView.computeHorizontalScrollOffset();
                int mScrollWidth = recyclerView.computeHorizontalScrollExtent();
                scrollRatio = 1.0f * mScrollX / mScrollWidth;
                updateScrollProgress(scrollRatio);
            }
        });
        setOnClickListener(R.id.tv_mine_liked_all);
    }

    /**
     * Order matters here. The filter must fill showDevices before setupRecyclerView hands that
     * list to the adapter, and the requests go out only after the adapter exists, because their
     * callbacks write into it.
     */
    @Override
    public void initData() {
        super.initData();
        userUid = SpUtils.getString(getAttachActivity(), "USERUID");
        // The display mode is stored per user under "mode" plus the uid. It defaults to 1, the
        // flat device list.
        displayMode = SpUtils.getInt(hostActivity, "mode" + userUid, 1);
        // After logout the adapter is redrawn. onDetach removes this listener.
        BaseApplication.getInstance().setLogoutListener(() -> notifyChairAdapter());
        // Without arguments, only userUid and displayMode are set. No list, adapter or request is
        // created.
        Bundle arguments = T();
        if (arguments == null) {
            return;
        }
        boolean isManualRefresh = arguments.getBoolean("isManualRefresh");
        ownedDevices.clear();
        ownedDevices.addAll(DeviceDbUtils.queryByType(hostActivity, 22));
        babyInfoRes = (BabyInfoListRes) arguments.getSerializable("babyInfoListRes");
        babyPosition = arguments.getInt("babyPosition");
        updatedDeviceIds.clear();
        if (babyInfoRes != null) {
            babyDetails = babyInfoRes.getList();
            pendingBabyDetails.addAll(babyDetails);
            // Recipes load only when babyPosition points at an existing baby. Otherwise birthDate
            // and galraRaId keep their defaults.
            if (babyDetails.size() > babyPosition) {
                birthDate = babyDetails.get(babyPosition).getDateBirth();
                galraRaId = babyDetails.get(babyPosition).getDeviceId();
                loadMonthRecipes(birthDate);
            }
        }
        if (!ownedDevices.isEmpty()) {
            firstDeviceId = ownedDevices.get(0).deviceId;
        }
        // babyPosition is also passed as the indicator index, even though the indicator counts
        // devices.
        filterShowDevice(babyPosition);
        if (!showDevices.isEmpty()) {
            refreshIndicator(showDevices, babyPosition);
            recycleView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            showEmptyContent();
        }
        setupRecyclerView(showDevices, babyDetails, recipes);
        // Uses the baby index as the device position when it is within showDevices, otherwise 0.
        recycleView.smoothScrollToPosition(showDevices.size() > babyPosition ? babyPosition : 0);
        // Sets selectedDeviceId from currentPosition and then shows either the moments strip or
        // its placeholder, based on the dayClips already held.
        updateSelectedDevice();

        loadWonderfulMoments();
        requestChairStates();
        // The new-device check needs a manual refresh, at least one owned device not matched to a
        // baby, a visible page, and no earlier cancel of the tip (the bindTipsCancel key written
        // in onCancel).
        if (isManualRefresh && hasMissingDevices() && userVisible) {
            if (!com.blankj.utilcode.util.w_2.d("CHAIR").a("bindTipsCancel")) {
                checkNewDevice();
            }
        }
    }

    /**
     * Rebuilds showDevices. Mode 1 shows every owned device. Mode 0 shows the selected baby's
     * devices first, then devices bound to no baby. Example: owned A,B,C,D, baby 0 "A,B", baby 1
     * "C". Position 0 gives [A,B,D]; position 1 gives [C,D].
     */
    public final void filterShowDevice(int babyPosition) {
        pendingBabyDetails.clear();
        pendingBabyDetails.addAll(babyDetails);
        showDevices.clear();
        remainingDevices.clear();
        remainingDevices.addAll(ownedDevices);
        // Mode 1 ignores baby bindings entirely, so drag order maps one-to-one onto owned devices.
        if (displayMode == 1) {
            // 按照设备列表展示设备
            showDevices.addAll(ownedDevices);
            return;
        }
        // An exception stops the filter. Devices added before it stay in showDevices, and the
        // remaining devices are not appended.
        try {
            if (!pendingBabyDetails.isEmpty()) {
                collectBabyDevices(babyPosition);
                // 移除已绑定到其他宝宝的设备
                removeBoundDevices();
            }
            showDevices.addAll(remainingDevices);
        } catch (Exception e) {
            new StringBuilder().append("filterShowDevice异常").append(e.getMessage());
        }
    }

    /**
     * Moves the devices of pendingBabyDetails[babyPosition] from remainingDevices to showDevices,
     * keeping remainingDevices order. A position past the list end throws, and filterShowDevice
     * catches it.
     */
    public final void collectBabyDevices(int babyPosition) {
        if (TextUtils.isEmpty(pendingBabyDetails.get(babyPosition).getDeviceId()) || remainingDevices.isEmpty()) {
            return;
        }
        boolean isRemoved = false;
        String galraRaId = pendingBabyDetails.get(babyPosition).getDeviceId();
        List<String> babyDevicesId = splitDeviceIds(galraRaId);
        ListIterator<DeviceInfoEntity> remainingIterator = remainingDevices.listIterator();
        while (remainingIterator.hasNext()) {
            DeviceInfoEntity device = remainingIterator.next();
            // A comma-separated id is matched through splitDeviceIds. The matched id is taken off
            // babyDevicesId and the device leaves remainingDevices.
            if (galraRaId.contains(",") && babyDevicesId.contains(device.deviceId)) {
                ListIterator<String> babyIterator = babyDevicesId.listIterator();
                while (babyIterator.hasNext()) {
                    String deviceId = babyIterator.next();
                    if (TextUtils.equals(deviceId, device.deviceId)) {
                        showDevices.add(device);
                        babyIterator.remove();
                        isRemoved = true;
                    }
                }
                remainingIterator.remove();
            } else if (galraRaId.equals(device.deviceId)) {
                showDevices.add(device);
                isRemoved = true;
                remainingIterator.remove();
            }
        }
        // Once the baby's devices are taken, the baby leaves pendingBabyDetails, so
        // removeBoundDevices then strips only devices bound to the other babies.
        if (isRemoved) {
            // 如果找到该设备，则移除绑定的宝宝查找
            if (pendingBabyDetails.size() > babyPosition) {
                pendingBabyDetails.remove(babyPosition);
            }
        }
    }

    // 如果当前设备没有绑定宝宝则提示
    public final boolean hasMissingDevices() {
        boolean isBindDevice = false;
        List<String> removeDeviceIds = new ArrayList<>();
        if (babyDetails != null && !babyDetails.isEmpty()) {
            for (int babyIndex = 0; babyIndex < babyDetails.size(); babyIndex++) {
                String deviceId = babyDetails.get(babyIndex).getDeviceId();
                for (int deviceIndex = 0; deviceIndex < ownedDevices.size(); deviceIndex++) {
                    if (deviceId.contains(",") && splitDeviceIds(deviceId).contains(ownedDevices.get(deviceIndex).deviceId)) {
                        removeDeviceIds.add(deviceId);
                    } else if (deviceId.equals(ownedDevices.get(deviceIndex).deviceId)) {
                        removeDeviceIds.add(deviceId);
                    }
                }
            }
        }
        boolean result = removeDeviceIds.size() < ownedDevices.size();
        if (result) {
            isBindDevice = true;
        }
        return isBindDevice;
    }

    /**
     * Asks the server whether a new chair device is waiting to be tied to a baby. The notice is
     * shown only when the response asks for a popup and isAdded() holds. Network errors are ignored.
     */
    private void checkNewDevice() {
        if (TextUtils.isEmpty(userUid)) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("userId", userUid + "");
        String reqUrl = ServerConfig.getUrl("bind/baby/info/checkCyNewDevice", 0);
        OkHttp3Utils.getInstance().postForm(reqUrl, map, new JsonCallback<CheckNewDeviceBean>() {
            @Override
            public void onError(Call call, IOException e) {

            }

            @Override
            public void onSuccess(CheckNewDeviceBean bean) {
                if (bean == null) {
                    ToastUtil.showError(getAttachActivity(), getAttachActivity().getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                if (1 == bean.getIs_success()) {
                    if (bean.getData().isPopup() && isAdded()) {
                        showHomeNotice(bean.getData());
                    }
                }
            }
        });
    }

    /**
     * Keeps the dialog in noticeDialog so onDetach can close it. This fragment is its listener, so
     * its buttons arrive at onConfirm and onCancel below.
     */
    private void showHomeNotice(CheckNewDeviceBean.DataBean data) {
        FragmentActivity activity = getActivity();
        if (com.blankj.utilcode.util.a_2.c(activity)) {
            if (isAdded()) {
                noticeDialog = new AddBabyInfoDialog(activity, 22, data);
                noticeDialog.G2(false);
                noticeDialog.setListener(this);
                noticeDialog.Q2(getHostFragmentManager(), "homeNotice");
            }
        }
    }

    @Override
    public void onDeleteDevice(int position) {
        onDeviceDeleteClick(position);
    }

    /**
     * Acts only on the button text equal to the add_baby_info string. It opens the baby info page
     * with page_flag 6 under request code 259, which onActivityResult matches.
     */
    @Override
    public void onConfirm(DialogFragment dialog, String text) {
        dialog.x2();
        if (!TextUtils.isEmpty(text)) {
            if (text.equals(q0().getString(com.bridarex.device.R.string.add_baby_info))) {
                Intent intent = new Intent(hostActivity, MyFragmentBabyInfoActivity.class);
                intent.putExtra("page_flag", 6);
                startActivityForResult(intent, 259);
            }
        }
    }

    /**
     * Records the same bindTipsCancel key that initData tests, so the new-device check is skipped
     * on later loads.
     */
    @Override
    public void onCancel(DialogFragment dialog) {
        com.blankj.utilcode.util.w_2.d("CHAIR").o("bindTipsCancel", true);
        dialog.x2();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 259 is the request code from onConfirm, and -1 is Activity.RESULT_OK. Only a returned
        // isUpdate of true sends the NeedFreshBabyInfo MessageEvent to the default EventBus.
        if (requestCode == 259 && -1 == resultCode && data.getExtras() != null && data.getExtras().getBoolean("isUpdate")) {
            EventBus.getDefault().o(new MessageEvent("NeedFreshBabyInfo", null));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BaseActivity2 activity = this.hostActivity;
        if (activity != null) {
            // Stores the last scroll position as progress under LOCATION_CHAIR.
            SpUtils.put(activity, "LOCATION_CHAIR", ScreenUtils.toProgress(scrollRatio));
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.tv_mine_liked_all) {
            // Joins every owned deviceId with commas, so A,B,C gives "A,B,C". With no owned
            // devices the string is empty and nothing is trimmed.
            StringBuilder deviceBuilder = new StringBuilder();
            for (DeviceInfoEntity entity : ownedDevices) {
                deviceBuilder.append(entity.deviceId);
                deviceBuilder.append(",");
            }
            if (deviceBuilder.length() > 0) {
                deviceBuilder.deleteCharAt(deviceBuilder.lastIndexOf(","));
            }
            MyLikeWonderfulActivity.start(getAttachActivity(), 22, "CHAIR", deviceBuilder.toString());
        }
    }

    /**
     * Mode 0 uses a horizontal list with 8 dp spacing and a visible indicator. Other modes use a
     * vertical list with 12 dp spacing and no indicator. A new adapter wraps the three given lists
     * by reference, and updatedDeviceIds is cleared so state tracking restarts.
     */
    public final void setupRecyclerView(List<DeviceInfoEntity> showDevices, List<BabyInfoListRes.BabyInfoListResDetail> babyDetails, List<ChairRecipesBean.DataBean> recipes) {
        SpacingItemDecoration decoration;
        LinearLayoutManager llm;
        if (displayMode == 0) {
            decoration = new SpacingItemDecoration(ScreenUtils.dpToPx(getContext(), 8.0f), 0);
            recycleView.addItemDecoration(decoration);
            circleIndicator.setVisibility(View.VISIBLE);
            llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            llm.I2(true);
            recycleView.setLayoutManager(llm);
        } else {
            decoration = new SpacingItemDecoration(ScreenUtils.dpToPx(getContext(), 0.0f), ScreenUtils.dpToPx(hostActivity, 12.0f));
            recycleView.addItemDecoration(decoration);
            circleIndicator.setVisibility(View.GONE);
            llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            llm.I2(true);
            recycleView.setLayoutManager(llm);
        }
        recycleView.setHasFixedSize(true);
        recycleView.setNestedScrollingEnabled(false);
        chairAdapter = new ChairDeviceAdapter(showDevices, babyDetails, recipes);
        recycleView.setAdapter(chairAdapter);
        recycleView.smoothScrollToPosition(0);

        androidx.recyclerview.widget.n_2 tmpHelper = new androidx.recyclerview.widget.n_2();
        tmpHelper.b(recycleView);
        chairAdapter.setOnJumpToLiveVideoListener(this);
        chairAdapter.setOnItemChildLongClickListener(this);
        chairAdapter.setOnDeleteListener(this);
        // The lambda captures the recipes list instance. loadMonthRecipes refills that same
        // instance, so clicks see the newest recipes.
        chairAdapter.setOnItemChildClickListener((adapter, view, position) -> onRecipeItemClick(recipes, adapter, view, position));
        updatedDeviceIds.clear();
        // Drag reordering exists only in mode 1, where showDevices matches ownedDevices.
        if (displayMode == 1) {
            initItemTouchHelper();
        }
    }

    /**
     * list holds every device from the database (queryAll, not just type 22) and is captured by
     * the callbacks. Each move swaps two entries in showDevices and mirrors the swap in list, and
     * the finished order of list is sent to the server. Any earlier helper is detached first, so
     * only one stays attached.
     */
    private void initItemTouchHelper() {
        List<DeviceInfoEntity> list = DeviceDbUtils.queryAll(hostActivity);
        DragSortCallback callback = new DragSortCallback(chairAdapter);
        callback.setMoveThreshold(1.0f);
        callback.setSwipeThreshold(1.0f);
        callback.setDragSortListener(new DragSortCallback.DragSortListener() {

            @Override
            public void onDragFinished() {
                syncDeviceOrder(list);
                chairAdapter.refreshAll();
            }

            @Override
            public void onItemMoved(int fromPosition, int toPosition) {
                // A drop on the same slot changes nothing and skips both swaps.
                if (fromPosition == toPosition) {
                    return;
                }
                Collections.swap(showDevices, fromPosition, toPosition);
                reorderDeviceList(list, fromPosition, toPosition);
            }

            @Override
            public void onItemSelected(int position) {
                chairAdapter.setSelectedPosition(position);
            }
        });
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recycleView);
    }

    /**
     * Runs after showDevices was swapped. It finds the two swapped devices in the full list by
     * deviceId and swaps them there too. Example: full [A,X,B] with shown [A,B] moved 0→1 gives
     * shown [B,A] and full [B,X,A]. If either device is missing, list is left unchanged.
     */
    private void reorderDeviceList(List<DeviceInfoEntity> list, int fromPos, int toPos) {
        DeviceInfoEntity showDevice = showDevices.get(fromPos);
        DeviceInfoEntity showDevice2 = showDevices.get(toPos);
        int firstDeviceIndex = -1;
        int secondDeviceIndex = -1;
        for (int index = 0; index < list.size(); index++) {
            DeviceInfoEntity entity = list.get(index);
            if (TextUtils.equals(entity.deviceId, showDevice.deviceId)) {
                firstDeviceIndex = index;
            }
            if (TextUtils.equals(entity.deviceId, showDevice2.deviceId)) {
                secondDeviceIndex = index;
            }
        }
        if (firstDeviceIndex != -1 && secondDeviceIndex != -1) {
            Collections.swap(list, firstDeviceIndex, secondDeviceIndex);
        }
    }

    /**
     * Each id is followed by ",,", and the last ",," is cut off. [A,B] builds "A,,B,," and returns
     * "A,,B". [A] returns "A". An empty list returns "".
     */
    private String joinDeviceIds(List<DeviceInfoEntity> list) {
        StringBuilder deviceBuilder = new StringBuilder();
        for (DeviceInfoEntity entity : list) {
            deviceBuilder.append(entity.deviceId);
            deviceBuilder.append(",");
            deviceBuilder.append(",");
        }
        String deviceIds = deviceBuilder.toString();
        if (deviceIds.contains(",,")) {
            deviceIds = deviceIds.substring(0, deviceIds.lastIndexOf(",,"));
        }
        return deviceIds;
    }

    /**
     * Posts the joined order for this user. Only a success code 1 pushes showDevices into the
     * adapter as the sorted list; errors and other codes are ignored.
     */
    private void syncDeviceOrder(List<DeviceInfoEntity> list) {
        String deviceIds = joinDeviceIds(list);
        String reqUrl = ServerConfig.getUrl("bind/bind/deviceSort", 0);
        String jsonStr = RequestParams.deviceSortJson(userUid, deviceIds);
        OkHttp3Utils.getInstance().post(reqUrl, UrlParamUtil.toDataMap(jsonStr), new JsonCallback<BaseBean>() {

            @Override
            public void onError(Call call, IOException e) {
            }

            @Override
            public void onSuccess(BaseBean baseBean) {
                if (baseBean == null || baseBean.getIs_success() != 1) {
                    return;
                }
                // 排序同步成功后更新容器内部的设备列表
                chairAdapter.setSortedDevices(showDevices);
            }
        });
    }

    /**
     * Mode 1 never shows the indicator. In mode 0 it appears only for two or more devices.
     */
    public final void refreshIndicator(List<DeviceInfoEntity> list, int position) {
        if (displayMode == 1) {
            // 按设备列表展示时不显示指示器
            circleIndicator.setVisibility(View.GONE);
            return;
        }
        if (list != null && list.size() > 1) {
            showIndicatorAt(list, position);
        } else {
            circleIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Both recipe buttons open an article from the first recipe entry in the web view. Nothing
     * happens while recipes is empty.
     */
    public final void onRecipeItemClick(List<ChairRecipesBean.DataBean> recipes, v5.b_2 adapter, View view, int position) {
        int id = view.getId();
        if (id == R.id.recipesLayout) {
            // 日常食谱
            if (!recipes.isEmpty()) {
                X5WebLauncher.open(getAttachActivity(), recipes.get(0).getListArticle(), false);
            }
        } else if (id == R.id.recommendedDishesLayout) {
            // 推荐菜
            if (!recipes.isEmpty()) {
                X5WebLauncher.open(getAttachActivity(), recipes.get(0).getDetailArticle(), false);
            }
        }
    }

    /**
     * Turns the birth date into an age in months clamped to 1..24, so 30 months asks for 24 and 0
     * asks for 1. On success it replaces recipes and pushes them into the adapter.
     */
    public final void loadMonthRecipes(String birthDate) {
        if (TextUtils.isEmpty(birthDate)) {
            return;
        }
        // 计算当月对应的编号
        int monthCount = ScreenUtils.getAgeInMonths(birthDate);
        if (monthCount < 1) {
            monthCount = 1;
        } else if (monthCount > 24) {
            monthCount = 24;
        }
        String reqUrl = ServerConfig.getUrl("order/meal/getArticleLists", 0);
        Map<String, String> map = new HashMap<>();
        map.put("month", String.valueOf(monthCount));
        OkHttp3Utils.getInstance().getWithParams(reqUrl, map, new JsonCallback<ChairRecipesBean>() {
            @Override
            public void onError(Call call, IOException e) {
            }

            @Override
            public void onSuccess(ChairRecipesBean chairRecipesBean) {
                if (chairRecipesBean == null) {
                    ToastUtil.showError(getAttachActivity(), getAttachActivity().getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                if (1 == chairRecipesBean.getIs_success()) {
                    // 清除旧数据，避免重复
                    recipes.clear();
                    recipes.addAll(chairRecipesBean.getData());
                    chairAdapter.setRecipes(recipes);
                }
            }
        });
    }

    /**
     * The device is the entity held in showDevices, so the new values show up both in the adapter
     * refresh and in the database update.
     */
    public final void updateChairState(DeviceInfoEntity device, int chairState, int chairBatterySize, int chairMealTime, int chairLastMealTime) {
        if (!updatedDeviceIds.contains(device.deviceId)) {
            updatedDeviceIds.add(device.deviceId);
        }
        device.chairState = chairState;
        device.chairBatterySize = chairBatterySize;
        device.chairMealTime = chairMealTime;
        device.chairLastMealTime = chairLastMealTime;
        DeviceDbUtils.update(hostActivity, device);
        chairAdapter.updateDevices(showDevices);
    }

    /**
     * Mode 0 asks only for the device at currentPosition; other modes ask for every shown device.
     * An empty showDevices in mode 0 sends nothing.
     */
    public final void requestChairStates() {
        if (displayMode == 0) {
            if (!showDevices.isEmpty()) {
                DeviceInfoEntity device = showDevices.get(currentPosition);
                requestChairState(device);
            }
        } else {
            for (DeviceInfoEntity deviceEntity : showDevices) {
                requestChairState(deviceEntity);
            }
        }
    }

    /**
     * Devices without an id are skipped. Each result goes through updateChairState for that same
     * entity.
     */
    public final void requestChairState(DeviceInfoEntity device) {
        if (TextUtils.isEmpty(device.deviceId)) {
            return;
        }
        DeviceApi.getDeviceStatus(device.deviceId, (chairState, chairBatterySize, chairMealTime, chairLastMealTime) ->
                updateChairState(device, chairState, chairBatterySize, chairMealTime, chairLastMealTime));
    }

    /**
     * Returns Unit so it can serve as the Kotlin function passed to LoadingHelper.show.
     */
    public final Unit unbindDeviceAction(int type, int permissionStatus, String deviceId) {
        pushUnbindMessage(type, permissionStatus, deviceId);
        return Unit.INSTANCE;
    }

    /**
     * Drops from remainingDevices every device still bound to a baby in pendingBabyDetails. It
     * uses the same comma-list and single-id rules as collectBabyDevices.
     */
    public final void removeBoundDevices() {
        for (BabyInfoListRes.BabyInfoListResDetail detail : pendingBabyDetails) {
            String galraRa = detail.getDeviceId();
            List<String> babyDevices = splitDeviceIds(galraRa);
            ListIterator<DeviceInfoEntity> remainingIterator = remainingDevices.listIterator();
            while (remainingIterator.hasNext()) {
                DeviceInfoEntity device = remainingIterator.next();
                if (galraRa.contains(",") && babyDevices.contains(device.deviceId)) {
                    babyDevices.removeIf(deviceId -> isSameDevice(device, deviceId));
                    remainingIterator.remove();
                } else if (galraRa.equals(device.deviceId)) {
                    remainingIterator.remove();
                }
            }
        }
    }

    public static boolean isSameDevice(DeviceInfoEntity device, String deviceId) {
        return TextUtils.equals(deviceId, device.deviceId);
    }

    /**
     * Entity fields go into builder methods whose names do not match them (deviceName into
     * withUid, deviceId into withDeviceNickname). Keep each pairing exactly when editing. The
     * selected baby's birthDate and galraRaId go along to ChairMainActivity.
     */
    public final void startChairActivity(int position, int deviceType, String deviceId) {
        DeviceInfoEntity device = showDevices.get(position);
        MyCamera myCamera = new MyCamera.CameraBuilder()
                .withUid(device.deviceName)
                .withUserName(device.uId)
                .withPassword(device.originalUid)
                .withDeviceNickname(device.deviceId)
                .withIpAddress(device.tutkId)
                .withServerAddress(CameraConfig.serverAddress)
                .withServerName(ScreenUtils.generatePassword(device.deviceId, device.tutkId))
                .withOnlineStatus(device.deviceType)
                .withSceneName(device.sceneName)
                .withColorMode(device.permissionStatus)
                .withSensorType(device.shareStatus)
                .withFrameRate(device.babyVoicePermission)
                .withDeviceModel(device.pushSwitch)
                .withDeviceSerial(device.nickname)
                .withExtraInfo(device.dateBirth)
                .withVendorInfo(device.bindTime)
                .withDeviceVersion(device.permissionReview)
                .withEncryptionKey(device.permissionControl)
                .withAuthToken(device.permissionPush)
                .withSdCardPath(device.permissionSpeak)
                .withStoragePath(device.permissionSettings)
                .withVideoHeight(device.babyMode)
                .withVideoWidth(device.babyState)
                .build();
        ChairMainActivity.launch(getAttachActivity(), myCamera, deviceType, deviceId, birthDate, galraRaId);
    }

    /**
     * permissionStatus 0 runs the unbind behind a loading dialog with no confirmation. Any other
     * status asks for confirmation first. Both paths end in pushUnbindMessage.
     */
    public void onDeviceDeleteClick(int position) {
        if (showDevices.get(position) == null || TextUtils.isEmpty(showDevices.get(position).deviceId)) {
            return;
        }
        int deviceType = showDevices.get(position).deviceType;
        int permissionStatus = showDevices.get(position).permissionStatus;
        String deviceId = showDevices.get(position).deviceId;
        if (permissionStatus == 0) {//管理者
            if (loadingDialog == null) {
                loadingDialog = new LoadingHelper(getAttachActivity(), true);
            }
            loadingDialog.show(() -> unbindDeviceAction(deviceType, permissionStatus, deviceId));
        } else {//非管理者
            String messageStr = getAttachActivity().getResources().getString(R.string.delete_device);
            String cancelStr = getAttachActivity().getResources().getString(R.string.Cancel);
            String deleteStr = getAttachActivity().getResources().getString(R.string.delete);
            CommonDialog.getOrCreate(getAttachActivity())
                    .setTitle("")
                    .setContentAndColor(messageStr, getAttachActivity().getResources().getColor(R.color.color_remove_title, null))
                    .setCancelTextAndColor(cancelStr, getAttachActivity().getResources().getColor(R.color.personal_text_gray_color, null))
                    .setConfirmTextAndColor(deleteStr, getAttachActivity().getResources().getColor(R.color.color_remove, null))
                    .setListener(new DialogActionListener() {
                        @Override
                        public void onCancel(Dialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onConfirm(Dialog dialog) {
                            dialog.dismiss();
                            pushUnbindMessage(deviceType, permissionStatus, deviceId);
                        }
                    }).show();
        }
    }

    @Override
    public void onJumpToLiveVideo(int position, int deviceType, String deviceId) {
        // Records the tapped position before opening the device, so later reads of currentPosition
        // match it.
        currentPosition = position;
        startChairActivity(position, deviceType, deviceId);
    }

    /**
     * A long click on thumbLayout marks that item as selected. Every long click is reported as
     * handled.
     */
    @Override
    public boolean i(v5.b_2 adapter, View view, int position) {
        if (view.getId() == R.id.thumbLayout) {
            chairAdapter.setSelectedPosition(position);
        }
        return true;
    }

    /**
     * Sticky main-thread handler for a baby switch. It refilters devices for the new babyPosition,
     * shows the empty content when none remain, then picks the position to scroll to, requests
     * states, reloads recipes and refreshes the adapter and indicator.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getEventBusMsg(KeyValueItem keyValueItem) {
        if (keyValueItem.getKey() != null) {
            if (keyValueItem.getKey().equals("babyPosition")) {
                int babyPosition = (Integer) keyValueItem.getValue();
                if (babyInfoRes != null) {
                    babyDetails = babyInfoRes.getList();
                    this.babyPosition = babyPosition;
                    int selectedPosition = 0;
                    updatedDeviceIds.clear();
                    filterShowDevice(babyPosition);
                    if (showDevices.isEmpty()) {
                        showEmptyContent();
                        return;
                    }
                    if (babyDetails != null && !babyDetails.isEmpty()) {
                        String galraRaId = babyDetails.get(babyPosition).getDeviceId();
                        // For a comma list, the loop stops at the first shown device whose id
                        // occurs in the string. birthDate and galraRaId are taken from the new
                        // baby on each pass, so they change only when showDevices has entries.
                        ListIterator<DeviceInfoEntity> showDeviceIterator = showDevices.listIterator();
                        while (showDeviceIterator.hasNext()) {
                            DeviceInfoEntity showDevice = showDeviceIterator.next();
                            birthDate = babyDetails.get(babyPosition).getDateBirth();
                            this.galraRaId = babyDetails.get(babyPosition).getDeviceId();
                            if (galraRaId.contains(",") && galraRaId.contains(showDevice.deviceId)) {
                                //找到第一个当前展示的设备位置
                                selectedPosition = showDeviceIterator.previousIndex();
                                break;
                            } else if (TextUtils.equals(galraRaId, showDevice.deviceId)) {
                                selectedPosition = showDeviceIterator.previousIndex();
                            } else {
                                selectedPosition = 0;
                            }
                        }
                    }
                    // Falls back to the first device when no valid position was found.
                    if (showDevices.size() <= selectedPosition) {
                        selectedPosition = 0;
                    }
                    if (displayMode == 0) {
                        if (!updatedDeviceIds.contains(showDevices.get(selectedPosition).deviceId)) {
                            selectedDeviceId = showDevices.get(selectedPosition).deviceId;
                            currentPosition = selectedPosition;
                            requestChairStates();
                        }
                    } else {
                        requestChairStates();
                    }
                    loadMonthRecipes(birthDate);
                    recycleView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    recycleView.smoothScrollToPosition(selectedPosition);
                    chairAdapter.updateDevices(showDevices);
                    refreshIndicator(showDevices, selectedPosition);
                }
            }
        }
        EventBus.getDefault().s(keyValueItem);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleData(BatteryAlert alert) {
        int watchDeviceType = alert.deviceType;
        if (22 == watchDeviceType) {
            chairAdapter.refreshDeviceState();
        }
    }

    /**
     * Sends the unbind push first. The unbind request runs only after this call gets a response; a
     * network error drops it and shows failed_to_get_data.
     */
    public void pushUnbindMessage(int type, int permissionStatus, String deviceId) {
        String reqUrl = ServerConfig.getUrl("/push/jpush/pushMessage", 0);
        // The push carries the deviceId, the current time formatted by DateTimeHelper, and the
        // event name unBindSubAccount.
        Map<String, String> params = UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceEventParams(deviceId, DateTimeHelper.formatDateTime(System.currentTimeMillis()), "unBindSubAccount", ""));
        OkHttp3Utils.getInstance().post(reqUrl, params, new JsonCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                ToastUtil.showError(getAttachActivity(), StringUtils.getString(R.string.failed_to_get_data));
            }

            @Override
            public void onSuccess(BaseBean bean) {
                unbindDevice(type, permissionStatus, deviceId);
            }
        });
    }

    /**
     * A shared device (permissionStatus not 0) is removed through delShareDevice; an owned one is
     * unbound through unBabyBindDevice. On success the thumbnail path is handed on, the device
     * leaves ownedDevices and the database, and the list, indicator, selection and moments are
     * rebuilt.
     */
    public final void unbindDevice(int type, int permissionStatus, String deviceId) {
        showLoading();// 显示加载
        String reqUrl;
        String jsonStr;
        if (permissionStatus != 0) {
            reqUrl = ServerConfig.getUrl("bind/bind/delShareDevice", 0);
            jsonStr = ChairRequestParams.delShareJson(deviceId, userUid);
        } else {
            reqUrl = ServerConfig.getUrl("bind/bind/unBabyBindDevice", 0);
            jsonStr = ChairRequestParams.unbindJson(deviceId, userUid, type);
        }
        OkHttp3Utils.getInstance().post(reqUrl, UrlParamUtil.toDataMap(jsonStr), new JsonCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                hideLoading();
                new StringBuilder().append("Error:").append(e.toString());
            }

            @Override
            public void onSuccess(BaseBean bean) {
                if (bean == null) {
                    ToastUtil.showError(getAttachActivity(), getAttachActivity().getResources().getString(R.string.failed_to_get_data));
                    hideLoading();
                    return;
                }
                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(getAttachActivity(), true, true);
                } else if (1 == bean.getIs_success()) {
                    if (permissionStatus == 0) {
                        ToastUtil.showSuccess(getAttachActivity(), getAttachActivity().getResources().getString(R.string.doorbell_unbind_successful));
                        com.blankj.utilcode.util.j_2.l(SimThumbnailUtils.getThumbnailFilePath(getAttachActivity(), type, deviceId));
                    } else {
                        com.blankj.utilcode.util.j_2.l(SimThumbnailUtils.getThumbnailFilePath(getAttachActivity(), type, deviceId));
                        ToastUtil.showSuccess(getAttachActivity(), getAttachActivity().getResources().getString(R.string.device_delete_successful));
                    }
                    ListIterator<DeviceInfoEntity> ownedIterator = ownedDevices.listIterator();
                    while (ownedIterator.hasNext()) {
                        DeviceInfoEntity ownedDevice = ownedIterator.next();
                        if (TextUtils.equals(ownedDevice.deviceId, deviceId)) {
                            //删除拥有设备列表中的缓存
                            ownedIterator.remove();
                            //删除数据库
                            DeviceDbUtils.delete(hostActivity, ownedDevice);
                            break;
                        }
                    }
                    // 重新筛选展示的设备
                    filterShowDevice(babyPosition);
                    chairAdapter.updateDevices(showDevices);
                    // As in initData, the baby index doubles as the device position when it is in
                    // range.
                    recycleView.smoothScrollToPosition(showDevices.size() > babyPosition ? babyPosition : 0);
                    if (!showDevices.isEmpty()) {
                        // Hides the indicator first; refreshIndicator shows it again only in mode
                        // 0 with two or more devices.
                        circleIndicator.setVisibility(View.GONE);
                        refreshIndicator(showDevices, babyPosition);
                        recycleView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        showEmptyContent();
                    }
                    updateSelectedDevice();
                    loadWonderfulMoments();
                } else {
                    ToastUtil.showErrorCode(getAttachActivity(), bean.getIs_success());
                }
                // Reached on every parsed response except null, which hides the loading dialog
                // above.
                hideLoading();
            }
        });
    }

    /**
     * Returns an empty list when there is no comma, so single ids need separate equality checks.
     * The TreeSet removes duplicates and sorts: "C,A,C" gives [A,C]. A trailing comma adds
     * nothing, since split drops trailing empty strings.
     */
    public List<String> splitDeviceIds(String deviceIds) {
        List<String> babyDevices = new ArrayList<>();
        if (deviceIds.contains(",")) {
            String[] eSplits = deviceIds.split(",");
            // 使用TreeSet防止重复ID缓存
            babyDevices.addAll(new TreeSet<>(Arrays.asList(eSplits)));
        }
        return babyDevices;
    }

    /**
     * Updates selectedDeviceId only for a chair-type entry at a valid position, then refreshes the
     * moments area.
     */
    public final void updateSelectedDevice() {
        if (showDevices.size() > currentPosition) {
            DeviceInfoEntity device = showDevices.get(currentPosition);
            if (device.deviceType == 22) {
                selectedDeviceId = device.deviceId;
            }
        }
        showContentViews();
    }

    /**
     * Shows the clip strip when clips exist. The liked header and layout stay visible in both
     * cases, and only the strip and the placeholder image swap.
     */
    private void showContentViews() {
        if (!dayClips.isEmpty()) {
            likeImageNone.setVisibility(View.GONE);
            wonderfulMomentView.setVisibility(View.VISIBLE);
            mainLikeLayout.setVisibility(View.VISIBLE);
            likedTextView.setVisibility(View.VISIBLE);
        } else {
            showEmptyViews();
        }
    }

    private void showEmptyViews() {
        likeImageNone.setVisibility(View.VISIBLE);
        wonderfulMomentView.setVisibility(View.GONE);
        mainLikeLayout.setVisibility(View.VISIBLE);
        likedTextView.setVisibility(View.VISIBLE);
    }

    private void notifyChairAdapter() {
        if (chairAdapter != null) {
            chairAdapter.refreshAll();
        }
    }

    private void updateScrollProgress(float ratio) {
        circleIndicator.setProgress(ScreenUtils.toProgress(ratio));
    }

    /**
     * Passes the position together with the device count, so the indicator draws one dot per shown
     * device.
     */
    public final void showIndicatorAt(List<DeviceInfoEntity> showDevices, int position) {
        circleIndicator.setVisibility(View.VISIBLE);
        circleIndicator.setCurrent(position, showDevices.size());
    }

    // 当前宝宝没有餐椅设备
    public void showEmptyContent() {
        recycleView.setVisibility(View.GONE);
        circleIndicator.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        TextView contentTextview = emptyView.findViewById(R.id.emptyContentTv);
        TextView tipsTextview = emptyView.findViewById(R.id.emptyTipsTv);
        contentTextview.setText("该宝宝暂无餐椅设备");
        tipsTextview.setText("您可在“我的-我的宝宝”信息中修改并添加餐椅设备");
    }

    @Override
    public void onDetach() {
        // Closes both dialogs if they exist, swallowing an IllegalStateException from that step.
        // It then unregisters this fragment from the default EventBus and clears the logout
        // listener set in initData.
        super.onDetach();
        try {
            if (noticeDialog != null) {
                noticeDialog.x2();
            }
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (IllegalStateException e) {
            new StringBuilder().append("onDestroy出现异常").append(e.getMessage());
        }
        EventBus.getDefault().u(this);
        BaseApplication.getInstance().setLogoutListener(null);
    }
}
