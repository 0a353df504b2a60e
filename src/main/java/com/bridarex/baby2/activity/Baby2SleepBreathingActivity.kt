/*
 * Shows a device's live video stream next to a breathing chart, a breath-rate label and a
 * breath-monitoring switch. Breath values arrive as JSON in the stream's SEI info, are posted to
 * the handler as message 99, and are throttled to one chart and label update per refresh interval.
 * Device-setting requests are stored through Baby2App and posted as message 98, which syncs the
 * switch from the stored BE field. onResume registers the callback and starts the stream once the
 * surface exists, and onPause undoes both.
 */
package com.bridarex.baby2.activity

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Surface
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2.widget.Baby2HeartChart
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.view.TencentMonitor
import org.json.JSONException
import org.json.JSONObject

class Baby2SleepBreathingActivity : BaseActivity2() {

    private var monitor: TencentMonitor? = null
    private var chart: Baby2HeartChart? = null
    private var breathSwitch: SwitchCompat? = null
    private var frequencyView: TextView? = null
    private var lastUpdateTime: Long = 0
    private val refreshIntervalMs = 5000

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(sei: String?) {
            if (sei == null) {
                return
            }
            try {
                val info = JSONObject(sei)
                if (info.has("breath")) {
                    // getString also returns numeric JSON values as text, but a non-integer value
                    // throws NumberFormatException and that frame is dropped.
                    val breathValue = Integer.parseInt(info.getString("breath"))
                    val breathMessage = Message()
                    breathMessage.what = 99
                    breathMessage.arg1 = breathValue
                    handler.sendMessage(breathMessage)
                }
            } catch (e: JSONException) {
                return
            } catch (e: NumberFormatException) {
                return
            }
        }

        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                // Requests that are not JSON are ignored, so neither the stored data nor the
                // switch changes.
                Baby2App.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(98)
            }
        }
        override fun onDeviceMsgArrived(flag: String?, data: ByteArray?, len: Int) {}
        override fun avDataRecvHandle(flag: String?, data: ByteArray?, len: Int) {}
    }

    // 99: breath value from the video SEI info, 98: device settings were updated
    private val handlerCallback = Handler.Callback { msg ->
        return@Callback when (msg.what) {
            99 -> {
                // Throttling example: an update at t=0 is drawn, one at t=3000 ms is dropped, and
                // one at t=5001 ms is drawn. The very first value always passes because
                // lastUpdateTime starts at 0.
                if (lastUpdateTime == 0L || System.currentTimeMillis() - lastUpdateTime > refreshIntervalMs) {
                    lastUpdateTime = System.currentTimeMillis()
                    val value: Int = msg.arg1
                    chart!!.setData(value)
                    // Label ranges: -1 gives "not sleeping", 5 gives "detecting", 72 gives
                    // "72次/分", and 150 gives "playing".
                    if (value < 0) {
                        frequencyView!!.setText(R.string.babypro2_breath_no_sleeping)
                    } else if (value <= 6) {
                        frequencyView!!.setText(R.string.babypro2_breath_detecting)
                    } else if (value <= 100) {
                        frequencyView!!.setText("%1\$s次/分".format(value))
                    } else {
                        frequencyView!!.setText(R.string.babypro2_breath_playing)
                    }
                }
                false
            }
            98 -> {
                val baby2Data = Baby2App.data
                if (baby2Data != null) {
                    val breath = baby2Data.BE
                    // A null or any value other than "1" leaves the switch unchecked.
                    breathSwitch?.isChecked = (breath == "1")
                }
                false
            }
            else -> false
        }
    }

    /**
     * The handler is bound to the looper of the thread that builds the activity, so SDK callbacks
     * reach the views only through this queue.
     */
    private val handler = Handler(Looper.myLooper()!!, handlerCallback)

    override fun getLayoutId(): Int {
        return R.layout.baby2_activity_sleep_breathing
    }

    override fun onPostInit() {
        super.onPostInit()
        applyIntentState()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.title).setOnLeftViewClickListener { view ->
            this@Baby2SleepBreathingActivity.finish()
        }

        breathSwitch = findViewById(R.id.switch_btn_breath)
        frequencyView = findViewById(R.id.frequency)
        chart = findViewById(R.id.breath_chart)
        monitor = findViewById(R.id.videoMonitor)

        breathSwitch?.setOnClickListener {
            // CompoundButton toggles before it calls the click listener, so the command carries
            // the new state, for example "Breath,1" right after the switch is turned on.
            sendCommand("Breath," + (if (breathSwitch?.isChecked == true) 1 else 0))
        }
        chart?.setChartPadding(12, 37, 12, 7)
        // The duration argument works out to 5000 - 50 = 4950 ms, just under the throttle window.
        chart?.setParams(Color.parseColor("#EBF3FF"), false, Color.parseColor("#5F9BFF"), 45, 80, (refreshIntervalMs - 50).toLong(), 40f)
        frequencyView?.setText(R.string.babypro2_breath_no_sleeping)
        findViewById<TextView>(R.id.backToMain).setOnClickListener {
            Baby2App.backToMain()
        }
        Baby2App.addActivity(this)
    }

    override fun onPause() {
        super.onPause()
        // Queued 98 and 99 messages are dropped so they cannot update views after the screen
        // leaves the foreground.
        handler.removeCallbacksAndMessages(null)
        monitor!!.setOnSurfaceRenderListener(null)
        TencentIOT.getInstance().stopStream()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        monitor?.detach()
    }

    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
        // The stream starts only when the monitor reports a ready Surface, not directly in
        // onResume.
        monitor!!.setOnSurfaceRenderListener(object : TencentMonitor.OnSurfaceRenderListener {
            override fun start(surface: Surface) {
                TencentIOT.getInstance().startStream(monitor, "high", 0, true)
            }

            override fun render() {}
            override fun destroy() {}
        })
    }
    private fun applyIntentState() {
        // With no extras the switch keeps its layout default. A missing key reads as false.
        val extras = intent?.extras ?: return
        breathSwitch!!.isChecked = extras.getBoolean("isBreathOpen")
    }

    private fun sendCommand(cmd: String) {
        TencentIOT.getInstance().sendCmdSync(
            Baby2App.productId,
            Baby2App.deviceName,
            cmd, 0
        )
    }
}
