/*
 * Runs the screen that pairs a device over Bluetooth and binds it to the user's account. Each
 * resume connects to the device held by Baby2PlusApp, starts a 60-second connection timeout,
 * resets the four step rows and restarts a progress animation. The device sends JSON notifications
 * whose bind_status handleBindStatus maps onto progress and step rows. Status 0 triggers one
 * bindBefore server request, and its data goes with the Wi-Fi credentials and time zone into a
 * Base64 command written back to the device. Any failure ends in showBindFailed, and success shows
 * a countdown to the main screen.
 */
package com.bridarex.baby2plus.activity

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

import android.bluetooth.le.ScanResult
import com.bridarex.device.activity.BlueBindingActivity
import com.bridarex.device.util.BluetoothHelper

import com.blankj.utilcode.util.SpanUtils
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baby2plus.bean.BindBeforeBean
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.filter.B64Codec
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.HttpCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.TimeZoneFormatter
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.tencent_iot.utils.TencentTimer
import app.config.ServerConfig
import com.alibaba.android.arouter.launcher.ARouter

import java.io.IOException
import java.util.HashMap
import java.util.TimeZone

import okhttp3.Call

import org.json.JSONObject
import org.libpag.PAGFile
import org.libpag.PAGImageView

class Baby2PlusBindingActivity : BaseActivity2() {
    /**
     * Containers of the four step rows: Bluetooth, Wi-Fi post, Wi-Fi connect and bind. resetViews
     * shows only the first row, and updateStepState reveals each next row only when the previous
     * step succeeds.
     */
    private var bluetoothConnectLayout: RelativeLayout? = null

    private var postLayout: RelativeLayout? = null

    private var connectLayout: RelativeLayout? = null

    private var bindLayout: RelativeLayout? = null

    /**
     * Check icons that replace a row's animation when its step finishes. setCheckIcon sets the
     * success or failure drawable as their background.
     */
    private var bluetoothConnectSuccessIv: ImageView? = null

    private var postWiFiSuccessIv: ImageView? = null

    private var connectSuccessIv: ImageView? = null

    private var bindSuccessIv: ImageView? = null

    private var bluetoothConnectTv: TextView? = null

    private var postWiFiTv: TextView? = null

    private var connectTv: TextView? = null

    private var bindTv: TextView? = null

    /**
     * Looping loading animations shown while each step is pending. They are set INVISIBLE rather
     * than GONE, so the row keeps its layout space when the check icon appears.
     */
    private var bluetoothConnectIv: PAGImageView? = null

    private var postWiFiIv: PAGImageView? = null

    private var connectIv: PAGImageView? = null

    private var bindIv: PAGImageView? = null


    /**
     * Wraps the circular progress bar and is hidden once a final success or failure result is
     * shown.
     */
    private var progressLayout: RelativeLayout? = null

    private var bindResultIv: ImageView? = null

    private var bindStatusLayout: LinearLayout? = null

    private var bindResultTv: TextView? = null

    private var bindTipsTv: TextView? = null

    private var bindTitleTv: TextView? = null
    private var connectProgressBar: CricleProgressBarTextView? = null
    private var connectProgressTv: TextView? = null
    /**
     * Runs from 0 to 60, the bar's maximum. 15, 30 and 45 are hold points the progress timer will
     * not pass on its own. Only whole numbers are ever stored, so the exact float comparisons
     * elsewhere hold.
     */
    private var progress = 0f
    /**
     * Seconds counted by startTimeoutTimer. Reaching 60 counts as a Bluetooth connection failure.
     */
    private var timeoutTicks = 0

    /**
     * Set only by showBindSuccess. It decides whether a tap on bindResultTv goes to the main
     * screen or just closes this screen.
     */
    private var bindSucceeded = false
    /**
     * Ensures repeated status 0 notifications send one bindBefore request per resume. onResume
     * clears it.
     */
    private var bindBeforeRequested = false
    private val progressTimer = TencentTimer()
    private val timeoutTimer = TencentTimer()



    /**
     * Filled from intent extras in initData. sendWifiConfigToDevice escapes the commas in wifiName
     * and wifiPassword in place.
     */
    private var wifiName: String = ""
    private var wifiPassword: String = ""
    private var deviceName: String = ""
    private var deviceScene: String = ""
    private var pagPath: String = ""
    /**
     * Falls back to 31 when no extra is given. Here it only chooses the title wording.
     */
    private var deviceType = 31

    override fun initView() {
        super.initView()
        deviceType = intent.extras?.getInt("deviceType") ?: 31
        // The animation is loaded once. Its path is shared by all four rows, so pagPath must be
        // set before the playPagAnimation calls below.
        val pagFile = PAGFile.Load(assets, "loading.pag")
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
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
        playPagAnimation(bluetoothConnectIv)
        playPagAnimation(postWiFiIv)
        playPagAnimation(connectIv)
        playPagAnimation(bindIv)
        bindTitleTv = findViewById(R.id.bindTitleTv)
        // Replaces "Pro" in the layout's title with one of two labels, depending on whether
        // deviceType is 31.
        bindTitleTv?.let { textView ->
            textView.text =
                textView.text?.toString()?.replace("Pro", if (deviceType == 31) "2Plus" else "2代· 焕新版")
        }
        progressLayout = findViewById(R.id.progressLayout)
        bindResultIv = findViewById(R.id.bindResultIv)
        bindStatusLayout = findViewById(R.id.bindStatusLayout)
        // Underlines the result text so it reads as a tappable link. The click handler below uses
        // bindSucceeded to choose between going home and closing.
        bindResultTv = findViewById<TextView?>(R.id.bindResultTv)?.apply {
            paint?.let { it.flags = it.flags or Paint.UNDERLINE_TEXT_FLAG }
        }
        connectProgressBar = findViewById(R.id.connectProgressBar)
        connectProgressTv = findViewById(R.id.connectProgressTv)
        bindResultTv?.setOnClickListener {
            if (bindSucceeded) {
                goToMainActivity()
            } else {
                finish()
            }
        }
    }

    override fun initData() {
        super.initData()
        // Missing extras leave empty strings, so the later request fields and device command are
        // never built from null.
        intent.extras?.let { extras ->
            wifiName = extras.getString("wifiName") ?: ""
            wifiPassword = extras.getString("wifiPassword") ?: ""
            deviceName = extras.getString("deviceName") ?: ""
            deviceScene = extras.getString("deviceScene") ?: ""
        }
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)
            .init()
    }

    /**
     * Every resume restarts the whole flow. It clears the bindBefore guard, reconnects Bluetooth
     * and restarts the timeout. resetViews then restores the rows and restarts the progress timer.
     */
    override fun onResume() {
        super.onResume()
        bindBeforeRequested = false
        // If the app holds no device, connectBluetoothDevice returns early. Only the timeout can
        // then end the flow, reporting a Bluetooth failure after 60 seconds.
        connectBluetoothDevice(BlueBindingActivity.bluetoothDevice)
        startTimeoutTimer()
        resetViews()
    }

    /**
     * Stops both timers and disconnects, undoing what onResume started so the next resume begins
     * from scratch.
     */
    override fun onPause() {
        super.onPause()
        stopProgressTimer()
        stopTimeoutTimer()
        BluetoothHelper.getInstance().disconnect()
    }

    private fun connectBluetoothDevice(device: BluetoothDevice?) {
        if (device == null) {
            return
        }
        BluetoothHelper.getInstance().setListener(object : BluetoothHelper.BluetoothListener {
            override fun onDeviceFound(device: ScanResult) = Unit
            // Payloads are decoded as text. Non-JSON payloads are ignored, and JSON ones are
            // reduced to their bind_status before going to the UI thread.
            override fun onDataReceived(data: ByteArray) {
                val valueString = String(data)
                if(JsonUtil.isJsonString(valueString)){
                    val json = JSONObject(valueString)
                    if (!json.has("bind_status")) return
                    val value = json.getInt("bind_status")
                    postBindStatus(value)
                }
            }

            override fun onEnableResult(success: Boolean) {
                if (success) {
                    stopTimeoutTimer()
                    onBleConnectResult(true)
                } else {
                    runOnUiThread {
                        onBleConnectResult(false)
                    }
                }
            }

            override fun onError(errorCode: Int) {
                runOnUiThread {
                    onBleConnectResult(false)
                }
            }

            // Once notifications and the write characteristic are ready, the connection counts as
            // made. A status 0 is then posted, which starts the same path a device-sent 0 would:
            // the bindBefore request.
            override fun onWriteReady() {
                stopTimeoutTimer()
                onBleConnectResult(true)
                postBindStatus(0)
            }
        }).configure(this).connect(device)
    }

    /**
     * Reports the result of step 1. Success marks Bluetooth done and reveals the Wi-Fi post row.
     * Failure shows the overall failed state and puts a Bluetooth-specific message on the first
     * row.
     */
    private fun onBleConnectResult(success: Boolean) {
        if (success) {
            updateStepState(1, true)
        } else {
            showBindFailed()
            updateStepState(1, false)
            bluetoothConnectTv?.text = getString(R.string.blue_connect_failed)
        }
    }

    /**
     * Passes action=refresh to the main screen and then closes this one.
     */
    private fun goToMainActivity() {
        val bundle = Bundle()
        bundle.putString("action", "refresh")
        ARouter.getInstance().build("/app/MainActivity").with(bundle).navigation()
        ActivityNavigator.finishActivity(this)
    }

    /**
     * Asks the server for bind data before the device is told about Wi-Fi. The request carries the
     * stored user id, scene, device name and the companion's time zone id. The reply's is_success
     * selects the outcome, and only 1 continues to sendWifiConfigToDevice.
     */
    private fun requestBindBefore() {
        val userUid = SpUtils.getString(this, "USERUID")
        val url = ServerConfig.getServerPath("bind/bind/bindBefore", 0)
        val hashMap = HashMap<String, String>()
        hashMap["userId"] = userUid
        hashMap["sceneName"] = deviceScene
        hashMap["logoName"] = "smallImg"
        hashMap["deviceName"] = deviceName
        hashMap["timeZome"] = timeZoneId
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(UrlParamUtil.toQueryString(hashMap)), object : HttpCallback<BindBeforeBean?>() {
            override fun onSuccess(bindBeforeBean: BindBeforeBean?) {
                if (bindBeforeBean == null) {
                    ToastUtil.showDefault(this@Baby2PlusBindingActivity, resources.getString(R.string.failed_to_get_data))
                    showErrorCode(-3)
                    return
                }
                // A value of 500713 hands off to Router.jumpToLogin, and 0 shows the server's
                // message and fails the bind step. Any value other than these and 1 is reported
                // as error -3, which fails the bind step.
                if (500713 == bindBeforeBean.is_success) {
                    dismissLoading()
                    Router.jumpToLogin(
                        baseActivity,
                        true,
                        true
                    )
                } else if (bindBeforeBean.is_success == 0) {
                    dismissLoading()
                    ToastUtil.showDefault(
                        baseActivity,
                        bindBeforeBean.message
                    )
                    showErrorCode(-3)
                } else if (1 == bindBeforeBean.is_success) {
                    sendWifiConfigToDevice(bindBeforeBean.getData())
                } else {
                    dismissLoading()
                    showErrorCode(-3)
                }
            }

            // Network failures are treated like an unexpected is_success and reported as error -3.
            override fun onFailure(call: Call, e: IOException) {
                dismissLoading()
                showErrorCode(-3)
            }
        })
    }

    /**
     * Builds one comma-separated line of five fields, Base64-encodes it and writes it over
     * Bluetooth. For example, a network named "a,b" is sent as "a\x2cb", so the device still sees
     * five fields. The escape contains no comma, so escaping an already escaped name again changes
     * nothing.
     */
    private fun sendWifiConfigToDevice(data: String?) {
        // Commas separate the fields of the command, so they are escaped in the credentials
        wifiName = wifiName.replace(",", "\\x2c")
        wifiPassword = wifiPassword.replace(",", "\\x2c")
        val timezoneId: String = TimeZoneFormatter.formatUtcOffset(timeZoneId)
        val base64EncodeString: String = B64Codec.encodeSafe("BABYPRO_CN,$wifiName,$wifiPassword,$timezoneId,$data")
        // Removes any line breaks the encoder inserts, so the command is written as a single
        // unbroken string.
        val wifiCmd = base64EncodeString.trim().replace("\n", "")
        BluetoothHelper.getInstance().writeData(wifiCmd.toByteArray())
        // Step 2 is marked done as soon as the write is issued. Step 3 waits for the device to
        // report bind_status 3 or 4.
        updateStepState(2, true)
    }

    /**
     * Posts the status so handleBindStatus always runs on the UI thread, whatever thread the
     * caller is on.
     */
    private fun postBindStatus(bindStatus: Int) {
        runOnUiThread { handleBindStatus(bindStatus) }
    }

    /**
     * Codes -1 and -2 fail step 3 (Wi-Fi connect), and -3 and -4 fail step 4 (bind). Any other
     * negative code still gets the general failed state from showBindFailed, but no row is marked,
     * because neither branch below matches.
     */
    private fun showErrorCode(errorCode: Int) {
        showBindFailed()
        val errorMsg: String = when (errorCode) {
            -1 -> getString(R.string.device_connect_wifi_failed)
            -2 -> getString(R.string.device_timing_failed)
            -3 -> getString(R.string.device_bind_failed)
            -4 -> getString(R.string.device_param_error)
            else -> getString(R.string.device_connect_wifi_failed)
        }
        if (errorCode == -1 || errorCode == -2) {
            updateStepState(3, false)
            connectTv?.text = errorMsg
        } else if (errorCode == -3 || errorCode == -4) {
            updateStepState(4, false)
            bindTv?.text = errorMsg
        }
    }

    /**
     * Accepts steps 1 to 4. Each swaps its row's animation for a check icon and, on success,
     * reveals the next row. Steps 2 to 4 always write their success label, so showErrorCode
     * overwrites the label after calling this. A successful step 4 waits one second before
     * showBindSuccess so its check mark is seen.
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
                    bindLayout?.visibility = View.VISIBLE
                }
            }

            4 -> {
                bindSuccessIv?.visibility = View.VISIBLE
                bindIv?.visibility = View.INVISIBLE
                bindTv?.text = getString(R.string.device_bind_success)
                setCheckIcon(bindSuccessIv, success)
                if (success) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        showBindSuccess()
                    } , 1000L)
                }
            }
        }
    }

    /**
     * Negative values are errors. Statuses 0, 2 and 3 push progress just past the 15, 30 and 45
     * hold points: with progress held at 30, status 2 sets 31 and the timer resumes from there.
     * Status 4 jumps to 60 and finishes both remaining steps. Status 1 and values above 4 change
     * nothing.
     */
    private fun handleBindStatus(bindStatus: Int) {
        if (bindStatus < 0) {
            showErrorCode(bindStatus)
            return
        }
        when (bindStatus) {
            0 -> {
                if (progress <= 15f) {
                    progress = 16f
                }
                if (!bindBeforeRequested) {
                    requestBindBefore()
                    bindBeforeRequested = true
                }
            }
            2 -> {
                if (progress <= 30f) {
                    progress = 31f
                }
            }

            3 -> {
                if (progress <= 45f) {
                    progress = 46f
                }
                updateStepState(3, true)
            }

            4 -> {
                stopProgressTimer()
                progress = 60f
                // Step 3 is marked here too, so its row shows as done even if status 3 was never
                // received.
                updateStepState(3, true)
                updateStepState(4, true)
                updateProgressText()
            }

        }
    }

    private fun showBindSuccess() {
        stopProgressTimer()
        // Set before the countdown starts, so a tap on bindResultTv goes to the main screen
        // instead of finishing.
        bindSucceeded = true
        bindResultIv?.visibility = View.VISIBLE
        bindResultIv?.setImageResource(R.drawable.bind_success)
        progressLayout?.visibility = View.GONE
        bindTipsTv?.visibility = View.GONE
        bindResultTv?.visibility = View.VISIBLE
        bindTitleTv?.text = getString(R.string.bind_success)

        // The countdown sleeps between ticks, so it runs on its own thread rather than blocking
        // the UI thread.
        Thread { runCountdown() }.start()

    }

    /**
     * Shows 3, 2 and 1 about a second apart, then navigates. It stops early if bindResultTv is no
     * longer visible, for example after resetViews hides it on a later resume.
     */
    private fun runCountdown() {
        var countdownSeconds = 3
        while (true) {
            if (bindResultTv?.visibility != View.VISIBLE) {
                return
            }
            val shown = countdownSeconds
            runOnUiThread { updateCountdownText(shown) }
            countdownSeconds--
            if (countdownSeconds == 0) {
                runOnUiThread { if (!isFinishing) goToMainActivity() }
                return
            } else Thread.sleep(1000L)
        }
    }

    /**
     * Shared end state for every failure. Stopping the progress timer freezes the bar. The result
     * text becomes a retry prompt whose tap finishes the screen, since bindSucceeded stays false.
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
     * Ticks every 200 ms from 0, adding 1 per tick, so 60 points without holds would take 12
     * seconds. The timer stops itself at 59, leaving the last point for status 4 to set.
     */
    private fun startProgressTimer() {
        stopProgressTimer()
        progress = 0f
        progressLayout?.visibility = View.VISIBLE
        connectProgressBar?.setMaxNum(60f)
        progressTimer.start(0L, 200L) {
            // Progress holds at each step boundary until the device reports the next status
            if (progress == 15f || progress == 30f || progress == 45f) {
                return@start
            }
            progress += 1f
            if (progress == 59f) {
                stopProgressTimer()
            }
            runOnUiThread { updateProgressText() }
        }
    }

    /**
     * Counts one tick per second. At 60 it stops itself and reports a Bluetooth failure on the UI
     * thread. A successful connect or notify stops it before then.
     */
    private fun startTimeoutTimer() {
        timeoutTicks = 0
        timeoutTimer.start(0L, 1000L) {
            timeoutTicks++
            if (timeoutTicks == 60) {
                runOnUiThread {
                    stopTimeoutTimer()
                    onBleConnectResult(false)
                }
            }
        }
    }

    private fun stopProgressTimer() {
        progressTimer.stop()
    }

    private fun stopTimeoutTimer() {
        // Resets the count so a later start begins again from zero seconds.
        timeoutTicks = 0
        timeoutTimer.stop()
    }

    /**
     * Applies the check drawable as the view's background, not as its image source.
     */
    private fun setCheckIcon(imageView: View?, isSuccess: Boolean) {
        imageView?.background =  resources.getDrawableForDensity(if (isSuccess) R.drawable.check_success else R.drawable.check_failed, 0, null)
    }

    /**
     * Skips setup when no asset path was loaded, leaving the view without an animation.
     */
    private fun playPagAnimation(pagImageView: PAGImageView?) {
        if (pagPath.isEmpty()) {
            return
        }
        pagImageView?.apply {
            setPath(pagPath)
            repeatCount = -1
            play()
        }
    }

    /**
     * Restores the start state: only the Bluetooth row is visible, with all animations showing and
     * the result views hidden. startProgressTimer runs last so the bar restarts from 0.
     */
    private fun resetViews() {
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
        startProgressTimer()
    }

    /**
     * Example: progress 31 gives 31 / 60 * 100 = 51.67, which is truncated to 51 and shown
     * followed by a percent sign in a separate size.
     */
    private fun updateProgressText() {
        connectProgressBar?.setProgressNum(progress)
        val percent = (progress / 60f * 100).toInt()
        SpanUtils.with(connectProgressTv)
            .append(percent.toString())
            .setFontSize(ScreenUtils.spToPx(this@Baby2PlusBindingActivity, 50f))
            .append("%")
            .setFontSize(ScreenUtils.spToPx(this@Baby2PlusBindingActivity, 20f))
            .create()
    }

    /**
     * Appends the remaining seconds in full-width parentheses to the back-to-main label.
     */
    private fun updateCountdownText(seconds: Int) {
        bindResultTv?.text = "${getString(R.string.back_main)}（${seconds}）"
    }

    companion object {
        /**
         * Holds the default time zone id, taken when the companion is initialised. It is sent as
         * the timeZome request field and, after conversion, as a field of the device command.
         */
        var timeZoneId: String = TimeZone.getDefault().id
    }

    override fun getLayoutId() = R.layout.baby2plus_activity_blue_binding
}
