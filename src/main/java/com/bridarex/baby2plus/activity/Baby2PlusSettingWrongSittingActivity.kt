/*
 * Shows the wrong-sitting settings screen with frequency, sensitivity and test rows plus
 * detection, push and voice-tip switches. onPostInit marks this as the current activity, registers
 * commandCallback and asks for GetAIMode. JSON replies update Baby2PlusApp's shared data and post
 * message 99 to a main-looper handler, which calls refreshUi. The callback stays registered from
 * onPostInit until onDestroy, so replies are still handled while the screen is paused.
 */
package com.bridarex.baby2plus.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class Baby2PlusSettingWrongSittingActivity : BaseActivity2() {
    private var freqLayout: RelativeLayout? = null
    private var sensLayout: RelativeLayout? = null
    private var testLayout: RelativeLayout? = null
    private var detectSwitch: SwitchCompat? = null
    private var pushSwitch: SwitchCompat? = null
    private var voiceTipsSwitch: SwitchCompat? = null
    private var freqText: TextView? = null
    private var sensText: TextView? = null
    /**
     * Non-JSON payloads are dropped. Valid ones update shared data and then post 99 so refreshUi
     * runs on the main thread.
     */
    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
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
     * Returns false so the Handler's own handleMessage still sees the message; only 99 triggers a
     * refresh.
     */
    private val messageCallback = Handler.Callback { message: Message ->
        when (message.what) {
            99 -> {
                // UI刷新
                refreshUi()
            }
        }
        false
    }

    private val handler: Handler = Handler(Looper.getMainLooper(), messageCallback)

    private fun isDeviceOnline(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2plus_activity_wrong_sitting
    }

    override fun onPostInit() {
        super.onPostInit()
        // Inside run, this is Baby2PlusApp, so the labeled this is needed to pass the activity.
        Baby2PlusApp.run {
            setCurrentActivity(this@Baby2PlusSettingWrongSittingActivity)
        }

        // Paired with the unregister in onDestroy rather than onPause.
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCommand("GetAIMode")
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.tl_setting).also {
            it.setOnLeftViewClickListener { finish() }
        }

        freqLayout = findViewById(R.id.rl_freq)
        freqText = findViewById(R.id.tv_freq)

        sensLayout = findViewById(R.id.rl_sens)
        sensText = findViewById(R.id.tv_sens)

        testLayout = findViewById(R.id.rl_test)

        detectSwitch = findViewById(R.id.detect_switch)
        pushSwitch = findViewById(R.id.push_switch)
        voiceTipsSwitch = findViewById(R.id.voice_tips_switch)

        findViewById<TextView>(R.id.backToMain).also {
            // Bound by function reference, which is why onBackToMainClick takes a View parameter.
            it.setOnClickListener(::onBackToMainClick)
        }

        // Registers with the same app-level activity tracking used by backToMain.
        Baby2PlusApp.addActivity(this)
        bindClickListeners()
    }

    private fun bindClickListeners() {
        freqLayout!!.setOnClickListener { }

        sensLayout!!.setOnClickListener { }

        testLayout!!.setOnClickListener { }

        detectSwitch!!.setOnClickListener { }

        pushSwitch!!.setOnClickListener { }

        voiceTipsSwitch!!.setOnClickListener { }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request codes 1 and 2 trigger a refresh; other results are ignored.
        if (requestCode == 1 || requestCode == 2) {
            refreshUi()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters and clears queued 99 messages so refreshUi cannot run on a destroyed screen.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    private fun sendCommand(cmd: String) {
        if (!isDeviceOnline()) {
            return
        }
        Baby2PlusApp.run {
            TencentIOT.getInstance().sendCmdSync(productId, deviceName, cmd, 0)
        }
    }

    private fun refreshUi() {
        // Writes fixed text and turns all three switches on without reading device data, so each
        // refresh overwrites whatever the user toggled.
        freqText!!.text = StringBuilder().append("10分钟")
        sensText!!.text = "高灵敏度"

        detectSwitch!!.isChecked = true
        pushSwitch!!.isChecked = true
        voiceTipsSwitch!!.isChecked = true
    }

    private fun onBackToMainClick(_v: View) {
        Baby2PlusApp.backToMain()
    }
}
