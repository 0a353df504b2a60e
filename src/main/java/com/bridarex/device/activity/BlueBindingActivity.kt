/*
 * Drives the screen that pairs a device over Bluetooth, sends it Wi-Fi details and registers it
 * with the server, showing four steps and a progress ring. onResume resets the view, connects to
 * the device set through setDevice and starts a 60-second connect timeout; onPause cancels both
 * timers and disconnects. Once the link can be written, handleBindStatus(0) asks the server for
 * bind data, and sendWifiConfig writes the credentials with that data to the device. Later
 * bind_status values read from the device move the steps and the ring forward, until success
 * navigates to the main screen or an error shows the failure layout. Leaving through finish always
 * hands the current Wi-Fi name and password back to the caller.
 */
package com.bridarex.device.activity

import com.bridarex.baselib.util.SpUtils

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.SpanUtils
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.filter.B64Codec
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.TimeZoneFormatter
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.R
import com.bridarex.device.util.BluetoothHelper
import app.config.ServerConfig
import com.alibaba.android.arouter.launcher.ARouter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import org.json.JSONObject
import org.libpag.PAGFile
import org.libpag.PAGImageView
import okhttp3.Call
import java.io.IOException
import java.util.HashMap
import java.util.TimeZone

class BlueBindingActivity : BaseActivity2() {
    var bluetoothConnectLayout: RelativeLayout? = null
    var postLayout: RelativeLayout? = null
    var connectLayout: RelativeLayout? = null
    var bindLayout: RelativeLayout? = null
    var bluetoothConnectSuccessIv: ImageView? = null
    var postWiFiSuccessIv: ImageView? = null
    var connectSuccessIv: ImageView? = null
    var bindSuccessIv: ImageView? = null
    var bluetoothConnectTv: TextView? = null
    var postWiFiTv: TextView? = null
    var connectTv: TextView? = null
    var bindTv: TextView? = null
    var bluetoothConnectIv: PAGImageView? = null
    var postWiFiIv: PAGImageView? = null
    var connectIv: PAGImageView? = null
    var bindIv: PAGImageView? = null
    var progressLayout: RelativeLayout? = null
    var bindResultIv: ImageView? = null
    var bindStatusLayout: LinearLayout? = null
    var failedLayout: LinearLayout? = null
    var bindResultTv: TextView? = null
    var tvBindTips: TextView? = null
    var bindTitleTv: TextView? = null
    var connectProgressBar: CricleProgressBarTextView? = null
    var connectProgressTv: TextView? = null
    /**
     * progressJob runs the ring and connStatusJob counts the connect timeout; each is cancelled
     * and set to null by its stop method.
     */
    var progressJob: Job? = null
    var connStatusJob: Job? = null
    /**
     * Progress is counted in ticks out of 60, not percent; updateConnectProgress shows 45 as 75%.
     */
    var progress: Float = 0f
    /**
     * Seconds spent waiting for the Bluetooth link; reaching 60 counts as a connect failure.
     */
    var connectSeconds: Int = 0
    /**
     * Default used when the extras are missing or have no deviceType; refreshBindLayout picks the
     * title from it.
     */
    private var deviceType = 31
    /**
     * Both Wi-Fi values are returned to the caller by finish, and sendWifiConfig rewrites any
     * commas in them before sending.
     */
    private var wifiName = ""
    private var wifiPwd = ""
    var deviceName = ""
    var deviceScene = ""
    /**
     * Keeps requestBindBefore to one call per onResume, even if status 0 arrives both from
     * onWriteReady and from the device.
     */
    var bindRequested = false
    /**
     * The last step passed to showBindStep; once it reaches 4, a later failed enable result no
     * longer shows the Bluetooth failure.
     */
    var bindStep = 0
    var launcher: ActivityResultLauncher<Intent>? = null
    /**
     * Stays false until two seconds after a successful enable result; onDataReceived drops device
     * data that arrives before then.
     */
    var connected = false

    class BindBeforeBean : BaseBean() {
        /**
         * Bind data from the server, appended unchanged as the last field of the payload in
         * sendWifiConfig.
         */
        val data: String? = null
    }

    companion object {
        /**
         * Values of bind_status read from the device; negative values are error codes that go to
         * showBindError.
         */
        private const val BIND_STATUS_PROGRESS = 0
        private const val BIND_STATUS_BIND_SUCCESS = 4
        private const val BIND_STATUS_BIND_WAIT = 3
        private const val BIND_STATUS_APP_BIND_WAIT = 2
        /**
         * The zone id is read once, when the class loads; it is sent to the server and also turned
         * into a UTC offset for the device.
         */
        val timeZone: String = TimeZone.getDefault().id
        /**
         * Shared by all instances, so it must be set through setDevice before the screen resumes,
         * or connectBluetooth reports a connect failure after two seconds.
         */
        var bluetoothDevice: BluetoothDevice? = null

        fun setDevice(device: BluetoothDevice?) {
            bluetoothDevice = device
        }
    }

    override fun initData() {
        super.initData()
        // Without extras, the fields keep their defaults: empty Wi-Fi name, password, device name
        // and scene, and deviceType 31.
        val extras: Bundle? = intent.extras
        if (extras == null) {
            return
        }
        wifiName = extras.getString("wifiName", "")
        wifiPwd = extras.getString("wifiPassword", "")
        deviceName = extras.getString("deviceName", "")
        deviceScene = extras.getString("deviceScene", "")
        deviceType = extras.getInt("deviceType", 31)
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).init()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_blue_binding
    }

    override fun initView() {
        super.initView()
        // A result that carries extras replaces the Wi-Fi fields and closes this screen, and
        // finish then passes the new values back; a result with no data or no extras is ignored.
        this.launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result?.data
            if (data == null) return@registerForActivityResult
            val bundle = data.extras ?: return@registerForActivityResult
            this.wifiName = bundle.getString("wifiName", "")
            this.wifiPwd = bundle.getString("wifiPwd", "")
            finish()
        }
        // One animation file is loaded here and shared by all four step spinners.
        val loadingAniFile: PAGFile = PAGFile.Load(assets, "loading.pag")

        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        titleLayout.setOnLeftViewClickListener { v: View? ->
            onBackPressedDispatcher.onBackPressed()
        }
        tvBindTips = findViewById(R.id.tv_bind_tips)

        // 四个步骤的布局
        bluetoothConnectLayout = findViewById(R.id.bluetoothConnectLayout)
        postLayout = findViewById(R.id.postLayout)
        connectLayout = findViewById(R.id.connectLayout)
        bindLayout = findViewById(R.id.bindLayout)

        // 成功状态图标
        bluetoothConnectSuccessIv = findViewById(R.id.bluetoothConnectSuccessIv)
        postWiFiSuccessIv = findViewById(R.id.postWiFiSuccessIv)
        connectSuccessIv = findViewById(R.id.connectSuccessIv)
        bindSuccessIv = findViewById(R.id.bindSuccessIv)

        // 步骤文字
        bluetoothConnectTv = findViewById(R.id.bluetoothConnectTv)
        postWiFiTv = findViewById(R.id.postWiFiTv)
        connectTv = findViewById(R.id.connectTv)
        bindTv = findViewById(R.id.bindTv)

        // loading 动画
        bluetoothConnectIv = findViewById(R.id.bluetoothConnectIv)
        postWiFiIv = findViewById(R.id.postWiFiIv)
        connectIv = findViewById(R.id.connectIv)
        bindIv = findViewById(R.id.bindIv)

        // 播放 loading 动画
        if (bluetoothConnectIv != null) playPagAnimation(
            bluetoothConnectIv!!, loadingAniFile.path()
        )
        if (postWiFiIv != null) playPagAnimation(postWiFiIv!!, loadingAniFile.path())
        if (connectIv != null) playPagAnimation(connectIv!!, loadingAniFile.path())
        if (bindIv != null) playPagAnimation(bindIv!!, loadingAniFile.path())

        // 绑定结果布局
        bindTitleTv = findViewById(R.id.bindTitleTv)
        progressLayout = findViewById(R.id.progressLayout)
        bindResultIv = findViewById(R.id.bindResultIv)
        bindStatusLayout = findViewById(R.id.bindStatusLayout)
        failedLayout = findViewById(R.id.failedLayout)
        bindResultTv = findViewById(R.id.bindResultTv)
        // Underlines the link that leads back to the main screen.
        bindResultTv?.paint?.let { it.flags = it.flags or Paint.UNDERLINE_TEXT_FLAG }
        connectProgressBar = findViewById(R.id.connectProgressBar)
        connectProgressTv = findViewById(R.id.connectProgressTv)
        bindResultTv?.setOnClickListener { view: View? ->
            navigateToMain()
        }

        // Opens the Wi-Fi check screen with the current credentials; its result comes back through
        // launcher.
        findViewById<TextView>(R.id.checkWiFi).setOnClickListener { v: View? ->
            val bundle = Bundle()
            bundle.putString("wifiName", wifiName)
            bundle.putString("wifiPW", wifiPwd)
            val intent = Intent(this, WiFiStatusCheckActivity::class.java)
            intent.putExtras(bundle)
            launcher?.launch(intent)
        }
        // Retry only closes the screen, which hands the Wi-Fi values back to the previous one.
        findViewById<TextView>(R.id.retryView).setOnClickListener { v: View? ->
            finish()
        }
    }

    /**
     * 蓝牙连接结果回调
     *
     * @param success 是否连接成功
     */
    fun showBluetoothConnectResult(success: Boolean) {
        // On success only step 1 is marked, which reveals the Wi-Fi row. On failure the whole
        // screen first switches to the failure layout, then step 1 shows its failed icon and text.
        if (success) {
            showBindStep(1, true)
        } else {
            showBindFailedState()
            showBindStep(1, false)
            bluetoothConnectTv?.text = getString(R.string.blue_connect_failed)
        }
    }

    /**
     * 处理绑定失败的各种情况，显示错误提示
     * code 错误码（-3绑定失败, -2设备对时失败, -1设备连接Wi-Fi失败, -4参数异常）
     */
    fun showBindError(code: Int) {
        showBindFailedState()

        // Codes outside the four listed get the Wi-Fi message but match neither branch below, so
        // only the failure layout changes; for example, -5 marks no step.
        val errorMessage: String = when (code) {
            -3 -> getString(R.string.device_bind_failed)
            -2 -> getString(R.string.device_timing_failed)
            -1 -> getString(R.string.device_connect_wifi_failed)
            -4 -> getString(R.string.device_param_error)
            else -> getString(R.string.device_connect_wifi_failed)
        }
        // -3 and -4 fail the bind step, and -2 and -1 fail the Wi-Fi connect step; each branch
        // overwrites the success text that showBindStep has just set.
        when (code) {
            -3, -4 -> {
                showBindStep(4, false)
                bindTv?.text = errorMessage
            }

            -2, -1 -> {
                showBindStep(3, false)
                connectTv?.text = errorMessage
            }
        }
    }

    /**
     * Replaces the step's spinner with a success or failure icon and records the step in bindStep;
     * only a success reveals the next row. Steps 2 to 4 set their success text even when success
     * is false, so a caller that fails a step must set its own text afterwards. Steps outside 1 to
     * 4 only change bindStep.
     */
    fun showBindStep(step: Int, success: Boolean) {
        bindStep = step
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
                    // The one-second delay lets the last check mark show before the result layout
                    // takes over.
                    lifecycleScope.launch(Dispatchers.Main) {
                        delay(1.seconds)
                        showBindSuccess()
                    }
                }
            }
        }
    }

    fun showBindSuccess() {
        // Stopping the ring first keeps the progress loop from updating a layout that is being
        // hidden.
        stopProgressJob()


        bindResultIv?.visibility = View.VISIBLE
        bindResultIv?.setImageResource(R.drawable.bind_success)

        progressLayout?.visibility = View.GONE
        failedLayout?.visibility = View.GONE
        tvBindTips?.visibility = View.GONE
        bindResultTv?.visibility = View.VISIBLE

        bindTitleTv?.text = getString(R.string.bind_success)

        // The countdown shows 3, then 2, then 1; when the counter reaches 0 after 1 it navigates,
        // about two seconds after the first label. The loop also ends if bindResultTv becomes
        // hidden, for example through refreshBindLayout on a later resume.
        lifecycleScope.launch(Dispatchers.IO) {
            var seconds = 3
            while (bindResultTv != null && bindResultTv!!.visibility == View.VISIBLE) {
                withContext(Dispatchers.Main) {
                    bindResultTv?.text = getString(R.string.back_main) + "（$seconds）"
                }
                seconds--
                if (seconds == 0) {
                    navigateToMain()
                    break
                }
                delay(1.seconds)
            }
        }
    }

    /**
     * 显示绑定失败界面
     */
    fun showBindFailedState() {
        // Used for both Bluetooth and bind errors; it only swaps the result area, so the step rows
        // keep their current state.
        stopProgressJob()
        bindTitleTv?.text = getString(R.string.bind_failed)
        bindResultIv?.visibility = View.VISIBLE
        bindResultIv?.setImageResource(R.drawable.bind_failed)
        progressLayout?.visibility = View.GONE
        tvBindTips?.visibility = View.VISIBLE
        bindResultTv?.visibility = View.GONE
        failedLayout?.visibility = View.VISIBLE
    }

    /**
     * 更新进度条
     */
    fun updateConnectProgress() {
        connectProgressBar?.setProgressNum(progress)
        // The percentage is progress out of 60, truncated: 31 ticks shows 51%, drawn with a large
        // number and a smaller percent sign.
        SpanUtils.with(connectProgressTv).append((progress / 60 * 100).toInt().toString())
            .setFontSize(ScreenUtils.spToPx(this, 50f)).append("%")
            .setFontSize(ScreenUtils.spToPx(this, 20f)).create()
    }

    /**
     * Every exit path, including retry and the Wi-Fi check result, returns RESULT_OK with the
     * Wi-Fi values held at that moment; these may already carry the comma escaping from
     * sendWifiConfig.
     */
    override fun finish() {
        // 返回上一页时将数据回传
        val bundle = Bundle()
        bundle.putString("wifiName", wifiName)
        bundle.putString("wifiPwd", wifiPwd)
        val intent = Intent()
        intent.putExtras(bundle)
        setResult(RESULT_OK, intent)
        super.finish()
    }

    /**
     * 开始蓝牙连接计时
     */
    private fun startConnStatusTask() {
        // Ticks once a second and, at 60 ticks, stops itself and reports a Bluetooth failure;
        // onEnableResult stops it earlier, whether the link works or not.
        connectSeconds = 0
        connStatusJob = lifecycleScope.launch {
            while (isActive) {
                ensureActive()
                connectSeconds++
                if (connectSeconds == 60) {
                    withContext(Dispatchers.Main) {
                        stopConnStatusTask()
                        showBluetoothConnectResult(false)
                    }
                }
                delay(1.seconds)
            }
        }
    }

    /**
     * Adds one tick every 200 ms but waits at 15, 30 and 45 until handleBindStatus pushes progress
     * past them, so the ring only fills as the device reports progress. Starting from 0, it
     * reaches the first wait after about three seconds. Any earlier loop is cancelled first.
     */
    private fun startProgressJob() {
        stopProgressJob()
        progress = 0f
        progressLayout?.visibility = View.VISIBLE
        connectProgressBar?.setMaxNum(60f)
        progressJob = lifecycleScope.launch {
            while (isActive) {
                ensureActive()
                // These wait points match the floors that handleBindStatus sets: 16, 31 and 46.
                if (progress == 15f || progress == 30f || progress == 45f) {
                    delay(200.milliseconds)
                    continue
                }
                progress++
                if (progress == 59f) {
                    stopProgressJob()
                }
                withContext(Dispatchers.Main) {
                    updateConnectProgress()
                }
                delay(200.milliseconds)
            }
        }
    }

    private fun stopConnStatusTask() {
        connectSeconds = 0
        connStatusJob?.cancel()
        connStatusJob = null
    }

    private fun stopProgressJob() {
        progressJob?.cancel()
        progressJob = null
    }

    /**
     * Both timers and the link end when the screen leaves the foreground; onResume rebuilds all of
     * them from scratch.
     */
    override fun onPause() {
        super.onPause()
        stopProgressJob()
        stopConnStatusTask()
        BluetoothHelper.getInstance().disconnect()
    }

    override fun onResume() {
        super.onResume()
        // Clearing the flag allows one more server request for this new connection attempt.
        this.bindRequested = false
        connectBluetooth()
        startConnStatusTask()
        refreshBindLayout()
    }

    private fun requestBindBefore() {
        val userId = SpUtils.getString(this, "USERUID")
        val url = ServerConfig.getServerPath("bind/bind/bindBefore", 0)
        val params = HashMap<String, String>()
        params["userId"] = userId
        params["sceneName"] = deviceScene
        params["logoName"] = "smallImg"
        params["deviceName"] = deviceName
        params["timeZome"] = timeZone
        OkHttp3Utils.getInstance()
            .postSigned(url, params, object : JsonCallback<BindBeforeBean>() {
                // A network failure is shown the same way as a rejected request: as a bind
                // failure.
                override fun onError(call: Call, e: IOException) {
                    dismissLoading()
                    showBindError(-3)
                }

                override fun onSuccess(bean: BindBeforeBean?) {
                    if (bean == null) {
                        ToastUtil.showDefault(
                            mContext,
                            getString(R.string.failed_to_get_data)
                        )
                        showBindError(-3)
                        return
                    }
                    // A status of 1 carries the data to send to the device. 0 shows the server
                    // message and is shown as a bind failure (-3), and 500713 hands off to
                    // Router.jumpToLogin. Any other code is shown as a bind failure (-3). A null
                    // bean shows a toast and a bind failure and leaves loading visible.
                    if (500713 == bean.is_success) {
                        dismissLoading()
                        Router.jumpToLogin(mContext, true, true)
                    } else if (bean.is_success == 0) {
                        dismissLoading()
                        ToastUtil.showDefault(mContext, bean.message)
                        showBindError(-3)
                    } else if (1 == bean.is_success) {
                        sendWifiConfig(bean.data)
                    } else {
                        dismissLoading()
                        showBindError(-3)
                    }
                }
            })
    }

    /**
     * 刷新绑定布局
     */
    fun refreshBindLayout() {
        // Resets all four steps to running spinners with only the first row visible, clears any
        // result or failure layout and restarts the progress ring.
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
        failedLayout?.visibility = View.GONE

        // Device types not listed here get an empty title.
        bindTitleTv?.text = if (deviceType == 37) {
            getString(R.string.device_baby4_bind)
        } else if (deviceType == 202) {
            getString(R.string.device_smart_frame_bind)
        } else if (deviceType == 31) {
            getString(R.string.device_2plus_bind)
        } else if (deviceType == 32) {
            getString(R.string.device_pro_bind)
        } else if (deviceType == 33) {
            getString(R.string.device_baby3_bind)
        } else if (deviceType == 34) {
            getString(R.string.device_2new_bind)
        } else {
            ""
        }

        startProgressJob()
    }

    /**
     * 设置选中图标图标
     */
    private fun setCheckIcon(image: View?, success: Boolean) {
        if (image == null) return
        // A density of 0 asks Resources for the drawable at the density of the current
        // configuration.
        image.background = resources.getDrawableForDensity(
            if (success) R.drawable.check_success else R.drawable.check_failed, 0, null
        )
    }

    private fun playPagAnimation(imageView: PAGImageView, path: String) {
        imageView.setPath(path)
        imageView.repeatCount = -1
        imageView.play()
    }

    /**
     * 发送Wi-Fi配置信息到设备
     * @param dataBlue 服务端返回的绑定数据
     */
    fun sendWifiConfig(dataBlue: String?) {
        // Commas separate the payload fields, so every comma in the name or password becomes the
        // literal text \x2c; for example, "a,b" is sent as "a\x2cb". The fields themselves are
        // changed, so a second call finds no commas left to replace.
        wifiName = wifiName.replace(",", "\\x2c")
        wifiPwd = wifiPwd.replace(",", "\\x2c")
        val formatUtcOffset = TimeZoneFormatter.formatUtcOffset(timeZone)
        // Field order is: fixed prefix, name, password, UTC offset, server bind data; a null
        // dataBlue becomes the text "null".
        val rawValue =
            "BABYPRO_CN," + wifiName + "," + wifiPwd + "," + formatUtcOffset + "," + dataBlue
        // The encoded text is trimmed and stripped of line breaks, so the device receives one
        // continuous string.
        val data: String = B64Codec.encodeSafe(rawValue).trim().replace("\n", "")
        BluetoothHelper.getInstance().writeData(data.toByteArray())
        // Step 2 is marked done as soon as the write is issued; the device's progress comes back
        // through onDataReceived.
        showBindStep(2, true)
    }

    fun handleBindStatus(bindStatus: Int) {
        // Negative statuses are error codes; for example, -1 marks the Wi-Fi connect step as
        // failed. Status 1 and any value above 4 are ignored.
        if (bindStatus < 0) {
            showBindError(bindStatus)
        } else if (bindStatus == BIND_STATUS_PROGRESS) {
            // Statuses 0, 2 and 3 raise progress just past the matching wait in startProgressJob
            // and leave a higher value alone; for example, status 2 with progress at 20 sets it to
            // 31.
            if (progress <= 15f) progress = 16f
            if (!bindRequested) {
                requestBindBefore()
                this@BlueBindingActivity.bindRequested = true
            }
        } else if (bindStatus == BIND_STATUS_APP_BIND_WAIT) {
            if (progress <= 30f) progress = 31f
        } else if (bindStatus == BIND_STATUS_BIND_WAIT) {
            if (progress <= 45f) progress = 46f
            showBindStep(3, true)
        } else if (bindStatus == BIND_STATUS_BIND_SUCCESS) {
            // Success stops the ring, fills it to 60 (100%) and marks both steps 3 and 4, so step
            // 3 shows as done even if status 3 never arrived.
            stopProgressJob()
            progress = 60f
            showBindStep(3, true)
            showBindStep(4, true)
            updateConnectProgress()
        }
    }

    /**
     * 连接蓝牙设备
     */
    private fun connectBluetooth() {
        // With no device, the failure shows after two seconds, while the 60-second timer started
        // in onResume keeps running.
        if (bluetoothDevice == null) {
            lifecycleScope.launch(Dispatchers.Main) {
                delay(2.seconds)
                showBluetoothConnectResult(false)
            }
            return
        }
        connected = false
        val helper = BluetoothHelper.getInstance().setListener(object : BluetoothHelper.BluetoothListener {
            override fun onDeviceFound(device: ScanResult) {}
            override fun onEnableResult(success: Boolean) {
                // The timeout stops on any enable result; a failure after step 4 is ignored, so a
                // late Bluetooth drop does not overwrite a finished bind.
                stopConnStatusTask()
                if (success) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        showBluetoothConnectResult(true)
                        // Device data is ignored until this two-second delay ends.
                        delay(2.seconds)
                        connected = true
                    }
                } else if (bindStep < 4) {
                    showBluetoothConnectResult(false)
                }
            }

            // Any error code from the helper is shown as a Bluetooth failure, whatever the current
            // step.
            override fun onError(code: Int) {
                showBluetoothConnectResult(false)
            }

            override fun onDataReceived(data: ByteArray) {
                if (!connected) return
                // Payloads that are not JSON, or that lack bind_status, are dropped; for example,
                // {"bind_status":3} marks the Wi-Fi connect step done.
                val bindData = String(data)
                if (JsonUtil.isJsonString(bindData)) {
                    val obj = JSONObject(bindData)
                    if (!obj.has("bind_status")) return
                    val bindStatus = obj.getInt("bind_status")
                    handleBindStatus(bindStatus)
                }
            }

            override fun onWriteReady() {
                // Write readiness counts as status 0, which triggers the single server request for
                // this connection.
                lifecycleScope.launch(Dispatchers.Main) {
                    handleBindStatus(BIND_STATUS_PROGRESS)
                }
            }
        }).attachActivity(this)
        helper.connect(bluetoothDevice!!)
    }

    /**
     * Opens the main screen with action "refresh" and then closes this screen through
     * ActivityNavigator.
     */
    private fun navigateToMain() {
        val bundle = Bundle()
        bundle.putString("action", "refresh")
        ARouter.getInstance().build("/app/MainActivity").with(bundle).navigation()
        ActivityNavigator.close(this)
    }
}
