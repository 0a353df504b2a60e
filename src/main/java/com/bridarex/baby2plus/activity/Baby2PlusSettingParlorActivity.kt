/*
 * Shows and edits the living-room care settings of the device, reading state from the shared
 * Baby2PlusApp.data and sending text commands of the form "NAME,value" through
 * TencentIOT.sendCmdSync. On resume it registers commandCallback and asks the device for its
 * AI-mode state. Each JSON reply is merged into the shared data, and message 99 on a main-looper
 * Handler makes refreshUi redraw every label. User actions (PTZ dialog, switch, schedule picker,
 * AI mode button) set their own label at once and send the matching command. onPause unregisters
 * the callback and drops pending refreshes, so the page is not redrawn while hidden.
 */
package com.bridarex.baby2plus.activity

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import listener.DialogActionListener
import app.dialog2.WheelPickerDialog
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baby2plus.data.Baby2PlusData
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

/**
 * Parlor (living room) care setting page.
 *
 * Settings shown:
 *  - Crying calming
 *  - Virtual fence
 *  - PTZ tracking mode
 *  - Baby appear notification
 *  - AI mode switch
 *  - Care time schedule
 */
class Baby2PlusSettingParlorActivity : BaseActivity2() {

    /**
     * View fields stay null until onLayoutInit finds them, and bindClickListeners and refreshUi
     * dereference them with !!, so both must run after onLayoutInit.
     */
    private var cryLayout: RelativeLayout? = null
    private var fenceLayout: RelativeLayout? = null
    private var ptzTraceLayout: RelativeLayout? = null
    private var careTimeLayout: RelativeLayout? = null

    private var cryText: TextView? = null
    private var fenceText: TextView? = null
    private var aiModeText: TextView? = null
    private var ptzText: TextView? = null
    private var careTimeText: TextView? = null
    private var parlorSwitch: SwitchCompat? = null

    /**
     * startIndex and endIndex are wheel positions in the schedule picker, and startTime and
     * endTime are "HH:MM" strings. Both times default to "00:00", so until the device reports a
     * schedule they are equal and count as all day.
     */
    private var startIndex = 0
    private var endIndex = 0
    private var startTime = "00:00"
    private var endTime = "00:00"

    /**
     * Message 99 is the refresh signal posted by commandCallback. Returning false lets the Handler
     * go on to its own handleMessage as well.
     */
    private val handlerCallback = Handler.Callback { msg ->
        if (msg.what == 99) {
            cancelRequests()
            refreshUi()
        }
        false
    }
    /**
     * Bound to the main looper, so refreshUi always touches views on the main thread, whatever
     * thread posts the message.
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    // ── Layout ──────────────────────────────────────────────

    override fun getLayoutId(): Int = R.layout.baby2plus_activity_parlor_setting

    override fun onLayoutInit() {
        super.onLayoutInit()

        val titleLayout = findViewById<TitleLayout>(R.id.tl_setting)
        titleLayout.setOnLeftViewClickListener { finish() }
        titleLayout.setOnRightViewClickListener {
            X5WebLauncher.openUrl(this, "https://www.vendor.example/baby-plus-app/baby-plus-living-room-care.html")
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
        aiModeText = findViewById(R.id.using)

        findViewById<TextView>(R.id.backToMain).setOnClickListener {
            Baby2PlusApp.backToMain()
        }

        Baby2PlusApp.addActivity(this)
        // Listeners are bound last because they dereference the view fields found above with !!.
        bindClickListeners()
    }

    private fun bindClickListeners() {
        cryLayout!!.setOnClickListener {
            ActivityNavigator.startActivity(
                this,
                Baby2PlusCryingCalmingActivity::class.java, null
            )
        }

        fenceLayout!!.setOnClickListener {
            val baby2plusData = Baby2PlusApp.data
            // The fence editor opens only once device data exists, and it always receives "mode" =
            // "1".
            if (baby2plusData == null) return@setOnClickListener
            val bundle = Bundle()
            bundle.putString("mode", "1")
            ActivityNavigator.startActivity(
                this,
                Baby2PlusVirtualFenceActivity::class.java, bundle
            )
        }

        ptzTraceLayout!!.setOnClickListener {
            if (isDeviceOnline()) {
                val dialogClose = DialogFactory.getInstance()
                // The dialog reports which = 1 (baby), 2 (pedestrian) or 3 (off), and the label
                // currently shown is passed in with the options.
                dialogClose.createThreeItemDialog(
                    mContext,
                    mContext.resources.getString(R.string.babypro2_breath_PTZ_trace),
                    mContext.resources.getString(R.string.baby_monitor_baby),
                    mContext.resources.getString(R.string.baby_monitor_pedestrian),
                    mContext.resources.getString(R.string.baby_setting_sens_close),
                    "",
                    "",
                    "",
                    ptzText!!.text.toString(),
                    resources.getString(R.string.Cancel),
                    resources.getString(R.string.common_dialog_save)
                ) { dialog, which ->
                    when (which) {
                        // Baby and pedestrian tracking go through applyPtzTrackMode, which may ask
                        // for confirmation first, while "off" is applied directly with
                        // PTZ_TRACK,0.
                        1 -> applyPtzTrackMode(1)
                        2 -> applyPtzTrackMode(2)
                        3 -> {
                            ptzText?.setText(mContext.resources.getString(R.string.baby_setting_sens_close))
                            sendDeviceCommand("PTZ_TRACK,0")
                        }
                    }
                    // The dialog is dismissed for every which value, including ones no branch
                    // handles.
                    dialog.dismiss()
                }.show()
            } else {
                ToastUtil.show(this, resources.getString(R.string.device_not_online_tips))
            }
        }

        parlorSwitch!!.setOnClickListener {
            if (isDeviceOnline()) {
                // The click listener runs after the switch has already toggled itself, so
                // isChecked holds the new state: checked sends BabyAppearNotify,1 and unchecked
                // sends 0.
                if (!parlorSwitch!!.isChecked) {
                    sendDeviceCommand("BabyAppearNotify,0")
                } else {
                    sendDeviceCommand("BabyAppearNotify,1")
                }
            } else {
                // When offline, the toggle is flipped back so the switch keeps showing the
                // device's last known state.
                parlorSwitch!!.isChecked = !parlorSwitch!!.isChecked
                ToastUtil.show(this, resources.getString(R.string.device_not_online_tips))
            }
        }

        aiModeText!!.setOnClickListener {
            // The device's reply carries REQUEST_CMD "SetAIMode", and for that reply refreshUi
            // redraws only this button.
            sendDeviceCommand("SetAIMode,1")
        }

        careTimeLayout!!.setOnClickListener {
            showWorkTimeDialog()
        }
    }

    private fun isDeviceOnline(): Boolean {
        // The device is always treated as online here
        return true
    }

    /**
     * Sends the command with a final argument of 0. Any result of sendCmdSync is ignored, and the
     * UI changes only when a reply arrives through commandCallback.
     */
    private fun sendDeviceCommand(command: String) {
        if (!isDeviceOnline()) return
        TencentIOT.instance.sendCmdSync(
            Baby2PlusApp.productId,
            Baby2PlusApp.deviceName,
            command, 0
        )
    }

    /**
     * Requires Baby2PlusApp.data to be set, which holds after commandCallback has merged a reply.
     */
    private fun refreshUi() {
        val data: Baby2PlusData = Baby2PlusApp.data!!
        // Only curAIMode "1" gives the "using" text, drawable and colour. Any other value, null
        // included, gives the "use" style.
        if (TextUtils.equals("1", data.curAIMode)) {
            aiModeText!!.setText(resources.getString(R.string.babypro2_setting_sleep_using))
            aiModeText!!.setBackground(
                resources.getDrawableForDensity(
                    R.drawable.baby2plus_smart_using_shape, 0,
                    null
                )
            )
            aiModeText!!.setTextColor(resources.getColor(R.color.baby2plus_mode_using, null))
        } else {
            aiModeText!!.setText(resources.getString(R.string.babypro2_setting_sleep_use))
            aiModeText!!.setBackground(
                resources.getDrawableForDensity(R.drawable.baby2plus_smart_use_shape, 0, null)
            )
            aiModeText!!.setTextColor(resources.getColor(R.color.white, null))
        }

        // A SetAIMode response only updates the AI mode button
        if ("SetAIMode" == data.REQUEST_CMD) return

        val fence = data.FENCE
        val crying = data.APPEASE
        // Only the exact string "1" counts as set, so "0", null or any other value shows "not
        // set".
        val boolFence = "1" == fence
        val boolCrying = "1" == crying
        val hasFence = resources.getString(if (boolFence) R.string.baby_have_setting else R.string.baby_not_setting)
        val workTime = data.ParlorWorkTime

        fenceText?.setText(if (TextUtils.isEmpty(hasFence)) "" else hasFence)

        val hasCrying = resources.getString(if (boolCrying) R.string.baby_have_setting else R.string.baby_not_setting)
        cryText?.setText(if (TextUtils.isEmpty(hasCrying)) "" else hasCrying)

        // This mapping mirrors the commands sent: PT "2" shows baby, "1" shows pedestrian, and
        // anything else shows off.
        val pt = data.PT
        when (pt) {
            "2" -> ptzText!!.setText(mContext.resources.getString(R.string.baby_monitor_baby))
            "1" -> ptzText!!.setText(mContext.resources.getString(R.string.baby_monitor_pedestrian))
            else -> ptzText!!.setText(mContext.resources.getString(R.string.baby_setting_sens_close))
        }

        // An empty schedule hides the care-time row entirely.
        careTimeLayout!!.setVisibility(if (TextUtils.isEmpty(workTime)) View.GONE else View.VISIBLE)
        // For example, "08:00-20:00" gives startTime "08:00" and endTime "20:00", and the label
        // shows the raw text. Without a "-", the previous times stay and are what the picker opens
        // on.
        if (workTime.contains("-")) {
            startTime = workTime.substringBefore("-")
            endTime = workTime.substringAfter("-")
        }
        // For example, "00:00-00:00" splits into equal times and shows the all-day text.
        val timeStr = if (startTime == endTime) {
            mContext.getResources().getString(R.string.timer_all_day)
        } else {
            workTime
        }
        careTimeText!!.setText(timeStr)

        // The switch is set without a click, so no command is sent; it is checked only for
        // babyAppearNotify "1".
        parlorSwitch!!.isChecked = "1" == data.babyAppearNotify
    }

    private fun showWorkTimeDialog() {
        // The picker opens on the current times, which DateTimeHelper converts to wheel indices.
        startIndex = DateTimeHelper.indexOfHourMinute(startTime)
        endIndex = DateTimeHelper.indexOfTimeSlot(endTime)
        // The left wheel gets getTimeSlots() and the right wheel gets getTimeSlotsCopy(), each
        // preselected at the index computed above.
        val dialog: WheelPickerDialog = WheelPickerDialog.create(mContext)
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
            .setData(DateTimeHelper.getTimeSlots(), DateTimeHelper.getTimeSlotsCopy(), startIndex, endIndex)
            .setListener(object : WheelPickerDialog.OnPickListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(
                    dialog: Dialog,
                    leftData: String,
                    rightData: String,
                    leftIndex: Int,
                    rightIndex: Int
                ) {
                    // The choice is stored so the next open starts on it, and refreshUi may later
                    // overwrite it from the device.
                    startIndex = leftIndex
                    endIndex = rightIndex
                    startTime = leftData
                    endTime = rightData
                    dialog.dismiss()
                    val timeStr = "$startTime-$endTime"
                    // For example, 08:00 to 08:00, or 00:00 to 24:00, shows the all-day text,
                    // while 08:00 to 20:00 shows "08:00-20:00".
                    if (startTime == endTime || (startTime == "00:00" && endTime == "24:00")) {
                        careTimeText!!.setText(mContext.resources.getString(R.string.timer_all_day))
                    } else {
                        careTimeText!!.setText(timeStr)
                    }
                    // This is sent comma-separated, as in "ParlorWorkTime,08:00,20:00", while the
                    // device's reported schedule is parsed with a hyphen in refreshUi.
                    val str = "ParlorWorkTime,$startTime,$endTime"
                    sendDeviceCommand(str)
                }
            })
        dialog.show(mContext)
    }

    /**
     * When FENCE is exactly "0", the mode is applied at once: mode 1 shows baby and sends
     * PTZ_TRACK,2, and mode 2 shows pedestrian and sends PTZ_TRACK,1. Any other FENCE value, or
     * missing data, opens a confirmation dialog first.
     */
    private fun applyPtzTrackMode(mode: Int) {
        val baby2plusData = Baby2PlusApp.data
        if ("0" == baby2plusData?.FENCE) {
            if (mode == 1) {
                ptzText?.setText(mContext.resources.getString(R.string.baby_monitor_baby))
                sendDeviceCommand("PTZ_TRACK,2")
            } else if (mode == 2) {
                ptzText?.setText(mContext.resources.getString(R.string.baby_monitor_pedestrian))
                sendDeviceCommand("PTZ_TRACK,1")
            }
        } else {
            CommonDialog.getOrCreate(this)
                .setContent(resources.getString(R.string.babypro2_setting_open_ptz_tips))
                .setCancelText(resources.getString(R.string.Cancel))
                .setConfirmText(resources.getString(R.string.baby_ai_open_sure))
                .setPersistent(true)
                .setListener(PtzTraceDialogCallback(mode, this))
                .show()
        }
    }

    /**
     * Carries the chosen mode and the activity into the confirmation dialog. Confirm applies the
     * same label and command mapping as applyPtzTrackMode, and cancel leaves both the label and
     * the device unchanged.
     */
    class PtzTraceDialogCallback(
        private val mode: Int,
        private val activity: Baby2PlusSettingParlorActivity
    ) : DialogActionListener {
        override fun onCancel(dialog: Dialog) {
            dialog.dismiss()
        }

        override fun onConfirm(dialog: Dialog) {
            when (mode) {
                1 -> {
                    activity.ptzText?.setText(activity.mContext.resources.getString(R.string.baby_monitor_baby))
                    activity.sendDeviceCommand("PTZ_TRACK,2")
                }
                2 -> {
                    activity.ptzText?.setText(activity.mContext.resources.getString(R.string.baby_monitor_pedestrian))
                    activity.sendDeviceCommand("PTZ_TRACK,1")
                }
            }
            dialog.dismiss()
        }
    }

    /**
     * Only commandRequest acts. A JSON payload is merged into the shared data and then triggers a
     * refresh through message 99, and any non-JSON payload is ignored.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {}
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2PlusApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onInfoSEI(sei: String?) {}
        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {}
    }

    /**
     * Unregistering and clearing queued messages keeps replies from redrawing this page while it
     * is not in front.
     */
    override fun onPause() {
        super.onPause()
        TencentIOT.instance.unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        Baby2PlusApp.setCurrentActivity(this)
        // The callback is registered before the requests are sent, so the replies to AIModePage
        // and GetAIMode reach commandCallback.
        TencentIOT.instance.registerCallback(commandCallback)
        sendDeviceCommand("AIModePage,1")
        sendDeviceCommand("GetAIMode")
        attachRequests()
    }
}
