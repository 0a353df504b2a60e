/*
 * Shows a device settings screen whose rows send text commands to the device through TencentIOT
 * and redraw themselves from the shared Baby2App data. In onResume the screen registers
 * commandCallback and sends "AIModePage,3" and "GetAIMode". When a JSON reply arrives on that
 * callback, it is stored through Baby2App.updateDeviceData and a MSG_REFRESH_VIEW message goes to
 * a main-looper handler, which calls refreshViews to rebuild the rows from Baby2App.data. User
 * taps either open other screens or send commands, and some rows change their label at once,
 * before any reply. onPause unregisters the callback and drops pending messages, so replies reach
 * the views only while the screen is resumed.
 */
package com.bridarex.baby2.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT

/**
 * baby2 设置主页
 */
class Baby2SettingAloneActivity : BaseActivity2() {

    /**
     * These views are bound once in onLayoutInit; they are lateinit, so a listener or refresh
     * running before binding would throw.
     */
    private lateinit var cryLayout: RelativeLayout
    private lateinit var ptzTraceLayout: RelativeLayout
    private lateinit var sleepSwitch: SwitchCompat
    private lateinit var breathLayout: RelativeLayout
    private lateinit var cryText: TextView
    private lateinit var aiModeText: TextView
    private lateinit var ptzText: TextView
    private lateinit var breathText: TextView
    private lateinit var breathTitleText: TextView

    /**
     * Copied from Baby2App.deviceId on each resume.
     */
    private var deviceId: String? = null

    override fun getLayoutId(): Int {
        return R.layout.baby2_activity_alone_setting
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        // The left title button finishes this screen; the right one opens a web page.
        findViewById<TitleLayout>(R.id.tl_setting).apply {
            setOnLeftViewClickListener { onBackClicked(it) }
            setOnRightViewClickListener { openSleepRoomCare(it) }
        }
        cryLayout = findViewById(R.id.rl_cry)
        cryText = findViewById(R.id.tv_cry)
        ptzText = findViewById(R.id.tv_ptz)
        ptzTraceLayout = findViewById(R.id.rl_ptz_trace)
        sleepSwitch = findViewById(R.id.switch_btn_sleep)
        breathLayout = findViewById(R.id.rl_breath)
        breathText = findViewById(R.id.tv_breath)
        breathTitleText = findViewById(R.id.tv_breath_title)
        aiModeText = findViewById(R.id.using)
        findViewById<TextView>(R.id.tv_sleep_tips).apply {
            // The underline flag is added with a bitwise or, which keeps the paint's existing
            // flags.
            paint.flags = paint.flags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener { openSleepTips(it) }
        }
        findViewById<TextView>(R.id.backToMain).apply { setOnClickListener { goBackToMain(it) } }
        Baby2App.addActivity(this)

        // Listeners are attached only after every view field above has been assigned.
        bindClickListeners()
    }

    private fun isDeviceOnline(): Boolean {
        return true
    }

    private fun bindClickListeners() {
        cryLayout.setOnClickListener { openCryingCalming(it) }
        breathLayout.setOnClickListener { openBreathSetting(it) }
        ptzTraceLayout.setOnClickListener { showPtzTraceDialog(it) }
        sleepSwitch.setOnClickListener { onSleepTrackingToggled(it) }
        aiModeText.setOnClickListener { sendSetAiMode(it) }
    }

    fun openCryingCalming(view: View) {
        ActivityNavigator.startActivity(this, Baby2CryingCalmingActivity::class.java, null)
    }

    fun openBreathSetting(view: View) {
        // The breathing state is read back from the row label rather than from data. It counts as
        // open only when the label equals baby_have_setting, which refreshViews sets when BE is
        // "1".
        val open = breathText.text.toString() == resources.getString(R.string.baby_have_setting)
        // Request code 1 is matched in onActivityResult, which asks for GetAIMode again when this
        // screen returns, whatever the result code.
        startActivityForResult(Intent(this, Baby2SleepBreathingActivity::class.java).putExtras(Bundle().apply {
            putBoolean("isBreathOpen", open)
        }), 1)
    }

    fun showPtzTraceDialog(view: View) {
        if (!isDeviceOnline()) {
            ToastUtil.showDefault(this, resources.getString(R.string.device_not_online_tips))
            return
        }

        // onPtzTraceSelected maps which values 1, 2 and 3 to the three option labels, in the order
        // they are passed here.
        DialogFactory.getInstance().createThreeItemDialog(
            mContext,
            mContext.resources.getString(R.string.babypro2_breath_PTZ_trace),
            mContext.resources.getString(R.string.baby_monitor_baby),
            mContext.resources.getString(R.string.baby_monitor_pedestrian),
            mContext.resources.getString(R.string.baby_setting_sens_close),
            "",
            "",
            "",
            ptzText.text.toString(),
            resources.getString(R.string.Cancel),
            resources.getString(R.string.common_dialog_save),
            { dialog, which -> onPtzTraceSelected(dialog, which) },
        ).show()
    }

    /**
     * The label changes at once, before any reply, and then the matching command is sent. The
     * numbering is reversed between dialog and device: which 1 (baby) sends PTZ_TRACK,2, and
     * refreshViews shows baby again when PT is "2". Any other which value changes nothing, but the
     * dialog is still dismissed.
     */
    private fun onPtzTraceSelected(dialog: Dialog, which: Int) {
        when (which) {
            1 -> {
                ptzText.text = mContext.resources.getString(R.string.baby_monitor_baby)
                sendCommand("PTZ_TRACK,2")
            }

            2 -> {
                ptzText.text = mContext.resources.getString(R.string.baby_monitor_pedestrian)
                sendCommand("PTZ_TRACK,1")
            }

            3 -> {
                ptzText.text = mContext.resources.getString(R.string.baby_setting_sens_close)
                sendCommand("PTZ_TRACK,0")
            }

            else -> {}
        }
        dialog.dismiss()
    }

    /**
     * 睡眠追踪开关点击事件
     */
    fun onSleepTrackingToggled(view: View) {
        // Reverts the switch that the tap has just flipped and shows a toast; no command is sent.
        if (!isDeviceOnline()) {
            if (sleepSwitch.isChecked) {
                sleepSwitch.isChecked = false
                breathLayout.isEnabled = false
                breathTitleText.setTextColor(mContext.resources.getColor(R.color.basis_black, null))
            } else {
                sleepSwitch.isChecked = true
                breathLayout.isEnabled = true
                breathTitleText.setTextColor(mContext.resources.getColor(R.color.basis_gray, null))
            }
            ToastUtil.showDefault(this, resources.getString(R.string.device_not_online_tips))
            return
        }

        // The switch has already changed when the click fires, so isChecked is the new state. The
        // breathing row is enabled only while tracking is on, the same rule refreshViews applies.
        if (sleepSwitch.isChecked) {
            sendCommand("SLEEP_TRACKING,1")
            breathLayout.isEnabled = true
            breathTitleText.setTextColor(mContext.resources.getColor(R.color.basis_black, null))
        } else {
            sendCommand("SLEEP_TRACKING,0")
            breathLayout.isEnabled = false
            breathTitleText.setTextColor(mContext.resources.getColor(R.color.basis_gray, null))
        }
    }

    fun sendSetAiMode(view: View) {
        sendCommand("SetAIMode,3")
    }

    fun onBackClicked(view: View) {
        finish()
    }

    fun openSleepRoomCare(view: View) {
        X5WebLauncher.openUrl(
            this,
            "https://www.vendor.example/" + "baby-plus-app/" + "baby-plus-sleep-room-care.html"
        )
    }

    fun openSleepTips(view: View) {
        X5WebLauncher.openSleepTips(mContext)
    }

    fun goBackToMain(view: View) {
        Baby2App.backToMain()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the breathing screen is started with code 1. The refreshed data then arrives
        // through commandCallback.
        if (requestCode == 1) {
            sendCommand("GetAIMode")
        }
    }

    /**
     * Every outgoing command passes through here, addressed to Baby2App.productId and
     * Baby2App.deviceName, and is dropped when the online check fails.
     */
    private fun sendCommand(command: String) {
        if (!isDeviceOnline()) return
        TencentIOT.getInstance().sendCmdSync(Baby2App.productId, Baby2App.deviceName, command, 0)
    }

    /**
     * Only commandRequest is handled, and payloads that are not JSON are ignored. Views are not
     * touched here; a message is posted to the main-looper handler, and refreshViews runs there.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(s: String?, bytes: ByteArray?, i: Int) {}

        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2App.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(MSG_REFRESH_VIEW)
            }
        }

        override fun onDeviceMsgArrived(s: String?, bytes: ByteArray?, i: Int) {}

        override fun onInfoSEI(s: String?) {}
    }

    private val handlerCallback = Handler.Callback { msg -> handleMessage(msg) }

    /**
     * Bound to the main looper, so refreshViews runs on the UI thread whichever thread posted the
     * message.
     */
    private val handler: Handler =
        Handler(Looper.getMainLooper(), handlerCallback)

    /**
     * Returning false lets Handler.handleMessage run as well, which does nothing in a plain
     * Handler.
     */
    fun handleMessage(msg: Message): Boolean {
        if (msg.what == MSG_REFRESH_VIEW) {
            cancelRequests()
            refreshViews()
        }
        return false
    }

    fun refreshViews() {
        val baby2Data = Baby2App.data ?: return

        // Only the part of VER before the first slash is compared. For example, "20221117/b" gives
        // 20221117, which is at least the threshold, so the crying row is shown. A part that fails
        // toInt also falls back to showing it.
        val verSource = baby2Data.VER
        val verStr = if (verSource.contains("/")) {
            verSource.substringBefore("/")
        } else {
            verSource
        }

        try {
            cryLayout.visibility = if (verStr.toInt() >= 20221116) View.VISIBLE else View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
            cryLayout.visibility = View.VISIBLE
        }

        // curAIMode "3" matches the SetAIMode,3 command sent by the AI mode button, and selects
        // the in-use text, background and color.
        if (TextUtils.equals("3", baby2Data.curAIMode)) {
            aiModeText.text = resources.getString(R.string.babypro2_setting_sleep_using)
            aiModeText.background = resources.getDrawableForDensity(R.drawable.baby2_smart_using_shape, 0, null)
            aiModeText.setTextColor(resources.getColor(R.color.babypro2_mode_using, null))
        } else {
            aiModeText.text = resources.getString(R.string.babypro2_setting_sleep_use)
            aiModeText.background = resources.getDrawableForDensity(R.drawable.baby2_smart_use_shape, 0, null)
            aiModeText.setTextColor(resources.getColor(R.color.white, null))
        }

        // A reply to SetAIMode refreshes only the crying row and the AI mode button; the remaining
        // rows keep their current state.
        if (TextUtils.equals("SetAIMode", baby2Data.REQUEST_CMD)) {
            return
        }

        val sleepTracking = baby2Data.SLEEP_TRACKING
        val breathing = baby2Data.BE
        val appease = baby2Data.APPEASE
        // Each flag counts as on only when it equals "1"; null or any other value counts as off.
        sleepSwitch.isChecked = TextUtils.equals("1", sleepTracking)
        if (breathText != null) {
            breathText.text = resources.getString(if ("1" == breathing) R.string.baby_have_setting else R.string.baby_not_setting)
        }

        if (TextUtils.equals("1", sleepTracking)) {
            breathLayout.isEnabled = true
            breathTitleText.setTextColor(mContext.resources.getColor(R.color.basis_black, null))
        } else {
            breathLayout.isEnabled = false
            breathTitleText.setTextColor(mContext.resources.getColor(R.color.basis_gray, null))
        }

        val crying = resources.getString(if ("1" == appease) R.string.baby_have_setting else R.string.baby_not_setting)
        if (cryText != null) {
            cryText.text = if (TextUtils.isEmpty(crying)) "" else crying
        }

        // PT "2" and "1" map to the same labels that onPtzTraceSelected sets; any other value,
        // null included, shows the closed label.
        if (TextUtils.equals("2", baby2Data.PT)) {
            ptzText.text = mContext.resources.getString(R.string.baby_monitor_baby)
        } else if (TextUtils.equals("1", baby2Data.PT)) {
            ptzText.text = mContext.resources.getString(R.string.baby_monitor_pedestrian)
        } else {
            ptzText.text = mContext.resources.getString(R.string.baby_setting_sens_close)
        }
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        // Drops queued refresh messages, so a reply received before pausing does not redraw a
        // paused screen.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this)
        // The callback is registered before the two requests below are sent, so their replies are
        // delivered to this screen.
        TencentIOT.getInstance().registerCallback(commandCallback)
        deviceId = Baby2App.deviceId
        sendCommand("AIModePage,3")
        sendCommand("GetAIMode")
        attachRequests()
    }

    companion object {
        /**
         * Message code used only between commandCallback and handleMessage.
         */
        private const val MSG_REFRESH_VIEW = 99
    }
}
