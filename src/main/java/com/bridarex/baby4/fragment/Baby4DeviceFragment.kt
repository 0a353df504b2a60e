package com.bridarex.baby4.fragment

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
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import result.IntentResultContract
import com.blankj.utilcode.util.f_2
import com.blankj.utilcode.util.w_2
import com.google.gson.Gson
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby4.R
import com.bridarex.baby4.activity.Baby4SettingSleepActivity
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baby4.data.LightData
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.baselib.view.MarqueeTextView
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.activity.BabyAlbumActivity
import com.bridarex.device.util.BabyType
import com.bridarex.device.util.BackgroundImageHelper
import com.bridarex.device.widget.ControlMenuView
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.data.DeviceMsg
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import java.util.Collections
import org.json.JSONObject
import org.libpag.PAGImageView

class Baby4DeviceFragment : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.UpdateListener, FirmwareUpdateDialog.UpdateResultCallback, TencentMonitor.OnSurfaceRenderListener {

    companion object {
        /**
         * A null babyAge is stored as is under the "babyAge" key.
         */
        fun newInstance(babyAge: String?): Baby4DeviceFragment {
            val fragment = Baby4DeviceFragment()
            val args = Bundle()
            args.putString("babyAge", babyAge)
            fragment.arguments = args
            return fragment
        }
    }

    private var errorText: TextView? = null
    private var isLandscape: Boolean = false
    private var checkReasonText: TextView? = null
    private var leftTextView: TextView? = null
    private var permissionStatus: Int = 0
    private var batteryLevelText: TextView? = null
    private var controlLayout2: RelativeLayout? = null
    private var musicCheckText: TextView? = null
    private var pendingIndex: Int = 0
    private var elderlyMusicCheckText: TextView? = null
    private var sleepCard: CardView? = null
    private var helpText: TextView? = null
    private var cardFm: CardView? = null
    private var bottomBar: LinearLayout? = null
    private var alertTitleText: TextView? = null
    private var cardFmParlor: CardView? = null
    private var babyGuardLoadIcon: AppCompatImageView? = null
    private var deviceNameText: MarqueeTextView? = null
    private var cardElderlyFm: CardView? = null
    private var deviceStateIcon: AppCompatImageView? = null
    private var cameraIcon: AppCompatImageView? = null
    private var lullabyCard: CardView? = null
    private var babyGuardImage: PAGImageView? = null
    private var albumCard: CardView? = null
    private var fmParlorCheckIcon: AppCompatImageView? = null
    private var babyGuardTopText: TextView? = null
    private var alertTipsText: TextView? = null
    private var loadingLayout: LinearLayout? = null
    private var babyGuardTextView: TextView? = null
    private var deviceConnectStateText: TextView? = null
    private var momentCard: CardView? = null
    private var babyType: BabyType? = null
    private var deviceStateText: TextView? = null
    private var dividerView: View? = null
    private var deviceModel: String? = null
    private var deviceStateSubText: TextView? = null
    private var confirmDialog: AppUpdateDialog? = null
    private var batteryText2: TextView? = null
    private var hasPendingUpdate: Boolean = false
    private var deviceAlias: String? = null
    private var deviceNameLabel: TextView? = null
    private var mainResultLauncher: ActivityResultLauncher<Intent>? = null
    private var playLayout: RelativeLayout? = null
    private var babyStateLayout: ConstraintLayout? = null
    private var anchorLayout: RelativeLayout? = null
    private var controlLayout: RelativeLayout? = null
    private var isMasking: Boolean = false
    private var fullRecordLayout: RelativeLayout? = null
    private var bottomBarLayout: LinearLayout? = null
    private var isPrivacyMode: Boolean = false
    private var bottomLayout: RelativeLayout? = null
    private var scrollView: ScrollView? = null
    private var alarmCard: CardView? = null
    private var overlayLayout: RelativeLayout? = null
    private var currentCmd: String? = null
    private var batteryViewLand: TextView? = null
    private var contentLayout: ConstraintLayout? = null
    private var controlBar: LinearLayout? = null
    private var fullTemperature: TextView? = null
    private var bottomControlLayout: ConstraintLayout? = null
    private var progressView: CricleProgressBarTextView? = null
    private var monitorView: TencentMonitor? = null
    private var durationText: TextView? = null
    private var connectionState: Int = 0
    private var modeText: TextView? = null
    private var controlView: ControlView? = null
    private var backIcon: AppCompatImageView? = null
    private var fullscreenButton: AppCompatImageView? = null
    private var drawerLayout: VerticalDrawerControlLayout? = null
    private var job: kotlinx.coroutines.b1_2? = null
    private var fullFloatWindowButton: AppCompatImageView? = null
    private var controlMenu: ControlMenuView? = null
    private var rootView: View? = null
    private var controlButton: AppCompatImageView? = null
    private var faceCard: CardView? = null
    private var batteryIcon: AppCompatImageView? = null
    private var fenceMenuButton: AppCompatTextView? = null
    private var recordButton: AppCompatImageView? = null
    private var drawMaskIcon: AppCompatImageView? = null
    private var resetMenuButton: AppCompatTextView? = null
    private var voiceButtonFull: AppCompatImageView? = null
    private var coverImage: ImageView? = null
    private var countDownDialog: Dialog? = null
    private var speakButtonFull: AppCompatImageView? = null
    private var fmButtonLayout: RelativeLayout? = null
    private var loadingDialog: Dialog? = null
    private var faceButtonFull: AppCompatImageView? = null
    private var aiModeText: TextView? = null
    private var nightIcon: ImageView? = null
    private var qualityButton: ButtonM? = null
    private var loadingAnimation: AnimationDrawable? = null
    private var voiceButton: ImageView? = null
    private var videoScaleButton: ButtonM? = null
    private var babyVoicePermission: Int = 0
    private var lightIcon: ImageView? = null
    private var deviceNameView: TextView? = null
    private var shareStatus: Int = 0
    private var sleepIcon: AppCompatImageView? = null
    private var cameraNameView: TextView? = null
    private var collectStatus: Int = 0
    private var aiModeIcon: AppCompatImageView? = null
    private var is4KEnabled: Boolean = false
    private var accountRole: Int = 0
    private var deviceKey: String? = null
    private var scaleLabels: Array<String>? = null
    private var albumLauncher: ActivityResultLauncher<Intent>? = null
    private var camera: IOTCamera? = null
    private var cameraTag: String? = null
    private var controlButton2: ImageView? = null
    private var modeButton: ButtonM? = null
    private var firmwareDialog: FirmwareUpdateDialog? = null
    private var backButton2: ImageView? = null
    private var leftPanel: ConstraintLayout? = null
    private var deviceName: String? = null
    private var fullLightIcon: AppCompatImageView? = null
    private var controlLayout3: ConstraintLayout? = null
    private var popupView: BasePopupView? = null
    private var ivSpeakLegacy: ImageView? = null
    private var versionName: String? = null
    private var fullSnapshotButton: AppCompatImageView? = null
    private var isTalking: Boolean = false
    private var handler: Handler? = null
    private var backgroundImage: ImageView? = null
    private var audioOn: Boolean = false
    private var fullSpeakButton: AppCompatImageView? = null
    private var recording: Boolean = false
    private var batteryText: TextView? = null
    private var lightOn: Boolean = false
    private var connectRetryCount: Int = 0
    private var clockText: TextView? = null
    private var isFirmwareChecked: Boolean = false
    private var durationText2: TextView? = null
    /**
     * Order is 4K, 1080, 360, so index 0 is the 4K label.
     */
    private val resolutionLabels: IntArray = intArrayOf(
        R.string.baby_monitor_resolution_4k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )
    private var deviceUid: String = ""
    private var qualityIndex: Int = 1
    private var babyAge: String = ""
    private val connectTimer: TencentTimer = TencentTimer()
    private var autoPlay: Boolean = true
    private var soundEnabled: Boolean = true
    /**
     * Each single call is synchronized. Iterating still needs a manual lock on the list.
     */
    private val pendingCommands = Collections.synchronizedList(ArrayList<String>())
    private val autoTimer: TencentTimer = TencentTimer()
    /**
     * -1 keeps this count apart from any value counted up from 0.
     */
    private var autoTimerCount: Int = -1
    private var babyAge4: String = ""
    private val deviceController = BackgroundImageHelper()
    private var captureType: String = ""
    private val intentContract = IntentResultContract()
    private var highQuality: Boolean = true
    private var resolution: Int = 4

    /**
     * Shared lambda so the same instance can be passed and later removed.
     */
    private val onSuccessCallback: (() -> Unit) = { onMusicClick() }

    private val onFailureCallback: (() -> Unit) = { togglePlayback() }

    private val clickListener = object : f_2.c_2(10) {
        // Only a count of 1 opens a page. Other counts are ignored, apart from the
        // share-permission tip on rl_picture.
        override fun a(v: View, count: Int) {
            if (v.id == R.id.rl_picture) {
                // Shared accounts (shareStatus 1) get a tip instead of the album, whatever the
                // count.
                if (shareStatus == 1) {
                    showTip(0, R.string.share_accout_no_permission)
                    return
                }
                if (1 == count) {
                    // Talk and audio flags are cleared before leaving for the album.
                    isTalking = false
                    audioOn = false
                    val bundle = Bundle()
                    bundle.putString("deviceId", camera?.deviceId)
                    bundle.putInt("permissionStatus", permissionStatus)
                    bundle.putInt("collect", collectStatus)
                    bundle.putInt("deviceType", 30)
                    bundle.putString("flag", "baby4-tencent")
                    startPage(BabyAlbumActivity::class.java, bundle)
                }
            } else if (v.id == R.id.rl_setting) {
                // Settings need permissionStatus 0, an attached host activity and a count of 1.
                // Any miss returns silently.
                if (permissionStatus != 0) return
                if (hostActivity == null) return
                if (1 != count) return
                // With no account, streaming is stopped and nothing else happens.
                if (Baby4App.getAccount() == null) {
                    stopStreaming2()
                    return
                }
                if (isCameraConnected()) {
                    // The stream is reset only when checkRecordState returns false.
                    if (!checkRecordState()) {
                        resetStream()
                    }
                } else {
                    showTip(2, R.string.camera_connet)
                }
            }
        }

        override fun b(v: View) {
        }
    }

    /**
     * Forwards the control value unchanged to sendPtzCommand.
     */
    private val onControlCallback: ((Int) -> Unit) = {
        sendPtzCommand(it)
    }

    /**
     * Routes every handler message, including 5, 6 and 8 sent by the callbacks, through
     * handleUiMessage.
     */
    private val uiCallback = Handler.Callback { msg -> handleUiMessage(msg) }

    // Shows a dialog while counting down and dismisses it once the time is up
    private val countDownTimer: CountDownTimer = object : CountDownTimer(5000L, 1000L) {
        override fun onFinish() {
            countDownDialog?.dismiss()
        }

        override fun onTick(millisUntilFinished: Long) {
            // onTick fires about five times in a 5000 ms run at 1000 ms steps. This guard keeps it
            // to one dialog, and the dismiss lambda clears the field so a later run can show a new
            // one.
            if (countDownDialog != null) {
                return
            }
            countDownDialog = CommonDialog.showWiFiStatusDialog(hostActivity) { countDownDialog = null }
        }
    }

    private val deviceStatusCallback = object : TencentIOT.OnDeviceStatusCallback {
        // 1003 and 1005 both mean offline and store -1003. 1004 stores 1004. Any other code stores
        // -1004 and shows the disconnected view.
        override fun status(state: Int) {
            when (state) {
                1003, 1005 -> {
                    camera?.babyState = -1003
                    // UI work goes through lifecycleScope on Main, so it is dropped once the
                    // fragment's lifecycle is destroyed.
                    lifecycleScope.launch(Dispatchers.Main) { showDeviceOffline() }
                }
                1004 -> {
                    camera?.babyState = 1004
                    refreshDeviceState()
                }
                else -> {
                    camera?.babyState = -1004
                    lifecycleScope.launch(Dispatchers.Main) { showDeviceDisconnected() }
                }
            }
        }
    }

    private val onCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, data: ByteArray?, length: Int) {}

        // Matching is by substring on the raw text. A request mentioning 4K_Enable takes this
        // branch even if it also names an LED or location command.
        override fun commandRequest(id: String, requestCmd: String) {
            if (requestCmd.contains("4K_Enable")) {
                is4KEnabled = JSONObject(requestCmd).getInt("4K_Enable") == 1
            } else if (!requestCmd.contains("GET_PWM_LED") && !requestCmd.contains("SET_PWM_LED")) {
                if (requestCmd.contains("SET_BABY_LOC")) {
                    val status = JSONObject(requestCmd).getString("STATUS")
                    lifecycleScope.launch(Dispatchers.Main) { updateBabyLocation(status) }
                } else if (JsonUtil.isJsonString(requestCmd)) {
                    // The command JSON is stored before message 5 is sent, so it is already in
                    // place when that message is handled.
                    Baby4App.setCommandJson(requestCmd)
                    handler?.sendEmptyMessage(5)
                }
            } else {
                val data = Gson().fromJson(requestCmd, LightData::class.java)
                lifecycleScope.launch(Dispatchers.Main) { updateLightView(data) }
            }
        }

        // Bytes are decoded as UTF-8. Privacy mode is on only when YSGN is exactly the string "1".
        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, length: Int) {
            if (data != null) {
                val text = String(data, Charsets.UTF_8)
                if (text.contains("YSGN")) {
                    isPrivacyMode = "1" == JSONObject(text).getString("YSGN")
                }
            }
        }

        // A single payload can carry several keys, so each block below runs on its own substring
        // match. Any parse failure jumps to the catch and skips the remaining blocks, but state
        // set by earlier blocks stays.
        override fun onInfoSEI(info: String?) {
            if (info != null && info.length != 0) {
                try {
                    if (info.contains("masking")) {
                        val msg = Gson().fromJson(info, DeviceMsg::class.java)
                        isMasking = msg.masking == "1"
                        updateMaskView()
                    }
                    if (info.contains("4K_Enable")) {
                        val msg = Gson().fromJson(info, DeviceMsg::class.java)
                        is4KEnabled = msg.get4K_Enable() == 1
                        // The resolution view is refreshed only in portrait. In landscape only the
                        // flag changes.
                        if (!isLandscape) {
                            updateResolutionView()
                        }
                    }
                    if (info.contains("privete")) {
                        val msg = Gson().fromJson(info, DeviceMsg::class.java)
                        isPrivacyMode = msg.privete == "1"
                    }
                    // state, evt and faceinit go to the handler as message 6 in a Bundle rather
                    // than touching views from this callback.
                    if (info.contains("state")) {
                        val msg = Gson().fromJson(info, DeviceMsg::class.java)
                        val message = Message()
                        val bundle = Bundle()
                        bundle.putString("state", msg.state)
                        bundle.putString("evt", msg.evt)
                        bundle.putString("faceinit", msg.faceinit)
                        message.what = 6
                        message.data = bundle
                        handler?.sendMessage(message)
                    }
                    // Both hum and tmp must appear before the parsed DeviceMsg is sent as message
                    // 8.
                    if (info.contains("hum") && info.contains("tmp")) {
                        val msg = Gson().fromJson(info, DeviceMsg::class.java)
                        val message = Message()
                        message.what = 8
                        message.obj = msg
                        handler?.sendMessage(message)
                    }
                    // The whole payload is parsed again as plain JSON, so this block runs even
                    // when none of the keys above matched.
                    val jsonObject = JSONObject(info)
                    if (jsonObject.has("REQUEST_CMD") && jsonObject.getString("REQUEST_CMD") == "GET_MP3_PLAYINFO") {
                        Baby4App.setCommandJson(info)
                        lifecycleScope.launch(Dispatchers.Main) { updatePlayInfo() }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Compares serverVersion with the value w_2.d("BABY2") returns for "BABY2_VER_" plus the
     * device id. TextUtils.equals treats two nulls as equal. With no camera the key ends in
     * "null".
     */
    private fun isVersionChanged(serverVersion: String?): Boolean {
        val spUtils: w_2 = w_2.d("BABY2")
        return !TextUtils.equals(serverVersion, spUtils.h("BABY2_VER_" + camera?.deviceId))
    }

    private fun openSleepSettings() {
        startPage(Baby4SettingSleepActivity::class.java)
    }

    /**
     * A null bundle starts the page with no extras.
     */
    private fun startPage(cls: Class<*>, bundle: Bundle? = null) {
        ActivityNavigator.startActivity(hostActivity, cls, bundle)
    }

    /**
     * Must run while attached to an AppCompatActivity, otherwise the cast throws. The control
     * panel is hidden and the device handed to HappyMusicApp before the player and page start.
     */
    private fun openMusicPage(cls: Class<*>) {
        showControlPanel(false)
        val bundle = Bundle()
        bundle.putInt("permissionStatus", permissionStatus)
        HappyMusicApp.setDevice(Baby4App.getDeviceInfo(), camera)
        val appCompatActivity = activity as AppCompatActivity
        HappyMusicApp.startPlayer(appCompatActivity, camera?.originalUid)
        startPage(cls, bundle)
    }

}
