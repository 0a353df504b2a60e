/*
 * Runs the camera firmware upgrade screen. It splits the version string the device reports in the
 * shared app data, asks the server whether newer or beta firmware exists, and binds one of three
 * version views. The update button sends an UPGRADE_FIRMWARE command over the IoT channel and
 * locks input through the idle flag; a delayed handler message then starts a timer that polls the
 * server for the OTA result. Device reports come in through a registered command callback, are
 * stored in the app data and replayed on the main looper to refresh the views. The returnToMain
 * flag, set once polling decides, makes finish() open the main screen.
 */
package com.bridarex.baby2new.activity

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
import app.config.ServerConfig
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.FirmwareAlphaVersionBean
import com.bridarex.baselib.bean.FirmwareVersionBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import java.io.IOException
import okhttp3.Call

/**
 * Firmware update screen: shows the current and new firmware version,
 * offers the beta firmware and drives the upgrade on the camera.
 */
class Baby2NewFirmwareUpdateActivity : BaseActivity2() {

    private var titleLayout: TitleLayout? = null
    private var updateButton: Button? = null
    private var getBetaButton: TextView? = null
    private var versionInfoView: TextView? = null
    private var logoView: AppCompatImageView? = null

    private var deviceId: String = ""
    private var camera: IOTCamera? = null
    /**
     * Both are split from the device VER string: for "12/34" version is "34" (the part after the
     * last slash) and versionNumber is "12"; without a slash both hold the whole string.
     */
    private var version: String? = null
    private var versionNumber: String = ""

    /**
     * The beta version is parsed from the server file name in fetchAlphaVersion, and the content
     * holds its notes; both are handed to the beta screen.
     */
    private var alphaVersion: String? = null
    private var alphaVersionContent: String? = null
    /**
     * Set once the beta screen returns OK; from then on the update button targets alphaVersion
     * instead of versionNumber, and onResume stops rebinding the version info.
     */
    private var alphaUpdated: Boolean = false

    /**
     * Grows by 10 on each timer tick after an upgrade starts; queryOtaStatus treats 210 or more as
     * the timeout, which is reached on the 21st tick.
     */
    private var progress: Int = 0
    /**
     * False from startUpgrade until the OTA outcome is known; while false, back and touch input is
     * blocked, device reports do not rebind the views and the title's back button does nothing.
     */
    private var idle: Boolean = true
    /**
     * When true, finish() and the title's back button go to the main screen instead of only
     * closing this one.
     */
    private var returnToMain: Boolean = false
    private var lastBackPressTime: Long = 0L

    /**
     * Drives the OTA result polling started by message 293; it is stopped on every final outcome
     * and in onDestroy.
     */
    private val progressTimer = TencentTimer()
    /**
     * Created in onLayoutInit and null until then; startUpgrade and queryOtaStatus dereference it
     * with !!.
     */
    private var handler: Handler? = null

    override fun getLayoutId(): Int = R.layout.baby2new_activity_firmware_update

    /**
     * The command callback is registered before the checks below, so onDestroy has it to
     * unregister even when the screen closes for missing extras or data. With VER "12/34" and
     * FIRMWARE "1", versionNumber "12" is even, so the new version is shown; an odd number or
     * FIRMWARE other than "1" shows only the current version.
     */
    override fun onPostInit() {
        super.onPostInit()

        val appData = Baby2NewApp
        camera = appData.camera
        val instance = TencentIOT.getInstance()
        instance.registerCallback(commandCallback)

        val intent = intent
        if (intent == null) {
            ActivityNavigator.finishActivity(this)
            return
        }

        val extras = intent.extras
        if (extras == null) {
            ActivityNavigator.finishActivity(this)
            return
        }

        // A missing deviceId leaves an empty string, which queryOtaStatus still sends.
        deviceId = extras.getString("deviceId", "")
        var data = appData.data
        if (data == null) {
            finish()
            return
        }

        if (data.VER.contains("/")) {
            version = data.VER.substringAfterLast("/")
            versionNumber = data.VER.substringBeforeLast("/")
        } else {
            version = data.VER
            versionNumber = data.VER
        }

        // The server lookup compares against the current version, so an empty one skips both
        // version requests.
        if (!TextUtils.isEmpty(version)) {
            fetchNewVersion()
        }

        if ("1" == data.FIRMWARE && 
            !TextUtils.isEmpty(versionNumber) && 
            versionNumber.toInt() % 2 == 0) {
            showNewVersionInfo()
        } else {
            bindCurrentVersion()
        }
    }

    /**
     * The handler runs messageCallback on the main looper, so messages 293 and 294 are handled
     * there.
     */
    override fun onLayoutInit() {
        handler = Handler(Looper.getMainLooper(), messageCallback)
        titleLayout = findViewById(R.id.title)
        versionInfoView = findViewById(R.id.tv_version_info)
        logoView = findViewById(R.id.iv_logo)
        updateButton = findViewById(R.id.btn_update)
        getBetaButton = findViewById(R.id.btn_get_beat)
        bindClickListeners()
    }

    // Back key and touches are swallowed while an upgrade is running
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK && !idle) {
            handleBackPress()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Returning false for ACTION_DOWN keeps the press from reaching any view while an upgrade
     * runs.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN && !idle) {
            handleBackPress()
            return false
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * A set returnToMain opens the main screen before this one closes.
     */
    override fun finish() {
        if (returnToMain) {
            ARouter.getInstance().build("/app/MainActivity").navigation()
        }
        super.finish()
    }

    /**
     * Request code 295 matches the one used to open the beta screen; an OK result with extras
     * marks the beta as taken and starts the upgrade to alphaVersion at once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null || data.extras == null) return
        if (requestCode == 295 && resultCode == RESULT_OK) {
            alphaUpdated = true
            startUpgrade("UPGRADE_FIRMWARE,$alphaVersion")
        }
    }

    /**
     * Unregistering the callback and clearing pending 293/294 messages and the timer keeps later
     * reports or polls from touching this screen's views.
     */
    override fun onDestroy() {
        super.onDestroy()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        handler?.removeCallbacksAndMessages(null)
        stopProgressTimer()
        cancelRequests()
    }

    /**
     * When the beta is newer than the running version, CHECK_ONLINE asks the device to report
     * again, and the answer comes back through commandCallback. For alpha "40" and version "34",
     * the check is sent and, while idle with no beta taken, the view is rebound at once.
     */
    override fun onResume() {
        super.onResume()
        Baby2NewApp.setCurrentActivity(this)

        if (!TextUtils.isEmpty(alphaVersion) && !TextUtils.isEmpty(version)) {
            if (alphaVersion!!.toInt() > version!!.toInt()) {
                sendCommand("CHECK_ONLINE")
                if (!alphaUpdated && idle) {
                    bindVersionInfo()
                }
            }
        }
    }

    /**
     * With BETA "1" on the device, the update button upgrades to versionNumber; otherwise it uses
     * alphaVersion if the beta screen returned OK, else versionNumber. In every case the stored
     * apply time for this device is emptied and its apply status reset to 0.
     */
    fun onViewClicked(view: View) {
        val appData = Baby2NewApp
        when (view.id) {
            R.id.btn_update -> {
                val data = appData.data!!
                if ("1" == data.BETA) {
                    startUpgrade("UPGRADE_FIRMWARE,$versionNumber")
                } else {
                    if (alphaUpdated) {
                        startUpgrade("UPGRADE_FIRMWARE,$alphaVersion")
                    } else {
                        startUpgrade("UPGRADE_FIRMWARE,$versionNumber")
                    }
                }
                SPUtils.getInstance("ApplyFirmwareTime").put("ApplyFirmwareTime_" + camera!!.deviceId, "")
                SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera!!.deviceId, 0)
            }
            R.id.btn_get_beat -> {
                val bundle = Bundle()
                bundle.putString("deviceId", deviceId)
                bundle.putString("alpha_version", alphaVersion)
                bundle.putString("alpha_version_content", alphaVersionContent)
                // 295 is the request code onActivityResult checks for.
                ActivityNavigator.startActivityForResult(this, Baby2NewFirmwareUpdateBetaActivity::class.java, bundle, 295)
            }
        }
    }

    /**
     * Message 293 arrives 90000 ms after startUpgrade and starts polling; 294 arrives 4000 ms
     * after a reported success and leaves for the main screen. Returning false lets the handler's
     * own handleMessage run as well.
     */
    private val messageCallback = Handler.Callback { msg ->
        when (msg.what) {
            293 -> {
                // Query the OTA result right away, then on every tick once progress reaches 40
                progressTimer.start(0, 10_000) {
                    if (progress == 0) {
                        queryOtaStatus()
                    }
                    progress += 10
                    if (progress >= 40) {
                        queryOtaStatus()
                    }
                }
            }
            294 -> {
                stopProgressTimer()
                ARouter.getInstance().build("/app/MainActivity").navigation()
                // Cleared so the finish() override does not open the main screen a second time.
                returnToMain = false
                ActivityNavigator.finishActivity(this)
            }
        }
        false
    }

    /**
     * Replays device reports on the main looper. Views are rebound only while idle, but the beta
     * download failure check runs regardless, so it can end a running upgrade.
     */
    private val commandHandler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        if (msg.what == 99) {
            val appData = Baby2NewApp
            val data = appData.data ?: return@Callback false

            if (idle) {
                logoView!!.setImageResource(R.drawable.baby_camera_update_nomal)
                if (data.VER.contains("/")) {
                    version = data.VER.substringAfterLast("/")
                    versionNumber = data.VER.substringBeforeLast("/")
                } else {
                    version = data.VER
                    versionNumber = data.VER
                }

                // With FIRMWARE "1", an odd versionNumber stores apply status 2, which
                // bindVersionInfo reads for its beta link text; an even one shows the new version
                // and resets the status to 0.
                if ("1" == data.FIRMWARE) {
                    if (!TextUtils.isEmpty(versionNumber) && versionNumber.toInt() % 2 != 0) {
                        SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera!!.deviceId, 2)
                    } else {
                        showNewVersionInfo()
                        SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera!!.deviceId, 0)
                    }
                } else {
                    // When no update is flagged, a beta apply past the limit in isApplyExpired has
                    // its status reset to 0.
                    if (isApplyExpired()) {
                        SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_" + camera!!.deviceId, 0)
                    }
                    bindCurrentVersion()
                }
            }

            // A beta download result of "0" ends the upgrade as failed: input is unlocked, polling
            // stops, and a still pending 293 is removed so polling never starts.
            if ("BETA_UPGRADE" == data.REQUEST_CMD && "0" == data.betaDownloadResult) {
                idle = true
                returnToMain = false
                showDownloadFailed()
                stopProgressTimer()
                handler?.removeMessages(293)
            }
        }
        true
    })

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            // Only JSON payloads are taken; they update the shared app data, and message 99 makes
            // commandHandler read that data back.
            if (JsonUtil.isJsonString(requestCmd)) {
                val appData = Baby2NewApp
                appData.updateDeviceData(requestCmd)
                commandHandler.sendEmptyMessage(99)
            }
        }

        override fun onInfoSEI(info: String?) {}
        override fun avDataRecvHandle(deviceId: String?, data: ByteArray?, length: Int) {}
        override fun onDeviceMsgArrived(deviceId: String?, data: ByteArray?, length: Int) {}
    }

    /**
     * The version is cut from the file name between the first dot and ".zip": "fw.105.zip" gives
     * "105". If the only dot is the one in ".zip", minOf clamps the start to the end, and the
     * empty result is skipped. The beta lookup is made only when the cut version equals the
     * running one. Errors are ignored.
     */
    private fun fetchNewVersion() {
        val url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0)
        if (camera == null) return

        OkHttp3Utils.getInstance().post(url,
            UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera!!.deviceType)),
            object : JsonCallback<FirmwareVersionBean?>() {
                override fun onSuccess(versionBean: FirmwareVersionBean?) {
                    if (versionBean == null) return
                    if (versionBean.is_success == 1) {
                        if (versionBean.data.contains(".zip")) {
                            val regex = versionBean.data.substring(
                                minOf(versionBean.data.indexOf(".") + 1, versionBean.data.indexOf(".zip")),
                                versionBean.data.indexOf(".zip"))
                            if (!TextUtils.isEmpty(version) && !TextUtils.isEmpty(regex)) {
                                if (version == regex) {
                                    fetchAlphaVersion()
                                }
                            }
                        }
                    }
                }

                override fun onError(call: Call, e: IOException) {}
            })
    }

    private fun fetchAlphaVersion() {
        val url = ServerConfig.getServerPath("ota/app/ota/v2/getLatestVersion", 0)
        val uId = SpUtils.getString(this, "USERUID")
        if (TextUtils.isEmpty(uId)) return

        OkHttp3Utils.getInstance().post(url,
            UrlParamUtil.toDataMap(RequestParamBuilder.buildUserDeviceTypeParams(uId, "3030")),
            object : JsonCallback<FirmwareAlphaVersionBean?>() {
                // Read once when the callback is created, so device reports arriving later do not
                // change the value compared against.
                var appVer: String = Baby2NewApp.data!!.VER

                override fun onSuccess(bean: FirmwareAlphaVersionBean?) {
                    if (bean == null) return
                    if (bean.is_success == 1 && bean.data != null) {
                        if (bean.data.version.contains(".zip")) {
                            // Same file-name slicing as in fetchNewVersion.
                            val localVer = bean.data.version.substring(
                                minOf(bean.data.version.indexOf(".") + 1, bean.data.version.indexOf(".zip")),
                                bean.data.version.indexOf(".zip"))
                            alphaVersion = localVer
                            alphaVersionContent = bean.data.content

                            var appVerStr = appVer
                            if (appVer.contains("/")) {
                                appVerStr = appVer.substringAfterLast("/")
                            }

                            if (!TextUtils.isEmpty(alphaVersion) && !TextUtils.isEmpty(appVerStr)) {
                                // The beta link is shown only when the beta number is larger than
                                // the running one, for example "40" over "34".
                                if (alphaVersion!!.toInt() > appVerStr.toInt()) {
                                    bindVersionInfo()
                                }
                            }
                        }
                    }
                }

                override fun onError(call: Call, e: IOException) {}
            })
    }

    /**
     * The beta link text follows the stored apply status: 0 gives the plain offer, 1 within the
     * time limit gives the pending text, 2 with FIRMWARE "1" gives the third text, and anything
     * else the plain offer. It ends in showNewVersionInfo or bindCurrentVersion, which rewrite the
     * same text view.
     */
    private fun bindVersionInfo() {
        val appData = Baby2NewApp
        val beta = appData.data!!.BETA
        val firmware = appData.data!!.FIRMWARE
        val applyStatus = SPUtils.getInstance("ApplyFirmwareStatus").getInt("ApplyFirmwareStatus_" + camera!!.deviceId, 0)

        // The beta prefix string replaces "V" when the device reports BETA "1".
        var prefix = "V"
        if ("1" == beta) prefix = "内测版N"

        SpanUtils.with(versionInfoView)
            .append(getResources().getString(R.string.firmware_version_info_current))
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .append("$prefix$version")
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .create()

        versionInfoView!!.visibility = View.VISIBLE
        getBetaButton!!.visibility = View.VISIBLE

        if (applyStatus == 0) {
            getBetaButton!!.text = getResources().getString(R.string.get_firmware_alpha)
        } else if (1 == applyStatus && !isApplyExpired()) {
            getBetaButton!!.text = getResources().getString(R.string.get_firmware_alpha02)
        } else if ("1" == firmware && 2 == applyStatus) {
            getBetaButton!!.text = getResources().getString(R.string.get_firmware_alpha01)
        } else {
            getBetaButton!!.text = getResources().getString(R.string.get_firmware_alpha)
        }

        // ORs the underline flag into the existing paint flags so the other flags are kept.
        getBetaButton!!.getPaint().setFlags(getBetaButton!!.getPaint().getFlags() or Paint.UNDERLINE_TEXT_FLAG)

        if ("1" == firmware && !TextUtils.isEmpty(versionNumber) && versionNumber.toInt() % 2 == 0) {
            showNewVersionInfo()
            getBetaButton!!.visibility = View.GONE
        } else {
            bindCurrentVersion()
        }
    }

    /**
     * The update button is shown, labelled as the final release, only when the device reports both
     * BETA "1" and FIRMWARE "1"; otherwise it is hidden.
     */
    private fun bindCurrentVersion() {
        val appData = Baby2NewApp
        val beta = appData.data!!.BETA
        val firmware = appData.data!!.FIRMWARE

        var prefix = "V"
        if ("1" == beta) prefix = "内测版N"

        SpanUtils.with(versionInfoView)
            .append(getResources().getString(R.string.firmware_version_info_current))
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .append("$prefix$version")
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .create()

        versionInfoView!!.visibility = View.VISIBLE

        if ("1" == beta && !TextUtils.isEmpty(firmware) && "1" == firmware) {
            updateButton!!.visibility = View.VISIBLE
            updateButton!!.text = getResources().getString(R.string.firmware_download_final)
        } else {
            updateButton!!.visibility = View.GONE
        }
    }

    /**
     * Renders the current and the new version separated by an empty line and enables the update
     * button; the new version is always "V" followed by versionNumber.
     */
    private fun showNewVersionInfo() {
        val appData = Baby2NewApp
        var prefix = "V"
        if ("1" == appData.data!!.BETA) prefix = "内测版N"

        SpanUtils.with(versionInfoView)
            .append(getResources().getString(R.string.firmware_version_info_current))
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .append("$prefix$version")
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .appendLine().appendLine()
            .append(getResources().getString(R.string.firmware_version_info_new))
            .setForegroundColor(getResources().getColor(R.color.app_color, null))
            .append("V")
            .setForegroundColor(getResources().getColor(R.color.app_color, null))
            .append(versionNumber)
            .setForegroundColor(getResources().getColor(R.color.app_color, null))
            .create()

        versionInfoView!!.visibility = View.VISIBLE
        updateButton!!.setBackgroundResource(R.drawable.general_btn_shape)
        updateButton!!.isEnabled = true
        updateButton!!.visibility = View.VISIBLE
    }

    /**
     * Resets progress, locks input, swaps the logo for the updating image and hides both buttons.
     * Message 293 is posted before the command is sent, so polling starts 90000 ms later whether
     * or not the device answers.
     */
    private fun startUpgrade(cmd: String) {
        progress = 0
        idle = false
        versionInfoView!!.text = getResources().getString(R.string.firmware_update_tips)
        versionInfoView!!.setTextColor(getResources().getColor(R.color.basis_gray, null))
        versionInfoView!!.visibility = View.VISIBLE

        GlideProvider.getRequestManager(currentActivity)?.load(R.drawable.firmware_updating)?.override(268, 268)?.into(logoView!!)

        updateButton!!.visibility = View.GONE
        getBetaButton!!.visibility = View.GONE

        handler!!.sendEmptyMessageDelayed(293, 90000)
        sendCommand(cmd)
    }

    /**
     * Sends through the IoT instance with the product id and device name held in the app data.
     */
    private fun sendCommand(cmd: String) {
        val instance = TencentIOT.getInstance()
        val appData = Baby2NewApp
        instance.sendCmdSync(appData.productId, appData.deviceName, cmd, 0)
    }

    /**
     * An even versionNumber shows "V" plus that number; an odd one shows the beta prefix with
     * alphaVersion, so versionNumber "13" with alpha "40" shows the prefix followed by "40".
     */
    private fun showDownloadComplete() {
        versionInfoView!!.setTextColor(getResources().getColor(R.color.basis_gray, null))
        updateButton!!.visibility = View.GONE
        versionInfoView!!.visibility = View.VISIBLE
        logoView!!.setImageResource(R.drawable.baby_camera_update_nomal)

        val shownVersion: String
        if (versionNumber.toInt() % 2 == 0) {
            shownVersion = "V$versionNumber"
        } else {
            shownVersion = "内测版N$alphaVersion"
            updateButton!!.text = getResources().getString(R.string.firmware_download_final)
        }

        SpanUtils.with(versionInfoView)
            .append(getResources().getString(R.string.firmware_version_info_current))
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .append(shownVersion)
            .setForegroundColor(getResources().getColor(R.color.basis_gray, null))
            .create()
    }

    /**
     * Turns the update button into a retry; pressing it runs onViewClicked again, which restarts
     * the upgrade.
     */
    private fun showDownloadFailed() {
        updateButton!!.visibility = View.VISIBLE
        updateButton!!.setBackgroundResource(R.drawable.general_btn_shape)
        updateButton!!.text = getText(R.string.firmware_version_getting_retry)
        updateButton!!.isEnabled = true
        versionInfoView!!.text = getResources().getString(R.string.firmware_download_failed)
        versionInfoView!!.setTextColor(getResources().getColor(R.color.basis_gray, null))
        versionInfoView!!.visibility = View.VISIBLE
        logoView!!.setImageResource(R.drawable.simcam_camera_update_fail)
    }

    /**
     * Polled by the progress timer. A null response fails at once, code 500713 sends the user to
     * login, and a data value of 1 counts as success, shown before message 294 follows 4000 ms
     * later.
     */
    private fun queryOtaStatus() {
        val url = ServerConfig.getServerPath("ota/ota/getOtaIfSuccess", 0)
        OkHttp3Utils.getInstance().post(url,
            UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceId(deviceId)),
            object : JsonCallback<FirmwareVersionBean?>() {
                override fun onSuccess(bean: FirmwareVersionBean?) {
                    if (bean == null) {
                        idle = true
                        returnToMain = false
                        showDownloadFailed()
                        stopProgressTimer()
                        return
                    }

                    if (500713 == bean.is_success) {
                        Router.jumpToLogin(currentActivity, true, true)
                        return
                    }

                    var success = false
                    if (bean.data != null) {
                        success = 1 == bean.data.toInt()
                    }

                    if (success) {
                        ToastUtil.showDefault(currentActivity,
                            resources.getString(R.string.firmware_download_successful))
                        idle = true
                        // Set so that leaving through finish() before message 294 still opens the
                        // main screen.
                        returnToMain = true
                        showDownloadComplete()
                        handler!!.sendEmptyMessageDelayed(294, 4000)
                    } else {
                        var zeroResult = false
                        if (bean.data != null) {
                            zeroResult = bean.data.toInt() == 0
                        }

                        // A result of 0 fails at once, anything else only after the timeout
                        if (zeroResult || 210 <= progress) {
                            idle = true
                            returnToMain = true
                            showDownloadFailed()
                            stopProgressTimer()
                        }
                    }
                }

                // A network error frees the back key and touches but does not stop the timer, so
                // the next tick queries again, until the same timeout as above ends it.
                override fun onError(call: Call, e: IOException) {
                    returnToMain = true
                    idle = true
                    if (210 <= progress) {
                        showDownloadFailed()
                        stopProgressTimer()
                    }
                }
            })
    }

    private fun stopProgressTimer() {
        progressTimer.stop()
    }

    // True when the beta firmware was applied for more than a day ago
    private fun isApplyExpired(): Boolean {
        val nowTime = System.currentTimeMillis()
        val applyTime = SPUtils.getInstance("ApplyFirmwareTime").getString("ApplyFirmwareTime_" + camera!!.deviceId)
        // No stored apply time counts as not expired; onViewClicked stores an empty time, which
        // ends here.
        if (TextUtils.isEmpty(applyTime)) return false
        // Only a difference above 1440 returns true: 1441 gives true, 1440 gives false.
        val interval = DateTimeHelper.minuteDiff(nowTime, applyTime!!.toLong())
        return (interval - 1440) > 0
    }

    /**
     * Only records the time of a press, refreshing it when at least 5000 ms have passed since the
     * last recorded one.
     */
    private fun handleBackPress() {
        val nowTime = System.currentTimeMillis()
        if (nowTime - lastBackPressTime >= 5000) {
            lastBackPressTime = nowTime
        }
    }

    /**
     * The title's left button acts only while idle: it opens the main screen when returnToMain is
     * set and otherwise closes this one. The right button opens the web page in any state.
     */
    private fun bindClickListeners() {
        updateButton!!.setOnClickListener { v -> onViewClicked(v) }
        getBetaButton!!.setOnClickListener { v -> onViewClicked(v) }

        titleLayout!!.setOnLeftViewClickListener {
            if (idle) {
                if (returnToMain) {
                    ARouter.getInstance().build("/app/MainActivity").navigation()
                } else {
                    ActivityNavigator.finishActivity(this)
                }
            }
        }

        titleLayout!!.setOnRightViewClickListener {
            X5WebLauncher.openUrl(currentActivity)
        }
    }

    companion object
}
