/*
 * Runs the live tab for one camera, which it identifies as device type 31 in its requests.
 * getContentView inflates the portrait layout, binds the views, reads the camera from Baby2PlusApp
 * and builds a main-looper Handler; onResume or showing the tab then starts the TencentIOT stream
 * through reconnect. Device replies and SEI info arrive on the command callback, merge into
 * Baby2PlusApp.data, and reach the views as Handler messages: 4 loading ring, 5 device status, 6
 * breath, 8 climate, 9 mode cards, 12 music, 91 record timer, 661 live, 2 snapshot toast. Link
 * status from deviceStatusCallback sets camera.babyState and chooses reconnect or retryConnect,
 * and the monitor's render callback ends loading. Portrait and landscape share one view tree,
 * setFullscreen shows one set, and isLandscape picks which copy of each control is updated.
 * getContentView must run first, since most methods dereference its views with !!; onPause, hiding
 * and onDestroy stop the timers, the stream and the registrations.
 */
package com.bridarex.baby2plus.fragment

import com.blankj.utilcode.util.ActivityUtils
import listener.DialogActionListener
import android.app.Activity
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
import com.blankj.utilcode.util.ClickUtils as DebounceClicks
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
import com.bridarex.device.util.FmControlPanel
import com.bridarex.device.widget.ControlMenuView
import com.bridarex.device.widget.ControlView
import com.bridarex.babypro.widget.roundMenuView.VerticalDrawerControlLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.data.DeviceMsg
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import kotlinx.coroutines.Dispatchers
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import okhttp3.Call
import org.json.JSONObject
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.bridarex.baselib.base.PushManager
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.device.util.DeviceAccessUtils
import com.bridarex.device_share.manager.WatchTimeUtils
import com.tencent.mmkv.MMKV
import app.config.AppConstants
import com.bridarex.baby2plus.data.Baby2PlusMarvellousBean
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.device.util.FirmwareDialogHelper
import display.DisplayModeHelper
import com.app.hubert.guide.NewbieGuide
import android.content.Context
import com.bridarex.baby2plus.activity.Baby2PlusSettingActivity
import com.bridarex.baby2plus.bean.UpdateContentBean
import com.bridarex.baselib.util.DeviceRequestParams
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.util.SimThumbnailUtils
import app.config.ServerConfig
import android.content.IntentFilter
import android.os.Build
import com.app.hubert.guide.model.RelativeGuide
import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.decoding.floatWindow.FloatWindowReceiver
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.device.widget.popupwindow.BabyCheckConnectPopupView
import com.bridarex.device.widget.popupwindow.BabyOfflineHelpPopupView
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.bridarex.device.util.AspectRatioLayouter
import com.lxj.xpopup.XPopup
import com.bridarex.vip.manager.VipStatusHelper
import android.view.Gravity
import com.bridarex.baby2plus.activity.Baby2PlusSettingSleepActivity
import com.bridarex.device.tencent.BabyTencentAISettingDialog
import ui.miniplayer.AlbumRepository
import android.text.TextPaint
import android.text.style.ClickableSpan
import com.bridarex.baselib.util.ViewAnimUtils as ViewAnimUtil
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baby2plus.activity.Baby2PlusVirtualFenceActivity
import com.bridarex.device.widget.popupwindow.DevicePopupHelper
import com.bridarex.happy_music.app.HappyMusicApp
import app.reminder.KeyValueSlot
import audio.AudioState
import com.bridarex.baby2plus.activity.Baby2PlusSleepBreathingActivity
import com.bridarex.baby2plus.data.Baby2PlusData
import com.bridarex.baselib.util.DirectionCommandBuilder
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.VitalRangeCheck
import selritro.SelriTroDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import androidx.fragment.app.DialogFragment
import com.bridarex.baby2plus.activity.Baby2PlusFirmwareUpdateActivity
import com.bridarex.device.util.DeviceStatusHelper
import com.bridarex.happy_music.activity.HappyMusicDetailActivity
import com.bridarex.happy_music.activity.HappyMusicPlayActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import android.content.res.Configuration
import android.view.Surface
import com.bridarex.baby2plus.activity.Baby2PlusSettingAloneActivity
import com.bridarex.baby2plus.activity.Baby2PlusSettingParlorActivity
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.device.dialog.ResolutionPopupHelper
import com.bridarex.device.dialog.ResolutionDialog as QualityDialog
import app.reminder.VibrateFlag
import com.bridarex.sleep_report.activity.SleepReportActivity
import app.reminder.BabyRefreshEvent
import event.DeviceRenameEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.permission.PermissionHelper
import android.graphics.Color

/**
 * Serves as the click listener of most bound views, as the result callback of the update and
 * firmware dialogs it opens, and as the render listener of the monitor.
 */
class Baby2PlusDeviceFragment : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.UpdateListener, FirmwareUpdateDialog.UpdateResultCallback, TencentMonitor.OnSurfaceRenderListener {
    companion object {
        @JvmStatic
        fun newInstance(babyAge: String?): Baby2PlusDeviceFragment {
            val baby2PlusDeviceFragment = Baby2PlusDeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            baby2PlusDeviceFragment.arguments = bundle
            return baby2PlusDeviceFragment
        }
        const val PARAM_BABY_AGE = "babyAge"
    }

    private var tvNetwork: TextView? = null

    /**
     * True while the landscape layout shows. setFullscreen and the full_screen click set it, and
     * every method with a portrait and a landscape copy of a view reads it to pick one: timers,
     * voice and speak icons, climate labels and notice dialogs.
     */
    @JvmField
    var isLandscape = false

    var muteText: TextView? = null

    private var temperatureText: TextView? = null

    /**
     * Only toggleRecord changes it. While it is true, quality changes are refused, isOperating
     * reports busy, and stopMonitoring, showOfflineState and showSleepingState end the recording
     * first.
     */
    @JvmField
    var isRecording: Boolean = false

    private var humidityText: TextView? = null

    /**
     * When true, stopMonitoring stops speech on speechDeviceId (or on an empty id) and clears the
     * flag. Talk started by speakEvent is tracked in isMuted, not here.
     */
    private var isSpeaking = false

    private var micLayout: RelativeLayout? = null

    private var hintView: TextView? = null

    var breathState = 0

    var tipsText               : TextView? = null

    var modeCard: CardView? = null

    var tipsText2: TextView? = null

    var babyMode = 0

    private var fmParlorLayout: LinearLayout? = null

    private var marqueeTitle: MarqueeTextView? = null

    private var modeIcon: AppCompatImageView? = null

    private var fmParlorCheck: AppCompatImageView? = null

    private var sleepCard: CardView? = null

    private var cardPicture: CardView? = null

    private var breathCard: CardView? = null

    private var infoView: TextView? = null

    private var cardBottom: CardView? = null

    private var tvLabelM: TextView? = null

    private var cardLeft: CardView? = null

    // ─────────────────────────── Views ───────────────────────────
    private var tvLabelN: TextView? = null

    private var controlContainer: View? = null

    var tvLabelU: TextView? = null

    var updateDialog: AppUpdateDialog? = null

    private var offlineTextView: TextView? = null

    var isPrivacyMode = false

    /**
     * Holds the running speakEvent coroutine. It stays active through a one-second delay after
     * each toggle, and any speakEvent call made while it is active returns at once, so repeated
     * talk taps within that second do nothing.
     */
    private var coroutineJob: Job? = null

    private var bottomLayout: RelativeLayout? = null

    /**
     * Holds camera.settings, a permission JSON string that connectDevice, applyPermissions and
     * observeWatchTime parse. It is not the camera's device id; that is read from camera.deviceId.
     */
    private var deviceId: String? = null

    private var landscapeBar: RelativeLayout? = null

    private var clBabyState: ConstraintLayout? = null

    private var portraitTopLayout: RelativeLayout? = null

    var menuTitle: RelativeLayout? = null

    private var recordOverlay: RelativeLayout? = null

    private var controlLayout: LinearLayout? = null

    private var recordLayout: RelativeLayout? = null

    private var scrollView: ScrollView? = null

    var liveContainer: ConstraintLayout? = null

    var deviceName: String? = null

    var rightMenuLayout: ConstraintLayout? = null

    private var bottomBar: LinearLayout? = null

    // ─────────────────────────── Monitor & SDK ───────────────────────────
    private var monitor: TencentMonitor? = null

    private var progressView: CricleProgressBarTextView? = null

    // ── UI Views ──
    var connectHintView: TextView? = null

    var connectHintView2: TextView? = null

    /**********************************弹窗**********************************/

    var retryCount = 0

    private var breathStateTips: TextView? = null

    private var controlView: ControlView? = null

    var progressTextView: TextView? = null

    private var breathStateCover: ImageView? = null

    // ── Drawer / voice ──
    var drawerLayout: VerticalDrawerControlLayout? = null

    private var ivLocalVoice: ImageView? = null

    private var controlMenuView: ControlMenuView? = null

    private var heartChart: Baby2PlusHeartChart? = null

    private var rootView: View? = null

    private var breathCover: ImageView? = null

    var showMenuBtn: AppCompatTextView? = null

    private var cardPlayer: CardView? = null

    private var backButton: ImageView? = null

    var btnMenuQuality: AppCompatTextView? = null

    private var ivBack: ImageView? = null

    private var controlOverlayView: ImageView? = null

    var dialog: AppUpdateDialog? = null

    private var ivShare: ImageView? = null

    private var fullScreen: ImageView? = null

    // ── Dialogs & Popups ──
    var loadingDialog: Dialog? = null

    private var fullScreenButton: ImageView? = null

    var musicBroad: ImageView? = null

    /**
     * Time of the last breath sample that message 6 drew. 0 means no sample yet, and any sample
     * within 3000 ms of this time is dropped.
     */
    private var lastHeartDataTime: Long = 0

    var btnSpeak: ImageView? = null

    var musicStopBroad: ImageView? = null

    var btnAllowSpeak: ImageView? = null

    var timerOverlay: RelativeLayout? = null

    var animationDrawable: AnimationDrawable? = null

    private var ivHome: ImageView? = null

    private var musicCheckText: TextView? = null

    // ── Permission ──
    var permissionLevel = 0

    private var ivNext: ImageView? = null

    private var btnRecord: ButtonM? = null

    /**
     * Copied from camera.babyVoicePermission. A non-zero value forces sound on in setSoundEnabled
     * and makes bt_voice and btn_local_voice show an authorization toast.
     */
    private var accountPermission = 0

    private var floatWindow: ImageView? = null

    private var actionButton: ButtonM? = null

    /**
     * Set to 1 when the permission JSON's allowSpeak is non-zero, and any non-zero value blocks
     * both talk buttons. applyPermissions leaves it unchanged when the JSON is empty.
     */
    private var allowSpeakEnabled = 0

    private var floatWindowIcon: ImageView? = null

    private var fmTipsText: TextView? = null

    /**
     * Passed to both resolution pickers as the selected index. The index picked there goes through
     * switchStreamQuality and is stored in currentQuality.
     */
    var qualityLevel = 0

    var fmTipsText2: TextView? = null

    /**
     * The part of VER after "/", so "100/105" gives "105". exitFullScreen and onResult compare it
     * with the server's version before showing a prompt.
     */
    private var latestVersion: String? = null

    /**
     * True while two-way talk runs. speakEvent flips it through setVoiceMuted and reads it through
     * isPlaying, and updateTalkState, showSleepingState and the playback click use it to end talk.
     */
    private var isMuted = false

    /**
     * Registered only when overlay permission is missing at getContentView.
     * requestOverlayPermission launches the system overlay page through it, and the result calls
     * reconnect. When the permission already exists, the float receiver is registered instead and
     * this field stays null.
     */
    private var activityLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * The FIRMWARE value from the last CHECK_UPDATE or CHECK_ONLINE reply. "1" shows the firmware
     * dot, and onResult fetches the OTA notes again only while it is "1".
     */
    private var firmwareState: String? = null

    var closeIcon              : ImageView? = null

    // 分辨率
    var resolutionLabels: Array<String>? = null

    var firmwareUpdateDialog: FirmwareUpdateDialog? = null

    var hideIcon               : ImageView? = null

    // ── Camera / streaming ──
    var camera: IOTCamera? = null

    var babyName: String? = null

    private var animationImage: ImageView? = null

    var autoReloadButton: ButtonM? = null

    private var popupView: BasePopupView? = null

    private var deviceTitleView: TextView? = null

    var awakeLayout            : ConstraintLayout? = null

    var videoPath: String? = null

    private var deviceStatusIcon: ImageView? = null

    private var autoReloadLayout: ConstraintLayout? = null

    // ── Handlers ──
    var handler: Handler? = null

    private var ivBackVideo: ImageView? = null

    private var deviceNameText: TextView? = null

    var isPlaying: Boolean = false

    private var timerText: TextView? = null

    /**
     * Set to true by checkFirmwareVersion once the server's version number is higher than the
     * device's.
     */
    var hasNewFirmware = false

    // Permission flags parsed from the permission JSON
    private var musicEnabled = 0

    private var modeText: TextView? = null

    var isPause = false

    private var landscapeTimerText: TextView? = null

    val qualityLabels: IntArray = intArrayOf(
        R.string.baby_monitor_resolution_4k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )

    /**
     * The version cut from the server's file name in checkFirmwareVersion. It is compared as an
     * integer with the device's version, and as a string with latestVersion before exitFullScreen
     * shows a deferred prompt.
     */
    var firmwareVersion: String = ""

    var musicState = 1

    private var babyAge: String = ""

    /**
     * Drives the loading ring. startProgressAnimation starts it with a 40 ms period to post
     * message 4, and stopPlayTimer stops it, also when called through pauseMonitoring.
     */
    private val playTimer = TencentTimer()

    /**
     * The sound-on flag. Every startStream call receives it, the float window gets it as
     * "isVolumeMute", and setSoundEnabled forces it to true for accounts with a non-zero
     * accountPermission.
     */
    private var autoPlay = true

    var isShowController = true

    val pendingMessages: MutableList<String> = Collections.synchronizedList(ArrayList())

    /**
     * startHeartTimer starts it with no delay and a one-second period into pollDevice; cleanUp
     * stops it.
     */
    val heartTimer = TencentTimer()

    /**
     * -1 means idle, and pollDevice then does nothing. render sets it to 0, pollDevice adds one
     * per tick and hides controlLayout at 5, countdownTimer counts the same value down, and
     * stopCountdown sets it back to -1.
     */
    private var autoTimerCount = -1

    /**
     * Holds the file path of the recording in progress. toggleRecord creates the file, deletes it
     * when the start or the stop fails, and reports it to the media database.
     */
    private var lastTickTime: String = ""

    /**
     * FM panel bound in bindViews to the drawer and the FM button, with openHappyMusic and
     * pauseMusic as its two actions; hideFmTips stops its countdown. It is a separate instance
     * from controlHelper and backgroundImageHelper.
     */
    private val controlLayoutHelper = FmControlPanel()

    var networkInfo: String = ""

    var signalLevel = 4

    /**
     * Handed to controlLayoutHelper. It opens the music player when the account, the sleep state
     * and the connection allow it.
     */
    private val onCloseAction = { openHappyMusic() }

    /**
     * Handed to controlLayoutHelper. It pauses the song the camera is playing.
     */
    val onDismissAction: () -> Unit = { pauseMusic() }

    // Album and setting entries react to the multi-click listener's click count
    val clickListener = object : DebounceClicks.OnMultiClickListener(10) {
        // Runs on each tap with the running click count, and only a count of 1 acts. The picture
        // card is refused when connectionState is 1; otherwise it ends recording and talk and
        // opens the album with the device id, the permission level, the collect flag from
        // breathMode and device type 31. The setting entry works only for the owner
        // (permissionLevel 0). Without device data it requests the data and stops there, and it
        // opens settings only when babyState is positive and no loading is running.
        override fun onBeforeTriggerClick(v: View, count: Int) {
            if (v.id == R.id.rl_picture) {
                if (connectionState == 1) {
                    ToastUtil.show(context, resources.getString(R.string.share_accout_no_permission))
                    return
                }
                if (1 == count) {
                    // updateRecordState(false) calls toggleRecord only when recording, and
                    // updateTalkState(false) toggles talk only while talk is on, so both leave an
                    // idle state as it is.
                    updateRecordState(false)
                    updateTalkState(false)
                    val bundle = Bundle()
                    bundle.putString("deviceId", camera?.deviceId)
                    bundle.putInt("permissionStatus", permissionLevel)
                    bundle.putInt("collect", breathMode)
                    bundle.putInt("deviceType", 31)
                    bundle.putString("flag", "baby2-tencent")
                    ActivityNavigator.startActivity(context, BabyAlbumActivity::class.java, bundle)
                }
            } else if (v.id == R.id.rl_setting) {
                if (permissionLevel != 0) {
                    return
                }
                if (context == null) {
                    return
                }
                if (1 == count) {
                    if (Baby2PlusApp.data == null) {
                        requestBabyData()
                        return
                    }
                    if (hasBabyState()) {
                        if (!isLoading) {
                            openSettings()
                        }
                    } else {
                        ToastUtil.showCenter(context, getString(R.string.camera_connet))
                    }
                }
            }
        }

        // All the work happens in onBeforeTriggerClick.
        override fun onTriggerClick(v: View) {
        }
    }

    /**
     * Passes the menu position to switchStreamQuality, where 0, 1 and 2 select the "super/4k",
     * "high" and "standard" streams.
     */
    val onMenuItemClick: (Int) -> Unit = { position -> onMenuItemClicked(position) }

    /** Every message sent to this handler goes to handleMessage. */
    val handlerCallback: Handler.Callback = Handler.Callback { message -> handleMessage(message) }

    /**
     * A 30-second countdown that ticks each second and is started by startCountdownIfNeeded. Each
     * tick lowers autoTimerCount. At 8 or less the ring shows count × 100 / 30 percent, so 6 gives
     * 20.0. Above 8 the label shows count − 8 seconds, so 20 gives 12. Once the count drops below
     * 0, the connecting state shows.
     */
    private val countdownTimer: CountDownTimer = object : CountDownTimer(30000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            if (--autoTimerCount < 0) {
                onFinish()
            }else if (autoTimerCount <= 8) {
                progressView?.let {
                    var percentage = (autoTimerCount * 100.0 / 30).toFloat()
                    it.setProgressNum(percentage)
                }
            } else {
                progressView?.apply {
                    text = "${autoTimerCount - 8}秒"
                    initLabelText()
                }
            }
        }

        // Called by the timer after 30 seconds, and also by onTick when the count runs out.
        override fun onFinish() {
            showConnectingState()
        }
    }

    /**
     * Turns link status into camera.babyState. DISCONNECTED gives -1003 and a retry, CONNECTED
     * gives 1004 and a reconnect, and any other status gives -1004 and a retry. hasBabyState
     * accepts only positive values, so only CONNECTED lets the controls act. onResume registers
     * this callback; onPause and onDestroy remove it.
     */
    val deviceStatusCallback = object : TencentIOT.OnDeviceStatusCallback {
        override fun status(status: Int) {
            if (status != TencentIOT.DISCONNECTED) {
                if (status != TencentIOT.CONNECTED) {
                    camera?.babyState = -1004
                    // The launch runs retryConnect on the main dispatcher, whatever thread
                    // delivered the status.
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

        // JSON replies are merged into Baby2PlusApp.data, and message 5 then runs
        // updateDeviceStatus on the main looper. Replies that are not JSON are ignored.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2PlusApp.updateDeviceData(requestCmd)
                handler?.sendEmptyMessage(5)
            }
        }

        // Raw device messages are decoded as UTF-8. A message containing "YSGN" is parsed as JSON;
        // a value of "1" turns sleep mode on and any other value turns it off.
        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, length: Int) {
            if (data != null) {
                val msg = String(data, Charsets.UTF_8)
                if (msg.contains("YSGN")) {
                    updatePrivacyMode("1" == JSONObject(msg).getString("YSGN"))
                }
            }
        }

        // Each key is handled on its own. "privete" sets sleep mode, and "breath" posts message 6
        // with the rate. "hum" together with "tmp" posts message 8 with the parsed DeviceMsg, and
        // a GET_MP3_PLAYINFO reply is merged and refreshes the FM strip. A parse failure,
        // including a breath value that is not an integer, is printed, and the keys after it are
        // skipped.
        override fun onInfoSEI(info: String?) {
            if (info != null && info.length != 0) {
                try {
                    val json = JSONObject(info)
                    if (json.has("privete")) {
                        updatePrivacyMode(json.getString("privete") == "1")
                    }
                    if (json.has("breath")) {
                        val breath: CharSequence? = json.getString("breath")
                        if (breath != null && breath.length != 0) {
                            val message = Message()
                            message.what = 6
                            // toInt throws NumberFormatException for text such as "12.5"; the
                            // catch below handles it.
                            message.arg1 = json.getString("breath").toInt()
                            handler?.sendMessage(message)
                        }
                    }
                    // Both keys must be present, and Gson parses the whole SEI string, not just
                    // these two fields.
                    if (json.has("hum") && json.has("tmp")) {
                        val message = Message()
                        message.what = 8
                        message.obj = Gson().fromJson(info, DeviceMsg::class.java)
                        handler?.sendMessage(message)
                    }
                    if (json.has("REQUEST_CMD") && json.getString("REQUEST_CMD") == "GET_MP3_PLAYINFO") {
                        Baby2PlusApp.updateDeviceData(info)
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

    /**
     * Asks the OTA server for the newest version of this device type, the camera's or 31 without a
     * camera. A file name such as "fw.105.zip" yields "105". The device's VER, taken after "/"
     * when it has one, is compared as an integer; a higher server version sends CHECK_UPDATE with
     * that version and sets hasNewFirmware. Network errors are ignored, and nothing happens until
     * Baby2PlusApp.data exists.
     */
    private fun checkFirmwareVersion() {
        val url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0)
        val utils = OkHttp3Utils.getInstance()
        val camera = this.camera
        utils.post(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera?.deviceType ?: 31)),
            object : JsonCallback<FirmwareVersionBean>() {
                override fun onError(call: Call, e: IOException) {
                }

                override fun onSuccess(bean: FirmwareVersionBean?) {
                    if (bean != null) {
                        if (Baby2PlusApp.data != null && bean.is_success == 1) {
                            val data = bean.data
                            if (data.contains(".zip")) {
                                // Version number sits between the first '.' and ".zip"
                                firmwareVersion = data.substring(data.indexOf(".") + 1, data.indexOf(".zip"))
                            }
                            val deviceData = Baby2PlusApp.data!!
                            var ver = deviceData.VER
                            if (ver.contains("/")) {
                                ver = ver.substringAfter("/")
                            }
                            // Both strings must parse as integers here, since toInt throws
                            // otherwise and this callback has no catch.
                            if (!TextUtils.isEmpty(firmwareVersion)
                                && !TextUtils.isEmpty(ver)
                                && firmwareVersion.toInt() > ver.toInt()
                            ) {
                                sendCommand("CHECK_UPDATE,$firmwareVersion")
                                hasNewFirmware = true
                            }
                        }
                    }
                }
            })
    }

    /**
     * isFirmwareOutdated compares against this entry, so a version saved here no longer raises the
     * update prompt.
     */
    private fun saveFirmwareVersion(version: String?) {
        val spUtils = SPUtils.getInstance("BABY2")
        spUtils.put("BABY2_VER_" + camera?.deviceId, version)
    }

    /**
     * Ticks at once and then every second, each time into pollDevice.
     */
    private fun startHeartTimer() {
        heartTimer.start(0L, 1000L) { onHeartTimerTick() }
    }

    /**
     * The placeholder shown while no wonderful-moment slideshow runs, also exposed as
     * portraitLayout. startWonderfulAnimation hides it.
     */
    private var animationView: ConstraintLayout? = null

    /**
     * The OTA release notes, with their separator characters turned into line breaks. They become
     * the message of the update prompt.
     */
    private var firmwareDescription: String? = null

    /**********************************弹窗**********************************/
    var cameraFragment: FirmwareUpdateDialog? = null

    /**
     * The open update notice. showNoticeDialog opens one only while this is null, and
     * enterFullScreen dismisses it.
     */
    private var controller: AppUpdateDialog? = null

    /**
     * The callback that connectDevice and onResume register with TencentIOT, and that
     * releaseDevice and onPause remove.
     */
    private val commandCallback: TencentIOT.OnCommandCallback get() = onCommandCallback

    /**
     * True while the camera reports sleep or privacy mode; only setSleepViewState sets it.
     * isBabySleeping turns it into a refusal of capture, talk, music and menu actions, pollDevice
     * stops counting, and releaseDevice skips the snapshot.
     */
    private var aiDialogShown: Boolean = false

    /**
     * Set when OTA notes exist but the prompt could not be shown, for example in landscape.
     * exitFullScreen shows the prompt later, once the versions match.
     */
    private var updateAvailable = false

    private var displayMode = 0

    private var switchState = false

    /**
     * True from startProgressAnimation until message 661 or retryConnect clears it. Meanwhile a
     * second startProgressAnimation is ignored, the setting entry refuses to open, and render
     * posts 661 only while this flag or isMonitoring is set.
     */
    private var isLoading = false

    private fun checkOverlayPermission() {
        // Reached only after the click found the permission granted, so the window opens directly.
        if (Settings.canDrawOverlays(activity)) {
            openFloatWindow()
        }
    }

    /**
     * Sends synchronously to the product id and device name held by Baby2PlusApp. Callers pass
     * comma-separated commands such as "SET_SLEEP_MODE,1".
     */
    private fun sendCommand(command: String, nonDefault: Boolean = true) {
        TencentIOT.getInstance().sendCmdSync(Baby2PlusApp.productId, Baby2PlusApp.deviceName, command, 0, nonDefault)
    }

    /**
     * The host activity is finished before the broadcast is sent. The ordered broadcast is limited
     * to this package and carries, for FloatWindowReceiver, the camera's string form,
     * "isVolumeMute" from autoPlay, the permission JSON and the device type.
     */
    private fun openFloatWindow() {
        activity?.finish()
        val intent = Intent()
        intent.action = "com.bridarex.cn.aiothd.action.FLOATWINDOW"
        intent.setPackage(activity?.packageName)
        val bundle = Bundle()
        bundle.putString("IOT-CAMERA", camera.toString())
        bundle.putString("type", "tencent")
        bundle.putBoolean("isVolumeMute", autoPlay)
        bundle.putString("settings", deviceId)
        bundle.putString("deviceType", "baby2plus-tencent")
        intent.putExtras(bundle)
        activity?.sendOrderedBroadcast(intent, null)
        // The receiver unregisters itself once the broadcast reaches it.
        floatReceiverRegistered = false
    }

    /**
     * Reports a device access under the given action name; speakEvent passes "intercom" through
     * forwardCommand.
     */
    private fun accessDevice(action: String = "accessDevice") {
        // Without a camera, no access record is committed. activity must be an AppCompatActivity
        // or the cast throws.
        val device = camera ?: return
        val appBaseActivity = activity as AppCompatActivity
        DeviceAccessUtils.accessDevice(
            appBaseActivity,
            device.deviceId,
            device.deviceType,
            device.originalUid,
            action
        )
    }

    /**
     * Leaves the page when three things hold: the permission JSON parses, it marks the share as
     * not private, and WatchTimeUtils finds the server time inside its watch time. The finally
     * block runs even after an exit or a parse failure. It registers the command callback, sends
     * the share notice, records the access and applies the saved quality. It then starts the
     * stream at that quality with the current sound flag and asks the camera for its data.
     */
    private fun connectDevice() {
        try {
            val info = Gson().fromJson(deviceId, SetPermissionBean::class.java)
            if (info != null &&
                info.isPrivate == 0 &&
                WatchTimeUtils.isInWatchTime(WatchTimeUtils.getServerTime(), info.watchtime)
            ) {
                exitPage()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            TencentIOT.getInstance().registerCallback(commandCallback)
            PushManager.pushNoticeShare(SpUtils.getString(activity, "USERUID"), camera?.deviceId, camera?.shareName)
            accessDevice()
            val quality = getSavedQuality()
            val qualityCode = quality.first
            val qualityName = quality.second
            // setQuality changes button text, so it is posted to the main looper.
            Handler(Looper.getMainLooper()).post { setQuality(qualityCode) }
            TencentIOT.getInstance().startStream(monitor, qualityName, 0, autoPlay)
            requestBabyData()
        }
    }

    // Runs on every tick of the auto timer; acts once the fifth tick is reached
    private fun pollDevice() {
        // Sleep mode stops the count, so the controls stay as they are.
        if (aiDialogShown) {
            return
        }
        if (autoTimerCount == -1) {
            return
        }
        // The count starts at 0 from render. The fifth increment after that hides the control bar
        // once; later ticks pass 5 and do nothing.
        autoTimerCount++
        if (autoTimerCount != 5) {
            return
        }
        lifecycleScope.launch(Dispatchers.Main) {
            controlLayout?.visibility = View.GONE
        }
    }

    /**
     * Enters the loading state. It stops the previous ring timer, resets progressCount, shows the
     * cover image view and the loading bar, hides the reload and hint views, and posts message 4
     * every 40 ms. With a target of 100 the ring climbs to 99 and waits for the first frame. With
     * 90, the connecting state shows after 90 ticks, about 3.6 seconds.
     */
    private fun startProgressAnimation(maxProgress: Float) {
        // A call during a running load is ignored, so reconnect and updateSleepView do not restart
        // a running ring.
        if (this.isLoading) {
            return
        }
        this.stopPlayTimer()
        this.isLoading = true
        this.progressCount = 0
        this.hideIcon!!.visibility = View.VISIBLE
        this.bottomBar!!.visibility = View.VISIBLE
        this.autoReloadLayout?.visibility = View.GONE
        this.connectHintView?.visibility = View.GONE
        this.tvNetwork?.visibility = View.GONE
        this.progressView!!.setMaxNum(100.0f)
        this.playTimer.start(0L, 40L) {
            val message = Message()
            message.what = 4
            message.obj = maxProgress
            handler?.sendMessage(message)
        }
    }

    /**
     * true shows the heart chart and its tip and hides the three breath-state covers; false does
     * the reverse.
     */
    private fun setPlayerControlsVisible(visible: Boolean) {
        this.breathStateTips!!.visibility = if (visible) View.GONE else View.VISIBLE
        this.breathStateCover!!.visibility = if (visible) View.GONE else View.VISIBLE
        this.breathCover!!.visibility = if (visible) View.GONE else View.VISIBLE
        this.heartChart!!.visibility = if (visible) View.VISIBLE else View.GONE
        this.tipsText!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Stretches the player frame, the cover and the monitor to match their parent and shows the
     * saved cover. It switches the views to the landscape set, requests landscape orientation and
     * the fullscreen window flag, closes both update dialogs and reapplies the saved video scale.
     * onConfigurationChanged also calls it when the device turns to landscape.
     */
    private fun enterFullScreen() {
        this.awakeLayout!!.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        this.awakeLayout!!.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        // Reassigning layoutParams requests a new layout; changing the fields alone does not.
        this.awakeLayout!!.layoutParams = this.awakeLayout!!.layoutParams
        this.hideIcon!!.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        this.hideIcon!!.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        this.hideIcon!!.layoutParams = this.hideIcon!!.layoutParams
        this.monitor!!.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        this.monitor!!.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        this.monitor!!.layoutParams = this.monitor!!.layoutParams
        this.loadThumbnail()
        this.setFullscreen(true)
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        this.controller?.dismissAllowingStateLoss()
        this.cameraFragment?.dismissAllowingStateLoss()
        // The scale index defaults to 0 and indexes resolutionLabels.
        this.setVideoScale(MMKV.defaultMMKV().decodeInt("VideoScale", 0))
    }

    /**
     * Builds the mode header from the current AI mode: a label, a middle dot and the mode name,
     * with the icon of mode 0, 1 or 3. Each enabled feature flag of that mode adds a name followed
     * by a separator character, and the last separator is cut off. A mode outside 0, 1 and 3 sets
     * icon 0 and adds no mode name. curAIMode.toInt throws if the value is not a number.
     */
    private fun refreshAiMode() {
        val data = Baby2PlusApp.data ?: return
        val mode = data.curAIMode.toInt()
        val builder = StringBuilder()
        builder.append(getString(R.string.babypro2_setting_ai))
        builder.append("\u00b7")
        val features = StringBuilder()
        // 0: sleep mode, 1: living room mode, 3: separate room mode
        val iconRes: Int
        when (mode) {
            0 -> {
                iconRes = R.drawable.baby2_ic_sleep_mode
                builder.append("\u7761\u7720")
                if ("1" == data.APPEASE) {
                    features.append("\u54ed\u58f0\u3001")
                }
                if ("1" == data.SLEEP_TRACKING) {
                    features.append("\u7761\u7720\u3001")
                }
                if ("1" == data.FENCE) {
                    features.append("\u56f4\u680f\u3001")
                }
                // In mode 0 the BLOCK_TYPE feature is listed when BLOCK_MODE is "0" and BLOCK_TYPE
                // is non-empty and not "0". With any other BLOCK_MODE it also needs SLEEP_TRACKING
                // to be "1".
                if (data.BLOCK_MODE == "0") {
                    if (data.BLOCK_TYPE.isNotEmpty() && "0" != data.BLOCK_TYPE) {
                        features.append("\u906e\u8138\u3001")
                    }
                } else if ("1" == data.SLEEP_TRACKING && data.BLOCK_TYPE.isNotEmpty() && "0" != data.BLOCK_TYPE) {
                    features.append("\u906e\u8138\u3001")
                }
            }
            1 -> {
                iconRes = R.drawable.baby2_ic_parlor_mode
                builder.append("\u5ba2\u5385")
                if ("1" == data.APPEASE) {
                    features.append("\u54ed\u58f0\u3001")
                }
                if ("1" == data.FENCE) {
                    features.append("\u56f4\u680f\u3001")
                }
                if ("1" == data.babyAppearNotify) {
                    features.append("\u6d3b\u52a8\u63d0\u9192\u3001")
                }
            }
            3 -> {
                iconRes = R.drawable.baby2_ic_alone_mode
                builder.append("\u5206\u623f")
                if ("1" == data.APPEASE) {
                    features.append("\u54ed\u58f0\u3001")
                }
                if ("1" == data.SLEEP_TRACKING) {
                    features.append("\u7761\u7720\u3001")
                }
            }
            else -> iconRes = 0
        }
        // Only the final separator is removed, so two features X and Y end up as X, separator, Y.
        if (features.endsWith("\u3001")) {
            features.deleteCharAt(features.lastIndexOf("\u3001"))
        }
        modeIcon?.setImageResource(iconRes)
        modeText?.text = builder
        val newText = features.toString()
        // The text and marquee style are set only when the feature list has changed.
        if (newText != marqueeTitle?.text?.toString()) {
            marqueeTitle?.text = features
            setMarqueeStyle(marqueeTitle)
        }
    }

    /**
     * Starts the auto timer even when offline, then stops with a toast if there is no network.
     * Otherwise it starts the loading ring with a target of 100, brings the device session to the
     * foreground, connects and starts the stream. Then it reapplies the sound, sets the speak icon
     * from switchState and makes the controls clickable. onResume, onHiddenChanged, onDeviceReady
     * and the overlay-permission result all reach it.
     */
    private fun reconnect() {
        startAutoTimer()
        val context = activity ?: return
        if (!ScreenUtils.isNetworkConnected(context)) {
            ToastUtil.showDefault(context, context.resources.getString(R.string.no_net))
            return
        }
        startProgressAnimation(100.0f)
        prepareConnection()
        connectDevice()
        setSoundEnabled(autoPlay)
        updateSwitchState(switchState)
        setControlsClickable(true)
    }

    /**
     * Collapses the drawer, requests portrait orientation and clears the fullscreen flag. It sizes
     * the player frame and the monitor to the screen width at 16:9, so a width of 1080 pixels
     * gives 607.5, truncated to 607. A prompt deferred by checkFirmwareUpdate is shown here when
     * its versions match and it has not been saved as declined.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private fun exitFullScreen() {
        setDrawerExpanded(false)
        val layoutParams = this.awakeLayout!!.layoutParams
        val monitorParams = this.monitor!!.layoutParams
        val width = resources.displayMetrics.widthPixels.toFloat()
        // widthPixels is read when this method runs, before the requested portrait orientation has
        // been applied.
        val height = resources.displayMetrics.widthPixels * 9.0f / 16.0f
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        layoutParams.width = width.toInt()
        layoutParams.height = height.toInt()
        monitorParams.width = layoutParams.width
        monitorParams.height = layoutParams.height
        this.awakeLayout!!.layoutParams = layoutParams
        this.monitor!!.layoutParams = monitorParams
        setFullscreen(false)
        // setFullscreen(false) above has already cleared isLandscape, so this condition reads the
        // portrait state.
        if (updateAvailable && !TextUtils.isEmpty(firmwareVersion) && !TextUtils.isEmpty(latestVersion) &&
            !isLandscape && latestVersion == firmwareVersion && isFirmwareOutdated(latestVersion!!)
        ) {
            val title = getString(R.string.firmware_update_discover_new_version)
            val message = firmwareDescription
            val version = firmwareVersion
            val updateText = getString(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately)
            val laterText = getString(R.string.splash_screen_update_vertion_dialog_negative_button_later)
            val versionLabel = getString(R.string.firmware_version_no)
            showNoticeDialog(title, message, version, updateText, laterText, versionLabel)
        }
    }

    /**
     * Cleared together with the countdown in stopCountdown.
     */
    private var isCountdownRunning = false

    /**
     * updateDeviceStatus reads it: 0 shows the firmware dot and places the SD spacer differently
     * from any other value.
     */
    private var viewMode = 0

    private var infoText: TextView? = null

    private var modeTipCard: CardView? = null

    private var controlCard: CardView? = null

    private var musicCard: CardView? = null

    private var breatheStatusText: TextView? = null

    private var sdSpacer: View? = null

    private var extraText: String? = null

    private var topLayout: RelativeLayout? = null

    private var toolbarContainer: LinearLayout? = null

    private var playTimeLayout: LinearLayout? = null

    private var breatheTipsText: TextView? = null

    private var editIcon: ImageView? = null

    private var playerCard: CardView? = null

    private var shareIcon: ImageView? = null

    private var pictureIcon: ImageView? = null

    private var sdCardIcon: ImageView? = null

    private var voiceIcon: ImageView? = null

    private var speakIcon: ImageView? = null

    private var downloadIcon: ImageView? = null

    private var fullQualityButton: ButtonM? = null

    private var fullScreenIcon: ImageView? = null

    private var playIcon: ImageView? = null

    private var playTimeIcon: ImageView? = null

    /**
     * The same camera object as camera; getContentView sets both. updateDeviceStatus writes
     * babyMode into it.
     */
    private var currentCamera: IOTCamera? = null

    /**
     * The product id, or the camera's "productId/deviceName" when the product id is empty. The
     * speech calls and stopService address the device by this key.
     */
    private var deviceKey: String? = null

    private var qualityButton: ButtonM? = null

    private var speechDeviceId: String? = null

    private var firmwareDot: ImageView? = null

    private var helpIcon: ImageView? = null

    /**
     * While false, a CHECK reply whose firmware state is not "1" fetches OTA notes without a
     * version.
     */
    private var isFirmwareChecked = false

    private var isPlayTimeShown = false

    /**
     * Labels for quality indexes 0, 1 and 2, which match the stream names "super/4k", "high" and
     * "standard".
     */
    private val qualityTypes = intArrayOf(
        R.string.baby_monitor_resolution_4k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )

    /**
     * The last quality index applied by setQuality, 1 by default.
     */
    var currentQuality = 1

    /**
     * Decrypted thumbnail URIs added by the loadMarvellousThumbnails callbacks. The list is
     * synchronized, copied into wonderfulMomentList before the slideshow starts, and cleared on
     * release.
     */
    @JvmField
    val marvellousList: MutableList<String> = Collections.synchronizedList(
        ArrayList<String>()
    )

    /**
     * startAutoTimer starts it from reconnect to call pollDevice every second; stopCountdown and
     * cleanUp stop it.
     */
    private val autoTimer = TencentTimer()

    /**
     * Receives the FM play type and end time from each device reply in updateDeviceStatus.
     */
    private val controlHelper = FmControlPanel()

    // ─────────────────────────── State flags ───────────────────────────
    private var errorCode = 4

    /**
     * Elderly mode only switches to the compact layout. Otherwise the music, sleep and control
     * cards show with the 103 dp player. babyMode 1 hides those three cards, shows the mode tip
     * card and uses the 16:9 player; babyMode 2 hides the three cards and also uses the 16:9
     * player. Any other mode keeps the full set.
     */
    private fun updateModeCards() {
        if (DisplayModeHelper.isElderlyMode()) {
            setCompactLayout(true)
            return
        }
        setCompactLayout(false)
        musicCard!!.visibility = View.VISIBLE
        sleepCard!!.visibility = View.VISIBLE
        controlCard!!.visibility = View.VISIBLE
        modeTipCard!!.visibility = View.GONE
        updateVideoLayout(true)
        if (currentCamera?.babyMode == 1) {
            sleepCard!!.visibility = View.GONE
            controlCard!!.visibility = View.GONE
            musicCard!!.visibility = View.GONE
            modeTipCard!!.visibility = View.VISIBLE
            updateVideoLayout(false)
        } else if (currentCamera?.babyMode == 2) {
            musicCard!!.visibility = View.GONE
            sleepCard!!.visibility = View.GONE
            controlCard!!.visibility = View.GONE
            updateVideoLayout(false)
        }
    }

    /**
     * -1 makes pollDevice a no-op until render sets the count back to 0.
     */
    private fun stopCountdown() {
        autoTimer.stop()
        autoTimerCount = -1
        isCountdownRunning = false
    }

    /**
     * FirmwareDialogHelper decides whether to prompt for device type 31. Its callback opens the
     * firmware dialog, and a null code becomes size 0.
     */
    private fun queryFirmwareInfo(version: String, devId: String) {
        val fragmentActivity = activity
        if (fragmentActivity != null) {
            FirmwareDialogHelper.checkAndShowPrompt(fragmentActivity, 31, version, devId) { deviceId: String, title: String, code: Int?, img: String ->
                showFirmwareDialog(deviceId, title, code ?: 0, img)
            }
        }
    }

    /**
     * The index is saved under "baby2_plus_save_quality" so that getSavedQuality can restore it.
     * It must be 0, 1 or 2 because it indexes qualityTypes.
     */
    private fun setQuality(quality: Int) {
        MMKV.defaultMMKV().encode("baby2_plus_save_quality", quality)
        currentQuality = quality
        qualityButton!!.setText(qualityTypes[quality])
        fullQualityButton!!.setText(qualityTypes[quality])
    }

    private fun stopPlayTimer() {
        playTimer.stop()
    }

    /**
     * Runs on message 5 after each JSON reply and reads every field from Baby2PlusApp.data. It
     * refreshes the mode cards when the reply is GetAIMode, when the mode changed or when no
     * camera is set; then it updates the mode header, the sleep state and the FM strip. CHECK
     * replies update the firmware dot, the stored version and the one-time firmware query. After
     * that come the SD card icon and dialog, the Wi-Fi label, the breath card, the FM panel and
     * the crying-music toggle. curAIMode must be numeric.
     */
    private fun updateDeviceStatus() {
        val data = Baby2PlusApp.data ?: return
        val camera = currentCamera
        // With no camera set, nothing is written here, but message 9 is still sent.
        if ("GetAIMode" == data.REQUEST_CMD || camera == null
            || camera.babyMode != data.curAIMode.toInt()
        ) {
            currentCamera?.babyMode = data.curAIMode.toInt()
            handler?.sendEmptyMessage(9)
        }
        refreshAiMode()
        setSleepViewState("1" == data.YSGN)
        handler?.sendEmptyMessage(12)
        if ("CHECK_UPDATE" == data.REQUEST_CMD || "CHECK_ONLINE" == data.REQUEST_CMD) {
            firmwareState = data.FIRMWARE
            // The dot needs firmware "1" and viewMode 0. The notes are fetched with latestVersion
            // as an earlier reply set it, because this reply's version is parsed further down.
            if ("1" == firmwareState && viewMode == 0) {
                firmwareDot!!.visibility = View.VISIBLE
                val version = latestVersion
                if (!version.isNullOrEmpty()) {
                    checkFirmwareUpdate(version)
                }
            } else {
                firmwareDot!!.visibility = View.GONE
                if (!isFirmwareChecked) {
                    checkFirmwareUpdate()
                }
            }
            // For VER "100/105", latestVersion becomes "105" and "100" is saved under
            // "baby_firmware_version_31_" plus the device id. A VER without "/" is saved whole and
            // leaves latestVersion unchanged.
            if (data.VER.length > 0) {
                val appCamera = Baby2PlusApp.camera
                val key = "baby_firmware_version_31_${appCamera?.deviceId}"
                val currentVersion: String
                // VER may carry two versions separated by "/"
                if (data.VER.contains("/")) {
                    latestVersion = data.VER.substringAfter("/")
                    currentVersion = data.VER.substringBefore("/")
                } else {
                    currentVersion = data.VER
                }
                SPUtils.getInstance().put(key, currentVersion)
                // Runs only while the device-id entry is empty; initData empties any entry that
                // does not equal today's date.
                if (TextUtils.isEmpty(SpUtils.getString(activity, currentCamera?.deviceId))) {
                    queryFirmwareInfo(data.VER, data.DEVID)
                }
            }
        }
        // SD_STATE "1" or "2" shows the SD icon, and through updateSdCardDialog the SD dialog.
        // When viewMode is non-zero, the spacer is 20 dp with the icon shown and 45 dp with it
        // hidden.
        if ("1" != data.SD_STATE && "2" != data.SD_STATE) {
            sdCardIcon!!.visibility = View.GONE
            if (viewMode != 0) {
                sdSpacer!!.visibility = View.VISIBLE
                val params = sdSpacer!!.layoutParams as RelativeLayout.LayoutParams
                params.width = resources.getDimensionPixelSize(R.dimen.dp_45)
                sdSpacer!!.layoutParams = params
            } else {
                sdSpacer!!.visibility = View.GONE
            }
        } else {
            sdCardIcon!!.visibility = View.VISIBLE
            sdSpacer!!.visibility = View.VISIBLE
            if (viewMode != 0) {
                val params = sdSpacer!!.layoutParams as RelativeLayout.LayoutParams
                params.width = resources.getDimensionPixelSize(R.dimen.dp_20)
                sdSpacer!!.layoutParams = params
            } else {
                val params = deviceNameText!!.layoutParams as RelativeLayout.LayoutParams
                params.leftMargin = resources.getDimensionPixelSize(R.dimen.dp_20)
                deviceNameText!!.layoutParams = params
            }
        }
        updateSdCardDialog()
        setMessageStop(data.WIFI_SIGNAL)
        // BE "1" means breath monitoring is on, and the chart line is drawn. Otherwise the line is
        // hidden, the chart and tip replace the covers, and the status reads closed.
        if ("1" == data.BE) {
            heartChart!!.setLineVisible(true)
            breatheStatusText!!.text = resources.getString(R.string.baby_breathe_monitoring_normal)
        } else {
            heartChart!!.setLineVisible(false)
            setPlayerControlsVisible(true)
            breatheTipsText!!.setText(R.string.baby_breathe_monitoring_tips_null)
            breatheStatusText!!.text = resources.getString(R.string.baby_breathe_monitoring_closed)
        }
        controlHelper.setPlayType(data.FM_MODE)
        controlHelper.setDeadLineTime(data.END_PLAYTIME)
        // The toggle shows on only when both MUSIC_APPEASING and APPEASE are "1".
        updateMusicStatus(data.MUSIC_APPEASING, data.APPEASE)
    }

    /**
     * Ends an active recording, which saves or deletes its file, and, when isSpeaking is set,
     * talk, before the stream stops.
     */
    private fun stopMonitoring() {
        if (isRecording) {
            toggleRecord()
        }
        if (isSpeaking) {
            updateSpeakIcon(false)
            TencentIOT.instance.stopSpeech(speechDeviceId ?: "")
            isSpeaking = false
        }
        TencentIOT.instance.stopStream()
    }

    /**
     * Clears the list, then requests the first page of five wonderful moments when the camera has
     * a device id and permissionLevel is not 1. Each of up to five entries contributes the
     * thumbnail of its last info item, decrypted to a URI. The slideshow starts when the callback
     * for the last index arrives. An error, an empty page or an unknown status shows the
     * placeholder, and status 500713 sends the user to login.
     */
    private fun loadMarvellousThumbnails() {
        marvellousList.clear()
        if (!TextUtils.isEmpty(currentCamera?.deviceId) && permissionLevel != 1) {
            // A user id must be stored, since uid!! throws otherwise.
            val uid = SpUtils.getString(activity, "USERUID")
            val deviceId = currentCamera?.deviceId ?: ""
            val url = ServerConfig.getBodyFromServer(
                "event/marvellous/v2/getMarvellousInfo",
                RequestParamBuilder.buildPagedDeviceUserParams(deviceId, "1", "5", uid!!),
                0
            )
            // The URL is built before this check; the return only skips sending it.
            if (activity == null) {
                return
            }
            OkHttp3Utils.getInstance().get(url, object : JsonCallback<Baby2PlusMarvellousBean>() {
                override fun onError(call: Call, e: IOException) {
                    portraitLayout!!.visibility = View.VISIBLE
                }

                override fun onSuccess(bean: Baby2PlusMarvellousBean?) {
                    if (bean != null && 500713 == bean.is_success) {
                        Router.jumpToLogin(mActivity, true, true)
                    } else if (bean != null && bean.is_success == 1) {
                        if (bean.data.data.isEmpty()) {
                            portraitLayout!!.visibility = View.VISIBLE
                            playButton!!.setImageDrawable(null)
                            return
                        }
                        // At most five entries are used, so a page of eight plays five thumbnails.
                        val count = bean.data.data.size.coerceAtMost(5)
                        for (index in 0 until count) {
                            val info = bean.data.data[index].info
                            var size = info.size
                            // An entry with no info items adds nothing. When that entry is the
                            // last one, the callback that starts the slideshow never runs.
                            if (size > 0) {
                                size--
                                val thumbnail = info[size].thumbnail
                                val secretName = info[size].secretName
                                SimFileUtils.setImageDecrypt(
                                    mActivity,
                                    AppConstants.IMAGE_DIR,
                                    currentCamera?.deviceId ?: "",
                                    thumbnail,
                                    secretName
                                ) { uri: String ->
                                    marvellousList.add(uri)
                                    // all thumbnails requested have arrived
                                    if (index == count - 1) {
                                        onPlaybackReset()
                                    }
                                }
                            }
                        }
                    } else {
                        portraitLayout!!.visibility = View.VISIBLE
                    }
                }
            })
        }
    }

    /**
     * Compact (elderly) mode hides the top layout, the sleep card, the second row, the edit,
     * share, voice and fullscreen icons, the info text and the music line. It adds 100 px of
     * bottom padding and makes the player card 200 dp high instead of 103 dp. Only compact mode
     * rebuilds the toolbar with the download, speak and play icons; passing false leaves its
     * children as they are.
     */
    private fun setCompactLayout(compact: Boolean) {
        topLayout?.visibility = if (compact) View.INVISIBLE else View.VISIBLE
        sleepCard?.visibility = if (compact) View.GONE else View.VISIBLE
        rootView?.findViewById<LinearLayout>(R.id.secondLayout)?.visibility =
            if (compact) View.GONE else View.VISIBLE
        editIcon?.visibility = if (compact) View.GONE else View.VISIBLE
        shareIcon?.visibility = if (compact) View.GONE else View.VISIBLE
        voiceIcon?.visibility = if (compact) View.GONE else View.VISIBLE
        fullScreenIcon?.visibility = if (compact) View.GONE else View.VISIBLE
        infoText?.visibility = if (compact) View.GONE else View.VISIBLE
        rootView?.findViewById<View>(R.id.musicLine)?.visibility =
            if (compact) View.GONE else View.VISIBLE
        scrollView?.setPadding(0, 0, 0, if (compact) 100 else 0)
        // The cast gives null when playerCard is null, and the height change is then skipped.
        val params = playerCard?.layoutParams as ConstraintLayout.LayoutParams?
        if (params != null) {
            val fragmentActivity = activity
            if (fragmentActivity != null) {
                params.height = ScreenUtils.dpToPx(fragmentActivity, if (compact) 200.0f else 103.0f)
                playerCard?.layoutParams = params
            }
        }
        if (compact) {
            toolbarContainer?.removeAllViews()
            toolbarContainer?.addView(downloadIcon)
            toolbarContainer?.addView(speakIcon)
            toolbarContainer?.addView(playIcon)
            helpIcon?.visibility = View.GONE
        }
    }

    /**
     * Hides the play-time row and stops the ring timer that stopPlayTimer shares.
     */
    private fun hidePlayTime() {
        playTimeIcon!!.visibility = View.GONE
        isPlayTimeShown = false
        playTimeLayout!!.visibility = View.GONE
        stopPlayTimer()
    }

    /**
     * Returns the saved index (1 when none is saved) together with its stream name: 0 "super/4k",
     * 1 "high", 2 "standard". Any other stored index streams "high" but keeps its own number.
     */
    private fun getSavedQuality(): Pair<Int, String> {
        val decodeInt = MMKV.defaultMMKV().decodeInt("baby2_plus_save_quality", 1)
        val quality = when (decodeInt) {
            0 -> "super/4k"
            1 -> "high"
            2 -> "standard"
            else -> "high"
        }
        return Pair(decodeInt, quality)
    }

    /**
     * Enabled at startup; opening a music page or the sleep report disables it.
     */
    private fun setControlCardEnabled(enabled: Boolean) {
        controlCard!!.isEnabled = enabled
        controlCard!!.isClickable = enabled
        controlCard!!.isFocusable = enabled
    }

    private var btVideoRecord: ImageView? = null

    private var btPicture: ImageView? = null

    private var btSpeak: ImageView? = null

    private var btVoice: ImageView? = null

    private var closeIcon2: ImageView? = null

    private var flFmButton: RelativeLayout? = null

    private var frameAnimation: AnimationDrawable? = null

    private var reviewView: TextView? = null

    private var babyAge3: String? = null

    private var deviceNickname: String? = null

    private val backgroundImageHelper = FmControlPanel()

    /**
     * Tears down the live view. The thumbnail snapshot is taken while the stream still runs,
     * except in sleep mode. Then recording, talk and the stream stop, and the slideshow list and
     * animation are released. Finally the drawer collapses, the controls are disabled, queued
     * handler messages are dropped, the cover is cleared and the monitor is detached.
     */
    fun releaseDevice() {
        stopCountdown()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        if (!aiDialogShown) {
            takeSnapshot()
        }
        stopMonitoring()
        marvellousList.clear()
        pauseMonitoring()
        autoReloadLayout!!.visibility = View.GONE
        setLightEnabled(false)
        setControlsClickable(false)
        releaseLoadingAnimation()
        handler?.removeCallbacksAndMessages(null)
        val context = activity
        if (context != null) {
            hideIcon?.setImageDrawable(null)
        }
        monitor?.detach()
    }

    /**
     * Fetches the OTA notes for the camera's type. With status 1 and notes present, the version is
     * cut from the file name. The prompt shows in portrait when the passed version equals that
     * version and isFirmwareOutdated holds; in every other case updateAvailable is set for
     * exitFullScreen. Status 500713 sends the user to login, and errors are ignored.
     */
    private fun checkFirmwareUpdate(version: String? = null) {
        if (activity == null) {
            return
        }
        val utils = OkHttp3Utils.getInstance()
        val url = ServerConfig.getServerPath("ota/ota/getOtaContent", 0)
        utils.post(url, UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceType("" + camera?.getDeviceType().toString())),
            object : JsonCallback<UpdateContentBean>() {
                // Stays null when the file name lacks ".zip", which keeps the prompt from showing.
                var newVersion: String? = null

                override fun onError(call: Call, e: IOException) {
                }

                override fun onSuccess(bean: UpdateContentBean?) {
                    if (bean == null) {
                        return
                    }
                    if (500713 == bean.is_success) {
                        Router.jumpToLogin(mActivity, true, true)
                    } else if (1 == bean.is_success) {
                        val data = bean.data ?: return
                        if (data.versionNum.contains(".zip")) {
                            // The version sits between the first '.' and ".zip" of the file name
                            newVersion = data.versionNum.substring(
                                data.versionNum.indexOf(".") + 1,
                                data.versionNum.indexOf(".zip")
                            )
                        }
                        if (!TextUtils.isEmpty(data.content)) {
                            firmwareDescription = data.content.replace("\uff5c", "\n")
                            if (!isLandscape && !TextUtils.isEmpty(version)
                                && !TextUtils.isEmpty(newVersion) && TextUtils.equals(version, newVersion)
                                && isFirmwareOutdated(version!!)
                            ) {
                                val act = activity ?: return
                                val title = act.getString(R.string.firmware_update_discover_new_version)
                                val content = firmwareDescription
                                val confirm = act.getString(R.string.firmware_download_final)
                                val cancel = act.getString(R.string.dialog_permission_cancel)
                                val versionLabel = act.getString(R.string.firmware_version_no)
                                showNoticeDialog(title, content, newVersion, confirm, cancel, versionLabel)
                            } else {
                                updateAvailable = true
                            }
                        }
                    }
                }
            })
    }

    /**
     * Applies the flag to every capture, talk, voice, quality and float button in both layouts.
     * bindListeners starts with them off; reconnect, message 661 and showSleepingState turn them
     * on.
     */
    private fun setControlsClickable(clickable: Boolean) {
        backButton?.setClickable(clickable)
        btVideoRecord?.setClickable(clickable)
        btPicture?.setClickable(clickable)
        btSpeak?.setClickable(clickable)
        btVoice?.setClickable(clickable)
        fullScreenButton?.isClickable = clickable
        floatWindow?.setClickable(clickable)
        btnRecord?.isClickable = clickable
        fullScreen?.isClickable = clickable
        closeIcon?.setClickable(clickable)
        ivShare?.setClickable(clickable)
        floatWindowIcon?.setClickable(clickable)
        ivLocalVoice?.setClickable(clickable)
        controlOverlayView?.isClickable = clickable
        actionButton?.isClickable = clickable
    }

    /**
     * Recording blocks the change while an activity exists. Index 0 shows the 4K dialog until its
     * flag is saved, and after that restarts the stream at "super/4k". Indexes 1 and 2 restart it
     * at "high" and "standard". showErrorToast saves the index and shows the switching toast, and
     * any other index does nothing.
     */
    private fun switchStreamQuality(level: Int) {
        if (isRecording) {
            val context: Context? = activity
            // Without an activity the toast is skipped and the switch goes ahead.
            if (context != null) {
                ToastUtil.showTop(context, context.resources.getString(R.string.live_view_record_resolution_block))
                return
            }
        }
        if (level == 0) {
            if (!isAiCamera()) {
                showFourKDialog()
            } else {
                TencentIOT.getInstance().stopStream()
                TencentIOT.getInstance().startStream(monitor, "super/4k", 0, autoPlay)
                showErrorToast(0, R.string.live_view_switching_to_fhd_please_wait)
            }
        } else if (level == 1) {
            TencentIOT.getInstance().stopStream()
            TencentIOT.getInstance().startStream(monitor, "high", 0, autoPlay)
            showErrorToast(1, R.string.live_view_switching_to_hd_please_wait)
        } else if (level == 2) {
            TencentIOT.getInstance().stopStream()
            TencentIOT.getInstance().startStream(monitor, "standard", 0, autoPlay)
            showErrorToast(2, R.string.live_view_switching_to_sd_please_wait)
        }
    }

    /**
     * Only the owner (permissionLevel 0) opens settings, which receive the name, the id and the
     * permissions. Request code 1 lets onActivityResult apply a new name. While settings is open,
     * the ring timer stops, sound is on and the drawer is collapsed.
     */
    private fun openSettings() {
        if (permissionLevel != 0) {
            val context = activity ?: return
            ToastUtil.showDefault(context, getString(R.string.account_authorization))
            return
        }

        setDrawerExpanded(false)

        val bundle = Bundle()
        bundle.putString("FLAG_AROUT", "BABYCAM")
        bundle.putString("deviceName", camera?.getName() ?: "")
        bundle.putString("deviceId", camera?.getDeviceId() ?: "")
        bundle.putInt("permissionStatus", permissionLevel)
        bundle.putInt("babyVoicePermission", accountPermission)
        val intent = Intent()
        intent.setClass(activity, Baby2PlusSettingActivity::class.java)
        intent.putExtras(bundle)
        startActivityForResult(intent, 1)

        // The loading progress stops while settings is open, with sound and light reset.
        pauseMonitoring()
        TencentIOT.getInstance().setSound(true)
        setLightEnabled(false)
    }

    /**
     * Loads this device's saved snapshot as the cover. An invalid file leaves the cover as it is,
     * and runCatching swallows a failure to set the bitmap.
     */
    private fun loadThumbnail() {
        val context: Context? = activity
        val type = camera?.getDeviceType() ?: 31
        val thumbnail = SimThumbnailUtils.getThumbnailFilePath(context, type, camera?.deviceId ?: "")
        SimThumbnailUtils.checkThumbnailFile(thumbnail) { isValid ->
            if (!isValid) {
                return@checkThumbnailFile
            }
            SimThumbnailUtils.getThumbnail(thumbnail) { bitmap ->
                runCatching { hideIcon?.setImageBitmap(bitmap) }
            }
        }
    }

    /**
     * Saves the current monitor frame to this device's thumbnail path when external storage is
     * mounted; loadThumbnail shows it as the cover next time.
     */
    private fun takeSnapshot() {
        if (ScreenUtils.isExternalStorageMounted()) {
            val context: Context? = activity
            if (context != null) {
                val type = camera?.getDeviceType() ?: 31
                val path = SimThumbnailUtils.getThumbnailFilePath(context, type, camera?.deviceId ?: "")
                TencentIOT.getInstance().snapShot(monitor!!, path) { _, _ ->
                    SimThumbnailUtils.saveThumbnail(path)
                }
            }
        }
    }

    /**
     * Stops the slideshow and drops its drawable.
     */
    private fun releaseLoadingAnimation() {
        if (frameAnimation != null) {
            frameAnimation!!.stop()
        }
        frameAnimation = null
    }

    /**
     * Copies identity and permissions from the camera into fields and views. The owner sees the
     * settings and sleep icons after 500 ms, with the spacer hidden. A shared account gets the
     * spacer at 45 dp and the playback-setting link only when its permission field is "0". It gets
     * the landscape direction pad only when permissionControl is "0", and its permission JSON is
     * applied. Last, babyAge3 is read from the arguments.
     */
    private fun bindCameraInfo() {
        deviceKey = Baby2PlusApp.productId
        // With no product id the key is built from the camera, so a missing camera gives
        // "null/null".
        if (deviceKey!!.isEmpty()) {
            deviceKey = camera?.productId + "/" + camera?.deviceName
        }
        permissionLevel = camera?.permissionStatus ?: 0
        accountPermission = camera?.babyVoicePermission ?: 0
        deviceNameText!!.text = camera?.name ?: getString(R.string.baby_monitor2)
        deviceTitleView!!.text = camera?.name ?: getString(R.string.baby_monitor2)
        deviceId = camera?.settings

        deviceNameText!!.setSingleLine(true)
        deviceNameText!!.setSelected(true)
        deviceTitleView!!.setSingleLine(true)
        deviceTitleView!!.setSelected(true)
        // The drawer accepts control for the owner, or for a share whose permissionControl is "0".
        drawerLayout!!.setPermissionStatus(permissionLevel == 0 || TextUtils.equals("0", camera?.permissionControl))
        if (permissionLevel != 0) {
            infoView!!.visibility = View.GONE
            backButton!!.visibility = View.GONE
            controlContainer!!.visibility = View.VISIBLE
            val params = controlContainer!!.layoutParams as RelativeLayout.LayoutParams
            params.width = resources.getDimensionPixelSize(R.dimen.dp_45)
            controlContainer!!.layoutParams = params
            reviewView!!.visibility = if (TextUtils.equals("0", camera?.permissionReview)) View.VISIBLE else View.GONE
            if (!TextUtils.equals("0", camera?.permissionControl)) {
                controlView!!.visibility = View.GONE
            }
            applyPermissions(deviceId)
        }
        else {
            infoView?.postDelayed({
                infoView?.visibility = View.VISIBLE
            }, 500)
            backButton?.postDelayed({
                backButton?.visibility = View.VISIBLE
            }, 500)
            controlContainer?.postDelayed({
                controlContainer?.visibility = View.GONE
            }, 500)
        }
        val intent = arguments
        if (intent == null) {
            return
        }
        babyAge3 = intent.getString("babyAge")
    }

    /**
     * Asks the camera for its status and shows the FM strip; the song label is set only for a
     * non-empty name.
     */
    private fun showPlayingStatus() {
        sendCommand("CHECK_ONLINE")

        flFmButton?.setVisibility(View.VISIBLE)

        if (babyAge.length > 0) {
            fmTipsText?.text = StringBuilder().append(getResources().getString(R.string.device_playing)).append(babyAge)
            setMarqueeStyle(fmTipsText)
        }
        backgroundImageHelper.setSongName(babyAge)
    }

    /**
     * When both flags are "1", the text turns green and gets the open icon, the on label and the
     * open switch background. Any other combination gives the gray, closed set.
     */
    private fun updateMusicStatus(audioStatus: String?, musicStatus: String?) {
        if (audioStatus == "1" && musicStatus == "1") {
            musicCheckText?.setTextColor(getResources().getColor(R.color.personal_text_green_color, null))
            musicCheckText?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                getResources().getDrawableForDensity(R.drawable.baby2_ic_music_open, 0, null),
                null,
                null
            )
            musicCheckText?.text = getString(R.string.cry_music_appeasing) + "·开"

            fmParlorCheck?.setBackground(
                getResources().getDrawableForDensity(
                    R.drawable.set_open_icon,
                    0,
                    null
                )
            )
        } else {
            musicCheckText?.setTextColor(getResources().getColor(R.color.personal_text_gray_color, null))
            musicCheckText?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                getResources().getDrawableForDensity(R.drawable.baby2_ic_music_close, 0, null),
                null,
                null
            )
            musicCheckText?.text = getString(R.string.cry_music_appeasing) + "·关"

            fmParlorCheck?.setBackground(
                getResources().getDrawableForDensity(
                    R.drawable.set_shut_icon,
                    0,
                    null
                )
            )
        }
    }

    /**
     * Returns true and shows a toast while sleep mode is on; callers return at once.
     */
    private fun isBabySleeping(): Boolean {
        if (aiDialogShown) {
            val context = activity
            if (context != null) {
                ToastUtil.showTop(context, getString(R.string.baby_sleeping))
            }
            return true
        }
        return false
    }

    private var btnStop: ButtonM? = null

    private var clFullscreenBottom: ConstraintLayout? = null

    private var landscapeTemperatureText: TextView? = null

    private var landscapeHumidityText: TextView? = null

    private var btnMenuReset: AppCompatTextView? = null

    private var btnMenuFence: AppCompatTextView? = null

    private var babyModeCard: CardView? = null

    private var rlBottomBar: RelativeLayout? = null

    /**
     * Set to 1 when the permission JSON's marvellous flag is non-zero, which keeps the shared
     * account out of the album.
     */
    private var connectionState = 0

    /**
     * Set to 1 when the permission JSON's collect flag is non-zero; the album receives it as
     * "collect".
     */
    private var breathMode = 0

    /**
     * Saves and shows the quality index, then shows the given message at the top.
     */
    private fun showErrorToast(state: Int, messageResId: Int) {
        setQuality(state)
        val context: Context? = activity
        if (context != null) {
            ToastUtil.showTop(context, context.resources.getString(messageResId))
        }
    }

    /**
     * A non-zero accountPermission forces sound on, whatever is asked. The icon gets the requested
     * value as its isMuted argument, not the forced one.
     */
    private fun setSoundEnabled(enabled: Boolean) {
        autoPlay = if (accountPermission != 0) true else enabled
        TencentIOT.getInstance().setSound(autoPlay)
        updateVoiceIcon(enabled)
    }

    /**
     * Needs mounted external storage. Starting creates a new video file, marks recording and
     * starts the recorder. A non-zero result deletes the file and reverts the UI; success posts
     * message 91 with 0 to start the per-second timer. Stopping removes message 91, reports the
     * file, and deletes it when stopRecord returns non-zero.
     */
    private fun toggleRecord() {
        val context = activity ?: return
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showDefault(context, getString(R.string.tips_no_sdcard))
            return
        }
        if (!isRecording) {
            lastTickTime = FilePathUtil.createVideoFilePath(context, camera?.deviceId)
            FileUtils.createOrExistsFile(lastTickTime)
            isRecording = true
            updateRecordUi(true, "00:00")
            if (TencentIOT.getInstance().startRecord(lastTickTime) != 0) {
                ToastUtil.showCenter(this.context, getString(R.string.toast_record_error))
                FileUtils.delete(lastTickTime)
                isRecording = false
                updateRecordUi(false, "")
            } else {
                val msg = Message()
                msg.what = 91
                msg.arg1 = 0
                // Repeats until a handler exists and accepts the message.
                while (true) {
                    if (handler != null && handler!!.sendMessage(msg)) break
                }
            }
        } else {
            isRecording = false
            val result = TencentIOT.getInstance().stopRecord()
            handler?.removeMessages(91)
            MediaFileDBUtils.notifyVideoChanged(lastTickTime)
            if (result == 0) {
                ToastUtil.showTop(context, context.resources.getString(R.string.toast_record_ok))
            } else {
                FileUtils.delete(lastTickTime)
                ToastUtil.showTop(context, context.resources.getString(R.string.toast_record_fail))
            }
            updateRecordUi(false, "")
        }
    }

    /**
     * Each flag becomes 1 when its field in the JSON is non-zero. An empty JSON clears the music,
     * marvellous and collect flags but leaves allowSpeakEnabled as it was.
     */
    private fun applyPermissions(json: String?) {
        if (!TextUtils.isEmpty(json)) {
            val permission = Gson().fromJson(json, SetPermissionBean::class.java)
            musicEnabled = if (permission.music != 0) 1 else 0
            connectionState = if (permission.marvellous != 0) 1 else 0
            allowSpeakEnabled = if (permission.allowSpeak != 0) 1 else 0
            breathMode = if (permission.collect != 0) 1 else 0
        } else {
            musicEnabled = 0
            connectionState = 0
            breathMode = 0
        }
    }

    /**
     * Synchronized on the fragment, so the four commands of one call do not interleave with those
     * of another call. The mode sent is the device's current one, else the camera's, else 0.
     * Replies return through commandRequest and message 5.
     */
    @Synchronized
    private fun requestBabyData() {
        sendCommand("CHECK_ONLINE")
        val rawMode = Baby2PlusApp.data?.curAIMode
            ?: camera?.babyMode ?: 0
        sendCommand("AIModePage,$rawMode")
        sendCommand("GetAIMode")
        sendCommand("GET_MP3_PLAYINFO") // 获取当前播放歌曲的信息
    }

    /**
     * true fixes the player at 103 dp, with 10 dp margins around the no-picture icon. false sets
     * the height to 0 with ratio "h,16:9", so ConstraintLayout derives the height from the width,
     * and sets 25 dp margins. The ratio applies only to a height of 0, so the fixed height of the
     * true branch wins over any ratio left from earlier.
     */
    private fun updateVideoLayout(landscape: Boolean) {
        val clParams = cardPlayer!!.layoutParams as ConstraintLayout.LayoutParams
        val nextParams = ivNext!!.layoutParams as ConstraintLayout.LayoutParams
        if (landscape) {
            // The card spans the parent's width in both orientations.
            clParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            clParams.height = ScreenUtils.dpToPx(context, 103f)
            nextParams.topMargin = ScreenUtils.dpToPx(context, 10f)
            nextParams.bottomMargin = ScreenUtils.dpToPx(context, 10f)
        } else {
            clParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            clParams.height = 0
            clParams.dimensionRatio = "h,16:9"
            nextParams.topMargin = ScreenUtils.dpToPx(context, 25f)
            nextParams.bottomMargin = ScreenUtils.dpToPx(context, 25f)
        }
        cardPlayer!!.layoutParams = clParams
        ivNext!!.layoutParams = nextParams
    }

    /**
     * WatchTimeUtils checks the permission JSON, and a true result leaves the page.
     */
    private fun observeWatchTime() {
        WatchTimeUtils.checkPermissionJson(deviceId) { value -> if (value) exitPage() }
    }

    /**
     * Makes the fragment the click listener of most views, and keeps the controls unclickable
     * until the stream is live. A tap on the monitor toggles the control bars, and the tutorial
     * label opens a web page.
     */
    private fun bindListeners() {
        floatWindow!!.visibility = View.VISIBLE
        controlOverlayView!!.visibility = View.VISIBLE
        fullScreen!!.setOnClickListener(this)
        floatWindow!!.setOnClickListener(this)
        controlOverlayView!!.setOnClickListener(this)
        btnRecord!!.setOnClickListener(this)
        btVideoRecord!!.setOnClickListener(this)
        btSpeak!!.setOnClickListener(this)
        btVoice!!.setOnClickListener(this)
        monitor!!.setOnSurfaceRenderListener(this)
        btPicture!!.setOnClickListener(this)
        musicCheckText!!.setOnClickListener(this)
        fullScreenButton!!.setOnClickListener(this)
        ivBack!!.setOnClickListener(this)
        deviceStatusIcon!!.setOnClickListener(this)
        cardPlayer!!.setOnClickListener(this)
        backButton!!.setOnClickListener(this)
        hintView!!.setOnClickListener(this)
        setControlsClickable(false)
        ivBackVideo!!.setOnClickListener(this)
        floatWindowIcon!!.setOnClickListener(this)
        ivLocalVoice!!.setOnClickListener(this)
        ivShare!!.setOnClickListener(this)
        actionButton!!.setOnClickListener(this)
        btnStop!!.setOnClickListener(this)
        closeIcon!!.setOnClickListener(this)
        sleepCard!!.setOnClickListener(this)
        cardBottom!!.setOnClickListener(this)
        landscapeBar!!.setOnClickListener(this)
        clFullscreenBottom!!.setOnClickListener(this)
        controlLayout!!.isFocusable = false
        btnMenuReset!!.setOnClickListener(this)
        btnMenuFence!!.setOnClickListener(this)
        reviewView!!.setOnClickListener(this)
        breathCard!!.setOnClickListener(this)
        cardLeft!!.setOnClickListener(this)
        fmParlorLayout!!.setOnClickListener(this)
        babyModeCard!!.setOnClickListener(this)
        // These replace the fragment listener set earlier on the same views, so rl_picture and
        // rl_setting clicks go through the multi-click counter and never reach onClick.
        cardPlayer!!.setOnClickListener(clickListener)
        rlBottomBar!!.setOnClickListener(clickListener)
        bindControlListeners()
        setupDragCallback()
        monitor!!.setOnClickListener { updateControlVisibility() }
        tvLabelM!!.setOnClickListener { X5WebLauncher.openUrl(context) }
    }

    /**
     * Disables both record buttons for the duration of the recording; message 91 enables them
     * again at 3 seconds. isLandscape picks the portrait or landscape set at call time, and
     * setFullscreen brings the other set up to date after a rotation.
     */
    private fun updateRecordUi(isRecording: Boolean, time: String) {
        btVideoRecord!!.setEnabled(!isRecording)
        floatWindowIcon!!.setEnabled(!isRecording)
        if (isLandscape) {
            landscapeTimerText!!.text = time
            recordOverlay!!.visibility = if (isRecording) View.VISIBLE else View.GONE
            floatWindowIcon!!.setImageResource(if (isRecording) R.drawable.live_view_iv_record_disable else R.drawable.live_view_iv_record_enable)
        } else {
            timerText!!.text = time
            recordLayout!!.visibility = if (isRecording) View.VISIBLE else View.GONE
            btVideoRecord!!.setImageResource(if (isRecording) R.drawable.simcam_window_video_press else R.drawable.simcam_window_video_nonpress)
        }
    }

    private var floatReceiverRegistered = false

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun registerFloatReceiver() {
        // The flag becomes true only when a context existed. onDestroy unregisters the receiver
        // while the flag is set.
        if (floatReceiverRegistered) return
        val filter = IntentFilter()
        filter.addAction("com.bridarex.cn.aiothd.action.FLOATWINDOW")
        // Context.RECEIVER_NOT_EXPORTED exists from API 33, so older releases use the overload without
        // flags. Not exported means broadcasts from other apps don't reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context?.registerReceiver(FloatWindowReceiver.getInstance(), filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context?.registerReceiver(FloatWindowReceiver.getInstance(), filter)
        }
        floatReceiverRegistered = context != null
    }

    /**
     * Binds the landscape controls. The names do not match their ids: closeIcon is the snapshot
     * button, ivShare the speak button, floatWindowIcon the record button and btnStop the
     * video-scale button.
     */
    private fun findViews() {
        controlOverlayView = rootView?.findViewById(R.id.full_float_window)
        clFullscreenBottom = rootView?.findViewById(R.id.ll_fullscreen_bottom)
        landscapeBar = rootView?.findViewById(R.id.rl_fullscreen_title)
        closeIcon= rootView?.findViewById(R.id.btn_full_snapshot)
        floatWindowIcon = rootView?.findViewById(R.id.btn_full_videoRecord)
        ivShare = rootView?.findViewById(R.id.btn_full_speak)
        ivLocalVoice = rootView?.findViewById(R.id.btn_local_voice)
        actionButton = rootView?.findViewById(R.id.qualitychange_bt)
        btnStop = rootView?.findViewById(R.id.videoScale)
        landscapeTimerText = rootView?.findViewById(R.id.fullRecord_time)
        recordOverlay = rootView?.findViewById(R.id.fullRecord_layout)
        ivBackVideo = rootView?.findViewById(R.id.fullback_video)
        controlView = rootView?.findViewById(R.id.landscapeControl)
        landscapeTemperatureText = rootView?.findViewById(R.id.fullTemperature)
        landscapeHumidityText = rootView?.findViewById(R.id.fullHumidity)
        btnStop?.visibility = View.VISIBLE
    }

    private var drawerExpanded: Boolean = false

    private var tvWifiState: TextView? = null

    private var stateText: String = ""

    private var tipText: String = ""

    // ------------------------------------------------------------------
    // Video scale
    // ------------------------------------------------------------------

    private fun setVideoScale(scale: Int) {
        // Saves the index under "VideoScale", shows its label (0 the fullscreen label, 1 "16:9")
        // and resizes the cover and the monitor through AspectRatioLayouter. Scale 1 gives the
        // landscape side bars 10 dp margins; any other scale gives 48 dp.
        MMKV.defaultMMKV().encode("VideoScale", scale)
        btnStop!!.text = resolutionLabels!![scale]

        hideIcon?.let { AspectRatioLayouter.adjustLayout(requireContext(), it, R.id.monitor_top, scale) }
        monitor?.let { AspectRatioLayouter.adjustLayout(requireContext(), it, R.id.monitor_top, scale) }

        clFullscreenBottom?.apply {
            val lp = layoutParams as ConstraintLayout.LayoutParams
            lp.marginEnd = ScreenUtils.dpToPx(this@Baby2PlusDeviceFragment.context, if (scale == 1) 10f else 48f)
            layoutParams = lp
        }

        controlView?.apply {
            val lp = layoutParams as ConstraintLayout.LayoutParams
            lp.marginStart = ScreenUtils.dpToPx(this@Baby2PlusDeviceFragment.context, if (scale == 1) 10f else 48f)
            layoutParams = lp
        }
    }

    // ------------------------------------------------------------------
    // Guide
    // ------------------------------------------------------------------

    private fun showGuide() {
        // When isHidden returns true, no guide page is built or shown.
        if (isHidden) return

        // The three highlight pages share shape, padding and layout gravity; only the card and the
        // layout differ.
        val sleepGuide = GuidePage.newInstance()
            .addHighLight(
                sleepCard,
                HighLight.Shape.ROUND_RECTANGLE,
                35,
                0,
                RelativeGuide(R.layout.baby2plus_view_guide_sleep, Gravity.TOP)
            )

        val breathGuide = GuidePage.newInstance()
            .addHighLight(
                breathCard,
                HighLight.Shape.ROUND_RECTANGLE,
                35,
                0,
                RelativeGuide(R.layout.baby2plus_view_guide_breath, Gravity.TOP)
            )

        val momentGuide = GuidePage.newInstance()
            .addHighLight(
                cardPicture,
                HighLight.Shape.ROUND_RECTANGLE,
                35,
                0,
                RelativeGuide(R.layout.baby2plus_view_guide_moment, Gravity.TOP)
            )

        // A label with alwaysShow(false) makes NewbieGuide show this guide only once. Modes 0 and
        // 3 add the sleep and breath pages outside elderly mode, and the moment page is always
        // added last.
        activity?.takeIf { !it.isFinishing }?.let { act ->
            NewbieGuide.with(act).apply {
                setLabel("Baby2PlusDeviceGuide")
                alwaysShow(false)
                if (!DisplayModeHelper.isElderlyMode()) {
                    when {
                        camera?.babyMode == 0 -> {
                            addGuidePage(sleepGuide)
                            addGuidePage(breathGuide)
                        }

                        camera?.babyMode == 3 -> {
                            addGuidePage(sleepGuide)
                            addGuidePage(breathGuide)
                        }
                    }
                }
                addGuidePage(momentGuide)
            }.show()
        }
    }

    /**
     * Records sleep mode. Turning it on sets the player state to 0, so refreshMusicInfo hides the
     * FM strip, and shows the sleeping overlay on the main dispatcher. Turning it off returns to
     * the live view with message 661, but only while the state overlay is visible.
     */
    private fun setSleepViewState(enabled: Boolean) {
        aiDialogShown = enabled
        if (enabled) {
            Baby2PlusApp.data?.mp3_state = 0
            lifecycleScope.launch(Dispatchers.Main) {
                onRetry()
            }
        } else {
            if (clBabyState?.visibility == View.VISIBLE) {
                handler?.sendEmptyMessage(661)
            }
        }
    }

    // ------------------------------------------------------------------
    // Drag callback
    // ------------------------------------------------------------------

    private fun setupDragCallback() {
        // Drags are ignored while the firmware dialog is visible. An offset of 0 means collapsed:
        // isAutoRefresh becomes true, with the unselected icon and the rounded background. Any
        // other offset means open, with the selected icon and a plain white background.
        drawerLayout!!.setOnDragCallback(object :
            VerticalDrawerControlLayout.DragCallback {
            override fun onDrag(dragOffset: Float) {
                if (isUpdatingFirmware) return
                if (context == null) return
                if (dragOffset == 0f) {
                    setVisibleToUser(true)
                    fullScreenButton!!.setImageResource(R.drawable.babypro_menu_unselect)
                    controlLayout!!.setBackground(
                        requireContext().resources.getDrawableForDensity(
                            R.drawable.shape_ractangle_bottom_witer_rad15,
                            0,
                            null
                        )
                    )
                } else {
                    setVisibleToUser(false)
                    fullScreenButton!!.setImageResource(R.drawable.babypro_menu_select)
                    controlLayout!!.setBackgroundColor(
                        requireContext().resources.getColor(
                            R.color.white,
                            null
                        )
                    )
                }
            }
        })
    }

    // ------------------------------------------------------------------
    // Marquee helper
    // ------------------------------------------------------------------

    private fun setMarqueeStyle(view: TextView?) {
        // A marquee scrolls only on a single-line view that is selected and focusable, so all of
        // these properties are set together.
        view?.apply {
            maxLines = 9
            ellipsize = TextUtils.TruncateAt.MARQUEE
            isSingleLine = true
            isSelected = true
            isFocusable = true
            isFocusableInTouchMode = true
        }
    }

    // ------------------------------------------------------------------
    // Control listeners
    // ------------------------------------------------------------------

    private fun bindControlListeners() {
        // Both direction pads send the pressed direction through controlListener.
        controlView?.setOnControlListener(controlListener)
        controlMenuView?.setOnControlListener(controlListener)
    }

    /**
     * Picks the icon by signal percentage: below 30 one level, below 60 two, otherwise three. 45
     * gives ic_wifi_state02.
     */
    private fun setWifiState(wifiState: Int) {
        if (wifiState < 30) {
            tvWifiState!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(
                    R.drawable.ic_wifi_state01,
                    0,
                    null
                ), null, null, null
            )
        } else if (wifiState < 60) {
            tvWifiState!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(
                    R.drawable.ic_wifi_state02,
                    0,
                    null
                ), null, null, null
            )
        } else {
            tvWifiState!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(
                    R.drawable.ic_wifi_state03,
                    0,
                    null
                ), null, null, null
            )
        }
    }

    /**
     * Forwards the direction id from either pad to sendDirectionCommand.
     */
    private val controlListener: (Int) -> Unit = { id ->
        sendDirectionCommand(id)
    }

    private var babyAge2: String? = null

    private var previewLayout: TextView? = null

    /**
     * True while the drawer is collapsed. The light button opens the drawer when this is true and
     * closes it when false, and the reset and fence menu items act only while it is false.
     */
    private var isAutoRefresh: Boolean = true

    private var liveControls: TextView? = null

    private var wifiSizeText: TextView? = null

    private var usingTutorialText: TextView? = null

    /**
     * Looks up the portrait views. Several pairs of fields name the same view id: temperatureText
     * and previewLayout, tvLabelM and usingTutorialText, firmwareDot and ivHome, sdCardIcon and
     * closeIcon2, playLayout and awakeLayout. A layout change must keep both names of each pair
     * valid.
     */
    private fun bindViews() {
        portraitTopLayout = rootView?.findViewById(R.id.portraitTopLayout)
        micLayout = rootView?.findViewById(R.id.rl_portrait_title)
        bottomLayout = rootView?.findViewById(R.id.bottomLayout)
        cardPlayer = rootView?.findViewById(R.id.rl_picture)
        cardPicture = rootView?.findViewById(R.id.card_picture)
        rlBottomBar = rootView?.findViewById(R.id.rl_setting)
        deviceNameText = rootView?.findViewById(R.id.tv_title)
        ivHome = rootView?.findViewById(R.id.update_firmware_tips)
        ivBack = rootView?.findViewById(R.id.iv_back)
        animationImage = rootView?.findViewById(R.id.iv_cover)
        monitor = rootView?.findViewById(R.id.tv_monitor)
        fullScreen = rootView?.findViewById(R.id.full_screen)
        floatWindow = rootView?.findViewById(R.id.float_window)
        btVideoRecord = rootView?.findViewById(R.id.bt_videoRecord)
        timerText = rootView?.findViewById(R.id.tv_record_time)
        btSpeak = rootView?.findViewById(R.id.bt_speak)
        btVoice = rootView?.findViewById(R.id.bt_voice)
        recordLayout = rootView?.findViewById(R.id.rlayout_reconding)
        btnRecord = rootView?.findViewById(R.id.quality_change)
        btPicture = rootView?.findViewById(R.id.bt_picture)
        awakeLayout = rootView?.findViewById(R.id.monitor_top)
        ivNext = rootView?.findViewById(R.id.iv_no_picture)
        animationView = rootView?.findViewById(R.id.noPictureLayout)
        fullScreenButton = rootView?.findViewById(R.id.iv_light)
        hideIcon = rootView?.findViewById(R.id.iv_monitor_background)
        clBabyState = rootView?.findViewById(R.id.cl_baby_state)
        deviceStatusIcon = rootView?.findViewById(R.id.iv_device_state)
        offlineTextView = rootView?.findViewById(R.id.tv_device_state)
        hintView = rootView?.findViewById(R.id.tv_device_state01)
        backButton = rootView?.findViewById(R.id.iv_sleep)
        sleepCard = rootView?.findViewById(R.id.card_sleep)
        breathCard = rootView?.findViewById(R.id.card_breathe_monitoring)
        cardBottom = rootView?.findViewById(R.id.card_fm)
        closeIcon2 = rootView?.findViewById(R.id.iv_sdcard)
        infoView = rootView?.findViewById(R.id.tv_setting)
        controlContainer = rootView?.findViewById(R.id.view_space)
        controlLayout = rootView?.findViewById(R.id.monitor_control)
        scrollView = rootView?.findViewById(R.id.scrollView)
        bottomBar = rootView?.findViewById(R.id.proLoadingLayout)
        progressView = rootView?.findViewById(R.id.proLoadingView)
        drawerLayout = rootView?.findViewById(R.id.vertical_drawer_control_layout)
        controlMenuView = rootView?.findViewById(R.id.controlMenuView)
        btnMenuReset = rootView?.findViewById(R.id.btn_menu_reset)
        btnMenuFence = rootView?.findViewById(R.id.btn_menu_fence)
        deviceTitleView = rootView?.findViewById(R.id.tv_title_full)
        reviewView = rootView?.findViewById(R.id.tv_playback_setting)
        fmTipsText = rootView?.findViewById(R.id.tv_cur_music)
        musicCheckText = rootView?.findViewById(R.id.musicCheck)
        modeText = rootView?.findViewById(R.id.modeTitleTv)
        marqueeTitle = rootView?.findViewById(R.id.modeDetailTv)
        modeIcon = rootView?.findViewById(R.id.modeIcon)
        cardLeft = rootView?.findViewById(R.id.card_mode)
        liveControls = rootView?.findViewById(R.id.tv_wifi_offline_size)
        wifiSizeText = rootView?.findViewById(R.id.tv_wifi_size)
        previewLayout = rootView?.findViewById(R.id.unFullTemperature)
        humidityText = rootView?.findViewById(R.id.unFullHumidity)
        breathStateTips = rootView?.findViewById(R.id.breath_state_tips)
        breathStateCover = rootView?.findViewById(R.id.breath_state_cover)
        breathCover = rootView?.findViewById(R.id.breath_cover)
        tipsText = rootView?.findViewById(R.id.tv_heart)
        heartChart = rootView?.findViewById(R.id.heart_chart)
        breatheStatusText = rootView?.findViewById(R.id.tv_breath_state)
        usingTutorialText = rootView?.findViewById(R.id.usingTutorial)
        connectHintView = rootView?.findViewById(R.id.deviceConnectState)
        tvNetwork = rootView?.findViewById(R.id.checkReasonView)
        flFmButton = rootView?.findViewById(R.id.fl_fm_button)
        babyModeCard = rootView?.findViewById(R.id.cardFmParlor)
        fmParlorLayout = rootView?.findViewById(R.id.fmParlorLayout)
        fmParlorCheck = rootView?.findViewById(R.id.fmParlorCheck)
        // The views the code below reads that the lookups above leave unset.
        temperatureText = rootView?.findViewById(R.id.unFullTemperature)
        tvLabelM = rootView?.findViewById(R.id.usingTutorial)
        tvLabelN = rootView?.findViewById(R.id.tvLabelN)
        infoText = rootView?.findViewById(R.id.infoText)
        modeTipCard = rootView?.findViewById(R.id.modeTipCard)
        controlCard = rootView?.findViewById(R.id.controlCard)
        musicCard = rootView?.findViewById(R.id.musicCard)
        sdSpacer = rootView?.findViewById(R.id.sdSpacer)
        topLayout = rootView?.findViewById(R.id.topLayout)
        toolbarContainer = rootView?.findViewById(R.id.toolbarContainer)
        playTimeLayout = rootView?.findViewById(R.id.playTimeLayout)
        breatheTipsText = rootView?.findViewById(R.id.breatheTipsText)
        editIcon = rootView?.findViewById(R.id.editIcon)
        playerCard = rootView?.findViewById(R.id.playerCard)
        shareIcon = rootView?.findViewById(R.id.shareIcon)
        sdCardIcon = rootView?.findViewById(R.id.iv_sdcard)
        voiceIcon = rootView?.findViewById(R.id.voiceIcon)
        fullQualityButton = rootView?.findViewById(R.id.fullQualityButton)
        fullScreenIcon = rootView?.findViewById(R.id.fullScreenIcon)
        playTimeIcon = rootView?.findViewById(R.id.playTimeIcon)
        qualityButton = rootView?.findViewById(R.id.qualityButton)
        firmwareDot = rootView?.findViewById(R.id.update_firmware_tips)
        helpIcon = rootView?.findViewById(R.id.helpIcon)
        tvWifiState = rootView?.findViewById(R.id.tv_wifi_size)
        connectTimeoutView = rootView?.findViewById(R.id.connectTimeoutView)
        networkTipView = rootView?.findViewById(R.id.checkReasonView)
        connectingLayout = rootView?.findViewById(R.id.proLoadingLayout)
        playLayout = rootView?.findViewById(R.id.monitor_top)
        recordingTimerText = rootView?.findViewById(R.id.tv_record_time)
        landscapeTopLayout = rootView?.findViewById(R.id.rl_fullscreen_title)
        landscapeSideLayout = rootView?.findViewById(R.id.ll_fullscreen_bottom)
        recordButton = rootView?.findViewById(R.id.bt_videoRecord)
        landscapeRecordButton = rootView?.findViewById(R.id.btn_full_videoRecord)
        breathRateText = rootView?.findViewById(R.id.breathRateText)

        controlLayoutHelper.bindViews(
            activity,
            drawerLayout,
            flFmButton,
            onCloseAction,
            onDismissAction
        )
        // The FM panel and the VIP badges come last and read camera, which getContentView sets
        // before calling this method.
        updateVipStatus()
    }

    /**
     * 解析信号字符串并更新wifi信号显示
     */
    private fun setMessageStop(message: String) {
        // Uses the text after the first "_", or the whole string when there is none. "wifi_72%"
        // gives 72, shown as "72%" with the three-level icon. "wifi_" gives an empty value and
        // changes nothing, and a non-numeric value throws from toInt. The label is invisible in
        // landscape.
        val showText: String = if (message.contains("_")) message.split("_")[1] else message
        wifiSizeText!!.visibility = if (isLandscape) View.INVISIBLE else View.VISIBLE
        if (showText.length > 0) {
            val waterNum: String = showText.replace("%", "")
            startProgressTimer(waterNum.toInt())
            setWifiState(waterNum.toInt())
        }
    }

    /**
     * 显示4k规则弹窗
     */
    private fun showFourKDialog() {
        // Both buttons switch the stream to "super/4k". The cancel button also saves the flag that
        // isAiCamera reads, so later 4K picks skip this dialog. In landscape the dialog takes half
        // the screen width and is immersive.
        val mContext: Context = this.context ?: return
        val explain = resources.getString(R.string.baby_4k_content)
        val content = resources.getString(R.string.baby_2k_not_reminder)
        val hit = resources.getString(R.string.confirm)
        val ctc = resources.getColor(R.color.app_color, null)
        CommonDialog.getOrCreate(mContext)
            .apply {
                setContentWithGravity(explain, mContext.resources.getColor(R.color.black, null), Gravity.START)
                setCancelTextAndColor(content, mContext.resources.getColor(R.color.basis_gray, null))
                setConfirmTextAndColor(hit, ctc)
                if (isLandscape) {
                    setDialogWidth(
                        (ScreenUtils.getScreenWidth(mContext)
                                * 0.5).toInt()
                    )
                    setImmersive(true)
                }
                setDialogGravity(Gravity.CENTER)
            }
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                    saveLastDevice()
                    TencentIOT.getInstance().stopStream()
                    TencentIOT.getInstance()
                        .startStream(monitor, "super/4k", 0, autoPlay)
                    showErrorToast(0, R.string.live_view_switching_to_fhd_please_wait)
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    TencentIOT.getInstance().stopStream()
                    TencentIOT.getInstance()
                        .startStream(monitor, "super/4k", 0, autoPlay)
                    showErrorToast(0, R.string.live_view_switching_to_fhd_please_wait)
                }
            })
            .show()
    }

    /**
     * 显示AI设置弹窗
     */
    private fun showAiSettingDialog() {
        // Shown only for the owner outside sleep mode. The age is passed in months, and the
        // dialog's action opens the sleep-mode settings.
        if (permissionLevel == 0 && !aiDialogShown) {
            BabyTencentAISettingDialog.show(
                childFragmentManager,
                ScreenUtils.getAgeInMonths(babyAge3),
                camera?.deviceId
            ) {
                ActivityNavigator.startActivity(activity, Baby2PlusSettingSleepActivity::class.java, null)
            }
        }
    }

    /**
     * The badges show only for device types in ServerConfig.deviceTypes, with the image chosen by
     * the VIP status query; other types hide both badges.
     */
    private fun updateVipStatus() {
        val badge1 = rootView?.findViewById<AppCompatImageView>(R.id.vipStatusView)
        val badge2 = rootView?.findViewById<AppCompatImageView>(R.id.vipStatusViewParlor)
        if (ServerConfig.deviceTypes.contains(camera?.deviceType ?: 0)) {
            badge1?.visibility = View.VISIBLE
            badge2?.visibility = View.VISIBLE
            VipStatusHelper().queryVipStatus(activity as AppCompatActivity, camera?.originalUid ?: "") { isVip, _, _, _ -> showVipBadges(isVip, badge1, badge2) }
        } else {
            badge1?.visibility = View.GONE
            badge2?.visibility = View.GONE
        }
    }

    /**
     * Positive values count as connected. deviceStatusCallback sets 1004 for a connected link and
     * negative values otherwise, and a missing camera gives 0.
     */
    private fun hasBabyState() : Boolean {
        val babyState = camera?.babyState?: 0
        return babyState > 0
    }

    var connectTimeoutView: TextView? = null

    var networkTipView: TextView? = null

    var connectingLayout: LinearLayout? = null

    var playLayout: ConstraintLayout? = null

    // ── Snapshot / Record ──
    var btSnap: ImageView? = null

    var recordingTimerText: TextView? = null

    var landscapeRecordText: TextView? = null

    var landscapeTopLayout: RelativeLayout? = null

    var landscapeSideLayout: ConstraintLayout? = null

    var shareType = 0

    // ── Capture ──
    var captureType: String = ""

    var firmwareChecked = false

    /**
     * 显示连接中状态
     */
    private fun showConnectingState() {
        // Stops the ring timer, shows the loading layout, hides the player, shows the hints and
        // disables the controls. Tapping the check-reason view opens the connection help popup.
        // With errorCode 11 or below, a link that runs changeRoute is added. Above 11 (999 after a
        // failed route change), the plain text shows with its comma removed.
        stopPlayTimer()
        connectingLayout!!.setVisibility(View.VISIBLE)
        playLayout!!.setVisibility(View.GONE)
        if (connectHintView != null) {
            connectHintView!!.setVisibility(View.VISIBLE)
        }
        if (networkTipView != null) {
            networkTipView!!.setVisibility(View.VISIBLE)
        }
        if (networkTipView != null) {
            networkTipView!!.setOnClickListener({
                XPopup.Builder(activity).asCustom(BabyCheckConnectPopupView(requireActivity(), 31, Baby2PlusApp.camera?.productId)).show()
            })
        }
        setControlsClickable(false)
        // errorCode starts at 4, so the link shows until changeRoute reports a failure.
        if (11 >= errorCode) {
            SpanUtils.with(connectHintView)
                .append(resources.getString(R.string.device_connect_slow))
                .setForegroundColor(resources.getColor(R.color.white, null))
                .append(resources.getString(R.string.change_route))
                .setClickSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        changeRoute()
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.setColor(resources.getColor(R.color.growth_tips_color, null))
                        ds.setUnderlineText(true)
                    }
                })
                .create()
        } else {
            var cnnstatus = resources.getString(R.string.device_connect_slow)
            cnnstatus = cnnstatus.replace("，", "")
            SpanUtils.with(connectHintView)
                .append(cnnstatus)
                .setForegroundColor(resources.getColor(R.color.white, null))
                .create()
        }
    }

    // ── Capture helper ──
    private fun handlePendingPictureOrVideo(reConnect: Boolean) {
        // Runs after the storage permission request. A refusal does nothing; a grant takes a
        // picture or toggles recording, as captureType (set by the click) says.
        if (!reConnect) {
            return
        }
        if ("picture" == captureType) {
            takeSnapshot2()
        } else if ("videoRecord" == captureType) {
            toggleRecord()
        }
    }

    /**
     * Reads the flag that saveLastDevice saves when the 4K dialog is dismissed with cancel.
     */
    private fun isAiCamera(): Boolean {
        return SPUtils.getInstance("BABY2").getBoolean("BABY2_2K_" + camera?.deviceId)
    }

    /**
     * True when the version differs from the one saveFirmwareVersion stored, including when none
     * was stored.
     */
    private fun isFirmwareOutdated(nowVersion: String): Boolean {
        val prfVer: String? = SPUtils.getInstance("BABY2").getString("BABY2_VER_" + camera?.deviceId)
        return !TextUtils.equals(nowVersion, prfVer)
    }

    /**
     * Opens one firmware dialog at a time, only while cameraFragment is null. The dialog cannot be
     * cancelled, receives device type 31 and reports back to this fragment.
     */
    private fun showFirmwareDialog(
        uuid: String?,
        ver: String?,
        fileSize: Int,
        name: String?
    ) {
        if (context == null) return
        if (ActivityUtils.isActivityAlive(context) && cameraFragment == null) {
            cameraFragment =
                FirmwareUpdateDialog.newInstance(uuid, ver, fileSize, name, 31, this)
            if (cameraFragment == null) return

            cameraFragment!!.isCancelable = false
            cameraFragment!!.showDialog(getParentFragmentManager(), "firmwareDialog")
        }
    }

    /**
     * Disables the control card, hands the camera to HappyMusicApp and starts its session, then
     * opens the class with the permission level. clazz must not be null.
     */
    private fun openActivity(clazz: Class<*>?) {
        setControlCardEnabled(false)
        val bundle = Bundle()
        bundle.putInt("permissionStatus", permissionLevel)
        HappyMusicApp.connectCamera(listOf(camera?.deviceId ?: ""), camera)
        HappyMusicApp.startSession(activity as AppCompatActivity, camera?.originalUid)
        ActivityNavigator.startActivity(
            context,
            clazz!!,
            bundle
        )
    }

    /**
     * Confirm opens the system overlay page through activityLauncher, whose result runs reconnect;
     * cancel only closes the dialog.
     */
    private fun requestOverlayPermission() {
        CommonDialog.getOrCreate(activity)
            .setTitleAndColor(
                resources.getString(R.string.float_window_permission),
                resources.getColor(R.color.basis_black, null)
            )
            .setContentAndColor(
                resources.getString(R.string.float_window_permission_tips),
                resources.getColor(R.color.basis_black, null)
            )
            .setCancelText(getString(R.string.Cancel))
            .setConfirmTextAndColor(
                getString(R.string.dialog_permission_confirm),
                resources.getColor(R.color.growth_tips_color, null)
            )
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    activityLauncher!!.launch(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION
                        )
                    )
                }
            })
            .show()
    }

    /**
     * Posts the "NeedRefresh" event before the activity finishes.
     */
    private fun exitPage() {
        EventBus.getDefault().post(KeyValueSlot("NeedRefresh", null))
        ActivityNavigator.finishActivity(activity)
    }

    /**
     * Restarts loading with a target of 90, so the connecting state shows after about 3.6 seconds
     * unless the first frame arrives.
     */
    private fun restartStream() {
        TencentIOT.getInstance().stopStream()
        stopPlayTimer()
        startProgressAnimation(90f)
    }

    /**
     * Without device data, the data is requested instead, and shareType 1 is refused. A connected
     * camera gets "SET_LULLABY_PLAY,pause,<music>" when CUR_ALBUM is "Music". Otherwise it gets
     * the FM form: album "A1" and id "7" give "SET_FM_PLAY,A1,7,pause".
     */
    private fun pauseMusic() {
        if (Baby2PlusApp.data == null) {
            triggerStreamRefresh()
            return
        }
        if (shareType == 1) {
            ToastUtil.show(activityContext, resources.getString(R.string.share_accout_no_permission))
            return
        }
        if (isConnected()) {
            val curAlbum = Baby2PlusApp.data!!.CUR_ALBUM
            val curPlayId = Baby2PlusApp.data!!.CUR_PLAYID
            val curMusic = Baby2PlusApp.data!!.CUR_MUSIC
            sendCommand(
                if ("Music" == curAlbum) "SET_LULLABY_PLAY,pause," + curMusic
                else "SET_FM_PLAY," + curAlbum + "," + curPlayId + ",pause"
            )
        } else {
            ToastUtil.showTop(activityContext, getString(R.string.camera_connet))
        }
    }

    /**
     * Toggles the overlay bars of the current layout with an animation. In landscape the direction
     * pad reappears only for the owner, or for a share whose permissionControl is "0".
     */
    private fun updateControlVisibility() {
        if (!isLandscape) {
            if (bottomLayout!!.getVisibility() == View.VISIBLE) {
                ViewAnimUtil.hide(bottomLayout, 2)
                ViewAnimUtil.hide(topLayout, 1)
            } else {
                ViewAnimUtil.show(bottomLayout, 2)
                ViewAnimUtil.show(topLayout, 1)
            }
        } else {
            if (landscapeTopLayout!!.getVisibility() == View.VISIBLE) {
                ViewAnimUtil.hide(landscapeTopLayout, 1)
                ViewAnimUtil.hide(landscapeSideLayout, 4)
                ViewAnimUtil.hide(controlView, 2)
            } else {
                ViewAnimUtil.show(landscapeTopLayout, 1)
                ViewAnimUtil.show(landscapeSideLayout, 4)
                if (permissionLevel != 0 && !TextUtils.equals("0", camera?.permissionControl)) {
                    return
                }
                ViewAnimUtil.show(controlView, 2)
            }
        }
    }

    /**
     * 切换语音静音图标，并更新全局语音状态。
     *
     * @param isMuted 是否静音
     */
    private fun updateVoiceIcon(isMuted: Boolean) {
        // Shows the icon of the current layout and sets AudioState.voiceMode to 6 for true and 5
        // for false.
        if (isLandscape) {
            ivLocalVoice!!.setImageResource(
                if (isMuted) R.drawable.live_view_iv_voice_disable else R.drawable.live_view_iv_voice_enable
            )
        } else {
            btVoice!!.setImageResource(
                if (isMuted) R.drawable.simcam_window_voice_nonpress else R.drawable.simcam_window_voice_press
            )
        }
        AudioState.voiceMode = if (isMuted) 6 else 5
    }

    /**
     * Hides the player and the timer and shows the offline overlay with a disabled icon. It builds
     * the overlay text, whose link toggles the offline help popup. A recording in progress is
     * stopped last.
     */
    private fun showOfflineState() {
        stopPlayTimer()
        connectTimeoutView!!.setVisibility(View.GONE)
        awakeLayout!!.setVisibility(View.INVISIBLE)
        recordingTimerText!!.setVisibility(View.GONE)
        clBabyState!!.setVisibility(View.VISIBLE)
        deviceStatusIcon!!.setImageResource(R.drawable.device_offline)
        deviceStatusIcon!!.setEnabled(false)

        val context = activityContext
        if (context != null) {
            SpanUtils.with(offlineTextView)
                .append(context.getResources().getString(R.string.baby_device_offline_1))
                .setForegroundColor(context.getResources().getColor(R.color.white, null))
                .append(" ")
                .append(context.getResources().getString(R.string.baby_device_offline_2))
                .setForegroundColor(context.getResources().getColor(R.color.app_color, null))
                .setClickSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        if (popupView != null && popupView!!.isShow) {
                            popupView!!.dismiss()
                        } else {
                            popupView = XPopup.Builder(activityContext).asCustom(BabyOfflineHelpPopupView(activityContext!!)).show()
                        }
                    }
                })
                .create()
        }

        // 如果正在录像，停止录像
        if (isRecording) {
            toggleRecord()
        }
    }

    /**
     * 设置抽屉展开/折叠状态，并更新面板背景。
     *
     * @param open 是否展开
     */
    private fun setDrawerExpanded(open: Boolean) {
        // isAutoRefresh is set to the opposite of the request before the context check, so it
        // changes even when nothing else does. The drawer moves only when its state differs, with
        // the rounded background when collapsed and white when expanded.
        isAutoRefresh = !open
        val isOpen = isAutoRefresh
        if (activityContext == null || drawerLayout == null) return
        if (isOpen) {
            if (drawerLayout!!.isExpanded()) {
                controlLayout!!.setBackground(
                    activityContext!!.getResources().getDrawableForDensity(
                        R.drawable.shape_ractangle_bottom_witer_rad15, 0, null
                    )
                )
                drawerLayout!!.collapse()
            }
        } else {
            if (!drawerLayout!!.isExpanded()) {
                controlLayout!!.setBackgroundColor(
                    activityContext!!.getResources().getColor(R.color.white, null)
                )
                drawerLayout!!.expand()
            }
        }
    }

    /**
     * Confirm collapses the drawer. Without device data it requests the data, mode "3" is refused
     * with a toast, and any other mode opens the fence page with that mode. The dialog is
     * persistent.
     */
    private fun openFenceSettings() {
        if (activityContext == null) return
        val tip =
            activityContext!!.getResources().getString(R.string.fence_dialog_tips01)
        val cancel = activityContext!!.getResources().getString(R.string.Cancel)
        val confirm =
            activityContext!!.getResources().getString(R.string.fence_dialog_tips_set)
        CommonDialog.getOrCreate(activityContext).setContentAndColor(
            tip,
            activityContext!!.getResources().getColor(R.color.basis_black, null)
        )
            .setCancelTextAndColor(cancel, activityContext!!.getResources().getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(confirm, activityContext!!.getResources().getColor(R.color.app_color, null))
            .setPersistent(true)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    setDrawerExpanded(false)
                    dialog.dismiss()
                    if (Baby2PlusApp.data == null) {
                        triggerStreamRefresh()
                    } else if (TextUtils.equals(
                            Baby2PlusApp.data!!.curAIMode, "3"
                        )
                    ) {
                        ToastUtil.show(activityContext, "该模式下无法设置虚拟围栏 ")
                    } else {
                        val bundle = Bundle()
                        bundle.putString("mode", Baby2PlusApp.data!!.curAIMode)
                        ActivityNavigator.startActivity(
                            activityContext,
                            Baby2PlusVirtualFenceActivity::class.java,
                            bundle
                        )
                    }
                }
            })
            .show()
    }

    /**
     * Keeps one SD dialog at a time. It opens while SD_STATE is "1" or "2", and for any other
     * value it is dismissed and the field cleared.
     */
    private fun updateSdCardDialog() {
        val info = Baby2PlusApp.data ?: return
        if (info.SD_STATE == "1" || info.SD_STATE == "2") {
            if (dialog == null) {
                dialog = showSdCardDialog()
            }
        } else {
            if (dialog != null) {
                dialog!!.dismiss()
                dialog = null
            }
        }
    }

    private var orientation = 0

    private var scale = 0

    /**
     * Counts message-4 ticks since startProgressAnimation reset it, one tick per 40 ms.
     */
    private var progressCount = 0

    private var actionIcon: AppCompatImageView? = null

    private var landscapeCloseIcon: ImageView? = null

    private var recordButton: ImageView? = null

    private var landscapeRecordButton: ImageView? = null

    private var breathRateText: TextView? = null

    /**
     * True from retryConnect until render's message 661 clears it. render posts 661 only while
     * this flag or isLoading is set.
     */
    private var isMonitoring = false

    /**
     * true asks whether to turn the camera off, and false whether to turn it on. Confirm sends
     * "SET_SLEEP_MODE,1" or "SET_SLEEP_MODE,0", requests fresh data and starts the loading ring.
     */
    private fun setSleepMode(isSleep: Boolean) {
        val activity = hostActivity ?: return

        val title = activity.resources.getString(
            if (isSleep) R.string.camera_turn_off else R.string.camera_turn_on
        )
        val cancelText = resources.getString(R.string.Cancel)
        val confirmText = resources.getString(R.string.confirm)

        CommonDialog.getOrCreate(hostActivity)
            .setContentAndColor(
                title,
                resources.getColor(R.color.basis_black, null)
            )
            .setCancelTextAndColor(
                cancelText,
                resources.getColor(R.color.basis_gray, null)
            )
            .setConfirmTextAndColor(
                confirmText,
                resources.getColor(R.color.app_color, null)
            )
            .setListener(object : DialogActionListener {

                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()

                    val sleepValue = if (isSleep) 1 else 0
                    sendCommand("SET_SLEEP_MODE,$sleepValue")
                    triggerStreamRefresh()
                    updateSleepView(true)
                }
            }).show()
    }

    /**
     * Stops the ring timer and shows the sleeping overlay. Only the owner sees the wake link,
     * which calls setSleepMode(false). Recording and talk are ended, the FM strip is hidden, sound
     * is turned on and the controls are made clickable.
     */
    private fun showSleepingState() {
        pauseMonitoring()

        clBabyState!!.visibility = View.VISIBLE
        awakeLayout!!.visibility = View.INVISIBLE
        deviceStatusIcon!!.setImageResource(R.drawable.baby_device_sleeping_new)
        deviceStatusIcon!!.isEnabled = false
        if (permissionLevel == 0) {
            hintView!!.visibility = View.VISIBLE
            offlineTextView!!.text = resources.getString(R.string.baby_sleeping)
        } else {
            offlineTextView!!.text = resources.getString(R.string.baby_sleeping)
            hintView!!.visibility = View.GONE
        }

        if (isRecording) {
            toggleRecord()
        }
        if (isMuted) {
            startSpeak()
        }

        hideFmTips()
        setSoundEnabled(true)
        setControlsClickable(true)
    }

    /**
     * 重试连接，超过重试次数后显示连接状态
     */
    private fun retryConnect() {
        // Retries until retryCount exceeds 2, so three retries run and the fourth call shows the
        // connecting state; message 661 resets the count. Each retry shows the reload layout,
        // stops streaming, disconnects and reinitializes the device after 500 ms.
        if (retryCount > 2) {
            showConnectingState()
        } else {
            retryCount++
            isLoading = false
            isMonitoring = true
            autoReloadLayout!!.visibility = View.VISIBLE
            bottomBar!!.visibility = View.GONE
            updateVoiceIcon(autoPlay)
            stopStreamingAll()
            Baby2PlusApp.disconnect()
            handler?.postDelayed({ Baby2PlusApp.initDevice() }, 500)
        }
    }

    private fun updateSpeakIcon(z: Boolean) {
        if (isLandscape) {
            ivShare!!.setImageResource(if (z) R.drawable.live_view_iv_speak_disable else R.drawable.live_view_iv_speak_enable)

        } else {
            btSpeak!!.setImageResource(if (z) R.drawable.babypro_speak_press else R.drawable.babypro_speak_nonpress)
        }
    }

    /**
     * 显示通知Dialog
     */
    private fun showNoticeDialog(str: String?, str2: String?, str3: String?, str4: String?, str5: String?, str6: String?) {
        // Shows one notice at a time, only while controller is null and the activity is alive. The
        // arguments are the title, message, version, positive text, negative text and version
        // label, in that order. The dialog cannot be cancelled.
        if (hostActivity == null) {
            return
        }
        if (ActivityUtils.isActivityAlive(hostActivity) && controller == null) {
            controller = AppUpdateDialog.newInstance(str, str2, str3, str4, str5, str6, this)
            controller?.isCancelable = false
            controller?.showDialog(getParentFragmentManager(), "noticeDialog")
            drawerExpanded = false
        }
    }

    /**
     * 显示呼吸监测说明Dialog
     */
    private fun showSelriTroDialog() {
        // The breath-settings button needs an online camera, no recording and the owner account,
        // and passes whether BE is "1". The help button opens a web page. Both buttons close the
        // dialog first.
        if (ActivityUtils.isActivityAlive(hostActivity)) {
            val breathDialog = SelriTroDialog()
            breathDialog.setCancelable(false)
            breathDialog.show3(getParentFragmentManager(), "selriTro")
            breathDialog.setListener(object : SelriTroDialog.SelriTroListener {
                override fun onBreathSettingClicked(dialogFragment: androidx.fragment.app.DialogFragment) {
                    if (!isCameraOnline()) {
                        val context: Context = hostActivity!!
                        ToastUtil.show(context, context.getString(R.string.device_not_online))
                        return
                    }
                    if (isOperating()) {
                        return
                    }
                    if (permissionLevel != 0) {
                        ToastUtil.showBottom2(
                            hostActivity, resources.getString(R.string.share_accout_no_permission)
                        )
                        return
                    }
                    dialogFragment?.dismissAllowingStateLoss()
                    val be: String? = if (Baby2PlusApp.data != null) {
                        val data: Baby2PlusData = Baby2PlusApp.data!!
                        data.BE
                    } else {
                        ""
                    }
                    val bundle = Bundle()
                    bundle.putBoolean("isBreathOpen", TextUtils.equals("1", be))
                    ActivityNavigator.startActivity(getActivity(), Baby2PlusSleepBreathingActivity::class.java, bundle)
                }

                override fun onHelpVideoClicked(dialogFragment: androidx.fragment.app.DialogFragment) {
                    dialogFragment?.dismissAllowingStateLoss()
                    X5WebLauncher.openUrl(
                        getActivity(),
                        "https://www.vendor.example/baby-plus-app/baby-plus-sleep-quality.html"
                    )
                }
            })
        }
    }

    /**
     * 发送云台方向控制指令：1 左、2 右、3 下，其余为上
     */
    private fun sendDirectionCommand(direction: Int) {
        // A shared account needs permissionControl "0", and recording, missing device data or no
        // stored phone number stop the command. Directions 1, 2 and 3 map to LEFT, RIGHT and DOWN,
        // and 0 to UP; values outside 0 to 3 are ignored. The builder's result must not be null.
        if (permissionLevel != 0) {
            if ("0" != camera?.permissionControl) {
                return
            }
        }
        if (isOperating()) {
            return
        }
        if (Baby2PlusApp.data == null) {
            return
        }
        val phone = SpUtils.getString(hostActivity, "PHONE")
        if (!TextUtils.isEmpty(phone) && direction >= 0 && direction < 4) {
            val data = Baby2PlusApp.data!!
            val directionName = when (direction) {
                1 -> "LEFT"
                2 -> "RIGHT"
                3 -> "DOWN"
                else -> "UP"
            }
            val command = DirectionCommandBuilder.buildDirectionCommand("31", directionName, phone, data.FH)!!
            sendCommand(command)
        }
    }

    private fun startCountdownIfNeeded(count: Int) {
        // Starts the 30-second countdown only when the count is below 30.
        if (count < 30) {
            countdownTimer.start()
        }
    }

    /**
     * Runs on the main looper for each message posted to handler. It returns false only for a
     * breath sample that arrives while breath monitoring is off.
     */
    private fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            2 -> {
                val activity = hostActivity
                if (activity != null) {
                    ToastUtil.showTop(activity, resources.getString(R.string.toast_snapshot_ok))
                }
            }
            12 -> refreshMusicInfo()
            91 -> {
                // 录像计时，每秒刷新一次
                val seconds = msg.arg1
                val timeText = DateTimeHelper.formatDuration(seconds)
                val timerView = timerText
                if (timerView != null) {
                    val params = timerView.layoutParams as RelativeLayout.LayoutParams
                    // The timer view is 45 dp wide below one hour and 70 dp from 3600 seconds on.
                    // It is resized only when its width differs, so 3599 keeps 45 dp and 3600
                    // switches to 70 dp.
                    if (seconds < 3600 && timerView.width != ScreenUtils.dpToPx(hostActivity, 45.0f)) {
                        params.width = ScreenUtils.dpToPx(hostActivity, 45.0f)
                        timerView.layoutParams = params
                    } else if (seconds >= 3600 && timerView.width != ScreenUtils.dpToPx(hostActivity, 70.0f)) {
                        params.width = ScreenUtils.dpToPx(hostActivity, 70.0f)
                        timerView.layoutParams = params
                    }
                }
                val currentTimerText = if (isLandscape) landscapeTimerText else timerText
                currentTimerText?.text = timeText
                // The record buttons, disabled at the start of the recording, are enabled again
                // after 3 seconds.
                if (seconds == 3) {
                    recordButton!!.isEnabled = true
                    landscapeRecordButton!!.isEnabled = true
                }
                // The message reposts itself each second with the next count, and toggleRecord
                // ends the chain by removing message 91.
                val message = Message()
                message.what = 91
                message.arg1 = seconds + 1
                handler?.sendMessageDelayed(message, 1000L)
            }
            // Handles the first frame or a wake. The live view returns, the controls are enabled
            // and the ring completes; then the ring timer stops and the loading, retry and count
            // state is reset.
            661 -> {
                autoReloadLayout!!.visibility = View.GONE
                clBabyState!!.visibility = View.GONE
                awakeLayout!!.visibility = View.VISIBLE
                setControlsClickable(true)
                progressView?.setProgressNum(100.0f)
                pauseMonitoring()
                isMonitoring = false
                isLoading = false
                retryCount = 0
            }
            // One tick of the ring. With a target of 100 the ring stops at 99 and waits. With a
            // target of 90 it climbs to 89, and the 90th tick shows the connecting state.
            4 -> {
                progressCount++
                val target = msg.obj as Float
                if (target == 100.0f) {
                    if (progressCount < 100.0f) {
                        progressView!!.setProgressNum(progressCount.toFloat())
                    }
                } else if (progressCount < 90.0f) {
                    progressView!!.setProgressNum(progressCount.toFloat())
                } else {
                    showConnectingState()
                }
            }
            5 -> {
                try {
                    startLiveView()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            6 -> {
                val data: Baby2PlusData? = Baby2PlusApp.data
                // Samples are dropped while breath monitoring (BE) is off.
                if ("1" != data?.BE) {
                    return false
                }
                // 呼吸数据至少间隔3秒刷新一次
                if (lastHeartDataTime == 0L || System.currentTimeMillis() - lastHeartDataTime > 3000L) {
                    lastHeartDataTime = System.currentTimeMillis()
                    // Below 0 shows the not-sleeping tip and 0 to 6 the detecting tip. 7 to 100
                    // shows the rate in breathRateText with the chart, and above 100 shows the
                    // playing tip. The chart receives every accepted value.
                    val breathRate = msg.arg1
                    heartChart!!.setData(breathRate)
                    if (breathRate < 0) {
                        showBreathValue(false)
                        breathStateTips!!.setText(R.string.babypro2_breath_no_sleeping)
                        breathStateCover!!.background =
                            resources.getDrawableForDensity(R.drawable.baby2_breath_no_sleeping, 0, null)
                    } else if (breathRate <= 6) {
                        showBreathValue(false)
                        breathStateTips!!.setText(R.string.babypro2_breath_detecting)
                        breathStateCover!!.background =
                            resources.getDrawableForDensity(R.drawable.baby2_breath_detecting, 0, null)
                    } else if (breathRate <= 100) {
                        showBreathValue(true)
                        breathRateText!!.text = String.format("%1\$s次/分", breathRate)
                    } else {
                        showBreathValue(false)
                        breathStateTips!!.setText(R.string.babypro2_breath_playing)
                        breathStateCover!!.background =
                            resources.getDrawableForDensity(R.drawable.baby2_breath_playing, 0, null)
                    }
                }
            }
            8 -> {
                // Takes the first two components of DeviceMsg as humidity and temperature. A value
                // that does not parse or is out of range shows "--", and "24" shows 24 with the
                // degree sign. The portrait or the landscape pair is shown, and a visible reload
                // layout is hidden.
                val deviceMsg = msg.obj as DeviceMsg
                val (humidity, temperature) = deviceMsg
                var temperatureValid = false
                try {
                    temperatureValid = VitalRangeCheck.isValidAmbientTemperature(temperature.toFloat())
                } catch (e: Exception) {
                }
                var humidityValid = false
                try {
                    humidityValid = VitalRangeCheck.isValidPercentage(humidity.toFloat())
                } catch (e: Exception) {
                }
                var humidityStr = "--"
                val temperatureStr = if (temperatureValid) {
                    temperature + "℃"
                } else {
                    "--"
                }
                if (humidityValid) {
                    humidityStr = "$humidity%"
                }
                temperatureText!!.visibility = if (isLandscape) View.GONE else View.VISIBLE
                humidityText!!.visibility = if (isLandscape) View.GONE else View.VISIBLE
                landscapeTemperatureText!!.visibility = if (isLandscape) View.VISIBLE else View.GONE
                landscapeHumidityText!!.visibility = if (!isLandscape) View.GONE else View.VISIBLE
                temperatureText!!.text = temperatureStr
                humidityText!!.text = humidityStr
                landscapeTemperatureText!!.text = temperatureStr
                landscapeHumidityText!!.text = humidityStr
                val reloadLayout = autoReloadLayout
                if (reloadLayout != null && reloadLayout.visibility == View.VISIBLE) {
                    autoReloadLayout!!.visibility = View.GONE
                }
            }
            9 -> {
                // The mode cards and the header follow a mode change that updateDeviceStatus
                // found.
                updateModeCards()
                refreshAiMode()
            }
        }
        return true
    }

    private var accountRole = 0

    private var statusValue = 0

    private val wonderfulMomentList: MutableList<String> = Collections.synchronizedList(ArrayList())

    private var babyAge4: String = ""

    /**
     * Opens the music player unless accountRole is 1, the camera is asleep or it is not connected.
     */
    private fun openHappyMusic() {
        if (accountRole == 1) {
            ToastUtil.showDefault(activity, resources.getString(R.string.share_accout_no_permission))
            return
        }
        if (isBabySleeping()) {
            return
        }
        if (hasBabyState()) {
            openActivity(HappyMusicPlayActivity::class.java)
        } else {
            ToastUtil.showTop(activity, getString(R.string.camera_connet))
        }
    }

    /**
     * Builds a looping slideshow of the collected images, 8 seconds each with 1.5-second fades,
     * and hides the placeholder. A file that fails to decode throws at the non-null Bitmap
     * assignment, and the catch stops adding frames.
     */
    private fun startWonderfulAnimation() {
        animationView!!.visibility = View.GONE
        frameAnimation = AnimationDrawable()
        try {
            for (imagePath in wonderfulMomentList) {
                val bitmap: Bitmap = BitmapFactory.decodeFile(imagePath)
                val frame = BitmapDrawable(resources, bitmap)
                frameAnimation!!.addFrame(frame, 8000)
                frameAnimation!!.isOneShot = false
                frameAnimation!!.setEnterFadeDuration(1500)
                frameAnimation!!.setExitFadeDuration(1500)
                animationImage!!.setImageDrawable(frameAnimation)
                frameAnimation!!.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows a loading dialog and asks DeviceStatusHelper to change route with the current
     * errorCode. Success retries on the main dispatcher. Failure sets errorCode to 999, which
     * removes the change-route link, then retries and closes the dialog.
     */
    private fun changeRoute() {
        showDefaultDialog()
        val cam = camera
        if (cam != null) {
            DeviceStatusHelper.changeRoute(
                cam.deviceName,
                cam.productId,
                errorCode.toString(),
                {
                    lifecycleScope.launch(Dispatchers.Main) {
                        retryConnect()
                    }
                },
                {
                    errorCode = 999
                    retryConnect()
                    cancelDialog()
                }
            )
        }
    }

    /**
     * Used for babyState -1003. It shows the loading ring and the live frame, stops streaming,
     * ends the device session and brings it back to the foreground after 500 ms.
     */
    private fun showBabyOffline() {
        startProgressAnimation(100.0f)
        clBabyState!!.visibility = View.GONE
        awakeLayout!!.visibility = View.VISIBLE
        updateVoiceIcon(autoPlay)
        stopStreamingAll()
        Baby2PlusApp.instance.onDeviceDestroy()
        handler?.postDelayed({ Baby2PlusApp.onForeground() }, 500)
    }

    /**
     * Takes a picture into a new photo file. The callback posts message 2 for the toast and
     * reports the file, and the button shows its pressed image for 200 ms.
     */
    private fun takeSnapshot2() {
        if (activity == null) return
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showDefault(activity, getString(R.string.tips_no_sdcard))
            return
        }
        btPicture!!.setImageResource(R.drawable.simcam_window_picture_press)
        val path = FilePathUtil.createPhotoFilePath(activity, camera?.deviceId)
        TencentIOT.Companion
            .getInstance()
            .snapShot(
                monitor!!, path!!
            ) { _, _ ->
                val messageExternal = Message()
                messageExternal.what = 2
                handler?.sendMessage(messageExternal)
                MediaFileDBUtils.notifyImageChanged(path)
            }
        btPicture?.postDelayed({ btPicture!!.setImageResource(R.drawable.simcam_window_picture_nonpress) }, 200)
    }

    /**
     * Acts only when the FM button is visible: it hides the button, restores the default tip and
     * stops the panel's countdown.
     */
    private fun hideFmTips() {
        if (flFmButton != null && flFmButton!!.visibility == View.VISIBLE) {
            flFmButton!!.visibility = View.GONE
            fmTipsText?.text = getText(R.string.baby_FM_tips)
            controlLayoutHelper.stopCountdown()
        }
    }

    private fun setFullscreen(landscape: Boolean) {
        // Set first because updateVoiceIcon and updateSpeakIcon pick their views by isLandscape.
        isLandscape = landscape
        previewLayout!!.visibility = if (landscape) View.GONE else View.VISIBLE
        humidityText!!.visibility = if (landscape) View.GONE else View.VISIBLE

        landscapeTemperatureText!!.visibility = if (landscape) View.VISIBLE else View.GONE
        landscapeHumidityText!!.visibility = if (landscape) View.VISIBLE else View.GONE
        updateVoiceIcon(autoPlay)
        updateSpeakIcon(isMuted)

        if (landscape) {
            recordOverlay!!.visibility = if (isRecording) View.VISIBLE else View.GONE
            floatWindowIcon!!.setImageResource(if (isRecording) R.drawable.live_view_iv_record_disable else R.drawable.live_view_iv_record_enable)
            liveControls!!.visibility = View.GONE
            tvLabelN!!.visibility = View.INVISIBLE
            micLayout!!.visibility = View.GONE

            bottomLayout!!.visibility = View.GONE
            landscapeBar!!.visibility = View.VISIBLE
            clFullscreenBottom!!.visibility = View.VISIBLE

            controlLayout!!.visibility = View.GONE
            scrollView!!.visibility = View.GONE
            drawerLayout!!.visibility = View.GONE
            // In landscape the direction pad shows only for the owner, or for a share whose
            // permissionControl is "0".
            if (permissionLevel == 0 || "0" == camera?.permissionControl) {
                controlView!!.visibility = View.VISIBLE
            }
        } else {
            liveControls!!.visibility = View.VISIBLE
            tvLabelN!!.visibility = View.VISIBLE
            micLayout!!.visibility = View.VISIBLE
            bottomLayout!!.visibility = View.VISIBLE

            landscapeBar!!.visibility = View.GONE
            clFullscreenBottom!!.visibility = View.GONE
            controlLayout!!.visibility = View.VISIBLE
            scrollView!!.visibility = View.VISIBLE

            controlView!!.visibility = View.GONE
            drawerLayout!!.visibility = View.VISIBLE
            recordLayout!!.visibility = if (isRecording) View.VISIBLE else View.GONE
            btVideoRecord!!.setImageDrawable(resources.getDrawableForDensity(if (isRecording) R.drawable.simcam_window_video_press else R.drawable.simcam_window_video_nonpress, 0, null))
        }
    }

    /**
     * Marks this device's 4K prompt as answered; isAiCamera reads the flag back.
     */
    private fun saveLastDevice() {
        val sharedPreferences = SPUtils.getInstance("BABY2")
        val deviceId = camera?.deviceId
        sharedPreferences.put("BABY2_2K_$deviceId", true)
    }

    /**
     * Toggles two-way talk; the new state is the opposite of isMuted. Turning it on starts speech
     * with deviceKey and records an "intercom" access; turning it off stops speech. The speak icon
     * follows. The job stays active for one second, so toggles within that second are ignored, and
     * then cancels itself.
     */
    private fun speakEvent() {
        if (coroutineJob != null && coroutineJob!!.isActive) return
        coroutineJob = lifecycleScope.launch(Dispatchers.Main) {
            setVoiceMuted(this@Baby2PlusDeviceFragment, !isPlaying(this@Baby2PlusDeviceFragment))

            if (isPlaying(this@Baby2PlusDeviceFragment)) {
                activity?.let {
                    TencentIOT.Companion.getInstance().startSpeech(it, deviceKey ?: "", 0)
                }
                forwardCommand(this@Baby2PlusDeviceFragment, "intercom")
            } else {
                TencentIOT.getInstance().stopSpeech(deviceKey ?: "")
            }
            onScreenStateChanged(this@Baby2PlusDeviceFragment, isPlaying(this@Baby2PlusDeviceFragment))
            delay(1000)
            this.cancel()
        }
    }

    /**
     * Stops the watch-time timer, the timers and the stream, and removes both callbacks; onResume
     * registers them again.
     */
    override fun onPause() {
        super.onPause()
        WatchTimeUtils.stopTimer()
        releaseResources()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        Baby2PlusApp.removeDeviceStatusCallback(deviceStatusCallback)
    }

    //=============================================TencentMonitor.OnSurfaceRenderListener===========================================================

    override fun onResume() {
        // A hidden tab does nothing. Otherwise the callbacks are registered and the cover and
        // watch time are checked, then babyState decides. -1003 restarts the session. 0 shows the
        // offline overlay and returns without touching the sound. Anything else, a missing camera
        // included, reconnects.
        super.onResume()
        if (isHidden) return

        HappyMusicApp.reset()

        Baby2PlusApp.addDeviceStatusCallback(deviceStatusCallback)
        TencentIOT.getInstance().registerCallback(commandCallback)

        loadThumbnail()
        observeWatchTime()

        when(camera?.getBabyState()) {
            -1003 -> showBabyOffline()
            0 -> {
                showOfflineState()
                return
            }
            else -> startPlayback()
        }

        setSoundEnabled(autoPlay)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A result without extras is ignored for every request code.
        val extras = intent?.extras ?: return
        // Only the settings result (request 1) with RESULT_OK is used. A non-empty name replaces
        // both titles and the camera's name.
        if (Activity.RESULT_OK == resultCode && requestCode == 1) {
            val value = extras.getString("deviceName")
            if (!TextUtils.isEmpty(value)) {
                deviceNameText!!.text = value
                deviceNameText!!.isSingleLine = true
                deviceNameText!!.isSelected = true
                deviceTitleView!!.text = value
                camera?.name = value.orEmpty()
            }
        }
    }

    /**
     * Stops music polling and the TencentIOT service for deviceKey.
     */
    override fun onStop() {
        super.onStop()
        HappyMusicApp.stopPolling()
        TencentIOT.Companion.getInstance().stopService(deviceKey ?: "")
    }

    /**
     * Ends the device session through Baby2PlusApp.
     */
    override fun destroy() {
        Baby2PlusApp.instance.onDeviceDestroy()
    }

    /**
     * 0 opens the firmware update page for this device. 1 fetches the OTA notes again while the
     * firmware state is "1" and the account is the owner.
     */
    override fun onResult(dialogFragment: DialogFragment, which: Int) {
        dialogFragment.dismiss()
        when (which) {
            0 -> {
                val bundle = Bundle().apply {
                    putString("deviceId", camera?.deviceId)
                    putString("BEAT", "")
                }
                ActivityNavigator.startActivity(activity, Baby2PlusFirmwareUpdateActivity::class.java, bundle)
            }
            1 -> {
                if (!TextUtils.isEmpty(firmwareState) && !TextUtils.isEmpty(latestVersion)) {
                    if ("1" == firmwareState && permissionLevel == 0) {
                        checkFirmwareUpdate(latestVersion ?: "")
                    }
                }
            }
        }
    }

    var packagePath: String? = null

    /**
     * Closes both resolution pickers, the SD dialog and the firmware dialog, and stops the timers
     * and handler messages. It removes the status callback, posts the sticky VibrateFlag(true),
     * cancels the countdown, unregisters the float receiver if registered and unregisters from
     * EventBus.
     */
    override fun onDestroy() {
        /**********************************弹窗**********************************/
        context?.let { ctx: Context ->
            QualityDialog.getInstance(ctx).dismiss()
            ResolutionPopupHelper.getInstance(ctx).dismiss()
        }
        dialog?.dismissAllowingStateLoss()
        cameraFragment?.dismissAllowingStateLoss()
        /**********************************弹窗**********************************/
        cleanUp()
        handler?.removeMessages(91)
        Baby2PlusApp.removeDeviceStatusCallback(deviceStatusCallback)
        EventBus.getDefault().postSticky(VibrateFlag(true))
        countdownTimer.cancel()
        if (floatReceiverRegistered) {
            context?.unregisterReceiver(FloatWindowReceiver.getInstance())
            floatReceiverRegistered = false
        }
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Hiding releases the timers and the stream. Showing chooses by babyState as onResume does,
     * without registering callbacks.
     */
    override fun onHiddenChanged(isHidden: Boolean) {
        if (isHidden) {
            releaseResources()
        } else {
            when(camera?.getBabyState()) {
                -1003 -> showBabyOffline()
                0 -> {
                    showOfflineState()
                    return
                }
                else -> startPlayback()
            }
        }
        super.onHiddenChanged(isHidden)
    }

    override fun onClick(v: View) {
        // Clicks are ignored once the fragment has no context.
        val context: Context = context ?: return

        when(v.id) {
            // isLandscape is set before enterFullScreen runs, and the drawer is collapsed.
            R.id.full_screen -> {
                fullScreenButton!!.setImageResource(R.drawable.babypro_menu_unselect)
                isLandscape = true
                setLightEnabled(false)
                enterFullScreen()
            }

            // Without overlay permission a dialog asks for it; with it, the float window opens.
            R.id.float_window, R.id.full_float_window -> {
                if (!Settings.canDrawOverlays(activity)) {
                    requestOverlayPermission()
                } else {
                    checkOverlayPermission()
                }
            }

            // Needs a connected camera, and recording blocks it. Each tap toggles the popup, which
            // is anchored to the title and player views, and each pick goes to
            // switchStreamQuality.
            R.id.quality_change -> {
                if (!hasBabyState()) return
                if (isRecording) {
                    ToastUtil.showTop(context, context.resources.getString(R.string.live_view_record_resolution_block))
                } else {
                    if (activity != null && activity!!.isFinishing) return
                    if (ResolutionPopupHelper.getInstance(context).isShowing()) {
                        ResolutionPopupHelper.getInstance(context).dismiss()
                    } else {
                        ResolutionPopupHelper.getInstance(context).show("31", micLayout, awakeLayout, qualityLevel
                        ) { index -> switchStreamQuality(index) }.hideDelayed(200L)
                    }
                }
            }

            R.id.bt_videoRecord, R.id.btn_full_videoRecord -> {
                if (isBabySleeping()) return
                // The capture type is remembered, and the storage permission result runs it.
                captureType = "videoRecord"
                PermissionHelper.requestStorage(requireActivity()) { granted: Boolean -> handlePendingPictureOrVideo(granted) }
            }

            R.id.bt_picture, R.id.btn_full_snapshot -> {
                if (isBabySleeping()) return
                captureType = "picture"
                PermissionHelper.requestStorage(requireActivity()) { granted: Boolean -> handlePendingPictureOrVideo(granted) }
            }

            R.id.musicCheck, R.id.fmParlorLayout -> {
                if (camera == null) {
                    ToastUtil.showDefault(context, getString(R.string.baby_offline))
                    return
                }
                if (!hasBabyState()) {
                    ToastUtil.showDefault(context, getString(R.string.baby_offline))
                    return
                }

                // The owner toggles crying-music. When APPEASE and MUSIC_APPEASING are both "1" it
                // is turned off; otherwise the cry appease mode and the music are turned on. A
                // shared account opens the player unless musicEnabled is 1.
                if (permissionLevel == 0) {
                    if (!isBabySleeping()) {
                        val baby2PlusData: Baby2PlusData = Baby2PlusApp.data ?: return
                        if (baby2PlusData.APPEASE == "1" && baby2PlusData.MUSIC_APPEASING == "1") {
                            sendCommand("MUSIC_APPEASING,0")
                        } else {
                            // CRY_APPEASE is passed through unless it is empty or blank,
                            // which becomes "0"; for example "2" gives "BABY_CRY_APPEASE,1,2".
                            sendCommand(
                                "BABY_CRY_APPEASE,1," + if (!baby2PlusData.CRY_APPEASE.isNullOrBlank()) {
                                    baby2PlusData.CRY_APPEASE
                                } else {
                                    "0"
                                }
                            )
                            sendCommand("MUSIC_APPEASING,1")
                        }
                    }
                } else {
                    if (musicEnabled == 1) {
                        ToastUtil.showDefault(context, resources.getString(R.string.share_accout_no_permission))
                        return
                    }
                    openActivity(HappyMusicPlayActivity::class.java)
                }
            }

            R.id.bt_speak -> {
                if (allowSpeakEnabled != 0) {
                    ToastUtil.showDefault(context, getString(R.string.account_authorization))
                    return
                }

                // Talk starts at once when microphone permission exists; otherwise it starts after
                // a grant.
                if (!isBabySleeping()) {
                    if (PermissionHelper.hasMicrophonePermission(context)) {
                        startSpeak()
                    } else {
                        PermissionHelper.requestMicrophone(requireActivity()) { granted: Boolean -> if (granted) speakEvent() }
                    }
                }
            }

            R.id.bt_voice -> {
                if (!hasBabyState()) return
                if (accountPermission != 0) {
                    ToastUtil.showDefault(context, getString(R.string.account_authorization))
                    return
                }

                // Sound toggles only with a connected camera, no voice restriction and no sleep
                // mode.
                if (!isBabySleeping()) setSoundEnabled(!autoPlay)
            }

            R.id.iv_light -> {
                if (permissionLevel != 0) {
                    val permissionControl = camera?.getPermissionControl()
                    if ("0" != permissionControl) {
                        ToastUtil.showDefault(context, getString(R.string.account_authorization))
                        return
                    }
                }

                if (camera == null || !hasBabyState()) {
                    ToastUtil.showDefault(context, getString(R.string.baby_offline))
                    return
                }

                if (Baby2PlusApp.data == null) {
                    requestBabyData()
                } else {
                    // Opens the drawer when it is collapsed and closes it when it is open. Without
                    // device data, the data is requested instead.
                    setLightEnabled(isAutoRefresh)
                }
            }

            R.id.iv_back -> exitPage()

            // iv_sleep asks to turn the camera off and tv_device_state01 to turn it on, both only
            // while connected.
            R.id.iv_sleep -> if (hasBabyState()) setSleepMode(true)

            R.id.tv_device_state01 -> if (hasBabyState()) setSleepMode(false)

            R.id.fullback_video -> exitFullScreen()

            // The landscape voice button skips the connection and sleep checks that bt_voice
            // makes.
            R.id.btn_local_voice -> {
                if (accountPermission != 0) {
                    ToastUtil.showDefault(context, getString(R.string.account_authorization))
                    return
                }

                setSoundEnabled(!autoPlay)

            }

            R.id.btn_full_speak -> {
                if (allowSpeakEnabled != 0) {
                    ToastUtil.showDefault(context, getString(R.string.account_authorization))
                    return
                }

                if (!isBabySleeping()) {
                    if (PermissionHelper.hasMicrophonePermission(context)) {
                        startSpeak()
                    } else {
                        PermissionHelper.requestMicrophone(requireActivity()) { granted: Boolean -> if (granted) speakEvent() }
                    }
                }
            }

            // The landscape quality menu; it is refused while recording and when the activity is
            // finishing or destroyed.
            R.id.qualitychange_bt -> {
                if (isRecording) {
                    ToastUtil.showTop(context, context.resources.getString(R.string.live_view_record_resolution_block))
                } else {
                    if (activity != null && activity!!.isFinishing) return
                    if (QualityDialog.getInstance(context).isShowing()) {
                        QualityDialog.getInstance(context).dismiss()
                    } else {
                        if (activity == null || activity!!.isFinishing) return
                        if (activity == null || activity!!.isDestroyed) return
                        QualityDialog.getInstance(context).setConfig(qualityLevel, "31").setListener { index ->
                            switchStreamQuality(index)
                        }.showResolutionMenu()
                    }
                }
            }

            R.id.card_sleep -> {
                // Returns when ClickUtils.isFastClickSlow reports true for the sleep card; card_fm
                // checks the same card.
                if (ClickUtils.isFastClickSlow(sleepCard!!, true)) return
                setControlCardEnabled(false)
                val bundle0 = Bundle()
                bundle0.putString("deviceId", camera?.getDeviceId())
                bundle0.putInt("deviceType", 31)
                ActivityNavigator.startActivity(
                    activity,
                    SleepReportActivity::class.java, bundle0
                )
            }

            // musicEnabled 1 is refused. Otherwise, when not asleep and connected, the music
            // detail page opens.
            R.id.card_fm, R.id.cardFmParlor -> {
                if (musicEnabled == 1) {
                    ToastUtil.showDefault(context, resources.getString(R.string.share_accout_no_permission))
                    return
                }

                if (!isBabySleeping()) {
                    if (ClickUtils.isFastClickSlow(sleepCard!!, true)) return
                    if (hasBabyState()) {
                        openActivity(HappyMusicDetailActivity::class.java)
                    } else {
                        ToastUtil.showTop(context, getString(R.string.camera_connet))
                    }
                }
            }

            R.id.btn_menu_reset -> {
                // Works only with the drawer open and a connected, awake camera, and sends the
                // motor reset.
                if (isAutoRefresh) return
                if (isBabySleeping()) return

                if (!hasBabyState()) {
                    ToastUtil.showDefault(context, getString(R.string.baby_offline))
                    return
                }

                sendCommand("SET_MOTOR_RESET")
                ToastUtil.showTop(context, getString(R.string.baby_menu_reset_tips))
            }

            // Works only with the drawer open, for the owner of a connected, awake camera.
            // FENCE_ACTIVITY "0" opens the fence setup dialog, and any other value sends
            // SET_MOTOR_BACK.
            R.id.btn_menu_fence -> {
                if (isAutoRefresh) return
                if (permissionLevel != 0) {
                    ToastUtil.showDefault(context, getString(R.string.account_authorization))
                    return
                }

                if (isBabySleeping()) return

                if (!hasBabyState()) {
                    ToastUtil.showDefault(context, getString(R.string.baby_offline))
                    return
                }

                if (Baby2PlusApp.data == null) {
                    requestBabyData()
                    return
                }

                val data = Baby2PlusApp.data!!

                if ("0" == data.FENCE_ACTIVITY) {
                    openFenceSettings()
                } else {
                    sendCommand("SET_MOTOR_BACK")
                    ToastUtil.showTop(context, getString(R.string.baby_menu_fence_tips))
                }
            }

            R.id.tv_playback_setting -> {
                if (isBabySleeping()) return

                if (Baby2PlusApp.data == null) {
                    requestBabyData()
                } else {
                    val baby2plusData: Baby2PlusData = Baby2PlusApp.data!!

                    // SD_STATE "1" refuses playback. Any other state stops the ring timer, ends
                    // talk and opens the playback page.
                    if (baby2plusData.SD_STATE == "1") {
                        ToastUtil.showDefault(context, resources.getString(R.string.playback_no_sdcard))
                    } else {
                        // The loading ends before the playback screen opens.
                        pauseMonitoring()
                        if (isMuted) startSpeak()
                        ActivityNavigator.startActivity(context, Baby2PlusApp.playBackPage(), null)
                    }
                }
            }

            R.id.card_breathe_monitoring -> showSelriTroDialog()

            R.id.videoScale -> {
                // Reopens the scale picker with the saved index and two labels; a pick goes to
                // setVideoScale.
                if (QualityDialog.getInstance(context).isShowing()) QualityDialog.getInstance(context).dismiss()
                QualityDialog.getInstance(context).setConfig(MMKV.defaultMMKV().decodeInt("VideoScale", 0), "").setListener { index ->
                    setVideoScale(index)
                }.showResolutionTexts(resolutionLabels!![0], resolutionLabels!![1], "")
            }

            // Owner only, behind the fast-click check and outside sleep mode. Modes 0, 1 and 3
            // open their settings pages; any other mode does nothing.
            R.id.card_mode -> {
                if (permissionLevel != 0) {
                    ToastUtil.showDefault(context, getString(R.string.account_authorization))
                    return
                }

                if (ClickUtils.isFastClickSlow(cardLeft!!, true)) return

                if (isBabySleeping()) return

                if (hasBabyState()) {
                    when (camera?.getBabyMode()) {
                        0 -> ActivityNavigator.startActivity(activity, Baby2PlusSettingSleepActivity::class.java, null)
                        1 -> ActivityNavigator.startActivity(activity, Baby2PlusSettingParlorActivity::class.java, null)
                        3 -> ActivityNavigator.startActivity(activity, Baby2PlusSettingAloneActivity::class.java, null)
                    }
                } else {
                    ToastUtil.showTop(context, getString(R.string.camera_connet))
                }
            }

            else -> {}
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape switches to the fullscreen layout, and any other orientation to portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            /*横屏*/
            enterFullScreen()
        } else {
            /*竖屏*/
            exitFullScreen()
        }
    }

    /**
     * A refresh event reloads the wonderful-moment thumbnails.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshMessageEvent(babyRefreshMessageEvent: BabyRefreshEvent) {
        if (babyRefreshMessageEvent.refresh) {
            loadMarvellousThumbnails()
        }
    }

    /**
     * The sticky event is removed after use, so a rename posted before this fragment registered is
     * applied once on registration. camera must be set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun renameDeviceMessage(messageEvent: DeviceRenameEvent) {
        camera!!.setName(messageEvent.name)
        deviceNameText!!.text = camera?.getName()
        deviceTitleView!!.text = camera?.getName()
        deviceNameText!!.isSingleLine = true
        deviceNameText!!.isSelected = true
        EventBus.getDefault().removeStickyEvent(messageEvent)
    }

    //=============================================TencentMonitor.OnSurfaceRenderListener===========================================================
    override fun start(surface: Surface) {

    }

    /**
     * Each render resets the count for pollDevice. Message 661 is posted only while loading or
     * retrying, so later frames do not repeat it.
     */
    override fun render() {
        autoTimerCount = 0
        if (isLoading || isMonitoring) {
            handler?.sendEmptyMessage(661)
        }
    }

    /**
     * For type 0, a VER of the form main/sub whose numeric main part is above 20220826 saves sub
     * as declined, so isFirmwareOutdated stops prompting for it. A VER without "/" has an empty
     * sub and saves nothing, and a non-numeric main part is caught.
     */
    override fun onNegative(dialogFragment: DialogFragment, type: Int) {
        dialogFragment.dismiss()
        if (type == 0) {
            if (Baby2PlusApp.data == null) return
            val bData = Baby2PlusApp.data!!
            val ver = bData.VER
            if (ver.isEmpty()) return

            var verMain = ver
            var verSub  = ""
            if (ver.contains("/")) {
                verMain = ver.substringBefore("/")
                verSub  = ver.substringAfter("/")
            }
            try {
                if (Integer.parseInt(verMain) > 20220826 && verSub != "") {
                    saveFirmwareVersion(verSub)
                }
            } catch (nfe: NumberFormatException) {
                nfe.printStackTrace()
            }
        }
    }

    fun onBackPressed(): Boolean {
        // Always reports the back press as handled.
        return true
    }

    /**
     * Sets the mode cards and the guide, then clears the device-id entry unless it holds today's
     * date, which lets updateDeviceStatus run the firmware query again.
     */
    override fun initData() {
        super.initData()
        updateModeCards()
        showGuide()      // 引导页
        hostActivity.apply {
            if (SpUtils.getString(this, camera?.deviceId) != DateTimeHelper.getTodayDate())   {
                SpUtils.putString(this@apply, this@Baby2PlusDeviceFragment.camera?.deviceId, "")
            }
        }
    }

    override fun getContentView(): View {
        // Order matters here: EventBus is registered once and the handler exists before any
        // message. The scale labels are set, and camera is set before bindViews and bindCameraInfo
        // read it. Without overlay permission the overlay launcher is registered, otherwise the
        // float receiver. The layout is inflated only once and reused on later calls.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        handler = Handler(Looper.getMainLooper(), handlerCallback)
        resolutionLabels = arrayOf(hostActivity.getString(R.string.baby_fullscreen_scale), "16:9")
        camera = Baby2PlusApp.camera
        currentCamera = camera

        if (!Settings.canDrawOverlays(getActivity()))
            activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { reconnect() }
        else
            registerFloatReceiver()

        if (rootView === null)
            rootView = View.inflate(hostActivity, R.layout.baby2plus_fragment_device_unfullscreen, null)       // 小屏幕播放时候
        bindViews()                //控件初始化
        findViews()                //初始化
        bindCameraInfo()           //绑定设备信息
        autoReloadLayout = rootView?.findViewById<ConstraintLayout>(R.id.autoReload)
        // An empty listener makes the reload layout clickable, so taps on it do not reach the
        // views beneath.
        autoReloadLayout?.setOnClickListener{ }

        // The chart gets fixed padding and style values. After that the tip starts empty, the
        // player and cover get immersive title-bar spacing, and the listeners are bound.
        heartChart!!.setChartPadding(12, 37, 12, 7)
        // 设置心率折线图表样式
        heartChart!!.setParams(Color.parseColor("#EBF3FF"), false, Color.parseColor("#5F9BFF"), 45, 80, (4f * 737.5f).toInt().toLong(), 40f)
        tipsText!!.setText(R.string.baby_breathe_monitoring_tips_null)
        // 执行沉浸式
        ImmersionBar.setTitleBar(hostActivity, awakeLayout)
        ImmersionBar.setTitleBar(hostActivity, hideIcon)

        setControlCardEnabled(true)

        bindListeners()                                  // 事件监听

        updateVoiceIcon(false)

        return rootView!!
    }

    // The names the live tab's code calls, joined to the members that do the work.
    private val activityContext: Context?
        get() = context

    /**
     * Alias of animationView, the slideshow placeholder.
     */
    private val portraitLayout: ConstraintLayout?
        get() = animationView

    private val playButton: ImageView?
        get() = animationImage

    /**
     * True while the firmware dialog is visible; drawer drags are ignored then.
     */
    private val isUpdatingFirmware: Boolean
        get() = cameraFragment?.isVisible == true

    private fun onMenuItemClicked(position: Int) = switchStreamQuality(position)

    /**
     * Calls toggleRecord only when the requested state differs from the current one.
     */
    private fun updateRecordState(recording: Boolean) {
        if (isRecording != recording) toggleRecord()
    }

    /**
     * Toggles talk only when isMuted differs from the request.
     */
    private fun updateTalkState(talking: Boolean) {
        if (isMuted != talking) speakEvent()
    }

    /** The link is up: the stream starts on the main thread. */
    private fun onDeviceReady() {
        // Runs reconnect on the main dispatcher.
        lifecycleScope.launch(Dispatchers.Main) { reconnect() }
    }

    /**
     * A lost link goes through retryConnect.
     */
    private fun refreshDeviceStatus() = retryConnect()

    private fun updatePrivacyMode(privacy: Boolean) = setSleepViewState(privacy)

    /** The camera's player state: a playing song shows the FM strip, anything else hides it. */
    private fun refreshMusicInfo() {
        // mp3_state 1 shows the FM strip; setSleepViewState sets it to 0.
        if (Baby2PlusApp.data?.mp3_state == 1) showPlayingStatus() else hideFmTips()
    }

    private fun onHeartTimerTick() = pollDevice()

    /**
     * Runs pollDevice at once and then every second.
     */
    private fun startAutoTimer() {
        autoTimer.start(0L, 1000L) { pollDevice() }
    }

    private fun prepareConnection() = Baby2PlusApp.onForeground()

    private fun updateSwitchState(on: Boolean) = updateSpeakIcon(on)

    /** Every thumbnail has arrived: they play as the wonderful-moment slideshow. */
    private fun onPlaybackReset() {
        lifecycleScope.launch(Dispatchers.Main) {
            wonderfulMomentList.clear()
            wonderfulMomentList.addAll(marvellousList)
            startWonderfulAnimation()
        }
    }

    /** The loading ends (first frame, sleep, playback): its progress timer stops, as baby2's hideLoadingState. */
    private fun pauseMonitoring() = stopPlayTimer()

    private fun setLightEnabled(open: Boolean) = setDrawerExpanded(open)

    /**
     * Stores the collapsed state reported by the drag callback.
     */
    private fun setVisibleToUser(collapsed: Boolean) {
        isAutoRefresh = collapsed
    }

    private fun startProgressTimer(percent: Int) {
        // Only writes the Wi-Fi percentage label.
        wifiSizeText?.text = "$percent%"
    }

    private fun startSpeak() = speakEvent()

    private fun isCameraOnline(): Boolean = hasBabyState()

    private fun isOperating(): Boolean = isRecording

    private fun stopStreamingAll() = stopMonitoring()

    private fun setVoiceMuted(fragment: Baby2PlusDeviceFragment, talking: Boolean) {
        // Stores the talk state on the given fragment.
        fragment.isMuted = talking
    }

    private fun isPlaying(fragment: Baby2PlusDeviceFragment): Boolean = fragment.isMuted

    private fun forwardCommand(fragment: Baby2PlusDeviceFragment, action: String) = fragment.accessDevice(action)

    private fun onScreenStateChanged(fragment: Baby2PlusDeviceFragment, talking: Boolean) = fragment.updateSpeakIcon(talking)

    /** The tab is hidden or paused: timers and the stream stop. */
    private fun releaseResources() {
        stopCountdown()
        stopPlayTimer()
        stopMonitoring()
    }

    /**
     * Stops both timers and drops every pending handler message, the record timer included.
     */
    private fun cleanUp() {
        heartTimer.stop()
        autoTimer.stop()
        handler?.removeCallbacksAndMessages(null)
    }

    private fun showVipBadges(isVip: Boolean, vararg badges: AppCompatImageView?) {
        // Sets vip_1 for a VIP and vip_0 otherwise, on each badge that is not null.
        for (badge in badges) badge?.setImageResource(if (isVip) R.drawable.vip_1 else R.drawable.vip_0)
    }

    /**
     * Sleep mode is shown through showSleepingState.
     */
    private fun onRetry() = showSleepingState()

    private fun triggerStreamRefresh() = requestBabyData()

    private fun isConnected(): Boolean = hasBabyState()

    /** The camera is changing its sleep mode: the loading ring shows until the stream renders again. */
    private fun updateSleepView(loading: Boolean) {
        if (loading) startProgressAnimation(100.0f)
    }

    private fun startLiveView() = updateDeviceStatus()

    private fun startPlayback() = reconnect()

    /** A breath rate in range shows the chart and the rate; any other reading shows the tip. */
    private fun showBreathValue(show: Boolean) {
        setPlayerControlsVisible(show)
        breathRateText?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** The camera reports a missing or failing SD card (SD_STATE "1" or "2"). */
    private fun showSdCardDialog(): AppUpdateDialog {
        // The title, version and version label are empty, and both buttons only dismiss.
        // updateSdCardDialog keeps the returned dialog.
        val sdDialog = AppUpdateDialog.newInstance("", getString(R.string.playback_no_sdcard), "",
            getString(R.string.confirm), getString(R.string.Cancel), "", object : AppUpdateDialog.UpdateListener {
                override fun onResult(dialog: DialogFragment, flag: Int) = dialog.dismiss()
                override fun onNegative(dialog: DialogFragment, flag: Int) = dialog.dismiss()
            })
        sdDialog.showDialog(parentFragmentManager, "sdCardDialog")
        return sdDialog
    }
}
