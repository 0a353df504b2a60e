/*
 * Shows a settings screen that drives a device's AI mode through TencentIOT and redraws itself
 * from what the device reports. In onResume it registers commandCallback and then sends the page
 * and mode-query commands. Replies arrive on the callback. JSON replies are stored through
 * Baby2NewApp.updateDeviceData, and message 99 is posted to a main-looper handler. handleMessage
 * then calls updateViews on the UI thread. onPause unregisters the callback and drops queued
 * messages, so the screen is not updated while paused.
 */
package com.bridarex.baby2new.activity

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class Baby2NewSettingLearningActivity : BaseActivity2() {

    /**
     * These views are assigned in onLayoutInit. Reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var errorLayout: RelativeLayout
    lateinit var errorText: TextView
    lateinit var startLayout: RelativeLayout
    lateinit var startText: TextView
    lateinit var purposeLayout: RelativeLayout
    lateinit var purposeText: TextView
    lateinit var usingText: TextView

    override fun getLayoutId(): Int {
        return R.layout.baby2new_activity_learning_setting
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.tl_setting).setOnLeftViewClickListener { onBackClicked(it) }
        errorLayout = findViewById(R.id.rl_error)
        errorText = findViewById(R.id.tv_error)
        startLayout = findViewById(R.id.rl_start)
        startText = findViewById(R.id.tv_start)
        purposeLayout = findViewById(R.id.rl_purpose)
        purposeText = findViewById(R.id.tv_purpose)
        usingText = findViewById(R.id.using)
        findViewById<TextView>(R.id.backToMain).setOnClickListener { onBackToMainClicked(it) }

        Baby2NewApp.addActivity(this)
        // This must run after the findViewById assignments above, because the listeners are
        // attached to those lateinit views.
        bindClickListeners()
    }

    private fun bindClickListeners() {
        errorLayout.setOnClickListener { onErrorClicked(it) }
        startLayout.setOnClickListener { onStartClicked(it) }
        purposeLayout.setOnClickListener { onPurposeClicked(it) }
        usingText.setOnClickListener { onUsingClicked(it) }
    }

    private fun onErrorClicked(i: View?) {

    }

    private fun onStartClicked(i: View?) {

    }

    private fun onPurposeClicked(i: View?) {

    }

    /**
     * The label does not change here. It changes only when the device's reply comes back through
     * commandCallback and updateViews.
     */
    fun onUsingClicked(i: View?) {
        sendCommand("SetAIMode,2")
    }

    fun onBackClicked(i: View?) {
        finish()
    }

    private fun onBackToMainClicked(i: View?) {
        Baby2NewApp.backToMain()
    }

    /**
     * Every command passes the canSendCommand gate and targets the app-wide productId and
     * deviceName.
     */
    private fun sendCommand(cmd: String) {
        if (canSendCommand()) {
            TencentIOT.getInstance().sendCmdSync(Baby2NewApp.productId, Baby2NewApp.deviceName, cmd, 0)
        }
    }

    private fun canSendCommand(): Boolean {
        return true
    }

    private fun updateViews() {
        // The !! throws if no device data has been stored. In this flow it runs only after
        // updateDeviceData has handled a reply.
        val baby = Baby2NewApp.data!!
        // TextUtils.equals accepts null, so a missing curAIMode falls to the else branch.
        if (TextUtils.equals(baby.curAIMode, "2")) {
            usingText.text = resources.getString(R.string.babypro2_setting_sleep_using)
        } else {
            usingText.text = resources.getString(R.string.babypro2_setting_sleep_use)
        }
        // When the latest reported request is SetAIMode, the three summary texts keep their
        // current values. Any other request resets them to the fixed text.
        if (TextUtils.equals("SetAIMode", baby.REQUEST_CMD)) {
            return
        }
        errorText.text = "未设置"
        startText.text = "未设置"
        purposeText.text = "未设置"
    }

    /**
     * Payloads that are not JSON are ignored. View work is handed to the main looper through
     * message 99 instead of being done on the callback's thread.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2NewApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(str: String?, msg: ByteArray?, i: Int) {
        }

        override fun onInfoSEI(str: String?) {

        }

        override fun avDataRecvHandle(str: String?, data: ByteArray?, i: Int) {
        }
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        // A null token removes every pending message, including a 99 posted just before the pause.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        Baby2NewApp.setCurrentActivity(this)
        // The callback is registered before the commands are sent, so their replies are not
        // missed.
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCommand("AIModePage,2")
        sendCommand("GetAIMode")
        attachRequests()
    }

    private val messageCallback = Handler.Callback { message -> handleMessage(message) }
    /**
     * The main looper keeps handleMessage, and with it every view change, on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper(), messageCallback)

    fun handleMessage(msg: Message): Boolean {
        if (msg.what == 99) {
            cancelRequests()
            updateViews()
        }
        // Returning false lets the Handler run its own handleMessage as well, which does nothing
        // for a plain Handler.
        return false
    }

}
