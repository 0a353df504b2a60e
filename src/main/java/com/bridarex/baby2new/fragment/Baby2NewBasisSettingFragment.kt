/*
 * Shows a baby camera's basic settings page: it reads the shared device state in Baby2NewApp.data
 * and renders SD card, firmware, AI and record-duration status, and it turns row taps into device
 * commands, new screens or confirm dialogs. Device replies reach CommandCallback, which updates
 * the app-level data and posts message 99 to a main-looper Handler; onHandlerMessage then redraws
 * the status and may start a server firmware check that can send CHECK_UPDATE. onResume registers
 * the callback and posts message 100, which sends CHECK_ONLINE and re-enables the menu rows;
 * onPause unregisters it and clears every pending handler message. initViews dereferences views
 * that only bindViews assigns, so it relies on initData having run first.
 */
package com.bridarex.baby2new.fragment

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
import com.bridarex.baby2new.R
import com.bridarex.baby2new.activity.Baby2NewCameraInfoActivity
import com.bridarex.baby2new.activity.Baby2NewCameraSettingActivity
import com.bridarex.baby2new.activity.Baby2NewFirmwareUpdateActivity
import com.bridarex.baby2new.activity.Baby2NewPlayBackActivity
import com.bridarex.baby2new.activity.Baby2NewSettingDailyMomentActivity
import com.bridarex.baby2new.activity.Baby2NewSettingMessageNotifyActivity
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baby2new.data.Baby2NewData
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
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.JsonCallback
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.activity.DeviceAccessRecordsActivity
import com.bridarex.device.util.DeviceUnbindHelper
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.device_share.manager.DeviceShareLauncher
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import app.dialog2.UnbindDialog

import listener.DialogActionListener
import app.config.ServerConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import java.io.IOException

/**
 * Acts as the click listener for every row, so onClick picks the action by view id. Rows that open
 * another screen disable the menu first, and it stays disabled until message 100 after the next
 * onResume.
 */
class Baby2NewBasisSettingFragment : BaseFragment<BaseActivity2>(), View.OnClickListener {
    private var cameraInfoLayout: RelativeLayout? = null
    private var cameraNameLayout: RelativeLayout? = null
    private var cameraSettingLayout: RelativeLayout? = null
    private var networkTimingLayout: RelativeLayout? = null
    private var messageNotifyLayout: RelativeLayout? = null
    private var firmwareUpdateLayout: RelativeLayout? = null
    private var resetWifiLayout: RelativeLayout? = null
    private var cameraShareLayout: RelativeLayout? = null
    private var instructionsLayout: RelativeLayout? = null
    private var aiCheckLayout: RelativeLayout? = null
    private var cameraAccessLayout: RelativeLayout? = null
    /**
     * Created on the first unbind tap and reused after that; onDestroy dismisses it.
     */
    private var shareHelper: UnbindDialog? = null
    /**
     * Supplied from outside through setSmartView and highlighted on the third guide page, so it
     * must be set before initData calls showGuide.
     */
    private var smartView: View? = null
    private var settingStatusText: TextView? = null
    private var sdcardStatusText: TextView? = null
    private var cameraNameText: TextView? = null
    private var updateFirmwareTips: TextView? = null
    private var unbindText: TextView? = null
    private var playbackLayout: RelativeLayout? = null
    private var smileLayout: RelativeLayout? = null
    private var formatSdCardLayout: RelativeLayout? = null
    private var resetCameraLayout: RelativeLayout? = null
    private var aiSwitch: SwitchCompat? = null
    private var recordDurationGroup: RadioGroup? = null
    /**
     * Copied from Baby2NewApp.camera on each onResume, so it is null before the first resume;
     * checkFirmwareVersion returns early in that case.
     */
    private var camera: IOTCamera? = null

    /**
     * Taken from the camera in onResume, or empty when there is none; it is sent with firmware
     * update, share, access records and the reset event.
     */
    private var deviceId = ""

    /**
     * Written only by setDeviceInfo and passed to the unbind helper; other calls take the type
     * from the camera, or use 30 as a fallback.
     */
    private var deviceType = 0

    /**
     * The part of VER before the first "/", so "103/abc" gives "103"; it is compared as an integer
     * with latestVersion.
     */
    private var firmwareVersion: String? = null

    /**
     * Scene returned by the rename screen; a non-empty value wins over the camera's own scene when
     * the rename screen is opened again.
     */
    private var scene: String? = null

    // 服务器返回的最新固件版本号
    private var latestVersion = ""

    // 已下发 CHECK_UPDATE 后不再重复检查固件版本
    private var updateChecked = false
    /**
     * One shared instance, so each unregisterCallback removes the same object that
     * registerCallback added.
     */
    private val commandCallback = CommandCallback()
    private val handlerCallback = Handler.Callback { message -> onHandlerMessage(message) }
    /**
     * Runs on the main looper, so device replies posted from the callback redraw views on the UI
     * thread. Message codes: 0 format retry, 99 device data changed, 100 resume check.
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    /**
     * Always returns true, so every message counts as handled, including unknown codes.
     */
    private fun onHandlerMessage(message: Message): Boolean {
        when (message.what) {
            0 -> {
                // arg1 holds how many FORMAT_SDCARD sends are left. With scheduleFormat(3, true)
                // the command goes out at 0 s, 10 s and 20 s; the next call gets 0 and the chain
                // stops.
                val j: Int = message.arg1 - 1
                sendCommand("FORMAT_SDCARD")
                scheduleFormat(j, false)
            }

            99 -> {
                cancelRequests()
                // Message 99 is only posted after updateDeviceData, so the data is expected to be
                // present here.
                val data: Baby2NewData = Baby2NewApp.data!!
                // SD_STATE "1" means no card, so formatting is disabled; "2" shows an error but
                // formatting stays allowed; any other value counts as normal.
                if (data.SD_STATE == "1") {
                    sdcardStatusText!!.setText(StringBuilder().append(getString(R.string.playback_no_sdcard)))
                    formatSdCardLayout!!.isEnabled = false
                } else if (data.SD_STATE == "2") {
                    sdcardStatusText!!.setText(StringBuilder().append(getString(R.string.sdcard_err)))
                    formatSdCardLayout!!.isEnabled = true
                } else {
                    sdcardStatusText!!.setText(StringBuilder().append(getString(R.string.simcam_sd_normal)))
                    formatSdCardLayout!!.isEnabled = true
                }
                val ver: String = Baby2NewApp.data!!.VER

                // When FIRMWARE is "1" the update tip is shown and no version check is made.
                // Otherwise a non-empty VER is parsed and checked once, until updateChecked is
                // set.
                if ("1" == Baby2NewApp.data!!.FIRMWARE) {
                    updateFirmwareTips!!.setVisibility(View.VISIBLE)
                } else if (TextUtils.isEmpty(Baby2NewApp.data!!.VER).not()) {
                    this.firmwareVersion =
                        if (ver.contains("/")) ver.substringBefore("/") else ver
                    updateFirmwareTips!!.setVisibility(View.GONE)
                    if (!updateChecked) {
                        checkFirmwareVersion()
                    }
                }

                // A reply to CHECK_UPDATE shows the tip again when the device reports FIRMWARE
                // "1".
                if ("CHECK_UPDATE" == Baby2NewApp.data!!.REQUEST_CMD) {
                    if ("1" == Baby2NewApp.data!!.FIRMWARE) {
                        updateFirmwareTips!!.setVisibility(View.VISIBLE)
                    }
                }
                refreshStatus()
            }

            100 -> {
                sendCommand("CHECK_ONLINE")
                setMenuEnabled(true)
            }
        }
        return true
    }

    /**
     * Redraws the daily-moment label and the AI switch from the shared data; it does nothing
     * before the data arrives.
     */
    private fun refreshStatus() {
        if (Baby2NewApp.data == null) {
            return
        }
        // Any SNAPSHOT other than "0", including null, shows the "set" text.
        val string: String = if (Baby2NewApp.data!!.SNAPSHOT != "0") {
            resources.getString(R.string.baby_have_setting)
        } else {
            resources.getString(R.string.baby_not_setting)
        }
        settingStatusText?.setText(
            if (TextUtils.isEmpty(string)) {
                ""
            } else {
                string
            }
        )

        // AIBOX "0" checks the switch, "1" unchecks it, and any other value, null included, checks
        // it. This matches onClick, which sends DISABLE_AIBOX,0 when the switch is checked.
        val aibox: String? = Baby2NewApp.data!!.AIBOX
        if (this.aiSwitch != null) {
            if ("0" == aibox) {
                this.aiSwitch!!.setChecked(true)
            } else {
                this.aiSwitch!!.setChecked("1" != aibox)
            }
        }
    }

    /**
     * i is the number of sends still due and z says whether to send at once. An i of 0 or less
     * posts nothing, which ends the format chain.
     */
    private fun scheduleFormat(i: Int, z: Boolean) {
        if (i > 0) {
            val message: Message = Message()
            message.what = 0
            message.arg1 = i
            if (z) {
                handler.sendMessage(message)
            } else {
                handler.sendMessageDelayed(message, 10000)
            }
        }
    }

    /**
     * Every later method dereferences these views with !!, so this must run before setupListeners,
     * showGuide and initViews.
     */
    private fun bindViews() {
        cameraNameText = findViewById<TextView>(R.id.tv_camera_name)
        updateFirmwareTips = findViewById<TextView>(R.id.update_firmware_tips)
        playbackLayout = findViewById<RelativeLayout>(R.id.rl_playback)
        settingStatusText = findViewById<TextView>(R.id.tv_smile)
        smileLayout = findViewById<RelativeLayout>(R.id.rl_smile)
        aiSwitch = findViewById<SwitchCompat>(R.id.switch_button_ai)
        recordDurationGroup = findViewById<RadioGroup>(R.id.recordDurationRg)
        formatSdCardLayout = findViewById<RelativeLayout>(R.id.rl_format_sd_card)
        sdcardStatusText = findViewById<TextView>(R.id.tv_sdcard_status)
        resetCameraLayout = findViewById<RelativeLayout>(R.id.rl_reset_camera)
        cameraInfoLayout = findViewById<RelativeLayout>(R.id.rl_camera_info)
        cameraNameLayout = findViewById<RelativeLayout>(R.id.rl_camera_name)
        cameraSettingLayout = findViewById<RelativeLayout>(R.id.rl_camera_setting)
        networkTimingLayout = findViewById<RelativeLayout>(R.id.rl_network_timing)
        firmwareUpdateLayout = findViewById<RelativeLayout>(R.id.rl_firmware_update)
        resetWifiLayout = findViewById<RelativeLayout>(R.id.rl_reset_wifi)
        cameraShareLayout = findViewById<RelativeLayout>(R.id.rl_camera_share)
        instructionsLayout = findViewById<RelativeLayout>(R.id.rl_instructions)
        unbindText = findViewById<TextView>(R.id.camera_unbind)
        messageNotifyLayout = findViewById<RelativeLayout>(R.id.rl_message_notify)
        aiCheckLayout = findViewById<RelativeLayout>(R.id.rl_ai_check)
        cameraAccessLayout = findViewById<RelativeLayout>(R.id.rl_camera_access)
    }

    /**
     * Shown only while the preference key is empty. The marker is written right after show(), so
     * the guide appears at most once even if it is closed early.
     */
    private fun showGuide() {
        val isEmpty = SpUtils.getString(mActivity, "baby2new_setting_guid").isNullOrEmpty()
        if (!isEmpty) return

        NewbieGuide.with(mActivity)
            .setLabel("Baby2NewSettingGuide")
            .alwaysShow(false)
            .addGuidePage(
                GuidePage.newInstance()
                    .addHighLight(playbackLayout, HighLight.Shape.RECTANGLE, 0, 0, RelativeGuide(R.layout.baby2new_view_guide_review, Gravity.TOP))
            )
            .addGuidePage(
                GuidePage.newInstance()
                    .addHighLight(cameraShareLayout, HighLight.Shape.RECTANGLE, 0, 0, RelativeGuide(R.layout.baby2new_view_guide_share, Gravity.TOP))
            )
            .addGuidePage(
                GuidePage.newInstance()
                    .addHighLight(smartView, HighLight.Shape.RECTANGLE, 0, 45, RelativeGuide(R.layout.baby2new_view_guide_smart, Gravity.BOTTOM))
            )
            .setOnGuideChangedListener(object : OnGuideChangedListener {
                override fun onShowed(controller: Controller) {
                    // Puts the status bar back to white with dark icons once the guide overlay is
                    // on screen.
                    ImmersionBar.with(mActivity).statusBarColor(R.color.white).statusBarDarkFont(true).init()
                }
                override fun onRemoved(controller: Controller) {}
            })
            .show()
        SpUtils.putString(mActivity, "baby2new_setting_guid", "done")
    }

    private fun setupListeners() {
        // Uses the shared companion deviceName, so the label shows whatever name any instance set
        // last.
        cameraNameText!!.text = if (deviceName.isNullOrEmpty()) "" else deviceName
        cameraNameText!!.isSelected = true
        cameraInfoLayout!!.setOnClickListener(this)
        cameraNameLayout!!.setOnClickListener(this)
        playbackLayout!!.setOnClickListener(this)
        cameraSettingLayout!!.setOnClickListener(this)
        networkTimingLayout!!.setOnClickListener(this)
        firmwareUpdateLayout!!.setOnClickListener(this)
        resetWifiLayout!!.setOnClickListener(this)
        cameraShareLayout!!.setOnClickListener(this)
        instructionsLayout!!.setOnClickListener(this)
        unbindText!!.setOnClickListener(this)
        smileLayout!!.setOnClickListener(this)
        formatSdCardLayout!!.setOnClickListener(this)
        aiSwitch!!.setOnClickListener(this)
        resetCameraLayout!!.setOnClickListener(this)
        messageNotifyLayout!!.setOnClickListener(this)
        cameraAccessLayout!!.setOnClickListener(this)
        // The saved duration is checked before the change listener is attached, so this first
        // check sends no SET_RECORD_TIMES command.
        restoreRecordDuration()
        recordDurationGroup!!.setOnCheckedChangeListener { radioGroup, i ->
            onRecordDurationChanged(radioGroup, i)
        }
    }

    /**
     * Maps the checked radio id to 15, 30 or 60 seconds. When the device is offline, the choice is
     * reset to the value stored in the device data and a toast is shown.
     */
    private fun onRecordDurationChanged(radioGroup: RadioGroup?, i: Int) {
        if (isDeviceOnline()) {
            if (i == R.id.duration15s) {
                sendCommand("SET_RECORD_TIMES,15")
            } else if (i == R.id.duration30s) {
                sendCommand("SET_RECORD_TIMES,30")
            } else if (i == R.id.duration60s) {
                sendCommand("SET_RECORD_TIMES,60")
            }
        } else {
            restoreRecordDuration()
            ToastUtil.showDefault(
                mActivity,
                mActivity.resources.getString(R.string.device_not_online_tips)
            )
        }
    }

    /**
     * A RECORDTIME other than "15", "30" or "60", or missing data, leaves the current choice as it
     * is.
     */
    private fun restoreRecordDuration() {
        val data = Baby2NewApp.data
        if (data != null) {
            when (data.RECORDTIME) {
                "15" -> recordDurationGroup!!.check(R.id.duration15s)
                "30" -> recordDurationGroup!!.check(R.id.duration30s)
                "60" -> recordDurationGroup!!.check(R.id.duration60s)
            }
        }
    }

    /**
     * Opens the firmware update screen for the current deviceId.
     */
    private fun openFirmwareUpdate() {
        val extras: Bundle = Bundle()
        extras.putString("deviceId", deviceId)
        ActivityNavigator.startActivity(
            mActivity,
            Baby2NewFirmwareUpdateActivity::class.java, extras
        )
    }

    /**
     * Opens the camera setting screen with the FLAG_AROUT extra set to FLAG_BABY2.
     */
    private fun openCameraSetting() {
        val extras = Bundle()
        extras.putString("FLAG_AROUT", "FLAG_BABY2")
        ActivityNavigator.startActivity(
            mActivity,
            Baby2NewCameraSettingActivity::class.java, extras
        )
    }

    /**
     * Posts the camera's device type to the OTA endpoint. On success it parses the newest version
     * from the returned file name, waits until the device data exists, and sends CHECK_UPDATE only
     * if the server version is the larger integer. Example: data "fw.105.zip" and VER "103/x" give
     * 105 > 103, so "CHECK_UPDATE,105" is sent.
     */
    private fun checkFirmwareVersion() {
        if (camera == null) {
            return
        }
        val b = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0)
        val a = OkHttp3Utils.getInstance()
        a.postAsync(
            b,
            UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera!!.deviceType)),
            object : JsonCallback<FirmwareVersionBean>() {
                // Network errors are dropped without a message.
                override fun onError(call: Call, e: IOException) {}
                override fun onSuccess(bean: FirmwareVersionBean?) {
                    if (bean == null) {
                        // A null body shows a toast; a body whose is_success is not 1 is ignored.
                        ToastUtil.showCenter(mActivity, resources.getString(R.string.failed_to_get_data))
                    } else if (bean.is_success == 1) {
                        // 版本号取文件名中第一个 "." 与 ".zip" 之间的部分
                        if (bean.data!!.contains(".zip")) {
                            latestVersion = bean.data!!.substring(bean.data!!.indexOf(".") + 1, bean.data!!.indexOf(".zip"))
                        }
                        // Polls every 100 ms until the device data arrives; lifecycleScope cancels
                        // the loop when the fragment is destroyed.
                        lifecycleScope.launch {
                            while (Baby2NewApp.data == null) {
                                delay(100)
                            }
                            val data: Baby2NewData? = Baby2NewApp.data
                            val ver = data?.VER ?: ""

                            firmwareVersion = (if (ver.contains("/"))
                                ver.substringBefore("/") else ver)

                            // When either version is not a plain integer, for example
                            // latestVersion still empty because the name had no ".zip", the
                            // coroutine returns without sending anything.
                            if ((latestVersion.toIntOrNull() ?: return@launch) > (firmwareVersion?.toIntOrNull() ?: return@launch)) {
                                sendCommand("CHECK_UPDATE," + latestVersion)
                                updateChecked = true
                            }
                        }
                    }
                }
            }
        )
    }

    /**
     * Shows loading and posts the signed device id to the reset-event endpoint; it is called when
     * the SD card format is confirmed. On success it opens the main screen after 2 s; on error it
     * only calls cancelRequests.
     */
    private fun resetCameraEvent(str: String) {
        mActivity.showLoading()
        val b = ServerConfig.getServerPath("event/app/baby/resetEvent", 0)
        val s = DeviceRequestParams.signDeviceId(str)
        OkHttp3Utils.getInstance().postAsync(
            b,
            UrlParamUtil.toDataMap(s),
            object : JsonCallback<BaseBean>() {
                override fun onError(call: Call, e: IOException) {
                    cancelRequests()
                }

                override fun onSuccess(bean: BaseBean?) {
                    cancelRequests()
                    handler.postDelayed(
                        {
                            ARouter.getInstance().build("/app/MainActivity").navigation()
                        },
                        2000
                    )
                }

            }
        )
    }

    /**
     * Passes this fragment's deviceType, the constant 34 and deviceId to the unbind helper.
     */
    private fun startDeviceActivity() {
        DeviceUnbindHelper.unbindWithFallback(
            mActivity,
            deviceType,
            34,
            deviceId
        )
    }

    /**
     * Every device command in this fragment goes through here. It is addressed with
     * Baby2NewApp.productId and deviceName, not with the fragment's own fields.
     */
    private fun sendCommand(str: String) {
        if (!isDeviceOnline()) return
        var instance: TencentIOT = com.bridarex.tencent_iot.TencentIOT.instance
        instance.sendCmdSync(Baby2NewApp.productId, Baby2NewApp.deviceName, str, 0)
    }

    /**
     * Toggles the clickable, focusable and enabled state of seven rows. Playback, daily moment,
     * message notify and access records also call this before opening, but they are not among the
     * rows it changes.
     */
    private fun setMenuEnabled(z: Boolean) {
        cameraInfoLayout!!.setClickable(z)
        cameraInfoLayout!!.setFocusable(z)
        cameraInfoLayout!!.setEnabled(z)
        instructionsLayout!!.setClickable(z)
        instructionsLayout!!.setFocusable(z)
        instructionsLayout!!.setEnabled(z)
        cameraShareLayout!!.setClickable(z)
        cameraShareLayout!!.setFocusable(z)
        cameraShareLayout!!.setEnabled(z)
        firmwareUpdateLayout!!.setClickable(z)
        firmwareUpdateLayout!!.setFocusable(z)
        firmwareUpdateLayout!!.setEnabled(z)
        cameraSettingLayout!!.setClickable(z)
        cameraSettingLayout!!.setFocusable(z)
        cameraSettingLayout!!.setEnabled(z)
        cameraNameLayout!!.setClickable(z)
        cameraNameLayout!!.setFocusable(z)
        cameraNameLayout!!.setEnabled(z)
        aiCheckLayout!!.setClickable(z)
        aiCheckLayout!!.setFocusable(z)
        aiCheckLayout!!.setEnabled(z)
    }

    /**
     * i picks the action in DialogCallback: 2 formats the card, 4 resets Wi-Fi and 6 reboots. Only
     * type 5 makes the dialog persistent.
     */
    private fun showConfirmDialog(i: Int, str: String) {
        val string = mActivity.resources.getString(R.string.Cancel)
        val string2 = mActivity.resources.getString(R.string.confirm)
        val z = if (i == 5) true else false
        CommonDialog.getOrCreate(mActivity).setTitle("").setPersistent(z)
            .setContentAndColor(str, mActivity.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(string, mActivity.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(string2, mActivity.resources.getColor(R.color.color_remove, null))
            .setListener(DialogCallback(i, this)).show()
    }

    /**
     * The dialog runs the unbind flow through startDeviceActivity when it is confirmed.
     */
    private fun onUnbindClick() {
        if (shareHelper == null) {
            shareHelper = UnbindDialog(mActivity)
        }
        shareHelper!!.show {
            startDeviceActivity()
        }
    }

    /**
     * Request code 1 matches the rename route started in onClick. The returned scene is stored and
     * pushed onto the camera, and a non-empty name replaces the shared deviceName and the label.
     */
    override fun onActivityResult(i: Int, i2: Int, intent: Intent?) {
        super.onActivityResult(i, i2, intent)
        if (intent != null && intent.extras != null && i == 1) {
            val extras: Bundle = intent.extras!!
            val string: String? = extras.getString("deviceName")
            scene = intent.getExtras()!!.getString("intent_device_scene")
            if (camera != null) {
                camera!!.scene = scene!!
            }
            if (!TextUtils.isEmpty(string)) {
                deviceName = string!!
                cameraNameText!!.text = deviceName
            }
        }
    }

    /**
     * Returns the deviceId and the label text with surrounding spaces and control characters
     * removed. Any exception, such as the label not being bound yet, yields null.
     */
    fun buildResultIntent(): Intent? {
        try {
            val extras: Bundle = Bundle()
            extras.putString("deviceId", deviceId)
            val charSequence: String = cameraNameText!!.text.toString()
            extras.putString("deviceName", charSequence.trim { it <= ' ' })
            val intent: Intent = Intent()
            intent.putExtras(extras)
            return intent
        } catch (_: java.lang.Exception) {
            return null
        }
    }

    /**
     * Calls cancelRequests and closes the unbind dialog before the base class is torn down.
     */
    override fun onDestroy() {
        cancelRequests()
        if (shareHelper != null) {
            shareHelper!!.dismiss()
        }
        super.onDestroy()
    }

    /**
     * Mirrors onPause and onResume for the case where the fragment is hidden or shown in place: it
     * stops receiving device replies while hidden and starts again when shown.
     */
    override fun onHiddenChanged(z: Boolean) {
        super.onHiddenChanged(z)
        if (z) {
            var instance: TencentIOT = com.bridarex.tencent_iot.TencentIOT.instance
            instance!!.unregisterCallback(commandCallback)
            return
        }
        var instance2: TencentIOT = com.bridarex.tencent_iot.TencentIOT.instance
        instance2!!.registerCallback(commandCallback)
    }

    /**
     * Writes the companion deviceName, so the new name is seen by every instance, not just this
     * one.
     */
    fun setDeviceInfo(str: String, i: Int) {
        deviceName = str
        deviceType = i
    }

    /**
     * Removing all handler messages also drops pending FORMAT_SDCARD retries, message 100 and
     * delayed navigation posts queued on this handler.
     */
    override fun onPause() {
        super.onPause()
        var instance: TencentIOT = com.bridarex.tencent_iot.TencentIOT.instance
        instance!!.unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The first four ids are handled in their own branches; everything else goes to the final
     * block. There, share and instructions are separate if statements, but since the ids are
     * distinct only one branch runs.
     */
    override fun onClick(view: View) {
        val id: Int = view.id
        if (id == R.id.rl_camera_name) {
            setMenuEnabled(false)
            val b: String = cameraNameText!!.text.toString()
            val replace: String = b.trim { it <= ' ' }
            val cameraScene: String = camera?.scene ?: getString(R.string.scene_default)
            // Opens rename with request code 1, which onActivityResult checks. The device type
            // falls back to 30 when there is no camera.
            Router.navigateToRenameDevice(
                mActivity,
                camera?.deviceType ?: 30,
                StringUtils.getString(R.string.baby_setting_name_settings),
                deviceId,
                replace,
                if (TextUtils.isEmpty(scene)
                ) cameraScene else scene,
                1
            )
        } else if (id == R.id.rl_camera_setting) {
            setMenuEnabled(false)
            openCameraSetting()
        } else if (id == R.id.rl_firmware_update) {
            // The update screen needs a network connection, so without one only a toast is shown.
            if (!NetworkUtils.isConnected()) {
                ToastUtil.showDefault(
                    mActivity,
                    mActivity.resources.getString(R.string.no_net)
                )
                return
            }
            setMenuEnabled(false)
            openFirmwareUpdate()
        } else if (id == R.id.rl_format_sd_card) {
            if (!NetworkUtils.isConnected()) {
                ToastUtil.showDefault(
                    mActivity,
                    mActivity.resources.getString(R.string.no_net)
                )
            } else if (isDeviceOnline()) {
                val string: String =
                    mActivity.resources.getString(R.string.format_sd_card_prompt)
                // Type 2 formats the card when confirmed.
                showConfirmDialog(2, string)
            } else {
                ToastUtil.showDefault(
                    mActivity,
                    mActivity.resources.getString(R.string.device_not_online_tips)
                )
            }
        } else if (id == R.id.rl_reset_wifi) {
            if (!NetworkUtils.isConnected()) {
                ToastUtil.showDefault(
                    mActivity,
                    mActivity.resources.getString(R.string.no_net)
                )
            } else if (isDeviceOnline()) {
                val string2: String =
                    mActivity.resources.getString(R.string.setting_reset_wifi_prompt)
                // Type 4 resets Wi-Fi when confirmed.
                showConfirmDialog(4, string2)
            } else {
                ToastUtil.showDefault(
                    mActivity,
                    mActivity.resources.getString(R.string.device_not_online_tips)
                )
            }
        } else {
            if (id == R.id.rl_camera_share) {
                setMenuEnabled(false)
                val i = if (camera != null) (camera!!.deviceType) else 30
                DeviceShareLauncher.openManageActivity(mActivity, i, deviceId, deviceName ?: "")
            }
            if (id == R.id.rl_instructions) {
                setMenuEnabled(false)
                X5WebLauncher.openUrl(mActivity)
            }
            if (id == R.id.camera_unbind) {
                onUnbindClick()
            } else if (id == R.id.rl_smile) {
                setMenuEnabled(false)
                ActivityNavigator.startActivity(
                    mActivity,
                    Baby2NewSettingDailyMomentActivity::class.java, null
                )
            } else if (id == R.id.rl_camera_info) {
                setMenuEnabled(false)
                ActivityNavigator.startActivity(
                    mActivity,
                    Baby2NewCameraInfoActivity::class.java, null
                )
            } else if (id == R.id.switch_button_ai) {
                if (isDeviceOnline()) {
                    // isChecked already holds the state after the tap, so unchecked sends
                    // DISABLE_AIBOX,1 and checked sends DISABLE_AIBOX,0. When offline the tap is
                    // undone.
                    if (!this.aiSwitch!!.isChecked()) {
                        sendCommand("DISABLE_AIBOX,1")
                    } else {
                        sendCommand("DISABLE_AIBOX,0")
                    }
                } else {
                    aiSwitch!!.setChecked(aiSwitch!!.isChecked().not())
                    ToastUtil.showDefault(
                        mActivity,
                        mActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            } else if (id == R.id.rl_playback) {
                val data: Baby2NewData? = Baby2NewApp.data
                // Playback is blocked only when the data is known and shows no card; with no data
                // yet the screen still opens.
                if (data != null && data.SD_STATE == "1") {
                    ToastUtil.showDefault(
                        mActivity,
                        mActivity.resources.getString(R.string.playback_no_sdcard)
                    )
                } else {
                    setMenuEnabled(false)
                    ActivityNavigator.startActivity(
                        mActivity,
                        Baby2NewPlayBackActivity::class.java, null
                    )
                }
            } else if (id == R.id.rl_reset_camera) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(
                        mActivity,
                        mActivity.resources.getString(R.string.no_net)
                    )
                    return
                }
                if (isDeviceOnline()) {
                    val string3 = mActivity.resources.getString(R.string.camera_restart)
                    // Type 6 reboots the device when confirmed.
                    showConfirmDialog(6, string3)
                } else {
                    ToastUtil.showDefault(
                        mActivity,
                        mActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            } else if (id == R.id.rl_message_notify) {
                setMenuEnabled(false)
                ActivityNavigator.startActivity(
                    mActivity,
                    Baby2NewSettingMessageNotifyActivity::class.java, null
                )
            } else if (id == R.id.rl_camera_access) {
                setMenuEnabled(false)
                val extras = Bundle()
                extras.putString("deviceId", deviceId)
                ActivityNavigator.startActivity(
                    mActivity,
                    DeviceAccessRecordsActivity::class.java, extras
                )
            }
        }
    }

    /**
     * Must be called before initData for the third guide page to have a view to highlight.
     */
    fun setSmartView(view: View) {
        this.smartView = view
    }

    /**
     * Refreshes camera and deviceId before anything uses them, then registers the callback and
     * posts message 100 after 100 ms, which sends CHECK_ONLINE and re-enables the menu.
     */
    override fun onResume() {
        super.onResume()
        camera = Baby2NewApp.camera
        deviceId = camera?.deviceId ?: ""
        var instance: TencentIOT = com.bridarex.tencent_iot.TencentIOT.instance
        instance!!.registerCallback(commandCallback)
        handler.sendEmptyMessageDelayed(100, 100)
        refreshStatus()
    }

    override fun getLayoutId(): Int = R.layout.baby2new_fragment_basis_setting

    /**
     * Draws the first status from data that is already loaded, and returns early if there is none.
     * Its no-card text differs from the one message 99 uses.
     */
    override fun initViews() {
        super.initViews()
        val data: Baby2NewData? = Baby2NewApp.data
        if (data == null) {
            return
        }
        if ("1" == data.FIRMWARE) {
            updateFirmwareTips!!.setVisibility(View.VISIBLE)
        } else {
            val ver: String = data.VER
            firmwareVersion = if (ver.contains("/")) ver.substringBefore("/") else ver
            updateFirmwareTips!!.setVisibility(View.GONE)
            // Called on every load that has FIRMWARE other than "1"; it returns at once when the
            // camera is not set yet.
            checkFirmwareVersion()
        }
        if ("1" == data.SD_STATE) {
            sdcardStatusText!!.setText(StringBuilder().append(getString(R.string.setting_no_sd_card)))
            formatSdCardLayout!!.isEnabled = false
        } else if ("2" == data.SD_STATE) {
            sdcardStatusText!!.setText(StringBuilder().append(getString(R.string.sdcard_err)))
            formatSdCardLayout!!.isEnabled = true
        } else {
            sdcardStatusText!!.setText("正常")
            formatSdCardLayout!!.isEnabled = true
        }
        refreshStatus()
    }

    /**
     * Binds views, attaches listeners and then shows the guide; showGuide depends on the views
     * bound just before.
     */
    override fun initData() {
        super.initData()
        bindViews()
        setupListeners()
        showGuide()
    }

    /**
     * Only responses accepted by JsonUtil.isJsonString are passed to the app-level handler,
     * and the other callbacks are ignored. Being an inner class, it posts message 99 to the
     * fragment's handler.
     */
    inner class CommandCallback : TencentIOT.OnCommandCallback {
        /**
         * Only replies that JsonUtil.isJsonString accepts are merged into the shared data. Message
         * 99 then redraws the page on the main looper.
         */
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2NewApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onInfoSEI(str: String?) {}
        override fun onDeviceMsgArrived(str: String?, bArr: ByteArray?, i: Int) {}
        override fun avDataRecvHandle(str: String?, bArr: ByteArray?, i: Int) {}
    }

    /**
     * Holds the fragment so a confirm can call its private helpers and reach its handler. The type
     * picks the action, and cancel only closes the dialog.
     */
    class DialogCallback : DialogActionListener {
        private val type: Int
        private val fragment: Baby2NewBasisSettingFragment

        constructor(type: Int, fragment: Baby2NewBasisSettingFragment) {
            this.type = type
            this.fragment = fragment
        }

        override fun onCancel(dialog: Dialog) {
            dialog.dismiss()
        }

        override fun onConfirm(dialog: Dialog) {
            dialog.dismiss()
            if (type == 1) {
                fragment.startDeviceActivity()
            } else if (type == 2) {
                // Starts three FORMAT_SDCARD sends 10 s apart and posts the reset event.
                fragment.scheduleFormat(3, true)
                fragment.resetCameraEvent(fragment.deviceId)
            } else if (type == 3) {
                fragment.sendCommand("BLOCK_DETECT,0")
            } else if (type == 4) {
                fragment.sendCommand("RESET_WIFI")
                // Runs on the fragment's handler, so an onPause within that second removes this
                // finish and navigation.
                fragment.handler.postDelayed(
                    {
                        fragment.mActivity.finish()
                        ARouter.getInstance().build("/app/MainActivity").navigation()
                    },
                    1000
                )
            } else if (type == 5) {
                fragment.sendCommand("FACE_SNAPSHOT,0")
            } else if (type == 6) {
                fragment.sendCommand("REBOOT_DEVICE")
                // Same one-second finish and return to the main screen as the Wi-Fi reset, now
                // after REBOOT_DEVICE.
                fragment.handler.postDelayed(
                    {
                        fragment.mActivity.finish()
                        ARouter.getInstance().build("/app/MainActivity").navigation()
                    },
                    1000
                )
            }
        }
    }

    /**
     * Every online guard in this fragment, including the one in sendCommand, goes through this
     * method.
     */
    private fun isDeviceOnline(): Boolean {
        // 始终视为在线
        return true
    }

    companion object {
        @JvmField
        var deviceName: String? = ""

    }
}
