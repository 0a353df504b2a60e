/*
 * Shows a camera's speaker volume, audio switch and LED switch, and sends each change to the
 * device as a text command through TencentIOT. Starting values come from Baby2PlusApp.data. A
 * switch toggle or a volume dialog choice is turned into a command string and passed to
 * sendCommand. When the command callback receives a JSON command, it stores it with
 * Baby2PlusApp.updateDeviceData and posts message 99 to a main-looper handler, which reloads the
 * volume and switches. muteState and ledState keep the user's last toggles so that this reload can
 * apply them again over the reported values.
 */
package com.bridarex.baby2plus.activity

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.dialog2.VolumeDialog
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.blankj.utilcode.util.NetworkUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class Baby2PlusCameraSettingActivity : BaseActivity2(), TitleLayout.OnLeftViewClickListener, CompoundButton.OnCheckedChangeListener {

    private var titleLayout: TitleLayout? = null
    private var volumeView: TextView? = null
    private var muteSwitch: SwitchCompat? = null
    private var ildSwitch: SwitchCompat? = null

    /**
     * Last known volume text. It is shown in volumeView and parsed as the volume dialog's starting
     * value.
     */
    private var volume: String? = null
    /**
     * Both this and ledState stay null until the user toggles that switch, then hold "open" or
     * "close". syncSwitchStates sets the switch to match, and message 98 sets it to the opposite.
     */
    private var muteState: String? = null
    private var ledState: String? = null

    override fun getLayoutId(): Int {
        return R.layout.baby2plus_activity_camera_setting
    }

    /**
     * The activity finishes when there is no intent or the intent carries no extras, although no
     * extra is read here.
     */
    override fun onPostInit() {
        super.onPostInit()
        val intent = intent ?: run {
            ActivityNavigator.finishActivity(this)
            return
        }
        if (intent.extras == null) {
            ActivityNavigator.finishActivity(this)
            return
        }
    }

    override fun onLayoutInit() {
        super.onLayoutInit()

        titleLayout = findViewById(R.id.tl_picture_and_sound)
        volumeView = findViewById(R.id.tv_device_volume)
        muteSwitch = findViewById(R.id.switch_button_mute)
        ildSwitch = findViewById(R.id.switch_button_ild)

        // With no device data yet, the views keep their layout defaults, but the listeners are
        // still registered below.
        val data = Baby2PlusApp.data
        if (data != null) {
            volume = data.Volume
            volumeView?.text = volume
            refreshSwitchStates()
        }

        registerListeners()
    }

    private fun registerListeners() {
        titleLayout!!.setOnLeftViewClickListener(this)
        muteSwitch!!.setOnCheckedChangeListener(this)
        ildSwitch!!.setOnCheckedChangeListener(this)

        // The activity itself is the click listener for these rows, so taps arrive in onClick.
        findViewById<View>(R.id.rl_setting_picture).setOnClickListener(this)
        findViewById<View>(R.id.rl_setting_volume).setOnClickListener(this)

        // The callback is registered here and again in onResume, and unregistered in onPause.
        TencentIOT.getInstance().registerCallback(commandCallback)
    }

    private fun refreshSwitchStates() {
        val data = Baby2PlusApp.data ?: return

        // A switch is on only when the field is exactly "1"; any other value, null included, turns
        // it off. In onLayoutInit this runs before the listeners are attached, so setting the
        // switches there sends nothing.
        muteSwitch!!.isChecked = "1" == data.AUDIO
        ildSwitch!!.isChecked = "1" == data.LED
    }

    override fun onBackPressed() {
        ActivityNavigator.finishActivity(this)
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.switch_button_mute -> {
                // With no phone network, the switch is set back to its previous position and no
                // command is sent.
                if (!NetworkUtils.isConnected()) {
                    muteSwitch!!.isChecked = !isChecked
                    return
                }

                if (isDeviceOnline()) {
                    val command: String
                    // For example, turning the mute switch on sends "SYS_AUDIO,1" and records
                    // muteState as "open".
                    if (isChecked) {
                        command = "SYS_AUDIO,1"
                        muteState = "open"
                    } else {
                        command = "SYS_AUDIO,0"
                        muteState = "close"
                    }
                    sendCommand(command)
                } else {
                    refreshSwitchStates()
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.switch_button_ild -> {
                if (!NetworkUtils.isConnected()) {
                    ildSwitch!!.isChecked = !isChecked
                    return
                }

                if (isDeviceOnline()) {
                    val command: String
                    if (isChecked) {
                        command = "SET_LED,1"
                        ledState = "open"
                    } else {
                        command = "SET_LED,0"
                        ledState = "close"
                    }
                    sendCommand(command)
                } else {
                    refreshSwitchStates()
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                }
            }
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.rl_setting_picture -> {
                Baby2PlusCameraScreenSettingActivity.start4(currentActivity)
            }
            R.id.rl_setting_volume -> {
                // A missing or non-numeric volume opens the dialog at 0; "7" opens it at 7.
                val currentVolume = try {
                    Integer.parseInt(volume ?: "")
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                    0
                }

                VolumeDialog.getInstance(currentActivity)
                    .setValue3(currentVolume)
                    .setListener { dialog, value ->
                        if (!NetworkUtils.isConnected()) {
                            ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.no_net))
                            return@setListener
                        }

                        if (isDeviceOnline()) {
                            sendCommand("SET_SPEAKER_VOLUME,$value")
                        } else {
                            dialog.updateValueText(currentVolume)
                            ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                        }
                        dialog.dismiss()
                    }
                    .show()
            }
        }
    }

    override fun onLeftViewClick(v: View) {
        onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Pending handler messages are dropped, so device replies that were queued but not yet
        // handled are not applied.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        mHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        Baby2PlusApp.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
    }

    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(s: String?, bytes: ByteArray?, i: Int) {
        }

        override fun commandRequest(deviceId: String, command: String) {
            // Only commands accepted by JsonUtil are saved. The view update is posted to the
            // main looper, whatever thread delivers the callback.
            if (JsonUtil.isJsonString(command)) {
                Baby2PlusApp.updateDeviceData(command)
                mHandler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(deviceId: String?, bytes: ByteArray?, i: Int) {
        }

        override fun onInfoSEI(s: String?) {
        }
    }

    private val handler: Handler.Callback = Handler.Callback { msg ->
        when (msg.what) {
            99 -> {
                cancelRequests()
                val data = Baby2PlusApp.data
                volume = data!!.Volume
                volumeView!!.text = volume

                // The listeners are detached so that setting isChecked from device data does not
                // call onCheckedChanged and send the same state back as a command.
                muteSwitch!!.setOnCheckedChangeListener(null)
                ildSwitch!!.setOnCheckedChangeListener(null)
                refreshSwitchStates()
                syncSwitchStates()
                muteSwitch!!.setOnCheckedChangeListener(this)
                ildSwitch!!.setOnCheckedChangeListener(this)
            }
            98 -> {
                when (muteState) {
                    "open" -> muteSwitch!!.isChecked = false
                    "close" -> muteSwitch!!.isChecked = true
                }

                when (ledState) {
                    "open" -> ildSwitch!!.isChecked = false
                    "close" -> ildSwitch!!.isChecked = true
                }
            }
            else -> {
            }
        }
        // Returning true marks every message as handled by this callback.
        true
    }

    /**
     * The handler is bound to the main looper, so the view updates for messages 99 and 98 run on
     * the UI thread.
     */
    private val mHandler: Handler = Handler(Looper.getMainLooper(), handler)

    /**
     * The user's last toggles are applied over the device's reported states. Message 99 runs this
     * with the switch listeners removed, so no command is sent again.
     */
    private fun syncSwitchStates() {
        when (muteState) {
            "open" -> muteSwitch!!.isChecked = true
            "close" -> muteSwitch!!.isChecked = false
        }

        when (ledState) {
            "open" -> ildSwitch!!.isChecked = true
            "close" -> ildSwitch!!.isChecked = false
        }
    }


    /**
     * productId is passed as the device id argument and deviceName as the token argument, with 0
     * as the last argument. The call's result is not used.
     */
    private fun sendCommand(command: String) {
        val deviceId = Baby2PlusApp.productId
        val token = Baby2PlusApp.deviceName
        TencentIOT.getInstance().sendCmdSync(deviceId, token, command, 0)
    }

    // The device is treated as always online.
    private fun isDeviceOnline(): Boolean {
        return true
    }
}
