/*
 * Shows a camera's live video and lets the user change its picture settings: vertical and
 * horizontal flip, forced color, watermark, and luminance, contrast and saturation. onLayoutInit
 * fills the controls from the shared Baby4App.data snapshot before any listener is attached, so
 * startup sends nothing. Each later user change goes to the device as a text command through
 * sendCommand and, for the switches, is recorded locally as "open" or "close". onResume registers
 * commandCallback, shows the loading ring and starts the stream once the monitor surface exists;
 * onPause undoes these steps. A JSON command from the device updates the shared data, and
 * applyDeviceData then redraws the controls on the main thread.
 */
package com.bridarex.baby4.activity

import android.content.Context
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.blankj.utilcode.util.NetworkUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.SeekBarIndicated
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The activity is itself the checked-change listener, so one onCheckedChanged serves all four
 * switches and picks the branch by view id.
 */
class Baby4CameraScreenSettingActivity : BaseActivity2(), CompoundButton.OnCheckedChangeListener {

    private var verticalFlipSwitch: SwitchCompat? = null
    private var horizontalFlipSwitch: SwitchCompat? = null
    private var forcedColorSwitch: SwitchCompat? = null
    private var watermarkSwitch: SwitchCompat? = null
    private var luminanceSeekBar: SeekBarIndicated? = null
    private var contrastSeekBar: SeekBarIndicated? = null
    private var saturationSeekBar: SeekBarIndicated? = null

    /**
     * These hold "open" or "close" after the user moves a control in this session and stay null
     * before that. setSwitchStateValues reads the four switch states so that a device refresh
     * keeps the user's last choice.
     */
    private var watermarkState: String? = null
    private var verticalFlipState: String? = null
    private var horizontalFlipState: String? = null
    private var forcedColorState: String? = null
    private var luminanceState: String? = null
    private var contrastState: String? = null
    private var saturationState: String? = null

    /**
     * The last progress seen by each bar's onProgressChanged, sent when the finger lifts. For
     * example, dragging luminance to 57 and releasing sends "UISPC,0,57".
     */
    private var luminanceValue = 0
    private var contrastValue = 0
    private var saturationValue = 0

    private var videoMonitor: TencentMonitor? = null
    private var luminanceProgress: TextView? = null
    private var contrastProgress: TextView? = null
    private var saturationProgress: TextView? = null

    private var loadingLayout: LinearLayout? = null
    private var loadingView: CricleProgressBarTextView? = null
    /**
     * loading makes showLoading and hideLoading no-ops when repeated. loadingCounter counts timer
     * ticks and drives the ring's progress.
     */
    private var loading = false
    private var loadingCounter = 0
    private val timer = TencentTimer()

    companion object {
        // Opens this screen without extras, so everything shown comes from Baby4App.data.
        fun start(context: Context) {
            ActivityNavigator.startActivity(context, Baby4CameraScreenSettingActivity::class.java, null)
        }
    }

    private val isDeviceOnline: Boolean
        get() = true

    /**
     * Reads device data with !!, so it must only run after data exists; here it follows
     * updateDeviceData(). An empty value leaves its control untouched, and a non-numeric one
     * leaves its seek bar untouched.
     */
    fun applyDeviceData() {
        cancelRequests()

        // Throws if no device data has been stored yet; commandRequest calls this only after
        // updateDeviceData.
        val data = Baby4App.data!!

        val contrast = data.CONT
        if (!TextUtils.isEmpty(contrast)) {
            contrast.toIntOrNull()?.let { contrastSeekBar!!.setValue(it) }
            // The label shows the raw string even when it is not numeric and the seek bar was left
            // unchanged.
            contrastProgress!!.text = contrast
        }

        val brightness = data.LUMI
        if (!TextUtils.isEmpty(brightness)) {
            brightness.toIntOrNull()?.let { luminanceSeekBar!!.setValue(it) }
            luminanceProgress!!.text = brightness
        }

        val saturation = data.SATU
        if (!TextUtils.isEmpty(saturation)) {
            saturation.toIntOrNull()?.let { saturationSeekBar!!.setValue(it) }
            saturationProgress!!.text = saturation
        }

        // Only switches the user has changed in this session are set here. Device flags such as FV
        // are not re-read, so an untouched switch keeps the position set in onLayoutInit.
        setSwitchStateValues()
    }

    override fun getLayoutId(): Int = R.layout.baby4_activity_camera_screen_setting

    override fun onLayoutInit() {
        super.onLayoutInit()

        findViewById<TitleLayout>(R.id.tl_setting_picture).setOnLeftViewClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // The bar's own progress text is hidden because each value is shown in its separate
        // TextView label.
        luminanceSeekBar = findViewById<SeekBarIndicated>(R.id.seek_bar_luminance)?.also { seekBar ->
            seekBar.setProgessTextHidden()
        }
        contrastSeekBar = findViewById<SeekBarIndicated>(R.id.seek_bar_contrast)?.also { seekBar ->
            seekBar.setProgessTextHidden()
        }
        saturationSeekBar =
            findViewById<SeekBarIndicated>(R.id.seek_bar_saturation)?.also { seekBar ->
                seekBar.setProgessTextHidden()
            }

        videoMonitor = findViewById(R.id.videoMonitor)
        loadingLayout = findViewById(R.id.proLoadingLayout)
        loadingView = findViewById(R.id.proLoadingView)

        verticalFlipSwitch = findViewById(R.id.switch_button_vertical_flip)
        horizontalFlipSwitch = findViewById(R.id.switch_button_horizontal_flip)
        forcedColorSwitch = findViewById(R.id.switch_button_forced_color)
        watermarkSwitch = findViewById(R.id.switch_button_watermark)

        luminanceProgress = findViewById(R.id.tv_luminance_progress)
        contrastProgress = findViewById(R.id.tv_contrast_progress)
        saturationProgress = findViewById(R.id.tv_saturation_progress)

        val data = Baby4App.data
        if (data != null) {
            // toInt throws on a non-numeric value, and the catch ends the whole block. If LUMI is
            // "x", contrast and saturation are also left unset, although all three labels below
            // still show their raw strings.
            try {
                if (!TextUtils.isEmpty(data.LUMI)) luminanceSeekBar?.setValue(data.LUMI.toInt())
                if (!TextUtils.isEmpty(data.CONT)) contrastSeekBar?.setValue(data.CONT.toInt())
                if (!TextUtils.isEmpty(data.SATU)) saturationSeekBar?.setValue(data.SATU.toInt())
            } catch (err: Exception) {
                err.printStackTrace()
            }
            luminanceProgress?.text = data.LUMI
            contrastProgress?.text = data.CONT
            saturationProgress?.text = data.SATU
            setSwitchStates()
        }

        // Listeners are attached last, so the setValue and isChecked calls above cannot fire
        // handlers that send commands.
        setListeners()
    }

    private fun setListeners() {
        verticalFlipSwitch!!.setOnCheckedChangeListener(this)
        horizontalFlipSwitch!!.setOnCheckedChangeListener(this)
        forcedColorSwitch!!.setOnCheckedChangeListener(this)
        watermarkSwitch!!.setOnCheckedChangeListener(this)

        setSeekBarListeners()
    }

    private fun setSwitchStates() {
        val data = Baby4App.data ?: return
        // Only the exact string "1" checks a switch; null, empty and any other value leave it
        // unchecked.
        verticalFlipSwitch!!.isChecked = data.FV == "1"
        horizontalFlipSwitch!!.isChecked = data.FH == "1"
        // Forced color is on unless the device reports "1"
        forcedColorSwitch!!.isChecked = data.FC != "1"
        watermarkSwitch!!.isChecked = data.LOGO == "1"
    }

    private fun setSeekBarListeners() {
        val shared = Baby4App
        // Without device data no seek bar gets a listener, so moving the bars sends nothing and
        // updates no label.
        if (shared.data == null) return

        // These strings are captured once when the listeners are attached. Later device updates
        // change the bars through applyDeviceData but not the values the bars snap back to when
        // the network is down.
        val savedBrightness = shared.data!!.LUMI
        val savedContrast = shared.data!!.CONT
        val savedSaturation = shared.data!!.SATU

        luminanceSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!NetworkUtils.isConnected()) {
                    // With no network any movement is undone at once, and an empty saved value
                    // resets the bar to 0.
                    luminanceSeekBar!!.setValue(if (TextUtils.isEmpty(savedBrightness)) 0 else savedBrightness.toInt())
                    return
                }
                // fromUser is ignored, so setValue calls from applyDeviceData also update the
                // label and luminanceValue.
                luminanceProgress!!.text = progress.toString()
                luminanceValue = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

            // The command is sent only on release, not on every step of the drag.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.no_net))
                    return
                }

                if (isDeviceOnline) {
                    // Index 0 of UISPC is luminance. In this file contrast uses 1, saturation 2,
                    // horizontal flip 3 and vertical flip 4.
                    sendCommand("UISPC,0,$luminanceValue")
                    luminanceState = "open"
                } else {
                    luminanceSeekBar!!.setValue(savedBrightness.toInt())
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
        })

        contrastSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!NetworkUtils.isConnected()) {
                    contrastSeekBar!!.setValue(if (TextUtils.isEmpty(savedContrast)) 0 else savedContrast.toInt())
                    return
                }
                contrastProgress!!.text = progress.toString()
                contrastValue = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.no_net))
                    return
                }

                if (isDeviceOnline) {
                    sendCommand("UISPC,1,$contrastValue")
                    contrastState = "open"
                } else {
                    contrastSeekBar!!.setValue(savedContrast.toInt())
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
        })

        saturationSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!NetworkUtils.isConnected()) {
                    saturationSeekBar!!.setValue(if (TextUtils.isEmpty(savedSaturation)) 0 else savedSaturation.toInt())
                    return
                }
                saturationProgress!!.text = progress.toString()
                saturationValue = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.no_net))
                    return
                }

                if (isDeviceOnline) {
                    sendCommand("UISPC,2,$saturationValue")
                    saturationState = "open"
                } else {
                    saturationSeekBar!!.setValue(savedSaturation.toInt())
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
        })
    }

    /**
     * Every command goes to the device named by Baby4App.productId and Baby4App.deviceName. It is
     * called directly from the UI listeners.
     */
    private fun sendCommand(command: String) {
        val shared = Baby4App
        TencentIOT.getInstance().sendCmdSync(shared.productId, shared.deviceName, command, 0)
    }

    /**
     * A null state leaves its switch as it is. Setting isChecked to a new value also calls
     * onCheckedChanged, which sends that switch's command again.
     */
    private fun setSwitchStateValues() {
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
     * This also runs for isChecked changes made in code, such as the offline reverts and
     * setSwitchStates.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val id = buttonView.id

        when (id) {
            R.id.switch_button_vertical_flip -> {
                if (!NetworkUtils.isConnected()) {
                    // With no network the switch goes back to its previous position and no command
                    // is sent.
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
                    // setSwitchStates resets all four switches from the device flags, not just the
                    // one that was changed.
                    setSwitchStates()
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }

            R.id.switch_button_horizontal_flip -> {
                if (!NetworkUtils.isConnected()) {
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
                    setSwitchStates()
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }

            R.id.switch_button_forced_color -> {
                if (!NetworkUtils.isConnected()) {
                    forcedColorSwitch!!.isChecked = !isChecked
                    return
                }
                if (isDeviceOnline) {
                    if (isChecked) {
                        // Checked sends 0 and unchecked sends 1. This matches setSwitchStates,
                        // which shows forced color as off when the device reports FC as "1".
                        sendCommand("FORCE_RGB,0")
                        forcedColorState = "open"
                    } else {
                        sendCommand("FORCE_RGB,1")
                        forcedColorState = "close"
                    }
                } else {
                    setSwitchStates()
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }

            R.id.switch_button_watermark -> {
                if (!NetworkUtils.isConnected()) {
                    watermarkSwitch!!.isChecked = !isChecked
                    return
                }
                if (isDeviceOnline) {
                    if (isChecked) {
                        // Checked sends 0 to DISABLE_LOGO_DISP, which matches setSwitchStates
                        // checking this switch when LOGO is "1".
                        sendCommand("DISABLE_LOGO_DISP,0")
                        watermarkState = "open"
                    } else {
                        sendCommand("DISABLE_LOGO_DISP,1")
                        watermarkState = "close"
                    }
                } else {
                    setSwitchStates()
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
        }
    }

    /**
     * The guard stops a second onResume from starting a second timer while the ring is already
     * showing.
     */
    override fun showLoading() {
        if (loading) return
        loading = true
        loadingLayout!!.visibility = View.VISIBLE
        loadingView!!.setMaxNum(100f)
        // Advance the loading ring every 40 ms until the first frame is rendered
        timer.start(0, 40) {
            // The counter keeps rising on every tick, but progress is posted only below 100. At 40
            // ms a tick, the ring reaches 99 after about 3.96 s and stays there until hideLoading.
            loadingCounter += 1
            if (loadingCounter < 100) {
                // Progress updates are posted to the main thread through lifecycleScope before
                // they touch the view.
                lifecycleScope.launch(Dispatchers.Main) {
                    loadingView?.setProgressNum(loadingCounter)
                }
            }
        }
    }

    /**
     * Resetting the counter makes the next showLoading start the ring from 0.
     */
    override fun hideLoading() {
        if (!loading) return
        loadingLayout!!.visibility = View.GONE
        timer.stop()
        loadingCounter = 0
        loading = false
    }

    /**
     * This undoes onResume: it hides the ring, stops the stream, unregisters commandCallback and
     * detaches the monitor.
     */
    override fun onPause() {
        super.onPause()
        hideLoading()
        TencentIOT.getInstance().stopStream()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        videoMonitor?.detach()
    }

    override fun onResume() {
        super.onResume()
        Baby4App.setCurrentActivity(this)
        // The same commandCallback instance is registered here and unregistered in onPause, so the
        // two calls always match.
        TencentIOT.getInstance().registerCallback(commandCallback)
        showLoading()
        // A fresh listener is set on each resume. The stream starts only once the surface exists,
        // and the render callback hides the loading ring.
        videoMonitor!!.setOnSurfaceRenderListener(object : TencentMonitor.OnSurfaceRenderListener {
            override fun destroy() = Unit

            override fun render() {
                hideLoading()
            }

            override fun start(surface: Surface) {
                TencentIOT.getInstance().startStream(videoMonitor, "high", 0, true)
            }
        })
    }

    /**
     * As a property initializer this object is created with the activity, so it already exists
     * before the first onResume uses it.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(event: String?, payload: ByteArray?, length: Int) = Unit

        override fun commandRequest(id: String, requestCmd: String) {
            // Payloads that are not JSON are ignored.
            if (JsonUtil.isJsonString(requestCmd)) {
                val data = Baby4App
                // The shared data is updated on the callback's thread first, so applyDeviceData
                // finds it when the coroutine runs.
                data.updateDeviceData(requestCmd)
                // applyDeviceData touches views, so it is launched on the main thread and tied to
                // the activity's lifecycle.
                lifecycleScope.launch(Dispatchers.Main) {
                    applyDeviceData()
                }
            }
        }

        override fun onDeviceMsgArrived(event: String?, payload: ByteArray?, length: Int) = Unit

        override fun onInfoSEI(info: String?) = Unit
    }
}
