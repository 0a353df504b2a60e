/*
 * Shows and edits a baby device's sleep-tracking settings: the tracking switch, event-reminder
 * sensitivity, and entry points to face-cover and breathing screens. onResume registers
 * commandCallback and sends "GetAIMode". The device's JSON reply is stored in Baby2App and
 * signalled with message 99, so refreshViews then reads Baby2App.data on the main thread and sets
 * the switch, labels, colours and enabled states. User actions become command strings through
 * sendCommand, some only after a confirmation dialog. Child screens opened with request code 1
 * cause a fresh "GetAIMode" on return, and the callback is unregistered in onPause and before the
 * breathing screen opens.
 */
package com.bridarex.baby2.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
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

/**
 * Screen state lives in two places: the views hold what the user last saw or chose, and
 * Baby2App.data holds the device's last JSON answer, which refreshViews copies back into the
 * views.
 */
class Baby2SleepDetectionActivity : BaseActivity2() {

    var faceDetectText: TextView? = null
    var babyEventText: TextView? = null
    var sleepSwitch: SwitchCompat? = null

    var sensitivityLayout: RelativeLayout? = null
    var sensitivityText: TextView? = null
    var sleepFaceLayout: RelativeLayout? = null
    var breathLayout: RelativeLayout? = null
    var sleepFaceText: TextView? = null
    var breathText: TextView? = null
    var breathTitleText: TextView? = null
    var tipsText: TextView? = null
    /**
     * Dialog options whose positions are the chooseindex values the sensitivity dialog returns: 0
     * high, 1 medium, 2 low, 3 close. It is filled in onPostInit and emptied in onDestroy.
     */
    val sensitivityList = ArrayList<SensitivityBean>()


    // Refreshes the screen once the device has answered a command
    val messageHandler: Handler = Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == 99) {
            // Pairs with attachRequests in onResume; it runs before the views are redrawn from the
            // new data.
            cancelRequests()
            refreshViews()
        }
        // Returning true marks every message as handled, including codes other than 99, which are
        // ignored.
        true
    }

    val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun onDeviceMsgArrived(s: String?, bytes: ByteArray?, i: Int) {
        }

        // Only this callback reacts. A payload that is not JSON is dropped, so Baby2App.data
        // changes only on JSON answers, and each accepted answer causes exactly one refresh.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2App.updateDeviceData(requestCmd)
                messageHandler.sendEmptyMessage(99)
            }
        }

        override fun avDataRecvHandle(s: String?, bytes: ByteArray?, i: Int) {
        }

        override fun onInfoSEI(s: String?) {
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2_activity_sleep_detection
    }

    /**
     * The list is cleared first so a second call does not append a second set of four options and
     * shift the indexes the dialog returns.
     */
    override fun onPostInit() {
        super.onPostInit()
        sensitivityList.clear()
        sensitivityList.add(
            SensitivityBean(
                getString(R.string.doorbell_setting_high_sensitivity),
                getString(R.string.baby_setting_two_meter)
            )
        )
        sensitivityList.add(
            SensitivityBean(
                getString(R.string.doorbell_setting_medium_sensitivity),
                getString(R.string.baby_setting_five_meter)
            )
        )
        sensitivityList.add(
            SensitivityBean(
                getString(R.string.doorbell_setting_low_sensitivity),
                getString(R.string.baby_setting_ten_meter)
            )
        )
        sensitivityList.add(
            SensitivityBean(
                getString(R.string.baby_setting_sens_close),
                getString(
                    R.string.baby_setting_sens_close_tips
                )
            )
        )
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.white).statusBarDarkFont(true)
            .navigationBarColor(R.color.color_F7).navigationBarDarkIcon(true).init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        sleepSwitch = findViewById(R.id.switch_btn_sleep)
        faceDetectText = findViewById(R.id.tv_face_detect)
        babyEventText = findViewById(R.id.tv_baby_event)
        sensitivityLayout = findViewById(R.id.rl_sensitivity)
        sensitivityText = findViewById(R.id.tv_sensitivity)
        sleepFaceText = findViewById(R.id.tv_sleep_face)
        sleepFaceLayout = findViewById(R.id.rl_sleep_face)
        breathLayout = findViewById(R.id.rl_breath)
        breathText = findViewById(R.id.tv_breath)
        breathTitleText = findViewById(R.id.tv_breath_title)
        tipsText = findViewById(R.id.sleepDetectionTips)
        // The activity is the shared click listener, so these views and the title are routed
        // through onClick by view id. The back-to-main label uses its own lambda and never reaches
        // onClick.
        sleepSwitch?.setOnClickListener(this)
        sensitivityLayout?.setOnClickListener(this)
        breathLayout?.setOnClickListener(this)
        sleepFaceLayout?.setOnClickListener(this)
        titleLayout.setOnClickListener(this)
        findViewById<TextView>(R.id.backToMain).setOnClickListener {
            Baby2App.backToMain()
        }
        val guidanceLayout = findViewById<LinearLayout>(R.id.guidanceLayout)
        // The !! throws if the layout lacks guidanceLayout.
        GuidanceSpanHelper.bind(this, guidanceLayout!!)
        Baby2App.addActivity(this)
    }


    /**
     * Both the face-detection and breathing screens use request code 1, and any result code
     * triggers the re-query, so a cancelled child screen still refreshes the settings.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            sendCommand("GetAIMode")
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.titleLayout -> {
                finish()
            }

            // The switch has already toggled when the click arrives, so isChecked is the state the
            // user just asked for.
            R.id.switch_btn_sleep -> {
                if (isDeviceOnline()) {
                    if (sleepSwitch!!.isChecked) {
                        setSleepTracking(true)
                    } else {
                        // Turning tracking off while BLOCK_MODE is "1" opens a warning instead of
                        // sending. The switch stays unchecked until the dialog's cancel re-checks
                        // it or its confirm sends the command.
                        Baby2App.data?.let { data ->
                            if (data.BLOCK_MODE == "1") {
                                showCloseWarning()
                                return
                            }
                        }
                        setSleepTracking(false)
                    }
                } else {
                    if (sleepSwitch!!.isChecked) {
                        sleepSwitch!!.isChecked = false
                        sensitivityLayout!!.isEnabled = false
                        breathLayout!!.isEnabled = false
                        babyEventText!!.setTextColor(
                            currentActivity.resources.getColor(
                                R.color.basis_gray,
                                null
                            )
                        )
                        sensitivityText!!.setTextColor(
                            currentActivity.resources.getColor(
                                R.color.basis_gray,
                                null
                            )
                        )
                        sleepFaceLayout!!.isEnabled = false
                        sleepFaceText!!.setTextColor(
                            currentActivity.resources.getColor(
                                R.color.basis_gray,
                                null
                            )
                        )
                        breathTitleText!!.setTextColor(
                            currentActivity.resources.getColor(
                                R.color.basis_gray,
                                null
                            )
                        )
                    } else if (!sleepSwitch!!.isChecked) {
                        sleepSwitch!!.isChecked = true
                        sensitivityLayout!!.isEnabled = true
                        breathLayout!!.isEnabled = true
                        babyEventText!!.setTextColor(
                            currentActivity.resources.getColor(
                                R.color.basis_black,
                                null
                            )
                        )
                        sensitivityText!!.setTextColor(
                            currentActivity.resources.getColor(
                                R.color.basis_black,
                                null
                            )
                        )
                        sleepFaceLayout!!.isEnabled = true
                        sleepFaceText!!.setTextColor(
                            currentActivity.resources.getColor(
                                R.color.basis_black,
                                null
                            )
                        )
                        breathTitleText!!.setTextColor(
                            currentActivity.resources.getColor(
                                R.color.basis_black,
                                null
                            )
                        )
                    }
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(
                            R.string.device_not_online_tips
                        )
                    )
                }
            }

            R.id.rl_sleep_face -> {
                if (isDeviceOnline()) {
                    // The result comes back through onActivityResult with code 1, which re-reads
                    // the device state.
                    startActivityForResult(Intent(this, Baby2FaceDetectionActivity::class.java), 1)
                } else {
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(
                            R.string.device_not_online_tips
                        )
                    )
                }
            }

            R.id.rl_sensitivity -> {
                // The label can hold a longer text that contains the close option's name, such as
                // the closed text set in refreshViews. It is reduced to exactly that name so the
                // dialog can match its fourth entry. Other labels are passed unchanged.
                var curSensitity = sensitivityText!!.text.toString()
                curSensitity =
                    if (curSensitity.contains(resources.getString(R.string.baby_setting_sens_close))) {
                        resources.getString(R.string.baby_setting_sens_close)
                    } else {
                        sensitivityText!!.text.toString()
                    }
                DialogFactory.getInstance()
                    .createSensitivityDialog(this, resources.getString(R.string.baby_msg_baby_event_reminder), sensitivityList, curSensitity,
                        resources.getString(R.string.Cancel),
                        resources.getString(R.string.remind_light_save)) { dialog, chooseindex ->
                        if (isDeviceOnline()) {
                            // Index 3 is the close entry. It turns movement notifications off and
                            // resets the sense to 2 without touching the label, which shows the
                            // closed text only after a later refresh reads MOVING_NOTIFY "0".
                            if (chooseindex == 3) {
                                sendCommand("BABY_MOVING_NOTIFY,0")
                                sendCommand("SET_SLEEP_TRACK_SENSE,2")
                            } else {
                                applySensitivity(chooseindex)
                            }
                        } else {
                            ToastUtil.showDefault(
                                currentActivity,
                                currentActivity.resources.getString(
                                    R.string.device_not_online_tips
                                )
                            )
                        }
                        // The dialog is dismissed on every path, whether or not a command was
                        // sent.
                        dialog.dismiss()
                    }.show()
            }

            R.id.rl_breath -> {
                // The callback is dropped before the breathing screen opens, and onResume
                // registers it again on return.
                TencentIOT.getInstance().unregisterCallback(commandCallback)
                var breathing = false
                // The flag is taken from the label, which refreshViews sets to the "have setting"
                // text only when BE is "1". It therefore reflects the last refreshed device state,
                // not a fresh query.
                breathText!!.text?.let {
                    if (it.toString() == resources.getString(R.string.baby_have_setting)) {
                        breathing = true
                    }
                }
                val bundle = Bundle()
                bundle.putBoolean("isBreathOpen", breathing)
                startActivityForResult(Intent(this, Baby2SleepBreathingActivity::class.java).putExtras(bundle), 1)
            }
        }
    }

    private fun isDeviceOnline(): Boolean {
        return true
    }

    /**
     * Maps dialog index to device sense inversely: 0 (high) sends 3, 1 (medium) sends 2, 2 (low)
     * sends 1. For example, choosing "low" while MOVING_NOTIFY is "1" sets the low01 label and
     * sends "SET_SLEEP_TRACK_SENSE,1", which refreshViews later shows as low. If notifications are
     * off or no data has arrived yet, the user must first confirm turning them on.
     */
    private fun applySensitivity(level: Int) {
        Baby2App.data?.let { data ->
            if ("1" == data.MOVING_NOTIFY) {
                // Levels outside 0..2 fall through the when, sending nothing and leaving the label
                // as it is.
                when (level) {
                    0 -> {
                        sensitivityText!!.text =
                            resources.getString(R.string.doorbell_setting_high_sensitivity01)
                        sendCommand("SET_SLEEP_TRACK_SENSE,3")
                    }

                    1 -> {
                        sensitivityText!!.text =
                            resources.getString(R.string.doorbell_setting_medium_sensitivity01)
                        sendCommand("SET_SLEEP_TRACK_SENSE,2")
                    }

                    2 -> {
                        sensitivityText!!.text =
                            resources.getString(R.string.doorbell_setting_low_sensitivity01)
                        sendCommand("SET_SLEEP_TRACK_SENSE,1")
                    }
                }
            } else {
                showSensitivityConfirm(level)
            }
        } ?: showSensitivityConfirm(level)
    }

    /**
     * On confirm it sends "BABY_MOVING_NOTIFY,1" before the sense command, using the same
     * index-to-sense mapping as applySensitivity. Cancel sends nothing and keeps the old label. A
     * level outside 0..2 sends only the notification command.
     */
    fun showSensitivityConfirm(level: Int) {
        CommonDialog.getOrCreate(this)
            .setContent(resources.getString(R.string.babypro2_more_event_remind_tips))
            .setCancelText(resources.getString(R.string.Cancel))
            .setConfirmText(resources.getString(R.string.baby_ai_open_sure))
            .setPersistent(false)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) = dialog.dismiss()

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    sendCommand("BABY_MOVING_NOTIFY,1")
                    when (level) {
                        0 -> {
                            sensitivityText!!.text =
                                resources.getString(R.string.doorbell_setting_high_sensitivity01)
                            sendCommand("SET_SLEEP_TRACK_SENSE,3")
                        }

                        1 -> {
                            sensitivityText!!.text =
                                resources.getString(R.string.doorbell_setting_medium_sensitivity01)
                            sendCommand("SET_SLEEP_TRACK_SENSE,2")
                        }

                        2 -> {
                            sensitivityText!!.text =
                                resources.getString(R.string.doorbell_setting_low_sensitivity01)
                            sendCommand("SET_SLEEP_TRACK_SENSE,1")
                        }
                    }
                }
            })
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Empties the options so the next onPostInit starts from a clean list.
        sensitivityList.clear()
    }

    override fun onPause() {
        super.onPause()
        // While the screen is not in the foreground, device answers no longer reach
        // commandRequest, so Baby2App.data is not updated from here.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    private fun refreshViews() {
        // Before any device answer has been stored, the views are left exactly as laid out.
        val data = Baby2App.data ?: return

        // Any non-empty BLOCK_MODE, not only "1", hides the face-cover row and switches the tip
        // text.
        sleepFaceLayout?.visibility =
            if (data.BLOCK_MODE.isNotEmpty()) View.GONE else View.VISIBLE

        if (data.BLOCK_MODE.isEmpty()) {
            tipsText?.text = getString(R.string.babypro2_setting_open_sleep)
        } else {
            tipsText?.text = getString(R.string.set_deep_sleep_tips)
        }

        // Only "1" and "0" change the switch and enabled states. Any other value, including empty,
        // leaves them as they were.
        when (data.SLEEP_TRACKING) {
            "1" -> {
                sleepSwitch!!.isChecked = true
                sensitivityLayout!!.isEnabled = true
                breathLayout!!.isEnabled = true
                babyEventText!!.setTextColor(
                    currentActivity.resources.getColor(
                        R.color.basis_black,
                        null
                    ))
                sleepFaceLayout!!.isEnabled = true
                sleepFaceText!!.setTextColor(
                    currentActivity.resources.getColor(
                        R.color.basis_black,
                        null
                    ))
                breathTitleText!!.setTextColor(
                    currentActivity.resources.getColor(
                        R.color.basis_black,
                        null
                    ))
            }

            "0" -> {
                sleepSwitch!!.isChecked = false
                babyEventText!!.setTextColor(
                    currentActivity.resources.getColor(
                        R.color.basis_gray,
                        null
                    ))
                sensitivityLayout!!.isEnabled = false
                sleepFaceLayout!!.isEnabled = false
                sleepFaceText!!.setTextColor(
                    currentActivity.resources.getColor(
                        R.color.basis_gray,
                        null
                    ))
                breathLayout!!.isEnabled = false
                breathTitleText!!.setTextColor(
                    currentActivity.resources.getColor(
                        R.color.basis_gray,
                        null
                    ))
            }
        }

        // A notification value of "0" overrides the sense value. Otherwise "1", "2" and "3" map to
        // low, medium and high, and any other value, including empty, shows medium.
        if ("0" == data.MOVING_NOTIFY) {
            sensitivityText!!.text = resources.getString(R.string.baby_setting_sens_closed)
        } else {
            when (data.SLEEP_TRACK_SENSE) {
                "1" -> {
                    sensitivityText!!.text =
                        currentActivity.resources.getString(R.string.doorbell_setting_low_sensitivity)
                }
                "2" -> {
                    sensitivityText!!.text =
                        currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity)
                }
                "3" -> {
                    sensitivityText!!.text =
                        currentActivity.resources.getString(R.string.doorbell_setting_high_sensitivity)
                }
                else -> {
                    sensitivityText!!.text =
                        currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity)
                }
            }
        }

        // Only the exact string "1" counts as set; empty or any other value shows the not-set
        // text.
        faceDetectText?.text = resources.getString(
            if ("1" == data.BLOCK) R.string.baby_have_setting else R.string.baby_not_setting
        )

        // This label is read back by the breathing-row click to decide the isBreathOpen extra.
        breathText?.text = resources.getString(
            if ("1" == data.BE) R.string.baby_have_setting else R.string.baby_not_setting
        )
    }

    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this)
        // Runs before the callback is registered and before the query is sent.
        attachRequests()
        TencentIOT.getInstance().registerCallback(commandCallback)
        // Sent last so the callback is already registered when the answer arrives. The answer then
        // flows through commandRequest and message 99 into refreshViews.
        sendCommand("GetAIMode")
    }

    private fun sendCommand(cmd: String) {
        // Every command goes to the product and device names held in Baby2App, so those must be
        // set before this screen sends anything.
        TencentIOT.getInstance().sendCmdSync(Baby2App.productId, Baby2App.deviceName, cmd, 0)
    }


    /**
     * The UI is updated right after sending, without waiting for the device's answer. The next
     * refreshViews replaces it with whatever SLEEP_TRACKING the device reports. Only three labels
     * are recoloured here, and the sensitivity text keeps its colour.
     */
    fun setSleepTracking(enable: Boolean) {
        sendCommand("SLEEP_TRACKING,${if (enable) "1" else "0"}")
        sensitivityLayout!!.isEnabled = enable
        sleepFaceLayout!!.isEnabled = enable
        breathLayout!!.isEnabled = enable
        val textColor =
            getColor(if (enable) R.color.basis_black else R.color.basis_gray)
        babyEventText!!.setTextColor(textColor)
        sleepFaceText!!.setTextColor(textColor)
        breathTitleText!!.setTextColor(textColor)
    }

    fun showCloseWarning() {

        CommonDialog.getOrCreate(this)
            .setContentWithGravity(getString(R.string.face_cover_close_warn), getColor(R.color.basis_black), Gravity.START)
            .setCancelText(getString(R.string.Cancel))
            .setConfirmTextAndColor(getString(R.string.baby_ai_close_sure), getColor(R.color.doorbell_red))
            .setPersistent(false)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    // The click already unchecked the switch, so cancelling restores it, and
                    // tracking stays on because no command was sent.
                    sleepSwitch?.isChecked = true
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    // Confirming follows the same path as a plain switch-off: send
                    // "SLEEP_TRACKING,0" and disable the dependent rows.
                    setSleepTracking(false)
                    dialog.dismiss()
                }
            })
            .show()
    }

}
