/*
 * Shows a camera's firmware version and runs its over-the-air update. onPostInit splits the
 * device's VER value into version and buildNumber and asks the server for newer builds.
 * startUpgrade sends the upgrade command through TencentIOT and locks the screen by clearing idle.
 * It then schedules message 293, which starts a 10-second timer that polls checkOtaResult until
 * success schedules 294, which returns to the main screen. Device pushes arrive through
 * commandCallback and are handed to commandHandler, which redraws the views. The fields idle,
 * progress and returnToMain tie these paths together.
 */
package com.bridarex.babyprotencent.activity

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.config.ServerConfig
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.FirmwareAlphaVersionBean
import com.bridarex.baselib.bean.FirmwareVersionBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.HttpCallback
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import okhttp3.Call
import java.io.IOException

class BabyProTencentFirmwareUpdateActivity : BaseActivity2() {
    lateinit var titleLayout: TitleLayout

    lateinit var updateButton: Button

    /**
     * Only ever compared with and reset to the current time, at most once per 5 seconds, by
     * dispatchKeyEvent and recordBackPress.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Poll counter, reset to 0 by startUpgrade and raised by 10 on each timer tick; 210 is the
     * limit at which checkOtaResult gives up.
     */
    private var progress = 0
    private var camera: com.bridarex.tencent_iot.device.IOTCamera? = null
    private var version: String? = null
    /**
     * When true, finish and onLeftClick open the main screen; checkOtaResult sets it once a result
     * is known.
     */
    private var returnToMain = false

    lateinit var versionInfoView: TextView

    lateinit var logoView: androidx.appcompat.widget.AppCompatImageView

    /**
     * Set only after the beta screen returns OK, so a later update click sends alphaVersion
     * instead of buildNumber.
     */
    private var fromBetaUpgrade = false
    /**
     * Numeric text cut from the server's file name in checkLatestAppVersion; it is null until that
     * request succeeds.
     */
    private var alphaVersion: String? = null
    private var alphaVersionContent: String? = null

    lateinit var getBetaView: TextView

    private var handler: Handler? = null
    private var deviceId = ""
    private var buildNumber = ""
    /**
     * False while an upgrade is running. Back keys, touches, the title's left button and the
     * refresh in commandHandler are all held off until it is true again.
     */
    private var idle = true
    private val progressTimer = com.bridarex.tencent_iot.utils.TencentTimer()

    // 293: poll the OTA result every 10 seconds; 294: go back to the main screen
    private val uiCallback = Handler.Callback { msg ->
        when (msg.what) {
            // Starts with no delay, so the first tick comes 90 seconds after startUpgrade. Tick n
            // leaves progress at 10n. The server is asked on tick 1 (progress still 0) and on
            // every tick from tick 4 on (progress 40 or more). Tick 21 reaches 210, 290 seconds
            // after the start.
            293 -> progressTimer.start(0L, (10 * 1000).toLong()) {
                if (progress == 0) {
                    checkOtaResult()
                }
                progress += 10
                if (progress >= 4 * 10) {
                    checkOtaResult()
                }
            }

            294 -> {
                stopProgressTimer()
                ARouter.getInstance().build("/app/MainActivity").navigation()
                // Cleared before finishing so the overridden finish does not open the main screen
                // a second time.
                returnToMain = false
                ActivityNavigator.finishActivity(this@BabyProTencentFirmwareUpdateActivity)
            }
        }
        // Returning false lets the Handler go on to its own handleMessage, which this plain
        // Handler leaves empty.
        false
    }
    private val commandCallback = object : com.bridarex.tencent_iot.TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            // Anything that is not JSON is dropped without updating the shared device data.
            if (JsonUtil.isJsonString(requestCmd)) {
                BabyProTencentApp.updateDeviceData(requestCmd)
                // commandHandler runs on the main looper, so the views are redrawn on the main
                // thread whichever thread delivered the command.
                commandHandler.sendEmptyMessage(99)
            }
        }

        override fun avDataRecvHandle(id: String?, data: ByteArray?, length: Int) {}
        override fun onInfoSEI(id: String?) {}
        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, length: Int) {}
    }
    /**
     * Handles message 99 after each device push. When idle, it re-reads VER and stores the apply
     * status: 2 for an odd build reported with FIRMWARE "1", 0 for an even one or once the last
     * application has expired.
     */
    private val commandHandler = Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == 99) {
            val m = BabyProTencentApp.data ?: return@Handler false
            if (idle) {
                logoView.setImageResource(R.drawable.baby_camera_update_nomal)
                // Same split as in onPostInit: VER "12/13" gives version "12" and buildNumber
                // "13", while VER "12" gives "12" for both.
                if (BabyProTencentApp.data!!.VER.contains("/")) {
                    version = BabyProTencentApp.data!!.VER.substringBefore("/")
                    buildNumber = BabyProTencentApp.data!!.VER.substringAfter("/")
                } else {
                    version = BabyProTencentApp.data!!.VER
                    buildNumber = BabyProTencentApp.data!!.VER
                }
                if ("1" == BabyProTencentApp.data!!.FIRMWARE) {
                    // buildNumber must be numeric here, because toInt parses it whenever it is not
                    // empty.
                    if (!TextUtils.isEmpty(buildNumber) && buildNumber.toInt() % 2 != 0) {
                        SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_${camera!!.deviceId}", 2)
                    } else {
                        showNewVersionInfo()
                        SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_${camera!!.deviceId}", 0)
                    }
                } else {
                    if (isApplyFirmwareExpired()) {
                        SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_${camera!!.deviceId}", 0)
                    }
                    showCurrentVersionInfo()
                }
            }
            // A BETA_UPGRADE report with betaDownloadResult "0" ends a running upgrade as failed,
            // whatever idle was, and drops a pending 293 so polling never starts.
            if ("BETA_UPGRADE" == BabyProTencentApp.data!!.REQUEST_CMD && "0" == m.betaDownloadResult) {
                idle = true
                returnToMain = false
                showFailedState()
                stopProgressTimer()
                handler?.removeMessages(293)
            }
        }
        true
    }

    override fun getLayoutId(): Int {
        return R.layout.babyprotencent_activity_firmware_update
    }

    override fun onPostInit() {
        super.onPostInit()
        camera = BabyProTencentApp.camera
        // Registered before the extras check, so it stays registered even when the screen closes
        // at once; onDestroy removes it.
        com.bridarex.tencent_iot.TencentIOT.getInstance().registerCallback(commandCallback)

        val extras = intent?.extras
        // Without extras there is no deviceId to poll with, so the screen closes.
        if (extras == null) {
            ActivityNavigator.finishActivity(this)
            return
        }

        deviceId = extras?.getString("deviceId", "") ?: ""

        val m = BabyProTencentApp.data ?: run {
            finish()
            return
        }

        if (BabyProTencentApp.data!!.VER!!.contains("/")) {
            version = BabyProTencentApp.data!!.VER!!.substringBefore("/")
            buildNumber = BabyProTencentApp.data!!.VER!!.substringAfter("/")
        } else {
            version = BabyProTencentApp.data!!.VER
            buildNumber = BabyProTencentApp.data!!.VER!!
        }

        // The server check runs only when VER yields a version, since checkNewDeviceVersion
        // compares against it.
        if (!TextUtils.isEmpty(version)) {
            checkNewDeviceVersion()
        }

        // An even build number with FIRMWARE "1" is shown as a new version to install; any other
        // case shows only the current one.
        if ("1" == BabyProTencentApp.data!!.FIRMWARE && !TextUtils.isEmpty(buildNumber) && buildNumber.toInt() % 2 == 0) {
            showNewVersionInfo()
        } else {
            showCurrentVersionInfo()
        }
    }

    override fun onLayoutInit() {
        // Built here because uiCallback, startUpgrade and checkOtaResult all post through this
        // handler after layout.
        handler = Handler(Looper.getMainLooper(), uiCallback)
        titleLayout = findViewById(R.id.title)
        versionInfoView = findViewById(R.id.tv_version_info)
        logoView = findViewById(R.id.iv_logo)
        updateButton = findViewById(R.id.btn_update)
        getBetaView = findViewById(R.id.btn_get_beat)

        updateButton.setOnClickListener { v -> onViewClicked(v) }
        getBetaView.setOnClickListener { v -> onViewClicked(v) }
        titleLayout.setOnLeftViewClickListener { onLeftClick() }
        titleLayout.setOnRightViewClickListener { onRightClick() }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While an upgrade runs, back presses are consumed and never reach the activity.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && !idle) {
            val now = System.currentTimeMillis()
            if (now - lastBackPressTime >= 5000L) {
                lastBackPressTime = now
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returning false without dispatching means a press that starts during an upgrade never
        // reaches any view.
        if ((ev.action == MotionEvent.ACTION_DOWN) && !idle) {
            recordBackPress()
            return false
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun finish() {
        // With returnToMain set, the main screen is opened before finishing.
        if (returnToMain) {
            ARouter.getInstance().build("/app/MainActivity").navigation()
        }
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no Intent or no extras is ignored, even with the beta request code.
        if (data == null || data.extras == null) return
        // 295 is the request code used for the beta screen. The result must carry extras even
        // though none are read.
        if (requestCode == 295 && resultCode == RESULT_OK) {
            fromBetaUpgrade = true
            startUpgrade("UPGRADE_FIRMWARE,$alphaVersion")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        com.bridarex.tencent_iot.TencentIOT.getInstance().unregisterCallback(commandCallback)
        // Removing pending 293 and 294 stops a delayed poll start or a delayed jump to the main
        // screen from firing after destruction.
        handler?.removeCallbacksAndMessages(null)
        stopProgressTimer()
        cancelRequests()
    }

    override fun onResume() {
        super.onResume()
        BabyProTencentApp.setCurrentActivity(this)

        // On the first resume alphaVersion is still null, so nothing is sent until
        // checkLatestAppVersion has found a beta.
        val betaVer = alphaVersion ?: ""
        val devVer = version ?: ""
        // Compared as integers: beta "57" against version "56" sends CHECK_ONLINE and may redraw
        // the views.
        if (!TextUtils.isEmpty(betaVer) && !TextUtils.isEmpty(devVer) && betaVer.toInt() > devVer.toInt()) {
            sendCommand("CHECK_ONLINE")
            // The views are left alone during a beta upgrade or while an upgrade is running, so
            // progress and result texts are not overwritten.
            if (!fromBetaUpgrade && idle) {
                updateVersionViews()
            }
        }
    }

    fun onViewClicked(view: View) {
        if (view.id == R.id.btn_update) {
            val m = BabyProTencentApp.data!!
            // A device already on a beta build is always offered buildNumber, even after the beta
            // screen returned.
            if ("1" == BabyProTencentApp.data!!.BETA) {
                startUpgrade("UPGRADE_FIRMWARE,$buildNumber")
            } else {
                if (fromBetaUpgrade) {
                    startUpgrade("UPGRADE_FIRMWARE,$alphaVersion")
                } else {
                    startUpgrade("UPGRADE_FIRMWARE,$buildNumber")
                }
            }
            // The stored time is cleared, so isApplyFirmwareExpired answers false until a new time
            // is stored.
            SPUtils.getInstance("ApplyFirmwareTime").put("ApplyFirmwareTime_${camera!!.deviceId}", "")
            SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_${camera!!.deviceId}", 0)
        } else if (view.id == R.id.btn_get_beat) {
            val b = Bundle()
            b.putString("deviceId", deviceId)
            b.putString("alpha_version", alphaVersion)
            b.putString("alpha_version_content", alphaVersionContent)
            // The result comes back through onActivityResult with request code 295.
            ActivityNavigator.startActivityForResult(this, BabyProTencentFirmwareUpdateBetaActivity::class.java, b, 295)
        }
    }

    private fun stopProgressTimer() {
        progressTimer.stop()
    }

    private fun checkLatestAppVersion() {
        val url = ServerConfig.getServerPath("ota/app/ota/v2/getLatestVersion", 0)
        val uid = SpUtils.getString(this, "USERUID")
        if (TextUtils.isEmpty(uid)) return
        val request = RequestParamBuilder.buildUserDeviceTypeParams(uid, "3232")
        val body = UrlParamUtil.toDataMap(request)
        OkHttp3Utils.getInstance().post(url, body, object : HttpCallback<FirmwareAlphaVersionBean?>() {
            // Read when the callback object is created, so the comparison uses VER as it was at
            // request time.
            private val currentVer = BabyProTencentApp.data!!.VER

            override fun onSuccess(b: FirmwareAlphaVersionBean?) {
                if (b == null) return
                if (b.is_success == 1) {
                    val d = b.data
                    if (d != null && d.version.contains(".zip")) {
                        // Takes the text between the first dot and ".zip": "fw.57.zip" gives "57".
                        // With "fw57.zip" the first dot is the one in ".zip", so min picks the end
                        // index and the result is empty.
                        alphaVersion = d.version.substring(minOf(d.version.indexOf(".") + 1, d.version.indexOf(".zip")), d.version.indexOf(".zip"))
                        alphaVersionContent = d.content
                        val devVer = if (currentVer.contains("/")) currentVer.substringBefore("/") else currentVer
                        // The beta view is shown only when the server's beta number is greater
                        // than the device's version.
                        if (!TextUtils.isEmpty(alphaVersion) && !TextUtils.isEmpty(devVer) && alphaVersion!!.toInt() > devVer.toInt()) {
                            updateVersionViews()
                        }
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {}
        })
    }

    private fun checkNewDeviceVersion() {
        val url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0)
        camera ?: return
        // Sends only the camera's device type, so the answer is the newest firmware for that type
        // and not for this device.
        val body = UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera!!.deviceType))
        OkHttp3Utils.getInstance().post(url, body, object : HttpCallback<FirmwareVersionBean?>() {
            override fun onSuccess(b: FirmwareVersionBean?) {
                if (b == null) return
                if (b.is_success == 1 && b.data.contains(".zip")) {
                    val dataStr = b.data
                    val end = b.data.indexOf(".zip")
                    // Same cut as in checkLatestAppVersion: "fw.56.zip" gives "56".
                    val start = minOf(dataStr.indexOf(".") + 1, end)
                    val ver = dataStr.substring(start, end)
                    val devVer = version
                    // The beta lookup is chained only when the device already runs the newest
                    // regular firmware.
                    if (!TextUtils.isEmpty(devVer) && !TextUtils.isEmpty(ver) && devVer == ver) {
                        checkLatestAppVersion()
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {}
        })
    }

    private fun checkOtaResult() {
        val url = ServerConfig.getServerPath("ota/ota/getOtaIfSuccess", 0)
        val body = UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceId(deviceId!!))
        OkHttp3Utils.getInstance().post(url, body, object : HttpCallback<FirmwareVersionBean?>() {
            override fun onSuccess(b: FirmwareVersionBean?) {
                // An empty reply ends the upgrade as failed at once and also stops the timer.
                if (b == null) {
                    idle = true
                    returnToMain = false
                    showFailedState()
                    stopProgressTimer()
                    return
                }
                // This code hands the screen to Router.jumpToLogin and leaves idle and the timer as
                // they are.
                if (500713 == b.is_success) {
                    Router.jumpToLogin(currentActivity, true, true)
                } else {
                    // data "1" means the device reports success. The main screen opens after 4
                    // seconds through message 294, which also stops the timer.
                    if (b.data != null && 1 == b.data.toInt()) {
                        ToastUtil.show(currentActivity, resources.getString(R.string.firmware_download_successful))
                        idle = true
                        returnToMain = true
                        showSuccessState()
                        handler!!.sendEmptyMessageDelayed(294, 4000)
                        return
                    }
                    // data "0" is an explicit failure. Otherwise the timer keeps polling until
                    // progress reaches 210, that is 21 ticks.
                    if ((b.data != null && b.data.toInt() == 0) || 210 <= progress) {
                        idle = true
                        returnToMain = true
                        showFailedState()
                        stopProgressTimer()
                    }
                }
            }

            // Unlocks back and touch and sets returnToMain. The timer is not stopped, so a later
            // tick asks again, until the same 210 limit as above ends it on the main thread.
            override fun onFailure(call: Call, e: IOException) {
                // These fields are set on the HTTP callback's thread, but the view changes below
                // are posted to the UI thread.
                returnToMain = true
                idle = true
                if (210 <= progress) runOnUiThread {
                    showFailedState()
                    stopProgressTimer()
                }
            }
        })
    }

    private fun startUpgrade(cmd: String) {
        // Resetting progress to 0 makes the first tick after the 90-second delay poll at once, as
        // the 293 handler expects.
        progress = 0
        idle = false
        versionInfoView.text = resources.getString(R.string.firmware_update_tips)
        versionInfoView.setTextColor(resources.getColor(R.color.basis_gray, null))
        versionInfoView.visibility = View.VISIBLE
        GlideProvider.getRequestManager(currentActivity)?.load(R.drawable.firmware_updating)?.override(268, 268)?.into(logoView)
        updateButton.visibility = View.GONE
        getBetaView.visibility = View.GONE
        // Polling starts 90 seconds after the command is sent; onDestroy removes this message if
        // the screen closes first.
        handler!!.sendEmptyMessageDelayed(293, (90 * 1000).toLong())
        sendCommand(cmd)
    }

    private fun onLeftClick() {
        // Ignored while an upgrade runs. With returnToMain set it opens the main screen without
        // finishing this one.
        if (idle) {
            if (returnToMain) {
                ARouter.getInstance().build("/app/MainActivity").navigation()
            } else {
                ActivityNavigator.finishActivity(this@BabyProTencentFirmwareUpdateActivity)
            }
        }
    }

    private fun onRightClick() {
        X5WebLauncher.openUrl(currentActivity)
    }

    // True when the last firmware application is more than a day old
    private fun isApplyFirmwareExpired(): Boolean {
        val now = System.currentTimeMillis()
        val t = SPUtils.getInstance("ApplyFirmwareTime").getString("ApplyFirmwareTime_${camera!!.deviceId}")
        // Reads the stored time as a number and subtracts 24 * 60 minutes from the gap given by
        // DateTimeHelper.minuteDiff, so a value older than 1440 minutes counts. An empty value
        // counts as not expired.
        return if (TextUtils.isEmpty(t)) false else DateTimeHelper.minuteDiff(now, t!!.toLong()) - 24 * 60 > 0
    }

    private fun sendCommand(payload: String) {
        com.bridarex.tencent_iot.TencentIOT.getInstance().sendCmdSync(BabyProTencentApp.productId, BabyProTencentApp.deviceName, payload, 0)
    }

    /**
     * Redraws the current version and picks the text of the beta link from the stored apply status
     * and whether the last application has expired.
     */
    private fun updateVersionViews() {
        val m = BabyProTencentApp.data!!
        val beta = BabyProTencentApp.data!!.BETA
        val device = BabyProTencentApp.data!!.FIRMWARE
        // The status defaults to 0 for a device that has none stored, which shows the plain beta
        // offer.
        val status = SPUtils.getInstance("ApplyFirmwareStatus").getInt("ApplyFirmwareStatus_${camera!!.deviceId}", 0)
        val prefix = if ("1" == beta) "内测版N" else "V"
        SpanUtils.with(versionInfoView)
            .append(resources.getString(R.string.firmware_version_info_current)).setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .append(prefix + version).setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .create()
        versionInfoView.visibility = View.VISIBLE
        getBetaView.visibility = View.VISIBLE
        // Status 1 shows its text only while the last application is under a day old; an expired
        // status 1 falls back to the plain offer.
        if (status == 0) {
            getBetaView.text = resources.getString(R.string.get_firmware_alpha)
        } else if (1 == status && !isApplyFirmwareExpired()) {
            getBetaView.text = resources.getString(R.string.get_firmware_alpha02)
        } else if ("1" == device && 2 == status) {
            getBetaView.text = resources.getString(R.string.get_firmware_alpha01)
        } else {
            getBetaView.text = resources.getString(R.string.get_firmware_alpha)
        }
        // OR-ing the flag keeps the paint's other flags while underlining the link.
        getBetaView.paint.flags = getBetaView.paint.flags or Paint.UNDERLINE_TEXT_FLAG

        // When a regular update is pending, the new version is shown and the beta link is hidden,
        // so the two offers never show together.
        if ("1" == device && !TextUtils.isEmpty(buildNumber) && buildNumber.toInt() % 2 == 0) {
            showNewVersionInfo()
            getBetaView.visibility = View.GONE
        } else {
            showCurrentVersionInfo()
        }
    }

    private fun showCurrentVersionInfo() {
        val m = BabyProTencentApp.data!!
        val beta = BabyProTencentApp.data!!.BETA
        val device = BabyProTencentApp.data!!.FIRMWARE
        // The beta prefix is used when BETA is "1"; otherwise the version gets "V".
        val prefix = if ("1" == beta) "内测版N" else "V"
        SpanUtils.with(versionInfoView)
            .append(resources.getString(R.string.firmware_version_info_current)).setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .append(prefix + version).setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .create()
        versionInfoView.visibility = View.VISIBLE

        // The button appears only for a beta device that reports FIRMWARE "1", and then offers the
        // final firmware.
        if ("1" == beta && !TextUtils.isEmpty(device) && "1" == device) {
            updateButton.visibility = View.VISIBLE
            updateButton.text = resources.getString(R.string.firmware_download_final)
        } else {
            updateButton.visibility = View.GONE
        }
    }

    private fun recordBackPress() {
        val now = System.currentTimeMillis()
        if (now - lastBackPressTime >= 5000L) {
            lastBackPressTime = now
        }
    }

    /**
     * Re-enables and shows the button as a retry. Clicking it goes through onViewClicked and
     * starts a new upgrade with the same command rules.
     */
    private fun showFailedState() {
        updateButton.visibility = View.VISIBLE
        updateButton.setBackgroundResource(R.drawable.general_btn_shape)
        updateButton.text = getText(R.string.firmware_version_getting_retry)
        updateButton.isEnabled = true
        versionInfoView.text = resources.getString(R.string.firmware_download_failed)
        versionInfoView.setTextColor(resources.getColor(R.color.basis_gray, null))
        versionInfoView.visibility = View.VISIBLE
        logoView.setImageResource(R.drawable.simcam_camera_update_fail)
    }

    private fun showSuccessState() {
        versionInfoView.setTextColor(resources.getColor(R.color.basis_gray, null))
        updateButton.visibility = View.GONE
        versionInfoView.visibility = View.VISIBLE
        logoView.setImageResource(R.drawable.baby_camera_update_nomal)
        // The display text is built in a local value, so buildNumber keeps its digits. Odd build
        // numbers are shown with the beta prefix and alphaVersion instead.
        val shownNumber: String
        // buildNumber "14" is shown as "V14"; "13" is shown with the beta prefix and alphaVersion.
        if (buildNumber.toInt() % 2 == 0) {
            shownNumber = "V$buildNumber"
        } else {
            shownNumber = "内测版N$alphaVersion"
            updateButton.text = resources.getString(R.string.firmware_download_final)
        }
        SpanUtils.with(versionInfoView)
            .append(resources.getString(R.string.firmware_version_info_current)).setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .append(shownNumber).setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .create()
    }

    /**
     * The current version keeps its beta or "V" prefix, but the new version is always shown as "V"
     * plus buildNumber.
     */
    private fun showNewVersionInfo() {
        val m = BabyProTencentApp.data!!
        val prefix = if ("1" == BabyProTencentApp.data!!.BETA) "内测版N" else "V"
        SpanUtils.with(versionInfoView)
            .append(resources.getString(R.string.firmware_version_info_current)).setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .append(prefix + version).setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .appendLine().appendLine()
            .append(resources.getString(R.string.firmware_version_info_new)).setForegroundColor(resources.getColor(R.color.app_color, null))
            .append("V").setForegroundColor(resources.getColor(R.color.app_color, null))
            .append(buildNumber).setForegroundColor(resources.getColor(R.color.app_color, null))
            .create()
        versionInfoView.visibility = View.VISIBLE
        // Restores the button's look and enables it, in case showFailedState or an earlier upgrade
        // changed it.
        updateButton.setBackgroundResource(R.drawable.general_btn_shape)
        updateButton.isEnabled = true
        updateButton.visibility = View.VISIBLE
    }

    companion object {
    }
}
