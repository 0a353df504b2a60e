/*
 * Runs the device-binding screen in four visible steps: Bluetooth connect, send Wi-Fi, device
 * joins Wi-Fi, and bind. On every resume it connects over BLE to the device chosen on the scan
 * screen and starts a 60-second timeout and a simulated progress bar. After that, BLE callbacks
 * and the device's JSON bind_status notifications move the steps forward. Once notifications are
 * enabled, a bindBefore request goes to the server; a success reply's data is joined with the
 * Wi-Fi credentials and time zone offset into a comma-separated command, Base64-encoded and
 * written to the device. The BLE callbacks, both timers and the HTTP callback all share
 * progressValue, the step views and the success flag, and onPause stops the timers and disconnects
 * so the flow always restarts from step one.
 */
package com.bridarex.babyprotencent.activity

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import app.config.ServerConfig

import com.bridarex.device.util.BluetoothHelper
import com.bridarex.device.activity.BlueBindingActivity
import android.bluetooth.le.ScanResult


import com.blankj.utilcode.util.SpanUtils
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.bean.BindBeforeBean
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.filter.B64Codec
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.HttpCallback
import com.bridarex.baselib.util.TimeZoneFormatter
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.tencent_iot.utils.TencentTimer

import java.io.IOException
import java.util.HashMap
import java.util.TimeZone

import log.LogConfig

import okhttp3.Call

import org.json.JSONObject
import org.libpag.PAGFile
import org.libpag.PAGImageView

import com.alibaba.android.arouter.launcher.ARouter

/**
 * 蓝牙绑定设备页面
 */
class BabyProTencentBindingActivity : BaseActivity2(){

    companion object {
        /**
         * Read once when the companion is initialized; it is sent as the time zone request
         * parameter and also drives the offset placed in the Wi-Fi command, and JvmField exposes
         * it as a plain static field.
         */
        @JvmField
        var timeZoneId: String = TimeZone.getDefault().id
    }

    private var bindTipsTv: TextView ?= null

    private var bluetoothConnectLayout: RelativeLayout? = null
    private var postLayout: RelativeLayout? = null
    private var connectLayout: RelativeLayout? = null
    private var bindLayout: RelativeLayout? = null

    private var bluetoothConnectSuccessIv: ImageView? = null
    private var postWiFiSuccessIv: ImageView? = null
    private var connectSuccessIv: ImageView? = null
    private var bindSuccessIv: ImageView? = null

    private var bluetoothConnectTv: TextView? = null
    private var postWiFiTv: TextView? = null
    private var connectTv: TextView? = null
    private var bindTv: TextView? = null

    private var bluetoothConnectIv: PAGImageView? = null
    private var postWiFiIv: PAGImageView? = null
    private var connectIv: PAGImageView? = null
    private var bindIv: PAGImageView? = null
    private var progressLayout: RelativeLayout? = null
    private var bindResultIv: ImageView? = null
    private var bindStatusLayout: LinearLayout? = null
    private var bindResultTv: TextView? = null
    private var bindTitleTv: TextView? = null
    private var connectProgressBar: CricleProgressBarTextView? = null
    private var connectProgressTv: TextView? = null
    /**
     * Runs from 0 to 60 to match setMaxNum(60f); the timer holds at 15, 30 and 45, and device
     * statuses move it past those points.
     */
    private var progressValue: Float = 0f
    /**
     * Counts one-second ticks of timeoutTimer; reaching 60 is treated as a Bluetooth connect
     * failure.
     */
    private var timeoutCounter = 0
    /**
     * Decides whether a click on bindResultTv goes to the main page or just closes this screen.
     */
    private var bindSucceeded = false
    /**
     * Makes sure bindBefore is requested once per resume, because status 0 can arrive both from
     * onNotifyEnabled and from the device's own JSON.
     */
    private var bindRequested = false
    private val progressTimer = TencentTimer()
    private val timeoutTimer = TencentTimer()
    private var wifiName: String = ""
    private var wifiPassword: String = ""
    private var deviceName: String = ""
    private var deviceScene: String = ""
    private var loadingPagPath: String =""

    override fun getLayoutId(): Int {
        return R.layout.babyprotencent_activity_blue_binding
    }

    override fun initData() {
        super.initData()
        // Missing extras become empty strings through orEmpty, so the later string building never
        // sees null.
        wifiName = intent.extras?.getString("wifiName").orEmpty()
        wifiPassword = intent.extras?.getString("wifiPassword").orEmpty()
        deviceName = intent.extras?.getString("deviceName").orEmpty()
        deviceScene = intent.extras?.getString("deviceScene").orEmpty()
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).init()
    }

    override fun initView() {
        super.initView()

        val file = PAGFile.Load(assets,"loading.pag")

        // 设置标题点击返回
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener { onBackPressedDispatcher.onBackPressed() }
        // Must be set before the playLoadingAnimation calls below, which return early while the
        // path is empty.
        loadingPagPath = file.path()
        bindTipsTv = findViewById<TextView>(R.id.tv_bind_tips)
        bluetoothConnectLayout = findViewById<RelativeLayout>(R.id.bluetoothConnectLayout)
        postLayout = findViewById<RelativeLayout>(R.id.postLayout)
        connectLayout = findViewById<RelativeLayout>(R.id.connectLayout)
        bindLayout = findViewById<RelativeLayout>(R.id.bindLayout)
        bluetoothConnectSuccessIv = findViewById<ImageView>(R.id.bluetoothConnectSuccessIv)
        postWiFiSuccessIv = findViewById<ImageView>(R.id.postWiFiSuccessIv)
        connectSuccessIv = findViewById<ImageView>(R.id.connectSuccessIv)
        bindSuccessIv = findViewById<ImageView>(R.id.bindSuccessIv)
        bluetoothConnectTv = findViewById<TextView>(R.id.bluetoothConnectTv)
        postWiFiTv = findViewById<TextView>(R.id.postWiFiTv)
        connectTv = findViewById<TextView>(R.id.connectTv)
        bindTv = findViewById<TextView>(R.id.bindTv)

        bluetoothConnectIv = findViewById<PAGImageView>(R.id.bluetoothConnectIv)
        postWiFiIv = findViewById<PAGImageView>(R.id.postWiFiIv)
        connectIv = findViewById<PAGImageView>(R.id.connectIv)
        bindIv = findViewById<PAGImageView>(R.id.bindIv)
        playLoadingAnimation(bluetoothConnectIv)
        playLoadingAnimation(postWiFiIv)
        playLoadingAnimation(connectIv)
        playLoadingAnimation(bindIv)
        bindTitleTv = findViewById<TextView>(R.id.bindTitleTv)
        progressLayout = findViewById<RelativeLayout>(R.id.progressLayout)
        bindResultIv = findViewById<ImageView>(R.id.bindResultIv)
        bindStatusLayout = findViewById<LinearLayout>(R.id.bindStatusLayout)
        bindResultTv = findViewById<TextView>(R.id.bindResultTv)
        bindResultTv?.paint?.let { it.flags = it.flags or Paint.UNDERLINE_TEXT_FLAG }
        connectProgressBar = findViewById<CricleProgressBarTextView>(R.id.connectProgressBar)
        connectProgressTv = findViewById<TextView>(R.id.connectProgressTv)

        // The same text serves both outcomes: after success it opens the main page, and after
        // failure (showing the retry text) it closes this screen.
        bindResultTv?.setOnClickListener {
            if (bindSucceeded) {
                navigateToMain()
            } else {
                finish()
            }
        }
    }

    /**
     * Each resume restarts the whole flow: the request guard is cleared, the device is
     * reconnected, the timeout restarts and the views reset, which also restarts the progress
     * timer. If no device was selected, connectBluetoothDevice returns and only the 60-tick
     * timeout ends the attempt.
     */
    override fun onResume() {
        super.onResume()
        bindRequested = false
        connectBluetoothDevice(BlueBindingActivity.bluetoothDevice)
        startTimeoutTimer()
        resetBindingViews()
    }

    /**
     * Stopping both timers and disconnecting here means that coming back goes through onResume and
     * starts again from Bluetooth connect.
     */
    override fun onPause() {
        super.onPause()
        stopProgressTimer()
        stopTimeoutTimer()
        BluetoothHelper.getInstance().disconnect()
    }

    /**
     * Maps a device status to a progress floor and a step result on the UI thread, since callers
     * arrive from BLE callbacks. Negative codes are errors, and status 1 or any unlisted value
     * changes nothing. For example, status 2 while the timer is held at 30 sets 31, so counting
     * resumes toward the next hold at 45.
     */
    fun onBindStatusChanged(status: Int) {
        runOnUiThread {
            when {
                status < 0 -> {
                    handleBindError(status)
                }
                status == 0 -> {
                    // Lifts progress past the first hold at 15; a value already above 15 is left
                    // alone.
                    if (progressValue <= 15) {
                        progressValue = 16f
                    }
                    if (!bindRequested) {
                        requestBindBefore()
                        bindRequested = true
                    }
                }
                status == 2 -> {
                    if (progressValue <= 30) {
                        progressValue = 31f
                    }
                }
                status == 3 -> {
                    if (progressValue <= 45) {
                        progressValue = 46f
                    }
                    updateStepState(3, true)
                }
                status == 4 -> {
                    // Status 4 ends the flow: the timer stops, progress is pinned at 60 (100%),
                    // and steps 3 and 4 are marked done, with step 4 scheduling showBindSuccess.
                    stopProgressTimer()
                    progressValue = 60f
                    updateStepState(3, true)
                    updateStepState(4, true)
                    updateProgressText()
                }
            }
        }
    }

    /**
     * Passes action=refresh to the main page route, then finishes this activity.
     */
    private fun navigateToMain() {
        val bundle = Bundle().apply {
            putString("action", "refresh")
        }
        ARouter.getInstance().build("/app/MainActivity").with(bundle).navigation()
        ActivityNavigator.finishActivity(this)
    }

    /**
     * Builds the bind parameters, encrypts them and adds a timestamp before posting. The reply is
     * routed by is_success: 1 sends the Wi-Fi config with result.data, 0 shows the server message
     * and fails step 4 with code -3, 500713 opens the bind-device page, and any other value fails
     * step 4 with code -3. A null result shows a toast and fails step 4 the same way.
     */
    private fun requestBindBefore() {
        val userId = SpUtils.getString(this, "USERUID")
        val httpUrl = ServerConfig.getServerPath("bind/bind/bindBefore", 0)
        val params: MutableMap<String, String> = HashMap()
        params["userId"] = userId
        params["sceneName"] = deviceScene
        params["logoName"] = "smallImg"
        params["deviceName"] = deviceName
        params["timeZome"] = timeZoneId
        val encryptedParams = UrlParamUtil.toQueryString(params)
        val timeStamp: MutableMap<String, String> = UrlParamUtil.toDataMap(encryptedParams)
        OkHttp3Utils.getInstance().post(httpUrl, timeStamp, object : HttpCallback<BindBeforeBean?>() {
            // A network failure is reported as bind error -3, so step 4 shows the bind-failed
            // text.
            override fun onFailure(call: Call, e: IOException) {
                hideLoading()
                handleBindError(-3)
            }

            override fun onSuccess(result: BindBeforeBean?) {
                if (result == null) {
                    ToastUtil.showDefault(this@BabyProTencentBindingActivity, resources.getString(R.string.failed_to_get_data))
                    handleBindError(-3)
                    return
                }
                when {
                    500713 == result.is_success -> {
                        hideLoading()
                        Router.jumpToLogin(mActivity, true, true)
                    }
                    result.is_success == 0 -> {
                        hideLoading()
                        ToastUtil.showLong(mActivity, result.message)
                        handleBindError(-3)
                    }
                    1 == result.is_success -> {
                        sendWifiConfig(result.data)
                    }
                    else -> {
                        hideLoading()
                        handleBindError(-3)
                    }
                }
            }
        })
    }

    /**
     * 蓝牙连接结果回调
     */
    private fun handleBluetoothConnectResult(bSuccess: Boolean) {
        // Success only ticks step 1, which reveals the Wi-Fi row. Failure shows the failed panel,
        // a cross on step 1 and the connect-failed text. This is reached from the timeout,
        // onConnectFailed, onConnected and onNotifyEnabled, so step 1 can be marked twice on
        // success.
        if (bSuccess) {
            updateStepState(1, true)
        } else {
            showBindFailed()
            updateStepState(1, false)
            bluetoothConnectTv?.text = getString(R.string.blue_connect_failed)
        }
    }

    /**
     * 下发wifi信息
     */
    private fun sendWifiConfig(data: String?) {
        // The command uses commas as field separators, so commas in the credentials become the
        // literal text \x2c; for example, "my,net" becomes "my\x2cnet". The fields themselves are
        // overwritten with the escaped text.
        wifiName = wifiName.replace(",", "\\x2c")
        wifiPassword = wifiPassword.replace(",", "\\x2c")
        val offset = TimeZoneFormatter.formatUtcOffset(timeZoneId)
        // Field order is the fixed prefix, SSID, password, offset, then the server data; a null
        // data value is joined as the text "null".
        val cmd = "BABYPRO_CN" + "," + wifiName + "," + wifiPassword + "," + offset + "," + data
        // The Base64 text is trimmed and stripped of newlines so the device gets one unbroken
        // line; Kotlin's toByteArray encodes it as UTF-8.
        val cmdBytes = B64Codec.encodeSafe(cmd).trim().replace("\n", "").toByteArray()
        // 下发wifi
        BluetoothHelper.getInstance().writeData(cmdBytes)
        // Step 2 is marked successful as soon as the write is issued, not when the device
        // acknowledges it.
        updateStepState(2, true)
    }

    /**
     * Codes -3 and -4 fail step 4, and -1 and -2 fail step 3; any other code gets the Wi-Fi
     * failure message but marks no step. The text is assigned after updateStepState because that
     * call writes the success string first.
     */
    private fun handleBindError(code: Int) {
        showBindFailed()
        val errorMsg: String = when (code) {
            -2 -> getString(R.string.device_timing_failed)
            -3 -> getString(R.string.device_bind_failed)
            -4 -> getString(R.string.device_param_error)
            -1 -> getString(R.string.device_connect_wifi_failed)
            else -> getString(R.string.device_connect_wifi_failed)
        }
        if (code == -4 || code == -3) {
            updateStepState(4, false)
            bindTv?.text = errorMsg
        } else if (code == -2 || code == -1) {
            updateStepState(3, false)
            connectTv?.text = errorMsg
        }
    }

    /**
     * Replaces a step's loading animation with a tick or cross, and on success reveals the next
     * row. The labels are always set to the success strings, so failing callers overwrite them
     * afterwards. A step 4 success shows the success panel one second later on the main looper.
     */
    private fun updateStepState(step: Int, success: Boolean) {
        when (step) {
            1 -> {
                bluetoothConnectSuccessIv?.visibility = View.VISIBLE
                bluetoothConnectIv?.visibility = View.INVISIBLE
                setCheckIcon(bluetoothConnectSuccessIv, success)
                if (success) {
                    postLayout?.visibility = View.VISIBLE
                }
            }
            2 -> {
                postWiFiSuccessIv?.visibility = View.VISIBLE
                postWiFiIv?.visibility = View.INVISIBLE
                postWiFiTv?.text = getString(R.string.blue_post_wifi_success)
                setCheckIcon(postWiFiSuccessIv, success)
                if (success) {
                    connectLayout?.visibility = View.VISIBLE
                }
            }
            3 -> {
                connectSuccessIv?.visibility = View.VISIBLE
                connectIv?.visibility = View.INVISIBLE
                connectTv?.text = getString(R.string.device_connect_wifi_success)
                setCheckIcon(connectSuccessIv, success)
                if (success) {
                    bindLayout?.visibility =View.VISIBLE
                }
            }
            4 -> {
                bindSuccessIv?.visibility = View.VISIBLE
                bindIv?.visibility = View.INVISIBLE
                bindTv?.text = getString(R.string.device_bind_success)
                setCheckIcon(bindSuccessIv, success)
                if (success) {
                    Handler(Looper.getMainLooper()).postDelayed({ showBindSuccess() }, 1000)
                }
            }
        }
    }

    /**
     * Marks the bind as successful and swaps the progress ring for the result image. A background
     * thread then counts down: it shows 3, sleeps, shows 2, sleeps, shows 1, and navigates once
     * the counter hits 0, which is about two seconds after it starts.
     */
    private fun showBindSuccess() {
        stopProgressTimer()
        bindSucceeded = true
        bindResultIv?.visibility = View.VISIBLE
        bindResultIv?.setImageResource(R.drawable.bind_success)
        progressLayout?.visibility = View.GONE
        bindTipsTv?.visibility = View.GONE
        bindResultTv?.visibility = View.VISIBLE
        bindTitleTv?.text = getString(R.string.bind_success)
        // 倒计时结束后返回首页，按钮隐藏则停止
        Thread {
            var countDown = 3
            // The loop also stops if the text is hidden, for example when resetBindingViews runs
            // on the next resume.
            while (bindResultTv != null && bindResultTv!!.visibility == View.VISIBLE) {
                val shown = countDown
                runOnUiThread {
                    bindResultTv?.text = "${getString(R.string.back_main)}（$shown）"
                }
                countDown--
                if (countDown == 0) {
                    runOnUiThread { if (!isFinishing) navigateToMain() }
                    break
                }
                Thread.sleep(1000)
            }
        }.start()
    }

    /**
     * Stops progress and shows the failure image with the retry text; bindSucceeded stays false,
     * so a click closes the screen.
     */
    private fun showBindFailed() {
        stopProgressTimer()
        bindTitleTv?.text = getString(R.string.bind_failed)
        bindResultIv?.visibility = View.VISIBLE
        bindResultIv?.setImageResource(R.drawable.bind_failed)
        progressLayout?.visibility = View.GONE
        bindTipsTv?.visibility = View.VISIBLE
        bindResultTv?.visibility = View.VISIBLE
        bindResultTv?.text = getString(R.string.firmware_version_getting_retry)
    }

    /**
     * Returns to the starting layout: only the Bluetooth row is visible, every step shows its
     * animation, and the icons and result text are hidden. It ends by restarting the progress
     * timer from 0.
     */
    private fun resetBindingViews() {
        bindResultIv?.visibility = View.GONE
        bluetoothConnectIv?.visibility = View.VISIBLE
        postWiFiIv?.visibility = View.VISIBLE
        connectIv?.visibility = View.VISIBLE
        bindIv?.visibility = View.VISIBLE
        bluetoothConnectSuccessIv?.visibility = View.INVISIBLE
        postWiFiSuccessIv?.visibility = View.INVISIBLE
        connectSuccessIv?.visibility = View.INVISIBLE
        bindSuccessIv?.visibility = View.INVISIBLE
        bluetoothConnectLayout?.visibility =View.VISIBLE
        postLayout?.visibility = View.GONE
        connectLayout?.visibility = View.GONE
        bindLayout?.visibility = View.GONE
        bindResultTv?.visibility = View.GONE
        startProgressTimer()
    }

    /**
     * Does nothing until the asset path is known; a repeat count of -1 loops the animation
     * indefinitely.
     */
    private fun playLoadingAnimation(pagImageView: PAGImageView?) {
        if (loadingPagPath.isEmpty()) {
            return
        }
        pagImageView?.apply {
            setPath(loadingPagPath)
            setRepeatCount(-1)
            play()
        }
    }

    /**
     * Ticks every 1000 ms with no initial delay, so the 60th tick comes about a minute after the
     * start. It is cancelled by onConnected, onNotifyEnabled and onPause; otherwise it reports a
     * Bluetooth failure on the UI thread.
     */
    private fun startTimeoutTimer() {
        timeoutCounter = 0
        timeoutTimer.start(0, 1000) {
            timeoutCounter++
            if (timeoutCounter == 60) {
                runOnUiThread {
                    stopTimeoutTimer()
                    handleBluetoothConnectResult(false)
                }
            }
        }
    }

    private fun stopTimeoutTimer() {
        timeoutCounter = 0
        timeoutTimer.stop()
    }

    /**
     * Calls stop first and resets to 0, so every restart counts from the beginning. It adds 1
     * every 200 ms, so reaching the first hold at 15 takes about 3 seconds. It stops itself at 59,
     * which means only status 4 shows 60.
     */
    private fun startProgressTimer() {
        stopProgressTimer()
        progressValue = 0f
        progressLayout?.visibility = View.VISIBLE
        connectProgressBar?.setMaxNum(60f)
        progressTimer.start(0, 200) {
            // 进度停在各阶段节点，等待设备状态推进
            if (progressValue == 15f || progressValue == 30f || progressValue == 45f) {
                return@start
            }
            progressValue += 1f
            if (progressValue == 59f) {
                stopProgressTimer()
            }
            runOnUiThread { updateProgressText() }
        }
    }

    private fun stopProgressTimer() {
        progressTimer.stop()
    }

    private fun updateProgressText() {
        connectProgressBar?.setProgressNum(progressValue)
        // The percentage is truncated by toInt; for example, 46 / 60 * 100 = 76.67 shows as 76.
        // The number is drawn at 50sp and the percent sign at 20sp.
        val progressPercent = ((progressValue / 60) * 100).toInt()
        val ssb = SpanUtils.with(connectProgressTv)
        ssb.append(progressPercent.toString()).setFontSize(ScreenUtils.spToPx(this, 50f)).append("%").setFontSize(ScreenUtils.spToPx(this, 20f)).create()
    }

    /**
     * A null device returns without connecting. Otherwise the callback is installed first so that
     * events from the connect call below reach this screen.
     */
    private fun connectBluetoothDevice(device: BluetoothDevice?) {
        if (device == null) {
            return
        }
        // 蓝牙连接
        BluetoothHelper.getInstance().setListener(object : BluetoothHelper.BluetoothListener {
            override fun onDeviceFound(device: ScanResult) {}

            override fun onDataReceived(data: ByteArray) {
                // The payload is decoded as platform-default text, and only JSON payloads are
                // parsed; their bind_status value is forwarded to onBindStatusChanged.
                val receivedCmd = String(data)
                val tag = LogConfig.TAG
                val logMessage = "valueString=$receivedCmd"
                if (JsonUtil.isJsonString(receivedCmd)) {
                    val parsedJson = JSONObject(receivedCmd)
                    if (!parsedJson.has("bind_status")) return
                    val bindStatus = parsedJson.getInt("bind_status")
                    onBindStatusChanged(bindStatus)
                }
            }

            override fun onEnableResult(success: Boolean) {
                if (success) {
                    stopTimeoutTimer()
                    handleBluetoothConnectResult(true)
                } else {
                    runOnUiThread { handleBluetoothConnectResult(false) }
                }
            }

            override fun onError(errorCode: Int) {
                runOnUiThread { handleBluetoothConnectResult(false) }
            }

            // Notifications and the write characteristic ready count as a finished connection
            // and feed status 0, which triggers the bindBefore request.
            override fun onWriteReady() {
                stopTimeoutTimer()
                handleBluetoothConnectResult(true)
                onBindStatusChanged(0)
            }
        }).configure(this).connect(device)
    }

    /**
     * Picks the tick or cross drawable and sets it as the view's background rather than its image
     * source.
     */
    private fun setCheckIcon(imageView: ImageView?, success: Boolean) {
        val drawId = if (success) R.drawable.check_success else R.drawable.check_failed
        imageView?.background = resources.getDrawableForDensity(drawId, 0, null)
    }
}
