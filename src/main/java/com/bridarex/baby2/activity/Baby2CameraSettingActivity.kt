/*
 * Lets the user change a camera's speaker volume, audio and LED settings, and opens a separate
 * picture-settings page. Each user action becomes a text command sent through TencentIOT with the
 * product ID and device name from Baby2App. The views change from the device side only when a JSON
 * reply reaches commandCallback. That reply is stored through Baby2App.updateDeviceData, and
 * message 99 on the main-thread handler then reloads the views from Baby2App.data. The requested
 * switch states are kept in muteState and ledState, so a reload shows them over the stored data,
 * and commandCallback is registered from onLayoutInit and onResume and removed in onPause.
 */
package com.bridarex.baby2.activity

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.dialog2.VolumeDialog
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class Baby2CameraSettingActivity : BaseActivity2(), TitleLayout.OnLeftViewClickListener, CompoundButton.OnCheckedChangeListener {

    private lateinit var titleLayout: TitleLayout
    private lateinit var volumeText: TextView
    private lateinit var muteSwitch: SwitchCompat
    private lateinit var ledSwitch: SwitchCompat

    /**
     * Text form of the volume read from Baby2App.data; it is parsed into a number only when the
     * volume dialog opens.
     */
    private var volume: String? = null

    /**
     * Holds "open" or "close" from the last mute switch change, and stays null until the user
     * touches the switch; ledState below works the same way for the LED switch.
     */
    private var muteState: String? = null

    private var ledState: String? = null

    /**
     * Bound to the main looper, so the views touched in handleMessage are updated on the main
     * thread whatever thread posts message 99.
     */
    private val handler: Handler = Handler(Looper.getMainLooper(), Handler.Callback { this.handleMessage(it) })

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            // Replies that are not JSON are dropped with no change to the page.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2App.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(deviceId: String?, data: ByteArray?, dataLen: Int) {
        }

        override fun avDataRecvHandle(deviceId: String?, data: ByteArray?, dataLen: Int) {
        }

        override fun onInfoSEI(info: String?) {
        }
    }

    override fun getLayoutId(): Int = R.layout.baby2_activity_camera_setting

    override fun onPostInit() {
        super.onPostInit()
        val intent = intent
        // Without an intent, or below without extras, the page closes at once; nothing from the
        // extras is read.
        if (intent == null) {
            ActivityNavigator.finishActivity(this)
            return
        }
        val bundle = intent.extras
        if (bundle == null) {
            ActivityNavigator.finishActivity(this)
        }
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        titleLayout = findViewById(R.id.tl_picture_and_sound)
        volumeText = findViewById(R.id.tv_device_volume)
        muteSwitch = findViewById(R.id.switch_button_mute)
        ledSwitch = findViewById(R.id.switch_button_ild)
        // The switches are set here before bindListeners attaches the listeners, so loading the
        // stored state sends no command. If Baby2App.data is null, the views keep their layout
        // defaults.
        Baby2App.data?.let { data ->
            volume = data.Volume
            volumeText.text = volume
            refreshSwitches()
        }
        bindListeners()
    }

    override fun onBackPressed() {
        ActivityNavigator.finishActivity(this)
    }

    /**
     * Shared by both switches, which are told apart by view id. Without a network the switch is
     * flipped back. Otherwise checked sends value 1 and unchecked sends 0, and the request is
     * remembered as "open" or "close".
     */
    override fun onCheckedChanged(buttonView: CompoundButton, state: Boolean) {
        if (buttonView.id == R.id.switch_button_mute) {
            if (!ScreenUtils.isNetworkConnected(currentActivity)) {
                muteSwitch.isChecked = !state
            } else if (isDeviceOnline()) {
                if (state) {
                    sendCommand("SYS_AUDIO,1")
                    // Recorded so that a later reload through updateSwitchStates keeps the switch
                    // where the user put it.
                    muteState = "open"
                } else {
                    sendCommand("SYS_AUDIO,0")
                    muteState = "close"
                }
            } else {
                refreshSwitches()
                ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
            }
        } else if (buttonView.id == R.id.switch_button_ild) {
            if (!ScreenUtils.isNetworkConnected(currentActivity)) {
                ledSwitch.isChecked = !state
            } else if (isDeviceOnline()) {
                if (state) {
                    sendCommand("SET_LED,1")
                    ledState = "open"
                } else {
                    sendCommand("SET_LED,0")
                    ledState = "close"
                }
            } else {
                refreshSwitches()
                ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
            }
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)
        val id = view.id
        // rl_setting_picture opens the picture page, and rl_setting_volume opens the volume dialog
        // at the current volume.
        if (id == R.id.rl_setting_picture) {
            Baby2CameraScreenSettingActivity.start2(currentActivity)
        } else if (id == R.id.rl_setting_volume) {
            // A null volume counts as "0" and a non-numeric one falls back to 0, so the dialog
            // always gets a number; for example "7" opens it at 7.
            val value = try {
                Integer.parseInt(volume ?: "0")
            } catch (e: NumberFormatException) {
                e.printStackTrace()
                0
            }
            // value is the volume at the moment the dialog opened; it is handed to
            // onVolumeSelected for putting the dialog text back.
            VolumeDialog.getInstance(currentActivity)
                .setValue3(value)
                .setListener { dialog, selectedValue ->
                    onVolumeSelected(value, dialog, selectedValue)
                }
                .show()
        }
    }

    override fun onLeftViewClick(titleLayout2: View) {
        onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        // Drops a queued message 99 so the views are not reloaded while the page is paused.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this)
        // Registered again on each resume because onPause removes it.
        TencentIOT.getInstance().registerCallback(commandCallback)
    }

    private fun bindListeners() {
        titleLayout.setOnLeftViewClickListener(this)
        muteSwitch.setOnCheckedChangeListener(this)
        ledSwitch.setOnCheckedChangeListener(this)
        findViewById<View>(R.id.rl_setting_picture).setOnClickListener(this)
        findViewById<View>(R.id.rl_setting_volume).setOnClickListener(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
    }

    /**
     * 99 reloads the volume and the switches from the device data, with the switch listeners
     * removed so no command is sent again, and reapplies the last requested switch states. 98 sets
     * each switch to the opposite of its last requested state. Returning true marks every message
     * as handled.
     */
    private fun handleMessage(msg: Message): Boolean {
        // 99: device data was refreshed from a command response
        if (msg.what == 99) {
            cancelRequests()
            val data = Baby2App.data
            // Relies on updateDeviceData having left Baby2App.data set; the !! throws if it is
            // null.
            volume = data!!.Volume
            volumeText.text = volume
            muteSwitch.setOnCheckedChangeListener(null)
            ledSwitch.setOnCheckedChangeListener(null)
            refreshSwitches()
            // Runs after refreshSwitches so that a remembered request wins. For example, with
            // AUDIO at "0" and muteState "open", the mute switch ends up checked.
            updateSwitchStates()
            muteSwitch.setOnCheckedChangeListener(this)
            ledSwitch.setOnCheckedChangeListener(this)
        } else if (msg.what == 98) {
            if ("open" == muteState) {
                muteSwitch.isChecked = false
            } else if ("close" == muteState) {
                muteSwitch.isChecked = true
            }
            if ("open" == ledState) {
                ledSwitch.isChecked = false
            } else if ("close" == ledState) {
                ledSwitch.isChecked = true
            }
        }
        return true
    }

    /**
     * A null state leaves its switch as refreshSwitches set it.
     */
    private fun updateSwitchStates() {
        if ("open" == muteState) {
            muteSwitch.isChecked = true
        } else if ("close" == muteState) {
            muteSwitch.isChecked = false
        }
        if ("open" == ledState) {
            ledSwitch.isChecked = true
        } else if ("close" == ledState) {
            ledSwitch.isChecked = false
        }
    }

    private fun refreshSwitches() {
        val data = Baby2App.data
        if (data != null) {
            // Only the exact string "1" counts as on; "0", an empty string or any other value
            // leaves the switch unchecked.
            muteSwitch.isChecked = "1" == data.AUDIO
            ledSwitch.isChecked = "1" == data.LED
        }
    }

    // The device is always treated as online.
    private fun isDeviceOnline(): Boolean = true

    /**
     * Without a network only a no-network toast appears, and the dialog stays open. Otherwise the
     * choice is sent, for example 5 gives "SET_SPEAKER_VOLUME,5", and the dialog closes. volume
     * and volumeText change only when the reply arrives.
     */
    private fun onVolumeSelected(currentValue: Int, dialog: VolumeDialog, selectedValue: Int) {
        if (!ScreenUtils.isNetworkConnected(currentActivity)) {
            val activity = currentActivity
            ToastUtil.showDefault(activity, activity.resources.getString(R.string.no_net))
            return
        }
        if (isDeviceOnline()) {
            sendCommand("SET_SPEAKER_VOLUME," + selectedValue)
        } else {
            dialog.updateValueText(currentValue)
            val activity = currentActivity
            ToastUtil.showDefault(activity, activity.resources.getString(R.string.device_not_online_tips))
        }
        dialog.dismiss()
    }

    /**
     * Addressed by Baby2App.productId and deviceName. The return of sendCmdSync is not used, so
     * the page learns the outcome only through commandCallback.
     */
    private fun sendCommand(command: String) {
        TencentIOT.getInstance().sendCmdSync(
            Baby2App.productId,
            Baby2App.deviceName,
            command,
            0
        )
    }
}
