/*
 * Drives the live view of one camera. It binds a portrait and a landscape layout, starts and stops
 * the stream through TencentIOT, and turns the device's replies into view state. Replies and SEI
 * data arrive on TencentIOT callbacks, are stored in Baby2App.data, and are posted as numbered
 * messages to a main-looper Handler, whose companion handleMessage updates the views. Connection
 * changes arrive on deviceStatusCallback and restart or retry the preview. getContentView must run
 * first, because it creates the handler, binds every view and listener and reads the camera from
 * Baby2App; onResume and onHiddenChanged then pick the connecting, offline or preview path from
 * the camera's babyState. Per-account flags parsed from the camera's settings JSON gate each
 * control, and releaseLive, releaseResources and onDestroy undo the registrations and timers.
 */
package com.bridarex.baby2.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import audio.AudioState
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.config.AppConstants
import app.config.ServerConfig
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import app.permission.PermissionHelper
import app.reminder.BabyRefreshEvent
import app.reminder.KeyValueSlot
import app.reminder.TextHolder
import app.reminder.VibrateFlag
import com.app.hubert.guide.NewbieGuide
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.app.hubert.guide.model.RelativeGuide
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ClickUtils as DebounceClicks
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.TimeUtils
import com.bridarex.baby2.R
import com.bridarex.baby2.activity.Baby2FirmwareUpdateActivity
import com.bridarex.baby2.activity.Baby2PlayBackActivity
import com.bridarex.baby2.activity.Baby2SettingActivity
import com.bridarex.baby2.activity.Baby2SettingAloneActivity
import com.bridarex.baby2.activity.Baby2SettingParlorActivity
import com.bridarex.baby2.activity.Baby2SettingSleepActivity
import com.bridarex.baby2.activity.Baby2SleepBreathingActivity
import com.bridarex.baby2.activity.Baby2VirtualFenceActivity
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2.bean.UpdateContentBean
import com.bridarex.baby2.data.Baby2Data
import com.bridarex.baby2.data.Baby2MarvellousBean
import com.bridarex.baby2.widget.Baby2HeartChart
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.base.PushManager
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.device.activity.BabyAlbumActivity
import com.bridarex.baselib.util.AspectRatioUtils
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.DeviceSDUtils
import com.bridarex.baselib.util.DirectionCommandBuilder
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.SimThumbnailUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ViewAnimUtils
import com.bridarex.baselib.util.VitalRangeCheck
import com.bridarex.baselib.view.ButtonM
import com.bridarex.baselib.view.MarqueeTextView
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.decoding.floatWindow.FloatWindowReceiver
import com.bridarex.device.dialog.ResolutionDialog
import com.bridarex.device.dialog.ResolutionPopupHelper
import com.bridarex.device.tencent.BabyTencentAISettingDialog
import com.bridarex.device.util.AspectRatioLayouter
import com.bridarex.device.util.FmControlPanel
import com.bridarex.device.util.DeviceAccessUtils
import com.bridarex.device.util.DeviceStatusUtil
import com.bridarex.device.widget.ControlMenuView
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.device.widget.popupwindow.BabyCheckConnectPopupView
import com.bridarex.device.widget.popupwindow.BabyOfflineHelpPopupView
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.happy_music.activity.HappyMusicDetailActivity
import com.bridarex.happy_music.activity.HappyMusicPlayActivity
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.sleep_report.activity.SleepReportActivity
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.data.DeviceMsg
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import com.bridarex.vip.manager.VipStatusHelper
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.tencent.mmkv.MMKV
import display.DisplayModeHelper
import java.io.IOException
import java.util.Collections
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listener.DialogActionListener
import okhttp3.Call
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import selritro.SelriTroDialog

/**
 * 设备预览界面
 *
 * Device screen for a Baby2 unit. It handles clicks, AppUpdateDialog and FirmwareUpdateDialog
 * callbacks, and surface render events from TencentMonitor, and keeps the per-account permission
 * flags that gate each control.
 */
class Baby2DeviceFragment : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.UpdateListener,
    FirmwareUpdateDialog.UpdateResultCallback, TencentMonitor.OnSurfaceRenderListener {
        /**
         * Set from the settings JSON by handleSettings: 1 when its marvellous flag is non-zero.
         * loadMarvellousInfo skips its request while this is 1.
         */
        private var deviceMode = 0
        /**
         * 1 when the settings' music flag is non-zero. pauseMusic, the FM cards, the music check
         * row and openHappyMusic then refuse with the no-permission toast.
         */
        private var accountRole = 0
        /**
         * Non-zero blocks both talk buttons, bt_speak and btn_full_speak, with the authorization
         * toast.
         */
        private var allowSpeakPermission = 0
        /**
         * Passed to BabyAlbumActivity as "collect" when the picture card is tapped.
         */
        private var collectPermission = 0
        /**
         * Read from the camera in updateCameraInfo. When non-zero, setSoundEnabled keeps sound on
         * whatever is asked, and both voice buttons refuse.
         */
        private var babyVoicePermission = 0
        /**
         * Copied from camera.settings in updateCameraInfo. startLiveStream and updateWatchTime
         * parse it again, and openFloatWindow forwards it.
         */
        private var settingsJson: String? = null                     // 权限设置 JSON 原始数据
        private var currentKey: String = ""
    /**
     * 0 gives the full set of controls. Any other value hides some icons in updateCameraInfo and
     * blocks the settings, fence, AI mode and SD-format actions. The direction pad then works only
     * while the camera's permissionControl is "0".
     */
    private var permissionStatus = 0
    /**
     * Taken from Baby2App.camera in getContentView. Device ids, names and modes are read from it,
     * and its babyState picks the connecting, offline or preview path.
     */
    private var camera: IOTCamera? = null
    /**
     * Read by the icon and record-state helpers to choose between the landscape and the portrait
     * copy of each control. Set by the full_screen click and by applyFullScreen.
     */
    private var isFullScreen = false
    /**
     * Passed to every startStream call and to TencentIOT.setSound. It starts true.
     */
    private var soundEnabled = true
    /**
     * True from just before startRecord until the stop in toggleRecord, and reset at once if
     * startRecord fails. It blocks quality changes and the breathing-settings link.
     */
    private var isRecording = false
    private var recordTimerRunning = false
    /**
     * Toggled by speakEvent. stopTalk, stopPlayback and showSleepingState clear it.
     */
    private var isSpeaking = false
    private var autoTimerPaused = false
    // 当前画质（0=2K 1=1080 2=360）
    private var currentQuality = 1
    /**
     * Label ids indexed by currentQuality. setQuality writes the chosen label to both quality
     * buttons.
     */
    private val resolutionNames = intArrayOf(
        R.string.baby_monitor_resolution_2k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360,
    )
    /**
     * Built in getContentView: index 0 is the full-screen scale label and index 1 is "16:9".
     * setVideoScale indexes it by the stored VideoScale value.
     */
    private var modeNames: Array<String>? = null
    /**
     * Quality level compared in showConnectingTips; values up to 11 get the change-route link.
     * Sent to setCameraQuality as its decimal string, "4" by default.
     */
    internal var cameraQuality = 4

    // 直播监听+ 控制
    private var monitor: TencentMonitor? = null
    /**
     * Landscape direction pad. In full screen it is shown only when permissionStatus is 0 or
     * permissionControl is "0".
     */
    private var controlView: ControlView? = null
    /**
     * Portrait direction menu. It shares controlListener with controlView, so both send the same
     * commands.
     */
    private var controlMenuView: ControlMenuView? = null
    /**
     * Inflated once in getContentView and kept, so a later call reuses the same views.
     */
    private var rootView: View? = null

    // 竖屏
    private var titleText: TextView? = null
    private var cameraNameEchoText: TextView? = null
    private var layoutHeart: RelativeLayout? = null
    private var bottomRow: RelativeLayout? = null
    private var bottomLayout2: RelativeLayout? = null
    private var cardHeart: CardView? = null
    private var cardExtra: CardView? = null
    private var controlLayout: RelativeLayout? = null
    private var backIcon3: ImageView? = null
    private var backButton: ImageView? = null
    private var coverImage: ImageView? = null
    private var backIcon: ImageView? = null
    private var floatWindowButton: ImageView? = null
    private var albumIcon: ImageView? = null
    private var recordTimeText: TextView? = null
    private var speakButton: ImageView? = null
    private var albumIcon2: ImageView? = null
    private var bottomPanel: RelativeLayout? = null
    private var qualityChangeButton: ButtonM? = null
    private var pictureButton: ImageView? = null
    private var awakeLayout: ConstraintLayout? = null
    private var noPictureImage: ImageView? = null
    private var layoutBottom: ConstraintLayout? = null
    private var cameraIcon3: ImageView? = null
    private var monitorBackgroundImage: ImageView? = null
    private var sleepLayout: ConstraintLayout? = null
    private var deviceStateIcon: ImageView? = null
    private var deviceStateText: TextView? = null
    private var deviceStateTextSecondary: TextView? = null
    private var batteryIcon: ImageView? = null
    private var sleepCard: CardView? = null
    private var bottomCard: CardView? = null
    private var cardBottom: CardView? = null
    private var deleteIcon: ImageView? = null
    private var hintView2: TextView? = null
    /**
     * Spacer whose width updateCameraInfo and updateDeviceState set to 45dp or 20dp, depending on
     * permission and SD state.
     */
    private var breathIconView: View? = null
    private var controlsLayout: LinearLayout? = null
    private var scrollView: ScrollView? = null
    private var loadingLayout: LinearLayout? = null
    /**
     * Advanced by message 4 during loading; message 661 sets it to 100.
     */
    private var loadingProgressView: CricleProgressBarTextView? = null
    /**
     * Bound in getContentView rather than bindViews. retryConnect shows it, and message 661 or a
     * room reading hides it.
     */
    private var autoReloadLayout: ConstraintLayout? = null
    private var deviceConnectStateText: TextView? = null
    private var breathText: TextView? = null

    // 右边抽屉
    private var drawerLayout: VerticalDrawerControlLayout? = null
    private var ageText: AppCompatTextView? = null
    private var qualityText: AppCompatTextView? = null
    private var modeText: TextView? = null
    private var currentMusicText: TextView? = null
    private var hintView: TextView? = null
    private var aiModeText: TextView? = null
    private var marqueeText: MarqueeTextView? = null
    private var aiModeIcon: AppCompatImageView? = null
    private var cameraCard: CardView? = null
    private var bottomLeftControl: TextView? = null
    private var bottomRightControl: TextView? = null
    private var batteryText: TextView? = null
    private var statusText: TextView? = null
    private var breathStateTipsText: TextView? = null
    private var breathIcon: ImageView? = null
    private var breathCoverImage: ImageView? = null
    private var breathCountText: TextView? = null
    private var heartChart: Baby2HeartChart? = null
    private var breathStateText: TextView? = null
    private var unitText: TextView? = null
    /**
     * FM playing bar. Its visibility tells onInfoSeiUpdate and hideFmTips whether a track is being
     * shown.
     */
    internal var checkOnlineLayout: RelativeLayout? = null
    private var breathCardView: CardView? = null
    private var bottomBar: LinearLayout? = null
    private var fmParlorCheckView: AppCompatImageView? = null

    // 全屏
    private var fullFloatWindowButton: ImageView? = null
    private var bottomLayout: RelativeLayout? = null
    private var fullscreenBar: RelativeLayout? = null
    private var fullSnapshotButton: ImageView? = null
    private var fullRecordButton: ImageView? = null
    private var fullSpeakButton: ImageView? = null
    private var localVoiceButton: ImageView? = null
    private var qualityButton: ButtonM? = null
    private var scaleButton: ButtonM? = null
    private var fullRecordTimeText: TextView? = null
    private var fullRecordLayout: RelativeLayout? = null
    private var fullBackButton: ImageView? = null
    private var fullTemperatureText: TextView? = null
    private var fullHumidityText: TextView? = null

    /**
     * Holds the OTA notes from loadOtaContent, with each full-width bar turned into a line break.
     * It is used as the body of the update notice.
     */
    private var currentPlayId: String? = null
    /**
     * While this job is active, further speakEvent calls return at once. It stays active for about
     * one second after each toggle.
     */
    private var speakJob: Job? = null
    /**
     * Ticks every 40 ms during the loading progress started by setVideoRotation. stopRecordTimer
     * stops it.
     */
    private val pollTimer = TencentTimer()
    /**
     * Ticks once a second from startPolling into onAutoTimerTick. stopPolling stops it.
     */
    private val timer = TencentTimer()
    /**
     * Wi-Fi status dialog opened by countDownTimer's first tick and cleared by its onFinish.
     */
    private var loadingDialog: Dialog? = null
    private var handler: Handler? = null
    private var popupView: BasePopupView? = null
    /**
     * Offline help popup. The link in the offline text shows it, or dismisses it while it is
     * showing.
     */
    private var offlinePopup: BasePopupView? = null
    /**
     * Non-null blocks a second firmware dialog; showFirmwareDialog creates one only while this is
     * null.
     */
    private var firmwareDialog: FirmwareUpdateDialog? = null
    /**
     * Non-null blocks a second notice; showNoticeDialog creates one only while this is null.
     */
    private var noticeDialog: AppUpdateDialog? = null
    /**
     * SD-exception dialog, created once by applySdCardState while SD_STATE is "2" and
     * permissionStatus is 0.
     */
    private var confirmDialog: Dialog? = null
    /**
     * SD status dialog from applySdCardState. It is dismissed and set to null when the state
     * becomes normal.
     */
    private var sleepModeDialog: Dialog? = null
    /**
     * Looping moments animation shown in coverImage. stopLoadingAnimation stops it and drops it.
     */
    private var loadingAnimation: AnimationDrawable? = null
    /**
     * Registered only when overlay permission is missing at getContentView. The float-window
     * permission dialog launches the overlay settings with it, and its result calls
     * refreshDeviceState.
     */
    private var overlayPermissionLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Paths of the decrypted moment images. It is cleared before each load and by releaseLive, and
     * the decrypt callbacks append to it.
     */
    private val wonderfulMomentList: MutableList<String> =
        Collections.synchronizedList(mutableListOf<String>())
    /**
     * Bound to the drawer and the FM bar in bindViews. hideFmTips and releaseLive stop its
     * countdown.
     */
    private val fmPlayer = FmControlPanel()

    /**
     * Copied from the "babyAge" argument set by newInstance. showAiSettingDialog converts it to
     * months.
     */
    private var babyAge: String? = null
    /**
     * -1 marks the auto timer as off; render() sets it to 0 on each rendered frame.
     */
    private var autoTimerTicks = -1
    /** The link's id, "productId/deviceName". */
    private var deviceKey: String? = null
    private var viewMode = 4

    /**
     * FIRMWARE value of the last CHECK_UPDATE or CHECK_ONLINE reply. "1" with permissionStatus 0
     * shows the update tip.
     */
    private var babyAge3: String? = null
    /**
     * Part of the reported VER before "/". It is compared with the OTA package's version name.
     */
    private var firmwareVersion: String? = null
    /**
     * Set by checkFirmwareUpdate, so that path fetches the OTA notes once per fragment.
     */
    private var firmwareChecked = false
    /**
     * Set when loadOtaContent found notes but did not show them; exitFullScreen then tries again.
     * showNoticeDialog clears it.
     */
    private var isLoading = false
    private var deviceName = ""
    /**
     * Counter advanced once per loading tick by message 4. Its value is the progress shown.
     */
    private var monitorStatus = 0
    internal var deviceState = 0
    /**
     * Connection retries so far. retryConnect allows three before showing the slow-connection
     * tips, and message 661 resets it to 0.
     */
    private var retryCount = 0
    /**
     * Time of the last accepted breath sample. Samples within 3000 ms of it are dropped.
     */
    private var lastBreathTime: Long = 0
    /**
     * True while a loading progress runs. setVideoRotation returns early while it is set; message
     * 661 and stopPolling clear it.
     */
    private var isPendingCheckComplete = false
    private var isShowConnecting: Boolean = false
    /**
     * Set by retryConnect. While it or isShowConnecting is true, each rendered frame posts message
     * 661.
     */
    private var isReconnecting: Boolean = false
    /**
     * Set from the device's YSGN value. It blocks most controls through checkSleeping and keeps
     * releaseLive from calling stopPlayback.
     */
    private var isSleeping: Boolean = false
    /**
     * Name of the track shown in the FM bar. onInfoSeiUpdate compares it with mp3_name so the same
     * track is not redrawn while the bar is visible.
     */
    internal var musicName: String = ""
    /**
     * Path of the current recording. A stop hands it to MediaFileDBUtils, and a failed start or
     * stop deletes the file.
     */
    private var recordFilePath: String = ""
    /**
     * Either "picture" or "videoRecord". It is set before the storage permission request so the
     * result handler knows which capture to run.
     */
    private var captureMode = ""
    /**
     * showAiSettingDialog shows nothing while this is true.
     */
    private var aiSettingShown = false
    /**
     * While true, the drawer's drag progress is ignored.
     */
    private var isDragLocked = false
    /**
     * True while the drawer is closed. The drawer's drag progress and setDrawMeunOpen set it. The
     * reset and fence menu items do nothing while it is true.
     */
    private var autoPlay = true

    /** Debounced taps of the picture card and the settings row go to onClick. */
    private val clickGuard = object : DebounceClicks.OnDebouncingClickListener() {
        override fun onDebouncingClick(v: View) {
            this@Baby2DeviceFragment.onClick(v)
        }
    }

    /** Every message of handler goes to the companion's handleMessage. */
    private val callback = Handler.Callback { msg -> handleMessage(this, msg) }

    /** A weak Wi-Fi signal shows the Wi-Fi status prompt for five seconds. */
    private val countDownTimer = object : CountDownTimer(5000L, 1000L) {
        // Dismisses the dialog and clears the field, so the next weak-signal countdown can open a
        // fresh one.
        override fun onFinish() {
            loadingDialog?.dismiss()
            loadingDialog = null
        }

        override fun onTick(millisUntilFinished: Long) {
            // Only the first tick opens the dialog; the null check keeps later ticks from stacking
            // copies.
            if (loadingDialog == null) {
                loadingDialog = CommonDialog.showWiFiStatusDialog(context!!, WifiStatusDialogListener(this@Baby2DeviceFragment))
            }
        }
    }

    /** The portrait drawer and the landscape pad steer the camera: 0 up, 1 left, 2 right, 3 down. */
    private val controlListener: (Int) -> Unit = { direction -> sendDirectionCommand(this, direction) }

    /** The device's FM player starts and stops. */
    private val onLiveStart: () -> Unit = { showMusicPlaying() }
    private val onLiveStop: () -> Unit = { hideFmTips() }

    /** 1004: the link is up; 1003: gone; anything else: it failed and is tried again. */
    private val deviceStatusCallback = object : TencentIOT.OnDeviceStatusCallback {
        override fun status(status: Int) {
            when (status) {
                TencentIOT.CONNECTED -> {
                    // A positive babyState makes hasBabyState true, which most controls check.
                    // statusRefresh then restarts the preview on the main thread.
                    camera?.setBabyState(1004)
                    lifecycleScope.launch(Dispatchers.Main) { statusRefresh(this@Baby2DeviceFragment) }
                }
                // -1003 makes onResume and onHiddenChanged choose showStateConnecting.
                TencentIOT.DISCONNECTED -> camera?.setBabyState(-1003)
                else -> {
                    // -1004 is not positive, so controls treat the device as offline while
                    // statusRetry runs retryConnect.
                    camera?.setBabyState(-1004)
                    lifecycleScope.launch(Dispatchers.Main) { statusRetry(this@Baby2DeviceFragment) }
                }
            }
        }
    }

    /** The camera's replies keep its state (message 5), its SEI the room and breath (8, 6) and the player. */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(deviceId: String, jsonDict: String) {
            // Non-JSON replies are dropped. A stored reply is picked up by message 5, which runs
            // updateDeviceState on the main looper. Replies that mention mp3_state also refresh
            // the FM bar.
            if (JsonUtil.isJsonString(jsonDict)) {
                Baby2App.updateDeviceData(jsonDict)
                handler?.sendEmptyMessage(5)
                if (jsonDict.contains("mp3_state")) {
                    lifecycleScope.launch(Dispatchers.Main) { onInfoSeiUpdate(this@Baby2DeviceFragment) }
                }
            }
        }

        override fun onInfoSEI(seiInfo: String?) {
            if (seiInfo.isNullOrEmpty()) return
            try {
                // Parsed once for both messages. A parse failure lands in the catch and sends
                // nothing.
                val msg = Gson().fromJson(seiInfo, DeviceMsg::class.java)
                // Both keys must be present for the room values. Message 8 carries the whole
                // DeviceMsg in obj.
                if (seiInfo.contains("hum") && seiInfo.contains("tmp")) {
                    handler?.sendMessage(Message.obtain(handler, MSG_DEVICE_INFO_UPDATED, msg))
                }
                if (seiInfo.contains("breath")) {
                    // msg.breath is converted with toInt into arg1. A non-numeric value throws
                    // into the catch below.
                    handler?.sendMessage(Message.obtain(handler, 6, msg.breath.toInt(), 0))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onDeviceMsgArrived(dev_id: String?, buffer: ByteArray?, len: Int) {
            if (buffer == null) return
            // len is clamped to the buffer size, so a larger count never reads past the array.
            val text = String(buffer, 0, len.coerceAtMost(buffer.size), Charsets.UTF_8)
            if (text.contains("YSGN")) {
                // Only a YSGN of "1" means sleeping; any other value wakes the view. The state
                // change runs on the main thread.
                val sleeping = "1" == JSONObject(text).optString("YSGN")
                lifecycleScope.launch(Dispatchers.Main) { setSleepViewState(sleeping) }
            }
        }

        override fun avDataRecvHandle(dev_id: String?, data_type: ByteArray?, len: Int) {}
    }

    /*=================================  权限  =========================================*/
    private fun handleSettings(settings: String?) {
        // Maps each flag of the settings JSON to 0 or 1, with any non-zero value becoming 1. Null
        // or empty settings clear all four flags. It is called only from updateCameraInfo when
        // permissionStatus is non-zero, so other accounts keep the zero defaults.
        if (!TextUtils.isEmpty(settings)) {
            val gson = Gson()
            val setPermissionBean = gson.fromJson<SetPermissionBean>(
                settings,
                SetPermissionBean::class.java
            )
            accountRole = if (setPermissionBean.getMusic() != 0) 1 else 0
            deviceMode = if (setPermissionBean.getMarvellous() != 0) 1 else 0
            allowSpeakPermission = if (setPermissionBean.getAllowSpeak() != 0) 1 else 0
            collectPermission = if (setPermissionBean.getCollect() != 0) 1 else 0
        } else {
            // JSON 为空
            accountRole = 0
            deviceMode = 0
            allowSpeakPermission = 0
            collectPermission = 0
        }
    }

    /*===========================  直播相关  ======================*/
    private fun updateCameraInfo() {
        // Copies identity and permissions from the camera into the fragment and sets up both
        // titles. bindViews must have run first, because the views are dereferenced with !!. The
        // deviceKey stored here is the key later passed to startSpeech, stopSpeech and
        // stopService.
        var babyAgeNumber = Baby2App.productId
        // An empty app-wide product id falls back to the camera's own product id and device name,
        // joined by "/".
        if (babyAgeNumber.length == 0) {
            babyAgeNumber = camera?.productId + "/" + camera?.deviceName
        }
        this.deviceKey = babyAgeNumber
        this.permissionStatus = camera?.permissionStatus ?: 0
        this.babyVoicePermission = camera?.babyVoicePermission ?: 0
        // 执行-设置标题
        val n = camera?.name ?: getString(R.string.baby_monitor2)
        titleText!!.text = n
        cameraNameEchoText!!.text = n
        settingsJson = camera?.settings
        // 启用滚动
        titleText!!.isSingleLine = true
        titleText!!.isSelected = true
        cameraNameEchoText!!.isSingleLine = true
        cameraNameEchoText!!.isSelected = true

        // 权限
        drawerLayout!!.permissionStatus = this.permissionStatus == 0 || TextUtils.equals("0", camera?.permissionControl)
        // With a non-zero permission, the settings hint and the battery icon go, and the 45dp
        // spacer takes their place.
        if (this.permissionStatus != 0) {
            // 启用部分权限控制
            hintView2!!.visibility = View.GONE
            batteryIcon!!.visibility = View.GONE
            breathIconView!!.visibility = View.VISIBLE
            // 设置宽度
            val lp = breathIconView!!.layoutParams as RelativeLayout.LayoutParams
            lp.width = getResources().getDimensionPixelSize(R.dimen.dp_45)
            breathIconView!!.layoutParams = lp

            // The playback entry shows only when permissionReview is "0".
            modeText!!.visibility =
                if (!TextUtils.equals("0", camera?.permissionReview)) View.GONE else View.VISIBLE
            // Any permissionControl other than "0" removes the landscape direction pad.
            if (!TextUtils.equals("0", camera?.permissionControl)) {
                controlView!!.visibility = View.GONE
            }
            // The per-feature flags are parsed only on this restricted path.
            handleSettings(settingsJson)
        } else {
            // 延迟 500ms 更新各图标的可见性
            hintView2?.postDelayed({ hintView2?.visibility = View.VISIBLE }, 500)
            batteryIcon?.postDelayed({
                // In elderly mode the battery icon stays gone after the delay.
                batteryIcon?.visibility = if (DisplayModeHelper.isElderlyMode()) View.GONE else View.VISIBLE
            }, 500)
            breathIconView?.postDelayed({ breathIconView?.visibility = View.GONE }, 500)
        }

        // Missing arguments return here and leave babyAge unchanged.
        val bundle = getArguments()
        if (bundle == null) {
            return
        }
        this.babyAge = bundle.getString("babyAge")
    }

    /**
     * Toggles two-way talk. The job check and the one-second delay at its end make taps within a
     * second of the last toggle do nothing. Turning talk on starts speech on deviceKey and reports
     * an "intercom" access; turning it off stops speech. Either way the talk icon follows the new
     * state.
     */
    private fun speakEvent() {
        val job = speakJob
        if (job != null && job.isActive) {
            return
        }
        speakJob = lifecycleScope.launch(Dispatchers.Main) {
            isSpeaking = !isSpeaking
            if (isSpeaking) {
                activity?.let {
                    TencentIOT.getInstance().startSpeech(it, deviceKey ?: "", 0)
                }
                requestDeviceAccess("intercom")
            } else {
                TencentIOT.getInstance().stopSpeech(deviceKey ?: "")
            }
            updateSpeakIcon(isSpeaking)
            // 1 秒内不重复触发
            delay(1.toDuration(DurationUnit.SECONDS))
            cancel()
        }
    }

    /**
     * Sends a text command to the device named by Baby2App's product id and device name, not by
     * the camera field. waitResult defaults to true and is passed straight to sendCmdSync.
     */
    private fun sendCommand(cmd: String, waitResult: Boolean = true) {
        TencentIOT.getInstance().sendCmdSync(Baby2App.productId, Baby2App.deviceName, cmd, 0, waitResult)
    }

    /**
     * Counts seconds since the last rendered frame: render() resets the count to 0. A value of -1
     * or a paused timer stops the counting.
     */
    private fun onAutoTimerTick() {
        if (autoTimerPaused) {
            return
        }
        if (autoTimerTicks == -1) {
            return
        }
        autoTimerTicks++
        if (autoTimerTicks == 5) {
            lifecycleScope.launch(Dispatchers.Main) {
            }
        }
    }

    /**
     * Queues message 4 with the given value in obj. handleMessage reads it as a Float to advance
     * the loading progress.
     */
    private fun postScaleMessage(scale: Float) {
        val message = Message()
        message.what = 4
        message.obj = scale
        handler?.sendMessage(message)
    }


    /**
     * Stores the quality in MMKV under baby2_save_quality, which getSaveQuality reads at the next
     * stream start, and shows its label on both quality buttons. quality must be 0, 1 or 2 to
     * index resolutionNames.
     */
    private fun setQuality(quality: Int) {
        MMKV.defaultMMKV().encode("baby2_save_quality", quality)
        currentQuality = quality
        qualityChangeButton!!.setText(resolutionNames[quality])
        qualityButton!!.setText(resolutionNames[quality])
    }

    /**
     * Stops pollTimer, which feeds the loading progress. Recording time runs on message 91
     * instead.
     */
    private fun stopRecordTimer() {
        pollTimer.stop()
    }

    /**
     * Enabled, clickable and focusable are set together, so a disabled sleep card neither reacts
     * nor takes focus.
     */
    private fun setSleepCardEnabled(enabled: Boolean) {
        sleepCard!!.isEnabled = enabled
        sleepCard!!.isClickable = enabled
        sleepCard!!.isFocusable = enabled
    }

    /**
     * Hides the record panel and stops the loading ticks. The placeholder image goes one second
     * later.
     */
    private fun stopRecordUi() {
        monitorBackgroundImage?.postDelayed({ monitorBackgroundImage!!.visibility = View.GONE }, 1000L)
        recordTimerRunning = false
        bottomPanel!!.visibility = View.GONE
        stopRecordTimer()
    }

    /**
     * Shows the saved thumbnail of this camera as the placeholder behind the video. The path comes
     * from the camera's type (30 when there is no camera) and its id. A missing file leaves the
     * image unchanged, and runCatching swallows a failure to set the bitmap.
     */
    private fun loadThumbnail() {
        val path = SimThumbnailUtils.getThumbnailFilePath(activity, camera?.deviceType ?: 30, camera?.deviceId ?: "")
        SimThumbnailUtils.checkThumbnailFile(path) { exists ->
            if (exists) {
                SimThumbnailUtils.getThumbnail(path) { bitmap ->
                    runCatching { monitorBackgroundImage?.setImageBitmap(bitmap) }.exceptionOrNull()
                }
            }
        }
    }

    /**
     * Restarts the stream at the chosen quality: 0 asks for "super/2k", 1 for "high" and 2 for
     * "standard". Recording blocks the switch. 2K goes through showHighResDialog until
     * is2KAvailable returns true for this camera. showQualityTip then stores the choice and shows
     * the switching toast.
     */
    private fun switchQuality(quality: Int) {
        if (isRecording) {
            activity?.let {
                ToastUtil.showCenter(it, it.resources.getString(R.string.live_view_record_resolution_block))
                return
            }
        }
        when (quality) {
            0 -> if (!is2KAvailable()) {
                showHighResDialog()
            } else {
                // The old stream stops before the new one starts, and each start passes the
                // current sound setting.
                TencentIOT.getInstance().stopStream()
                TencentIOT.getInstance().startStream(monitor, "super/2k", 0, soundEnabled)
                showQualityTip(0, R.string.live_view_switching_to_fhd_please_wait)
            }
            1 -> {
                TencentIOT.getInstance().stopStream()
                TencentIOT.getInstance().startStream(monitor, "high", 0, soundEnabled)
                showQualityTip(1, R.string.live_view_switching_to_hd_please_wait)
            }
            2 -> {
                TencentIOT.getInstance().stopStream()
                TencentIOT.getInstance().startStream(monitor, "standard", 0, soundEnabled)
                showQualityTip(2, R.string.live_view_switching_to_sd_please_wait)
            }
        }
    }

    /**
     * Snapshots the live picture into this camera's thumbnail path and hands the file to
     * SimThumbnailUtils.saveThumbnail once the snapshot returns. It is skipped when external
     * storage is not mounted or there is no activity.
     */
    private fun saveThumbnail() {
        if (ScreenUtils.isExternalStorageMounted()) {
            val activity = activity
            if (activity != null) {
                val path = SimThumbnailUtils.getThumbnailFilePath(activity, camera?.deviceType ?: 30, camera?.deviceId ?: "")
                TencentIOT.getInstance().snapShot(monitor!!, path) { _, _ ->
                    SimThumbnailUtils.saveThumbnail(path)
                }
            }
        }
    }

    /**
     * A non-zero babyVoicePermission keeps the sound on; otherwise the flag follows enabled. The
     * icon and AudioState take the requested value, not the stored flag.
     */
    private fun setSoundEnabled(enabled: Boolean) {
        if (babyVoicePermission != 0) {
            soundEnabled = true
        } else {
            soundEnabled = enabled
        }
        TencentIOT.getInstance().setSound(soundEnabled)
        updateVoiceIcon(enabled)
    }

    /**
     * Wires every button to onClick and the video surface to render(). The action buttons start
     * unclickable through setButtonsClickable(false), and message 661 turns them on. It must run
     * after initFullscreenViews and bindViews, because it dereferences their views with !!.
     */
    private fun bindListeners() {
        floatWindowButton!!.visibility = View.VISIBLE
        fullFloatWindowButton!!.visibility = View.VISIBLE
        backIcon!!.setOnClickListener(this)
        floatWindowButton!!.setOnClickListener(this)
        fullFloatWindowButton!!.setOnClickListener(this)
        qualityChangeButton!!.setOnClickListener(this)
        albumIcon!!.setOnClickListener(this)
        speakButton!!.setOnClickListener(this)
        albumIcon2!!.setOnClickListener(this)

        monitor!!.setOnSurfaceRenderListener(this)

        pictureButton!!.setOnClickListener(this)
        hintView!!.setOnClickListener(this)

        cameraIcon3!!.setOnClickListener(this)
        backButton!!.setOnClickListener(this)

        deviceStateIcon!!.setOnClickListener(this)
        cardHeart!!.setOnClickListener(this)
        batteryIcon!!.setOnClickListener(this)
        deviceStateTextSecondary!!.setOnClickListener(this)

        setButtonsClickable(false)

        fullBackButton!!.setOnClickListener(this)
        fullRecordButton!!.setOnClickListener(this)
        localVoiceButton!!.setOnClickListener(this)
        fullSpeakButton!!.setOnClickListener(this)

        qualityButton!!.setOnClickListener(this)
        scaleButton!!.setOnClickListener(this)
        fullSnapshotButton!!.setOnClickListener(this)

        sleepCard!!.setOnClickListener(this)
        cardBottom!!.setOnClickListener(this)
        bottomLayout!!.setOnClickListener(this)
        fullscreenBar!!.setOnClickListener(this)
        controlsLayout!!.isFocusable = false

        ageText!!.setOnClickListener(this)
        qualityText!!.setOnClickListener(this)
        modeText!!.setOnClickListener(this)
        cameraCard!!.setOnClickListener(this)
        bottomCard!!.setOnClickListener(this)
        bottomBar!!.setOnClickListener(this)
        breathCardView!!.setOnClickListener(this)

        // Debounced clicks for these two views replace the plain listener
        cardHeart!!.setOnClickListener(clickGuard)
        controlLayout!!.setOnClickListener(clickGuard)

        initDrawerCallback()
        initControlListener()

        // A tap on the video shows or hides the overlay controls through toggleControlVisibility.
        monitor!!.setOnClickListener { toggleControlVisibility() }

        unitText!!.setOnClickListener { X5WebLauncher.openUrl(activity) }
    }

    /**
     * Forwards only a granted result; a denial does nothing.
     */
    private fun onPermissionChecked(granted: Boolean) {
        if (granted) {
            onStoragePermissionResult(true)
        }
    }

    /**
     * Stores the scale under VideoScale, labels the scale button, and resizes the placeholder and
     * the video around monitor_top through AspectRatioLayouter. Scale 1, the "16:9" entry, puts
     * the full-screen bar and the direction pad 10dp from the edges; any other scale uses 48dp.
     * scale must index modeNames, so it must be 0 or 1.
     */
    private fun setVideoScale(scale: Int) {
        MMKV.defaultMMKV().encode("VideoScale", scale)
        scaleButton!!.text = modeNames!![scale]
        monitorBackgroundImage?.let {
            AspectRatioLayouter.adjustLayout(context!!, it, R.id.monitor_top, scale)
        }
        monitor?.let {
            AspectRatioLayouter.adjustLayout(context!!, it, R.id.monitor_top, scale)
        }

        fullscreenBar?.let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.setMarginEnd(ScreenUtils.dpToPx(context, if (scale == 1) 10f else 48f))
            it.layoutParams = params
        }

        controlView?.let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.setMarginStart(ScreenUtils.dpToPx(context, if (scale == 1) 10f else 48f))
            it.layoutParams = params
        }
    }

    /**
     * Builds three highlight pages (sleep card, mode card and moments card) and shows them on the
     * activity under the label Baby2DeviceGuide. Modes 0 and 3 get the sleep and mode pages unless
     * elderly mode is on; every other case shows only the moments page. Nothing shows when the
     * activity is missing or finishing.
     */
    private fun showGuideOverlay() {
        // The whole guide is skipped when isHidden returns true.
        if (isHidden) {
            return
        }
        val page1 = GuidePage.newInstance().addHighLight(
            sleepCard,
            HighLight.Shape.ROUND_RECTANGLE,
            35,
            0,
            RelativeGuide(R.layout.baby2_view_guide_sleep, Gravity.TOP),
        )
        val page3 = GuidePage.newInstance().addHighLight(
            cameraCard,
            HighLight.Shape.ROUND_RECTANGLE,
            35,
            0,
            RelativeGuide(R.layout.baby2_view_guide_breath, Gravity.TOP),
        )
        val page5 = GuidePage.newInstance().addHighLight(
            cardExtra,
            HighLight.Shape.ROUND_RECTANGLE,
            35,
            0,
            RelativeGuide(R.layout.baby2_view_guide_moment, Gravity.TOP)
        )
        val act = activity
        if (act != null && !act.isFinishing) {
            val guide = NewbieGuide.with(act)
            guide.setLabel("Baby2DeviceGuide")
            guide.alwaysShow(false)

            if (!DisplayModeHelper.isElderlyMode()) {
                if (camera?.babyMode == 0) {
                    guide.addGuidePage(page1)
                    guide.addGuidePage(page3)
                } else if (camera?.babyMode == 3) {
                    guide.addGuidePage(page1)
                    guide.addGuidePage(page3)
                }
            }

            guide.addGuidePage(page5)
            guide.show()
        }
    }

    /**
     * Returning from the overlay settings asks the device for its state again. The result itself
     * is not read.
     */
    private fun onLauncherResult(result: ActivityResult) {
        refreshDeviceState()
    }

    // Swallows clicks without any action
    private fun ignoreClick(view: View) {}

    /**
     * Only device types listed in ServerConfig.deviceTypes show the two VIP badges, and the query
     * result picks vip_1 or vip_0 for both. Other types hide the badges without a query.
     */
    private fun updateVipStatus() {
        val vipStatusView: AppCompatImageView? = rootView?.findViewById(R.id.vipStatusView)
        val vipStatusViewParlor: AppCompatImageView? = rootView?.findViewById(R.id.vipStatusViewParlor)
        if (ServerConfig.deviceTypes.contains(camera?.deviceType ?: 0)) {
            vipStatusView?.visibility = View.VISIBLE
            vipStatusViewParlor?.visibility = View.VISIBLE
            VipStatusHelper().queryVipStatus(activity as AppCompatActivity, camera?.originalUid ?: "") { isVip, _, _, _ ->
                val icon = if (isVip) R.drawable.vip_1 else R.drawable.vip_0
                vipStatusView?.setImageResource(icon)
                vipStatusViewParlor?.setImageResource(icon)
            }
        } else {
            vipStatusView?.visibility = View.GONE
            vipStatusViewParlor?.visibility = View.GONE
        }
    }

    /**
     * Opened by the callback of the AI setting dialog.
     */
    private fun openSleepSettings() {
        ActivityNavigator.start(activity, Baby2SettingSleepActivity::class.java, null)
    }


    /**
     * Shows at most one firmware dialog at a time: firmwareDialog stays set after showing, so
     * later calls do nothing while it is held. It needs a live context, and it passes 30 and this
     * fragment as the result callback.
     */
    private fun showFirmwareDialog(title: String, content: String, type: Int, extra: String) {
        val activity = context ?: return
        if (ActivityUtils.isActivityAlive(activity) && firmwareDialog == null) {
            firmwareDialog = FirmwareUpdateDialog.newInstance(title, content, type, extra, 30, this)
            // setCancelable(false) is applied before the dialog is shown.
            firmwareDialog?.setCancelable(false)
            firmwareDialog?.show(parentFragmentManager, "firmwareDialog")
        }
    }

    /**
     * Sends a pause for what the device reports as playing. Without device data it only requests
     * state; accountRole 1 is refused; an offline camera gets the connect toast. Example:
     * CUR_ALBUM "Music" with CUR_MUSIC 3 sends "SET_LULLABY_PLAY,pause,3", while album 7 with play
     * id 12 sends "SET_FM_PLAY,7,12,pause".
     */
    private fun pauseMusic() {
        if (Baby2App.data == null) {
            refreshDeviceState()
            return
        }
        if (accountRole == 1) {
            ToastUtil.showTop(context, resources.getString(R.string.share_accout_no_permission))
            return
        }
        if (hasBabyState()) {
            val curAlbum = Baby2App.data!!.CUR_ALBUM
            val curPlayId = Baby2App.data!!.CUR_PLAYID
            val curMusic = Baby2App.data!!.CUR_MUSIC
            // Lullabies and FM albums use different pause commands
            sendCommand(
                if ("Music" == curAlbum) "SET_LULLABY_PLAY,pause,$curMusic"
                else "SET_FM_PLAY,$curAlbum,$curPlayId,pause"
            )
        } else {
            ToastUtil.showCenter(context, getString(R.string.camera_connet))
        }
    }

    /**
     * Picks the landscape or the portrait voice button by isFullScreen. true selects the
     * disable/nonpress images and sets AudioState.voiceMode to 6; false selects the enable/press
     * images and sets it to 5.
     */
    private fun updateVoiceIcon(muted: Boolean) {
        if (isFullScreen) {
            localVoiceButton!!.setImageResource(
                if (muted) R.drawable.live_view_iv_voice_disable else R.drawable.live_view_iv_voice_enable
            )
        } else {
            albumIcon2!!.setImageResource(
                if (muted) R.drawable.simcam_window_voice_nonpress else R.drawable.simcam_window_voice_press
            )
        }
        AudioState.voiceMode = if (muted) 6 else 5
    }

    /**
     * On a grant, runs the capture chosen by captureMode. A denial or any other mode does nothing.
     */
    private fun onCameraPermissionResult(granted: Boolean) {
        if (!granted) {
            return
        }
        if ("picture" == captureMode) {
            takeSnapshot()
        } else if ("videoRecord" == captureMode) {
            toggleRecord()
        }
    }

    /**
     * Result of the storage request made by the record and snapshot buttons. captureMode, set just
     * before the request, picks takeSnapshot or toggleRecord.
     */
    private fun onStoragePermissionResult(granted: Boolean) {
        if (!granted) {
            return
        }
        if ("picture" == captureMode) {
            takeSnapshot()
        } else if ("videoRecord" == captureMode) {
            toggleRecord()
        }
    }

    /**
     * A granted microphone permission toggles talk one second later on the handler. If the handler
     * is null, nothing is posted.
     */
    private fun onAudioPermissionResult(granted: Boolean) {
        if (!granted) {
            return
        }
        handler?.postDelayed({ speakEvent() }, 1000L)
    }

    /**
     * Sent from the confirm action of the SD-exception dialog.
     */
    private fun formatSdCard() {
        sendCommand("FORMAT_SDCARD")
    }

    /**
     * The same one-second delayed speakEvent as the audio result, for the record-permission path.
     */
    private fun onRecordPermissionResult(granted: Boolean) {
        if (!granted) {
            return
        }
        handler?.postDelayed({ speakEvent() }, 1000L)
    }

    /**
     * Switches every portrait control and its landscape twin: room readings, voice and talk icons,
     * record indicators, drawer and direction pad. It only sets visibility and images.
     * enterFullScreen and exitFullScreen, which call it, handle sizes and orientation. The
     * recording state is redrawn on the side that becomes visible, so a recording in progress
     * stays shown.
     */
    fun applyFullScreen(fullScreen: Boolean) {
        isFullScreen = fullScreen
        batteryText!!.setVisibility(if (fullScreen) View.GONE else View.VISIBLE)
        statusText!!.setVisibility(if (fullScreen) View.GONE else View.VISIBLE)
        fullTemperatureText!!.setVisibility(if (fullScreen) View.VISIBLE else View.GONE)
        fullHumidityText!!.setVisibility(if (fullScreen) View.VISIBLE else View.GONE)
        updateVoiceIcon(soundEnabled)
        updateSpeakIcon(isSpeaking)
        if (fullScreen) {
            fullRecordLayout!!.setVisibility(if (isRecording) View.VISIBLE else View.GONE)
            fullRecordButton!!.setImageResource(if (isRecording) R.drawable.live_view_iv_record_disable else R.drawable.live_view_iv_record_enable)

            bottomLeftControl!!.setVisibility(View.GONE)
            bottomRightControl!!.setVisibility(View.INVISIBLE)
            bottomRow!!.setVisibility(View.GONE)
            bottomLayout2!!.setVisibility(View.GONE)
            bottomLayout!!.setVisibility(View.VISIBLE)
            fullscreenBar!!.setVisibility(View.VISIBLE)
            controlsLayout!!.setVisibility(View.GONE)
            scrollView!!.setVisibility(View.GONE)
            drawerLayout!!.setVisibility(View.GONE)
            // The landscape direction pad appears only for permission 0 or permissionControl "0",
            // the same rule updateCameraInfo applies to the drawer.
            if (permissionStatus == 0 || "0" == camera?.getPermissionControl()) {
                controlView!!.setVisibility(View.VISIBLE)
            }
        } else {
            bottomLeftControl!!.setVisibility(View.VISIBLE)
            bottomRightControl!!.setVisibility(View.VISIBLE)
            bottomRow!!.setVisibility(View.VISIBLE)
            bottomLayout2!!.setVisibility(View.VISIBLE)
            bottomLayout!!.setVisibility(View.GONE)
            fullscreenBar!!.setVisibility(View.GONE)
            controlsLayout!!.setVisibility(View.VISIBLE)
            scrollView!!.setVisibility(View.VISIBLE)
            controlView!!.setVisibility(View.GONE)
            drawerLayout!!.setVisibility(View.VISIBLE)
            bottomPanel!!.setVisibility(if (isRecording) View.VISIBLE else View.GONE)
            albumIcon!!.setImageDrawable(
                getResources().getDrawableForDensity(
                    if (isRecording) R.drawable.simcam_window_video_press else R.drawable.simcam_window_video_nonpress,
                    0,
                    null
                )
            )
        }
    }

    /**
     * true shows the active talk image on the side that isFullScreen selects. The other side's
     * icon is redrawn by applyFullScreen at the next switch.
     */
    private fun updateSpeakIcon(enabled: Boolean) {
        if (isFullScreen) {
            fullSpeakButton!!.setImageResource(if (enabled) R.drawable.live_view_iv_speak_disable else R.drawable.live_view_iv_speak_enable)
        } else {
            speakButton!!.setImageResource(if (enabled) R.drawable.babypro_speak_press else R.drawable.babypro_speak_nonpress)
        }
    }

    /**
     * Acts only while the FM bar is visible: it hides the bar, restores the default FM text and
     * stops the player's countdown. onLiveStop and onInfoSeiUpdate call it when playback ends.
     */
    fun hideFmTips() {
        if (checkOnlineLayout != null && checkOnlineLayout!!.getVisibility() == View.VISIBLE) {
            checkOnlineLayout!!.setVisibility(View.GONE)
            if (currentMusicText != null) {
                currentMusicText!!.setText(getString(R.string.baby_FM_tips))
            }
            fmPlayer.stopCountdown()
        }
    }

    /**
     * Shows the notice once: a non-null noticeDialog blocks later calls, and the dialog cannot be
     * cancelled. It also clears isLoading, so exitFullScreen does not try again. Answers come back
     * to this fragment, which is passed in as the listener.
     */
    private fun showNoticeDialog(title: String, msg: String, confirm: String, confirmText: String, cancel: String, cancelText: String) {
        if (activity == null) return
        if (ActivityUtils.isActivityAlive(activity) && noticeDialog == null) {
            noticeDialog = AppUpdateDialog.newInstance(title, msg, confirm, confirmText, cancel, cancelText, this)
            if (noticeDialog != null) {
                noticeDialog!!.setCancelable(false)
            }
            if (noticeDialog != null) {
                noticeDialog!!.show(parentFragmentManager, "noticeDialog")
            }
            isLoading = false
        }
    }

    /**
     * Going to the background marks the camera -1003 and drops both callbacks, so a later onResume
     * or onHiddenChanged(false) takes the connecting path. onAppForeground adds the callbacks
     * back.
     */
    override fun onAppBackground() {
        super.onAppBackground()
        if (camera != null) {
            camera!!.setBabyState(-1003)
        }
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        Baby2App.removeDeviceStatusCallback(deviceStatusCallback)
    }

    /**
     * Marks 2K as accepted for this camera under BABY2_2K_<deviceId> in the BABY2 store;
     * is2KAvailable reads the same key.
     */
    fun saveCameraFlag() {
        val key = "BABY2_2K_" + (if (camera != null) camera!!.getDeviceId() else null)
        SPUtils.getInstance("BABY2").put(key, true)
    }

    /**
     * Registers again the two callbacks that onAppBackground removed.
     */
    override fun onAppForeground() {
        super.onAppForeground()
        TencentIOT.getInstance().registerCallback(commandCallback)
        Baby2App.addDeviceStatusCallback(deviceStatusCallback)
    }

    /**
     * First checks the settings JSON: isPrivate 0 with the current time inside watchtime leaves
     * the screen through goBack. The finally block runs on every path, a parse failure included.
     * It registers the reply callback, sends the share notice, reports access, restores the saved
     * quality and starts the stream. Example: a stored quality 2 posts setQuality(2) and starts
     * "standard".
     */
    fun startLiveStream() {
        try {
            val setPermissionBean = Gson().fromJson(settingsJson, SetPermissionBean::class.java)
            setPermissionBean?.let {
                if (it.isPrivate == 0) {
                    if (WatchTimeUtils.isInWatchTimeAt(TimeUtils.getNowString(), it.watchtime)) {
                        goBack()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            TencentIOT.getInstance().registerCallback(commandCallback)
            PushManager.pushNoticeShare(
                SpUtils.getString(context, "USERUID"),
                camera?.deviceId,
                camera?.shareName
            )
            requestDeviceAccess()
            val pair = getSaveQuality()
            val quality3 = pair.first
            val quality4 = pair.second
            // setQuality is posted to the main looper, so the labels change after this call
            // returns.
            Handler(Looper.getMainLooper()).post({
                setQuality(quality3)
            })
            TencentIOT.getInstance().startStream(monitor, quality4, 0, soundEnabled)
            refreshDeviceState()
        }
    }

    /**
     * Stored under BABY2_VER_<deviceId>. isVersionChanged compares against it, so a saved version
     * suppresses the update notice for that version.
     */
    fun saveFirmwareVersion(version: String) {
        SPUtils.getInstance("BABY2").put("BABY2_VER_${camera?.deviceId}", version)
    }

    /**
     * Finishes the host activity and sends an ordered broadcast on FloatWindowReceiver's action,
     * carrying the camera, the sound flag and the settings. getContentView registers the receiver
     * only when overlay permission was already granted.
     */
    fun openFloatWindow() {
        activity?.finish()
        val intent = Intent()
        intent.action = "com.bridarex.cn.aiothd.action.FLOATWINDOW"
        intent.setPackage(activity?.packageName)
        val bundle = Bundle()
        bundle.putString("IOT-CAMERA", camera.toString())
        bundle.putString("type", "tencent")
        bundle.putBoolean("isVolumeMute", soundEnabled)
        bundle.putString("settings", settingsJson)
        bundle.putString("deviceType", "baby2-tencent")
        intent.putExtras(bundle)
        activity?.sendOrderedBroadcast(intent, null)
    }

    /**
     * Starts the one-second tick into onAutoTimerTick. startPreview and changeRouteAfterDelay both
     * call it.
     */
    fun startPolling() {
        timer.start(0, 1000, {
            onAutoTimerTick()
        })
    }

    /**
     * Reports an access of this camera, with action defaulting to "accessDevice". It does nothing
     * without a camera and casts context to AppCompatActivity.
     */
    fun requestDeviceAccess(action: String? = null) {
        camera?.let {
            DeviceAccessUtils.accessDevice(
                context as AppCompatActivity,
                it.deviceId,
                it.deviceType,
                it.originalUid,
                action ?: "accessDevice"
            )
        }
    }

    /**
     * Opens the float window only if overlay drawing is allowed; otherwise nothing happens.
     */
    fun checkOverlayPermission() {
        if (Settings.canDrawOverlays(activity)) {
            openFloatWindow()
        }
    }

    /**
     * Stretches the video container, the placeholder and the video to fill the parent, reloads the
     * placeholder thumbnail and switches the controls to landscape. It then forces landscape
     * orientation and hides the status bar. Open notice and firmware dialogs are dismissed,
     * allowing state loss; loadOtaContent and exitFullScreen show notices only outside full
     * screen. The saved scale is applied last.
     */
    fun enterFullScreen() {
        awakeLayout!!.layoutParams = awakeLayout!!.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        monitorBackgroundImage!!.layoutParams = monitorBackgroundImage!!.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        monitor!!.layoutParams = monitor!!.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        loadThumbnail()
        applyFullScreen(true)
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        noticeDialog?.dismissAllowingStateLoss()
        firmwareDialog?.dismissAllowingStateLoss()
        setVideoScale(MMKV.defaultMMKV().decodeInt("VideoScale", 0))
    }

    /**
     * true shows the chart and the breath count; false shows the tips text, icon and cover
     * instead. Message 6 picks the mode from each breath value.
     */
    fun setHeartChartMode(isHeartChartMode: Boolean) {
        breathStateTipsText!!.visibility = if (isHeartChartMode) View.GONE else View.VISIBLE
        breathIcon!!.visibility = if (isHeartChartMode) View.GONE else View.VISIBLE
        breathCoverImage!!.visibility = if (isHeartChartMode) View.GONE else View.VISIBLE
        heartChart!!.visibility = if (isHeartChartMode) View.VISIBLE else View.GONE
        breathCountText!!.visibility = if (isHeartChartMode) View.VISIBLE else View.GONE
    }

    /**
     * Starts the loading progress: rotation is the target sent in each 40 ms message 4. A run
     * already in progress makes the call return, and isPendingCheckComplete stays set until
     * message 661 or stopPolling. Example with monitorStatus at 0: target 100 moves the bar one
     * step per tick up to 99 and then holds; target 90 reaches 89, and the 90th tick, about 3.6 s
     * in, shows the slow-connection tips.
     */
    fun setVideoRotation(rotation: Float) {
        val isRunning = isPendingCheckComplete
        if (isRunning) return
        stopRecordTimer()
        isPendingCheckComplete = true
        monitorBackgroundImage!!.visibility = View.VISIBLE
        loadingLayout!!.visibility = View.VISIBLE
        autoReloadLayout?.visibility = View.GONE
        deviceConnectStateText?.visibility = View.GONE
        breathText?.visibility = View.GONE
        loadingProgressView!!.setMaxNum(100F)
        pollTimer.start(0, 40, {
            postScaleMessage(rotation)
        })
    }

    /**
     * Closes the drawer, forces portrait, shows the status bar and sizes the video container and
     * the video to the screen width at 16:9. A deferred firmware notice from loadOtaContent is
     * shown here when its conditions still hold.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    fun exitFullScreen() {
        setDrawMeunOpen(false)
        val layoutParams = awakeLayout!!.layoutParams
        val layoutParams2 = monitor!!.layoutParams
        // Portrait preview keeps a 16:9 frame across the screen width
        val screenWidth = resources.displayMetrics.widthPixels.toFloat()
        // Example: a 1080 px width gives a height of 607.5, truncated to 607 px below.
        val screenHeight = (resources.displayMetrics.widthPixels) * 9f / 16f
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        layoutParams.apply {
            width = screenWidth.toInt()
            height = screenHeight.toInt()
        }
        layoutParams2.let {
            it.width = screenWidth.toInt()
            it.height = screenHeight.toInt()
        }
        awakeLayout!!.layoutParams = layoutParams
        monitor!!.layoutParams = layoutParams2
        applyFullScreen(false)
        // Reached only when loadOtaContent left isLoading set. The dialog body is the stored notes
        // in currentPlayId.
        if (isLoading && !TextUtils.isEmpty(deviceName)) {
            if (!TextUtils.isEmpty(firmwareVersion)) {
                if (!isFullScreen && firmwareVersion == deviceName) {
                    val isVersionChanged = isVersionChanged(firmwareVersion)
                    if (isVersionChanged) {
                        showNoticeDialog(
                            getString(R.string.firmware_update_discover_new_version),
                            currentPlayId ?: "",
                            deviceName,
                            getString(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately),
                            getString(R.string.splash_screen_update_vertion_dialog_negative_button_later),
                            getString(R.string.firmware_version_no)
                        )
                    }
                }
            }
        }
    }

    /**
     * Shows the icon and title of the current AI mode and a list of the features switched on in
     * that mode. Each feature is appended with a trailing separator, and the last separator is
     * removed. Example: mode 1 with APPEASE "1" and FENCE "1" lists two features with one
     * separator between them. Modes other than 0, 1 and 3 leave the icon id at 0 and the list
     * empty.
     */
    fun updateAiModeView() {
        val data = Baby2App.data ?: return
        val mode = data.curAIMode.toInt()
        var iconRes = 0
        val displayText = StringBuilder()
        displayText.append(getString(R.string.babypro2_setting_ai)).append("·")
        val displayName = StringBuilder()
        when (mode) {
            0 -> {
                iconRes = R.drawable.baby2_ic_sleep_mode
                displayText.append("睡眠")
                if ("1" == data.APPEASE) {
                    displayName.append("哭声、")
                }
                if ("1" == data.SLEEP_TRACKING) {
                    displayName.append("睡眠、")
                }
                if ("1" == data.FENCE) {
                    displayName.append("围栏、")
                }
                // For BLOCK_MODE "0", face cover is listed whenever BLOCK_TYPE is set and is not
                // "0". For other block modes it also needs sleep tracking on.
                if ("0" == data.BLOCK_MODE) {
                    if (data.BLOCK_TYPE.isNotEmpty() && "0" != data.BLOCK_TYPE) {
                        displayName.append("遮脸、")
                    }
                } else if ("1" == data.SLEEP_TRACKING && data.BLOCK_TYPE.isNotEmpty() && "0" != data.BLOCK_TYPE) {
                    displayName.append("遮脸、")
                }
            }

            1 -> {
                iconRes = R.drawable.baby2_ic_parlor_mode
                displayText.append("客厅")
                if ("1" == data.APPEASE) {
                    displayName.append("哭声、")
                }
                if ("1" == data.FENCE) {
                    displayName.append("围栏、")
                }
                if ("1" == data.babyAppearNotify) {
                    displayName.append("活动提醒、")
                }
            }

            3 -> {
                iconRes = R.drawable.baby2_ic_alone_mode
                displayText.append("分房")
                if ("1" == data.APPEASE) {
                    displayName.append("哭声、")
                }
                if ("1" == data.SLEEP_TRACKING) {
                    displayName.append("睡眠、")
                }
            }
        }
        if (displayName.contains("、")) {
            displayName.deleteCharAt(displayName.lastIndexOf("、"))
        }
        aiModeIcon?.setImageResource(iconRes)
        aiModeText?.text = displayText
        // The marquee text is set again only when the list changed, so repeated updates with the
        // same features leave it alone.
        if (displayName.toString() != marqueeText?.text?.toString()) {
            marqueeText?.text = displayName
            marqueeText(marqueeText)
        }
    }

    /**
     * Full teardown: stops the live view, the music app and the device service on deviceKey, and
     * closes the quality menus and the dialogs. It then drops pending record ticks and the device
     * data, posts a sticky VibrateFlag(true) and unregisters from EventBus. Afterwards
     * Baby2App.data is null, so controls that need data first call refreshDeviceState.
     */
    fun releaseResources() {
        releaseLive()
        HappyMusicApp.reset()
        TencentIOT.getInstance().stopService(deviceKey ?: "")
        if (context != null) {
            ResolutionDialog.getInstance(context!!).dismiss()
            ResolutionPopupHelper.getInstance(context!!).dismiss()
        }
        noticeDialog?.dismiss()
        firmwareDialog?.dismiss()
        cancelDialog()
        handler?.removeMessages(MSG_UPDATE_RECORD_TIME)
        Baby2App.data = null
        EventBus.getDefault().postSticky(VibrateFlag(true))
        countDownTimer.cancel()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Lays out the cards for the camera's babyMode. Elderly mode hides the extra controls and
     * stops there. Otherwise the default shows the sleep, breath and FM cards with a compact
     * picture card. Mode 1 swaps in breathCardView with the 16:9 picture card, and mode 2 hides
     * those cards as well, also at 16:9.
     */
    fun updateModeViews() {
        if (DisplayModeHelper.isElderlyMode()) {
            setControlsHidden(true)
            return
        }
        setControlsHidden(false)
        cardBottom!!.visibility = View.VISIBLE
        bottomCard!!.visibility = View.VISIBLE
        sleepCard!!.visibility = View.VISIBLE
        breathCardView!!.visibility = View.GONE
        updateVideoLayout(true)
        when (camera?.babyMode) {
            1 -> {
                bottomCard!!.visibility = View.GONE
                sleepCard!!.visibility = View.GONE
                cardBottom!!.visibility = View.GONE
                breathCardView!!.visibility = View.VISIBLE
                updateVideoLayout(false)
            }

            2 -> {
                cardBottom!!.visibility = View.GONE
                bottomCard!!.visibility = View.GONE
                sleepCard!!.visibility = View.GONE
                updateVideoLayout(false)
            }

            else -> {}
        }
    }

    /**
     * Starts the 1 s tick. With a context and a network, it then starts the loading progress
     * towards 100, loads the moments, starts the stream, and reapplies sound, the talk icon and
     * the sleep card. Without a network only a toast shows, but the tick has already started.
     */
    fun startPreview() {
        startPolling()
        if (context == null) {
            return
        }
        if (!ScreenUtils.isNetworkConnected(context)) {
            ToastUtil.showBottom2(context, context!!.resources.getString(R.string.no_net))
            return
        }
        setVideoRotation(100f)
        loadMarvellousInfo()
        startLiveStream()
        setSoundEnabled(soundEnabled)
        updateSpeakIcon(isSpeaking)
        setSleepCardEnabled(true)
    }

    /**
     * Setting -1 stops onAutoTimerTick from counting until render sets 0 again. Clearing
     * isPendingCheckComplete lets the next setVideoRotation start.
     */
    fun stopPolling() {
        timer.stop()
        autoTimerTicks = -1
        isPendingCheckComplete = false
    }

    /**
     * Runs on message 5 after each JSON reply is stored in Baby2App.data. It redraws everything a
     * reply can change: AI mode, sleep state, firmware tip and version, SD icons, Wi-Fi, breathing
     * and FM. It posts message 12 on every call, so the AI setting dialog is offered after each
     * reply while showAiSettingDialog's conditions hold.
     */
    fun updateDeviceState() {
        val data = Baby2App.data ?: return
        // A GetAIMode reply, a missing camera or a mode change stores the mode and posts message 9
        // to lay out the cards again.
        if ("GetAIMode" == data.REQUEST_CMD || camera == null || camera!!.getBabyMode() != data.curAIMode.toInt()) {
            camera?.setBabyMode(data.curAIMode.toInt())
            handler?.sendEmptyMessage(9)
        }
        updateAiModeView()
        setSleepViewState("1" == data.YSGN)
        handler?.sendEmptyMessage(MSG_AI_SETTING_DIALOG)
        // Firmware fields are read only from CHECK_UPDATE and CHECK_ONLINE replies.
        if ("CHECK_UPDATE" == data.REQUEST_CMD || "CHECK_ONLINE" == data.REQUEST_CMD) {
            babyAge3 = data.FIRMWARE
            // FIRMWARE "1" shows the update tip to permission-0 accounts and fetches the notes.
            // Otherwise the tip hides, and checkFirmwareUpdate runs once per fragment.
            if ("1" == babyAge3 && permissionStatus == 0) {
                backIcon3!!.setVisibility(View.VISIBLE)
                if (!firmwareVersion.isNullOrEmpty()) {
                    loadOtaContent(firmwareVersion)
                }
            } else {
                backIcon3!!.setVisibility(View.GONE)
                if (!firmwareChecked) checkFirmwareUpdate()
            }
            if (data.VER.length > 0) {
                val currentCamera = Baby2App.camera
                val versionKey = "baby_firmware_version_30_" + currentCamera?.getDeviceId()
                val versionNew: String
                // VER "A/B" sets firmwareVersion to A and stores B under
                // baby_firmware_version_30_<id>. A VER without "/" is stored whole, and
                // firmwareVersion is unchanged.
                if (data.VER.contains("/")) {
                    firmwareVersion = data.VER.substringBefore("/")
                    versionNew = data.VER.substringAfter("/")
                } else {
                    versionNew = data.VER
                }
                SPUtils.getInstance().put(versionKey, versionNew)
                // An empty per-device value in SpUtils makes this report an access with the VER
                // text as the action. onDestroy empties that value unless it equals today's date.
                if (TextUtils.isEmpty(SpUtils.getString(activity, camera?.getDeviceId()))) {
                    requestDeviceAccess(data.VER)
                }
            }
        }
        // SD_STATE "1" or "2" shows the SD icon; other states hide it. The spacer width and title
        // margin change with it.
        if ("1" != data.SD_STATE && "2" != data.SD_STATE) {
            deleteIcon!!.setVisibility(View.GONE)
            if (permissionStatus != 0) {
                breathIconView!!.setVisibility(View.VISIBLE)
                val params = breathIconView!!.getLayoutParams() as RelativeLayout.LayoutParams
                params.width = resources.getDimensionPixelSize(R.dimen.dp_45)
                breathIconView!!.setLayoutParams(params)
            } else {
                breathIconView!!.setVisibility(View.GONE)
            }
        } else {
            deleteIcon!!.setVisibility(View.VISIBLE)
            breathIconView!!.setVisibility(View.VISIBLE)
            if (permissionStatus != 0) {
                val params = breathIconView!!.getLayoutParams() as RelativeLayout.LayoutParams
                params.width = resources.getDimensionPixelSize(R.dimen.dp_20)
                breathIconView!!.setLayoutParams(params)
            } else {
                val params = titleText!!.getLayoutParams() as RelativeLayout.LayoutParams
                params.leftMargin = resources.getDimensionPixelSize(R.dimen.dp_20)
                titleText!!.setLayoutParams(params)
            }
        }
        applySdCardState(data.SD_STATE)
        updateWifiSize(data.WIFI_SIGNAL)
        // With BE "1" the chart line shows and the normal text is set. Otherwise the line hides
        // and the texts show the closed state. Message 6 also ignores breath samples unless BE is
        // "1".
        if ("1" == data.BE) {
            heartChart!!.setLineVisible(true)
            breathStateText!!.setText(resources.getString(R.string.baby_breathe_monitoring_normal))
        } else {
            heartChart!!.setLineVisible(false)
            setHeartChartMode(true)
            breathCountText!!.setText(R.string.baby_breathe_monitoring_tips_null)
            breathStateText!!.setText(resources.getString(R.string.baby_breathe_monitoring_closed))
        }
        fmPlayer.setPlayType(data.FM_MODE)
        fmPlayer.setDeadLineTime(data.END_PLAYTIME)
        updateMusicState(data.MUSIC_APPEASING, data.APPEASE)
    }

    /**
     * Fetches the first page of five moments for this camera and plays their images as an
     * animation in coverImage. It is skipped when there is no device id or deviceMode is 1. An
     * error, an empty list or any other result code shows the no-picture layout, and result code
     * 500713 goes to login instead.
     */
    fun loadMarvellousInfo() {
        wonderfulMomentList.clear()
        if (!TextUtils.isEmpty(camera?.getDeviceId()) && deviceMode != 1) {
            val userId = SpUtils.getString(activity, "USERUID")
            val deviceId:String = camera?.getDeviceId() ?: ""
            var url =
                ServerConfig.getBodyFromServer(
                    "event/marvellous/v2/getMarvellousInfo",
                    DeviceRequestParams.signPagedQuery(deviceId, "1", "5", userId!!),
                    0
                )
            if (activity == null) {
                return
            }
            OkHttp3Utils.getInstance().getAsync(url, object : JsonCallback<Baby2MarvellousBean?>() {
                override fun onError(call: Call, e: IOException) {
                    layoutBottom!!.setVisibility(View.VISIBLE)
                }

                override fun onSuccess(bean: Baby2MarvellousBean?) {
                    if (bean != null && 500713 == bean.getIs_success()) {
                        Router.jumpToLogin(activity, true, true)
                    } else if (bean != null && bean.getIs_success() == 1) {
                        if (bean.data.data.isEmpty()) {
                            layoutBottom!!.setVisibility(View.VISIBLE)
                            coverImage!!.setImageDrawable(null)
                        } else {
                            // At most five entries are used, and only those with info count.
                            // Example: five entries of which three have info set remaining to 3,
                            // and the third decrypt callback plays the moments.
                            val totalCount = bean.data.data.size.coerceAtMost(5)
                            var remaining = (0..<totalCount).count { bean.data.data[it].info.size > 0 }
                            for (i in 0..<totalCount) {
                                val videoList = bean.data.data.get(i).info
                                if (videoList.size > 0) {
                                    val lastIndex = videoList.size - 1
                                    // The last info item of each entry supplies the thumbnail key
                                    // and the secret name passed to the decrypt call.
                                    val imageKey = videoList.get(lastIndex).thumbnail
                                    val image = videoList.get(lastIndex).secretName
                                    val context = this@Baby2DeviceFragment.activity
                                    SimFileUtils.setImageDecrypt(
                                        context,
                                        AppConstants.CACHE_FOLDER,
                                        camera?.getDeviceId() ?: "",
                                        imageKey,
                                        image
                                    ) { url ->
                                        wonderfulMomentList.add(url)
                                        // The moments play once the last pending image is in.
                                        if (--remaining == 0) {
                                            playWonderfulMoments()
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        layoutBottom!!.setVisibility(View.VISIBLE)
                    }
                }
            })
        }
    }

    /**
     * Hides (true) or shows the extra controls for elderly mode. Hiding also pads the bottom of
     * the scroll view by 100 px and grows the picture card to 200 dp; showing sets the card back
     * to 103 dp.
     */
    fun setControlsHidden(hidden: Boolean) {
        controlLayout?.setVisibility(if (hidden) View.INVISIBLE else View.VISIBLE)
        bottomCard?.setVisibility(if (hidden) View.GONE else View.VISIBLE)
        rootView?.findViewById<LinearLayout>(R.id.secondLayout)?.setVisibility(if (hidden) View.GONE else View.VISIBLE)
        fullRecordButton?.setVisibility(if (hidden) View.GONE else View.VISIBLE)
        fullSnapshotButton?.setVisibility(if (hidden) View.GONE else View.VISIBLE)
        albumIcon?.setVisibility(if (hidden) View.GONE else View.VISIBLE)
        pictureButton?.setVisibility(if (hidden) View.GONE else View.VISIBLE)
        hintView?.setVisibility(if (hidden) View.GONE else View.VISIBLE)
        rootView?.findViewById<View>(R.id.musicLine)?.setVisibility(if (hidden) View.GONE else View.VISIBLE)

        scrollView?.setPadding(0, 0, 0, if (hidden) 100 else 0)

        val params = cardHeart?.getLayoutParams() as ConstraintLayout.LayoutParams?
        if (params != null) {
            // getActivity() may be null while the fragment is detached
            activity?.let { act ->
                params.height = if (hidden) ScreenUtils.dpToPx(act, 200f) else ScreenUtils.dpToPx(act, 103f)
                cardHeart?.setLayoutParams(params)
            }
        }
        // Only the hidden path rebuilds the row. It holds albumIcon2, speakButton and cameraIcon3
        // in that order, and the row is not rebuilt when hidden is false.
        if (hidden == true) {
            controlsLayout?.removeAllViews()
            controlsLayout?.addView(albumIcon2)
            controlsLayout?.addView(speakButton)
            controlsLayout?.addView(cameraIcon3)
            batteryIcon?.setVisibility(View.GONE)
        }
    }

    /**
     * 停止播放时的资源清理
     */
    fun stopPlayback() {
        // A recording in progress is stopped first, through the same toggle that saves the file,
        // so stopRecord runs while the stream is still up.
        if (isRecording) {
            toggleRecord()
        }
        // isSpeaking is cleared so repeated calls stop speech only once. A null deviceKey is
        // passed as "".
        if (isSpeaking) {
            updateSpeakIcon(false)
            TencentIOT.getInstance().stopSpeech(deviceKey ?: "")
            isSpeaking = false
        }
        // The stream stops last, after recording and talk have ended.
        TencentIOT.getInstance().stopStream()
    }

    /**
     * Reads the saved quality (default 1) and pairs it with a stream name: 0 gives "super/2k", 2
     * gives "standard", and anything else gives "high" with its number kept. Example: nothing
     * stored gives (1, "high").
     */
    fun getSaveQuality(): Pair<Int, String> {
        val v = MMKV.defaultMMKV().decodeInt("baby2_save_quality", 1)
        return when (v) {
            0 -> Pair(0, "super/2k")
            2 -> Pair(2, "standard")
            else -> Pair(v, "high")
        }
    }

    /**
     * Fetches the OTA notes for this device type and keeps them in currentPlayId, with each
     * full-width bar turned into a line break. It shows the update notice only outside full
     * screen, when the given version equals the package's version name and differs from the saved
     * one. Otherwise it sets isLoading so exitFullScreen can show the notice later. 500713 goes to
     * login, and errors are ignored.
     */
    fun loadOtaContent(currentVersion: String?) {
        if (activity == null) return

        OkHttp3Utils.getInstance().postAsync(
            ServerConfig.getServerPath("ota/ota/getOtaContent", 0),
            UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceType("" + camera?.getDeviceType()?.toString())),
            object : JsonCallback<UpdateContentBean?>() {
                private var versionName: String? = null

                public override fun onSuccess(data: UpdateContentBean?) {
                    if (data == null) return
                    if (500713 == data.getIs_success()) {
                        Router.jumpToLogin(activity, true, true)
                    } else if (1 == data.getIs_success()) {
                        if (data.data == null) return

                        val ota = data.data
                        // Example: versionNum "x.1.2.zip" gives "1.2", the text between the first
                        // dot and ".zip".
                        if (ota!!.versionNum.contains(".zip")) {
                            versionName =
                                ota.versionNum
                                    .substring(ota.versionNum.indexOf(".") + 1, ota.versionNum.indexOf(".zip"))
                        }
                        if (!TextUtils.isEmpty(ota.content)) {
                            currentPlayId = (ota.content.replace("｜", "\n"))
                            if (!isFullScreen && !TextUtils.isEmpty(currentVersion)
                                && !TextUtils.isEmpty(versionName) && TextUtils.equals(currentVersion, versionName)
                                && isVersionChanged(currentVersion)
                            ) {
                                showNoticeDialog(
                                    (activity!!.getString(R.string.firmware_update_discover_new_version)),
                                    (currentPlayId ?: ""),
                                    versionName ?: "",
                                    (activity!!.getString(R.string.firmware_download_final)),
                                    (activity!!.getString(R.string.dialog_permission_cancel)),
                                    (activity!!.getString(R.string.firmware_version_no))
                                )
                            } else {
                                isLoading = true
                            }
                        }
                    }
                }

                public override fun onError(call: Call, e: IOException) {
                }
            })
    }

    /**
     * Toggles the action buttons of both layouts together. They start off in bindListeners,
     * message 661 turns them on, and showConnectingTips turns them off again.
     */
    fun setButtonsClickable(clickable: Boolean) {
        batteryIcon?.setClickable(clickable)
        albumIcon?.setClickable(clickable)
        pictureButton?.setClickable(clickable)
        speakButton?.setClickable(clickable)
        albumIcon2?.setClickable(clickable)
        cameraIcon3?.setClickable(clickable)
        floatWindowButton?.setClickable(clickable)
        qualityButton?.setClickable(clickable)
        backIcon?.setClickable(clickable)
        fullSnapshotButton?.setClickable(clickable)
        fullSpeakButton?.setClickable(clickable)
        fullRecordButton?.setClickable(clickable)
        localVoiceButton?.setClickable(clickable)
        fullFloatWindowButton?.setClickable(clickable)
        qualityChangeButton?.setClickable(clickable)
    }

    /**
     * A non-zero permissionStatus only gets the authorization toast. Otherwise this closes the
     * drawer, opens Baby2SettingActivity with request code 1, ends a talk and turns sound on.
     * onActivityResult reads a renamed device name back from that request.
     */
    fun openSettings() {
        if (permissionStatus != 0) {
            activity?.let { ToastUtil.showTop(it, getString(R.string.account_authorization)) }
            return
        }
        setDrawMeunOpen(false)
        val bundle = Bundle()
        bundle.putString("FLAG_AROUT", "BABYCAM")
        bundle.putString("deviceName", camera?.name ?: "")
        bundle.putString("deviceId", camera?.deviceId ?: "")
        bundle.putInt("permissionStatus", permissionStatus)
        bundle.putInt("babyVoicePermission", babyVoicePermission)
        val intent = Intent()
        intent.setClass(activity, Baby2SettingActivity::class.java)
        intent.putExtras(bundle)
        startActivityForResult(intent, 1)
        stopTalk()
        TencentIOT.Companion.getInstance().setSound(true)
        updateSpeakIcon(false)
    }

    /**
     * Ends the live session: stops the tick, drops the reply callback, and stops the stream unless
     * the device is sleeping. It also stops the FM countdown, moments, talk and the loading
     * animation, removes every pending handler message and detaches the video. Called when the
     * fragment is hidden, on destroy and before other pages open.
     */
    fun releaseLive() {
        stopPolling()
        TencentIOT.Companion.getInstance().unregisterCallback(commandCallback)
        if (!isSleeping) {
            stopPlayback()
        }
        fmPlayer.stopCountdown()
        wonderfulMomentList.clear()
        stopTalk()
        loadingLayout!!.visibility = View.GONE
        updateSpeakIcon(false)
        updateVoiceIcon(false)
        stopLoadingAnimation()
        handler?.removeCallbacksAndMessages(null)
        activity?.let { AspectRatioUtils.setAspectHeight(it, coverImage) }
        monitor?.detach()
    }

    /**
     * Stops the moments animation and drops the reference.
     */
    fun stopLoadingAnimation() {
        loadingAnimation?.stop()
        loadingAnimation = null
    }

    /**
     * Both MUSIC_APPEASING and APPEASE must be "1" for the green on state. Any other pair, nulls
     * included, shows the gray off state. The label joins the appeasing string with a fixed
     * suffix.
     */
    fun updateMusicState(state: String?, mode: String?) {
        if (state == "1" && mode == "1") {
            hintView?.setTextColor(resources.getColor(R.color.personal_text_green_color, null))
            hintView?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                resources.getDrawableForDensity(R.drawable.baby2_ic_music_open, 0, null), null, null
            )
            hintView?.text = getString(R.string.cry_music_appeasing) + "\u00b7\u5f00"
            fmParlorCheckView?.background = resources.getDrawableForDensity(R.drawable.set_open_icon, 0, null)
        } else {
            hintView?.setTextColor(resources.getColor(R.color.personal_text_gray_color, null))
            hintView?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                resources.getDrawableForDensity(R.drawable.baby2_ic_music_close, 0, null), null, null
            )
            hintView?.text = getString(R.string.cry_music_appeasing) + "\u00b7\u5173"
            fmParlorCheckView?.background = resources.getDrawableForDensity(R.drawable.set_shut_icon, 0, null)
        }
    }

    /**
     * Handles the rename that comes back from Baby2SettingActivity under request code 1.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) {
            return
        }
        val extras = data.extras ?: return
        // A null or empty name changes nothing, and a missing intent or extras returns before the
        // codes are read.
        if (Activity.RESULT_OK == resultCode && requestCode == 1) {
            val name = extras.getString("deviceName")
            if (!TextUtils.isEmpty(name)) {
                titleText!!.text = name
                titleText!!.setSingleLine(true)
                titleText!!.isSelected = true
                cameraNameEchoText!!.text = name
                // camera.name is updated too, so later reads of the name use the new one.
                camera?.name = name ?: ""
            }
        }
    }

    /**
     * Asks the device for its state, shows the FM bar and, when a name is known, shows it as a
     * scrolling playing line. The player gets the name in every case.
     */
    fun showMusicPlaying() {
        sendCommand("CHECK_ONLINE")
        checkOnlineLayout?.visibility = View.VISIBLE
        if (musicName.length > 0) {
            currentMusicText?.text = resources.getString(R.string.device_playing) + musicName
            marqueeText(currentMusicText)
        }
        fmPlayer.setSongName(musicName)
    }

    /**
     * Returns true and shows a toast when the device sleeps; callers use it to refuse an action.
     */
    fun checkSleeping(): Boolean {
        return if (isSleeping) {
            activity?.let { ToastUtil.showCenter(it, getString(R.string.baby_sleeping)) }
            true
        } else {
            false
        }
    }

    @Synchronized
    fun refreshDeviceState() {
        sendCommand("CHECK_ONLINE")
        val curAIMode: Any = Baby2App.data?.curAIMode ?: camera?.babyMode ?: 0
        sendCommand("AIModePage," + curAIMode)
        sendCommand("GetAIMode")
        sendCommand("GET_MP3_PLAYINFO")
    }

    /**
     * The non-compact branch sets height 0 with ratio "h,16:9", so ConstraintLayout derives the
     * height from the full width; 360 dp wide gives about 202 dp. The cover margins go from 10 to
     * 25 dp.
     */
    fun updateVideoLayout(compact: Boolean) {
        val params = cardHeart!!.layoutParams as ConstraintLayout.LayoutParams
        val iconParams = coverImage!!.layoutParams as ConstraintLayout.LayoutParams
        if (compact) {
            // The compact card keeps a fixed 103dp height.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ScreenUtils.dpToPx(context, 103.0f)
            iconParams.topMargin = ScreenUtils.dpToPx(context, 10.0f)
            iconParams.bottomMargin = ScreenUtils.dpToPx(context, 10.0f)
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = 0
            params.dimensionRatio = "h,16:9"
            iconParams.topMargin = ScreenUtils.dpToPx(context, 25.0f)
            iconParams.bottomMargin = ScreenUtils.dpToPx(context, 25.0f)
        }
        cardHeart!!.layoutParams = params
        coverImage!!.layoutParams = iconParams
    }

    /**
     * Starts or stops a local recording of the stream into a new file under this camera's video
     * path. It needs an activity and mounted external storage.
     */
    fun toggleRecord() {
        if (activity == null) {
            return
        }
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showTop(activity, getString(R.string.tips_no_sdcard))
            return
        }
        // isRecording and the 00:00 display are set before startRecord runs; a non-zero result
        // from startRecord undoes both and passes the path to FileUtils.delete, and only a result of 0 starts
        // the timer.
        if (!isRecording) {
            recordFilePath = FilePathUtil.createVideoFilePath(activity, camera?.deviceId)
            FileUtils.createOrExistsFile(recordFilePath)
            isRecording = true
            updateRecordState(true, "00:00")
            if (TencentIOT.Companion.getInstance().startRecord(recordFilePath) != 0) {
                ToastUtil.showBottom2(context, getString(R.string.toast_record_error))
                FileUtils.delete(recordFilePath)
                isRecording = false
                updateRecordState(false, "")
            } else {
                // 录像计时
                val message = Message()
                // Message 91 starts at 0 seconds. handleMessage schedules the next one every
                // second with arg1 increased by one.
                message.what = MSG_UPDATE_RECORD_TIME
                message.arg1 = 0
                // 发送失败时重试
                var sent = handler?.sendMessage(message) ?: false
                while (!sent) {
                    sent = handler?.sendMessage(message) ?: false
                }
            }
        } else {
            isRecording = false
            // The flag is cleared first and the timer messages removed; the file is passed to
            // MediaFileDBUtils.notifyVideoChanged before the result is checked, and a non-zero result
            // also sends the path to FileUtils.delete.
            val stopRecord = TencentIOT.Companion.getInstance().stopRecord()
            handler?.removeMessages(MSG_UPDATE_RECORD_TIME)
            MediaFileDBUtils.notifyVideoChanged(recordFilePath)
            if (stopRecord == 0) {
                ToastUtil.showCenter(activity, activity.resources.getString(R.string.toast_record_ok))
            } else {
                FileUtils.delete(recordFilePath)
                ToastUtil.showCenter(activity, activity.resources.getString(R.string.toast_record_fail))
            }
            updateRecordState(false, "")
        }
    }

    /**
     * Leaves the screen when WatchTimeUtils reports success for the settings JSON. It runs on each
     * resume.
     */
    fun updateWatchTime() {
        WatchTimeUtils.checkPermissionJson(settingsJson) { success: Boolean ->
            if (success) goBack()
        }
    }

    /**
     * Disables both record buttons while recording; message 91 enables them again at 3 seconds.
     * Only the side that isFullScreen selects gets the time text and the panel.
     */
    fun updateRecordState(recording: Boolean, time: String) {
        albumIcon!!.isEnabled = !recording
        fullRecordButton!!.isEnabled = !recording
        if (isFullScreen) {
            fullRecordTimeText!!.text = time
            fullRecordLayout!!.visibility = if (recording) View.VISIBLE else View.GONE
            fullRecordButton!!.setImageResource(
                if (recording) R.drawable.live_view_iv_record_disable else R.drawable.live_view_iv_record_enable
            )
        } else {
            recordTimeText!!.text = time
            bottomPanel!!.visibility = if (recording) View.VISIBLE else View.GONE
            albumIcon!!.setImageResource(
                if (recording) R.drawable.simcam_window_video_press else R.drawable.simcam_window_video_nonpress
            )
        }
    }

    /**
     * From TIRAMISU on, RECEIVER_NOT_EXPORTED keeps the receiver to this app's own broadcasts.
     * openFloatWindow sends its action with the package set.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    fun registerFloatWindowReceiver() {
        val filter = IntentFilter()
        filter.addAction("com.bridarex.cn.aiothd.action.FLOATWINDOW")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context?.registerReceiver(FloatWindowReceiver.Companion.getInstance(), filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context?.registerReceiver(FloatWindowReceiver.Companion.getInstance(), filter)
        }
    }


    /**
     * Binds the landscape views, the direction pad included. It must run before bindViews and
     * bindListeners.
     */
    fun initFullscreenViews() {
        fullFloatWindowButton = rootView?.findViewById(R.id.full_float_window)
        bottomLayout = rootView?.findViewById(R.id.ll_fullscreen_bottom)
        fullscreenBar = rootView?.findViewById(R.id.rl_fullscreen_title)
        fullSnapshotButton = rootView?.findViewById(R.id.btn_full_snapshot)
        fullRecordButton = rootView?.findViewById(R.id.btn_full_videoRecord)
        fullSpeakButton = rootView?.findViewById(R.id.btn_full_speak)
        localVoiceButton = rootView?.findViewById(R.id.btn_local_voice)
        qualityButton = rootView?.findViewById(R.id.qualitychange_bt)
        scaleButton = rootView?.findViewById(R.id.videoScale)
        fullRecordTimeText = rootView?.findViewById(R.id.fullRecord_time)
        fullRecordLayout = rootView?.findViewById(R.id.fullRecord_layout)
        fullBackButton = rootView?.findViewById(R.id.fullback_video)
        controlView = rootView?.findViewById(R.id.landscapeControl)
        fullTemperatureText = rootView?.findViewById(R.id.fullTemperature)
        fullHumidityText = rootView?.findViewById(R.id.fullHumidity)
        scaleButton?.visibility = View.VISIBLE
    }

    /**
     * Stores the sleep flag. Sleeping sets mp3_state to 0 and shows the sleeping layout on the
     * main thread. Waking restores the preview through message 661 only when the sleep layout is
     * showing.
     */
    fun setSleepViewState(sleeping: Boolean) {
        isSleeping = sleeping
        if (sleeping) {
            Baby2App.data?.mp3_state = 0
            lifecycleScope.launch(Dispatchers.Main) {
                showSleepingState()
            }
        } else {
            if (sleepLayout?.visibility == View.VISIBLE) {
                handler?.sendEmptyMessage(MSG_INIT_PREVIEW_STATE)
            }
        }
    }

    /**
     * Follows the drawer's drag. Offset 0 means closed: it sets autoPlay, the unselected menu icon
     * and the rounded background. Any other offset means open, with the selected icon and a plain
     * white background.
     */
    fun initDrawerCallback() {
        drawerLayout!!.setOnDragCallback(object : VerticalDrawerControlLayout.DragCallback {
            override fun onProgress(offset: Float) {
                if (isDragLocked) {
                    return
                }
                if (activity == null) {
                    return
                }
                if (offset == 0.0f) {
                    autoPlay = true
                    cameraIcon3!!.setImageResource(R.drawable.babypro_menu_unselect)
                    controlsLayout!!.background = activity.resources
                        .getDrawableForDensity(R.drawable.shape_ractangle_bottom_witer_rad15, 0, null)
                } else {
                    autoPlay = false
                    cameraIcon3!!.setImageResource(R.drawable.babypro_menu_select)
                    controlsLayout!!.setBackgroundColor(activity.resources.getColor(R.color.white, null))
                }
            }
        })
    }

    /**
     * Single line, selected and focusable are what a TextView needs to scroll MARQUEE-ellipsized
     * text. A null view is skipped.
     */
    fun marqueeText(view: TextView?) {
        view?.ellipsize = TextUtils.TruncateAt.MARQUEE
        view?.setSingleLine(true)
        view?.isSelected = true
        view?.isFocusable = true
        view?.isFocusableInTouchMode = true
    }

    /**
     * Both direction widgets share controlListener, so either one sends the same commands.
     */
    fun initControlListener() {
        controlView?.setOnControlListener(controlListener)
        controlMenuView?.setOnControlListener(controlListener)
    }

    /**
     * Three icon steps: below 30, below 60, and the rest. Example: 45 picks ic_wifi_state02.
     */
    fun updateWifiIcon(i: Int) {
        if (i < 30) {
            bottomRightControl!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(
                    R.drawable.ic_wifi_state01, 0, null
                ), null, null, null
            )
        } else if (i < 60) {
            bottomRightControl!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(
                    R.drawable.ic_wifi_state02, 0, null
                ), null, null, null
            )
        } else {
            bottomRightControl!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(
                    R.drawable.ic_wifi_state03, 0, null
                ), null, null, null
            )
        }
    }

    override fun destroy() {
        Baby2App.instance.onDeviceDestroy()
    }

    /**
     * Binds the portrait and drawer views, then hands the drawer and the FM bar to fmPlayer with
     * the start and stop callbacks, and queries the VIP badge. The view ids show which widget each
     * field holds.
     */
    fun bindViews() {
        titleText = rootView?.findViewById(R.id.tv_title)
        layoutHeart = rootView?.findViewById(R.id.portraitTopLayout)
        bottomRow = rootView?.findViewById(R.id.rl_portrait_title)
        bottomLayout2 = rootView?.findViewById(R.id.bottomLayout)
        cardHeart = rootView?.findViewById(R.id.rl_picture)
        cardExtra = rootView?.findViewById(R.id.card_picture)
        controlLayout = rootView?.findViewById(R.id.rl_setting)
        backIcon3 = rootView?.findViewById(R.id.update_firmware_tips)
        backButton = rootView?.findViewById(R.id.iv_back)
        coverImage = rootView?.findViewById(R.id.iv_cover)
        monitor = rootView?.findViewById(R.id.tv_monitor)
        backIcon = rootView?.findViewById(R.id.full_screen)
        floatWindowButton = rootView?.findViewById(R.id.float_window)
        albumIcon = rootView?.findViewById(R.id.bt_videoRecord)
        recordTimeText = rootView?.findViewById(R.id.tv_record_time)
        speakButton = rootView?.findViewById(R.id.bt_speak)
        albumIcon2 = rootView?.findViewById(R.id.bt_voice)
        bottomPanel = rootView?.findViewById(R.id.rlayout_reconding)
        qualityChangeButton = rootView?.findViewById(R.id.quality_change)
        pictureButton = rootView?.findViewById(R.id.bt_picture)
        awakeLayout = rootView?.findViewById(R.id.monitor_top)
        noPictureImage = rootView?.findViewById(R.id.iv_no_picture)
        layoutBottom = rootView?.findViewById(R.id.noPictureLayout)
        cameraIcon3 = rootView?.findViewById(R.id.iv_light)
        monitorBackgroundImage = rootView?.findViewById(R.id.iv_monitor_background)
        sleepLayout = rootView?.findViewById(R.id.cl_baby_state)
        deviceStateIcon = rootView?.findViewById(R.id.iv_device_state)
        deviceStateText = rootView?.findViewById(R.id.tv_device_state)
        deviceStateTextSecondary = rootView?.findViewById(R.id.tv_device_state01)
        batteryIcon = rootView?.findViewById(R.id.iv_sleep)
        sleepCard = rootView?.findViewById(R.id.card_sleep)
        bottomCard = rootView?.findViewById(R.id.card_breathe_monitoring)
        cardBottom = rootView?.findViewById(R.id.card_fm)
        deleteIcon = rootView?.findViewById(R.id.iv_sdcard)
        hintView2 = rootView?.findViewById(R.id.tv_setting)
        breathIconView = rootView?.findViewById(R.id.view_space)
        controlsLayout = rootView?.findViewById(R.id.monitor_control)
        scrollView = rootView?.findViewById(R.id.scrollView)
        loadingLayout = rootView?.findViewById(R.id.proLoadingLayout)
        loadingProgressView = rootView?.findViewById(R.id.proLoadingView)
        drawerLayout = rootView?.findViewById(R.id.vertical_drawer_control_layout)
        controlMenuView = rootView?.findViewById(R.id.controlMenuView)
        ageText = rootView?.findViewById(R.id.btn_menu_reset)
        qualityText = rootView?.findViewById(R.id.btn_menu_fence)
        cameraNameEchoText = rootView?.findViewById(R.id.tv_title_full)
        modeText = rootView?.findViewById(R.id.tv_playback_setting)
        currentMusicText = rootView?.findViewById(R.id.tv_cur_music)
        hintView = rootView?.findViewById(R.id.musicCheck)
        aiModeText = rootView?.findViewById(R.id.modeTitleTv)
        marqueeText = rootView?.findViewById(R.id.modeDetailTv)
        aiModeIcon = rootView?.findViewById(R.id.modeIcon)
        cameraCard = rootView?.findViewById(R.id.card_mode)
        bottomLeftControl = rootView?.findViewById(R.id.tv_wifi_offline_size)
        bottomRightControl = rootView?.findViewById(R.id.tv_wifi_size)
        batteryText = rootView?.findViewById(R.id.unFullTemperature)
        statusText = rootView?.findViewById(R.id.unFullHumidity)
        breathStateTipsText = rootView?.findViewById(R.id.breath_state_tips)
        breathIcon = rootView?.findViewById(R.id.breath_state_cover)
        breathCoverImage = rootView?.findViewById(R.id.breath_cover)
        breathCountText = rootView?.findViewById(R.id.tv_heart)
        heartChart=rootView?.findViewById(R.id.heart_chart)
        breathStateText = rootView?.findViewById<TextView>(R.id.tv_breath_state)
        unitText = rootView?.findViewById(R.id.usingTutorial)
        deviceConnectStateText = rootView?.findViewById(R.id.deviceConnectState)
        breathText = rootView?.findViewById(R.id.checkReasonView)
        checkOnlineLayout = rootView?.findViewById(R.id.fl_fm_button)
        breathCardView = rootView?.findViewById(R.id.cardFmParlor)
        bottomBar = rootView?.findViewById(R.id.fmParlorLayout)
        fmParlorCheckView = rootView?.findViewById(R.id.fmParlorCheck)
        fmPlayer.bindViews(activity, drawerLayout, checkOnlineLayout, onLiveStart, onLiveStop)
        updateVipStatus()
    }

    /**
     * Takes the part after "_" if there is one, drops "%", and passes the number to the
     * weak-signal countdown and to the icon. Example: "x_45%" gives 45, which is below 60 but not
     * below 30, so state02 shows and no countdown starts. A non-numeric value throws from toInt,
     * which the try block of message 5 catches.
     */
    fun updateWifiSize(str: String) {
        var str = str
        if (str.contains("_")) {
            str = str.split("_")[1]
        }
        bottomRightControl!!.visibility = if (this.isFullScreen) View.INVISIBLE else View.VISIBLE
        if (!TextUtils.isEmpty(str)) {
            var substring = if (str.contains("_")) str.substringAfterLast("_") else str
            substring = substring.replace("%", "")
            startCountdownIfNeeded(substring.toInt())
            updateWifiIcon(substring.toInt())
        }
    }

    /**
     * Answer from a notice dialog. 0 opens Baby2FirmwareUpdateActivity for this camera. 1 fetches
     * the OTA notes again when FIRMWARE is "1", a version is known and permissionStatus is 0.
     * Other values only dismiss.
     */
    override fun onResult(dialogFragment: DialogFragment, i: Int) {
        dialogFragment.dismiss()
        if (i != 0) {
            if (i == 1) {
                if (!TextUtils.isEmpty(babyAge3) && !TextUtils.isEmpty(this.firmwareVersion)) {
                    if ("1" == babyAge3 && this.permissionStatus == 0) {
                        loadOtaContent(this.firmwareVersion)
                        return
                    }
                    return
                }
                return
            }
            return
        }
        val bundle = Bundle()
        bundle.putString("deviceId", this.camera?.deviceId)
        bundle.putString("BEAT", "")
        ActivityNavigator.startActivity(
            activity, Baby2FirmwareUpdateActivity::class.java, bundle
        )
    }

    /**
     * Explains 2K before the first switch. Both buttons restart the stream at "super/2k", but only
     * confirm calls saveCameraFlag. After confirm, switchQuality goes straight to 2K; after the
     * other button the dialog appears again next time. In full screen the dialog is half the
     * screen wide and immersive.
     */
    fun showHighResDialog() {
        val activity = activity ?: return
        val string = resources.getString(R.string.baby_2k_content)
        val string2 = resources.getString(R.string.baby_2k_not_reminder)
        val string3 = resources.getString(R.string.confirm)
        val color = resources.getColor(R.color.app_color, null)
        val commonDialog = CommonDialog.getOrCreate(activity)
        commonDialog.setContentWithGravity(
            string, activity.resources.getColor(R.color.black, null), 8388611
        )
        commonDialog.setCancelTextAndColor(
            string2, activity.resources.getColor(R.color.basis_gray, null)
        )
        commonDialog.setConfirmTextAndColor(string3, color)
        if (isFullScreen) {
            commonDialog.setDialogWidth((ScreenUtils.getScreenWidth(activity) * 0.5).toInt())
            commonDialog.setImmersive(true)
        }
        commonDialog.setDialogGravity(Gravity.CENTER)
        commonDialog.setListener(object : DialogActionListener {
            override fun onConfirm(dialog: Dialog) {
                dialog.dismiss()
                saveCameraFlag()
                val instance = TencentIOT.instance
                instance.stopStream()
                TencentIOT.instance
                    .startStream(monitor, "super/2k", 0, soundEnabled)
                showQualityTip(0, R.string.live_view_switching_to_fhd_please_wait)
            }

            override fun onCancel(dialog: Dialog) {
                dialog.dismiss()
                val instance = TencentIOT.instance
                instance.stopStream()
                TencentIOT.instance
                    .startStream(monitor, "super/2k", 0, soundEnabled)
                showQualityTip(0, R.string.live_view_switching_to_fhd_please_wait)
            }
        }).show()
    }

    fun showAiSettingDialog() {
        // Shown only while permissionStatus is 0 and aiSettingShown is false. The baby's age is
        // passed in months, derived from babyAge.
        if (permissionStatus == 0 && !aiSettingShown) {
            val dialog = BabyTencentAISettingDialog
            val fragmentManager = parentFragmentManager
            val i = ScreenUtils.getAgeInMonths(babyAge)
            dialog.show(fragmentManager, i, camera?.deviceId) { openSleepSettings() }
        }
    }

    /**
     * Hiding releases the live view. Showing again picks a path from babyState: -1003 reconnects,
     * 0 shows offline, and anything else, a missing camera included, starts the preview.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            releaseLive()
        } else {
            val iOTCamera: IOTCamera? = this.camera
            val valueOf = iOTCamera?.babyState
            if (valueOf == null || valueOf.toInt() != -1003) {
                if (valueOf != null && valueOf.toInt() == 0) {
                    showOfflineState()
                    return
                }
                startPreview()
            } else {
                showStateConnecting()
            }
        }
        super.onHiddenChanged(hidden)
    }

    /**
     * A positive babyState counts as online: 1004 from a connected callback does, while 0, -1003
     * and -1004 do not.
     */
    fun hasBabyState(): Boolean {
        val iOTCamera: IOTCamera? = this.camera
        return (iOTCamera?.babyState ?: 0) > 0
    }

    /**
     * Shown when loading stalls: it stops the ticks, shows the slow-connection text with the check
     * link, and makes the buttons unclickable. While cameraQuality is 11 or less, a change-route
     * link is appended; above that, plain text is shown with the full-width comma removed.
     */
    fun showConnectingTips() {
        stopRecordTimer()

        loadingLayout!!.visibility = View.VISIBLE
        autoReloadLayout!!.visibility = View.GONE
        deviceConnectStateText?.visibility = View.VISIBLE
        breathText?.visibility = View.VISIBLE
        breathText?.setOnClickListener { view: View ->
            showCheckConnectPopup(view)
        }

        setButtonsClickable(false)
        if (cameraQuality <= 11) {
            SpanUtils.with(
                deviceConnectStateText
            ).append(
                resources.getString(R.string.device_connect_slow)
            ).setForegroundColor(resources.getColor(R.color.white, null)).append(
                resources.getString(R.string.change_route)
            ).setClickSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    loadDeviceInfo()
                }

                override fun updateDrawState(textPaint: TextPaint) {
                    textPaint.setColor(resources.getColor(R.color.growth_tips_color, null))
                    textPaint.isUnderlineText = true
                }
            }).create()
        } else {
            val text = resources.getString(R.string.device_connect_slow).replace("，", "")
            SpanUtils.with(deviceConnectStateText).append(text).setForegroundColor(resources.getColor(R.color.white, null))
                .create()
        }
    }

    /**
     * True after saveCameraFlag for this camera; getBoolean returns false for a missing key.
     */
    fun is2KAvailable(): Boolean {
        return SPUtils.getInstance("BABY2").getBoolean(
            "BABY2_2K_" + camera?.deviceId
        )
    }

    /**
     * True when str differs from the version saved by saveFirmwareVersion, including when nothing
     * is saved and str is non-empty.
     */
    fun isVersionChanged(str: String?): Boolean {
        return !TextUtils.equals(
            str, SPUtils.getInstance("BABY2").getString("BABY2_VER_" + camera?.deviceId)
        )
    }

    /**
     * Releases the live view, connects HappyMusicApp to this camera and starts its session, then
     * opens the page with permissionStatus. onResume starts the preview again when the user comes
     * back.
     */
    fun openActivityWithCamera(activityClass: Class<*>) {
        updateLiveState(false)
        val bundle = Bundle().apply {
            putInt("permissionStatus", permissionStatus)
        }
        val app = HappyMusicApp
        app.connectCamera(listOf(camera?.deviceId ?: ""), camera)
        app.startSession(getActivity() as AppCompatActivity, camera?.originalUid)
        ActivityNavigator.start(context, activityClass, bundle)
    }

    /**
     * Asks for overlay permission. Confirm launches the system overlay settings through
     * overlayPermissionLauncher, whose result calls refreshDeviceState. The launcher exists only
     * when permission was missing at getContentView.
     */
    fun showFloatWindowPermissionDialog() {
        CommonDialog.getOrCreate(getActivity())
            .setTitleAndColor(resources.getString(R.string.float_window_permission), resources.getColor(R.color.basis_black, null))
            .setContentAndColor(resources.getString(R.string.float_window_permission_tips), resources.getColor(R.color.basis_black, null))
            .setCancelText(getString(R.string.Cancel))
            .setConfirmTextAndColor(getString(R.string.dialog_permission_confirm), resources.getColor(R.color.growth_tips_color, null))
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()

                    val permission: ActivityResultLauncher<Intent> = overlayPermissionLauncher!!

                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION
                    )
                    permission.launch(intent)
                }
            })
            .show()
    }

    /**
     * One handler for every view id, returning early without a context. Most device actions
     * require hasBabyState, refuse while sleeping through checkSleeping, and check the permission
     * fields first.
     */
    override fun onClick(v: View) {
        if (context == null) {
            return
        }

        val viewId = v.id
        when {

            viewId == R.id.full_screen -> {
                cameraIcon3!!.setImageResource(R.drawable.babypro_menu_unselect)
                isFullScreen = true
                setDrawMeunOpen(false)
                enterFullScreen()
            }
            // Without overlay permission the permission dialog shows; with it,
            // checkOverlayPermission opens the float window.
            viewId == R.id.float_window || viewId == R.id.full_float_window -> {
                if (!Settings.canDrawOverlays(getActivity())) {
                    showFloatWindowPermissionDialog()
                } else {
                    checkOverlayPermission()
                }
            }
            // Portrait quality popup. It needs the device online and no recording, and a second
            // tap closes an open popup.
            viewId == R.id.quality_change -> {
                if (!hasBabyState()) return
                if (isRecording) {
                    ToastUtil.showCenter(
                        context,
                        context!!.resources.getString(R.string.live_view_record_resolution_block)
                    )
                    return
                }
                val act = getActivity()
                if (act != null && act.isFinishing) {
                    return
                }
                val manager = ResolutionPopupHelper
                if (manager.getInstance(context!!).isShowing()) {
                    manager.getInstance(context!!).dismiss()
                } else {
                    manager.getInstance(context!!).show(
                        "30", bottomRow, awakeLayout, currentQuality
                    ) { mode: Int ->
                        switchQuality(mode)
                    }
                        .hideDelayed(200L)
                }
            }

            // Record and snapshot both go through the storage permission; captureMode tells
            // onStoragePermissionResult what to run.
            viewId == R.id.bt_videoRecord || viewId == R.id.btn_full_videoRecord ->
                if (!checkSleeping()) {
                    captureMode = "videoRecord"
                    PermissionHelper.requestStorage(activity) { granted -> onStoragePermissionResult(granted) }
                }

            viewId == R.id.bt_picture || viewId == R.id.btn_full_snapshot ->
                if (!checkSleeping()) {
                    captureMode = "picture"
                    PermissionHelper.requestStorage(activity) { granted -> onStoragePermissionResult(granted) }
                }

            // Toggles music appeasing. A non-zero permissionStatus skips the toggle and opens the
            // music page instead, unless accountRole is 1. With both APPEASE and MUSIC_APPEASING
            // at "1" the toggle turns appeasing off; otherwise it turns it on.
            viewId == R.id.musicCheck || viewId == R.id.fmParlorLayout -> {
                if (camera == null || !hasBabyState()) {
                    ToastUtil.showCenter(context, getString(R.string.baby_offline))
                    return
                }
                if (permissionStatus != 0) {
                    if (accountRole == 1) {
                        ToastUtil.showCenter(context, resources.getString(R.string.share_accout_no_permission))
                    } else {
                        openActivityWithCamera(HappyMusicDetailActivity::class.java)
                    }
                } else if (!checkSleeping()) {
                    val data = Baby2App.data?:return
                    if ("1" == data.APPEASE && "1" == data.MUSIC_APPEASING) {
                        sendCommand("MUSIC_APPEASING,0")
                    } else {
                        // An empty or blank CRY_APPEASE is sent as "0". For example, "" gives
                        // "BABY_CRY_APPEASE,1,0", and "2" gives "BABY_CRY_APPEASE,1,2".
                        val value = if (data.CRY_APPEASE.isNullOrBlank()) "0" else data.CRY_APPEASE
                        sendCommand("BABY_CRY_APPEASE,1,$value")
                        sendCommand("MUSIC_APPEASING,1")
                    }
                }
            }

            // Talk needs allowSpeakPermission 0, an awake device and the microphone permission. A
            // missing permission is requested, and a grant starts talk one second later.
            viewId == R.id.bt_speak -> {
                if (allowSpeakPermission != 0) {
                    ToastUtil.showCenter(context, getString(R.string.account_authorization))
                    return
                }
                if (!checkSleeping()) {
                    if (PermissionHelper.hasMicrophonePermission(context)) speakEvent() else PermissionHelper.requestMicrophone(activity) { granted -> onAudioPermissionResult(granted) }
                }
            }

            // Portrait voice toggle, refused when offline, when babyVoicePermission is set, or
            // while sleeping.
            viewId == R.id.bt_voice -> {
                if (!hasBabyState()) return
                if (babyVoicePermission != 0) {
                    ToastUtil.showCenter(context, getString(R.string.account_authorization))
                    return
                }
                if (!checkSleeping())
                    setSoundEnabled(!soundEnabled)
            }

            // Opens or closes the direction drawer. Restricted accounts need permissionControl
            // "0", and without device data it only requests state. setDrawMeunOpen(autoPlay) opens
            // a closed drawer and closes an open one.
            viewId == R.id.iv_light -> {
                if (permissionStatus != 0) {
                    if ("0" != camera?.permissionControl) {
                        ToastUtil.showCenter(context, getString(R.string.account_authorization))
                        return
                    }
                }
                if (camera == null || !hasBabyState()){
                    ToastUtil.showCenter(context, getString(R.string.baby_offline))
                    return
                }
                Baby2App.data?: run {
                    refreshDeviceState()
                    return
                }
                setDrawMeunOpen(autoPlay)
            }


            viewId == R.id.iv_back -> goBack()
            viewId == R.id.rl_setting -> openSettings()
            // The picture card opens the device's album, as the other Tencent cameras' cards do.
            viewId == R.id.rl_picture -> {
                setDrawMeunOpen(false)
                val bundle = Bundle()
                bundle.putString("deviceId", camera?.deviceId)
                bundle.putInt("permissionStatus", permissionStatus)
                bundle.putInt("collect", collectPermission)
                bundle.putInt("deviceType", 30)
                bundle.putString("flag", "baby2-tencent")
                ActivityNavigator.startActivity(context, BabyAlbumActivity::class.java, bundle)
            }
            // The sleep icon asks to turn the camera off, and the secondary state text asks to
            // turn it on. Both need the device online.
            viewId == R.id.iv_sleep -> if (hasBabyState()) openSetting(true)
            viewId == R.id.tv_device_state01 -> if (hasBabyState()) openSetting(false)
            viewId == R.id.fullback_video -> exitFullScreen()
            // Landscape voice toggle. Unlike bt_voice, it does not check the online or the
            // sleeping state.
            viewId == R.id.btn_local_voice -> {
                if (babyVoicePermission != 0) {
                    ToastUtil.showCenter(context, getString(R.string.account_authorization))
                    return
                }
                setSoundEnabled(!soundEnabled)

            }
            viewId == R.id.btn_full_speak -> {
                if (allowSpeakPermission != 0) {
                    ToastUtil.showCenter(context, getString(R.string.account_authorization))
                    return
                }
                if (!checkSleeping()) {
                    if (PermissionHelper.hasMicrophonePermission(context)) speakEvent() else PermissionHelper.requestMicrophone(activity) { granted -> onAudioPermissionResult(granted) }
                }
            }
            // Landscape quality menu: ResolutionDialog takes the place of the portrait popup, with
            // the same recording and finishing checks.
            viewId == R.id.qualitychange_bt -> {
                if (isRecording) {
                    ToastUtil.showCenter(
                        context,
                        context!!.resources.getString(R.string.live_view_record_resolution_block)
                    )
                    return
                }
                val act = getActivity()
                if (act != null && act.isFinishing) {
                    return
                }
                val manager = ResolutionDialog
                if (manager.getInstance(context!!).isShowing()) {
                    manager.getInstance(context!!).dismiss()
                } else {
                    val act1 = getActivity()
                    if (act1 != null && !act1.isFinishing()) {
                        val act2 = getActivity()
                        if (act2 != null && !act2.isDestroyed()) {
                            manager.getInstance(context!!)
                                .setConfig(currentQuality, "30")
                                .setListener { mode: Int ->
                                    switchQuality(mode)
                                }
                                .showResolutionMenu()
                        }
                    }
                }
            }
            // Sleep report. ClickUtils.isFastClickSlow drops quick repeats, and the live view is
            // released before the page opens.
            viewId == R.id.card_sleep -> {
                val sleepCard = sleepCard!!

                if (ClickUtils.isFastClickSlow(sleepCard, true)) {
                    return
                }

                updateLiveState(false)
                val sleepBundle = Bundle().apply {
                    putString("deviceId", camera?.deviceId)
                    putInt("deviceType", 30)
                }
                ActivityNavigator.start(getActivity(), SleepReportActivity::class.java, sleepBundle)
            }


            // Motor reset needs the drawer open (autoPlay false) and a device that is awake and
            // online.
            viewId == R.id.btn_menu_reset -> {
                if (autoPlay) return
                if (checkSleeping()) return
                if (!hasBabyState()) {
                    ToastUtil.showCenter(context, getString(R.string.baby_offline))
                    return
                }
                sendCommand("SET_MOTOR_RESET")
                ToastUtil.showCenter(context, getString(R.string.baby_menu_reset_tips))
            }
            // FENCE_ACTIVITY "0" offers the fence setup dialog; any other value sends
            // SET_MOTOR_BACK.
            viewId == R.id.btn_menu_fence -> {
                if (permissionStatus != 0) {
                    ToastUtil.showCenter(context, getString(R.string.account_authorization))
                    return
                }
                if (autoPlay) return
                if (checkSleeping()) return
                if (!hasBabyState()) {
                    ToastUtil.showCenter(context, getString(R.string.baby_offline))
                    return
                }
                if (Baby2App.data == null) {
                    refreshDeviceState()
                    return
                }
                val data = Baby2App.data!!

                if ("0" == data.FENCE_ACTIVITY) {
                    openFenceSetting()
                } else {
                    sendCommand("SET_MOTOR_BACK")
                    ToastUtil.showCenter(context, getString(R.string.baby_menu_fence_tips))
                }
            }

            // Playback: SD_STATE "1" or "2" only shows an SD toast. Otherwise loading is hidden,
            // an active talk is toggled off and the playback page opens.
            viewId == R.id.tv_playback_setting -> {
                if (checkSleeping()) return
                if (Baby2App.data == null) {
                    refreshDeviceState()
                    return
                }
                val data = Baby2App.data!!
                val sdState = data.SD_STATE
                if ("1" == sdState) {
                    ToastUtil.showCenter(context, resources.getString(R.string.playback_no_sdcard))
                } else if ("2" == sdState) {
                    ToastUtil.showCenter(context, resources.getString(R.string.sd_exception))
                } else {
                    hideLoadingState()
                    if (isSpeaking){
                        speakEvent()
                    }
                    ActivityNavigator.start(context, Baby2PlayBackActivity::class.java, null)
                }
            }

            // FM cards are refused for accountRole 1 or while sleeping, debounced on the sleep
            // card's view, and open the music detail page when the device is online.
            viewId == R.id.card_fm || viewId == R.id.cardFmParlor -> {

                if (accountRole == 1) {
                    ToastUtil.showCenter(context, resources.getString(R.string.share_accout_no_permission))
                    return
                }

                if (checkSleeping()) return
                if (ClickUtils.isFastClickSlow(sleepCard!!, true)) return
                if (hasBabyState()){
                    openActivityWithCamera(HappyMusicDetailActivity::class.java)
                } else {
                    ToastUtil.showCenter(context, getString(R.string.camera_connet))
                }
            }

            viewId == R.id.card_breathe_monitoring -> openBreatheMonitoring()

            // Scale menu: an open dialog is dismissed, and the menu is shown again with the two
            // modeNames labels and the saved scale selected.
            viewId == R.id.videoScale -> {
                val manager = ResolutionDialog
                if (manager.getInstance(context!!).isShowing()) {
                    manager.getInstance(context!!).dismiss()
                }

                manager.getInstance(context!!)
                    .setConfig(MMKV.defaultMMKV().decodeInt("VideoScale", 0),"")
                    .setListener { mode: Int ->
                        setVideoScale(mode)
                    }
                    .showResolutionTexts(modeNames!![0], modeNames!![1],"")
            }

            // The AI mode card opens the settings page for babyMode 0, 1 or 3; other modes open
            // nothing.
            viewId == R.id.card_mode -> {
                if (permissionStatus != 0) {
                    ToastUtil.showCenter(context, getString(R.string.account_authorization))
                    return
                }

                if (ClickUtils.isFastClickSlow(cameraCard!!, true)) return
                if (checkSleeping()) return
                if (hasBabyState()) {
                    when (camera?.babyMode) {
                        0 -> ActivityNavigator.start(getActivity(), Baby2SettingSleepActivity::class.java, null)
                        1 -> ActivityNavigator.start(getActivity(), Baby2SettingParlorActivity::class.java, null)
                        3 -> ActivityNavigator.start(getActivity(), Baby2SettingAloneActivity::class.java, null)
                    }
                } else {
                    ToastUtil.showCenter(context, getString(R.string.camera_connet))
                }
            }
        }
    }

    /**
     * Posts NeedRefresh for the previous screen before finishing the activity.
     */
    fun goBack() {
        EventBus.getDefault().post(KeyValueSlot("NeedRefresh", null))
        ActivityNavigator.finish(getActivity())
    }

    /**
     * Rotation drives the same paths as the buttons: landscape enters full screen and portrait
     * leaves it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullScreen()
        } else {
            exitFullScreen()

        }
    }

    /**
     * Clears loading and dialogs, then restarts the loading progress with target 90, so the
     * slow-connection tips appear once the counter reaches 90.
     */
    fun resetUi() {
        hideLoadingState()
        cancelDialog()
        setVideoRotation(90f)
    }

    /**
     * Animates the overlay bars in or out, 300 ms each, depending on whether the bottom bar is
     * currently visible. In full screen the direction pad is shown again only for permission 0 or
     * permissionControl "0".
     */
    fun toggleControlVisibility() {
        if (!isFullScreen) {

            if (bottomLayout2!!.visibility == View.VISIBLE) {
                ViewAnimUtils.hideWithAnim(bottomLayout2, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L)
                ViewAnimUtils.hideWithAnim(layoutHeart, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L)
            } else {
                ViewAnimUtils.showWithAnim(bottomLayout2, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L)
                ViewAnimUtils.showWithAnim(layoutHeart, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L)
            }
        } else {
            // 全屏状态下切换控件的可见性
            if (bottomLayout!!.visibility == View.VISIBLE) {
                ViewAnimUtils.hideWithAnim(bottomLayout, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L)
                ViewAnimUtils.hideWithAnim(fullscreenBar, ViewAnimUtils.Anim.RIGHT_TO_LEFT, 300L)
                ViewAnimUtils.hideWithAnim(controlView, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L)

            } else {
                ViewAnimUtils.showWithAnim(bottomLayout, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L)
                ViewAnimUtils.showWithAnim(fullscreenBar, ViewAnimUtils.Anim.RIGHT_TO_LEFT, 300L)
                if (permissionStatus!=0&&!TextUtils.equals("0", camera?.permissionControl)){
                    return
                }

                ViewAnimUtils.showWithAnim(controlView, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L)

            }


        }
    }

    /**
     * Stops the watch-time timer and releases the live view, both callbacks and Baby2App's
     * resources.
     */
    override fun onDestroy() {
        super.onDestroy()
        WatchTimeUtils.stopTimer()
        releaseLive()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        Baby2App.removeDeviceStatusCallback(deviceStatusCallback)
        releaseAppResources()
        // Reset the value stored for this device when it no longer matches the current date
        if (SpUtils.getString(context, camera?.deviceId) != DateTimeHelper.getTodayDate()) {
            SpUtils.putString(context, camera?.deviceId, "")
        }
    }

    /**
     * Shows the offline card with a link that toggles BabyOfflineHelpPopupView, hides the video
     * and the room reading, and stops any recording.
     */
    fun showOfflineState() {
        cancelDialog()
        fullTemperatureText!!.visibility = View.GONE
        awakeLayout!!.visibility = View.INVISIBLE
        deviceStateTextSecondary!!.visibility = View.GONE
        sleepLayout!!.visibility = View.VISIBLE
        deviceStateIcon!!.setImageResource(R.drawable.device_offline)
        deviceStateIcon!!.isEnabled = false

        context?.let {
            SpanUtils.with(deviceStateText).append(it.resources.getString(R.string.baby_device_offline_1))
                .setForegroundColor(it.resources.getColor(R.color.white, null)).append(" ").append(it.resources.getString(R.string.baby_device_offline_2))
                .setForegroundColor(it.resources.getColor(R.color.app_color, null))
                .setClickSpan(object : ClickableSpan() {
                    override fun onClick(view: View) {
                        val popup = offlinePopup
                        if (popup != null && popup.isShow) {
                            offlinePopup!!.dismiss()
                        } else {
                            offlinePopup = XPopup.Builder(context).asCustom(BabyOfflineHelpPopupView(context!!)).show()
                        }
                    }
                }).create()
        }

        if (isRecording) {
            toggleRecord()
        }
    }

    /**
     * autoPlay is updated even when there is no context or drawer. The drawer only animates when its
     * state differs from the request, so repeat calls don't re-run the animation.
     */
    private fun setDrawMeunOpen(open: Boolean) {
        autoPlay = !open
        if (context != null && drawerLayout != null) {
            if (!open) {
                if (drawerLayout!!.isOpen()) {
                    controlsLayout!!.background = context!!.resources.getDrawableForDensity(
                        R.drawable.shape_ractangle_bottom_witer_rad15,
                        0,
                        null
                    )
                    drawerLayout!!.animateClose()
                }
            } else {
                if (!drawerLayout!!.isOpen()) {
                    controlsLayout!!.setBackgroundColor(
                        context!!.resources.getColor(
                            R.color.white,
                            null
                        )
                    )
                    drawerLayout!!.animateOpen()
                }
            }
        }
    }

    /**
     * Replaces the video with the sleeping card, stops recording and talk, hides the FM bar, turns
     * sound on and shows the placeholder. Only permission-0 accounts see the wake text under it.
     */
    private fun showSleepingState() {
        hideLoadingState()
        sleepLayout!!.visibility = View.VISIBLE
        awakeLayout!!.visibility = View.INVISIBLE
        deviceStateIcon!!.setImageResource(R.drawable.baby_device_sleeping_new)
        deviceStateIcon!!.isEnabled = false
        if (permissionStatus == 0) {
            deviceStateTextSecondary!!.visibility = View.VISIBLE
            deviceStateText!!.text = resources.getString(R.string.baby_sleeping)
        } else {
            deviceStateText!!.text = resources.getString(R.string.baby_sleeping)
            deviceStateTextSecondary!!.visibility = View.GONE
        }
        if (isRecording) {
            toggleRecord()
        }
        if (isSpeaking) {
            speakEvent()
        }
        hideFmTips()
        setSoundEnabled(true)
        monitorBackground(true)
    }

    /**
     * SD_STATE "1" and "2" are abnormal: the status dialog is created once, and "2" also offers
     * formatting once to permission-0 accounts. A normal state clears the stored SD state and
     * drops the status dialog.
     */
    private fun applySdCardState(state: String?) {
        val abnormal: Boolean = state == "1" || state == "2"
        if (!abnormal) {
            DeviceSDUtils.clearSdState(camera?.deviceId)
            sleepModeDialog?.dismiss()
            sleepModeDialog = null
        } else {
            if (sleepModeDialog == null) {
                sleepModeDialog = DeviceSDUtils.createSdStatusDialog(context!!, state == "1")
            }

            if (state == "2" && confirmDialog == null && permissionStatus == 0) {
                confirmDialog =
                    DeviceSDUtils.showSdExceptionDialog(activity, camera?.deviceId) {
                        formatSdCard()
                    }
            }
        }
    }

    /**
     * Builds the screen once. It registers with EventBus, creates the main-looper handler, reads
     * the camera, sets up overlay handling and inflates or reuses rootView. It then binds and
     * fills the views, configures the breathing chart and wires the listeners. Views are bound
     * before updateCameraInfo and bindListeners, which use them with !!.
     */
    override fun getContentView(): View {
        if (!EventBus.getDefault().isRegistered((this))) {
            EventBus.getDefault().register((this))
        }
        handler = Handler(Looper.getMainLooper(), callback)
        modeNames = mutableListOf<String>(
            context!!.getString(R.string.baby_fullscreen_scale),
            "16:9"
        ).toTypedArray()
        camera = Baby2App.camera

        //请求权限
        if (!Settings.canDrawOverlays(activity)) {
            // registerForActivityResult has to be called before the fragment starts, so the
            // launcher is created here and not in the click.
            overlayPermissionLauncher = this.registerForActivityResult<Intent, ActivityResult>(
                ActivityResultContracts.StartActivityForResult()
            ) { result -> onLauncherResult(result) }
        } else {
            // With overlay drawing already allowed, the float-window receiver is registered now.
            registerFloatWindowReceiver()
        }
        if (rootView == null) {
            rootView =
                View.inflate(context, R.layout.baby2_fragment_device_unfullscreen, null)
        }
        initFullscreenViews()
        bindViews()
        updateCameraInfo()

        autoReloadLayout =
            rootView?.findViewById<View>(R.id.autoReload) as ConstraintLayout?
        if (autoReloadLayout != null) {
            // Swallow clicks on the reload overlay
            autoReloadLayout!!.setOnClickListener { }
        }
        heartChart!!.setChartPadding(12, 37, 12, 7)
        heartChart!!.setParams(
            Color.parseColor("#EBF3FF"),
            false,
            Color.parseColor("#5F9BFF"),
            45,
            80,
            2950,
            40f
        )
        breathCountText!!.setText(R.string.baby_breathe_monitoring_tips_null)
        AspectRatioUtils.setAspectHeight(context, awakeLayout)
        AspectRatioUtils.setAspectHeight(context, monitorBackgroundImage)
        // The sleep card answers from the start; onResume decides whether to start the preview.
        setSleepCardEnabled(true)

        bindListeners()
        updateVoiceIcon(false)
        return rootView!!
    }

    override fun needRegisterEvents(): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()
        // When isHidden returns true nothing below runs, so no callbacks are registered and no
        // preview starts on this resume.
        if (isHidden) return
        // Resets the music app, registers both callbacks, shows the thumbnail and checks the watch
        // time before choosing a path from babyState.
        HappyMusicApp.reset()
        TencentIOT.getInstance().registerCallback(commandCallback)
        Baby2App.addDeviceStatusCallback(deviceStatusCallback)
        loadThumbnail()
        updateWatchTime()
        // -1003 reconnects; 0 shows offline and returns before the sound is applied; anything else
        // starts the preview.
        when (camera?.babyState) {
            -1003 -> showStateConnecting()
            0 -> {
                showOfflineState()
                return
            }

            else -> {
                startPreview()
            }
        }
        setSoundEnabled(soundEnabled)
    }


    /**
     * Called on a rendered frame: autoTimerTicks returns to 0, and 661 is sent only while a connect or
     * reconnect is in progress.
     */
    override fun render() {
        autoTimerTicks = 0
        if (isShowConnecting || isReconnecting) {
            handler?.sendEmptyMessage(MSG_INIT_PREVIEW_STATE)
        }
    }

    override fun start(surface: Surface) {
    }

    /**
     * A BabyRefreshEvent with refresh true reloads the moments on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshMessageEvent(babyRefreshMessageEvent: BabyRefreshEvent) {
        if (babyRefreshMessageEvent.refresh) {
            loadMarvellousInfo()
        }
    }

    /**
     * Sticky rename: applies the new name to the camera and both titles, then removes the sticky
     * event so it is handled once.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun renameDeviceMessage(messageEvent: TextHolder) {
        camera!!.setName(messageEvent.text)
        titleText!!.text = camera?.getName()
        cameraNameEchoText!!.text = camera?.getName()
        titleText!!.isSingleLine = true
        titleText!!.isSelected = true
        EventBus.getDefault().removeStickyEvent(messageEvent)
    }

    /**
     * Persistent dialog offering fence setup. Confirm releases the live view first. It then opens
     * Baby2VirtualFenceActivity with the current AI mode; mode "3" only shows a toast, and without
     * data it requests state.
     */
    private fun openFenceSetting() {
        val context = this.context ?: return
        val mContent = context.resources.getString(R.string.fence_dialog_tips01)
        val mCancel = context.resources.getString(R.string.Cancel)
        val mGetor = context.resources.getString(R.string.fence_dialog_tips_set)
        CommonDialog.getOrCreate(context)
            .setContentAndColor(mContent, context.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(
                mCancel,
                context.resources.getColor(R.color.basis_gray, null)
            )
            .setConfirmTextAndColor(
                mGetor,
                context.resources.getColor(R.color.app_color, null)
            )
            .setPersistent(true)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    updateLiveState(false)
                    dialog.dismiss()
                    val app = Baby2App
                    if (app.data == null) {
                        refreshDeviceState()
                        return
                    }
                    val data: Baby2Data = app.data!!
                    if (android.text.TextUtils.equals(data.curAIMode, "3")) {
                        ToastUtil.showBottom2(context, "该模式下无法设置虚拟围栏 ")
                    } else {
                        val bundle = Bundle()
                        val data1: Baby2Data = app.data!!
                        bundle.putString("mode", data1.curAIMode)
                        ActivityNavigator.startActivity(context, Baby2VirtualFenceActivity::class.java, bundle)
                    }
                }
            }).show()
    }

    /**
     * Called on a failed connection status. For the first three failures it shows the auto-reload
     * overlay, stops playback, resets Baby2App's connection and initialises the device again 500
     * ms later. The fourth failure shows the slow-connection tips instead, and message 661 sets
     * the count back to 0.
     */
    internal fun retryConnect() {
        if (retryCount > 2) {
            showConnectingTips()
        } else {
            retryCount++
            isShowConnecting = false
            isReconnecting = true
            autoReloadLayout!!.visibility = View.VISIBLE
            loadingLayout!!.visibility = View.GONE
            updateVoiceIcon(soundEnabled)
            stopPlayback()
            Baby2App.resetConnection()
            handler?.postDelayed({ Baby2App.initDevice() }, 500)
        }
    }

    /**
     * Confirms turning the camera off (true) or on (false), sends SET_SLEEP_MODE with 1 or 0,
     * requests state and restarts the preview.
     */
    private fun openSetting(isSleepOpen: Boolean) {
        val context = this.context ?: return
        val mContent = context.resources.getString(
            if (isSleepOpen) R.string.camera_turn_off else R.string.camera_turn_on
        )
        val mCancel = resources.getString(R.string.Cancel)
        val mGetor = resources.getString(R.string.confirm)
        CommonDialog.getOrCreate(context)
            .setContentAndColor(mContent, resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(
                mCancel,
                resources.getColor(R.color.basis_gray, null)
            )
            .setConfirmTextAndColor(
                mGetor,
                resources.getColor(R.color.app_color, null)
            )
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    // 发送睡眠模式指令
                    sendCommand("SET_SLEEP_MODE," + if (isSleepOpen) 1 else 0)
                    refreshDeviceState()
                    updateLiveState(true)
                }
            }).show()
    }

    /**
     * Negative answer. Position 0 saves the part of VER after "/" as the seen firmware version
     * when the part before it is a number above 20220826. Example: "30000000/2.0" saves "2.0", so
     * isVersionChanged("2.0") is then false and that notice is not offered again.
     */
    override fun onNegative(dialog: DialogFragment, position: Int) {
        dialog.dismissAllowingStateLoss()
        when (position) {
            0 -> {
                val app = Baby2App
                if (app.data == null) {
                    return
                }
                // VER may carry a second version after "/"
                val data: Baby2Data = app.data!!
                var version: String = data.VER
                var versionSE = ""
                if (!android.text.TextUtils.isEmpty(version)) {
                    if (version.contains("/")) {
                        versionSE = version.substringAfter("/")
                        version = version.substringBefore("/")
                    }
                    try {
                        // A first part that is not a number throws NumberFormatException, which is
                        // caught below, and nothing is saved.
                        if (version.toInt() > 20220826 && !android.text.TextUtils.isEmpty(
                                versionSE
                            )
                        ) {
                            saveFirmwareVersion(versionSE)
                        }
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Shows the breathing dialog. Its settings button needs the device online, no recording and
     * permission 0, and then opens the breathing page with isBreathOpen true when BE is "1". The
     * help button opens a web page.
     */
    private fun openBreatheMonitoring() {
        if (ActivityUtils.isActivityAlive(context)) {
            val dialog = SelriTroDialog()
            dialog.setCancelable(false)
            dialog.show(parentFragmentManager, "selriTro")
            dialog.setListener(object : SelriTroDialog.SelriTroListener {
                override fun onBreathSettingClicked(dialog: DialogFragment) {
                    if (!this@Baby2DeviceFragment.hasBabyState()) {
                        ToastUtil.showCenter(
                            context,
                            context!!.getString(R.string.device_not_online)
                        )
                        return
                    }
                    if (this@Baby2DeviceFragment.isRecording) {
                        return
                    }
                    if (this@Baby2DeviceFragment.permissionStatus != 0) {
                        ToastUtil.showBottom2(
                            this@Baby2DeviceFragment.context,
                            resources.getString(R.string.share_accout_no_permission)
                        )
                        return
                    }
                    dialog.dismiss()
                    val app = Baby2App
                    var breathe = ""
                    if (app.data != null) {
                        val data: Baby2Data = app.data!!
                        breathe = data.BE
                    }
                    val bundle = Bundle()
                    bundle.putBoolean(
                        "isBreathOpen",
                        android.text.TextUtils.equals("1", breathe)
                    )
                    ActivityNavigator.startActivity(
                        this@Baby2DeviceFragment.activity,
                        Baby2SleepBreathingActivity::class.java,
                        bundle
                    )
                }

                override fun onHelpVideoClicked(dialog: DialogFragment) {
                    dialog.dismiss()
                    X5WebLauncher.openUrl(
                        this@Baby2DeviceFragment.activity,
                        "https://www.vendor.example/baby-plus-app/baby-plus-sleep-quality.html"
                    )
                }
            })
        }
    }

    /**
     * Behind the change-route link: shows a waiting dialog and asks DeviceStatusUtil to change
     * route, passing cameraQuality as text. Success goes to changeRoute, and failure closes the
     * dialog.
     */
    private fun loadDeviceInfo() {
        showDefaultDialog()
        if (camera != null) {
            DeviceStatusUtil.changeOtaRoute(
                camera!!.deviceName,
                camera!!.productId,
                cameraQuality.toString(),
                { changeRoute(this) },
                { cancelDialog() }
            )
        }
    }

    /**
     * Signal values below 30 start the five-second Wi-Fi prompt. Example: 25 starts it, 30 does
     * not.
     */
    private fun startCountdownIfNeeded(remainingMinutes: Int) {
        if (remainingMinutes < 30) {
            countDownTimer.start()
        }
    }

    /**
     * Reconnect path for babyState -1003: starts the loading progress, shows the video area, stops
     * playback, resets the connection and initialises the device again after 500 ms.
     */
    private fun showStateConnecting() {
        setVideoRotation(100f)
        sleepLayout!!.visibility = View.GONE
        awakeLayout!!.visibility = View.VISIBLE
        updateVoiceIcon(soundEnabled)
        stopPlayback()
        Baby2App.resetConnection()
        handler?.postDelayed({ Baby2App.initDevice() }, 500)
    }

    /**
     * Turns the decrypted moment images into a looping animation in coverImage; each image becomes
     * an 8000 ms frame with 1500 ms fades. Example: three images cycle every 24 s. Exceptions are
     * caught and printed.
     */
    private fun playWonderfulMoments() {
        layoutBottom!!.visibility = View.GONE
        loadingAnimation = AnimationDrawable()
        try {
            for (path in wonderfulMomentList) {
                val bitmap = BitmapFactory.decodeFile(path)
                val bitmapDrawable = BitmapDrawable(resources, bitmap)
                val frame = 8000
                loadingAnimation!!.addFrame(bitmapDrawable, frame)
                loadingAnimation!!.isOneShot = false
                loadingAnimation!!.setEnterFadeDuration(1500)
                loadingAnimation!!.setExitFadeDuration(1500)
                coverImage!!.setImageDrawable(loadingAnimation)
                loadingAnimation!!.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /** The link is up again (or was switched): the live view starts over. */
    internal fun onResumeRefresh() {
        startPreview()
    }

    /** Leaving the live view for another page releases it; coming back starts it again. */
    private fun updateLiveState(active: Boolean) {
        if (active) startPreview() else releaseLive()
    }

    private fun monitorBackground(show: Boolean) {
        monitorBackgroundImage?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** The loading progress ends: its ticks stop and the overlay and the placeholder go. */
    private fun hideLoadingState() {
        stopRecordTimer()
        loadingLayout?.visibility = View.GONE
        monitorBackground(false)
    }

    /**
     * Stores and labels the new quality, then shows the switching toast.
     */
    private fun showQualityTip(quality: Int, tipRes: Int) {
        setQuality(quality)
        activity?.let { ToastUtil.showCenter(it, it.resources.getString(tipRes)) }
    }

    /** Ends a talk in progress. */
    private fun stopTalk() {
        if (!isSpeaking) return
        isSpeaking = false
        TencentIOT.getInstance().stopSpeech(deviceKey ?: "")
        updateSpeakIcon(false)
    }

    /** A photo of the live picture into the device's album; message 2 tells it is saved. */
    private fun takeSnapshot() {
        val act = activity ?: return
        val path = FilePathUtil.createPhotoFilePath(act, camera?.deviceId)
        TencentIOT.getInstance().snapShot(monitor!!, path) { _, _ ->
            MediaFileDBUtils.notifyImageChanged(path)
            handler?.sendEmptyMessage(MSG_SNAPSHOT_SAVED)
        }
    }

    /** Once a session: the server's OTA note for the reported firmware. */
    private fun checkFirmwareUpdate() {
        firmwareChecked = true
        if (!firmwareVersion.isNullOrEmpty()) loadOtaContent(firmwareVersion)
    }

    /** Why the picture is slow: the connection check of this camera. */
    private fun showCheckConnectPopup(view: View) {
        val act = activity ?: return
        popupView = XPopup.Builder(act).asCustom(BabyCheckConnectPopupView(act, 30, camera?.productId)).show()
    }

    companion object {
        /**
         * Message codes for the handler; handleMessage branches on them.
         */
        private const val MSG_MODE_STATUS_CHANGED = 5
        private const val MSG_BREATH_DATA = 6
        private const val MSG_DEVICE_INFO_UPDATED = 8
        private const val MSG_AI_SETTING_DIALOG = 12
        private const val MSG_SHOW_SLEEP_LAYOUT = 9
        private const val MSG_UPDATE_RECORD_TIME = 91
        private const val MSG_INIT_PREVIEW_STATE = 661
        private const val MSG_LOADING_PROGRESS = 4
        private const val MSG_SNAPSHOT_SAVED = 2

        /**
         * Stores the age as "babyAge"; updateCameraInfo copies it into babyAge.
         */
        fun newInstance(age: String?): Baby2DeviceFragment {
            val f = Baby2DeviceFragment()
            val bundle: Bundle = Bundle()
            bundle.putString("babyAge", age)
            f.setArguments(bundle)
            return f
        }

        /**
         * Called from onDestroy after the live view and callbacks are released.
         */
        private fun releaseAppResources() {
            Baby2App.release()
        }

        /**
         * Runs every handler message on the main looper. 2 shows the snapshot toast, 4 advances
         * loading, 6 draws a breath sample and 661 ends loading. 9 lays out the cards, 12 offers
         * the AI dialog, 5 runs updateDeviceState inside a try, 8 writes room readings and 91
         * advances the record time. It returns false only for a breath sample dropped because BE
         * is not "1".
         */
        private fun handleMessage(fragment: Baby2DeviceFragment, msg: Message): Boolean {
            val what = msg.what
            if (what == MSG_SNAPSHOT_SAVED) {
                val activity = fragment.activity
                if (activity != null) {
                    ToastUtil.showTop(activity, fragment.getResources().getString(R.string.toast_snapshot_ok))
                }
            } else if (what != MSG_LOADING_PROGRESS) {
                // Message 6 carries the breath value in arg1 and drives the chart and tips below.
                if (what != MSG_BREATH_DATA) {
                    // 661, sent for a rendered frame or a wake-up, ends loading: the overlays go,
                    // the buttons are enabled, the bar jumps to 100 and the retry count resets.
                    if (what == MSG_INIT_PREVIEW_STATE) {
                        fragment.autoReloadLayout!!.setVisibility(View.GONE)
                        fragment.sleepLayout!!.setVisibility(View.GONE)
                        fragment.awakeLayout!!.setVisibility(View.VISIBLE)
                        fragment.setButtonsClickable(true)
                        if (fragment.loadingProgressView != null) {
                            fragment.loadingProgressView!!.setProgressNum(100f)
                        }
                        fragment.hideLoadingState()
                        fragment.isPendingCheckComplete = false
                        fragment.retryCount = 0
                    } else if (what == MSG_SHOW_SLEEP_LAYOUT) {
                        fragment.cancelDialog()
                        fragment.updateModeViews()
                    } else if (what == MSG_AI_SETTING_DIALOG) {
                        fragment.showAiSettingDialog()
                    } else if (what != MSG_MODE_STATUS_CHANGED) {
                        val buffer: DeviceMsg
                        var percentage: String
                        if (what == MSG_DEVICE_INFO_UPDATED) {
                            buffer = msg.obj as DeviceMsg
                            // component1 is humidity and component2 temperature. Each is shown
                            // with its unit only when VitalRangeCheck accepts it; a parse failure
                            // leaves it invalid, and "--" is shown.
                            val humidity = buffer.component1()
                            val temperature = buffer.component2()
                            var validTemperature = false
                            try {
                                validTemperature = VitalRangeCheck.isValidAmbientTemperature(temperature.toFloat())
                            } catch (e: Exception) {
                            }
                            var validHumidity = false
                            try {
                                validHumidity = VitalRangeCheck.isValidPercentage(humidity.toFloat())
                            } catch (e: Exception) {
                            }
                            val temperatureText: String
                            if (validTemperature) {
                                temperatureText = temperature + "℃"
                            } else {
                                temperatureText = "--"
                            }
                            if (validHumidity) {
                                percentage = humidity + "%"
                            } else {
                                percentage = "--"
                            }
                            fragment.batteryText!!.setVisibility(if (fragment.isFullScreen) View.GONE else View.VISIBLE)
                            fragment.statusText!!.setVisibility(if (fragment.isFullScreen) View.GONE else View.VISIBLE)
                            fragment.fullTemperatureText!!.setVisibility(if (fragment.isFullScreen) View.VISIBLE else View.GONE)
                            fragment.fullHumidityText!!.setVisibility(if (fragment.isFullScreen) View.VISIBLE else View.GONE)
                            fragment.batteryText!!.setText(temperatureText)
                            fragment.statusText!!.setText(percentage)
                            fragment.fullTemperatureText!!.setText(temperatureText)
                            fragment.fullHumidityText!!.setText(percentage)
                            // A room reading also hides the auto-reload overlay.
                            if (fragment.autoReloadLayout != null && fragment.autoReloadLayout!!.getVisibility() == View.VISIBLE) {
                                fragment.autoReloadLayout!!.setVisibility(View.GONE)
                            }
                        } else if (what == MSG_UPDATE_RECORD_TIME) {
                            val i = msg.arg1
                            val durationText = DateTimeHelper.formatDuration(i)
                            // In full screen the duration is written into fullRecordTimeText, not
                            // recordTimeText.
                            val targetView = if (fragment.isFullScreen) fragment.fullRecordTimeText else fragment.recordTimeText
                            if (fragment.recordTimeText != null) {
                                val layoutParams = fragment.recordTimeText!!.getLayoutParams() as RelativeLayout.LayoutParams
                                // Below 3600 s the time text is 45 dp wide, and from 3600 s on it
                                // is 70 dp. It is resized only when its width differs.
                                if (i < 3600 && fragment.recordTimeText!!.getWidth() != ScreenUtils.dpToPx(fragment.activity, 45f)) {
                                    layoutParams.width = ScreenUtils.dpToPx(fragment.activity, 45f)
                                    fragment.recordTimeText!!.setLayoutParams(layoutParams)
                                } else if (i >= 3600 && fragment.recordTimeText!!.getWidth() != ScreenUtils.dpToPx(fragment.activity, 70f)) {
                                    layoutParams.width = ScreenUtils.dpToPx(fragment.activity, 70f)
                                    fragment.recordTimeText!!.setLayoutParams(layoutParams)
                                }
                            }
                            if (targetView != null) {
                                targetView.setText(durationText)
                            }
                            // At 3 s the record buttons, disabled by updateRecordState, become
                            // usable again.
                            if (i == 3) {
                                fragment.albumIcon!!.setEnabled(true)
                                fragment.fullRecordButton!!.setEnabled(true)
                            }
                            // A new Message with the next count is sent each second;
                            // removeMessages in toggleRecord and releaseResources ends the chain.
                            val newMsg = Message()
                            newMsg.what = MSG_UPDATE_RECORD_TIME
                            newMsg.arg1 = i + 1
                            if (fragment.handler != null) {
                                fragment.handler!!.sendMessageDelayed(newMsg, 1000)
                            }
                        }
                    } else {
                        try {
                            fragment.updateDeviceState()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    // Samples count only while BE is "1", and at most one is drawn per 3000 ms.
                    val historyData = Baby2App.data
                    if ("1" != historyData?.BE) return false
                    if (fragment.lastBreathTime != 0L && System.currentTimeMillis() - fragment.lastBreathTime <= 3000) return true
                    fragment.lastBreathTime = System.currentTimeMillis()
                    val i = msg.arg1
                    fragment.heartChart!!.setData(i)
                    // Example: -1 shows the not-sleeping tip, 4 the detecting tip, 25 the chart
                    // with 25 in the count text, and 120 the playing tip.
                    if (i < 0) {
                        fragment.setHeartChartMode(false)
                        fragment.breathStateTipsText!!.setText(R.string.babypro2_breath_no_sleeping)
                        fragment.breathIcon!!.setBackground(fragment.getResources().getDrawableForDensity(R.drawable.baby2_breath_no_sleeping, 0, null))
                    } else if (i <= 6) {
                        fragment.setHeartChartMode(false)
                        fragment.breathStateTipsText!!.setText(R.string.babypro2_breath_detecting)
                        fragment.breathIcon!!.setBackground(fragment.getResources().getDrawableForDensity(R.drawable.baby2_breath_detecting, 0, null))
                    } else if (i <= 100) {
                        fragment.setHeartChartMode(true)
                        fragment.breathCountText!!.setText(String.format("%1\$s次/分", i))
                    } else {
                        fragment.setHeartChartMode(false)
                        fragment.breathStateTipsText!!.setText(R.string.babypro2_breath_playing)
                        fragment.breathIcon!!.setBackground(fragment.getResources().getDrawableForDensity(R.drawable.baby2_breath_playing, 0, null))
                    }
                }
                return true
            } else {
                // monitorStatus advances once per message. Target 100 only draws values below 100.
                // Other targets draw values below 90 and then call showConnectingTips, which stops
                // the ticks.
                val progressValue = msg.obj as Float
                val progress = fragment.monitorStatus + 1
                fragment.monitorStatus = progress
                if (progressValue == 100f) {
                    if (progress.toFloat() < 100f) {
                        fragment.loadingProgressView!!.setProgressNum(fragment.monitorStatus)
                    }
                } else if (progress.toFloat() < 90f) {
                    fragment.loadingProgressView!!.setProgressNum(fragment.monitorStatus)
                } else {
                    fragment.showConnectingTips()
                }
                return true
            }
            return true
        }

        /**
         * Turns direction 0 to 3 into a command for device type "30", using the stored PHONE token
         * and the device's FH value. Restricted accounts need permissionControl "0". Sleep,
         * missing data, an empty token or a direction out of range send nothing.
         */
        private fun sendDirectionCommand(fragment: Baby2DeviceFragment, direction: Int) {
            if (fragment.permissionStatus != 0) {
                val camera: IOTCamera? = fragment.camera
                if ("0" != camera?.getPermissionControl()) {
                    return
                }
            }
            if (fragment.checkSleeping()) {
                return
            }
            val app = Baby2App
            if (app.data == null) {
                return
            }
            val clientToken = SpUtils.getString(
                fragment.activity,
                "PHONE"
            )
            if (!TextUtils.isEmpty(clientToken) && direction >= 0 && direction < 4) {
                val deviceData = app.data!!
                val dirStr: String? = when (direction) {
                    0 -> "UP"
                    1 -> "LEFT"
                    2 -> "RIGHT"
                    3 -> "DOWN"
                    else -> "UP"
                }
                val command = DirectionCommandBuilder.buildDirectionCommand(
                    "30",
                    dirStr,
                    clientToken,
                    deviceData.FH
                )
                fragment.sendCommand(command!!)
            }
        }

        /**
         * Opens the music player page when accountRole is not 1 and the device is awake and
         * online; otherwise it shows a toast.
         */
        private fun openHappyMusic(fragment: Baby2DeviceFragment) {
            if (fragment.accountRole == 1) {
                ToastUtil.showBottom2(
                    fragment.activity,
                    fragment.getResources().getString(R.string.share_accout_no_permission)
                )
            } else if (!fragment.checkSleeping()) {
                if (fragment.hasBabyState()) {
                    fragment.openActivityWithCamera(HappyMusicPlayActivity::class.java)
                } else {
                    ToastUtil.showTop(
                        fragment.activity,
                        fragment.getString(R.string.camera_connet)
                    )
                }
            }
        }

        /**
         * Runs changeRouteAfterDelay on the main thread in the fragment's lifecycle scope.
         */
        private fun changeRoute(fragment: Baby2DeviceFragment) {
            fragment.lifecycleScope.launch(Dispatchers.Main) {
                changeRouteAfterDelay(fragment)
            }
        }

        /**
         * 状态刷新
         *  */
        internal suspend fun statusRefresh(fragment: Baby2DeviceFragment) {
            fragment.onResumeRefresh()
        }

        /**
         * 重试
         *  */
        internal suspend fun statusRetry(fragment: Baby2DeviceFragment) {
            fragment.retryConnect()
        }

        /**
         * 根据设备上报的 mp3 播放状态刷新界面
         *  */
        internal suspend fun onInfoSeiUpdate(fragment: Baby2DeviceFragment) {
            val mp3Name = Baby2App.data?.mp3_name ?: ""
            val mp3State = Baby2App.data?.mp3_state

            // State 1 with the same name redraws only when the bar is hidden, while a new name
            // always redraws. Any other state, null included, hides the bar.
            if (mp3State == 1) {
                if (fragment.musicName == mp3Name) {
                    if (fragment.checkOnlineLayout?.visibility != View.VISIBLE) {
                        fragment.musicName = mp3Name
                        fragment.showMusicPlaying()
                    }
                } else {
                    fragment.musicName = mp3Name
                    fragment.showMusicPlaying()
                }
            } else {
                fragment.hideFmTips()
            }
        }

        /**
         * 切换线路
         *  */
        internal suspend fun changeRouteAfterDelay(fragment: Baby2DeviceFragment) {
            // Waits one second before applying the new route.
            delay(1.seconds)
            // Offset by 7, e.g. cameraQuality 4 gives 11.
            fragment.cameraQuality = fragment.cameraQuality + 7

            // After the toast, the preview and the 1 s tick start again.
            fragment.deviceState = 0
            ToastUtil.showCenter(
                fragment.activity,
                fragment.resources.getString(R.string.change_route_success)
            )

            fragment.onResumeRefresh()
            fragment.startPolling()
        }

        /**
         * Restarts the preview, as statusRefresh does.
         */
        internal suspend fun startAutoTimerRefresh(fragment: Baby2DeviceFragment) {
            fragment.onResumeRefresh()
        }
    }
}
