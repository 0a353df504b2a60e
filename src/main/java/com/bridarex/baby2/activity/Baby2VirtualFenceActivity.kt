/*
 * Shows and edits a baby monitor's virtual fence settings, and shows the device's live video while
 * the screen is visible. The screen is drawn from the shared `Baby2App.data` record. Each user
 * action sends a text command to the device through `sendCommand`. When the device replies with
 * JSON, `commandCallback` stores it and messages the main-thread `handler`, which redraws through
 * `refreshUi`. The callback and the video stream are attached in `onResume` and removed in
 * `onPause`, so device replies only reach the screen while it is in the foreground. Turning the
 * fence on can pass through one or two confirmation dialogs (`handleFenceSwitch`, `enableFence`,
 * `showSetFenceDialog`) before `DEFENCE_NOTIFY,1` is sent.
 */
package com.bridarex.baby2.activity

import android.app.Dialog
import android.graphics.Paint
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
import com.app.hubert.guide.listener.OnGuideChangedListener
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.app.hubert.guide.model.RelativeGuide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DialogFactory
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.view.TencentMonitor

import listener.DialogActionListener

import app.dialog2.WheelPickerDialog

/**
 * The base class drives setup: `onLayoutInit` finds and wires the views, `onPostInit` reads the
 * mode and draws the first state, and `onResume`/`onPause` attach and detach the device link. The
 * `!!` uses on view fields assume `onLayoutInit` has already run.
 */
class Baby2VirtualFenceActivity : BaseActivity2(), View.OnClickListener {

    private var titleLayout: TitleLayout? = null
    private var setFenceView: TextView? = null
    private var fenceSwitch: SwitchCompat? = null
    private var monitorSwitch: SwitchCompat? = null
    /**
     * Video surface. `onResume` starts the device stream into it and `onPause` detaches it.
     * `adjustLayoutSizes` also resizes it.
     */
    private var monitor: TencentMonitor? = null
    private var tipsView: TextView? = null
    private var timeShowView: TextView? = null
    private var timeView: TextView? = null
    private var sensitivityShowView: TextView? = null
    private var sensitivityView: TextView? = null
    private var showMonitorView: TextView? = null
    private var monitorTipsView: TextView? = null
    private var sensitivityLayout: RelativeLayout? = null
    /**
     * Fence schedule bounds as "HH:MM" text. `refreshUi` fills them from device data, turning
     * "24:00" into "00:00". The time picker overwrites them when the user confirms a choice.
     */
    private var startTime: String? = null
    private var endTime: String? = null
    /**
     * Wheel positions of the start and end times. `showTimePicker` recomputes them from
     * `startTime`/`endTime` each time it opens, so the picker starts on the current schedule.
     */
    private var startIndex = 0
    private var endIndex = 0
    private var timeLayout: LinearLayout? = null

    /**
     * Page mode. It stays "0" unless the launching intent carries a "mode" extra. It goes to the
     * device in `AIModePage,<mode>` and decides whether switching the fence on skips the `PT`
     * check.
     */
    private var mode: String? = "0"
    /**
     * Direction of the last fence command: "open" after `DEFENCE_NOTIFY,1`, "close" after
     * `DEFENCE_NOTIFY,0`, and "" until one is sent. Message 98 uses it to flip the switch back.
     */
    private var pendingFenceState: String = ""
    private var pendingMonitorState: String = ""

    /**
     * Receives messages from the IoT layer. Only `commandRequest` is handled; the video and SEI
     * hooks are left empty.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            // Payloads that are not JSON are dropped, so only well-formed device state reaches
            // `Baby2App.updateDeviceData`.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2App.updateDeviceData(requestCmd)
                // UI work is posted to the main-looper handler instead of being done here. This
                // keeps `refreshUi` on the main thread whichever thread delivers the callback.
                handler.sendEmptyMessage(99)
            }
        }

        override fun avDataRecvHandle(id: String?, bytes: ByteArray?, index: Int) {}

        override fun onDeviceMsgArrived(id: String?, bytes: ByteArray?, index: Int) {}

        override fun onInfoSEI(id: String?) {}
    }

    // 99: device data changed, 98: revert the switches to their previous state
    private val handlerCallback = Handler.Callback { msg ->
        when (msg.what) {
            // `refreshUi` rebuilds every control from `Baby2App.data`. Any state set ahead of the
            // device reply, such as the sensitivity label, is replaced by what the device reports.
            99 -> {
                cancelRequests()
                refreshUi()
            }
            // Each switch is set to the opposite of the state last requested: a failed "open"
            // unchecks it and a failed "close" checks it. An empty pending state leaves that
            // switch untouched.
            98 -> {
                if (pendingFenceState == "open") {
                    fenceSwitch!!.isChecked = false
                } else if (pendingFenceState == "close") {
                    fenceSwitch!!.isChecked = true
                }
                if (pendingMonitorState == "open") {
                    monitorSwitch!!.isChecked = false
                } else if (pendingMonitorState == "close") {
                    monitorSwitch!!.isChecked = true
                }
            }
        }
        true
    }

    /**
     * Bound to the main looper. It also carries the 100 ms delayed posts in this class, so
     * `onPause` clearing it cancels them too.
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    /**
     * Reads the "mode" extra. Without an intent, extras or the key, `mode` keeps its current value
     * ("0" by default).
     */
    private fun readModeExtra() {
        val intent = intent ?: return
        val extras = intent.extras ?: return
        mode = extras.getString("mode", mode)
    }

    /**
     * Must run after `onLayoutInit` has found the views, because every field is dereferenced with
     * `!!`.
     */
    private fun bindListeners() {
        titleLayout!!.setOnLeftViewClickListener { finish() }
        setFenceView!!.setOnClickListener(this)
        fenceSwitch!!.setOnClickListener(this)
        monitorSwitch!!.setOnClickListener(this)
        timeLayout!!.setOnClickListener(this)
        sensitivityLayout!!.setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_content).setBackgroundResource(R.color.color_F7)
        findViewById<TextView>(R.id.tv_set_fence_clean).setOnClickListener(this)
    }

    private val isDeviceOnline: Boolean
        private get() = true

    /**
     * Opens the fence-drawing screen with `MODE` set to 3 in its bundle.
     */
    private fun openPaintingFrame() {
        val bundle = Bundle()
        bundle.putInt("MODE", 3)
        ActivityNavigator.startActivity(this, Baby2PaintingFrameActivity::class.java, bundle)
    }

    /**
     * Confirmation dialog for clearing the fence. It sends the fixed `ADD_FENCE_AREA` command only
     * on confirm. The screen updates when the device's JSON reply arrives.
     */
    private fun showClearFenceDialog() {
        val tips = currentActivity.resources.getString(R.string.fence_clean_dialog_tips)
        val cancel = currentActivity.resources.getString(R.string.Cancel)
        val sure = currentActivity.resources.getString(R.string.dialog_positive_button_ok)
        CommonDialog.getOrCreate(currentActivity).setContentAndColor(tips, currentActivity.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancel, currentActivity.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(sure, currentActivity.resources.getColor(R.color.color_remove, null)).setPersistent(false).setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    if (isDeviceOnline) {
                        // Command text is fixed; the drawing screen is not involved when clearing.
                        sendCommand("ADD_FENCE_AREA,0,4,0,0,0,1,1,0,1,1")
                    } else {
                        ToastUtil.showDefault(currentActivity,
                            currentActivity.resources
                                .getString(R.string.device_not_online_tips))
                    }
                }
            }).show()
    }

    /**
     * Shown from `enableFence` when the device reports no fence area (`FENCE_ACTIVITY` "0"). It
     * offers to draw one before the fence can be switched on.
     */
    private fun showSetFenceDialog() {
        val tips = currentActivity.resources.getString(R.string.fence_dialog_tips)
        val cancel = currentActivity.resources.getString(R.string.Cancel)
        val sure = currentActivity.resources.getString(R.string.fence_dialog_tips_set)
        CommonDialog.getOrCreate(currentActivity).setContentAndColor(tips, currentActivity.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancel, currentActivity.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(sure, currentActivity.resources.getColor(R.color.color_remove, null)).setPersistent(false).setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                    // The switch already shows "on" from the user's tap. Cancelling unchecks it,
                    // because no `DEFENCE_NOTIFY` was sent.
                    fenceSwitch!!.isChecked = false
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    // The drawing screen opens 100 ms after the dismiss, on the handler. If
                    // `onPause` runs within that window, `removeCallbacksAndMessages` cancels the
                    // navigation.
                    handler.postDelayed({ openPaintingFrame() }, 100)
                }
            }).show()
    }

    /**
     * One-time highlight of the "set fence" button, tracked in preferences under
     * "baby2_fence_guid". Finishing activities are skipped so no overlay is attached to a closing
     * window.
     */
    fun showFenceGuide() {
        if (isFinishing) {
            return
        }
        if (TextUtils.isEmpty(SpUtils.getString(this, "baby2_fence_guid"))) {
            val helper = NewbieGuide.with(this).setLabel("Baby2FenceGuide").alwaysShow(false)
            val builder = GuidePage.newInstance()
                .addHighLight(setFenceView, HighLight.Shape.RECTANGLE, 0, 0, RelativeGuide(R.layout.baby2_view_fence_guide, Gravity.TOP))
            helper.addGuidePage(builder).setOnGuideChangedListener(object : OnGuideChangedListener {
                override fun onShowed(controller: Controller) {}

                override fun onRemoved(controller: Controller) {
                    ImmersionBar.with(this@Baby2VirtualFenceActivity).statusBarColor(R.color.white).statusBarDarkFont(true).init()
                }
            }).show()
            // The key is written as soon as the guide is shown, not when it is closed. So it
            // appears at most once, even if the user leaves mid-guide. `applyImmersionBar`
            // switches to a white status bar from then on.
            SpUtils.putString(currentActivity, "baby2_fence_guid", "done")
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2_activity_virtual_fence
    }

    // Sizes the views to a 16:9 area of the screen width
    fun adjustLayoutSizes() {
        // Height is 9/16 of the screen width in dp, computed in integers (`shr 4` divides by 16).
        // For example, a 1080 px width at density 3 is 360 dp, and 360 × 9 = 3240, so 3240 shr 4 =
        // 202 dp. That value is then converted back to pixels.
        var height = (com.blankj.utilcode.util.SizeUtils.px2dp(com.blankj.utilcode.util.ScreenUtils.getScreenWidth().toFloat()) * 9 shr 4).toFloat()
        var linearParams = monitor!!.layoutParams
        linearParams.width = com.blankj.utilcode.util.ScreenUtils.getScreenWidth()
        linearParams.height = ScreenUtils.dpToPx(currentActivity, height)
        // Same value again for the second view. The layout parameters are changed in place before
        // the first layout pass.
        height = (com.blankj.utilcode.util.SizeUtils.px2dp(com.blankj.utilcode.util.ScreenUtils.getScreenWidth().toFloat()) * 9 shr 4).toFloat()
        linearParams = setFenceView!!.layoutParams
        linearParams.width = com.blankj.utilcode.util.ScreenUtils.getScreenWidth()
        linearParams.height = ScreenUtils.dpToPx(currentActivity, height)
    }

    /**
     * Reads the mode before the first draw, so `refreshUi` and the later `onResume` command both
     * see the launch mode.
     */
    override fun onPostInit() {
        super.onPostInit()
        readModeExtra()
        refreshUi()
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        // The status bar stays translucent black while the guide has not yet run, to match its
        // dark overlay. Once the preference is set, it is white.
        val color = if (TextUtils.isEmpty(SpUtils.getString(currentActivity,
                "baby2_fence_guid"))
        ) R.color.black_transparent_30 else R.color.white
        ImmersionBar.with(this).statusBarColor(color).statusBarDarkFont(true).init()
    }

    /**
     * The wheel lists come from `DateTimeHelper`. `startIndex`/`endIndex` place each wheel on the
     * schedule currently shown.
     */
    fun showTimePicker() {
        startIndex = DateTimeHelper.indexOfTimeSlot(startTime)
        endIndex = DateTimeHelper.indexOfTimeSlot(endTime)
        WheelPickerDialog.create(currentActivity)
            .setTitles(StringUtils.getString(R.string.baby_work_time_start_time),
                StringUtils.getString(R.string.baby_work_time_end_time),
                ColorUtils.getColor(R.color.dialog_title_color))
            .setCancelButton(StringUtils.getString(R.string.common_dialog_cancel),
                ColorUtils.getColor(R.color.dialog_cancel_color))
            .setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm),
                ColorUtils.getColor(R.color.dialog_confirm_color))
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
                    startIdx: Int,
                    endIdx: Int
                ) {
                    startIndex = startIdx
                    endIndex = endIdx
                    startTime = leftData
                    endTime = rightData
                    dialog.dismiss()
                    val show = startTime + "-" + endTime
                    // Equal bounds or the full "00:00"–"24:00" span are both shown as all day. For
                    // example, picking 08:00 and 08:00 shows "all day", while 08:00 and 20:00
                    // shows "08:00-20:00".
                    if (startTime == endTime || startTime == "00:00" && endTime == "24:00") {
                        timeShowView!!.text = currentActivity.resources.getString(R.string.timer_all_day)
                    } else {
                        timeShowView!!.text = show
                    }
                    // The chosen values are sent as picked, so "24:00" goes to the device
                    // unchanged. `refreshUi` only normalises it when reading data back.
                    val command = "SET_FENCEDET_TIME," + startTime + "," + endTime
                    sendCommand(command)
                }
            })
            .show(currentActivity)
    }

    /**
     * Order matters here. Views are found first, then `bindListeners`, `adjustLayoutSizes` and
     * `showFenceGuide` dereference them.
     */
    override fun onLayoutInit() {
        super.onLayoutInit()
        titleLayout = findViewById(R.id.tl_link_guide)
        fenceSwitch = findViewById(R.id.switch_button_fence)
        monitorSwitch = findViewById(R.id.switch_button_monitor)
        monitor = findViewById(R.id.videoMonitor)
        setFenceView = findViewById(R.id.tv_set_fence)
        showMonitorView = findViewById(R.id.tv_show_monitor)
        monitorTipsView = findViewById(R.id.tv_show_monitor_tips)
        tipsView = findViewById(R.id.tv_tips)
        timeLayout = findViewById(R.id.ll_time)
        timeView = findViewById(R.id.tv_time)
        timeShowView = findViewById(R.id.tv_time_show)
        sensitivityLayout = findViewById(R.id.rl_sensitivity)
        sensitivityShowView = findViewById(R.id.tv_sensitivity_show)
        sensitivityView = findViewById(R.id.tv_sensitivity)

        findViewById<TextView>(R.id.backToMain).setOnClickListener { Baby2App.backToMain() }

        val fenceTipsView = findViewById<TextView>(R.id.tv_fence_tips)
        fenceTipsView.setOnClickListener {
            X5WebLauncher.openUrl(
                this,
                "https://www.vendor.example/baby-plus-app/baby-plus-virtual-fencing.html"
            )
        }
        // Adds the underline flag to the existing paint flags without clearing the others.
        fenceTipsView.paint.flags = fenceTipsView.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        Baby2App.addActivity(this)
        bindListeners()
        adjustLayoutSizes()
        showFenceGuide()
    }

    /**
     * Redraws everything from `Baby2App.data`, which must be non-null here. Called once at
     * start-up and again after each JSON update from the device.
     */
    private fun refreshUi() {
        val device = Baby2App.data
        val baby_fence = device!!.FENCE
        val baby_fenceView = device.FENCE_DISPLAY
        val baby_fenceSense = device.FENCEDET_SENSE
        val baby_fenceTime = device.FENCEDET_TIME
        // Only the exact string "1" counts as on. Any other value, including null, shows the fence
        // as off, greys the labels and disables the dependent controls.
        fenceSwitch!!.isChecked = "1" == baby_fence
        if ("1" == baby_fence) {
            sensitivityView!!.setTextColor(resources.getColor(R.color.basis_black, null))
            timeView!!.setTextColor(resources.getColor(R.color.basis_black, null))
            showMonitorView!!.setTextColor(resources.getColor(R.color.basis_black, null))
        } else {
            sensitivityView!!.setTextColor(resources.getColor(R.color.basis_gray, null))
            timeView!!.setTextColor(resources.getColor(R.color.basis_gray, null))
            showMonitorView!!.setTextColor(resources.getColor(R.color.basis_gray, null))
        }
        sensitivityLayout!!.isEnabled = "1" == baby_fence
        timeLayout!!.isEnabled = "1" == baby_fence
        monitorSwitch!!.isEnabled = "1" == baby_fence
        // The display switch is on only when both the fence and `FENCE_DISPLAY` are "1". A device
        // reporting display on while the fence is off still shows it off.
        monitorSwitch!!.isChecked = fenceSwitch!!.isChecked && "1" == baby_fenceView
        // Device sensitivity codes: "1" is low, "2" is medium, "3" is high. Any other or missing
        // value is shown as medium.
        when (baby_fenceSense) {
            "1" -> sensitivityShowView!!.text =
                currentActivity.resources.getString(R.string.doorbell_setting_low_sensitivity01)
            "2" -> sensitivityShowView!!.text =
                currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
            "3" -> sensitivityShowView!!.text =
                currentActivity.resources.getString(R.string.doorbell_setting_high_sensitivity01)
            else -> sensitivityShowView!!.text =
                currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
        }
        titleLayout!!.setMiddleText(currentActivity.resources.getString(R.string.baby_fence))
        tipsView!!.text = currentActivity.resources.getString(R.string.set_fence_tips)
        setFenceView!!.text = currentActivity.resources.getString(R.string.set_fence)
        monitorTipsView!!.text = currentActivity.resources.getString(R.string.baby_show_monitor_tips)
        showMonitorView!!.text = currentActivity.resources.getString(R.string.baby_show_monitor)
        // Schedule format is "start-end" split at the first dash. A missing or dash-less value is
        // treated as all day.
        if (!TextUtils.isEmpty(baby_fenceTime) && baby_fenceTime!!.contains("-")) {
            startTime = baby_fenceTime.substringBefore("-")
            endTime = baby_fenceTime.substringAfter("-")
            // "24:00" is normalised so that "00:00-24:00" becomes equal bounds and shows as all
            // day. Otherwise the raw device string is displayed.
            if (startTime == "24:00") {
                startTime = "00:00"
            }
            if (endTime == "24:00") {
                endTime = "00:00"
            }
            if (startTime == endTime) {
                timeShowView!!.text = currentActivity.resources.getString(R.string.timer_all_day)
            } else {
                timeShowView!!.text = baby_fenceTime
            }
        } else {
            timeShowView!!.text = currentActivity.resources.getString(R.string.timer_all_day)
        }
    }

    /**
     * For switches, `isChecked` already holds the new state when the click arrives. Each branch
     * therefore reads it as what the user asked for.
     */
    override fun onClick(v: View) {
        var command: String
        var compat: SwitchCompat
        if (v.id == R.id.switch_button_fence) {
            compat = v as SwitchCompat
            if (isDeviceOnline) {
                // Turning on has two paths. Mode "0" goes straight to `enableFence`; any other
                // mode first checks the device's `PT` value in `handleFenceSwitch`.
                if (compat.isChecked) {
                    // mode is "0" when the activity was started in mode "0" or without a mode.
                    if (TextUtils.equals("0", mode)) {
                        enableFence()
                    } else {
                        handleFenceSwitch(compat)
                    }
                } else {
                    // Recorded before sending, so message 98 knows to re-check the switch if
                    // "close" fails.
                    pendingFenceState = "close"
                    command = "DEFENCE_NOTIFY,0"
                    sendCommand(command)
                }
            } else {
                ToastUtil.showDefault(currentActivity,
                    currentActivity.resources
                        .getString(R.string.device_not_online_tips))
            }
        } else if (v.id == R.id.tv_set_fence) {
            if (isDeviceOnline) {
                openPaintingFrame()
            } else {
                ToastUtil.showDefault(currentActivity,
                    currentActivity.resources
                        .getString(R.string.device_not_online_tips))
            }
        } else if (v.id == R.id.tv_set_fence_clean) {
            showClearFenceDialog()
        } else if (v.id == R.id.switch_button_monitor) {
            if (isDeviceOnline) {
                // Showing the fence on the video sends `DISPLAY_FENCE_AREA,1` or `,0`.
                // `pendingMonitorState` is recorded for message 98.
                if ((v as SwitchCompat).isChecked) {
                    pendingMonitorState = "open"
                    command = "DISPLAY_FENCE_AREA,1"
                    sendCommand(command)
                } else {
                    pendingMonitorState = "close"
                    command = "DISPLAY_FENCE_AREA,0"
                    sendCommand(command)
                }
            } else {
                ToastUtil.showDefault(currentActivity,
                    currentActivity.resources
                        .getString(R.string.device_not_online_tips))
            }
        } else if (v.id == R.id.rl_sensitivity) {
            // The dialog lists high, medium, low in that order, and the current label preselects
            // an item.
            DialogFactory.getInstance().createThreeItemDialog(
                currentActivity,
                currentActivity.resources.getString(R.string.baby_sensitivity),
                currentActivity.resources.getString(R.string.doorbell_setting_high_sensitivity),
                currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity),
                currentActivity.resources.getString(R.string.doorbell_setting_low_sensitivity),
                getString(R.string.baby_setting_move01_meter),
                getString(R.string.baby_setting_move02_meter),
                getString(R.string.baby_setting_move03_meter),
                sensitivityShowView!!.text.toString(),
                resources.getString(R.string.Cancel),
                resources.getString(R.string.common_dialog_save)
            ) { dialog, id ->
                when (id) {
                    // Item ids run opposite to device codes: item 1 (high) sends 3 and item 3
                    // (low) sends 1. The label changes before the device answers. The next
                    // `refreshUi` overwrites it with the reported value.
                    1 -> {
                        sensitivityShowView!!.text =
                            currentActivity.resources.getString(R.string.doorbell_setting_high_sensitivity01)
                        val commandHigh = "SET_FENCEDET_SENSE,3"
                        sendCommand(commandHigh)
                    }

                    2 -> {
                        sensitivityShowView!!.text =
                            currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
                        val commandMiddle = "SET_FENCEDET_SENSE,2"
                        sendCommand(commandMiddle)
                    }

                    3 -> {
                        sensitivityShowView!!.text =
                            currentActivity.resources.getString(R.string.doorbell_setting_low_sensitivity01)
                        val commandLow = "SET_FENCEDET_SENSE,1"
                        sendCommand(commandLow)
                    }
                }
                dialog.dismiss()
            }
                .show()
        } else if (v.id == R.id.ll_time) {
            showTimePicker()
        }
    }

    /**
     * Every command goes to the device named by `Baby2App.productId` and `deviceName`, with a
     * fixed last argument of 0.
     */
    private fun sendCommand(baby_command: String) {
        TencentIOT.getInstance().sendCmdSync(
            Baby2App.productId,
            Baby2App.deviceName,
            baby_command,
            0
        )
    }

    /**
     * Removing every handler message first drops queued refreshes and delayed dialogs. The
     * callback is unregistered before the stream stops, so no update reaches this activity while
     * it is in the background.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
        monitor!!.setOnSurfaceRenderListener(null)
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        TencentIOT.getInstance().stopStream()
        monitor?.detach()
    }

    /**
     * The callback is registered before the two commands are sent, so replies to `AIModePage` and
     * `GetAIMode` reach `commandRequest`.
     */
    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
        // Tells the device which page mode is open, using the launch mode (default "0").
        val command = "AIModePage,$mode"
        sendCommand(command)
        sendCommand("GetAIMode")
        TencentIOT.getInstance().startStream(
            monitor, "high", 0, true
        )
    }

    /**
     * Uses `FENCE_ACTIVITY` to decide. "0" means no fence area is drawn, so the user is asked to
     * draw one and no command is sent. Any other value sends `DEFENCE_NOTIFY,1` with "open"
     * recorded as pending.
     */
    fun enableFence() {
        val baby_fenceEnable = Baby2App.data!!.FENCE_ACTIVITY
        if ("0" == baby_fenceEnable) {
            // Delayed 100 ms on the handler, so a dialog that called this can finish dismissing
            // first.
            handler.postDelayed({ showSetFenceDialog() }, 100)
        } else {
            pendingFenceState = "open"
            val command = "DEFENCE_NOTIFY,1"
            sendCommand(command)
        }
    }

    /**
     * Used when the mode is not "0". `PT` equal to "0" goes straight on. Any other value, or no
     * device data, asks the user to confirm before `enableFence` runs.
     */
    fun handleFenceSwitch(compat: SwitchCompat) {
        val device = Baby2App.data
        if (TextUtils.equals(device?.PT, "0")) {
            enableFence()
        } else {
            CommonDialog.getOrCreate(this)
                .setContent(resources.getString(R.string.babypro2_fence_invalid_tips))
                .setCancelText(resources.getString(R.string.Cancel))
                .setConfirmText(resources.getString(R.string.baby_ai_open_sure))
                .setPersistent(false).setListener(FenceDialogListener(compat, this)).show()
        }
    }

    /**
     * Nested class, not inner, so it reaches the activity only through the reference passed in. It
     * ties the confirm dialog back to the switch that opened it.
     */
    class FenceDialogListener(
        private val compat: SwitchCompat,
        private val activity: Baby2VirtualFenceActivity
    ) : DialogActionListener {
        override fun onCancel(dialog: Dialog) {
            dialog.dismiss()
            // Flips whatever the switch shows now. Coming from `handleFenceSwitch`, that is "on",
            // so cancelling turns it off and no command is sent.
            compat.isChecked = !compat.isChecked
        }

        override fun onConfirm(dialog: Dialog) {
            dialog.dismiss()
            activity.enableFence()
        }
    }
}
