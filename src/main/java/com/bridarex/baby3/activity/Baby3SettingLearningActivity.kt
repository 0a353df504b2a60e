/*
 * Shows whether the device is in AI mode 2 and lets the user switch it into that mode. While the
 * screen is resumed it registers a TencentIOT callback and sends a page notice and a mode query.
 * Each JSON reply updates Baby3App.data and posts message 99, whose main-looper handler calls
 * refreshStatus to set the labels. onPause unregisters the callback and drops queued messages, so
 * no refresh runs while the screen is in the background.
 */
package com.bridarex.baby3.activity

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class Baby3SettingLearningActivity : BaseActivity2() {
    private var errorLayout: RelativeLayout? = null
    private var startLayout: RelativeLayout? = null
    private var purposeLayout: RelativeLayout? = null
    private var errorText: TextView? = null
    private var startText: TextView? = null
    private var purposeText: TextView? = null
    private var usingText: TextView? = null

    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun onDeviceMsgArrived(uuid: String?, msgType: ByteArray?, length: Int) {
        }

        override fun onInfoSEI(uuid: String?) {}

        override fun commandRequest(uuid: String, request: String) {
            if (JsonUtil.isJsonString(request)) {
                Baby3App.updateDeviceData(request)
                // Refresh the status on the main thread
                handler.sendEmptyMessage(99)
            }
        }

        override fun avDataRecvHandle(uuid: String?, buf: ByteArray?, length: Int) {}
    }
    /**
     * Returns false, so after this callback runs the Handler's own handleMessage also runs.
     */
    private val handlerCallback =
        Handler.Callback { msg: Message ->
            if (msg.what == 99) {
                cancelRequests()
                refreshStatus()
            }
            false
        }
    private val handler = Handler(
        Looper.getMainLooper(), handlerCallback
    )

    override fun getLayoutId(): Int {
        return R.layout.baby3_activity_learning_setting
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.tl_setting).setOnLeftViewClickListener { view: View ->
            finish()
        }
        errorLayout = findViewById<RelativeLayout>(R.id.rl_error)
        errorText = findViewById<TextView>(R.id.tv_error)
        startLayout = findViewById<RelativeLayout>(R.id.rl_start)
        startText = findViewById<TextView>(R.id.tv_start)
        purposeLayout = findViewById<RelativeLayout>(R.id.rl_purpose)
        purposeText = findViewById<TextView>(R.id.tv_purpose)
        usingText = findViewById<TextView>(R.id.using)
        findViewById<TextView>(R.id.backToMain).setOnClickListener(View.OnClickListener { view: View? ->
            Baby3App.backToMain()
        })
        Baby3App.addActivity(this)
        errorLayout!!.setOnClickListener(View.OnClickListener { view: View? -> })
        startLayout!!.setOnClickListener(View.OnClickListener { view: View? -> })
        purposeLayout!!.setOnClickListener(View.OnClickListener { view: View? -> })
        // Tapping the label requests AI mode 2; the label text only changes once a reply triggers
        // refreshStatus.
        usingText!!.setOnClickListener { view: View? ->
            sendAiModeCommand("SetAIMode,2")
        }
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        // Drops any pending 99 message so that refreshStatus does not run after the screen has
        // paused.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        Baby3App.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
        // Each resume sends the page notice and the mode query again, so state is fetched anew
        // every time the screen returns. showLoading follows the two sends, and the 99 handler
        // calls cancelRequests before it refreshes.
        sendAiModeCommand("AIModePage,2")
        sendAiModeCommand("GetAIMode")
        showLoading()
    }

    private val isConnected: Boolean
        get() = true

    private fun sendAiModeCommand(command: String) {
        if (!this.isConnected) {
            return
        }
        TencentIOT.getInstance().sendCmdSync(
            Baby3App.productId,
            Baby3App.deviceName,
            command, 0
        )
    }

    private fun refreshStatus() {
        val status = Baby3App.data!!
        // curAIMode "2" shows the in-use text; any other value, including null, shows the use
        // text.
        if (TextUtils.equals(
                status.curAIMode,
                "2"
            )
        ) {
            usingText!!.text = getResources().getString(R.string.babypro2_setting_sleep_using)
        } else {
            usingText!!.text = getResources().getString(R.string.babypro2_setting_sleep_use)
        }
        // A reply to SetAIMode only updates the using label and keeps the other three labels as
        // they are; any other REQUEST_CMD resets those three labels to fixed text.
        if (TextUtils.equals("SetAIMode", status.REQUEST_CMD)) {
            return
        }
        startText!!.text = "未设置"
        purposeText!!.text = "未设置"
        errorText!!.text = "未设置"
    }
}
