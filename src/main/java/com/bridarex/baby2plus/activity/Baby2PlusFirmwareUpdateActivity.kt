/*
 * Shows the camera firmware version held in Baby2PlusApp.data, offers an update or beta download,
 * and drives the upgrade. On start it splits the device VER into version and buildVersion and asks
 * the OTA server for the latest release. If the device already runs that release, it asks for a
 * newer alpha build. An upgrade sends an UPGRADE_FIRMWARE command through TencentIOT, then polls
 * the server for the result from a TencentTimer. The idle, progress, navigateToMain and
 * betaResultReceived fields are shared by the button handlers, the network callbacks and both
 * main-looper handlers, and they decide input blocking and where leaving the screen goes.
 */
package com.bridarex.baby2plus.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.FirmwareAlphaVersionBean
import com.bridarex.baselib.bean.FirmwareVersionBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer

import java.io.IOException

import okhttp3.Call

import app.config.ServerConfig

/**
 * The view fields are bound in onLayoutInit and then dereferenced with !! in onPostInit, the
 * display methods and the handlers, so the binding must happen before any of those run.
 */
class Baby2PlusFirmwareUpdateActivity : BaseActivity2() {

    companion object

    /**
     * Set only by handleBackPress, which moves it forward at most once per 5000 ms.
     */
    private var lastBackPressTime: Long = 0
    private var camera: IOTCamera? = null
    private var titleLayout: TitleLayout? = null
    /**
     * The part of VER after its last "/", or all of VER when there is no "/"; for VER "1024/1023"
     * this is "1023" and buildVersion is "1024".
     */
    private var version: String? = null
    private var deviceId: String = ""
    /**
     * Numeric text cut from the alpha package name returned by the server, between its first "."
     * and ".zip".
     */
    private var alphaVersion: String? = null
    private var alphaVersionContent: String? = null
    private var buildVersion: String = ""
    private var getBetaButton: TextView? = null
    private var updateButton: Button? = null
    private var versionInfoView: TextView? = null
    private var logoView: AppCompatImageView? = null
    private var handler: Handler? = null
    /**
     * False from startUpgrade until a success or failure result; while false, back keys and
     * touch-downs are swallowed and the title's back button does nothing.
     */
    private var idle: Boolean = true
    /**
     * Grows by 10 on each timer tick once polling starts; checkUpgradeResult treats 210 or more as
     * a timeout.
     */
    private var progress = 0
    /**
     * When true, both finish() and the title's back button open the main screen instead of just
     * closing this one.
     */
    private var navigateToMain = false
    /**
     * Set when the beta screen returns RESULT_OK; it decides whether the update button installs
     * alphaVersion and whether onResume redraws the beta prompt.
     */
    private var betaResultReceived = false

    private fun stopProgressTimer() {
        timer.stop()
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2plus_activity_firmware_update
    }

    /**
     * The command callback is registered before the early returns below, so it stays registered
     * even when the screen closes at once; onDestroy removes it.
     */
    override fun onPostInit() {
        super.onPostInit()
        val app = Baby2PlusApp
        camera = app.camera
        TencentIOT.instance.registerCallback(commandCallback)

        val bundle = this.intent?.extras
        if (bundle == null) {
            ActivityNavigator.finishActivity(this)
            return
        }

        deviceId = bundle.getString("deviceId", "")
        val data = app.data
        if (data == null) {
            this.finish()
            return
        }

        // The same split is repeated in commandHandler, so both places must agree on the VER
        // format.
        if (data.VER.contains("/")) {
            version = data.VER.substringAfterLast("/")
            buildVersion = data.VER.substringBeforeLast("/")
        } else {
            version = data.VER
            buildVersion = data.VER
        }

        val versionStr = version
        if (!TextUtils.isEmpty(versionStr)) {
            fetchNewVersion()
        }

        // An even numeric buildVersion with FIRMWARE "1" shows the current version beside a new
        // one; any other case shows only the current version. buildVersion must be numeric when
        // FIRMWARE is "1".
        if ("1" == data.FIRMWARE && !TextUtils.isEmpty(buildVersion) && buildVersion.toInt() % 2 == 0) {
            showNewVersionInfo()
        } else {
            showCurrentVersionText()
        }
    }

    override fun onLayoutInit() {
        // Messages 293 and 294, sent from startUpgrade and checkUpgradeResult, are handled by
        // mCallback on the main thread.
        handler = Handler(Looper.getMainLooper(), mCallback)
        titleLayout = findViewById(R.id.title)
        versionInfoView = findViewById(R.id.tv_version_info)
        logoView = findViewById(R.id.iv_logo)
        updateButton = findViewById(R.id.btn_update)
        getBetaButton = findViewById(R.id.btn_get_beat)
        bindClickListeners()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While an upgrade runs, back is consumed here and never reaches the activity's default
        // back handling.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && !idle) {
            handleBackPress()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returning false without calling super keeps the touch-down from the view tree, so no
        // button or title view can be tapped during an upgrade.
        if (ev.action == MotionEvent.ACTION_DOWN && !idle) {
            handleBackPress()
            return false
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Once navigateToMain is set, finish() opens the main screen before finishing this activity.
     */
    override fun finish() {
        if (navigateToMain) {
            ARouter.getInstance().build("/app/MainActivity").navigation()
        }
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null || data.extras == null) return
        // Code 295 is the one used when opening the beta screen in onViewClicked; a result without
        // extras is ignored even if it is RESULT_OK.
        if (requestCode == 295 && resultCode == Activity.RESULT_OK) {
            betaResultReceived = true
            startUpgrade("UPGRADE_FIRMWARE," + alphaVersion)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tear-down order: stop incoming device commands, drop pending 293 and 294 messages, stop
        // polling, then cancel network calls, so no callback touches the views after this.
        TencentIOT.instance.unregisterCallback(commandCallback)
        handler?.removeCallbacksAndMessages(null)
        stopProgressTimer()
        cancelRequests()
    }

    override fun onResume() {
        super.onResume()
        Baby2PlusApp.setCurrentActivity(this)
        // Both values must be numeric here. For alpha "1025" and version "1023", 1025 > 1023, so
        // the device is asked to report in; its reply comes back through commandCallback and
        // commandHandler.
        if (!TextUtils.isEmpty(alphaVersion) && !TextUtils.isEmpty(version)) {
            val alphaInt = alphaVersion!!.toInt()
            val betaInt = version!!.toInt()
            if (alphaInt > betaInt) {
                sendCommand("CHECK_ONLINE")
                // The beta prompt is redrawn only when no beta install is pending and no upgrade
                // is running.
                if (!betaResultReceived && idle) {
                    showCurrentVersionInfo()
                }
            }
        }
    }

    /**
     * Initialised when the activity is constructed, like every property here, so it exists before
     * any lifecycle method calls stopProgressTimer.
     */
    private val timer = TencentTimer()

    /**
     * Network errors are ignored and leave the screen unchanged. Success is acted on only when
     * is_success is 1 and the package name contains ".zip".
     */
    private fun fetchNewVersion() {
        val url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0)
        if (camera == null) return

        OkHttp3Utils.getInstance().post(
            url,
            UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera!!.getDeviceType())),
            object : JsonCallback<FirmwareVersionBean>() {
                override fun onError(call: Call, e: IOException) {}
                override fun onSuccess(bean: FirmwareVersionBean?) {
                    if (bean == null) return
                    if (bean.getIs_success() == 1) {
                        val latestBeta = bean.getData()
                        if (latestBeta.contains(".zip")) {
                            // minOf keeps the start index from passing the end. For "fw.1023.zip"
                            // this gives substring(3, 7) = "1023". For "1023.zip" the first "." is
                            // the one in ".zip", so it gives substring(4, 4), an empty string, and
                            // the check below skips it.
                            val ver = bean.getData().substring(
                                minOf(bean.getData().indexOf(".") + 1, bean.getData().indexOf(".zip")),
                                bean.getData().indexOf(".zip")
                            )
                            if (!TextUtils.isEmpty(this@Baby2PlusFirmwareUpdateActivity.version) && !TextUtils.isEmpty(ver)) {
                                // The alpha lookup runs only when the device already runs the
                                // newest release.
                                if (this@Baby2PlusFirmwareUpdateActivity.version == ver) {
                                    fetchLatestAlphaVersion()
                                }
                            }
                        }
                    }

                }
            }
        )
    }

    private fun fetchLatestAlphaVersion() {
        val urlStr = ServerConfig.getServerPath("ota/app/ota/v2/getLatestVersion", 0)
        val userid = SpUtils.getString(this@Baby2PlusFirmwareUpdateActivity, "USERUID")
        // Without a stored USERUID no alpha lookup is made.
        if (TextUtils.isEmpty(userid)) return
        OkHttp3Utils.getInstance().post(
            urlStr,
            UrlParamUtil.toDataMap(RequestParamBuilder.buildUserDeviceTypeParams(userid, "3131")),
            object : JsonCallback<FirmwareAlphaVersionBean>() {

                // Read when the callback object is built, that is when the request is issued, so a
                // later change to app.data does not affect the comparison; app.data must be
                // non-null at that moment.
                val deviceVersion: String

                init {
                    val app = Baby2PlusApp
                    val data = app.data
                    deviceVersion = data!!.VER
                }

                override fun onError(call: Call, e: IOException) {}

                override fun onSuccess(bean: FirmwareAlphaVersionBean?) {
                    if (bean == null) return
                    if (bean.getIs_success() == 1) {
                        val data = bean.getData()
                        if (data != null) {
                            val latestAlpha = data.getVersion()
                            // Names without ".zip" leave alphaVersion and alphaVersionContent
                            // unchanged.
                            if (!latestAlpha.contains(".zip")) return
                            alphaVersion = data.getVersion().substring(
                                minOf(data.getVersion().indexOf(".") + 1, data.getVersion().indexOf(".zip")),
                                data.getVersion().indexOf(".zip")
                            )
                            alphaVersionContent = data.getContent()
                            val currentVer = if (deviceVersion.contains("/")) {
                                deviceVersion.substringAfterLast("/")
                            } else {
                                deviceVersion
                            }
                            if (!TextUtils.isEmpty(alphaVersion) && !TextUtils.isEmpty(currentVer)) {
                                // Compared as integers, so alpha "1100" beats current "999"; only
                                // a strictly newer alpha shows the beta prompt.
                                if (alphaVersion!!.toInt() > currentVer.toInt()) {
                                    showCurrentVersionInfo()
                                }
                            }
                        }
                    }
                }
            }
        )
    }

    private fun checkUpgradeResult() {
        val url = ServerConfig.getServerPath("ota/ota/getOtaIfSuccess", 0)
        OkHttp3Utils.getInstance().post(
            url,
            UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceId(deviceId)),
            object : JsonCallback<FirmwareVersionBean>() {
                // A network failure unlocks input and routes back navigation to the main screen.
                // Polling goes on until the same 210 limit as below ends it with the failure state.
                override fun onError(call: Call, e: IOException) {
                    navigateToMain = true
                    idle = true
                    if (210 <= progress) {
                        showDownloadFailed()
                        stopProgressTimer()
                    }
                }

                override fun onSuccess(bean: FirmwareVersionBean?) {
                    // A null body ends the upgrade as a failure with navigateToMain cleared, so
                    // the back button then just closes this screen.
                    if (bean == null) {
                        idle = true
                        navigateToMain = false
                        showDownloadFailed()
                        stopProgressTimer()
                        return
                    }
                    when {
                        // For this status the only action is the jump to login; idle, progress and
                        // the timer are left as they are.
                        500713 == bean.getIs_success() -> {
                            Router.jumpToLogin(mActivity, true, true)
                        }
                        // On success the timer keeps running until message 294 arrives 4000 ms
                        // later; that handler stops it and leaves for the main screen.
                        bean.getData() != null && 1 == bean.getData().toInt() -> {
                            ToastUtil.show(mActivity,
                                resources.getString(R.string.firmware_download_successful))
                            idle = true
                            navigateToMain = true
                            showDownloadSuccess()
                            handler!!.sendEmptyMessageDelayed(294, 4000)
                        }
                        // && binds tighter than ||, so this reads (data is 0) or (progress >=
                        // 210). Any other response leaves the upgrade running, and polling goes
                        // on.
                        bean.getData() != null && bean.getData().toInt() == 0 || 210 <= progress -> {
                            idle = true
                            navigateToMain = true
                            showDownloadFailed()
                            stopProgressTimer()
                        }
                    }

                }
            }
        )
    }

    /**
     * Only commandRequest is used. JSON commands update the shared device data and are passed to
     * commandHandler on the main looper, so the view changes run on the main thread whichever
     * thread delivers the command.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(deviceId: String?) {}
        override fun onDeviceMsgArrived(deviceId: String?, buf: ByteArray?, len: Int) {}
        override fun avDataRecvHandle(deviceId: String?, data: ByteArray?, datatype: Int) {}
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2PlusApp.updateDeviceData(requestCmd)
                commandHandler.sendEmptyMessage(99)
            }
        }
    }

    private fun bindClickListeners() {
        updateButton!!.setOnClickListener { onViewClicked(it) }
        getBetaButton!!.setOnClickListener { onViewClicked(it) }
        // The title's back button does nothing during an upgrade; after a result with
        // navigateToMain set, it opens the main screen.
        titleLayout!!.setOnLeftViewClickListener {
            if (idle) {
                if (navigateToMain) {
                    ARouter.getInstance().build("/app/MainActivity").navigation()
                } else {
                    ActivityNavigator.finishActivity(this)
                }
            }
        }
        // Opens a web page with X5WebLauncher for the current activity.
        titleLayout!!.setOnRightViewClickListener { X5WebLauncher.openUrl(mActivity) }
    }

    /**
     * Resets progress so the poll schedule in mCallback starts again, locks input, and switches
     * the UI to the updating state before sending the command. Polling begins only after the 90 s
     * delay.
     */
    private fun startUpgrade(command: String) {
        progress = 0
        idle = false
        versionInfoView!!.text = resources.getString(R.string.firmware_update_tips)
        versionInfoView!!.setTextColor(resources.getColor(R.color.basis_gray, null))
        versionInfoView!!.visibility = View.VISIBLE

        // Load the updating image into the logo view
        val glide = GlideProvider.getRequestManager(mActivity)
        glide?.load(R.drawable.firmware_updating)?.override(268, 268)?.into(logoView!!)

        updateButton!!.visibility = View.GONE
        getBetaButton!!.visibility = View.GONE
        // Start polling the upgrade result after 90 seconds
        handler!!.sendEmptyMessageDelayed(293, 90000)
        sendCommand(command)
    }

    private fun showCurrentVersionInfo() {
        val app = Baby2PlusApp
        val data = app.data
        val betaFlag = data!!.BETA
        val data2 = app.data
        val firmwareFlag = data2!!.FIRMWARE
        // The apply status is stored per device id and picks the beta button's text. 0, or a 1
        // older than a day, gives get_firmware_alpha; a fresher 1 gives get_firmware_alpha02; a 2
        // with FIRMWARE "1" gives get_firmware_alpha01.
        val applySp = SPUtils.getInstance("ApplyFirmwareStatus")
        val status = applySp.getInt("ApplyFirmwareStatus_" + camera!!.getDeviceId(), 0)

        // BETA "1" selects the beta prefix; any other value uses "V".
        val versionPrefix = if ("1" == betaFlag) "内测版N" else "V"
        SpanUtils.with(versionInfoView)
            .append(resources.getString(R.string.firmware_version_info_current))
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .append(versionPrefix + version)
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .create()
        versionInfoView!!.visibility = View.VISIBLE
        getBetaButton!!.visibility = View.VISIBLE

        when {
            0 == status -> getBetaButton!!.text = resources.getString(R.string.get_firmware_alpha)
            1 == status && !isApplyExpired() -> getBetaButton!!.text = resources.getString(R.string.get_firmware_alpha02)
            "1" == firmwareFlag && 2 == status -> getBetaButton!!.text = resources.getString(R.string.get_firmware_alpha01)
            else -> getBetaButton!!.text = resources.getString(R.string.get_firmware_alpha)
        }

        // Adds underline to the paint's existing flags, keeping the others.
        getBetaButton!!.paint.flags = getBetaButton!!.paint.flags or Paint.UNDERLINE_TEXT_FLAG

        // An even build with FIRMWARE "1" replaces the text just set with the two-line new-version
        // view and hides the beta button again.
        if ("1" == firmwareFlag && !TextUtils.isEmpty(buildVersion) && buildVersion.toInt() % 2 == 0) {
            showNewVersionInfo()
            getBetaButton!!.visibility = View.GONE
        } else {
            showCurrentVersionText()
        }
    }

    private fun showCurrentVersionText() {
        val app = Baby2PlusApp
        val data = app.data
        val betaFlag = data!!.BETA
        val data2 = app.data
        val firmwareFlag = data2!!.FIRMWARE
        val versionPrefix = if ("1" == betaFlag) "内测版N" else "V"

        SpanUtils.with(versionInfoView)
            .append(resources.getString(R.string.firmware_version_info_current))
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .append(versionPrefix + version)
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .create()
        versionInfoView!!.visibility = View.VISIBLE

        // The update button appears only when both BETA and FIRMWARE are "1", labelled as the
        // final-release download.
        if ("1" == betaFlag && !TextUtils.isEmpty(firmwareFlag) && "1" == firmwareFlag) {
            updateButton!!.visibility = View.VISIBLE
            updateButton!!.text = resources.getString(R.string.firmware_download_final)
        } else {
            updateButton!!.visibility = View.GONE
        }
    }

    /**
     * Only records the time of a press when at least 5000 ms have passed since the last recorded
     * one. It takes no other action, so during an upgrade back presses and taps are just consumed.
     */
    private fun handleBackPress() {
        val now = System.currentTimeMillis()
        if (now - lastBackPressTime >= 5000L) {
            lastBackPressTime = now
        }
    }

    /**
     * Re-enables the update button with the retry label; pressing it goes through onViewClicked
     * and starts a fresh upgrade.
     */
    private fun showDownloadFailed() {
        updateButton!!.visibility = View.VISIBLE
        updateButton!!.setBackgroundResource(R.drawable.general_btn_shape)
        updateButton!!.text = getText(R.string.firmware_version_getting_retry)
        updateButton!!.isEnabled = true
        versionInfoView!!.text = resources.getString(R.string.firmware_download_failed)
        versionInfoView!!.setTextColor(resources.getColor(R.color.basis_gray, null))
        versionInfoView!!.visibility = View.VISIBLE
        logoView!!.setImageResource(R.drawable.simcam_camera_update_fail)
    }

    // True when the stored apply time is more than a day old
    private fun isApplyExpired(): Boolean {
        val now = System.currentTimeMillis()
        val sp = SPUtils.getInstance("ApplyFirmwareTime")
        val str = sp.getString("ApplyFirmwareTime_" + camera!!.getDeviceId())
        // A missing or empty stored time counts as not expired; any stored value must parse as a
        // Long. A difference of 1441 minutes gives 1 > 0 and counts as expired, while 1440 does
        // not.
        if (TextUtils.isEmpty(str)) return false
        return DateTimeHelper.minuteDiff(now, java.lang.Long.parseLong(str)) - 24 * 60 > 0
    }

    private fun sendCommand(command: String) {
        val app = Baby2PlusApp
        // Uses the product id and device name held by Baby2PlusApp, not deviceId from the intent.
        TencentIOT.instance.sendCmdSync(app.productId, app.deviceName, command, 0)
    }

    private fun showDownloadSuccess() {
        versionInfoView!!.setTextColor(resources.getColor(R.color.basis_gray, null))
        updateButton!!.visibility = View.GONE
        versionInfoView!!.visibility = View.VISIBLE
        logoView!!.setImageResource(R.drawable.baby_camera_update_nomal)

        // The display text is built in a local value; buildVersion keeps its numeric value. An odd
        // build shows the alpha version instead.
        val versionText: String
        // buildVersion must be numeric here; "1024" gives "V1024", while "1023" shows the alpha
        // version and relabels the hidden update button.
        if (buildVersion.toInt() % 2 == 0) {
            versionText = "V$buildVersion"
        } else {
            versionText = "内测版N$alphaVersion"
            updateButton!!.text = resources.getString(R.string.firmware_download_final)
        }

        SpanUtils.with(versionInfoView)
            .append(resources.getString(R.string.firmware_version_info_current))
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .append(versionText)
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .create()
    }

    /**
     * Draws the current version and, on a second line after a blank one, "V" plus buildVersion in
     * the app colour, then enables the update button.
     */
    private fun showNewVersionInfo() {
        val data = Baby2PlusApp.data
        val prefix = if ("1" == data!!.BETA) "内测版N" else "V"
        SpanUtils.with(versionInfoView)
            .append(resources.getString(R.string.firmware_version_info_current))
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .append(prefix + version)
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .appendLine()
            .appendLine()
            .append(resources.getString(R.string.firmware_version_info_new))
            .setForegroundColor(resources.getColor(R.color.app_color, null))
            .append("V")
            .setForegroundColor(resources.getColor(R.color.app_color, null))
            .append(buildVersion)
            .setForegroundColor(resources.getColor(R.color.app_color, null))
            .create()
        versionInfoView!!.visibility = View.VISIBLE
        updateButton!!.setBackgroundResource(R.drawable.general_btn_shape)
        updateButton!!.isEnabled = true
        updateButton!!.visibility = View.VISIBLE
    }

    /**
     * Returns false, so the Handler also falls through to its own handleMessage after each case
     * here.
     */
    private val mCallback = Handler.Callback { msg ->
        when (msg.what) {
            293 -> {
                // Poll the upgrade result every 10 seconds
                timer.start(0, 1 * 1 * 10 * 1000.toLong()) {
                    // Per tick: the first tick checks at progress 0 and then counts to 10. The
                    // next two ticks only count, to 20 and 30. From the fourth tick (40) on, every
                    // tick checks, and progress reaches 210 on the 21st.
                    if (progress == 0) checkUpgradeResult()
                    progress += 10
                    if (progress >= 40) checkUpgradeResult()
                }
            }
            294 -> {
                stopProgressTimer()
                ARouter.getInstance().build("/app/MainActivity").navigation()
                // Cleared before finishing so the overridden finish() does not open the main
                // screen a second time.
                navigateToMain = false
                ActivityNavigator.finishActivity(this@Baby2PlusFirmwareUpdateActivity)
            }
        }
        false
    }

    private val commandHandler = Handler(Looper.getMainLooper(), Handler.Callback { msg: Message ->
        if (msg.what == 99) {
            val app = Baby2PlusApp
            val data = app.data ?: return@Callback false
            // The version refresh and apply-status bookkeeping run only when no upgrade is in
            // progress; the beta-failure check below runs either way.
            if (idle) {
                logoView!!.setImageResource(R.drawable.baby_camera_update_nomal)
                if (data.VER.contains("/")) {
                    version = data.VER.substringAfterLast("/")
                    buildVersion = data.VER.substringBeforeLast("/")
                } else {
                    version = data.VER
                    buildVersion = data.VER
                }
                if ("1" == data.FIRMWARE) {
                    // An odd build with FIRMWARE "1" stores apply status 2 without redrawing; an
                    // even build shows the new-version view and stores 0.
                    if (!TextUtils.isEmpty(buildVersion) && buildVersion.toInt() % 2 != 0) {
                        val applySp = SPUtils.getInstance("ApplyFirmwareStatus")
                        applySp.put("ApplyFirmwareStatus_" + camera!!.getDeviceId(), 2)
                    } else {
                        showNewVersionInfo()
                        val applySp = SPUtils.getInstance("ApplyFirmwareStatus")
                        applySp.put("ApplyFirmwareStatus_" + camera!!.getDeviceId(), 0)
                    }
                } else {
                    // With FIRMWARE not "1", an expired apply time resets the status to 0 before
                    // the current version is redrawn.
                    if (isApplyExpired()) {
                        val applySp = SPUtils.getInstance("ApplyFirmwareStatus")
                        applySp.put("ApplyFirmwareStatus_" + camera!!.getDeviceId(), 0)
                    }
                    showCurrentVersionText()
                }
            }
            // A device report that the beta download failed ends the upgrade. Removing message 293
            // stops polling from starting if this arrives within the first 90 s.
            if ("BETA_UPGRADE" == data.REQUEST_CMD && "0" == data.betaDownloadResult) {
                idle = true
                navigateToMain = false
                showDownloadFailed()
                stopProgressTimer()
                handler?.removeMessages(293)
            }
        }
        true
    })

    /**
     * Update button: BETA "1" always installs buildVersion; otherwise a returned beta result
     * installs alphaVersion and anything else installs buildVersion. Afterwards the stored apply
     * time is set to "" and the status to 0, so isApplyExpired then returns false for this device.
     */
    fun onViewClicked(view: View) {
        if (view.id == R.id.btn_update) {
            val app = Baby2PlusApp
            val data = app.data
            if ("1" == data!!.BETA) {
                startUpgrade("UPGRADE_FIRMWARE,$buildVersion")
            } else {
                if (betaResultReceived) {
                    startUpgrade("UPGRADE_FIRMWARE,$alphaVersion")
                } else {
                    startUpgrade("UPGRADE_FIRMWARE,$buildVersion")
                }
            }
            val expSp = SPUtils.getInstance("ApplyFirmwareTime")
            expSp.put("ApplyFirmwareTime_" + camera!!.getDeviceId(), "")
            val applySp = SPUtils.getInstance("ApplyFirmwareStatus")
            applySp.put("ApplyFirmwareStatus_" + camera!!.getDeviceId(), 0)
        } else if (view.id == R.id.btn_get_beat) {
            // The beta screen receives the device id and alpha details; its result comes back in
            // onActivityResult under code 295.
            val args = Bundle()
            args.putString("deviceId", deviceId)
            args.putString("alpha_version", alphaVersion)
            args.putString("alpha_version_content", alphaVersionContent)
            ActivityNavigator.startActivityForResult(this, Baby2PlusFirmwareUpdateBetaActivity::class.java, args, 295)
        }
    }
}
