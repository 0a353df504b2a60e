package com.bridarex.baby3.fragment

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.w_2
import com.bridarex.baby3.R
import com.bridarex.baby3.activity.Baby3BodyTempMonitorActivity
import com.bridarex.baby3.activity.Baby3PlayBackActivity
import com.bridarex.baby3.activity.Baby3SettingAloneActivity
import com.bridarex.baby3.activity.Baby3SettingParlorActivity
import com.bridarex.baby3.activity.Baby3SettingSleepActivity
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baby3.data.Baby3Data
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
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
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import event.DeviceVisibilityEvent
import eventbus.EventBus
import listener.ConfirmDialogListener
import permission.PermissionUtils

class Baby3DeviceFragment : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.UpdateListener,
    FirmwareUpdateDialog.UpdateResultCallback, TencentMonitor.OnSurfaceRenderListener {

    var sleepCard: CardView? = null
    var controlsDialog: AppUpdateDialog? = null
    var cardMode: CardView? = null
    var popupAnchor: RelativeLayout? = null
    var monitorLayout: RelativeLayout? = null
    var shareRole: Int = 0
    var speakButton: ButtonM? = null
    var speakAuthState: Int = 0
    var voiceButton: ButtonM? = null
    var deviceStateText: TextView? = null
    var isFullScreen: Boolean = false
    var firmwareDialog: FirmwareUpdateDialog? = null
    var permissions: Array<String>? = null
    var camera: IOTCamera? = null
    var contentLayout2: ConstraintLayout? = null
    var handler: Handler? = null
    var fullScreenIcon: ImageView? = null
    var isPlaying: Boolean = false
    var tipText: TextView? = null
    var audioEnabled2: Boolean = false
    var sleepIcon: ImageView? = null
    var isRecording: Boolean = false
    var permissionStatus: Int = 0
    var rootLayout: View? = null
    var babyVoicePermission: Int = 0
    val resolutionNames: IntArray = intArrayOf(
        R.string.baby_monitor_resolution_3k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )
    var qualityIndex: Int = 1
    var captureMode: String = ""
    var autoRefresh: Boolean = true
    var audioEnabled: Boolean = true
    /**
     * These three properties have no initial value and are read in onPause and onDestroy, so they
     * must be set before either runs.
     */
    lateinit var autoHideTimer: CountDownTimer
    lateinit var deviceStatusCallback: TencentIOT.OnDeviceStatusCallback
    lateinit var commandCallback: TencentIOT.OnCommandCallback

    override fun onDestroy() {
        // The two dialogs are fetched with the context, so they are dismissed only while the
        // fragment is still attached.
        if (context != null) {
            QualityDialog.getInstance(context).dismiss()
            FloatDialog.getInstance(context).dismiss()
        }
        controlsDialog?.x2()
        firmwareDialog?.x2()
        controlPanel2()
        // Drops pending messages with code 91 so they are not delivered after the fragment is
        // destroyed.
        handler?.removeMessages(91)
        // Clears the data callback so later device updates no longer reach this destroyed
        // fragment.
        Baby3App.setDataCallback(null)
        EventBus.getDefault().post(DeviceVisibilityEvent(true))
        // autoHideTimer is lateinit. It must be assigned before onDestroy, or this line throws
        // UninitializedPropertyAccessException.
        autoHideTimer.cancel()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Releases the stream when hidden, otherwise restores the view for the current baby state.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            releaseResources()
        } else {
            val babyState = camera?.babyState
            // A babyState of -1003 shows the live view directly, and 0 shows the offline state.
            // Any other value reloads device data, including null when there is no camera.
            if (babyState != -1003) {
                if (babyState == 0) {
                    showOfflineState()
                    return
                }
                reloadDeviceData()
            } else {
                showLiveView()
            }
        }
        super.onHiddenChanged(hidden)
    }

    override fun onPause() {
        super.onPause()
        WatchTimeUtils.stopTimer()
        releaseResources()
        // commandCallback and deviceStatusCallback are lateinit and must be assigned before the
        // first pause. Removing them here stops device events while the fragment is not in the
        // foreground.
        TencentIOT.getInstance().unregisterCallback(this.commandCallback)
        Baby3App.removeDeviceStatusCallback(this.deviceStatusCallback)
    }

    /**
     * Dispatches clicks on the device controls.
     */
    override fun onClick(view: View) {
        // Clicks that arrive after the fragment is detached are ignored because every branch needs
        // a context.
        if (this.context == null) {
            return
        }
        val id = view.id
        // The full_screen click is handled in the last else branch of this method.
        if (id != R.id.full_screen) {
            if (id == R.id.float_window || id == R.id.full_float_window) {
                // Without overlay permission a dialog is shown first. Only an existing grant goes
                // on to checkOverlayPermission.
                if (!Settings.canDrawOverlays(activity)) {
                    showOverlayPermissionDialog()
                } else {
                    checkOverlayPermission()
                }
            } else if (id == R.id.quality_change) {
                if (!hasBabyState()) {
                    return
                }
                val hostActivity = activity
                // A resolution change is refused while recording is in progress.
                if (this.isRecording) {
                    ToastUtil.showTop(
                        context,
                        context.resources.getString(R.string.live_view_record_resolution_block)
                    )
                    return
                } else if (hostActivity != null && hostActivity.isFinishing) {
                    return
                } else {
                    // A second click while the popup is showing closes it, so the button acts as a
                    // toggle.
                    if (FloatDialog.getInstance(this.context).isShowing()) {
                        FloatDialog.getInstance(this.context).dismiss()
                    } else {
                        val fragment = this
                        FloatDialog.getInstance(this.context).prepare(
                            "33",
                            this.popupAnchor,
                            this.contentLayout2,
                            this.qualityIndex
                        ) { index ->
                            handleStatusCode(fragment, index)
                        }.showDelayed(200L)
                    }
                }
            } else if (id == R.id.bt_videoRecord || id == R.id.btn_full_videoRecord) {
                if (isSleepingBlocked()) {
                    return
                }
                // captureMode is set before the storage request because the permission result
                // arrives later and reads it to decide between recording and a snapshot.
                this.captureMode = "videoRecord"
                val fragment2 = this
                PermissionUtils.requestStoragePermission(this.context) { granted ->
                    onPictureOrRecordPermission(fragment2, granted)
                }
            } else if (id == R.id.bt_picture || id == R.id.btn_full_snapshot) {
                if (isSleepingBlocked()) {
                    return
                }
                this.captureMode = "picture"
                val fragment22 = this
                PermissionUtils.requestStoragePermission(this.context) { granted ->
                    onPictureOrRecordPermissionAgain(fragment22, granted)
                }
            } else {
                val str: String?
                if (id == R.id.musicCheck || id == R.id.fmParlorLayout) {
                    // Music control needs a camera with a known baby state. Otherwise the offline
                    // toast is shown.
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
                            openActivityWithStatus(HappyMusicPlayActivity::class.java)
                        }
                    } else if (!isSleepingBlocked()) {
                        val data: Baby3Data? = Baby3App.getDeviceData()
                        if (data == null) {
                            return
                        }
                        // This toggles music soothing. When APPEASE and MUSIC_APPEASING are both
                        // "1", it sends the off command. Otherwise it sends the cry-soothing level
                        // first and then switches music on.
                        if (data.APPEASE == "1" && data.MUSIC_APPEASING == "1") {
                            sendCommand("MUSIC_APPEASING,0")
                        } else {
                            // CRY_APPEASE is compared with a single space, not the empty string.
                            // Only a one-space value falls back to "0"; for example, "2" is sent
                            // as "BABY_CRY_APPEASE,1,2".
                            if (data.CRY_APPEASE != " ") {
                                str = data.CRY_APPEASE
                            } else {
                                str = "0"
                            }
                            sendCommand("BABY_CRY_APPEASE,1," + str)
                            sendCommand("MUSIC_APPEASING,1")
                        }
                    }
                } else if (id == R.id.bt_speak) {
                    if (this.speakAuthState != 0) {
                        ToastUtil.showDefault(
                            this.context,
                            getString(R.string.account_authorization)
                        )
                        return
                    } else if (!isSleepingBlocked()) {
                        val fragment23 = this
                        // With the record-audio permission already granted, talk toggles at once.
                        // Otherwise the toggle waits for the permission result.
                        if (PermissionUtils.hasRecordAudioPermission(this.context)) {
                            toggleSpeak()
                        } else {
                            PermissionUtils.requestRecordAudioPermission(
                                this.context
                            ) { granted -> scheduleDelayedRefresh(fragment23, granted) }
                        }
                    }
                } else if (id == R.id.bt_voice) {
                    // Voice toggling needs a baby state and a babyVoicePermission of 0.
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
                    if (this.permissionStatus != 0) {
                        // A restricted account (permissionStatus not 0) may still use the light
                        // when the camera's permissionControl is "0". With no camera the value is
                        // null, so access is refused.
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
                    } else if (Baby3App.getDeviceData() == null) {
                        // Without cached device data, the tap only triggers a status query. The
                        // action itself needs another tap once the data has arrived.
                        queryDeviceStatus()
                        return
                    } else {
                        applyDrawerState(this.autoRefresh)
                    }
                } else if (id == R.id.iv_back) {
                    refreshAndClose()
                } else if (id == R.id.iv_sleep) {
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
                        if (PermissionUtils.hasRecordAudioPermission(this.context)) {
                            toggleSpeak()
                        } else {
                            PermissionUtils.requestRecordAudioPermission(
                                this.context
                            ) { granted ->
                                scheduleDelayedSpeak(
                                    fragment24,
                                    granted
                                )
                            }
                        }
                    }
                } else if (id == R.id.qualitychange_bt) {
                    val hostActivity = activity
                    if (this.isRecording) {
                        ToastUtil.showTop(
                            this.context,
                            this.context.resources.getString(R.string.live_view_record_resolution_block)
                        )
                        return
                    } else if (hostActivity != null && hostActivity.isFinishing) {
                        return
                    } else {
                        if (QualityDialog.getInstance(this.context).isShowing()) {
                            QualityDialog.getInstance(this.context).dismiss()
                        } else {
                            val currentActivity = activity
                            // The activity is checked again because a finishing or destroyed
                            // activity cannot host the dialog.
                            if (currentActivity != null && !currentActivity.isFinishing && !currentActivity.isDestroyed) {
                                val fragment = this
                                QualityDialog.getInstance(this.context)
                                    .setData(this.qualityIndex, "33")
                                    .setOnItemSelectListener { index ->
                                        onQualitySelected(
                                            fragment,
                                            index
                                        )
                                    }
                                    .show()
                            } else {
                                return
                            }
                        }
                    }
                } else if (id == R.id.card_sleep) {
                    // The tap is debounced against sleepCard, which must be non-null here.
                    if (ClickUtils.isFastClickSlow(this.sleepCard!!, true)) {
                        return
                    }
                    // Actions are disabled before the sleep report opens. The report receives the
                    // device id, or null without a camera, and device type 33.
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
                    // A shared account with role 1 cannot open the music detail screen.
                    if (this.shareRole == 1) {
                        ToastUtil.showDefault(
                            this.context,
                            resources.getString(R.string.share_accout_no_permission)
                        )
                        return
                    } else if (!isSleepingBlocked() && !ClickUtils.isFastClickSlow(this.sleepCard!!, true)) {
                        if (hasBabyState()) {
                            openActivityWithStatus(HappyMusicDetailActivity::class.java)
                        } else {
                            ToastUtil.showTop(
                                this.context,
                                getString(R.string.camera_connet)
                            )
                        }
                    }
                } else if (id != R.id.btn_menu_reset) {
                    if (id == R.id.btn_menu_fence) {
                        // While autoRefresh is true, the fence command is ignored.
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
                        } else if (Baby3App.getDeviceData() == null) {
                            queryDeviceStatus()
                            return
                        } else if ("0" == Baby3App.getDeviceData()!!.FENCE_ACTIVITY) showVirtualFenceDialog()
                        else {
                            sendCommand("SET_MOTOR_BACK")
                            ToastUtil.showTop(
                                this.context,
                                getString(R.string.baby_menu_fence_tips)
                            )
                        }
                    } else if (id == R.id.tv_playback_setting) {
                        if (isSleepingBlocked()) {
                            return
                        } else if (Baby3App.getDeviceData() == null) {
                            queryDeviceStatus()
                            return
                        } else if (Baby3App.getDeviceData()!!.SD_STATE == "1") {
                            ToastUtil.showDefault(
                                this.context,
                                resources.getString(R.string.playback_no_sdcard)
                            )
                            return
                        } else {
                            resetPlaybackUi()
                            // An active talk session is toggled off before the playback screen
                            // opens.
                            if (this.audioEnabled2) {
                                toggleSpeak()
                            }
                            ActivityNavigator.startActivity(this.context, Baby3PlayBackActivity::class.java, null)
                        }
                    } else if (id == R.id.hotMonitor || id == R.id.hot_photo_view) {
                        // The body temperature screen opens only when babyMode is 0 or 3. A null
                        // camera fails both checks and returns silently.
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
                        if (QualityDialog.getInstance(this.context).isShowing()) {
                            QualityDialog.getInstance(this.context).dismiss()
                        }
                        val fragment = this
                        QualityDialog.getInstance(this.context)
                            .setData(MMKV.defaultMMKV().decodeInt("VideoScale", 0), "")
                            .setOnItemSelectListener { index ->
                                applyResolution(
                                    fragment,
                                    index
                                )
                            }
                            .showItems(
                                this.permissions!![0],
                                this.permissions!![1],
                                ""
                            )
                    } else if (id == R.id.card_mode) {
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
                            // Maps babyMode to a settings screen: 0 opens the sleep settings, 1
                            // the parlor settings and 3 the alone settings. Any other mode does
                            // nothing.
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
            // The full-screen icon is updated, the flag is set, and the drawer is closed before
            // the layout switches.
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
        super.onConfigurationChanged(configuration)
        // 2 is Configuration.ORIENTATION_LANDSCAPE. Every other orientation returns to the normal
        // layout.
        if (configuration.orientation == 2) {
            enterFullScreen()
        } else {
            exitFullScreen()
        }
    }

    /**
     * Shows the 3K resolution prompt; either button restarts the stream in 3K.
     */
    fun show3kWarningDialog() {
        if (this.context == null) {
            return
        }
        val string = resources.getString(R.string.baby_3k_content)
        val string2 = resources.getString(R.string.baby_2k_not_reminder)
        val string3 = resources.getString(R.string.confirm)
        val color = resources.getColor(R.color.app_color, null)
        val overwriteDialog = CommonDialog.getOrCreate(this.context)
        // 8388611 is Gravity.START, so the content text is start-aligned.
        overwriteDialog.setContent(
            string,
            this.context.resources.getColor(R.color.black, null),
            8388611
        )
        overwriteDialog.setCancelText(
            string2,
            this.context.resources.getColor(R.color.basis_gray, null)
        )
        overwriteDialog.setConfirmText(string3, color)
        if (this.isFullScreen) {
            // In landscape the dialog takes half the screen width; a 2400 px wide screen gives
            // 1200 px.
            overwriteDialog.setWidth((ScreenUtils.getScreenWidth(this.context) * 0.5).toInt())
            overwriteDialog.setLandscape(true)
        }
        // 17 is Gravity.CENTER.
        overwriteDialog.setGravity(17)
        overwriteDialog.setOnButtonClickListener(object : ConfirmDialogListener() {
            // The left button carries the "don't remind" text. Unlike the right button, it calls
            // restartStream before switching to 3K.
            override fun onLeftClick(alertDialog: Dialog) {
                alertDialog.dismiss()
                restartStream(this@Baby3DeviceFragment)
                // The current stream is stopped before the "super/3k" stream is started, and the
                // current audio setting is kept.
                TencentIOT.getInstance().stopStream()
                TencentIOT.getInstance().startStream(
                    getMonitor(this@Baby3DeviceFragment),
                    "super/3k",
                    0,
                    getAudioEnabled(this@Baby3DeviceFragment)
                )
                showStatusToastFor(this@Baby3DeviceFragment, 0, R.string.live_view_switching_to_fhd_please_wait)
            }

            override fun onRightClick(alertDialog: Dialog) {
                alertDialog.dismiss()
                TencentIOT.getInstance().stopStream()
                TencentIOT.getInstance().startStream(
                    getMonitor(this@Baby3DeviceFragment),
                    "super/3k",
                    0,
                    getAudioEnabled(this@Baby3DeviceFragment)
                )
                showStatusToastFor(this@Baby3DeviceFragment, 0, R.string.live_view_switching_to_fhd_please_wait)
            }
        }).show()
    }

    fun is3kReminderSkipped(): Boolean {
        // The flag is stored per device id in the "BABY3" store. With no camera the key ends in
        // "null", so all such calls share that one key.
        return w_2.d("BABY3")
            .a("BABY3_3K_" + (if (this.camera != null) this.camera!!.deviceId else null))
    }

    companion object {
        /** Returns a new instance. */
        fun newInstance(str: String?): Baby3DeviceFragment {
            // The babyAge argument may be null and is stored as given.
            val galraRaFragment: Baby3DeviceFragment = Baby3DeviceFragment()
            val bundle: Bundle = Bundle()
            bundle.putString("babyAge", str)
            galraRaFragment.setArguments(bundle)
            return galraRaFragment
        }
    }
}
