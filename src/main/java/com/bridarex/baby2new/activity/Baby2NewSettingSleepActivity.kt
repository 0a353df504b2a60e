/*
 * Shows the sleep-care settings page of the connected device and keeps it in step with the
 * device's replies. On each resume the page registers a TencentIOT command callback and asks for
 * page and AI-mode status. Each JSON reply is stored with Baby2NewApp.updateDeviceData, then
 * message 99 goes to a main-looper handler, which calls refreshViews to redraw every row from
 * Baby2NewApp.data. Row taps open other activities, and the PTZ tracking switch sends PTZ_TRACK
 * commands, asking for confirmation first when it is turned on. onPause unregisters the callback
 * and drops queued messages, so replies that arrive while the page is paused never reach the
 * views.
 */
package com.bridarex.baby2new.activity

import android.app.Dialog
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
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT
import listener.DialogActionListener

class Baby2NewSettingSleepActivity : BaseActivity2() {
    private var cryLayout: RelativeLayout? = null
    private var fenceLayout: RelativeLayout? = null
    private var sleepCheckLayout: RelativeLayout? = null
    private var rppLayout: RelativeLayout? = null
    private var faceCoverLayout: RelativeLayout? = null

    private var cryText: TextView? = null
    private var fenceText: TextView? = null
    private var sleepCheckText: TextView? = null
    private var rppText: TextView? = null
    private var usingView: TextView? = null
    private var faceCoverShow: TextView? = null
    private var sleepDetectionTips: TextView? = null

    private var ptzTraceSwitch: SwitchCompat? = null
    private var modeTips: TextView? = null

    /**
     * Handles the confirmation dialog opened when PTZ tracking is switched on. The switch has
     * already flipped by the time the dialog shows, so cancelling flips it back and confirming
     * sends the matching PTZ_TRACK value. It is a nested class, not an inner class, so it holds
     * the activity explicitly.
     */
    private class PtzTrackDialogListener(
        private val activity: Baby2NewSettingSleepActivity,
    ) : DialogActionListener {
        override fun onCancel(dialog: Dialog) {
            dialog.dismiss()
            activity.ptzTraceSwitch!!.setChecked(!activity.ptzTraceSwitch!!.isChecked())
        }

        override fun onConfirm(dialog: Dialog) {
            // The switch state is read when the user confirms, not when the dialog opened: checked
            // sends PTZ_TRACK,1 and unchecked sends PTZ_TRACK,0.
            if (!activity.ptzTraceSwitch!!.isChecked()) {
                activity.sendCommand("PTZ_TRACK,0")
            } else {
                activity.sendCommand("PTZ_TRACK,1")
            }
            dialog.dismiss()
        }
    }

    /**
     * Only commandRequest does any work. It can run off the main thread, which is why it posts to
     * handler instead of touching views itself.
     */
    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun onDeviceMsgArrived(channelId: String?, data: ByteArray?, offsets: Int) {}
        override fun avDataRecvHandle(s: String?, bs: ByteArray?, i: Int) {}
        override fun onInfoSEI(s: String?) {}
        override fun commandRequest(topic: String, requestCmd: String) {
            // A valid reply updates the cached device data; the views are refreshed on the main thread.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2NewApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }
    }

    /**
     * Returning false lets the Handler go on to its own handleMessage after this callback.
     * cancelRequests, from the base class, runs before the views are redrawn.
     */
    private fun handleSleepMessage(msg: Message): Boolean {
        if (msg.what == 99) {
            cancelRequests()
            refreshViews()
        }

        return false
    }

    private fun canSendCommand(): Boolean {
        return true
    }

    /**
     * Must run after onLayoutInit has looked up the views, because every field is dereferenced
     * with !! and a null would throw.
     */
    private fun bindClickListeners() {
        cryLayout!!.setOnClickListener({ v -> onCryCalmingClicked(v) })
        fenceLayout!!.setOnClickListener({ v -> onFenceClicked(v) })
        sleepCheckLayout!!.setOnClickListener({ v -> onSleepDetectionClicked(v) })
        faceCoverLayout!!.setOnClickListener({ v -> onFaceCoverClicked(v) })
        rppLayout!!.setOnClickListener({ v -> onRppClicked(v) })
        ptzTraceSwitch!!.setOnClickListener({ v -> onPtzTraceClicked(v) })
        usingView!!.setOnClickListener({ v -> onAiModeClicked(v) })
    }

    /**
     * The device's reply comes back through commandRequest, and refreshViews then shows the
     * "using" style once curAIMode equals "0".
     */
    private fun onAiModeClicked(v: View) {
        sendCommand("SetAIMode,0")
    }

    private fun onCryCalmingClicked(v: View) {
        ActivityNavigator.startActivity(this, Baby2NewCryingCalmingActivity::class.java, null)
    }

    /**
     * Nothing opens until device data has been cached by at least one reply. The fence screen gets
     * mode "0" in its bundle.
     */
    private fun onFenceClicked(v: View) {
        if (Baby2NewApp.data == null) {
            return
        }

        val bundle = Bundle()
        bundle.putString("mode", "0")
        ActivityNavigator.startActivity(this, Baby2NewVirtualFenceActivity::class.java, bundle)
    }

    private fun onSleepDetectionClicked(v: View) {
        ActivityNavigator.startActivity(this, Baby2NewSleepDetectionActivity::class.java, null)
    }

    private fun onFaceCoverClicked(v: View) {
        ActivityNavigator.startActivity(this, Baby2NewFaceDetectionActivity::class.java, null)
    }

    private fun onRppClicked(v: View) {
        ActivityNavigator.startActivity(this, Baby2NewRegionalPrivacyProtectionActivity::class.java, null)
    }

    /**
     * SwitchCompat toggles itself before the click listener runs, so isChecked is already the new
     * state. Turning tracking on opens a persistent confirmation dialog, while turning it off
     * sends PTZ_TRACK,0 at once.
     */
    private fun onPtzTraceClicked(v: View) {
        if (canSendCommand()) {
            if (ptzTraceSwitch!!.isChecked()) {
                CommonDialog.getOrCreate(this)
                    .setContent(resources.getString(R.string.babypro2_setting_open_ptz_tips))
                    .setCancelText(resources.getString(R.string.Cancel))
                    .setConfirmText(resources.getString(R.string.baby_ai_open_sure))
                    .setPersistent(true)
                    .setListener(PtzTrackDialogListener(this))
                    .show()
            } else {
                sendCommand("PTZ_TRACK,0")
            }
        } else {
            // When no command can be sent, the automatic toggle is undone so the switch keeps
            // showing the device's last known state.
            ptzTraceSwitch!!.setChecked(!ptzTraceSwitch!!.isChecked())
            ToastUtil.showDefault(this, resources.getString(R.string.device_not_online_tips))
        }
    }

    private fun onBackClicked(v: View) {
        finish()
    }

    private fun onHelpClicked(v: View) {
        X5WebLauncher.openUrl(this, "https://www.app-vendor.example/baby-plus-app/baby-plus-sleep-care.html")
    }

    private fun onSleepTipsClicked(v: View) {
        X5WebLauncher.openSleepTips(currentActivity)
    }

    private fun onBackToMainClicked(v: View) {
        Baby2NewApp.backToMain()
    }

    /**
     * Sends the command with sendCmdSync, using the product id and device name cached in
     * Baby2NewApp. Any result comes back through commandCallback, not through a return value.
     */
    private fun sendCommand(command: String) {
        if (!canSendCommand()) {
            return
        }

        TencentIOT.getInstance().sendCmdSync(
            Baby2NewApp.productId,
            Baby2NewApp.deviceName,
            command,
            0
        )
    }

    /**
     * Does nothing until device data exists. The AI-mode button is always updated first: curAIMode
     * "0" shows the "using" text, shape and colour, and any other value, null included, shows the
     * "use" style in white. A reply whose REQUEST_CMD is SetAIMode stops after that button, so
     * every other row keeps its previous text.
     */
    private fun refreshViews() {
        val data = Baby2NewApp.data ?: return
        val isUsing: Boolean = "0" == data.curAIMode
        if (isUsing) {
            usingView!!.setText(resources.getString(R.string.babypro2_setting_sleep_using))
            usingView!!.setBackground(
                resources.getDrawableForDensity(
                    R.drawable.baby2new_smart_using_shape,
                    0,
                    null
                )
            )
            usingView!!.setTextColor(resources.getColor(R.color.babypro2_mode_using, null))
        } else {
            usingView!!.setText(resources.getString(R.string.babypro2_setting_sleep_use))
            usingView!!.setBackground(
                resources.getDrawableForDensity(
                    R.drawable.baby2new_smart_use_shape,
                    0,
                    null
                )
            )
            usingView!!.setTextColor(resources.getColor(R.color.white, null))
        }
        if ("SetAIMode" == data.REQUEST_CMD) {
            return
        }

        val fenceStatus: String? = data.FENCE
        val rppStatus: String? = data.MOS_ENABLE
        val sleepStatus: String? = data.SLEEP_TRACKING
        val cryStatus: String? = data.APPEASE
        // Each feature row follows the same rule: exactly "1" shows "have setting", and any other
        // value, null included, shows "not setting". For example, FENCE "1" with APPEASE "0" gives
        // a set fence row and an unset cry row.
        var fencet: String? = if ("1" == fenceStatus)
            resources.getString(R.string.baby_have_setting)
        else
            resources.getString(R.string.baby_not_setting)
        val rppt: String =
            if (("1" == rppStatus)) resources.getString(R.string.baby_have_setting) else resources.getString(
                R.string.baby_not_setting
            )

        // This guards against an empty resource string. Whatever happens, the row gets "" rather
        // than an empty or null value.
        if (TextUtils.isEmpty(fencet)) {
            fencet = ""
        }
        fenceText?.setText(fencet)
        rppText?.setText(if (TextUtils.isEmpty(rppt)) "" else rppt)

        val sleept: String = if ("1" == sleepStatus)
            resources.getString(R.string.baby_have_setting)
        else
            resources.getString(R.string.baby_not_setting)

        sleepCheckText?.setText(if (TextUtils.isEmpty(sleept)) "" else sleept)
        val cryt: String =
            if (("1" == cryStatus)) resources.getString(R.string.baby_have_setting) else resources.getString(
                R.string.baby_not_setting
            )
        cryText?.setText(if (TextUtils.isEmpty(cryt)) "" else cryt)

        // TextUtils.equals treats a null PT as unequal, so the switch turns off when PT is
        // missing.
        val switchOn = TextUtils.equals("1", data.PT)
        ptzTraceSwitch!!.setChecked(switchOn)
        // A non-empty BLOCK_MODE shows both the face-cover row and the mode tips, and also
        // switches the sleep-detection tip to the deep-sleep text below.
        faceCoverLayout?.setVisibility(if (data.BLOCK_MODE.length > 0) View.VISIBLE else View.GONE)

        modeTips?.setVisibility(if (data.BLOCK_MODE.length > 0) View.VISIBLE else View.GONE)

        if (data.BLOCK_MODE.length == 0) {
            sleepDetectionTips?.setText(getString(R.string.babypro2_setting_open_sleep))
        } else {
            sleepDetectionTips?.setText(getString(R.string.set_deep_sleep_tips))
        }

        // BLOCK_MODE "0" shows always-monitor. BLOCK_MODE "1" shows sleep-monitor only while
        // SLEEP_TRACKING is "1", and otherwise shows invalid in red. Any other value leaves
        // faceCoverShow as it was from the last refresh.
        if ("0" == data.BLOCK_MODE) {
            faceCoverShow?.setText(getString(R.string.always_monitor))
            faceCoverShow?.setTextColor(getColor(R.color.basis_gray))
        } else if ("1" == data.BLOCK_MODE) {
            if ("1" == data.SLEEP_TRACKING) {
                faceCoverShow?.setText(getString(R.string.sleep_monitor))
                faceCoverShow?.setTextColor(getColor(R.color.basis_gray))
            } else {
                faceCoverShow?.setText(getString(R.string.invalid))
                faceCoverShow?.setTextColor(getColor(R.color.doorbell_red))
            }
        }

        // This runs last, so BLOCK_TYPE "0" overrides the text set above. For example, BLOCK_MODE
        // "1", SLEEP_TRACKING "0" and BLOCK_TYPE "0" end as the sensitivity-closed text in gray,
        // not invalid in red.
        if ("0" == data.BLOCK_TYPE) {
            faceCoverShow?.setText(getString(R.string.baby_setting_sens_close))
            faceCoverShow?.setTextColor(getColor(R.color.basis_gray))
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.baby2new_activity_sleep_setting
    }

    /**
     * Looks up every view before bindClickListeners runs, since that method dereferences the
     * fields with !!. The page is also registered with Baby2NewApp.addActivity.
     */
    override fun onLayoutInit() {
        super.onLayoutInit()

        val titleLayout = findViewById<TitleLayout>(R.id.tl_setting)
        titleLayout.setOnLeftViewClickListener { v -> onBackClicked(v) }
        titleLayout.setOnRightViewClickListener { v -> onHelpClicked(v) }

        cryLayout = findViewById<RelativeLayout?>(R.id.rl_cry)
        cryText = findViewById<TextView?>(R.id.tv_cry)
        ptzTraceSwitch = findViewById<SwitchCompat?>(R.id.switch_ptz_trace)
        fenceLayout = findViewById<RelativeLayout?>(R.id.rl_fence)
        fenceText = findViewById<TextView?>(R.id.tv_fence)
        sleepCheckLayout = findViewById<RelativeLayout?>(R.id.rl_sleep_check_new)
        sleepCheckText = findViewById<TextView?>(R.id.tv_sleep_check_new)

        faceCoverLayout = findViewById<RelativeLayout?>(R.id.faceCoverLayout)
        faceCoverShow = findViewById<TextView?>(R.id.faceCoverShow)
        sleepDetectionTips = findViewById<TextView>(R.id.sleepDetectionTips)

        rppLayout = findViewById<RelativeLayout?>(R.id.rl_rpp)
        rppText = findViewById<TextView?>(R.id.tv_rpp)
        usingView = findViewById<TextView?>(R.id.using)

        modeTips = findViewById<TextView>(R.id.modeTips)
        val tipsView = findViewById<TextView>(R.id.tv_sleep_tips)
        tipsView.setOnClickListener { v -> onSleepTipsClicked(v) }
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the paint's existing flags while underlining the
        // tips link.
        tipsView.getPaint().setFlags(tipsView.getPaint().getFlags() or Paint.UNDERLINE_TEXT_FLAG)

        findViewById<TextView>(R.id.backToMain).setOnClickListener { v -> onBackToMainClicked(v) }

        Baby2NewApp.addActivity(this)

        bindClickListeners()
    }

    /**
     * Unregistering here, and clearing queued messages, means a reply or a pending 99 cannot
     * refresh the views while the page is in the background.
     */
    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The callback is registered before the two commands are sent, so their replies cannot arrive
     * before anything is listening. This runs on every resume, so returning from a sub-page asks
     * the device for fresh status.
     */
    override fun onResume() {
        super.onResume()
        Baby2NewApp.setCurrentActivity(this)
        attachRequests()

        TencentIOT.getInstance().registerCallback(commandCallback)

        sendCommand("AIModePage,0")

        sendCommand("GetAIMode")
    }

    val messageCallback: Handler.Callback = Handler.Callback { msg -> handleSleepMessage(msg) }

    /**
     * Bound to the main looper, so refreshViews always runs on the UI thread. It is declared after
     * commandCallback, but it is only used once the callback fires, which can happen only after
     * onResume has registered it.
     */
    val handler: Handler = Handler(Looper.getMainLooper(), messageCallback)
}
