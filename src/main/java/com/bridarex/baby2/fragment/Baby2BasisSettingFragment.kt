/*
 * Shows and edits the settings of one camera: device status, firmware update, SD card, recording
 * length, AI switch, sharing, rename and unbind. Device replies arrive through CommandCallback,
 * are merged into Baby2App.data, and reach the views through handler message 99, which refreshes
 * the SD-card text, the firmware hint and refreshStatus. User actions either send a
 * comma-separated command through sendCommand, open another screen, or open a confirm dialog whose
 * action code DialogActionListener turns into commands and navigation. Rows are disabled while
 * another screen opens, and re-enabled by message 100, which onResume posts 100 ms later. A
 * separate HTTP request fetches the newest firmware number and sends CHECK_UPDATE when it is
 * higher than the device's.
 */
package com.bridarex.baby2.fragment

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
import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby2.R
import com.bridarex.baby2.activity.Baby2CameraInfoActivity
import com.bridarex.baby2.activity.Baby2CameraSettingActivity
import com.bridarex.baby2.activity.Baby2FirmwareUpdateActivity
import com.bridarex.baby2.activity.Baby2PlayBackActivity
import com.bridarex.baby2.activity.Baby2SettingDailyMomentActivity
import com.bridarex.baby2.activity.Baby2SettingMessageNotifyActivity
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.bean.FirmwareVersionBean
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.RequestParamBuilder
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.activity.DeviceAccessRecordsActivity
import com.bridarex.device.util.DeviceUnbindHelper
import com.bridarex.device_share.manager.DeviceShareLauncher
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import listener.DialogActionListener as OnDialogClickListener
import com.app.hubert.guide.model.RelativeGuide
import com.app.hubert.guide.NewbieGuide
import com.app.hubert.guide.listener.OnGuideChangedListener
import com.alibaba.android.arouter.launcher.ARouter
import app.dialog2.UnbindDialog
import app.config.ServerConfig
import okhttp3.Call
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Acts as the single click listener for every settings row, so onClick dispatches on the view id.
 */
class Baby2BasisSettingFragment: BaseFragment<BaseActivity2>(), View.OnClickListener {

    /**
     * Created on the first unbind tap and reused afterwards; onDestroyView checks isInitialized
     * because it may never have been created.
     */
    private lateinit var unbindHelper: UnbindDialog

    private lateinit var cameraNameLayout: RelativeLayout
    private lateinit var playbackLayout: RelativeLayout
    private lateinit var recordDurationGroup: RadioGroup
    private lateinit var cameraSettingLayout: RelativeLayout
    private lateinit var networkTimingLayout: RelativeLayout
    private lateinit var firmwareUpdateLayout: RelativeLayout
    private lateinit var resetWifiLayout: RelativeLayout
    private lateinit var cameraShareLayout: RelativeLayout
    private lateinit var instructionsLayout: RelativeLayout
    private lateinit var cameraAccessLayout: RelativeLayout
    /**
     * Third highlight target of the settings guide. It stays null unless setSmartGuideView is
     * called before initView runs showSettingGuide.
     */
    private var smartGuideView: View? = null

    private lateinit var smileStatusText: TextView
    private lateinit var sdcardStatusText: TextView
    private lateinit var cameraNameText: TextView
    private lateinit var firmwareUpdateTips: TextView
    private lateinit var cameraUnbindText: TextView

    private lateinit var smileLayout: RelativeLayout
    private lateinit var formatSdCardLayout: RelativeLayout
    private lateinit var resetCameraLayout: RelativeLayout
    private lateinit var aiSwitch: SwitchCompat
    private lateinit var cameraInfoLayout: RelativeLayout
    private lateinit var aiCheckLayout: RelativeLayout
    private lateinit var messageNotifyLayout: RelativeLayout; /* 消息推送设置 */
    private var camera: IOTCamera? = null
    /**
     * Holds the deviceType given to setDeviceInfo and is passed to the unbind helper.
     */
    private var deviceChannel = 0

    /**
     * Last "/"-separated segment of the device's VER value, compared as an integer against
     * latestVersion.
     */
    private var firmwareVersion: String? = null
    /**
     * Number cut from the server's file name in checkFirmwareVersion. It stays "" until a ".zip"
     * name arrives, and "" never parses, so no update command can be sent.
     */
    private var latestVersion = ""
    private var deviceId = ""
    /**
     * Scene returned by the rename screen. When it is set, it takes priority over camera.scene the
     * next time rename opens.
     */
    private var deviceScene: String? = null

    companion object {
        /**
         * Kept in the companion object, so every instance of this fragment shares it.
         * setupListeners copies it into the name text once, so a later change only shows through
         * onActivityResult.
         */
        var cameraName: String? = ""
    }

    /**
     * The same instance is registered and unregistered with TencentIOT, so each unregister removes
     * exactly what was registered.
     */
    private val commandCallback = CommandCallback()
    private val messageCallback = Handler.Callback { msg ->
        when (msg.what) {
            // format the SD card again while retries remain
            0 -> {
                // arg1 counts the remaining attempts. Starting from scheduleSdCardCheck(3, true):
                // attempt 1 runs at once and leaves 2, attempt 2 runs 10 s later and leaves 1,
                // attempt 3 runs 10 s after that and leaves 0, and no further message is queued.
                val count = msg.arg1 - 1
                sendCommand("FORMAT_SDCARD")
                scheduleSdCardCheck(count, false)
            }

            // device data refreshed
            99 -> {
                cancelRequests()

                // Baby2App.data was filled by CommandCallback just before message 99 was sent, so
                // it is non-null here. SD state "1" disables formatting; "2" and every other value
                // keep it enabled.
                when (Baby2App.data!!.SD_STATE) {
                    "1" -> {
                        sdcardStatusText.text = "${getString(R.string.playback_no_sdcard)}"
                        formatSdCardLayout.isEnabled = false
                    }

                    "2" -> {
                        sdcardStatusText.text = "${getString(R.string.sdcard_err)}"
                        formatSdCardLayout.isEnabled = true
                    }

                    else -> {
                        sdcardStatusText.text = "${getString(R.string.simcam_sd_normal)}"
                        formatSdCardLayout.isEnabled = true
                    }
                }


                // FIRMWARE "1" shows the update hint directly. Otherwise a non-empty VER such as
                // "a/b/110" becomes firmwareVersion "110", and the server check runs only until an
                // update has been found.
                val resultVer = Baby2App.data!!.VER
                if ("1" == Baby2App.data!!.FIRMWARE) {
                    firmwareUpdateTips.visibility = View.VISIBLE
                } else if (!TextUtils.isEmpty(Baby2App.data!!.VER)) {
                    firmwareVersion =
                        if (resultVer.contains("/")) resultVer.substringAfterLast("/") else resultVer
                    firmwareUpdateTips.visibility = View.GONE
                    if (!updateFound) {
                        checkFirmwareVersion()
                    }
                }

                // A reply to the CHECK_UPDATE command can also raise the hint.
                if("CHECK_UPDATE" == Baby2App.data!!.REQUEST_CMD) {
                    if("1" == Baby2App.data!!.FIRMWARE) {
                        firmwareUpdateTips.visibility = View.VISIBLE
                    }
                }

                refreshStatus()
            }

            // check whether the device is online again
            100 -> {
                // Posted 100 ms after each onResume. Re-enabling the rows here undoes the
                // setItemsClickable(false) done before another screen opened.
                sendCommand("CHECK_ONLINE")
                setItemsClickable(true)
            }
        }
        true
    }
    /**
     * Tied to the main looper, so messages sent from CommandCallback on any thread update the
     * views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper(), messageCallback)
    /**
     * Set once a newer firmware number has been sent to the device; after that, message 99 stops
     * calling checkFirmwareVersion.
     */
    private var updateFound = false


    override fun onDestroyView() {
        cancelRequests()
        // Dismissing here keeps the unbind dialog from outliving the fragment's view.
        if (::unbindHelper.isInitialized) {
            unbindHelper.dismiss()
        }
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            // Stops device replies from updating this fragment while it is hidden, and registers
            // again when it becomes visible.
            TencentIOT.getInstance().unregisterCallback(commandCallback)
        } else {
            TencentIOT.getInstance().registerCallback(commandCallback)
        }
    }

    fun setDeviceInfo(deviceName: String, deviceType: Int) {
        /* 更新摄像机的名称  */
        cameraName = deviceName
        deviceChannel = deviceType
    }

    override fun onDestroy() {
        super.onDestroy()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        // Passing null removes every pending message and posted runnable: SD-card retries, the
        // online check and delayed navigation to the main screen.
        handler.removeCallbacksAndMessages(null)
    }

    fun setSmartGuideView(view: View) {
        smartGuideView = view
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every resume, so deviceId follows whichever camera Baby2App currently holds;
        // it falls back to "" when there is none.
        camera = Baby2App.camera
        deviceId = camera?.deviceId ?: ""
        TencentIOT.getInstance().registerCallback(commandCallback)
        handler.sendEmptyMessageDelayed(100, 100)
        refreshStatus()
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2_fragment_basis_setting
    }

    override fun initData() {
        super.initData()
        // Nothing is shown until device data exists. The branches below repeat the firmware and
        // SD-card handling of message 99 for the data already present.
        val data = Baby2App.data ?: return
        if ("1" == data.FIRMWARE) {
            firmwareUpdateTips.visibility = View.VISIBLE
        } else {
            firmwareVersion = if (data.VER.contains("/")) data.VER.substringAfterLast("/") else data.VER
            firmwareUpdateTips.visibility = View.GONE
            // Unlike message 99, this path does not check updateFound, so each initData asks the
            // server again.
            checkFirmwareVersion()
        }
        if ("1" == data.SD_STATE) {
            sdcardStatusText.text = "${getString(R.string.setting_no_sd_card)}"
            formatSdCardLayout.isEnabled = false
        } else if ("2" == data.SD_STATE) {
            sdcardStatusText.text = "${getString(R.string.sdcard_err)}"
            formatSdCardLayout.isEnabled = true
        } else {
            sdcardStatusText.text = "\u6b63\u5e38"
            formatSdCardLayout.isEnabled = true
        }
        refreshStatus()
    }

    override fun initView() {
        super.initView()
        // Order matters: views must be bound before setupListeners and the guide use them, since
        // they are lateinit.
        bindViews()
        setupListeners()
        showSettingGuide()
    }

    private fun isDeviceOnline(): Boolean {
        return true
    }

    private fun checkFirmwareVersion() {
        // The URL is built before the camera check; with no camera, no request is sent.
        val url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0)
        camera ?: return
        OkHttp3Utils.getInstance().post(
            url,
            UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera!!.getDeviceType())),
            object : JsonCallback<FirmwareVersionBean?>() {
                override fun onError(call: Call, e1: IOException) {}
                override fun onSuccess(bean: FirmwareVersionBean?) {
                    if (bean == null) {
                        ToastUtil.showCenter(activity, getString(R.string.failed_to_get_data))
                    } else if (bean.is_success == 1) {
                        // The number is taken between the first "." and ".zip". For "fw.120.zip",
                        // indexOf(".") is 2 and indexOf(".zip") is 6, so latestVersion becomes
                        // "120".
                        if(bean.data.contains(".zip")) {
                            latestVersion = bean.data.substring(
                                bean.data.indexOf(".") + 1,
                                bean.data.indexOf(".zip")
                            )
                        }
                        // Device data may not have arrived yet, so this waits in 100 ms steps
                        // until Baby2App.data is set before reading VER.
                        lifecycleScope.launch {
                            while (Baby2App.data == null) {
                                delay(100)
                            }
                            val firmware = Baby2App.data?.VER ?:""
                            firmwareVersion = if (firmware.contains("/")) firmware.substringAfterLast("/") else firmware
                            val latest = latestVersion.toIntOrNull()
                            val current = firmwareVersion?.toIntOrNull()
                            // Both values must parse as integers. With latest 120 and current 110,
                            // the device gets "CHECK_UPDATE,120" and updateFound becomes true; any
                            // non-numeric value skips the check.
                            if (latest != null && current != null && latest > current) {
                                sendCommand("CHECK_UPDATE,$latestVersion")
                                updateFound = true
                            }
                        }
                    }
                }
            })
    }

    private fun bindViews() {
        cameraNameText = findViewById(R.id.tv_camera_name)
        firmwareUpdateTips = findViewById(R.id.update_firmware_tips)
        playbackLayout = findViewById(R.id.rl_playback)
        smileStatusText = findViewById(R.id.tv_smile)
        smileLayout = findViewById(R.id.rl_smile)
        aiSwitch = findViewById(R.id.switch_button_ai)
        recordDurationGroup = findViewById(R.id.recordDurationRg)
        formatSdCardLayout = findViewById(R.id.rl_format_sd_card)
        sdcardStatusText = findViewById(R.id.tv_sdcard_status)
        resetCameraLayout = findViewById(R.id.rl_reset_camera)
        cameraInfoLayout = findViewById(R.id.rl_camera_info)
        cameraNameLayout = findViewById(R.id.rl_camera_name)
        cameraSettingLayout = findViewById(R.id.rl_camera_setting)
        networkTimingLayout = findViewById(R.id.rl_network_timing) // 摄像机联网
        firmwareUpdateLayout = findViewById(R.id.rl_firmware_update)
        resetWifiLayout = findViewById(R.id.rl_reset_wifi)
        cameraShareLayout = findViewById(R.id.rl_camera_share)
        instructionsLayout = findViewById(R.id.rl_instructions)
        cameraUnbindText = findViewById(R.id.camera_unbind)
        messageNotifyLayout = findViewById(R.id.rl_message_notify)
        aiCheckLayout = findViewById(R.id.rl_ai_check)
        cameraAccessLayout = findViewById(R.id.rl_camera_access)

    }

    private fun showSettingGuide() {
        // A non-empty stored value means the guide was already shown. The value is written right
        // after show, so the three pages appear only once per stored preferences.
        val readGuide = SpUtils.getString(activity, "baby2_setting_guid")
        if (!TextUtils.isEmpty(readGuide)) {
            return
        }

        NewbieGuide.with(activity)
            .setLabel("Baby2SettingGuide")
            .alwaysShow(false)
            .addGuidePage(
                GuidePage.newInstance()
                    .addHighLight(
                        playbackLayout,
                        HighLight.Shape.RECTANGLE,
                        0,
                        0,
                        RelativeGuide(
                            R.layout.baby2_view_guide_review,
                            Gravity.TOP,
                        )
                    )
            ) //添加引导蒙层
            .addGuidePage(
                GuidePage.newInstance()
                    .addHighLight(
                        cameraShareLayout,
                        HighLight.Shape.RECTANGLE,
                        0,
                        0,
                        RelativeGuide(
                            R.layout.baby2_view_guide_share,
                            Gravity.TOP,
                        )
                    )
            ) //添加引导蒙层
            .addGuidePage(
                GuidePage.newInstance()
                    .addHighLight(
                        smartGuideView,
                        HighLight.Shape.RECTANGLE,
                        0,
                        45,
                        RelativeGuide(
                            R.layout.baby2_view_guide_smart,
                            Gravity.BOTTOM,
                        )
                    )
            ) //添加引导蒙层
            .setOnGuideChangedListener(object : OnGuideChangedListener {
                override fun onShowed(controller: Controller) {
                    // Applies a white status bar with dark icons while the guide overlay is shown.
                    ImmersionBar.with(activity).statusBarColor(R.color.white).statusBarDarkFont(true).init()
                }

                override fun onRemoved(controller: Controller) {

                }

            })
            .show()
        SpUtils.putString(activity, "baby2_setting_guid", "done")
    }

    private fun setupListeners() {
        // The name row scrolls only when selected, hence isSelected = true.
        cameraNameText.text = if (!cameraName.isNullOrEmpty()) cameraName else ""
        cameraNameText.isSelected = true

        cameraInfoLayout.setOnClickListener(this)
        cameraNameLayout.setOnClickListener(this)
        playbackLayout.setOnClickListener(this)
        cameraSettingLayout.setOnClickListener(this)
        networkTimingLayout.setOnClickListener(this)
        firmwareUpdateLayout.setOnClickListener(this)
        resetWifiLayout.setOnClickListener(this)
        cameraShareLayout.setOnClickListener(this)
        instructionsLayout.setOnClickListener(this)
        cameraUnbindText.setOnClickListener(this)
        smileLayout.setOnClickListener(this)
        formatSdCardLayout.setOnClickListener(this)
        aiSwitch.setOnClickListener(this)
        resetCameraLayout.setOnClickListener(this)
        messageNotifyLayout.setOnClickListener(this)
        cameraAccessLayout.setOnClickListener(this)
        // The stored duration is checked before the listener is attached, so this initial
        // selection sends no SET_RECORD_TIMES command.
        updateRecordDuration()
        recordDurationGroup.setOnCheckedChangeListener { _, checkedId ->
            if(isDeviceOnline()) {
                when(checkedId) {
                    // The chosen button maps to seconds in the command, for example
                    // "SET_RECORD_TIMES,30".
                    R.id.duration15s -> sendCommand("SET_RECORD_TIMES,15")
                    R.id.duration30s -> sendCommand("SET_RECORD_TIMES,30")
                    R.id.duration60s -> sendCommand("SET_RECORD_TIMES,60")
                }
            } else {
                updateRecordDuration()
                ToastUtil.showDefault(activity, activity.resources.getString(R.string.device_not_online_tips))
            }
        }
    }

    private fun updateRecordDuration() {
        // Only "15", "30" and "60" select a button; any other value or missing data leaves the
        // group as it is.
        Baby2App.data?.let {
            when(it.RECORDTIME) {
                "15"-> recordDurationGroup.check(R.id.duration15s)
                "30"-> recordDurationGroup.check(R.id.duration30s)
                "60"-> recordDurationGroup.check(R.id.duration60s)

            }
        }
    }

    override fun onClick(view: View) {
        if (view.id == R.id.rl_camera_name) {
            // Rows are re-enabled by message 100 after onResume. This prevents a second tap from
            // opening another screen meanwhile.
            setItemsClickable(false)
            val newName = cameraNameText.text.toString().trim { it <= ' ' }
            val scene = camera?.scene ?: getString(R.string.scene_default)
            // The final argument 1 is the same value that onActivityResult checks as requestCode
            // to accept the new name and scene.
            Router.navigateToRenameDevice(
                activity,
                camera?.deviceType?:30,
                StringUtils.getString(R.string.baby_setting_name_settings),
                deviceId,
                newName,
                if (TextUtils.isEmpty(deviceScene)) scene else deviceScene,
                1
            )
        } else if (view.id == R.id.rl_camera_setting) {
            setItemsClickable(false)
            openCameraSetting()
        } else if (view.id == R.id.rl_firmware_update) {
            // The format, reset-Wi-Fi and reboot rows all refuse to open their dialog without a
            // phone network connection.
            if (!ScreenUtils.isNetworkConnected(activity)) {
                ToastUtil.showDefault(activity, activity.resources.getString(R.string.no_net))
                return
            }
            setItemsClickable(false)
            openFirmwareUpdate()
        } else if (view.id == R.id.rl_format_sd_card) {
            if (!ScreenUtils.isNetworkConnected(activity)) {
                ToastUtil.showDefault(activity, activity.resources.getString(R.string.no_net))
                return
            }
            if (isDeviceOnline()) {
                val formatSdCardContent =
                    activity.resources.getString(R.string.format_sd_card_prompt)
                // Action codes are shared with DialogActionListener: 2 formats the SD card, 4
                // resets Wi-Fi and 6 reboots.
                showConfirmDialog(2, formatSdCardContent)
            } else {
                ToastUtil.showDefault(activity, activity.resources.getString(R.string.device_not_online_tips))
            }
        } else if (view.id == R.id.rl_reset_wifi) {
            if (!ScreenUtils.isNetworkConnected(activity)) {
                ToastUtil.showDefault(activity, activity.resources.getString(R.string.no_net))
                return
            }
            if (isDeviceOnline()) {
                val resetWifiContent =
                    activity.resources.getString(R.string.setting_reset_wifi_prompt)
                showConfirmDialog(4, resetWifiContent)
            } else {
                ToastUtil.showDefault(activity, activity.resources.getString(R.string.device_not_online_tips))
            }
        } else if (view.id == R.id.rl_camera_share) {
            setItemsClickable(false)
            DeviceShareLauncher.openManageActivity(
                activity,
                camera?.deviceType?: 30,
                deviceId ,
                cameraName ?: ""
            )
        } else if (view.id == R.id.rl_instructions) {
            setItemsClickable(false)
            X5WebLauncher.openUrl(activity)
        } else if (view.id == R.id.camera_unbind) {
            confirmUnbind()
        } else if (view.id == R.id.rl_smile) {
            setItemsClickable(false)
            ActivityNavigator.startActivity(activity, Baby2SettingDailyMomentActivity::class.java, null)
        } else if (view.id == R.id.rl_camera_info) {
            setItemsClickable(false)
            ActivityNavigator.startActivity(activity, Baby2CameraInfoActivity::class.java, null)
        } else if (view.id == R.id.switch_button_ai) {
            if (isDeviceOnline()) {
                // isChecked already holds the state after the tap. Unchecking sends
                // "DISABLE_AIBOX,1", and refreshStatus later shows AIBOX "1" as unchecked.
                if(!aiSwitch.isChecked) {
                    sendCommand("DISABLE_AIBOX,1")
                } else {
                    sendCommand("DISABLE_AIBOX,0")
                }
            } else {
                // Flips the switch back so it keeps matching the device when the command cannot be
                // sent.
                aiSwitch.isChecked = !aiSwitch.isChecked
                ToastUtil.showDefault(activity, activity.resources.getString(R.string.device_not_online_tips))
            }
        } else if (view.id == R.id.rl_playback) {
            // SD state "1" is the same value that disables formatting, so playback is refused with
            // a toast instead of opening.
            if ("1" == Baby2App.data?.SD_STATE) {
                ToastUtil.showDefault(activity, activity.resources.getString(R.string.playback_no_sdcard))
            } else {
                setItemsClickable(false)
                ActivityNavigator.startActivity(activity, Baby2PlayBackActivity::class.java, null)
            }
        } else if (view.id == R.id.rl_reset_camera) {
            if (!ScreenUtils.isNetworkConnected(activity)) {
                ToastUtil.showDefault(activity, activity.resources.getString(R.string.no_net))
                return
            }
            if (isDeviceOnline()) {
                val resetCameraContent = activity.resources.getString(R.string.camera_restart)
                showConfirmDialog(6, resetCameraContent)
            } else {
                ToastUtil.showDefault(activity, activity.resources.getString(R.string.device_not_online_tips))
            }
        } else if (view.id == R.id.rl_message_notify) {
            setItemsClickable(false)
            // 打开配置页面
            ActivityNavigator.startActivity(
                activity,
                Baby2SettingMessageNotifyActivity::class.java,
                null
            )
        } else if (view.id == R.id.rl_camera_access) {
            setItemsClickable(false)
            val bundle = Bundle()
            bundle.putString("deviceId", deviceId)
            ActivityNavigator.startActivity(
                activity,
                DeviceAccessRecordsActivity::class.java,
                bundle
            )
        }
    }

    private fun openFirmwareUpdate() {
        val bundle = Bundle()
        bundle.putString("deviceId", deviceId)
        ActivityNavigator.startActivity(
            activity,
            Baby2FirmwareUpdateActivity::class.java,
            bundle
        )
    }

    private fun openCameraSetting() {
        val bundle = Bundle()
        // Marks the request as coming from this device family for the camera-setting screen.
        bundle.putString("FLAG_AROUT", "FLAG_BABY2")
        ActivityNavigator.startActivity(
            activity,
            Baby2CameraSettingActivity::class.java,
            bundle
        )
    }

    private fun confirmUnbind() {
        if (!::unbindHelper.isInitialized) {
            unbindHelper = UnbindDialog(activity)
        }
        // The lambda runs unbindCamera, presumably when the user confirms in UnbindDialog.
        unbindHelper.show {
            unbindCamera()
        }
    }

    private fun sendResetEvent(deviceId: String) {
        // The loading indicator shown here is followed by cancelRequests on both success and
        // error. On success, the main screen opens after 2 s through the fragment's handler.
        activity.showLoading()
        val url = ServerConfig.getServerPath("event/app/baby/resetEvent", 0)
        OkHttp3Utils.getInstance().post(
            url,
            UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceId(deviceId)),
            object : JsonCallback<BaseBean?>() {
                override fun onError(call: Call, e1: IOException) {
                    cancelRequests()
                }

                override fun onSuccess(bean: BaseBean?) {
                    cancelRequests()
                    handler.postDelayed({
                        ARouter.getInstance().build("/app/MainActivity").navigation()
                    }, 2000)
                }
            })
    }

    private fun unbindCamera() {
        DeviceUnbindHelper.unbindWithFallback(
            activity,
            deviceChannel,
            30,
            deviceId,
            false,
            null
        )
    }



    private fun sendCommand(command: String) {
        if (!isDeviceOnline()) return
        // Every device command goes to Baby2App's productId and deviceName. Commands are plain
        // strings, with arguments after commas.
        TencentIOT.getInstance().sendCmdSync(
            Baby2App.productId,
            Baby2App.deviceName,
            command,
            0
        )
    }

    private fun scheduleSdCardCheck(count: Int, immediately: Boolean) {
        // A count of zero or less schedules nothing, which ends the retry chain started from the
        // format confirmation.
        if (count > 0) {
            val message = Message()
            message.what = 0
            message.arg1 = count
            if (immediately) {
                handler.sendMessage(message)
            } else {
                // Retries are spaced 10 s apart; only the first can be sent at once.
                handler.sendMessageDelayed(message, 10000)
            }
        }
    }


    private fun setItemsClickable(flag: Boolean) {
        // Clickable, focusable and enabled are switched together on seven rows. Playback, format,
        // reset and the other rows not listed here keep their current state.
        cameraInfoLayout.isClickable = flag
        cameraInfoLayout.isFocusable = flag
        cameraInfoLayout.isEnabled = flag

        instructionsLayout.isClickable = flag
        instructionsLayout.isFocusable = flag
        instructionsLayout.isEnabled = flag

        cameraShareLayout.isClickable = flag
        cameraShareLayout.isFocusable = flag
        cameraShareLayout.isEnabled = flag
        firmwareUpdateLayout.isClickable = flag
        firmwareUpdateLayout.isFocusable = flag
        firmwareUpdateLayout.isEnabled = flag
        cameraSettingLayout.isClickable = flag
        cameraSettingLayout.isFocusable = flag
        cameraSettingLayout.isEnabled = flag
        cameraNameLayout.isClickable = flag
        cameraNameLayout.isFocusable = flag
        cameraNameLayout.isEnabled = flag
        aiCheckLayout.isClickable = flag
        aiCheckLayout.isFocusable = flag
        aiCheckLayout.isEnabled = flag
    }

    private fun refreshStatus() {
        // Returns quietly before any device data exists. The isInitialized checks below let this
        // run even before bindViews.
        Baby2App.data ?: return
        val snapshot = Baby2App.data!!.SNAPSHOT
        val aiStatus = Baby2App.data!!.AIBOX
        // SNAPSHOT "0" shows the not-set text; any other value, including null, shows the set
        // text.
        var smileText = if ("0" != snapshot) getResources()
            .getString(R.string.baby_have_setting) else getResources()
            .getString(R.string.baby_not_setting)
        if (TextUtils.isEmpty(smileText)) {
            smileText = ""
        }
        if (::smileStatusText.isInitialized) {
            smileStatusText.text = smileText
        }

        if(::aiSwitch.isInitialized){
            // Only AIBOX "1" turns the switch off. "0", null and every other value leave it
            // checked.
            if("0" == aiStatus){
                aiSwitch.isChecked = true
            }else{
                aiSwitch.isChecked = "1" != aiStatus
            }
        }
    }

    private fun showConfirmDialog(action: Int, content: String?) {
        val cancelText = activity.resources.getString(R.string.Cancel)
        val confirmText = activity.resources.getString(R.string.confirm)
        val isDestructive = action == 5
        // A shared dialog instance is reused. The action code travels to DialogActionListener,
        // which decides what confirm does.
        CommonDialog
            .getOrCreate(activity)
            .setTitle("")
            .setContentAndColor(
                content,
                activity.resources.getColor(R.color.basis_black, null)
            )
            .setCancelTextAndColor(
                cancelText,
                activity.resources.getColor(R.color.basis_gray, null)
            )
            .setConfirmTextAndColor(
                confirmText,
                activity.resources.getColor(R.color.color_remove, null)
            )
            .setListener(DialogActionListener(action, this))
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Accepts only results that carry extras for request code 1, the rename screen. An empty
        // returned name keeps the current one, but the scene is always taken.
        if (data != null && data.extras != null && requestCode == 1) {
            val deviceName = data.extras!!.getString("deviceName")
            deviceScene = data.extras!!.getString("intent_device_scene")
            camera?.let { it.scene=deviceScene!! }
            if (!TextUtils.isEmpty(deviceName)) {
                cameraName = deviceName
                cameraNameText.text = cameraName
            }
        }
    }

    /**
     * Returns the device id and the trimmed displayed name. It returns null if building fails, for
     * example when cameraNameText was never bound.
     */
    fun buildResultIntent(): Intent? {
        return try {
            val bundle = Bundle()
            bundle.putString("deviceId", deviceId)
            bundle.putString("deviceName", cameraNameText.text.toString().trim { it <= ' ' })
            val intent = Intent()
            intent.putExtras(bundle)
            intent
        } catch (e: Exception) {
            null
        }
    }

    private fun navigateToMainAfterReset() {
        // Finishing before routing removes this settings screen from the back stack.
        activity.finish()
        ARouter.getInstance().build("/app/MainActivity").navigation()
    }

    private fun navigateToMainAfterReboot() {
        activity.finish()
        ARouter.getInstance().build("/app/MainActivity").navigation()
    }



    /**
     * A nested class, not an inner one, so it reaches the fragment only through the explicit
     * reference it is given.
     */
    private class DialogActionListener(private val type: Int, private val fragment: Baby2BasisSettingFragment) :
        OnDialogClickListener {
        override fun onCancel(dialog: Dialog) {
            // Cancel only closes the dialog, whatever the action code.
            dialog.dismiss()
        }

        override fun onConfirm(dialog: Dialog) {
            dialog.dismiss()
            when (type) {
                1 -> companionUnbind()
                2 -> {

                    // Formatting starts at once and retries twice more, 10 s apart (see message
                    // 0). The reset event is posted to the server at the same time.
                    fragment.scheduleSdCardCheck(3, true)
                    sendResetEventFor(fragment)
                }

                3 -> sendCommandFor("BLOCK_DETECT,0")

                4 -> {
                    sendCommandFor("RESET_WIFI")
                    // Leaves 1 s for the Wi-Fi reset command to go out before finishing and
                    // opening the main screen. Removing handler callbacks in onDestroy also drops
                    // this pending navigation.
                    fragment.handler.postDelayed(
                        { fragment.navigateToMainAfterReset() },
                        1000
                    )
                }

                5 -> sendCommandFor("FACE_SNAPSHOT,0")
                6 -> {
                    sendCommandFor("REBOOT_DEVICE")
                    // Same 1 s wait as the Wi-Fi reset, but after the reboot command.
                    fragment.handler.postDelayed(
                        { fragment.navigateToMainAfterReboot() },
                        1000
                    )
                }
                else -> {}
            }
        }

        private fun companionUnbind() {
            fragment.unbindCamera()
        }

        private fun sendCommandFor(command: String) {
            fragment.sendCommand(command)
        }

        private fun sendResetEventFor(f: Baby2BasisSettingFragment) {
            f.sendResetEvent(f.deviceId)
        }

    }
    /**
     * This is an inner class, so it can post message 99 to the fragment's handler. Valid commands
     * go into Baby2App's shared data, which message 99 and refreshStatus read.
     */
    private inner class CommandCallback : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                // Only JSON replies are merged into the shared data. Anything else is dropped
                // without refreshing the views.
                Baby2App.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onInfoSEI(sei: String?) {}

        override fun avDataRecvHandle(s: String?, bytes: ByteArray?, i: Int) {}

        override fun onDeviceMsgArrived(s: String?, bytes: ByteArray?, i: Int) {}
    }
}
