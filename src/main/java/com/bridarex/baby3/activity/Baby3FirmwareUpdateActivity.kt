/*
 * Runs the camera firmware update screen. It reads the device's reported version from
 * Baby3App.data, shows the installed build and any newer one, and starts an upgrade to either the
 * regular build or a beta build picked in Baby3FirmwareUpdateBetaActivity. Version checks are two
 * chained HTTP requests: first the release build, then the latest beta, and the beta is fetched
 * only when the device already runs the release. Starting an update sends an UPGRADE_FIRMWARE
 * command through TencentIOT. After 90 seconds a TencentTimer with a 10-second interval polls the
 * server until it reports success or failure, or the progress counter reaches 210. Device state
 * pushed back through the command callback is redrawn on the main looper, and updateIdle blocks
 * back keys, touches and redraws while an update runs.
 */
package com.bridarex.baby3.activity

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

import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.SPUtils
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.FirmwareAlphaVersionBean
import com.bridarex.baselib.bean.FirmwareVersionBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.device.x5web.X5WebLauncher
import app.config.ServerConfig
import com.alibaba.android.arouter.launcher.ARouter

import java.io.IOException

import okhttp3.Call

class Baby3FirmwareUpdateActivity : BaseActivity2() {


    companion object


    /**
     * Taken from the launching intent's "deviceId" extra; it signs the OTA status request and is
     * passed on to the beta screen.
     */
    private var deviceId = ""
    private val timer = TencentTimer()

    override fun getLayoutId(): Int {
        return R.layout.baby3_activity_firmware_update
    }

    private lateinit var titleLayout: TitleLayout
    private lateinit var versionInfoView: TextView
    private lateinit var logoView: AppCompatImageView
    private lateinit var updateButton: Button
    private lateinit var betaButton: TextView

    /**
     * Part of VER after the last "/", or all of VER when there is no slash. An even value on a
     * FIRMWARE "1" device is what the code offers as a new build. showUpdatedState later replaces
     * it with a prefixed display label.
     */
    private var buildNumber = ""

    /** True when no OTA operation is in progress. */
    private var updateIdle = true

    /**
     * Written only by throttleBackPress, at most once per 5 seconds.
     */
    private var lastBackPressTime = 0L

    /** Timer counter for firmware update progress polling. */
    private var progress = 0

    private var camera: IOTCamera? = null
    /**
     * Part of VER before the last "/", or all of VER. It is compared as a string with the server's
     * release number and as an integer with the beta number.
     */
    private var version: String? = null
    /**
     * When true, finish() and the title back button route to the main screen. It is set once an
     * OTA status request comes back, and cleared by a failed beta download from the device and by
     * the 294 message.
     */
    private var finishToMain = false

    /** Whether the user selected the beta firmware version for update. */
    private var alphaVersionSelected = false

    /**
     * Number cut from the beta file name by fetchLatestAlphaVersion; it stays null until that
     * request succeeds, which keeps the onResume check off.
     */
    private var alphaVersion: String? = null
    private var alphaVersionContent: String? = null

    /**
     * Main-looper handler for the delayed 293 (start polling) and 294 (leave after success)
     * messages. It is created in onLayoutInit, so onDestroy checks that it was initialised before
     * clearing it.
     */
    private lateinit var handler: Handler

    private fun stopTimer() {
        timer.stop()
    }

    override fun onPostInit() {
        super.onPostInit()

        // camera must be set here because checkNewVersion reads its deviceType and the SPUtils
        // keys use its deviceId.
        camera = Baby3App.camera
        TencentIOT.getInstance().registerCallback(commandCallbackListener)

        val intent = intent ?: run {
            ActivityNavigator.finishActivity(this)
            return
        }

        val extras = intent.extras ?: run {
            ActivityNavigator.finishActivity(this)
            return
        }

        deviceId = extras.getString("deviceId", "")

        val deviceInfo = Baby3App.data ?: run {
            finish()
            return
        }

        // For VER "105/106", version becomes "105" and buildNumber "106". With FIRMWARE "1", the
        // even 106 selects the new-version view.
        if (deviceInfo.VER.contains("/")) {
            this.version = deviceInfo.VER.substringBeforeLast("/")
            this.buildNumber = deviceInfo.VER.substringAfterLast("/")
        } else {
            this.version = deviceInfo.VER
            this.buildNumber = deviceInfo.VER
        }

        // The release lookup is skipped when no version could be read.
        if (!TextUtils.isEmpty(this.version)) {
            checkNewVersion()
        }

        if ("1" == deviceInfo.FIRMWARE) {
            // An empty buildNumber falls to the current-version view here, while commandHandler
            // shows the new-version view for it.
            if (!TextUtils.isEmpty(buildNumber) && Integer.parseInt(buildNumber) % 2 == 0) {
                showNewVersion()
            } else {
                showCurrentVersion()
            }
        } else {
            showCurrentVersion()
        }
    }

    override fun onLayoutInit() {
        handler = Handler(Looper.getMainLooper(), updateCallback)

        titleLayout = findViewById(R.id.title)
        versionInfoView = findViewById(R.id.tv_version_info)
        logoView = findViewById(R.id.iv_logo)
        updateButton = findViewById(R.id.btn_update)
        betaButton = findViewById(R.id.btn_get_beat)

        bindListeners()
    }

    /**
     * Asks the server for the newest beta for this user and device type "3030". It calls
     * showVersionInfo only when that beta is numerically newer than the installed version. Errors
     * and unsuccessful replies leave alphaVersion unchanged.
     */
    private fun fetchLatestAlphaVersion() {
        val url = ServerConfig.getServerPath("ota/app/ota/v2/getLatestVersion", 0)
        val userUid = SpUtils.getString(this, "USERUID")
        // Nothing is fetched when no user id is stored.
        if (TextUtils.isEmpty(userUid)) return

        // This local shadows the version field and holds the raw VER, which is why the slash is
        // stripped again below.
        val version = Baby3App.data!!.VER

        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildUserDeviceTypeParams(userUid, "3030")),
            object : JsonCallback<FirmwareAlphaVersionBean>() {
                override fun onError(call: Call, e: IOException) {}

                override fun onSuccess(response: FirmwareAlphaVersionBean?) {
                    if (response == null) return
                    if (response.is_success == 1 && response.data != null) {
                        val data = response.data!!
                        if (data.version.contains(".zip")) {
                            // The number sits between the first "." and ".zip". For "fw.107.zip"
                            // the start is 3 and the end 6, giving "107". For "107.zip" the minOf
                            // picks 3 for both ends, so the result is empty and the comparison
                            // below is skipped.
                            alphaVersion = data.version.substring(
                                minOf(data.version.indexOf(".") + 1, data.version.indexOf(".zip")),
                                data.version.indexOf(".zip")
                            )
                            alphaVersionContent = data.content
                            val localBuildStr = if (version.contains("/")) {
                                version.substringBeforeLast("/")
                            } else version

                            // The beta is offered only when its number is larger, e.g. alpha "107"
                            // over local "105".
                            if (!TextUtils.isEmpty(alphaVersion) &&
                                !TextUtils.isEmpty(localBuildStr) &&
                                Integer.parseInt(alphaVersion!!) > Integer.parseInt(localBuildStr)
                            ) {
                                showVersionInfo()
                            }
                        }
                    }
                }
            })
    }

    /**
     * Fetches the latest release file name for the camera's device type. The beta lookup runs only
     * when that release number equals the installed version, so a device behind the release never
     * reaches the beta offer. Nothing happens without a camera or on a network error.
     */
    private fun checkNewVersion() {
        val url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0)
        if (camera == null) return
        OkHttp3Utils.getInstance().post(url,
            UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera!!.deviceType)),
            object : JsonCallback<FirmwareVersionBean>() {

                override fun onError(call: Call, e: IOException) {}

                override fun onSuccess(bean: FirmwareVersionBean?) {
                    if (bean == null) return
                    if (bean.is_success == 1) {
                        if (bean.data.contains(".zip")) {
                            // This local shadows the buildNumber field; the field is not changed
                            // by the release check.
                            val buildNumber =
                                bean.data.substring(minOf(bean.data.indexOf(".") + 1, bean.data.indexOf(".zip")), bean.data.indexOf(".zip"))
                            if (!TextUtils.isEmpty(version) && !TextUtils.isEmpty(buildNumber) &&
                                version == buildNumber
                            ) {
                                fetchLatestAlphaVersion()
                            }
                        }
                    }
                }
            })
    }

    // Handles device state changes reported through the command callback
    private val commandHandler = Handler(Looper.getMainLooper()) { message ->
        if (message.what == 99) {
            val data =
                Baby3App.data ?: return@Handler false

            // Redraws only while no update runs, so a device report cannot overwrite the progress
            // view.
            if (updateIdle) {
                logoView.setImageResource(R.drawable.baby_camera_update_nomal)
                if (data.VER.contains("/")) {
                    this.version = data.VER.substringBeforeLast("/")
                    this.buildNumber = data.VER.substringAfterLast("/")
                } else {
                    this.version = data.VER
                    this.buildNumber = data.VER
                }
                if ("1" == data.FIRMWARE) {
                    // Status 0 re-enables the plain apply label for an even or empty build. Status
                    // 2 marks an odd build, which lets showVersionInfo pick the alpha01 label on a
                    // FIRMWARE "1" device.
                    if (TextUtils.isEmpty(buildNumber) ||
                        Integer.parseInt(buildNumber) % 2 == 0
                    ) {
                        showNewVersion()
                        SPUtils.getInstance("ApplyFirmwareStatus")
                            .put(
                                "ApplyFirmwareStatus_" + camera!!.deviceId,
                                0
                            )
                    } else {
                        SPUtils.getInstance("ApplyFirmwareStatus")
                            .put("ApplyFirmwareStatus_" + camera!!.deviceId, 2)
                    }
                } else {
                    // Once 24 hours have passed since an apply, the stored status is reset to 0.
                    // Without a stored time, the status stays as it was.
                    if (isApplyCooldownPassed()) {
                        SPUtils.getInstance("ApplyFirmwareStatus")
                            .put(
                                "ApplyFirmwareStatus_" + camera!!.deviceId,
                                0
                            )
                    }
                    showCurrentVersion()
                }
            }
            // A failed beta download report ends the update at once: it stops the running timer
            // and drops a pending 293, so polling cannot start later.
            if ("BETA_UPGRADE" == data.REQUEST_CMD){
                if ("0" == data.betaDownloadResult){
                    updateIdle = true
                    finishToMain = false
                    showRetryState()
                    stopTimer()
                    handler.removeMessages(293)
                }
            }
        }
        true
    }

    private fun bindListeners() {
        updateButton.setOnClickListener { onViewClicked(it) }
        betaButton.setOnClickListener { onViewClicked(it) }
        titleLayout.setOnLeftViewClickListener {
            // Ignored while an update runs. finishToMain only opens the main screen here; it does
            // not finish this activity.
            if (updateIdle) {
                if (finishToMain) {
                    ARouter.getInstance().build("/app/MainActivity").navigation()
                } else {
                    ActivityNavigator.finishActivity(this)
                }
            }
        }
        titleLayout.setOnRightViewClickListener {
            X5WebLauncher.openUrl(currentActivity)
        }
    }

    /**
     * Draws the current version and the beta button whenever a newer beta is known. It then hands
     * the version view and update button to showNewVersion or showCurrentVersion, which redraw the
     * version text themselves.
     */
    private fun showVersionInfo() {
        val deviceInfo = Baby3App.data
        val isBeta = "1" == deviceInfo!!.BETA
        val isForceUpdate = "1" == deviceInfo.FIRMWARE
        // Reads 0 when nothing is stored for this camera.
        val applyStatus =
            SPUtils.getInstance("ApplyFirmwareStatus").getInt("ApplyFirmwareStatus_" + camera!!.deviceId, 0)

        // Beta devices show the current version with the "内测版N" prefix, all others with "V".
        val versionPrefix = if (isBeta) "内测版N" else "V"
        SpanUtils.with(versionInfoView)
            .append(getResources().getString(R.string.firmware_version_info_current))
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .append(versionPrefix + version)
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .create()
        versionInfoView.setVisibility(View.VISIBLE)

        betaButton.setVisibility(View.VISIBLE)
        when {
            // Status 0, and any combination not matched below, shows the plain apply label. Status
            // 1 shows alpha02 only while the 24-hour cooldown has not passed. Status 2 shows
            // alpha01 only on a FIRMWARE "1" device.
            applyStatus == 0 -> betaButton.setText(
                getResources().getString(R.string.get_firmware_alpha)
            )
            applyStatus == 1 && !isApplyCooldownPassed() -> betaButton.setText(
                getResources().getString(R.string.get_firmware_alpha02)
            )
            isForceUpdate && applyStatus == 2 -> betaButton.setText(
                getResources().getString(R.string.get_firmware_alpha01)
            )
            else -> betaButton.setText(
                getResources().getString(R.string.get_firmware_alpha)
            )
        }
        // OR-ing the underline flag keeps the paint's other flags.
        betaButton.getPaint().setFlags(betaButton.getPaint().getFlags() or Paint.UNDERLINE_TEXT_FLAG)

        // A pending even release takes priority, and the beta button is then hidden.
        if ("1" == deviceInfo.FIRMWARE && !TextUtils.isEmpty(buildNumber) &&
            Integer.parseInt(buildNumber) % 2 == 0
        ) {
            showNewVersion()
            betaButton.setVisibility(View.GONE)
        } else {
            showCurrentVersion()
        }
    }

    /**
     * Shows only the installed version. The update button stays visible only for a beta device
     * with FIRMWARE "1", labelled for installing the final build.
     */
    private fun showCurrentVersion() {
        val deviceInfo =
            Baby3App.data
        val isBeta = "1" == deviceInfo!!.BETA
        val isForceUpdate = "1" == deviceInfo.FIRMWARE
        val versionPrefix = if (isBeta) "内测版N" else "V"

        SpanUtils.with(versionInfoView)
            .append(getResources().getString(R.string.firmware_version_info_current))
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .append(versionPrefix + version)
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .create()
        versionInfoView.setVisibility(View.VISIBLE)

        // isForceUpdate already implies a non-empty FIRMWARE value.
        if (isBeta && !TextUtils.isEmpty(deviceInfo.FIRMWARE) && isForceUpdate) {
            updateButton.setVisibility(View.VISIBLE)
            updateButton.setText(getResources().getString(R.string.firmware_download_final))
        } else {
            updateButton.setVisibility(View.GONE)
        }
    }

    /**
     * Shows the installed version and, two lines below, buildNumber as the new version in the app
     * colour. It enables the update button, which may have been disabled or restyled before.
     */
    private fun showNewVersion() {
        val deviceInfo =
            Baby3App.data
        val isBeta = "1" == deviceInfo!!.BETA
        val versionPrefix = if (isBeta) "内测版N" else "V"

        SpanUtils.with(versionInfoView)
            .append(getResources().getString(R.string.firmware_version_info_current))
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .append(versionPrefix + version)
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .appendLine().appendLine()
            .append(getResources().getString(R.string.firmware_version_info_new))
            .setForegroundColor(getResources().getColor(R.color.app_color, null))
            .append("V")
            .setForegroundColor(getResources().getColor(R.color.app_color, null))
            .append(buildNumber)
            .setForegroundColor(getResources().getColor(R.color.app_color, null))
            .create()
        versionInfoView.setVisibility(View.VISIBLE)

        updateButton.setBackgroundResource(R.drawable.general_btn_shape)
        updateButton.setEnabled(true)
        updateButton.setVisibility(View.VISIBLE)
    }

    /**
     * Check if 24 hours have elapsed since the last firmware apply.
     */
    private fun isApplyCooldownPassed(): Boolean {
        // Returns true only when a stored apply time exists and DateTimeHelper.minuteDiff reports
        // more than 1440 minutes. For example, 1500 minutes gives 1500 - 1440 = 60 > 0. An empty
        // stored time, as written by onViewClicked, returns false.
        val currentTime = System.currentTimeMillis()
        val stored = SPUtils.getInstance("ApplyFirmwareTime")
            .getString("ApplyFirmwareTime_${camera!!.deviceId}")

        if (TextUtils.isEmpty(stored)) return false

        val elapsed = DateTimeHelper.minuteDiff(currentTime, stored!!.toLong())
        return elapsed - 24 * 60 > 0
    }

    private fun sendCommand(cmd: String) {
        // Sends a text command to the device named by Baby3App.productId and deviceName; the
        // device is not selected by deviceId.
        TencentIOT.getInstance().sendCmdSync(Baby3App.productId, Baby3App.deviceName, cmd, 0)
    }

    private val updateCallback = Handler.Callback { message ->
        when (message.what) {
            // Start polling the OTA result every 10 seconds
            293 -> {
                // The first tick polls at progress 0. Ticks at 10, 20 and 30 only count. From 40
                // on, every tick polls, and progress reaches the 210 limit on the 21st tick.
                timer.start(0, 1000L * 10) {
                    if (progress == 0) requestOtaStatus()
                    progress += 10
                    if (progress >= 40) requestOtaStatus()
                }
            }
            // finishToMain is cleared before finishing so finish() does not open the main screen a
            // second time.
            294 -> {
                stopTimer()
                ARouter.getInstance().build("/app/MainActivity").navigation()
                finishToMain = false
                ActivityNavigator.finishActivity(this)
            }
        }
        // Returning false lets Handler.handleMessage run as well.
        false
    }

    override fun onResume() {
        super.onResume()
        Baby3App.setCurrentActivity(this)

        // Once a newer beta is known, every return to this screen asks the device to report its
        // state. The beta offer is redrawn unless the user already picked the beta or an update is
        // running.
        if (!TextUtils.isEmpty(alphaVersion) && !TextUtils.isEmpty(version)
            && Integer.parseInt(alphaVersion!!) > Integer.parseInt(version!!)
        ) {
            sendCommand("CHECK_ONLINE")
            if (!alphaVersionSelected && updateIdle) {
                showVersionInfo()
            }
        }
    }

    /**
     * Puts the screen into its busy state, then sends the command. progress restarts at 0, and
     * updateIdle false blocks back keys and touches. Polling is scheduled 90 seconds out before
     * the command goes to the device.
     */
    private fun startFirmwareUpdate(cmd: String) {
        progress = 0
        updateIdle = false

        versionInfoView.setText(
            getResources().getString(R.string.firmware_update_tips)
        )
        versionInfoView.setTextColor(getResources().getColor(R.color.basis_gray, null))
        versionInfoView.setVisibility(View.VISIBLE)

        GlideProvider.getRequestManager(currentActivity)?.load(R.drawable.firmware_updating)?.override(268, 268)
            ?.into(logoView)

        updateButton.setVisibility(View.GONE)
        betaButton.setVisibility(View.GONE)

        handler.sendEmptyMessageDelayed(
            293,
            90000L
        )

        sendCommand(cmd)
    }

    fun onViewClicked(view: View) {
        if (view.getId() == R.id.btn_update) {
            val deviceInfo = Baby3App.data
            if ("1" == deviceInfo!!.BETA) {
                // Beta devices always install buildNumber. Other devices install the beta only
                // after it was picked on the beta screen.
                startFirmwareUpdate("UPGRADE_FIRMWARE,$buildNumber")
            } else {
                if (alphaVersionSelected) {
                    startFirmwareUpdate("UPGRADE_FIRMWARE,$alphaVersion")
                } else {
                    startFirmwareUpdate("UPGRADE_FIRMWARE,$buildNumber")
                }
            }
            // Clearing the apply time keeps isApplyCooldownPassed false, and status 0 restores the
            // plain apply label.
            SPUtils.getInstance("ApplyFirmwareTime").put("ApplyFirmwareTime_${camera!!.deviceId}", "")
            SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_${camera!!.deviceId}", 0)
        } else if (view.getId() == R.id.btn_get_beat) {
            val bundle = Bundle()
            bundle.putString("deviceId", deviceId)
            bundle.putString("alpha_version", alphaVersion)
            bundle.putString("alpha_version_content", alphaVersionContent)
            // The beta screen answers through onActivityResult with request code 295.
            ActivityNavigator.startActivityForResult(
                this, Baby3FirmwareUpdateBetaActivity::class.java,
                bundle, 295
            )
        }
    }

    /**
     * Asks the server whether the OTA for deviceId succeeded. A reply of "1" shows success and
     * schedules 294 four seconds later. The timer keeps ticking until that message stops it. A
     * reply of "0", an empty reply, or progress at 210 ends in the retry state. Any other reply
     * keeps polling.
     */
    private fun requestOtaStatus() {
        OkHttp3Utils.getInstance().post(ServerConfig.getServerPath("ota/ota/getOtaIfSuccess", 0),
            UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceId(deviceId)),
            object : JsonCallback<FirmwareVersionBean>() {
                // A network failure re-enables back navigation and leaves the timer running, so
                // the next tick polls again, until the same 210 limit as below ends it.
                override fun onError(call: Call, e: IOException) {
                    finishToMain = true
                    updateIdle = true
                    if (210 <= progress) {
                        showRetryState()
                        stopTimer()
                    }
                }

                override fun onSuccess(bean: FirmwareVersionBean?) {
                    if (bean == null) {
                        updateIdle = true
                        finishToMain = false
                        showRetryState()
                        stopTimer()
                        return
                    }
                    if (500713 == bean.is_success) {
                        // A 500713 reply opens the login screen and leaves the timer running.
                        Router.jumpToLogin(currentActivity, true, true)
                    } else if ((bean.data != null && 1 == Integer.parseInt(bean.data))) {
                        // Success
                        ToastUtil.showDefault(
                            currentActivity,
                            resources.getString(R.string.firmware_download_successful)
                        )
                        updateIdle = true
                        finishToMain = true
                        showUpdatedState()
                        handler.sendEmptyMessageDelayed(
                            294,
                            4000L
                        )
                    } else if ((bean.data != null &&
                                Integer.parseInt(bean.data).equals(0)) || 210 <= progress
                    ) {
                        updateIdle = true
                        finishToMain = true
                        showRetryState()
                        stopTimer()
                    }
                }
            })
    }

    /**
     * Lets the user start the same upgrade again through the update button, which onViewClicked
     * handles.
     */
    private fun showRetryState() {
        updateButton.setVisibility(View.VISIBLE)
        updateButton.setBackgroundResource(R.drawable.general_btn_shape)
        updateButton.setText(getText(R.string.firmware_version_getting_retry))
        updateButton.setEnabled(true)

        versionInfoView.setText(
            getResources().getString(R.string.firmware_download_failed)
        )
        versionInfoView.setTextColor(getResources().getColor(R.color.basis_gray, null))
        versionInfoView.setVisibility(View.VISIBLE)

        logoView.setImageResource(R.drawable.simcam_camera_update_fail)
    }

    private fun showUpdatedState() {
        versionInfoView.setTextColor(getResources().getColor(R.color.basis_gray, null))
        updateButton.setVisibility(View.GONE)
        versionInfoView.setVisibility(View.VISIBLE)

        logoView.setImageResource(R.drawable.baby_camera_update_nomal)

        // An even build is shown as "V" plus the number. Otherwise the installed beta is shown by
        // alphaVersion, and the label set on the hidden button takes effect only if it is shown
        // again.
        buildNumber = if (Integer.parseInt(buildNumber) % 2 == 0) {
            "V$buildNumber"
        } else {
            updateButton.setText(getResources().getString(R.string.firmware_download_final))
            "内测版N$alphaVersion"
        }

        SpanUtils.with(versionInfoView)
            .append(getResources().getString(R.string.firmware_version_info_current))
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .append(buildNumber)
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .create()
    }

    /**
     * Records a press only when 5 seconds have passed since the last recorded one. Presses at t,
     * t+3 s and t+6 s store t, then t+6 s.
     */
    private fun throttleBackPress() {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastBackPressTime >= 5000) {
            lastBackPressTime = currentTime
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While busy, the back key is consumed so the screen cannot be left mid-update.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && !updateIdle) {
            throttleBackPress()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun finish() {
        // When finishToMain is set, this opens the main screen before finishing.
        if (finishToMain) {
            ARouter.getInstance().build("/app/MainActivity").navigation()
        }
        super.finish()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Returning false on ACTION_DOWN without dispatching keeps the gesture from reaching any
        // view, including the title bar.
        if (event.action == MotionEvent.ACTION_DOWN && !updateIdle) {
            throttleBackPress()
            return false
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An empty result intent is ignored even when the beta screen returned RESULT_OK; the
        // extras are only required, not read.
        if (data == null) return
        if (data.extras == null) return
        if (requestCode == 295 && resultCode == RESULT_OK) {
            // Marking the beta as picked keeps onResume from redrawing the beta offer over the
            // progress view.
            alphaVersionSelected = true
            startFirmwareUpdate("UPGRADE_FIRMWARE,$alphaVersion")
        }
    }

    /**
     * Only commandRequest acts. Each JSON command refreshes Baby3App.data and posts message 99, so
     * the UI work runs in commandHandler on the main looper. Other callbacks and non-JSON commands
     * are ignored.
     */
    private val commandCallbackListener = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(deviceId: String?) {}

        override fun avDataRecvHandle(
            deviceId: String?, data_ptr: ByteArray?, codecId: Int
        ) {
        }

        override fun onDeviceMsgArrived(
            deviceId: String?, data_ptr: ByteArray?, codecId: Int
        ) {
        }

        override fun commandRequest(deviceId: String, request_cmd: String) {
            if (JsonUtil.isJsonString(request_cmd)) {
                Baby3App.updateDeviceData(request_cmd)
                commandHandler.sendEmptyMessage(99)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering keeps device commands from reaching this destroyed screen. Pending 293 and
        // 294 messages are dropped, and the timer and outstanding requests are stopped.
        TencentIOT.getInstance().unregisterCallback(commandCallbackListener)
        if (::handler.isInitialized) {
            handler.removeCallbacksAndMessages(null)
        }
        stopTimer()
        cancelRequests()
    }
}
