/*
 * Runs a device's virtual fence screen: a live video view with switches and rows for the fence,
 * for showing the fence area on the video, for detection sensitivity and for detection time.
 * updateViews copies the stored settings in BabyProTencentApp.data into the views, and user
 * actions send comma-separated text commands through sendCommand to TencentIOT. When the device
 * replies with JSON, commandCallback stores it in the app data and posts message 99 to the
 * main-looper handler, which redraws the views from the stored data. onResume registers the
 * callback and starts the video stream. onPause undoes both and clears pending handler work, so
 * replies and delayed posts only act while the screen is in the foreground.
 */
package com.bridarex.babyprotencent.activity

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.app.hubert.guide.NewbieGuide
import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.model.HighLight
import com.app.hubert.guide.model.GuidePage
import com.blankj.utilcode.util.ScreenUtils
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DialogFactory
import com.blankj.utilcode.util.StringUtils
import androidx.core.content.ContextCompat
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.view.TencentMonitor
import com.app.hubert.guide.listener.OnGuideChangedListener
import com.app.hubert.guide.model.RelativeGuide
import app.dialog2.WheelPickerDialog
import listener.DialogActionListener

/**
 * Implements View.OnClickListener itself, so every view registered in initListeners is handled by
 * the single onClick dispatcher, which branches on the view id.
 */
class BabyProTencentVirtualFenceActivity : BaseActivity2(), View.OnClickListener {
    private lateinit var titleLayout: TitleLayout
    private lateinit var setFenceText: TextView
    private lateinit var fenceSwitch: SwitchCompat
    private lateinit var monitorSwitch: SwitchCompat

    private lateinit var monitor: TencentMonitor

    private lateinit var tipsText: TextView
    private lateinit var timeText: TextView
    private lateinit var timeShowText: TextView
    private lateinit var sensitivityText: TextView
    private lateinit var sensitivityShowText: TextView
    private lateinit var monitorTipsText: TextView
    private lateinit var monitorText: TextView
    private lateinit var sensitivityLayout: RelativeLayout
    /**
     * The detection window as HH:mm strings. Both are set by updateViews from FENCEDET_TIME, with
     * 24:00 rewritten as 00:00, or by the time picker. They stay null until one of those runs.
     */
    private var startTime: String? = null
    private var endTime: String? = null
    /**
     * Wheel positions for the time picker. They are recomputed from startTime and endTime each
     * time showTimePicker opens, and replaced when the user confirms.
     */
    private var startIndex = 0
    private var endIndex = 0
    private lateinit var timeLayout: LinearLayout

    /**
     * The last direction asked of the fence switch: "open" or "close", and empty before any
     * request. Message 98 uses it to put the switch back to its state before that request.
     */
    private var fenceState = ""
    /**
     * Same role as fenceState, but for the monitor switch and its DISPLAY_FENCE_AREA commands.
     */
    private var monitorState = ""

    /**
     * Only commands that JsonUtil accepts are saved. The view refresh goes through the
     * main-looper handler so the views are only touched on the main thread.
     */
    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        // The id argument is not checked, so a JSON payload from any source triggers a full
        // redraw. A payload that is not JSON causes neither a save nor a redraw.
        override fun commandRequest(id: String, requestCmd: String) {
            when {
                JsonUtil.isJsonString(requestCmd) -> {
                    BabyProTencentApp.updateDeviceData(requestCmd)
                    handler.sendEmptyMessage(99)
                }
            }
        }

        // Video data, SEI info and device messages are ignored on this screen; only commandRequest
        // leads to view updates.
        override fun avDataRecvHandle(id: String?, data: ByteArray?, type: Int) {}

        override fun onInfoSEI(json: String?) {
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, type: Int) {
        }
    }

    /**
     * Bound to the main looper, so message 99 sent from the IoT callback and the 100 ms delayed
     * posts all reach the views on the UI thread. The callback returns true, marking every message
     * as handled.
     */
    private val handler =
        Handler(
            Looper.getMainLooper(),
            Handler.Callback {
                when (it.what) {
                    99 -> {
                        // Message 99 means the stored device data just changed. The base class's
                        // cancelRequests runs first, and then every row is rebuilt from
                        // BabyProTencentApp.data.
                        cancelRequests()
                        updateViews()
                    }

                    98 -> {
                        // Message 98 sets each switch against its pending request. A pending
                        // "open" leaves the switch unchecked and a pending "close" leaves it
                        // checked. An empty state leaves the switch untouched.
                        when (fenceState) {
                            "open" -> {
                                fenceSwitch.isChecked = false
                            }

                            "close" -> {
                                fenceSwitch.isChecked = true
                            }
                        }
                        when (monitorState) {
                            "open" -> {
                                monitorSwitch.isChecked = false
                            }

                            "close" -> {
                                monitorSwitch.isChecked = true
                            }
                        }
                    }
                }
                true
            },
        )

    /**
     * Returns true as written, so each isOnline() check below takes its online branch.
     */
    private fun isOnline(): Boolean = true

    /**
     * Shows the highlight over setFenceText only while the preference key is empty, and only if
     * the activity is not finishing. Closing the guide calls onRemoved, which resets the status
     * bar that applyImmersionBar darkened.
     */
    private fun showFenceGuide() {
        if (!isFinishing) {
            if (TextUtils.isEmpty(SpUtils.getString(this, "babypro_tencent_fence_guid"))) {
                val guide =
                    NewbieGuide
                        .with(this)
                        .setLabel("BabyProTencentFenceGuide")
                        .alwaysShow(false)
                        .addGuidePage(
                            GuidePage
                                .newInstance()
                                .addHighLight(
                                    setFenceText,
                                    HighLight.Shape.RECTANGLE,
                                    0,
                                    0,
                                    RelativeGuide(R.layout.babyprotencent_view_fence_guide, Gravity.TOP),
                                ),
                        ).setOnGuideChangedListener(
                            object : OnGuideChangedListener {
                                override fun onShowed(controller: Controller) {}

                                // The status bar is set to white once the guide is removed.
                                override fun onRemoved(controller: Controller) {
                                    ImmersionBar
                                        .with(this@BabyProTencentVirtualFenceActivity)
                                        .statusBarColor(R.color.white)
                                        .statusBarDarkFont(true)
                                        .init()
                                }
                            },
                        )
                guide.show()
                // Written straight after show() rather than on removal. Leaving the screen while
                // the guide is still up therefore still counts as shown, so the guide appears at
                // most once while the preference is kept.
                SpUtils.putString(mContext, "babypro_tencent_fence_guid", "done")
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.babyprotencent_activity_virtual_fence

    override fun onPostInit() {
        super.onPostInit()
        updateViews()
    }

    /**
     * Reads the same preference key that showFenceGuide writes. While the key is still empty, the
     * status bar gets black_transparent_30; afterwards it is white. Dark status bar font is used
     * in both cases.
     */
    override fun applyImmersionBar() {
        super.applyImmersionBar()
        val barColor =
            when {
                TextUtils.isEmpty(SpUtils.getString(mContext, "babypro_tencent_fence_guid")) -> {
                    R.color.black_transparent_30
                }
                else -> {
                    R.color.white
                }
            }
        ImmersionBar
            .with(this)
            .statusBarColor(barColor)
            .statusBarDarkFont(true)
            .init()
    }

    /**
     * Every lateinit view field is bound first, because initListeners, adjustLayoutSizes and
     * showFenceGuide read them. Touching any of them earlier would throw
     * UninitializedPropertyAccessException.
     */
    override fun onLayoutInit() {
        super.onLayoutInit()
        titleLayout =
            findViewById(R.id.tl_link_guide)
        fenceSwitch =
            findViewById(R.id.switch_button_fence)
        monitorSwitch =
            findViewById(R.id.switch_button_monitor)
        monitor =
            findViewById(R.id.videoMonitor)
        setFenceText =
            findViewById(R.id.tv_set_fence)
        monitorText =
            findViewById(R.id.tv_show_monitor)
        monitorTipsText =
            findViewById(R.id.tv_show_monitor_tips)
        tipsText =
            findViewById(R.id.tv_tips)
        timeLayout =
            findViewById(R.id.ll_time)
        timeText =
            findViewById(R.id.tv_time)
        timeShowText =
            findViewById(R.id.tv_time_show)
        sensitivityLayout =
            findViewById(R.id.rl_sensitivity)
        sensitivityShowText =
            findViewById(R.id.tv_sensitivity_show)
        sensitivityText =
            findViewById(R.id.tv_sensitivity)
        BabyProTencentApp.addActivity(this)
        initListeners()
        adjustLayoutSizes()
        showFenceGuide()
    }

    private fun initListeners() {
        titleLayout.setOnLeftViewClickListener { finish() }
        setFenceText.setOnClickListener(this)
        fenceSwitch.setOnClickListener(this)
        monitorSwitch.setOnClickListener(this)
        timeLayout.setOnClickListener(this)
        sensitivityLayout.setOnClickListener(this)
        // Besides the listeners, this sets the content background. tv_set_fence_clean has no field
        // and is only looked up here.
        findViewById<RelativeLayout>(R.id.rl_content).setBackgroundResource(R.color.color_F7)
        findViewById<TextView>(R.id.tv_set_fence_clean).setOnClickListener(this)
    }

    /**
     * Opens the area editor with MODE set to 3 in the bundle. This screen does not read a result
     * back from it.
     */
    private fun openPaintingFrame() {
        val bundle = Bundle()
        bundle.putInt("MODE", 3)
        ActivityNavigator.startActivity(this, BabyProTencentPaintingFrameActivity::class.java, bundle)
    }

    /**
     * When FENCE_ACTIVITY is "0", no command is sent: showFenceDialog opens after 100 ms, and
     * fenceState keeps its old value. Any other value marks the request as "open" and sends
     * DEFENCE_NOTIFY,1. data!! throws NullPointerException if the app holds no device data.
     */
    private fun enableFence() {
        val settingPushInfo = BabyProTencentApp.data!!
        if ("0" == settingPushInfo.FENCE_ACTIVITY) {
            this.handler.postDelayed(
                {
                    showFenceDialog()
                },
                100,
            )
        } else {
            fenceState = "open"
            sendCommand("DEFENCE_NOTIFY,1")
        }
    }

    /**
     * Every device command in this screen goes through here, using the app's productId and
     * deviceName and a fixed last argument of 0. The caller's string is passed on unchanged.
     */
    private fun sendCommand(test: String) {
        TencentIOT.Companion.getInstance().sendCmdSync(
            BabyProTencentApp.productId,
            BabyProTencentApp.deviceName,
            test,
            0,
        )
    }

    /**
     * Rebuilds every row from BabyProTencentApp.data. It runs once after init and again after each
     * JSON reply, so labels set locally by the dialogs are replaced by the stored values.
     */
    private fun updateViews() {
        val settingPushInfo = BabyProTencentApp.data!!
        val settingPush = settingPushInfo.FENCE
        val fenceDisplay = settingPushInfo.FENCE_DISPLAY
        val fencedetSense = settingPushInfo.FENCEDET_SENSE
        val fencedetTime = settingPushInfo.FENCEDET_TIME
        fenceSwitch.isChecked = "1" == settingPush
        // Only FENCE equal to "1" counts as on. Any other value, including empty, greys out the
        // sensitivity, time and monitor labels and disables their rows.
        if ("1" != settingPush) {
            sensitivityText.setTextColor(this.resources.getColor(R.color.basis_gray, null))
            timeText.setTextColor(this.resources.getColor(R.color.basis_gray, null))
            monitorText.setTextColor(this.resources.getColor(R.color.basis_gray, null))
        } else {
            sensitivityText.setTextColor(this.resources.getColor(R.color.basis_black, null))
            timeText.setTextColor(this.resources.getColor(R.color.basis_black, null))
            monitorText.setTextColor(this.resources.getColor(R.color.basis_black, null))
        }
        sensitivityLayout.isEnabled = "1" == settingPush
        timeLayout.isEnabled = "1" == settingPush
        monitorSwitch.isEnabled = "1" == settingPush

        // Checked only when the fence is on and FENCE_DISPLAY is "1". For example, FENCE "0" with
        // FENCE_DISPLAY "1" shows the switch unchecked.
        monitorSwitch.isChecked = fenceSwitch.isChecked && "1" == fenceDisplay
        // Device values 1, 2 and 3 map to low, medium and high labels. Any other value, including
        // empty, shows medium.
        when (fencedetSense) {
            "1" -> {
                sensitivityShowText.text = mContext.resources.getString(R.string.doorbell_setting_low_sensitivity01)
            }

            "2" -> {
                sensitivityShowText.text =
                    mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
            }

            "3" -> {
                sensitivityShowText.text =
                    mContext.resources.getString(R.string.doorbell_setting_high_sensitivity01)
            }

            else -> {
                sensitivityShowText.text =
                    mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
            }
        }
        titleLayout.setMiddleText(mContext.resources.getString(R.string.baby_fence))

        tipsText.text = mContext.resources.getString(R.string.set_fence_tips)
        setFenceText.text = mContext.resources.getString(R.string.set_fence)

        monitorTipsText.text =
            mContext.resources.getString(R.string.baby_show_monitor_tips)
        monitorText.text =
            mContext.resources.getString(R.string.baby_show_monitor)

        // The value is split at its first dash. For example, "08:00-20:00" gives startTime "08:00"
        // and endTime "20:00", and the label shows the raw string.
        if (!TextUtils.isEmpty(fencedetTime) && fencedetTime.contains("-")) {
            startTime = fencedetTime.substringBefore("-")
            endTime = fencedetTime.substringAfter("-")
            // 24:00 is rewritten to 00:00 so that a window ending at midnight compares equal to
            // one starting there. For example, "00:00-24:00" becomes "00:00" and "00:00", so the
            // label shows all day. Otherwise the label shows the raw fencedetTime, not the
            // rewritten parts.
            if (startTime == "24:00") {
                startTime = "00:00"
            }
            if (endTime == "24:00") {
                endTime = "00:00"
            }
            if (startTime == endTime) {
                timeShowText.text = mContext.resources.getString(R.string.timer_all_day)
            } else {
                timeShowText.text = fencedetTime
            }
        } else {
            timeShowText.text = mContext.resources.getString(R.string.timer_all_day)
        }
    }

    private fun adjustLayoutSizes() {
        // Height for a 16:9 frame: width * 9 shr 4 is width * 9 / 16 rounded down, so 1080 gives
        // 607.
        val monitorHeight = com.bridarex.baselib.util.ScreenUtils.getScreenWidth(mContext) * 9 shr 4
        val monitorParams = monitor.layoutParams
        monitorParams.width = ScreenUtils.getScreenWidth()
        monitorParams.height = monitorHeight
        // setFenceText gets the same 16:9 size as the monitor. The widths come from the blankj
        // ScreenUtils, while the heights come from the baselib ScreenUtils.
        val textViewHeight = com.bridarex.baselib.util.ScreenUtils.getScreenWidth(mContext) * 9 shr 4
        val textViewParams = setFenceText.layoutParams
        textViewParams.width = ScreenUtils.getScreenWidth()
        textViewParams.height = textViewHeight
    }

    /**
     * Asks for confirmation before sending a fixed ADD_FENCE_AREA command, and cancel only
     * dismisses. No view is updated here.
     */
    private fun showCleanDialog() {
        val tips = mContext.resources.getString(R.string.fence_clean_dialog_tips)
        val cancel = mContext.resources.getString(R.string.Cancel)
        val confirm =
            mContext.resources.getString(R.string.dialog_positive_button_ok)
        CommonDialog
            .getOrCreate(mContext)
            .setTitleAndColor(tips, mContext.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(
                cancel,
                mContext.resources.getColor(R.color.basis_gray, null),
            ).setConfirmTextAndColor(confirm, mContext.resources.getColor(R.color.color_remove, null))
            .setPersistent(false)
            .setListener(
                object : DialogActionListener {
                    override fun onCancel(dialog: Dialog) {
                        dialog.dismiss()
                    }

                    override fun onConfirm(dialog: Dialog) {
                        dialog.dismiss()
                        if (isOnline()) {
                            sendCommand("ADD_FENCE_AREA,0,4,0,0,0,1,1,0,1,1")
                        } else {
                            ToastUtil.showDefault(
                                mContext,
                                mContext.resources.getString(R.string.device_not_online_tips),
                            )
                        }
                    }
                },
            ).show()
    }

    private fun showTimePicker() {
        // The start and end indexes come from two different lookups, indexOfHourMinute and
        // indexOfTimeSlot. The two wheels get getTimeSlots and getTimeSlotsCopy. startTime and
        // endTime may still be null if FENCEDET_TIME had no dash.
        startIndex = DateTimeHelper.indexOfHourMinute(startTime)
        endIndex = DateTimeHelper.indexOfTimeSlot(endTime)
        val dialog: WheelPickerDialog =
            WheelPickerDialog
                .create(mContext)
                .setTitles(
                    StringUtils.getString(R.string.baby_work_time_start_time),
                    StringUtils.getString(R.string.baby_work_time_end_time),
                    ContextCompat.getColor(mContext, R.color.dialog_title_color),
                ).setCancelButton(
                    StringUtils.getString(R.string.common_dialog_cancel),
                    ContextCompat.getColor(mContext, R.color.dialog_cancel_color),
                ).setConfirmButton(
                    StringUtils.getString(R.string.common_dialog_confirm),
                    ContextCompat.getColor(
                        mContext,
                        R.color.dialog_confirm_color,
                    ),
                ).setData(
                    DateTimeHelper.getTimeSlots(),
                    DateTimeHelper.getTimeSlotsCopy(),
                    startIndex,
                    endIndex,
                ).setListener(
                    object : WheelPickerDialog.OnPickListener {
                        override fun onCancel(dialog: Dialog) {
                            dialog.dismiss()
                        }

                        override fun onConfirm(
                            dialog: Dialog,
                            leftData: String,
                            rightData: String,
                            leftIndex: Int,
                            rightIndex: Int,
                        ) {
                            // The picked values are kept in the fields, so reopening the picker
                            // starts at them. The label is set right away, without waiting for the
                            // device's reply.
                            startIndex = leftIndex
                            endIndex = rightIndex
                            startTime = leftData
                            endTime = rightData
                            dialog.dismiss()
                            val time = "$startTime-$endTime"
                            // Equal times, or 00:00 to 24:00, show all day. For example, 08:00 and
                            // 20:00 show "08:00-20:00" and send SET_FENCEDET_TIME,08:00,20:00.
                            // Unlike in updateViews, 24:00 is sent as picked and not rewritten.
                            if (startTime == endTime || (startTime == "00:00" && endTime == "24:00")) {
                                timeShowText.text =
                                    mContext.resources.getString(R.string.timer_all_day)
                            } else {
                                timeShowText.text = time
                            }
                            val test = "SET_FENCEDET_TIME,$startTime,$endTime"
                            sendCommand(test)
                        }
                    },
                )
        dialog.show(mContext)
    }

    /**
     * Cancel unchecks the fence switch, undoing the toggle that led here, since enableFence sent
     * no command on this path. Confirm leaves the switch checked and opens the area editor after
     * 100 ms.
     */
    private fun showFenceDialog() {
        val tips = mContext.resources.getString(R.string.fence_dialog_tips)
        val cancel = mContext.resources.getString(R.string.Cancel)
        val confirm =
            mContext.resources.getString(R.string.fence_dialog_tips_set)
        CommonDialog
            .getOrCreate(mContext)
            .setTitleAndColor(tips, mContext.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(
                cancel,
                mContext.resources.getColor(R.color.basis_gray, null),
            ).setConfirmTextAndColor(confirm, mContext.resources.getColor(R.color.color_remove, null))
            .setPersistent(false)
            .setListener(
                object : DialogActionListener {
                    override fun onCancel(dialog: Dialog) {
                        dialog.dismiss()
                        fenceSwitch.isChecked = false
                    }

                    override fun onConfirm(dialog: Dialog) {
                        dialog.dismiss()
                        handler.postDelayed(
                            {
                                openPaintingFrame()
                            },
                            100,
                        )
                    }
                },
            ).show()
    }

    /**
     * A SwitchCompat has already flipped its checked state when its click listener runs, so
     * isChecked here is the state the user just chose.
     */
    override fun onClick(v: View) {
        when {
            v.id == R.id.switch_button_fence -> {
                val button = v as SwitchCompat
                if (isOnline()) {
                    if (button.isChecked) {
                        enableFence()
                    } else {
                        // Turning the fence off needs no dialog. The request is recorded as
                        // "close" and DEFENCE_NOTIFY,0 is sent at once, whatever FENCE_ACTIVITY
                        // holds.
                        fenceState = "close"
                        sendCommand("DEFENCE_NOTIFY,0")
                    }
                } else {
                    ToastUtil.showDefault(
                        mContext,
                        mContext.resources.getString(R.string.device_not_online_tips),
                    )
                }
            }

            v.id == R.id.tv_set_fence -> {
                if (isOnline()) {
                    openPaintingFrame()
                } else {
                    ToastUtil.showDefault(
                        mContext,
                        mContext.resources.getString(R.string.device_not_online_tips),
                    )
                }
            }

            v.id == R.id.tv_set_fence_clean -> {
                showCleanDialog()
            }

            v.id == R.id.switch_button_monitor -> {
                if (isOnline()) {
                    if ((v as SwitchCompat).isChecked) {
                        monitorState = "open"
                        sendCommand("DISPLAY_FENCE_AREA,1")
                    } else {
                        monitorState = "close"
                        sendCommand("DISPLAY_FENCE_AREA,0")
                    }
                } else {
                    ToastUtil.showDefault(
                        mContext,
                        mContext.resources.getString(R.string.device_not_online_tips),
                    )
                }
            }

            // The dialog lists high, medium and low as items 1, 2 and 3, the reverse of the device
            // scale. So item 1 sends SET_FENCEDET_SENSE,3 and item 3 sends 1. The label changes
            // before the device replies. Any other which value only dismisses the dialog.
            v.id == R.id.rl_sensitivity -> {
                val choiceDialogUtil = DialogFactory.getInstance()
                choiceDialogUtil.createThreeItemDialog(
                    mContext,
                    mContext.resources.getString(R.string.baby_sensitivity),
                    mContext.resources.getString(R.string.doorbell_setting_high_sensitivity),
                    mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity),
                    mContext.resources.getString(R.string.doorbell_setting_low_sensitivity),
                    getString(R.string.baby_setting_move01_meter),
                    getString(R.string.baby_setting_move02_meter),
                    getString(R.string.baby_setting_move03_meter),
                    sensitivityShowText.text.toString(),
                    resources.getString(R.string.Cancel),
                    resources.getString(R.string.common_dialog_save),
                ) { dialog, which ->
                    when (which) {
                        1 -> {
                            sensitivityShowText.text =
                                mContext.resources.getString(R.string.doorbell_setting_high_sensitivity01)
                            sendCommand("SET_FENCEDET_SENSE,3")
                        }

                        2 -> {
                            sensitivityShowText.text =
                                mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
                            sendCommand("SET_FENCEDET_SENSE,2")
                        }

                        3 -> {
                            sensitivityShowText.text =
                                mContext.resources.getString(R.string.doorbell_setting_low_sensitivity01)
                            sendCommand("SET_FENCEDET_SENSE,1")
                        }
                    }
                    dialog.dismiss()
                }.show()
            }

            v.id == R.id.ll_time -> {
                showTimePicker()
            }
        }
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending message and delayed post. A fence
     * dialog or editor launch queued less than 100 ms before the pause never runs, and no redraw
     * happens while paused. The command callback is unregistered before the stream stops and the
     * monitor detaches.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
        // 停止播放与解码线程
        monitor.setOnSurfaceRenderListener(null)
        TencentIOT.Companion.getInstance().unregisterCallback(commandCallback)
        TencentIOT.Companion.getInstance().stopStream()
        monitor.detach()
    }

    /**
     * Mirrors onPause in reverse: the activity is marked current in the app, and the command
     * callback is registered before the stream starts on the monitor. Because of this, each return
     * to the foreground resumes both device replies and video.
     */
    override fun onResume() {
        super.onResume()
        BabyProTencentApp.setCurrentActivity(this)
        TencentIOT.Companion.getInstance().registerCallback(commandCallback)
        TencentIOT.Companion.getInstance().startStream(monitor, "high", 0, true)
    }
}
