/*
 * Drives the live-view screen of one Tencent IoT baby camera: it binds the portrait and
 * full-screen views, opens the stream through TencentIOT and reacts to link status, SEI text and
 * command replies from the device. Callbacks and timers do little view work themselves; they send
 * Handler messages that the companion's handleMessage applies to the fragment on the main looper,
 * or launch on lifecycleScope's main dispatcher. Device state is shared through
 * BabyProTencentApp.data and the camera's babyState, which updateDeviceStatus, the menu actions
 * and the firmware checks read. getContentView must run first, since it creates the handler,
 * camera and views that later steps use; onResume and onHiddenChanged start the stream, and
 * release tears it down.
 */
package com.bridarex.babyprotencent.fragment

import com.app.hubert.guide.model.RelativeGuide
import com.blankj.utilcode.util.ActivityUtils
import org.greenrobot.eventbus.Subscribe
import listener.DialogActionListener
import org.greenrobot.eventbus.EventBus

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.blankj.utilcode.util.ClickUtils as DebounceClicks
import com.google.gson.Gson
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.SimThumbnailUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.activity.BabyAlbumActivity
import com.bridarex.device.util.AudioPlayer
import com.bridarex.device.widget.ControlMenuView
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.data.DeviceMsg
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import display.DisplayModeHelper
import app.dialog2.FirmwareUpdateDialog
import app.dialog.FenceDialogFragment
import app.dialog2.AppUpdateDialog
import java.util.Collections
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import com.blankj.utilcode.util.FileUtils
import com.bridarex.babyprotencent.activity.BabyProTencentSettingActivity
import com.bridarex.babyprotencent.bean.UpdateContentBean
import com.bridarex.babyprotencent.data.BabyProTencentMarvellousBean
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.device_share.manager.WatchTimeUtils
import app.config.AppConstants
import app.config.ServerConfig
import java.io.IOException
import okhttp3.Call
import com.bridarex.device.util.AspectRatioLayouter
import kotlinx.coroutines.Dispatchers
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.Gravity
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.decoding.floatWindow.FloatWindowReceiver
import com.bridarex.device.widget.popupwindow.MusicListPopup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.babyprotencent.activity.BabyProTencentVirtualFenceActivity
import com.bridarex.baselib.util.DeviceSDUtils
import com.bridarex.baselib.util.ViewAnimUtils
import app.reminder.KeyValueSlot
import com.bridarex.vip.manager.VipStatusHelper
import audio.AudioState
import com.blankj.utilcode.util.SPUtils
import com.bridarex.baselib.bean.FirmwareVersionBean
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.device.util.DeviceStatusUtil
import kotlinx.coroutines.delay
import android.os.Looper
import androidx.fragment.app.DialogFragment
import com.bridarex.babyprotencent.activity.BabyProTencentFirmwareUpdateActivity
import com.bridarex.baselib.base.PushManager
import com.bridarex.baselib.util.AspectRatioUtils
import com.bridarex.device.dialog.ResolutionDialog
import com.bridarex.device.dialog.ResolutionPopupHelper
import com.bridarex.device.util.DeviceAccessUtils
import com.bridarex.happy_music.app.HappyMusicApp
import app.reminder.VibrateFlag
import android.content.res.Configuration
import android.provider.Settings
import android.view.Surface
import com.bridarex.babyprotencent.activity.BabyProTencentNurseryRhymesActivity
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.happy_music.activity.HappyMusicDetailActivity
import com.bridarex.happy_music.activity.HappyMusicPlayActivity
import com.bridarex.sleep_report.activity.SleepReportActivity
import org.greenrobot.eventbus.ThreadMode
import app.reminder.BabyRefreshEvent
import app.reminder.TextHolder
import rd.DeviceTypeUtil
import androidx.activity.result.ActivityResult
import com.bridarex.baselib.util.DirectionCommandBuilder
import com.bridarex.device.widget.popupwindow.BabyCheckConnectPopupView
import com.lxj.xpopup.XPopup
import com.app.hubert.guide.NewbieGuide
import app.permission.PermissionHelper

/**
 * The fragment is also the click listener for its own views, the listener of the update, fence and
 * firmware dialogs and the monitor's render listener. Those dialogs therefore call straight back
 * into the overrides further down.
 */
class BabyProTencentDeviceFragment : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.UpdateListener, FenceDialogFragment.OnFenceActionListener, FirmwareUpdateDialog.UpdateResultCallback, TencentMonitor.OnSurfaceRenderListener {
    companion object {
        /**
         * Builds the fragment with the baby age string in its arguments. initDeviceInfo reads it
         * back into babyAge, and the fence reminder (message 8) only considers a value that
         * contains a dash.
         */
        fun newInstance(babyAge: String?): BabyProTencentDeviceFragment {
            val fragment = BabyProTencentDeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            fragment.arguments = bundle
            return fragment
        }
        /**
         * Saves the thumbnail at filePath through SimThumbnailUtils. A null path returns before
         * anything is done, and the other two parameters are not read.
         */
        fun refreshThumbnail(filePath: String?, deviceId: String?, deviceType: Uri?) {
            SimThumbnailUtils.saveThumbnail(filePath ?: return)
        }

        /**
         * Message codes for handleMessage. The value 661 is also sent as a literal by render() and
         * setSleepViewState, and PROGRESS_FAST_LIMIT is the point where a bar aimed at 90 gives
         * way to the slow-connection tip.
         */
        private const val PROGRESS_UPDATE_MSG = 4
        private const val DEVICE_DATA_MSG = 5
        private const val AUTO_RELOAD_GONE_MSG = 6
        private const val CONNECTION_FAILED_MSG = 661
        private const val PROGRESS_STEP = 1
        private const val PERCENTAGE_MAX = 100
        /**
         * The progress timer fires every 40 ms and each tick adds PROGRESS_STEP to the count. A
         * fresh count therefore reaches 90 after about 3.6 s and 100 after about 4 s.
         */
        private const val PROGRESS_TIMER_PERIOD_MS = 40L
        private const val PROGRESS_FAST_LIMIT = 90

        /**
         * Applies one Handler message to the fragment on the main looper. It always returns true,
         * so a message counts as handled even when its code matches no branch.
         */
        fun handleMessage(fragment: BabyProTencentDeviceFragment, message: Message): Boolean {
            when (message.what) {
                // First frame or the end of sleep: the reload and baby-state overlays go, the
                // video bar returns, taps are enabled again and the bar is set to full.
                // hideControls then removes the loading panel and stops the timer, and connected
                // and progressStep are reset.
                CONNECTION_FAILED_MSG -> {
                    fragment.autoReloadLayout!!.visibility = View.GONE
                    fragment.babyStateLayout!!.visibility = View.GONE
                    fragment.bottomBarLayout!!.visibility = View.VISIBLE
                    fragment.setPlayControlsEnabled(true)
                    fragment.progressView?.setProgressNum(PERCENTAGE_MAX.toFloat())
                    fragment.hideControls()
                    fragment.connected = false
                    fragment.progressStep = 0
                    return true
                }
                // Each tick carries its target in obj, either 90 or 100. With target 100, a count
                // of 57 shows 57; from 100 on the bar stops moving, but ticks continue until
                // hideControls stops the timer. With target 90, the first tick reaching 90 shows
                // the slow tip instead, and that tip stops the timer.
                PROGRESS_UPDATE_MSG -> {
                    val progress = message.obj as Float
                    fragment.progressCount += PROGRESS_STEP
                    if (progress == PERCENTAGE_MAX.toFloat()) {
                        if (fragment.progressCount < PERCENTAGE_MAX.toFloat()) {
                            fragment.progressView!!.setProgressNum(fragment.progressCount.toFloat())
                        }
                    } else if (fragment.progressCount < PROGRESS_FAST_LIMIT.toFloat()) {
                        fragment.progressView!!.setProgressNum(fragment.progressCount.toFloat())
                    } else {
                        fragment.showConnectSlowTip()
                    }
                    return true
                }
                // commandRequest merged a JSON reply into the device data before sending this. Any
                // exception inside updateDeviceStatus is only printed, so the handler keeps
                // running.
                DEVICE_DATA_MSG -> {
                    try {
                        fragment.updateDeviceStatus()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                }
                // startAutoTimer sends this 3 s after it showed the reload view. The view is
                // hidden only if it is still visible.
                AUTO_RELOAD_GONE_MSG -> {
                    if (fragment.autoReloadLayout?.visibility == View.VISIBLE) {
                        fragment.autoReloadLayout!!.visibility = View.GONE
                    }
                    return true
                }
                // Sent when the device reports FENCE "0". The fence reminder shows only to the
                // owner (permissionStatus 0), when the fragment is not busy, when reminders are
                // still enabled in SpUtils and when the age converts to 3 to 12 months. For
                // example, 8 months shows it and 14 months does not. showNoticeDialog also shows
                // at most one such dialog.
                8 -> {
                    fragment.isRemindEnabled = SpUtils.getBoolean(fragment.activity, "BABYPRO_TENCENT", true)
                    val age = fragment.babyAge
                    if (age != null && age.contains("-") && fragment.isRemindEnabled &&
                        fragment.permissionStatus == 0 && !fragment.isBusy
                    ) {
                        val months = ScreenUtils.getAgeInMonths(fragment.babyAge)
                        if (months in 3..12) {
                            val title = fragment.activity.resources.getString(R.string.electronic_fence_set)
                            val content = fragment.activity.resources.getString(R.string.electronic_fence_set_tips)
                            val confirm = fragment.activity.resources.getString(R.string.permission_to_set)
                            val cancel = fragment.activity.resources.getString(R.string.baby_2k_not_reminder)
                            fragment.showNoticeDialog(title, content, confirm, cancel)
                        }
                    }
                    return true
                }
                // Record timer. arg1 holds the elapsed seconds, and each message queues the next
                // one a second later with arg1 + 1 until toggleRecording removes code 91. The
                // portrait time view is 45 dp wide below 3600 seconds and 70 dp from then on. At 3
                // seconds both record buttons are enabled again, so a recording cannot be stopped
                // before then.
                91 -> {
                    val seconds = message.arg1
                    val time = DateTimeHelper.formatDuration(seconds)
                    fragment.recordTimeView?.let {
                        val params = it.layoutParams
                        val relParams = params as RelativeLayout.LayoutParams
                        if (seconds < 3600 && it.width != ScreenUtils.dpToPx(fragment.activity, 45f)) {
                            relParams.width = ScreenUtils.dpToPx(fragment.activity, 45f)
                            it.layoutParams = relParams
                        } else if (seconds >= 3600 && it.width != ScreenUtils.dpToPx(fragment.activity, 70f)) {
                            relParams.width = ScreenUtils.dpToPx(fragment.activity, 70f)
                            it.layoutParams = relParams
                        }
                    }
                    // The time goes to the landscape or the portrait label, depending on which
                    // layer is showing at that moment.
                    val timeView = if (fragment.isFullScreen) fragment.fullRecordTime else fragment.recordTimeView
                    timeView?.text = time
                    if (seconds == 3) {
                        fragment.videoButton!!.isEnabled = true
                        fragment.recordButton!!.isEnabled = true
                    }
                    val next = Message()
                    next.what = 91
                    next.arg1 = seconds + 1
                    fragment.handler?.sendMessageDelayed(next, 1000L)
                    return true
                }
                // takePicture sends code 2 from its snapshot callback, so the toast is shown on
                // the main looper.
                2 -> {
                    fragment.activity?.let {
                        ToastUtil.showTop(it, fragment.resources.getString(R.string.toast_snapshot_ok))
                    }
                    return true
                }
            }
            return true
        }

        /**
         * Route switch succeeded. On the main thread the count and bar go back to zero, and after
         * 500 ms showRetryState starts a new connection attempt. The coroutine belongs to the
         * fragment's lifecycleScope, so it does not outlive the fragment.
         */
        fun onRouteChanged(fragment: BabyProTencentDeviceFragment) {
            fragment.lifecycleScope.launch(Dispatchers.Main) {
                fragment.progressCount = 0
                fragment.progressView?.setProgressNum(fragment.progressCount.toFloat())
                delay(500)
                fragment.showRetryState()
            }
        }

        /**
         * Route switch failed. channelId becomes 999, which is above the limit of 11 that
         * showConnectSlowTip checks, so later slow tips no longer offer a route change. The link
         * is then reopened through BabyProTencentApp.reconnect, and cancelDialog runs.
         */
        fun onConnectFailed(fragment: BabyProTencentDeviceFragment) {
            fragment.channelId = 999
            fragment.reconnectDevice()
            fragment.cancelDialog()
        }

        fun releaseSdk() {
            BabyProTencentApp.release()
        }

        /**
         * Permission callbacks used by onClick. A grant runs the pending action, and a denial does
         * nothing. They take the fragment as a parameter and are passed to the permission helper
         * as lambdas.
         */
        private fun onRecordPermissionResult(fragment: BabyProTencentDeviceFragment, granted: Boolean) {
            if (granted) fragment.toggleRecording()
        }

        private fun onSnapshotPermissionResult(fragment: BabyProTencentDeviceFragment, granted: Boolean) {
            if (granted) fragment.takePicture()
        }

        private fun onSpeakPermissionResult(fragment: BabyProTencentDeviceFragment, granted: Boolean) {
            if (granted) fragment.toggleSpeak()
        }

        private fun onFullSpeakPermissionResult(fragment: BabyProTencentDeviceFragment, granted: Boolean) {
            if (granted) fragment.toggleSpeak()
        }

        /**
         * Choices from ResolutionDialog and ResolutionPopupHelper. Scale indexes the two labels in
         * permissions; quality 0, 1 and 2 become the "super/2k", "high" and "standard" streams in
         * switchResolution.
         */
        private fun onVideoScaleSelected(fragment: BabyProTencentDeviceFragment, scale: Int) {
            fragment.setVideoScale(scale)
        }

        private fun onQualitySelected(fragment: BabyProTencentDeviceFragment, quality: Int) {
            fragment.switchResolution(quality)
        }

        private fun onResolutionSelected(fragment: BabyProTencentDeviceFragment, quality: Int) {
            fragment.switchResolution(quality)
        }

        /** Back from the overlay permission screen: with the permission the float window opens. */
        private fun onOverlayPermissionResult(fragment: BabyProTencentDeviceFragment, result: ActivityResult) {
            // The ActivityResult itself is not read. The overlay permission is checked directly,
            // and only a grant registers the receiver and hands the view over to the float window.
            if (Settings.canDrawOverlays(fragment.activity)) {
                fragment.registerFloatWindowReceiver()
                fragment.openFloatWindow()
            }
        }
    }

    private var titleView: TextView? = null

    private var scrollView: ScrollView? = null

    private var deviceNameSummary: TextView? = null

    private var firmwareVersionName: String? = null

    private var recordTimeView: TextView? = null

    private var loadingLayout: LinearLayout? = null

    private var deviceStateView: TextView? = null

    private var progressView: CricleProgressBarTextView? = null

    private var currentMusicView: TextView? = null

    private var deviceStateSubView: TextView? = null

    /**
     * Ticks since the last reset. startProgress does not clear it; only onRouteChanged sets it
     * back to 0.
     */
    private var progressCount = 0

    private var modeText: TextView? = null

    private var controlView: ControlView? = null

    private var sdCardDialog: Dialog? = null

    private var formatSdCardDialog: Dialog? = null

    private var drawerLayout: VerticalDrawerControlLayout? = null

    private var fullRecordLayout: RelativeLayout? = null

    private var controlMenuView: ControlMenuView? = null

    private var headerLayout: RelativeLayout? = null

    private var bottomLayout: RelativeLayout? = null

    private var actionTextLeft: AppCompatTextView? = null

    private var floatLayout: RelativeLayout? = null

    private var actionTextRight: AppCompatTextView? = null

    private var babyStateLayout: ConstraintLayout? = null

    private var monitor: TencentMonitor? = null

    private var loadingAnimation: AnimationDrawable? = null

    private var floatWindowButton: ImageView? = null

    /**
     * Share flags from the camera settings JSON. applyPermissions stores 0 when the action is
     * allowed and 1 for any nonzero flag, and the actions check for 1 or nonzero before acting.
     */
    private var musicPermission = 0

    private var deviceStateIcon: ImageView? = null

    private var collectPermission = 0

    private lateinit var sdCardIcon: ImageView

    private var marvellousPermission = 0

    private var backImage: ImageView? = null

    /**
     * Copied from the camera in initDeviceInfo. Any nonzero value blocks the sound toggles in
     * onClick and forces live sound on in setSoundEnabled.
     */
    private var babyVoicePermission = 0

    private var cardImage: ImageView? = null

    private var pendingAction: String? = null

    private var extraButton: ImageView? = null

    private var noPictureLayout: RelativeLayout? = null

    /**
     * Set by the first showNoticeDialog and never cleared, so the fence reminder appears at most
     * once per fragment instance.
     */
    private var noticeDialog: FenceDialogFragment? = null

    private var loadingView: TextView? = null

    private var activityLauncher: ActivityResultLauncher<Intent>? = null

    private lateinit var primaryButton: ButtonM

    private var controlMessage: String? = null

    private var resolutionButton: ButtonM? = null

    private var firmwareDialog: FirmwareUpdateDialog? = null

    private var isFullScreen: Boolean = false

    private var babyAge: String? = null

    private var popupView: BasePopupView? = null

    /**
     * The two video-scale labels: index 0 is a full-screen string and index 1 is "16:9". They are
     * filled in getContentView and indexed by the stored VideoScale, so only 0 and 1 fit.
     */
    private var permissions: Array<String>? = null

    /**
     * Set by initDeviceInfo to BabyProTencentApp.productId, or to the camera's productId and
     * deviceName joined by a slash when that is empty. Speech and stopService use it, so
     * initDeviceInfo must have run first.
     */
    lateinit var deviceId: String

    // ─── Camera / streaming ───
    private var camera: IOTCamera? = null

    // ─── Handler ───
    var handler: Handler? = null

    private var rootView: View? = null

    private var actionButton: ButtonM? = null

    private var cardView: CardView? = null

    private var videoLayout: ConstraintLayout? = null

    private var muteButton: ImageView? = null

    /**
     * lateinit, bound in getContentView only after initViews. Code that reaches it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var autoReloadLayout: ConstraintLayout

    private var progressStep = 0

    private var photoButton: ImageView? = null

    private var playbackSettingView: TextView? = null

    private var pictureButton: ImageView? = null

    private var isBabySleeping = false

    private var changeRouteLink: TextView? = null

    private var videoButton: ImageView? = null

    private var isRecording: Boolean = false

    // ─── UI elements ───
    var recordButton: ImageView? = null

    /**
     * True while the talk channel to the camera is open. toggleSpeak flips it together with
     * isSpeaking, and updateSpeakIcon draws it.
     */
    private var isMuted = false

    private var musicLayout: RelativeLayout? = null

    private var lockButton: ImageView? = null

    private var isControlVisible = false

    private var speakButton: ImageView? = null

    private var isMenuOpen = false

    private var fullBackVideoView: ImageView? = null

    private var isTalking = false

    private var fullScreenLayout: RelativeLayout? = null

    private var allowSpeakPermission = 0

    private var babyState = 0

    private var sleepCard: CardView? = null

    /**
     * The running toggleSpeak coroutine. While it is active, including its one-second delay,
     * further toggles return at once.
     */
    private var job: Job? = null

    private lateinit var controlImage: ImageView

    private lateinit var cardView2: androidx.cardview.widget.CardView

    private var previewImage: ImageView? = null

    private lateinit var divider: View

    private var muteButton2: ImageView? = null

    private var controlDialog: AppUpdateDialog? = null

    private var lockButton2: ImageView? = null

    private var needShowUpdate = false

    private var voiceIcon: ImageView? = null

    private var updateDescription: String? = null

    private var moreButton: ImageView? = null

    private var controlLayout: ConstraintLayout? = null

    private var connectSlowTip: TextView? = null

    private var recordLayout: RelativeLayout? = null

    private var fullRecordTime: TextView? = null

    private var bottomBar: LinearLayout? = null

    private val resolutions = intArrayOf(
        R.string.baby_monitor_resolution_2k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )

    private var latestVersion: String = ""

    /**
     * Index into resolutionLabels: 0 is 2k, 1 is 1080 and 2 is 360. setQuality stores it under
     * babypro_save_quality, and the quality menus receive it as the current choice.
     */
    private var quality = 1

    private var settings: String? = null

    /**
     * Drives the loading bar. startProgress starts it, and stopProgress, showConnectSlowTip and
     * hideControls stop it. Its ticks only send messages, so views change on the main looper.
     */
    private val progressTimer = TencentTimer()

    private var isFirstLoad = true

    /**
     * Whether live sound plays. setSoundEnabled sets it and forces it true when
     * babyVoicePermission is nonzero. It is passed to startStream and to the float window as
     * isVolumeMute.
     */
    private var autoPlay = true       // 自动播放

    /**
     * Decrypted thumbnail uris of the latest wonderful moments, added from SimFileUtils callbacks.
     * It is a synchronized list, and refreshWonderfulMoments also locks it while reading the first
     * entry.
     */
    private val marvellousUris: MutableList<String> = Collections.synchronizedList(ArrayList<String>())

    private var reminderEnabled:Boolean = true

    /**
     * Ticks once a second after a connection attempt to count seconds without a frame; see
     * startAutoTimer.
     */
    private val reconnectTimer = TencentTimer()

    /**
     * Seconds since the last frame. -1 means counting has stopped (stopReconnect), and 0 restarts
     * it (startAutoTimer, render). Ticks that find -1 return at once.
     */
    private var autoTimerCount = -1

    private var currentSongName = ""

    var audioPlayer : AudioPlayer = AudioPlayer()

    private var songPath = ""

    /**
     * Route channel passed to changeOtaRoute. showConnectSlowTip offers the change-route link only
     * while this value is at most 11.
     */
    private var channelId = 4

    /**
     * Given to audioPlayer.setup. When the player opens, the title hides and the settings entry
     * (dismissLayout) shows; onCloseCallback reverses both.
     */
    private val onOpenCallback: () -> Unit = {
        titleView?.visibility = View.GONE
        dismissLayout?.visibility = View.VISIBLE
    }

    private val onCloseCallback: () -> Unit = {
        titleView?.visibility = View.VISIBLE
        dismissLayout?.visibility = View.GONE
    }

    // 相册与设置入口的连击处理
    private val clickListener: DebounceClicks.OnMultiClickListener = object : DebounceClicks.OnMultiClickListener(10) {
        // Called on every tap with the running tap count, and only count 1 acts, so a quick burst
        // of taps opens the album or the settings once. onTriggerClick is empty, so nothing else
        // happens on later taps.
        override fun onBeforeTriggerClick(v: View, count: Int) {
            if (v.id == R.id.rl_picture) {
                // sharePermission reads marvellousPermission, so an account barred from wonderful
                // moments cannot open the album either.
                if (sharePermission == 1) {
                    ToastUtil.showBottom2(activity, resources.getString(R.string.share_accout_no_permission))
                    return
                }
                if (1 == count) {
                    updateEnabled(false)
                    setMenuExpanded(false)
                    // Despite its name, this is the Bundle of extras for the album screen: device
                    // id, owner status, collect flag, type 32 and the babypro-tencent flag.
                    val intent = Bundle()
                    intent.putString("deviceId", camera?.deviceId)
                    intent.putInt("permissionStatus", permissionStatus)
                    intent.putInt("collect", collectState)
                    intent.putInt("deviceType", 32)
                    intent.putString("flag","babypro-tencent")
                    ActivityNavigator.startActivity(activity, BabyAlbumActivity::class.java, intent)
                }
            } else if (v.id == R.id.rl_setting) {
                if (permissionStatus != 0) return
                if (activity == null) return
                if (1 == count) {
                    // Without device data the settings cannot open. The tap only re-queries the
                    // device, and a later tap succeeds once the reply has been merged.
                    if (BabyProTencentApp.data == null) {
                        forceRefresh()
                        return
                    }
                    // tryStartFragmentSettings is a positive babyState, and settingsBlocked is
                    // isBusy. An offline camera shows the connect toast; a busy fragment does
                    // nothing.
                    if (tryStartFragmentSettings()) {
                        if (!settingsBlocked()) {
                            openSettings()
                        }
                    } else {
                        ToastUtil.showTop(activity, getString(R.string.camera_connet))
                    }
                }
            }
        }

        override fun onTriggerClick(v: View) {}
    }

    private val controlListener: (Int) -> Unit = { direction ->
        sendDirection(direction)
    }

    /**
     * Installed as the Handler callback in getContentView. Every message goes to the companion's
     * handleMessage together with this fragment.
     */
    private  val messageCallback= Handler.Callback{ msg: Message ->
        handleMessage(msg)
    }

    /**
     * Link status from BabyProTencentApp. It is registered in onResume and onAppForeground and
     * removed in onAppBackground and onDestroy. Each status also writes a code into
     * camera.babyState, which onResume and onHiddenChanged read later to choose a view.
     */
    private val deviceStatusCallback: TencentIOT.OnDeviceStatusCallback =
        object : TencentIOT.OnDeviceStatusCallback {

            override fun status(status: Int) {
                when (status) {
                    TencentIOT.DISCONNECTED -> {
                        // View work is moved to the main thread through lifecycleScope. The state
                        // written here is negative, so isConnected reports false until the link
                        // comes back.
                        camera?.setBabyState(-1003)
                        lifecycleScope.launch(Dispatchers.Main) {
                            deviceStatusBusy()
                        }
                    }

                    TencentIOT.CONNECTED -> {
                        // 1004 is positive, so from here on hasBabyState and isConnected treat the
                        // camera as online. scheduleReconnect posts the connection attempt to the
                        // handler.
                        camera?.setBabyState(1004)
                        scheduleReconnect()
                    }
                    else->{
                        // Any other status stores -1004. That is negative, so the device counts as
                        // offline, and the tap-to-reload view shows on the main thread.
                        camera?.setBabyState(-1004)
                        lifecycleScope.launch(Dispatchers.Main) {
                            deviceStatusOther()
                        }
                    }

                }
            }
        }

    /**
     * Device messages from TencentIOT, registered by connectStream, onResume and onAppForeground.
     * Parsing happens here, and view updates go through the handler or lifecycleScope.
     */
    private val commandCallback: TencentIOT.OnCommandCallback =object :TencentIOT.OnCommandCallback{
        override fun avDataRecvHandle(userId: String?, data: ByteArray?, timestamp: Int) {

        }
        // Only a JSON reply is merged into BabyProTencentApp.data. DEVICE_DATA_MSG then runs
        // updateDeviceStatus on the main looper.
        override fun commandRequest(id: String, requestCmd: String) {
            if(JsonUtil.isJsonString(requestCmd))
            {
                BabyProTencentApp.updateDeviceData(requestCmd)
                handler?.sendEmptyMessage(DEVICE_DATA_MSG)
            }

        }

        // A raw message whose text contains YSGN is parsed as JSON. A value of "1" shows the sleep
        // view, and any other value lets setSleepViewState restore the live view.
        override fun onDeviceMsgArrived(userId: String?, data: ByteArray?, timestamp: Int) {
            if (data != null) {
                val dataString = String(data, Charsets.UTF_8)
                if(dataString.contains("YSGN"))
                {
                    syncLiveFlag("1" == JSONObject(dataString).getString("YSGN"))
                }
            }
        }
        // SEI text carried in the stream is checked for three independent payloads, and one string
        // can match more than one of them. Any parse failure is caught and printed, and the stream
        // goes on.
        override fun onInfoSEI(sei: String?) {
            try {
                if (sei == null || sei.isEmpty()) return
                // privete "1" shows the sleep view, the same as a YSGN flag in a raw message.
                if (sei.contains("privete")) {
                    val msg = Gson().fromJson(sei, DeviceMsg::class.java)
                    syncLiveFlag("1" == msg.privete)
                }
                if(sei.contains("hum")&&sei.contains("tmp"))
                {
                    val message = Message()
                    message.what = 6
                    message.obj =  Gson().fromJson(sei, DeviceMsg::class.java)
                    handler?.sendMessage(message)
                }
                // Play info is merged into the device data first, so onInfoSeiPlayInfo reads the
                // new mp3_state on the main thread.
                if(sei.contains("GET_MP3_PLAYINFO"))
                {
                    BabyProTencentApp.updateDeviceData(sei)
                    lifecycleScope.launch(Dispatchers.Main) {
                        onInfoSeiPlayInfo()
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    // 精简模式下隐藏部分控件，并重新排列底部按钮
    private fun applySimpleMode() {
        // Simple mode comes from DisplayModeHelper. The header stays INVISIBLE rather than GONE,
        // so it keeps its space in the layout.
        val isSimple = DisplayModeHelper.isElderlyMode()
        headerLayout?.visibility = if (isSimple) View.INVISIBLE else View.VISIBLE
        sleepCard?.visibility = if (isSimple) View.GONE else View.VISIBLE
        floatWindowButton?.visibility = if (isSimple) View.GONE else View.VISIBLE
        deviceStateIcon?.visibility = if (isSimple) View.GONE else View.VISIBLE
        recordButton?.visibility = if (isSimple) View.GONE else View.VISIBLE
        fullBackVideoView?.visibility = if (isSimple) View.GONE else View.VISIBLE
        // The bar is cleared and refilled with speakButton, lockButton and controlImage in that
        // order. In normal mode the inflated bar is left as it is.
        if (isSimple) {
            bottomBar?.removeAllViews()
            bottomBar?.addView(speakButton)
            bottomBar?.addView(lockButton)
            bottomBar?.addView(controlImage)
            moreButton?.visibility = View.GONE
        }
    }

    /**
     * Stretches the video container, cover image and monitor to fill the screen, reloads the
     * cover, swaps to the landscape layer, locks landscape and hides the status bar. Open update
     * dialogs are dismissed. The stored VideoScale (default 0) is applied again, so the monitor
     * takes the chosen aspect.
     */
    private fun enterFullScreen() {
        val layoutParams1 = videoLayout!!.layoutParams
        layoutParams1.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams1.height = ViewGroup.LayoutParams.MATCH_PARENT
        videoLayout!!.layoutParams = layoutParams1
        val layoutParams2 = previewImage!!.layoutParams
        layoutParams2.width=ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams2.height=ViewGroup.LayoutParams.MATCH_PARENT
        previewImage!!.layoutParams = layoutParams2
        val layoutParams = monitor!!.layoutParams
        layoutParams.width= ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height= ViewGroup.LayoutParams.MATCH_PARENT
        monitor!!.layoutParams =layoutParams
        loadThumbnail()
        setLandscape(true)
        getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        getActivity()?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        controlDialog?.dismiss()
        firmwareDialog?.dismiss()
        val scale = MMKV.defaultMMKV().decodeInt("VideoScale", 0)
        setVideoScale(scale)
    }

    /**
     * Only isClickable changes; visibility and enabled state stay as they are. updateEnabled,
     * updateControlState, setPageVisible, setPlayControlsEnabled and updateConnectView all forward
     * here.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        floatWindowButton?.isClickable = enabled
        recordButton?.isClickable = enabled
        pictureButton?.isClickable = enabled

        videoButton?.isClickable=enabled
        photoButton?.isClickable=enabled
        muteButton?.isClickable=enabled
        captureImage?.isClickable=enabled
        actionButton?.isClickable=enabled
        landscapeVoiceIcon?.isClickable=enabled

        fullSpeakButton?.isClickable=enabled
        backButton?.isClickable=enabled
        controlImage?.isClickable=enabled
        cardImage?.isClickable=enabled

        lockButton?.isClickable = enabled
        primaryButton?.isClickable = enabled
    }

    /**
     * Shows the playing song from the device data. A name longer than 4 characters gets a 110 dp
     * label that scrolls as a marquee. CHECK_ONLINE is sent each time, and its reply also
     * refreshes the firmware and SD state in updateDeviceStatus. The name, empty when no data has
     * arrived, goes to audioPlayer.
     */
    private fun showPlayingInfo() {
            musicLayout?.setVisibility(View.VISIBLE)
            sendCommand("CHECK_ONLINE")
            val mp3Name: String = if (BabyProTencentApp.data != null) {
                BabyProTencentApp.data!!.mp3_name
            } else {
                ""
            }
            currentSongName = mp3Name
            if (mp3Name.isNotEmpty()) {
                if (mp3Name.length > 4) {
                    setViewWidth(currentMusicView, R.dimen.dp_110)
                }
                currentMusicView?.text =
                    StringBuilder().append(resources.getString(R.string.device_playing))
                        .append(mp3Name)
                setMarqueeStyle(currentMusicView)
            }
        audioPlayer.updateSongName(mp3Name)


    }

    /**
     * Back to portrait. The drawer closes, portrait orientation and the status bar return, and the
     * video box is sized to the screen width at 16:9. For example, 1080 px wide gives 1080 * 9 /
     * 16 = 607.5, truncated to 607 px high. setLandscape(false) then swaps the layers back.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private fun exitFullScreen() {
        setLoading(false)
        val layoutParams1 = videoLayout!!.layoutParams
        val layoutParams = monitor!!.layoutParams
        val h = resources.displayMetrics.widthPixels.toFloat()
        val l = resources.displayMetrics.widthPixels.toFloat() * 9 / 16
        getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        getActivity()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        layoutParams1.width = h.toInt()
        layoutParams1.height = l.toInt()
        layoutParams.width = h.toInt()
        layoutParams.height = l.toInt()
        videoLayout!!.layoutParams = layoutParams1
        monitor!!.layoutParams = layoutParams
        setLandscape(false)
        if(needShowUpdate && !TextUtils.isEmpty(latestVersion)
            && !TextUtils.isEmpty(firmwareVersionName) && !isFullScreen
            &&  firmwareVersionName==latestVersion)
        {
                if(isVersionChanged(firmwareVersionName))
                    showUpdateDialog(
                        getString(R.string.firmware_update_discover_new_version),
                        updateDescription,
                        latestVersion,
                        getString(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately),
                        getString(R.string.splash_screen_update_vertion_dialog_negative_button_later),
                        getString(R.string.firmware_version_no)
                    )
        }
    }

    /**
     * Shows the fence reminder when the activity is alive and no reminder was created before. It
     * cannot be cancelled by back or an outside tap; its own buttons reach onSet and
     * onNoMoreRemind. The four arguments arrive as title, text, confirm label and cancel label.
     */
    private fun showNoticeDialog(
        title: String,
        subtitle: String,
        description: String,
        versionLabel: String
    ) {
        if (ActivityUtils.isActivityAlive(activity) && noticeDialog == null) {
            noticeDialog= FenceDialogFragment.newInstance(
                title,
                subtitle,
                description, versionLabel, this
            )

            noticeDialog?.setCancelable(false)

            noticeDialog?.show(
                getParentFragmentManager(), "noticeDialog"
            )
            needShowUpdate = false
        }


    }

    /**
     * Returns true and shows the sleeping toast while isBabySleeping is set. Through
     * isActionBlocked it guards recording, snapshots, talk, sound, the menu buttons and the music
     * card.
     */
    private fun checkBabySleeping(): Boolean {
        if (isBabySleeping) {
            activity?.let {
                ToastUtil.showTop(it, getString(R.string.baby_sleeping))
            }
            return true
        }
        return false
    }

    // ─── Device state ───
    var permissionStatus = 0

    private var babyAge3: String = ""

    private val resolutionLabel = intArrayOf(R.string.baby_monitor_resolution_2k, R.string.baby_monitor_resolution_1080, R.string.baby_monitor_resolution_360)

    private var recordFilePath = ""

    private var hasWatchPermission: Boolean = false

    private var streamState = 4

    private var landscapeVoiceIcon: ImageView? = null

    private var backButton: ImageView? = null

    private lateinit var fullSpeakButton: ImageView

    private lateinit var bottomBarLayout: ConstraintLayout

    private var floatIcon: ImageView? = null

    private var captureImage: ImageView? = null

    private var marvellousImage: ImageView? = null

    private var babyAge4: String? = null

    // ─── Pending state ───
    var isBusy: Boolean = false

    private val handlerCallback: Handler.Callback

    /**
     * Starts or stops a local recording of the live stream, and needs mounted storage. Starting
     * creates a file path for this device, shows recording at 00:00 and rolls everything back if
     * startRecord returns nonzero. Stopping removes the seconds timer and tells the media index
     * about the file, then deletes the file if stopRecord failed. The toast follows the result.
     */
    private fun toggleRecording() {
        val ctx = activity ?: return
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showBottom2(ctx, getString(R.string.tips_no_sdcard)); return
        }
        if (!isRecording) {
            recordFilePath = FilePathUtil.createVideoFilePath(ctx, camera?.deviceId)
            FileUtils.createOrExistsFile(recordFilePath)
            // isRecording is set before startRecord, so the record icon and the recording checks
            // in other methods already see the new state.
            isRecording = true
            updateRecordState(true, "00:00")
            if (TencentIOT.getInstance().startRecord(recordFilePath) != 0) {
                ToastUtil.showCenter(activity, getString(R.string.toast_record_error))
                FileUtils.delete(recordFilePath)
                isRecording = false
                updateRecordState(false, "")
            } else {
                val msg = Message()
                msg.what = 91
                msg.arg1 = 0
                // Retry until the record timer message has been queued
                var ok = handler?.sendMessage(msg) ?: false
                while (!ok) {
                    ok = handler?.sendMessage(msg) ?: false
                }
            }
        } else {
            // isRecording is cleared first, so a nested call from release or showSleepView cannot
            // try to stop the recording twice.
            isRecording = false
            val rs = TencentIOT.getInstance().stopRecord()
            handler?.removeMessages(91)
            MediaFileDBUtils.notifyImageChanged(recordFilePath)
            if (rs == 0) {
                ToastUtil.showTop(ctx, ctx.resources.getString(R.string.toast_record_ok))
            } else {
                FileUtils.delete(recordFilePath)
                ToastUtil.showTop(ctx, ctx.resources.getString(R.string.toast_record_fail))
            }
            updateRecordState(false, "")
        }
    }

    /**
     * Forwards its first argument to shareDevice as the share name, and only while an activity is
     * attached.
     */
    private fun saveFirmwareVersion(deviceType: String, deviceId: String) {
        activity?.let { ctx ->
            shareDevice(deviceType)
        }
    }

    /**
     * Shows this device's last saved frame as the cover behind the monitor, if that file exists.
     * The device type defaults to 32 without a camera, and an exception while setting the bitmap
     * is ignored.
     */
    private fun loadThumbnail() {
        val type = camera?.deviceType ?:32

        val thumbPath = SimThumbnailUtils.getThumbnailFilePath(mActivity, type, camera?.deviceId ?: "")
        SimThumbnailUtils.checkThumbnailFile(thumbPath) { exists ->
            if (!exists) return@checkThumbnailFile
            SimThumbnailUtils.getThumbnail(thumbPath) { bmp ->
                runCatching { floatIcon?.setImageBitmap(bmp) }.onFailure { }
            }
        }


    }

    /**
     * Loads a signed, paged query of wonderful moments for this device and shows the newest
     * decrypted thumbnail on its card. The list is cleared first, so a skipped or failed request
     * leaves no stale uris. No request is made without a device id or when marvellousPermission is
     * 1.
     */
    private fun requestMarvellousList() {
        marvellousUris.clear()
        if (TextUtils.isEmpty(camera?.deviceId) || marvellousPermission == 1) return
        val uid = SpUtils.getString(activity, "USERUID")
        val devId = camera?.deviceId ?: ""
        val param = DeviceRequestParams.signPagedQuery(devId, "1", "5", uid!!)
        val url = ServerConfig.getBodyFromServer(
            "event/marvellous/v2/getMarvellousInfo",
            param, 0
        )

        activity?.let {
            OkHttp3Utils.getInstance().getAsync(url, object : BaseCallback<BabyProTencentMarvellousBean>() {
                override fun onSuccess(bean: BabyProTencentMarvellousBean?) {
                    // is_success 500713 sends the user to login, and 1 means success. Any other
                    // value, and a network error, leaves the card unchanged.
                    if (bean != null && 500713 == bean.is_success) {
                        Router.jumpToLogin(mActivity, true, true)
                    } else if (bean != null && bean.is_success == 1) {
                        // An empty list shows the empty layout and removes the previous image.
                        if (bean.data.data.isEmpty()) {
                            emptyLayout?.visibility = View.VISIBLE
                            marvellousImage!!.setImageDrawable(null)
                            return
                        }
                        // At most the first five entries are used, each with the last item of its
                        // info list. remaining counts the entries that will decrypt: five entries
                        // with one empty info list give 4, and the fourth callback refreshes the
                        // card.
                        val size = bean.data.data.size.coerceAtMost(5)
                        var remaining = (0 until size).count { bean.data.data[it].info.size > 0 }
                        for (idx in 0 until size) {
                            val dataBean = bean.data.data[idx]
                            val infos = dataBean.info
                            if (infos.size > 0) {
                                val info = infos[infos.size - 1]
                                val thumbnail = info.thumbnail
                                val secret = info.secretName
                                val localPath = AppConstants.DOWNLOAD_DIR
                                val camId = camera?.deviceId ?: ""
                                SimFileUtils.setImageDecrypt(mActivity, localPath, camId, thumbnail, secret) { uri ->
                                    marvellousUris.add(uri)
                                    // The refresh runs once every pending uri is in. Items
                                    // with an empty info list add no uri.
                                    if (--remaining == 0) {
                                        refreshWonderfulMoments()
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onError(call: Call, e1: IOException) {}
            })
        }
    }

    /**
     * Reads the stored quality index, default 1, and pairs it with the stream label that
     * startStream expects. For example, 2 gives (2, "standard") and 0 gives (0, "super/2k").
     */
    private fun getSaveQuality(): Pair<Int, String> {
        val q = MMKV.defaultMMKV().decodeInt("babypro_save_quality", 1)
        val label = when (q) {
            0 -> "super/2k"; 1 -> "high"; 2 -> "standard"; else -> "high"
        }
        return q to label

    }

    /**
     * Sets live sound and its icon. With a nonzero babyVoicePermission the sound is forced on
     * whatever the argument: on = false still gives autoPlay true.
     */
    private fun setSoundEnabled(on: Boolean) {
        autoPlay = babyVoicePermission != 0 || on
        TencentIOT.getInstance().setSound(autoPlay)
        setVoiceIcon(on)
    }

    /**
     * Fetches the OTA description for this device type. The firmware version is the text between
     * the first dot and ".zip" of versionNum: "fw.305.zip" gives "305". A notice is shown only
     * when no recording runs, the device reports that same version and saveVersion has not stored
     * it yet; otherwise isSleepModeOn is set.
     */
    private fun checkFirmwareUpdate(deviceVersion: String) {
        if (activity == null) return
        OkHttp3Utils.getInstance().postAsync(
            ServerConfig.getServerPath("ota/ota/getOtaContent", 0),
            UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceType("" + camera?.deviceType)),
            object : BaseCallback<UpdateContentBean>() {
                var firmwareVersion: String? = null

                override fun onSuccess(bean: UpdateContentBean?) {
                    val contentBean = bean ?: return
                    if (500713 == contentBean.is_success) {
                        Router.jumpToLogin(mActivity, true, true)
                    } else if (1 == contentBean.is_success) {
                        val data = contentBean.data ?: return
                        if (data.versionNum.endsWith(".zip")) {
                            firmwareVersion = data.versionNum.substring(
                                data.versionNum.indexOf(".") + 1,
                                data.versionNum.indexOf(".zip")
                            )
                        }

                        if (!TextUtils.isEmpty(data.content)) {
                            // The full-width bars in the OTA text become line breaks, and the
                            // result is kept in babyAge4 for the notice.
                            babyAge4 = data.content.replace("｜", "\n")

                            if (!isRecordLayoutShown() && !TextUtils.isEmpty(deviceVersion) && !TextUtils.isEmpty(firmwareVersion) && TextUtils.equals(
                                    deviceVersion,
                                    firmwareVersion
                                ) && checkDevice(deviceVersion)
                            ) {
                                showNotice(
                                    activity.getString(R.string.firmware_update_discover_new_version),
                                    babyAge4,
                                    firmwareVersion,
                                    activity.getString(R.string.firmware_download_final),
                                    activity.getString(R.string.dialog_permission_cancel),
                                    activity.getString(R.string.firmware_version_no)
                                )
                            } else {
                                setSleepModeOn(true)
                            }
                        }
                    }
                }

                override fun onError(call: Call, e1: IOException) {}
            })
    }

    /**
     * Turns each share flag into 0 (allowed) or 1 (any nonzero value). Null or empty JSON sets all
     * four to 0, so every action is allowed.
     */
    private fun applyPermissions(json: String?) {
        if (!json.isNullOrEmpty()) {
            val p = Gson().fromJson(json, SetPermissionBean::class.java)
            musicPermission = if (p.music != 0) 1 else 0
            marvellousPermission = if (p.marvellous != 0) 1 else 0
            allowSpeakPermission = if (p.allowSpeak != 0) 1 else 0
            collectPermission = if (p.collect != 0) 1 else 0
        } else {
            musicPermission = 0
            marvellousPermission = 0
            allowSpeakPermission = 0
            collectPermission = 0
        }
    }

    /**
     * Opens the settings screen for result with request code 1, which onActivityResult reads for a
     * renamed device. Before leaving, taps are disabled, the loading bar stops, sound is turned on
     * and the drawer menu closes.
     */
    private fun openSettings() {
        if (permissionStatus != 0) {
            activity?.let { ToastUtil.showBottom2(it, getString(R.string.account_authorization)) }
            return
        }
        updateControlState(false)

        val args = Bundle()
        args.putString("deviceName", camera?.name ?: "")
        args.putString("deviceId", camera?.deviceId ?: "")
        args.putInt("permissionStatus", permissionStatus)
        args.putInt("babyVoicePermission", babyVoicePermission)

        ActivityNavigator.startActivityForResult(activity, BabyProTencentSettingActivity::class.java, args, 1)
        hideControls()
        TencentIOT.getInstance().setSound(true)

        setLoading(false)
    }

    /**
     * When the watch-time rules in settings report the device as in use, the device list is told
     * to refresh and the activity finishes.
     */
    private fun checkWatchTime() {
        WatchTimeUtils.checkPermissionJson(settings) { isInUse ->
            if (isInUse) requestRefreshAndFinish()
        }
    }

    /**
     * Stops the loading animation and drops the reference to it.
     */
    private fun clearDisplay() {
        loadingAnimation?.stop(); loadingAnimation = null

    }

    var videoQuality = 1

    /**
     * Label for each quality index, used by setQuality: 0 is 2k, 1 is 1080 and 2 is 360.
     */
    private val resolutionLabels = intArrayOf(
        R.string.baby_monitor_resolution_2k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )

    var isSleeping: Boolean = false

    private var contentLayout: ConstraintLayout? = null

    private var dismissLayout: RelativeLayout? = null

    private var bottomLayout2: RelativeLayout? = null

    private var backButton2: ImageView? = null

    /**
     * Fills in the device id, permissions and names from the camera and reads the arguments.
     */
    private fun initDeviceInfo() {
        var id = BabyProTencentApp.productId
        if (id.length == 0) {
            id = camera?.productId + "/" + camera?.deviceName
        }
        deviceId = id
        permissionStatus = camera?.permissionStatus ?: 0
        babyVoicePermission = camera?.babyVoicePermission ?: 0
        titleView!!.text = camera?.name ?: getString(R.string.baby_monitor_pro)
        deviceNameSummary!!.text = camera?.name ?: getString(R.string.baby_monitor_pro)
        settings = camera?.settings
        titleView!!.setSingleLine(true)
        titleView!!.isSelected = true
        deviceNameSummary!!.setSingleLine(true)
        deviceNameSummary!!.isSelected = true
        // The drawer's flag is true for the owner, or when sharing allows control
        // (permissionControl "0").
        drawerLayout!!.permissionStatus = (
            permissionStatus == 0 || TextUtils.equals("0", camera?.permissionControl)
        )
        // A shared account hides the settings entry and sleep button and widens the spacer to 45
        // dp. Playback settings show only when review is allowed, the PTZ pad hides without
        // control permission, and the share flags are read from settings. For the owner, the
        // entries appear after 500 ms instead.
        if (permissionStatus != 0) {
            loadingView!!.visibility = View.GONE
            lockButton!!.visibility = View.GONE
            divider!!.visibility = View.VISIBLE
            val params = divider!!.layoutParams as RelativeLayout.LayoutParams
            params.width = resources.getDimensionPixelSize(R.dimen.dp_45)
            divider!!.layoutParams = params
            playbackSettingView!!.visibility =
                if (!TextUtils.equals("0", camera?.permissionReview)) View.GONE else View.VISIBLE
            if (!TextUtils.equals("0", camera?.permissionControl)) {
                controlView!!.visibility = View.GONE
            }
            parseSettings(settings)
        } else {
            loadingView?.postDelayed({ loadingView?.visibility = View.VISIBLE }, 500L)
            lockButton?.postDelayed({
                lockButton?.visibility = if (DisplayModeHelper.isElderlyMode()) View.GONE else View.VISIBLE
            }, 500L)
            divider?.postDelayed({ divider?.visibility = View.GONE }, 500L)
        }
        // babyAge is read only when arguments exist. Without them it stays null, and the fence
        // reminder never shows.
        val bundle = arguments ?: return
        babyAge = bundle.getString("babyAge")
    }

    /**
     * Updates the record button state based on fullscreen mode.
     */
    private fun updateRecordIcon(recording: Boolean, timeText: String) {
        videoButton!!.setEnabled(!recording)
        recordButton!!.setEnabled(!recording)

        // Full screen updates the landscape time and record icon, and portrait updates the
        // portrait ones. setLandscape brings the other set up to date on rotation.
        if (isFullScreen) {
            fullRecordTime!!.text = timeText
            fullRecordLayout!!.visibility = if (recording) View.VISIBLE else View.GONE
            recordButton!!.setImageResource(
                if (recording) R.drawable.live_view_iv_record_disable
                else R.drawable.live_view_iv_record_enable
            )
        } else {
            recordTimeView!!.text = timeText
            recordLayout!!.visibility = if (recording) View.VISIBLE else View.GONE
            videoButton!!.setImageResource(
                if (recording) R.drawable.simcam_window_video_press
                else R.drawable.simcam_window_video_nonpress
            )
        }
    }

    /**
     * Applies the quality setting and shows the given message as a toast.
     */
    private fun showError(q: Int, resId: Int) {
        // setQuality runs first, so the button labels change before the toast appears.
        setQuality(q)
        context?.let {
            val message = it.getResources().getString(resId)
            ToastUtil.showTop(it, message)
        }
    }

    /**
     * Stores the video scale and resizes the monitor and its side controls to match.
     */
    private fun setVideoScale(scale: Int) {
        MMKV.defaultMMKV().encode("VideoScale", scale)
        // scale indexes permissions, so only 0 and 1 fit. Scale 1 (16:9) uses 10 dp side margins
        // for the panel and PTZ pad; every other value uses 48 dp.
        resolutionButton!!.text = permissions!![scale]
        floatIcon?.let {
            AspectRatioLayouter.adjustLayout(context!!, it, R.id.monitor_top, scale)
        }
        monitor?.let {
            AspectRatioLayouter.adjustLayout(context!!, it, R.id.monitor_top, scale)
        }
        contentLayout?.let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.marginEnd = ScreenUtils.dpToPx(context, if (scale == 1) 10f else 48f)
            it.layoutParams = params
        }
        controlView?.let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.marginStart = ScreenUtils.dpToPx(context, if (scale == 1) 10f else 48f)
            it.layoutParams = params
        }
    }

    /**
     * Called for the YSGN and privete flags and from updateDeviceStatus, and isSleeping keeps the
     * last flag. While sleeping, the MP3 state is zeroed, so onInfoSeiPlayInfo hides the FM
     * button.
     */
    private fun setSleepViewState(sleeping: Boolean) {
        isSleeping = sleeping
        if (sleeping) {
            BabyProTencentApp.data?.mp3_state = 0
            lifecycleScope.launch(Dispatchers.Main) {
                showSleepView()
            }
        } else {
            if (babyStateLayout?.visibility == View.VISIBLE) {
                // Lets the handler update the sleep layout that is still shown
                handler?.sendEmptyMessage(661)
            }
        }
    }

    /**
     * Asks the device for its online state, AI mode and MP3 playback info.
     */
    @Synchronized
    private fun queryDeviceState() {
        // Each reply comes back through commandCallback and is merged into BabyProTencentApp.data.
        // forceRefresh, requestDeviceData and queryStatus all send these same three commands.
        sendCommand("CHECK_ONLINE")
        sendCommand("GetAIMode")
        sendCommand("GET_MP3_PLAYINFO")
    }

    /**
     * Sets up a single-line scrolling label. Marquee text scrolls only while the view is selected
     * or focused, and the last steps arrange both. A null view is left as it is.
     */
    private fun setMarqueeStyle(view: TextView?) {
        if (view != null) {
            view.maxLines = 9
        }
        if (view != null) {
            view.ellipsize = TextUtils.TruncateAt.MARQUEE
        }
        if (view != null) {
            view.isSingleLine = true
        }
        if (view != null) {
            view.isSelected = true
        }
        if (view != null) {
            view.isFocusable = true
        }
        if (view != null) {
            view.isFocusableInTouchMode = true
        }
    }

    /**
     * Routes taps to onClick, except the album and settings entries. cardView gets two listeners
     * in turn, and the later clickListener replaces onClick for it. The drawer drag callback and
     * PTZ listeners are attached here, and a tap on the monitor toggles the overlay controls.
     */
    private fun bindClickListeners() {
        captureImage!!.setVisibility(View.VISIBLE)
        floatWindowButton!!.setVisibility(View.VISIBLE)
        backButton!!.setOnClickListener(this)
        captureImage!!.setOnClickListener(this)
        floatWindowButton!!.setOnClickListener(this)
        actionButton!!.setOnClickListener(this)
        videoButton!!.setOnClickListener(this)
        photoButton!!.setOnClickListener(this)
        muteButton!!.setOnClickListener(this)
        monitor!!.setOnSurfaceRenderListener(this)
        pictureButton!!.setOnClickListener(this)
        cardImage!!.setOnClickListener(this)
        backButton2!!.setOnClickListener(this)
        deviceStateIcon!!.setOnClickListener(this)
        cardView!!.setOnClickListener(this)
        lockButton!!.setOnClickListener(this)
        deviceStateSubView!!.setOnClickListener(this)
        setControlsEnabled(false)
        fullBackVideoView!!.setOnClickListener(this)
        recordButton!!.setOnClickListener(this)
        landscapeVoiceIcon!!.setOnClickListener(this)
        fullSpeakButton!!.setOnClickListener(this)
        primaryButton!!.setOnClickListener(this)
        resolutionButton!!.setOnClickListener(this)
        extraButton!!.setOnClickListener(this)
        sleepCard!!.setOnClickListener(this)
        cardView2!!.setOnClickListener(this)
        bottomLayout2!!.setOnClickListener(this)
        contentLayout!!.setOnClickListener(this)
        bottomBar!!.setFocusable(false)
        actionTextLeft!!.setOnClickListener(this)
        actionTextRight!!.setOnClickListener(this)
        playbackSettingView!!.setOnClickListener(this)
        cardView!!.setOnClickListener(clickListener)
        dismissLayout!!.setOnClickListener(clickListener)
        setupDrawerCallback()
        bindControlListeners()
        monitor!!.setOnClickListener(View.OnClickListener { v: View? -> updateControlsVisibility() })
    }

    /**
     * Sets the width from a dimension resource. The view's parent must be a ConstraintLayout, or
     * the cast throws.
     */
    private fun setViewWidth(view: TextView?, expectedWidth: Int) {
        if (view != null) {
            val layoutParams = view.getLayoutParams() as ConstraintLayout.LayoutParams

            layoutParams.width = resources.getDimensionPixelSize(expectedWidth)
            view.setLayoutParams(layoutParams)
        }
    }

    private var loadingTipLayout: LinearLayout? = null

    private var drawerControlLayout: VerticalDrawerControlLayout? = null

    private var fullScreenTitleLayout: RelativeLayout? = null

    private var fullScreenBottomLayout: ConstraintLayout? = null

    private var snapshotImage: ImageView? = null

    private var videoRecordImage: ImageView? = null

    private var fullControlImage: ImageView? = null

    private var fullVideoRecordImage: ImageView? = null

    private var voiceImage: ImageView? = null

    private var floatWindowImage: ImageView? = null

    private var menuImage: ImageView? = null

    private var fullRecordTimeTv: TextView? = null

    private var qualityButton: ButtonM? = null

    private var scaleButton: ButtonM? = null

    private var mainCard: CardView? = null

    private var musicCard: CardView? = null

    private var tvPtz: TextView? = null

    private var tvChangeRoute: TextView? = null

    private var deviceController: FirmwareUpdateDialog? = null

    private var currentPosition = 0

    private var currentText = ""

    /**
     * Direction callback shared by both PTZ pads, assigned in the init block. It forwards 0 to 3
     * to sendDirection.
     */
    private val onControlListener: (Int) -> Unit

    /**
     * Drag progress 0 means the drawer is closed: the menu icon goes back to unselected, the bar
     * gets its rounded background and isControlsVisible turns true. Any other progress marks the
     * menu as open. While recording, or without an activity, drag changes are ignored.
     */
    private fun setupDrawerCallback() {
        drawerControlLayout!!.setOnDragCallback(object : VerticalDrawerControlLayout.DragCallback {
            override fun onProgress(progress: Float) {
                if (isRecordLayoutShown()) {
                    return
                }
                if (activity == null) {
                    return
                }
                if (progress == 0f) {
                    setControlsVisible(true)
                    menuIcon!!.setImageResource(R.drawable.babypro_menu_unselect)
                    containerLayout!!.background =
                        activity!!.resources.getDrawableForDensity(
                            R.drawable.shape_ractangle_bottom_witer_rad15, 0, null
                        )
                    return
                }
                setControlsVisible(false)
                menuIcon!!.setImageResource(R.drawable.babypro_menu_select)
                containerLayout!!.setBackgroundColor(
                    activity!!.resources.getColor(R.color.white, null)
                )
            }
        })
    }

    /**
     * Looks up the landscape views. fullRecordLayout and controlView are assigned only here, and
     * assignViews copies several of the others into the fields used by onClick and the layout
     * code, so this must run before it.
     */
    private fun bindFullscreenViews() {
        floatWindowImage = rootView?.findViewById(R.id.full_float_window)
        fullScreenBottomLayout = rootView?.findViewById(R.id.ll_fullscreen_bottom)
        fullScreenTitleLayout = rootView?.findViewById(R.id.rl_fullscreen_title)
        snapshotImage = rootView?.findViewById(R.id.btn_full_snapshot)
        videoRecordImage = rootView?.findViewById(R.id.btn_full_videoRecord)
        fullControlImage = rootView?.findViewById(R.id.btn_full_speak)
        voiceImage = rootView?.findViewById(R.id.btn_local_voice)
        qualityButton = rootView?.findViewById(R.id.qualitychange_bt)
        scaleButton = rootView?.findViewById(R.id.videoScale)
        fullRecordTimeTv = rootView?.findViewById(R.id.fullRecord_time)
        fullRecordLayout = rootView?.findViewById(R.id.fullRecord_layout)
        fullVideoRecordImage = rootView?.findViewById(R.id.fullback_video)
        controlView = rootView?.findViewById(R.id.landscapeControl)
        scaleButton?.visibility = View.VISIBLE
    }

    private fun bindControlListeners() {
        controlView?.setOnControlListener(onControlListener)
        controlMenuView?.setOnControlListener(onControlListener)
    }

    private fun restartLoading() {
        hideControls()
        cancelDialog()

        startProgress(90f)
    }

    /**
     * Opens the connection-check popup for device type 32 with the product id of the app-wide
     * camera. The tapped view is not read.
     */
    private fun openRouteSettings(view: View) {
        val activity = activity
        val camera = BabyProTencentApp.camera
        popupView = XPopup.Builder(activity).asCustom(BabyCheckConnectPopupView(activity, 32, camera?.productId)).show()
    }

    /**
     * Registers the shared FloatWindowReceiver for the float-window action. getContentView calls
     * it when overlay permission already exists, and onOverlayPermissionResult calls it after a
     * grant. openFloatWindow's broadcast is meant for this receiver.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun registerFloatWindowReceiver() {
        val filter = IntentFilter()
        filter.addAction("com.bridarex.cn.aiothd.action.FLOATWINDOW")
        // From API 33 the exported flag can be passed. RECEIVER_NOT_EXPORTED keeps broadcasts sent by
        // other apps from the shared receiver. Older versions take no flag, which is why the lint
        // warning is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity?.registerReceiver(FloatWindowReceiver.getInstance(), filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity?.registerReceiver(FloatWindowReceiver.getInstance(), filter)
        }
    }

    /**
     * Reached when a bar aimed at 90 gets there without a frame. The timer stops, the slow tip and
     * route link show, and the controls stop taking taps. While channelId is at most 11 the tip
     * ends in an underlined change-route span that runs changeRoute; otherwise the full-width
     * comma is removed and no route link is added to the tip.
     */
    private fun showConnectSlowTip() {
        stopProgress()
        loadingTipLayout!!.visibility = View.VISIBLE
        autoReloadLayout!!.visibility = View.GONE
        tvPtz?.visibility = View.VISIBLE
        tvChangeRoute?.visibility = View.VISIBLE
        // tvChangeRoute is changeRouteLink, and tapping it opens the connection-check popup.
        tvChangeRoute?.setOnClickListener(::openRouteSettings)
        setControlsEnabled(false)
        if (channelId <= 11) {
            SpanUtils.with(tvPtz)
                .append(resources.getString(R.string.device_connect_slow))
                .setForegroundColor(resources.getColor(R.color.white, null))
                .append(resources.getString(R.string.change_route))
                .setClickSpan(object : ClickableSpan() {
                    override fun onClick(view: View) {
                        this@BabyProTencentDeviceFragment.onDeviceOffline()
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.setColor(resources.getColor(R.color.growth_tips_color, null))
                        ds.setUnderlineText(true)
                    }
                })
                .create()
        } else {
            val text = resources.getString(R.string.device_connect_slow).replace("，", "")
            SpanUtils.with(tvPtz)
                .append(text)
                .setForegroundColor(resources.getColor(R.color.white, null))
                .create()
        }
    }

    /**
     * Shows the first-run guide under a fixed label with alwaysShow(false). It is skipped while
     * the fragment is hidden or the activity is finishing. Simple mode leaves out the menu and
     * sleep pages, because applySimpleMode hides those views.
     */
    private fun showGuide() {
        if (isHidden) {
            return
        }
        val menuPage = GuidePage.newInstance().addHighLight(menuImage, HighLight.Shape.CIRCLE)
            .setLayoutRes(R.layout.babyprotencent_view_guide_menu)
        val shape = HighLight.Shape.ROUND_RECTANGLE
        val sleepPage = GuidePage.newInstance()
            .addHighLight(sleepCard, shape, 35, 0, RelativeGuide(R.layout.babyprotencent_view_guide_sleep, 48))
        val musicPage = GuidePage.newInstance()
            .addHighLight(musicCard, shape, 35, 0, RelativeGuide(R.layout.babyprotencent_view_guide_music, 80))
        val videoPage = GuidePage.newInstance()
            .addHighLight(mainCard, shape, 43, 0, RelativeGuide(R.layout.babyprotencent_view_guide2, 48))
        val activity = activity
        if (activity != null && !activity.isFinishing) {
            val builder = NewbieGuide.with(activity)
            builder.setLabel("BabyProTencentDeviceGuide")
            builder.alwaysShow(false)
            if (!DisplayModeHelper.isElderlyMode()) {
                builder.addGuidePage(menuPage)
                builder.addGuidePage(sleepPage)
            }
            builder.addGuidePage(musicPage)
            builder.addGuidePage(videoPage)
            builder.show()
        }
    }

    private fun showFirmwareDialog(
        targetVer: String,
        changeLog: String,
        fileSize: Int,
        fileUrl: String
    ) {
        val activity = activity ?: return
        // Only one firmware dialog per fragment: deviceController stays set once the dialog has
        // been shown.
        if (ActivityUtils.isActivityAlive(activity) && deviceController == null) {
            deviceController = FirmwareUpdateDialog.newInstance(
                targetVer,
                changeLog,
                fileSize,
                fileUrl,
                32,
                this
            )
            deviceController?.setCancelable(false)
            deviceController?.show(getParentFragmentManager(), "firmwareDialog")
        }
    }

    /**
     * Shown when 2k is picked but the per-device flag is not set. Both buttons restart the stream
     * at "super/2k" and store quality 0. Only the cancel side, the don't-remind text, also writes
     * the flag, so later 2k picks skip this dialog. In full screen the dialog is half the screen
     * width and immersive.
     */
    private fun showFhdUnsupported() {
        val activity = activity ?: return
        val content = resources.getString(R.string.baby_2k_content)
        val rightTip = resources.getString(R.string.baby_2k_not_reminder)
        val confirm = resources.getString(R.string.confirm)
        val color = resources.getColor(R.color.app_color, null)
        CommonDialog.getOrCreate(activity)
            .setContentWithGravity(
                content,
                activity.resources.getColor(R.color.black, null),
                Gravity.START
            )
            .setCancelTextAndColor(rightTip, activity.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(confirm, color)
            .apply {
                if (isFullScreen) {
                    this.setDialogWidth((ScreenUtils.getScreenWidth(activity) * 0.5).toInt())
                    this.setImmersive(true)
                }
            }
            .setDialogGravity(Gravity.CENTER)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                    markDeviceSeen()
                    TencentIOT.getInstance().stopStream()
                    TencentIOT.getInstance().startStream(
                        streamMonitor, "super/2k", 0, autoAdjust
                    )
                    onSurfaceSizeChanged(0, R.string.live_view_switching_to_fhd_please_wait)
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    TencentIOT.getInstance().stopStream()
                    TencentIOT.getInstance().startStream(
                        streamMonitor, "super/2k", 0, autoAdjust
                    )
                    onSurfaceSizeChanged(0, R.string.live_view_switching_to_fhd_please_wait)
                }
            }).show()
    }

    /**
     * Confirm opens the system overlay-permission screen through albumLauncher, and its result
     * goes to onOverlayPermissionResult. Cancel only closes the dialog.
     */
    private fun showFloatWindowPermissionDialog() {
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
                    albumLauncher.launch(Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"))
                }
            }).show()
    }

    private var bottomLeftLayout: RelativeLayout? = null

    private var isSleepModeOn: Boolean = false

    private var isControlsVisible: Boolean = true

    /**
     * Binds the portrait views by id. Several fields hold views whose ids do not match their
     * names, and assignViews fills in the aliases afterwards. The audio player setup and the VIP
     * badge come last, because both need these views.
     */
    private fun bindViews() {
        titleView = rootView?.findViewById(R.id.tv_title)
        controlImage = rootView!!.findViewById(R.id.update_firmware_tips)
        backButton2 = rootView?.findViewById(R.id.iv_back)
        backImage = rootView?.findViewById(R.id.iv_cover)
        monitor = rootView?.findViewById(R.id.tv_monitor)
        backButton = rootView?.findViewById(R.id.full_screen)
        captureImage = rootView?.findViewById(R.id.float_window)
        videoButton = rootView?.findViewById(R.id.bt_videoRecord)
        recordTimeView = rootView?.findViewById(R.id.tv_record_time)
        photoButton = rootView?.findViewById(R.id.bt_speak)
        muteButton = rootView?.findViewById(R.id.bt_voice)
        fullScreenLayout = rootView?.findViewById(R.id.rlayout_reconding)
        actionButton = rootView?.findViewById(R.id.quality_change)
        pictureButton = rootView?.findViewById(R.id.bt_picture)
        bottomBarLayout = rootView!!.findViewById(R.id.monitor_top)
        noPictureLayout = rootView?.findViewById(R.id.noPictureLayout)
        cardView = rootView?.findViewById(R.id.rl_picture)
        bottomLeftLayout = rootView?.findViewById(R.id.rl_portrait_title)
        bottomLayout = rootView?.findViewById(R.id.bottomLayout)
        cardView2 = rootView!!.findViewById(R.id.card_fm)
        dismissLayout = rootView?.findViewById(R.id.rl_setting)
        cardImage = rootView?.findViewById(R.id.iv_light)
        floatIcon = rootView?.findViewById(R.id.iv_monitor_background)
        babyStateLayout = rootView?.findViewById(R.id.cl_baby_state)
        deviceStateIcon = rootView?.findViewById(R.id.iv_device_state)
        deviceStateView = rootView?.findViewById(R.id.tv_device_state)
        deviceStateSubView = rootView?.findViewById(R.id.tv_device_state01)
        lockButton = rootView?.findViewById(R.id.iv_sleep)
        sleepCard = rootView?.findViewById(R.id.card_sleep)
        floatLayout = rootView?.findViewById(R.id.fl_fm_button)
        sdCardIcon = rootView!!.findViewById(R.id.iv_sdcard)
        loadingView = rootView?.findViewById(R.id.tv_setting)
        divider = rootView!!.findViewById(R.id.view_space)
        bottomBar = rootView?.findViewById(R.id.monitor_control)
        scrollView = rootView?.findViewById(R.id.scrollView)
        loadingLayout = rootView?.findViewById(R.id.proLoadingLayout)
        progressView = rootView?.findViewById(R.id.proLoadingView)
        drawerLayout = rootView?.findViewById(R.id.vertical_drawer_control_layout)
        controlMenuView = rootView?.findViewById(R.id.controlMenuView)
        actionTextLeft = rootView?.findViewById(R.id.btn_menu_reset)
        actionTextRight = rootView?.findViewById(R.id.btn_menu_fence)
        deviceNameSummary = rootView?.findViewById(R.id.tv_title_full)
        playbackSettingView = rootView?.findViewById(R.id.tv_playback_setting)
        currentMusicView = rootView?.findViewById(R.id.tv_cur_music)
        modeText = rootView?.findViewById(R.id.tv_wifi_offline_size)
        connectSlowTip = rootView?.findViewById(R.id.deviceConnectState)
        changeRouteLink = rootView?.findViewById(R.id.checkReasonView)
        audioPlayer.setup(activity, drawerLayout, floatLayout, onOpenCallback, onCloseCallback)
        loadVipStatus()
    }

    /**
     * Monitor tap. In portrait the bottom strip slides in or out; in full screen the title bar,
     * the side panel and, for accounts with control permission, the PTZ pad do the same. The first
     * layout's current visibility decides the direction, and each animation lasts 300 ms.
     */
    private fun updateControlsVisibility() {
        if (!isFullScreen) {
            bottomLayout!!.run {
                if (visibility == View.VISIBLE) {
                    ViewAnimUtils.hideWithAnim(this, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L)
                } else {
                    ViewAnimUtils.showWithAnim(this, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L)
                }
            }
        } else {
            bottomLayout2!!.run {
                if (visibility == View.VISIBLE) {
                    ViewAnimUtils.hideWithAnim(this, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L)
                    ViewAnimUtils.hideWithAnim(contentLayout, ViewAnimUtils.Anim.RIGHT_TO_LEFT, 300L)
                    ViewAnimUtils.hideWithAnim(controlView, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L)
                } else {
                    ViewAnimUtils.showWithAnim(this, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L)
                    ViewAnimUtils.showWithAnim(contentLayout, ViewAnimUtils.Anim.RIGHT_TO_LEFT, 300L)
                    if (permissionStatus == 0 || TextUtils.equals("0", camera?.permissionControl)) {
                        ViewAnimUtils.showWithAnim(controlView, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L)
                    }
                }
            }
        }
    }

    /**
     * Draws the voice icon for the current orientation and sets AudioState.voiceMode to 6 for true
     * and 5 for false.
     */
    private fun setVoiceIcon(muted: Boolean) {
        if (isFullScreen) {
            landscapeVoiceIcon!!.setImageResource(
                if (muted) R.drawable.live_view_iv_voice_disable else R.drawable.live_view_iv_voice_enable
            )
        } else {
            muteButton!!.setImageResource(
                if (muted) R.drawable.simcam_window_voice_nonpress else R.drawable.simcam_window_voice_press
            )
        }
        AudioState.voiceMode = if (muted) 6 else 5
    }

    private fun noOpClick(view: View) {}

    /**
     * Offline view. The video area hides, and the state panel shows the offline icon with a
     * two-part message whose tappable second half opens or closes the music list popup. A running
     * recording is stopped.
     */
    private fun showOfflineState() {
        cancelDialog()
        modeText!!.visibility = View.GONE
        bottomBarLayout!!.visibility = View.INVISIBLE
        deviceStateSubView!!.visibility = View.GONE
        babyStateLayout!!.visibility = View.VISIBLE
        deviceStateIcon!!.setImageResource(R.drawable.device_offline)
        deviceStateIcon!!.isEnabled = false
        context?.let { act ->
            SpanUtils.with(deviceStateView)
                .append(act.resources.getString(R.string.baby_device_offline_1))
                .setForegroundColor(act.resources.getColor(R.color.white, null))
                .append(" ")
                .append(act.resources.getString(R.string.baby_device_offline_2))
                .setForegroundColor(act.resources.getColor(R.color.app_color, null))
                .setClickSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val popup = musicListPopup
                        if (popup != null && popup.isShow) {
                            musicListPopup!!.dismiss()
                        } else {
                            musicListPopup = MusicListPopup.show(context!!)
                        }
                    }
                })
                .create()
        }
        if (isRecording) {
            toggleRecording()
        }
    }

    /**
     * The VIP badge shows only for device types listed in ServerConfig.deviceTypes, set from the
     * owner's VIP status. The host must be an AppCompatActivity for the cast.
     */
    private fun loadVipStatus() {
        val vipIcon = rootView?.findViewById<AppCompatImageView>(R.id.vipStatusView)
        if (ServerConfig.deviceTypes.contains(camera?.deviceType ?: 0)) {
            vipIcon?.visibility = View.VISIBLE
            val compatActivity = activity as AppCompatActivity
            VipStatusHelper().queryVipStatus(compatActivity, camera?.originalUid ?: "") { isVip, _, _, _ -> vipIcon?.setImageResource(if (isVip) R.drawable.vip_1 else R.drawable.vip_0) }
        } else {
            vipIcon?.visibility = View.GONE
        }
    }

    /**
     * Opens (true) or closes the drawer menu and keeps isControlsVisible as its opposite; the
     * reset and fence buttons check that flag. The bar is flat white while open and rounded when
     * closed. Nothing happens without a context or drawer, and a drawer already in the asked state
     * is left alone.
     */
    private fun setLoading(loading: Boolean) {
        isControlsVisible = !loading
        context?.let { act ->
            drawerLayout?.let { dl ->
                if (!loading) {
                    if (dl.isOpen()) {
                        bottomBar!!.background = act.resources.getDrawableForDensity(
                            R.drawable.shape_ractangle_bottom_witer_rad15, 0, null
                        )
                        dl.animateClose()
                    }
                } else if (!dl.isOpen()) {
                    bottomBar!!.setBackgroundColor(act.resources.getColor(R.color.white, null))
                    dl.animateOpen()
                }
            }
        }
    }

    /**
     * A positive babyState counts as connected: 1004 does, while -1003, -1004 and 0 do not. A
     * missing camera reads as 0.
     */
    private fun hasBabyState(): Boolean {
        return (camera?.babyState ?: 0) > 0
    }

    private fun handleSdCardStatus(state: String?) {
        if (state != "1" && state != "2") {
            DeviceSDUtils.clearSdState(camera?.deviceId)
            sdCardDialog?.dismiss()
            sdCardDialog = null
        } else {
            // The status dialog is built once and kept until the state turns normal. Its flag comes
            // from the first state seen ("1" gives true), and a later change between "1" and "2"
            // does not rebuild it.
            if (sdCardDialog == null) {
                sdCardDialog = DeviceSDUtils.createSdStatusDialog(requireContext(), state == "1")
            }
            // State "2" also offers formatting, once per fragment and only to the owner;
            // confirming sends FORMAT_SDCARD.
            if (state == "2" && formatSdCardDialog == null && permissionStatus == 0) {
                formatSdCardDialog = DeviceSDUtils.showSdExceptionDialog(activity, camera?.deviceId) {
                    sendCommand("FORMAT_SDCARD")
                }
            }
        }
    }

    /**
     * Per-device flag in the BABY2 preferences. It reads false until markDeviceSeen writes it.
     */
    private fun is2kSupported(): Boolean {
        return SPUtils.getInstance("BABY2").getBoolean("BABY2_2K_" + camera?.deviceId)
    }

    /**
     * True unless the version equals the one saveVersion stored for this device.
     */
    private fun isVersionChanged(version: String?): Boolean {
        val store = SPUtils.getInstance("BABY2")
        val oldVersion = store.getString("BABY2_VER_" + camera?.deviceId)
        return !TextUtils.equals(version, oldVersion)
    }

    /**
     * Shown when the menu's fence button finds FENCE_ACTIVITY "0". Confirm disables taps and opens
     * the fence screen, or, with no fence info yet, only re-queries the device. The dialog is
     * persistent, so only its buttons close it.
     */
    private fun showFenceDialog() {
        val act = context ?: return
        val message = act.resources.getString(R.string.fence_dialog_tips01)
        val cancelText = act.resources.getString(R.string.Cancel)
        val setText = act.resources.getString(R.string.fence_dialog_tips_set)
        val dialog = CommonDialog.getOrCreate(act)
            .setContentAndColor(message, act.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancelText, act.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(setText, act.resources.getColor(R.color.app_color, null))
            .setPersistent(true)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    updateEnabled(false)
                    dialog.dismiss()
                    if (BabyProTencentApp.getFenceInfo() == null) {
                        forceRefresh()
                    } else {
                        ActivityNavigator.startActivity(context, BabyProTencentVirtualFenceActivity::class.java, null)
                    }
                }
            })
        dialog.show()
    }

    /**
     * Posts the NeedRefresh event for other listeners, then closes the host activity.
     */
    private fun requestRefreshAndFinish() {
        EventBus.getDefault().post(KeyValueSlot("NeedRefresh", null))
        ActivityNavigator.finishActivity(activity)
    }

    /**
     * Confirm sends SET_SLEEP_MODE with 1 or 0 and turns sound on. The view changes only when the
     * device's next YSGN or privete flag arrives. The sleep button passes true and the wake text
     * passes false.
     */
    private fun showSleepModeDialog(enable: Boolean) {
        val act = context ?: return
        val message = act.resources.getString(
            if (enable) R.string.camera_turn_off else R.string.camera_turn_on
        )
        CommonDialog.getOrCreate(act)
            .setContentAndColor(message, resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(
                resources.getString(R.string.Cancel),
                resources.getColor(R.color.basis_gray, null)
            )
            .setConfirmTextAndColor(
                resources.getString(R.string.confirm),
                resources.getColor(R.color.app_color, null)
            )
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    setDeviceStatusText("SET_SLEEP_MODE," + (if (enable) 1 else 0))
                    setSoundEnabled(true)
                }
            }).show()
    }

    private var isRemindEnabled = true

    private var hasNewVersion = false

    private var connecting = false

    private var connected = false

    private var babyAge2 = ""

    /**
     * Overlay-permission launcher. getContentView registers it only when the permission is missing
     * at that point.
     */
    private lateinit var albumLauncher: ActivityResultLauncher<Intent>

    /**
     * Shows the cover and loading panel and starts ticking toward the target. While connecting is
     * set, a second start returns, so overlapping attempts share one bar until hideControls clears
     * the flag. Ticks go to the handler as messages, so views change on the main looper.
     */
    private fun startProgress(target: Float) {
        if (connecting) return
        stopProgress()
        connecting = true
        floatIcon!!.visibility = View.VISIBLE
        loadingLayout!!.visibility = View.VISIBLE
        autoReloadLayout?.visibility = View.GONE
        connectSlowTip?.visibility = View.GONE
        changeRouteLink?.visibility = View.GONE
        progressView!!.setMaxNum(PERCENTAGE_MAX.toFloat())
        progressTimer.start(0L, PROGRESS_TIMER_PERIOD_MS) {
            val msg = Message()
            msg.what = PROGRESS_UPDATE_MSG
            msg.obj = target
            handler?.sendMessage(msg)
        }
    }

    /**
     * Relink path, used by onHiddenChanged when the camera was marked as lost. The bar restarts,
     * the state panel gives way to the video area and the voice icon matches autoPlay.
     */
    private fun onProgressComplete() {
        startProgress(PERCENTAGE_MAX.toFloat())
        babyStateLayout!!.visibility = View.GONE
        bottomBarLayout!!.visibility = View.VISIBLE
        setVoiceIcon(autoPlay)
        // Stops recording and speech before stopping the stream. The link is opened again 500 ms
        // later, and its CONNECTED status starts the stream.
        clearPendingCommands()
        BabyProTencentApp.release()
        handler?.postDelayed({ reconnectDevice() }, 500L)
    }

    /**
     * Asks the server to move the device to route channelId, with showDefaultDialog shown while
     * waiting. Success restarts the connection through onRouteChanged, and failure reopens the
     * link through onConnectFailed.
     */
    private fun changeRoute() {
        showDefaultDialog()
        camera?.let {
            DeviceStatusUtil.changeOtaRoute(
                it.deviceName,
                it.productId,
                channelId.toString(),
                { onRouteChanged(this) },
                { onConnectFailed(this) }
            )
        }
    }

    /**
     * One connection attempt. The no-frame timer starts first, so even without network the reload
     * view appears after five seconds. With network, the bar, the moments card, the stream, sound,
     * the talk icon and taps all start.
     */
    private fun showRetryState() {
        startAutoTimer()
        if (activity == null) return
        if (!ScreenUtils.isNetworkConnected(activity)) {
            ToastUtil.showBottom2(activity, activity.resources.getString(R.string.no_net))
            return
        }
        startProgress(PERCENTAGE_MAX.toFloat())
        requestMarvellousList()
        connectStream()
        setSoundEnabled(autoPlay)
        updateSpeakIcon(isMuted)
        setControlsEnabled(true)
    }

    /**
     * Hides the cover and loading panel and stops the bar. Clearing connecting lets the next
     * startProgress run.
     */
    private fun hideControls() {
        floatIcon!!.visibility = View.GONE
        connecting = false
        loadingLayout!!.visibility = View.GONE
        stopProgress()
    }

    /**
     * Stops the no-frame timer. The -1 also makes any tick already under way return at once.
     */
    private fun stopReconnect() {
        reconnectTimer.stop()
        autoTimerCount = -1
        connected = false
    }

    /**
     * Stores the version that isVersionChanged compares against, keyed by device id in the BABY2
     * preferences.
     */
    private fun saveVersion(version: String) {
        SPUtils.getInstance("BABY2").put("BABY2_VER_${camera?.deviceId}", version)
    }

    /**
     * Recording and talk are ended before stopStream, so the file and the speech channel close
     * while the stream still runs.
     */
    private fun clearPendingCommands() {
        if (isRecording) {
            toggleRecording()
        }
        if (isMuted) {
            updateSpeakIcon(false)
            TencentIOT.instance.stopSpeech(deviceId ?: "")
            isMuted = false
        }
        TencentIOT.instance.stopStream()
    }

    /**
     * Asks the server for the newest firmware of this device type. The text between the first dot
     * and ".zip" is compared as a number with VER, cut at its last slash. For example,
     * "fw.305.zip" against VER "300/v3" gives 305 > 300, so CHECK_UPDATE,305 is sent and
     * hasNewVersion set. Nothing happens without device data.
     */
    private fun checkFirmwareUpdate() {
        OkHttp3Utils.getInstance().postAsync(
            ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0),
            UrlParamUtil.toDataMap(
                RequestParamBuilder.buildDeviceTypeParams(camera?.deviceType ?: 32)
            ),
            object : JsonCallback<FirmwareVersionBean>() {
                override fun onError(call: Call, e: IOException) {}

                override fun onSuccess(response: FirmwareVersionBean?) {
                    response?.let {
                        if (BabyProTencentApp.data == null) return
                        if (it.is_success == 1) {
                            if (it.data.contains(".zip")) {
                                // The firmware version sits between the first "." and ".zip"
                                babyAge2 = it.data.substring(it.data.indexOf(".") + 1, it.data.indexOf(".zip"))
                            }
                            var deviceVer = BabyProTencentApp.data!!.VER
                            if (deviceVer.contains("/")) {
                                val lastSlash = deviceVer.lastIndexOf("/")
                                deviceVer = deviceVer.substring(0, lastSlash)
                            }
                            if (!TextUtils.isEmpty(babyAge2) && !TextUtils.isEmpty(deviceVer) &&
                                babyAge2.toInt() > deviceVer.toInt()
                            ) {
                                setDeviceStatusText("CHECK_UPDATE,$babyAge2")
                                hasNewVersion = true
                            }
                        }
                    }
                }
            }
        )
    }

    /**
     * Finishes the host activity and sends the camera, settings and sound state in an ordered
     * broadcast limited to this package. The receiver from registerFloatWindowReceiver takes over
     * the view.
     */
    private fun openFloatWindow() {
        activity?.finish()
        val intent = Intent().apply {
            action = "com.bridarex.cn.aiothd.action.FLOATWINDOW"
            setPackage(activity?.packageName)
        }
        val bundle = Bundle()
        bundle.putString("IOT-CAMERA", camera.toString())
        bundle.putString("type", "tencent")
        bundle.putBoolean("isVolumeMute", autoPlay)
        bundle.putString("deviceType", "babypro-tencent")
        bundle.putString("settings", settings)
        intent.putExtras(bundle)
        activity?.sendOrderedBroadcast(intent, null)
    }

    /**
     * When the FM button is showing, it hides, the music label goes back to the FM hint at 120 dp
     * and the local player stops.
     */
    private fun hideFloatLayout() {
        if (floatLayout?.visibility == View.VISIBLE) {
            floatLayout!!.visibility = View.GONE
            setViewWidth(currentMusicView, R.dimen.dp_120)
            currentMusicView?.text = getString(R.string.baby_FM_tips)
            audioPlayer.stop()
        }
    }

    private fun markDeviceSeen() {
        val key = "BABY2_2K_${camera?.deviceId}"
        SPUtils.getInstance("BABY2").put(key, true)
    }

    /**
     * Only the timer stops here; the panel and the connecting flag are handled by hideControls.
     */
    private fun stopProgress() {
        progressTimer.stop()
    }

    /**
     * Swaps the portrait and landscape layers. The voice, talk and record indicators are redrawn
     * from the current state, since only the visible set was kept up to date. In landscape the PTZ
     * pad shows only for accounts with control permission.
     */
    private fun setLandscape(isLandscape: Boolean) {
        isFullScreen = isLandscape
        setVoiceIcon(autoPlay)
        updateSpeakIcon(isMuted)
        if (isFullScreen) {
            fullRecordLayout!!.visibility = if (isRecording) View.VISIBLE else View.GONE
            recordButton!!.setImageResource(if (isRecording) R.drawable.live_view_iv_record_disable else R.drawable.live_view_iv_record_enable)
            modeText!!.visibility = View.GONE
            bottomLeftLayout!!.visibility = View.GONE
            bottomLayout!!.visibility = View.GONE
            bottomLayout2!!.visibility = View.VISIBLE
            contentLayout!!.visibility = View.VISIBLE
            bottomBar!!.visibility = View.GONE
            scrollView!!.visibility = View.GONE
            drawerLayout!!.visibility = View.GONE
            if (permissionStatus == 0 || "0" == camera?.permissionControl) {
                controlView!!.visibility = View.VISIBLE
            }
        } else {
            modeText!!.visibility = View.VISIBLE
            bottomLeftLayout!!.visibility = View.VISIBLE
            bottomLayout!!.visibility = View.VISIBLE
            bottomLayout2!!.visibility = View.GONE
            contentLayout!!.visibility = View.GONE
            bottomBar!!.visibility = View.VISIBLE
            scrollView!!.visibility = View.VISIBLE
            controlView!!.visibility = View.GONE
            drawerLayout!!.visibility = View.VISIBLE
            fullScreenLayout!!.visibility = if (isRecording) View.VISIBLE else View.GONE
            videoButton!!.setImageDrawable(
                resources.getDrawableForDensity(
                    if (isRecording) R.drawable.simcam_window_video_press else R.drawable.simcam_window_video_nonpress,
                    0,
                    null
                )
            )
        }
    }

    private var dialogFragment: AppUpdateDialog? = null

    private var firmwareFlag: String? = null

    /**
     * Stops the watch-time timer, releases the stream and its views, then drops both device
     * callbacks.
     */
    override fun onDestroy() {
        super.onDestroy()
        WatchTimeUtils.stopTimer()
        release()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        BabyProTencentApp.removeDeviceStatusCallback(deviceStatusCallback)
    }

    /**
     * 连接视频流
     */
    private fun connectStream() {
        // 先检查权限
        try {
            // With a public device whose watch time is active, the screen is closed. A parse error
            // is only printed, and the finally block starts the stream in every case.
            val privacyBean = Gson().fromJson(settings, SetPermissionBean::class.java)
            if (privacyBean != null) {
                if (privacyBean.getIsPrivate() == 0) {
                    if (WatchTimeUtils.isInWatchTime(WatchTimeUtils.getServerTime(), privacyBean.getWatchtime())) {
                        requestRefreshAndFinish()
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } finally {
            // 开始视频流
            // 1. 注册消息回调
            TencentIOT.getInstance().registerCallback(commandCallback)
            // 2. 发送分享通知
            val uid = SpUtils.getString(activity, "USERUID")
            val deviceIdValue = camera?.getDeviceId()
            val pickName = camera?.getShareName()
            PushManager.pushNoticeShare(uid, deviceIdValue, pickName)
            showConnecting()
            // 3. 根据保存的画质设置
            val (level, levelStr) = getSaveQuality()
            // The quality labels are updated through the main looper, while the stream starts at
            // once with the stored label.
            Handler(Looper.getMainLooper()).post {
                setQuality(level)
            }
            // 4. 启动视频流（使用画质参数）
            TencentIOT.getInstance().startStream(monitor, levelStr, 0, this.autoPlay)
            queryStatus()
        }
    }

    /**
     * 发送命令
     */
    private fun sendCommand(command: String) {
        // Sends a text command synchronously to the device named in BabyProTencentApp, by product
        // id and device name, not through this fragment's camera field.
        val iot = TencentIOT.getInstance()
        iot.sendCmdSync(
            BabyProTencentApp.productId,
            BabyProTencentApp.deviceName, command, 0
        )
    }

    /**
     * 释放资源
     */
    private fun release() {
        // Full teardown used by onHiddenChanged, onDestroy and cleanup. Unless busy, a last frame
        // is saved as the cover before clearPendingCommands stops recording, talk and the stream,
        // because the snapshot needs a running stream. It also clears the moments list and UI,
        // removes every pending handler message (the record timer included) and detaches the
        // monitor.
        stopReconnect()

        TencentIOT.getInstance().unregisterCallback(commandCallback)

        if (!this.isBusy) {
            takeSnapshot()
        }
        clearPendingCommands()
        marvellousUris.clear()
        hideControls()
        autoReloadLayout.setVisibility(View.GONE)
        setLoading(false)
        setControlsEnabled(false)
        clearDisplay()
        handler?.removeCallbacksAndMessages(null)
        val context = activity
        if (context != null) {
            AspectRatioUtils.setAspectHeight(context, floatIcon)
        }
        monitor?.detach()
    }

    /**
     * Stores the quality index and writes its label on both quality buttons. The index must be 0
     * to 2 to fit resolutionLabels.
     */
    private fun setQuality(newQuality: Int) {
        MMKV.defaultMMKV().encode("babypro_save_quality", newQuality)
        this.quality = newQuality

        actionButton?.setText(resolutionLabels[this.quality])

        primaryButton.setText(resolutionLabels[this.quality])
    }

    /**
     * Restarts the stream at the chosen quality: 0 is "super/2k", which asks first through
     * showFhdUnsupported until the per-device flag is set, 1 is "high" and 2 is "standard". A
     * running recording blocks the switch with a toast when an activity is attached.
     */
    private fun switchResolution(type: Int) {
        if (this.isRecording) {
            val context = activity
            if (context != null) {
                ToastUtil.showTop(context, context.resources.getString(R.string.live_view_record_resolution_block))
                return
            }
        }
        when (type) {
            0 -> {
                if (!is2kSupported()) {
                    showFhdUnsupported()
                } else {
                    val iot = TencentIOT.getInstance()
                    iot.stopStream()
                    iot.startStream(monitor, "super/2k", 0, this.autoPlay)
                    showError(0, R.string.live_view_switching_to_fhd_please_wait)
                }
            }
            1 -> {
                val iot = TencentIOT.getInstance()
                iot.stopStream()
                iot.startStream(monitor, "high", 0, this.autoPlay)
                showError(1, R.string.live_view_switching_to_hd_please_wait)
            }
            2 -> {
                val iot = TencentIOT.getInstance()
                iot.stopStream()
                iot.startStream(monitor, "standard", 0, this.autoPlay)
                showError(2, R.string.live_view_switching_to_sd_please_wait)
            }
        }
    }

    /**
     * Passes the camera's id, type and owner uid, together with shareName, to DeviceAccessUtils.
     * Without a camera nothing happens.
     */
    private fun shareDevice(shareName: String) {
        val currentCamera = camera
        if (currentCamera == null) {
            return
        }
        DeviceAccessUtils.accessDevice(
            activity as AppCompatActivity,
            currentCamera.getDeviceId(),
            currentCamera.getDeviceType(), 
            currentCamera.getOriginalUid(), shareName
        )
    }

    /**
     * Applies the merged device data to the screen. YSGN drives the sleep view, FENCE "0" triggers
     * the fence reminder, and replies to CHECK_UPDATE or CHECK_ONLINE refresh the firmware state.
     * The SD state sets the icon, spacer and dialogs, and the FM mode and end time go to the audio
     * player.
     */
    private fun updateDeviceStatus() {
        val deviceStatusData = BabyProTencentApp.data ?: return

        setRecordingState(TextUtils.equals("1", deviceStatusData.YSGN))
        if ("0" == deviceStatusData.FENCE) {
            handler?.sendEmptyMessage(8)
        }
        // 检查固件更新
        val reqcmd = deviceStatusData.REQUEST_CMD
        if ("CHECK_UPDATE" == reqcmd || "CHECK_ONLINE" == reqcmd) {
            firmwareFlag = deviceStatusData.FIRMWARE
            // FIRMWARE "1" for the owner shows the update tip and checks the OTA content against
            // the known version, if one is set. Otherwise the tip hides and, while
            // hasWatchPermission is false, the newest-version check runs.
            if ("1" == firmwareFlag && this.permissionStatus == 0) {
                controlImage.setVisibility(View.VISIBLE)

                val currentVersion = firmwareVersionName
                if (currentVersion != null && currentVersion.length > 0) {
                    checkFirmwareUpdate(currentVersion)
                }
            } else {
                controlImage.setVisibility(View.GONE)

                if (!this.hasWatchPermission) {
                    checkFirmwareUpdate()
                }
            }


            // VER may be "code/name". The part after the last slash becomes firmwareVersionName,
            // and the code is stored under a per-device key: "300/v3" stores "300" and names "v3".
            // Without a slash the whole value is stored. The raw VER goes on to
            // saveFirmwareVersion while nothing is stored under the device id.
            if (deviceStatusData.VER.length > 0) {
                val tencentStatusData = deviceStatusData.VER
                val currentCamera1 = BabyProTencentApp.camera
                val versionKey = "baby_firmware_version_32_" + currentCamera1?.getDeviceId()
                if (tencentStatusData.contains("/")) {
                    firmwareVersionName = tencentStatusData.substringAfterLast("/")
                    val firmwareVersionCode = tencentStatusData.substringBeforeLast("/")
                    SPUtils.getInstance().put(versionKey, firmwareVersionCode)
                } else {
                    SPUtils.getInstance()
                        .put(versionKey, tencentStatusData)
                }
                if (TextUtils.isEmpty(
                        SpUtils.getString(
                            activity,
                            camera?.getDeviceId()
                        )
                    )
                ) {
                    saveFirmwareVersion(
                        tencentStatusData,
                        deviceStatusData.DEVID
                    )
                }
            }
        }
        val sd = deviceStatusData.SD_STATE
        // SD states "1" and "2" show the SD icon. Shared accounts get a 20 dp spacer, and for the
        // owner the title moves 20 dp right. With a normal card, only shared accounts keep a
        // spacer, at 45 dp.
        if ("1" == sd || "2" == sd) {
            sdCardIcon.setVisibility(View.VISIBLE)

            divider.setVisibility(View.VISIBLE)

            if (this.permissionStatus != 0) {
                val layoutParams = divider.getLayoutParams() as RelativeLayout.LayoutParams
                layoutParams.width = resources.getDimensionPixelSize(R.dimen.dp_20)
                divider.setLayoutParams(layoutParams)
            } else {
                // 设置标题leftMargin
                val tvDeviceNameLp = titleView!!.getLayoutParams() as RelativeLayout.LayoutParams
                tvDeviceNameLp.leftMargin = resources.getDimensionPixelSize(R.dimen.dp_20)
                titleView!!.setLayoutParams(tvDeviceNameLp)
            }
        } else {
            sdCardIcon.setVisibility(View.GONE)

            if (this.permissionStatus != 0) {
                // 设置divider宽45dp
                divider.setVisibility(View.VISIBLE)
                val layoutParams2 = divider.getLayoutParams() as RelativeLayout.LayoutParams
                layoutParams2.width = resources.getDimensionPixelSize(R.dimen.dp_45)
                divider.setLayoutParams(layoutParams2)
            } else {
                divider.setVisibility(View.GONE)
            }
        }

        this.handleSdCardStatus(sd)
        audioPlayer.fmMode = deviceStatusData.FM_MODE
        audioPlayer.endPlayTime = deviceStatusData.END_PLAYTIME
    }

    /**
     * 拍照
     */
    private fun takeSnapshot() {
        // Writes the current frame over this device's thumbnail file, the same path loadThumbnail
        // reads, so the next open shows it as the cover. It needs mounted storage and an attached
        // activity.
        if (ScreenUtils.isExternalStorageMounted()) {
            activity?.let { context ->
                val filePath = SimThumbnailUtils.getThumbnailFilePath(
                    context,
                    camera?.getDeviceType() ?: 32,
                    camera?.getDeviceId() ?: ""
                )

                val iot = TencentIOT.getInstance()
                iot.snapShot(monitor!!, filePath) { path, uri ->
                    refreshThumbnail(filePath, path, uri)
                }
            }
        }
    }

    /**
     * Marks the link as lost (-1003), so coming back leads to the offline or relink view, and
     * drops both callbacks while in the background.
     */
    override fun onAppBackground() {
        super.onAppBackground()
        camera?.setBabyState(-1003)

        TencentIOT.getInstance().unregisterCallback(commandCallback)
        BabyProTencentApp.removeDeviceStatusCallback(deviceStatusCallback)
    }

    /**
     * The callbacks come back in the foreground, and the next CONNECTED status starts the stream
     * again.
     */
    override fun onAppForeground() {
        super.onAppForeground()
        TencentIOT.getInstance().registerCallback(commandCallback)

        BabyProTencentApp.addDeviceStatusCallback(deviceStatusCallback)
    }

    /**
     * The fence reminder's set button closes the dialog and opens the fence screen.
     */
    override fun onSet(dialogFragment: DialogFragment) {
        dialogFragment.dismissAllowingStateLoss()
        ActivityNavigator.startActivity(
            activity,
            BabyProTencentVirtualFenceActivity::class.java, null
        )
    }

    /**
     * Resets the connection held in BabyProTencentApp.
     */
    override fun destroy() {
        BabyProTencentApp.resetConnection()
    }

    /**
     * Stores BABYPRO_TENCENT as false, which message 8 reads, so the fence reminder is not offered
     * again on this device.
     */
    override fun onNoMoreRemind(dialogFragment: DialogFragment) {
        dialogFragment.dismissAllowingStateLoss()

        this.isRemindEnabled = false

        SpUtils.put(activity, "BABYPRO_TENCENT", false)
    }

    /**
     * Firmware dialog result. 0 opens the firmware update screen for this device; 1 runs the OTA
     * check again when the device last reported FIRMWARE "1" and the user is the owner.
     */
    override fun onResult(devicePermissionDialogFragment: DialogFragment, which: Int) {
        devicePermissionDialogFragment.dismiss()
        when (which) {
            0 -> {
                val bundle = Bundle()
                bundle.putString("deviceId", camera?.getDeviceId())
                bundle.putString("BEAT", "")
                ActivityNavigator.startActivity(
                    activity,
                    BabyProTencentFirmwareUpdateActivity::class.java, bundle
                )
            }
            1 -> if (!TextUtils.isEmpty(this.firmwareFlag)
                && !TextUtils.isEmpty(this.firmwareVersionName)
            ) {
                if ("1" == this.firmwareFlag && this.permissionStatus == 0) {
                    checkFirmwareUpdate(this.firmwareVersionName!!)
                }
            }
        }
    }

    /**
     * Final teardown. It runs release, resets the music module, stops the IoT service for
     * deviceId, dismisses dialogs and the record timer, clears the app-wide camera and leaves
     * EventBus. A sticky VibrateFlag(true) is posted before unregistering.
     */
    fun cleanup() {
        release()
        HappyMusicApp.reset()
        val iot = TencentIOT.getInstance()
        iot.stopService(deviceId?:"")

        activity?.let {
            ResolutionDialog.getInstance(it).dismiss()
            ResolutionPopupHelper.getInstance(it).dismiss()
        }
        if (dialogFragment != null) {
            dialogFragment!!.dismissAllowingStateLoss()
        }
        firmwareDialog?.dismissAllowingStateLoss()
        cancelDialog()
        handler?.removeMessages(91)
        BabyProTencentApp.camera = null

        EventBus.getDefault().postSticky(VibrateFlag(true))
        EventBus.getDefault().unregister(this)
    }

    /**
     * Settings result. Only an OK result for request code 1 with extras and a non-empty deviceName
     * renames both titles and the camera.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (intent == null) {
            return
        }
        val extras = intent.extras ?: return
        // Only request code 1 carries a renamed device.
        if (resultCode != Activity.RESULT_OK || requestCode != 1) {
            return
        }
        val deviceName = extras.getString("deviceName")
        if (!TextUtils.isEmpty(deviceName)) {
            titleView!!.setText(deviceName.toString())

            titleView!!.setSingleLine(true)
            titleView!!.setSelected(true)

            deviceNameSummary!!.setText(deviceName.toString())
            camera?.setName(deviceName ?: "")
        }
    }

    /**
     * Hiding tears the stream down. When the fragment is shown again, the camera's babyState picks
     * the path: -1003 relinks, 0 shows offline, and anything else, null included, starts a new
     * attempt.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            this.release()
        } else {
            val babyState = camera?.getBabyState()
            // -1003 is the state onAppBackground() and a lost link write, and here the link is
            // opened again.
            if (babyState == null || babyState != -1003) {
                // Only the offline branch returns early, which skips super.onHiddenChanged. The
                // relink branch and the retry branch fall through to it.
                if (babyState != null && babyState == 0) {
                    showOfflineState()
                    return
                } else {
                    showRetryState()
                }
            } else {
                onProgressComplete()
            }
        }
        super.onHiddenChanged(hidden)
    }

    private var topBarLayout: RelativeLayout? = null


    private var stateTextView: TextView? = null

    private var isSpeaking = false

    private var maskView: View? = null

    private var lightImage: ImageView? = null

    private var lastState = ""

    /**
     * Dispatches taps by view id through one nested chain, and nothing happens without an
     * activity. Device actions first check isActionBlocked and, where shown, the connection and
     * share permissions.
     */
    override fun onClick(v: View) {
        if (activity == null) {
            return
        } else {
            val id = v.id
            // Full screen forces landscape as well, and onConfigurationChanged then calls
            // enterFullScreen a second time.
            if (id == R.id.full_screen) {
                cardImage!!.setImageResource(R.drawable.babypro_menu_unselect)
                isFullScreen = true
                showMenu(false)
                enterFullScreen()
            } else if (id == R.id.float_window || id == R.id.full_float_window) {
                if (!Settings.canDrawOverlays(getActivity())) {
                    requestOverlayPermission()
                } else {
                    showFloatWindow()
                }
            } else if (id != R.id.quality_change) {
                // Record and snapshot need storage permission, and the result returns through the
                // companion's permission handlers.
                if (id == R.id.bt_videoRecord || id == R.id.btn_full_videoRecord) {
                    if (!isActionBlocked()) {
                        pendingAction = "videoRecord"
                        PermissionHelper.requestStorage(activity) { granted ->
                            onRecordPermissionResult(this, granted)
                        }
                    }
                } else if (id == R.id.bt_picture || id == R.id.btn_full_snapshot) {
                    if (!isActionBlocked()) {
                        pendingAction = "picture"
                        PermissionHelper.requestStorage(activity) { granted ->
                            onSnapshotPermissionResult(this, granted)
                        }
                    }
                } else if (id == R.id.bt_speak) {
                    // A nonzero allowSpeakPermission means the account may not talk, and only a
                    // toast shows.
                    if (allowSpeakPermission != 0) {
                        ToastUtil.showDefault(activity, getString(R.string.account_authorization))
                        return
                    }
                    if (isActionBlocked()) {
                        return
                    }
                    if (PermissionHelper.hasMicrophonePermission(activity)) {
                        toggleSpeak()
                    } else {
                        PermissionHelper.requestMicrophone(activity) { granted ->
                            onSpeakPermissionResult(this, granted)
                        }
                    }
                } else if (id == R.id.bt_voice) {
                    // Toggles live sound, and only while connected. A shared account without voice
                    // permission sees a toast.
                    if (!isConnected()) {
                        return
                    } else {
                        if (babyVoicePermission != 0) {
                            ToastUtil.showDefault(activity, getString(R.string.account_authorization))
                            return
                        }
                        if (isActionBlocked()) {
                            return
                        } else {
                            setVoiceEnabled(!autoPlay)
                        }
                    }
                } else if (id != R.id.iv_light) {
                    // Every branch from here on is for ids other than the menu icon (iv_light);
                    // the last else handles that icon.
                    if (id == R.id.iv_back) {
                        onBackClick()
                        return
                    }
                    if (id == R.id.iv_sleep) {
                        if (isConnected()) {
                            switchSleepState(true)
                        }
                    } else if (id == R.id.tv_device_state01) {
                        if (isConnected()) {
                            switchSleepState(false)
                        }
                    } else if (id == R.id.fullback_video) {
                        exitFullScreen()
                    } else if (id == R.id.btn_local_voice) {
                        if (babyVoicePermission != 0) {
                            ToastUtil.showDefault(activity, getString(R.string.account_authorization))
                            return
                        }
                        setVoiceEnabled(!autoPlay)
                    } else if (id == R.id.btn_full_speak) {
                        if (allowSpeakPermission != 0) {
                            ToastUtil.showDefault(activity, getString(R.string.account_authorization))
                            return
                        }
                        if (isActionBlocked()) {
                            return
                        }
                        if (PermissionHelper.hasMicrophonePermission(activity)) {
                            toggleSpeak()
                        } else {
                            PermissionHelper.requestMicrophone(activity) { granted ->
                                onFullSpeakPermissionResult(this, granted)
                            }
                        }
                    } else {
                        if (id != R.id.qualitychange_bt) {
                            if (id == R.id.card_sleep) {
                                // The music card uses sleepCard for this same fast-click check, so
                                // one throttle covers both cards.
                                if (!ClickUtils.isFastClickSlow(sleepCard!!, true)) {
                                    setPageVisible(false)
                                    val bundle = Bundle()
                                    bundle.putString("deviceId", camera?.deviceId)
                                    bundle.putInt("deviceType", 32)
                                    ActivityNavigator.startActivity(
                                        getActivity(),
                                        SleepReportActivity::class.java,
                                        bundle
                                    )
                                }
                            } else if (id == R.id.card_fm) {
                                if (musicPermission == 1) {
                                    ToastUtil.showDefault(
                                        activity,
                                        resources.getString(R.string.share_accout_no_permission)
                                    )
                                    return
                                }
                                if (isActionBlocked() || ClickUtils.isFastClickSlow(sleepCard!!, true)) {
                                    return
                                }
                                if (isConnected()) {
                                    setPageVisible(false)
                                    val bundle = Bundle()
                                    bundle.putInt("permissionStatus", permissionStatus)
                                    // Happy-music devices connect the music module and open its
                                    // detail page; other devices open the nursery rhymes page with
                                    // the device id.
                                    if (DeviceTypeUtil.isHappyMusicType(camera?.deviceType
                                            ?: 0)
                                    ) {
                                        val happyMusicApp = HappyMusicApp
                                        happyMusicApp.connectCamera(
                                            listOf(camera?.deviceId ?: ""),
                                            camera
                                        )
                                        val compatActivity = getActivity() as AppCompatActivity
                                        happyMusicApp.startSession(compatActivity, camera?.originalUid)
                                        ActivityNavigator.startActivity(
                                            activity,
                                            HappyMusicDetailActivity::class.java,

                                            bundle
                                        )
                                    } else {
                                        bundle.putString("deviceId", camera?.deviceId)
                                        ActivityNavigator.startActivity(
                                            activity,
                                            BabyProTencentNurseryRhymesActivity::class.java,
                                            bundle
                                        )
                                    }
                                } else {
                                    ToastUtil.showDefault(activity, getString(R.string.camera_connet))
                                }
                            } else if (id == R.id.btn_menu_reset) {
                                // Reset and fence act only while the drawer menu is open, which is
                                // when isControlsVisible is false.
                                if (isControlsVisible) {
                                    return
                                }
                                if (isActionBlocked()) {
                                    return
                                }
                                if (!isConnected()) {
                                    ToastUtil.showDefault(activity, getString(R.string.baby_offline))
                                    return
                                }
                                sendCommand("SET_MOTOR_RESET")
                                ToastUtil.showDefault(activity, getString(R.string.baby_menu_reset_tips))
                            } else if (id == R.id.btn_menu_fence) {
                                if (isControlsVisible) {
                                    return
                                }
                                if (permissionStatus != 0) {
                                    ToastUtil.showDefault(activity, getString(R.string.account_authorization))
                                    return
                                }
                                if (isActionBlocked()) {
                                    return
                                }
                                if (!isConnected()) {
                                    ToastUtil.showDefault(activity, getString(R.string.baby_offline))
                                    return
                                } else if (BabyProTencentApp.data == null) {
                                    requestDeviceData()
                                    return
                                } else {
                                    val data = BabyProTencentApp.data
                                    // FENCE_ACTIVITY "0" asks the user to set a fence first; any
                                    // other value sends SET_MOTOR_BACK and shows its tip.
                                    if ("0" == data!!.FENCE_ACTIVITY) {
                                        showFenceDialog()
                                    } else {
                                        sendCommand("SET_MOTOR_BACK")
                                        ToastUtil.showDefault(activity, getString(R.string.baby_menu_fence_tips))
                                    }
                                }
                            } else if (id == R.id.tv_playback_setting) {
                                if (isActionBlocked()) {
                                    return
                                }
                                if (BabyProTencentApp.data == null) {
                                    requestDeviceData()
                                    return
                                } else {
                                    val data = BabyProTencentApp.data
                                    val sdState = data!!.SD_STATE
                                    // Playback needs a working card: states "1" and "2" only show
                                    // a toast. Before the playback page opens, recording and talk
                                    // stop.
                                    if ("1" == sdState) {
                                        ToastUtil.showDefault(
                                            activity,
                                            resources.getString(R.string.playback_no_sdcard)
                                        )
                                    } else if ("2" == sdState) {
                                        ToastUtil.showDefault(
                                            activity,
                                            resources.getString(R.string.sd_exception)
                                        )
                                    } else {
                                        stopRecord()
                                        if (isSpeaking) {
                                            toggleSpeak()
                                        }
                                        ActivityNavigator.startActivity(
                                            activity,
                                            BabyProTencentApp.playBackPage(),
                                            null
                                        )
                                    }
                                }
                            } else if (id == R.id.videoScale) {
                                // Scale picker. It shows the two labels from permissions with the
                                // stored scale marked, and a choice goes through
                                // onVideoScaleSelected.
                                val selectDialog = ResolutionDialog
                                val dialog = selectDialog.getInstance(activity)
                                if (dialog.isShowing()) {
                                    selectDialog.getInstance(activity).dismiss()
                                }
                                val scaleDialog = selectDialog.getInstance(activity).setConfig(
                                    MMKV.defaultMMKV().decodeInt("VideoScale", 0),
                                    ""
                                )
                                scaleDialog.setListener { i: Int -> onVideoScaleSelected(this, i) }
                                    .showResolutionTexts(permissions!![0], permissions!![1], "")
                            }
                            return
                        }
                        // Full-screen quality button. It is blocked while recording. An open menu
                        // is closed; otherwise the menu opens with the current quality, but only
                        // while the activity is neither finishing nor destroyed.
                        if (isRecording) {
                            ToastUtil.showDefault(
                                activity,
                                activity.resources.getString(R.string.live_view_record_resolution_block)
                            )
                            return
                        }
                        val hostActivity = getActivity()
                        if (hostActivity != null && hostActivity.isFinishing) {
                            return
                        }
                        val selectDialog = ResolutionDialog
                        if (selectDialog.getInstance(activity).isShowing()) {
                            selectDialog.getInstance(activity).dismiss()
                        } else {
                            val currentActivity = getActivity()
                            if (currentActivity != null && !currentActivity.isFinishing) {
                                val aliveActivity = getActivity()
                                if (aliveActivity != null && !aliveActivity.isDestroyed) {
                                    selectDialog.getInstance(activity)
                                        .setConfig(quality, "32")
                                        .setListener { i: Int -> onQualitySelected(this, i) }
                                        .showResolutionMenu()
                                }
                            }
                        }
                    }
                } else {
                    // Menu icon. It needs control permission, a connection and device data.
                    // showMenu then receives isControlsVisible, so a closed drawer opens and an
                    // open one closes.
                    if (permissionStatus != 0 && "0" != camera?.permissionControl) {
                        ToastUtil.showDefault(activity, getString(R.string.account_authorization))
                        return
                    } else if (camera == null || !isConnected()) {
                        ToastUtil.showDefault(activity, getString(R.string.baby_offline))
                        return
                    } else if (BabyProTencentApp.data == null) {
                        requestDeviceData()
                        return
                    } else {
                        showMenu(isControlsVisible)
                    }
                }
            } else {
                // Portrait quality button. It needs a connection and no recording, and the popup
                // is anchored between the title and the video area with the current quality.
                if (!isConnected()) {
                    return
                }
                if (isRecording) {
                    ToastUtil.showDefault(
                        activity,
                        activity.resources.getString(R.string.live_view_record_resolution_block)
                    )
                    return
                }
                val deviceType = 32
                val hostActivity = getActivity()
                if (hostActivity != null && hostActivity.isFinishing) {
                    return
                }
                val resolutionDialog = ResolutionPopupHelper
                if (resolutionDialog.getInstance(activity).isShowing()) {
                    resolutionDialog.getInstance(activity).dismiss()
                } else {
                    resolutionDialog.getInstance(activity).show(
                        deviceType.toString(),
                        bottomLeftLayout,
                        bottomBarLayout,
                        quality
                    ) { i: Int -> onResolutionSelected(this, i) }
                        .hideDelayed(200L)

                }
            }
        }
    }

    /**
     * The orientation decides the layout, so turning the phone also enters or leaves full screen.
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
     * Negative button of the update dialog with i 0. When VER reads "code/target", the code parses
     * as a number above the fixed threshold and a target exists, the target is stored through
     * saveVersion, so isVersionChanged stops reporting it. A code that is not a number is printed
     * and ignored.
     */
    override fun onNegative(dialogFragment: androidx.fragment.app.DialogFragment, i: Int) {
        dialogFragment.dismiss()
        if (i == 0) {
            if (BabyProTencentApp.data == null) {
                return
            }
            val data = BabyProTencentApp.data
            var version = data!!.VER
            if (!TextUtils.isEmpty(version)) {
                var str = ""
                // The version may carry an upgrade target after a slash
                if (version!!.contains("/")) {
                    str = version.substringAfter("/")
                    version = version.substringBefore("/")
                }
                try {
                    val versionNum = version.toInt()
                    if (versionNum > 20220826 && !TextUtils.isEmpty(str)) {
                        startUpgrade(str)
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * A BabyRefreshEvent with refresh true reloads the wonderful-moments card.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshMessageEvent(babyRefreshMessageEvent: BabyRefreshEvent) {
        if (babyRefreshMessageEvent.refresh) {
            refreshDevice()
        }
    }

    /**
     * Sticky rename event. The name goes to the camera and both titles, then the event is removed
     * so it is not delivered again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun renameDeviceMessage(messageEvent: TextHolder) {
        camera!!.name = messageEvent.text
        titleView!!.text = camera?.name
        deviceNameSummary!!.text = camera?.name
        titleView!!.isSingleLine = true
        titleView!!.isSelected = true
        EventBus.getDefault().removeStickyEvent(messageEvent)
    }

    /**
     * Skipped while hidden. Otherwise both callbacks are registered again, watch time is checked
     * and the icons refreshed, and babyState picks the view: -1003 offline, 0 the bar toward 90
     * (returning before the sound step), and anything else a new attempt.
     */
    override fun onResume() {
        super.onResume()
        if (isHidden) {
            return
        }
        HappyMusicApp.reset()
        BabyProTencentApp.addDeviceStatusCallback(deviceStatusCallback)
        TencentIOT.getInstance().registerCallback(commandCallback)
        resumeDevice()
        refreshDeviceViews()
        val state = camera?.babyState
        if (state == -1003) {
            showOfflineState()
        } else if (state == 0) {
            showIdleState()
            return
        } else {
            startLiveView()
        }
        setVoiceEnabled(autoPlay)
    }

    /**
     * Frame callback from the monitor. It resets the no-frame count and, while connecting or
     * connected, sends 661 so the loading layers give way to the video.
     */
    override fun render() {
        autoTimerCount = 0
        if (connecting || connected) {
            handler?.sendEmptyMessage(661)
        }
    }

    override fun start(surface: Surface) {
    }

    /**
     * Loads the share flags from the camera settings, then clears the per-device entry when it is
     * not today's date. That lets updateDeviceStatus call saveFirmwareVersion again.
     */
    override fun initData() {
        super.initData()
        loadData()
        val spString = SpUtils.getString(activity, camera?.deviceId)
        if (spString != ScreenUtils.getCurrentDate()) {
            SpUtils.putString(activity, camera?.deviceId, "")
        }
    }

    /**
     * Builds the screen in a fixed order. EventBus, the handler, the scale labels and the camera
     * come first, because view setup reads them. The root view is inflated once and reused.
     * autoReloadLayout is bound only after initViews, and device info fills in after the views
     * exist, since it writes to them.
     */
    override fun getContentView(): View {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        handler = Handler(Looper.getMainLooper(), messageCallback)
        permissions = arrayOf(
            activity.getString(R.string.baby_fullscreen_scale),
            "16:9"
        )
        camera = BabyProTencentApp.camera
        if (!Settings.canDrawOverlays(getActivity())) {
            albumLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onOverlayPermissionResult(this, result) }
        } else {
            initFloatWindow()
        }
        if (rootView == null) {
            rootView = View.inflate(
                activity,
                R.layout.babyprotencent_fragment_device_unfullscreen,
                null
            )
        }
        initViews()
        initListeners()
        initMonitorView()
        autoReloadLayout = rootView!!.findViewById(R.id.autoReload)
        autoReloadLayout?.setOnClickListener { view -> onAutoReloadClick(view) }
        AspectRatioUtils.setAspectHeight(activity, bottomBarLayout)
        AspectRatioUtils.setAspectHeight(activity, floatIcon)
        setPageVisible(true)
        initDeviceStatus()
        updateConnectView(false)
        finishInitView()
        return rootView!!
    }

    override fun needRegisterEvents(): Boolean {
        return true
    }

    // ─── The names the code above calls, pointed at the members that do the work ───

    private var musicListPopup: BasePopupView? = null

    private var emptyLayout: View? = null

    /**
     * These getters and the wrappers below are other names for existing fields and methods; each
     * reads or calls the member on its right.
     */
    private val sharePermission get() = marvellousPermission

    private val collectState get() = collectPermission

    private val menuIcon get() = cardImage

    private val containerLayout get() = bottomBar

    private val streamMonitor get() = monitor

    private val autoAdjust get() = autoPlay

    /**
     * handlerCallback does the same as messageCallback. onControlListener is assigned here, during
     * construction, so bindControlListeners finds it set when getContentView runs.
     */
    init {
        handlerCallback = Handler.Callback { handleMessage(it) }
        onControlListener = { direction -> sendDirection(direction) }
    }

    private fun handleMessage(msg: Message): Boolean = handleMessage(this, msg)

    private fun updateRecordState(recording: Boolean, timeText: String) = updateRecordIcon(recording, timeText)

    private fun setPlayControlsEnabled(enabled: Boolean) = setControlsEnabled(enabled)

    private fun updateEnabled(enabled: Boolean) = setControlsEnabled(enabled)

    private fun updateControlState(enabled: Boolean) = setControlsEnabled(enabled)

    private fun setPageVisible(visible: Boolean) = setControlsEnabled(visible)

    private fun updateConnectView(connected: Boolean) = setControlsEnabled(connected)

    /** The drawer menu under the live view opens (true) or closes. */
    private fun setMenuExpanded(expanded: Boolean) = setLoading(expanded)

    private fun showMenu(show: Boolean) = setLoading(show)

    private fun setControlsVisible(visible: Boolean) {
        isControlsVisible = visible
    }

    private fun forceRefresh() = queryDeviceState()

    private fun requestDeviceData() = queryDeviceState()

    private fun queryStatus() = queryDeviceState()

    private fun tryStartFragmentSettings(): Boolean = hasBabyState()

    private fun settingsBlocked(): Boolean = isBusy

    private fun isConnected(): Boolean = hasBabyState()

    private fun isActionBlocked(): Boolean = checkBabySleeping()

    private fun isRecordLayoutShown(): Boolean = isRecording

    private fun checkDevice(version: String?): Boolean = isVersionChanged(version)

    private fun setSleepModeOn(on: Boolean) {
        isSleepModeOn = on
    }

    private fun parseSettings(json: String?) = applyPermissions(json)

    private fun setVoiceEnabled(on: Boolean) = setSoundEnabled(on)

    private fun setDeviceStatusText(command: String) = sendCommand(command)

    private fun syncLiveFlag(sleeping: Boolean) = setSleepViewState(sleeping)

    private fun setRecordingState(sleeping: Boolean) = setSleepViewState(sleeping)

    private fun switchSleepState(enable: Boolean) = showSleepModeDialog(enable)

    private fun requestOverlayPermission() = showFloatWindowPermissionDialog()

    private fun showFloatWindow() = openFloatWindow()

    private fun onSurfaceSizeChanged(quality: Int, resId: Int) = showError(quality, resId)

    private fun onDeviceOffline() = changeRoute()

    private fun startUpgrade(version: String) = saveVersion(version)

    private fun showNotice(title: String, message: String?, version: String?, positive: String, negative: String, subtitle: String) =
        showUpdateDialog(title, message, version, positive, negative, subtitle)

    /** The app-update notice for the camera's firmware; one at a time. */
    private fun showUpdateDialog(title: String, message: String?, version: String?, positive: String, negative: String, subtitle: String) {
        // dialogFragment is never set back to null, so only the first notice per fragment appears.
        if (!ActivityUtils.isActivityAlive(activity) || dialogFragment != null) return
        dialogFragment = AppUpdateDialog.newInstance(title, message, version, positive, negative, subtitle, this)
        dialogFragment?.setCancelable(false)
        dialogFragment?.show(parentFragmentManager, "noticeDialog")
    }

    private fun stopRecord() {
        if (isRecording) toggleRecording()
    }

    private fun onBackClick() {
        activity?.finish()
    }

    /** Link up (1004): the stream starts on the main thread. */
    private fun scheduleReconnect() {
        handler?.post { showRetryState() }
    }

    private fun reconnectDevice() = BabyProTencentApp.reconnect()

    /** Link gone (1003): the offline view. */
    private fun deviceStatusBusy() = showOfflineState()

    /** Link failed: the tap-to-reload view. */
    private fun deviceStatusOther() {
        hideControls()
        autoReloadLayout.visibility = View.VISIBLE
    }

    /**
     * Tapping the reload view hides it and starts a new connection attempt.
     */
    private fun onAutoReloadClick(view: View) {
        autoReloadLayout.visibility = View.GONE
        showRetryState()
    }

    private fun showConnecting() = startProgress(PERCENTAGE_MAX.toFloat())

    private fun showIdleState() = startProgress(PROGRESS_FAST_LIMIT.toFloat())

    private fun startLiveView() = showRetryState()

    private fun resumeDevice() = checkWatchTime()

    private fun refreshDeviceViews() {
        setVoiceIcon(autoPlay)
        updateSpeakIcon(isMuted)
    }

    private fun loadData() = applyPermissions(camera?.settings)

    private fun refreshDevice() = requestMarvellousList()

    private fun initFloatWindow() = registerFloatWindowReceiver()

    private fun initViews() {
        bindViews()
        bindFullscreenViews()
        assignViews()
    }

    /** The fields the code reads but bindViews never looks up: the same views under their other names. */
    private fun assignViews() {
        val root = rootView!!
        floatWindowButton = floatWindowImage
        fullBackVideoView = fullVideoRecordImage
        recordButton = videoRecordImage
        landscapeVoiceIcon = voiceImage
        // fullSpeakButton and primaryButton are lateinit and are looked up again here. The other
        // lines copy fields set by bindViews and bindFullscreenViews, which therefore must run
        // first.
        fullSpeakButton = root.findViewById(R.id.btn_full_speak)
        primaryButton = root.findViewById(R.id.qualitychange_bt)
        resolutionButton = scaleButton
        extraButton = snapshotImage
        fullRecordTime = fullRecordTimeTv
        recordLayout = fullScreenLayout
        bottomLayout2 = fullScreenTitleLayout
        contentLayout = fullScreenBottomLayout
        drawerControlLayout = drawerLayout
        loadingTipLayout = loadingLayout
        tvPtz = connectSlowTip
        tvChangeRoute = changeRouteLink
        speakButton = photoButton
        menuImage = cardImage
        mainCard = cardView
        musicCard = cardView2
        marvellousImage = root.findViewById(R.id.iv_no_picture)
        emptyLayout = noPictureLayout
        videoLayout = bottomBarLayout
        previewImage = backImage
    }


    private fun initListeners() = bindClickListeners()

    private fun initMonitorView() = loadThumbnail()

    private fun initDeviceStatus() = initDeviceInfo()

    private fun finishInitView() {
        applySimpleMode()
        // The guide is posted to the root view so that its highlights measure views that have been
        // laid out.
        rootView?.post { showGuide() }
    }

    /** The device reports its MP3 play state: playing shows the song, else the FM button goes. */
    private fun onInfoSeiPlayInfo() {
        if (BabyProTencentApp.data?.mp3_state == 1) showPlayingInfo() else hideFloatLayout()
    }

    /** The newest wonderful moment shows on its card. */
    private fun refreshWonderfulMoments() {
        val uri = synchronized(marvellousUris) { marvellousUris.firstOrNull() } ?: return
        // The view update is posted to marvellousImage, so it runs on the main thread.
        marvellousImage?.post {
            emptyLayout?.visibility = View.GONE
            marvellousImage?.setImageURI(Uri.parse(uri))
        }
    }

    /** Counts the seconds since the last frame (render() resets it); at 5 the reload view shows. */
    private fun startAutoTimer() {
        autoTimerCount = 0
        // With no frame for five ticks the reload view shows, and AUTO_RELOAD_GONE_MSG hides it 3
        // s later. A frame at any point sets the count back to 0. The count keeps rising past 5,
        // so the view shows once per stretch without frames.
        reconnectTimer.start(0L, 1000L) {
            if (autoTimerCount == -1) return@start
            autoTimerCount++
            if (autoTimerCount == 5) {
                handler?.post {
                    autoReloadLayout.visibility = View.VISIBLE
                    handler?.sendEmptyMessageDelayed(AUTO_RELOAD_GONE_MSG, 3000L)
                }
            }
        }
    }

    /**
     * One PTZ step. It needs control permission, an awake baby, device data and a stored PHONE
     * value. Index 0 to 3 becomes UP, LEFT, RIGHT or DOWN: 2 sends RIGHT together with the data's
     * FH value.
     */
    private fun sendDirection(direction: Int) {
        if (permissionStatus != 0 && "0" != camera?.permissionControl) return
        if (checkBabySleeping()) return
        val data = BabyProTencentApp.data ?: return
        val token = SpUtils.getString(activity, "PHONE")
        if (TextUtils.isEmpty(token) || direction < 0 || direction > 3) return
        val dir = arrayOf("UP", "LEFT", "RIGHT", "DOWN")[direction]
        sendCommand(DirectionCommandBuilder.buildDirectionCommand("32", dir, token, data.FH))
    }

    /**
     * Draws the talk icon for the current orientation; setLandscape brings the other set up to
     * date.
     */
    private fun updateSpeakIcon(speaking: Boolean) {
        if (isFullScreen) {
            fullControlImage?.setImageResource(if (speaking) R.drawable.live_view_iv_speak_disable else R.drawable.live_view_iv_speak_enable)
        } else {
            photoButton?.setImageResource(if (speaking) R.drawable.babypro_speak_press else R.drawable.babypro_speak_nonpress)
        }
    }

    /** Talk to the camera on or off; taps within a second of the last are dropped. */
    private fun toggleSpeak() {
        // The job stays active through its one-second delay, which is what drops quick repeat
        // taps.
        if (job?.isActive == true) return
        job = lifecycleScope.launch(Dispatchers.Main) {
            isMuted = !isMuted
            isSpeaking = isMuted
            if (isMuted) {
                activity?.let { TencentIOT.getInstance().startSpeech(it, deviceId, 0) }
            } else {
                TencentIOT.getInstance().stopSpeech(deviceId)
            }
            updateSpeakIcon(isMuted)
            delay(1000L)
        }
    }

    /** A photo of the live view into the album. */
    private fun takePicture() {
        val ctx = activity ?: return
        val view = monitor ?: return
        val path = FilePathUtil.createPhotoFilePath(ctx, camera?.deviceId)
        // The media index is told about the returned path, or the requested one when that is null,
        // and code 2 shows the toast on the main looper.
        TencentIOT.getInstance().snapShot(view, path) { saved, _ ->
            MediaFileDBUtils.notifyImageChanged(saved ?: path)
            handler?.sendEmptyMessage(2)
        }
    }

    /**
     * Sleep view. Loading stops, and the state panel shows the sleeping icon and text, with the
     * wake link for the owner only. Recording, talk and the FM button stop, and sound is turned
     * on.
     */
    private fun showSleepView() {
        hideControls()
        babyStateLayout?.visibility = View.VISIBLE
        bottomBarLayout.visibility = View.INVISIBLE
        deviceStateIcon?.setImageResource(R.drawable.baby_device_sleeping_new)
        deviceStateIcon?.isEnabled = false
        deviceStateView?.text = getString(R.string.baby_sleeping)
        deviceStateSubView?.visibility = if (permissionStatus == 0) View.VISIBLE else View.GONE
        if (isRecording) toggleRecording()
        if (isMuted) toggleSpeak()
        hideFloatLayout()
        setSoundEnabled(true)
    }
}
