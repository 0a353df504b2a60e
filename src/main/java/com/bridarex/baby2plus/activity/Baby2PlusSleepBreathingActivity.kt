/*
 * Shows a live video stream from a device next to a breathing-rate chart and text, and lets the
 * user switch breath monitoring on the device on or off. Breath rates arrive as JSON in stream SEI
 * info, and device replies arrive as JSON command requests. Both come in through commandCallback,
 * which posts messages to handler so that views change only on the looper of the thread that built
 * the activity. onResume registers the callback and starts the stream once the monitor has a
 * surface, and onPause undoes both. The switch starts from the launch extras and then follows the
 * device data after each reply.
 */
package com.bridarex.baby2plus.activity

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Surface
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baby2plus.widget.Baby2PlusHeartChart
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.view.TencentMonitor

import org.json.JSONException
import org.json.JSONObject

class Baby2PlusSleepBreathingActivity : BaseActivity2() {
    /**
     * Minimum gap between shown breath readings. The chart gets 50 ms less, which is 4950 ms.
     */
    private val updateIntervalMs = 5 * 1000

    /**
     * Zero means nothing has been shown yet, so the first reading always passes the throttle.
     */
    private var lastUpdateTime: Long = 0
    private var breathSwitch: SwitchCompat? = null
    private var breathChart: Baby2PlusHeartChart? = null
    private var frequencyText: TextView? = null
    private var videoMonitor: TencentMonitor? = null

    override fun getLayoutId(): Int {
        return R.layout.baby2plus_activity_sleep_breathing
    }

    override fun onPostInit() {
        super.onPostInit()
        restoreBreathSwitch()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.title).setOnLeftViewClickListener {
            finish()
        }
        breathSwitch = findViewById(R.id.switch_btn_breath)
        frequencyText = findViewById(R.id.frequency)
        breathChart = findViewById(R.id.breath_chart)
        videoMonitor = findViewById(R.id.videoMonitor)

        // The switch has already toggled when the click listener runs, so checking it sends
        // "Breath,1" and unchecking it sends "Breath,0".
        breathSwitch?.setOnClickListener {
            sendBreathCommand(
                "Breath," + if (breathSwitch?.isChecked == true) 1 else 0
            )
        }

        breathChart?.setChartPadding(12, 37, 12, 7)

        breathChart?.setParams(
            Color.parseColor("#EBF3FF"),
            false,
            Color.parseColor("#5F9BFF"),
            45,
            80,
            (updateIntervalMs - 50).toLong(),
            40f
        )

        frequencyText?.setText(R.string.babypro2_breath_no_sleeping)

        findViewById<TextView>(R.id.backToMain).setOnClickListener {
            Baby2PlusApp.backToMain()
        }

        Baby2PlusApp.addActivity(this)
    }

    private fun sendBreathCommand(cmd: String) {
        TencentIOT.instance.sendCmdSync(
            Baby2PlusApp.productId,
            Baby2PlusApp.deviceName,
            cmd,
            0
        )
    }

    private val commandCallback: TencentIOT.OnCommandCallback =
        object : TencentIOT.OnCommandCallback {
            override fun commandRequest(id: String, requestCmd: String) {
                if (JsonUtil.isJsonString(requestCmd)) {
                    Baby2PlusApp.updateDeviceData(requestCmd)
                    // Only JSON replies update the device data. Message 98 then makes the handler
                    // refresh the switch from that data.
                    handler.sendEmptyMessage(98)
                }
            }

            override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {

            }

            override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {

            }

            override fun onInfoSEI(sei: String?) {
                sei?.let {
                    try {
                    val jsonObject = JSONObject(sei)
                    if (jsonObject.has("breath")) {
                        val breath = jsonObject.getString("breath")
                        // A non-integer value makes toInt throw, and malformed SEI text makes the
                        // JSONObject constructor throw. Both are caught and the SEI is ignored.
                        val frequency = breath.toInt()
                        val message = Message()
                        message.what = 99
                        message.arg1 = frequency
                        handler.sendMessage(message)
                    }
                    } catch (e: JSONException) {
                    } catch (e: NumberFormatException) {
                    }
                }
            }

        }

    private val callback = Handler.Callback {
        when (it.what) {
            // breath rate received from the stream, shown at most once per interval
            99 -> {
                val timeNow = System.currentTimeMillis()
                // Readings inside the interval are dropped, not queued. For example, readings at 0
                // s, 3 s and 6 s show the ones at 0 s and 6 s, because 3000 is not greater than
                // 5000.
                if (lastUpdateTime == 0L || timeNow - lastUpdateTime > updateIntervalMs) {
                    lastUpdateTime = timeNow

                    val frequency = it.arg1
                    breathChart!!.setData(frequency)

                    // A negative rate shows "not sleeping" and 0 to 6 shows "detecting". From 7 to
                    // 100 the number itself is shown, so 20 becomes "20次/分", and anything above
                    // 100 shows the playing text.
                    if (frequency < 0) {
                        frequencyText!!.setText(R.string.babypro2_breath_no_sleeping)
                    } else if (frequency <= 6) {
                        frequencyText!!.setText(R.string.babypro2_breath_detecting)
                    } else if (frequency <= 100) {
                        frequencyText!!.text = String.format("%1\$s次/分", frequency)
                    } else {
                        frequencyText!!.setText(R.string.babypro2_breath_playing)
                    }
                }
            }

            // device data updated by a command reply
            98 -> {
                Baby2PlusApp.data?.let { data ->
                    val value = data.BE
                    // The switch is checked only when BE is exactly "1". Any other value, null
                    // included, unchecks it.
                    breathSwitch?.isChecked = (value == "1")
                    "睡眠质量设置结果breath=$value"
                }
            }
        }

        // Returning false tells Handler the callback did not consume the message, so it goes on to
        // its own handleMessage.
        false
    }

    /**
     * Looper.myLooper()!! throws if the activity is built on a thread without a looper.
     * commandCallback can name this later property because it reads it only when a callback fires.
     */
    private val handler: Handler = Handler(Looper.myLooper()!!, callback)

    private fun restoreBreathSwitch() {
        // With no intent or no extras the switch keeps its layout state. A missing key reads as
        // false.
        val launchIntent = intent ?: return
        val bundle = launchIntent.extras ?: return
        breathSwitch!!.isChecked = bundle.getBoolean("isBreathOpen")
    }

    override fun onPause() {
        super.onPause()
        // Clearing the queue first keeps stale updates from touching views after pause. The stream
        // is then stopped and the callback unregistered, so no new messages are posted.
        handler.removeCallbacksAndMessages(null)
        videoMonitor!!.setOnSurfaceRenderListener(null)
        TencentIOT.instance.stopStream()
        TencentIOT.instance.unregisterCallback(commandCallback)
        videoMonitor?.detach()
    }

    override fun onResume() {
        super.onResume()

        Baby2PlusApp.setCurrentActivity(this)
        TencentIOT.instance.registerCallback(commandCallback)
        // The stream starts from the listener's start, so it begins only once the monitor hands
        // over a surface.
        videoMonitor!!.setOnSurfaceRenderListener(object : TencentMonitor.OnSurfaceRenderListener {
            override fun start(surface: Surface) {
                TencentIOT.instance.startStream(videoMonitor, "high", 0, true)
            }

            override fun render() {

            }

            override fun destroy() {

            }

        })
    }

}
