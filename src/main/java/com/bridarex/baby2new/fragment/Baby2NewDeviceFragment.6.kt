package com.bridarex.baby2new.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope

import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.blankj.utilcode.util.f_2
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.decoding.floatWindow.FloatWindowReceiver
import com.bridarex.device.util.AspectRatioLayouter
import com.bridarex.device.widget.ControlView
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import app.dialog.DeviceController
import app.dialog.NoticeDialog

import me.DisplayModeHelper
import b9.MomentGuidePage

/**
 * Fragment for the live-view screen: it plays the TencentMonitor stream and serves as the click,
 * notice, device and surface-render listener for its own views.
 */
class Baby2NewDeviceFragment  :BaseDialogFragment(), View.OnClickListener,
    NoticeDialog.ControlListener, DeviceController.DeviceListener, TencentMonitor.OnSurfaceRenderListener{
    private var monitor: TencentMonitor? = null
    private var imageMic: ImageView? = null
    private var voiceButton: ImageView? = null
    private var textFullRecordTime: TextView? = null
    private var recordTime: TextView? = null
    private var bottomBar: RelativeLayout? = null
    private var btnFull_videoRecord: AppCompatImageView? = null
    private var btnFullVoice: AppCompatImageView? = null
    private var ivFull_fix: AppCompatImageView? = null
    private var isFullscreen = false
    private var rootView: View? = null
    private var btn_full_snapshot: AppCompatImageView? = null
    private var headerLayout: RelativeLayout? = null
    private var baby_age: String? = ""
    private var controlLayout: LinearLayout? = null
    private var sleepCard: CardView? = null
    private var cardBottom: CardView? = null
    private var babyGuardCard: CardView? = null
    private var temperature: TextView? = null
    private var humidity: TextView? = null
    private var itemMode: CardView? = null
    private var fullControlLayout: ConstraintLayout? = null
    private var fullTopLayout: RelativeLayout? = null
    private var controlView: ControlView? = null
    private var qualityChangeBt: ButtonM? = null
    private var videoScale: ButtonM? = null
    var deviceId: String? = null
    var controlLayout3: ConstraintLayout? = null
    private var sleepViewState = false
    var bannerCard: CardView? = null
    var handler: Handler? = null
    var deviceStateIcon: AppCompatImageView? = null
    var layoutPortraitControl: RelativeLayout? = null
    var deviceStateSub: TextView? = null
    var tvReset:AppCompatTextView? = null
    var mTvFence:AppCompatTextView? = null
    private var tvShare: TextView? = null
    private var fullscreenContainer: AppCompatImageView? = null
    private var backButton: ImageView? = null
    private var camera: IOTCamera? = null
    private var cardHumidity: CardView? = null
    private var cardMomentGuide: CardView? = null
    private var fmParlorLayout: LinearLayout? = null
    private var dialogSleepGuide: BasePopupView? = null
    private var buttonNext: ButtonM? = null
    private var btnFullBack: AppCompatImageView? = null
    private var playbackSetting: TextView? = null
    private var musicCheck: TextView? = null
    private var captureImage: ImageView? = null
    private var retryTimes = 0
    private var videoScaleNames: Array<String>? = null
    private var fullScreenButton: AppCompatImageView? = null
    private var floatWindowButton: AppCompatImageView? = null
    private var btnFullScreenBack: AppCompatImageView? = null
    private var imageVideo: ImageView? = null
    private var fullscreenImage: ImageView? = null
    private var bottomView: AppCompatImageView? = null
    private val clickListener: f_2.c_2

    /**
     * Every view field must already be found, because each `!!` throws NullPointerException on a
     * null view. Run this after findFullscreenViews and the portrait lookups.
     */
    private fun bindClickListeners() {
        floatWindowButton!!.visibility = View.VISIBLE
        btnFullScreenBack!!.visibility = View.VISIBLE
        fullScreenButton!!.setOnClickListener(this)
        floatWindowButton!!.setOnClickListener(this)
        btnFullScreenBack!!.setOnClickListener(this)
        buttonNext!!.setOnClickListener(this)
        imageVideo!!.setOnClickListener(this)
        imageMic!!.setOnClickListener(this)
        voiceButton!!.setOnClickListener(this)
        monitor!!.setOnSurfaceRenderListener(this)
        fullscreenImage!!.setOnClickListener(this)
        musicCheck!!.setOnClickListener(this)
        captureImage!!.setOnClickListener(this)
        backButton!!.setOnClickListener(this)
        deviceStateIcon!!.setOnClickListener(this)
        bannerCard!!.setOnClickListener(this)
        bottomView!!.setOnClickListener(this)
        deviceStateSub!!.setOnClickListener(this)
        // Controls start unclickable. This call does not enable them again.
        setControlsClickable(false)
        btnFullBack!!.setOnClickListener(this)
        btnFull_videoRecord!!.setOnClickListener(this)
        ivFull_fix!!.setOnClickListener(this)
        btnFullVoice!!.setOnClickListener(this)
        qualityChangeBt!!.setOnClickListener(this)
        videoScale!!.setOnClickListener(this)
        btn_full_snapshot!!.setOnClickListener(this)
        sleepCard!!.setOnClickListener(this)
        cardHumidity!!.setOnClickListener(this)
        fullTopLayout!!.setOnClickListener(this)
        fullControlLayout!!.setOnClickListener(this)
        controlLayout!!.isFocusable = false
        tvReset!!.setOnClickListener(this)
        mTvFence!!.setOnClickListener(this)
        playbackSetting!!.setOnClickListener(this)
        babyGuardCard!!.setOnClickListener(this)
        itemMode!!.setOnClickListener(this)
        fmParlorLayout!!.setOnClickListener(this)
        cardBottom!!.setOnClickListener(this)
        // A View keeps one click listener, so this replaces the fragment listener set on
        // bannerCard above. bannerCard clicks go to clickListener.
        bannerCard!!.setOnClickListener(clickListener)
        headerLayout!!.setOnClickListener(clickListener)
        setupDragCallback()
        bindControlListeners()
        // Tapping the video surface shows or hides the controls instead of going through onClick.
        monitor!!.setOnClickListener { toggleControlVisibility() }
        tvShare!!.setOnClickListener {
            X5WebLauncher.launch(activity)
        }
    }

    private fun observeWatchTime() {
        // The callback receives true when the device has expired. activity is null-safe, so a
        // detached fragment does nothing.
        WatchTimeUtils.checkWatchTime(deviceId) {
            // 设备已到期时关闭页面
            if (it) {
                activity?.finish()
            }
        }
    }

    /**
     * Record buttons are disabled while recording, so a second recording cannot start. The time
     * text and its bar are set only for the current mode, fullscreen or portrait.
     */
    private fun setRecordingState(recording: Boolean, str: String) {
        imageVideo!!.isEnabled = !recording
        btnFull_videoRecord!!.isEnabled = !recording
        if (isFullscreen) {
            textFullRecordTime!!.text = str
            bottomBar!!.visibility = if (recording) View.VISIBLE else View.GONE
        } else {
            recordTime!!.text = str
            layoutPortraitControl!!.visibility = if (recording) View.VISIBLE else View.GONE
        }
        if (isFullscreen) {
            btnFull_videoRecord!!.setImageResource(
                if (recording) R.drawable.live_view_iv_record_disable else R.drawable.live_view_iv_record_enable
            )
        } else {
            imageVideo!!.setImageResource(
                if (recording) R.drawable.simcam_window_video_press else R.drawable.simcam_window_video_nonpress
            )
        }

    }

    /**
     * Context.RECEIVER_EXPORTED exists only from API 33 (TIRAMISU). Older versions use the
     * two-argument overload, which has no export flag.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun registerFloatReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.bridarex.cn.aiothd.action.FLOATWINDOW")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Nothing is registered when the fragment has no activity. Every registration uses the
            // same FloatWindowReceiver instance.
            activity
                ?.registerReceiver(FloatWindowReceiver.getInstance(), intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            activity
                ?.registerReceiver(FloatWindowReceiver.getInstance(), intentFilter)
        }
    }

    private fun showErrorToast(level: Int, messageId: Int) {
        // The level is saved even when there is no activity to show the toast.
        saveQualityLevel(level)
        val activity = mActivity
        if (activity != null) {
            ToastUtil.showTop(activity, activity.resources.getString(messageId))
        }
    }

    /**
     * With a null rootView every field stays null, and bindClickListeners then throws.
     */
    private fun findFullscreenViews() {
        btnFullScreenBack = rootView?.findViewById(R.id.full_float_window)
        fullControlLayout = rootView?.findViewById(R.id.ll_fullscreen_bottom)
        fullTopLayout = rootView?.findViewById(R.id.rl_fullscreen_title)
        btn_full_snapshot = rootView?.findViewById(R.id.btn_full_snapshot)
        btnFull_videoRecord = rootView?.findViewById(R.id.btn_full_videoRecord)
        btnFullVoice = rootView?.findViewById(R.id.btn_full_speak)
        ivFull_fix = rootView?.findViewById(R.id.btn_local_voice)
        qualityChangeBt = rootView?.findViewById(R.id.qualitychange_bt)
        videoScale = rootView?.findViewById(R.id.videoScale)
        textFullRecordTime = rootView?.findViewById(R.id.fullRecord_time)
        bottomBar = rootView?.findViewById(R.id.fullRecord_layout)
        btnFullBack = rootView?.findViewById(R.id.fullback_video)
        controlView = rootView?.findViewById(R.id.landscapeControl)
        temperature = rootView?.findViewById(R.id.fullTemperature)
        humidity = rootView?.findViewById(R.id.fullHumidity)
        videoScale?.visibility = View.VISIBLE
    }

    private fun applyVideoScale(index: Int) {
        val mmkv = MMKV.defaultMMKV()
        // The chosen scale index is stored under "VideoScale" in the default MMKV instance, so it
        // outlasts this fragment.
        mmkv.encode("VideoScale", index)
        // index must be a valid position in videoScaleNames, or ArrayIndexOutOfBoundsException is
        // thrown. videoScaleNames must be set first.
        videoScale!!.text = videoScaleNames!![index]
        fullscreenContainer?.let {
            AspectRatioLayouter.adjustLayout(mActivity, it, R.id.monitor_top, index)
        }
        monitor?.let {
            AspectRatioLayouter.adjustLayout(mActivity, it, R.id.monitor_top, index)
        }
        fullControlLayout?.let { view ->
            (view.layoutParams as ConstraintLayout.LayoutParams).let {
                // Index 1 gives a 10dp margin. Any other index gives 48dp, so 0 and 2 both give
                // 48dp.
                it.marginEnd = ScreenUtils.dpToPx(mActivity, if (index == 1) 10F else 48F)
                // The params are assigned back so the margin change takes effect in layout.
                view.layoutParams = it
            }
        }
        controlView?.let { view ->
            (view.layoutParams as ConstraintLayout.LayoutParams).let {
                it.marginStart = ScreenUtils.dpToPx(mActivity, if (index == 1) 10F else 48F)
                view.layoutParams = it
            }
        }
    }

    private fun showGuide() {
        if (J0()) return
        // The pages are built before the activity check, but they are only used once an activity
        // that is not finishing exists.
        val series = GuidePage.newInstance().addHighLight(
            sleepCard,
            HighLight.Shape.ROUND_RECTANGLE, 35, 0,
            t4.a_2(R.layout.baby2new_view_guide_sleep, Gravity.TOP)
        )
        val series1 = GuidePage.newInstance().addHighLight(
            cardMomentGuide,
            HighLight.Shape.ROUND_RECTANGLE, 35, 0,
            MomentGuidePage(R.layout.baby2new_view_guide_moment, Gravity.TOP)
        )
        val activity = activity
        if (activity == null || activity.isFinishing)
            return
        val controller = p4.a_2.a(activity)
        controller.d("Baby2NewDeviceGuide")
        controller.b(false)
        // When DisplayModeHelper is enabled, the sleep page is never added. Only the moment page
        // is passed.
        if (!DisplayModeHelper.isEnabled()) {
            // 仅在 babyMode 为 0 或 3 时添加睡眠引导
            if (null != camera && camera!!.babyMode == 0) {
                controller.a(series)
            } else if (null != camera && camera!!.babyMode == 3){
                controller.a(series)
            }
        }
        // When both pages are added, the sleep page goes before the moment page.
        controller.a(series1)
        controller.f()

    }

    private fun setSleepView(state: Boolean) {
        sleepViewState = state
        // Entering the sleep view resets mp3_state to 0 before the stream restarts.
        if (state) {
            Baby2NewApp.getBaby2NewData()?.mp3_state = 0
            lifecycleScope.launch(Dispatchers.Main) {
                // 使用主线程进行页面修改操作
                restartStream()
            }
        } else {
            // Message 661 is sent only when controlLayout3 is visible. Otherwise leaving the sleep
            // view sends nothing.
            if (controlLayout3?.visibility == View.VISIBLE) {
                handler?.sendEmptyMessage(661)
            }
        }
    }

    companion object {
        /**
         * babyAge goes through arguments so the framework restores it when the fragment is
         * recreated. A null babyAge is stored as null.
         */
        fun newInstance(babyAge: String?): Baby2NewDeviceFragment {
            val fragment = Baby2NewDeviceFragment()
            val args = Bundle()
            args.putString("babyAge", babyAge)
            fragment.arguments = args
            return fragment
        }
    }
}
