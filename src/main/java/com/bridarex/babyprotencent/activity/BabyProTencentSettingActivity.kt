/*
 * Drives the settings screen for one camera reached through the Tencent IoT SDK. It binds the
 * rows, copies the shared device state held in BabyProTencentApp.data into status labels, and
 * turns taps and radio choices into text commands sent with sendCmdSync. Device replies arrive on
 * commandCallback, which stores them in the shared state and posts message 99 to a main-looper
 * Handler, so the label refresh after a reply runs on the main thread. onLayoutInit must run first
 * because it fills the lateinit views that onPostInit, the handler and finish read. onResume
 * registers the callback and onPause removes it. Format, Wi-Fi reset and reboot pass through a
 * confirmation dialog whose numeric type selects the command in ConfirmDialogCallback, while a
 * server query compares firmware versions and may ask the device to update.
 */
package com.bridarex.babyprotencent.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import app.config.ServerConfig
import com.alibaba.android.arouter.launcher.ARouter
import com.app.hubert.guide.NewbieGuide
import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.listener.OnGuideChangedListener
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.app.hubert.guide.model.RelativeGuide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.bean.FirmwareVersionBean
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.RequestParamBuilder
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.JsonCallback
import com.blankj.utilcode.util.NetworkUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.activity.DeviceAccessRecordsActivity
import com.bridarex.device.util.DeviceUnbindHelper
import com.bridarex.device_share.manager.DeviceShareLauncher
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import app.dialog2.UnbindDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listener.DialogActionListener
import okhttp3.Call
import java.io.IOException

/**
 * Acts as the click listener for every row registered in setupListeners, and onClick dispatches on
 * the view id.
 */
class BabyProTencentSettingActivity : BaseActivity2() {

    companion object {}

    lateinit var cameraNameText: TextView
    lateinit var firmwareUpdateTips: TextView
    lateinit var playbackLayout: RelativeLayout
    lateinit var smileLayout: RelativeLayout
    var smileStatusText: TextView? = null
    lateinit var formatSdCardLayout: RelativeLayout
    
    lateinit var resetCameraLayout: RelativeLayout
    var aiSwitch: SwitchCompat? = null
    lateinit var instructionsLayout: RelativeLayout
    /**
     * Refreshed from BabyProTencentApp.camera on each onResume. While it is null,
     * checkFirmwareVersion returns at once and deviceId falls back to an empty string.
     */
    var camera: IOTCamera? = null
    /**
     * Device firmware number with any prefix up to the last slash removed, so a VER of "x/105"
     * gives "105". It is compared as an integer with latestVersion.
     */
    var currentVersion: String? = null
    /**
     * Scene returned by the rename screen in onActivityResult. When it is non-empty it is
     * preferred over camera.scene the next time the rename screen opens.
     */
    private var deviceScene: String? = null
    var sdCardStatusText: TextView? = null
    /**
     * Read from the launching intent, shown in the name row, and replaced after a rename returns a
     * non-empty name.
     */
    var deviceName: String? = ""
    lateinit var firmwareUpdateLayout: RelativeLayout
    /**
     * Filled from the server file name in checkFirmwareVersion. It stays empty when the name has
     * no ".zip", and an empty value never parses as a number, so no update command is sent.
     */
    var latestVersion = ""
    lateinit var recordDurationGroup: RadioGroup

    var cameraInfoLayout: RelativeLayout? = null
    var cameraNameLayout: RelativeLayout? = null
    var resetWifiLayout: RelativeLayout? = null
    var cameraShareLayout: RelativeLayout? = null
    var cameraUnbindText: TextView? = null
    var cameraSettingLayout: RelativeLayout? = null
    var networkTimingLayout: RelativeLayout? = null
    var messageNotifyLayout: RelativeLayout? = null
    var aiCheckLayout: RelativeLayout? = null
    var cryLayout: RelativeLayout? = null
    var cryStatusText: TextView? = null
    var fenceLayout: RelativeLayout? = null
    var fenceStatusText: TextView? = null
    var sleepCheckLayout: RelativeLayout? = null
    var sleepCheckStatusText: TextView? = null

    var aiLayout: LinearLayout? = null
    private lateinit var cameraAccessLayout: RelativeLayout
    /**
     * Taken from the intent extra, with 0 as the default, and handed unchanged to the unbind
     * helper.
     */
    private var permissionStatus = 0

    override fun getLayoutId(): Int = R.layout.babyprotencent_activity_setting

    // 始终视为设备在线
    private fun isDeviceOnline(): Boolean {
        return true
    }

    /**
     * Checks the radio button that matches the device's RECORDTIME. Any other value, or no data
     * yet, leaves the current selection as it is.
     */
    fun updateRecordDuration() {
        val data = BabyProTencentApp.data
        if (data != null) {
            when (data.RECORDTIME) {
                "15" -> recordDurationGroup.check(R.id.duration15s)
                "30" -> recordDurationGroup.check(R.id.duration30s)
                "60" -> recordDurationGroup.check(R.id.duration60s)
            }
        }
    }

    /**
     * Without an intent or extras the screen is finished, and deviceName and permissionStatus keep
     * their defaults (empty string and 0).
     */
    private fun readIntentExtras() {
        if (intent == null) {
            ActivityNavigator.finishActivity(this)
            return
        }
        val extras = intent.extras
        if (extras == null) {
            ActivityNavigator.finishActivity(this)
            return
        }
        deviceName = extras.getString("deviceName", "")
        permissionStatus = extras.getInt("permissionStatus", 0)
    }

    /**
     * Must run before anything touches the lateinit views. If the layout lacks one of the ids, the
     * nullable field stays null and the !! calls in setupListeners throw.
     */
    fun bindViews() {
        cameraNameText = findViewById(R.id.tv_camera_name)
        firmwareUpdateTips = findViewById(R.id.update_firmware_tips)
        playbackLayout = findViewById(R.id.rl_playback)
        smileStatusText = findViewById(R.id.tv_smile)
        smileLayout = findViewById(R.id.rl_smile)
        aiSwitch = findViewById(R.id.switch_button_ai)
        recordDurationGroup = findViewById(R.id.recordDurationRg)
        formatSdCardLayout = findViewById(R.id.rl_format_sd_card)
        sdCardStatusText = findViewById(R.id.tv_sdcard_status)
        resetCameraLayout = findViewById(R.id.rl_reset_camera)
        cameraInfoLayout = findViewById(R.id.rl_camera_info)
        cameraNameLayout = findViewById(R.id.rl_camera_name)
        cameraSettingLayout = findViewById(R.id.rl_camera_setting)
        networkTimingLayout = findViewById(R.id.rl_network_timing)
        firmwareUpdateLayout = findViewById(R.id.rl_firmware_update)
        resetWifiLayout = findViewById(R.id.rl_reset_wifi)
        cameraShareLayout = findViewById(R.id.rl_camera_share)
        instructionsLayout = findViewById(R.id.rl_instructions)
        cameraUnbindText = findViewById(R.id.camera_unbind)
        messageNotifyLayout = findViewById(R.id.rl_message_notify)
        aiCheckLayout = findViewById(R.id.rl_ai_check)
        cryLayout = findViewById(R.id.rl_cry)
        cryStatusText = findViewById(R.id.tv_cry)
        fenceLayout = findViewById(R.id.rl_fence)
        fenceStatusText = findViewById(R.id.tv_fence)
        sleepCheckLayout = findViewById(R.id.rl_sleep_check_new)
        sleepCheckStatusText = findViewById(R.id.tv_sleep_check_new)
        aiLayout = findViewById(R.id.aiLayout)
        cameraAccessLayout = findViewById(R.id.rl_camera_access)
    }


    /**
     * Shows a one-time highlight over the AI section. It stores "done" under the same key, so any
     * non-empty value skips the guide next time, and applyImmersionBar reads that key to pick the
     * status bar colour. The flag is written right after show() is called, not when the guide is
     * removed, so leaving mid-guide still counts as seen.
     */
    private fun showSettingGuide() {
        val value = SpUtils.getString(this, "babypro_tencent_setting_guid")
        if (!TextUtils.isEmpty(value)) return

        NewbieGuide.with(this)
            .setLabel("BabyProTencentSettingGuide")
            .alwaysShow(false)
            .addGuidePage(
                GuidePage.newInstance()
                    .addHighLight(
                        aiLayout,
                        HighLight.Shape.RECTANGLE,
                        0,
                        0,
                        RelativeGuide(R.layout.babyprotencent_view_guide3, Gravity.TOP)
                    )
            )
            .setOnGuideChangedListener(object : OnGuideChangedListener {
                // Once the overlay is up, the status bar is set back to white with dark icons.
                override fun onShowed(controller: Controller) {
                    ImmersionBar.with(this@BabyProTencentSettingActivity)
                        .statusBarColor(R.color.white)
                        .statusBarDarkFont(true)
                        .init()
                }

                override fun onRemoved(controller: Controller) {}
            })
            .show()

        SpUtils.putString(this, "babypro_tencent_setting_guid", "done")
    }

    /**
     * Depends on bindViews having run. Each !! assumes the layout contains that id, and the name
     * row shows an empty string when no name was passed.
     */
    private fun setupListeners() {
        cameraNameText.text = if (!TextUtils.isEmpty(deviceName)) deviceName else ""
        cameraNameText.isSelected = true

        cameraInfoLayout!!.setOnClickListener(this)
        cameraNameLayout!!.setOnClickListener(this)
        playbackLayout.setOnClickListener(this)
        cameraSettingLayout!!.setOnClickListener(this)
        networkTimingLayout!!.setOnClickListener(this)
        firmwareUpdateLayout.setOnClickListener(this)
        resetWifiLayout!!.setOnClickListener(this)
        cameraShareLayout!!.setOnClickListener(this)
        instructionsLayout.setOnClickListener(this)
        cameraUnbindText!!.setOnClickListener(this)
        smileLayout.setOnClickListener(this)
        formatSdCardLayout.setOnClickListener(this)
        aiSwitch!!.setOnClickListener(this)
        resetCameraLayout.setOnClickListener(this)
        messageNotifyLayout!!.setOnClickListener(this)
        cameraAccessLayout.setOnClickListener(this)
        cryLayout!!.setOnClickListener(this)
        fenceLayout!!.setOnClickListener(this)
        sleepCheckLayout!!.setOnClickListener(this)

        // Syncs the radio group with the current data before the listener is attached, so this
        // initial check sends no command.
        updateRecordDuration()

        // A user choice becomes SET_RECORD_TIMES with 15, 30 or 60 seconds. Otherwise the
        // selection is restored from the stored data and an offline toast is shown.
        recordDurationGroup.setOnCheckedChangeListener { _, checkedId ->
            if (isDeviceOnline()) {
                when (checkedId) {
                    R.id.duration15s -> sendCommand("SET_RECORD_TIMES,15")
                    R.id.duration30s -> sendCommand("SET_RECORD_TIMES,30")
                    R.id.duration60s -> sendCommand("SET_RECORD_TIMES,60")
                }
            } else {
                updateRecordDuration()
                ToastUtil.showDefault(
                    this@BabyProTencentSettingActivity,
                    resources.getString(R.string.device_not_online_tips)
                )
            }
        }
    }

    /**
     * Sends a comma-separated text command to the device named by the app-wide productId and
     * deviceName, not by this screen's deviceId.
     */
    private fun sendCommand(cmd: String) {
        if (!isDeviceOnline()) return
        TencentIOT.getInstance().sendCmdSync(BabyProTencentApp.productId, BabyProTencentApp.deviceName, cmd, 0)
    }

    /**
     * Maps the shared device data onto labels. A SNAPSHOT other than "0" shows the "set" text,
     * while FENCE, SLEEP_TRACKING and APPEASE show it only for "1".
     */
    private fun updateStatusViews() {
        if (BabyProTencentApp.data == null) return
        val snapshot = BabyProTencentApp.data!!.SNAPSHOT
        val aibox = BabyProTencentApp.data!!.AIBOX
        val smileStatus = resources.getString(
            if (snapshot != "0") R.string.baby_have_setting else R.string.baby_not_setting
        )
        smileStatusText?.text = smileStatus ?: ""

        // AIBOX "0", and any value except "1", checks the switch, so only "1" clears it. This
        // matches the DISABLE_AIBOX,1 sent when the user turns the switch off.
        if (aiSwitch != null) {
            if ("0" == aibox) {
                aiSwitch!!.isChecked = true
            } else {
                aiSwitch!!.isChecked = aibox != "1"
            }
        }
       
        val data = BabyProTencentApp.data ?: return
        // When the latest reply was for SetAIMode, the fence, sleep and soothing labels keep their
        // previous text.
        if ("SetAIMode" == data.REQUEST_CMD) return
        val fenceMode = data.FENCE
        val sleepMode = data.SLEEP_TRACKING
        val babysitter = data.APPEASE
        val fenceStatus =
            resources.getString(if ("1" == fenceMode) R.string.baby_have_setting else R.string.baby_not_setting)
        fenceStatusText?.text = fenceStatus ?: ""
        val sleepStatus =
            resources.getString(if ("1" == sleepMode) R.string.baby_have_setting else R.string.baby_not_setting)
        sleepCheckStatusText?.text = sleepStatus ?: ""
        val cryStatus =
            resources.getString(if ("1" == babysitter) R.string.baby_have_setting else R.string.baby_not_setting)
        cryStatusText?.text = cryStatus ?: ""
    }

    /**
     * Passes the current deviceId, which stays empty until onResume has read the camera.
     */
    fun openFirmwareUpdate() {
        val bundle = Bundle()
        bundle.putString("deviceId", deviceId)
        ActivityNavigator.startActivity(
            this,
            BabyProTencentFirmwareUpdateActivity::class.java, bundle
        )
    }

    /**
     * Reached from the unbind dialog and from confirm type 1. It passes the permission status read
     * from the intent.
     */
    fun startDeviceManagement() {
        DeviceUnbindHelper.unbindWithFallback(this, permissionStatus, 32, deviceId)
    }

    /**
     * Created once on first use, reused afterwards, and dismissed in onDestroy.
     */
    private var unbindTask: UnbindDialog? = null

    fun showUnbindConfirm() {
        if (unbindTask == null) {
            unbindTask = UnbindDialog(this)
        }

        // The lambda runs on the dialog's confirm action and starts the unbind.
        unbindTask!!.show {
            startDeviceManagement()
        }
    }

    /**
     * Builds the shared confirmation dialog. The type picks the action in ConfirmDialogCallback,
     * and only type 5 also marks the dialog persistent.
     */
    fun showConfirmDialog(type: Int, message: String?) {
        val cancelText = resources.getString(R.string.Cancel)
        val confirmText = resources.getString(R.string.confirm)
        val titleVisible = type == 5
        CommonDialog.getOrCreate(this)
            .setTitle("")
            .setPersistent(titleVisible)
            .setContentAndColor(message, resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancelText, resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(confirmText, resources.getColor(R.color.color_remove, null))
            .setListener(ConfirmDialogCallback(type, this))
            .show()
    }
    
    /**
     * Asks the server for the newest package for this camera's device type. When that number is
     * higher than the device's, it tells the device to check for the update. Network errors are
     * ignored, and a null body shows a toast.
     */
    private fun checkFirmwareVersion() {
        if (camera == null) return
        OkHttp3Utils.getInstance().post(
            ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0),
            UrlParamUtil.toDataMap(
                RequestParamBuilder.buildDeviceTypeParams(
                    camera!!.deviceType
                )
            ),
            object : JsonCallback<FirmwareVersionBean?>() {
                override fun onError(call: Call, e: IOException) {}

                override fun onSuccess(bean: FirmwareVersionBean?) {
                    if (bean == null) {
                        ToastUtil.showCenter(this@BabyProTencentSettingActivity, resources.getString(R.string.failed_to_get_data))
                        return
                    }
                    if (bean.is_success == 1) {
                        // Keeps the text between the first dot and ".zip", so "fw.205.zip" gives
                        // latestVersion "205". A name without ".zip" leaves the previous value in
                        // place.
                        if (bean.data.contains(".zip")) {
                            latestVersion = bean.data.substring(
                                bean.data.indexOf(".") + 1,
                                bean.data.indexOf(".zip")
                            )
                        }
                        // Polls every 100 ms until device data exists, because the comparison
                        // needs VER. The coroutine runs in lifecycleScope, so it ends with the
                        // activity.
                        lifecycleScope.launch {
                            while (BabyProTencentApp.data == null) {
                                delay(100L)
                            }
                            val data = BabyProTencentApp.data
                            val ver = data?.VER ?: ""
                            currentVersion =
                                if (ver.contains("/")) ver.substringAfterLast("/") else ver
                            // Both sides must parse as integers. "205" against "198" sends
                            // CHECK_UPDATE,205, while a file name like "fw.2.0.5.zip" yields
                            // "2.0.5", which parses to null and sends nothing.
                            val latest = latestVersion.toIntOrNull()
                            val current = currentVersion?.toIntOrNull()
                            if (latest != null && current != null && latest > current) {
                                sendCommand("CHECK_UPDATE,$latestVersion")
                                // Later status replies (message 99) check this flag and stop
                                // querying the server.
                                updateRequested = true
                            }
                        }
                    }
                }
            })
    }

    /**
     * Registered in onResume and removed in onPause. Only commandRequest reacts. A JSON reply is
     * merged into the shared data on the SDK's calling thread, and message 99 moves the UI work to
     * the main looper.
     */
    private val commandCallback: TencentIOT.OnCommandCallback =
        object : TencentIOT.OnCommandCallback {
            override fun onInfoSEI(sei: String?){}
            override fun avDataRecvHandle(dev: String?, frame: ByteArray?, len: Int){}
            override fun onDeviceMsgArrived(dev: String?, data: ByteArray?, len: Int){}
            override fun commandRequest(id: String, requestCmd: String){
                // Payloads that are not JSON are dropped without touching state.
                if (JsonUtil.isJsonString(requestCmd)) {
                    BabyProTencentApp.updateDeviceData(requestCmd)
                    handler.sendEmptyMessage(99)
                }
            }
        }

    /**
     * Set to true only after CHECK_UPDATE is sent, and nothing on this screen sets it back to
     * false.
     */
    private var updateRequested: Boolean =false
    // 0: 格式化倒计时, 99: 设备状态更新, 100: 检查在线
    private val messageCallback = Handler.Callback { msg ->
        when (msg.what) {
            // Format countdown. Each tick resends FORMAT_SDCARD and schedules the next tick 10 s
            // later with one fewer remaining. Starting from 3, the command goes out at 0 s, 10 s
            // and 20 s, and a tick with 0 remaining is never queued.
            0 -> {
                val remaining = msg.arg1 - 1
                sendCommand("FORMAT_SDCARD")
                scheduleFormatCountdown(remaining, false)
            }
            // Device state reply. cancelRequests is called first, pairing with attachRequests in
            // sendResetEvent. SD_STATE "1" shows no card and disables formatting, "2" shows the
            // card error text, and any other value shows normal.
            99 -> {
                cancelRequests()
                // commandRequest is the only sender of 99, and it stores data just before posting,
                // so the !! relies on that order.
                val data = BabyProTencentApp.data!!
                val sdState = data.SD_STATE
                if ("1" == sdState) {
                    sdCardStatusText!!.text = "${getString(R.string.playback_no_sdcard)}"
                    formatSdCardLayout.isEnabled = false
                } else if ("2" == sdState) {
                    sdCardStatusText!!.text = "${getString(R.string.sdcard_err)}"
                    formatSdCardLayout.isEnabled = true
                } else {
                    sdCardStatusText!!.text = "${getString(R.string.simcam_sd_normal)}"
                    formatSdCardLayout.isEnabled = true
                }
                // 处理固件更新和版本检查
                val ver = BabyProTencentApp.data!!.VER
                // A pending firmware flag shows the badge. Otherwise a non-empty VER updates
                // currentVersion, hides the badge and, until an update has been requested, reruns
                // the server comparison on every reply.
                if ("1" == BabyProTencentApp.data!!.FIRMWARE) {
                    firmwareUpdateTips.visibility = View.VISIBLE
                } else if (!TextUtils.isEmpty(BabyProTencentApp.data!!.VER)) {
                    currentVersion = if (ver!!.contains("/")) ver.substringAfterLast("/") else ver
                    firmwareUpdateTips.visibility = View.GONE
                    if(!updateRequested){
                        checkFirmwareVersion()
                    }
                }
                val requestCmd = BabyProTencentApp.data!!.REQUEST_CMD
                if ( "CHECK_UPDATE" == requestCmd) {
                    if("1" == BabyProTencentApp.data!!.FIRMWARE) firmwareUpdateTips.visibility = View.VISIBLE
                }
                updateStatusViews()
            }
            // Sent 100 ms after each onResume. It pings the device and re-enables the rows that
            // onClick disables before opening another screen.
            100 -> {
                sendCommand("CHECK_ONLINE")
                setControlsEnabled(true)
            }
        }
        true
    }

    /**
     * A count of zero or less ends the countdown. Only the first tick, from confirm type 2, is
     * sent immediately.
     */
    fun scheduleFormatCountdown(remaining: Int, immediate: Boolean) {
        if (remaining <= 0) return
        val msg = Message()
        msg.what = 0
        msg.arg1 = remaining
        if (immediate) handler.sendMessage(msg) else handler.sendMessageDelayed(msg, 10000L)
    }

    /**
     * Covers seven rows. The other rows, the AI switch and the radio group are not changed here.
     */
    fun setControlsEnabled(enabled: Boolean) {
        cameraInfoLayout!!.isClickable = enabled
        cameraInfoLayout!!.isFocusable = enabled
        cameraInfoLayout!!.isEnabled = enabled
        instructionsLayout.isClickable = enabled
        instructionsLayout.isFocusable = enabled
        instructionsLayout.isEnabled = enabled
        cameraShareLayout!!.isClickable = enabled
        cameraShareLayout!!.isFocusable = enabled
        cameraShareLayout!!.isEnabled = enabled
        firmwareUpdateLayout.isClickable = enabled
        firmwareUpdateLayout.isFocusable = enabled
        firmwareUpdateLayout.isEnabled = enabled
        cameraSettingLayout!!.isClickable = enabled
        cameraSettingLayout!!.isFocusable = enabled
        cameraSettingLayout!!.isEnabled = enabled
        cameraNameLayout!!.isClickable = enabled
        cameraNameLayout!!.isFocusable = enabled
        cameraNameLayout!!.isEnabled = enabled
        aiCheckLayout!!.isClickable = enabled
        aiCheckLayout!!.isFocusable = enabled
        aiCheckLayout!!.isEnabled = enabled
    }

    /**
     * Reports the reset to the server, and deviceId must be non-null or the !! throws. Either
     * outcome calls cancelRequests, and on success the main screen opens 2 s later through the
     * main-looper handler.
     */
    fun sendResetEvent(deviceId: String?) {
        attachRequests()
        OkHttp3Utils.getInstance().post(
            ServerConfig.getServerPath("event/app/baby/resetEvent", 0),
            UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceId(deviceId!!)),
            object : JsonCallback<BaseBean?>() {
                override fun onError(call: Call, e: IOException) {
                    cancelRequests()
                }

                override fun onSuccess(bean: BaseBean?) {
                    cancelRequests()
                    handler.postDelayed({
                        ARouter.getInstance().build("/app/MainActivity").navigation()
                    }, 2000L)
                }
            })
    }

    /**
     * Holds the activity so the confirm action can reach its commands. The type chooses the
     * action: 1 unbinds, 2 formats the SD card and posts a reset event, 3 sends BLOCK_DETECT,0, 4
     * resets Wi-Fi, 5 sends FACE_SNAPSHOT,0, and 6 reboots. Cancel only dismisses the dialog.
     */
    class ConfirmDialogCallback(private val type: Int, private val activity: BabyProTencentSettingActivity) : DialogActionListener {
        override fun onCancel(dialog: Dialog) {
            dialog.dismiss()
        }

        override fun onConfirm(dialog: Dialog) {
            dialog.dismiss()
            when (type) {
                1 -> activity.startDeviceManagement()
                2 -> {
                    // The format command is sent three times, 10 s apart, while the reset event is
                    // posted to the server at once.
                    activity.scheduleFormatCountdown(3, true)
                    activity.sendResetEvent(activity.deviceId)
                }
                3 -> activity.sendCommand("BLOCK_DETECT,0")
                4 -> {
                    activity.sendCommand("RESET_WIFI")
                    // After a Wi-Fi reset or reboot, the screen waits 1 s, then finishes and opens
                    // the main screen. Because finish runs first, the trimmed name result is set
                    // before navigation.
                    activity.handler.postDelayed({ returnToMain(activity) }, 1000L)
                }
                5 -> activity.sendCommand("FACE_SNAPSHOT,0")
                6 -> {
                    activity.sendCommand("REBOOT_DEVICE")
                    activity.handler.postDelayed({ returnToMainDelayed(activity) }, 1000L)
                }
            }
        }

        companion object {
            private fun returnToMain(activity: BabyProTencentSettingActivity) {
                activity.finish()
                ARouter.getInstance().build("/app/MainActivity").navigation()
            }

            private fun returnToMainDelayed(activity: BabyProTencentSettingActivity) {
                activity.finish()
                ARouter.getInstance().build("/app/MainActivity").navigation()
            }
        }
    }

    /**
     * Empty until onResume reads it from the shared camera. It is used in the result, rename,
     * share, firmware and access record screens.
     */
    var deviceId: String = ""
    /**
     * Declared after messageCallback because property initialisers run in order. Creating the
     * Handler earlier would give it a callback that is still null.
     */
    val handler = Handler(Looper.getMainLooper(), messageCallback)

    /**
     * Order matters. Extras must be read before setupListeners writes deviceName into the name
     * row, and bindViews must run before the guide and listeners read the views.
     */
    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout: TitleLayout =
            findViewById(R.id.tl_setting)
        titleLayout.setOnLeftViewClickListener {
            finish()
        }
        readIntentExtras()
        bindViews()
        showSettingGuide()
        setupListeners()
    }

    /**
     * Registers the activity with the app. If device data already exists, it fills the firmware
     * badge and SD card row at once instead of waiting for a reply. Here any SD_STATE other than
     * "1" shows as normal, and the server check runs whether or not updateRequested is set.
     */
    override fun onPostInit() {
        super.onPostInit()
        BabyProTencentApp.addActivity(this)
        val data = BabyProTencentApp.data
        ?: return

        val firmware = data.FIRMWARE
        val version = data.VER
        val sdStatus = data.SD_STATE

        if ("1" == firmware) {
            firmwareUpdateTips.visibility = View.VISIBLE
        } else {
            currentVersion = if (version.contains("/")) version.substringAfterLast("/") else version
            firmwareUpdateTips.visibility = View.GONE
            checkFirmwareVersion()
        }
        if ("1" == sdStatus) {
            sdCardStatusText!!.text = "${getString(R.string.setting_no_sd_card)}"
            formatSdCardLayout.isEnabled = false
        } else {
            sdCardStatusText!!.text = "正常"
            formatSdCardLayout.isEnabled = true
        }
        updateStatusViews()
    }

    /**
     * Uses a translucent dark bar while the guide key is still empty, and white after it has been
     * marked done.
     */
    override fun applyImmersionBar() {
        super.applyImmersionBar()
        val value = SpUtils.getString(currentActivity, "babypro_tencent_setting_guid")
        val color = if (TextUtils.isEmpty(value)) {
            R.color.black_transparent_30
        } else {
            R.color.white
        }
        ImmersionBar.with(this)
            .statusBarColor(color)
            .statusBarDarkFont(true)
            .init()
    }

    /**
     * Reads camera and deviceId on every resume, so both are empty before the first resume. It
     * then registers for replies and schedules message 100.
     */
    override fun onResume() {
        super.onResume()
        BabyProTencentApp.setCurrentActivity(this)
        camera= BabyProTencentApp.camera
        deviceId= camera?.deviceId?:""
        TencentIOT.getInstance().registerCallback(commandCallback)
        handler.sendEmptyMessageDelayed(100, 100L)
    }

    /**
     * While another screen is on top, replies do not refresh this one, and message 100 in the next
     * onResume sends CHECK_ONLINE again.
     */
    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    /**
     * Every finish, including the title back button and the post-reset paths, returns deviceId and
     * the displayed name to the caller with RESULT_OK.
     */
    override fun finish() {
        val intent = Bundle()
        intent.putString("deviceId", deviceId)
        val cameraName = cameraNameText.text.toString()
        // 去除首尾空白字符
        var startIndex = 0
        var endIndex = cameraName.length - 1
        var trimStarted = false
        // Trims characters whose code is at most a space from both ends, so "  Cam 1 " becomes
        // "Cam 1". An all-blank or empty name leaves startIndex past endIndex and gives an empty
        // string.
        while (startIndex <= endIndex) {
            val current = if (trimStarted) endIndex else startIndex
            val char = cameraName[current]
            val isEmpty = char.code <= ' '.code
            if (!trimStarted) {
                if (!isEmpty) trimStarted = true else startIndex++
            } else {
                if (!isEmpty) break else endIndex--
            }
        }
        intent.putString("deviceName", cameraName.subSequence(startIndex, endIndex + 1).toString())
        setResult(RESULT_OK, Intent().apply { putExtras(intent) })
        super.finish()
    }

    /**
     * Handles request code 1, which matches the last argument passed when the rename screen is
     * opened. The scene extra must be present or the !! throws, and an empty new name keeps the
     * old one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null && data.extras != null && requestCode == 1) {
            val bundle = data.extras
            val newName = bundle!!.getString("deviceName")
            val scene = bundle.getString("intent_device_scene")
            deviceScene = scene
            camera?.scene = scene!!
            if (!TextUtils.isEmpty(newName)) {
                deviceName = newName
                cameraNameText.text =deviceName
            }
        }
    }

    /**
     * Most rows that open another screen first disable the seven shared rows, and message 100
     * re-enables them after the next onResume. Network and online checks come before the dialogs
     * for format, Wi-Fi reset and reboot.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.rl_camera_name -> {
                setControlsEnabled(false)
                val cameraName = cameraNameText.text.toString()
                // 去除首尾空白字符
                var startIndex = 0
                var endIndex = cameraName.length - 1
                var trimStarted = false
                while (startIndex <= endIndex) {
                    val current = if (trimStarted) endIndex else startIndex
                    val char = cameraName[current]
                    val isEmpty = char.code <= ' '.code
                    if (!trimStarted) {
                        if (!isEmpty) trimStarted = true else startIndex++
                    } else {
                        if (!isEmpty) break else endIndex--
                    }
                }
                val trimmedName = cameraName.subSequence(startIndex, endIndex + 1).toString()
                // The scene falls back to the default string when no camera is loaded, and a scene
                // returned by an earlier rename takes priority over both.
                val scene = camera?.scene ?: getString(R.string.scene_default)
                Router.navigateToRenameDevice(this,32,StringUtils.getString(R.string.baby_setting_name_settings),deviceId,trimmedName, if (!TextUtils.isEmpty(deviceScene)) deviceScene else scene,1)
            }
            R.id.rl_camera_setting -> {
                setControlsEnabled(false)
                ActivityNavigator.startActivity(
                    this,
                    BabyProTencentCameraSettingActivity::class.java, null
                )
            }
            R.id.rl_firmware_update -> {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(this@BabyProTencentSettingActivity, resources.getString(R.string.no_net))
                } else {
                    setControlsEnabled(false)
                    openFirmwareUpdate()
                }
            }
            // Formatting needs a phone network connection and an online device, and then goes
            // through confirm type 2.
            R.id.rl_format_sd_card -> {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(this@BabyProTencentSettingActivity, resources.getString(R.string.no_net))
                    return
                }
                if (isDeviceOnline()) {
                    val message = resources.getString(R.string.format_sd_card_prompt)
                    showConfirmDialog(2, message)
                } else {
                    ToastUtil.showDefault(this@BabyProTencentSettingActivity, resources.getString(R.string.device_not_online_tips))
                }
            }
            // A Wi-Fi reset goes through confirm type 4 and then returns to the main screen.
            R.id.rl_reset_wifi -> {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(this@BabyProTencentSettingActivity, resources.getString(R.string.no_net))
                } else if (isDeviceOnline()) {
                    val message = resources.getString(R.string.setting_reset_wifi_prompt)
                    showConfirmDialog(4, message)
                } else {
                    ToastUtil.showDefault(this@BabyProTencentSettingActivity, resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.rl_camera_share -> {
                setControlsEnabled(false)
                DeviceShareLauncher.openManageActivity(this, 32, deviceId, if (deviceName == null) "" else deviceName!!)
            }
            R.id.rl_instructions -> {
                setControlsEnabled(false)
                ARouter.getInstance().build("/app/InstructionsActivity")
                    .withString("FLAG_AROUT", "BABYCAM").navigation()
            }
            R.id.camera_unbind -> {
                showUnbindConfirm()
            }
            R.id.rl_smile -> {
                setControlsEnabled(false)
                ActivityNavigator.startActivity(
                    this,
                    BabyProTencentSettingDailyMomentActivity::class.java,
                    null
                )
            }
            R.id.rl_camera_info -> {
                setControlsEnabled(false)
                ActivityNavigator.startActivity(
                    this,
                    BabyProTencentCameraInfoActivity::class.java, null
                )
            }
            // The switch has already toggled when the click arrives, so an unchecked switch sends
            // DISABLE_AIBOX,1 and a checked one sends DISABLE_AIBOX,0. When offline, the toggle is
            // undone.
            R.id.switch_button_ai -> {
                if (isDeviceOnline()) {
                    if (!aiSwitch!!.isChecked) {
                        sendCommand("DISABLE_AIBOX,1")
                    } else {
                        sendCommand("DISABLE_AIBOX,0")
                    }
                } else {
                    aiSwitch!!.isChecked = !aiSwitch!!.isChecked
                    ToastUtil.showDefault(this@BabyProTencentSettingActivity, resources.getString(R.string.device_not_online_tips))
                }
            }
            // Playback is refused only when SD_STATE is "1". Missing data still opens the page
            // chosen by BabyProTencentApp.playBackPage.
            R.id.rl_playback -> if ("1" == BabyProTencentApp.data?.SD_STATE) {
                ToastUtil.showDefault(this@BabyProTencentSettingActivity, resources.getString(R.string.playback_no_sdcard))
            } else {
                setControlsEnabled(false)
                ActivityNavigator.startActivity(
                    this,
                    BabyProTencentApp.playBackPage(),null
                )
            }
            R.id.rl_reset_camera -> {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(this@BabyProTencentSettingActivity, resources.getString(R.string.no_net))
                    return
                }
                if (isDeviceOnline()) {
                    showConfirmDialog(6, resources.getString(R.string.camera_restart))
                } else {
                    ToastUtil.showDefault(this@BabyProTencentSettingActivity, resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.rl_message_notify -> {
                setControlsEnabled(false)
                ActivityNavigator.startActivity(
                    this,
                    BabyProTencentSettingMessageNotifyActivity::class.java,null
                )
            }
            R.id.rl_camera_access -> {
                setControlsEnabled(false)
                val accessBundle = Bundle()
                accessBundle.putString("deviceId", deviceId)
                ActivityNavigator.startActivity(
                    this,
                    DeviceAccessRecordsActivity::class.java,accessBundle
                )
            }
            // The crying, fence and sleep rows do not disable the shared rows, and the fence row
            // opens only once device data exists.
            R.id.rl_cry -> ActivityNavigator.startActivity(
                this,
                BabyProTencentCryingCalmingActivity::class.java, null
            )
            R.id.rl_fence -> {
                if (BabyProTencentApp.data == null) return
                ActivityNavigator.startActivity(
                    this,
                    BabyProTencentVirtualFenceActivity::class.java,null
                )
            }
            R.id.rl_sleep_check_new -> {
                ActivityNavigator.startActivity(
                    this,
                    BabyProTencentSleepDetectionActivity::class.java, null
                )
            }
        }
    }

    /**
     * Dismisses the unbind dialog if it was created and calls cancelRequests before the base class
     * teardown.
     */
    override fun onDestroy() {
        unbindTask?.dismiss()
        cancelRequests()
        super.onDestroy()
    }
}
