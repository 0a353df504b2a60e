package com.bridarex.babyprotencent.fragment

import android.content.Intent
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
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import activityresult.ActivityLauncher
import com.blankj.utilcode.util.SPUtils
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.bean.FirmwareVersionBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.util.AudioPlayer
import com.bridarex.device.util.DeviceStatusUtil
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import app.config.ServerConfig
import app.dialog.DeviceController
import app.dialog.FenceDialogFragment
import app.dialog.NoticeDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import java.io.IOException

// Live-view fragment of the device: playback progress, incoming message handling,
// route changes, firmware update checks and the floating window.
// Members used below that are declared elsewhere in the class:
//   private fun setControlsEnabled(z: Boolean)
//   private fun showNoticeDialog(s1: String, s2: String, s3: String, s4: String)
//   private fun setPlayControlsEnabled(z: Boolean)
//   private fun toggleRecording()
//   private fun requestMarvellousList(): Unit
//   private fun setSoundEnabled(z: Boolean)
//   private fun setViewWidth(view: TextView?, i1: Int)
//   private fun showConnectSlowTip()
//   private fun setDeviceStatusText(status: String)
//   private fun setVoiceIcon(z: Boolean)
//   private fun updateSpeakIcon(z: Boolean)
//   private fun startAutoTimer()
//   private fun reconnectDevice()
//   private fun connectStream()
//   private fun updateDeviceStatus()
//   override fun onClick(view: View), the dialog listener overrides and start(surface: Surface)
class BabyProTencentDeviceFragment : BaseDialogFragment(), View.OnClickListener,
    NoticeDialog.ControlListener, FenceDialogFragment.OnFenceActionListener,
    DeviceController.DeviceListener, TencentMonitor.OnSurfaceRenderListener {

    var backImage: ImageView? = null
    private var videoButton: ImageView? = null
    private var recordButton: ImageView? = null
    private var floatIcon: ImageView? = null
    var changeRouteLink: TextView? = null
    var recordTimeView: TextView? = null
    var titleView: TextView? = null
    var floatLayout: RelativeLayout? = null
    var currentMusicView: TextView? = null
    private var fullRecordLayout: RelativeLayout? = null
    private var fullRecordTime: TextView? = null
    var bottomBar: LinearLayout? = null
    var bottomBarLayout: ConstraintLayout? = null
    var modeText: TextView? = null
    var bottomLeftLayout: RelativeLayout? = null
    var bottomLayout: RelativeLayout? = null
    var controlView: ControlView? = null
    var drawerLayout: VerticalDrawerControlLayout? = null
    var scrollView: ScrollView? = null
    var loadingLayout: LinearLayout? = null
    private var progressView: CricleProgressBarTextView? = null
    private var babyStateLayout: ConstraintLayout? = null
    private var autoReloadLayout: ConstraintLayout? = null
    private var connectSlowTip: TextView? = null
    private var cardView2: CardView? = null
    var bottomLayout2: RelativeLayout? = null
    private var fullScreenLayout: RelativeLayout? = null

    private var isFullScreen = false
    private var isRecording = false
    private var isRemindEnabled = true
    private var isBusy: Boolean = false
    private var autoPlay = true
    /**
     * -1 means the reconnect timer count is not running.
     */
    private var autoTimerCount = -1
    private var hasNewVersion = false

    private var deviceId: String? = null

    private val audioPlayer = AudioPlayer()
    private val progressTimer = TencentTimer()
    private val reconnectTimer = TencentTimer()
    var handler: Handler? = null
    private var progressCount = 0
    private var progressStep = 0
    private var channelId = 4
    private var settings: String? = null

    private var connecting = false
    private var connected = false
    private var camera: IOTCamera? = null
    private var isMuted = false
    private var permissionStatus = 0
    private var permissions: Array<String>? = null

    private var babyAge2 = ""
    var babyAge: String? = null
    private var popupView: BasePopupView? = null

    private var contentLayout: ConstraintLayout? = null
    private lateinit var albumLauncher: ActivityLauncher<Intent>

    private var marvellousPermission = 0
    private var collectPermission = 0

    companion object {
        private const val PROGRESS_UPDATE_MSG = 4
        private const val CONNECT_SLOW_MSG = 5
        private const val AUTO_RELOAD_GONE_MSG = 6
        /**
         * These are handler what codes. Message codes 8, 91 and 2 are matched as literals in
         * handleMessage.
         */
        private const val CONNECTION_FAILED_MSG = 661
        private const val PROGRESS_STEP = 1
        private const val PERCENTAGE_MAX = 100
        private const val PROGRESS_TIMER_PERIOD_MS = 40L
        private const val PROGRESS_FAST_LIMIT = 90

        /**
         * The argument is stored under "babyAge".
         */
        fun newInstance(strongWarm: String?): BabyProTencentDeviceFragment {
            val fragment = BabyProTencentDeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", strongWarm)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Every branch returns true, and unknown what values fall through to true as well, so the
         * handler consumes every message.
         */
        fun handleMessage(fragment: BabyProTencentDeviceFragment, message: Message): Boolean {
            when (message.what) {
                CONNECTION_FAILED_MSG -> {
                    // hideControls stops the progress timer and clears connecting, so the next
                    // startProgress call is not blocked.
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
                PROGRESS_UPDATE_MSG -> {
                    // Each tick adds 1 to progressCount; the timer fires every 40 ms, so the bar
                    // reaches 100 after about 4 s. When the target is below 100 the bar stops at
                    // 90 (about 3.6 s) and every later tick shows the slow-connection tip instead.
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
                CONNECT_SLOW_MSG -> {
                    try {
                        // Exceptions are only printed, so a failure here does not propagate out of
                        // message dispatch.
                        fragment.updateDeviceStatus()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                }
                AUTO_RELOAD_GONE_MSG -> {
                    if (fragment.autoReloadLayout?.visibility == View.VISIBLE) {
                        fragment.autoReloadLayout!!.visibility = View.GONE
                    }
                    return true
                }
                8 -> {
                    fragment.isRemindEnabled = SpUtils.getBoolean(fragment.mActivity, "BABYPRO_TENCENT", true)
                    val age = fragment.babyAge
                    // The reminder needs all of these: an age containing "-", the stored
                    // BABYPRO_TENCENT flag (true when unset), permissionStatus 0 and not busy. It
                    // then shows only for ages of 3 to 12 months inclusive.
                    if (age != null && age.contains("-") && fragment.isRemindEnabled &&
                        fragment.permissionStatus == 0 && !fragment.isBusy
                    ) {
                        val months = ScreenUtils.getAgeInMonths(fragment.babyAge)
                        if (months in 3..12) {
                            val title = fragment.mActivity.resources.getString(R.string.electronic_fence_set)
                            val content = fragment.mActivity.resources.getString(R.string.electronic_fence_set_tips)
                            val confirm = fragment.mActivity.resources.getString(R.string.permission_to_set)
                            val cancel = fragment.mActivity.resources.getString(R.string.baby_2k_not_reminder)
                            fragment.showNoticeDialog(title, content, confirm, cancel)
                        }
                    }
                    return true
                }
                91 -> {
                    val seconds = message.arg1
                    val time = DateTimeHelper.formatDuration(seconds)
                    fragment.recordTimeView?.let {
                        val params = it.layoutParams
                        val relParams = params as RelativeLayout.LayoutParams
                        // Widths are 45 dp under one hour and 70 dp from 3600 s up. For example,
                        // 3599 s gets 45 dp and 3600 s gets 70 dp. layoutParams is reassigned only
                        // when the width actually changes, not every second.
                        if (seconds < 3600 && it.width != ScreenUtils.dpToPx(fragment.mActivity, 45f)) {
                            relParams.width = ScreenUtils.dpToPx(fragment.mActivity, 45f)
                            it.layoutParams = relParams
                        } else if (seconds >= 3600 && it.width != ScreenUtils.dpToPx(fragment.mActivity, 70f)) {
                            relParams.width = ScreenUtils.dpToPx(fragment.mActivity, 70f)
                            it.layoutParams = relParams
                        }
                    }
                    val timeView = if (fragment.isFullScreen) fragment.fullRecordTime else fragment.recordTimeView
                    timeView?.text = time
                    // Video and record buttons are enabled again only when the count reaches
                    // exactly 3.
                    if (seconds == 3) {
                        fragment.videoButton!!.isEnabled = true
                        fragment.recordButton!!.isEnabled = true
                    }
                    // The timer keeps itself going: each message posts the next one 1000 ms later
                    // with arg1 one higher. Nothing in this branch stops it, so it runs until a
                    // message with what = 91 is removed from the handler.
                    val next = Message()
                    next.what = 91
                    next.arg1 = seconds + 1
                    fragment.handler?.sendMessageDelayed(next, 1000L)
                    return true
                }
                2 -> {
                    fragment.mActivity?.let {
                        ToastUtil.showTop(it, fragment.resources.getString(R.string.toast_snapshot_ok))
                    }
                    return true
                }
            }
            return true
        }

        fun onRouteChanged(fragment: BabyProTencentDeviceFragment) {
            // Runs in lifecycleScope, so the delayed retry is cancelled if the fragment's
            // lifecycle is destroyed during the 500 ms wait.
            fragment.lifecycleScope.launch(Dispatchers.Main) {
                fragment.progressCount = 0
                fragment.progressView?.setProgressNum(fragment.progressCount.toFloat())
                delay(500)
                fragment.showRetryState()
            }
        }

        fun onConnectFailed(fragment: BabyProTencentDeviceFragment) {
            // channelId is switched from its default 4 to 999 before reconnecting.
            fragment.channelId = 999
            fragment.reconnectDevice()
            fragment.cancelDialog()
        }

        fun releaseSdk() {
            BabyProTencentApp.shutdown()
        }
    }

    private fun startProgress(target: Float) {
        // Guard against a second timer: while connecting is true, calls are ignored. Only
        // hideControls clears the flag, so onProgressComplete's startProgress does nothing if a
        // connection is already underway.
        if (connecting) return
        // Stops any earlier timer so that only one timer posts PROGRESS_UPDATE_MSG.
        stopProgress()
        connecting = true
        floatIcon!!.visibility = View.VISIBLE
        loadingLayout!!.visibility = View.VISIBLE
        autoReloadLayout?.visibility = View.GONE
        connectSlowTip?.visibility = View.GONE
        changeRouteLink?.visibility = View.GONE
        progressView!!.setMaxNum(PERCENTAGE_MAX.toFloat())
        // First tick fires at once (0 ms delay). Every message carries the same target, which
        // handleMessage compares against 100.
        progressTimer.start(0L, PROGRESS_TIMER_PERIOD_MS) {
            val msg = Message()
            msg.what = PROGRESS_UPDATE_MSG
            msg.obj = target
            handler?.sendMessage(msg)
        }
    }

    private fun onProgressComplete() {
        startProgress(PERCENTAGE_MAX.toFloat())
        babyStateLayout!!.visibility = View.GONE
        bottomBarLayout!!.visibility = View.VISIBLE
        setVoiceIcon(autoPlay)
        // Stops recording and speech before stopping the stream. The SDK is shut down 500 ms after
        // playback starts.
        clearPendingCommands()
        BabyProTencentApp.startPlayback()
        handler?.postDelayed({ releaseSdk() }, 500L)
    }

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

    private fun showRetryState() {
        // The auto timer starts before the activity and network checks, so it runs even when the
        // retry returns early.
        startAutoTimer()
        if (mActivity == null) return
        if (!ScreenUtils.isNetworkConnected(mActivity)) {
            ToastUtil.showBottom2(mActivity, mActivity.resources.getString(R.string.no_net))
            return
        }
        startProgress(PERCENTAGE_MAX.toFloat())
        requestMarvellousList()
        connectStream()
        setSoundEnabled(autoPlay)
        updateSpeakIcon(isMuted)
        setControlsEnabled(true)
    }

    private fun hideControls() {
        floatIcon!!.visibility = View.GONE
        connecting = false
        loadingLayout!!.visibility = View.GONE
        stopProgress()
    }

    private fun stopReconnect() {
        reconnectTimer.stop()
        // -1 is the same value autoTimerCount starts with.
        autoTimerCount = -1
        connected = false
    }

    private fun saveVersion(version: String) {
        // The key is per device. With no camera it becomes "BABY2_VER_null".
        SPUtils.getInstance("BABY2").put("BABY2_VER_${camera?.deviceId}", version)
    }

    private fun clearPendingCommands() {
        if (isRecording) {
            toggleRecording()
        }
        if (isMuted) {
            updateSpeakIcon(false)
            // A null deviceId is passed as an empty string.
            TencentIOT.instance.stopSpeech(deviceId ?: "")
            isMuted = false
        }
        TencentIOT.instance.stopStream()
    }

    private fun checkFirmwareUpdate() {
        OkHttp3Utils.getInstance().postAsync(
            ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0),
            UrlParamUtil.toDataMap(
                RequestParamBuilder.buildDeviceTypeParams(camera?.deviceType ?: 32)
            ),
            object : JsonCallback<FirmwareVersionBean>() {
                // Request failures are ignored, so hasNewVersion stays as it was.
                override fun onError(call: Call, e: IOException) {}

                override fun onSuccess(response: FirmwareVersionBean?) {
                    response?.let {
                        // A response that arrives when there is no device data is discarded.
                        if (BabyProTencentApp.getDeviceData() == null) return
                        if (it.is_success == 1) {
                            // Takes the text between the first "." and ".zip". For example,
                            // "fw.123.zip" gives "123". If the data has no ".zip", babyAge2 keeps
                            // its earlier value.
                            if (it.data.contains(".zip")) {
                                // The firmware version sits between the first "." and ".zip"
                                babyAge2 = it.data.substring(it.data.indexOf(".") + 1, it.data.indexOf(".zip"))
                            }
                            // Drops everything from the last "/". For example, "120/ab" becomes
                            // "120".
                            var deviceVer = BabyProTencentApp.getDeviceData()!!.VER
                            if (deviceVer.contains("/")) {
                                val lastSlash = deviceVer.lastIndexOf("/")
                                deviceVer = deviceVer.substring(0, lastSlash)
                            }
                            // Both values must be plain integers, since toInt throws on anything
                            // else. An update is flagged only when the server version is strictly
                            // greater than the device version.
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

    private fun openFloatWindow() {
        // The activity is finished before the broadcast. Note that the "isVolumeMute" extra
        // carries autoPlay, and the camera is passed by its toString().
        activity?.finish()
        val intent = Intent().apply {
            action = "com.bridarex.cn.aiothd.action.FLOATWINDOW"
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

    private fun hideFloatLayout() {
        // Acts only when the layout is visible, so repeated calls don't stop the player again.
        if (floatLayout?.visibility == View.VISIBLE) {
            floatLayout!!.visibility = View.GONE
            setViewWidth(currentMusicView, R.dimen.dp_120)
            currentMusicView?.text = getString(R.string.baby_FM_tips)
            audioPlayer.stop()
        }
    }

    private fun markDeviceSeen() {
        // Per-device flag. With no camera the key ends in "null".
        val key = "BABY2_2K_${camera?.deviceId}"
        SPUtils.getInstance("BABY2").put(key, true)
    }

    private fun stopProgress() {
        progressTimer.stop()
    }

    private fun setLandscape(isLandscape: Boolean) {
        isFullScreen = isLandscape
        setVoiceIcon(autoPlay)
        updateSpeakIcon(isMuted)
        if (isFullScreen) {
            // The record overlay and record icon reflect the current isRecording in both
            // orientations.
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
            // In landscape the control view is only ever made visible, when permissionStatus is 0
            // or permissionControl is "0". Portrait always hides it.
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

}
