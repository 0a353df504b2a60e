/*
 * Shows and changes the device's SPIT_NOTIFY on/off switch and SPIT_SENSE sensitivity level.
 * Commands go to the device as plain strings through TencentIOT.sendCmdSync. Replies arrive in
 * commandCallback, which stores JSON payloads in Baby3App and posts message 99 to a main-thread
 * handler; the handler redraws the views from Baby3App.data. The callback is registered in
 * onResume, just before the GetAIMode query, and removed in onPause, so only a resumed screen
 * receives updates. Switch taps and sensitivity choices update the views at once and send the new
 * value without waiting for a reply.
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
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.SensitivityBean
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class Baby3SpiltMonitorActivity : BaseActivity2() {
    /**
     * The checked state mirrors SPIT ("1" on, "0" off). While it is off, spiltMonitorLayout is
     * disabled and babySpiltText is greyed; onClick and refreshViews keep these three in step.
     */
    private var switchSpiltMonitor: SwitchCompat? = null
    private var spiltMonitorLayout: RelativeLayout? = null
    /**
     * Shows the current sensitivity label; its text is also handed to the dialog when the row is
     * tapped.
     */
    private var sensitivityText: TextView? = null
    private var babySpiltText: TextView? = null

    override fun getLayoutId(): Int = R.layout.baby3_activity_spilt_monitor

    override fun onPostInit() {
        super.onPostInit()

        // Order matters: the dialog reports the tapped index, and setSensitivity reads indexes 0,
        // 1 and 2 as high, medium and low in this same order.
        val high = SensitivityBean(
            getString(R.string.doorbell_setting_high_sensitivity),
            getString(R.string.baby3_setting_hight_spilt)
        )
        val medium = SensitivityBean(
            getString(R.string.doorbell_setting_medium_sensitivity),
            getString(R.string.baby3_setting_middle_spilt)
        )

        val low = SensitivityBean(
            getString(R.string.doorbell_setting_low_sensitivity),
            getString(R.string.baby3_setting_low_spilt)
        )
        // Cleared first so that a repeated onPostInit does not append a second set of three
        // entries.
        sensitivityList.clear()
        sensitivityList.add(high)
        sensitivityList.add(medium)
        sensitivityList.add(low)

    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        val backToMain = findViewById<TextView>(R.id.backToMain)
        switchSpiltMonitor = findViewById(R.id.switch_btn_spilt_monitor)
        spiltMonitorLayout = findViewById(R.id.rl_spilt_monitor)
        sensitivityText = findViewById(R.id.tv_spilt_monitor)
        babySpiltText = findViewById(R.id.tv_baby_spilt_monitor)

        // The activity itself handles these clicks, and onClick dispatches on the view id.
        spiltMonitorLayout?.setOnClickListener(this)
        switchSpiltMonitor?.setOnClickListener(this)
        titleLayout.setOnClickListener(this)



        backToMain.setOnClickListener { v -> onBackClick(v) }

        Baby3App.addActivity(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // When a result for request code 1 comes back, the device state is queried again so
            // the screen reflects any change made elsewhere.
            1 -> {
                sendCommand("GetAIMode")
            }

            else -> {}
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.titleLayout -> {
                finish()
            }

            R.id.rl_spilt_monitor -> {
                //出现对话框，选择dialog
                DialogFactory.getInstance().createSensitivityDialog(
                    this,
                    resources.getString(R.string.baby3_spit_monitor),
                    sensitivityList,
                    sensitivityText!!.text.toString(),
                    resources.getString(R.string.Cancel),
                    resources.getString(R.string.remind_light_save)
                ) { dialog: Dialog, position: Int ->
                    if (isOnline()) {
                        // The index picked in the dialog goes to setSensitivity; the dialog is
                        // dismissed in both the online and the offline case.
                        setSensitivity(position)
                    } else {
                        ToastUtil.showDefault(
                            currentActivity,
                            currentActivity.resources.getString(R.string.device_not_online_tips)
                        )
                    }
                    dialog.dismiss()
                }.show()
            }

            R.id.switch_btn_spilt_monitor -> {
                if (isOnline()) {
                    // The switch has already toggled by the time the click listener runs, so
                    // isChecked holds the new state. Unchecked sends SPIT_NOTIFY,0 and greys the
                    // row; checked sends SPIT_NOTIFY,1 and enables it.
                    if (!switchSpiltMonitor!!.isChecked) {
                        sendCommand("SPIT_NOTIFY,0")
                        spiltMonitorLayout!!.isEnabled = false
                        babySpiltText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_gray,null))
                    }else{
                        sendCommand("SPIT_NOTIFY,1")
                        spiltMonitorLayout!!.isEnabled = true
                        babySpiltText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_black,null))
                    }
                }else{
                    // Undoes the toggle that the click just made, restoring the previous switch,
                    // row and label state, then shows the offline notice; nothing is sent.
                    if (switchSpiltMonitor!!.isChecked) {
                        switchSpiltMonitor!!.isChecked = false
                        spiltMonitorLayout!!.isEnabled = false
                        babySpiltText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_gray,null))
                    } else if (!switchSpiltMonitor!!.isChecked) {
                        switchSpiltMonitor!!.isChecked = true
                        spiltMonitorLayout!!.isEnabled = true
                        babySpiltText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_black,null))
                    }
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }

            else -> {

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Empties the list that onPostInit filled.
        sensitivityList.clear()
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        Baby3App.setCurrentActivity(this)
        attachRequests()
        // Registered before GetAIMode is sent so that the reply to this query reaches
        // commandCallback.
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCommand("GetAIMode")
    }

    /**
     * Every command targets the product and device named in Baby3App; the result of the call is
     * not inspected.
     */
    private fun sendCommand(codeCommand:String){
        TencentIOT.getInstance().sendCmdSync(
            Baby3App.productId,
            Baby3App.deviceName,
            codeCommand,
            0
        )
    }

    private fun refreshViews(){
        // Returns without change when no device data is stored yet. A SPIT value other than "1" or
        // "0" leaves the switch and row as they are.
        val data = Baby3App.data?:return
        if ("1" == data.SPIT) {
            switchSpiltMonitor!!.isChecked = true
            babySpiltText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_black,null))
            spiltMonitorLayout!!.isEnabled = true
        } else if ("0" == data.SPIT) {
            switchSpiltMonitor!!.isChecked = false
            babySpiltText!!.setTextColor(currentActivity.resources.getColor(R.color.basis_gray,null))
            spiltMonitorLayout!!.isEnabled = false
        }
        // "2" shows high and "0" shows low. "1", any other value, or an empty value shows medium.
        if (!TextUtils.isEmpty(data.SPIT_SENSE)) {
            when (data.SPIT_SENSE) {
                "0" -> sensitivityText!!.text =
                    currentActivity.resources.getString(R.string.doorbell_setting_low_sensitivity)
                "1" -> sensitivityText!!.text =
                    currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity)
                "2" -> sensitivityText!!.text =
                    currentActivity.resources.getString(R.string.doorbell_setting_high_sensitivity)
                else -> sensitivityText!!.text =
                    currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity)
            }
        } else {
            sensitivityText!!.text = currentActivity.resources.getString(R.string.doorbell_setting_medium_sensitivity)
        }
    }

    private fun onBackClick(view: View) {
        Baby3App.backToMain()
    }

    /**
     * Runs on the main looper, so redraws triggered from commandCallback happen on the UI thread.
     * Message 99 is the only one acted on, and every message is reported as handled.
     */
    private val handler: Handler = Handler(Looper.getMainLooper()) { msg: Message ->
        when (msg.what) {
            99 ->{
                cancelRequests()
                refreshViews()
            }
        }
        true
    }

    // The device is always treated as online
    private fun isOnline():Boolean{
        val online = true
        return online
    }

    private val sensitivityList: MutableList<SensitivityBean> = ArrayList()

    /**
     * Maps the dialog index to the device value in reverse order: 0 (high) sends SET_SPIT_SENSE,2,
     * 1 sends 1, and 2 (low) sends 0. Any other index does nothing. The label changes immediately,
     * before any reply arrives.
     */
    fun setSensitivity(position: Int) {
        Baby3App.data
        when (position) {
            0 ->{
                sensitivityText!!.text =
                    resources.getString(R.string.doorbell_setting_high_sensitivity01)
                sendCommand("SET_SPIT_SENSE,2")
            }
            1 ->{
                sensitivityText!!.text =
                    resources.getString(R.string.doorbell_setting_medium_sensitivity01)
                sendCommand("SET_SPIT_SENSE,1")
            }
            2 ->{
                sensitivityText!!.text =
                    resources.getString(R.string.doorbell_setting_low_sensitivity01)
                sendCommand("SET_SPIT_SENSE,0")
            }
        }
    }

    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun onDeviceMsgArrived(clientId: String?, data: ByteArray?, len: Int) {

        }

        override fun commandRequest(id: String, requestCmd: String) {
            // Payloads that are not JSON are ignored. JSON payloads are merged into Baby3App's
            // stored data, and a redraw is queued on the handler.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby3App.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun avDataRecvHandle(clientId: String?, data: ByteArray?, len: Int) {
        }

        override fun onInfoSEI(extraInfo: String?) {

        }
    }

    companion object {
        /**
         * Opens this screen through ActivityNavigator with an empty Bundle.
         */
        fun start(context: Context) {
            ActivityNavigator.startActivity(context, Baby3SpiltMonitorActivity::class.java, Bundle())
        }
    }
}
