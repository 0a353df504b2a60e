/*
 * Wrong-sitting settings screen. onLayoutInit binds the rows and switches. onPostInit then
 * registers a TencentIOT command callback and sends "GetAIMode". Every JSON reply updates
 * Baby4App's shared data and triggers applyDefaultSettings on the main thread, which writes fixed
 * texts and checks all three switches without reading the reply. The callback is removed only in
 * onDestroy, so it stays registered while the screen is in the background.
 */
package com.bridarex.baby4.activity

import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Baby4SettingWrongSittingActivity : BaseActivity2() {

    var freqLayout: RelativeLayout? = null
    var sensLayout: RelativeLayout? = null
    var testLayout: RelativeLayout? = null

    var detectSwitch: SwitchCompat? = null
    var pushSwitch: SwitchCompat? = null
    var voiceTipsSwitch: SwitchCompat? = null

    var freqText: TextView? = null
    var sensText: TextView? = null

    /**
     * Non-JSON payloads are ignored. A JSON payload is merged into Baby4App before the UI reset is
     * launched on Dispatchers.Main.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, data: ByteArray?, seqID: Int) = Unit

        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby4App.updateDeviceData(requestCmd)
                lifecycleScope.launch(Dispatchers.Main) {
                    applyDefaultSettings()
                }
            }
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, seqID: Int) = Unit

        override fun onInfoSEI(sei: String?) = Unit
    }

    override fun getLayoutId(): Int = R.layout.baby4_activity_wrong_sitting

    /**
     * The callback is registered before GetAIMode is sent so that its reply is not missed.
     */
    override fun onPostInit() {
        super.onPostInit()
        Baby4App.setCurrentActivity(this)
        TencentIOT.instance.registerCallback(commandCallback)
        requestAiMode()
    }

    /**
     * Sends without any connection check, unlike the sleep screen's sendCmd.
     */
    fun requestAiMode() {
        TencentIOT.instance.sendCmdSync(
            Baby4App.productId,
            Baby4App.deviceName,
            "GetAIMode",
            0
        )
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.tl_setting).setOnLeftViewClickListener {
            finish()
        }
        freqLayout = findViewById(R.id.rl_freq)
        freqText = findViewById(R.id.tv_freq)
        sensLayout = findViewById(R.id.rl_sens)
        sensText = findViewById(R.id.tv_sens)
        testLayout = findViewById(R.id.rl_test)
        detectSwitch = findViewById(R.id.detect_switch)
        pushSwitch = findViewById(R.id.push_switch)
        voiceTipsSwitch = findViewById(R.id.voice_tips_switch)
        findViewById<TextView>(R.id.backToMain).setOnClickListener {
            Baby4App.backToMain()
        }
        Baby4App.addActivity(this)
        bindClickListeners()
    }

    private fun bindClickListeners() {
        freqLayout!!.setOnClickListener {

        }

        sensLayout!!.setOnClickListener {

        }

        testLayout!!.setOnClickListener {

        }

        detectSwitch!!.setOnClickListener {

        }

        pushSwitch!!.setOnClickListener {

        }

        voiceTipsSwitch!!.setOnClickListener {

        }
    }

    /**
     * The values are constants, not fields of Baby4App.data, so every reply sets the same texts
     * and turns all three switches on.
     */
    private fun applyDefaultSettings() {
        freqText!!.text = StringBuilder().append("10分钟")
        sensText!!.text = "高灵敏度"
        detectSwitch!!.isChecked = true
        pushSwitch!!.isChecked = true
        voiceTipsSwitch!!.isChecked = true
    }

    override fun onDestroy() {
        // Pairs with the registration in onPostInit. Until this runs, replies keep resetting the
        // views.
        super.onDestroy()
        TencentIOT.instance.unregisterCallback(commandCallback)
    }
}
