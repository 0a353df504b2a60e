package com.bridarex.baby3.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import com.app.hubert.guide.model.HighLight
import com.app.hubert.guide.model.a_2
import com.blankj.utilcode.util.f_2
import com.blankj.utilcode.util.j_2
import com.google.gson.Gson
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baby3.data.Baby3Data
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.decoding.floatWindow.FloatWindowReceiver
import com.bridarex.device.util.BackgroundImageHelper
import com.bridarex.device.widget.ControlView
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import config.AppConfig
import guide.GuideHelper
import guideview.GuideComponent
import momentguide.MomentGuideComponent

/**
 * 设备主页 Fragment
 */
class Baby3DeviceFragment : BaseDialogFragment(),
    View.OnClickListener,
    AppUpdateDialog.UpdateListener,
    FirmwareUpdateDialog.UpdateResultCallback,
    TencentMonitor.OnSurfaceRenderListener {

    // region 视图属性

    // 通用
    private var camera: IOTCamera? = null
    private var handler: Handler? = null
    private var monitor: TencentMonitor? = null
    private val clickListener: f_2.c_2 = PictureViewClickListener()
    private val dataHolder = BackgroundImageHelper()
    private var settingsJson: String? = null

    // 权限
    private var shareRole = 0
    private var accountType = 0
    private var speakAuthState = 0
    private var babyVoicePermission = 0
    private var collectPermission = 0

    // Fragment & 通用视图
    private var contentView: ImageView? = null
    private var rootView: View? = null
    private var controlView: ControlView? = null
    private var mainLayout: RelativeLayout? = null

    // 主界面视图
    private var cameraButton: ButtonM? = null
    private var hideIcon: ImageView? = null
    private var pictureButton: ImageView? = null
    private var speakButton: ImageView? = null
    private var voiceButton: ImageView? = null
    private var btnVoice: ImageView? = null
    private var fullScreenButton: ImageView? = null
    private var closeButton: ImageView? = null
    private var floatWindowButton: ImageView? = null

    // 画面展示区视图
    private var pictureLayoutCard: CardView? = null
    private var hotMonitor: TencentMonitor? = null
    private var labelText: TextView? = null
    private var qualityLabel: AppCompatTextView? = null
    private var qualityButton: ButtonM? = null

    // 底部控制区视图
    private var bottomCard: CardView? = null
    private var bottomLayout: LinearLayout? = null
    private var deviceStateText2: TextView? = null
    private var deviceStateIcon: ImageView? = null
    private var textureView: TextureView? = null
    private var renderSurface: Surface? = null

    // Marquee 轮播卡片
    private var cardMode: CardView? = null
    private var momentCard: CardView? = null
    private var sleepCard: CardView? = null
    private var hotPhotoCard: CardView? = null
    private var fmCard: CardView? = null
    private var musicCheckText: TextView? = null
    private var currentMusicText: TextView? = null

    // 全屏覆盖层
    private var fmButtonLayout: RelativeLayout? = null
    private var backButton: ImageView? = null
    private var fullScreenIcon: ImageView? = null
    private var statusText: TextView? = null
    private var recordButton: ImageView? = null
    private var controlContainer: LinearLayout? = null
    private var drawerPanel: RelativeLayout? = null
    private var controlPanel: ConstraintLayout? = null
    private var recordIcon: ImageView? = null
    private var fenceButton: AppCompatTextView? = null
    private var firmwareUpdateAvailable = false
    private var babyAge3 = ""

    // 全屏控制栏
    private var fullbackButton: ImageView? = null
    private var localVoiceButton: ImageView? = null
    private var fullSpeakButton: ImageView? = null
    private var qualityText: TextView? = null
    private var hintText: TextView? = null
    private var timeText: TextView? = null
    private var qualityButton2: ButtonM? = null
    private var contentLayout: RelativeLayout? = null

    // 标记位
    private var isPlaying = false
    private var sleeping = false
    private var audioEnabled = true
    private var deviceName = ""
    private var isRecording = false
    private var recordPath = ""

    // endregion

    companion object {
        fun newInstance(babyAge: String): Baby3DeviceFragment {
            val fragment = Baby3DeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            fragment.g2(bundle)
            return fragment
        }
    }

    /**
     * Synchronized so the four commands from concurrent callers on this fragment do not
     * interleave. The online check is always sent first.
     */
    @Synchronized
    private fun queryDeviceStatus() {
        sendCommand("CHECK_ONLINE")

        val info: Baby3Data? = Baby3App.getBaby3Data()

        var model2: Any? = info?.getCurAIMode()

        // Falls back to the camera's baby mode when either the data or its AI mode is null, and to
        // 0 when there is no camera, so the page command always carries a value.
        if (info == null || model2 == null) {
            model2 = camera?.getBabyMode() ?: 0
        }

        sendCommand("AIModePage,$model2")

        sendCommand("GetAIMode")
        sendCommand("GET_MP3_PLAYINFO")

    }

    private fun setSoundEnabled(z: Boolean) {
        // When babyVoicePermission is nonzero, sound is always kept on and z is ignored for
        // playback, while the icon is still drawn from z.
        this.audioEnabled = if (this.babyVoicePermission != 0) true else z
        TencentIOT.getInstance().setSound(this.audioEnabled)
        updateVoiceIcon(z)
    }

    /**
     * Every view here is dereferenced with !!, so all of them must already be bound or this
     * throws.
     */
    private fun setupClickListeners() {
        closeButton!!.visibility = View.VISIBLE
        floatWindowButton!!.visibility = View.VISIBLE

        fullScreenButton!!.setOnClickListener(this)
        closeButton!!.setOnClickListener(this)
        floatWindowButton!!.setOnClickListener(this)
        cameraButton!!.setOnClickListener(this)
        btnVoice!!.setOnClickListener(this)
        speakButton!!.setOnClickListener(this)
        voiceButton!!.setOnClickListener(this)
        monitor!!.setOnSurfaceRenderListener(this)
        pictureButton!!.setOnClickListener(this)
        musicCheckText!!.setOnClickListener(this)
        fullScreenIcon!!.setOnClickListener(this)
        backButton!!.setOnClickListener(this)
        deviceStateIcon!!.setOnClickListener(this)
        pictureLayoutCard!!.setOnClickListener(this)
        hideIcon!!.setOnClickListener(this)
        deviceStateText2!!.setOnClickListener(this)
        // Actions start disabled while the listeners are attached.
        setActionsEnabled(false)
        fullbackButton!!.setOnClickListener(this)
        recordButton!!.setOnClickListener(this)
        localVoiceButton!!.setOnClickListener(this)
        fullSpeakButton!!.setOnClickListener(this)
        qualityButton!!.setOnClickListener(this)
        qualityButton2!!.setOnClickListener(this)
        recordIcon!!.setOnClickListener(this)
        sleepCard!!.setOnClickListener(this)
        fmCard!!.setOnClickListener(this)
        drawerPanel!!.setOnClickListener(this)
        controlPanel!!.setOnClickListener(this)
        controlContainer!!.setFocusable(false)
        qualityLabel!!.setOnClickListener(this)
        fenceButton!!.setOnClickListener(this)
        labelText!!.setOnClickListener(this)
        hotPhotoCard!!.setOnClickListener(this)
        hotMonitor!!.setOnClickListener(this)
        textureView!!.setOnClickListener(this)
        cardMode!!.setOnClickListener(this)
        bottomLayout!!.setOnClickListener(this)
        bottomCard!!.setOnClickListener(this)
        // A view keeps only one click listener, so this replaces the fragment listener set on
        // pictureLayoutCard above.
        pictureLayoutCard!!.setOnClickListener(clickListener)
        mainLayout!!.setOnClickListener(clickListener)

        initDrawerCallback()
        bindControlListeners()

        this.monitor!!.setOnClickListener { onMonitorClick() }
        this.statusText!!.setOnClickListener { X5WebLauncher.open(getActivity()) }
    }

    private fun parsePermissions(permissionsJson: String?) {
        if (!TextUtils.isEmpty(permissionsJson)) {
            // Gson throws on malformed JSON, and this method does not catch it. Any nonzero flag
            // maps to 1.
            val permissionBean = Gson().fromJson(permissionsJson, SetPermissionBean::class.java)
            this.shareRole = if (permissionBean.getMusic() != 0) 1 else 0
            this.accountType = if (permissionBean.getMarvellous() != 0) 1 else 0
            this.speakAuthState = if (permissionBean.getAllowSpeak() != 0) 1 else 0
            this.collectPermission = if (permissionBean.getCollect() != 0) 1 else 0
            return
        }

        // On empty or null input these three drop to 0, but accountType keeps its previous value.
        this.shareRole = 0
        this.speakAuthState = 0
        this.collectPermission = 0
    }

    private fun resumePlayback() {
        sendCommand("CHECK_ONLINE")
        this.fmButtonLayout?.visibility = View.VISIBLE

        if (this.babyAge3.isNotEmpty()) {
            this.currentMusicText?.text = q0().getString(R.string.device_playing) + babyAge3
            setMarqueeText(this.currentMusicText)
        }
        // The music name is stored even when babyAge3 is empty, while the text view keeps its old
        // content.
        dataHolder.setMusicName(this.babyAge3)
    }

    /**
     * isFullscreen defaults to true, so a bare call applies the 103dp height with 10dp margins.
     */
    private fun updatePlayerLayout(isFullscreen: Boolean = true) {
        val layoutParams = pictureLayoutCard!!.layoutParams as ConstraintLayout.LayoutParams
        val contentParams: ViewGroup.MarginLayoutParams = contentView!!.layoutParams as ConstraintLayout.LayoutParams

        if (isFullscreen) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            // A fixed height here means the 16:9 ratio set by the other branch has no effect,
            // because the ratio needs one dimension at 0.
            layoutParams.height = ScreenUtils.dpToPx(getActivity(), 103f)
            // 设置 contentView 的上下边距
            contentParams.topMargin = ScreenUtils.dpToPx(getActivity(), 10f)
            contentParams.bottomMargin = ScreenUtils.dpToPx(getActivity(), 10f)
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = 0 // 设置为0，让dimensionRatio生效
            // The "h," prefix makes ConstraintLayout derive the height from the width, so a
            // 360dp-wide card gets 202.5dp. It only applies while height is 0.
            layoutParams.dimensionRatio = "h,16:9" // 宽:高比例为16:9（正常视频比例）
            // 正常模式的边距
            contentParams.topMargin = ScreenUtils.dpToPx(getActivity(), 25f)
            contentParams.bottomMargin = ScreenUtils.dpToPx(getActivity(), 25f)
        }
        pictureLayoutCard!!.setLayoutParams(layoutParams)
        contentView!!.setLayoutParams(contentParams)
    }

    /**
     * Shows the sleeping toast and returns true, so callers stop the action on true. When awake it
     * returns false with no toast.
     */
    private fun isSleepingBlocked(): Boolean {
        if (!this.sleeping) return false
        hostActivity?.let { context -> ToastUtil.showTop(context, w0(R.string.baby_sleeping)) }
        return true
    }

    private fun toggleRecording() {
        if (hostActivity == null) return

        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showDefault(hostActivity, w0(R.string.tips_no_sdcard))
            return
        }

        // The recording flag and UI are set before startRecord, so a nonzero result must undo
        // both.
        if (!isRecording) {
            recordPath = FilePathUtil.createVideoFilePath(hostActivity, camera?.getDeviceId())
            j_2.j(recordPath)
            isRecording = true
            setRecordingState(true, "00:00")

            val result = TencentIOT.getInstance().startRecord(recordPath)
            if (result != 0) {
                ToastUtil.showCenter(getActivity(), w0(R.string.toast_record_error))
                j_2.l(recordPath)
                isRecording = false
                setRecordingState(false, "")
            } else {
                // Stopping removes every pending message 91, so start and stop must use the same
                // code.
                val message = Message().apply { what = 91; arg1 = 0 }
                // 重复发送直到 Handler 接收计时消息
                while (handler?.sendMessage(message) != true) {}
            }
        } else {
            // The flag is cleared before stopRecord, so the next tap takes the start path whatever
            // stopRecord returns.
            isRecording = false
            val stopResult = TencentIOT.getInstance().stopRecord()
            handler?.removeMessages(91)
            MediaFileDBUtils.notifyVideoChanged(recordPath)
            if (stopResult == 0) {
                ToastUtil.showTop(hostActivity, hostActivity!!.resources.getString(R.string.toast_record_ok))
            } else {
                j_2.l(recordPath)
                ToastUtil.showTop(hostActivity, hostActivity!!.resources.getString(R.string.toast_record_fail))
            }
            setRecordingState(false, "")
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun registerFloatReceiver() {
        val intentFilter = IntentFilter().apply { addAction("com.bridarex.cn.aiothd.action.FLOATWINDOW") }
        // The overload with an export flag exists from API 33. RECEIVER_EXPORTED lets broadcasts
        // from other apps reach the receiver. Older versions take no flag, which the lint
        // suppression covers. Nothing is registered if getActivity() returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity()?.registerReceiver(FloatWindowReceiver.getInstance(), intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            getActivity()?.registerReceiver(FloatWindowReceiver.getInstance(), intentFilter)
        }
    }

    private fun observeWatchTime() {
        WatchTimeUtils.checkPermissionJson(this.settingsJson) { isNotEmpty ->
            if (isNotEmpty) {
                // refreshAndClose runs only when the callback reports true; false does nothing.
                refreshAndClose()
            }
        }
    }

    private fun bindFullscreenViews() {
        floatWindowButton = rootView?.findViewById(R.id.full_float_window)
        controlPanel = rootView?.findViewById(R.id.ll_fullscreen_bottom)
        drawerPanel = rootView?.findViewById(R.id.rl_fullscreen_title)
        recordIcon = rootView?.findViewById(R.id.btn_full_snapshot)
        recordButton = rootView?.findViewById(R.id.btn_full_videoRecord)
        fullSpeakButton = rootView?.findViewById(R.id.btn_full_speak)
        localVoiceButton = rootView?.findViewById(R.id.btn_local_voice)
        qualityButton = rootView?.findViewById(R.id.qualitychange_bt)
        qualityButton2 = rootView?.findViewById(R.id.videoScale)
        timeText = rootView?.findViewById(R.id.fullRecord_time)
        contentLayout = rootView?.findViewById(R.id.fullRecord_layout)
        fullbackButton = rootView?.findViewById(R.id.fullback_video)
        controlView = rootView?.findViewById(R.id.landscapeControl)
        qualityText = rootView?.findViewById(R.id.fullTemperature)
        hintText = rootView?.findViewById(R.id.fullHumidity)
        qualityButton2?.setVisibility(View.VISIBLE)
    }

    /**
     * 显示新手引导
     */
    private fun showGuide() {
        if (J0()) return
        val sleepGuideComponent = GuideComponent(R.layout.baby3_view_guide_sleep, 48)
        val sleepGuide: a_2 = a_2.l()
            .b(sleepCard, HighLight.Shape.ROUND_RECTANGLE, 35, 0, sleepGuideComponent)


        val hotPhotoGuideComponent = GuideComponent(R.layout.baby3_view_guide_hot_photo, 48)
        val hotPhotoGuide: a_2 = a_2.l()
            .b(hotPhotoCard, HighLight.Shape.ROUND_RECTANGLE, 35, 0, hotPhotoGuideComponent)


        val momentGuideComponent = MomentGuideComponent(R.layout.baby3_view_guide_moment, 48)
        val momentGuide: a_2 = a_2.l()
            .b(momentCard, HighLight.Shape.ROUND_RECTANGLE, 35, 0, momentGuideComponent)

        // The guide is skipped if getActivity() is null or the activity is finishing, even though the pages
        // were already built.
        val activity = getActivity() ?: return
        if (activity.isFinishing) return
        val builder = GuideHelper.create(getActivity())
        builder.setLabel("Baby3DeviceGuide")
        builder.setAlwaysShow(false)
        // Simplified builds and modes other than 0 and 3 show only the moment page. Otherwise the
        // pages appear as sleep, hot photo, then moment.
        if (!AppConfig.isSimplified()) {
            if (camera?.getBabyMode() == 0) {
                builder.addPage(sleepGuide)
                builder.addPage(hotPhotoGuide)
            } else if (camera?.getBabyMode() == 3) {
                builder.addPage(sleepGuide)
                builder.addPage(hotPhotoGuide)
            }
        }
        builder.addPage(momentGuide)
        builder.show()
    }
}
