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
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.util.CommonUtils
import com.bridarex.baselib.util.SimThumbnailUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.device.util.DeviceAccessUtil
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import dialog.DeviceDialog
import app.dialog.NoticeDialog
import java.util.Collections
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.DisplayModeHelper

class Baby2DeviceFragment : BaseDialogFragment(), View.OnClickListener, NoticeDialog.ControlListener,
    DeviceDialog.DeviceListener, TencentMonitor.OnSurfaceRenderListener {
        private var deviceMode = 0
        private var accountRole = 0
        private var allowSpeakPermission = 0
        private var collectPermission = 0
        private var babyVoicePermission = 0
        private var settingsJson: String? = null                     // 权限设置 JSON 原始数据
        private var currentKey: String = ""
    private var permissionStatus = 0
    private var titleText: TextView? = null
    private var cameraNameEchoText: TextView? = null
    private var camera: IOTCamera? = null
    private var isFullScreen = false
    private var soundEnabled = true
    private var isRecording = false
    private var recordTimerRunning = false
    private var isSpeaking = false
    private var autoTimerPaused = false
    // 当前画质（0=2K 1=1080 2=360）
    private var currentQuality = 1
    private val resolutionNames = intArrayOf(
        R.string.baby_monitor_resolution_2k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360,
    )
    private var modeNames: Array<String>? = null

    // 直播监听+ 控制
    private var monitor: TencentMonitor? = null
    private var controlView: ControlView? = null

    private var monitorBackgroundImage: ImageView? = null

    private var controlsLayout: LinearLayout? = null
    private var layoutBottom: ConstraintLayout? = null
    private var recordTimeLayout: LinearLayout? = null

    private var recordButton: ImageView? = null
    private var thumbnailImage: ImageView? = null
    private var qualityButton: ButtonM? = null

    private var currentPlayId: String? = null

    // 右边抽屉
    private var drawerLayout: VerticalDrawerControlLayout? = null
    private var sleepCard: CardView? = null
    private var modeText: TextView? = null
    private var breathIconView: View? = null
    private var hintView2: TextView? = null
    private var batteryIcon: ImageView? = null
    private var qualityChangeButton: ButtonM? = null
    private var cameraIcon2: ImageView? = null
    private var backIcon2: ImageView? = null
    private var numberEchoText: TextView? = null
    private var statusText: TextView? = null
    private var speakJob: Job? = null
    private val pollTimer = TencentTimer()
    private var currentSnapshotPath: String? = null
    private var loadingDialog: Dialog? = null
    private var handler: Handler? = null
    /**
     * Each single call is synchronized; iterating still needs a lock on the list.
     */
    private val pendingCommands: MutableList<String> = Collections.synchronizedList(ArrayList())

    private var babyAge: String? = null
    /**
     * -1 marks the auto timer as off.
     */
    private var autoTimerTicks = -1
    private var deviceKey: String? = null
    private var viewMode = 4

    companion object {
        fun newInstance(babyAge: String?): Baby2DeviceFragment =
            Baby2DeviceFragment().apply {
                // Kept in arguments so babyAge survives fragment recreation.
                arguments = Bundle().apply {
                    putString("babyAge", babyAge)
                }
            }
    }

    /*=================================  权限  =========================================*/

    private fun handleSettings(settings: String?) {
        // Null and empty settings both reset every flag to 0; otherwise each field is folded to 0
        // or 1, any non-zero value counting as 1.
        if (!TextUtils.isEmpty(settings)) {
            val gson = Gson()
            val setPermissionBean = gson.fromJson<SetPermissionBean>(
                settings,
                SetPermissionBean::class.java
            )
            accountRole = if (setPermissionBean.getMusic() != 0) 1 else 0
            deviceMode = if (setPermissionBean.getMarvellous() != 0) 1 else 0
            allowSpeakPermission = if (setPermissionBean.getAllowSpeak() != 0) 1 else 0
            collectPermission = if (setPermissionBean.getCollect() != 0) 1 else 0
        } else {
            // JSON 为空
            accountRole = 0
            deviceMode = 0
            allowSpeakPermission = 0
            collectPermission = 0
        }
    }

    /*===========================  直播相关  ======================*/

    private fun updateCameraInfo() {
        var babyAgeNumber = Baby2App.productId()
        // With no product id, the key becomes "productId/deviceName" from the camera; string
        // concatenation turns a null part into the text "null".
        if (babyAgeNumber.length == 0) {
            babyAgeNumber = camera?.productId + "/" + camera?.deviceName
        }
        this.deviceKey = babyAgeNumber
        this.permissionStatus = camera?.permissionStatus ?: 0
        this.babyVoicePermission = camera?.babyVoicePermission ?: 0
        // 执行-设置标题
        val n = camera?.name ?: getString(R.string.baby_monitor2)
        titleText!!.text = n
        cameraNameEchoText!!.text = n
        settingsJson = camera?.settings
        // 启用滚动
        titleText!!.isSingleLine = true
        titleText!!.isSelected = true
        cameraNameEchoText!!.isSingleLine = true
        cameraNameEchoText!!.isSelected = true

        // 权限
        drawerLayout!!.setPermissionStatus(this.permissionStatus == 0 || TextUtils.equals("0", camera?.permissionControl))
        if (this.permissionStatus != 0) {
            // 启用部分权限控制
            hintView2!!.visibility = View.GONE
            batteryIcon!!.visibility = View.GONE
            breathIconView!!.visibility = View.VISIBLE
            // 设置宽度
            val lp = breathIconView!!.layoutParams as RelativeLayout.LayoutParams
            lp.width = getResources().getDimensionPixelSize(R.dimen.dp_45)
            breathIconView!!.layoutParams = lp

            modeText!!.visibility =
                if (!TextUtils.equals("0", camera?.permissionReview)) View.GONE else View.VISIBLE
            if (!TextUtils.equals("0", camera?.permissionControl)) {
                controlView!!.visibility = View.GONE
            }
            handleSettings(settingsJson)
        } else {
            // 延迟 500ms 更新各图标的可见性
            hintView2?.postDelayed({ hintView2?.visibility = View.VISIBLE }, 500)
            batteryIcon?.postDelayed({
                batteryIcon?.visibility = if (DisplayModeHelper.isTablet()) View.GONE else View.VISIBLE
            }, 500)
            breathIconView?.postDelayed({ breathIconView?.visibility = View.GONE }, 500)
        }

        val bundle = getArguments()
        // babyAge is read last, so a missing bundle skips only this step.
        if (bundle == null) {
            return
        }
        this.babyAge = bundle.getString("babyAge")
    }

    private fun speakEvent() {
        val job = speakJob
        if (job != null && job.isActive) {
            return
        }
        // A running job blocks re-entry: it stays active through the one-second delay below, so
        // taps inside that window are dropped rather than toggling speech again.
        speakJob = lifecycleScope.launch(Dispatchers.Main) {
            isSpeaking = !isSpeaking
            if (isSpeaking) {
                activity?.let {
                    TencentIOT.getInstance().startSpeech(it, deviceKey ?: "", 0)
                }
                reportEvent("intercom")
            } else {
                TencentIOT.getInstance().stopSpeech(deviceKey ?: "")
            }
            updateSpeakButton(isSpeaking)
            // 1 秒内不重复触发
            delay(1.toDuration(DurationUnit.SECONDS))
            // Ends the job explicitly so the guard above passes again on the next tap.
            cancel()
        }
    }

    private fun sendCommand(cmd: String, waitResult: Boolean = true) {
        // Always targets the Baby2App device, not deviceKey.
        TencentIOT.getInstance().sendCmdSync(Baby2App.productId(), Baby2App.deviceName(), cmd, 0, waitResult)
    }

    private fun onAutoTimerTick() {
        if (autoTimerPaused) {
            return
        }
        // -1 means the timer is not counting; ticks start from it only once it is set to 0 or
        // more.
        if (autoTimerTicks == -1) {
            return
        }
        autoTimerTicks++
        if (autoTimerTicks == 5) {
            lifecycleScope.launch(Dispatchers.Main) {
            }
        }
    }

    private fun postScaleMessage(scale: Float) {
        val message = Message()
        message.what = 4
        message.obj = scale
        // With no handler, the message is dropped.
        handler?.sendMessage(message)
    }

    private fun showDeviceSelector(deviceId: String, deviceName: String) {
        activity?.let { activity ->
            DeviceAccessUtil.showDeviceDialog(activity, 30, deviceId, deviceName) { id, title, type, img ->
                onDeviceSelected(id, title, type, img)
            }
        }
    }

    private fun setQuality(quality: Int) {
        MMKV.defaultMMKV().encode("baby2_save_quality", quality)
        currentQuality = quality
        // quality indexes resolutionNames and must be 0..2. The value is persisted before the
        // views are touched, so it is kept even if a view is null.
        qualityChangeButton!!.setText(resolutionNames[quality])
        qualityButton!!.setText(resolutionNames[quality])
    }

    private fun stopRecordTimer() {
        pollTimer.stop()
    }

    private fun setSleepCardEnabled(enabled: Boolean) {
        // All three are toggled so the card ignores clicks and focus together.
        sleepCard!!.isEnabled = enabled
        sleepCard!!.isClickable = enabled
        sleepCard!!.isFocusable = enabled
    }

    private fun stopRecordUi() {
        // The thumbnail stays visible for one second after recording stops; the other views hide
        // at once.
        thumbnailImage?.postDelayed({ thumbnailImage!!.visibility = View.GONE }, 1000L)
        recordTimerRunning = false
        recordTimeLayout!!.visibility = View.GONE
        stopRecordTimer()
    }

    private fun loadThumbnail() {
        val path = SimThumbnailUtils.getThumbnailPath(mActivity, camera?.deviceType ?: 30, camera?.deviceId)
        SimThumbnailUtils.checkExists(path) { exists ->
            if (exists) {
                SimThumbnailUtils.loadBitmap(path) { bitmap ->
                    runCatching { thumbnailImage?.setImageBitmap(bitmap) }.exceptionOrNull()
                }
            }
        }
    }

    private fun switchQuality(quality: Int) {
        // The return sits inside the let, so with no activity attached the quality switch still
        // goes ahead during recording.
        if (isRecording) {
            mActivity?.let {
                ToastUtil.showToast(it, it.resources.getString(R.string.live_view_record_resolution_block))
                return
            }
        }
        // Each branch stops the current stream before starting the new one; a value outside 0..2
        // changes nothing.
        when (quality) {
            0 -> if (!isSupport2k()) {
                onSuperResolutionUnsupported()
            } else {
                TencentIOT.getInstance().stopStream()
                TencentIOT.getInstance().startStream(monitor, "super/2k", 0, soundEnabled)
                showQualityTip(0, R.string.live_view_switching_to_fhd_please_wait)
            }
            1 -> {
                TencentIOT.getInstance().stopStream()
                TencentIOT.getInstance().startStream(monitor, "high", 0, soundEnabled)
                showQualityTip(1, R.string.live_view_switching_to_hd_please_wait)
            }
            2 -> {
                TencentIOT.getInstance().stopStream()
                TencentIOT.getInstance().startStream(monitor, "standard", 0, soundEnabled)
                showQualityTip(2, R.string.live_view_switching_to_sd_please_wait)
            }
        }
    }

    private fun saveThumbnail() {
        if (CommonUtils.canSaveThumbnail()) {
            val activity = mActivity
            if (activity != null) {
                // Same path as loadThumbnail, so the snapshot replaces the image loaded there.
                val path = SimThumbnailUtils.getThumbnailPath(activity, camera?.deviceType ?: 30, camera?.deviceId)
                TencentIOT.getInstance().snapShot(monitor!!, path) { _, _ ->
                    SimThumbnailUtils.refresh(path)
                }
            }
        }
    }

    private fun setSoundEnabled(enabled: Boolean) {
        if (babyVoicePermission != 0) {
            soundEnabled = true
        } else {
            soundEnabled = enabled
        }
        TencentIOT.getInstance().setSound(soundEnabled)
        // The icon follows the requested value, which can differ from soundEnabled when
        // babyVoicePermission forces sound on.
        updateVoiceIcon(enabled)
    }
}
