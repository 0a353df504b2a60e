/*
 * Shows and edits a device's virtual-fence settings: fence on/off, display of the fence area over
 * live video, detection sensitivity and an active time window. On resume it registers
 * commandCallback with TencentIOT, sends the mode and query commands, and starts the video stream
 * into monitorView. JSON replies update Baby2PlusApp's shared data and post message 99 to the
 * main-looper handler, which redraws every control from that data through updateFenceViews. User
 * changes go out as text commands through sendCommand, and the time and sensitivity labels change
 * locally before any reply. fenceAction and monitorAction remember the last requested switch
 * change so that message 98 can put the switches back, and onPause undoes the resume steps and
 * drops pending handler posts.
 */
package com.bridarex.baby2plus.activity

import android.app.Dialog
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.app.hubert.guide.model.HighLight
import com.gyf.immersionbar.ImmersionBar
import com.app.hubert.guide.NewbieGuide
import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.RelativeGuide
import com.app.hubert.guide.listener.OnGuideChangedListener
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

/**
 * One click listener serves the fence switch, the monitor switch, the set-fence and clear texts,
 * and the time and sensitivity rows; onClick dispatches by view id.
 */
class Baby2PlusVirtualFenceActivity : BaseActivity2(), View.OnClickListener {

    private lateinit var titleLayout: TitleLayout
    private lateinit var setFenceText: TextView
    private lateinit var fenceSwitch: SwitchCompat
    private lateinit var monitorSwitch: SwitchCompat
    private lateinit var monitorView: TencentMonitor
    private lateinit var tipsText: TextView

    /**
     * Start and end of the fence window as "HH:mm" text. They stay null until updateFenceViews
     * parses a FENCEDET_TIME containing a dash or the picker is confirmed, and a missing or
     * dashless value leaves the previous pair in place.
     */
    private var startTime: String? = null
    private var endTime: String? = null

    private lateinit var timeLayout: LinearLayout
    private lateinit var timeText: TextView
    private lateinit var timeShowText: TextView

    private lateinit var sensitivityLayout: RelativeLayout
    private lateinit var sensitivityText: TextView
    private lateinit var sensitivityShowText: TextView
    private lateinit var monitorText: TextView
    private lateinit var monitorTipsText: TextView
    /**
     * Read from the launching intent. When it is "0", a checked fence switch skips the PT
     * confirmation dialog, and the value is sent as it stands in the AIModePage command.
     */
    private var mode: String? = "0"
    /**
     * Wheel positions for the time picker. They are recomputed from startTime and endTime each
     * time the picker opens and overwritten with the chosen indexes on confirm.
     */
    private var startTimeIndex = 0
    private var endTimeIndex = 0

    /**
     * Last requested fence change, "open" or "close", set just before the matching command is
     * sent. While it is still empty, message 98 leaves the fence switch alone.
     */
    private var fenceAction = ""
    private var monitorAction = ""

    /**
     * Keeps the default "0" when there is no intent or no extras, or when extras lack "mode" or
     * hold null for it.
     */
    private fun readModeFromIntent() {
        val intent = intent ?: return
        val extras = intent.extras ?: return
        mode = extras.getString("mode", mode)
    }

    /**
     * Must be declared before handler: property initializers run in declaration order, so handler
     * would otherwise be built with a null callback.
     */
    val messageCallback: Handler.Callback =
        Handler.Callback { message -> handleStatusMessage(message) }

    /**
     * Bound to the main looper, so commandCallback can post from whatever thread it runs on and
     * the views are still touched on the UI thread. onPause clears all of its pending messages and
     * delayed runnables.
     */
    val handler: Handler =
        Handler(Looper.getMainLooper(), messageCallback)


    private fun isDeviceOnline(): Boolean = true

    // 99: 设备数据已更新，刷新界面；98: 恢复开关状态
    private fun handleStatusMessage(msg: Message): Boolean {
        // Returns true for every message, so each one counts as consumed; unknown codes do
        // nothing.
        when (msg.what) {
            99 -> {
                cancelRequests()
                updateFenceViews()
            }
            98 -> {
                // Each switch is set to the opposite of its last requested action: after "open" it
                // goes back off, and after "close" it goes back on.
                if (fenceAction == "open") {
                    fenceSwitch.isChecked = false
                } else if (fenceAction == "close") {
                    fenceSwitch.isChecked = true
                }
                if (monitorAction == "open") {
                    monitorSwitch.isChecked = false
                } else if (monitorAction == "close") {
                    monitorSwitch.isChecked = true
                }
            }

        }
        return true
    }

    // 按 16:9 比例设置高度
    private fun adjustLayoutSizes() {
        // Both the video view and the set-fence text get the full screen width and a height of the
        // dp width times 9 shifted right by 4, an integer divide by 16. For example, 360 dp gives
        // 3240 >> 4 = 202 dp, which is then converted to px.
        val monitorLayoutParams = monitorView.layoutParams
        monitorLayoutParams.width = com.blankj.utilcode.util.ScreenUtils.getScreenWidth()
        monitorLayoutParams.height = ScreenUtils.dpToPx(
            mContext, (ScreenUtils.getScreenWidthDp(mContext) * 9 shr 4).toFloat()
        )

        val setFenceLayoutParams = setFenceText.layoutParams
        setFenceLayoutParams.width = com.blankj.utilcode.util.ScreenUtils.getScreenWidth()
        setFenceLayoutParams.height = ScreenUtils.dpToPx(
            mContext, (ScreenUtils.getScreenWidthDp(mContext) * 9 shr 4).toFloat()
        )
    }

    private fun showSetFenceDialog() {
        val tipsText = this.mContext.getResources().getString(R.string.fence_dialog_tips)
        val cancelText = this.mContext.getResources().getString(R.string.Cancel)
        val confirmText =
            this.mContext.getResources().getString(R.string.fence_dialog_tips_set)

        // This persistent dialog appears when enableFence finds FENCE_ACTIVITY "0". Cancel turns
        // the fence switch back off, because the click had already checked it. Confirm opens the
        // drawing screen 100 ms later through handler, so if the screen pauses first, onPause
        // drops the launch.
        CommonDialog.getOrCreate(mContext)
            .setContentAndColor(tipsText, mContext.getResources().getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancelText, mContext.getResources().getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(confirmText, mContext.getResources().getColor(R.color.color_remove, null))
            .setPersistent(true)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                    fenceSwitch.isChecked = false
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    handler.postDelayed({ openPaintingFrame() }, 100)
                }
            }).show()
    }

    private fun showFenceGuide() {
        if (!this.isFinishing) {
            // The guide shows only while the preference key is empty. The key is written right
            // after show() rather than on dismissal, so any later read, including
            // applyImmersionBar, sees "done" even while the guide is still on screen.
            if (TextUtils.isEmpty(
                    SpUtils.getString(
                        this,
                        "baby2plus_fence_guid"
                    )
                )
            ) {
                NewbieGuide.with(this).setLabel("Baby2PlusFenceGuide").alwaysShow(false)
                    .addGuidePage(
                        GuidePage.newInstance()
                            .addHighLight(
                                setFenceText, HighLight.Shape.RECTANGLE, 0, 0,
                                RelativeGuide(R.layout.baby2plus_view_fence_guide, 48)
                            )
                    )
                    .setOnGuideChangedListener(object : OnGuideChangedListener {
                        // Once the guide is removed, this resets the status bar to white with dark
                        // icons, replacing the translucent color that applyImmersionBar chose
                        // while the key was empty.
                        override fun onRemoved(controller: Controller) {
                            ImmersionBar.with(this@Baby2PlusVirtualFenceActivity)
                                .statusBarColor(R.color.white)
                                .statusBarDarkFont(true)
                                .init()
                        }

                        override fun onShowed(controller: Controller) {
                        }

                    }).show()
                SpUtils.putString(mContext, "baby2plus_fence_guid", "done")
            }
        }
    }

    private fun bindListeners() {
        // The left title view only finishes the activity; every other clickable goes through
        // onClick.
        titleLayout.setOnLeftViewClickListener { finish() }
        setFenceText.setOnClickListener(this)
        fenceSwitch.setOnClickListener(this)
        monitorSwitch.setOnClickListener(this)
        timeLayout.setOnClickListener(this)
        sensitivityLayout.setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_content).setBackgroundResource(R.color.color_F7)
        findViewById<TextView>(R.id.tv_set_fence_clean).setOnClickListener(this)
    }

    /**
     * Opens the painting screen with MODE 3 in the bundle. No result is read back, so changes made
     * there reach this screen only through later device replies.
     */
    private fun openPaintingFrame() {
        val bundle = Bundle()
        bundle.putInt("MODE", 3)
        ActivityNavigator.startActivity(this@Baby2PlusVirtualFenceActivity, Baby2PlusPaintingFrameActivity::class.java, bundle)
    }

    /**
     * Every device command goes through here as comma-separated text, addressed by the app's
     * current productId and deviceName.
     */
    private fun sendCommand(command: String) {
        TencentIOT.getInstance().sendCmdSync(
            Baby2PlusApp.productId, Baby2PlusApp.deviceName, command, 0
        )
    }

    private fun enableFence() {
        // Throws if the shared device data has not been loaded. When FENCE_ACTIVITY is "0", no
        // command is sent; the set-fence dialog is posted 100 ms later instead. Any other value
        // records "open" and sends DEFENCE_NOTIFY,1.
        val babyData: Baby2PlusData = Baby2PlusApp.data!!
        if ("0" == babyData.FENCE_ACTIVITY) {
            handler.postDelayed({
                showSetFenceDialog()
            }, 100)
        } else {
            fenceAction = "open"
            sendCommand("DEFENCE_NOTIFY,1")
        }
    }

    private fun confirmEnableFence(switch: SwitchCompat) {
        // Only a PT of exactly "0" goes straight to enableFence. Null data or any other PT shows
        // the confirmation dialog, and enableFence later asserts the data anyway.
        val model: Baby2PlusData? = Baby2PlusApp.data
        if (TextUtils.equals(model?.PT, "0")) {
            enableFence()
            return
        }
        CommonDialog.getOrCreate(this)
            .setContent(this@Baby2PlusVirtualFenceActivity.getResources().getString(R.string.babypro2_fence_invalid_tips))


            .setCancelText(this@Baby2PlusVirtualFenceActivity.getResources().getString(R.string.Cancel))
            .setConfirmText(this@Baby2PlusVirtualFenceActivity.getResources().getString(R.string.baby_ai_open_sure))

            .setPersistent(true)
            .setListener(FenceDialogListener(switch, this)).show()
    }

    /**
     * Listener for the PT confirmation dialog. Cancel inverts the switch, which undoes the check
     * the user just made. Confirm continues into enableFence, which may still show the set-fence
     * dialog.
     */
    private class FenceDialogListener internal constructor(
        private val mSwitch: SwitchCompat,
        private val mActivity: Baby2PlusVirtualFenceActivity
    ) : DialogActionListener {

        override fun onCancel(dialog: Dialog) {
            dialog.dismiss()
            mSwitch.isChecked = !mSwitch.isChecked
        }

        override fun onConfirm(dialog: Dialog) {
            dialog.dismiss()
            mActivity.enableFence()
        }
    }

    private fun bindAppForCommandReceive() {
        // Called on every resume. onPause unregisters the same instance, which is why the callback
        // is held in a property rather than created inline.
        Baby2PlusApp.setCurrentActivity(this)
        TencentIOT.getInstance()
            .registerCallback(commandCallback)
    }

    val commandCallback: TencentIOT.OnCommandCallback =
        object : TencentIOT.OnCommandCallback {
            override fun avDataRecvHandle(id: String?, data: ByteArray?, length: Int) {

            }

            // Only replies that pass JsonUtil.isJsonString change the shared data. The UI refresh
            // is posted to the main-looper handler, not done on this callback's thread.
            override fun commandRequest(id: String, requestCmd: String) {

                if (JsonUtil.isJsonString(requestCmd)) {
                    Baby2PlusApp.updateDeviceData(requestCmd)
                    handler.sendEmptyMessage(99)
                }
            }

            override fun onDeviceMsgArrived(id: String?, data: ByteArray?, length: Int) {
            }

            override fun onInfoSEI(info: String?) {
            }

        }

    /**
     * Sends AIModePage with mode (the default gives "AIModePage,0"), then GetAIMode, then starts
     * the "high" stream into monitorView. Replies arrive later in commandCallback and drive the
     * redraw.
     */
    private fun requestTencentDeviceInfo() {
        // mode goes into the command as it stands.
        sendCommand("AIModePage,${mode}")
        sendCommand("GetAIMode")
        TencentIOT.getInstance().startStream(monitorView, "high", 0, true)
    }

    private fun updateFenceViews() {
        // Rebuilds every control from the shared data, so it can run any number of times. It
        // throws if the data is null.
        val babyData = Baby2PlusApp.data!!
        val fence = babyData.FENCE
        val fenceDisplay = babyData.FENCE_DISPLAY
        val fencedetSense = babyData.FENCEDET_SENSE
        val fencedetTime = babyData.FENCEDET_TIME

        // Only a FENCE value of exactly "1" counts as on. Any other value shows the fence off,
        // grays the three labels, and disables the time row, the sensitivity row and the monitor
        // switch.
        fenceSwitch.isChecked = "1" == fence
        if ("1" != fence) {
            sensitivityText.setTextColor(getResources().getColor(R.color.basis_gray, null))
            timeText.setTextColor(getResources().getColor(R.color.basis_gray, null))
            monitorText.setTextColor(getResources().getColor(R.color.basis_gray, null))
        } else {
            sensitivityText.setTextColor(getResources().getColor(R.color.basis_black, null))
            timeText.setTextColor(getResources().getColor(R.color.basis_black, null))
            monitorText.setTextColor(getResources().getColor(R.color.basis_black, null))
        }

        sensitivityLayout.isEnabled = "1" == fence
        timeLayout.isEnabled = "1" == fence

        monitorSwitch.isEnabled = "1" == fence
        // The monitor switch shows as on only when the fence is on and FENCE_DISPLAY is "1", so a
        // fence that is off also unchecks it.
        monitorSwitch.isChecked = fenceSwitch.isChecked && "1" == fenceDisplay

        // FENCEDET_SENSE values "1", "2" and "3" map to low, medium and high; anything else falls
        // back to medium.
        if ("1" == fencedetSense) {
            sensitivityShowText.text =
                mContext.getResources().getString(R.string.doorbell_setting_low_sensitivity01)
        } else if ("2" == fencedetSense) {
            sensitivityShowText.text =
                mContext.getResources().getString(R.string.doorbell_setting_medium_sensitivity01)
        } else if ("3" == fencedetSense) {
            sensitivityShowText.text =
                mContext.getResources().getString(R.string.doorbell_setting_high_sensitivity01)
        } else {
            sensitivityShowText.text =
                mContext.getResources().getString(R.string.doorbell_setting_medium_sensitivity01)
        }

        // The static texts are reassigned on every refresh, not only on the first one.
        titleLayout.setMiddleText(mContext.getResources().getString(R.string.baby_fence))
        tipsText.text = mContext.getResources().getString(R.string.set_fence_tips)
        setFenceText.text = mContext.getResources().getString(R.string.set_fence)
        monitorTipsText.text =
            mContext.getResources().getString(R.string.baby_show_monitor_tips)
        monitorText.text = mContext.getResources().getString(R.string.baby_show_monitor)

        // 解析 "HH:mm-HH:mm" 格式
        if (!TextUtils.isEmpty(fencedetTime) && fencedetTime.contains("-")) {
            // "22:00-06:00" gives a start of 22:00 and an end of 06:00, and the string is shown as
            // stored. "00:00-24:00" turns the end into 00:00, which equals the start, so all day
            // is shown. Only the fields are normalized, never the shown string.
            startTime = fencedetTime.substringBefore("-")
            endTime = fencedetTime.substringAfter("-")
            if (startTime == "24:00") startTime = "00:00"
            if (endTime == "24:00") endTime = "00:00"
            if (startTime == endTime) {
                timeShowText.text =
                    mContext.getResources().getString(R.string.timer_all_day)
            } else {
                timeShowText.text = fencedetTime
            }
        } else {
            // An empty value, or one without a dash, shows all day but keeps the previous
            // startTime and endTime.
            timeShowText.text = mContext.getResources().getString(R.string.timer_all_day)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2plus_activity_virtual_fence
    }

    /**
     * Needs the views bound in onLayoutInit and the shared data loaded, because updateFenceViews
     * reads both.
     */
    override fun onPostInit() {
        super.onPostInit()
        readModeFromIntent()
        updateFenceViews()
    }

    /**
     * Reads the same preference key as showFenceGuide: the status bar is translucent dark while
     * the key is empty, and white otherwise.
     */
    override fun applyImmersionBar() {
        super.applyImmersionBar()
        val statusBarColor: Int
        if (TextUtils.isEmpty(
                SpUtils.getString(
                    mContext,
                    "baby2plus_fence_guid"
                )
            )
        ) {
            statusBarColor = R.color.black_transparent_30
        } else {
            statusBarColor = R.color.white
        }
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
        monitorView = findViewById(R.id.videoMonitor)
        setFenceText = findViewById(R.id.tv_set_fence)
        monitorText = findViewById(R.id.tv_show_monitor)
        monitorTipsText = findViewById(R.id.tv_show_monitor_tips)
        tipsText = findViewById(R.id.tv_tips)
        timeLayout = findViewById(R.id.ll_time)
        timeText = findViewById(R.id.tv_time)
        timeShowText = findViewById(R.id.tv_time_show)
        sensitivityLayout = findViewById(R.id.rl_sensitivity)
        sensitivityShowText = findViewById(R.id.tv_sensitivity_show)
        sensitivityText = findViewById(R.id.tv_sensitivity)

        // Leaves through the app's backToMain instead of finishing this activity.
        findViewById<TextView>(R.id.backToMain).setOnClickListener(View.OnClickListener { _ ->
            Baby2PlusApp.backToMain()
        })


        val tvFenceTips = findViewById<TextView>(R.id.tv_fence_tips)
        tvFenceTips.setOnClickListener(View.OnClickListener { _ ->
            X5WebLauncher.openUrl(
                this,
                "https://www.vendor.example/baby-plus-app/baby-plus-virtual-fencing.html"
            )
        })
        // ORs in the underline flag, so the paint's existing flags are kept.
        tvFenceTips.paint.setFlags(tvFenceTips.paint.flags or Paint.UNDERLINE_TEXT_FLAG)
        // bindListeners, adjustLayoutSizes and showFenceGuide all need the views found above, so
        // they run last.
        Baby2PlusApp.addActivity(this)
        bindListeners()
        adjustLayoutSizes()
        showFenceGuide()
    }

    override fun onClick(v: View) {
        // For a switch, isChecked already holds the new state when onClick fires, so checked means
        // the user is turning it on.
        if (v.id == R.id.switch_button_fence) {
            val switch = v as SwitchCompat
            if (isDeviceOnline()) {
                if (switch.isChecked) {
                    if(TextUtils.equals("0",mode)){
                        enableFence()
                    }else {
                        confirmEnableFence(switch)
                    }
                } else {
                    // Records "close" before sending, so a later message 98 can turn the switch
                    // back on.
                    fenceAction = "close"
                    sendCommand("DEFENCE_NOTIFY,0")
                }
            } else {
                ToastUtil.showDefault(
                    mContext, mContext.getResources()
                        .getString(R.string.device_not_online_tips)
                )
            }
        } else if (v.id == R.id.tv_set_fence) {
            if (isDeviceOnline()) {
                openPaintingFrame()
            } else {
                ToastUtil.showDefault(
                    mContext, mContext.getResources()
                        .getString(R.string.device_not_online_tips)
                )
            }
        } else if (v.id == R.id.tv_set_fence_clean) {
            showClearFenceDialog()
        } else if (v.id == R.id.switch_button_monitor) {
            if (isDeviceOnline()) {
                val switch = v as SwitchCompat
                if (switch.isChecked) {
                    // monitorAction is recorded before each command, in the same way as
                    // fenceAction for the fence switch.
                    monitorAction = "open"
                    sendCommand("DISPLAY_FENCE_AREA,1")
                } else {
                    monitorAction = "close"
                    sendCommand("DISPLAY_FENCE_AREA,0")
                }
            } else {
                ToastUtil.showDefault(
                    mContext, mContext.getResources()
                        .getString(R.string.device_not_online_tips)
                )
            }
        } else if (v.id == R.id.rl_sensitivity) {
            // The dialog lists high, medium, low and preselects the current label text. Type 1
            // sends level 3 and type 3 sends level 1, the reverse of the order updateFenceViews
            // reads back. Any other type sends nothing, and the dialog is dismissed in every case.
            val choiceDialogUtil = DialogFactory.getInstance()

                choiceDialogUtil.createThreeItemDialog(
                    this.mContext,
                    this.mContext.resources.getString(R.string.baby_sensitivity),
                    this.mContext.resources.getString(R.string.doorbell_setting_high_sensitivity),
                    this.mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity),
                    this.mContext.resources.getString(R.string.doorbell_setting_low_sensitivity),
                    this.getString(R.string.baby_setting_move01_meter),
                    this.getString(R.string.baby_setting_move02_meter),
                    this.getString(R.string.baby_setting_move03_meter),
                sensitivityShowText.text.toString(),
                    this.resources.getString(R.string.Cancel),
                    this.resources.getString(R.string.common_dialog_save),
                    { dialog, type ->
                        when (type) {
                            1 -> {
                                // The label changes at once, before any device reply; the next
                                // message 99 redraws it from FENCEDET_SENSE.
                                sensitivityShowText.text =
                                    mContext.getResources()
                                        .getString(R.string.doorbell_setting_high_sensitivity01)
                                sendCommand("SET_FENCEDET_SENSE,3")
                            }
                            2 -> {
                                sensitivityShowText.text =
                                    mContext.getResources()
                                        .getString(R.string.doorbell_setting_medium_sensitivity01)
                                sendCommand("SET_FENCEDET_SENSE,2")
                            }
                            3 -> {
                                sensitivityShowText.text =
                                    mContext.getResources()
                                        .getString(R.string.doorbell_setting_low_sensitivity01)
                                sendCommand("SET_FENCEDET_SENSE,1")
                            }
                            else -> {
                            }
                        }
                        dialog.dismiss()
                    }
                )
                .show()


        } else if (v.id == R.id.ll_time) {
            showTimePicker()
        }
    }

    private fun showTimePicker() {
        // Positions the two wheels at the current startTime and endTime before the picker opens.
        startTimeIndex = DateTimeHelper.indexOfHourMinute(startTime)
        endTimeIndex = DateTimeHelper.indexOfTimeSlot(endTime)
        WheelPickerDialog.create(this.mContext)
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
            .setData(DateTimeHelper.getTimeSlots(), DateTimeHelper.getTimeSlotsCopy(), startTimeIndex, endTimeIndex).setListener(object :
            WheelPickerDialog.OnPickListener {
            override fun onCancel(dialog: Dialog) {
                dialog.dismiss()
            }

            override fun onConfirm(dialog: Dialog, leftData: String, rightData: String, leftIndex: Int, rightIndex: Int) {
                // The picked indexes and values are stored first, so a reopened picker starts at
                // the new choice.
                startTimeIndex = leftIndex
                endTimeIndex = rightIndex
                startTime = leftData
                endTime = rightData
                dialog.dismiss()
                val time: String = "${startTime}-${endTime}"
                // Equal times, or 00:00 to 24:00, show all day; otherwise the pair is shown. For
                // example, 22:00 and 06:00 show "22:00-06:00" and send
                // SET_FENCEDET_TIME,22:00,06:00. The command always carries the picked values,
                // including 24:00.
                if (startTime == endTime || (startTime == "00:00" && endTime == "24:00")) {
                    timeShowText.text =
                        mContext.getResources().getString(R.string.timer_all_day)
                } else {
                    timeShowText.text = time
                }
                val command: String = "SET_FENCEDET_TIME,$startTime,$endTime"
                sendCommand(command)
            }
        })
            .show(mContext)
    }

    override fun onPause() {
        super.onPause()
        // Removing every handler post drops pending redraws and any delayed set-fence dialog or
        // painting launch. Unregistering uses the same callback instance that onResume registered.
        handler.removeCallbacksAndMessages(null)
        monitorView.setOnSurfaceRenderListener(null)
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        TencentIOT.getInstance().stopStream()
        if (monitorView != null) {
            monitorView.detach()
        }
    }

    override fun onResume() {
        // Runs on every return to the screen, so the callback is registered again and fresh device
        // data is requested each time.
        super.onResume()
        bindAppForCommandReceive()
        requestTencentDeviceInfo()
    }

    private fun showClearFenceDialog() {
        val tipsText = this.mContext.getResources()
            .getString(R.string.fence_clean_dialog_tips)
        val cancelText = this.mContext.getResources().getString(R.string.Cancel)
        val confirmText = this.mContext.getResources()
            .getString(R.string.dialog_positive_button_ok)

        // This dialog is persistent. Cancel only dismisses it, and confirm sends the fixed
        // ADD_FENCE_AREA command; the screen changes only when the device's reply triggers message
        // 99.
        CommonDialog.getOrCreate(mContext)
            .setContentAndColor(tipsText, mContext.getResources().getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancelText, mContext.getResources().getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(confirmText, mContext.getResources().getColor(R.color.color_remove, null))
            .setPersistent(true)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    if (isDeviceOnline()) {
                        val command = "ADD_FENCE_AREA,0,4,0,0,0,1,1,0,1,1"
                        sendCommand(command)
                    } else {
                        ToastUtil.showDefault(
                            mContext, mContext
                                .getResources().getString(R.string.device_not_online_tips)
                        )
                    }
                }
            }).show()
    }
}
