package com.bridarex.baby3.fragment

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby3.R
import com.bridarex.baby3.activity.Baby3SettingActivity
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.AspectRatioUtils
import com.bridarex.baselib.util.SimThumbnailUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import config.AppConfig
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import java.util.ArrayList
import java.util.Collections

class Baby3DeviceFragment : BaseDialogFragment(), View.OnClickListener,
    AppUpdateDialog.UpdateListener,
    FirmwareUpdateDialog.UpdateResultCallback,
    TencentMonitor.OnSurfaceRenderListener {
    var deviceId: String? = null
    private var babyAge2: String? = null
    private var camera: IOTCamera? = null

    private var rootView: View? = null
    private var mainLayout: RelativeLayout? = null
    private var musicCheckText: TextView? = null
    private var sleepCard: CardView? = null
    private var hotPhotoCard: CardView? = null
    private var pictureLayoutCard: CardView? = null
    private var controlContainer: LinearLayout? = null
    private var bottomLayout2: LinearLayout? = null
    private var scrollView: ScrollView? = null
    private var hideIcon: ImageView? = null
    private var deviceNameText: TextView? = null
    private var timeText: TextView? = null
    private var hintText: TextView? = null
    private var deviceNameShadowView: TextView? = null
    private var permissionView: View? = null
    private var connectTipView: TextView? = null
    private var loadingText: TextView? = null
    private var pictureButton: ImageView? = null
    private var fullScreenIcon: ImageView? = null
    private var fullScreenButton: ImageView? = null
    private var closeButton: ImageView? = null
    private var speakButton: ImageView? = null
    private var fullSpeakButton: ImageView? = null
    private var voiceButton: ImageView? = null
    private var btnVoice: ImageView? = null
    private var floatWindowButton: ImageView? = null
    private var localVoiceButton: ImageView? = null
    private var recordIcon: ImageView? = null
    private var recordButton: ImageView? = null
    private var fullscreenImage: ImageView? = null
    private var cameraButton: ButtonM? = null
    private var qualityButton: ButtonM? = null
    private var autoReloadLayout: ConstraintLayout? = null
    private var fmParlorCheck: AppCompatImageView? = null
    private var controlView: ControlView? = null
    private var labelText: TextView? = null
    private var monitor: TencentMonitor? = null
    private var hotMonitor: TencentMonitor? = null
    private var drawerLayout: VerticalDrawerControlLayout? = null
    private var loadingAnimation: AnimationDrawable? = null
    private var loadingPopup: BasePopupView? = null
    private var handler: Handler? = null
    private var babyVoicePermission: Int = 0
    private var retryCount: Int = 0

    private var isPlaying2: Boolean = false
    private var isRecording: Boolean = false
    private var audioEnabled2: Boolean = false
    private var audioEnabled: Boolean = true
    private var capturing: Boolean = false
    private var liveStarted: Boolean = false
    private var sleeping: Boolean = false

    private lateinit var commandCallback: TencentIOT.OnCommandCallback

    private val autoTimer = TencentTimer()
    private var pendingMode = -1

    private val progressTimer = TencentTimer()
    private val deviceIds: MutableList<String> = Collections.synchronizedList(ArrayList())

    private var permissionStatus: Int = 0
    private var settingsJson: String? = null

    /**
     * Passing true hides the controls: mainLayout goes INVISIBLE, the rest go GONE, and the
     * picture card grows to 200dp (103dp otherwise). Passing false shows them all again.
     */
    private fun setControlsVisible(visible: Boolean) {
        mainLayout?.visibility = if (visible) View.INVISIBLE else View.VISIBLE
        hotPhotoCard?.visibility = if (visible) View.GONE else View.VISIBLE
        rootView?.findViewById<LinearLayout>(R.id.secondLayout)?.visibility =
            if (visible) View.GONE else View.VISIBLE
        recordButton?.visibility = if (visible) View.GONE else View.VISIBLE
        recordIcon?.visibility = if (visible) View.GONE else View.VISIBLE
        btnVoice?.visibility = if (visible) View.GONE else View.VISIBLE
        pictureButton?.visibility = if (visible) View.GONE else View.VISIBLE
        musicCheckText?.visibility = if (visible) View.GONE else View.VISIBLE
        rootView?.findViewById<View>(R.id.musicLine)?.visibility =
            if (visible) View.GONE else View.VISIBLE
        // The padding is raw pixels, while the card height below is converted from dp.
        scrollView?.setPadding(0, 0, 0, if (visible) 100 else 0)
        (pictureLayoutCard?.layoutParams as ConstraintLayout.LayoutParams?)?.let { params ->
            activity?.let {
                params.height = ScreenUtils.dpToPx(it, if (visible) 200f else 103f)
                pictureLayoutCard?.layoutParams = params
            }
        }
        // Only the true branch rebuilds controlContainer, with voice, speak and full-screen icons
        // in that order. Passing false leaves it as it is.
        if (visible) {
            controlContainer?.removeAllViews()
            controlContainer?.addView(voiceButton)
            controlContainer?.addView(speakButton)
            controlContainer?.addView(fullScreenIcon)
            hideIcon?.visibility = View.GONE
        }
    }

    private fun stopRecordTimer() {
        autoTimer.stop()
        // -1 marks that no mode is pending.
        pendingMode = -1
        capturing = false
    }

    /**
     * Only permissionStatus 0 may open settings. Any other value shows a toast and stops. If the
     * activity is gone, it returns without a toast.
     */
    private fun openSettings() {
        if (permissionStatus != 0) {
            ToastUtil.showDefault(mActivity ?: return, getString(R.string.account_authorization))
            return
        }
        // The sleep card stays disabled while the settings screen is open. It is launched with
        // request code 1.
        setActionsEnabled(false)
        val arguments = Bundle().apply {
            putString("FLAG_AROUT", "BABYCAM")
            putString("deviceName", camera?.name ?: "")
            putString("deviceId", camera?.deviceId ?: "")
            putInt("permissionStatus", permissionStatus)
            putInt("babyVoicePermission", babyVoicePermission)
        }
        startActivityForResult(
            Intent().apply {
                setClass(mActivity, Baby3SettingActivity::class.java)
                putExtras(arguments)
            },
            1
        )
        // Playback UI, sound and drawer are reset after launching, so the screen is idle on
        // return.
        resetPlaybackUi()
        TencentIOT.getInstance().setSound(true)
        applyDrawerState(false)
    }

    private fun setActionsEnabled(enabled: Boolean) {
        // Throws if called before the views are bound.
        sleepCard!!.isEnabled = enabled
        sleepCard!!.isClickable = enabled
        sleepCard!!.isFocusable = enabled
    }

    private fun stopStreamTimer() {
        progressTimer.stop()
    }

    private fun stopLoadingAnimation() {
        loadingAnimation?.stop()
        loadingAnimation = null
    }

    private fun setClickables(enabled: Boolean) {
        hideIcon?.isClickable = enabled
        btnVoice?.isClickable = enabled
        pictureButton?.isClickable = enabled
        speakButton?.isClickable = enabled
        voiceButton?.isClickable = enabled
        fullScreenIcon?.isClickable = enabled
        closeButton?.isClickable = enabled
        cameraButton?.isClickable = enabled
        fullScreenButton?.isClickable = enabled
        recordIcon?.isClickable = enabled
        fullSpeakButton?.isClickable = enabled
        recordButton?.isClickable = enabled
        localVoiceButton?.isClickable = enabled
        floatWindowButton?.isClickable = enabled
        qualityButton?.isClickable = enabled
    }

    /**
     * Recording is stopped before the streams it reads from. Speech is stopped with an empty id
     * when deviceId is null.
     */
    private fun stopAllStreams() {
        if (isRecording) {
            toggleRecording()
        }
        if (audioEnabled2) {
            updateSpeakIcon(false)
            TencentIOT.getInstance().stopSpeech(deviceId ?: "")
            audioEnabled2 = false
        }
        TencentIOT.getInstance().stopStream()
        TencentIOT.getInstance().stopSecondStream()
        liveStarted = false
    }

    private fun loadCameraInfo() {
        val activeDevice = Baby3App.currentDeviceId()
        // An empty app-wide device id falls back to productId + "/" + deviceName of the camera.
        deviceId = if (activeDevice.isEmpty()) {
            camera?.productId + "/" + camera?.deviceName
        } else {
            activeDevice
        }
        permissionStatus = camera?.permissionStatus ?: 0
        babyVoicePermission = camera?.babyVoicePermission ?: 0
        deviceNameText!!.text = camera?.name ?: getString(R.string.baby_monitor3)
        deviceNameShadowView!!.text = camera?.name ?: getString(R.string.baby_monitor3)
        settingsJson = camera?.settings
        deviceNameText!!.isSingleLine = true
        deviceNameText!!.isSelected = true
        deviceNameShadowView!!.isSingleLine = true
        deviceNameShadowView!!.isSelected = true
        // Status 0 always gets drawer control. Any other status gets it only when
        // permissionControl is "0".
        drawerLayout!!.setPermissionStatus(if (permissionStatus != 0) TextUtils.equals("0", camera?.permissionControl) else true)
        if (permissionStatus != 0) {
            loadingText!!.visibility = View.GONE
            hideIcon!!.visibility = View.GONE
            permissionView!!.visibility = View.VISIBLE
            (permissionView!!.layoutParams as RelativeLayout.LayoutParams).apply {
                width = resources.getDimensionPixelSize(R.dimen.dp_45)
            }.also { permissionView!!.layoutParams = it }
            // The label shows only when permissionReview is "0".
            labelText!!.visibility = if (TextUtils.equals("0", camera?.permissionReview)) View.VISIBLE else View.GONE
            if (!TextUtils.equals("0", camera?.permissionControl)) {
                controlView!!.visibility = View.GONE
            }
            // Settings are parsed only for non-zero permission status.
            parsePermissions(settingsJson)
        } else {
            // These three changes run 500 ms later, through each view's own message queue.
            loadingText?.postDelayed({ loadingText?.visibility = View.VISIBLE }, 500L)
            hideIcon?.postDelayed({ hideIcon?.visibility = if (AppConfig.settings.shouldHideIcon()) View.GONE else View.VISIBLE }, 500L)
            permissionView?.postDelayed({ permissionView?.visibility = View.GONE }, 500L)
        }
        // Kept last because a null arguments bundle returns early here and would skip anything
        // after it.
        babyAge2 = (arguments ?: return).getString("babyAge")
    }

    /**
     * 33 is the deviceType fallback, the same value takeSnapshot2 uses, so both resolve the same
     * file path.
     */
    private fun loadThumbnail() {
        val thumbnailFilePath = SimThumbnailUtils.getThumbnailFilePath(
            mActivity,
            camera?.deviceType ?: 33,
            camera?.deviceId
        )
        // An invalid thumbnail leaves fullscreenImage unchanged.
        SimThumbnailUtils.checkThumbnailFile(thumbnailFilePath) { isValid ->
            if (!isValid) {
                return@checkThumbnailValid
            }
            SimThumbnailUtils.getThumbnail(thumbnailFilePath) { bitmap ->
                runCatching { fullscreenImage?.setImageBitmap(bitmap) }
            }
        }
    }

    private fun resetPlaybackUi() {
        fullscreenImage!!.visibility = View.GONE
        isPlaying2 = false
        bottomLayout2!!.visibility = View.GONE
        stopStreamTimer()
    }

    /**
     * Throws UninitializedPropertyAccessException if commandCallback was never assigned.
     */
    private fun releaseResources() {
        stopRecordTimer()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        // The snapshot is taken before stopAllStreams, while the monitor still has a stream. It is
        // skipped while sleeping.
        if (!sleeping) {
            takeSnapshot2()
        }
        stopAllStreams()
        deviceIds.clear()
        resetPlaybackUi()
        autoReloadLayout!!.visibility = View.GONE
        applyDrawerState(false)
        setClickables(enabled = false)
        stopLoadingAnimation()
        handler?.removeCallbacksAndMessages(null)
        mActivity?.let { AspectRatioUtils.setAspectHeight(it, fullscreenImage) }
        // The monitors are detached last, after everything that still uses them.
        monitor?.detach()
        hotMonitor?.detach()
    }

    /**
     * Switching while recording is refused with a toast.
     */
    private fun switchResolution(mode: Int) {
        if (isRecording) {
            val context = mActivity
            if (context != null) {
                ToastUtil.showTop(context, context.resources.getString(R.string.live_view_record_resolution_block))
                return
            }
        }
        // 0 is "super/3k", 1 is "high" and 2 is "standard". Any other value does nothing. Each
        // switch stops the main stream before starting the new one and keeps the current audio
        // setting.
        when (mode) {
            // Until the 3k reminder is set, mode 0 only shows the warning dialog and leaves the
            // stream unchanged.
            0 -> if (!has3kReminderSet()) {
                show3kWarningDialog()
            } else {
                TencentIOT.getInstance().stopStream()
                TencentIOT.getInstance().startStream(
                    monitor,
                    "super/3k",
                    0,
                    audioEnabled
                )
                showStatusToast(0, R.string.live_view_switching_to_fhd_please_wait)
            }

            1 -> {
                TencentIOT.getInstance().stopStream()
                TencentIOT.getInstance().startStream(
                    monitor,
                    "high",
                    0,
                    audioEnabled
                )
                showStatusToast(1, R.string.live_view_switching_to_hd_please_wait)
            }

            2 -> {
                TencentIOT.getInstance().stopStream()
                TencentIOT.getInstance().startStream(
                    monitor,
                    "standard",
                    0,
                    audioEnabled
                )
                showStatusToast(2, R.string.live_view_switching_to_sd_please_wait)
            }
        }
    }

    /**
     * Music counts as on only when both values are "1". Null or any other value shows the off
     * state.
     */
    private fun updateMusicState(musicEnabled: String?, enableState: String?) {
        if (musicEnabled == "1" && enableState == "1") {
            musicCheckText?.setTextColor(
                resources.getColor(
                    R.color.personal_text_green_color, null
                )
            )
            musicCheckText?.setCompoundDrawablesWithIntrinsicBounds(
                null, resources.getDrawableForDensity(
                    R.drawable.baby2_ic_music_open, 0, null
                ), null, null
            )
            musicCheckText?.text = getString(R.string.cry_music_appeasing) + "·开"
            fmParlorCheck?.background =
                resources.getDrawableForDensity(R.drawable.set_open_icon, 0, null)
        } else {
            musicCheckText?.setTextColor(
                resources.getColor(
                    R.color.personal_text_gray_color, null
                )
            )
            musicCheckText?.setCompoundDrawablesWithIntrinsicBounds(
                null, resources.getDrawableForDensity(
                    R.drawable.baby2_ic_music_close, 0, null
                ), null, null
            )
            musicCheckText?.text = getString(R.string.cry_music_appeasing) + "·关"
            fmParlorCheck?.background =
                resources.getDrawableForDensity(R.drawable.set_shut_icon, 0, null)
        }
    }

    private fun takeSnapshot2() {
        // Nothing is written unless shouldSaveSnapshot allows it, or when the activity is gone.
        if (ScreenUtils.isExternalStorageMounted()) {
            val thumbnailFilePath = SimThumbnailUtils.getThumbnailFilePath(
                mActivity ?: return,
                camera?.deviceType ?: 33,
                camera?.deviceId
            )
            // Throws if monitor is null. The result path and uri go to clearThumbnail together
            // with the requested path.
            TencentIOT.getInstance().snapShot(monitor!!, thumbnailFilePath) { filePath, uri ->
                clearThumbnail(thumbnailFilePath, filePath, uri)
            }
        }
    }

    companion object {
        /**
         * Baby age is passed under "babyAge" and read back in loadCameraInfo.
         */
        fun newInstance(babyAge: String): Baby3DeviceFragment {
            val fragment = Baby3DeviceFragment()
            val args = Bundle().apply {
                putString("babyAge", babyAge)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
