/*
 * Shows the device's live video with a forehead temperature label, and lets the user switch
 * temperature notifications and the thermal image, set the measuring distance and run a
 * calibration. Every setting goes out as a "KEY,value" text command through TencentIOT. JSON
 * replies reach commandCallback, which stores them with Baby3App.updateDeviceData and redraws the
 * controls from Baby3App.data in refreshUi. Readings that arrive through onInfoSEI update the
 * label, the stored bodyTemp and whether the calibration card is enabled. The callback is
 * registered in onResume and removed in onPause, and the progress overlay started in onResume
 * stays up until the monitor reports its first render.
 */
package com.bridarex.baby3.activity

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baby3.data.Baby3Data
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.blankj.utilcode.util.NetworkUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog.TempSetDialog
import app.temp.TemperatureCalibrationDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class Baby3BodyTempMonitorActivity : BaseActivity2() {

    private var switchBtnTempMonitor: SwitchCompat? = null
    private var switchBtnHotPhoto: SwitchCompat? = null

    private var rlTempMonitor: RelativeLayout? = null
    private var tvTempMonitor: TextView? = null

    private var tencentMonitor: TencentMonitor? = null
    private var tempView: TextView? = null

    /**
     * Counts timer ticks for the loading bar; hideLoading resets it to 0 so each new showing
     * starts empty.
     */
    private var progress = 0

    /**
     * Guards showLoading and hideLoading so that repeated calls start at most one timer and stop
     * it only once.
     */
    private var loading: Boolean = false

    private var proLoadingLayout: LinearLayout? = null
    private var proLoadingView: CricleProgressBarTextView? = null

    private var calibrationCard: CardView? = null
    private val timer = TencentTimer()
    private val distancePicker = TemperatureCalibrationDialog()
    /**
     * Latest reading taken from onInfoSEI, kept as the raw string and passed to the calibration
     * dialog; it stays "0" until a reading arrives.
     */
    private var bodyTemp: String = "0"
    /**
     * Starts empty, so the first status received always counts as a change and sets the card's
     * enabled state.
     */
    private var bodyTempStatus: String = ""

    override fun getLayoutResId(): Int {
        return R.layout.baby3_activity_temp_monitor
    }

    override fun initImmersionBar() {
        super.initImmersionBar()

        ImmersionBar.with(this)
            .statusBarColor(R.color.bg)
            .init()
    }

    override fun initView() {
        super.initView()

        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        switchBtnTempMonitor = findViewById<SwitchCompat>(R.id.switch_btn_temp_monitor)
        switchBtnHotPhoto = findViewById<SwitchCompat>(R.id.switch_btn_hot_photo)
        rlTempMonitor = findViewById<RelativeLayout>(R.id.rl_temp_monitor)
        tvTempMonitor = findViewById<TextView>(R.id.tv_temp_monitor)
        tencentMonitor = findViewById<TencentMonitor>(R.id.tencentMonitor)
        tempView = findViewById<TextView>(R.id.tempView)
        proLoadingLayout = findViewById<LinearLayout>(R.id.proLoadingLayout)
        proLoadingView = findViewById<CricleProgressBarTextView>(R.id.proLoadingView)

        rlTempMonitor?.setOnClickListener(this)
        switchBtnTempMonitor?.setOnClickListener(this)
        switchBtnHotPhoto?.setOnClickListener(this)

        titleLayout.setOnLeftViewClickListener { onBackPressedDispatcher.onBackPressed() }

        val backToMain = findViewById<TextView>(R.id.backToMain)
        backToMain.setOnClickListener { Baby3App.backToMain() }

        Baby3App.addActivity(this)

        calibrationCard = findViewById<CardView>(R.id.calibrationCard)

        calibrationCard?.visibility = View.GONE

        // The distance argument becomes the text "null" when Baby3App.data is null, because
        // toString on a null value gives that string. The device's answer to the calibrate command
        // is handled in commandRequest, which shows the tips dialog.
        calibrationCard?.setOnClickListener {
            distancePicker.showCalibrationDialog(
                this,
                (Baby3App.data?.BODY_TEMP_DISTANCE).toString(),
                bodyTemp
            ) { value ->
                sendCommand("BODY_TEMP_CALIBRATE,$value")
            }
        }

        // Placeholder until the first reading arrives through onInfoSEI.
        tempView?.text = "当前额温：--℃"
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.switch_btn_temp_monitor -> {
                if (isDeviceOnline()) {
                    // By the time the click listener runs, the switch has already toggled, so an
                    // unchecked switch means the user turned it off and "0" is sent.
                    if (!switchBtnTempMonitor!!.isChecked) {
                        sendCommand("BODY_TEMP_NOTIFY,0")
                    } else {
                        sendCommand("BODY_TEMP_NOTIFY,1")
                    }
                } else {
                    // Puts the switch back to its state before the click, since no command was
                    // sent.
                    if (switchBtnTempMonitor!!.isChecked) {
                        switchBtnTempMonitor!!.isChecked = false
                    } else if (!switchBtnTempMonitor!!.isChecked) {
                        switchBtnTempMonitor!!.isChecked = true
                    }
                    ToastUtil.showBottom2(this, resources.getString(R.string.device_not_online_tips))
                }
            }

            R.id.rl_temp_monitor -> {
                var distance = 0

                try {
                    // Reads back the "<n>cm" text that refreshUi writes. Empty text, or the "null"
                    // fallback, fails toInt and leaves the distance at 0.
                    distance = (tvTempMonitor?.text?.toString() ?: "null").replace("cm", "").toInt()
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }

                TempSetDialog.getInstance(this)
                    .setDistance(distance)
                    .setListener { v, value ->
                        if (!NetworkUtils.isConnected()) {
                            ToastUtil.showBottom2(this, resources.getString(R.string.no_net))
                            return@setListener
                        }

                        if (isDeviceOnline()) {
                            // The label is not updated here; it changes only when the device's
                            // reply reaches refreshUi.
                            sendCommand("BODY_TEMP_DISTANCE,$value")
                        } else {
                            v!!.updateDistance(distance)
                            ToastUtil.showBottom2(this, resources.getString(R.string.device_not_online_tips))
                        }
                        v?.dismiss()
                    }
                    .show()
            }

            R.id.switch_btn_hot_photo -> {
                if (isDeviceOnline()) {
                    if (!switchBtnHotPhoto!!.isChecked) {
                        sendCommand("MI48_IMG_SHOW_SET,0")
                    } else {
                        sendCommand("MI48_IMG_SHOW_SET,1")
                    }
                } else {
                    if (switchBtnHotPhoto!!.isChecked) {
                        switchBtnHotPhoto!!.isChecked = false
                    } else if (!switchBtnHotPhoto!!.isChecked) {
                        switchBtnHotPhoto!!.isChecked = true
                    }
                    ToastUtil.showBottom2(this, resources.getString(R.string.device_not_online_tips))
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        // showLoading("") is the base-class overload, while showLoading() below is this class's
        // progress overlay.
        Baby3App.setCurrentActivity(this)
        showLoading("")
        // Registering before sending GetAIMode lets its reply reach commandCallback and fill in
        // the controls.
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCommand("GetAIMode")
        showLoading()
        tencentMonitor?.setOnSurfaceRenderListener(
            object : TencentMonitor.OnSurfaceRenderListener {
                override fun start(surface: Surface) {
                    // The stream starts only once the monitor's surface exists.
                    TencentIOT.getInstance().startStream(
                        tencentMonitor,
                        "high",
                        0,
                        true
                    )
                }

                override fun render() {
                    // The first rendered frame ends the progress overlay, however far the bar has
                    // counted.
                    hideLoading()
                }

                override fun destroy() {
                }
            }
        )
    }

    private fun isDeviceOnline(): Boolean = true

    private fun sendCommand(cmd: String) {
        TencentIOT.getInstance().sendCmdSync(
            Baby3App.productId,
            Baby3App.deviceName,
            cmd,
            0
        )
    }

    private val commandCallback = object : TencentIOT.OnCommandCallback {

        override fun commandRequest(id: String, requestCmd: String) {
            // Replies that are not JSON are dropped before they can touch the stored device data.
            if (!JsonUtil.isJsonString(requestCmd)) {
                return
            }

            // Runs before the UI work below, so refreshUi reads the values from this reply.
            Baby3App.updateDeviceData(requestCmd)

            lifecycleScope.launch(Dispatchers.Main) {
                dismissLoading()
                refreshUi()
                // This is a plain substring test; optDouble gives NaN if the key is absent or not
                // numeric, and then no tips are shown.
                if (requestCmd.contains("BODY_TEMP_CALIBRATE")) {
                    val obj = JSONObject(requestCmd)
                    val temp = obj.optDouble("BODY_TEMP_CALIBRATE")
                    if (!temp.isNaN()) distancePicker.showTempTipsDialog(this@Baby3BodyTempMonitorActivity, temp)
                }
            }
        }

        override fun onInfoSEI(sei: String?) {
            // "body_temp" is also a substring of "rt_body_temp", so the rt key is tested first and
            // takes priority. A string that holds only "body_temp_status" still enters the second
            // branch; getString then throws for the missing key, the exception is swallowed, and
            // only the status check below acts.
            if (sei?.contains("rt_body_temp") == true) {
                try {
                    val obj = JSONObject(sei)
                    val temp = obj.getString("rt_body_temp")
                    bodyTemp = temp
                    lifecycleScope.launch(Dispatchers.Main) {
                        showTempText(temp)
                    }
                } catch (e: Exception) {
                }
            } else if (sei?.contains("body_temp") == true) {
                try {
                    val obj = JSONObject(sei)
                    val temp = obj.getString("body_temp")
                    bodyTemp = temp
                    lifecycleScope.launch(Dispatchers.Main) {
                        showTempText(temp)
                    }
                } catch (e: Exception) {
                }
            }

            if (sei?.contains("body_temp_status") == true) {
                try {
                    val obj = JSONObject(sei)
                    val temp = obj.getString("body_temp_status")
                    // Only a change of status touches the card, and a status of "1" disables it.
                    if (bodyTempStatus != temp) {
                        bodyTempStatus = temp
                        lifecycleScope.launch(Dispatchers.Main) {
                            applyCalibrationEnabled(bodyTempStatus != "1")
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }

        override fun avDataRecvHandle(id: String?, data: ByteArray?, length: Int) {

        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, length: Int) {

        }

    }

    private fun refreshUi() {
        // Does nothing until device data has been received.
        val data: Baby3Data = Baby3App.data ?: return
        // Values other than "1" or "0" leave the switch as it is.
        if (data.BODY_TEMP == "1") {
            switchBtnTempMonitor!!.isChecked = true
        } else if (data.BODY_TEMP == "0") {
            switchBtnTempMonitor!!.isChecked = false
        }

        // With BODY_TEMP "1" and a status still "" (no SEI yet), neither branch runs and the card
        // keeps its previous state.
        if (data.BODY_TEMP == "1" && bodyTempStatus == "0") {
            applyCalibrationEnabled(true)
        } else if (data.BODY_TEMP == "0" || bodyTempStatus == "1") {
            applyCalibrationEnabled(false)
        }

        if (data.MI48_IMG_SHOW == "1") {
            switchBtnHotPhoto!!.isChecked = true
        } else if (data.MI48_IMG_SHOW == "0") {
            switchBtnHotPhoto!!.isChecked = false
        }

        if (!TextUtils.isEmpty(data.BODY_TEMP_DISTANCE)) {
            tvTempMonitor!!.text = "${data.BODY_TEMP_DISTANCE}cm"
        } else {
            tvTempMonitor!!.text = ""
        }

        // Calibration is only offered on firmware versions from 20250416 on
        try {
            val ver = data.VER
            // Only the part before a slash is parsed, so "A/B" compares A. Text that is not
            // numeric throws and hides the card.
            val verInt = if (ver.contains("/")) {
                ver.substringBefore("/").toInt()
            } else {
                ver.toInt()
            }
            calibrationCard?.visibility = if (verInt >= 20250416) View.VISIBLE else View.GONE
        } catch (e: Exception) {
            calibrationCard?.visibility = View.GONE
        }
    }

    override fun showLoading() {
        if (loading) return
        loading = true
        proLoadingLayout?.visibility = View.VISIBLE
        proLoadingView?.setMaxNum(100f)
        // Each tick posts to the main thread. Once progress reaches 100 the bar stops moving but
        // the count keeps rising until hideLoading.
        timer.start(0L, 40L) {
            lifecycleScope.launch(Dispatchers.Main) {
                progress += 1
                if (progress < 100) {
                    proLoadingView?.setProgressNum(progress)
                }
            }
        }
    }

    override fun hideLoading() {
        if (!loading) return
        proLoadingLayout?.visibility = View.GONE
        timer.stop()
        progress = 0
        loading = false
    }

    /**
     * A disabled card is dimmed to 30% opacity and ignores clicks.
     */
    private fun applyCalibrationEnabled(enabled: Boolean) {
        if (enabled) {
            calibrationCard?.alpha = 1f
            calibrationCard?.isEnabled = true
        } else {
            calibrationCard?.alpha = 0.3f
            calibrationCard?.isEnabled = false
        }
    }

    private fun showTempText(temp: String) {
        // The comparison uses the parsed number, but the label shows the original string as the
        // device sent it.
        val value = (temp.toFloatOrNull() ?: 0f).toDouble()
        // For example, 37.2 shows in grey, 38.0 shows in red, and 34.0 shows "--" in grey. A
        // non-numeric string counts as 0 and shows "--".
        val unknown = value !in 35.0..42.0
        // Out-of-range readings are shown as "--" in the neutral colour
        val normal = unknown || value in 36.9..37.5

        tempView?.setTextColor(
            resources.getColor(if (normal) R.color.basis_gray_2 else R.color.doorbell_red, null)
        )
        tempView?.text = "当前额温：${if (unknown) "--" else temp}℃"
    }

    companion object {

        fun start2(context: Context?) {
            ActivityNavigator.startActivity(context, Baby3BodyTempMonitorActivity::class.java, Bundle())
        }

        /**
         * Alias that forwards to start2, which opens this screen with an empty Bundle.
         */
        fun start(context: Context?) = start2(context)
    }
}
