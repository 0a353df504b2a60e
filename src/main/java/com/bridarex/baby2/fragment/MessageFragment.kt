/*
 * Shows one device's baby events for a selected day in two side-by-side lists: a timeline with
 * checkboxes and a card list with a swipe-to-delete menu. Both lists read the same displayedEvents
 * list. A pull-to-refresh, a load-more or a calendar tap calls loadEvents, which pages server
 * results into allEvents and hides events inside the watch times when private permission is off.
 * refreshList then filters allEvents by the chosen type into displayedEvents and rebinds both
 * adapters. Scroll listeners copy each list's movement onto the other, and a main-thread Handler
 * resends a device-side delete command and restores long press. A long press enters edit mode,
 * which shows the activity's bottom menu for batch deletion through deleteEvents; a single swipe
 * delete goes through deleteBabyEvent and then the scheduled device command.
 */
package com.bridarex.baby2.fragment

import ui.adapter.MessageAdapter
import app.message.TimelineAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import listener.OnItemClickListener
import com.blankj.utilcode.util.TimeUtils
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarLayout
import com.haibin.calendarview.CalendarView
import com.lxj.xpopup.core.BasePopupView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baby2.R
import com.bridarex.baby2.activity.Baby2MessagePlayerActivity
import com.bridarex.baby2.activity.Baby2MainActivity

import com.bridarex.baby2.activity.Baby2PlayBackActivity
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2.data.Baby2Data
import com.bridarex.baselib.base.BaseFragment2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.CenterTextView
import com.bridarex.baselib.widget.calendar.CalendarConstraintLayout
import com.bridarex.device.bean.MessageEventsBean
import com.bridarex.device.widget.popupwindow.BabyMessagePopupView
import com.bridarex.device.bean.MessageEventsBean.DataBean.DataBean1
import com.bridarex.device.bean.MessageEventsDateBean
import com.bridarex.device.data.MessageType
import com.lxj.xpopup.XPopup
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import ui.common.SpacingItemDecoration
import app.reminder.BabyRefreshEvent
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.floor
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import okhttp3.Call
import org.json.JSONException
import org.json.JSONObject
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.yanzhenjie.recyclerview.SwipeMenuBridge
import com.yanzhenjie.recyclerview.OnItemMenuClickListener
import com.yanzhenjie.recyclerview.SwipeMenu
import com.yanzhenjie.recyclerview.SwipeMenuCreator
import com.yanzhenjie.recyclerview.SwipeMenuItem
import app.config.ServerConfig

/**
 * Serves as its own listener for view clicks, checkbox changes, long press, item and swipe-menu
 * clicks, item touches on the card list, and calendar selection and month changes, so each of
 * these callbacks lands in this one instance and shares its fields.
 */
class MessageFragment : BaseFragment2(), View.OnClickListener, TimelineAdapter.OnCheckBoxClickListener,
    MessageAdapter.OnItemLongClickListener, OnItemClickListener, OnItemMenuClickListener,
    RecyclerView.OnItemTouchListener, CalendarView.OnCalendarSelectListener, CalendarView.OnMonthChangeListener {

    /**
     * Host activity, cast from context in onCreateContentView; it holds the touch-listener
     * registry and the bottom menu views that bindViews looks up.
     */
    private var activity: Baby2MainActivity? = null
    /**
     * Inflated once and then reused, so a later onCreateContentView returns the same view tree
     * with its existing state.
     */
    private var rootView: View? = null

    /* ===== View 引用 ===== */
    private var emptyView: View? = null
    /**
     * Anchor view for the type selection popup.
     */
    private var itemLayout: LinearLayout? = null
    private var typeTextView: CenterTextView? = null
    private var dateTextView: CenterTextView? = null
    private var refreshLayout: SmartRefreshLayout? = null
    /**
     * Container for both lists; showListView and showEmptyView toggle it against emptyView.
     */
    private var recyclerViewLayout: LinearLayout? = null
    /**
     * Card list with the swipe delete menu; its scroll is mirrored onto timeLineRecyclerView.
     */
    private var visitorsRecyclerView: SwipeRecyclerView? = null
    /**
     * Timeline list with checkboxes used in edit mode; its scroll is mirrored onto
     * visitorsRecyclerView.
     */
    private var timeLineRecyclerView: RecyclerView? = null
    private var calendarLayout: CalendarLayout? = null
    private var calendarView: CalendarView? = null
    /**
     * This view and the three text views below are found in the activity, not in rootView, by
     * bindViews.
     */
    private var menuLayout: RelativeLayout? = null
    private var allTextView: TextView? = null
    private var cancelTextView: TextView? = null
    private var deleteTextView: TextView? = null
    private var bottomRadioGroup: RadioGroup? = null

    /* ===== 日历 ===== */
    private var curYear = 0
    /**
     * Year, month and day last chosen on the calendar; onMonthChange updates only the year and
     * month.
     */
    private var curMonth = 0
    private var curDay = 0

    /* ===== 相机 / 权限 ===== */
    private var camera: IOTCamera? = null
    /**
     * Copied from the camera; 0 enables the swipe delete menu and lets a long press enter edit
     * mode.
     */
    private var permissionStatus = 0

    /* ===== 列表 ===== */
    private var menuWidth = 0
    /**
     * Pixel sizes set in initVisitorList; the timeline adapter receives their sum, so initTimeline
     * must run after initVisitorList.
     */
    private var dividerHeight = 0
    private var visitorAdapter: MessageAdapter? = null
    private var timelineAdapter: TimelineAdapter? = null
    /**
     * Filtered rows actually shown. This list object is passed to both adapter constructors and to
     * their setData calls, and positions from either list index into it.
     */
    private val displayedEvents = ArrayList<DataBean1>()
    /**
     * Every event loaded for eventDate across pages. It is cleared when a successful response
     * arrives with pageNum at 1, and events hidden by watch times are removed from it.
     */
    private val allEvents = ArrayList<DataBean1>()

    /* ===== 类型 ===== */
    private var typeNames: Array<String> = emptyArray()
    /**
     * The current type popup; kept so a second tap on the type label dismisses it instead of
     * opening another.
     */
    private var typePopup: BasePopupView? = null
    /**
     * Event ids gathered in onClick for msgDelete and read by the deleteEvents success callback,
     * so it must be filled before deleteEvents runs.
     */
    private var selectedEventIds: MutableList<String>? = null

    /* ===== 状态 ===== */
    private var editMode = false
    /**
     * X position of the last ACTION_DOWN on the card list; a later move more than 10 px to the
     * left of it counts as a swipe.
     */
    private var touchDownX = 0
    /**
     * Always set together with editMode in changeMenuState; a long press is ignored while it is
     * true.
     */
    private var isEditing = false
    private var deviceId = ""
    /**
     * Day whose events are loaded, formatted yyyy-MM-dd; set in initData and on each calendar
     * click.
     */
    private var eventDate = ""
    private var userUid: String? = null
    private var deviceSettings: String? = null
    /**
     * Watch-time text handed to WatchTimeUtils both to hide events here and to the player screen.
     */
    private var watchTimes: String? = null
    /**
     * When 0, loadEvents drops every event whose time falls inside watchTimes. It starts at 1, so
     * nothing is hidden until a value arrives from initData or onResume.
     */
    private var permissionOpen = 1
    /**
     * Type chosen in the popup; refreshList filters by its eventTypeValue.
     */
    private var filterType: MessageType = MessageType.ALL

    /* ===== Handler ===== */
    private var handler: Handler? = null

    /* ===== 分页 ===== */
    private var pageNum = 1

    /* ===== 触摸监听 ===== */
    private val touchListener = object : Baby2MainActivity.TouchListener {
        // Registered with the activity in onViewCreated, so it sees touches for the whole screen.
        // When one list is still scrolling and the touch lands on the other list, both are
        // stopped, so the two sync listeners do not drive the lists against each other. Every path
        // returns true.
        override fun handleTouch(ev: MotionEvent): Boolean {
            // A touch with two or more pointers returns at once, before the scroll checks.
            if (ev != null && ev.pointerCount >= 2) return true
            // The timeline is still moving and the finger is on the card list: stop both and
            // return.
            if (timeLineRecyclerView!!.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                if (isPointInView(visitorsRecyclerView, ev?.x ?: 0f, ev?.y ?: 0f)) {
                    timeLineRecyclerView!!.stopScroll()
                    visitorsRecyclerView!!.stopScroll()
                    return true
                }
            }
            // The card list is still moving and the finger is on the timeline: stop both.
            if (visitorsRecyclerView!!.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                if (isPointInView(timeLineRecyclerView, ev?.x ?: 0f, ev?.y ?: 0f)) {
                    visitorsRecyclerView!!.stopScroll()
                    timeLineRecyclerView!!.stopScroll()
                }
            }
            return true
        }
    }

    /* ===== Handler 消息处理 ===== */
    private val handlerCallback = Handler.Callback { msg ->
        handleDeleteMessage(msg)
    }

    /* ===== TencentIOT 回调 ===== */
    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        // The streaming and device-message callbacks do nothing here; only commandRequest acts.
        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {}
        override fun onInfoSEI(info: String?) {}
        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {}
        // Reads the "type" field of a JSON command. The values "6" and "7" post handler messages 1
        // and 2, and both cancel any pending delete retry in handleDeleteMessage. Commands whose
        // text lacks "type", or that fail to parse, change nothing.
        override fun commandRequest(id: String, requestCmd: String) {
            if ("" != requestCmd && requestCmd.contains("type")) {
                try {
                    val jsonStr: String = JSONObject(requestCmd).get("type") as String
                    if ("6" == jsonStr) {
                        // The handler runs on the main looper, so the reaction happens on the UI
                        // thread whatever thread delivers the command.
                        handler?.sendEmptyMessage(1)
                    } else if ("7" == jsonStr) {
                        handler?.sendEmptyMessage(2)
                    }
                } catch (e1: JSONException) {
                    e1.printStackTrace()
                }
            }
        }
    }

    /* ===================== 初始化 ===================== */

    @SuppressLint("InflateParams")
    override fun onCreateContentView(): View {
        // Created first, because every later sendMessage depends on it; the main looper keeps
        // handleDeleteMessage on the UI thread.
        handler = Handler(Looper.getMainLooper(), handlerCallback)
        // The cast throws if the host is not a Baby2MainActivity; bindViews and the touch listener
        // depend on this field.
        activity = context as Baby2MainActivity

        // Snapshot of the app's camera taken at view creation; its fields are copied below.
        camera = Baby2App.camera

        // The order here sets the popup positions and the index found in onClick for msgType;
        // parseMessageType maps a label back to its MessageType.
        typeNames = arrayOf(
            MessageType.ALL.getEventType(context),
            MessageType.BABY_CRYING.getEventType(context),
            MessageType.OUT_OF_FENCE.getEventType(context),
            MessageType.SLEEP_TRACKING.getEventType(context),
            MessageType.FACE_BOLCK.getEventType(context),
            MessageType.BABY_APPEARS.getEventType(context)
        )

        // Inflate only on the first call and reuse the cached tree afterwards.
        if (rootView == null) {
            rootView = LayoutInflater.from(context).inflate(R.layout.baby2_fragment_message, null)
        }
        val view = rootView!!

        itemLayout = view.findViewById(R.id.itemLayout)
        val typeTxt = view.findViewById<CenterTextView>(R.id.msgType).also { typeTextView = it }
        // The initial label is ALL, which matches the default filterType.
        typeTxt?.setText(typeNames[0])

        dateTextView = view.findViewById(R.id.dateTxt)
        val rightTxt = view.findViewById<TextView>(R.id.reviewTxt)

        // bindViews reads the activity field, so it must run after the cast above.
        bindViews()

        typeTextView?.setOnClickListener(this)
        dateTextView?.setOnClickListener(this)
        rightTxt.setOnClickListener(this)

        refreshLayout = view.findViewById(R.id.refreshLayout)
        recyclerViewLayout = view.findViewById(R.id.recyclerViewLayout)
        timeLineRecyclerView = view.findViewById(R.id.timeLineRecyclerView)
        visitorsRecyclerView = view.findViewById(R.id.visitorsRecyclerView)
        calendarView = view.findViewById(R.id.calendarView)
        calendarLayout = view.findViewById(R.id.calendarLayout)

        val visitorContent = view.findViewById<CalendarConstraintLayout>(R.id.visitor_content)
        val clContent = view.findViewById<ConstraintLayout>(R.id.cl_content)
        // Both content areas get the same background color; a null theme is passed to getColor.
        visitorContent.setBackgroundColor(context!!.resources.getColor(R.color.color_F7, null))
        clContent.setBackgroundColor(context!!.resources.getColor(R.color.color_F7, null))

        // Without a camera, deviceId stays empty and the review label keeps its layout visibility.
        camera?.let { cam ->
            permissionStatus = cam.permissionStatus
            deviceSettings = cam.settings
            deviceId = cam.deviceId
            // Playback review is offered when permissionStatus is 0 or permissionReview is "0".
            rightTxt.visibility = if (cam.permissionStatus == 0 || "0" == cam.permissionReview) View.VISIBLE else View.GONE
        }

        // Starts the refresh animation; the data itself loads through refreshListener, installed
        // in initRefresh.
        refreshLayout?.autoRefresh()
        return view
    }

    /**
     * Order matters: initVisitorList sets menuWidth and dividerHeight before initTimeline reads
     * them, and bindScrollSync runs only after both lists have adapters and layout managers.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.addTouchListener(touchListener)
        initCalendar()
        initRefresh()
        initVisitorList()
        initTimeline()
        bindScrollSync(timeLineRecyclerView, visitorsRecyclerView)
    }

    /**
     * Sets single-day selection and the header text, zero-padding the month (3 becomes "03"), then
     * scrolls to today.
     */
    private fun initCalendar() {
        calendarView!!.setSelectSingleMode()
        calendarView!!.setOnMonthChangeListener(this)
        calendarView!!.setOnCalendarSelectListener(this)
        curYear = calendarView!!.curYear
        curMonth = calendarView!!.curMonth
        curDay = calendarView!!.curDay
        var monthStr = curMonth.toString()
        if (monthStr.length == 1) monthStr = "0$monthStr"
        dateTextView!!.text = getString(R.string.message_calendar_year_month, curYear.toString(), monthStr)
        calendarView!!.scrollToCalendar(curYear, curMonth, curDay)
    }

    /**
     * Builds the card list. The swipe menu is on only when permissionStatus is 0, scrolling closes
     * an open menu, and this fragment intercepts touches to detect left swipes.
     */
    private fun initVisitorList() {
        menuWidth = resources.getDimensionPixelSize(R.dimen.dp_80)
        dividerHeight = resources.getDimensionPixelSize(R.dimen.dp_13)
        visitorsRecyclerView!!.setSwipeItemMenuEnabled(permissionStatus == 0)
        val menuCreator = SwipeMenuCreator { _, rightMenu, _ -> buildSwipeMenu(rightMenu) }
        visitorAdapter = MessageAdapter(activity, displayedEvents, menuWidth).apply {
            setCommonOnItemClickListener(this@MessageFragment)
            setCommonOnLongItemClickListener(this@MessageFragment)
        }
        visitorsRecyclerView!!.setSwipeMenuCreator(menuCreator)
        visitorsRecyclerView!!.setOnItemMenuClickListener(this)
        visitorsRecyclerView!!.addOnScrollListener(MenuCloseScrollListener())
        // Routes the list's touches through onInterceptTouchEvent before the items get them.
        visitorsRecyclerView!!.addOnItemTouchListener(this)

        val lm = LinearLayoutManager(context).apply { orientation = LinearLayoutManager.VERTICAL }
        visitorsRecyclerView!!.layoutManager = lm
        visitorsRecyclerView!!.itemAnimator = DefaultItemAnimator()
        // Adds dividerHeight of vertical space between cards; the timeline offset includes the
        // same amount.
        visitorsRecyclerView!!.addItemDecoration(SpacingItemDecoration(0, dividerHeight))
        visitorsRecyclerView!!.adapter = visitorAdapter

        // The bottom menu buttons belong to the activity; their clicks arrive in onClick. These
        // calls throw if bindViews found no such views.
        cancelTextView!!.setOnClickListener(this)
        deleteTextView!!.setOnClickListener(this)
        allTextView!!.setOnClickListener(this)
    }

    /**
     * Adds one right-side item with the delete image, 60 dp wide; tapping it calls the
     * SwipeMenuBridge overload of onItemClick.
     */
    private fun buildSwipeMenu(menu: SwipeMenu) {
        val item = SwipeMenuItem(context)
            .setImage(resources.getDrawableForDensity(R.drawable.delete_device, 0, null))
            .setWidth(ScreenUtils.dpToPx(context, 60f))
        menu.addMenuItem(item)
    }

    /**
     * Pull-to-refresh reloads from page 1; load-more requests the current pageNum.
     */
    private fun initRefresh() {
        refreshLayout!!.setOnRefreshListener(refreshListener)
        refreshLayout!!.setEnableLoadMore(true)
        refreshLayout!!.setOnLoadMoreListener(loadMoreListener)
    }

    /**
     * The extra width passed in is menuWidth plus dividerHeight, both set in initVisitorList.
     */
    private fun initTimeline() {
        timelineAdapter = TimelineAdapter(context!!, displayedEvents, menuWidth + dividerHeight)
        val lm = LinearLayoutManager(context).apply { orientation = LinearLayoutManager.VERTICAL }
        timeLineRecyclerView!!.layoutManager = lm
        timeLineRecyclerView!!.itemAnimator = DefaultItemAnimator()
        timeLineRecyclerView!!.adapter = timelineAdapter
        timelineAdapter!!.setClickCheckBoxListener(this)
    }

    /**
     * Each list forwards its scroll deltas to the other. The idle check in each listener means
     * only the list being dragged or flung forwards deltas; the other list, moved by scrollBy
     * while idle, does not send them back, so there is no loop.
     */
    private fun bindScrollSync(a: RecyclerView?, b: RecyclerView?) {
        a!!.addOnScrollListener(SyncScrollListener(b))
        b!!.addOnScrollListener(SyncScrollListener2(a))
    }

    /**
     * Registers for device commands and fetches the current watch settings; updateWatchSettings
     * stores them for the next loadEvents.
     */
    override fun onResume() {
        super.onResume()
        TencentIOT.getInstance().registerCallback(commandCallback)
        activity?.let { a ->
            WatchTimeUtils.fetchPermission(a, deviceId, userUid) { settings, times, isOpen ->
                updateWatchSettings(settings, times, isOpen)
            }
        }
    }

    /**
     * Sets eventDate to today as yyyy-MM-dd, reads the user id from shared preferences, and parses
     * the watch info copied from the camera settings.
     */
    override fun initData() {
        super.initData()
        eventDate = TimeUtils.getNowString(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))
        userUid = SpUtils.get(context, "USERUID").toString()
        WatchTimeUtils.parseWatchInfo(deviceSettings) { isOpen, times ->
            updateWatchTimes(isOpen, times)
        }
    }

    /* ===================== 加载事件 ===================== */

    private fun loadEvents(deviceId: String, date: String, reset: Boolean) {
        // A reset request always asks for page 1; load-more keeps the page reached so far.
        if (reset) pageNum = 1
        val baseUrl = ServerConfig.getServerPath("event/event/v2/getBabyEventsByDeviceId", 0)
        val paraMap = DeviceRequestParams.signFindDate(deviceId, date, camera?.deviceType.toString(), pageNum.toString())
        val requestBody = UrlParamUtil.toDataMap(paraMap)
        OkHttp3Utils.getInstance().postAsync(baseUrl, requestBody, object : JsonCallback<MessageEventsBean>() {
            // On a network failure the empty view is shown and both refresh indicators are
            // stopped.
            override fun onError(call: Call, e: IOException) {
                showEmptyView()
                refreshLayout!!.finishRefresh()
                refreshLayout!!.finishLoadMore()
            }

            override fun onSuccess(t: MessageEventsBean?) {
                // An is_success of 500713 sends the user to login, 1 means data, and anything
                // else, or a null body, shows the empty view.
                if (t != null && 500713 == t.is_success) {
                    Router.jumpToLogin(context, true, true)
                } else if (t != null && 1 == t.is_success) {
                    // Only a first-page answer clears the earlier pages.
                    if (pageNum == 1) allEvents.clear()
                    // The check uses the count held before this page is added. Example: pageNum 2,
                    // 10 events held, total 25 and a page of 10 gives 10 < 25, so pageNum becomes
                    // 3 and 20 events are then held.
                    if (allEvents.size < (t.data?.total ?: 0)) {
                        val page = t.data?.data
                        if (page != null && page.size > 0) pageNum++
                    }
                    t.data?.let { page ->
                        page.data?.let { list ->
                            for (j in list) allEvents.add(j)
                        }
                    }
                    // Without private permission, events inside the watch times are hidden
                    if (allEvents.isNotEmpty() && permissionOpen == 0) {
                        // Removal goes through the iterator, so allEvents itself shrinks while the
                        // loop walks it.
                        val iterator = allEvents.listIterator()
                        while (iterator.hasNext()) {
                            val event = iterator.next()
                            if (WatchTimeUtils.isInWatchTimeAt(event.eventTime, watchTimes)) {
                                iterator.remove()
                            }
                        }
                    }
                    // A reset load scrolls both lists to the top; a load-more scrolls them to the
                    // last row.
                    refreshList(reset)
                } else {
                    showEmptyView()
                }
                // Both indicators are stopped in every success branch, including the login and
                // empty ones.
                refreshLayout!!.finishRefresh()
                refreshLayout!!.finishLoadMore()
                // Each answer, whatever its status, also posts a BabyRefreshEvent.
                postRefreshEvent()
            }
        })
    }

    /**
     * Posts message 3 with arg1 as the remaining number of device commands. Nothing is posted when
     * delay is 0 or less, which ends the chain. immediate sends it now; otherwise it waits
     * DELAY_DELETE ms. Example: arg1 3 sends a command and reschedules with 2, then 1; at 0 it
     * stops, so three commands go out unless message 1 or 2 cancels them.
     */
    private fun scheduleDeleteEvent(msg: String?, delay: Int, immediate: Boolean) {
        if (delay > 0) {
            val m = Message()
            m.what = 3
            m.arg1 = delay
            m.obj = msg
            if (immediate) handler?.sendMessage(m) else handler?.sendMessageDelayed(m, DELAY_DELETE)
        }
    }

    /**
     * Asks the server which days have events and marks them on the calendar. Network errors are
     * ignored, and runCatching swallows any exception thrown while handling the reply.
     */
    fun loadGreenDots(deviceId: String?) {
        val paraMap = DeviceRequestParams.signDeviceTypeOne(deviceId ?: "")
        val url = ServerConfig.getServerPath("event/event/getBabyGreenPionts", 0)
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(paraMap), object : JsonCallback<MessageEventsDateBean>() {
            override fun onError(call: Call, e: IOException) {}

            override fun onSuccess(t: MessageEventsDateBean?) {
                runCatching {
                    if (t != null && 500713 == t.is_success) {
                        Router.jumpToLogin(context, true, true)
                    } else if (t != null && 1 == t.is_success) {
                        showGreenDots(t)
                    }
                }
            }
        })
    }

    /**
     * Each string is split on "-" into year, month and day parts converted with toInt, so "7" and
     * "07" both give 7. The map is keyed by the Calendar's toString and replaces all scheme dates
     * on the calendar.
     */
    private fun showGreenDots(result: MessageEventsDateBean) {
        val green = context!!.resources.getColor(R.color.app_color, null)
        val scheme = HashMap<String, Calendar>()
        for (dateStr in result.data) {
            val dateParts = dateStr.split("-").toTypedArray()
            val yearNum = dateParts[0].toInt()
            val monthNum = dateParts[1].toInt()
            val dayNum = dateParts[2].toInt()
            scheme[createScheme(yearNum, monthNum, dayNum, green).toString()] = createScheme(yearNum, monthNum, dayNum, green)
        }
        calendarView?.setSchemeDate(scheme)
    }

    /**
     * Shows the checked icon only when every displayed row is checked, and turns the delete text
     * red when at least one row is checked or shadow red when none is.
     */
    private fun updateSelectionUi() {
        val selected = timelineAdapter?.checkedItems
        val count = selected?.size() ?: 0
        if (count > 0) {
            if (count == displayedEvents.size) {
                allTextView?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_checked, 0, null), null, null, null
                )
            } else {
                allTextView?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked, 0, null), null, null, null
                )
            }
            deleteTextView?.setTextColor(resources.getColor(R.color.pic_delete_red, null))
        } else {
            allTextView?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked, 0, null), null, null, null
            )
            deleteTextView?.setTextColor(resources.getColor(R.color.pic_delete_shadow_red, null))
        }
    }

    /**
     * The empty view may not exist yet, so it is hidden only when it has already been inflated.
     */
    private fun showListView() {
        recyclerViewLayout!!.visibility = View.VISIBLE
        if (emptyView != null) emptyView!!.visibility = View.GONE
    }

    /**
     * The ViewStub is inflated on first use; afterwards the inflated view is just made visible
     * again.
     */
    private fun showEmptyView() {
        recyclerViewLayout!!.visibility = View.GONE
        if (emptyView == null) emptyView = (rootView!!.findViewById<ViewStub>(R.id.messageEmptyLayout)).inflate() else emptyView!!.visibility = View.VISIBLE
    }

    /**
     * Rebuilds displayedEvents from allEvents with the current type, passes it to both adapters,
     * scrolls both lists to the same position, then picks the list or the empty view.
     */
    private fun refreshList(scrollToTop: Boolean) {
        filterEvents(filterType.eventTypeValue)
        timelineAdapter!!.setData(displayedEvents)
        visitorAdapter!!.setData(displayedEvents)
        if (scrollToTop) {
            timeLineRecyclerView!!.smoothScrollToPosition(0)
            visitorsRecyclerView!!.smoothScrollToPosition(0)
        } else {
            // With no rows the target is position 0, so the scroll call still gets a valid index.
            val lastPos = if (displayedEvents.isNotEmpty()) displayedEvents.size - 1 else 0
            timeLineRecyclerView!!.smoothScrollToPosition(lastPos)
            visitorsRecyclerView!!.smoothScrollToPosition(lastPos)
        }
        if (displayedEvents.isNotEmpty()) showListView() else showEmptyView()
    }

    /**
     * Compares a point with the view's on-screen rectangle built from its measured size; the edges
     * count as inside, and a null view gives false.
     */
    private fun isPointInView(v: View?, x: Float, y: Float): Boolean {
        if (v == null) return false
        val loc = IntArray(2)
        v.getLocationOnScreen(loc)
        return y >= loc[1] && y <= loc[1] + v.measuredHeight && x >= loc[0] && x <= loc[0] + v.measuredWidth
    }

    /**
     * ALL copies every event. SLEEP_TRACKING gathers deep sleep, awaken and light sleep events,
     * and FACE_BOLCK gathers its own type plus FACE_COVER and MOUTH_NORSE_COVER. Any other type
     * keeps only exact eventType matches.
     */
    private fun filterEvents(type: String?) {
        displayedEvents.clear()
        if (MessageType.ALL.eventTypeValue == type) {
            displayedEvents.addAll(allEvents)
            return
        }
        if (MessageType.SLEEP_TRACKING.eventTypeValue == type) {
            for (bean in allEvents) {
                if (bean.eventType == MessageType.DEEP_SLEEP.eventTypeValue
                    || bean.eventType == MessageType.BABYAWAKEN.eventTypeValue
                    || bean.eventType == MessageType.LIGHT_SLEEP.eventTypeValue
                ) {
                    displayedEvents.add(bean)
                }
            }
            return
        }
        if (MessageType.FACE_BOLCK.eventTypeValue == type) {
            for (bean in allEvents) {
                if (bean.eventType == MessageType.FACE_BOLCK.eventTypeValue
                    || bean.eventType == MessageType.FACE_COVER.eventTypeValue
                    || bean.eventType == MessageType.MOUTH_NORSE_COVER.eventTypeValue
                ) {
                    displayedEvents.add(bean)
                }
            }
            return
        }
        for (bean in allEvents) {
            if (bean.eventType == type) displayedEvents.add(bean)
        }
    }

    /**
     * Builds a calendar mark for one day with the given color and an empty scheme text.
     */
    private fun createScheme(y: Int, m: Int, d: Int, color: Int): Calendar {
        val cal = Calendar()
        cal.year = y
        cal.month = m
        cal.day = d
        cal.schemeColor = color
        cal.scheme = ""
        return cal
    }

    /**
     * Fed by WatchTimeUtils.fetchPermission in onResume; the new values apply from the next
     * loadEvents.
     */
    private fun updateWatchSettings(settings: String, times: String, isOpen: Int) {
        deviceSettings = settings
        watchTimes = times
        permissionOpen = isOpen
    }

    /**
     * Fed by parseWatchInfo in initData from the camera's settings.
     */
    private fun updateWatchTimes(isOpen: Int, watchPowerTime: String) {
        permissionOpen = isOpen
        watchTimes = watchPowerTime
    }

    /**
     * Kept as fields so initRefresh can install them; each delegates to onRefreshDown or
     * onLoadMore.
     */
    private val refreshListener = OnRefreshListener { refreshLayout -> onRefreshDown(refreshLayout) }
    private val loadMoreListener = OnLoadMoreListener { refreshLayout -> onLoadMore(refreshLayout) }


    /* ===================== 触摸 & 编辑 ===================== */

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // A move more than 10 px to the left of the down point closes any open menu and detaches
        // the long-click listener, so a swipe cannot also enter edit mode. ACTION_UP posts message
        // 4, which puts the listener back. Returning false leaves the touch to the list.
        val x = e.x.toInt()
        if (e.action == MotionEvent.ACTION_DOWN) {
            touchDownX = x
        } else if (e.action == MotionEvent.ACTION_MOVE) {
            val dis = x - touchDownX
            if (dis < -10) {
                (rv as SwipeRecyclerView).smoothCloseMenu()
                visitorAdapter?.setCommonOnLongItemClickListener(null)
            }
        } else if (e.action == MotionEvent.ACTION_UP) {
            handler?.sendEmptyMessage(4)
        }
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallow: Boolean) {
    }

    /**
     * Enters edit mode only when not already editing; with a permissionStatus other than 0 this
     * call sets edit mode off instead.
     */
    override fun setItemLongClick(view: View) {
        if (!isEditing) changeMenuState(permissionStatus == 0)
    }

    /**
     * Opens the player for the tapped row. The fast-click guard drops repeated taps, and the row's
     * type and name are added only when the position is inside displayedEvents.
     */
    override fun onItemClick(view: View?, position: Int, obj: Any?) {
        if (ClickUtils.isFastClickSlow(requireView(), true)) return
        val bundle = Bundle()
        bundle.putString("deviceId", deviceId)
        bundle.putString("eventTypeFilter", filterType.eventTypeValue)
        if (position < displayedEvents.size) {
            bundle.putString("eventType", displayedEvents[position].eventType)
            bundle.putString("eventName", displayedEvents[position].eventName)
        }
        bundle.putString("eventTime", eventDate)
        // The position is mapped to a page in blocks of ten: position 23 gives floor(2.3) + 1 = 3.
        bundle.putInt("pageNum", floor(position / 10f).toInt() + 1)
        bundle.putString("watchTimes", watchTimes)
        bundle.putInt("isOpenPrivatePermission", permissionOpen)
        val intent = Intent()
        intent.setClass(context, Baby2MessagePlayerActivity::class.java)
        intent.putExtras(bundle)
        // Request code 5 is the one onActivityResult checks; opening the player also leaves edit
        // mode.
        startActivityForResult(intent, 5)
        changeMenuState(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The list reloads only when the player returns RESULT_OK with isNeedMessageFragmentFresh
        // set to true.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK && data != null) {
            val isNeedFresh = data.getBooleanExtra("isNeedMessageFragmentFresh", false)
            if (isNeedFresh) refreshLayout?.autoRefresh()
        }
    }

    /* ===================== 日历回调 ===================== */

    override fun onCalendarSelect(calendar: Calendar, isClick: Boolean) {
        // Only user clicks reload. Month and day are zero-padded, so month 3 and day 9 give
        // "<year>-03-09". The day's first page and the green dots are then fetched, and edit mode,
        // if on, is reapplied with fresh selection UI.
        if (isClick) {
            curYear = calendar.year
            curMonth = calendar.month
            curDay = calendar.day
            var month = curMonth.toString()
            if (month.length == 1) month = "0$month"
            var day = curDay.toString()
            if (day.length == 1) day = "0$day"
            dateTextView?.setText(getString(R.string.message_calendar_year_month, curYear.toString(), month))
            eventDate = calendar.year.toString() + "-" + month + "-" + day
            loadEvents(deviceId, eventDate, true)
            loadGreenDots(deviceId)
            if (editMode) {
                changeMenuState(true)
                updateSelectionUi()
            }
        }
    }

    override fun onCalendarOutOfRange(calendar: Calendar?) {}

    /**
     * Any checkbox change recomputes the select-all icon and delete color.
     */
    override fun onCheckedChanged(position: Int, isChecked: Boolean) {
        updateSelectionUi()
    }

    /**
     * A month swipe updates only the header; eventDate and the list stay on the last clicked day.
     */
    override fun onMonthChange(year: Int, month: Int) {
        curYear = year
        curMonth = month
        var monthStr = month.toString()
        if (monthStr.length == 1) monthStr = "0$monthStr"
        dateTextView?.setText(context!!.getString(R.string.message_calendar_year_month, curYear.toString(), monthStr))
    }

    /* ===================== 生命周期 ===================== */

    override fun onDestroy() {
        // Removes the listener added in onViewCreated.
        super.onDestroy()
        activity?.removeTouchListener(touchListener)
    }

    /**
     * Hiding unregisters the device callback and drops every pending handler message, which also
     * cancels delete retries. Showing registers the callback again and reapplies the swipe
     * permission.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            TencentIOT.getInstance().unregisterCallback(commandCallback)
            handler?.removeCallbacksAndMessages(null)
        } else {
            TencentIOT.getInstance().registerCallback(commandCallback)
            visitorsRecyclerView?.setSwipeItemMenuEnabled(permissionStatus == 0)
        }
    }

    /**
     * Refresh reloads the dots and page 1, which also scrolls both lists to the top.
     */
    private fun onRefreshDown(refreshLayout: RefreshLayout) {
        loadGreenDots(deviceId)
        loadEvents(deviceId, eventDate, true)
    }

    /**
     * Load-more requests the current pageNum without clearing allEvents.
     */
    private fun onLoadMore(refreshLayout: RefreshLayout) {
        loadGreenDots(deviceId)
        loadEvents(deviceId, eventDate, false)
    }


    /**
     * Deletes the swiped row: the server request removes it from the lists on success, and the
     * device command starts at once with DELAY_DELETE_ID attempts, without waiting for the
     * server's answer.
     */
    override fun onItemClick(bridge: SwipeMenuBridge, position: Int) {
        bridge.closeMenu()
        val deviceId = displayedEvents[position].deviceId
        val eventId = displayedEvents[position].eventId
        val eventName = displayedEvents[position].eventName
        deleteBabyEvent(deviceId, eventId, position)
        scheduleDeleteEvent(eventName, DELAY_DELETE_ID, true)
    }

    /**
     * Same cleanup as hiding: pending handler messages and the device callback are dropped.
     */
    override fun onPause() {
        super.onPause()
        handler?.removeCallbacksAndMessages(null)
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    /**
     * Posts a BabyRefreshEvent carrying this deviceId and 6 on the default EventBus.
     */
    fun postRefreshEvent() {
        val msg = BabyRefreshEvent(true, deviceId, 6, null)
        EventBus.getDefault().post(msg)
    }

    /**
     * Matches a localized label against each type's display text and falls back to ALL. It also
     * accepts IN_DANGER, which the popup labels do not include.
     */
    fun parseMessageType(s: String): MessageType {
        val type = MessageType.ALL
        if (s == type.getEventType(context)) return type
        val type1 = MessageType.BABY_CRYING
        if (s == type1.getEventType(context)) return type1
        val type2 = MessageType.FACE_BOLCK
        if (s == type2.getEventType(context)) return type2
        val type3 = MessageType.OUT_OF_FENCE
        if (s == type3.getEventType(context)) return type3
        val type4 = MessageType.IN_DANGER
        if (s == type4.getEventType(context)) return type4
        val type5 = MessageType.SLEEP_TRACKING
        if (s == type5.getEventType(context)) return type5
        val type6 = MessageType.BABY_APPEARS
        if (s == type6.getEventType(context)) return type6
        return type
    }

    /* ===================== 删除事件 ===================== */

    private fun deleteEvents(deviceId: String?, eventIds: String?) {
        // Sends the comma-joined ids in one request behind a loading indicator. On success it
        // removes each selected row from both lists and leaves edit mode; any other status shows
        // its code, or 0 when the body is null.
        showLoading()
        val paraMap = DeviceRequestParams.signEventQuery(deviceId ?: "", eventIds ?: "")
        val url = ServerConfig.getServerPath("event/event/delEventByEventIds", 0)
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(paraMap), object : JsonCallback<BaseBean>() {
            override fun onError(call: Call, e: IOException) {
                dismissLoading()
            }

            override fun onSuccess(t: BaseBean?) {
                dismissLoading()
                if (t != null && 500713 == t.is_success) {
                    Router.jumpToLogin(context, true, true)
                } else if (t != null && 1 == t.is_success) {
                    val iterator = displayedEvents.listIterator()
                    while (iterator.hasNext()) {
                        val event = iterator.next()
                        // The index is taken before removal, so notifyItemRemoved reports the
                        // position the row held at that moment.
                        val index = displayedEvents.indexOf(event)
                        if (selectedEventIds!!.contains(event.eventId)) {
                            iterator.remove()
                            allEvents.remove(event)
                            visitorAdapter!!.notifyItemRemoved(index)
                            timelineAdapter!!.notifyItemRemoved(index)
                        }
                    }
                    // The outer deviceId is used, because the parameter of the same name shadows
                    // it.
                    loadGreenDots(this@MessageFragment.deviceId)
                    changeMenuState(false)
                } else {
                    ToastUtil.showErrorCode(context, t?.is_success ?: 0)
                }
            }
        })
    }

    /**
     * Captures the row object before the request, so the removal on success finds it by value even
     * if positions have shifted meanwhile.
     */
    fun deleteBabyEvent(deviceId: String?, eventId: String?, pos: Int) {
        showLoading()
        val event = displayedEvents[pos]
        val paraMap = DeviceRequestParams.signEventIds(deviceId ?: "", eventId ?: "")
        val url = ServerConfig.getServerPath("event/app/baby/delBabyEventByEventIds", 0)
        val requestBody = UrlParamUtil.toDataMap(paraMap)
        OkHttp3Utils.getInstance().postAsync(url, requestBody, object : JsonCallback<BaseBean>() {
            override fun onError(call: Call, e: IOException) {
                dismissLoading()
            }

            override fun onSuccess(t: BaseBean?) {
                dismissLoading()
                if (t != null && 500713 == t.is_success) {
                    Router.jumpToLogin(context, true, true)
                } else if (t != null && 1 == t.is_success) {
                    // The event is taken at pos when the menu was clicked, and its current index
                    // is looked up once the server confirms success.
                    val index = displayedEvents.indexOf(event)
                    allEvents.remove(event)
                    // An index of -1 means the row is no longer displayed, for example after a
                    // refresh; then only allEvents is updated.
                    if (index >= 0) {
                        displayedEvents.removeAt(index)
                        visitorAdapter!!.notifyItemRemoved(index)
                        timelineAdapter!!.notifyItemRemoved(index)
                    }
                    // The dots are reloaded because the day may have no events left.
                    loadGreenDots(this@MessageFragment.deviceId)
                } else {
                    ToastUtil.showErrorCode(context, t?.is_success ?: 0)
                }
            }
        })
    }

    /* ===================== Listener ===================== */

    private class MenuCloseScrollListener : RecyclerView.OnScrollListener() {
        /**
         * Any scroll of the card list closes an open swipe menu.
         */
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            (recyclerView as SwipeRecyclerView).smoothCloseMenu()
        }
    }

    /**
     * Attached to the timeline; copies its deltas onto the card list while the timeline itself is
     * scrolling.
     */
    private class SyncScrollListener(private val targetView: RecyclerView?) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                targetView!!.scrollBy(dx, dy)
            }
        }
    }

    /**
     * Attached to the card list; copies its deltas onto the timeline under the same idle check.
     */
    private class SyncScrollListener2(private val targetView: RecyclerView) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                targetView.scrollBy(dx, dy)
            }
        }
    }

    /**
     * Dispatches by view id for the bottom menu buttons, the date header, the type label and the
     * review label.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.msgCancel) {
            changeMenuState(false)
        } else if (v.id == R.id.msgDelete) {
            // Collects the eventId of each displayed row whose checkbox is set; no request is made
            // when none is set.
            selectedEventIds = ArrayList()
            displayedEvents.forEachIndexed { i, bean ->
                if (timelineAdapter!!.checkedItems.get(i)) selectedEventIds?.add(bean.eventId)
            }
            if (selectedEventIds != null && selectedEventIds!!.size > 0) {
                deleteEvents(deviceId, ScreenUtils.joinWithComma(selectedEventIds))
            }
        } else if (v.id == R.id.msgAllTv) {
            // When every displayed row is already checked, the tap clears them all and returns; in
            // any other case every row is checked.
            if (displayedEvents.isNotEmpty()) {
                val selected = timelineAdapter?.checkedItems
                if (selected != null && selected.size() == displayedEvents.size) {
                    deleteTextView!!.setTextColor(resources.getColor(R.color.pic_delete_red, null))
                    timelineAdapter?.selectAll(false)
                    allTextView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked, 0, null), null, null, null
                    )
                    return
                }
            }
            deleteTextView!!.setTextColor(resources.getColor(R.color.pic_delete_shadow_red, null))
            timelineAdapter?.selectAll(true)
            allTextView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_checked, 0, null), null, null, null
            )
        } else if (v.id == R.id.dateTxt) {
            // The date header toggles the calendar between expanded and shrunk.
            if (calendarLayout!!.isExpand) calendarLayout!!.shrink() else calendarLayout!!.expand()
        } else if (v.id == R.id.msgType) {
            // Finds the index of the current label in typeNames, defaulting to 0, so the popup
            // opens on the active type.
            var currentType = 0
            for (i in typeNames.indices) if (typeTextView?.text.toString() == typeNames[i]) {
                currentType = i
            }
            // A second tap while the popup is open closes it.
            if (typePopup != null && typePopup!!.isShow) {
                typePopup!!.dismiss()
            } else {
                typePopup = XPopup.Builder(context).atView(itemLayout)
                    .asCustom(BabyMessagePopupView(context!!, typeNames, currentType) { position -> onTypeSelected(position) }).show()
            }
        } else if (v.id == R.id.reviewTxt) {
            // Playback is refused when the camera's babyState is 0 or less, when YSGN is "1", or
            // when SD_STATE is not "0"; each case shows its own toast. Without a camera or app
            // data those checks are skipped.
            if (camera != null && camera!!.babyState <= 0) {
                ToastUtil.showCenter(context, getString(R.string.baby_offline))
                return
            }
            val cfg: Baby2Data? = Baby2App.data
            if (cfg != null) {
                if ("1" == cfg.YSGN) {
                    ToastUtil.showCenter(context, getString(R.string.baby_sleeping))
                    return
                } else if ("0" != cfg.SD_STATE) {
                    ToastUtil.showCenter(context, context!!.resources.getString(R.string.playback_no_sdcard))
                    return
                }
            }
            ActivityNavigator.startActivity(activity, Baby2PlayBackActivity::class.java, null)
        }
    }

    /**
     * Messages 1 and 2 cancel any pending message 3; message 3 sends one device delete command and
     * schedules the next with one attempt fewer; message 4 reattaches the long-click listener.
     * Returning false tells the Handler the message was not fully handled here.
     */
    private fun handleDeleteMessage(msg: Message): Boolean {
        if (msg.what == 1) {
            handler?.removeMessages(3)
        } else if (msg.what == 2) {
            handler?.removeMessages(3)
        } else if (msg.what == 3) {
            // Ask the device to delete the event's video; arg1 counts the remaining attempts
            val eventName = msg.obj.toString()
            val remaining = msg.arg1 - 1
            // A name with "_" becomes the text between its last "/" and last "_" plus ".mp4":
            // "a/b/clip_1" gives "clip.mp4". A name without "_" is sent unchanged.
            val fileName = if (eventName.contains("_")) {
                eventName.substring(eventName.lastIndexOf("/") + 1 until eventName.lastIndexOf("_")) + ".mp4"
            } else {
                eventName
            }
            TencentIOT.getInstance().sendCmdSync(Baby2App.productId, Baby2App.deviceName, "deleteEvent,$fileName", 0)
            scheduleDeleteEvent(eventName, remaining, false)
        } else if (msg.what == 4) {
            visitorAdapter!!.setCommonOnLongItemClickListener(this)
        }
        return false
    }

    /**
     * The one place that switches edit mode. It swaps the activity's bottom radio group for the
     * delete menu, turns checkboxes on or off, and blocks pull-to-refresh while editing. Swipe
     * delete stays allowed only outside edit mode with permissionStatus 0, and the delete color
     * follows the current selection.
     */
    private fun changeMenuState(enable: Boolean) {
        isEditing = enable
        editMode = enable
        menuLayout?.visibility = if (enable) View.VISIBLE else View.GONE
        bottomRadioGroup?.visibility = if (enable) View.GONE else View.VISIBLE
        timelineAdapter?.setSelectionMode(enable)
        refreshLayout?.setEnableRefresh(!enable)
        visitorsRecyclerView?.setSwipeItemMenuEnabled(!enable && permissionStatus == 0)
        visitorsRecyclerView?.smoothCloseMenu()
        val sel = timelineAdapter?.checkedItems
        if (sel != null && sel.size() > 0) {
            deleteTextView?.setTextColor(resources.getColor(R.color.pic_delete_red, null))
        } else {
            deleteTextView?.setTextColor(resources.getColor(R.color.pic_delete_shadow_red, null))
        }
    }

    /**
     * These views live in the activity layout. With no activity the method returns early and
     * leaves them null.
     */
    fun bindViews() {
        val a = activity ?: return
        menuLayout = a.findViewById<RelativeLayout>(R.id.msgMenuLayout)
        allTextView = a.findViewById<TextView>(R.id.msgAllTv)
        cancelTextView = a.findViewById<TextView>(R.id.msgCancel)
        deleteTextView = a.findViewById<TextView>(R.id.msgDelete)
        bottomRadioGroup = a.findViewById<RadioGroup>(R.id.main_bottom_rg)
    }

    /**
     * Sets the label from the tapped position and derives filterType from that text. The list is
     * then rebuilt from the loaded allEvents without a network call, and edit mode is reapplied if
     * on.
     */
    private fun onTypeSelected(position: Int?) {
        typeTextView!!.setText(typeNames[position!!])
        typePopup!!.dismiss()
        val typeName: String = typeTextView!!.text.toString()
        filterType = parseMessageType(typeName.trim())
        refreshList(true)
        if (editMode) {
            changeMenuState(true)
            updateSelectionUi()
        }
    }

    /**
     * DELAY_DELETE is the wait in ms between device delete commands; DELAY_DELETE_ID is the
     * starting attempt count, which yields three commands.
     */
    companion object {
        const val DELAY_DELETE: Long = 10000
        const val DELAY_DELETE_ID: Int = 3
    }
}
