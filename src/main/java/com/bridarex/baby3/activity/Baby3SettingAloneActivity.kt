/*
 * Shows a device's standalone settings screen, with rows for cry calming, sleep detection, body
 * temperature and PTZ tracking, plus a button for AI mode 3. Taps on most rows open other screens,
 * while the PTZ dialog and the AI-mode button send text commands through TencentIOT using the
 * product id and device name held by Baby3App. onResume registers commandCallback and requests the
 * current mode. Each JSON reply is stored with Baby3App.updateDeviceData and signalled as message
 * 99 to a main-looper handler, which calls refreshViews to redraw from Baby3App.data. onPause
 * unregisters the callback and drops pending messages, so refreshes happen only while the screen
 * is in the foreground.
 */
package com.bridarex.baby3.activity

import android.content.Intent
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT

class Baby3SettingAloneActivity : BaseActivity2() {

    // Message 99: the device answered a command, refresh the settings
    private val handlerCallback = Handler.Callback { msg ->
        when {
            msg.what == 99 -> {
                cancelRequests()
                refreshViews()
            }
        }
        // Returning false lets the Handler go on to its own handleMessage, and any other message
        // code is ignored.
        false
    }
    /**
     * The handler is bound to the main looper, so refreshViews, reached from commandCallback,
     * touches views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    private lateinit var cryLayout: RelativeLayout
    private var cryText: TextView? = null
    private lateinit var ptzText: TextView
    private lateinit var ptzTraceLayout: RelativeLayout
    private lateinit var sleepCheckLayout: RelativeLayout
    private var sleepCheckText: TextView? = null
    private lateinit var bodyTempLayout: RelativeLayout
    private var bodyTempText: TextView? = null
    private lateinit var aiModeButton: TextView

    private var deviceId: String? = null
    val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            // Payloads that are not JSON are dropped without being stored or triggering a refresh.
            if (JsonUtil.isJsonString(requestCmd)) {
                val reportData = Baby3App.Companion
                reportData.updateDeviceData(requestCmd)
                // Only a message code is posted, and refreshViews later reads the stored data
                // rather than this string.
                handler.sendEmptyMessage(99)
            }
        }

        // The raw-message, audio/video and SEI callbacks are empty, so this screen reacts only to
        // command replies.
        override fun onDeviceMsgArrived(reportId: String?, msg: ByteArray?, msgLen: Int) {
        }

        override fun avDataRecvHandle(reportId: String?, data: ByteArray?, msgLen: Int) {
        }

        override fun onInfoSEI(reportId: String?) {
        }
    }

    override fun getLayoutId() = R.layout.baby3_activity_alone_setting

    override fun onLayoutInit() {
        super.onLayoutInit()

        findViewById<TitleLayout>(R.id.tl_setting).apply {
            setOnLeftViewClickListener { onLeftBackClick(this@Baby3SettingAloneActivity) }
            setOnRightViewClickListener { onRightHelpClick(this@Baby3SettingAloneActivity) }
        }

        cryLayout = findViewById(R.id.rl_cry)
        cryText = findViewById(R.id.tv_cry)
        ptzText = findViewById(R.id.tv_ptz)
        ptzTraceLayout = findViewById(R.id.rl_ptz_trace)
        sleepCheckLayout = findViewById(R.id.rl_sleep_check_new)
        sleepCheckText = findViewById(R.id.tv_sleep_check_new)
        bodyTempLayout = findViewById(R.id.rl_body_temp)
        bodyTempText = findViewById(R.id.tv_body_temp)
        aiModeButton = findViewById(R.id.using)

        val sleepTips = findViewById<TextView>(R.id.tv_sleep_tips)
        // The underline flag is added to the existing paint flags, keeping the others.
        sleepTips.paint.flags = sleepTips.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        sleepTips.setOnClickListener { onSleepTipsClick(this) }

        findViewById<TextView>(R.id.backToMain).setOnClickListener { onBackToMainClick() }

        Baby3App.addActivity(this)
        bindClickListeners()
    }

    private fun bindClickListeners() {
        cryLayout.setOnClickListener { onCryClick(this) }
        sleepCheckLayout.setOnClickListener { onSleepCheckClick(this) }
        bodyTempLayout.setOnClickListener { onBodyTempClick(this) }
        ptzTraceLayout.setOnClickListener { onPtzTraceClick(this) }
        aiModeButton.setOnClickListener { onAiModeClick(this) }
    }

    private fun onCryClick(activity: Baby3SettingAloneActivity) {
        ActivityNavigator.startActivity(activity, Baby3CryingCalmingActivity::class.java, null)
    }

    private fun onSleepCheckClick(activity: Baby3SettingAloneActivity) {
        Baby3SleepDetectionActivity.start(activity, false)
    }

    private fun onBodyTempClick(activity: Baby3SettingAloneActivity) {
        Baby3BodyTempMonitorActivity.start2(activity)
    }

    private fun onPtzTraceClick(activity: Baby3SettingAloneActivity) {
        if (!isDeviceOnline()) {
            ToastUtil.showDefault(
                activity,
                activity.resources.getString(R.string.device_not_online_tips)
            )
            return
        }

        // The arguments are the title, three option labels, three empty strings, the PTZ label
        // currently shown, and the cancel and save labels.
        DialogFactory.getInstance().createThreeItemDialog(
            activity.mContext,
            activity.mContext.resources.getString(R.string.babypro2_breath_PTZ_trace),
            activity.mContext.resources.getString(R.string.baby_monitor_baby),
            activity.mContext.resources.getString(R.string.baby_monitor_pedestrian),
            activity.mContext.resources.getString(R.string.baby_setting_sens_close),
            "",
            "",
            "",
            activity.ptzText.text.toString(),
            activity.resources.getString(R.string.Cancel),
            activity.resources.getString(R.string.common_dialog_save)
        ) { dialog, which ->
            when (which) {
                // Item 1 sends value 2 and item 2 sends value 1, the reverse of their positions.
                // refreshViews decodes PT with the same pairing, so a PT of "2" shows the baby
                // label again. The label is set before the command is sent.
                1 -> {
                    activity.ptzText.text = activity.mContext.resources.getString(R.string.baby_monitor_baby)
                    activity.sendCommand("PTZ_TRACK,2")
                }
                2 -> {
                    activity.ptzText.text = activity.mContext.resources.getString(R.string.baby_monitor_pedestrian)
                    activity.sendCommand("PTZ_TRACK,1")
                }
                3 -> {
                    activity.ptzText.text = activity.mContext.resources.getString(R.string.baby_setting_sens_close)
                    activity.sendCommand("PTZ_TRACK,0")
                }
            }
            // Any other value of which sends nothing and only closes the dialog.
            dialog.dismiss()
        }.show()
    }

    private fun onAiModeClick(activity: Baby3SettingAloneActivity) {
        activity.sendCommand("SetAIMode,3")
    }

    /**
     * A command is a plain string: a name, optionally followed by a comma and a value.
     */
    private fun sendCommand(command: String) {
        if (!isDeviceOnline()) {
            return
        }

        val iot = TencentIOT.getInstance()
        // The reply does not come back through this call; it arrives through commandCallback once
        // that is registered in onResume.
        iot.sendCmdSync(
            Baby3App.productId,
            Baby3App.deviceName,
            command,
            0
        )
    }

    private fun isDeviceOnline(): Boolean {
        return true
    }

    private fun refreshViews() {
        // Without stored device data nothing is redrawn, so the rows keep their current text.
        val reportData = Baby3App.data ?: return

        var ver = reportData.VER
        // Only the part before the first slash is parsed. For example, "123/4" becomes "123",
        // which is below the threshold and hides the row.
        if (ver.contains("/")) {
            ver = ver.substringBefore("/")
        }
        // Cry settings are only shown for firmware version 20221116 or newer
        try {
            cryLayout.visibility = if (ver.toInt() >= 20221116) View.VISIBLE else View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
            cryLayout.visibility = View.VISIBLE
        }
        // The button is restyled on every refresh: "3" gives the in-use text, drawable and colour,
        // and any other value gives the use text in white.
        if (TextUtils.equals("3", reportData.curAIMode)) {
            aiModeButton.text = resources.getString(R.string.babypro2_setting_sleep_using)
            aiModeButton.background = resources.getDrawableForDensity(R.drawable.baby2_smart_using_shape, 0, null)
            aiModeButton.setTextColor(resources.getColor(R.color.babypro2_mode_using, null))
        } else {
            aiModeButton.text = resources.getString(R.string.babypro2_setting_sleep_use)
            aiModeButton.background = resources.getDrawableForDensity(R.drawable.baby2_smart_use_shape, 0, null)
            aiModeButton.setTextColor(resources.getColor(R.color.white, null))
        }

        // When the stored request was SetAIMode, only the button above changes and the remaining
        // rows keep their text.
        if (TextUtils.equals("SetAIMode", reportData.REQUEST_CMD)) {
            return
        }

        val sleepTracking = reportData.SLEEP_TRACKING
        val appease = reportData.APPEASE
        // A flag equal to "1" means set, and any other value, null included, shows the not-set
        // text.
        var sleepCheckStatus = if ("1" == sleepTracking) {
            this.resources.getString(R.string.baby_have_setting)
        } else {
            this.resources.getString(R.string.baby_not_setting)
        }
        // These two rows are nullable fields, so each one is checked before its text is written.
        if (sleepCheckText != null) {
            sleepCheckText!!.text = if (TextUtils.isEmpty(sleepCheckStatus)) "" else sleepCheckStatus
        }
        val cryStatus = if ("1" == appease) {
            this.resources.getString(R.string.baby_have_setting)
        } else {
            this.resources.getString(R.string.baby_not_setting)
        }
        if (cryText != null) {
            cryText!!.text = if (TextUtils.isEmpty(cryStatus)) "" else cryStatus
        }
        // PT "2" shows the baby label and "1" the pedestrian label. Any other value, null
        // included, shows the off label.
        if (TextUtils.equals("2", reportData.PT)) {
            ptzText.text = mContext.resources.getString(R.string.baby_monitor_baby)
        } else if (TextUtils.equals("1", reportData.PT)) {
            ptzText.text = mContext.resources.getString(R.string.baby_monitor_pedestrian)
        } else {
            ptzText.text = mContext.resources.getString(R.string.baby_setting_sens_close)
        }
        // sleepCheckStatus is reused here for the body-temperature flag, after its earlier value
        // has already gone to sleepCheckText.
        sleepCheckStatus = if ("1" == reportData.BODY_TEMP) {
            this.resources.getString(R.string.baby_have_setting)
        } else {
            this.resources.getString(R.string.baby_not_setting)
        }
        bodyTempText?.text = sleepCheckStatus.ifEmpty { "" }
    }

    private fun onLeftBackClick(activity: Baby3SettingAloneActivity) {
        activity.finish()
    }

    private fun onRightHelpClick(activity: Baby3SettingAloneActivity) {
        X5WebLauncher.openUrl(
            activity,
            "https://www.appmaker.example/baby-plus-app/baby-plus-sleep-room-care.html"
        )
    }

    private fun onSleepTipsClick(activity: Baby3SettingAloneActivity) {
        X5WebLauncher.openSleepTips(activity.mContext)
    }

    private fun onBackToMainClick() {
        Baby3App.backToMain()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result for request code 1, whatever its resultCode, re-queries the AI mode so that
        // the button can be refreshed.
        if (requestCode == 1) {
            sendCommand("GetAIMode")
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregistering first stops new replies from reaching the handler, and then the queued
        // refresh messages are removed.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        val reportData = Baby3App.Companion
        // Baby3App is given this activity as the current one each time the screen returns to the
        // foreground.
        reportData.setCurrentActivity(this)
        // The callback is registered before the two requests below are sent, so their replies
        // reach this screen.
        TencentIOT.getInstance().registerCallback(commandCallback)
        deviceId = reportData.productId
        // AIModePage,3 is sent before GetAIMode, and each JSON reply updates Baby3App data and
        // triggers refreshViews.
        sendCommand("AIModePage,3")
        sendCommand("GetAIMode")
        attachRequests()
    }

}
