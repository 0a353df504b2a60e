/*
 * Shows the sleep-care settings screen: rows that open sub-screens, a tracking switch and a mode
 * button, with each row's state rendered from the shared Baby2PlusApp.data. On resume the screen
 * registers commandCallback with TencentIOT and sends two query commands. JSON replies arriving in
 * commandRequest are merged into the shared device data through Baby2PlusApp.updateDeviceData,
 * then message 99 is posted to a main-looper handler so refreshUi touches views on the UI thread.
 * onPause unregisters the callback and drops queued messages, so updates stop while the screen is
 * not in front. Views are looked up in onLayoutInit, which has to run before bindClickListeners
 * and refreshUi dereference them with !!.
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
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT
import listener.DialogActionListener

class Baby2PlusSettingSleepActivity : BaseActivity2() {
    private var cryLayout: RelativeLayout? = null
    private var cryText: TextView? = null
    private var ptzSwitch: SwitchCompat? = null
    private var fenceLayout: RelativeLayout? = null
    private var fenceText: TextView? = null
    private var sleepCheckLayout: RelativeLayout? = null
    private var sleepCheckText: TextView? = null
    private var faceCoverLayout: RelativeLayout? = null
    private var faceCoverText: TextView? = null
    private var sleepTipsText: TextView? = null
    private var regionalPrivacyLayout: RelativeLayout? = null
    private var regionalPrivacyText: TextView? = null
    private var usingText: TextView? = null
    private var modeTipsText: TextView? = null
    /**
     * Only commandRequest acts: payloads that are not JSON are ignored, and valid ones update the
     * shared data and then post message 99 to handler instead of touching views from the callback.
     */
    private val commandCallback: TencentIOT.OnCommandCallback =
        object : TencentIOT.OnCommandCallback {
            override fun onInfoSEI(sei: String?) {

            }

            override fun avDataRecvHandle(id: String?, data: ByteArray?, type: Int) {

            }

            override fun commandRequest(id: String, requestCmd: String) {
                if (JsonUtil.isJsonString(requestCmd)) {
                    Baby2PlusApp.updateDeviceData(requestCmd)
                    handler.sendEmptyMessage(99)
                }
            }

            override fun onDeviceMsgArrived(id: String?, data: ByteArray?, type: Int) {

            }
        }

    /**
     * Returning false lets the Handler still pass the message on to its own handleMessage; any
     * message other than 99 is ignored here.
     */
    private val messageCallback = Handler.Callback { message: Message ->
        when (message.what) {
            99 -> {
                // UI刷新
                cancelRequests()
                refreshUi()
            }
        }
        false
    }

    /**
     * Bound to the main looper, so refreshUi, reached via message 99, runs on the UI thread
     * whichever thread posted the message.
     */
    private val handler: Handler = Handler(Looper.getMainLooper(), messageCallback)

    private fun isDeviceOnline(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2plus_activity_sleep_setting
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.tl_setting)
        titleLayout.setOnLeftViewClickListener { finish() }
        titleLayout.setOnRightViewClickListener {
            X5WebLauncher.openUrl(this, "https://www.vendor.example/baby-plus-app/baby-plus-sleep-care.html")
        }

        cryLayout = findViewById(R.id.rl_cry)
        cryText = findViewById(R.id.tv_cry)

        ptzSwitch = findViewById(R.id.switch_ptz_trace)

        fenceLayout = findViewById(R.id.rl_fence)
        fenceText = findViewById(R.id.tv_fence)

        sleepCheckLayout = findViewById(R.id.rl_sleep_check_new)
        sleepCheckText = findViewById(R.id.tv_sleep_check_new)

        faceCoverLayout = findViewById(R.id.faceCoverLayout)
        faceCoverText = findViewById(R.id.faceCoverShow)
        sleepTipsText = findViewById(R.id.sleepDetectionTips)

        regionalPrivacyLayout = findViewById(R.id.rl_rpp)
        regionalPrivacyText = findViewById(R.id.tv_rpp)

        usingText = findViewById(R.id.using)

        modeTipsText = findViewById(R.id.modeTips)

        findViewById<TextView>(R.id.tv_sleep_tips).also {

            it.setOnClickListener {
                X5WebLauncher.openSleepTips(mContext)
            }
            // ORs the underline flag into the existing paint flags, so flags that were already set
            // are kept.
            it.paint.flags = it.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        }

        findViewById<TextView>(R.id.backToMain).also {
            it.setOnClickListener {
                Baby2PlusApp.backToMain()
            }
        }

        // Registers this screen with the app-level activity tracking that backToMain relies on.
        Baby2PlusApp.addActivity(this)
        bindClickListeners()
    }

    private fun bindClickListeners() {
        cryLayout!!.setOnClickListener { ActivityNavigator.startActivity(this, Baby2PlusCryingCalmingActivity::class.java, null) }
        // Ignores taps until device data has been loaded, then opens the fence screen with mode
        // "0" in the bundle.
        fenceLayout!!.setOnClickListener {
            val deviceInfo = Baby2PlusApp.data
            if (deviceInfo == null) return@setOnClickListener
            val bundle = Bundle().apply {
                putString("mode", "0")
            }
            ActivityNavigator.startActivity(this, Baby2PlusVirtualFenceActivity::class.java, bundle)
        }

        sleepCheckLayout!!.setOnClickListener {
            ActivityNavigator.startActivity(this, Baby2PlusSleepDetectionActivity::class.java, null)
        }

        faceCoverLayout!!.setOnClickListener {
            ActivityNavigator.startActivity(this, Baby2PlusFaceDetectionActivity::class.java, null)
        }

        regionalPrivacyLayout!!.setOnClickListener {
            ActivityNavigator.startActivity(
                this,
                Baby2PlusRegionalPrivacyProtectionActivity::class.java,
                null
            )
        }

        // The switch has already toggled when this runs, so isChecked is the new state. Turning
        // tracking on asks for confirmation in a persistent dialog, while turning it off sends
        // PTZ_TRACK,0 straight away. In the offline branch the toggle is reverted and a toast is
        // shown.
        ptzSwitch!!.setOnClickListener {
            if (isDeviceOnline()) {
                if (ptzSwitch!!.isChecked) {
                    CommonDialog.getOrCreate(this)
                        .setContent(resources.getString(R.string.babypro2_setting_open_ptz_tips))
                        .setCancelText(resources.getString(R.string.Cancel))
                        .setConfirmText(resources.getString(R.string.baby_ai_open_sure))
                        .setPersistent(true)
                        .setListener(object : DialogActionListener {
                            override fun onConfirm(dialog: Dialog) {
                                // Re-reads the switch when Confirm is pressed and sends 1 or 0 to
                                // match what is shown.
                                if (!ptzSwitch!!.isChecked) {
                                    sendCommand("PTZ_TRACK,0")
                                } else {
                                    sendCommand("PTZ_TRACK,1")
                                }
                                dialog.dismiss()
                            }

                            override fun onCancel(dialog: Dialog) {
                                dialog.dismiss()
                                // Cancel flips the switch back, so it does not show tracking as on
                                // when no command was sent.
                                ptzSwitch!!.isChecked = !ptzSwitch!!.isChecked
                            }
                        }).show()
                } else {
                    sendCommand("PTZ_TRACK,0")
                }
            } else {
                ptzSwitch!!.isChecked = !ptzSwitch!!.isChecked
                ToastUtil.showDefault(this, resources.getString(R.string.device_not_online_tips))
            }
        }

        usingText!!.setOnClickListener {
            // Selects this AI mode on the device; the reply comes back through commandCallback and
            // refreshUi then restyles usingText.
            sendCommand("SetAIMode,0")
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregisters the callback and clears pending 99 messages together, so no refresh fires
        // after the screen leaves the foreground.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        Baby2PlusApp.setCurrentActivity(this)
        // Runs before the callback is registered and the queries below are sent.
        attachRequests()

        // Registered before the two commands are sent, so their replies can reach commandRequest.
        TencentIOT.getInstance().registerCallback(commandCallback)
        // AIModePage,0 is sent first and then GetAIMode; every reply goes through commandCallback
        // and message 99 into refreshUi.
        sendCommand("AIModePage,0")
        sendCommand("GetAIMode")
    }

    private fun sendCommand(cmd: String) {
        if (!isDeviceOnline()) {
            return
        }
        // run makes productId and deviceName resolve on Baby2PlusApp; the command is sent with 0
        // as the last argument.
        Baby2PlusApp.run {
            TencentIOT.getInstance().sendCmdSync(productId, deviceName, cmd, 0)
        }
    }

    private fun refreshUi() {
        // Does nothing until device data has arrived.
        val deviceInfo = Baby2PlusApp.data ?: return
        // curAIMode "0" marks this mode as active and gives the "using" text, drawable and color;
        // any other value, including null, gives the white "use" styling.
        val isOpen = "0" == deviceInfo.curAIMode
        if (isOpen) {
            usingText!!.text = resources.getString(R.string.babypro2_setting_sleep_using)
            usingText!!.background = resources.getDrawableForDensity(R.drawable.baby2plus_smart_using_shape, 0, null)
            usingText!!.setTextColor(resources.getColor(R.color.baby2plus_mode_using, null))
        } else {
            usingText!!.text = resources.getString(R.string.babypro2_setting_sleep_use)
            usingText!!.background = resources.getDrawableForDensity(R.drawable.baby2plus_smart_use_shape, 0, null)
            usingText!!.setTextColor(resources.getColor(R.color.white, null))
        }

        // A reply to SetAIMode only restyles the mode button, and every other row keeps its
        // current text.
        if ("SetAIMode" == deviceInfo.REQUEST_CMD) {
            return
        }

        val fenceValue = deviceInfo.FENCE
        val sleepMonitor = deviceInfo.SLEEP_TRACKING
        val appease = deviceInfo.APPEASE
        val mosEnable = deviceInfo.MOS_ENABLE

        // Each status row reads "set" only when its field equals "1". Null, "0" or any other value
        // shows "not set".
        val fence = if ("1" == fenceValue) resources.getString(R.string.baby_have_setting) else resources.getString(R.string.baby_not_setting)
        val mos = if ("1" == mosEnable) resources.getString(R.string.baby_have_setting) else resources.getString(R.string.baby_not_setting)

        fenceText?.let {
            it.text = if (TextUtils.isEmpty(fence)) "" else fence
        }
        regionalPrivacyText?.let {
            it.text = if (TextUtils.isEmpty(mos)) "" else mos
        }

        val checkString = if ("1" == sleepMonitor) resources.getString(R.string.baby_have_setting) else resources.getString(R.string.baby_not_setting)
        sleepCheckText?.let {
            it.text = if (TextUtils.isEmpty(checkString)) "" else checkString
        }

        val cry = if ("1" == appease) resources.getString(R.string.baby_have_setting) else resources.getString(R.string.baby_not_setting)
        cryText?.let {
            it.text = if (TextUtils.isEmpty(cry)) "" else cry
        }

        // Setting isChecked from code does not fire the switch's OnClickListener, so refreshing
        // never sends PTZ_TRACK back to the device.
        ptzSwitch!!.isChecked = TextUtils.equals("1", deviceInfo.PT)

        // A non-empty BLOCK_MODE shows the face-cover row and mode tips and picks the deep-sleep
        // tip text; an empty one hides both and shows the prompt to open sleep care.
        faceCoverLayout?.visibility = if (deviceInfo.BLOCK_MODE.isNotEmpty()) View.VISIBLE else View.GONE
        modeTipsText?.visibility = if (deviceInfo.BLOCK_MODE.isNotEmpty()) View.VISIBLE else View.GONE
        val isOpenSleep = deviceInfo.BLOCK_MODE.isNotEmpty()
        if (isOpenSleep) {
            sleepTipsText?.text = getString(R.string.set_deep_sleep_tips)
        } else {
            sleepTipsText?.text = getString(R.string.babypro2_setting_open_sleep)
        }

        // BLOCK_MODE "0" shows always-monitor text. "1" shows sleep-monitor text only when
        // SLEEP_TRACKING is also "1", and otherwise shows red invalid text. For any other value
        // the previous text stays.
        if ("0" == deviceInfo.BLOCK_MODE) {
            faceCoverText?.text = getString(R.string.always_monitor)
            faceCoverText?.setTextColor(getColor(R.color.basis_gray))
        } else if ("1" == deviceInfo.BLOCK_MODE) {
            if ("1" == deviceInfo.SLEEP_TRACKING) {
                faceCoverText?.text = getString(R.string.sleep_monitor)
                faceCoverText?.setTextColor(getColor(R.color.basis_gray))
            } else {
                faceCoverText?.text = getString(R.string.invalid)
                faceCoverText?.setTextColor(getColor(R.color.doorbell_red))
            }
        }

        // Checked after BLOCK_MODE on purpose: BLOCK_TYPE "0" overrides whatever text was set
        // above with the closed label in gray.
        if ("0" == deviceInfo.BLOCK_TYPE) {
            faceCoverText?.text = getString(R.string.baby_setting_sens_close)
            faceCoverText?.setTextColor(getColor(R.color.basis_gray))
        }
    }
}
