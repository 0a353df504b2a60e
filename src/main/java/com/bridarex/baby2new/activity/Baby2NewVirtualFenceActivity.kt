/*
 * Runs a settings screen for a device's virtual fence. The screen shows live video, lets the user
 * switch the fence and its on-screen display, pick a detection time window and a sensitivity, and
 * draw or clear the fence area, and it sends each change to the device as a text command. Data
 * comes back one way only: the device pushes JSON through commandCallback, which stores it with
 * Baby2NewApp.updateDeviceData and posts message 99 to the main-looper handler, which then redraws
 * every control from Baby2NewApp.data in refreshUi. onLayoutInit finds the views, binds clicks,
 * sizes them and shows the first-run guide, and onPostInit reads the mode extra and does the first
 * refresh. onResume registers the callback, sends the page and mode commands and starts the
 * stream, and onPause undoes all of it.
 */
package com.bridarex.baby2new.activity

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

import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.blankj.utilcode.util.ScreenUtils
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.SpUtils
import com.blankj.utilcode.util.StringUtils
import androidx.core.content.ContextCompat
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.view.TencentMonitor
import com.bridarex.device.x5web.X5WebLauncher
import com.gyf.immersionbar.ImmersionBar

import com.app.hubert.guide.listener.OnGuideChangedListener
import com.app.hubert.guide.model.RelativeGuide
import com.app.hubert.guide.NewbieGuide
import app.dialog2.WheelPickerDialog
import listener.DialogActionListener

/**
 * Every click goes to onClick, which dispatches on the view id. By the time onClick runs, a
 * SwitchCompat has already toggled, so isChecked gives the state the user just asked for.
 */
class Baby2NewVirtualFenceActivity : BaseActivity2(), View.OnClickListener {

    /**
     * The views are nullable and assigned in onLayoutInit. The many `!!` uses elsewhere rely on
     * onLayoutInit having run before them.
     */
    private var titleLayout: TitleLayout? = null
    private var setFenceText: TextView? = null
    private var fenceSwitch: SwitchCompat? = null
    private var monitorSwitch: SwitchCompat? = null
    private var videoMonitor: TencentMonitor? = null
    private var tipsText: TextView? = null
    private var timeShowText: TextView? = null
    private var timeLabel: TextView? = null
    private var sensitivityShowText: TextView? = null
    private var sensitivityLabel: TextView? = null
    private var showMonitorTipsText: TextView? = null
    private var showMonitorText: TextView? = null

    private var sensitivityLayout: RelativeLayout? = null
    /**
     * These hold the detection window as HH:mm text. refreshUi splits them from FENCEDET_TIME and
     * rewrites 24:00 as 00:00, and the time picker sets them after a pick. When FENCEDET_TIME has
     * no dash, they keep their previous values, which are null at first.
     */
    private var startTime: String? = null
    private var endTime: String? = null
    /**
     * These are wheel positions for the picker. showTimePicker recomputes both from startTime and
     * endTime every time it opens, so any values kept from an earlier pick are overwritten.
     */
    private var startIndex: Int = 0
    private var endIndex: Int = 0

    private var timeLayout: LinearLayout? = null
    /**
     * These record the direction of the last fence or display command as "open" or "close".
     * Message 98 uses them to set the matching switch back to the opposite state. While a value is
     * still empty, message 98 leaves that switch alone.
     */
    private var fenceStatus = ""
    private var monitorStatus = ""
    /**
     * This defaults to "0" and is replaced by the "mode" extra when one is present. Each onResume
     * sends it in AIModePage. When it is "0", turning the fence on skips the PT confirmation
     * dialog.
     */
    private var mode: String? = "0"

    /**
     * The only device input this screen uses is commandRequest; the other callbacks ignore their
     * data. It is registered in onResume and unregistered in onPause, so updates arrive only while
     * the screen is in the foreground.
     */
    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(info: String?) {}
        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {}
        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {}
        override fun commandRequest(id: String, requestCmd: String) {
            // Requests that are not JSON are dropped. The payload is stored before message 99 is
            // posted, because refreshUi, which runs on the main looper, reads the stored
            // Baby2NewApp.data.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2NewApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }
    }

    // The device is always treated as online.
    private fun isDeviceOnline(): Boolean {
        return true
    }

    /**
     * Returns early when there is no intent or no extras, which leaves mode at "0". Passing mode
     * as the default to getString keeps the current value when the key is absent.
     */
    private fun readModeExtra() {
        val intent = intent ?: return
        val bundle = intent.extras ?: return
        mode = bundle.getString("mode", mode)
    }

    /**
     * Shows the highlight guide over the set-fence text. The preference "baby2_fence_guid"
     * controls it: once that key has any non-empty value, the guide never appears again.
     */
    private fun showFenceGuide() {
        if (isFinishing) return
        if (!TextUtils.isEmpty(SpUtils.getString(this, "baby2_fence_guid"))) return
        NewbieGuide.with(this)
                .setLabel("Baby2FenceGuide")
                .alwaysShow(false)
                .addGuidePage(
                        GuidePage.newInstance()
                                .addHighLight(setFenceText, HighLight.Shape.RECTANGLE, 0, 0,
                                        RelativeGuide(R.layout.baby2new_view_fence_guide, Gravity.TOP))
                )
                .setOnGuideChangedListener(object : OnGuideChangedListener {
                    override fun onShowed(controller: Controller) {}

                    // Sets the status bar back to white. While the guide was pending,
                    // applyImmersionBar had chosen a translucent color.
                    override fun onRemoved(controller: Controller) {
                        ImmersionBar.with(this@Baby2NewVirtualFenceActivity)
                                .statusBarColor(R.color.white)
                                .statusBarDarkFont(true)
                                .init()
                    }
                }).show()
        // The flag is written straight after show(), not when the guide is removed. The guide is
        // therefore marked done on its first display, even if the user leaves the screen before
        // dismissing it.
        SpUtils.putString(mContext, "baby2_fence_guid", "done")
    }

    /**
     * Sends the interactive views to onClick. It needs the fields set in onLayoutInit. The
     * clean-fence text and the content background are looked up here directly rather than kept in
     * fields.
     */
    private fun bindClickListeners() {
        titleLayout!!.setOnLeftViewClickListener { finish() }
        setFenceText!!.setOnClickListener(this)
        fenceSwitch!!.setOnClickListener(this)
        monitorSwitch!!.setOnClickListener(this)
        timeLayout!!.setOnClickListener(this)
        sensitivityLayout!!.setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_content).setBackgroundResource(R.color.color_F7)
        findViewById<TextView>(R.id.tv_set_fence_clean).setOnClickListener(this)
    }

    /**
     * Opens the fence drawing screen and passes MODE 3 in the bundle.
     */
    private fun openPaintingFrame() {
        val bundle = Bundle()
        bundle.putInt("MODE", 3)
        ActivityNavigator.startActivity(this, Baby2NewPaintingFrameActivity::class.java, bundle)
    }

    /**
     * Requires Baby2NewApp.data to be loaded. When FENCE_ACTIVITY is "0", it asks the user to draw
     * a fence first instead of enabling it. Any other value sends DEFENCE_NOTIFY,1 and records
     * "open".
     */
    private fun enableFence() {
        val baby2ApInfo = Baby2NewApp.data!!
        if ("0" == baby2ApInfo.FENCE_ACTIVITY) {
            // The dialog is opened through the handler after 100 ms. onPause clears all pending
            // handler work, so if the screen pauses within that delay, the dialog never appears.
            handler.postDelayed({ showFenceSetDialog() }, 100)
        } else {
            fenceStatus = "open"
            sendCommand("DEFENCE_NOTIFY,1")
        }
    }

    /**
     * A PT of "0" goes straight to enableFence. Any other PT, including null data or a null PT,
     * first shows a confirmation dialog. That dialog's listener gets the switch so it can undo the
     * toggle on cancel.
     */
    private fun confirmFenceEnable(compat: SwitchCompat) {
        val baby2ApInfo = Baby2NewApp.data
        if (TextUtils.equals(baby2ApInfo?.PT, "0")) {
            enableFence()
            return
        }
        CommonDialog.getOrCreate(this)
                .setContent(resources.getString(R.string.babypro2_fence_invalid_tips))
                .setCancelText(resources.getString(R.string.Cancel))
                .setConfirmText(resources.getString(R.string.baby_ai_open_sure))
                .setPersistent(true)
                .setListener(FenceSwitchDialogListener(compat, this))
                .show()
    }

    /**
     * Every command goes to the device identified by Baby2NewApp.productId and deviceName. The
     * result of sendCmdSync is not used. The screen changes to reflect the device only when the
     * device pushes new data.
     */
    private fun sendCommand(cmdStr: String) {
        TencentIOT.instance.sendCmdSync(
                Baby2NewApp.productId,
                Baby2NewApp.deviceName,
                cmdStr, 0
        )
    }

    /**
     * Rebuilds every control from Baby2NewApp.data, which must be non-null. It runs once after
     * setup and again for each message 99.
     */
    private fun refreshUi() {
        val baby2ApInfo = Baby2NewApp.data!!
        val fence = baby2ApInfo.FENCE
        val fenceDisplay = baby2ApInfo.FENCE_DISPLAY
        val fencedetSense = baby2ApInfo.FENCEDET_SENSE
        val fencedetTime = baby2ApInfo.FENCEDET_TIME

        fenceSwitch!!.setChecked("1" == fence)
        // Only a FENCE of exactly "1" counts as enabled. Any other value, null included, turns the
        // labels gray and disables the sensitivity row, the time row and the display switch.
        if ("1" == fence) {
            sensitivityLabel!!.setTextColor(resources.getColor(R.color.basis_black, null))
            timeLabel!!.setTextColor(resources.getColor(R.color.basis_black, null))
            showMonitorText!!.setTextColor(resources.getColor(R.color.basis_black, null))
        } else {
            sensitivityLabel!!.setTextColor(resources.getColor(R.color.basis_gray, null))
            timeLabel!!.setTextColor(resources.getColor(R.color.basis_gray, null))
            showMonitorText!!.setTextColor(resources.getColor(R.color.basis_gray, null))
        }
        sensitivityLayout!!.setEnabled("1" == fence)
        timeLayout!!.setEnabled("1" == fence)
        monitorSwitch!!.setEnabled("1" == fence)
        // The display switch shows as on only when the fence switch is on and FENCE_DISPLAY is
        // "1". A stored display flag is therefore hidden while the fence is off.
        monitorSwitch!!.setChecked(fenceSwitch!!.isChecked && "1" == fenceDisplay)

        // The device codes are "1" for low, "2" for medium and "3" for high. An unknown, empty or
        // null value shows as medium.
        when (fencedetSense) {
            "1" -> sensitivityShowText!!.setText(mContext.resources.getString(R.string.doorbell_setting_low_sensitivity01))
            "2" -> sensitivityShowText!!.setText(mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01))
            "3" -> sensitivityShowText!!.setText(mContext.resources.getString(R.string.doorbell_setting_high_sensitivity01))
            else -> sensitivityShowText!!.setText(mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01))
        }

        // The static texts are set again on every refresh, along with the device values.
        titleLayout!!.setMiddleText(mContext.resources.getString(R.string.baby_fence))
        tipsText!!.setText(mContext.resources.getString(R.string.set_fence_tips))
        setFenceText!!.setText(mContext.resources.getString(R.string.set_fence))
        showMonitorTipsText!!.setText(mContext.resources.getString(R.string.baby_show_monitor_tips))
        showMonitorText!!.setText(mContext.resources.getString(R.string.baby_show_monitor))

        // For example, "22:00-06:00" is shown as it is stored. "00:00-24:00" becomes 00:00 and
        // 00:00, and because the two ends are equal it shows as all day. A value with no dash also
        // shows as all day.
        if (!TextUtils.isEmpty(fencedetTime) && fencedetTime.contains("-")) {
            startTime = fencedetTime.substringBefore("-")
            endTime = fencedetTime.substringAfter("-")
            if ("24:00" == startTime) startTime = "00:00"
            if ("24:00" == endTime) endTime = "00:00"
            if (startTime == endTime) {
                timeShowText!!.setText(mContext.resources.getString(R.string.timer_all_day))
            } else {
                timeShowText!!.setText(fencedetTime)
            }
        } else {
            timeShowText!!.setText(mContext.resources.getString(R.string.timer_all_day))
        }
    }

    private fun adjustLayoutSizes() {
        // The height is 9/16 of the screen width in dp: width*9 shr 4 divides by 16 and drops the
        // fraction. For example, 360 dp gives 3240 shr 4 = 202 dp, which is then converted to
        // pixels. The width is the full screen width in pixels.
        var height = com.bridarex.baselib.util.ScreenUtils.dpToPx(mContext, (com.bridarex.baselib.util.ScreenUtils.getScreenWidthDp(mContext) * 9 shr 4).toFloat())
        var layoutParams = videoMonitor!!.layoutParams
        layoutParams.width = ScreenUtils.getScreenWidth()
        layoutParams.height = height
        // The same height is computed again and given to the set-fence text, so it matches the
        // size of the video area.
        height = com.bridarex.baselib.util.ScreenUtils.dpToPx(mContext, (com.bridarex.baselib.util.ScreenUtils.getScreenWidthDp(mContext) * 9 shr 4).toFloat())
        layoutParams = setFenceText!!.layoutParams
        layoutParams.width = ScreenUtils.getScreenWidth()
        layoutParams.height = height
    }

    /**
     * Asks the user to confirm before clearing the fence area. On confirm, it sends one fixed
     * ADD_FENCE_AREA command.
     */
    private fun showClearFenceDialog() {
        val title = mContext.resources.getString(R.string.fence_clean_dialog_tips)
        val cancel = mContext.resources.getString(R.string.Cancel)
        val confirm = mContext.resources.getString(R.string.dialog_positive_button_ok)
        CommonDialog.getOrCreate(mContext)
                .setContentAndColor(title, mContext.resources.getColor(R.color.basis_black, null))
                .setCancelTextAndColor(cancel, mContext.resources.getColor(R.color.basis_gray, null))
                .setConfirmTextAndColor(confirm, mContext.resources.getColor(R.color.color_remove, null))
                .setPersistent(true)
                .setListener(object : DialogActionListener {
                    override fun onCancel(dialog: Dialog) {
                        dialog.dismiss()
                    }

                    override fun onConfirm(dialog: Dialog) {
                        dialog.dismiss()
                        if (isDeviceOnline()) {
                            // Only the command is sent here. The fence switch and texts on this
                            // screen are not changed until the device pushes updated data.
                            sendCommand("ADD_FENCE_AREA,0,4,0,0,0,1,1,0,1,1")
                        } else {
                            ToastUtil.showDefault(mContext,
                                    mContext.resources.getString(R.string.device_not_online_tips))
                        }
                    }
                })
                .show()
    }

    /**
     * Opens a two-wheel picker for the start and end of the detection window. The initial
     * positions come from the current startTime and endTime through two different DateTimeHelper
     * lookups.
     */
    private fun showTimePicker() {
        startIndex = DateTimeHelper.indexOfHourMinute(startTime)
        endIndex = DateTimeHelper.indexOfTimeSlot(endTime)
        val dialog = WheelPickerDialog.create(mContext)
                .setTitles(StringUtils.getString(R.string.baby_work_time_start_time),
                        StringUtils.getString(R.string.baby_work_time_end_time),
                        ContextCompat.getColor(mContext, R.color.dialog_title_color))
                .setCancelButton(StringUtils.getString(R.string.common_dialog_cancel),
                        ContextCompat.getColor(mContext, R.color.dialog_cancel_color))
                .setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm),
                        ContextCompat.getColor(mContext, R.color.dialog_confirm_color))
                .setData(DateTimeHelper.getTimeSlots(), DateTimeHelper.getTimeSlotsCopy(), startIndex, endIndex)
                .setListener(object : WheelPickerDialog.OnPickListener {
                    override fun onCancel(dialog: Dialog) {
                        dialog.dismiss()
                    }

                    // Stores the picked indices and texts, updates the label right away, and then
                    // sends the window to the device.
                    override fun onConfirm(dialog: Dialog, leftData: String, rightData: String, startIdx: Int, endIdx: Int) {
                        startIndex = startIdx
                        endIndex = endIdx
                        startTime = leftData
                        endTime = rightData
                        dialog.dismiss()
                        val combined = startTime + "-" + endTime
                        // An equal start and end, or 00:00 to 24:00, shows as all day. This picker
                        // compares the raw wheel strings, while refreshUi compares them after
                        // rewriting 24:00.
                        if (startTime == endTime ||
                                (startTime == "00:00" && endTime == "24:00")) {
                            timeShowText!!.setText(mContext.resources.getString(R.string.timer_all_day))
                        } else {
                            timeShowText!!.setText(combined)
                        }
                        // The picked strings are sent without rewriting 24:00. For example,
                        // choosing 08:00 and 24:00 sends "SET_FENCEDET_TIME,08:00,24:00".
                        sendCommand("SET_FENCEDET_TIME," + startTime + "," + endTime)
                    }
                })
        dialog.show(mContext)
    }

    /**
     * Shown when enabling the fence finds no area drawn. Cancel unchecks the fence switch, because
     * no command was sent. Confirm opens the drawing screen after 100 ms.
     */
    private fun showFenceSetDialog() {
        val title = mContext.resources.getString(R.string.fence_dialog_tips)
        val cancel = mContext.resources.getString(R.string.Cancel)
        val confirm = mContext.resources.getString(R.string.fence_dialog_tips_set)
        CommonDialog.getOrCreate(mContext)
                .setContentAndColor(title, mContext.resources.getColor(R.color.basis_black, null))
                .setCancelTextAndColor(cancel, mContext.resources.getColor(R.color.basis_gray, null))
                .setConfirmTextAndColor(confirm, mContext.resources.getColor(R.color.color_remove, null))
                .setPersistent(true)
                .setListener(object : DialogActionListener {
                    override fun onCancel(dialog: Dialog) {
                        dialog.dismiss()
                        fenceSwitch!!.setChecked(false)
                    }

                    override fun onConfirm(dialog: Dialog) {
                        dialog.dismiss()
                        handler.postDelayed({
                            openPaintingFrame()
                        }, 100)
                    }
                })
                .show()
    }

    override fun getLayoutId(): Int = R.layout.baby2new_activity_virtual_fence

    /**
     * Runs after the layout is set up. The first refreshUi here needs Baby2NewApp.data to be
     * non-null, because refreshUi asserts it.
     */
    override fun onPostInit() {
        super.onPostInit()
        readModeExtra()
        refreshUi()
    }

    /**
     * The status bar is translucent only while the guide flag is unset. This matches the guide
     * that showFenceGuide is about to display.
     */
    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this)
                .statusBarColor(if (TextUtils.isEmpty(SpUtils.getString(mContext, "baby2_fence_guid"))) {
                    R.color.black_transparent_30
                } else {
                    R.color.white
                })
                .statusBarDarkFont(true)
                .init()
    }

    /**
     * The views must be found before bindClickListeners, adjustLayoutSizes and showFenceGuide run,
     * because all three dereference these fields.
     */
    override fun onLayoutInit() {
        super.onLayoutInit()
        titleLayout = findViewById(R.id.tl_link_guide)
        fenceSwitch = findViewById(R.id.switch_button_fence)
        monitorSwitch = findViewById(R.id.switch_button_monitor)
        videoMonitor = findViewById(R.id.videoMonitor)
        setFenceText = findViewById(R.id.tv_set_fence)
        showMonitorText = findViewById(R.id.tv_show_monitor)
        showMonitorTipsText = findViewById(R.id.tv_show_monitor_tips)
        tipsText = findViewById(R.id.tv_tips)
        timeLayout = findViewById(R.id.ll_time)
        timeLabel = findViewById(R.id.tv_time)
        timeShowText = findViewById(R.id.tv_time_show)
        sensitivityLayout = findViewById(R.id.rl_sensitivity)
        sensitivityShowText = findViewById(R.id.tv_sensitivity_show)
        sensitivityLabel = findViewById(R.id.tv_sensitivity)
        findViewById<TextView>(R.id.backToMain).setOnClickListener { Baby2NewApp.backToMain() }
        val fenceTips = findViewById<TextView>(R.id.tv_fence_tips)
        // Tapping the fence tips text opens a fixed help page in the app's web view.
        fenceTips.setOnClickListener {
            X5WebLauncher.openUrl(this, "https://www.vendor.example/baby-plus-app/baby-plus-virtual-fencing.html")
        }
        // The underline flag is added to the paint's existing flags.
        fenceTips.paint.setFlags(fenceTips.paint.flags or Paint.UNDERLINE_TEXT_FLAG)

        // Registers this screen with the app before the listeners and the guide are set up.
        Baby2NewApp.addActivity(this)
        bindClickListeners()
        adjustLayoutSizes()
        showFenceGuide()
    }

    override fun onClick(view: View) {
        if (view.id == R.id.switch_button_fence) {
            val compat = view as SwitchCompat
            // When the switch has just been turned on and mode is "0", the fence is enabled
            // directly. Any other mode goes through confirmFenceEnable and its PT check.
            if (isDeviceOnline()) {
                if (compat.isChecked) {
                    if (TextUtils.equals("0", mode)) {
                        enableFence()
                    } else {
                        confirmFenceEnable(compat)
                    }
                } else {
                    // Turning the fence off needs no dialog. It sends DEFENCE_NOTIFY,0 right away
                    // and records "close".
                    fenceStatus = "close"
                    sendCommand("DEFENCE_NOTIFY,0")
                }
            } else {
                ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
            }
        } else if (view.id == R.id.tv_set_fence) {
            if (isDeviceOnline()) {
                openPaintingFrame()
            } else {
                ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
            }
        } else if (view.id == R.id.tv_set_fence_clean) {
            showClearFenceDialog()
        } else if (view.id == R.id.switch_button_monitor) {
            if (isDeviceOnline()) {
                // The display switch sends DISPLAY_FENCE_AREA with 1 or 0 to match its new checked
                // state, and records the direction for message 98.
                if ((view as SwitchCompat).isChecked) {
                    monitorStatus = "open"
                    sendCommand("DISPLAY_FENCE_AREA,1")
                } else {
                    monitorStatus = "close"
                    sendCommand("DISPLAY_FENCE_AREA,0")
                }
            } else {
                ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
            }
        } else if (view.id == R.id.rl_sensitivity) {
            // The current sensitivity text is passed to the dialog as the present choice. The
            // dialog's items are ordered high, medium, low, so which 1 sends 3, which 2 sends 2
            // and which 3 sends 1, the reverse of the device codes that refreshUi reads. Any other
            // value of which only dismisses the dialog.
            DialogFactory.getInstance().createThreeItemDialog(mContext,
                    mContext.resources.getString(R.string.baby_sensitivity),
                    mContext.resources.getString(R.string.doorbell_setting_high_sensitivity),
                    mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity),
                    mContext.resources.getString(R.string.doorbell_setting_low_sensitivity),
                    getString(R.string.baby_setting_move01_meter),
                    getString(R.string.baby_setting_move02_meter),
                    getString(R.string.baby_setting_move03_meter),
                    sensitivityShowText!!.text.toString(),
                    resources.getString(R.string.Cancel),
                    resources.getString(R.string.common_dialog_save)
            ) { dialog, which ->
                when (which) {
                    1 -> {
                        sensitivityShowText!!.setText(mContext.resources.getString(R.string.doorbell_setting_high_sensitivity01))
                        sendCommand("SET_FENCEDET_SENSE,3")
                    }
                    2 -> {
                        sensitivityShowText!!.setText(mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01))
                        sendCommand("SET_FENCEDET_SENSE,2")
                    }
                    3 -> {
                        sensitivityShowText!!.setText(mContext.resources.getString(R.string.doorbell_setting_low_sensitivity01))
                        sendCommand("SET_FENCEDET_SENSE,1")
                    }
                }
                dialog.dismiss()
            }.show()
        } else if (view.id == R.id.ll_time) {
            showTimePicker()
        }
    }

    /**
     * Removes pending handler work, including queued refreshes and delayed dialog opens, before
     * stopping the stream. Callbacks that are already queued therefore cannot touch this screen
     * after it pauses.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
        videoMonitor!!.setOnSurfaceRenderListener(null)
        TencentIOT.instance.unregisterCallback(commandCallback)
        TencentIOT.instance.stopStream()
        videoMonitor?.detach()
    }

    /**
     * The callback is registered before the commands are sent, so that the device's replies to
     * AIModePage and GetAIMode reach this screen.
     */
    override fun onResume() {
        super.onResume()
        Baby2NewApp.setCurrentActivity(this)
        TencentIOT.instance.registerCallback(commandCallback)
        sendCommand("AIModePage,$mode")
        sendCommand("GetAIMode")
        TencentIOT.instance.startStream(videoMonitor, "high", 0, true)
    }

    /**
     * This must be declared above handler. Property initializers run in declaration order, and
     * handler passes this value to its constructor.
     */
    private val handlerCallback = Handler.Callback { msg ->
        if (msg.what == 99) {
            cancelRequests()
            refreshUi()
        } else if (msg.what == 98) {
            // Each switch is set back to the opposite of the direction last requested: a failed
            // "open" unchecks the switch, and a failed "close" checks it again.
            if ("open" == fenceStatus) {
                fenceSwitch!!.setChecked(false)
            } else if ("close" == fenceStatus) {
                fenceSwitch!!.setChecked(true)
            }
            if ("open" == monitorStatus) {
                monitorSwitch!!.setChecked(false)
            } else if ("close" == monitorStatus) {
                monitorSwitch!!.setChecked(true)
            }
        }
        // Returns true for every message, so the handler does no further processing of it.
        true
    }

    /**
     * The handler is bound to the main looper. Refreshes posted from commandCallback therefore
     * change the views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    /**
     * This is a nested class rather than an inner one, so it holds the activity explicitly. It can
     * still call the private enableFence, because Kotlin lets nested classes reach the outer
     * class's private members.
     */
    class FenceSwitchDialogListener(
            private val compat: SwitchCompat,
            private val activity: Baby2NewVirtualFenceActivity
    ) : DialogActionListener {
        override fun onCancel(dialog: Dialog) {
            dialog.dismiss()
            // The switch was checked by the click that opened this dialog, so flipping it here
            // turns it back off.
            compat.setChecked(!compat.isChecked)
        }

        override fun onConfirm(dialog: Dialog) {
            dialog.dismiss()
            activity.enableFence()
        }
    }
}
