/*
 * Shows and edits a device's settings: crying calming, virtual fence, camera tracking, the appear
 * notification switch, the AI mode button and a care time window. On resume it registers a command
 * callback and asks the device for its state. Each JSON reply is stored through
 * Baby2App.updateDeviceData and a message is posted to a main-looper handler, which cancels
 * pending requests and redraws every row from Baby2App.data. User actions go the other way, as
 * comma-separated text commands through sendCmd. startTime and endTime are shared between the
 * redraw and the time picker.
 */
package com.bridarex.baby2.activity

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

import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DialogFactory
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT

import listener.DialogActionListener
import app.dialog2.WheelPickerDialog

class Baby2SettingParlorActivity : BaseActivity2() {

    /**
     * Wheel positions for startTime and endTime; they are recomputed each time the picker opens
     * and overwritten with the user's choice on confirm.
     */
    private var startIndex = 0
    private var endIndex = 0
    /**
     * Care window bounds in "HH:mm" form, set by refreshUi from ParlorWorkTime and by the picker;
     * equal bounds are shown as all day.
     */
    private var startTime = "00:00"
    private var endTime = "00:00"

    /**
     * Returning false from handleMessage lets the Handler's own handleMessage run afterwards, and
     * a plain Handler leaves that empty.
     */
    private val handlerCallback = Handler.Callback { msg -> handleMessage(msg) }

    /**
     * Bound to the main looper, so refreshUi touches views on the UI thread even when the callback
     * arrives elsewhere.
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onDeviceMsgArrived(devId: String?, data: ByteArray?, len: Int) {

        }

        // Only replies that parse as JSON are stored; anything else is dropped without a refresh.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2App.updateDeviceData(requestCmd)
                // Refresh the page on the main thread once the response is stored
                handler.sendEmptyMessage(99)
            }
        }

        override fun avDataRecvHandle(msg: String?, data: ByteArray?, len: Int) {

        }

        override fun onInfoSEI(sei: String?) {

        }
    }

    private lateinit var cryLayout: RelativeLayout
    private lateinit var cryText: TextView

    private lateinit var fenceLayout: RelativeLayout
    private lateinit var fenceText: TextView

    private lateinit var aiModeText: TextView

    private lateinit var ptzText: TextView
    private lateinit var ptzTraceLayout: RelativeLayout

    private lateinit var careTimeLayout: RelativeLayout
    private lateinit var careTimeText: TextView
    private lateinit var parlorSwitch: SwitchCompat

    override fun getLayoutId(): Int {
        return R.layout.baby2_activity_parlor_setting
    }

    /**
     * Views must be bound here before initClickListeners runs, because the lateinit fields throw
     * if they are read earlier.
     */
    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.tl_setting).apply {
            setOnLeftViewClickListener { onBackClicked(it) }
            setOnRightViewClickListener { openHelpPage(it) }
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
            onBackToMainClicked(it)
        }
        Baby2App.addActivity(this)
        initClickListeners()
    }

    /**
     * Registering here and unregistering in onPause means replies reach this screen only while it
     * is in the foreground. The two requests pull fresh state, so each return to the screen leads
     * to a redraw.
     */
    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCmd("AIModePage,1")
        sendCmd("GetAIMode")
        attachRequests()
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        // Drops any refresh still queued, so refreshUi does not run after the screen has paused.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Code 99 is the only message posted by commandCallback; cancelRequests runs before the
     * redraw, and any other code is ignored.
     */
    private fun handleMessage(msg: Message): Boolean {
        if (msg.what == 99) {
            cancelRequests()
            refreshUi()
        }
        return false
    }

    // The device is always treated as online here
    private fun isOnline(): Boolean = true

    private fun initClickListeners() {
        cryLayout.setOnClickListener { openCryingCalming(it) }
        fenceLayout.setOnClickListener { openVirtualFence(it) }
        ptzTraceLayout.setOnClickListener { showPtzTraceDialog(it) }
        parlorSwitch.setOnClickListener { onAppearSwitchClicked(it) }
        aiModeText.setOnClickListener { onAiModeClicked(it) }
        careTimeLayout.setOnClickListener { onCareTimeClicked(it) }
    }

    private fun openCryingCalming(view: View) {
        ActivityNavigator.startActivity(this, Baby2CryingCalmingActivity::class.java, null)
    }

    /**
     * Does nothing until device data has arrived; the fence screen is opened with mode "1".
     */
    private fun openVirtualFence(view: View) {
        Baby2App.data ?: return
        val bundle = Bundle().apply {
            putString("mode", "1")
        }
        ActivityNavigator.startActivity(this, Baby2VirtualFenceActivity::class.java, bundle)
    }

    private fun showPtzTraceDialog(view: View) {
        if (!isOnline()) {
            ToastUtil.showDefault(this, resources.getString(R.string.device_not_online_tips))
            return
        }

        // Options are offered in the order baby, pedestrian, off, and the row's current label is
        // passed along with the cancel and save captions; the choice comes back as index.
        DialogFactory.getInstance().createThreeItemDialog(
            mContext,
            mContext.resources.getString(R.string.babypro2_breath_PTZ_trace),
            mContext.resources.getString(R.string.baby_monitor_baby),
            mContext.resources.getString(R.string.baby_monitor_pedestrian),
            mContext.resources.getString(R.string.baby_setting_sens_close),
            "",
            "",
            "",
            ptzText.text.toString(),
            resources.getString(R.string.Cancel),
            resources.getString(R.string.common_dialog_save)
        ) { dialog, index -> onPtzTraceChosen(dialog, index) }.show()
    }

    /**
     * Indexes 1 and 2 go through updatePtzTrace, which may ask for confirmation, while 3 turns
     * tracking off at once; the dialog is dismissed for every index.
     */
    private fun onPtzTraceChosen(dialog: Dialog, index: Int) {
        when (index) {
            1 -> updatePtzTrace(1)
            2 -> updatePtzTrace(2)
            3 -> {
                ptzText.text = mContext.resources.getString(R.string.baby_setting_sens_close)
                sendCmd("PTZ_TRACK,0")
            }

            else -> Unit
        }
        dialog.dismiss()
    }

    /**
     * The click listener runs after the switch has toggled, so isChecked already holds the new
     * state: turning it on sends BabyAppearNotify,1.
     */
    private fun onAppearSwitchClicked(view: View) {
        if (!isOnline()) {
            parlorSwitch.setChecked(!parlorSwitch.isChecked)
            ToastUtil.showDefault(this, resources.getString(R.string.device_not_online_tips))
            return
        }

        if (!parlorSwitch.isChecked) {
            sendCmd("BabyAppearNotify,0")
        } else {
            sendCmd("BabyAppearNotify,1")
        }
    }

    /**
     * Always requests AI mode 1; the redraw after the reply switches the button to its using style
     * when curAIMode is "1".
     */
    private fun onAiModeClicked(view: View) {
        sendCmd("SetAIMode,1")
    }

    private fun onCareTimeClicked(view: View) {
        showCareTimePicker()
    }

    private fun onBackClicked(view: View) = finish()

    private fun openHelpPage(view: View) {
        X5WebLauncher.openUrl(this, "https://www.vendor.example/baby-plus-app/baby-plus-living-room-care.html")
    }

    private fun onBackToMainClicked(view: View) {
        Baby2App.backToMain()
    }

    /**
     * Every outgoing command passes through here, addressed with Baby2App.productId and
     * deviceName.
     */
    private fun sendCmd(cmd: String) {
        if (!isOnline()) {
            return
        }
        TencentIOT.getInstance().sendCmdSync(
            Baby2App.productId,
            Baby2App.deviceName, cmd, 0
        )
    }

    private fun refreshUi() {
        // The !! makes this throw if a refresh arrives before Baby2App.data is set.
        val data = Baby2App.data!!
        if (TextUtils.equals("1", data.curAIMode)) {
            aiModeText.apply {
                text = resources.getString(R.string.babypro2_setting_sleep_using)
                background = resources.getDrawableForDensity(R.drawable.baby2_smart_using_shape, 0, null)
                setTextColor(resources.getColor(R.color.babypro2_mode_using, null))
            }
        } else {
            aiModeText.apply {
                text = resources.getString(R.string.babypro2_setting_sleep_use)
                background = resources.getDrawableForDensity(R.drawable.baby2_smart_use_shape, 0, null)
                setTextColor(resources.getColor(R.color.white, null))
            }
        }

        // A reply to SetAIMode updates only the AI mode button; the remaining rows keep what they
        // showed.
        if ("SetAIMode" == data.REQUEST_CMD) {
            return
        }

        val fence = data.FENCE
        val appease = data.APPEASE
        // FENCE "1" shows as set, and any other value, including null, shows as not set; APPEASE
        // below follows the same rule.
        val fenceText = if ("1" == fence) resources.getString(R.string.baby_have_setting) else resources.getString(R.string.baby_not_setting)
        val parlorWorkTime = data.ParlorWorkTime
        this.fenceText.apply {
            text = if (TextUtils.isEmpty(fenceText)) "" else fenceText
        }

        val cryText = when {
            "1" == appease -> {
                resources.getString(R.string.baby_have_setting)
            }

            else -> {
                resources.getString(R.string.baby_not_setting)
            }
        }

        this.cryText.apply {
            text = if (TextUtils.isEmpty(cryText)) "" else cryText
        }

        when {
            // Device PT values map crosswise to the dialog: PT "2" is the baby option (dialog
            // index 1), PT "1" is the pedestrian option (index 2), and anything else shows as off.
            data.PT == "2" -> ptzText.text = mContext.resources.getString(R.string.baby_monitor_baby)
            data.PT == "1" -> ptzText.text = mContext.resources.getString(R.string.baby_monitor_pedestrian)
            else -> ptzText.text = mContext.resources.getString(R.string.baby_setting_sens_close)
        }

        careTimeLayout.visibility = if (TextUtils.isEmpty(parlorWorkTime)) View.GONE else View.VISIBLE

        // For example, "08:00-20:00" gives startTime "08:00" and endTime "20:00"; without a dash
        // the previous bounds stay, and both start at "00:00".
        if (parlorWorkTime.contains("-")) {
            startTime = parlorWorkTime.substringBefore("-")
            endTime = parlorWorkTime.substringAfter("-")
        }
        // Here only equal bounds count as all day, so "00:00-24:00" is shown as raw text, unlike
        // in the picker's confirm handler.
        if (startTime == endTime) {
            careTimeText.text = mContext.resources.getString(R.string.timer_all_day)
        } else {
            careTimeText.text = parlorWorkTime
        }
        // Setting the state in code does not fire the click listener, so no BabyAppearNotify
        // command is echoed back.
        parlorSwitch.isChecked = "1" == data.babyAppearNotify
    }

    private fun showCareTimePicker() {
        // Initial wheel positions come from the stored bounds; the two wheels are filled from
        // getTimeSlots and getTimeSlotsCopy.
        startIndex = DateTimeHelper.indexOfTimeSlot(startTime)
        endIndex = DateTimeHelper.indexOfTimeSlot(endTime)
        WheelPickerDialog
            .create(mContext)
            .setTitles(
                StringUtils.getString(R.string.baby_work_time_start_time),
                StringUtils.getString(R.string.baby_work_time_end_time),
                ColorUtils.getColor(R.color.dialog_title_color)
            )
            .setCancelButton(StringUtils.getString(R.string.common_dialog_cancel), ColorUtils.getColor(R.color.dialog_cancel_color))
            .setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm), ColorUtils.getColor(R.color.dialog_confirm_color))
            .setData(DateTimeHelper.getTimeSlots(), DateTimeHelper.getTimeSlotsCopy(), startIndex, endIndex)
            .setListener(object : WheelPickerDialog.OnPickListener {
                override fun onCancel(dialog: Dialog) = dialog.dismiss()

                // The listener's own index parameters shadow the activity fields, so the qualified
                // this is needed to store them.
                override fun onConfirm(dialog: Dialog, leftData: String, rightData: String, startIndex: Int, endIndex: Int) {
                    this@Baby2SettingParlorActivity.startIndex = startIndex
                    this@Baby2SettingParlorActivity.endIndex = endIndex
                    this@Baby2SettingParlorActivity.startTime = leftData
                    this@Baby2SettingParlorActivity.endTime = rightData
                    dialog.dismiss()
                    val time = "$startTime-$endTime"
                    // Equal bounds, or the full 00:00 to 24:00 span, show as all day. For example,
                    // 08:00 and 20:00 show "08:00-20:00" and send "ParlorWorkTime,08:00,20:00".
                    if (startTime == endTime || (startTime == "00:00" && endTime == "24:00")) {
                        careTimeText.text = mContext.resources.getString(R.string.timer_all_day)
                    } else {
                        careTimeText.text = time
                    }
                    val cmd = "ParlorWorkTime,$startTime,$endTime"
                    this@Baby2SettingParlorActivity.sendCmd(cmd)
                }
            })
            .show(mContext)
    }

    /**
     * Picking baby sends PTZ_TRACK,2 and picking pedestrian sends PTZ_TRACK,1, matching how
     * refreshUi reads PT.
     */
    fun updatePtzTrace(posIndex: Int) {
        val data = Baby2App.data
        // Only FENCE "0" sends the command straight away; any other value, or no data at all,
        // shows a confirmation dialog whose callback repeats the same mapping.
        if (data?.FENCE == "0") {
            when (posIndex) {
                1 -> {
                    ptzText.text = mContext.resources.getString(R.string.baby_monitor_baby)
                    sendCmd("PTZ_TRACK,2")
                }

                2 -> {
                    ptzText.text = mContext.resources.getString(R.string.baby_monitor_pedestrian)
                    sendCmd("PTZ_TRACK,1")
                }

                else -> Unit
            }
        } else {
            CommonDialog.getOrCreate(this)
                .setContent(resources.getString(R.string.babypro2_setting_open_ptz_tips))
                .setCancelText(resources.getString(R.string.Cancel))
                .setConfirmText(resources.getString(R.string.baby_ai_open_sure))
                .setPersistent(false)
                .setListener(PtzTrackDialogCallback(posIndex, this))
                .show()
        }
    }


    /**
     * A nested class holding an explicit activity reference. It can still reach the activity's
     * private ptzText and sendCmd because Kotlin lets nested classes see the outer class's private
     * members. Index values other than 1 or 2 only dismiss the dialog.
     */
    class PtzTrackDialogCallback(
        private val index: Int,
        private val activity: Baby2SettingParlorActivity
    ) : DialogActionListener {
        override fun onConfirm(dialog: Dialog) {
            when (index) {
                1 -> {
                    activity.ptzText.apply {
                        text = activity.mContext.resources.getString(R.string.baby_monitor_baby)
                    }
                    activity.sendCmd("PTZ_TRACK,2")
                }

                2 -> {
                    activity.ptzText.apply {
                        text = activity.mContext.resources.getString(R.string.baby_monitor_pedestrian)
                    }
                    activity.sendCmd("PTZ_TRACK,1")
                }

                else -> Unit
            }
            dialog.dismiss()
        }

        /**
         * Cancelling leaves both the label and the device unchanged.
         */
        override fun onCancel(dialog: Dialog) {
            dialog.dismiss()
        }
    }
}
