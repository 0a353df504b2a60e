/*
 * Shows a settings page with frequency, sensitivity and test rows and three switches, and keeps a
 * command channel to the device open for the page's whole life. initData registers commandCallback
 * and sends GetAIMode. Each valid reply is saved into Baby3App and posts message 99, which runs
 * refreshUi on the main looper. refreshUi also runs when onActivityResult receives request code 1
 * or 2. onDestroy unregisters the callback and clears queued messages.
 */
package com.bridarex.baby3.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

/**
 * Unlike a resume/pause pairing, the callback here is registered in initData and removed only in
 * onDestroy, so replies are still handled while the page is in the background.
 */
class Baby3SettingWrongSittingActivity : BaseActivity2() {

    private var setting_frequency_label: RelativeLayout? = null
    private var setting_sens_label: RelativeLayout? = null
    private var setting_current_frequency: TextView? = null
    private var setting_current_sens: TextView? = null
    private var detection_immed_text: RelativeLayout? = null
    private var detection_switch_text: SwitchCompat? = null
    private var postProcessingSwitch: SwitchCompat? = null
    private var temporaryLockSwitch: SwitchCompat? = null

    /**
     * Saves the command and posts message 99 so the redraw runs on the main looper. Strings
     * rejected by JsonUtil.isJsonString are dropped.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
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
        when (msg.what) {
            // Returning false lets the Handler also pass the message to its own handleMessage.
            // Messages other than 99 are ignored.
            99 -> refreshUi()
        }
        false
    })

    override fun getLayoutId() = R.layout.baby3_activity_wrong_sitting

    override fun initData() {
        super.initData()
        Baby3App.addActivity(this)
        // The callback is registered before GetAIMode is sent, so the reply reaches
        // commandCallback.
        TencentIOT.instance.registerCallback(commandCallback)
        sendCommand("GetAIMode")
    }

    override fun onLayoutInit() {
        super.onLayoutInit()

        findViewById<TitleLayout>(R.id.tl_setting).setOnLeftViewClickListener { onBackClick() }
        setting_frequency_label = findViewById(R.id.rl_freq)
        setting_current_frequency = findViewById(R.id.tv_freq)
        setting_sens_label = findViewById(R.id.rl_sens)
        setting_current_sens = findViewById(R.id.tv_sens)
        detection_immed_text = findViewById(R.id.rl_test)
        detection_switch_text = findViewById(R.id.detect_switch)
        postProcessingSwitch = findViewById(R.id.push_switch)
        temporaryLockSwitch = findViewById(R.id.voice_tips_switch)
        findViewById<TextView>(R.id.backToMain).setOnClickListener { goToMainPage() }

        Baby3App.addActivity(this)
        bindClickListeners()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request codes 1 and 2 trigger a redraw. All other results are ignored.
        if (requestCode == 1 || requestCode == 2) {
            refreshUi()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        TencentIOT.instance.unregisterCallback(commandCallback)
        // Pending 99 messages are removed after unregistering, so refreshUi does not run on a
        // destroyed page.
        handler.removeCallbacksAndMessages(null)
    }

    private fun onBackClick() {
        finish()
    }

    private fun goToMainPage() {
        Baby3App.backToMain()
    }

    private fun onFreqClick() { }

    private fun onSensClick() { }

    private fun onTestClick() { }

    private fun onDetectSwitchClick() { }

    private fun onPushSwitchClick() { }

    private fun onVoiceTipsClick() { }

    private fun sendCommand(cmd: String) {
        if (!isDeviceOnline()) return
        TencentIOT.instance.sendCmdSync(
                Baby3App.productId, 
                Baby3App.deviceName, 
                cmd, 0
            )
    }

    /**
     * Writes fixed values and turns all three switches on. It does not read Baby3App.data, so
     * every redraw gives the same result whatever the device replied. The `!!` uses require
     * onLayoutInit to have run.
     */
    private fun refreshUi() {
        // The template "${10}" puts the digits 10 in front of the unit text.
        setting_current_frequency!!.text = "${10}分钟"
        setting_current_sens!!.text = "高灵敏度"
        detection_switch_text!!.isChecked = true
        postProcessingSwitch!!.isChecked = true
        temporaryLockSwitch!!.isChecked = true
    }

    // The device is always treated as online
    private fun isDeviceOnline() = true

    /**
     * Each switch has already toggled itself in the UI before its listener runs. All these lookups
     * must be done before this call, since each field is dereferenced with `!!`.
     */
    private fun bindClickListeners() {
        setting_frequency_label!!.setOnClickListener { onFreqClick() }
        setting_sens_label!!.setOnClickListener { onSensClick() }
        detection_immed_text!!.setOnClickListener { onTestClick() }
        detection_switch_text!!.setOnClickListener { onDetectSwitchClick() }
        postProcessingSwitch!!.setOnClickListener { onPushSwitchClick() }
        temporaryLockSwitch!!.setOnClickListener { onVoiceTipsClick() }
    }
}
