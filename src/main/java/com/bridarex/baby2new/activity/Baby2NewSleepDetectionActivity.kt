/*
 * Settings screen for a baby monitor's sleep tracking, movement-reminder sensitivity and
 * face-cover detection, driven by text commands sent through TencentIOT. In onResume it shows
 * loading, registers commandCallback and sends "GetAIMode". Each JSON reply is stored with
 * Baby2NewApp.updateDeviceData and posted as message 99 to a main-looper handler, which hides
 * loading and redraws every control from Baby2NewApp.data in refreshViews. Clicks send commands
 * such as SLEEP_TRACKING, BABY_MOVING_NOTIFY and SET_SLEEP_TRACK_SENSE and update labels and
 * enabled states at once, without waiting for a reply. The callback is removed in onPause, so
 * replies only redraw the screen while it is in front.
 */
package com.bridarex.baby2new.activity

import android.app.Dialog
import android.content.Intent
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
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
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

class Baby2NewSleepDetectionActivity : BaseActivity2() {
    private var sleepSwitch: SwitchCompat? = null
    private var sensitivityLayout: RelativeLayout? = null
    private var sleepFaceLayout: RelativeLayout? = null
    private var sensitivityText: TextView? = null
    private var sleepFaceText: TextView? = null
    private var babyEventText: TextView? = null
    private var faceDetectText: TextView? = null
    private var detectionTipsText: TextView? = null
    /**
     * Dialog entries in the order high, medium, low, close; the picked position is an index into
     * this order, so 3 means close and 0 to 2 go to applySensitivity.
     */
    private val sensitivityList = ArrayList<SensitivityBean>()
    /**
     * Runs handleMessage on the main thread, so messages that commandCallback posts redraw views
     * on the thread that owns them.
     */
    private val handler = Handler(Looper.getMainLooper()) { msg ->
        handleMessage(msg)
    }
    override fun getLayoutId(): Int = R.layout.baby2new_activity_sleep_detection

    override fun onPostInit() {
        super.onPostInit()
        // Cleared first so a second call to onPostInit does not add the four entries again.
        sensitivityList.clear()
        val sensitivityHigh = SensitivityBean(
            getString(R.string.doorbell_setting_high_sensitivity),
            getString(R.string.baby_setting_two_meter)
        )
        val sensitivityMed = SensitivityBean(
            getString(R.string.doorbell_setting_medium_sensitivity),
            getString(R.string.baby_setting_five_meter)
        )
        val sensitivityLow = SensitivityBean(
            getString(R.string.doorbell_setting_low_sensitivity),
            getString(R.string.baby_setting_ten_meter)
        )
        val sensitivityClose = SensitivityBean(
            getString(R.string.baby_setting_sens_close),
            getString(R.string.baby_setting_sens_close_tips)
        )
        // The add order fixes the positions that onSensitivityPicked and applySensitivity test, so
        // reordering these lines changes which command each choice sends.
        sensitivityList.add(sensitivityHigh)
        sensitivityList.add(sensitivityMed)
        sensitivityList.add(sensitivityLow)
        sensitivityList.add(sensitivityClose)
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.white).statusBarDarkFont(true).navigationBarColor(R.color.color_F7)
            .navigationBarDarkIcon(true).init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        val guidanceLayout = findViewById<LinearLayout>(R.id.guidanceLayout)
        sleepSwitch = findViewById(R.id.switch_btn_sleep)
        faceDetectText = findViewById(R.id.tv_face_detect)
        babyEventText = findViewById(R.id.tv_baby_event)
        sensitivityLayout = findViewById(R.id.rl_sensitivity)
        sensitivityText = findViewById(R.id.tv_sensitivity)
        sleepFaceText = findViewById(R.id.tv_sleep_face)
        sleepFaceLayout = findViewById(R.id.rl_sleep_face)
        detectionTipsText = findViewById(R.id.sleepDetectionTips)
        sleepSwitch?.setOnClickListener(this)
        sensitivityLayout?.setOnClickListener(this)
        sleepFaceLayout?.setOnClickListener(this)
        titleLayout.setOnClickListener(this)
        findViewById<TextView>(R.id.backToMain).setOnClickListener {
            goBackToMain(it)
        }
        // Throws if the layout has no guidanceLayout view.
        GuidanceSpanHelper.bind(this, guidanceLayout!!)
        Baby2NewApp.addActivity(this)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.titleLayout -> finish()
            // A SwitchCompat flips its checked state before the click listener runs, so isChecked
            // here is already the state the user chose.
            R.id.switch_btn_sleep ->
                if (isDeviceOnline()) {
                    if (!sleepSwitch!!.isChecked) {
                        val baby2NewData = Baby2NewApp.data
                        // Turning off tracking while face-cover detection is on needs confirmation
                        if (baby2NewData != null && baby2NewData.BLOCK_MODE == "1") {
                            showFaceCoverCloseWarning()
                            return
                        }
                        setSleepTracking(false)
                    } else {
                        setSleepTracking(true)
                    }
                } else {
                    // Undoes the flip the click just made: for example, a switch that went from
                    // off to on is set back to off and its rows are disabled and greyed, then a
                    // toast is shown.
                    if (sleepSwitch!!.isChecked) {
                        sleepSwitch!!.isChecked = false
                        sensitivityLayout!!.isEnabled = false
                        babyEventText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_gray, null))
                        sensitivityText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_gray, null))
                        sleepFaceLayout!!.isEnabled = false
                        sleepFaceText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_gray, null))
                    } else if (!sleepSwitch!!.isChecked) {
                        sleepSwitch!!.isChecked = true
                        sensitivityLayout!!.isEnabled = true
                        babyEventText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_black, null))
                        sensitivityText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_black, null))
                        sleepFaceLayout!!.isEnabled = true
                        sleepFaceText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_black, null))
                    }
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                }

            R.id.rl_sleep_face ->
                if (isDeviceOnline()) {
                    ActivityNavigator.startActivityForResult(this, Baby2NewFaceDetectionActivity::class.java, null, 1)
                } else {
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                }

            R.id.rl_sensitivity -> {
                // A label containing the close entry's title is passed as exactly that title, any
                // other label as it reads, as the current choice for the dialog.
                val sensitivity: String =
                    if (sensitivityText!!.text.toString().contains(resources.getString(R.string.baby_setting_sens_close))) {
                        resources.getString(R.string.baby_setting_sens_close)
                    } else {
                        sensitivityText!!.text.toString()
                    }
                DialogFactory.getInstance()
                    .createSensitivityDialog(
                        this,
                        resources.getString(R.string.baby_msg_baby_event_reminder),
                        sensitivityList,
                        sensitivity,
                        resources.getString(R.string.Cancel),
                        resources.getString(R.string.remind_light_save)
                    ) { dialog, position ->
                        onSensitivityPicked(dialog, position)
                    }
                    .show()
            }
        }
    }

    /**
     * Asks before turning the movement reminder on. Confirm sends "BABY_MOVING_NOTIFY,1" and then
     * the level; for example index 1 sets the medium label and sends "SET_SLEEP_TRACK_SENSE,2". An
     * index outside 0 to 2 sends only the reminder command.
     */
    private fun showSensitivityDialog(index: Int) {
        CommonDialog.getOrCreate(this)
            .setContent(resources.getString(R.string.babypro2_more_event_remind_tips))
            .setCancelText(resources.getString(R.string.Cancel))
            .setConfirmText(resources.getString(R.string.baby_ai_open_sure))
            .setPersistent(true)
            .setListener(object : DialogActionListener {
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

                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }
            })
            .show()
    }

    /**
     * Goes straight to the level only when stored data exists and MOVING_NOTIFY is "1"; otherwise
     * it asks via showSensitivityDialog. The device value runs opposite to the list index: 0
     * (high) sends 3 and 2 (low) sends 1.
     */
    private fun applySensitivity(index: Int) {
        val baby2NewData = Baby2NewApp.data
        if (baby2NewData == null || "1" != baby2NewData.MOVING_NOTIFY) {
            showSensitivityDialog(index)
            return
        }
        when (index) {
            0 -> {
                // The label uses the "01" strings; refreshViews sets its own sensitivity strings
                // on the next reply and replaces this text.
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

    private fun sendCommand(command: String) {
        // productId is sent as the device id and deviceName as the video id, both read from
        // Baby2NewApp on each call.
        val deviceId = Baby2NewApp.productId
        val videoId = Baby2NewApp.deviceName
        TencentIOT.getInstance().sendCmdSync(deviceId, videoId, command, 0)
    }

    private fun refreshViews() {
        // With no stored data the method returns before touching any view, so the screen keeps its
        // layout defaults until a reply has been stored.
        val baby2NewData = Baby2NewApp.data ?: return
        // Any non-empty BLOCK_MODE hides the face-detection row and picks the deep-sleep tip;
        // empty shows the row and the open-sleep tip.
        sleepFaceLayout?.visibility = if (baby2NewData.BLOCK_MODE.isNotEmpty()) View.GONE else View.VISIBLE
        if (baby2NewData.BLOCK_MODE.isEmpty()) {
            detectionTipsText?.text = getString(R.string.babypro2_setting_open_sleep)
        } else {
            detectionTipsText?.text = getString(R.string.set_deep_sleep_tips)
        }
        // Only "1" and "0" change the switch; any other SLEEP_TRACKING value leaves the switch and
        // rows as they were.
        if ("1" == baby2NewData.SLEEP_TRACKING) {
            sleepSwitch!!.isChecked = true
            sensitivityLayout!!.isEnabled = true
            babyEventText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_black, null))
            sleepFaceLayout!!.isEnabled = true
            sleepFaceText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_black, null))
        } else if ("0" == baby2NewData.SLEEP_TRACKING) {
            sleepSwitch!!.isChecked = false
            babyEventText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_gray, null))
            sensitivityLayout!!.isEnabled = false
            sleepFaceLayout!!.isEnabled = false
            sleepFaceText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_gray, null))
        }
        // A reminder set to "0" shows the closed label whatever the level is. Otherwise
        // SLEEP_TRACK_SENSE "1", "2" and "3" show low, medium and high; for example "3" shows
        // high, and an unknown value falls back to medium.
        if ("0" == baby2NewData.MOVING_NOTIFY) {
            sensitivityText!!.text = resources.getString(R.string.baby_setting_sens_closed)
        } else {
            when (baby2NewData.SLEEP_TRACK_SENSE) {
                "1" -> sensitivityText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_low_sensitivity)
                "2" -> sensitivityText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity)
                "3" -> sensitivityText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_high_sensitivity)
                else -> sensitivityText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity)
            }
        }
        // BLOCK "1" shows the set text; any other value, including empty, shows not set.
        faceDetectText?.text = resources.getString(
            if ("1" == baby2NewData.BLOCK) R.string.baby_have_setting else R.string.baby_not_setting
        )
    }

    /**
     * Handles a pick from the sensitivity dialog. Position 3 turns the reminder off and also sends
     * level 2. Positions 0 to 2 go through applySensitivity, which may open a confirmation first.
     * The dialog is dismissed on every path, including offline.
     */
    private fun onSensitivityPicked(dialog: Dialog, index: Int) {
        if (isDeviceOnline()) {
            // The last entry turns the movement reminder off
            if (index == 3) {
                sendCommand("BABY_MOVING_NOTIFY,0")
                sendCommand("SET_SLEEP_TRACK_SENSE,2")
            } else {
                applySensitivity(index)
            }
        } else {
            ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
        }
        dialog.dismiss()
    }

    private fun goBackToMain(view: View) {
        Baby2NewApp.backToMain()
    }

    /**
     * Sends the command and enables or greys the sensitivity and face rows. It leaves the switch
     * alone, because the click has already set it.
     */
    private fun setSleepTracking(enabled: Boolean) {
        sendCommand("SLEEP_TRACKING," + if (enabled) "1" else "0")
        sensitivityLayout!!.isEnabled = enabled
        sleepFaceLayout!!.isEnabled = enabled
        val colorId = if (enabled) R.color.basis_black else R.color.basis_gray
        babyEventText!!.setTextColor(getColor(colorId))
        sleepFaceText!!.setTextColor(getColor(colorId))
    }

    /**
     * Shown when tracking is switched off while BLOCK_MODE is "1". The dialog is persistent, so
     * the user must choose a button; Cancel restores the switch and Confirm sends the off command.
     */
    private fun showFaceCoverCloseWarning() {
        CommonDialog.getOrCreate(this)
            .setContentWithGravity(
                getString(R.string.face_cover_close_warn),
                getColor(R.color.basis_black),
                Gravity.START
            )
            .setCancelText(getString(R.string.Cancel))
            .setConfirmTextAndColor(
                getString(R.string.baby_ai_close_sure),
                getColor(R.color.doorbell_red)
            )
            .setPersistent(true)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    sleepSwitch?.isChecked = true
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    setSleepTracking(false)
                    dialog.dismiss()
                }
            })
            .show()
    }

    // Message 99 is posted once new device data has been stored
    private fun handleMessage(msg: Message): Boolean {
        // Dismisses the loading that onResume shows, once a reply has been stored.
        if (msg.what == 99) {
            dismissLoading()
            refreshViews()
        }
        // Every message counts as handled, including any with another what value.
        return true
    }

    private fun isDeviceOnline(): Boolean = true

    override fun onDestroy() {
        super.onDestroy()
        sensitivityList.clear()
    }

    /**
     * Request code 1 matches the face-detection screen started from rl_sleep_face. Whatever its
     * result code, "GetAIMode" is sent again so the face-detection text is rebuilt from a fresh
     * reply.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            sendCommand("GetAIMode")
        }
    }

    override fun onResume() {
        super.onResume()
        // Steps run in order: this screen becomes Baby2NewApp's current activity, loading is
        // shown, and the callback is registered before the request goes out, so its reply can be
        // received.
        Baby2NewApp.setCurrentActivity(this)
        showLoading()
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCommand("GetAIMode")
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here means replies that arrive while paused do not reach this screen; the
        // next onResume asks again and shows loading anew.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    /**
     * Only responses that pass JsonUtil.isJsonString are parsed. Each accepted response
     * posts message 99, which refreshes the whole screen from the stored device data.
     */
    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                // The data is stored before message 99 is posted, so refreshViews reads this
                // reply's values.
                Baby2NewApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        // Stream, SEI and device-message callbacks do nothing on this screen; only commandRequest
        // replies change it.
        override fun onInfoSEI(s: String?) {}

        override fun avDataRecvHandle(s: String?, bytes: ByteArray?, i: Int) {}

        override fun onDeviceMsgArrived(s: String?, bytes: ByteArray?, i: Int) {}
    }
}
