/*
 * Binds baby-chair device cards into a list, drawing each card's online label, battery icon, meal
 * times, recommended recipe or baby-binding hint, and a delete overlay. The device list is copied
 * into devices and handed to setNewData, and recipes is a copy, while babyInfos keeps the caller's
 * list reference. Every bind records its holder in holders under the layout position, so
 * showDeleteAt and hideAllDeleteButtons can toggle the overlay on rows already on screen.
 * selectedPosition lets rebinding restore the overlay. Enter clicks pass through jumpToLiveVideo,
 * which checks the network, clears the overlays and calls the listener.
 */
package app.adapter2;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.ClickUtils;
import com.blankj.utilcode.util.SPUtils;
import com.bridarex.baselib.bean.BabyInfoListRes;
import com.bridarex.baselib.database.entity.DeviceInfoEntity;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.SimThumbnailUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.chair.bean.ChairRecipesBean;
import com.bridarex.cn.aiothd.R;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * 宝宝椅设备列表适配器
 */
public class ChairDeviceAdapter extends BaseQuickAdapter<DeviceInfoEntity, BaseViewHolder> {

    /**
     * Backing list for the adapter. setDevices refills it and passes this same list to setNewData.
     * jumpToLiveVideo reads permissions from it by position.
     */
    public final List<DeviceInfoEntity> devices = new ArrayList<>();
    /**
     * Only the first entry is shown, on every card whose device matches a baby.
     */
    public final List<ChairRecipesBean.DataBean> recipes = new ArrayList<>();
    public final List<BabyInfoListRes.BabyInfoListResDetail> babyInfos;
    /**
     * Maps a layout position to the holder last bound there, so the delete overlay can be changed
     * without a full rebind.
     */
    public final Map<Integer, BaseViewHolder> holders = new HashMap<>();

    public ChairDeviceAdapter(List<DeviceInfoEntity> device,
                              List<BabyInfoListRes.BabyInfoListResDetail> babyInfoList,
                              List<ChairRecipesBean.DataBean> recipes) {
        super(R.layout.fragment_home_chair_item);
        this.recipes.clear();
        this.recipes.addAll(recipes);
        babyInfos = babyInfoList;
        setDevices(device);
    }


    public OnDeleteListener onDeleteListener;
    public OnJumpToLiveVideoListener onJumpToLiveVideoListener;
    /**
     * Position whose delete overlay is shown, or -1 for none. convert reads it on every bind, so
     * the overlay survives rebinding.
     */
    public int selectedPosition = -1;

    @Override
    public void convert(BaseViewHolder helper, DeviceInfoEntity item) {
        // Records the holder before the early returns below, so even a holder whose row is left
        // unbound can still be reached by the delete-overlay loops.
        holders.put(helper.getLayoutPosition(), helper);

        if (mContext != null) {
            // The row is sized to a 16:9 ratio. For example, the screen is 1080 px wide and 16dp is
            // 48px, the width is 1080 - 96 = 984 and the height is 984 * 9 / 16 = 553, because
            // integer division drops the fraction.
            int mScreenWidth = com.blankj.utilcode.util.ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(mContext, 16.0F) * 2;
            int height = mScreenWidth * 9 / 16;
            helper.itemView.getLayoutParams().height = height;
        }

        // The click lambdas below capture this value, so each click reports the position the row
        // had when it was bound.
        int position = helper.getLayoutPosition();

        if (devices.size() <= 0) return;
        if (item == null) return;

        bindBattery(helper, item);
        bindRecipeInfo(helper, item);
        bindRecipeLayout(helper, item);

        helper.addOnClickListener(R.id.recipesLayout);
        helper.addOnClickListener(R.id.recommendedDishesLayout);
        helper.addOnClickListener(R.id.withoutBindBabyLayout);
        // Keeps the overlay in step with selectedPosition, because a reused holder may still show
        // it from another row.
        helper.setVisible(R.id.rl_device_delete, position == selectedPosition);

        final TextView tvDeviceName = helper.getView(R.id.device_info_tv);
        final TextView tv = helper.getView(R.id.recipesTopTv);
        tv.setFocusable(true);
        tv.setSelected(true);
        tvDeviceName.setSelected(true);

        helper.setVisible(R.id.chairMealTimeLayout, true);
        // Devices that are not type 22 always show as offline. For type 22, online means
        // chairState == 1.
        boolean isOnline2 = false;

        // 被分享的设备
        boolean shared = item.shareStatus == 2;
        helper.setVisible(R.id.device_share_iv, shared);

        if (item.deviceType == 22) {
            helper.setVisible(R.id.chairBatteryIv, true);
            isOnline2 = item.chairState == 1;
        }

        // Density 0 asks for the drawable at the current screen density. Bounds must be set by
        // hand, because setCompoundDrawables, unlike its WithIntrinsicBounds variant, draws
        // nothing on a drawable whose bounds are empty.
        Drawable leftResId = mContext.getResources().getDrawableForDensity(R.drawable.home_device_online_selector, 0, null);
        leftResId.setBounds(0, 0, leftResId.getMinimumWidth(), leftResId.getMinimumHeight());
        String info = isOnline2 ? mContext.getResources().getString(R.string.home_device_online)
                : mContext.getResources().getString(R.string.home_device_offline);

        // Label rules: mealtime above 0 and online shows only the chairing text. Mealtime above 0
        // and offline shows the offline text followed by the name. Otherwise the online or offline
        // text is shown, then " | " and the name.
        if (item.chairMealTime > 0) {
            if (isOnline2) {
                tvDeviceName.setText(mContext.getResources().getString(R.string.home_device_chairing_offline));
            } else {
                tvDeviceName.setText(mContext.getResources().getString(R.string.home_device_offline) + " | " + item.deviceName);
            }
        } else {
            tvDeviceName.setText(info + " | " + item.deviceName);
        }
        tvDeviceName.setCompoundDrawables(leftResId, null, null, null);
        // Replaces the selected state set a few lines earlier, so the label's final selected state
        // follows isOnline2.
        tvDeviceName.setSelected(isOnline2);
        tvDeviceName.setFocusable(true);

        // Permission status 0 gets one enter label, and every other value gets the other.
        if (item.permissionStatus == 0) {
            ((TextView) helper.getView(R.id.enter_device)).setText(mContext.getString(R.string.home_device_enter));
        } else {
            ((TextView) helper.getView(R.id.enter_device)).setText(mContext.getString(R.string.home_device_sub_enter));
        }
        String eatNumberOfTimes = String.format(Locale.getDefault(), "已就餐%1$d分钟咯~", item.chairMealTime);
        helper.setText(R.id.mainChairMealTimes, eatNumberOfTimes);
        // The mealtime counter is hidden at 0 minutes, so the "0 minutes" text is never visible.
        helper.setVisible(R.id.mainChairMealTimes, item.chairMealTime > 0);

        bindMealDuration(helper.getView(R.id.mealDurationTv), item.chairLastMealTime);
        // 加载缩略图
        SimThumbnailUtils.showThumbnail(mContext, helper.getView(R.id.iv_thumb), item.deviceType, item.deviceId);

        // 进入直播
        ClickUtils.applySingleDebouncing(helper.getView(R.id.enter_device), v -> onEnterDeviceClick(position, helper, v));
        // The chair body and the enter button both lead to jumpToLiveVideo. Single debouncing
        // drops repeated taps that arrive too close together.
        ClickUtils.applySingleDebouncing(helper.getView(R.id.enter_chair_main), v -> onEnterChairMainClick(position, helper, v));
        ClickUtils.applySingleDebouncing(helper.getView(R.id.device_delete), v -> onDeleteClick(position, v));
        // The long press on the thumbnail goes to the adapter's item-child long-click listener. It
        // does not go through showDeleteAt here.
        helper.addOnLongClickListener(R.id.thumbLayout);
        ClickUtils.applySingleDebouncing(helper.getView(R.id.device_delete_cancel), this::onDeleteCancelClick);
    }

    /**
     * A stored low-battery flag wins over the current level. When the "lowBattery" preferences
     * hold true for this deviceId, the low icon shows whatever chairBatterySize says. A missing
     * key reads as false.
     */
    public final void bindBattery(BaseViewHolder helper, DeviceInfoEntity item) {
        boolean lowBatteryLastTime = SPUtils.getInstance("lowBattery").getBoolean(item.deviceId);

        if (item.deviceType == 22) {
            if (lowBatteryLastTime) {
                helper.setImageResource(R.id.chairBatteryIv, R.drawable.chair_battery_low);
                helper.setVisible(R.id.chairBatteryIv, true);
            } else {
                int chairBatterySize = item.chairBatterySize;
                bindBatteryLevel(helper, chairBatterySize);
            }
        }
    }

    /**
     * Also runs inside convert, which sets the same meal text again. Marking the title selected
     * and focusable allows a marquee-style scroll.
     */
    public final void bindRecipeInfo(BaseViewHolder helper, DeviceInfoEntity item) {
        final TextView tv = helper.getView(R.id.recipesTopTv);
        tv.setFocusable(true);
        tv.setSelected(true);
        String eatNumberOfTimes = String.format(Locale.getDefault(), "已就餐%1$d分钟咯~", item.chairMealTime);
        helper.setText(R.id.mainChairMealTimes, eatNumberOfTimes);
        bindMealDuration(helper.getView(R.id.mealDurationTv), item.chairLastMealTime);
    }

    /**
     * Goes through the babies in order. A match shows the first recipe, or the six_tips hint when
     * there are no recipes, and stops the loop. A non-match shows the bind-baby hint and moves on.
     * If nothing matches, or the baby list is null or empty, the bind-baby hint stays. Example:
     * babies "A" and "B,C" with device "C": the first pass shows the hint, and the second pass
     * replaces it with the recipe.
     */
    public final void bindRecipeLayout(BaseViewHolder helper, DeviceInfoEntity device) {
        if (babyInfos != null && babyInfos.size() > 0) {
            for (int i = 0; i < babyInfos.size(); i++) {
                boolean isContain = isDeviceIdMatch(device.deviceId, babyInfos.get(i).getDeviceId());
                if (isContain) {
                    helper.setVisible(R.id.recommendedDishesLayout, true);
                    helper.setVisible(R.id.withoutBindBabyLayout, false);
                    helper.setVisible(R.id.six_tips, false);

                    if (recipes != null && recipes.size() > 0) {
                        ChairRecipesBean.DataBean dataBean = recipes.get(0);
                        if (dataBean != null) {
                            // The image is fetched asynchronously. The callback gets a URL and
                            // loads it into the recipesIv of the holder captured here.
                            OssUtils.downloadHeadCover(dataBean.getImg(), url -> loadRecipeImage(helper, url));

                            // An empty title or type leaves the text view unchanged, so a reused
                            // holder keeps its earlier text.
                            if (!TextUtils.isEmpty(dataBean.getTitle())) {
                                ((TextView) helper.getView(R.id.recipesTopTv)).setText(dataBean.getTitle());
                            }
                            if (!TextUtils.isEmpty(dataBean.getType())) {
                                ((TextView) helper.getView(R.id.recipesBottomTv)).setText(dataBean.getType());
                            }
                        }
                        helper.setVisible(R.id.recommendedDishesLayout, true);
                        helper.setVisible(R.id.withoutBindBabyLayout, false);
                        helper.setVisible(R.id.six_tips, false);
                        break;
                    } else {
                        helper.setVisible(R.id.recommendedDishesLayout, false);
                        helper.setVisible(R.id.withoutBindBabyLayout, false);
                        helper.setVisible(R.id.six_tips, true);
                        break;
                    }
                } else {
                    helper.setVisible(R.id.recommendedDishesLayout, false);
                    helper.setVisible(R.id.withoutBindBabyLayout, true);
                    helper.setVisible(R.id.six_tips, false);
                }
            }
        } else {
            helper.setVisible(R.id.recommendedDishesLayout, false);
            helper.setVisible(R.id.withoutBindBabyLayout, true);
            helper.setVisible(R.id.six_tips, false);
        }
    }

    /**
     * Level ranges: up to 10 (negatives too) shows low, 11–39 a quarter, 40–69 half, 70–99 three
     * quarters, exactly 100 full, and 101 charging. The value 102, and anything above 102, hides
     * the icon.
     */
    public final void bindBatteryLevel(BaseViewHolder holder, int chairBatterySize) {
        if (chairBatterySize <= 10) {
            holder.setImageResource(R.id.chairBatteryIv, R.drawable.chair_battery_low);
            holder.setVisible(R.id.chairBatteryIv, true);
        } else if (chairBatterySize < 40) {
            holder.setImageResource(R.id.chairBatteryIv, R.drawable.chair_battery_25);
            holder.setVisible(R.id.chairBatteryIv, true);
        } else if (chairBatterySize < 70) {
            holder.setImageResource(R.id.chairBatteryIv, R.drawable.chair_battery_50);
            holder.setVisible(R.id.chairBatteryIv, true);
        } else if (chairBatterySize < 100) {
            holder.setImageResource(R.id.chairBatteryIv, R.drawable.chair_battery_75);
            holder.setVisible(R.id.chairBatteryIv, true);
        } else if (chairBatterySize == 100) {
            holder.setImageResource(R.id.chairBatteryIv, R.drawable.chair_battery_full);
            holder.setVisible(R.id.chairBatteryIv, true);
        } else if (chairBatterySize == 101) {
            holder.setImageResource(R.id.chairBatteryIv, R.drawable.chair_battery_charging);
            holder.setVisible(R.id.chairBatteryIv, true);
        } else if (chairBatterySize == 102) {
            holder.setVisible(R.id.chairBatteryIv, false);
        } else {
            holder.setVisible(R.id.chairBatteryIv, false);
        }
    }

    /**
     * Loads the URL into recipesIv, with the mealduration drawable as the placeholder. It returns
     * Kotlin's Unit instance, so the result carries no data.
     */
    public final Object loadRecipeImage(BaseViewHolder helper, String loadImg) {
        GlideImageLoader.loadImage(mContext, loadImg, R.drawable.mealduration, helper.getView(R.id.recipesIv));
        return Unit.INSTANCE;
    }



    /**
     * babyId may be one id or a comma-separated list, and it must not be null. List entries are
     * not trimmed, so "A, B" yields " B", which does not match "B". Example: device "B" against
     * "A,B,B" builds the set {A, B} and returns true.
     */
    public final boolean isDeviceIdMatch(String deviceId, String babyId) {
        if (babyId.contains(",")) {
            String[] babyIds = babyId.split(",");

            TreeSet<String> mTreeSet = new TreeSet<>(Arrays.asList(babyIds));
            List<String> babyIdList = new ArrayList<>(mTreeSet);

            return babyIdList.contains(deviceId);
        } else {
            return deviceId.equals(babyId);
        }
    }

    // 设备删除监听器
    public interface OnDeleteListener {
        /**
         * Receives the position the row had at bind time. The adapter does not remove the device
         * itself.
         */
        void onDeleteDevice(int position);
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        this.onDeleteListener = listener;
    }

    // 跳转到直播监听器
    public interface OnJumpToLiveVideoListener {
        /**
         * Called with the device's permissionStatus and permissionSettings read from devices at
         * that position.
         */
        void onJumpToLiveVideo(int position, int permissionStatus, String permissionSettings);
    }

    public void setOnJumpToLiveVideoListener(OnJumpToLiveVideoListener listener) {
        this.onJumpToLiveVideoListener = listener;
    }

    // 隐藏所有设备的删除按钮
    public void hideAllDeleteButtons() {
        // Only holders recorded by convert are touched. Rows never bound have no entry and get
        // their state from selectedPosition instead.
        for (Map.Entry<Integer, BaseViewHolder> longEntry : holders.entrySet()) {
            BaseViewHolder value = longEntry.getValue();
            if (value != null) {
                value.setVisible(R.id.rl_device_delete, false);
            }
        }
        // Resetting to -1 keeps later binds from showing the overlay again.
        this.selectedPosition = -1;
    }

    /**
     * Positions at or beyond getData().size() are ignored. Without a network connection, a toast
     * is shown instead of calling the listener. With a connection, all delete overlays are hidden
     * first.
     */
    public final void jumpToLiveVideo(int position) {
        if (position < getData().size()) {
            if (ScreenUtils.isNetworkConnected(mContext)) {
                hideAllDeleteButtons();
                if (onJumpToLiveVideoListener != null) {
                    onJumpToLiveVideoListener.onJumpToLiveVideo(position, devices.get(position).permissionStatus, devices.get(position).permissionSettings);
                }
            } else {
                ToastUtil.showBottom2(mContext, mContext.getResources().getString(R.string.no_net));
            }
        }
    }

    /**
     * 计算时间，精确到小时及其以内
     *
     * @param textView txt
     * @param minutes  min
     */
    public final void bindMealDuration(TextView textView, int minutes) {
        if (minutes < 60) {
            SpanUtils.with(textView).append(minutes + "")
                    .setFontSize(26, true)
                    .setForegroundColor(mContext.getResources().getColor(com.bridarex.chair.R.color.black))
                    .setBold()
                    .append(" 分")
                    .setForegroundColor(mContext.getResources().getColor(com.bridarex.chair.R.color.personal_text_gray_color))
                    .create();
        } else {
            int m = minutes % 60;
            if (m == 0) {
                SpanUtils.with(textView).append(minutes / 60 + "")
                        .setFontSize(26, true)
                        .setForegroundColor(mContext.getResources().getColor(com.bridarex.chair.R.color.black))
                        .setBold()
                        .append("时")
                        .setFontSize(12, true)
                        .setForegroundColor(mContext.getResources().getColor(com.bridarex.chair.R.color.personal_text_gray_color))
                        .create();
            } else {
                SpanUtils.with(textView).append(minutes / 60 + "")
                        .setFontSize(26, true)
                        .setForegroundColor(mContext.getResources().getColor(com.bridarex.chair.R.color.black))
                        .setBold()
                        .append("时")
                        .setFontSize(12, true)
                        .setForegroundColor(mContext.getResources().getColor(com.bridarex.chair.R.color.personal_text_gray_color))
                        .append(m + "")
                        .setFontSize(26, true)
                        .setForegroundColor(mContext.getResources().getColor(com.bridarex.chair.R.color.black))
                        .setBold()
                        .append(" 分")
                        .setFontSize(12, true)
                        .setForegroundColor(mContext.getResources().getColor(com.bridarex.chair.R.color.personal_text_gray_color))
                        .create();
            }
        }
    }

    /**
     * If no holder is cached for this position, nothing shows now, but convert shows the overlay
     * when that row is next bound, because selectedPosition is already set.
     */
    public void showDeleteAt(int position) {
        this.selectedPosition = position;

        // 先隐藏所有设备的删除按钮
        for (Map.Entry<Integer, BaseViewHolder> entry : holders.entrySet()) {
            BaseViewHolder value = entry.getValue();
            if (value != null) {
                value.setVisible(R.id.rl_device_delete, false);
            }
        }

        // 再显示指定位置设备的删除按钮
        for (Map.Entry<Integer, BaseViewHolder> longEntry1 : holders.entrySet()) {
            BaseViewHolder value = longEntry1.getValue();
            // The key is an Integer unboxed for the comparison, and the first holder cached at
            // that position gets the overlay.
            if (value != null && longEntry1.getKey() == position) {
                value.setVisible(R.id.rl_device_delete, longEntry1.getKey() == position);
                break;
            }
        }
    }

    /**
     * Copies the caller's list into devices, so later changes to the argument do not reach the
     * adapter.
     */
    public void setDevices(List<DeviceInfoEntity> device) {
        this.devices.clear();
        this.devices.addAll(device);
        setNewData(devices);
    }

    // 局部刷新：只更新食谱相关数据
    public void setRecipes(List<ChairRecipesBean.DataBean> recipes) {
        this.recipes.clear();
        this.recipes.addAll(recipes);

        // 使用 payload 进行局部刷新
        if (!devices.isEmpty()) {
            for (int i = 0; i < devices.size(); i++) {
                notifyItemChanged(i, "payload");
            }
        }
    }

    // 刷新所有条目（带 payload）
    public void refreshAllPayloads() {
        // Marks every device row, index 0 to size − 1, as changed with the same payload marker
        // that setRecipes uses.
        if (!devices.isEmpty()) {
            for (int i = 0; i < devices.size(); i++) {
                notifyItemChanged(i, "payload");
            }
        }
    }

    // 取消删除按钮点击
    public final void onDeleteCancelClick(View view) {
        // The view argument is unused. It lets this method serve as a method reference for the
        // click listener.
        hideAllDeleteButtons();
    }

    // 设备删除按钮点击
    public final void onDeleteClick(int position, View view) {
        if (onDeleteListener != null) {
            onDeleteListener.onDeleteDevice(position);
        }
    }

    // 进入直播
    public final void onEnterChairMainClick(int position, BaseViewHolder helper, View view) {
        // While this row's delete overlay is showing, taps to enter are ignored, so a pending
        // delete cannot open the device.
        if (selectedPosition == position && helper.getView(R.id.rl_device_delete).getVisibility() == View.VISIBLE) {
            return;
        }
        jumpToLiveVideo(position);
    }

    // 进入直播
    public final void onEnterDeviceClick(int position, BaseViewHolder helper, View view) {
        // Same guard as the chair-body click. Both enter paths must check the overlay, or a
        // pending delete could be bypassed through the other view.
        if (selectedPosition == position && helper.getView(R.id.rl_device_delete).getVisibility() == View.VISIBLE) {
            return;
        }
        jumpToLiveVideo(position);
    }

}
