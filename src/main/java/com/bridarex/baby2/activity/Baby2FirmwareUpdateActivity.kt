/*
 * Runs the firmware upgrade screen for one device: it splits the VER string from Baby2App.data
 * into versions, asks the server for the newest release and, when that equals the current version,
 * for a newer alpha build. An upgrade starts with an UPGRADE_FIRMWARE command through TencentIOT;
 * uiHandler waits 90000 ms, then progressTimer ticks and checkOtaResult decides between success,
 * failure and another wait. Device replies reach commandCallback and are moved to the main looper
 * by commandHandler, which refreshes the versions. The shared flags notUpdating and returnToMain
 * block input during an upgrade and decide whether leaving opens the main screen.
 */
package com.bridarex.baby2.activity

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

import androidx.appcompat.widget.AppCompatImageView

import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.FirmwareAlphaVersionBean
import com.bridarex.baselib.bean.FirmwareVersionBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer

import java.io.IOException

import kotlin.text.substringAfterLast
import kotlin.text.substringBeforeLast

import okhttp3.Call

import app.config.ServerConfig

class Baby2FirmwareUpdateActivity : BaseActivity2() {

    companion object {
        /**
         * Message codes for uiHandler: TIMER_MSG_DOWNLOAD_OUT starts progress polling and
         * MSG_GO_MAIN leaves for the main screen; commandHandler uses its own code 99 on a
         * separate handler.
         */
        private const val TIMER_MSG_DOWNLOAD_OUT = 293
        private const val MSG_GO_MAIN = 294
    }

    /**
     * Created in initView on the main looper with callback; startUpdate and checkOtaResult post
     * delayed messages to it, and onDestroy removes them all.
     */
    private var uiHandler: android.os.Handler? = null
    /**
     * Written only by handleExitAttempt, at most once per 5000 ms.
     */
    private var lastExitAttemptTime: Long = 0
    private val progressTimer = TencentTimer()
    /**
     * Progress counter for polling: set to 0 by startUpdate and raised by 10 on each timer tick;
     * checkOtaResult compares it with 210 to decide when waiting ends.
     */
    private var updateProgress = 0

    private var titleLayout: TitleLayout? = null
    private var versionInfoView: TextView? = null
    private var logoView: androidx.appcompat.widget.AppCompatImageView? = null
    private var updateButton: Button? = null
    private var getBetaButton: TextView? = null

    private var camera: IOTCamera? = null
    /**
     * Read from the launching intent's "deviceId" extra; checkOtaResult sends it to the server and
     * it is passed on to the beta screen.
     */
    private var deviceId: String? = ""

    /**
     * True while idle. startUpdate clears it and the success and failure paths set it back. While
     * false, touches, the back key and the title back button do nothing, and device updates do not
     * redraw the versions.
     */
    private var notUpdating = true
    /**
     * When true, leaving through finish or the title back button opens /app/MainActivity first.
     */
    private var returnToMain = false
    /**
     * Set once the beta screen returns RESULT_OK; afterwards onResume no longer redraws the alpha
     * offer, and the update button sends alphaVersion unless BETA is "1".
     */
    private var upgradedFromAlpha = false
    private var currentVersion: String? = null
    /**
     * An even value together with FIRMWARE "1" is offered as a new release; an odd value is
     * treated as a beta build.
     */
    private var betaVersion: String? = ""
    /**
     * Number cut from the server's alpha .zip name by fetchLatestAlphaVersion; null until that
     * request succeeds, and sent to the beta screen with alphaVersionContent.
     */
    private var alphaVersion: String? = null
    private var alphaVersionContent: String? = null

    override fun getLayoutId(): Int {
        return R.layout.baby2_activity_firmware_update
    }

    /**
     * Registers commandCallback before checking the intent, so even the early returns leave it
     * registered until onDestroy removes it. Without an intent, extras or Baby2App.data the screen
     * closes.
     */
    override fun initData() {
        super.initData()
        camera = Baby2App.camera
        TencentIOT.getInstance().registerCallback(commandCallback)

        val intent = intent
        if (intent == null) {
            ActivityNavigator.finishActivity(this)
            return
        }
        val bundle = intent.extras
        if (bundle == null) {
            ActivityNavigator.finishActivity(this)
            return
        }
        deviceId = bundle.getString("deviceId", "")

        val baby2Data = Baby2App.data
        if (null == baby2Data) {
            finish()
            return
        }

        // Example: VER "120/122" gives currentVersion "120" and betaVersion "122"; VER "120" sets
        // both to "120".
        if (baby2Data.VER.contains("/")) {
            currentVersion = baby2Data.VER.substringBeforeLast("/")
            betaVersion = baby2Data.VER.substringAfterLast("/")
        } else {
            currentVersion = baby2Data.VER
            betaVersion = baby2Data.VER
        }

        // The server check runs only with a known current version; its answers come back later and
        // may redraw over the text chosen below.
        if (!TextUtils.isEmpty(currentVersion)) {
            fetchNewVersion()
        }

        // Example: VER "120/122" with FIRMWARE "1" offers version 122; "120/121", or any FIRMWARE
        // other than "1", falls to showVersionInfo.
        if ("1" == baby2Data.FIRMWARE && !TextUtils.isEmpty(betaVersion) && Integer.parseInt(betaVersion) % 2 == 0) {
            showNewVersion()
        } else {
            showVersionInfo()
        }
    }

    override fun initView() {
        // Uses callback, so the delayed messages from startUpdate and checkOtaResult are handled
        // on the main thread.
        uiHandler = android.os.Handler(Looper.getMainLooper(), callback)
        titleLayout = findViewById(R.id.title)
        versionInfoView = findViewById(R.id.tv_version_info)
        logoView = findViewById(R.id.iv_logo)
        updateButton = findViewById(R.id.btn_update)
        getBetaButton = findViewById(R.id.btn_get_beat)

        bindClickListeners()
    }

    private fun bindClickListeners() {
        updateButton!!.setOnClickListener { view -> onViewClicked(view) }
        getBetaButton!!.setOnClickListener { view -> onViewClicked(view) }

        // Ignored during an upgrade; afterwards it opens the main screen when returnToMain is set,
        // otherwise it only finishes this one.
        titleLayout!!.setOnLeftViewClickListener { view ->
            if (notUpdating) {
                if (returnToMain) {
                    ARouter.getInstance().build("/app/MainActivity").navigation()
                } else {
                    ActivityNavigator.finishActivity(this)
                }
            }
        }
        // The right title view opens a web page through X5WebLauncher.
        titleLayout!!.setOnRightViewClickListener { view -> X5WebLauncher.openUrl(activity) }
    }

    /**
     * Unregisters the device callback and drops uiHandler messages and the timer, so no tick or
     * delayed navigation runs after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        uiHandler?.removeCallbacksAndMessages(null)
        stopProgressTimer()
        cancelRequests()
    }

    /**
     * onActivityResult runs before onResume, so an alpha upgrade started there has already set
     * upgradedFromAlpha and cleared notUpdating, and the offer is not redrawn.
     */
    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this)
        // alphaVersion stays null until fetchLatestAlphaVersion succeeds, so resumes before that
        // return here.
        if (TextUtils.isEmpty(alphaVersion) || TextUtils.isEmpty(currentVersion)) return
        if (Integer.parseInt(alphaVersion) > Integer.parseInt(currentVersion)) {
            // Asks the device to report; its reply reaches commandHandler through commandCallback.
            sendCommand("CHECK_ONLINE")
            if (!upgradedFromAlpha && notUpdating) {
                showAlphaVersionInfo()
            }
        }
    }

    /**
     * Shows the current version and an underlined link to the beta screen whose text follows the
     * saved apply status for this device: 0 or any unmatched case gives get_firmware_alpha, 1
     * within the time limit gives get_firmware_alpha02, 2 with FIRMWARE "1" gives
     * get_firmware_alpha01.
     */
    private fun showAlphaVersionInfo() {
        val cachedUpdate = Baby2App.data
        val betaAttribute = cachedUpdate!!.BETA
        val firmwareAvailable = Baby2App.data!!.FIRMWARE
        val applyStatus = SPUtils.getInstance("ApplyFirmwareStatus").getInt("ApplyFirmwareStatus_" + camera!!.deviceId, 0)
        val betaLabel = if ("1" == betaAttribute) "内测版N" else "V"

        SpanUtils.with(versionInfoView)
            .append(resources.getString(R.string.firmware_version_info_current))
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .append(betaLabel + currentVersion)
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .create()
        versionInfoView!!.visibility = View.VISIBLE
        getBetaButton!!.visibility = View.VISIBLE

        if (applyStatus == 0) {
            getBetaButton!!.text = resources.getString(R.string.get_firmware_alpha)
        } else if (1 == applyStatus && !isApplyTimeExpired()) {
            getBetaButton!!.text = resources.getString(R.string.get_firmware_alpha02)
        } else if ("1" == firmwareAvailable && 2 == applyStatus) {
            getBetaButton!!.text = resources.getString(R.string.get_firmware_alpha01)
        } else {
            getBetaButton!!.text = resources.getString(R.string.get_firmware_alpha)
        }
        getBetaButton!!.paint.flags = getBetaButton!!.paint.flags or Paint.UNDERLINE_TEXT_FLAG

        // When a release is also waiting, the link is hidden and the update offer wins; otherwise
        // showVersionInfo redraws the same current-version text and sets the update button.
        if ("1" == firmwareAvailable && !TextUtils.isEmpty(betaVersion) && Integer.parseInt(betaVersion) % 2 == 0) {
            showNewVersion()
            getBetaButton!!.visibility = View.GONE
        } else {
            showVersionInfo()
        }
    }

    // True once more than 1440 have passed since the last beta application
    private fun isApplyTimeExpired(): Boolean {
        val nowMillis = System.currentTimeMillis()
        val cachedTime = SPUtils.getInstance("ApplyFirmwareTime").getString("ApplyFirmwareTime_" + camera!!.deviceId)
        // onViewClicked saves an empty time, so after an update click this stays false until a new
        // time is saved.
        if (TextUtils.isEmpty(cachedTime)) return false
        // Example: if minuteDiff returns 1441 the result is true; 1440 gives false.
        return DateTimeHelper.minuteDiff(nowMillis, cachedTime.toLong()) - 1440 > 0
    }

    /**
     * Shows only the current version, prefixed with the beta label when BETA is "1" and with "V"
     * otherwise. The update button appears, labelled firmware_download_final, only when both BETA
     * and FIRMWARE are "1"; in all other cases it is hidden.
     */
    private fun showVersionInfo() {
        val cachedUpdate = Baby2App.data
        val betaAttribute = cachedUpdate!!.BETA
        val firmwareAvailable = Baby2App.data!!.FIRMWARE
        val betaLabel = if ("1" == betaAttribute) "内测版N" else "V"

        SpanUtils.with(versionInfoView)
            .append(resources.getString(R.string.firmware_version_info_current))
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .append(betaLabel + currentVersion)
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .create()
        versionInfoView!!.visibility = View.VISIBLE

        if ("1" == betaAttribute && !TextUtils.isEmpty(firmwareAvailable) && "1" == firmwareAvailable) {
            updateButton!!.visibility = View.VISIBLE
            updateButton!!.text = resources.getString(R.string.firmware_download_final)
        } else {
            updateButton!!.visibility = View.GONE
        }
    }

    /**
     * Shows the current version and, two lines below, the offered version "V" plus betaVersion in
     * the app colour, then enables and shows the update button.
     */
    private fun showNewVersion() {
        val cachedUpdate = Baby2App.data
        val betaAttribute = cachedUpdate!!.BETA
        val betaLabel = if ("1" == betaAttribute) "内测版N" else "V"

        SpanUtils.with(versionInfoView)
            .append(resources.getString(R.string.firmware_version_info_current))
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .append(betaLabel + currentVersion)
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .appendLine()
            .appendLine()
            .append(resources.getString(R.string.firmware_version_info_new))
            .setForegroundColor(resources.getColor(R.color.app_color, null))
            .append("V")
            .setForegroundColor(resources.getColor(R.color.app_color, null))
            .append(betaVersion ?: "")
            .setForegroundColor(resources.getColor(R.color.app_color, null))
            .create()

        versionInfoView!!.visibility = View.VISIBLE
        updateButton!!.setBackgroundResource(R.drawable.general_btn_shape)
        updateButton!!.isEnabled = true
        updateButton!!.visibility = View.VISIBLE
    }

    /**
     * Runs on the main looper. Returning false lets the Handler's own handleMessage run too, which
     * a plain android.os.Handler leaves empty.
     */
    private val callback = android.os.Handler.Callback { msg ->
        when (msg.what) {
            // Arrives 90000 ms after startUpdate; from then on progressTimer drives
            // onProgressTick.
            TIMER_MSG_DOWNLOAD_OUT -> progressTimer.start(0, 10000) { onProgressTick() }
            // Posted 4000 ms after a successful OTA answer.
            MSG_GO_MAIN -> {
                stopProgressTimer()
                ARouter.getInstance().build("/app/MainActivity").navigation()
                // Cleared before finishing so that, if ActivityNavigator.finishActivity reaches
                // the overridden finish, the main screen is not opened a second time.
                returnToMain = false
                ActivityNavigator.finishActivity(this)
            }
        }
        false
    }

    /**
     * Queries the server on the first tick and from the fourth tick on. Trace: tick 1 sees 0,
     * checks and leaves 10; ticks 2 and 3 reach 20 and 30 without a check; tick 4 reaches 40 and
     * checks, as does every later tick. The value reaches 210 on tick 21.
     */
    private fun onProgressTick() {
        if (updateProgress == 0) {
            checkOtaResult()
        }
        updateProgress += 10
        if (updateProgress >= 40) {
            checkOtaResult()
        }
    }

    private fun stopProgressTimer() {
        progressTimer.stop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) return
        data.extras ?: return
        // Only request code 295 with RESULT_OK and some extras starts the alpha upgrade; the
        // extras themselves are not read.
        if (requestCode == 295 && resultCode == RESULT_OK) {
            // Set before startUpdate so the following onResume and any later update click take the
            // alpha path.
            upgradedFromAlpha = true
            startUpdate("UPGRADE_FIRMWARE," + alphaVersion)
        }
    }

    /**
     * Asks for the newest release for this camera's device type. The alpha check runs only when
     * the version in the returned file name equals currentVersion; errors and other answers are
     * dropped.
     */
    private fun fetchNewVersion() {
        val url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0)
        // The URL is built first, but nothing is sent without a camera.
        if (camera == null) return
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera!!.deviceType)), object : JsonCallback<FirmwareVersionBean>() {
            override fun onError(call: Call, e: IOException) {}

            override fun onSuccess(bean: FirmwareVersionBean?) {
                if (bean == null) return
                if (bean.getIs_success() == 1) {
                    val str = bean.getData()
                    if (str.contains(".zip")) {
                        // Takes the text between the first "." and ".zip". Example: "fw.122.zip"
                        // gives indexes 3 and 6, so "122". For "122.zip" the first dot belongs to
                        // ".zip", minOf picks 3 for both ends and the result is empty, so nothing
                        // matches.
                        val version = bean.getData()!!.substring(
                            minOf(bean.getData()!!.indexOf(".") + 1, bean.getData()!!.indexOf(".zip")),
                            bean.getData()!!.indexOf(".zip")
                        )
                        if (!TextUtils.isEmpty(currentVersion) && !TextUtils.isEmpty(version) && currentVersion == version) {
                            fetchLatestAlphaVersion()
                        }
                    }
                }
            }
        })
    }

    private fun fetchLatestAlphaVersion() {
        val url = ServerConfig.getServerPath("ota/app/ota/v2/getLatestVersion", 0)
        val userId = SpUtils.getString(this, "USERUID")
        // Without a saved USERUID no request is made.
        if (TextUtils.isEmpty(userId)) return
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildUserDeviceTypeParams(userId, "3030")), object : JsonCallback<FirmwareAlphaVersionBean>() {
            // Read when the callback object is built, so the comparison uses VER as it was when
            // the request was sent.
            private val currentVer = Baby2App.data!!.VER

            override fun onError(call: Call, e: IOException) {}

            override fun onSuccess(bean: FirmwareAlphaVersionBean?) {
                if (bean == null) return
                if (bean.getIs_success() == 1) {
                    val remoteVersion = bean.getData()
                    if (remoteVersion != null && remoteVersion.getVersion()!!.contains(".zip")) {
                        // Same cut as in fetchNewVersion: the text between the first "." and
                        // ".zip".
                        alphaVersion = bean.getData()?.let { data ->
                            data.getVersion()?.substring(
                                minOf(data.getVersion()!!.indexOf(".") + 1, data.getVersion()!!.indexOf(".zip")),
                                data.getVersion()!!.indexOf(".zip")
                            )
                        }
                        alphaVersionContent = remoteVersion.getContent()
                        val sanitized = if (currentVer.contains("/")) {
                            currentVer.substringBeforeLast("/")
                        } else {
                            currentVer
                        }
                        // Example: alpha "125" against sanitized "120" shows the offer; an equal
                        // or lower alpha shows nothing new.
                        if (!TextUtils.isEmpty(alphaVersion) && !TextUtils.isEmpty(sanitized) && Integer.parseInt(alphaVersion) > Integer.parseInt(sanitized)) {
                            showAlphaVersionInfo()
                        }
                    }
                }
            }
        })
    }

    /**
     * Order matters: progress is reset and notUpdating cleared before the command goes out, so the
     * dispatch overrides block input from the start. Polling begins only through the delayed
     * message 90000 ms later.
     */
    private fun startUpdate(command: String) {
        updateProgress = 0
        notUpdating = false
        versionInfoView!!.text = resources.getString(R.string.firmware_update_tips)
        versionInfoView!!.setTextColor(resources.getColor(R.color.basis_gray, null))
        versionInfoView!!.visibility = View.VISIBLE
        val registry = GlideProvider.getRequestManager(activity)
        // Loads the updating image at 268 by 268 into the logo; skipped when no request manager is
        // returned.
        registry?.load(R.drawable.firmware_updating)?.override(268, 268)?.into(logoView!!)
        updateButton!!.visibility = View.GONE
        getBetaButton!!.visibility = View.GONE
        uiHandler!!.sendEmptyMessageDelayed(TIMER_MSG_DOWNLOAD_OUT, 90000)
        sendCommand(command)
    }

    private fun sendCommand(command: String) {
        // Uses Baby2App.productId and deviceName; the result of sendCmdSync is not read here, and
        // answers come through commandCallback.
        TencentIOT.getInstance().sendCmdSync(Baby2App.productId, Baby2App.deviceName, command, 0)
    }

    /**
     * Only commandRequest does work: a JSON payload updates Baby2App.data and is handed to
     * commandHandler as code 99, so the views are touched on the main thread.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(sei: String?) {}

        override fun avDataRecvHandle(channel: String?, data: ByteArray?, dataType: Int) {}

        override fun onDeviceMsgArrived(topic: String?, payload: ByteArray?, length: Int) {}

        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2App.updateDeviceData(requestCmd)
                commandHandler.sendEmptyMessage(99)
            }
        }
    }

    /**
     * While idle, refreshes the versions from the newest device data and stores the apply status:
     * FIRMWARE "1" with odd betaVersion saves 2, with even saves 0 and offers the release;
     * otherwise the status returns to 0 once the apply time has expired. Every message is
     * consumed.
     */
    private val commandHandler: android.os.Handler = android.os.Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == 99) {
            val update = Baby2App.data ?: return@Handler false
            if (notUpdating) {
                logoView!!.setImageResource(R.drawable.baby_camera_update_nomal)
                if (update.VER.contains("/")) {
                    currentVersion = update.VER.substringBeforeLast("/")
                    betaVersion = update.VER.substringAfterLast("/")
                } else {
                    currentVersion = update.VER
                    betaVersion = update.VER
                }
                if ("1" == update.FIRMWARE) {
                    // An odd version number marks a beta build
                    if (!TextUtils.isEmpty(betaVersion) && Integer.parseInt(betaVersion) % 2 != 0) {
                        SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera!!.deviceId, 2)
                    } else {
                        showNewVersion()
                        SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera!!.deviceId, 0)
                    }
                } else {
                    if (isApplyTimeExpired()) {
                        SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera!!.deviceId, 0)
                    }
                    showVersionInfo()
                }
            }
            // Checked even during an upgrade: a BETA_UPGRADE report with result "0" ends it at
            // once, stopping the timer and dropping a pending start message so polling never
            // begins.
            if ("BETA_UPGRADE" == update.REQUEST_CMD && "0" == update.betaDownloadResult) {
                notUpdating = true
                returnToMain = false
                showDownloadFailedState()
                stopProgressTimer()
                uiHandler?.removeMessages(TIMER_MSG_DOWNLOAD_OUT)
            }
        }
        true
    }

    /**
     * Polls the OTA result for deviceId. Answer "1" is success, "0" fails at once, and any other
     * or missing value waits until updateProgress reaches 210.
     */
    private fun checkOtaResult() {
        val url = ServerConfig.getServerPath("ota/ota/getOtaIfSuccess", 0)
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceParams(deviceId)), object : JsonCallback<FirmwareVersionBean>() {
            // The flags re-enable touch and back and send a later finish to main. The next tick
            // asks again, until the same 210 limit as below ends polling with the failure state.
            override fun onError(call: Call, e: IOException) {
                returnToMain = true
                notUpdating = true
                if (210 <= updateProgress) {
                    showDownloadFailedState()
                    stopProgressTimer()
                }
            }

            override fun onSuccess(bean: FirmwareVersionBean?) {
                // An empty response fails at once and, unlike the other failures, leaves
                // returnToMain false.
                if (bean == null) {
                    notUpdating = true
                    returnToMain = false
                    showDownloadFailedState()
                    stopProgressTimer()
                    return
                }
                when {
                    500713 == bean.getIs_success() -> {
                        // This code sends the user to the login screen; no flag or timer is
                        // changed.
                        Router.jumpToLogin(activity, true, true)
                    }
                    // Success: MSG_GO_MAIN follows 4000 ms later and stops the timer there.
                    bean.getData() != null && 1 == Integer.parseInt(bean.getData()) -> {
                        ToastUtil.showCenter(activity, resources.getString(R.string.firmware_download_successful))
                        notUpdating = true
                        returnToMain = true
                        showFinalVersion()
                        uiHandler!!.sendEmptyMessageDelayed(MSG_GO_MAIN, 4000)
                    }
                    // Example: data "2" at updateProgress 120 returns and the next tick asks
                    // again; the same answer at 210 shows the failure.
                    bean.getData() == null || Integer.parseInt(bean.getData()) != 0 -> {
                        // Keep waiting until the progress reaches 210
                        if (210 > updateProgress) return
                        notUpdating = true
                        returnToMain = true
                        showDownloadFailedState()
                        stopProgressTimer()
                    }
                    else -> {
                        // Only data "0" reaches this branch.
                        notUpdating = true
                        returnToMain = true
                        showDownloadFailedState()
                        stopProgressTimer()
                    }
                }
            }
        })
    }

    /**
     * Stores the time of an exit attempt at most once per 5000 ms. Example: attempts at t, t+2000
     * and t+6000 store t and t+6000 but not t+2000.
     */
    private fun handleExitAttempt() {
        val nowMillis = System.currentTimeMillis()
        if (nowMillis - lastExitAttemptTime >= 5000) {
            lastExitAttemptTime = nowMillis
        }
    }

    /**
     * Shared failure view: the button becomes an enabled retry, and pressing it runs onViewClicked
     * and a new startUpdate.
     */
    private fun showDownloadFailedState() {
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
     * Even betaVersion shows "V" plus betaVersion; odd shows the beta label plus alphaVersion. The
     * button text set in the odd case stays unseen until the button, hidden above, is shown again.
     */
    private fun showFinalVersion() {
        versionInfoView!!.setTextColor(resources.getColor(R.color.basis_gray, null))
        updateButton!!.visibility = View.GONE
        versionInfoView!!.visibility = View.VISIBLE
        logoView!!.setImageResource(R.drawable.baby_camera_update_nomal)

        // The display text, with a prefix such as "V122", is built in a local value; betaVersion
        // keeps its plain number.
        val shownVersion: String
        if (Integer.parseInt(betaVersion) % 2 == 0) {
            shownVersion = "V" + betaVersion
        } else {
            shownVersion = "内测版N" + alphaVersion
            updateButton!!.text = resources.getString(R.string.firmware_download_final)
        }

        SpanUtils.with(versionInfoView)
            .append(resources.getString(R.string.firmware_version_info_current))
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .append(shownVersion)
            .setForegroundColor(resources.getColor(R.color.basis_gray, null))
            .create()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN is swallowed during an upgrade; returning false without calling super
        // means no view receives the start of the gesture. Other actions still go to super.
        if (ev.action == MotionEvent.ACTION_DOWN && !notUpdating) {
            handleExitAttempt()
            return false
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Consumes every back key event while updating, so the system back action never runs.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && !notUpdating) {
            handleExitAttempt()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * When returnToMain is set, this opens the main screen before finishing.
     */
    override fun finish() {
        if (returnToMain) {
            ARouter.getInstance().build("/app/MainActivity").navigation()
        }
        super.finish()
    }

    /**
     * Bound to both buttons. The update button picks the version: BETA "1" sends betaVersion,
     * otherwise alphaVersion after an alpha approval, else betaVersion.
     */
    fun onViewClicked(view: View) {
        if (view.id == R.id.btn_update) {
            val cachedUpdate = Baby2App.data
            if ("1" == cachedUpdate!!.BETA) {
                startUpdate("UPGRADE_FIRMWARE,$betaVersion")
            } else {
                if (upgradedFromAlpha) {
                    startUpdate("UPGRADE_FIRMWARE,$alphaVersion")
                } else {
                    startUpdate("UPGRADE_FIRMWARE,$betaVersion")
                }
            }
            // Clearing the apply time and status makes isApplyTimeExpired false and the alpha link
            // read get_firmware_alpha the next time it is drawn.
            SPUtils.getInstance("ApplyFirmwareTime").put("ApplyFirmwareTime_" + camera!!.deviceId, "")
            SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera!!.deviceId, 0)
        } else if (view.id == R.id.btn_get_beat) {
            val bundle = Bundle()
            bundle.putString("deviceId", deviceId)
            bundle.putString("alpha_version", alphaVersion)
            bundle.putString("alpha_version_content", alphaVersionContent)
            // Request code 295 must match the check in onActivityResult.
            startActivityForResult(Intent(this, Baby2FirmwareUpdateBetaActivity::class.java).putExtras(bundle), 295)
        }
    }
}
