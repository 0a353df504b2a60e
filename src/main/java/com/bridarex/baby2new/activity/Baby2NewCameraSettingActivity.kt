/*
 * Lets the user switch camera audio and the LED, set the speaker volume and open picture settings.
 * Each change goes to the device as a text command through TencentIOT. Views start from the cached
 * Baby2NewApp.data, where "1" means checked. JSON replies update that shared data and post message
 * 99, and the main-thread handler reloads the volume and switches from it. audioStatus and
 * ledStatus hold the user's last choice, "open" or "close", so a reply does not undo it.
 * commandCallback is registered in registerListeners and in onResume, and removed in onPause
 * together with queued messages.
 */
package com.bridarex.baby2new.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.dialog2.VolumeDialog
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.blankj.utilcode.util.NetworkUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class Baby2NewCameraSettingActivity : BaseActivity2(), TitleLayout.OnLeftViewClickListener, CompoundButton.OnCheckedChangeListener {
    private lateinit var titleLayout: TitleLayout
    private lateinit var volumeView: TextView
    private lateinit var muteSwitch: SwitchCompat
    private lateinit var ledSwitch: SwitchCompat
    /**
     * Holds the device's Volume text. onLayoutInit and message 99 set it, and onClick parses it
     * for the volume dialog.
     */
    private var volume: String? = null
    /**
     * Both stay null until the user toggles the matching switch. While null, the switch keeps the
     * value the device reports.
     */
    private var audioStatus: String? = null
    private var ledStatus: String? = null

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2NewApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun avDataRecvHandle(eventName: String?, userData: ByteArray?, avData: Int) {}

        override fun onDeviceMsgArrived(eventName: String?, userData: ByteArray?, avData: Int) {}

        override fun onInfoSEI(info: String?) {}
    }

    /**
     * Acts on messages 99 and 98 only and reports every message as handled.
     */
    private val handlerCallback = Handler.Callback { msg ->
        when (msg.what) {
            99 -> {
                cancelRequests()
                val d = Baby2NewApp.data!!
                volume = d.Volume
                volumeView.text = volume
                // Loads the device's switch states, then reapplies the user's last switch choice;
                // a null or unknown status leaves that switch as the device reports it. The
                // listeners are removed meanwhile, so no command is sent again.
                muteSwitch.setOnCheckedChangeListener(null)
                ledSwitch.setOnCheckedChangeListener(null)
                syncSwitchStates()
                updateSwitchStates()
                muteSwitch.setOnCheckedChangeListener(this)
                ledSwitch.setOnCheckedChangeListener(this)
            }
            98 -> {
                if ("open" == audioStatus) {
                    muteSwitch.isChecked = false
                } else if ("close" == audioStatus) {
                    muteSwitch.isChecked = true
                }
                if ("open" == ledStatus) {
                    ledSwitch.isChecked = false
                } else if ("close" == ledStatus) {
                    ledSwitch.isChecked = true
                }
            }
        }

        true
    }
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    private fun isOnline(): Boolean {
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
     * Any value other than "1" unchecks the switch. Setting isChecked fires whatever checked
     * listener is attached. Message 99 and onLayoutInit call this while no listener is attached,
     * so loading the state sends no command.
     */
    private fun syncSwitchStates() {
        val d = Baby2NewApp.data
        if (d != null) {
            muteSwitch.isChecked = "1" == d.AUDIO
            ledSwitch.isChecked = "1" == d.LED
        }
    }

    /**
     * With no network it shows a toast and returns, leaving the dialog open. Otherwise it sends
     * the pick (7 gives "SET_SPEAKER_VOLUME,7") and dismisses the dialog. volumeView is not
     * changed here; it changes only when a reply brings message 99.
     */
    private fun onVolumeSelected(activity: Baby2NewCameraSettingActivity, current: Int, dialog: VolumeDialog, selected: Int) {
        if (!NetworkUtils.isConnected()) {
            ToastUtil.showDefault(activity.mContext, activity.mContext.resources.getString(R.string.no_net))
            return
        }

        if (activity.isOnline()) {
            activity.sendCommand("SET_SPEAKER_VOLUME,$selected")
        } else {
            dialog.updateValueText(current)
            ToastUtil.showDefault(activity.mContext,
                activity.mContext.resources.getString(R.string.device_not_online_tips))
        }
        dialog.dismiss()
    }

    /**
     * Targets the device named by Baby2NewApp.productId and deviceName. Any reply arrives through
     * commandCallback.
     */
    private fun sendCommand(cmd: String) {
        val iot = TencentIOT.getInstance()
        iot.sendCmdSync(Baby2NewApp.productId, Baby2NewApp.deviceName, cmd, 0)
    }

    /**
     * "open" checks the switch and "close" unchecks it.
     */
    private fun updateSwitchStates() {
        if ("open" == audioStatus) {
            muteSwitch.setChecked(true)
        } else if ("close" == audioStatus) {
            muteSwitch.setChecked(false)
        }
        if ("open" == ledStatus) {
            ledSwitch.setChecked(true)
        } else if ("close" == ledStatus) {
            ledSwitch.setChecked(false)
        }
    }

    override fun getLayoutId(): Int = R.layout.baby2new_activity_camera_setting

    override fun onPostInit() {
        super.onPostInit()
        // Leaves through ActivityNavigator.finishActivity when there is no intent or no extras. The extras
        // themselves are not read.
        val intent: Intent? = getIntent()
        if (intent == null) {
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
        ledSwitch = findViewById(R.id.switch_button_ild)
        // When no data is cached, the views keep their layout defaults and volume stays null, so
        // the volume dialog starts at 0.
        val d = Baby2NewApp.data
        if (d != null) {
            volume = d.Volume
            volumeView.setText(volume)
            syncSwitchStates()
        }
        // Runs after syncSwitchStates, so the initial switch states are set without sending any
        // command.
        registerListeners()
    }

    /**
     * Does not call super; the screen closes only through ActivityNavigator.
     */
    override fun onBackPressed() {
        ActivityNavigator.finishActivity(this)
    }

    /**
     * Without a network it flips the switch back and sends nothing. Otherwise a checked audio
     * switch sends "SYS_AUDIO,1" and an unchecked one sends "SYS_AUDIO,0". The LED switch sends
     * "SET_LED,1" or "SET_LED,0". The chosen state is stored as "open" or "close" so that message
     * 99 can reapply it.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (buttonView.id == R.id.switch_button_mute) {
            if (!NetworkUtils.isConnected()) {
                muteSwitch.setChecked(!isChecked)
                return
            }
            if (isOnline()) {
                val state: String
                if (isChecked) {
                    state = "open"
                    sendCommand("SYS_AUDIO,1")
                } else {
                    state = "close"
                    sendCommand("SYS_AUDIO,0")
                }
                audioStatus = state
            } else {
                syncSwitchStates();
                ToastUtil.showDefault(mContext,
                    mContext.resources.getString(R.string.device_not_online_tips))
            }
        } else if (buttonView.id == R.id.switch_button_ild) {
            if (!NetworkUtils.isConnected()) {
                ledSwitch.setChecked(!isChecked)
                return
            }
            if (isOnline()) {
                val state: String
                if (isChecked) {
                    state = "open"
                    sendCommand("SET_LED,1")
                } else {
                    state = "close"
                    sendCommand("SET_LED,0")
                }
                ledStatus = state
            } else {
                syncSwitchStates();
                ToastUtil.showDefault(mContext,
                    mContext.resources.getString(R.string.device_not_online_tips))
            }
        }
    }

    /**
     * The picture row opens Baby2NewCameraScreenSettingActivity. The volume row opens VolumeDialog
     * at the parsed current volume; for example, "12" starts it at 12.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.rl_setting_picture) {
            Baby2NewCameraScreenSettingActivity.start3(mContext)
        } else if (v.id == R.id.rl_setting_volume) {
            // Only NumberFormatException falls back to 0; a null volume is parsed as an empty
            // string and so also falls back to 0.
            val current = try {
                Integer.parseInt(volume ?: "")
            } catch (e: NumberFormatException) {
                e.printStackTrace()
                0
            }
            // current is passed along to onVolumeSelected together with the dialog and the newly
            // picked value.
            VolumeDialog.getInstance(mContext)
                .setValue3(current)
                .setListener { d, value -> onVolumeSelected(this@Baby2NewCameraSettingActivity, current, d, value) }
                .show()
        }
    }

    override fun onLeftViewClick(v: View) {
        onBackPressed()
    }

    /**
     * Removing queued messages stops a message 99 posted before the pause from refreshing the
     * views while paused. onResume registers the callback again.
     */
    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        Baby2NewApp.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
    }
}
