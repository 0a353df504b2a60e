/*
 * Runs the diary home screen: it loads the user's own and shared babies, makes one of them
 * current, and for a chosen calendar day fetches the marked dates, the per-type counts and a paged
 * list of memos. Control usually runs from the refresh listeners or resetToToday into queryBabies,
 * then selectBaby, then queryDetail, which fans out to queryGreenDots and queryCensus; queryCensus
 * then calls loadMemos. The companion lists, currentBabyIndex, selectedDate, pageNum and the
 * queryEnabled throttle are shared by all of these callbacks. userId must be set in onCreate, and
 * babyList must be non-empty, before any query that indexes babyList[currentBabyIndex] runs.
 */
package com.bridarex.feed_diary.fragment

import adapters.EventAdapter
import adapters.EventDetailAdapter
import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.UrlBuilder
import com.google.gson.Gson
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarLayout
import com.haibin.calendarview.CalendarView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.feed_diary.R
import com.bridarex.feed_diary.activity.BabyShareActivity
import com.bridarex.feed_diary.activity.DiaryCreateBabyActivity
import com.bridarex.feed_diary.activity.RecordActionActivity
import com.bridarex.feed_diary.activity.RecordCustomActivity
import com.bridarex.feed_diary.activity.RecordDiaperActivity
import com.bridarex.feed_diary.activity.RecordDiaryActivity
import com.bridarex.feed_diary.activity.RecordFeedActivity
import com.bridarex.feed_diary.activity.RecordFoodActivity
import com.bridarex.feed_diary.activity.RecordHeiWeiActivity
import com.bridarex.feed_diary.activity.RecordPeeActivity
import com.bridarex.feed_diary.activity.RecordPoopActivity
import com.bridarex.feed_diary.activity.RecordSleepActivity
import com.bridarex.feed_diary.activity.RecordTempActivity
import com.bridarex.feed_diary.activity.StatisticsChartActivity
import com.bridarex.feed_diary.data.BabyInfo
import com.bridarex.feed_diary.data.DiaryBabyData
import com.bridarex.feed_diary.data.DiaryBaseData
import com.bridarex.feed_diary.data.EventData
import com.bridarex.feed_diary.data.EventDetailData
import com.bridarex.feed_diary.data.EventRecordData
import com.bridarex.feed_diary.data.EventStatisticsData
import com.bridarex.feed_diary.data.FeedBaby
import com.bridarex.feed_diary.data.GreenDot
import com.bridarex.feed_diary.data.Info
import com.bridarex.feed_diary.data.Manager
import com.bridarex.feed_diary.data.StatisticsData
import com.bridarex.feed_diary.http.HttpUtils
import com.tencent.mmkv.MMKV
import dialogs.AddRecordDialog
import dialogs.BabyListDialog
import dialogs.ChooseBabyDialog
import dialogs.ImportDialog
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listeners.OnDialogClickListener
import okhttp3.Call
import utils.TimeUtils

/**
 * 日记首页主 Fragment
 */
class DiaryMainFragment : BaseFragment<BaseActivity2>() {

    /**
     * Shared by every instance of the fragment. onDestroy empties both lists but leaves
     * currentBabyIndex as it is, so a later selectBaby relies on its clamp to pull a stale index
     * back into range.
     */
    companion object {
        /**
         * Import candidates filled by BabyInfoCallback. When it is non-empty, the picker shows its
         * import entry and setEmptyStateOf may open the import dialog automatically.
         */
        val infoList: MutableList<Info> = mutableListOf()
        val babyList: MutableList<FeedBaby> = mutableListOf()
        /**
         * Index into babyList of the baby whose name, avatar, marks, counts and memos are shown.
         * queryBabies re-finds it by id after each reload.
         */
        var currentBabyIndex: Int = 0
    }

    // UI components
    private var diaryEmptyContentLayout: LinearLayout? = null
    private var diaryEmptyBabyLayout: LinearLayout? = null
    private var babyInfoLayout: LinearLayout? = null
    private var withoutBabyView: TextView? = null
    private var babyHeadView: AppCompatImageView? = null
    private var babyNameView: TextView? = null
    private var babyYearView: TextView? = null
    private var dataChartView: AppCompatImageView? = null
    /**
     * Shows either a full year-month-day label (setDateLabel) or only year and month
     * (setYearMonthLabel), whichever listener wrote last.
     */
    private var dateView: TextView? = null
    private var calendarLayout: CalendarLayout? = null
    private var calendarView: CalendarView? = null
    private var eventRecyclerView: RecyclerView? = null
    private var detailRecyclerView: RecyclerView? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var addRecordButton: CardView? = null

    // Adapters
    private var eventAdapter: EventAdapter? = null
    private var detailAdapter: EventDetailAdapter? = null

    // Data
    private lateinit var userId: String
    /**
     * Holds the memos currently listed. It is the same list handed to detailAdapter.setData, so
     * adapter positions are used as indexes into it when editing or deleting.
     */
    private val eventDetails = mutableListOf<EventDetailData>()
    /**
     * One-based page for /memos/page. The load-more listener increments it before querying,
     * failure paths step it back, and loadMemos(true) resets it to 1.
     */
    private var pageNum = 1
    /**
     * resetToToday sets it zero-padded as yyyy-MM-dd. A calendar tap builds it without padding, so
     * month 3 and day 5 end it as "-3-5" rather than "-03-05".
     */
    private var selectedDate = ""
    /**
     * Kept after showing so that queryBabies can push a reloaded list into a picker that is still
     * open.
     */
    private var babyPickerDialog: BabyListDialog? = null
    /**
     * Record types from Manager.initEventData, loaded once in onCreate and offered by
     * AddRecordDialog.
     */
    private val eventRecords = ArrayList<EventRecordData>()
    /**
     * Set to false for two seconds after each accepted queryDetail, and checked at its start.
     */
    private var queryEnabled = true

    override fun getLayoutId(): Int = R.layout.diary_fragment_main

    /**
     * userId is lateinit. If activity is null at this point it stays unset, and every later query
     * that reads it throws UninitializedPropertyAccessException.
     */
    override fun onCreate() {
        super.onCreate()
        activity?.let {
            userId = SpUtils.getString(it, "USERUID")
            eventRecords.addAll(Manager.initEventData(it))
        }
    }

    /**
     * Re-run from onHiddenChanged each time the fragment is shown again. Besides the chained
     * ImmersionBar calls, it requests BarHide.FLAG_HIDE_NAVIGATION_BAR.
     */
    override fun initStatusBar() {
        super.initStatusBar()
        ImmersionBar
            .with(this)
            .u0()
            .m0(true)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .G()
    }

    override fun initViews() {
        super.initViews()

        // The modified params are assigned back to the view, because changing the margin on the
        // params object alone does not request a new layout.
        findViewById<RelativeLayout>(R.id.titleLayout)?.let { titleView ->
            val layoutParams = titleView.layoutParams as RelativeLayout.LayoutParams
            activity?.let { fragmentActivity ->
                layoutParams.topMargin = ImmersionBar.A(fragmentActivity)
            }
            titleView.layoutParams = layoutParams
        }

        diaryEmptyContentLayout = findViewById(R.id.diaryEmptyContentLayout)
        diaryEmptyBabyLayout = findViewById(R.id.diaryEmptyBabyLayout)
        babyInfoLayout = findViewById(R.id.babyInfoLayout)
        withoutBabyView = findViewById(R.id.withoutBabyView)
        // Passes a null bundle, so the five-baby limit in openCreateBaby applies.
        findViewById<TextView>(R.id.addBabyView)?.setOnClickListener {
            openCreateBaby(null)
        }
        babyHeadView = findViewById(R.id.babyHeadView)
        babyNameView = findViewById(R.id.babyNameView)
        babyYearView = findViewById(R.id.babyYearView)
        dataChartView = findViewById(R.id.dataChartView)
        dateView = findViewById(R.id.dateView)
        calendarLayout = findViewById(R.id.calendarLayout)
        // The calendar runs in single-select mode, and every day is checked by the intercept
        // listener below before it can be chosen.
        calendarView = findViewById<CalendarView>(R.id.calendarView)?.apply {
            setSelectSingleMode()
            setOnCalendarInterceptListener(object : CalendarView.OnCalendarInterceptListener {
                override fun onCalendarInterceptClick(calendar: Calendar?, isClick: Boolean) {
                }

                // Days after today cannot be selected
                override fun onCalendarIntercept(calendar: Calendar?): Boolean {
                    if (calendar == null) {
                        return false
                    }
                    // getInstance starts at the current moment and set() changes only the date, so
                    // the time of day stays "now". The library month is one-based, so one is
                    // subtracted for java.util.Calendar. Today therefore lands at or just before
                    // currentTimeMillis and stays selectable, while tomorrow lands about 24 hours
                    // ahead and is intercepted.
                    val instance = java.util.Calendar.getInstance()
                    instance.set(calendar.year, calendar.month - 1, calendar.day)
                    return instance.timeInMillis > System.currentTimeMillis()
                }
            })
        }

        refreshLayout = findViewById(R.id.refreshLayout)
        // Horizontal strip of record types with their counts. Tapping one marks it selected and
        // reloads memos from page 1, filtered by that type through getSelectedType.
        eventRecyclerView = findViewById<RecyclerView>(R.id.eventRecyclerView)?.apply {
            layoutManager = LinearLayoutManager(activity).apply {
                orientation = LinearLayoutManager.HORIZONTAL
            }
            eventAdapter = EventAdapter(ArrayList())
            eventAdapter?.setOnItemClickListener { _, _, position ->
                eventAdapter?.setSelected(position)
                loadMemos(true)
            }
            adapter = eventAdapter
        }

        // Tapping a memo opens the edit-or-delete dialog. The tapped position is read back from
        // eventDetails.
        detailRecyclerView = findViewById<RecyclerView>(R.id.detailRecyclerView)?.apply {
            layoutManager = LinearLayoutManager(activity).apply {
                orientation = LinearLayoutManager.VERTICAL
            }
            activity?.let {
                detailAdapter = EventDetailAdapter(it, ArrayList(), false).apply {
                    setOnItemClick { position ->
                        openRecordDialog(eventDetails[position].type, position)
                    }
                }
                adapter = detailAdapter
            }
        }

        addRecordButton = findViewById(R.id.addRecordButton)
        bindListeners()
    }

    /**
     * Called at the end of initViews, after the views are looked up. Any view that was not found
     * is skipped through the null-safe calls.
     */
    fun bindListeners() {
        babyInfoLayout?.setOnClickListener {
            showBabyPicker()
        }
        babyHeadView?.setOnClickListener {
            showBabyPicker()
        }
        // With at least one baby the tap does nothing; the babyInfoLayout and avatar listeners
        // open the picker instead.
        withoutBabyView?.setOnClickListener {
            if (babyList.isEmpty()) {
                showBabyPicker()
            }
        }
        dateView?.setOnClickListener {
            if (calendarLayout?.o() == true) {
                calendarLayout?.u()
            } else {
                calendarLayout?.i()
            }
        }

        calendarView?.setOnMonthChangeListener { year, month ->
            setYearMonthLabel(year, month)
        }
        // Every day of the new week rewrites the label, so the last day wins. A week running from
        // the end of one month into the next shows the later month.
        calendarView?.setOnWeekChangeListener { weekCalendars ->
            for (calendar in weekCalendars) {
                setYearMonthLabel(calendar.year, calendar.month)
            }
        }
        calendarView?.setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
            override fun onCalendarOutOfRange(calendar: Calendar?) {
            }

            override fun onCalendarSelect(calendar: Calendar?, isClick: Boolean) {
                // Returns early because the queries below read babyList[currentBabyIndex].
                if (babyList.isEmpty()) {
                    return
                }
                setDateLabel(
                    calendar?.year,
                    calendar?.month,
                    calendar?.day
                )
                selectedDate = "${calendar?.year}-${calendar?.month}-${calendar?.day}"
                // Through queryDetail's swapped argument order this reaches loadMemos(true) and
                // restarts the memo list at page 1.
                queryDetail(true, true)
            }
        })
        // Int.MAX_VALUE is never below eventDetails.size, so openRecordActivity attaches no
        // existing memo and the page opens for a new record.
        addRecordButton?.setOnClickListener {
            val chooseRecordDialog = AddRecordDialog()
            chooseRecordDialog.show(mActivity, eventRecords) {
                openRecordActivity(it, Int.MAX_VALUE)
            }
        }
        dataChartView?.setOnClickListener {
            if (babyList.isEmpty()) {
                return@setOnClickListener
            }
            ActivityNavigator.startActivity(mActivity, StatisticsChartActivity::class.java, null)
        }
        // The first listener reloads babies with ticket true. The second moves to the next memo
        // page and reloads with ticket false, which ends in loadMemos(false) appending that page.
        refreshLayout?.S {
            queryBabies(true)
        }
        refreshLayout?.R {
            pageNum++
            queryBabies(false)
        }
    }

    /**
     * Only a visible fragment resets here; being shown again after hide() is handled by
     * onHiddenChanged.
     */
    override fun onResume() {
        super.onResume()
        if (!isHidden) {
            resetToToday()
        }
    }

    /**
     * queryDetail calls queryCensus(memos, ticket), whose parameters are (ticket, memos). So this
     * ticket becomes loadMemos' flag (true = restart at page 1, false = append), and this memos
     * becomes the second argument of eventAdapter.setData.
     */
    fun queryDetail(ticket: Boolean, memos: Boolean) {
        if (!queryEnabled) {
            // A blocked load-more steps pageNum back so the skipped page is asked for again. For
            // example, 2 returns to 1, and the next load-more asks for 2 once more.
            if (!ticket && pageNum > 1) {
                pageNum--
            }
            refreshLayout?.B()
            refreshLayout?.a()
            return
        }
        // Blocks repeated queries for two seconds
        lifecycleScope.launch {
            queryEnabled = false
            delay(2000)
            queryEnabled = true
        }
        queryGreenDots()
        queryCensus(memos, ticket)
    }

    private fun startActivityWithBundle(pageClass: Class<*>, bundle: Bundle?) {
        ActivityNavigator.startActivity(mActivity, pageClass, bundle)
    }

    // ========== CREATE BABY ==========
    fun openCreateBaby(bundle: Bundle?) {
        if (bundle != null) {
            startActivityWithBundle(DiaryCreateBabyActivity::class.java, bundle)
        } else {
            if (babyList.size >= 5) {
                ToastUtil.show(mActivity, getString(R.string.home_baby_upper_limit))
                return
            }
            startActivityWithBundle(DiaryCreateBabyActivity::class.java, null)
        }
    }

    // ========== BABY INFO ==========
    fun queryBabies(ticket: Boolean) {
        val params = HashMap<String, String>()
        params["userId"] = userId
        HttpUtils.get(
            "/feed/baby/query",
            params,
            { data ->
                val babyData = Gson().fromJson(data, DiaryBabyData::class.java)
                if (babyData == null || babyData.is_success() != 1) {
                    refreshLayout?.B()
                    refreshLayout?.a()
                    return@get
                }

                // The current baby's id is saved before the list is replaced, so the same baby
                // stays selected even if sorting moves it.
                val currentBabyId = if (currentBabyIndex < babyList.size) {
                    babyList[currentBabyIndex].id
                } else {
                    ""
                }

                // Own babies go in first, then shared ones, before sorting.
                babyList.clear()
                babyList.addAll(babyData.data.feedBabyInfo)
                babyList.addAll(babyData.data.shareFeedBabyInfo)
                // Compares whole days since the epoch of createTime, rhs minus lhs, so newer days
                // come first. A baby at day 19002 sorts before one at day 19000. Two babies
                // created on the same day compare as 0, and the stable sort keeps own babies ahead
                // of shared ones.
                babyList.sortWith(
                    Comparator { lhs, rhs ->
                        (TimeUtils.toMillis(
                            rhs.createTime ?: "",
                            "yyyy-MM-dd HH:mm:ss"
                        ) / 86400000L -
                            TimeUtils.toMillis(
                                lhs.createTime ?: "",
                                "yyyy-MM-dd HH:mm:ss"
                            ) / 86400000L).toInt()
                    }
                )

                val inheritedIndex = babyList.indexOfFirst { it.id == currentBabyId }
                // If the previous baby is gone, the index is left as it was. selectBaby pulls it
                // back when it is at or past the list size.
                currentBabyIndex = if (inheritedIndex == -1) {
                    currentBabyIndex
                } else {
                    inheritedIndex
                }

                // The empty or non-empty layouts are switched before selectBaby runs, so the
                // header views are visible when they get their data.
                setEmptyStateOf(babyList.isEmpty())
                if (babyList.isEmpty()) {
                    refreshLayout?.B()
                    refreshLayout?.a()
                } else {
                    selectBaby(currentBabyIndex, ticket, false)
                }

                // The picker is updated only while its dialog is showing. A closed picker gets the
                // fresh list the next time showBabyPicker creates one.
                babyPickerDialog?.let { picker ->
                    val dialog = picker.getDialog()
                    if (dialog != null && dialog.isShowing) {
                        picker.updateData(babyList)
                    }
                }
            },
            { _ ->
                if (!ticket) pageNum--
                refreshLayout?.B()
                refreshLayout?.a()
            }
        )
    }

    // ========== BABY PICKER ==========
    fun showBabyPicker() {
        babyPickerDialog = BabyListDialog()
        babyPickerDialog?.show(
            mActivity,
            babyList,
            infoList.isNotEmpty(),
            currentBabyIndex,
            { position ->
                if (babyList[position].shareUserId.isNullOrEmpty()) {
                    val bundle = Bundle()
                    bundle.putInt("position", position)
                    openCreateBaby(bundle)
                } else {
                    babyPickerDialog?.getDialog()?.dismiss()
                    activity?.let { fragmentActivity ->
                        showRemoveShareDialog(fragmentActivity, position)
                    }
                }
            },
            { position ->
                if (babyList[position].shareUserId.isNullOrEmpty()) {
                    val bundle = Bundle()
                    bundle.putInt("position", position)
                    startActivityWithBundle(BabyShareActivity::class.java, bundle)
                }
            },
            {
                // selectBaby(it, true, true) restarts the memo list at page 1 for the newly chosen
                // baby.
                selectBaby(it, true, true)
            },
            {
                openCreateBaby(null)
                it?.dismiss()
            },
            {
                showImportDialog()
                it?.dismiss()
            }
        )
    }

    // ========== SELECT BABY ==========
    fun selectBaby(position: Int, ticket: Boolean, memos: Boolean) {
        // An index at or past the size, for example 3 in a list of three, becomes the last baby (2).
        // Any other index is used as given and must already be in range.
        currentBabyIndex = if (position >= babyList.size) babyList.size - 1 else position

        // The header is updated before queryDetail, so it changes even when the throttle then
        // drops the queries.
        babyNameView?.text = babyList[currentBabyIndex].nickname
        babyYearView?.text = ScreenUtils.getAge(babyList[currentBabyIndex].dateBirth)

        // With no image, sex 1 gets the boy drawable and every other value gets the girl drawable.
        // With an image, OssUtils resolves it through its callback and Glide loads the result.
        babyHeadView?.let { iconView ->
            if (babyList[currentBabyIndex].img.isNullOrEmpty()) {
                if (babyList[currentBabyIndex].sex == 1) {
                    GlideProvider.getRequestManager(mActivity)
                        ?.load(R.drawable.boy_baby)
                        ?.into(iconView)
                } else {
                    GlideProvider.getRequestManager(mActivity)
                        ?.load(R.drawable.girl_baby)
                        ?.into(iconView)
                }
            } else {
                OssUtils.downloadHeadCover(babyList[currentBabyIndex].img) { ossUrl ->
                    GlideProvider.getRequestManager(mActivity)
                        ?.load(ossUrl)
                        ?.into(iconView)
                }
            }
        }
        queryDetail(ticket, memos)
    }

    // ========== EMPTY CONTENT ==========
    private fun setEmptyContentVisible(visible: Boolean) {
        diaryEmptyContentLayout?.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    /**
     * true clears the avatar, calendar marks, type strip and memo list, and hides the no-records
     * layout so that only the no-baby layout shows. false only switches layouts and leaves the
     * data for selectBaby to refresh.
     */
    fun setEmptyStateOf(isShow: Boolean) {
        if (isShow) {
            babyHeadView?.let { iconView ->
                GlideProvider.getRequestManager(mActivity)
                    ?.load(R.drawable.baby_default_icon)
                    ?.into(iconView)
            }
            setEmptyContentVisible(false)
            // The stored flag defaults to true, and showImportDialog writes false before showing.
            // So after one automatic showing, this check stays false until the key is written
            // elsewhere.
            val isShowImportDialog = MMKV.defaultMMKV()
                .decodeBool("isShowImportDialog", true)
            if (infoList.isNotEmpty() && isShowImportDialog) {
                showImportDialog()
            }
            calendarView?.setSchemeDate(HashMap())
            eventAdapter?.E0(ArrayList())
            detailAdapter?.setData(ArrayList())
        }
        diaryEmptyBabyLayout?.setVisibility(if (isShow) View.VISIBLE else View.GONE)
        babyInfoLayout?.setVisibility(if (isShow) View.GONE else View.VISIBLE)
        addRecordButton?.setVisibility(if (isShow) View.GONE else View.VISIBLE)
        withoutBabyView?.setVisibility(if (isShow) View.VISIBLE else View.GONE)
    }

    // ========== IMPORT ==========
    fun showImportDialog() {
        if (babyList.size >= 5) {
            ToastUtil.show(mActivity, getString(R.string.home_baby_upper_limit))
            return
        }
        MMKV.defaultMMKV().encode("isShowImportDialog", false)
        activity?.let { fragmentActivity ->
            val importDialog = ChooseBabyDialog()
            importDialog.show(
                fragmentActivity,
                infoList,
                babyList
            ) { babyPos, dialogInterface ->
                val stringBuilder = StringBuilder()
                // The selected positions index infoList. For positions 0 and 2 with ids a and c,
                // the builder holds "a,c,", and removing the last comma sends "a,c".
                babyPos.forEach { position ->
                    stringBuilder.append(infoList[position].id).append(",")
                }
                stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(","))
                importBabies(
                    fragmentActivity,
                    stringBuilder.toString(),
                    {
                        // On success the dialog is closed and refreshLayout is called.
                        dialogInterface.dismiss()
                        refreshLayout?.w()
                    },
                    {
                        ToastUtil.show(fragmentActivity, "导入失败，请重试")
                    }
                )
            }
        }
    }

    /**
     * Shows a toast before sending. onSuccess runs only when is_success() is 1; any other value
     * and a network error both run onFailure.
     */
    fun importBabies(
        activity: Activity,
        babyIds: String,
        onSuccess: () -> Unit,
        onFailure: () -> Unit
    ) {
        ToastUtil.show(activity, "正在导入信息，请稍后")
        val params = HashMap<String, String>()
        params["userId"] = userId
        params["babyIds"] = babyIds
        HttpUtils.post(
            "/feed/baby/importBabyInfo",
            params,
            { data ->
                val feedBaseData = Gson().fromJson(data, DiaryBaseData::class.java)
                if (feedBaseData.is_success() == 1) {
                    onSuccess()
                } else {
                    onFailure()
                }
            },
            {
                onFailure()
            }
        )
    }

    // ========== REMOVE SHARE ==========
    fun showRemoveShareDialog(activity: Activity, position: Int) {
        CommonDialog.getOrCreate(activity)
            .setContentAndColor(resources.getString(R.string.diary_delete_share), resources.getColor(
                R.color.basis_black,
                null
            ))
            .setCancelTextAndColor(resources.getString(R.string.common_dialog_cancel), resources.getColor(
                R.color.basis_gray,
                null
            ))
            .setConfirmTextAndColor(resources.getString(R.string.remove_share), resources.getColor(
                R.color.diary_delete_baby,
                null
            ))
            .setListener(object : OnDialogClickListener {
                override fun onCancel(dialog: Dialog?) {
                    if (dialog != null) {
                        dialog.dismiss()
                    }
                }

                override fun onConfirm(dialog: Dialog?) {
                    if (dialog != null) {
                        dialog.dismiss()
                    }
                    removeShare(position)
                }
            })
            .show()
    }

    /**
     * Sends the baby's id and its shareUserId. The loading indicator is dismissed on both paths,
     * and on success the babies reload from the first page.
     */
    private fun removeShare(position: Int) {
        showLoading()
        val params = HashMap<String, String>()
        params["id"] = babyList[position].id.toString()
        params["shareUserId"] = babyList[position].shareUserId.toString()
        HttpUtils.post(
            "/feed/baby/delShare",
            params,
            { result ->
                val baseData = Gson().fromJson(result, DiaryBaseData::class.java)
                dismissLoading()
                if (baseData.is_success() == 1) {
                    queryBabies(true)
                }
            },
            {
                dismissLoading()
            }
        )
    }

    // ========== BABY INFO QUERY ==========
    private class BabyInfoCallback : JsonCallback<BabyInfo>() {
        override fun onSuccess(info: BabyInfo?) {
            infoList.clear()
            if (info != null && info.is_success() == 1) {
                infoList.addAll(info.data.list)
            }
        }

        override fun onFailure(call: Call, e: IOException?) {
            e?.printStackTrace()
        }
    }

    /**
     * Builds the query URL from userId and sends it through OkHttp3Utils; BabyInfoCallback fills
     * infoList with the result.
     */
    private fun loadBabyInfo() {
        val url = UrlBuilder.build("bind/baby/info/hmbb/query", RequestParamBuilder.buildUserParams(userId), 0)
        OkHttp3Utils.getInstance().get(url, BabyInfoCallback())
    }

    // ========== RECORD DIALOG ==========
    fun openRecordDialog(type: String, position: Int) {
        activity?.let { fragmentActivity ->
            ImportDialog().show(
                fragmentActivity,
                {
                    openRecordActivity(type, position)
                },
                {
                    deleteMemo(fragmentActivity, position)
                }
            )
        }
    }

    /**
     * The memo is identified by its mid and type. On success refreshLayout is called; otherwise
     * the server's msg is shown.
     */
    fun deleteMemo(activity: Activity, position: Int) {
        val params = HashMap<String, String>()
        params["mId"] = eventDetails[position].mid
        params["type"] = eventDetails[position].type
        HttpUtils.post(
            "/memos/del",
            params,
            { result ->
                val baseData = Gson().fromJson(result, DiaryBaseData::class.java)
                if (baseData.is_success() == 1) {
                    refreshLayout?.w()
                } else {
                    ToastUtil.show(activity, baseData.msg)
                }
            },
            {
                ToastUtil.show(activity, "删除失败，请重试")
            }
        )
    }

    // ========== OPEN RECORD PAGES ==========
    fun openRecordActivity(type: String, position: Int) {
        val bundle = Bundle()
        bundle.putString("babyId", babyList[currentBabyIndex].id)
        if (position < eventDetails.size) {
            bundle.putString("EventDetailData", Gson().toJson(eventDetails[position]))
        }

        // Breastfeeding, Bottlefeeding and Powderedmilk share RecordFeedActivity and differ only
        // by feedType 0, 1 and 2. An unknown type maps to null, and nothing opens.
        val targetPage = when (type) {
            "Breastfeeding" -> {
                bundle.putInt("feedType", 0)
                RecordFeedActivity::class.java
            }
            "Bottlefeeding" -> {
                bundle.putInt("feedType", 1)
                RecordFeedActivity::class.java
            }
            "Powderedmilk" -> {
                bundle.putInt("feedType", 2)
                RecordFeedActivity::class.java
            }
            "Diapers" -> RecordDiaperActivity::class.java
            "Shit" -> RecordPoopActivity::class.java
            "Urinate" -> RecordPeeActivity::class.java
            "Sleep" -> RecordSleepActivity::class.java
            "Complementaryfood" -> RecordFoodActivity::class.java
            "OutdoorActivity" -> RecordActionActivity::class.java
            "Temperature" -> RecordTempActivity::class.java
            "Heightweight" -> RecordHeiWeiActivity::class.java
            "Parentingdiary" -> RecordDiaryActivity::class.java
            "Custom" -> RecordCustomActivity::class.java
            else -> null
        }

        targetPage?.let { pageClass ->
            startActivityWithBundle(pageClass, bundle)
        }
    }

    // ========== CALENDAR HELPER ==========
    fun setDateLabel(year: Int?, month: Int?, day: Int?) {
        dateView?.text = StringBuilder().apply {
            append(year)
            append("年")
            append(month)
            append("月")
            append(day)
            append("日")
        }
    }

    fun setYearMonthLabel(year: Int?, month: Int?) {
        dateView?.text = StringBuilder().apply {
            append(year)
            append("年")
            append(month)
            append("月")
        }
    }

    /**
     * Builds a day marker for setSchemeDate in the given colour; month uses the library's
     * one-based numbering.
     */
    fun createSchemeCalendar(
        year: Int,
        month: Int,
        day: Int,
        color: Int
    ): Calendar {
        val calendar = Calendar()
        calendar.year = year
        calendar.month = month
        calendar.day = day
        calendar.schemeColor = color
        calendar.scheme = ""
        return calendar
    }

    // ========== QUERY CENSUS ==========
    fun queryCensus(ticket: Boolean, memos: Boolean) {
        val params = HashMap<String, String>()
        params["userId"] = userId
        params["babyId"] = babyList[currentBabyIndex].id ?: ""
        params["type"] = ""
        params["time"] = selectedDate
        HttpUtils.get(
            "/memos/censusList",
            params,
            { result ->
                val eventStatisticsData = Gson().fromJson(
                    result,
                    EventStatisticsData::class.java
                )
                if (eventStatisticsData.is_success() == 1) {
                    val censusData = ArrayList<StatisticsData>()
                    censusData.addAll(eventStatisticsData.data)
                    censusData.sortWith(
                        Comparator { lhs, rhs ->
                            val lhsPos = EventDetailAdapter.typeOrder[lhs.type] ?: 0
                            val rhsPos = EventDetailAdapter.typeOrder[rhs.type] ?: 0
                            lhsPos - rhsPos
                        }
                    )
                    eventAdapter?.setData(censusData, ticket)
                    loadMemos(memos)
                }
            },
            { _ ->
                refreshLayout?.B()
                refreshLayout?.a()
            }
        )
    }

    // ========== QUERY GREEN DOTS ==========
    fun queryGreenDots() {
        val params = HashMap<String, String>()
        params["userId"] = userId
        params["babyId"] = babyList[currentBabyIndex].id ?: ""
        HttpUtils.post(
            "/memos/getGreenPoints",
            params,
            { result ->
                val dot = Gson().fromJson(result, GreenDot::class.java)
                if (dot.is_success() != 1) {
                    return@post
                }
                val schemeDatesMap = HashMap<String, Calendar>()
                // Each entry is split on '-' into year, month and day. The month is kept as
                // parsed, since markers use the library's one-based months. Each marker is keyed
                // by calendar.toString().
                for (myData in dot.data) {
                    val date = myData.split("-")
                    val year = Integer.parseInt(date[0])
                    val month = Integer.parseInt(date[1])
                    val day = Integer.parseInt(date[2])
                    val calendar = createSchemeCalendar(
                        year,
                        month,
                        day,
                        requireContext().resources.getColor(R.color.app_color, null)
                    )
                    schemeDatesMap[calendar.toString()] = calendar
                }
                calendarView?.setSchemeDate(schemeDatesMap)
            },
            { _ ->
                // ignore error
            }
        )
    }

    // ========== QUERY MEMOS ==========
    private fun loadMemos(flag: Boolean) {
        if (flag) {
            pageNum = 1
        }
        val type = eventAdapter?.getSelectedType() ?: ""
        val params = HashMap<String, String>()
        params["userId"] = userId
        params["babyId"] = babyList[currentBabyIndex].id ?: ""
        params["type"] = type
        params["time"] = selectedDate
        params["pageNum"] = "" + pageNum
        params["pageSize"] = "10"
        HttpUtils.get(
            "/memos/page",
            params,
            { result ->
                refreshLayout?.B()
                refreshLayout?.a()
                val eventData = Gson().fromJson(
                    result,
                    EventData::class.java
                )
                // The refresh calls above have already run, so a non-success response only leaves
                // the list unchanged.
                if (eventData.is_success() != 1) {
                    return@get
                }
                if (flag) {
                    eventDetails.clear()
                    eventDetails.addAll(eventData.data.memosPagedata.data)
                    setEmptyContentVisible(eventDetails.isEmpty())
                } else {
                    eventDetails.addAll(eventData.data.memosPagedata.data)
                    // An empty appended page means the end was reached: a toast is shown and
                    // setData is skipped, since nothing was added.
                    if (eventData.data.memosPagedata.data.isEmpty()) {
                        showNoMoreContent()
                        return@get
                    }
                }
                detailAdapter?.setData(eventDetails)
            },
            { _ ->
                if (!flag) pageNum--
                refreshLayout?.B()
                refreshLayout?.a()
            }
        )
    }

    fun showNoMoreContent() {
        activity?.let { fragmentActivity ->
            ToastUtil.showDefault(fragmentActivity, resources.getString(R.string.baby_no_more_content))
        }
    }

    // ========== LIFECYCLE ==========
    private fun resetToToday() {
        calendarLayout?.u()
        selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(
            Date(
                System.currentTimeMillis()
            )
        )
        val calendar = java.util.Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        setDateLabel(
            calendar.get(java.util.Calendar.YEAR),
            calendar.get(java.util.Calendar.MONTH) + 1,
            calendar.get(java.util.Calendar.DAY_OF_MONTH)
        )
        calendarView?.setRange(
            1971,
            1,
            1,
            calendar.get(java.util.Calendar.YEAR),
            calendar.get(java.util.Calendar.MONTH) + 1,
            calendar.get(java.util.Calendar.DAY_OF_MONTH)
        )
        calendarView?.m(
            calendar.get(java.util.Calendar.YEAR),
            calendar.get(java.util.Calendar.MONTH) + 1,
            calendar.get(java.util.Calendar.DAY_OF_MONTH)
        )
        calendarView?.r()
        calendarView?.s()
        calendarView?.q()
        setYearMonthLabel(
            calendarView?.curYear,
            calendarView?.curMonth
        )
        // Refreshes infoList, which the picker and the import prompt read.
        loadBabyInfo()
        refreshLayout?.w()
    }

    /**
     * Clears the shared lists so a new instance starts without stale babies. currentBabyIndex is
     * not reset here.
     */
    override fun onDestroy() {
        super.onDestroy()
        infoList.clear()
        babyList.clear()
    }

    /**
     * Pairs with the isHidden check in onResume: a fragment shown again after hide() reapplies its
     * status bar settings and jumps back to today.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            initStatusBar()
            resetToToday()
        }
    }

}
