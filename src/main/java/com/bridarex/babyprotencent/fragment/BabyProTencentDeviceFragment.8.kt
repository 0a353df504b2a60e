package com.bridarex.babyprotencent.fragment

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import c.b_2
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.activity.BabyProTencentNurseryRhymesActivity
import com.bridarex.babyprotencent.activity.BabyProTencentPlayBackActivity
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.AspectRatioUtils
import com.bridarex.baselib.view.ButtonM
import com.bridarex.device.dialog.ResolutionDialog
import com.bridarex.device.dialog.SelectDialog
import com.bridarex.happy_music.activity.HappyMusicDetailActivity
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.sleep_report.activity.SleepReportActivity
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import d.d_2
import org.greenrobot.eventbus.ThreadMode
import rd.DeviceTypeUtil
import app.reminder.BabyRefreshMessageEvent
import app.reminder.RenameDeviceMessageEvent
import app.dialog.DeviceDialog
import app.dialog.MessageDialog
import app.dialog.PromptDialog
import app.permission.PermissionHelper

class BabyProTencentDeviceFragment : BaseDialogFragment(), View.OnClickListener,
    MessageDialog.Listener, PromptDialog.Listener, DeviceDialog.Callback,
    TencentMonitor.OnSurfaceRenderListener {

    /**
     * Only passed as an anchor view to ResolutionDialog, together with bottomBarLayout.
     */
    private var bottomLeftLayout: RelativeLayout? = null
    private var permissions: Array<String>? = null

    private var bottomBarLayout: ConstraintLayout? = null
    /**
     * Set to 0 on every rendered frame in render(); -1 means no frame has been rendered yet.
     */
    private var autoTimerCount = -1
    private var babyAge2 = ""

    private var isRecording = false
    private var permissionStatus = 0
    /**
     * Current quality index; it is passed as the preselected item to SelectDialog and
     * ResolutionDialog.
     */
    private var quality = 1
    private var babyVoicePermission = 0
    private var pendingAction = ""
    private var musicPermission = 0

    private var sleepCard: CardView? = null
    private var cardImage: ImageView? = null
    private var isControlsVisible = true
    private var autoPlay = true
    /**
     * Label order matches the quality index order.
     */
    private val resolutionLabels = intArrayOf(
        R.string.baby_monitor_resolution_2k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )

    private var titleView: TextView? = null
    private var deviceNameSummary: TextView? = null
    private var topBarLayout: RelativeLayout? = null
    private var autoReloadLayout: ConstraintLayout? = null
    private var allowSpeakPermission = 0
    private var albumLauncher: b_2<Intent>? = null
    private var deviceDialog: DeviceDialog? = null
    private var isFullScreen = false
    private var camera: IOTCamera? = null
    private var handler: Handler? = null
    private var rootView: View? = null
    private var actionButton: ButtonM? = null
    private var stateTextView: TextView? = null
    private var connecting = false
    private var connected = false
    private var isSpeaking = false
    private var musicCard: CardView? = null
    private var floatIcon: ImageView? = null
    private var maskView: View? = null
    private var lightImage: ImageView? = null
    /**
     * Holds the previous state value so a repeated state can be told apart from a change.
     */
    private var lastState = ""

    private val messageCallback: Handler.Callback
    private val deviceStatusCallback: TencentIOT.OnDeviceStatusCallback
    private val commandCallback: TencentIOT.OnCommandCallback

    /**
     * Every branch is ignored once the fragment has no activity, so the dialogs and toasts below
     * can use activity without a null check.
     */
    override fun onClick(v: View) {
        if (activity == null) {
            return
        } else {
            val id = v.id
            if (id == R.id.full_screen) {
                // Resets the menu icon and hides the menu before going full screen, so the menu
                // does not stay open over the full-screen player.
                cardImage!!.setImageResource(R.drawable.babypro_menu_unselect)
                isFullScreen = true
                showMenu(false)
                enterFullScreen()
            } else if (id == R.id.float_window || id == R.id.full_float_window) {
                // Without overlay permission the float window cannot be shown, so the permission
                // is requested and the window waits for that result.
                if (!Settings.canDrawOverlays(getActivity())) {
                    requestOverlayPermission()
                } else {
                    showFloatWindow()
                }
            } else if (id != R.id.quality_change) {
                if (id == R.id.bt_videoRecord || id == R.id.btn_full_videoRecord) {
                    if (!isActionBlocked()) {
                        // pendingAction records which action the storage permission result belongs
                        // to.
                        pendingAction = "videoRecord"
                        PermissionHelper.requestStoragePermission(activity) { granted ->
                            onRecordPermissionResult(this, granted)
                        }
                    }
                } else if (id == R.id.bt_picture || id == R.id.btn_full_snapshot) {
                    if (!isActionBlocked()) {
                        pendingAction = "picture"
                        PermissionHelper.requestStoragePermission(activity) { granted ->
                            onSnapshotPermissionResult(this, granted)
                        }
                    }
                } else if (id == R.id.bt_speak) {
                    // The account authorization check comes before the busy and audio permission
                    // checks, so a user without speak rights never gets a system permission
                    // prompt.
                    if (allowSpeakPermission != 0) {
                        ToastUtil.showDefault(activity, w0(R.string.account_authorization))
                        return
                    }
                    if (isActionBlocked()) {
                        return
                    }
                    if (PermissionHelper.hasAudioPermission(activity)) {
                        toggleSpeak()
                    } else {
                        PermissionHelper.requestAudioPermission(activity) { granted ->
                            onSpeakPermissionResult(this, granted)
                        }
                    }
                } else if (id == R.id.bt_voice) {
                    // Voice is toggled only while connected, unlike btn_local_voice, which skips
                    // both the connection check and isActionBlocked.
                    if (!isConnected()) {
                        return
                    } else {
                        if (babyVoicePermission != 0) {
                            ToastUtil.showDefault(activity, w0(R.string.account_authorization))
                            return
                        }
                        if (isActionBlocked()) {
                            return
                        } else {
                            setVoiceEnabled(!autoPlay)
                        }
                    }
                } else if (id != R.id.iv_light) {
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
                            ToastUtil.showDefault(activity, w0(R.string.account_authorization))
                            return
                        }
                        setVoiceEnabled(!autoPlay)
                    } else if (id == R.id.btn_full_speak) {
                        if (allowSpeakPermission != 0) {
                            ToastUtil.showDefault(activity, w0(R.string.account_authorization))
                            return
                        }
                        if (isActionBlocked()) {
                            return
                        }
                        if (PermissionHelper.hasAudioPermission(activity)) {
                            toggleSpeak()
                        } else {
                            PermissionHelper.requestAudioPermission(activity) { granted ->
                                onFullSpeakPermissionResult(this, granted)
                            }
                        }
                    } else {
                        if (id != R.id.qualitychange_bt) {
                            if (id == R.id.card_sleep) {
                                // The debounce is keyed on sleepCard, and card_fm below uses the
                                // same view.
                                if (!ClickUtils.isFastClickSlow(sleepCard!!, true)) {
                                    setPageVisible(false)
                                    val bundle = Bundle()
                                    bundle.putString("deviceId", camera?.deviceId)
                                    // The same fixed type value 32 is passed to SelectDialog and
                                    // ResolutionDialog.
                                    bundle.putInt("deviceType", 32)
                                    ActivityNavigator.startActivity(
                                        getActivity(),
                                        SleepReportActivity::class.java,
                                        bundle
                                    )
                                }
                            } else if (id == R.id.card_fm) {
                                // Only a musicPermission of 1 blocks this; any other value lets
                                // the user in.
                                if (musicPermission == 1) {
                                    ToastUtil.showDefault(
                                        activity,
                                        q0().getString(R.string.share_accout_no_permission)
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
                                    if (DeviceTypeUtil.isHappyMusicType(camera?.deviceType
                                            ?: 0)
                                    ) {
                                        val happyMusicApp = HappyMusicApp
                                        // HappyMusicApp gets the account and camera, then binds,
                                        // before its screen starts, so the detail screen opens
                                        // with a device already set.
                                        happyMusicApp.setDevice(
                                            BabyProTencentApp.getAccount(),
                                            camera
                                        )
                                        val compatActivity = getActivity() as AppCompatActivity
                                        happyMusicApp.bind(compatActivity, camera?.originalUid)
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
                                    ToastUtil.showDefault(activity, w0(R.string.camera_connet))
                                }
                            } else if (id == R.id.btn_menu_reset) {
                                // Reset and fence are ignored while isControlsVisible is true.
                                if (isControlsVisible) {
                                    return
                                }
                                if (isActionBlocked()) {
                                    return
                                }
                                if (!isConnected()) {
                                    ToastUtil.showDefault(activity, w0(R.string.baby_offline))
                                    return
                                }
                                sendCommand("SET_MOTOR_RESET")
                                ToastUtil.showDefault(activity, w0(R.string.baby_menu_reset_tips))
                            } else if (id == R.id.btn_menu_fence) {
                                if (isControlsVisible) {
                                    return
                                }
                                if (permissionStatus != 0) {
                                    ToastUtil.showDefault(activity, w0(R.string.account_authorization))
                                    return
                                }
                                if (isActionBlocked()) {
                                    return
                                }
                                if (!isConnected()) {
                                    ToastUtil.showDefault(activity, w0(R.string.baby_offline))
                                    return
                                } else if (BabyProTencentApp.getDeviceData() == null) {
                                    requestDeviceData()
                                    return
                                } else {
                                    val data = BabyProTencentApp.getDeviceData()
                                    // When FENCE_ACTIVITY is "0" the fence dialog is shown; any
                                    // other value sends SET_MOTOR_BACK straight away.
                                    if ("0" == data!!.FENCE_ACTIVITY) {
                                        showFenceDialog()
                                    } else {
                                        sendCommand("SET_MOTOR_BACK")
                                        ToastUtil.showDefault(activity, w0(R.string.baby_menu_fence_tips))
                                    }
                                }
                            } else if (id == R.id.tv_playback_setting) {
                                if (isActionBlocked()) {
                                    return
                                }
                                if (BabyProTencentApp.getDeviceData() == null) {
                                    requestDeviceData()
                                    return
                                } else {
                                    val data = BabyProTencentApp.getDeviceData()
                                    val sdState = data!!.SD_STATE
                                    // SD_STATE "1" and "2" each get their own toast; any other
                                    // value, including null, opens playback.
                                    if ("1" == sdState) {
                                        ToastUtil.showDefault(
                                            activity,
                                            q0().getString(R.string.playback_no_sdcard)
                                        )
                                    } else if ("2" == sdState) {
                                        ToastUtil.showDefault(
                                            activity,
                                            q0().getString(R.string.sd_exception)
                                        )
                                    } else {
                                        // Recording and talking are stopped before playback opens,
                                        // so neither keeps running behind the playback screen.
                                        stopRecord()
                                        if (isSpeaking) {
                                            toggleSpeak()
                                        }
                                        ActivityNavigator.startActivity(
                                            activity,
                                            BabyProTencentPlayBackActivity::class.java,
                                            null
                                        )
                                    }
                                }
                            } else if (id == R.id.videoScale) {
                                val selectDialog = SelectDialog
                                val dialog = selectDialog.getInstance(activity)
                                // SelectDialog is one shared instance, so an open one is dismissed
                                // before it is filled again with the scale options.
                                if (dialog.isShowing()) {
                                    selectDialog.getInstance(activity).dismiss()
                                }
                                val scaleDialog = selectDialog.getInstance(activity).setData(
                                    MMKV.defaultMMKV().decodeInt("VideoScale", 0),
                                    ""
                                )
                                scaleDialog.setOnSelectListener { i: Int -> onVideoScaleSelected(this, i) }
                                    .showOptions(permissions!![0], permissions!![1], "")
                            }
                            // Every branch above ends here, so only qualitychange_bt reaches the
                            // code below.
                            return
                        }
                        // Quality cannot change during a recording.
                        if (isRecording) {
                            ToastUtil.showDefault(
                                activity,
                                activity.resources.getString(R.string.live_view_record_resolution_block)
                            )
                            return
                        }
                        val hostActivity = getActivity()
                        // Nothing is shown over a finishing activity; the dialog is only shown
                        // when the activity is neither finishing nor destroyed.
                        if (hostActivity != null && hostActivity.isFinishing) {
                            return
                        }
                        val selectDialog = SelectDialog
                        // A second tap on the button closes the open dialog instead of showing it
                        // again.
                        if (selectDialog.getInstance(activity).isShowing()) {
                            selectDialog.getInstance(activity).dismiss()
                        } else {
                            val currentActivity = getActivity()
                            if (currentActivity != null && !currentActivity.isFinishing) {
                                val aliveActivity = getActivity()
                                if (aliveActivity != null && !aliveActivity.isDestroyed) {
                                    selectDialog.getInstance(activity)
                                        .setData(quality, "32")
                                        .setOnSelectListener { i: Int -> onQualitySelected(this, i) }
                                        .show()
                                }
                            }
                        }
                    }
                } else {
                    // Both must hold to block: a nonzero permissionStatus and a permissionControl
                    // other than "0". A null camera passes this check and is caught as offline by
                    // the next one.
                    if (permissionStatus != 0 && "0" != camera?.permissionControl) {
                        ToastUtil.showDefault(activity, w0(R.string.account_authorization))
                        return
                    } else if (camera == null || !isConnected()) {
                        ToastUtil.showDefault(activity, w0(R.string.baby_offline))
                        return
                    } else if (BabyProTencentApp.getDeviceData() == null) {
                        requestDeviceData()
                        return
                    } else {
                        // The menu opens only once the camera is connected and device data is
                        // cached.
                        showMenu(isControlsVisible)
                    }
                }
            } else {
                // The resolution dialog is ignored while offline and blocked while recording.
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
                val resolutionDialog = ResolutionDialog
                if (resolutionDialog.getInstance(activity).isShowing()) {
                    resolutionDialog.getInstance(activity).dismiss()
                } else {
                    // The dialog is placed using bottomLeftLayout and bottomBarLayout and starts
                    // on the current quality.
                    resolutionDialog.getInstance(activity).setData(
                        deviceType.toString(),
                        bottomLeftLayout,
                        bottomBarLayout,
                        quality
                    ) { i: Int -> onResolutionSelected(this, i) }
                        .show(200L)
                }
            }
        }
    }

    companion object {
        /**
         * A null babyAge is stored as is under the "babyAge" key.
         */
        fun newInstance(babyAge: String?): BabyProTencentDeviceFragment {
            val fragment = BabyProTencentDeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            fragment.g2(bundle)
            return fragment
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape always enters full screen and any other orientation exits it, so rotating the
        // device overrides the full_screen and fullback_video buttons.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullScreen()
        } else {
            exitFullScreen()
        }
    }

    override fun onDialogClick(dialogFragment: androidx.fragment.app.c_2, i: Int) {
        // The dialog is dismissed before the choice is handled, whichever button was pressed.
        dialogFragment.w2()
        if (i == 0) {
            if (BabyProTencentApp.getDeviceData() == null) {
                return
            }
            val data = BabyProTencentApp.getDeviceData()
            var version = data!!.VER
            if (!TextUtils.isEmpty(version)) {
                var str = ""
                // The version may carry an upgrade target after a slash
                if (version!!.contains("/")) {
                    str = version.substringAfter("/")
                    version = version.substringBefore("/")
                }
                try {
                    // A version that is not numeric, or has too many digits for an Int, throws
                    // here, is caught, and no upgrade starts.
                    val versionNum = version.toInt()
                    // The upgrade starts only when the version is above the threshold and a target
                    // was given.
                    if (versionNum > 20220826 && !TextUtils.isEmpty(str)) {
                        startUpgrade(str)
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
    }

    @vi.l_2(threadMode = ThreadMode.MAIN)
    fun refreshMessageEvent(babyRefreshMessageEvent: BabyRefreshMessageEvent) {
        // Events with refresh set to false are ignored.
        if (babyRefreshMessageEvent.refresh) {
            refreshDevice()
        }
    }

    /**
     * Sticky, so a rename sent before this fragment subscribed is still delivered. It needs
     * camera, titleView and deviceNameSummary to be set, or the !! throws.
     */
    @vi.l_2(sticky = true, threadMode = ThreadMode.MAIN)
    fun renameDeviceMessage(messageEvent: RenameDeviceMessageEvent) {
        camera!!.name = messageEvent.name
        titleView!!.text = camera?.name
        deviceNameSummary!!.text = camera?.name
        // Keeps the title on one line and selected, which a marquee title needs in order to
        // scroll.
        titleView!!.isSingleLine = true
        titleView!!.isSelected = true
        vi.c_2.c().s(messageEvent)
    }

    override fun onResume() {
        super.onResume()
        if (J0()) {
            return
        }
        // HappyMusicApp is cleared on each resume before callbacks are registered again.
        HappyMusicApp.reset()
        BabyProTencentApp.setDeviceStatusCallback(deviceStatusCallback)
        TencentIOT.getInstance().registerCallback(commandCallback)
        resumeDevice()
        refreshDeviceViews()
        // A null camera gives a null state, which takes the live view branch.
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

    override fun render() {
        autoTimerCount = 0
        // Message 661 is posted only while connecting or connected, so frames after a disconnect
        // post nothing.
        if (connecting || connected) {
            handler?.sendEmptyMessage(661)
        }
    }

    override fun start(surface: Surface) {
    }

    override fun initData() {
        super.initData()
        loadData()
        // The per-device value is kept only on the day it matches; any other stored value is reset
        // to "". The key is the deviceId, so camera must already be set.
        val spString = SpUtils.getString(activity, camera?.deviceId)
        if (spString != ScreenUtils.getCurrentDate()) {
            SpUtils.putString(activity, camera?.deviceId, "")
        }
    }

    override fun getContentView(): View {
        if (!vi.c_2.c().j(this)) {
            vi.c_2.c().q(this)
        }
        // The callback runs on the main looper, so messageCallback can update views directly.
        handler = Handler(Looper.getMainLooper(), messageCallback)
        // Option labels for the video scale dialog: index 0 is the full-screen scale and index 1
        // is 16:9.
        permissions = arrayOf(
            activity.getString(R.string.baby_fullscreen_scale),
            "16:9"
        )
        camera = BabyProTencentApp.getCamera()
        // The launcher is only set up when overlay permission is missing; with permission the
        // float window starts right away.
        if (!Settings.canDrawOverlays(getActivity())) {
            albumLauncher = Y1(d_2()) { result -> onOverlayPermissionResult(this, result) }
        } else {
            initFloatWindow()
        }
        // The inflated view is reused if the view is created again.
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
        autoReloadLayout = rootView?.findViewById(R.id.autoReload)
        autoReloadLayout?.setOnClickListener { view -> onAutoReloadClick(view) }
        AspectRatioUtils.setAspectHeight(activity, bottomBarLayout)
        AspectRatioUtils.setAspectHeight(activity, floatIcon)
        setPageVisible(true)
        initDeviceStatus()
        // The view starts in the disconnected state until a connection is reported.
        updateConnectView(false)
        finishInitView()
        return rootView!!
    }

    override fun needRegisterEvents(): Boolean {
        return true
    }
}
