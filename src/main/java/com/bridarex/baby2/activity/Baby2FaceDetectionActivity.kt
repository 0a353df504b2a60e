/*
 * Shows and changes a camera's face detection switch and its sensitivity. On each resume the page
 * registers commandCallback and sends "GetAIMode". A JSON reply is stored through
 * cameraApp.updateDeviceData, and message 99 then redraws the switch and the sensitivity row from
 * cameraApp.data. User changes go out as BLOCK_DETECT and SET_BLOCK_SENSE commands, and the page
 * shows the device state again only when a reply arrives. A subclass picks which camera is used by
 * overriding cameraApp, which supplies the product ID, device name and stored data.
 */
package com.bridarex.baby2.activity

import android.app.Dialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.SensitivityBean
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.BabyCameraApp
import com.bridarex.tencent_iot.TencentIOT

open class Baby2FaceDetectionActivity : BaseActivity2() {

    /** The camera whose link and state this page shows; each module's face page gives its own. */
    protected open val cameraApp: BabyCameraApp<*> = Baby2App

    private lateinit var faceSwitch: SwitchCompat
    private lateinit var sensitivityLayout: RelativeLayout
    private lateinit var sensitivityText: TextView
    private lateinit var sensitivityTitleText: TextView

    /**
     * Options for the sensitivity dialog, built in onPostInit. Index 0 is high and index 1 is
     * normal, matching the indexes that setSensitivity turns into commands.
     */
    private val sensitivityList = mutableListOf<SensitivityBean>()

    /**
     * Bound to the main looper, so updateFaceDetectionUi touches the views on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper(), Handler.Callback { handleMessage(it) })

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            // Replies that are not JSON are dropped.
            if (JsonUtil.isJsonString(requestCmd)) {
                cameraApp.updateDeviceData(requestCmd)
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

    override fun getLayoutId(): Int = R.layout.baby2_activity_face_detection

    override fun onPostInit() {
        super.onPostInit()
        sensitivityList.clear()
        sensitivityList.add(
            SensitivityBean(
                getString(R.string.doorbell_setting_high_sensitivity),
                getString(R.string.baby_face_detection_high)
            )
        )
        sensitivityList.add(
            SensitivityBean(
                getString(R.string.doorbell_setting_normal_sensitivity),
                getString(R.string.baby_face_detection_normal)
            )
        )
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        faceSwitch = findViewById(R.id.switch_btn_face)
        sensitivityLayout = findViewById(R.id.rl_sensitivity)
        sensitivityText = findViewById(R.id.tv_sensitivity)
        sensitivityTitleText = findViewById(R.id.sensitivityTitle)
        // The switch uses a click listener instead of a checked-change listener, so
        // updateFaceDetectionUi can set isChecked without sending a command.
        faceSwitch.setOnClickListener(this)
        sensitivityLayout.setOnClickListener(this)
        titleLayout.setOnClickListener(this)
        findViewById<TextView>(R.id.backToMain).setOnClickListener { onBackToMainClick() }
        cameraApp.addActivity(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 asks the device for its state again when that screen returns, so the page
        // reloads through message 99.
        if (requestCode == 1) {
            sendCommand("GetAIMode")
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            // Tapping the title bar closes the page.
            R.id.titleLayout -> finish()
            R.id.switch_btn_face -> {
                if (isDeviceOnline()) {
                    // By the time onClick runs the switch has already toggled, so isChecked is the
                    // new state: checked sends 1 and unchecked sends 0.
                    if (faceSwitch.isChecked) {
                        sendCommand("BLOCK_DETECT,1")
                    } else {
                        sendCommand("BLOCK_DETECT,0")
                    }
                } else {
                    // Undoes the toggle that the click already made.
                    faceSwitch.isChecked = !faceSwitch.isChecked
                    val activity = currentActivity
                    ToastUtil.showDefault(
                        activity,
                        activity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
            R.id.rl_sensitivity -> {
                DialogFactory.getInstance().createSensitivityDialog(this, resources.getString(R.string.baby_sensitivity), sensitivityList,
                    sensitivityText.text.toString(),
                    resources.getString(R.string.Cancel),
                    resources.getString(R.string.remind_light_save)
                ) { dialog, position ->
                    onSensitivitySelected(dialog, position)
                }.show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        sensitivityList.clear()
    }

    override fun onPause() {
        super.onPause()
        // Only the callback is removed; a message already queued on handler can still run.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        cameraApp.setCurrentActivity(this)
        attachRequests()
        TencentIOT.getInstance().registerCallback(commandCallback)
        // Asks for the current state on every resume, and the reply drives the next UI update
        // through message 99.
        sendCommand("GetAIMode")
    }

    /**
     * Only message 99 is acted on, and every message is reported as handled.
     */
    private fun handleMessage(msg: Message): Boolean {
        // 99: device data was refreshed from a command response
        if (msg.what == 99) {
            cancelRequests()
            updateFaceDetectionUi()
        }
        return true
    }

    private fun updateFaceDetectionUi() {
        // With no stored data, the views keep their current state.
        val data = cameraApp.data ?: return
        val blockDetect = data.BLOCK
        val blocksense = data.BLOCK_SENSE
        // A BLOCK value of "1" turns the switch on and enables the sensitivity row. Any
        // other value turns it off and greys the title out.
        if ("1" == blockDetect) {
            faceSwitch.isChecked = true
            sensitivityLayout.setEnabled(true)
            sensitivityTitleText.setTextColor(currentActivity.resources.getColor(R.color.basis_black, null))
        } else {
            faceSwitch.isChecked = false
            sensitivityLayout.setEnabled(false)
            sensitivityTitleText.setTextColor(currentActivity.resources.getColor(R.color.basis_gray, null))
        }
        // An empty BLOCK_SENSE hides the sensitivity row. Otherwise "1" shows high and any other
        // value shows normal, so for example "0" shows normal.
        if (blocksense.isNotEmpty()) {
            sensitivityLayout.visibility = View.VISIBLE
            if (blocksense == "1") {
                sensitivityText.text = currentActivity.resources.getString(R.string.doorbell_setting_high_sensitivity)
            } else {
                sensitivityText.text = currentActivity.resources.getString(R.string.doorbell_setting_normal_sensitivity)
            }
        } else {
            sensitivityLayout.visibility = View.GONE
        }
    }

    private fun onBackToMainClick() {
        cameraApp.backToMain()
    }

    /**
     * If the device is not online, only a toast is shown; in either case the dialog closes.
     */
    private fun onSensitivitySelected(dialog: Dialog, position: Int) {
        if (isDeviceOnline()) {
            setSensitivity(position)
        } else {
            val activity = currentActivity
            ToastUtil.showDefault(
                activity,
                activity.resources.getString(R.string.device_not_online_tips)
            )
        }
        dialog.dismiss()
    }

    // The device is always treated as online.
    private fun isDeviceOnline(): Boolean = true

    /**
     * The text is set at once, before any reply, and the next message 99 replaces it with the text
     * chosen from BLOCK_SENSE. Index 0 sends 1 and any other index sends 0.
     */
    fun setSensitivity(index: Int) {
        if (index == 0) {
            sensitivityText.text = resources.getString(R.string.doorbell_setting_high_sensitivity01)
            sendCommand("SET_BLOCK_SENSE,1")
        } else {
            sensitivityText.text = resources.getString(R.string.doorbell_setting_medium_sensitivity01)
            sendCommand("SET_BLOCK_SENSE,0")
        }
    }

    /**
     * Uses cameraApp's product ID and device name, so a subclass that overrides cameraApp sends to
     * its own device. The result arrives only through commandCallback.
     */
    private fun sendCommand(command: String) {
        TencentIOT.getInstance().sendCmdSync(
            cameraApp.productId,
            cameraApp.deviceName,
            command,
            0
        )
    }
}
