/*
 * Drives a four-step device setup screen: connect over Bluetooth, send Wi-Fi settings, wait for
 * the device to join Wi-Fi, then finish binding. Every onResume restarts the flow by resetting the
 * rows, connecting to the device chosen on the scan screen and starting a connection timeout, and
 * every onPause stops both timers and disconnects. bind_status values reported by the device move
 * a 0–60 progress value and tick off step rows. Status 0 triggers a one-time bindBefore request,
 * whose returned data is sent back to the device inside a Base64-encoded Wi-Fi payload.
 */
package com.bridarex.baby3.activity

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
import com.blankj.utilcode.util.SpanUtils
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby3.R
import com.bridarex.baby3.bean.BindBeforeBean
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.filter.B64Codec
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.HttpCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.TimeZoneFormatter
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.tencent_iot.utils.TencentTimer
import log.LogConfig
import app.config.ServerConfig
import okhttp3.Call
import org.json.JSONObject
import org.libpag.PAGFile
import org.libpag.PAGImageView
import com.alibaba.android.arouter.launcher.ARouter
import com.bridarex.device.util.BluetoothHelper
import com.bridarex.device.activity.BlueBindingActivity
import android.bluetooth.le.ScanResult
import java.io.IOException
import java.util.HashMap
import java.util.TimeZone

/**
 * 蓝牙配网绑定页：
 * 1. 通过 [BluetoothHelper.setListener] 监听已扫描到的设备并连接。
 * 2. 连接成功后解析设备回传的 bind_status 更新进度。
 * 3. 调用 sendWifiConfig 发送编码后的 Wi-Fi 信息。
 * 4. bind_status = 0 时请求 bindBefore，成功后发送 Wi-Fi 信息。
 */
class Baby3BindingActivity : BaseActivity2() {

    /**
     * Each step has a row layout, a success/failure check icon, a label and a looping PAG
     * animation; updateStep swaps the animation for the check icon and reveals the next row.
     */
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
    private var bindTipsTv: TextView? = null
    private var bindTitleTv: TextView? = null
    private var connectProgressBar: CricleProgressBarTextView? = null
    private var connectProgressTv: TextView? = null

    /**
     * Runs from 0 to 60; the timer alone cannot pass 15, 30 or 45, so only bind_status updates
     * move it past those values.
     */
    private var progress = 0F
    /**
     * Counts timeout ticks since startCountdown; the 60th tick reports a Bluetooth failure.
     */
    private var countdownSeconds = 0
    /**
     * Set only by showBindSuccess; decides whether the result button goes to the main screen or
     * just closes this screen.
     */
    private var bindSuccess = false
    /**
     * Makes status 0 send bindBefore at most once per onResume, even if the device repeats status
     * 0.
     */
    private var bindRequested = false

    /**
     * Two separate timers so the progress animation and the connection timeout can be stopped
     * independently.
     */
    private val progressTimer = TencentTimer()
    private val countdownTimer = TencentTimer()

    /**
     * Commas in the Wi-Fi name and password are rewritten by sendWifiConfig before they go into
     * the payload.
     */
    private var wifiName = ""
    private var wifiPassword = ""
    private var deviceName = ""
    private var deviceScene = ""
    /**
     * Filled in initView before the playPag calls; playPag does nothing while it is empty.
     */
    private var pagPath = ""

    override fun getLayoutId(): Int = R.layout.baby3_activity_blue_binding

    override fun initData() {
        super.initData()
        // Missing extras become empty strings, so the bindBefore request and the payload never
        // carry null.
        wifiName = intent.extras?.getString("wifiName") ?: ""
        wifiPassword = intent.extras?.getString("wifiPassword") ?: ""
        deviceName = intent.extras?.getString("deviceName") ?: ""
        deviceScene = intent.extras?.getString("deviceScene") ?: ""
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).init()
    }

    override fun initView() {
        super.initView()
        // One PAG file loaded from assets drives all four step animations through its path.
        val pagFile = PAGFile.Load(assets, "loading.pag")
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener { onBackPressed() }
        pagPath = pagFile.path()
        bindTipsTv = findViewById(R.id.tv_bind_tips)
        bluetoothConnectLayout = findViewById(R.id.bluetoothConnectLayout)
        postLayout = findViewById(R.id.postLayout)
        connectLayout = findViewById(R.id.connectLayout)
        bindLayout = findViewById(R.id.bindLayout)
        bluetoothConnectSuccessIv = findViewById(R.id.bluetoothConnectSuccessIv)
        postWiFiSuccessIv = findViewById(R.id.postWiFiSuccessIv)
        connectSuccessIv = findViewById(R.id.connectSuccessIv)
        bindSuccessIv = findViewById(R.id.bindSuccessIv)
        bluetoothConnectTv = findViewById(R.id.bluetoothConnectTv)
        postWiFiTv = findViewById(R.id.postWiFiTv)
        connectTv = findViewById(R.id.connectTv)
        bindTv = findViewById(R.id.bindTv)
        bluetoothConnectIv = findViewById(R.id.bluetoothConnectIv)
        postWiFiIv = findViewById(R.id.postWiFiIv)
        connectIv = findViewById(R.id.connectIv)
        bindIv = findViewById(R.id.bindIv)
        playPag(bluetoothConnectIv)
        playPag(postWiFiIv)
        playPag(connectIv)
        playPag(bindIv)
        bindTitleTv = findViewById(R.id.bindTitleTv)
        progressLayout = findViewById(R.id.progressLayout)
        bindResultIv = findViewById(R.id.bindResultIv)
        bindStatusLayout = findViewById(R.id.bindStatusLayout)
        bindResultTv = findViewById(R.id.bindResultTv)
        // Adds the underline flag to the existing paint flags.
        bindResultTv?.paint?.let { it.flags = it.flags or Paint.UNDERLINE_TEXT_FLAG }
        connectProgressBar = findViewById(R.id.connectProgressBar)
        connectProgressTv = findViewById(R.id.connectProgressTv)
        // One button serves both outcomes: after success it leaves for the main screen, after
        // failure it only closes this screen.
        bindResultTv?.setOnClickListener {
            if (bindSuccess) {
                goToMain()
            } else {
                finish()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stopping both timers and disconnecting here, with a full restart in onResume, means
        // leaving the screen abandons any bind in progress.
        stopProgress()
        stopCountdown()
        BluetoothHelper.getInstance().disconnect()
    }

    override fun onResume() {
        super.onResume()
        // Cleared before connecting so that the status 0 from the new connection can request
        // bindBefore again.
        bindRequested = false
        // A null device means connectBle returns early, but the timeout still runs and reports
        // failure after 60 ticks.
        connectBle(BlueBindingActivity.bluetoothDevice)
        startCountdown()
        // resetUi also restarts the progress timer from 0.
        resetUi()
    }

    private fun connectBle(device: BluetoothDevice?) {
        device ?: return
        BluetoothHelper.getInstance().setListener(object : BluetoothHelper.BluetoothListener {
            override fun onDeviceFound(device: ScanResult) {}

            override fun onDataReceived(data: ByteArray) {
                // Kotlin's String(ByteArray) decodes as UTF-8; only payloads that JsonUtil accepts
                // as JSON are parsed, and a payload without bind_status is ignored.
                val valueString = String(data)
                LogConfig.TAG
                if (JsonUtil.isJsonString(valueString)) {
                    val jsonObject = JSONObject(valueString)
                    if (!jsonObject.has("bind_status")) return
                    val bindStatus = jsonObject.getInt("bind_status")
                    handleBindStatus(bindStatus)
                }
            }

            override fun onEnableResult(success: Boolean) {
                if (success) {
                    // A successful connect stops the timeout, so a device that connects never hits
                    // the 60-tick failure.
                    stopCountdown()
                    onBluetoothConnectResult(true)
                } else {
                    runOnUiThread { onBluetoothConnectResult(false) }
                }
            }

            override fun onError(errorCode: Int) {
                runOnUiThread { onBluetoothConnectResult(false) }
            }

            // Notification readiness is treated as status 0 as well, which starts the bindBefore
            // request even before the device reports anything.
            override fun onWriteReady() {
                stopCountdown()
                onBluetoothConnectResult(true)
                handleBindStatus(0)
            }
        }).configure(this).connect(device)
    }

    private fun onBluetoothConnectResult(success: Boolean) {
        if (success) {
            updateStep(1, true)
        } else {
            // Failure shows the result panel and also marks step 1 with the failed icon and text.
            showBindFailed()
            updateStep(1, false)
            bluetoothConnectTv?.text = getString(R.string.blue_connect_failed)
        }
    }

    private fun handleBindStatus(status: Int) {
        // Runs on the UI thread because both the BLE callback and the timer can call it from other
        // threads.
        runOnUiThread {
            when {
                // Any negative status is a device error; showBindError maps -1 to -4 to step rows
                // and messages.
                status < 0 -> showBindError(status)
                status == 0 -> {
                    // Each status releases one progress gate: 0 lifts 15 to 16, 2 lifts 30 to 31
                    // and 3 lifts 45 to 46, so the timer can climb to the next gate. Status 1 and
                    // values above 4 change nothing.
                    if (progress <= 15F) progress = 16F
                    if (!bindRequested) {
                        requestBindBefore()
                        bindRequested = true
                    }
                }
                status == 2 -> {
                    if (progress <= 30F) progress = 31F
                }
                status == 3 -> {
                    if (progress <= 45F) progress = 46F
                    updateStep(3, true)
                }
                status == 4 -> {
                    stopProgress()
                    // Jumps straight to the maximum of 60, which shows 100%; marking step 4
                    // schedules showBindSuccess one second later.
                    progress = 60F
                    updateStep(3, true)
                    updateStep(4, true)
                    updateProgressText()
                }
            }
        }
    }

    private fun requestBindBefore() {
        val userId = SpUtils.getString(this, "USERUID")
        val url = ServerConfig.getServerPath("bind/bind/bindBefore", 0)
        val paramMap = HashMap<String, String>()
        paramMap["userId"] = userId
        paramMap["sceneName"] = deviceScene
        paramMap["logoName"] = "smallImg"
        paramMap["deviceName"] = deviceName
        // Sends the shared companion timeZone, the same value that sendWifiConfig encodes into the
        // payload.
        paramMap["timeZome"] = timeZone
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(UrlParamUtil.toQueryString(paramMap)), object : HttpCallback<BindBeforeBean?>() {
            override fun onFailure(call: Call, e: IOException) {
                hideLoading()
                showBindError(-3)
            }

            override fun onSuccess(bean: BindBeforeBean?) {
                if (bean == null) {
                    hideLoading()
                    ToastUtil.showDefault(this@Baby3BindingActivity, resources.getString(R.string.failed_to_get_data))
                    showBindError(-3)
                } else{
                    // When is_success is 1, data is passed to the device; 0 shows the server
                    // message and reports bind error -3; 500713 leads to the login screen; any
                    // other value reports bind error -3, the same as a network failure.
                    if (500713 == bean.getIs_success()) {
                        hideLoading()
                        Router.jumpToLogin(mActivity,true,true)
                    }else if (bean.getIs_success() == 0) {
                        hideLoading()
                        ToastUtil.showDefault(mActivity,bean.getMessage())
                        showBindError(-3)
                    }else if (1 == bean.getIs_success()) {
                        sendWifiConfig(bean.data)
                    }else {
                        hideLoading();
                        showBindError(-3)
                    }
                }
            }
        })
    }

    private fun sendWifiConfig(fourDigits: String?) {
        // Commas separate the payload fields, so each comma becomes the literal text \x2c; for
        // example Home,5G becomes Home\x2c5G and the payload keeps exactly five fields.
        wifiName = wifiName.replace(",", "\\x2c")
        wifiPassword = wifiPassword.replace(",", "\\x2c")
        val base64Time = TimeZoneFormatter.formatUtcOffset(timeZone)
        // Field order is the fixed prefix, Wi-Fi name, password, encoded time zone and the
        // bindBefore data, for example BABYPRO_CN,Home\x2c5G,pw,<zone>,1234.
        val headerStr = "BABYPRO_CN," + wifiName + "," + wifiPassword + "," + base64Time + "," + fourDigits
        // Trimming and removing newlines keeps the Base64 text on one line before it is written as
        // bytes.
        val encode = B64Codec.encodeSafe(headerStr).trim().replace("\n", "")
        BluetoothHelper.getInstance().writeData(encode.toByteArray())
        // Step 2 is marked done as soon as write is called; no reply from the device is awaited.
        updateStep(2, true)
    }

    /**
     * For each step, the check icon replaces the animation, success or failure decides the icon,
     * and only success reveals the next row.
     */
    private fun updateStep(step: Int, success: Boolean) {
        when (step) {
            1 -> {
                bluetoothConnectSuccessIv?.visibility = View.VISIBLE
                bluetoothConnectIv?.visibility = View.INVISIBLE
                setCheckIcon(bluetoothConnectSuccessIv, success)
                if (success) postLayout?.visibility = View.VISIBLE
            }
            2 -> {
                postWiFiSuccessIv?.visibility = View.VISIBLE
                postWiFiIv?.visibility = View.INVISIBLE
                postWiFiTv?.text = getString(R.string.blue_post_wifi_success)
                setCheckIcon(postWiFiSuccessIv, success)
                if (success) connectLayout?.visibility = View.VISIBLE
            }
            3 -> {
                connectSuccessIv?.visibility = View.VISIBLE
                connectIv?.visibility = View.INVISIBLE
                connectTv?.text = getString(R.string.device_connect_wifi_success)
                setCheckIcon(connectSuccessIv, success)
                if (success) bindLayout?.visibility = View.VISIBLE
            }
            4 -> {
                bindSuccessIv?.visibility = View.VISIBLE
                bindIv?.visibility = View.INVISIBLE
                bindTv?.text = getString(R.string.device_bind_success)
                setCheckIcon(bindSuccessIv, success)
                if (success) {
                    // The one-second delay lets the step 4 tick show before the result panel
                    // replaces the progress view.
                    Handler(Looper.getMainLooper()).postDelayed({
                        showBindSuccess()
                    }, 1000L)
                }
            }
        }
    }

    private fun showBindSuccess() {
        stopProgress()
        bindSuccess = true
        bindResultIv?.visibility = View.VISIBLE
        bindResultIv?.setImageResource(R.drawable.bind_success)
        progressLayout?.visibility = View.GONE
        bindTipsTv?.visibility = View.GONE
        bindResultTv?.visibility = View.VISIBLE
        bindTitleTv?.text = getString(R.string.bind_success)
        // Runs on a separate thread because countdownBackToMain sleeps between updates.
        Thread { countdownBackToMain() }.start()
    }

    private fun showBindError(errCode: Int) {
        showBindFailed()
        // -4, -3 and -2 each have their own text; -1 and any other code use the Wi-Fi connection
        // failure text.
        val message = when (errCode) {
            -4 -> getString(R.string.device_param_error)
            -3 -> getString(R.string.device_bind_failed)
            -2 -> getString(R.string.device_timing_failed)
            else -> getString(R.string.device_connect_wifi_failed)
        }
        // -4 and -3 fail step 4 and -2 and -1 fail step 3; any other code shows only the failure
        // panel and marks no step.
        when (errCode) {
            -4, -3 -> {
                updateStep(4, false)
                bindTv?.text = message
            }
            -2, -1 -> {
                updateStep(3, false)
                connectTv?.text = message
            }
        }
    }

    private fun countdownBackToMain() {
        // Shows 3, waits a second, shows 2, waits, shows 1, then leaves right away, so the main
        // screen opens about two seconds after the panel appears.
        var countdown = 3
        while (true) {
            // Stops without navigating if the result button is no longer visible, for example
            // after resetUi hides it on resume.
            if (bindResultTv?.visibility == View.VISIBLE) {
                val shown = countdown
                runOnUiThread { updateCountdownText(shown) }
                countdown--
                if (countdown == 0) break
                Thread.sleep(1000)
            } else {
                // 按钮被隐藏时停止倒计时，不再跳转
                return
            }
        }
        runOnUiThread { if (!isFinishing) goToMain() }
    }

    private fun showBindFailed() {
        // Shares the result panel with showBindSuccess but keeps the tips visible and labels the
        // button for retrying.
        stopProgress()
        bindTitleTv?.text = getString(R.string.bind_failed)
        bindResultIv?.visibility = View.VISIBLE
        bindResultIv?.setImageResource(R.drawable.bind_failed)
        progressLayout?.visibility = View.GONE
        bindTipsTv?.visibility = View.VISIBLE
        bindResultTv?.visibility = View.VISIBLE
        bindResultTv?.text = getString(R.string.firmware_version_getting_retry)
    }

    private fun startCountdown() {
        // Restarting from 0 gives each resume a full 60-tick window.
        countdownSeconds = 0
        countdownTimer.start(0, 1000) {
            countdownSeconds++
            if (countdownSeconds == 60) {
                runOnUiThread {
                    stopCountdown()
                    onBluetoothConnectResult(false)
                }
            }
        }
    }

    private fun stopCountdown() {
        countdownSeconds = 0
        countdownTimer.stop()
    }

    private fun startProgress() {
        // Stopping first prevents two timer callbacks from raising progress at the same time after
        // repeated resumes.
        stopProgress()
        progress = 0F
        progressLayout?.visibility = View.VISIBLE
        // Sets the bar maximum to match the 60 used by updateProgressText and by status 4.
        connectProgressBar?.setMaxNum(60F)
        progressTimer.start(0, 200) {
            // At exactly 15, 30 or 45 the tick returns early, holding the bar until
            // handleBindStatus sets the next value.
            if (progress != 15F && progress != 30F && progress != 45F) {
                progress += 1F
            } else {
                return@start
            }
            // The timer stops by itself at 59; only status 4 sets the final 60.
            if (progress == 59F) stopProgress()
            runOnUiThread { updateProgressText() }
        }
    }

    private fun stopProgress() {
        progressTimer.stop()
    }

    private fun updateProgressText() {
        connectProgressBar?.setProgressNum(progress)
        // The percentage is progress / 60 * 100 truncated, so 46 shows 76% and 60 shows 100%; the
        // number and the sign get different sp sizes.
        SpanUtils.with(connectProgressTv)
            .append("" + (progress / 60f * 100).toInt())
            .setFontSize(ScreenUtils.spToPx(this, 50F))
            .append("%")
            .setFontSize(ScreenUtils.spToPx(this, 20F))
            .create()
    }

    private fun updateCountdownText(countdown: Int) {
        // Appends the seconds left in full-width parentheses after the back-to-main text.
        bindResultTv?.text = "${getString(R.string.back_main)}（$countdown）"
    }

    private fun resetUi() {
        // Returns the screen to its starting state: only the Bluetooth row visible, all rows
        // animating, result panel hidden.
        bindResultIv?.visibility = View.GONE
        bluetoothConnectIv?.visibility = View.VISIBLE
        postWiFiIv?.visibility = View.VISIBLE
        connectIv?.visibility = View.VISIBLE
        bindIv?.visibility = View.VISIBLE
        bluetoothConnectSuccessIv?.visibility = View.INVISIBLE
        postWiFiSuccessIv?.visibility = View.INVISIBLE
        connectSuccessIv?.visibility = View.INVISIBLE
        bindSuccessIv?.visibility = View.INVISIBLE
        bluetoothConnectLayout?.visibility = View.VISIBLE
        postLayout?.visibility = View.GONE
        connectLayout?.visibility = View.GONE
        bindLayout?.visibility = View.GONE
        bindResultTv?.visibility = View.GONE
        startProgress()
    }

    private fun goToMain() {
        // The "refresh" action is passed to the main screen, and this screen is finished after
        // navigation.
        val bundle = Bundle().apply { putString("action", "refresh") }
        ARouter.getInstance()
            .build("/app/MainActivity")
            .with(bundle)
            .navigation()
        ActivityNavigator.finishActivity(this)
    }

    private fun setCheckIcon(imageView: ImageView?, success: Boolean) {
        // Density 0 makes Resources use the current configuration's density; the icon is set as
        // the view background rather than the image.
        imageView?.background = resources.getDrawableForDensity(
            if (success) R.drawable.check_success else R.drawable.check_failed,
            0,
            null
        )
    }

    private fun playPag(pagImageView: PAGImageView?) {
        if (pagPath.isEmpty()) return
        pagImageView?.setPath(pagPath)
        pagImageView?.setRepeatCount(-1)
        pagImageView?.play()
    }

    companion object {
        /**
         * Read once when the class loads and shared by all instances; used by both the bindBefore
         * request and the Wi-Fi payload.
         */
        var timeZone = TimeZone.getDefault().id
    }
}
