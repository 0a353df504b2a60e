/*
 * Lets the user switch a baby monitor's sleep tracking on or off, choose a movement-notification
 * sensitivity and open face detection setup, sending each choice to the device as a text command
 * through TencentIOT. onResume registers commandCallback and sends GetAIMode. When the callback
 * receives a JSON string, it stores it through Baby4App.updateDeviceData, and refreshViews then
 * redraws the switch, the sensitivity label and the face rows from Baby4App.data on the main
 * thread. onPause unregisters the callback, so device updates reach the views only while the
 * screen is in the foreground. Clicks restyle the rows at once and send commands such as
 * SLEEP_TRACKING, BABY_MOVING_NOTIFY and SET_SLEEP_TRACK_SENSE, and returning from the face
 * detection screen sends GetAIMode again.
 */
package com.bridarex.baby4.activity

import android.app.Dialog
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.SensitivityBean
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.util.GuidanceSpanHelper
import com.bridarex.tencent_iot.TencentIOT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listener.DialogActionListener

class Baby4SleepDetectionActivity : BaseActivity2() {

    /**
     * The view fields stay null until onLayoutInit assigns them; the click, dialog and refresh
     * code dereferences them with !!, so that code must only run after layout setup.
     */
    private var detectionSwitch: SwitchCompat? = null
    private var sensitivityLayout: RelativeLayout? = null
    private var sleepFaceLayout: RelativeLayout? = null
    private var sensitivityText: TextView? = null
    private var sleepFaceText: TextView? = null
    private var babyEventText: TextView? = null
    private var faceDetectText: TextView? = null
    private var sleepTipsText: TextView? = null
    private var launcher: ActivityResultLauncher<Intent>? = null

    /**
     * The order here is the contract with the sensitivity dialog: the index it reports is a
     * position in this list, so 0 is high, 1 medium, 2 low and 3 the option that closes
     * notifications.
     */
    private val sensitivityList = mutableListOf<SensitivityBean>()

    override fun getLayoutId(): Int = R.layout.baby4_activity_sleep_detection

    override fun onPostInit() {
        super.onPostInit()
        // The list is cleared before it is filled, so a repeated call does not append a second set
        // of options and shift the indices the dialog reports.
        sensitivityList.clear()
        val high = SensitivityBean(getString(R.string.doorbell_setting_high_sensitivity), getString(R.string.baby_setting_two_meter))
        val medium = SensitivityBean(getString(R.string.doorbell_setting_medium_sensitivity), getString(R.string.baby_setting_five_meter))
        val low = SensitivityBean(getString(R.string.doorbell_setting_low_sensitivity), getString(R.string.baby_setting_ten_meter))
        val gone = SensitivityBean(getString(R.string.baby_setting_sens_close), getString(R.string.baby_setting_sens_close_tips))
        sensitivityList.add(high)
        sensitivityList.add(medium)
        sensitivityList.add(low)
        sensitivityList.add(gone)
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.color_F7)
            .navigationBarDarkIcon(true)
            .init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        // The launcher is registered during setup, because the Activity Result API requires
        // registration before the activity is started. The result code is ignored: any return from
        // the face detection screen sends GetAIMode.
        launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            sendCommand("GetAIMode")
        }
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        detectionSwitch = findViewById(R.id.switch_btn_sleep)
        faceDetectText = findViewById(R.id.tv_face_detect)
        babyEventText = findViewById(R.id.tv_baby_event)
        sensitivityLayout = findViewById(R.id.rl_sensitivity)
        sensitivityText = findViewById(R.id.tv_sensitivity)
        sleepFaceText = findViewById(R.id.tv_sleep_face)
        sleepFaceLayout = findViewById(R.id.rl_sleep_face)
        sleepTipsText = findViewById(R.id.sleepDetectionTips)
        detectionSwitch?.setOnClickListener(this)
        sensitivityLayout?.setOnClickListener(this)
        sleepFaceLayout?.setOnClickListener(this)
        titleLayout.setOnClickListener(this)
        findViewById<TextView>(R.id.backToMain).setOnClickListener {
            Baby4App.backToMain()
        }
        val guidance = findViewById<LinearLayout>(R.id.guidanceLayout)
        GuidanceSpanHelper.bind(this, guidance)
        Baby4App.addActivity(this)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.titleLayout -> finish()
            R.id.switch_btn_sleep -> {
                // When offline, the click has already flipped the switch. Here it is flipped back,
                // and the dependent rows are enabled or greyed to match, before the toast is
                // shown.
                if (!isDeviceOnline()) {
                    if (detectionSwitch!!.isChecked) {
                        detectionSwitch!!.isChecked = false
                        sensitivityLayout!!.isEnabled = false
                        babyEventText!!.setTextColor(getColorCompat(R.color.basis_gray))
                        sensitivityText!!.setTextColor(getColorCompat(R.color.basis_gray))
                        sleepFaceLayout!!.isEnabled = false
                        sleepFaceText!!.setTextColor(getColorCompat(R.color.basis_gray))
                    } else if (!detectionSwitch!!.isChecked) {
                        detectionSwitch!!.isChecked = true
                        sensitivityLayout!!.isEnabled = true
                        babyEventText!!.setTextColor(getColorCompat(R.color.basis_black))
                        sensitivityText!!.setTextColor(getColorCompat(R.color.basis_black))
                        sleepFaceLayout!!.isEnabled = true
                        sleepFaceText!!.setTextColor(getColorCompat(R.color.basis_black))
                    }
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                    return
                }
                // The switch has already toggled when the click arrives: unchecked means turning tracking off
                if (!detectionSwitch!!.isChecked) {
                    // If BLOCK_MODE is "1", switching off waits for confirmation. The switch stays
                    // unchecked while the dialog is open, and its cancel path checks it again.
                    if (Baby4App.data != null && Baby4App.data!!.BLOCK_MODE == "1") {
                        showCloseFaceCoverDialog()
                        return
                    }
                    setSleepTracking(false)
                } else {
                    setSleepTracking(true)
                }
            }
            R.id.rl_sleep_face -> {
                if (!isDeviceOnline()) {
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                    return
                }
                val intent = Intent(this, Baby4FaceDetectionActivity::class.java)
                launcher?.launch(intent)
            }
            R.id.rl_sensitivity -> {
                // A label that contains the close text is reduced to exactly that text; any other
                // label is passed unchanged as the dialog's current choice.
                val current = if (sensitivityText!!.text.toString().contains(resources.getString(R.string.baby_setting_sens_close))) {
                    resources.getString(R.string.baby_setting_sens_close)
                } else {
                    sensitivityText!!.text.toString()
                }
                val dialog = DialogFactory.getInstance().createSensitivityDialog(
                    this,
                    resources.getString(R.string.baby_msg_baby_event_reminder),
                    sensitivityList,
                    current,
                    resources.getString(R.string.Cancel),
                    resources.getString(R.string.remind_light_save)
                ) { dlg, index ->
                    if (isDeviceOnline()) {
                        // The last option switches movement notifications off
                        if (index == 3) {
                            // Index 3 turns movement notifications off and also sets the sense to
                            // 2, the same medium value that refreshViews falls back to. The label
                            // is not changed here; it changes when new device data triggers
                            // refreshViews.
                            sendCommand("BABY_MOVING_NOTIFY,0")
                            sendCommand("SET_SLEEP_TRACK_SENSE,2")
                        } else {
                            applySensitivity(index)
                        }
                    } else {
                        ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                    }
                    // The dialog is dismissed whether or not any command was sent.
                    dlg.dismiss()
                }
                dialog.show()
            }
        }
    }

    /**
     * The sense is sent directly only when the stored MOVING_NOTIFY is "1". Null data, or any
     * other value, routes through a confirmation dialog that first turns notifications on.
     * Example: index 0 with MOVING_NOTIFY "1" sets the high label and sends
     * SET_SLEEP_TRACK_SENSE,3. An index outside 0..2 does nothing.
     */
    private fun applySensitivity(index: Int) {
        val config = Baby4App.data
        if (config != null) {
            if (config.MOVING_NOTIFY == "1") {
                when (index) {
                    0 -> {
                        sensitivityText!!.text = resources.getString(R.string.doorbell_setting_high_sensitivity01)
                        sendCommand("SET_SLEEP_TRACK_SENSE,3")
                    }
                    1 -> {
                        sensitivityText!!.text = resources.getString(R.string.doorbell_setting_medium_sensitivity01)
                        sendCommand("SET_SLEEP_TRACK_SENSE,2")
                    }
                    2 -> {
                        sensitivityText!!.text = resources.getString(R.string.doorbell_setting_low_sensitivity01)
                        sendCommand("SET_SLEEP_TRACK_SENSE,1")
                    }
                }
            } else {
                showOpenSensitivityDialog(index)
            }
        } else {
            showOpenSensitivityDialog(index)
        }
    }

    /**
     * On confirm, BABY_MOVING_NOTIFY,1 is sent before the sense command, so notifications are on
     * when the new level arrives. Cancel sends nothing and leaves the label as it was.
     */
    private fun showOpenSensitivityDialog(index: Int) {
        CommonDialog.getOrCreate(this)
            .setContent(resources.getString(R.string.babypro2_more_event_remind_tips))
            .setCancelText(resources.getString(R.string.Cancel))
            .setConfirmText(resources.getString(R.string.baby_ai_open_sure))
            .setPersistent(false)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    sendCommand("BABY_MOVING_NOTIFY,1")
                    when (index) {
                        0 -> {
                            sensitivityText!!.text = resources.getString(R.string.doorbell_setting_high_sensitivity01)
                            sendCommand("SET_SLEEP_TRACK_SENSE,3")
                        }
                        1 -> {
                            sensitivityText!!.text = resources.getString(R.string.doorbell_setting_medium_sensitivity01)
                            sendCommand("SET_SLEEP_TRACK_SENSE,2")
                        }
                        2 -> {
                            sensitivityText!!.text = resources.getString(R.string.doorbell_setting_low_sensitivity01)
                            sendCommand("SET_SLEEP_TRACK_SENSE,1")
                        }
                    }
                }
            })
            .show()
    }

    /**
     * Every command from this screen targets the device named by Baby4App.productId and
     * Baby4App.deviceName.
     */
    private fun sendCommand(command: String) {
        TencentIOT.instance.sendCmdSync(Baby4App.productId, Baby4App.deviceName, command, 0)
    }

    /**
     * The rows are restyled right after sending, without waiting for the device's reply. A later
     * refreshViews overwrites them from Baby4App.data if the device reports a different
     * SLEEP_TRACKING.
     */
    private fun setSleepTracking(enable: Boolean) {
        sendCommand("SLEEP_TRACKING,${if (enable) "1" else "0"}")
        sensitivityLayout!!.isEnabled = enable
        sleepFaceLayout!!.isEnabled = enable
        val color = if (enable) R.color.basis_black else R.color.basis_gray
        babyEventText!!.setTextColor(getColorCompat(color))
        sleepFaceText!!.setTextColor(getColorCompat(color))
    }

    /**
     * With no device data the method returns early and leaves every view untouched. A
     * SLEEP_TRACKING value other than "1" or "0" also leaves the switch and its rows as they are.
     */
    private fun refreshViews() {
        cancelRequests()
        val config = Baby4App.data ?: return
        // Any non-empty BLOCK_MODE hides the face row and picks the other tip text; only an empty
        // value shows it.
        sleepFaceLayout?.visibility = if (config.BLOCK_MODE.isNotEmpty()) View.GONE else View.VISIBLE
        if (config.BLOCK_MODE.isEmpty()) {
            sleepTipsText?.text = getString(R.string.babypro2_setting_open_sleep)
        } else {
            sleepTipsText?.text = getString(R.string.set_deep_sleep_tips)
        }
        if (config.SLEEP_TRACKING == "1") {
            detectionSwitch!!.isChecked = true
            sensitivityLayout!!.isEnabled = true
            babyEventText!!.setTextColor(getColorCompat(R.color.basis_black))
            sleepFaceLayout!!.isEnabled = true
            sleepFaceText!!.setTextColor(getColorCompat(R.color.basis_black))
        } else if (config.SLEEP_TRACKING == "0") {
            detectionSwitch!!.isChecked = false
            babyEventText!!.setTextColor(getColorCompat(R.color.basis_gray))
            sensitivityLayout!!.isEnabled = false
            sleepFaceLayout!!.isEnabled = false
            sleepFaceText!!.setTextColor(getColorCompat(R.color.basis_gray))
        }
        // MOVING_NOTIFY "0" takes precedence over the sense value. Otherwise the sense maps as "1"
        // to low, "2" to medium and "3" to high, and anything else, for example an empty string,
        // shows medium.
        if (config.MOVING_NOTIFY == "0") {
            sensitivityText!!.text = resources.getString(R.string.baby_setting_sens_closed)
        } else {
            sensitivityText!!.text = when (config.SLEEP_TRACK_SENSE) {
                "1" -> resources.getString(R.string.doorbell_setting_low_sensitivity)
                "2" -> resources.getString(R.string.doorbell_setting_medium_sensitivity)
                "3" -> resources.getString(R.string.doorbell_setting_high_sensitivity)
                else -> resources.getString(R.string.doorbell_setting_medium_sensitivity)
            }
        }
        // Only BLOCK "1" shows the set label; any other value shows the not-set label.
        faceDetectText?.text = resources.getString(if (config.BLOCK == "1") R.string.baby_have_setting else R.string.baby_not_setting)
    }

    private fun showCloseFaceCoverDialog() {
        CommonDialog.getOrCreate(this)
            .setContentWithGravity(getString(R.string.face_cover_close_warn), getColorCompat(R.color.basis_black), Gravity.START)
            .setCancelText(getString(R.string.Cancel))
            .setConfirmTextAndColor(getString(R.string.baby_ai_close_sure), getColorCompat(R.color.doorbell_red))
            .setPersistent(false)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    // The click had already unchecked the switch. Since nothing was sent, cancel
                    // checks it again so the switch matches the device.
                    detectionSwitch?.isChecked = true
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    // Confirm goes through setSleepTracking(false), so the command is sent and the
                    // rows are greyed exactly as on the plain switch-off path.
                    setSleepTracking(false)
                    dialog.dismiss()
                }
            })
            .show()
    }

    /**
     * Only commandRequest acts; the other callbacks are empty. A request that is not a JSON string
     * is ignored. The data is stored on the thread that calls the callback, while refreshViews is
     * posted to Dispatchers.Main through lifecycleScope, because it touches views.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(deviceId: String?) {}
        override fun onDeviceMsgArrived(id: String?, payload: ByteArray?, len: Int) {}
        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {}
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby4App.updateDeviceData(requestCmd)
                lifecycleScope.launch(Dispatchers.Main) {
                    refreshViews()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here pairs with the registration in onResume, so no device update reaches
        // this activity while it is paused.
        TencentIOT.instance.unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        Baby4App.setCurrentActivity(this)
        attachRequests()
        // The callback is registered before GetAIMode is sent, so a command request that arrives
        // in response is not missed.
        TencentIOT.instance.registerCallback(commandCallback)
        sendCommand("GetAIMode")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The options are rebuilt by onPostInit, so clearing them here only drops this instance's
        // copies.
        sensitivityList.clear()
    }

    private fun isDeviceOnline(): Boolean = true

    /**
     * Uses Resources.getColor(int, Theme) with a null theme, resolved through currentActivity
     * rather than this activity.
     */
    private fun getColorCompat(resId: Int): Int =
        currentActivity.resources.getColor(resId, null)
}
