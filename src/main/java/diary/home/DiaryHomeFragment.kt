/*
 * Drives the diary home screen for the selected baby. A refresh fetches the baby list, selects a
 * baby, and then loads the calendar's dot days, a per-type statistics strip and a paged memo list
 * for the selected date. The baby list, the selected index and the importable infoList live in the
 * companion object so callbacks such as BabyInfoCallback share them. Requests need userId from
 * initViews and a non-empty babyList, since they read babyList[selectedBabyIndex]. Dialog
 * callbacks send edits, shares, imports and new records to other activities or back into a
 * refresh.
 */
package diary.home

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.diary.ui.BabyImportDialog
import app.diary.ui.BabySelectDialog
import app.diary.ui.EditDeleteDialog
import app.diary.ui.EventSelectDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarLayout
import com.haibin.calendarview.CalendarView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.DateTimeHelper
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
import app.config.ServerConfig
import listener.DialogActionListener
import adapter.EventDetailAdapter
import adapter.EventListAdapter
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

class DiaryHomeFragment : BaseFragment<BaseActivity2>() {
    // ===== 变量 =====
    //宝宝相关
    private var babyInfoLayout: LinearLayout? = null
    private var withoutBabyView: TextView? = null       //无宝宝时中间的+号
    private var diaryEmptyContentLayout: LinearLayout? = null
    private var diaryEmptyBabyLayout: LinearLayout? = null
    private var babyHeadView: AppCompatImageView? = null
    private var babyNameView: TextView? = null          //宝宝名称
    private var babyYearView: TextView? = null
    private var dataChartView: AppCompatImageView? = null  //统计图表

    //日历相关
    private var dateView: TextView? = null
    private var calendarLayout: CalendarLayout? = null
    private var calendarView: CalendarView? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var eventRecyclerView: RecyclerView? = null
    private var detailRecyclerView: RecyclerView? = null
    private var addRecordButton: CardView? = null           //记录事项按钮

    // 适配器和数据列表
    private var eventAdapter: EventListAdapter? = null
    private var detailAdapter: EventDetailAdapter? = null
    /**
     * Read from shared preferences in initViews; if no activity was attached then, it stays unset
     * and the first request reading it throws.
     */
    private lateinit var userId: String
    /**
     * Memo rows for the current baby, date and type. Detail adapter positions index into it; a
     * reset replaces it and a load-more appends to it.
     */
    private val eventDetails = mutableListOf<EventDetailData>()

    /**
     * 1-based memo page. Load-more raises it before loadBabyList(false), a failed baby-list or
     * memo request lowers it again, and loadMemos(true) resets it to 1.
     */
    private var pageNum = 1
    /**
     * Sent as the time parameter. resetCalendarToToday writes zero-padded yyyy-MM-dd, while a
     * calendar tap writes unpadded parts, e.g. month 3 day 5 as -3-5.
     */
    private var selectedDate = ""
    /**
     * Kept after showBabyPopup so onBabyListLoaded can push a fresh list into the dialog while it
     * is showing.
     */
    private var babyPopup: BabySelectDialog? = null     //选择宝宝界面
    /**
     * Event types offered by the add-record chooser, filled once in initViews.
     */
    private val eventRecords = ArrayList<EventRecordData>()

    /**
     * These lists are static, so they outlive one fragment view. babyList is rebuilt on each
     * successful list load, infoList on each BabyInfoCallback success, and both are emptied in
     * onDestroy.
     */
    companion object {
        // Index into babyList of the current baby. It is not reset in onDestroy, and selectBaby
        // clamps it when the list has shrunk.
        @JvmStatic
        var selectedBabyIndex = 0
        //可导入的宝宝信息列表
        @JvmStatic
        val infoList: MutableList<Info> = mutableListOf()
        //宝宝列表信息
        @JvmStatic
        val babyList: MutableList<FeedBaby> = mutableListOf()
    }

    // ===== 生命周期方法 =====
    override fun getLayoutId(): Int {
        return R.layout.diary_fragment_main
    }

    /**
     * Without a host activity, userId stays unset and eventRecords stays empty.
     */
    override fun initViews() {
        super.initViews()
        activity?.let { context ->
            userId = SpUtils.getString(context, "USERUID")
            eventRecords.addAll(Manager.initEventData(context))
        }
    }

    /**
     * Makes the status bar transparent with dark icons and hides the navigation bar.
     * onHiddenChanged calls this again each time the fragment is shown.
     */
    override fun onFirstResumeInit() {
        super.onFirstResumeInit()
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(true)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the static lists so a later fragment instance starts without them;
        // selectedBabyIndex keeps its value.
        infoList.clear()
        babyList.clear()
    }

    override fun onResume() {
        super.onResume()
        // A hidden fragment skips the reset. A visible one jumps back to today and starts a full
        // refresh on every resume.
        if (!isHidden) {
            resetCalendarToToday()
        }
    }

    override fun onHiddenChanged(isRefresh: Boolean) {
        super.onHiddenChanged(isRefresh)
        // Android passes the new hidden state here, so this block runs when the fragment becomes
        // visible again.
        if (!isRefresh) {
            onFirstResumeInit()
            resetCalendarToToday()
        }
    }

    override fun initData() {
        super.initData()
        // The status bar is made transparent, so the title bar's top margin is set to the status
        // bar height to keep it below the bar.
        findViewById<RelativeLayout>(R.id.titleLayout)?.let { titleLayout ->
            val layoutParams = titleLayout.layoutParams as RelativeLayout.LayoutParams
            activity?.let { context ->
                layoutParams.topMargin = ImmersionBar.getStatusBarHeight(context)
            }
            titleLayout.layoutParams = layoutParams
        }

        // 初始化视图
        diaryEmptyContentLayout = findViewById(R.id.diaryEmptyContentLayout)
        diaryEmptyBabyLayout = findViewById(R.id.diaryEmptyBabyLayout)
        babyInfoLayout = findViewById(R.id.babyInfoLayout)
        withoutBabyView = findViewById(R.id.withoutBabyView)
        findViewById<TextView>(R.id.addBabyView)?.setOnClickListener {
            onAddBabyButtonClick(it)
        }

        babyHeadView = findViewById(R.id.babyHeadView)
        babyNameView = findViewById(R.id.babyNameView)
        babyYearView = findViewById(R.id.babyYearView)
        dataChartView = findViewById(R.id.dataChartView)

        dateView = findViewById(R.id.dateView)
        calendarLayout = findViewById(R.id.calendarLayout)
        calendarView = findViewById<CalendarView>(R.id.calendarView)?.apply {
            // 设置日期不能超过当前日期
            setSelectSingleMode()
            setOnCalendarInterceptListener(DiaryCalendarInterceptor())
        }
        refreshLayout = findViewById(R.id.refreshLayout)
        eventRecyclerView = findViewById<RecyclerView>(R.id.eventRecyclerView)?.apply {
            layoutManager = LinearLayoutManager(getActivity()).apply { orientation = RecyclerView.HORIZONTAL }
            // Tapping a statistics chip marks it selected and reloads memos from page 1, filtered
            // by the type that loadMemos reads through getSelectedType.
            eventAdapter = EventListAdapter(ArrayList()).apply {
                setOnItemClickListener { _, _, position2 ->
                    this.setSelectedPosition(position2)
                    loadMemos(true)
                }
            }
            adapter = eventAdapter
        }
        detailRecyclerView = findViewById<RecyclerView>(R.id.detailRecyclerView)?.apply {
            layoutManager = LinearLayoutManager(getActivity()).apply { orientation = RecyclerView.VERTICAL }
            // The detail list gets its adapter only when an activity is attached. A row click
            // opens the edit/delete chooser for that memo.
            getActivity()?.let { context ->
                detailAdapter = EventDetailAdapter(context, ArrayList(), false)
                detailAdapter!!.setOnEventClickListener { position2: Int -> this@DiaryHomeFragment.onEventItemClick(position2) }
                adapter = detailAdapter
            }
        }
        addRecordButton = findViewById(R.id.addRecordButton)

        // Runs last because the listeners attach to the views found above.
        bindListeners()
    }

    fun bindListeners() {
        babyInfoLayout?.setOnClickListener {
            showBabyPopup()
        }

        babyHeadView?.setOnClickListener {
            showBabyPopup()
        }

        withoutBabyView?.setOnClickListener {
            // The centre plus sign opens the picker only while no baby exists.
            if (babyList.isEmpty()) {
                showBabyPopup()
            }
        }

        // 日期选择器点击：日历展开时收起，否则展开
        dateView?.setOnClickListener {
            if (calendarLayout?.isExpand == true) {
                calendarLayout?.shrink()
            } else {
                calendarLayout?.expand()
            }
        }
        // 设置监听器
        calendarView?.apply {
            setOnMonthChangeListener { year: Int, month: Int ->
                setMonthTitle(year, month)
            }
            setOnWeekChangeListener { weekCalendars ->
                for (firstDay in weekCalendars!!) {
                    setMonthTitle(firstDay.year, firstDay.month)
                }
            }

            setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
                override fun onCalendarSelect(
                    calendar: Calendar?,
                    isClick: Boolean
                ) {
                    // Ignored while no baby exists, because the loads below index
                    // babyList[selectedBabyIndex].
                    if (babyList.isEmpty()) return
                    setDateTitle(calendar?.year, calendar?.month, calendar?.day)
                    selectedDate = "${calendar?.year}-${calendar?.month}-${calendar?.day}"
                    // 切换日期 刷新底部列表
                    refreshCalendarData(true, true)
                }

                override fun onCalendarOutOfRange(calendar: Calendar?) {
                }
            })
        }

        addRecordButton?.setOnClickListener {
            // Opens the event-type chooser; the chosen flag starts a new record screen.
            onImportClick(it)
        }

        // 统计图表
        dataChartView?.setOnClickListener {
            if (babyList.isEmpty()) {
                return@setOnClickListener
            }
            ActivityNavigator.startActivity(mActivity, StatisticsChartActivity::class.java, null)
        }

        refreshLayout?.setOnRefreshListener {
            // Refresh chain: loadBabyList(true), then selectBaby, refreshCalendarData(true,
            // false), loadCensus and finally loadMemos(true), which resets pageNum to 1.
            loadBabyList(true)
        }
        refreshLayout?.setOnLoadMoreListener {
            // Runs the same chain with isRefresh false, so it ends in loadMemos(false) using the
            // raised pageNum.
            pageNum++
            loadBabyList(false)
        }
    }

    // ===== 核心数据方法 =====
    fun loadBabyList(isRefresh: Boolean) {
        val url = "/feed/baby/query"
        val params = HashMap<String, String>().apply {
            put("userId", userId)
        }
        // A failed load-more lowers pageNum so the same page is requested next time.
        HttpUtils.sendGet(url, params,
            { onBabyListLoaded(isRefresh, it) },
            { if (!isRefresh) pageNum--; onBabyListError(it) })
    }

    private fun onBabyListLoaded(isRefresh: Boolean, response: String) {
        val babyData = Gson().fromJson<DiaryBabyData?>(response, DiaryBabyData::class.java)
        // A null or unsuccessful response only stops the indicators; babyList and the selection
        // stay as they were.
        if (babyData == null || babyData.is_success != 1) {
            refreshLayout?.finishRefresh()
            refreshLayout?.finishLoadMore()
            return
        }

        // Saves the current baby's id before the rebuild so the selection can follow that baby
        // after re-sorting. An out-of-range index gives an empty id.
        val previousBabyId = if (selectedBabyIndex < babyList.size) {
            babyList[selectedBabyIndex].id
        } else {
            ""
        }

        babyList.clear()
        babyList.addAll(babyData.data.feedBabyInfo!!)
        babyList.addAll(babyData.data.shareFeedBabyInfo!!)
        // 根据创建时间排序  新的在前
        babyList.sortWith { o1: FeedBaby, o2: FeedBaby -> compareBabiesByCreateTime(o1, o2) }

        // 保持之前选中的宝宝
        val index = babyList.indexOfFirst { it.id == previousBabyId }
        // If the previous baby is gone, the old index is kept and selectBaby clamps it, e.g. index
        // 3 with two babies becomes 1.
        selectedBabyIndex = if (index != -1) index else selectedBabyIndex

        updateEmptyState(babyList.isEmpty())

        if (babyList.isNotEmpty()) {
            // selectBaby continues into dots, statistics and memos; the memo response stops the
            // indicators later.
            selectBaby(selectedBabyIndex, isRefresh, false)
        } else {
            refreshLayout?.finishRefresh()
            refreshLayout?.finishLoadMore()
        }
        // 如果弹窗正在显示，则更新数据
        if (babyPopup != null) {
            val dialog = babyPopup!!.getDialog()
            if (dialog?.isShowing == true) {
                babyPopup?.updateBabies(babyList)
            }
        }
    }

    private fun onBabyListError(it: Exception) {
        refreshLayout?.finishRefresh()
        refreshLayout?.finishLoadMore()
    }

    // ===== 日历相关方法 =====

    fun loadGreenDots() {
        val url = "/memos/getGreenPoints"
        val params = HashMap<String, String>().apply {
            put("userId", userId)
            put("babyId", babyList[selectedBabyIndex].id ?: "")
        }
        HttpUtils.sendPost(mActivity, url, params,
                { onGreenDotsLoaded(it) },
                { ignoreGreenDotsError(it) })
    }

    private fun onGreenDotsLoaded(response: String) {
        val greenDotData = Gson().fromJson(response, GreenDot::class.java)
        // An unsuccessful flag leaves the existing marks unchanged.
        if (greenDotData.is_success != 1) {
            return
        }

        val map = HashMap<String, Calendar>()
        for (it in greenDotData.data) {
            // Each entry is split on '-' into year, month and day integers; an entry with fewer
            // than three parts or non-numeric parts throws.
            val date = it.split("-").toTypedArray()
            val year = date[0].toInt()
            val month = date[1].toInt()
            val day = date[2].toInt()
            val color = requireContext().resources.getColor(R.color.app_color, null)
            // The map is keyed by the scheme Calendar's toString, built from a second identical
            // Calendar.
            map[createSchemeCalendar(year, month, day, color).toString()] =
                    createSchemeCalendar(year, month, day, color)
        }
        // Replaces every existing mark with this set.
        calendarView?.setSchemeDate(map)
    }

    private fun ignoreGreenDotsError(it: Exception) {
    }

    /**
     * Fetches per-type counts for the selected baby and date with an empty type. On success the
     * isReset flag is passed on to loadMemos, so in this chain the statistics strip is updated
     * before the memo page is requested.
     */
    fun loadCensus(isReset: Boolean, isLoadMore: Boolean) {
        val url = "/memos/censusList"
        val params = HashMap<String, String>().apply {
            put("userId", userId)
            put("babyId", babyList[selectedBabyIndex].id ?: "")
            put("type", "")
            put("time", selectedDate)
        }
        HttpUtils.sendGet(url, params,
            { onStatisticsLoaded(isLoadMore, isReset, it) },
            { e: Exception ->
                this.onCensusError(
                    e
                )
            })
    }

    private fun onStatisticsLoaded(isLoadMore: Boolean, isReset: Boolean, response: String) {
        val statisticsData =
            Gson().fromJson(response, EventStatisticsData::class.java)
        // Returning here means no memo request follows.
        if (statisticsData.is_success != 1) {
            return
        }

        val statisticsList: MutableList<StatisticsData> = ArrayList()
        statisticsList.addAll(statisticsData.data)
        // Orders chips by EventDetailAdapter.typeOrder. Unknown types count as 0, so they sort
        // ahead of any type ranked above 0.
        statisticsList.sortWith { o1: StatisticsData, o2: StatisticsData ->
            val v1 = EventDetailAdapter.typeOrder[o1.type]
                ?: 0
            val v2 = EventDetailAdapter.typeOrder[o2.type]
                ?: 0
            v1 - v2
        }
        eventAdapter?.setStatistics(statisticsList, isLoadMore)
        loadMemos(isReset)
    }

    private fun onCensusError(it: Exception) {
        refreshLayout?.finishRefresh()
        refreshLayout?.finishLoadMore()
    }

    /**
     * The two requests run in parallel; only the census one continues into loadMemos.
     */
    fun refreshCalendarData(isReset: Boolean, isLoadMore: Boolean) {
        loadGreenDots()

        loadCensus(isReset, isLoadMore)
    }

    fun updateEmptyState(isEmpty: Boolean) {
        // An empty list resets the head image, hides the no-memo layout and clears marks, chips
        // and details. The visibility toggles below run in both cases.
        if (isEmpty) {
            babyHeadView?.let { imageView ->
                GlideProvider.getRequestManager(mActivity)?.load(R.drawable.baby_default_icon)
                    ?.into(imageView)
            }
            setEmptyContent(false)
            //第一次进来弹窗，添加宝宝后，空数据情况下再弹窗，要判断是否弹窗过（用mmkv），需要等分享列表先刷好了再弹窗
            val isShowImport = MMKV.defaultMMKV().decodeBool("isShowImportDialog", true)
            if (infoList.isNotEmpty() && isShowImport) {
                showImportDialog()
            }
            calendarView?.setSchemeDate(HashMap<String, Calendar>())
            eventAdapter?.setNewData(ArrayList())
            detailAdapter?.setData(ArrayList<EventDetailData>())
        }

        diaryEmptyBabyLayout?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        babyInfoLayout?.visibility = if (isEmpty) View.GONE else View.VISIBLE
        addRecordButton?.visibility = if (isEmpty) View.GONE else View.VISIBLE
        withoutBabyView?.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

    fun showNoMoreToast() {
        activity?.let {
            ToastUtil.showDefault(it, resources.getString(R.string.baby_no_more_content))
        }
    }

    private fun setEmptyContent(isShow: Boolean) {
        diaryEmptyContentLayout?.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    fun selectBaby(
        selectedIndex: Int,
        isResetDate: Boolean,
        isUpdateCalendar: Boolean
    ) {
        // Clamps to the last baby, e.g. 4 with three babies becomes 2. onBabyListLoaded calls this
        // only with a non-empty list.
        val index = if (selectedIndex >= babyList.size) {
            babyList.size - 1
        } else {
            selectedIndex
        }
        selectedBabyIndex = index

        babyNameView?.text = babyList[index].nickname
        babyYearView?.text =
            ScreenUtils.getAge(babyList[selectedBabyIndex].dateBirth)

        babyHeadView?.let { imageView ->
            if (babyList[selectedBabyIndex].img.isNullOrEmpty()) {
                if (babyList[selectedBabyIndex].sex == 1) {
                    GlideProvider.getRequestManager(mActivity)?.load(R.drawable.boy_baby)
                        ?.into(imageView)
                } else {
                    GlideProvider.getRequestManager(mActivity)?.load(R.drawable.girl_baby)
                        ?.into(imageView)
                }
            } else {
                OssUtils.downloadHeadCover(babyList[selectedBabyIndex].img) { url ->
                    loadBabyImage(imageView, url)
                }
            }
        }
        // isResetDate becomes the memo reset flag (page 1) and isUpdateCalendar the statistics
        // isLoadMore flag.
        refreshCalendarData(isResetDate, isUpdateCalendar)
    }

    fun showBabyPopup() {
        // A new dialog is built on each call. The third argument tells it whether importable
        // babies exist.
        babyPopup = BabySelectDialog()
        babyPopup!!.showBabySelectDialog(mActivity,
            babyList,
            infoList.isNotEmpty(),
            selectedBabyIndex,
            { position -> onBabyItemClick(position) },
            { position -> onBabyAddShare(position) },
            { position -> onBabySelected(position) },
            { dialog -> onAddBabyFromPopup(dialog) },
            { dialog -> onImportBabiesFromPopup(dialog) }
        )
    }

    private fun onBabyItemClick(position: Int) {
        // An own baby (no shareUserId) opens the edit screen at its position; a shared baby
        // instead offers to remove the share.
        if (babyList[position].shareUserId.isNullOrEmpty()) {
            val bundle = Bundle().apply { putInt("position", position) }
            openCreateBaby(bundle)
        } else {
            babyPopup?.getDialog()?.dismiss()
            activity?.let { showDeleteShareDialog(it, position) }
        }
    }

    private fun onBabyAddShare(position: Int) {
        // Only own babies can be shared onward; taps on shared entries do nothing.
        if (babyList[position].shareUserId.isNullOrEmpty()) {
            val bundle = Bundle().apply { putInt("position", position) }
            startActivityWithBundle(BabyShareActivity::class.java, bundle)
        }
    }

    private fun onBabySelected(position: Int) {
        selectBaby(position, isResetDate = true, isUpdateCalendar = true)
    }

    private fun onAddBabyFromPopup(dialog: BottomSheetDialog?) {
        openCreateBaby(null)
        dialog?.dismiss()
    }

    private fun onImportBabiesFromPopup(dialog: BottomSheetDialog?) {
        showImportDialog()
        dialog?.dismiss()
    }

    fun showImportDialog() {
        // A total of five babies blocks import. Below that, the stored offer flag is written false
        // before the dialog lists infoList against babyList.
        if (babyList.size >= 5){
            ToastUtil.showCenter(mActivity, getString(R.string.home_baby_upper_limit))
        }else{
            MMKV.defaultMMKV().encode("isShowImportDialog", false)
            activity?.let { context ->
                BabyImportDialog().showBabyImportDialog(context, infoList, babyList
                ) { positions, dialog ->
                    importSelectedBabies(context, positions, dialog)
                }
            }
        }
    }

    // 删除宝宝分享
    fun showDeleteShareDialog(activity: Activity, position: Int) {
        CommonDialog
            .getOrCreate(activity)
            .setContentAndColor(
                resources.getString(R.string.diary_delete_share),
                resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(
                resources.getString(R.string.common_dialog_cancel),
                resources.getColor(R.color.basis_gray, null)
            )
            .setConfirmTextAndColor(
                resources.getString(R.string.remove_share),
                resources.getColor(R.color.diary_delete_baby, null)
            )
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog?) {
                    dialog?.dismiss()
                }
                // Confirming removes this share and then reloads the baby list.
                override fun onConfirm(dialog: Dialog?) {
                    dialog?.dismiss()
                    deleteBabyShare(position)
                }
            })
            .show()
    }

    /**
     * Maps an event flag to its record screen. The three feeding flags share RecordFeedActivity
     * and differ by feedType: Breastfeeding 0, Bottlefeeding 1, Powderedmilk 2. Unknown flags open
     * nothing.
     */
    fun openRecordActivity(flag: String, position: Int) {
        val bundle = Bundle()
        bundle.putString("babyId", babyList[selectedBabyIndex].id)
        // A position inside eventDetails passes that memo as JSON for editing. onImportEventResult
        // passes Int.MAX_VALUE, so a new record gets no memo.
        if (position < eventDetails.size) {
            bundle.putString("EventDetailData", Gson().toJson(eventDetails[position]))
        }

        val targetActivity = when (flag) {
            "Bottlefeeding" -> {
                bundle.putInt("feedType", 1)
                RecordFeedActivity::class.java
            }

            "Breastfeeding" -> {
                bundle.putInt("feedType", 0)
                RecordFeedActivity::class.java
            }

            "Powderedmilk" -> {
                bundle.putInt("feedType", 2)
                RecordFeedActivity::class.java
            }

            "Urinate" -> {
                RecordPeeActivity::class.java
            }

            "Shit" -> {
                RecordPoopActivity::class.java
            }

            "Diapers" -> {
                RecordDiaperActivity::class.java
            }

            "Heightweight" -> {
                RecordHeiWeiActivity::class.java
            }

            "Sleep" -> {
                RecordSleepActivity::class.java
            }

            "Parentingdiary" -> {
                RecordDiaryActivity::class.java
            }

            "Temperature" -> {
                RecordTempActivity::class.java
            }
            "Custom" -> {
                RecordCustomActivity::class.java
            }

            "Complementaryfood" -> {
                RecordFoodActivity::class.java
            }
            //室外
            "OutdoorActivity" -> {
                RecordActionActivity::class.java
            }

            else -> null
        }

        if (targetActivity != null) {
            startActivityWithBundle(targetActivity, bundle)
        }
    }

    // ===== 其他方法 =====
    fun setDateTitle(year: Int?, month: Int?, day: Int?) {
        // Joins unpadded numbers with the 年, 月 and 日 markers; a null part prints as null.
        dateView?.let { dateView ->
            dateView.text = "${year}年".plus("${month}月").plus("${day}日")
        }
    }

    fun setMonthTitle(year: Int?, month: Int?) {
        dateView?.let { dateView ->
            dateView.text = "${year}年".plus("${month}月")
        }
    }

    /**
     * Builds a marked day with the given color; loadGreenDots uses it both as the map value and,
     * through toString, as the key.
     */
    fun createSchemeCalendar(year: Int, month: Int, day: Int, color: Int): Calendar {
        val calendar = Calendar()
        calendar.year = year
        calendar.month = month
        calendar.day = day
        calendar.schemeColor = color
        calendar.scheme = ""
        return calendar
    }

    /**
     * Deletes the memo at position by its mid and type. Success calls autoRefresh, which reruns
     * the whole refresh chain; a server refusal toasts its message.
     */
    fun deleteMemo(activity: Activity, position: Int) {
        val url = "/memos/del"
        val params = HashMap<String, String>().apply {
            put("mId", eventDetails.get(position).mid)
            put("type", eventDetails.get(position).type)
        }
        HttpUtils.sendPost(mActivity, url, params,
            { onMemoDeleted(activity, it) },
            { onDeleteMemoError(activity, it) })
    }

    private fun onMemoDeleted(activity: Activity, response: String) {
        val data = Gson().fromJson(response, DiaryBaseData::class.java)
        if (data.is_success == 1) {
            refreshLayout?.autoRefresh()
        } else {
            ToastUtil.showCenter(activity, data.msg)
        }
    }

    private fun onDeleteMemoError(activity: Activity, it: Exception) {
        ToastUtil.showCenter(activity, "删除失败，请重试")
    }

    private fun deleteBabyShare(position: Int) {
        // The loading overlay stays until either callback dismisses it. Success reloads the list,
        // and the id-based selection keeps the current baby if it remains.
        mActivity.showLoading()
        val url = "/feed/baby/delShare"
        val params = HashMap<String, String>().apply {
            put("id", "${babyList[position].id}")
            put("shareUserId", "${babyList[position].shareUserId}")
        }
        HttpUtils.sendPost(mActivity, url, params,
            { onDeleteShareSuccess(it) },
            { onDeleteShareError(it) })
    }

    private fun onDeleteShareSuccess(response: String) {
        val data = Gson().fromJson(response, DiaryBaseData::class.java)
        mActivity.dismissLoading()
        if (data.is_success == 1) {
            loadBabyList(true)
        }
    }

    private fun onDeleteShareError(it: Exception) {
        mActivity.dismissLoading()
    }

    /**
     * Requests ten memos per page for the selected baby, date and chip type; with no selected
     * type, an empty string is sent.
     */
    private fun loadMemos(isReset: Boolean) {
        if (isReset) {
            pageNum = 1
        }
        val url = "/memos/page"
        var type = eventAdapter?.getSelectedType()
        if (type == null) {
            type = ""
        }
        val finalType: String = type
        val params = HashMap<String, String>().apply {
            put("userId", userId)
            put("babyId", babyList[selectedBabyIndex].id ?: "")
            put("type", finalType)
            put("time", selectedDate)
            put("pageNum", "${pageNum}")
            put("pageSize", "10")
        }
        HttpUtils.sendGet(url, params,
            { response: String -> onMemosLoaded(isReset, response) },
            { e: Exception -> if (!isReset) pageNum--; onMemosError(e) })
    }

    private fun onMemosLoaded(isReset: Boolean, response: String) {
        // The indicators stop before parsing, so they end whatever the response holds.
        refreshLayout?.finishRefresh()
        refreshLayout?.finishLoadMore()

        val memosData = Gson().fromJson(response, EventData::class.java)
        if (memosData.is_success == 1) {
            if (isReset) {
                eventDetails.clear()
                eventDetails.addAll(memosData.data.memosPagedata.data)
                setEmptyContent(eventDetails.isEmpty())
            } else {
                eventDetails.addAll(memosData.data.memosPagedata.data)
                if (memosData.data.memosPagedata.data.isEmpty()) {
                    showNoMoreToast()
                    return
                }
            }
            detailAdapter?.setData(eventDetails)
        }
    }

    private fun onMemosError(e: Exception) {
        refreshLayout?.finishRefresh()
        refreshLayout?.finishLoadMore()
    }

    private fun onEventItemClick(position: Int) {
        // The first chooser action opens the record screen to edit this memo; the second deletes
        // it.
        showRecordChooser(eventDetails[position].type, position)
    }

    fun showRecordChooser(type: String, position: Int) {
        activity?.let { context ->
            val dialog = EditDeleteDialog()
            dialog.show(context,
                { openRecordFromDialog(type, position) }, { deleteMemoFromDialog(context, position) })
        }
    }

    fun openCreateBaby(bundle: Bundle?) {
        // A null bundle means adding a new baby and is refused at five; a bundle with a position
        // edits an existing baby without that check.
        if (bundle == null && babyList.size >= 5) {
            ToastUtil.showCenter(mActivity, getString(R.string.home_baby_upper_limit))
        } else {
            startActivityWithBundle(DiaryCreateBabyActivity::class.java, bundle)
        }
    }

    private fun startActivityWithBundle(targetActivity: Class<*>, bundle: Bundle?) {
        ActivityNavigator.startActivity(mActivity, targetActivity, bundle)
    }

    private fun openRecordFromDialog(type: String, position: Int) {
        openRecordActivity(type, position)
    }

    private fun deleteMemoFromDialog(activity: FragmentActivity, position: Int) {
        deleteMemo(activity, position)
    }

    private fun onImportClick(it: View?) {
        val dialog = EventSelectDialog()
        dialog.show(mActivity, eventRecords) { flag ->
            onImportEventResult(flag)
        }
    }

    private fun onImportEventResult(flag: String) {
        // Int.MAX_VALUE is never a valid eventDetails index, so the record screen opens without
        // existing data.
        openRecordActivity(flag, Int.MAX_VALUE)
    }

    /**
     * Fills infoList through BabyInfoCallback using OkHttp3Utils rather than HttpUtils.
     * resetCalendarToToday starts it just before autoRefresh, so the two responses can arrive in
     * either order.
     */
    private fun loadBabyInfo() {
        val hmbbBabyUrl = RequestParamBuilder.buildUserParams(userId)
        val mmBabyUrl =
            ServerConfig.getBodyFromServer("bind/baby/info/hmbb/query", hmbbBabyUrl, 0)
        OkHttp3Utils.getInstance().get(mmBabyUrl, BabyInfoCallback())
    }

    private fun loadBabyImage(headView: AppCompatImageView, url: String) {
        GlideProvider.getRequestManager(mActivity)?.load(url)?.into(headView)
    }

    private fun importSelectedBabies(
        context: FragmentActivity,
        positions: ArrayList<Int>,
        dialog: BottomSheetDialog
    ) {
        val babyIdsBuilder = java.lang.StringBuilder()
        // Joins the chosen infoList ids with commas; positions 0 and 2 give the two ids separated
        // by one comma once the trailing comma is removed.
        for (index in positions) {
            babyIdsBuilder.append(infoList[index].id).append(",")
        }
        // Needs at least one position; with none, lastIndexOf returns -1 for deleteCharAt.
        babyIdsBuilder.deleteCharAt(babyIdsBuilder.lastIndexOf(","))

        val babyIds = babyIdsBuilder.toString()
        showImportRequest(context, babyIds,
            { dismissImportAndRefresh(dialog) },
            { showImportFailedToast(context) })
    }

    fun showImportRequest(
        context: Activity,
        babyIds: String,
        onSuccess: () -> Unit,
        onError: () -> Unit
    ) {
        // Shows a progress toast, then posts the ids. A server refusal and a transport error both
        // run onError.
        ToastUtil.showCenter(context, "正在导入信息，请稍后")

        val url = "/feed/baby/importBabyInfo"
        val params = HashMap<String, String>().apply {
            put("userId", userId)
            put("babyIds", babyIds)
        }
        HttpUtils.sendPost(mActivity, url, params,
            { onImportResult(onSuccess, onError, it) },
            { onImportError(onError, it) })
    }

    private fun onImportResult(onSuccess: () -> Unit, onError: () -> Unit, response: String) {
        val data = Gson().fromJson(response, DiaryBaseData::class.java)
        if (data.is_success == 1) {
            // Success dismisses the import dialog and refreshes, which reloads babyList with the
            // imported babies.
            onSuccess()
        } else {
            onError()
        }
    }

    private fun dismissImportAndRefresh(dialog: BottomSheetDialog) {
        dialog.dismiss()
        refreshLayout?.autoRefresh()
    }

    private fun onImportError(onError: () -> Unit, it: Exception) {
        onError()
    }

    private fun showImportFailedToast(context: FragmentActivity) {
        ToastUtil.showCenter(context, "导入失败，请重试")
    }

    private fun compareBabiesByCreateTime(o1: FeedBaby, o2: FeedBaby): Int {
        // Compares whole days since the epoch, newest first. If o1 is day 18 and o2 day 20, the
        // result 2 puts o2 first. Times on the same day compare equal, and a null or unparseable
        // createTime counts as day 0 and sorts last.
        val day2 = (DateTimeHelper.parseDate(o2.createTime ?: "", "yyyy-MM-dd HH:mm:ss")?.time ?: 0L) / (1000 * 60 * 60 * 24)
        val day1 = (DateTimeHelper.parseDate(o1.createTime ?: "", "yyyy-MM-dd HH:mm:ss")?.time ?: 0L) / (1000 * 60 * 60 * 24)
        return (day2 - day1).toInt()
    }

    private fun onAddBabyButtonClick(it: View?) {
        openCreateBaby(null)
    }

    private fun resetCalendarToToday() {
        // Collapses the calendar to the week view before jumping to today.
        calendarLayout?.shrink()
        selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            .format(Date(System.currentTimeMillis()))

        val instance = java.util.Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
        }

        setDateTitle(
            instance.get(java.util.Calendar.YEAR),
            instance.get(java.util.Calendar.MONTH) + 1,
            instance.get(java.util.Calendar.DAY_OF_MONTH)
        )

        // The range ends at today, so later months cannot be scrolled to; the interceptor
        // separately blocks later days.
        calendarView?.setRange(
            1971,
            1,
            1,
            instance.get(java.util.Calendar.YEAR),
            instance.get(java.util.Calendar.MONTH) + 1,
            instance.get(java.util.Calendar.DAY_OF_MONTH)
        )

        calendarView?.scrollToCalendar(
            instance.get(java.util.Calendar.YEAR),
            instance.get(java.util.Calendar.MONTH) + 1,
            instance.get(java.util.Calendar.DAY_OF_MONTH)
        )

        // Replaces the day title set above with the calendar's current year and month.
        setMonthTitle(calendarView?.curYear, calendarView?.curMonth)

        // Starts the import-info fetch before the refresh so infoList can be ready when an empty
        // baby list triggers the import offer.
        loadBabyInfo()

        refreshLayout?.autoRefresh()
    }

}
