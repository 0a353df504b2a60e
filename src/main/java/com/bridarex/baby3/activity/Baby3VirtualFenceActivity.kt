/*
 * Shows and edits a device's virtual fence settings: the fence on/off switch, whether the fence
 * area is shown on the live picture, detection sensitivity and the active time window, plus entry
 * points to draw or clear the fence area. Each change the user makes is sent to the device as a
 * text command through sendCommand, while the controls are filled from the shared Baby3App.data.
 * When the device delivers a JSON command, the callback stores it in Baby3App and posts message 99
 * to a main-thread handler, which calls refreshUi to redraw the controls from that data. onResume
 * registers the callback, sends the mode and starts the video stream, and onPause clears pending
 * handler work, unregisters the callback and stops the stream, so device updates reach this screen
 * only while it is in front.
 */
package com.bridarex.baby3.activity

import android.app.Dialog
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.app.hubert.guide.NewbieGuide
import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.model.HighLight
import com.blankj.utilcode.util.ScreenUtils as UtilScreen
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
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
import listener.DialogActionListener
import com.app.hubert.guide.listener.OnGuideChangedListener
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.RelativeGuide
import app.dialog2.WheelPickerDialog

class Baby3VirtualFenceActivity : BaseActivity2(), View.OnClickListener {
    private var titleLayout: TitleLayout? = null//标题

    private var tvSetFence: TextView? = null//设置围栏

    private var switchFence: SwitchCompat? = null//围栏开关

    private var switchMonitor: SwitchCompat? = null//监控开关

    private var videoMonitor: TencentMonitor? = null

    private var tvTips: TextView? = null

    private var tvTimeShow: TextView? = null

    private var tvTime: TextView? = null

    private var tvSensitivityShow: TextView? = null

    private var tvSensitivity: TextView? = null

    private var tvShowMonitorTips: TextView? = null

    private var tvShowMonitor: TextView? = null

    private var rlSensitivity: RelativeLayout? = null

    //开始时间
    private var startTime: String? = null

    //结束时间
    private var endTime: String? = null

    //开始时间对应下标
    private var startIndex = 0

    //结束时间对应下标
    private var endIndex = 0

    private var llTime: LinearLayout? = null

    private var pendingFenceState = ""

    private var pendingMonitorState = ""

    /**
     * Defaults to "0", and readMode replaces it with the launching intent's "mode" extra. "0" lets
     * the fence switch go straight to handleFenceOn, while any other value goes through the PT
     * check in onFenceSwitchClicked; the value is also sent in the AIModePage command on every
     * resume.
     */
    private var mode : String? = "0"


    /**
     * Bound to the main looper, so work triggered from device callbacks runs on the UI thread;
     * onPause removes all of its pending messages and posted runnables.
     */
    private val handler = Handler(Looper.getMainLooper(), Handler.Callback {
        when (it.what) {
            // 收到设备状态，刷新界面
            99 -> {
                // Message 99 is posted after each accepted device command, so the controls are
                // rebuilt from the Baby3App.data that was just stored.
                cancelRequests()
                refreshUi()
            }
            // 恢复开关状态
            98 -> {
                when (pendingFenceState) {
                    "open" -> {
                        switchFence!!.isChecked = false
                    }
                    "close" -> {
                        switchFence!!.isChecked = true
                    }
                }
                when (pendingMonitorState) {
                    "open" -> {
                        switchMonitor!!.isChecked = false
                    }
                    "close" -> {
                        switchMonitor!!.isChecked = true
                    }
                }
            }
        }
        true
    })

    private fun isDeviceOnline() = true

    override fun getLayoutId() = R.layout.baby3_activity_virtual_fence

    /**
     * Fills the controls from whatever Baby3App.data already holds, so the screen has values
     * before the first device reply; refreshUi throws if that data is null.
     */
    override fun onPostInit() {
        super.onPostInit()
        readMode()
        refreshUi()
    }


    /**
     * Leaves mode unchanged when there is no intent, no extras or no "mode" key.
     */
    private fun readMode() {
        val intent = intent ?: return
        val extras = intent.extras ?: return
        mode = extras.getString("mode", mode)
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        // While the "baby2_fence_guid" preference is still empty the first-run guide is about to
        // cover the screen, so the status bar gets the dimmed color; once the guide is marked done
        // it is white, which the guide's onRemoved also applies.
        val mColor =
            if (TextUtils.isEmpty(SpUtils.getString(mContext, "baby2_fence_guid"))) {
                R.color.black_transparent_30
            } else {
                R.color.white
            }
        ImmersionBar
            .with(this)
            .statusBarColor(mColor)
            .statusBarDarkFont(true)
            .init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        titleLayout = findViewById(R.id.tl_link_guide)
        switchFence = findViewById(R.id.switch_button_fence)
        switchMonitor = findViewById(R.id.switch_button_monitor)
        videoMonitor = findViewById(R.id.videoMonitor)
        tvSetFence = findViewById(R.id.tv_set_fence)
        tvShowMonitor = findViewById(R.id.tv_show_monitor)
        tvShowMonitorTips = findViewById(R.id.tv_show_monitor_tips)
        tvTips = findViewById(R.id.tv_tips)
        llTime = findViewById(R.id.ll_time)
        tvTime = findViewById(R.id.tv_time)
        tvTimeShow = findViewById(R.id.tv_time_show)
        rlSensitivity = findViewById(R.id.rl_sensitivity)
        tvSensitivityShow = findViewById(R.id.tv_sensitivity_show)
        tvSensitivity = findViewById(R.id.tv_sensitivity)
        findViewById<TextView>(R.id.backToMain).setOnClickListener { Baby3App.backToMain() }
        findViewById<TextView>(R.id.tv_fence_tips).apply {
            setOnClickListener {
                X5WebLauncher.openUrl(
                    this@Baby3VirtualFenceActivity,
                    "https://www.vendor.example/baby-plus-app/baby-plus-virtual-fencing.html"
                )
            }
            // ORs in the underline flag so the paint flags already set on the view are kept.
            this.paint.flags = this.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        }
        Baby3App.addActivity(this)
        bindClickListeners()
        adjustLayoutSizes()
        // Runs after adjustLayoutSizes has set the size of tvSetFence, the view this guide
        // highlights.
        showFenceGuide()
    }

    private fun showFenceGuide() {
        // Shown once: the preference is written right after show() is called, so later visits skip
        // the guide even if it was dismissed early or the screen was left while it was visible.
        if (!isFinishing && TextUtils.isEmpty(SpUtils.getString(this, "baby2_fence_guid"))) {
            NewbieGuide
                .with(this)
                .setLabel("Baby2FenceGuide")
                .alwaysShow(false)
                .addGuidePage(
                    GuidePage.newInstance()
                        .addHighLight(
                            tvSetFence,
                            HighLight.Shape.RECTANGLE,
                            0,
                            0,
                            RelativeGuide(
                                R.layout.baby3_view_fence_guide,
                                48
                            )
                        )
                )
                .setOnGuideChangedListener(object : OnGuideChangedListener {
                    // Sets the same white status bar that applyImmersionBar picks once the
                    // preference is set.
                    override fun onRemoved(controller: Controller) {
                        ImmersionBar
                            .with(this@Baby3VirtualFenceActivity)
                            .statusBarColor(R.color.white)
                            .statusBarDarkFont(true)
                            .init()
                    }

                    override fun onShowed(controller: Controller) {
                    }
                })
                .show()
            SpUtils.putString(
                mContext,
                "baby2_fence_guid",
                "done"
            )
        }
    }

    private fun bindClickListeners() {
        titleLayout!!.setOnLeftViewClickListener { finish() }
        tvSetFence!!.setOnClickListener(this)
        switchFence!!.setOnClickListener(this)
        switchMonitor!!.setOnClickListener(this)
        llTime!!.setOnClickListener(this)
        rlSensitivity!!.setOnClickListener(this)
        val rlContent = findViewById<RelativeLayout>(R.id.rl_content)
        rlContent.setBackgroundResource(R.color.color_F7)
        findViewById<TextView>(R.id.tv_set_fence_clean).setOnClickListener(this)
    }

    /**
     * For a SwitchCompat the checked state has already flipped when onClick runs, so isChecked is
     * the state the user is asking for, not the state before the tap.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.switch_button_fence) {
            val fenceSwitch = v as SwitchCompat

            if (isDeviceOnline()) {//在线可以设置
                // Turning on: mode "0" goes straight to handleFenceOn, while other modes pass
                // through onFenceSwitchClicked, which may ask for confirmation first.
                if (fenceSwitch.isChecked) {//去开启
                    if (TextUtils.equals("0", mode)) {
                        handleFenceOn()
                    } else {
                        onFenceSwitchClicked(fenceSwitch)
                    }
                } else {
                    // Turning off needs no confirmation; the switch stays unchecked locally until
                    // the device's next report is applied by refreshUi.
                    pendingFenceState = "close"
                    sendCommand("DEFENCE_NOTIFY,0")
                }
            } else {
                ToastUtil.showDefault(
                    mContext,
                    mContext.resources.getString(R.string.device_not_online_tips)
                )
            }
        } else if (v.id == R.id.tv_set_fence) {//设置围栏
            if (isDeviceOnline()) {//在线可以设置
                openPaintingFrame()
            } else {
                ToastUtil.showDefault(
                    mContext,
                    mContext.resources.getString(R.string.device_not_online_tips)
                )
            }
        } else if (v.id == R.id.tv_set_fence_clean) {
            showCleanDialog()
        } else if (v.id == R.id.switch_button_monitor) {//监控开关
            if (isDeviceOnline()) {//在线可以设置
                val monitorSwitch = v as SwitchCompat
                // Sends DISPLAY_FENCE_AREA with 1 or 0 to match the new switch state; refreshUi
                // later sets the switch again from the reported FENCE_DISPLAY.
                if (monitorSwitch.isChecked) {
                    pendingMonitorState = "open"
                    sendCommand("DISPLAY_FENCE_AREA,1")
                } else {
                    pendingMonitorState = "close"
                    sendCommand("DISPLAY_FENCE_AREA,0")
                }
            } else {
                ToastUtil.showDefault(
                    mContext,
                    mContext.resources.getString(R.string.device_not_online_tips)
                )
            }
        } else if (v.id == R.id.rl_sensitivity) {//灵敏度
            val high =
                mContext.resources.getString(R.string.doorbell_setting_high_sensitivity)
            val middle =
                mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity)
            val low = mContext.resources.getString(R.string.doorbell_setting_low_sensitivity)
            val highMeter = getString(R.string.baby_setting_move01_meter)
            val middleMeter = getString(R.string.baby_setting_move02_meter)
            val lowMeter = getString(R.string.baby_setting_move03_meter)
            // The dialog receives the label currently shown. Positions are 1-based: 1 is high, 2
            // medium and 3 low, while the command value runs the other way (3, 2, 1), matching the
            // FENCEDET_SENSE values refreshUi decodes. For example, choosing position 1 shows the
            // high label and sends SET_FENCEDET_SENSE,3.
            DialogFactory.getInstance().createThreeItemDialog(
                mContext,
                mContext.resources.getString(R.string.baby_sensitivity),
                high,
                middle,
                low,
                highMeter,
                middleMeter,
                lowMeter,
                tvSensitivityShow!!.text.toString(),
                resources.getString(R.string.Cancel),
                resources.getString(R.string.common_dialog_save)
            ) { dialog, position ->
                when (position) {
                    1 -> {
                        tvSensitivityShow!!.text = mContext.resources.getString(R.string.doorbell_setting_high_sensitivity01)
                        sendCommand("SET_FENCEDET_SENSE,3")
                    }
                    2 -> {
                        tvSensitivityShow!!.text = mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
                        sendCommand("SET_FENCEDET_SENSE,2")
                    }
                    3 -> {
                        tvSensitivityShow!!.text = mContext.resources.getString(R.string.doorbell_setting_low_sensitivity01)
                        sendCommand("SET_FENCEDET_SENSE,1")
                    }
                }
                // Any other position only closes the dialog, with no command sent.
                dialog.dismiss()
            }.show()
        } else if (v.id == R.id.ll_time) {
            showTimePicker()
        }
    }

    private fun openPaintingFrame() {
        val bundle = Bundle()
        bundle.putInt("MODE", 3)
        ActivityNavigator.startActivity(
            this@Baby3VirtualFenceActivity,
            Baby3PaintingFrameActivity::class.java,
            bundle
        )
    }


    /**
     * Requires Baby3App.data to be non-null. When FENCE_ACTIVITY is "0" no command is sent yet:
     * after 100 ms showFenceDialog asks the user to go and draw the area; otherwise
     * DEFENCE_NOTIFY,1 is sent at once. The delay is posted through the handler, so pausing within
     * those 100 ms drops the dialog and leaves the switch checked until the next refresh.
     */
    private fun handleFenceOn() {
        val data = Baby3App.data!!
        if ("0" == data.FENCE_ACTIVITY) {
            handler.postDelayed({ showFenceDialog() }, 100)
        } else {
            pendingFenceState = "open"
            sendCommand("DEFENCE_NOTIFY,1")
        }
    }

    /**
     * Reached only for modes other than "0". A null product or a PT other than "0" brings up a
     * confirmation first; cancelling flips the switch back, since it had just become checked, and
     * confirming continues into handleFenceOn.
     */
    private fun onFenceSwitchClicked(fenceSwitch: SwitchCompat) {
        val product = Baby3App.data

        if (TextUtils.equals(product?.PT, "0")) {
            handleFenceOn()
        } else {
            CommonDialog
                .getOrCreate(this)
                .setTitle(resources.getString(R.string.babypro2_fence_invalid_tips))
                .setCancelText(resources.getString(R.string.Cancel))
                .setConfirmText(resources.getString(R.string.baby_ai_open_sure))
                .setPersistent(false)
                .setListener(object : DialogActionListener {
                    override fun onCancel(dialog: Dialog) {
                        dialog.dismiss()
                        fenceSwitch.isChecked = !fenceSwitch.isChecked
                    }

                    override fun onConfirm(dialog: Dialog) {
                        dialog.dismiss()
                        handleFenceOn()
                    }
                })
                .show()
        }
    }

    /**
     * 设备命令回调
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, bytes: ByteArray?, len: Int) {

        }

        override fun commandRequest(id: String, requestCmd: String) {
            // Only commands that JsonUtil accepts are stored and trigger a refresh; anything
            // else is dropped silently.
            if (JsonUtil.isJsonString(requestCmd)) {
                // Stored before the message is posted, so refreshUi on the main thread reads the
                // updated data.
                Baby3App.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(id: String?, bytes: ByteArray?, len: Int) {

        }

        override fun onInfoSEI(id: String?) {

        }
    }

    /**
     * Every device command goes through here, addressed with Baby3App's product id and device
     * name.
     */
    private fun sendCommand(command: String) {
        TencentIOT.instance.sendCmdSync(
            Baby3App.productId,
            Baby3App.deviceName,
            command, 0
        )
    }

    /**
     * Redraws every control from Baby3App.data, which must not be null; all device values are
     * compared as strings.
     */
    private fun refreshUi() {
        val data = Baby3App.data!!
        val fence = data.FENCE
        val fenceDisplay = data.FENCE_DISPLAY
        val fenceSense = data.FENCEDET_SENSE
        val fenceTime = data.FENCEDET_TIME

        // Only FENCE "1" counts as on; any other value, including empty, grays out the labels and
        // disables the sensitivity row, the time row and the monitor switch.
        switchFence!!.isChecked = fence == "1"
        if ("1" != fence) {
            tvSensitivity!!.setTextColor(resources.getColor(R.color.basis_gray, null))
            tvTime!!.setTextColor(resources.getColor(R.color.basis_gray, null))
            tvShowMonitor!!.setTextColor(resources.getColor(R.color.basis_gray, null))
        } else {
            tvSensitivity!!.setTextColor(resources.getColor(R.color.basis_black, null))
            tvTime!!.setTextColor(resources.getColor(R.color.basis_black, null))
            tvShowMonitor!!.setTextColor(resources.getColor(R.color.basis_black, null))
        }
        rlSensitivity!!.isEnabled = fence == "1"
        llTime!!.isEnabled = fence == "1"
        switchMonitor!!.isEnabled = fence == "1"
        // The monitor switch can show as on only while the fence is on, so FENCE "0" with
        // FENCE_DISPLAY "1" still shows it off.
        switchMonitor!!.isChecked = switchFence!!.isChecked && fenceDisplay == "1"
        // FENCEDET_SENSE "1" is low, "2" medium and "3" high; anything else, such as an empty
        // value, falls back to the medium label.
        when (fenceSense) {
            "1" -> {
                tvSensitivityShow!!.text =
                    mContext.resources.getString(R.string.doorbell_setting_low_sensitivity01)
            }
            "2" -> {
                tvSensitivityShow!!.text =
                    mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
            }
            "3" -> {
                tvSensitivityShow!!.text =
                    mContext.resources.getString(R.string.doorbell_setting_high_sensitivity01)
            }
            else -> {
                tvSensitivityShow!!.text =
                    mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
            }
        }
        titleLayout!!.setMiddleText(mContext.resources.getString(R.string.baby_fence))
        tvTips!!.text = mContext.resources.getString(R.string.set_fence_tips)
        tvSetFence!!.text = mContext.resources.getString(R.string.set_fence)
        tvShowMonitorTips!!.text = mContext.resources.getString(R.string.baby_show_monitor_tips)
        tvShowMonitor!!.text = mContext.resources.getString(R.string.baby_show_monitor)

        // FENCEDET_TIME is read as "start-end" and split at the first dash. 24:00 is folded to
        // 00:00 so that equal ends mean all day: "00:00-24:00" and "08:00-08:00" both show the
        // all-day label, while "22:00-24:00" is shown as received even though endTime now holds
        // "00:00". Without a dash the label says all day, and startTime and endTime keep their
        // earlier values.
        if (!TextUtils.isEmpty(fenceTime) && fenceTime.contains("-")) {
            startTime = fenceTime.substringBefore("-")
            endTime = fenceTime.substringAfter("-")
            if (startTime == "24:00") {
                startTime = "00:00"
            }
            if (endTime == "24:00") {
                endTime = "00:00"
            }
            if (startTime == endTime) {
                tvTimeShow!!.text =
                    mContext.resources.getString(R.string.timer_all_day)
            } else {
                tvTimeShow!!.text = fenceTime
            }
        } else {
            tvTimeShow!!.text =
                mContext.resources.getString(R.string.timer_all_day)
        }

    }


    /**
     * 视频监控高度 宽高比 16:9
     */
    private fun adjustLayoutSizes() {

        //视频监控高度 宽高比 16:9
        val videoHeight = (((ScreenUtils.getScreenWidth(mContext) * 9) shr 4).toFloat())
        // The height is the screen width times 9, shifted right by 4, which divides by 16 and
        // rounds down: a 1080 px wide screen gives 9720 >> 4 = 607.
        var videoLayoutParams = videoMonitor!!.layoutParams
        videoLayoutParams.width = UtilScreen.getScreenWidth()
        videoLayoutParams.height = videoHeight.toInt()

        //画面高度 宽高比16:9
        val fenceHeight = (((ScreenUtils.getScreenWidth(mContext) * 9) shr 4).toFloat())
        // The fence drawing view gets the same full-width 16:9 size as the video view.
        var fenceLayoutParams = tvSetFence!!.layoutParams
        fenceLayoutParams.width = UtilScreen.getScreenWidth()
        fenceLayoutParams.height = fenceHeight.toInt()

    }

    /**
     * Clearing happens only after confirmation, by sending a fixed ADD_FENCE_AREA command; the
     * screen changes only when the device reports back.
     */
    private fun showCleanDialog() {
        val clean =
            mContext.resources.getString(R.string.fence_clean_dialog_tips)
        val cancel = mContext.resources.getString(R.string.Cancel)
        val set = mContext.resources.getString(R.string.dialog_positive_button_ok)
        CommonDialog
            .getOrCreate(mContext)
            .setTitleAndColor(clean, mContext.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancel, mContext.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(set, mContext.resources.getColor(R.color.color_remove, null))
            .setPersistent(false)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    if (isDeviceOnline()) {//在线可以设置
                        sendCommand("ADD_FENCE_AREA,0,4,0,0,0,1,1,0,1,1")
                    } else {
                        ToastUtil.showDefault(
                            mContext,
                            mContext.resources.getString(R.string.device_not_online_tips)
                        )
                    }
                }
            }).show()
    }


    /**
     * 选择时间
     */
    private fun showTimePicker() {
        // startTime and endTime may still be null here if no time window has been received yet,
        // and they are passed to DateTimeHelper as they are.
        startIndex = DateTimeHelper.indexOfHourMinute(startTime)//配置获取下标
        endIndex = DateTimeHelper.indexOfTimeSlot(endTime)//配置获取下标
        WheelPickerDialog
            .create(mContext)
            .setTitles(
                StringUtils.getString(R.string.baby_work_time_start_time),
                StringUtils.getString(R.string.baby_work_time_end_time),
                ContextCompat.getColor(
                    mContext,
                    R.color.dialog_title_color
                )
            )
            .setCancelButton(
                StringUtils.getString(R.string.common_dialog_cancel),
                ContextCompat.getColor(
                    mContext,
                    R.color.dialog_cancel_color
                )
            )
            .setConfirmButton(
                StringUtils.getString(R.string.common_dialog_confirm),
                ContextCompat.getColor(
                    mContext,
                    R.color.dialog_confirm_color
                )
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
                    // The label is updated at once from the picked values, before the device
                    // answers, and a later refreshUi replaces it with what the device reports.
                    // Both equal ends and 00:00 to 24:00 count as all day. For example, picking
                    // 22:00 and 06:00 shows "22:00-06:00" and sends SET_FENCEDET_TIME,22:00,06:00,
                    // with a comma between the times instead of the dash.
                    startIndex = leftIndex
                    endIndex = rightIndex
                    startTime = leftData
                    endTime = rightData
                    dialog.dismiss()
                    val timeShow = "$startTime-$endTime"
                    if (startTime == endTime || (startTime == "00:00" && endTime == "24:00")) {//全天
                        tvTimeShow!!.text =
                            mContext.resources.getString(R.string.timer_all_day)
                    } else {
                        tvTimeShow!!.text = timeShow
                    }
                    val command = "SET_FENCEDET_TIME,$startTime,$endTime"
                    sendCommand(command)
                }

            })
            .show(mContext)
    }

    /**
     * 围栏开启提示
     */
    private fun showFenceDialog() {
        // Shown when the fence is switched on while FENCE_ACTIVITY is "0". Cancel unchecks the
        // switch, which the user had just checked; confirm sends nothing and opens the drawing
        // screen after 100 ms through the handler.
        val modeTips = mContext.resources.getString(R.string.fence_dialog_tips)
        val cancel = mContext.resources.getString(R.string.Cancel)
        val set = mContext.resources.getString(R.string.fence_dialog_tips_set)

        CommonDialog
            .getOrCreate(mContext)
            .setTitleAndColor(modeTips, mContext.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancel, mContext.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(set, mContext.resources.getColor(R.color.color_remove, null))
            .setPersistent(false)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                    switchFence!!.isChecked = false
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    handler.postDelayed({ openPaintingFrame() }, 100)
                }
            }).show()
    }


    /**
     * Clears pending handler work first, so no delayed dialog, navigation or refresh runs while
     * paused. It then removes the render listener, unregisters the callback so device replies are
     * no longer stored by this screen, stops the stream and detaches the monitor view.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
        videoMonitor!!.setOnSurfaceRenderListener(null)
        TencentIOT.instance.unregisterCallback(commandCallback)
        TencentIOT.instance.stopStream()//关闭
        videoMonitor?.detach()
    }

    /**
     * Pairs with onPause: the callback is registered before any command is sent, so replies that
     * arrive through it afterwards can be stored and can refresh the screen.
     */
    override fun onResume() {
        super.onResume()
        Baby3App.setCurrentActivity(this)
        TencentIOT.instance.registerCallback(commandCallback)
        sendCommand("AIModePage,$mode")
        sendCommand("GetAIMode")
        // 启动视频流并显示到监控画面
        TencentIOT.instance.startStream(videoMonitor, "high", 0, true)
    }


}
