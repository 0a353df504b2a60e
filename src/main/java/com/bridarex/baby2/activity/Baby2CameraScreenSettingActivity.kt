/*
 * Runs a camera picture-settings screen with luminance, contrast and saturation sliders and four
 * switches (vertical flip, horizontal flip, forced color, watermark), each of which sends a text
 * command to the device through TencentIOT. On resume it registers a command callback, shows a
 * progress overlay advanced by timer ticks posted as message 8, and starts a video stream once the
 * monitor's surface exists; the first rendered frame hides the overlay. A JSON reply from the
 * device is passed to Baby2App.updateDeviceData and posted as message 99, which reloads the
 * sliders and labels from Baby2App.data and re-applies the switch states recorded from the user's
 * last commands. onPause undoes this: it drops pending messages, stops the timer and stream,
 * unregisters the callback and detaches the monitor.
 */
package com.bridarex.baby2.activity

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.SeekBarIndicated
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor

/**
 * The activity is itself the checked-change listener, so one onCheckedChanged serves all four
 * switches and tells them apart by view id.
 */
class Baby2CameraScreenSettingActivity : BaseActivity2(), CompoundButton.OnCheckedChangeListener {
    private var luminanceSeekBar: SeekBarIndicated? = null
    private var contrastSeekBar: SeekBarIndicated? = null
    private var saturationSeekBar: SeekBarIndicated? = null
    private var luminanceText: TextView? = null
    private var contrastText: TextView? = null
    private var saturationText: TextView? = null
    private var videoMonitor: TencentMonitor? = null
    private var verticalFlipSwitch: SwitchCompat? = null
    private var horizontalFlipSwitch: SwitchCompat? = null
    private var forcedColorSwitch: SwitchCompat? = null
    private var watermarkSwitch: SwitchCompat? = null
    private var loadingLayout: LinearLayout? = null
    private var loadingView: CricleProgressBarTextView? = null

    /**
     * Counts timer ticks since startLoading; hideLoading resets it to 0.
     */
    private var loadingProgress = 0
    /**
     * Guards startLoading and hideLoading so that repeated calls of either are no-ops.
     */
    private var loading: Boolean = false
    /**
     * The last progress each slider reported while the network was up; the UISPC commands send
     * these, and message 98 restores the sliders from them.
     */
    private var luminanceValue: Int = 0
    private var contrastValue: Int = 0
    private var saturationValue: Int = 0
    /**
     * Each state stays null until the user changes that control, then holds "open" or "close"
     * (sliders only ever get "open"); a null state leaves its control untouched in
     * syncSwitchStates and message 98.
     */
    private var watermarkState: String? = null
    private var verticalFlipState: String? = null
    private var horizontalFlipState: String? = null
    private var forcedColorState: String? = null
    private var luminanceState: String? = null
    private var contrastState: String? = null
    private var saturationState: String? = null

    private val timer = TencentTimer()

    /**
     * Only commandRequest does anything: a non-JSON payload is ignored, and a JSON one is stored,
     * then handed to the main-looper handler as message 99 so the UI refresh runs there.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2App.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(id: String?, bytes: ByteArray?, type: Int) {}

        override fun onInfoSEI(id: String?) {}

        override fun avDataRecvHandle(id: String?, bytes: ByteArray?, type: Int) {}
    }

    /**
     * Called at the end of onLayoutInit, after the switches and sliders are given their initial
     * values, so that setting those values does not send commands to the device.
     */
    private fun bindSwitchListeners() {
        this.verticalFlipSwitch!!.setOnCheckedChangeListener(this)
        this.horizontalFlipSwitch!!.setOnCheckedChangeListener(this)
        this.forcedColorSwitch!!.setOnCheckedChangeListener(this)
        this.watermarkSwitch!!.setOnCheckedChangeListener(this)

        initSeekBars()
    }

    // The device is always treated as online here
    private val isDeviceOnline: Boolean
        get() = true

    /**
     * Leaves the switches alone when there is no device data. "1" means on for FV, FH and LOGO,
     * but forced color is inverted: the switch is on for any FC other than "1", including null.
     */
    fun refreshSwitches() {
        val data = Baby2App.data ?: return
        verticalFlipSwitch!!.isChecked = "1" == data.FV
        horizontalFlipSwitch!!.isChecked = "1" == data.FH
        forcedColorSwitch!!.isChecked = "1" != data.FC
        watermarkSwitch!!.isChecked = "1" == data.LOGO
    }

    /**
     * Without device data, this returns before any slider gets a listener. lumi, cont and satu are
     * captured once here, so later updates through message 99 do not change the value a slider
     * snaps back to when offline.
     */
    fun initSeekBars() {
        if (Baby2App.data == null) {
            return
        }
        val lumi = Baby2App.data!!.LUMI
        val cont = Baby2App.data!!.CONT
        val satu = Baby2App.data!!.SATU
        luminanceSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // With no network, the slider jumps back to the captured value (an empty string
                // gives 0) and neither the label nor luminanceValue changes.
                if (!ScreenUtils.isNetworkConnected(this@Baby2CameraScreenSettingActivity)) {
                    luminanceSeekBar!!.setValue(if (TextUtils.isEmpty(lumi)) 0 else Integer.parseInt(lumi))
                    return
                }
                luminanceText!!.text = "$progress"
                luminanceValue = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // The command goes out only when the thumb is released, not on every progress step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (!ScreenUtils.isNetworkConnected(this@Baby2CameraScreenSettingActivity)) {
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.no_net))
                    return
                }

                if (isDeviceOnline) {
                    // Slot 0 is luminance, so releasing at 57 sends "UISPC,0,57"; contrast uses
                    // slot 1, saturation 2, horizontal flip 3 and vertical flip 4.
                    val luminanceCommand = "UISPC,0,$luminanceValue"
                    sendCommand(luminanceCommand)
                    // Marks luminance as user-set so that message 98 restores luminanceValue.
                    luminanceState = "open"
                } else {
                    luminanceSeekBar!!.setValue(if (TextUtils.isEmpty(lumi)) 0 else Integer.parseInt(lumi))
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
        })

        contrastSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Same pattern as luminance, using cont as the snap-back value and slot 1.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!ScreenUtils.isNetworkConnected(this@Baby2CameraScreenSettingActivity)) {
                    contrastSeekBar!!.setValue(if (TextUtils.isEmpty(cont)) 0 else Integer.parseInt(cont))
                    return
                }

                contrastText!!.text = "$progress"
                contrastValue = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (!ScreenUtils.isNetworkConnected(this@Baby2CameraScreenSettingActivity)) {
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.no_net))
                    return
                }

                if (isDeviceOnline) {
                    val contrastCommand = "UISPC,1,$contrastValue"
                    sendCommand(contrastCommand)
                    contrastState = "open"
                } else {
                    contrastSeekBar!!.setValue(if (TextUtils.isEmpty(cont)) 0 else Integer.parseInt(cont))
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
        })

        saturationSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Same pattern as luminance, using satu as the snap-back value and slot 2.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!ScreenUtils.isNetworkConnected(this@Baby2CameraScreenSettingActivity)) {
                    saturationSeekBar!!.setValue(if (TextUtils.isEmpty(satu)) 0 else Integer.parseInt(satu))
                    return
                }

                saturationText!!.text = "$progress"
                saturationValue = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (!ScreenUtils.isNetworkConnected(this@Baby2CameraScreenSettingActivity)) {
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.no_net))
                    return
                }

                if (isDeviceOnline) {
                    val saturationCommand = "UISPC,2,$saturationValue"
                    sendCommand(saturationCommand)
                    saturationState = "open"
                } else {
                    saturationSeekBar!!.setValue(if (TextUtils.isEmpty(satu)) 0 else Integer.parseInt(satu))
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
        })
    }

    private fun sendCommand(command: String) {
        val instance = TencentIOT.instance
        // Every control funnels through here, addressing the device by the productId and
        // deviceName held in Baby2App.
        instance.sendCmdSync(
            Baby2App.productId,
            Baby2App.deviceName,
            command,
            0
        )
    }

    /**
     * Reapplies the states the user last sent, overriding what refreshSwitches or the device data
     * showed. Because a CompoundButton notifies only when its checked state actually changes,
     * setting a switch to the value it already has does not resend its command.
     */
    fun syncSwitchStates() {
        if ("open" == forcedColorState) {
            forcedColorSwitch!!.isChecked = true
        } else if ("close" == forcedColorState) {
            forcedColorSwitch!!.isChecked = false
        }

        if ("open" == verticalFlipState) {
            verticalFlipSwitch!!.isChecked = true
        } else if ("close" == verticalFlipState) {
            verticalFlipSwitch!!.isChecked = false
        }

        if ("open" == horizontalFlipState) {
            horizontalFlipSwitch!!.isChecked = true
        } else if ("close" == horizontalFlipState) {
            horizontalFlipSwitch!!.isChecked = false
        }

        if ("open" == watermarkState) {
            watermarkSwitch!!.isChecked = true
        } else if ("close" == watermarkState) {
            watermarkSwitch!!.isChecked = false
        }
    }

    /**
     * Shows the overlay with a scale of 100; each timer tick posts message 8 to the main-thread
     * handler, which advances the bar.
     */
    fun startLoading() {
        if (loading) {
            return
        }

        loading = true
        loadingLayout!!.visibility = View.VISIBLE
        loadingView!!.setMaxNum(100f)
        timer.start(0, 40) {
            val message = Message()
            message.what = 8
            handler.sendMessage(message)
        }
    }

    /**
     * Resetting loadingProgress lets the next startLoading count from 0 again.
     */
    override fun hideLoading() {
        if (!loading) {
            return
        }

        loadingLayout!!.visibility = View.GONE
        timer.stop()
        loadingProgress = 0
        loading = false
    }

    // 8: loading progress tick, 98: revert controls to previous state, 99: device data received
    private val handlerCallback = Handler.Callback { msg ->
        when (msg.what) {
            8 -> {
                // The pre-increment makes the first tick show 1; from the hundredth tick on
                // nothing is drawn, so the bar stays at 99 until hideLoading.
                if (++loadingProgress < 100) {
                    loadingView!!.setProgressNum(loadingProgress)
                }
            }

            // Sets each switch opposite to the state last sent, e.g. a horizontal flip recorded as
            // "open" is unchecked; switches with a null state keep their current value.
            98 -> {
                if ("open" == horizontalFlipState) {
                    horizontalFlipSwitch!!.isChecked = false
                } else if ("close" == horizontalFlipState) {
                    horizontalFlipSwitch!!.isChecked = true
                }

                if ("open" == verticalFlipState) {
                    verticalFlipSwitch!!.isChecked = false
                } else if ("close" == verticalFlipState) {
                    verticalFlipSwitch!!.isChecked = true
                }

                if ("open" == forcedColorState) {
                    forcedColorSwitch!!.isChecked = false
                } else if ("close" == forcedColorState) {
                    forcedColorSwitch!!.isChecked = true
                }

                // Unlike the other switches, the watermark switch is taken from the stored LOGO
                // value, which requires Baby2App.data to be non-null here.
                watermarkSwitch!!.isChecked = "1" == Baby2App.data!!.LOGO

                if ("open" == luminanceState) {
                    luminanceSeekBar!!.setValue(luminanceValue)
                }

                if ("open" == contrastState) {
                    contrastSeekBar!!.setValue(contrastValue)
                }

                if ("open" == saturationState) {
                    saturationSeekBar!!.setValue(saturationValue)
                }
            }

            else -> {}
        }

        // Message 99 is handled outside the when, which routes it to its empty else branch.
        if (msg.what == 99) {
            cancelRequests()

            val cont = Baby2App.data!!.CONT
            if (!TextUtils.isEmpty(cont)) {
                // toIntOrNull skips a non-numeric value, so "abc" moves no slider, yet the next
                // line still puts "abc" in the label.
                cont.toIntOrNull()?.let { contrastSeekBar!!.setValue(it) }
                contrastText!!.text = cont
            }

            val lumi = Baby2App.data!!.LUMI
            if (!TextUtils.isEmpty(lumi)) {
                lumi.toIntOrNull()?.let { luminanceSeekBar!!.setValue(it) }
                luminanceText!!.text = lumi
            }

            val satu = Baby2App.data!!.SATU
            if (!TextUtils.isEmpty(satu)) {
                satu.toIntOrNull()?.let { saturationSeekBar!!.setValue(it) }
                saturationText!!.text = satu
            }

            // Runs after the sliders so that the user's own switch choices win over the values
            // just received.
            syncSwitchStates()
        }

        // Returning true tells Handler the message is consumed, so its own handleMessage is not
        // called.
        true
    }

    /**
     * Must be declared after handlerCallback, because property initializers run in declaration
     * order and the callback has to exist when the Handler is built.
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    override fun getLayoutId(): Int {
        return R.layout.baby2_activity_camera_screen_setting
    }

    /**
     * Finds the views, fills the sliders, labels and switches from Baby2App.data, and only then
     * attaches the listeners.
     */
    override fun onLayoutInit() {
        super.onLayoutInit()

        findViewById<TitleLayout>(R.id.tl_setting_picture).setOnLeftViewClickListener { onBackPressed() }

        luminanceSeekBar = findViewById(R.id.seek_bar_luminance)
        contrastSeekBar = findViewById(R.id.seek_bar_contrast)
        saturationSeekBar = findViewById(R.id.seek_bar_saturation)
        luminanceText = findViewById(R.id.tv_luminance_progress)
        contrastText = findViewById(R.id.tv_contrast_progress)
        saturationText = findViewById(R.id.tv_saturation_progress)
        videoMonitor = findViewById(R.id.videoMonitor)
        loadingLayout = findViewById(R.id.proLoadingLayout)
        loadingView = findViewById(R.id.proLoadingView)
        verticalFlipSwitch = findViewById(R.id.switch_button_vertical_flip)
        horizontalFlipSwitch = findViewById(R.id.switch_button_horizontal_flip)
        forcedColorSwitch = findViewById(R.id.switch_button_forced_color)
        watermarkSwitch = findViewById(R.id.switch_button_watermark)
        luminanceSeekBar?.setProgessTextHidden()
        contrastSeekBar?.setProgessTextHidden()
        saturationSeekBar?.setProgessTextHidden()

        val data = Baby2App.data
        if (data != null) {
            // One unparsable value skips the remaining slider assignments in this block, but the
            // labels below are still set from the raw strings.
            try {
                if (!TextUtils.isEmpty(data.LUMI)) luminanceSeekBar?.setValue(Integer.parseInt(data.LUMI))
                if (!TextUtils.isEmpty(data.CONT)) contrastSeekBar?.setValue(Integer.parseInt(data.CONT))
                if (!TextUtils.isEmpty(data.SATU)) saturationSeekBar?.setValue(Integer.parseInt(data.SATU))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            luminanceText?.text = data.LUMI
            contrastText?.text = data.CONT
            saturationText?.text = data.SATU
            refreshSwitches()
        }

        bindSwitchListeners()
    }

    override fun onBackPressed() {
        ActivityNavigator.finishActivity(this)
    }

    /**
     * Each branch follows one pattern: with no network the switch is flipped back, otherwise the
     * matching command is sent and the new state recorded for syncSwitchStates and message 98.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.switch_button_vertical_flip -> {
                if (!ScreenUtils.isNetworkConnected(this@Baby2CameraScreenSettingActivity)) {
                    verticalFlipSwitch!!.isChecked = !isChecked
                    return
                }

                if (isDeviceOnline) {
                    if (isChecked) {
                        sendCommand("UISPC,4,1")
                        verticalFlipState = "open"
                    } else {
                        sendCommand("UISPC,4,0")
                        verticalFlipState = "close"
                    }
                } else {
                    refreshSwitches()
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }

            R.id.switch_button_horizontal_flip -> {
                if (!ScreenUtils.isNetworkConnected(this@Baby2CameraScreenSettingActivity)) {
                    horizontalFlipSwitch!!.isChecked = !isChecked
                    return
                }

                if (isDeviceOnline) {
                    if (isChecked) {
                        sendCommand("UISPC,3,1")
                        horizontalFlipState = "open"
                    } else {
                        sendCommand("UISPC,3,0")
                        horizontalFlipState = "close"
                    }
                } else {
                    refreshSwitches()
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }

            R.id.switch_button_forced_color -> {
                if (!ScreenUtils.isNetworkConnected(this@Baby2CameraScreenSettingActivity)) {
                    forcedColorSwitch!!.isChecked = !isChecked
                    return
                }

                if (isDeviceOnline) {
                    if (isChecked) {
                        // Checked sends FORCE_RGB,0 and unchecked sends FORCE_RGB,1, mirroring
                        // refreshSwitches, where FC "1" shows the switch off.
                        sendCommand("FORCE_RGB,0")
                        forcedColorState = "open"
                    } else {
                        sendCommand("FORCE_RGB,1")
                        forcedColorState = "close"
                    }
                } else {
                    refreshSwitches()
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }

            R.id.switch_button_watermark -> {
                if (!ScreenUtils.isNetworkConnected(this@Baby2CameraScreenSettingActivity)) {
                    watermarkSwitch!!.isChecked = !isChecked
                    return
                }

                if (isDeviceOnline) {
                    if (isChecked) {
                        // Checked sends DISABLE_LOGO_DISP,0 and unchecked sends
                        // DISABLE_LOGO_DISP,1.
                        sendCommand("DISABLE_LOGO_DISP,0")
                        watermarkState = "open"
                    } else {
                        sendCommand("DISABLE_LOGO_DISP,1")
                        watermarkState = "close"
                    }
                } else {
                    refreshSwitches()
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing the queue first means that no pending tick or device-data message touches the
        // UI after the screen is paused.
        handler.removeCallbacksAndMessages(null)
        hideLoading()
        TencentIOT.instance.stopStream()
        TencentIOT.instance.unregisterCallback(commandCallback)
        videoMonitor?.detach()
    }

    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this@Baby2CameraScreenSettingActivity)
        // Registered before the stream starts, so device replies during this visit reach the
        // handler as message 99.
        TencentIOT.instance.registerCallback(commandCallback)
        startLoading()

        // The stream starts only once the monitor reports a surface, and the first render
        // dismisses the loading overlay.
        videoMonitor!!.setOnSurfaceRenderListener(object : TencentMonitor.OnSurfaceRenderListener {
            override fun start(surface: Surface) {
                TencentIOT.instance.startStream(videoMonitor, "high", 0, true)
            }

            override fun render() {
                hideLoading()
            }

            override fun destroy() {}
        })
    }

    companion object {
        /**
         * Passes no data, because the screen takes all its values from Baby2App.data.
         */
        fun start2(context: Context?) {
            ActivityNavigator.startActivity(context, Baby2CameraScreenSettingActivity::class.java, null)
        }
    }
}
