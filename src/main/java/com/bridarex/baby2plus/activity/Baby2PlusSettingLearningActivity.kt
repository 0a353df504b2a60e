/*
 * Shows the device's learning (AI mode) state and lets the user switch the device into mode 2. The
 * command callback is live only between onResume and onPause. On each resume the screen announces
 * the page and asks for the current mode. A JSON reply stores the device data and posts message
 * 99. The handler on the main looper then relabels the use button and, unless the reply answered
 * SetAIMode, resets the three info rows.
 */
package com.bridarex.baby2plus.activity

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

/**
 * Learning (AI mode) settings screen for Baby2+.
 */
class Baby2PlusSettingLearningActivity : BaseActivity2() {

    private var errorRow: RelativeLayout? = null
    private var startRow: RelativeLayout? = null
    private var purposeRow: RelativeLayout? = null
    private var errorText: TextView? = null
    private var startText: TextView? = null
    private var purposeText: TextView? = null
    private var usingText: TextView? = null

    /**
     * commandRequest is the only active method. Non-JSON payloads are ignored.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(param: String?) {}

        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2PlusApp.updateDeviceData(requestCmd)
                uiHandler.sendEmptyMessage(99)
            }
        }

        override fun avDataRecvHandle(pid: String?, data: ByteArray?, bufSize: Int) {}

        override fun onDeviceMsgArrived(cmd: String?, data: ByteArray?, dataLen: Int) {}
    }

    // Message 99 refreshes the screen after the device answered a command
    private val messageCallback = Handler.Callback { msg ->
        if (msg.what == 99) {
            cancelRequests()
            refreshStatusText()
        }
        // Returning false lets the Handler also run its own handleMessage after this callback.
        false
    }
    private val uiHandler: Handler = Handler(Looper.getMainLooper(), messageCallback)

    override fun getLayoutId(): Int = R.layout.baby2plus_activity_learning_setting

    override fun onLayoutInit() {
        super.onLayoutInit()

        val titleLayout = findViewById<TitleLayout>(R.id.tl_setting)
        titleLayout.setOnLeftViewClickListener {
            finish()
        }

        errorRow = findViewById<RelativeLayout>(R.id.rl_error)
        errorText = findViewById<TextView>(R.id.tv_error)
        startRow = findViewById<RelativeLayout>(R.id.rl_start)
        startText = findViewById<TextView>(R.id.tv_start)
        purposeRow = findViewById<RelativeLayout>(R.id.rl_purpose)
        purposeText = findViewById<TextView>(R.id.tv_purpose)
        usingText = findViewById<TextView>(R.id.using)

        findViewById<View>(R.id.backToMain).setOnClickListener {
            Baby2PlusApp.backToMain()
        }

        // The activity is tracked in Baby2PlusApp's list, which the backToMain button relies on.
        Baby2PlusApp.addActivity(this)
        bindClickListeners()
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        // Pending 99 messages are cleared here. Otherwise a reply that arrived just before pausing
        // would still redraw the screen in the background.
        uiHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        Baby2PlusApp.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
        // The page notice is sent before the mode query, and both are re-sent on every resume.
        sendCommand("AIModePage,2")
        sendCommand("GetAIMode")
        attachRequests()
    }

    private fun bindClickListeners() {
        errorRow!!.setOnClickListener { }
        startRow!!.setOnClickListener { }
        purposeRow!!.setOnClickListener { }
        usingText!!.setOnClickListener {
            // Mode 2 is the value that refreshStatusText reads as in use.
            sendCommand("SetAIMode,2")
        }
    }

    private fun sendCommand(command: String) {
        if (!isDeviceOnline()) {
            return
        }
        TencentIOT.getInstance().sendCmdSync(
            Baby2PlusApp.productId,
            Baby2PlusApp.deviceName,
            command,
            0
        )
    }

    private fun refreshStatusText() {
        val data = Baby2PlusApp.data!!
        // TextUtils.equals accepts null, so a missing curAIMode shows the plain use label.
        if (TextUtils.equals(data.curAIMode, "2")) {
            usingText!!.setText(resources.getString(R.string.babypro2_setting_sleep_using))
        } else {
            usingText!!.setText(resources.getString(R.string.babypro2_setting_sleep_use))
        }
        // After a SetAIMode reply only the button label changes, and the info rows keep their
        // current text.
        if (TextUtils.equals("SetAIMode", data.REQUEST_CMD)) {
            return
        }
        errorText!!.setText("未设置")
        startText!!.setText("未设置")
        purposeText!!.setText("未设置")
    }

    private fun isDeviceOnline(): Boolean {
        return true
    }
}
