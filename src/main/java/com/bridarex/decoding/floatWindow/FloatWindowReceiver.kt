/*
 * Shows a draggable live-video overlay when the float-window broadcast arrives, and picks one of
 * three playback backends from the bundle's "type" value ("tutk", "tencent" or "simtutk"). Setup
 * runs in a fixed order: inflate the card, add it to the WindowManager, find the views, read the
 * bundle, then start the camera after a 2 second delay. The helpers report back through onConnect,
 * onReady and onPlay. Connect starts a once-per-second frame watchdog, ready hides the progress
 * overlay, and play resets the no-frame counter. All state lives in one lazily created instance
 * and runs on a shared MainScope, so the fields carry over from one opening to the next.
 */
package com.bridarex.decoding.floatWindow

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.cardview.widget.CardView

import app.reminder.KeyValueNode
import app.reminder.KeyValueRecord

import com.DalleNex.IOTC.MyCamera
import com.google.gson.Gson
import com.bridarex.baselib.util.SimThumbnailUtils
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.decoding.R
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.simtutk.widget.SVideoMonitor
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tutk.IOTC.VideoMonitor

import com.alibaba.android.arouter.launcher.ARouter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import org.greenrobot.eventbus.EventBus

class FloatWindowReceiver : BroadcastReceiver(), View.OnClickListener {
    companion object {
        const val FLOAT_WINDOW_ACTION = "com.bridarex.cn.aiothd.action.FLOATWINDOW"
        const val TAG: String = "FloatWindow_IOTCamera"
        /**
         * The scope is never cancelled in this class. Each coroutine is stopped on its own through
         * reConnectJob or loadingJob.
         */
        val scope = MainScope()
        /**
         * getInstance always returns this same object, so a later opening reuses the fields left
         * by the previous one.
         */
        private val INSTANCE: FloatWindowReceiver by lazy { FloatWindowReceiver() }

        @JvmStatic
        fun getInstance(): FloatWindowReceiver = INSTANCE
    }

    //悬浮窗
    private var mWindowManager: WindowManager? = null
    private var mFloatLayout: CardView? = null
    private var wp: WindowManager.LayoutParams? = null

    //设备类型、IOTC
    private var deviceType: String? = null
    /**
     * Set to true only after startCamara runs in initBundle's delayed coroutine. Until then,
     * closeWindow ignores calls.
     */
    private var isOpening = false
    private var isVolumeMute = false
    var iotCamera: IOTCamera? = null

    private var camera: MyCamera? = null
    private var sVideoMonitor: SVideoMonitor? = null

    //腾讯
    private var tencentMonitor: TencentMonitor? = null

    //视频View
    private var videoMonitor: VideoMonitor? = null

    private var reConnectJob: Job? = null
    private var loadingJob: Job? = null
    /**
     * The watchdog raises this once per second, and onPlay or stopReconnectTimer resets it to 0.
     * Because it is checked before it is raised, a stream with no onPlay reaches 11 at the check
     * about 12 seconds after connect, and that triggers a restart.
     */
    private var noFrameCount = 0
    private var type: String? = null

    private var background: ImageView? = null
    internal var loading: CricleProgressBarTextView? = null
    internal var progress: Int = 0

    private val touchHelper = TouchHelper()
    private val tuTkHelper = TuTkHelper()
    private val simTuTkHelper = SimTuTkHelper()
    private val tencentHelper = TencentHelper()

    private val onConnect: () -> Unit = { startReconnectTimer() }
    private val onReady: () -> Unit = {
        stopSeekBarLoading()
    }
    private val onPlay: () -> Unit = {
        noFrameCount = 0
    }

    /**
     * Tears down only the timers and the overlay. The camera stream is closed separately by
     * closeCamera, which closeWindow calls first.
     */
    private fun close() {
        stopReconnectTimer()
        stopSeekBarLoading()
        if (mFloatLayout != null && mWindowManager != null) {
            mWindowManager!!.removeView(mFloatLayout)
        }
        iotCamera = null
        mFloatLayout = null
        mWindowManager = null
    }


    /**
     * A null or unknown type matches no branch and closes nothing.
     */
    internal fun closeCamera() {
        when (type) {
            "tutk" -> {
                tuTkHelper.close()
            }

            "tencent" -> {
                tencentHelper.close()
            }

            "simtutk" -> {
                simTuTkHelper.close()
            }
        }
    }

    /**
     * Needs initLayout to have run, because background!! and the three monitor views passed to the
     * helpers are assigned there.
     */
    private fun initBundle(context: Context, bundle: Bundle) {
        type = bundle.getString("type")
        deviceType = bundle.getString("deviceType")
        val settings = bundle.getString("settings")
        isVolumeMute = bundle.getBoolean("isVolumeMute")

        camera = bundle.getParcelable("camera") as MyCamera?
        if (camera != null) SimThumbnailUtils.showThumbnail(context, background!!, camera!!.onlineStatus, camera!!.deviceNickname)

        val it = bundle.getString("IOT-CAMERA")
        if (it != null) {
            // The IOTCamera arrives as a JSON string and is rebuilt with Gson. Its thumbnail uses
            // deviceType and deviceId, while MyCamera's uses onlineStatus and deviceNickname.
            iotCamera = Gson().fromJson(it, IOTCamera::class.java)

            if (iotCamera != null) SimThumbnailUtils.showThumbnail(context, background!!, iotCamera!!.deviceType, iotCamera!!.deviceId)
        }

        when (type) {
            "tencent" -> tencentHelper.init(context, iotCamera, tencentMonitor, onConnect, onReady, onPlay)
            "tutk" -> tuTkHelper.init(camera, videoMonitor, onConnect, onReady, onPlay)
            "simtutk" -> simTuTkHelper.init(camera, sVideoMonitor, onConnect, onReady, onPlay)
        }

        // 拉流
        scope.launch(Dispatchers.Main) {
            // The loading bar runs during the 2 second wait so the card is not blank before the
            // stream starts.
            startSeekBarLoading()
            delay(2.seconds)
            startCamara()
            isOpening = true
            // If the permission check reports true, the whole window is closed again.
            WatchTimeUtils.checkPermissionJson(settings) { if (it) closeWindow() }
        }
    }

    /**
     * Does nothing when mFloatLayout is null. It also needs initLayoutParams first, because the
     * touch listeners capture mWindowManager and wp.
     */
    private fun initLayout() {
        if (mFloatLayout != null) {
            videoMonitor = mFloatLayout!!.findViewById(R.id.videoMonitor)
            sVideoMonitor = mFloatLayout!!.findViewById(R.id.sVideoMonitor)
            tencentMonitor = mFloatLayout!!.findViewById(R.id.tencentMonitor)
            loading = mFloatLayout!!.findViewById(R.id.loading)
            val closeBtn: ImageView = mFloatLayout!!.findViewById(R.id.close)
            val fullBtn: ImageView = mFloatLayout!!.findViewById(R.id.fullBtn)
            background = mFloatLayout!!.findViewById(R.id.background)

            fullBtn.setOnClickListener(this)
            closeBtn.setOnClickListener(this)

            // The same drag handling is attached to all three monitors, so the card can be moved
            // whichever one is visible.
            touchHelper.initTouchListener(mFloatLayout, mWindowManager, wp, videoMonitor)
            touchHelper.initTouchListener(mFloatLayout, mWindowManager, wp, sVideoMonitor)
            touchHelper.initTouchListener(mFloatLayout, mWindowManager, wp, tencentMonitor)
        }
    }

    /**
     * Also adds the view, so mFloatLayout must already be inflated. NOT_FOCUSABLE with
     * NOT_TOUCH_MODAL lets touches outside the card reach the app underneath.
     * TYPE_APPLICATION_OVERLAY requires the system overlay permission.
     */
    private fun initLayoutParams(context: Context) {
        wp = WindowManager.LayoutParams()
        mWindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wp!!.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        wp!!.format = PixelFormat.RGBA_8888
        wp!!.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        wp!!.gravity = Gravity.CENTER
        wp!!.width = WindowManager.LayoutParams.WRAP_CONTENT
        wp!!.height = WindowManager.LayoutParams.WRAP_CONTENT
        mWindowManager?.addView(mFloatLayout, wp)
    }

    private fun jumpToDeviceActivity() {
        val bundle = Bundle()
        // Tencent device types pass the IOTCamera as its string form. The other types pass the
        // parcelable camera plus three values copied from it, and camera!! requires a camera to be
        // present for them.
        val path: String? = when (deviceType) {
            "baby2-tencent" -> {
                bundle.putString("IOT-CAMERA", "$iotCamera")
                "/baby2_tencent/Baby2MainActivity"
            }

            "baby4-tencent" -> {
                bundle.putString("IOT-CAMERA", "$iotCamera")
                "/baby4_tencent/Baby4MainActivity"
            }

            "babypro" -> {
                bundle.putParcelable("camera", camera)
                bundle.putInt("permissionStatus", camera!!.colorMode)
                bundle.putInt("babyVoicePermission", camera!!.frameRate)
                bundle.putString("settings", camera!!.storagePath)
                // Only "babypro" and "baby" post the camera on EventBus, each with a different
                // wrapper type, while "baby2" posts nothing.
                EventBus.getDefault().post(KeyValueNode("camera", camera))
                "/baby_pro/BabyProMainActivity"
            }

            "baby" -> {
                bundle.putParcelable("camera", camera)
                bundle.putInt("permissionStatus", camera!!.colorMode)
                bundle.putInt("babyVoicePermission", camera!!.frameRate)
                bundle.putString("settings", camera!!.storagePath)
                EventBus.getDefault().post(KeyValueRecord("camera", camera))
                "/baby/BabyMainActivity"
            }

            "baby2" -> {
                bundle.putParcelable("camera", camera)
                bundle.putInt("permissionStatus", camera!!.colorMode)
                bundle.putInt("babyVoicePermission", camera!!.frameRate)
                bundle.putString("settings", camera!!.storagePath)
                "/baby22/BabyPro2MainActivity"
            }

            "babypro-tencent" -> {
                bundle.putString("IOT-CAMERA", "$iotCamera")
                "/babypro_tencent/BabyProTencentMainActivity"
            }

            "baby3-tencent" -> {
                bundle.putString("IOT-CAMERA", "$iotCamera")
                "/baby3_tencent/Baby3MainActivity"
            }

            "baby2new-tencent" -> {
                bundle.putString("IOT-CAMERA", "$iotCamera")
                "/baby2new_tencent/Baby2NewMainActivity"
            }

            "baby2plus-tencent" -> {
                bundle.putString("IOT-CAMERA", "$iotCamera")
                "/baby2plus_tencent/Baby2PlusMainActivity"
            }

            else -> null
        }

        // An unlisted deviceType reaches here with a null path.
        ARouter.getInstance().build(path).with(bundle).navigation()
    }

    internal fun startCamara() {
        when (type) {
            "tencent" -> {
                startTencentCamera()
            }

            "tutk" -> {
                startTUTK()
            }

            "simtutk" -> {
                startSimTUTK()
            }
        }
    }

    /**
     * Cancels any earlier watchdog first, so only one loop counts frames at a time.
     */
    private fun startReconnectTimer() {
        startSeekBarLoading()
        stopReconnectTimer()
        reConnectJob = scope.launch(Dispatchers.IO) {
            if (!isActive) return@launch
            ensureActive()
            delay(1.seconds)
            while (true) {
                // No frames for more than 10 seconds: restart the camera
                if (noFrameCount > 10) scope.launch(Dispatchers.Main) {
                    closeCamera()
                    stopReconnectTimer()
                    delay(2.seconds)
                    startCamara()
                }
                noFrameCount++
                if (!isActive) break
                ensureActive()
                delay(1.seconds)
            }
        }
    }

    private fun startSeekBarLoading() {
        // If the bar is already showing, this returns early, so repeated reconnects never stack
        // loading jobs. When loading is null, the job still runs and only updates progress.
        if (loading != null) if (loading!!.visibility == View.VISIBLE) return

        progress = 0
        loading?.visibility = View.VISIBLE
        loading?.setMaxNum(100F)

        // Adds 1 every 40 ms on Main, so the bar reaches 99 after about 4 seconds. It then stays
        // at 99 until onReady or a close calls stopSeekBarLoading.
        loadingJob = scope.launch(Dispatchers.IO) {
            while (true) {
                if (!isActive) break
                ensureActive()
                withContext(Dispatchers.Main) {
                    progress += 1
                    if (progress < 100) loading?.progressNum = progress
                }
                delay(40.milliseconds)
            }
        }
    }

    /**
     * Each start method shows its own monitor, hides the other two, then starts its helper with
     * the saved mute flag.
     */
    private fun startSimTUTK() {
        sVideoMonitor?.visibility = View.VISIBLE
        videoMonitor?.visibility = View.GONE
        tencentMonitor?.visibility = View.GONE
        simTuTkHelper.start(isVolumeMute)
    }

    private fun startTUTK() {
        sVideoMonitor?.visibility = View.GONE
        tencentMonitor?.visibility = View.GONE
        videoMonitor?.visibility = View.VISIBLE
        tuTkHelper.start(isVolumeMute)
    }

    private fun startTencentCamera() {
        tencentMonitor?.visibility = View.VISIBLE
        videoMonitor?.visibility = View.GONE
        sVideoMonitor?.visibility = View.GONE
        tencentHelper.start(isVolumeMute)
    }

    internal fun stopReconnectTimer() {
        noFrameCount = 0
        reConnectJob?.cancel()
        reConnectJob = null
    }

    /**
     * Hides the thumbnail background as well, so after the first ready callback only the video
     * remains visible.
     */
    private fun stopSeekBarLoading() {
        progress = 0
        loading?.visibility = View.GONE
        background?.visibility = View.GONE
        loadingJob?.cancel()
        loadingJob = null
    }

    /**
     * Closes the camera before removing the overlay, then stops the watch-time timer. The
     * isOpening check makes a second call do nothing.
     */
    fun closeWindow() {
        if (!isOpening) return

        isOpening = false
        closeCamera()
        close()
        WatchTimeUtils.stopTimer()
    }

    override fun onClick(v: View) {
        // Waits 500 ms after closing the camera before routing to the device screen, and only then
        // removes the overlay.
        if (v.id == R.id.fullBtn) scope.launch(Dispatchers.Main) {
            closeCamera()
            delay(500.milliseconds)
            jumpToDeviceActivity()
            close()
        }
        else if (v.id == R.id.close) closeWindow()
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (FLOAT_WINDOW_ACTION != action) return

        // Stops an ordered broadcast from reaching lower-priority receivers. Unregistering means a
        // later broadcast does nothing until the receiver is registered again.
        abortBroadcast()
        context.unregisterReceiver(this)

        // Inflates against a throwaway FrameLayout without attaching, so the card's root layout
        // attributes are resolved. The WindowManager becomes its real parent.
        mFloatLayout = LayoutInflater.from(context)
            .inflate(R.layout.decoding_float_window, FrameLayout(context), false) as CardView
        initLayoutParams(context)
        initLayout()

        val bundle = intent.extras
        // When there are no extras, the overlay is still shown but no camera is started, and
        // isOpening stays false.
        if (bundle != null) initBundle(context, bundle)
    }
}
