/*
 * Shows the wrong-sitting settings page and its frequency, sensitivity and switch rows. onPostInit
 * registers a TencentIOT command callback and sends GetAIMode. Each JSON reply updates
 * Baby2NewApp's cached device data and posts message 99 to a main-looper handler, which fills the
 * rows with fixed default values rather than values read from that data. Results for request codes
 * 1 and 2 reset the rows in the same way. The callback stays registered until onDestroy, so
 * replies are still handled while the page is in the background.
 */
package com.bridarex.baby2new.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class Baby2NewSettingWrongSittingActivity : BaseActivity2() {
    private var freqLayout: RelativeLayout? = null
    private var sensLayout: RelativeLayout? = null
    private var testLayout: RelativeLayout? = null
    private var detectSwitch: SwitchCompat? = null
    private var pushSwitch: SwitchCompat? = null
    private var voiceTipsSwitch: SwitchCompat? = null

    private var freqText: TextView? = null
    private var sensText: TextView? = null

    /**
     * Must run after onLayoutInit has assigned the views; each field is dereferenced with !! and a
     * null would throw.
     */
    private fun bindClickListeners() {
        freqLayout!!.setOnClickListener { v -> onFreqClicked(v) }
        sensLayout!!.setOnClickListener({ v -> onSensClicked(v) })
        testLayout!!.setOnClickListener({ v -> onTestClicked(v) })
        detectSwitch!!.setOnClickListener({ v -> onDetectSwitchClicked(v) })
        pushSwitch!!.setOnClickListener({ v -> onPushSwitchClicked(v) })
        voiceTipsSwitch!!.setOnClickListener({ v -> onVoiceSwitchClicked(v) })
    }

    private fun onFreqClicked(v: View) {
    }

    private fun onSensClicked(v: View) {
    }

    private fun onTestClicked(v: View) {
    }

    private fun onDetectSwitchClicked(v: View) {
    }

    private fun onPushSwitchClicked(v: View) {
    }

    private fun onVoiceSwitchClicked(v: View) {
    }

    private fun onBackClicked(v: View) {
        finish()
    }

    private fun onBackToMainClicked(v: View) {
        Baby2NewApp.backToMain()
    }

    /**
     * Uses the product id and device name cached in Baby2NewApp. Replies arrive through
     * commandCallback, not through a return value.
     */
    private fun sendCommand(command: String) {
        if (!canSendCommand()) {
            return
        }

        TencentIOT.getInstance().sendCmdSync(
            Baby2NewApp.productId,
            Baby2NewApp.deviceName, command, 0
        )
    }

    /**
     * Always writes the same values: a frequency built from 10 plus its unit text, a fixed
     * sensitivity label, and all three switches on. No field of the cached device data is read.
     */
    private fun showDefaultSettings() {
        freqText!!.setText(StringBuilder().append(10).append("分钟").toString())
        sensText!!.setText("高灵敏度")
        detectSwitch!!.setChecked(true)
        pushSwitch!!.setChecked(true)
        voiceTipsSwitch!!.setChecked(true)
    }

    /**
     * Only commandRequest does any work. A valid JSON reply is cached, then message 99 is posted
     * so the rows are redrawn on the main thread.
     */
    private val commandCallback: TencentIOT.OnCommandCallback = object :
        TencentIOT.OnCommandCallback {
        override fun onDeviceMsgArrived(channelId: String?, data: ByteArray?, len: Int) {}
        override fun commandRequest(
            deviceId: String,
            command: String
        ) {
            if (JsonUtil.isJsonString(command)) {
                Baby2NewApp.updateDeviceData(command)
                handler.sendEmptyMessage(99)
            }
        }

        override fun avDataRecvHandle(channelId: String?, buf: ByteArray?, codec_id: Int) {
        }

        override fun onInfoSEI(sei: String?) {
        }
    }

    /**
     * Returning false lets the Handler go on to its own handleMessage after this callback. Only
     * message 99 causes a redraw.
     */
    private fun handleSittingMessage(msg: Message): Boolean {
        if (msg.what == 99) {
            showDefaultSettings()
        }

        return false
    }

    private fun canSendCommand(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2new_activity_wrong_sitting
    }

    /**
     * The callback is registered before GetAIMode is sent, so the reply cannot be missed. This
     * happens once per activity instance and is undone only in onDestroy.
     */
    override fun onPostInit() {
        super.onPostInit()

        Baby2NewApp.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(this.commandCallback)

        sendCommand("GetAIMode")
    }

    override fun onLayoutInit() {
        super.onLayoutInit()

        val titleLayout = findViewById<TitleLayout>(R.id.tl_setting)
        titleLayout.setOnLeftViewClickListener { activity -> onBackClicked(activity) }

        freqLayout = findViewById<RelativeLayout?>(R.id.rl_freq)
        freqText = findViewById<TextView?>(R.id.tv_freq)
        sensLayout = findViewById<RelativeLayout?>(R.id.rl_sens)
        sensText = findViewById<TextView?>(R.id.tv_sens)
        testLayout = findViewById<RelativeLayout?>(R.id.rl_test)
        detectSwitch = findViewById<SwitchCompat?>(R.id.detect_switch)
        pushSwitch = findViewById<SwitchCompat?>(R.id.push_switch)
        voiceTipsSwitch = findViewById<SwitchCompat?>(R.id.voice_tips_switch)
        findViewById<TextView>(R.id.backToMain).setOnClickListener { v -> onBackToMainClicked(v) }

        Baby2NewApp.addActivity(this)

        bindClickListeners()
    }

    /**
     * Results for request codes 1 and 2 redraw the rows with the fixed defaults. Any other code
     * changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 || requestCode == 2) {
            showDefaultSettings()
        }
    }

    /**
     * Clearing queued messages stops a pending 99 from touching views after the page is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        TencentIOT.getInstance().unregisterCallback(this.commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    private val messageCallback: Handler.Callback = Handler.Callback { msg -> handleSittingMessage(msg) }

    /**
     * Bound to the main looper so showDefaultSettings runs on the UI thread. Although declared
     * after commandCallback, it is used only once the callback fires, which follows registration
     * in onPostInit.
     */
    private val handler: Handler = Handler(Looper.getMainLooper(), messageCallback)
}
