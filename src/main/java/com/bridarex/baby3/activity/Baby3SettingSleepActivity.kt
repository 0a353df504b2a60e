/*
 * Shows the device's sleep-care settings and sends the commands that change the AI mode and PTZ
 * tracking. onResume registers commandCallback and asks the device for the AI mode page and the
 * current mode. Each reply is saved into Baby3App's shared data, then message 99 on the main
 * looper calls refreshUi, which redraws every label and switch from Baby3App.data. The PTZ switch
 * toggles in the UI first: turning it on waits for PtzTraceDialogCallback to send the command or
 * flip the switch back, and turning it off sends at once. onPause unregisters the callback and
 * drops queued redraws.
 */
package com.bridarex.baby3.activity

import android.app.Dialog
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT
import listener.DialogActionListener

/**
 * Sleep settings page. It shows "set"/"not set" for each feature from Baby3App.data and
 * redraws whenever the device replies. Replies are only handled between onResume and onPause.
 */
class Baby3SettingSleepActivity : BaseActivity2() {

    /**
     * All view fields start null and are filled by onLayoutInit. bindClickListeners, refreshUi and
     * PtzTraceDialogCallback use `!!` on them, so they must not run before onLayoutInit.
     */
    private var cryLayout: RelativeLayout? = null
    private var fenceLayout: RelativeLayout? = null
    private var sleep_check_layout: RelativeLayout? = null
    private var rpp_layout: RelativeLayout? = null
    private var faceCoverLayout: RelativeLayout? = null
    private var spitLayout: RelativeLayout? = null
    private var bodyTempLayout: RelativeLayout? = null

    private var cryText: TextView? = null
    private var fenceText: TextView? = null
    private var sleep_check_text: TextView? = null
    private var rppText: TextView? = null

    private var using: TextView? = null
    private var faceCoverShowText: TextView? = null
    private var sleepDetectionTips: TextView? = null
    private var modeTipsText: TextView? = null
    private var spitText: TextView? = null
    private var bodyTempText: TextView? = null

    /**
     * Its checked state is overwritten from data.PT on every redraw, and the click paths flip it
     * back whenever a change is not sent.
     */
    private var ptzTraceSwitch: SwitchCompat? = null

    /**
     * Saves the command and posts message 99, so all view work runs on the main looper. Strings
     * rejected by JsonUtil.isJsonString are dropped.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        // Saving before posting means refreshUi, which reads Baby3App.data, already sees this
        // reply's values when message 99 is handled.
        override fun commandRequest(deviceID: String, command: String) {
            if (JsonUtil.isJsonString(command)) {
                Baby3App.updateDeviceData(command)
                handler.sendEmptyMessage(99)
            }
        }

        override fun avDataRecvHandle(deviceID: String?, data: ByteArray?, len: Int) {}
        override fun onDeviceMsgArrived(deviceID: String?, data: ByteArray?, len: Int) {}
        override fun onInfoSEI(content: String?) {}
    }

    // Message 99 is posted whenever the device answers with a command
    private val handler: Handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        if (msg.what == 99) {
            // This is the counterpart of attachRequests in onResume, and it runs before the redraw
            // on every reply.
            cancelRequests()
            refreshUi()
        }
        // Returning false lets the Handler also pass the message to its own handleMessage.
        false
    })

    /**
     * The dialog is only shown after the switch has already turned on, so cancel must undo that
     * toggle and confirm must send the state the switch now shows. It is a nested class with an
     * explicit activity reference, and it reaches the activity's private switch and sendCommand.
     */
    class PtzTraceDialogCallback(
        private val activity: Baby3SettingSleepActivity
    ) : DialogActionListener {

        override fun onCancel(dialog: Dialog) {
            dialog.dismiss()
            // The switch is flipped rather than set to false, so it reverses whatever state the
            // switch has at that moment. In the normal case this moves it from true back to false,
            // to match the device.
            activity.ptzTraceSwitch!!.isChecked = !activity.ptzTraceSwitch!!.isChecked
        }

        override fun onConfirm(dialog: Dialog) {
            // Normally the switch is still checked here, so "PTZ_TRACK,1" is sent. If a redraw
            // changed the switch while the dialog was open, the command follows its current state
            // instead.
            if (!activity.ptzTraceSwitch!!.isChecked) {
                activity.sendCommand("PTZ_TRACK,0")
            } else {
                activity.sendCommand("PTZ_TRACK,1")
            }
            dialog.dismiss()
        }
    }

    override fun getLayoutId() = R.layout.baby3_activity_sleep_setting

    /**
     * The lookups must all finish before bindClickListeners, because it dereferences every field
     * with `!!`.
     */
    override fun onLayoutInit() {
        super.onLayoutInit()

        val tlSetting = findViewById<TitleLayout>(R.id.tl_setting)
        tlSetting.setOnLeftViewClickListener { onBackClick() }
        tlSetting.setOnRightViewClickListener { openSleepCareWeb() }
        cryLayout = findViewById(R.id.rl_cry)
        cryText = findViewById(R.id.tv_cry)
        ptzTraceSwitch = findViewById(R.id.switch_ptz_trace)
        fenceLayout = findViewById(R.id.rl_fence)
        fenceText = findViewById(R.id.tv_fence)
        sleep_check_layout = findViewById(R.id.rl_sleep_check_new)
        sleep_check_text = findViewById(R.id.tv_sleep_check_new)
        faceCoverLayout = findViewById(R.id.faceCoverLayout)
        faceCoverShowText = findViewById(R.id.faceCoverShow)
        sleepDetectionTips = findViewById(R.id.sleepDetectionTips)
        spitLayout = findViewById(R.id.spitLayout)
        spitText = findViewById(R.id.spitShow)
        bodyTempLayout = findViewById(R.id.rl_body_temp)
        bodyTempText = findViewById(R.id.tv_body_temp)
        rpp_layout = findViewById(R.id.rl_rpp)
        rppText = findViewById(R.id.tv_rpp)
        using = findViewById(R.id.using)
        modeTipsText = findViewById(R.id.modeTips)
        val tvSleepTips = findViewById<TextView>(R.id.tv_sleep_tips)
        tvSleepTips.setOnClickListener { openSleepTipsPage() }
        // ORing the flag in keeps the paint's other flags, such as anti-aliasing, and only adds
        // the underline.
        tvSleepTips.paint.flags = tvSleepTips.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.backToMain).setOnClickListener { goToMainPage() }

        Baby3App.addActivity(this)
        bindClickListeners()
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.instance.unregisterCallback(commandCallback)
        // Messages posted before the callback was unregistered are removed here, so no refreshUi
        // runs while the page is paused.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        Baby3App.addActivity(this)
        // The callback is registered before the two commands are sent, so their replies are not
        // missed. All of this repeats on every resume, so the page re-syncs with the device each
        // time it returns to the foreground.
        attachRequests()
        TencentIOT.instance.registerCallback(commandCallback)
        sendCommand("AIModePage,0")
        sendCommand("GetAIMode")
    }

    private fun onBackClick() {
        finish()
    }

    private fun openSleepCareWeb() {
        X5WebLauncher.openUrl(this, "https://www.company.example/baby-plus-app/baby-plus-sleep-care.html")
    }

    private fun openSleepTipsPage() {
        X5WebLauncher.openSleepTips(mContext)
    }

    private fun openSpitMonitor() {
        Baby3SpiltMonitorActivity.start(this)
    }

    private fun openBodyTempMonitor() {
        Baby3BodyTempMonitorActivity.start(this)
    }

    /**
     * A reply with curAIMode "0" then shows the "using" style on this button.
     */
    private fun setAiModeOn() {
        sendCommand("SetAIMode,0")
    }

    private fun openCryingCalming() {
        ActivityNavigator.startActivity(this, Baby3CryingCalmingActivity::class.java, null)
    }

    private fun openVirtualFence() {
        // Without loaded device data the click does nothing. Otherwise the fence screen opens with
        // "mode" = "0" in its extras.
        if (Baby3App.data == null) return
        val bundle= Bundle().apply {
            putString("mode", "0")
        }
        ActivityNavigator.startActivity(this, Baby3VirtualFenceActivity::class.java, bundle)
    }

    private fun openSleepDetection() {
        Baby3SleepDetectionActivity.start(this, true)
    }

    private fun openFaceMonitor() {
        ActivityNavigator.startActivity(this, Baby3FaceDetectionActivity::class.java, null)
    }

    private fun openRegionalPrivacy() {
        ActivityNavigator.startActivity(this, Baby3RegionalPrivacyProtectionActivity::class.java, null)
    }

    /**
     * SwitchCompat has already toggled itself before this click listener runs, so isChecked holds
     * the new state the user asked for.
     */
    private fun onPtzTraceClick() {
        if (!isDeviceOnline()) {
            // Flipping back reverses the user's toggle, because nothing was sent.
            ptzTraceSwitch!!.isChecked = !ptzTraceSwitch!!.isChecked
            ToastUtil.showDefault(this, resources.getString(R.string.device_not_online_tips))
            return
        }
        if (ptzTraceSwitch!!.isChecked) {
            CommonDialog.getOrCreate(this)
                .setContent(resources.getString(R.string.babypro2_setting_open_ptz_tips))
                .setCancelText(resources.getString(R.string.Cancel))
                .setConfirmText(resources.getString(R.string.baby_ai_open_sure))
                .setPersistent(false)
                .setListener(PtzTraceDialogCallback(this))
                .show()
        } else {
            sendCommand("PTZ_TRACK,0")
        }
    }

    private fun goToMainPage() {
        Baby3App.backToMain()
    }

    /**
     * Every command on this page goes through here with Baby3App's productId and deviceName.
     * Nothing is sent when isDeviceOnline returns false.
     */
    private fun sendCommand(cmd: String) {
        if (!isDeviceOnline()) return
        TencentIOT.instance.sendCmdSync(
                Baby3App.productId,
                Baby3App.deviceName,
                cmd, 0
            )
    }

    /**
     * Returns with no changes when Baby3App.data is null. The mode button is always updated, but
     * the other rows are skipped when the reply was for SetAIMode. For each flag, "1" shows
     * baby_have_setting, and any other value, including null or "", shows baby_not_setting.
     */
    private fun refreshUi() {
        val data = Baby3App.data ?: return

        if ("0" == data.curAIMode) {
            using!!.text = resources.getString(R.string.babypro2_setting_sleep_using)
            using!!.background = resources.getDrawableForDensity(R.drawable.baby2_smart_using_shape, 0, null)
            using!!.setTextColor(resources.getColor(R.color.babypro2_mode_using, null))
        } else {
            using!!.text = resources.getString(R.string.babypro2_setting_sleep_use)
            using!!.background = resources.getDrawableForDensity(R.drawable.baby2_smart_use_shape, 0, null)
            using!!.setTextColor(resources.getColor(R.color.white, null))
        }

        // For example, after using is tapped, a reply with REQUEST_CMD "SetAIMode" restyles only
        // the mode button and leaves the other rows as last drawn.
        if("SetAIMode" == data.REQUEST_CMD) return

        val fenceStr = data.FENCE
        // For example, FENCE "1" gives baby_have_setting, while "0" or "" gives baby_not_setting.
        val fence_state_str = if ("1" == fenceStr) R.string.baby_have_setting else R.string.baby_not_setting
        val sleepStr = data.SLEEP_TRACKING
        val sleep_state_str = if ("1" == sleepStr) R.string.baby_have_setting else R.string.baby_not_setting
        val cryString = data.APPEASE
        val cry_state_string = if ("1" == cryString) R.string.baby_have_setting else R.string.baby_not_setting
        val rppString = data.MOS_ENABLE
        val rppStr = resources.getString(if ("1" == rppString) R.string.baby_have_setting else R.string.baby_not_setting)

        val finalFenceStateStr: String = resources.getString(fence_state_str)
        val finalSleepStateStr: String = resources.getString(sleep_state_str)
        val finalCryStateStr: String = resources.getString(cry_state_string)

        fenceText?.text = if (TextUtils.isEmpty(finalFenceStateStr)) "" else finalFenceStateStr
        this.rppText?.text = if (TextUtils.isEmpty(rppStr)) "" else rppStr
        sleep_check_text?.text = if (TextUtils.isEmpty(finalSleepStateStr)) "" else finalSleepStateStr
        this.cryText?.text = if (TextUtils.isEmpty(finalCryStateStr)) "" else finalCryStateStr

        // TextUtils.equals accepts null, so a missing PT unchecks the switch just as "0" does.
        ptzTraceSwitch!!.isChecked = TextUtils.equals("1", data.PT)

        faceCoverLayout?.visibility = View.VISIBLE
        modeTipsText?.visibility = View.VISIBLE

        // An empty BLOCK_MODE gives the open-sleep hint, and any other value gives the deep-sleep
        // hint.
        if (data.BLOCK_MODE.isEmpty()) sleepDetectionTips?.text = getString(R.string.babypro2_setting_open_sleep)
        else sleepDetectionTips?.text = getString(R.string.set_deep_sleep_tips)

        // BLOCK_MODE "0" shows always_monitor. BLOCK_MODE "1" depends on SLEEP_TRACKING: "1" shows
        // sleep_monitor in gray, and anything else shows invalid in red. Any other BLOCK_MODE
        // leaves the label as it was last drawn.
        if (data.BLOCK_MODE == "0") {
            faceCoverShowText?.text = getString(R.string.always_monitor)
            faceCoverShowText?.setTextColor(getColor(R.color.basis_gray))
        } else if (data.BLOCK_MODE == "1") {
            if (data.SLEEP_TRACKING == "1") {
                faceCoverShowText?.text = getString(R.string.sleep_monitor)
                faceCoverShowText?.setTextColor(getColor(R.color.basis_gray))
            } else {
                faceCoverShowText?.text = getString(R.string.invalid)
                faceCoverShowText?.setTextColor(getColor(R.color.doorbell_red))
            }
        }
        // This check runs last, so it overrides the block above. For example, BLOCK_MODE "1",
        // SLEEP_TRACKING "0" and BLOCK_TYPE "0" end up showing sens_close in gray, not invalid in
        // red.
        if (data.BLOCK_TYPE == "0") {
            faceCoverShowText?.text = getString(R.string.baby_setting_sens_close)
            faceCoverShowText?.setTextColor(getColor(R.color.basis_gray))
        }

        // Spit and body temperature follow the same rule: "1" shows baby_have_setting, and
        // anything else shows baby_not_setting.
        val spitStateStr = resources.getString(if (data.SPIT == "1") R.string.baby_have_setting else R.string.baby_not_setting)
        spitText?.text = if (spitStateStr.isEmpty()) "" else spitStateStr

        val bodyTempStateStr = resources.getString(if (data.BODY_TEMP == "1") R.string.baby_have_setting else R.string.baby_not_setting)
        bodyTempText?.text = if (bodyTempStateStr.isEmpty()) "" else bodyTempStateStr
    }

    // The device is always treated as online
    private fun isDeviceOnline() = true

    /**
     * Depends on onLayoutInit having filled every field first, since each one is dereferenced with
     * `!!`.
     */
    private fun bindClickListeners() {
        cryLayout!!.setOnClickListener { openCryingCalming() }
        fenceLayout!!.setOnClickListener { openVirtualFence() }
        sleep_check_layout!!.setOnClickListener { openSleepDetection() }
        faceCoverLayout!!.setOnClickListener { openFaceMonitor() }
        rpp_layout!!.setOnClickListener { openRegionalPrivacy() }
        ptzTraceSwitch!!.setOnClickListener { onPtzTraceClick() }
        spitLayout!!.setOnClickListener { openSpitMonitor() }
        bodyTempLayout!!.setOnClickListener { openBodyTempMonitor() }
        using!!.setOnClickListener { setAiModeOn() }

    }
}
