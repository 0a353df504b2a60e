/*
 * Shows a screen that switches a device's virtual fence on and off, shows or hides the fence area
 * on the live video, and sets the fence's detection sensitivity and active time window. Each user
 * action goes out as a text command through TencentIOT.sendCmdSync. Current state is read back
 * from Baby4App.data. When the device sends a JSON command, the callback merges it into Baby4App's
 * device data, and refreshFenceView redraws every control on the main thread. onResume registers
 * that callback, sends the page mode, asks for the current mode and starts the video stream.
 * onPause unregisters the callback, stops the stream and detaches the monitor.
 */
package com.bridarex.baby4.activity

import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope

import com.app.hubert.guide.NewbieGuide
import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.listener.OnGuideChangedListener
import com.app.hubert.guide.model.RelativeGuide
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.blankj.utilcode.util.ScreenUtils as UtilScreen
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DialogFactory
import com.blankj.utilcode.util.StringUtils
import androidx.core.content.ContextCompat
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.view.TencentMonitor

import app.dialog2.WheelPickerDialog

import listener.DialogActionListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The activity is its own View.OnClickListener, so one onClick handles taps on the switches, the
 * set-fence button, the clean text and the time and sensitivity rows, chosen by view id.
 */
class Baby4VirtualFenceActivity : BaseActivity2(), View.OnClickListener {

    private lateinit var titleLayout: TitleLayout

    private lateinit var setFenceButton: TextView

    private lateinit var fenceSwitch: SwitchCompat

    private lateinit var monitorSwitch: SwitchCompat

    private lateinit var monitor: TencentMonitor

    private lateinit var tipsText: TextView

    private lateinit var timeShowText: TextView

    private lateinit var timeText: TextView

    private lateinit var sensitivityShowText: TextView

    private lateinit var sensitivityText: TextView

    private lateinit var monitorTipsText: TextView

    private lateinit var showMonitorText: TextView

    private lateinit var sensitivityLayout: RelativeLayout

    /**
     * Start of the fence time window as hour:minute text. It is split from FENCEDET_TIME in
     * refreshFenceView or taken from the picker in showTimeDialog, and it stays null until one of
     * those runs.
     */
    private var startTime: String? = null

    /**
     * End of the fence time window, filled the same way as startTime. refreshFenceView turns a
     * stored "24:00" into "00:00".
     */
    private var endTime: String? = null

    /**
     * Wheel positions for the time picker. showTimeDialog recomputes them from startTime and
     * endTime before opening and overwrites them with the user's pick on confirm.
     */
    private var startTimeIndex: Int = 0

    private var endTimeIndex: Int = 0

    private lateinit var timeLayout: LinearLayout

    /**
     * Page mode sent as "AIModePage,<mode>" on every resume. It defaults to "0" and is replaced by
     * the intent's "mode" extra when one is present.
     */
    private var mode: String? = "0"

    /**
     * Holds "open" or "close" for the last fence toggle sent to the device, and stays empty until
     * the first toggle.
     */
    private var pendingFenceAction: String = ""

    /**
     * Holds "open" or "close" for the last fence-area display command sent.
     */
    private var pendingMonitorAction: String = ""

    /**
     * Only receives messages while registered, between onResume and onPause. Only commandRequest
     * does anything; the other handlers are empty.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, data: ByteArray?, index: Int) {}

        override fun commandRequest(id: String, requestCmd: String) {
            // Payloads that are not JSON are dropped. JSON payloads update the shared device data,
            // and the redraw is launched on Dispatchers.Main so the view changes run on the UI
            // thread whatever thread delivers the callback.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby4App.updateDeviceData(requestCmd)
                lifecycleScope.launch(Dispatchers.Main) {
                    refreshFenceView()
                }
            }
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, index: Int) {}

        override fun onInfoSEI(id: String?) {}
    }

    override fun getLayoutId(): Int = R.layout.baby4_activity_virtual_fence

    /**
     * The mode must be read before the first refresh. refreshFenceView needs Baby4App.data to be
     * non-null, otherwise its !! throws.
     */
    override fun onPostInit() {
        super.onPostInit()
        readModeFromIntent()
        refreshFenceView()
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        // The guide key stays empty until showFenceGuide stores "done". So on the first visit the
        // status bar is semi-transparent black, and the guide's onRemoved handler later turns it
        // white. On later visits it starts white. A null read from SpUtils would throw here.
        val hasShown = SpUtils.getString(this, "baby2_fence_guid")!!.isEmpty()
        val statusBarColor = if (hasShown) R.color.black_transparent_30 else R.color.white
        ImmersionBar.with(this)
            .statusBarColor(statusBarColor)
            .statusBarDarkFont(true)
            .init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        titleLayout = findViewById(R.id.tl_link_guide)
        fenceSwitch = findViewById(R.id.switch_button_fence)
        monitorSwitch = findViewById(R.id.switch_button_monitor)
        monitor = findViewById(R.id.videoMonitor)
        setFenceButton = findViewById(R.id.tv_set_fence)
        showMonitorText = findViewById(R.id.tv_show_monitor)
        monitorTipsText = findViewById(R.id.tv_show_monitor_tips)
        tipsText = findViewById(R.id.tv_tips)
        timeLayout = findViewById(R.id.ll_time)
        timeText = findViewById(R.id.tv_time)
        timeShowText = findViewById(R.id.tv_time_show)
        sensitivityLayout = findViewById(R.id.rl_sensitivity)
        sensitivityShowText = findViewById(R.id.tv_sensitivity_show)
        sensitivityText = findViewById(R.id.tv_sensitivity)

        // Returns to the main screen through Baby4App instead of just finishing this activity.
        findViewById<TextView>(R.id.backToMain).setOnClickListener {
            Baby4App.backToMain()
        }

        val tipsWebText = findViewById<TextView>(R.id.tv_fence_tips)
        tipsWebText.setOnClickListener {
            X5WebLauncher.openUrl(this@Baby4VirtualFenceActivity, "https://www.vendor.example/baby-plus-app/baby-plus-virtual-fencing.html")
        }
        // The underline flag is added to the paint's existing flags.
        tipsWebText.paint.flags = tipsWebText.paint.flags or Paint.UNDERLINE_TEXT_FLAG

        Baby4App.addActivity(this)
        // These three calls come after every view is bound because they use the lateinit fields,
        // and reading an unset lateinit throws.
        initListeners()
        adjustLayoutSize()
        showFenceGuide()
    }

    private fun initListeners() {
        titleLayout.setOnLeftViewClickListener { finish() }
        setFenceButton.setOnClickListener(this)
        fenceSwitch.setOnClickListener(this)
        monitorSwitch.setOnClickListener(this)
        timeLayout.setOnClickListener(this)
        sensitivityLayout.setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_content).setBackgroundResource(R.color.color_F7)
        findViewById<TextView>(R.id.tv_set_fence_clean).setOnClickListener(this)
    }

    /**
     * For the switches, SwitchCompat has already toggled before this listener runs, so isChecked
     * is the state the user just asked for. The switch is not set back here; refreshFenceView
     * resets it from device data when the device reports.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.switch_button_fence -> {
                val switch = v as SwitchCompat
                if (!isDeviceOnline()) {
                    ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
                } else if (switch.isChecked) {
                    // Turning the fence on may first ask the user to draw a fence area instead of
                    // sending a command (see openFence).
                    openFence()
                } else {
                    pendingFenceAction = "close"
                    sendCommand("DEFENCE_NOTIFY,0")
                }
            }

            R.id.tv_set_fence -> {
                if (isDeviceOnline()) {
                    openPaintingFrame()
                } else {
                    ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
                }
            }

            R.id.tv_set_fence_clean -> showCleanDialog()
            // This switch can only be tapped while FENCE is "1", because refreshFenceView disables
            // it otherwise.
            R.id.switch_button_monitor -> {
                if (!isDeviceOnline()) {
                    ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
                } else if ((v as SwitchCompat).isChecked) {
                    pendingMonitorAction = "open"
                    sendCommand("DISPLAY_FENCE_AREA,1")
                } else {
                    pendingMonitorAction = "close"
                    sendCommand("DISPLAY_FENCE_AREA,0")
                }
            }

            // The dialog preselects the current sensitivity text. The choice comes back to
            // onSensitivitySelected as 1, 2 or 3, meaning high, medium and low in that order.
            R.id.rl_sensitivity -> {
                DialogFactory.getInstance().createThreeItemDialog(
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
                    ::onSensitivitySelected
                ).show()
            }

            R.id.ll_time -> showTimeDialog()
        }
    }

    override fun onPause() {
        super.onPause()
        // The render listener and the command callback are removed before the stream stops, so no
        // device reply can redraw this screen while it is paused.
        monitor.setOnSurfaceRenderListener(null)
        TencentIOT.instance.unregisterCallback(commandCallback)
        TencentIOT.instance.stopStream()
        if (monitor != null) {
            monitor.detach()
        }
    }

    override fun onResume() {
        super.onResume()
        Baby4App.setCurrentActivity(this)
        // The callback is registered before the two commands are sent, so the device's replies to
        // them reach commandCallback.
        TencentIOT.instance.registerCallback(commandCallback)
        sendCommand("AIModePage," + mode)
        sendCommand("GetAIMode")
        TencentIOT.instance.startStream(monitor, "high", 0, true)
    }

    // The online state is not checked; commands are always sent.
    private fun isDeviceOnline(): Boolean {
        return true
    }

    /**
     * If there is no intent, no extras or no "mode" key, mode keeps its current value, "0" by
     * default.
     */
    private fun readModeFromIntent() {
        val intent = intent ?: return
        val extras = intent.extras ?: return
        mode = extras.getString("mode", mode)
    }

    // Shows the fence guide once and then marks it as done.
    private fun showFenceGuide() {
        val isShow = SpUtils.getString(this, "baby2_fence_guid")
        // Any non-empty stored value means the guide was already shown. The guide is also skipped
        // while the activity is finishing.
        if (isFinishing || !isShow.isNullOrEmpty()) {
            return
        }
        // One guide page that highlights the set-fence button with a rectangle and places the
        // baby4_view_fence_guide layout relative to it.
        val builder = GuidePage.newInstance().addHighLight(setFenceButton, HighLight.Shape.RECTANGLE, 0, 0, RelativeGuide(R.layout.baby4_view_fence_guide, 48))
        NewbieGuide.with(this).setLabel("Baby2FenceGuide").alwaysShow(false).addGuidePage(builder).setOnGuideChangedListener(object : OnGuideChangedListener {
            override fun onShowed(controller: Controller) {}

            override fun onRemoved(controller: Controller) {
                // Once the guide overlay is removed, the status bar switches to white.
                ImmersionBar.with(this@Baby4VirtualFenceActivity).statusBarColor(R.color.white).statusBarDarkFont(true).init()
            }
        }).show()
        // The flag is written as soon as show() is called, not when the guide is removed. Leaving
        // the screen during the guide still counts as having seen it.
        SpUtils.putString(mContext, "baby2_fence_guid", "done")
    }

    private fun openPaintingFrame() {
        val bundle = Bundle()
        bundle.putInt("MODE", 3)
        // Opens the drawing screen with "MODE" set to 3. The view is not refreshed here; changes
        // show only when the device later reports data.
        ActivityNavigator.startActivity(this, Baby4PaintingFrameActivity::class.java, bundle)
    }

    /**
     * The dialog index maps to the command level in reverse: 1 (high) sends 3, and 3 (low) sends
     * 1. This matches refreshFenceView, where "3" means high and "1" means low. Any other index
     * leaves the text as it is and sends nothing, but the dialog is still dismissed.
     */
    private fun onSensitivitySelected(dialog: android.app.Dialog, i: Int) {
        when (i) {
            1 -> {
                sensitivityShowText.text = mContext.resources.getString(R.string.doorbell_setting_high_sensitivity01)
                sendCommand("SET_FENCEDET_SENSE,3")
            }

            2 -> {
                sensitivityShowText.text = mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
                sendCommand("SET_FENCEDET_SENSE,2")
            }

            3 -> {
                sensitivityShowText.text = mContext.resources.getString(R.string.doorbell_setting_low_sensitivity01)
                sendCommand("SET_FENCEDET_SENSE,1")
            }
        }
        dialog.dismiss()
    }

    private fun openFence() {
        val info = Baby4App.data!!
        // FENCE_ACTIVITY "0" leads to a prompt to draw an area, shown after 100 ms, and no command
        // is sent. The switch stays checked unless the prompt is cancelled. Any other value sends
        // the enable command at once.
        if ("0" == info.FENCE_ACTIVITY) {
            lifecycleScope.launch(Dispatchers.Main) {
                delay(100L)
                showSetDialog()
            }
        } else {
            pendingFenceAction = "open"
            sendCommand("DEFENCE_NOTIFY,1")
        }
    }

    /**
     * Every command goes to the single device named by Baby4App's productId and deviceName.
     */
    private fun sendCommand(s: String) {
        val instance = TencentIOT.instance
        val companion = Baby4App.Companion
        instance.sendCmdSync(companion.productId, companion.deviceName, s, 0)
    }

    /**
     * Rebuilds every control from Baby4App.data. Example: FENCE "1" and FENCE_DISPLAY "0" give a
     * checked fence switch, enabled rows with black text, and an unchecked monitor switch. With
     * FENCE "0", all three rows are disabled and grey and the monitor switch is unchecked,
     * whatever FENCE_DISPLAY says.
     */
    private fun refreshFenceView() {
        cancelRequests()
        val info = Baby4App.data!!
        val fence = info.FENCE
        val fenceDisplay = info.FENCE_DISPLAY
        val sense = info.FENCEDET_SENSE
        val time = info.FENCEDET_TIME
        fenceSwitch.isChecked = "1" == fence
        if ("1" == fence) {
            sensitivityText.setTextColor(resources.getColor(R.color.basis_black, null))
            timeText.setTextColor(resources.getColor(R.color.basis_black, null))
            showMonitorText.setTextColor(resources.getColor(R.color.basis_black, null))
        } else {
            sensitivityText.setTextColor(resources.getColor(R.color.basis_gray, null))
            timeText.setTextColor(resources.getColor(R.color.basis_gray, null))
            showMonitorText.setTextColor(resources.getColor(R.color.basis_gray, null))
        }
        sensitivityLayout.isEnabled = "1" == fence
        timeLayout.isEnabled = "1" == fence
        monitorSwitch.isEnabled = "1" == fence
        // The display switch shows on only when both the fence and the area display are "1".
        monitorSwitch.isChecked = fenceSwitch.isChecked && "1" == fenceDisplay
        // Any value other than "1", "2" or "3", including null, is shown as medium.
        val sensitivityText = when (sense) {
            "1" -> resources.getString(R.string.doorbell_setting_low_sensitivity01)
            "2" -> resources.getString(R.string.doorbell_setting_medium_sensitivity01)
            "3" -> resources.getString(R.string.doorbell_setting_high_sensitivity01)
            else -> resources.getString(R.string.doorbell_setting_medium_sensitivity01)
        }
        sensitivityShowText.text = sensitivityText
        titleLayout.setMiddleText(mContext.resources.getString(R.string.baby_fence))
        tipsText.text = mContext.resources.getString(R.string.set_fence_tips)
        setFenceButton.text = mContext.resources.getString(R.string.set_fence)
        monitorTipsText.text = mContext.resources.getString(R.string.baby_show_monitor_tips)
        showMonitorText.text = mContext.resources.getString(R.string.baby_show_monitor)
        // The text is split at its first "-". Example: "24:00-08:00" gives start "00:00" and end
        // "08:00", which differ, so the raw "24:00-08:00" is shown. "00:00-24:00" becomes "00:00"
        // for both ends and shows as all day. Empty text or text with no dash also shows all day,
        // and startTime and endTime keep their old values.
        if (!TextUtils.isEmpty(time) && time.contains("-")) {
            startTime = time.substringBefore("-")
            endTime = time.substringAfter("-")
            if (startTime == "24:00") {
                startTime = "00:00"
            }
            if (endTime == "24:00") {
                endTime = "00:00"
            }
            if (startTime == endTime) {
                timeShowText.text = mContext.resources.getString(R.string.timer_all_day)
            } else {
                timeShowText.text = time
            }
        } else {
            timeShowText.text = mContext.resources.getString(R.string.timer_all_day)
        }
    }

    // Sizes the monitor and the fence button to a 16:9 box across the screen width.
    private fun adjustLayoutSize() {
        // The height is the screen width in dp times 9, then shifted right by 4, which divides by
        // 16 and drops the remainder. Example: 360 dp gives 3240, then 202 dp, which is turned
        // into pixels.
        val height = (ScreenUtils.getScreenWidthDp(mContext) * 9 shr 4).toFloat()
        val params = monitor.layoutParams
        params.width = UtilScreen.getScreenWidth()
        params.height = ScreenUtils.dpToPx(mContext, height)
        // The set-fence button gets the same full width and 16:9 height as the monitor.
        val buttonHeight = (ScreenUtils.getScreenWidthDp(mContext) * 9 shr 4).toFloat()
        val buttonParams = setFenceButton.layoutParams
        buttonParams.width = UtilScreen.getScreenWidth()
        buttonParams.height = ScreenUtils.dpToPx(mContext, buttonHeight)
    }

    /**
     * Asks the user to confirm before clearing the fence area. Cancel only closes the dialog.
     */
    private fun showCleanDialog() {
        val content = mContext.resources.getString(R.string.fence_clean_dialog_tips)
        val cancel = mContext.resources.getString(R.string.Cancel)
        val confirm = mContext.resources.getString(R.string.dialog_positive_button_ok)
        CommonDialog
            .getOrCreate(mContext)
            .setContentAndColor(content, mContext.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancel, mContext.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(confirm, mContext.resources.getColor(R.color.color_remove, null))
            .setPersistent(false)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: android.app.Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: android.app.Dialog) {
                    dialog.dismiss()
                    if (isDeviceOnline()) {
                        // Sends one fixed area command and does not change the view here. The
                        // screen changes only if the device later reports new data through
                        // commandCallback.
                        sendCommand("ADD_FENCE_AREA,0,4,0,0,0,1,1,0,1,1")
                    } else {
                        ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
                    }
                }
            })
            .show()
    }

    private fun showTimeDialog() {
        // The start index comes from indexOfHourMinute and the end index from indexOfTimeSlot. If
        // a time is still null, these helpers decide the starting wheel position.
        startTimeIndex = DateTimeHelper.indexOfHourMinute(startTime)
        endTimeIndex = DateTimeHelper.indexOfTimeSlot(endTime)
        WheelPickerDialog.create(mContext)
            .setTitles(
                StringUtils.getString(R.string.baby_work_time_start_time),
                StringUtils.getString(R.string.baby_work_time_end_time),
                ContextCompat.getColor(mContext, R.color.dialog_title_color)
            )
            .setCancelButton(StringUtils.getString(R.string.common_dialog_cancel), ContextCompat.getColor(mContext, R.color.dialog_cancel_color))
            .setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm), ContextCompat.getColor(mContext, R.color.dialog_confirm_color))
            .setData(DateTimeHelper.getTimeSlots(), DateTimeHelper.getTimeSlotsCopy(), startTimeIndex, endTimeIndex)
            .setListener(object : WheelPickerDialog.OnPickListener {
                override fun onCancel(dialog: android.app.Dialog) {
                    dialog.dismiss()
                }

                // The pick is stored into the fields before anything is shown or sent, so the next
                // opening of the dialog starts from these positions.
                override fun onConfirm(dialog: android.app.Dialog, leftData: String, rightData: String, leftIndex: Int, rightIndex: Int) {
                    startTimeIndex = leftIndex
                    endTimeIndex = rightIndex
                    startTime = leftData
                    endTime = rightData
                    dialog.dismiss()
                    val time = "$startTime-$endTime"
                    // All day is shown when start equals end, or when the pick is exactly "00:00"
                    // to "24:00". For example, "08:00" and "20:00" show "08:00-20:00". The command
                    // always carries the raw picked values, so "24:00" can be sent even though
                    // refreshFenceView reads it back as "00:00".
                    if (startTime != endTime && (startTime != "00:00" || endTime != "24:00")) {
                        timeShowText.text = time
                    } else {
                        timeShowText.text = mContext.resources.getString(R.string.timer_all_day)
                    }
                    sendCommand("SET_FENCEDET_TIME,$startTime,$endTime")
                }
            })
            .show(mContext)
    }

    /**
     * Shown when the fence switch is turned on while FENCE_ACTIVITY is "0". Cancel unchecks the
     * switch again without sending anything. Confirm leaves the switch checked and opens the
     * drawing screen after 100 ms on the main thread.
     */
    private fun showSetDialog() {
        val content = mContext.resources.getString(R.string.fence_dialog_tips)
        val cancel = mContext.resources.getString(R.string.Cancel)
        val confirm = mContext.resources.getString(R.string.fence_dialog_tips_set)
        CommonDialog
            .getOrCreate(mContext)
            .setContentAndColor(content, mContext.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancel, mContext.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(confirm, mContext.resources.getColor(R.color.color_remove, null))
            .setPersistent(false)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: android.app.Dialog) {
                    dialog.dismiss()
                    fenceSwitch.isChecked = false
                }

                override fun onConfirm(dialog: android.app.Dialog) {
                    dialog.dismiss()
                    lifecycleScope.launch(Dispatchers.Main) {
                        delay(100L)
                        openPaintingFrame()
                    }
                }
            })
            .show()
    }
}
