/*
 * Shows and edits a device's parlor care settings: AI mode, cry calming, virtual fence, PTZ
 * tracking, baby-appear notification and care hours. Every change goes out as a comma-separated
 * text command through TencentIOT.sendCmdSync. Replies arrive in commandCallback, which stores
 * them with Baby3App.updateDeviceData and posts message 99 to a main-looper handler; handleMessage
 * then calls cancelRequests and refreshUi, which redraws all rows from Baby3App.data. onResume
 * registers the callback before it asks for state. onPause unregisters it and drops queued
 * refreshes, so the screen only updates while it is in the foreground.
 */
package com.bridarex.baby3.activity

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
import app.dialog2.WheelPickerDialog
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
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
import listener.DialogActionListener

/**
 * Static-style handlers live in the companion object and take the activity explicitly; the
 * instance methods own the view fields and the care-time state.
 */
class Baby3SettingParlorActivity : BaseActivity2() {

    private var cryLayout: RelativeLayout? = null
    private var fenceLayout: RelativeLayout? = null
    private var ptzTraceLayout: RelativeLayout? = null
    private var careTimeLayout: RelativeLayout? = null

    private var cryText: TextView? = null
    private var fenceText: TextView? = null
    private var usingText: TextView? = null
    private var ptzText: TextView? = null

    private var careTimeText: TextView? = null

    private var parlorSwitch: SwitchCompat? = null

    /**
     * Wheel positions for the start and end columns, recomputed from startTime and endTime each
     * time the picker opens.
     */
    private var startIndex: Int = 0
    private var endIndex: Int = 0

    /**
     * Both default to "00:00"; because they are equal, refreshUi shows the all-day label until a
     * ParlorWorkTime value containing a dash replaces them.
     */
    private var startTime = "00:00"
    private var endTime = "00:00"

    /**
     * Only commandRequest does anything; the other overrides are empty.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onDeviceMsgArrived(peer: String?, payload: ByteArray?, length: Int) {
        }

        override fun avDataRecvHandle(strDevUID: String?, data: ByteArray?, length: Int) {
        }

        override fun commandRequest(id: String, requestCmd: String) {
            // Requests that JsonUtil rejects are dropped, and no refresh is posted for them.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby3App.updateDeviceData(requestCmd)
                // Views are not touched here; message 99 hands the refresh to the main-looper
                // handler, where handleMessage runs refreshUi.
                handler.sendEmptyMessage(99)
            }
        }

        override fun onInfoSEI(strDevUID: String?) {
        }

    }

    /**
     * handleMessage returns false, so the Handler's own handleMessage also runs, and for a plain
     * Handler that does nothing.
     */
    private val handlerCallback = Handler.Callback { handleMessage(this, it) }

    /**
     * onPause clears every pending message on this handler, so a reply that arrives just before
     * pausing does not redraw a paused screen.
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    private fun isOnline(): Boolean {
        return true
    }

    /**
     * Must run after onLayoutInit has assigned the view fields; any field still null makes the !!
     * throw.
     */
    private fun bindClickListeners() {
        cryLayout!!.setOnClickListener {
            openCryCalming(this, it)
        }

        fenceLayout!!.setOnClickListener {
            openVirtualFence(this, it)
        }

        ptzTraceLayout!!.setOnClickListener {
            showPtzTraceDialog(this, it)
        }


        // A click listener rather than a change listener, so refreshUi setting isChecked does not
        // send BabyAppearNotify back to the device.
        parlorSwitch!!.setOnClickListener {
            onAppearSwitchClick(this, it)
        }

        usingText!!.setOnClickListener {
            onAiModeClick(this, it)
        }

        careTimeLayout!!.setOnClickListener {
            onCareTimeClick(this, it)
        }
    }


    /**
     * Targets the device named by Baby3App.productId and deviceName; the command is sent only when
     * isOnline returns true.
     */
    private fun sendCommand(command: String) {
        if (isOnline()) {
            val tencent = TencentIOT.instance
            val device = Baby3App
            tencent.sendCmdSync(device.productId, device.deviceName, command, 0)
        }
    }

    //刷新相关信息
    private fun refreshUi() {
        // Throws if no device data has been stored yet; the only caller here runs after
        // commandRequest has called updateDeviceData.
        val state = Baby3App.data!!
        // AI Mode
        if ("1" == state.curAIMode) {
            usingText!!.text = resources.getString(R.string.babypro2_setting_sleep_using)
            usingText!!.background =
                resources.getDrawableForDensity(R.drawable.baby2_smart_using_shape, 0, null)
            usingText!!.setTextColor(resources.getColor(R.color.babypro2_mode_using, null))
        } else {
            usingText!!.text = resources.getString(R.string.babypro2_setting_sleep_use)
            usingText!!.background =
                resources.getDrawableForDensity(R.drawable.baby2_smart_use_shape, 0, null)
            usingText!!.setTextColor(resources.getColor(R.color.white, null))

        }

        val cmd = state.REQUEST_CMD

        // After a SetAIMode reply only the AI-mode label above is redrawn; fence, cry, PTZ, care
        // time and the switch keep their current display.
        if ("SetAIMode" == cmd) {
            return
        }

        val fence = state.FENCE
        val appease = state.APPEASE
        val fenceValue =
            resources.getString(if ("1" == fence) R.string.baby_have_setting else R.string.baby_not_setting)
        val timerStr = state.ParlorWorkTime

        fenceText?.text = if (TextUtils.isEmpty(fenceValue)) "" else fenceValue

        val cryValue =
            resources.getString(if ("1" == appease) R.string.baby_have_setting else R.string.baby_not_setting)
        cryText?.text = if (TextUtils.isEmpty(cryValue)) "" else cryValue

        val pt = state.PT

        // PT values mirror the PTZ_TRACK commands: "2" baby, "1" pedestrian, anything else
        // (including null) shows the closed label.
        when (pt) {
            "2" -> {
                ptzText!!.text = mContext.resources.getString(R.string.baby_monitor_baby)
            }

            "1" -> {
                ptzText!!.text = mContext.resources.getString(R.string.baby_monitor_pedestrian)
            }

            else -> {
                ptzText!!.text = mContext.resources.getString(R.string.baby_setting_sens_close)
            }
        }

        // An empty ParlorWorkTime hides the care-time row, but the parsing below still runs on it.
        careTimeLayout!!.visibility = if (TextUtils.isEmpty(timerStr)) View.GONE else View.VISIBLE

        // For "08:00-20:00", startTime becomes "08:00" and endTime "20:00"; a value with no dash
        // leaves the previous times in place.
        if (timerStr.contains("-")) {
            startTime = timerStr.substringBefore("-")
            endTime = timerStr.substring(timerStr.indexOf("-") + 1)
        }

        // "00:00-00:00" shows the all-day label; unlike onConfirm, "00:00-24:00" here shows the
        // raw string.
        if (startTime == endTime) {
            careTimeText!!.text = mContext.resources.getString(R.string.timer_all_day)
        } else {
            careTimeText!!.text = timerStr
        }

        val switchSettings = "1" == state.babyAppearNotify
        parlorSwitch!!.isChecked = switchSettings
    }

    /**
     * The start index comes from indexOfHourMinute and the end index from indexOfTimeSlot, and
     * both are handed to the wheel as initial positions.
     */
    private fun showTimePicker() {
        startIndex = DateTimeHelper.indexOfHourMinute(startTime)
        endIndex = DateTimeHelper.indexOfTimeSlot(endTime)

        val wheelPickerDialog = WheelPickerDialog.create(mContext)
            .setTitles(
                StringUtils.getString(R.string.baby_work_time_start_time),
                StringUtils.getString(R.string.baby_work_time_end_time),
                ContextCompat.getColor(mContext, R.color.dialog_title_color)
            )
            .setCancelButton(
                StringUtils.getString(R.string.common_dialog_cancel),
                ContextCompat.getColor(mContext, R.color.dialog_cancel_color)
            )
            .setConfirmButton(
                StringUtils.getString(R.string.common_dialog_confirm),
                ContextCompat.getColor(mContext, R.color.dialog_confirm_color)
            )
            .setData(
                DateTimeHelper.getTimeSlots(),
                DateTimeHelper.getTimeSlotsCopy(),
                startIndex,
                endIndex
            )
            .setListener(object : WheelPickerDialog.OnPickListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(
                    dialog: Dialog,
                    leftData: String,
                    rightData: String,
                    firstIndex: Int,
                    secondIndex: Int
                ) {
                    // The picked values are kept so the next picker opening starts from them even
                    // before the device replies.
                    startIndex = firstIndex
                    endIndex = secondIndex
                    startTime = leftData
                    endTime = rightData

                    dialog.dismiss()

                    val wholeTimer = startTime + "-" + endTime

                    // Either equal times or the full span "00:00" to "24:00" show the all-day
                    // label.
                    if (startTime == endTime || (startTime == "00:00" && endTime == "24:00")) {
                        careTimeText!!.text = mContext.resources.getString(R.string.timer_all_day)
                    } else {
                        careTimeText!!.text = wholeTimer

                    }

                    // Sent with commas, e.g. "ParlorWorkTime,08:00,20:00", while refreshUi reads
                    // the stored ParlorWorkTime by splitting on a dash.
                    val timeCommand = "ParlorWorkTime,$startTime,$endTime"
                    sendCommand(timeCommand)
                }
            })

        wheelPickerDialog.show(mContext)
    }

    /**
     * Index 1 maps to PTZ_TRACK,2 (baby) and index 2 to PTZ_TRACK,1 (pedestrian), and the label is
     * updated before any reply comes back.
     */
    private fun selectPtzTrace(index: Int) {
        val curData = Baby3App.data

        // When Baby3App.data is null the comparison is false, so the confirmation dialog shows
        // instead of sending directly.
        if (curData?.FENCE == "0") {
            when (index) {
                1 -> {
                    ptzText?.text = mContext.resources.getString(R.string.baby_monitor_baby)
                    sendCommand("PTZ_TRACK,2")
                }

                2 -> {
                    ptzText?.text = mContext.resources.getString(R.string.baby_monitor_pedestrian)
                    sendCommand("PTZ_TRACK,1")
                }
            }

        } else {
            // SettingDialogCallback applies the same index-to-command mapping only if the user
            // confirms; cancel sends nothing.
            CommonDialog
                .getOrCreate(this)
                .setContent(resources.getString(R.string.babypro2_setting_open_ptz_tips))
                .setCancelText(resources.getString(R.string.Cancel))
                .setConfirmText(resources.getString(R.string.baby_ai_open_sure))
                .setPersistent(false)
                .setListener(SettingDialogCallback(index, this))
                .show()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.baby3_activity_parlor_setting
    }

    override fun onLayoutInit() {
        super.onLayoutInit()

        findViewById<TitleLayout>(R.id.tl_setting).run {
            setOnLeftViewClickListener { onBackClick(this@Baby3SettingParlorActivity, it) }
            setOnRightViewClickListener { onHelpClick(this@Baby3SettingParlorActivity, it) }
        }

        cryLayout = findViewById(R.id.rl_cry)
        cryText = findViewById(R.id.tv_cry)

        ptzText = findViewById<TextView>(R.id.tv_ptz)

        ptzTraceLayout = findViewById<RelativeLayout>(R.id.rl_ptz_trace)
        parlorSwitch = findViewById<SwitchCompat>(R.id.switch_parlor)

        fenceLayout = findViewById(R.id.rl_fence)
        fenceText = findViewById(R.id.tv_fence)
        careTimeLayout = findViewById(R.id.rlCareTime)
        careTimeText = findViewById(R.id.tvCareTime)

        usingText = findViewById<TextView>(R.id.using)

        // 回到主页点击事件
        findViewById<TextView>(R.id.backToMain).setOnClickListener {
            onBackToMainClick(it)
        }

        // Registers the activity with Baby3App, which backToMain can later act on.
        Baby3App.addActivity(this)
        bindClickListeners()
    }

    override fun onPause() {
        super.onPause()
        // Stops command replies from reaching this activity while it is not in the foreground.
        TencentIOT.instance.unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        Baby3App.setCurrentActivity(this)
        // Registered before the requests below so their replies are caught by commandCallback.
        TencentIOT.instance.registerCallback(commandCallback)

        sendCommand("AIModePage,1")
        sendCommand("GetAIMode")
        // Paired with cancelRequests, which handleMessage calls when the first reply triggers a
        // refresh.
        attachRequests()
    }


    companion object {

        private fun getActivityContext(activity: Baby3SettingParlorActivity): BaseActivity2 {
            return activity.mContext
        }

        private fun getPtzText(activity: Baby3SettingParlorActivity): TextView? {
            return activity.ptzText
        }


        private fun sendCommand(activity: Baby3SettingParlorActivity, command: String) {
            activity.sendCommand(command)
        }

        /**
         * Any message other than 99 is ignored; false is returned in every case.
         */
        private fun handleMessage(activity: Baby3SettingParlorActivity, msg: Message): Boolean {
            if (msg.what == 99) {
                activity.cancelRequests()
                activity.refreshUi()
            }
            return false
        }

        private fun openCryCalming(activity: Baby3SettingParlorActivity, v: View) {
            ActivityNavigator.startActivity(
                activity,
                Baby3CryingCalmingActivity::class.java,
                null
            )
        }

        private fun openVirtualFence(activity: Baby3SettingParlorActivity, v: View) {
            // Navigation happens only when device data exists; the fence screen always receives
            // mode "1".
            val state = Baby3App.data ?: return
            val bundle = Bundle().apply {
                putString("mode", "1")
            }
            ActivityNavigator.startActivity(activity, Baby3VirtualFenceActivity::class.java, bundle)
        }

        /**
         * The current PTZ label text is passed into the three-item dialog alongside the three
         * option labels.
         */
        private fun showPtzTraceDialog(activity: Baby3SettingParlorActivity, v: View) {
            if (activity.isOnline()) {
                val ptzDialog = DialogFactory.getInstance().createThreeItemDialog(
                    activity.mContext,
                    activity.mContext.resources.getString(R.string.babypro2_breath_PTZ_trace),
                    activity.mContext.resources.getString(R.string.baby_monitor_baby),
                    activity.mContext.resources.getString(R.string.baby_monitor_pedestrian),
                    activity.mContext.resources.getString(R.string.baby_setting_sens_close),
                    "",
                    "",
                    "",
                    activity.ptzText!!.text.toString(),
                    activity.resources.getString(R.string.Cancel),
                    activity.resources.getString(R.string.common_dialog_save),
                ) { dialog, index ->
                    onPtzTraceChoice(activity, dialog, index)
                }

                ptzDialog.show()
            } else {
                ToastUtil.showDefault(
                    activity,
                    activity.resources.getString(R.string.device_not_online_tips)
                )
            }
        }

        /**
         * Indices 1 and 2 go through selectPtzTrace and its fence check; index 3 turns tracking
         * off directly with PTZ_TRACK,0. The dialog is dismissed for every index, including ones
         * not handled.
         */
        private fun onPtzTraceChoice(activity: Baby3SettingParlorActivity, dialog: Dialog, index: Int) {
            when (index) {
                1 -> activity.selectPtzTrace(1)
                2 -> activity.selectPtzTrace(2)
                3 -> {
                    activity.ptzText?.text = activity.mContext.resources.getString(R.string.baby_setting_sens_close)
                    sendCommand(activity, "PTZ_TRACK,0")
                }
            }
            dialog.dismiss()
        }

        private fun onAppearSwitchClick(activity: Baby3SettingParlorActivity, v: View) {
            if (activity.isOnline()) {
                // By the time the click listener runs, SwitchCompat has already toggled isChecked,
                // so the command matches the new switch position.
                if (!activity.parlorSwitch!!.isChecked) {
                    sendCommand(activity, "BabyAppearNotify,0")
                } else {
                    sendCommand(activity, "BabyAppearNotify,1")
                }
            } else {
                // Undoes the toggle the click already applied, so the switch keeps showing the
                // device's last known state.
                activity.parlorSwitch!!.isChecked = !activity.parlorSwitch!!.isChecked
                ToastUtil.showDefault(
                    activity,
                    activity.resources.getString(R.string.device_not_online_tips)
                )
            }
        }

        /**
         * The reply carries REQUEST_CMD SetAIMode, which makes refreshUi update only the AI-mode
         * label.
         */
        private fun onAiModeClick(activity: Baby3SettingParlorActivity, v: View) {
            sendCommand(activity, "SetAIMode,1")
        }

        private fun onCareTimeClick(activity: Baby3SettingParlorActivity, v: View) {
            activity.showTimePicker()
        }

        private fun onBackClick(activity: Baby3SettingParlorActivity, v: View) {
            activity.finish()
        }

        private fun onHelpClick(activity: Baby3SettingParlorActivity, v: View) {
            // Opens the care help page in the app's web viewer.
            X5WebLauncher.openUrl(
                activity,
                "https://www.vendor.example/baby-plus-app/baby-plus-living-room-care.html"
            )
        }

        // 回到主页点击事件
        private fun onBackToMainClick(v: View) {
            Baby3App.backToMain()
        }
    }

    /**
     * Holds a reference to the activity and reaches its private members through the companion
     * accessors.
     */
    class SettingDialogCallback(private val mode: Int, private val activity: Baby3SettingParlorActivity) :
        DialogActionListener {

        override fun onConfirm(dialog: Dialog) {
            if (mode == 1) {
                // Mode 1 means baby tracking (PTZ_TRACK,2) and mode 2 means pedestrian tracking
                // (PTZ_TRACK,1); any other mode only dismisses.
                getPtzText(activity)?.setText(getActivityContext(activity).getResources().getString(R.string.baby_monitor_baby))
                sendCommand(activity, "PTZ_TRACK,2")
            } else if (mode == 2) {
                getPtzText(activity)?.setText(getActivityContext(activity).getResources().getString(R.string.baby_monitor_pedestrian))
                sendCommand(activity, "PTZ_TRACK,1")
            }
            dialog.dismiss()
        }

        override fun onCancel(dialog: Dialog) {
            dialog.dismiss()
        }
    }
}
