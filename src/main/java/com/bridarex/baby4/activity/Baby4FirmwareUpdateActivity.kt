/*
 * Shows a baby camera's firmware version and drives its over-the-air upgrade. On start, the
 * device's VER string is split into versionNumber and buildTag. A server check for the newest
 * release can lead to a second check for a beta build, and either one changes which labels and
 * buttons are shown. Pressing update sends an UPGRADE_FIRMWARE command to the device through
 * TencentIOT and clears idle. After 90 seconds a timer starts polling the server for the result
 * until success, failure or a time limit. Device replies reach commandCallback, which stores them
 * in Baby4App and redraws the screen through refreshState.
 */
package com.bridarex.baby4.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.FirmwareAlphaVersionBean
import com.bridarex.baselib.bean.FirmwareVersionBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import app.config.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.Call
import java.io.IOException
import kotlin.time.Duration.Companion.seconds

/**
 * Every view and flag lives in fields shared by the lifecycle, the click handlers, the device
 * callback and the network callbacks, so each of these reads state the others may have changed.
 */
class Baby4FirmwareUpdateActivity : BaseActivity2() {

    private var titleLayout: TitleLayout? = null
    private var versionInfoView: TextView? = null
    private var logoView: AppCompatImageView? = null
    private var updateButton: Button? = null
    private var betaButton: TextView? = null

    /**
     * Set only by an OK return from the beta page. The update button then targets alphaVersion,
     * and onResume stops showing beta info.
     */
    private var fromAlphaResult = false
    /**
     * Digits cut from a server file name. For "fw.120.zip", indexOf(".")+1 is 3 and
     * indexOf(".zip") is 6, so substring(3,6) gives "120".
     */
    private var alphaVersion: String? = null
    private var alphaVersionContent: String? = null
    /**
     * For VER "105/106", versionNumber is "105" and buildTag is "106". Without a slash, both hold
     * the whole VER.
     */
    private var versionNumber: String? = null
    private var buildTag: String = ""
    /**
     * Grows by 10 on each polling tick. It reaches 210 on the 21st tick, the limit
     * queryUpgradeResult uses to stop waiting.
     */
    private var progress = 0
    /**
     * False from startUpgrade until a final poll answer or a beta download failure. While false,
     * back, touches and the left title button are ignored, and refreshState skips its redraw of
     * the version state.
     */
    private var idle = true
    /**
     * When true, finish() and the left title button open the main screen instead of just closing
     * this one.
     */
    private var goHome = false
    /**
     * The delayed job that starts polling, kept so a beta download failure can cancel it before it
     * fires.
     */
    private var pollingStart: Job? = null
    /**
     * Written only by recordBackPress, at most once per 5 seconds.
     */
    private var lastBackPressTime: Long = 0

    private var camera: IOTCamera? = null
    private var deviceId: String = ""
    private var activityLauncher: ActivityResultLauncher<Intent>? = null
    private val pollingTimer = TencentTimer()

    // ==================== Initialization ====================

    override fun getLayoutId(): Int = R.layout.baby4_activity_firmware_update

    /**
     * The order matters. The device callback is registered before the extras and device data are
     * checked, so even an early exit leaves it registered until onDestroy removes it.
     */
    override fun initData() {
        super.initData()
        camera = Baby4App.camera
        TencentIOT.getInstance().registerCallback(commandCallback)

        val args = intent?.extras ?: run {
            ActivityNavigator.finishActivity(this)
            return
        }

        deviceId = args.getString("deviceId", "")
        val deviceInfo = Baby4App.data ?: run {
            onBackPressedDispatcher.onBackPressed()
            return
        }

        // Same split as in refreshState. Example: "105/106" gives versionNumber "105" and buildTag
        // "106".
        if (deviceInfo.VER.contains("/")) {
            versionNumber = deviceInfo.VER.substringBefore("/")
            buildTag = deviceInfo.VER.substringAfter("/")
        } else {
            versionNumber = deviceInfo.VER
            buildTag = deviceInfo.VER
        }

        // The server lookup runs only when a version number was parsed. The screen is drawn
        // straight away from local data either way.
        if (!TextUtils.isEmpty(versionNumber)) {
            checkLatestVersion()
        }
        // With FIRMWARE "1" and an even buildTag such as "106", the new build is offered. An odd
        // tag such as "107", or any other FIRMWARE value, falls to showDownloadButton.
        if ("1" == deviceInfo.FIRMWARE && !TextUtils.isEmpty(buildTag) && buildTag.toInt() % 2 == 0) {
            showUpgradeAvailable()
        } else {
            showDownloadButton()
        }
    }

    override fun initView() {
        // Registered here, during setup and before the activity starts, as the Activity Result API
        // requires. The beta page's result comes back through onUpgradeResult.
        activityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> onUpgradeResult(result) }

        titleLayout = findViewById(R.id.title)
        versionInfoView = findViewById(R.id.tv_version_info)
        logoView = findViewById(R.id.iv_logo)
        updateButton = findViewById(R.id.btn_update)
        betaButton = findViewById(R.id.btn_get_beat)

        bindListeners()
    }

    // ==================== Lifecycle ====================

    override fun onResume() {
        super.onResume()
        Baby4App.setCurrentActivity(this)
        // Only after checkAlphaVersion has filled alphaVersion. With alpha "120" and version
        // "105", 120 > 105, so the device is asked CHECK_ONLINE. Beta info is redrawn only when no
        // upgrade is running and the beta page did not return OK.
        alphaVersion?.let { alpha ->
            if (alpha.isNotEmpty() && versionNumber != null && versionNumber!!.isNotEmpty()) {
                val alphaNum = alpha.toInt()
                val numericVersion = versionNumber!!.toInt()
                if (alphaNum > numericVersion) {
                    sendCommand("CHECK_ONLINE")
                    if (!fromAlphaResult && idle) {
                        showBetaInfo()
                    }
                }
            }
        }
    }

    /**
     * Unregisters the device callback, stops the timer and cancels requests, so no late reply or
     * tick touches this screen's views after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        stopPolling()
        cancelRequests()
    }

    /**
     * Every close path, including ActivityNavigator.finishActivity, passes through here. That is
     * why onUpdateFinished clears goHome before finishing, so it does not open the main screen
     * twice.
     */
    override fun finish() {
        if (goHome) {
            ARouter.getInstance().build("/app/MainActivity").navigation()
        }
        super.finish()
    }

    // ==================== Event Handling ====================

    private fun bindListeners() {
        updateButton!!.setOnClickListener { v -> onViewClicked(v) }
        betaButton!!.setOnClickListener { v -> onViewClicked(v) }
        titleLayout!!.setOnLeftViewClickListener { onLeftClick() }
        titleLayout!!.setOnRightViewClickListener { onRightClick() }
    }

    /**
     * Ignored while an upgrade is in progress, matching the back-key block in dispatchKeyEvent.
     */
    private fun onLeftClick() {
        if (idle) {
            if (goHome) {
                ARouter.getInstance().build("/app/MainActivity").navigation()
            } else {
                ActivityNavigator.finishActivity(this)
            }
        }
    }

    private fun onRightClick() {
        X5WebLauncher.openUrl(mActivity)
    }

    /**
     * Only an OK return from the beta page marks fromAlphaResult and starts an upgrade to
     * alphaVersion.
     */
    private fun onUpgradeResult(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK || alphaVersion == null) return
        fromAlphaResult = true
        startUpgrade("UPGRADE_FIRMWARE," + alphaVersion)
    }

    /**
     * The target build is chosen in order. A device with BETA "1" gets buildTag. Otherwise an OK
     * return from the beta page gets alphaVersion. Otherwise buildTag. Example command:
     * "UPGRADE_FIRMWARE,106".
     */
    fun onViewClicked(view: View) {
        if (view.id == R.id.btn_update) {
            val deviceInfo = Baby4App.data!!
            if ("1" == deviceInfo.BETA) {
                startUpgrade("UPGRADE_FIRMWARE," + buildTag)
            } else if (fromAlphaResult) {
                startUpgrade("UPGRADE_FIRMWARE," + alphaVersion)
            } else {
                startUpgrade("UPGRADE_FIRMWARE," + buildTag)
            }
            // Clears this device's stored apply time and resets its apply status to 0.
            // isApplyExpired then reads false, and showBetaInfo falls back to the default label.
            SPUtils.getInstance("ApplyFirmwareTime").put("ApplyFirmwareTime_" + camera!!.deviceId, "")
            SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera!!.deviceId, 0)
        } else if (view.id == R.id.btn_get_beat) {
            // Open the beta firmware page
            val bundle = Bundle()
            bundle.putString("deviceId", deviceId)
            bundle.putString("alpha_version", alphaVersion)
            bundle.putString("alpha_version_content", alphaVersionContent)
            val intent = Intent(this, Baby4FirmwareUpdateBetaActivity::class.java)
            intent.putExtras(bundle)
            // The beta page's answer arrives at onUpgradeResult, which may start the upgrade
            // without another click.
            activityLauncher?.launch(intent)
        }
    }

    // ==================== Back Protection ====================

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The back key is consumed during an upgrade, so the screen cannot be left while polling
        // runs.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && !idle) {
            recordBackPress()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Returning false on ACTION_DOWN while busy stops the gesture from reaching any view, so
     * buttons and the title bar cannot be touched until idle is true again.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            if (!idle) {
                recordBackPress()
                return false
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    // ==================== Device Commands ====================

    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, data: ByteArray?, index: Int) {}

        // Only JSON payloads are stored. The redraw is launched on the main thread so the views
        // are changed there, whatever thread delivered the command.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby4App.updateDeviceData(requestCmd)

                lifecycleScope.launch(Dispatchers.Main) {
                    refreshState()
                }
            }
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, index: Int) {}
        override fun onInfoSEI(id: String?) {}
    }

    /**
     * The target comes from Baby4App's product id and device name, not from the deviceId extra.
     * The last argument is passed as 0.
     */
    private fun sendCommand(command: String) {
        TencentIOT.getInstance().sendCmdSync(
            Baby4App.productId, Baby4App.deviceName,
            command, 0
        )
    }

    // ==================== State Display ====================

    private fun refreshState() {
        // Skipped when Baby4App holds no device data. The idle-only part re-parses VER and stores
        // an apply status for this device. FIRMWARE "1" with an odd tag stores 2. FIRMWARE "1"
        // with an even tag offers the upgrade and stores 0. Any other FIRMWARE value resets the
        // status to 0 only when the apply time has expired.
        val deviceInfo = Baby4App.data ?: return

        if (idle) {
            logoView!!.setImageResource(R.drawable.baby_camera_update_nomal)

            if (deviceInfo.VER.contains("/")) {
                versionNumber = deviceInfo.VER.substringBefore("/")
                buildTag = deviceInfo.VER.substringAfter("/")
            } else {
                versionNumber = deviceInfo.VER
                buildTag = deviceInfo.VER
            }

            if ("1" == deviceInfo.FIRMWARE) {
                if (!TextUtils.isEmpty(buildTag) && buildTag.toInt() % 2 != 0) {
                    SPUtils.getInstance("ApplyFirmwareStatus")
                        .put("ApplyFirmwareStatus_" + camera!!.deviceId, 2)
                } else {
                    showUpgradeAvailable()
                    SPUtils.getInstance("ApplyFirmwareStatus")
                        .put("ApplyFirmwareStatus_" + camera!!.deviceId, 0)
                }
            } else {
                if (isApplyExpired) {
                    SPUtils.getInstance("ApplyFirmwareStatus")
                        .put("ApplyFirmwareStatus_" + camera!!.deviceId, 0)
                }
                showDownloadButton()
            }
        }

        // Checked even while busy. A BETA_UPGRADE reply with betaDownloadResult "0" ends the
        // upgrade with the retry state. It also cancels the pending polling start, so a timer does
        // not begin after the failure.
        if ("BETA_UPGRADE" == deviceInfo.REQUEST_CMD
            && "0" == deviceInfo.betaDownloadResult
        ) {
            idle = true
            goHome = false
            showRetryState()
            stopPolling()
            pollingStart?.cancel()
        }
    }

    /**
     * An empty stored time counts as not expired. Otherwise 24*60 is subtracted from minuteDiff's
     * value, and only a positive remainder means expired. A value of 1440 gives 0, so it is not
     * expired; 1500 gives 60, so it is.
     */
    private val isApplyExpired: Boolean
        get() {
            val currentTime = System.currentTimeMillis()
            val applyTimeStr = SPUtils.getInstance("ApplyFirmwareTime")
                .getString("ApplyFirmwareTime_" + camera!!.deviceId)
            if (TextUtils.isEmpty(applyTimeStr)) return false

            val applyTime = applyTimeStr.toLong()
            val diffMinutes = DateTimeHelper.minuteDiff(currentTime, applyTime) - 24 * 60
            return diffMinutes > 0
        }

    /**
     * The beta link label follows the stored apply status. Status 0 uses get_firmware_alpha.
     * Status 1 uses get_firmware_alpha02 while not expired. Status 2 uses get_firmware_alpha01
     * when FIRMWARE is "1". Anything else uses get_firmware_alpha.
     */
    private fun showBetaInfo() {
        val isBeta = "1" == Baby4App.data!!.BETA
        val hasFirmware = "1" == Baby4App.data!!.FIRMWARE
        val applyStatus = SPUtils.getInstance("ApplyFirmwareStatus")
            .getInt("ApplyFirmwareStatus_" + camera!!.deviceId, 0)

        // The same prefix rule as showDownloadButton and showUpgradeAvailable, chosen by the
        // device's BETA flag.
        val prefix = if (isBeta) "内测版N" else "V"
        SpanUtils.with(versionInfoView)
            .append(resources.getString(R.string.firmware_version_info_current))
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .append("$prefix$versionNumber")
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .create()
        versionInfoView!!.visibility = View.VISIBLE
        betaButton!!.visibility = View.VISIBLE

        when {
            0 == applyStatus ->
                betaButton!!.text = resources.getString(R.string.get_firmware_alpha)

            1 == applyStatus && !isApplyExpired ->
                betaButton!!.text = resources.getString(R.string.get_firmware_alpha02)

            hasFirmware && 2 == applyStatus ->
                betaButton!!.text = resources.getString(R.string.get_firmware_alpha01)

            else ->
                betaButton!!.text = resources.getString(R.string.get_firmware_alpha)
        }

        // OR-ing the underline bit keeps the paint's other flags intact.
        betaButton!!.paint.flags = betaButton!!.paint.flags or Paint.UNDERLINE_TEXT_FLAG

        // An even buildTag with FIRMWARE "1" means a normal upgrade is offered, which takes
        // precedence and hides the beta link.
        if (hasFirmware && !TextUtils.isEmpty(buildTag)
            && buildTag.toInt() % 2 == 0
        ) {
            showUpgradeAvailable()
            betaButton!!.visibility = View.GONE
            return
        }

        showDownloadButton()
    }

    /**
     * The update button appears here only for a device with BETA "1" and FIRMWARE "1", labelled as
     * the final-build download. Otherwise the button is hidden.
     */
    private fun showDownloadButton() {
        val isBeta = "1" == Baby4App.data!!.BETA
        val firmware = Baby4App.data!!.FIRMWARE
        val prefix = if (isBeta) "内测版N" else "V"

        SpanUtils.with(versionInfoView)
            .append(resources.getString(R.string.firmware_version_info_current))
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .append("$prefix$versionNumber")
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .create()
        versionInfoView!!.visibility = View.VISIBLE

        if (isBeta && !TextUtils.isEmpty(firmware) && "1" == firmware) {
            updateButton!!.visibility = View.VISIBLE
            updateButton!!.text = resources.getString(R.string.firmware_download_final)
        } else {
            updateButton!!.visibility = View.GONE
        }
    }

    /**
     * Keeps the first press of each 5000 ms window. A press 3000 ms after the stored one leaves
     * the time unchanged; one 6000 ms after replaces it.
     */
    private fun recordBackPress() {
        val now = System.currentTimeMillis()
        if (now - lastBackPressTime >= 5000) {
            lastBackPressTime = now
        }
    }

    /**
     * Resets progress and marks the screen busy before anything else, so touches and back are
     * blocked at once. The command is sent last, after the waiting state and the delayed polling
     * job are in place.
     */
    private fun startUpgrade(command: String) {
        progress = 0
        idle = false

        versionInfoView!!.text = resources.getString(R.string.firmware_update_tips)
        versionInfoView!!.setTextColor(resources.getColor(R.color.basis_gray, null))
        versionInfoView!!.visibility = View.VISIBLE

        GlideProvider.getRequestManager(mActivity)
            ?.load(R.drawable.firmware_updating)
            ?.override(268, 268)
            ?.into(logoView!!)

        updateButton!!.visibility = View.GONE
        betaButton!!.visibility = View.GONE

        // The job waits 90 seconds before polling begins, giving the device time before the server
        // is first asked. Cancelling it in that window prevents any polling.
        pollingStart = lifecycleScope.launch(Dispatchers.IO) {
            delay(90.seconds)
            startPolling()
        }

        sendCommand(command)
    }

    /**
     * Re-enables the update button with a retry label. Pressing it goes through onViewClicked
     * again and restarts the whole upgrade.
     */
    private fun showRetryState() {
        updateButton!!.visibility = View.VISIBLE
        updateButton!!.setBackgroundResource(R.drawable.general_btn_shape)
        updateButton!!.text = getText(R.string.firmware_version_getting_retry)
        updateButton!!.isEnabled = true

        versionInfoView!!.text = resources.getString(R.string.firmware_download_failed)
        versionInfoView!!.setTextColor(resources.getColor(R.color.basis_gray, null))
        versionInfoView!!.visibility = View.VISIBLE

        logoView!!.setImageResource(R.drawable.simcam_camera_update_fail)
    }

    /**
     * Draws two lines: the current version with the BETA-based prefix, then "V" plus buildTag in
     * the app colour as the new version. It also enables the update button.
     */
    private fun showUpgradeAvailable() {
        val isBeta = "1" == Baby4App.data!!.BETA
        val prefix = if (isBeta) "内测版N" else "V"
        SpanUtils.with(versionInfoView)
            .append(resources.getString(R.string.firmware_version_info_current))
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .append("$prefix$versionNumber")
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .appendLine().appendLine()
            .append(resources.getString(R.string.firmware_version_info_new))
            .setForegroundColor(resources.getColor(R.color.app_color, null))
            .append("V")
            .setForegroundColor(resources.getColor(R.color.app_color, null))
            .append(buildTag)
            .setForegroundColor(resources.getColor(R.color.app_color, null))
            .create()
        versionInfoView!!.visibility = View.VISIBLE

        updateButton!!.setBackgroundResource(R.drawable.general_btn_shape)
        updateButton!!.isEnabled = true
        updateButton!!.visibility = View.VISIBLE
    }

    /**
     * Redraws the current version from the upgraded tag. Example: buildTag "106" shows "V106". An
     * odd tag shows the beta prefix with alphaVersion instead.
     */
    private fun showUpdateFinished() {
        versionInfoView!!.setTextColor(resources.getColor(R.color.basis_gray, null))
        updateButton!!.visibility = View.GONE
        versionInfoView!!.visibility = View.VISIBLE
        logoView!!.setImageResource(R.drawable.baby_camera_update_nomal)

        // The display text is built in a local value; buildTag keeps its number.
        val shownTag: String
        if (buildTag.toInt() % 2 == 0) {
            shownTag = "V$buildTag"
        } else {
            shownTag = "内测版N$alphaVersion"
            updateButton!!.text = resources.getString(R.string.firmware_download_final)
        }
        SpanUtils.with(versionInfoView)
            .append(resources.getString(R.string.firmware_version_info_current))
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .append(shownTag)
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .create()
    }

    // ==================== Version Checks ====================

    private fun checkAlphaVersion() {
        // Returns without a request when no user id is stored. A failed request is ignored,
        // leaving alphaVersion unchanged.
        val url = ServerConfig.getServerPath("ota/app/ota/v2/getLatestVersion", 0)
        val userId = SpUtils.getString(this, "USERUID")
        if (TextUtils.isEmpty(userId)) return

        val params = RequestParamBuilder.buildUserDeviceTypeParams(userId, "3030")
        OkHttp3Utils.getInstance().postAsync(
            url, UrlParamUtil.toDataMap(params),
            object : BaseCallback<FirmwareAlphaVersionBean>() {
                // Read when the callback is built, so the comparison uses the VER as it was when
                // the request was sent.
                private val ver: String = Baby4App.data!!.VER

                override fun onError(call: Call, e: IOException) {}

                override fun onSuccess(body: FirmwareAlphaVersionBean?) {
                    if (body == null) return
                    if (body.is_success == 1) {
                        val data = body.data ?: return
                        if (!data.version.contains(".zip")) return

                        // minOf keeps the start from passing the end. For "120.zip",
                        // indexOf(".")+1 is 4 but ".zip" starts at 3, so the result is "" rather
                        // than an exception.
                        alphaVersion = data.version.substring(
                            minOf(data.version.indexOf(".") + 1, data.version.indexOf(".zip")),
                            data.version.indexOf(".zip")
                        )
                        alphaVersionContent = data.content

                        val deviceVer = if (ver.contains("/")) ver.substringBefore("/") else ver
                        // Beta info appears only when the beta number is larger. For alpha "120"
                        // and device "105", 120 > 105.
                        if (!TextUtils.isEmpty(alphaVersion) && !TextUtils.isEmpty(deviceVer)
                            && alphaVersion!!.toInt() > deviceVer.toInt()
                        ) {
                            showBetaInfo()
                        }
                    }
                }
            }
        )
    }

    /**
     * Nothing is requested without a camera. This lookup only decides whether to look for a beta.
     */
    private fun checkLatestVersion() {
        val url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0)
        if (camera == null) return

        val params = RequestParamBuilder.buildDeviceTypeParams(camera!!.deviceType)
        OkHttp3Utils.getInstance().postAsync(
            url, UrlParamUtil.toDataMap(params),
            object : BaseCallback<FirmwareVersionBean>() {
                override fun onError(call: Call, e: IOException) {}

                override fun onSuccess(body: FirmwareVersionBean?) {
                    if (body == null) return
                    if (body.is_success == 1) {
                        val version: String = body.data
                        if (!version.contains(".zip")) return

                        // A local value that shadows the field. The newest release's number is
                        // only compared here and is never stored.
                        val alphaVersion = version.substring(
                            minOf(version.indexOf(".") + 1, version.indexOf(".zip")),
                            version.indexOf(".zip")
                        )

                        // A beta is looked up only when the device already runs the newest
                        // release. For "fw.105.zip" against versionNumber "105", the strings match
                        // and checkAlphaVersion runs.
                        if (versionNumber != null && versionNumber!!.isNotEmpty()
                            && alphaVersion.isNotEmpty()
                            && versionNumber == alphaVersion
                        ) {
                            checkAlphaVersion()
                        }
                    }
                }
            }
        )
    }

    // ==================== Polling ====================

    private fun startPolling() {
        // Trace of the ticks. On the first, progress is 0, so the server is queried and progress
        // becomes 10. Ticks two and three reach 20 and 30 without a query. From the fourth tick,
        // at 40, every tick queries.
        pollingTimer.start(0L, 10000L) {
            if (progress == 0) {
                queryUpgradeResult()
            }
            progress += 10
            if (progress >= 40) {
                queryUpgradeResult()
            }
        }
    }

    private fun stopPolling() {
        pollingTimer.stop()
    }

    /**
     * Asks the server whether this device's upgrade succeeded. Each answer either ends the busy
     * state or returns to keep polling.
     */
    private fun queryUpgradeResult() {
        val url = ServerConfig.getServerPath("ota/ota/getOtaIfSuccess", 0)
        val params = HashMap<String, String>()
        params["deviceId"] = deviceId

        OkHttp3Utils.getInstance().postSigned(
            url, params,
            object : BaseCallback<FirmwareVersionBean>() {
                // A network error ends the busy state and sets goHome, so back or the title button
                // now lead to the main screen. Once progress reaches 210 it also ends polling with
                // the retry state, as a reply would.
                override fun onError(call: Call, e: IOException) {
                    goHome = true
                    idle = true
                    if (210 <= progress) {
                        showRetryState()
                        stopPolling()
                    }
                }

                override fun onSuccess(body: FirmwareVersionBean?) {
                    // An empty reply ends the upgrade at once, and goHome false keeps the user on
                    // this screen.
                    if (body == null) {
                        idle = true
                        goHome = false
                        showRetryState()
                        stopPolling()
                        return
                    }

                    // This code sends the user to login and leaves idle, goHome and the timer
                    // unchanged.
                    if (500713 == body.is_success) {
                        Router.jumpToLogin(mActivity, true, true)
                        return
                    }

                    val result = body.data
                    // A data value of 1 means success. The toast and finished state are shown,
                    // then onUpdateFinished leaves for the main screen.
                    if (result != null && 1 == result.toInt()) {
                        ToastUtil.showBottom2(
                            mActivity,
                            resources.getString(R.string.firmware_download_successful)
                        )
                        idle = true
                        goHome = true
                        showUpdateFinished()
                        onUpdateFinished()
                        return
                    }

                    val result2 = body.data
                    // Polling stops on data "0" or once progress reaches 210. Example: at progress
                    // 120 a reply of "2" returns and polling continues. At 210 the same reply ends
                    // with retry.
                    val noRemaining = (result2 != null && result2.toInt() == 0)
                    if (!noRemaining && 210 > progress) return

                    idle = true
                    goHome = true
                    showRetryState()
                    stopPolling()
                }
            }
        )
    }

    /**
     * Waits 4000 ms so the success toast and finished state stay visible, then stops the timer and
     * opens the main screen. goHome is cleared before finishing so finish() does not navigate
     * again.
     */
    private fun onUpdateFinished() {
        lifecycleScope.launch(Dispatchers.Main) {
            delay(4000)
            stopPolling()
            ARouter.getInstance().build("/app/MainActivity").navigation()
            goHome = false
            ActivityNavigator.finishActivity(this@Baby4FirmwareUpdateActivity)
        }
    }
}
