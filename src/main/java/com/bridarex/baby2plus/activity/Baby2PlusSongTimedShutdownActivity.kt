/*
 * Lets the user pick a sleep timer for song playback on a connected device and shows a live
 * countdown. Taps in the option list or on the custom minute wheel send SET_PLAYTIME commands
 * through TencentIOT. Replies come back through commandCallback, which parses them into the app's
 * shared device data and posts message 99. Message 99 syncs the mute row and the highlighted
 * option, and when END_PLAYTIME changes it starts the countdown by posting message 293, which runs
 * a one-second TencentTimer. Each tick rewrites the active option's text, broadcasts the remaining
 * seconds, and at zero resets the timer and sends SET_PLAYTIME,0.
 */
package com.bridarex.baby2plus.activity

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
import androidx.core.content.ContextCompat
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.JsonUtil
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.baselib.view.WheelView
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.utils.TencentTimer
import listener.OnItemClickListener
import java.util.Collections
import java.util.Formatter
import java.util.Locale

class Baby2PlusSongTimedShutdownActivity : BaseActivity2(), OnItemClickListener {
    private var recyclerView: RecyclerView? = null
    /**
     * Backing list shared with OptionAdapter, filled from optionLabels in setupRecyclerView. Rows
     * are matched by label text everywhere else, so the order of this list decides the position
     * each device value maps to.
     */
    private val timeOptions: MutableList<String> = ArrayList<String>()
    private var selectedIndex = 0
    private var adapter: ReminderTimerAdapter? = null
    private var asleepMuteLayout: RelativeLayout? = null
    private var asleepMuteSwitch: SwitchCompat? = null
    private var timePopup: TimePickerPopup? = null
    private var selectedTime: String? = null
    private var wheelView: WheelView? = null
    private var endPlaytime: String? = null
    private var playTime: String? = null
    /**
     * Seconds left before playback stops. It is loaded from END_PLAYTIME and decremented once per
     * tick; resetTimer leaves it unchanged.
     */
    private var remainingSeconds: Long = 0
    /**
     * Position restored by the picker's cancel button and set to selectedIndex after a confirm or
     * a tap on a fixed row.
     */
    private var customIndex = 0
    private var cancelReceiver: TimerCancelReceiver? = null
    /**
     * Set once any SET_PLAYTIME is sent, and handed back to the caller as notifyRestartTimer when
     * the screen closes.
     */
    private var timerChanged = false

    // Timer
    private var minutes: Long = 0
    private var seconds: Long = 0
    private var hours: Long = 0

    private val notOpenLabel = StringUtils.getString(R.string.fm_timer_close_not_open)
    private val minuteUnit = StringUtils.getString(R.string.fm_timer_close_time_minute_unit)
    private val label15 = "15$minuteUnit"
    private val label30 = "30$minuteUnit"
    private val label60 = "60$minuteUnit"
    private val label90 = "90$minuteUnit"
    private val customLabel = StringUtils.getString(R.string.fm_timer_close_time_minute_custom)
    private val playCompleteLabel = StringUtils.getString(R.string.fm_timer_close_play_complete_music)

    /**
     * Positions 0 to 6 here become the list rows: device value -1 maps to notOpenLabel at position
     * 0, and value 0 maps to playCompleteLabel at position 6.
     */
    private val optionLabels = arrayOf(
        notOpenLabel,
        label15,
        label30,
        label60,
        label90,
        customLabel,
        playCompleteLabel
    )

    // 99: device data refreshed, 293: start the one-second countdown
    private val handlerCallback = Handler.Callback { msg ->
        when (msg.what) {
            99 -> {
                // Device data comes from the app-wide store that parseCommand filled just before
                // this message was posted; if there is none, the message is reported unhandled.
                val info = Baby2PlusApp.data ?: return@Callback false

                // An empty ASLEEP_MUTE hides the mute row; otherwise the switch follows the device
                // and is checked only for "1".
                if (info.ASLEEP_MUTE.isNotEmpty()) {
                    asleepMuteLayout?.visibility = View.VISIBLE
                    asleepMuteSwitch?.isChecked = (info.ASLEEP_MUTE == "1")
                } else {
                    asleepMuteLayout?.visibility = View.GONE
                }

                // The selection is redrawn only when PLAYTIME actually changes, so repeated
                // identical reports don't move the highlight.
                if (!TextUtils.isEmpty(info.PLAYTIME) && info.PLAYTIME != playTime) {
                    playTime = info.PLAYTIME
                    updateSelection()
                }

                // The countdown restarts only on a new END_PLAYTIME value; the same value arriving
                // again leaves a running timer alone.
                if (!TextUtils.isEmpty(info.END_PLAYTIME) && info.END_PLAYTIME != endPlaytime) {
                    endPlaytime = info.END_PLAYTIME
                    remainingSeconds = endPlaytime!!.toLong()

                    // PLAYTIME 0 (stop after the song) and -1 (off) have no countdown, so any
                    // running timer is stopped even when END_PLAYTIME is positive.
                    if ("0" == playTime) {
                        resetTimer()
                        return@Callback true
                    }

                    if ("-1" == playTime) {
                        resetTimer()
                        return@Callback true
                    }

                    if (remainingSeconds > 0) {
                        // Posted through tickHandler rather than handler, so resetTimer can drop a
                        // pending start without touching device-data messages.
                        tickHandler.sendEmptyMessageDelayed(293, 0L)
                    } else {
                        resetTimer()
                    }

                    if (seconds == 0L && minutes == 0L && remainingSeconds == 0L) {
                        resetTimer()
                    }
                }
            }

            293 -> {
                // Fires at once and then every 1000 ms. Each tick hops to the UI thread because it
                // touches the adapter and the counters that message 99 also reads.
                countdownTimer.start(0, 1000) {
                    runOnUiThread {
                        val builder = StringBuilder()
                        val formatter = Formatter(builder, Locale.getDefault())

                        // The value is decremented before formatting, so a remainingSeconds of 125
                        // shows (02:04) on the first tick.
                        remainingSeconds--

                        seconds = remainingSeconds % 60
                        // Example: at 3724 seconds, seconds is 3724 % 60 = 4, minutes is 62 % 60 =
                        // 2 and hours is 62 / 60 % 60 = 1, giving (01:02:04).
                        minutes = (remainingSeconds / 60) % 60
                        hours = ((remainingSeconds / 60) / 60) % 60

                        val timeText: String
                        // The hours field is shown only while at least one full hour is left.
                        if (hours > 0) {
                            timeText = formatter.format("(%02d:%02d:%02d)", hours, minutes, seconds).toString()
                        } else {
                            timeText = formatter.format("(%02d:%02d)", minutes, seconds).toString()
                        }

                        // Finds the row whose label, with the minute unit stripped, equals
                        // PLAYTIME (the 30-minute row for "30") and overwrites its text with the
                        // countdown.
                        for (i in timeOptions.indices) {
                            if (timeOptions[i].replace(minuteUnit, "") == playTime) {
                                adapter!!.updatePayload(i, timeText)
                                break
                            }
                        }

                        // At zero the timer stops, the play-complete row is highlighted and the
                        // device is told to stop after the current song.
                        if (remainingSeconds == 0L) {
                            resetTimer()
                            adapter!!.setItems(timeOptions, timeOptions.indexOf(playCompleteLabel))
                            sendCommand("SET_PLAYTIME,0")
                        }

                        // Every tick, including the final zero, is broadcast as com.pro_fm.timer
                        // with the remaining seconds in the "time" extra.
                        val timerIntent = Intent()
                        timerIntent.putExtra("time", remainingSeconds)
                        timerIntent.action = "com.pro_fm.timer"
                        sendBroadcast(timerIntent)
                    }
                }
            }
        }
        // Every message is reported as handled, except message 99 when no device data exists.
        true
    }

    /**
     * handler and tickHandler share one callback on the main looper. The callback reads
     * tickHandler and countdownTimer only while handling a message, by which time both fields
     * exist.
     */
    private val handler: Handler = Handler(Looper.getMainLooper(), handlerCallback)
    private val countdownTimer = TencentTimer()
    private val tickHandler: Handler = Handler(Looper.getMainLooper(), handlerCallback)

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(sei: String?) {}

        override fun avDataRecvHandle(avData: String?, type: ByteArray?, length: Int) {}

        // Only commands that pass JsonUtil.isJsonString update the shared device data; message 99 then
        // applies the result on the main looper.
        override fun commandRequest(from: String, command: String) {
            if (JsonUtil.isJsonString(command)) {
                Baby2PlusApp.updateDeviceData(command)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(topic: String?, type: ByteArray?, length: Int) {}
    }

    /**
     * A custom pick leaves selectedIndex at the tapped position and lets the picker handle the
     * highlight. Any other label is located in timeOptions by its text and highlighted at once.
     */
    override fun onItemClick(view: View, position: Int, data: Any) {
        selectedIndex = position
        val label = data as String
        if (customLabel != label) {
            val count = timeOptions.size
            for (i in 0 until count) {
                if (timeOptions[i] == label) {
                    selectedIndex = i
                }
            }
            adapter!!.setItems(timeOptions, selectedIndex)
            customIndex = selectedIndex
        }

        // Each label maps to the PLAYTIME value the device expects: -1 for off, the minutes as a
        // number, or 0 to stop after the current song.
        when (label) {
            notOpenLabel -> sendPlayTime("-1")
            label15 -> sendPlayTime("15")
            label30 -> sendPlayTime("30")
            label60 -> sendPlayTime("60")
            label90 -> sendPlayTime("90")
            customLabel -> showCustomPicker()
            playCompleteLabel -> sendPlayTime("0")
        }
    }

    override fun initView() {
        super.initView()
        val titleLayout = findViewById<TitleLayout>(R.id.title)
        asleepMuteLayout = findViewById(R.id.asleepMuteLayout)
        asleepMuteSwitch = findViewById(R.id.asleepMuteSwitch)
        recyclerView = findViewById(R.id.recyclerVie)

        titleLayout.setOnLeftViewClickListener { v: View -> finishWithResult(v) }

        setupRecyclerView()

        asleepMuteSwitch?.setOnClickListener { v: View ->
            onMuteSwitchClicked(v)
        }
    }

    override fun getLayoutId(): Int = R.layout.baby2plus_activity_song_timed_shutdown

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun initData() {
        super.initData()
        // The callback is registered before CHECK_ONLINE is sent, so the device's answer reaches
        // commandCallback.
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCommand("CHECK_ONLINE")
        cancelReceiver = TimerCancelReceiver()
        val filter = IntentFilter()
        filter.addAction("PRO_CANCEL_TIMER")
        // From API 33 a receiver for a non-system broadcast must declare whether it is exported;
        // RECEIVER_EXPORTED lets PRO_CANCEL_TIMER arrive from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                cancelReceiver,
                filter,
                Context.RECEIVER_EXPORTED
            )
        } else {
            registerReceiver(cancelReceiver, filter)
        }
    }

    private fun setupRecyclerView() {
        // The list is cleared first so that a second call does not duplicate rows.
        timeOptions.clear()
        Collections.addAll<String>(timeOptions, *optionLabels)
        val manager = LinearLayoutManager(this)
        recyclerView!!.layoutManager = manager
        manager.setOrientation(LinearLayoutManager.VERTICAL)
        adapter = ReminderTimerAdapter(this, timeOptions)
        recyclerView!!.adapter = adapter
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        adapter!!.setOnItemClickListener(this)
        // selectedIndex is 0 on first setup, so the off row stays highlighted until device data
        // arrives.
        adapter!!.setItems(timeOptions, selectedIndex)
    }

    private fun finishWithResult(view: View) {
        val result = Intent()
        // Tells the caller whether any timer value was sent while this screen was open.
        result.putExtra("notifyRestartTimer", timerChanged)
        setResult(RESULT_OK, result)
        finish()
    }

    private fun onMuteSwitchClicked(view: View) {
        val enabled = asleepMuteSwitch != null && asleepMuteSwitch!!.isChecked
        val command = "SET_ASLEEP_MUTE," + (if (enabled) "1" else "0")
        sendCommand(command)
    }

    private fun onTimerCancelled() {
        resetTimer()
    }

    private fun sendPlayTime(value: String?) {
        sendCommand("SET_PLAYTIME," + value)
        timerChanged = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending message 99 so it cannot run against the destroyed views.
        handler.removeCallbacksAndMessages(null)
        countdownTimer.stop()
        tickHandler.removeCallbacksAndMessages(null)
        cancelReceiver?.let { unregisterReceiver(it) }
        cancelReceiver = null
        timeOptions.clear()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        val appData = Baby2PlusApp.Companion
        appData.setCurrentActivity(this)
    }

    private fun sendCommand(command: String) {
        TencentIOT.getInstance().sendCmdSync(
            Baby2PlusApp.productId,
            Baby2PlusApp.deviceName,
            command,
            0
        )
    }

    /**
     * Resets selectedIndex to 0 and scrolls to the top without changing the adapter's highlight.
     * It also stops the TencentTimer and drops any pending start message, while remainingSeconds
     * and the row texts stay as they are.
     */
    private fun resetTimer() {
        selectedIndex = 0
        recyclerView!!.smoothScrollToPosition(0)
        countdownTimer.stop()
        tickHandler.removeCallbacksAndMessages(null)
    }

    private fun showCustomPicker() {
        // The popup and its wheel are built once and reused. selectedTime is seeded to 00:00 only
        // on that first build, and only when it doesn't match a wheel entry.
        if (timePopup == null) {
            timePopup = TimePickerPopup(this)
            val options = timePopup!!.options
            if (options != null && (selectedTime == null || !options.contains(selectedTime))) {
                selectedTime = "00:00"
            }
        }
        timePopup!!.show(this.window.decorView, this)
    }

    private fun updateSelection() {
        var index = 0
        // Maps the device's PLAYTIME back to a row. Values 0 and -1 have fixed rows; any other
        // value is looked up as the value plus the minute unit, so "60" finds the 60-minute row.
        if (playTime == "0") {
            index = timeOptions.indexOf(playCompleteLabel)
        } else if (playTime == "-1") {
            index = timeOptions.indexOf(notOpenLabel)
        } else {
            for (value in timeOptions) {
                val targetLabel = playTime + minuteUnit
                index = timeOptions.indexOf(targetLabel)
                // A value with no matching row falls back to the custom row, and that position is
                // kept in customIndex for the picker's cancel button.
                if (index == -1) {
                    index = timeOptions.indexOf(customLabel)
                    customIndex = index
                }
            }
        }
        adapter!!.setItems(timeOptions, index)
    }

    inner class TimerCancelReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // After handling one cancel the receiver unregisters itself, so this screen ignores
            // any later PRO_CANCEL_TIMER broadcasts.
            if (!TextUtils.isEmpty(action) && action == "PRO_CANCEL_TIMER") {
                onTimerCancelled()
                this@Baby2PlusSongTimedShutdownActivity.unregisterReceiver(cancelReceiver)
                cancelReceiver = null
            }
        }
    }

    /**
     * Bottom popup holding a wheel of minute values. Building it also inflates the view and
     * assigns the activity's wheelView, so the wheel exists only after the first showCustomPicker.
     */
    inner class TimePickerPopup(activity: Activity) {
        private var popupWindow: PopupWindow? = null
        var options: ArrayList<String>? = null

        init {
            initPopup(activity)
        }

        @SuppressLint("InflateParams")
        private fun initPopup(activity: Activity) {
            val view =
                LayoutInflater.from(activity).inflate(R.layout.fm_time_layout, null)
            wheelView = view.findViewById(R.id.wheel_view_start_time)
            val popupWidth =
                (ScreenUtils.getScreenWidth(this@Baby2PlusSongTimedShutdownActivity.mActivity) * 0.9).toInt()
            // The popup is focusable and 90% of the screen width, for example 972 px on a 1080 px
            // screen.
            popupWindow = PopupWindow(view, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true)
            popupWindow!!.setBackgroundDrawable(ColorDrawable())
            // The activity is dimmed as soon as the popup is built; show dims it again, and the
            // dismiss listener restores full opacity.
            ScreenUtils.setDimBehind(activity, 0.5f, true)
            popupWindow!!.setOnDismissListener {
                ScreenUtils.setDimBehind(activity, 1f, false)
                dismissPopup()
            }
            view.findViewById<View>(R.id.btn_confirm)
                .setOnClickListener { v: View -> onConfirmClicked(v) }
            view.findViewById<View>(R.id.btn_cancel)
                .setOnClickListener { v: View -> onCancelClicked(v) }
            loadOptions()
        }

        private fun loadOptions() {
            options = ArrayList()
            // Counts from 5 to 60 in steps of 5, giving 12 entries.
            var i = 5
            while (i <= 60) {
                options!!.add(i.toString() + minuteUnit)
                i += 5
            }
            setupWheel(wheelView!!, options!!)
        }

        private fun setupWheel(view: WheelView, items: ArrayList<String>) {
            view.setVisibleItemCount(5)
            view.setItems(items)
            view.setCenterTextSize(17f)
            view.setOuterTextSize(15f)
            // Defaults to index 2, the 15-minute entry, unless the current PLAYTIME matches an
            // entry; "30", for example, moves it to index 5.
            view.setSelectedIndex(2)

            for (i in items.indices) {
                val item = items[i]
                val targetLabel = playTime + minuteUnit
                if (!TextUtils.isEmpty(playTime) && item == targetLabel) {
                    view.setSelectedIndex(i)
                }
            }

            view.setTypeface(resources.getFont(R.font.alibabapupuiti_medium))
            view.setTextColor(
                ContextCompat.getColor(this@Baby2PlusSongTimedShutdownActivity.mActivity, R.color.color_d3),
                ContextCompat.getColor(this@Baby2PlusSongTimedShutdownActivity.mActivity, R.color.basis_black)
            )
            view.setDividerConfig(null)
        }

        fun show(view: View?, activity: Activity?) {
            if (activity != null && !activity.isFinishing) {
                // The popup sits at the bottom of the window. Nothing is shown for an activity that
                // is finishing.
                popupWindow!!.showAtLocation(view, Gravity.BOTTOM, 0, 0)
                ScreenUtils.setDimBehind(activity, 0.5f, true)
            }
        }

        fun onConfirmClicked(view: View) {
            onButtonClick(view)
        }

        fun onCancelClicked(view: View) {
            onButtonClick(view)
        }

        private fun onButtonClick(view: View) {
            val id = view.id
            // Cancel puts the list highlight back at customIndex without sending anything.
            if (id == R.id.btn_cancel) {
                adapter!!.setItems(timeOptions, customIndex)
                dismissPopup()
            } else if (id == R.id.btn_confirm) {
                // Confirm reads the wheel position, strips the minute unit and sends the number,
                // for example 45 for index 8. It then records selectedIndex as customIndex.
                selectedTime = options!![wheelView!!.getSelectedIndex()]
                dismissPopup()
                if (selectedTime!!.contains(minuteUnit)) {
                    val timeValue = selectedTime!!.replace(minuteUnit, "")
                    sendPlayTime(timeValue)
                }
                customIndex = selectedIndex
            }
        }

        private fun dismissPopup() {
            if (popupWindow != null && popupWindow!!.isShowing) {
                popupWindow!!.dismiss()
            }
        }
    }
}
