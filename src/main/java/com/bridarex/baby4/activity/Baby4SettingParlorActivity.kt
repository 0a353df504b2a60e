/*
 * Shows and edits the living-room care settings of one device: crying calming, virtual fence, PTZ
 * tracking mode, care time window, the AI mode label and the baby-appears notification switch. On
 * resume it registers a TencentIOT callback, sends two query commands and shows a loading state.
 * Each JSON reply is stored through Baby4App.updateDeviceData, and updateViews then redraws every
 * row from Baby4App.data. User edits update the row text at once and send a comma-separated
 * command through sendDeviceCommand, so the screen depends on the device's next reply to confirm
 * the new state.
 */
package com.bridarex.baby4.activity

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT
import app.dialog2.WheelPickerDialog
import listener.DialogActionListener

/**
 * 客厅守护设置页面。
 */
class Baby4SettingParlorActivity : BaseActivity2() {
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
     * Wheel positions for the care-time picker; showWorkTimePicker recomputes them from startTime
     * and endTime each time it opens, and a confirm overwrites them.
     */
    private var startIndex = 0
    private var endIndex = 0
    /**
     * Both default to the same value, so before any reply with a dash the care-time row reads as
     * all day. A reply whose ParlorWorkTime has no dash leaves the previous values in place.
     */
    private var startTime = "00:00"
    private var endTime = "00:00"

    /**
     * Registered only between onResume and onPause, so device replies that arrive while the page
     * is paused are neither stored nor drawn.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onDeviceMsgArrived(productId: String?, payload: ByteArray?, payloadLen: Int) = Unit

        // Non-JSON payloads are dropped before anything is stored. View work is posted to
        // Dispatchers.Main, so updateViews touches the views only on the main thread.
        override fun commandRequest(id: String, requestCmd: String) {
            if (!JsonUtil.isJsonString(requestCmd)) {
                return
            }
            // 保存设备回包并在主线程刷新页面
            Baby4App.updateDeviceData(requestCmd)
            lifecycleScope.launch(Dispatchers.Main) {
                updateViews()
            }
        }

        override fun onInfoSEI(productId: String?) = Unit

        override fun avDataRecvHandle(streamId: String?, data: ByteArray?, length: Int) = Unit
    }

    override fun getLayoutId(): Int = R.layout.baby4_activity_parlor_setting

    override fun initViews() {
        super.initViews()
        val titleLayout = findViewById<TitleLayout>(R.id.tl_setting)
        titleLayout.setOnLeftViewClickListener { onBackClick(it) }
        titleLayout.setOnRightViewClickListener { openHelpPage(it) }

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
        findViewById<TextView>(R.id.backToMain).setOnClickListener { goToMainPage(it) }

        Baby4App.addActivity(this)
        bindClickListeners()
    }

    private fun bindClickListeners() {
        // Uses !!, so initViews must have found all six views; a missing id in the layout fails
        // here.
        cryLayout!!.setOnClickListener { openCryCalmingPage(it) }
        fenceLayout!!.setOnClickListener { openVirtualFencePage(it) }
        ptzTraceLayout!!.setOnClickListener { showPtzDialog(it) }
        parlorSwitch!!.setOnClickListener { onAppearSwitchClick(it) }
        aiModeText!!.setOnClickListener { onAiModeClick(it) }
        careTimeLayout!!.setOnClickListener { onCareTimeClick(it) }
    }

    private fun openCryCalmingPage(view: View) {
        ActivityNavigator.start(this, Baby4CryingCalmingActivity::class.java, null)
    }

    private fun openVirtualFencePage(view: View) {
        // No device data has been received yet, so the tap is ignored without feedback.
        if (Baby4App.data == null) {
            return
        }
        val bundle = Bundle().apply { putString("mode", "1") }
        ActivityNavigator.start(this, Baby4VirtualFenceActivity::class.java, bundle)
    }

    private fun showPtzDialog(view: View) {
        if (!isDeviceOnline()) {
            ToastUtil.showBottom2(this, getStringRes(R.string.device_not_online_tips))
            return
        }
        // Item positions map to the option strings in order: 1 is baby, 2 is pedestrian, 3 is off.
        // The current row text is passed in as the preselected value.
        val dialog = DialogFactory.getInstance().createThreeItemDialog(
            mContext,
            getStringRes(R.string.babypro2_breath_PTZ_trace),
            getStringRes(R.string.baby_monitor_baby),
            getStringRes(R.string.baby_monitor_pedestrian),
            getStringRes(R.string.baby_setting_sens_close),
            "",
            "",
            "",
            ptzText!!.text.toString(),
            getStringRes(R.string.Cancel),
            getStringRes(R.string.common_dialog_save)
        ) { dialog, item ->
            onPtzDialogChoice(dialog, item)
        }
        dialog.show()
    }

    private fun onPtzDialogChoice(dialog: Dialog, item: Int) {
        // Item 3 turns tracking off at once with no confirmation. Items 1 and 2 may still open a
        // confirm dialog in applyPtzMode, and any other item only closes the dialog.
        when (item) {
            1 -> applyPtzMode(1)
            2 -> applyPtzMode(2)
            3 -> {
                ptzText?.text = getStringRes(R.string.baby_setting_sens_close)
                sendDeviceCommand("PTZ_TRACK,0")
            }
        }
        dialog.dismiss()
    }

    private fun onAppearSwitchClick(view: View) {
        if (!isDeviceOnline()) {
            // The switch has already toggled itself when the click listener runs, so flipping it
            // back undoes the user's tap.
            parlorSwitch!!.isChecked = !parlorSwitch!!.isChecked
            ToastUtil.showBottom2(this, getStringRes(R.string.device_not_online_tips))
            return
        }
        // isChecked is the state after the tap: turning the switch off sends 0 and turning it on
        // sends 1.
        if (!parlorSwitch!!.isChecked) {
            sendDeviceCommand("BabyAppearNotify,0")
        } else {
            sendDeviceCommand("BabyAppearNotify,1")
        }
    }

    private fun onAiModeClick(view: View) {
        sendDeviceCommand("SetAIMode,1")
    }

    private fun onCareTimeClick(view: View) {
        showWorkTimePicker()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun openHelpPage(view: View) {
        X5WebLauncher.openUrl(
            this,
            "https://help.vendor.example/baby-plus-app/baby-plus-living-room-care.html"
        )
    }

    private fun goToMainPage(view: View) {
        Baby4App.backToMain()
    }

    /**
     * Commands go out only when the device counts as online; otherwise they are dropped without a
     * message.
     */
    private fun sendDeviceCommand(command: String) {
        if (!isDeviceOnline()) {
            return
        }
        TencentIOT.getInstance().sendCmdSync(
            Baby4App.productId,
            Baby4App.deviceName,
            command,
            0
        )
    }

    private fun updateViews() {
        // Loading ends on any reply, including one without device data.
        dismissLoading()
        val data = Baby4App.data ?: return

        // The AI mode label is redrawn for every reply. A curAIMode of "1" shows the in-use text,
        // shape and colour, and any other value shows the use text in white.
        aiModeText?.let { textView ->
            if ("1" == data.curAIMode) {
                textView.text = getStringRes(R.string.babypro2_setting_sleep_using)
                textView.background = getDrawableValue(R.drawable.baby4_smart_using_shape)
                textView.setTextColor(getColorValue(R.color.baby4_mode_using))
            } else {
                textView.text = getStringRes(R.string.babypro2_setting_sleep_use)
                textView.background = getDrawableValue(R.drawable.baby4_smart_use_shape)
                textView.setTextColor(getColorValue(R.color.white))
            }
        }

        // SetAIMode 的回包只更新模式标签
        if ("SetAIMode" == data.REQUEST_CMD) {
            return
        }

        val fenceEnabled = "1" == data.FENCE
        fenceText?.text = getStringRes(
            if (fenceEnabled) {
                R.string.baby_have_setting
            } else {
                R.string.baby_not_setting
            }
        )
        // The PTZ row is hidden unless TRACK_ENABLE is "1", so it cannot be tapped on devices
        // without tracking.
        ptzTraceLayout?.visibility = if ("1" == data.TRACK_ENABLE) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // These values mirror the commands sent in applyPtzMode: baby is 2 and pedestrian is 1.
        // Any other value, including a missing one, shows off.
        ptzText?.text = when (data.PT) {
            "2" -> getStringRes(R.string.baby_monitor_baby)
            "1" -> getStringRes(R.string.baby_monitor_pedestrian)
            else -> getStringRes(R.string.baby_setting_sens_close)
        }

        val workTime = data.ParlorWorkTime
        val cryEnabled = "1" == data.APPEASE
        cryText?.text = getStringRes(
            if (cryEnabled) {
                R.string.baby_have_setting
            } else {
                R.string.baby_not_setting
            }
        )
        // An empty ParlorWorkTime hides the care-time row entirely.
        careTimeLayout?.visibility = if (workTime.isNotEmpty()) View.VISIBLE else View.GONE

        // Example: "08:00-20:00" gives startTime "08:00" and endTime "20:00", and the row shows
        // "08:00-20:00". "00:00-00:00" gives equal times, so the row shows all day.
        if (workTime.contains("-")) {
            startTime = workTime.substringBefore("-")
            endTime = workTime.substringAfter("-")
        }

        if (startTime == endTime) {
            careTimeText?.text = getStringRes(R.string.timer_all_day)
        } else {
            careTimeText?.text = workTime
        }

        val appearSwitchOn = "1" == data.babyAppearNotify
        parlorSwitch?.isChecked = appearSwitchOn
    }

    private fun showWorkTimePicker() {
        // Converts the stored times back to wheel positions. Without this, the picker would open
        // at the positions from the last confirm rather than the latest device value.
        startIndex = DateTimeHelper.indexOfTimeSlot(startTime)
        endIndex = DateTimeHelper.indexOfHourMinute(endTime)

        WheelPickerDialog.create(mContext)
            .setTitles(
                getStringRes(R.string.baby_work_time_start_time),
                getStringRes(R.string.baby_work_time_end_time),
                getColorValue(R.color.dialog_title_color)
            )
            .setCancelButton(
                getStringRes(R.string.common_dialog_cancel),
                getColorValue(R.color.dialog_cancel_color)
            )
            .setConfirmButton(
                getStringRes(R.string.common_dialog_confirm),
                getColorValue(R.color.dialog_confirm_color)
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
                    leftIndex: Int,
                    rightIndex: Int
                ) {
                    startIndex = leftIndex
                    endIndex = rightIndex
                    startTime = leftData
                    endTime = rightData
                    dialog.dismiss()

                    val selectedTime = "$startTime-$endTime"
                    // A zero-length range and the full 00:00 to 24:00 range both read as all day
                    // here. The command still carries the raw times, e.g.
                    // "ParlorWorkTime,08:00,20:00".
                    if (startTime == endTime || (startTime == "00:00" && endTime == "24:00")) {
                        careTimeText!!.text = getStringRes(R.string.timer_all_day)
                    } else {
                        careTimeText!!.text = selectedTime
                    }
                    sendDeviceCommand("ParlorWorkTime,$startTime,$endTime")
                }
            })
            .show(mContext)
    }

    private fun applyPtzMode(mode: Int) {
        // True only when device data exists and FENCE is exactly "0". With no data yet, the check
        // is false, so the confirmation dialog is shown.
        val fenceDisabled = Baby4App.data?.FENCE == "0"
        if (fenceDisabled) {
            // Dialog item 1 (baby) sends track value 2, and item 2 (pedestrian) sends 1. This is
            // the reverse of the item numbers and matches the PT mapping in updateViews.
            when (mode) {
                1 -> {
                    ptzText?.text = getStringRes(R.string.baby_monitor_baby)
                    sendDeviceCommand("PTZ_TRACK,2")
                }
                2 -> {
                    ptzText?.text = getStringRes(R.string.baby_monitor_pedestrian)
                    sendDeviceCommand("PTZ_TRACK,1")
                }
            }
            return
        }

        // 围栏不为 "0" 时，先弹窗确认再开启 PTZ 跟踪
        CommonDialog.getOrCreate(this)
            .setContent(getStringRes(R.string.babypro2_setting_open_ptz_tips))
            .setCancelText(getStringRes(R.string.Cancel))
            .setConfirmText(getStringRes(R.string.baby_ai_open_sure))
            .setPersistent(true)
            .setListener(PtzDialogListener(mode, this))
            .show()
    }

    /**
     * As a nested class it can reach the activity's private views and sendDeviceCommand through
     * the activity reference it holds. It repeats the same mode-to-command mapping as
     * applyPtzMode, so the two must be kept in step.
     */
    private class PtzDialogListener(
        private val mode: Int,
        private val activity: Baby4SettingParlorActivity
    ) : DialogActionListener {
        override fun onCancel(dialog: Dialog) {
            dialog.dismiss()
        }

        override fun onConfirm(dialog: Dialog) {
            // Cancel sends nothing and leaves the row text as it was. Only a confirm changes the
            // text and sends the command.
            when (mode) {
                1 -> {
                    activity.ptzText?.text = activity.getStringRes(R.string.baby_monitor_baby)
                    activity.sendDeviceCommand("PTZ_TRACK,2")
                }
                2 -> {
                    activity.ptzText?.text = activity.getStringRes(R.string.baby_monitor_pedestrian)
                    activity.sendDeviceCommand("PTZ_TRACK,1")
                }
            }
            dialog.dismiss()
        }
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        Baby4App.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
        // Sends the two query commands before showLoading. The reply handler posts to the main
        // thread, so it cannot dismiss the loading state before onResume finishes.
        sendDeviceCommand("AIModePage,1")
        sendDeviceCommand("GetAIMode")
        showLoading()
    }

    /**
     * Every online check in this class goes through here, and it returns true in all cases, so the
     * offline branches in the click handlers and sendDeviceCommand never run.
     */
    private fun isDeviceOnline(): Boolean = true

    private fun getStringRes(resId: Int): String = resources.getString(resId)

    private fun getColorValue(colorRes: Int): Int =
        resources.getColor(colorRes, null)

    private fun getDrawableValue(drawableRes: Int): Drawable? =
        resources.getDrawableForDensity(drawableRes, 0, null)

}
