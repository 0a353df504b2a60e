/*
 * Renders a home-screen widget showing the selected baby's name and age above a column of record
 * rows, and routes every tap on it to an activity, back to itself or on to UnifiedWidgetService.
 * updateWidget reads the baby fields and up to five configured row types from SpUtils. It builds
 * one RemoteViews child per type, resets it to a blank state and binds its buttons. Button taps
 * come back as broadcasts to this same provider, and onReceive forwards them by action string to
 * UnifiedWidgetService. onEnabled queues a daily WorkManager job, and the companion lets other
 * code refresh or blank all instances.
 */
package com.bridarex.widget.provider

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.feed_diary.activity.RecordActionActivity
import com.bridarex.feed_diary.activity.RecordCustomActivity
import com.bridarex.feed_diary.activity.RecordDiaperActivity
import com.bridarex.feed_diary.activity.RecordDiaryActivity
import com.bridarex.feed_diary.activity.RecordFeedActivity
import com.bridarex.feed_diary.activity.RecordFoodActivity
import com.bridarex.feed_diary.activity.RecordHeiWeiActivity
import com.bridarex.widget.R
import com.bridarex.widget.service.UnifiedWidgetService
import com.bridarex.widget.work.WidgetDataFetcher
import com.bridarex.widget.work.WidgetUpdateWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * 桌面插件
 */
class NavigationWidget : AppWidgetProvider() {
    /**
     * Main-thread scope for the goAsync work in onReceive; SupervisorJob keeps one failed launch
     * from cancelling the others, and onDisabled cancels this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * 刷新单个小组件：宝宝信息与已配置的记录类型子布局
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // The whole tree is rebuilt from scratch on each call, so nothing from an earlier render
        // carries over into the new RemoteViews.
        val views = RemoteViews(context.packageName, R.layout.widget_layout)

        val name = SpUtils.getString(context, "selected_baby_name")
        val date = SpUtils.getString(context, "selected_baby_DATE")
        // An empty or missing birth date gives an empty age, which also hides the middle dot
        // further down.
        val age = if (date.isNullOrEmpty()) "" else ScreenUtils.getAge(date)

        // Names longer than three characters are cut and get an ellipsis, so "ABCDE" becomes
        // "ABC..." while "AB" stays as is; a null name becomes "" and then shows the fallback
        // "宝宝".
        val maxNameLen = 3
        val displayName = if (name != null && name.length > maxNameLen) {
            name.take(maxNameLen) + "..."
        } else {
            name ?: ""
        }
        views.setTextViewText(R.id.babyNameTv, if (displayName.isNotEmpty()) displayName else "宝宝")
        views.setTextViewText(R.id.babyAgeTv, age)
        views.setTextViewText(R.id.middleDot, if (age.isNotEmpty()) " · " else "")

        // Reads slots type_text_1 to type_text_5 in order; null or empty slots are skipped, so the
        // row order follows the slot numbers.
        val activeBlocks = mutableListOf<String>()
        for (i in 1..5) {
            val type = SpUtils.getString(context, "type_text_$i")?.takeIf { it.isNotEmpty() }
            type?.let { activeBlocks.add(it) }
        }

        // With no slot configured, the five default rows are taken from string resources;
        // buildViewForType compares them against fixed literals, so a row only appears when the
        // resource text equals one of those literals.
        val typesToDisplay = if (activeBlocks.isEmpty()) {
            listOf(
                context.getString(R.string.breast_milk),
                context.getString(R.string.bottle_milk),
                context.getString(R.string.baby_food),
                context.getString(R.string.change_diapers),
                context.getString(R.string.widget_baby_height)
            )
        } else {
            activeBlocks
        }

        // Clears the container before re-adding, otherwise each refresh would append another full
        // set of rows; view_space is always the first child.
        views.removeAllViews(R.id.parentLayout)
        views.addView(R.id.parentLayout, RemoteViews(context.packageName, R.layout.view_space))

        // lastView tracks the last row actually added, not the last type in the list, because
        // unknown types return null and are not added.
        var lastView: RemoteViews? = null
        val displayedTypes = LinkedHashSet<String>()
        for (type in typesToDisplay) {
            // Skips types already rendered, so a type configured in two slots shows once; a type
            // only counts as rendered after a view was built for it.
            if (displayedTypes.contains(type)) continue
            val view = buildViewForType(context, type)
            if (view != null) {
                views.addView(R.id.parentLayout, view)
                lastView = view
                displayedTypes.add(type)
            }
        }

        // 最后一个类型隐藏底部分割线（全部使用 RemoteViews setViewVisibility）
        lastView?.setViewVisibility(R.id.bottomDivider, View.GONE)

        // The whole widget background opens the main app; the rows' own click intents are set on
        // their child views.
        bindMainActivityIntent(context, views)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * 根据类型构建独立的 RemoteViews 子布局，每个类型使用自己的布局文件
     */
    private fun buildViewForType(context: Context, type: String): RemoteViews? {
        // Exact string match on the stored type text; any other value, including a resource string
        // that differs from these literals, gives null and the caller drops that row.
        return when (type) {
            "母乳" -> buildBreastMilkView(context)
            "瓶喂" -> buildBottleMilkView(context)
            "辅食" -> buildBabyFoodView(context)
            "换尿布" -> buildChangeDiapersView(context)
            "身高体重" -> buildBabyHeightView(context)

            "育儿日记" -> buildParentingDiaryView(context)
            "户外活动" -> buildOutdoorActivitiesView(context)
            "自定义" -> buildCustomizeView(context)

            else -> null
        }
    }

    /**
     * Breast and bottle rows open the same activity and differ only by feedType, 0 here and 1 for
     * bottle; the distinct view ids used as request codes keep their two PendingIntents separate.
     */
    private fun buildBreastMilkView(context: Context): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.breast_milk_layout)
        resetBreastViews(v)
        bindBreastActions(context, v)
        bindRecordActivityClick(context, v, RecordFeedActivity::class.java, R.id.breastMilkLayout, 0)
        return v
    }

    private fun buildBottleMilkView(context: Context): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.bottle_milk_layout)
        resetBottleViews(v)
        bindBottleActions(context, v)
        bindRecordActivityClick(context, v, RecordFeedActivity::class.java, R.id.bottleMilkLayout, 1)
        return v
    }

    private fun buildBabyFoodView(context: Context): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.baby_food_layout)
        resetFoodViews(v)
        bindFoodActions(context, v)
        bindRecordActivityClick(context, v, RecordFoodActivity::class.java, R.id.babyFoodLayout)
        return v
    }

    /**
     * Each builder follows the same order: inflate the layout, reset or fill its text, bind its
     * broadcast buttons, then bind the activity click.
     */
    private fun buildChangeDiapersView(context: Context): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.change_diapers_layout)
        resetDiapersViews(v)
        bindDiapersActions(context, v)
        bindRecordActivityClick(
            context,
            v,
            com.bridarex.feed_diary.activity.RecordDiaperActivity::class.java,
            R.id.changeDiapersLayout
        )
        return v
    }

    /**
     * Diary, outdoor and custom rows bind the activity to their add icon rather than the whole
     * row, and fill their text from stored last-record values.
     */
    private fun buildParentingDiaryView(context: Context): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.parenting_diary_layout)
        fillParentingViews(context, v)
        bindRecordActivityClick(
            context,
            v,
            com.bridarex.feed_diary.activity.RecordDiaryActivity::class.java,
            R.id.parentingAddIv
        )
        return v
    }

    /**
     * The height row gets no reset step, so its text starts from whatever the layout itself
     * defines.
     */
    private fun buildBabyHeightView(context: Context): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.baby_height_layout)
        bindHeightActions(context, v)
        bindRecordActivityClick(
            context,
            v,
            com.bridarex.feed_diary.activity.RecordHeiWeiActivity::class.java,
            R.id.babyHeightLayout
        )
        return v
    }

    private fun buildOutdoorActivitiesView(context: Context): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.outdoor_activities_layout)
        fillOutdoorViews(context, v)
        bindRecordActivityClick(
            context,
            v,
            com.bridarex.feed_diary.activity.RecordActionActivity::class.java,
            R.id.outdoorAddIv
        )
        return v
    }

    private fun buildCustomizeView(context: Context): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.customize_layout)
        fillCustomizeViews(context, v)
        bindRecordActivityClick(
            context,
            v,
            com.bridarex.feed_diary.activity.RecordCustomActivity::class.java,
            R.id.customizeAddIv
        )
        return v
    }

    /**
     * Resets the diaper row to its blank state: the main choice shows "请选择", the time shows
     * "--:--", the count and countdown are hidden, and both sub-choices are hidden with the first
     * preset to "正常".
     */
    private fun resetDiapersViews(views: RemoteViews) {
        views.setTextViewText(R.id.diapersChoseOneTv, "请选择")
        views.setImageViewResource(R.id.diapersAddIv, R.drawable.change_diapers_add)
        views.setTextViewText(R.id.diapersRecordTimeTv, "--:--")
        views.setViewVisibility(R.id.diapersDotOne, View.GONE)
        views.setViewVisibility(R.id.diapersRecordCountTv, View.GONE)
        views.setViewVisibility(R.id.diapersDotTwo, View.GONE)
        views.setViewVisibility(R.id.diapersCountdownTv, View.GONE)
        views.setViewVisibility(R.id.diapersChoseTwo, View.GONE)
        views.setTextViewText(R.id.diapersChoseTwoTv, "正常")
        views.setViewVisibility(R.id.diapersChoseThree, View.GONE)
    }

    /**
     * The text shows the stored last time and content, or "--:--" and "暂无内容" when they are
     * missing; the content turns grey when it is empty or equals that placeholder, and black
     * otherwise.
     */
    private fun fillOutdoorViews(context: Context, views: RemoteViews) {
        val lastTime = SpUtils.getString(context, "outdoor_last_time")
        views.setTextViewText(R.id.outdooRecordTimeTv, if (lastTime.isNullOrEmpty()) "--:--" else lastTime)
        val lastContent = SpUtils.getString(context, "outdoor_last_content")
        views.setTextViewText(R.id.outdoorContentTv, if (lastContent.isNullOrEmpty()) "暂无内容" else lastContent)
        views.setTextColor(
            R.id.outdoorContentTv,
            if (lastContent.isNullOrEmpty() || lastContent == "暂无内容") ContextCompat.getColor(
                context,
                R.color.color_a3a3a3
            ) else ContextCompat.getColor(context, android.R.color.black)
        )
        views.setImageViewResource(R.id.outdoorAddIv, R.drawable.outdoor_activities_add)
    }

    /**
     * Same rules as the outdoor row, read from the customize_last_time and customize_last_content
     * keys.
     */
    private fun fillCustomizeViews(context: Context, views: RemoteViews) {
        val lastTime = SpUtils.getString(context, "customize_last_time")
        views.setTextViewText(R.id.customizeRecordTimeTv, if (lastTime.isNullOrEmpty()) "--:--" else lastTime)
        val lastContent = SpUtils.getString(context, "customize_last_content")
        views.setTextViewText(R.id.customizeContentTv, if (lastContent.isNullOrEmpty()) "暂无内容" else lastContent)
        views.setTextColor(
            R.id.customizeContentTv,
            if (lastContent.isNullOrEmpty() || lastContent == "暂无内容") ContextCompat.getColor(
                context,
                R.color.color_a3a3a3
            ) else ContextCompat.getColor(context, R.color.black)
        )
        views.setImageViewResource(R.id.customizeAddIv, R.drawable.customize_add)
    }

    /**
     * Resets the food row to the same blank pattern as the diaper row: a "请选择" prompt, a "--:--"
     * time, and hidden dots, count and countdown.
     */
    private fun resetFoodViews(views: RemoteViews) {
        views.setTextViewText(R.id.foodLeftRecordTv, "请选择")
        views.setImageViewResource(R.id.babyFoodAddIv, R.drawable.baby_food_add)
        views.setTextViewText(R.id.foodRecordTimeTv, "--:--")
        views.setViewVisibility(R.id.foodDotOne, View.GONE)
        views.setViewVisibility(R.id.foodRecordCountTv, View.GONE)
        views.setViewVisibility(R.id.foodDotTwo, View.GONE)
        views.setViewVisibility(R.id.foodCountdownTv, View.GONE)
    }

    /**
     * Same rules as the outdoor row, read from the parenting_last_time and parenting_last_content
     * keys.
     */
    private fun fillParentingViews(context: Context, views: RemoteViews) {
        val lastTime = SpUtils.getString(context, "parenting_last_time")
        views.setTextViewText(R.id.parentingRecordTimeTv, if (lastTime.isNullOrEmpty()) "--:--" else lastTime)
        val lastContent = SpUtils.getString(context, "parenting_last_content")
        views.setTextViewText(R.id.parentingContentTv, if (lastContent.isNullOrEmpty()) "暂无内容" else lastContent)
        views.setTextColor(
            R.id.parentingContentTv,
            if (lastContent.isNullOrEmpty() || lastContent == "暂无内容") ContextCompat.getColor(
                context,
                R.color.color_a3a3a3
            ) else ContextCompat.getColor(context, R.color.black)
        )
        views.setImageViewResource(R.id.parentingAddIv, R.drawable.parenting_diary_add)
    }

    private fun bindMainActivityIntent(context: Context, views: RemoteViews) {
        // Explicit component by class name in this package; extra target_fragment 3 is read by
        // that activity, and CLEAR_TOP reuses an existing instance in the task if there is one.
        val intent = Intent().apply {
            component = ComponentName(context.packageName, "com.bridarex.cn.aiothd.activity.MainActivity")
            putExtra("target_fragment", 3)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Uses the view id as the request code, and FLAG_UPDATE_CURRENT replaces the extras of an
        // existing matching PendingIntent instead of keeping stale ones.
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                R.id.parentGroup,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        views.setOnClickPendingIntent(R.id.parentGroup, pendingIntent)
    }

    /**
     * 在已有 views 上绑定跳转点击事件
     * @param id 要绑定点击事件的 view id
     * @param activityClass 要跳转的 Activity 类
     * @param feedType 传给目标 Activity 的 feedType 参数
     */
    private fun bindRecordActivityClick(
        context: Context,
        views: RemoteViews,
        activityClass: Class<*>,
        id: Int,
        feedType: Int = 0
    ) {
        // The baby id is read when the widget is rendered, so taps carry the id selected at the
        // last refresh; an unset id is sent as "".
        val babyId = SpUtils.getString(context, "selected_baby_id") ?: ""
        // NEW_TASK is required to start an activity from a widget context, and CLEAR_TASK makes
        // the record screen the only activity in its task.
        val activityIntent = Intent(context, activityClass).apply {
            putExtra("babyId", babyId)
            putExtra("feedType", feedType)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Intent matching ignores extras, so using the view id as the request code is what keeps,
        // for example, the feedType 0 and feedType 1 intents apart.
        views.setOnClickPendingIntent(
            id,
            PendingIntent.getActivity(
                context,
                id,
                activityIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
    }

    /**
     * Each button sends a named action back to this provider; onReceive forwards these same
     * strings to the service, so the two lists must stay in sync.
     */
    private fun bindBreastActions(context: Context, views: RemoteViews) {
        bindBroadcastAction(context, views, R.id.breastLeftSelect, "com.bridarex.widget.ACTION_TOGGLE_LEFT")
        bindBroadcastAction(
            context,
            views,
            R.id.breastRightSelect,
            "com.bridarex.widget.ACTION_TOGGLE_RIGHT"
        )
        bindBroadcastAction(context, views, R.id.breastLeftResetIv, "com.bridarex.widget.ACTION_RESET_LEFT")
        bindBroadcastAction(
            context,
            views,
            R.id.breastRightResetIv,
            "com.bridarex.widget.ACTION_RESET_RIGHT"
        )
        bindBroadcastAction(context, views, R.id.breastMilkAddIv, "com.bridarex.widget.ACTION_BREAST_SUBMIT")
    }

    private fun bindBottleActions(context: Context, views: RemoteViews) {
        bindBroadcastAction(
            context,
            views,
            R.id.bottleSelectLayout,
            "com.bridarex.widget.ACTION_BOTTLE_CHANGE_TYPE"
        )
        bindBroadcastAction(
            context,
            views,
            R.id.bottleLeftIv,
            "com.bridarex.widget.ACTION_BOTTLE_DECREASE"
        )
        bindBroadcastAction(
            context,
            views,
            R.id.bottleRightIv,
            "com.bridarex.widget.ACTION_BOTTLE_INCREASE"
        )
        bindBroadcastAction(
            context,
            views,
            R.id.bottleMilkAddIv,
            "com.bridarex.widget.ACTION_BOTTLE_SUBMIT"
        )
    }

    private fun bindFoodActions(context: Context, views: RemoteViews) {
        bindBroadcastAction(
            context,
            views,
            R.id.foodSelectLayout,
            "com.bridarex.widget.ACTION_CHANGE_FOOD"
        )
        bindBroadcastAction(
            context,
            views,
            R.id.babyFoodAddIv,
            "com.bridarex.widget.ACTION_FOOD_SUBMIT"
        )
    }

    private fun bindDiapersActions(context: Context, views: RemoteViews) {
        bindBroadcastAction(
            context,
            views,
            R.id.diapersChoseOne,
            "com.bridarex.widget.ACTION_CHANGE_DIAPERS_MAIN"
        )
        bindBroadcastAction(
            context,
            views,
            R.id.diapersChoseTwo,
            "com.bridarex.widget.ACTION_CHANGE_DIAPERS_SUB1"
        )
        bindBroadcastAction(
            context,
            views,
            R.id.diapersChoseThree,
            "com.bridarex.widget.ACTION_CHANGE_DIAPERS_SUB2"
        )
        bindBroadcastAction(
            context,
            views,
            R.id.diapersAddIv,
            "com.bridarex.widget.ACTION_DIAPERS_SUBMIT"
        )
    }

    private fun bindHeightActions(context: Context, views: RemoteViews) {
        bindBroadcastAction(
            context,
            views,
            R.id.heightLeftIv,
            "com.bridarex.widget.ACTION_HEIGHT_DECREASE"
        )
        bindBroadcastAction(
            context,
            views,
            R.id.heightRightIv,
            "com.bridarex.widget.ACTION_HEIGHT_INCREASE"
        )
        bindBroadcastAction(
            context,
            views,
            R.id.weightLeftIv,
            "com.bridarex.widget.ACTION_WEIGHT_DECREASE"
        )
        bindBroadcastAction(
            context,
            views,
            R.id.weightRightIv,
            "com.bridarex.widget.ACTION_WEIGHT_INCREASE"
        )
        bindBroadcastAction(context, views, R.id.babyHeightAddIv, "com.bridarex.widget.ACTION_HEIGHT_SUBMIT")
    }

    /** 通用：在 views 上将 id 绑定到一个对自身广播的 PendingIntent */
    private fun bindBroadcastAction(context: Context, views: RemoteViews, id: Int, action: String) {
        // An explicit intent to this receiver class; the request code is the view id, and the
        // action string also differs per button.
        val intent = Intent(context, NavigationWidget::class.java).apply { this.action = action }
        views.setOnClickPendingIntent(
            id,
            PendingIntent.getBroadcast(
                context,
                id,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
    }

    /** 重置母乳视图为初始「诱导」状态 */
    private fun resetBreastViews(views: RemoteViews) {
        // Both chronometers get the current elapsed time as their base and are stopped, so they
        // show zero and do not count until restarted elsewhere.
        views.setChronometer(R.id.breastLeftRecordTv, SystemClock.elapsedRealtime(), null, false)
        views.setChronometer(R.id.breastRightRecordTv, SystemClock.elapsedRealtime(), null, false)
        views.setImageViewResource(R.id.breastLeftStartIv, R.drawable.breast_milk_start)

        views.setViewVisibility(R.id.dotOne, View.GONE)
        views.setViewVisibility(R.id.dotTwo, View.GONE)
        views.setViewVisibility(R.id.breastRecordCountTv, View.GONE)
        views.setViewVisibility(R.id.breastCountdownTv, View.GONE)

        views.setTextViewText(R.id.breastRecordTimeTv, "--:--")
        views.setViewVisibility(R.id.breastLeftResetIv, View.GONE)
        views.setViewVisibility(R.id.breastRightResetIv, View.GONE)

        views.setImageViewResource(R.id.breastMilkAddIv, R.drawable.breast_milk_add)
    }

    private fun resetBottleViews(views: RemoteViews) {
        views.setTextViewText(R.id.bottleLeftRecordTv, "请选择")
        views.setTextViewText(R.id.bottleRightRecordTv, "0ml")
        views.setImageViewResource(R.id.bottleMilkAddIv, R.drawable.breast_milk_add)
        views.setTextViewText(R.id.bottleRecordTimeTv, "--:--")

        // Hides dotOne and dotTwo, the same ids the breast reset uses; each call acts only on the
        // RemoteViews it is given.
        views.setViewVisibility(R.id.dotOne, View.GONE)
        views.setViewVisibility(R.id.bottleRecordCountTv, View.GONE)
        views.setViewVisibility(R.id.dotTwo, View.GONE)
        views.setViewVisibility(R.id.bottleCountdownTv, View.GONE)
    }

    /**
     * Renders each requested instance first, then asks the service to refresh, so the widget shows
     * its blank rows until the service pushes its own update.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
        // 触发一次统一服务刷新
        val srv = Intent(context, UnifiedWidgetService::class.java).apply {
            action = "com.bridarex.widget.ACTION_REFRESH_WIDGET"
        }
        launchService(context, srv)
    }

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        // onEnabled runs when the first instance of this provider is placed, and the daily job is
        // queued only then.
        context?.let { scheduleDailyUpdate(it) }
    }

    /**
     * Type config is stored under global keys, not per widget id, so deleting any instance clears
     * slots 1 to 5 for all of them; null text makes updateWidget fall back to the default five
     * rows, and each icon key is reset to its default drawable.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        SpUtils.putString(context, "type_text_1", null)
        SpUtils.putInt(context, "type_icon_1", R.drawable.config_breast)
        SpUtils.putString(context, "type_text_2", null)
        SpUtils.putInt(context, "type_icon_2", R.drawable.config_bottle)
        SpUtils.putString(context, "type_text_3", null)
        SpUtils.putInt(context, "type_icon_3", R.drawable.config_food)
        SpUtils.putString(context, "type_text_4", null)
        SpUtils.putInt(context, "type_icon_4", R.drawable.config_diapers)
        SpUtils.putString(context, "type_text_5", null)
        SpUtils.putInt(context, "type_icon_5", R.drawable.config_height)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // Rebuilds the layout when size options change, before the superclass call.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Cancels only this instance's scope; coroutines launched by other receiver instances keep
        // their own scopes.
        scope.cancel()
    }

    /**
     * 启动统一 Service 的通用方法
     * @param context 上下文
     * @param action Service 要处理的 Action
     */
    private fun startUnifiedService(context: Context, action: String) {
        val serviceIntent = Intent(context, UnifiedWidgetService::class.java).apply {
            this.action = action
        }
        launchService(context, serviceIntent)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The superclass call dispatches the standard widget broadcasts to onUpdate, onDeleted and
        // the others; the custom actions are handled below.
        super.onReceive(context, intent)
        if (context == null) return

        when (intent?.action) {
            "com.bridarex.widget.ACTION_REFRESH" -> {
                // Looks up every placed instance of this provider and rebuilds them all through
                // onUpdate, which also restarts the service refresh.
                val widgetManager = AppWidgetManager.getInstance(context)
                val widgetIds = widgetManager.getAppWidgetIds(
                    ComponentName(
                        context,
                        NavigationWidget::class.java
                    )
                )
                onUpdate(context, widgetManager, widgetIds)
            }

            "com.bridarex.widget.ACTION_REFRESH_BABY" -> {
                // goAsync keeps the broadcast alive past onReceive; invokeOnCompletion finishes it
                // whether the fetch completes, throws or is cancelled.
                val pending = goAsync()
                scope.launch {
                    WidgetDataFetcher.refreshBabyInfoAndWidget(context)
                }.invokeOnCompletion { pending.finish() }
            }

            "com.bridarex.widget.ACTION_REFRESH_FEED" -> {
                // 仅当 babyId 与当前选中宝宝一致时刷新喂养记录
                val incoming = intent?.getStringExtra("babyId") ?: ""
                val current = SpUtils.getString(context, "selected_baby_id") ?: ""
                if (incoming == current) {
                    refreshFeedDataFromServer(context, incoming)
                }
            }

            // ========== 使用统一 Service 处理所有 Widget 操作 ==========

            "com.bridarex.widget.ACTION_TOGGLE_LEFT",
            "com.bridarex.widget.ACTION_TOGGLE_RIGHT",
            "com.bridarex.widget.ACTION_RESET_LEFT",
            "com.bridarex.widget.ACTION_RESET_RIGHT",
            "com.bridarex.widget.ACTION_BREAST_SUBMIT",
            "com.bridarex.widget.ACTION_BOTTLE_CHANGE_TYPE",
            "com.bridarex.widget.ACTION_BOTTLE_DECREASE",
            "com.bridarex.widget.ACTION_BOTTLE_INCREASE",
            "com.bridarex.widget.ACTION_BOTTLE_SUBMIT",
            "com.bridarex.widget.ACTION_CHANGE_FOOD",
            "com.bridarex.widget.ACTION_FOOD_SUBMIT",
            "com.bridarex.widget.ACTION_CHANGE_DIAPERS_MAIN",
            "com.bridarex.widget.ACTION_CHANGE_DIAPERS_SUB1",
            "com.bridarex.widget.ACTION_CHANGE_DIAPERS_SUB2",
            "com.bridarex.widget.ACTION_DIAPERS_SUBMIT",
            "com.bridarex.widget.ACTION_HEIGHT_INCREASE",
            "com.bridarex.widget.ACTION_HEIGHT_DECREASE",
            "com.bridarex.widget.ACTION_WEIGHT_INCREASE",
            "com.bridarex.widget.ACTION_WEIGHT_DECREASE",
            "com.bridarex.widget.ACTION_HEIGHT_SUBMIT" -> {
                // Forwards the tapped button's action unchanged to the service, which does the
                // actual state change and redraw.
                val action = intent?.action ?: return
                startUnifiedService(context, action)
            }
        }
    }

    /** 启动后台服务 */
    private fun launchService(context: Context, intent: Intent) {
        try {
            // Uses startForegroundService, which expects the service to promote itself to the
            // foreground soon after it starts; any exception is caught here, so a refused start
            // does not crash the receiver.
            ContextCompat.startForegroundService(context, intent)
        } catch (e: Exception) {
            val message = e.message
            "启动服务出现异常[$message]"
        }
    }

    private fun refreshFeedDataFromServer(context: Context, babyId: String) {
        // Without a stored user id the method returns before goAsync, so no pending result is
        // opened.
        val userId = SpUtils.getString(context, "USERUID") ?: return

        // The broadcast stays pending until the fetch ends, so the process is kept for it.
        val pending = goAsync()
        scope.launch {
            val listJson = WidgetDataFetcher.fetchLatestRecords(userId, babyId)
            // An empty or null result sends nothing; the pending broadcast is still finished by
            // invokeOnCompletion.
            if (listJson.isNullOrEmpty()) return@launch
            // The fetched JSON is handed to the service in the feed_list_json extra under the sync
            // action.
            val serviceIntent = Intent(context, UnifiedWidgetService::class.java).apply {
                action = "com.bridarex.widget.ACTION_SYNC_FEED_LIST"
                putExtra("feed_list_json", listJson)
            }
            launchService(context, serviceIntent)
        }.invokeOnCompletion { pending.finish() }
    }

    private fun scheduleDailyUpdate(context: Context) {
        val targetHour = 0

        val currentMillis = System.currentTimeMillis()
        // Sets the time to midnight today, then adds one day to get the next local midnight; at
        // 22:30 that is 1.5 hours ahead, so initialDelay is 5,400,000 ms.
        val calendar = Calendar.getInstance().apply {
            timeInMillis = currentMillis
            set(Calendar.HOUR_OF_DAY, targetHour)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_YEAR, 1)
        }

        val initialDelay = calendar.timeInMillis - currentMillis

        // Repeats every 24 hours after the first run at midnight; WorkManager may still run it
        // later than the exact time.
        val workRequest = PeriodicWorkRequestBuilder<WidgetUpdateWorker>(24, TimeUnit.HOURS)
            .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
            .build()

        // KEEP means an already queued "widget_daily_update" stays as it is, so enabling the
        // widget again does not reset its schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "widget_daily_update",
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest
        )
    }

    companion object {
        /** 强制刷新所有 WidgetProvider 实例 */
        fun refreshWidgets(context: Context) {
            // No selected baby means all widgets are blanked; otherwise a fresh provider instance
            // runs the normal onUpdate path for every placed id.
            if (SpUtils.getString(context, "selected_baby_id").isNullOrEmpty()) {
                // 宝宝未选择，直接重置小组件为默认状态
                resetWidgetData(context)
            } else {
                val manager = AppWidgetManager.getInstance(context)
                val ids =
                    manager.getAppWidgetIds(ComponentName(context, NavigationWidget::class.java))
                val provider = NavigationWidget()
                provider.onUpdate(context, manager, ids)

            }
        }

        /** 重置所有 Widget 为初始「诱导」状态 */
        fun resetWidgetData(context: Context) {
            // Clears the three selected-baby keys, so refreshWidgets keeps taking this blank path
            // until a baby is selected again.
            SpUtils.putString(context, "selected_baby_name", "")
            SpUtils.putString(context, "selected_baby_DATE", "")
            SpUtils.putString(context, "selected_baby_id", "")

            val views = RemoteViews(context.packageName, R.layout.widget_layout)
            views.setTextViewText(R.id.babyNameTv, "暂未添加宝宝")
            views.setTextViewText(R.id.babyAgeTv, "")
            views.setTextViewText(R.id.middleDot, "")

            // A throwaway instance is used only to reach the private intent binder from the
            // companion.
            val provider = NavigationWidget()
            provider.bindMainActivityIntent(context, views)

            // 重置时清空并重建所有 items
            views.removeAllViews(R.id.parentLayout)
            views.addView(R.id.parentLayout, RemoteViews(context.packageName, R.layout.view_space))
            // The five default rows are added as bare layouts, with no reset or button binding, so
            // they show the layout's own text and only the background click is active.
            views.addView(
                R.id.parentLayout,
                RemoteViews(context.packageName, R.layout.breast_milk_layout)
            )
            views.addView(
                R.id.parentLayout,
                RemoteViews(context.packageName, R.layout.bottle_milk_layout)
            )
            views.addView(
                R.id.parentLayout,
                RemoteViews(context.packageName, R.layout.baby_food_layout)
            )
            views.addView(
                R.id.parentLayout,
                RemoteViews(context.packageName, R.layout.change_diapers_layout)
            )
            views.addView(
                R.id.parentLayout,
                RemoteViews(context.packageName, R.layout.baby_height_layout)
            )

            // 更新所有 widget 实例
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, NavigationWidget::class.java))
            // Pushes the same blank tree to every instance in one call, then sends RESET_DATA so
            // the service can clear its own state.
            manager.updateAppWidget(ids, views)
            val resetIntent = Intent(context, UnifiedWidgetService::class.java).apply {
                action = "com.bridarex.widget.RESET_DATA"
            }
            try {
                // Starts the service the same way as launchService, and a failed start is caught
                // here too.
                ContextCompat.startForegroundService(context, resetIntent)
            } catch (e: Exception) {
                val message = e.message
                "启动服务出现异常[$message]"
            }
        }
    }
}
