/*
 * Shows and changes a baby camera's audio settings. It fills the volume text and mute switch from
 * Baby3App.data, sends SYS_AUDIO and SET_SPEAKER_VOLUME commands through TencentIOT, and opens the
 * picture and calibration screens. Device replies arrive in commandCallback, which stores JSON
 * ones with Baby3App.updateDeviceData and then hands them to the main-looper handler as message
 * 99. That message reloads the volume and re-applies the last chosen audio state. The callback is
 * registered in bindListeners and onResume, and onPause removes it along with any pending handler
 * messages.
 */
package com.bridarex.baby3.activity

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.dialog2.VolumeDialog
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baby3.data.Baby3Data
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.blankj.utilcode.util.NetworkUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class Baby3CameraSettingActivity : BaseActivity2(), TitleLayout.OnLeftViewClickListener, CompoundButton.OnCheckedChangeListener {
    // 标题
    private lateinit var titleLayout: TitleLayout

    private lateinit var volumeText:TextView

    // 静音
    private lateinit var muteSwitch: SwitchCompat
     /**
      * Volume as the raw string from the device data; it is shown as-is and parsed to an Int only
      * when the volume dialog opens.
      */
     private var volume:String? = null

    /**
     * Last mute choice sent from this screen: "open" after SYS_AUDIO,1, "close" after SYS_AUDIO,0,
     * or null until the switch has been toggled with a network connection.
     */
    private var audioState: String? = null

    override fun getLayoutId(): Int {
        return R.layout.baby3_activity_camera_setting
    }

    override fun onPostInit() {
        super.onPostInit()
        // Closes the screen when it was started without an intent or without extras.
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
        volumeText = findViewById(R.id.tv_device_volume)
        muteSwitch = findViewById(R.id.switch_button_mute)
        // Without device data, the volume text and switch keep their layout defaults.
        val data:Baby3Data? = Baby3App.data
        data?.let {
            volume= it.Volume
            volumeText.text = volume
            // The switch is set before bindListeners runs, so this initial state sends no command.
            refreshMuteSwitch()
        }
        bindListeners()
    }
    private fun bindListeners(){
        titleLayout.setOnLeftViewClickListener(this)
        muteSwitch.setOnCheckedChangeListener(this)
        findViewById<View>(R.id.rl_setting_picture).setOnClickListener(this)
        findViewById<View>(R.id.rl_setting_volume).setOnClickListener(this)
        findViewById<View>(R.id.rl_setting_calibration).setOnClickListener(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
    }


    override fun onBackPressed() {
        ActivityNavigator.finishActivity(this)
    }

    override fun onLeftViewClick(v: View) {
        onBackPressed()
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (buttonView.id == R.id.switch_button_mute) { // 静音
            // Without a network, the switch is put back to its previous position and no command is
            // sent.
            if(!NetworkUtils.isConnected()){
                muteSwitch.isChecked = !isChecked
            }else {
                // 确保设备在线才能发送
                if (isDeviceOnline()) {
                    // 发送命令
                    val state = if (isChecked) {
                        // 设置状态为打开
                        sendCommand("SYS_AUDIO,1")
                        "open"
                    } else {
                        // 设置状态为关闭
                        sendCommand("SYS_AUDIO,0")
                        "close"
                    }
                    // Remembered so that message 99 sets the switch to this choice when the device
                    // data next arrives.
                    audioState = state
                }else{
                    // Resets the switch from the stored AUDIO value, undoing the user's toggle.
                    refreshMuteSwitch()
                    ToastUtil.showDefault(currentActivity,currentActivity.resources.getString(R.string.device_not_online_tips))
                }
            }

        }

    }
     override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.rl_setting_picture -> Baby3CameraScreenSettingActivity.start6(currentActivity)
            R.id.rl_setting_volume -> {
                var volume = 0
                try {
                    // Non-numeric volume falls back to 0: "35" opens the dialog at 35, while null
                    // or "abc" opens it at 0.
                    volume = this.volume?.toInt() ?: 0
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
                VolumeDialog.getInstance(currentActivity)
                    .setValue3(volume)
                    .setListener { dialog2, value ->
                        if(!NetworkUtils.isConnected()){
                            ToastUtil.showDefault(
                                currentActivity,
                                currentActivity.resources.getString(R.string.no_net)
                            )
                            return@setListener
                        }
                        if (isDeviceOnline()){
                            // The local volume text is not changed here; it updates only when the
                            // device's reply arrives as message 99.
                            sendCommand("SET_SPEAKER_VOLUME,$value")
                        }else{
                            // When the device is offline, the dialog's value text goes back to the
                            // volume it opened with before the dialog is dismissed.
                            dialog2.updateValueText( volume)
                            ToastUtil.showDefault(
                                currentActivity,
                                currentActivity.resources.getString(R.string.device_not_online_tips)
                            )
                        }
                        dialog2.dismiss()
                    }.show()
            }
            R.id.rl_setting_calibration -> {
                Baby3CalibrationActivity.launch(currentActivity)
            }
        }
    }

    private fun isDeviceOnline(): Boolean {
       return true
    }

    private fun refreshMuteSwitch(){
        Baby3App.data?.let {
            // Checked only when the device's AUDIO field is exactly "1"; any other value,
            // including null, unchecks it.
            muteSwitch.isChecked = "1" == it.AUDIO
        }
    }
    private fun sendCommand(command: String) {
         TencentIOT.getInstance().sendCmdSync(Baby3App.productId, Baby3App.deviceName, command, 0)
    }

    override fun onResume() {
        super.onResume()
        Baby3App.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        // Dropping pending messages keeps a queued message 99 from touching the views after the
        // screen has paused.
        handler.removeCallbacksAndMessages(null)
    }

    private val commandCallback: TencentIOT.OnCommandCallback =
        object : TencentIOT.OnCommandCallback {
            override fun commandRequest(id: String, requestCmd: String) {
                // Non-JSON commands are ignored. JSON is stored first, and then message 99 moves
                // the view update onto the main thread.
                if (JsonUtil.isJsonString(requestCmd)) {
                    Baby3App.updateDeviceData(requestCmd)
                    handler.sendEmptyMessage(99)
                }
            }

            override fun onDeviceMsgArrived(id: String?, data: ByteArray?, index: Int) {
            }

            override fun avDataRecvHandle(id: String?, data: ByteArray?, index: Int) {
            }

            override fun onInfoSEI(id: String?) {
            }
        }

    private val handlerCallback = Handler.Callback { msg ->
        when (msg.what) {
            99 -> {
                cancelRequests()
                // Non-null assertion: throws if Baby3App.data is still null when the message is
                // handled.
                val data = Baby3App.data!!
                volume = data.Volume
                volumeText.text = volume
                applyAudioState()
            }
            // Sets the switch opposite to audioState: "open" unchecks it, "close" checks it, and
            // null leaves it alone.
            98 ->{
                // 将开关设为与 audioState 相反的状态
                when(audioState) {
                    "open" -> {
                        muteSwitch.isChecked = false
                    }
                    "close" -> {
                        muteSwitch.isChecked = true
                    }
                    else -> {

                    }
                }
            }
            else -> {

            }
        }
        true
    }
    /**
     * Re-applies the locally chosen state rather than the device's AUDIO value; when audioState is
     * null the switch is left as it is.
     */
    private fun applyAudioState() {
        when(audioState) {
            "open" -> {
                muteSwitch.isChecked = true
            }
            "close" -> {
                muteSwitch.isChecked =false
            }
            else -> {

            }
        }
    }
    /**
     * Declared after handlerCallback because properties initialize in declaration order; moved
     * above it, the Handler would be built before its callback is assigned.
     */
    private val handler =
        Handler(Looper.getMainLooper(), handlerCallback)

}
