/*
 * Shows and edits a baby monitor's sleep detection settings: a master switch, a movement-reminder
 * sensitivity, and links to the face and breathing setting screens. Each change goes out as a text
 * command through TencentIOT.sendCmdSync, and the affected labels and enabled states are set
 * locally at once. While the screen is resumed, a command callback is registered. Each JSON
 * command it receives updates the shared Baby2PlusApp cache and posts message 99 to a main-looper
 * handler, which redraws the rows from that cache in refreshViews. onResume sends GetAIMode to ask
 * for fresh state, and returning from either child screen sends it again.
 */
package com.bridarex.baby2plus.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.SensitivityBean
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.util.GuidanceSpanHelper
import com.bridarex.tencent_iot.TencentIOT
import listener.DialogActionListener

class Baby2PlusSleepDetectionActivity : BaseActivity2() {
    private var tvFaceDetect: TextView? = null
    private var tvBabyEvent: TextView? = null
    private var tvSleepFace: TextView? = null
    private var tvBreathTitle: TextView? = null
    private var llSensitivity: RelativeLayout? = null
    private var tvSensitivity: TextView? = null
    private var rlSleepFace: RelativeLayout? = null
    private var rlBreath: RelativeLayout? = null
    private var tvBreath: TextView? = null
    private var sleepDetectionTips: TextView? = null
    private var switchBtnSleep: SwitchCompat? = null
    /**
     * The order of this list is a contract with onSensitivityChosen and applySensitivity: dialog
     * position 0 is high, 1 medium, 2 low and 3 close. Reordering the adds in onPostInit would
     * send the wrong SET_SLEEP_TRACK_SENSE value for the chosen row.
     */
    private val sensitivityList = ArrayList<SensitivityBean>()
    /**
     * The Handler is bound to the main looper, so messages posted from the command callback run
     * handleMessage on the UI thread, where the views may be touched.
     */
    private val mHandler = Handler(Looper.getMainLooper()) {
        handleMessage(it)
    }

    override fun onPostInit() {
        super.onPostInit()
        // Clearing first keeps the list at exactly four entries if onPostInit runs again on the
        // same instance.
        sensitivityList.clear()
        // Each entry pairs a level label with its descriptive subtitle; the close entry uses its
        // own tips text as the subtitle.
        val high = SensitivityBean(
            getString(R.string.doorbell_setting_high_sensitivity),
            getString(R.string.baby_setting_two_meter)
        )
        val medium = SensitivityBean(
            getString(R.string.doorbell_setting_medium_sensitivity),
            getString(R.string.baby_setting_five_meter)
        )
        val low = SensitivityBean(
            getString(R.string.doorbell_setting_low_sensitivity),
            getString(R.string.baby_setting_ten_meter)
        )
        val close = SensitivityBean(
            getString(R.string.baby_setting_sens_close),
            getString(R.string.baby_setting_sens_close_tips)
        )
        sensitivityList.apply {
            add(high)
            add(medium)
            add(low)
            add(close)
        }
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

    override fun getLayoutId(): Int {
        return R.layout.baby2plus_activity_sleep_detection
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        switchBtnSleep = findViewById(R.id.switch_btn_sleep)
        tvFaceDetect = findViewById(R.id.tv_face_detect)
        tvBabyEvent = findViewById(R.id.tv_baby_event)
        llSensitivity = findViewById(R.id.rl_sensitivity)
        tvSensitivity = findViewById(R.id.tv_sensitivity)
        tvSleepFace = findViewById(R.id.tv_sleep_face)
        rlSleepFace = findViewById(R.id.rl_sleep_face)
        rlBreath = findViewById(R.id.rl_breath)
        tvBreath = findViewById(R.id.tv_breath)
        tvBreathTitle = findViewById(R.id.tv_breath_title)
        sleepDetectionTips = findViewById(R.id.sleepDetectionTips)
        // These rows and the title use the activity as their click listener, so their taps arrive
        // in onClick and are dispatched by view id there.
        rlSleepFace?.setOnClickListener(this)
        switchBtnSleep?.setOnClickListener(this)
        llSensitivity?.setOnClickListener(this)
        rlBreath?.setOnClickListener(this)
        titleLayout.setOnClickListener(this)
        findViewById<TextView>(R.id.backToMain).setOnClickListener {
            onBackToMainClick(it)
        }
        val guidanceLayout = findViewById<LinearLayout>(R.id.guidanceLayout)
        // GuidanceSpanHelper fills the guidance container with its content; the call needs the
        // layout to be present in baby2plus_activity_sleep_detection.
        GuidanceSpanHelper.bind(this, guidanceLayout!!)
        Baby2PlusApp.addActivity(this)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            // The switch toggles itself before the click listener runs, so isChecked already holds
            // the new state. Unchecked means the user is turning tracking off.
            R.id.switch_btn_sleep -> {
                if (isDeviceOnline()) {
                    if (!switchBtnSleep!!.isChecked) {
                        // When BLOCK_MODE is "1", turning tracking off needs confirmation from the
                        // warning dialog. In every other case, including a null cache, the off
                        // command is sent directly.
                        if (Baby2PlusApp.data != null && Baby2PlusApp.data!!.BLOCK_MODE == "1") {
                            showCloseWarnDialog()
                        } else {
                            updateSleepTracking(false)
                        }
                    } else {
                        updateSleepTracking(true)
                    }
                } else {
                    if (switchBtnSleep!!.isChecked) {
                        switchBtnSleep!!.isChecked = false
                        llSensitivity!!.isEnabled = false
                        rlBreath!!.isEnabled = false
                        tvBabyEvent!!.setTextColor(
                            currentActivity.resources.getColor(
                                R.color.basis_gray,
                                null
                            )
                        )
                        tvSensitivity!!.setTextColor(
                            currentActivity.resources.getColor(
                                R.color.basis_gray,
                                null
                            )
                        )
                        rlSleepFace!!.isEnabled = false
                        tvSleepFace!!.setTextColor(
                            currentActivity.resources.getColor(
                                R.color.basis_gray,
                                null
                            )
                        )
                        tvBreathTitle!!.setTextColor(
                            currentActivity.resources.getColor(
                                R.color.basis_gray,
                                null
                            )
                        )
                    } else {
                        if (!switchBtnSleep!!.isChecked) {
                            switchBtnSleep!!.isChecked = true
                            llSensitivity!!.isEnabled = true
                            rlBreath!!.isEnabled = true
                            tvBabyEvent!!.setTextColor(
                                currentActivity.resources.getColor(
                                    R.color.basis_black,
                                    null
                                )
                            )
                            tvSensitivity!!.setTextColor(
                                currentActivity.resources.getColor(
                                    R.color.basis_black,
                                    null
                                )
                            )
                            rlSleepFace!!.isEnabled = true
                            tvSleepFace!!.setTextColor(
                                currentActivity.resources.getColor(
                                    R.color.basis_black,
                                    null
                                )
                            )
                            tvBreathTitle!!.setTextColor(
                                currentActivity.resources.getColor(
                                    R.color.basis_black,
                                    null
                                )
                            )
                        }
                    }
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }

            // Both child screens use request code 1, so onActivityResult cannot tell them apart.
            // It simply re-queries the device whichever screen returns.
            R.id.rl_sleep_face -> {
                if (isDeviceOnline()) {
                    ActivityNavigator.startActivityForResult(
                        this,
                        Baby2PlusFaceDetectionActivity::class.java,
                        null,
                        1
                    )
                } else {
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }

            R.id.rl_sensitivity -> {
                // If the label contains the close text, it is reduced to exactly that text;
                // otherwise the label is passed unchanged. This string is handed to the dialog as
                // the current choice, alongside the list entries.
                val current: String =
                    if (tvSensitivity!!.text.toString()
                            .contains(resources.getString(R.string.baby_setting_sens_close))
                    ) {
                        resources.getString(R.string.baby_setting_sens_close)
                    } else {
                        tvSensitivity!!.text.toString()
                    }
                DialogFactory.getInstance().createSensitivityDialog(
                    this@Baby2PlusSleepDetectionActivity,
                    resources.getString(R.string.baby_msg_baby_event_reminder),
                    sensitivityList,
                    current,
                    resources.getString(R.string.Cancel),
                    resources.getString(R.string.remind_light_save)
                ) { dialog, position ->
                    onSensitivityChosen(dialog, position)
                }.show()
            }

            R.id.rl_breath -> {
                // The callback is dropped before leaving for the breathing screen; onPause also
                // drops it, and onResume registers it again when this screen returns.
                TencentIOT.instance.unregisterCallback(callback)
                // The breathing state is read back from the label rather than the cache.
                // refreshViews writes baby_have_setting there only when cache.BE is "1", so this
                // flag follows the last redraw.
                val isBreathOpen =
                    (tvBreath!!.text.toString() == resources.getString(R.string.baby_have_setting))
                val bundle = Bundle()
                bundle.putBoolean("isBreathOpen", isBreathOpen)
                ActivityNavigator.startActivityForResult(
                    this,
                    Baby2PlusSleepBreathingActivity::class.java,
                    bundle,
                    1
                )
            }

            R.id.titleLayout -> {
                finish()
            }
        }
    }

    /**
     * The dialog is dismissed on every path, including the offline path, once the choice has been
     * handled.
     */
    private fun onSensitivityChosen(dialog: Dialog, which: Int) {
        if (isDeviceOnline()) {
            // Position 3 is the "close" entry of the sensitivity list
            if (which == 3) {
                // Closing sends two commands in this order: it turns movement notification off and
                // also sets the sense value to 2.
                sendCommand("BABY_MOVING_NOTIFY,0")
                sendCommand("SET_SLEEP_TRACK_SENSE,2")
            } else {
                applySensitivity(which)
            }
        } else {
            ToastUtil.showDefault(
                currentActivity,
                currentActivity.resources.getString(R.string.device_not_online_tips)
            )
        }
        dialog.dismiss()
    }

    /**
     * Levels are applied directly only when the cached MOVING_NOTIFY is "1". If the cache is null
     * or notification is off, the confirm dialog is shown first. For example, which = 1 with
     * notification on sets the medium label and sends SET_SLEEP_TRACK_SENSE,2 at once.
     */
    private fun applySensitivity(which: Int) {
        val cache = Baby2PlusApp.data
        if (cache != null) {
            if ("1" == cache.MOVING_NOTIFY) {
                // Only positions 0 to 2 reach here, because position 3 is handled by the caller;
                // any other value sends nothing.
                when (which) {
                    0 -> {
                        tvSensitivity!!.text =
                            resources.getString(R.string.doorbell_setting_high_sensitivity01)
                        sendCommand("SET_SLEEP_TRACK_SENSE,3")
                    }

                    1 -> {
                        tvSensitivity!!.text =
                            resources.getString(R.string.doorbell_setting_medium_sensitivity01)
                        sendCommand("SET_SLEEP_TRACK_SENSE,2")
                    }

                    2 -> {
                        tvSensitivity!!.text =
                            resources.getString(R.string.doorbell_setting_low_sensitivity01)
                        sendCommand("SET_SLEEP_TRACK_SENSE,1")
                    }
                }
            } else {
                showSensitivityDialog(which)
            }
        } else {
            showSensitivityDialog(which)
        }
    }

    /**
     * Confirming first enables movement notification and then applies the level. For example,
     * which = 2 sends BABY_MOVING_NOTIFY,1 and then SET_SLEEP_TRACK_SENSE,1. Cancelling just
     * dismisses, leaving the label and the device unchanged.
     */
    private fun showSensitivityDialog(which: Int) {
        CommonDialog.getOrCreate(this@Baby2PlusSleepDetectionActivity)
            .setContent(resources.getString(R.string.babypro2_more_event_remind_tips))
            .setCancelText(resources.getString(R.string.Cancel))
            .setConfirmText(resources.getString(R.string.baby_ai_open_sure))
            .setPersistent(true)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    sendCommand("BABY_MOVING_NOTIFY,1")
                    when (which) {
                        0 -> {
                            tvSensitivity!!.text =
                                resources.getString(R.string.doorbell_setting_high_sensitivity01)
                            sendCommand("SET_SLEEP_TRACK_SENSE,3")
                        }

                        1 -> {
                            tvSensitivity!!.text =
                                resources.getString(R.string.doorbell_setting_medium_sensitivity01)
                            sendCommand("SET_SLEEP_TRACK_SENSE,2")
                        }

                        2 -> {
                            tvSensitivity!!.text =
                                resources.getString(R.string.doorbell_setting_low_sensitivity01)
                            sendCommand("SET_SLEEP_TRACK_SENSE,1")
                        }
                    }
                }
            }).show()
    }

    /**
     * Rebuilds the screen entirely from Baby2PlusApp.data and does nothing while the cache is
     * null. It overwrites the labels and enabled states that the click handlers set locally, so
     * after a device update the cache always wins.
     */
    private fun refreshViews() {
        val cache = Baby2PlusApp.data
        if (cache == null) {
            return
        }
        // Any non-empty BLOCK_MODE hides the face row and switches the tip text; only an empty
        // value shows the face row.
        if (cache.BLOCK_MODE.isNotEmpty()) {
            rlSleepFace?.visibility = View.GONE
        } else {
            rlSleepFace?.visibility = View.VISIBLE
        }
        if (cache.BLOCK_MODE.isNotEmpty()) {
            sleepDetectionTips?.text = getString(R.string.set_deep_sleep_tips)
        } else {
            sleepDetectionTips?.text = getString(R.string.babypro2_setting_open_sleep)
        }

        //睡眠检测开关
        if ("1" == cache.SLEEP_TRACKING) {
            switchBtnSleep!!.isChecked = true
            llSensitivity!!.isEnabled = true
            rlBreath!!.isEnabled = true
            tvBabyEvent!!.setTextColor(
                currentActivity.resources.getColor(
                    R.color.basis_black,
                    null
                )
            )
            rlSleepFace!!.isEnabled = true
            tvSleepFace!!.setTextColor(currentActivity.resources.getColor(R.color.basis_black, null))
            tvBreathTitle!!.setTextColor(currentActivity.resources.getColor(R.color.basis_black, null))
        } else {
            // A SLEEP_TRACKING value other than "1" or "0" leaves the switch and rows exactly as
            // they were.
            if ("0" == cache.SLEEP_TRACKING) {
                switchBtnSleep!!.isChecked = false
                tvBabyEvent!!.setTextColor(
                    currentActivity.resources.getColor(
                        R.color.basis_gray,
                        null
                    )
                )
                llSensitivity!!.isEnabled = false
                rlSleepFace!!.isEnabled = false
                tvSleepFace!!.setTextColor(currentActivity.resources.getColor(R.color.basis_gray, null))
                rlBreath!!.isEnabled = false
                tvBreathTitle!!.setTextColor(currentActivity.resources.getColor(R.color.basis_gray, null))
            }
        }

        //Sensibilidad
        if ("0" == cache.MOVING_NOTIFY) {
            tvSensitivity!!.text = resources.getString(R.string.baby_setting_sens_closed)
        } else {
            // The device sense values map as "3" to high, "2" to medium and "1" to low. Any other
            // value, including empty, is shown as medium.
            when (cache.SLEEP_TRACK_SENSE) {
                "1" -> {
                    tvSensitivity!!.text =
                        currentActivity.resources.getString(R.string.doorbell_setting_low_sensitivity)
                }

                "2" -> {
                    tvSensitivity!!.text =
                        currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity)
                }

                "3" -> {
                    tvSensitivity!!.text =
                        currentActivity.resources.getString(R.string.doorbell_setting_high_sensitivity)
                }

                else -> {
                    tvSensitivity!!.text =
                        currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity)
                }
            }
        }

        //face
        val bIsHavaFaceDetection = "1" == cache.BLOCK
        tvFaceDetect?.text = resources.getString(
            if (bIsHavaFaceDetection) R.string.baby_have_setting
            else R.string.baby_not_setting
        )

        //Respiración
        val bIsBreath = "1" == cache.BE
        tvBreath?.text = resources.getString(
            if (bIsBreath) R.string.baby_have_setting
            else R.string.baby_not_setting
        )
    }

    /**
     * The command is sent before the views change, and the views are not rolled back if it fails.
     * The next device report, through refreshViews, corrects them. For example, enabled = false
     * sends SLEEP_TRACKING,0, disables the three rows and greys their titles.
     */
    private fun updateSleepTracking(enabled: Boolean) {
        sendCommand("SLEEP_TRACKING," + if (enabled) "1" else "0")
        llSensitivity!!.isEnabled = enabled
        rlSleepFace!!.isEnabled = enabled
        rlBreath!!.isEnabled = enabled
        val color = if (enabled) R.color.basis_black else R.color.basis_gray
        tvBabyEvent!!.setTextColor(getColor(color))
        tvSleepFace!!.setTextColor(getColor(color))
        tvBreathTitle!!.setTextColor(getColor(color))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Re-querying after a child screen closes makes the device report its current settings,
        // which then arrive through the callback and redraw this screen.
        if (requestCode == 1) {
            sendCommand("GetAIMode")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The list is rebuilt in onPostInit, so clearing it here only releases the four entries.
        sensitivityList.clear()
    }

    /**
     * This dialog is reached after the switch has already moved to off. Cancel puts the switch
     * back to checked without sending anything. Confirm sends SLEEP_TRACKING,0 and greys the rows.
     */
    private fun showCloseWarnDialog() {
        val warnMsg = getString(R.string.face_cover_close_warn)
        CommonDialog.getOrCreate(this@Baby2PlusSleepDetectionActivity)
            .setContentWithGravity(warnMsg, getColor(R.color.basis_black), Gravity.START)
            .setCancelText(getString(R.string.Cancel)).setConfirmTextAndColor(
                getString(R.string.baby_ai_close_sure),
                getColor(R.color.doorbell_red)
            ).setPersistent(true)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    switchBtnSleep?.isChecked = true
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    updateSleepTracking(false)
                    dialog.dismiss()
                }
            }).show()
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here means device commands that arrive while another screen is in front do
        // not trigger redraws of this one.
        TencentIOT.instance.unregisterCallback(callback)
    }

    /**
     * commandRequest is the only method with a body; video, SEI and device-message events are
     * accepted and ignored.
     */
    private val callback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            // Commands that fail JsonUtil.isJsonString are dropped. Valid ones update the
            // shared cache first and then ask the main thread to redraw.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2PlusApp.updateDeviceData(requestCmd)
                // Posting 99 moves the redraw onto the main looper, whichever thread delivers the
                // command.
                mHandler.sendEmptyMessage(99)
            }
        }

        override fun avDataRecvHandle(ioTUserId: String?, data: ByteArray?, dataType: Int) {}
        override fun onInfoSEI(ioTUserId: String?) {}
        override fun onDeviceMsgArrived(ioTUserId: String?, payload: ByteArray?, type: Int) {}
    }
    private fun sendCommand(command: String) {
        // Every command goes to the device identified by Baby2PlusApp.productId and deviceName.
        // The return value of sendCmdSync is not checked.
        TencentIOT.instance.sendCmdSync(
            Baby2PlusApp.productId, Baby2PlusApp.deviceName, command,
            0
        )
    }
    private fun isDeviceOnline(): Boolean = true

    /**
     * The order is deliberate: the callback is registered before GetAIMode is sent, so the
     * device's reply can be caught and applied to the views.
     */
    override fun onResume() {
        super.onResume()
        Baby2PlusApp.setCurrentActivity(this)
        this.attachRequests()
        TencentIOT.instance.registerCallback(callback)
        sendCommand("GetAIMode")
    }

    private fun handleMessage(msg: Message): Boolean {
        // Returning true marks every message as handled, including ones other than 99, which are
        // ignored.
        when (msg.what) {
            // 99: device state was updated by a command from the device
            99 -> {
                // Called before the redraw, pairing with attachRequests in onResume.
                cancelRequests()
                refreshViews()
            }
        }
        return true
    }


    /**
     * The clicked view is unused; Baby2PlusApp.backToMain decides where navigation goes.
     */
    private fun onBackToMainClick(view: View) {
        Baby2PlusApp.backToMain()
    }
}
