package com.bridarex.baby3.fragment

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.view.ButtonM
import com.bridarex.baselib.view.MarqueeTextView
import com.bridarex.device.util.DeviceUtil
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import config.AppConfig
import dialog.ControlsDialog
import dialog.FirmwareDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.l0_2
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.Collections

class Baby3DeviceFragment : BaseFragment(), View.OnClickListener,
    ControlsDialog.Listener, FirmwareDialog.Listener, TencentMonitor.OnSurfaceRenderListener {

    private var deviceName = ""
    private val autoTimer = TencentTimer()
    /**
     * -1 means the tick counter is idle.
     */
    private var pendingMode = -1
    private val resolutionLabels = intArrayOf(
        R.string.baby_monitor_resolution_3k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )
    /**
     * The default index 1 selects the 1080 label.
     */
    private var qualityIndex = 1
    private var modeIcon: AppCompatImageView? = null
    private var modeText: TextView? = null
    private var featureText: MarqueeTextView? = null
    private var cameraButton: ButtonM? = null
    private var qualityButton: ButtonM? = null
    private var controlsDialog: ControlsDialog? = null
    private var speakJob: Job? = null
    private var fallbackString: Boolean = false
    private var sleepCard: CardView? = null
    private var hotPhotoCard: CardView? = null
    private var fmCard: CardView? = null
    private var bottomCard: CardView? = null
    private var firmwareUpdateAvailable: Boolean = false
    private var babyAge: String? = null
    private var latestVersion: String? = null
    private var monitor: TencentMonitor? = null
    private var statusText: TextView? = null
    private var isFullScreen: Boolean = false
    private var firmwareDialog: FirmwareDialog? = null
    private var camera: IOTCamera? = null
    private var contentLayout2: ConstraintLayout? = null
    private var sleeping: Boolean = false
    private var fullscreenImage: ImageView? = null
    private var hintText: TextView? = null
    private var previewImage: ImageView? = null
    /**
     * Each single call on this list is synchronized. Iterating it still needs the list's own lock.
     */
    private val deviceInfo = Collections.synchronizedList(ArrayList<String>())

    /**
     * 更新模式标签
     */
    private fun updateModeLabel() {
        // Nothing is updated when no device data is available.
        val data = Baby3App.getBaby3Data() ?: return
        val sb = StringBuilder()
        val sb2 = StringBuilder()
        sb.append(getString(R.string.babypro2_setting_ai))
        sb.append("·")
        var res = 0
        // Only modes 0, 3 and 1 are handled. Any other value leaves res at 0 and the label with
        // just the prefix and separator.
        val aiMode = data.getCurAIMode().toInt()
        when (aiMode) {
            0 -> {
                res = R.drawable.baby2_ic_sleep_mode
                sb.append("睡眠")
                if ("1" == data.getAPPEASE())
                    sb2.append("哭声、")
                if ("1" == data.getSLEEP_TRACKING()) {
                    sb2.append("睡眠、")
                    if ("1" == data.getQUILT_COVER())
                        sb2.append("盖被子监测、")
                }
                if ("1" == data.getFENCE())
                    sb2.append("围栏、")
                // When BLOCK_MODE is "0", face covering is listed whenever BLOCK_TYPE is non-empty
                // and not "0". Otherwise sleep tracking must also be on.
                if (data.getBLOCK_MODE() == "0") {
                    if (data.getBLOCK_TYPE().isNotEmpty() && "0" != data.getBLOCK_TYPE())
                        sb2.append("遮脸、")
                } else {
                    if ("1" == data.getSLEEP_TRACKING() && "0" != data.getBLOCK_TYPE() && data.getBLOCK_TYPE().isNotEmpty())
                        sb2.append("遮脸、")
                }
                if ("1" == data.getSPIT())
                    sb2.append("嘴角奶渍监测、")
                if ("1" == data.getBODY_TEMP())
                    sb2.append("体温监测、")
            }
            3 -> {
                res = R.drawable.baby2_ic_alone_mode
                sb.append("分房")
                if ("1" == data.getAPPEASE())
                    sb2.append("哭声、")
                if ("1" == data.getSLEEP_TRACKING()) {
                    sb2.append("睡眠、")
                    if ("1" == data.getQUILT_COVER())
                        sb2.append("盖被子监测、")
                }
                if ("1" == data.getBODY_TEMP())
                    sb2.append("体温监测、")
            }
            1 -> {
                res = R.drawable.baby2_ic_parlor_mode
                sb.append("客厅")
                if ("1" == data.getAPPEASE())
                    sb2.append("哭声、")
                if ("1" == data.getFENCE())
                    sb2.append("围栏、")
                if ("1" == data.getBabyAppearNotify())
                    sb2.append("活动提醒、")
            }
            else -> {}
        }
        // Every feature entry ends with the separator, so the last one is trailing. For example,
        // 哭声、睡眠、 becomes 哭声、睡眠. An empty list is left as it is.
        if (sb2.contains("、"))
            sb2.deleteCharAt(sb2.lastIndexOf("、"))
        val strMode = sb2.toString()
        // Only the feature list is compared. When it matches the shown text, the icon and mode
        // label are left unchanged too.
        if (strMode == featureText?.text?.toString()) return
        modeIcon?.setImageResource(res)
        modeText?.text = sb
        featureText?.text = sb2
        if (sb2.toString() != featureText?.text?.toString()) {
            setMarqueeText(featureText)
        }
    }

    /**
     * 切换说话状态
     */
    private fun speakEvent() {
        // 如果已经在启动/停止中，直接返回
        val job = speakJob
        // A toggle is ignored while the previous job is active. The job stays active through its
        // one-second delay, so taps within about a second of a toggle are dropped.
        if (job != null && job.isActive) return

        (this@Baby3DeviceFragment).speakJob = lifecycleScope.launch(l0_2.c()) {
            (this@Baby3DeviceFragment).setPlaying(!(this@Baby3DeviceFragment).getTalking())
            if ((this@Baby3DeviceFragment).getTalking()) {
                activity?.let { TencentIOT.getInstance().startSpeech(it, (this@Baby3DeviceFragment).getDeviceId() ?: "", 0) }
                (this@Baby3DeviceFragment).updateStatusText("intercom")
            } else {
                TencentIOT.getInstance().stopSpeech((this@Baby3DeviceFragment).getDeviceId() ?: "")
            }
            (this@Baby3DeviceFragment).applyPlayState((this@Baby3DeviceFragment).getTalking())

            // The delay keeps the job active to debounce repeated taps, and cancel then ends the
            // coroutine.
            delay(1000)
            cancel()
        }
    }

    /**
     * 横屏
     */
    private fun enterFullScreen() {
        val layoutParam = contentLayout2!!.layoutParams
        // -1 is MATCH_PARENT, so each view fills its parent in landscape.
        layoutParam.width = -1
        layoutParam.height = -1
        contentLayout2!!.layoutParams = layoutParam

        val imgParam = this.fullscreenImage!!.layoutParams
        imgParam.width = -1
        imgParam.height = -1
        fullscreenImage!!.layoutParams = imgParam

        val paramMonitor = monitor!!.layoutParams
        paramMonitor.width = -1
        paramMonitor.height = -1
        monitor!!.layoutParams = paramMonitor

        this@Baby3DeviceFragment.loadThumbnail()

        updateLandscapeLayout(true)

        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        this@Baby3DeviceFragment.controlsDialog?.w2()
        firmwareDialog?.w2()
        // The scale is read from the "VideoScale" key and is 0 when unset.
        applyVideoScale(MMKV.defaultMMKV().decodeInt("VideoScale", 0))
    }

    private fun updateBabyModeVisibility() {
        // When enabled, only the controls are shown and the cards keep their current visibility.
        if (AppConfig.isEnabled()) {
            setControlsVisible(true)
            return
        }
        setControlsVisible(false)
        this@Baby3DeviceFragment.fmCard!!.visibility = View.VISIBLE
        this@Baby3DeviceFragment.hotPhotoCard!!.visibility = View.VISIBLE
        this@Baby3DeviceFragment.sleepCard!!.visibility = View.VISIBLE
        // By default the FM, photo and sleep cards show and the bottom card hides. babyMode 1
        // keeps the photo and bottom cards, and babyMode 2 keeps only the photo card. Without a
        // camera the defaults stay.
        this@Baby3DeviceFragment.bottomCard!!.visibility = View.GONE
        this@Baby3DeviceFragment.refreshStatus()
        this@Baby3DeviceFragment.camera?.let {
            if (it.babyMode == 1) {
                sleepCard!!.visibility = View.GONE
                fmCard!!.visibility = View.GONE
                bottomCard!!.visibility = View.VISIBLE
            } else if (it.babyMode == 2) {
                fmCard!!.visibility = View.GONE
                sleepCard!!.visibility = View.GONE
            }
        }
    }

    /**
     * 启动每秒一次的计时
     */
    private fun startAutoTimer() {
        // onAutoTimerTick runs every 1000 ms.
        autoTimer.start(0L, 1000L, this@Baby3DeviceFragment::onAutoTimerTick)
    }

    /**
     * 竖屏
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private fun exitFullScreen() {
        applyDrawerState(false)
        val layoutParam = contentLayout2!!.layoutParams
        val cameraParam = this.monitor!!.layoutParams
        val density = resources.displayMetrics
        // The portrait size is 16:9 from the screen width. For example, a width of 1080 gives a
        // height of 607.5, stored as 607.
        val screenHeight = density.widthPixels * 1.0f * 9.0f / 16.0f
        val screenWidth = density.widthPixels * 1.0F
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        layoutParam.width = screenWidth.toInt()
        layoutParam.height = screenHeight.toInt()
        cameraParam.width = screenWidth.toInt()
        cameraParam.height = screenHeight.toInt()
        contentLayout2!!.layoutParams = layoutParam
        monitor!!.layoutParams = cameraParam

        updateLandscapeLayout(false)

        // 竖屏状态下显示固件更新提示
        if (firmwareUpdateAvailable
            && !TextUtils.isEmpty(deviceName)
            && !TextUtils.isEmpty(latestVersion)
            && !isFullScreen && latestVersion == deviceName && isVersionChanged(latestVersion)
        ) {
            showNoticeDialog(
                getString(R.string.firmware_update_discover_new_version),
                this@Baby3DeviceFragment.babyAge,
                deviceName,
                getString(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately),
                getString(R.string.splash_screen_update_vertion_dialog_negative_button_later),
                getString(R.string.firmware_version_no)
            )
        }
    }

    /**
     * index must be 0..2, matching the three resolution labels. It is saved under
     * "baby3_save_quality" before the labels update.
     */
    private fun setQualityIndex(index: Int) {
        MMKV.defaultMMKV().encode("baby3_save_quality", index)
        this@Baby3DeviceFragment.qualityIndex = index
        cameraButton!!.setText(this@Baby3DeviceFragment.resolutionLabels[index])
        qualityButton!!.setText(this@Baby3DeviceFragment.resolutionLabels[index])
    }


    companion object {
        fun newInstance(age: String?) = Baby3DeviceFragment().apply {
            // The age is passed under the "babyAge" argument key.
            arguments = Bundle().apply { putString("babyAge", age) }
        }
    }

    /**
     * 定时器回调方法 每1秒执行一次
     */
    private fun onAutoTimerTick() {
        // At -1 the counter is idle, and it is paused while sleeping. Each one-second tick adds
        // one, so counting from 0 the thumbnail loads on the fifth tick. Later ticks go past 5, so
        // it fires once until pendingMode is set again.
        if (sleeping || pendingMode == -1) return
        pendingMode += 1
        if (pendingMode != 5) return
        lifecycleScope.launch(l0_2.c()) {
            this@Baby3DeviceFragment.loadThumbnail()
        }
    }

    private fun showDeviceDialog(deviceID: String, deviceName:String) {
        activity?.let {
            DeviceUtil.showDeviceDialog(it, 33, deviceID, deviceName) { deviceId, title, code, img ->
                handleShareRequest(this, deviceId, title, code, img)
            }
        }
    }

}
