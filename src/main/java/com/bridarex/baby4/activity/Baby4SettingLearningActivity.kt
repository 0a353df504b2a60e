/*
 * Shows the device's AI learning mode and lets the user switch the device into it. Each onResume
 * registers commandCallback, sends AIModePage,2 and GetAIMode, and calls attachRequests, while
 * onPause unregisters the callback, so replies are handled only while the screen is in front. JSON
 * replies are merged into Baby4App.data, and refreshAiModeState then redraws the labels on the
 * main thread.
 */
package com.bridarex.baby4.activity

import android.text.TextUtils
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * AI learning settings screen. Labels are refreshed from Baby4App.data whenever a valid command
 * reply is parsed.
 */
class Baby4SettingLearningActivity : BaseActivity2() {

    private var errorLayout: RelativeLayout? = null
    private var startLayout: RelativeLayout? = null
    private var purposeLayout: RelativeLayout? = null
    private var errorText: TextView? = null
    private var startText: TextView? = null
    private var purposeText: TextView? = null
    private var usingText: TextView? = null

    override fun getLayoutId(): Int = R.layout.baby4_activity_learning_setting

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.tl_setting).setOnLeftViewClickListener { finish() }
        errorLayout = findViewById(R.id.rl_error)
        errorText = findViewById(R.id.tv_error)
        startLayout = findViewById(R.id.rl_start)
        startText = findViewById(R.id.tv_start)
        purposeLayout = findViewById(R.id.rl_purpose)
        purposeText = findViewById(R.id.tv_purpose)
        usingText = findViewById(R.id.using)
        findViewById<TextView>(R.id.backToMain).setOnClickListener {
            Baby4App.backToMain()
        }

        Baby4App.addActivity(this)

        errorLayout!!.setOnClickListener {
            // 未设置
        }
        startLayout!!.setOnClickListener {
            // 未设置
        }
        purposeLayout!!.setOnClickListener {
            // 未设置
        }
        // The label does not change on tap; it switches only when a later JSON reply reports
        // curAIMode "2".
        usingText!!.setOnClickListener {
            // 使用设备学习
            sendCommand("SetAIMode,2")
        }
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        Baby4App.setCurrentActivity(this)

        TencentIOT.getInstance().registerCallback(commandCallback)

        // Both commands go out on every resume, so coming back to the screen queries the current
        // mode again.
        sendCommand("AIModePage,2")
        sendCommand("GetAIMode")
        attachRequests()
    }

    private fun sendCommand(cmd: String) {
        TencentIOT.getInstance().sendCmdSync(
            Baby4App.productId,
            Baby4App.deviceName,
            cmd,
            0
        )
    }

    /**
     * Non-JSON replies are ignored; JSON ones update the shared data first, then the labels are
     * refreshed on the main thread.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby4App.updateDeviceData(requestCmd)
                lifecycleScope.launch(Dispatchers.Main) {
                    refreshAiModeState()
                }
            }
        }

        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {

        }

        override fun onInfoSEI(info: String?) {

        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {

        }
    }

    /**
     * curAIMode "2" shows the using text, and any other value, null included, shows the use text;
     * for example, after SetAIMode,2 a reply carrying curAIMode "2" turns the label to using.
     */
    private fun refreshAiModeState() {
        cancelRequests()
        val data = Baby4App.data ?: return
        if (TextUtils.equals(data.curAIMode, "2")) {
            usingText!!.text = resources.getString(R.string.babypro2_setting_sleep_using)
        } else {
            usingText!!.text = resources.getString(R.string.babypro2_setting_sleep_use)
        }

        // A reply whose REQUEST_CMD is SetAIMode stops here, so only replies to other commands
        // reset the three rows to the fixed "未设置" text.
        if (TextUtils.equals("SetAIMode", data.REQUEST_CMD)) {
            return
        }
        errorText!!.text = "未设置"
        startText!!.text = "未设置"
        purposeText!!.text = "未设置"
    }

}
