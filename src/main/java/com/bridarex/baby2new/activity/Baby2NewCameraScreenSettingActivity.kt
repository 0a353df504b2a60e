/*
 * Shows a live camera stream next to controls for brightness, contrast, saturation, vertical flip,
 * horizontal flip, forced color and watermark, and sends each change to the device as a text
 * command through TencentIOT.sendCmdSync. Starting values come from Baby2NewApp.data in
 * onLayoutInit. While the screen is resumed, commandCallback stores JSON reports from the device
 * through Baby2NewApp.updateDeviceData and posts message 99, which the main-looper handler uses to
 * refresh the bars, labels and switches. onResume shows a progress overlay fed by TencentTimer
 * ticks (message 8) and starts the stream once the monitor surface exists; the first rendered
 * frame hides the overlay. onPause clears queued messages, stops loading and the stream,
 * unregisters the callback and detaches the monitor.
 */
package com.bridarex.baby2new.activity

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
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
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
 * The four switches share one onCheckedChanged, which tells them apart by view id.
 */
class Baby2NewCameraScreenSettingActivity : BaseActivity2(),
    CompoundButton.OnCheckedChangeListener {

    /**
     * 亮度
     */
    private var luminanceBar: SeekBarIndicated? = null

    /**
     * 对比度
     */
    private var contrastBar: SeekBarIndicated? = null

    /**
     * 饱和度
     */
    private var saturationBar: SeekBarIndicated? = null

    /**
     * 亮度
     */
    private var luminanceText: TextView? = null

    /**
     * 对比度
     */
    private var contrastText: TextView? = null

    /**
     * 饱和度
     */
    private var saturationText: TextView? = null

    /**
     * 播放视频的view
     */
    private var monitor: TencentMonitor? = null

    /**
     * Each switch is set from device data in onLayoutInit before its listener is attached, and is
     * later set from the local *State fields when a report arrives.
     */
    private var verticalFlipSwitch: SwitchCompat? = null
    private var horizontalFlipSwitch: SwitchCompat? = null
    private var forcedColorSwitch: SwitchCompat? = null
    private var watermarkSwitch: SwitchCompat? = null

    /**
     * Overlay shown from startLoading until the monitor reports its first render or the screen
     * pauses.
     */
    private var loadingLayout: LinearLayout? = null
    private var loadingView: CricleProgressBarTextView? = null

    /**
     * Counts timer ticks since startLoading and is reset to 0 by stopLoading; the progress view
     * only receives values below 100, so it stops at 99 if rendering takes longer.
     */
    private var progressCount = 0

    /**
     * Guards startLoading and stopLoading so a second call does nothing and the timer is never
     * started twice.
     */
    private var loading = false

    /**
     * Last progress seen while dragging the brightness bar; it is sent as "UISPC,0,<value>" when
     * the drag ends.
     */
    private var luminanceValue = 0

    /**
     * Last contrast progress seen while dragging, sent as "UISPC,1,<value>" when the drag ends.
     */
    private var contrastValue = 0

    /**
     * Last saturation progress seen while dragging, sent as "UISPC,2,<value>" when the drag ends.
     */
    private var saturationValue = 0

    /**
     * Null until the user toggles the watermark switch, then "open" for on and "close" for off;
     * syncSwitchStates reapplies it.
     */
    private var watermarkState: String? = null

    /**
     * Same "open"/"close"/null scheme as watermarkState, for the vertical flip switch.
     */
    private var verticalFlipState: String? = null

    /**
     * Same scheme for the horizontal flip switch.
     */
    private var horizontalFlipState: String? = null

    /**
     * Same scheme for the forced color switch; "open" means the switch is on, which sends
     * FORCE_RGB,0.
     */
    private var forcedColorState: String? = null

    /**
     * Becomes "open" once a brightness command has been sent and is never reset; message 98 reads
     * it.
     */
    private var luminanceState: String? = null

    private var contrastState: String? = null

    private var saturationState: String? = null

    /**
     * Produces the periodic callbacks that drive the loading progress.
     */
    private val timer = TencentTimer()

    /**
     * Only commandRequest acts. It hands the update to the main-looper handler, so views are
     * touched only on the main thread, whichever thread TencentIOT calls back on.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(key: String?, data: ByteArray?, payloadType: Int) {
        }

        override fun commandRequest(id: String, requestCmd: String) {
            // Payloads that are not JSON are dropped: nothing is stored and no refresh is posted.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2NewApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(key: String?, data: ByteArray?, payloadType: Int) {
        }

        override fun onInfoSEI(msg: String?) {
        }
    }

    companion object {
        /**
         * Opens this screen through ActivityNavigator with no extras.
         */
        fun start3(context: Context) {
            ActivityNavigator.startActivity(context, Baby2NewCameraScreenSettingActivity::class.java, null)
        }
    }

    /**
     * Dispatches on msg.what: 99 refreshes from device data, 98 reapplies local states, 8 advances
     * the loading progress. Any other code is ignored but still reported as handled.
     */
    private fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            99 -> {
                cancelRequests()
                // Relies on Baby2NewApp.data having been set by the updateDeviceData call that
                // posted this message.
                val data = Baby2NewApp.data!!
                // An empty value leaves both the bar and its label alone. A value such as "45"
                // sets the bar to 45 and the label to "45"; a non-numeric value still reaches the
                // label unchanged.
                val cont = data.CONT
                if (!TextUtils.isEmpty(cont)) {
                    // A value that is not a base-10 integer string leaves the bar as it is.
                    cont.toIntOrNull()?.let { contrastBar!!.value = it }
                    contrastText!!.text = cont
                }

                val lumi = data.LUMI
                if (!TextUtils.isEmpty(lumi)) {
                    lumi.toIntOrNull()?.let { luminanceBar!!.value = it }
                    luminanceText!!.text = lumi
                }

                val satu = data.SATU
                if (!TextUtils.isEmpty(satu)) {
                    satu.toIntOrNull()?.let { saturationBar!!.value = it }
                    saturationText!!.text = satu
                }

                // Switches are set from the locally recorded *State fields, not from the FV, FH,
                // FC or LOGO values in the report, so a switch the user never toggled keeps its
                // position.
                syncSwitchStates()
            }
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

                val data = Baby2NewApp.data!!
                watermarkSwitch!!.isChecked = "1" == data.LOGO

                if ("open" == luminanceState) {
                    luminanceBar!!.value = luminanceValue
                }

                if ("open" == contrastState) {
                    contrastBar!!.value = contrastValue
                }

                if ("open" == saturationState) {
                    saturationBar!!.value = saturationValue
                }
            }
            // One tick per timer callback; for example, after 30 ticks the view shows 30 out of
            // the max of 100 set in startLoading.
            8 -> {
                progressCount++
                if (progressCount < 100) {
                    loadingView!!.setProgressNum(progressCount)
                }
            }
        }
        // Returning true tells Handler the message was consumed.
        return true
    }

    /**
     * 消息处理
     */
    private val handlerCallback = Handler.Callback { handleMessage(it) }

    /**
     * 消息处理的handler
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    /**
     * Back finishes through ActivityNavigator rather than the default back handling.
     */
    override fun onBackPressed() {
        ActivityNavigator.finishActivity(this)
    }

    /**
     * 获取layoutId
     */
    override fun getLayoutId() = R.layout.baby2new_activity_camera_screen_setting

    /**
     * 初始化布局
     */
    override fun onLayoutInit() {
        // Views are looked up first because every later step here writes to them.
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.tl_setting_picture)
            .setOnLeftViewClickListener { onBackClick(it) }
        luminanceBar = findViewById(R.id.seek_bar_luminance)
        contrastBar = findViewById(R.id.seek_bar_contrast)
        saturationBar = findViewById(R.id.seek_bar_saturation)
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
        // The progress text on the bars is hidden; the separate TextViews show the values instead.
        luminanceBar?.setProgessTextHidden()
        contrastBar?.setProgessTextHidden()
        saturationBar?.setProgessTextHidden()
        // With no device data yet, the bars, labels and switches keep their layout defaults.
        val data = Baby2NewApp.data
        if (data != null) {
            // toInt throws on non-numeric text, and the catch skips every bar after the failing
            // one: a LUMI of "x" leaves all three bars unset, while the labels below still get the
            // raw strings.
            try {
                if (!TextUtils.isEmpty(data.LUMI)) luminanceBar?.value = data.LUMI.toInt()
                if (!TextUtils.isEmpty(data.CONT)) contrastBar?.value = data.CONT.toInt()
                if (!TextUtils.isEmpty(data.SATU)) saturationBar?.value = data.SATU.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            luminanceText?.text = data.LUMI
            contrastText?.text = data.CONT
            saturationText?.text = data.SATU
            // Switches are set before bindSwitchListeners runs, so this initial setChecked sends
            // no commands.
            syncSwitchesFromData()
        }
        // Also attaches the seek bar listeners, which are skipped when Baby2NewApp.data is null.
        bindSwitchListeners()
    }

    /**
     * 回退箭头的点击事件
     */
    private fun onBackClick(view: View) {
        // The title arrow and the back key both end in ActivityNavigator.finishActivity.
        onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // A null token removes every queued message, so no pending 99 or 8 runs after the views
        // stop being visible.
        handler.removeCallbacksAndMessages(null)
        // Hides the overlay and stops the tick timer before the stream is stopped.
        stopLoading()
        TencentIOT.getInstance()
            .stopStream()
        TencentIOT.getInstance()
            .unregisterCallback(commandCallback)
        // Releases the monitor from the stream; onResume attaches a new render listener next time.
        monitor?.detach()
    }

    override fun onResume() {
        super.onResume()
        // Baby2NewApp is told this is the current activity on every resume.
        Baby2NewApp.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
        // The overlay is shown again on each resume and stays until render() fires.
        startLoading()
        // The listener is replaced on every resume. The stream can only start once the surface
        // exists, so it is started from start() rather than directly here.
        monitor!!.setOnSurfaceRenderListener(object : TencentMonitor.OnSurfaceRenderListener {
            override fun destroy() {

            }

            override fun render() {
                //监控渲染成功,停止网络加载
                stopLoading()
            }

            override fun start(surface: Surface) {
                // Requests the "high" stream into the monitor; stopStream in onPause ends it.
                TencentIOT.getInstance()
                    .startStream(monitor, "high", 0, true)
            }
        })
    }

    /**
     * 监听isChecked的改变
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
        // In every branch the pattern is the same. With no network the switch is set back to its
        // previous position. Otherwise a command is sent and the *State field is recorded. Flip
        // commands are "UISPC,<4 vertical or 3 horizontal>,<1 on / 0 off>". Forced color and
        // watermark use the reverse encoding, where on sends 0 and off sends 1.
        when (compoundButton.getId()) {
            R.id.switch_button_vertical_flip -> if (!NetworkUtils.isConnected()) {
// 没有网络
                verticalFlipSwitch!!.isChecked = !b
            } else if (isDeviceOnline) {
                // The default covers the off case; the on branch overwrites it.
                var state = "close"
                if (b) {
                    sendCommand("UISPC,4,1")
                    state = "open"
                } else {
                    sendCommand("UISPC,4,0")
                }
                verticalFlipState = state
            } else {
                syncSwitchesFromData()
                ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
            }//重置状态
            R.id.switch_button_horizontal_flip -> if (!NetworkUtils.isConnected()) {
// 没有网络
                horizontalFlipSwitch!!.isChecked = !b
            } else if (isDeviceOnline) {
                var state = "close"
                if (b) {
                    sendCommand("UISPC,3,1")
                    state = "open"
                } else {
                    sendCommand("UISPC,3,0")
                }
                horizontalFlipState = state
            } else {
                syncSwitchesFromData()
                ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
            }
            R.id.switch_button_forced_color -> if (!NetworkUtils.isConnected()) {
// 没有网络
                forcedColorSwitch!!.isChecked = !b
            } else if (isDeviceOnline) {
                var state = "close"
                if (b) {
                    sendCommand("FORCE_RGB,0")
                    state = "open"
                } else {
                    sendCommand("FORCE_RGB,1")
                }
                forcedColorState = state
            } else {
                syncSwitchesFromData()
                ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
            }
            R.id.switch_button_watermark -> if (!NetworkUtils.isConnected()) {
// 没有网络
                watermarkSwitch!!.setChecked(!b)
            } else if (isDeviceOnline) {
                var state = "close"
                if (b) {
                    sendCommand("DISABLE_LOGO_DISP,0")
                    state = "open"
                } else {
                    sendCommand("DISABLE_LOGO_DISP,1")
                }
                watermarkState = state
            } else {
                syncSwitchesFromData()
                ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
            }//重置状态
        }
    }

    /**
     * 同步开关的状态
     */
    private fun syncSwitchesFromData() {
        val data = Baby2NewApp.data
        if (data != null) {
            // A field is "on" only when it equals "1", so null or any other text unchecks the
            // switch; FC is inverted, so the forced color switch is checked unless FC is "1".
            verticalFlipSwitch!!.setChecked("1" == data.FV)
            horizontalFlipSwitch!!.setChecked("1" == data.FH)
            forcedColorSwitch!!.setChecked("1" != data.FC)
            watermarkSwitch!!.setChecked("1" == data.LOGO)
        }
    }

    private val isDeviceOnline get() = true


    /**
     * lumi, cont and satu are read once here, so every reset below restores the values from bind
     * time, not later ones from message 99. An empty value resets to 0.
     */
    private fun setSeekBarListeners() {
        if (Baby2NewApp.data == null) {
            return
        }
        val data = Baby2NewApp.data!!
        //        当前亮度
        val lumi = data.LUMI
        //        当前对比度
        val cont = data.CONT
        //        当前饱和度
        val satu = data.SATU
        luminanceBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {

                if (!NetworkUtils.isConnected()) {
                    //如果没有网络,直接重置状态为上次数据
                    luminanceBar!!.setValue(if (TextUtils.isEmpty(lumi)) 0 else lumi.toInt())
                    return
                }

                // The label follows the drag live, but nothing is sent until the finger lifts.
                luminanceText!!.text = i.toString()
                //正在滑动，记录滑动的值
                luminanceValue = i
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // With no network only a toast is shown; the bar was already pulled back in
            // onProgressChanged.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                //滑动完毕
                if (!NetworkUtils.isConnected()) {
                    //如果没有网络,提示后返回
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.getResources().getString(R.string.no_net)
                    )
                    return
                }
                if (isDeviceOnline) {
                    //设备在线,发送命令
                    sendCommand("UISPC," + 0 + "," + luminanceValue)
                    luminanceState = "open"//重置状态为正在滑动
                } else {
                    //设备不在线,直接重置状态为上次数据
                    luminanceBar!!.setValue(if (TextUtils.isEmpty(lumi)) 0 else lumi.toInt())
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.getResources()
                            .getString(R.string.device_not_online_tips)
                    )
                }
            }
        })
        contrastBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                if (!NetworkUtils.isConnected()) {
                    //如果没有网络,直接重置状态为上次数据
                    contrastBar!!.setValue(if (TextUtils.isEmpty(cont)) 0 else cont.toInt())
                    return
                }

                contrastText!!.text = i.toString()
                //正在滑动，记录滑动的值
                contrastValue = i
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                //滑动完毕
                if (!NetworkUtils.isConnected()) {
                    //如果没有网络,提示后返回
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.getResources().getString(R.string.no_net)
                    )
                    return
                }
                if (isDeviceOnline) {
                    //设备在线,发送命令
                    sendCommand("UISPC," + 1 + "," + contrastValue)
                    contrastState = "open"//重置状态为正在滑动
                } else {
                    //设备不在线,直接重置状态为上次数据
                    contrastBar!!.setValue(if (TextUtils.isEmpty(cont)) 0 else cont.toInt())
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.getResources()
                            .getString(R.string.device_not_online_tips)
                    )
                }
            }
        })
        saturationBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                if (!NetworkUtils.isConnected()) {
                    //如果没有网络,直接重置状态为上次数据
                    saturationBar!!.setValue(if (TextUtils.isEmpty(satu)) 0 else satu.toInt())
                    return
                }

                saturationText!!.text = i.toString()
                //正在滑动，记录滑动的值
                saturationValue = i
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                //滑动完毕
                if (!NetworkUtils.isConnected()) {
                    //如果没有网络,提示后返回
                    ToastUtil.showDefault(
                        currentActivity,
                        currentActivity.getResources().getString(R.string.no_net)
                    )
                    return
                }
                if (isDeviceOnline) {
                    //设备在线,发送命令
                    sendCommand("UISPC," + 2 + "," + saturationValue)
                    saturationState = "open"//重置状态为正在滑动
                } else {
                    //设备不在线,直接重置状态为上次数据
                    saturationBar!!.setValue(if (TextUtils.isEmpty(satu)) 0 else satu.toInt())
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.getResources()
                            .getString(R.string.device_not_online_tips)
                    )
                }
            }
        })
    }

    /**
     * 为开关设置监听事件
     */
    private fun bindSwitchListeners() {
        // Called only after the initial values are applied in onLayoutInit, so that setup does not
        // fire the listeners.
        verticalFlipSwitch!!.setOnCheckedChangeListener(this)
        horizontalFlipSwitch!!.setOnCheckedChangeListener(this)
        forcedColorSwitch!!.setOnCheckedChangeListener(this)
        watermarkSwitch!!.setOnCheckedChangeListener(this)
        setSeekBarListeners()
    }

    /**
     * 开启Loading
     */
    private fun startLoading() {
        // A repeat call while already loading does nothing.
        if (loading) {
            return
        }
        loading = true
        loadingLayout!!.visibility = View.VISIBLE
        loadingView!!.setMaxNum(100f)
        // Each timer callback posts a message 8, so the progress is updated on the main looper.
        timer.start(0, 40) { postProgressTick() }
    }

    private fun postProgressTick() {
        // A what of 8 routes to the progress branch of handleMessage.
        val message = Message()
        message.what = 8
        handler.sendMessage(message)
    }

    /**
     * 停止loading
     */
    private fun stopLoading() {
        if (!loading) {
            return
        }
        // progressCount goes back to 0, so the next overlay starts from zero.
        loadingLayout!!.visibility = View.GONE
        timer.stop()
        progressCount = 0
        loading = false
    }

    /**
     * Every command goes to the device named by Baby2NewApp.productId and Baby2NewApp.deviceName;
     * all callers here run on the main thread.
     */
    private fun sendCommand(command: String) {
        TencentIOT.getInstance()
            .sendCmdSync(
                Baby2NewApp.productId,
                Baby2NewApp.deviceName,
                command,
                0
            )
    }

    /**
     * "open" checks a switch, "close" unchecks it, and null leaves it untouched. For forced color,
     * "open" means the switch is on, whatever FC reports.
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
}
