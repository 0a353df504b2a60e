package com.bridarex.baby2new.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.bridarex.baby2new.R
import com.bridarex.baby2new.activity.Baby2NewPlayBackActivity
import com.bridarex.baby2new.activity.Baby2NewSettingAloneActivity
import com.bridarex.baby2new.activity.Baby2NewSettingParlorActivity
import com.bridarex.baby2new.activity.Baby2NewSettingSleepActivity
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.device.dialog.ResolutionDialog
import com.bridarex.device.dialog.ResolutionPopupHelper
import com.bridarex.happy_music.activity.HappyMusicDetailActivity
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.sleep_report.activity.SleepReportActivity
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import app.dialog.DeviceController
import app.dialog.NoticeDialog
import app.reminder.BabyRefreshEvent
import app.reminder.TextHolder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.permission.PermissionHelper

/**
 * Fragment for the baby camera screen: live view, controls and device callbacks.
 */
class Baby2NewDeviceFragment : BaseDialogFragment(), View.OnClickListener,
    NoticeDialog.OnDialogClickListener, DeviceController.DeviceListener, TencentMonitor.OnSurfaceRenderListener {
    private lateinit var deviceStatusCallback: TencentIOT.OnDeviceStatusCallback
    private lateinit var commandCallback: TencentIOT.OnCommandCallback

    private var handler: Handler? = null
    private var camera: IOTCamera? = null
    private var permissionStatus = 0 // 是否有权限控制. 1 - 有 0 - 没有
    private var babyAge4 = ""
    private var captureType = ""
    private var autoPlay = true
    private var qualityMode = 1
    private var videoScaleNames: Array<String?>? = null

    private var isControlVisible = true
    private var isFullscreen = false
    private var isRecording = false
    private var isWaiting = false
    private var isSpeaking = false
    private var speakEnabled = 0 // 0：开启 1:关闭
    private var babyVoicePermission = 0 // 开启关闭助眠权限
    private var shareRole = 0

    private var videoContainer: ConstraintLayout? = null

    private var controlLayout2: RelativeLayout? = null
    private var controlLayout3: ConstraintLayout? = null

    private var bottomBar: RelativeLayout? = null
    private var controlIcon: AppCompatImageView? = null
    private var fullNameView: TextView? = null
    private var sleepCard: CardView? = null

    private var fullscreenVoiceButton: AppCompatImageView? = null
    private var captureImage: ImageView? = null
    private var modeCard: CardView? = null

    private var actionButton2: ButtonM? = null
    private var statusView: TextView? = null
    private var nameText: TextView? = null

    /**
     * Stays -1 until render() reports the first frame.
     */
    private var currentStep = -1

    private var bgImage: ImageView? = null

    private var isMonitoring = false

    override fun onClick(v: View) {
        // Clicks after detachment are ignored, because the body relies on context.
        if (context == null) {
            return
        }
        when (v.id) {
            R.id.full_screen -> {
                // 点击全屏
                captureImage!!.setImageResource(R.drawable.babypro_menu_unselect)
                isFullscreen = true
                setLightOn(false)
                enterFullScreen()
            }
            R.id.full_float_window, R.id.float_window -> {
                // The overlay is only checked once the system overlay permission is granted.
                // Otherwise a request is made and the tap ends.
                if (!Settings.canDrawOverlays(getActivity())) {
                    this.requestOverlayPermission()
                } else {
                    checkOverlayPermission()
                }
            }
            R.id.quality_change -> {
                if (!hasBabyState()) return

                // Resolution cannot change while monitoring is active.
                if (isMonitoring) {
                    ToastUtil.showTop(
                        context, context.resources.getString(R.string.live_view_record_resolution_block)
                    )
                    return
                }

                val targetActivity = getActivity()
                // A null activity does not stop the popup. Only a finishing one does.
                if (targetActivity != null && targetActivity.isFinishing) return

                // A second tap on the button closes the popup instead of reopening it.
                if (ResolutionPopupHelper.getOrCreate(context).isShowing()) {
                    ResolutionPopupHelper.getOrCreate(context).dismiss()
                } else {
                    ResolutionPopupHelper.getOrCreate(context)
                        .show("34", controlLayout2, videoContainer, qualityMode) { status: Int ->
                            onPermissionStatusChanged(this, status)
                        }.hideDelayed(200)
                }
            }
            R.id.bt_videoRecord, R.id.btn_full_videoRecord -> {
                if (isBabySleeping) {
                    return
                }
                captureType = "videoRecord"
                PermissionHelper.requestStorage(context) { ok: Boolean -> onVideoRecordResult(this, ok) }
            }

            R.id.bt_picture, R.id.btn_full_snapshot -> {
                if (isBabySleeping) {
                    return
                }
                captureType = "picture"
                PermissionHelper.requestStorage(context) { ok: Boolean -> onPictureResult(this, ok) }
            }
            // Checks run in order: offline or no camera, then restricted permission, then shared
            // role. Only a permitted, non-sleeping user toggles appeasing directly.
            R.id.musicCheck, R.id.fmParlorLayout -> if (camera == null
                || !hasBabyState()
            ) {
                ToastUtil.showBottom2(context, w0(R.string.baby_offline))
                return
            } else if (permissionStatus != 0) {
                if (shareRole == 1) {
                    ToastUtil.showBottom2(
                        context, q0().getString(R.string.share_accout_no_permission)
                    )
                    return
                } else {
                    launchActivity(HappyMusicDetailActivity::class.java)
                }
            } else {
                if (!isBabySleeping) {
                    // With no device data the tap is dropped silently and no command is sent.
                    val devData = Baby2NewApp.devData ?: return
                    // 安抚和音乐都已开启时关闭音乐安抚，否则开启
                    if ("1" == devData.APPEASE && "1" == devData.MUSIC_APPEASING) {
                        this.sendCommand("MUSIC_APPEASING,0")
                    } else {
                        this.sendCommand(
                            "BABY_CRY_APPEASE,1," + if (" " != devData.CRY_APPEASE) devData.CRY_APPEASE else "0"
                        )
                        this.sendCommand("MUSIC_APPEASING,1")
                    }
                }
            }
            R.id.bt_speak -> // 开启关闭说话
                if (speakEnabled != 0) {
                    // Any nonzero value blocks talking. While sleeping the tap is ignored without
                    // a toast.
                    ToastUtil.showBottom2(context, this.w0(R.string.account_authorization))
                    return
                } else if (!isBabySleeping) { // 非睡眠市使用
                    if (PermissionHelper.hasMicrophonePermission(context)) {
                        startSpeak()
                    } else {
                        PermissionHelper.requestMicrophone(context) { ok: Boolean ->
                            onSpeakResult(
                                this, ok
                            )
                        }
                    }
                }
            R.id.bt_voice -> { // 开启关闭助眠权限
                if (!hasBabyState()) {
                    return
                }
                // Any nonzero value blocks the toggle. The toggle flips autoPlay's sound state.
                if (babyVoicePermission != 0) {
                    ToastUtil.showBottom2(context, this.w0(R.string.account_authorization))
                    return
                } else if (!isBabySleeping) {
                    setSoundEnabled(!autoPlay)
                }
            }
            R.id.iv_light -> // 开灯-关灯监听
                if (permissionStatus != 0 && "0" != camera?.permissionControl) {
                    ToastUtil.showBottom2(context, w0(R.string.account_authorization))
                    return
                } else if (camera != null && hasBabyState()) {
                    // Missing device data only triggers a load, and the user has to tap again once
                    // it arrives.
                    if (Baby2NewApp.devData == null) {
                        loadDeviceData()
                        return
                    } else {
                        setLightOn(isControlVisible)
                    }
                } else {
                    ToastUtil.showBottom2(context, w0(R.string.baby_offline))
                    return
                }
            R.id.iv_back -> {
                getActivity()?.finish()
            }
            R.id.iv_sleep ->
                if (hasBabyState()) setDeviceState(true)

            R.id.tv_device_state01 ->
                if (hasBabyState()) setDeviceState(false)

            R.id.fullback_video -> exitFullScreen()
            R.id.btn_local_voice -> // 开启关闭助眠权限
                if (babyVoicePermission != 0) {
                    ToastUtil.showBottom2(context, this.w0(R.string.account_authorization))
                    return
                } else {
                    setSoundEnabled(!autoPlay)
                }
            R.id.btn_full_speak -> // 开启关闭说话
                if (speakEnabled != 0) {
                    ToastUtil.showBottom2(context, this.w0(R.string.account_authorization))
                    return
                } else if (!isBabySleeping) { // 非睡眠市使用
                    if (PermissionHelper.hasMicrophonePermission(context)) {
                        startSpeak()
                    } else {
                        PermissionHelper.requestMicrophone(context) { ok: Boolean ->
                            onFullSpeakResult(
                                this, ok
                            )
                        }
                    }
                }
            R.id.qualitychange_bt -> {
                if (isMonitoring) {
                    ToastUtil.showTop(
                        context, context.resources.getString(R.string.live_view_record_resolution_block)
                    )
                    return
                }

                val targetActivity = getActivity()
                if (targetActivity != null && targetActivity.isFinishing) return

                if (ResolutionDialog.getOrCreate(context).isShowing()) {
                    ResolutionDialog.getOrCreate(context).dismiss()
                } else if (getActivity()?.isFinishing == false && getActivity()?.isDestroyed == false) {
                    ResolutionDialog.getOrCreate(context)
                        .setConfig(qualityMode, "34")
                        .setListener { quality: Int -> onQualitySelected(this, quality) }
                        .show()
                }
            }
            R.id.card_sleep -> {
                if (ClickUtils.isFastClickSlow(sleepCard!!, true)) return
                // Controls are disabled before navigating away to the report.
                setControlEnabled(false)
                val data = Bundle()
                data.putString("deviceId", camera?.deviceId)
                // The same 34 that is passed as "34" to the resolution pickers.
                data.putInt("deviceType", 34)
                ActivityNavigator.start(getActivity(), SleepReportActivity::class.java, data)
            }
            R.id.card_fm, R.id.cardFmParlor -> {
                if (shareRole == 1) {
                    ToastUtil.showBottom2(
                        context, q0().getString(R.string.share_accout_no_permission)
                    )
                    return
                }
                // 睡眠模式不能使用儿歌
                if (isBabySleeping) {
                    return
                }
                if (ClickUtils.isFastClickSlow(sleepCard!!, true)) return
                if (hasBabyState()) {
                    launchActivity(HappyMusicDetailActivity::class.java)
                } else {
                    ToastUtil.showTop(context, w0(R.string.camera_connet))
                    return
                }
            }
            R.id.card_mode -> {
                // 没有权限的联动人员
                if (permissionStatus != 0) {
                    ToastUtil.showBottom2(context, w0(R.string.account_authorization))
                    return
                }

                if (ClickUtils.isFastClickSlow(modeCard!!, true)) return

                if (isBabySleeping) {
                    return
                }
                if (hasBabyState()) {
                    val mode = camera?.babyMode
                    if (mode != null) {
                        // Only modes 3, 1 and 0 open a settings screen. Any other value does
                        // nothing.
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
                    ToastUtil.showTop(context, w0(R.string.camera_connet))
                }
            }
            R.id.btn_menu_reset -> {
                // Reset acts only while isControlVisible is false. Sleep and offline are checked
                // after it.
                if (isControlVisible) {
                    return
                }

                // 睡眠模式不能复位
                if (isBabySleeping) {
                    return
                }

                if (!hasBabyState()) {
                    ToastUtil.showBottom2(context, w0(R.string.baby_offline))
                    return
                }

                sendCommand("SET_MOTOR_RESET")

                ToastUtil.showTop(context, w0(R.string.baby_menu_reset_tips))
            }
            R.id.btn_menu_fence -> {
                if (permissionStatus != 0) {
                    ToastUtil.showBottom2(context, w0(R.string.account_authorization))
                    return
                }

                // Permission is checked before control visibility, so a restricted user gets the
                // toast even when the tap would otherwise be ignored.
                if (isControlVisible) {
                    return
                }
                // 睡眠模式不能设置
                if (isBabySleeping) {
                    return
                }

                if (!hasBabyState()) {
                    ToastUtil.showBottom2(context, w0(R.string.baby_offline))
                    return
                }

                if (Baby2NewApp.devData == null) {
                    loadDeviceData()
                    return
                }

                // Any FENCE_ACTIVITY other than "0" sends SET_MOTOR_BACK.
                if ("0" == Baby2NewApp.devData!!.FENCE_ACTIVITY) { // 运动围栏-关
                    showFenceDialog()
                } else {
                    sendCommand("SET_MOTOR_BACK")

                    ToastUtil.showTop(context, w0(R.string.baby_menu_fence_tips))
                }
            }
            R.id.tv_playback_setting -> {
                // 睡眠模式不能使用回放
                if (isBabySleeping) {
                    return
                }
                if (Baby2NewApp.devData == null) {
                    loadDeviceData()
                } else {
                    // SD_STATE "1" and "2" block playback with a toast. Every other value opens
                    // playback.
                    if ("1" == Baby2NewApp.devData!!.SD_STATE) {
                        ToastUtil.showBottom2(context, q0().getString(R.string.playback_no_sdcard))
                    } else if ("2" == Baby2NewApp.devData!!.SD_STATE) {
                        ToastUtil.showBottom2(context, q0().getString(R.string.sd_exception))
                    } else {
                        // 关闭悬浮窗
                        dismissOverlay()

                        // Called while isSpeaking is true, before leaving for playback.
                        if (isSpeaking) {
                            startSpeak()
                        }

                        ActivityNavigator.start(context, Baby2NewPlayBackActivity::class.java, null)
                    }
                }
            }
            R.id.videoScale -> {
                // An open dialog is dismissed and then shown again with the stored scale. It is
                // not toggled the way the quality buttons are.
                if (ResolutionDialog.getOrCreate(context).isShowing()) {
                    ResolutionDialog.getOrCreate(context).dismiss()
                }

                // The stored "VideoScale" defaults to 0 when absent. videoScaleNames must be set
                // and hold at least two entries, or this throws.
                ResolutionDialog.getOrCreate(context)
                    .setConfig(MMKV.defaultMMKV().decodeInt("VideoScale", 0), "")
                    .setListener { scale: Int -> onVideoScaleSelected(this, scale) }
                    .showResolutionTexts(videoScaleNames!![0], videoScaleNames!![1], "")
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 2 is Configuration.ORIENTATION_LANDSCAPE. Every other orientation, including undefined,
        // leaves full screen.
        if (newConfig.orientation == 2) {
            enterFullScreen()
        } else {
            exitFullScreen()
        }
    }

    override fun onUpdateDialogResult(fragment: DialogFragment, resultCode: Int) {
        fragment.w2()
        // Only result code 0 reads the version. The dialog is dismissed first for every result
        // code.
        if (resultCode == 0) {
            if (Baby2NewApp.devData == null) {
                return
            }
            var version = Baby2NewApp.devData!!.VER
            if (!TextUtils.isEmpty(version)) {
                var phoneVersion = ""
                // Without a "/", phoneVersion stays empty and saveVersion is never called,
                // whatever the number.
                if (version.contains("/")) {
                    phoneVersion = version.substringAfter("/")
                    version = version.substringBefore("/")
                }
                try {
                    // Only the part before "/" is compared as an integer. For "20230101/1.2.3",
                    // version becomes "20230101" and phoneVersion "1.2.3", which is saved because
                    // 20230101 > 20220826. A non-numeric prefix throws NumberFormatException,
                    // which is caught, so nothing is saved.
                    if (version.toInt() > 20220826) {
                        if (!TextUtils.isEmpty(phoneVersion)) {
                            saveVersion(phoneVersion)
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
        super.onResume()
        if (J0()) {
            return
        }
        HappyMusicApp.getMusics()

        // Both lateinit callbacks must be assigned before this runs, or Kotlin throws
        // UninitializedPropertyAccessException. They are registered before the state check, so
        // they are registered even when the device is absent.
        TencentIOT.getInstance().registerCallback(this.commandCallback)
        Baby2NewApp.registerDeviceStatusCallback(deviceStatusCallback)
        captureThumbnail()
        observeWatchTime()

        // 修改页面信息
        when (camera?.babyState) {
            -1003 -> {
                showDeviceNotFound()
            }

            // Returning here skips setSoundEnabled. The -1003 branch falls through and still
            // applies autoPlay.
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
        if (babyRefreshMessageEvent.refresh) loadBabyData()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun renameDeviceMessage(messageEvent: TextHolder) {
        // Throws if camera is still null when the sticky event is delivered on registration.
        camera!!.name = messageEvent.text
        nameText!!.text = camera?.name
        fullNameView!!.text = camera?.name
        nameText!!.setSingleLine(true)
        nameText!!.isSelected = true
        EventBus.getDefault().s(messageEvent)
    }

    override fun render() {
        currentStep = 0
        // Message 661 is posted only while recording or waiting, and only if a handler exists. The
        // first rendered frame moves currentStep from -1 to 0.
        if (isRecording || isWaiting) {
            if (handler != null) handler!!.sendEmptyMessage(661)
        }
    }

    companion object {
        fun newInstance(babyAge: String?): Baby2NewDeviceFragment {
            val fragment = Baby2NewDeviceFragment()
            val bundle = Bundle()
            // A null age is stored as is under "babyAge".
            bundle.putString("babyAge", babyAge)
            fragment.g2(bundle)
            return fragment
        }
    }
}
