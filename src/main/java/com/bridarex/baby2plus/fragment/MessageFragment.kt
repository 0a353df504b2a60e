/*
 * Shows one device's baby events for a chosen day in two vertical lists side by side: a timeline
 * list that holds the selection checkboxes and a message list that holds a swipe-to-delete menu.
 * Both adapters share the filteredEvents list. Pages fetched from the server are collected in
 * allEvents. When permissionFlag is 0, events inside the watch time are stripped out, and the rest
 * are filtered by the selected type into filteredEvents. A calendar picks the date and marks the
 * days the server reports, a popup picks the type, and a long press enters an edit mode for
 * deleting several events at once. A single swipe deletion posts to the server and also sends a
 * deleteEvent command to the camera through a main-thread Handler; the command is sent up to three
 * times, 10 seconds apart, unless a command reply of type 6 or 7 cancels the pending sends.
 */
package com.bridarex.baby2plus.fragment

import app.adapters.MessageListAdapter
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
import com.blankj.utilcode.util.TimeUtils
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarLayout
import com.haibin.calendarview.CalendarView
import com.lxj.xpopup.core.BasePopupView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.activity.Baby2PlusMainActivity
import com.bridarex.baby2.activity.Baby2MessagePlayerActivity
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baselib.base.BaseDialogFragment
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
import com.bridarex.device.widget.popupwindow.DevicePopupHelper
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.yanzhenjie.recyclerview.OnItemMenuClickListener
import com.yanzhenjie.recyclerview.SwipeMenu
import com.yanzhenjie.recyclerview.SwipeMenuBridge
import com.yanzhenjie.recyclerview.SwipeMenuCreator
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import ui.common.SpacingItemDecoration
import com.lxj.xpopup.XPopup
import com.bridarex.device.widget.popupwindow.BabyMessagePopupView
import app.reminder.BabyRefreshEvent
import listener.OnItemClickListener
import okhttp3.Call
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import app.config.ServerConfig
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale

class MessageFragment : BaseDialogFragment(),
    View.OnClickListener,
    TimelineAdapter.OnCheckBoxClickListener,
    MessageListAdapter.OnItemLongClickListener,
    OnItemClickListener,
    OnItemMenuClickListener,
    RecyclerView.OnItemTouchListener,
    CalendarView.OnMonthChangeListener,
    CalendarView.OnCalendarSelectListener {

    /**
     * Edit-mode bar views and the main bottom tab group. findViews looks them up in the host
     * activity, not in rootView.
     */
    private var msgMenuLayout: RelativeLayout? = null
    private var msgAllCheckBox: TextView? = null
    private var msgCancelView: TextView? = null
    private var msgDeleteView: TextView? = null
    private var bottomRadioGroup: RadioGroup? = null
    /**
     * Rebuilt from the checked rows each time the delete button is tapped. The success callback of
     * deleteEvents reads it to decide which rows to drop.
     */
    private var selectedEventIds: MutableList<String>? = null


    /**
     * Set together with editActive by setEditMode. Date and type changes read this flag to
     * re-apply edit mode to the reloaded list.
     */
    private var editModeEnabled = false
    /**
     * X coordinate at the last ACTION_DOWN on the message list, used to detect a leftward drag.
     */
    private var touchDownX = 0
    /**
     * Checked by setItemLongClick, so a long press while edit mode is already on does not reset
     * it.
     */
    private var editActive = false
    /**
     * Read from shared preferences in initData. onResume passes it to the permission fetch, so
     * initData must run first.
     */
    private lateinit var userUid: String

    /**
     * Main-looper handler created in getContentView. Codes 1 and 2 cancel pending device deletes,
     * 3 sends one device delete command, and 4 restores the long-click listener.
     */
    private var handler: Handler? = null
    /**
     * Page number of the next request. Refresh resets it to 1; a success response raises it only
     * while the events held are fewer than the server total and the page returned rows. Example
     * with total 25 and 10 rows a page: after page 1 it becomes 2, after page 2 it becomes 3,
     * after page 3 it becomes 4, and a request for page 4 leaves it there.
     */
    private var page: Int = 1




    /**
     * Inflated once and reused if getContentView runs again.
     */
    private var rootView: View? = null
    /**
     * Inflated from a ViewStub on the first showEmptyView, then only shown or hidden.
     */
    private var emptyView: View? = null
    private var itemLayout: LinearLayout? = null

    private var typeTextView: CenterTextView? = null
    private var dateTextView: CenterTextView? = null


    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerViewLayout: LinearLayout? = null
    private var visitorsRecyclerView: SwipeRecyclerView? = null
    private var timeLineRecyclerView: RecyclerView? = null
    private var calendarLayout: CalendarLayout? = null

    private var calendarView: CalendarView? = null


    /**
     * Pixel sizes read in initVisitorList. The message adapter gets menuWidth, and the timeline
     * adapter gets the sum of both.
     */
    private var menuWidth = 0
    private var itemSpacing = 0
    private var visitorAdapter: MessageListAdapter? = null
    private var timelineAdapter: TimelineAdapter? = null


    /**
     * The one list object both adapters were built with. filterEvents clears and refills it in
     * place so the adapters keep seeing it. Row i in both lists and index i in the timeline's
     * checkedItems refer to element i.
     */
    private val filteredEvents = mutableListOf<MessageEventsBean.DataBean.DataBean1>()
    /**
     * Every loaded page for eventDate, before type filtering. It is cleared only when page 1 comes
     * back.
     */
    private val allEvents = mutableListOf<MessageEventsBean.DataBean.DataBean1>()


    private val refreshListener = OnRefreshListener { onRefresh(it) }

    private val loadMoreListener = OnLoadMoreListener { onLoadMore(it) }

    /**
     * Display names of the six offered types, index 0 being ALL. Popup positions index into this
     * array, and parseMessageType maps the chosen text back to a type.
     */
    private var typeNames = arrayOf<String>()
    private var typePopup: BasePopupView? = null

    /**
     * Copied from the camera in getContentView; it stays empty when there is no camera.
     */
    private var deviceId = ""
    /**
     * Day shown, as yyyy-MM-dd. It starts as today and changes only on a calendar click.
     */
    private var eventDate = ""
    private var messageType = MessageType.ALL

    /**
     * Registered on the host activity in onViewCreated. If one list is still scrolling and a new
     * touch lands on the other list, both lists are stopped, so the sync listeners stop pushing
     * the pair. It returns true in every case.
     */
    private val mainActivityCallback = object : Baby2PlusMainActivity.TouchListener {
        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Touches with two or more pointers return at once, before any scroll check.
            if (event != null && event.pointerCount >= 2) return true
            // Timeline still moving and the touch lies inside the message list's screen bounds.
            if (timeLineRecyclerView!!.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && isPointInView(
                    visitorsRecyclerView, event?.x ?: 0f, event?.y ?: 0f
                )
            ) {
                timeLineRecyclerView!!.stopScroll()
                visitorsRecyclerView!!.stopScroll()
            } else if (visitorsRecyclerView!!.scrollState != RecyclerView.SCROLL_STATE_IDLE && isPointInView(
                    timeLineRecyclerView, event?.x ?: 0f, event?.y ?: 0f
                )
            ) {
                visitorsRecyclerView!!.stopScroll()
                timeLineRecyclerView!!.stopScroll()
            }
            return true
        }
    }

    /**
     * Sends every handler message to handleMessage, which always returns false.
     */
    private val handlerCallback = Handler.Callback { msg -> handleMessage(msg) }

    /**
     * Device command replies arrive here while the fragment is resumed and visible. A JSON reply
     * whose "type" is "6" or "7" posts handler message 1 or 2; both remove the pending deleteEvent
     * resends. For example, {"type":"6"} leads to removeMessages(3). JSON that fails to parse is
     * printed and ignored.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            // Skips empty replies and those without the text "type" before parsing.
            if (requestCmd != "" && requestCmd.contains("type")) {
                try {
                    val type = JSONObject(requestCmd)["type"] as String
                    if ("6" == type) {
                        handler?.sendEmptyMessage(1)
                    } else if ("7" == type) {
                        handler?.sendEmptyMessage(2)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        override fun onInfoSEI(info: String?) {}

        override fun avDataRecvHandle(did: String?, audioData: ByteArray?, codecid: Int) {}

        override fun onDeviceMsgArrived(did: String?, msg: ByteArray?, tag: Int) {}
    }

    /**
     * Taken from Baby2PlusApp in getContentView. When it is null, deviceId stays empty and the
     * permission values keep their defaults.
     */
    private var camera: IOTCamera? = null
    /**
     * Copied from the camera. 0 enables the swipe-delete menu and long-press edit mode.
     */
    private var permissionStatus = 0
    /**
     * Watch settings from the camera, parsed by WatchTimeUtils.
     */
    private var settings: String? = null
    /**
     * Watch-time ranges used to strip events and passed to the player.
     */
    private var watchTimes: String? = null
    /**
     * Year, month and day last shown or clicked in the calendar, used for the header text.
     */
    private var curYear = 0
    private var curMonth = 0
    private var curDay = 0

    /**
     * Host activity, cast in getContentView and used for touch listeners, view lookups and
     * navigation.
     */
    private var activity: Baby2PlusMainActivity? = null
    /**
     * Sets today's date, the user id and the watch values. It parses settings as they stand at
     * this point.
     */
    override fun initData() {
        super.initData()
        eventDate = TimeUtils.getNowString(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))
        userUid = SpUtils.get(context, "USERUID").toString()
        // The lambda parameter permissionStatus hides the field of the same name, so only
        // permissionFlag and watchTimes change here.
        WatchTimeUtils.parseWatchInfo(settings) { permissionStatus, times ->
            permissionFlag = permissionStatus
            watchTimes = times
        }
    }

    @SuppressLint("InflateParams")
    override fun getContentView(): View? {
        // Created on the main looper, so handleMessage and the delayed resends run on the UI
        // thread.
        handler = Handler(Looper.getMainLooper(), handlerCallback)
        // Fails if the host is not Baby2PlusMainActivity.
        activity = context as Baby2PlusMainActivity
        camera = Baby2PlusApp.camera

        //事件类型按钮设置的默认值及选项数组
        typeNames = arrayOf(
            MessageType.ALL.getEventType(context),
            MessageType.BABY_CRYING.getEventType(context),
            MessageType.OUT_OF_FENCE.getEventType(context),
            MessageType.SLEEP_TRACKING.getEventType(context),
            MessageType.FACE_BOLCK.getEventType(context),
            MessageType.BABY_APPEARS.getEventType(context)
        )

        // Inflated without a parent, and only once.
        if (rootView == null) {
            rootView = LayoutInflater.from(context).inflate(R.layout.baby2plus_fragment_message, null)
        }
        itemLayout = rootView!!.findViewById(R.id.itemLayout)
        typeTextView = rootView!!.findViewById(R.id.msgType)
        typeTextView?.setText(typeNames[0])

        dateTextView = rootView!!.findViewById<CenterTextView>(R.id.dateTxt)
        val reviewTxt = rootView!!.findViewById<TextView>(R.id.reviewTxt)

        // Fills the edit-bar views from the activity. initVisitorList later dereferences three of
        // them.
        findViews()

        typeTextView?.setOnClickListener(this)
        dateTextView?.setOnClickListener(this)
        reviewTxt.setOnClickListener(this)
        refreshLayout = rootView!!.findViewById(R.id.refreshLayout)
        recyclerViewLayout = rootView!!.findViewById(R.id.recyclerViewLayout)
        timeLineRecyclerView =
            rootView!!.findViewById(R.id.timeLineRecyclerView)
        visitorsRecyclerView =
            rootView!!.findViewById(R.id.visitorsRecyclerView)
        calendarView = rootView!!.findViewById<CalendarView>(R.id.calendarView)
        calendarLayout = rootView!!.findViewById<CalendarLayout>(R.id.calendarLayout)
        val visitorContent =
            rootView!!.findViewById<CalendarConstraintLayout>(R.id.visitor_content)
        val clMessageFrg =
            rootView!!.findViewById<ConstraintLayout>(R.id.cl_content)
        visitorContent.setBackgroundColor(requireContext().resources.getColor(R.color.color_F7, null))
        clMessageFrg.setBackgroundColor(requireContext().resources.getColor(R.color.color_F7, null))
        // Takes permission, settings and id from the camera. The review button shows when
        // permissionStatus is 0 or permissionReview is "0".
        if (camera != null) {
            permissionStatus = camera!!.permissionStatus
            settings = camera!!.settings
            deviceId = camera!!.deviceId
            reviewTxt.visibility =
                if (camera!!.permissionStatus == 0 || camera!!.permissionReview == "0") View.VISIBLE else View.GONE
        }

        // Requests a refresh on the layout. onRefresh, registered in initRefreshLayout, loads the
        // calendar marks and page 1 for eventDate.
        refreshLayout?.autoRefresh()
        return rootView!!
    }

    /**
     * Stores the watch values returned by the permission fetch in onResume.
     */
    private fun applyWatchSettings(settings: String?, times: String?, permissionStatus: Int) {
        this.settings = settings
        watchTimes = times
        permissionFlag = permissionStatus
    }

    /**
     * Order matters: initVisitorList sets menuWidth and itemSpacing before initTimeLine passes
     * their sum to TimelineAdapter, and both lists need their adapters before syncScrolling links
     * them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.addTouchListener(mainActivityCallback)
        initCalendar()
        initRefreshLayout()
        initVisitorList()
        initTimeLine()
        //添加左右滚动联动效果
        syncScrolling(timeLineRecyclerView!!, visitorsRecyclerView!!)
    }

    /**
     * Registers for device command replies and fetches the current permission and watch times
     * every time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        TencentIOT.instance.registerCallback(commandCallback)
        activity?.let {
            WatchTimeUtils.fetchPermission(it, deviceId, userUid) { trial, times, permission ->
                applyWatchSettings(trial, times, permission)
            }
        }
    }

    /**
     * Dropping all handler messages also cancels any delayed deleteEvent resend still waiting.
     */
    override fun onPause() {
        super.onPause()
        handler?.removeCallbacksAndMessages(null)
        TencentIOT.instance.unregisterCallback(commandCallback)
    }

    override fun onDetach() {
        super.onDetach()
        activity?.removeTouchListener(mainActivityCallback)
    }


    /**
     * Mirrors pause and resume for hide and show. On show it re-applies the swipe-menu rule, but
     * it does not fetch permission again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            TencentIOT.instance.unregisterCallback(commandCallback)
            handler?.removeCallbacksAndMessages(null)
        } else {
            TencentIOT.instance.registerCallback(commandCallback)
            visitorsRecyclerView?.setSwipeItemMenuEnabled(permissionStatus == 0)
        }
    }

    /**
     * Swipe-menu tap. It takes the event at menuPosition, asks the server to delete it, and starts
     * the device command with three attempts, the first sent at once.
     */
    override fun onItemClick(menuBridge: SwipeMenuBridge, menuPosition: Int) {
        menuBridge.closeMenu()
        // This local deviceId hides the field; the event's own device id is sent.
        val deviceId = filteredEvents[menuPosition]!!.deviceId
        val eventId = filteredEvents[menuPosition]!!.eventId
        val eventName = filteredEvents[menuPosition]!!.eventName
        deleteBabyEvent(deviceId, eventId, menuPosition)
        scheduleDelete(eventName, 3, true)

    }

    override fun onCalendarOutOfRange(calendar: Calendar?) {}
    /**
     * Only user clicks reload. For example, month 3 and day 7 are padded to "03" and "07", so
     * eventDate reads <year>-03-07, and the header shows the year and "03".
     */
    override fun onCalendarSelect(calendar: Calendar, isClick: Boolean) {
        if (isClick) {
            curYear = calendar.year
            curMonth = calendar.month
            curDay = calendar.day
            var month = curMonth.toString()
            if (month.length == 1) {
                month = "0$month"
            }
            var day = curDay.toString()
            if (day.length == 1) {
                day = "0$day"
            }
            dateTextView?.setText(
                getString(
                    R.string.message_calendar_year_month,
                    curYear.toString(),
                    month
                )
            )
            eventDate = calendar.year.toString() + "-" + month + "-" + day
            // Reloads page 1 for the new day and refreshes the calendar marks.
            requestEvents(deviceId, eventDate, true)
            requestGreenPoints(deviceId)

            // Re-applies edit mode so the bar, swipe menu and delete-button colours match the
            // current checks.
            if (editModeEnabled) {
                setEditMode(true)
                updateDeleteButtons()
            }
        }
    }


    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 5 is the player started in onItemClick. The list reloads only when the
        // player returns isNeedMessageFragmentFresh as true.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK && data != null) {
            val isNeedMessageFragmentFresh = data!!.getBooleanExtra("isNeedMessageFragmentFresh", false)
            if (isNeedMessageFragmentFresh) {
                refreshLayout?.autoRefresh()
            }
        }
    }

    /**
     * Watches touches on the message list without consuming them, since it always returns false.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val x = e.x.toInt()
        if (e.action == MotionEvent.ACTION_DOWN) {
            touchDownX = x
        } else if (e.action == MotionEvent.ACTION_MOVE) {
            // A leftward drag of more than 10 px closes any open menu and removes the long-click
            // listener, so a swipe does not also enter edit mode. For example, down at 200 and a
            // move to 185 gives -15.
            if (x - touchDownX < -10) {
                (rv as SwipeRecyclerView).smoothCloseMenu()
                visitorAdapter?.setCommonOnLongItemClickListener(null)
            }
        } else if (e.action == MotionEvent.ACTION_UP) {
            // Posting message 4 on ACTION_UP restores the long-click listener after the gesture.
            handler?.sendEmptyMessage(4)
        }
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    /**
     * Opens the player for a row. It passes the filter, day, watch times and the page that holds
     * the row. pageNum assumes 10 rows a page: rows 0 to 9 give 1, and row 23 gives 3.
     */
    override fun onItemClick(view: View?, position: Int, data: Any?) {
        if (ClickUtils.isFastClickSlow(requireView(), true)) return
        val bundle = Bundle()
        bundle.putString("deviceId", deviceId)
        bundle.putString("eventTypeFilter", messageType.eventTypeValue)
        // A position past the end of filteredEvents sends no eventType or eventName.
        if (position < filteredEvents.size) {
            bundle.putString("eventType", filteredEvents[position]!!.eventType)
            bundle.putString("eventName", filteredEvents[position]!!.eventName)
        }
        bundle.putString("eventTime", eventDate)
        bundle.putInt(
            "pageNum",
            Math.floor((position / 10f).toDouble()).toInt() + 1
        )
        //看护时间
        bundle.putString("watchTimes", watchTimes)
        bundle.putInt("isOpenPrivatePermission", permissionFlag)
        val intent = Intent()
        intent.setClass(requireContext(), Baby2MessagePlayerActivity::class.java)
        intent.putExtras(bundle)
        startActivityForResult(intent, 5)
        // Leaves edit mode whenever the player is opened.
        setEditMode(false)
    }

    /**
     * Only when permissionStatus is 0 does a long press turn edit mode on; otherwise
     * setEditMode(false) runs and resets the bar.
     */
    override fun setItemLongClick(view: View?) {
        if (!editActive) {
            setEditMode(permissionStatus == 0)
        }
    }

    override fun onCheckedChanged(itemPosition: Int, isChecked: Boolean) {
        updateDeleteButtons()
    }

    /**
     * Paging the calendar only updates the header text; the shown day and list do not change.
     */
    override fun onMonthChange(year: Int, month: Int) {
        curYear = year
        curMonth = month
        var monthString = month.toString()
        if (monthString.length == 1) {
            monthString = "0$monthString"
        }
        dateTextView?.setText(requireContext().getString(R.string.message_calendar_year_month, curYear.toString(), monthString))
    }


    /**
     * Posts one page request for a device and day. On success it updates allEvents, paging and the
     * list; on any result it ends the refresh and load-more states.
     */
    private fun requestEvents(deviceId: String, eventTime: String, refresh: Boolean) {
        if (refresh) {
            page = 1
        }
        val url = ServerConfig.getServerPath(
            "event/event/v2/getBabyEventsByDeviceId",
            0
        )
        val param =
            DeviceRequestParams.signFindDate(deviceId, eventTime, camera?.deviceType.toString(), page.toString())
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(param), object : JsonCallback<MessageEventsBean?>() {
            override fun onSuccess(response: MessageEventsBean?) {
                // Code 500713 sends the user to login and leaves the list as it is.
                if (response != null && 500713 == response.is_success) {
                    Router.jumpToLogin(context, true, true)
                } else if (response != null && response.is_success == 1) {
                    // Page 1 is the first page after a refresh, so older rows are dropped before
                    // the new page is added.
                    if (page == 1) {
                        allEvents.clear()
                    }
                    // Compares the count held before this page is appended with the server total.
                    if (allEvents.size < (response.data?.total ?: 0) && (response.data?.data?.size ?: 0) > 0) {
                        page++
                    }
                    val events = response.data?.data
                    if (events != null) {
                        for (dataBean: MessageEventsBean.DataBean.DataBean1 in events) {
                            allEvents.add(dataBean)
                        }
                    }
                    // When permissionFlag is 0, every held event inside the watch time is removed,
                    // not only the new page. Removed events then no longer count toward
                    // allEvents.size in the paging check.
                    if (allEvents.isNotEmpty()) {
                        // 去掉落在看护时间内的事件
                        if (permissionFlag == 0) {
                            val iterator = allEvents.listIterator()
                            while (iterator.hasNext()) {
                                val allItems = iterator.next()
                                val realTimeEvent = allItems.eventTime
                                if (WatchTimeUtils.isInWatchTimeAt(realTimeEvent, watchTimes)) {
                                    iterator.remove()
                                }
                            }
                        }
                    }
                    // A refresh scrolls both lists to the top, and a load-more scrolls them to the
                    // last row.
                    refreshListView(refresh)
                } else {
                    // A null response or any other failure code shows the empty view.
                    showEmptyView()
                }
                refreshLayout!!.finishRefresh()
                refreshLayout!!.finishLoadMore()
                // Posted after every success callback, whatever the code; network errors do not
                // post it.
                postRefreshEvent()
            }

            override fun onError(call: Call, e: IOException) {
                showEmptyView()
                refreshLayout!!.finishRefresh()
                refreshLayout!!.finishLoadMore()
            }
        })
    }

    /**
     * Marks the days that have events. Each server entry is split on "-" into year, month and day.
     * A key built with buildScheme's toString maps to a second buildScheme with the same fields.
     * An entry that does not parse throws inside runCatching, so setSchemeDate is skipped for the
     * whole update.
     */
    private fun requestGreenPoints(deviceId: String) {
        val param = DeviceRequestParams.signDeviceTypeOne(deviceId)
        val url = ServerConfig.getServerPath(
            "event/event/getBabyGreenPionts",
            0
        )
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(param), object : JsonCallback<MessageEventsDateBean?>() {
            override fun onSuccess(response: MessageEventsDateBean?) {
                runCatching {
                    if (response != null && 500713 == response.is_success) {
                        Router.jumpToLogin(context, true, true)
                    } else if (response != null && response.is_success == 1) {
                        val greenList: List<String> = response!!.data
                        val schemes = HashMap<String, Calendar>()
                        for (scheme: String in greenList) {
                            val parts: Array<String> =
                                scheme.split("-").toTypedArray()
                            val greenYear = parts[0].toInt()
                            val greenMonth = parts[1].toInt()
                            val greenDay = parts[2].toInt()
                            schemes.put(
                                buildScheme(
                                    greenYear,
                                    greenMonth,
                                    greenDay,
                                    requireContext().resources.getColor(R.color.app_color, null)
                                ).toString(), buildScheme(
                                    greenYear,
                                    greenMonth,
                                    greenDay,
                                    requireContext().resources.getColor(R.color.app_color, null)
                                )
                            )
                        }
                        calendarView?.setSchemeDate(schemes)
                    }
                }
            }

            override fun onError(call: Call, e: IOException) {}
        })
    }

    /**
     * Queues one device delete as message 3, with arg1 as the number of attempts left and obj as
     * the event name. It does nothing when the count is 0 or below. It sends at once or after 10
     * 000 ms. Starting at 3, handleMessage sends and requeues with 2, then 1, then stops at 0.
     */
    private fun scheduleDelete(filename: Any?, attempt: Int, immediate: Boolean) {
        if (attempt > 0) {
            val message = Message()
            message.what = 3
            message.arg1 = attempt
            message.obj = filename
            if (immediate) {
                handler?.sendMessage(message)
            } else {
                handler?.sendMessageDelayed(message, 10000)
            }
        }
    }

    /**
     * Defaults to 1. fetchPermission and initData set it. 0 turns on watch-time stripping, and it
     * is passed to the player as isOpenPrivatePermission.
     */
    private var permissionFlag = 1



    /**
     * With every filtered row checked, the all-checkbox icon is checked. Any check at all makes
     * the delete text red; none makes it the shadow red.
     */
    private fun updateDeleteButtons() {
        val checkedCount = timelineAdapter?.checkedItems?.size() ?: 0
        if (checkedCount > 0) {
            if (checkedCount == filteredEvents.size) {
                msgAllCheckBox?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawableForDensity(
                        R.drawable.simcam_setting_new_checkbox_checked,
                        0,
                        null
                    ), null, null, null
                )
            } else {
                msgAllCheckBox?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawableForDensity(
                        R.drawable.simcam_setting_new_checkbox_nonchecked,
                        0,
                        null
                    ), null, null, null
                )
            }
            msgDeleteView?.setTextColor(resources.getColor(R.color.pic_delete_red, null))
        } else {
            msgAllCheckBox?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(
                    R.drawable.simcam_setting_new_checkbox_nonchecked,
                    0,
                    null
                ), null, null, null
            )
            msgDeleteView?.setTextColor(
                resources.getColor(
                    R.color.pic_delete_shadow_red,
                    null
                )
            )
        }
    }

    private fun showList() {
        recyclerViewLayout!!.visibility = View.VISIBLE
        if (emptyView != null) {
            emptyView!!.visibility = View.GONE
        }
    }

    /**
     * The first call inflates the ViewStub, whose inflate makes the layout visible; later calls
     * only show it.
     */
    private fun showEmptyView() {
        recyclerViewLayout!!.visibility = View.GONE
        if (emptyView == null) {
            emptyView = rootView!!.findViewById<ViewStub>(R.id.messageEmptyLayout).inflate()
        } else {
            emptyView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Refilters allEvents by the current type into the shared list, hands it to both adapters,
     * scrolls both lists the same way, then shows the list or the empty view. For example, 12 rows
     * give lastPosition 11, and 0 rows give 0.
     */
    private fun refreshListView(reset: Boolean) {
        filterEvents(messageType.eventTypeValue)
        // 过滤事件
        timelineAdapter!!.setData(filteredEvents as MutableList<MessageEventsBean.DataBean.DataBean1>)
        visitorAdapter!!.setMessages(filteredEvents as MutableList<MessageEventsBean.DataBean.DataBean1>)
        if (reset) {
            timeLineRecyclerView!!.smoothScrollToPosition(0)
            visitorsRecyclerView!!.smoothScrollToPosition(0)
        } else {
            val lastPosition = if (filteredEvents.isNotEmpty()) filteredEvents.size - 1 else 0
            timeLineRecyclerView!!.smoothScrollToPosition(lastPosition)
            visitorsRecyclerView!!.smoothScrollToPosition(lastPosition)
        }
        if (filteredEvents.isNotEmpty()) {
            showList()
        } else {
            showEmptyView()
        }
    }

    /**
     * Uses the view's screen position and measured size, with all four edges counted as inside. A
     * null view gives false.
     */
    private fun isPointInView(v: View?, touchX: Float, touchY: Float): Boolean {
        if (v == null) {
            return false
        }
        val tl = IntArray(2)
        v.getLocationOnScreen(tl)
        val top = tl[1]
        val left = tl[0]
        val right = left + v.getMeasuredWidth()
        val bottom = top + v.getMeasuredHeight()
        val isInView = touchY >= top && touchY <= bottom && touchX >= left && touchX <= right
        return isInView
    }

    /**
     * Batch delete of the comma-joined ids. On success it removes each selected row, reloads the
     * calendar marks and leaves edit mode. Unlike a swipe delete, it sends no device command.
     */
    private fun deleteEvents(deviceId: String, eventIds: String) {
        showDefaultDialog()
        val param = DeviceRequestParams.signEventQuery(deviceId, eventIds)
        val url = ServerConfig.getServerPath(
            "event/event/delEventByEventIds",
            0
        )
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(param), object : JsonCallback<BaseBean?>() {
            override fun onSuccess(response: BaseBean?) {
                dismissDialog("")
                if (response != null && 500713 == response.is_success) {
                    Router.jumpToLogin(context, true, true)
                } else if (response != null && response.is_success == 1) {
                    val deletedItemIterator: MutableListIterator<MessageEventsBean.DataBean.DataBean1> =
                        filteredEvents.listIterator()
                    while (deletedItemIterator.hasNext()) {
                        val deletedItem = deletedItemIterator.next()
                        // The index is read before the removal, so it is the row's place in the
                        // list the adapters hold at that moment. For example, with A, B and C
                        // where A and C are checked, A is notified at 0, then C at 1.
                        val position = filteredEvents.indexOf(deletedItem)
                        if (selectedEventIds!!.contains(deletedItem.eventId)) { // 判断从后台发来的ID是否存在于本地缓存
                            deletedItemIterator.remove()
                            allEvents.remove(deletedItem)
                            // 删除成功
                            visitorAdapter!!.notifyItemRemoved(position)
                            timelineAdapter!!.notifyItemRemoved(position)
                        }
                    }
                    requestGreenPoints(this@MessageFragment.deviceId)
                    setEditMode(false)
                } else {
                    ToastUtil.showErrorCode(
                        context, response?.is_success ?: 0
                    )
                }
            }

            override fun onError(call: Call, e: IOException) {
                dismissDialog("")
            }
        })
    }

    /**
     * Runs on the main looper. Every case returns false.
     */
    private fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            3 -> {
                val filename = msg.obj.toString()
                val nextAttempt = msg.arg1 - 1
                // Names without "_" are sent unchanged, with no ".mp4" added.
                var videoName = filename
                // The video name is the text after the first "/", up to its first "_", plus ".mp4".
                // For example, "a/b_c" gives "b.mp4". With no "/", indexOf returns -1, so the name
                // starts at index 0.
                if (filename.contains("_")) videoName =
                    filename.substring(filename.indexOf("/") + 1).substringBefore("_") + ".mp4"
                // Sends the delete to the device named in Baby2PlusApp and then queues the next
                // attempt 10 seconds later with one fewer tries.
                TencentIOT.instance.sendCmdSync(
                    Baby2PlusApp.productId,
                    Baby2PlusApp.deviceName,
                    "deleteEvent" + "," + videoName,
                    0
                )
                scheduleDelete(filename, nextAttempt, false)
            }

            // Reply types 6 and 7 both drop every queued resend.
            1 -> handler?.removeMessages(3)
            2 -> handler?.removeMessages(3)
            // Re-attaches the long-click listener after a touch ends on the message list.
            4 -> visitorAdapter!!.setCommonOnLongItemClickListener(this@MessageFragment)
            else -> {}
        }
        return false
    }

    private fun postRefreshEvent() {
        val eventBusBean =
            BabyRefreshEvent(true, deviceId, 6, null)
        EventBus.getDefault().post(eventBusBean)
    }

    /**
     * Maps a display name back to its type by comparing localized text. Unknown text gives ALL.
     * IN_DANGER is matched even though typeNames does not offer it.
     */
    private fun parseMessageType(eventTypeText: String?): MessageType {
        if (eventTypeText == MessageType.ALL.getEventType(context)) {
            return MessageType.ALL
        } else if (eventTypeText == MessageType.BABY_CRYING.getEventType(context)) {
            return MessageType.BABY_CRYING
        } else if (eventTypeText == MessageType.FACE_BOLCK.getEventType(context)) {
            return MessageType.FACE_BOLCK
        } else if (eventTypeText == MessageType.OUT_OF_FENCE.getEventType(context)) {
            return MessageType.OUT_OF_FENCE
        } else if (eventTypeText == MessageType.IN_DANGER.getEventType(context)) {
            return MessageType.IN_DANGER
        } else if (eventTypeText == MessageType.SLEEP_TRACKING.getEventType(context)) {
            return MessageType.SLEEP_TRACKING
        } else if (eventTypeText == MessageType.BABY_APPEARS.getEventType(context)) {
            return MessageType.BABY_APPEARS
        }
        // 没有匹配到时返回ALL作为默认值
        return MessageType.ALL
    }

    /**
     * Deletes one event on the server. The row is captured by menuPosition before the request is
     * sent.
     */
    private fun deleteBabyEvent(deviceId: String, eventIds: String, menuPosition: Int) {
        showDefaultDialog()
        val deletedItem = filteredEvents[menuPosition]
        val param = DeviceRequestParams.signEventIds(deviceId, eventIds)
        val url = ServerConfig.getServerPath(
            "event/app/baby/delBabyEventByEventIds",
            0
        )
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(param), object : JsonCallback<BaseBean?>() {
            override fun onSuccess(response: BaseBean?) {
                dismissDialog("")
                if (response != null && 500713 == response.is_success) {
                    Router.jumpToLogin(context, true, true)
                } else if (response != null && response.is_success == 1) {
                    // The item is taken at menuPosition when the swipe menu was tapped, and its
                    // current index is looked up when the response arrives.
                    val position = filteredEvents.indexOf(deletedItem)
                    // The item leaves allEvents even if it is no longer found in filteredEvents.
                    allEvents.remove(deletedItem)
                    // A position of -1 means the list was refilled while waiting, so there is no
                    // row to remove or notify.
                    if (position >= 0) {
                        filteredEvents.removeAt(position)
                        //删除后刷新列表视图
                        visitorAdapter!!.notifyItemRemoved(position)
                        timelineAdapter!!.notifyItemRemoved(position)
                    }
                    requestGreenPoints(this@MessageFragment.deviceId)
                } else {
                    ToastUtil.showErrorCode(context, response?.is_success ?: 0)
                }
            }

            override fun onError(call: Call, e: IOException) {
                dismissDialog("")
            }
        })
    }

    /**
     * 根据当前选择的事件类型，过滤已加载的事件列表
     *
     * @param eventType
     */
    private fun filterEvents(eventType: String) {
        // Cleared in place because both adapters keep this same list object.
        filteredEvents.clear()
        if (MessageType.ALL.eventTypeValue == eventType) {
            filteredEvents.addAll(allEvents)
        } else if (MessageType.SLEEP_TRACKING.eventTypeValue == eventType) {
            // 遍历所有事件,将睡眠相关事件添加
            for (item: MessageEventsBean.DataBean.DataBean1 in allEvents) {
                if (MessageType.DEEP_SLEEP.eventTypeValue == item.eventType || MessageType.BABYAWAKEN.eventTypeValue == item.eventType || MessageType.LIGHT_SLEEP.eventTypeValue == item.eventType) {
                    filteredEvents.add(item)
                }
            }
        } else if (MessageType.FACE_BOLCK.eventTypeValue == eventType) {
            // 遍历所有事件,将遮挡相关事件添加
            for (item: MessageEventsBean.DataBean.DataBean1 in allEvents) {
                if (MessageType.FACE_BOLCK.eventTypeValue == item.eventType || MessageType.FACE_COVER.eventTypeValue == item.eventType || MessageType.MOUTH_NORSE_COVER.eventTypeValue == item.eventType) {
                    filteredEvents.add(item)
                }
            }
        } else {
            // 遍历所有事件，将其他匹配的事件添加到筛选列表中
            for (item: MessageEventsBean.DataBean.DataBean1 in allEvents) {
                // Any other type keeps only exact matches of eventType.
                if (item.eventType == eventType) {
                    filteredEvents.add(item)
                }
            }
        }
    }

    /**
     * Builds one calendar mark with the given colour and an empty scheme text.
     */
    private fun buildScheme(year: Int, month: Int, day: Int, color: Int): Calendar {
        val calendar = Calendar()
        calendar.year = year
        calendar.month = month
        calendar.day = day
        calendar.schemeColor = color
        calendar.scheme = ""
        return calendar
    }

    /**
     * Looks the edit bar and bottom tabs up in the host activity. With no activity, all of them
     * stay null.
     */
    private fun findViews() {
        activity?.let {
            msgMenuLayout = it.findViewById<RelativeLayout>(R.id.msgMenuLayout)
            msgAllCheckBox = it.findViewById<TextView>(R.id.msgAllTv)
            msgCancelView = it.findViewById<TextView>(R.id.msgCancel)
            msgDeleteView = it.findViewById<TextView>(R.id.msgDelete)
            bottomRadioGroup = it.findViewById<RadioGroup>(R.id.main_bottom_rg)
        }
    }


    /**
     * Single-select calendar that reports clicks and month changes to this fragment. It sets the
     * header from the calendar's current date and scrolls to that date.
     */
    private fun initCalendar() {
        //时间选择器的初始化
        //设置为单选
        calendarView!!.setSelectSingleMode()
        //选择
        calendarView!!.setOnMonthChangeListener(this)
        calendarView!!.setOnCalendarSelectListener(this)
        curYear = calendarView!!.curYear
        curMonth = calendarView!!.curMonth
        curDay = calendarView!!.curDay
        var month = curMonth.toString()
        if (month.length == 1) {
            month = "0$month"
        }
        //设置默认值
        dateTextView!!.text = getString(R.string.message_calendar_year_month, curYear.toString(), month)
        calendarView!!.scrollToCalendar(
            curYear,
            curMonth,
            curDay
        )
    }


    /**
     * The swipe menu is on only when permissionStatus is 0. Each row gets one right-side delete
     * item 60 dp wide. It registers the click, long-click, menu-click, scroll-close and
     * touch-intercept hooks, and the edit-bar buttons.
     */
    private fun initVisitorList() {
        menuWidth = resources.getDimensionPixelSize(R.dimen.dp_80)
        itemSpacing = resources.getDimensionPixelSize(R.dimen.dp_13)
        visitorsRecyclerView!!.setSwipeItemMenuEnabled(permissionStatus == 0)
        val mSwipeMenuCreator: SwipeMenuCreator =
            SwipeMenuCreator { _: SwipeMenu, rightMenu: SwipeMenu, _: Int ->
                val deleteItem = SwipeMenuItem(context)
                    .setImage(
                        resources.getDrawableForDensity(
                            R.drawable.delete_device,
                            0,
                            null
                        )
                    )
                    .setWidth(ScreenUtils.dpToPx(context, 60f))
                rightMenu.addMenuItem(deleteItem)
            }
        visitorAdapter = MessageListAdapter(activity, filteredEvents, menuWidth)
        visitorAdapter!!.setCommonOnItemClickListener(this)
        visitorAdapter!!.setCommonOnLongItemClickListener(this)
        visitorsRecyclerView!!.setSwipeMenuCreator(mSwipeMenuCreator)
        visitorsRecyclerView!!.setOnItemMenuClickListener(this)
        // 左滑菜单也需要监听
        visitorsRecyclerView!!.addOnScrollListener(SwipeCloseScrollListener())
        visitorsRecyclerView!!.addOnItemTouchListener(this)
        // 触摸监听
        val linearLayoutManager1 = LinearLayoutManager(context)
        linearLayoutManager1.orientation = RecyclerView.VERTICAL
        visitorsRecyclerView!!.setLayoutManager(linearLayoutManager1)
        visitorsRecyclerView!!.setItemAnimator(DefaultItemAnimator())
        visitorsRecyclerView!!.addItemDecoration(SpacingItemDecoration(0, itemSpacing))
        visitorsRecyclerView!!.setAdapter(visitorAdapter)
        msgCancelView!!.setOnClickListener(this)
        msgDeleteView!!.setOnClickListener(this)
        msgAllCheckBox!!.setOnClickListener(this)
    }

    private fun initRefreshLayout() {
        refreshLayout!!.setOnRefreshListener(refreshListener)
        refreshLayout!!.setEnableLoadMore(true)
        // 支持上拉加载
        refreshLayout!!.setOnLoadMoreListener(loadMoreListener)
    }

    /**
     * Built over the same filteredEvents list, with checkbox changes reported to onCheckedChanged.
     */
    private fun initTimeLine() {
        timelineAdapter = TimelineAdapter(requireContext(), filteredEvents, menuWidth + itemSpacing)
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        timeLineRecyclerView!!.setLayoutManager(linearLayoutManager)
        timeLineRecyclerView!!.setItemAnimator(DefaultItemAnimator())
        timeLineRecyclerView!!.setAdapter(timelineAdapter)
        timelineAdapter!!.setClickCheckBoxListener(this)
    }

    /**
     * Each list forwards its scroll delta to the other only while its own state is not idle. A
     * list moved by scrollBy from code is not in a dragging or settling state, so it does not send
     * the move back.
     */
    private fun syncScrolling(timeLineRecyclerView: RecyclerView, visitorsRecyclerView: RecyclerView) {
        // 将时间线列表的监听器绑定到访客列表
        timeLineRecyclerView.addOnScrollListener(TimelineToVisitorScrollListener(visitorsRecyclerView))

        // 将访客列表的监听器绑定到时间线列表
        visitorsRecyclerView.addOnScrollListener(VisitorToTimelineScrollListener(timeLineRecyclerView))
    }

    /**
     * Pull-to-refresh reloads the calendar marks and page 1 of eventDate.
     */
    private fun onRefresh(refreshLayout: RefreshLayout) {
        requestGreenPoints(deviceId)
        requestEvents(deviceId, eventDate, true)
    }

    /**
     * Shows the edit bar and hides the bottom tabs, or the reverse. It switches checkbox mode,
     * blocks pull-to-refresh while editing, and keeps the swipe menu off while editing or without
     * permission 0. It closes any open menu and colours the delete text by the current checks.
     */
    private fun setEditMode(enabled: Boolean) {
        editActive = enabled
        editModeEnabled = enabled
        if (msgMenuLayout != null) {
            msgMenuLayout!!.visibility = if (enabled) View.VISIBLE else View.GONE
        }
        if (bottomRadioGroup != null) {
            bottomRadioGroup!!.visibility = if (enabled) View.GONE else View.VISIBLE
        }
        timelineAdapter?.setSelectionMode(enabled)
        refreshLayout?.setEnableRefresh(!enabled)
        visitorsRecyclerView?.setSwipeItemMenuEnabled(!enabled && permissionStatus == 0)
        visitorsRecyclerView?.smoothCloseMenu()
        if (timelineAdapter == null || timelineAdapter!!.checkedItems.size() <= 0) {
            msgDeleteView?.setTextColor(resources.getColor(R.color.pic_delete_shadow_red, null))
        } else {
            msgDeleteView?.setTextColor(resources.getColor(R.color.pic_delete_red, null))
        }
    }



    /**
     * Load-more also reloads the calendar marks, then asks for the current page without clearing.
     */
    private fun onLoadMore(refreshLayout: RefreshLayout) {
        requestGreenPoints(deviceId)
        requestEvents(deviceId, eventDate, false)
    }

    /**
     * Applies a popup choice. It sets the text, dismisses the popup, maps the trimmed text to a
     * type and refilters the loaded events locally, with no new request, scrolling both lists to
     * the top.
     */
    private fun onTypeSelected(position: Int?) {
        typeTextView!!.text = typeNames[position!!]

        typePopup!!.dismiss()
        val chooseType = typeTextView!!.text.toString().trim { it <= ' ' }

        messageType = parseMessageType(chooseType)
        refreshListView(true)
        if (editModeEnabled) {
            setEditMode(true)
            updateDeleteButtons()
        }
    }

    /**
     * Dispatches the edit bar, date, type and review buttons by view id.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.msgCancel) {
            setEditMode(false)
        } else if (v.id == R.id.msgDelete) {
            selectedEventIds = ArrayList()
            // Index i of filteredEvents is matched with checkedItems.get(i), the timeline row in
            // the same place.
            for ((i, item) in filteredEvents.withIndex()) {
                if (timelineAdapter!!.checkedItems.get(i)) {
                    // 如果复选框被选中
                    selectedEventIds?.add(item.eventId)
                }
            }
            // No request is made when nothing is checked.
            if (selectedEventIds != null && selectedEventIds!!.size > 0) {
                // 将列表转换为逗号分隔的字符串
                val eventIdsString =
                    ScreenUtils.joinWithComma(selectedEventIds)
                // 进行删除操作
                deleteEvents(deviceId, eventIdsString)
            }
        } else if (v.id == R.id.msgAllTv) {
            // 监听时间轴上的checkBox,同步访客记录的状态
            if (filteredEvents.isNotEmpty() && timelineAdapter != null && timelineAdapter!!.checkedItems.size() == filteredEvents.size) {
                // With every row already checked, the tap clears all checks; otherwise it checks
                // all.
                msgDeleteView!!.setTextColor(resources.getColor(R.color.pic_delete_shadow_red, null))
                timelineAdapter?.selectAll(false)
                msgAllCheckBox!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawableForDensity(
                        R.drawable.simcam_setting_new_checkbox_nonchecked,
                        0,
                        null
                    ), null, null, null
                )
            } else {
                msgDeleteView!!.setTextColor(
                    resources.getColor(
                        R.color.pic_delete_red, null
                    )
                )
                timelineAdapter?.selectAll(true)
                msgAllCheckBox!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawableForDensity(
                        R.drawable.simcam_setting_new_checkbox_checked,
                        0,
                        null
                    ), null, null, null
                )
            }
        } else if (v.id == R.id.dateTxt) {
            // The date text folds or unfolds the calendar.
            if (calendarLayout!!.isExpand) {
                calendarLayout!!.shrink()
            } else {
                calendarLayout!!.expand()
            }
        } else if (v.id == R.id.msgType) {
            // Finds the index of the current type text so the popup opens with it selected. If
            // names repeat, the last match wins.
            var index = 0
            for (id in typeNames.indices) {
                if (typeTextView?.text.toString() == typeNames[id]) {
                    index = id
                }
            }
            // A second tap while the popup shows closes it.
            if (typePopup != null && typePopup!!.isShow()) {
                typePopup!!.dismiss()
            } else {
                typePopup = XPopup.Builder(context).atView(itemLayout).asCustom(BabyMessagePopupView(
                    requireContext(), typeNames, index
                ) { position -> this.onTypeSelected(position) }).show()
            }
        } else if (v.id == R.id.reviewTxt) {
            //判断设备是否在线
            if (camera != null && camera!!.babyState <= 0) {
                // A camera babyState of 0 or below blocks playback with an offline toast.
                ToastUtil.showCenter(context, getString(R.string.baby_offline))
                return
            }
            //婴儿是否在睡眠中
            val device = Baby2PlusApp.data
            if (device != null) {
                // When device.YSGN is "1", the baby_sleeping toast is shown and navigation stops.
                if (device.YSGN == "1") {
                    ToastUtil.showCenter(context, getString(R.string.baby_sleeping))
                    return
                }
                // Any SD_STATE other than "0" shows the no-SD-card toast.
                if ("0" != device.SD_STATE) {
                    ToastUtil.showDefault(
                        context,
                        requireContext().resources.getString(R.string.playback_no_sdcard)
                    )
                    return
                }
            }
            //进入新的回看界面
            ActivityNavigator.startActivity(
                activity,
                Baby2PlusApp.playBackPage(),
                null
            )
        }
    }
















    /**
     * Closes any open swipe menu as soon as the list moves. It requires a SwipeRecyclerView.
     */
    private class SwipeCloseScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // 关闭右滑菜单
            (recyclerView as SwipeRecyclerView).smoothCloseMenu()
        }
    }

    /**
     * Copies the timeline's scroll deltas to the message list while the timeline is scrolling.
     */
    private class TimelineToVisitorScrollListener(
        private val visitorsRecyclerView: RecyclerView
    ) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                // 滚动时将同样的距离应用到另一个RecyclerView
                visitorsRecyclerView.scrollBy(dx, dy)
            }
        }
    }

    /**
     * Copies the message list's scroll deltas to the timeline while the message list is scrolling.
     */
    private class VisitorToTimelineScrollListener(
        private val timeLineRecyclerView: RecyclerView
    ) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                // 滚动时将同样的距离应用到另一个RecyclerView
                timeLineRecyclerView.scrollBy(dx, dy)
            }
        }
    }

    companion object
}
