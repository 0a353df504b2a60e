/*
 * Drives a live baby-monitor page: a TencentIOT video stream shown in a portrait or a landscape
 * layout, with recording, snapshots, talk, sound, motor and mode controls, and status cards.
 * getContentView inflates one layout and binds its views, and many fields end up as aliases of the
 * same view. It also creates a main-looper Handler, and device callbacks post numbered messages to
 * it. Status callbacks store a babyState on the camera: -1003 routes to showDeviceNotFound, 0 to
 * showNoDeviceState, and any other value to refreshDeviceState. JSON replies are merged into the
 * shared Baby2NewApp.data, which message 5 renders.
 */
package com.bridarex.baby2new.fragment

import com.app.hubert.guide.model.RelativeGuide
import com.app.hubert.guide.NewbieGuide
import androidx.activity.result.contract.ActivityResultContracts
import listener.DialogActionListener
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
import com.blankj.utilcode.util.ClickUtils as DebounceClicks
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
import app.dialog2.FirmwareUpdateDialog
import app.dialog2.AppUpdateDialog
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.activity.result.ActivityResultLauncher
import org.json.JSONObject
import org.libpag.PAGImageView
import android.graphics.Bitmap
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.PixelCopy
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import app.config.ServerConfig
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ImageUtils
import com.bridarex.baselib.base.PushManager
import com.bridarex.baselib.bean.FirmwareVersionBean
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.device.util.DeviceAccessUtils
import com.bridarex.device_share.manager.WatchTimeUtils
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import okhttp3.Call
import java.io.IOException
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.view.WindowManager
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.util.ScreenUtils
import display.DisplayModeHelper
import com.bridarex.baby2new.activity.Baby2NewSettingActivity
import com.bridarex.baby2new.bean.UpdateContentBean
import com.bridarex.baby2new.data.Baby2NewMarvellousBean
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.util.AspectRatioUtils
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.SimThumbnailUtils
import app.config.AppConstants
import android.content.Context
import com.blankj.utilcode.util.FileUtils
import com.bridarex.baby2new.data.Baby2NewData
import com.bridarex.baselib.util.FilePathUtil
import android.content.IntentFilter
import android.os.Build
import android.view.Gravity
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.bridarex.decoding.floatWindow.FloatWindowReceiver
import com.bridarex.device.util.AspectRatioLayouter
import com.bridarex.device.x5web.X5WebLauncher
import android.text.TextPaint
import android.text.style.ClickableSpan
import com.bridarex.baselib.util.ViewAnimUtils
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baby2new.activity.Baby2NewSettingSleepActivity
import com.bridarex.device.tencent.BabyTencentAISettingDialog
import com.bridarex.device.widget.popupwindow.BabyCheckConnectPopupView
import com.bridarex.device.widget.popupwindow.BabyOfflineHelpPopupView
import com.lxj.xpopup.XPopup
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.vip.manager.VipStatusHelper
import audio.AudioState
import com.bridarex.baby2new.activity.Baby2NewVirtualFenceActivity
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.DeviceSDUtils
import com.bridarex.baselib.util.DirectionCommandBuilder
import com.bridarex.baselib.util.VitalRangeCheck
import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import androidx.fragment.app.DialogFragment
import com.bridarex.baby2new.activity.Baby2NewFirmwareUpdateActivity
import com.bridarex.device.dialog.ResolutionDialog
import com.bridarex.device.dialog.ResolutionPopupHelper
import com.bridarex.device.util.playBabyAnimation
import com.bridarex.device.util.DeviceStatusUtil
import com.bridarex.happy_music.activity.HappyMusicDetailActivity
import com.bridarex.happy_music.activity.HappyMusicPlayActivity
import app.reminder.VibrateFlag
import org.greenrobot.eventbus.EventBus
import android.content.res.Configuration
import android.view.Surface
import com.bridarex.baby2new.activity.Baby2NewPlayBackActivity
import com.bridarex.baby2new.activity.Baby2NewSettingAloneActivity
import com.bridarex.baby2new.activity.Baby2NewSettingParlorActivity
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.sleep_report.activity.SleepReportActivity
import app.reminder.BabyRefreshEvent
import app.reminder.TextHolder
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.permission.PermissionHelper
import tracker.DeviceTracker

class Baby2NewDeviceFragment : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.UpdateListener, TencentMonitor.OnSurfaceRenderListener, FirmwareUpdateDialog.UpdateResultCallback {
    /**
     * After bindViews this is the same view as deviceStateSub. showNoDeviceState puts the
     * clickable offline text into it, and showSleepingView puts in the sleeping text.
     */
    private var deviceState: TextView? = null

    /**
     * Copied from camera.permissionStatus in getState. Throughout this fragment 0 unlocks the
     * settings, mode, fence and firmware actions, and any other value takes the restricted branch.
     */
    private var permissionStatus = 0 // 是否有权限控制. 1 - 有 0 - 没有

    /**
     * The tv_device_state view. showSleepingView shows it only when permissionStatus is 0 and
     * hides it for restricted accounts.
     */
    private var deviceStateSub: TextView? = null

    /**
     * Same CardView as itemMode and cardMode. The card_mode click uses it as the key for the slow
     * fast-click check.
     */
    private var modeCard: CardView? = null

    private var settingText: TextView? = null

    /**
     * 1 when the shared-permission JSON has a non-zero collect field, else 0. It is passed to the
     * album screen as "collect".
     */
    private var collectEnabled: Int = 0

    /**
     * The fmParlorLayout view. Its clicks take the same branch as musicCheck in onClick.
     */
    private var fmParlorLayout: LinearLayout? = null

    /**
     * Alias of tv_cur_music. playMusic writes the playing title into it, and hideTips puts the FM
     * hint text back.
     */
    private var currentMusic: TextView? = null

    private var babyGuardLoadView: AppCompatImageView? = null

    /**
     * Shown by showConnectSlowTips. A click opens the connection-check popup for device type 34.
     */
    private var checkReasonView: TextView? = null

    /**
     * The rl_picture card. bindClickListeners ends by giving it multiClickListener, and
     * setFullScreenLayout sets its height to 200 dp or 103 dp.
     */
    private var bannerCard: CardView? = null

    private var imageSnapshot: AppCompatImageView? = null

    private var playbackSetting: TextView? = null

    /**
     * Alias of card_picture. refreshPanelVisibility hides it in modes 1 and 2.
     */
    private  var  cardHumidity : CardView? = null

    /**
     * Plays the animation for babyType through playBabyAnimation. showLoadingState hides it and
     * updateBabyStatus shows it again.
     */
    private var babyGuardImage: PAGImageView? = null

    private var textShare: TextView? = null

    private var cardMomentGuide: CardView? = null

    private var babyGuardState: TextView? = null

    /**
     * Alias of modeDetailTv. refreshAiModeText replaces its text only when the feature list
     * changed.
     */
    private var aiFeatureText: MarqueeTextView? = null

    /**
     * Assigned in bindViews only when card_baby_guard is found. Any read before that assignment
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var babyGuardCard: CardView

    private var babyGuardTextTop: TextView? = null

    private var aiModeIcon: AppCompatImageView? = null

    /**
     * The view_space spacer beside the title. For restricted accounts its width is 20 dp or 45 dp
     * depending on SD state. Owners see it only while the SD icon shows.
     */
    private lateinit var loadingView: View

    /**
     * The last BabyType that was animated. updateBabyStatus replays the animation only when the
     * computed type differs from this one.
     */
    private var babyType: BabyType? = null

    /**
     * Alias of card_fm. refreshPanelVisibility shows it only for babyMode 1.
     */
    private lateinit var cardBottom: CardView

    /**
     * showFirmwareDialog builds a dialog only while this is null, so at most one is created per
     * fragment. releaseResources2 and enterFullScreen dismiss it.
     */
    private var firmwareDialog: FirmwareUpdateDialog? = null

    private var babyAgeDesc: String? = null

    private var aiModeTitle: TextView? = null

    /**
     * Set in onDestroyView. Once it is true, step-timer ticks are ignored, releaseResources skips
     * its snapshot and showAiSettingDialog returns.
     */
    private var isDestroyed = false   // track if Fragment has been destroyed

    /**
     * Alias of tv_wifi_offline_size. It is hidden in fullscreen and in the no-device state.
     */
    private var offlineTextView: TextView? = null

    /**
     * Built in getState: Baby2NewApp.productId when that is non-empty, else "productId/deviceName"
     * from the camera, e.g. "P1/D1". Talk start and stop and the watch-time check use it.
     */
    private var deviceId: String? = null

    /**
     * The musicCheck toggle. updateOpenState sets its color, top icon and the on/off suffix.
     */
    private var musicCheck: TextView? = null

    /**
     * Alias of ll_fullscreen_bottom, set in findFullscreenViews.
     */
    private var layoutFullscreenBottom: ConstraintLayout? = null

    /**
     * Alias of tv_title, set in bindViews. Rename events and the settings result write the new
     * name into it.
     */
    private lateinit var nameText: TextView

    /**
     * Alias of rl_fullscreen_title. In fullscreen its visibility decides which way
     * toggleControlVisibility animates.
     */
    private var fullscreenTopBar: RelativeLayout? = null

    /**
     * Alias of tv_title_full, kept in step with nameText on rename.
     */
    private var fullNameView: TextView? = null

    /**
     * bindViews points it at monitor_control and initView at ll_layout. setFullScreenLayout(true)
     * empties it and re-adds the voice, mic and light views.
     */
    private var controlLayout: LinearLayout? = null

    /**
     * tv_wifi_size. updateWifiIcon picks its signal icon, and updateWifiState hides it in
     * fullscreen.
     */
    private var wifiSize: TextView? = null

    private var scrollView: ScrollView? = null

    /**
     * Alias of rlayout_reconding, the portrait recording-time row, which is visible only while
     * isMonitoring is set.
     */
    private var layoutPortraitControl: RelativeLayout? = null

    /**
     * The FIRMWARE field from a CHECK_UPDATE or CHECK_ONLINE reply. "1" shows the update badge for
     * owners, and onResult rechecks the server content only while it is "1".
     */
    private var firmwareFlag: String? = null

    /**
     * The running startSpeak toggle. It stays active for one second after each toggle, and taps
     * that arrive meanwhile are ignored.
     */
    private var coroutineJob: Job? = null

    /**
     * Alias of fl_fm_button. When it is visible, hideTips hides it and clears the play info.
     */
    private var fmButtonLayout: RelativeLayout? = null

    /**
     * Alias of proLoadingLayout, the connection progress panel.
     */
    private lateinit var progressLayout: LinearLayout

    /**
     * Alias of rl_portrait_title, hidden in fullscreen.
     */
    private var statusLayout: RelativeLayout? = null

    private var progressView: CricleProgressBarTextView? = null

    /**
     * Alias of the bottomLayout view. In portrait mode toggleControlVisibility slides it in or
     * out.
     */
    private var bottomLayout: RelativeLayout? = null

    private var bottomBarLayout: RelativeLayout? = null

    /**
     * Counts retryConnect attempts. The first three calls reconnect and the fourth shows the
     * slow-connection tips. Message 661 sets it back to 0.
     */
    private var retryTimes = 0

    /**
     * Assigned from monitor_top in bindViews, and initView may repoint it. exitFullScreen and
     * enterFullScreen size it, and it is hidden while the state overlay shows.
     */
    private lateinit var videoContainer: ConstraintLayout

    /**
     * The landscapeControl direction pad. In fullscreen it appears only for owners or when
     * permissionControl is "0"; otherwise getState hides it.
     */
    private var controlView: ControlView? = null

    private var menuLayout: ConstraintLayout? = null

    /**
     * The tv_monitor video surface from bindViews. Streams, snapshots and recordings all target
     * it, and releaseResources detaches it.
     */
    private lateinit var monitor: TencentMonitor

    /**
     * Alias of the vertical drawer. getState tells it whether direction controls are allowed.
     */
    private var drawerLayout: VerticalDrawerControlLayout? = null

    /**
     * Portrait temperature label, written by message 8.
     */
    private var temperatureText: TextView? = null

    private var controlMenu: ControlMenuView? = null

    /**
     * Portrait label that message 8 fills with the battery value.
     */
    private var batteryText: TextView? = null

    /**
     * findFullscreenViews aliases it to the fullscreen record button. applyLiveMode picks its icon
     * from isMonitoring.
     */
    private var actionButton: AppCompatImageView? = null

    private var resetButton: AppCompatTextView? = null

    /**
     * The controlIcon view. updateSpeakIcon uses it as the talk icon in fullscreen, and
     * loadBabyData clears its drawable when the memory list is empty.
     */
    private var controlIcon: AppCompatImageView? = null

    private var fenceButton: AppCompatTextView? = null

    private var modeIcon: AppCompatImageView? = null

    /**
     * The Wi-Fi status dialog created by the first countdown tick. onFinish dismisses it but keeps
     * the reference, so later ticks do not create another.
     */
    private var loadingDialog: Dialog? = null

    // region Fields

    private var rootView: View? = null

    private var musicIcon: AppCompatImageView? = null

    /**
     * SD exception dialog that updateSdCardDialog creates for status "2" and owners. It is created
     * only while this is null.
     */
    private var formatDialog: Dialog? = null

    /**
     * Alias of card_sleep. setControlEnabled toggles only this card, and the FM card clicks also
     * use it as their fast-click key.
     */
    private lateinit var sleepCard: CardView

    /**
     * Alias of float_window, made visible in bindClickListeners.
     */
    private var floatWindowButton: AppCompatImageView? = null

    private var sdCardDialog: Dialog? = null

    private var imageFullBack: AppCompatImageView? = null

    /**
     * iv_cover. It is shown when newer firmware is found, and takeSnapshot2 sets a pressed picture
     * icon on it.
     */
    private var bgImage: AppCompatImageView? = null

    private var closeImage: AppCompatImageView? = null

    /**
     * Alias of fullRecord_layout, the fullscreen recording row, shown only while recording.
     */
    private var bottomBar: RelativeLayout? = null

    /**
     * Slideshow of memory images built by showWonderfulMoments. stopLoadingAnimation stops it and
     * drops the reference.
     */
    private var animation: AnimationDrawable? = null

    /**
     * Alias of btn_local_voice. updateVoiceIcon sets its icon in fullscreen.
     */
    private var fullscreenVoiceButton: AppCompatImageView? = null

    /**
     * Alias of tv_record_time. Message 91 widens it from 45 dp to 70 dp once the elapsed time
     * reaches 3600 s.
     */
    private var recordTime: TextView? = null

    /**
     * Number of 40 ms progress ticks since startProgress; 90 ticks take about 3.6 s.
     */
    private var progressCount = 0

    private var fullScreenButton: AppCompatImageView? = null

    private var buttonVideoScale: ButtonM? = null

    /**
     * parsePermissionLabels sets it to 1 when allowSpeak is non-zero. Any non-zero value blocks
     * both talk buttons with a toast.
     */
    private var speakEnabled = 0 // 0：开启 1:关闭

    /**
     * Alias of bt_videoRecord, the portrait record button.
     */
    private var imageVideo: ImageView? = null

    /**
     * Alias of quality_change. saveQualityLevel writes the quality label into it.
     */
    private lateinit var buttonNext: ButtonM

    /**
     * 1 when the permission JSON has a non-zero music field. It blocks the music screens and
     * pausing music.
     */
    private var shareRole: Int = 0

    /**
     * initView binds iv_speak and bindViews binds iv_light. updateSpeakIcon and the light click
     * use it, and setFullScreenLayout moves it into controlLayout.
     */
    private var captureImage: ImageView? = null

    /**
     * findFullscreenViews aliases it to fullTemperature, so in fullscreen it shows the
     * temperature.
     */
    private var statusView: TextView? = null

    private var playMode = 0

    /**
     * Alias of bt_voice, the portrait sound toggle.
     */
    private var voiceButton: ImageView? = null

    /**
     * Alias of fullHumidity. Message 8 writes the battery value into it for fullscreen.
     */
    private var batteryTextLarge: TextView? = null

    /**
     * The part of the device VER before "/", set in updateDeviceStatus. checkFirmwareUpdate,
     * onResult and exitFullScreen compare it with other version strings.
     */
    private var firmwareVersion: String? = null

    /**
     * Alias of bt_speak. updateSpeakIcon sets its icon in portrait.
     */
    private var imageMic: ImageView? = null

    /**
     * applyLiveMode writes both this flag and isFullScreen. showFullScreen and the full_screen
     * click set this one before laying out, while message 8, message 91, updateSpeakIcon,
     * updateWifiState and showFhdSwitchDialog read isFullScreen.
     */
    private var isFullscreen: Boolean = false

    /**
     * Registered in getContentView only when overlay permission is missing at that point. Its
     * result runs refreshDeviceState.
     */
    private var overlayPermissionLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Shown by showLoadingState and hidden once updateBabyStatus runs. updateOpenState swaps its
     * open or shut background.
     */
    private var fmParlorCheck: AppCompatImageView? = null

    /**
     * tv_title, also reachable as nameText and deviceNickname.
     */
    private var deviceName: TextView? = null

    private var optionItems: Array<String>? = null

    private var noticeDialog: AppUpdateDialog? = null

    /**
     * Taken from Baby2NewApp.camera in getContentView. Its babyState selects the page state, and
     * its permission and id fields feed nearly every command.
     */
    private var camera: IOTCamera? = null

    private var versionName: String? = null

    private var confirmButton: ButtonM? = null

    private var guidePopup: BasePopupView? = null

    /**
     * The autoReload layout. retryConnect shows it, and messages 661 and 8 hide it. Its click
     * listener swallows clicks so they don't reach the views beneath.
     */
    private var loadingLayout: ConstraintLayout? = null

    private var musicName: String? = null

    /**
     * Alias of iv_back. Its click finishes the activity.
     */
    private var backButton: ImageView? = null

    /**
     * Hidden once the memory slideshow starts.
     */
    private var clPreview: ConstraintLayout? = null

    /**
     * Main-looper Handler built in getContentView on handlerCallback. Callbacks post numbered
     * messages here, and releaseResources removes all pending ones.
     */
    private var handler: Handler? = null

    /**
     * Alias of iv_sleep, the turn-off button. For owners getState shows it after 500 ms, except in
     * elderly mode.
     */
    private var bottomView: AppCompatImageView? = null

    /**
     * initView binds iv_full and bindViews binds bt_picture.
     */
    private lateinit var fullscreenImage: ImageView

    /**
     * True while the connection progress overlay is up. startProgress sets it and returns early
     * when it is already set, dismissOverlay clears it, and render posts 661 only while it or
     * isWaiting is set.
     */
    private var isRecording = false

    /**
     * Alias of iv_monitor_background, the backdrop behind the progress panel. dismissOverlay hides
     * it one second later.
     */
    private lateinit var fullscreenContainer: AppCompatImageView

    /**
     * True from a retryConnect until the next 661. Settings cannot open while it is set, and
     * render posts 661 because of it.
     */
    private var isWaiting: Boolean = false

    private var sdCardState = 0

    /**
     * Alias of iv_sdcard, shown for SD states "1" and "2".
     */
    private lateinit var sdStateIcon: ImageView

    /**
     * Set by checkFirmwareUpdate when the notice could not be shown, and cleared by
     * showNoticeDialog. exitFullScreen checks it before showing the deferred notice.
     */
    private var dialogShowing: Boolean = false

    private var babyGuardText: TextView? = null

    /**
     * iv_no_picture. adjustVideoLayout sets its margins through the noPictureImg alias.
     */
    private var noPictureImage: AppCompatImageView? = null

    /**
     * Set once startAutoTimerAction sends SYSTIME and CHECK_UPDATE. From then on,
     * updateDeviceStatus no longer calls checkFirmwareVersion when FIRMWARE is not "1".
     */
    private var micEnabled = false

    private var babyGuardTitle: TextView? = null

    /**
     * fullRecord_time, the fullscreen recording clock.
     */
    private var textFullRecordTime: TextView? = null

    /**
     * True while two-way talk runs. startSpeak starts speech when this flips to true and stops it
     * when it flips back. switchMicrophone and stopStreaming stop talk and reset it.
     */
    private var isMuted: Boolean = false

    private var humidityText: TextView? = null

    /**
     * True while a local video recording runs. record() flips it, and resolution changes are
     * refused while it is set.
     */
    var isMonitoring: Boolean = false

    /**
     * Alias of rl_setting. Its clicks go to multiClickListener, which opens settings.
     */
    private var headerLayout: RelativeLayout? = null

    private val resolutionNames = intArrayOf(
        R.string.baby_monitor_resolution_3k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )

    /**
     * Path of the current recording file. record() deletes it when starting or stopping fails.
     */
    private var recordPath: String = ""

    private var resolutionIndex = 1

    /**
     * Copied from the "babyAge" argument in getState. showAiSettingDialog converts it to months,
     * and updateBabyStatus compares the new status text with it.
     */
    private var babyAge: String? = null

    /**
     * One-second step timer started by startAutoTimer. It counts currentStep up after the first
     * frame.
     */
    private val timer: TencentTimer = TencentTimer()

    /**
     * True while the bottom drawer is closed. setLightOn stores the negation of its argument and
     * the drag callback sets it from drag progress. Reset and fence ignore taps while it is true.
     */
    private var isControlVisible: Boolean = true

    /**
     * Sound flag passed to every startStream call and to the float window. showControlInfo resets
     * it to true, and setSoundEnabled forces it to true when babyVoicePermission is non-zero.
     */
    private var autoPlay = true

    private val imageUris: MutableList<String> = Collections.synchronizedList(ArrayList())

    /**
     * Ticks every 40 ms while the progress panel runs, posting message 4 with the target value.
     */
    private val progressTimer: TencentTimer = TencentTimer()

    /**
     * -1 means idle. render sets it to 0, each step-timer tick adds 1, and the tick that reaches 5
     * launches startAutoTimerAction. stopAutoTimer and resetTimers set it back to -1.
     */
    private var currentStep = -1

    private var snapshotPath: String = ""

    /**
     * AudioPlayer that bindViews binds to the drawer and FM button, with the play and pause
     * callbacks. updateDeviceStatus feeds it the FM mode and end time.
     */
    private val audioQueue: AudioPlayer = AudioPlayer()

    private var lastCommand: String = ""

    /**
     * Route number passed to changeOtaRoute. It starts at 4 and becomes 999 after a failed change.
     * The change-route link is offered only while it is at most 11.
     */
    private var connectRetryCount = 4

    /**
     * Given to audioQueue as its play event. It opens the music player through openHappyMusic,
     * after the permission, sleep and connection checks.
     */
    private val onRetryAction: () -> Unit = { openHappyMusic(this) }

    /**
     * Given to audioQueue as its finished event. It pauses the lullaby or FM track on the device.
     */
    private val onDismissAction: () -> Unit = { pauseMusic() }

    /**
     * ClickUtils multi-click listener with a trigger count of 10. onBeforeTriggerClick receives
     * each click with its running count, so the count == 1 checks act only on the first click of a
     * rapid series.
     */
    private val multiClickListener = object : DebounceClicks.OnMultiClickListener(10) {
        override fun onBeforeTriggerClick(v: View, count: Int) {
            if (v.id == R.id.rl_picture) {
                // cameraIndex is 1 when the shared account may not view memories.
                if (cameraIndex == 1) {
                    ToastUtil.showDefault(context, resources.getString(R.string.share_accout_no_permission))
                    return
                }
                // Only the first click of a series opens the album
                if (1 == count) {
                    // Before leaving, the drawer is closed and sound off is requested.
                    // setSoundEnabled still keeps sound on when babyVoicePermission is non-zero.
                    setLightOn(false)
                    setSoundEnabled(false)
                    val bundle = Bundle()
                    bundle.putString("deviceId", camera?.deviceId)
                    bundle.putInt("permissionStatus", permissionStatus)
                    bundle.putInt("collect", collectEnabled)
                    // The album gets device type 30 and this flag string, not the type 34 used by
                    // other screens here.
                    bundle.putInt("deviceType", 30)
                    bundle.putString("flag", "baby2new-tencent")
                    ActivityNavigator.start(context, BabyAlbumActivity::class.java, bundle)
                }
            } else if (v.id == R.id.rl_setting) {
                // Only owners open settings. Restricted accounts get no feedback on this path.
                if (permissionStatus != 0) {
                    return
                }
                if (context == null) {
                    return
                }
                if (1 == count) {
                    // Without device data, loadDeviceData only stops the step timer and runs
                    // showControlInfo, which also flips fullscreen. Settings open on a later click
                    // once data exists.
                    if (Baby2NewApp.data == null) {
                        loadDeviceData()
                        return
                    }
                    // Settings open only when the camera is connected and no retry is waiting.
                    if (hasBabyState()) {
                        if (!isWaiting) {
                            openSettingActivity()
                        }
                    } else {
                        ToastUtil.showDefault(context, getString(R.string.camera_connet))
                    }
                }
            }
        }

        // Nothing happens on the tenth click.
        override fun onTriggerClick(v: View) {
        }
    }

    /**
     * Shared by the landscape pad and the drawer menu through controlListener.
     */
    private val onDirectionClick: (Int) -> Unit = { sendDirectionCommand(it) }

    /**
     * Routes every Handler message to handleStatusMessage.
     */
    private val handlerCallback = Handler.Callback { handleStatusMessage(it) }

    /**
     * Runs for 5 s with 1 s ticks after startCountdown sees a weak signal. The first tick creates
     * the Wi-Fi status dialog and onFinish dismisses it.
     */
    private val countDownTimer = object : CountDownTimer(5000L, 1000L) {
        override fun onFinish() {
            loadingDialog?.dismiss()
        }

        override fun onTick(millisUntilFinished: Long) {
            if (loadingDialog == null) {
                loadingDialog = CommonDialog.showWiFiStatusDialog(requireContext(), WifiStatusDialogListener(this@Baby2NewDeviceFragment))
            }
        }
    }

    /**
     * Maps the link status onto the camera's babyState and re-renders on the main thread.
     * DISCONNECTED gives -1003, CONNECTED gives 1004 and any other status gives -1004.
     * hasBabyState is true only for 1004 here, but -1004 still goes to refreshDeviceState.
     */
    private val deviceStatusCallback = object : TencentIOT.OnDeviceStatusCallback {
        override fun status(status: Int) {
            when (status) {
                TencentIOT.DISCONNECTED -> {
                    camera?.setBabyState(-1003)
                    lifecycleScope.launch(Dispatchers.Main) { onBabyStateChanged() }
                }
                TencentIOT.CONNECTED -> {
                    camera?.setBabyState(1004)
                    // Only a fresh connection also sends the introduction commands.
                    lifecycleScope.launch(Dispatchers.Main) { onBabyStateChanged(); introduction() }
                }
                else -> {
                    camera?.setBabyState(-1004)
                    lifecycleScope.launch(Dispatchers.Main) { onBabyStateChanged() }
                }
            }
        }
    }

    /**
     * Command callback registered with TencentIOT. Its UI work is posted to handler or launched on
     * Main.
     */
    private val onCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, data: ByteArray?, length: Int) {
        }

        // A JSON reply is merged into Baby2NewApp.data and message 5 renders it. Non-JSON replies
        // are dropped.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2NewApp.updateDeviceData(requestCmd)
                handler?.sendEmptyMessage(5)
            }
        }

        // Raw device messages are checked only for the YSGN key: "1" switches the sleep view on
        // and any other value switches it off.
        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, length: Int) {
            if (data != null) {
                val content = String(data)
                if (content.contains("YSGN")) {
                    setSleepView("1" == JSONObject(content).getString("YSGN"))
                }
            }
        }

        // SEI text can match several branches, and each parses the whole string again. privete
        // sets the sleep view, state posts message 6, hum plus tmp posts message 8, and a
        // GET_MP3_PLAYINFO reply refreshes the device data. A parse error skips the remaining
        // branches.
        override fun onInfoSEI(info: String?) {
            if (!info.isNullOrEmpty()) {
                try {
                    if (info.contains("privete")) {
                        val msg = Gson().fromJson(info, DeviceMsg::class.java)
                        setSleepView(msg.privete == "1")
                    }
                    if (info.contains("state")) {
                        val msg = Gson().fromJson(info, DeviceMsg::class.java)
                        val message = Message()
                        val bundle = Bundle()
                        bundle.putString("state", msg.state)
                        bundle.putString("evt", msg.evt)
                        bundle.putString("faceinit", msg.faceinit)
                        // handleStatusMessage passes state as updateBabyStatus' action and evt as
                        // its state argument.
                        message.what = 6
                        message.data = bundle
                        handler?.sendMessage(message)
                    }
                    if (info.contains("hum") && info.contains("tmp")) {
                        val msg = Gson().fromJson(info, DeviceMsg::class.java)
                        val message = Message()
                        // Message 8 destructures the first two components of this DeviceMsg as
                        // battery and temperature.
                        message.what = 8
                        message.obj = msg
                        handler?.sendMessage(message)
                    }
                    val json = JSONObject(info)
                    if (json.has("REQUEST_CMD") && json.getString("REQUEST_CMD") == "GET_MP3_PLAYINFO") {
                        Baby2NewApp.updateDeviceData(info)
                        // Goes through message 5 like commandRequest, so rendering happens in
                        // handleStatusMessage.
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
         * getState reads the "babyAge" argument back into babyMode and babyAge.
         */
        fun newInstance(babyAge: String?): Baby2NewDeviceFragment {
            val fragment = Baby2NewDeviceFragment()
            val args = Bundle().apply {
                putString("babyAge", babyAge)
            }
            fragment.arguments = args
            return fragment
        }
        /**
         * Snapshot completion callback. Message 2 shows the saved toast, and the media database is
         * told about the file.
         */
        fun onMediaScanned(fragment: Baby2NewDeviceFragment, filePath: String, path: String?, uri: Uri?) {
            val message = Message()
            message.what = 2
            fragment.handler?.sendMessage(message)
            MediaFileDBUtils.notifyImageChanged(filePath)
        }
        /**
         * Checks run in order. The observer role toasts and stops, a sleeping device toasts
         * through isSleeping, and only a connected camera opens the player.
         */
        private fun openHappyMusic(fragment: Baby2NewDeviceFragment) {
            // 观察者权限无法操作
            if (fragment.shareRole == 1) {
                ToastUtil.showBottom2(
                    fragment.context,
                    fragment.getResources().getString(R.string.share_accout_no_permission)
                )
                return
            }
            if (fragment.isSleeping()) return
            if (fragment.hasBabyState()) {
                fragment.launchActivity(HappyMusicPlayActivity::class.java)
            } else {
                ToastUtil.showTop(
                    fragment.context,
                    fragment.getString(R.string.camera_connet)
                )
            }
        }
    }

    /**
     * Switches which widgets show for fullscreen or portrait, and keeps both fullscreen flags
     * equal. The fullscreen branch returns early, so the settings below run only for portrait.
     * Views are accessed with !!, so bindViews and findFullscreenViews must already have run.
     */
    private fun applyLiveMode(fullscreen: Boolean) {
        isFullscreen = fullscreen
        isFullScreen = fullscreen
        temperatureText!!.setVisibility(if (fullscreen) View.GONE else View.VISIBLE)
        batteryText!!.setVisibility(if (fullscreen) View.GONE else View.VISIBLE)
        statusView!!.setVisibility(if (fullscreen) View.VISIBLE else View.GONE)
        batteryTextLarge!!.setVisibility(if (fullscreen) View.VISIBLE else View.GONE)
        // Each mode has its own sound and talk icons, so both are repainted after the flag
        // changes.
        updateVoiceIcon(autoPlay)
        updateSpeakIcon(isMuted)

        if (fullscreen) {
            bottomBar!!.setVisibility(if (isMonitoring) View.VISIBLE else View.GONE)
            // In fullscreen, actionButton is the fullscreen record button.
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
            // The direction pad shows for owners, or when the share grants control ("0").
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
        // The portrait recording row shows only while a recording runs.
        layoutPortraitControl!!.setVisibility(if (isMonitoring) View.VISIBLE else View.GONE)

        // Density 0 makes getDrawableForDensity use the current configuration density.
        imageVideo!!.setImageDrawable(
            resources.getDrawableForDensity(
                if (isMonitoring) R.drawable.simcam_window_video_press else R.drawable.simcam_window_video_nonpress,
                0,
                null
            )
        )
    }

    /**
     * Alias of cl_baby_state, the overlay for offline and sleeping states. loadBabyData also shows
     * it when the memory list is empty or fails, and message 661 hides it.
     */
    private var controlLayout3: ConstraintLayout? = null

    /**
     * Target of the memory slideshow, bound in initView.
     */
    private var controlIcon2: AppCompatImageView? = null

    /**
     * initView binds it and findFullscreenViews rebinds it to qualitychange_bt. saveQualityLevel
     * writes the quality label into it.
     */
    private lateinit var actionButton2: ButtonM

    /**
     * App update notice. showNoticeDialog builds and shows one only while this is null.
     * enterFullScreen and releaseResources2 dismiss it.
     */
    private var dialogFragment: AppUpdateDialog? = null

    /**
     * Version number that checkFirmwareVersion parses from the server file name and sends with
     * CHECK_UPDATE.
     */
    private var babyAge3: String? = null

    /**
     * getContentView sets two labels here: the fullscreen scale string and "16:9", indexed by the
     * saved VideoScale value. initView may replace them from an array resource.
     */
    private var videoScaleNames: Array<String?>? = null

    /**
     * Looks the id up in rootView, and throws if called before rootView is inflated.
     */
    private fun <T : View> findViewById(id: Int): T = rootView!!.findViewById(id)

    private fun View.gone() { visibility = View.GONE }

    private fun View.visible() { visibility = View.VISIBLE }

    /**
     * Binds a set of fields to another group of view ids, registers the command callback, requests
     * device access and makes the fragment the click listener of those views.
     */
    fun initView() {
        videoContainer = findViewById(R.id.clVideoContainer)
        monitor = findViewById(R.id.monitor)
        videoScaleNames = resources.getStringArray(R.array.video_scales)
        captureImage = findViewById(R.id.iv_speak)
        controlIcon = findViewById(R.id.controlIcon)
        controlIcon?.gone()
        controlLayout = findViewById(R.id.ll_layout)
        clPreview = findViewById(R.id.clPreview)
        statusView = findViewById(R.id.tvStatus)
        controlIcon2 = findViewById(R.id.controlIcon2)
        controlLayout3 = findViewById(R.id.ll_layout3)
        actionButton2 = findViewById(R.id.actionButton2)
        actionButton = findViewById(R.id.actionButton)
        imageSnapshot = findViewById(R.id.imageSnapshot)
        dialogFragment = AppUpdateDialog()
        fullscreenImage = findViewById(R.id.iv_full)

        TencentIOT.getInstance().registerCallback(commandCallback)
        accessDevice("accessDevice")

        // Ensure we set up the monitor listener first
        monitor!!.setOnSurfaceRenderListener(this)

        // Set click listeners
        imageSnapshot?.setOnClickListener(this)
        batteryTextLarge?.setOnClickListener(this)
        fullscreenImage?.setOnClickListener(this)
        actionButton2?.setOnClickListener(this)
        imageSnapshot?.setOnClickListener(this)
        captureImage?.setOnClickListener(this)
        rootView!!.setOnClickListener(this)
        actionButton?.setOnClickListener(this)
    }

    /**
     * Stops the step timer and calls showControlInfo, which toggles between fullscreen and
     * portrait; it fetches nothing itself. Synchronized on the fragment. Every caller that finds
     * Baby2NewApp.data null lands here.
     */
    @Synchronized
    private fun loadDeviceData() {
        timer.stop()
        showControlInfo()
    }

    /**
     * Asks the OTA server for the newest version for this device type, using 30 when camera is
     * absent. When that version is higher than the device's VER, CHECK_UPDATE is sent with it and
     * the update badge is shown.
     */
    private fun checkFirmwareVersion() {
        val url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0)
        OkHttp3Utils.getInstance().post(
            url,
            UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera?.deviceType ?: 30)),
            object : BaseCallback<FirmwareVersionBean>() {
                // Network errors are ignored.
                override fun onError(call: Call, e: IOException) {
                }

                override fun onSuccess(bean: FirmwareVersionBean?) {
                    if (bean != null) {
                        if (Baby2NewApp.data != null && bean.is_success == 1) {
                            val data: String = bean.data
                            // Example: "fw.1203.zip" gives "1203", because the cut starts after
                            // the first dot.
                            if (data.contains(".zip")) {
                                // The version sits between the first dot and ".zip" of the file name
                                babyAge3 = data.substring(data.indexOf(".") + 1, data.indexOf(".zip"))
                            }
                            // Only the part after "/" counts, e.g. "A/1100" gives "1100". With
                            // "1203", both parse and 1203 > 1100, so "CHECK_UPDATE,1203" is sent.
                            var ver = Baby2NewApp.data!!.VER
                            if (ver.contains("/")) {
                                ver = ver.substringAfter("/")
                            }
                            if (!TextUtils.isEmpty(babyAge3)
                                && !TextUtils.isEmpty(ver)
                                && Integer.parseInt(babyAge3) > Integer.parseInt(ver)
                            ) {
                                sendCommand("CHECK_UPDATE,$babyAge3")
                                bgImage?.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            })
    }

    /**
     * Records that the 3K notice was handled for this device. has2KFlag checks only whether the
     * key exists.
     */
    private fun save2KFlag() {
        SPUtils.getInstance("BABY2").put("BABY2_2K_${camera?.deviceId}", true)
    }

    /**
     * Posted 200 ms after takeSnapshot2 to put the normal picture icon back on captureImage.
     */
    private fun resetPictureIcon() {
        captureImage!!.setImageResource(R.drawable.simcam_window_picture_nonpress)
    }

    /**
     * Saved per device in the BABY2 preferences. isFirmwareOutdated treats a version equal to this
     * one as not outdated.
     */
    private fun saveFirmwareVersion(version: String) {
        SPUtils.getInstance("BABY2").put("BABY2_VER_${camera?.deviceId}", version)
    }

    /**
     * No-op without a camera. The host must be an AppCompatActivity, and a detached fragment fails
     * the cast.
     */
    private fun accessDevice(str: String = "accessDevice") {
        camera?.let {
            DeviceAccessUtils.accessDevice(
                activity as AppCompatActivity,
                it.deviceId,
                it.deviceType,
                it.originalUid,
                str
            )
        }
    }

    /**
     * Addresses the device by Baby2NewApp.productId and deviceName, not by camera fields. autoStop
     * is passed through; startAutoTimerAction sends with false.
     */
    private fun sendCommand(str: String, autoStop: Boolean = true) {
        TencentIOT.getInstance().sendCmdSync(
            Baby2NewApp.productId,
            Baby2NewApp.deviceName,
            str,
            0,
            autoStop
        )
    }

    /**
     * Resets sound to on, picks the control row for the current mode, then hands over to
     * showFullScreen, which flips the mode.
     */
    private fun showControlInfo() {
        autoPlay = true

        if (isFullscreen) {
            controlLayout?.gone()
            controlLayout3?.visible()
            statusView?.gone()

        } else {
            controlLayout?.visible()
            controlLayout3?.gone()
            statusView?.gone()
        }
        showFullScreen()
    }

    private fun showFullScreen() {
        // Inverts isFullscreen: false becomes true and enters fullscreen, and true becomes false
        // and exits.
        var hasFullscreen = false
        if (!isFullscreen) {
            hasFullscreen = true
        }
        isFullscreen = hasFullscreen
        if (!hasFullscreen) {
            exitFullScreen()
        } else {
            enterFullScreen()
        }
        captureThumbnail()

        // Applied again after enter or exit, so both flags match the new value.
        applyLiveMode(isFullscreen)

        fullscreenImage.setImageResource(
            if (isFullscreen) R.drawable.ic_fullscreen_close else R.drawable.ic_fullscreen
        )

        // Stores connect_mode 0 for fullscreen and 2 for portrait.
        var intValue = 2
        if (isFullscreen) {
            intValue = 0
        }
        MMKV.defaultMMKV().encode("connect_mode", intValue)
    }

    /**
     * Checks viewing time, then always sets up and starts the stream in the finally block. For a
     * shared non-private device whose server time falls inside its watch time, the activity is
     * finished first, but the finally block still runs.
     */
    private fun connectStream() {
        try {
            // permissionSettings holds a JSON SetPermissionBean. A parse failure is caught and
            // logged, and the stream still starts.
            val settings = Gson().fromJson(permissionSettings, SetPermissionBean::class.java)
            if (settings != null && settings.isPrivate == 0) {
                val currentTime = WatchTimeUtils.getServerTime()
                if (WatchTimeUtils.isInWatchTime(currentTime, settings.watchtime)) {
                    activity?.finish()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            TencentIOT.getInstance().registerCallback(commandCallback)
            // The push notice uses the logged-in USERUID and the camera's share name.
            val uid = SpUtils.getString(activity, "USERUID")
            PushManager.pushNoticeShare(uid, camera?.deviceId, camera?.shareName)
            accessDevice()
            val info = getSaveQuality()
            val qualityLevel = info.first
            val qualityStr = info.second

            Handler(Looper.getMainLooper()).post {
                updateStatus(qualityLevel)
            }
            // Starts with the saved quality label, e.g. a saved 2 gives "standard", and with
            // autoPlay as the sound flag.
            TencentIOT.getInstance().startStream(monitor, qualityStr, 0, autoPlay)
            // loadDeviceData then stops the step timer and toggles the layout through
            // showControlInfo.
            loadDeviceData()
        }
    }

    // endregion

    // region Helpers

    private fun getSaveQuality(): Pair<Int, String> {
        // Reads baby2_save_quality (default 1) and returns it with its stream label. 0 maps to
        // "super/3k", 1 to "high" and 2 to "standard". Any other value keeps the raw number but
        // uses "high", e.g. 5 gives (5, "high").
        val quality = MMKV.defaultMMKV().decodeInt("baby2_save_quality", 1)
        val label = when (quality) {
            0 -> "super/3k"
            1 -> "high"
            2 -> "standard"
            else -> "high"
        }
        return Pair(quality, label)
    }

    /**
     * 保存并显示清晰度
     */

    private fun saveQualityLevel(quality: Int) {
        // Persists the level and shows its label in both quality buttons. qualityLabels has three
        // entries, so only 0 to 2 are valid, and switchResolution passes only those.
        MMKV.defaultMMKV().encode("baby2_save_quality", quality)
        qualityMode = quality

        buttonNext.setText(qualityLabels[quality])
        actionButton2.setText(qualityLabels[quality])
    }

    /**
     * Saves the aspect choice, shows its label and re-lays out both the backdrop and the monitor.
     * The fullscreen bottom bar and the direction pad get 10 dp margins for index 1 and 48 dp
     * otherwise.
     */
    private fun applyVideoScale(index: Int) {
        val mmkv = MMKV.defaultMMKV()
        mmkv.encode("VideoScale", index)
        videoScale!!.text = videoScaleNames!![index]
        fullscreenContainer?.let {
            AspectRatioLayouter.adjustLayout(activity, it, R.id.monitor_top, index)
        }
        monitor?.let {
            AspectRatioLayouter.adjustLayout(activity, it, R.id.monitor_top, index)
        }
        fullControlLayout?.let { view ->
            (view.layoutParams as ConstraintLayout.LayoutParams).let {
                it.marginEnd = ScreenUtils.dpToPx(activity, if (index == 1) 10F else 48F)
                view.layoutParams = it
            }
        }
        controlView?.let { view ->
            (view.layoutParams as ConstraintLayout.LayoutParams).let {
                it.marginStart = ScreenUtils.dpToPx(activity, if (index == 1) 10F else 48F)
                view.layoutParams = it
            }
        }
    }

    /**
     * Once the first frame has rendered (isConnected), saves the monitor area as a PNG thumbnail
     * for device type 34. PixelCopy fills a monitor-sized bitmap from the host window, and the
     * file is written on the main thread when the copy succeeds.
     */
    private fun captureThumbnail() {
        fun saveThumbnail(view: View) {
            // A view not yet laid out has no size, so nothing is captured.
            if (view.width <= 0 || view.height <= 0) return
            val screenshot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val activity = activity
            if (activity == null) {
                // Without an activity there is no window to copy from, so the bitmap is released.
                screenshot.recycle()
            } else {
                PixelCopy.request(
                    activity.window,
                    screenshot,
                    { copyResult ->
                        if (camera != null && copyResult == PixelCopy.SUCCESS) {
                            ImageUtils.save(screenshot, SimThumbnailUtils.getThumbnailFilePath(activity, 34, camera!!.deviceId), Bitmap.CompressFormat.PNG)
                        }
                    },
                    Handler(Looper.getMainLooper())
                )
            }
        }

        if (isConnected) {
            saveThumbnail(monitor!!)
            return
        }
    }

    /**
     * Ticks every second. Until render sets currentStep to 0 the ticks do nothing. After the first
     * frame, the fifth tick launches startAutoTimerAction: steps 1, 2, 3, 4, then 5.
     */
    private fun startAutoTimer() {
        timer.start(0L, 1000L) {
            if (isDestroyed) return@start
            if (currentStep == -1) return@start

            val newStep = currentStep + 1
            currentStep = newStep
            // The action launches only at exactly 5. Later ticks keep counting until stopAutoTimer
            // or resetTimers.
            if (newStep == 5) {
                lifecycleScope.launch(Dispatchers.Main) {
                    startAutoTimerAction()
                }
            }
        }
    }

    /**
     * Requests access again and restarts the stream at the saved quality with sound off. At step 5
     * it syncs the device clock and asks for an update. The checks for 6 and 7 read currentStep
     * again when the coroutine runs.
     */
    private suspend fun startAutoTimerAction() {
        accessDevice()

        val info = getSaveQuality()
        updateStatus(info.first)
        TencentIOT.getInstance().startStream(monitor, info.second, 0, false)

        if (currentStep == 5) {
            val currentTime = System.currentTimeMillis() / 1000
            // Seconds since the epoch in uppercase hex, e.g. 1700000000 becomes "6553F100".
            val timestamp = currentTime.toString(16).uppercase()
            sendCommand("SYSTIME,$timestamp", autoStop = false)
            micEnabled = true
            // Sends whatever version checkFirmwareVersion last stored in babyAge3.
            sendCommand("CHECK_UPDATE,$babyAge3", autoStop = false)
        }

        if (currentStep == 6) {
            loadDeviceData()
        }

        captureThumbnail()
        // Forces the fullscreen widget set, whatever the current layout is.
        applyLiveMode(true)
        if (currentStep == 7) {

            stopAutoTimer()
        }
    }

    /**
     * Stops the step timer and marks it idle, so a later render restarts counting from 0.
     */
    private fun stopAutoTimer() {
        timer.stop()
        currentStep = -1
    }

    /**
     * Finishes the host activity, then sends an ordered broadcast limited to this app's package.
     * It carries the camera text, type, sound flag, deviceId and device type.
     */
    private fun openFloatWindow() {
        activity?.finish()
        val intent = Intent()
        intent.setAction("com.bridarex.cn.aiothd.action.FLOATWINDOW")
        intent.setPackage(activity?.packageName)
        val bundle = Bundle()
        bundle.putString("IOT-CAMERA", camera.toString())
        bundle.putString("type", "tencent")
        bundle.putBoolean("isVolumeMute", autoPlay)
        bundle.putString("settings", deviceId)
        bundle.putString("deviceType", "baby2new-tencent")
        intent.putExtras(bundle)
        activity?.sendOrderedBroadcast(intent, null)
        // The receiver unregisters itself once the broadcast reaches it.
        floatReceiverRegistered = false
    }

    private fun showFloatWindow() {
        // Does nothing without overlay permission; the click path asks for it first.
        if (Settings.canDrawOverlays(activity)) {
            openFloatWindow()
        }
    }

    /**
     * 退出全屏模式
     */

    @SuppressLint("SourceLockedOrientationActivity")
    private fun exitFullScreen() {
        // Returns to portrait. It closes the drawer, locks portrait orientation and clears the
        // fullscreen window flag. It sizes the container and monitor to the screen width with a
        // 16:9 height, then applies the portrait widgets and may show a deferred firmware notice.
        setLightOn(false)

        val params = videoContainer.layoutParams
        val monitorParams = monitor.layoutParams

        val screenWidth = resources.displayMetrics.widthPixels
        // Float math, truncated by toInt below: 1080 * 9 / 16f = 607.5, which gives 607.
        val playerHeight = screenWidth * 9 / 16f

        // 竖屏 + 恢复系统UI
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // 恢复尺寸
        val vw = screenWidth
        val vh = playerHeight.toInt()

        params.width = vw
        params.height = vh
        monitorParams.width = vw
        monitorParams.height = vh

        // 重新赋值，强制刷新布局
        videoContainer.layoutParams = params
        monitor.layoutParams = monitorParams

        applyLiveMode(false)

        // The deferred notice needs checkFirmwareUpdate to have set dialogShowing, portrait mode,
        // firmwareVersion equal to babyAge4, and that version not saved as handled.
        if (dialogShowing == true && !TextUtils.isEmpty(babyAge4) && !TextUtils.isEmpty(firmwareVersion)
            && !isFullscreen && firmwareVersion == babyAge4 && isFirmwareOutdated(
                firmwareVersion!!
            )
        ) {

            // The version string travels in the third parameter of showNoticeDialog.
            showNoticeDialog(
                getString(R.string.firmware_update_discover_new_version),
                babyAge2,
                babyAge4,
                getString(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately),
                getString(R.string.splash_screen_update_vertion_dialog_negative_button_later),
                getString(
                    R.string.firmware_version_no
                )
            )
        }
    }

    /**
     * Makes the container, backdrop and monitor match their parent, captures a thumbnail and
     * applies the fullscreen widgets. It then locks landscape with the fullscreen flag, closes the
     * update dialogs and restores the saved aspect choice (default 0).
     */
    private fun enterFullScreen() {
        var layoutParams = videoContainer!!.layoutParams
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        videoContainer!!.layoutParams = layoutParams

        var layoutParams2 = fullscreenContainer!!.layoutParams
        layoutParams2.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams2.height = ViewGroup.LayoutParams.MATCH_PARENT
        fullscreenContainer!!.layoutParams = layoutParams2

        var layoutParams3 = monitor!!.getLayoutParams()
        layoutParams3.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams3.height = ViewGroup.LayoutParams.MATCH_PARENT
        monitor!!.setLayoutParams(layoutParams3)

        captureThumbnail()
        applyLiveMode(true)

        // Open dialogs are dismissed so they don't cover the fullscreen video.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        dialogFragment?.dismiss()
        firmwareDialog?.dismiss()
        applyVideoScale(MMKV.defaultMMKV().decodeInt("VideoScale", 0))
    }

    private fun updateStatus(qualityLevel: Int) {

    }

    /**
     * Toggles two-way talk on the main thread. Turning on starts speech with deviceId (or "") and
     * requests "intercom" access; turning off stops speech. The job then waits one second before
     * ending, and taps are ignored during that window.
     */
    private fun startSpeak() {
        // Ignore the tap while the previous toggle is still running
        if (coroutineJob?.isActive == true) return

        coroutineJob = lifecycleScope.launch(Dispatchers.Main) {
            isMuted = !isMuted

            if (isMuted) {
                activity?.let { context ->
                    TencentIOT.getInstance().startSpeech(context, deviceId ?: "", 0)
                }
                accessDevice("intercom")
            } else {
                TencentIOT.getInstance().stopSpeech(deviceId ?: "")
            }

            updateSpeakIcon(isMuted)
            delay(1000L)
            // Ends the job explicitly after the delay.
            this.cancel()
        }
    }

    /**
     * Single dispatcher for the fragment's click listeners, chosen by view id. It returns at once
     * when the fragment is detached.
     */
    override fun onClick(v: View) {
        if (context == null) {
            return
        }
        when (v.id) {
            R.id.full_screen -> {
                // 点击全屏
                captureImage!!.setImageResource(R.drawable.babypro_menu_unselect)
                // Fullscreen is marked before enterFullScreen, so applyLiveMode and later helpers
                // read the new mode.
                isFullscreen = true
                setLightOn(false)
                enterFullScreen()
            }
            // Both float buttons ask for overlay permission first, and open the float window only
            // once it is granted.
            R.id.full_float_window, R.id.float_window -> {
                if (!Settings.canDrawOverlays(getActivity())) {
                    this.requestOverlayPermission()
                } else {
                    showFloatWindow()
                }
            }
            // The portrait quality popup needs a connected camera and no recording, and a second
            // tap while it shows closes it. The chosen level goes to switchResolution, and the
            // popup hides after 200 ms.
            R.id.quality_change -> {
                if (!hasBabyState()) return

                if (isMonitoring) {
                    ToastUtil.showTop(
                        context, requireContext().resources.getString(R.string.live_view_record_resolution_block)
                    )
                    return
                }

                val targetActivity = getActivity()
                if (targetActivity != null && targetActivity.isFinishing) return

                if (ResolutionPopupHelper.getInstance(requireContext()).isShowing()) {
                    ResolutionPopupHelper.getInstance(requireContext()).dismiss()
                } else {
                    ResolutionPopupHelper.getInstance(requireContext())
                        .show("34", controlLayout2, videoContainer, qualityMode) { status: Int ->
                            switchResolution(status)
                        }.hideDelayed(200)
                }
            }
            // The capture type is stored before the storage request, and the permission result
            // reads it to choose between snapshot and recording.
            R.id.bt_videoRecord, R.id.btn_full_videoRecord -> {
                if (isSleeping()) {
                    return
                }
                captureType = "videoRecord"
                PermissionHelper.requestStorage(requireActivity()) { ok: Boolean -> onStoragePermissionResult(ok) }
            }

            R.id.bt_picture, R.id.btn_full_snapshot -> {
                if (isSleeping()) {
                    return
                }
                captureType = "picture"
                PermissionHelper.requestStorage(requireActivity()) { ok: Boolean -> onMediaPermissionResult(ok) }
            }
            // Needs a connected camera. Restricted accounts with music rights open the music
            // detail screen. Owners toggle music soothing: APPEASE "1" with MUSIC_APPEASING "1"
            // sends MUSIC_APPEASING,0; otherwise cry soothing is enabled with CRY_APPEASE (or "0")
            // and MUSIC_APPEASING,1 is sent.
            R.id.musicCheck, R.id.fmParlorLayout -> if (camera == null
                || !hasBabyState()
            ) {
                ToastUtil.showBottom2(context, getString(R.string.baby_offline))
                return
            } else if (permissionStatus != 0) {
                if (shareRole == 1) {
                    ToastUtil.showBottom2(
                        context, resources.getString(R.string.share_accout_no_permission)
                    )
                    return
                } else {
                    launchActivity(HappyMusicDetailActivity::class.java)
                }
            } else {
                if (!isSleeping()) {
                    val devData = Baby2NewApp.data ?: return
                    // 安抚和音乐都已开启时关闭音乐安抚，否则开启
                    if ("1" == devData.APPEASE && "1" == devData.MUSIC_APPEASING) {
                        this.sendCommand("MUSIC_APPEASING,0")
                    } else {
                        this.sendCommand(
                            "BABY_CRY_APPEASE,1," + if (!devData.CRY_APPEASE.isNullOrBlank()) devData.CRY_APPEASE else "0"
                        )
                        this.sendCommand("MUSIC_APPEASING,1")
                    }
                }
            }
            // Talk needs allowSpeak, an awake device and microphone permission. After a grant,
            // talk starts one second later.
            R.id.bt_speak -> // 开启关闭说话
                if (speakEnabled != 0) {
                    ToastUtil.showBottom2(context, getString(R.string.account_authorization))
                    return
                } else if (!isSleeping()) { // 非睡眠市使用
                    if (PermissionHelper.hasMicrophonePermission(context)) {
                        startSpeak()
                    } else {
                        PermissionHelper.requestMicrophone(requireActivity()) { ok: Boolean ->
                            onRecordPermissionResult(
                                ok
                            )
                        }
                    }
                }
            // Flips sound on a connected, awake device when sound rights allow it.
            R.id.bt_voice -> { // 开启关闭助眠权限
                if (!hasBabyState()) {
                    return
                }
                if (babyVoicePermission != 0) {
                    ToastUtil.showBottom2(context, getString(R.string.account_authorization))
                    return
                } else if (!isSleeping()) {
                    setSoundEnabled(!autoPlay)
                }
            }
            // With the drawer closed (isControlVisible true) this opens it, and with the drawer
            // open it closes it. Allowed for owners, or for shares whose permissionControl is "0",
            // on a connected camera.
            R.id.iv_light -> // 开灯-关灯监听
                if (permissionStatus != 0 && "0" != camera?.permissionControl) {
                    ToastUtil.showBottom2(context, getString(R.string.account_authorization))
                    return
                } else if (camera != null && hasBabyState()) {
                    if (Baby2NewApp.data == null) {
                        loadDeviceData()
                        return
                    } else {
                        setLightOn(isControlVisible)
                    }
                } else {
                    ToastUtil.showBottom2(context, getString(R.string.baby_offline))
                    return
                }
            R.id.iv_back -> {
                getActivity()?.finish()
            }
            // Asks to put the camera to sleep (SET_SLEEP_MODE,1).
            R.id.iv_sleep ->
                if (hasBabyState()) setDeviceState(true)

            // Asks to wake the camera (SET_SLEEP_MODE,0).
            R.id.tv_device_state01 ->
                if (hasBabyState()) setDeviceState(false)

            R.id.fullback_video -> exitFullScreen()
            // The fullscreen sound button checks sound rights only, not connection or sleep.
            R.id.btn_local_voice -> // 开启关闭助眠权限
                if (babyVoicePermission != 0) {
                    ToastUtil.showBottom2(context, getString(R.string.account_authorization))
                    return
                } else {
                    setSoundEnabled(!autoPlay)
                }
            // The fullscreen talk button follows the portrait one but hands the permission grant
            // to startSpeakDelayed.
            R.id.btn_full_speak -> // 开启关闭说话
                if (speakEnabled != 0) {
                    ToastUtil.showBottom2(context, getString(R.string.account_authorization))
                    return
                } else if (!isSleeping()) { // 非睡眠市使用
                    if (PermissionHelper.hasMicrophonePermission(context)) {
                        startSpeak()
                    } else {
                        PermissionHelper.requestMicrophone(requireActivity()) { ok: Boolean ->
                            startSpeakDelayed(
                                ok
                            )
                        }
                    }
                }
            // Fullscreen quality menu. It is refused while recording, closes when already showing,
            // and opens only while the activity is alive.
            R.id.qualitychange_bt -> {
                if (isMonitoring) {
                    ToastUtil.showTop(
                        context, requireContext().resources.getString(R.string.live_view_record_resolution_block)
                    )
                    return
                }

                val targetActivity = getActivity()
                if (targetActivity != null && targetActivity.isFinishing) return

                if (ResolutionDialog.getInstance(requireContext()).isShowing()) {
                    ResolutionDialog.getInstance(requireContext()).dismiss()
                } else if (getActivity()?.isFinishing == false && getActivity()?.isDestroyed == false) {
                    ResolutionDialog.getInstance(requireContext())
                        .setConfig(qualityMode, "34")
                        .setListener { quality: Int -> switchResolution(quality) }
                        .showResolutionMenu()
                }
            }
            // The sleep card stays disabled until setControlEnabled(true) runs again in
            // refreshDeviceState or getContentView.
            R.id.card_sleep -> {
                if (ClickUtils.isFastClickSlow(sleepCard!!, true)) return
                setControlEnabled(false)
                val data = Bundle()
                data.putString("deviceId", camera?.deviceId)
                data.putInt("deviceType", 34)
                ActivityNavigator.start(getActivity(), SleepReportActivity::class.java, data)
            }
            // FM cards are blocked by the observer role and by sleep, and fast clicks on sleepCard
            // are dropped. Only a connected camera opens the music detail screen.
            R.id.card_fm, R.id.cardFmParlor -> {
                if (shareRole == 1) {
                    ToastUtil.showBottom2(
                        context, resources.getString(R.string.share_accout_no_permission)
                    )
                    return
                }
                // 睡眠模式不能使用儿歌
                if (isSleeping()) {
                    return
                }
                if (ClickUtils.isFastClickSlow(sleepCard!!, true)) return
                if (hasBabyState()) {
                    launchActivity(HappyMusicDetailActivity::class.java)
                } else {
                    ToastUtil.showTop(context, getString(R.string.camera_connet))
                    return
                }
            }
            // Owners only. Opens the settings screen for babyMode 3, 1 or 0; other mode values do
            // nothing.
            R.id.card_mode -> {
                // 没有权限的联动人员
                if (permissionStatus != 0) {
                    ToastUtil.showBottom2(context, getString(R.string.account_authorization))
                    return
                }

                if (ClickUtils.isFastClickSlow(modeCard!!, true)) return

                if (isSleeping()) {
                    return
                }
                if (hasBabyState()) {
                    val mode = camera?.babyMode
                    if (mode != null) {
                        when (mode) {
                            3 -> { // 单房模式
                                ActivityNavigator.start(getActivity(), Baby2NewSettingAloneActivity::class.java, null)
                            }
                            1 -> { // 客厅模式
                                ActivityNavigator.start(getActivity(), Baby2NewSettingParlorActivity::class.java, null)
                            }
                            0 -> { // 睡眠模式
                                ActivityNavigator.start(getActivity(), Baby2NewSettingSleepActivity::class.java, null)
                            }
                        }
                    }
                } else {
                    ToastUtil.showTop(context, getString(R.string.camera_connet))
                }
            }
            // Motor reset works only with the drawer open and the camera awake and connected.
            R.id.btn_menu_reset -> {
                if (isControlVisible) {
                    return
                }

                // 睡眠模式不能复位
                if (isSleeping()) {
                    return
                }

                if (!hasBabyState()) {
                    ToastUtil.showBottom2(context, getString(R.string.baby_offline))
                    return
                }

                sendCommand("SET_MOTOR_RESET")

                ToastUtil.showTop(context, getString(R.string.baby_menu_reset_tips))
            }
            // With the fence off (FENCE_ACTIVITY "0"), a dialog offers to set one up; otherwise
            // SET_MOTOR_BACK is sent.
            R.id.btn_menu_fence -> {
                if (permissionStatus != 0) {
                    ToastUtil.showBottom2(context, getString(R.string.account_authorization))
                    return
                }

                if (isControlVisible) {
                    return
                }
                // 睡眠模式不能设置
                if (isSleeping()) {
                    return
                }

                if (!hasBabyState()) {
                    ToastUtil.showBottom2(context, getString(R.string.baby_offline))
                    return
                }

                if (Baby2NewApp.data == null) {
                    loadDeviceData()
                    return
                }

                if ("0" == Baby2NewApp.data!!.FENCE_ACTIVITY) { // 运动围栏-关
                    showFenceDialog()
                } else {
                    sendCommand("SET_MOTOR_BACK")

                    ToastUtil.showTop(context, getString(R.string.baby_menu_fence_tips))
                }
            }
            R.id.tv_playback_setting -> {
                // 睡眠模式不能使用回放
                if (isSleeping()) {
                    return
                }
                // For playback, SD state "1" means no card and "2" means an exception, and both
                // are toasted. Any other state opens playback.
                if (Baby2NewApp.data == null) {
                    loadDeviceData()
                } else {
                    if ("1" == Baby2NewApp.data!!.SD_STATE) {
                        ToastUtil.showBottom2(context, resources.getString(R.string.playback_no_sdcard))
                    } else if ("2" == Baby2NewApp.data!!.SD_STATE) {
                        ToastUtil.showBottom2(context, resources.getString(R.string.sd_exception))
                    } else {
                        // 关闭悬浮窗
                        dismissOverlay()

                        if (isSpeaking) {
                            startSpeak()
                        }

                        ActivityNavigator.start(context, Baby2NewPlayBackActivity::class.java, null)
                    }
                }
            }
            // Aspect menu, preselected with the saved VideoScale value. The choice goes to
            // applyVideoScale.
            R.id.videoScale -> {
                if (ResolutionDialog.getInstance(requireContext()).isShowing()) {
                    ResolutionDialog.getInstance(requireContext()).dismiss()
                }

                ResolutionDialog.getInstance(requireContext())
                    .setConfig(MMKV.defaultMMKV().decodeInt("VideoScale", 0), "")
                    .setListener { scale: Int -> applyVideoScale(scale) }
                    .showResolutionTexts(videoScaleNames!![0], videoScaleNames!![1], "")
            }
        }
    }

    /**
     * Stops the watch-time timer, releases the stream and timers, and drops both device callbacks.
     * onResume registers them again.
     */
    override fun onStop() {
        super.onStop()
        WatchTimeUtils.stopTimer()
        releaseResources()
        // 取消消息订阅
        TencentIOT.instance.unregisterCallback(commandCallback)
        Baby2NewApp.removeDeviceStatusCallback(deviceStatusCallback)
    }

    override fun onDestroyView() {
        isDestroyed = true
        // The float receiver is unregistered only if registerFloatReceiver left the flag set.
        // isDestroyed is already true by this point.
        if (floatReceiverRegistered) {
            activity?.unregisterReceiver(FloatWindowReceiver.getInstance())
            floatReceiverRegistered = false
        }
        super.onDestroyView()
    }

    /**
     * Current quality index, 0 to 2. Both resolution menus are preselected with it, and
     * saveQualityLevel updates it.
     */
    private var qualityMode = 1

    /**
     * Alias of proLoadingView, the circular progress that message 4 advances.
     */
    private lateinit var loadingView2: CricleProgressBarTextView

    /**
     * Update text from checkFirmwareUpdate with "｜" turned into line breaks. It is used as the
     * notice body.
     */
    private var babyAge2: String? = null

    /**
     * Compared with firmwareVersion before exitFullScreen shows the deferred notice.
     */
    private var babyAge4: String? = ""

    /**
     * Alias of deviceConnectState. showConnectSlowTips fills it with the slow-connection text.
     */
    private var statusText: TextView? = null

    /**
     * Indexed by quality level: 0 is 3K, 1 is 1080 and 2 is 360.
     */
    private val qualityLabels = intArrayOf(
        R.string.baby_monitor_resolution_3k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )

    /**
     * Elderly mode gets the compact layout. Otherwise the guard, sleep and picture cards show and
     * the FM card hides. babyMode 1 swaps to the FM card with a 16:9 banner, and babyMode 2 hides
     * all four cards with a 16:9 banner.
     */
    private fun refreshPanelVisibility() {
        if (DisplayModeHelper.isElderlyMode()) {
            setFullScreenLayout(true)
        } else {
            setFullScreenLayout(false)

            cardHumidity!!.visibility =  View.VISIBLE

            babyGuardCard.visibility =   View.VISIBLE

            sleepCard.visibility =  View.VISIBLE

            cardBottom.visibility =  View.GONE

            adjustVideoLayout(true)

            if(camera?.babyMode == 1){
                babyGuardCard.visibility =   View.GONE
                sleepCard.visibility =  View.GONE
                cardHumidity!!.visibility =  View.GONE
                cardBottom.visibility =  View.VISIBLE
                adjustVideoLayout(false)
            }else if(camera?.babyMode == 2){
                cardHumidity!!.visibility =  View.GONE
                babyGuardCard.visibility =   View.GONE
                sleepCard.visibility =  View.GONE
                adjustVideoLayout(false)
            }
        }
    }

    /**
     * Starts the step timer first, so it runs even when there is no network; without network the
     * page only toasts. Otherwise it shows the progress panel, loads memories, connects the stream
     * and restores sound, the talk icon and the sleep card.
     */
    private fun refreshDeviceState() {
        startAutoTimer()

        val activity = activity ?: return
        if (!ScreenUtils.isNetworkConnected(activity)) {
            ToastUtil.showBottom2(activity, activity.resources.getString(R.string.no_net))
            return
        }

        startProgress(100f)

        loadBabyData()

        connectStream()

        setSoundEnabled(autoPlay)
        updateSpeakIcon(isMuted)
        setControlEnabled(true) // 初始允许
    }

    private fun startProgress(p: Float) {
        // If progress is already running, the current panel and timer are kept.
        if (isRecording) return
        stopProgressTimer()
        progressCount = 0

        isRecording = true
        fullscreenContainer.visibility = View.VISIBLE
        progressLayout.visibility = View.VISIBLE
        loadingLayout?.visibility = View.GONE

        statusText?.visibility = View.GONE
        checkReasonView?.visibility = View.GONE
        loadingView2.setMaxNum(100F)

        // Message 4 carries the target. With 100 the bar climbs to 99 and waits for 661. With any
        // other value, slow tips replace the bar after 90 ticks, about 3.6 s.
        progressTimer.start(0,  40){
            val msg = Message()
            msg.what = 4
            msg.obj = p // 数值装在这里
            handler?.sendMessage(msg)
        }
    }

    /**
     * 刷新AI模式相关UI
     */

    private fun refreshAiModeText() {
        // Builds the mode title as "<AI label>·<mode>" and a feature list from the device
        // switches. Example for mode 0 with APPEASE "1", SLEEP_TRACKING "1", FENCE "0", BLOCK_MODE
        // "0" and BLOCK_TYPE "2": 哭声、睡眠、遮脸. Modes other than 0, 1 and 3 get icon id 0 and no mode
        // name.
        val data = Baby2NewApp.data ?: return
        val aiMode = data.curAIMode.toInt()
        val babyFrontText = StringBuilder()
        babyFrontText.append(getString(R.string.babypro2_setting_ai))
        babyFrontText.append("\u00b7")
        val babyFrontTextItem = StringBuilder()
        val aiModeIconResId: Int = when (aiMode) {
            0 -> {
                babyFrontText.append("睡眠")
                if ("1" == data.APPEASE) {
                    babyFrontTextItem.append("哭声、")
                }

                if ("1" == data.SLEEP_TRACKING) {
                    babyFrontTextItem.append("睡眠、")
                }


                if ("1" == data.FENCE) {
                    babyFrontTextItem.append("围栏、")
                }
                // With BLOCK_MODE "0", face cover is listed whenever BLOCK_TYPE is set and not
                // "0". Other block modes also need sleep tracking on.
                if (data.BLOCK_MODE == "0") {

                    if (data.BLOCK_TYPE.isNotEmpty() && data.BLOCK_TYPE != "0") {

                        babyFrontTextItem.append("遮脸、")
                    }

                } else if ("1" ==  data.SLEEP_TRACKING && data.BLOCK_TYPE.isNotEmpty() && data.BLOCK_TYPE != "0") {
                    babyFrontTextItem.append("遮脸、")
                }


                R.drawable.baby2_ic_sleep_mode
            }

            1 -> {
                babyFrontText.append("客厅")
                if ("1" ==  data.APPEASE) {
                    babyFrontTextItem.append("哭声、")
                }

                if ("1" ==  data.FENCE) {
                   babyFrontTextItem.append("围栏、")
                }
                if ("1" == data.babyAppearNotify) {
                    babyFrontTextItem.append("活动提醒、")
                }
                R.drawable.baby2_ic_parlor_mode
            }

            3 -> {
                babyFrontText.append("分房")
                if ("1" ==  data.APPEASE) {
                    babyFrontTextItem.append("哭声、")
                }
                if ("1" ==  data.SLEEP_TRACKING) {
                    babyFrontTextItem.append("睡眠、")
                }
                R.drawable.baby2_ic_alone_mode
            }

            else -> 0
        }

        // Every item ends with "、", so removing the last one drops only the trailing separator.
        if (babyFrontTextItem.contains("、")) {
            babyFrontTextItem.deleteCharAt(babyFrontTextItem.lastIndexOf("、"))
        }
        aiModeIcon?.setImageResource(aiModeIconResId)
        aiModeTitle?.text =  babyFrontText

        val newText = babyFrontTextItem.toString()
        // The text is replaced and the marquee re-armed only when the feature list changed.
        if (newText != aiFeatureText?.text?.toString()) {
            aiFeatureText?.text =  babyFrontTextItem
            enableMarquee(aiFeatureText)
        }


    }

    /**
     * 同步设备状态
     *
     */
    private fun updateDeviceStatus() {
        // Renders the shared device data after message 5, in this order: AI mode, mode text, sleep
        // view, AI setting prompt, firmware state (only for CHECK_UPDATE or CHECK_ONLINE replies),
        // SD card, Wi-Fi, FM info and music state.
        val deviceData = Baby2NewApp.data ?: return

        // Sync AI Mode
        val camera = camera
        // A GetAIMode reply or a changed mode updates camera.babyMode and posts message 9, which
        // shows the sleeping view.
        if ("GetAIMode" == deviceData.REQUEST_CMD || camera?.babyMode != deviceData.curAIMode.toInt()) {
            camera?.babyMode = deviceData.curAIMode.toInt()
            handler?.sendEmptyMessage(9)
        }
        refreshAiModeText()

        setSleepView("1" == deviceData.YSGN)


        // Every update posts message 12, which opens the AI setting dialog for owners.
        handler?.sendEmptyMessage(12)

        // Sync Firmware Update Status
        if ("CHECK_UPDATE" == deviceData.REQUEST_CMD || "CHECK_ONLINE" == deviceData.REQUEST_CMD) {
            firmwareFlag = deviceData.FIRMWARE
            // Owners with FIRMWARE "1" see the badge, and once firmwareVersion is known the server
            // update content is checked. Otherwise the badge hides and, until micEnabled is set,
            // the server version is compared instead.
            if ("1" == firmwareFlag && permissionStatus == 0) {
                bgImage?.visibility = View.VISIBLE
                if (firmwareVersion?.isNotEmpty() == true) {
                    checkFirmwareUpdate(firmwareVersion!!)
                }
            } else {
                bgImage?.visibility = View.GONE
                if (!micEnabled) {
                    checkFirmwareVersion()
                }
            }

            if (deviceData.VER.isNotEmpty()) {

               val   device = Baby2NewApp.camera
                val newVersion = deviceData.VER
                val key = "baby_firmware_version_30_${device?.deviceId}"

                // VER "100/200" sets firmwareVersion to "100" and stores "200" under
                // baby_firmware_version_30_<id>. A VER without "/" is stored whole and leaves
                // firmwareVersion unchanged.
                val versionName = if (newVersion.contains("/")) {
                    firmwareVersion =  newVersion.substringBefore("/")
                    newVersion.substringAfter("/")
                } else {
                    newVersion
                }

                SPUtils.getInstance().put(key, versionName)

                // The device-id preference holds a date string that initData clears when it is not
                // today. While it is empty, showFirmwareUpdate runs.
                if(TextUtils.isEmpty(SpUtils.getString(activity,camera?.deviceId)))
                    showFirmwareUpdate(deviceData.VER, deviceData.DEVID)
            }

        }

        // Sync SD Card State
        if ("1" == deviceData.SD_STATE || "2" == deviceData.SD_STATE) {
            sdStateIcon.visibility = View.VISIBLE
            loadingView.visibility = View.VISIBLE


            if (permissionStatus != 0) {
                loadingView.layoutParams = (loadingView.layoutParams as RelativeLayout.LayoutParams).apply {
                    width = resources.getDimensionPixelSize(R.dimen.dp_20)
                }
            } else {
                nameText.layoutParams = (nameText.layoutParams as RelativeLayout.LayoutParams).apply {
                    leftMargin = resources.getDimensionPixelSize(R.dimen.dp_20)
                }
            }
        } else {
            sdStateIcon.visibility = View.GONE
            if (permissionStatus != 0) {
                loadingView.visibility = View.VISIBLE
                loadingView.layoutParams = (loadingView.layoutParams as RelativeLayout.LayoutParams).apply {
                    width = resources.getDimensionPixelSize(R.dimen.dp_45)
                }
            } else {
                loadingView.visibility = View.GONE
            }
        }
        updateSdCardDialog(deviceData.SD_STATE)

        // Other UI updates
        updateWifiState(deviceData.WIFI_SIGNAL)
        // The FM mode and end time go to the audio player before the music state is repainted.
        audioQueue.fmMode = deviceData.FM_MODE
        audioQueue.endPlayTime = deviceData.END_PLAYTIME
        updateOpenState(deviceData.MUSIC_APPEASING, deviceData.APPEASE)
    }

    /**
     * 停止定时器并重置状态
     */
    private fun resetTimers() {

        // Stops the step timer, marks it idle and clears the retry wait.
        timer.stop()

        currentStep = -1
        isWaiting = false
    }

    /**
     * 显示固件升级弹窗
     * @param version 固件版本
     * @param deviceId 设备id
     */
    private fun showFirmwareUpdate(version: String?, deviceId: String?) {
        // When attached, requests device access with the version as the access label.
        activity?.let {
            accessDevice(version ?: "")
        }

    }

    private fun stopProgressTimer() {

        progressTimer.stop()
    }

    private var deviceId2: String? = null

    /**
     * 1 when the permission JSON has a non-zero marvellous field. Album access and memory loading
     * stop while it is set.
     */
    private var cameraIndex: Int = 0

    /**
     * Non-zero blocks the sound buttons and forces sound on in setSoundEnabled. It is also passed
     * to settings.
     */
    private var babyVoicePermission = 0 // 开启关闭助眠权限

    /**
     * Same object as onCommandCallback. Every register and unregister call uses this reference.
     */
    private val commandCallback: TencentIOT.OnCommandCallback = onCommandCallback

    // endregion

    // region Loading

    /** 加载宝宝回忆图片列表 */
    private fun loadBabyData() {
        // Fetches up to five memory entries for this device. A 500713 result sends the user to
        // login, and an empty list or a failure shows the state overlay. Otherwise the newest
        // image of each entry is decrypted and its uri added to wonderfulMomentList.
        wonderfulMomentList.clear()
        // Shares without memory rights, or a missing id, load nothing, though the list is still
        // cleared.
        if (TextUtils.isEmpty(camera?.deviceId) || cameraIndex == 1) return
        // USERUID must be stored; the !! below throws otherwise.
        val userUid = SpUtils.getString(activity, "USERUID")
        val deviceId = camera?.deviceId ?: ""
        val url = ServerConfig.getBodyFromServer(
            "event/marvellous/v2/getMarvellousInfo",
            DeviceRequestParams.signPagedQuery(deviceId, "1", "5", userUid!!),
            0
        )
        activity ?: return
        OkHttp3Utils.getInstance().getAsync(url, object : BaseCallback<Baby2NewMarvellousBean>() {
            override fun onSuccess(baby2NewMarvellousBean: Baby2NewMarvellousBean?) {
                when {
                    baby2NewMarvellousBean?.getIs_success() == 500713 ->
                        Router.jumpToLogin(mActivity, true, true)
                    baby2NewMarvellousBean?.getIs_success() == 1 -> {
                        if (baby2NewMarvellousBean.data.data.isEmpty()) {
                            controlLayout3!!.visibility = View.VISIBLE
                            controlIcon!!.setImageDrawable(null)
                            return
                        }
                        // 最多取前 5 条
                        val size = baby2NewMarvellousBean.data.data.size.coerceAtMost(5)
                        for (i in 0 until size) {
                            @Suppress("UNCHECKED_CAST")
                            val infoBeanList = (baby2NewMarvellousBean.data.data as List<Baby2NewMarvellousBean.DataBeanX.DataBean>)[i].info
                            val infoSize = infoBeanList.size
                            if (infoSize > 0) {
                                SimFileUtils.setImageDecrypt(activity, AppConstants.IMAGE_DIR, camera?.deviceId ?: "",
                                    infoBeanList[infoSize - 1].thumbnail,
                                    infoBeanList[infoSize - 1].secretName
                                ) { uri ->
                                    wonderfulMomentList.add(uri)
                                    // The slideshow starts when the callback for the last index
                                    // runs. If that entry has no info, no callback starts it.
                                    if (i == size - 1) showWonderfulMoments()
                                }
                            }
                        }
                    }
                    else -> controlLayout3!!.visibility = View.VISIBLE
                }
            }

            override fun onError(call: Call, e: IOException) {
                controlLayout3!!.visibility = View.VISIBLE
            }
        })
    }

    // endregion

    // region UI State

    private fun setFullScreenLayout(isFullScreen: Boolean) {
        // isFullScreen here means the compact elderly layout chosen by refreshPanelVisibility. The
        // header turns invisible and the guard card, second row, capture buttons and music line
        // hide. The scroll gets 100 px bottom padding and the banner grows to 200 dp, and the
        // voice, mic and light buttons move into controlLayout.
        val show = if (isFullScreen) View.GONE else View.VISIBLE
        headerLayout?.visibility = if (isFullScreen) View.INVISIBLE else View.VISIBLE
        babyGuardCard?.visibility = show
        rootView?.findViewById<LinearLayout>(R.id.secondLayout)?.visibility = show
        actionButton?.visibility = show
        imageSnapshot?.visibility = show
        imageVideo?.visibility = show
        fullscreenImage?.visibility = show
        musicCheck?.visibility = show
        rootView?.findViewById<View>(R.id.musicLine)?.visibility = show
        scrollView?.setPadding(0, 0, 0, if (isFullScreen) 100 else 0)
        val params = bannerCard?.layoutParams as ConstraintLayout.LayoutParams?
        params?.let {
            val act = activity
            if (act != null) {
                it.height = ScreenUtils.dpToPx(act, if (isFullScreen) 200f else 103f)
                bannerCard?.layoutParams = it
            }
        }
        if (isFullScreen) {
            controlLayout?.apply {
                removeAllViews()
                addView(voiceButton)
                addView(imageMic)
                addView(captureImage)
            }
            bottomView?.visibility = View.GONE
        }
    }

    /**
     * Hides the progress panel and stops its timer now, and hides the backdrop one second later.
     * It clears isRecording so startProgress can run again.
     */
    private fun dismissOverlay() {
        fullscreenContainer?.postDelayed({ hideOverlayView() }, 1000)
        isRecording = false
        progressLayout!!.visibility = View.GONE
        stopProgressTimer()
    }

    private fun hideOverlayView() {
        fullscreenContainer?.visibility = View.GONE
    }

    /**
     * Enables or disables only the sleep card. Screens opened from here disable it, and
     * refreshDeviceState enables it again.
     */
    private fun setControlEnabled(enable: Boolean) {
        sleepCard!!.apply {
            isEnabled = enable
            isClickable = enable
            isFocusable = enable
        }
    }

    /**
     * Toggles clickability of the capture, talk, sound, fullscreen and quality buttons. They start
     * disabled and become clickable on message 661 or in the sleeping view.
     */
    private fun setControlsClickable(clickable: Boolean) {
        bottomView?.isClickable = clickable
        imageVideo?.isClickable = clickable
        fullscreenImage?.isClickable = clickable
        imageMic?.isClickable = clickable
        voiceButton?.isClickable = clickable
        captureImage?.isClickable = clickable
        floatWindowButton?.isClickable = clickable
        buttonNext?.isClickable = clickable
        fullScreenButton?.isClickable = clickable
        imageSnapshot?.isClickable = clickable
        controlIcon?.isClickable = clickable
        actionButton?.isClickable = clickable
        fullscreenVoiceButton?.isClickable = clickable
        closeImage?.isClickable = clickable
        actionButton2?.isClickable = clickable
    }

    // endregion

    // region Resources

    fun releaseResources() {
        // Fully stops this page's live session. In order it stops the timers and callback, takes a
        // thumbnail while the view exists, and ends stream, recording and talk. It then resets the
        // overlay, loading views, controls and slideshow, removes all pending Handler messages
        // including the 91 clock and 4 progress, and detaches the monitor.
        resetTimers()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        if (!isDestroyed) snapShot()
        stopStreaming()
        imageUris.clear()
        dismissOverlay()
        loadingLayout!!.visibility = View.GONE
        switchMicrophone(false)
        setControlsClickable(false)
        stopLoadingAnimation()
        handler?.removeCallbacksAndMessages(null)
        activity?.let { AspectRatioUtils.setAspectHeight(it, fullscreenContainer) }
        monitor?.detach()
    }

    /** Turning the microphone off ends a talk in progress; turning it on is done by startSpeak. */
    private fun switchMicrophone(enabled: Boolean) {
        // Only turning off acts: when talk runs, it resets the icon, stops speech and clears
        // isMuted.
        if (!enabled && isMuted) { updateSpeakIcon(false); TencentIOT.getInstance().stopSpeech(deviceId ?: ""); isMuted = false }
    }

    private fun stopStreaming() {
        // A running recording is finished through record().
        if (isMonitoring) record()
        // An absent deviceId stops speech with "". isMuted is reset so a repeated stop skips this
        // block.
        if (isMuted) { updateSpeakIcon(false); TencentIOT.getInstance().stopSpeech(deviceId ?: ""); isMuted = false }
        TencentIOT.getInstance().stopStream()
    }

    private fun stopLoadingAnimation() {
        animation?.stop()
        animation = null
    }

    private fun checkFirmwareUpdate(version: String) {
        // Fetches OTA content for the device type. versionNum is cut like checkFirmwareVersion
        // ("fw.1203.zip" gives "1203"), and the content is kept in babyAge2. The notice shows only
        // outside fullscreen, when both versions exist, match, and differ from the saved handled
        // version. Otherwise dialogShowing defers it.
        activity ?: return
        OkHttp3Utils.getInstance().postAsync(
            ServerConfig.getServerPath("ota/ota/getOtaContent", 0),
            UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceType("${camera?.deviceType}")),
            object : BaseCallback<UpdateContentBean?>() {
                // Version parsed from versionNum, kept on the callback object.
                var version2: String? = null
                override fun onSuccess(updateContentBean: UpdateContentBean?) {
                    updateContentBean ?: return
                    when {
                        500713 == updateContentBean.getIs_success() ->
                            Router.jumpToLogin(mActivity, true, true)
                        1 == updateContentBean.getIs_success() -> {
                            val data = updateContentBean.data ?: return
                            if (data.versionNum.contains(".zip")) {
                                version2 = data.versionNum.substring(
                                    data.versionNum.indexOf(".") + 1,
                                    data.versionNum.indexOf(".zip")
                                )
                            }
                            if (TextUtils.isEmpty(data.content)) return
                            // The full-width bar separates lines, e.g. "a｜b" becomes two lines.
                            val content = data.content.replace("｜", "\n")
                            babyAge2 = content
                            if (isFullscreen || TextUtils.isEmpty(version) ||
                                TextUtils.isEmpty(version2) ||
                                !TextUtils.equals(version, version2) ||
                                !isFirmwareOutdated(version)
                            ) {
                                dialogShowing = true
                                return
                            }
                            val activity = activity ?: return
                            showNoticeDialog(
                                activity.getString(R.string.firmware_update_discover_new_version),
                                babyAge2,
                                version2,
                                activity.getString(R.string.firmware_download_final),
                                activity.getString(R.string.dialog_permission_cancel),
                                activity.getString(R.string.firmware_version_no)
                            )
                        }
                    }
                }
                // Network errors are ignored.
                override fun onError(call: Call, e: IOException) {}
            }
        )
    }

    /**
     * Owners only. Opens settings with request code 1, which onActivityResult reads for a rename.
     * Before leaving, the overlay is dismissed, sound is turned on and talk stops.
     */
    private fun openSettingActivity() {
        if (permissionStatus != 0) {
            if (activity == null) return
            ToastUtil.showBottom2(activity, getString(R.string.account_authorization))
            return
        }
        setControlEnabled(false)
        val bundle = Bundle()
        bundle.putString("FLAG_AROUT", "BABYCAM")
        bundle.putString("deviceName", camera?.name ?: "")
        bundle.putString("deviceId", camera?.deviceId ?: "")
        bundle.putInt("permissionStatus", permissionStatus)
        bundle.putInt("babyVoicePermission", babyVoicePermission)
        val intent = Intent()
        intent.setClass(activity, Baby2NewSettingActivity::class.java)
        intent.putExtras(bundle)
        startActivityForResult(intent, 1)

        dismissOverlay()
        TencentIOT.getInstance().setSound(true)
        switchMicrophone(false)
    }

    private fun loadThumbnailBitmap(imagePath: String, exists: Boolean) {
        if (!exists) return
        SimThumbnailUtils.getThumbnail(imagePath) { bitmap -> bitmap?.let { showSnapshotPreview(it) } }
    }

    // endregion

    private var backBtn: AppCompatImageView? = null

    private var fullscreenImg: ImageView? = null

    /**
     * Alias of tv_title. getState writes the device name into it with marquee.
     */
    private var deviceNickname: TextView? = null

    /**
     * Alias of tv_title_full, also set in getState.
     */
    private var namingTitle: TextView? = null

    /**
     * Alias of tv_setting. Owners see it after 500 ms; restricted accounts never do.
     */
    private var settingsText: TextView? = null

    private var previewImage: AppCompatImageView? = null

    private var noPictureImg: AppCompatImageView? = null

    /**
     * Alias of rl_picture. adjustVideoLayout sets its height.
     */
    private var topCardView: CardView? = null

    private var voiceBtn: AppCompatImageView? = null

    /**
     * The "babyAge" argument, which getState copies into babyAge.
     */
    private var babyMode: String? = null

    /**
     * camera.settings, a SetPermissionBean JSON. connectStream reads the watch time from it and
     * parsePermissionLabels reads the share rights.
     */
    private var permissionSettings: String? = null

    /**
     * playMusic plays history through it.
     */
    private val babyAudioPlayer = AudioPlayer()

    private var playerListLayout: RelativeLayout? = null

    private var history: String = ""

    /**
     * Switches stream quality by restarting the stream. 0 is "super/3k", shown through the notice
     * dialog until has2KFlag is set; 1 is "high" and 2 is "standard". Each path then saves the
     * level and toasts the switching text; other indexes do nothing.
     */
    private fun switchResolution(index: Int) {
        if (isMonitoring) {
            val context: Context? = activity
            if (context != null) {
                ToastUtil.showTop(
                    context,
                    context.resources.getString(R.string.live_view_record_resolution_block)
                )
                return
            }
        }
        when (index) {
            0 -> if (!has2KFlag()) {
                showFhdSwitchDialog()
            } else {
                TencentIOT.instance.stopStream()
                TencentIOT.instance.startStream(monitor, "super/3k", 0, autoPlay)
                showErrorToast(0, R.string.live_view_switching_to_fhd_please_wait)
            }

            1 -> {
                TencentIOT.instance.stopStream()
                TencentIOT.instance.startStream(monitor, "high", 0, autoPlay)
                showErrorToast(1, R.string.live_view_switching_to_hd_please_wait)
            }

            2 -> {
                TencentIOT.instance.stopStream()
                TencentIOT.instance.startStream(monitor, "standard", 0, autoPlay)
                showErrorToast(2, R.string.live_view_switching_to_sd_please_wait)
            }
        }
    }

    private fun getState() {
        // Loads ids, rights and names from the camera and sets the visibility that depends on
        // them. Restricted accounts also get their share labels parsed; owners keep the zero
        // defaults.
        var deviceId1 = Baby2NewApp.productId
        if (deviceId1.isEmpty()) {
            // String templates print null fields, so a missing camera yields "null/null". For
            // example, productId "P1" and deviceName "D1" give "P1/D1".
            deviceId1 = camera?.productId + "/" + camera?.deviceName
        }
        deviceId = deviceId1

        permissionStatus = camera?.permissionStatus ?: 0

        babyVoicePermission = camera?.babyVoicePermission ?: 0
        val cameraGuardString = camera?.name ?: getString(R.string.baby_monitor2)

        deviceNickname!!.text = cameraGuardString
        namingTitle!!.text = cameraGuardString

        permissionSettings = camera?.settings

        deviceNickname!!.isSingleLine = true
        deviceNickname!!.isSelected = true //设置跑马灯效果
        namingTitle!!.isSingleLine = true
        namingTitle!!.isSelected = true //设置跑马灯效果

        // Restricted means a share whose permissionControl is not "0". The drawer is told the
        // opposite: whether control is allowed.
        val restricted = permissionStatus != 0
                && !TextUtils.equals(
            "0",
            camera?.permissionControl
        )
        drawerLayout!!.permissionStatus = !restricted

        if (permissionStatus == 0) {
            // For owners these views appear after 500 ms; the sleep button stays hidden in elderly
            // mode.
            settingsText?.postDelayed({ settingsText?.visibility = View.VISIBLE }, 500)
            bottomView?.postDelayed({
                bottomView?.visibility =
                    if (DisplayModeHelper.isElderlyMode()) View.GONE else View.VISIBLE
            }, 500)
            loadingView?.postDelayed({ loadingView?.visibility = View.GONE }, 500)
        } else {
            settingsText!!.visibility = View.GONE
            bottomView!!.visibility = View.GONE
            loadingView!!.visibility = View.VISIBLE
            val params = loadingView!!.layoutParams as RelativeLayout.LayoutParams
            params.width = resources.getDimensionPixelSize(R.dimen.dp_45)
            loadingView!!.layoutParams = params

            // Playback shows only when the share's permissionReview is "0".
            playbackSetting!!.visibility =
                if (TextUtils.equals(
                        "0",
                        camera?.permissionReview
                    )
                ) View.VISIBLE else View.GONE
            if (!TextUtils.equals("0", camera?.permissionControl)) {
                controlView!!.visibility = View.GONE
            }
            parsePermissionLabels(permissionSettings)
        }
        // Without arguments, babyMode and babyAge keep their values.
        val bundle = arguments ?: return
        babyMode = bundle.getString("babyAge")
        babyAge = babyMode
    }

    private fun showSnapshotPreview(bitmap: Bitmap) {
        // Any failure while setting the bitmap is swallowed.
        runCatching {
            previewImage?.setImageBitmap(bitmap)
        }
    }

    private fun snapShot() {
        // When external storage is mounted, saves the current frame as the device thumbnail, using
        // type 30 when camera is absent.
        if (ScreenUtils.isExternalStorageMounted()) {
            val fragmentActivity = activity
            if (fragmentActivity != null) {
                val thumbnailFilePath = SimThumbnailUtils.getThumbnailFilePath(
                    fragmentActivity,
                    camera?.deviceType ?: 30,
                    camera?.deviceId ?: ""
                )
                TencentIOT.instance.snapShot(
                    monitor!!,
                    thumbnailFilePath
                ) { _, _ -> SimThumbnailUtils.saveThumbnail(thumbnailFilePath) }
            }
        }
    }

    private fun updateOpenState(s: String?, s1: String?) {
        // Music soothing counts as on only when both values are "1"; for example ("1", "0") shows
        // it off.
        if (s == "1" && s1 == "1") {
            musicCheck?.setTextColor(resources.getColor(R.color.personal_text_green_color, null))
            musicCheck?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                resources.getDrawableForDensity(
                    R.drawable.baby2_ic_music_open,
                    0,
                    null
                ), null, null
            )
            musicCheck?.setText(getString(R.string.cry_music_appeasing) + "·开")
            fmParlorCheck?.setBackground(
                resources.getDrawableForDensity(
                    R.drawable.set_open_icon,
                    0,
                    null
                )
            )
        } else {
            musicCheck?.setTextColor(resources.getColor(R.color.personal_text_gray_color, null))
            musicCheck?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                resources.getDrawableForDensity(
                    R.drawable.baby2_ic_music_close,
                    0,
                    null
                ), null, null
            )
            musicCheck?.setText(getString(R.string.cry_music_appeasing) + "·关")
            fmParlorCheck?.setBackground(
                resources.getDrawableForDensity(
                    R.drawable.set_shut_icon,
                    0,
                    null
                )
            )
        }
    }

    private fun setSoundEnabled(isPlay: Boolean) {
        // Restricted sound rights force sound on: babyVoicePermission 1 with isPlay false still
        // plays sound. The icon follows the requested value, not the forced one.
        val play = if (this.babyVoicePermission != 0) true else isPlay
        this.autoPlay = play
        TencentIOT.instance.setSound(play)

        updateVoiceIcon(isPlay)
    }

    //开启宝宝电台
    private fun playMusic() {
        // Refreshes online state and shows the player list. When a title exists, it shows that
        // title scrolling before playing it.
        sendCommand("CHECK_ONLINE")
        playerListLayout?.visibility = View.VISIBLE
        if (history.isNotEmpty()) {
            currentMusic?.text = resources.getString(R.string.device_playing) + history
            enableMarquee(currentMusic)
        }
        babyAudioPlayer.play(history)
    }

    /**
     * The parameter holds the permission JSON. Each non-zero field maps to 1, e.g. {"music":1}
     * gives shareRole 1. Empty input resets all four to 0.
     */
    private fun parsePermissionLabels(deviceId: String?) {
        if (!TextUtils.isEmpty(deviceId)) {
            val fromJson = Gson().fromJson(deviceId, SetPermissionBean::class.java)
            this.shareRole = if (fromJson.music != 0) 1 else 0
            this.cameraIndex = if (fromJson.marvellous != 0) 1 else 0
            this.speakEnabled = if (fromJson.allowSpeak != 0) 1 else 0
            this.collectEnabled = if (fromJson.collect != 0) 1 else 0
        } else {
            this.shareRole = 0
            this.cameraIndex = 0
            this.speakEnabled = 0
            this.collectEnabled = 0
        }
    }

    /**
     * 提示宝宝在睡觉，不能操作
     */
    private fun isSleeping(): Boolean {
        // Returns true and shows the sleeping toast whenever sleepViewState is set. Callers should
        // stop on true.
        if (sleepViewState) {
            activity?.let {
                ToastUtil.showTop(it, getString(R.string.baby_sleeping))
            }
            return true
        }
        return false
    }

    /**
     * Synchronized. Asks for online state and opens the AI mode page for the mode in device data,
     * else the camera's mode, else 0. It then requests the mode and play info; the replies arrive
     * through commandRequest.
     */
    @Synchronized
    private fun introduction() {
        sendCommand("CHECK_ONLINE")
        val data: Baby2NewData? = Baby2NewApp.data
        val curAIMode = data?.curAIMode ?: camera?.babyMode ?: 0
        sendCommand("AIModePage,$curAIMode")
        sendCommand("GetAIMode")
        sendCommand("GET_MP3_PLAYINFO")
    }

    /**
     * true gives a fixed 103 dp banner with 10 dp image margins. false gives height 0 with ratio
     * "h,16:9", so the width sets the height, and 25 dp margins.
     */
    private fun adjustVideoLayout(isFull: Boolean) {
        val layoutParams = topCardView!!.layoutParams as ConstraintLayout.LayoutParams
        val layoutParams1 = noPictureImg!!.layoutParams as ConstraintLayout.LayoutParams
        if (isFull) {
            layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
            layoutParams.height = ScreenUtils.dpToPx(context, 103f)
            layoutParams1.topMargin = ScreenUtils.dpToPx(context, 10f)
            layoutParams1.bottomMargin = ScreenUtils.dpToPx(context, 10f)
        } else {
            layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
            layoutParams.height = 0
            layoutParams.dimensionRatio = "h,16:9"
            layoutParams1.topMargin = ScreenUtils.dpToPx(context, 25f)
            layoutParams1.bottomMargin = ScreenUtils.dpToPx(context, 25f)
        }
        topCardView!!.layoutParams = layoutParams
        noPictureImg!!.layoutParams = layoutParams1
    }

    /**
     * Starts or stops a local recording and needs mounted external storage. On start it creates
     * the file and marks recording; a non-zero startRecord deletes the file and undoes, while
     * success starts the one-second clock via message 91. On stop it halts recording and clock and
     * tells the media database, deleting the file unless stopRecord returned 0.
     */
    private fun record() {
        val context: Context = activity ?: return
        if (ScreenUtils.isExternalStorageMounted()) {
            if (!this.isMonitoring) {
                this.recordPath = FilePathUtil.createVideoFilePath(context, camera?.deviceId)
                FileUtils.createOrExistsFile(recordPath)
                this.isMonitoring = true
                setRecordingState(true, "00:00")
                if (TencentIOT.instance.startRecord(this.recordPath) != 0) {
                    ToastUtil.showCenter(
                        getContext(),
                        getString(R.string.toast_record_error)
                    )
                    FileUtils.delete(this.recordPath)
                    this.isMonitoring = false
                    this.setRecordingState(false, "")
                } else {
                    val message = Message()
                    message.what = 91
                    message.arg1 = 0
                    var sent = false

                    // keep posting until the handler accepts the first timer tick
                    while (!sent) {
                        sent = handler?.sendMessage(message) ?: false
                    }
                }
            } else {
                this.isMonitoring = false
                val stopRecord = TencentIOT.instance.stopRecord()
                // Removing 91 ends the self-rescheduling clock.
                handler?.removeMessages(91)
                MediaFileDBUtils.notifyImageChanged(this.recordPath)
                if (stopRecord == 0) {
                    ToastUtil.showTop(context, context.resources.getString(R.string.toast_record_ok))
                } else {
                    FileUtils.delete(this.recordPath)
                    ToastUtil.showTop(
                        context,
                        context.resources.getString(R.string.toast_record_fail)
                    )
                }

                this.setRecordingState(false, "")
            }
        } else {
            ToastUtil.showBottom2(context, getString(R.string.tips_no_sdcard))
        }
    }

    /**
     * btn_full_videoRecord, also aliased as actionButton.
     */
    private var btnFull_videoRecord: AppCompatImageView? = null

    private var btnFullVoice: AppCompatImageView? = null

    /**
     * btn_local_voice, the fullscreen sound button.
     */
    private var ivFull_fix: AppCompatImageView? = null

    private var btn_full_snapshot: AppCompatImageView? = null

    private var baby_age: String? = ""

    /**
     * fullTemperature, aliased as statusView.
     */
    private var temperature: TextView? = null

    private var humidity: TextView? = null

    /**
     * Alias of card_mode, so card_mode clicks reach onClick.
     */
    private var itemMode: CardView? = null

    /**
     * Fullscreen bottom bar whose end margin applyVideoScale sets.
     */
    private var fullControlLayout: ConstraintLayout? = null

    private var fullTopLayout: RelativeLayout? = null

    /**
     * qualitychange_bt, aliased as actionButton2.
     */
    private var qualityChangeBt: ButtonM? = null

    /**
     * Fullscreen aspect button. applyVideoScale writes the chosen label into it.
     */
    private var videoScale: ButtonM? = null

    /**
     * Set by setSleepView from YSGN or privete. isSleeping toasts and blocks actions while it is
     * true.
     */
    private var sleepViewState = false

    /**
     * Alias of iv_device_state. The offline and sleeping states set its image and disable it.
     */
    private var deviceStateIcon: AppCompatImageView? = null

    var tvReset:AppCompatTextView? = null

    var mTvFence:AppCompatTextView? = null

    private var tvShare: TextView? = null

    private var dialogSleepGuide: BasePopupView? = null

    /**
     * fullback_video; its click leaves fullscreen.
     */
    private var btnFullBack: AppCompatImageView? = null

    /**
     * full_float_window; its click takes the float-window path.
     */
    private var btnFullScreenBack: AppCompatImageView? = null

    private val clickListener = object : DebounceClicks.OnDebouncingClickListener() {
        override fun onDebouncingClick(v: View) = onClick(v)
    }

    /**
     * Makes the fragment the click listener for the bound views. The capture controls start
     * unclickable until the first frame or the sleeping view. The drawer, pad and monitor get
     * their own listeners.
     */
    private fun bindClickListeners() {
        floatWindowButton!!.visibility = View.VISIBLE
        btnFullScreenBack!!.visibility = View.VISIBLE
        fullScreenButton!!.setOnClickListener(this)
        floatWindowButton!!.setOnClickListener(this)
        btnFullScreenBack!!.setOnClickListener(this)
        buttonNext!!.setOnClickListener(this)
        imageVideo!!.setOnClickListener(this)
        imageMic!!.setOnClickListener(this)
        voiceButton!!.setOnClickListener(this)
        monitor!!.setOnSurfaceRenderListener(this)
        fullscreenImage!!.setOnClickListener(this)
        musicCheck!!.setOnClickListener(this)
        captureImage!!.setOnClickListener(this)
        backButton!!.setOnClickListener(this)
        deviceStateIcon!!.setOnClickListener(this)
        bannerCard!!.setOnClickListener(this)
        bottomView!!.setOnClickListener(this)
        deviceStateSub!!.setOnClickListener(this)
        setControlsClickable(false)
        btnFullBack!!.setOnClickListener(this)
        btnFull_videoRecord!!.setOnClickListener(this)
        ivFull_fix!!.setOnClickListener(this)
        btnFullVoice!!.setOnClickListener(this)
        qualityChangeBt!!.setOnClickListener(this)
        videoScale!!.setOnClickListener(this)
        btn_full_snapshot!!.setOnClickListener(this)
        sleepCard!!.setOnClickListener(this)
        cardHumidity!!.setOnClickListener(this)
        fullTopLayout!!.setOnClickListener(this)
        fullControlLayout!!.setOnClickListener(this)
        controlLayout!!.isFocusable = false
        tvReset!!.setOnClickListener(this)
        mTvFence!!.setOnClickListener(this)
        playbackSetting!!.setOnClickListener(this)
        babyGuardCard!!.setOnClickListener(this)
        itemMode!!.setOnClickListener(this)
        fmParlorLayout!!.setOnClickListener(this)
        cardBottom!!.setOnClickListener(this)
        // A View keeps one click listener, so this replaces the fragment listener set on
        // bannerCard above. bannerCard clicks go to multiClickListener.
        bannerCard!!.setOnClickListener(multiClickListener)
        headerLayout!!.setOnClickListener(multiClickListener)
        setupDragCallback()
        bindControlListeners()
        // A tap on the video shows or hides the overlay controls.
        monitor!!.setOnClickListener { toggleControlVisibility() }
        tvShare?.setOnClickListener {
            X5WebLauncher.openUrl(activity)
        }
    }

    private fun observeWatchTime() {
        // Finishes the page when the watch-time check reports true.
        WatchTimeUtils.checkWatchTime(deviceId) {
            // 设备已到期时关闭页面
            if (it) {
                activity?.finish()
            }
        }
    }

    private fun setRecordingState(recording: Boolean, str: String) {
        // Disables both record buttons while recording; message 91 re-enables them at 3 s. Sets
        // the time text and row for the current mode and swaps the record icon.
        imageVideo!!.isEnabled = !recording
        btnFull_videoRecord!!.isEnabled = !recording
        if (isFullscreen) {
            textFullRecordTime!!.text = str
            bottomBar!!.visibility = if (recording) View.VISIBLE else View.GONE
        } else {
            recordTime!!.text = str
            layoutPortraitControl!!.visibility = if (recording) View.VISIBLE else View.GONE
        }
        if (isFullscreen) {
            btnFull_videoRecord!!.setImageResource(
                if (recording) R.drawable.live_view_iv_record_disable else R.drawable.live_view_iv_record_enable
            )
        } else {
            imageVideo!!.setImageResource(
                if (recording) R.drawable.simcam_window_video_press else R.drawable.simcam_window_video_nonpress
            )
        }

    }

    /**
     * True only after registerFloatReceiver ran with an activity. onDestroyView and
     * openFloatWindow reset it.
     */
    private var floatReceiverRegistered = false

    /**
     * Context.RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU). Older versions use the
     * two-argument overload, which has no export flag.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun registerFloatReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.bridarex.cn.aiothd.action.FLOATWINDOW")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity
                ?.registerReceiver(FloatWindowReceiver.getInstance(), intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity
                ?.registerReceiver(FloatWindowReceiver.getInstance(), intentFilter)
        }
        // Without an activity nothing was registered, so the flag stays false.
        floatReceiverRegistered = activity != null
    }

    private fun showErrorToast(level: Int, messageId: Int) {
        // Persists the level and updates both quality labels before toasting messageId.
        saveQualityLevel(level)
        val activity = activity
        if (activity != null) {
            ToastUtil.showTop(activity, activity.resources.getString(messageId))
        }
    }

    private fun findFullscreenViews() {
        // Finds the landscape views and aliases the shared fields to them. It runs after bindViews
        // in getContentView and overwrites statusView, batteryTextLarge, actionButton and
        // actionButton2.
        btnFullScreenBack = rootView?.findViewById(R.id.full_float_window)
        fullControlLayout = rootView?.findViewById(R.id.ll_fullscreen_bottom)
        fullTopLayout = rootView?.findViewById(R.id.rl_fullscreen_title)
        btn_full_snapshot = rootView?.findViewById(R.id.btn_full_snapshot)
        btnFull_videoRecord = rootView?.findViewById(R.id.btn_full_videoRecord)
        btnFullVoice = rootView?.findViewById(R.id.btn_full_speak)
        ivFull_fix = rootView?.findViewById(R.id.btn_local_voice)
        qualityChangeBt = rootView?.findViewById(R.id.qualitychange_bt)
        videoScale = rootView?.findViewById(R.id.videoScale)
        textFullRecordTime = rootView?.findViewById(R.id.fullRecord_time)
        bottomBar = rootView?.findViewById(R.id.fullRecord_layout)
        btnFullBack = rootView?.findViewById(R.id.fullback_video)
        controlView = rootView?.findViewById(R.id.landscapeControl)
        temperature = rootView?.findViewById(R.id.fullTemperature)
        humidity = rootView?.findViewById(R.id.fullHumidity)
        videoScale?.visibility = View.VISIBLE
        fullscreenTopBar = fullTopLayout
        layoutFullscreenBottom = fullControlLayout
        fullscreenVoiceButton = ivFull_fix
        statusView = temperature
        batteryTextLarge = humidity
        qualityChangeBt?.let { actionButton2 = it }
        actionButton = btnFull_videoRecord
    }

    private fun showGuide() {
        // Hidden fragments and finishing activities get no guide. The sleep-card page is added
        // only outside elderly mode and for babyMode 0 or 3; the memory page is always added. The
        // label and alwaysShow(false) are handed to NewbieGuide, which decides on repeat display.
        if (isHidden) return
        val series = GuidePage.newInstance().addHighLight(
            sleepCard,
            HighLight.Shape.ROUND_RECTANGLE, 35, 0,
            RelativeGuide(R.layout.baby2new_view_guide_sleep, Gravity.TOP)
        )
        val series1 = GuidePage.newInstance().addHighLight(
            cardMomentGuide,
            HighLight.Shape.ROUND_RECTANGLE, 35, 0,
            RelativeGuide(R.layout.baby2new_view_guide_moment, Gravity.TOP)
        )
        val activity = activity
        if (activity == null || activity.isFinishing)
            return
        val controller = NewbieGuide.with(activity)
        controller.setLabel("Baby2NewDeviceGuide")
        controller.alwaysShow(false)
        if (!DisplayModeHelper.isElderlyMode()) {
            // 仅在 babyMode 为 0 或 3 时添加睡眠引导
            if (null != camera && camera!!.babyMode == 0) {
                controller.addGuidePage(series)
            } else if (null != camera && camera!!.babyMode == 3){
                controller.addGuidePage(series)
            }
        }
        controller.addGuidePage(series1)
        controller.show()

    }

    private fun setSleepView(state: Boolean) {
        // Sleep on clears mp3_state and launches refreshDeviceState on the main thread. Sleep off
        // posts 661 to remove the state overlay if it is showing.
        sleepViewState = state
        if (state) {
            Baby2NewApp.data?.mp3_state = 0
            lifecycleScope.launch(Dispatchers.Main) {
                // 使用主线程进行页面修改操作
                refreshDeviceState()
            }
        } else {
            if (controlLayout3?.visibility == View.VISIBLE) {
                handler?.sendEmptyMessage(661)
            }
        }
    }

    private var babyPortraitTopLayout: RelativeLayout? = null

    private var rlPortraitTitle: RelativeLayout? = null

    // 底部布局
    private var baby2NewDeviceButtonUtil: RelativeLayout? = null

    private var rlPicture: CardView? = null

    private var cardPicture: CardView? = null

    private var rlSettingLayout: RelativeLayout? = null

    private var updateFirmwareTips: ImageView? = null

    private var ivBack: ImageView? = null

    private var full_screen: AppCompatImageView? = null

    private var float_window: AppCompatImageView? = null

    private var btnStartVideo: ImageView? = null

    private var tvRecordTime: TextView? = null

    private var btnMic: ImageView? = null

    private var btnSound: ImageView? = null

    private var volumeLayout: RelativeLayout? = null

    private var btQuality: ButtonM? = null

    private var btSavePicture: ImageView? = null

    private var ivMonitorBackground: ConstraintLayout? = null

    private var noPictureLayout: ConstraintLayout? = null

    private var ivLight: ImageView? = null

    private var playingBg: AppCompatImageView? = null

    private var clBabyState: ConstraintLayout? = null

    private var deviceStateSubImage: AppCompatImageView? = null

    private var deviceStateSub01: TextView? = null

    private var ivLightSetting: AppCompatImageView? = null

    private var rlNightNurse: CardView? = null

    private var rlChildBenefit: CardView? = null

    // FM
    private var fmLayout: CardView? = null

    private var ivSdcard: ImageView? = null

    // 设置
    private var ivSetting: TextView? = null

    private var ivSpace: View? = null

    private var ivMenu: LinearLayout? = null

    private var deviceMenuScroll: ScrollView? = null

    private var proLoadingLayout: LinearLayout? = null

    private var proLoadingView: CricleProgressBarTextView? = null

    private var slMenu: VerticalDrawerControlLayout? = null

    private var sdCardMenu: ControlMenuView? = null

    private var btnMenuReset: AppCompatTextView? = null

    private var btnMenuFence: AppCompatTextView? = null

    // 标题
    private var titleText: TextView? = null

    private var ivPlaybackSetting: TextView? = null

    private var tvCurMusic: TextView? = null

    private var modeTitleTv: TextView? = null

    private var modeDetailTv: MarqueeTextView? = null

    private var cardMode: CardView? = null

    private var wifiOfflineSize: TextView? = null

    private var unFullTemperature: TextView? = null

    private var unFullHumidity: TextView? = null

    private var rlUsingTutorial: TextView? = null

    private var deviceConnectState: TextView? = null

    private var rlFmButton: RelativeLayout? = null

    private var btnFmParlor: CardView? = null

    private var btnFmParlorLayout: LinearLayout? = null

    private var isDragTipShowing = false

    // 是否全屏
    private var isFullScreen = false

    private var savedText: String = ""

    private val controlPlayEvent: () -> Unit = onRetryAction

    private val controlPlayFinished: () -> Unit = onDismissAction

    private val controlListener: (Int) -> Unit = onDirectionClick

    /**
     * Drag progress 0 means closed: isControlVisible becomes true and the rounded background
     * returns. Any other value means open, with a white background. Drags are ignored in
     * fullscreen.
     */
    private fun setupDragCallback() {
        slMenu!!.setOnDragCallback(object : VerticalDrawerControlLayout.DragCallback {
            override fun onProgress(progress: Float) {
                if (isFullscreen) return
                val act = activity ?: return
                if (progress == 0f) {
                    isControlVisible = true
                    ivLight!!.setImageResource(R.drawable.babypro_menu_unselect)
                    controlLayout!!.background = act.resources.getDrawableForDensity(R.drawable.shape_ractangle_bottom_witer_rad15, 0, null)
                } else {
                    isControlVisible = false
                    ivLight!!.setImageResource(R.drawable.babypro_menu_select)

                    controlLayout!!.setBackgroundColor(act.resources.getColor(R.color.white, null))
                }
            }
        })
    }

    private fun enableMarquee(textView: TextView?) {
        textView?.ellipsize = TextUtils.TruncateAt.MARQUEE // 设置跑马灯模式
        textView?.isSingleLine = true                       // 单行显示必须开启
        textView?.isSelected = true                         // 触发跑马灯必须 selected = true
        textView?.isFocusable = true                        // 某些情况下需要可聚焦
        textView?.isFocusableInTouchMode = true             // 触摸模式下需要可聚焦
    }

    private fun bindControlListeners() {
        // The landscape pad and the drawer menu share one direction callback.
        controlView?.setOnControlListener(controlListener)
        sdCardMenu?.setOnControlListener(controlListener)
    }

    private fun updateWifiIcon(wifiNum: Int) {
        // A signal below 30 gets the weakest icon, 30 to 59 the middle one, and 60 or more the
        // full one; for example, 45 gives ic_wifi_state02.
        when {
            wifiNum < 30 -> wifiSize!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(R.drawable.ic_wifi_state01, 0, null), null, null, null
            )
            wifiNum < 60 -> wifiSize!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(R.drawable.ic_wifi_state02, 0, null), null, null, null
            )
            else -> wifiSize!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(R.drawable.ic_wifi_state03, 0, null), null, null, null
            )
        }
    }

    private fun bindViews() {
        // Finds the portrait views, then points the generic fields at them so the rest of the page
        // can use either name. lateinit fields are assigned only when their view exists. Ends by
        // setting up the audio player and the VIP badges.
        babyPortraitTopLayout = rootView?.findViewById(R.id.portraitTopLayout)
        rlPortraitTitle = rootView?.findViewById(R.id.rl_portrait_title)
        baby2NewDeviceButtonUtil = rootView?.findViewById(R.id.bottomLayout)
        rlPicture = rootView?.findViewById(R.id.rl_picture)
        cardPicture = rootView?.findViewById(R.id.card_picture)
        controlIcon = rootView?.findViewById(R.id.controlIcon)
        rlSettingLayout = rootView?.findViewById(R.id.rl_setting)
        deviceName = rootView?.findViewById(R.id.tv_title)
        updateFirmwareTips = rootView?.findViewById(R.id.update_firmware_tips)
        ivBack = rootView?.findViewById(R.id.iv_back)
        bgImage = rootView?.findViewById(R.id.iv_cover)
        // monitor needs rootView; the !! throws before inflation.
        monitor = rootView!!.findViewById(R.id.tv_monitor)
        full_screen = rootView?.findViewById(R.id.full_screen)
        float_window = rootView?.findViewById(R.id.float_window)
        btnStartVideo = rootView?.findViewById(R.id.bt_videoRecord)
        tvRecordTime = rootView?.findViewById(R.id.tv_record_time)
        btnMic = rootView?.findViewById(R.id.bt_speak)
        btnSound = rootView?.findViewById(R.id.bt_voice)
        volumeLayout = rootView?.findViewById(R.id.rlayout_reconding)
        btQuality = rootView?.findViewById(R.id.quality_change)
        btSavePicture = rootView?.findViewById(R.id.bt_picture)
        ivMonitorBackground = rootView?.findViewById(R.id.monitor_top)
        noPictureImage = rootView?.findViewById(R.id.iv_no_picture)
        noPictureLayout = rootView?.findViewById(R.id.noPictureLayout)
        ivLight = rootView?.findViewById(R.id.iv_light)
        playingBg = rootView?.findViewById(R.id.iv_monitor_background)
        clBabyState = rootView?.findViewById(R.id.cl_baby_state)
        deviceStateSubImage = rootView?.findViewById(R.id.iv_device_state)
        deviceStateSub = rootView?.findViewById(R.id.tv_device_state)
        deviceStateSub01 = rootView?.findViewById(R.id.tv_device_state01)
        ivLightSetting = rootView?.findViewById(R.id.iv_sleep)
        rlNightNurse = rootView?.findViewById(R.id.card_sleep)
        rlChildBenefit = rootView?.findViewById(R.id.card_baby_guard)
        fmLayout = rootView?.findViewById(R.id.card_fm)
        ivSdcard = rootView?.findViewById(R.id.iv_sdcard)
        ivSetting = rootView?.findViewById(R.id.tv_setting)
        ivSpace = rootView?.findViewById(R.id.view_space)
        ivMenu = rootView?.findViewById(R.id.monitor_control)
        deviceMenuScroll = rootView?.findViewById(R.id.scrollView)
        proLoadingLayout = rootView?.findViewById(R.id.proLoadingLayout)
        proLoadingView = rootView?.findViewById(R.id.proLoadingView)
        slMenu = rootView?.findViewById(R.id.vertical_drawer_control_layout)
        sdCardMenu = rootView?.findViewById(R.id.controlMenuView)
        btnMenuReset = rootView?.findViewById(R.id.btn_menu_reset)
        btnMenuFence = rootView?.findViewById(R.id.btn_menu_fence)

        titleText = rootView?.findViewById(R.id.tv_title_full)
        ivPlaybackSetting = rootView?.findViewById(R.id.tv_playback_setting)

        tvCurMusic = rootView?.findViewById(R.id.tv_cur_music)
        musicCheck = rootView?.findViewById(R.id.musicCheck)

        modeTitleTv = rootView?.findViewById(R.id.modeTitleTv)
        modeDetailTv = rootView?.findViewById(R.id.modeDetailTv)
        modeIcon = rootView?.findViewById(R.id.modeIcon)
        cardMode = rootView?.findViewById(R.id.card_mode)
        wifiOfflineSize = rootView?.findViewById(R.id.tv_wifi_offline_size)
        wifiSize = rootView?.findViewById(R.id.tv_wifi_size)
        unFullTemperature = rootView?.findViewById(R.id.unFullTemperature)
        unFullHumidity = rootView?.findViewById(R.id.unFullHumidity)

        babyGuardState = rootView?.findViewById(R.id.baby_guard_state)
        babyGuardTitle = rootView?.findViewById(R.id.baby_guard_title)

        babyGuardImage = rootView?.findViewById(R.id.babyGuardImage)
        babyGuardLoadView = rootView?.findViewById(R.id.babyGuardLoadView)
        babyGuardText = rootView?.findViewById(R.id.babyGuardText)
        babyGuardTextTop = rootView?.findViewById(R.id.babyGuardTextTop)
        rlUsingTutorial = rootView?.findViewById(R.id.usingTutorial)
        deviceConnectState = rootView?.findViewById(R.id.deviceConnectState)
        checkReasonView = rootView?.findViewById(R.id.checkReasonView)
        rlFmButton = rootView?.findViewById(R.id.fl_fm_button)

        btnFmParlor = rootView?.findViewById(R.id.cardFmParlor)
        btnFmParlorLayout = rootView?.findViewById(R.id.fmParlorLayout)
        fmParlorCheck = rootView?.findViewById(R.id.fmParlorCheck)
        // The same views under the names the rest of the live view uses.
        deviceNickname = deviceName
        deviceName?.let { nameText = it }
        namingTitle = titleText
        fullNameView = titleText
        statusLayout = rlPortraitTitle
        bottomLayout = baby2NewDeviceButtonUtil
        bannerCard = rlPicture
        topCardView = rlPicture
        headerLayout = rlSettingLayout
        backButton = ivBack
        fullScreenButton = full_screen
        floatWindowButton = float_window
        imageVideo = btnStartVideo
        recordTime = tvRecordTime
        imageMic = btnMic
        voiceButton = btnSound
        layoutPortraitControl = volumeLayout
        btQuality?.let { buttonNext = it }
        btSavePicture?.let { fullscreenImage = it }
        ivMonitorBackground?.let { videoContainer = it }
        noPictureImg = noPictureImage
        captureImage = ivLight
        playingBg?.let { fullscreenContainer = it }
        deviceStateIcon = deviceStateSubImage
        deviceState = deviceStateSub
        bottomView = ivLightSetting
        rlNightNurse?.let { sleepCard = it }
        rlChildBenefit?.let { babyGuardCard = it }
        fmLayout?.let { cardBottom = it }
        ivSdcard?.let { sdStateIcon = it }
        settingsText = ivSetting
        ivSpace?.let { loadingView = it }
        scrollView = deviceMenuScroll
        proLoadingLayout?.let { progressLayout = it }
        proLoadingView?.let { loadingView2 = it }
        drawerLayout = slMenu
        tvReset = btnMenuReset
        mTvFence = btnMenuFence
        playbackSetting = ivPlaybackSetting
        currentMusic = tvCurMusic
        aiModeTitle = modeTitleTv
        aiFeatureText = modeDetailTv
        aiModeIcon = modeIcon
        itemMode = cardMode
        modeCard = cardMode
        offlineTextView = wifiOfflineSize
        temperatureText = unFullTemperature
        batteryText = unFullHumidity
        fmButtonLayout = rlFmButton
        fmParlorLayout = btnFmParlorLayout
        controlLayout = ivMenu
        cardHumidity = cardPicture
        controlLayout3 = clBabyState
        statusText = deviceConnectState

        audioQueue.init(getActivity(), slMenu, rlFmButton, controlPlayEvent, controlPlayFinished)


        updateVipStatus()
    }

    /**
     * A WIFI_SIGNAL such as "a_25%" keeps the part after the first "_", strips "%" and parses 25.
     * Values below 30 start the weak-signal countdown. A non-numeric value throws, and message 5's
     * try/catch absorbs it.
     */
    private fun updateWifiState(wifiState: String) {
        // 1.解析wifi信息
        var wifiState = wifiState
        if (wifiState.contains("_")) {
            val stateList = wifiState.split("_")
            wifiState = stateList[1]
        }

        // 非全屏
        if (!isFullScreen) {
            // wifiSize shows in portrait and becomes invisible, keeping its space, in fullscreen.
            wifiSize!!.visibility = View.VISIBLE
        } else {
            wifiSize!!.visibility = View.INVISIBLE
        }

        // 2.开始更新数据
        if (wifiState.isNotEmpty()) {
            var wifiWithoutPercent: String
            if (wifiState.contains("_")) {
                wifiWithoutPercent = wifiState.substringAfter("_")
            } else {
                wifiWithoutPercent = wifiState
            }
            val wifiNum = wifiWithoutPercent.replace("%", "").toInt()
            startCountdown(wifiNum)
            updateWifiIcon(wifiNum)
        }
    }

    /**
     * Both buttons switch to 3K, but only confirm saves the flag, so after cancel the notice
     * appears again on the next 3K choice. In fullscreen the dialog is half the screen width and
     * immersive.
     */
    private fun showFhdSwitchDialog() {
        val act = activity ?: return

        val content = resources.getString(R.string.baby_3k_content)
        val cancelText = resources.getString(R.string.baby_2k_not_reminder)
        val confirmText = resources.getString(R.string.confirm)
        val confirmColor = resources.getColor(R.color.app_color, null)

        val dialog = CommonDialog.getOrCreate(act).apply {
            setContentWithGravity(
                content,
                act.resources.getColor(R.color.black, null),
                Gravity.START
            )

            setCancelTextAndColor(
                cancelText,
                act.resources.getColor(R.color.basis_gray, null)
            )

            setConfirmTextAndColor(
                confirmText,
                confirmColor
            )

            // 横屏处理
            if (isFullScreen) {
                setDialogWidth((ScreenUtils.getScreenWidth(act) * 0.5).toInt())
                setImmersive(true)
            }
            setDialogGravity(Gravity.CENTER)

            setListener(object : DialogActionListener {
                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    save2KFlag()

                    TencentIOT.getInstance().apply {
                        stopStream()
                        startStream(monitor, "super/3k", 0, autoPlay)
                    }

                    showErrorToast(0, R.string.live_view_switching_to_fhd_please_wait)
                }

                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()

                    TencentIOT.getInstance().apply {
                        stopStream()
                        startStream(monitor, "super/3k", 0, autoPlay)
                    }

                    showErrorToast(0, R.string.live_view_switching_to_fhd_please_wait)
                }
            })
        }

        dialog.show()
    }

    private var pendingText: String? = null

    /**
     * "picture" or "videoRecord", set before the storage request and read when the result arrives.
     */
    var captureType: String? = ""

    // Click handler that consumes the click without doing anything
    private fun consumeClick(view: View) {}

    private fun showAiSettingDialog() {
        // Owners only, and not after destroy. The dialog gets the baby age in months, and its
        // action opens sleep-mode settings.
        if (permissionStatus != 0) {
            return
        }
        if (isDestroyed) {
            return
        }
        BabyTencentAISettingDialog.show(
            getParentFragmentManager(),
            ScreenUtils.getAgeInMonths(babyAge),
            camera?.deviceId
        ) {
            ActivityNavigator.start(
                getActivity(),
                Baby2NewSettingSleepActivity::class.java,
                null
            )
        }
    }

    private fun updateVipStatus() {
        // Badges show only for device types listed in ServerConfig.deviceTypes. The VIP query by
        // originalUid then picks vip_1 or vip_0 for both.
        val vipStatusView: AppCompatImageView? = rootView?.findViewById(R.id.vipStatusView)
        val vipStatusViewParlor: AppCompatImageView? =
            rootView?.findViewById(R.id.vipStatusViewParlor)
        if (ServerConfig.deviceTypes.contains(camera?.deviceType ?: 0)) {
            vipStatusView?.visibility = View.VISIBLE
            vipStatusViewParlor?.visibility = View.VISIBLE
            VipStatusHelper().queryVipStatus(getActivity() as AppCompatActivity, camera?.originalUid ?: "") { isVip, _, _, _ ->
                vipStatusView?.setImageResource(if (isVip) R.drawable.vip_1 else R.drawable.vip_0)
                vipStatusViewParlor?.setImageResource(if (isVip) R.drawable.vip_1 else R.drawable.vip_0)
            }
        } else {
            vipStatusView?.visibility = View.GONE
            vipStatusViewParlor?.visibility = View.GONE
        }
    }

    /** The view follows the link state stored on the camera, as onResume and onHiddenChanged read it. */
    private fun onBabyStateChanged() {
        // -1003 and 0 have their own views. All other values, including the positive states, go to
        // refreshDeviceState.
        when (camera?.babyState) {
            -1003 -> showDeviceNotFound()
            0 -> showNoDeviceState()
            else -> refreshDeviceState()
        }
    }

    private fun hasBabyState(): Boolean {
        // Only a positive state counts as connected: 1004 is true, while -1004, 0 and a missing
        // camera are false.
        return (camera?.babyState ?: 0) > 0
    }

    /**
     * 显示连接很慢的提示信息
     */
    private fun showConnectSlowTips() {
        // Replaces the progress bar with the slow-connection text and a reason link, and disables
        // the capture controls. While connectRetryCount is at most 11, a change-route link is
        // appended. After a failed change (999), the text appears without its "，".
        stopProgressTimer()
        progressLayout!!.visibility = View.VISIBLE
        loadingLayout!!.visibility = View.GONE
        statusText?.visibility = View.VISIBLE
        checkReasonView?.visibility = View.VISIBLE
        checkReasonView?.setOnClickListener {
            XPopup.Builder(activity).asCustom(
                BabyCheckConnectPopupView(requireActivity(), 34, Baby2NewApp.camera?.productId)
            ).show()
        }
        setControlsClickable(false)
        if (connectRetryCount <= 11) {
            SpanUtils.with(statusText)
                .append(resources.getString(R.string.device_connect_slow))
                .setForegroundColor(resources.getColor(R.color.white, null))
                .append(resources.getString(R.string.change_route))
                .setClickSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        reconnectDevice()
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = resources.getColor(
                            R.color.growth_tips_color,
                            null
                        )
                        ds.isUnderlineText = true
                    }
                })
                .create()
        } else {
            val tips =
                resources.getString(R.string.device_connect_slow).replace("，", "")
            SpanUtils.with(statusText)
                .append(tips)
                .setForegroundColor(resources.getColor(R.color.white, null))
                .create()
        }
    }

    private fun has2KFlag(): Boolean {
        // Only the key's presence matters, per device.
        var versionHas2K = "BABY2_2K_${camera?.deviceId}"
        return SPUtils.getInstance("BABY2").contains(versionHas2K)
    }

    private fun isFirmwareOutdated(newVersion: String): Boolean {
        // Any difference from the saved handled version counts as outdated, including when nothing
        // was saved; "1203" against "" is true.
        return !TextUtils.equals(
            newVersion,
            SPUtils.getInstance("BABY2").getString("BABY2_VER_${camera?.deviceId}")
        )
    }

    private fun showFirmwareDialog(version: String, date: String, miniFlag: Int, text: String) {
        // Creates the dialog at most once per fragment. It is non-cancelable, uses device type 30
        // and sends its results to this fragment.
        val hostActivity = activity ?: return
        if (ActivityUtils.isActivityAlive(hostActivity) && firmwareDialog == null) {
            firmwareDialog = FirmwareUpdateDialog.newInstance(version, date, miniFlag, text, 30, this)
            firmwareDialog?.setCancelable(false)
            firmwareDialog?.show(getParentFragmentManager(), "firmwareDialog")
        }
    }

    private fun launchActivity(s2FunctionActivityClass: Class<*>) {
        // Disables the sleep card, links the music module to this camera and user, then opens the
        // class with permissionStatus.
        setControlEnabled(false)
        val bundle = Bundle()
        bundle.putInt("permissionStatus", permissionStatus)
        HappyMusicApp.connectCamera(listOf(camera?.deviceId ?: ""), camera)
        HappyMusicApp.startSession(getActivity() as AppCompatActivity, camera?.originalUid)
        ActivityNavigator.start(mActivity, s2FunctionActivityClass, bundle)
    }

    private fun requestOverlayPermission() {
        // Explains the overlay permission. Confirm opens the system overlay settings through
        // overlayPermissionLauncher.
        CommonDialog
            .getOrCreate(getActivity())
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
                    overlayPermissionLauncher!!
                        .launch(
                            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                        )
                }
            })
            .show()
    }

    // 暂停正在播放的摇篮曲或电台
    private fun pauseMusic() {
        // Without data, loadDeviceData runs instead. Album "Music" sends
        // SET_LULLABY_PLAY,pause,<music>, and any other album sends
        // SET_FM_PLAY,<album>,<playId>,pause.
        if (Baby2NewApp.data == null) {
            loadDeviceData()
            return
        }
        if (shareRole == 1) {
            ToastUtil.show(activity, resources.getString(R.string.share_accout_no_permission))
            return
        }
        if (hasBabyState()) {
            val curAlbum = Baby2NewApp.data!!.CUR_ALBUM
            val curPlayId = Baby2NewApp.data!!.CUR_PLAYID
            val curMusic = Baby2NewApp.data!!.CUR_MUSIC
            sendCommand(
                if ("Music" == curAlbum) "SET_LULLABY_PLAY,pause,$curMusic"
                else "SET_FM_PLAY,$curAlbum,$curPlayId,pause"
            )
        } else {
            ToastUtil.showDefault(activity, getString(R.string.camera_connet))
        }
    }

    private fun switchToLandscape() {
        // A target of 90 lets the slow-connection tips appear after 90 progress ticks.
        dismissOverlay()
        cancelDialog()
        startProgress(90.0f)
    }

    /**
     * 切换控件显示状态
     */
    private fun toggleControlVisibility() {
        // In portrait, toggles the bottom bars based on bottomLayout's visibility. In fullscreen,
        // toggles the top bar, the bottom bar and, when control is allowed, the pad, based on the
        // top bar's visibility.
        if (!isFullscreen) {
            // 非全屏模式：切换两个主要控制视图
            if (bottomLayout!!.visibility == View.VISIBLE) {
                ViewAnimUtils.hideWithAnim(bottomLayout, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L)
                ViewAnimUtils.hideWithAnim(bottomBarLayout, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L)
            } else {
                ViewAnimUtils.showWithAnim(bottomLayout, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L)
                ViewAnimUtils.showWithAnim(bottomBarLayout, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L)
            }
        } else {
            // 全屏模式：切换全屏控制视图
            if (fullscreenTopBar!!.visibility == View.VISIBLE) {
                ViewAnimUtils.hideWithAnim(fullscreenTopBar, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L)
                ViewAnimUtils.hideWithAnim(layoutFullscreenBottom, ViewAnimUtils.Anim.RIGHT_TO_LEFT, 300L)
                ViewAnimUtils.hideWithAnim(controlView, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L)
            } else {
                ViewAnimUtils.showWithAnim(fullscreenTopBar, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L)
                ViewAnimUtils.showWithAnim(layoutFullscreenBottom, ViewAnimUtils.Anim.RIGHT_TO_LEFT, 300L)
                // 全屏模式：只有在没有分享权限限制时才显示上下左右按钮
                if (permissionStatus == 0 || TextUtils.equals("0", camera?.permissionControl)) {
                    ViewAnimUtils.showWithAnim(controlView, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L)
                }
            }
        }
    }

    // 拍照或录像前的权限结果
    private fun onStoragePermissionResult(granted: Boolean) {
        // Proceeds only when storage is granted, then runs the action stored in captureType.
        if (!granted) {
            return
        }
        if ("picture" == captureType) {
            takeSnapshot2()
        } else if ("videoRecord" == captureType) {
            record()
        }
    }

    private fun updateVoiceIcon(isMuted: Boolean) {
        // true picks the disable/nonpress icons and voiceMode 6; false picks the enable/press
        // icons and 5. Each applies to the button of the current mode.
        if (isFullscreen) {
            fullscreenVoiceButton!!.setImageResource(
                if (isMuted) R.drawable.live_view_iv_voice_disable
                else R.drawable.live_view_iv_voice_enable
            )
        } else {
            voiceButton!!.setImageResource(
                if (isMuted) R.drawable.simcam_window_voice_nonpress
                else R.drawable.simcam_window_voice_press
            )
        }
        AudioState.voiceMode = if (isMuted) 6 else 5
    }

    private fun onMediaPermissionResult(granted: Boolean) {
        // Same dispatch as onStoragePermissionResult.
        if (!granted) {
            return
        }
        if ("picture" == captureType) {
            takeSnapshot2()
        } else if ("videoRecord" == captureType) {
            record()
        }
    }

    private fun showNoDeviceState() {
        // Offline state. It hides the video and Wi-Fi text and shows the overlay with a disabled
        // offline icon. A clickable help link toggles the help popup, and any recording is ended.
        cancelDialog()
        offlineTextView!!.visibility = View.GONE
        videoContainer!!.visibility = View.INVISIBLE
        deviceStateSub!!.visibility = View.GONE
        controlLayout3!!.visibility = View.VISIBLE
        deviceStateIcon!!.setImageResource(R.drawable.device_offline)
        deviceStateIcon!!.isEnabled = false
        val activity = activity
        if (activity != null) {
            SpanUtils.with(deviceState)
                .append(activity.resources.getString(R.string.baby_device_offline_1))
                .setForegroundColor(activity.resources.getColor(R.color.white, null))
                .append(" ")
                .append(activity.resources.getString(R.string.baby_device_offline_2))
                .setForegroundColor(activity.resources.getColor(R.color.app_color, null))
                .setClickSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        if (offlinePopup?.isShow == true) {
                            offlinePopup!!.dismiss()
                        } else {
                            offlinePopup = XPopup.Builder(activity).asCustom(BabyOfflineHelpPopupView(activity)).show()
                        }
                    }
                })
                .create()
        }
        if (isMonitoring) {
            record()
        }
    }

    // 录音权限通过后延迟一秒开始对讲
    private fun onRecordPermissionResult(granted: Boolean) {
        if (!granted) {
            return
        }
        handler?.postDelayed({ startSpeak() }, 1000L)
    }

    /**
     * 展开或收起底部控制抽屉
     */
    private fun setLightOn(isOn: Boolean) {
        // true opens the drawer with a white control background; false closes it and restores the
        // rounded background. A drawer already in the requested state is left alone.
        isControlVisible = !isOn
        activity?.let {
            drawerLayout?.let { drawer ->
                if (!isOn) {
                    if (drawer.isOpen()) {
                        controlLayout!!.background = it.resources.getDrawableForDensity(
                            R.drawable.shape_ractangle_bottom_witer_rad15, 0, null
                        )
                        drawer.animateClose()
                    }
                } else {
                    if (!drawer.isOpen()) {
                        controlLayout!!.setBackgroundColor(
                            it.resources.getColor(R.color.white, null)
                        )
                        drawer.animateOpen()
                    }
                }
            }
        }
    }

    private var deviceFullAction: AppCompatImageView? = null

    /**
     * SD status dialog, created once while the card is missing or failing and dropped when the
     * status clears.
     */
    private var sdcardDialog: Dialog? = null

    private var buttonM: ButtonM? = null

    private var speakCount = 0

    private lateinit var launcher: ActivityResultLauncher<Intent?>

    var mCamera: IOTCamera? = null

    private var guideDialog: BasePopupView? = null

    /**
     * Offline help popup. The help link shows it, or dismisses it when it is showing.
     */
    private var offlinePopup: BasePopupView? = null

    private var mHandler: Handler? = null

    /**
     * Set by render on the first frame and cleared by retryConnect. captureThumbnail captures only
     * while it is true.
     */
    private var isConnected = false

    /**
     * 根据SD卡状态显示或关闭提示弹窗
     */
    private fun updateSdCardDialog(sdStatus: String?) {
        // Status "1" or "2" creates the status dialog once, and "2" also offers formatting to
        // owners by sending FORMAT_SDCARD. Any other status clears the stored SD state.
        if ("1" == sdStatus || "2" == sdStatus) {
            if (sdcardDialog == null) {
                sdcardDialog = DeviceSDUtils.createSdStatusDialog(requireContext(), "1" == sdStatus)
            }
            if ("2" == sdStatus) {
                if (null == formatDialog && permissionStatus == 0) {
                    formatDialog = DeviceSDUtils.showSdExceptionDialog(
                        activity, mCamera?.deviceId
                    ) { sendCommand("FORMAT_SDCARD") }
                }
            }
        } else {
            DeviceSDUtils.clearSdState(mCamera?.deviceId)
            // Dismissed and dropped, so a later status "1" or "2" creates a new dialog.
            if (sdcardDialog != null) { sdcardDialog!!.dismiss(); sdcardDialog = null }
        }
    }

    private fun showFenceDialog() {
        // Persistent dialog. Confirm releases the stream first. Without data it refreshes the
        // page; mode "3" refuses a fence, and other modes open the fence screen with the mode.
        if (context == null) {
            return
        }
        val fenceMessage = requireContext().resources.getString(R.string.fence_dialog_tips01)
        val fenceCancel = requireContext().resources.getString(R.string.Cancel)
        val fenceConfirm = requireContext().resources.getString(R.string.fence_dialog_tips_set)
        CommonDialog.getOrCreate(context)
            .setContentAndColor(fenceMessage, requireContext().resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(fenceCancel, requireContext().resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(fenceConfirm, requireContext().resources.getColor(R.color.app_color, null))
            .setPersistent(true)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    releaseResources()
                    dialog.dismiss()
                    if (Baby2NewApp.data == null) {
                        refreshDeviceState()
                        return
                    }
                    val data = Baby2NewApp.data!!
                    if (TextUtils.equals(data.curAIMode, "3")) {
                        ToastUtil.showBottom2(
                            context,
                            "该模式下无法设置虚拟围栏 "
                        )
                        return
                    }
                    val bundle = Bundle()
                    bundle.putString("mode", Baby2NewApp.data!!.curAIMode)
                    ActivityNavigator.openActivity(
                        context, Baby2NewVirtualFenceActivity::class.java,
                        bundle
                    )
                }
            }).show()
    }

    /**
     * 设置设备状态
     *
     */
    private fun setDeviceState(isOff: Boolean) {
        // isOff true asks to turn the camera off and sends SET_SLEEP_MODE,1; false sends
        // SET_SLEEP_MODE,0. Confirm then refreshes the page.
        if (context == null) {
            return
        }
        val contentText =
            requireContext().resources.getString(if (isOff) R.string.camera_turn_off else R.string.camera_turn_on)
        val cancelText = resources.getString(R.string.Cancel)
        val confirmText = resources.getString(R.string.confirm)
        CommonDialog.getOrCreate(context)
            .setContentAndColor(contentText, resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancelText, resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(confirmText, resources.getColor(R.color.app_color, null))
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    sendCommand("SET_SLEEP_MODE," + (if (isOff) 1 else 0))
                    refreshDeviceState()
                }
            }).show()
    }

    /**
     * 授权后延时开始说话
     */
    private fun startSpeakDelayed(granted: Boolean) {
        if (!granted) {
            return
        }
        mHandler?.postDelayed({ startSpeak() }, 1000)
    }

    /**
     * 发送方向指令
     *
     * @param direction 0=UP 1=LEFT 2=RIGHT 3=DOWN
     */
    private fun sendDirectionCommand(direction: Int) {
        // 权限检查
        if (permissionStatus != 0 && "0" != camera?.permissionControl) {
            return
        }
        // Further guards: an awake device, device data present, a stored PHONE and a direction
        // from 0 to 3.
        if (isSleeping()) return
        if (Baby2NewApp.data == null) return
        val usrid = SpUtils.getString(context, "PHONE")
        if (TextUtils.isEmpty(usrid) || direction < 0 || direction >= 4) {
            return
        }

        // The command targets the FH value from device data with type "34"; for example, direction
        // 2 becomes "RIGHT".
        val devid = Baby2NewApp.data!!.FH
        var directionDesc = "UP"
        when (direction) {
            0 -> directionDesc = "UP"
            1 -> directionDesc = "LEFT"
            2 -> directionDesc = "RIGHT"
            3 -> directionDesc = "DOWN"
        }
        val cmd = DirectionCommandBuilder.buildDirectionCommand(
            "34",
            directionDesc,
            usrid,
            devid
        )
        sendCommand(cmd!!)
    }

    /**
     * 重连
     */
    private fun retryConnect() {
        // With retryTimes 0, 1 and 2 it reconnects and counts up; the fourth call shows the slow
        // tips. Each retry clears isConnected, marks waiting, shows loading, stops the stream and
        // disconnects, then re-inits the device 500 ms later.
        if (retryTimes > 2) {
            showConnectSlowTips()
        } else {
            retryTimes += 1
            isConnected = false
            isWaiting = true
            loadingLayout!!.visibility = View.VISIBLE
            progressLayout!!.visibility = View.GONE
            updateVoiceIcon(autoPlay)
            stopStreaming()
            Baby2NewApp.disconnect()
            handler?.postDelayed({ Baby2NewApp.initDevice() }, 500)
        }
    }

    /**
     * 小孩在休眠中
     */
    private fun showSleepingView() {
        // Shows the sleeping overlay, hides the video, and gives owners the wake link. Recording
        // and talk stop, FM tips clear, sound turns on, controls are enabled and the guard card
        // switches to sleeping texts.
        dismissOverlay()
        controlLayout3!!.visibility = View.VISIBLE
        videoContainer!!.visibility = View.INVISIBLE
        deviceStateIcon!!.setImageResource(R.drawable.baby_device_sleeping_new)
        deviceStateIcon!!.isEnabled = false
        if (permissionStatus == 0) {
            deviceStateSub!!.visibility = View.VISIBLE
            deviceState!!.text = resources.getString(R.string.baby_sleeping)
        } else {
            deviceState!!.text = resources.getString(R.string.baby_sleeping)
            deviceStateSub!!.visibility = View.GONE
        }
        if (isMonitoring) {
            record()
        }
        if (isMuted) {
            startSpeak()
        }

        hideTips()
        setSoundEnabled(true)
        setControlsClickable(true)
        showLoadingState(true)
    }

    /**
     * 更新说话图标
     *
     */
    private fun updateSpeakIcon(isMonitoringSpeaking: Boolean) {
        // Picks the talk icon by isFullScreen: controlIcon in fullscreen, imageMic otherwise.
        if (isFullScreen) {
            controlIcon!!.setImageResource(
                if (isMonitoringSpeaking) R.drawable.live_view_iv_speak_disable
                else R.drawable.live_view_iv_speak_enable
            )
        } else {
            imageMic!!.setImageResource(
                if (isMonitoringSpeaking) R.drawable.babypro_speak_press
                else R.drawable.babypro_speak_nonpress
            )
        }
    }

    /**
     * 处理 Handler 消息
     */
    private fun handleStatusMessage(msg: Message): Boolean {
        // Runs on the main looper; each case handles one message number.
        when (msg.what) {
            // Snapshot saved, from onMediaScanned.
            2 -> {
                if (context != null) {
                    ToastUtil.showTop(
                        context,
                        resources.getString(R.string.toast_snapshot_ok)
                    )
                }
            }

            // First frame while connecting or retrying, or sleep turned off. Reveals the video,
            // enables the controls, completes the bar and resets the retry state.
            661 -> {
                loadingLayout!!.visibility = View.GONE
                controlLayout3!!.visibility = View.GONE
                videoContainer!!.visibility = View.VISIBLE
                setControlsClickable(true)
                loadingView2?.setProgressNum(100f)
                dismissOverlay()
                isWaiting = false
                retryTimes = 0
            }

            // Progress tick, counting 1 per 40 ms. With target 90, tick 90 arrives after about 3.6
            // s and switches to the slow tips.
            4 -> {
                val progress = msg.obj as Float
                progressCount += 1
                if (progress == 100f) {
                    if (progressCount < 100f) {
                        loadingView2!!.setProgressNum(progressCount.toFloat())
                    }
                } else if (progressCount < 90f) {
                    loadingView2!!.setProgressNum(progressCount.toFloat())
                } else {
                    showConnectSlowTips()
                }
            }

            // Device data update. Exceptions from parsing fields are printed and dropped.
            5 -> try {
                updateDeviceStatus()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Baby status from SEI.
            6 -> {
                val state = msg.data.getString("state")
                val evt = msg.data.getString("evt")
                val type = msg.data.getString("faceinit")
                updateBabyStatus(
                    state ?: "",
                    evt ?: "",
                    type ?: ""
                )
            }

            // Temperature and battery from SEI. Unparsable or out-of-range values show "--": temp
            // "24.5" gives "24.5℃" and bat "x" gives "--".
            8 -> {
                val (bat, temp) = msg.obj as DeviceMsg
                val validTemp = try {
                    VitalRangeCheck.isValidAmbientTemperature(temp.toFloat())
                } catch (e: Exception) {
                    false
                }
                val validBat = try {
                    VitalRangeCheck.isValidPercentage(bat.toFloat())
                } catch (e: Exception) {
                    false
                }
                val tempStr = if (validTemp) "$temp℃" else "--"
                var batStr: String
                batStr = if (validBat) "$bat%" else "--"
                temperatureText!!.visibility = if (isFullScreen) View.GONE else View.VISIBLE
                batteryText!!.visibility = if (isFullScreen) View.GONE else View.VISIBLE
                statusView!!.visibility = if (isFullScreen) View.VISIBLE else View.GONE
                batteryTextLarge!!.visibility = if (isFullScreen) View.VISIBLE else View.GONE
                temperatureText!!.text = tempStr
                batteryText!!.text = batStr
                statusView!!.text = tempStr
                batteryTextLarge!!.text = batStr
                // A reading also hides the reload layout.
                if (loadingLayout?.visibility == View.VISIBLE) {
                    loadingLayout!!.visibility = View.GONE
                }
            }

            // AI mode changed: close any dialog and show the sleeping view.
            9 -> {
                cancelDialog()
                showSleepingView()
            }

            12 -> showAiSettingDialog()

            // Recording clock, where arg1 is elapsed seconds. Each message reschedules itself one
            // second later with arg1 + 1 until removeMessages(91). At 3 s the record buttons are
            // enabled again, so a recording stopped by button lasts at least that long.
            91 -> {
                val msgTime = msg.arg1
                val timeStr = DateTimeHelper.formatDuration(msgTime)
                if (recordTime != null) {
                    val lp = recordTime!!.layoutParams as RelativeLayout.LayoutParams
                    if (msgTime < 3600 && recordTime!!.width != ScreenUtils.dpToPx(
                            context,
                            45f
                        )
                    ) {
                        lp.width = ScreenUtils.dpToPx(context, 45f)
                        recordTime!!.layoutParams = lp
                    } else if (msgTime >= 3600 && recordTime!!.width != ScreenUtils.dpToPx(
                            context,
                            70f
                        )
                    ) {
                        lp.width = ScreenUtils.dpToPx(context, 70f)
                        recordTime!!.layoutParams = lp
                    }
                }
                if (isFullScreen) {
                    textFullRecordTime?.text = timeStr
                } else {
                    recordTime?.text = timeStr
                }
                if (msgTime == 3) {
                    imageVideo!!.isEnabled = true
                    btnFull_videoRecord!!.isEnabled = true
                }
                val newMsg = Message()
                newMsg.what = 91
                newMsg.arg1 = msgTime + 1
                handler?.sendMessageDelayed(newMsg, 1000)
            }
        }
        // Every message counts as handled.
        return true
    }

    private var babyAge5: String? = ""

    private var mPreview: TencentMonitor? = null

    private var controlIcon3: AppCompatImageView? = null

    /**
     * Synchronized list of decrypted memory image paths, filled by the decrypt callbacks in
     * loadBabyData and read by showWonderfulMoments.
     */
    private val wonderfulMomentList = Collections.synchronizedList(ArrayList<String>())

    private fun showNoticeDialog(
        titleStr: String?, content: String?,
        leftBtn: String?, rightBtn: String,
        singleBtn: String?, itemName: String?,
    ) {
        // Shows the update notice only for a live activity when no notice dialog exists yet. This
        // fragment receives the result, and dialogShowing is cleared.
        val activity = context
        if (activity == null) {
            return
        }
        if (ActivityUtils.isActivityAlive(activity) && dialogFragment == null) {
            dialogFragment = AppUpdateDialog.newInstance(
                titleStr,
                content,
                leftBtn,
                rightBtn,
                singleBtn,
                itemName, this
            )

            dialogFragment?.setCancelable(false)
            dialogFragment?.show(parentFragmentManager, "noticeDialog")
            dialogShowing = false
        }
    }

    // 释放资源
    fun releaseResources2() {
        // Heavier teardown than releaseResources. It also resets the music module, stops the
        // TencentIOT service, dismisses the menus and dialogs and clears Baby2NewApp.data. It then
        // posts VibrateFlag(true), cancels the countdown and unregisters from EventBus.
        releaseResources()
        HappyMusicApp.reset()
        TencentIOT.instance.stopService(deviceId2 ?: "")
        val activity = context
        if (activity != null) {
            ResolutionDialog.getInstance(activity).dismiss()
            ResolutionPopupHelper.getInstance(requireContext()).dismiss()
        }
        // 对话框
        dialogFragment?.dismissAllowingStateLoss()
        firmwareDialog?.dismissAllowingStateLoss()
        cancelDialog()
        if (mHandler != null) {
            mHandler!!.removeMessages(91)
        }
        Baby2NewApp.data = null
        EventBus.getDefault().post(VibrateFlag(true))
        countDownTimer.cancel()
        EventBus.getDefault().unregister(this)
    }

    /**
     * 按 connectRetryCount 指定的线路重新连接设备，失败时改用线路 999 并重试
     */
    private fun reconnectDevice() {
        // The loading dialog shows before the camera check. Success refreshes the page on the main
        // thread; failure switches to route 999, retries and closes the dialog.
        showDefaultDialog()
        val c = camera ?: return
        DeviceStatusUtil.changeOtaRoute(c.deviceName, c.productId, connectRetryCount.toString(), {
            lifecycleScope.launch(Dispatchers.Main) {
                refreshDeviceState()
            }
        }, {
            connectRetryCount = 999
            retryConnect()
            cancelDialog()
        })
    }

    private fun showDeviceNotFound() {
        // Device not found: shows the progress and video area, stops streaming, releases the app
        // device and disconnects 500 ms later.
        startProgress(100f)
        controlLayout3!!.visibility = View.GONE
        videoContainer!!.visibility = View.VISIBLE
        updateVoiceIcon(autoPlay)
        stopStreaming()
        Baby2NewApp.release()
        if (mHandler != null) {
            mHandler!!.postDelayed({
                Baby2NewApp.disconnect()
            }, 500)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Hiding releases the session; showing routes by babyState, as onResume does.
        if (hidden) releaseResources()
        else {
            val state = camera?.babyState
            // -1003 is the state onAppBackground writes, so a fragment shown again after a stay in
            // the background takes this branch.
            if (state == -1003) {
                showDeviceNotFound()
            } else {
                if (state == 0) {
                    showNoDeviceState()
                    return
                }
                refreshDeviceState()
            }
        }
        super.onHiddenChanged(hidden)
    }

    private fun startCountdown(count: Int) {
        // Only a signal below 30 starts the 5 s Wi-Fi countdown.
        if (count<30){
            countDownTimer.start()
        }
    }

    private fun showWonderfulMoments() {
        // Builds a looping slideshow into controlIcon2 from wonderfulMomentList, with 8 s frames
        // and 1.5 s fades. Any exception is printed, and the frames added so far stay.
        clPreview!!.visibility = View.GONE
        animation = AnimationDrawable()
        try {
            // 设置每帧显示的时间间隔（毫秒）
            val frameDuration = 8000
            // 逐张加载图片并刷新动画
            for (imageF in wonderfulMomentList) {
                val bitmap: Bitmap = BitmapFactory.decodeFile(imageF)
                val drawable = BitmapDrawable(resources, bitmap)
                animation!!.addFrame(drawable, frameDuration)
                animation!!.isOneShot = false

                animation!!.setEnterFadeDuration(1500)
                animation!!.setExitFadeDuration(1500)
                controlIcon2!!.setImageDrawable(animation)
                // 启动动画
                animation!!.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showLoadingState(isReconnecting: Boolean) {
        // true shows the sleeping texts and false the loading texts. The guard animation and the
        // top line hide in both cases.
        fmParlorCheck?.visibility = View.VISIBLE
        babyGuardImage?.visibility = View.GONE
        babyGuardTextTop?.apply {
            text = ""
            visibility = View.INVISIBLE
        }
        babyGuardText?.text = getString(if (isReconnecting) R.string.baby_sleeping else R.string.baby_loading)
        babyGuardTitle?.text = getString(if (isReconnecting) R.string.baby_sleeping2 else R.string.baby_loading_title)
        babyGuardState?.text = getString(if (isReconnecting) R.string.baby_sleeping else R.string.baby_loading)
    }

    private fun hideTips() {
        // Only a visible FM button is hidden; its hint is restored and the play info cleared.
        if (fmButtonLayout != null && fmButtonLayout!!.visibility == View.VISIBLE) {
            fmButtonLayout!!.visibility = View.GONE
            if (currentMusic != null) currentMusic!!.text = getString(R.string.baby_FM_tips)
            audioQueue.clearPlayInfo()
        }
    }

    private fun takeSnapshot2() {
        // When external storage is mounted, takes a photo from the monitor into a new photo path.
        // Completion goes through onMediaScanned.
        if (context == null) return
        // 检查外部存储卡
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showBottom2(context, requireContext().resources.getString(R.string.tips_no_sdcard))
            return
        }
        bgImage!!.setImageResource(R.drawable.simcam_window_picture_press)

        val imagePath = FilePathUtil.createPhotoFilePath(context, camera?.deviceId)

        // 截图
        val fragment = this
        TencentIOT.instance.snapShot(monitor, imagePath!!) { path, uri ->
            onMediaScanned(fragment, imagePath, path, uri)
        }

        if (bgImage != null) bgImage!!.postDelayed({ resetPictureIcon() }, 200)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only a result with extras, RESULT_OK and request code 1 (settings) renames the device in
        // the title views and on the camera.
        if (intent == null) return
        val extras = intent.extras ?: return
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == 1) {
                val deviceName = extras.getString("deviceName")
                if (!TextUtils.isEmpty(deviceName)) {
                    nameText!!.text = deviceName
                    nameText!!.setSingleLine(true)
                    nameText!!.setSelected(true)
                    fullNameView!!.text = deviceName
                    if (camera != null) {
                        camera!!.setName(deviceName ?: "")
                    }
                }
            }
        }
    }

    override fun onAppBackground() {
        super.onAppBackground()
        // Marks the camera as not found and drops both callbacks while in the background;
        // onAppForeground registers them again.
        camera?.setBabyState(-1003)
        TencentIOT.instance.unregisterCallback(commandCallback)
        Baby2NewApp.removeDeviceStatusCallback(deviceStatusCallback)
    }

    override fun onAppForeground() {
        // Registers again the callbacks that onAppBackground dropped.
        super.onAppForeground()
        TencentIOT.instance.registerCallback(commandCallback)
        Baby2NewApp.addDeviceStatusCallback(deviceStatusCallback)
    }

    override fun destroy() {
        // Releases the app-level device state.
        Baby2NewApp.release()
    }

    fun updateBabyStatus(action: String, state: String, faceFlag: String) {
        // Picks the BabyType, status text and top line. Action "0" is missing, "1" guarding and
        // "2" sleeping. In AI mode "0" with an empty state, the face flag refines that, and a
        // non-empty state then overrides type and text. Example: mode "0", action "1", state ""
        // and face "1" give GUARDING_FACE_1 with the running line in #F2B511.
        var newType = BabyType.MISSING
        var newBabyAge: String

        // 隐藏加载动画
        fmParlorCheck?.visibility = View.GONE
        babyGuardImage?.visibility = View.VISIBLE
        when(action) {
            "0" -> {
                newBabyAge = getString(R.string.baby_missing)
                babyGuardTitle?.text = getString(R.string.baby_missing_title)
                babyGuardState?.text = getString(R.string.baby_missing_tips)
            }
            "1" -> {
                newType = BabyType.GUARDING
                newBabyAge = getString(R.string.baby_guarding)
                babyGuardTitle?.text = getString(R.string.baby_guarding_title)
                babyGuardState?.text = getString(R.string.baby_guarding_tips)
            }
            "2" -> {
                newType = BabyType.SLEEPING
                newBabyAge = getString(R.string.baby_sleep)
                babyGuardTitle?.text = getString(R.string.baby_sleeping_title)
                babyGuardState?.text = getString(R.string.baby_sleeping_tips)
            }
            else -> newBabyAge = getString(R.string.baby_missing)
        }

        // AI模式判断
        val data = Baby2NewApp.data
        // toString of a null mode gives "null", which matches no branch.
        val aiMode = data?.curAIMode.toString()
        var color: Int = Color.parseColor("#22D8D8") // 默认颜色
        var action1 = ""
        if("0" == aiMode && action.isNotEmpty() && state.isEmpty()){
            if ("1" == action) {
                if("0" == faceFlag){
                    newType = BabyType.GUARDING_FACE_0
                    newBabyAge = getString(R.string.baby_guarding_mouth_cover)
                    action1 = getString(R.string.baby_face_occlusion_unstart)
                    color = Color.parseColor("#22D8D8")
                } else if ("1" == faceFlag) {
                    newType = BabyType.GUARDING_FACE_1
                    newBabyAge = getString(R.string.baby_guarding)
                    action1 = getString(R.string.baby_face_occlusion_running)
                    color = Color.parseColor("#F2B511") // 设置特定颜色
                }
            } else if("2" == action){
                newBabyAge = getString(R.string.baby_sleep)
                if("0" == faceFlag){
                    newType = BabyType.SLEEPING_FACE_0
                    action1 = getString(R.string.baby_guarding_mouth_cover)
                    color = Color.parseColor("#22D8D8")
                } else if ("1" == faceFlag) {
                    newType = BabyType.SLEEPING_FACE_1
                    action1 = getString(R.string.baby_face_occlusion_running)
                    color = Color.parseColor("#F2B511") // 设置特定颜色
                }
            }
        }

        when(state) {
            "active" -> {
                newType = BabyType.ACTIVE
                newBabyAge = getString(R.string.baby_active)
            }
            "appear" -> {
                newType = BabyType.APPEARING
                newBabyAge = getString(R.string.baby_appearing)
            }
            "cry" -> {
                newType = BabyType.CRYING
                newBabyAge = getString(R.string.baby_crying)
            }
            "face" -> {
                newType = BabyType.FACE_COVER
                newBabyAge = getString(R.string.baby_face_cover)
            }
            "nose" -> {
                newType = BabyType.MOUTH_COVER
                newBabyAge = getString(R.string.baby_mouth_cover)
            }
            "awake" -> {
                newType = BabyType.AWAKE
                newBabyAge = getString(R.string.baby_awake)
            }
            "fence" -> {
                newType = BabyType.WARING
                newBabyAge = getString(R.string.baby_warning)
            }
        }

        // The animation restarts only when the type changes.
        if (newType != babyType) {
            babyType = newType
            val activity = getActivity()
            if (activity != null) {
                if (null != babyGuardImage) {
                    babyGuardImage!!.playBabyAnimation(activity, newType)
                }
            }
        }

        // 更新baby状态文本
        if (newBabyAge != babyAge) {
            // The text is written only when it differs from babyAge.
            babyGuardText?.text = newBabyAge
        }

        babyGuardTextTop?.apply {
            setTextColor(color)
            text = action1
            // The top line shows only when action1 is set.
            visibility = if (action1.length > 0) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun onResult(dialogFragment: DialogFragment, button: Int) {
        // Button 0 opens the firmware update screen. Button 1 rechecks the update content when
        // FIRMWARE is "1", the version is known and the account is the owner.
        dialogFragment.dismiss()
        when(button){
            0->{
                val bundle = Bundle()
                bundle.putString("deviceId", camera?.deviceId)
                bundle.putString("BEAT", "")
                ActivityNavigator.start(context, Baby2NewFirmwareUpdateActivity::class.java, bundle)
            }
            1->{
                if (!TextUtils.isEmpty(firmwareFlag) &&
                    !TextUtils.isEmpty(firmwareVersion) &&
                    "1" == firmwareFlag && permissionStatus == 0
                ) {
                    checkFirmwareUpdate(firmwareVersion!!)
                }
            }
        }
    }

    private var isSpeaking = false

    private var controlLayout2: RelativeLayout? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Every other orientation, including undefined, leaves full screen.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullScreen()
        } else {
            exitFullScreen()
        }
    }

    override fun onNegative(fragment: DialogFragment, resultCode: Int) {
        // resultCode 0 marks the version as handled. With VER "20221001/5", 20221001 > 20220826,
        // so "5" is saved and isFirmwareOutdated("5") turns false. A non-numeric first part is
        // printed and ignored.
        fragment.dismissAllowingStateLoss()
        if (resultCode == 0) {
            if (Baby2NewApp.data == null) {
                return
            }
            var version = Baby2NewApp.data!!.VER
            if (!TextUtils.isEmpty(version)) {
                var phoneVersion = ""
                if (version.contains("/")) {
                    phoneVersion = version.substringAfter("/")
                    version = version.substringBefore("/")
                }
                try {
                    if (version.toInt() > 20220826) {
                        if (!TextUtils.isEmpty(phoneVersion)) {
                            saveFirmwareVersion(phoneVersion)
                        }
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun start(surface: Surface) {
    }

    override fun onResume() {
        // Hidden fragments skip this. Otherwise it registers the callbacks, saves a thumbnail,
        // checks watch time and routes by babyState; state 0 returns before sound is reapplied.
        super.onResume()
        if (isHidden) {
            return
        }
        HappyMusicApp.reset()

        TencentIOT.getInstance().registerCallback(this.commandCallback)
        Baby2NewApp.addDeviceStatusCallback(deviceStatusCallback)
        captureThumbnail()
        observeWatchTime()

        // 修改页面信息
        when (camera?.babyState) {
            -1003 -> {
                showDeviceNotFound()
            }

            0 -> {
                showNoDeviceState()
                return
            }

            else -> {
                refreshDeviceState()
            }
        }
        setSoundEnabled(autoPlay)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshMessageEvent(babyRefreshMessageEvent: BabyRefreshEvent) {
        // Reloads memories when the event asks for it.
        if (babyRefreshMessageEvent.refresh) loadBabyData()
    }

    /**
     * Sticky, so a rename posted before registration is still delivered, and removing it
     * afterwards stops redelivery. Needs a camera.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun renameDeviceMessage(messageEvent: TextHolder) {
        camera!!.name = messageEvent.text
        nameText!!.text = camera?.name
        fullNameView!!.text = camera?.name
        nameText!!.setSingleLine(true)
        nameText!!.isSelected = true
        EventBus.getDefault().removeStickyEvent(messageEvent)
    }

    override fun render() {
        // First rendered frame. Starts step counting from 0 and marks the stream connected. While
        // the progress panel runs or a retry waits, it posts 661 to reveal the video.
        currentStep = 0
        isConnected = true
        if (isRecording || isWaiting) {
            if (handler != null) handler!!.sendEmptyMessage(661)
        }
    }

    override fun initData() {
        // Lays out the cards, shows the guide, and clears the device-id date preference unless it
        // holds today's date.
        super.initData()
        refreshPanelVisibility()
        showGuide()
        if (SpUtils.getString(context, camera?.deviceId) != DateTimeHelper.getTodayDate()) {
            SpUtils.putString(context, camera?.deviceId, "")
        }
    }

    override fun needRegisterEvents(): Boolean {
        return true
    }

    override fun getContentView(): View {
        // Registers with EventBus only if not already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // The Handler and camera are set before views are bound; bindViews and getState read
        // camera.
        handler = Handler(Looper.getMainLooper(), handlerCallback)
        videoScaleNames = arrayOf(
            requireContext().getString(R.string.baby_fullscreen_scale),
            "16:9"
        )
        camera = Baby2NewApp.camera

        // Without the overlay permission, register a launcher so it can be requested
        if (!Settings.canDrawOverlays(getActivity())) {
            // Without overlay permission a launcher is registered; with it, the float receiver is
            // registered right away.
            overlayPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                refreshDeviceState()
            }
        } else {
            registerFloatReceiver()
        }

        // rootView is inflated once and reused. Binding runs in this order: findFullscreenViews
        // overwrites some aliases that bindViews set, and getState writes into views both of them
        // found.
        if (rootView == null) {
            rootView = View.inflate(context, R.layout.baby2new_fragment_device_unfullscreen, null)
        }
        bindViews()
        findFullscreenViews()
        getState()

        loadingLayout = rootView?.findViewById(R.id.autoReload)
        // Clicks on the reload layout are consumed so they do not fall through.
        loadingLayout?.setOnClickListener { consumeClick(it) }

        // The video container and the backdrop get their aspect height before listeners are
        // attached.
        AspectRatioUtils.setAspectHeight(context, videoContainer)
        AspectRatioUtils.setAspectHeight(context, fullscreenContainer)

        setControlEnabled(true)

        bindClickListeners()

        // Starts with the enable/press voice icon and the loading texts.
        updateVoiceIcon(false)
        showLoadingState(false)
        camera?.deviceId?.let {
            DeviceTracker.track(context, it)
        }
        return rootView!!
    }
}
