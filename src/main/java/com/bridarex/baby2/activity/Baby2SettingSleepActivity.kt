/*
 * Shows the sleep-care settings page and keeps its summary labels in step with the device's
 * reported state. On resume it registers a TencentIOT command callback and then sends
 * "AIModePage,0" and "GetAIMode". Each reply that parses as JSON is merged into Baby2App's shared
 * device data, and message 99 is posted to a main-looper handler. That handler cancels requests
 * and calls refreshUi, which redraws the smart-mode button, the set/not-set labels, the PTZ switch
 * and the face-cover texts from Baby2App.data. The PTZ switch goes through a confirm dialog whose
 * PtzConfirmListener calls back into getPtzSwitch and sendCommandFromDialog. onPause unregisters
 * the callback and drops queued messages, so refreshes only happen while the page is in front.
 */
package com.bridarex.baby2.activity

import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2.data.Baby2Data
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT

/**
 * 儿童睡眠界面
 * */
class Baby2SettingSleepActivity : BaseActivity2() {

    private var cryLayout: RelativeLayout? = null
    private var fenceLayout: RelativeLayout? = null
    private var sleepCheckLayout: RelativeLayout? = null
    private var rppLayout: RelativeLayout? = null
    private var faceCoverLayout: RelativeLayout? = null
    private var cryText: TextView? = null
    private var fenceText: TextView? = null
    private var sleepCheckText: TextView? = null
    private var rppText: TextView? = null
    private var useButton: TextView? = null
    private var faceCoverShow: TextView? = null
    private var sleepDetectionTips: TextView? = null
    private var ptzSwitch: SwitchCompat? = null
    private var modeTips: TextView? = null

    // 99: 设备命令回复已解析，刷新界面
    private val handlerCallback = Handler.Callback { message ->
        if (message.what == 99) {
            // cancelRequests is paired with attachRequests in onResume; it runs before the redraw
            // on every parsed reply.
            cancelRequests()
            refreshUi()
        }
        false
    }
    /**
     * Binding the handler to the main looper keeps view updates on the UI thread, whichever thread
     * delivers commandRequest.
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(str: String?) {}

        override fun commandRequest(s: String, data: String) {
            // Replies that are not JSON are dropped, so the shared data and the screen stay
            // unchanged.
            if (JsonUtil.isJsonString(data)) {
                // The shared data is updated before message 99 is queued, so refreshUi always
                // reads the values from this reply.
                Baby2App.updateDeviceData(data)
                handler.sendEmptyMessage(99)
            }
        }

        override fun avDataRecvHandle(type: String?, data: ByteArray?, trackId: Int) {}

        override fun onDeviceMsgArrived(type: String?, data: ByteArray?, trackId: Int) {}
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2_activity_sleep_setting
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.tl_setting).apply {
            setOnLeftViewClickListener {
                onBackClick(it)
            }
            setOnRightViewClickListener {
                openHelpPage(it)
            }
        }
        cryLayout = findViewById(R.id.rl_cry)
        cryText = findViewById(R.id.tv_cry)
        ptzSwitch = findViewById(R.id.switch_ptz_trace)
        fenceLayout = findViewById(R.id.rl_fence)
        fenceText = findViewById(R.id.tv_fence)
        sleepCheckLayout = findViewById(R.id.rl_sleep_check_new)
        sleepCheckText = findViewById(R.id.tv_sleep_check_new)
        faceCoverLayout = findViewById(R.id.faceCoverLayout)
        faceCoverShow = findViewById(R.id.faceCoverShow)
        sleepDetectionTips = findViewById(R.id.sleepDetectionTips)
        rppLayout = findViewById(R.id.rl_rpp)
        rppText = findViewById(R.id.tv_rpp)
        useButton = findViewById(R.id.using)
        modeTips = findViewById(R.id.modeTips)
        findViewById<TextView>(R.id.tv_sleep_tips).apply {
            setOnClickListener {
                onSleepTipsClick(it)
            }
            // OR-ing the flag adds an underline while keeping the paint's existing flags.
            paint.flags = paint.flags or Paint.UNDERLINE_TEXT_FLAG
        }
        findViewById<TextView>(R.id.backToMain).setOnClickListener { onBackToMainClick(it) }
        Baby2App.addActivity(this)
        // This must run after the findViewById calls above, because bindClickListeners
        // dereferences each view with !! and would throw on a null field.
        bindClickListeners()
    }

        override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this)
        attachRequests()
        // The callback is registered before the two commands are sent, so their replies have a
        // listener when they arrive.
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCommand("AIModePage,0")
        sendCommand("GetAIMode")
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        // Passing null removes every pending message, so a queued 99 cannot refresh the screen
        // after the page has paused.
        handler.removeCallbacksAndMessages(null)
    }

    private fun isOnline(): Boolean {
        return true
    }

    private fun bindClickListeners() {
        cryLayout!!.setOnClickListener { openCryingCalming(it) }
        fenceLayout!!.setOnClickListener { openVirtualFence(it) }
        sleepCheckLayout!!.setOnClickListener { openSleepDetection(it) }
        faceCoverLayout!!.setOnClickListener { openFaceMonitor(it) }
        rppLayout!!.setOnClickListener { openPrivacyProtection(it) }
        ptzSwitch!!.setOnClickListener { onPtzSwitchClick(it) }
        useButton!!.setOnClickListener { onSmartModeClick(it) }
    }

    private fun sendCommand(command: String) {
        if (!isOnline()) return
        TencentIOT.getInstance().sendCmdSync(
            Baby2App.productId,
            Baby2App.deviceName,
            command,
            0
        )
    }

    /**
     * 使用当前智能模式
     * */
    private fun onSmartModeClick(view: View) {
        // Asks the device to use mode 0; refreshUi then shows the "using" style once curAIMode
        // comes back as "0".
        sendCommand("SetAIMode,0")
    }

    private fun refreshUi() {
        // Without loaded device data the method returns and leaves every view as it was.
        val baby2Data: Baby2Data = Baby2App.data ?: return
        // Only an exact "0" counts as the active mode; any other value, including an empty one,
        // shows the "use" text and style.
        if ("0" == baby2Data.curAIMode) {
            useButton!!.text = resources.getString(R.string.babypro2_setting_sleep_using)
            // A density of 0 makes getDrawableForDensity use the resources' own current density.
            useButton!!.background = resources.getDrawableForDensity(
                R.drawable.baby2_smart_using_shape,
                0,
                null
            )
            useButton!!.setTextColor(resources.getColor(R.color.babypro2_mode_using, null))
        } else {
            useButton!!.text = resources.getString(R.string.babypro2_setting_sleep_use)
            useButton!!.background = resources.getDrawableForDensity(
                R.drawable.baby2_smart_use_shape,
                0,
                null
            )
            useButton!!.setTextColor(resources.getColor(R.color.white, null))
        }

        val str: String = "1"
        // A reply to SetAIMode only updates the mode button; the setting labels below are left as
        // they are.
        if ("SetAIMode" == baby2Data.REQUEST_CMD) return
        val str2: String = baby2Data.FENCE
        val str3: String = baby2Data.SLEEP_TRACKING
        val str4: String = baby2Data.APPEASE
        val str5: String = baby2Data.MOS_ENABLE
        // Each flag shows "have setting" only when it equals "1"; any other value, including an
        // empty one, shows "not setting". For example, FENCE "1" and MOS_ENABLE "0" give a set
        // fence and an unset privacy row.
        val str6 =
            if (str == str2) resources.getString(R.string.baby_have_setting) else resources.getString(
                R.string.baby_not_setting
            )
        val str7 =
            if (str == str5) resources.getString(R.string.baby_have_setting) else resources.getString(
                R.string.baby_not_setting
            )
        if (fenceText != null) {
            fenceText!!.text =
                if (TextUtils.isEmpty(
                        str6
                    )
                ) "" else str6
        }

        if (rppText != null) {
            rppText!!.text =
                if (TextUtils.isEmpty(
                        str7
                    )
                ) "" else str7
        }
        val str8 =
            if (str == str3) resources.getString(R.string.baby_have_setting) else resources.getString(
                R.string.baby_not_setting
            )
        if (sleepCheckText != null) {
            sleepCheckText!!.text =
                if (TextUtils.isEmpty(
                        str8
                    )
                ) "" else str8
        }
        val str9 =
            if (str == str4) resources.getString(R.string.baby_have_setting) else resources.getString(
                R.string.baby_not_setting
            )
        if (cryText != null) {
            cryText!!.text =
                if (TextUtils.isEmpty(
                        str9
                    )
                ) "" else str9
        }
        // The switch is checked only when PT is exactly "1".
        ptzSwitch!!.isChecked = TextUtils.equals("1", baby2Data.PT)
        // An empty BLOCK_MODE hides both the face-cover row and the mode tips, and switches the
        // sleep tip to the open-sleep text.
        faceCoverLayout?.visibility = if (baby2Data.BLOCK_MODE.isNotEmpty()) View.VISIBLE else View.GONE
        modeTips?.visibility = if (baby2Data.BLOCK_MODE.isNotEmpty()) View.VISIBLE else View.GONE
        if (baby2Data.BLOCK_MODE.isEmpty()) {
            sleepDetectionTips?.text = getString(R.string.babypro2_setting_open_sleep)
        } else {
            sleepDetectionTips?.text = getString(R.string.set_deep_sleep_tips)
        }
        // BLOCK_MODE "0" shows always-monitor. "1" shows sleep-monitor only when SLEEP_TRACKING is
        // "1", and otherwise shows the invalid text in red. Any other value leaves the previous
        // text in place.
        if ( baby2Data.BLOCK_MODE == "0") {
            faceCoverShow?.text = getString(R.string.always_monitor)
            faceCoverShow?.setTextColor(getColor(R.color.basis_gray))
        } else if ( baby2Data.BLOCK_MODE == "1") {
            if (baby2Data.SLEEP_TRACKING == "1"){
                faceCoverShow?.text = getString(R.string.sleep_monitor)
                faceCoverShow?.setTextColor(getColor(R.color.basis_gray))
            } else {
                faceCoverShow?.text = getString(R.string.invalid)
                faceCoverShow?.setTextColor(getColor(R.color.doorbell_red))
            }
        }

        // This runs last, so BLOCK_TYPE "0" overrides the BLOCK_MODE text. For example, BLOCK_MODE
        // "1" with SLEEP_TRACKING "0" first shows red invalid, and then ends as the gray closed
        // text.
        if ( baby2Data.BLOCK_TYPE == "0") {
            faceCoverShow?.text = getString(R.string.baby_setting_sens_close)
            faceCoverShow?.setTextColor(getColor(R.color.basis_gray))
        }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun openHelpPage(view: View) {
        // Opens the help page in the X5 web view.
        X5WebLauncher.openUrl(this, "https://www.vendor.example/baby-plus-app/baby-plus-sleep-care.html")
    }

    private fun openCryingCalming(view: View) {
        ActivityNavigator.startActivity(this, Baby2CryingCalmingActivity::class.java, null)
    }

    private fun openVirtualFence(view: View) {
        // The fence page opens only once device data has loaded, and it always receives mode "0".
        Baby2App.data ?: return
        val bundle = Bundle()
        bundle.putString("mode", "0")
        ActivityNavigator.startActivity(this, Baby2VirtualFenceActivity::class.java, bundle)
    }

    private fun openSleepDetection(view: View) {
        ActivityNavigator.startActivity(this, Baby2SleepDetectionActivity::class.java, null)
    }

    private fun openFaceMonitor(view: View) {
        ActivityNavigator.startActivity(this, Baby2FaceDetectionActivity::class.java, null)
    }

    private fun openPrivacyProtection(view: View) {
        ActivityNavigator.startActivity(this, Baby2RegionalPrivacyProtectionActivity::class.java, null)
    }

    /**
     * When the click fires, the switch has already toggled, so isChecked holds the new state.
     * Turning it on asks for confirmation first, while turning it off sends "PTZ_TRACK,0" right
     * away.
     */
    private fun onPtzSwitchClick(view: View) {
        if (isOnline()) {
            if (ptzSwitch!!.isChecked) {
                CommonDialog.getOrCreate(this)
                    .setContent(resources.getString(R.string.babypro2_setting_open_ptz_tips))
                    .setCancelText(resources.getString(R.string.Cancel))
                    .setConfirmText(resources.getString(R.string.baby_ai_open_sure)).setPersistent(false).setListener(
                        PtzConfirmListener(this)
                    ).show()
            } else {
                sendCommand("PTZ_TRACK,0")
            }
        } else {
            // Flips the switch back to undo the user's toggle before warning that the device is
            // offline.
            ptzSwitch!!.setChecked(!ptzSwitch!!.isChecked())
            ToastUtil.showDefault(this, resources.getString(R.string.device_not_online_tips))
        }
    }

    private fun onSleepTipsClick(view: View) {
        X5WebLauncher.openSleepTips(currentActivity)
    }

    /**
     * Valid only after onLayoutInit has set the field; PtzConfirmListener relies on it to read and
     * restore the switch.
     */
    fun getPtzSwitch(): SwitchCompat {
        return ptzSwitch!!
    }

    /**
     * Gives the dialog listener a way to reach the private sendCommand.
     */
    fun sendCommandFromDialog(s: String) {
        sendCommand(s)
    }

    private fun onBackToMainClick(view: View?) {
        Baby2App.backToMain()
    }
}
