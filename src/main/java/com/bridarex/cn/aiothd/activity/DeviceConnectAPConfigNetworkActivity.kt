/*
 * Pairs a "SCREEN" device by joining its own Wi‑Fi hotspot and shows the progress as an animated
 * percentage. In auto mode the flow runs through checkWifiAndScan, startWifiConnect and bindBefore
 * to encodeBindInfo. Scan results are narrowed to "Baby screen" hotspots, and the strongest one is
 * joined. Once connected, bindDeviceByAp starts startWaitThread, which posts bindScreen about
 * every 2 s while isActive is true. A successful bind stops that loop and polls requestDeviceInfo
 * until the device reports "on". updateStatus turns each stage into step boxes, a progress
 * animation and a one‑minute failure timer, and progress reaching 100 opens the main screen and
 * finishes all activities.
 */
package com.bridarex.cn.aiothd.activity

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.Space
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import app.config.ServerConfig
import app.permission.PermissionHelper
import com.blankj.utilcode.util.SpanUtils
import com.gyf.immersionbar.ImmersionBar
import com.google.gson.Gson
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.filter.B64Codec
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.TimeZoneFormatter
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.ScreenBindBean
import com.bridarex.cn.aiothd.bean.ScreenConnectBean
import com.bridarex.reminder.bean.BindBeforBean
import com.bridarex.reminder.bean.ReminderDeviceInfoResBean
import wifi.WifiConnectHelper
import wifi.WifiStateUtil
import listener.WifiConnectListener
import router.RouteManager
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.TimeZone
import okhttp3.Call
import dialog.DialogActionListener

/**
 * Holds the pairing state that the network callbacks, the bind thread and the UI share; initData
 * fills the fields from the launching intent's extras.
 */
class DeviceConnectAPConfigNetworkActivity : BaseActivity2() {
    companion object Launcher {
        private val TAG: String = DeviceConnectAPConfigNetworkActivity::class.java.simpleName

        fun start(
            context: Context?,
            wifiName: String?,
            wifiPW: String?,
            deviceName: String?,
            sceneName: String?,
            flagAround: String?,
            bindInfo: String?,
            bindKey: String?
        ) {
            // These keys must match the ones initData reads. "smallImg" is not put here, so
            // smallImage reads as "". isAutoConnectWifi is false, so an activity opened through
            // start skips scanning and goes straight to startBind(false).
            val bundle = Bundle().apply {
                putString("wifiName", wifiName)
                putString("wifiPW", wifiPW)
                putString("deviceName", deviceName)
                putString("sceneName", sceneName)
                putString("FLAG_AROUT", flagAround)
                putString("bindInfo", bindInfo)
                putString("bindKey", bindKey)
                putBoolean("isAutoConnectWifi", false)
            }
            ActivityNavigator.startWithContext(context, DeviceConnectAPConfigNetworkActivity::class.java, bundle)
        }
    }

    private var wifiName: String? = null
    private var wifiPassword: String? = null
    private var deviceName: String? = null
    private var sceneName: String? = null
    private var flagAround: String? = null
    private var smallImage: String? = null
    private var timeZone: String? = null
    /**
     * Stays true when the extras lack "isAutoConnectWifi", and in that case initData takes the
     * scan-and-connect path.
     */
    private var autoConnectWifi = true
    private var bindInfo: String? = ""
    private var bindKey: String? = ""

    /**
     * Guards the startWaitThread loop. It is cleared by finish and by a successful bindScreen
     * response, and the loop stops at its next check.
     */
    private var isActive = true

    //连接wifi
    private var bindDeviceByAp: Boolean = false
    /**
     * A new helper is created on each startWifiConnect call; onStop stops it and onDestroy
     * releases it.
     */
    private var wifiConnectHelper: WifiConnectHelper? = null
    private var wifiManager: WifiManager? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_device_connect_ap_config_network
    }

    /**
     * Every string extra defaults to "" when its key is missing. The time zone id is captured
     * here, before any bind request, because bindBefore dereferences it with !!.
     */
    override fun initData() {
        super.initData()
        intent.extras?.let { bundle ->
            wifiName = bundle.getString("wifiName", "")
            wifiPassword = bundle.getString("wifiPW", "")
            deviceName = bundle.getString("deviceName", "")
            sceneName = bundle.getString("sceneName", "")
            flagAround = bundle.getString("FLAG_AROUT", "")
            smallImage = bundle.getString("smallImg", "")
            bindInfo = bundle.getString("bindInfo", "")
            bindKey = bundle.getString("bindKey", "")
            autoConnectWifi = bundle.getBoolean("isAutoConnectWifi", true)
        }

        // For SCREEN devices the QR-code and AP alternatives are hidden, and the connection link
        // and screen retry button are shown instead.
        if ("SCREEN" == flagAround) {
            nextQrCodeView.visibility = View.GONE
            verticalSpace.visibility = View.GONE
            tryAgainView.visibility = View.GONE
            nextApView.visibility = View.GONE

            connectionView.visibility = View.VISIBLE
            tryAgainScreenView.visibility = View.VISIBLE
        }
        // This stores an id such as "Asia/Shanghai". bindBefore and bindScreen send it as is, and
        // encodeBindInfo turns it into a UTC offset.
        timeZone = TimeZone.getDefault().id
        if (autoConnectWifi) {
            checkWifiAndScan()
        } else {
            startBind(false)
        }
    }

    /**
     * Registered in initView_bk. Returning from the Wi‑Fi settings screen calls startWifiConnect
     * whatever the result code is.
     */
    private var settingsLauncher: ActivityResultLauncher<Intent>? = null

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).navigationBarColor(R.color.color_F7)
            .navigationBarDarkIcon(true).statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true).init()
    }

    /**
     * Clearing isActive before finishing lets a running bindScreen loop end on its next pass.
     */
    override fun finish() {
        isActive = false
        super.finish()
    }

    /**
     * Set only when bindScreen gets a successful response, then used for device-info polling.
     */
    private var deviceId: String? = null

    /**
     * When Wi‑Fi is off, a dialog offers the system Wi‑Fi settings. Returning from there continues
     * through settingsLauncher into startWifiConnect. Cancel only dismisses the dialog, so the
     * flow stays stopped until the user acts again.
     */
    fun checkWifiAndScan() {
        // 检查WLAN是否开启
        if (!isWifiEnabled()) {
            CommonDialog.getOrCreate(this)
                .setContentAndColor("手机WLAN权限关闭，无法发现WLAN设备", resources.getColor(R.color.basis_black, null))
                .setCancelTextAndColor("取消", resources.getColor(R.color.basis_gray, null))
                .setConfirmTextAndColor("设置", resources.getColor(R.color.app_color, null)).setListener(object : DialogActionListener {
                    override fun onConfirm(dialog: Dialog) {
                        dialog.dismiss()
                        settingsLauncher?.launch(Intent(Settings.ACTION_WIFI_SETTINGS))
                    }

                    override fun onCancel(dialog: Dialog) {
                        dialog.dismiss()
                    }

                }).show()
        } else {
            startWifiConnect()
        }
    }

    /**
     * 返回键
     */
    private fun onBackClicked(v: View) {
        finish()
    }

    /**
     * All views below are bound in initView_bk, and touching them before that throws.
     */
    private lateinit var connectProgressBar: CricleProgressBarTextView
    private lateinit var connectProgressText: TextView

    private lateinit var connectingLayout: ConstraintLayout
    private lateinit var connectFailLayout: ConstraintLayout

    private lateinit var stepFindDeviceBox: CheckBox
    private lateinit var stepInitDeviceBox: CheckBox

    private lateinit var nextQrCodeView: TextView
    private lateinit var verticalSpace: Space

    private lateinit var connectFailCheckView: TextView
    private lateinit var tryAgainScreenView: TextView
    private lateinit var tryAgainView: TextView
    private lateinit var connectionView: TextView
    private lateinit var nextApView: TextView

    /**
     * The settings launcher is registered here because AndroidX requires registerForActivityResult
     * to be called before the activity reaches STARTED.
     */
    override fun initView_bk() {
        super.initView_bk()
        settingsLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                startWifiConnect()
            }

        wifiManager =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?

        //标题
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        // The title's back arrow simply finishes, which also stops the bind loop through isActive.
        titleLayout.setOnLeftViewClickListener { v -> onBackClicked(v) }

        connectProgressBar = findViewById(R.id.connectProgressBar)
        connectProgressText = findViewById(R.id.connectProgressTv)

        connectingLayout = findViewById(R.id.layout_connecting)
        connectFailLayout = findViewById(R.id.layout_connect_fail)

        stepFindDeviceBox = findViewById(R.id.cb_step_find_device)
        stepInitDeviceBox = findViewById(R.id.cb_step_init_device)

        nextQrCodeView = findViewById(R.id.tv_next_qrcode)
        verticalSpace = findViewById(R.id.vertical_space)

        connectFailCheckView = findViewById(R.id.tv_ap_connect_fail_check)
        tryAgainScreenView = findViewById(R.id.tryAgainScreen)
        tryAgainView = findViewById(R.id.tv_try_again)
        connectionView = findViewById(R.id.connectionTv)
        nextApView = findViewById(R.id.tv_next_ap)

        // The OR keeps the existing paint flags and adds an underline, so these views look like
        // links.
        tryAgainView.paint.flags = tryAgainView.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        connectionView.paint.flags = connectionView.paint.flags or Paint.UNDERLINE_TEXT_FLAG

        // Clicks on these ids are handled by onClick.
        addClickListeners(R.id.tv_try_again, R.id.tv_next_ap, R.id.tv_next_qrcode, R.id.connectionTv, R.id.tryAgainScreen)
    }

    /**
     * Arms the one-shot bind flag, then checks the current SSID through requestWifiPermission and
     * restarts the progress at stage 1.
     */
    private fun onTryAgain() {
        bindDeviceByAp = true
        requestWifiPermission()
        updateStatus(1)
    }

    /**
     * Builds the bind request, serializes it with Gson and encodes it with B64Codec. It then posts
     * the result as the single form field "data" to bindBabyScreen. startWaitThread calls this
     * repeatedly, so it runs once per loop pass.
     */
    private fun bindScreen() {
        val screenBindBean = ScreenBindBean().apply {
            deviceType = 6
            cmd = "config_net"
            area = "CN"
            bindKey = this@DeviceConnectAPConfigNetworkActivity.bindKey
            ssid = wifiName
            passWD = wifiPassword
            userAccount = SpUtils.getString(mActivity, "PHONE")
            userID = SpUtils.getString(mActivity, "USERUID")
            timeZone = this@DeviceConnectAPConfigNetworkActivity.timeZone
            timestamp = System.currentTimeMillis().toString()
        }

        val data = B64Codec.encodeSafe(
            Gson().toJson(screenBindBean)
        )
        // Removes line breaks so the encoded payload travels as one unbroken form value.
        val encode = data.trim().replace("\n", "")
        val map: HashMap<String, String> = HashMap()
        map["data"] = encode

        // The endpoint path is appended to the base address that ServerConfig.host returns.
        val url = ServerConfig.host("http://10.10.10.10:8000/") + "api/v1/bindBabyScreen"
        val okHttp3Utils = OkHttp3Utils.getInstance()
        okHttp3Utils.postAsync(url, map, object : JsonCallback<ScreenConnectBean>() {
            // Errors are ignored here; while isActive stays true, the loop posts again about 2 s
            // later.
            override fun onError(call: Call?, e: IOException?) {
            }

            // Only is_success 1 with state "1" and a deviceID longer than one character counts as
            // bound. Any other reply leaves the loop retrying. On success, isActive is cleared to
            // stop the loop, stage 3 starts a 20 s climb to 100, and device-info polling begins.
            override fun onSuccess(bean: ScreenConnectBean?) {
                if (bean != null && bean.is_success == 1) {
                    if ("1" == bean.state && bean.deviceID.length > 1) {
                        deviceId = bean.deviceID
                        WifiStateUtil.onBindSuccess()
                        updateStatus(3)

                        isActive = false
                        requestDeviceInfo(deviceId)
                    }
                }
            }
        })
    }

    /**
     * Sends a signed request carrying the user id, scene, logo, device name and time zone; ssid
     * and pwd are not sent, only passed on. On is_success 1, the returned data becomes the bind
     * key for encodeBindInfo. 500713 sends the user to login, 0 shows the server message, and any
     * other code goes to showErrorCode.
     */
    private fun bindBefore(ssid: String, pwd: String?, deviceName: String, sceneName: String, logoName: String) {
        val url = ServerConfig.getServerPath("bind/bind/bindBefore", 0)
        val params = HashMap<String, String>()
        params["userId"] = SpUtils.getString(mActivity, "USERUID")
        params["sceneName"] = sceneName
        params["logoName"] = logoName
        params["deviceName"] = deviceName
        // initData has already set timeZone, so the !! holds on this path.
        params["timeZome"] = timeZone!!
        val okHttp3Utils = OkHttp3Utils.getInstance()
        okHttp3Utils.postSigned(url, params, object : JsonCallback<BindBeforBean>() {
            override fun onError(call: Call?, e: IOException?) {
                dismissLoading()
            }

            override fun onSuccess(bean: BindBeforBean?) {
                dismissLoading()
                if (bean == null) {
                    ToastUtil.showCenter(
                        mActivity,
                        resources.getString(R.string.failed_to_get_data)
                    )
                } else {
                    if (500713 == bean.is_success) {
                        Router.jumpToLogin(mActivity, true, true)
                    } else if (bean.is_success == 0) {
                        ToastUtil.showBottom2(mActivity, bean.getMessage())
                    } else if (1 == bean.is_success) {
                        encodeBindInfo(ssid, pwd, bean.data)
                    } else {
                        ToastUtil.showErrorCode(mActivity, bean.is_success)
                    }

                }
            }
        })
    }

    /**
     * Joins area, SSID, password, UTC offset and bind key with commas. Commas inside the SSID
     * become \x2c so they cannot split fields; for example "a,b" becomes "a\x2cb". The string is
     * then Base64-encoded and its characters reversed. The result is kept in bindInfo and
     * forwarded to the QR-code screen, and the flow continues into requestWifiPermission.
     */
    private fun encodeBindInfo(ssid: String, pwd: String?, bindKey: String?) {
        val timeZoneStr = TimeZoneFormatter.formatUtcOffset(timeZone)
        val area = if ("SCREEN" == flagAround) flagAround else flagAround
        val encodeStr = "$area,${ssid.replace(",", "\\x2c")},$pwd,$timeZoneStr,$bindKey"
        val chars = B64Codec.encodeSafe(encodeStr).toCharArray()
        // 字符倒序拼接
        val builder = StringBuilder()
        // Walks from the last index to 0, so "QUJD" becomes "DJUQ".
        for (i in chars.size - 1 downTo 0) {
            builder.append(chars[i])
        }
        // Line breaks are stripped after reversal, so any the encoder emitted do not end up in the
        // stored value.
        bindInfo = builder.toString().replace("\n", "")
        requestWifiPermission()
    }

    /**
     * Resets the navigation guard so a new run can reach the main screen again. Connection
     * callbacks are accepted only for the helper's target network. Scan results flow into
     * onScanResults.
     */
    private fun startWifiConnect() {
        isNavigatedToMain = false
        wifiConnectHelper = WifiConnectHelper(mActivity, object : WifiConnectListener {
            override fun onWifiConnected(info: WifiInfo) {
                if (wifiConnectHelper!!.isTargetWifi(info)) {
                    Log.d(TAG, "--------------- 已连上wifi：" + info.ssid)
                    // After the 1.2 s wait, bindDeviceByAp runs off the main thread; it only
                    // proceeds if the bind flag is armed.
                    lifecycleScope.launch(Dispatchers.IO) {
                        delay(1200.milliseconds)
                        bindDeviceByAp()
                    }
                } else {
                    Log.d(TAG, "-------------- wifi 连接失败，当前已连接的wifi：" + info.ssid)
                }
            }

            override fun onScanResult(scanResults: List<ScanResult?>?, bestRssi: Boolean) {
                onScanResults(scanResults)
            }

            override fun onScanFailed() {
                Log.d(TAG, "----onScanRsFailed--")
            }

        })

        //自动连接设备wifi
        if (autoConnectWifi) {
            // Auto mode arms the bind flag and fetches the bind key first. The !! calls rely on
            // initData having read the extras.
            bindDeviceByAp = true
            val name = wifiName!!
            val pw = wifiPassword
            val deviceName = deviceName!!
            val sceneName = sceneName!!
            val smallImage = smallImage!!
            bindBefore(name, pw, deviceName, sceneName, smallImage)
            updateStatus(1)
        } else {
            startBind(false)
        }

    }

    /**
     * progress is the percentage currently shown, written by the animator. requestDeviceInfo reads
     * it to stop polling at 100.
     */
    private var progress = 0
    private var progressAnimator: ValueAnimator? = null
    /**
     * job is the pending one-minute failure timer. isNavigatedToMain makes sure the jump to the
     * main screen happens once per run.
     */
    private var job: Job? = null
    private var isNavigatedToMain = false

    /**
     * Runs on Main, so the IO coroutines and the bind thread can call it. 1 resets to 0 and
     * animates to 30 over 3 s. 2 animates to 50 over 0.8 s. 3, 5 and 19 animate to 100 over 20 s,
     * 0 s and 30 s. 4 shows the failure view. Any other value does nothing.
     */
    @SuppressLint("SetTextI18n")
    private fun updateStatus(status: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            when (status) {
                1 -> { //连接设备中
                    setStepStateView(0)
                    progress = 0
                    animateProgress(progress, 30, 3000)

                    // Cancelling before replacing means only the latest stage's timer can report
                    // failure. The timer is a child of a lifecycleScope coroutine, so it also ends
                    // with the activity.
                    job?.cancel()
                    job = launch {
                        delay(1.minutes)
                        // If no stage 3 or 5 arrives within a minute, the failure view replaces
                        // the progress screen.
                        updateStatus(4)
                    }
                }

                2 -> { //找到设备，连接网关中
                    setStepStateView(1)
                    animateProgress(progress, 50, 800)

                    job?.cancel()
                    job = launch {
                        delay(1.minutes)
                        updateStatus(4)
                    }
                }

                3 -> { //网关连接设备，初始化设备
                    setStepStateView(2)
                    animateProgress(progress, 100, 20000)
                    job?.cancel()
                }

                4 -> { //设置失败
                    showConnectFailView()
                }

                5 -> { //设置成功
                    setStepStateView(2)
                    // A zero duration jumps straight to 100, which triggers navigation in the
                    // update listener.
                    animateProgress(progress, 100, 0)
                    job?.cancel()
                }

                19 -> {
                    setStepStateView(2)
                    animateProgress(progress, 100, 30000)
                    job?.cancel()
                }
            }
        }
    }

    /**
     * Location permission is required to read the connected SSID. The system reports the SSID
     * wrapped in quotes, so the substring strips them; for example "\"Baby screen 1\"" becomes
     * "Baby screen 1". On the device hotspot, binding starts at stage 2; otherwise the helper
     * retries joining. A denied permission does nothing.
     */
    private fun requestWifiPermission() {
        PermissionHelper.requestLocation(this) { allGranted ->
            if (allGranted) {
                val info = wifiManager!!.getConnectionInfo()
                val ssid = info.ssid.substring(1, info.ssid.length - 1)
                if (ssid.contains("Baby screen")) {
                    updateStatus(2)
                    bindDeviceByAp()
                } else {
                    //不存在，再次进入绑定流程
                    wifiConnectHelper?.retry()
                }
            }
        }
    }


    /**
     * With no WifiManager available, Wi‑Fi is treated as off, which leads to the settings dialog.
     */
    private fun isWifiEnabled(): Boolean {
        wifiManager?.let {
            return it.isWifiEnabled
        }
        return false
    }

    /**
     * Hands the whole scan list and the chosen SSID to the helper, with a fixed password string.
     */
    private fun autoConnect(scanResults: List<ScanResult?>?, newWifi: ScanResult) {
        val ssid = newWifi.SSID
        val capabilities = newWifi.capabilities

        Log.d(TAG, "自动连接设备wifi：wifiName = $ssid 加密方式 = $capabilities")

        wifiConnectHelper?.connect(scanResults, ssid, "12345678", false)
    }

    /**
     * Each call starts a fresh thread that posts bindScreen, sleeps 2 s and then calls this method
     * again. The result is a chain of short-lived threads, one request about every 2 s. The chain
     * ends when isActive is false at entry.
     */
    private fun startWaitThread() {
        if (!isActive) {
            return
        }
        val thread: Thread = object : Thread() {
            override fun run() {
                super.run()
                // isActive is checked again because a success or finish can clear it between
                // thread creation and run.
                if (isActive) {
                    bindScreen()
                }

                try {
                    sleep(2000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                startWaitThread()
            }
        }
        thread.start()
    }

    /**
     * 过滤wifi
     */
    private fun filterWifi(scanResults: List<ScanResult?>, flagAround: String?): MutableList<ScanResult?> {
        val tmpLis: MutableList<ScanResult?> = ArrayList()
        for (i in scanResults.indices) {
            val scanResult = scanResults[i]
            if ("SCREEN" == flagAround) {
                if (scanResult!!.SSID.startsWith("Baby screen")) {
                    tmpLis.add(scanResult)
                }
            }
        }

        // 按信号强度从高到低排序
        val newScanResults: MutableList<ScanResult?> = ArrayList(tmpLis)
        Collections.sort(
            newScanResults
        ) { x: ScanResult?, y: ScanResult? -> compareByLevel(x, y) }
        return newScanResults
    }


    /**
     * 按wifi信号强度排序
     */
    private fun compareByLevel(x: ScanResult?, y: ScanResult?): Int {
        return y!!.level - x!!.level
    }

    @SuppressLint("StringFormatInvalid")
    private fun setStepStateView(step: Int) {
        connectingLayout.visibility = View.VISIBLE
        connectFailLayout.visibility = View.GONE

        when (step) {
            0 -> {
                stepFindDeviceBox.isChecked = false
                stepInitDeviceBox.isChecked = false
            }

            1 -> {
                stepFindDeviceBox.isChecked = true
                stepInitDeviceBox.isChecked = false
            }

            2 -> {
                stepFindDeviceBox.isChecked = true
                stepInitDeviceBox.isChecked = true
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showConnectFailView() {
        connectingLayout.visibility = View.GONE
        connectFailLayout.visibility = View.VISIBLE
        if ("SCREEN" == flagAround) {
            SpanUtils.with(connectFailCheckView)
                .append(resources.getString(R.string.ap_connect_fail_check1)).appendLine()
                .append(resources.getString(R.string.ap_connect_fail_check2)).appendLine()
                .append(resources.getString(R.string.ap_connect_fail_check3)).create()
        } else {
            SpanUtils.with(connectFailCheckView)
                .append(resources.getString(R.string.ap_connect_fail_check1)).appendLine()
                .append(resources.getString(R.string.ap_connect_fail_check2)).appendLine()
                .append(resources.getString(R.string.ap_connect_fail_check3)).appendLine()
                .append(resources.getString(R.string.ap_connect_fail_check4)).create()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun animateProgress(start: Int, end: Int, duration: Long) {
        progressAnimator?.pause()
        progressAnimator = ValueAnimator.ofInt(start, end).apply {
            this.repeatCount = 0
            this.repeatMode = ValueAnimator.RESTART
            this.duration = duration
            addUpdateListener { animation ->
                progress = animation.animatedValue as Int
                connectProgressBar.setProgressNum(progress)

                SpanUtils.with(connectProgressText)
                    .append(progress.toString())
                    .setFontSize(ScreenUtils.spToPx(this@DeviceConnectAPConfigNetworkActivity, 50f))
                    .append("%")
                    .setFontSize(ScreenUtils.spToPx(this@DeviceConnectAPConfigNetworkActivity, 20f))
                    .create()

                // These are exact matches on the animated integer, so they fire only on frames
                // that land on those values. updateStatus also sets the boxes when each stage
                // starts.
                if (progress == 31) {
                    setStepStateView(1)
                }
                if (progress == 51) {
                    setStepStateView(2)
                }
                // The guard stops the later frames at 100 from repeating the navigation and
                // finishAll.
                if (progress == 100 && !isNavigatedToMain) {
                    isNavigatedToMain = true
                    val bundle = Bundle()
                    bundle.putString("action", "refresh")
                    RouteManager.getInstance().build("/app/MainActivity").with(bundle).navigation()

                    ActivityNavigator.finishAll(mActivity)
                }
            }
            start()
        }
    }

    /**
     * Arms the bind flag and starts the delayed bind loop at once. A retry shows stage 1, and a
     * first entry shows stage 2.
     */
    private fun startBind(isTryAgain: Boolean) {
        bindDeviceByAp = true
        bindDeviceByAp()

        if (isTryAgain) {
            updateStatus(1)
        } else {
            updateStatus(2)
        }
    }

    /**
     * Works as a one-shot latch. Consuming the flag means that repeated triggers before it is
     * armed again launch only one attempt. That attempt waits 2 s on IO and then starts the SCREEN
     * bind loop.
     */
    private fun bindDeviceByAp() {
        if (!bindDeviceByAp) {
            return
        }
        bindDeviceByAp = false
        lifecycleScope.launch(Dispatchers.IO) {
            delay(2.seconds)
            retryScreenBind()
        }
    }

    /**
     * Only the SCREEN flow has a bind loop; other flags do nothing here.
     */
    private fun retryScreenBind() {
        if ("SCREEN" == flagAround) {
            startWaitThread()
        }
    }

    /**
     * On grant, moves to stage 2 and joins the chosen hotspot; a denied permission leaves the scan
     * result unused.
     */
    fun requestScanPermission(scanResults: List<ScanResult?>, newWifi: ScanResult) {
        PermissionHelper.requestLocation(this) { allGranted ->
            if (allGranted) {
                updateStatus(2)
                autoConnect(scanResults, newWifi)
            }
        }
    }

    /**
     * Takes the strongest matching hotspot. It is skipped while WifiStateUtil reports a connection
     * in progress, so repeated scans do not restart an ongoing join.
     */
    private fun onScanResults(scanResults: List<ScanResult?>?) {
        scanResults?.let {
            if (it.isNotEmpty()) {
                //过滤wifi
                val newWifiList = filterWifi(it, flagAround)
                if (newWifiList.isNotEmpty()) {
                    val newWifi = newWifiList[0]!!
                    val name = newWifi.SSID
                    Log.d(TAG, "--------------- 找到目标wifi = $name")
                    if (!WifiStateUtil.isConnecting()) {
                        requestScanPermission(it, newWifiList[0]!!)
                    }
                }
            }
        }

    }

    /**
     * deviceId is added only when non-empty. An error, or any state other than "on", sends the
     * request again at once while progress is below 100. "on" moves to stage 5, which completes
     * the bar. A null bean or data, or any is_success other than 1, ends the polling.
     */
    private fun requestDeviceInfo(deviceId: String?) {
        val url = ServerConfig.getServerPath("message/getDeviceInfo", 259)
        val params = HashMap<String, String?>()
        if (deviceId?.isNotEmpty() ?: false) {
            params["deviceId"] = deviceId
        }
        OkHttp3Utils.getInstance().postSigned(
            url, params, object : JsonCallback<ReminderDeviceInfoResBean>() {
                override fun onError(call: Call?, e: IOException) {
                    // Stage 3 reaches 100 within 20 s, which bounds how long failed requests keep
                    // repeating.
                    if (progress < 100) {
                        requestDeviceInfo(deviceId)
                    }
                    Log.d(TAG, "Error:$e")
                }

                override fun onSuccess(bean: ReminderDeviceInfoResBean?) {
                    if (bean == null || bean.data == null) return
                    if (1 == bean.is_success) {
                        val deviceInfoBean = bean.data
                        if ("on" == deviceInfoBean?.deviceState) {
                            updateStatus(5)
                        } else {
                            if (progress < 100) {
                                requestDeviceInfo(deviceId)
                            }
                        }
                    }
                }
            })
    }

    /**
     * The AP and QR-code routes both drop the current network first, then open their screens with
     * the same pairing data. The QR route also passes bindInfo. The screen retry button restarts
     * binding through startBind(true).
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.tv_try_again) {
            onTryAgain()
        } else if (id == R.id.tv_next_ap || id == R.id.connectionTv) { //您可以通过AP热点连接配置设备
            val wifiInfo = wifiManager!!.connectionInfo
            wifiInfo?.let {
                // Disabling the joined network keeps the phone from staying on it when the next
                // screen takes over.
                wifiManager!!.disableNetwork(it.networkId)
            }
            DeviceConnectAPWifiActivity.start(mActivity, wifiName, wifiPassword, deviceName, sceneName, flagAround, smallImage)
        } else if (id == R.id.tv_next_qrcode) { //您可以通过二维码来绑定设备
            val wifiInfo = wifiManager!!.connectionInfo
            wifiInfo?.let {
                wifiManager!!.disableNetwork(it.networkId)
            }
            val bundle = Bundle()
            bundle.putString("wifiName", wifiName)
            bundle.putString("wifiPW", wifiPassword)
            bundle.putString("deviceName", deviceName)
            bundle.putString("sceneName", sceneName)
            bundle.putString("FLAG_AROUT", flagAround)
            bundle.putString("smallImg", smallImage)
            bundle.putString("bindInfo", bindInfo)
            ActivityNavigator.start(this, ConfigQrCodeNewActivity::class.java, bundle)
        } else if (id == R.id.tryAgainScreen) {
            startBind(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing here complements the stop in onStop and ends the helper's work with the
        // activity.
        wifiConnectHelper?.release()
    }

    override fun onStop() {
        super.onStop()
        wifiConnectHelper?.stop()
    }

}
