/*
 * Shows a live camera preview beside controls for the device's picture: three seek bars
 * (luminance, contrast, saturation) and four switches (vertical flip, horizontal flip, forced
 * color, watermark). The controls start from the cached device data in Baby3App.data. Each user
 * change is sent as a text command through sendCommand and remembered in a state or value field.
 * Device replies reach commandCallback, which updates Baby3App.data and posts message 99 to the
 * main-thread handler; handleActivityMessage then redraws the bars from the new data and reapplies
 * the remembered switch choices. onResume registers the callback, shows a loading ring driven by
 * timer ticks (message 8) and starts the stream once the preview surface exists, and onPause tears
 * all of this down.
 */
package com.bridarex.baby3.activity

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
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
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

class Baby3CameraScreenSettingActivity : BaseActivity2(), CompoundButton.OnCheckedChangeListener {
    private var seekBarLuminance: SeekBarIndicated? = null
    private var seekBarContrast: SeekBarIndicated? = null
    private var seekBarSaturation: SeekBarIndicated? = null

    /**
     * Each text sits next to its seek bar and shows the value as a string, taken either straight
     * from the device data or from the bar's progress.
     */
    private var luminanceProgressText: TextView? = null
    private var contrastProgressText: TextView? = null
    private var saturationProgressText: TextView? = null

    private var monitor: TencentMonitor? = null
    private var verticalFlipSwitch: SwitchCompat? = null
    private var horizontalFlipSwitch: SwitchCompat? = null
    private var forcedColorSwitch: SwitchCompat? = null
    private var watermarkSwitch: SwitchCompat? = null
    private var loadingLayout: LinearLayout? = null
    private var loadingView: CricleProgressBarTextView? = null

    /**
     * Tick counter for the loading ring. Each message 8 adds one to it, and stopLoading resets it
     * to 0 so the next overlay starts from the beginning.
     */
    private var progress: Int = 0
    /**
     * Guard flag, so repeated startLoading calls don't start the timer twice and repeated
     * stopLoading calls return at once.
     */
    private var loading: Boolean = false

    /**
     * Latest progress reported by each bar's onProgressChanged. This value is what gets sent when
     * the user lets go of the bar.
     */
    private var luminanceValue: Int = 0
    private var contrastValue: Int = 0
    private var saturationValue: Int = 0
    /**
     * Each switch state is "open" or "close" after the user toggles it, and null before that.
     * updateSwitchStates leaves a switch alone while its state is null.
     */
    private var watermarkState: String? = null
    private var verticalFlipState: String? = null
    private var horizontalFlipState: String? = null
    private var forcedColorState: String? = null
    /**
     * Set to "open" once a value for that bar has been sent to the device.
     */
    private var luminanceState: String? = null
    private var contrastState: String? = null
    private var saturationState: String? = null

    /**
     * Drives the loading ring: its callback calls postProgressTick while the overlay is shown.
     */
    private val timer = TencentTimer()

    /**
     * Device replies pass JsonUtil.isJsonString before they are stored, and the screen refresh is
     * posted as message 99. The handler runs on the main looper, so the UI work happens on the
     * main thread whichever thread calls this.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, cmd: String) {
            if (JsonUtil.isJsonString(cmd)) {
                Baby3App.updateDeviceData(cmd)
                handler.sendEmptyMessage(99)
            }
        }

        // Only commandRequest affects this screen. Raw device messages, AV data and SEI notices
        // are ignored here.
        override fun onDeviceMsgArrived(id: String?, msg: ByteArray?, len: Int) {}

        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {}

        override fun onInfoSEI(id: String?) {}
    }
    /**
     * Sends every message to handleActivityMessage. That method always returns true, so the
     * Handler treats each message as handled.
     */
    private val handlerCallback = Handler.Callback { message: Message ->
        handleActivityMessage(
            message
        )
    }
    /**
     * Shared by commandCallback (message 99) and the loading timer (message 8). onPause clears it
     * so no queued work touches the views after the screen is paused.
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    override fun getLayoutId(): Int = R.layout.baby3_activity_camera_screen_setting

    /**
     * Binds the views, seeds them from the cached data, and only then attaches the listeners.
     * Because the listeners come last, the startup setValue and isChecked calls cannot trigger the
     * listeners that send commands to the device.
     */
    override fun onLayoutInit() {
        super.onLayoutInit()

        val titleLayout = findViewById<TitleLayout>(R.id.tl_setting_picture)
        titleLayout.setOnLeftViewClickListener { onBackPressed() }

        seekBarLuminance = findViewById(R.id.seek_bar_luminance)
        seekBarContrast = findViewById(R.id.seek_bar_contrast)
        seekBarSaturation = findViewById(R.id.seek_bar_saturation)

        luminanceProgressText = findViewById(R.id.tv_luminance_progress)
        contrastProgressText = findViewById(R.id.tv_contrast_progress)
        saturationProgressText = findViewById(R.id.tv_saturation_progress)

        monitor = findViewById(R.id.videoMonitor)
        loadingLayout = findViewById(R.id.proLoadingLayout)
        loadingView = findViewById(R.id.proLoadingView)

        verticalFlipSwitch = findViewById(R.id.switch_button_vertical_flip)
        horizontalFlipSwitch = findViewById(R.id.switch_button_horizontal_flip)
        forcedColorSwitch = findViewById(R.id.switch_button_forced_color)
        watermarkSwitch = findViewById(R.id.switch_button_watermark)

        seekBarLuminance?.setProgessTextHidden()
        seekBarContrast?.setProgessTextHidden()
        seekBarSaturation?.setProgessTextHidden()

        val data = Baby3App.data
        if (data != null) {
            // Integer.parseInt throws on text that isn't a number, and the catch covers all three
            // bars together. For example, if LUMI is "abc", the contrast and saturation bars are
            // also left unset, while the texts below still receive the raw strings.
            try {
                if (!TextUtils.isEmpty(data.LUMI)) seekBarLuminance?.setValue(
                    Integer.parseInt(
                        data.LUMI
                    )
                )

                if (!TextUtils.isEmpty(data.CONT)) seekBarContrast?.setValue(
                    Integer.parseInt(
                        data.CONT
                    )
                )

                if (!TextUtils.isEmpty(data.SATU)) seekBarSaturation?.setValue(
                    Integer.parseInt(
                        data.SATU
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Set even when the value is empty or not a number, so the text shows whatever the
            // device reported.
            luminanceProgressText?.text = data.LUMI
            contrastProgressText?.text = data.CONT
            saturationProgressText?.text = data.SATU
            refreshSwitches()
        }

        setupCheckListeners()
    }

    override fun onBackPressed() {
        ActivityNavigator.finishActivity(this)
    }

    /**
     * The four switches follow the same steps. With no network, the switch is flipped back to its
     * previous position and nothing is sent. Otherwise a command matching the new position is
     * sent, and "open" or "close" is stored so later refreshes keep the user's choice.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        var str: String
        when (buttonView.id) {
            R.id.switch_button_vertical_flip -> {
                if (!NetworkUtils.isConnected()) {
                    verticalFlipSwitch!!.isChecked = !isChecked
                    return
                }
                if (!isDeviceOnline) {
                    refreshSwitches()
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.resources.getString(
                            R.string.device_not_online_tips
                        )
                    )
                    return
                } else {
                    // Vertical flip uses UISPC index 4, with 1 for checked and 0 for unchecked.
                    if (isChecked) {
                        sendCommand("UISPC,4,1")
                        str = "open"
                    } else {
                        sendCommand("UISPC,4,0")
                        str = "close"
                    }
                    verticalFlipState = str
                    return
                }
            }

            R.id.switch_button_horizontal_flip -> {
                if (!NetworkUtils.isConnected()) {
                    horizontalFlipSwitch!!.isChecked = !isChecked
                    return
                }
                if (!isDeviceOnline) {
                    refreshSwitches()
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.resources.getString(
                            R.string.device_not_online_tips
                        )
                    )
                    return
                } else {
                    // Horizontal flip uses UISPC index 3 with the same 1/0 mapping as vertical
                    // flip.
                    if (isChecked) {
                        sendCommand("UISPC,3,1")
                        str = "open"
                    } else {
                        sendCommand("UISPC,3,0")
                        str = "close"
                    }
                    horizontalFlipState = str
                    return
                }
            }

            R.id.switch_button_forced_color -> {
                if (!NetworkUtils.isConnected()) {
                    forcedColorSwitch!!.isChecked = !isChecked
                    return
                }
                if (!isDeviceOnline) {
                    refreshSwitches()
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.resources.getString(
                            R.string.device_not_online_tips
                        )
                    )
                    return
                } else {
                    // The values are inverted: checked sends FORCE_RGB,0. This matches
                    // refreshSwitches, which shows the switch checked when FC is anything but "1";
                    // for example, FC "0" shows it on, and unchecking it sends FORCE_RGB,1.
                    if (isChecked) {
                        sendCommand("FORCE_RGB,0")
                        str = "open"
                    } else {
                        sendCommand("FORCE_RGB,1")
                        str = "close"
                    }
                    forcedColorState = str
                    return
                }
            }

            R.id.switch_button_watermark -> {
                if (!NetworkUtils.isConnected()) {
                    watermarkSwitch!!.isChecked = !isChecked
                    return
                }
                if (!isDeviceOnline) {
                    refreshSwitches()
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.resources.getString(
                            R.string.device_not_online_tips
                        )
                    )
                    return
                } else {
                    // Checked sends DISABLE_LOGO_DISP,0 and unchecked sends 1. refreshSwitches
                    // shows the switch checked when LOGO is "1".
                    if (isChecked) {
                        sendCommand("DISABLE_LOGO_DISP,0")
                        str = "open"
                    } else {
                        sendCommand("DISABLE_LOGO_DISP,1")
                        str = "close"
                    }
                    watermarkState = str
                    return
                }
            }

            else -> return
        }
    }

    /**
     * Pending messages are removed first, so a queued refresh or tick cannot run after the pause.
     * The loading timer, the stream, the reply callback and the monitor are then released, all of
     * which onResume sets up again.
     */
    public override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
        stopLoading()
        TencentIOT.getInstance().stopStream()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        monitor?.detach()
    }

    /**
     * The callback is registered before the stream starts, so replies from this session are
     * received. The overlay stays up until the first frame renders.
     */
    public override fun onResume() {
        super.onResume()
        Baby3App.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
        startLoading()
        monitor!!.setOnSurfaceRenderListener(object : TencentMonitor.OnSurfaceRenderListener {
            // The stream is started from here, once the monitor's surface exists.
            override fun start(surface: Surface) {
                TencentIOT.getInstance().startStream(monitor, "high", 0, true)
            }

            override fun render() {
                // This may be called for every frame. After the first call, stopLoading returns at
                // once because loading is false.
                stopLoading()
            }

            override fun destroy() {}
        })
    }

    /**
     * Handles three codes on the main thread: 99 redraws the controls from fresh device data, 98
     * sets the controls from the stored state fields, and 8 advances the loading ring. Any other
     * code is ignored but still reported as handled.
     */
    fun handleActivityMessage(msg: Message): Boolean {
        if (msg.what == 99) {
            this.cancelRequests()

            // An empty value skips both the bar and its text. A value that isn't a number leaves
            // the bar where it is but still shows the string: "45" sets the bar to 45 and the text
            // to "45", while "4x" only changes the text.
            val str3 = Baby3App.data!!.CONT
            if (!TextUtils.isEmpty(str3)) {
                str3.toIntOrNull()?.let { seekBarContrast!!.setValue(it) }
                contrastProgressText!!.setText(str3)
            }

            val str = Baby3App.data!!.LUMI
            if (!TextUtils.isEmpty(str)) {
                str.toIntOrNull()?.let { seekBarLuminance!!.setValue(it) }
                luminanceProgressText!!.setText(str)
            }

            val str2 = Baby3App.data!!.SATU
            if (!TextUtils.isEmpty(str2)) {
                str2.toIntOrNull()?.let { seekBarSaturation!!.setValue(it) }
                saturationProgressText!!.setText(str2)
            }

            // Runs after the bars are set, so switch positions the user chose on this screen
            // override nothing in the reply but are reapplied on every refresh.
            updateSwitchStates()
        } else if (msg.what == 98) {
            if ("open" == this.horizontalFlipState) {
                horizontalFlipSwitch!!.setChecked(false)
            } else if ("close" == this.horizontalFlipState) {
                horizontalFlipSwitch!!.setChecked(true)
            }
            if ("open" == this.verticalFlipState) {
                verticalFlipSwitch!!.setChecked(false)
            } else if ("close" == this.verticalFlipState) {
                verticalFlipSwitch!!.setChecked(true)
            }
            if ("open" == this.forcedColorState) {
                forcedColorSwitch!!.setChecked(false)
            } else if ("close" == this.forcedColorState) {
                forcedColorSwitch!!.setChecked(true)
            }
            watermarkSwitch!!.setChecked(
                "1" == Baby3App.data!!.LOGO
            )
            if ("open" == this.luminanceState) {
                seekBarLuminance!!.setValue(this.luminanceValue)
            }
            if ("open" == this.contrastState) {
                seekBarContrast!!.setValue(this.contrastValue)
            }
            if ("open" == this.saturationState) {
                seekBarSaturation!!.setValue(this.saturationValue)
            }
        } else if (msg.what == 8) {
            this.progress++
            if (this.progress < 100) {
                this.loadingView!!.setProgressNum(this.progress)
            }
        }
        return true
    }

    /**
     * The activity itself listens to all four switches. The seek bar listeners are added
     * separately and only when cached data exists.
     */
    private fun setupCheckListeners() {
        verticalFlipSwitch!!.setOnCheckedChangeListener(this)
        horizontalFlipSwitch!!.setOnCheckedChangeListener(this)
        forcedColorSwitch!!.setOnCheckedChangeListener(this)
        watermarkSwitch!!.setOnCheckedChangeListener(this)
        setupSeekBarListeners()
    }

    /**
     * Maps the cached flags to switch positions. FV, FH and LOGO mean checked when they are "1",
     * while FC is inverted. When there is no data, the switches are left as they are.
     */
    private fun refreshSwitches() {
        val data = Baby3App.data
        if (data != null) {
            verticalFlipSwitch!!.isChecked = ("1" == data.FV)
            horizontalFlipSwitch!!.isChecked = ("1" == data.FH)
            forcedColorSwitch!!.isChecked = ("1" != data.FC)
            watermarkSwitch!!.isChecked = ("1" == data.LOGO)
        }
    }

    /**
     * Returns early without cached data, and in that case the bars get no listeners and never send
     * commands. The initial values are read once here, so later replies that change Baby3App.data
     * don't change the values the bars fall back to.
     */
    private fun setupSeekBarListeners() {
        val spSettings = Baby3App
        if (spSettings.data == null) {
            return
        }
        val initialLuminance = spSettings.data!!.LUMI
        val initialContrast = spSettings.data!!.CONT
        val initialSaturation = spSettings.data!!.SATU

        // With no network, the bar snaps back to the starting luminance, or to 0 when that value
        // is empty. Otherwise only the text and luminanceValue change; the command waits until the
        // user lets go, so one drag sends a single command.
        seekBarLuminance!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!NetworkUtils.isConnected()) {
                    seekBarLuminance!!.setValue(
                        if (TextUtils.isEmpty(initialLuminance)) 0 else initialLuminance.toInt()
                    )
                    return
                }
                luminanceProgressText!!.setText(progress.toString())
                luminanceValue = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // With no network, only a toast is shown, since onProgressChanged has already reset
            // the bar. Otherwise, releasing the bar at 60 sends "UISPC,0,60" and marks luminance
            // as sent.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.resources.getString(
                            R.string.no_net
                        )
                    )
                    return
                }
                if (isDeviceOnline) {
                    sendCommand("UISPC,0," + luminanceValue)
                    luminanceState = "open"
                } else {
                    seekBarLuminance!!.setValue(
                        initialLuminance.toInt()
                    )
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.resources.getString(
                            R.string.device_not_online_tips
                        )
                    )
                }
            }
        })

        // Same flow as luminance, using the contrast fields.
        seekBarContrast!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!NetworkUtils.isConnected()) {
                    seekBarContrast!!.setValue(
                        if (TextUtils.isEmpty(initialContrast)) 0 else initialContrast.toInt()
                    )
                    return
                }
                contrastProgressText!!.setText(progress.toString())
                contrastValue = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.resources.getString(
                            R.string.no_net
                        )
                    )
                    return
                }
                if (isDeviceOnline) {
                    // Contrast uses UISPC index 1; for example, releasing at 30 sends
                    // "UISPC,1,30".
                    sendCommand("UISPC,1," + contrastValue)
                    contrastState = "open"
                } else {
                    seekBarContrast!!.setValue(
                        initialContrast.toInt()
                    )
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.resources.getString(
                            R.string.device_not_online_tips
                        )
                    )
                }
            }
        })

        // Same flow as luminance, using the saturation fields.
        seekBarSaturation!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!NetworkUtils.isConnected()) {
                    seekBarSaturation!!.setValue(
                        if (TextUtils.isEmpty(initialSaturation)) 0 else initialSaturation.toInt()
                    )
                    return
                }
                saturationProgressText!!.setText(progress.toString())
                saturationValue = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.resources.getString(
                            R.string.no_net
                        )
                    )
                    return
                }
                if (isDeviceOnline) {
                    // Saturation uses UISPC index 2; for example, releasing at 70 sends
                    // "UISPC,2,70".
                    sendCommand("UISPC,2," + saturationValue)
                    saturationState = "open"
                } else {
                    seekBarSaturation!!.setValue(
                        initialSaturation.toInt()
                    )
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.resources.getString(
                            R.string.device_not_online_tips
                        )
                    )
                }
            }
        })
    }

    private val isDeviceOnline get() = true

    /**
     * Every control sends through here. The device is addressed by the productId and deviceName
     * held in Baby3App.
     */
    private fun sendCommand(cmd: String) {
        val instance = TencentIOT.getInstance()
        val spSettings = Baby3App
        instance.sendCmdSync(
            spSettings.productId, spSettings.deviceName, cmd, 0
        )
    }

    /**
     * Sets each switch to the user's last choice on this screen. A null state leaves its switch
     * untouched, and the bars are not handled here.
     */
    private fun updateSwitchStates() {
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
     * Shows the overlay with the ring's maximum at 100 and starts the timer that produces the
     * ticks. If loading is already running, this does nothing.
     */
    private fun startLoading() {
        if (loading) return
        loading = true
        loadingLayout!!.visibility = View.VISIBLE
        loadingView!!.setMaxNum(100f)
        timer.start(0L, 40L) { postProgressTick() }
    }

    /**
     * Ticks go through the main-looper handler, so the ring is updated on the main thread whatever
     * thread the timer calls from.
     */
    internal fun postProgressTick() {
        val msg = Message()
        msg.what = 8
        handler.sendMessage(msg)
    }

    /**
     * Hides the overlay, stops the ticks and clears the counter. If nothing is loading, this does
     * nothing.
     */
    private fun stopLoading() {
        if (!loading) return
        loadingLayout!!.visibility = View.GONE
        timer.stop()
        progress = 0
        loading = false
    }

    companion object {
        /**
         * Opens this screen through ActivityNavigator with no extra data.
         */
        fun start6(context: Context?) {
            ActivityNavigator.startActivity(context, Baby3CameraScreenSettingActivity::class.java, null)
        }
    }
}
