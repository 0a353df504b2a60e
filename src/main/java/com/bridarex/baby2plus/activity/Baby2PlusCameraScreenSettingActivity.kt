/*
 * Shows a live camera stream with sliders for luminance, contrast and saturation and switches for
 * vertical flip, horizontal flip, forced color and watermark, and sends each user change to the
 * device as a text command through TencentIOT.sendCmdSync. Initial control values come from
 * Baby2PlusApp.data in onLayoutInit. When the device later sends a JSON command, commandCallback
 * stores it with Baby2PlusApp.updateDeviceData and posts message 99, and the main-looper handler
 * re-applies the stored slider values and the switch states this screen last sent. onResume
 * registers the callback, starts a tick-driven progress bar through message 8 and starts the
 * stream once the monitor's surface exists; onPause clears queued messages, stops the timer and
 * stream, and unregisters the callback.
 */
package com.bridarex.baby2plus.activity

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
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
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

/**
 * 摄像头画面设置界面
 */
class Baby2PlusCameraScreenSettingActivity : BaseActivity2(), CompoundButton.OnCheckedChangeListener {


    private var luminanceSeekBar: SeekBarIndicated? = null
    private var contrastSeekBar: SeekBarIndicated? = null
    private var saturationSeekBar: SeekBarIndicated? = null

    private var luminanceText: TextView? = null
    private var contrastText: TextView? = null
    private var saturationText: TextView? = null

    private var monitor: TencentMonitor? = null

    private var verticalFlipSwitch: SwitchCompat? = null
    private var horizontalFlipSwitch: SwitchCompat? = null
    private var forcedColorSwitch: SwitchCompat? = null
    private var watermarkSwitch: SwitchCompat? = null

    private var loadingLayout: LinearLayout? = null
    private var loadingView: CricleProgressBarTextView? = null
    private var loadingProgress = 0
    private var loading = false

    /**
     * Last progress seen by each slider's onProgressChanged; onStopTrackingTouch sends this value,
     * so it reflects the user's drag rather than what the device reported.
     */
    private var luminanceValue = 0
    private var contrastValue = 0
    private var saturationValue = 0

    /**
     * Each holds "open" or "close" for the last command this screen sent for that switch; null
     * means nothing was sent yet, and syncSwitchStates then leaves that switch untouched.
     */
    private var watermarkState: String? = null
    private var verticalFlipState: String? = null
    private var horizontalFlipState: String? = null
    private var forcedColorState: String? = null
    /**
     * Set to "open" once a slider command has been sent and never reset here; the 98 branch reads
     * them to restore the dragged values.
     */
    private var pendingLuminanceState: String? = null
    private var pendingContrastState: String? = null
    private var pendingSaturationState: String? = null

    /**
     * Drives the progress bar: each tick posts message 8 to the handler. startLoading starts it
     * and hideLoading stops it.
     */
    private val timer = TencentTimer()

    // 设备返回的配置指令，这里同步到页面控件
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(deviceId: String?, data: ByteArray?, len: Int) {}

        // Views are not touched here. The payload is stored in the app-wide data and message 99 is
        // posted, so the controls are updated from the main looper. Commands that are not JSON
        // strings are dropped without changing data or UI.
        override fun commandRequest(deviceId: String, cmd: String) {
            if (JsonUtil.isJsonString(cmd)) {
                Baby2PlusApp.updateDeviceData(cmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(deviceId: String?, data: ByteArray?, len: Int) {}

        override fun onInfoSEI(deviceId: String?) {}
    }

    /**
     * Returns true for every message, so each one counts as handled whether or not its code
     * matched a branch.
     */
    private val handlerCallback = Handler.Callback { msg ->
        when (msg.what) {
            99 -> {
                cancelRequests()
                // Empty values are skipped so the control keeps what it shows. A slider is set only
                // from a decimal integer string such as "50".
                Baby2PlusApp.data!!.CONT?.let {
                    if (!TextUtils.isEmpty(it)) {
                        it.toIntOrNull()?.let { value -> contrastSeekBar!!.setValue(value) }
                        contrastText!!.setText(it)
                    }
                }
                Baby2PlusApp.data!!.LUMI?.let {
                    if (!TextUtils.isEmpty(it)) {
                        it.toIntOrNull()?.let { value -> luminanceSeekBar!!.setValue(value) }
                        luminanceText!!.setText(it)
                    }
                }
                Baby2PlusApp.data!!.SATU?.let {
                    if (!TextUtils.isEmpty(it)) {
                        it.toIntOrNull()?.let { value -> saturationSeekBar!!.setValue(value) }
                        saturationText!!.setText(it)
                    }
                }
                // Runs after the sliders, so the switches follow the states this screen sent, not
                // the device's FV, FH, FC or LOGO fields. setChecked with the switch's current
                // state does not call onCheckedChanged, so in the usual case nothing is re-sent.
                syncSwitchStates()
            }

            // An "open" state unchecks the flip or forced-color switch and "close" checks it. The
            // watermark follows LOGO directly, and each slider marked pending is set back to its
            // last dragged value.
            98 -> {
                if ("open" == horizontalFlipState) {
                    horizontalFlipSwitch!!.setChecked(false)
                } else if ("close" == horizontalFlipState) {
                    horizontalFlipSwitch!!.setChecked(true)
                }


                if ("open" == verticalFlipState) {
                    verticalFlipSwitch!!.setChecked(false)
                } else if ("close" == verticalFlipState) {
                    verticalFlipSwitch!!.setChecked(true)
                }

                if ("open" == forcedColorState) {
                    forcedColorSwitch!!.setChecked(false)
                } else if ("close" == forcedColorState) {
                    forcedColorSwitch!!.setChecked(true)
                }

                if ("1" == Baby2PlusApp.data!!.LOGO) {
                    watermarkSwitch!!.setChecked(true)
                } else {
                    watermarkSwitch!!.setChecked(false)
                }
                if ("open" == pendingLuminanceState) {
                    luminanceSeekBar!!.setValue(luminanceValue)
                }

                if ("open" == pendingContrastState) {
                    contrastSeekBar!!.setValue(contrastValue)
                }

                if ("open" == pendingSaturationState) {
                    saturationSeekBar!!.setValue(saturationValue)
                }
            }

            // Each tick adds one, but the view is only updated while the count is below 100. After
            // 99 ticks the bar stays at 99 even if no frame has rendered, and the count keeps
            // rising until hideLoading resets it.
            8 -> {
                loadingProgress++
                if (loadingProgress < 100) {
                    loadingView!!.setProgressNum(loadingProgress)
                }
            }
        }
        true
    }

    /**
     * Bound to the main looper, so the device callback and the timer both reach the views only
     * through this handler on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    override fun onLayoutInit() {
        super.onLayoutInit()

        (findViewById<View>(R.id.tl_setting_picture) as TitleLayout).setOnLeftViewClickListener {
            onBackPressed()
        }

        luminanceSeekBar = findViewById(R.id.seek_bar_luminance)
        contrastSeekBar = findViewById(R.id.seek_bar_contrast)
        saturationSeekBar = findViewById(R.id.seek_bar_saturation)

        luminanceText = findViewById(R.id.tv_luminance_progress)
        contrastText = findViewById(R.id.tv_contrast_progress)
        saturationText = findViewById(R.id.tv_saturation_progress)
        monitor = findViewById(R.id.videoMonitor)
        loadingLayout = findViewById(R.id.proLoadingLayout)
        loadingView = findViewById(R.id.proLoadingView)
        verticalFlipSwitch = findViewById(R.id.switch_button_vertical_flip)
        horizontalFlipSwitch = findViewById(R.id.switch_button_horizontal_flip)
        forcedColorSwitch = findViewById(R.id.switch_button_forced_color)
        watermarkSwitch = findViewById(R.id.switch_button_watermark)

        // The sliders' own progress text is hidden; the separate TextViews below show the numbers
        // instead.
        luminanceSeekBar?.setProgessTextHidden()
        contrastSeekBar?.setProgessTextHidden()
        saturationSeekBar?.setProgessTextHidden()
        val dataSettings = Baby2PlusApp.data
        if (dataSettings != null) {
            try {
                // All three share one try; empty values are skipped. If LUMI is not numeric, CONT
                // and SATU are not applied to their sliders either.
                if (!TextUtils.isEmpty(dataSettings.LUMI)) luminanceSeekBar?.setValue(dataSettings.LUMI!!.toInt())
                if (!TextUtils.isEmpty(dataSettings.CONT)) contrastSeekBar?.setValue(dataSettings.CONT!!.toInt())
                if (!TextUtils.isEmpty(dataSettings.SATU)) saturationSeekBar?.setValue(dataSettings.SATU!!.toInt())
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The text views get the raw strings even when the slider could not parse them. A
            // value such as "abc" shows as text while the slider keeps its default.
            luminanceText?.setText(dataSettings.LUMI)
            contrastText?.setText(dataSettings.CONT)
            saturationText?.setText(dataSettings.SATU)
            // 根据设备数据初始化开关状态
            syncSwitches()
        }

        // Listeners are attached only after the initial setChecked and setValue calls. Attaching
        // them earlier would let the startup state reach onCheckedChanged and send commands to the
        // device.
        bindSwitchListeners()
        initSeekBarListeners()
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2plus_activity_camera_screen_setting
    }

    /**
     * Finishes through ActivityNavigator instead of the default back handling; the title bar's
     * left button routes here too.
     */
    override fun onBackPressed() {
        ActivityNavigator.finishActivity(this)
    }

    // 直接强制执行
    private fun isDeviceOnline(): Boolean {
        return true;
    }

    // 初始化开关的监听器
    private fun bindSwitchListeners() {
        // The activity itself is the single listener for all four switches, and onCheckedChanged
        // tells them apart by view id.
        verticalFlipSwitch!!.setOnCheckedChangeListener(this)
        horizontalFlipSwitch!!.setOnCheckedChangeListener(this)
        forcedColorSwitch!!.setOnCheckedChangeListener(this)
        watermarkSwitch!!.setOnCheckedChangeListener(this)
    }

    // 同步应用已有状态和开关状态
    private fun syncSwitches() {
        val dataSettings = Baby2PlusApp.data
        if (dataSettings != null) {
            verticalFlipSwitch!!.setChecked("1" == dataSettings.FV)
            horizontalFlipSwitch!!.setChecked("1" == dataSettings.FH)
            forcedColorSwitch!!.setChecked("1" != dataSettings.FC)
            watermarkSwitch!!.setChecked("1" == dataSettings.LOGO)
        }
    }

    /**
     * LUMI, CONT and SATU are captured once here, and the offline revert uses these captured
     * values. Later device updates to Baby2PlusApp.data do not change them. With no data the
     * method returns early and the sliders get no listeners.
     */
    private fun initSeekBarListeners() {
        val dataSettings = Baby2PlusApp.data
        if (dataSettings == null) {
            return
        }
        val luminance = dataSettings.LUMI
        val contrast = dataSettings.CONT
        val saturation = dataSettings.SATU
        // 设置滑块SeekBar的监听器
        luminanceSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // While offline the slider snaps back to the captured value, or 0 if it was empty,
                // and luminanceValue is not updated. A captured value that is not an integer
                // string makes toInt throw here.
                if (!NetworkUtils.isConnected()) {
                    luminanceSeekBar!!.setValue(if (TextUtils.isEmpty(luminance)) 0 else luminance!!.toInt())
                    return
                }
                luminanceText!!.setText(progress.toString())
                luminanceValue = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            // The command is sent once per drag, on release, as UISPC,<index>,<value> with index 0
            // for luminance, 1 for contrast and 2 for saturation. For example, releasing at 65
            // sends UISPC,0,65 and marks luminance pending.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.resources.getString(
                            R.string.no_net
                        )
                    )
                    return
                }
                if (isDeviceOnline()) {
                    sendCommandSync("UISPC,0," + luminanceValue)
                    pendingLuminanceState = "open"
                } else {
                    luminanceSeekBar!!.setValue(luminance!!.toInt())
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.resources.getString(
                            R.string.device_not_online_tips
                        )
                    )
                }
            }
        })

        contrastSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!NetworkUtils.isConnected()) {
                    // Same offline revert as luminance, using the contrast value captured at
                    // setup.
                    contrastSeekBar!!.setValue(if (TextUtils.isEmpty(contrast)) 0 else contrast!!.toInt())
                    return
                }
                contrastText!!.setText(progress.toString())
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
                if (isDeviceOnline()) {
                    // Contrast uses index 1, so releasing at 40 sends UISPC,1,40.
                    sendCommandSync("UISPC,1," + contrastValue)
                    pendingContrastState = "open"
                } else {
                    contrastSeekBar!!.setValue(contrast!!.toInt())
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.resources.getString(
                            R.string.device_not_online_tips
                        )
                    )
                }
            }
        })

        saturationSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!NetworkUtils.isConnected()) {
                    // Same offline revert, using the saturation value captured at setup.
                    saturationSeekBar!!.setValue(if (TextUtils.isEmpty(saturation)) 0 else saturation!!.toInt())
                    return
                }
                saturationText!!.setText(progress.toString())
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
                if (isDeviceOnline()) {
                    // Saturation uses index 2, so releasing at 80 sends UISPC,2,80.
                    sendCommandSync("UISPC,2," + saturationValue)
                    pendingSaturationState = "open"
                } else {
                    saturationSeekBar!!.setValue(saturation!!.toInt())
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.resources.getString(
                            R.string.device_not_online_tips
                        )
                    )
                }
            }
        })
    }

    // 同步发送命令到设备
    private fun sendCommandSync(command: String) {
        // Every command goes to the product and device held in Baby2PlusApp. The command string is
        // the only part that differs between callers.
        TencentIOT.getInstance().sendCmdSync(
            Baby2PlusApp.productId,
            Baby2PlusApp.deviceName,
            command,
            0
        )
    }

    /**
     * For each switch: when there is no network, the switch is flipped back and nothing is sent.
     * Otherwise one command is sent and its "open" or "close" state is recorded for
     * syncSwitchStates. Flips use UISPC with index 4 for vertical and 3 for horizontal, and 1 for
     * on. Forced color and watermark send 0 when checked. For example, turning the watermark on
     * sends DISABLE_LOGO_DISP,0 and records "open".
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.switch_button_vertical_flip -> {
                if (!NetworkUtils.isConnected()) {
                    verticalFlipSwitch!!.setChecked(!isChecked)
                    return
                }
                if (isDeviceOnline()) {
                    verticalFlipState = if (isChecked) {
                        sendCommandSync("UISPC,4,1")
                        "open"
                    } else {
                        sendCommandSync("UISPC,4,0")
                        "close"
                    }
                } else {
                    syncSwitches()
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.resources.getString(
                            R.string.device_not_online_tips
                        )
                    )
                }
            }

            R.id.switch_button_horizontal_flip -> {
                if (!NetworkUtils.isConnected()) {
                    horizontalFlipSwitch!!.setChecked(!isChecked)
                    return
                }

                if (isDeviceOnline()) {
                    horizontalFlipState = if (isChecked) {
                        sendCommandSync("UISPC,3,1")
                        "open"
                    } else {
                        sendCommandSync("UISPC,3,0")
                        "close"
                    }
                } else {
                    syncSwitches()
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.resources.getString(
                            R.string.device_not_online_tips
                        )
                    )
                }
            }

            R.id.switch_button_forced_color -> {
                if (!NetworkUtils.isConnected()) {
                    forcedColorSwitch!!.setChecked(!isChecked)
                    return
                }

                if (isDeviceOnline()) {
                    forcedColorState = if (isChecked) {
                        sendCommandSync("FORCE_RGB,0")
                        "open"
                    } else {
                        sendCommandSync("FORCE_RGB,1")
                        "close"
                    }
                } else {
                    syncSwitches()
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.resources.getString(
                            R.string.device_not_online_tips
                        )
                    )
                }
            }

            R.id.switch_button_watermark -> {
                if (!NetworkUtils.isConnected()) {
                    watermarkSwitch!!.setChecked(!isChecked)
                    return
                }

                if (isDeviceOnline()) {
                    watermarkState = if (isChecked) {
                        sendCommandSync("DISABLE_LOGO_DISP,0")
                        "open"
                    } else {
                        sendCommandSync("DISABLE_LOGO_DISP,1")
                        "close"
                    }
                } else {
                    syncSwitches()
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.resources.getString(
                            R.string.device_not_online_tips
                        )
                    )
                }
            }

            else -> {}
        }
    }

    /**
     * Reapplies the recorded switch states after a device update. A null state leaves its switch
     * as it is, so switches the user never touched keep their current value.
     */
    private fun syncSwitchStates() {
        if ("open" == forcedColorState) {
            forcedColorSwitch!!.setChecked(true)
        } else if ("close" == forcedColorState) {
            forcedColorSwitch!!.setChecked(false)
        }

        if ("open" == verticalFlipState) {
            verticalFlipSwitch!!.setChecked(true)
        } else if ("close" == verticalFlipState) {
            verticalFlipSwitch!!.setChecked(false)
        }

        if ("open" == horizontalFlipState) {
            horizontalFlipSwitch!!.setChecked(true)
        } else if ("close" == horizontalFlipState) {
            horizontalFlipSwitch!!.setChecked(false)
        }

        if ("open" == watermarkState) {
            watermarkSwitch!!.setChecked(true)
        } else if ("close" == watermarkState) {
            watermarkSwitch!!.setChecked(false)
        }
    }

    /**
     * The loading flag makes a second call a no-op, so repeated resumes cannot start a second
     * timer. The bar's maximum is set to 100 to match the tick limit in message 8.
     */
    private fun startLoading() {
        if (loading) {
            return
        }
        loading = true
        loadingLayout!!.visibility = View.VISIBLE
        loadingView!!.setMaxNum(100f)
        timer.start(0, 40) { handler.sendMessage(Message().apply { what = 8 }) }
    }

    /**
     * The render callback can call this many times; after the first, calls return at once.
     * loadingProgress is reset so the next startLoading begins from zero.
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

    override fun onPause() {
        super.onPause()
        // Pending messages are removed first, so a queued 99 or tick cannot update the views after
        // the page has paused.
        handler.removeCallbacksAndMessages(null)
        hideLoading()
        // 退出页面时停止流并释放监听器
        TencentIOT.getInstance().stopStream()
        // Unregistering here pairs with the registerCallback in onResume, so the callback is
        // registered once per resume.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        monitor?.detach()
    }

    override fun onResume() {
        super.onResume()
        Baby2PlusApp.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
        // 进入页面后显示加载进度并拉取视频流
        startLoading()
        // The listener is replaced on each resume. The stream is started only when the monitor
        // reports its surface, and the first render hides the progress bar.
        monitor!!.setOnSurfaceRenderListener(object : TencentMonitor.OnSurfaceRenderListener {
            override fun start(surface: Surface) {
                TencentIOT.getInstance().startStream(monitor, "high", 0, true)
            }

            override fun render() {
                hideLoading()
            }

            override fun destroy() {}
        })
    }

    companion object {
        /**
         * Opens this screen through ActivityNavigator and passes null as the third argument.
         */
        fun start4(context: Context?) {
            ActivityNavigator.startActivity(context, Baby2PlusCameraScreenSettingActivity::class.java, null)
        }
    }
}
