/*
 * Shows and edits the settings of one camera, using the device state stored in Baby2PlusApp.data
 * and text commands sent to the device through TencentIOT. Device replies arrive on
 * commandCallback, which stores them and posts message 99 to a main-looper handler; handleMessage
 * then redraws the SD card, firmware, snapshot and AI-box views and may start a server check for
 * newer firmware. Row clicks go to onClick, which either opens another screen and disables rows
 * until message 100 re-enables them after the next onResume, or shows a confirm dialog whose
 * DialogActionListener sends the command. The view fields are filled by bindViews and read with
 * !!, so they must be bound before any method that uses them runs. The callback is registered in
 * onResume and when the fragment is shown, and unregistered in onPause and when it is hidden.
 */
package com.bridarex.baby2plus.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope

import com.alibaba.android.arouter.launcher.ARouter
import com.app.hubert.guide.NewbieGuide
import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.listener.OnGuideChangedListener
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.app.hubert.guide.model.RelativeGuide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.activity.Baby2PlusCameraInfoActivity
import com.bridarex.baby2plus.activity.Baby2PlusCameraSettingActivity
import com.bridarex.baby2plus.activity.Baby2PlusFirmwareUpdateActivity
import com.bridarex.baby2plus.activity.Baby2PlusSettingDailyMomentActivity
import com.bridarex.baby2plus.activity.Baby2PlusSettingMessageNotifyActivity
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseFragment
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
import com.bridarex.device.activity.DeviceAccessRecordsActivity
import com.bridarex.device.util.DeviceUnbindHelper
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.device_share.manager.DeviceShareLauncher
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera


import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.Call

import app.dialog2.UnbindDialog
import app.config.ServerConfig

import java.io.IOException

/**
 * Implements View.OnClickListener itself, so every row registered in initListeners goes to the
 * single onClick, which chooses the action by view id.
 */
class Baby2PlusBasisSettingFragment : BaseFragment<BaseActivity2>(), View.OnClickListener {

    /**
     * View fields stay null until bindViews runs; most readers use !!, so calling them before
     * binding throws.
     */
    private var recordDurationGroup: RadioGroup? = null

    private var smileText: TextView? = null
    private var sdcardStatus: TextView? = null
    private var cameraNameText: TextView? = null
    private var updateFirmwareTips: TextView? = null
    private var unbindCamera: TextView? = null
    private var playback: RelativeLayout? = null
    private var dailyMoment: RelativeLayout? = null
    private var formatSd: RelativeLayout? = null
    private var resetCamera: RelativeLayout? = null
    private var aiSwitch: SwitchCompat? = null
    private var cameraInfo: RelativeLayout? = null
    private var cameraName: RelativeLayout? = null
    private var cameraSetting: RelativeLayout? = null
    private var networkTiming: RelativeLayout? = null
    private var messageNotify: RelativeLayout? = null
    private var updateFirmware: RelativeLayout? = null
    private var networkSetting: RelativeLayout? = null
    private var shareDevice: RelativeLayout? = null
    private var videoTutorial: RelativeLayout? = null
    private var aiCheck: RelativeLayout? = null
    private var cameraAccess: RelativeLayout? = null

    /**
     * Created on the first showUnbindDialog call, reused after that, and dismissed in onDestroy.
     */
    private var loadingHelper: UnbindDialog? = null

    /**
     * Set by setDeviceInfo and passed unchanged to DeviceUnbindHelper.
     */
    private var sceneType: Int = 0

    /**
     * Scene returned by the rename screen in onActivityResult; when it is not empty, onClick
     * prefers it over camera.scene for the next rename.
     */
    private var scene: String? = null
    /**
     * camera and deviceId are reloaded from Baby2PlusApp.camera on every onResume; deviceId
     * becomes the empty string when there is no camera.
     */
    private var camera: IOTCamera? = null
    private var deviceId: String = ""

    /**
     * Becomes true after CHECK_UPDATE has been sent, so later 99 messages stop calling
     * checkFirmwareVersion; it is never reset here.
     */
    private var updateRequired = false
    /**
     * The part of VER after the last "/" (for example "a/b/104" gives "104"), compared numerically
     * with latestVersion.
     */
    private var firmwareVersion: String? = null
    /**
     * Version parsed from the server's file name in checkFirmwareVersion; it stays "" until a name
     * with ".zip" arrives.
     */
    private var latestVersion: String = ""

    /**
     * Only commandRequest acts; the other three overrides ignore their data.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            // Payloads that are not JSON are dropped, so Baby2PlusApp.data only changes on JSON
            // replies.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2PlusApp.updateDeviceData(requestCmd)
                // Posting to the handler runs the view refresh on the main looper, whatever thread
                // delivers the callback. The handler is declared further down, which works because
                // it is only read when a callback fires, after construction.
                handler.sendEmptyMessage(99)
            }
        }

        override fun onInfoSEI(devName: String?) {}

        override fun avDataRecvHandle(devName: String?, data: ByteArray?, dataLen: Int) {}

        override fun onDeviceMsgArrived(devName: String?, data: ByteArray?, dataLen: Int) {}
    }

    /**
     * Handles messages 0 (SD-format retry), 100 (post-resume check) and 99 (new device data). It
     * returns true for every message, so the Handler never passes one on.
     */
    private fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            // Repeats SD card formatting while retries remain
            0 -> {
                // Worked example: a confirm schedules arg1=3 immediately. That sends at 0 s, then
                // arg1=2 at 10 s and arg1=1 at 20 s; scheduleFormat(0) then stops, giving three
                // FORMAT_SDCARD sends in all.
                sendCommand("FORMAT_SDCARD")
                scheduleFormat(msg.arg1 - 1, false)
            }
            100 -> {
                // Message 100 is posted 100 ms after onResume. It re-enables the rows that onClick
                // disabled before leaving for another screen.
                sendCommand("CHECK_ONLINE")
                setControlsEnabled(true)
            }
            // Device data arrived: refresh SD card and firmware state
            99 -> {
                cancelRequests()
                // Relies on commandCallback having stored the data before it posted 99.
                val data = Baby2PlusApp.data!!
                val sdState = data.SD_STATE
                // SD_STATE "1" means no card and disables formatting, "2" shows the error text,
                // and any other value, including null, counts as normal.
                when (sdState) {
                    "1" -> {
                        sdcardStatus!!.text = StringBuilder().append(getString(R.string.playback_no_sdcard))
                        formatSd!!.isEnabled = false
                    }
                    "2" -> {
                        sdcardStatus!!.text = StringBuilder().append(getString(R.string.sdcard_err))
                        formatSd!!.isEnabled = true
                    }
                    else -> {
                        sdcardStatus!!.text = StringBuilder().append(getString(R.string.simcam_sd_normal))
                        formatSd!!.isEnabled = true
                    }
                }
                val versionData = Baby2PlusApp.data!!
                val version = versionData.VER
                val firmwareState = Baby2PlusApp.data!!.FIRMWARE
                // When FIRMWARE is "1", the update tip shows and no version check runs. Otherwise
                // a non-empty VER is trimmed to its last "/" segment and checked at most until
                // updateRequired turns true.
                if ("1" == firmwareState) {
                    updateFirmwareTips!!.visibility = View.VISIBLE
                } else {
                    if (!TextUtils.isEmpty(Baby2PlusApp.data!!.VER)) {
                        firmwareVersion = if (version.contains("/")) {
                            version.substringAfterLast("/")
                        } else {
                            version
                        }
                        updateFirmwareTips!!.visibility = View.GONE
                        if (!updateRequired) {
                            checkFirmwareVersion()
                        }
                    }
                }
                // A reply whose REQUEST_CMD echoes CHECK_UPDATE shows the tip only when FIRMWARE
                // is "1".
                if ("CHECK_UPDATE" == Baby2PlusApp.data!!.REQUEST_CMD) {
                    val fw = Baby2PlusApp.data!!.FIRMWARE
                    if ("1" == fw) {
                        updateFirmwareTips!!.visibility = View.VISIBLE
                    }
                }
                // Runs last so the snapshot label and AI switch also follow the newest data.
                refreshStatus()
            }
        }
        return true
    }

    // The online state is not checked; the device is always treated as online
    private fun isDeviceOnline(): Boolean = true

    /**
     * Returns at once while camera is null, for example before the first onResume. Otherwise it
     * posts the device type to the OTA endpoint and compares the reply with the device's firmware.
     */
    private fun checkFirmwareVersion() {
        val cam = camera ?: return
        val url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0)
        val body = RequestParamBuilder.buildDeviceTypeParams(cam.deviceType)

        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(body),
            object : JsonCallback<FirmwareVersionBean?>() {
                // Network errors are ignored: no toast and no retry.
                override fun onError(call: Call, e: IOException) {}

                override fun onSuccess(bean: FirmwareVersionBean?) {
                    if (bean == null) {
                        ToastUtil.showCenter(mActivity, resources.getString(R.string.failed_to_get_data))
                        return
                    }
                    // Any is_success other than 1 is dropped without a message.
                    if (bean.is_success == 1) {
                        val remoteVersion = bean.data
                        // Takes the text between the first "." and ".zip". For example,
                        // "fw.105.zip" has its "." at index 2 and ".zip" at index 6, giving "105".
                        // A name without ".zip" leaves latestVersion unchanged.
                        if (remoteVersion.contains(".zip")) {
                            latestVersion = bean.data.substring(bean.data.indexOf(".") + 1, bean.data.indexOf(".zip"))
                        }
                        // Polls every 100 ms until device data exists. Because it runs in
                        // lifecycleScope, the loop ends when that lifecycle is destroyed.
                        lifecycleScope.launch {
                            while (true) {
                                if (Baby2PlusApp.data != null) {
                                    val data = Baby2PlusApp.data
                                    val vf = data?.VER ?: ""
                                    firmwareVersion = if (vf.contains("/")) {
                                        vf.substringAfterLast("/")
                                    } else {
                                        vf
                                    }
                                    // If either version is not an integer, the loop breaks without
                                    // sending anything. With latest 105 and device 104 it sends
                                    // "CHECK_UPDATE,105"; with equal or newer firmware it does
                                    // nothing.
                                    if ((latestVersion.toIntOrNull() ?: break) > (firmwareVersion?.toIntOrNull() ?: break)) {
                                        sendCommand("CHECK_UPDATE,$latestVersion")
                                        updateRequired = true
                                    }
                                    break
                                } else {
                                    delay(100)
                                }
                            }
                        }
                    }
                }
            })
    }

    /**
     * Each lookup is a nullable cast, so a missing id leaves the field null and the next !! on it
     * throws.
     */
    private fun bindViews() {
        cameraNameText = findViewById(R.id.tv_camera_name) as TextView?
        updateFirmwareTips = findViewById(R.id.update_firmware_tips) as TextView?
        playback = findViewById(R.id.rl_playback) as RelativeLayout?
        smileText = findViewById(R.id.tv_smile) as TextView?
        dailyMoment = findViewById(R.id.rl_smile) as RelativeLayout?
        aiSwitch = findViewById(R.id.switch_button_ai) as SwitchCompat?
        recordDurationGroup = findViewById(R.id.recordDurationRg) as RadioGroup?
        formatSd = findViewById(R.id.rl_format_sd_card) as RelativeLayout?
        sdcardStatus = findViewById(R.id.tv_sdcard_status) as TextView?
        resetCamera = findViewById(R.id.rl_reset_camera) as RelativeLayout?
        cameraInfo = findViewById(R.id.rl_camera_info) as RelativeLayout?
        cameraName = findViewById(R.id.rl_camera_name) as RelativeLayout?
        cameraSetting = findViewById(R.id.rl_camera_setting) as RelativeLayout?
        networkTiming = findViewById(R.id.rl_network_timing) as RelativeLayout?
        updateFirmware = findViewById(R.id.rl_firmware_update) as RelativeLayout?
        networkSetting = findViewById(R.id.rl_reset_wifi) as RelativeLayout?
        shareDevice = findViewById(R.id.rl_camera_share) as RelativeLayout?
        videoTutorial = findViewById(R.id.rl_instructions) as RelativeLayout?
        unbindCamera = findViewById(R.id.camera_unbind) as TextView?
        messageNotify = findViewById(R.id.rl_message_notify) as RelativeLayout?
        aiCheck = findViewById(R.id.rl_ai_check) as RelativeLayout?
        cameraAccess = findViewById(R.id.rl_camera_access) as RelativeLayout?
    }

    /**
     * Set from outside through setGuideView and highlighted by the third guide page, with a 45
     * padding offset.
     */
    private var guideView: View? = null

    /**
     * Shows the three-page guide only while the stored flag is empty. The flag is written right
     * after show() rather than when the guide is removed, so a guide left halfway never appears
     * again.
     */
    private fun showGuide() {
        if (SpUtils.get(mActivity, "baby2plus_setting_guid").isNullOrEmpty()) {
            NewbieGuide.with(mActivity)
                .setLabel("Baby2PlusSettingGuide")
                .alwaysShow(false)
                .addGuidePage(
                    GuidePage.newInstance()
                        .addHighLight(playback, HighLight.Shape.RECTANGLE, 0, 0,
                            RelativeGuide(R.layout.baby2plus_view_guide_review, Gravity.TOP)
                        )
                )
                .addGuidePage(
                    GuidePage.newInstance()
                        .addHighLight(shareDevice, HighLight.Shape.RECTANGLE, 0, 0,
                            RelativeGuide(R.layout.baby2plus_view_guide_share, Gravity.TOP)
                        )
                )
                .addGuidePage(
                    GuidePage.newInstance()
                        .addHighLight(guideView, HighLight.Shape.RECTANGLE, 0, 45,
                            RelativeGuide(R.layout.baby2plus_view_guide_smart, Gravity.BOTTOM)
                        )
                )
                .setOnGuideChangedListener(object : OnGuideChangedListener {
                    // Resets the status bar to white with dark text each time a guide page is
                    // shown.
                    override fun onShowed(controller: Controller) {
                        ImmersionBar.with(mActivity)
                            .statusBarColor(R.color.white)
                            .statusBarDarkFont(true)
                            .init()
                    }
                    override fun onRemoved(controller: Controller) {}
                })
                .show()
            SpUtils.put(mActivity, "baby2plus_setting_guid", "done")
        }
    }

    private fun initListeners() {
        // Reads the shared companion deviceName; a null or empty name shows as "".
        val name = deviceName
        cameraNameText!!.text = if (name.isNullOrEmpty()) "" else name
        cameraNameText!!.isSelected = true
        cameraInfo!!.setOnClickListener(this)
        cameraName!!.setOnClickListener(this)
        playback!!.setOnClickListener(this)
        cameraSetting!!.setOnClickListener(this)
        networkTiming!!.setOnClickListener(this)
        updateFirmware!!.setOnClickListener(this)
        networkSetting!!.setOnClickListener(this)
        shareDevice!!.setOnClickListener(this)
        videoTutorial!!.setOnClickListener(this)
        unbindCamera!!.setOnClickListener(this)
        dailyMoment!!.setOnClickListener(this)
        formatSd!!.setOnClickListener(this)
        aiSwitch!!.setOnClickListener(this)
        resetCamera!!.setOnClickListener(this)
        messageNotify!!.setOnClickListener(this)
        cameraAccess!!.setOnClickListener(this)
        // Syncs the radio group before attaching the listener, because RadioGroup.check fires
        // OnCheckedChangeListener and would otherwise send SET_RECORD_TIMES for the device's own
        // value.
        syncRecordDuration()
        recordDurationGroup!!.setOnCheckedChangeListener { group, checkedId ->
            if (isDeviceOnline()) {
                // Ids other than the three durations send nothing.
                when (checkedId) {
                    R.id.duration15s -> sendCommand("SET_RECORD_TIMES,15")
                    R.id.duration30s -> sendCommand("SET_RECORD_TIMES,30")
                    R.id.duration60s -> sendCommand("SET_RECORD_TIMES,60")
                }
            } else {
                // In the offline branch, the selection is put back to the device's stored value
                // instead of the user's choice.
                syncRecordDuration()
                ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.device_not_online_tips))
            }
        }
    }

    /**
     * Null data or a RECORDTIME other than "15", "30" or "60" leaves the current selection
     * unchanged.
     */
    private fun syncRecordDuration() {
        val data = Baby2PlusApp.data
        data?.let {
            when (it.RECORDTIME) {
                "15" -> recordDurationGroup!!.check(R.id.duration15s)
                "30" -> recordDurationGroup!!.check(R.id.duration30s)
                "60" -> recordDurationGroup!!.check(R.id.duration60s)
            }
        }
    }

    /**
     * Passes deviceId so the update screen knows which device to update.
     */
    private fun openFirmwareUpdate() {
        val bundle = Bundle()
        bundle.putString("deviceId", deviceId)
        ActivityNavigator.startActivity(mActivity, Baby2PlusFirmwareUpdateActivity::class.java, bundle)
    }

    private fun openCameraSetting() {
        val bundle = Bundle()
        bundle.putString("FLAG_AROUT", "FLAG_BABY2")
        ActivityNavigator.startActivity(mActivity, Baby2PlusCameraSettingActivity::class.java, bundle)
    }

    /**
     * Every message and posted runnable goes through handleMessage or runs on the main looper;
     * onPause clears both.
     */
    private val messageCallback = Handler.Callback { msg -> handleMessage(msg) }
    private val handler = Handler(Looper.getMainLooper(), messageCallback)

    /**
     * Shows loading, then posts the signed deviceId. On success it opens /app/MainActivity after 2
     * s; on error it only calls cancelRequests.
     */
    private fun resetEvent(deviceId: String) {
        mActivity.showLoading()
        val resetUrl = ServerConfig.getServerPath("event/app/baby/resetEvent", 0)
        OkHttp3Utils.getInstance().post(resetUrl,
            UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceId(deviceId)),
            object : JsonCallback<BaseBean?>() {
                override fun onError(call: Call, e: IOException) {
                    cancelRequests()
                }
                override fun onSuccess(bean: BaseBean?) {
                    cancelRequests()
                    // This delayed navigation goes through the shared handler, so an onPause
                    // within the 2 s removes it.
                    handler.postDelayed({
                        ARouter.getInstance().build("/app/MainActivity").navigation()
                    }, 2000)
                }
            })
    }

    private fun openSceneSetting() {
        // Performs the unbind through DeviceUnbindHelper with sceneType, the constant 31 and
        // deviceId. It is reached from the unbind dialog and from dialog type 1.
        DeviceUnbindHelper.unbindWithFallback(mActivity, sceneType, 31, deviceId)
    }

    private fun sendCommand(command: String) {
        if (!isDeviceOnline()) return
        // Addresses the device by Baby2PlusApp.productId and deviceName, not by this fragment's
        // camera or deviceId.
        TencentIOT.getInstance().sendCmdSync(Baby2PlusApp.productId, Baby2PlusApp.deviceName, command, 0)
    }

    /**
     * Toggles clickable, focusable and enabled on seven rows. Rows such as playback, dailyMoment,
     * messageNotify and cameraAccess are disabled in onClick but are not re-enabled here.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        cameraInfo!!.isClickable = enabled
        cameraInfo!!.isFocusable = enabled
        cameraInfo!!.isEnabled = enabled
        videoTutorial!!.isClickable = enabled
        videoTutorial!!.isFocusable = enabled
        videoTutorial!!.isEnabled = enabled
        shareDevice!!.isClickable = enabled
        shareDevice!!.isFocusable = enabled
        shareDevice!!.isEnabled = enabled
        updateFirmware!!.isClickable = enabled
        updateFirmware!!.isFocusable = enabled
        updateFirmware!!.isEnabled = enabled
        cameraSetting!!.isClickable = enabled
        cameraSetting!!.isFocusable = enabled
        cameraSetting!!.isEnabled = enabled
        cameraName!!.isClickable = enabled
        cameraName!!.isFocusable = enabled
        cameraName!!.isEnabled = enabled
        aiCheck!!.isClickable = enabled
        aiCheck!!.isFocusable = enabled
        aiCheck!!.isEnabled = enabled
    }

    /**
     * Does nothing when retryCount is 0 or below. Otherwise it queues message 0 carrying the
     * count, either now or 10 s later.
     */
    private fun scheduleFormat(retryCount: Int, immediate: Boolean) {
        if (retryCount > 0) {
            val msg = Message()
            msg.what = 0
            msg.arg1 = retryCount
            if (immediate) {
                handler.sendMessage(msg)
            } else {
                handler.sendMessageDelayed(msg, 10000)
            }
        }
    }

    private fun refreshStatus() {
        if (Baby2PlusApp.data == null) return
        val data = Baby2PlusApp.data!!
        val snapshot = data.SNAPSHOT
        val aibox = Baby2PlusApp.data!!.AIBOX
        // Any SNAPSHOT other than "0", including null, counts as set.
        val snapshotText = if ("0" != snapshot) {
            resources.getString(R.string.baby_have_setting)
        } else {
            resources.getString(R.string.baby_not_setting)
        }
        smileText?.text = if (TextUtils.isEmpty(snapshotText)) "" else snapshotText
        if (aiSwitch != null) {
            // AIBOX "1" unchecks the switch; "0" and every other value check it. This matches
            // onClick, where unchecking sends DISABLE_AIBOX,1.
            if ("0" == aibox) {
                aiSwitch!!.isChecked = true
            } else {
                aiSwitch!!.isChecked = "1" != aibox
            }
        }
    }

    /**
     * type selects the action in DialogActionListener. Only type 5 is persistent; the others
     * close on an outside touch.
     */
    private fun showConfirmDialog(type: Int, message: String) {
        val cancelText = mActivity.resources.getString(R.string.Cancel)
        val okText = mActivity.resources.getString(R.string.confirm)
        // Persistent is true only for type 5; the dialogs opened in this file use types 2, 4 and
        // 6.
        val cancelable = type == 5
        CommonDialog.getOrCreate(mActivity)
            .setTitle("")
            .setPersistent(cancelable)
            .setContentAndColor(message, mActivity.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancelText, mActivity.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(okText, mActivity.resources.getColor(R.color.color_remove, null))
            .setListener(DialogActionListener(type, this))
            .show()
    }

    private fun showUnbindDialog() {
        // Reuses one UnbindDialog; confirming it runs runUnbindCamera.
        if (loadingHelper == null) {
            loadingHelper = UnbindDialog(mActivity)
        }
        loadingHelper!!.show { runUnbindCamera() }
    }

    private fun runUnbindCamera() {
        openSceneSetting()
    }

    fun setGuideView(view: View?) {
        guideView = view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches the rename navigation in onClick.
        if (data != null && data.extras != null && requestCode == 1) {
            val name = data.extras!!.getString("deviceName")
            scene = data.extras!!.getString("intent_device_scene")
            camera?.scene = scene!!
            if (!TextUtils.isEmpty(name)) {
                // Writes the companion field, so the new name is shared with every instance of
                // this fragment.
                deviceName = name
                cameraNameText!!.text = deviceName
            }
        }
    }

    /**
     * Returns deviceId and the trimmed name shown on screen. Trimming drops every character at or
     * below the space character. Any exception, such as an unbound cameraNameText, gives null.
     */
    fun buildResultIntent(): Intent? {
        return try {
            val result = Bundle()
            result.putString("deviceId", deviceId)
            val trimmedName = cameraNameText!!.text.toString().trim { it <= ' ' }
            result.putString("deviceName", trimmedName)
            Intent().apply { putExtras(result) }
        } catch (e: Exception) {
            null
        }
    }

    override fun onDestroy() {
        cancelRequests()
        // Dismisses the reused unbind dialog so it does not outlive the fragment.
        if (loadingHelper != null) {
            loadingHelper!!.dismiss()
        }
        super.onDestroy()
    }

    /**
     * Keeps the callback registered only while the fragment is visible, which matters when it is
     * hidden without pausing.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            TencentIOT.getInstance().unregisterCallback(commandCallback)
        } else {
            TencentIOT.getInstance().registerCallback(commandCallback)
        }
    }

    fun setDeviceInfo(name: String?, sceneType: Int) {
        // The name goes into the companion field and is shared across instances; sceneType stays
        // per instance.
        deviceName = name
        this.sceneType = sceneType
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        // Removing every message also cancels pending format retries and the delayed navigations
        // posted by resetEvent and the dialogs.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onClick(view: View) {
        // Opens the rename screen with request code 1 and a device type of 30 when there is no
        // camera. The result comes back in onActivityResult.
        if (view.id == R.id.rl_camera_name) {
            setControlsEnabled(false)
            val name = cameraNameText!!.text.toString().trim { it <= ' ' }
            val scene = camera?.scene ?: getString(R.string.scene_default)
            Router.navigateToRenameDevice(mActivity,
                camera?.deviceType ?: 30,
                StringUtils.getString(R.string.baby_setting_name_settings),
                deviceId,
                name,
                if (TextUtils.isEmpty(this.scene)) scene else this.scene,
                1)
            return
        }
        if (view.id == R.id.rl_camera_setting) {
            setControlsEnabled(false)
            openCameraSetting()
        } else if (view.id == R.id.rl_firmware_update) {
            // Firmware update, SD format, Wi-Fi reset and reboot all stop with a toast when the
            // phone has no network.
            if (!NetworkUtils.isConnected()) {
                ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.no_net))
                return
            }
            setControlsEnabled(false)
            openFirmwareUpdate()
        } else if (view.id == R.id.rl_format_sd_card) {
            if (!NetworkUtils.isConnected()) {
                ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.no_net))
                return
            }
            if (isDeviceOnline()) {
                val prompt = mActivity.resources.getString(R.string.format_sd_card_prompt)
                showConfirmDialog(2, prompt)
            } else {
                ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.device_not_online_tips))
            }
        } else if (view.id == R.id.rl_reset_wifi) {
            if (!NetworkUtils.isConnected()) {
                ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.no_net))
                return
            }
            if (isDeviceOnline()) {
                val prompt = mActivity.resources.getString(R.string.setting_reset_wifi_prompt)
                showConfirmDialog(4, prompt)
            } else {
                ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.device_not_online_tips))
            }
        } else if (view.id == R.id.rl_camera_share) {
            setControlsEnabled(false)
            val deviceType = camera?.deviceType ?: 30
            val name = deviceName ?: ""
            DeviceShareLauncher.openManageActivity(mActivity, deviceType, deviceId, name)
        } else if (view.id == R.id.rl_instructions) {
            setControlsEnabled(false)
            X5WebLauncher.openUrl(mActivity)
        } else if (view.id == R.id.camera_unbind) {
            showUnbindDialog()
        } else if (view.id == R.id.rl_smile) {
            setControlsEnabled(false)
            ActivityNavigator.startActivity(mActivity, Baby2PlusSettingDailyMomentActivity::class.java, null)
        } else if (view.id == R.id.rl_camera_info) {
            setControlsEnabled(false)
            ActivityNavigator.startActivity(mActivity, Baby2PlusCameraInfoActivity::class.java, null)
        } else if (view.id == R.id.switch_button_ai) {
            if (isDeviceOnline()) {
                // The switch has already flipped when onClick runs, so the new state decides the
                // command: unchecked sends DISABLE_AIBOX,1 and checked sends DISABLE_AIBOX,0.
                if (!aiSwitch!!.isChecked) {
                    sendCommand("DISABLE_AIBOX,1")
                } else {
                    sendCommand("DISABLE_AIBOX,0")
                }
            } else {
                // Offline, the flip is undone so the switch keeps showing the device's state.
                aiSwitch!!.isChecked = !aiSwitch!!.isChecked
                ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.device_not_online_tips))
            }
        } else if (view.id == R.id.rl_playback) {
            val data = Baby2PlusApp.data
            // Playback is blocked only when SD_STATE is "1"; missing data still opens it.
            if (data?.SD_STATE == "1") {
                ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.playback_no_sdcard))
            } else {
                setControlsEnabled(false)
                ActivityNavigator.startActivity(mActivity, Baby2PlusApp.playBackPage(), null)
            }
        } else if (view.id == R.id.rl_reset_camera) {
            if (!NetworkUtils.isConnected()) {
                ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.no_net))
                return
            }
            if (isDeviceOnline()) {
                val prompt = mActivity.resources.getString(R.string.camera_restart)
                showConfirmDialog(6, prompt)
            } else {
                ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.device_not_online_tips))
            }
        } else if (view.id == R.id.rl_message_notify) {
            setControlsEnabled(false)
            ActivityNavigator.startActivity(mActivity, Baby2PlusSettingMessageNotifyActivity::class.java, null)
        } else if (view.id == R.id.rl_camera_access) {
            setControlsEnabled(false)
            val bundle = Bundle()
            bundle.putString("deviceId", deviceId)
            ActivityNavigator.startActivity(mActivity, DeviceAccessRecordsActivity::class.java, bundle)
        }
    }

    override fun onResume() {
        super.onResume()
        // camera is set before anything reads it, so a later checkFirmwareVersion can see the
        // device type.
        camera = Baby2PlusApp.camera
        deviceId = camera?.deviceId ?: ""
        TencentIOT.getInstance().registerCallback(commandCallback)
        // The short delay posts CHECK_ONLINE and re-enables the rows after the resume has
        // finished.
        handler.sendEmptyMessageDelayed(100, 100)
        refreshStatus()
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2plus_fragment_basis_setting
    }

    /**
     * Returns early when there is no device data. Otherwise it draws the firmware and SD state
     * like message 99, but always calls checkFirmwareVersion, and for SD_STATE "1" it uses
     * setting_no_sd_card instead of playback_no_sdcard.
     */
    override fun initViews() {
        super.initViews()
        val data = Baby2PlusApp.data ?: return
        if ("1" == data.FIRMWARE) {
            updateFirmwareTips!!.visibility = View.VISIBLE
        } else {
            val version = data.VER
            firmwareVersion = if (version.contains("/")) {
                version.substringAfterLast("/")
            } else {
                version
            }
            updateFirmwareTips!!.visibility = View.GONE
            checkFirmwareVersion()
        }
        if ("1" == data.SD_STATE) {
            sdcardStatus!!.text = StringBuilder().append(getString(R.string.setting_no_sd_card))
            formatSd!!.isEnabled = false
        } else if ("2" == data.SD_STATE) {
            sdcardStatus!!.text = StringBuilder().append(getString(R.string.sdcard_err))
            formatSd!!.isEnabled = true
        } else {
            sdcardStatus!!.text = "正常"
            formatSd!!.isEnabled = true
        }
        refreshStatus()
    }

    /**
     * bindViews must come first, since initListeners and showGuide use the bound views.
     */
    override fun initData() {
        super.initData()
        bindViews()
        initListeners()
        showGuide()
    }

    /**
     * Holds the fragment so onConfirm can call its private methods; the dialog type chooses the
     * action.
     */
    private class DialogActionListener(
        private val type: Int,
        private val fragment: Baby2PlusBasisSettingFragment
    ) : listener.DialogActionListener {

        /**
         * Cancel only closes the dialog and sends nothing.
         */
        override fun onCancel(dialog: Dialog) {
            dialog.dismiss()
        }

        override fun onConfirm(dialog: Dialog) {
            dialog.dismiss()
            when (type) {
                2 -> {
                    // Starts three FORMAT_SDCARD sends at 10 s intervals and posts resetEvent for
                    // this device.
                    fragment.scheduleFormat(3, true)
                    fragment.resetEvent(fragment.deviceId)
                }
                1 -> {
                    fragment.openSceneSetting()
                }
                3 -> {
                    fragment.sendCommand("BLOCK_DETECT,0")
                }
                4 -> {
                    fragment.sendCommand("RESET_WIFI")
                    // The screen is closed 1 s after RESET_WIFI; an onPause before then removes
                    // the runnable.
                    fragment.handler.postDelayed({ finishToHome() }, 1000L)
                }
                5 -> {
                    fragment.sendCommand("FACE_SNAPSHOT,0")
                }
                6 -> {
                    fragment.sendCommand("REBOOT_DEVICE")
                    fragment.handler.postDelayed({ finishToHome() }, 1000L)
                }
            }
        }

        /**
         * Closes the host activity and opens /app/MainActivity through ARouter.
         */
        private fun finishToHome() {
            fragment.mActivity.finish()
            ARouter.getInstance().build("/app/MainActivity").navigation()
        }
    }

    companion object {
        /**
         * Shared by every instance of this fragment; setDeviceInfo and onActivityResult write it,
         * and initListeners and onClick read it.
         */
        var deviceName: String? = ""
    }
}
