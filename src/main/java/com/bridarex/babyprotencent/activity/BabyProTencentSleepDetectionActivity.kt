/*
 * Shows and edits a baby monitor's sleep-tracking switch and the motion sensitivity of its event
 * reminder. While the screen is resumed, it registers commandCallback with TencentIOT and asks the
 * device for its state with "GetAIMode". Each JSON reply is stored through
 * BabyProTencentApp.updateDeviceData, and message 99 on the main-looper handler then redraws the
 * switch and label from BabyProTencentApp.data. User choices go back to the device as text
 * commands through sendCmd, and the label is also set locally at once. The dialog's chosen index
 * is turned into commands by its position in sensitivityList, which onPostInit builds.
 */
package com.bridarex.babyprotencent.activity

import android.app.Dialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.SensitivityBean
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.util.GuidanceSpanHelper
import com.bridarex.tencent_iot.TencentIOT
import listener.DialogActionListener

class BabyProTencentSleepDetectionActivity : BaseActivity2() {

    private var sleepSwitch: SwitchCompat? = null
    private var sensitivityLayout: RelativeLayout? = null
    private var sensitivityText: TextView? = null
    private var babyEventText: TextView? = null
    /**
     * Choices for the sensitivity dialog, in the order high, medium, low, then off. The order
     * matters because onClick and applySensitivity map the chosen index straight to commands.
     */
    private var sensitivityList: MutableList<SensitivityBean> = ArrayList()


    /**
     * Receives device traffic only between onResume and onPause; only commandRequest does
     * anything, and the other three hooks are empty.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(devId: String?, data: ByteArray?, channel: Int) {
        }

        override fun commandRequest(devId: String, cmd: String) {
            // Replies that are not JSON are dropped. A JSON reply updates the shared device data,
            // then the redraw is posted to the main-looper handler so the views are changed on the
            // main thread.
            if (JsonUtil.isJsonString(cmd)) {
                BabyProTencentApp.updateDeviceData(cmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(devId: String?, data: ByteArray?, channel: Int) {
        }

        override fun onInfoSEI(sei: String?) {
        }
    }

    // Message 99: device data was updated, refresh the UI
    private val handler: Handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        if (msg.what == 99) {
            cancelRequests()
            refreshSensitivityUi()
        }
        true
    })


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
        return R.layout.babyprotencent_activity_sleep_detection
    }

    override fun onPostInit() {
        super.onPostInit()

        // Without device data the list stays empty, so the sensitivity dialog would offer no
        // choices.
        val device = BabyProTencentApp.data ?: return
        // Keeps only the part before the first slash, e.g. VER "20240224/abc" gives "20240224"; a
        // VER with no slash is used whole.
        val version =
            if (device.VER.contains("/")) device.VER.substring(0, device.VER.indexOf("/")) else device.VER
        sensitivityList.clear()
        val sensitivityBeanHigh =
            SensitivityBean(getString(R.string.doorbell_setting_high_sensitivity), getString(R.string.baby_setting_two_meter))
        val sensitivityBeanMed =
            SensitivityBean(getString(R.string.doorbell_setting_medium_sensitivity), getString(R.string.baby_setting_five_meter))
        val sensitivityBeanLow =
            SensitivityBean(getString(R.string.doorbell_setting_low_sensitivity), getString(R.string.baby_setting_ten_meter))
        val sensitivityBeanOff =
            SensitivityBean(getString(R.string.baby_setting_sens_close), getString(R.string.baby_setting_sens_close_tips))
        sensitivityList.add(sensitivityBeanHigh)
        sensitivityList.add(sensitivityBeanMed)
        sensitivityList.add(sensitivityBeanLow)
        // The "off" entry lands at index 3, which onClick treats as turning reminders off; with
        // version "20240224" there is no such entry.
        if (version != "20240224") {
            sensitivityList.add(sensitivityBeanOff)
        }
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        sleepSwitch = findViewById(R.id.switch_btn_sleep)
        babyEventText = findViewById(R.id.tv_baby_event)
        sensitivityLayout = findViewById(R.id.rl_sensitivity)
        sensitivityText = findViewById(R.id.tv_sensitivity)

        sleepSwitch?.setOnClickListener(this)
        sensitivityLayout?.setOnClickListener(this)
        titleLayout.setOnClickListener(this)

        val guidanceLayout = findViewById<LinearLayout>(R.id.guidanceLayout)
        GuidanceSpanHelper.bind(this, guidanceLayout!!,true)

        BabyProTencentApp.addActivity(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 asks the device for its mode again, so the reply can refresh this screen
        // through commandRequest.
        if (requestCode == 1) {
            sendCmd("GetAIMode")
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.titleLayout -> {
                finish()
                return
            }
            // A SwitchCompat toggles its checked state before the click listener runs, so
            // isChecked here is already the user's new choice. Unchecked sends "SLEEP_TRACKING,0"
            // and disables the sensitivity row; checked sends "SLEEP_TRACKING,1" and enables it.
            R.id.switch_btn_sleep -> {
                if (isOnline()) {
                    if (!sleepSwitch!!.isChecked) {
                        sendCmd("SLEEP_TRACKING,0")
                        sensitivityLayout!!.isEnabled = false
                        babyEventText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_gray, null))
                    } else {
                        sendCmd("SLEEP_TRACKING,1")
                        sensitivityLayout!!.isEnabled = true
                        babyEventText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_black, null))
                    }
                } else {
                    if (sleepSwitch!!.isChecked) {
                        sleepSwitch!!.isChecked = false
                        sensitivityLayout!!.isEnabled = false
                        babyEventText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_gray, null))
                        sensitivityText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_gray, null))
                    } else if (!sleepSwitch!!.isChecked) {
                        sleepSwitch!!.isChecked = true
                        sensitivityLayout!!.isEnabled = true
                        babyEventText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_black, null))
                        sensitivityText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_black, null))
                    }
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
            R.id.rl_sensitivity -> {
                var str = ""
                // Any label that contains the close string is reduced to exactly that string
                // before it is passed to the dialog as the current choice; other labels are passed
                // as they are.
                if (sensitivityText!!.text.toString()
                        .contains(resources.getString(R.string.baby_setting_sens_close))
                ) {
                    str = resources.getString(R.string.baby_setting_sens_close)
                } else {
                    str = sensitivityText!!.text.toString()
                }
                DialogFactory.getInstance().createSensitivityDialog(this, resources.getString(R.string.baby_msg_baby_event_reminder), sensitivityList, str, resources.getString(R.string.Cancel), resources.getString(R.string.remind_light_save)) { dialog, index ->

                    if (isOnline()) {
                        // Index 3 is the "off" entry. Reminders are switched off with
                        // "BABY_MOVING_NOTIFY,0" and the sensitivity is set to level 2, the same
                        // level the medium choice sends.
                        if (index == 3) {
                            sendCmd("BABY_MOVING_NOTIFY,0")
                            sendCmd("SET_SLEEP_TRACK_SENSE,2")
                        } else {
                            applySensitivity(index)
                        }
                    } else {
                        ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                    }
                    // The dialog closes after either branch, whether or not a command was sent.
                    dialog.dismiss()
                }.show()
            }
        }
    }

    /**
     * Asks for confirmation before a level is picked while reminders are off. Only on confirm is
     * "BABY_MOVING_NOTIFY,1" sent, followed by the level command and a new label; cancel leaves
     * the device and label unchanged. onClick handles index 3 itself, so the when below has no
     * branch for it.
     */
    private fun showSensitivityDialog(index: Int) {
        CommonDialog.getOrCreate(this)
            .setContent(resources.getString(R.string.babypro_tencent_more_event_remind_tips))
            .setCancelText(resources.getString(R.string.Cancel))
            .setConfirmText(resources.getString(R.string.baby_ai_open_sure))
            .setPersistent(true)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    sendCmd("BABY_MOVING_NOTIFY,1")
                    // Levels run opposite to the list order: index 0 (high) sends 3, index 1
                    // (medium) sends 2, and index 2 (low) sends 1.
                    when (index) {
                        0 -> {
                            sensitivityText!!.text =
                                resources.getString(R.string.doorbell_setting_high_sensitivity01)
                            sendCmd("SET_SLEEP_TRACK_SENSE,3")
                        }
                        1 -> {
                            sensitivityText!!.text =
                                resources.getString(R.string.doorbell_setting_medium_sensitivity01)
                            sendCmd("SET_SLEEP_TRACK_SENSE,2")
                        }
                        2 -> {
                            sensitivityText!!.text =
                                resources.getString(R.string.doorbell_setting_low_sensitivity01)
                            sendCmd("SET_SLEEP_TRACK_SENSE,1")
                        }
                    }
                }
            }).show()
    }

    /**
     * Applies a level for indices 0 to 2. When MOVING_NOTIFY is already "1", or the version is
     * "20240224", the level is sent at once. Otherwise showSensitivityDialog asks first. Example:
     * MOVING_NOTIFY "0" with VER "20240224/x" sends directly, while the same flag with any other
     * version opens the confirmation.
     */
    private fun applySensitivity(index: Int) {
        // With no device data the selection is dropped: no command is sent and the label stays as
        // it was.
        val device = BabyProTencentApp.data ?: return
        val movingNotify = device.MOVING_NOTIFY
        val version =
            if (device.VER.contains("/")) device.VER.substring(0, device.VER.indexOf("/"))
            else device.VER
        if (movingNotify == "1" || version == "20240224") {
            when (index) {
                0 -> {
                    sensitivityText!!.text = resources.getString(R.string.doorbell_setting_high_sensitivity01)
                    sendCmd("SET_SLEEP_TRACK_SENSE,3")
                }
                1 -> {
                    sensitivityText!!.text = resources.getString(R.string.doorbell_setting_medium_sensitivity01)
                    sendCmd("SET_SLEEP_TRACK_SENSE,2")
                }
                2 -> {
                    sensitivityText!!.text = resources.getString(R.string.doorbell_setting_low_sensitivity01)
                    sendCmd("SET_SLEEP_TRACK_SENSE,1")
                }
            }
        } else {
            showSensitivityDialog(index)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        sensitivityList.clear()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so replies that arrive while the screen is
        // paused no longer reach commandCallback.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        BabyProTencentApp.setCurrentActivity(this)
        attachRequests()
        // The callback is registered before "GetAIMode" is sent, so the reply can reach
        // commandRequest.
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCmd("GetAIMode")
    }

    /**
     * Redraws the screen from the shared device data. SLEEP_TRACKING "1" or "0" sets the switch
     * and the row state; any other value leaves them as they are. With MOVING_NOTIFY "0" on
     * versions other than "20240224", the label reads closed and the level is not shown.
     */
    private fun refreshSensitivityUi() {
        val device = BabyProTencentApp.data ?: return
        val ver = device.VER
        val movingNotify = device.MOVING_NOTIFY
        val sleepOpen = device.SLEEP_TRACKING
        val sensitivity = device.SLEEP_TRACK_SENSE

        if ("1" == sleepOpen) {
            sleepSwitch!!.isChecked = true
            sensitivityLayout!!.isEnabled = true
            babyEventText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_black, null))
        } else if ("0" == sleepOpen) {
            sleepSwitch!!.isChecked = false
            babyEventText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_gray, null))
            sensitivityLayout!!.isEnabled = false
        }
        val version = if (ver.contains("/")) ver.substring(0, ver.indexOf("/")) else ver
        if ("0" == movingNotify && version != "20240224") {
            sensitivityText!!.text = resources.getString(R.string.baby_setting_sens_closed)
            return
        }
        // An empty SLEEP_TRACK_SENSE shows medium, the same as an unknown value in the else branch
        // below.
        if (sensitivity.isEmpty()) {
            sensitivityText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity)
            return
        }
        // Device levels map back to labels: "1" is low, "2" is medium and "3" is high, the reverse
        // of the dialog's index order.
        when (sensitivity) {
            "1" -> sensitivityText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_low_sensitivity)
            "2" -> sensitivityText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity)
            "3" -> sensitivityText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_high_sensitivity)
            else -> sensitivityText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity)
        }
    }

    /**
     * Every command goes through sendCmdSync to the device named by BabyProTencentApp.productId
     * and deviceName, with the last argument always 0.
     */
    private fun sendCmd(cmd: String) {
        TencentIOT.getInstance().sendCmdSync(BabyProTencentApp.productId, BabyProTencentApp.deviceName, cmd, 0)
    }

    private fun isOnline(): Boolean {
        return true
    }

    companion object
}
