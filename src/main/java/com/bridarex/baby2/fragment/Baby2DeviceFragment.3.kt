package com.bridarex.baby2.fragment

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.a_2
import com.blankj.utilcode.util.w_2
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2.widget.Baby2HeartChart
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.DeviceUtil
import com.bridarex.baselib.util.DirectionCommandBuilder
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.VitalRangeCheck
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.util.AudioPlayer
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.happy_music.activity.HappyMusicPlayActivity
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.data.DeviceMsg
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog.DeviceController
import app.dialog.NoticeDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Baby2DeviceFragment : BaseDialogFragment(), View.OnClickListener, NoticeDialog.ControlListener,
    DeviceController.DeviceListener, TencentMonitor.OnSurfaceRenderListener {
    private var monitorStatus = 0
    private var isFullScreen = false
    private var modeNames: Array<String?>? = null
    private var deviceMode = 0
    private var deviceState = 0
    private var accountRole = 0
    private var permissionStatus = 0
    private var deviceName = ""
    private var soundEnabled = true
    private var isRecording = false
    private var handler: Handler? = null
    private var confirmDialog: Dialog? = null
    private var isPendingCheckComplete = false
    private var retryCount = 0
    private var lastBreathTime: Long = 0
    private val timer = TencentTimer()
    private var mediaTag = ""
    private var popupView: BasePopupView? = null
    private var deviceController: DeviceController? = null
    private var noticeDialog: NoticeDialog? = null
    private val fmPlayer = AudioPlayer()
    private var cameraReady = false
    private var firmwareChecked = false
    private lateinit var deviceStatusCallback: TencentIOT.OnDeviceStatusCallback
    private lateinit var commandCallback: TencentIOT.OnCommandCallback
    private var isLoading = false
    private var babyAge3: String? = null
    private var babyAge4: String? = null
    private var contentLayout: RelativeLayout? = null
    private var titleText: TextView? = null
    private var tipsText: TextView? = null
    private var deviceNameText: TextView? = null
    private var batteryText: TextView? = null
    private var fullTemperatureText: TextView? = null
    private var fullHumidityText: TextView? = null
    private var breathIcon: ImageView? = null
    private var statusText: TextView? = null
    private var recordTimeText: TextView? = null
    private var backIcon3: ImageView? = null
    private var cameraIcon2: ImageView? = null
    private var recordButton: ImageView? = null
    private var albumIcon: ImageView? = null
    private var loadingProgressView: CricleProgressBarTextView? = null
    private var controlView: ControlView? = null
    private var awakeLayout: ConstraintLayout? = null
    private var checkOnlineLayout: RelativeLayout? = null
    private var autoReloadLayout: ConstraintLayout? = null
    private var fullscreenBar: ConstraintLayout? = null
    private var bottomLayout: RelativeLayout? = null
    private var bottomLayout2: RelativeLayout? = null
    private var bottomRow: RelativeLayout? = null
    private var controlsLayout: LinearLayout? = null
    private var breathStateTipsText: TextView? = null
    private var breathCountText: TextView? = null
    private var currentMusicText: TextView? = null
    private var heartChart: Baby2HeartChart? = null
    private var bottomPanel: RelativeLayout? = null
    private var bottomLeftControl: TextView? = null
    private var bottomRightControl: TextView? = null
    private var drawerLayout: VerticalDrawerControlLayout? = null
    private var speakButton: ImageView? = null
    private var scrollView: ScrollView? = null
    private var sleepLayout: ConstraintLayout? = null
    private var camera: IOTCamera? = null

    fun applyFullScreen(fullScreen: Boolean) {
        isFullScreen = fullScreen
        batteryText!!.setVisibility(if (fullScreen) View.GONE else View.VISIBLE)
        statusText!!.setVisibility(if (fullScreen) View.GONE else View.VISIBLE)
        fullTemperatureText!!.setVisibility(if (fullScreen) View.VISIBLE else View.GONE)
        fullHumidityText!!.setVisibility(if (fullScreen) View.VISIBLE else View.GONE)
        // These icon updates must come after isFullScreen is assigned, because updateSpeakIcon
        // chooses between two views based on that flag.
        updateVoiceIcon(soundEnabled)
        updateSpeakIcon(cameraReady)
        if (fullScreen) {
            contentLayout!!.setVisibility(if (isRecording) View.VISIBLE else View.GONE)
            recordButton!!.setImageResource(if (isRecording) R.drawable.live_view_iv_record_disable else R.drawable.live_view_iv_record_enable)

            bottomLeftControl!!.setVisibility(View.GONE)
            // INVISIBLE, not GONE, so this control keeps its layout space.
            bottomRightControl!!.setVisibility(View.INVISIBLE)
            bottomRow!!.setVisibility(View.GONE)
            bottomLayout2!!.setVisibility(View.GONE)
            bottomLayout!!.setVisibility(View.VISIBLE)
            fullscreenBar!!.setVisibility(View.VISIBLE)
            controlsLayout!!.setVisibility(View.GONE)
            scrollView!!.setVisibility(View.GONE)
            drawerLayout!!.setVisibility(View.GONE)
            // The control view is shown only when the account's permissionStatus is 0 or the
            // camera's permission control is "0". Without either, it keeps the GONE set in the
            // windowed branch. sendDirectionCommand uses the same gate.
            if (permissionStatus == 0 || "0" == camera?.getPermissionControl()) {
                controlView!!.setVisibility(View.VISIBLE)
            }
        } else {
            bottomLeftControl!!.setVisibility(View.VISIBLE)
            bottomRightControl!!.setVisibility(View.VISIBLE)
            bottomRow!!.setVisibility(View.VISIBLE)
            bottomLayout2!!.setVisibility(View.VISIBLE)
            bottomLayout!!.setVisibility(View.GONE)
            fullscreenBar!!.setVisibility(View.GONE)
            controlsLayout!!.setVisibility(View.VISIBLE)
            scrollView!!.setVisibility(View.VISIBLE)
            controlView!!.setVisibility(View.GONE)
            drawerLayout!!.setVisibility(View.VISIBLE)
            bottomPanel!!.setVisibility(if (isRecording) View.VISIBLE else View.GONE)
            albumIcon!!.setImageDrawable(
                getResources().getDrawableForDensity(
                    if (isRecording) R.drawable.simcam_window_video_press else R.drawable.simcam_window_video_nonpress,
                    0,
                    null
                )
            )
        }
    }

    /**
     * Full screen and windowed mode use different views and drawables for the speak state.
     */
    private fun updateSpeakIcon(enabled: Boolean) {
        if (isFullScreen) {
            cameraIcon2!!.setImageResource(if (enabled) R.drawable.live_view_iv_speak_disable else R.drawable.live_view_iv_speak_enable)
        } else {
            speakButton!!.setImageResource(if (enabled) R.drawable.babypro_speak_press else R.drawable.babypro_speak_nonpress)
        }
    }

    fun hideFmTips() {
        // Acts only while the tips layout is visible. It resets the music text and stops FM
        // playback.
        if (checkOnlineLayout != null && checkOnlineLayout!!.getVisibility() == View.VISIBLE) {
            checkOnlineLayout!!.setVisibility(View.GONE)
            if (currentMusicText != null) {
                currentMusicText!!.setText(A0(R.string.baby_FM_tips))
            }
            fmPlayer.stop()
        }
    }

    private fun showNoticeDialog(title: String, msg: String, confirm: String, confirmText: String, cancel: String, cancelText: String) {
        if (hostActivity == null) return
        // A dialog is created only when none is held in noticeDialog, which prevents stacking
        // duplicates.
        if (a_2.c(hostActivity) && noticeDialog == null) {
            noticeDialog = NoticeDialog.newInstance(title, msg, confirm, confirmText, cancel, cancelText, this)
            if (noticeDialog != null) {
                noticeDialog!!.G2(false)
            }
            if (noticeDialog != null) {
                noticeDialog!!.O2(t2(), "noticeDialog")
            }
            // Any loading flag is cleared once the notice dialog is shown.
            isLoading = false
        }
    }

    override fun C2() {
        super.C2()
        if (camera != null) {
            camera!!.setBabyState(-1003)
        }
        // Undoes the registrations made in D2, so the two calls must stay paired.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        Baby2App.removeDeviceStatusCallback(deviceStatusCallback)
    }

    fun saveCameraFlag() {
        // The key is per device. If there is no camera, the id part becomes the text "null", so
        // all such calls share one key.
        val key = "BABY2_2K_" + (if (camera != null) camera!!.getDeviceId() else null)
        w_2.d("BABY2").o(key, true)
    }

    override fun D2() {
        super.D2()
        TencentIOT.getInstance().registerCallback(commandCallback)
        Baby2App.addDeviceStatusCallback(deviceStatusCallback)
    }

    companion object {
        private const val MSG_MODE_STATUS_CHANGED = 5
        private const val MSG_HIDE_SLEEP_LAYOUT = 6
        private const val MSG_DEVICE_INFO_UPDATED = 8
        private const val MSG_AI_SETTING_DIALOG = 12
        private const val MSG_SHOW_SLEEP_LAYOUT = 9
        private const val MSG_UPDATE_RECORD_TIME = 91
        private const val MSG_INIT_PREVIEW_STATE = 661
        private const val MSG_LOADING_PROGRESS = 4
        private const val MSG_MODE_READY = 2

        /**
         * The age is passed to the fragment under the argument key "babyAge" and may be null.
         */
        fun newInstance(age: String?): Baby2DeviceFragment {
            val f = Baby2DeviceFragment()
            val bundle: Bundle = Bundle()
            bundle.putString("babyAge", age)
            f.setArguments(bundle)
            return f
        }

        private fun releaseAppResources() {
            Baby2App.release()
        }

        private fun handleMessage(fragment: Baby2DeviceFragment, msg: Message): Boolean {
            val what = msg.what
            if (what == MSG_MODE_READY) {
                val activity = fragment.hostActivity
                if (activity != null) {
                    ToastUtil.showTop(activity, fragment.getResources().getString(R.string.toast_snapshot_ok))
                }
            } else if (what != MSG_LOADING_PROGRESS) {
                // Despite its name, message 6 carries the breath value in arg1 and drives the
                // chart and tips below.
                if (what != MSG_HIDE_SLEEP_LAYOUT) {
                    if (what == MSG_INIT_PREVIEW_STATE) {
                        fragment.awakeLayout!!.setVisibility(View.GONE)
                        fragment.sleepLayout!!.setVisibility(View.GONE)
                        fragment.autoReloadLayout!!.setVisibility(View.VISIBLE)
                        fragment.setButtonsClickable(true)
                        if (fragment.loadingProgressView != null) {
                            fragment.loadingProgressView!!.setProgressNum(100f)
                        }
                        fragment.hideLoadingState()
                        // Clears pending-check and retry state once the preview reaches its
                        // initial state.
                        fragment.isPendingCheckComplete = false
                        fragment.retryCount = 0
                    } else if (what == MSG_SHOW_SLEEP_LAYOUT) {
                        fragment.y2()
                        fragment.updateDeviceState()
                    } else if (what == MSG_AI_SETTING_DIALOG) {
                        fragment.showAiSettingDialog()
                    } else if (what != MSG_MODE_STATUS_CHANGED) {
                        val buffer: DeviceMsg
                        var percentage: String
                        if (what == MSG_DEVICE_INFO_UPDATED) {
                            buffer = msg.obj as DeviceMsg
                            // The first component is humidity and the second is temperature.
                            val humidity = buffer.component1()
                            val temperature = buffer.component2()
                            var validTemperature = false
                            // Text that will not parse as a float leaves the flag false, so the
                            // value shows as "--", just as an out-of-range value does. For
                            // example, "25.5" within range shows as "25.5℃".
                            try {
                                validTemperature = VitalRangeCheck.isTemperatureInRange(temperature.toFloat())
                            } catch (e: Exception) {
                            }
                            var validHumidity = false
                            try {
                                validHumidity = VitalRangeCheck.isHumidityInRange(humidity.toFloat())
                            } catch (e: Exception) {
                            }
                            val temperatureText: String
                            if (validTemperature) {
                                temperatureText = temperature + "℃"
                            } else {
                                temperatureText = "--"
                            }
                            if (validHumidity) {
                                percentage = humidity + "%"
                            } else {
                                percentage = "--"
                            }
                            // Visibility is set again here so the readings follow the current
                            // screen mode even if they arrive during a switch.
                            fragment.batteryText!!.setVisibility(if (fragment.isFullScreen) View.GONE else View.VISIBLE)
                            fragment.statusText!!.setVisibility(if (fragment.isFullScreen) View.GONE else View.VISIBLE)
                            fragment.fullTemperatureText!!.setVisibility(if (fragment.isFullScreen) View.VISIBLE else View.GONE)
                            fragment.fullHumidityText!!.setVisibility(if (fragment.isFullScreen) View.VISIBLE else View.GONE)
                            fragment.batteryText!!.setText(temperatureText)
                            fragment.statusText!!.setText(percentage)
                            fragment.fullTemperatureText!!.setText(temperatureText)
                            fragment.fullHumidityText!!.setText(percentage)
                            if (fragment.awakeLayout != null && fragment.awakeLayout!!.getVisibility() == View.VISIBLE) {
                                fragment.awakeLayout!!.setVisibility(View.GONE)
                            }
                        } else if (what == MSG_UPDATE_RECORD_TIME) {
                            val i = msg.arg1
                            val durationText = DateTimeHelper.formatDuration(i)
                            // In full screen the duration is written into deviceNameText, not
                            // recordTimeText.
                            val targetView = if (fragment.isFullScreen) fragment.deviceNameText else fragment.recordTimeText
                            if (fragment.recordTimeText != null) {
                                val layoutParams = fragment.recordTimeText!!.getLayoutParams() as RelativeLayout.LayoutParams
                                // At 3600 s or more the duration text gains an hour part, so the
                                // box widens from 45 dp to 70 dp. The width check keeps layout
                                // params from being reset on every tick.
                                if (i < 3600 && fragment.recordTimeText!!.getWidth() != ScreenUtils.dpToPx(fragment.hostActivity, 45f)) {
                                    layoutParams.width = ScreenUtils.dpToPx(fragment.hostActivity, 45f)
                                    fragment.recordTimeText!!.setLayoutParams(layoutParams)
                                } else if (i >= 3600 && fragment.recordTimeText!!.getWidth() != ScreenUtils.dpToPx(fragment.hostActivity, 70f)) {
                                    layoutParams.width = ScreenUtils.dpToPx(fragment.hostActivity, 70f)
                                    fragment.recordTimeText!!.setLayoutParams(layoutParams)
                                }
                            }
                            if (targetView != null) {
                                targetView.setText(durationText)
                            }
                            // Album and record are re-enabled only once the third second is
                            // reached.
                            if (i == 3) {
                                fragment.albumIcon!!.setEnabled(true)
                                fragment.recordButton!!.setEnabled(true)
                            }
                            // The record timer re-posts itself every 1000 ms with arg1 plus one,
                            // so it keeps ticking for as long as a handler is set.
                            val newMsg = Message()
                            newMsg.what = MSG_UPDATE_RECORD_TIME
                            newMsg.arg1 = i + 1
                            if (fragment.handler != null) {
                                fragment.handler!!.sendMessageDelayed(newMsg, 1000)
                            }
                        }
                    } else {
                        // Failures while updating the mode views are logged and do not stop
                        // message handling.
                        try {
                            fragment.updateModeViews()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    val historyData = Baby2App.getBabyData()
                    // This is the only path that returns false. Breath data is ignored unless the
                    // stored baby data has BE equal to "1".
                    if ("1" != historyData?.BE) return false
                    // Breath updates are throttled: a message within 3000 ms of the last accepted
                    // one is dropped but still reported as handled. A lastBreathTime of 0 means
                    // nothing has been accepted yet, so the first message always passes.
                    if (fragment.lastBreathTime != 0L && System.currentTimeMillis() - fragment.lastBreathTime <= 3000) return true
                    fragment.lastBreathTime = System.currentTimeMillis()
                    val i = msg.arg1
                    fragment.heartChart!!.setData(i)
                    // Ranges for the breath value: below 0 means not sleeping, 0 to 6 means still
                    // detecting, 7 to 100 is shown as a per-minute count on the chart, and above
                    // 100 means playing.
                    if (i < 0) {
                        fragment.setHeartChartMode(false)
                        fragment.breathStateTipsText!!.setText(R.string.babypro2_breath_no_sleeping)
                        fragment.breathIcon!!.setBackground(fragment.getResources().getDrawableForDensity(R.drawable.baby2_breath_no_sleeping, 0, null))
                    } else if (i <= 6) {
                        fragment.setHeartChartMode(false)
                        fragment.breathStateTipsText!!.setText(R.string.babypro2_breath_detecting)
                        fragment.breathIcon!!.setBackground(fragment.getResources().getDrawableForDensity(R.drawable.baby2_breath_detecting, 0, null))
                    } else if (i <= 100) {
                        fragment.setHeartChartMode(true)
                        fragment.breathCountText!!.setText(String.format("%1\$s次/分", i))
                    } else {
                        fragment.setHeartChartMode(false)
                        fragment.breathStateTipsText!!.setText(R.string.babypro2_breath_playing)
                        fragment.breathIcon!!.setBackground(fragment.getResources().getDrawableForDensity(R.drawable.baby2_breath_playing, 0, null))
                    }
                }
                return true
            } else {
                // obj must be a Float; any other type throws a ClassCastException here.
                val progressValue = msg.obj as Float
                // monitorStatus counts loading messages and is shown as the percentage, whatever
                // value obj carries. If obj is 100f, the count is shown only while below 100.
                // Otherwise, from the 90th message on, the connecting tips replace the progress.
                val progress = fragment.monitorStatus + 1
                fragment.monitorStatus = progress
                if (progressValue == 100f) {
                    if (progress.toFloat() < 100f) {
                        fragment.loadingProgressView!!.setProgressNum(fragment.monitorStatus)
                    }
                } else if (progress.toFloat() < 90f) {
                    fragment.loadingProgressView!!.setProgressNum(fragment.monitorStatus)
                } else {
                    fragment.showConnectingTips()
                }
                return true
            }
            return true
        }

        private fun sendDirectionCommand(fragment: Baby2DeviceFragment, direction: Int) {
            // Commands go out only when the account or the camera grants control, and not while
            // the sleeping tip is being handled.
            if (fragment.permissionStatus != 0) {
                val camera: IOTCamera? = fragment.camera
                if ("0" != camera?.getPermissionControl()) {
                    return
                }
            }
            if (fragment.handleSleepingTip()) {
                return
            }
            val app = Baby2App.Companion
            if (app.getBabyData() == null) {
                return
            }
            val clientToken = DeviceUtil.getString(
                fragment.hostActivity,
                "PHONE"
            )
            // Nothing is sent if the stored PHONE token is empty or the direction is outside 0 to
            // 3. The else branch in the mapping is unreachable after this check.
            if (!TextUtils.isEmpty(clientToken) && direction >= 0 && direction < 4) {
                val deviceData = app.getBabyData()!!
                val dirStr: String? = when (direction) {
                    0 -> "UP"
                    1 -> "LEFT"
                    2 -> "RIGHT"
                    3 -> "DOWN"
                    else -> "UP"
                }
                // The command code "30" is passed exactly as given, along with the token and the
                // FH field of the baby data.
                val command = DirectionCommandBuilder.buildDirectionCommand(
                    "30",
                    dirStr,
                    clientToken,
                    deviceData.FH
                )
                fragment.sendCommand(command!!)
            }
        }

        private fun openHappyMusic(fragment: Baby2DeviceFragment) {
            // Accounts with role 1 are refused with a no-permission toast.
            if (fragment.accountRole == 1) {
                ToastUtil.showBottom2(
                    fragment.hostActivity,
                    fragment.getResources().getString(R.string.share_accout_no_permission)
                )
            } else if (!fragment.handleSleepingTip()) {
                // The music player opens only once a baby state is available; otherwise a connect
                // prompt is shown.
                if (fragment.hasBabyState()) {
                    fragment.openActivityWithCamera(HappyMusicPlayActivity::class.java)
                } else {
                    ToastUtil.showTop(
                        fragment.hostActivity,
                        fragment.getString(R.string.camera_connet)
                    )
                }
            }
        }

        private fun changeRoute(fragment: Baby2DeviceFragment) {
            // Runs on the main thread within the fragment's lifecycleScope, so it is cancelled
            // when that lifecycle is destroyed.
            fragment.lifecycleScope.launch(Dispatchers.Main) {
                Baby2DeviceFragmentChangeRoute(fragment)
            }
        }
    }

}
