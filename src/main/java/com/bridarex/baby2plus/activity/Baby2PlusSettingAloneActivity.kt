/*
 * Shows and edits a monitoring device's settings: sleep tracking, breathing alerts, crying
 * soothing, camera-head tracking and the active AI mode. On resume the screen registers
 * commandCallback with TencentIOT and sends its opening commands. Each JSON reply is stored in
 * Baby2PlusApp, and message 99 is posted to a main-looper Handler whose callback redraws the views
 * from Baby2PlusApp.data through updateViews. User taps send plain text commands through
 * sendCommand, and some of them change a label right away, before any reply. onPause unregisters
 * the callback and clears pending messages, so replies arriving while paused do not touch the
 * views.
 */
package com.bridarex.baby2plus.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT

class Baby2PlusSettingAloneActivity : BaseActivity2() {
    private var sleepSwitch: SwitchCompat? = null
    private var cryStatusText: TextView? = null
    private var ptzStatusText: TextView? = null
    private var breathStatusText: TextView? = null
    private var usingText: TextView? = null
    private var breathTitleText: TextView? = null
    private var deviceId: String? = null
    private var cryLayout: RelativeLayout? = null
    private var ptzTraceLayout: RelativeLayout? = null
    private var breathLayout: RelativeLayout? = null
    /**
     * Only commandRequest does any work; the other three callbacks are empty. View changes are not
     * made here but are handed to handler, which runs them on the main looper.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(deviceId: String, cmd: String) {
            if (JsonUtil.isJsonString(cmd)) {
                Baby2PlusApp.updateDeviceData(cmd)
                // Save the reply before posting 99, so that updateViews on the main looper reads
                // it through Baby2PlusApp.data. Commands that fail JsonUtil.isJsonString are
                // dropped and never refresh the screen.
                handler.sendEmptyMessage(99)
            }
        }

        override fun avDataRecvHandle(deviceId: String?, encryptedData: ByteArray?, encryptedLen: Int) {}
        override fun onDeviceMsgArrived(productId: String?, message: ByteArray?, length: Int) {}
        override fun onInfoSEI(json: String?) {}
    }

    // Message 99: a device reply arrived, refresh the settings shown
    private val messageCallback = Handler.Callback { msg ->
        if (msg.what == 99) {
            cancelRequests()
            updateViews()
        }
        // Returning false lets the Handler also call its own handleMessage, which this plain
        // Handler does not override.
        false
    }

    /**
     * Properties are initialized in declaration order, so messageCallback must stay above this
     * line; otherwise it would still be null when the Handler is built.
     */
    private val handler = Handler(Looper.getMainLooper(), messageCallback)

    override fun getLayoutId(): Int = R.layout.baby2plus_activity_alone_setting

    override fun onLayoutInit() {
        super.onLayoutInit()

        val titleLayout = findViewById<TitleLayout>(R.id.tl_setting)
        // The left title button closes the screen, and the right one opens the sleep-room help
        // page.
        titleLayout.setOnLeftViewClickListener(TitleLayout.OnLeftViewClickListener { this.onBackClick(it) })
        titleLayout.setOnRightViewClickListener(TitleLayout.OnRightViewClickListener { this.openSleepRoomHelp(it) })

        cryLayout = findViewById(R.id.rl_cry)
        cryStatusText = findViewById(R.id.tv_cry)
        ptzStatusText = findViewById(R.id.tv_ptz)
        ptzTraceLayout = findViewById(R.id.rl_ptz_trace)
        sleepSwitch = findViewById(R.id.switch_btn_sleep)
        breathLayout = findViewById(R.id.rl_breath)
        breathStatusText = findViewById(R.id.tv_breath)
        breathTitleText = findViewById(R.id.tv_breath_title)
        usingText = findViewById(R.id.using)

        val tvSleepTips = findViewById<TextView>(R.id.tv_sleep_tips)
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the paint's existing flags and adds the underline.
        tvSleepTips.paint.flags = tvSleepTips.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        tvSleepTips.setOnClickListener { this.openSleepTips(it) }

        findViewById<TextView>(R.id.backToMain).setOnClickListener { this.goToMain(it) }

        Baby2PlusApp.setCurrentActivity(this)
        // Must run after the findViewById calls above, because bindClickListeners dereferences
        // those views with !!.
        bindClickListeners()
    }

    private fun bindClickListeners() {
        cryLayout!!.setOnClickListener { openCryingCalming(it) }
        breathLayout!!.setOnClickListener { openBreathSetting(it) }
        ptzTraceLayout!!.setOnClickListener { showPtzTraceDialog(it) }
        sleepSwitch!!.setOnClickListener { onSleepSwitchClick(it) }
        usingText!!.setOnClickListener { onAiModeClick(it) }
    }

    private fun openCryingCalming(view: View) {
        ActivityNavigator.startActivity(this, Baby2PlusCryingCalmingActivity::class.java, null)
    }

    private fun openBreathSetting(view: View) {
        // The breathing state is read back from the label text. It counts as open only when the
        // label equals baby_have_setting, which updateViews sets when BE is "1".
        val currentState = breathStatusText!!.text.toString()
        val isBreathingModeOpen = currentState == resources.getString(R.string.baby_have_setting)
        val breathBundle = Bundle()
        breathBundle.putBoolean("isBreathOpen", isBreathingModeOpen)
        // Request code 1 is the one onActivityResult checks to ask for a refresh on return.
        ActivityNavigator.startActivityForResult(this, Baby2PlusSleepBreathingActivity::class.java, breathBundle, 1)
    }

    private fun showPtzTraceDialog(view: View) {
        if (!isDeviceOnline()) {
            ToastUtil.showDefault(this, resources.getString(R.string.device_not_online_tips))
            return
        }
        val choiceDialog = DialogFactory.getInstance()
        // The three options map to items 1 to 3 in onPtzTraceSelected. The current label text is
        // passed along with them.
        choiceDialog.createThreeItemDialog(
            this.mContext,
            this.mContext.resources.getString(R.string.babypro2_breath_PTZ_trace),
            this.mContext.resources.getString(R.string.baby_monitor_baby),
            this.mContext.resources.getString(R.string.baby_monitor_pedestrian),
            this.mContext.resources.getString(R.string.baby_setting_sens_close),
            "",
            "",
            "",
            ptzStatusText!!.text.toString(),
            this.resources.getString(R.string.Cancel),
            this.resources.getString(R.string.common_dialog_save)
        ) { dialog, which -> onPtzTraceSelected(dialog, which) }.show()
    }

    private fun onPtzTraceSelected(dialog: Dialog, which: Int) {
        // Dialog items and device codes run in opposite order. Item 1 (baby) sends 2, item 2
        // (pedestrian) sends 1 and item 3 (off) sends 0, matching the PT values that updateViews
        // decodes. Any other index only dismisses the dialog. The label is set before any reply
        // arrives.
        when (which) {
            1 -> {
                ptzStatusText!!.text = this.mContext.resources.getString(R.string.baby_monitor_baby)
                sendCommand("PTZ_TRACK,2")
            }

            2 -> {
                ptzStatusText!!.text = this.mContext.resources.getString(R.string.baby_monitor_pedestrian)
                sendCommand("PTZ_TRACK,1")
            }

            3 -> {
                ptzStatusText!!.text = this.mContext.resources.getString(R.string.baby_setting_sens_close)
                sendCommand("PTZ_TRACK,0")
            }
        }
        dialog.dismiss()
    }

    private fun onSleepSwitchClick(view: View) {
        if (!isDeviceOnline()) {
            if (sleepSwitch!!.isChecked) {
                sleepSwitch!!.isChecked = false
                breathLayout!!.isEnabled = false
                breathTitleText!!.setTextColor(this.mContext.resources.getColor(R.color.basis_black, null))
            } else {
                sleepSwitch!!.isChecked = true
                breathLayout!!.isEnabled = true
                breathTitleText!!.setTextColor(this.mContext.resources.getColor(R.color.basis_gray, null))
            }
            ToastUtil.showDefault(this, resources.getString(R.string.device_not_online_tips))
            return
        }

        // The switch has already toggled when the click fires, so isChecked holds the new state.
        // Checked sends SLEEP_TRACKING,1 and enables the breathing row with a black title.
        // Unchecked sends 0 and greys the row out.
        if (sleepSwitch!!.isChecked) {
            sendCommand("SLEEP_TRACKING,1")
            breathLayout!!.isEnabled = true
            breathTitleText!!.setTextColor(this.mContext.resources.getColor(R.color.basis_black, null))
        } else {
            sendCommand("SLEEP_TRACKING,0")
            breathLayout!!.isEnabled = false
            breathTitleText!!.setTextColor(this.mContext.resources.getColor(R.color.basis_gray, null))
        }
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        // Passing null removes every pending message and callback, so a queued 99 cannot redraw
        // the views after the pause.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        Baby2PlusApp.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
        deviceId = Baby2PlusApp.deviceId
        // The views fill in only when a reply comes back through commandCallback. Nothing is drawn
        // from stored data at this point.
        sendCommand("AIModePage,3")
        sendCommand("GetAIMode")
        attachRequests()
    }

    private fun updateViews() {
        // Returns without changing anything while no reply has been stored.
        val data = Baby2PlusApp.data ?: return

        // VER may carry a suffix after a slash, and only the part before the first slash is
        // parsed. For example, "20221116/x" gives 20221116, which meets the threshold, so the
        // crying row shows. "20221115" hides it.
        var version = data.VER
        if (version.contains("/")) {
            version = version.substringBefore("/")
        }
        try {
            val verNum = Integer.parseInt(version)
            cryLayout!!.visibility =
                if (verNum >= 20221116) View.VISIBLE else View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
            cryLayout!!.visibility = View.VISIBLE
        }

        // Mode "3" is the same value that onAiModeClick sends with SetAIMode,3. When it is active,
        // the button shows the in-use text, background and colour.
        if (TextUtils.equals("3", data.curAIMode)) {
            usingText!!.text = resources.getString(R.string.babypro2_setting_sleep_using)
            usingText!!.background = resources.getDrawableForDensity(R.drawable.baby2plus_smart_using_shape, 0, null)
            usingText!!.setTextColor(resources.getColor(R.color.baby2plus_mode_using, null))
        } else {
            usingText!!.text = resources.getString(R.string.babypro2_setting_sleep_use)
            usingText!!.background = resources.getDrawableForDensity(R.drawable.baby2plus_smart_use_shape, 0, null)
            usingText!!.setTextColor(resources.getColor(R.color.white, null))
        }

        // After a SetAIMode reply, only the mode button above is refreshed. The other settings
        // keep whatever they last showed.
        if (TextUtils.equals("SetAIMode", data.REQUEST_CMD)) {
            return
        }

        val sleepTracking = data.SLEEP_TRACKING
        val breathState = data.BE
        val crySetting = data.APPEASE

        // Only the exact string "1" counts as on. A null or any other value turns the switch off
        // and disables the breathing row.
        sleepSwitch!!.isChecked = TextUtils.equals("1", sleepTracking)

        breathStatusText?.text = if ("1" == breathState) {
            resources.getString(R.string.baby_have_setting)
        } else {
            resources.getString(R.string.baby_not_setting)
        }

        if (TextUtils.equals("1", sleepTracking)) {
            breathLayout!!.isEnabled = true
            breathTitleText!!.setTextColor(this.mContext.resources.getColor(R.color.basis_black, null))
        } else {
            breathLayout!!.isEnabled = false
            breathTitleText!!.setTextColor(this.mContext.resources.getColor(R.color.basis_gray, null))
        }

        // APPEASE and BE use the same rule: only "1" shows baby_have_setting, and anything else,
        // null included, shows baby_not_setting.
        val cryStatus = if ("1" == crySetting) {
            resources.getString(R.string.baby_have_setting)
        } else {
            resources.getString(R.string.baby_not_setting)
        }
        cryStatusText?.text = if (TextUtils.isEmpty(cryStatus)) "" else cryStatus

        // PT uses the same codes as the PTZ_TRACK commands: "2" is baby, "1" is pedestrian, and
        // anything else, null included, shows off.
        when {
            TextUtils.equals("2", data.PT) ->
                ptzStatusText!!.text = this.mContext.resources.getString(R.string.baby_monitor_baby)
            TextUtils.equals("1", data.PT) ->
                ptzStatusText!!.text = this.mContext.resources.getString(R.string.baby_monitor_pedestrian)
            else ->
                ptzStatusText!!.text = this.mContext.resources.getString(R.string.baby_setting_sens_close)
        }
    }

    private fun onAiModeClick(view: View) {
        // The button is not changed here. It redraws from curAIMode when a reply arrives through
        // commandCallback.
        sendCommand("SetAIMode,3")
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun openSleepRoomHelp(view: View) {
        // Opens a fixed help page in the X5 web view.
        X5WebLauncher.openUrl(this, "https://www.app-vendor.example/baby-plus-app/baby-plus-sleep-room-care.html")
    }

    private fun openSleepTips(view: View) {
        X5WebLauncher.openSleepTips(this.mContext)
    }

    private fun isDeviceOnline(): Boolean {
        return true
    }

    private fun sendCommand(cmd: String) {
        if (!isDeviceOnline()) {
            return
        }
        // Each command is a plain comma-separated string such as "PTZ_TRACK,2". It is addressed by
        // Baby2PlusApp.productId and deviceName, with 0 as the last argument.
        TencentIOT.getInstance().sendCmdSync(Baby2PlusApp.productId, Baby2PlusApp.deviceName, cmd, 0)
    }

    private fun goToMain(view: View) {
        // This screen is not finished here; anything that follows is left to
        // Baby2PlusApp.disconnect.
        Baby2PlusApp.disconnect()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On return from the breathing screen, GetAIMode is sent for any result code, so the
        // labels refresh from the device's next reply instead of from the child screen's result.
        if (requestCode == 1) {
            sendCommand("GetAIMode")
        }
    }
}
