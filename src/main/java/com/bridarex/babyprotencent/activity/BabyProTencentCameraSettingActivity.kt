/*
 * Lets the user change the camera's speaker volume, mute switch and LED switch. Each switch flip
 * and volume choice is sent as a text command through TencentIOT.sendCmdSync. When a JSON reply
 * arrives, the command callback merges it into BabyProTencentApp.data and posts message 99. The
 * main-looper handler then refreshes the volume text and switches, first from device data and then
 * from the state the user last sent. The callback is registered in registerListeners and again in
 * onResume; onPause removes it and drops pending handler messages.
 */
package com.bridarex.babyprotencent.activity

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.blankj.utilcode.util.NetworkUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import app.dialog2.VolumeDialog

class BabyProTencentCameraSettingActivity : BaseActivity2(), TitleLayout.OnLeftViewClickListener, CompoundButton.OnCheckedChangeListener{

    lateinit var titleLayout: TitleLayout
    lateinit var volumeText: TextView
    lateinit var muteSwitch: SwitchCompat;
    lateinit var ledSwitch: SwitchCompat
    /**
     * Last reported volume as text; the volume dialog parses it to an integer.
     */
    var volume: String? = null
    /**
     * Mute state the user last sent: "open" for a checked switch, "close" otherwise, null until
     * the first toggle. Both states are reapplied after every device reply.
     */
    var audioState: String? = null
    var ledState: String? = null

    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {}

        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                BabyProTencentApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {}

        override fun onInfoSEI(info: String?) {}
    }
    // 99: the device answered a command; 98: set the switches opposite to the stored states
    val handlerCallback = Handler.Callback{
        when(it.what){
            99 -> {
                cancelRequests()
                val data = BabyProTencentApp.data!!
                // The volume text changes only when the device replies, not when the user picks a
                // value.
                volume = data.Volume
                volumeText.setText(volume)
                // The switches take the device's reported states, then the last state the user
                // sent ("open" or "close"); listeners are removed meanwhile, so no command is sent.
                muteSwitch.setOnCheckedChangeListener(null)
                ledSwitch.setOnCheckedChangeListener(null)
                updateSwitchStates()
                syncSwitchStates()
                muteSwitch.setOnCheckedChangeListener(this)
                ledSwitch.setOnCheckedChangeListener(this)
            }
            98 -> {
                if ("open" == audioState) {
                    muteSwitch.isChecked = false
                } else if ("close" == audioState) {
                    muteSwitch.isChecked = true
                }
                if ("open" == ledState) {
                    ledSwitch.isChecked = false
                } else if ("close" == ledState) {
                    ledSwitch.isChecked = true
                }
            }
        }
        true
    }
    val handler = Handler(Looper.getMainLooper(), handlerCallback)

    private fun isDeviceOnline(): Boolean {
        return true
    }

    private fun registerListeners() {
        titleLayout.setOnLeftViewClickListener(this)
        muteSwitch.setOnCheckedChangeListener(this)
        ledSwitch.setOnCheckedChangeListener(this)
        findViewById<View>(R.id.rl_setting_picture).setOnClickListener(this)
        findViewById<View>(R.id.rl_setting_volume).setOnClickListener(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
    }

    /**
     * A switch is checked only when the device field equals "1"; any other value, including null,
     * unchecks it. With no device data the switches stay as they are.
     */
    private fun updateSwitchStates() {
        val deviceData = BabyProTencentApp.data
        if (deviceData != null) {
            muteSwitch.isChecked = "1" == deviceData.AUDIO
            ledSwitch.isChecked = "1" == deviceData.LED
        }
    }

    /**
     * With no network, a toast is shown and the method returns before dismissing, so the dialog
     * stays open. Otherwise it sends the chosen level, for example selected 5 gives
     * "SET_SPEAKER_VOLUME,5", and then closes the dialog.
     */
    private fun onVolumeSelected(value: Int, dialog: VolumeDialog, selected: Int) {
        if (!NetworkUtils.isConnected()) {
            ToastUtil.showDefault(
                currentActivity,
                currentActivity.resources.getString(R.string.no_net)
            )
            return
        }
        if (isDeviceOnline()) {
            sendCommand("SET_SPEAKER_VOLUME," + selected)
        } else {
            dialog.updateValueText(value)
            ToastUtil.showDefault(
                currentActivity,
                currentActivity.resources.getString(R.string.device_not_online_tips)
            )
        }
        dialog.dismiss()
    }

    /**
     * Every command goes to the device identified by the app's productId and deviceName.
     */
    private fun sendCommand(command: String) {
        TencentIOT.getInstance().sendCmdSync(
            BabyProTencentApp.productId,
            BabyProTencentApp.deviceName,
            command,
            0
        )
    }

    /**
     * A null state leaves its switch alone, so until the user toggles it the device-reported value
     * stands.
     */
    private fun syncSwitchStates() {
        if ("open" == audioState) {
            muteSwitch.isChecked = true
        } else if ("close" == audioState) {
            muteSwitch.isChecked = false
        }
        if ("open" == ledState) {
            ledSwitch.isChecked = true
        } else if ("close" == ledState) {
            ledSwitch.isChecked = false
        }
    }

    override fun getLayoutId()= R.layout.babyprotencent_activity_camera_setting

    /**
     * The views are first filled from cached data, if any, before the listeners are attached.
     * Setting the switches therefore sends no command at start-up.
     */
    override fun onLayoutInit() {
        super.onLayoutInit()
        titleLayout = findViewById<TitleLayout>(R.id.tl_picture_and_sound)
        volumeText = findViewById<TextView>(R.id.tv_device_volume)
        muteSwitch = findViewById<SwitchCompat>(R.id.switch_button_mute)
        ledSwitch = findViewById<SwitchCompat>(R.id.switch_button_ild)
        val deviceData = BabyProTencentApp.data
        if (deviceData != null) {
            volume = deviceData.Volume
            volumeText.setText(volume)
            updateSwitchStates()
        }
        registerListeners()
    }

    override fun onBackPressed() {
        ActivityNavigator.finishActivity(this)
    }

    /**
     * Checking the mute switch sends "SYS_AUDIO,1" and unchecking sends "SYS_AUDIO,0". The LED
     * switch sends "SET_LED,1" or "SET_LED,0" in the same way. The matching state field is
     * recorded before the command goes out.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        when(compoundButton.id){
            R.id.switch_button_mute -> {
                // Without a network connection no command is sent, and the switch is set to the
                // opposite of the new value.
                if (!NetworkUtils.isConnected()) {
                    muteSwitch.setChecked(!isChecked)
                    return
                }
                if (isDeviceOnline()) {
                    val command: String
                    if (isChecked) {
                        command = "SYS_AUDIO,1"
                        audioState = "open"
                    } else {
                        command = "SYS_AUDIO,0"
                        audioState = "close"
                    }
                    sendCommand(command)
                } else {
                    updateSwitchStates()
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
            R.id.switch_button_ild -> {
                if (!NetworkUtils.isConnected()) {
                    ledSwitch.setChecked(!isChecked)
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
                    updateSwitchStates()
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when(v.id){
            R.id.rl_setting_picture -> {
                BabyProTencentCameraScreenSettingActivity.launch(currentActivity)
            }
            R.id.rl_setting_volume -> {
                // A null volume or non-numeric text falls back to 0. For example, "7" gives 7 and
                // "abc" gives 0. The parsed value becomes the dialog's starting value and is
                // passed on to onVolumeSelected.
                val value = try {
                    volume?.toInt() ?: 0
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                    0
                }
                VolumeDialog.getInstance(currentActivity).setValue3(value).setListener { dialog, selected ->
                    onVolumeSelected(value, dialog, selected)
                }.show()
            }
        }
    }

    /**
     * The back arrow in the title bar finishes the screen through onBackPressed, which is
     * overridden to use ActivityNavigator.
     */
    override fun onLeftViewClick(view: View) {
        onBackPressed()
    }

    /**
     * Dropping queued messages here means a reply that arrived just before the pause does not
     * redraw the views while the screen is not shown.
     */
    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The callback is registered again here so replies reach this screen after it returns from
     * another activity, such as the picture settings screen.
     */
    override fun onResume() {
        super.onResume()
        BabyProTencentApp.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
    }
}
