package com.bridarex.baby2plus.fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ClickUtils
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baby2plus.widget.Baby2PlusHeartChart
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.bean.FirmwareVersionBean
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.baselib.view.MarqueeTextView
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.activity.BabyAlbumActivity
import com.bridarex.device.util.BackgroundImageHelper
import com.bridarex.device.widget.ControlMenuView
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.data.DeviceMsg
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.b1_2
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import okhttp3.Call
import org.json.JSONObject
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import s9.UrlBuilder

class Baby2PlusDeviceFragment : BaseDialogFragment(), View.OnClickListener,
        AppUpdateDialog.UpdateListener, FirmwareUpdateDialog.UpdateResultCallback,
        TencentMonitor.OnSurfaceRenderListener {

    companion object {
        /**
         * babyAge may be null and is stored under the "babyAge" argument key.
         */
        fun newInstance(babyAge: String?): Baby2PlusDeviceFragment {
            val fragment = Baby2PlusDeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            fragment.arguments = bundle
            return fragment
        }
    }

    var tvNetwork: TextView? = null
    var isLandscape = false
    var muteText: TextView? = null
    var temperatureText: TextView? = null
    var isRecording = false
    var humidityText: TextView? = null
    var isSpeaking = false
    var micLayout: RelativeLayout? = null
    var hintView: TextView? = null
    var breathState = 0
    var tipsText: TextView? = null
    var modeCard: CardView? = null
    var tipsText2: TextView? = null
    var babyMode = 0
    var fmParlorLayout: LinearLayout? = null
    var marqueeTitle: MarqueeTextView? = null
    var modeIcon: AppCompatImageView? = null
    var fmParlorCheck: AppCompatImageView? = null
    var sleepCard: CardView? = null
    var cardPicture: CardView? = null
    var breathCard: CardView? = null
    var infoView: TextView? = null
    var cardBottom: CardView? = null
    var tvLabelM: TextView? = null
    var cardLeft: CardView? = null
    var tvLabelN: TextView? = null
    var controlContainer: View? = null
    var tvLabelU: TextView? = null
    var updateDialog: AppUpdateDialog? = null
    var offlineTextView: TextView? = null
    var isPrivacyMode = false
    var coroutineJob: b1_2? = null
    var bottomLayout: RelativeLayout? = null
    var deviceId: String? = null
    var landscapeBar: RelativeLayout? = null
    var clBabyState: ConstraintLayout? = null
    var portraitTopLayout: RelativeLayout? = null
    var menuTitle: RelativeLayout? = null
    var recordOverlay: RelativeLayout? = null
    var controlLayout: LinearLayout? = null
    var recordLayout: RelativeLayout? = null
    var scrollView: ScrollView? = null
    var liveContainer: ConstraintLayout? = null
    var deviceName: String? = null
    var rightMenuLayout: ConstraintLayout? = null
    var bottomBar: LinearLayout? = null
    var monitor: TencentMonitor? = null
    var progressView: CricleProgressBarTextView? = null
    var connectHintView: TextView? = null
    var connectHintView2: TextView? = null
    var retryCount = 0
    var breathStateTips: TextView? = null
    var controlView: ControlView? = null
    var progressTextView: TextView? = null
    var breathStateCover: ImageView? = null
    var drawerLayout: VerticalDrawerControlLayout? = null
    var ivLocalVoice: ImageView? = null
    var controlMenuView: ControlMenuView? = null
    var heartChart: Baby2PlusHeartChart? = null
    var rootView: View? = null
    var breathCover: ImageView? = null
    var showMenuBtn: AppCompatTextView? = null
    var cardPlayer: CardView? = null
    var backButton: ImageView? = null
    var btnMenuQuality: AppCompatTextView? = null
    var ivBack: ImageView? = null
    var controlOverlayView: ImageView? = null
    var dialog: Dialog? = null
    var ivShare: ImageView? = null
    var fullScreen: ImageView? = null
    var loadingDialog: Dialog? = null
    var fullScreenButton: ImageView? = null
    var musicBroad: ImageView? = null
    var lastHeartDataTime: Long = 0
    var btnSpeak: ImageView? = null
    var musicStopBroad: ImageView? = null
    var btnAllowSpeak: ImageView? = null
    var timerOverlay: RelativeLayout? = null
    var animationDrawable: AnimationDrawable? = null
    var ivHome: ImageView? = null
    var musicCheckText: TextView? = null
    var permissionLevel = 0
    var ivNext: ImageView? = null
    var btnRecord: ButtonM? = null
    var accountPermission = 0
    var floatWindow: ImageView? = null
    var actionButton: ButtonM? = null
    var allowSpeakEnabled = 0
    var floatWindowIcon: ImageView? = null
    var fmTipsText: TextView? = null
    var qualityLevel = 0
    var fmTipsText2: TextView? = null
    var latestVersion: String? = null
    var isMuted = false
    var activityLauncher: ActivityResultLauncher<Intent>? = null
    var firmwareState: String? = null
    var closeIcon: ImageView? = null
    var resolutionLabels: Array<String>? = null
    var firmwareUpdateDialog: FirmwareUpdateDialog? = null
    var hideIcon: ImageView? = null
    var camera: IOTCamera? = null
    var babyName: String? = null
    var animationImage: ImageView? = null
    var autoReloadButton: ButtonM? = null
    var popupView: BasePopupView? = null
    var deviceTitleView: ImageView? = null
    var awakeLayout: ConstraintLayout? = null
    var videoPath: String? = null
    var deviceStatusIcon: ImageView? = null
    var autoReloadLayout: ConstraintLayout? = null
    var handler: Handler? = null
    var ivBackVideo: ImageView? = null
    var deviceNameText: TextView? = null
    var isPlaying = false
    var timerText: TextView? = null
    var hasNewFirmware = false
    var musicEnabled = 0
    var modeText: TextView? = null
    var isPause = false
    var landscapeTimerText: TextView? = null
    /**
     * Resolution labels are ordered from highest to lowest.
     */
    val qualityLabels: IntArray = intArrayOf(
        R.string.baby_monitor_resolution_4k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )
    var firmwareVersion: String = ""
    var musicState = 1
    var babyAge: String = ""
    val playTimer = TencentTimer()
    var autoPlay = true
    var isShowController = true
    /**
     * This list is synchronized because it is reached from callbacks as well as UI code.
     */
    val pendingMessages: MutableList<String> = Collections.synchronizedList(ArrayList())
    val heartTimer = TencentTimer()
    var autoTimerCount = -1
    var lastTickTime: String = ""
    val controlLayoutHelper = BackgroundImageHelper()
    var networkInfo: String = ""
    var signalLevel = 4

    val onCloseAction: () -> Unit = { onClose() }

    val onDismissAction: () -> Unit = { onDismiss() }

    // Album and setting entries react to the multi-click listener's click count
    val clickListener = object : ClickUtils.OnMultiClickListener(10) {
        override fun onBeforeTriggerClick(v: View, count: Int) {
            if (v.id == R.id.rl_picture) {
                // Account type 1 is refused with a toast before the click count is looked at.
                if (getAccountType() == 1) {
                    ToastUtil.show(context, resources.getString(R.string.share_accout_no_permission))
                    return
                }
                // Only the first click of a multi-click sequence opens the album. onTriggerClick
                // does nothing, so reaching the trigger count of 10 has no effect.
                if (1 == count) {
                    // Recording and talking are stopped before leaving for the album.
                    updateRecordState(false)
                    updateTalkState(false)
                    val bundle = Bundle()
                    bundle.putString("deviceId", camera?.deviceId)
                    bundle.putInt("permissionStatus", getPermissionStatus())
                    bundle.putInt("collect", getCollectState())
                    bundle.putInt("deviceType", 31)
                    bundle.putString("flag", "baby2-tencent")
                    ActivityNavigator.startActivity(context, BabyAlbumActivity::class.java, bundle)
                }
            } else if (v.id == R.id.rl_setting) {
                // Any permission status other than 0 blocks settings without feedback.
                if (getPermissionStatus() != 0) {
                    return
                }
                if (context == null) {
                    return
                }
                if (1 == count) {
                    // Without device data, the data is requested and this click ends. The user has
                    // to tap again once it has arrived.
                    if (Baby2PlusApp.getDeviceData() == null) {
                        requestDeviceData()
                        return
                    }
                    if (isCameraConnected()) {
                        // Settings are opened only if they are not already opening, which avoids a
                        // second launch.
                        if (!isSettingOpening()) {
                            openSetting()
                        }
                    } else {
                        ToastUtil.showCenter(context, getString(R.string.camera_connet))
                    }
                }
            }
        }

        override fun onTriggerClick(v: View) {
        }
    }

    val onMenuItemClick: (Int) -> Unit = { position -> onMenuItemClicked(position) }

    val handlerCallback = Handler.Callback { message -> handleMessage(message) }

    /**
     * This runs for 5 seconds and ticks every second. CountDownTimer fires its first tick at
     * start, so the tips dialog appears at once. It is created only while dialog is null, and its
     * callback clears the field so a later run can show it again.
     */
    val countdownTimer = object : CountDownTimer(5000L, 1000L) {
        override fun onFinish() {
            dialog?.dismiss()
        }

        override fun onTick(millisUntilFinished: Long) {
            if (dialog == null) {
                dialog = CommonDialog.showWiFiStatusDialog(context) { dialog = null }
            }
        }
    }

    val deviceStatusCallback = object : TencentIOT.OnDeviceStatusCallback {
        override fun status(status: Int) {
            // Only 1004 is stored as a positive babyState and triggers onDeviceReady, which runs
            // directly on the callback's thread. 1003 is stored as -1003 and every other status as
            // -1004. Both of those refresh the UI on the main dispatcher.
            if (status != 1003) {
                if (status != 1004) {
                    camera?.babyState = -1004
                    lifecycleScope.launch(Dispatchers.Main) {
                        refreshDeviceStatus()
                    }
                } else {
                    camera?.babyState = 1004
                    onDeviceReady()
                }
            } else {
                camera?.babyState = -1003
                lifecycleScope.launch(Dispatchers.Main) {
                    refreshDeviceStatus()
                }
            }
        }
    }

    val onCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, data: ByteArray?, length: Int) {}

        override fun commandRequest(id: String, requestCmd: String) {
            // Non-JSON commands are dropped. Saved commands are handled through handler message 5.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2PlusApp.saveCommand(requestCmd)
                handler?.sendEmptyMessage(5)
            }
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, length: Int) {
            if (data != null) {
                val msg = String(data, Charsets.UTF_8)
                // A plain substring match decides whether to parse. A "YSGN" value of "1" enables
                // privacy mode and anything else disables it.
                if (msg.contains("YSGN")) {
                    updatePrivacyMode("1" == JSONObject(msg).getString("YSGN"))
                }
            }
        }

        override fun onInfoSEI(info: String?) {
            if (info != null && info.length != 0) {
                try {
                    val json = JSONObject(info)
                    // The key is matched exactly as spelled. Any value other than "1" turns
                    // privacy mode off.
                    if (json.has("privete")) {
                        updatePrivacyMode(json.getString("privete") == "1")
                    }
                    if (json.has("breath")) {
                        val breath: CharSequence? = json.getString("breath")
                        if (breath != null && breath.length != 0) {
                            val message = Message()
                            message.what = 6
                            // The breath value must parse as an integer. It is carried in arg1 of
                            // message 6.
                            message.arg1 = json.getString("breath").toInt()
                            handler?.sendMessage(message)
                        }
                    }
                    // Both "hum" and "tmp" must be present. The whole payload, not just these
                    // keys, is parsed into DeviceMsg for message 8.
                    if (json.has("hum") && json.has("tmp")) {
                        val message = Message()
                        message.what = 8
                        message.obj = Gson().fromJson(info, DeviceMsg::class.java)
                        handler?.sendMessage(message)
                    }
                    // The music info is saved before the refresh is queued on the main dispatcher,
                    // so the refresh can read it.
                    if (json.has("REQUEST_CMD") && json.getString("REQUEST_CMD") == "GET_MP3_PLAYINFO") {
                        Baby2PlusApp.saveCommand(info)
                        lifecycleScope.launch(Dispatchers.Main) {
                            refreshMusicInfo()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun checkFirmwareVersion() {
        val url = UrlBuilder.getUrl("ota/ota/app/getNewVersion", 0)
        val utils = OkHttp3Utils.getInstance()
        val camera = this.camera
        // With no camera, the firmware query falls back to device type 31, the same type the album
        // is opened with.
        utils.post(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera?.deviceType ?: 31)),
            object : JsonCallback<FirmwareVersionBean>() {
                // A failed request is ignored, so no update is announced and hasNewFirmware stays
                // unchanged.
                override fun onFailure(call: Call, e: IOException) {
                }

                override fun onSuccess(bean: FirmwareVersionBean?) {
                    if (bean != null) {
                        if (Baby2PlusApp.getDeviceData() != null && bean.is_success == 1) {
                            val data = bean.data
                            // Without a ".zip" name, firmwareVersion keeps whatever value it held
                            // before. The check also keeps indexOf(".zip") from returning -1 in
                            // the substring below. Example: "fw.215.zip" gives "215".
                            if (data.contains(".zip")) {
                                // Version number sits between the first '.' and ".zip"
                                firmwareVersion = data.substring(data.indexOf(".") + 1, data.indexOf(".zip"))
                            }
                            // Device data was checked for null just above and is read again here.
                            val deviceData = Baby2PlusApp.getDeviceData()!!
                            var ver = deviceData.VER
                            // Only the text after the first "/" is kept. Example: "a/210" becomes
                            // "210".
                            if (ver.contains("/")) {
                                ver = ver.substringAfter("/")
                            }
                            // Both versions are compared as integers, so "215" counts as newer
                            // than "98", which a string comparison would not give. An empty value
                            // on either side means no update is offered.
                            if (!TextUtils.isEmpty(firmwareVersion)
                                && !TextUtils.isEmpty(ver)
                                && firmwareVersion.toInt() > ver.toInt()
                            ) {
                                // The device is told the new version, and hasNewFirmware records
                                // that one exists.
                                sendCommand("CHECK_UPDATE,$firmwareVersion")
                                hasNewFirmware = true
                            }
                        }
                    }
                }
            })
    }

    private fun saveFirmwareVersion(version: String?) {
        val spUtils = SPUtils.getInstance("BABY2")
        // The key is per device id. If camera is null, the key ends in "null".
        spUtils.put("BABY2_VER_" + camera?.deviceId, version)
    }

    private fun startHeartTimer() {
        heartTimer.start(0L, 1000L) { onHeartTimerTick() }
    }
}
