/*
 * Runs a camera's basic settings screen. It binds rows for info, rename, playback, firmware, Wi-Fi
 * reset, sharing, AI and SD card, and sends each click to another screen, a confirmation dialog or
 * a device command. Commands go out through TencentIOT.sendCmdSync. Replies return through
 * CommandCallback, which stores JSON payloads in Baby3App and posts message 99 so handleMessage
 * can redraw SD card, firmware and AI state on the main thread. The same main-looper handler
 * carries the online probe sent after resume (message 100) and the timed FORMAT_SDCARD repeats
 * (message 0). The callback is registered in onResume and when the fragment is shown, and
 * unregistered in onPause or when hidden; onPause also drops all pending handler work.
 */
package com.bridarex.baby3.fragment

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
import app.config.ServerConfig
import com.alibaba.android.arouter.launcher.ARouter
import com.app.hubert.guide.NewbieGuide
import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.listener.OnGuideChangedListener
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.app.hubert.guide.model.RelativeGuide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby3.R
import com.bridarex.baby3.activity.Baby3CameraInfoActivity
import com.bridarex.baby3.activity.Baby3CameraSettingActivity
import com.bridarex.baby3.activity.Baby3FirmwareUpdateActivity
import com.bridarex.baby3.activity.Baby3SettingDailyMomentActivity
import com.bridarex.baby3.activity.Baby3SettingMessageNotifyActivity
import com.bridarex.baby3.base.Baby3App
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
import app.dialog2.UnbindDialog
import listener.DialogActionListener
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call

class Baby3BasisSettingFragment : BaseFragment<BaseActivity2>(), View.OnClickListener {
    private var rlCameraInfo: RelativeLayout? = null
    private var rlCameraName: RelativeLayout? = null
    private var rlPlayback: RelativeLayout? = null
    private var rlCameraSetting: RelativeLayout? = null
    private var rlNetworkTiming: RelativeLayout? = null    // 网络校时
    private var rlMessageNotify: RelativeLayout? = null    // 消息通知
    private var rlFirmwareUpdate: RelativeLayout? = null
    private var rlResetWifi: RelativeLayout? = null
    private var rlCameraShare: RelativeLayout? = null      // 分享
    private var rlInstructions: RelativeLayout? = null     // 使用说明
    private var rlAiCheck: RelativeLayout? = null
    private var rlCameraAccess: RelativeLayout? = null     // 访问记录
    private var rlSmile: RelativeLayout? = null
    private var rlFormatSdCard: RelativeLayout? = null
    private var rlResetCamera: RelativeLayout? = null
    private var smartGuideView: View? = null
    private var tvCameraName: TextView? = null
    private var updateFirmwareTips: TextView? = null
    private var tvCameraUnbind: TextView? = null
    private var tvSmile: TextView? = null
    private var tvSdcardStatus: TextView? = null
    private var switchAi: SwitchCompat? = null
    /**
     * Empty until onResume copies it from Baby3App.camera; navigation bundles and the reset event
     * read it after that.
     */
    private var deviceId: String = ""
    private var iotCamera: IOTCamera? = null
    /**
     * Set only by setDeviceNameAndSceneType and passed on to DeviceUnbindHelper in formatSdCard.
     */
    private var sceneType: Int = 0
    /**
     * Becomes true once checkFirmwareVersion has sent CHECK_UPDATE; from then on message 99 stops
     * asking the server again. Nothing here resets it.
     */
    private var hasNewerFirmware = false
    private var firmwareVersion: String? = null
    /**
     * Holds the number parsed from the server's file name, kept as text and compared as an integer
     * in checkFirmwareVersion.
     */
    private var latestVersion: String = ""
    /**
     * Scene returned by the rename screen in onActivityResult. When non-empty it is used before
     * the camera's own scene on the next rename.
     */
    private var scene: String? = null
    /**
     * Created lazily in showUnbindDialog and reused after that; onDestroy dismisses it.
     */
    private var guideHelper: UnbindDialog? = null
    private var recordDurationGroup: RadioGroup? = null
    private val commandCallback = CommandCallback()
    private val handlerCallback = Handler.Callback { msg -> handleMessage(msg) }
    /**
     * Bound to the main looper, so handleMessage and every postDelayed navigation block run on the
     * UI thread, whichever thread posts to it.
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    companion object {
        // Lives in the companion, so one value is shared by every instance of this fragment. It is
        // written by setDeviceNameAndSceneType and by a successful rename in onActivityResult.
        @JvmField
        var deviceName: String? = ""
    }

    /**
     * Returns true in every case, so each caller goes ahead as though the camera were reachable.
     */
    private fun isCameraOnline(): Boolean {
        return true
    }

    /**
     * Dispatches on msg.what: 100 comes from onResume, 99 from CommandCallback after device data
     * changes, and 0 drives the repeated format command. It always returns true, so the handler
     * treats every message as consumed.
     */
    private fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            100 -> {
                sendCommand("CHECK_ONLINE")
                // Re-enables the rows that a click disabled before opening another screen, so they
                // work again after the user comes back.
                setRowsEnabled(true)
            }

            99 -> {
                // Ends the request state that postResetEvent starts with attachRequests, since any
                // device reply counts as a response.
                cancelRequests()
                val sdState = Baby3App.data!!.SD_STATE

                // SD_STATE "1" means no card and disables the format row, "2" shows an error but
                // still allows formatting, and any other value reads as normal.
                if ("1" == sdState) {
                    tvSdcardStatus!!.text =
                        StringBuilder().append(getString(R.string.playback_no_sdcard))
                    rlFormatSdCard!!.isEnabled = false
                } else if ("2" == sdState) {
                    tvSdcardStatus!!.text =
                        StringBuilder().append(getString(R.string.sdcard_err))
                    rlFormatSdCard!!.isEnabled = true
                } else {
                    tvSdcardStatus!!.text =
                        StringBuilder().append(getString(R.string.simcam_sd_normal))
                    rlFormatSdCard!!.isEnabled = true
                }

                val ver = Baby3App.data!!.VER ?: ""
                // FIRMWARE "1" shows the update tip directly. Otherwise, when a version string is
                // present, the tip is hidden and the server is asked for a newer version.
                if ("1" == Baby3App.data!!.FIRMWARE) {
                    updateFirmwareTips!!.visibility = View.VISIBLE
                } else if (!Baby3App.data!!.VER.isNullOrEmpty()) {
                    // Keeps only the part after the last slash. For example, "fw/104" gives "104",
                    // and a value with no slash stays unchanged.
                    firmwareVersion = ver.substringAfterLast("/", ver)
                    updateFirmwareTips!!.visibility = View.GONE
                    // Stops a new server request on every device reply once a newer version has
                    // already been found.
                    if (!hasNewerFirmware) {
                        checkFirmwareVersion()
                    }
                }

                // When the reply answers a CHECK_UPDATE request, a FIRMWARE of "1" shows the tip
                // again even if the branch above hid it.
                if ("CHECK_UPDATE" == Baby3App.data!!.REQUEST_CMD) {
                    if ("1" == Baby3App.data!!.FIRMWARE) {
                        updateFirmwareTips!!.visibility = View.VISIBLE
                    }
                }

                refreshDeviceState()
            }

            0 -> {
                // Counts down the remaining sends. Confirm type 2 posts arg1 = 3 at once: 3 sends
                // and schedules 2 in 10 s, 2 sends and schedules 1, and 1 sends and schedules 0,
                // which sendDelayedMessage drops. FORMAT_SDCARD therefore goes out three times, at
                // 0 s, 10 s and 20 s.
                val value = msg.arg1 - 1
                sendCommand("FORMAT_SDCARD")
                sendDelayedMessage(value, false)
            }
        }
        return true
    }

    /**
     * Asks the OTA endpoint for the newest version for this camera's device type. If that number
     * is higher than the installed one, it sends CHECK_UPDATE to the device. It does nothing
     * before onResume has set iotCamera, and network errors are ignored.
     */
    private fun checkFirmwareVersion() {
        val camera = iotCamera ?: return
        val url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0)
        OkHttp3Utils.getInstance().post(
            url,
            UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera.getDeviceType())),
            object : JsonCallback<FirmwareVersionBean>() {
                override fun onSuccess(bean: FirmwareVersionBean?) {
                    if (bean == null) {
                        ToastUtil.showCenter(mActivity, resources.getString(R.string.failed_to_get_data))
                        return
                    }
                    if (1 == bean.is_success) {
                        // Takes the text between the first dot and ".zip". For example,
                        // "fw.205.zip" yields "205". Names without ".zip" leave latestVersion
                        // unchanged.
                        if (bean.data.contains(".zip")) {
                            latestVersion = bean.data.substring(
                                bean.data.indexOf(".") + 1,
                                bean.data.indexOf(".zip")
                            )
                        }
                        // lifecycleScope ties this polling loop to the fragment, so it is
                        // cancelled when the fragment is destroyed, even if no device data ever
                        // arrives.
                        lifecycleScope.launch {
                            // wait until the device has reported its data
                            while (Baby3App.data == null) {
                                delay(100)
                            }
                            val data = Baby3App.data

                            val ver = data?.VER ?: ""
                            // Re-reads the installed version because the device data may have
                            // changed while the request was in flight.
                            firmwareVersion = ver.substringAfterLast("/", ver)

                            // Both sides must parse as integers, or the coroutine ends without
                            // sending anything. For example, "205" against "104" sends
                            // "CHECK_UPDATE,205".
                            if ((latestVersion.toIntOrNull() ?: return@launch) > (firmwareVersion?.toIntOrNull() ?: return@launch)) {
                                sendCommand("CHECK_UPDATE,$latestVersion")
                                hasNewerFirmware = true
                            }
                        }
                    }
                }

                override fun onError(call: Call, e: IOException) {}
            })
    }

    /**
     * Must run before setupViews and before any handler message arrives, because those paths
     * dereference these fields with !!.
     */
    private fun bindViews() {
        tvCameraName = findViewById(R.id.tv_camera_name) as TextView?
        updateFirmwareTips = findViewById(R.id.update_firmware_tips) as TextView?
        rlPlayback = findViewById(R.id.rl_playback) as RelativeLayout?
        tvSmile = findViewById(R.id.tv_smile) as TextView?
        rlSmile = findViewById(R.id.rl_smile) as RelativeLayout?
        switchAi = findViewById(R.id.switch_button_ai) as SwitchCompat?
        recordDurationGroup = findViewById(R.id.recordDurationRg) as RadioGroup?
        rlFormatSdCard = findViewById(R.id.rl_format_sd_card) as RelativeLayout?
        tvSdcardStatus = findViewById(R.id.tv_sdcard_status) as TextView?
        rlResetCamera = findViewById(R.id.rl_reset_camera) as RelativeLayout?

        rlCameraInfo = findViewById(R.id.rl_camera_info) as RelativeLayout?
        rlCameraName = findViewById(R.id.rl_camera_name) as RelativeLayout?
        rlCameraSetting = findViewById(R.id.rl_camera_setting) as RelativeLayout?
        rlNetworkTiming = findViewById(R.id.rl_network_timing) as RelativeLayout?
        rlFirmwareUpdate = findViewById(R.id.rl_firmware_update) as RelativeLayout?
        rlResetWifi = findViewById(R.id.rl_reset_wifi) as RelativeLayout?
        rlCameraShare = findViewById(R.id.rl_camera_share) as RelativeLayout?
        rlInstructions = findViewById(R.id.rl_instructions) as RelativeLayout?
        tvCameraUnbind = findViewById(R.id.camera_unbind) as TextView?

        rlMessageNotify = findViewById(R.id.rl_message_notify) as RelativeLayout?
        rlAiCheck = findViewById(R.id.rl_ai_check) as RelativeLayout?
        rlCameraAccess = findViewById(R.id.rl_camera_access) as RelativeLayout?
    }

    /**
     * Shows a three-page guide that highlights playback, sharing and the view given through
     * setSmartGuideView. It appears only while the stored "baby3_setting_guid" value is null or
     * empty.
     */
    private fun showSettingGuide() {
        val guide = SpUtils.get(mActivity, "baby3_setting_guid")
        if (guide != null && guide.length != 0) return

        NewbieGuide
            .with(mActivity)
            .setLabel("Baby3SettingGuide")
            .alwaysShow(false)
            .addGuidePage(
                GuidePage.newInstance()
                    .addHighLight(rlPlayback, HighLight.Shape.RECTANGLE, 0, 0,
                        RelativeGuide(R.layout.baby3_view_guide_review, Gravity.TOP))
            )
            .addGuidePage(
                GuidePage.newInstance()
                    .addHighLight(rlCameraShare, HighLight.Shape.RECTANGLE, 0, 0,
                        RelativeGuide(R.layout.baby3_view_guide_share, Gravity.TOP))
            )
            .addGuidePage(
                GuidePage.newInstance()
                    .addHighLight(smartGuideView, HighLight.Shape.RECTANGLE, 0, 45,
                        RelativeGuide(R.layout.baby3_view_guide_smart, Gravity.BOTTOM))
            )
            .setOnGuideChangedListener(object : OnGuideChangedListener {
                override fun onShowed(controller: Controller) {
                    // Restores a white status bar with dark icons once the guide overlay is
                    // displayed.
                    ImmersionBar.with(mActivity)
                        .statusBarColor(R.color.white)
                        .statusBarDarkFont(true)
                        .init()
                }

                override fun onRemoved(controller: Controller) {}
            })
            .show()

        // Written right after show() is called, so the guide is not offered again even if the user
        // leaves it partway.
        SpUtils.put(mActivity, "baby3_setting_guid", "done")
    }

    /**
     * Fills in the cached name, routes all row clicks to onClick and connects the record-duration
     * radio group.
     */
    private fun setupViews() {
        // isSelected is set on the next line, which TextView needs before it will run marquee
        // scrolling on a long name.
        tvCameraName!!.text = deviceName ?: ""
        tvCameraName!!.isSelected = true
        
        rlCameraInfo!!.setOnClickListener(this)
        rlCameraName!!.setOnClickListener(this)
        rlPlayback!!.setOnClickListener(this)
        rlCameraSetting!!.setOnClickListener(this)
        rlNetworkTiming!!.setOnClickListener(this)
        rlFirmwareUpdate!!.setOnClickListener(this)
        rlResetWifi!!.setOnClickListener(this)
        rlCameraShare!!.setOnClickListener(this)
        rlInstructions!!.setOnClickListener(this)
        tvCameraUnbind!!.setOnClickListener(this)
        rlSmile!!.setOnClickListener(this)
        rlFormatSdCard!!.setOnClickListener(this)
        switchAi!!.setOnClickListener(this)
        rlResetCamera!!.setOnClickListener(this)
        rlMessageNotify!!.setOnClickListener(this)
        rlCameraAccess!!.setOnClickListener(this)

        // Runs before the listener is attached, so checking the stored duration here does not send
        // a SET_RECORD_TIMES command back to the device.
        updateRecordDurationUi()
        recordDurationGroup!!.setOnCheckedChangeListener { group, checkedId ->
            onRecordDurationChanged(group, checkedId)
        }
    }

    private fun onRecordDurationChanged(group: RadioGroup, checkedId: Int) {
        if (!isCameraOnline()) {
            updateRecordDurationUi()
            ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.device_not_online_tips))
            return
        }
        // Maps each radio button to its length in seconds. An id not listed here sends nothing.
        when (checkedId) {
            R.id.duration15s -> sendCommand("SET_RECORD_TIMES,15")
            R.id.duration30s -> sendCommand("SET_RECORD_TIMES,30")
            R.id.duration60s -> sendCommand("SET_RECORD_TIMES,60")
        }
    }

    private fun updateRecordDurationUi() {
        // Returns without changing the selection when no device data has arrived yet, or when
        // RECORDTIME is not 15, 30 or 60.
        val data = Baby3App.data ?: return
        when (data.RECORDTIME) {
            "15" -> recordDurationGroup!!.check(R.id.duration15s)
            "30" -> recordDurationGroup!!.check(R.id.duration30s)
            "60" -> recordDurationGroup!!.check(R.id.duration60s)
        }
    }

    private fun openFirmwareUpdate() {
        val bundle = Bundle().apply {
            putString("deviceId", deviceId)
        }
        ActivityNavigator.startActivity(mActivity, Baby3FirmwareUpdateActivity::class.java, bundle)
    }

    private fun openCameraSetting() {
        val bundle = Bundle().apply {
            putString("FLAG_AROUT", "FLAG_BABY2")
        }
        ActivityNavigator.startActivity(mActivity, Baby3CameraSettingActivity::class.java, bundle)
    }

    /**
     * Posts the device id, signed by DeviceRequestParams, to the reset-event endpoint. On success
     * it opens the main route two seconds later. attachRequests is paired with cancelRequests in
     * both callbacks.
     */
    private fun postResetEvent(id: String?) {
        attachRequests()
        val resetUrl = ServerConfig.getServerPath("event/app/baby/resetEvent", 0)
        val encodedId = DeviceRequestParams.signDeviceId(id ?: "")
        OkHttp3Utils.getInstance().post(resetUrl, UrlParamUtil.toDataMap(encodedId), object : JsonCallback<BaseBean>() {
            override fun onSuccess(baseBean: BaseBean?) {
                cancelRequests()
                // The delay goes through the fragment handler, so onPause within those two seconds
                // removes the navigation.
                handler.postDelayed({
                    ARouter.getInstance()
                        .build("/app/MainActivity")
                        .navigation()
                }, 2000)
            }

            override fun onError(call: Call, e: IOException) {
                cancelRequests()
            }
        })
    }

    /**
     * Delegates to DeviceUnbindHelper with the scene type, the code 33, the device id, false and
     * null. It is reached from confirm type 1 and from the unbind dialog.
     */
    private fun formatSdCard() {
        DeviceUnbindHelper.unbindWithFallback(
            mActivity,
            sceneType,
            33,
            deviceId,
            false,
            null
        )
    }

    /**
     * Addresses the device named by Baby3App.productId and Baby3App.deviceName, not by this
     * fragment's companion deviceName.
     */
    private fun sendCommand(command: String?) {
        if (!isCameraOnline()) return
        TencentIOT.getInstance().sendCmdSync(
            Baby3App.productId,
            Baby3App.deviceName,
            command,
            0
        )
    }

    /**
     * Switches seven rows together. The click handlers call it with false before leaving for
     * another screen, and message 100 calls it with true after resume.
     */
    private fun setRowsEnabled(enable: Boolean) {
        rlCameraInfo!!.apply { isClickable = enable; isFocusable = enable; isEnabled = enable }
        rlInstructions!!.apply { isClickable = enable; isFocusable = enable; isEnabled = enable }
        rlCameraShare!!.apply { isClickable = enable; isFocusable = enable; isEnabled = enable }
        rlFirmwareUpdate!!.apply { isClickable = enable; isFocusable = enable; isEnabled = enable }
        rlCameraSetting!!.apply { isClickable = enable; isFocusable = enable; isEnabled = enable }
        rlCameraName!!.apply { isClickable = enable; isFocusable = enable; isEnabled = enable }
        rlAiCheck!!.apply { isClickable = enable; isFocusable = enable; isEnabled = enable }
    }

    /**
     * A delta of zero or less schedules nothing, which ends the countdown in handleMessage.
     * immediate chooses between sending now and waiting 10 seconds.
     */
    private fun sendDelayedMessage(delta: Int, immediate: Boolean) {
        if (delta > 0) {
            val message = Message().apply {
                what = 0
                arg1 = delta 
            }
            if (immediate) {
                handler.sendMessage(message)
            } else {
                handler.sendMessageDelayed(message, 10000)
            }
        }
    }

    /**
     * Does nothing until Baby3App.data exists. It can run from onResume, initViews and message 99.
     */
    private fun refreshDeviceState() {
        val data = Baby3App.data ?: return
        // Any SNAPSHOT value except "0" counts as set.
        val isSet = "0" != data.SNAPSHOT
        val smileText = resources.getString(
            if (isSet) R.string.baby_have_setting else R.string.baby_not_setting
        )
        tvSmile?.text = if (TextUtils.isEmpty(smileText)) "" else smileText

        switchAi?.apply {
            // The switch is on for every AIBOX value except "1". For example, "0" or an empty
            // string turns it on.
            isChecked = if ("0" == data.AIBOX) true else "1" != data.AIBOX
        }
    }

    /**
     * Builds the shared CommonDialog with a confirm handler keyed by confirmType. Only type 5
     * makes the dialog persistent.
     */
    private fun showConfirmDialog(confirmType: Int, contentText: String?) {
        val cancelStr = mActivity.resources.getString(R.string.Cancel)
        val confirmStr = mActivity.resources.getString(R.string.confirm)
        val isResetPoint = confirmType == 5
        CommonDialog
            .getOrCreate(mActivity)
            .setTitle("")
            .setPersistent(isResetPoint)
            .setContentAndColor(contentText, mActivity.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancelStr, mActivity.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(confirmStr, mActivity.resources.getColor(R.color.color_remove, null))
            .setListener(ConfirmDialogCallback(confirmType, this))
            .show()
    }

    /**
     * Nested, not inner, so it holds the fragment only through the explicit reference passed in.
     */
    private class ConfirmDialogCallback(
        private val myType: Int,
        private val fragment: Baby3BasisSettingFragment
    ) : DialogActionListener
    {
        override fun onCancel(dialog: Dialog) {
            dialog.dismiss()
        }
        override fun onConfirm(dialog: Dialog) {
            dialog.dismiss()
            // In this class showConfirmDialog is called only with 2 (format row), 4 (Wi-Fi reset)
            // and 6 (restart). Types 1, 3 and 5 are handled but not requested here.
            when (myType) {
                1 -> fragment.formatSdCard()
                // Starts the three-step FORMAT_SDCARD countdown at once and reports the reset
                // event to the server.
                2 -> {
                    fragment.sendDelayedMessage(3, true)
                    fragment.postResetEvent(fragment.deviceId)
                }
                3 -> fragment.sendCommand("BLOCK_DETECT,0")
                5 -> fragment.sendCommand("FACE_SNAPSHOT,0")
                4 -> {
                    fragment.sendCommand("RESET_WIFI")
                    // Waits one second after sending the command, then closes the host activity
                    // and opens the main route.
                    fragment.handler.postDelayed({
                        fragment.mActivity.finish()
                        ARouter.getInstance().build("/app/MainActivity").navigation()
                    }, 1000)
                }
                6 -> {
                    fragment.sendCommand("REBOOT_DEVICE")
                    fragment.handler.postDelayed({
                        fragment.mActivity.finish()
                        ARouter.getInstance().build("/app/MainActivity").navigation()
                    }, 1000)
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.baby3_fragment_basis_setting
    }

    /**
     * Paints the firmware tip, SD status and AI state from device data that is already cached,
     * using the same rules as message 99. It dereferences bound views with !!, so bindViews must
     * have run first.
     */
    override fun initViews() {
        super.initViews()
        val data = Baby3App.data ?: return
        if ("1" == data.FIRMWARE) {
            updateFirmwareTips!!.visibility = View.VISIBLE
        } else {
            firmwareVersion = data.VER.substringAfterLast("/", data.VER)
            updateFirmwareTips!!.visibility = View.GONE
            checkFirmwareVersion()
        }

        // Here the no-card text comes from setting_no_sd_card, while message 99 uses
        // playback_no_sdcard.
        if ("1" == data.SD_STATE) {
            tvSdcardStatus!!.text = StringBuilder().append(getString(R.string.setting_no_sd_card))
            rlFormatSdCard!!.isEnabled = false
        } else if ("2" == data.SD_STATE) {
            tvSdcardStatus!!.text = StringBuilder().append(getString(R.string.sdcard_err))
            rlFormatSdCard!!.isEnabled = true
        } else {
            // Uses a fixed literal rather than the simcam_sd_normal resource that message 99 uses.
            tvSdcardStatus!!.text = "正常"
            rlFormatSdCard!!.isEnabled = true
        }

        refreshDeviceState()
    }

    /**
     * The order matters: views are bound, then wired, and the guide reads the bound rows as its
     * highlight targets.
     */
    override fun initData() {
        super.initData()
        bindViews()
        setupViews()
        showSettingGuide()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.rl_camera_name -> {
                // Each navigating click first disables the rows, so repeated taps cannot open the
                // screen twice. Message 100 re-enables them after resume.
                setRowsEnabled(false)
                // Trimming with it <= ' ' removes spaces and control characters from both ends of
                // the name.
                val currentName = tvCameraName!!.text.toString().trim { it <= ' ' }
                // Picks a scene in this order: the one saved from the last rename, then the
                // camera's scene, then the default string. Device type falls back to 30 when no
                // camera is set.
                val scenes = iotCamera?.scene ?: getString(R.string.scene_default)
                Router.navigateToRenameDevice(
                    mActivity, if (iotCamera != null) iotCamera!!.deviceType else 30,
                    StringUtils.getString(R.string.baby_setting_name_settings),
                    deviceId, currentName, if (TextUtils.isEmpty(scene)) scenes else scene!!, 1
                )
            }

            R.id.rl_playback -> {
                val data = Baby3App.data
                // With SD_STATE "1" only a toast is shown and the rows stay enabled. Missing
                // device data still opens playback.
                if (data != null && "1" == data.SD_STATE) {
                    ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.playback_no_sdcard))
                } else {
                    setRowsEnabled(false)
                    ActivityNavigator.startActivity(mActivity, Baby3App.playBackPage(), null)
                }
            }

            R.id.rl_camera_setting -> {
                setRowsEnabled(false)
                openCameraSetting()
            }

            R.id.rl_firmware_update -> {
                // These rows check the phone's network first and return early with a toast when it
                // is not connected.
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.no_net))
                    return
                }
                setRowsEnabled(false)
                openFirmwareUpdate()
            }

            R.id.rl_format_sd_card -> {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.no_net))
                    return
                }
                if (isCameraOnline()) {
                    val content = mActivity.resources.getString(R.string.format_sd_card_prompt)
                    // The format prompt opens confirm type 2, which sends the format command three
                    // times and posts the reset event.
                    showConfirmDialog(2, content)
                } else {
                    ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.device_not_online_tips))
                }
            }

            R.id.rl_reset_wifi -> {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.no_net))
                    return
                }
                if (isCameraOnline()) {
                    val content = mActivity.resources.getString(R.string.setting_reset_wifi_prompt)
                    showConfirmDialog(4, content)
                } else {
                    ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.device_not_online_tips))
                }
            }
            
            R.id.rl_camera_share -> {
                setRowsEnabled(false)
                DeviceShareLauncher.openManageActivity(
                        mActivity,
                        if (iotCamera != null) iotCamera!!.getDeviceType() else 0x1E,
                        deviceId, deviceName ?: ""
                )
            }

            R.id.rl_instructions -> {
                setRowsEnabled(false)
                X5WebLauncher.openUrl(mActivity)
            }

            R.id.camera_unbind -> {
                showUnbindDialog()
            }

            R.id.rl_smile -> {
                setRowsEnabled(false)
                ActivityNavigator.startActivity(mActivity, Baby3SettingDailyMomentActivity::class.java, null)
            }

            R.id.rl_camera_info -> {
                setRowsEnabled(false)
                ActivityNavigator.startActivity(mActivity, Baby3CameraInfoActivity::class.java, null)
            }

            R.id.switch_button_ai -> {
                if (isCameraOnline()) {
                    // By the time the click arrives the switch has already toggled. Off sends
                    // "DISABLE_AIBOX,1" and on sends "DISABLE_AIBOX,0".
                    if (!switchAi!!.isChecked) {
                        sendCommand("DISABLE_AIBOX,1")
                    } else {
                        sendCommand("DISABLE_AIBOX,0")
                    }
                } else {
                    // 如果设备不在线，恢复开关状态
                    switchAi!!.isChecked = !switchAi!!.isChecked
                    ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.device_not_online_tips))
                }
            }

            R.id.rl_reset_camera -> {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.no_net))
                    return
                }
                if (isCameraOnline()) {
                    val content = mActivity.resources.getString(R.string.camera_restart)
                    showConfirmDialog(6, content)
                } else {
                    ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.device_not_online_tips))
                }
            }

            R.id.rl_message_notify -> {
                setRowsEnabled(false)
                ActivityNavigator.startActivity(mActivity, Baby3SettingMessageNotifyActivity::class.java, null)
            }

            R.id.rl_camera_access -> {
                setRowsEnabled(false)
                val bundle = Bundle().apply {
                    putString("deviceId", deviceId)
                }
                ActivityNavigator.startActivity(mActivity, DeviceAccessRecordsActivity::class.java, bundle)
            }
        }
    }

    /**
     * Must be called before initData runs showSettingGuide for the third guide page to have a
     * target.
     */
    fun setSmartGuideView(view: View?) {
        smartGuideView = view
    }

    /**
     * Takes the current camera from Baby3App on every resume, so deviceId and iotCamera follow any
     * change of camera.
     */
    override fun onResume() {
        super.onResume()
        val camera = Baby3App.camera
        iotCamera = camera
        deviceId = camera?.getDeviceId() ?: ""
        TencentIOT.getInstance().registerCallback(commandCallback)
        // The 100 ms delay lets the view settle before CHECK_ONLINE is sent and the rows are
        // re-enabled.
        handler.sendEmptyMessageDelayed(100, 100)
        refreshDeviceState()
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        // Passing null removes every message and posted block, which also cancels the format
        // countdown and any pending delayed navigation.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Mirrors onResume and onPause for fragments that are shown and hidden without a lifecycle
     * change. Handler messages are left in place here.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            TencentIOT.getInstance().unregisterCallback(commandCallback)
        } else {
            TencentIOT.getInstance().registerCallback(commandCallback)
        }
    }

    override fun onDestroy() {
        cancelRequests()
        guideHelper?.dismiss()
        super.onDestroy()
    }

    /**
     * Writes the shared companion name and the scene type that formatSdCard passes on to
     * DeviceUnbindHelper.
     */
    fun setDeviceNameAndSceneType(name: String?, type: Int) {
        deviceName = name
        sceneType = type
    }

    private inner class CommandCallback : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            // Only requests that pass JsonUtil.isJsonString reach Baby3App.handleCommand, and
            // message 99 then refreshes the screen. Stream, message and SEI callbacks are ignored.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby3App.updateDeviceData(requestCmd)
                // Payloads that are not JSON are dropped without any screen update.
                handler.sendEmptyMessage(99)
            }
        }

        /**
         * Stream, message and SEI callbacks have empty bodies.
         */
        override fun avDataRecvHandle(id: String?, p1: ByteArray?, p2: Int) {}
        override fun onDeviceMsgArrived(id: String?, p1: ByteArray?, p2: Int) {}
        override fun onInfoSEI(id: String?) {}
    }

    /**
     * The dialog's confirm action runs formatSdCard, which calls DeviceUnbindHelper.
     */
    private fun showUnbindDialog() {
        if (guideHelper == null) {
            guideHelper = UnbindDialog(mActivity)
        }
        guideHelper!!.show {
            formatSdCard()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results that carry extras and use request code 1 are handled.
        if (data?.extras == null) return
        if (requestCode != 1) return
        val name = data.extras?.getString("deviceName")
        val intentDeviceScene = data.extras?.getString("intent_device_scene")
        scene = intentDeviceScene
        iotCamera?.setScene(intentDeviceScene!!)
        // An empty returned name leaves both the shared name and the label unchanged, although the
        // scene is still stored.
        if (!TextUtils.isEmpty(name)) {
            deviceName = name
            tvCameraName!!.text = deviceName
        }
    }

    /**
     * Packs the id and the displayed name for a caller to return as a result. Any exception, such
     * as the name view not being bound yet, gives null.
     */
    fun buildResultIntent(): Intent? {
        try {
            val bundle = Bundle()
            bundle.putString("deviceId", deviceId)
            bundle.putString("deviceName", tvCameraName!!.text.toString().trim { it <= ' ' })
            val intent = Intent()
            intent.putExtras(bundle)
            return intent
        } catch (_: Exception) {
        }
        return null
    }
}
