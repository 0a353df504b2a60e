/*
 * Shows a sleep-timer screen for a connected device, with a list of seven shutdown options, an
 * optional mute-on-sleep switch and a wheel picker for custom minutes. User choices go to the
 * device as SET_PLAYTIME or SET_ASLEEP_MUTE commands through TencentIOT. Device replies arrive in
 * commandCallback, which stores them in BabyProTencentApp and posts a refresh message to the
 * main-looper handler. handleMessage then syncs the switch and the list selection, and uses
 * END_PLAYTIME to start timer, so updateCountdown counts remainingSeconds down, shows the time on
 * the matching row and broadcasts it. The callback and the cancel receiver are registered in
 * onPostInit and released in onDestroy, and onBackClick reports whether any playtime command was
 * sent.
 */
package com.bridarex.babyprotencent.activity

import app.playback.ui.ReminderTimerAdapter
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
import android.os.Message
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
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ScreenUtils
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.baselib.view.WheelView
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.utils.TencentTimer
import java.util.Formatter
import java.util.Locale
import listener.OnItemClickListener
import androidx.core.content.ContextCompat

/**
 * Acts as the list's OnItemClickListener, so the adapter reports taps back through onItemClick.
 */
class BabyProTencentSongTimedShutdownActivity : BaseActivity2(), OnItemClickListener {

    /* ---------- field ---------- */
    // 静音开关
    var asleepMuteSwitch: SwitchCompat? = null
    /**
     * The mute row is shown only while device data carries a non-empty ASLEEP_MUTE value.
     */
    var asleepMuteLayout: RelativeLayout? = null

    // 列表
    var recyclerView: RecyclerView? = null
    /**
     * Created in setupRecyclerView; later code uses adapter!!, so it throws if called before that.
     */
    var adapter: ReminderTimerAdapter? = null

    // 定时器
    val timer = TencentTimer()
    /**
     * Seconds left, taken from END_PLAYTIME; updateCountdown subtracts one per call and stops the
     * timer at zero.
     */
    var remainingSeconds = 0L
    /**
     * Derived from remainingSeconds in updateCountdown; handleMessage also reads secondsLeft and
     * minutesLeft.
     */
    var hoursLeft: Long = 0
    var minutesLeft: Long = 0
    var secondsLeft: Long = 0

    // 选项文本
    private val fmTimerCloseTimeMinuteUnit = StringUtils.getString(R.string.fm_timer_close_time_minute_unit)
    private val closeNotOpenText: String = StringUtils.getString(R.string.fm_timer_close_not_open)
    /**
     * Each preset label is the number followed by the unit string; refreshSelection,
     * updateCountdown and setupWheel map between labels and PLAYTIME values by adding or stripping
     * that unit.
     */
    private val text15Minutes = "15$fmTimerCloseTimeMinuteUnit"
    private val text30Minutes = "30$fmTimerCloseTimeMinuteUnit"
    private val text60Minutes = "60$fmTimerCloseTimeMinuteUnit"
    private val text90Minutes = "90$fmTimerCloseTimeMinuteUnit"
    private val customText: String = StringUtils.getString(R.string.fm_timer_close_time_minute_custom)
    private val playCompleteText: String = StringUtils.getString(R.string.fm_timer_close_play_complete_music)
    /**
     * Backing list for the adapter, filled from optionLabels, so every indexOf on it depends on
     * optionLabels' order.
     */
    private val items = mutableListOf<String>()
    /**
     * The order fixes row positions: 0 not open, 1 to 4 the preset minutes, 5 custom, 6 play to
     * the end of the music.
     */
    private val optionLabels = arrayOf(
        closeNotOpenText,
        text15Minutes,
        text30Minutes,
        text60Minutes,
        text90Minutes,
        customText,
        playCompleteText
    )
    /**
     * Position of the last tapped option; stopTimer resets it to 0, and confirming the custom
     * picker copies it into customIndex.
     */
    private var selectedIndex = 0
    /**
     * Row that is highlighted again when the custom picker is cancelled; it starts at 0, so a
     * first cancel highlights the not-open row.
     */
    private var customIndex = 0

    /** 时间选择弹窗 */
    var timePickerPopup: TimePickerPopup? = null
    var selectedStartTime: String? = null
    var wheelView: WheelView? = null
    /**
     * Last END_PLAYTIME and PLAYTIME values applied; handleMessage compares new device data
     * against them and skips values that have not changed.
     */
    var endPlaytime: String? = null
    var playtime: String? = null

    /* ---------- 工具 ---------- */
    private val handlerCallback = Handler.Callback { handleMessage(it) }
    private val mainHandler = Handler(Looper.getMainLooper(), handlerCallback)
    private val TIMER_RUN = 0x125
    /**
     * Only TIMER_RUN is posted here, so stopTimer can drop pending countdown starts without
     * touching the refresh messages on mainHandler.
     */
    private val countdownHandler = Handler(Looper.getMainLooper(), handlerCallback)

    /* ---------- 广播 ---------- */
    private var timerCancelReceiver: TimerCancelReceiver? = null

    // 标志：是否需要重启定时器
    var restartTimerNeeded: Boolean = false


    override fun isImmersiveEnabled(): Boolean = false

    override fun getLayoutId() = R.layout.babyprotencent_activity_song_timed_shutdown

    /**
     * The device callback is registered before CHECK_ONLINE is sent, so the reply reaches
     * commandCallback. From API 33 the receiver is registered with RECEIVER_EXPORTED; older
     * versions use the plain overload.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun onPostInit() {
        super.onPostInit()

        TencentIOT.Companion.instance.registerCallback(commandCallback)
        sendCommand("CHECK_ONLINE")

        // 注册广播接收器
        timerCancelReceiver = TimerCancelReceiver()
        val filter = IntentFilter()
        filter.addAction("PRO_CANCEL_TIMER")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(timerCancelReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(timerCancelReceiver, filter)
        }
    }

    /* ---------- 布局初始化 ---------- */
    override fun onLayoutInit() {
        super.onLayoutInit()
        val title = findViewById<TitleLayout>(R.id.title)
        asleepMuteLayout = findViewById(R.id.asleepMuteLayout)
        asleepMuteSwitch = findViewById(R.id.asleepMuteSwitch)
        recyclerView = findViewById(R.id.recyclerVie)
        title.setOnLeftViewClickListener { onBackClick(it) }

        setupRecyclerView()
        asleepMuteSwitch?.setOnClickListener { onMuteSwitchClick(it) }
    }

    /* ---------- 回调/Handler ---------- */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        // Only JSON replies are stored. The refresh goes through mainHandler, whose looper is the
        // main one, so the views are updated on the main thread.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                BabyProTencentApp.updateDeviceData(requestCmd)
                mainHandler.sendEmptyMessage(MSG_ACTION_REFRESH_DEVICE_INFO)
            }
        }

        override fun onInfoSEI(s: String?) {}
        override fun onDeviceMsgArrived(s: String?, bytes: ByteArray?, i: Int) {}
        override fun avDataRecvHandle(s: String?, bytes: ByteArray?, i: Int) {}
    }

    /**
     * Returns true for every message it handles, and false only when a refresh finds no device
     * data.
     */
    private fun handleMessage(msg: Message): Boolean {
        when(msg.what) {
            MSG_ACTION_REFRESH_DEVICE_INFO -> {
                val info = BabyProTencentApp.data ?: return false
                // 静音
                if (info.ASLEEP_MUTE.isNotEmpty()) {
                    asleepMuteLayout?.visibility = View.VISIBLE
                    asleepMuteSwitch?.isChecked = info.ASLEEP_MUTE == "1"
                } else {
                    asleepMuteLayout?.visibility = View.GONE
                }

                // 定时列表
                if (!TextUtils.isEmpty(info.PLAYTIME) && info.PLAYTIME != playtime) {
                    playtime = info.PLAYTIME
                    refreshSelection()
                }

                // 定时器
                if (!TextUtils.isEmpty(info.END_PLAYTIME) && info.END_PLAYTIME != endPlaytime) {
                    endPlaytime = info.END_PLAYTIME
                    // END_PLAYTIME is parsed as whole seconds; a non-numeric value throws
                    // NumberFormatException here.
                    remainingSeconds = endPlaytime!!.toLong()
                    val playtimeToUse = playtime
                    if (playtimeToUse != null) {
                        // "0" (play to end) and "-1" (not open) have no countdown, so any running
                        // timer is stopped and the rest of the refresh is skipped.
                        when (playtimeToUse) {
                            "0" -> {
                                stopTimer()
                                return true
                            }

                            "-1" -> {
                                stopTimer()
                                return true
                            }
                        }
                    }
                    // A positive count posts TIMER_RUN with no delay; for example, END_PLAYTIME
                    // "900" starts a countdown from 900 seconds.
                    if (remainingSeconds > 0) {
                        countdownHandler.sendEmptyMessageDelayed(TIMER_RUN, 0)
                    } else {
                        stopTimer()
                    }
                    if (secondsLeft == 0L && minutesLeft == 0L && remainingSeconds == 0L) {
                        stopTimer()
                    }
                }
            }

            TIMER_RUN -> {
                // runOnUiThread makes sure updateCountdown changes the adapter and views on the UI
                // thread, whatever thread the timer calls back on.
                timer.start(0,  1000) {
                    runOnUiThread { updateCountdown() }
                }
            }
        }
        return true
    }

    /* ---------- 倒计时UI ---------- */
    private fun updateCountdown() {
        val sb = StringBuilder()
        val formatter = Formatter(sb, Locale.getDefault())
        // Decrements before formatting, so the first tick shows one second less than END_PLAYTIME.
        // For example, 3725 becomes 3724, which splits into 4 seconds, 62 % 60 = 2 minutes and 1
        // hour, shown as (01:02:04).
        remainingSeconds--
        secondsLeft = remainingSeconds % SECS_PER_MIN
        minutesLeft = (remainingSeconds / SECS_PER_MIN) % SECS_PER_MIN
        hoursLeft = (remainingSeconds / SECS_PER_MIN / SECS_PER_MIN) % 60
        // Hours appear only when non-zero; otherwise the minutes:seconds form is used, so 125
        // seconds shows (02:05).
        var countdownText: String = if (hoursLeft > 0) {
            formatter.format(FMT_FULL_TIME, hoursLeft, minutesLeft, secondsLeft).toString()
        } else {
            formatter.format(FMT_MIN_SEC, minutesLeft, secondsLeft).toString()
        }
        // Only the row whose label, with the unit removed, equals playtime gets the text. "30"
        // matches the 30-minute row, while a custom value with no preset row shows no countdown.
        for (i in items.indices) {
            if (items[i].replace(fmTimerCloseTimeMinuteUnit, "") == playtime) {
                adapter!!.updatePayload(i, countdownText)
                break
            }
        }
        // At zero the timer stops, the play-complete row is highlighted and the device is sent
        // SET_PLAYTIME,0.
        if (remainingSeconds == 0L) {
            stopTimer()
            adapter!!.setItems(items, items.indexOf(playCompleteText))
            sendCommand("$CMD_SET_PLAYTIME,0")
        }

        // 发送广播
        val intent = Intent()
        intent.putExtra("time", remainingSeconds)
        intent.action = "com.pro_fm.timer"
        sendBroadcast(intent)
    }

    /* ---------- RecyclerView ---------- */
    private fun setupRecyclerView() {
        // Clearing first keeps the seven options from being added twice if this runs again.
        items.clear()
        items.addAll(optionLabels)
        val lm = LinearLayoutManager(this)
        recyclerView!!.setLayoutManager(lm)
        lm.orientation = RecyclerView.VERTICAL
        adapter = ReminderTimerAdapter(this, items)
        recyclerView!!.setAdapter(adapter)
        recyclerView!!.setItemAnimator(DefaultItemAnimator())
        adapter!!.setOnItemClickListener(this)
        // selectedIndex starts at 0, so the not-open row stays highlighted until device data
        // selects another row.
        adapter!!.setItems(items, selectedIndex)
    }

    /* ---------- 事件 ---------- */
    private fun onBackClick(v: View) {
        // Returns RESULT_OK with notifyRestartTimer, so the caller learns whether a playtime
        // command was sent from this screen.
        val intent = Intent()
        intent.putExtra("notifyRestartTimer", restartTimerNeeded)
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun onMuteSwitchClick(v: View) {
        // A switch toggles before its click listener runs, so the new state is sent: "1" when
        // checked, "0" when unchecked.
        val state = if (asleepMuteSwitch?.isChecked == true) "1" else "0"
        sendCommand("$CMD_SET_ASLEEP_MUTE,$state")
    }

    /* ---------- 发送命令 ---------- */
    private fun sendPlaytimeCommand(value: String) {
        sendCommand("$CMD_SET_PLAYTIME,$value")
        restartTimerNeeded = true
    }

    /**
     * Every command goes to the device identified by the app's productId and deviceName.
     */
    private fun sendCommand(cmd: String) {
        val tencentIOT = TencentIOT.Companion.instance
        val babyProTencentApp = BabyProTencentApp.Companion
        tencentIOT.sendCmdSync(
            babyProTencentApp.productId,
            babyProTencentApp.deviceName,
            cmd,
            0
        )
    }

    /* ---------- 定时器停止 ---------- */
    private fun stopTimer() {
        // Resets selectedIndex and scrolls to the top but leaves the adapter's highlighted row as
        // it is; callers that need another row call setItems themselves.
        selectedIndex = 0
        recyclerView!!.smoothScrollToPosition(0)
        timer.stop()
        // Removes only countdownHandler's pending TIMER_RUN messages; refresh messages on
        // mainHandler stay queued.
        countdownHandler.removeCallbacksAndMessages(null)
    }

    /* ---------- 时间选择弹窗 ---------- */
    private fun showTimePicker() {

        // The popup is built once and reused, so its options and wheel are created only on the
        // first custom tap.
        if (timePickerPopup == null) {
            timePickerPopup = TimePickerPopup(this)

            // 选中时间不在选项中时重置
            val options = timePickerPopup?.options
            if (options != null && !options.contains(selectedStartTime)) {
                selectedStartTime = "00:00"
            }
        }

        // Anchored to the window's decor view and shown at the bottom.
        timePickerPopup!!.showPopup(window.decorView, this)
    }

    /* ---------- 列表刷新 ---------- */
    private fun refreshSelection() {
        var index: Int
        // Maps device PLAYTIME to a list row: "0" to play complete (6), "-1" to not open (0), and
        // a minute count to its preset row, so "60" goes to row 3.
        when (playtime) {
            "0" -> {
                index = items.indexOf(playCompleteText)
            }

            "-1" -> {
                index = items.indexOf(closeNotOpenText)
            }

            else -> {
                index = 0
                // Each pass looks up the same label, so the result is the preset row or, when
                // there is none, the custom row (5), which is also stored in customIndex for
                // cancel. For example, "25" selects row 5.
                for (item in items) {
                    index = items.indexOf(playtime + fmTimerCloseTimeMinuteUnit)
                    if (index == -1) {
                        index = items.indexOf(customText)
                        customIndex = index
                    }
                }
            }
        }
        adapter!!.setItems(items, index)
    }

    /* ---------- RecyclerView 点击 ---------- */
    override fun onItemClick(view: View, position: Int, data: Any) {
        selectedIndex = position
        val selected = data as String
        // Tapping custom leaves the current highlight in place, so cancelling the picker can fall
        // back to customIndex.
        if (customText != selected) {
            for (i in 0..<items.size) {
                if (items[i] == selected) {
                    selectedIndex = i
                }
            }
            adapter!!.setItems(items, selectedIndex)
        }
        // Each preset sends the PLAYTIME value the device uses: -1 for off, the minutes for 15 to
        // 90, and 0 for play complete. Custom opens the picker instead of sending anything.
        if (closeNotOpenText == selected) {
            sendPlaytimeCommand("-1")
        } else if (text15Minutes == selected) {
            sendPlaytimeCommand("15")
        } else if (text30Minutes == selected) {
            sendPlaytimeCommand("30")
        } else if (text60Minutes == selected) {
            sendPlaytimeCommand("60")
        } else if (text90Minutes == selected) {
            sendPlaytimeCommand("90")
        } else if (customText == selected) {
            showTimePicker()
        } else if (playCompleteText == selected) {
            sendPlaytimeCommand("0")
        }
    }

    /* ---------- 广播接收器：停止定时器 ---------- */
    inner class TimerCancelReceiver : BroadcastReceiver() {
        /**
         * After stopping the countdown, the receiver unregisters itself and clears the field, so
         * onDestroy does not unregister it again, which would throw IllegalArgumentException.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (!TextUtils.isEmpty(action)) {
                if (action == "PRO_CANCEL_TIMER") {
                    stopTimer()
                    unregisterReceiver(timerCancelReceiver)
                    timerCancelReceiver = null
                }
            }
        }
    }

    /* ---------- 时间选择弹窗 ---------- */
    inner class TimePickerPopup(activity: Activity) {

        private var popupWindow: PopupWindow? = null
        var options: ArrayList<String>? = null

        init {
            createPopup(activity)
        }

        @SuppressLint("InflateParams")
        fun createPopup(activity: Activity) {
            val v = LayoutInflater.from(activity).inflate(R.layout.fm_time_layout, null)
            // Stored in the activity's wheelView field, which handleButtonClick reads on confirm.
            wheelView = v.findViewById(R.id.wheel_view_start_time)

            // Width is 90% of currentActivity's screen width; the popup is focusable.
            popupWindow = PopupWindow(
                v,
                (ScreenUtils.getScreenWidth(currentActivity) * 0.9).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
            )
            popupWindow!!.setBackgroundDrawable(ColorDrawable())

            // Dims the activity once at creation; showPopup dims it again on every show, and the
            // dismiss listener restores full brightness.
            ScreenUtils.setDimBehind(activity, 0.5f, true)
            popupWindow!!.setOnDismissListener {
                ScreenUtils.setDimBehind(
                    activity,
                    1f,
                    false
                )
                // dismissPopup checks isShowing, so calling it from the dismiss listener does not
                // dismiss a second time.
                dismissPopup()
            }

            v.findViewById<View>(R.id.btn_confirm).setOnClickListener { this.handleButtonClick(it) }
            v.findViewById<View>(R.id.btn_cancel).setOnClickListener { this.handleButtonClick(it) }

            populateOptions()
        }

        fun populateOptions() {
            options = ArrayList<String>()
            // Produces 12 labels from 5 to 60 in steps of 5, each followed by the unit.
            var i = 5
            while (i <= 60) {
                options!!.add(i.toString() + fmTimerCloseTimeMinuteUnit)
                i += 5
            }

            setupWheel(wheelView, options!!)
        }

        fun setupWheel(wheel: WheelView?, options: ArrayList<String>) {
            wheel!!.setVisibleItemCount(5)
            wheel.setItems(options)
            wheel.setCenterTextSize(17f)
            wheel.setOuterTextSize(15f)
            // Defaults to index 2, the 15-minute label, then moves to the label that matches the
            // current playtime, so "30" selects index 5.
            wheel.setSelectedIndex(2)

            for (i in options.indices) {
                val option = options[i]
                if (!TextUtils.isEmpty(playtime) && option == (playtime + fmTimerCloseTimeMinuteUnit)) {
                    wheel.setSelectedIndex(i)
                }
            }
            wheel.setTypeface(getResources().getFont(R.font.alibabapupuiti_medium))
            wheel.setTextColor(
                ContextCompat.getColor(currentActivity, R.color.color_d3),
                ContextCompat.getColor(currentActivity, R.color.basis_black)
            )
            wheel.setDividerConfig(null)
        }

        fun handleButtonClick(v: View) {
            val id = v.id
            if (id == R.id.btn_cancel) {
                // Cancel highlights customIndex again, the row kept from the last custom
                // selection.
                adapter!!.setItems(items, customIndex)
                dismissPopup()
            } else if (id == R.id.btn_confirm) {
                // Confirm reads the wheel's current label, strips the unit and sends the number;
                // 45 plus the unit sends SET_PLAYTIME,45.
                selectedStartTime = options!!.get(wheelView!!.getSelectedIndex())
                dismissPopup()

                if (selectedStartTime!!.contains(fmTimerCloseTimeMinuteUnit)) {
                    sendPlaytimeCommand(selectedStartTime!!.replace(fmTimerCloseTimeMinuteUnit, ""))
                }

                // selectedIndex still holds the custom row's position from onItemClick, so a later
                // cancel highlights that row.
                customIndex = selectedIndex
            }
        }


        // 显示弹窗
        fun showPopup(view: View?, activity: Activity?) {
            // 确保activity不为null且有效
            if (activity == null || activity.isFinishing()) {
                // Nothing is shown for a null or finishing activity.
                return
            }

            popupWindow!!.showAtLocation(view, Gravity.BOTTOM, 0, 0)
            ScreenUtils.setDimBehind(activity, 0.5f, true)
        }

        // 隐藏弹窗
        fun dismissPopup() {
            // Dismisses only while showing, so cancel, confirm and the dismiss listener can all
            // call it.
            if (popupWindow != null && popupWindow!!.isShowing()) {
                popupWindow!!.dismiss()
            }
        }
    }

    /**
     * Stops every countdown source and releases the receiver and the device callback registered in
     * onPostInit.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 清理Handler引用
        mainHandler.removeCallbacksAndMessages(null)
        timer.stop()
        countdownHandler.removeCallbacksAndMessages(null)
        // Null when the receiver has already unregistered itself on PRO_CANCEL_TIMER.
        timerCancelReceiver?.let { unregisterReceiver(it) }
        timerCancelReceiver = null
        // 清理items列表
        items.clear()
        // 取消注册回调
        TencentIOT.Companion.instance.unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        // Records this screen as the app's current activity each time it comes to the front.
        BabyProTencentApp.setCurrentActivity(this)
    }

    companion object {
        /**
         * Refresh message code for mainHandler; TIMER_RUN is the only other code handleMessage
         * acts on.
         */
        private const val MSG_ACTION_REFRESH_DEVICE_INFO = 99
        private const val CMD_SET_PLAYTIME = "SET_PLAYTIME"
        private const val CMD_SET_ASLEEP_MUTE = "SET_ASLEEP_MUTE"
        /**
         * Used both as seconds per minute and as minutes per hour when splitting remainingSeconds.
         */
        private const val SECS_PER_MIN = 60L
        /**
         * Both formats zero-pad each part to two digits and wrap the time in parentheses.
         */
        private const val FMT_FULL_TIME = "(%02d:%02d:%02d)"
        private const val FMT_MIN_SEC = "(%02d:%02d)"
    }
}
