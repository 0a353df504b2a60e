/*
 * Drives the home screen for one high chair camera. It reads the camera, the permission data, the
 * baby birthday and the bound device ids from the launch extras. It then fills a thumbnail, the
 * last meal duration and times, recommended recipes and liked clips. initData writes to views that
 * initView looks up, so it relies on initView having run first. Each onResume starts autoRefresh,
 * whose listener refreshAll fires three independent requests whose callbacks update only their own
 * views. Clicks open the live, report, playback, settings, recipe and clip screens; live and
 * playback are gated by the flags that parsePermission computes.
 */
package com.bridarex.chair.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.google.gson.Gson;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.DayClipsDetailsBean;
import com.bridarex.baselib.bean.SetPermissionBean;
import com.bridarex.baselib.database.DeviceDbUtils;
import com.bridarex.baselib.database.entity.DeviceInfoEntity;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.SimThumbnailUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.SpUtils;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.BitmapUtil;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.chair.R;
import com.bridarex.chair.bean.ChairMealReportBean;
import com.bridarex.chair.bean.ChairRecipesBean;
import com.bridarex.chair.widget.MultiImageLayout;
import com.bridarex.device.activity.MyLikeVideoPlayActivity;
import com.bridarex.device.bean.BabyMarvellousBean;
import com.bridarex.device.x5web.X5WebLauncher;

import app.chair.adapter.RecipesAdapter;
import app.config.ServerConfig;
import app.camera.stream.StreamClient;

import com.tutk.utils.LogUtils;

import kotlin.Unit;

import com.alibaba.android.arouter.launcher.ARouter;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import ui.common.SpacingItemDecoration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;

import app.reminder.KeyValueCell;
import app.reminder.SnapshotEvent;
import app.reminder.KeyValueSlot;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 描述：高脚椅首页
 *
 */
public class ChairMainActivity extends BaseActivity2 implements TitleLayout.OnLeftViewClickListener, TitleLayout.OnRightViewClickListener {

    /**
     * Passed to ChairLiveActivity.start; onActivityResult accepts a new device name only for this
     * code together with RESULT_OK.
     */
    public static final int REQUEST_CODE_UPDATE_TITLE = 291;
    /**
     * Read from the preference key "USERUID" in initData; loadMarvellousInfo sends no request
     * while this is empty.
     */
    public String userUid = "";
    public TextView titleView;
    public SmartRefreshLayout refreshLayout;
    /**
     * Parcelled camera from the launch extras; getUid() supplies the title, and
     * getDeviceNickname() keys both the thumbnail file and the stored thumbnail date.
     */
    public MyCamera camera;
    /**
     * Sent with the meal report, clip and settings requests; loadMealReport returns without a
     * request while this is empty.
     */
    public String deviceId = "";
    public String deviceName = "";
    /**
     * Zero grants both live and playback in parsePermission; any other value leaves the decision
     * to settings and the device version.
     */
    public int permissionStatus; // 权限
    /**
     * JSON that parsePermission reads into SetPermissionBean; it is also forwarded unchanged to
     * the live and report screens.
     */
    public String settings;// 设置
    public String babyBirthDay = "";
    /**
     * Holds either one device id or a comma-separated list of ids, which isBoundDevice compares
     * with deviceId.
     */
    public String babyBindDeviceId = "";

    public ImageView thumbView;
    public TextView reportUpdateTimeView;
    public TextView mealUpdateTimeView;
    public TextView startHourView;
    public TextView startMinuteView;
    public TextView endHourView;
    public TextView endMinuteView;
    /**
     * Receives the styled duration text that showDuration builds.
     */
    public TextView lastMealView;

    public MultiImageLayout wonderfulMomentLayout;
    public ImageView likeImageNone;
    public ConstraintLayout mainLikeLayout;
    public TextView mineLikedView;
    /**
     * Clips shown in the liked-moments strip; loadMarvellousInfo refills it, and updateLikeLayout
     * reads its size to choose between the strip and the empty image.
     */
    public final List<DayClipsDetailsBean> dayClipsList = new ArrayList<>();

    public RecyclerView recipesRecyclerView;
    public RelativeLayout recommendedDishesLayout;
    public RelativeLayout withoutBindBabyLayout;
    public RelativeLayout sixTipsLayout;
    public TextView recipesTopView;
    public TextView recipesBottomView;
    public ImageView recipesImageView;
    /**
     * Filled by loadRecipes; a click on the recipes card opens the list article of the first
     * element, so the click does nothing while the list is empty.
     */
    public final List<ChairRecipesBean.DataBean> recipesList = new ArrayList<>();
    /**
     * Both flags start false and are set only by parsePermission, so without launch extras live
     * and playback are refused.
     */
    public boolean hasLivePermission;
    public boolean hasPlaybackPermission;

    @Override
    public int getLayoutId() {
        return R.layout.chair_activity_main;
    }

    @Override
    public boolean needEventBus() {
        return true;
    }

    @Override
    public void initData() {
        super.initData();

        userUid = SpUtils.getString(this, "USERUID");
        // Turns on debug logging for the stream client and for LogUtils each time this screen
        // initialises.
        StreamClient.setDebugLog(true, "");
        LogUtils.setDebugMode(true);
        // Every launch field is read only when extras exist; otherwise each field keeps its
        // initial value.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            camera = bundle.getParcelable("camera");
            deviceId = bundle.getString("deviceId");
            // The title comes from the camera uid, not from a name extra; onActivityResult can
            // later replace it.
            deviceName = camera.getUid();
            permissionStatus = bundle.getInt("permissionStatus");
            settings = bundle.getString("settings");
            babyBirthDay = bundle.getString("babyBirthDay");
            babyBindDeviceId = bundle.getString("babyBindDeviceId");
            // 解析权限
            parsePermission(permissionStatus, settings, camera.getDeviceVersion());
        }
        // Runs after the extras block, so titleView must already have been found by initView.
        titleView.setText(deviceName);
        titleView.setSelected(true);

        // 显示缩略图
        if (camera != null) {
            // The file path depends on the online status and the nickname; checkThumbnailFile
            // reports validity through a callback, and loadThumbnail then decodes the file or
            // shows the default chair picture.
            String thumbPath = SimThumbnailUtils.getThumbnailFilePath(mActivity, camera.getOnlineStatus(), camera.getDeviceNickname());
            SimThumbnailUtils.checkThumbnailFile(thumbPath, valid -> loadThumbnail(thumbPath, valid));

            // 判断更新日期，跨天就要清除缩略图的显示日期
            String time = SpUtils.getString(mActivity, camera.getDeviceNickname());
            // Only a non-empty stored value that differs from DateTimeHelper.getTodayDate() is
            // reset to an empty string; an empty value is left alone.
            if (!TextUtils.isEmpty(time)) {
                if (!TextUtils.equals(time, DateTimeHelper.getTodayDate())) {
                    SpUtils.putString(mActivity, camera.getDeviceNickname(), "");
                }
            }
        }

    }

    /**
     * Outcomes: a status of 0 allows both. A non-zero status with settings allows live only when
     * realVideo is 0, and JSON that parses to null leaves the live flag unchanged. A non-zero
     * status with empty settings refuses live. For a non-zero status, playback is allowed only
     * when deviceVersion is exactly "0". Example: status 1, realVideo 1 and version "0" give live
     * false and playback true.
     */
    public final void parsePermission(int permissionStatus, String settings, String deviceVersion) {
        if (permissionStatus != 0) {
            if (!TextUtils.isEmpty(settings)) {
                Gson gson = new Gson();
                SetPermissionBean setPermission = gson.fromJson(this.settings, SetPermissionBean.class);
                if (setPermission != null) {
                    hasLivePermission = setPermission.getRealVideo() == 0;
                }
            } else {
                hasLivePermission = false;
            }
            hasPlaybackPermission = deviceVersion.equals("0");
        } else {
            hasLivePermission = true;
            hasPlaybackPermission = true;
        }
    }

    @Override
    public void initView() {
        super.initView();
        titleView = findViewById(R.id.title_tv);
        refreshLayout = findViewById(R.id.refreshLayout);
        // Only pull-to-refresh is enabled; its listener reloads the meal report, recipes and liked
        // clips in one go.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setOnRefreshListener(this::refreshAll);

        // 缩略图
        thumbView = findViewById(R.id.iv_thumb);
        reportUpdateTimeView = findViewById(R.id.chair_main_report_update_time_tv);
        mealUpdateTimeView = findViewById(R.id.chair_main_meal_update_time_tv);
        startHourView = findViewById(R.id.startHou);
        startMinuteView = findViewById(R.id.startMin);
        endHourView = findViewById(R.id.endHou);
        endMinuteView = findViewById(R.id.endMin);
        lastMealView = findViewById(R.id.last_meal_tv);
        // Shows the "- -" placeholder until a meal report supplies a duration.
        showDuration(0);

        // 推荐食谱
        recipesRecyclerView = findViewById(R.id.recipes_rv);
        recommendedDishesLayout = findViewById(R.id.recommendedDishesLayout);
        withoutBindBabyLayout = findViewById(R.id.withoutBindBabyLayout);
        sixTipsLayout = findViewById(R.id.six_tips);
        recipesTopView = findViewById(R.id.recipesTopTv);
        recipesBottomView = findViewById(R.id.recipesBottomTv);
        recipesImageView = findViewById(R.id.recipesIv);

        // 关注精彩片段
        wonderfulMomentLayout = findViewById(R.id.wonderful_moment_view);
        likeImageNone = findViewById(R.id.like_image_none);
        mainLikeLayout = findViewById(R.id.mainLikeLayout);
        mineLikedView = findViewById(R.id.tv_mine_liked);

        // recyclerview初始化
        initRecyclerView();

        // Clicks on these ids reach onClick, which dispatches on the view id.
        setClickViews(R.id.title_iv_back, R.id.title_iv_setting, R.id.enter_chair_live, R.id.enter_chair_report, R.id.enter_chair_playback
                , R.id.recipesLayout, R.id.withoutBindBabyLayout, R.id.tv_mine_liked_all);
    }

    public final void initRecyclerView() {
        // Recipes scroll sideways; the snap helper added below settles the card nearest the centre
        // after a fling.
        recipesRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        // 添加间距
        SpacingItemDecoration spacingItemDecoration = new SpacingItemDecoration(
                SizeUtils.dp2px(8.0F), 0,
                SizeUtils.dp2px(14.0F), SizeUtils.dp2px(14.0F), SizeUtils.dp2px(14.0F), SizeUtils.dp2px(18.0F),
                false);
        recipesRecyclerView.addItemDecoration(spacingItemDecoration);
        // 滑动吸附
        new androidx.recyclerview.widget.LinearSnapHelper().attachToRecyclerView(recipesRecyclerView);
    }

    @Override
    public void onRightViewClick(View view) {
        // Sticky posting keeps the camera event available to subscribers that register after this
        // post; the settings icon branch in onClick sends the same event and bundle.
        EventBus.getDefault().postSticky(new KeyValueCell("myCamera", camera));
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putString("deviceName", deviceName);
        bundle.putInt("permissionStatus", permissionStatus);
        ActivityNavigator.openActivity(this, ChairSettingActivity.class, bundle);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int i = view.getId();
        if (i == R.id.title_iv_back) { // 返回
            this.onBackPressed();

        } else if (i == R.id.title_iv_setting) { // 设置
            EventBus.getDefault().postSticky(new KeyValueCell("myCamera", camera));
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            bundle.putString("deviceName", deviceName);
            bundle.putInt("permissionStatus", permissionStatus);
            ActivityNavigator.openActivity(this, ChairSettingActivity.class, bundle);

        } else if (i == R.id.enter_chair_live) { // 直播
            // Live and playback check the flags from parsePermission; the report screen opens
            // without a check and receives the raw status and settings instead.
            if (hasLivePermission) {
                // Passes REQUEST_CODE_UPDATE_TITLE, the code onActivityResult checks before taking
                // a new device name.
                ChairLiveActivity.start(mActivity, camera, settings, REQUEST_CODE_UPDATE_TITLE);
            } else {
                ToastUtil.showDefault(mActivity, mActivity.getResources().getString(R.string.share_accout_no_permission));
            }
        } else if (i == R.id.enter_chair_report) { // 报告
            ChairReportActivity.start(mActivity, camera, permissionStatus, settings);

        } else if (i == R.id.enter_chair_playback) { // 回放
            if (hasPlaybackPermission) {
                ChairPlaybackActivityV2.start(this, camera);
            } else {
                ToastUtil.showDefault(mActivity, mActivity.getResources().getString(R.string.share_accout_no_permission));
            }
        } else if (i == R.id.recipesLayout) { // 推荐食谱
            // The size check keeps get(0) from failing before loadRecipes has filled the list.
            if (recipesList.size() > 0) {
                X5WebLauncher.openUrl(mActivity, recipesList.get(0).getListArticle());
            }
        } else if (i == R.id.tv_mine_liked_all) { // 关注精彩片段
            // The type 22 passed here is the same value the snapshot handler requires of the
            // stored device.
            MyLikeWonderfulActivity.startForDevice(mActivity, 22, "CHAIR", deviceId);
        }
    }

    @Override
    public void onLeftViewClick(View view) {
        this.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After super.onBackPressed, a non-sticky "NeedRefresh" event goes to current subscribers,
        // and then ActivityNavigator finishes this activity.
        EventBus.getDefault().post(new KeyValueSlot("NeedRefresh", null));
        ActivityNavigator.finishActivity(this);
    }


    /**
     * The start time in seconds is multiplied by 1000, formatted as "HH:mm" and parsed back, which
     * drops the date so that it compares with the window bounds as a time of day. The windows are
     * open intervals: breakfast 06:00–09:00, lunch 11:00–13:00, supper 17:00–20:00, and anything
     * else is a snack. Example: 07:30 gives breakfast, 12:00 gives lunch, and exactly 09:00 gives
     * snack because both comparisons are strict.
     */
    public final String getMealTypeName(ChairMealReportBean.DataBean.MealTimeBean timeBean) {
        // 用餐开始时间（只取时分）
        long dateFormat = TimeUtils.string2Millis(
                TimeUtils.millis2String(timeBean.getStartTime() * 1000L, "HH:mm"), "HH:mm"
        );

        // The bounds are parsed with the same "HH:mm" pattern so that they share the base day of
        // the parsed start time.
        long breakfastStart = TimeUtils.string2Millis("06:00", "HH:mm");
        long breakfastEnd = TimeUtils.string2Millis("09:00", "HH:mm");
        long lunchStart = TimeUtils.string2Millis("11:00", "HH:mm");
        long lunchEnd = TimeUtils.string2Millis("13:00", "HH:mm");
        long supperStart = TimeUtils.string2Millis("17:00", "HH:mm");
        long supperEnd = TimeUtils.string2Millis("20:00", "HH:mm");

        if (dateFormat > breakfastStart && dateFormat < breakfastEnd) {
            return mActivity.getResources().getString(R.string.chair_meal_type_breakfast);

        } else if (dateFormat > lunchStart && dateFormat < lunchEnd) {
            return mActivity.getResources().getString(R.string.chair_meal_type_lunch);

        } else if (dateFormat > supperStart && dateFormat < supperEnd) {
            return mActivity.getResources().getString(R.string.chair_meal_type_supper);

        } else {
            return mActivity.getResources().getString(R.string.chair_meal_type_snack);
        }
    }

    public final void loadMealReport() {
        if (TextUtils.isEmpty(deviceId)) return;

        // The request carries the current date-time from ScreenUtils and today's date as
        // yyyy-MM-dd, alongside deviceId.
        String clickTime = ScreenUtils.getCurrentDateTime();
        String dayTime = TimeUtils.getNowString(
                TimeUtils.getSafeDateFormat("yyyy-MM-dd")
        );
        String url = ServerConfig.getServerPath("bind/bind/getMealReport", 0);
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("clickTime", clickTime);
        params.put("mealDayTime", dayTime);
        OkHttp3Utils.getInstance().postSigned(url, params, new JsonCallback<ChairMealReportBean>() {
            @Override
            public void onError(Call call, IOException e) {
                // Failures also end the refresh indicator; these two callbacks are the only places
                // in this screen that call finishRefresh.
                refreshLayout.finishRefresh();
            }

            @Override
            public void onSuccess(ChairMealReportBean bean) {
                refreshLayout.finishRefresh();
                // A code of 500713 sends the user to the login screen, 1 means success, and any
                // other code is shown through ToastUtil.showErrorCode.
                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (bean.getIs_success() == 1) {
                    // On success, the duration and meal list from data go to showDuration and
                    // showMealTimes; showMealTimes reads list.size(), so it needs a list, empty or
                    // not.
                    int lastDuration = bean.getData().getLastDuration();
                    showDuration(lastDuration);
                    List<ChairMealReportBean.DataBean.MealTimeBean> mealTime = bean.getData().getMealTime();
                    showMealTimes(mealTime);
                } else {
                    ToastUtil.showErrorCode(mActivity, bean.getIs_success());
                }
            }
        });
    }


    public final void loadMarvellousInfo() {
        if (TextUtils.isEmpty(userUid)) return;

        String url = ServerConfig.getServerPath("event/marvellous/v3/getMarvellousInfo", 0);
        // Parameters come from DeviceRequestParams.buildPagedDeviceParams with the arguments 1 and
        // 10, plus the user and device ids.
        Map<String, String> params = DeviceRequestParams.buildPagedDeviceParams(1, 10, userUid, deviceId);
        OkHttp3Utils.getInstance().getSigned(url, params, new JsonCallback<BabyMarvellousBean>() {
            @Override
            public void onError(Call call, IOException e) {
                // A network failure hides the loading state and switches the section to the empty
                // image.
                ChairMainActivity.this.hideLoading();
                showEmptyLikeLayout();
            }

            @Override
            public void onSuccess(BabyMarvellousBean bean) {
                ChairMainActivity.this.hideLoading();
                // A null body shows a toast and returns before any layout change.
                if (bean == null) {
                    ToastUtil.showError(mActivity, StringUtils.getString(R.string.failed_to_get_data));
                    return;
                }
                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);

                } else if (bean.getIs_success() == 1) {
                    if (bean.getData() != null && bean.getData().getData() != null) {
                        if (bean.getData().getData().size() > 0) {
                            // Old clips are dropped only when the new response has at least one
                            // group, so an empty response leaves the previous list in memory.
                            dayClipsList.clear();
                            for (int i = 0; i < bean.getData().getData().size(); i++) {
                                // The check runs before each group and adds the whole group, so
                                // the total can pass three. Example: groups of 2 and 5 give 7
                                // clips, and a third group is then skipped.
                                if (dayClipsList.size() >= 3) break;
                                dayClipsList.addAll(convertInfoToClips(bean.getData().getData().get(i).getInfo()));
                            }
                            // The strip is filled first, and then visibility is set from the list
                            // size.
                            showDayClips(dayClipsList);
                            updateLikeLayout();
                        } else {
                            showEmptyLikeLayout();
                        }
                    } else {
                        showEmptyLikeLayout();
                    }
                } else {
                    showEmptyLikeLayout();
                }
                // Runs for every non-null response and sets visibility from dayClipsList alone.
                updateLikeLayout();
            }
        });
    }

    /**
     * Copies each info entry field by field into a new list; null or empty input returns an empty
     * list.
     */
    public final List<DayClipsDetailsBean> convertInfoToClips(List<BabyMarvellousBean.DataBeanX.DataBean.InfoBean> response) {
        List<DayClipsDetailsBean> temp = new ArrayList<>();
        if (response == null || response.size() <= 0) return temp;
        for (int i = 0; i < response.size(); i++) {
            BabyMarvellousBean.DataBeanX.DataBean.InfoBean infoBean = response.get(i);
            DayClipsDetailsBean dm = new DayClipsDetailsBean();
            dm.setBabyId(infoBean.getBabyId());
            dm.setDeviceId(infoBean.getDeviceId());
            dm.setStatus(infoBean.getStatus());
            dm.setUserId(infoBean.getUserId());
            dm.setThumbnail(infoBean.getThumbnail());
            dm.setImg(infoBean.getImg());
            if (TextUtils.isEmpty(infoBean.getVideo())) {
                // Example: a thumbnail ending in "/clip/snap.jpg" yields "/clip.mp4"; a thumbnail
                // without "/snap.jpg" is used unchanged as the video address.
                dm.setVideo(infoBean.getThumbnail().replace(
                        "/snap.jpg", ".mp4"));
            } else {
                dm.setVideo(infoBean.getVideo());
            }
            dm.setSecretName(infoBean.getSecretName());
            dm.setPermission(infoBean.getPermissionStatus());
            temp.add(dm);
        }
        return temp;
    }

    public final void showDayClips(List<DayClipsDetailsBean> list) {
        // false and 0f are passed as given; item taps open a viewer, and like taps have no effect.
        wonderfulMomentLayout.setImageViewDataFromHome(false, 0f, list, new MultiImageLayout.OnItemActionListener() {
            @Override
            public void onItemClick(DayClipsDetailsBean recordInfo, boolean isVideo, int position) {
                Bundle bundle3 = new Bundle();
                bundle3.putString("selectUrl", recordInfo.getImg());
                bundle3.putString("selectIds", recordInfo.getBabyId());
                bundle3.putString("deviceId", recordInfo.getDeviceId());
                bundle3.putInt("deviceType", 22);
                bundle3.putString("videoUrl", recordInfo.getVideo());
                bundle3.putInt("permissionStatus", recordInfo.getPermission());
                bundle3.putString("EventName", recordInfo.getThumbnail());
                // Status "1" is sent when the clip's status is "1" or it has a like id; otherwise
                // its own status is passed on.
                if ("1".equals(recordInfo.getStatus()) || !TextUtils.isEmpty(recordInfo.getLikeId())) {
                    bundle3.putString("status", "1");
                } else {
                    bundle3.putString("status", recordInfo.getStatus());
                }
                bundle3.putString("flag", "moment");
                bundle3.putString("createTime", recordInfo.getCreateTime());

                // Videos open MyLikeVideoPlayActivity; pictures go through the ARouter path with
                // slide-in transitions, carrying the same bundle.
                if (isVideo) {
                    ActivityNavigator.startActivity(mActivity, MyLikeVideoPlayActivity.class, bundle3);
                } else {
                    ARouter.getInstance().build("/baby_pro/BabyProEveryDayClipsPicActivity")
                            .withTransition(com.bridarex.device.R.anim.push_left_in, com.bridarex.device.R.anim.push_left_out)
                            .with(bundle3)
                            .navigation(mActivity);
                }
            }

            @Override
            public void onLikeClick(DayClipsDetailsBean recordInfo, boolean isVideo, int position, boolean isLike) {
            }
        });
    }

    /**
     * A non-empty list hides the empty image and shows the strip together with its section and the
     * "all" link.
     */
    private void updateLikeLayout() {
        if (dayClipsList.size() > 0) {// 有关注的精彩片段
            likeImageNone.setVisibility(View.GONE);
            wonderfulMomentLayout.setVisibility(View.VISIBLE);
            mainLikeLayout.setVisibility(View.VISIBLE);
            mineLikedView.setVisibility(View.VISIBLE);
        } else {
            showEmptyLikeLayout();
        }
    }

    /**
     * The section and the "all" link stay visible, so the full liked list can still be opened;
     * only the strip is swapped for the placeholder image.
     */
    private void showEmptyLikeLayout() {
        likeImageNone.setVisibility(View.VISIBLE);
        wonderfulMomentLayout.setVisibility(View.GONE);
        mainLikeLayout.setVisibility(View.VISIBLE);
        mineLikedView.setVisibility(View.VISIBLE);
    }

    /**
     * The value is treated as minutes: numbers are drawn at 22 in bold black and units at 12 in
     * gray. Examples: 0 gives "- - 分", 45 gives "45 分", 120 gives "2 时", and 135 gives "2 时 15 分".
     */
    public final void showDuration(int in) {
        if (in == 0) {
            // 未获取到数值
            SpanUtils.with(lastMealView)
                    .append("- -")
                    .setFontSize(22, true)
                    .setForegroundColor(getResources().getColor(R.color.basis_black))
                    .setBold()
                    .append(" 分")
                    .setFontSize(12, true)
                    .setForegroundColor(getResources().getColor(R.color.personal_text_gray_color))
                    .create();
        } else {
            if (in < 60) {
                // 在不足一个小时的情况
                SpanUtils.with(lastMealView)
                        .append("" + in)
                        .setFontSize(22, true)
                        .setForegroundColor(getResources().getColor(R.color.basis_black))
                        .setBold()
                        .append(" 分")
                        .setFontSize(12, true)
                        .setForegroundColor(getResources().getColor(R.color.personal_text_gray_color))
                        .create();
            } else {
                // 或许是整点数或存在分钟数或小时数
                int b = in % 60;
                // A remainder of 0 means whole hours, so the minutes part is omitted.
                if (b == 0) {
                    // 只存在小时数
                    SpanUtils.with(lastMealView)
                            .append("" + in / 60)
                            .setFontSize(22, true)
                            .setForegroundColor(getResources().getColor(R.color.basis_black))
                            .setBold()
                            .append(" 时")
                            .setFontSize(12, true)
                            .setForegroundColor(getResources().getColor(R.color.personal_text_gray_color))
                            .create();
                } else {
                    // 既有小时，又有分钟数
                    SpanUtils.with(lastMealView)
                            .append("" + in / 60)
                            .setFontSize(22, true)
                            .setForegroundColor(getResources().getColor(R.color.basis_black))
                            .setBold()
                            .append(" 时 ")
                            .setFontSize(12, true)
                            .setForegroundColor(getResources().getColor(R.color.personal_text_gray_color))
                            .append(b + "")
                            .setFontSize(22, true)
                            .setForegroundColor(getResources().getColor(R.color.basis_black))
                            .setBold()
                            .append(" 分")
                            .setFontSize(12, true)
                            .setForegroundColor(getResources().getColor(R.color.personal_text_gray_color))
                            .create();
                }
            }
        }
    }

    /**
     * @param list 起始时间，结束时间 展示
     */
    @SuppressLint("StringFormatInvalid")
    public final void showMealTimes(List<ChairMealReportBean.DataBean.MealTimeBean> list) {
        // Only the first element of the list is displayed; any later meals are ignored.
        if (list.size() > 0) {
            ChairMealReportBean.DataBean.MealTimeBean mealTimeBean = list.get(0);
            // Times arrive in seconds and are multiplied by 1000 for TimeUtils; a value of 0 or
            // less counts as absent.
            if (mealTimeBean.getStartTime() > 0) { // 存在开始时间个时间数值的情况
                startHourView.setText(TimeUtils.millis2String(
                        mealTimeBean.getStartTime() * 1000L, "HH"));
                startMinuteView.setText(TimeUtils.millis2String(
                        mealTimeBean.getStartTime() * 1000L, "mm"));
                // An end time is shown only together with a start time; without a start, both
                // pairs show "--".
                if (mealTimeBean.getEndTime() > 0) {
                    endHourView.setText(TimeUtils.millis2String(
                            mealTimeBean.getEndTime() * 1000L, "HH"));
                    endMinuteView.setText(TimeUtils.millis2String(
                            mealTimeBean.getEndTime() * 1000L, "mm"));
                } else {
                    endHourView.setText("--");
                    endMinuteView.setText("--");
                }
            } else { // 不存在开始时间和结束时间的情况
                startHourView.setText("--");
                startMinuteView.setText("--");
                endHourView.setText("--");
                endMinuteView.setText("--");
            }

            // The report line uses the end time as "HH:mm" inside the
            // chair_report_today_update_time format string.
            if (mealTimeBean.getEndTime() > 0) { // 报告更新时间
                String time = TimeUtils.millis2String(mealTimeBean.getEndTime() * 1000L, "HH:mm");
                reportUpdateTimeView.setText(
                        String.format(mActivity.getResources().getString(R.string.chair_report_today_update_time), time));
            } else {
                reportUpdateTimeView.setText(
                        mActivity.getResources().getString(R.string.chair_report_today_empty));
            }

            // The meal line combines the meal type from getMealTypeName with the start time as
            // "HH:mm".
            if (mealTimeBean.getStartTime() > 0) { // 记录最近的一餐的开始时间
                mealUpdateTimeView.setText(
                        String.format(mActivity.getResources().getString(R.string.chair_playback_today_update_time),
                                getMealTypeName(mealTimeBean),
                                TimeUtils.millis2String(mealTimeBean.getStartTime() * 1000L, "HH:mm")));
            } else {
                mealUpdateTimeView.setText(
                        mActivity.getResources().getString(R.string.chair_playback_today_empty));
            }
        } else {
            // An empty list resets every time view and both update lines to their placeholders.
            startHourView.setText("--");
            startMinuteView.setText("--");
            endHourView.setText("--");
            endMinuteView.setText("--");
            reportUpdateTimeView.setText(
                    mActivity.getResources().getString(R.string.chair_report_today_empty));
            mealUpdateTimeView.setText(
                    mActivity.getResources().getString(R.string.chair_playback_today_empty));
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void DeviceFragmentRetrieveVideosMessageEvent(SnapshotEvent event) {
        // Looks up the stored device by the event's id; a device that is not stored gives null and
        // the event is ignored.
        DeviceInfoEntity deviceEntity = DeviceDbUtils.getDevice(mActivity, event.getDeviceId());
        // Only this screen's device, stored with type 22, passes this check.
        if (deviceEntity != null && 22 == deviceEntity.deviceType
                && TextUtils.equals(event.getDeviceId(), deviceId)) {
            // The event image is decoded and then validated asynchronously; showThumbnailBitmap
            // draws it or the default picture.
            Bitmap checkSnapShot = ScreenUtils.decodeBitmap(event.getImage());
            SimThumbnailUtils.checkBitmapValid(checkSnapShot, (valid) -> showThumbnailBitmap(checkSnapShot, valid));
        }
    }

    /**
     * Returns Unit.INSTANCE so that it can serve as the callback of the Kotlin validity check.
     */
    public final Unit showThumbnailBitmap(Bitmap bitmap, Boolean valid) {
        if (valid) {
            thumbView.setImageBitmap(bitmap);
        } else {
            // Uses the same default drawable and arguments as loadThumbnail for an invalid image.
            Bitmap defaultBitmap = BitmapUtil.decodeResource(
                    com.bridarex.baselib.R.drawable.bg_big_chair_square, 960, 540);
            thumbView.setImageBitmap(defaultBitmap);
        }
        return Unit.INSTANCE;
    }

    /**
     * A null bitmap leaves the current image in place.
     */
    public final Unit setThumbnail(Bitmap bitmap) {
        if (bitmap != null) {
            thumbView.setImageBitmap(bitmap);
        }
        return Unit.INSTANCE;
    }

    public final Unit loadThumbnail(String path, Boolean valid) {
        if (valid) {
            // The file is read through SimThumbnailUtils, and setThumbnail draws the result.
            SimThumbnailUtils.getThumbnail(path, bitmap -> setThumbnail(bitmap));
        } else {
            Bitmap bitmap = BitmapUtil.decodeResource(com.bridarex.baselib.R.drawable.bg_big_chair_square, 960, 540);
            thumbView.setImageBitmap(bitmap);
        }
        return Unit.INSTANCE;
    }

    /**
     * The layout argument is not used; the three loads run independently and their callbacks can
     * finish in any order.
     */
    public final void refreshAll(RefreshLayout layout) {
        loadMealReport();
        loadRecipes();
        loadMarvellousInfo();
    }

    public final void loadRecipes() {
        // The age in months is clamped to 1..24 before sending. Example: a birthday 30 months ago
        // sends "24", and one under a month old sends "1".
        if (TextUtils.isEmpty(babyBirthDay)) return;
        int month = ScreenUtils.getAgeInMonths(babyBirthDay);
        if (month < 1) {
            month = 1;
        }
        if (month > 24) {
            month = 24;
        }
        String apiRequest = ServerConfig.getServerPath("order/meal/getArticleLists", 0);
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("month", String.valueOf(month));
        OkHttp3Utils.getInstance().postSigned(apiRequest, requestBody, new JsonCallback<ChairRecipesBean>() {

            @Override
            public void onError(Call call, IOException e) {
            }

            @Override
            public void onSuccess(ChairRecipesBean bean) {
                if (bean == null) {
                    ToastUtil.showError(mActivity, mActivity.getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                // Any code other than 1 is ignored without a message, and recipesList keeps its
                // previous content.
                if (1 == bean.getIs_success()) {
                    recipesList.clear();
                    recipesList.addAll(bean.getData());
                    showRecipes(recipesList);
                }
            }
        });
    }

    public final void showRecipes(List<ChairRecipesBean.DataBean> data) {
        // Three states: a bound device with recipes shows the list, a bound device without recipes
        // shows the tips view, and an unbound device shows the bind prompt.
        if (isBoundDevice(deviceId, babyBindDeviceId)) {// 当前设备是宝宝绑定的设备
            recommendedDishesLayout.setVisibility(View.VISIBLE);
            withoutBindBabyLayout.setVisibility(View.GONE);
            sixTipsLayout.setVisibility(View.GONE);
            if (data != null && data.size() > 0) { // 显示推荐食谱
                // A new adapter is built on each load; its click handler indexes into the same
                // list passed here.
                RecipesAdapter adapter = new RecipesAdapter(data);
                adapter.setOnItemClickListener((item, v, position) -> openRecipeArticle(data, item, v, position));
                recipesRecyclerView.setAdapter(adapter);
                recommendedDishesLayout.setVisibility(View.VISIBLE);
                withoutBindBabyLayout.setVisibility(View.GONE);
                sixTipsLayout.setVisibility(View.GONE);
            } else { // 没有推荐食谱
                recommendedDishesLayout.setVisibility(View.GONE);
                withoutBindBabyLayout.setVisibility(View.GONE);
                sixTipsLayout.setVisibility(View.VISIBLE);
            }
        } else { // 非宝宝绑定的设备
            recommendedDishesLayout.setVisibility(View.GONE);
            withoutBindBabyLayout.setVisibility(View.VISIBLE);
            sixTipsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A comma in str splits it into ids, and the TreeSet only removes duplicates before the
     * membership test. Example: "a,b,b" with deviceId "b" returns true. Without a comma, the ids
     * must be exactly equal.
     */
    public final boolean isBoundDevice(String deviceId, String str) {
        if (str.contains(",")) {
            String[] params = str.split(",");
            Set<String> names = new TreeSet<>(Arrays.asList(params));
            List<String> newArrayList = new ArrayList<>(names);
            return newArrayList.contains(deviceId);
        } else {
            return deviceId.equals(str);
        }
    }

    public final void openRecipeArticle(List data, BaseQuickAdapter adapter, View view, int position) {
        // The bounds check skips taps whose position is beyond the list.
        if (data.size() > position) {
            X5WebLauncher.openUrl(mActivity, ((ChairRecipesBean.DataBean) data.get(position)).getDetailArticle());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and RESULT_OK must match, and the intent must be non-null, before
        // the name changes.
        if (requestCode == REQUEST_CODE_UPDATE_TITLE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                deviceName = data.getStringExtra("deviceName");
                titleView.setText(deviceName);
                if (camera != null) {
                    // The new name is also stored as the camera uid, the same field initData reads
                    // for the title.
                    camera.setUid(deviceName);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // autoRefresh fires the refresh listener, so every resume, including the first, reloads
        // all three sections.
        refreshLayout.autoRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties both shared lists when the activity is destroyed.
        dayClipsList.clear();
        recipesList.clear();
    }

    /**
     * deviceId is taken from the camera nickname, and no name extra is sent, because initData
     * reads the title from the camera uid.
     */
    public static void start(Context context, MyCamera camera, int permissionStatus, String settings, String babyBirthDay, String babyBindDeviceId) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("camera", camera);
        bundle.putString("deviceId", camera.getDeviceNickname());
        bundle.putInt("permissionStatus", permissionStatus);
        bundle.putString("settings", settings);
        bundle.putString("babyBirthDay", babyBirthDay);
        bundle.putString("babyBindDeviceId", babyBindDeviceId);
        ActivityNavigator.startActivity(context, ChairMainActivity.class, bundle);
    }
}
