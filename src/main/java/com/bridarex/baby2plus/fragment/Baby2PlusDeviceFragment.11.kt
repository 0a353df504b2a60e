package com.bridarex.baby2plus.fragment

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.provider.Settings
import android.view.Surface
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.activity.Baby2PlusPlayBackActivity
import com.bridarex.baby2plus.activity.Baby2PlusSettingAloneActivity
import com.bridarex.baby2plus.activity.Baby2PlusSettingParlorActivity
import com.bridarex.baby2plus.activity.Baby2PlusSettingSleepActivity
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baby2plus.data.Baby2PlusData
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.device.dialog.FloatDialog
import com.bridarex.device.dialog.QualityDialog
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.happy_music.activity.HappyMusicDetailActivity
import com.bridarex.happy_music.activity.HappyMusicPlayActivity
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.sleep_report.activity.SleepReportActivity
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import events.BabyRefreshEvent
import events.DeviceRenameEvent
import events.DeviceVisibilityEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import permission.PermissionUtils

@SuppressLint("NonConstantResourceId,CheckResult")
class Baby2PlusDeviceFragment : BaseDialogFragment(),
    View.OnClickListener,
    AppUpdateDialog.UpdateListener,
    FirmwareUpdateDialog.UpdateResultCallback,
    TencentMonitor.OnSurfaceRenderListener {

    companion object {
        fun newInstance(param1: String): Baby2PlusDeviceFragment {
            return Baby2PlusDeviceFragment().apply {
                val args = Bundle()
                // The age string is stored under the "babyAge" key.
                args.putString("babyAge", param1)
                arguments = args
            }
        }
    }

    /**
     * Both callbacks must be assigned before onResume or onPause runs, or the lateinit access
     * throws.
     */
    lateinit var deviceStatusCallback: TencentIOT.OnDeviceStatusCallback
    lateinit var commandCallback: TencentIOT.OnCommandCallback

    /**********************************弹窗**********************************/
    var cameraFragment: FirmwareUpdateDialog? = null
    var dialog: AppUpdateDialog? = null
    var packagePath: String? = null
    /**********************************弹窗**********************************/

    var retryCount = 0

    var micLayout: RelativeLayout? = null
    var awakeLayout: ConstraintLayout? = null
    var deviceNameText: TextView? = null
    var backButton: ImageView? = null
    var floatWindowIcon: ImageView? = null
    var closeIcon2: ImageView? = null
    var fullScreenButton: ImageView? = null
    var ivBackVideo: ImageView? = null
    var ivLocalVoice: ImageView? = null
    var deviceTitleView: TextView? = null
    var landscapeTimerText: TextView? = null
    var landscapeHumidityText: TextView? = null
    var sleepCard: CardView? = null
    var cardLeft: CardView? = null
    var reviewView: TextView? = null
    var qualityLevel = 1
    /**
     * Stays -1 until render() sets it to 0 on the first frame.
     */
    var autoTimerCount = -1
    var isRecording = false
    var resolutionLabels: Array<String>? = null
    var captureType = ""
    var autoPlay = true
    var isMuted = false
    var isAutoRefresh = true
    var handler: Handler? = null
    var permissionLevel = 0
    var musicEnabled = 0
    var allowSpeakEnabled = 0
    var btnRecord: ButtonM? = null
    var accountPermission = 0
    var isLoading = false
    var isMonitoring = false
    var camera: IOTCamera? = null
    var isLandscape = false
    lateinit var countdownTimer: CountDownTimer

    override fun onDestroy() {
        /**********************************弹窗**********************************/
        context?.let { ctx ->
            QualityDialog.getInstance(ctx).dismiss()
            FloatDialog.getInstance(ctx).dismiss()
        }
        dialog?.x2()
        cameraFragment?.x2()
        /**********************************弹窗**********************************/
        cleanUp()
        // Pending messages with what 91 are removed so they cannot run after destroy.
        handler?.removeMessages(91)
        Baby2PlusApp.setListener(null)
        // Posted before unregistering, with visibility set back to true.
        EventBus.getDefault().post(DeviceVisibilityEvent(true))
        // countdownTimer is lateinit, so it must have been assigned before the fragment is
        // destroyed, or this access throws UninitializedPropertyAccessException.
        countdownTimer.cancel()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onHiddenChanged(isHidden: Boolean) {
        if (isHidden) {
            releaseResources()
        } else {
            when(camera?.getBabyState()) {
                -1003 -> showBabyOffline()
                0 -> {
                    showOfflineState()
                    // When the state is 0 the method returns here, so super.onHiddenChanged is
                    // reached only when hiding or for the other states.
                    return
                }
                else -> startPlayback()
            }
        }
        super.onHiddenChanged(isHidden)
    }

    override fun onPause() {
        super.onPause()
        // Stops the timer started through observeWatchTime in onResume.
        WatchTimeUtils.stopTimer()
        releaseResources()
        // These unregister calls pair with the registrations in onResume.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        Baby2PlusApp.unregisterDeviceStatusCallback(deviceStatusCallback)
    }

    override fun onClick(v: View) {
        // Every branch below uses context, so clicks after detach are dropped here.
        if (context == null) return

        when(v.id) {
            R.id.full_screen -> {
                fullScreenButton!!.setImageResource(R.drawable.babypro_menu_unselect)
                // isLandscape is set before enterFullScreen runs.
                isLandscape = true
                setLightEnabled(false)
                enterFullScreen()
            }

            R.id.float_window, R.id.full_float_window -> {
                // Without overlay permission the user is asked first; the float window path runs
                // only once the permission is granted.
                if (!Settings.canDrawOverlays(activity)) {
                    requestOverlayPermission()
                } else {
                    checkOverlayPermission()
                }
            }

            R.id.quality_change -> {
                if (!hasBabyState()) return
                // Resolution cannot change while recording; the toast explains this instead of
                // opening the picker.
                if (isRecording) {
                    ToastUtil.showTop(context, context.resources.getString(R.string.live_view_record_resolution_block))
                } else {
                    if (activity != null && activity!!.isFinishing) return
                    // The same button opens or dismisses the dialog, depending on whether it is
                    // showing.
                    if (FloatDialog.getInstance(context).isShowing()) {
                        FloatDialog.getInstance(context).dismiss()
                    } else {
                        FloatDialog.getInstance(context).setup("31", micLayout, awakeLayout, qualityLevel
                        ) { index -> applyQuality(index) }.showDelayed(200L)
                    }
                }
            }

            R.id.bt_videoRecord, R.id.btn_full_videoRecord -> {
                if (isBabySleeping()) return
                // captureType is set before the permission request so the callback knows which
                // capture was asked for.
                captureType = "videoRecord"
                PermissionUtils.requestCapturePermission(context) { granted -> handlePendingPictureOrVideo(granted) }
            }

            R.id.bt_picture, R.id.btn_full_snapshot -> {
                if (isBabySleeping()) return
                // This path uses the retry variant of the capture handler, unlike the video
                // branch.
                captureType = "picture"
                PermissionUtils.requestCapturePermission(context) { granted -> handlePendingPictureOrVideoRetry(granted) }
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

                if (permissionLevel == 0) {
                    if (!isBabySleeping()) {
                        val baby2PlusData: Baby2PlusData = Baby2PlusApp.getBabyData() ?: return
                        // If both flags are "1" this acts as "off": only MUSIC_APPEASING,0 is
                        // sent. Otherwise the cry setting is sent first, then music is switched
                        // on.
                        if (baby2PlusData.getAPPEASE() == "1" && baby2PlusData.getMUSIC_APPEASING() == "1") {
                            sendCommand("MUSIC_APPEASING,0")
                        } else {
                            // CRY_APPEASE is passed through unless it is exactly a single space,
                            // which becomes "0"; for example "2" gives "BABY_CRY_APPEASE,1,2".
                            sendCommand(
                                "BABY_CRY_APPEASE,1," + if (baby2PlusData.getCRY_APPEASE() != " ") {
                                    baby2PlusData.getCRY_APPEASE()
                                } else {
                                    "0"
                                }
                            )
                            sendCommand("MUSIC_APPEASING,1")
                        }
                    }
                } else {
                    // Only non-zero permission levels reach here, and musicEnabled equal to 1
                    // blocks them.
                    if (musicEnabled == 1) {
                        ToastUtil.showDefault(context, q0().getString(R.string.share_accout_no_permission))
                        return
                    }
                    openActivity(HappyMusicPlayActivity::class.java)
                }
            }

            R.id.bt_speak -> {
                // The flag works inverted: only 0 allows speaking, any other value shows the
                // authorization toast.
                if (allowSpeakEnabled != 0) {
                    ToastUtil.showDefault(context, getString(R.string.account_authorization))
                    return
                }

                if (!isBabySleeping()) {
                    if (PermissionUtils.hasSpeakPermission(context)) {
                        startSpeak()
                    } else {
                        // The portrait button uses onDelayedRefresh after the grant; the
                        // full-screen button uses onDelayedRestart.
                        PermissionUtils.requestSpeakPermission(context) { granted -> onDelayedRefresh(granted) }
                    }
                }
            }

            R.id.bt_voice -> {
                if (!hasBabyState()) return
                if (accountPermission != 0) {
                    ToastUtil.showDefault(context, getString(R.string.account_authorization))
                    return
                }

                // Toggles against autoPlay, the same flag onResume reapplies through
                // setSoundEnabled.
                if (!isBabySleeping()) setSoundEnabled(!autoPlay)
            }

            R.id.iv_light -> {
                if (permissionLevel != 0) {
                    val permissionControl = camera?.getPermissionControl()
                    // For non-zero permission levels only a control value of "0" proceeds; a null
                    // camera gives null here and shows the authorization toast before the offline
                    // check runs.
                    if ("0" != permissionControl) {
                        ToastUtil.showDefault(context, getString(R.string.account_authorization))
                        return
                    }
                }

                if (camera == null || !hasBabyState()) {
                    ToastUtil.showDefault(context, getString(R.string.baby_offline))
                    return
                }

                if (Baby2PlusApp.getBabyData() == null) {
                    requestBabyData()
                } else {
                    // The current isAutoRefresh value is passed straight through.
                    setLightEnabled(isAutoRefresh)
                }
            }

            R.id.iv_back -> exitPage()

            R.id.iv_sleep -> if (hasBabyState()) setSleepMode(true)

            R.id.tv_device_state01 -> if (hasBabyState()) setSleepMode(false)

            R.id.fullback_video -> exitFullScreen()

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
                    if (PermissionUtils.hasSpeakPermission(context)) {
                        startSpeak()
                    } else {
                        PermissionUtils.requestSpeakPermission(context) { granted -> onDelayedRestart(granted) }
                    }
                }
            }

            R.id.qualitychange_bt -> {
                if (isRecording) {
                    ToastUtil.showTop(context, context.resources.getString(R.string.live_view_record_resolution_block))
                } else {
                    if (activity != null && activity!!.isFinishing) return
                    // The full-screen quality button toggles QualityDialog the same way.
                    if (QualityDialog.getInstance(context).isShowing()) {
                        QualityDialog.getInstance(context).dismiss()
                    } else {
                        if (activity == null || activity!!.isFinishing) return
                        if (activity == null || activity!!.isDestroyed) return
                        QualityDialog.getInstance(context).setSelection(qualityLevel, "31").setOnItemSelectListener { index ->
                            onFullQualitySelected(index)
                        }.show()
                    }
                }
            }

            R.id.card_sleep -> {
                if (ClickUtils.isFastClickSlow(sleepCard!!, true)) return
                // Control cards are disabled before the report screen is launched.
                setControlCardEnabled(false)
                val bundle0 = Bundle()
                bundle0.putString("deviceId", camera?.getDeviceId())
                bundle0.putInt("deviceType", 31)
                ActivityNavigator.startActivity(
                    activity,
                    SleepReportActivity::class.java, bundle0
                )
            }

            R.id.card_fm, R.id.cardFmParlor -> {
                if (musicEnabled == 1) {
                    ToastUtil.showDefault(context, q0().getString(R.string.share_accout_no_permission))
                    return
                }

                if (!isBabySleeping()) {
                    // This debounce is keyed on sleepCard, the same view as the card_sleep branch,
                    // so the sleep and music cards share one fast-click window.
                    if (ClickUtils.isFastClickSlow(sleepCard!!, true)) return
                    if (hasBabyState()) {
                        openActivity(HappyMusicDetailActivity::class.java)
                    } else {
                        ToastUtil.showTop(context, getString(R.string.camera_connet))
                    }
                }
            }

            R.id.btn_menu_reset -> {
                // The menu reset is ignored while isAutoRefresh is true, before any sleep or state
                // check.
                if (isAutoRefresh) return
                if (isBabySleeping()) return

                if (!hasBabyState()) {
                    ToastUtil.showDefault(context, getString(R.string.baby_offline))
                    return
                }

                sendCommand("SET_MOTOR_RESET")
                ToastUtil.showTop(context, getString(R.string.baby_menu_reset_tips))
            }

            R.id.btn_menu_fence -> {
                // The fence action has the same isAutoRefresh gate, then requires permission level
                // 0.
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

                if (Baby2PlusApp.getBabyData() == null) {
                    requestBabyData()
                    return
                }

                val data = Baby2PlusApp.getBabyData()!!

                // A FENCE_ACTIVITY of "0" opens fence settings; any other value sends
                // SET_MOTOR_BACK.
                if ("0" == data.getFENCE_ACTIVITY()) {
                    openFenceSettings()
                } else {
                    sendCommand("SET_MOTOR_BACK")
                    ToastUtil.showTop(context, getString(R.string.baby_menu_fence_tips))
                }
            }

            R.id.tv_playback_setting -> {
                if (isBabySleeping()) return

                if (Baby2PlusApp.getBabyData() == null) {
                    requestBabyData()
                } else {
                    val baby2plusData: Baby2PlusData = Baby2PlusApp.getBabyData()!!

                    // An SD_STATE of "1" blocks playback with the no-SD-card toast.
                    if (baby2plusData.getSD_STATE() == "1") {
                        ToastUtil.showDefault(context, q0().getString(R.string.playback_no_sdcard))
                    } else {
                        // Monitoring is paused before the playback screen opens.
                        pauseMonitoring()
                        if (isMuted) startSpeak()
                        ActivityNavigator.startActivity(context, Baby2PlusPlayBackActivity::class.java, null)
                    }
                }
            }

            R.id.card_breathe_monitoring -> openBreatheMonitoring()

            R.id.videoScale -> {
                if (QualityDialog.getInstance(context).isShowing()) QualityDialog.getInstance(context).dismiss()
                // The saved choice comes from MMKV key "VideoScale", defaulting to 0;
                // resolutionLabels must be non-null with at least two entries.
                QualityDialog.getInstance(context).setSelection(MMKV.defaultMMKV().decodeInt("VideoScale", 0), "").setOnItemSelectListener { index ->
                    onVideoScaleSelected(index)
                }.showOptions(resolutionLabels!![0], resolutionLabels!![1], "")
            }

            R.id.card_mode -> {
                if (permissionLevel != 0) {
                    ToastUtil.showDefault(context, getString(R.string.account_authorization))
                    return
                }

                if (ClickUtils.isFastClickSlow(cardLeft!!, true)) return

                if (isBabySleeping()) return

                if (hasBabyState()) {
                    // Only modes 0, 1 and 3 open a settings screen; any other mode does nothing.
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
        // Orientation alone decides the layout: landscape enters full screen, anything else leaves
        // it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            /*横屏*/
            enterFullScreen()
        } else {
            /*竖屏*/
            exitFullScreen()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshMessageEvent(babyRefreshMessageEvent: BabyRefreshEvent) {
        if (babyRefreshMessageEvent.refresh) {
            loadMarvellousInfo()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun renameDeviceMessage(messageEvent: DeviceRenameEvent) {
        camera!!.setName(messageEvent.getName())
        deviceNameText!!.text = camera?.getName()
        deviceTitleView!!.text = camera?.getName()
        deviceNameText!!.isSingleLine = true
        deviceNameText!!.isSelected = true
        // The event is sticky, so it is removed once applied; otherwise it would be delivered
        // again on the next register. camera must be non-null when it arrives.
        EventBus.getDefault().removeStickyEvent(messageEvent)
    }


    //=============================================TencentMonitor.OnSurfaceRenderListener===========================================================
    override fun start(surface: Surface) {

    }

    /**
     * Each rendered frame resets autoTimerCount to 0, and message 661 is posted on every frame
     * while loading or monitoring is set.
     */
    override fun render() {
        autoTimerCount = 0
        if (isLoading || isMonitoring) {
            handler?.sendEmptyMessage(661)
        }
    }

    //=============================================TencentMonitor.OnSurfaceRenderListener===========================================================

    override fun onResume() {
        super.onResume()
        // While hidden, nothing is registered and playback is not started, but onPause still
        // unregisters both callbacks and releases resources.
        if (isHidden) return

        HappyMusicApp.refresh()

        Baby2PlusApp.registerDeviceStatusCallback(deviceStatusCallback)
        TencentIOT.getInstance().registerCallback(commandCallback)

        loadThumbnail()
        observeWatchTime()

        when(camera?.getBabyState()) {
            -1003 -> showBabyOffline()
            0 -> {
                showOfflineState()
                // Returning here skips the setSoundEnabled call below, so the sound setting is
                // reapplied only after showBabyOffline or startPlayback.
                return
            }
            else -> startPlayback()
        }

        setSoundEnabled(autoPlay)
    }

}
