package com.bridarex.baby3.fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.SurfaceTexture
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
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
import com.bridarex.baselib.util.ViewAnimUtils as ViewAnimUtil
import com.DalleNex.decoder.util.ThreadDecodeH264
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.ClickUtils as DebounceClicks
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.filter.B64Codec
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.baselib.view.MarqueeTextView
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.activity.BabyAlbumActivity
import com.bridarex.device.util.AudioPlayer
import com.bridarex.device.widget.ControlMenuView
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.device.widget.popupwindow.DevicePopupHelper
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import audio.AudioState
import java.util.Collections
import com.bridarex.baby3.activity.Baby3VirtualFenceActivity
import com.bridarex.baselib.util.DirectionCommandBuilder
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.VitalRangeCheck
import com.bridarex.device.util.DeviceStatusHelper
import com.bridarex.happy_music.activity.HappyMusicPlayActivity
import listener.DialogActionListener
import java.util.ArrayList
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.config.ServerConfig
import com.google.gson.Gson
import com.bridarex.baselib.base.PushManager
import com.bridarex.baselib.bean.FirmwareVersionBean
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.device.util.DeviceAccessUtils
import com.bridarex.device_share.manager.WatchTimeUtils
import okhttp3.Call
import java.io.IOException
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.view.WindowManager
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.device.widget.popupwindow.BabyCheckConnectPopupView
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import android.provider.Settings
import app.config.AppConstants
import com.bridarex.baby3.bean.UpdateContentBean
import com.bridarex.baby3.data.Baby3MarvellousBean
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.device.widget.popupwindow.BabyOfflineHelpPopupView
import com.bridarex.baby3.activity.Baby3SettingActivity
import com.bridarex.baselib.util.AspectRatioUtils
import com.bridarex.baselib.util.SimThumbnailUtils
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.view.ViewGroup
import com.app.hubert.guide.model.HighLight
import com.app.hubert.guide.model.GuidePage
import com.blankj.utilcode.util.FileUtils
import com.bridarex.baby3.data.Baby3Data
import com.bridarex.decoding.floatWindow.FloatWindowReceiver
import com.bridarex.device.x5web.X5WebLauncher
import com.app.hubert.guide.NewbieGuide
import display.DisplayModeHelper
import com.app.hubert.guide.model.RelativeGuide
import com.bridarex.device.util.AspectRatioLayouter
import android.app.Activity.RESULT_OK
import android.text.TextPaint
import androidx.activity.result.ActivityResult
import androidx.fragment.app.DialogFragment
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.SPUtils
import com.bridarex.baby3.activity.Baby3FirmwareUpdateActivity
import com.bridarex.baby3.activity.Baby3SettingSleepActivity
import com.bridarex.device.tencent.BabyTencentAISettingDialog
import com.bridarex.happy_music.app.HappyMusicApp
import app.reminder.KeyValueSlot
import com.bridarex.vip.manager.VipStatusHelper
import android.content.res.Configuration
import com.bridarex.baby3.activity.Baby3BodyTempMonitorActivity
import com.lxj.xpopup.XPopup
import com.bridarex.baby3.activity.Baby3SettingAloneActivity
import com.bridarex.baby3.activity.Baby3SettingParlorActivity
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.device.dialog.ResolutionPopupHelper
import com.bridarex.device.dialog.ResolutionDialog as QualityDialog
import com.bridarex.happy_music.activity.HappyMusicDetailActivity
import com.bridarex.sleep_report.activity.SleepReportActivity
import event.DeviceVisibilityEvent
import app.permission.PermissionHelper
import android.graphics.Color
import androidx.activity.result.contract.ActivityResultContracts
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.StringUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import app.reminder.BabyRefreshEvent
import event.DeviceRenameEvent
import java.util.Locale
import callback.ResultCallback
import com.bridarex.baselib.util.DeviceSDUtils
import com.bridarex.device.widget.popupwindow.Baby3SetTempMonitorDistancePopupView

/**
 * Acts as the click listener for most buttons (onClick), as the callback of the update dialogs
 * (onResult and onNegative) and as the monitor's render listener, whose render() resets
 * pendingMode and can end the loading state; it also overrides the base class hooks
 * getContentView, destroy, onAppBackground and onAppForeground.
 */
class Baby3DeviceFragment : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.UpdateListener, FirmwareUpdateDialog.UpdateResultCallback, TencentMonitor.OnSurfaceRenderListener {
    /**
     * Bound to tv_playback_setting; a click opens the playback page, and for shared accounts
     * loadCameraInfo shows it only when permissionReview is "0".
     */
    private var labelText: TextView? = null

    /**
     * Second-stream monitor bound to hotMonitor; onDeviceDataChanged shows it, and starts the
     * second stream on it once, for device builds from 20250820 on, hiding textureView instead.
     */
    private var hotMonitor: TencentMonitor? = null

    /**
     * Text in the baby state layout: showOfflineState fills it with a two-part span whose second
     * part toggles the offline help popup, and showSleeping sets the sleeping text.
     */
    private lateinit var deviceStateText: TextView

    private var momentCard: CardView? = null

    /**
     * Bound to hot_photo_view; its surfaceListener creates decoder and keeps monitorReady current.
     * It is the visible hot-photo view for builds before 20250820 and whenever the build part of
     * VER is not a number.
     */
    private var textureView: TextureView? = null

    private var contentLayout: RelativeLayout? = null

    // Marquee 轮播卡片
    private var cardMode: CardView? = null

    /**
     * Wraps textureView's SurfaceTexture while the surface exists; created in
     * onSurfaceTextureAvailable, then released and cleared in onSurfaceTextureDestroyed.
     */
    private var renderSurface: Surface? = null

    private var qualityText: TextView? = null

    // 画面展示区视图
    private var pictureLayoutCard: CardView? = null

    /**
     * True only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed; onInfoSEI drops
     * mi48_enc frames while it is false, so nothing is queued to the decoder while it has no
     * surface.
     */
    var monitorReady: Boolean = false

    private var timeText: TextView? = null

    private var fmCard: CardView? = null

    /**
     * While false, a body_temp entry in the SEI data refreshes the hot-photo card and writes the
     * temperature text; while true those entries are skipped.
     */
    var muted: Boolean = false

    private var currentMusicText: TextView? = null

    private var permissionView: View? = null

	/**
	 * H.264 decoder that draws into textureView; created on the first onSurfaceTextureAvailable,
	 * fed from onInfoSEI, and stopped when the surface is destroyed and in onDetach.
	 */
	private var decoder: ThreadDecodeH264? = null

    private var featureText: MarqueeTextView? = null

    var appUpdateDialog: AppUpdateDialog? = null

    private var deviceNameText: TextView? = null

    private var modeIcon: AppCompatImageView? = null

    var isConnected: Boolean = false

    var hotPhotoClosedLayout: RelativeLayout? = null

    // 底部控制区视图
    private var bottomCard: CardView? = null

    /**
     * Id used for speech and stopService: Baby3App.deviceId, or "productId/deviceName" of camera
     * when that is empty. Set in loadCameraInfo; until then it is null and the callers pass an
     * empty string instead.
     */
    private var deviceId: String?=null

    // 全屏覆盖层
    private var fmButtonLayout: RelativeLayout? = null

    private var loadingText: TextView? = null

    private var controlPanel: ConstraintLayout? = null

	/**
	 * Full-screen record button (btn_full_videoRecord); bindFullscreenViews stores the same view
	 * in fullRecordButton, so enabling one enables the other.
	 */
	private var recordButton: ImageView?=null//录制

	/**
	 * Bound to tv_wifi_offline_size; hidden in full screen and by showOfflineState, shown again by
	 * updateLandscapeLayout(false).
	 */
	private var offlineView: TextView?=null

    var controlPanelRow: RelativeLayout? = null

	private var bottomText: TextView?=null

    private var modeText: TextView? = null

    private lateinit var controlContainer: LinearLayout

    private var loadingPopup: BasePopupView? = null

    private var scrollView: ScrollView? = null

    private var sleepCard: CardView? = null

	/**
	 * Portrait bar with the recording time; visible only while isRecording.
	 */
	private var recordArea: RelativeLayout?=null//录制时间父布局

    /**
     * FIRMWARE value from the last CHECK_UPDATE or CHECK_ONLINE reply. "1" shows the firmware dot
     * for owners and, together with a known latestVersion, lets onResult action 1 check for an
     * update.
     */
    private var firmwareFlag: String? = null

    private var bottomLayout: ConstraintLayout?=null

    var hotPhotoLayout: RelativeLayout? = null

    private lateinit var bottomLayout2: LinearLayout

    private var fmParlorCheck: AppCompatImageView? = null

    private var drawerPanel: RelativeLayout? = null

    private var loadingProgress: CricleProgressBarTextView? = null

    var qualityButtonRow: RelativeLayout? = null

    var fullScreenRow: RelativeLayout? = null

    // 权限
    private var shareRole = 0

    private var momentLayout: ConstraintLayout? = null

	//云台控件
	private var controlView: ControlView?=null

    /**
     * Bound to autoReload in getContentView after bindViews, so the methods that use it with !!
     * must not run before that. It is shown when the highlights request fails or returns nothing
     * and during retryLoading.
     */
    private var autoReloadLayout: ConstraintLayout? = null

	//直播布局
	private var monitor: TencentMonitor?=null

    /**
     * Portrait control drawer; applyDrawerState opens or closes it and its drag callback keeps
     * autoRefresh, the menu icon and the container background in step.
     */
    private var drawerLayout: VerticalDrawerControlLayout? = null

    // 设备名称
    var deviceNameShadowView: TextView? = null

    var controlMenuView: ControlMenuView? = null

    private lateinit var hintText: TextView

    /**
     * Job of the last speakEvent toggle; while it is active, further toggles return at once.
     */
    private var speakJob: Job? = null

    var hotPhotoIcon: ImageView? = null

    var primaryCardButton: AppCompatTextView? = null

	private var coverImage: ImageView?=null

    private var qualityLabel: AppCompatTextView? = null

    private var fullScreenIcon: ImageView? = null

    /**
     * Wi-Fi status dialog, created on the first tick of autoHideTimer when the field is null and
     * dismissed when the timer finishes.
     */
    private  var dialog: Dialog? = null

    private var localVoiceButton: ImageView? = null

    /**
     * SD card status dialog; created at most once while SD_STATE is "1" or "2", and dismissed and
     * cleared for any other state so a later "1" or "2" builds a new one.
     */
    private var sdCardDialog: Dialog? = null

    private lateinit var fullSpeakButton: ImageView

    private lateinit var speakButton: ImageView

    /**
     * Frame animation of the highlight images built by playWonderfulMoments; stopLoadingAnimation
     * stops it and drops the reference.
     */
    private var loadingAnimation: AnimationDrawable? = null

    private var rootView: View? = null

	private var popupAnchor: RelativeLayout?=null

    private  var accountType = 0

    private var hotPhotoCard: CardView? = null

    private var statusText: TextView? = null

    var mp3Index: Int = 0

	private var pictureButton: ImageView?=null//拍照

    private var qualityButton: ButtonM? = null

    /**
     * Reconnect attempts made by retryLoading; once three have been made, the next call shows the
     * slow-connection tip instead, and message 661 resets the count to 0.
     */
    private var retryCount = 0

    private var hideIcon: ImageView? = null

    private var qualityButton2: ButtonM? = null

    /**
     * Tick counter for the loading bar: startRefreshProgress resets it to 0 and each message 4,
     * sent every 40 ms, raises it by one.
     */
    private var progress = 0

    var fullSpeakButton2: ImageView? = null

    private var infoText: TextView? = null

    private var latestVersion: String? = null

    var callButton: ImageView? = null

    var hotPhotoEnterText: TextView? = null

    /**
     * Registered in getContentView only when overlay permission is missing at that moment; its
     * result goes to onOverlayPermissionResult, which opens the float window if permission has
     * since been granted.
     */
    private  var overlayPermissionLauncher: ActivityResultLauncher<Intent>? = null

    var localVoiceButton2: ImageView? = null

    /**
     * True in the landscape layout; set by updateLandscapeLayout and by the full_screen click, and
     * read by the icon and text updates to pick the portrait or full-screen view.
     */
    var isFullScreen = false

	private var babyAge: String? = null

    var loudspeakerIcon: ImageView? = null

    private var firmwareDialog: FirmwareUpdateDialog? = null

    private var voiceButton: ImageView? = null

    /**
     * Labels of the two picture-scale choices, the full-screen scale string and "16:9", indexed by
     * the saved VideoScale value in setQualityIndex and in the videoScale menu.
     */
    private var permissions: Array<String>? = null

    private var babyAge2: String? = null

    private lateinit var deviceStateIcon: ImageView

    // region 视图属性

    // 通用
    private var camera: IOTCamera? = null

    private var popupView: BasePopupView? = null

    var firmwareTipsIcon: ImageView? = null

    // 主界面视图
    private var cameraButton: ButtonM? = null

	/**
	 * Sharing settings JSON from camera.settings; parsed for permissions and for the watch-time
	 * check, and passed on to the float window.
	 */
	private var settingsJson: String? = null

    private lateinit var contentLayout2: ConstraintLayout

    /**
     * Main-looper handler built in getContentView with messageCallback; every use is null-safe, so
     * messages posted before getContentView are dropped.
     */
    private var handler: Handler? = null

    private lateinit var babyStateLayout: ConstraintLayout

    private var sdCardIcon: ImageView? = null

    // 标记位
    private var isPlaying = false

    /**
     * Non-zero when the account may not switch the sound: both sound buttons show a toast, and
     * setSoundEnabled keeps audioEnabled true.
     */
    private var babyVoicePermission: Int = 0

    private var floatWindowButton: ImageView? = null

    /**
     * Together with capturing, tells render() to send message 661 and leave the loading state;
     * cleared by retryLoading and resetPlaybackUi.
     */
    private var isPlaying2: Boolean = false

    var hotPhotoLabel: TextView? = null

    var momentIcon: ImageView? = null

    private var liveStarted: Boolean = false

    var hotPhotoStateText: TextView? = null

    private var fullscreenImage: ImageView? = null

    /**
     * Set by retryLoading so that the next rendered frame ends the reload through message 661;
     * cleared by that message, by opening the album and by stopRecordTimer.
     */
    private var capturing: Boolean = false

    private var backButton: ImageView? = null

    /**
     * True from a successful startRecord until toggleRecording stops it; resolution changes are
     * refused while it is set, and stopAllStreams and showSleeping end a running recording first.
     */
    private var isRecording: Boolean = false

    private var mainLayout: RelativeLayout? = null

    private var recordIcon: ImageView? = null

    /**
     * True while the control drawer is closed: applyDrawerState sets it to !open and the drag
     * callback sets it true at progress 0. Clicks on the fence and reset menu items are ignored
     * while it is true.
     */
    var autoRefresh: Boolean = false

    // 录制时间
    var recordTimeText: TextView? = null

    /**
     * -1 while the one-second timer is stopped; render() sets it to 0 and onAutoTimerTick adds one
     * per second, loading the thumbnail when it reaches 5. rl_setting clicks pass only while it is
     * exactly 0, and the album receives it as permissionStatus.
     */
    private var pendingMode = -1

    var privacyLabel: TextView? = null

    private lateinit var primaryText: TextView

    var maskView: View? = null

    /**
     * Shows BODY_TEMP_DISTANCE divided by 100, visible only in baby modes 0 and 3.
     */
    private var tempDistanceText: TextView? = null

    /**
     * 1 when the sharing JSON has a non-zero collect value; passed to the album page as "collect".
     */
    private var collectPermission = 0

    private var musicCheckText: TextView? = null

	/**
	 * Resolution label ids indexed by quality: 0 for 3K, 1 for 1080, 2 for 360, matching the
	 * stream names in getSaveQuality.
	 */
	private val resolutionLabels = intArrayOf(R.string.baby_monitor_resolution_3k, R.string.baby_monitor_resolution_1080, R.string.baby_monitor_resolution_360)

    var deviceName: String? = null

    /**
     * Current stream quality index, 1 until updateDeviceState writes it; both resolution menus
     * open with it selected.
     */
    var qualityIndex: Int = 1

    /**
     * File of the current or last recording; toggleRecording deletes it when starting or stopping
     * fails.
     */
    var recordPath: String = ""

    /**
     * Posts message 4 every 40 ms while the loading bar runs; stopStreamTimer stops it.
     */
    private val progressTimer: TencentTimer = TencentTimer()

    var audioEnabled3: Boolean = true

    /**
     * Sound state passed to startStream and setSound; setSoundEnabled writes it and forces true
     * when babyVoicePermission is non-zero.
     */
    private var audioEnabled: Boolean = true

    val deviceIds: MutableList<String> = Collections.synchronizedList(ArrayList())

    /**
     * One-second timer that drives onAutoTimerTick; refreshAll starts it through startAutoTimer
     * and stopRecordTimer stops it.
     */
    val autoTimer: TencentTimer = TencentTimer()

    var lastMode: Int = -1

	private var babyAge3: String = ""

    /**
     * Player behind the FM tips bar: hideFmTips clears its play info and resumePlayback plays
     * babyAge3 through it.
     */
    val dataHolder: AudioPlayer = AudioPlayer()

    var statusMessage: String = ""

    /**
     * Retry value handed to changeRoute as text, 4 at first; a failed route change sets it to 999,
     * after which showSlowConnectTip no longer offers the change-route link, since it does so only
     * up to 11.
     */
    private var maxRetry = 4

    private lateinit var humidityText: TextView

    // Fragment & 通用视图
    private var contentView: ImageView? = null

    private var closeButton: ImageView? = null

    private var fullScreenButton: ImageView? = null

    private var connectTipView: TextView? = null

    /**
     * Open action given to ageHelp.init; runs the same share, sleep and connection checks as the
     * music card.
     */
    val onOpenCallback: () -> Unit = { onHappyMusicClick() }

    /**
     * Close action given to ageHelp.init; pauses whatever the device is playing.
     */
    val onCloseCallback: () -> Unit = { togglePlayPause() }

    /**
     * Listener on textureView that keeps renderSurface, monitorReady and decoder in step with the
     * surface's lifetime.
     */
    val surfaceListener: TextureView.SurfaceTextureListener =
        object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                monitorReady = true
                renderSurface = Surface(surfaceTexture)
                // The decoder is built once and kept for later surfaces; destroying a surface only
                // stops it.
                if (decoder == null) {
                    decoder = ThreadDecodeH264(textureView, 80, 62)
                }
            }

            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                monitorReady = false
                decoder?.stop()
                renderSurface?.release()
                renderSurface = null
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true
            }

            override fun onSurfaceTextureSizeChanged(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
            }

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
        }

    // Reacts on the first click of a multi-click sequence
    val clickListener: DebounceClicks.OnMultiClickListener = object : DebounceClicks.OnMultiClickListener(10) {
        // rl_picture: shareRole 1 only gets a toast; otherwise the first click clears liveStarted
        // and capturing and opens BabyAlbumActivity with the device id, pendingMode,
        // collectPermission, device type 33 and the flag "baby3-tencent".
        override fun onBeforeTriggerClick(v: View, count: Int) {
            if (v.id == R.id.rl_picture) {
                if (shareRole == 1) {
                    ToastUtil.showDefault(context, resources.getString(R.string.share_accout_no_permission))
                    return
                }
                if (1 == count) {
                    liveStarted = false
                    capturing = false
                    val bundle = Bundle()
                    bundle.putString("deviceId", camera?.deviceId)
                    bundle.putInt("permissionStatus", pendingMode)
                    bundle.putInt("collect", collectPermission)
                    bundle.putInt("deviceType", 33)
                    bundle.putString("flag", "baby3-tencent")
                    ActivityNavigator.startActivity(context, BabyAlbumActivity::class.java, bundle)
                }
            } else if (v.id == R.id.rl_setting) {
                // rl_setting acts only while pendingMode is 0 and a context exists. With no camera
                // in Baby3App the first click just queries the device; otherwise settings open for
                // a positive babyState while awake, and a non-positive one gives the connecting
                // toast.
                if (pendingMode != 0) {
                    return
                }
                if (context == null) {
                    return
                }
                if (1 == count) {
                    if (Baby3App.camera == null) {
                        queryDeviceStatus()
                        return
                    }
                    if (hasBabyState()) {
                        if (!isSleepingBlocked()) {
                            openSettings()
                        }
                    } else {
                        ToastUtil.showDefault(context, getString(R.string.camera_connet))
                    }
                }
            }
        }

        // Nothing happens once the multi-click count is reached; all work is done in
        // onBeforeTriggerClick.
        override fun onTriggerClick(v: View) {
        }
    }

    /**
     * Direction events from controlView and controlMenuView, passed unchanged to
     * onDirectionControl.
     */
    val controlListener: (Int) -> Unit = { p0 -> onDirectionControl(p0) }

    /**
     * Routes the handler's messages to handleMessage; the true it returns marks every message as
     * handled.
     */
    private val messageCallback: Handler.Callback = Handler.Callback { message -> handleMessage(message) }

    /**
     * Five-second countdown with one-second ticks, started when the Wi-Fi signal is below 30: the
     * first tick creates the Wi-Fi status dialog if the field is null, and onFinish dismisses it.
     */
    val autoHideTimer: CountDownTimer = object : CountDownTimer(5000L, 1000L) {
        override fun onFinish() {
            if (dialog != null) {
                dialog!!.dismiss()
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            if (dialog == null) {
                dialog = CommonDialog.showWiFiStatusDialog(requireContext(), WifiStatusDialogCallback(this@Baby3DeviceFragment))
            }
        }
    }

    val deviceStatusCallback: TencentIOT.OnDeviceStatusCallback =
        object : TencentIOT.OnDeviceStatusCallback {
            // DISCONNECTED sets babyState -1003 and any other state except CONNECTED sets -1004,
            // both leading to the offline screen; CONNECTED sets 1004 and reloads everything. Each
            // branch moves its view work to the main thread through lifecycleScope.
            override fun status(state: Int) {
                if (state == TencentIOT.DISCONNECTED) {
                    camera?.setBabyState(-1003)
                    lifecycleScope.launch(Dispatchers.Main) {
                        showOfflineState()
                    }
                } else if (state != TencentIOT.CONNECTED) {
                    camera?.setBabyState(-1004)
                    lifecycleScope.launch(Dispatchers.Main) {
                        showOfflineState()
                    }
                } else {
                    camera?.setBabyState(1004)
                    // Like the offline branches, this is dispatched to the main thread.
                    lifecycleScope.launch(Dispatchers.Main) {
                        refreshAll()
                    }
                }
            }
        }

    val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, data: ByteArray?, length: Int) {
        }

        // Any JSON command reply is merged into Baby3App.data, then message 5 redraws the screen
        // from it; replies that are not JSON are dropped.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby3App.updateDeviceData(requestCmd)
                handler?.sendEmptyMessage(5)
            }
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, length: Int) {
            // Device messages are read as UTF-8 text; any message containing the YSGN key switches
            // the sleep view, with a value of "1" meaning sleeping, the same rule
            // onDeviceDataChanged uses.
            if (data != null) {
                val text = String(data, Charsets.UTF_8)
                if (text.contains("YSGN")) {
                    setSleepViewState("1" == JSONObject(text).getString("YSGN"))
                }
            }
        }

        // Parses the SEI side data of the video stream as JSON; one payload can carry several
        // keys, and each key below is handled on its own.
        override fun onInfoSEI(sei: String?) {
            if (sei == null) {
                return
            }
            try {
                // SEI payload may arrive without its enclosing braces
                var trimmedStr = sei
                if (!trimmedStr.contains("{")) {
                    trimmedStr = "{$trimmedStr"
                }
                if (!trimmedStr.contains("}")) {
                    trimmedStr = "$trimmedStr}"
                }
                // For example the payload "hum":"55","tmp":"24" without braces becomes a full
                // object here and produces message 8 with the text "55,24".
                val jsonObject = JSONObject(trimmedStr)
                // Thermal frames are base64-decoded and queued to the decoder only while the
                // texture surface exists.
                if (jsonObject.has("mi48_enc") && monitorReady) {
                    val frame = B64Codec.decodeBase64(jsonObject.getString("mi48_enc"))
                    decoder?.enqueue(frame)
                }
                // body_temp first redraws the hot-photo card, then updateBodyTemp writes the
                // reading into it.
                if (!muted && jsonObject.has("body_temp")) {
                    refreshHotPhotoView()
                    updateBodyTemp(jsonObject)
                }
                // Humidity and temperature go to the handler as one "hum,tmp" string, since the
                // views may only be touched on the main thread.
                if (jsonObject.has("hum") && jsonObject.has("tmp")) {
                    val message = Message()
                    message.what = 8
                    val sb = StringBuilder()
                    sb.append(jsonObject.getString("hum"))
                    sb.append(",")
                    sb.append(jsonObject.getString("tmp"))
                    message.obj = sb.toString()
                    handler?.sendMessage(message)
                }
                // The privete key switches the sleep view the same way as YSGN, "1" meaning
                // sleeping.
                if (jsonObject.has("privete")) {
                    setSleepViewState(jsonObject.getString("privete") == "1")
                }
                // A GET_MP3_PLAYINFO payload is merged into Baby3App.data as the raw SEI string,
                // and message 5 is then sent from the main thread.
                if (jsonObject.has("REQUEST_CMD") && jsonObject.getString("REQUEST_CMD") == "GET_MP3_PLAYINFO") {
                    Baby3App.updateDeviceData(sei)
                    lifecycleScope.launch(Dispatchers.Main) {
                        handler?.sendEmptyMessage(5)
                    }
                }
            } catch (e: Exception) {
                // Any parse or key error drops the rest of the payload, including keys not yet
                // handled.
                e.printStackTrace()
            }
        }
    }

    /**
     * Toggles the overlay controls when the monitor is tapped: in portrait the quality and
     * full-screen rows, in landscape the control rows and, when pendingMode is 0 or
     * permissionControl is "0", the direction pad. The first row's visibility decides whether all
     * of them are shown or hidden, so they move together.
     */
    private fun updateControlViews() {
        if (!isFullScreen) {
            if (qualityButtonRow!!.visibility == View.VISIBLE) {
                ViewAnimUtil.hide(qualityButtonRow, 2)
                ViewAnimUtil.hide(fullScreenRow, 1)
            } else {
                ViewAnimUtil.show(qualityButtonRow, 2)
                ViewAnimUtil.show(fullScreenRow, 1)
            }
        } else {
            if (controlPanelRow!!.visibility == View.VISIBLE) {
                ViewAnimUtil.hide(controlPanelRow, 1)
                ViewAnimUtil.hide(controlPanel, 4)
                ViewAnimUtil.hide(controlView, 2)
            } else {
                ViewAnimUtil.show(controlPanelRow, 1)
                ViewAnimUtil.show(controlPanel, 4)
                if (pendingMode != 0 && !TextUtils.equals("0", camera?.permissionControl)) {
                    return
                }
                ViewAnimUtil.show(controlView, 2)
            }
        }
    }

    /**
     * Schedules refreshAll one second later when enabled is true; nothing happens without a
     * handler.
     */
    fun postRefresh(enabled: Boolean) {
        if (!enabled) {
            return
        }
        handler?.postDelayed({ refreshAll() }, 1000L)
    }

    /**
     * stateEnabled true picks the voice_disable or nonpress drawable and sets AudioState.voiceMode
     * to 6, false the other drawable and 5; isFullScreen decides whether the full-screen or the
     * portrait button changes.
     */
    private fun updateVoiceIcon(stateEnabled: Boolean) {
        if (this.isFullScreen) {
            localVoiceButton!!.setImageResource(
                if (stateEnabled)
                    R.drawable.live_view_iv_voice_disable
                else
                    R.drawable.live_view_iv_voice_enable
            )
        } else {
            voiceButton!!.setImageResource(
                if (stateEnabled)
                    R.drawable.simcam_window_voice_nonpress
                else
                    R.drawable.simcam_window_voice_press
            )
        }
        AudioState.voiceMode = if (stateEnabled) 6 else 5
    }

    /**
     * Switches to the offline screen: stops the highlight animation, hides the video and recording
     * views, shows the state layout with the offline image, and builds the offline text whose
     * second, clickable part shows or hides the help popup.
     */
    private fun showOfflineState() {
        stopLoadingAnimation()
        offlineView!!.visibility = View.GONE
        contentLayout2!!.visibility = View.INVISIBLE
        contentLayout!!.visibility = View.GONE
        babyStateLayout!!.visibility = View.VISIBLE
        fullscreenImage!!.setImageResource(R.drawable.device_offline)
        fullscreenImage!!.isEnabled = false
        // The span needs a context for its strings and colours; without one the text is left as it
        // was.
        if (context != null) {
            SpanUtils.with(deviceStateText)
                .append(requireContext().resources.getString(R.string.baby_device_offline_1))
                .setForegroundColor(requireContext().resources.getColor(R.color.white, null))
                .append(" ")
                .append(requireContext().resources.getString(R.string.baby_device_offline_2))
                .setForegroundColor(requireContext().resources.getColor(R.color.app_color, null))
                .setClickSpan(object : ClickableSpan() {
                    override fun onClick(view: View) {
                        if (popupView != null && popupView!!.isShow) {
                            popupView!!.dismiss()
                        } else {
                            popupView = XPopup.Builder(activity).asCustom(BabyOfflineHelpPopupView(activity)).show()
                        }
                    }
                })
                .create()
        }
        // With auto refresh on, going offline also stops an active recording.
        if (autoRefresh && isRecording) {
            toggleRecording()
        }
    }

    companion object {
        /**
         * Creates the fragment with babyAge in its arguments; loadCameraInfo reads it back into
         * babyAge2, which the AI settings dialog turns into an age in months.
         */
        fun newInstance(babyAge: String?): Baby3DeviceFragment {
            val fragment = Baby3DeviceFragment()
            fragment.arguments = Bundle().apply {
                putString("babyAge", babyAge)
            }
            return fragment
        }
        private const val ARG_AGE = "babyAge"

    }

    private lateinit var deviceStateText2: TextView

    private lateinit var controlPanel2: View

    private lateinit var btnVoice: ImageView

    private lateinit var fullRecordButton: ImageView

    private lateinit var temperatureText: TextView

    private lateinit var fullTemperatureText: TextView

    private lateinit var fullHumidityText: TextView

    private var hitIcon: ImageView? = null

    private var fullRecordTimeText: TextView? = null

    private var audioEnabled2: Boolean = false

    private var permissionStatus: Int = 0

	private var fallbackString: Boolean = false

    private fun applyDrawerState(open: Boolean) {
        // autoRefresh is set before the early returns, so it changes even when there is no
        // activity or drawer yet.
        autoRefresh = !open
        val activity = hostActivity ?: return
        val drawer = drawerLayout ?: return

        // Closing restores the rounded bottom background, opening sets a plain white one; each
        // branch acts only when the drawer is not already in the wanted state.
        if (autoRefresh) {
            if (drawer.isOpen()) {
                controlContainer.background = activity.resources.getDrawableForDensity(R.drawable.shape_ractangle_bottom_witer_rad15, 0, null)
                drawerLayout?.close()
            }
        } else {
            if (!drawer.isOpen()) {
                controlContainer.setBackgroundColor(activity.resources.getColor(R.color.white, null))
                drawerLayout?.open()
            }
        }
    }

    private fun retryLoading() {
        // Gives up after three attempts and shows the slow tip. Example: with retryCount 2 the
        // call makes the third attempt and sets it to 3, so the next call shows the tip.
        if (retryCount > 2) {
            showSlowConnectTip()
            return
        }
        retryCount++
        isPlaying2 = false
        // capturing makes the next rendered frame send message 661 and end the reload.
        capturing = true
        autoReloadLayout!!.visibility = View.VISIBLE
        bottomLayout2.visibility = View.GONE
        updateVoiceIcon(audioEnabled)
        // Streams, recording and speech are stopped before Baby3App disconnects, and initDevice
        // runs half a second later.
        stopAllStreams()
        val app = Baby3App
        app.disconnect()
        handler?.postDelayed({ app.initDevice() }, 500)
    }

    private fun updateSdCardDialog() {
        // Without device data nothing changes. States "1" and "2" create the dialog once, telling
        // it whether the state is "1"; any other state dismisses it and clears the field.
        val status = Baby3App.data ?: return
        if (status.SD_STATE == "1" || status.SD_STATE == "2") {
            if (sdCardDialog == null) {
                sdCardDialog = DeviceSDUtils.createSdStatusDialog(requireContext(), "1" == status.SD_STATE)
            }
        } else {
            sdCardDialog?.dismiss()
            sdCardDialog = null
        }
    }

    /** Sends a direction command (0 up, 1 left, 2 right, 3 down) to the device. */
    private fun onDirectionControl(direction: Int) {
        // Shared accounts may move the camera only when permissionControl is "0"; an asleep
        // device, missing data or a missing saved phone number also stop the command.
        if (permissionStatus != 0 && "0" != camera?.getPermissionControl()) {
            return
        }
        if (isSleepingBlocked()) {
            return
        }
        val app = Baby3App
        if (app.data == null) {
            return
        }
        val phone = SpUtils.getString(hostActivity, "PHONE")
        // Directions outside 0 to 3 are ignored, so the else branch below is only reached for 0,
        // which becomes UP.
        if (!TextUtils.isEmpty(phone) && direction >= 0 && direction < 4) {
            val data = app.data!!
            val directionName = when (direction) {
                1 -> "LEFT"
                2 -> "RIGHT"
                3 -> "DOWN"
                else -> "UP"
            }
            // The command carries device type "33", the direction name, the saved phone number and
            // data.FH.
            val command = DirectionCommandBuilder.buildDirectionCommand("33", directionName, phone, data.FH)!!
            sendCommand(command)
        }
    }

    /**
     * Asks before opening the virtual fence page. Confirm disables the sleep card first; without
     * device data it only stops the one-second timer, in AI mode "3" it only shows a toast, and
     * otherwise it opens the fence page with the current mode.
     */
    private fun showVirtualFenceDialog() {
        val act = hostActivity ?: return
        val message = act.resources.getString(R.string.fence_dialog_tips01)
        val cancel = hostActivity.resources.getString(R.string.Cancel)
        val confirm = hostActivity.resources.getString(R.string.fence_dialog_tips_set)

        CommonDialog
            .getOrCreate(hostActivity)
            .setTitleAndColor(message, hostActivity.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancel, hostActivity.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(confirm, hostActivity.resources.getColor(R.color.app_color, null))
            .setPersistent(false)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    setActionsEnabled(false)
                    dialog.dismiss()
                    val app = Baby3App
                    if (app.data == null) {
                        stopRecordTimer()
                        return
                    }
                    if (TextUtils.equals(app.data!!.curAIMode, "3")) {
                        ToastUtil.showDefault(this@Baby3DeviceFragment.hostActivity, "该模式下无法设置虚拟围栏 ")
                    } else {
                        val bundle = Bundle()
                        bundle.putString("mode", app.data!!.curAIMode)
                        ActivityNavigator.startActivity(this@Baby3DeviceFragment.hostActivity, Baby3VirtualFenceActivity::class.java, bundle)
                    }
                }
            }).show()
    }

    /** Handles messages posted to [handler]: snapshot result, recording timer, loading progress and sensor readings. */
    private fun handleMessage(msg: Message): Boolean {
        // 2 is the snapshot toast sent from the capture callback; it needs the host activity.
        when (msg.what) {
            2 -> {
                hostActivity?.let {
                    ToastUtil.showTop(it, resources.getString(R.string.toast_snapshot_ok))
                }
            }
            // 12 asks for the AI settings dialog; showAiSettingDialog itself skips shared accounts
            // and an asleep device.
            12 -> showAiSettingDialog()
            91 -> {
                // 91 is the recording clock, arg1 holding the elapsed seconds.
                val seconds = msg.arg1
                val time = DateTimeHelper.formatDuration(seconds)
                recordTimeText?.let { view ->
                    val params = view.layoutParams as RelativeLayout.LayoutParams
                    // The time text is 45 dp wide below one hour and 70 dp from 3600 seconds on,
                    // for example 3599 keeps 45 dp and 3600 switches to 70 dp; the layout is only
                    // changed when the width differs.
                    if (seconds < 3600 && view.width != ScreenUtils.dpToPx(hostActivity, 45f)) {
                        params.width = ScreenUtils.dpToPx(hostActivity, 45f)
                        view.layoutParams = params
                    } else if (seconds >= 3600 && view.width != ScreenUtils.dpToPx(hostActivity, 70f)) {
                        params.width = ScreenUtils.dpToPx(hostActivity, 70f)
                        view.layoutParams = params
                    }
                }
                // In full screen the text goes to fullRecordTimeText, otherwise to recordTimeText.
                val timeView = if (isFullScreen) fullRecordTimeText else recordTimeText
                timeView?.text = time
                // The full-screen record button, disabled by setPlayState when recording starts,
                // is enabled again on the tick that shows 3 seconds.
                if (seconds == 3) {
                    recordButton?.isEnabled = true
                    fullRecordButton.isEnabled = true
                }
                // Each tick schedules the next one second later with seconds plus one;
                // toggleRecording's removeMessages(91) and releaseResources end the chain.
                val next = Message()
                next.what = 91
                next.arg1 = seconds + 1
                handler?.sendMessageDelayed(next, 1000)
            }
            661 -> {
                // 661 ends loading: hides the reload and state layouts, shows the video, enables
                // the buttons, fills the bar to 100, stops the progress timer and resets
                // retryCount.
                autoReloadLayout!!.visibility = View.GONE
                babyStateLayout.visibility = View.GONE
                contentLayout2.visibility = View.VISIBLE
                setClickables(true)
                loadingProgress?.setProgressNum(100f)
                resetPlaybackUi()
                capturing = false
                retryCount = 0
                refreshHotPhotoView()
            }
            4 -> {
                // 4 is a loading tick whose obj is the target given to startRefreshProgress. With
                // 100 the bar follows progress up to 99 and waits for 661; with any other target
                // it follows up to 89, and the tick that reaches 90, about 3.6 s in, shows the
                // slow tip instead.
                val value = msg.obj as Float
                progress++
                if (value == 100f) {
                    if (progress < 100f) {
                        loadingProgress!!.setProgressNum(progress.toFloat())
                    }
                } else if (progress < 90f) {
                    loadingProgress!!.setProgressNum(progress.toFloat())
                } else {
                    showSlowConnectTip()
                }
            }
            5 -> {
                try {
                    // 5 redraws from Baby3App.data; an exception there is printed rather than
                    // thrown out of the handler.
                    onDeviceDataChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            8 -> {
                // Payload is "humidity,temperature"
                val values = (msg.obj as String).split(",")
                // A value that fails its range check shows as "--", for example humidity "55"
                // becomes "55%" and a failing temperature stays "--".
                val humidityValid = VitalRangeCheck.isValidPercentage(values[0].toFloat())
                val temperatureValid = VitalRangeCheck.isValidAmbientTemperature(values[1].toFloat())
                var temperature = "--"
                val humidity = if (humidityValid) values[0] + "%" else "--"
                if (temperatureValid) {
                    temperature = values[1] + "℃"
                }
                // Only the pair matching isFullScreen is visible, but all four texts are written
                // so the other pair is current after a rotation.
                temperatureText.visibility = if (isFullScreen) View.GONE else View.VISIBLE
                humidityText.visibility = if (isFullScreen) View.GONE else View.VISIBLE
                fullTemperatureText.visibility = if (isFullScreen) View.VISIBLE else View.GONE
                fullHumidityText.visibility = if (!isFullScreen) View.GONE else View.VISIBLE
                temperatureText.text = temperature
                humidityText.text = humidity
                fullTemperatureText.text = temperature
                fullHumidityText.text = humidity
                // Any reading hides the reload layout if it is showing.
                autoReloadLayout?.takeIf { it.visibility == View.VISIBLE }?.let {
                    it.visibility = View.GONE
                }
            }
            9 -> {
                // 9 restarts the stream after a mode change: everything is stopped, then
                // startMonitor starts it again with the saved quality.
                stopAllStreams()
                startMonitor()
            }
        }
        return true
    }

    private fun onHappyMusicClick() {
        // The share, sleep and connection checks run in this order, so a shared account gets the
        // no-permission toast even while the device sleeps.
        if (shareRole == 1) {
            ToastUtil.showDefault(hostActivity, getString(R.string.share_accout_no_permission))
            return
        }
        if (isSleepingBlocked()) {
            return
        }
        if (hasBabyState()) {
            openActivityWithStatus1(HappyMusicPlayActivity::class.java)
        } else {
            ToastUtil.showTop(hostActivity, getString(R.string.camera_connet))
        }
    }

    private fun showSleepModeDialog(enterSleep: Boolean) {
        // enterSleep picks the turn-off or turn-on title; confirm sends SET_SLEEP_MODE with 1 or
        // 0, stops the one-second timer and switches the sound on.
        val act = hostActivity ?: return
        val message = act.resources.getString(if (enterSleep) R.string.camera_turn_off else R.string.camera_turn_on)

        CommonDialog
            .getOrCreate(hostActivity)
            .setTitleAndColor(message, resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(getString(R.string.Cancel), resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(getString(R.string.confirm), resources.getColor(R.color.app_color, null))
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    sendCommand("SET_SLEEP_MODE," + if (enterSleep) 1 else 0)
                    stopRecordTimer()
                    setSoundEnabled(true)
                }
            }).show()
    }

    private fun changeRoute() {
        // Stops the streams, then asks DeviceStatusHelper to change route with maxRetry; success
        // shows the live view on the main thread, failure sets maxRetry to 999 and retries the
        // connection.
        stopAllStreams()
        camera?.let { cam ->
            DeviceStatusHelper.changeRoute(
                cam.deviceName,
                cam.productId,
                maxRetry.toString(),
                { lifecycleScope.launch(Dispatchers.Main) { showLiveView() } },
                {
                    maxRetry = 999
                    retryLoading()
                    stopAllStreams()
                },
            )
        }
    }

    private fun showLiveView() {
        // Shows the video area with the loading bar heading for 100, then reconnects like
        // retryLoading does, but without counting an attempt.
        startRefreshProgress(100f)
        babyStateLayout.visibility = View.GONE
        contentLayout2.visibility = View.VISIBLE
        updateVoiceIcon(audioEnabled)
        stopAllStreams()
        val app = Baby3App
        app.disconnect()
        handler?.postDelayed({ app.initDevice() }, 500)
    }

    private fun showSleeping() {
        // Shows the sleeping screen and winds down what cannot run while asleep: recording and
        // talking are stopped, the FM bar is hidden and the sound is switched on.
        resetPlaybackUi()
        babyStateLayout.visibility = View.VISIBLE
        contentLayout2.visibility = View.INVISIBLE
        deviceStateIcon.setImageResource(R.drawable.baby_device_sleeping_new)
        deviceStateIcon.isEnabled = false
        // Owners also get tv_device_state01, whose click asks to wake the camera.
        if (permissionStatus == 0) {
            deviceStateText2.visibility = View.VISIBLE
            deviceStateText.text = getString(R.string.baby_sleeping)
        } else {
            deviceStateText.text = getString(R.string.baby_sleeping)
            deviceStateText2.visibility = View.GONE
        }
        if (isRecording) {
            toggleRecording()
        }
        if (audioEnabled2) {
            speakEvent()
        }
        hideFmTips()
        setSoundEnabled(true)
        setClickables(true)
        refreshHotPhotoView()
    }

    private fun updateSpeakIcon(speaking: Boolean) {
        // speaking true picks the speak_disable or babypro_speak_press drawable; isFullScreen
        // decides which button changes.
        if (isFullScreen) {
            fullSpeakButton.setImageResource(if (speaking) R.drawable.live_view_iv_speak_disable else R.drawable.live_view_iv_speak_enable)
        } else {
            speakButton.setImageResource(if (speaking) R.drawable.babypro_speak_press else R.drawable.babypro_speak_nonpress)
        }
    }

    private fun hideFmTips() {
        // Acts only while the FM bar is visible: hides it, restores the FM tips text and clears
        // the player's info.
        fmButtonLayout?.takeIf { it.visibility == View.VISIBLE }?.let {
            it.visibility = View.GONE
            currentMusicText?.text = getString(R.string.baby_FM_tips)
            dataHolder.clearPlayInfo()
        }
    }

	private var bottomLayout3: RelativeLayout?=null

    private var bottomLayout4: RelativeLayout? = null

	/**
	 * Set when a newer firmware was found but no notice was shown; exitFullScreen uses it to show
	 * the notice once back in portrait, and showNoticeDialog clears it.
	 */
	private var firmwareUpdateAvailable: Boolean = false

	/**
	 * Notice dialog created by showNoticeDialog; only built while the field is null, dismissed on
	 * entering full screen and, allowing state loss, in onDestroy.
	 */
	private var controlsDialog: AppUpdateDialog? = null

	private fun showNoticeDialog(title: String, content: String, fileSize: String, md5: String, versionCode: String, forceFlag: String) {
		// Shows the notice only for a live activity and only when no notice dialog is stored yet;
		// it cannot be cancelled by the user and it clears firmwareUpdateAvailable.
		val activity = activity ?: return
		//判断Activity是否被销毁
		if (ActivityUtils.isActivityAlive(activity)) {
			if (controlsDialog == null) {
				controlsDialog = AppUpdateDialog.newInstance(title, content, fileSize, md5, versionCode, forceFlag, this)
				controlsDialog?.setCancelable(false)
				controlsDialog?.show(parentFragmentManager, "noticeDialog")
				firmwareUpdateAvailable = false
			}
		}
	}

	private fun updateLandscapeLayout(isLandscape: Boolean) {
		// Stores the orientation in isFullScreen first, so the voice and speak icon updates below
		// pick the matching buttons.
		isFullScreen = isLandscape
		primaryText!!.visibility = if (isLandscape) View.GONE else View.VISIBLE
		humidityText!!.visibility = if (isLandscape) View.GONE else View.VISIBLE
		qualityText!!.visibility = if(isLandscape) View.VISIBLE else View.GONE
		hintText!!.visibility = if(isLandscape) View.VISIBLE else View.GONE
		updateVoiceIcon(audioEnabled)
		updateSpeakIcon(audioEnabled2)
		// Landscape hides the portrait title, bottom layout, drawer and scroll view and shows the
		// full-screen panels; the recording views follow isRecording in both branches.
		if (isLandscape) {
			contentLayout!!.visibility = if (isRecording) View.VISIBLE else View.GONE
			recordButton!!.setImageResource(if(isRecording) R.drawable.live_view_iv_record_disable else R.drawable.live_view_iv_record_enable)
			offlineView!!.visibility = View.GONE
			infoText!!.visibility = View.INVISIBLE
			popupAnchor!!.visibility = View.GONE
			bottomLayout3!!.visibility = View.GONE
			drawerPanel!!.visibility = View.VISIBLE
			controlPanel!!.visibility = View.VISIBLE
			controlContainer!!.visibility = View.GONE
			scrollView!!.visibility = View.GONE
			drawerLayout!!.visibility = View.GONE
			// The direction pad is shown for owners or when permissionControl is "0"; otherwise it
			// keeps its current visibility.
			if (permissionStatus == 0 || camera?.permissionControl == "0") {
				controlView!!.visibility = View.VISIBLE
			}
		} else {
			offlineView!!.visibility = View.VISIBLE
			infoText!!.visibility = View.VISIBLE
			popupAnchor!!.visibility = View.VISIBLE
			bottomLayout3!!.visibility = View.VISIBLE
			drawerPanel!!.visibility = View.GONE
			controlPanel!!.visibility = View.GONE
			controlContainer!!.visibility = View.VISIBLE
			scrollView!!.visibility = View.VISIBLE
			controlView!!.visibility = View.GONE
			drawerLayout!!.visibility = View.VISIBLE
			recordArea!!.visibility = if(isRecording) View.VISIBLE else View.GONE

			// btnVoice is the portrait record button, so its icon follows isRecording.
			btnVoice!!.setImageDrawable(resources.getDrawableForDensity(if(isRecording) R.drawable.simcam_window_video_press else R.drawable.simcam_window_video_nonpress,0,null))
		}
	}

	private fun startAutoHideTimer(type: Int) {
		// Only signal values below 30 start the Wi-Fi dialog countdown; for example 25 starts it
		// and 30 does not.
		if (type<30){
			autoHideTimer.start()
		}
	}

	private fun checkFirmwareUpdate() {
		val url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0)
		// Asks the server for the newest package of this device type, 0x21 when there is no
		// camera; a network error is ignored.
		OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera?.deviceType ?: 0x21)), object : JsonCallback<FirmwareVersionBean>() {
			override fun onError(call: Call, e: IOException) {
			}

			override fun onSuccess(result: FirmwareVersionBean?) {
				if (result != null && Baby3App.data != null && result.is_success == 1) {
					if (result.data.contains(".zip"))
                        // The version is the text between the first "." and ".zip", for example
                        // "fw.20250901.zip" gives "20250901".
                        latestVersion = (result.data.substring(result.data.indexOf(".") + 1, result.data.indexOf(".zip")))
					var ver = Baby3App.data!!.VER
					// Only the part after the last "/" of VER is compared.
					if (ver.contains("/")) ver = ver.substringAfterLast("/")
					// Both are compared as integers; for example 20250901 against a device value
					// of 20250801 sends CHECK_UPDATE,20250901 and notes that an update is
					// available.
					if (!TextUtils.isEmpty(latestVersion) && !TextUtils.isEmpty(ver) && latestVersion!!.toInt() > ver.toInt()) {
						sendCommand("CHECK_UPDATE,${latestVersion}")
						firmwareUpdateAvailable = true
					}
				}
			}
		})
	}

	private fun saveDeviceVersion(baby3Var: String) {
		// Stored under BABY3_VER_<deviceId> in the BABY3 preferences; isVersionChanged compares
		// against this value.
		SPUtils.getInstance("BABY3").put("BABY3_VER_${camera?.deviceId}",baby3Var)
	}

	private fun playWonderfulMoments() {
		// Builds the looping highlight animation from marvellousUris into coverImage;
		// loadMarvellous calls it once the last image callback has returned.
		momentLayout!!.visibility = View.GONE
		// Each path in marvellousUris becomes an 8000 ms frame with 1500 ms fades, looping forever.
		// With an empty list the layout is still hidden and nothing is shown.
		loadingAnimation = AnimationDrawable()
		try {
			var i=0
			while (i<marvellousUris.size){
				val drawable = BitmapDrawable(resources, BitmapFactory.decodeFile(marvellousUris[i]))
				loadingAnimation!!.addFrame(drawable, 8000)
				// The looping, fade and start settings are applied again after every added frame.
				loadingAnimation!!.setOneShot(false)
				loadingAnimation!!.setEnterFadeDuration(1500)
				loadingAnimation!!.setExitFadeDuration(1500)
				coverImage!!.setImageDrawable(loadingAnimation)
				loadingAnimation!!.start()
				i++
			}
		}catch (ex: Exception){
			ex.printStackTrace()
		}
	}

	private fun startMonitor() {
		// An isPrivate of 0 together with the current server time falling in watchtime refreshes
		// and closes the page; a missing or invalid JSON is only printed.
		try {
			val data = Gson().fromJson(settingsJson, SetPermissionBean::class.java)
			if (data != null && data.isPrivate == 0) {
				val watchTimeUtils: WatchTimeUtils = WatchTimeUtils
				if (watchTimeUtils.isInWatchTime(watchTimeUtils.getServerTime(), data.watchtime)){
					refreshAndClose()
				}
			}
		} catch (ex: Exception) {
			ex.printStackTrace()
		}finally {
			// The finally part runs whatever the settings check did, so the callback, access
			// record and stream start happen on every call.
			TencentIOT.instance.registerCallback(commandCallback)
			val deviceId = SpUtils.getString(activity, "USERUID")
			PushManager.pushNoticeShare(deviceId, camera?.deviceId, camera?.shareName)
			accessDevice()
			// The saved quality gives both the index shown on the buttons and the stream name
			// passed to startStream.
			val savedQuality = getSaveQuality()
			val savedIdx = savedQuality.first
			val savedKey = savedQuality.second

			Handler(Looper.getMainLooper()).post {
				updateDeviceState(savedIdx)
			}
			TencentIOT.instance.startStream(monitor,savedKey,0,audioEnabled)
			// Device status and AI mode are queried right after the stream starts.
			queryDeviceStatus()
		}
	}

	//悬浮窗
	private fun openFloatWindow() {
		// The host activity is finished first; the broadcast then carries the camera's text form,
		// the mute flag, the settings JSON and the device type.
		activity?.finish()
		val intent = Intent()
		intent.action = "com.bridarex.cn.aiothd.action.FLOATWINDOW"
		intent.setPackage(activity?.packageName)
		val window = Bundle()
		window.putString("IOT-CAMERA", "$camera")
		window.putString("type", "tencent")
		window.putBoolean("isVolumeMute", audioEnabled)
		window.putString("settings", settingsJson)
		window.putString("deviceType","baby3-tencent")
		intent.putExtras(window)
		activity?.sendOrderedBroadcast(intent, null)
		// The receiver unregisters itself once the broadcast reaches it.
		floatReceiverRegistered = false
	}

	//拍照
	private fun takeSnapshot() {
		// Needs the host activity and mounted external storage; the photo path comes from
		// FilePathUtil for this device.
		if (activity==null) {
			return
		}
		if (!ScreenUtils.isExternalStorageMounted()) {
			ToastUtil.showDefault(activity, activity!!.resources.getString(R.string.tips_no_sdcard))
			return
		}
		pictureButton!!.setImageResource(R.drawable.simcam_window_picture_press)
		val savePath = FilePathUtil.createPhotoFilePath(activity, camera?.deviceId)
		// When capture finishes, message 2 shows the success toast and the file is registered with
		// the media database.
		TencentIOT.instance.snapShot(monitor!!, savePath!!) { snapshotPath, uri ->
			val msg = Message()
			msg.what = 2
			handler?.sendMessage(msg)
			MediaFileDBUtils.notifyImageChanged(savePath)
		}
		// The pressed icon stays for 200 ms as click feedback.
		pictureButton?.postDelayed({
			pictureButton!!.setImageResource(R.drawable.simcam_window_picture_nonpress)
		}, 200L)
	}

	private fun sendCommand(cmd: String, isMainThread: Boolean = true) {
		// Every command goes to Baby3App's current product and device name; isMainThread is passed
		// on to sendCmdSync.
		TencentIOT.instance.sendCmdSync(Baby3App.productId, Baby3App.deviceName, cmd, 0, isMainThread)
	}

	/**
	 * eventType names the action being logged: "accessDevice" by default and "intercom" when
	 * talking starts.
	 */
	private fun accessDevice(eventType: String = "accessDevice") {
		// No access record is written when camera is null. activity must be an AppCompatActivity.
		camera?.let {
			DeviceAccessUtils.accessDevice(
				activity as AppCompatActivity,
				it.deviceId,
				it.deviceType,
				it.originalUid,
				eventType
			)
		}
	}

    /**
     * Device sleep state set by setSleepViewState; isSleepingBlocked uses it to stop most actions
     * with a toast.
     */
    private var sleeping: Boolean = false

    private var previewImage: ImageView? = null

    private val deviceInfo = Collections.synchronizedList(ArrayList<String>())

    /**
     * 更新模式标签
     */
    private fun updateModeLabel() {
        // Builds the title "<AI>·<mode>" and a 、-separated list of the features switched on for
        // that mode; modes other than 0, 1 and 3 get no icon or features.
        val data = Baby3App.data ?: return
        val sb = StringBuilder()
        val sb2 = StringBuilder()
        sb.append(getString(R.string.babypro2_setting_ai))
        sb.append("·")
        var res = 0
        val aiMode = data.curAIMode.toInt()
        when (aiMode) {
            0 -> {
                res = R.drawable.baby2_ic_sleep_mode
                sb.append("睡眠")
                if ("1" == data.APPEASE)
                    sb2.append("哭声、")
                if ("1" == data.SLEEP_TRACKING) {
                    sb2.append("睡眠、")
                    if ("1" == data.QUILT_COVER)
                        sb2.append("盖被子监测、")
                }
                if ("1" == data.FENCE)
                    sb2.append("围栏、")
                // Face-cover monitoring is listed in BLOCK_MODE "0" whenever BLOCK_TYPE is set and
                // not "0"; in other block modes it also needs SLEEP_TRACKING "1".
                if (data.BLOCK_MODE == "0") {
                    if (data.BLOCK_TYPE.isNotEmpty() && "0" != data.BLOCK_TYPE)
                        sb2.append("遮脸、")
                } else {
                    if ("1" == data.SLEEP_TRACKING && "0" != data.BLOCK_TYPE && data.BLOCK_TYPE.isNotEmpty())
                        sb2.append("遮脸、")
                }
                if ("1" == data.SPIT)
                    sb2.append("嘴角奶渍监测、")
                if ("1" == data.BODY_TEMP)
                    sb2.append("体温监测、")
            }
            3 -> {
                res = R.drawable.baby2_ic_alone_mode
                sb.append("分房")
                if ("1" == data.APPEASE)
                    sb2.append("哭声、")
                if ("1" == data.SLEEP_TRACKING) {
                    sb2.append("睡眠、")
                    if ("1" == data.QUILT_COVER)
                        sb2.append("盖被子监测、")
                }
                if ("1" == data.BODY_TEMP)
                    sb2.append("体温监测、")
            }
            1 -> {
                res = R.drawable.baby2_ic_parlor_mode
                sb.append("客厅")
                if ("1" == data.APPEASE)
                    sb2.append("哭声、")
                if ("1" == data.FENCE)
                    sb2.append("围栏、")
                if ("1" == data.babyAppearNotify)
                    sb2.append("活动提醒、")
            }
            else -> {}
        }
        // Only the trailing separator is removed: mode 0 with APPEASE and SLEEP_TRACKING "1"
        // builds "哭声、睡眠、" and shows "哭声、睡眠".
        if (sb2.contains("、"))
            sb2.deleteCharAt(sb2.lastIndexOf("、"))
        val strMode = sb2.toString()
        // An unchanged feature list ends the method, so the icon and title are also left as they
        // are.
        if (strMode == featureText?.text?.toString()) return
        modeIcon?.setImageResource(res)
        modeText?.text = sb
        val changed = sb2.toString() != featureText?.text?.toString()
        featureText?.text = sb2
        if (changed) {
            setMarqueeText(featureText)
        }
    }

    /**
     * 切换说话状态
     */
    private fun speakEvent() {
        // 如果已经在启动/停止中，直接返回
        val job = speakJob
        if (job != null && job.isActive) return

        (this@Baby3DeviceFragment).speakJob = lifecycleScope.launch(Dispatchers.Main) {
            audioEnabled2 = !audioEnabled2
            if (audioEnabled2) {
                activity?.let { TencentIOT.getInstance().startSpeech(it, deviceId ?: "", 0) }
                accessDevice("intercom")
            } else {
                TencentIOT.getInstance().stopSpeech(deviceId ?: "")
            }
            updateSpeakIcon(audioEnabled2)

            delay(1000)
            // cancel() ends this job's own scope once the pause is over.
            cancel()
        }
    }

    /**
     * 横屏
     */
    private fun enterFullScreen() {
        // The video area, background image and monitor all take the full parent size before the
        // layout switches to landscape.
        val layoutParam = contentLayout2!!.layoutParams
        // Each view fills its parent in landscape.
        layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT
        contentLayout2!!.layoutParams = layoutParam

        val imgParam = this.fullscreenImage!!.layoutParams
        imgParam.width = ViewGroup.LayoutParams.MATCH_PARENT
        imgParam.height = ViewGroup.LayoutParams.MATCH_PARENT
        fullscreenImage!!.layoutParams = imgParam

        val paramMonitor = monitor!!.layoutParams
        paramMonitor.width = ViewGroup.LayoutParams.MATCH_PARENT
        paramMonitor.height = ViewGroup.LayoutParams.MATCH_PARENT
        monitor!!.layoutParams = paramMonitor

        this@Baby3DeviceFragment.loadThumbnail()

        updateLandscapeLayout(true)

        // The orientation is locked to landscape and the window goes full screen; open update
        // dialogs are dismissed so they do not cover the video.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        this@Baby3DeviceFragment.controlsDialog?.dismiss()
        firmwareDialog?.dismiss()
        // The saved picture scale, 0 by default, is applied again for the landscape size.
        setQualityIndex(MMKV.defaultMMKV().decodeInt("VideoScale", 0))
    }

    private fun updateBabyModeVisibility() {
        // Elderly mode only switches to the reduced layout; the card and mode label updates below
        // are skipped.
        if (DisplayModeHelper.isElderlyMode()) {
            setControlsVisible(true)
            return
        }
        setControlsVisible(false)
        this@Baby3DeviceFragment.fmCard!!.visibility = View.VISIBLE
        this@Baby3DeviceFragment.hotPhotoCard!!.visibility = View.VISIBLE
        this@Baby3DeviceFragment.sleepCard!!.visibility = View.VISIBLE
        this@Baby3DeviceFragment.bottomCard!!.visibility = View.GONE
        this@Baby3DeviceFragment.updateModeLabel()
        this@Baby3DeviceFragment.camera?.let {
            // babyMode 1 hides the sleep and FM cards and shows the parlor FM card; babyMode 2
            // hides the sleep and FM cards; other modes keep the FM, hot-photo and sleep cards.
            if (it.babyMode == 1) {
                sleepCard!!.visibility = View.GONE
                fmCard!!.visibility = View.GONE
                bottomCard!!.visibility = View.VISIBLE
            } else if (it.babyMode == 2) {
                fmCard!!.visibility = View.GONE
                sleepCard!!.visibility = View.GONE
            }
        }
    }

    /**
     * 启动每秒一次的计时
     */
    private fun startAutoTimer() {
        // The first tick comes at once, then one every second.
        autoTimer.start(0L, 1000L, this@Baby3DeviceFragment::onAutoTimerTick)
    }

    /**
     * 竖屏
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private fun exitFullScreen() {
        // Closes the drawer, then sizes the video area to the current display width at 16:9 before
        // unlocking portrait.
        applyDrawerState(false)
        val layoutParam = contentLayout2!!.layoutParams
        val cameraParam = this.monitor!!.layoutParams
        val density = resources.displayMetrics
        // For example a display 1080 px wide gives a height of 607 px (607.5 truncated).
        val screenHeight = density.widthPixels * 1.0f * 9.0f / 16.0f
        val screenWidth = density.widthPixels * 1.0F
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        layoutParam.width = screenWidth.toInt()
        layoutParam.height = screenHeight.toInt()
        cameraParam.width = screenWidth.toInt()
        cameraParam.height = screenHeight.toInt()
        contentLayout2!!.layoutParams = layoutParam
        monitor!!.layoutParams = cameraParam

        updateLandscapeLayout(false)

        // 竖屏状态下显示固件更新提示
        if (firmwareUpdateAvailable
            && !TextUtils.isEmpty(deviceName)
            && !TextUtils.isEmpty(latestVersion)
            && !isFullScreen && latestVersion == deviceName && isVersionChanged(latestVersion!!)
        ) {
            // The notice needs a noted update, latestVersion equal to deviceName, and a version
            // different from the one saved by saveDeviceVersion; isFullScreen is already false
            // after updateLandscapeLayout(false).
            showNoticeDialog(
                getString(R.string.firmware_update_discover_new_version),
                this@Baby3DeviceFragment.babyAge ?: "",
                deviceName ?: "",
                getString(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately),
                getString(R.string.splash_screen_update_vertion_dialog_negative_button_later),
                getString(R.string.firmware_version_no)
            )
        }
    }

    // 保存画面比例，并按比例调整监控画面和两侧控制栏的边距
    @JvmName("applyVideoScale")
    private fun setQualityIndex(index: Int) {
        // Index 1, the "16:9" entry, uses 10 dp side margins on the two control panels and index 0
        // uses 48 dp; index has to be 0 or 1, the size of permissions.
        MMKV.defaultMMKV().encode("VideoScale", index)
        qualityButton2!!.text = permissions!![index]
        fullscreenImage?.let {
            AspectRatioLayouter.adjustLayout(requireContext(), it, R.id.monitor_top, index)
        }
        monitor?.let {
            AspectRatioLayouter.adjustLayout(requireContext(), it, R.id.monitor_top, index)
        }
        controlPanel?.let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.marginEnd = ScreenUtils.dpToPx(context, if (index == 1) 10f else 48f)
            it.layoutParams = params
        }
        controlView?.let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.marginStart = ScreenUtils.dpToPx(context, if (index == 1) 10f else 48f)
            it.layoutParams = params
        }
    }

    /**
     * 定时器回调方法 每1秒执行一次
     */
    private fun onAutoTimerTick() {
        // Counts only while awake and after render() has set pendingMode; the thumbnail loads
        // once, when the count reaches 5, since later counts go past it.
        if (sleeping || pendingMode == -1) return
        pendingMode += 1
        if (pendingMode != 5) return
        lifecycleScope.launch(Dispatchers.Main) {
            this@Baby3DeviceFragment.loadThumbnail()
        }
    }


    private var isUpgrading: Boolean = false

    /**
     * Set before the first startSecondStream call so that later data updates do not start the
     * second stream again.
     */
    private var isSecondStreamStarted: Boolean = false

    private var sdCardSpacer: View? = null

    private var titleText: TextView? = null

    /**
     * Firmware part of VER before "/"; when FIRMWARE is "1", checkFirmwareContent runs with it.
     */
    private var firmwareVersion: String? = null

    private var marvellousImage: ImageView? = null

    private var deviceStatusText: TextView? = null

    /**
     * loadMarvellous skips its request while this is 1.
     */
    private var deviceStatus: Int = 0

    private var activityLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * checkFirmwareContent shows its notice only while this is false.
     */
    private var isUpdateDialogShown: Boolean = false

    private var refreshIcon: ImageView? = null

    /**
     * While true, a FIRMWARE value other than "1" leaves the firmware tips icon showing.
     */
    private var isFirmwareUpdating: Boolean = false

    private var refreshTipText: TextView? = null

    /**
     * Guards startRefreshProgress so only one progress timer runs; stopStreamTimer clears it.
     */
    private var isRefreshing: Boolean = false

    private var statusTipText: TextView? = null

    private var firmwareDot: ImageView? = null

    /**
     * Passed to updateSpeakIcon by refreshAll.
     */
    private var showAllRecords: Boolean = false

    /**
     * 0 for the owner: only then does the distance popup appear, the firmware dot show and the SD
     * spacer use the owner layout.
     */
    private var shareType: Int = 0

    /**
     * Sound state requested by refreshAll through setSoundEnabled.
     */
    private var firstLoad: Boolean = true

    /**
     * Decrypted highlight image paths collected by loadMarvellous; synchronized because each
     * decrypt callback adds to it.
     */
    private val marvellousUris: MutableList<String> = Collections.synchronizedList(ArrayList())

    /**
     * Receives FM_MODE and END_PLAYTIME on every data update.
     */
    private val fmHelper: AudioPlayer = AudioPlayer()

    private fun onDeviceDataChanged() {
        // Redraws every status view from Baby3App.data; without data nothing changes.
        val data = Baby3App.data ?: return
        refreshHotPhotoView()
        // Mode work runs on a GetAIMode reply, when there is no camera, or when the device's mode
        // differs from camera.babyMode.
        if ("GetAIMode" == data.REQUEST_CMD || camera == null || camera!!.babyMode != data.curAIMode.toInt()) {
            val modeChanged = camera != null && camera!!.babyMode != data.curAIMode.toInt()
            camera?.babyMode = data.curAIMode.toInt()
            // The stream is restarted only when the mode actually changed.
            if (modeChanged) {
                handler?.sendEmptyMessage(9)
            }
            tempDistanceText?.visibility =
                if (camera?.babyMode == 0 || camera?.babyMode == 3) View.VISIBLE else View.INVISIBLE
            if (data.BODY_TEMP_DISTANCE.length > 0) {
                // The raw value is divided by 100, for example "150" shows 1.5.
                val distance = data.BODY_TEMP_DISTANCE.toFloat() / 100
                tempDistanceText?.text = String.format(
                    resources.getString(R.string.baby3_temp_distance_value),
                    distance.toString()
                )
                // Owners whose device reports BODY_TEMP_DISTANCE_ACTIVITY "0" in mode 0 or 3 are
                // asked for the distance, unless the popup is already showing.
                if (shareType == 0 && data.BODY_TEMP_DISTANCE_ACTIVITY == "0") {
                    if (camera?.babyMode == 0 || camera?.babyMode == 3) {
                        if (popupView == null || !popupView!!.isShow) {
                            popupView = XPopup.Builder(getActivity()).asCustom(Baby3SetTempMonitorDistancePopupView(
                                requireActivity(),
                                data.BODY_TEMP_DISTANCE.toInt()
                            , ResultCallback { value ->
                                sendCommand("BODY_TEMP_DISTANCE,$value")
                                // After the new distance is sent, the status is queried again 500
                                // ms later so the card shows it.
                                handler?.postDelayed({ queryDeviceStatus() }, 500L)
                            })).show()
                        }
                    }
                }
            }
        }
        // The mode label, the sleep view and message 12 for the AI settings dialog are updated on
        // every data change.
        updateModeLabel()
        setSleepViewState("1" == data.YSGN)
        handler?.sendEmptyMessage(12)
        // Firmware and version fields are only read from CHECK_UPDATE and CHECK_ONLINE replies.
        if ("CHECK_UPDATE" == data.REQUEST_CMD || "CHECK_ONLINE" == data.REQUEST_CMD) {
            firmwareFlag = data.FIRMWARE
            // FIRMWARE "1" shows the dot for owners and fetches the update notes when the firmware
            // version is known.
            if ("1" == firmwareFlag && shareType == 0) {
                firmwareDot!!.visibility = View.VISIBLE
                if (!firmwareVersion.isNullOrEmpty()) {
                    checkFirmwareContent(firmwareVersion)
                }
            } else {
                firmwareDot!!.visibility = View.GONE
                if (!isFirmwareUpdating) {
                    firmwareTipsIcon?.visibility = View.GONE
                }
            }
            if (data.VER.length > 0) {
                val currentCamera = Baby3App.camera
                val key = "baby_firmware_version_33_" + currentCamera?.deviceId
                val version: String
                // VER is either "<firmware version>/<build date>" or only the build date
                if (data.VER.contains("/")) {
                    firmwareVersion = data.VER.substringBefore("/")
                    version = data.VER.substringAfter("/")
                } else {
                    version = data.VER
                }
                try {
                    // builds from 20250820 on are shown through the monitor's second stream
                    if (version.toInt() >= 20250820) {
                        textureView?.visibility = View.GONE
                        hotMonitor?.visibility = View.VISIBLE
                        hotMonitor?.post {
                            if (!isSecondStreamStarted) {
                                isSecondStreamStarted = true
                                TencentIOT.getInstance().startSecondStream(hotMonitor, "standard", 1, true)
                            }
                        }
                    } else {
                        textureView?.visibility = View.VISIBLE
                        hotMonitor?.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    textureView?.visibility = View.VISIBLE
                    hotMonitor?.visibility = View.GONE
                }
                // The build part is stored under baby_firmware_version_33_<deviceId>; the full VER
                // is also written under the device id key when that key is empty, the key onStart
                // clears when it does not hold today's date.
                MMKV.defaultMMKV().encode(key, version)
                if (TextUtils.isEmpty(SpUtils.getString(activity, camera?.deviceId))) {
                    SpUtils.putString(activity, camera?.deviceId, data.VER)
                }
            }
        }
        // SD states "1" and "2" show the SD icon; the spacer is 45 dp wide for shared accounts
        // without the icon and 20 dp with it, and owners shift the title 20 dp instead.
        if ("1" != data.SD_STATE && "2" != data.SD_STATE) {
            sdCardIcon!!.visibility = View.GONE
            if (shareType != 0) {
                sdCardSpacer!!.visibility = View.VISIBLE
                val params = sdCardSpacer!!.layoutParams as RelativeLayout.LayoutParams
                params.width = resources.getDimensionPixelSize(R.dimen.dp_45)
                sdCardSpacer!!.layoutParams = params
            } else {
                sdCardSpacer!!.visibility = View.GONE
            }
        } else {
            sdCardIcon!!.visibility = View.VISIBLE
            sdCardSpacer!!.visibility = View.VISIBLE
            if (shareType != 0) {
                val params = sdCardSpacer!!.layoutParams as RelativeLayout.LayoutParams
                params.width = resources.getDimensionPixelSize(R.dimen.dp_20)
                sdCardSpacer!!.layoutParams = params
            } else {
                val params = deviceNameText!!.layoutParams as RelativeLayout.LayoutParams
                params.leftMargin = resources.getDimensionPixelSize(R.dimen.dp_20)
                deviceNameText!!.layoutParams = params
            }
        }
        updateSdCardDialog()
        // The signal icon, FM mode and end time and the music-appeasing state come from the same
        // data.
        updateSignalPercent(data.WIFI_SIGNAL)
        fmHelper.fmMode = data.FM_MODE
        fmHelper.endPlayTime = data.END_PLAYTIME
        updateMusicState(data.MUSIC_APPEASING, data.APPEASE)
    }

    private fun showFloatWindowIfAllowed() {
        // Opens the float window only if overlay permission is granted; otherwise nothing happens.
        if (Settings.canDrawOverlays(getActivity())) {
            openFloatWindow()
        }
    }

    private fun startRefreshProgress(progress: Float) {
        // Starts the 40 ms loading ticks once; the parameter is the target carried in each message
        // 4, while this.progress is the tick counter.
        if (isRefreshing) {
            return
        }
        stopStreamTimer()
        isRefreshing = true
        this.progress = 0
        refreshIcon!!.visibility = View.VISIBLE
        bottomLayout2!!.visibility = View.VISIBLE
        autoReloadLayout?.visibility = View.GONE
        refreshTipText?.visibility = View.GONE
        statusTipText?.visibility = View.GONE
        loadingProgress!!.setMaxNum(100.0f)
        progressTimer.start(0L, 40L) {
            val message = Message()
            message.what = 4
            message.obj = progress
            handler?.sendMessage(message)
        }
    }

    private fun loadMarvellous() {
        // Requests page 1 with 5 entries of highlight info; the list is cleared first and the
        // request is skipped without a device id or when deviceStatus is 1.
        marvellousUris.clear()
        if (!TextUtils.isEmpty(camera?.deviceId) && deviceStatus != 1) {
            val uid = SpUtils.getString(activity, "USERUID")
            val deviceId = camera?.deviceId ?: ""
            val url = ServerConfig.getBodyFromServer(
                "event/marvellous/v2/getMarvellousInfo",
                RequestParamBuilder.buildPagedDeviceUserParams(deviceId, "1", "5", uid!!),
                0
            )
            if (activity == null) {
                return
            }
            OkHttp3Utils.getInstance().get(url, object : JsonCallback<Baby3MarvellousBean>() {
                override fun onError(call: Call, e: IOException) {
                    autoReloadLayout!!.visibility = View.VISIBLE
                }

                override fun onSuccess(bean: Baby3MarvellousBean?) {
                    // An is_success of 500713 sends the user to the login page; an empty list
                    // shows the reload layout and clears the image.
                    if (bean != null && 500713 == bean.is_success) {
                        Router.jumpToLogin(activity, true, true)
                    } else if (bean != null && bean.is_success == 1) {
                        if (bean.data.data.isEmpty()) {
                            autoReloadLayout!!.visibility = View.VISIBLE
                            marvellousImage!!.setImageDrawable(null)
                            return
                        }
                        // Only the first five entries count, and of each only the last info item
                        // is decrypted. For example five entries of which three have info give
                        // remaining 3, and the animation is built after the third image arrives.
                        val count = bean.data.data.size.coerceAtMost(5)
                        var remaining = (0 until count).count { bean.data.data[it].info.size > 0 }
                        for (i in 0 until count) {
                            val info = bean.data.data[i].info
                            if (info.size > 0) {
                                val thumbnail = info[info.size - 1].thumbnail
                                val secretName = info[info.size - 1].secretName
                                SimFileUtils.setImageDecrypt(
                                    activity,
                                    AppConstants.IMAGE_DIR,
                                    camera?.deviceId ?: "",
                                    thumbnail,
                                    secretName
                                ) { uri: String ->
                                    marvellousUris.add(uri)
                                    // The images are shown once every pending download is in.
                                    if (--remaining == 0) {
                                        playWonderfulMoments()
                                    }
                                }
                            }
                        }
                    } else {
                        autoReloadLayout!!.visibility = View.VISIBLE
                    }
                }
            })
        }
    }

    private fun getSaveQuality(): Pair<Int, String> {
        // Saved quality 0 maps to "super/3k", 2 to "standard", and 1 (the default) or any other
        // value to "high".
        val quality = MMKV.defaultMMKV().decodeInt("baby3_save_quality", 1)
        val name = when (quality) {
            0 -> "super/3k"
            2 -> "standard"
            else -> "high"
        }
        return Pair(quality, name)
    }

    private fun refreshAll() {
        // The one-second timer starts before the activity and network checks, so it runs even when
        // the reload stops early.
        startAutoTimer()
        val activity = activity ?: return
        if (!ScreenUtils.isNetworkConnected(activity)) {
            ToastUtil.showTop(activity, activity.resources.getString(R.string.no_net))
            return
        }
        // Without network only a toast is shown; otherwise the loading bar, highlights, stream,
        // sound, speak icon and sleep card are set up in that order.
        startRefreshProgress(100.0f)
        loadMarvellous()
        startMonitor()
        setSoundEnabled(firstLoad)
        updateSpeakIcon(showAllRecords)
        setActionsEnabled(true)
    }

    private fun checkFirmwareContent(currentVersion: String?) {
        // Fetches the update notes for this device type; a network error or empty body is ignored
        // and 500713 sends the user to the login page.
        if (activity == null) {
            return
        }
        val utils = OkHttp3Utils.getInstance()
        val url = ServerConfig.getServerPath("ota/ota/getOtaContent", 0)
        utils.post(
            url,
            UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceType("" + camera?.deviceType)),
            object : JsonCallback<UpdateContentBean>() {
                var newVersion: String? = null

                override fun onError(call: Call, e: IOException) {
                }

                override fun onSuccess(bean: UpdateContentBean?) {
                    if (bean == null) {
                        return
                    }
                    if (500713 == bean.is_success) {
                        Router.jumpToLogin(activity, true, true)
                    } else if (1 == bean.is_success) {
                        val data = bean.data ?: return
                        // the version sits between the first "." and ".zip" of the package name
                        if (data.versionNum.contains(".zip")) {
                            // The version is the text between the first "." and ".zip" of
                            // versionNum, the same rule checkFirmwareUpdate uses.
                            newVersion = data.versionNum.substring(
                                data.versionNum.indexOf(".") + 1,
                                data.versionNum.indexOf(".zip")
                            )
                        }
                        if (!TextUtils.isEmpty(data.content)) {
                            babyAge = data.content.replace("\uff5c", "\n")
                            // The notice shows only when the device's firmware equals the server
                            // version and differs from the saved one; in every other case with
                            // notes the update is only noted for exitFullScreen.
                            if (!isUpdateDialogShown && !TextUtils.isEmpty(currentVersion)
                                && !TextUtils.isEmpty(newVersion) && TextUtils.equals(currentVersion, newVersion)
                                && isVersionChanged(currentVersion!!)
                            ) {
                                showNoticeDialog(
                                    activity.getString(R.string.firmware_update_discover_new_version),
                                    babyAge ?: "",
                                    newVersion ?: "",
                                    activity.getString(R.string.firmware_download_final),
                                    activity.getString(R.string.dialog_permission_cancel),
                                    activity.getString(R.string.firmware_version_no)
                                )
                            } else {
                                firmwareUpdateAvailable = true
                            }
                        }
                    }
                }
            })
    }

    private fun setControlsVisible(visible: Boolean) {
        // visible true switches to the reduced layout: the main card turns invisible, the record,
        // snapshot, music and second-row views are hidden, and the picture card grows from 103 dp
        // to 200 dp.
        mainLayout?.visibility = if (visible) View.INVISIBLE else View.VISIBLE
        hotPhotoCard?.visibility = if (visible) View.GONE else View.VISIBLE
        rootView?.findViewById<LinearLayout>(R.id.secondLayout)?.visibility =
            if (visible) View.GONE else View.VISIBLE
        recordButton?.visibility = if (visible) View.GONE else View.VISIBLE
        recordIcon?.visibility = if (visible) View.GONE else View.VISIBLE
        btnVoice?.visibility = if (visible) View.GONE else View.VISIBLE
        pictureButton?.visibility = if (visible) View.GONE else View.VISIBLE
        musicCheckText?.visibility = if (visible) View.GONE else View.VISIBLE
        rootView?.findViewById<View>(R.id.musicLine)?.visibility =
            if (visible) View.GONE else View.VISIBLE
        // The 100 px bottom padding keeps the last content above the controls in the reduced
        // layout.
        scrollView?.setPadding(0, 0, 0, if (visible) 100 else 0)
        (pictureLayoutCard?.layoutParams as ConstraintLayout.LayoutParams?)?.let { params ->
            activity?.let {
                params.height = ScreenUtils.dpToPx(it, if (visible) 200f else 103f)
                pictureLayoutCard?.layoutParams = params
            }
        }
        if (visible) {
            // In the reduced layout the container holds only the voice, speak and full-screen
            // icons.
            controlContainer?.removeAllViews()
            controlContainer?.addView(voiceButton)
            controlContainer?.addView(speakButton)
            controlContainer?.addView(fullScreenIcon)
            hideIcon?.visibility = View.GONE
        }
    }

    private fun stopRecordTimer() {
        // Stops the one-second timer and puts pendingMode back to -1, so the five-second thumbnail
        // count starts over after the next render().
        autoTimer.stop()
        pendingMode = -1
        capturing = false
    }

    private fun openSettings() {
        // Only owners may open settings; others get an authorisation toast.
        if (permissionStatus != 0) {
            ToastUtil.showDefault(activity ?: return, getString(R.string.account_authorization))
            return
        }
        setActionsEnabled(false)
        val arguments = Bundle().apply {
            putString("FLAG_AROUT", "BABYCAM")
            putString("deviceName", camera?.name ?: "")
            putString("deviceId", camera?.deviceId ?: "")
            putInt("permissionStatus", permissionStatus)
            putInt("babyVoicePermission", babyVoicePermission)
        }
        // Request code 1 is matched in onActivityResult to pick up a renamed device.
        startActivityForResult(
            Intent().apply {
                setClass(activity, Baby3SettingActivity::class.java)
                putExtras(arguments)
            },
            1
        )
        // The loading UI is reset, sound is switched on and the drawer closed while the settings
        // page is open.
        resetPlaybackUi()
        TencentIOT.getInstance().setSound(true)
        applyDrawerState(false)
    }

    private fun setActionsEnabled(enabled: Boolean) {
        // Only the sleep card is affected; refreshAll and getContentView enable it again.
        sleepCard!!.isEnabled = enabled
        sleepCard!!.isClickable = enabled
        sleepCard!!.isFocusable = enabled
    }

    private fun stopStreamTimer() {
        // Stops the 40 ms loading ticks and allows the next startRefreshProgress.
        progressTimer.stop()
        isRefreshing = false
    }

    private fun stopLoadingAnimation() {
        // Stops the highlight animation and drops it, so playWonderfulMoments builds a fresh one.
        loadingAnimation?.stop()
        loadingAnimation = null
    }

    private fun setClickables(enabled: Boolean) {
        // Switches all live-view buttons together; message 661 enables them when video arrives,
        // and releaseResources and showSlowConnectTip disable them.
        hideIcon?.isClickable = enabled
        btnVoice?.isClickable = enabled
        pictureButton?.isClickable = enabled
        speakButton?.isClickable = enabled
        voiceButton?.isClickable = enabled
        fullScreenIcon?.isClickable = enabled
        closeButton?.isClickable = enabled
        cameraButton?.isClickable = enabled
        fullScreenButton?.isClickable = enabled
        recordIcon?.isClickable = enabled
        fullSpeakButton?.isClickable = enabled
        recordButton?.isClickable = enabled
        localVoiceButton?.isClickable = enabled
        floatWindowButton?.isClickable = enabled
        qualityButton?.isClickable = enabled
    }

    private fun stopAllStreams() {
        // Recording and talking are ended first, then both streams are stopped.
        if (isRecording) {
            toggleRecording()
        }
        if (audioEnabled2) {
            updateSpeakIcon(false)
            TencentIOT.getInstance().stopSpeech(deviceId ?: "")
            audioEnabled2 = false
        }
        TencentIOT.getInstance().stopStream()
        TencentIOT.getInstance().stopSecondStream()
        liveStarted = false
    }

    private fun loadCameraInfo() {
        // Example: with no active device in Baby3App and a camera with product "P1" and device
        // "D1", deviceId becomes "P1/D1".
        val activeDevice = Baby3App.deviceId
        deviceId = if (activeDevice.isEmpty()) {
            camera?.productId + "/" + camera?.deviceName
        } else {
            activeDevice
        }
        permissionStatus = camera?.permissionStatus ?: 0
        babyVoicePermission = camera?.babyVoicePermission ?: 0
        deviceNameText!!.text = camera?.name ?: getString(R.string.baby_monitor3)
        deviceNameShadowView!!.text = camera?.name ?: getString(R.string.baby_monitor3)
        settingsJson = camera?.settings
        deviceNameText!!.isSingleLine = true
        deviceNameText!!.isSelected = true
        deviceNameShadowView!!.isSingleLine = true
        deviceNameShadowView!!.isSelected = true
        // The drawer allows camera control for owners, and for shared accounts only when
        // permissionControl is "0".
        drawerLayout!!.permissionStatus = (if (permissionStatus != 0) TextUtils.equals("0", camera?.permissionControl) else true)
        // Shared accounts hide the settings text and sleep icon, widen the spacer to 45 dp and
        // read their permissions from the settings JSON.
        if (permissionStatus != 0) {
            loadingText!!.visibility = View.GONE
            hideIcon!!.visibility = View.GONE
            permissionView!!.visibility = View.VISIBLE
            (permissionView!!.layoutParams as RelativeLayout.LayoutParams).apply {
                width = resources.getDimensionPixelSize(R.dimen.dp_45)
            }.also { permissionView!!.layoutParams = it }
            labelText!!.visibility = if (TextUtils.equals("0", camera?.permissionReview)) View.VISIBLE else View.GONE
            if (!TextUtils.equals("0", camera?.permissionControl)) {
                controlView!!.visibility = View.GONE
            }
            parsePermissions(settingsJson)
        } else {
            // For owners the settings text, the sleep icon (outside elderly mode) and the spacer
            // change after 500 ms.
            loadingText?.postDelayed({ loadingText?.visibility = View.VISIBLE }, 500L)
            hideIcon?.postDelayed({ hideIcon?.visibility = if (DisplayModeHelper.isElderlyMode()) View.GONE else View.VISIBLE }, 500L)
            permissionView?.postDelayed({ permissionView?.visibility = View.GONE }, 500L)
        }
        // Without arguments babyAge2 stays null.
        babyAge2 = (arguments ?: return).getString("babyAge")
    }

    private fun loadThumbnail() {
        // Shows the saved thumbnail of this device in the background image; an invalid file leaves
        // the image unchanged and a failure while setting it is swallowed.
        val thumbnailFilePath = SimThumbnailUtils.getThumbnailFilePath(
            activity,
            camera?.deviceType ?: 33,
            camera?.deviceId ?: ""
        )
        SimThumbnailUtils.checkThumbnailFile(thumbnailFilePath) { isValid ->
            if (!isValid) {
                return@checkThumbnailFile
            }
            SimThumbnailUtils.getThumbnail(thumbnailFilePath) { bitmap ->
                runCatching { fullscreenImage?.setImageBitmap(bitmap) }
            }
        }
    }

    private fun resetPlaybackUi() {
        // Hides the background image and the loading bar and stops the progress timer, leaving the
        // live video visible.
        fullscreenImage!!.visibility = View.GONE
        isPlaying2 = false
        bottomLayout2!!.visibility = View.GONE
        stopStreamTimer()
    }

    private fun releaseResources() {
        // Order matters: the callbacks go first, the thumbnail is taken while the stream still
        // runs, and only then are the streams stopped.
        stopRecordTimer()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        if (!sleeping) {
            takeSnapshot2()
        }
        stopAllStreams()
        deviceIds.clear()
        resetPlaybackUi()
        autoReloadLayout!!.visibility = View.GONE
        applyDrawerState(false)
        setClickables(enabled = false)
        stopLoadingAnimation()
        // Removes every pending message and post, including the recording clock, loading ticks and
        // delayed reconnects.
        handler?.removeCallbacksAndMessages(null)
        activity?.let { AspectRatioUtils.setAspectHeight(it, fullscreenImage) }
        // Both monitors are detached last, after their streams have stopped.
        monitor?.detach()
        hotMonitor?.detach()
    }

    private fun switchResolution(mode: Int) {
        // While recording, and attached to an activity, only the block toast is shown.
        if (isRecording) {
            val context = activity
            if (context != null) {
                ToastUtil.showTop(context, context.resources.getString(R.string.live_view_record_resolution_block))
                return
            }
        }
        when (mode) {
            // 3K first shows the warning dialog unless the user chose not to be reminded; each
            // mode stops the stream, restarts it with its stream name and saves the index.
            0 -> if (!is3kReminderSkipped()) {
                show3kWarningDialog()
            } else {
                TencentIOT.getInstance().stopStream()
                TencentIOT.getInstance().startStream(
                    monitor,
                    "super/3k",
                    0,
                    audioEnabled
                )
                updateDeviceStateWithToast(0, R.string.live_view_switching_to_fhd_please_wait)
            }

            1 -> {
                TencentIOT.getInstance().stopStream()
                TencentIOT.getInstance().startStream(
                    monitor,
                    "high",
                    0,
                    audioEnabled
                )
                updateDeviceStateWithToast(1, R.string.live_view_switching_to_hd_please_wait)
            }

            2 -> {
                TencentIOT.getInstance().stopStream()
                TencentIOT.getInstance().startStream(
                    monitor,
                    "standard",
                    0,
                    audioEnabled
                )
                updateDeviceStateWithToast(2, R.string.live_view_switching_to_sd_please_wait)
            }
        }
    }

    private fun updateMusicState(musicEnabled: String?, enableState: String?) {
        // Shows the on state only when both MUSIC_APPEASING and APPEASE are "1"; any other pair
        // shows off.
        if (musicEnabled == "1" && enableState == "1") {
            musicCheckText?.setTextColor(
                resources.getColor(
                    R.color.personal_text_green_color, null
                )
            )
            musicCheckText?.setCompoundDrawablesWithIntrinsicBounds(
                null, resources.getDrawableForDensity(
                    R.drawable.baby2_ic_music_open, 0, null
                ), null, null
            )
            musicCheckText?.text = getString(R.string.cry_music_appeasing) + "·开"
            fmParlorCheck?.background =
                resources.getDrawableForDensity(R.drawable.set_open_icon, 0, null)
        } else {
            musicCheckText?.setTextColor(
                resources.getColor(
                    R.color.personal_text_gray_color, null
                )
            )
            musicCheckText?.setCompoundDrawablesWithIntrinsicBounds(
                null, resources.getDrawableForDensity(
                    R.drawable.baby2_ic_music_close, 0, null
                ), null, null
            )
            musicCheckText?.text = getString(R.string.cry_music_appeasing) + "·关"
            fmParlorCheck?.background =
                resources.getDrawableForDensity(R.drawable.set_shut_icon, 0, null)
        }
    }

    private fun takeSnapshot2() {
        // Captures the current frame as this device's thumbnail, which loadThumbnail shows later;
        // nothing happens without mounted storage or an activity.
        if (ScreenUtils.isExternalStorageMounted()) {
            val thumbnailFilePath = SimThumbnailUtils.getThumbnailFilePath(
                activity ?: return,
                camera?.deviceType ?: 33,
                camera?.deviceId ?: ""
            )
            TencentIOT.getInstance().snapShot(monitor!!, thumbnailFilePath) { filePath, uri ->
                SimThumbnailUtils.saveThumbnail(thumbnailFilePath)
            }
        }
    }

    /**
     * 1 when the sharing JSON has a non-zero allowSpeak value; both speak buttons then show an
     * authorisation toast.
     */
    private var speakAuthState = 0

    private var fenceButton: AppCompatTextView? = null

    // 全屏控制栏
    private var fullbackButton: ImageView? = null

    /**
     * Synchronized so that the four queries from different callers are not interleaved with each
     * other.
     */
    @Synchronized
    private fun queryDeviceStatus() {
        sendCommand("CHECK_ONLINE")

        val info: Baby3Data? = Baby3App.data

        // AIModePage carries the device's current mode, or camera's mode when no data is known, or
        // 0 without either.
        var model2: Any? = info?.curAIMode

        if (info == null || model2 == null) {
            model2 = camera?.getBabyMode() ?: 0
        }

        sendCommand("AIModePage,$model2")

        sendCommand("GetAIMode")
        sendCommand("GET_MP3_PLAYINFO")

    }

    private fun setSoundEnabled(z: Boolean) {
        // z is the requested state, but accounts without sound permission always get sound on:
        // with babyVoicePermission 1 and z false, setSound(true) is called while the icon still
        // shows z.
        this.audioEnabled = if (this.babyVoicePermission != 0) true else z
        TencentIOT.getInstance().setSound(this.audioEnabled)
        updateVoiceIcon(z)
    }

    private fun setupClickListeners() {
        // Most buttons share onClick; pictureLayoutCard's listener is set twice, and the later
        // clickListener replaces the first.
        closeButton!!.visibility = View.VISIBLE
        floatWindowButton!!.visibility = View.VISIBLE

        fullScreenButton!!.setOnClickListener(this)
        closeButton!!.setOnClickListener(this)
        floatWindowButton!!.setOnClickListener(this)
        cameraButton!!.setOnClickListener(this)
        btnVoice!!.setOnClickListener(this)
        speakButton!!.setOnClickListener(this)
        voiceButton!!.setOnClickListener(this)
        monitor!!.setOnSurfaceRenderListener(this)
        pictureButton!!.setOnClickListener(this)
        musicCheckText!!.setOnClickListener(this)
        fullScreenIcon!!.setOnClickListener(this)
        backButton!!.setOnClickListener(this)
        deviceStateIcon!!.setOnClickListener(this)
        pictureLayoutCard!!.setOnClickListener(this)
        hideIcon!!.setOnClickListener(this)
        deviceStateText2!!.setOnClickListener(this)
        setActionsEnabled(false)
        fullbackButton!!.setOnClickListener(this)
        recordButton!!.setOnClickListener(this)
        localVoiceButton!!.setOnClickListener(this)
        fullSpeakButton!!.setOnClickListener(this)
        qualityButton!!.setOnClickListener(this)
        qualityButton2!!.setOnClickListener(this)
        recordIcon!!.setOnClickListener(this)
        sleepCard!!.setOnClickListener(this)
        fmCard!!.setOnClickListener(this)
        drawerPanel!!.setOnClickListener(this)
        controlPanel!!.setOnClickListener(this)
        controlContainer!!.setFocusable(false)
        qualityLabel!!.setOnClickListener(this)
        fenceButton!!.setOnClickListener(this)
        labelText!!.setOnClickListener(this)
        hotPhotoCard!!.setOnClickListener(this)
        hotMonitor!!.setOnClickListener(this)
        textureView!!.setOnClickListener(this)
        cardMode!!.setOnClickListener(this)
        bottomLayout!!.setOnClickListener(this)
        bottomCard!!.setOnClickListener(this)
        pictureLayoutCard!!.setOnClickListener(clickListener)
        mainLayout!!.setOnClickListener(clickListener)

        initDrawerCallback()
        bindControlListeners()

        // A tap on the monitor toggles the overlay controls; the tutorial text opens the web page.
        this.monitor!!.setOnClickListener { updateControlViews() }
        this.statusText!!.setOnClickListener { X5WebLauncher.openUrl(getActivity()) }
    }

    private fun parsePermissions(permissionsJson: String?) {
        // Non-zero values in the JSON become 1; with no JSON the three checked flags go back to 0
        // and accountType keeps its value.
        if (!TextUtils.isEmpty(permissionsJson)) {
            val permissionBean = Gson().fromJson(permissionsJson, SetPermissionBean::class.java)
            this.shareRole = if (permissionBean.getMusic() != 0) 1 else 0
            this.accountType = if (permissionBean.getMarvellous() != 0) 1 else 0
            this.speakAuthState = if (permissionBean.getAllowSpeak() != 0) 1 else 0
            this.collectPermission = if (permissionBean.getCollect() != 0) 1 else 0
            return
        }

        this.shareRole = 0
        this.speakAuthState = 0
        this.collectPermission = 0
    }

    private fun resumePlayback() {
        // Queries online state, shows the FM bar with the playing title when babyAge3 is set, and
        // plays it through dataHolder.
        sendCommand("CHECK_ONLINE")
        this.fmButtonLayout?.visibility = View.VISIBLE

        if (this.babyAge3.isNotEmpty()) {
            this.currentMusicText?.text = resources.getString(R.string.device_playing) + babyAge3
            setMarqueeText(this.currentMusicText)
        }
        dataHolder.play(this.babyAge3)
    }

    private fun updatePlayerLayout(isFullscreen: Boolean = true) {
        // isFullscreen true gives the picture card a fixed 103 dp height with 10 dp margins; false
        // lets a 16:9 ratio set the height, with 25 dp margins.
        val layoutParams = pictureLayoutCard!!.layoutParams as ConstraintLayout.LayoutParams
        val contentParams: ViewGroup.MarginLayoutParams = contentView!!.layoutParams as ConstraintLayout.LayoutParams

        if (isFullscreen) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ScreenUtils.dpToPx(getActivity(), 103f)
            // 设置 contentView 的上下边距
            contentParams.topMargin = ScreenUtils.dpToPx(getActivity(), 10f)
            contentParams.bottomMargin = ScreenUtils.dpToPx(getActivity(), 10f)
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = 0 // 设置为0，让dimensionRatio生效
            layoutParams.dimensionRatio = "h,16:9" // 宽:高比例为16:9（正常视频比例）
            // 正常模式的边距
            contentParams.topMargin = ScreenUtils.dpToPx(getActivity(), 25f)
            contentParams.bottomMargin = ScreenUtils.dpToPx(getActivity(), 25f)
        }
        pictureLayoutCard!!.setLayoutParams(layoutParams)
        contentView!!.setLayoutParams(contentParams)
    }

    private fun isSleepingBlocked(): Boolean {
        // Returns true and shows the sleeping toast when the device sleeps; callers stop their
        // action on true.
        if (!this.sleeping) return false
        hostActivity?.let { context -> ToastUtil.showTop(context, getString(R.string.baby_sleeping)) }
        return true
    }

    private fun toggleRecording() {
        // Needs the host activity and mounted storage; the same call starts or stops recording.
        if (hostActivity == null) return

        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showDefault(hostActivity, getString(R.string.tips_no_sdcard))
            return
        }

        if (!isRecording) {
            // A new file is created before startRecord, so a non-zero result deletes it and
            // restores the buttons.
            recordPath = FilePathUtil.createVideoFilePath(hostActivity, camera?.getDeviceId())
            FileUtils.createOrExistsFile(recordPath)
            isRecording = true
            setPlayState(true, "00:00")

            val result = TencentIOT.getInstance().startRecord(recordPath)
            if (result != 0) {
                ToastUtil.showCenter(getActivity(), getString(R.string.toast_record_error))
                FileUtils.delete(recordPath)
                isRecording = false
                setPlayState(false, "")
            } else {
                // The clock starts at 0 seconds; handleMessage then reschedules it every second.
                val message = Message().apply { what = 91; arg1 = 0 }
                // 重复发送直到 Handler 接收计时消息
                while (handler?.sendMessage(message) != true) {}
            }
        } else {
            isRecording = false
            // Stopping cancels the clock, registers the file with the media database, and keeps it
            // only when stopRecord returns 0.
            val stopResult = TencentIOT.getInstance().stopRecord()
            handler?.removeMessages(91)
            MediaFileDBUtils.notifyImageChanged(recordPath)
            if (stopResult == 0) {
                ToastUtil.showTop(hostActivity, hostActivity!!.resources.getString(R.string.toast_record_ok))
            } else {
                FileUtils.delete(recordPath)
                ToastUtil.showTop(hostActivity, hostActivity!!.resources.getString(R.string.toast_record_fail))
            }
            setPlayState(false, "")
        }
    }

    /**
     * Records whether the float-window receiver is registered, so onDestroy unregisters it only
     * then.
     */
    private var floatReceiverRegistered = false

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun registerFloatReceiver() {
        // Registers once; the flag is set only when an activity was there to register with.
        if (floatReceiverRegistered) return
        val intentFilter = IntentFilter().apply { addAction("com.bridarex.cn.aiothd.action.FLOATWINDOW") }
        // The overload with an export flag exists from API 33. RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps from the receiver. Older versions take no flag, which the lint
        // suppression covers. Nothing is registered if getActivity() returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity()?.registerReceiver(FloatWindowReceiver.getInstance(), intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            getActivity()?.registerReceiver(FloatWindowReceiver.getInstance(), intentFilter)
        }
        floatReceiverRegistered = getActivity() != null
    }

    private fun observeWatchTime() {
        // When checkPermissionJson reports a non-empty result for the settings JSON, the page
        // refreshes and closes.
        WatchTimeUtils.checkPermissionJson(this.settingsJson) { isNotEmpty ->
            if (isNotEmpty) {
                refreshAndClose()
            }
        }
    }

    private fun bindFullscreenViews() {
        // Binds the full-screen controls and stores second names for some of them: valueNo3,
        // fullRecordButton, fullTemperatureText and fullHumidityText.
        floatWindowButton = rootView?.findViewById(R.id.full_float_window)
        controlPanel = rootView?.findViewById(R.id.ll_fullscreen_bottom)
        drawerPanel = rootView?.findViewById(R.id.rl_fullscreen_title)
        recordIcon = rootView?.findViewById(R.id.btn_full_snapshot)
        recordButton = rootView?.findViewById(R.id.btn_full_videoRecord)
        fullSpeakButton = rootView!!.findViewById(R.id.btn_full_speak)
        localVoiceButton = rootView?.findViewById(R.id.btn_local_voice)
        qualityButton = rootView?.findViewById(R.id.qualitychange_bt)
        qualityButton2 = rootView?.findViewById(R.id.videoScale)
        timeText = rootView?.findViewById(R.id.fullRecord_time)
        contentLayout = rootView?.findViewById(R.id.fullRecord_layout)
        fullbackButton = rootView?.findViewById(R.id.fullback_video)
        controlView = rootView?.findViewById(R.id.landscapeControl)
        qualityText = rootView?.findViewById(R.id.fullTemperature)
        hintText = rootView!!.findViewById(R.id.fullHumidity)
        valueNo3 = timeText
        fullRecordButton = recordButton!!
        fullTemperatureText = qualityText!!
        fullHumidityText = hintText
        qualityButton2?.setVisibility(View.VISIBLE)
    }

    /**
     * 显示新手引导
     */
    private fun showGuide() {
        // A hidden fragment shows no guide.
        if (isHidden) return
        val sleepGuideComponent = RelativeGuide(R.layout.baby3_view_guide_sleep, 48)
        val sleepGuide: GuidePage = GuidePage.newInstance()
            .addHighLight(sleepCard, HighLight.Shape.ROUND_RECTANGLE, 35, 0, sleepGuideComponent)


        val hotPhotoGuideComponent = RelativeGuide(R.layout.baby3_view_guide_hot_photo, 48)
        val hotPhotoGuide: GuidePage = GuidePage.newInstance()
            .addHighLight(hotPhotoCard, HighLight.Shape.ROUND_RECTANGLE, 35, 0, hotPhotoGuideComponent)


        val momentGuideComponent = RelativeGuide(R.layout.baby3_view_guide_moment, 48)
        val momentGuide: GuidePage = GuidePage.newInstance()
            .addHighLight(momentCard, HighLight.Shape.ROUND_RECTANGLE, 35, 0, momentGuideComponent)

        // The guide is skipped if getActivity() is null or the activity is finishing, even though the pages
        // were already built.
        val activity = getActivity() ?: return
        if (activity.isFinishing) return
        val builder = NewbieGuide.with(activity)
        builder.setLabel("Baby3DeviceGuide")
        // alwaysShow(false) lets the guide library show this label only once.
        builder.alwaysShow(false)
        // Sleep and hot-photo pages are added only outside elderly mode and in baby modes 0 or 3;
        // the moment page is always added.
        if (!DisplayModeHelper.isElderlyMode()) {
            if (camera?.getBabyMode() == 0) {
                builder.addGuidePage(sleepGuide)
                builder.addGuidePage(hotPhotoGuide)
            } else if (camera?.getBabyMode() == 3) {
                builder.addGuidePage(sleepGuide)
                builder.addGuidePage(hotPhotoGuide)
            }
        }
        builder.addGuidePage(momentGuide)
        builder.show()
    }

    var actionButton: ButtonM? = null

    var modeIcon2: ImageView? = null

    var valueNo3: TextView? = null

    /**
     * Helper given the drawer, the FM bar and the open and close callbacks in bindViews.
     */
    val ageHelp = AudioPlayer()

    var phoneName: String = ""

    var titles: Array<String>? = null

    private fun initDrawerCallback() {
        drawerLayout!!.setOnDragCallback(object : VerticalDrawerControlLayout.DragCallback {
            // Only portrait reacts: progress 0 means closed, setting autoRefresh true with the
            // unselected icon and rounded background; any other progress sets false with the
            // selected icon and white background.
            override fun onProgress(progress: Float) {
                if (isFullScreen) {
                    return
                }

                if (context == null) return

                if (progress == 0f) {
                    autoRefresh = true
                    fullScreenIcon!!.setImageResource(R.drawable.babypro_menu_unselect)
                    controlContainer.background = requireContext().resources
                        .getDrawableForDensity(R.drawable.shape_ractangle_bottom_witer_rad15, 0, null)
                } else {
                    autoRefresh = false
                    fullScreenIcon!!.setImageResource(R.drawable.babypro_menu_select)
                    controlContainer.setBackgroundColor(requireContext().resources.getColor(R.color.white, null))
                }
            }
        })
    }

    private fun setPlayState(isPlaying: Boolean, timeText: String) {
        // Both record buttons are disabled while recording; message 91 enables the full-screen one
        // again after three seconds.
        btnVoice!!.isEnabled = !isPlaying
        recordButton!!.isEnabled = !isPlaying
        // isFullScreen picks the full-screen or portrait time text, bar and icon.
        if (isFullScreen) {
            valueNo3!!.text = timeText
            contentLayout!!.visibility = if (isPlaying) { View.VISIBLE } else { View.GONE }
            recordButton!!.setImageResource(
                if (isPlaying) { R.drawable.live_view_iv_record_disable }
                else { R.drawable.live_view_iv_record_enable }
            )
        } else {
            recordTimeText!!.text = timeText
            recordArea!!.visibility = if (isPlaying) { View.VISIBLE } else { View.GONE }
            btnVoice!!.setImageResource(
                if (isPlaying) { R.drawable.simcam_window_video_press }
                else { R.drawable.simcam_window_video_nonpress }
            )
        }
    }

    /** Keeps the chosen stream quality (0 3K, 1 HD, 2 SD) and shows its name on the quality buttons. */
    private fun updateDeviceState(quality: Int) {
        // Stored under baby3_save_quality, which getSaveQuality reads on the next stream start;
        // quality has to be 0 to 2 to index resolutionLabels.
        MMKV.defaultMMKV().encode("baby3_save_quality", quality)
        qualityIndex = quality
        cameraButton?.setText(resolutionLabels[quality])
        qualityButton?.setText(resolutionLabels[quality])
    }

    private fun updateDeviceStateWithToast(state: Int, messageRes: Int) {
        // Saves and shows the new quality, then toasts the switching message when a context
        // exists.
        updateDeviceState(state)
        context?.let {
            ToastUtil.show(it, it.resources.getString(messageRes))
        }
    }

    private fun bindControlListeners() {
        // Both direction controls share one listener.
        controlView?.setOnControlListener(controlListener)
        controlMenuView?.setOnControlListener(controlListener)
    }

    private fun bindViews() {
        // Binds the portrait views from the inflated layout; the views found with rootView!! must
        // exist, and methods that use them run only after this.
        bottomLayout4 = rootView?.findViewById(R.id.portraitTopLayout)
        popupAnchor = rootView?.findViewById(R.id.rl_portrait_title)
        bottomLayout3 = rootView?.findViewById(R.id.bottomLayout)
        pictureLayoutCard = rootView?.findViewById(R.id.rl_picture)
        momentCard = rootView?.findViewById(R.id.card_picture)
        mainLayout = rootView?.findViewById(R.id.rl_setting)
        deviceNameText = rootView?.findViewById(R.id.tv_title)
        firmwareTipsIcon = rootView?.findViewById(R.id.update_firmware_tips)
        backButton = rootView?.findViewById(R.id.iv_back)
        coverImage = rootView?.findViewById(R.id.iv_cover)
        monitor = rootView?.findViewById(R.id.tv_monitor)
        hotMonitor = rootView?.findViewById(R.id.hotMonitor)
        fullScreenButton = rootView?.findViewById(R.id.full_screen)
        closeButton = rootView?.findViewById(R.id.float_window)
        btnVoice = rootView!!.findViewById(R.id.bt_videoRecord)
        recordTimeText = rootView?.findViewById(R.id.tv_record_time)
        speakButton = rootView!!.findViewById(R.id.bt_speak)
        voiceButton = rootView?.findViewById(R.id.bt_voice)
        recordArea = rootView?.findViewById(R.id.rlayout_reconding)
        cameraButton = rootView?.findViewById(R.id.quality_change)
        pictureButton = rootView?.findViewById(R.id.bt_picture)
        contentLayout2 = rootView!!.findViewById(R.id.monitor_top)
        contentView = rootView?.findViewById(R.id.iv_no_picture)
        momentLayout = rootView?.findViewById(R.id.noPictureLayout)
        fullScreenIcon = rootView?.findViewById(R.id.iv_light)
        fullscreenImage = rootView?.findViewById(R.id.iv_monitor_background)
        babyStateLayout = rootView!!.findViewById(R.id.cl_baby_state)
        deviceStateIcon = rootView!!.findViewById(R.id.iv_device_state)
        deviceStateText = rootView!!.findViewById(R.id.tv_device_state)
        deviceStateText2 = rootView!!.findViewById(R.id.tv_device_state01)
        hideIcon = rootView?.findViewById(R.id.iv_sleep)
        sleepCard = rootView?.findViewById(R.id.card_sleep)
        hotPhotoCard = rootView?.findViewById(R.id.cardHotPhoto)
        fmCard = rootView?.findViewById(R.id.card_fm)
        sdCardIcon = rootView?.findViewById(R.id.iv_sdcard)
        loadingText = rootView?.findViewById(R.id.tv_setting)
        permissionView = rootView?.findViewById(R.id.view_space)
        controlContainer = rootView!!.findViewById(R.id.monitor_control)
        scrollView = rootView?.findViewById(R.id.scrollView)
        bottomLayout2 = rootView!!.findViewById(R.id.proLoadingLayout)
        loadingProgress = rootView?.findViewById(R.id.proLoadingView)
        drawerLayout = rootView?.findViewById(R.id.vertical_drawer_control_layout)
        controlMenuView = rootView?.findViewById(R.id.controlMenuView)
        qualityLabel = rootView?.findViewById(R.id.btn_menu_reset)
        fenceButton = rootView?.findViewById(R.id.btn_menu_fence)
        deviceNameShadowView = rootView?.findViewById(R.id.tv_title_full)
        labelText = rootView?.findViewById(R.id.tv_playback_setting)
        currentMusicText = rootView?.findViewById(R.id.tv_cur_music)
        musicCheckText = rootView?.findViewById(R.id.musicCheck)
        modeText = rootView?.findViewById(R.id.modeTitleTv)
        featureText = rootView?.findViewById(R.id.modeDetailTv)
        modeIcon = rootView?.findViewById(R.id.modeIcon)
        cardMode = rootView?.findViewById(R.id.card_mode)
        offlineView = rootView?.findViewById(R.id.tv_wifi_offline_size)
        infoText = rootView?.findViewById(R.id.tv_wifi_size)
        primaryText = rootView!!.findViewById(R.id.unFullTemperature)
        humidityText = rootView!!.findViewById(R.id.unFullHumidity)
        statusText = rootView?.findViewById(R.id.usingTutorial)
        connectTipView = rootView?.findViewById(R.id.deviceConnectState)
        bottomText = rootView?.findViewById(R.id.checkReasonView)
        fmButtonLayout = rootView?.findViewById(R.id.fl_fm_button)
        bottomCard = rootView?.findViewById(R.id.cardFmParlor)
        bottomLayout = rootView?.findViewById(R.id.fmParlorLayout)
        fmParlorCheck = rootView?.findViewById(R.id.fmParlorCheck)
        hotPhotoEnterText = rootView?.findViewById(R.id.tv_hot_photo_enter)
        controlPanel2 = rootView!!.findViewById(R.id.view_line_hot_photo)
        hotPhotoStateText = rootView?.findViewById(R.id.tv_hot_photo_state)
        textureView = rootView?.findViewById(R.id.hot_photo_view)
        // The listener is set right after binding so the first surface creates the decoder.
        textureView!!.surfaceTextureListener = surfaceListener
        tempDistanceText = rootView?.findViewById(R.id.tv_temp_distance)
        // The views other members know under a second name.
        refreshIcon = fullscreenImage
        wifiSignalText = infoText
        firmwareDot = firmwareTipsIcon
        sdCardSpacer = permissionView
        refreshTipText = connectTipView
        statusTipText = bottomText
        temperatureText = primaryText
        marvellousImage = coverImage
        hotPhotoLayout = rootView?.findViewById(R.id.rl_hot_photo)
        hotPhotoClosedLayout = rootView?.findViewById(R.id.rl_hot_photo_sleeping)
        hotPhotoIcon = rootView?.findViewById(R.id.iv_hot_photo_sleeping)
        hotPhotoLabel = rootView?.findViewById(R.id.tv_hot_photo_sleeping)
        // Both hot-photo views start hidden until onDeviceDataChanged has read VER.
        hotMonitor?.visibility = View.GONE
        textureView?.visibility = View.GONE
        // ageHelp gets the drawer, the FM bar and both callbacks.
        ageHelp.init(getActivity(), drawerLayout, fmButtonLayout, onOpenCallback, onCloseCallback)
        updateVipStatus()
    }

    private var captureMode = ""

    /**
     * Second name for infoText (tv_wifi_size), used by the signal methods.
     */
    private var wifiSignalText: TextView?=null

    // 信号值可能带有 "_" 前缀，取其后的百分比
    private fun updateSignalPercent(value: String) {
        // Example: "x_45%" becomes "45%", then 45, which starts no dialog and shows the middle
        // Wi-Fi icon.
        var data = value

        if (value.contains("_")) {
            data = value.split("_")[1]
        }

        wifiSignalText!!.visibility = if (this.isPlaying) View.INVISIBLE else View.VISIBLE

        // An empty value changes only the visibility of the signal text.
        if (data.length > 0) {
            data = data.replace("%", "")
            this.startAutoHideTimer(data.toInt())
            this.updateWifiIcon(data.toInt())
        }
    }

    // 按信号强度切换 wifi 图标
    private fun updateWifiIcon(level: Int) {
        // Below 30 shows the weakest icon, 30 to 59 the middle one, 60 and above the strongest.
        if (level < 30) {
            wifiSignalText!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(R.drawable.ic_wifi_state01, 0, null), null, null, null
            )
        } else if (level < 60) {
            wifiSignalText!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(R.drawable.ic_wifi_state02, 0, null), null, null, null
            )
        } else {
            wifiSignalText!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(R.drawable.ic_wifi_state03, 0, null), null, null, null
            )
        }
    }

    private fun hasBabyState(): Boolean {
        // Only a positive babyState counts, so -1003, -1004 and 0 fail and 1004, set on connect,
        // passes.
        return this.camera != null && this.camera!!.babyState > 0
    }

    // 显示设置dialog
    private fun showAiSettingDialog() {
        // Only owners of an awake device see it; the age in months from babyAge2 and the device id
        // go to the dialog, whose action opens the sleep settings.
        if (permissionStatus != 0 || this.sleeping) {
            return
        }
        val manager = this.parentFragmentManager
        val category = ScreenUtils.getAgeInMonths(this.babyAge2)
        val str = this.camera?.deviceId

        BabyTencentAISettingDialog.show(
            manager,
            category,
            str
        ) { openSleepSettings() }
    }

    // 暂停当前播放
    private  fun togglePlayPause () {
        // Without device data it only queries status; shared accounts with shareRole 1 get a
        // toast.
        if (Baby3App.data == null) {
            queryDeviceStatus()
            return
        }
        if (shareRole == 1) {
            ToastUtil.showTop(activity, resources.getString(R.string.share_accout_no_permission))
            return
        }


        if (hasBabyState()) {
            // For example CUR_ALBUM "Music" with CUR_MUSIC 7 sends "SET_LULLABY_PLAY,pause,7"; any
            // other album sends SET_FM_PLAY with album and play id.
            val info = Baby3App.data
            val cmd = if ("Music" == info!!.CUR_ALBUM)  //音乐播放
                "SET_LULLABY_PLAY,pause,${info.CUR_MUSIC}"
            else                                          //节目播放
                "SET_FM_PLAY,${info.CUR_ALBUM},${info.CUR_PLAYID},pause"
            sendCommand(cmd)
        } else {
            ToastUtil.show(activity, getString(R.string.camera_connet))
        }
    }

    private fun invokeConnectedState() {
        // Resets the loading UI and the highlight animation, then starts the loading bar with
        // target 90.
        resetPlaybackUi()
        stopLoadingAnimation()
        startRefreshProgress(90f)
    }

    // 设置睡眠模式
    private fun setSleepViewState(z3: Boolean) {
        // true clears mp3_state and shows the sleeping screen on the main thread; false ends it
        // through message 661, but only while the state layout is visible.
        this.sleeping = z3
        if (z3) {

            Baby3App.data?.mp3_state = 0

            lifecycleScope.launch(Dispatchers.Main) { showSleeping() }
        } else if (this.babyStateLayout != null && this.babyStateLayout!!.visibility == View.VISIBLE) {
            this.handler?.sendEmptyMessage(661)
        }
    }

    private fun refreshAndClose() {
        // Posts a NeedRefresh KeyValueSlot on EventBus, then finishes the host activity.
        EventBus.getDefault().post(KeyValueSlot("NeedRefresh", null))
        ActivityNavigator.finishActivity(getActivity())
    }

    // 连接较慢时显示提示
    private fun showSlowConnectTip() {
        // Stops the loading ticks, keeps the loading layout, shows the slow-connection and reason
        // texts and disables the buttons; the reason text opens the connection check popup.
        stopStreamTimer()
        bottomLayout2!!.visibility = View.VISIBLE
        bottomLayout!!.visibility = View.GONE
        this.connectTipView?.visibility = View.VISIBLE
        this.bottomText?.visibility = View.VISIBLE
        this.bottomText?.setOnClickListener { v: View? ->
            openPopupOnClick(
                v
            )
        }
        this.setClickables(false)
        if (this.maxRetry <= 11) {
            SpanUtils.with(this.connectTipView).append(resources.getString(R.string.device_connect_slow))
                .setForegroundColor(resources.getColor(R.color.white, null)).append(resources.getString(R.string.change_route))
                .setClickSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        changeRoute()
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = resources.getColor(R.color.growth_tips_color, null)
                        ds.isUnderlineText = true // 设置是否有下划线
                    }
                }).create()
        } else {
            SpanUtils.with(this.connectTipView)
                .append(resources.getString(R.string.device_connect_slow).replace("\uff0c", ""))
                .setForegroundColor(resources.getColor(R.color.white, null)).create()
        }
    }

    private fun isVersionChanged(version: String): Boolean {
        // True when version differs from the one saved under BABY3_VER_<deviceId>, including when
        // none is saved yet.
        return !android.text.TextUtils.equals(
            version, SPUtils.getInstance("BABY3").getString(
                "BABY3_VER_" + this.camera?.deviceId
            )
        )
    }

    // 打开设置页
    private fun openSleepSettings() {
        ActivityNavigator.startActivity(
            getActivity(), Baby3SettingSleepActivity::class.java, null
        )
    }

    private fun setMarqueeText(view: TextView?) {
        // A TextView marquee scrolls only when single-line, MARQUEE-ellipsized and selected, so
        // all are set together.
        view?.ellipsize = android.text.TextUtils.TruncateAt.MARQUEE
        view?.setSingleLine(true)
        view?.isSelected = true
        view?.isFocusable = true
        view?.isFocusableInTouchMode = true
    }

    private fun updateVipStatus() {
        // Device types in ServerConfig.deviceTypes show both VIP badges and fill them from the VIP
        // query; other types hide them.
        val vipIv = rootView?.findViewById<AppCompatImageView?>(R.id.vipStatusView)
        val vipIvParlor = rootView?.findViewById<AppCompatImageView?>(R.id.vipStatusViewParlor)

        if (ServerConfig.deviceTypes.contains(camera?.deviceType ?: 0)){
            vipIv?.visibility = View.VISIBLE
            vipIvParlor?.visibility = View.VISIBLE
            VipStatusHelper().queryVipStatus(getActivity() as AppCompatActivity, camera?.originalUid ?: "") { isVip, _, _, _ -> vipIv?.setImageResource(if (isVip) R.drawable.vip_1 else R.drawable.vip_0); vipIvParlor?.setImageResource(if (isVip) R.drawable.vip_1 else R.drawable.vip_0) }
        } else {
            vipIv?.visibility = View.GONE
            vipIvParlor?.visibility = View.GONE
        }
    }

    /**
     * Gives the reload layout a click listener so clicks on it stop there.
     */
    private fun ignoreClick(view: View) = Unit

    private fun openPopupOnClick(view: View?) {
        // Opens the connection check popup for device type 33 with the Baby3App camera's id, or
        // null without a camera.
        val context = getActivity()
        val cameraId = Baby3App.camera
        XPopup.Builder(context).asCustom(BabyCheckConnectPopupView(requireActivity(),
            33,
            if (cameraId == null) {
                null
            } else {
                cameraId.getDeviceId()
            })).show()
    }

    private fun onPictureOrRecordPermissionAgain(z: Boolean) {
        // Runs the action stored in captureMode after storage permission is granted; a refusal
        // does nothing.
        if (!z) {
            return
        }
        if ("picture" == captureMode) {
            takeSnapshot()
        } else if ("videoRecord" == this.captureMode) {
            toggleRecording()
        }
    }

    private fun onReconnectResult(success: Boolean) {
        // On success asks Baby3App to reconnect one second later; failure does nothing.
        if (!success) {
            return
        }
        handler?.postDelayed({ Baby3App.reconnect() }, 1000L)
    }

    private fun onOverlayPermissionResult(result: ActivityResult) {
        // The result itself is not read; showFloatWindowIfAllowed checks the permission again.
        showFloatWindowIfAllowed()
    }

    private fun openActivityWithStatus1(c1: Class<*>) {
        // Disables the sleep card, hands the camera to HappyMusicApp, starts its session with the
        // original uid, then opens c1 with permissionStatus.
        setActionsEnabled(false)
        val bundle =  Bundle()
        bundle.putInt("permissionStatus", permissionStatus)

        HappyMusicApp.connectCamera(
            listOf(camera?.deviceId ?: ""),
            camera
        )
        HappyMusicApp.startSession(
            getActivity() as AppCompatActivity,
            camera?.getOriginalUid()
        )

        ActivityNavigator.startActivity(activity, c1, bundle)
    }

    private fun showFirmwareDialog(version: String?, content: String?, type: Int, url: String?) {
        val hostActivity = activity ?: return
        // Shown only for a live activity and while no firmware dialog is stored; it cannot be
        // cancelled and reports back to onResult and onNegative.
        if (ActivityUtils.isActivityAlive(hostActivity) && this.firmwareDialog == null) {
            this.firmwareDialog = FirmwareUpdateDialog.newInstance(version, content, type, url, 33, this)
            this.firmwareDialog?.setCancelable(false)
            this.firmwareDialog?.show(parentFragmentManager, "firmwareDialog")
        }
    }

    // 悬浮窗权限提示
    private fun showOverlayPermissionDialog() {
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
                    // Opens the system overlay settings through the launcher registered in
                    // getContentView.
                    overlayPermissionLauncher!!.launch(Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"))
                }
            }).show()
    }

    fun saveThreeKFlag() {
        // Stores BABY3_3K_<deviceId> as true so is3kReminderSkipped skips the 3K warning.
        SPUtils.getInstance("BABY3").put("BABY3_3K_" + camera?.deviceId, true)
    }

    override fun onAppBackground() {
        super.onAppBackground()
        // Marks babyState -1003 and stops both callbacks in the background; onAppForeground
        // registers them again.
        camera?.babyState = -1003
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        Baby3App.removeDeviceStatusCallback(deviceStatusCallback)
    }

    override fun onAppForeground() {
        super.onAppForeground()
        TencentIOT.getInstance().registerCallback(commandCallback)
        Baby3App.addDeviceStatusCallback(deviceStatusCallback)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only request code 1 with RESULT_OK and a non-empty deviceName renames the title texts
        // and the camera.
        if (intent == null || intent.getExtras() == null) {
            return
        }
        val extras = intent.getExtras()
        if (RESULT_OK == resultCode && requestCode == 1) {
            val deviceName = extras!!.getString("deviceName")
            if (!android.text.TextUtils.isEmpty(deviceName)) {
                deviceNameText!!.text = deviceName
                deviceNameText!!.setSingleLine(true)
                deviceNameText!!.isSelected = true
                deviceNameShadowView!!.text = deviceName
                camera?.setName(deviceName ?: "")
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Resets the music helper, stops the device service for deviceId and stops the decoder.
        HappyMusicApp.reset()
        TencentIOT.getInstance().stopService(deviceId ?: "")
        decoder?.stop()
    }

    override fun destroy() {
        // Cleanup is handed to Baby3App.release.
        Baby3App.release()
    }

    override fun onResult(dialogFragment: DialogFragment, action: Int) {
        // action 0 opens the firmware update page for this device; action 1 checks for a newer
        // firmware, but only for owners with FIRMWARE "1" and a known latestVersion.
        dialogFragment.dismiss()
        when (action) {
            0 -> {
                val bundle = Bundle()
                bundle.putString("deviceId", camera?.deviceId)
                bundle.putString("BEAT", "")
                ActivityNavigator.startActivity(
                    activity,
                    Baby3FirmwareUpdateActivity::class.java,
                    bundle
                )
            }

            1 -> if (!TextUtils.isEmpty(firmwareFlag) && !TextUtils.isEmpty(latestVersion) && "1" == firmwareFlag
                        && permissionStatus == 0
            ) {
                checkFirmwareUpdate()
            }
        }
    }

    var monitorLayout: RelativeLayout? = null

    var tipText: TextView? = null

    var sleepIcon: ImageView? = null

    var rootLayout: View? = null

    val resolutionNames: IntArray = intArrayOf(
        R.string.baby_monitor_resolution_3k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )

    override fun onDestroy() {
        // Dismisses the singleton resolution menus, then the update dialogs allowing state loss,
        // before the resources are released.
        if (context != null) {
            QualityDialog.getInstance(context!!).dismiss()
            ResolutionPopupHelper.getInstance(context!!).dismiss()
        }
        controlsDialog?.dismissAllowingStateLoss()
        firmwareDialog?.dismissAllowingStateLoss()
        releaseResources()
        handler?.removeMessages(91)
        Baby3App.removeDeviceStatusCallback(deviceStatusCallback)
        // Posts DeviceVisibilityEvent(true), then cancels the Wi-Fi countdown and unregisters the
        // receiver and EventBus.
        EventBus.getDefault().post(DeviceVisibilityEvent(true))
        autoHideTimer.cancel()
        if (floatReceiverRegistered) {
            getActivity()?.unregisterReceiver(FloatWindowReceiver.getInstance())
            floatReceiverRegistered = false
        }
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Releases the stream when hidden, otherwise restores the view for the current baby state.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        // Hiding releases everything; showing again picks the screen from babyState: -1003 shows
        // the live view and reconnects, 0 shows the offline screen, and any other value, null
        // included, reloads everything.
        if (hidden) {
            releaseResources()
        } else {
            val babyState = camera?.babyState
            if (babyState != -1003) {
                if (babyState == 0) {
                    showOfflineState()
                    return
                }
                refreshAll()
            } else {
                showLiveView()
            }
        }
        super.onHiddenChanged(hidden)
    }

    override fun onPause() {
        // Stops the watch-time timer and releases the streams; onResume registers the callbacks
        // again.
        super.onPause()
        WatchTimeUtils.stopTimer()
        releaseResources()
        TencentIOT.getInstance().unregisterCallback(this.commandCallback)
        Baby3App.removeDeviceStatusCallback(this.deviceStatusCallback)
    }

    /**
     * Dispatches clicks on the device controls.
     */
    override fun onClick(view: View) {
        if (this.context == null) {
            return
        }
        val id = view.id
        // Every id except full_screen goes through the chain below; full_screen itself enters full
        // screen in the last branch.
        if (id != R.id.full_screen) {
            if (id == R.id.float_window || id == R.id.full_float_window) {
                // Without overlay permission the user is asked first, and the launcher's result
                // retries the float window.
                if (!Settings.canDrawOverlays(activity)) {
                    showOverlayPermissionDialog()
                } else {
                    showFloatWindowIfAllowed()
                }
            } else if (id == R.id.quality_change) {
                // The portrait resolution popup needs a positive babyState, no recording and a
                // live activity; a click while it shows closes it, and a pick goes to
                // switchResolution.
                if (!hasBabyState()) {
                    return
                }
                val hostActivity = activity
                if (this.isRecording) {
                    ToastUtil.showTop(
                        context,
                        requireContext().resources.getString(R.string.live_view_record_resolution_block)
                    )
                    return
                } else if (hostActivity != null && hostActivity.isFinishing) {
                    return
                } else {
                    if (ResolutionPopupHelper.getInstance(requireContext()).isShowing()) {
                        ResolutionPopupHelper.getInstance(requireContext()).dismiss()
                    } else {
                        val fragment = this
                        ResolutionPopupHelper.getInstance(requireContext()).show(
                            "33",
                            this.popupAnchor,
                            this.contentLayout2,
                            this.qualityIndex
                        ) { index ->
                            switchResolution(index)
                        }.hideDelayed(200L)
                    }
                }
            } else if (id == R.id.bt_videoRecord || id == R.id.btn_full_videoRecord) {
                // Recording and snapshots need an awake device and storage permission; captureMode
                // tells onPictureOrRecordPermissionAgain which action to run once granted.
                if (isSleepingBlocked()) {
                    return
                }
                this.captureMode = "videoRecord"
                val fragment2 = this
                PermissionHelper.requestStorage(requireActivity()) { granted ->
                    onPictureOrRecordPermissionAgain(granted)
                }
            } else if (id == R.id.bt_picture || id == R.id.btn_full_snapshot) {
                if (isSleepingBlocked()) {
                    return
                }
                this.captureMode = "picture"
                val fragment22 = this
                PermissionHelper.requestStorage(requireActivity()) { granted ->
                    onPictureOrRecordPermissionAgain(granted)
                }
            } else {
                val str: String?
                if (id == R.id.musicCheck || id == R.id.fmParlorLayout) {
                    // Music appeasing needs a connected camera. Shared accounts open the music
                    // player, or get a toast when shareRole is 1; owners of an awake device turn
                    // it off when APPEASE and MUSIC_APPEASING are both "1", and on otherwise.
                    if (this.camera == null || !hasBabyState()) {
                        ToastUtil.showDefault(
                            this.context,
                            getString(R.string.baby_offline)
                        )
                        return
                    } else if (this.permissionStatus != 0) {
                        if (this.shareRole == 1) {
                            ToastUtil.showDefault(
                                this.context,
                                resources.getString(R.string.share_accout_no_permission)
                            )
                        } else {
                            openActivityWithStatus1(HappyMusicPlayActivity::class.java)
                        }
                    } else if (!isSleepingBlocked()) {
                        val data: Baby3Data? = Baby3App.data
                        if (data == null) {
                            return
                        }
                        if (data.APPEASE == "1" && data.MUSIC_APPEASING == "1") {
                            sendCommand("MUSIC_APPEASING,0")
                        } else {
                            // An empty or blank CRY_APPEASE falls back to "0"; for example, "2"
                            // is sent as "BABY_CRY_APPEASE,1,2".
                            if (!data.CRY_APPEASE.isNullOrBlank()) {
                                str = data.CRY_APPEASE
                            } else {
                                str = "0"
                            }
                            sendCommand("BABY_CRY_APPEASE,1," + str)
                            sendCommand("MUSIC_APPEASING,1")
                        }
                    }
                } else if (id == R.id.bt_speak) {
                    // Talking needs speakAuthState 0, an awake device and microphone permission,
                    // which is requested when missing; speakEvent then toggles it.
                    if (this.speakAuthState != 0) {
                        ToastUtil.showDefault(
                            this.context,
                            getString(R.string.account_authorization)
                        )
                        return
                    } else if (!isSleepingBlocked()) {
                        val fragment23 = this
                        if (PermissionHelper.hasMicrophonePermission(requireContext())) {
                            speakEvent()
                        } else {
                            PermissionHelper.requestMicrophone(
                                requireActivity()
                            ) { granted: Boolean -> if (granted) speakEvent() }
                        }
                    }
                } else if (id == R.id.bt_voice) {
                    // The portrait sound button needs a positive babyState, sound permission and
                    // an awake device before toggling.
                    if (!hasBabyState()) {
                        return
                    } else if (this.babyVoicePermission != 0) {
                        ToastUtil.showDefault(
                            this.context,
                            getString(R.string.account_authorization)
                        )
                        return
                    } else if (!isSleepingBlocked()) {
                        setSoundEnabled(!this.audioEnabled)
                    }
                } else if (id == R.id.iv_light) {
                    // The menu icon opens or closes the drawer; shared accounts need
                    // permissionControl "0", and without device data it only queries status.
                    if (this.permissionStatus != 0) {
                        if ("0" != (if (this.camera != null) this.camera!!.permissionControl else null)) {
                            ToastUtil.showDefault(
                                this.context,
                                getString(R.string.account_authorization)
                            )
                            return
                        }
                    }
                    if (this.camera == null || !hasBabyState()) {
                        ToastUtil.showDefault(
                            this.context,
                            getString(R.string.baby_offline)
                        )
                        return
                    } else if (Baby3App.data == null) {
                        queryDeviceStatus()
                        return
                    } else {
                        applyDrawerState(this.autoRefresh)
                    }
                } else if (id == R.id.iv_back) {
                    refreshAndClose()
                } else if (id == R.id.iv_sleep) {
                    // The sleep icon asks to put the camera to sleep and the state text asks to
                    // wake it; both need a positive babyState.
                    if (hasBabyState()) {
                        showSleepModeDialog(true)
                    }
                } else if (id == R.id.tv_device_state01) {
                    if (hasBabyState()) {
                        showSleepModeDialog(false)
                    }
                } else if (id == R.id.fullback_video) {
                    exitFullScreen()
                } else if (id == R.id.btn_local_voice) {
                    // The full-screen sound button checks only the sound permission, not the
                    // connection or sleep state.
                    if (this.babyVoicePermission != 0) {
                        ToastUtil.showDefault(
                            this.context,
                            getString(R.string.account_authorization)
                        )
                        return
                    } else {
                        setSoundEnabled(!this.audioEnabled)
                    }
                } else if (id == R.id.btn_full_speak) {
                    if (this.speakAuthState != 0) {
                        ToastUtil.showDefault(
                            this.context,
                            getString(R.string.account_authorization)
                        )
                        return
                    } else if (!isSleepingBlocked()) {
                        val fragment24 = this
                        if (PermissionHelper.hasMicrophonePermission(requireContext())) {
                            speakEvent()
                        } else {
                            PermissionHelper.requestMicrophone(
                                requireActivity()
                            ) { granted: Boolean ->
                                if (granted) speakEvent()
                            }
                        }
                    }
                } else if (id == R.id.qualitychange_bt) {
                    // The full-screen resolution dialog follows the same rules as the portrait
                    // popup and opens only for an activity that is neither finishing nor
                    // destroyed.
                    val hostActivity = activity
                    if (this.isRecording) {
                        ToastUtil.showTop(
                            this.context,
                            requireContext().resources.getString(R.string.live_view_record_resolution_block)
                        )
                        return
                    } else if (hostActivity != null && hostActivity.isFinishing) {
                        return
                    } else {
                        if (QualityDialog.getInstance(requireContext()).isShowing()) {
                            QualityDialog.getInstance(requireContext()).dismiss()
                        } else {
                            val currentActivity = activity
                            if (currentActivity != null && !currentActivity.isFinishing && !currentActivity.isDestroyed) {
                                val fragment = this
                                QualityDialog.getInstance(requireContext())
                                    .setConfig(this.qualityIndex, "33")
                                    .setListener { index ->
                                        switchResolution(
                                            index
                                        )
                                    }
                                    .showResolutionMenu()
                            } else {
                                return
                            }
                        }
                    }
                } else if (id == R.id.card_sleep) {
                    // Fast repeat clicks are dropped; the sleep card is disabled before the sleep
                    // report opens and is enabled again by setActionsEnabled(true).
                    if (ClickUtils.isFastClickSlow(this.sleepCard!!, true)) {
                        return
                    }
                    setActionsEnabled(false)
                    val bundle: Bundle = Bundle()
                    bundle.putString("deviceId", if (this.camera != null) this.camera!!.deviceId else null)
                    bundle.putInt("deviceType", 33)
                    ActivityNavigator.startActivity(
                        this.activity,
                        SleepReportActivity::class.java,
                        bundle
                    )
                } else if (id == R.id.card_fm || id == R.id.cardFmParlor) {
                    // The FM cards use the sleep card in their fast-click check, and open the
                    // music detail page only for a positive babyState.
                    if (this.shareRole == 1) {
                        ToastUtil.showDefault(
                            this.context,
                            resources.getString(R.string.share_accout_no_permission)
                        )
                        return
                    } else if (!isSleepingBlocked() && !ClickUtils.isFastClickSlow(this.sleepCard!!, true)) {
                        if (hasBabyState()) {
                            openActivityWithStatus1(HappyMusicDetailActivity::class.java)
                        } else {
                            ToastUtil.showTop(
                                this.context,
                                getString(R.string.camera_connet)
                            )
                        }
                    }
                } else if (id != R.id.btn_menu_reset) {
                    // Every id other than btn_menu_reset is matched here; btn_menu_reset is
                    // handled in the final branches.
                    if (id == R.id.btn_menu_fence) {
                        // The fence item acts only with the drawer open, for owners of an awake,
                        // connected device; FENCE_ACTIVITY "0" offers the fence dialog, any other
                        // value sends SET_MOTOR_BACK.
                        if (this.autoRefresh) {
                            return
                        } else if (this.permissionStatus != 0) {
                            ToastUtil.showDefault(
                                this.context,
                                getString(R.string.account_authorization)
                            )
                            return
                        } else if (isSleepingBlocked()) {
                            return
                        } else if (!hasBabyState()) {
                            ToastUtil.showDefault(
                                this.context,
                                getString(R.string.baby_offline)
                            )
                            return
                        } else if (Baby3App.data == null) {
                            queryDeviceStatus()
                            return
                        } else if ("0" == Baby3App.data!!.FENCE_ACTIVITY) showVirtualFenceDialog()
                        else {
                            sendCommand("SET_MOTOR_BACK")
                            ToastUtil.showTop(
                                this.context,
                                getString(R.string.baby_menu_fence_tips)
                            )
                        }
                    } else if (id == R.id.tv_playback_setting) {
                        // Playback needs an awake device with data; SD_STATE "1" only gives the
                        // no-SD toast, otherwise the loading UI is reset and talking stopped
                        // before the page opens.
                        if (isSleepingBlocked()) {
                            return
                        } else if (Baby3App.data == null) {
                            queryDeviceStatus()
                            return
                        } else if (Baby3App.data!!.SD_STATE == "1") {
                            ToastUtil.showDefault(
                                this.context,
                                resources.getString(R.string.playback_no_sdcard)
                            )
                            return
                        } else {
                            resetPlaybackUi()
                            if (this.audioEnabled2) {
                                speakEvent()
                            }
                            ActivityNavigator.startActivity(this.context, Baby3App.playBackPage(), null)
                        }
                    } else if (id == R.id.hotMonitor || id == R.id.hot_photo_view) {
                        // The body temperature page opens only in modes 0 and 3, for owners of an
                        // awake device.
                        if ((this.camera == null || this.camera!!.babyMode != 0) && (this.camera == null || this.camera!!.babyMode != 3)) {
                            return
                        } else if (this.permissionStatus != 0) {
                            ToastUtil.showDefault(
                                this.context,
                                getString(R.string.account_authorization)
                            )
                            return
                        } else if (!isSleepingBlocked()) {
                            Baby3BodyTempMonitorActivity.start(this.context)
                        }
                    } else if (id == R.id.videoScale) {
                        // Any open dialog is closed first, then the two scale choices are offered
                        // with the saved VideoScale selected.
                        if (QualityDialog.getInstance(requireContext()).isShowing()) {
                            QualityDialog.getInstance(requireContext()).dismiss()
                        }
                        val fragment = this
                        QualityDialog.getInstance(requireContext())
                            .setConfig(MMKV.defaultMMKV().decodeInt("VideoScale", 0), "")
                            .setListener { index ->
                                setQualityIndex(
                                    index
                                )
                            }
                            .showResolutionTexts(
                                this.permissions!![0],
                                this.permissions!![1],
                                ""
                            )
                    } else if (id == R.id.card_mode) {
                        // The mode card needs owner rights, no fast repeat, an awake device and a
                        // positive babyState; mode 0 opens Baby3SettingSleepActivity, 1
                        // Baby3SettingParlorActivity, 3 Baby3SettingAloneActivity, other modes
                        // nothing.
                        if (this.permissionStatus != 0) {
                            ToastUtil.showDefault(
                                this.context,
                                getString(R.string.account_authorization)
                            )
                            return
                        } else if (ClickUtils.isFastClickSlow(this.cardMode!!, true)) {
                            return
                        } else if (isSleepingBlocked()) {
                            return
                        } else if (hasBabyState()) {
                            if (this.camera == null || this.camera!!.babyMode != 0) {
                                if (this.camera == null || this.camera!!.babyMode != 1) {
                                    if (this.camera == null || this.camera!!.babyMode != 3) {
                                        return
                                    }
                                    ActivityNavigator.startActivity(
                                        this.activity,
                                        Baby3SettingAloneActivity::class.java,
                                        null
                                    )
                                } else {
                                    ActivityNavigator.startActivity(
                                        this.activity,
                                        Baby3SettingParlorActivity::class.java,
                                        null
                                    )
                                }
                            } else {
                                ActivityNavigator.startActivity(
                                    this.activity,
                                    Baby3SettingSleepActivity::class.java,
                                    null
                                )
                            }
                        } else {
                            ToastUtil.showTop(
                                this.context,
                                getString(R.string.camera_connet)
                            )
                        }
                    }
                } else if (this.autoRefresh) {
                    // Reset acts only with the drawer open; an asleep device only gets
                    // isSleepingBlocked's toast, and a connected one is sent SET_MOTOR_RESET.
                    return
                } else if (isSleepingBlocked()) {
                } else if (!hasBabyState()) {
                    ToastUtil.showDefault(
                        this.context,
                        getString(R.string.baby_offline)
                    )
                } else {
                    sendCommand("SET_MOTOR_RESET")
                    ToastUtil.showTop(
                        this.context,
                        getString(R.string.baby_menu_reset_tips)
                    )
                }
            }
        } else {
            // full_screen resets the menu icon and sets isFullScreen before the drawer closes,
            // then enters full screen.
            this.fullScreenIcon!!.setImageResource(R.drawable.babypro_menu_unselect)
            this.isFullScreen = true
            applyDrawerState(false)
            enterFullScreen()
        }
    }

    /**
     * Switches between full screen and normal layout with the orientation.
     */
    override fun onConfigurationChanged(configuration: Configuration) {
        // The base call runs first, then the layout follows the new orientation.
        super.onConfigurationChanged(configuration)
        // Every other orientation returns to the normal layout.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullScreen()
        } else {
            exitFullScreen()
        }
    }

    /**
     * Shows the 3K resolution prompt; either button restarts the stream in 3K.
     */
    fun show3kWarningDialog() {
        // Without a context nothing is shown.
        if (this.context == null) {
            return
        }
        val string = resources.getString(R.string.baby_3k_content)
        val string2 = resources.getString(R.string.baby_2k_not_reminder)
        val string3 = resources.getString(R.string.confirm)
        val color = resources.getColor(R.color.app_color, null)
        val overwriteDialog = CommonDialog.getOrCreate(this.context)
        // The content text is start-aligned.
        overwriteDialog.setContentWithGravity(
            string,
            requireContext().resources.getColor(R.color.black, null),
            Gravity.START
        )
        overwriteDialog.setCancelTextAndColor(
            string2,
            requireContext().resources.getColor(R.color.basis_gray, null)
        )
        overwriteDialog.setConfirmTextAndColor(string3, color)
        // In full screen the dialog is half the screen width and immersive.
        if (this.isFullScreen) {
            overwriteDialog.setDialogWidth((ScreenUtils.getScreenWidth(this.context) * 0.5).toInt())
            overwriteDialog.setImmersive(true)
        }
        overwriteDialog.setDialogGravity(Gravity.CENTER)
        overwriteDialog.setListener(object : DialogActionListener {
            // The cancel button carries the don't-remind text, so it also stores the 3K flag; both
            // buttons then restart the stream in 3K.
            override fun onCancel(alertDialog: Dialog) {
                alertDialog.dismiss()
                saveThreeKFlag()
                TencentIOT.getInstance().stopStream()
                TencentIOT.getInstance().startStream(
                    monitor,
                    "super/3k",
                    0,
                    audioEnabled
                )
                updateDeviceStateWithToast(0, R.string.live_view_switching_to_fhd_please_wait)
            }

            // Confirm switches to 3K without storing the flag, so the warning shows again next
            // time.
            override fun onConfirm(alertDialog: Dialog) {
                alertDialog.dismiss()
                TencentIOT.getInstance().stopStream()
                TencentIOT.getInstance().startStream(
                    monitor,
                    "super/3k",
                    0,
                    audioEnabled
                )
                updateDeviceStateWithToast(0, R.string.live_view_switching_to_fhd_please_wait)
            }
        }).show()
    }

    fun is3kReminderSkipped(): Boolean {
        // Reads BABY3_3K_<deviceId> from the BABY3 preferences, written by saveThreeKFlag.
        return SPUtils.getInstance("BABY3")
            .getBoolean("BABY3_3K_" + (if (this.camera != null) this.camera!!.deviceId else null))
    }

    var tipsText: TextView? = null

    var subtitleText: AppCompatTextView? = null

    var controlLayout: RelativeLayout? = null

    var selectedPosition: Int = 0

    /**
     * 监听设备重命名消息
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun renameDeviceMessage(messageEvent: DeviceRenameEvent) {
        // Updates the camera and both title texts, then removes the sticky event so it is not
        // delivered again on the next registration.
        camera!!.name = messageEvent.name
        deviceNameText!!.text = camera?.name
        deviceNameShadowView!!.text = camera?.name
        deviceNameText!!.isSingleLine = true
        deviceNameText!!.isSelected = true

        EventBus.getDefault().removeStickyEvent(messageEvent)
    }

    /**
     * A refresh event reloads the highlight images; false does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshMessageEvent(babyRefreshMessageEvent: BabyRefreshEvent) {
        if (babyRefreshMessageEvent.refresh) loadMarvellous()
    }

    override fun render() {
        // Called by the monitor's render listener: pendingMode 0 restarts the five-second
        // thumbnail count, and a pending load or reload ends with message 661.
        this.pendingMode = 0
        if (isPlaying2 || capturing) {
            handler?.sendEmptyMessage(661)
        }
    }

    override fun start(surface: Surface) {
    }

    override fun onResume() {
        // A hidden fragment does nothing here; otherwise the callbacks are registered before the
        // state check.
        super.onResume()
        if (isHidden) return
        HappyMusicApp.reset()
        TencentIOT.getInstance().registerCallback(commandCallback)
        Baby3App.addDeviceStatusCallback(deviceStatusCallback)
        loadThumbnail()
        observeWatchTime()
        val babyState = camera?.babyState
        // babyState -1003 or 0 shows the offline screen, anything else reloads; the 0 case returns
        // before the sound is set.
        if (babyState == null || babyState != -1003) {
            if (babyState != null && babyState == 0) {
                showOfflineState()
                return
            }
            refreshAll()
        } else {
            showOfflineState()
        }
        setSoundEnabled(audioEnabled)
    }

    /**
     * Writes the hot-photo status from an SEI object; nothing changes while asleep or with
     * BODY_TEMP "0", and modes other than 0 and 3 clear the text.
     */
    @SuppressLint("UseKtx")
    @Throws(JSONException::class)
    fun updateBodyTemp(obj: JSONObject) {
        if (sleeping) return
        val data = Baby3App.data
        if (data?.BODY_TEMP == "0") return
        // 仅在模式 0 或 3 下显示体温
        if (camera?.babyMode != 0 && camera?.babyMode != 3) {
            hotPhotoStateText?.text = ""
            return
        }
        // Status "1" shows the preparing text, "2" the room-too-hot text, any other value the
        // temperature.
        when (obj.getString("body_temp_status")) {
            "1" -> {
                hotPhotoStateText?.text =
                    hostActivity.resources.getString(R.string.baby3_hot_photo_temp_prepare)
                hotPhotoStateText?.setTextColor(
                    ColorUtils.getColor(
                    R.color.basis_gray
                )
                )
            }
            "2" -> {
                hotPhotoStateText?.text =
                    hostActivity.resources.getString(R.string.baby3_hot_photo_room_temp_hight)
                hotPhotoStateText?.setTextColor(Color.parseColor("#FF833E"))
            }
            else -> {
                try {
                    val temp = obj.getString("body_temp")
                    val tempFloat = temp.toFloat()
                    val valid = VitalRangeCheck.isValidBodyTemperature(tempFloat)
                    var temp2 = "--"
                    // From 37.5 a valid reading is shown as its number in the highlight colour,
                    // for example 38.2; below 37.5 a valid reading shows the normal text; an
                    // invalid reading shows "--". A non-numeric value is only printed.
                    if (tempFloat >= 37.5) {
                        if (valid) temp2 = tempFloat.toString()
                        hotPhotoStateText?.text =
                            String.format(Locale.getDefault(), hostActivity.resources.getString(
                                R.string.baby3_hot_photo_temp_x), temp2)
                        hotPhotoStateText?.setTextColor(Color.parseColor("#FF833E"))
                    } else {
                        if (valid) temp2 = hostActivity.resources.getString(
                            R.string.baby3_hot_photo_temp_normal)
                        hotPhotoStateText?.text = String.format(
                            Locale.getDefault(),
                            hostActivity.resources.getString(R.string.baby3_hot_photo_temp_x),
                            temp2)
                        hotPhotoStateText?.setTextColor(Color.parseColor("#53CE95"))
                    }
                } catch (e5: NumberFormatException) {
                    e5.printStackTrace()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Shows the cards for the current mode and the guide, then clears the device id key unless
        // it holds today's date.
        updateBabyModeVisibility()
        showGuide()
        if (SpUtils.getString(hostActivity,
                camera?.deviceId) != DateTimeHelper.getTodayDate()) {
            SpUtils.putString(hostActivity,
                camera?.deviceId, "")
        }
    }

    fun refreshHotPhotoView() {
        // Asleep shows the sleeping card; awake, MI48_IMG_SHOW "0" shows the closed card and any
        // other value the live card.
        if (sleeping) {
            hotPhotoStateText?.text = StringUtils.getString(R.string.baby_sleeping2)
            hotPhotoStateText?.setTextColor(ColorUtils.getColor(R.color.basis_gray))
            hotPhotoLayout?.visibility = View.GONE
            hotPhotoClosedLayout?.visibility = View.VISIBLE
            hotPhotoIcon?.setImageResource(R.drawable.baby3_hot_photo_sleeping)
            hotPhotoLabel?.text = StringUtils.getString(R.string.baby_sleeping)
        } else {
            if (Baby3App.data?.MI48_IMG_SHOW == "0") {
                hotPhotoLayout?.visibility = View.GONE
                hotPhotoClosedLayout?.visibility = View.VISIBLE
                hotPhotoIcon?.setImageResource(R.drawable.baby3_hot_photo_closed)
                hotPhotoLabel?.text = StringUtils.getString(R.string.baby3_hot_photo_closed)
            } else {
                hotPhotoLayout?.visibility = View.VISIBLE
                hotPhotoClosedLayout?.visibility = View.GONE
            }
            // BODY_TEMP "0" shows the sensor-off text; modes other than 0 and 3 clear the text.
            if (Baby3App.data?.BODY_TEMP == "0") {
                hotPhotoStateText?.text = StringUtils.getString(R.string.baby_setting_sens_closed)
                hotPhotoStateText?.setTextColor(
                    ColorUtils.getColor(R.color.basis_gray)
                )
            } else {
                if (camera?.babyMode != 0 && camera?.babyMode != 3) {
                    hotPhotoStateText?.text = ""
                }
            }
        }
    }

    override fun onNegative(
        dialogFragment: androidx.fragment.app.DialogFragment, dialogType: Int
    ) {
        // Only dialogType 0 saves the version; VER has to contain "/".
        dialogFragment.dismiss()
        if (dialogType == 0) {
            if (Baby3App.data == null) return
            val consts = Baby3App.data!!
            val fullVersion = consts.VER
            if (!TextUtils.isEmpty(fullVersion)) {
                // For example "20230101/123" gives targetVersion 20230101 and saves "123", since
                // 20230101 is above 20220826; a VER without "/" saves nothing.
                var targetVersion = fullVersion
                var deviceVersion = ""
                if (fullVersion.contains("/")) {
                    targetVersion = fullVersion.substringBefore("/")
                    deviceVersion = fullVersion.substring(fullVersion.indexOf("/") + 1)
                }
                try {
                    if (targetVersion.toInt() > 20220826 && !TextUtils.isEmpty(deviceVersion)) {
                        saveDeviceVersion(deviceVersion)
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun getContentView(): View {
        // Registers with EventBus only once, then builds the handler before anything that posts to
        // it.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        handler = Handler(
            Looper.getMainLooper(), messageCallback
        )

        permissions = arrayOf(
            hostActivity.getString(R.string.baby_fullscreen_scale),
            "16:9"
        )

        // The camera is taken from Baby3App here, before the views read its fields.
        camera = Baby3App.camera
        // 权限请求启动器
        if (!Settings.canDrawOverlays(getActivity())) {
            overlayPermissionLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()) { result ->
                onOverlayPermissionResult(result)
            }
        } else {
            registerFloatReceiver()
        }

        // 仅初始化一次根布局
        if (rootView == null) rootView = View.inflate(
            hostActivity, R.layout.baby3_fragment_device_unfullscreen, null
        )

        // Portrait views, then full-screen views, then camera info, since loadCameraInfo uses
        // views from both.
        bindViews()
        bindFullscreenViews()
        loadCameraInfo()

        autoReloadLayout = rootView?.findViewById(R.id.autoReload)
        autoReloadLayout?.setOnClickListener {
            ignoreClick(it)
        }
        // The video area and background image take their aspect height before the listeners are
        // set.
        AspectRatioUtils.setAspectHeight(hostActivity, contentLayout2)
        AspectRatioUtils.setAspectHeight(hostActivity, fullscreenImage)

        setActionsEnabled(true)
        setupClickListeners()
        updateVoiceIcon(false)
        return rootView!!
    }

    fun onBackPressed(): Boolean {
        // Always returns true.
        return true
    }
}
