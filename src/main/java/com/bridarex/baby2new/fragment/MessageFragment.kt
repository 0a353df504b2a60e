/*
 * Shows one device's event messages for a chosen day in two lists that sit side by side: a
 * timeline with checkboxes and a swipeable message list, both reading the same displayEvents list.
 * A pull-to-refresh, a load-more or a calendar pick calls loadEvents, which appends server pages
 * into allEvents and hides events inside the watch time when openPrivatePermission is 0.
 * refreshList then filters allEvents by messageType into displayEvents and pushes the result to
 * both adapters, while loadDateScheme marks the days that have events on the calendar. Rows are
 * deleted one at a time from the swipe menu, which also sends repeated device commands through
 * handler message 3, or many at once in edit mode. Views found in getContentView are read with !!
 * by the setup calls in onViewCreated, so they must be bound first; the command callback is
 * registered on resume and show, and removed on pause and hide.
 */
package com.bridarex.baby2new.fragment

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
import com.blankj.utilcode.util.TimeUtils
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarLayout
import com.haibin.calendarview.CalendarView
import com.lxj.xpopup.core.BasePopupView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.bridarex.baby2new.R
import com.bridarex.baby2new.activity.Baby2NewMainActivity
import com.bridarex.baby2.activity.Baby2MessagePlayerActivity
import com.bridarex.baby2new.activity.Baby2NewPlayBackActivity
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.DeviceRequestParams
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
import app.message.TimelineAdapter
import app.obvera.adapter.MessageAdapter
import app.config.ServerConfig
import ui.common.SpacingItemDecoration
import app.reminder.BabyRefreshEvent
import com.lxj.xpopup.XPopup
import com.bridarex.device.widget.popupwindow.BabyMessagePopupView
import listener.OnItemClickListener
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import kotlin.math.floor
import okhttp3.Call

/**
 * Acts as its own listener for clicks, checkbox changes, long clicks, swipe menu clicks, item
 * touches and calendar events, so each callback below is wired by passing this.
 */
class MessageFragment : BaseDialogFragment(),
    View.OnClickListener,
    TimelineAdapter.OnCheckBoxClickListener,
    MessageAdapter.OnItemLongClickListener,
    OnItemClickListener,
    OnItemMenuClickListener,
    RecyclerView.OnItemTouchListener,
    CalendarView.OnMonthChangeListener, CalendarView.OnCalendarSelectListener {
    /**
     * Date last chosen on the calendar; setupCalendar, onCalendarSelect and onMonthChange write
     * it, and onMonthChange updates only the year and month.
     */
    private var curYear = 0
    private var curMonth = 0
    private var curDay = 0

    /**
     * Set by casting the context in getContentView, so the fragment must be hosted by
     * Baby2NewMainActivity or the cast throws.
     */
    private var activity: Baby2NewMainActivity? = null
    private var camera: IOTCamera? = null
    /**
     * Copied from the camera; only the value 0 enables the swipe delete menu and edit mode, and it
     * is one of the conditions that show the review button.
     */
    private var permissionStatus = 0
    // 获取删除数据的界面editLayout
    private var msgMenuLayout: RelativeLayout? = null
    // 获取删除数据界面的"全部"这个按钮
    private var msgAllTextView: TextView? = null
    // 获取删除数据界面的"取消"这个按钮
    private var msgCancelView: TextView? = null
    // 获取删除数据界面的"删除"这个按钮
    private var msgDeleteView: TextView? = null
    // 主界面的底部菜单
    private var bottomRadioGroup: RadioGroup? = null
    /**
     * Filled from the checked rows when delete is pressed and read again in deleteEvents on
     * success to choose the rows to drop, so it must keep its contents until the response arrives.
     */
    private var selectedEventIds: MutableList<String>? = null

    //判断是否当前页面是编辑模式
    private var editModeEnabled = false
    //手指按下时的X坐标
    private var touchDownX = 0
    //判断是否开启删除录像模式
    private var editModeStarted = false
    /**
     * Read from shared preferences in initData and passed to fetchPermission in onResume.
     */
    private var userUid: String? = null
    private var settings: String? = null    //设备的设置信息
    private var watchTimes: String? = null  //用于判断当前是否在允许时间段内
    /**
     * Starts at 1; while it is 0, loadEvents strips every event whose time falls in watchTimes,
     * and the value is passed on to the player screen.
     */
    private var openPrivatePermission = 1//判断是否打开设备了隐私模式

    /**
     * Runs handlerCallback on the main thread; created in getContentView, so messages sent before
     * that are dropped by the null-safe calls.
     */
    private var handler: Handler? = null
    /**
     * Page to request next. A refresh resets it to 1, and onSuccess raises it only when more rows
     * remain and the page was not empty.
     */
    private var pageNum = 1

    /**
     * Pull-to-refresh reloads the calendar marks and the first page for eventTime, replacing
     * allEvents.
     */
    private val refreshListener = OnRefreshListener {
        loadDateScheme(deviceId)
        loadEvents(deviceId, eventTime, true)
    }

    /**
     * Load-more requests pageNum without resetting it, so the rows are appended to allEvents.
     */
    private val loadMoreListener = OnLoadMoreListener {
        loadDateScheme(deviceId)
        loadEvents(deviceId, eventTime, false)
    }

    /**
     * Registered with the host activity in onViewCreated and removed in onDetach; it returns true
     * on every path, including touches with two or more pointers.
     */
    private val activityListener = object : Baby2NewMainActivity.TouchListener {
        override fun onTouch(event: MotionEvent): Boolean {
            if ((event?.pointerCount ?: 0) >= 2) {
                return true
            }

            // When the timeline is still scrolling and the touch lands on the message list, both
            // lists are stopped so the two scroll-sync listeners do not carry on moving each
            // other.
            if (timelineRecyclerView!!.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                if (isTouchInside(visitorsRecyclerView, event?.x ?: 0f, event?.y ?: 0f)) {
                    timelineRecyclerView!!.stopScroll()
                    visitorsRecyclerView!!.stopScroll()
                    return true
                }
            }

            if (visitorsRecyclerView!!.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                if (isTouchInside(timelineRecyclerView, event?.x ?: 0f, event?.y ?: 0f)) {
                    visitorsRecyclerView!!.stopScroll()
                    timelineRecyclerView!!.stopScroll()
                    return true
                }
            }

            return true
        }
    }

    /**
     * Message codes: 1 and 2 come from commandCallback and cancel pending retries, 3 sends a
     * delete command to the device, and 4 restores the long-click listener. Trace for a swipe
     * delete: scheduleDeleteMessage(name, 3, true) sends arg1 3 at once; each run sends the
     * command and reschedules with arg1 one lower after 10 s, so commands go out at 0, 10 and 20 s
     * and the arg1 0 call schedules nothing.
     */
    private val handlerCallback = Handler.Callback { message ->
        when (message.what) {
            1 -> {
                handler?.removeMessages(3)
            }
            2 -> {
                handler?.removeMessages(3)
            }
            3 -> {
                val eventName = message.obj.toString()
                val position = message.arg1 - 1
                // Keeps the text between the last "/" and the last "_" and adds ".mp4", so
                // "events/clip_thumb" becomes "clip.mp4". Names without "_" are sent unchanged.
                val filename = if (eventName.contains("_")) {
                    eventName.substring(
                        eventName.lastIndexOf("/") + 1,
                        eventName.lastIndexOf("_")
                    ) + ".mp4"
                } else eventName
                TencentIOT.getInstance().sendCmdSync(
                    Baby2NewApp.productId,
                    Baby2NewApp.deviceName,
                    "deleteEvent,$filename",
                    0
                )
                scheduleDeleteMessage(eventName, position, false)
            }
            // Sent on ACTION_UP from onInterceptTouchEvent to undo the removal made during a
            // leftward drag.
            4 -> {
                visitorsAdapter!!.setCommonOnLongItemClickListener(this)
            }
        }
        // Returning false lets the Handler's own handleMessage run as well, and a plain Handler
        // does nothing there.
        false
    }

    /**
     * Only commandRequest acts: it reads the string field "type" from the JSON text and cancels
     * pending delete retries when it is "6" or "7". The other three callbacks are left empty.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, msg: String) {
            if (TextUtils.equals("", msg)) return
            if (msg.contains("type")) try {
                val obj = JSONObject(msg).get("type") as String
                if ("6" == obj) {
                    handler?.sendEmptyMessage(1)
                } else if ("7" == obj) {
                    handler?.sendEmptyMessage(2)
                }
            } catch (ignored: JSONException) {
                ignored.printStackTrace()
            }
        }

        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {}

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {}

        override fun onInfoSEI(pts: String?) {}
    }

    /**
     * Pixel width of the swipe menu, set in setupVisitorsList. The timeline adapter receives it
     * plus dividerWidth, so setupVisitorsList must run before setupTimeline.
     */
    private var menuWidth = 0
    private var dividerWidth = 0
    private var visitorsAdapter: MessageAdapter? = null
    private var timelineAdapter: TimelineAdapter? = null
    /**
     * Filtered rows shown by both adapters. Both constructors receive this same list object, so
     * one row has the same index in both lists, and every change must be followed by a notify on
     * both adapters.
     */
    private val displayEvents = mutableListOf<MessageEventsBean.DataBean.DataBean1>() //展示的列表
    /**
     * Every page loaded so far for eventTime, minus watch-time events; it is the source that
     * filterEvents copies from.
     */
    private val allEvents: MutableList<MessageEventsBean.DataBean.DataBean1> = mutableListOf()
    /**
     * Labels for the type popup in display order, with index 0 as ALL; the type label starts as
     * entry 0.
     */
    private var typeNames = arrayOf<String>()
    private var popupView: BasePopupView? = null

    /**
     * Taken from the camera in getContentView and used as the device key in every request.
     */
    var deviceId = ""
    /**
     * Day being shown, in yyyy-MM-dd form; set to today in initData and changed by
     * onCalendarSelect.
     */
    var eventTime = ""
    private var messageType: MessageType = MessageType.ALL

    // 视图
    private var rootView: View? = null
    /**
     * Created from the ViewStub the first time the list is empty and only shown or hidden after
     * that.
     */
    private var emptyView: View? = null
    private var itemLayout: LinearLayout? = null
    private var msgTypeView: CenterTextView? = null
    private var dateView: CenterTextView? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerViewLayout: LinearLayout? = null
    private var visitorsRecyclerView: SwipeRecyclerView? = null
    private var timelineRecyclerView: RecyclerView? = null
    private var calendarLayout: CalendarLayout? = null
    private var calendarView: CalendarView? = null

    /**
     * Creates the handler, reads the host and camera, builds the type labels, and inflates the
     * layout once, keeping it in rootView so later calls reuse the same views. It also binds the
     * edit-menu views from the activity, copies the camera's permission, settings and device id,
     * and starts a refresh.
     */
    @SuppressLint("InflateParams")
    override fun getContentView(): View {
        handler = Handler(Looper.getMainLooper(), handlerCallback)
        activity = context as Baby2NewMainActivity
        camera = Baby2NewApp.camera
        typeNames = arrayOf(
            MessageType.ALL.getEventType(activity),
            MessageType.BABY_CRYING.getEventType(activity),
            MessageType.OUT_OF_FENCE.getEventType(activity),
            MessageType.SLEEP_TRACKING.getEventType(activity),
            MessageType.FACE_BOLCK.getEventType(activity),
            MessageType.BABY_APPEARS.getEventType(activity)
        )
        if (rootView == null) {
            rootView = LayoutInflater.from(activity).inflate(R.layout.baby2new_fragment_message, null)
        }
        itemLayout = rootView!!.findViewById(R.id.itemLayout)
        msgTypeView = rootView!!.findViewById(R.id.msgType)
        msgTypeView?.text = typeNames[0]
        dateView = rootView!!.findViewById(R.id.dateTxt)
        val reviewView = rootView!!.findViewById<TextView>(R.id.reviewTxt)
        // The edit menu and bottom bar belong to the activity layout, so they are looked up there
        // and not in rootView.
        bindMenuViews()
        msgTypeView?.setOnClickListener(this)
        dateView?.setOnClickListener(this)
        reviewView.setOnClickListener(this)

        //布局
        refreshLayout = rootView!!.findViewById(R.id.refreshLayout)
        recyclerViewLayout = rootView!!.findViewById(R.id.recyclerViewLayout)
        timelineRecyclerView = rootView!!.findViewById(R.id.timeLineRecyclerView)
        visitorsRecyclerView = rootView!!.findViewById(R.id.visitorsRecyclerView)
        calendarView = rootView!!.findViewById(R.id.calendarView)
        calendarLayout = rootView!!.findViewById(R.id.calendarLayout)
        val calendarConstraintLayout = rootView!!.findViewById<CalendarConstraintLayout>(R.id.visitor_content)
        val constraintLayout = rootView!!.findViewById<ConstraintLayout>(R.id.cl_content)
        calendarConstraintLayout.setBackgroundColor(activity!!.resources.getColor(R.color.color_F7, null))
        constraintLayout.setBackgroundColor(activity!!.resources.getColor(R.color.color_F7, null))
        //摄像机
        camera?.let {
            permissionStatus = it.permissionStatus
            settings = it.settings
            deviceId = it.deviceId
            // The review button shows when permissionStatus is 0 or permissionReview is "0".
            reviewView.visibility = if (it.permissionStatus == 0 || it.permissionReview == "0") {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // Starts the refresh animation, which calls refreshListener once setupRefresh has
        // registered it.
        refreshLayout?.autoRefresh()
        return rootView!!
    }

    /**
     * Order matters: setupVisitorsList sets the menu widths that setupTimeline reads, and
     * syncScrolling needs both recycler views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.addTouchListener(activityListener)
        setupCalendar()
        setupRefresh()
        setupVisitorsList()
        setupTimeline()
        syncScrolling(timelineRecyclerView!!, visitorsRecyclerView!!)
    }

    /**
     * Defaults the day to today and parses the settings string copied from the camera into
     * openPrivatePermission and watchTimes; onResume later replaces both from fetchPermission.
     */
    override fun initData() {
        super.initData()
        eventTime = TimeUtils.getNowString(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))
        userUid = SpUtils.getString(activity, "USERUID").toString()
        WatchTimeUtils.parseWatchInfo(settings) { permission, watch ->
            openPrivatePermission = permission
            watchTimes = watch
        }
    }

    /**
     * Hiding unregisters the callback and clears every queued handler message, which cancels
     * pending delete retries. Showing registers the callback again and re-applies the swipe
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
     * Registers for device commands and fetches the current settings, watch times and privacy
     * flag; these affect only later loads, not rows already shown.
     */
    override fun onResume() {
        super.onResume()
        TencentIOT.getInstance().registerCallback(commandCallback)
        activity?.let { act ->
            WatchTimeUtils.fetchPermission(act, deviceId, userUid) { newSettings, watch, permission ->
                settings = newSettings
                watchTimes = watch
                openPrivatePermission = permission
            }
        }
    }

    /**
     * Clearing the handler drops any device delete commands still waiting in their 10 s delay.
     */
    override fun onPause() {
        super.onPause()
        handler?.removeCallbacksAndMessages(null)
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onDetach() {
        super.onDetach()
        activity?.removeTouchListener(activityListener)
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    /**
     * Acts only when the second argument is true. Month and day are padded to two digits, so month
     * 3 becomes "03", then the first page and the calendar marks are reloaded. An active edit mode
     * is applied again and the select-all icon recalculated.
     */
    override fun onCalendarSelect(calendar: Calendar, b: Boolean) {
        if (b) {
            curYear = calendar.year
            curMonth = calendar.month
            curDay = calendar.day
            var curMonthStr = curMonth.toString()
            if (curMonthStr.length == 1) {
                curMonthStr = "0$curMonthStr"
            }
            var curDayStr = curDay.toString()
            if (curDayStr.length == 1) {
                curDayStr = "0$curDayStr"
            }
            dateView?.text = getString(R.string.message_calendar_year_month, curYear.toString(), curMonthStr)
            eventTime = calendar.year.toString() + "-" + curMonthStr + "-" + curDayStr
            loadEvents(deviceId, eventTime, true)
            loadDateScheme(deviceId)
            if (editModeEnabled) {
                setEditMode(true)
                updateSelectAllState()
            }
        }
    }

    /**
     * Only updates the header text; the shown events change only when a day is selected.
     */
    override fun onMonthChange(year: Int, month: Int) {
        curYear = year
        curMonth = month
        var curMonthStr = month.toString()
        if (curMonthStr.length == 1) {
            curMonthStr = "0$curMonthStr"
        }
        dateView?.text = activity!!.getString(R.string.message_calendar_year_month, curYear.toString(), curMonthStr)
    }

    /**
     * isRefresh true starts again from page 1; false requests the current pageNum and appends.
     */
    private fun loadEvents(deviceId: String, eventTime: String, isRefresh: Boolean) {
        if (isRefresh) {
            pageNum = 1
        }
        val url: String = ServerConfig.getServerPath("event/event/v2/getBabyEventsByDeviceId", 0)
        val params = UrlParamUtil.toDataMap(
            DeviceRequestParams.signFindDate(deviceId, eventTime, camera?.deviceType?.toString() ?: "null", pageNum.toString())
        )
        OkHttp3Utils.getInstance().post(
            url, params, object : JsonCallback<MessageEventsBean?>() {
                override fun onError(call: Call, e: IOException) {
                    showEmptyView()
                    refreshLayout!!.finishRefresh()
                    refreshLayout!!.finishLoadMore()
                }

                override fun onSuccess(model: MessageEventsBean?) {
                    // A code of 500713 goes to the login screen, 1 is success, and any other
                    // result or null model shows the empty view.
                    if (model != null && 500713 == model.is_success) {
                        Router.jumpToLogin(mActivity, true, true)
                    } else if (model != null && 1 == model.is_success) {
                        // Page 1 replaces the earlier rows and later pages add to them.
                        if (pageNum == 1) {
                            allEvents.clear()
                        }
                        // The check runs before this page is added. With total 25 and 20 rows
                        // held, a non-empty page still moves pageNum on; once allEvents holds at
                        // least total, pageNum stops advancing.
                        if (allEvents.size < model.data?.total ?: 0) {
                            if (model.data != null && model.data!!.data != null && model.data!!.data.size > 0) {
                                pageNum++
                            }
                        }
                        if (model.data != null && model.data!!.data != null) {
                            for (bean in model.data!!.data) {
                                allEvents.add(bean)
                            }
                        }
                        // The filter runs over the whole accumulated list on every load, so rows
                        // kept from earlier pages are checked again.
                        if (allEvents.isNotEmpty() && openPrivatePermission == 0) {
                            val ite = allEvents.listIterator()
                            while (ite.hasNext()) {
                                if (WatchTimeUtils.isInWatchTimeAt(ite.next().eventTime, watchTimes)) {
                                    ite.remove()
                                }
                            }
                        }
                        refreshList(isRefresh)
                    } else {
                        showEmptyView()
                    }
                    // Both spinners are stopped and the refresh event posted on every server
                    // reply, failed ones included; network errors stop the spinners only.
                    refreshLayout!!.finishRefresh()
                    refreshLayout!!.finishLoadMore()
                    triggerRefreshEvent()
                }
            })
    }

    /**
     * Fetches the list of days that have events and marks each on the calendar in the app colour.
     * Network errors are ignored.
     */
    private fun loadDateScheme(deviceId: String) {
        val datas = DeviceRequestParams.signDeviceTypeOne(deviceId)
        val url: String = ServerConfig.getServerPath("event/event/getBabyGreenPionts", 0)
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(datas), object : JsonCallback<MessageEventsDateBean?>() {
            override fun onError(call: Call, e: IOException) {}

            override fun onSuccess(model: MessageEventsDateBean?) {
                try {
                    if (model != null && 500713 == model.is_success) {
                        Router.jumpToLogin(mActivity, true, true)
                    } else if (model != null && 1 == model.is_success) {
                        val dataList: List<String> = model.data
                        val map: MutableMap<String, Calendar> =
                            HashMap()
                        for (data in dataList) {
                            // Each entry is split on "-" into year, month and day; a malformed
                            // entry throws, the catch below swallows it, and setSchemeDate is
                            // skipped for the whole reply.
                            val strings: Array<String> = data.split("-").toTypedArray()
                            val year = strings[0].toInt()
                            val month = strings[1].toInt()
                            val day = strings[2].toInt()
                            val color: Int = activity!!.resources.getColor(R.color.app_color, null)
                            // The key is the toString of an equal Calendar built a second time, so
                            // the key and value describe the same day.
                            map[buildSchemeCalendar(year, month, day, color).toString()] =
                                buildSchemeCalendar(
                                    year, month, day, color
                                )
                        }
                        calendarView?.setSchemeDate(map)
                    }
                } catch (ignored: Throwable) {
                }
            }
        })
    }

    /**
     * arg1 is the number of sends left; 0 or less queues nothing. now decides between immediate
     * delivery and a 10 s delay.
     */
    private fun scheduleDeleteMessage(objEventName: String, arg1: Int, now: Boolean) {
        if (arg1 > 0) {
            val delete = Message()
            delete.what = 3
            delete.arg1 = arg1
            delete.obj = objEventName
            if (now) {
                handler?.sendMessage(delete)
            } else {
                handler?.sendMessageDelayed(delete, 10_000)
            }
        }
    }

    /**
     * The select-all icon is checked only when every shown row is checked. The delete text is red
     * when at least one row is checked and uses the shadow colour otherwise.
     */
    private fun updateSelectAllState() {
        val selectedCount = timelineAdapter?.checkedItems?.size() ?: 0
        if (selectedCount > 0) {
            msgAllTextView?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                if (selectedCount == displayEvents.size) {
                    resources.getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_checked, 0, null)
                } else {
                    resources.getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked, 0, null)
                },
                null,
                null,
                null
            )
            msgDeleteView?.setTextColor(resources.getColor(R.color.pic_delete_red, null))
        } else {
            msgAllTextView?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked, 0, null),
                null,
                null,
                null
            )
            msgDeleteView?.setTextColor(resources.getColor(R.color.pic_delete_shadow_red, null))
        }
    }

    private fun showList() {
        recyclerViewLayout!!.visibility = View.VISIBLE
        emptyView?.visibility = View.GONE
    }

    /**
     * A ViewStub can inflate only once, so the inflated view is kept and later calls only change
     * its visibility.
     */
    private fun showEmptyView() {
        recyclerViewLayout!!.visibility = View.GONE
        if (emptyView == null) {
            emptyView = (rootView!!.findViewById<View>(R.id.messageEmptyLayout) as ViewStub)
                .inflate()
        } else {
            emptyView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Rebuilds displayEvents from allEvents with the current filter and hands it to both adapters.
     * A refresh scrolls to the top and a load-more scrolls to the last row; an empty result shows
     * the empty view.
     */
    private fun refreshList(isRefresh: Boolean) {
        filterEvents(messageType.eventTypeValue)
        timelineAdapter!!.setData(displayEvents)
        visitorsAdapter!!.updateMessages(displayEvents)
        if (isRefresh) {
            timelineRecyclerView!!.smoothScrollToPosition(0)
            visitorsRecyclerView!!.smoothScrollToPosition(0)
        } else {
            val lastPosition =
                if (displayEvents.isNotEmpty()) displayEvents.size - 1 else 0
            timelineRecyclerView!!.smoothScrollToPosition(lastPosition)
            visitorsRecyclerView!!.smoothScrollToPosition(lastPosition)
        }
        if (displayEvents.isNotEmpty()) {
            showList()
        } else {
            showEmptyView()
        }
    }

    /**
     * Compares the point with the view's bounds from getLocationOnScreen and its measured size,
     * edges included; a null view never matches.
     */
    private fun isTouchInside(view: View?, x: Float, y: Float): Boolean {
        return if (view == null) {
            false
        } else {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            val locX = location[0]
            val locY = location[1]
            val viewX2 = locX + view.measuredWidth
            val viewY2 = locY + view.measuredHeight
            y in locY.toFloat()..viewY2.toFloat() && x >= locX && x <= viewX2
        }
    }

    /**
     * Posts a BabyRefreshEvent with this device id through EventBus after every server reply to
     * loadEvents.
     */
    private fun triggerRefreshEvent() {
        val event = BabyRefreshEvent(true, deviceId, 6, null)
        EventBus.getDefault().post(event)
    }

    /**
     * Maps a displayed label back to its MessageType by comparing it with each type's localized
     * text; an unmatched label falls back to ALL.
     */
    private fun parseMessageType(eventType: String): MessageType {
        val allType = MessageType.ALL
        if (eventType == allType.getEventType(activity)) {
            return allType
        }

        val babyCrying = MessageType.BABY_CRYING
        if (eventType == babyCrying.getEventType(activity)) {
            return babyCrying
        }

        val faceBlock = MessageType.FACE_BOLCK
        if (eventType == faceBlock.getEventType(activity)) {
            return faceBlock
        }

        val outOfFence = MessageType.OUT_OF_FENCE
        if (eventType == outOfFence.getEventType(activity)) {
            return outOfFence
        }

        val inDanger = MessageType.IN_DANGER
        if (eventType == inDanger.getEventType(activity)) {
            return inDanger
        }

        val sleepTracking = MessageType.SLEEP_TRACKING
        if (eventType == sleepTracking.getEventType(activity)) {
            return sleepTracking
        }

        val babyAppears = MessageType.BABY_APPEARS
        if (eventType == babyAppears.getEventType(activity)) {
            return babyAppears
        }
        return allType
    }

    /**
     * Shows the progress dialog, which both the error and success paths dismiss. On success the
     * row leaves both lists and both adapters, and the calendar marks are reloaded, since the day
     * may now have no events.
     */
    private fun deleteBabyEvent(deviceId: String, eventId: String, position: Int) {
        showDefaultDialog()
        val removed = displayEvents[position]
        val params = DeviceRequestParams.signEventIds(deviceId, eventId)
        val url: String = ServerConfig.getServerPath("event/app/baby/delBabyEventByEventIds", 0)
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(params), object :
            JsonCallback<BaseBean?>() {
            override fun onError(call: Call, e: IOException) {
                dismissDialog("")
            }

            override fun onSuccess(model: BaseBean?) {
                dismissDialog("")
                if (model != null && 500713 == model.is_success) {
                    Router.jumpToLogin(mActivity, true, true)
                } else if (model != null && 1 == model.is_success) {
                    // The row is taken at the position captured when the menu was clicked, and its
                    // current index is looked up now. The same object is removed from both lists
                    // so the filtered and full lists agree.
                    val index = displayEvents.indexOf(removed)
                    allEvents.remove(removed)
                    if (index >= 0) {
                        displayEvents.removeAt(index)
                        visitorsAdapter!!.notifyItemRemoved(index)
                        timelineAdapter!!.notifyItemRemoved(index)
                    }
                    loadDateScheme(this@MessageFragment.deviceId)
                } else {
                    ToastUtil.showErrorCode(activity, model?.is_success ?: 0)
                }
            }
        })
    }

    /**
     * Clears displayEvents and refills it from allEvents. ALL copies every row, SLEEP_TRACKING
     * groups deep sleep, light sleep and awakening, FACE_BOLCK groups its three cover types, and
     * any other value needs an exact type match. For example, SLEEP_TRACKING over [DEEP_SLEEP,
     * BABY_CRYING, LIGHT_SLEEP] keeps two rows.
     */
    private fun filterEvents(eventTypeValue: String) {
        displayEvents.clear()
        if (MessageType.ALL.eventTypeValue == eventTypeValue) {
            displayEvents.addAll(allEvents)
            return
        }

        if (MessageType.SLEEP_TRACKING.eventTypeValue == eventTypeValue) {
            for (event in allEvents) {
                if (event.eventType == MessageType.DEEP_SLEEP.eventTypeValue
                    || event.eventType == MessageType.BABYAWAKEN.eventTypeValue
                    || event.eventType == MessageType.LIGHT_SLEEP.eventTypeValue
                ) {
                    displayEvents.add(event)
                }
            }
            return
        }

        if (MessageType.FACE_BOLCK.eventTypeValue == eventTypeValue) {
            for (event in allEvents) {
                if (event.eventType == MessageType.FACE_BOLCK.eventTypeValue
                    || event.eventType == MessageType.FACE_COVER.eventTypeValue
                    || event.eventType == MessageType.MOUTH_NORSE_COVER.eventTypeValue
                ) {
                    displayEvents.add(event)
                }
            }
            return
        }

        for (event in allEvents) {
            if (event.eventType == eventTypeValue) {
                displayEvents.add(event)
            }
        }
    }

    /**
     * Builds a calendar day carrying a scheme colour, which the calendar view uses to mark that
     * day.
     */
    private fun buildSchemeCalendar(year: Int, month: Int, day: Int, color: Int): Calendar {
        val calendar = Calendar()
        calendar.year = year
        calendar.month = month
        calendar.day = day
        calendar.schemeColor = color
        calendar.scheme = ""
        return calendar
    }

    /**
     * With no activity the fields stay null, and setupVisitorsList then fails on its !! calls.
     */
    private fun bindMenuViews() {
        val act = activity ?: return
        msgMenuLayout = act.findViewById(R.id.msgMenuLayout)
        msgAllTextView = act.findViewById(R.id.msgAllTv)
        msgCancelView = act.findViewById(R.id.msgCancel)
        msgDeleteView = act.findViewById(R.id.msgDelete)
        bottomRadioGroup = act.findViewById(R.id.main_bottom_rg)
    }

    /**
     * Selects one day at a time, shows the calendar's current year and padded month in the header,
     * and scrolls to the current day.
     */
    private fun setupCalendar() {
        calendarView!!.setSelectSingleMode()
        calendarView!!.setOnMonthChangeListener(this)
        calendarView!!.setOnCalendarSelectListener(this)
        curYear = calendarView!!.curYear
        curMonth = calendarView!!.curMonth
        curDay = calendarView!!.curDay
        var curMonthStr = curMonth.toString()
        if (curMonthStr.length == 1) {
            curMonthStr = "0$curMonthStr"
        }
        dateView!!.text = getString(R.string.message_calendar_year_month, curYear.toString(), curMonthStr)
        calendarView!!.scrollToCalendar(curYear, curMonth, curDay)
    }

    /**
     * Swipe menus are allowed only when permissionStatus is 0. The scroll listener closes any open
     * menu, and the touch listener watches for leftward drags. The edit-menu buttons are wired
     * here as well.
     */
    private fun setupVisitorsList() {
        menuWidth = resources.getDimensionPixelSize(R.dimen.dp_80)
        dividerWidth = resources.getDimensionPixelSize(R.dimen.dp_13)
        visitorsRecyclerView!!.setSwipeItemMenuEnabled(permissionStatus == 0)
        val menuCreator = SwipeMenuCreator { leftMenu: SwipeMenu?, rightMenu: SwipeMenu?, position: Int ->
            buildSwipeMenu(
                leftMenu, rightMenu!!, position
            )
        }
        // The adapter receives displayEvents itself, so later edits to that list reach it without
        // passing it again.
        visitorsAdapter = MessageAdapter(activity, displayEvents, menuWidth)
        visitorsAdapter!!.setCommonOnItemClickListener(this)
        visitorsAdapter!!.setCommonOnLongItemClickListener(this)
        visitorsRecyclerView!!.setSwipeMenuCreator(menuCreator)
        visitorsRecyclerView!!.setOnItemMenuClickListener(this)
        visitorsRecyclerView!!.addOnScrollListener(SwipeCloseScrollListener())
        visitorsRecyclerView!!.addOnItemTouchListener(this)
        var linearLayoutManager: LinearLayoutManager =
            LinearLayoutManager(activity)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        visitorsRecyclerView!!.setLayoutManager(linearLayoutManager)
        visitorsRecyclerView!!.itemAnimator = DefaultItemAnimator()
        visitorsRecyclerView!!.addItemDecoration(SpacingItemDecoration(0, dividerWidth))
        visitorsRecyclerView!!.adapter = visitorsAdapter
        msgCancelView!!.setOnClickListener(this)
        msgDeleteView!!.setOnClickListener(this)
        msgAllTextView!!.setOnClickListener(this)
    }

    /**
     * Left menu and position are not used; every row gets the same single delete item, 60 dp wide,
     * on the right.
     */
    private fun buildSwipeMenu(leftMenu: SwipeMenu?, rightMenu: SwipeMenu, position: Int) {
        val deleteItem: SwipeMenuItem =
            SwipeMenuItem(
                activity
            ).setImage(resources.getDrawableForDensity(R.drawable.delete_device, 0, null)).setWidth(
                ScreenUtils.dpToPx(
                    activity, 60f
                )
            )
        rightMenu.addMenuItem(deleteItem)
    }

    /**
     * Load-more stays enabled; setEditMode switches pull-to-refresh off and on.
     */
    private fun setupRefresh() {
        refreshLayout!!.setOnRefreshListener(refreshListener)
        refreshLayout!!.setEnableLoadMore(true)
        refreshLayout!!.setOnLoadMoreListener(loadMoreListener)
    }

    /**
     * Rows are indented by menuWidth + dividerWidth, which setupVisitorsList must already have
     * set.
     */
    private fun setupTimeline() {
        timelineAdapter = TimelineAdapter(activity!!, displayEvents, menuWidth + dividerWidth)
        val timelineLayoutManager: LinearLayoutManager =
            LinearLayoutManager(activity)
        timelineLayoutManager.orientation = RecyclerView.VERTICAL
        timelineRecyclerView!!.setLayoutManager(timelineLayoutManager)
        timelineRecyclerView!!.itemAnimator = DefaultItemAnimator()
        timelineRecyclerView!!.adapter = timelineAdapter
        timelineAdapter!!.setClickCheckBoxListener(this)
    }

    /**
     * Each list copies its scroll deltas to the other through scrollBy.
     */
    private fun syncScrolling(source: RecyclerView, target: RecyclerView) {
        source.addOnScrollListener(ScrollSyncListener(target))
        target.addOnScrollListener(ReverseScrollSyncListener(source))
    }

    /**
     * Guards against fast repeat clicks, then opens the player with the filter, the row's type and
     * name when the position is in range, the day, the page and the watch settings. It leaves edit
     * mode afterwards; request code 5 is checked in onActivityResult.
     */
    override fun onItemClick(view: View?, adapterPosition: Int, position: Any?) {
        if (ClickUtils.isFastClickSlow(requireView(), true)) return
        val bundle = Bundle()
        bundle.putString("deviceId", deviceId)
        bundle.putString("eventTypeFilter", messageType.eventTypeValue)
        if (adapterPosition < displayEvents.size) {
            bundle.putString("eventType", displayEvents[adapterPosition].eventType)
            bundle.putString("eventName", displayEvents[adapterPosition].eventName)
        }
        bundle.putString("eventTime", eventTime)
        // Rows are treated as pages of 10, so position 23 gives floor(2.3) + 1 = 3.
        bundle.putInt("pageNum", floor((adapterPosition / 10f).toDouble()).toInt() + 1)
        bundle.putString("watchTimes", watchTimes)
        bundle.putInt("isOpenPrivatePermission", openPrivatePermission)
        val intent = Intent()
        intent.setClass(requireContext(), Baby2MessagePlayerActivity::class.java)
        intent.putExtras(bundle)
        startActivityForResult(intent, 5)
        setEditMode(false)
    }

    /**
     * Closes the menu, deletes the row on the server and sends the device delete command at once.
     * That command is repeated twice at 10 s intervals unless message 1 or 2 or a pause cancels
     * it.
     */
    override fun onItemClick(menuBridge: SwipeMenuBridge, adapterPosition: Int) {
        menuBridge.closeMenu()
        val deviceId = displayEvents[adapterPosition].deviceId
        val eventId = displayEvents[adapterPosition].eventId
        val eventName = displayEvents[adapterPosition].eventName
        deleteBabyEvent(deviceId, eventId, adapterPosition)
        scheduleDeleteMessage(eventName, 3, true)
    }

    /**
     * Enters edit mode only when it is not already on; without permission 0 it calls
     * setEditMode(false).
     */
    override fun setItemLongClick(view: View) {
        if (!editModeStarted) {
            setEditMode(permissionStatus == 0)
        }
    }

    override fun onTouchEvent(rv: RecyclerView, event: MotionEvent) {}

    /**
     * Records the x of ACTION_DOWN. A move more than 10 px to the left closes the swipe menu and
     * removes the long-click listener so the drag does not start edit mode; ACTION_UP posts
     * message 4 to restore it. Returning false never takes the touch from the list.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
        val x = event.x.toInt()
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = x
            }
            MotionEvent.ACTION_MOVE -> {
                if (x - touchDownX < -10) {
                    (rv as SwipeRecyclerView).smoothCloseMenu()
                    visitorsAdapter?.setCommonOnLongItemClickListener(null)
                }
            }
            MotionEvent.ACTION_UP -> {
                handler?.sendEmptyMessage(4)
            }
        }
        return false
    }

    override fun onCalendarOutOfRange(cal: Calendar) {}

    override fun onCheckedChanged(position: Int, isChecked: Boolean) {
        updateSelectAllState()
    }

    override fun onClick(v: View?) {
        if (v!!.id == R.id.msgCancel) {
            setEditMode(false)
        } else if (v.id == R.id.msgDelete) {
            selectedEventIds = ArrayList()
            var index = 0
            for (event in displayEvents) {
                // checkedItems is read by row position, and the index rises once per shown row.
                if (timelineAdapter!!.checkedItems.get(index++)) {
                    selectedEventIds?.add(event.eventId)
                }
            }
            if (selectedEventIds != null && selectedEventIds!!.size > 0) {
                val ids = ScreenUtils.joinWithComma(
                    selectedEventIds
                )
                // Sends the checked ids joined with commas; nothing is sent when no row is
                // checked.
                deleteEvents(deviceId, ids)
            }
        } else if (v.id == R.id.msgAllTv) {
            // Acts as a toggle: when every shown row is checked, all are cleared and the method
            // returns; otherwise every row is checked.
            if (displayEvents.isNotEmpty()) {
                if (timelineAdapter?.checkedItems?.size() == displayEvents.size) {
                    msgDeleteView!!.setTextColor(resources.getColor(R.color.pic_delete_red, null))
                    timelineAdapter?.selectAll(false)
                    msgAllTextView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked, 0, null),
                        null,
                        null,
                        null
                    )
                    return
                }
            }
            msgDeleteView!!.setTextColor(resources.getColor(R.color.pic_delete_shadow_red, null))
            timelineAdapter?.selectAll(true)
            msgAllTextView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_checked, 0, null),
                null,
                null,
                null
            )
        } else if (v.id == R.id.dateTxt) {
            if (calendarLayout!!.isExpand) {
                calendarLayout!!.shrink()
            } else {
                calendarLayout!!.expand()
            }
        } else if (v.id == R.id.msgType) {
            // Finds the index of the label shown now so the popup opens on it; when labels repeat,
            // the last match wins.
            var k = 0
            for (i in typeNames.indices) {
                if (msgTypeView?.text.toString() == typeNames[i]) {
                    k = i
                }
            }
            if (popupView != null && popupView!!.isShow) {
                popupView!!.dismiss()
            } else {
                // Choosing a type sets the label, closes the popup and refilters allEvents without
                // a network call, scrolling to the top. An active edit mode is applied again.
                popupView = XPopup.Builder(context).atView(itemLayout).asCustom(BabyMessagePopupView(requireContext(), typeNames, k) { position: Int ->
                    msgTypeView!!.text = typeNames[position!!]
                    popupView!!.dismiss()
                    messageType = parseMessageType(msgTypeView!!.text.toString().trim { it <= ' ' })
                    refreshList(true)
                    if (editModeEnabled) {
                        setEditMode(true)
                        updateSelectAllState()
                    }
                }).show()
            }
        } else if (v.id == R.id.reviewTxt) {
            // Playback opens only when the camera's babyState is above 0, YSGN is not "1" and
            // SD_STATE is "0"; a null camera or null app data skips its check.
            camera?.let {
                if (it.babyState <= 0) {
                    ToastUtil.showCenter(activity, getString(R.string.baby_offline))
                    return
                }
            }
            Baby2NewApp.data?.let {
                if (it.YSGN == "1") {
                    ToastUtil.showCenter(activity, getString(R.string.baby_sleeping))
                    return
                }
                else if ("0" != it.SD_STATE){
                    ToastUtil.show(
                        activity, activity!!.resources
                            .getString(R.string.playback_no_sdcard))
                    return
                }
            }
            ActivityNavigator.startActivity(activity, Baby2NewPlayBackActivity::class.java, null)
        }
    }

    /**
     * Both edit flags always change together. Edit mode shows the delete menu, hides the bottom
     * bar, switches on checkboxes, turns off pull-to-refresh, and allows swipe menus only outside
     * edit mode with permission 0.
     */
    private fun setEditMode(enabled: Boolean) {
        editModeStarted = enabled
        editModeEnabled = enabled
        msgMenuLayout?.visibility = if (enabled) View.VISIBLE else View.GONE
        bottomRadioGroup?.visibility = if (enabled) View.GONE else View.VISIBLE
        timelineAdapter?.setSelectionMode(enabled)
        refreshLayout?.setEnableRefresh(!enabled)
        visitorsRecyclerView?.setSwipeItemMenuEnabled(!enabled && permissionStatus == 0)
        visitorsRecyclerView?.smoothCloseMenu()
        if (timelineAdapter?.checkedItems?.size()?.let { it > 0 } == true) {
            msgDeleteView?.setTextColor(resources.getColor(R.color.pic_delete_red, null))
        } else {
            msgDeleteView?.setTextColor(resources.getColor(R.color.pic_delete_shadow_red, null))
        }
    }

    /**
     * The player can ask for a reload through the extra isNeedMessageFragmentFresh, which starts
     * the same refresh as a pull.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 5 && resultCode == Activity.RESULT_OK && data != null) {
            val isNeedFresh = data.getBooleanExtra("isNeedMessageFragmentFresh", false)
            if (isNeedFresh) {
                refreshLayout?.autoRefresh()
            }
        }
    }

    companion object {

    }

    /**
     * Deletes every id in selectedEventIds in one request; on success drops the matching rows,
     * reloads the marks and leaves edit mode.
     */
    private fun deleteEvents(deviceId: String, eventIds: String) {
        showDefaultDialog()
        val params = DeviceRequestParams.signEventQuery(deviceId, eventIds)
        val url: String = ServerConfig.getServerPath("event/event/delEventByEventIds", 0)
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(params), object : JsonCallback<BaseBean?>() {
            override fun onError(call: Call, e: IOException) {
                dismissDialog("")
            }

            override fun onSuccess(model: BaseBean?) {
                dismissDialog("")
                if (model != null && 500713 == model.is_success) {
                    Router.jumpToLogin(mActivity, true, true)
                } else if (model != null && 1 == model.is_success) {
                    val iterator = displayEvents.listIterator()
                    while (iterator.hasNext()) {
                        val event = iterator.next()
                        // The index is taken before removal, so each notify gets the row's
                        // position at that moment. For A, B, C with A and C selected: A goes at 0,
                        // B moves to 0, and C goes at 1.
                        val index = displayEvents.indexOf(event)
                        if (selectedEventIds!!.contains(event.eventId)) {
                            iterator.remove()
                            allEvents.remove(event)
                            visitorsAdapter!!.notifyItemRemoved(index)
                            timelineAdapter!!.notifyItemRemoved(index)
                        }
                    }
                    loadDateScheme(this@MessageFragment.deviceId)
                    setEditMode(false)
                } else {
                    ToastUtil.showErrorCode(activity, model?.is_success ?: 0)
                }
            }
        })
    }

    /**
     * Forwards deltas only while the list is scrolling. The target's scrollBy fires its own
     * onScrolled while it stays idle, so the reverse listener does not echo the scroll back.
     */
    private inner class ScrollSyncListener(private val target: RecyclerView) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                target.scrollBy(dx, dy)
            }
        }
    }

    /**
     * Same rule as ScrollSyncListener, attached to the other list so that scrolling either one
     * moves both.
     */
    private inner class ReverseScrollSyncListener(private val target: RecyclerView) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                target.scrollBy(dx, dy)
            }
        }
    }

    // 列表滚动时关闭已展开的侧滑菜单
    private inner class SwipeCloseScrollListener : RecyclerView.OnScrollListener() {
        /**
         * Any scroll movement closes an open swipe menu, so a row never stays half-open while the
         * list moves.
         */
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            (recyclerView as SwipeRecyclerView).smoothCloseMenu()
        }
    }
}
