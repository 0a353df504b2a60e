/*
 * Shows and drives the settings list for one baby camera, reading the cached device state in
 * Baby4App.data and sending text commands through TencentIOT.sendCmdSync. A main-looper Handler
 * sequences the work. Message 100, posted shortly after onResume, sends CHECK_ONLINE and
 * re-enables the rows. Message 99, sent when a JSON command arrives, redraws the SD card state,
 * the firmware tip, the snapshot text and the AI switch. Message 0 repeats the SD format command
 * on a countdown. initData must run bindViews before initListeners and showGuide, and onResume and
 * onPause pair the callback registration with clearing every pending handler message.
 */
package com.bridarex.baby4.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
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
import com.bridarex.baby4.R
import com.bridarex.baby4.activity.Baby4CameraInfoActivity
import com.bridarex.baby4.activity.Baby4CameraSettingActivity
import com.bridarex.baby4.activity.Baby4FirmwareUpdateActivity
import com.bridarex.baby4.activity.Baby4LightActivity
import com.bridarex.baby4.activity.Baby4PlayBackActivity
import com.bridarex.baby4.activity.Baby4SettingDailyMomentActivity
import com.bridarex.baby4.activity.Baby4SettingMessageNotifyActivity
import com.bridarex.baby4.base.Baby4App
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
import com.bridarex.device.activity.BabyCurveActivity
import com.bridarex.device.activity.DeviceAccessRecordsActivity
import com.bridarex.device.util.DeviceUnbindHelper
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.device_share.manager.DeviceShareLauncher
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import app.dialog2.UnbindDialog
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listener.DialogActionListener
import okhttp3.Call

/**
 * Every row's click reaches the one onClick, which dispatches by view id. Rows that open another
 * screen call setButtonsEnabled(false), and the rows stay disabled until message 100 after the
 * next onResume enables them again.
 */
class Baby4BasisSettingFragment : BaseFragment<BaseActivity2>(), View.OnClickListener {

    companion object {
        /**
         * Kept in the companion object, so every instance of this fragment reads and writes the
         * same name. setCameraInfo and a rename result set it, and initListeners and the share row
         * read it.
         */
        private var cameraName: String? = "" // 用于存储摄像头名称
    }

    /**
     * Assigned in bindViews during initData, so touching any lateinit row before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var playbackLayout: RelativeLayout
    lateinit var smileLayout: RelativeLayout
    /**
     * Nullable because bindViews casts with "as TextView?", so a missing view leaves null here.
     * refreshUi checks for null before writing.
     */
    var settingStatusText: TextView? = null
    var aiSwitch: SwitchCompat? = null
    lateinit var formatSdCardLayout: RelativeLayout
    lateinit var resetCameraLayout: RelativeLayout
    lateinit var cameraInfoLayout: RelativeLayout
    lateinit var cameraNameLayout: RelativeLayout
    lateinit var cameraSettingLayout: RelativeLayout
    lateinit var networkTimingLayout: RelativeLayout
    lateinit var firmwareUpdateLayout: RelativeLayout
    lateinit var resetWifiLayout: RelativeLayout
    lateinit var cameraShareLayout: RelativeLayout
    lateinit var instructionsLayout: RelativeLayout
    lateinit var aiCheckLayout: RelativeLayout
    lateinit var messageNotifyLayout: RelativeLayout

    private lateinit var cameraNameText: TextView
    private lateinit var sdcardStatusText: TextView
    private lateinit var unbindButton: TextView
    private lateinit var firmwareTipsView: TextView


    /**
     * Created on the first unbind tap and then reused, and onDestroy dismisses it if it exists.
     */
    private var unbindHelper: UnbindDialog? = null


    /**
     * Stays null until setGuideAnchorView is called, and showGuide uses it as the highlight target
     * of its third page.
     */
    private var guideAnchorView: View? = null

    /**
     * Taken again from Baby4App.camera in every onResume. checkFirmwareVersion does nothing while
     * it is null.
     */
    private var camera: IOTCamera? = null
    /**
     * The device firmware with everything up to the last '/' removed, so "V/105" becomes "105". It
     * is compared as an integer with firmwareName.
     */
    private var firmwareVersion: String? = null

    /**
     * Set from a rename result. The name row sends it back to the rename screen when it is
     * non-empty, and sends the camera's scene otherwise.
     */
    private var scene: String? = null
    /**
     * Stays 0 unless setCameraInfo is called, and it is passed to the unbind helper.
     */
    private var deviceType = 0
    /**
     * Filled from the server package name in checkFirmwareVersion, for example "230" from
     * "fw.230.zip".
     */
    private var firmwareName: String = ""
    private var deviceId: String = ""
    private var updateAvailable = false

    private var durationGroup: RadioGroup? = null
    /**
     * Only commandRequest acts. Commands that pass JsonUtil.isJsonString go to
     * Baby4App.handleCommand and message 99, and the other callbacks ignore their data.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        // Non-JSON command strings are dropped. Message 99 moves the redraw onto the main-looper
        // handler, whatever thread this callback runs on.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby4App.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onInfoSEI(info: String?) {
        }

        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {
        }

        override fun onDeviceMsgArrived(id: String?, msg: ByteArray?, len: Int) {
        }
    }

    /**
     * Returning true marks each message as handled, so the Handler does not pass it on to
     * handleMessage.
     */
    private val handlerCallback = Handler.Callback { msg ->
        when (msg.what) {
            0 -> {
                // arg1 counts the sends still to do. With 3 sent at once, FORMAT_SDCARD goes out
                // three times, 10 s apart, and then sendFormatMessage(0) schedules nothing more.
                val count = msg.arg1
                val nextCount = count - 1
                sendCommand("FORMAT_SDCARD")
                sendFormatMessage(nextCount, immediate = false)
            }

            99 -> {
                cancelRequests()
                // Message 99 requires device data, because `!!` throws when Baby4App.data is
                // null.
                val device = Baby4App.data!!
                // This is the same three-way split as initViews. It runs again on every device
                // update, so the format row follows insertion or removal of the card.
                val sdState = device.SD_STATE
                if ("1" == sdState) {
                    sdcardStatusText.text = "${getString(R.string.playback_no_sdcard)}"
                    formatSdCardLayout.isEnabled = false
                } else if ("2" == sdState) {
                    sdcardStatusText.text = "${getString(R.string.sdcard_err)}"
                    formatSdCardLayout.isEnabled = true
                } else {
                    sdcardStatusText.text = "${getString(R.string.simcam_sd_normal)}"
                    formatSdCardLayout.isEnabled = true
                }



                val ver = device.VER

                // When FIRMWARE is "1" the tip shows and VER is not parsed. An empty VER with any
                // other FIRMWARE value leaves both the tip and firmwareVersion as they were.
                if ("1" == device.FIRMWARE) {
                    firmwareTipsView.visibility = View.VISIBLE
                } else if (!TextUtils.isEmpty(device.VER)) {
                    firmwareVersion = if (ver.contains("/")) {
                        ver.substringAfterLast("/")
                    } else {
                        ver
                    }

                    firmwareTipsView.visibility = View.GONE

                    // 尚未发现可用更新时才去检查固件版本
                    if (!updateAvailable) {
                        checkFirmwareVersion()
                    }
                }

                if ("CHECK_UPDATE" == device.REQUEST_CMD && "1" == device.FIRMWARE) {
                    firmwareTipsView.visibility = View.VISIBLE
                }

                // Snapshot and AI switch state come from the same Baby4App.data that was just
                // updated.
                refreshUi()
            }

            // Sent 100 ms after onResume. This re-enables the rows that were disabled when another
            // screen was opened from here.
            100 -> {
                sendCommand("CHECK_ONLINE")
                setButtonsEnabled(true)
            }
        }
        true
    }
    /**
     * Bound to the main looper, so messages and posted runnables touch views on the UI thread.
     * onPause removes everything pending on it, including the format countdown and the delayed
     * navigation to the main screen.
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    private fun isDeviceOnline(): Boolean {
        return true
    }

    /**
     * Posts the camera's device type to the OTA endpoint. On a successful reply it takes the
     * version from the package name and compares it with the device's version once device data
     * exists.
     */
    private fun checkFirmwareVersion() {
        // Without a camera there is no device type to send, so no request is made.
        camera?:return
        val url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0)
        val builder = OkHttp3Utils.getInstance()
        val payload = RequestParamBuilder.buildDeviceTypeParams(camera!!.deviceType)
        val body = UrlParamUtil.toDataMap(payload)
        builder.post(url, body, object : JsonCallback<FirmwareVersionBean?>() {
            // Network failures are dropped without a toast or a retry.
            override fun onError(call: Call, e: IOException) {
            }

            override fun onSuccess(response: FirmwareVersionBean?) {
                // A null body shows a toast. A non-null reply with is_success other than 1 does
                // nothing.
                if (response == null) {

                    ToastUtil.showCenter(
                        this@Baby4BasisSettingFragment.mActivity,
                        this@Baby4BasisSettingFragment.resources.getString(R.string.failed_to_get_data)
                    )
                    return
                } else if (response.is_success == 1) {
                    if (response.data!!.contains(".zip")) {
                        // The name is taken between the first '.' and ".zip". For "fw.230.zip",
                        // indexOf(".") is 2 and indexOf(".zip") is 6, so substring(3, 6) gives
                        // "230".
                        firmwareName = response.data!!.substring(
                            response.data!!.indexOf(".") + 1,
                            response.data!!.indexOf(".zip")
                        )
                    }
                    // Polls every 100 ms until device data arrives. lifecycleScope cancels the
                    // loop when the fragment is destroyed, so it cannot outlive the screen.
                    lifecycleScope.launch {
                        while (Baby4App.data == null)
                            delay(100)

                        // VER is read again here because the server reply can arrive before
                        // message 99 has set firmwareVersion.
                        var ver = Baby4App.data?.VER ?: ""
                        firmwareVersion = if (ver.contains("/")) {
                            ver.substringAfterLast("/")
                        } else {
                            ver
                        }
                        // A version that is not a plain decimal integer skips the check. A newer
                        // server version is forwarded to the device and sets updateAvailable,
                        // which stops message 99 from checking again.
                        if ((firmwareName.toIntOrNull() ?: return@launch) > (firmwareVersion?.toIntOrNull() ?: return@launch)) {
                            // With firmwareName 230 and a device at 105, the device receives
                            // "CHECK_UPDATE,230".
                            sendCommand("CHECK_UPDATE,${firmwareName}")
                            updateAvailable = true
                        }
                    }
                }
            }
        })

    }


    override fun getLayoutId(): Int = R.layout.baby4_fragment_basis_setting

    /**
     * Does nothing until device data is cached. Message 99 later fills the same views once data
     * arrives.
     */
    override fun initViews() {
        super.initViews()
        val device = Baby4App.data
        if (device == null) return

        // 固件版本处理
        if ("1" == device.FIRMWARE) {
            firmwareTipsView.visibility = View.VISIBLE
        } else {
            val ver = device.VER
            // For example, "V/105" gives "105", and a VER without '/' is used as it is.
            firmwareVersion = if (ver.contains("/")) {
                ver.substringAfterLast("/")
            } else {
                ver
            }
            firmwareTipsView.visibility = View.GONE
            checkFirmwareVersion()
        }

        // SD卡状态初始化
        val sdState = device.SD_STATE
        // "1" is no card and "2" a card error; every other state shows the normal text.
        if ("1" == sdState) {
            sdcardStatusText.setText("${this.getString(R.string.setting_no_sd_card)}")
            formatSdCardLayout.isEnabled = false // 无卡时禁用
        } else if ("2" == sdState) {
            sdcardStatusText.setText("${this.getString(R.string.sdcard_err)}")
            formatSdCardLayout.isEnabled = true
        } else {
            sdcardStatusText.setText("正常")
            formatSdCardLayout.isEnabled = true  // 有卡时启用
        }

        refreshUi()
    }

    /**
     * A countdown of 0 or less is dropped, which ends the repeat chain. When immediate is false
     * the next step runs 10 s later.
     */
    private fun sendFormatMessage(
        formatCountdown: Int,
        immediate: Boolean
    ) {
        if (formatCountdown > 0) {
            val message = Message()
            message.what = 0
            message.arg1 = formatCountdown
            if (immediate) {
                handler!!.sendMessage(message)
            } else {
                handler!!.sendMessageDelayed(message, 10000L)
            }
        }
    }

    /**
     * action picks the branch in ConfirmActionListener, and onClick passes 2, 4 or 6. An action of
     * 5 makes the dialog persistent.
     */
    private fun showConfirmDialog(action: Int, message: String) {
        var cancelText =
            mActivity.resources.getString(R.string.Cancel)
        var confirmText =
            mActivity.resources.getString(R.string.confirm)
        val progressVisible = action == 5
        CommonDialog.getOrCreate(mActivity)
            .setTitle("")
            .setPersistent(progressVisible)
            .setContentAndColor(message, mActivity.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancelText, mActivity.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(confirmText, mActivity.resources.getColor(R.color.color_remove, null))
            .setListener(ConfirmActionListener(action,this)).show()
    }

    /**
     * The lambda runs after the user confirms in the dialog and starts the unbind through
     * openDeviceSettings.
     */
    private fun showUnbindDialog() {
        if (unbindHelper == null) {
            unbindHelper = UnbindDialog(mActivity)
        }
        unbindHelper!!.show { openDeviceSettings() }
    }

    private fun openDeviceSettings() {
        // Uses deviceType from setCameraInfo and deviceId from onResume.
        DeviceUnbindHelper.unbindWithFallback(mActivity, deviceType, 37, deviceId, false, null)
    }

    /**
     * Handles only the rename result. Results with no extras, or with any request code other than
     * 1, are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null || data.extras == null) {
            return
        }
        // Request code 1 is the one passed to Router.navigateToRenameDevice from the name row.
        if (requestCode != 1) {
            return
        }
        val deviceName = data.extras!!.getString("deviceName")
        // Requires the intent_device_scene extra, because scene!! throws when it is absent.
        scene = data.extras!!.getString("intent_device_scene")
        camera?.scene = scene!!

        if (!TextUtils.isEmpty(deviceName)) {
            // An empty or missing name keeps the shown name, and a non-empty one also updates the
            // shared companion value.
            cameraName = deviceName
            cameraNameText.setText(cameraName)
        }
    }

    /**
     * Builds a result carrying deviceId and the shown name trimmed of leading and trailing
     * characters with code 32 or less. Any exception, such as an unbound text view, gives null.
     */
    fun buildResultIntent(): Intent? {
        try {
            val args = Bundle()
            args.putString("deviceId", deviceId)
            val name = cameraNameText.text.toString()
            val length = name.length
            var first = 0
            var last = length - 1
            var foundNonWhitespace = false
            // The loop first advances first past leading whitespace, then moves last back past
            // trailing whitespace. "  Nursery \n" becomes "Nursery". An all-whitespace name ends
            // with first equal to length, so the subsequence is empty.
            while (first <= last) {
                val candidate = if (foundNonWhitespace) name[last] else name[first]
                val isWhitespace = candidate.code <= 32
                if (!foundNonWhitespace) {
                    if (!isWhitespace) {
                        foundNonWhitespace = true
                    } else {
                        first++
                    }
                } else if (!isWhitespace) {
                    break
                } else {
                    last--
                }
            }
            args.putString("deviceName", name.subSequence(startIndex = first, endIndex = (last + 1)).toString())
            val intent = Intent()
            intent.putExtras(args)
            return intent
        } catch (_: Exception) {
            return null
        }
    }

    /**
     * The dialog is dismissed so it does not stay attached to the activity after the fragment goes
     * away.
     */
    override fun onDestroy() {
        cancelRequests()
        if (unbindHelper != null) {
            unbindHelper!!.dismiss()
        }
        super.onDestroy()
    }

    /**
     * Keeps command delivery in step with visibility when the fragment is hidden or shown without
     * pausing.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            TencentIOT.instance.unregisterCallback(commandCallback)
        } else {
            TencentIOT.instance.registerCallback(commandCallback)
        }
    }

    /**
     * Clearing the handler also stops a running format countdown and any pending jump to the main
     * screen.
     */
    override fun onPause() {
        super.onPause()
        TencentIOT.instance.unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * deviceId becomes "" when no camera is cached. The callback is registered before message 100
     * so that the CHECK_ONLINE reply can reach commandRequest.
     */
    override fun onResume() {
        super.onResume()
        camera = Baby4App.camera
        deviceId = camera?.deviceId ?: ""
        TencentIOT.instance.registerCallback(commandCallback)
        handler.sendEmptyMessageDelayed(100, 100L)
        refreshUi()
    }

    /**
     * The name row is handled first and returns early. Every other id goes through the else-if
     * chain below.
     */
    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.rl_camera_name) {
            setButtonsEnabled(false)
            val name = cameraNameText.text.toString()
            val length = name.length
            var first = 0
            var last = length - 1
            var foundNonWhitespace = false
            // This is the same code-32-or-less trim as buildResultIntent, so the rename screen
            // opens with "Nursery" rather than "  Nursery ".
            while (first <= last) {
                val candidate = if (foundNonWhitespace) name[last] else name[first]
                val isWhitespace = candidate.code <= 32
                if (!foundNonWhitespace) {
                    if (!isWhitespace) {
                        foundNonWhitespace = true
                    } else {
                        first++
                    }
                } else if (!isWhitespace) {
                    break
                } else {
                    last--
                }
            }
            val stripped = name.subSequence(startIndex = first, endIndex = (last + 1)).toString()
            // Used only when scene is empty. When no camera is cached it falls back to the default
            // scene string, with device type 30.
            val defaultScene = camera?.scene ?: getString(R.string.scene_default)
            val type = camera?.deviceType ?: 30
            // The last argument, 1, is the request code that onActivityResult accepts.
            Router.navigateToRenameDevice(
                mActivity,
                type,
                StringUtils.getString(R.string.baby_setting_name_settings),
                deviceId,
                stripped,
                if (TextUtils.isEmpty(scene)) defaultScene else scene,
                1
            )
            return
        }
        if (id == R.id.rl_camera_setting) {
            setButtonsEnabled(false)
            this.openCameraSetting()
        } else if (id == R.id.rl_firmware_update) {
            // Firmware, format, Wi-Fi reset and reboot each need a phone network connection first
            // and show no_net otherwise.
            if (!NetworkUtils.isConnected()) {
                ToastUtil.showDefault(this.mActivity, this.mActivity.resources.getString(R.string.no_net))
                return
            }
            setButtonsEnabled(false)
            this.openFirmwareUpdate()
        } else if (id == R.id.rl_format_sd_card) {
            if (!NetworkUtils.isConnected()) {
                ToastUtil.showDefault(this.mActivity, this.mActivity.resources.getString(R.string.no_net))
                return
            }
            if (this.isDeviceOnline()) {
                val message = mActivity.resources.getString(R.string.format_sd_card_prompt)
                showConfirmDialog(2, message)
            } else {
                ToastUtil.showDefault(this.mActivity, this.mActivity.resources.getString(R.string.device_not_online_tips))
            }
        } else if (id == R.id.rl_reset_wifi) {
            if (!NetworkUtils.isConnected()) {
                ToastUtil.showDefault(this.mActivity, this.mActivity.resources.getString(R.string.no_net))
                return
            }
            if (this.isDeviceOnline()) {
                val message =
                    this.mActivity.resources.getString(R.string.setting_reset_wifi_prompt)
                this.showConfirmDialog(4, message)
            } else {
                ToastUtil.showDefault(this.mActivity, this.mActivity.resources.getString(R.string.device_not_online_tips))
            }
        } else if (id == R.id.rl_camera_share) {
            setButtonsEnabled(false)
            val type = camera?.deviceType ?: 30
            DeviceShareLauncher.openManageActivity(mActivity, type, deviceId, cameraName ?: "")
        } else if (id == R.id.rl_instructions) {
            setButtonsEnabled(false)
            X5WebLauncher.openUrl(this.mActivity)
        } else if (id == R.id.camera_unbind) {
            showUnbindDialog()
        } else if (id == R.id.rl_smile) {
            this.setButtonsEnabled(false)
            ActivityNavigator.startActivity(this.mActivity, Baby4SettingDailyMomentActivity::class.java, null)
        }else if (id == R.id.rl_camera_info) {
            this.setButtonsEnabled(false)
            ActivityNavigator.startActivity(this.mActivity, Baby4CameraInfoActivity::class.java, null)
        }  else if (id == R.id.switch_button_ai) {
            if (isDeviceOnline()) {
                // The click has already flipped the switch, so an unchecked switch sends
                // DISABLE_AIBOX,1. This matches refreshUi, where AIBOX "1" shows the switch
                // unchecked.
                if (!aiSwitch!!.isChecked) {
                    sendCommand("DISABLE_AIBOX,1")
                } else {
                    sendCommand("DISABLE_AIBOX,0")
                }
            } else {
                // 设备不在线时，无法切换，保持原样并提示
                aiSwitch!!.setChecked(!aiSwitch!!.isChecked())
                ToastUtil.showDefault(
                    mActivity,
                    mActivity.resources.getString(R.string.device_not_online_tips)
                )
            }
        } else if (id == R.id.rl_playback) {
            // 回看按钮，进入回看界面前检查 SD 卡状态
            val device = Baby4App.data
            // When device data is missing, sdState is null, so playback opens rather than showing
            // the no-card toast.
            val sdState = device?.SD_STATE

            if ("1" == sdState) {
                // 提示无 SD 卡
                ToastUtil.showDefault(
                    mActivity,
                    mActivity.resources.getString(R.string.playback_no_sdcard)
                )
            } else {
                setButtonsEnabled(false)
                ActivityNavigator.startActivity(mActivity, Baby4PlayBackActivity::class.java, null)
            }
        } else if (id == R.id.rl_reset_camera) {
            // 摄像头重启
            if (!NetworkUtils.isConnected()) {
                ToastUtil.showDefault(
                    mActivity,
                    mActivity.resources.getString(R.string.no_net)
                )
                return
            }
            if (isDeviceOnline()) {
                val msg = mActivity.resources.getString(R.string.camera_restart)
                showConfirmDialog(6, msg)
            } else {
                ToastUtil.showDefault(
                    mActivity,
                    mActivity.resources.getString(R.string.device_not_online_tips)
                )
            }
        } else if (id == R.id.rl_message_notify) {
            setButtonsEnabled(false)
            ActivityNavigator.startActivity(
                mActivity,
                Baby4SettingMessageNotifyActivity::class.java,
                null
            )
        } else if (id == R.id.rl_camera_access) {
            setButtonsEnabled(false)
            val args = Bundle()
            args.putString("deviceId", deviceId)
            ActivityNavigator.startActivity(
                mActivity,
                DeviceAccessRecordsActivity::class.java,
                args
            )
        } else if (id == R.id.rl_light) {
            setButtonsEnabled(false)
            ActivityNavigator.startActivity(
                mActivity,
                Baby4LightActivity::class.java,
                null
            )

        } else if (id == R.id.rl_temp_curve) {
            setButtonsEnabled(false)
            val args = Bundle()
            val device = Baby4App
            // The curve screen receives Baby4App.productId under the key deviceId, together with
            // secret, the same pair that sendCommand uses.
            args.putString("deviceId", device.productId)
            args.putString("secret", device.secret)
            ActivityNavigator.startActivity(
                mActivity,
                BabyCurveActivity::class.java,
                args
            )
        }
    }

    /**
     * A nested class rather than an inner one, so it reaches the fragment only through the
     * reference it is given. type selects the action run after confirm.
     */
    class ConfirmActionListener(
        private val type: Int, private val fragment: Baby4BasisSettingFragment,
    ) : DialogActionListener {
        override fun onCancel(dialog: Dialog) {
            dialog.dismiss()
        }

        override fun onConfirm(dialog: Dialog) {
            dialog.dismiss()
            when (type) {
                1 -> fragment.openDeviceSettings()
                2 -> {
                    // Sends FORMAT_SDCARD three times, 10 s apart, and in parallel asks the server
                    // to reset events for this device.
                    fragment.sendFormatMessage(3, immediate = true)
                    fragment.resetEvent(fragment.deviceId)
                }

                3 -> fragment.sendCommand("BLOCK_DETECT,0")
                4 -> {
                    fragment.sendCommand("RESET_WIFI")
                    // The jump to the main screen waits 1 s on the fragment's handler, so a pause
                    // within that second removes it.
                    fragment.handler!!.postDelayed({ exitToMain(fragment) }, 1000L)
                }

                5 -> fragment.sendCommand("FACE_SNAPSHOT,0")
                6 -> {
                    fragment.sendCommand("REBOOT_DEVICE")
                    fragment.handler.postDelayed({ exitToMainAfterReboot(fragment) }, 1000L)
                }
            }
        }

        private fun exitToMainAfterReboot(fragment: Baby4BasisSettingFragment) {
            // The host activity is finished before the main route opens, so back does not return
            // to this settings screen.
            fragment.mActivity.finish()
            ARouter.getInstance().build("/app/MainActivity").navigation()
        }

        private fun exitToMain(fragment: Baby4BasisSettingFragment) {
            fragment.mActivity.finish()
            ARouter.getInstance().build("/app/MainActivity").navigation()
        }

    }

    private fun openFirmwareUpdate() {
        val args = Bundle()
        args.putString("deviceId", deviceId)
        ActivityNavigator.startActivity(mActivity, Baby4FirmwareUpdateActivity::class.java, args)
    }

    private fun openCameraSetting() {
        val args = Bundle()
        args.putString("FLAG_AROUT", "FLAG_BABY2")
        ActivityNavigator.startActivity(mActivity, Baby4CameraSettingActivity::class.java, args)
    }

    /**
     * Posts the signed deviceId to the event reset endpoint. Both outcomes call cancelRequests,
     * and only success opens the main screen, 2 s later through handler.
     */
    private fun resetEvent(deviceId: String) {
        attachRequests()
        val url = ServerConfig.getServerPath("event/app/baby/resetEvent", 0)
        val content = DeviceRequestParams.signDeviceId(deviceId)
        OkHttp3Utils.getInstance().post(url,
            UrlParamUtil.toDataMap(content), object : JsonCallback<BaseBean?>() {
                override fun onError(call: Call, e: IOException) {
                    cancelRequests()
                }

                override fun onSuccess(response: BaseBean?) {
                    cancelRequests()
                    handler.postDelayed({ openMainActivity() }, 2000L)
                }

                private fun openMainActivity() {
                    ARouter.getInstance().build("/app/MainActivity").navigation()
                }
            })
    }

    /**
     * Sends synchronously, addressed by Baby4App's productId and secret rather than by the camera
     * field.
     */
    private fun sendCommand(command: String) {
        if (isDeviceOnline()) {
            TencentIOT.instance.sendCmdSync(
                Baby4App.productId,
                Baby4App.secret,
                command, 0
            )
        }
    }

    /**
     * initListeners copies cameraName into the text view once, so a call after initData does not
     * change the shown name.
     */
    fun setCameraInfo(name: String, deviceType: Int) {
        cameraName = name
        this.deviceType = deviceType
    }

    /**
     * Only these seven rows are toggled. Rows such as playback, smile and light stay clickable
     * even though their branches call this.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        cameraInfoLayout.isClickable = enabled
        cameraInfoLayout.isFocusable = enabled
        cameraInfoLayout.isEnabled = enabled

        instructionsLayout.isClickable = enabled
        instructionsLayout.isFocusable = enabled
        instructionsLayout.isEnabled = enabled

        cameraShareLayout.isClickable = enabled
        cameraShareLayout.isFocusable = enabled
        cameraShareLayout.isEnabled = enabled

        firmwareUpdateLayout.isClickable = enabled
        firmwareUpdateLayout.isFocusable = enabled
        firmwareUpdateLayout.isEnabled = enabled

        cameraSettingLayout.isClickable = enabled
        cameraSettingLayout.isFocusable = enabled
        cameraSettingLayout.isEnabled = enabled

        cameraNameLayout.isClickable = enabled
        cameraNameLayout.isFocusable = enabled
        cameraNameLayout.isEnabled = enabled

        aiCheckLayout.isClickable = enabled
        aiCheckLayout.isFocusable = enabled
        aiCheckLayout.isEnabled = enabled
    }

    /**
     * Needs bindViews first. The radio group is set from device data before its listener is
     * attached, so that check() does not send SET_RECORD_TIMES during setup.
     */
    private fun initListeners() {
        cameraNameText.text = cameraName ?: ""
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
        unbindButton.setOnClickListener(this)
        smileLayout.setOnClickListener(this)
        formatSdCardLayout.setOnClickListener(this)
        aiSwitch!!.setOnClickListener(this)
        resetCameraLayout.setOnClickListener(this)
        messageNotifyLayout.setOnClickListener(this)
        cameraAccessLayout.setOnClickListener(this)
        lightLayout.setOnClickListener(this)
        tempCurveLayout.setOnClickListener(this)
        selectRecordDuration()
        durationGroup!!.setOnCheckedChangeListener { _: RadioGroup?, checkedId: Int ->
            this.onRecordDurationChanged(
                checkedId
            )
        }
    }

    /**
     * When the device is offline, the group is reset to the device's RECORDTIME instead of sending
     * a command.
     */
    private fun onRecordDurationChanged(checkedId: Int) {
        if (isDeviceOnline()) {
            if (checkedId == R.id.duration15s) {
                sendCommand("SET_RECORD_TIMES,15")
            } else if (checkedId == R.id.duration30s) {
                sendCommand("SET_RECORD_TIMES,30")
            } else if (checkedId == R.id.duration60s) {
                sendCommand("SET_RECORD_TIMES,60")
            }
        } else {
            selectRecordDuration()
            ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.device_not_online_tips))
        }
    }

    /**
     * A RECORDTIME other than 15, 30 or 60, or missing device data, leaves the current selection
     * unchanged.
     */
    private fun selectRecordDuration() {
        val device = Baby4App.data
        if (device != null) {
            when (device.RECORDTIME) {
                "60" -> durationGroup!!.check(R.id.duration60s)
                "30" -> durationGroup!!.check(R.id.duration30s)
                "15" -> durationGroup!!.check(R.id.duration15s)
            }
        }
    }


    /**
     * SNAPSHOT "0" shows the not-set text, and any other value shows the set text. AIBOX "1"
     * unchecks the switch, and every other value checks it.
     */
    private fun refreshUi() {
        val cameraHelper = Baby4App
        if (cameraHelper.data == null) return
        val snapshot = cameraHelper.data!!.SNAPSHOT
        val aiBox = cameraHelper.data!!.AIBOX
        val statusText = if ("0" != snapshot) {
            resources.getString(R.string.baby_have_setting)
        } else {
            resources.getString(R.string.baby_not_setting)
        }
        settingStatusText?.text = if (TextUtils.isEmpty(statusText)) "" else statusText

        if (aiSwitch != null) {
            if ("0" == aiBox) {
                aiSwitch!!.isChecked = true
            } else if ("1" == aiBox) {
                aiSwitch!!.isChecked = false
            } else {
                aiSwitch!!.isChecked = true
            }
        }
    }


    /**
     * The non-null casts throw if a view is missing from the layout, while the nullable casts
     * store null.
     */
    private fun bindViews() {
        cameraNameText = findViewById(R.id.tv_camera_name) as TextView
        firmwareTipsView = findViewById(R.id.update_firmware_tips) as TextView
        playbackLayout = findViewById(R.id.rl_playback) as RelativeLayout
        settingStatusText = findViewById(R.id.tv_smile) as TextView?
        smileLayout = findViewById(R.id.rl_smile) as RelativeLayout
        aiSwitch = findViewById(R.id.switch_button_ai) as SwitchCompat?
        durationGroup = findViewById(R.id.recordDurationRg) as RadioGroup?
        formatSdCardLayout = findViewById(R.id.rl_format_sd_card) as RelativeLayout
        sdcardStatusText = findViewById(R.id.tv_sdcard_status) as TextView
        resetCameraLayout = findViewById(R.id.rl_reset_camera) as RelativeLayout
        cameraInfoLayout = findViewById(R.id.rl_camera_info) as RelativeLayout
        cameraNameLayout = findViewById(R.id.rl_camera_name) as RelativeLayout
        cameraSettingLayout = findViewById(R.id.rl_camera_setting) as RelativeLayout
        networkTimingLayout = findViewById(R.id.rl_network_timing) as RelativeLayout
        firmwareUpdateLayout = findViewById(R.id.rl_firmware_update) as RelativeLayout
        resetWifiLayout = findViewById(R.id.rl_reset_wifi) as RelativeLayout
        cameraShareLayout = findViewById(R.id.rl_camera_share) as RelativeLayout
        instructionsLayout = findViewById(R.id.rl_instructions) as RelativeLayout
        unbindButton = findViewById(R.id.camera_unbind) as TextView
        messageNotifyLayout = findViewById(R.id.rl_message_notify) as RelativeLayout
        aiCheckLayout = findViewById(R.id.rl_ai_check) as RelativeLayout
        cameraAccessLayout = findViewById(R.id.rl_camera_access) as RelativeLayout
        tempCurveLayout = findViewById(R.id.rl_temp_curve) as RelativeLayout
        lightLayout = findViewById(R.id.rl_light) as RelativeLayout

    }

    /**
     * showGuide runs last because it highlights views that bindViews assigns.
     */
    override fun initData() {
        super.initData()
        bindViews()
        initListeners()
        showGuide()
    }




    /**
     * Assigned in bindViews along with the other rows, and click listeners are attached in
     * initListeners.
     */
    lateinit var cameraAccessLayout: RelativeLayout

    lateinit var tempCurveLayout: RelativeLayout

    lateinit var lightLayout: RelativeLayout

    /**
     * Must be called before initData for the third guide page to have its target.
     */
    fun setGuideAnchorView(view: View) {
        guideAnchorView = view
    }

    private fun showGuide() {
        val savedState = SpUtils.getString(mActivity, "baby4_setting_guid")
        // Any stored non-empty value skips the guide, and "done" is written straight after show(),
        // so the guide appears at most once per saved preferences.
        if (savedState != null && savedState.length != 0)
            return

        val reviewPage = GuidePage.newInstance()
            .addHighLight(playbackLayout, HighLight.Shape.RECTANGLE, 0, 0, RelativeGuide(R.layout.baby4_view_guide_review, 48))

        val sharePage = GuidePage.newInstance()
            .addHighLight(cameraShareLayout, HighLight.Shape.RECTANGLE, 0, 0, RelativeGuide(R.layout.baby4_view_guide_share, 48))

        val smartPage = GuidePage.newInstance()
            .addHighLight(guideAnchorView, HighLight.Shape.RECTANGLE, 0, 45, RelativeGuide(R.layout.baby4_view_guide_smart, 80))

        NewbieGuide.with(mActivity)
            .setLabel("Baby4SettingGuide")
            .alwaysShow(false)
            .addGuidePage(reviewPage)
            .addGuidePage(sharePage)
            .addGuidePage(smartPage)
            .setOnGuideChangedListener(object : OnGuideChangedListener {
                // Sets a white status bar with dark icons while the guide overlay is shown.
                override fun onShowed(controller: Controller) {
                    ImmersionBar.with(mActivity)
                        .statusBarColor(R.color.white)
                        .statusBarDarkFont(true)
                        .init()
                }
                override fun onRemoved(controller: Controller) {}
            })
            .show()

        SpUtils.putString(mActivity, "baby4_setting_guid", "done")
    }



}
