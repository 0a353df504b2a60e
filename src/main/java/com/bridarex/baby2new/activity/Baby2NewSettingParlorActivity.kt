/*
 * Settings screen for a parlor care mode: it shows and edits crying soothing, a virtual fence, PTZ
 * tracking, a care time window, a baby-appear notification and an AI mode. On resume it registers
 * a TencentIOT command callback and sends page and AI-mode queries. Each JSON reply is stored
 * through Baby2NewApp.updateDeviceData, then message 99 goes to a main-looper handler, which calls
 * cancelRequests and refreshUi to redraw from Baby2NewApp.data. User edits go out as
 * comma-separated command strings through sendCommand, often after the label has already been
 * changed locally. onPause unregisters the callback and clears queued messages, so the views are
 * only refreshed while the screen is resumed.
 */
package com.bridarex.baby2new.activity

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DialogFactory
import com.blankj.utilcode.util.StringUtils
import androidx.core.content.ContextCompat
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT

import app.dialog2.WheelPickerDialog
import listener.DialogActionListener

class Baby2NewSettingParlorActivity : BaseActivity2() {
    private var cryLayout: RelativeLayout? = null
    private var fenceLayout: RelativeLayout? = null
    private var ptzTraceLayout: RelativeLayout? = null
    private var careTimeLayout: RelativeLayout? = null
    private var cryText: TextView? = null
    private var fenceText: TextView? = null
    private var aiModeView: TextView? = null
    private var ptzText: TextView? = null
    private var careTimeText: TextView? = null
    private var parlorSwitch: SwitchCompat? = null
    /**
     * Wheel positions for the care-time picker, recomputed from startTime and endTime each time
     * the picker opens. The two time strings start at "00:00" and are overwritten by picker
     * confirms and by refreshUi when the device reports a "start-end" value.
     */
    private var startIndex = 0
    private var endIndex = 0
    private var startTime = "00:00"
    private var endTime = "00:00"
    /**
     * The callback touches no views itself. It saves the reply and hands the UI work to the
     * main-looper handler, and non-JSON requests are dropped without a refresh.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) = Unit
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2NewApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) = Unit
        override fun onInfoSEI(info: String?) = Unit
    }
    /**
     * Returning false marks the message as not consumed, so Handler.handleMessage still runs,
     * which does nothing here because it is not overridden.
     */
    private val handler = Handler(Looper.getMainLooper()) { msg: Message ->
        if (msg.what == 99) {
            cancelRequests()
            refreshUi()
        }
        false
    }

    // The device is always treated as online.
    private val isOnline: Boolean
        get() = true

    override fun getLayoutId(): Int = R.layout.baby2new_activity_parlor_setting

    /**
     * All view fields are looked up before bindClickListeners, because that method dereferences
     * them with !! and would throw if it ran first.
     */
    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.tl_setting).apply {
            setOnLeftViewClickListener { onBackClick(it) }
            setOnRightViewClickListener { onHelpClick(it) }
        }
        cryLayout = findViewById(R.id.rl_cry)
        cryText = findViewById(R.id.tv_cry)
        ptzText = findViewById(R.id.tv_ptz)
        ptzTraceLayout = findViewById(R.id.rl_ptz_trace)
        parlorSwitch = findViewById(R.id.switch_parlor)
        fenceLayout = findViewById(R.id.rl_fence)
        fenceText = findViewById(R.id.tv_fence)
        careTimeLayout = findViewById(R.id.rlCareTime)
        careTimeText = findViewById(R.id.tvCareTime)
        aiModeView = findViewById(R.id.using)
        findViewById<TextView>(R.id.backToMain).setOnClickListener { Baby2NewApp.backToMain() }
        Baby2NewApp.addActivity(this)
        bindClickListeners()
    }

    /**
     * Removing all callbacks and messages drops any queued 99, so refreshUi cannot run against the
     * views while the activity is paused.
     */
    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The callback is registered before the queries are sent, so replies to AIModePage and
     * GetAIMode reach commandCallback and trigger a refresh.
     */
    override fun onResume() {
        super.onResume()
        Baby2NewApp.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCommand("AIModePage,1")
        sendCommand("GetAIMode")
        attachRequests()
    }

    private fun bindClickListeners() {
        cryLayout!!.setOnClickListener { ActivityNavigator.startActivity(this, Baby2NewCryingCalmingActivity::class.java, null) }
        fenceLayout!!.setOnClickListener {
            // The fence screen opens only after device data has arrived at least once; otherwise
            // the click does nothing. The mode is passed as the string extra "1".
            if (Baby2NewApp.data == null) return@setOnClickListener
            ActivityNavigator.startActivity(this, Baby2NewVirtualFenceActivity::class.java, Bundle().apply { putString("mode", "1") })
        }
        ptzTraceLayout!!.setOnClickListener { showPtzTraceDialog() }
        parlorSwitch!!.setOnClickListener {
            if (!isOnline) {
                parlorSwitch!!.isChecked = !parlorSwitch!!.isChecked
                ToastUtil.showDefault(this, resources.getString(R.string.device_not_online_tips))
                return@setOnClickListener
            }
            // By the time the click listener runs, isChecked already holds the new state: turning
            // the switch on sends BabyAppearNotify,1 and turning it off sends BabyAppearNotify,0.
            if (!parlorSwitch!!.isChecked) sendCommand("BabyAppearNotify,0") else sendCommand("BabyAppearNotify,1")
        }
        // This always requests AI mode 1. The button's look changes only when a reply arrives and
        // refreshUi reads curAIMode.
        aiModeView!!.setOnClickListener { sendCommand("SetAIMode,1") }
        careTimeLayout!!.setOnClickListener { showWorkTimePicker() }
    }

    private fun showPtzTraceDialog() {
        if (isOnline) {
            DialogFactory.getInstance().createThreeItemDialog(
                mContext,
                mContext.resources.getString(R.string.babypro2_breath_PTZ_trace),
                mContext.resources.getString(R.string.baby_monitor_baby),
                mContext.resources.getString(R.string.baby_monitor_pedestrian),
                mContext.resources.getString(R.string.baby_setting_sens_close),
                "", "", "",
                ptzText!!.text.toString(),
                resources.getString(R.string.Cancel),
                resources.getString(R.string.common_dialog_save)
            ) { dialog, index -> applyPtzTrace(index, dialog) }.show()
        } else {
            ToastUtil.showDefault(this, resources.getString(R.string.device_not_online_tips))
        }
    }

    /**
     * Dialog indexes are 1 for baby, 2 for pedestrian and 3 for off. Off is sent at once without
     * confirmation, and the dialog is dismissed for every index, including unmatched ones.
     */
    private fun applyPtzTrace(index: Int, dialog: Dialog) {
        when (index) {
            1 -> applyPtzTrace(1)
            2 -> applyPtzTrace(2)
            3 -> {
                ptzText?.text = mContext.resources.getString(R.string.baby_setting_sens_close)
                sendCommand("PTZ_TRACK,0")
            }
        }
        dialog.dismiss()
    }

    /**
     * Index 1 (baby) sends PTZ_TRACK,2 and index 2 (pedestrian) sends PTZ_TRACK,1, matching
     * refreshUi, where PT "2" shows baby and "1" shows pedestrian. The command goes out directly
     * only when FENCE is "0". Any other value, including missing data, since null is not "0",
     * requires confirming the dialog first.
     */
    private fun applyPtzTrace(index: Int) {
        val data = Baby2NewApp.data
        if (data?.FENCE == "0") {
            when (index) {
                1 -> { ptzText?.text = mContext.resources.getString(R.string.baby_monitor_baby); sendCommand("PTZ_TRACK,2") }
                2 -> { ptzText?.text = mContext.resources.getString(R.string.baby_monitor_pedestrian); sendCommand("PTZ_TRACK,1") }
            }
            return
        }
        CommonDialog.getOrCreate(this).setContent(resources.getString(R.string.babypro2_setting_open_ptz_tips)).setCancelText(resources.getString(R.string.Cancel)).setConfirmText(resources.getString(R.string.baby_ai_open_sure)).setPersistent(true).setListener(
            object : DialogActionListener {
                // Cancelling leaves ptzText and the device setting unchanged.
                override fun onCancel(dialog: Dialog) { dialog.dismiss() }
                override fun onConfirm(dialog: Dialog) {
                    when (index) {
                        1 -> { ptzText?.text = mContext.resources.getString(R.string.baby_monitor_baby); sendCommand("PTZ_TRACK,2") }
                        2 -> { ptzText?.text = mContext.resources.getString(R.string.baby_monitor_pedestrian); sendCommand("PTZ_TRACK,1") }
                    }
                    dialog.dismiss()
                }
            }
        ).show()
    }

    private fun showWorkTimePicker() {
        startIndex = DateTimeHelper.indexOfHourMinute(startTime)
        endIndex = DateTimeHelper.indexOfTimeSlot(endTime)
        WheelPickerDialog
            .create(mContext)
            .setTitles(StringUtils.getString(R.string.baby_work_time_start_time), StringUtils.getString(R.string.baby_work_time_end_time), ContextCompat.getColor(mContext, R.color.dialog_title_color))
            .setCancelButton(StringUtils.getString(R.string.common_dialog_cancel), ContextCompat.getColor(mContext, R.color.dialog_cancel_color))
            .setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm), ContextCompat.getColor(mContext, R.color.dialog_confirm_color))
            .setData(DateTimeHelper.getTimeSlots(), DateTimeHelper.getTimeSlotsCopy(), startIndex, endIndex)
            .setListener(object : WheelPickerDialog.OnPickListener {
                override fun onCancel(dialog: Dialog) { dialog.dismiss() }
                // The picker's chosen strings replace startTime and endTime, so the next opening
                // starts from this selection even before the device confirms it.
                override fun onConfirm(dialog: Dialog, leftData: String, rightData: String, leftIndex: Int, rightIndex: Int) {
                    startIndex = leftIndex
                    endIndex = rightIndex
                    startTime = leftData
                    endTime = rightData
                    dialog.dismiss()
                    val displayTime = "$startTime-$endTime"
                    // For example, 08:00 and 20:00 show "08:00-20:00". Both 00:00 to 24:00 and any
                    // equal pair, such as 07:00 to 07:00, show the all-day label.
                    careTimeText!!.text = if (startTime != endTime && (startTime != "00:00" || endTime != "24:00")) displayTime else mContext.resources.getString(R.string.timer_all_day)
                    // The command joins the times with a comma, while refreshUi reads the device's
                    // ParlorWorkTime by splitting on "-".
                    val parlorWorkTime = "$startTime,$endTime"
                    sendCommand("ParlorWorkTime,$parlorWorkTime")
                }
            })
            .show(mContext)
    }

    /**
     * data!! assumes updateDeviceData has filled Baby2NewApp.data before message 99 is handled; a
     * null there throws.
     */
    private fun refreshUi() {
        val data = Baby2NewApp.data
        if (TextUtils.equals("1", data!!.curAIMode)) {
            aiModeView!!.text = resources.getString(R.string.babypro2_setting_sleep_using)
            aiModeView!!.background = resources.getDrawableForDensity(R.drawable.baby2new_smart_using_shape, 0, null)
            aiModeView!!.setTextColor(resources.getColor(R.color.babypro2_mode_using, null))
        } else {
            aiModeView!!.text = resources.getString(R.string.babypro2_setting_sleep_use)
            aiModeView!!.background = resources.getDrawableForDensity(R.drawable.baby2new_smart_use_shape, 0, null)
            aiModeView!!.setTextColor(resources.getColor(R.color.white, null))
        }
        // A reply to SetAIMode only updates the AI mode button; the rest of the screen keeps its
        // current values.
        if ("SetAIMode" == data.REQUEST_CMD) {
            return
        }
        val fence = data.FENCE
        val appease = data.APPEASE
        // Only "1" counts as set; any other value, including null, shows the not-set text.
        val virtualFence = if ("1" == fence) resources.getString(R.string.baby_have_setting) else resources.getString(R.string.baby_not_setting)
        val parlorWorkTime = data.ParlorWorkTime
        if (fenceText != null) {
            fenceText!!.text = if (TextUtils.isEmpty(virtualFence)) "" else virtualFence
        }
        val crying = if ("1" == appease) resources.getString(R.string.baby_have_setting) else resources.getString(R.string.baby_not_setting)
        if (cryText != null) {
            cryText!!.text = if (TextUtils.isEmpty(crying)) "" else crying
        }
        val pt = data.PT
        if (pt == "2") {
            ptzText!!.text = mContext.resources.getString(R.string.baby_monitor_baby)
        } else if (pt == "1") {
            ptzText!!.text = mContext.resources.getString(R.string.baby_monitor_pedestrian)
        } else {
            ptzText!!.text = mContext.resources.getString(R.string.baby_setting_sens_close)
        }
        careTimeLayout!!.visibility = if (TextUtils.isEmpty(parlorWorkTime)) View.GONE else View.VISIBLE
        // Without a "-", startTime and endTime keep their earlier values, from a previous reply or
        // picker confirm, rather than being reset.
        if (parlorWorkTime.contains("-")) {
            startTime = parlorWorkTime.substringBefore("-")
            endTime = parlorWorkTime.substringAfter("-")
        }
        // Equal times such as "00:00-00:00" show all day. Otherwise the raw device string is
        // shown, so "00:00-24:00" appears as is here, unlike the picker path.
        if (startTime == endTime) {
            careTimeText!!.text = mContext.resources.getString(R.string.timer_all_day)
        } else {
            careTimeText!!.text = parlorWorkTime
        }
        // The switch is set directly here, and setting isChecked this way does not run the click
        // listener, so no command is sent back.
        parlorSwitch!!.isChecked = "1" == data.babyAppearNotify
    }

    /**
     * Commands are sent with the app-wide product id and device name; the send result is ignored,
     * and the screen updates only from later callback replies.
     */
    private fun sendCommand(cmd: String) {
        if (!isOnline) {
            return
        }
        TencentIOT.getInstance().sendCmdSync(
            Baby2NewApp.productId,
            Baby2NewApp.deviceName,
            cmd,
            0
        )
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Opens a fixed help page through X5WebLauncher.
     */
    private fun onHelpClick(view: View) {
        X5WebLauncher.openUrl(this, "https://www.vendor.example/baby-plus-app/baby-plus-living-room-care.html")
    }
}
