package com.bridarex.baby2.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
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
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.w_2
import com.google.gson.Gson
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2.widget.Baby2HeartChart
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.base.PushManager
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.util.CommonUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.MarqueeTextView
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.dialog.ResolutionDialog
import com.bridarex.device.dialog.ResolutionPopupHelper
import com.bridarex.device.util.DeviceAccessUtils
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import app.dialog.DeviceController
import app.dialog.NoticeDialog
import app.reminder.VibrateFlag
import helper.DisplayModeHelper
import vi.c_2

class Baby2DeviceFragment : BaseDialogFragment(), View.OnClickListener, NoticeDialog.ControlListener,
    DeviceController.DeviceListener, TencentMonitor.OnSurfaceRenderListener {
    var handler: Handler? = null
    lateinit var countDownTimer: CountDownTimer
    lateinit var cardBottom: CardView
    var babyAge4: String? = null

    companion object {
        /**
         * The age is stored under the "babyAge" argument key.
         */
        fun newInstance(babyAge: String): Baby2DeviceFragment {
            val fragment = Baby2DeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            fragment.arguments = bundle
            return fragment
        }
    }

    var firmwareVersion: String? = null
    lateinit var commandCallback: TencentIOT.OnCommandCallback
    var deviceConnectStateText: TextView? = null
    var noticeDialog: NoticeDialog? = null
    var firmwareDialog: DeviceController? = null
    lateinit var deviceNameText: TextView
    var settingsJson: String? = null
    var breathText: TextView? = null
    var deviceName: String = ""
    lateinit var sleepCard: CardView
    var autoReloadLayout: ConstraintLayout? = null
    var cameraReady: Boolean = false
    var loadingAnimation: AnimationDrawable? = null
    var autoTimerTicks: Int = -1
    var soundEnabled: Boolean = true
    var isLoading: Boolean = false
    var aiModeText: TextView? = null
    lateinit var breathCardView: CardView
    lateinit var loadingProgressView: CricleProgressBarTextView
    lateinit var loadingLayout: LinearLayout
    lateinit var monitorBackgroundImage: ImageView
    var aiModeIcon: AppCompatImageView? = null
    var marqueeText: MarqueeTextView? = null
    lateinit var awakeLayout: ConstraintLayout
    lateinit var backIcon3: ImageView
    lateinit var bottomCard: CardView
    val pollTimer = TencentTimer()
    lateinit var monitor: TencentMonitor
    var isPendingCheckComplete: Boolean = false
    val timer = TencentTimer()
    var isPendingBreathCheck: Boolean = false
    var isFullScreen = false
    lateinit var modeNames: Array<String>
    lateinit var backVideoButton: ImageView
    lateinit var breathIcon: ImageView
    lateinit var recordButton: ImageView
    lateinit var breathCountText: TextView
    lateinit var heartChart: Baby2HeartChart
    lateinit var breathCoverImage: ImageView
    lateinit var breathStateTipsText: TextView
    lateinit var statusText: TextView
    var camera: IOTCamera? = null
    var babyAge3: String? = null
    var currentPlayId: String? = null

    /**
     * The finally block always runs, so the command callback, share push, device access and stream
     * start happen even when the settings JSON fails to parse or goBack() has been called.
     */
    fun startLiveStream() {
        try {
            // Gson returns null for null JSON, so a missing settingsJson skips the watch-time
            // check.
            val setPermissionBean = Gson().fromJson(settingsJson, SetPermissionBean::class.java)
            setPermissionBean?.let {
                if (it.isPrivate == 0) {
                    if (WatchTimeUtils.isInWatchTime(WatchTimeUtils.currentTime(), it.watchtime)) {
                        goBack()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            TencentIOT.getInstance().registerCallback(commandCallback)
            PushManager.pushNoticeShare(
                SpUtils.getValue(context, "USERUID"),
                camera?.deviceId,
                camera?.shareName
            )
            requestDeviceAccess()
            val pair = getSaveQuality()
            val quality3 = pair.first
            val quality4 = pair.second
            // Posted to the main looper, so the saved quality is applied to the UI only after the
            // current main-thread work is done, while startStream below runs right away.
            Handler(Looper.getMainLooper()).post({
                setSaveQuality(this, quality3)
            })
            TencentIOT.getInstance().startStream(monitor, quality4, 0, soundEnabled)
            queryInitialState()
        }
    }

    fun saveFirmwareVersion(version: String) {
        w_2.d("BABY2").m("BABY2_VER_${camera?.deviceId}", version)
    }

    /**
     * The activity is finished first; finish() does not destroy it at once, so the broadcast below
     * is still sent through it.
     */
    fun openFloatWindow() {
        activity?.finish()
        val intent = Intent()
        intent.action = "com.bridarex.cn.aiothd.action.FLOATWINDOW"
        val bundle = Bundle()
        // A null camera is sent as the string "null".
        bundle.putString("IOT-CAMERA", camera.toString())
        bundle.putString("type", "tencent")
        bundle.putBoolean("isVolumeMute", soundEnabled)
        bundle.putString("settings", settingsJson)
        bundle.putString("deviceType", "baby2-tencent")
        intent.putExtras(bundle)
        activity?.sendOrderedBroadcast(intent, null)
    }

    fun startPolling() {
        // Ticks every 1000 ms, starting at once.
        timer.start(0, 1000, {
            tickAutoTimer(this)
        })
    }

    fun requestDeviceAccess(action: String? = null) {
        camera?.let {
            DeviceAccessUtils.accessDevice(
                context as AppCompatActivity,
                it.deviceId,
                it.deviceType,
                it.originalUid,
                action
            )
        }
    }

    /**
     * Without overlay permission nothing happens and the activity stays open.
     */
    fun checkOverlayPermission() {
        if (Settings.canDrawOverlays(activity)) {
            openFloatWindow()
        }
    }

    fun enterFullScreen() {
        // Full screen stretches the container, background and monitor to their parents before the
        // orientation switches to landscape.
        awakeLayout.layoutParams = awakeLayout.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        monitorBackgroundImage.layoutParams = monitorBackgroundImage.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        monitor.layoutParams = monitor.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        loadSnapshotThumbnail()
        applyFullScreen(true)
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        noticeDialog?.w2()
        firmwareDialog?.w2()
        // Reapplies the stored scale; 0 is used when no "VideoScale" value was saved.
        applyVideoScale(MMKV.defaultMMKV().decodeInt("VideoScale", 0))
    }

    fun setHeartChartMode(isHeartChartMode: Boolean) {
        breathStateTipsText.visibility = if (isHeartChartMode) View.GONE else View.VISIBLE
        breathIcon.visibility = if (isHeartChartMode) View.GONE else View.VISIBLE
        breathCoverImage.visibility = if (isHeartChartMode) View.GONE else View.VISIBLE
        heartChart.visibility = if (isHeartChartMode) View.VISIBLE else View.GONE
        breathCountText.visibility = if (isHeartChartMode) View.VISIBLE else View.GONE
    }

    fun setVideoRotation(rotation: Float) {
        // Re-entry guard: while a check is pending, further calls do nothing and never restart
        // pollTimer.
        val isRunning = isPendingBreathCheck
        if (isRunning) return
        stopTimer()
        isPendingBreathCheck = true
        monitorBackgroundImage.visibility = View.VISIBLE
        loadingLayout.visibility = View.VISIBLE
        autoReloadLayout?.visibility = View.GONE
        deviceConnectStateText?.visibility = View.GONE
        breathText?.visibility = View.GONE
        loadingProgressView.setMaxNum(100F)
        // Progress ticks every 40 ms, 25 times a second, against a maximum of 100.
        pollTimer.start(0, 40, {
            postProgress(rotation, this)
        })
    }

    @SuppressLint("SourceLockedOrientationActivity")
    fun exitFullScreen() {
        setDrawerExpanded(false)
        val layoutParams = awakeLayout.layoutParams
        val layoutParams2 = monitor.layoutParams
        // Portrait preview keeps a 16:9 frame across the screen width
        val screenWidth = resources.displayMetrics.widthPixels.toFloat()
        // For example, a 1080 px wide screen gives 1080 × 9 / 16 = 607.5, truncated to 607 px.
        val screenHeight = (resources.displayMetrics.widthPixels) * 9f / 16f
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        layoutParams.apply {
            width = screenWidth.toInt()
            height = screenHeight.toInt()
        }
        layoutParams2.let {
            it.width = screenWidth.toInt()
            it.height = screenHeight.toInt()
        }
        awakeLayout.layoutParams = layoutParams
        monitor.layoutParams = layoutParams2
        applyFullScreen(false)
        // The update dialog is shown only when loading, with a non-empty device name equal to
        // firmwareVersion, outside full screen, and when isVersionChanged reports a change.
        if (isLoading && !TextUtils.isEmpty(deviceName)) {
            if (!TextUtils.isEmpty(firmwareVersion)) {
                if (!isFullScreen && firmwareVersion == deviceName) {
                    val isVersionChanged = isVersionChanged(firmwareVersion)
                    if (isVersionChanged) {
                        showNoticeDialog(
                            getString(R.string.firmware_update_discover_new_version),
                            currentPlayId,
                            deviceName,
                            getString(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately),
                            getString(R.string.splash_screen_update_vertion_dialog_negative_button_later),
                            getString(R.string.firmware_version_no)
                        )
                    }
                }
            }
        }
    }

    /**
     * Only modes 0, 1 and 3 set an icon and a label; any other mode leaves the icon resource at 0
     * and shows just the prefix.
     */
    fun updateAiModeView() {
        val data = Baby2App.data ?: return
        val mode = data.curAIMode.toInt()
        var iconRes = 0
        val displayText = StringBuilder()
        displayText.append(getString(R.string.babypro2_setting_ai)).append("·")
        val displayName = StringBuilder()
        when (mode) {
            0 -> {
                iconRes = R.drawable.baby2_ic_sleep_mode
                displayText.append("睡眠")
                if ("1" == data.aPPEASE) {
                    displayName.append("哭声、")
                }
                if ("1" == data.sLEEP_TRACKING) {
                    displayName.append("睡眠、")
                }
                if ("1" == data.fENCE) {
                    displayName.append("围栏、")
                }
                // With block mode "0", the face-cover label depends only on a non-empty, non-"0"
                // block type; otherwise sleep tracking must also be "1".
                if ("0" == data.bLOCK_MODE) {
                    if (data.bLOCK_TYPE.isNotEmpty() && "0" != data.bLOCK_TYPE) {
                        displayName.append("遮脸、")
                    }
                } else if ("1" == data.sLEEP_TRACKING && data.bLOCK_TYPE.isNotEmpty() && "0" != data.bLOCK_TYPE) {
                    displayName.append("遮脸、")
                }
            }

            1 -> {
                iconRes = R.drawable.baby2_ic_parlor_mode
                displayText.append("客厅")
                if ("1" == data.aPPEASE) {
                    displayName.append("哭声、")
                }
                if ("1" == data.fENCE) {
                    displayName.append("围栏、")
                }
                if ("1" == data.babyAppearNotify) {
                    displayName.append("活动提醒、")
                }
            }

            3 -> {
                iconRes = R.drawable.baby2_ic_alone_mode
                displayText.append("分房")
                if ("1" == data.aPPEASE) {
                    displayName.append("哭声、")
                }
                if ("1" == data.sLEEP_TRACKING) {
                    displayName.append("睡眠、")
                }
            }
        }
        // Drops the trailing separator, e.g. "哭声、睡眠、" becomes "哭声、睡眠"; an empty list stays empty.
        if (displayName.contains("、")) {
            displayName.deleteCharAt(displayName.lastIndexOf("、"))
        }
        aiModeIcon?.setImageResource(iconRes)
        aiModeText?.text = displayText
        // The marquee is reset only when the text actually changes, so repeated calls with the
        // same features leave it as it is.
        if (displayName.toString() != marqueeText?.text?.toString()) {
            marqueeText?.text = displayName
            marqueeText(marqueeText)
        }
    }

    /**
     * countDownTimer is lateinit, so this throws if it was never assigned.
     */
    fun releaseResources() {
        release()
        HappyMusicApp.stopMusic()
        TencentIOT.getInstance().stopService(babyAge4 ?: "")
        if (context != null) {
            ResolutionDialog.getInstance(context).dismiss()
            ResolutionPopupHelper.getOrCreate(context).dismiss()
        }
        noticeDialog?.x2()
        firmwareDialog?.x2()
        cancelDialog()
        handler?.removeMessages(91)
        // Clearing the shared data makes updateAiModeView return early from now on.
        Baby2App.data = null
        c_2.c().o(VibrateFlag(true))
        countDownTimer.cancel()
        c_2.c().u(this)
    }

    /**
     * When the display mode is enabled, only the controls are hidden and the card layout is left
     * untouched.
     */
    fun updateModeViews() {
        if (DisplayModeHelper.isEnabled()) {
            setControlsHidden(true)
            return
        }
        setControlsHidden(false)
        // Defaults for every mode; babyMode 1 and 2 then override them, and any other value keeps
        // them.
        cardBottom.visibility = View.VISIBLE
        bottomCard.visibility = View.VISIBLE
        sleepCard.visibility = View.VISIBLE
        breathCardView.visibility = View.GONE
        adjustVideoLayout(true)
        when (camera?.babyMode) {
            // Mode 1 shows the breath card in place of all other cards.
            1 -> {
                bottomCard.visibility = View.GONE
                sleepCard.visibility = View.GONE
                cardBottom.visibility = View.GONE
                breathCardView.visibility = View.VISIBLE
                adjustVideoLayout(false)
            }

            2 -> {
                cardBottom.visibility = View.GONE
                bottomCard.visibility = View.GONE
                sleepCard.visibility = View.GONE
                adjustVideoLayout(false)
            }

            else -> {}
        }
    }

    /**
     * Polling starts before the context and network checks, so the 1-second timer keeps running
     * even when this returns early.
     */
    fun startPreview() {
        startPolling()
        if (context == null) {
            return
        }
        if (!CommonUtils.isNetworkConnected(context)) {
            ToastUtil.showBottom2(context, context.resources.getString(R.string.no_net))
            return
        }
        // The loading overlay is shown before the stream is requested, so it covers the view while
        // the first frames arrive.
        setVideoRotation(100f)
        loadMarvellousInfo()
        startLiveStream()
        setSoundEnabled(soundEnabled)
        updateSpeakIcon(cameraReady)
        pauseLiveView(true)
    }

    /**
     * Restores the initial tick value and clears the completion flag, so the next startPolling
     * starts from a fresh state.
     */
    fun stopPolling() {
        timer.stop()
        autoTimerTicks = -1
        isPendingCheckComplete = false
    }

}
