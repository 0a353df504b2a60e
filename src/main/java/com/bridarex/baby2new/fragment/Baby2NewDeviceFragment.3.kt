package com.bridarex.baby2new.fragment

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.baselib.view.MarqueeTextView
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.util.DeviceAccessUtil
import com.bridarex.device.util.FmPlayHelper
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import app.dialog.DeviceController
import controller.DeviceSwitcher
import db.PrefStore
import me.DisplayModeHelper

class Baby2NewDeviceFragment : BaseFragment(), View.OnClickListener, DeviceController.ControlListener,
    DeviceSwitcher.DeviceListener,
    TencentMonitor.OnSurfaceRenderListener {

    companion object {
        fun newInstance(age: String?) = Baby2NewDeviceFragment().apply {
            arguments = Bundle().apply {
                // The age is stored under the "babyAge" argument key; null is allowed.
                putString("babyAge", age)
            }
        }
    }

    private lateinit var monitor: TencentMonitor

    private var handler: Handler? = null
    private var firmwareVersion: String? = null
    private var isMuted: Boolean = false
    private var isWaiting: Boolean = false
    private var dialogShowing: Boolean = false

    /**
     * Default index 1 selects the 1080 label.
     */
    private var qualityMode = 1
    private lateinit var sdStateIcon: ImageView
    private var connectRetryCount: Int = 4

    private var loadingLayout: ConstraintLayout? = null

    private var camera: IOTCamera? = null

    private var permissionStatus = 0

    private val timer = TencentTimer()

    private var micEnabled = false

    private var checkReasonView: TextView? = null
    private lateinit var videoContainer: ConstraintLayout
    private lateinit var fullscreenContainer: AppCompatImageView
    private lateinit var loadingView2: CricleProgressBarTextView
    private val audioQueue = FmPlayHelper()
    private var currentStep = -1

    private var isFullscreen = false
    private var isRecording = false
    private val progressTimer = TencentTimer()

    private lateinit var bgImage: ImageView
    private lateinit var nameText: TextView
    private var aiModeIcon: AppCompatImageView? = null
    private var aiModeTitle: TextView? = null
    private var aiFeatureText: MarqueeTextView? = null
    private lateinit var cardBottom: CardView
    private lateinit var sleepCard: CardView
    private var controlLayout3: ConstraintLayout? = null
    private  var  cardHumidity : CardView? = null
    private lateinit var babyGuardCard: CardView
    private lateinit var progressLayout: LinearLayout
    private var firmwareFlag: String? = null
    private lateinit var actionButton2: ButtonM

    private var babyAge= ""
    private var babyAge2: String? = null
    private var babyAge4 = ""

    private var statusText: TextView? = null
    private lateinit var loadingView: View
    private lateinit var buttonNext: ButtonM

    private val qualityLabels = intArrayOf(
        R.string.baby_monitor_resolution_3k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )

    private var autoPlay = true

    private fun refreshPanelVisibility() {
        if (DisplayModeHelper.isFullScreen()) {
            setFullScreenLayout(true)
        } else {
            setFullScreenLayout(false)

            // cardHumidity must be bound before this runs, or the !! throws.
            cardHumidity!!.visibility =  View.VISIBLE

            babyGuardCard.visibility =   View.VISIBLE

            sleepCard.visibility =  View.VISIBLE

            cardBottom.visibility =  View.GONE

            adjustVideoLayout(true)

            // Mode 1 trades the three cards for the bottom card, mode 2 hides all four, and any
            // other mode keeps the defaults set above.
            if(camera?.babyMode == 1){
                babyGuardCard.visibility =   View.GONE
                sleepCard.visibility =  View.GONE
                cardHumidity!!.visibility =  View.GONE
                cardBottom.visibility =  View.VISIBLE
                adjustVideoLayout(false)
            }else if(camera?.babyMode == 2){
                cardHumidity!!.visibility =  View.GONE
                babyGuardCard.visibility =   View.GONE
                sleepCard.visibility =  View.GONE
                adjustVideoLayout(false)
            }
        }
    }

    private fun refreshDeviceState() {
        // The auto timer starts before the network check, so it runs even when the toast returns
        // early.
        startAutoTimer()

        val activity = mActivity ?: return
        if (!ScreenUtils.isNetworkConnected(activity)) {
            ToastUtil.showBottom2(activity, activity.resources.getString(R.string.no_net))
            return
        }

        startProgress(100f)

        loadBabyData()

        connectStream()

        setSoundEnabled(autoPlay)
        updateSpeakIcon(isMuted)
        setControlEnabled(true) // 初始允许
    }

    /**
     * 退出全屏模式
     */

    @SuppressLint("SourceLockedOrientationActivity")
    private fun exitFullScreen() {
        setLightOn(false)

        val params = videoContainer.layoutParams
        val monitorParams = monitor.layoutParams

        val screenWidth = resources.displayMetrics.widthPixels
        // The player keeps a 16:9 box, e.g. a 1080 px wide screen gives 607.5, truncated to 607
        // px.
        val playerHeight = screenWidth * 9 / 16f

        // 竖屏 + 恢复系统UI
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // 恢复尺寸
        val vw = screenWidth
        val vh = playerHeight.toInt()

        params.width = vw
        params.height = vh
        monitorParams.width = vw
        monitorParams.height = vh

        // 重新赋值，强制刷新布局
        videoContainer.layoutParams = params
        monitor.layoutParams = monitorParams

        applyLiveMode(false)

        // The update notice is offered again after leaving full screen, but only for a pending
        // dialog whose stored version matches the running firmware and is outdated.
        if (dialogShowing == true && !TextUtils.isEmpty(babyAge4) && !TextUtils.isEmpty(firmwareVersion)
            && !isFullscreen && firmwareVersion == babyAge4 && isFirmwareOutdated(
                firmwareVersion
            )
        ) {

            showNoticeDialog(
                getString(R.string.firmware_update_discover_new_version),
                babyAge2,
                babyAge4,
                getString(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately),
                getString(R.string.splash_screen_update_vertion_dialog_negative_button_later),
                getString(
                    R.string.firmware_version_no
                )
            )
        }
    }

    private fun startProgress(p: Float) {
        // A run already in progress is never restarted; the timer is stopped before starting so
        // two timers never post at once.
        if (isRecording) return
        stopProgressTimer()

        isRecording = true
        fullscreenContainer.visibility = View.VISIBLE
        progressLayout.visibility = View.VISIBLE
        loadingLayout?.visibility = View.GONE

        statusText?.visibility = View.GONE
        checkReasonView?.visibility = View.GONE
        loadingView2.setMaxNum(100F)

        // Each tick posts message 4 carrying the target value p; while handler is null the ticks
        // are dropped.
        progressTimer.start(0,  40){
            val msg = Message()
            msg.what = 4
            msg.obj = p // 数值装在这里
            handler?.sendMessage(msg)
        }
    }

    /**
     * 刷新AI模式相关UI
     */

    private fun refreshAiModeText() {
        val data = Baby2NewApp.getBabyData() ?: return
        val aiMode = data.curAIMode.toInt()
        val babyFrontText = StringBuilder()
        babyFrontText.append(getString(R.string.babypro2_setting_ai))
        babyFrontText.append("\u00b7")
        val babyFrontTextItem = StringBuilder()
        // An unknown mode sets resource id 0 on the icon, and the title keeps only the prefix and
        // separator.
        val aiModeIconResId: Int = when (aiMode) {
            0 -> {
                babyFrontText.append("睡眠")
                if ("1" == data.APPEASE) {
                    babyFrontTextItem.append("哭声、")
                }

                if ("1" == data.SLEEP_TRACKING) {
                    babyFrontTextItem.append("睡眠、")
                }


                if ("1" == data.FENCE) {
                    babyFrontTextItem.append("围栏、")
                }
                if (data.BLOCK_MODE == "0") {

                    if (data.BLOCK_TYPE.isNotEmpty() && data.BLOCK_TYPE != "0") {

                        babyFrontTextItem.append("遮脸、")
                    }

                } else if ("1" ==  data.SLEEP_TRACKING && data.BLOCK_TYPE.isNotEmpty() && data.BLOCK_TYPE != "0") {
                    babyFrontTextItem.append("遮脸、")
                }


                R.drawable.baby2_ic_sleep_mode
            }

            1 -> {
                babyFrontText.append("客厅")
                if ("1" ==  data.APPEASE) {
                    babyFrontTextItem.append("哭声、")
                }

                if ("1" ==  data.FENCE) {
                   babyFrontTextItem.append("围栏、")
                }
                if ("1" == data.babyAppearNotify) {
                    babyFrontTextItem.append("活动提醒、")
                }
                R.drawable.baby2_ic_parlor_mode
            }

            3 -> {
                babyFrontText.append("分房")
                if ("1" ==  data.APPEASE) {
                    babyFrontTextItem.append("哭声、")
                }
                if ("1" ==  data.SLEEP_TRACKING) {
                    babyFrontTextItem.append("睡眠、")
                }
                R.drawable.baby2_ic_alone_mode
            }

            else -> 0
        }

        if (babyFrontTextItem.contains("、")) {
            // Only the last "、" is removed, so "哭声、睡眠、" becomes "哭声、睡眠"; an empty list stays empty
            // and the call is skipped.
            babyFrontTextItem.deleteCharAt(babyFrontTextItem.lastIndexOf("、"))
        }
        aiModeIcon?.setImageResource(aiModeIconResId)
        aiModeTitle?.text =  babyFrontText

        val newText = babyFrontTextItem.toString()
        // Text is replaced only when it differs, so periodic refreshes do not restart the marquee.
        if (newText != aiFeatureText?.text?.toString()) {
            aiFeatureText?.text =  babyFrontTextItem
            enableMarquee(aiFeatureText)
        }


    }

    /**
     * 同步设备状态
     *
     */
    private fun updateDeviceStatus() {
        val deviceData = Baby2NewApp.getBabyData() ?: return

        // Sync AI Mode
        val camera = camera
        // The mode is pushed when a GetAIMode reply arrives even if unchanged, so message 9
        // re-runs the layout update; curAIMode must be numeric or toInt throws.
        if ("GetAIMode" == deviceData.REQUEST_CMD || camera?.babyMode != deviceData.curAIMode.toInt()) {
            camera?.babyMode = deviceData.curAIMode.toInt()
            handler?.sendEmptyMessage(9)
        }
        refreshAiModeText()

        setSleepView("1" == deviceData.YSGN)


        handler?.sendEmptyMessage(12)

        // Sync Firmware Update Status
        if ("CHECK_UPDATE" == deviceData.REQUEST_CMD || "CHECK_ONLINE" == deviceData.REQUEST_CMD) {
            firmwareFlag = deviceData.FIRMWARE
            if ("1" == firmwareFlag && permissionStatus == 0) {
                bgImage.visibility = View.VISIBLE
                if (firmwareVersion?.isNotEmpty() == true) {
                    checkFirmwareUpdate(firmwareVersion)
                }
            } else {
                bgImage.visibility = View.GONE
                if (!micEnabled) {
                    checkFirmwareUpdate()
                }
            }

            if (deviceData.VER.isNotEmpty()) {

               val   device = Baby2NewApp.getCurrentCamera()
                val newVersion = deviceData.VER
                // The key embeds the current camera's deviceId; if no camera is current, the
                // template inserts the text "null", so every such device shares one key.
                val key = "baby_firmware_version_30_${device?.deviceId}"

                // A combined VER such as "1.2.0/1.3.0" keeps "1.2.0" as firmwareVersion and stores
                // "1.3.0"; without a slash the whole value is stored and firmwareVersion is left
                // as it was.
                val versionName = if (newVersion.contains("/")) {
                    firmwareVersion =  newVersion.substringBefore("/")
                    newVersion.substringAfter("/")
                } else {
                    newVersion
                }

                PrefStore.getInstance().putString(key, versionName)

                // The upgrade prompt is shown only when nothing is stored for this camera's
                // deviceId.
                if(TextUtils.isEmpty(SpUtils.getString(mActivity,camera?.deviceId)))
                    showFirmwareUpdate(deviceData.VER, deviceData.DEVID)
            }

        }

        // Sync SD Card State
        if ("1" == deviceData.SD_STATE || "2" == deviceData.SD_STATE) {
            sdStateIcon.visibility = View.VISIBLE
            loadingView.visibility = View.VISIBLE


            if (permissionStatus != 0) {
                // These casts require the views to sit in a RelativeLayout; any other parent
                // throws ClassCastException.
                loadingView.layoutParams = (loadingView.layoutParams as RelativeLayout.LayoutParams).apply {
                    width = resources.getDimensionPixelSize(R.dimen.dp_20)
                }
            } else {
                nameText.layoutParams = (nameText.layoutParams as RelativeLayout.LayoutParams).apply {
                    leftMargin = resources.getDimensionPixelSize(R.dimen.dp_20)
                }
            }
        } else {
            sdStateIcon.visibility = View.GONE
            if (permissionStatus != 0) {
                loadingView.visibility = View.VISIBLE
                loadingView.layoutParams = (loadingView.layoutParams as RelativeLayout.LayoutParams).apply {
                    width = resources.getDimensionPixelSize(R.dimen.dp_45)
                }
            } else {
                loadingView.visibility = View.GONE
            }
        }
        updateSdCardDialog(deviceData.SD_STATE)

        // Other UI updates
        updateWifiState(deviceData.WIFI_SIGNAL)
        audioQueue.setFmMode(deviceData.FM_MODE)
        audioQueue.setEndPlayTime(deviceData.END_PLAYTIME)
        updateMusicState(deviceData.MUSIC_APPEASING, deviceData.APPEASE)
    }



    /**
     * 停止定时器并重置状态
     */
    private fun resetTimers() {

        timer.stop()

        // -1 marks that no step is in progress.
        currentStep = -1
        isWaiting = false
    }


    /**
     * 显示固件升级弹窗
     * @param version 固件版本
     * @param deviceId 设备id
     */
    private fun showFirmwareUpdate(version: String?, deviceId: String?) {
        // With no attached activity the check is skipped silently.
        activity?.let {
            DeviceAccessUtil.checkFirmwareVersion(
                it, 34, version, deviceId
            ) { id, title, type, img -> showFirmwareDialog(id, title, type, img) }
        }

    }

    /**
     * 保存并显示清晰度
     */

    private fun saveQualityLevel(quality: Int) {
        MMKV.defaultMMKV().encode("baby2_save_quality", quality)
        qualityMode = quality

        // quality indexes qualityLabels and must be 0 to 2; it is persisted and assigned before
        // the lookup, so a bad value is saved and then throws.
        buttonNext.setText(qualityLabels[quality])
        actionButton2.setText(qualityLabels[quality])
    }

    private fun stopProgressTimer() {

        progressTimer.stop()
    }


}
