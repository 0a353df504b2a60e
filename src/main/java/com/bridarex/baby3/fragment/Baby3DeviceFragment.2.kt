package com.bridarex.baby3.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.bridarex.baby3.R
import com.bridarex.baby3.activity.Baby3VirtualFenceActivity
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DirectionCommandBuilder
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.VitalRangeCheck
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.util.BackgroundImageHelper
import com.bridarex.device.util.DeviceStatusHelper
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.happy_music.activity.HappyMusicPlayActivity
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import w9.ConfirmDialogListener
import java.util.ArrayList
import java.util.Collections
import kotlinx.coroutines.launch
import kotlinx.coroutines.l0_2

/**
 * Primary Baby3 device control host fragment.
 *
 * This screen owns live-view, recording, snapshot, speak, PTZ and
 * device-state flows.
 */
class Baby3DeviceFragment : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.UpdateListener, FirmwareUpdateDialog.UpdateResultCallback, TencentMonitor.OnSurfaceRenderListener {

    private lateinit var primaryText: TextView
    private lateinit var deviceStateIcon: ImageView
    private lateinit var deviceStateText: TextView
    private lateinit var deviceStateText2: TextView
    private var loadingProgress: CricleProgressBarTextView? = null
    private var autoReloadLayout: ConstraintLayout? = null
    private lateinit var babyStateLayout: ConstraintLayout
    private lateinit var contentLayout2: ConstraintLayout
    private lateinit var controlContainer: LinearLayout
    private lateinit var bottomLayout2: LinearLayout
    private lateinit var controlPanel2: View
    private lateinit var speakButton: ImageView
    private lateinit var fullSpeakButton: ImageView
    private var fullScreenIcon: ImageView? = null
    private lateinit var btnVoice: ImageView
    private lateinit var recordButton: ImageView
    private lateinit var fullRecordButton: ImageView
    private var momentLayout: ConstraintLayout? = null
    private var drawerLayout: VerticalDrawerControlLayout? = null
    private lateinit var temperatureText: TextView
    private lateinit var humidityText: TextView
    private lateinit var fullTemperatureText: TextView
    private lateinit var fullHumidityText: TextView
    private lateinit var hintText: TextView
    private var currentMusicText: TextView? = null
    private var hitIcon: ImageView? = null
    private var fmButtonLayout: RelativeLayout? = null
    private var sdCardIcon: ImageView? = null
    private var recordTimeText: TextView? = null
    private var fullRecordTimeText: TextView? = null

    private var camera: IOTCamera? = null
    private var isRecording = false
    private var isFullScreen = false
    private var audioEnabled = true
    private var isPlaying2 = false
    private var audioEnabled2 = false
    private var maxRetry = 4
    /**
     * Recording timer: each tick shows arg1 seconds, then reposts itself one second later with
     * arg1 + 1, so the count runs until the messages are removed from handler.
     */
    private var retryCount = 0
    private var capturing = false
    private var sdCardDialog: Dialog? = null
    private var progress = 0
    private var shareRole = 0
    private var permissionStatus = 0
    var autoRefresh = true

    private var handler: Handler? = null
    private var fallbackString = false

    private val deviceIds = Collections.synchronizedList(ArrayList<String>())
    private val dataHolder = BackgroundImageHelper()
    private var overlayPermissionLauncher: ActivityResultLauncher<Intent>? = null
    private val resolutionLabels = intArrayOf(
        R.string.baby_monitor_resolution_3k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360,
    )

    companion object {
        fun newInstance(babyAge: String?): Baby3DeviceFragment {
            val fragment = Baby3DeviceFragment()
            val args = Bundle()
            // The age is stored under the "babyAge" argument key and may be null.
            args.putString("babyAge", babyAge)
            fragment.arguments = args
            return fragment
        }
    }

    private fun applyDrawerState(open: Boolean) {
        // autoRefresh is always the inverse of the drawer's requested state, even when the method
        // returns early for a missing activity or drawer.
        autoRefresh = !open
        val activity = hostActivity ?: return
        val drawer = drawerLayout ?: return

        if (autoRefresh) {
            // The drawer is closed or opened only when its state differs, so repeated calls do not
            // restart its animation or reset the background.
            if (drawer.isOpen) {
                controlContainer.background = activity.resources.getDrawableForDensity(R.drawable.shape_ractangle_bottom_witer_rad15, 0, null)
                drawerLayout?.close()
            }
        } else {
            if (!drawer.isOpen) {
                controlContainer.setBackgroundColor(activity.resources.getColor(R.color.white, null))
                drawerLayout?.open()
            }
        }
    }

    private fun retryLoading() {
        // Once retryCount is above 2, no further reconnect is tried. With retryCount reset to 0
        // this allows three retries before the slow-connect tip.
        if (retryCount > 2) {
            showSlowConnectTip()
            return
        }
        retryCount++
        isPlaying2 = false
        capturing = true
        autoReloadLayout!!.visibility = View.VISIBLE
        bottomLayout2.visibility = View.GONE
        updateVoiceIcon(audioEnabled)
        stopAllStreams()
        val app = Baby3App
        // Disconnect first, then reconnect 500 ms later on handler, so the new connection does not
        // start while the old one is still open.
        app.disconnect()
        handler?.postDelayed({ app.connect() }, 500)
    }

    private fun updateSdCardDialog() {
        val status = Baby3App.getDeviceData() ?: return
        // SD states "1" and "2" show the SD card dialog. It is built only while sdCardDialog is
        // null, so repeated updates do not stack dialogs. Any other state dismisses it.
        if (status.getSD_STATE() == "1" || status.getSD_STATE() == "2") {
            if (sdCardDialog == null) {
                sdCardDialog = CommonDialog.showSdCardDialog(hostActivity)
            }
        } else {
            sdCardDialog?.dismiss()
        }
    }

    /** Sends a direction command (0 up, 1 left, 2 right, 3 down) to the device. */
    private fun onDirectionControl(direction: Int) {
        // Direction control is allowed when permissionStatus is 0, or when the camera reports
        // permission control "0". With no camera and a nonzero permissionStatus it is blocked.
        if (permissionStatus != 0 && "0" != camera?.getPermissionControl()) {
            return
        }
        if (checkDeviceUnavailable()) {
            return
        }
        val app = Baby3App
        if (app.getDeviceData() == null) {
            return
        }
        val phone = SpUtils.getString(hostActivity, "PHONE")
        // Nothing is sent without a stored PHONE value or for a direction outside 0..3. The names
        // map as 1 LEFT, 2 RIGHT, 3 DOWN and 0 UP.
        if (!TextUtils.isEmpty(phone) && direction >= 0 && direction < 4) {
            val data = app.getDeviceData()!!
            val directionName = when (direction) {
                1 -> "LEFT"
                2 -> "RIGHT"
                3 -> "DOWN"
                else -> "UP"
            }
            val command = DirectionCommandBuilder.buildDirectionCommand("33", directionName, phone, data.getFH())!!
            sendCommand(this, command)
        }
    }

    private fun showVirtualFenceDialog() {
        val act = hostActivity ?: return
        val message = act.resources.getString(R.string.fence_dialog_tips01)
        val cancel = hostActivity.resources.getString(R.string.Cancel)
        val confirm = hostActivity.resources.getString(R.string.fence_dialog_tips_set)

        CommonDialog
            .create(hostActivity)
            .title(message, hostActivity.resources.getColor(R.color.basis_black, null))
            .negative(cancel, hostActivity.resources.getColor(R.color.basis_gray, null))
            .positive(confirm, hostActivity.resources.getColor(R.color.app_color, null))
            .cancelable(true)
            .listener(object : ConfirmDialogListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    // The flag is cleared before the device check, so it is cleared on every
                    // confirm, including the early return when there is no device data.
                    applyBoolState(this@Baby3DeviceFragment, false)
                    dialog.dismiss()
                    val app = Baby3App
                    if (app.getDeviceData() == null) {
                        stopAutoTimer(this@Baby3DeviceFragment)
                        return
                    }
                    // AI mode "3" blocks the virtual fence. Any other mode opens the fence screen
                    // with the mode under the "mode" extra.
                    if (TextUtils.equals(app.getDeviceData()!!.getCurAIMode(), "3")) {
                        ToastUtil.showDefault(this@Baby3DeviceFragment.hostActivity, "该模式下无法设置虚拟围栏 ")
                    } else {
                        val bundle = Bundle()
                        bundle.putString("mode", app.getDeviceData()!!.getCurAIMode())
                        ActivityNavigator.startActivity(this@Baby3DeviceFragment.hostActivity, Baby3VirtualFenceActivity::class.java, bundle)
                    }
                }
            }).show()
    }

    /** Handles messages posted to [handler]: snapshot result, recording timer, loading progress and sensor readings. */
    private fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            2 -> {
                hostActivity?.let {
                    ToastUtil.showDefault(it, resources.getString(R.string.toast_snapshot_ok))
                }
            }
            12 -> refreshDeviceInfo()
            91 -> {
                val seconds = msg.arg1
                val time = DateTimeHelper.formatDuration(seconds)
                recordTimeText?.let { view ->
                    val params = view.layoutParams as RelativeLayout.LayoutParams
                    // Under an hour the time label gets 45dp; from 3600 s onward it gets 70dp for
                    // the longer hours field. The width check skips a relayout on every tick.
                    if (seconds < 3600 && view.width != ScreenUtils.dpToPx(hostActivity, 45f)) {
                        params.width = ScreenUtils.dpToPx(hostActivity, 45f)
                        view.layoutParams = params
                    } else if (seconds >= 3600 && view.width != ScreenUtils.dpToPx(hostActivity, 70f)) {
                        params.width = ScreenUtils.dpToPx(hostActivity, 70f)
                        view.layoutParams = params
                    }
                }
                val timeView = if (isFullScreen) fullRecordTimeText else recordTimeText
                timeView?.text = time
                // The record buttons are enabled again only once the third second is shown, so a
                // new toggle cannot come within the first seconds of a recording.
                if (seconds == 3) {
                    recordButton.isEnabled = true
                    fullRecordButton.isEnabled = true
                }
                val next = Message()
                next.what = 91
                next.arg1 = seconds + 1
                handler?.sendMessageDelayed(next, 1000)
            }
            661 -> {
                autoReloadLayout!!.visibility = View.GONE
                babyStateLayout.visibility = View.GONE
                contentLayout2.visibility = View.VISIBLE
                setClickables(true)
                loadingProgress?.setProgressNum(100f)
                resetPlaybackUi()
                capturing = false
                // Once the stream is up, the retry counter is reset so a later drop gets the full
                // set of retries again.
                retryCount = 0
                refreshHotPhotoView()
            }
            // progress counts messages, not the value sent. While value is 100 the bar moves until
            // the count reaches 100. Otherwise the count is capped below 90, and from the 90th
            // such message the slow-connect tip is shown instead.
            4 -> {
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
                // Exceptions from updateDeviceState are caught so a bad status update does not
                // stop the message loop.
                try {
                    updateDeviceState()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            8 -> {
                // Payload is "humidity,temperature"
                val values = (msg.obj as String).split(",")
                // Each reading is checked on its own. An out-of-range value shows "--" while the
                // other one is still shown.
                val humidityValid = VitalRangeCheck.isValidPercentage(values[0].toFloat())
                val temperatureValid = VitalRangeCheck.isValidAmbientTemperature(values[1].toFloat())
                var temperature = "--"
                val humidity = if (humidityValid) values[0] + "%" else "--"
                if (temperatureValid) {
                    temperature = values[1] + "℃"
                }
                // Both the normal and full-screen text pairs get the same values. Only the pair
                // matching isFullScreen is visible, so switching modes needs no new reading.
                temperatureText.visibility = if (isFullScreen) View.GONE else View.VISIBLE
                humidityText.visibility = if (isFullScreen) View.GONE else View.VISIBLE
                fullTemperatureText.visibility = if (isFullScreen) View.VISIBLE else View.GONE
                fullHumidityText.visibility = if (!isFullScreen) View.GONE else View.VISIBLE
                temperatureText.text = temperature
                humidityText.text = humidity
                fullTemperatureText.text = temperature
                fullHumidityText.text = humidity
                // A sensor reading means the device is answering, so the auto-reload overlay is
                // hidden.
                autoReloadLayout?.takeIf { it.visibility == View.VISIBLE }?.let {
                    it.visibility = View.GONE
                }
            }
            9 -> {
                resetStreamState()
                restartLive()
            }
        }
        // Every message is reported as handled, including unknown what codes.
        return true
    }

    private fun onHappyMusicClick() {
        if (shareRole == 1) {
            ToastUtil.showDefault(hostActivity, getString(R.string.share_accout_no_permission))
            return
        }
        if (checkDeviceUnavailable()) {
            return
        }
        if (isCameraConnected()) {
            openDeviceActivity(HappyMusicPlayActivity::class.java)
        } else {
            ToastUtil.showDefault(hostActivity, getString(R.string.camera_connet))
        }
    }

    private fun showSleepModeDialog(enterSleep: Boolean) {
        val act = hostActivity ?: return
        val message = act.resources.getString(if (enterSleep) R.string.camera_turn_off else R.string.camera_turn_on)

        CommonDialog
            .create(hostActivity)
            .title(message, resources.getColor(R.color.basis_black, null))
            .negative(getString(R.string.Cancel), resources.getColor(R.color.basis_gray, null))
            .positive(getString(R.string.confirm), resources.getColor(R.color.app_color, null))
            .listener(object : ConfirmDialogListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    // The command is "SET_SLEEP_MODE,1" to enter sleep and "SET_SLEEP_MODE,0" to
                    // leave it.
                    sendCommand(this@Baby3DeviceFragment, "SET_SLEEP_MODE," + if (enterSleep) 1 else 0)
                    stopAutoTimer(this@Baby3DeviceFragment)
                    setSoundFromFlag(this@Baby3DeviceFragment, true)
                }
            }).show()
    }

    private fun changeRoute() {
        resetSession()
        camera?.let { cam ->
            DeviceStatusHelper.changeRoute(
                cam.getDeviceName(),
                cam.getProductId(),
                maxRetry.toString(),
                { lifecycleScope.launch(l0_2.c()) { changeRouteTask(this@Baby3DeviceFragment) } },
                {
                    // On a route-change failure maxRetry is raised to 999 before the reload. Later
                    // changeRoute calls pass that value on as the retry string.
                    maxRetry = 999
                    retryLoading()
                    resetStreamState()
                },
            )
        }
    }

    private fun showLiveView() {
        startProgressAnimation(100f)
        babyStateLayout.visibility = View.GONE
        contentLayout2.visibility = View.VISIBLE
        updateVoiceIcon(audioEnabled)
        // Same disconnect-then-reconnect sequence as retryLoading, but it does not count against
        // retryCount.
        stopAllStreams()
        val app = Baby3App
        app.disconnect()
        handler?.postDelayed({ app.connect() }, 500)
    }

    private fun showSleeping() {
        resetPlaybackUi()
        babyStateLayout.visibility = View.VISIBLE
        contentLayout2.visibility = View.INVISIBLE
        deviceStateIcon.setImageResource(R.drawable.baby_device_sleeping_new)
        deviceStateIcon.isEnabled = false
        if (permissionStatus == 0) {
            deviceStateText2.visibility = View.VISIBLE
            deviceStateText.text = getString(R.string.baby_sleeping)
        } else {
            deviceStateText.text = getString(R.string.baby_sleeping)
            deviceStateText2.visibility = View.GONE
        }
        // A sleeping camera has no stream, so an active recording is stopped.
        if (isRecording) {
            toggleRecording()
        }
        // An active speak session is ended as well.
        if (audioEnabled2) {
            toggleSpeak()
        }
        hideFmTips()
        setSoundEnabled(true)
        setClickables(true)
        refreshHotPhotoView()
    }

    private fun updateSpeakIcon(speaking: Boolean) {
        // Full-screen and normal layouts use different speak drawables, so only the button of the
        // current mode is updated.
        if (isFullScreen) {
            fullSpeakButton.setImageResource(if (speaking) R.drawable.live_view_iv_speak_disable else R.drawable.live_view_iv_speak_enable)
        } else {
            speakButton.setImageResource(if (speaking) R.drawable.babypro_speak_press else R.drawable.babypro_speak_nonpress)
        }
    }

    private fun hideFmTips() {
        // The FM hint text and dataHolder are reset only while the FM layout is visible. A hidden
        // layout is left as it is.
        fmButtonLayout?.takeIf { it.visibility == View.VISIBLE }?.let {
            it.visibility = View.GONE
            currentMusicText?.text = getString(R.string.baby_FM_tips)
            dataHolder.reset()
        }
    }
}
