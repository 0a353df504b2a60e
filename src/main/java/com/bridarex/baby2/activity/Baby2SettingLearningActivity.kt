/*
 * Shows the device's AI learning-mode page and lets the user switch it to mode 2. On every resume
 * it registers commandCallback, sends AIModePage,2 and GetAIMode, and shows loading. JSON replies
 * are stored with Baby2App.updateDeviceData and post message 99; on the main thread that calls
 * cancelRequests and then refreshAiModeView. onPause unregisters the callback and drops queued
 * messages, so the view is not refreshed while paused.
 */
package com.bridarex.baby2.activity

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class Baby2SettingLearningActivity : BaseActivity2() {
    var errorLayout: RelativeLayout? = null
    var startLayout: RelativeLayout? = null
    var purposeLayout: RelativeLayout? = null

    var errorText: TextView? = null
    var startText: TextView? = null
    var purposeText: TextView? = null
    var usingText: TextView? = null

    fun onErrorClick(obj: View) {}

    fun onStartClick(obj: View) {}

    fun onPurposeClick(obj: View) {}

    /**
     * Only sends the request. The label changes to the in-use text after a reply reports curAIMode
     * "2".
     */
    fun onUsingClick(activity: Baby2SettingLearningActivity, v: View) {
        activity.sendAiCommand("SetAIMode,2")
    }

    fun onTitleBackClick(activity: Baby2SettingLearningActivity, v: View) {
        activity.finish()
    }

    fun onBackToMainClick(obj: View) {
        Baby2App.backToMain()
    }

    private fun isDeviceOnline(): Boolean = true

    override fun getLayoutId(): Int = R.layout.baby2_activity_learning_setting

    override fun onLayoutInit() {
        super.onLayoutInit()
        val activity = this
        run {
            val titleLayout = findViewById<TitleLayout>(R.id.tl_setting)
            titleLayout.setOnLeftViewClickListener { onTitleBackClick(activity, it) }
        }
        errorLayout = findViewById(R.id.rl_error)
        errorText = findViewById(R.id.tv_error)
        startLayout = findViewById(R.id.rl_start)
        startText = findViewById(R.id.tv_start)
        purposeLayout = findViewById(R.id.rl_purpose)
        purposeText = findViewById(R.id.tv_purpose)
        usingText = findViewById(R.id.using)
        findViewById<TextView>(R.id.backToMain).setOnClickListener { onBackToMainClick(it) }
        Baby2App.addActivity(this)

        errorLayout!!.setOnClickListener { onErrorClick(it) }
        startLayout!!.setOnClickListener { onStartClick(it) }
        purposeLayout!!.setOnClickListener { onPurposeClick(it) }
        // Each lambda passes the activity captured above to its handler.
        usingText!!.setOnClickListener { onUsingClick(activity, it) }
    }

    private fun sendAiCommand(command: String) {
        if (!isDeviceOnline()) return
        TencentIOT.instance.sendCmdSync(
            Baby2App.productId,
            Baby2App.deviceName,
            command,
            0
        )
    }

    /**
     * Requires Baby2App.data to be set. curAIMode "2" shows the in-use text and any other value
     * shows the use text. After a SetAIMode reply the three row texts are left as they are; after
     * any other reply, such as GetAIMode, they are reset to one fixed literal.
     */
    private fun refreshAiModeView() {
        var str: String
        val baby2Data = Baby2App.data!!
        str = resources.getString(R.string.babypro2_setting_sleep_use)
        if (TextUtils.equals(baby2Data.curAIMode, "2")) {
            str = resources.getString(R.string.babypro2_setting_sleep_using)
        }
        usingText!!.text = str
        if (TextUtils.equals("SetAIMode", baby2Data.REQUEST_CMD)) {
            return
        }
        errorText!!.text = "\u672a\u8bbe\u7f6e"
        startText!!.text = "\u672a\u8bbe\u7f6e"
        purposeText!!.text = "\u672a\u8bbe\u7f6e"
    }

    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this)
        // Registered before the commands are sent, so their replies are not missed.
        TencentIOT.instance.registerCallback(commandCallback)
        sendAiCommand("AIModePage,2")
        sendAiCommand("GetAIMode")
        showLoading()
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.instance.unregisterCallback(commandCallback)
        // Removes any pending message 99, so a reply that arrived just before the pause does not
        // refresh the view.
        handler.removeCallbacksAndMessages(null)
    }

    val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(topic: String?, data: ByteArray?, length: Int) {}
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2App.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }
        override fun onDeviceMsgArrived(topic: String?, data: ByteArray?, length: Int) {}
        override fun onInfoSEI(info: String?) {}
    }

    /**
     * lazy delays creating the handler until first use, after construction, so it receives
     * handlerCallback, which is declared below.
     */
    val handler: Handler by lazy { Handler(Looper.getMainLooper(), handlerCallback) }

    // Message 99: device state was updated by a command response
    val handlerCallback = Handler.Callback { msg ->
        if (msg.what == 99) {
            cancelRequests()
            refreshAiModeView()
        }
        // Returning false also lets Handler.handleMessage run, which this handler does not
        // override.
        false
    }
}
