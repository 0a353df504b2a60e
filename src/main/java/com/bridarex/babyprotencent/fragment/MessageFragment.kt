package com.bridarex.babyprotencent.fragment

import app.message.MessageAdapter
import app.message.TimelineAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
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
import app.config.ServerConfig
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarLayout
import com.haibin.calendarview.CalendarView
import com.lxj.xpopup.core.BasePopupView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.yanzhenjie.recyclerview.OnItemMenuClickListener
import com.yanzhenjie.recyclerview.SwipeMenuBridge
import com.yanzhenjie.recyclerview.SwipeMenuCreator
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.lxj.xpopup.XPopup
import com.bridarex.device.widget.popupwindow.BabyMessagePopupView
import com.blankj.utilcode.util.TimeUtils
import org.greenrobot.eventbus.EventBus
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.activity.BabyProTencentMainActivity
import com.bridarex.babyprotencent.activity.BabyProTencentMessagePlayerActivity
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.babyprotencent.data.BabyProTencentData
import com.bridarex.baselib.base.BaseFragment2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.CenterTextView
import com.bridarex.baselib.widget.calendar.CalendarConstraintLayout
import com.bridarex.device.bean.MessageEventsBean
import com.bridarex.device.bean.MessageEventsDateBean
import com.bridarex.device.data.MessageType
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import ui.common.SpacingItemDecoration
import app.reminder.BabyRefreshEvent
import listener.OnItemClickListener
import okhttp3.Call
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The fragment is the listener for clicks, checkbox changes, long presses, row and swipe-menu
 * clicks, list touches and calendar events, so every callback below reads and writes the same
 * fields; both adapters are built on the same filteredEvents list, and the delete and scroll code
 * relies on a position meaning the same row in each.
 */
class MessageFragment : BaseFragment2(), View.OnClickListener, TimelineAdapter.OnCheckBoxClickListener, MessageAdapter.OnItemLongClickListener, OnItemClickListener, OnItemMenuClickListener, RecyclerView.OnItemTouchListener, CalendarView.OnCalendarSelectListener, CalendarView.OnMonthChangeListener {

    /***************************************系统字段**********************************************/
    private var curYear = 0
    /**
     * With curYear, holds the calendar's year, month and day; set from the calendar in
     * setupCalendar, updated by month changes and day clicks, and used for the date header and the
     * first calendar scroll.
     */
    private var curMonth = 0
    private var curDay = 0

    /***************************************传递字段**********************************************/
    private var activity: BabyProTencentMainActivity? = null
    private var camera: IOTCamera? = null
    /**
     * Copied from the camera in onCreateContentView; only a value of 0 enables the swipe delete
     * menu and lets a long press open edit mode.
     */
    var permissionStatus = 0

    private var menuLayout: RelativeLayout? = null
    private var selectAllView: TextView? = null
    private var cancelView: TextView? = null
    private var deleteView: TextView? = null
    private var bottomRadioGroup: RadioGroup? = null
    /**
     * Event ids gathered from the checked rows when delete is tapped; the bulk delete success
     * handler removes the rows whose id is in this list.
     */
    private var selectedIds: MutableList<String>? = null
    /**
     * selectionMode and isOpenEditState are always set together by applyEditMode; selectionMode
     * decides whether a type or date change re-enters edit mode, and isOpenEditState keeps a long
     * press from reapplying it.
     */
    private var selectionMode = false
    /**
     * Touch x recorded on ACTION_DOWN in onInterceptTouchEvent; later moves are measured against
     * it.
     */
    private var dX = 0
    private var isOpenEditState: Boolean = false
    private var userUid: String? = null
    /**
     * Watch settings string read from the camera, later replaced by saveWatchSettings.
     */
    private var settings: String? = null
    /**
     * Main-looper handler created in onCreateContentView; it carries the device delete sends (what
     * 3), their cancellation (1 and 2) and the long-press restore (4), all routed to
     * handleMessage.
     */
    private var handler: Handler? = null
    /**
     * Next page to request; reset to 1 by a refreshing loadEvents and advanced only after a page
     * that returned items while fewer than the server total were held.
     */
    private var pageNum = 1

    /***************************************模型字段**********************************************/

    private val allEvents = ArrayList<MessageEventsBean.DataBean.DataBean1>()
    /**
     * Localized labels for the four types offered in the type popup; the popup's chosen index maps
     * straight into this array, and the first label is the default.
     */
    var typeNames: Array<String> = arrayOf()// 将 typeNames 也用 var 声明
    private var deviceId: String = "" // 使用 var 声明 deviceId
    private var time: String = ""// 声明为 var
    /**
     * Current type filter, changed only through the type popup; refreshEventList filters with its
     * value and the player screen receives it.
     */
    private var eventType: MessageType = MessageType.ALL// 声明为 var
    /**
     * Width of the swipe menu column, read in setupVisitorList; setupTimeLine adds space to it, so
     * it must be read before the timeline adapter is built.
     */
    private var menuWidth = 0
    private var space = 0
    private var visitorAdapter: MessageAdapter? = null
    private var timeLineAdapter: TimelineAdapter? = null


    /***************************************视图字段**********************************************/
    private var rootView: View? = null
    private var emptyView: View? = null
    private var itemLayout: LinearLayout? = null
    private var typeTv: CenterTextView? = null
    private var dateTv: CenterTextView? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerViewLayout: LinearLayout? = null
    private var visitorRecycler: SwipeRecyclerView? = null
    private var timeLineRecycler: RecyclerView? = null
    private var calendarLayout: CalendarLayout? = null
    private var calendarView: CalendarView? = null
    private var typePopup: BasePopupView? = null;

    /**
     * Pull to refresh reloads page 1 of the current day and the calendar marks.
     */
    private val refreshListener=OnRefreshListener{refreshData(it)}

    /**
     * Load more requests pageNum as left by the last successful page, and also reloads the
     * calendar marks.
     */
    private val loadMoreListener=OnLoadMoreListener{loadMoreData(it)}

    // 一个列表滚动时触摸另一个列表，两个列表同时停止滚动
    private val touchListener=object : BabyProTencentMainActivity.TouchListener{
        // Registered with the main activity in onViewCreated and removed in onDetach. A touch on
        // one list while the other is still scrolling stops both lists; two or more pointers end
        // the check at once. Every path returns true.
        override fun onTouch(event: MotionEvent): Boolean {
            if (event != null && event.pointerCount >= 2) {
                return true;
            } else {
                // First case: the timeline is moving and the touch lands inside the visitor list.
                val visibility: Int = timeLineRecycler!!.getScrollState()
                if (visibility != RecyclerView.SCROLL_STATE_IDLE) {
                    val visible: Boolean = isPointInView(
                        visitorRecycler,
                        event?.getX() ?: 0f,
                        event?.getY() ?: 0f
                    )
                    if (visible) {
                        timeLineRecycler!!.stopScroll()
                        visitorRecycler!!.stopScroll()
                        return true
                    }
                }
                // Mirror case: the visitor list is moving and the touch lands inside the timeline.
                val visibility2: Int = visitorRecycler!!.getScrollState()
                if (visibility2 != RecyclerView.SCROLL_STATE_IDLE) {
                    val visible: Boolean = isPointInView(
                        timeLineRecycler, event?.getX() ?: 0f, event?.getY() ?: 0f
                    )
                    if (visible) {
                        visitorRecycler!!.stopScroll()
                        timeLineRecycler!!.stopScroll()
                        return true
                    }
                }

                return true
            }
        }

    }

    /**
     * Routes every handler message to handleMessage on the main looper.
     */
    private val handlerCallback=Handler.Callback{
        handleMessage(it)
    }

    /**
     * Registered in onResume and when the fragment is shown, unregistered in onPause and when
     * hidden. Only commandRequest acts; the other callbacks have empty bodies.
     */
    private val commandCallback=object : TencentIOT.OnCommandCallback {
        override fun commandRequest(deviceId: String, command: String) {
            // An empty command is ignored. A command holding "type" is parsed as JSON, and a type
            // of "6" or "7" posts message 1 or 2, both of which cancel pending device delete
            // sends; other types do nothing.
            if (TextUtils.equals("", command)) {
                return
            }
            if (command.contains("type")) {
                try {
                    val type: String = JSONObject(command).get("type") as String
                    if ("6" == type) {
                        handler?.sendEmptyMessage(1)
                    } else if ("7" == type) {

                        handler?.sendEmptyMessage(2)
                    }

                } catch (e: JSONException) {
                    // Malformed JSON is only logged, so any pending delete sends keep running.
                    e.printStackTrace()
                }
            }
        }

        override fun onInfoSEI(sei: String?) {
        }

        override fun avDataRecvHandle(
            devId: String?,
            avData: ByteArray?,
            dataSize: Int
        ) {
        }

        override fun onDeviceMsgArrived(
            devId: String?,
            devData: ByteArray?,
            dataSize: Int
        ) {

        }
    }

    companion object {


    }

    /**
     * 初始化回放日期与观看权限
     */
    override fun initData() {
        super.initData()
        // Starts the query day as today in yyyy-MM-dd, the same form onCalendarSelect builds.
        time = TimeUtils.getNowString(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))
        // The user id comes from shared preferences and is passed to the permission fetch in
        // onResume.
        userUid = SpUtils.get(context, "USERUID").toString()
        // Seeds privatePermission and watchTimes from the settings string; onResume later replaces
        // both with fetched values.
        WatchTimeUtils.parseWatchInfo(settings) { privateFlag, wt ->
            privatePermission = privateFlag
            watchTimes = wt
        }
    }

    /**
     * 初始化fragment
     */
    @SuppressLint("InflateParams")
    override fun onCreateContentView(): View {
        // The handler is created before anything can post to it, since the command callback and
        // the delete logic send messages through it.
        handler = Handler(Looper.getMainLooper(), handlerCallback)
        // The cast requires the host to be BabyProTencentMainActivity; any other host throws here.
        activity = context as BabyProTencentMainActivity
        camera = BabyProTencentApp.camera

        // Labels are built from the context, so they follow the current locale; their order
        // defines the popup indices used below.
        typeNames = arrayOf(
            MessageType.ALL.getEventType(
                context
            ), MessageType.BABY_CRYING.getEventType(
                context
            ), MessageType.OUT_OF_FENCE.getEventType(
                context
            ), MessageType.SLEEP_TRACKING.getEventType(
                context
            )
        )

        // The view is inflated only once and reused if the content view is requested again.
        if (rootView == null) {
            rootView = LayoutInflater.from(context).inflate(R.layout.babyprotencent_fragment_message, null)
        }

        // 标签类型选择控件
        itemLayout = rootView!!.findViewById<LinearLayout>(R.id.itemLayout)
        typeTv = rootView!!.findViewById<CenterTextView>(R.id.msgType)
        typeTv?.text = (typeNames[0])// 默认选中第一个攻能

        // 日历时间选择控件
        dateTv = rootView!!.findViewById(R.id.dateTxt);

        val reviewTv = rootView!!.findViewById<TextView>(R.id.reviewTxt)

        //底部编辑菜单
        bindMenuViews()

        typeTv?.setOnClickListener(this)
        dateTv?.setOnClickListener(this)
        reviewTv.setOnClickListener(this)

        refreshLayout = rootView!!.findViewById(R.id.refreshLayout)
        recyclerViewLayout = rootView!!.findViewById<LinearLayout>(R.id.recyclerViewLayout)
        timeLineRecycler = rootView!!.findViewById(R.id.timeLineRecyclerView)
        visitorRecycler = rootView!!.findViewById(R.id.visitorsRecyclerView)
        calendarView = rootView!!.findViewById(R.id.calendarView)
        calendarLayout = rootView!!.findViewById(R.id.calendarLayout)
        (rootView!!.findViewById<View>(R.id.visitor_content) as CalendarConstraintLayout).setBackgroundColor(requireContext().getResources().getColor(R.color.color_F7,null))
        (rootView!!.findViewById<View>(R.id.cl_content) as ConstraintLayout).setBackgroundColor(requireContext().getResources().getColor(R.color.color_F7,null))

        // Device fields are copied only when a camera exists; otherwise deviceId stays empty and
        // permissionStatus stays 0.
        if (camera != null) {
            // 从设备信息获取数据
            permissionStatus = camera!!.permissionStatus
            settings = camera!!.settings
            deviceId = camera!!.deviceId

            // The review entry is hidden only when permissionStatus is nonzero and
            // permissionReview is not "0"; any other combination shows it.
            reviewTv.visibility = if (camera!!.permissionStatus != 0 && camera!!.permissionReview != "0") {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        // 触发刷新数据接口
        refreshLayout?.autoRefresh()

        return rootView!!
    }


    /**
     * 初始化监听
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The setup calls below run after the views are bound in onCreateContentView;
        // setupVisitorList must run before setupTimeLine because the timeline adapter's width uses
        // menuWidth and space set there.
        super.onViewCreated(view, savedInstanceState)
        activity?.addTouchListener(touchListener)

        // 初始化日历
        setupCalendar()

        // 配置刷新
        setupRefresh()

        // 配置访客列表
        setupVisitorList()

        // 配置时间轴
        setupTimeLine()

        // timeline 和 list 2个列表联动滑动
        linkScrollViews(timeLineRecycler, visitorRecycler)
    }

    override fun onDetach() {
        super.onDetach()
        // Pairs with the addTouchListener call in onViewCreated.
        activity?.removeTouchListener(touchListener)
    }


    /**
     * 精准判断坐标点是否在view内
     *
     * @param view
     * @param x
     * @param y
     * @return
     */
    private fun isPointInView(view: View?, x: Float, y: Float): Boolean {
        // A null view never contains the point.
        if (view == null) {
            return false
        }
        // Bounds come from the view's on-screen position plus its measured size, so x and y are
        // compared in screen coordinates and the edges count as inside; for a view at screen (0,
        // 200) measuring 1080 by 600, y 800 is inside and y 801 is not.
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val left = location[0]
        val top = location[1]
        val right = left + view.measuredWidth
        val bottom = top + view.measuredHeight
        return y >= top && y <= bottom && x >= left && x <= right
    }

    /**
     * 1、2：停止待发送的删除指令；3：向设备发送删除录像指令并按剩余次数重试；4：恢复长按监听
     */
    private fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            1 -> handler?.removeMessages(3)
            2 -> handler?.removeMessages(3)
            // A swipe delete arrives with arg1 3: it sends now and schedules arg1 2 ten seconds
            // later, which sends and schedules arg1 1, which sends and schedules nothing, so the
            // command goes out three times, 10 s apart, unless message 1 or 2 or onPause clears
            // the queue first.
            3 -> {
                val eventName = msg.obj.toString()
                val counter = msg.arg1 - 1
                // Takes the text after the first "/", up to its first "_", and appends ".mp4". For
                // example "cam/1700_x" gives "1700.mp4". With no "/", indexOf gives -1, so the cut
                // starts at index 0. A name without "_" is sent unchanged.
                val fileName = if (eventName.contains("_")) {
                    eventName.substring(eventName.indexOf("/") + 1).substringBefore("_") + ".mp4"
                } else {
                    eventName
                }
                // The send's result is not checked; how many more sends follow depends only on the
                // counter, not on any reply.
                TencentIOT.instance.sendCmdSync(
                    BabyProTencentApp.productId,
                    BabyProTencentApp.deviceName,
                    "deleteEvent,$fileName",
                    0
                )
                scheduleDelete(eventName, counter, false)
            }
            // Restores the long-press listener that a leftward drag removed; it is posted from
            // ACTION_UP, so it runs after the current touch event has been dispatched.
            4 -> visitorAdapter!!.setCommonOnLongItemClickListener(this)
        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        return false
    }


    /**
     * 查询云端数据
     *
     * @param deviceId
     * @param time
     * @param isRefresh 是否从第一页开始
     */
    private fun loadEvents(deviceId: String, time: String, isRefresh: Boolean) {
        // A refresh restarts at page 1; load more keeps the page the last success advanced to.
        if (isRefresh) {
            pageNum = 1
        }
        val baseUrl = ServerConfig.getServerPath("event/event/v2/getBabyEventsByDeviceId", 0)
        // The signed parameters cover the device, day, device type and page; a missing device type
        // is sent as the text "null".
        val sign = DeviceRequestParams.signFindDate(
            deviceId,
            time,
            camera?.deviceType?.toString() ?: "null",
            pageNum.toString()
        )
        val requestBody = UrlParamUtil.toDataMap(sign)
        OkHttp3Utils.getInstance().post(baseUrl, requestBody, object : JsonCallback<MessageEventsBean>() {
            // On a network failure the list is replaced by the empty view even if earlier pages
            // were shown, and both refresh indicators stop.
            override fun onError(call: Call, e: IOException) {
                showEmptyView()
                refreshLayout!!.finishRefresh()
                refreshLayout!!.finishLoadMore()
            }

            override fun onSuccess(messageEventsBean: MessageEventsBean?) {
                // Result code 500713 opens the login screen and leaves the list as it is; 1 is
                // success; any other code or a null body shows the empty view.
                if (messageEventsBean != null && 500713 == messageEventsBean.is_success) {
                    Router.jumpToLogin(context, true, true)
                } else if (messageEventsBean != null && 1 == messageEventsBean.is_success) {
                    // Page 1 replaces the held events; later pages append to them.
                    if (pageNum == 1) allEvents.clear()
                    // The page counter moves on only if fewer events are held than the server
                    // total before this page is added and the page is not empty; with a total of
                    // 25 and 10 per page, page 3 is requested with 20 held, advances pageNum to 4
                    // and brings the count to 25, and further load-more calls keep requesting page
                    // 4.
                    if (allEvents.size < (messageEventsBean.data?.total ?: 0)) {
                        if (messageEventsBean.data != null) {
                            if (messageEventsBean.data!!.data != null && messageEventsBean.data!!.data.size > 0) {
                                pageNum+=1
                            }
                        }
                    }
                    if (messageEventsBean.data != null) {
                        if (messageEventsBean.data!!.data != null) {
                            for (bean in messageEventsBean.data!!.data) {
                                allEvents.add(bean)
                            }
                        }
                    }
                    // When privatePermission is 0, events whose time falls inside watchTimes are
                    // removed from allEvents, so they never reach either list; the pass runs over
                    // all held pages on each successful load.
                    if(allEvents.isNotEmpty()) {
                        if (0 == privatePermission) {
                            val iterator = allEvents.listIterator()
                            while (iterator.hasNext()) {
                                val bean = iterator.next()
                                val is_in_watchtime = WatchTimeUtils.isInWatchTimeAt(
                                    bean.eventTime,
                                    watchTimes
                                )
                                if (is_in_watchtime) {
                                    iterator.remove()
                                }
                            }
                        }
                    }
                    // isRefresh doubles as scrollToTop: a refresh scrolls both lists to the top,
                    // load more scrolls them to the last row.
                    refreshEventList(isRefresh)
                }else{
                    showEmptyView()
                }
                refreshLayout!!.finishRefresh()
                refreshLayout!!.finishLoadMore()
                // Posted after every reply handled here, including the login and failure codes,
                // but not after a network error.
                postRefreshEvent()
            }
        })
    }

    /**
     * 查询日历信息
     *
     * @param deviceid
     */
    private fun loadDateMarks(deviceid: String) {
        // Fetches the days that have events for the device and marks them on the calendar in
        // app_color.
        val sign = DeviceRequestParams.signDeviceTypeOne(deviceid)
        val baseUrl = ServerConfig.getServerPath("event/event/getBabyGreenPionts", 0)
        OkHttp3Utils.getInstance().post(baseUrl, UrlParamUtil.toDataMap(sign), object :
            JsonCallback<MessageEventsDateBean>() {
            // Network errors leave the current marks unchanged.
            override fun onError(call: Call, e: IOException) {
            }

            override fun onSuccess(messageEventsDateBean: MessageEventsDateBean?) {
                try {
                    if (messageEventsDateBean != null && 500713 == messageEventsDateBean.is_success) {
                        Router.jumpToLogin(context, true, true)
                    } else if (messageEventsDateBean != null && 1 == messageEventsDateBean.is_success) {
                        val data: List<String> = messageEventsDateBean.data
                        val map: MutableMap<String, Calendar> = HashMap()
                        for (day in data) {
                            // Each entry is split on "-" into year, month and day parsed as
                            // integers, so a part such as "03" becomes 3.
                            val dayList = day.split("-").toTypedArray()
                            val year = dayList[0].toInt()
                            val month = dayList[1].toInt()
                            val d = dayList[2].toInt()
                            // The map key is the Calendar's own toString, and a second Calendar
                            // with the same fields is built as the value.
                            map[createCalendar(
                                year,
                                month,
                                d,
                                requireContext().getResources().getColor(R.color.app_color, null)
                            ).toString()] = createCalendar(
                                year,
                                month,
                                d,
                                requireContext().getResources().getColor(R.color.app_color, null)
                            )
                        }
                        // The whole map replaces the scheme dates in one call; any exception while
                        // parsing, such as a short or non-numeric entry, is caught below and no
                        // marks are updated.
                        calendarView?.setSchemeDate(map)
                    }
                } catch (throwable: Throwable) {
                }
            }
        })
    }

    /**
     * 删除选中的事件
     *
     * @param deviceId
     * @param eventIds
     */
    private fun deleteEvents(deviceId: String, eventIds: String) {
        // Shows loading, posts the comma-joined ids, and on success removes the matching rows from
        // both lists, refetches marks and leaves edit mode.
        showLoading()
        val sign = DeviceRequestParams.signEventQuery(deviceId, eventIds)
        val baseUrl = ServerConfig.getServerPath("event/event/delEventByEventIds", 0)
        OkHttp3Utils.getInstance().post(baseUrl, UrlParamUtil.toDataMap(sign), object :
            JsonCallback<BaseBean>() {
            override fun onError(call: Call, e: IOException) {
                dismissLoading()
            }

            override fun onSuccess(bean: BaseBean?) {
                dismissLoading()
                if (bean != null && 500713 == bean.is_success) {
                    Router.jumpToLogin(context, true, true)
                } else if (bean != null && 1 == bean.is_success) {
                    // Rows are removed in place through the iterator; each index is looked up
                    // before that row is removed, so every notification names the row's position
                    // with earlier removals already applied.
                    val iterator = filteredEvents.listIterator()
                    while (iterator.hasNext()) {
                        val event = iterator.next()
                        val index = filteredEvents.indexOf(event)
                        if (selectedIds!!.contains(event.eventId)) {
                            iterator.remove()
                            allEvents.remove(event)
                            visitorAdapter!!.notifyItemRemoved(index)
                            timeLineAdapter!!.notifyItemRemoved(index)
                        }
                    }
                    // Calendar marks are fetched again because a day may no longer have any
                    // events.
                    loadDateMarks(this@MessageFragment.deviceId)
                    applyEditMode(false)
                } else {
                    // Any other code shows an error toast; a null body shows code 0.
                    ToastUtil.showErrorCode(context, bean?.is_success ?: 0)
                }
            }
        }
        )
    }

    /**
     * 删除单条事件
     *
     * @param deviceId
     * @param eventId
     * @param position
     */
    private fun deleteEvent(deviceId: String, eventId: String, position: Int) {
        showLoading()
        // The event object is captured before the request, so the success handler acts on that
        // event even if positions shift while the request runs.
        val event = filteredEvents[position]
        val sign = DeviceRequestParams.signEventIds(deviceId, eventId)
        val baseUrl = ServerConfig.getServerPath("event/app/baby/delBabyEventByEventIds", 0)
        OkHttp3Utils.getInstance().post(baseUrl, UrlParamUtil.toDataMap(sign), object :
            JsonCallback<BaseBean>() {
            override fun onError(call: Call, e: IOException) {
                dismissLoading()
            }

            override fun onSuccess(bean: BaseBean?) {
                dismissLoading()
                if (bean != null && 500713 == bean.is_success) {
                    Router.jumpToLogin(context, true, true)
                } else if (bean != null && 1 == bean.is_success) {
                    // The event is taken at position when the menu was tapped, and its current
                    // index is looked up now. Both adapters are notified at that index so their
                    // rows stay paired.
                    val index = filteredEvents.indexOf(event)
                    allEvents.remove(event)
                    // If the event has left the filtered list meanwhile, only allEvents is updated
                    // and no row is notified.
                    if (index >= 0) {
                        filteredEvents.removeAt(index)
                        visitorAdapter!!.notifyItemRemoved(index)
                        timeLineAdapter!!.notifyItemRemoved(index)
                    }
                    loadDateMarks(this@MessageFragment.deviceId)
                } else {
                    ToastUtil.showErrorCode(context, bean?.is_success ?: 0)
                }
            }
        }
        )
    }

    /**
     * 注册指令回调并获取观看权限
     */
    override fun onResume() {
        super.onResume()
        // Pairs with the unregistration in onPause.
        TencentIOT.instance.registerCallback(commandCallback)
        activity?.let {
            // Watch permissions are fetched on every resume; the callback hands them to
            // saveWatchSettings, and they affect the next loadEvents, not the events already
            // shown.
            WatchTimeUtils.fetchPermission(
                it,
                deviceId,
                userUid
            ) { isAllow: String, wt: String, privateFlag: Int ->
                saveWatchSettings(isAllow, wt, privateFlag)
            }
        }
    }

    /**
     * 保存观看设置
     *
     * param isAllow
     * param watchTime
     * param privateFlag
     */
    private fun saveWatchSettings(isAllow: String, watchTime: String, privateFlag: Int) {
        // The allow flag replaces settings, the string initData parsed.
        settings = isAllow
        watchTimes = watchTime
        privatePermission = privateFlag
    }

    /**
     * 离开fragment
     */
    override fun onPause() {
        super.onPause()
        // Dropping all messages cancels pending device delete sends and any pending long-press
        // restore.
        handler?.removeCallbacksAndMessages(null)
        TencentIOT.instance.unregisterCallback(commandCallback)
    }

    /**
     * fragment是否后台运行
     *
     * param isBack
     */
    override fun onHiddenChanged(isBack: Boolean) {
        // Hidden: stop device callbacks and drop pending messages as onPause does. Shown: register
        // again and reapply the swipe menu rule from permissionStatus.
        if (isBack) {
            TencentIOT.instance.unregisterCallback(commandCallback)
            handler?.removeCallbacksAndMessages(null)
        } else {
            TencentIOT.instance.registerCallback(commandCallback)
            visitorRecycler?.setSwipeItemMenuEnabled(permissionStatus == 0)
        }
    }

    /**
     * Watch time ranges used to hide events when privatePermission is 0.
     */
    private var watchTimes: String? = null
    /**
     * Starts at 1, so nothing is hidden until initData or the fetched permission sets it to 0.
     */
    private var privatePermission: Int = 1

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }

    /**
     * Watches touches on the visitor list without consuming them. A move more than 10 px left of
     * the ACTION_DOWN point closes any open swipe menu and removes the long-press listener, and
     * ACTION_UP posts message 4 to restore it; down at x 300 and a move to 289 gives -11 and
     * triggers, a move to 290 gives -10 and does not.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
        val currX = event.getX().toInt()
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dX = currX
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if ((currX - dX) < -10) {
                (rv as SwipeRecyclerView).smoothCloseMenu()
                visitorAdapter?.setCommonOnLongItemClickListener(null)
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            handler?.sendEmptyMessage(4)
        }
        // Returning false leaves the event for the list to handle.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, event: MotionEvent) {
        // 系统回调，触摸事件传送
    }

    /**
     * A long press enters edit mode only when permissionStatus is 0; otherwise
     * applyEditMode(false) runs, which still resets the menu and refresh state.
     */
    override fun setItemLongClick(view: View?) {

        if (!isOpenEditState) {
            applyEditMode(permissionStatus == 0)

        }
    }

    /**
     * Any checkbox change recomputes the select-all icon and delete color from the adapter's
     * checked count.
     */
    override fun onCheckedChanged(position: Int, isChecked: Boolean) {
        updateSelectionUi()
    }

    override fun onItemClick(menuBridge: SwipeMenuBridge, position: Int) {
        // Swipe menu delete: the row's fields are read before deleteEvent runs, then the
        // device-side delete starts at once with three sends, traced in handleMessage.
        menuBridge.closeMenu()
        val deviceId = filteredEvents[position].deviceId
        val eventId = filteredEvents[position].eventId
        val eventName = filteredEvents[position].eventName
        deleteEvent(deviceId, eventId, position)
        scheduleDelete(eventName, 3, true)
    }


    override fun onItemClick(v: View?, position: Int, holder: Any?) {
        if (ClickUtils.isFastClickSlow(requireView(),
                true
            )
        ) return

        val bundle = Bundle()
        bundle.putString("deviceId", deviceId)
        // The player receives the device, the active type filter, the tapped event, the query day
        // and the permission data.
        bundle.putString("eventTypeFilter", eventType.eventTypeValue)

        // A position outside the filtered list still opens the player, only without eventType and
        // eventName.
        if(position < filteredEvents.size){
            bundle.putString("eventType", filteredEvents[position].eventType)
            bundle.putString("eventName", filteredEvents[position].eventName)

        }
        bundle.putString("eventTime", time)
        // The page holding the tapped row at 10 rows per page: position 23 gives 2.3, floored to
        // 2, plus 1 gives page 3; positions 0 to 9 give page 1.
        var pageNum = Math.floor((position / 10.0f).toDouble()).toFloat()
        pageNum+=1
        bundle.putInt("pageNum", pageNum.toInt())
        bundle.putString("watchTimes", watchTimes)
        bundle.putInt("isOpenPrivatePermission", privatePermission)

        val intent = Intent()
        intent.setClass(requireContext(), BabyProTencentMessagePlayerActivity::class.java)
        intent.putExtras(bundle)
        // Request code 5 is the one checked in onActivityResult.
        startActivityForResult(intent, 5)
        // Edit mode is left whenever the player opens.
        applyEditMode(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result carrying isNeedMessageFragmentFresh set to true reloads the list.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK && data != null) {
            val isNeedMessageFragmentFresh =
                data.getBooleanExtra("isNeedMessageFragmentFresh", false)
            if (isNeedMessageFragmentFresh) {
                refreshLayout?.autoRefresh()
            }
        }
    }

    /**
     * Paging the calendar updates only the header; the query day and the list change only when a
     * day is clicked.
     */
    override fun onMonthChange(year: Int, month: Int) {
        curYear = year;
        curMonth = month;
        var monthStr: String = month.toString()
        // Pads a single-digit month, so 3 shows as 03.
        if (monthStr.length == 1) monthStr = "0" + monthStr
        dateTv?.setText(getString(R.string.message_calendar_year_month,curYear.toString(),monthStr))
    }

    override fun onCalendarOutOfRange(calendar: Calendar?) {
        // 备用
    }

    override fun onCalendarSelect(calendar: Calendar, isClick: Boolean) {

        // Only user clicks act; a selection the code makes does not reload anything.
        if (isClick) {
            curYear = calendar.year;
            curMonth = calendar.month;
            curDay = calendar.day;
            var monthStr: String = curMonth.toString()
            if (monthStr.length == 1) monthStr = "0" + monthStr
            var dayStr: String = curDay.toString()
            if (dayStr.length == 1) dayStr = "0" + dayStr
            dateTv?.setText(getString(R.string.message_calendar_year_month,curYear.toString(),monthStr))
            // The query day has a two-digit month and day, matching initData's format; month 3 and
            // day 7 give the year followed by -03-07.
            time = "${calendar.year}-${monthStr}-${dayStr}"
            // Both the list and the marks reload, and page counting restarts.
            loadEvents(deviceId, time, true)
            loadDateMarks(deviceId)

            // If edit mode was on, it is applied again, so the menu and the refresh lock stay in
            // place for the new list.
            if (selectionMode) {
                applyEditMode(true)
                updateSelectionUi()
            }
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.msgCancel) {
            applyEditMode(false)
        } else if (v.id == R.id.msgDelete) {
            // Ids are collected by row index from the timeline adapter's checked state over the
            // filtered list; nothing is sent when no row is checked.
            selectedIds = ArrayList<String>()
            for ((index, bean) in filteredEvents.withIndex()) {
                val ckState = timeLineAdapter!!.checkedItems.get(index)
                if (ckState) {
                    selectedIds?.add(bean.eventId)
                }
            }
            if (selectedIds != null && selectedIds!!.size > 0) {
                deleteEvents(deviceId, ScreenUtils.joinWithComma(selectedIds))
            }
        } else if (v.id == R.id.msgAllTv) {
            // If every filtered row is checked, the button clears all checks and shows the empty
            // box; otherwise it checks every row and shows the ticked box.
            if (filteredEvents.isNotEmpty() && timeLineAdapter != null && timeLineAdapter!!.checkedItems != null && timeLineAdapter!!.checkedItems.size() == filteredEvents.size) {
                deleteView!!.setTextColor(resources.getColor(R.color.pic_delete_red, null))
                timeLineAdapter?.selectAll(false)
                selectAllView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked,0,null),
                    null,
                    null,
                    null
                )
            } else {
                deleteView!!.setTextColor(resources.getColor(R.color.pic_delete_shadow_red, null))
                timeLineAdapter?.selectAll(true)
                selectAllView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_checked,0,null),
                    null,
                    null,
                    null
                )
            }
        } else if (v.id == R.id.dateTxt) {
            // The date header toggles the calendar between expanded and shrunk.
            if (calendarLayout!!.isExpand) {
                calendarLayout!!.shrink()
            } else {
                calendarLayout!!.expand()
            }
        } else if (v.id == R.id.msgType) {
            // Finds the index of the label now shown so the popup opens with it selected; with no
            // match the index stays 0.
            var idx = 0
            for ((i, name) in typeNames.withIndex()) {
                if (typeTv?.text.toString() == name) {
                    idx = i;
                }
            }

            // A second tap while the popup is showing only closes it.
            if (typePopup != null && typePopup!!.isShow) {
                typePopup!!.dismiss()
            } else {
                typePopup = XPopup.Builder(context).atView(itemLayout).asCustom(BabyMessagePopupView(requireContext(), typeNames, idx) { index ->
                    typeTv!!.text = typeNames[index]
                    typePopup!!.dismiss()
                    // The type is parsed back from the chosen label, then the held events are
                    // filtered again and both lists scroll to the top; no request is made.
                    eventType = parseMessageType(typeTv!!.text.toString().trim { it <= ' ' })
                    refreshEventList(true)
                    if (selectionMode) {
                        applyEditMode(true)
                        updateSelectionUi()
                    }
                }).show()

            }

        } else if (v.id == R.id.reviewTxt) {
            // Playback is refused with a toast when the camera reports a babyState of 0 or less,
            // then when YSGN is "1", then when SD_STATE is not "0"; without a camera or data those
            // checks are skipped.
            if ((camera!=null) && camera!!.babyState <= 0) {
                ToastUtil.showDefault(context, getString(R.string.baby_offline))
                return
            }
            val value: BabyProTencentData? = BabyProTencentApp.data
            if (value != null) {
                if (value.YSGN == "1") {
                    ToastUtil.showDefault(context, getString(R.string.baby_sleeping))
                    return
                }
                if ("0" != value.SD_STATE) {
                    ToastUtil.showDefault(context, requireContext().getResources().getString(R.string.playback_no_sdcard))
                    return
                }
            }
            // The target page comes from the app object.
            ActivityNavigator.startActivity(activity, BabyProTencentApp.playBackPage(),null)
        }
    }

    /**
     * 页面刷新
     */
    private fun refreshData(layout: RefreshLayout) {
        loadDateMarks(deviceId)
        loadEvents(deviceId, time, true)
    }

    /**
     * 页面加载更多
     */
    private fun loadMoreData(layout: RefreshLayout) {
        loadDateMarks(deviceId)
        loadEvents(deviceId, time, false)
    }

    /***************************************数据模块**********************************************/

    //按类型过滤后的数据
    private val filteredEvents = ArrayList<MessageEventsBean.DataBean.DataBean1>()

    // 根据选中的类型过滤事件
    private fun filterEventsByType(typeValue: String) {
        // The list is rebuilt from scratch each time, so it always reflects allEvents for the
        // given type.
        filteredEvents.clear()
        if (MessageType.ALL.eventTypeValue == typeValue) {
            filteredEvents.addAll(allEvents)
        } else if (MessageType.SLEEP_TRACKING.eventTypeValue == typeValue) {
            for (event in allEvents) {
                if (event.eventType == MessageType.DEEP_SLEEP.eventTypeValue || event.eventType == MessageType.BABYAWAKEN.eventTypeValue || event.eventType == MessageType.LIGHT_SLEEP.eventTypeValue) {
                    filteredEvents.add(event)
                }
            }
        } else {
            // Any other type keeps only events whose eventType equals the value exactly.
            for (event in allEvents) {
                if (event.eventType == typeValue) {
                    filteredEvents.add(event)
                }
            }
        }
    }

    // 解析 MessageType
    private fun parseMessageType(typeName: String): MessageType {
        // 遍历所有可能的类型进行匹配
        when (typeName) {
            // Labels are compared with each type's localized name and the first match wins; an
            // unknown label falls back to ALL. typeNames offers four of these seven labels.
            MessageType.ALL.getEventType(context) -> return MessageType.ALL
            MessageType.BABY_CRYING.getEventType(context) -> return MessageType.BABY_CRYING
            MessageType.FACE_BOLCK.getEventType(context) -> return MessageType.FACE_BOLCK
            MessageType.OUT_OF_FENCE.getEventType(context) -> return MessageType.OUT_OF_FENCE
            MessageType.IN_DANGER.getEventType(context) -> return MessageType.IN_DANGER
            MessageType.SLEEP_TRACKING.getEventType(context) -> return MessageType.SLEEP_TRACKING
            MessageType.BABY_APPEARS.getEventType(context) -> return MessageType.BABY_APPEARS
        }
        // 默认返回 ALL 类型
        return MessageType.ALL
    }

    private fun scheduleDelete(eventName: String, counter: Int, hasExpire: Boolean) {
        // A counter of 0 or less schedules nothing, which ends the sends.
        if (counter > 0) {
            val message = Message()
            message.what = 3
            message.arg1 = counter
            message.obj = eventName
            // hasExpire true sends at once; false waits 10 seconds.
            if (hasExpire) {
                handler?.sendMessage(message)
            } else {
                handler?.sendMessageDelayed(message, 10000) // 10秒后发送
            }
        }
    }
    private fun showList() {
        recyclerViewLayout!!.visibility = View.VISIBLE;
        emptyView?.visibility = View.GONE;
    }



    private fun showEmptyView() {
        recyclerViewLayout!!.visibility = View.GONE
        // The empty layout is a ViewStub inflated on first use; later calls only show it again.
        if (emptyView == null) {
            val stub: ViewStub? = rootView!!.findViewById<ViewStub>(R.id.messageEmptyLayout)
            emptyView = stub!!.inflate()
        } else {
            emptyView!!.visibility = View.VISIBLE
        }
    }


    private fun postRefreshEvent() {
        // Posts a BabyRefreshEvent on the default EventBus carrying this deviceId; the other
        // arguments are passed as written.
        val isrefresh = BabyRefreshEvent(true, deviceId, 6, null)
        EventBus.getDefault().post(isrefresh)
    }

    // 抽象公共代码，用于更新事件列表并刷新界面
    private fun refreshEventList(scrollToTop: Boolean) {
        // Filtering rewrites filteredEvents, the same list both adapters were built with, and
        // setData hands it to each of them again.
        filterEventsByType(eventType.eventTypeValue)
        timeLineAdapter!!.setData(filteredEvents)
        visitorAdapter!!.setData(filteredEvents)

        if (scrollToTop) {
            timeLineRecycler!!.smoothScrollToPosition(0)
            visitorRecycler!!.smoothScrollToPosition(0)
        } else {
            // 滚动到最后一项
            val lastPosition = if (filteredEvents.isNotEmpty()) filteredEvents.size - 1 else 0
            timeLineRecycler!!.smoothScrollToPosition(lastPosition)
            visitorRecycler!!.smoothScrollToPosition(lastPosition)
        }

        // The empty view is chosen from the filtered list, so a type with no events shows it even
        // when allEvents has items.
        if (filteredEvents.isNotEmpty()) {
            showList()
        } else {
            showEmptyView()
        }
    }

    // 创建带标记颜色的Calendar对象
    private fun createCalendar(year: Int, month: Int, day: Int, color: Int): Calendar {
        // Builds a marked day with the given color and an empty scheme text.
        val calendar = Calendar()
        calendar.year = year
        calendar.month = month
        calendar.day = day
        calendar.schemeColor = color
        calendar.scheme = ""
        return calendar
    }

    private fun bindMenuViews() {
        // These views are looked up in the activity's layout, not in rootView; setupVisitorList
        // dereferences the three menu buttons, so the host layout must contain them.
        activity?.let {
            menuLayout = it.findViewById(R.id.msgMenuLayout)
            selectAllView = it.findViewById(R.id.msgAllTv)
            cancelView = it.findViewById(R.id.msgCancel)
            deleteView = it.findViewById(R.id.msgDelete)
            bottomRadioGroup = it.findViewById(R.id.main_bottom_rg)
        }
    }

    private fun setupCalendar() {
        // Single-select mode; this fragment handles month changes and day selection.
        calendarView!!.setSelectSingleMode()
        calendarView!!.setOnMonthChangeListener(this)
        calendarView!!.setOnCalendarSelectListener(this)
        curYear = calendarView!!.curYear
        curMonth = calendarView!!.curMonth
        curDay = calendarView!!.curDay
        val tipMonth = curMonth.toString().padStart(2, '0')
        dateTv!!.text = getString(R.string.message_calendar_year_month, curYear.toString(), tipMonth)
        // The calendar opens on its own current day.
        calendarView!!.scrollToCalendar(curYear, curMonth, curDay)
    }

    private fun setupVisitorList() {
        // menuWidth and space are set here before setupTimeLine reads them.
        menuWidth = resources.getDimensionPixelSize(R.dimen.dp_80)
        space = resources.getDimensionPixelSize(R.dimen.dp_13)

        // Swipe delete is enabled only when permissionStatus is 0.
        visitorRecycler!!.setSwipeItemMenuEnabled(permissionStatus == 0)

        // 菜单创建器。
        val mSwipeMenuCreator = SwipeMenuCreator { _, rightMenu, _ ->
            val deleteItem = SwipeMenuItem(context).setImage(resources.getDrawableForDensity(R.drawable.delete_device,0,null)).setWidth(
                ScreenUtils.dpToPx(context, 60f)
            )
            // Each row gets one right-hand delete item 60 dp wide; tapping it reaches onItemClick
            // with the menu bridge.
            rightMenu.addMenuItem(deleteItem)
        }

        // The adapter receives filteredEvents itself, the list the data methods rebuild.
        visitorAdapter = MessageAdapter(activity, filteredEvents, menuWidth)
        // 列表点击监听。
        visitorAdapter!!.setCommonOnItemClickListener(this)
        visitorAdapter!!.setCommonOnLongItemClickListener(this)

        visitorRecycler!!.setSwipeMenuCreator(mSwipeMenuCreator)
        visitorRecycler!!.setOnItemMenuClickListener(this)
        // Scrolling closes any open swipe menu, and this fragment watches touches for the
        // leftward-drag rule.
        visitorRecycler!!.addOnScrollListener(SwipeMenuCloseScrollListener())
        visitorRecycler!!.addOnItemTouchListener(this)

        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.VERTICAL
        visitorRecycler!!.layoutManager = layoutManager
        visitorRecycler!!.itemAnimator = DefaultItemAnimator()
        visitorRecycler!!.addItemDecoration(SpacingItemDecoration(0, space))
        visitorRecycler!!.adapter = visitorAdapter

        cancelView!!.setOnClickListener(this)
        deleteView!!.setOnClickListener(this)
        selectAllView!!.setOnClickListener(this)
    }

    /**
     * Closes the open swipe menu on every scroll step; the cast requires the list to be a
     * SwipeRecyclerView.
     */
    class SwipeMenuCloseScrollListener : RecyclerView.OnScrollListener() {
        /**
         * 滚动时关闭菜单。
         */
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val swipeRecyclerView = recyclerView as SwipeRecyclerView
            swipeRecyclerView.smoothCloseMenu()
        }
    }
    private fun setupRefresh() {
        // Refresh loads page 1; load more is enabled and asks for the next page.
        refreshLayout!!.setOnRefreshListener(refreshListener)

        refreshLayout!!.setEnableLoadMore(true)
        refreshLayout!!.setOnLoadMoreListener(loadMoreListener)

    }


    private fun setupTimeLine() {
        // The timeline shares filteredEvents and gets menuWidth plus space, both set in
        // setupVisitorList.
        timeLineAdapter = TimelineAdapter(requireContext(), filteredEvents, menuWidth + space)
        val layoutManager2 = LinearLayoutManager(context)
        layoutManager2.orientation = RecyclerView.VERTICAL
        timeLineRecycler!!.layoutManager = layoutManager2
        timeLineRecycler!!.itemAnimator = DefaultItemAnimator()
        timeLineRecycler!!.adapter = timeLineAdapter
        // Checkbox changes come back to onCheckedChanged.
        timeLineAdapter!!.setClickCheckBoxListener(this)
    }

    private fun linkScrollViews(timeLineRecycler: RecyclerView?, visitorRecycler: RecyclerView?) {
        // Each list forwards its scroll offsets to the other, so rows stay aligned side by side.
        timeLineRecycler!!.addOnScrollListener(ScrollSyncToListener(visitorRecycler))
        visitorRecycler!!.addOnScrollListener(ScrollSyncFromListener(timeLineRecycler))
    }
    /**
     * Turns edit mode on or off: it shows the bottom delete menu in place of the main tab bar and
     * switches the timeline to selection mode. It locks pull to refresh and allows swipe delete
     * only outside edit mode when permissionStatus is 0, then closes any open swipe menu. The
     * delete text color shows whether any rows are still checked.
     */
    private fun applyEditMode(enabled: Boolean) {
        isOpenEditState = enabled
        selectionMode = enabled
        menuLayout?.visibility = if (enabled) View.VISIBLE else View.GONE
        bottomRadioGroup?.visibility = if (enabled) View.GONE else View.VISIBLE
        timeLineAdapter?.setSelectionMode(enabled)
        refreshLayout?.setEnableRefresh(!enabled)
        visitorRecycler?.setSwipeItemMenuEnabled(!enabled && permissionStatus == 0)
        visitorRecycler?.smoothCloseMenu()
        if (timeLineAdapter != null && timeLineAdapter!!.checkedItems != null && timeLineAdapter!!.checkedItems!!.size() > 0) {
            deleteView?.setTextColor(resources.getColor(R.color.pic_delete_red, null))
        } else {
            deleteView?.setTextColor(resources.getColor(R.color.pic_delete_shadow_red, null))
        }
    }

    /**
     * Forwards the source's scroll deltas to the target only while the source is dragging or
     * settling; when the target is idle, scrollBy leaves it idle, so its own listener does not
     * send the deltas back.
     */
    class ScrollSyncToListener(private val target: RecyclerView?) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                target!!.scrollBy(dx, dy)
            }
        }
    }

    /**
     * Same rule in the other direction, used on the visitor list.
     */
    class ScrollSyncFromListener(private val target: RecyclerView) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                target.scrollBy(dx, dy)
            }
        }
    }

    /**
     * Reads the number of checked rows from the timeline adapter: all rows checked shows the
     * ticked select-all box, fewer shows the empty box, and the delete text uses the strong red
     * only when at least one row is checked; with 5 filtered rows, 5 checked ticks the box and 2
     * checked does not.
     */
    private fun updateSelectionUi() {
        var selectedCount = 0
        if (timeLineAdapter != null && timeLineAdapter!!.checkedItems != null) {
            selectedCount = timeLineAdapter!!.checkedItems.size()
        }

        if (selectedCount > 0) {
            if (selectedCount == filteredEvents.size) {
                selectAllView?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources
                        .getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_checked,0,null),
                    null,
                    null,
                    null
                )
            } else {
                selectAllView?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources
                        .getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked,0,null),
                    null,
                    null,
                    null
                )
            }
            deleteView?.setTextColor(resources.getColor(R.color.pic_delete_red, null))
        } else {
            selectAllView?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources
                    .getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked,0,null),
                null,
                null,
                null
            )
            deleteView?.setTextColor(resources.getColor(R.color.pic_delete_shadow_red, null))
        }
    }
}
