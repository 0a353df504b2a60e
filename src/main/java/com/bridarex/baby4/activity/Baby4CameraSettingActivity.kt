/*
 * Settings screen for the camera's speaker volume, mute and LED switches, backed by the shared
 * Baby4App.data. onLayoutInit fills the volume text and switches from the cache and only then
 * attaches listeners. A toggle or a volume choice is sent through TencentIOT as a text command
 * such as "SET_LED,1". Each JSON response from the device is merged into Baby4App.data, and
 * loadVolume then redraws on the main thread. muteState and ledState hold the user's last choices
 * so that a redraw does not flip a switch back.
 */
package com.bridarex.baby4.activity

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope

import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.blankj.utilcode.util.NetworkUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

import app.dialog2.VolumeDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Baby4CameraSettingActivity : BaseActivity2(), TitleLayout.OnLeftViewClickListener,
    CompoundButton.OnCheckedChangeListener {

    private lateinit var titleLayout: TitleLayout
    private lateinit var volumeView: TextView
    private lateinit var muteSwitch: SwitchCompat
    private lateinit var ledSwitch: SwitchCompat

    /**
     * Last volume text read from Baby4App.data; onClick parses it for the dialog, and loadVolume
     * replaces it after each response.
     */
    private var volume: String? = null
    /**
     * muteState and ledState are "open" or "close" once the user has toggled that switch, and null
     * until then; applySwitchStates lets them override the device's values.
     */
    private var muteState: String? = null
    private var ledState: String? = null

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onDeviceMsgArrived(s: String?, bytes: ByteArray?, n: Int) = Unit

        // Non-JSON responses are ignored. Accepted ones are merged into the shared data and
        // redrawn on the main thread, and lifecycleScope drops the redraw once the activity is
        // destroyed.
        override fun commandRequest(s: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby4App.updateDeviceData(requestCmd)
                lifecycleScope.launch(Dispatchers.Main) {
                    loadVolume()
                }
            }
        }

        override fun avDataRecvHandle(s: String?, bytes: ByteArray?, n: Int) = Unit

        override fun onInfoSEI(info: String?) = Unit
    }

    /**
     * The callback is registered here and again in onResume. onPause removes it, so responses that
     * arrive while the activity is paused do not reach this screen.
     */
    private fun bindListeners() {
        titleLayout.setOnLeftViewClickListener(this)
        muteSwitch.setOnCheckedChangeListener(this)
        ledSwitch.setOnCheckedChangeListener(this)
        findViewById<View>(R.id.rl_setting_picture).setOnClickListener(this)
        findViewById<View>(R.id.rl_setting_volume).setOnClickListener(this)
        findViewById<View>(R.id.rl_setting_calibration).setOnClickListener(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
    }

    /**
     * The device value "1" means on; any other value, including null, leaves the switch unchecked.
     * Setting isChecked fires onCheckedChanged when the state changes and a listener is attached,
     * so callers that must not send commands detach the listeners first.
     */
    private fun refreshSwitches() {
        val info = Baby4App.data
        if (info != null) {
            muteSwitch.isChecked = "1" == info.AUDIO
            ledSwitch.isChecked = "1" == info.LED
        }
    }

    override fun getLayoutId(): Int = R.layout.baby4_activity_camera_setting

    /**
     * The screen finishes itself unless it was launched with an intent that carries extras; the
     * extras themselves are not read in this class.
     */
    override fun onPostInit() {
        super.onPostInit()
        val intent = intent
        if (intent == null) {
            ActivityNavigator.finishActivity(this)
        } else if (intent.getExtras() == null) {
            ActivityNavigator.finishActivity(this)
        }
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        titleLayout = findViewById(R.id.tl_picture_and_sound)
        volumeView = findViewById(R.id.tv_device_volume)
        muteSwitch = findViewById(R.id.switch_button_mute)
        ledSwitch = findViewById(R.id.switch_button_ild)
        // Runs before bindListeners, so setting the switches here sends no commands to the device.
        val info = Baby4App.data
        if (info != null) {
            val volumeStr = info.Volume
            volume = volumeStr
            volumeView.text = volumeStr
            refreshSwitches()
        }
        bindListeners()
    }

    override fun onCheckedChanged(buttonView: CompoundButton, checked: Boolean) {
        val viewId = buttonView.id
        if (viewId == R.id.switch_button_mute) {
            if (!NetworkUtils.isConnected()) {
                muteSwitch.isChecked = !checked
                return
            }
            if (isDeviceOnline()) {
                // The choice is stored right after the command is sent. A later redraw therefore
                // keeps the switch on even if the next response still reports AUDIO "0".
                if (checked) {
                    sendCommand("SYS_AUDIO,1")
                    muteState = "open"
                } else {
                    sendCommand("SYS_AUDIO,0")
                    muteState = "close"
                }
            } else {
                refreshSwitches()
                showToast(R.string.device_not_online_tips)
            }
        } else if (viewId == R.id.switch_button_ild) {
            if (!NetworkUtils.isConnected()) {
                ledSwitch.isChecked = !checked
                return
            }
            if (isDeviceOnline()) {
                if (checked) {
                    sendCommand("SET_LED,1")
                    ledState = "open"
                } else {
                    sendCommand("SET_LED,0")
                    ledState = "close"
                }
            } else {
                refreshSwitches()
                showToast(R.string.device_not_online_tips)
            }
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        val viewId = v.id
        if (viewId == R.id.rl_setting_picture) {
            Baby4CameraScreenSettingActivity.start(currentActivity)
            return
        }
        if (viewId == R.id.rl_setting_volume) {
            // Missing or non-numeric volume text falls back to 0: "7" gives 7, while null or "abc"
            // gives 0.
            val volumeInt = try {
                volume?.toInt() ?: 0
            } catch (e: NumberFormatException) {
                e.printStackTrace()
                0
            }
            VolumeDialog.getInstance(currentActivity)
                .setValue3(volumeInt)
                .setListener { dialog, value ->
                    onVolumeSelected(volumeInt, dialog, value)
                }
                .show()
            return
        }
        if (viewId == R.id.rl_setting_calibration) {
            ActivityNavigator.startActivity(this, Baby4CalibrationActivity::class.java, null)
        }
    }

    /**
     * volumeInt is the value shown when the dialog opened. Without a network only a toast is shown
     * and the dialog stays open. Otherwise the chosen value is sent, for example 5 as
     * "SET_SPEAKER_VOLUME,5", and the dialog closes; volume itself changes only when a response
     * reaches loadVolume.
     */
    private fun onVolumeSelected(volumeInt: Int, licenseLevelDialog: VolumeDialog, value: Int) {
        if (!NetworkUtils.isConnected()) {
            showToast(R.string.no_net)
            return
        }
        if (isDeviceOnline()) {
            sendCommand("SET_SPEAKER_VOLUME," + value)
        } else {
            // Restore the previous volume in the dialog
            licenseLevelDialog.updateValueText(volumeInt)
            showToast(R.string.device_not_online_tips)
        }
        licenseLevelDialog.dismiss()
    }

    /**
     * Sends a "NAME,value" command string to the device identified by Baby4App.productId and
     * deviceName.
     */
    private fun sendCommand(s: String) {
        TencentIOT.getInstance().sendCmdSync(
            Baby4App.productId,
            Baby4App.deviceName,
            s,
            0
        )
    }

    /**
     * The listeners are removed while refreshSwitches and applySwitchStates set the switches, so
     * the redraw itself cannot send SYS_AUDIO or SET_LED commands. They are reattached afterwards.
     */
    private fun loadVolume() {
        cancelRequests()
        val d = Baby4App.data!!
        val vol = d.Volume
        volume = vol
        volumeView.text = vol
        muteSwitch.setOnCheckedChangeListener(null)
        ledSwitch.setOnCheckedChangeListener(null)
        refreshSwitches()
        applySwitchStates()
        muteSwitch.setOnCheckedChangeListener(this)
        ledSwitch.setOnCheckedChangeListener(this)
    }

    /**
     * Overrides the device's values with the user's last choice: if ledState is "open" while the
     * response has LED "0", the switch still shows on. A null state keeps the value set by
     * refreshSwitches.
     */
    private fun applySwitchStates() {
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

    /**
     * The back arrow goes through the back dispatcher, so any registered back callbacks run as
     * they would for the system back action.
     */
    override fun onLeftViewClick(v: View) {
        onBackPressedDispatcher.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        Baby4App.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
    }

    // The device is always treated as online
    private fun isDeviceOnline(): Boolean = true

    private fun showToast(resId: Int) {
        ToastUtil.showDefault(this, resources.getString(resId))
    }

}
