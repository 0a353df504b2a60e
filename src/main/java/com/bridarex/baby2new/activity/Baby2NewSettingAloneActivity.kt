/*
 * Shows and edits a device's sleep-room settings: sleep tracking, crying soothing, camera tracking
 * and AI mode. In onResume the screen registers a command callback and asks the device for its AI
 * mode. JSON replies are merged into Baby2NewApp's shared data and posted as message 99 to a
 * main-looper handler, which cancels the requests begun by attachRequests and redraws from that
 * data. User actions go out as text commands through sendCommand. onPause unregisters the callback
 * and drops queued messages, so no redraw runs while the screen is paused.
 */
package com.bridarex.baby2new.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT

/**
 * 设备设置页
 */
class Baby2NewSettingAloneActivity : BaseActivity2() {
    private var switchSleep: SwitchCompat? = null
    private var tvSmartMode: TextView? = null
    private var tvPtz: TextView? = null
    private var tvCry: TextView? = null
    private var rlCry: RelativeLayout? = null
    private var rlPtzTrace: RelativeLayout? = null
    private var deviceId: String? = null

    /**
     * Runs for each command reply while registered. Only requestCmd strings that parse as JSON
     * update the shared data; other replies are dropped with no redraw.
     */
    private val commandCallback: TencentIOT.OnCommandCallback =
        object : TencentIOT.OnCommandCallback {
            override fun commandRequest(
                id: String,
                requestCmd: String,
            ) {
                if (JsonUtil.isJsonString(requestCmd)) {
                    Baby2NewApp.updateDeviceData(requestCmd)
                    // The redraw goes through the main-looper handler, so views are only touched
                    // on the main thread, whichever thread delivers the reply.
                    handler.sendEmptyMessage(99)
                }
            }

            override fun onDeviceMsgArrived(
                deviceId: String?,
                data: ByteArray?,
                len: Int,
            ) {
            }

            override fun avDataRecvHandle(
                deviceId: String?,
                data: ByteArray?,
                len: Int,
            ) {
            }

            override fun onInfoSEI(data: String?) {
            }
        }

    /**
     * Returning false from handleMessage lets the Handler's own handleMessage run after this
     * callback.
     */
    private val handlerCallback =
        Handler.Callback {
            handleMessage(it)
        }

    private val handler: Handler =
        Handler(
            Looper.getMainLooper(),
            handlerCallback,
        )

    private fun isOnline(): Boolean = true

    /**
     * This must run after onLayoutInit has looked up the views, because each !! throws if a view
     * is still null.
     */
    private fun bindClickListeners() {
        rlCry!!.setOnClickListener { openCryingCalming() }
        rlPtzTrace!!.setOnClickListener { showPtzTraceDialog() }
        switchSleep!!.setOnClickListener { onSleepSwitchClick() }
        tvSmartMode!!.setOnClickListener { onAiModeClick() }
    }

    private fun openCryingCalming() {
        ActivityNavigator.startActivity(this@Baby2NewSettingAloneActivity, Baby2NewCryingCalmingActivity::class.java, null)
    }

    /**
     * The dialog preselects the label currently shown in tvPtz, so it opens on the present
     * tracking mode.
     */
    private fun showPtzTraceDialog() {
        if (isOnline()) {
            DialogFactory.getInstance().createThreeItemDialog(currentActivity,
                currentActivity.resources.getString(R.string.babypro2_breath_PTZ_trace),
                currentActivity.resources.getString(R.string.baby_monitor_baby),
                currentActivity.resources.getString(R.string.baby_monitor_pedestrian),
                currentActivity.resources.getString(R.string.baby_setting_sens_close),
                "", "", "",
                tvPtz!!.text.toString(),
                resources.getString(R.string.Cancel),
                resources.getString(R.string.common_dialog_save),
                confirmClickListener = { dialog, pos ->
                    onPtzTraceSelected(dialog, pos)
                }).show()
        } else {
            ToastUtil.showDefault(
                this,
                resources.getString(R.string.device_not_online_tips)
            )
        }
    }

    /**
     * Dialog positions 1 to 3 map to device values 2, 1 and 0. For example, position 1 shows the
     * baby label and sends "PTZ_TRACK,2", which refreshView reads back as PT "2". Any other
     * position changes nothing, but the dialog is still dismissed.
     */
    private fun onPtzTraceSelected(dialog: Dialog, pos: Int) {
        when (pos) {
            1 -> {
                tvPtz!!.text = currentActivity.resources.getString(R.string.baby_monitor_baby)
                sendCommand("PTZ_TRACK,2")
            }

            2 -> {
                tvPtz!!.text = currentActivity.resources.getString(R.string.baby_monitor_pedestrian)
                sendCommand("PTZ_TRACK,1")
            }

            3 -> {
                tvPtz!!.text = currentActivity.resources.getString(R.string.baby_setting_sens_close)
                sendCommand("PTZ_TRACK,0")
            }
        }
        dialog.dismiss()
    }

    private fun onSleepSwitchClick() {
        if (isOnline()) {
            // isChecked already holds the state after the click, so switching on sends
            // "SLEEP_TRACKING,1".
            sendCommand("SLEEP_TRACKING," + if (switchSleep!!.isChecked) 1 else 0)
        } else {
            switchSleep!!.isChecked = !switchSleep!!.isChecked
            ToastUtil.showDefault(
                this,
                resources.getString(R.string.device_not_online_tips)
            )
        }
    }

    private fun onAiModeClick() {
        // Mode 3 is the value refreshView compares against curAIMode to show the button as in use.
        sendCommand("SetAIMode,3")
    }
    
    private fun onBackClick() {
        this@Baby2NewSettingAloneActivity.finish()
    }


    override fun getLayoutId(): Int = R.layout.baby2new_activity_alone_setting

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.tl_setting)
        titleLayout.setOnLeftViewClickListener { onBackClick() }
        titleLayout.setOnRightViewClickListener {
            X5WebLauncher.openUrl(
                this@Baby2NewSettingAloneActivity,
                "https://www.vendor.example/baby-plus-app/baby-plus-sleep-room-care.html"
            )
        }
        rlCry = findViewById(R.id.rl_cry)
        tvCry = findViewById(R.id.tv_cry)
        tvPtz = findViewById(R.id.tv_ptz)
        rlPtzTrace = findViewById(R.id.rl_ptz_trace)
        switchSleep = findViewById(R.id.switch_btn_sleep)
        tvSmartMode = findViewById(R.id.using)
        val tvSleepTips = findViewById<TextView>(R.id.tv_sleep_tips)
        // OR-ing the flag adds the underline and keeps the paint's other flags.
        tvSleepTips.paint.flags = tvSleepTips.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        tvSleepTips.setOnClickListener { openSleepTips() }
        findViewById<TextView>(R.id.backToMain).setOnClickListener { goBackToMain() }
        // Registers this screen with Baby2NewApp, whose backToMain is called from the back-to-main
        // text.
        Baby2NewApp.addActivity(this@Baby2NewSettingAloneActivity)
        bindClickListeners()
    }

    private fun openSleepTips() {
        X5WebLauncher.openSleepTips(currentActivity)
    }

    private fun goBackToMain() {
        Baby2NewApp.backToMain()
    }

    /**
     * Only request code 1 re-queries the AI mode; other results are passed to the superclass only.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            sendCommand("GetAIMode")
        }
    }

    private fun sendCommand(sendCommand: String) {
        if (!isOnline()) return
        // Uses the product and device name held by Baby2NewApp, so it targets whichever device the
        // app has selected.
        TencentIOT.getInstance().sendCmdSync(Baby2NewApp.productId, Baby2NewApp.deviceName, sendCommand, 0)
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        // Passing null removes every pending message, including any queued message 99, so no
        // redraw runs after the pause.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        Baby2NewApp.setCurrentActivity(this)
        // The callback is registered before the commands below are sent, so their replies reach
        // commandCallback.
        TencentIOT.getInstance().registerCallback(commandCallback)
        deviceId = Baby2NewApp.deviceId
        sendCommand("AIModePage,3")
        sendCommand("GetAIMode")
        attachRequests()
    }

    /**
     * Returns without changes if no device data exists yet. The AI mode button is always redrawn.
     * When the stored reply was for SetAIMode, the method stops after that, leaving the switch and
     * labels unchanged.
     */
    private fun refreshView() {
        val data = Baby2NewApp.data ?: return
        if (TextUtils.equals("3", data.curAIMode)) {
            tvSmartMode!!.setText(resources.getString(R.string.babypro2_setting_sleep_using))
            // A density of 0 loads the drawable for the current configuration's density, and the
            // null theme applies no theme attributes.
            tvSmartMode!!.background = resources.getDrawableForDensity(R.drawable.baby2new_smart_using_shape, 0, null)
            tvSmartMode!!.setTextColor(resources.getColor(R.color.babypro2_mode_using, null))
        } else {
            tvSmartMode!!.setText(resources.getString(R.string.babypro2_setting_sleep_use))
            tvSmartMode!!.background = resources.getDrawableForDensity(R.drawable.baby2new_smart_use_shape, 0, null)
            tvSmartMode!!.setTextColor(resources.getColor(R.color.white, null))
        }
        if (TextUtils.equals("SetAIMode", data.REQUEST_CMD)) return
        val sleepTracking = data.SLEEP_TRACKING
        val appease = data.APPEASE
        switchSleep!!.isChecked = TextUtils.equals("1", sleepTracking)
        // Only "1" counts as set; null or any other value shows the not-set text.
        var tipsCry = if ("1" == appease) resources.getString(R.string.baby_have_setting)
        else resources.getString(R.string.baby_not_setting)
        tvCry?.text = if (TextUtils.isEmpty(tipsCry)) "" else tipsCry

        // PT decodes to the same labels that onPtzTraceSelected writes: "2" is baby, "1" is
        // pedestrian, anything else, including null, is off.
        when {
            TextUtils.equals("2", data.PT) -> {
                tvPtz!!.setText(currentActivity.resources.getString(R.string.baby_monitor_baby))
            }

            TextUtils.equals("1", data.PT) -> {
                tvPtz!!.setText(currentActivity.resources.getString(R.string.baby_monitor_pedestrian))
            }

            else -> {
                tvPtz!!.setText(currentActivity.resources.getString(R.string.baby_setting_sens_close))
            }

        }
    }

    private fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            // 99: device settings were updated by a command response
            99 -> {
                cancelRequests()
                refreshView()
            }
        }
        return false
    }

}
