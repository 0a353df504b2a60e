/*
 * Controls a device light over TencentIOT: taps and seekbar releases become SET_PWM_LED commands
 * with a JSON body, and device replies are parsed into LightData and drawn by updateLightState on
 * the main thread. The lightOn field is set only from those replies, and it decides what the power
 * toggle sends next. The reply callback is registered in initData and onRestart, each time
 * followed by a GET_PWM_LED request so the screen reloads the device state, and it is unregistered
 * in onStop.
 */
package com.bridarex.baby4.activity

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.google.gson.Gson
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baby4.data.LightData
import com.bridarex.baby4.widget.Baby4SeekBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import light.ColorTempTable
import light.ColorTempUtils
import light.LightModeSelector

class Baby4LightActivity : BaseActivity2() {
    fun isSwipeBackEnabled(): Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.baby4_activity_light
    }

    /**
     * Mirrors the enable value in the last device reply; a tap does not change it, so the toggle
     * text and colour change only once the device answers.
     */
    private var lightOn: Boolean = false

    private var lightOnView: AppCompatTextView? = null
    private var lightEnableView: View? = null

    private var colorTempView: AppCompatTextView? = null
    private var colorTempValueView: AppCompatTextView? = null
    private var colorTempSeekbar: Baby4SeekBar? = null

    private var brightnessView: AppCompatTextView? = null
    private var brightnessValueView: AppCompatTextView? = null
    private var brightnessSeekbar: Baby4SeekBar? = null
    private val lightModeSelector = LightModeSelector()

    /**
     * Targets the device named by Baby4App.productId and Baby4App.deviceName; every caller in this
     * class relies on the default withRespond of true.
     */
    private fun sendCommand(cmd: String, withRespond: Boolean = true) {
        TencentIOT.instance.sendCmdSync(
            Baby4App.productId,
            Baby4App.deviceName,
            cmd,
            0,
            withRespond
        )
    }

    /**
     * Only non-null arguments become fields, always in the order enable, mode, color, light,
     * whatever order the caller uses. For example, mode = 0 and light = 40 sends
     * SET_PWM_LED,{"mode": 0,"light": 40}; with no arguments the body is {}.
     */
    fun sendLightSettings(enable: Int? = null, mode: Int? = null, color: Int? = null, light: Int? = null) {
        val parts = mutableListOf<String>()
        enable?.let { parts.add("\"enable\": $it") }
        mode?.let { parts.add("\"mode\": $it") }
        color?.let { parts.add("\"color\": $it") }
        light?.let { parts.add("\"light\": $it") }
        val json = "{${parts.joinToString(",")}}"
        sendCommand("SET_PWM_LED,$json")
    }

    override fun initData() {
        super.initData()

        // Registered before the GET_PWM_LED request so the reply to that request reaches
        // commandCallback.
        TencentIOT.instance.registerCallback(commandCallback)

        sendCommand("GET_PWM_LED")
        Baby4App.addActivity(this)
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)    //顶部状态栏颜色
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.color_F7)    //底部导航栏颜色
            .fitsSystemWindows(true)
            .init()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initViews() {
        super.initViews()
        lightEnableView = findViewById(R.id.lightEnableView)
        // Consumes every touch, so while this view is visible the controls beneath it cannot be
        // used; updateLightState shows it only while the light is off.
        lightEnableView?.setOnTouchListener { _, _ -> true }

        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        titleLayout.setOnLeftViewClickListener { finish() }

        lightOnView = findViewById(R.id.lightOnView)
        val lightOnLayout = findViewById<RelativeLayout>(R.id.lightOnLayout)

        colorTempView = findViewById(R.id.colorTempView)
        colorTempValueView = findViewById(R.id.colorTempValueView)
        colorTempSeekbar = findViewById(R.id.colorTempSeekbar)

        brightnessView = findViewById(R.id.brightnessView)
        brightnessValueView = findViewById(R.id.brightnessValueView)
        brightnessSeekbar = findViewById(R.id.brightnessSeekbar)

        lightOnLayout.setOnClickListener {
            // Asks for the opposite of the last reported state; the screen updates when the device
            // replies.
            sendLightSettings(enable = if (lightOn) 0 else 1)
        }

        val lightModeLayout = findViewById<View>(R.id.lightModeLayout)
        lightModeSelector.bind(this, lightModeLayout) { index ->
            sendLightSettings(mode = index, enable = 1)
        }
        // Initial selection shown until a device reply supplies the real mode.
        lightModeSelector.setMode( 1)

        brightnessSeekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            // Sends only when the drag ends, not on each progress step, and forces mode 0 together
            // with the new brightness.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                sendLightSettings(mode = 0, light = seekBar.progress)
            }
        })

        colorTempSeekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Map the seekbar position to a colour temperature in kelvin (1800K upwards, in 100K steps)
                val temp = ((18 + colorTempRange * (seekBar.progress / 100f)).toInt()) * 100
                // For progress 50: 18 + 22 * 0.5 = 29, so temp is 2900, which is then looked up in
                // kelvinColorMap. Progress 0 gives 1800 and progress 100 gives 4000.
                val color = ColorTempTable.kelvinColorMap()[temp]
                sendLightSettings(mode = 0, color = color.toString().toInt(10))
            }
        })
    }

    /**
     * Both values are in hundreds of kelvin, so the seekbar spans 1800K to 4000K; updateLightState
     * uses them to map a reported colour back to a seekbar position.
     */
    private val colorTempBase = 18
    private val colorTempRange = 22

    override fun onResume() {
        super.onResume()

        Baby4App.setCurrentActivity(this)
    }

    override fun onRestart() {
        super.onRestart()

        TencentIOT.instance.registerCallback(commandCallback)
        sendCommand("GET_PWM_LED")
    }

    override fun onStop() {
        super.onStop()

        // After onStop, device replies no longer update this screen until it is restarted.
        TencentIOT.instance.unregisterCallback(commandCallback)
    }

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(deviceId: String?) {}

        override fun commandRequest(id: String, requestCmd: String) {
            // Handles only replies whose text contains either light command; the whole requestCmd
            // string is given to Gson to build LightData.
            if (requestCmd.contains("GET_PWM_LED") ||
                requestCmd.contains("SET_PWM_LED")
            ) {
                val lightData = Gson().fromJson(requestCmd, LightData::class.java)
                // The view updates are sent to the Main dispatcher of lifecycleScope.
                lifecycleScope.launch(Dispatchers.Main) {
                    updateLightState(lightData)
                }
            }
        }

        override fun avDataRecvHandle(path: String?, fileName: ByteArray?, err: Int) {}

        override fun onDeviceMsgArrived(path: String?, fileName: ByteArray?, fileLen: Int) {}
    }

    private fun updateLightState(lightData: LightData) {
        lightOn = 1 == lightData.enable

        // When the light is on, the label turns red and shows the close string; when it is off, it
        // shows the turn-on string.
        val color = resources.getColor(if (lightOn) R.color.doorbell_red else R.color.growth_tips_color, null)
        lightOnView?.run {
            TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(color))
            this.setTextColor(color)
            this.text = getString(if (lightOn) R.string.baby_setting_sens_close else R.string.baby4_light_on)
        }

        lightEnableView?.run {
            this.visibility = if (lightOn) View.GONE else View.VISIBLE
        }

        lightModeSelector.setMode(lightData.mode)

        val temp = ColorTempUtils.colorToKelvin(lightData.color)
        colorTempView?.setText("" + temp + "K")
        colorTempValueView?.setText("" + temp + "K")
        // This reverses the seekbar mapping: 2900K gives 29 - 18 = 11, and 11 / 22 * 100 = 50.
        // Integer division drops the remainder, so 2950K also gives 50.
        colorTempSeekbar?.setProgress(((temp / 100 - colorTempBase) / colorTempRange.toFloat() * 100).toInt())

        brightnessView?.setText("" + lightData.light + "%")
        brightnessValueView?.setText("" + lightData.light + "%")
        // Brightness is used directly as seekbar progress, the same value that onStopTrackingTouch
        // sends back as light.
        brightnessSeekbar?.setProgress(lightData.light)
    }
}
