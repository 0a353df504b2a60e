package com.bridarex.baby2new.fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ClickUtils
import com.google.gson.Gson
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.baselib.view.MarqueeTextView
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.activity.BabyAlbumActivity
import com.bridarex.device.util.AudioPlayer
import com.bridarex.device.util.BabyType
import com.bridarex.device.widget.ControlMenuView
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.data.DeviceMsg
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog.DeviceController
import app.dialog.NoticeDialog
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.g_2
import kotlinx.coroutines.launch
import launcher.ActivityLauncher
import org.json.JSONObject
import org.libpag.PAGImageView

class Baby2NewDeviceFragment : BaseDialogFragment(), View.OnClickListener, DeviceController.ControlListener,
    NoticeDialog.DeviceListener, TencentMonitor.OnSurfaceRenderListener {
    private var deviceState: TextView? = null
    private var permissionStatus = 0
    private var deviceStateSub: TextView? = null
    private var modeCard: CardView? = null
    private var settingText: TextView? = null
    private var collectEnabled = 0
    private var fmParlorLayout: LinearLayout? = null
    private var currentMusic: TextView? = null
    private var babyGuardLoadView: AppCompatImageView? = null
    private var checkReasonView: TextView? = null
    private var bannerCard: CardView? = null
    private var imageSnapshot: AppCompatImageView? = null
    private var playbackSetting: TextView? = null
    private var cardHumidity: CardView? = null
    private var babyGuardImage: PAGImageView? = null
    private var textShare: TextView? = null
    private var cardMomentGuide: CardView? = null
    private var babyGuardState: TextView? = null
    private var aiFeatureText: MarqueeTextView? = null
    private var babyGuardCard: CardView? = null
    private var babyGuardTextTop: TextView? = null
    private var aiModeIcon: AppCompatImageView? = null
    private var loadingView: View? = null
    private var babyType: BabyType? = null
    private var cardBottom: CardView? = null
    private var firmwareDialog: DeviceController? = null
    private var babyAgeDesc: String? = null
    private var aiModeTitle: TextView? = null
    private var isDestroyed = false
    private var offlineTextView: TextView? = null
    private var deviceId: String? = null
    private var musicCheck: TextView? = null
    private var layoutFullscreenBottom: ConstraintLayout? = null
    private var nameText: TextView? = null
    private var fullscreenTopBar: RelativeLayout? = null
    private var fullNameView: TextView? = null
    private var controlLayout: LinearLayout? = null
    private var wifiSize: TextView? = null
    private var scrollView: ScrollView? = null
    private var layoutPortraitControl: RelativeLayout? = null
    private var firmwareFlag: String? = null
    private var coroutineJob: g_2? = null
    private var fmButtonLayout: RelativeLayout? = null
    private var progressLayout: LinearLayout? = null
    private var statusLayout: RelativeLayout? = null
    private var progressView: CricleProgressBarTextView? = null
    private var bottomLayout: RelativeLayout? = null
    private var bottomBarLayout: RelativeLayout? = null
    private var retryTimes = 0
    private var videoContainer: ConstraintLayout? = null
    private var controlView: ControlView? = null
    private var menuLayout: ConstraintLayout? = null
    private var monitor: TencentMonitor? = null
    private var drawerLayout: VerticalDrawerControlLayout? = null
    private var temperatureText: TextView? = null
    private var controlMenu: ControlMenuView? = null
    private var batteryText: TextView? = null
    private var actionButton: AppCompatImageView? = null
    private var resetButton: AppCompatTextView? = null
    private var controlIcon: AppCompatImageView? = null
    private var fenceButton: AppCompatTextView? = null
    private var modeIcon: AppCompatImageView? = null
    private var loadingDialog: Dialog? = null
    private var rootView: View? = null
    private var musicIcon: AppCompatImageView? = null
    private var formatDialog: Dialog? = null
    private var sleepCard: CardView? = null
    private var floatWindowButton: AppCompatImageView? = null
    private var sdCardDialog: Dialog? = null
    private var imageFullBack: AppCompatImageView? = null
    private var bgImage: ImageView? = null
    private var closeImage: AppCompatImageView? = null
    private var bottomBar: RelativeLayout? = null
    private var animation: AnimationDrawable? = null
    private var fullscreenVoiceButton: AppCompatImageView? = null
    private var recordTime: TextView? = null
    private var progressCount = 0
    private var fullScreenButton: AppCompatImageView? = null
    private var buttonVideoScale: ButtonM? = null
    private var speakEnabled = 0
    private var imageVideo: ImageView? = null
    private var buttonNext: ButtonM? = null
    private var shareRole = 0
    private var captureImage: ImageView? = null
    private var statusView: TextView? = null
    private var playMode = 0
    private var voiceButton: ImageView? = null
    private var batteryTextLarge: TextView? = null
    private var firmwareVersion: String? = null
    private var imageMic: ImageView? = null
    private var isFullscreen = false
    private var overlayPermissionLauncher: ActivityLauncher<Intent>? = null
    private var fmParlorCheck: AppCompatImageView? = null
    private var deviceName: String? = null
    private var optionItems: Array<String>? = null
    private var noticeDialog: NoticeDialog? = null
    private var camera: IOTCamera? = null
    private var versionName: String? = null
    private var confirmButton: ButtonM? = null
    private var guidePopup: BasePopupView? = null
    private var loadingLayout: ConstraintLayout? = null
    private var musicName: String? = null
    private var backButton: ImageView? = null
    private var clPreview: ConstraintLayout? = null
    private var handler: Handler? = null
    private var bottomView: AppCompatImageView? = null
    private var fullscreenImage: ImageView? = null
    private var isRecording = false
    private var fullscreenContainer: AppCompatImageView? = null
    private var isWaiting = false
    private var sdCardState = 0
    private var sdStateIcon: ImageView? = null
    private var dialogShowing = false
    private var babyGuardText: TextView? = null
    private var noPictureImage: AppCompatImageView? = null
    private var micEnabled = false
    private var babyGuardTitle: TextView? = null
    private var textFullRecordTime: TextView? = null
    private var isMuted = false
    private var humidityText: TextView? = null
    private var isMonitoring = false
    private var headerLayout: RelativeLayout? = null
    /**
     * The order matters, because resolutionIndex selects from this array. For example, index 1
     * gives the 1080 label.
     */
    private val resolutionNames = intArrayOf(
        R.string.baby_monitor_resolution_3k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )
    private var recordPath: String = ""
    /**
     * Index 1 picks the second entry of resolutionNames, the 1080 label.
     */
    private var resolutionIndex = 1
    private var babyAge: String = ""
    private val timer: TencentTimer = TencentTimer()
    private var isControlVisible = true
    private var autoPlay = true
    /**
     * Single calls on this list are synchronized. Iterating over it still needs a lock on the list
     * itself.
     */
    private val imageUris: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val progressTimer: TencentTimer = TencentTimer()
    private var currentStep = -1
    private var snapshotPath: String = ""
    private val audioQueue: AudioPlayer = AudioPlayer()
    private var lastCommand: String = ""
    private var connectRetryCount = 4
    private val onRetryAction: () -> Unit = { openHappyMusic() }
    private val onDismissAction: () -> Unit = { playLullaby() }

    /**
     * The threshold is 10 clicks, but onTriggerClick is empty. All the work happens in
     * onBeforeTriggerClick, keyed on the running count.
     */
    private val multiClickListener = object : ClickUtils.OnMultiClickListener(10) {
        override fun onBeforeTriggerClick(v: View, count: Int) {
            if (v.id == R.id.rl_picture) {
                // This check comes before the count test, so every click in a series shows the
                // no-permission toast.
                if (getCameraIndex() == 1) {
                    ToastUtil.showDefault(context, resources.getString(R.string.share_accout_no_permission))
                    return
                }
                // Only the first click of a series opens the album
                if (1 == count) {
                    // The drawer is closed and local voice is turned off before the album activity
                    // takes over.
                    onDrawerStateChanged(false)
                    applyLocalVoice(false)
                    val bundle = Bundle()
                    bundle.putString("deviceId", camera?.deviceId)
                    bundle.putInt("permissionStatus", getViewMode())
                    bundle.putInt("collect", getFenceState())
                    bundle.putInt("deviceType", 30)
                    bundle.putString("flag", "baby2new-tencent")
                    ActivityNavigator.start(context, BabyAlbumActivity::class.java, bundle)
                }
            } else if (v.id == R.id.rl_setting) {
                // Settings open only when the view mode is 0. Any other mode ignores the click
                // silently.
                if (getViewMode() != 0) {
                    return
                }
                if (context == null) {
                    return
                }
                if (1 == count) {
                    // With no cached device info, a state sync is started instead of opening
                    // settings. The user has to click again afterwards.
                    if (Baby2NewApp.getDeviceInfo() == null) {
                        syncDeviceState()
                        return
                    }
                    // When controls are disabled, a tip is shown. When they are enabled but busy,
                    // the click is ignored with no feedback.
                    if (isControlEnabled()) {
                        if (!isBusy()) {
                            openSettings()
                        }
                    } else {
                        ToastUtil.showDefault(context, getString(R.string.camera_connet))
                    }
                }
            }
        }

        override fun onTriggerClick(v: View) {
        }
    }

    private val onDirectionClick: (Int) -> Unit = { sendDirectionCommand(it) }
    /**
     * All handler messages, such as 2, 5, 6 and 8, are routed through dispatchMessage.
     */
    private val handlerCallback = Handler.Callback { dispatchMessage(it) }

    /**
     * Runs for 5 s with 1 s ticks. The null check means a single tip dialog survives every tick.
     * Cancelling that dialog stops the timer, and finishing dismisses it.
     */
    private val countDownTimer = object : CountDownTimer(5000L, 1000L) {
        override fun onFinish() {
            loadingDialog?.dismiss()
        }

        override fun onTick(millisUntilFinished: Long) {
            if (loadingDialog == null) {
                loadingDialog = CommonDialog.showWiFiStatusDialog(context) { cancel() }
            }
        }
    }

    /**
     * Device status codes are stored on the camera as babyState: 1003 becomes -1003, 1004 stays
     * 1004, and any other code becomes -1004. The view is then refreshed from that stored value.
     */
    private val deviceStatusCallback = object : TencentIOT.OnDeviceStatusCallback {
        override fun status(status: Int) {
            when (status) {
                1003 -> {
                    camera?.setBabyState(-1003)
                    lifecycleScope.launch(Dispatchers.Main) { onBabyStateChanged() }
                }
                1004 -> {
                    camera?.setBabyState(1004)
                    onBabyStateChanged()
                }
                else -> {
                    camera?.setBabyState(-1004)
                    lifecycleScope.launch(Dispatchers.Main) { onBabyStateChanged() }
                }
            }
        }
    }

    private val onCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, data: ByteArray?, length: Int) {
        }

        // Only JSON requests are saved. Anything else is dropped without posting message 5.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2NewApp.saveCommand(requestCmd)
                handler?.sendEmptyMessage(5)
            }
        }

        // Bytes are decoded with the platform default charset. A YSGN value of "1" switches the
        // drawer state on, and any other value switches it off.
        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, length: Int) {
            if (data != null) {
                val content = String(data)
                if (content.contains("YSGN")) {
                    onDrawerToggled("1" == JSONObject(content).getString("YSGN"))
                }
            }
        }

        // Each key check below is an independent substring test, so one payload can post several
        // messages. Any parse failure is caught and printed, and never reaches the caller.
        override fun onInfoSEI(info: String?) {
            if (!info.isNullOrEmpty()) {
                try {
                    if (info.contains("privete")) {
                        val msg = Gson().fromJson(info, DeviceMsg::class.java)
                        onDrawerToggled(msg.privete == "1")
                    }
                    if (info.contains("state")) {
                        val msg = Gson().fromJson(info, DeviceMsg::class.java)
                        val message = Message()
                        val bundle = Bundle()
                        bundle.putString("state", msg.state)
                        bundle.putString("evt", msg.evt)
                        bundle.putString("faceinit", msg.faceinit)
                        // Message 6 carries only state, evt and faceinit, passed as strings in the
                        // bundle.
                        message.what = 6
                        message.data = bundle
                        handler?.sendMessage(message)
                    }
                    // Only a payload carrying both humidity and temperature is forwarded. Message
                    // 8 carries the whole parsed DeviceMsg in obj.
                    if (info.contains("hum") && info.contains("tmp")) {
                        val msg = Gson().fromJson(info, DeviceMsg::class.java)
                        val message = Message()
                        message.what = 8
                        message.obj = msg
                        handler?.sendMessage(message)
                    }
                    // This runs for every payload that reaches here. A non-JSON payload throws at
                    // this point, after the branches above have already posted their messages.
                    val json = JSONObject(info)
                    if (json.has("REQUEST_CMD") && json.getString("REQUEST_CMD") == "GET_MP3_PLAYINFO") {
                        Baby2NewApp.saveCommand(info)
                        // The command is saved first, and message 5 tells the handler to read it
                        // back.
                        lifecycleScope.launch(Dispatchers.Main) { handler?.sendEmptyMessage(5) }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    companion object {
        /**
         * babyAge may be null and is stored under the "babyAge" argument key.
         */
        fun newInstance(babyAge: String?): Baby2NewDeviceFragment {
            val fragment = Baby2NewDeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Message 2 is posted before the file is recorded in the media database. If the handler is
         * null, only the database save happens.
         */
        fun onMediaScanned(fragment: Baby2NewDeviceFragment, filePath: String, path: String?, uri: Uri?) {
            val message = Message()
            message.what = 2
            fragment.handler?.sendMessage(message)
            MediaFileDBUtils.notifyImageChanged(filePath)
        }
    }

    /**
     * Switches between fullscreen and portrait live layouts. Every view used here must already be
     * bound, or the non-null assertions throw.
     */
    private fun applyLiveMode(fullscreen: Boolean) {
        isFullscreen = fullscreen
        temperatureText!!.setVisibility(if (fullscreen) View.GONE else View.VISIBLE)
        batteryText!!.setVisibility(if (fullscreen) View.GONE else View.VISIBLE)
        statusView!!.setVisibility(if (fullscreen) View.VISIBLE else View.GONE)
        batteryTextLarge!!.setVisibility(if (fullscreen) View.VISIBLE else View.GONE)
        // The icons are refreshed before branching, so both layouts show the current voice and
        // mute state.
        updateVoiceIcon(autoPlay)
        updateSpeakIcon(isMuted)

        // The fullscreen branch returns early, so the portrait-only steps below never run in
        // fullscreen.
        if (fullscreen) {
            bottomBar!!.setVisibility(if (isMonitoring) View.VISIBLE else View.GONE)
            // While monitoring, the record button shows its disabled image.
            actionButton!!.setImageResource(if (isMonitoring) R.drawable.live_view_iv_record_disable else R.drawable.live_view_iv_record_enable)
            offlineTextView!!.setVisibility(View.GONE)
            wifiSize!!.setVisibility(View.INVISIBLE)
            statusLayout!!.setVisibility(View.GONE)
            bottomLayout!!.setVisibility(View.GONE)
            fullscreenTopBar!!.setVisibility(View.VISIBLE)
            layoutFullscreenBottom!!.setVisibility(View.VISIBLE)
            controlLayout!!.setVisibility(View.GONE)
            scrollView!!.setVisibility(View.GONE)
            drawerLayout!!.setVisibility(View.GONE)
            // In fullscreen, controlView is only ever made visible here and never hidden. It is
            // hidden by the portrait branch.
            if (permissionStatus == 0 || "0" == camera?.permissionControl) {
                controlView!!.setVisibility(View.VISIBLE)
            }
            return
        }

        offlineTextView!!.setVisibility(View.VISIBLE)
        wifiSize!!.setVisibility(View.VISIBLE)
        statusLayout!!.setVisibility(View.VISIBLE)
        bottomLayout!!.setVisibility(View.VISIBLE)
        fullscreenTopBar!!.setVisibility(View.GONE)
        layoutFullscreenBottom!!.setVisibility(View.GONE)
        controlLayout!!.setVisibility(View.VISIBLE)
        scrollView!!.setVisibility(View.VISIBLE)
        controlView!!.setVisibility(View.GONE)
        drawerLayout!!.setVisibility(View.VISIBLE)
        layoutPortraitControl!!.setVisibility(if (isMonitoring) View.VISIBLE else View.GONE)

        // A density of 0 makes Resources pick the drawable for the current configuration's
        // density.
        imageVideo!!.setImageDrawable(
            resources.getDrawableForDensity(
                if (isMonitoring) R.drawable.simcam_window_video_press else R.drawable.simcam_window_video_nonpress,
                0,
                null
            )
        )
    }

}
