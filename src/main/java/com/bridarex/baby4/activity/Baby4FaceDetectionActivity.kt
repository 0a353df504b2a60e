/*
 * Shows and changes a device's detection switch and sensitivity by sending text commands through
 * TencentIOT. Layout setup binds the views and routes clicks to onClick, which sends commands or
 * opens a sensitivity dialog built from the two options filled in onPostInit. onResume registers a
 * reply callback and then asks the device for its state with "GetAIMode". JSON replies are stored
 * in Baby4App, and updateViews redraws the screen from Baby4App.data. onPause unregisters the
 * callback, so replies reach this screen only while it is resumed.
 */
package com.bridarex.baby4.activity

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.SensitivityBean
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Baby4FaceDetectionActivity : BaseActivity2() {

    private var detectionSwitch: SwitchCompat? = null
    private var sensitivityLayout: RelativeLayout? = null
    private var sensitivityValue: TextView? = null
    private var sensitivityTitle: TextView? = null
    /**
     * Order matters: index 0 is high and index 1 is normal, matching how setSensitivity reads the
     * dialog's chosen index.
     */
    private val sensitivityOptions = mutableListOf<SensitivityBean>()

    override fun getLayoutId(): Int = R.layout.baby4_activity_face_detection

    override fun onPostInit() {
        super.onPostInit()
        // Cleared first so that a repeated onPostInit never adds the two entries twice.
        sensitivityOptions.clear()
        sensitivityOptions.add(SensitivityBean(getString(R.string.doorbell_setting_high_sensitivity), getString(R.string.baby_face_detection_high)))
        sensitivityOptions.add(SensitivityBean(getString(R.string.doorbell_setting_normal_sensitivity), getString(R.string.baby_face_detection_normal)))
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        detectionSwitch = findViewById(R.id.switch_btn_face)
        sensitivityLayout = findViewById(R.id.rl_sensitivity)
        sensitivityValue = findViewById(R.id.tv_sensitivity)
        sensitivityTitle = findViewById(R.id.sensitivityTitle)

        detectionSwitch?.setOnClickListener(this)
        sensitivityLayout?.setOnClickListener(this)
        titleLayout.setOnClickListener(this)

        findViewById<TextView>(R.id.backToMain).setOnClickListener { Baby4App.backToMain() }
        Baby4App.addActivity(this)
    }

    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.titleLayout -> { onBackPressedDispatcher.onBackPressed() }
            R.id.switch_btn_face -> {
                val sw = detectionSwitch
                // A switch's click listener runs after the toggle, so isChecked is already the new
                // state: checked sends "BLOCK_DETECT,1" and unchecked sends "BLOCK_DETECT,0". A
                // null switch also sends 1.
                if (sw == null || sw.isChecked) {
                    sendCommand("BLOCK_DETECT,1")
                } else {
                    sendCommand("BLOCK_DETECT,0")
                }
            }
            R.id.rl_sensitivity -> {
                DialogFactory.getInstance().createSensitivityDialog(
                    this,
                    resources.getString(R.string.baby_sensitivity),
                    sensitivityOptions,
                    sensitivityValue?.text.toString(),
                    resources.getString(R.string.Cancel),
                    resources.getString(R.string.remind_light_save)
                ) { dialog, option ->
                    setSensitivity(option)
                    dialog.dismiss()
                }.show()
            }
        }
    }

    /**
     * Maps the dialog index to a command. For example, 0 sends "SET_BLOCK_SENSE,1" with the high
     * label, and 1 or any other index sends "SET_BLOCK_SENSE,0" with the medium label. The label
     * is set before any reply arrives, and a later reply can overwrite it in updateViews.
     */
    private fun setSensitivity(option: Int) {
        val value: String
        val resId: Int
        if (option == 0) {
            value = "SET_BLOCK_SENSE,1"
            resId = R.string.doorbell_setting_high_sensitivity01
        } else {
            value = "SET_BLOCK_SENSE,0"
            resId = R.string.doorbell_setting_medium_sensitivity01
        }
        sensitivityValue?.text = resources.getString(resId)
        sendCommand(value)
    }

    private fun sendCommand(cmd: String) {
        TencentIOT.instance.sendCmdSync(Baby4App.productId, Baby4App.deviceName, cmd, 0)
    }

    // Stores valid device replies and refreshes the views on the main thread
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            // Non-JSON replies are ignored. View updates go through a coroutine on the main
            // dispatcher in the activity's lifecycle scope.
            if (JsonUtil.isJsonString(requestCmd)) { Baby4App.updateDeviceData(requestCmd)
                lifecycleScope.launch(Dispatchers.Main) { updateViews() }
            }
        }
        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {}
        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {}
        override fun onInfoSEI(id: String?) {}
    }

    override fun onResume() {
        super.onResume()
        Baby4App.setCurrentActivity(this)
        attachRequests()
        // Registering before "GetAIMode" is sent lets the reply to that request reach the
        // callback.
        TencentIOT.instance.registerCallback(commandCallback)
        sendCommand("GetAIMode")
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.instance.unregisterCallback(commandCallback)
    }

    override fun onDestroy() { sensitivityOptions.clear(); super.onDestroy() }

    private fun updateViews() {
        cancelRequests()
        // With no stored device data, this returns early and leaves every view as it was.
        val data = Baby4App.data ?: return
        val block = data.BLOCK
        val sense = data.BLOCK_SENSE
        // Only the exact string "1" turns detection on, enables the sensitivity row and blacks its
        // title. Any other value, including empty, unchecks the switch, disables the row and greys
        // the title.
        if ("1" == block) {
            detectionSwitch?.isChecked = true; sensitivityLayout?.isEnabled = true
            sensitivityTitle?.setTextColor(currentActivity.resources.getColor(R.color.basis_black, null))
        } else {
            detectionSwitch?.isChecked = false; sensitivityLayout?.isEnabled = false
            sensitivityTitle?.setTextColor(currentActivity.resources.getColor(R.color.basis_gray, null))
        }
        // An empty sensitivity hides the whole row. A value of "1" shows the high label, and any
        // other value, such as "0", shows the normal label.
        if (sense.isNotEmpty()) {
            sensitivityLayout?.visibility = View.VISIBLE
            if (sense == "1") sensitivityValue?.text = currentActivity.resources.getString(R.string.doorbell_setting_high_sensitivity)
            else sensitivityValue?.text = currentActivity.resources.getString(R.string.doorbell_setting_normal_sensitivity)
        } else { sensitivityLayout?.visibility = View.GONE }
    }
}
