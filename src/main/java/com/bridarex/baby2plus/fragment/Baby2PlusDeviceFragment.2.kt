package com.bridarex.baby2plus.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baby2plus.widget.Baby2PlusHeartChart
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.base.PushManager
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.view.ButtonM
import com.bridarex.baselib.view.MarqueeTextView
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.util.DeviceAccessUtils
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Baby2PlusDeviceFragment : BaseDialogFragment(), View.OnClickListener,
    AppUpdateDialog.UpdateListener, FirmwareUpdateDialog.UpdateResultCallback,
    TencentMonitor.OnSurfaceRenderListener {

    private var camera: IOTCamera? = null
    private var deviceId: String? = null
    private var modeIcon: AppCompatImageView? = null
    private var modeText: TextView? = null
    private var marqueeTitle: MarqueeTextView? = null
    private var progressView: CricleProgressBarTextView? = null
    private var handler: Handler? = null
    private var awakeLayout: ConstraintLayout? = null
    private var hideIcon: ImageView? = null
    private var connectHintView: TextView? = null
    private var monitor: TencentMonitor? = null
    private var autoReloadLayout: ConstraintLayout? = null
    private var tvNetwork: TextView? = null
    private var backButton: ImageView? = null
    private var bottomBar: LinearLayout? = null
    private var breathStateTips: TextView? = null
    private var breathStateCover: ImageView? = null
    private var breathCover: ImageView? = null
    private var heartChart: Baby2PlusHeartChart? = null
    private var tipsText: TextView? = null
    private var controlLayout: LinearLayout? = null
    private var animationView: ConstraintLayout? = null
    private var actionButton: ButtonM? = null
    private var closeIcon: ImageView? = null
    private var fullScreenButton: ImageView? = null
    private var latestVersion: String? = null
    private var babyAge = ""
    private var firmwareDescription: String? = null
    private var firmwareVersion = ""
    private var cameraFragment: FirmwareUpdateDialog? = null
    private var controller: AppUpdateDialog? = null
    private lateinit var commandCallback: TencentIOT.OnCommandCallback
    private var autoTimerCount = -1
    private var aiDialogShown = false
    private var updateAvailable = false
    private var isLandscape = false
    private var permissionLevel = 0
    private var displayMode = 0
    private var switchState = false

    private val playTimer = TencentTimer()
    private var autoPlay = true
    private var isLoading = false

    companion object {
        /**
         * The age travels in the arguments bundle under "babyAge" so it survives fragment
         * re-creation. A null value is stored as is.
         */
        fun newInstance(babyAge: String?): Baby2PlusDeviceFragment {
            val fragment = Baby2PlusDeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Opens the floating window only when overlay permission is already granted. Otherwise it does
     * nothing and shows no prompt.
     */
    private fun checkOverlayPermission() {
        if (Settings.canDrawOverlays(activity)) {
            openFloatWindow()
        }
    }

    /**
     * nonDefault is passed straight through as the last argument of sendCmdSync. The fourth
     * argument is always 0 here.
     */
    private fun sendCommand(command: String, nonDefault: Boolean = true) {
        TencentIOT.getInstance().sendCmdSync(Baby2PlusApp.getProductId(), Baby2PlusApp.getDeviceName(), command, 0, nonDefault)
    }

    private fun openFloatWindow() {
        // The host activity is finished before the broadcast is sent. The float window gets its
        // data only from this ordered broadcast.
        activity?.finish()
        val intent = Intent()
        intent.action = "com.bridarex.cn.aiothd.action.FLOATWINDOW"
        val bundle = Bundle()
        bundle.putString("IOT-CAMERA", camera.toString())
        bundle.putString("type", "tencent")
        bundle.putBoolean("isVolumeMute", autoPlay)
        bundle.putString("settings", deviceId)
        bundle.putString("deviceType", "baby2plus-tencent")
        intent.putExtras(bundle)
        activity?.sendOrderedBroadcast(intent, null)
    }

    private fun accessDevice(action: String = "accessDevice") {
        // Without a camera, no access record is committed. mActivity must be an AppCompatActivity
        // or the cast throws.
        val device = camera ?: return
        val appBaseActivity = mActivity as AppCompatActivity
        DeviceAccessUtils.commitAccessRecord(
            appBaseActivity,
            device.deviceId,
            device.deviceType,
            device.originalUid,
            action
        )
    }

    private fun connectDevice() {
        try {
            // deviceId holds JSON for SetPermissionBean here. A parse failure is only logged,
            // because the finally block still runs.
            val info = Gson().fromJson(deviceId, SetPermissionBean::class.java)
            if (info != null &&
                info.isPrivate == 0 &&
                WatchTimeUtils.isInWatchTime(WatchTimeUtils.getServerTime(), info.watchtime)
            ) {
                exitPage()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // This block runs whether parsing succeeds, throws, or exitPage is called, so the
            // callback, access record and stream start always happen.
            TencentIOT.getInstance().registerCallback(commandCallback)
            PushManager.pushNoticeShare(SpUtils.getString(mActivity, "USERUID"), camera?.deviceId, camera?.shareName)
            accessDevice()
            val quality = getQualityPair()
            val qualityCode = quality.first
            val qualityName = quality.second
            // The posted applyQuality runs on a later main-loop turn. If connectDevice is on the
            // main thread, startStream below is called first.
            Handler(Looper.getMainLooper()).post { applyQuality(qualityCode) }
            TencentIOT.getInstance().startStream(monitor, qualityName, 0, autoPlay)
            requestBabyData()
        }
    }

    // Runs on every tick of the auto timer; acts once the fifth tick is reached
    private fun pollDevice() {
        // While the AI dialog is shown, ticks are not counted, so the controls stay visible.
        if (aiDialogShown) {
            return
        }
        // -1 means counting is off. From any other value the count rises by one per tick.
        if (autoTimerCount == -1) {
            return
        }
        // Only the tick that makes the count exactly 5 hides the controls. Later ticks pass 5 and
        // do nothing.
        autoTimerCount++
        if (autoTimerCount != 5) {
            return
        }
        lifecycleScope.launch(Dispatchers.Main) {
            controlLayout?.visibility = View.GONE
        }
    }

    private fun startProgressAnimation(maxProgress: Float) {
        // The isLoading guard keeps a second call from starting another play timer while one is
        // running.
        if (this.isLoading) {
            return
        }
        // Any running play timer is stopped before this one starts, so only one ticks at a time.
        this.stopPlayTimer()
        this.isLoading = true
        this.hideIcon!!.visibility = View.VISIBLE
        this.bottomBar!!.visibility = View.VISIBLE
        this.autoReloadLayout?.visibility = View.GONE
        this.connectHintView?.visibility = View.GONE
        this.tvNetwork?.visibility = View.GONE
        // The bar's maximum is fixed at 100. maxProgress travels to the handler in each message
        // instead.
        this.progressView!!.setMaxNum(100.0f)
        // The first tick fires at once, then every 40 ms, posting message 4 with maxProgress to
        // the handler.
        this.playTimer.start(0L, 40L) {
            val message = Message()
            message.what = 4
            message.obj = maxProgress
            handler?.sendMessage(message)
        }
    }

    private fun setPlayerControlsVisible(visible: Boolean) {
        // The breath tips and covers show exactly when the heart chart and tips text are hidden,
        // and the reverse.
        this.breathStateTips!!.visibility = if (visible) View.GONE else View.VISIBLE
        this.breathStateCover!!.visibility = if (visible) View.GONE else View.VISIBLE
        this.breathCover!!.visibility = if (visible) View.GONE else View.VISIBLE
        this.heartChart!!.visibility = if (visible) View.VISIBLE else View.GONE
        this.tipsText!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun enterFullScreen() {
        this.awakeLayout!!.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        this.awakeLayout!!.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        // Assigning the layout params back makes the view lay out again. Changing their fields
        // alone would not.
        this.awakeLayout!!.layoutParams = this.awakeLayout!!.layoutParams
        this.hideIcon!!.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        this.hideIcon!!.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        this.hideIcon!!.layoutParams = this.hideIcon!!.layoutParams
        this.monitor!!.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        this.monitor!!.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        this.monitor!!.layoutParams = this.monitor!!.layoutParams
        this.loadThumbnail()
        this.setFullscreen(true)
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        this.controller?.w2()
        this.cameraFragment?.w2()
        // The saved "VideoScale" value is restored, or 0 when none was saved.
        this.setVideoScale(MMKV.defaultMMKV().decodeInt("VideoScale", 0))
    }

    private fun refreshAiMode() {
        val data = Baby2PlusApp.getBabyData() ?: return
        val mode = data.curAIMode.toInt()
        val builder = StringBuilder()
        builder.append(getString(R.string.babypro2_setting_ai))
        builder.append("\u00b7")
        val features = StringBuilder()
        // 0: sleep mode, 1: living room mode, 3: separate room mode
        val iconRes: Int
        when (mode) {
            0 -> {
                iconRes = R.drawable.baby2_ic_sleep_mode
                builder.append("\u7761\u7720")
                // Each enabled feature adds its label plus a separator. The trailing separator is
                // removed after the switch.
                if ("1" == data.APPEASE) {
                    features.append("\u54ed\u58f0\u3001")
                }
                if ("1" == data.SLEEP_TRACKING) {
                    features.append("\u7761\u7720\u3001")
                }
                if ("1" == data.FENCE) {
                    features.append("\u56f4\u680f\u3001")
                }
                // When BLOCK_MODE is "0", any non-empty, non-"0" BLOCK_TYPE adds the label. In
                // other modes, sleep tracking must also be on.
                if (data.BLOCK_MODE == "0") {
                    if (data.BLOCK_TYPE.isNotEmpty() && "0" != data.BLOCK_TYPE) {
                        features.append("\u906e\u8138\u3001")
                    }
                } else if ("1" == data.SLEEP_TRACKING && data.BLOCK_TYPE.isNotEmpty() && "0" != data.BLOCK_TYPE) {
                    features.append("\u906e\u8138\u3001")
                }
            }
            1 -> {
                iconRes = R.drawable.baby2_ic_parlor_mode
                builder.append("\u5ba2\u5385")
                if ("1" == data.APPEASE) {
                    features.append("\u54ed\u58f0\u3001")
                }
                if ("1" == data.FENCE) {
                    features.append("\u56f4\u680f\u3001")
                }
                if ("1" == data.babyAppearNotify) {
                    features.append("\u6d3b\u52a8\u63d0\u9192\u3001")
                }
            }
            3 -> {
                iconRes = R.drawable.baby2_ic_alone_mode
                builder.append("\u5206\u623f")
                if ("1" == data.APPEASE) {
                    features.append("\u54ed\u58f0\u3001")
                }
                if ("1" == data.SLEEP_TRACKING) {
                    features.append("\u7761\u7720\u3001")
                }
            }
            else -> iconRes = 0
        }
        // This drops the separator left by the last feature. An empty list is left unchanged.
        if (features.endsWith("\u3001")) {
            features.deleteCharAt(features.lastIndexOf("\u3001"))
        }
        modeIcon?.setImageResource(iconRes)
        modeText?.text = builder
        val newText = features.toString()
        // The marquee restarts only when the text changes, so identical refreshes don't reset its
        // scroll.
        if (newText != marqueeTitle?.text?.toString()) {
            marqueeTitle?.text = features
            restartMarquee(marqueeTitle)
        }
    }

    private fun reconnect() {
        // The auto timer starts even when there is no network and the method returns early.
        startAutoTimer()
        val context = mActivity ?: return
        if (!ScreenUtils.isNetworkConnected(context)) {
            ToastUtil.showDefault(context, context.resources.getString(R.string.no_net))
            return
        }
        startProgressAnimation(100.0f)
        prepareConnection()
        connectDevice()
        setVolumeMute(autoPlay)
        updateSwitchState(switchState)
        setControlsEnabled(true)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun exitFullScreen() {
        setMenuVisible(false)
        val layoutParams = this.awakeLayout!!.layoutParams
        val monitorParams = this.monitor!!.layoutParams
        val width = resources.displayMetrics.widthPixels.toFloat()
        // The portrait height is 9/16 of the width. For example, a width of 1080 gives 607.5,
        // stored as 607.
        val height = resources.displayMetrics.widthPixels * 9.0f / 16.0f
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        layoutParams.width = width.toInt()
        layoutParams.height = height.toInt()
        monitorParams.width = layoutParams.width
        monitorParams.height = layoutParams.height
        this.awakeLayout!!.layoutParams = layoutParams
        this.monitor!!.layoutParams = monitorParams
        setFullscreen(false)
        // The update dialog shows only in portrait, with both versions known and equal, an update
        // flagged, and isFirmwareOutdated true.
        if (updateAvailable && !TextUtils.isEmpty(firmwareVersion) && !TextUtils.isEmpty(latestVersion) &&
            !isLandscape && latestVersion == firmwareVersion && isFirmwareOutdated(latestVersion)
        ) {
            val title = getString(R.string.firmware_update_discover_new_version)
            val message = firmwareDescription
            val version = firmwareVersion
            val updateText = getString(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately)
            val laterText = getString(R.string.splash_screen_update_vertion_dialog_negative_button_later)
            val versionLabel = getString(R.string.firmware_version_no)
            showNoticeDialog(title, message, version, updateText, laterText, versionLabel)
        }
    }
}
