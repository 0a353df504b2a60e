package com.bridarex.baby2new.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import app.config.ServerConfig
import app.dialog.DeviceController
import app.dialog.NoticeDialog
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.base.PushManager
import com.bridarex.baselib.bean.FirmwareVersionBean
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.view.ButtonM
import com.bridarex.device.util.DeviceAccessUtils
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import java.io.IOException

/**
 * Dialog fragment that plays a device's live stream in a TencentMonitor and sends control commands
 * through TencentIOT. It switches between a portrait layout and a landscape fullscreen layout.
 */
class Baby2NewDeviceFragment : BaseDialogFragment(), View.OnClickListener, NoticeDialog.ControlListener,
    DeviceController.DeviceListener, TencentMonitor.OnSurfaceRenderListener {

    private val timer: TencentTimer = TencentTimer()
    /**
     * A value of -1 means the auto timer is idle. Timer ticks are ignored while it holds -1.
     */
    private var currentStep = -1
    private var coroutineJob: Job? = null

    private var isFullscreen = false
    /**
     * Read by timer ticks so they stop doing work once the view is gone.
     */
    private var isDestroyed = false   // track if Fragment has been destroyed

    private var camera: IOTCamera? = null

    private var fullscreenContainer: AppCompatImageView? = null
    private var controlLayout: LinearLayout? = null
    private var clPreview: ConstraintLayout? = null
    private var controlLayout3: ConstraintLayout? = null
    private var statusView: TextView? = null
    private var batteryTextLarge: TextView? = null
    private var controlIcon: AppCompatImageView? = null
    private var controlIcon2: AppCompatImageView? = null
    private var actionButton2: ButtonM? = null
    private var actionButton: AppCompatImageView? = null
    private var imageSnapshot: AppCompatImageView? = null
    private var captureImage: ImageView? = null
    private lateinit var fullscreenImage: ImageView
    private var dialogFragment: NoticeDialog? = null
    private var babyAge3: String? = null
    private var handler: Handler? = null

    private var videoScaleNames: Array<String?>? = null
    private var firmwareDialog: DeviceController? = null
    private var autoPlay = true
    private var deviceId: String? = null

    private var videoContainer: ConstraintLayout? = null
    private var monitor: TencentMonitor? = null


    override fun initView() {
        videoContainer = findViewById(R.id.clVideoContainer)
        monitor = findViewById(R.id.monitor)
        videoScaleNames = resources.getStringArray(R.array.video_scales)
        captureImage = findViewById(R.id.iv_speak)
        controlIcon = findViewById(R.id.controlIcon)
        controlIcon?.gone()
        controlLayout = findViewById(R.id.ll_layout)
        clPreview = findViewById(R.id.clPreview)
        statusView = findViewById(R.id.tvStatus)
        controlIcon2 = findViewById(R.id.controlIcon2)
        controlLayout3 = findViewById(R.id.ll_layout3)
        actionButton2 = findViewById(R.id.actionButton2)
        actionButton = findViewById(R.id.actionButton)
        imageSnapshot = findViewById(R.id.imageSnapshot)
        dialogFragment = NoticeDialog(activity, "baby2", this)
        fullscreenImage = findViewById(R.id.iv_full)

        TencentIOT.getInstance().registerCallback(commandCallback)
        accessDevice("accessDevice")

        // Ensure we set up the monitor listener first
        getMonitor().setOnSurfaceRenderListener(this)

        // Set click listeners
        imageSnapshot?.setOnClickListener(this)
        batteryTextLarge?.setOnClickListener(this)
        fullscreenImage.setOnClickListener(this)
        actionButton2?.setOnClickListener(this)
        imageSnapshot?.setOnClickListener(this)
        captureImage?.setOnClickListener(this)
        mRootLayout.setOnClickListener(this)
        actionButton?.setOnClickListener(this)
    }

    /**
     * Called from both click handlers and the timer's coroutine, so it locks on the fragment
     * instance.
     */
    @Synchronized
    private fun loadDeviceData() {
        // Showing the controls ends any running auto timer.
        timer.cancel()
        showControlInfo()
    }

    private fun checkFirmwareVersion() {
        val url = ServerConfig.getUrl("ota/ota/app/getNewVersion", 0)
        OkHttp3Utils.getInstance().post(
            url,
            UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera?.deviceType ?: 30)),
            object : BaseCallback<FirmwareVersionBean>() {
                // Failures are ignored, so no update is offered.
                override fun onFailure(call: Call, e: IOException) {
                }

                override fun onSuccess(bean: FirmwareVersionBean?) {
                    if (bean != null) {
                        if (Baby2NewApp.getBaby2NewData() != null && bean.is_success == 1) {
                            val data: String = bean.data
                            // Without ".zip" in the file name, babyAge3 keeps any earlier value.
                            // For example, "fw.105.zip" gives indexOf(".") = 2 and indexOf(".zip")
                            // = 6, so substring(3, 6) = "105".
                            if (data.contains(".zip")) {
                                // The version sits between the first dot and ".zip" of the file name
                                babyAge3 = data.substring(data.indexOf(".") + 1, data.indexOf(".zip"))
                            }
                            var ver = Baby2NewApp.getBaby2NewData()!!.ver
                            // Only the part after the first "/" is compared, so "hw/104" becomes
                            // "104".
                            if (ver.contains("/")) {
                                ver = ver.substringAfter("/")
                            }
                            // Both values are parsed as decimal integers. Integer.parseInt throws
                            // NumberFormatException on non-digit text, and nothing here catches
                            // it.
                            if (!TextUtils.isEmpty(babyAge3)
                                && !TextUtils.isEmpty(ver)
                                && Integer.parseInt(babyAge3) > Integer.parseInt(ver)
                            ) {
                                sendCommand("CHECK_UPDATE,$babyAge3")
                                setHasNewVersion(true)
                            }
                        }
                    }
                }
            })
    }

    private fun save2KFlag() {
        SPUtils.getInstance("BABY2").put("BABY2_2K_${camera?.deviceId}", true)
    }

    private fun resetPictureIcon() {
        captureImage!!.setImageResource(R.drawable.simcam_window_picture_nonpress)
    }

    private fun saveFirmwareVersion(version: String) {
        SPUtils.getInstance("BABY2").put("BABY2_VER_${camera?.deviceId}", version)
    }

    private fun accessDevice(str: String = "accessDevice") {
        // Does nothing while camera is null.
        camera?.let {
            DeviceAccessUtils.accessDevice(
                mActivity as AppCompatActivity,
                it.deviceId,
                it.deviceType,
                it.originalUid,
                str
            )
        }
    }

    private fun sendCommand(str: String, autoStop: Boolean = true) {
        TencentIOT.getInstance().sendCmdSync(
            Baby2NewApp.getProductId(),
            Baby2NewApp.getDeviceName(),
            str,
            0,
            autoStop
        )
    }

    private fun showControlInfo() {
        autoPlay = true

        if (isFullscreen) {
            controlLayout?.gone()
            controlLayout3?.visible()
            statusView?.gone()

        } else {
            controlLayout?.visible()
            controlLayout3?.gone()
            statusView?.gone()
        }
        showFullScreen()
    }

    /**
     * Flips isFullscreen and applies the matching layout. Calling it twice returns to the starting
     * mode.
     */
    private fun showFullScreen() {
        var hasFullscreen = false
        if (!isFullscreen) {
            hasFullscreen = true
        }
        isFullscreen = hasFullscreen
        if (!hasFullscreen) {
            exitFullScreen()
        } else {
            enterFullScreen()
        }
        captureThumbnail()

        applyLiveMode(true)

        fullscreenImage.setImageResource(
            if (isFullscreen) R.drawable.ic_fullscreen_close else R.drawable.ic_fullscreen
        )

        // Stores 0 for fullscreen and 2 for portrait under "connect_mode".
        var intValue = 2
        if (isFullscreen) {
            intValue = 0
        }
        MMKV.defaultMMKV().encode("connect_mode", intValue)
    }

    private fun connectStream() {
        try {
            // deviceId holds a JSON SetPermissionBean. A parse failure is caught and logged, and
            // the stream still starts.
            val settings = Gson().fromJson(deviceId, SetPermissionBean::class.java)
            if (settings != null && settings.isPrivate == 0) {
                val currentTime = WatchTimeUtils.getCurrentTime()
                // finish() does not return early, so the finally block below still runs and starts
                // the stream.
                if (WatchTimeUtils.isOutOfWatchTime(currentTime, settings.watchtime)) {
                    activity?.finish()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            TencentIOT.getInstance().registerCallback(commandCallback)
            val uid = SpUtils.getString(mActivity, "USERUID")
            PushManager.pushNoticeShare(uid, camera?.deviceId, camera?.shareName)
            accessDevice()
            val info = getSaveQuality()
            val qualityLevel = info.first
            val qualityStr = info.second

            // updateStatus is posted to the main thread.
            Handler(Looper.getMainLooper()).post {
                updateStatus(qualityLevel)
            }
            TencentIOT.getInstance().startStream(monitor, qualityStr, 0, autoPlay)
            loadDeviceData()
        }
    }

    /**
     * Returns the stored quality level (default 0) paired with a stream quality string that is
     * always "0".
     */
    private fun getSaveQuality(): Pair<Int, String> {
        val qualityLevel = MMKV.defaultMMKV().decodeInt("BABY2_S_${camera?.deviceId}", 0)
        return Pair(qualityLevel, "0")
    }

    private fun saveQualityLevel(level: Int) {
        MMKV.defaultMMKV().encode("BABY2_S_${camera?.deviceId}", level)
    }

    private fun applyVideoScale(index: Int) {
        // The loop body ends in return, so it runs exactly once.
        monitor!!.run {
            while (true) {
                // The button label names the other scale, so index 0 shows the name at position 1
                // and uses FIT.
                if (index == 0) {
                    getHeader().actionButton.text = getString(R.string.video_scale, videoScaleNames?.get(1))
                    setVideoFillMode(VIDEO_SCALE_MODE_FIT)
                } else {
                    getHeader().actionButton.text = getString(R.string.video_scale, videoScaleNames?.get(0))
                    setVideoFillMode(VIDEO_SCALE_MODE_FILL)
                }
                monitor!!.run {
                    // While playing, FIT is applied whatever the index was.
                    if (monitor!!.isPlaying()) {
                        setVideoFillMode(VIDEO_SCALE_MODE_FIT)
                    }
                    MMKV.defaultMMKV().encode("VideoScale", index)
                    return
                }
            }
        }
    }

    /**
     * With enabled true, the live icon is shown only while playing. With false, it is hidden.
     */
    private fun applyLiveMode(enabled: Boolean) {
        monitor!!.run {
            if (enabled) {
                if (monitor!!.isPlaying()) {
                    getHeader().ivLive.visible()
                    return
                } else {
                    return
                }
            }
            getHeader().ivLive.gone()
        }
    }

    /**
     * Snapshots the monitor into ThumbnailCache, and only while it is playing.
     */
    private fun captureThumbnail() {
        fun saveThumbnail(view: View) {
            // Zero-size views are skipped because createBitmap rejects a width or height of 0.
            if (view.width <= 0 || view.height <= 0) return
            val screenshot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val activity = activity
            if (activity == null) {
                // With no activity there is no window to copy from, so the bitmap is freed at
                // once.
                screenshot.recycle()
            } else {
                PixelCopy.request(
                    activity.window,
                    screenshot,
                    { copyResult ->
                        if (camera != null && copyResult == PixelCopy.SUCCESS) {
                            ThumbnailCache.getInstance().put(camera!!.deviceId, screenshot)
                        }
                    },
                    Handler(Looper.getMainLooper())
                )
            }
        }

        if (monitor!!.isPlaying()) {
            saveThumbnail(monitor!!)
            return
        }
    }

    private fun startAutoTimer() {
        // Fires immediately and then every 1000 ms. Each tick advances currentStep by one.
        timer.start(0L, 1000L) {
            if (isDestroyed) return@start
            if (currentStep == -1) return@start

            val newStep = currentStep + 1
            currentStep = newStep
            // The action is launched only when a tick reaches step 5.
            if (newStep == 5) {
                lifecycleScope.launch(Dispatchers.Main) {
                    startAutoTimerAction()
                }
            }
        }
    }

    private suspend fun startAutoTimerAction() {
        accessDevice()

        val info = getSaveQuality()
        updateStatus(info.first)
        TencentIOT.getInstance().startStream(monitor, info.second, 0, false)

        // The step checks read currentStep at the moment the coroutine runs, not at the tick that
        // launched it.
        if (currentStep == 5) {
            // Epoch seconds in uppercase hex, e.g. 1700000000 becomes "6553F100".
            val currentTime = System.currentTimeMillis() / 1000
            val timestamp = currentTime.toString(16).uppercase()
            sendCommand("SYSTIME,$timestamp", autoStop = false)
            setMicEnabled(true)
            sendCommand("CHECK_UPDATE,$babyAge3", autoStop = false)
        }

        if (currentStep == 6) {
            loadDeviceData()
        }

        captureThumbnail()
        applyLiveMode(true)
        if (currentStep == 7) {

            stopAutoTimer()
        }
    }

    /**
     * Resetting to -1 makes any later ticks no-ops.
     */
    private fun stopAutoTimer() {
        timer.cancel()
        currentStep = -1
    }

    private fun openFloatWindow() {
        // The activity is finished before the broadcast is sent, and the broadcast still goes out
        // through the same reference.
        activity?.finish()
        val intent = Intent()
        intent.setAction("com.bridarex.cn.aiothd.action.FLOATWINDOW")
        val bundle = Bundle()
        // camera.toString() yields "null" when camera is null.
        bundle.putString("IOT-CAMERA", camera.toString())
        bundle.putString("type", "tencent")
        // The "isVolumeMute" extra carries autoPlay.
        bundle.putBoolean("isVolumeMute", autoPlay)
        bundle.putString("settings", deviceId)
        bundle.putString("deviceType", "baby2new-tencent")
        intent.putExtras(bundle)
        activity?.sendOrderedBroadcast(intent, null)
    }

    private fun showFloatWindow() {
        // Without overlay permission, nothing happens.
        if (Settings.canDrawOverlays(activity)) {
            openFloatWindow()
        }
    }

    private fun exitFullScreen() {
        val layoutParams = videoContainer!!.layoutParams
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        // The portrait preview is 212 dp tall.
        layoutParams.height = ThemeUtils.signConversionDp(mActivity, 212.0f).toInt()
        videoContainer!!.layoutParams = layoutParams

        val layoutParams2 = monitor!!.layoutParams
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT.
        layoutParams2.width = -1
        layoutParams2.height = -1
        monitor!!.layoutParams = layoutParams2

        captureThumbnail()
        applyLiveMode(true)
        isFullscreen = false

        val window = mActivity?.window
        if (window != null) {
            // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN, and orientation 1 is portrait.
            window.clearFlags(1024)
            mActivity.requestedOrientation = 1
        }

        applyVideoScale(MMKV.defaultMMKV().decodeInt("VideoScale", 0))
    }

    private fun enterFullScreen() {
        var layoutParams = videoContainer!!.layoutParams
        layoutParams.width = -1
        layoutParams.height = -1
        videoContainer!!.layoutParams = layoutParams

        var layoutParams2 = fullscreenContainer!!.layoutParams
        layoutParams2.width = -1
        layoutParams2.height = -1
        fullscreenContainer!!.layoutParams = layoutParams2

        var layoutParams3 = monitor!!.getLayoutParams()
        layoutParams3.width = -1
        layoutParams3.height = -1
        monitor!!.setLayoutParams(layoutParams3)

        captureThumbnail()
        applyLiveMode(true)

        // Orientation 0 is landscape. Open dialogs are dismissed so they don't cover the
        // fullscreen video.
        activity?.requestedOrientation = 0
        activity?.window?.addFlags(1024)
        dialogFragment?.dismiss()
        firmwareDialog?.dismiss()
        applyVideoScale(MMKV.defaultMMKV().decodeInt("VideoScale", 0))
    }

    private fun updateStatus(qualityLevel: Int) {

    }

    private fun startSpeak() {
        // Ignore the tap while the previous toggle is still running
        if (coroutineJob?.isActive == true) return

        // The muted flag is set from the speaking state first, so the isSpeaking() reads below see
        // the new state.
        coroutineJob = lifecycleScope.launch(Dispatchers.Main) {
            val isMuted = !isSpeaking()
            setMuted(isMuted)

            if (isSpeaking()) {
                activity?.let { context ->
                    TencentIOT.getInstance().startSpeech(context, deviceId ?: "", 0)
                }
                accessDevice("intercom")
            } else {
                TencentIOT.getInstance().stopSpeech(deviceId ?: "")
            }

            onRecordingStateChanged(isSpeaking())
            // Keeps the job active for one second, so repeated taps in that window are dropped.
            delay(1000L)
            this.cancel()
        }
    }

    override fun onClick(view: View) {
        val int = view.id
        if (int == R.id.photo) {
            sendCommand("PHOTO")
        } else if (int == R.id.video) {
            sendCommand("VIDEO")
            setMicEnabled(false)
            MMKV.defaultMMKV().encode("VideoRecordStatus_${camera?.deviceId}", true)
        } else if (int == R.id.call) {
            sendCommand("VOICECALL")
        } else if (int == R.id.mic) {
            val isEnabled = isMicEnabled()
            setMicEnabled(!isEnabled)
            // Both literals are equal, so this always sends "SILENCE,0".
            sendCommand(if ("sound_on".equals("sound_on")) "SILENCE,0" else "SOUND,0")
        } else if (int == R.id.stop) {
            isCloseDialog(false)
            firmwareDialog = null
        } else if (int == R.id.setting) {
            activity?.let { navigateToFragment(Baby3Fragment.newInstance()) }
        } else if (int == R.id.ib_back3) {
            requireActivity().onBackPressed()
        } else if (int == R.id.actionButton) {
            monitor!!.run {
                if (monitor!!.isPlaying()) {
                    val currentScale = MMKV.defaultMMKV().decodeInt("VideoScale", 0)
                    // Toggles between scale 0 and 1, only while the monitor is playing.
                    val newScale = if (currentScale == 0) 1 else 0
                    applyVideoScale(newScale)
                    return
                }
            }
        } else if (int == R.id.actionButton2) {
            loadDeviceData()
        } else if (int == R.id.imageSnapshot) {
            startAutoTimer()
        } else if (int == R.id.ivNoticeCancel) {
            isCloseDialog(false)
            firmwareDialog = null
        } else if (int == R.id.rl_bottom) {
            dialogFragment?.dismiss()
        } else if (int == R.id.iv_speak) {
            startSpeak()
        } else if (int == R.id.rl_click1) {
            // Fullscreen sends "PHOTO,0" and portrait sends "PHOTO,1".
            sendCommand(if (isFullscreen) "PHOTO,0" else "PHOTO,1")
        } else if (int == R.id.rl_click2) {
            sendCommand(if (isFullscreen) "STOP_VIDEO" else "VIDEO")
            if (!isFullscreen) {
                setMicEnabled(false)
            }
            // camera must be set here. The !! throws if it is null.
            MMKV.defaultMMKV().encode("VideoRecordStatus_${camera!!.deviceId}", true)
            if (isFullscreen) {
                resetPictureIcon()
                dialogFragment?.dismiss()
            }
        } else if (int == R.id.rl_click3) {
            sendCommand("VOICECALL")
        } else if (int == R.id.rl_click4) {
            setMicEnabled(!isMicEnabled())
            sendCommand(if ("sound_on".equals("sound_on")) "SILENCE,0" else "SOUND,0")
        } else if (int == R.id.rl_click5) {
            isCloseDialog(false)
        } else if (int == R.id.rl_width || int == R.id.rl_width3) {
            // Both width buttons toggle fullscreen.
            showFullScreen()
        }
    }

    override fun onStop() {
        super.onStop()

    }

    override fun onDestroyView() {
        // Set before super so pending timer ticks see it.
        isDestroyed = true
        super.onDestroyView()
    }

    companion object {
        fun newInstance(babyAge: String?): Baby2NewDeviceFragment {
            val fragment = Baby2NewDeviceFragment()
            val args = Bundle()
            // Stored under "babyAge".
            args.putString("babyAge", babyAge)
            fragment.arguments = args
            return fragment
        }
    }
}
