package com.bridarex.baby4.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bridarex.baby4.R
import com.bridarex.baby4.activity.Baby4PlayBackActivity
import com.bridarex.baby4.activity.Baby4SettingAloneActivity
import com.bridarex.baby4.activity.Baby4SettingParlorActivity
import com.bridarex.baby4.activity.Baby4SettingSleepActivity
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.baselib.view.ButtonM
import com.bridarex.device.dialog.FloatDialog
import com.bridarex.device.dialog.QualityDialog
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.happy_music.activity.HappyMusicDetailActivity
import com.bridarex.happy_music.activity.HappyMusicPlayActivity
import com.bridarex.sleep_report.activity.SleepReportActivity
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import r9.DeviceVisibilityEvent
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import x9.PermissionUtils
import yf.EventBus

/**
 * Drives one device's live view and its controls. Permission fields use 0 as "allowed" and any
 * other value as "blocked", and checks in onClick rely on that.
 */
class Baby4DeviceFragment : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.UpdateListener,
    FirmwareUpdateDialog.UpdateResultCallback, TencentMonitor.OnSurfaceRenderListener {
    var anchorLayout: RelativeLayout? = null
    var controlLayout3: ConstraintLayout? = null
    private var coverImage: ImageView? = null
    private var monitorView: TencentMonitor? = null

    private var camera: IOTCamera? = null
    var babyAge3: String? = null


    private var fullLightIcon: AppCompatImageView? = null

    var controlButton2: ImageView? = null
    private var localVoiceButton: AppCompatImageView? = null
    /**
     * Starts at 1, which switchQuality treats as "high".
     */
    var qualityIndex = 1

    /**
     * Order matches the quality index: 0 is 4K, 1 is 1080 and 2 is 360.
     */
    private val resolutionLabels = intArrayOf(
        R.string.baby_monitor_resolution_4k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )

    private var errorText: TextView? = null



    var recording: Boolean = false


    private var accountRole: Int = 0
    private var retryCount = 0
    private var isLandscape: Boolean = false


    var firmwareDialog: FirmwareUpdateDialog? = null

    private var permissionLevel: Int = 0
    private var babyVoicePermission: Int = 0
    private var allowSpeakPermission: Int = 0

    private var captureType: String = ""


    private var handler: Handler? = null
    private var controlsVisible = false

    companion object {
        fun newInstance(babyAge: String?): Baby4DeviceFragment =
            Baby4DeviceFragment().apply {
                // The baby age is stored under "babyAge", so readers of the arguments must use
                // this key.
                arguments = Bundle().apply { putString("babyAge", babyAge) }
            }
    }

    var soundEnabled: Boolean = true
    private var highQuality: Boolean = true

    private var sleepCard: CardView? = null
    private var cardFmParlor: CardView? = null
    private var cardFm: CardView? = null
    private var cardElderlyFm: CardView? = null
    private var albumCard: CardView? = null
    private var videoScaleButton: ButtonM? = null
    private var scaleLabels: Array<String>? = null

    var confirmDialog: AppUpdateDialog? = null

    var autoPlay: Boolean = true

    var lightOn: Boolean = false
    lateinit var countDownTimer: CountDownTimer

    private lateinit var deviceStatusCallback: TencentIOT.OnDeviceStatusCallback

    private lateinit var commandCallback: TencentIOT.OnCommandCallback

    override fun onDestroy() {
        // The quality and float dialogs are fetched per activity, so they are dismissed here to
        // keep them from outliving this fragment.
        hostActivity?.let {
            QualityDialog.getInstance(it).dismiss()
            FloatDialog.getInstance(it).dismiss()
        }
        confirmDialog?.x2()
        firmwareDialog?.x2()
        cancelTimers()

        // Pending posts of message 91 are dropped so they cannot run after the fragment is gone.
        handler?.removeMessages(91)
        Baby4App.setCurrentDevice(null)
        // The device-visibility event is posted before this fragment unregisters from the bus.
        EventBus.c().o(DeviceVisibilityEvent(true))
        countDownTimer.cancel()
        EventBus.c().u(this)
        super.onDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            releaseResources()
        } else {
            // Picks the view from the last known device state. 0 shows the offline state, -1003
            // shows the live view, and any other value restarts the live stream.
            when (camera?.babyState) {
                -1003 -> showLiveView()
                0 -> showOfflineState()
                else -> startLive()
            }
        }
        super.onHiddenChanged(hidden)
    }

    // 0 = 4K, 2 = standard, anything else = high
    fun switchQuality(index: Int) {
        val (quality, tipRes) = when (index) {
            0 -> "super/4k" to R.string.live_view_switching_to_fhd_please_wait
            2 -> "standard" to R.string.live_view_switching_to_sd_please_wait
            else -> "high" to R.string.live_view_switching_to_hd_please_wait
        }
        // The running stream is stopped before a new one starts at the chosen quality. The current
        // sound setting is passed on, so a quality switch keeps mute or unmute.
        TencentIOT.getInstance().stopStream()
        TencentIOT.getInstance().startStream(monitorView, quality, 0, soundEnabled)
        updateQualityView(index)
        // The tip needs a host activity. Without one, the quality still switches but no message is
        // shown.
        if (hostActivity != null) {
            showMessage(2, tipRes)
        }
    }

    override fun onPause() {
        super.onPause()
        WatchTimeUtils.stopTimer()
        releaseResources()
        // Command and device-status callbacks stop while paused, so no device replies reach a
        // paused fragment.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        Baby4App.removeDeviceStatusCallback(deviceStatusCallback)
    }

    override fun onClick(v: View) {
        // Dialogs and permission requests below need the host activity, so every click is ignored
        // without one.
        if (hostActivity == null) return

        when (v.id) {
            R.id.full_screen -> {
                controlButton2!!.setImageResource(R.drawable.babypro_menu_unselect)
                isLandscape = true
                setDrawerState(false)
                setFullScreen()
            }

            R.id.float_window, R.id.full_float_window ->     //悬浮窗
                if (!Settings.canDrawOverlays(attachedActivity())) {
                    showOverlayPermissionDialog()
                } else {
                    checkOverlayPermission()
                }

            R.id.quality_change             //清晰度切换
            -> {
                // Resolution cannot change while recording. The clip would otherwise switch
                // quality partway through.
                if (!isBabyStateOn()) return
                if (recording) {
                    showMessage(2, R.string.live_view_record_resolution_block)
                    return
                }

                attachedActivity()?.let { if (it.isFinishing) return }
                // A second tap on the button closes the open quality popup instead of opening
                // another.
                if (FloatDialog.getInstance(hostActivity).isShowing()) {
                    FloatDialog.getInstance(hostActivity).dismiss()
                } else {
                    // "37" is the same device type sent to the sleep report below.
                    FloatDialog.getInstance(hostActivity).setup(("37"), anchorLayout, controlLayout3, qualityIndex, highQuality
                    ) { mode: Int -> this@Baby4DeviceFragment.handleStatus(mode) }.show(200)
                }
            }


            R.id.bt_videoRecord, R.id.btn_full_videoRecord         //录像
            -> if (!handleSleepingState()) {
                captureType = ("videoRecord")
                PermissionUtils.requestStoragePermission(hostActivity) { createVideo: Boolean -> this.onPermissionResult(createVideo) }
            }

            R.id.bt_picture, R.id.btn_full_snapshot             //拍照
            ->
                if (!handleSleepingState()) {
                    captureType = ("picture")
                    PermissionUtils.requestStoragePermission(hostActivity) { createImage: Boolean -> this.onVideoPermissionGranted(createImage) }
                }

            R.id.musicCheck, R.id.musicElderlyCheck, R.id.fmParlorLayout    //音乐安抚
            -> {
                if (camera == null || !isBabyStateOn()) {
                    showMessage(0, R.string.baby_offline)
                    return
                }
                // Shared accounts do not toggle soothing here. Role 1 is refused; other roles only
                // open the music player.
                if (permissionLevel != 0) {
                    if (accountRole == 1) {
                        showMessage(0, R.string.share_accout_no_permission)
                        return
                    }

                    openMusicPlayer(HappyMusicPlayActivity::class.java)
                    return
                }
                if (handleSleepingState()) return
                Baby4App.getDeviceData()?.let {
                    // When both flags are "1", music soothing is turned off. Otherwise cry
                    // soothing is sent first and then music is turned on. A CRY_APPEASE of a
                    // single space is sent as "0", for example "BABY_CRY_APPEASE,1,0".
                    if ("1" == it.APPEASE && "1" == it.MUSIC_APPEASING) {
                        sendCommand("MUSIC_APPEASING,0")
                    } else {
                        sendCommand(
                            "BABY_CRY_APPEASE,1," + if (it.CRY_APPEASE != " ")
                                it.CRY_APPEASE
                            else "0"
                        )
                        sendCommand("MUSIC_APPEASING,1")
                    }
                }
            }

            R.id.bt_speak             //说话
            -> if (allowSpeakPermission != 0) {
                showMessage(0, R.string.account_authorization)
            } else if (!handleSleepingState()) {
                if (PermissionUtils.hasAudioPermission(hostActivity)) {
                    toggleIntercom()
                } else {
                    PermissionUtils.requestAudioPermission(hostActivity) { recordAudio: Boolean -> this.scheduleResume(recordAudio) }
                }
            }

            R.id.bt_voice             //声音
            -> {
                if (!isBabyStateOn()) return
                if (babyVoicePermission != 0) {
                    showMessage(0, R.string.account_authorization)
                    return
                }

                if (!handleSleepingState()) setSound3(!soundEnabled)
            }

            R.id.bt_control             //控制
            -> {
                // For shared accounts, the control drawer opens only when permissionControl is
                // "0". This check runs before the offline check, so a blocked account sees the
                // authorization message even when the device is offline.
                if (permissionLevel != 0 && "0" != camera?.permissionControl) {
                    showMessage(0, R.string.account_authorization)
                    return
                }
                if (camera == null || !isBabyStateOn()) {
                    showMessage(0, R.string.baby_offline)
                    return
                }

                // Without device data, this tap only asks for fresh states, so the user has to tap
                // again afterwards.
                if (Baby4App.getDeviceData() == null) {
                    queryDeviceStates()
                    return
                }

                setDrawerState(autoPlay)
            }

            R.id.iv_back            //返回
            -> sendRefreshEvent()

            R.id.iv_sleep               //睡眠模式
            -> if (isBabyStateOn()) {
                showSleepModeDialog(true)
            }

            R.id.tv_device_state01      //设备状态
            -> if (isBabyStateOn()) {
                showSleepModeDialog(false)
            }

            R.id.fullback_video         //退出全屏
            -> enterFullscreen()

            R.id.btn_local_voice        //声音
            -> {
                if (babyVoicePermission != 0) {
                    showMessage(0, R.string.account_authorization)
                    return
                }

                setSound3(!soundEnabled)
            }

            R.id.btn_full_speak        //全屏说话
            -> if (allowSpeakPermission != 0) {
                showMessage(0, R.string.account_authorization)
            } else if (!handleSleepingState()) {
                if (PermissionUtils.hasAudioPermission(hostActivity)) {
                    toggleIntercom()
                } else {
                    PermissionUtils.requestAudioPermission(hostActivity) { recordAudio: Boolean -> this.postRefresh(recordAudio) }
                }
            }

            R.id.qualitychange_bt       //全屏清晰度切换
            -> if (recording) {
                showMessage(2, R.string.live_view_record_resolution_block)
            } else {
                attachedActivity()?.let { if (it.isFinishing) return }

                if (QualityDialog.getInstance(hostActivity).isShowing()) {
                    QualityDialog.getInstance(hostActivity).dismiss()
                } else if (attachedActivity() != null && !attachedActivity()!!.isFinishing
                    && attachedActivity() != null && !attachedActivity()!!.isDestroyed
                ) {
                    QualityDialog.getInstance(hostActivity).setData(qualityIndex, "37").setHighQuality(highQuality)
                        .setOnSelectListener { state: Int -> applyState(state) }.show()
                }
            }

            R.id.card_sleep             //睡眠报告
            -> {
                if (ClickUtils.isFastClickSlow(sleepCard!!, true)) return
                setPlayEnabled(false)
                val bundle = Bundle()
                bundle.putString("deviceId", camera?.deviceId)
                bundle.putInt("deviceType", 37)

                startActivity(SleepReportActivity::class.java, bundle)
            }

            R.id.card_fm, R.id.cardElderlyFm, R.id.cardFmParlor             //音乐
            -> {
                if (accountRole == 1) {
                    showMessage(0, R.string.share_accout_no_permission)
                    return
                }

                if (handleSleepingState()) return
                // All three music cards go through the fast-click check together, whichever one
                // was tapped.
                if (ClickUtils.isFastClickSlow(cardFm!!, true) || ClickUtils.isFastClickSlow(cardElderlyFm!!, true) || ClickUtils.isFastClick(
                        cardFmParlor!!,
                        true
                    )
                ) return

                if (isBabyStateOn()) {
                    openMusicPlayer(HappyMusicDetailActivity::class.java)
                } else {
                    showMessage(2, R.string.camera_connet)
                }
            }

            R.id.cardPrivacy             //隐私模式
            -> {
                if (permissionLevel != 0) {
                    showMessage(0, R.string.account_authorization)
                    return
                }
                if (handleSleepingState()) return
                if (Baby4App.getDeviceData() == null) {
                    showMessage(0, R.string.camera_connet)
                    queryDeviceStates()
                    return
                }
                if (!isBabyStateOn()) {
                    showMessage(0, R.string.camera_connet)
                    return
                }
                showPrivacyDialog()
            }

            R.id.btn_menu_reset             //摇篮复位
            -> {
                // Reset and fence do nothing while autoPlay is true.
                if (autoPlay) return
                if (handleSleepingState()) return
                if (!isBabyStateOn()) {
                    showMessage(0, R.string.baby_offline)
                    return
                }
                sendCommand("SET_MOTOR_RESET")
                showMessage(2, R.string.baby_menu_reset_tips)
            }

            R.id.btn_menu_fence             //围栏
            -> {
                if (permissionLevel != 0) {
                    showMessage(0, R.string.account_authorization)
                    return
                }
                if (autoPlay) return
                if (handleSleepingState()) return
                if (!isBabyStateOn()) {
                    showMessage(0, R.string.baby_offline)
                    return
                }
                if (Baby4App.getDeviceData() == null) {
                    queryDeviceStates()
                    return
                }

                // A FENCE_ACTIVITY of "0" opens the fence dialog. Any other value sends the
                // motor-back command.
                if ("0" == Baby4App.getDeviceData()!!.FENCE_ACTIVITY) {
                    showVirtualFenceDialog()
                } else {
                    sendCommand("SET_MOTOR_BACK")
                    showMessage(2, R.string.baby_menu_fence_tips)
                }
            }

            R.id.tv_playback_setting     //宝宝回看
            -> {
                if (handleSleepingState()) return
                if (Baby4App.getDeviceData() == null) {
                    queryDeviceStates()
                    return
                }
                // An SD_STATE of "1" shows the no-SD-card message and stays on this screen.
                if ("1" == Baby4App.getDeviceData()!!.SD_STATE) {
                    showMessage(0, R.string.playback_no_sdcard)
                } else {
                    hideThumbnail()
                    // When controlsVisible is true, toggleIntercom runs before the playback screen
                    // opens.
                    if (
                        controlsVisible
                    ) {
                        toggleIntercom()
                    }
                    startActivity(Baby4PlayBackActivity::class.java)
                }
            }

            R.id.videoScale             //缩放模式
            -> {
                // An open dialog is closed first, so the same instance is rebuilt with the scale
                // options.
                if (QualityDialog.getInstance(hostActivity).isShowing()) {
                    QualityDialog.getInstance(hostActivity).dismiss()
                }
                // The saved scale comes from the "VideoScale" key and defaults to 0. The empty
                // third label gives only two options, so scaleLabels must hold at least two
                // entries.
                QualityDialog.getInstance(hostActivity)
                    .setData(MMKV.defaultMMKV().decodeInt("VideoScale", 0), "")
                    .setOnSelectListener { state: Int -> applyMode(state) }
                    .showOptions(scaleLabels!![0], scaleLabels!![1], "")
            }

            R.id.card_mode             //模式设置
            -> {
                if (permissionLevel != 0) {
                    showMessage(0, R.string.account_authorization)
                    return
                }

                if (ClickUtils.isFastClickSlow(albumCard!!, true)) return
                if (handleSleepingState()) return
                if (isBabyStateOn()) {
                    // Only modes 0, 1 and 3 open a settings screen. Any other mode does nothing.
                    when (camera?.babyMode) {
                        0 -> startActivity(Baby4SettingSleepActivity::class.java)
                        1 -> startActivity(Baby4SettingParlorActivity::class.java)
                        3 -> startActivity(Baby4SettingAloneActivity::class.java)
                    }
                } else {
                    showMessage(2, R.string.camera_connet)
                }
            }

            R.id.bt_light, R.id.fullLightView             //探照灯
            -> {
                if (handleSleepingState()) return
                if (Baby4App.getDeviceData() == null) {
                    queryDeviceStates()
                    return
                }
                if (ClickUtils.isFastClickSlow(fullLightIcon!!, true)) return
                if (!isBabyStateOn()) {
                    showMessage(0, R.string.camera_connet)
                    return
                }
                // The command asks for the opposite of lightOn. With lightOn false it sends
                // SET_PWM_LED,{"enable": 1}. lightOn itself is not changed here.
                sendCommand("SET_PWM_LED,{\"enable\": " + (if (!lightOn) 1 else 0) + "}")
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape enters full screen. Any other orientation runs the same handler as the
        // exit-full-screen button.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullScreen()
        } else {
            enterFullscreen()
        }

    }
}
