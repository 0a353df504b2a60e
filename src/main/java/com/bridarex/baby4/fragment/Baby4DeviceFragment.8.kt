package com.bridarex.baby4.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import b4.GuideHelper
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.google.gson.Gson
import com.bridarex.baby4.R
import com.bridarex.baby4.data.LightData
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.AspectRatioUtils
import com.bridarex.baselib.util.SimThumbnailUtils
import com.bridarex.baselib.view.ButtonM
import com.bridarex.decoding.floatWindow.FloatWindowReceiver
import com.bridarex.device.widget.ControlView
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import f4.GuideComponent
import java.util.ArrayList
import java.util.Collections
import t8.MomentGuideComponent
import tc.AppConfig
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog

class Baby4DeviceFragment : BaseDialogFragment(), View.OnClickListener,
    AppUpdateDialog.UpdateListener, FirmwareUpdateDialog.UpdateResultCallback,
    TencentMonitor.OnSurfaceRenderListener {

    // UI 与引用
    private var rootView: View? = null
    private var controlView: ControlView? = null
    private var monitorView: TencentMonitor? = null // 视频监控控件

    private var contentLayout: ConstraintLayout? = null
    private var loadingLayout: LinearLayout? = null

    //功能卡片
    private var videoCard: CardView? = null
    private var sleepCard: CardView? = null
    private var albumCard: CardView? = null
    private var momentCard: CardView? = null

    // 横屏底部控制栏
    private var bottomControlLayout: ConstraintLayout? = null
    // 横屏顶部控制项
    private var controlLayout2: RelativeLayout? = null
    private var fullFloatWindowButton: AppCompatImageView? = null
    private var cameraIcon: AppCompatImageView? = null
    private var qualityButton: ButtonM? = null
    private var videoScaleButton: ButtonM? = null

    //竖屏
    private var backIcon: AppCompatImageView? = null
    private var fullBackButton: AppCompatImageView? = null

    private var backButton: AppCompatImageView? = null

    // 横屏录像与状态
    private var fullRecordTimeText: TextView? = null
    private var fullRecordLayout: RelativeLayout? = null
    private var fullSnapshotButton: AppCompatImageView? = null
    private var recordButton: AppCompatImageView? = null
    private var fullLightIcon: AppCompatImageView? = null
    private var fullSpeakButton: AppCompatImageView? = null
    private var localVoiceButton: AppCompatImageView? = null
    private var fullTemperature: TextView? = null
    private var fullHumidity: TextView? = null

    //按钮
    private var sleepIcon: AppCompatImageView? = null
    private var nightIcon: ImageView? = null
    private var fullscreenButton: AppCompatImageView? = null
    private var ivSpeakLegacy: ImageView? = null
    private var voiceButton: ImageView? = null
    private var lightIcon: ImageView? = null
    private var fullscreenButton2: AppCompatImageView? = null

    private var controlButton2: ImageView? = null
    private var backgroundImage: ImageView? = null
    private var modeButton: ButtonM? = null

    // 初始状态标记
    private var isRetrying = false   // 重连标记
    private var recording = false   //录屏标记
    private var controlsVisible = false

    // 设备与会话信息
    private var camera: IOTCamera? = null
    private var deviceKey: String? = null
    private var watchTimeId: String? = null
    private var isSleeping = false
    private var hasPendingUpdate = false
    private var isOnline = false
    private var surfaceRendered = false
    private var forceSoundMode = 0

    // 权限（1=允许 0=不允许）
    private var musicPermission = 0
    private var marvellousPermission = 0
    private var collectPermission = 0
    private var allowSpeakPermission = 0

    private var musicCheckText: TextView? = null
    private var elderlyMusicCheckText: TextView? = null
    private var fmParlorCheckIcon: AppCompatImageView? = null
    private var currentCmd: String? = null

    private var lightOn = false
    private var audioOn = true

    private var resolution = 4

    private var highQuality = true

    private var autoPlay = true

    /**
     * Each single call on this list is synchronized. Iterating over it still needs a lock held on
     * the list itself.
     */
    private val pendingCommands: MutableList<String> =
        Collections.synchronizedList(ArrayList<String>())
    private var handler: Handler? = null

    private var babyAge: String = ""

    private val commandCallback: TencentIOT.OnCommandCallback

    /**
     * All interactive controls are enabled or disabled together. releaseResources() disables them
     * when the session ends.
     */
    private fun setViewsClickable(isClickable: Boolean) {
        sleepIcon?.isClickable = isClickable
        nightIcon?.isClickable = isClickable
        fullscreenButton?.isClickable = isClickable
        ivSpeakLegacy?.isClickable = isClickable
        voiceButton?.isClickable = isClickable
        lightIcon?.isClickable = isClickable
        controlButton2?.isClickable = isClickable
        backButton?.isClickable = isClickable
        modeButton?.isClickable = isClickable
        backIcon?.isClickable = isClickable
        fullSnapshotButton?.isClickable = isClickable
        fullSpeakButton?.isClickable = isClickable
        recordButton?.isClickable = isClickable
        fullLightIcon?.isClickable = isClickable
        localVoiceButton?.isClickable = isClickable
        fullFloatWindowButton?.isClickable = isClickable
        qualityButton?.isClickable = isClickable
    }

    private fun stopPlayback() {
        // An active recording and an open talk session are ended before stopStream(), so neither
        // outlasts the stream. The speech stop sends an empty key when deviceKey is null.
        if (recording) toggleRecording()
        if (controlsVisible) {
            updateSpeakIcon(false)
            TencentIOT.getInstance().stopSpeech(deviceKey ?: "")
            controlsVisible = false
        }
        TencentIOT.getInstance().stopStream()
    }

    private fun loadThumbnail() {
        val context = hostActivity
        val thumbPath = SimThumbnailUtils.getThumbnailFilePath(
            context,
            camera?.deviceType ?: 30,
            camera?.getDeviceId()
        )
        // The bitmap is loaded only when the stored file passes the validity check; otherwise the
        // current image stays as it is.
        SimThumbnailUtils.checkThumbnailFile(thumbPath) { valid ->
            if (valid) {
                SimThumbnailUtils.getThumbnail(thumbPath) { bitmap ->
                    runCatching {
                        fullscreenButton2?.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    /** 隐藏缩略图与加载布局 */
    private fun hideThumbnail() {
        // Only the thumbnail is hidden after a 1000 ms delay. It stays over the video for one more
        // second, while the loading layout is hidden at once.
        fullscreenButton2?.postDelayed({
            fullscreenButton2?.visibility = View.GONE
        }, 1000)
        isRetrying = false
        // This requires loadingLayout to be bound already; it throws if that has not happened.
        loadingLayout!!.visibility = View.GONE

        stopTimerTask()
    }

    private fun releaseResources() {
        resetTimer()
        // The command callback is unregistered before teardown, so late command results do not
        // touch views that are being cleared.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        // The snapshot is taken before stopPlayback() so it captures a frame from the stream while
        // it is still live. It is skipped while the device is sleeping.
        if (!isSleeping) takeSnapshot2()
        stopPlayback()
        pendingCommands.clear()
        hideThumbnail()
        contentLayout!!.visibility = View.GONE
        setDrawerState(false)
        setViewsClickable(false)
        stopLoadingAnimation()
        // Passing null removes every pending callback and message posted to this handler.
        handler?.removeCallbacksAndMessages(null)
        hostActivity?.let { AspectRatioUtils.setAspectHeight(it, fullscreenButton2) }
        // The monitor is detached last because takeSnapshot2() above still needs monitorView; it
        // uses monitorView!! and throws if the view is missing.
        monitorView?.detach()
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun registerFloatReceiver() {
        val filter = IntentFilter().apply {
            addAction("com.bridarex.cn.aiothd.action.FLOATWINDOW")
        }
        // From Android 13 the register call takes an explicit export flag, and RECEIVER_EXPORTED
        // lets other apps' broadcasts reach the receiver. Older versions use the two-argument
        // form, which the lint suppression covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity()?.registerReceiver(
                FloatWindowReceiver.getInstance(),
                filter,
                Context.RECEIVER_EXPORTED
            )
        } else {
            getActivity()?.registerReceiver(FloatWindowReceiver.getInstance(), filter)
        }
    }

    /**
     * 更新哭声安抚音乐开关状态 UI，两项均为 "1" 时显示为开
     */
    private fun updateMusicState(collectStatus: String?, isMarvellousStatus: String?) {
        // Both values must equal the string "1". A null value or any other string shows the off
        // state.
        if (collectStatus == "1" && isMarvellousStatus == "1") {
            musicCheckText?.setTextColor(getColorCompat(R.color.personal_text_green_color))
            elderlyMusicCheckText?.setTextColor(getColorCompat(R.color.personal_text_green_color))
            musicCheckText?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                getDrawableCompat(R.drawable.baby2_ic_music_open),
                null,
                null
            )
            elderlyMusicCheckText?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                getDrawableCompat(R.drawable.baby2_ic_music_open),
                null,
                null
            )
            // The main label breaks onto a second line, while the elderly label stays on one line
            // with a middle dot.
            musicCheckText?.text = (w0(R.string.cry_music_appeasing) + "\n" + "开")
            elderlyMusicCheckText?.text = (w0(R.string.cry_music_appeasing) + "·" + "开")
            fmParlorCheckIcon?.background = getDrawableCompat(R.drawable.set_open_icon)
        } else {
            musicCheckText?.setTextColor(getColorCompat(R.color.personal_text_gray_color))
            musicCheckText?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                getDrawableCompat(R.drawable.baby2_ic_music_close),
                null,
                null
            )
            musicCheckText?.text = (w0(R.string.cry_music_appeasing) + "\n" + "关")
            elderlyMusicCheckText?.setTextColor(getColorCompat(R.color.personal_text_gray_color))
            elderlyMusicCheckText?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                getDrawableCompat(R.drawable.baby2_ic_music_close),
                null,
                null
            )
            elderlyMusicCheckText?.text = (w0(R.string.cry_music_appeasing) + "·" + "关")
            fmParlorCheckIcon?.background = getDrawableCompat(R.drawable.set_shut_icon)
        }
    }

    /** 绑定横屏控件 */
    private fun bindFullscreenViews() {
        fullFloatWindowButton = rootView?.findViewById(R.id.full_float_window)
        bottomControlLayout = rootView?.findViewById(R.id.ll_fullscreen_bottom)
        controlLayout2 = rootView?.findViewById(R.id.rl_fullscreen_title)
        fullSnapshotButton = rootView?.findViewById(R.id.btn_full_snapshot)
        recordButton = rootView?.findViewById(R.id.btn_full_videoRecord)
        fullLightIcon = rootView?.findViewById(R.id.fullLightView)
        fullSpeakButton = rootView?.findViewById(R.id.btn_full_speak)
        localVoiceButton = rootView?.findViewById(R.id.btn_local_voice)
        qualityButton = rootView?.findViewById(R.id.qualitychange_bt)
        videoScaleButton = rootView?.findViewById(R.id.videoScale)
        fullRecordTimeText = rootView?.findViewById(R.id.fullRecord_time)
        fullRecordLayout = rootView?.findViewById(R.id.fullRecord_layout)
        fullBackButton = rootView?.findViewById(R.id.fullback_video)
        controlView = rootView?.findViewById(R.id.landscapeControl)
        fullTemperature = rootView?.findViewById(R.id.fullTemperature)
        fullHumidity = rootView?.findViewById(R.id.fullHumidity)
        videoScaleButton?.visibility = View.VISIBLE
    }

    /** 设置声音开关，forceSoundMode 非 0 时始终打开声音 */
    private fun setSoundEnabled(enable: Boolean) {
        // Any non-zero forceSoundMode overrides the request, so the SDK always receives sound on
        // in that case.
        if (forceSoundMode != 0) {
            audioOn = true
        } else {
            audioOn = enable
        }
        TencentIOT.getInstance().setSound(audioOn)
        updateSoundIcon(enable)
    }

    /** 切换清晰度，录像中不允许切换 */
    private fun changeQuality(quality: Int) {
        // Quality cannot change while recording. The block and tip apply only when hostActivity is
        // non-null.
        if (recording && hostActivity != null) {
            showTip(2, R.string.live_view_record_resolution_block)
            return
        }
        // Level 0 is gated twice: first the highQuality flag, then canUseHighQuality(). Every
        // other level switches without either check.
        if (quality == 0) {
            if (!highQuality) {
                showQualityLimitTip()
            } else if (!canUseHighQuality()) {
                showQualityUpgradeDialog()
            } else {
                switchQuality(0)
            }
        } else {
            switchQuality(quality)
        }
    }

    private fun showGuide() {
        if (J0()) return
        val shape = HighLight.Shape.ROUND_RECTANGLE
        val sleepPage = GuidePage.newInstance()
            .addHighLight(sleepCard, shape, 35, 0, GuideComponent(R.layout.baby4_view_guide_sleep, Gravity.TOP))
        val momentPage = GuidePage.newInstance()
            .addHighLight(momentCard, shape, 35, 0, MomentGuideComponent(R.layout.baby4_view_guide_moment, Gravity.TOP))
        val activity = getActivity()
        if (activity != null && !activity.isFinishing) {
            val builder = GuideHelper.with(getActivity())
            builder.setLabel("Baby4DeviceGuide")
            builder.alwaysShow(false)
            // 睡眠卡片引导只在模式 0 或 3 下显示
            if (!AppConfig.isLiteMode()) {
                // When camera is null, babyMode is null, matches neither mode, and the sleep page
                // is left out.
                if (camera?.babyMode == 0 || camera?.babyMode == 3) {
                    builder.addGuidePage(sleepPage)
                }
            }
            // The moment page is always added, so the guide shows at least one page whenever it
            // reaches show().
            builder.addGuidePage(momentPage)
            builder.show()
        }
    }

    private fun applyPermission(json: String?) {
        // Any non-zero field counts as allowed (1). A null or empty JSON string resets all four
        // permissions to 0 (not allowed).
        if (!TextUtils.isEmpty(json)) {
            val bean = Gson().fromJson(json, SetPermissionBean::class.java)
            musicPermission = if (bean.music != 0) 1 else 0
            marvellousPermission = if (bean.marvellous != 0) 1 else 0
            allowSpeakPermission = if (bean.allowSpeak != 0) 1 else 0
            collectPermission = if (bean.collect != 0) 1 else 0
        } else {
            musicPermission = 0
            marvellousPermission = 0
            allowSpeakPermission = 0
            collectPermission = 0
        }
    }

    /** 截取当前画面作为设备缩略图 */
    private fun takeSnapshot2() {
        // The snapshot is written to the same path loadThumbnail() reads from. When camera is
        // null, the path uses device type 30.
        if (ScreenUtils.isExternalStorageMounted()) {
            hostActivity?.let { context ->
                val thumbPath = SimThumbnailUtils.getThumbnailFilePath(
                    context,
                    camera?.deviceType ?: 30,
                    camera?.getDeviceId()
                )
                TencentIOT.getInstance().snapShot(monitorView!!, thumbPath) { _, _ ->
                    SimThumbnailUtils.saveThumbnail(thumbPath)
                }
            }
        }
    }

    private fun updateLightState(data: LightData?) {
        // Only an enable value of exactly 1 turns the light on. Null data or any other value shows
        // it as off.
        if (data != null && 1 == data.enable) {
            lightOn = true
            lightIcon?.setImageResource(R.drawable.baby4_icon_light_on)
            fullLightIcon?.setImageResource(R.drawable.baby4_fullscreen_icon_light_on)
        } else {
            lightOn = false
            lightIcon?.setImageResource(R.drawable.baby4_icon_light_off)
            fullLightIcon?.setImageResource(R.drawable.baby4_fullscreen_icon_light_off)
        }
    }

    /** 调整视频卡片尺寸：紧凑时固定高度，否则按 16:9 */
    private fun adjustVideoCardLayout(compact: Boolean) {
        val params = videoCard!!.layoutParams as ConstraintLayout.LayoutParams
        val iconParams = cameraIcon!!.layoutParams as ConstraintLayout.LayoutParams
        if (compact) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            // A fixed height means the 16:9 ratio set by the other branch does not apply, since
            // ConstraintLayout uses a ratio only when that dimension is 0.
            params.height = ScreenUtils.dpToPx(getActivity(), 103f)
            iconParams.topMargin = ScreenUtils.dpToPx(getActivity(), 10f)
            iconParams.bottomMargin = ScreenUtils.dpToPx(getActivity(), 10f)
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            // A height of 0 plus "h,16:9" makes ConstraintLayout derive the height from the width.
            // For example, a width of 1080 px gives a height of about 607 px.
            params.height = 0
            params.dimensionRatio = "h,16:9"
            iconParams.topMargin = ScreenUtils.dpToPx(getActivity(), 25f)
            iconParams.bottomMargin = ScreenUtils.dpToPx(getActivity(), 25f)
        }
        videoCard!!.layoutParams = params
        cameraIcon!!.layoutParams = iconParams
    }

    private fun checkWatchTime() {
        WatchTimeUtils.checkWatchTime(watchTimeId) { onWatchTimeChecked(it) }
    }

    companion object {
        /**
         * The argument is stored under the key "babyAge", so any code reading it must use that
         * key.
         */
        fun newInstance(galraRa: String?): Baby4DeviceFragment {
            return Baby4DeviceFragment().apply {
                g2(Bundle().apply {
                    putString("babyAge", galraRa)
                })
            }
        }
    }
}
