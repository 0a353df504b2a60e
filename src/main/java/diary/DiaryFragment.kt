/*
 * Shows a feeding diary for one selected baby: the baby list is fetched, the dates with records
 * are marked on the calendar, per-type statistics fill a horizontal list, and memos for the
 * selected date and type fill a paged vertical list. Data flows in a chain: fetchBabies →
 * onBabyListResponse → refreshBabyInfo → showBaby → refreshData, which sends the green-dot and
 * census requests. Only a successful census response triggers refreshMemos. The baby list,
 * imported-info list and current index live in the companion object, and the positions put into
 * bundles for other screens are indexes into that list. Becoming visible or resuming resets the
 * calendar to today and restarts the chain, and every request needs userId, which initData sets.
 */
package diary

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
import com.google.android.material.bottomsheet.BottomSheetDialog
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
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.RequestParamBuilder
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
import gd.CalendarSelectListener
import gd.EventAdapter
import jd.BabySelectDialog
import jd.ConfirmDialog
import jd.FileNameUtil
import jd.RecordTypeDialog
import okhttp3.Call
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import md.PopupStateListener
import n8.RefreshEventArg
import app.config.ServerConfig
import v5.BaseRecyclerAdapter
import ya.DialogActionListener

/**
 * Every view is looked up in initViews and may stay null, so every use goes through a safe call.
 * The baby data shown here is held in the companion object rather than in the instance.
 */
class DiaryFragment : BaseFragment<BaseActivity2>() {
    //根布局控件
    private var diaryEmptyContentLayout: LinearLayout? = null
    private var diaryEmptyBabyLayout: LinearLayout? = null
    private var babyInfoLayout: LinearLayout? = null
    private var withoutBabyView: TextView? = null

    private var babyHeadView: AppCompatImageView? = null
    private var babyNameView: TextView? = null
    private var babyYearView: TextView? = null

    private var dateView: TextView? = null

    private var calendarLayout: CalendarLayout? = null
    private var calendarView: CalendarView? = null
    private var detailRecyclerView: RecyclerView? = null

    //数据图表跳转按钮
    private var dataChartView: AppCompatImageView? = null

    private var refreshLayout: SmartRefreshLayout? = null
    private var eventRecyclerView: RecyclerView? = null
    private var addRecordButton: CardView? = null
    private var eventAdapter: EventAdapter? = null
    /**
     * Adapter for the memo rows in detailRecyclerView. The index its item click reports is used
     * directly as an index into eventDetails, which is handed to it through setData.
     */
    private var detailAdapter: CalendarSelectListener? = null

    /**
     * Set in initData from the "USERUID" preference. Every request reads it, so a request sent
     * before initData has assigned it throws UninitializedPropertyAccessException.
     */
    private lateinit var userId: String
    /**
     * Memos loaded so far for the selected date and type. Page 1 replaces the contents and later
     * pages append to them. Item clicks, startRecord and initRemoveEvent all index into this list.
     */
    private val eventDetails: MutableList<EventDetailData> = ArrayList()
    /**
     * Holds the last picker opened by showBabyPicker. refreshBabyInfo uses it to push a new list
     * into a picker that is still showing, and onBabySheetEdit uses it to dismiss the picker.
     */
    private var babyPickerSheet: FileNameUtil? = null
    /**
     * Page number sent to /memos/page. It is reset to 1 by any withAnim request and raised by
     * onLoadMore. It is lowered again when a non-withAnim baby or memo request fails, so 1 → 2 →
     * failure returns it to 1.
     */
    private var pageNum = 1
    /**
     * Sent as "time" to the census and memo requests. initCalendarToday zero-pads the month and
     * day, but the calendar select callback joins the unpadded fields.
     */
    private var selectedDate = ""
    /**
     * Record types loaded once in initData and offered by RecordTypeDialog when a new record is
     * added.
     */
    private val eventRecords: ArrayList<EventRecordData> = ArrayList()

    override fun getLayoutId(): Int {
        return R.layout.diary_fragment_main
    }

    /**
     * Binds the title margin, views and both recycler adapters, and calls bindListeners last
     * because that method needs the fields assigned above.
     */
    override fun initViews() {
        super.initViews()
        val titleLayout = findViewById<RelativeLayout>(R.id.titleLayout)
        //title填充状态栏
        if (titleLayout != null) {
            val layoutParams = titleLayout.layoutParams as RelativeLayout.LayoutParams
            activity?.let { act -> layoutParams.topMargin = ImmersionBar.A(act) }
            titleLayout.layoutParams = layoutParams
        }

        diaryEmptyContentLayout = findViewById(R.id.diaryEmptyContentLayout)
        diaryEmptyBabyLayout = findViewById(R.id.diaryEmptyBabyLayout)
        babyInfoLayout = findViewById(R.id.babyInfoLayout)
        withoutBabyView = findViewById(R.id.withoutBabyView)
        // The add-baby view is not kept in a field. Its click opens the create screen with no
        // bundle, so the five-baby limit in openCreateBaby applies.
        findViewById<TextView?>(R.id.addBabyView)?.setOnClickListener { onAddBabyClick(it) }
        babyHeadView = findViewById(R.id.babyHeadView)
        babyNameView = findViewById(R.id.babyNameView)
        babyYearView = findViewById(R.id.babyYearView)

        dataChartView = findViewById(R.id.dataChartView)

        dateView = findViewById(R.id.dateView)

        calendarLayout = findViewById(R.id.calendarLayout)
        calendarView = findViewById<CalendarView?>(R.id.calendarView)?.apply {
            setSelectSingleMode()
            // CalendarInterceptListener rejects dates after the current moment, so only today and
            // earlier days can be chosen.
            setOnCalendarInterceptListener(CalendarInterceptListener())
        }
        refreshLayout = findViewById(R.id.refreshLayout)

        // Horizontal list of per-type statistics. Clicking an item selects it and reloads memos
        // from page 1, filtered by the selected type.
        eventRecyclerView = findViewById<RecyclerView?>(R.id.eventRecyclerView)?.apply {
            layoutManager = LinearLayoutManager(activity).apply {
                G2(RecyclerView.HORIZONTAL)
            }
            val eventAdapter1 = EventAdapter(mutableListOf())
            eventAdapter1.setOnItemClickListener { baseAdapter, view, i ->
                onEventAdapterItemClick(eventAdapter1, this@DiaryFragment, baseAdapter, view, i)
            }
            eventAdapter = eventAdapter1
            adapter = eventAdapter1
        }

        detailRecyclerView = findViewById<RecyclerView?>(R.id.detailRecyclerView)?.apply {
            layoutManager = LinearLayoutManager(activity).apply {
                G2(RecyclerView.VERTICAL)
            }
            // The memo adapter is only created while an activity is attached. Otherwise
            // detailAdapter stays null and every later setData call is skipped.
            activity?.let { act ->
                adapter = CalendarSelectListener(
                    act, mutableListOf(), false
                ).apply {
                    this.setOnItemClick { onEventItemClick(it) }
                    detailAdapter = this
                }
            }
        }


        addRecordButton = findViewById(R.id.addRecordButton)
        bindListeners()
    }

    private fun onEventAdapterItemClick(
        clickedAdapter: EventAdapter,
        fragment: DiaryFragment,
        baseAdapter: BaseRecyclerAdapter<*, *>,
        view: View,
        i: Int
    ) {
        // The selection must be set before refreshMemos, because refreshMemos reads
        // getSelectedType to build its "type" parameter.
        clickedAdapter.setSelected(i)
        fragment.refreshMemos(true)
    }

    override fun initData() {
        super.initData()
        // If no activity is attached, neither userId nor the record types are loaded.
        activity?.let { act ->
            userId = SpUtils.getString(act, ("USERUID"))
            eventRecords.addAll(Manager.initEventData(act))
        }
    }

    /**
     * Also called from onHiddenChanged each time the fragment becomes visible again.
     */
    override fun setStatusBar() {
        super.setStatusBar()
        // 状态栏
        ImmersionBar.A0(this).v0().n0(true).D(BarHide.FLAG_HIDE_NAVIGATION_BAR).G()
    }

    /**
     * Connects click, calendar and refresh handlers. It runs from initViews after the views are
     * found, so a view that is missing simply gets no listener.
     */
    private fun bindListeners() {
        babyInfoLayout?.setOnClickListener { onBabyTitleClick(it) }
        babyHeadView?.setOnClickListener { onBabyHeadClick(it) }
        withoutBabyView?.setOnClickListener(::onWithoutBabyClick)
        dateView?.setOnClickListener(::onDateViewClick)
        calendarView?.setOnMonthChangeListener { year, month -> onMonthChanged(year, month) }
        calendarView?.setOnWeekChangeListener { list -> onWeekChanged(list) }
        calendarView?.setOnCalendarSelectListener(object :
            CalendarView.OnCalendarSelectListener {
            override fun p(calendar: Calendar?) {
            }

            override fun a(
                calendar: Calendar?,
                isClick: Boolean
            ) {
                // refreshData reads babyList[currentBabyIndex], so a selection made while there
                // are no babies is ignored before any list access.
                if (babyList.isEmpty()) return
                onCalendarDateSelected(
                    calendar?.year,
                    calendar?.month,
                    calendar?.day
                )
                // The fields are joined with dashes and no padding, so single-digit months and
                // days stay one digit, unlike the format used by initCalendarToday.
                selectedDate = "${calendar?.year}-${calendar?.month}-${calendar?.day}"
                refreshData(true, true)
            }
        })

        addRecordButton?.setOnClickListener(::onAddRecordClick)
        dataChartView?.setOnClickListener(::onDataChartClick)
        refreshLayout?.S {
            onRefreshLoad(it)
        }
        refreshLayout?.R { onLoadMore(it) }
    }

    private fun onCalendarDateSelected(
        year: Int?,
        month: Int?,
        day: Int?
    ) {
        setDateText(year, month, day)
    }

    private fun onMonthChanged(year: Int, month: Int) {
        setYearMonthText(year, month)
    }

    /**
     * Each entry overwrites the label, so the label ends up showing the last calendar's year and
     * month. An empty list leaves the label unchanged.
     */
    private fun onWeekChanged(list: List<Calendar>) {
        for (calendar in list) {
            setYearMonthText(calendar.year, calendar.month)
        }
    }

    private fun onAddRecordClick(view: View) {
        RecordTypeDialog().show(mActivity, eventRecords) {
            onRecordTypeChosen(it)
        }
    }

    // 展开或收起日历
    private fun onDateViewClick(view: View) {
        val layout = calendarLayout
        if (layout != null && layout.o()) {
            calendarLayout?.u()
        } else {
            calendarLayout?.i()
        }
    }

    private fun onRecordTypeChosen(it: String) {
        // Integer.MAX_VALUE can never be below eventDetails.size, so startRecord attaches no
        // existing memo and the screen opens for a new record.
        startRecord(it, Integer.MAX_VALUE)
    }

    private fun onDataChartClick(view: View) {
        // With no babies the chart is not opened. When it opens, it receives no bundle.
        if (babyList.isEmpty()) return
        startActivityWithBundle(StatisticsChartActivity::class.java, null)
    }

    /**
     * Pull-to-refresh restarts the whole chain from the baby list. Because withAnim is true, memos
     * are loaded again from page 1.
     */
    private fun onRefreshLoad(it: RefreshEventArg) {
        fetchBabies(true)
    }

    /**
     * Load-more also goes through the baby list first. fetchBabies(false) ends in
     * refreshMemos(false), which requests the page raised here without resetting it.
     */
    private fun onLoadMore(it: RefreshEventArg) {
        pageNum++
        fetchBabies(false)
    }

    /**
     * The index comes from the memo adapter and is used to look up both the memo's type and,
     * later, its data in eventDetails.
     */
    private fun onEventItemClick(item: Int) {
        showRecordDialog(eventDetails[item].type, item)
    }

    private fun onAddBabyClick(view: View) {
        openCreateBaby(null)
    }

    private fun onBabyHeadClick(view: View) {
        showBabyPicker()
    }

    private fun onBabyTitleClick(view: View) {
        showBabyPicker()
    }

    private fun onWithoutBabyClick(view: View) {
        // The picker opens from this view only while no baby exists.
        if (babyList.isEmpty()) {
            showBabyPicker()
        }
    }

    /**
     * Opens the import flow first, then closes the picker sheet that offered it.
     */
    private fun onImportFromSheet(sheet: BottomSheetDialog?) {
        showImportDialog()
        sheet?.dismiss()
    }

    private fun onAddBabyFromSheet(sheet: BottomSheetDialog?) {
        openCreateBaby(null)
        sheet?.dismiss()
    }

    /**
     * Selecting from the sheet reloads everything for that baby with both animation flags set, so
     * memos restart at page 1.
     */
    private fun onBabySheetSelect(it: Int) {
        showBaby(it, true, true)
    }

    private fun onBabySheetShare(it: Int) {
        // Sharing is offered only when the baby's shareUserId is null or empty. For any other baby
        // the click does nothing.
        val babySheetDatum = babyList[it].shareUserId
        if (babySheetDatum.isNullOrEmpty()) {
            val bundle = Bundle()
            bundle.putInt("position", it)
            startActivityWithBundle(BabyShareActivity::class.java, bundle)
        }
    }

    private fun onBabySheetEdit(it: Int) {
        val babySheetDatum = babyList[it].shareUserId
        // A null or empty shareUserId opens the create screen with a position bundle, which skips
        // the limit check in openCreateBaby. Any other baby gets a dialog offering to remove the
        // share, after the picker is dismissed.
        if (babySheetDatum.isNullOrEmpty()) {
            val bundle = Bundle()
            bundle.putInt("position", it)
            openCreateBaby(bundle)
        } else {
            babyPickerSheet?.dialog()?.dismiss()
            activity?.let { activity1 ->
                showRemoveShareDialog(
                    activity1, it
                )
            }
        }
    }

    /**
     * The position is used only when the user confirms, so it must still point to the same baby in
     * babyList at that moment.
     */
    private fun showRemoveShareDialog(
        act: Activity, position: Int
    ) {
        CommonDialog.getOrCreate(act).setContentAndColor(
            resources.getString(R.string.diary_delete_share),
            resources.getColor(R.color.basis_black, null)
        ).setCancelTextAndColor(
            resources.getString(R.string.common_dialog_cancel),
            resources.getColor(R.color.basis_gray, null)
        ).setConfirmTextAndColor(
            resources.getString(R.string.remove_share),
            resources.getColor(R.color.diary_delete_baby, null)
        ).setListener(object : DialogActionListener {
            override fun onCancel(dialog: Dialog?) {
                dialog?.dismiss()
            }

            override fun onConfirm(dialog: Dialog?) {
                dialog?.dismiss()
                deleteBabyShare(position)
            }
        }).show()
    }

    /**
     * The first callback opens the record screen for memo i and the second deletes it. Nothing is
     * shown when no activity is attached.
     */
    private fun showRecordDialog(type: String?, i: Int) {
        activity?.let { activity1 ->
            ConfirmDialog().show(activity1, {
                startRecord(type, i)
            }, {
                initRemoveEvent(activity1, i)
            })
        }
    }

    private fun initRemoveEvent(
        activity: FragmentActivity,
        i: Int
    ) {
        // The delete request identifies the memo by its mid and type, both read from eventDetails
        // at index i when it is sent.
        val map = HashMap<String, String>()
        map["mId"] = eventDetails[i].mid
        map["type"] = eventDetails[i].type
        HttpUtils.sendPost(mActivity, "/memos/del", map, {
            onDeleteMemoResponse(activity, it)
        }, {
            showDeleteFailed(activity, it)
        })
    }

    /**
     * Expects babyList to be non-empty, because babyId is read from the current baby. The type
     * string picks the record screen. Only the matching when branch runs, so only one feedType (0,
     * 1 or 2) is put for the three feeding types, which share one screen. An unknown type yields
     * null and nothing is started.
     */
    private fun startRecord(type: String?, i: Int) {
        val bundle = Bundle()
        bundle.putString(
            "babyId",
            babyList[currentBabyIndex].id
        )
        val recordClass: Class<*>? = when (type) {
            "Breastfeeding" -> RecordFeedActivity::class.java.apply { bundle.putInt("feedType", 0) }
            "Bottlefeeding" -> RecordFeedActivity::class.java.apply { bundle.putInt("feedType", 1) }
            "Powderedmilk" -> RecordFeedActivity::class.java.apply { bundle.putInt("feedType", 2) }
            "Diapers" -> RecordDiaperActivity::class.java
            "Shit" -> RecordPoopActivity::class.java
            "Urinate" -> RecordPeeActivity::class.java
            "Temperature" -> RecordTempActivity::class.java
            "Heightweight" -> RecordHeiWeiActivity::class.java
            "Sleep" -> RecordSleepActivity::class.java
            "Complementaryfood" -> RecordFoodActivity::class.java
            "Custom" -> RecordCustomActivity::class.java
            "OutdoorActivity" -> RecordActionActivity::class.java
            "Parentingdiary" -> RecordDiaryActivity::class.java
            else -> null
        }
        if (i < eventDetails.size) {
            // Only an index from the memo list passes this check. The memo is sent as JSON so the
            // record screen can show an existing entry.
            bundle.putString("EventDetailData", Gson().toJson(eventDetails[i]))
        }
        recordClass?.let { startActivityWithBundle(it, bundle) }
    }

    private fun setEmptyContentVisible(isVisible: Boolean) {
        diaryEmptyContentLayout?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * babyIds are indexes into infoList, not ids. For indexes 0 and 2 holding ids a and b, the
     * builder produces "a,b," and the last comma is removed to give "a,b". At least one index is
     * expected.
     */
    private fun importSelectedBabies(
        activity: FragmentActivity,
        babyIds: ArrayList<Int>,
        sheet: BottomSheetDialog
    ) {
        val stringBuilder = StringBuilder()
        babyIds.forEach {
            stringBuilder.apply {
                append(infoList[it].id)
                append(",")
            }
        }
        stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(","))
        val builder = stringBuilder.toString()

        importBabyInfo(
            activity,
            builder,
            {
                // On success the sheet closes. On failure only a toast appears and the sheet stays
                // open so the import can be retried.
                sheet.dismiss()
                refreshLayout?.w()
            },
            { showImportFailed(activity) })

    }

    private fun showImportFailed(activity: FragmentActivity) {
        ToastUtil.showDefault(
            activity,
            "导入失败，请重试"
        )
    }

    /**
     * Shows loading, sends the baby id and shareUserId, and dismisses loading on both outcomes.
     * Only a result with is_success() equal to 1 reloads the baby list.
     */
    private fun deleteBabyShare(index: Int) {
        showLoading()
        val map = HashMap<String, String>()
        map["id"] = babyList[index].id.toString()
        map["shareUserId"] = babyList[index].shareUserId.toString()
        HttpUtils.sendPost(mActivity, "/feed/baby/delShare", map, {
            val diaryBaseData = Gson().fromJson(it, DiaryBaseData::class.java)
            dismissLoading()
            if (diaryBaseData.is_success() == 1) {
                fetchBabies(true)
            }
        }, {
            dismissLoading()
        })
    }

    /**
     * Label text is built from the year, month and day as given. Months are expected to be 1-based
     * here.
     */
    private fun setDateText(year: Int?, month: Int?, day: Int?) {
        dateView?.text = StringBuilder().append("$year年").append("$month月").append("$day日")
    }

    private fun setYearMonthText(year: Int?, month: Int?) {
        dateView?.text = StringBuilder().append("$year年").append("$month月")
    }

    private fun showDeleteFailed(
        activity: Activity,
        it: Exception
    ) {
        ToastUtil.showDefault(
            activity,
            "删除失败，请重试"
        )
    }

    private fun onDeleteMemoResponse(
        activity: Activity,
        it: String
    ) {
        val baseModel = Gson().fromJson(it, DiaryBaseData::class.java)
        // On success the refresh layout is told to reload. On failure the server's msg is shown as
        // a toast.
        if (baseModel.is_success() == 1) {
            refreshLayout?.w()
        } else {
            ToastUtil.showDefault(
                activity,
                baseModel.msg
            )
        }
    }

    private fun showNoMoreContent() {
        // The toast is skipped when the fragment is not attached to an activity.
        activity?.let {
            ToastUtil.showDefault(
                it,
                resources.getString(R.string.baby_no_more_content)
            )
        }
    }

    private fun showImportDialog() {
        val currentList = babyList
        // At five or more babies the import is refused with a toast before anything else happens.
        if (currentList.size >= 5) {
            ToastUtil.showDefault(
                mActivity,
                getString(R.string.home_baby_upper_limit)
            )
            return
        }
        // The flag is cleared before the dialog opens, so updateEmptyState will not open this
        // dialog automatically again.
        MMKV.defaultMMKV().encode("isShowImportDialog", false)
        activity?.let { act ->
            BabySelectDialog().show(
                act,
                infoList,
                currentList
            ) { checked, sheet ->
                importSelectedBabies(
                    act,
                    checked,
                    sheet
                )
            }
        }
    }

    /**
     * Shows a "please wait" toast, then posts the user id and the comma-joined ids. A result with
     * is_success() other than 1 and a network error both lead to onFailure.
     */
    private fun importBabyInfo(
        activity: Activity,
        babyIds: String,
        onSuccess: () -> Unit,
        onFailure: () -> Unit
    ) {
        ToastUtil.showDefault(
            activity,
            "正在导入信息，请稍后"
        )
        val map = HashMap<String, String>()
        map["userId"] = userId
        map["babyIds"] = babyIds
        HttpUtils.sendPost(mActivity, "/feed/baby/importBabyInfo", map, {
            if (Gson().fromJson(it, DiaryBaseData::class.java).is_success() == 1) {
                onSuccess.invoke()
            } else {
                onFailure.invoke()
            }
        }, {
            onFailure.invoke()
        })

    }

    private fun openCreateBaby(bundle: Bundle?) {
        // The limit only applies to creating a baby. Edits pass a bundle and skip it: with five
        // babies, add shows the toast, but editing position 4 still opens the screen.
        if (null == bundle) {
            if (babyList.size >= 5) {
                ToastUtil.showDefault(
                    mActivity,
                    getString(R.string.home_baby_upper_limit)
                )
                return
            }
        }
        startActivityWithBundle(DiaryCreateBabyActivity::class.java, bundle)

    }

    /**
     * The companion lists outlive this instance, so they are emptied here. currentBabyIndex keeps
     * its value.
     */
    override fun onDestroy() {
        super.onDestroy()
        infoList.clear()
        babyList.clear()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Coming back from hidden resets the status bar, then the calendar, and reloads data.
        if (hidden.not()) {
            setStatusBar()
            initCalendarToday()
        }
    }

    /**
     * Resets the calendar and label to today, then starts the info request and the baby list
     * request. Both run independently and their responses arrive later.
     */
    private fun initCalendarToday() {
        calendarLayout?.u()
        selectedDate =
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(System.currentTimeMillis()))
        val instance = java.util.Calendar.getInstance()
        instance.timeInMillis = System.currentTimeMillis()
        // java.util.Calendar months are 0-based, so 1 is added to match the 1-based months the
        // calendar view and the labels use.
        setDateText(
            instance[java.util.Calendar.YEAR],
            instance[java.util.Calendar.MONTH] + 1,
            instance[java.util.Calendar.DAY_OF_MONTH]
        )
        // The selectable range runs from 1971-1-1 up to today.
        calendarView?.setRange(
            1971, 1, 1,
            instance[java.util.Calendar.YEAR],
            instance[java.util.Calendar.MONTH] + 1,
            instance[java.util.Calendar.DAY_OF_MONTH]
        )
        calendarView?.m(
            instance[java.util.Calendar.YEAR],
            instance[java.util.Calendar.MONTH] + 1,
            instance[java.util.Calendar.DAY_OF_MONTH]
        )
        calendarView?.r()
        calendarView?.s()
        calendarView?.q()
        setYearMonthText(
            calendarView?.curYear, calendarView?.curMonth
        )
        // This request fills infoList through BabyInfoCallback. Nothing orders it against
        // fetchBabies, so updateEmptyState may see infoList empty or filled.
        fetchBabyInfo()
        fetchBabies(true)
        refreshLayout?.w()
    }

    override fun onResume() {
        super.onResume()
        // Hidden fragments skip the reset, so resuming behind another fragment sends no requests.
        if (isHidden.not()) {
            initCalendarToday()
        }
    }

    /**
     * Switches between the no-baby layout and the baby layout. When the list is empty it also
     * shows the default head image, clears the calendar marks and both adapters, and may auto-open
     * the import dialog if infoList already has entries and the MMKV flag (default true) is still
     * set.
     */
    private fun updateEmptyState(isEmpty: Boolean) {
        if (isEmpty) {
            babyHeadView?.let { head ->
                GlideProvider.getRequestManager(mActivity)?.load(R.drawable.baby_default_icon)
                    ?.into(head)
            }
            setEmptyContentVisible(false)
            val isShowImportDialog =
                MMKV.defaultMMKV().decodeBool("isShowImportDialog", true)
            if (infoList.isEmpty().not() && isShowImportDialog) {
                showImportDialog()
            }
            calendarView?.setSchemeDate(HashMap<String, Calendar>())
            eventAdapter?.setNewList(mutableListOf())
            detailAdapter?.setData(mutableListOf())
        }
        diaryEmptyBabyLayout?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        babyInfoLayout?.visibility = if (!isEmpty) View.VISIBLE else View.GONE
        addRecordButton?.visibility = if (!isEmpty) View.VISIBLE else View.GONE
        withoutBabyView?.visibility = if (!isEmpty) View.GONE else View.VISIBLE
    }

    private fun showBaby(index: Int, withAnim: Boolean, symptomAnim: Boolean) {
        // An index at or past the size is pulled back to the last baby. For example, with 3
        // babies, index 3 becomes 2. Other values are used as given.
        currentBabyIndex = if (index >= babyList.size) babyList.size - 1 else index
        babyNameView?.text = babyList[currentBabyIndex].nickname
        babyYearView?.text = ScreenUtils.getAge(babyList[currentBabyIndex].dateBirth)
        // A stored image path is downloaded through OssUtils before loading. Without one, sex 1
        // gets the boy drawable and every other value gets the girl drawable.
        babyHeadView?.let { head ->
            if (babyList[currentBabyIndex].img.isNullOrEmpty().not()) {
                OssUtils.downloadHeadCover(babyList[currentBabyIndex].img) { value ->
                    GlideProvider.getRequestManager(mActivity)?.load(value)?.into(head)
                }
            } else {
                if (babyList[currentBabyIndex].sex == 1) {
                    GlideProvider.getRequestManager(mActivity)?.load(R.drawable.boy_baby)
                        ?.into(head)
                } else {
                    GlideProvider.getRequestManager(mActivity)?.load(R.drawable.girl_baby)
                        ?.into(head)
                }
            }
        }
        refreshData(withAnim, symptomAnim)
    }

    /**
     * The two requests are independent. Memos are requested only after the census succeeds, so a
     * census failure leaves the memo list showing its old content.
     */
    private fun refreshData(withAnim: Boolean, symptomAnim: Boolean) {
        refreshGreenDots()
        refreshCensus(withAnim, symptomAnim)
    }

    private fun onCensusError(it: Exception) {
        refreshLayout?.B()
        refreshLayout?.a()
    }

    /**
     * Sorts the statistics by CalendarSelectListener.getTypeOrder. A type with order 1 comes
     * before one with order 3, and a type missing from the map counts as 0. On a non-success
     * result nothing further happens, including the memo request.
     */
    private fun handleCensusResponse(
        withAnim: Boolean,
        symptomAnim: Boolean,
        it: String
    ) {
        val model = Gson().fromJson(it, EventStatisticsData::class.java)
        if (model.is_success() == 1) {
            val list = mutableListOf<StatisticsData>()
            list.addAll(model.data)
            // 按事件类型的固定顺序排列
            list.sortWith { o1, o2 ->
                (CalendarSelectListener.getTypeOrder()[o1.type] ?: 0) -
                        (CalendarSelectListener.getTypeOrder()[o2.type] ?: 0)
            }
            eventAdapter?.setStatistics(list, symptomAnim)
            refreshMemos(withAnim)
        }
    }

    /**
     * Expects at least one baby. A withAnim request restarts at page 1. The type comes from the
     * selected statistic, or is empty when there is no adapter. Pages are 10 items long.
     */
    private fun refreshMemos(withAnim: Boolean) {
        if (withAnim) {
            pageNum = 1
        }
        val content = eventAdapter?.getSelectedType() ?: ""
        val map = HashMap<String, String>()
        map["userId"] = this.userId
        map["babyId"] = babyList[currentBabyIndex].id ?: ""
        map["type"] = content
        map["time"] = selectedDate
        map["pageNum"] = pageNum.toString()
        map["pageSize"] = "10"
        HttpUtils.sendGet("/memos/page", map, {
            onMemosResponse(withAnim, it)
        }, {
            // Load-more had already raised pageNum, so a failure lowers it back and the next
            // attempt asks for the same page again.
            if (!withAnim) pageNum--
            onMemosError(it)
        })
    }

    private fun onMemosError(it: Exception) {
        refreshLayout?.B()
        refreshLayout?.a()
    }

    /**
     * Page 1 replaces eventDetails and toggles the empty view. A later page appends. For example,
     * 10 items plus 4 on page 2 gives 14 rows. An empty later page shows a toast and returns
     * before setData, and pageNum stays raised.
     */
    private fun onMemosResponse(
        withAnim: Boolean,
        it: String
    ) {
        refreshLayout?.B()
        refreshLayout?.a()
        val eventData = Gson().fromJson(it, EventData::class.java)
        if (eventData.is_success() == 1) {
            if (withAnim) {
                eventDetails.clear()
                eventDetails.addAll(eventData.data.memosPagedata.data)
                setEmptyContentVisible(eventDetails.isEmpty())
            } else {
                eventDetails.addAll(eventData.data.memosPagedata.data)
                if (eventData.data.memosPagedata.data.isEmpty()) {
                    showNoMoreContent()
                    return
                }
            }
            detailAdapter?.setData(eventDetails)

        }
    }

    /**
     * Fetches the dates that have records for the current baby. Errors are ignored and the old
     * marks stay.
     */
    private fun refreshGreenDots() {
        val map = HashMap<String, String>()
        map["userId"] = this.userId
        map["babyId"] = babyList[currentBabyIndex].id ?: ""
        HttpUtils.sendPost(mActivity, "/memos/getGreenPoints", map, {
            onGreenDotsResponse(it)
        }, {
            onGreenDotsError(it)
        })
    }

    private fun onGreenDotsError(it: Exception) {
    }

    // 为有记录的日期打上标记
    private fun onGreenDotsResponse(it: String) {
        val greenDot = Gson().fromJson(it, GreenDot::class.java)
        if (greenDot.is_success() != 1) return

        val map = mutableMapOf<String, Calendar>()
        greenDot.data.run {
            forEach {
                // Each entry must split into three numeric parts in year, month, day order.
                // Otherwise indexing or toInt throws.
                val string = it.split("-")
                // The key is the toString of one scheme calendar, and the value is a second
                // calendar built from the same fields.
                map[createSchemeCalendar(
                    string[0].toInt(),
                    string[1].toInt(),
                    string[2].toInt(),
                    requireContext().resources.getColor(
                        R.color.app_color,
                        null
                    )
                ).toString()] =
                    createSchemeCalendar(
                        string[0].toInt(),
                        string[1].toInt(),
                        string[2].toInt(),
                        requireContext().resources.getColor(
                            R.color.app_color,
                            null
                        )
                    )
            }
        }
        // The new map replaces all earlier marks, so a date missing from the response loses its
        // mark.
        calendarView?.setSchemeDate(map)
    }

    /**
     * Requests the per-type statistics for the current baby on selectedDate. The type is always
     * sent empty here.
     */
    private fun refreshCensus(
        withAnim: Boolean,
        symptomAnim: Boolean
    ) {
        val map = HashMap<String, String>()
        map["userId"] = this.userId
        map["babyId"] = babyList[currentBabyIndex].id ?: ""
        map["type"] = ""
        map["time"] = selectedDate
        HttpUtils.sendGet("/memos/censusList", map, {
            handleCensusResponse(withAnim, symptomAnim, it)
        }, {
            onCensusError(it)
        })
    }

    /**
     * Replaces babyList with the baby's own babies followed by shared babies, then sorts them. The
     * id of the previously shown baby is kept so the same baby stays selected after the reload.
     */
    private fun refreshBabyInfo(withAnim: Boolean, babyData: DiaryBabyData) {
        val id = if (currentBabyIndex < babyList.size) {
            babyList[currentBabyIndex].id
        } else {
            ""
        }
        babyList.clear()
        babyList.addAll(babyData.data.feedBabyInfo)
        babyList.addAll(babyData.data.shareFeedBabyInfo)
        // 按创建日期倒序排列
        babyList.sortWith { o1, o2 ->
            ((PopupStateListener.parseTime(o2.createTime ?: "", "yyyy-MM-dd HH:mm:ss") / (1000 * 60 * 60 * 24))
                    - (PopupStateListener.parseTime(
                o1.createTime ?: "",
                "yyyy-MM-dd HH:mm:ss"
            ) / (1000 * 60 * 60 * 24))).toInt()
        }
        // 保持之前选中的宝宝
        val index = babyList.indexOfFirst { it.id == id }
        // If the old baby is gone, the old index is kept and showBaby clamps it. For example,
        // index 4 with four babies left becomes 3.
        if (index != -1) {
            currentBabyIndex = index
        }
        updateEmptyState(babyList.isEmpty())
        if (babyList.isNotEmpty()) {
            showBaby(currentBabyIndex, withAnim, false)
        } else {
            refreshLayout?.B()
            refreshLayout?.a()
        }
        // Only a picker that is still showing gets the new list. A closed one is left as it is.
        babyPickerSheet?.let {
            val dialog = it.dialog()
            if (dialog != null && dialog.isShowing) {
                babyPickerSheet?.updateBabies(babyList)
            }
        }
    }

    /**
     * All screen launches go through ActivityNavigator with mActivity. A null bundle is passed on
     * as given.
     */
    private fun startActivityWithBundle(
        cls: Class<*>,
        bundle: Bundle?
    ) {
        ActivityNavigator.start(mActivity, cls, bundle)
    }

    /**
     * Equal inputs give calendars with equal fields, which onGreenDotsResponse relies on to build
     * its matching key and value.
     */
    private fun createSchemeCalendar(year: Int, month: Int, day: Int, color: Int): Calendar {
        val calendar = Calendar()
        calendar.year = year
        calendar.month = month
        calendar.day = day
        calendar.schemeColor = color
        calendar.scheme = ""
        return calendar
    }

    /**
     * Each call creates a new picker and replaces the stored reference. The edit, share, select,
     * add and import actions come back through the member references passed here.
     */
    private fun showBabyPicker() {
        val sheet = FileNameUtil()
        babyPickerSheet = sheet
        sheet.show(
            mActivity, babyList, infoList.isNotEmpty(), currentBabyIndex, ::onBabySheetEdit, ::onBabySheetShare, ::onBabySheetSelect, ::onAddBabyFromSheet, ::onImportFromSheet
        )
    }

    /**
     * Uses OkHttp3Utils instead of HttpUtils. The response is handled by BabyInfoCallback, which
     * writes into the shared infoList.
     */
    private fun fetchBabyInfo() {
        val body = ServerConfig.getBodyFromServer("bind/baby/info/hmbb/query", RequestParamBuilder.buildUserParams(userId), 0)
        OkHttp3Utils.getInstance().request(body, BabyInfoCallback())
    }

    private fun fetchBabies(withAnim: Boolean) {
        val map = HashMap<String, String>()
        map["userId"] = userId
        HttpUtils.sendGet("/feed/baby/query", map, {
            onBabyListResponse(withAnim, it)
        }, {
            // Only a network error undoes the load-more page raise. A non-success response in
            // onBabyListResponse leaves pageNum raised.
            if (!withAnim) pageNum--
            onBabyListError(it)
        })
    }

    private fun onBabyListError(it: Exception) {
        refreshLayout?.B()
        refreshLayout?.a()
    }

    private fun onBabyListResponse(
        withAnim: Boolean,
        it: String
    ) {
        val babySheetDatum = Gson().fromJson(it, DiaryBabyData::class.java)
        // Only a non-null model with is_success() equal to 1 replaces the list. Anything else just
        // ends the refresh through the two calls below.
        if (babySheetDatum != null && babySheetDatum.is_success() == 1) {
            refreshBabyInfo(withAnim, babySheetDatum)
        } else {
            refreshLayout?.B()
            refreshLayout?.a()
        }
    }

    /**
     * Shared by every instance and readable by other classes. Position values put into bundles
     * index into babyList, and onDestroy empties both lists.
     */
    companion object {
        val infoList: MutableList<Info> = mutableListOf()
        val babyList = mutableListOf<FeedBaby>()
        var currentBabyIndex = 0
    }

    /**
     * On success infoList is cleared first, so a result with is_success() other than 1 leaves it
     * empty. An IOException only prints the stack trace and leaves the list as it was.
     */
    class BabyInfoCallback : JsonCallback<BabyInfo?>() {
        override fun onError(call: Call, e: IOException?) {
            e?.printStackTrace()
        }

        override fun onSuccess(response: BabyInfo?) {
            infoList.clear()
            if (response?.is_success() == 1) {
                infoList.addAll(response.data.list)
            }
        }
    }

    // 禁止选择今天之后的日期
    class CalendarInterceptListener : CalendarView.OnCalendarInterceptListener {
        override fun a(
            calendar: Calendar?,
            isClick: Boolean
        ) {
        }

        /**
         * Builds a date from the calendar's 1-based month, converted to 0-based, while keeping the
         * time of day at which getInstance ran. Today therefore lands slightly before
         * currentTimeMillis and stays selectable, while tomorrow is later and is blocked. A null
         * calendar is allowed.
         */
        override fun b(calendar: Calendar?): Boolean {
            calendar?.apply {
                val day1 = java.util.Calendar.getInstance()
                day1.set(year, this.month - 1, this.day)
                val day = day1.timeInMillis
                val timeInMillis = System.currentTimeMillis()
                return day > timeInMillis
            }
            return false
        }

    }
}
