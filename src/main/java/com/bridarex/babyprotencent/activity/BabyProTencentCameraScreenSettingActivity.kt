/*
 * Shows a camera's live stream beside sliders for luminance, contrast and saturation and four
 * switches for vertical flip, horizontal flip, forced color and watermark, and sends each change
 * to the device as a text command through TencentIOT. Initial values come from
 * BabyProTencentApp.data. Device reports arriving through commandCallback update that data and
 * post message 99 to a main-looper Handler, which redraws the sliders and reapplies the switch
 * choices recorded in fv, fh, fc and img. onResume registers the callback and shows a timer-driven
 * progress overlay until the first frame renders, and onPause undoes both.
 */
package com.bridarex.babyprotencent.activity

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
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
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
 * 腾讯 IOT 设备的图像设置页: 亮度/对比度/饱和度调节, 以及垂直翻转、水平翻转、强制彩色、水印开关。
 */
class BabyProTencentCameraScreenSettingActivity : BaseActivity2(), CompoundButton.OnCheckedChangeListener {

    /**
     * The view fields are assigned in onLayoutInit, and the handler and listeners dereference them
     * with !!, so none of that code may run before layout init.
     */
    @JvmField
    var seekBarLuminance: SeekBarIndicated? = null

    @JvmField
    var seekBarContrast: SeekBarIndicated? = null

    @JvmField
    var seekBarSaturation: SeekBarIndicated? = null

    @JvmField
    var luminanceText: TextView? = null

    @JvmField
    var contrastText: TextView? = null

    @JvmField
    var saturationText: TextView? = null

    @JvmField
    var videoMonitor: TencentMonitor? = null

    @JvmField
    var verticalFlipSwitch: SwitchCompat? = null

    @JvmField
    var horizontalFlipSwitch: SwitchCompat? = null

    @JvmField
    var forcedColorSwitch: SwitchCompat? = null

    @JvmField
    var watermarkSwitch: SwitchCompat? = null

    @JvmField
    var loadingLayout: LinearLayout? = null

    @JvmField
    var loadingView: CricleProgressBarTextView? = null

    /**
     * Progress counter for the loading overlay; message 8 raises it and stopLoading resets it to
     * 0.
     */
    private var num = 0
    /**
     * True while the loading overlay and its timer are running; startLoading and stopLoading check
     * it, so repeated calls to either do nothing.
     */
    private var flag = false

    /**
     * Latest slider positions from onProgressChanged; they are sent to the device only when the
     * finger is lifted.
     */
    private var lum = 0
    private var con = 0
    private var sat = 0

    /** 记录用户设置的状态: "open" / "close", 未改动时为 null */
    private var img: String? = null
    private var fv: String? = null
    private var fh: String? = null
    private var fc: String? = null
    /**
     * Set to "open" once a slider value has been sent; message 98 moves a slider back to lum, con
     * or sat only when its flag is set.
     */
    private var lum_open: String? = null
    private var con_open: String? = null
    private var sat_open: String? = null


    /**
     * The handler is bound to the main looper, so work posted from commandCallback and from the
     * timer reaches the views on the main thread.
     */
    private val mHandler: Handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        when (msg.what) {
            99 -> {
                dismissLoading()
                // This throws if the app holds no device data when message 99 arrives. A
                // non-numeric value in the lines below leaves its slider as it is.
                val info = BabyProTencentApp.data!!

                if (!TextUtils.isEmpty(info.CONT)) {
                    info.CONT.toIntOrNull()?.let { seekBarContrast!!.value = it }
                    contrastText!!.text = info.CONT
                }
                if (!TextUtils.isEmpty(info.LUMI)) {
                    info.LUMI.toIntOrNull()?.let { seekBarLuminance!!.value = it }
                    luminanceText!!.text = info.LUMI
                }
                if (!TextUtils.isEmpty(info.SATU)) {
                    info.SATU.toIntOrNull()?.let { seekBarSaturation!!.value = it }
                    saturationText!!.text = info.SATU
                }
                // After a report, each switch the user changed here is set back to that last
                // choice rather than to the reported flag, and untouched switches keep their
                // state. The listeners are already bound, so a switch that really changes fires
                // onCheckedChanged and sends its command again.
                applySwitchStates()
            }
            8 -> {
                // Pre-increment caps the shown value at 99: the hundredth tick raises num to 100
                // and skips the update, so the circle stays short of full until stopLoading hides
                // it.
                if (++num < 100) {
                    loadingView!!.setProgressNum(num)
                }
            }
            // Each flip and forced-color switch is set opposite to the recorded choice ("open"
            // unchecks, "close" checks). The watermark follows the device LOGO flag, and each
            // slider whose value was sent returns to its last sent position.
            98 -> {
                if ("open" == fh) {
                    horizontalFlipSwitch!!.isChecked = false
                } else if ("close" == fh) {
                    horizontalFlipSwitch!!.isChecked = true
                }
                if ("open" == fv) {
                    verticalFlipSwitch!!.isChecked = false
                } else if ("close" == fv) {
                    verticalFlipSwitch!!.isChecked = true
                }
                if ("open" == fc) {
                    forcedColorSwitch!!.isChecked = false
                } else if ("close" == fc) {
                    forcedColorSwitch!!.isChecked = true
                }
                watermarkSwitch!!.isChecked = "1" == BabyProTencentApp.data!!.LOGO
                if ("open" == lum_open) {
                    seekBarLuminance!!.value = lum
                }
                if ("open" == con_open) {
                    seekBarContrast!!.value = con
                }
                if ("open" == sat_open) {
                    seekBarSaturation!!.value = sat
                }
            }
        }
        // Returning true marks every message as handled, including ids not matched above.
        true
    })

    /** 接收设备上报的指令, 有效时交给 App 处理并刷新页面 */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(devId: String?, data: ByteArray?, type: Int) {}
        // Only JSON payloads are stored and trigger a refresh; anything else is dropped.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                BabyProTencentApp.updateDeviceData(requestCmd)
                mHandler.sendEmptyMessage(99)
            }
        }
        override fun onDeviceMsgArrived(devId: String?, data: ByteArray?, msgId: Int) {}
        override fun onInfoSEI(sei: String?) {}
    }

    /** 计时器回调: 经 Handler 推进加载进度 */
    private fun postRenderTick() {
        val msg = Message()
        msg.what = 8
        mHandler.sendMessage(msg)
    }

    private val timer: TencentTimer? = TencentTimer()

    override fun getLayoutId(): Int {
        return R.layout.babyprotencent_activity_camera_screen_setting
    }


    override fun onLayoutInit() {
        super.onLayoutInit()

        // The title bar's back arrow goes through the same path as the system back key.
        findViewById<TitleLayout>(R.id.tl_setting_picture).setOnLeftViewClickListener(TitleLayout.OnLeftViewClickListener { v ->
            onBackPressed()
        })
        seekBarLuminance = findViewById<SeekBarIndicated>(R.id.seek_bar_luminance)
        seekBarContrast = findViewById<SeekBarIndicated>(R.id.seek_bar_contrast)
        seekBarSaturation = findViewById<SeekBarIndicated>(R.id.seek_bar_saturation)
        luminanceText = findViewById<TextView>(R.id.tv_luminance_progress)
        contrastText = findViewById<TextView>(R.id.tv_contrast_progress)
        saturationText = findViewById<TextView>(R.id.tv_saturation_progress)
        videoMonitor = findViewById<TencentMonitor>(R.id.videoMonitor)
        loadingLayout = findViewById<LinearLayout>(R.id.proLoadingLayout)
        loadingView = findViewById<CricleProgressBarTextView>(R.id.proLoadingView)
        verticalFlipSwitch = findViewById<SwitchCompat>(R.id.switch_button_vertical_flip)
        horizontalFlipSwitch = findViewById<SwitchCompat>(R.id.switch_button_horizontal_flip)
        forcedColorSwitch = findViewById<SwitchCompat>(R.id.switch_button_forced_color)
        watermarkSwitch = findViewById<SwitchCompat>(R.id.switch_button_watermark)

        seekBarLuminance?.setProgessTextHidden()
        seekBarContrast?.setProgessTextHidden()
        seekBarSaturation?.setProgessTextHidden()

        val info = BabyProTencentApp.data
        if (info != null) {
            // toInt throws on non-numeric text, and the catch skips the rest of the block. If LUMI
            // is "abc", contrast and saturation stay unset as well, while the TextViews below
            // still show the raw strings.
            try {
                if (!TextUtils.isEmpty(info.LUMI)) seekBarLuminance?.value = info.LUMI.toInt()
                if (!TextUtils.isEmpty(info.CONT)) seekBarContrast?.value = info.CONT.toInt()
                if (!TextUtils.isEmpty(info.SATU)) seekBarSaturation?.value = info.SATU.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            luminanceText?.text = info.LUMI
            contrastText?.text = info.CONT
            saturationText?.text = info.SATU

            // Switches are filled from device data before bindSwitchListeners, so this fill
            // neither calls onCheckedChanged nor sends commands.
            refreshSwitches()
        }
        bindSwitchListeners()
    }

    /**
     * Finishing goes through ActivityNavigator instead of the default back handling.
     */
    override fun onBackPressed() {
        ActivityNavigator.finishActivity(this)
    }


    override fun onPause() {
        super.onPause()
        // Pending progress ticks and report refreshes are dropped before the overlay stops, so
        // none of them act on a paused page.
        mHandler.removeCallbacksAndMessages(null)
        stopLoading()

        val iot = TencentIOT.instance
        iot.stopStream()
        // The callback is registered again in onResume, so reports refresh the page only while it
        // is in the foreground.
        iot.unregisterCallback(commandCallback)

        videoMonitor?.detach()
    }

    /**
     * resume 时: 注册指令回调、显示加载进度, Surface 就绪后拉高清流, 首帧渲染后隐藏加载进度。
     */
    override fun onResume() {
        super.onResume()
        BabyProTencentApp.setCurrentActivity(this)

        TencentIOT.instance.registerCallback(commandCallback)

        // Because onPause called stopLoading, flag is false here and the overlay restarts counting
        // from 0 on every resume.
        startLoading()

        videoMonitor!!.setOnSurfaceRenderListener(object : TencentMonitor.OnSurfaceRenderListener{
            override fun start(surface: Surface) {
                val iot = TencentIOT.instance
                // The stream starts only once the monitor's surface exists; onPause stops it and
                // detaches the monitor.
                iot.startStream(videoMonitor, "high", 0, true)
            }

            override fun render() {
                // Hides the overlay on render; later calls return at once because stopLoading
                // clears flag.
                stopLoading()
            }

            override fun destroy() {

            }

        })
    }

    /**
     * Each switch follows the same steps. With no network it is flipped back and nothing is sent.
     * Otherwise the matching command goes out and the choice is recorded as "open" or "close" for
     * applySwitchStates; for example, checking vertical flip sends "UISPC,4,1" and sets fv to
     * "open".
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        when (compoundButton.id) {
            R.id.switch_button_vertical_flip -> {
                if (!NetworkUtils.isConnected()) {
                    verticalFlipSwitch!!.isChecked = !isChecked
                    return
                }
                if (isDeviceOnline()) {
                    fv = if (isChecked) {
                        sendImageCommand("UISPC,4,1")
                        "open"
                    } else {
                        sendImageCommand("UISPC,4,0")
                        "close"
                    }
                } else {
                    // refreshSwitches rebuilds the switches from device data, discarding the
                    // change just made.
                    refreshSwitches()
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.switch_button_horizontal_flip -> {
                if (!NetworkUtils.isConnected()) {
                    horizontalFlipSwitch!!.isChecked = !isChecked
                    return
                }
                if (isDeviceOnline()) {
                    fh = if (isChecked) {
                        sendImageCommand("UISPC,3,1")
                        "open"
                    } else {
                        sendImageCommand("UISPC,3,0")
                        "close"
                    }
                } else {
                    refreshSwitches()
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                }
            }
            // For forced color and watermark, a checked switch sends 0 (FORCE_RGB,0 or
            // DISABLE_LOGO_DISP,0). This matches refreshSwitches, which checks forced color
            // whenever FC is not "1".
            R.id.switch_button_forced_color -> {
                if (!NetworkUtils.isConnected()) {
                    forcedColorSwitch!!.isChecked = !isChecked
                    return
                }
                if (isDeviceOnline()) {
                    fc = if (isChecked) {
                        sendImageCommand("FORCE_RGB,0")
                        "open"
                    } else {
                        sendImageCommand("FORCE_RGB,1")
                        "close"
                    }
                } else {
                    refreshSwitches()
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.switch_button_watermark -> {
                if (!NetworkUtils.isConnected()) {
                    watermarkSwitch!!.isChecked = !isChecked
                    return
                }
                if (isDeviceOnline()) {
                    img = if (isChecked) {
                        sendImageCommand("DISABLE_LOGO_DISP,0")
                        "open"
                    } else {
                        sendImageCommand("DISABLE_LOGO_DISP,1")
                        "close"
                    }
                } else {
                    refreshSwitches()
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                }
            }
            else -> {}
        }
    }

    /** 设备在线判断, 当前总是视为在线 */
    private fun isDeviceOnline(): Boolean {
        return true
    }

    /** 按设备数据恢复各开关状态 */
    private fun refreshSwitches() {
        val info = BabyProTencentApp.data
        if (info != null) {
            // FV, FH and LOGO check their switch only when the value is "1"; forced color is
            // checked for any other value, including null.
            verticalFlipSwitch!!.isChecked = "1" == info.FV
            horizontalFlipSwitch!!.isChecked = "1" == info.FH
            forcedColorSwitch!!.isChecked = "1" != info.FC
            watermarkSwitch!!.isChecked = "1" == info.LOGO
        }
    }

    private fun bindSwitchListeners() {
        // All four switches share this activity as listener, and onCheckedChanged tells them apart
        // by view id.
        verticalFlipSwitch!!.setOnCheckedChangeListener(this)
        horizontalFlipSwitch!!.setOnCheckedChangeListener(this)
        forcedColorSwitch!!.setOnCheckedChangeListener(this)
        watermarkSwitch!!.setOnCheckedChangeListener(this)
        // Slider listeners are bound last, after onLayoutInit has set the initial positions, so
        // that fill does not update lum, con or sat.
        setupSeekBars()
    }

    private fun setupSeekBars() {
        // Without device data no slider gets a listener, so dragging then neither updates the text
        // nor sends anything.
        val info = BabyProTencentApp.data ?: return

        // These locals are snapshots taken at setup. Offline reverts use them, not values from
        // later reports.
        val lum = info.LUMI
        val con = info.CONT
        val sat = info.SATU

        seekBarLuminance!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!NetworkUtils.isConnected()) {
                    // Offline, with LUMI "50" any drag snaps back to 50; with LUMI empty it snaps
                    // to 0.
                    seekBarLuminance!!.value = if (TextUtils.isEmpty(lum)) 0 else lum.toInt()
                    return
                }
                luminanceText!!.text = progress.toString()
                this@BabyProTencentCameraScreenSettingActivity.lum = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.no_net))
                    return
                }
                if (isDeviceOnline()) {
                    // Only the release sends, with index 0 for luminance; releasing at 60 sends
                    // "UISPC,0,60".
                    sendImageCommand("UISPC,0," + this@BabyProTencentCameraScreenSettingActivity.lum)
                    lum_open = "open"
                } else {
                    seekBarLuminance!!.value = lum.toInt()
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                }
            }
        })

        // Same flow as luminance, with index 1: releasing at 30 sends "UISPC,1,30".
        seekBarContrast!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!NetworkUtils.isConnected()) {
                    seekBarContrast!!.value = if (TextUtils.isEmpty(con)) 0 else con.toInt()
                    return
                }
                contrastText!!.text = progress.toString()
                this@BabyProTencentCameraScreenSettingActivity.con = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.no_net))
                    return
                }
                if (isDeviceOnline()) {
                    sendImageCommand("UISPC,1," + this@BabyProTencentCameraScreenSettingActivity.con)
                    con_open = "open"
                } else {
                    seekBarContrast!!.value = con.toInt()
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                }
            }
        })

        // Same flow as luminance, with index 2 for saturation.
        seekBarSaturation!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!NetworkUtils.isConnected()) {
                    seekBarSaturation!!.value = if (TextUtils.isEmpty(sat)) 0 else sat.toInt()
                    return
                }
                saturationText!!.text = progress.toString()
                this@BabyProTencentCameraScreenSettingActivity.sat = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.no_net))
                    return
                }
                if (isDeviceOnline()) {
                    sendImageCommand("UISPC,2," + this@BabyProTencentCameraScreenSettingActivity.sat)
                    sat_open = "open"
                } else {
                    seekBarSaturation!!.value = sat.toInt()
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                }
            }
        })
    }

    /** 发送图像/屏幕相关指令到设备 */
    private fun sendImageCommand(command: String) {
        // The target device is taken from productId and deviceName held by the app companion.
        val iot = TencentIOT.instance
        val app = BabyProTencentApp.Companion
        iot.sendCmdSync(app.productId, app.deviceName, command, 0)
    }

    /** 根据 fc/fv/fh/img 的记录恢复开关状态 */
    private fun applySwitchStates() {
        // Only "open" and "close" change a switch; a null record leaves it as it is.
        if ("open" == fc) {
            forcedColorSwitch!!.isChecked = true
        } else if ("close" == fc) {
            forcedColorSwitch!!.isChecked = false
        }
        if ("open" == fv) {
            verticalFlipSwitch!!.isChecked = true
        } else if ("close" == fv) {
            verticalFlipSwitch!!.isChecked = false
        }
        if ("open" == fh) {
            horizontalFlipSwitch!!.isChecked = true
        } else if ("close" == fh) {
            horizontalFlipSwitch!!.isChecked = false
        }
        if ("open" == img) {
            watermarkSwitch!!.isChecked = true
        } else if ("close" == img) {
            watermarkSwitch!!.isChecked = false
        }
    }

    private fun startLoading() {
        // Guard against a second timer while the overlay is already showing.
        if (flag) return
        flag = true
        loadingLayout!!.visibility = View.VISIBLE
        loadingView!!.setMaxNum(100f)
        // Each timer callback posts message 8; the timer is stopped only in stopLoading.
        timer!!.start(0, 40, { postRenderTick() })
    }

    private fun stopLoading() {
        if (!flag) return
        loadingLayout!!.visibility = View.GONE
        timer!!.stop()
        // Resetting num makes the next startLoading count up from 0 again.
        num = 0
        flag = false
    }

    companion object {
        /**
         * Opens this screen through ActivityNavigator with no extras.
         */
        fun launch(context: Context?) {
            ActivityNavigator.startActivity(context, BabyProTencentCameraScreenSettingActivity::class.java, null)
        }
    }
}
