/*
 * Shows and changes a device's sleep tracking settings: an on/off switch, the sensitivity of baby
 * movement reminders and the sensitivity of quilt cover detection. Each resume registers
 * commandCallback with TencentIOT and then sends GetAIMode. A reply that passes the JSON check is
 * stored in Baby3App and posts message 99 to the main-thread handler, which redraws every control
 * from Baby3App.data in refreshViews. User choices go out as text commands through sendCommand and
 * set the label at once, before any reply arrives. The callback is removed on pause, so replies
 * only update this screen while it is in front.
 */
package com.bridarex.baby3.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baby3.data.Baby3Data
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

class Baby3SleepDetectionActivity : BaseActivity2() {

    private var sleepSwitch: SwitchCompat? = null
    private var babyEventText: TextView? = null
    private var sensitivityLayout: RelativeLayout? = null
    private var sensitivityText: TextView? = null
    private var quiltCoverLayout: RelativeLayout? = null
    private var quiltCoverText: TextView? = null
    private var babyQuiltCoverText: TextView? = null
    private var sleepDetectionTipsText: TextView? = null
    /**
     * Read from the launch extras in onPostInit. It picks the first tip text and, when true, makes
     * switching tracking off ask for confirmation if BLOCK_MODE is "1".
     */
    private var fromSleepDetectionMode = false
    /**
     * Filled in onPostInit with four entries in a fixed order: high, medium, low, close. The
     * dialog's index 0 to 2 picks a level and index 3 means close.
     */
    private val sensitivityItemsList = mutableListOf<SensitivityBean>()
    /**
     * Same four-entry order as sensitivityItemsList, with quilt cover descriptions. Index 3 sends
     * the quilt cover close command instead of a level.
     */
    private val quiltCoverItemsList = mutableListOf<SensitivityBean>()

    /**
     * Bound to the main looper, so the view updates in refreshViews run on the UI thread whatever
     * thread delivers the device reply. Only what 99 is acted on, and every message is reported as
     * handled.
     */
    private val handler = Handler(Looper.getMainLooper()) { message: Message ->
        if (message.what == 99) {
            cancelRequests()
            refreshViews()
        }
        true
    }

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(id: String?) {}

        // Only replies that JsonUtil accepts are stored and trigger a redraw. Anything else is
        // dropped without a refresh.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                // Stored before the redraw is queued, because refreshViews reads only
                // Baby3App.data and never the reply text itself.
                Baby3App.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(id: String?, bytes: ByteArray?, dataType: Int) {}

        override fun avDataRecvHandle(id: String?, bytes: ByteArray?, dataType: Int) {}
    }

    private fun isDeviceOnline(): Boolean = true

    override fun getLayoutId(): Int = R.layout.baby3_activity_sleep_detection

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout: TitleLayout = findViewById(R.id.titleLayout)
        sleepSwitch = findViewById(R.id.switch_btn_sleep)
        babyEventText = findViewById(R.id.tv_baby_event)
        sensitivityLayout = findViewById(R.id.rl_sensitivity)
        sensitivityText = findViewById(R.id.tv_sensitivity)
        quiltCoverLayout = findViewById(R.id.rl_quilt_cover)
        quiltCoverText = findViewById(R.id.tv_quilt_cover)
        babyQuiltCoverText = findViewById(R.id.tv_baby_quilt_cover)
        sleepDetectionTipsText = findViewById(R.id.sleepDetectionTips)

        quiltCoverLayout?.setOnClickListener(this)
        sleepSwitch?.setOnClickListener(this)
        sensitivityLayout?.setOnClickListener(this)
        titleLayout.setOnClickListener(this)
        findViewById<TextView>(R.id.backToMain).setOnClickListener(::onBackToMainClick)

        val guidanceLayout: LinearLayout = findViewById(R.id.guidanceLayout)
        GuidanceSpanHelper.bind(this, guidanceLayout)

        Baby3App.addActivity(this)
    }

    override fun onPostInit() {
        super.onPostInit()
        // A missing extras bundle or a missing key both give false.
        fromSleepDetectionMode = intent.extras?.getBoolean("isFromSleepDetectionMode", false) ?: false
        if (fromSleepDetectionMode) {
            sleepDetectionTipsText?.text = getString(R.string.babypro2_setting_open_sleep)
        } else {
            sleepDetectionTipsText?.text = getString(R.string.set_deep_sleep_tips)
        }

        // Cleared first so that a repeated onPostInit does not double the entries and shift the
        // dialog indexes.
        sensitivityItemsList.clear()
        sensitivityItemsList.add(SensitivityBean(getString(R.string.doorbell_setting_high_sensitivity), getString(R.string.baby_setting_two_meter)))
        sensitivityItemsList.add(SensitivityBean(getString(R.string.doorbell_setting_medium_sensitivity), getString(R.string.baby_setting_five_meter)))
        sensitivityItemsList.add(SensitivityBean(getString(R.string.doorbell_setting_low_sensitivity), getString(R.string.baby_setting_ten_meter)))
        sensitivityItemsList.add(SensitivityBean(getString(R.string.baby_setting_sens_close), getString(R.string.baby_setting_sens_close_tips)))

        quiltCoverItemsList.clear()
        quiltCoverItemsList.add(SensitivityBean(getString(R.string.doorbell_setting_high_sensitivity), getString(R.string.baby3_setting_hight_quilt_cover)))
        quiltCoverItemsList.add(SensitivityBean(getString(R.string.doorbell_setting_medium_sensitivity), getString(R.string.baby3_setting_middle_quilt_cover)))
        quiltCoverItemsList.add(SensitivityBean(getString(R.string.doorbell_setting_low_sensitivity), getString(R.string.baby3_setting_low_quilt_cover)))
        quiltCoverItemsList.add(SensitivityBean(getString(R.string.baby_setting_sens_close), getString(R.string.baby3_quilt_cover_monitor_close_tips)))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result for request code 1 re-queries the device with GetAIMode. Its reply reaches
        // refreshViews through commandCallback while that callback is registered.
        if (requestCode == 1) {
            sendCommand("GetAIMode")
        }
    }

    private fun onBackToMainClick(view: View) {
        Baby3App.backToMain()
    }

    /**
     * Rebuilds every control from Baby3App.data, the last reply stored by commandCallback. It is
     * the only place where stored device state reaches the views.
     */
    private fun refreshViews() {
        // Returns without touching any view when no device data has been stored yet.
        var baby3Data: Baby3Data? = Baby3App.data ?: return

        // An empty BLOCK_MODE shows the open-sleep tip. So after the first reply, this replaces
        // the tip that onPostInit chose from the launch flag.
        if (baby3Data!!.BLOCK_MODE.isEmpty()) {
            sleepDetectionTipsText?.text = getString(R.string.babypro2_setting_open_sleep)
        } else {
            sleepDetectionTipsText?.text = getString(R.string.set_deep_sleep_tips)
        }

        // Values other than "1" or "0" leave the switch, the rows and the colours as they were.
        if ("1" == baby3Data.SLEEP_TRACKING) {
            sleepSwitch!!.isChecked = true
            sensitivityLayout!!.isEnabled = true
            quiltCoverLayout!!.isEnabled = true
            babyEventText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_black, null))
            babyQuiltCoverText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_black, null))
        } else if ("0" == baby3Data.SLEEP_TRACKING) {
            sleepSwitch!!.isChecked = false
            babyEventText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_gray, null))
            babyQuiltCoverText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_gray, null))
            sensitivityLayout!!.isEnabled = false
            quiltCoverLayout!!.isEnabled = false
        }

        // A MOVING_NOTIFY of "0" shows closed whatever SLEEP_TRACK_SENSE holds. Otherwise device
        // values 1, 2 and 3 map to low, medium and high, and an empty or unknown value shows
        // medium. For example, SLEEP_TRACK_SENSE "3" shows high.
        if ("0" == baby3Data.MOVING_NOTIFY) {
            sensitivityText!!.text = resources.getString(R.string.baby_setting_sens_closed)
        } else if (!TextUtils.isEmpty(baby3Data.SLEEP_TRACK_SENSE)) {
            when (baby3Data.SLEEP_TRACK_SENSE) {
                "1" -> sensitivityText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_low_sensitivity)
                "2" -> sensitivityText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity)
                "3" -> sensitivityText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_high_sensitivity)
                else -> sensitivityText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity)
            }
        } else {
            sensitivityText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity)
        }

        // QUILT_COVER "0" shows closed first. Quilt cover uses a scale shifted down by one:
        // QUILT_COVER_SENSE "0", "1" and "2" show low, medium and high. So "2" here means high,
        // while "2" for sleep tracking means medium.
        if ("0" == baby3Data.QUILT_COVER) {
            quiltCoverText!!.text = resources.getString(R.string.baby_setting_sens_closed)
        } else if (!TextUtils.isEmpty(baby3Data.QUILT_COVER_SENSE)) {
            when (baby3Data.QUILT_COVER_SENSE) {
                "0" -> quiltCoverText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_low_sensitivity)
                "1" -> quiltCoverText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity)
                "2" -> quiltCoverText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_high_sensitivity)
                else -> quiltCoverText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity)
            }
        } else {
            quiltCoverText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity)
        }
    }

    /**
     * Every setting goes through here as one plain text command to the device named in Baby3App.
     * The result is not read here; the screen changes from device replies only through
     * commandCallback.
     */
    private fun sendCommand(command: String) {
        TencentIOT.instance.sendCmdSync(Baby3App.productId, Baby3App.deviceName, command, 0)
    }

    /**
     * Index is the dialog position, reversed into the device scale: 0 (high) sends 3, 1 sends 2
     * and 2 sends 1. When MOVING_NOTIFY is not "1", including when no data is stored, the change
     * goes through showMovingNotifyDialog instead. Index 3 never arrives here because onClick
     * handles close itself.
     */
    private fun applySensitivity(index: Int) {
        val baby3Data = Baby3App.data
        if (baby3Data != null && "1" == baby3Data.MOVING_NOTIFY) {
            when (index) {
                0 -> {
                    // The label is set at once with the 01 variant string. The next refreshViews
                    // replaces it with the plain level text.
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
            showMovingNotifyDialog(index)
        }
    }

    /**
     * Maps the dialog index to the quilt cover scale: 0 (high) sends 2, 1 sends 1 and 2 (low)
     * sends 0, matching the readings in refreshViews. Other indexes do nothing; the caller sends
     * close for index 3.
     */
    fun applyQuiltCover(index: Int) {
        Baby3App.data
        when (index) {
            0 -> {
                quiltCoverText!!.text = resources.getString(R.string.doorbell_setting_high_sensitivity01)
                sendCommand("SET_QUILT_COVER_V2,2")
            }
            1 -> {
                quiltCoverText!!.text = resources.getString(R.string.doorbell_setting_medium_sensitivity01)
                sendCommand("SET_QUILT_COVER_V2,1")
            }
            2 -> {
                quiltCoverText!!.text = resources.getString(R.string.doorbell_setting_low_sensitivity01)
                sendCommand("SET_QUILT_COVER_V2,0")
            }
        }
    }

    /**
     * Asks before turning movement reminders on. Confirm sends BABY_MOVING_NOTIFY,1 first and then
     * the same level command that applySensitivity would send. Cancel sends nothing and leaves the
     * label unchanged.
     */
    private fun showMovingNotifyDialog(index: Int) {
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
            }).show()
    }

    /**
     * Shown when tracking is switched off from the sleep detection mode entry while BLOCK_MODE is
     * "1". The switch has already flipped off, so cancel sets it back on; only confirm sends
     * SLEEP_TRACKING,0.
     */
    private fun showCloseWarnDialog() {
        CommonDialog.getOrCreate(this)
            .setContentWithGravity(getString(R.string.face_cover_close_warn), getColor(R.color.basis_black), Gravity.START)
            .setCancelText(getString(R.string.Cancel))
            .setConfirmTextAndColor(getString(R.string.baby_ai_close_sure), getColor(R.color.doorbell_red))
            .setPersistent(false)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    sleepSwitch?.isChecked = true
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    setSleepTracking(false)
                    dialog.dismiss()
                }
            }).show()
    }

    /**
     * Sends the command and then enables or greys the two rows and their titles locally, without
     * waiting for the device. The switch itself is left as the user set it.
     */
    private fun setSleepTracking(enabled: Boolean) {
        sendCommand("SLEEP_TRACKING," + (if (enabled) "1" else "0"))
        val textColor = if (enabled) R.color.basis_black else R.color.basis_gray
        sensitivityLayout!!.isEnabled = enabled
        quiltCoverLayout!!.isEnabled = enabled
        babyEventText!!.setTextColor(getColor(textColor))
        babyQuiltCoverText!!.setTextColor(getColor(textColor))
    }

    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.titleLayout -> finish()
            // The switch has already toggled before this listener runs, so isChecked holds the new
            // state. Unchecked means the user is turning tracking off.
            R.id.switch_btn_sleep -> {
                if (isDeviceOnline()) {
                    if (!sleepSwitch!!.isChecked) {
                        if (fromSleepDetectionMode && Baby3App.data != null) {
                            val dataBean = Baby3App.data
                            // The return keeps tracking on until the warning dialog is confirmed.
                            if (dataBean!!.BLOCK_MODE == "1") {
                                showCloseWarnDialog()
                                return
                            }
                        }
                        setSleepTracking(false)
                    } else {
                        setSleepTracking(true)
                    }
                } else {
                    if (sleepSwitch!!.isChecked) {
                        sleepSwitch!!.isChecked = false
                        sensitivityLayout!!.isEnabled = false
                        quiltCoverLayout!!.isEnabled = false
                        val grayColor = currentActivity.resources.getColor(R.color.basis_gray, null)
                        babyEventText!!.setTextColor(grayColor)
                        sensitivityText!!.setTextColor(grayColor)
                        babyQuiltCoverText!!.setTextColor(grayColor)
                    } else if (!sleepSwitch!!.isChecked) {
                        sleepSwitch!!.isChecked = true
                        sensitivityLayout!!.isEnabled = true
                        val blackColor = currentActivity.resources.getColor(R.color.basis_black, null)
                        babyEventText!!.setTextColor(blackColor)
                        sensitivityText!!.setTextColor(blackColor)
                        babyQuiltCoverText!!.setTextColor(blackColor)
                    }
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.rl_sensitivity -> {
                val closeText = resources.getString(R.string.baby_setting_sens_close)
                // The current label preselects an entry. A label that contains the close text is
                // passed as exactly that text.
                val currentSensitivity = if (sensitivityText!!.text.toString().contains(closeText)) {
                    resources.getString(R.string.baby_setting_sens_close)
                } else {
                    sensitivityText!!.text.toString()
                }
                DialogFactory.getInstance().createSensitivityDialog(
                    this,
                    resources.getString(R.string.baby_msg_baby_event_reminder),
                    sensitivityItemsList,
                    currentSensitivity,
                    resources.getString(R.string.Cancel),
                    resources.getString(R.string.remind_light_save)
                ) { choiceDialog, which ->
                    if (isDeviceOnline()) {
                        // Close turns movement reminders off and also resets the level to 2.
                        // refreshViews shows that level as medium once reminders are back on.
                        if (which == 3) {
                            sendCommand("BABY_MOVING_NOTIFY,0")
                            sendCommand("SET_SLEEP_TRACK_SENSE,2")
                        } else {
                            applySensitivity(which)
                        }
                    } else {
                        ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                    }
                    // The dialog closes whichever branch ran.
                    choiceDialog.dismiss()
                }.show()
            }
            R.id.rl_quilt_cover -> {
                val closeText = resources.getString(R.string.baby_setting_sens_close)
                val currentQuiltCover = if (quiltCoverText!!.text.toString().contains(closeText)) {
                    resources.getString(R.string.baby_setting_sens_close)
                } else {
                    quiltCoverText!!.text.toString()
                }
                DialogFactory.getInstance().createSensitivityDialog(
                    this,
                    resources.getString(R.string.baby3_quilt_cover_monitor),
                    quiltCoverItemsList,
                    currentQuiltCover,
                    resources.getString(R.string.Cancel),
                    resources.getString(R.string.remind_light_save)
                ) { choiceDialog, which ->
                    if (isDeviceOnline()) {
                        if (which == 3) {
                            // Close is sent as quilt cover value 3, outside the 0 to 2 level range
                            // that applyQuiltCover uses.
                            sendCommand("SET_QUILT_COVER_V2,3")
                        } else {
                            applyQuiltCover(which)
                        }
                    } else {
                        ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                    }
                    choiceDialog.dismiss()
                }.show()
            }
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

    override fun onDestroy() {
        super.onDestroy()
        sensitivityItemsList.clear()
    }

    override fun onPause() {
        super.onPause()
        // Removed on pause, so replies that arrive while the screen is hidden are neither stored
        // nor redrawn through this activity.
        TencentIOT.instance.unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        // Order matters here: the callback is registered before GetAIMode is sent, so the reply to
        // this query can reach refreshViews.
        Baby3App.setCurrentActivity(this)
        attachRequests()
        TencentIOT.instance.registerCallback(commandCallback)
        sendCommand("GetAIMode")
    }

    companion object {
        /**
         * Passes the flag under the key that onPostInit reads. True makes the screen start with
         * the open-sleep tip and turns on the close warning.
         */
        fun start(context: Context, fromSleepDetectionMode: Boolean) {
            val bundle = Bundle().apply {
                putBoolean("isFromSleepDetectionMode", fromSleepDetectionMode)
            }
            ActivityNavigator.startActivity(context, Baby3SleepDetectionActivity::class.java, bundle)
        }
    }
}
