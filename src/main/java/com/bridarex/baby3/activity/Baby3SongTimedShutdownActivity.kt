/*
 * Lets the user pick when a connected device should stop playing music, and mirrors the device's
 * own timer state. Device status arrives through the TencentIOT command callback, is stored in
 * Baby3App, and a main-looper message runs the shared handler callback, which updates the mute
 * switch, the highlighted row and the countdown. Tapping a row sends a SET_PLAYTIME command, and
 * the custom row opens a wheel popup of minute values. A once-per-second timer counts down the
 * device's remaining seconds, shows them on the matching row and broadcasts them. The countdown
 * stops when it reaches zero or when a PRO_CANCEL_TIMER broadcast arrives.
 */
package com.bridarex.baby3.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.RelativeLayout

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ScreenUtils
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.baselib.view.WheelView
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.utils.TencentTimer

import java.util.ArrayList
import java.util.Collections
import java.util.Formatter
import java.util.Locale

import listener.OnItemClickListener
import androidx.core.content.ContextCompat
import app.playback.ui.ReminderTimerAdapter

class Baby3SongTimedShutdownActivity :  BaseActivity2(), OnItemClickListener {

    private lateinit var recyclerView: RecyclerView
    private var asleepMuteLayout: RelativeLayout? = null
    private var asleepMuteSwitch: SwitchCompat? = null

    /**
     * Position of the highlighted row in timeOptions; resetTimer sets it back to 0, the off row.
     */
    private var selectedIndex = 0
    private lateinit var adapter: ReminderTimerAdapter

    /**
     * Last PLAYTIME reported by the device: "-1" means off, "0" means play the current track to
     * its end, and any other value is a number of minutes that matches a label once minuteUnit is
     * removed.
     */
    private var playTime: String? = null
    /**
     * Raw END_PLAYTIME string, read as seconds left; toLong throws NumberFormatException on
     * non-numeric text.
     */
    private var endPlayTime: String? = null

    /**
     * Becomes true after any SET_PLAYTIME is sent and is returned to the caller when the back
     * button is pressed.
     */
    private var notifyRestartTimer = false



    // 计时器相关
    private var remainingSeconds: Long = 0L
    /**
     * Derived from remainingSeconds on every tick, for display only.
     */
    private var minutes: Long = 0
    private var seconds: Long = 0
    private var hours: Long = 0

    // 两个 Handler 共用的消息处理
    private val handlerCallback = Handler.Callback { msg ->

        if (msg.what == MSG_ID_GET_DEVICE_STATUS) run {
            // Filled by messageCallback just before it posts this message.
            val status = Baby3App.data
            if (status != null) {
                // An empty ASLEEP_MUTE value hides the mute row; a null value makes the !! throw.
                if (status.ASLEEP_MUTE!!.isNotEmpty()) {
                    asleepMuteLayout?.setVisibility(View.VISIBLE)
                    asleepMuteSwitch?.setChecked(status.ASLEEP_MUTE == "1"

                    )
                } else {
                    asleepMuteLayout?.setVisibility(View.GONE)
                }

                // Work is done only when a value changes, so a repeated identical status neither
                // re-highlights nor restarts the countdown.
                if (!TextUtils.isEmpty(status.PLAYTIME) && status.PLAYTIME != playTime) {
                    playTime = status.PLAYTIME
                    updateSelection()
                }
                if (!TextUtils.isEmpty(status.END_PLAYTIME) && status.END_PLAYTIME != endPlayTime) {
                    endPlayTime = status.END_PLAYTIME
                    // The device's figure replaces the local count, so each new report brings the
                    // countdown back in line with the device.
                    remainingSeconds = endPlayTime!!.toLong()
                    // Neither "0" (play to end) nor "-1" (off) has a countdown.
                    if (playTime == "0") {
                        resetTimer()
                        return@run
                    }
                    if (playTime == "-1") {
                        resetTimer()
                        return@run
                    }
                    // The start message goes through delayHandler so that resetTimer can remove it
                    // if it is still pending.
                    if (remainingSeconds > 0) {
                        // 开启当前倒计时
                        delayHandler.sendEmptyMessageDelayed(
                            MSG_ID_START_COUNTDOWN,
                            0
                        )
                    } else {
                        // 定时结束 重置状态
                        resetTimer()
                    }
                    if (seconds == 0L && minutes == 0L && remainingSeconds == 0L) {
                        resetTimer()
                    }
                }
            } else {
                // Returning false lets the Handler fall back to its own handleMessage.
                return@Callback false
            }
        } else if (msg.what == MSG_ID_START_COUNTDOWN) run {
            // Fires every 1000 ms with no first delay, and each tick is moved to the UI thread
            // because it changes the adapter.
            countdownTimer.start(0, 1000) {
                runOnUiThread {
                    onCountdownTick()
                }
            }
        }

        true
    }

    /**
     * Both handlers share one callback; this one carries status messages and delayHandler carries
     * countdown starts, so resetTimer clears only the latter.
     */
    private val uiHandler: Handler = Handler(Looper.getMainLooper(), handlerCallback)




    private lateinit var wheelView: WheelView
    private var customIndex = 0// 自定义选中的position
    private var selectedTime = ""

    private val countdownTimer = TencentTimer()

    // 取消定时广播
    private var timerCancelReceiver: TimerCancelReceiver? = null

    // 延迟开启计时任务
    private val delayHandler: Handler = Handler(Looper.getMainLooper(), handlerCallback)

    /**
     * Decrements before formatting, so the first tick, which runs at once, already shows one
     * second less than the device sent. For example, 3725 becomes 3724, which gives seconds 4,
     * minutes 62 % 60 = 2 and hours 1, shown as "(01:02:04)"; a value of 125 with no hours shows
     * "(02:05)".
     */
    private fun onCountdownTick() {
        val formatBuilder = StringBuilder()
        // A new builder is made each tick, so the formatted text holds only this tick's value.
        val formatter = Formatter(formatBuilder, Locale.getDefault())
        remainingSeconds--

        seconds = remainingSeconds % 60
        minutes = (remainingSeconds / 60) % 60
        hours = (remainingSeconds / 60 / 60) % 60
        val time: String = if (hours > 0) {
            formatter.format("(%02d:%02d:%02d)", hours, minutes, seconds).toString()
        } else {
            formatter.format("(%02d:%02d)", minutes, seconds).toString()
        }

        // The labeled run lets return@loop stop after the first matching row. A playTime of "30"
        // matches the "30"+minuteUnit row, while a custom value such as "25" matches no row and
        // gets no time text.
        run loop@{
            timeOptions.forEachIndexed { index, s ->
                if (s.replace(minuteUnit, "") == playTime) {
                    adapter.updatePayload(index, time)
                    return@loop
                }
            }
        }
        // At zero the timer stops, the play-to-end row is highlighted and the device is sent
        // PLAYTIME 0.
        if (remainingSeconds == 0L) {
            // 定时结束
            resetTimer()
            adapter.setItems(timeOptions, timeOptions.indexOf(playCompleteLabel))
            sendCommand("SET_PLAYTIME,0")
        }
        // The remaining seconds go out on every tick under the action com.pro_fm.timer.
        val intent = Intent()
        intent.putExtra("time", remainingSeconds)
        intent.setAction("com.pro_fm.timer")
        sendBroadcast(intent)
    }

    // 关闭/不开启
    val closeNotOpenLabel: String = StringUtils.getString(R.string.fm_timer_close_not_open)

    // 分钟单位
    val minuteUnit: String =  StringUtils.getString(R.string.fm_timer_close_time_minute_unit)

    // 分钟选项
    val label15: String = "15" + minuteUnit
    val label30: String = "30" + minuteUnit
    val label60: String = "60" + minuteUnit
    val label90: String = "90" + minuteUnit

    // 自定义选项
    val customLabel: String = StringUtils.getString(R.string.fm_timer_close_time_minute_custom)

    // 播放完当前音乐
    val playCompleteLabel: String = StringUtils.getString(R.string.fm_timer_close_play_complete_music)

    /**
     * Kotlin initializes properties in declaration order, so this array must stay below the label
     * properties or its entries would be null. The order sets the row positions, and row 0 is the
     * off option.
     */
    private val labels = arrayOf(
        closeNotOpenLabel, label15, label30, label60, label90, customLabel, playCompleteLabel
    )

    /**
     * Filled by setupList and emptied in onDestroy.
     */
    private val timeOptions: MutableList<String> = ArrayList()


    override fun getLayoutId(): Int = R.layout.baby3_activity_song_timed_shutdown

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun initData() {
        super.initData()
        // The callback must be registered before the command is sent, or the device's reply could
        // be missed.
        TencentIOT.getInstance().registerCallback(messageCallback)
        sendCommand("CHECK_ONLINE")
        timerCancelReceiver = TimerCancelReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("PRO_CANCEL_TIMER")
        // From TIRAMISU on, the flagged overload is used, marking the receiver exported so
        // broadcasts from other apps can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(timerCancelReceiver, intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(timerCancelReceiver, intentFilter)
        }
    }

    override fun initView() {
        super.initView()
        val title = findViewById<TitleLayout>(R.id.title)
        asleepMuteLayout = findViewById(R.id.asleepMuteLayout)
        asleepMuteSwitch = findViewById(R.id.asleepMuteSwitch)
        recyclerView = findViewById(R.id.recyclerVie)
        title.setOnLeftViewClickListener(TitleLayout.OnLeftViewClickListener { v: View? -> onBackClicked(v) })
        // This must come after recyclerView is found, because setupList uses it at once.
        setupList()

        asleepMuteSwitch?.setOnClickListener(View.OnClickListener { v: View? -> onMuteToggled(v) })
    }

    private fun setupList() {
        // The list is cleared first so that a repeated call does not add the labels twice.
        timeOptions.clear()
        Collections.addAll(timeOptions, *labels)

        val manager = LinearLayoutManager(this)
        recyclerView.layoutManager = manager
        manager.orientation = RecyclerView.VERTICAL
        adapter = ReminderTimerAdapter(this, timeOptions)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        adapter.setOnItemClickListener(this)
        adapter.setItems(timeOptions, selectedIndex)
    }

    /**
     * For any row other than the custom one, the highlight moves to the last row whose label
     * equals the tapped text. The custom row keeps the old highlight until the popup is confirmed.
     * The label is then mapped to a command value: "-1" for off, "0" for play to end, or the
     * minute count.
     */
    override fun onItemClick(view: View, position: Int, data: Any) {
        selectedIndex = position
        val task = data as String
        if (customLabel != task) {
            // 没有从弹框中选择才会执行的更新
            for (i in 0 until timeOptions.size) {
                if (timeOptions[i] == task) {
                    selectedIndex = i
                }
            }
            adapter.setItems(timeOptions, selectedIndex)
            customIndex = selectedIndex
        }
        if (closeNotOpenLabel == task) {
            sendPlayTime("-1")
        } else if (label15 == task) {
            sendPlayTime("15")
        } else if (label30 == task) {
            sendPlayTime("30")
        } else if (label60 == task) {
            sendPlayTime("60")
        } else if (label90 == task) {
            sendPlayTime("90")
        } else if (customLabel == task) {
            showTimePicker()
        } else if (playCompleteLabel == task) {
            sendPlayTime("0")
        }
    }

    // 关闭页面
    private fun onBackClicked(v: View?) {
        val intent = Intent()
        intent.putExtra("notifyRestartTimer", notifyRestartTimer)
        setResult(RESULT_OK, intent)
        finish()
    }

    // 切换夜间静音
    private fun onMuteToggled(v: View?) {
        // The click listener runs after the switch has toggled, so isChecked is already the new
        // state and is sent as "1" or "0".
        sendCommand("SET_ASLEEP_MUTE," + if (asleepMuteSwitch?.isChecked == true) "1" else "0")
    }

    private fun sendPlayTime(time: String) {
        sendCommand("SET_PLAYTIME,$time")
        notifyRestartTimer = true
    }

    private fun sendCommand(cmd: String) {
        TencentIOT.getInstance().sendCmdSync(Baby3App.productId, Baby3App.deviceName, cmd, 0)
    }

    /**
     * Only the selectedIndex field changes here; the adapter's highlight stays as it was. Stopping
     * the timer and removing pending delayHandler messages keeps a queued start from bringing the
     * countdown back.
     */
    private fun resetTimer() {
        selectedIndex = 0
        recyclerView.smoothScrollToPosition(0)
        countdownTimer.stop()
        delayHandler.removeCallbacksAndMessages(null)
    }

    /**
     * The popup is built once and reused. On the first build selectedTime is still "", which is
     * not among the items, so it becomes "00:00".
     */
    private fun showTimePicker() {
        if(timePopup==null){
            timePopup= TimePopup(this)
            if (timePopup!!.getItems() != null && !timePopup!!.getItems()!!
                    .contains(selectedTime)
            ) {
                selectedTime = "00:00"
            }
        }
        timePopup?.showPopup(window.decorView, this)
    }


    private var timePopup: TimePopup? = null
    /**
     * Declared inner because it writes the activity's wheelView, selectedTime and customIndex.
     */
    private inner class TimePopup(activity: Activity) {
        private var popupWindow: PopupWindow? = null
        private var items: ArrayList<String>? = null

        init {
            initPopup(activity)
        }

        @SuppressLint("InflateParams")
        private fun initPopup(activity: Activity) {
            val contentView = LayoutInflater.from(activity).inflate(R.layout.fm_time_layout, null)
            wheelView = contentView.findViewById(R.id.wheel_view_start_time)
            // The popup takes 90% of the screen width, and focusable true gives it input focus.
            popupWindow = PopupWindow(
                contentView,
                (ScreenUtils.getScreenWidth(baseActivity) * 0.9).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
            )
            // Together with focusable true, a background drawable lets a touch outside the popup
            // dismiss it.
            popupWindow!!.setBackgroundDrawable(ColorDrawable())
            ScreenUtils.setDimBehind(activity, 0.5f, true)
            // Dismissal by any route brings the window back to full alpha.
            popupWindow?.setOnDismissListener {
                ScreenUtils.setDimBehind(activity, 1f, false)
                dismissPopup()
            }

            contentView.findViewById<View>(R.id.btn_confirm).setOnClickListener { v: View ->
                handleClick(
                    v
                )
            }
            contentView.findViewById<View>(R.id.btn_cancel).setOnClickListener { v: View ->
                handleClick(
                    v
                )
            }

            populateItems()
        }

        /**
         * Confirm reads the wheel's index into items. Every item ends with minuteUnit, so
         * "25"+minuteUnit sends "25". customIndex takes the position of the row last tapped, which
         * is the custom row. Cancel puts the highlight back on customIndex.
         */
        fun handleClick(v: View) {
            val id = v.id
            if (id == R.id.btn_confirm) {
                selectedTime = items!![wheelView.getSelectedIndex()]
                dismissPopup()
                if (selectedTime!!.endsWith(minuteUnit)
                ) {
                    val minuteStr = selectedTime!!.replace(minuteUnit, "")
                    sendPlayTime(minuteStr)
                }
                customIndex = selectedIndex
            } else if (id == R.id.btn_cancel) {
                adapter.setItems(timeOptions, customIndex)
                dismissPopup()
            }
        }


        fun dismissPopup() {
            val popupWindow = this.popupWindow
            if (popupWindow != null) {
                if (popupWindow.isShowing) {
                    popupWindow.dismiss()
                }
            }
        }

        fun getItems(): ArrayList<String>? {
            return items
        }

        /**
         * Builds 12 entries, from "5"+minuteUnit up to "60"+minuteUnit in steps of 5.
         */
        private fun populateItems() {
            items = ArrayList<String>()
            val increment = 5
            val maxValue = 60
            var i = increment
            while (i <= maxValue) {
                items!!.add("$i$minuteUnit")
                i += increment
            }
            configureWheel(wheelView, items!!)
        }

        /**
         * The default selection is index 2, the "15" entry. A matching playTime overrides it; for
         * example, "25" selects index 4.
         */
        private fun configureWheel(wheelView: WheelView, items: ArrayList<String>) {
            wheelView.setVisibleItemCount(5)
            wheelView.setItems(items)
            wheelView.setCenterTextSize(17f)
            wheelView.setOuterTextSize(15f)
            wheelView.setSelectedIndex(2)
            items.forEachIndexed { index, item ->
                if (!TextUtils.isEmpty(playTime) && item == playTime + minuteUnit) {
                    wheelView.setSelectedIndex(index)
                }
            }
            wheelView.setTypeface(resources.getFont(R.font.alibabapupuiti_medium))
            wheelView.setTextColor(
                ContextCompat.getColor(baseActivity, R.color.color_d3),
                ContextCompat.getColor(baseActivity, R.color.basis_black)
            )
            wheelView.setDividerConfig(null)
        }

        /**
         * Does nothing for a null or finishing activity; otherwise the popup is shown at the
         * bottom of the given parent and the window is dimmed.
         */
        fun showPopup(parent: View?, activity: Activity?) {
            if (activity == null || activity.isFinishing) {
                return
            }
            popupWindow!!.showAtLocation(parent, Gravity.BOTTOM, 0, 0)
            ScreenUtils.setDimBehind(activity, 0.5f, true)
        }
    }

    /**
     * Maps playTime to a row. For example, "30" gives the index of label30, which is 2. A minute
     * value with no matching label falls back to the index of customLabel, which is also saved as
     * customIndex. Every pass of the loop does the same lookup, so the result is that of one
     * lookup.
     */
    private fun updateSelection() {
        var index: Int
        if (playTime == "0") {
            index = timeOptions.indexOf(playCompleteLabel)
        } else if (playTime == "-1") {
            index = timeOptions.indexOf(closeNotOpenLabel)
        } else {
            index = 0
            for (option in timeOptions) {
                index = timeOptions.indexOf(playTime + minuteUnit)
                if (index == -1) {
                    index = timeOptions.indexOf(customLabel)
                    customIndex = index
                }
            }
        }

        adapter.setItems(timeOptions, index)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending status messages are dropped so that none reach the views after destroy.
        uiHandler.removeCallbacksAndMessages(null)
        countdownTimer.stop()
        delayHandler.removeCallbacksAndMessages(null)
        timerCancelReceiver?.let { unregisterReceiver(it) }
        timerCancelReceiver = null
        timeOptions.clear()
        TencentIOT.getInstance().unregisterCallback(messageCallback)
    }

    override fun onResume() {
        super.onResume()
        // Marks this screen as Baby3App's current activity.
        Baby3App.setCurrentActivity(this)
    }

    /**
     * Valid commands are stored as JSON in Baby3App, and a message is then posted so that the
     * status is read and applied on the main looper.
     */
    private val messageCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                val json: String = requestCmd
                Baby3App.updateDeviceData(json)
                uiHandler.sendEmptyMessage(MSG_ID_GET_DEVICE_STATUS)
            }
        }

        override fun avDataRecvHandle(uriPath: String?, data: ByteArray?, length: Int) {
        }

        override fun onDeviceMsgArrived(id: String?, msg: ByteArray?, length: Int) {
        }

        override fun onInfoSEI(seiSting: String?) {}
    }

    /**
     * On PRO_CANCEL_TIMER it resets the countdown and unregisters itself, so later cancel
     * broadcasts do not reach this activity instance.
     */
    inner class TimerCancelReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (!TextUtils.isEmpty(action)) {
                if (action == "PRO_CANCEL_TIMER") {
                    resetTimer()
                    unregisterReceiver(timerCancelReceiver)
                    timerCancelReceiver = null
                }
            }
        }
    }

    companion object{
        /**
         * These two message ids only need to differ from each other, since the shared callback
         * branches on msg.what.
         */
        private const val MSG_ID_GET_DEVICE_STATUS = 99
        private const val MSG_ID_START_COUNTDOWN = 293

    }

}
