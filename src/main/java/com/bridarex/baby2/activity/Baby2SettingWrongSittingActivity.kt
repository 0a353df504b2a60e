/*
 * Shows the wrong-sitting posture settings page and redraws it when the device answers. onPostInit
 * registers a TencentIOT command callback and sends "GetAIMode". Each JSON reply is merged into
 * Baby2App's shared data, and message 99 is posted to a main-looper handler that calls refreshUi.
 * refreshUi writes fixed label texts and turns all three switches on; it does not read the shared
 * data. The callback stays registered until onDestroy, and results from request codes 1 and 2 also
 * trigger a redraw.
 */
package com.bridarex.baby2.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

/**
 * 错误坐姿设置
 * */
class Baby2SettingWrongSittingActivity : BaseActivity2() {

    private var freqLayout: RelativeLayout? = null
    private var sensLayout: RelativeLayout? = null
    private var testLayout: RelativeLayout? = null
    private var detectSwitch: SwitchCompat? = null
    private var pushSwitch: SwitchCompat? = null
    private var voiceTipsSwitch: SwitchCompat? = null
    private var freqText: TextView? = null
    private var sensText: TextView? = null

    // 99: 设备命令回复已解析，刷新界面
    private val handlerCallback = Handler.Callback { message ->
        if (message.what == 99) {
            refreshUi()
        }
        false
    }

    /**
     * The main looper keeps refreshUi on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper(),handlerCallback)

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(str: String?) {}

        override fun commandRequest(s: String, data: String) {
            if (JsonUtil.isJsonString(data)) {
                // The data is updated before the message is queued, so any redraw follows the
                // stored reply.
                Baby2App.updateDeviceData(data)
                handler.sendEmptyMessage(99)
            }
        }

        override fun avDataRecvHandle(type: String?, data: ByteArray?, trackId: Int) {}

        override fun onDeviceMsgArrived(type: String?, data: ByteArray?, trackId: Int) {}
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2_activity_wrong_sitting
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.tl_setting).setOnLeftViewClickListener {
            onBackClick(it)
        }
        freqLayout = findViewById(R.id.rl_freq)
        freqText = findViewById(R.id.tv_freq)
        sensLayout = findViewById(R.id.rl_sens)
        sensText = findViewById(R.id.tv_sens)
        testLayout = findViewById(R.id.rl_test)
        detectSwitch = findViewById(R.id.detect_switch)
        pushSwitch = findViewById(R.id.push_switch)
        voiceTipsSwitch = findViewById(R.id.voice_tips_switch)
        // The backToMain view's click goes to onHelpClick, which calls Baby2App.backToMain.
        findViewById<TextView>(R.id.backToMain).setOnClickListener { onHelpClick(it) }
        Baby2App.addActivity(this)
        // This runs after the lookups above, because bindClickListeners uses !! on every view
        // field.
        bindClickListeners()
    }

    override fun onPostInit() {
        super.onPostInit()
        Baby2App.setCurrentActivity(this)
        // The callback is registered before the command is sent, so the reply has a listener.
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCommand("GetAIMode")
    }

    private fun isOnline(): Boolean {
        return true
    }

    private fun bindClickListeners() {
        freqLayout!!.setOnClickListener { onFreqLayoutClick(it) }
        sensLayout!!.setOnClickListener { onSensLayoutClick(it) }
        testLayout!!.setOnClickListener { onTestLayoutClick(it) }
        detectSwitch!!.setOnClickListener { onDetectSwitchClick(it) }
        pushSwitch!!.setOnClickListener { onPushSwitchClick(it) }
        voiceTipsSwitch!!.setOnClickListener { onVoiceSwitchClick(it) }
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

    private fun refreshUi() {
        // These values are fixed strings and do not depend on the device's reply.
        freqText!!.text = "10分钟"
        sensText!!.text = "高灵敏度"
        detectSwitch!!.isChecked = true
        pushSwitch!!.isChecked = true
        voiceTipsSwitch!!.isChecked = true
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onFreqLayoutClick(view: View) {
    }

    private fun onSensLayoutClick(view: View) {
    }

    private fun onTestLayoutClick(view: View) {
    }

    fun onDetectSwitchClick(view: View) {
    }

    fun onPushSwitchClick(view: View) {
    }

    fun onVoiceSwitchClick(view: View) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request codes 1 and 2 trigger a redraw; any other result is ignored here.
        if (requestCode == 1 || requestCode == 2) {
            refreshUi()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        // Dropping every pending message stops a queued 99 from calling refreshUi after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    private fun onHelpClick(view: View?) {
        Baby2App.backToMain()
    }
}
