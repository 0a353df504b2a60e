package com.bridarex.baby2.fragment

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import app.callback.DialogActionListener
import app.dialog.DeviceController
import app.dialog.NoticeDialog
import app.permission.PermissionHelper
import app.reminder.KeyValueSlot
import launcher.ActivityLauncher
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baby2.R
import com.bridarex.baby2.activity.Baby2PlayBackActivity
import com.bridarex.baby2.activity.Baby2SettingAloneActivity
import com.bridarex.baby2.activity.Baby2SettingParlorActivity
import com.bridarex.baby2.activity.Baby2SettingSleepActivity
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2.widget.Baby2HeartChart
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.dialog.ResolutionDialog
import com.bridarex.device.dialog.ResolutionPopupHelper
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.popupwindow.MusicListPopup
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.happy_music.activity.HappyMusicDetailActivity
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.sleep_report.activity.SleepReportActivity
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import ui.anim.ViewFade

/**
 * Device screen for a Baby2 unit. It handles clicks, NoticeDialog and DeviceController callbacks,
 * and surface render events from TencentMonitor, and keeps the per-account permission flags that
 * gate each control.
 */
class Baby2DeviceFragment : BaseDialogFragment(), View.OnClickListener, NoticeDialog.ControlListener, DeviceController.DeviceListener, TencentMonitor.OnSurfaceRenderListener {
    var modeNames: Array<String>? = null
    var babyAge3: String? = null
    var camera: IOTCamera? = null
    var contentLayout: RelativeLayout? = null
    var deviceStateText: TextView? = null
    var deviceStateTextSecondary: TextView? = null
    var deviceStateIcon: ImageView? = null
    var awakeLayout: ConstraintLayout? = null
    var sleepLayout: ConstraintLayout? = null
    var cameraCard: CardView? = null
    var fullscreenLayout: ConstraintLayout? = null
    var layoutHeart: RelativeLayout? = null
    var bottomLayout2: RelativeLayout? = null
    var bottomLayout: RelativeLayout? = null
    var cameraIcon3: ImageView? = null
    var cameraIcon2: ImageView? = null
    var breathCoverImage: ImageView? = null
    var backIcon3: ImageView? = null
    var backVideoButton: ImageView? = null
    val timer = TencentTimer()
    var heartChart: Baby2HeartChart? = null
    var fullTemperatureText: TextView? = null
    var controlView: ControlView? = null
    var bottomRow: RelativeLayout? = null
    var bottomLeftControl: TextView? = null
    var permissionStatus = 0
    var isFullScreen = false

    var allowSpeakPermission = 0
    var captureMode = ""
    var resolutionType = 1

    var isRecording = false
    var accountRole = 0
    var sleepCard: CardView? = null
    var babyVoicePermission = 0
    val deviceStatusCallback: TencentIOT.OnDeviceStatusCallback
    var soundEnabled = true

    var cameraReady = false
    val commandCallback: TencentIOT.OnCommandCallback

    var autoPlay = true
    companion object {
        fun newInstance(babyAge: String?): Baby2DeviceFragment {
            val fragment = Baby2DeviceFragment()
            val bundle = Bundle().apply {
                putString("babyAge", babyAge)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Turns the live state off before leaving. HappyMusicApp gets the current camera and its
     * originalUid before the activity starts, so the target screen finds them already set. The
     * fragment must be attached to an AppCompatActivity, or the cast throws.
     */
    fun openActivityWithCamera(activityClass: Class<*>) {
        updateLiveState(false)
        val bundle = Bundle().apply {
            putInt("permissionStatus", permissionStatus)
        }
        val app = HappyMusicApp
        app.bindCamera(Baby2App.appContext(), camera)
        app.setTargetUid(getActivity() as AppCompatActivity, camera?.originalUid)
        ActivityNavigator.start(context, activityClass, bundle)
    }


    fun showFloatWindowPermissionDialog() {
        CommonDialog.create(getActivity())
            .setTitleAndColor(resources.getString(R.string.float_window_permission), resources.getColor(R.color.basis_black, null))
            .setContentAndColor(resources.getString(R.string.float_window_permission_tips), resources.getColor(R.color.basis_black, null))
            .setCancelText(getString(R.string.Cancel))
            .setConfirmTextAndColor(getString(R.string.dialog_permission_confirm), resources.getColor(R.color.growth_tips_color, null))
            .setDialogActionListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()

                    // overlayPermissionLauncher must be assigned before the user confirms, or this
                    // throws.
                    val permission: ActivityLauncher = overlayPermissionLauncher!!

                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION
                    )
                    permission.launch(intent)
                }
            })
            .show()
    }

    /**
     * Returns early when detached, since almost every branch reads resources or shows a toast
     * through context.
     */
    override fun onClick(v: View) {
        if (context == null) {
            return
        }

        val viewId = v.id
        when {

            // The menu icon is reset and the drawer collapsed before the layout switches to full
            // screen.
            viewId == R.id.full_screen -> {
                cameraIcon3!!.setImageResource(R.drawable.babypro_menu_unselect)
                isFullScreen = true
                setDrawerExpanded(false)
                enterFullScreen()
            }
            // Without overlay permission the user is asked to grant it in system settings first.
            // The floating window is only checked further once the permission is present.
            viewId == R.id.float_window || viewId == R.id.full_float_window -> {
                if (!Settings.canDrawOverlays(getActivity())) {
                    showFloatWindowPermissionDialog()
                } else {
                    checkOverlayPermission()
                }
            }
            // Resolution cannot change while recording. A second tap on an open popup dismisses it
            // instead of showing it again.
            viewId == R.id.quality_change -> {
                if (!hasBabyState()) return
                if (isRecording) {
                    ToastUtil.showTips(
                        context,
                        context.resources.getString(R.string.live_view_record_resolution_block)
                    )
                    return
                }
                val act = getActivity()
                if (act != null && act.isFinishing) {
                    return
                }
                val manager = ResolutionPopupHelper
                if (manager.getOrCreate(context).isShowing()) {
                    manager.getOrCreate(context).dismiss()
                } else {
                    manager.getOrCreate(context).show(
                        "30", bottomRow, awakeLayout, resolutionType
                    ) { mode: Int ->
                        onQualitySelected(this, mode)
                    }
                        .hideDelayed(200L)
                }
            }

            viewId == R.id.bt_videoRecord || viewId == R.id.btn_full_videoRecord ->
                if (!isFullScreenBlocked()) {
                    // captureMode records which capture the pending storage-permission result
                    // belongs to.
                    captureMode = "videoRecord"
                    PermissionHelper.requestStorage(context) { granted -> onVideoRecordPermission(this, granted) }
                }

            viewId == R.id.bt_picture || viewId == R.id.btn_full_snapshot ->
                if (!isFullScreenBlocked()) {
                    captureMode = "picture"
                    PermissionHelper.requestStorage(context) { granted -> onPicturePermission(this, granted) }
                }

            viewId == R.id.musicCheck || viewId == R.id.fmParlorLayout -> {
                if (camera == null || !hasBabyState()) {
                    ToastUtil.showError(context, getString(R.string.baby_offline))
                    return
                }
                // With a nonzero permissionStatus, role 1 accounts are refused and other roles
                // open the music detail screen. Only accounts with status 0 toggle soothing
                // directly.
                if (permissionStatus != 0) {
                    if (accountRole == 1) {
                        ToastUtil.showError(context, resources.getString(R.string.share_accout_no_permission))
                    } else {
                        openActivityWithCamera(HappyMusicDetailActivity::class.java)
                    }
                } else if (!isFullScreenBlocked()) {
                    val data = Baby2App.babyData()?:return
                    // Soothing is switched off only when both APPEASE and MUSIC_APPEASING are "1".
                    // Otherwise the cry setting is sent before music soothing is enabled.
                    if ("1" == data.APPEASE && "1" == data.MUSIC_APPEASING) {
                        sendCommand("MUSIC_APPEASING,0")
                    } else {
                        // A single-space CRY_APPEASE is sent as "0". For example, " " gives
                        // "BABY_CRY_APPEASE,1,0", and "2" gives "BABY_CRY_APPEASE,1,2".
                        val value = if (" " == data.CRY_APPEASE) "0" else data.CRY_APPEASE
                        sendCommand("BABY_CRY_APPEASE,1,$value")
                        sendCommand("MUSIC_APPEASING,1")
                    }
                }
            }

            viewId == R.id.bt_speak -> {
                if (allowSpeakPermission != 0) {
                    ToastUtil.showError(context, getString(R.string.account_authorization))
                    return
                }
                if (!isFullScreenBlocked()) {
                    // Talk starts at once when the microphone is already granted. Otherwise it
                    // waits for the request callback.
                    if (PermissionHelper.hasMicrophonePermission(context)) startTalk() else PermissionHelper.requestMicrophone(context) { granted -> onSpeakPermission(this, granted) }
                }
            }

            viewId == R.id.bt_voice -> {
                if (!hasBabyState()) return
                if (babyVoicePermission != 0) {
                    ToastUtil.showError(context, getString(R.string.account_authorization))
                    return
                }
                if (!isFullScreenBlocked())
                    setSoundEnabled(!soundEnabled)
            }

            viewId == R.id.iv_light -> {
                // For shared accounts, only a permissionControl of "0" lets the light control
                // through.
                if (permissionStatus != 0) {
                    if ("0" != camera?.permissionControl) {
                        ToastUtil.showError(context, getString(R.string.account_authorization))
                        return
                    }
                }
                if (camera == null || !hasBabyState()){
                    ToastUtil.showError(context, getString(R.string.baby_offline))
                    return
                }
                // With no baby data yet, a state query is started and this tap does nothing more.
                // The user has to tap again after the data arrives.
                Baby2App.babyData()?: run {
                    queryInitialState()
                    return
                }
                setDrawerExpanded(autoPlay)
            }


            viewId == R.id.iv_back -> goBack()
            viewId == R.id.iv_sleep -> if (hasBabyState()) openSetting(true)
            viewId == R.id.tv_device_state01 -> if (hasBabyState()) openSetting(false)
            viewId == R.id.fullback_video -> exitFullScreen()
            // Unlike bt_voice, this toggles without checking baby state or full-screen blocking.
            viewId == R.id.btn_local_voice -> {
                if (babyVoicePermission != 0) {
                    ToastUtil.showError(context, getString(R.string.account_authorization))
                    return
                }
                setSoundEnabled(!soundEnabled)

            }
            viewId == R.id.btn_full_speak -> {
                if (allowSpeakPermission != 0) {
                    ToastUtil.showError(context, getString(R.string.account_authorization))
                    return
                }
                if (!isFullScreenBlocked()) {
                    if (PermissionHelper.hasMicrophonePermission(context)) startTalk() else PermissionHelper.requestMicrophone(context) { granted -> onFullSpeakPermission(this, granted) }
                }
            }
            viewId == R.id.qualitychange_bt -> {
                if (isRecording) {
                    ToastUtil.showTips(
                        context,
                        context.resources.getString(R.string.live_view_record_resolution_block)
                    )
                    return
                }
                val act = getActivity()
                if (act != null && act.isFinishing) {
                    return
                }
                val manager = ResolutionDialog
                if (manager.getOrCreate(context).isShowing()) {
                    manager.getOrCreate(context).dismiss()
                } else {
                    val act1 = getActivity()
                    // The dialog is shown only while the activity is neither finishing nor
                    // destroyed.
                    if (act1 != null && !act1.isFinishing()) {
                        val act2 = getActivity()
                        if (act2 != null && !act2.isDestroyed()) {
                            manager.getOrCreate(context)
                                .setConfig(resolutionType, "30")
                                .setListener { mode: Int ->
                                    onFullQualitySelected(this, mode)
                                }
                                .showResolutionMenu()
                        }
                    }
                }
            }
            viewId == R.id.card_sleep -> {
                val sleepCard = sleepCard!!

                // Repeated fast taps on the sleep card are ignored.
                if (ClickUtils.isFastClickSlow(sleepCard, true)) {
                    return
                }

                updateLiveState(false)
                val sleepBundle = Bundle().apply {
                    putString("deviceId", camera?.deviceId)
                    // deviceType is passed as 30 with the device id.
                    putInt("deviceType", 30)
                }
                ActivityNavigator.start(getActivity(), SleepReportActivity::class.java, sleepBundle)
            }


            viewId == R.id.btn_menu_reset -> {
                // Reset is ignored while autoPlay is true.
                if (autoPlay) return
                if (isFullScreenBlocked()) return
                if (!hasBabyState()) {
                    ToastUtil.showError(context, getString(R.string.baby_offline))
                    return
                }
                sendCommand("SET_MOTOR_RESET")
                ToastUtil.showTips(context, getString(R.string.baby_menu_reset_tips))
            }
            viewId == R.id.btn_menu_fence -> {
                if (permissionStatus != 0) {
                    ToastUtil.showError(context, getString(R.string.account_authorization))
                    return
                }
                if (autoPlay) return
                if (isFullScreenBlocked()) return
                if (!hasBabyState()) {
                    ToastUtil.showError(context, getString(R.string.baby_offline))
                    return
                }
                if (Baby2App.babyData() == null) {
                    queryInitialState()
                    return
                }
                val data = Baby2App.babyData()!!

                // A FENCE_ACTIVITY of "0" opens the fence setting. Any other value, including
                // null, sends SET_MOTOR_BACK.
                if ("0" == data.FENCE_ACTIVITY) {
                    openFenceSetting()
                } else {
                    sendCommand("SET_MOTOR_BACK")
                    ToastUtil.showTips(context, getString(R.string.baby_menu_fence_tips))
                }
            }

            viewId == R.id.tv_playback_setting -> {
                if (isFullScreenBlocked()) return
                if (Baby2App.babyData() == null) {
                    queryInitialState()
                    return
                }
                val data = Baby2App.babyData()!!
                val sdState = data.SD_STATE
                // Only SD_STATE "1" and "2" block playback. Any other value, null included, opens
                // the playback screen.
                if ("1" == sdState) {
                    ToastUtil.showError(context, resources.getString(R.string.playback_no_sdcard))
                } else if ("2" == sdState) {
                    ToastUtil.showError(context, resources.getString(R.string.sd_exception))
                } else {
                    hideLoadingState()
                    if (cameraReady){
                        startTalk()
                    }
                    ActivityNavigator.start(context, Baby2PlayBackActivity::class.java, null)
                }
            }

            viewId == R.id.card_fm || viewId == R.id.cardFmParlor -> {

                // Role 1 accounts are refused before any other check.
                if (accountRole == 1) {
                    ToastUtil.showError(context, resources.getString(R.string.share_accout_no_permission))
                    return
                }

                if (isFullScreenBlocked()) return
                if (ClickUtils.isFastClickSlow(sleepCard!!, true)) return
                if (hasBabyState()){
                    openActivityWithCamera(HappyMusicDetailActivity::class.java)
                } else {
                    ToastUtil.showTips(context, getString(R.string.camera_connet))
                }
            }

            viewId == R.id.card_breathe_monitoring -> openBreatheMonitoring()

            viewId == R.id.videoScale -> {
                val manager = ResolutionDialog
                // An open dialog is dismissed, then reconfigured and shown again. It always starts
                // from the stored "VideoScale" value, which defaults to 0.
                if (manager.getOrCreate(context).isShowing()) {
                    manager.getOrCreate(context).dismiss()
                }

                manager.getOrCreate(context)
                    .setConfig(MMKV.defaultMMKV().decodeInt("VideoScale", 0),"")
                    .setListener { mode: Int ->
                        applyStatusCode(this, mode)
                    }
                    .showResolutionTexts(modeNames!![0], modeNames!![1],"")
            }

            viewId == R.id.card_mode -> {
                if (permissionStatus != 0) {
                    ToastUtil.showError(context, getString(R.string.account_authorization))
                    return
                }

                if (ClickUtils.isFastClickSlow(cameraCard!!, true)) return
                if (isFullScreenBlocked()) return
                if (hasBabyState()) {
                    // Only babyMode 0, 1 and 3 open a settings screen. Any other value, or a null
                    // camera, does nothing.
                    when (camera?.babyMode) {
                        0 -> ActivityNavigator.start(getActivity(), Baby2SettingSleepActivity::class.java, null)
                        1 -> ActivityNavigator.start(getActivity(), Baby2SettingParlorActivity::class.java, null)
                        3 -> ActivityNavigator.start(getActivity(), Baby2SettingAloneActivity::class.java, null)
                    }
                } else {
                    ToastUtil.showTips(context, getString(R.string.camera_connet))
                }
            }
        }
    }



    fun goBack() {
        // A "NeedRefresh" KeyValueSlot is passed on before the activity finishes.
        vi.c_2.c().l(KeyValueSlot("NeedRefresh", null))
        ActivityNavigator.finish(getActivity())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any orientation other than landscape, including undefined, exits full screen.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullScreen()
        } else {
            exitFullScreen()

        }
    }

    fun resetUi() {
        hideLoadingState()
        cancelDialog()
        // The video is set to a 90° rotation as part of the reset.
        setVideoRotation(90f)
    }

    fun toggleControlVisibility() {
        // The portrait and full-screen layouts each have their own set of views. isFullScreen
        // picks which set is toggled.
        if (!isFullScreen) {

            if (bottomLayout2!!.visibility == View.VISIBLE) {
                ViewFade.fadeIn(bottomLayout2,2)
                ViewFade.fadeIn(layoutHeart,1)
            } else {
                ViewFade.fadeOut(bottomLayout2,2)
                ViewFade.fadeOut(layoutHeart,1)
            }
        } else {
            // 全屏状态下切换控件的可见性
            if (bottomLayout!!.visibility == View.VISIBLE) {
                ViewFade.fadeIn(bottomLayout,1)
                ViewFade.fadeIn(fullscreenLayout,4)
                ViewFade.fadeIn(controlView,2)

            } else {
                ViewFade.fadeOut(bottomLayout,1)
                ViewFade.fadeOut(fullscreenLayout,4)
                // When hiding, controlView is left as it is for shared accounts whose
                // permissionControl is not "0".
                if (permissionStatus!=0&&!TextUtils.equals("0", camera?.permissionControl)){
                    return
                }

                ViewFade.fadeOut(controlView,2)

            }


        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Watch timing stops and the command and device-status callbacks are unregistered, so
        // neither keeps calling into a destroyed fragment.
        WatchTimeUtils.stop()
        release()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        Baby2App.unregisterDeviceStatusCallback(deviceStatusCallback)
    }

    /**
     * Switches to the offline layout. The second half of the status text is clickable, and any
     * recording in progress is stopped.
     */
    fun showOfflineState() {
        cancelDialog()
        fullTemperatureText!!.visibility = View.GONE
        awakeLayout!!.visibility = View.INVISIBLE
        deviceStateTextSecondary!!.visibility = View.GONE
        sleepLayout!!.visibility = View.VISIBLE
        deviceStateIcon!!.setImageResource(R.drawable.device_offline)
        deviceStateIcon!!.isEnabled = false

        // The text is only built while attached, because it needs context resources.
        context?.let {
            SpanUtils.with(deviceStateText)
                .a(it.resources.getString(R.string.baby_device_offline_1))
                .m(it.resources.getColor(R.color.white, null))
                .a(" ")
                .a(it.resources.getString(R.string.baby_device_offline_2))
                .m(it.resources.getColor(R.color.app_color, null))
                .setClickSpan(object : ClickableSpan() {
                    override fun onClick(view: View) {
                        // A new popup replaces offlinePopup whenever the current one is null or
                        // H() returns false.
                        val popup = offlinePopup
                        if (popup != null && popup.H()) {
                            offlinePopup!!.v()
                        } else {
                            offlinePopup = MusicListPopup.show(context)
                        }
                    }
                }).f()
        }

        if (isRecording) {
            stopRecording()
        }
    }
}
