package com.bridarex.baby2new.fragment

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import callback.DialogActionListener
import com.bridarex.baby2new.R
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.view.ButtonM
import com.bridarex.baselib.view.MarqueeTextView
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.util.AudioPlayer
import com.bridarex.device.widget.ControlMenuView
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog.DeviceController
import app.dialog.NoticeDialog
import org.libpag.PAGImageView

class Baby2NewDeviceFragment : BaseFragment(), View.OnClickListener, NoticeDialog.ControlListener,
    DeviceController.DeviceListener, TencentMonitor.OnSurfaceRenderListener {
    // 根布局
    private var rootView: View? = null
    private var babyPortraitTopLayout: RelativeLayout? = null
    private var rlPortraitTitle: RelativeLayout? = null
    // 底部布局
    private var baby2NewDeviceButtonUtil: RelativeLayout? = null
    private var rlPicture: CardView? = null
    private var cardPicture: CardView? = null
    private var rlSettingLayout: RelativeLayout? = null
    private var deviceName: TextView? = null
    private var updateFirmwareTips: ImageView? = null
    private var ivBack: ImageView? = null
    private var bgImage: AppCompatImageView? = null
    private var monitor: TencentMonitor? = null
    private var full_screen: AppCompatImageView? = null
    private var float_window: AppCompatImageView? = null
    private var btnStartVideo: ImageView? = null
    private var tvRecordTime: TextView? = null
    private var btnMic: ImageView? = null
    private var btnSound: ImageView? = null
    private var volumeLayout: RelativeLayout? = null
    private var btQuality: ButtonM? = null
    private var btSavePicture: ImageView? = null
    private var ivMonitorBackground: ConstraintLayout? = null
    private var noPictureImage: AppCompatImageView? = null
    private var noPictureLayout: ConstraintLayout? = null
    private var ivLight: ImageView? = null
    private var playingBg: AppCompatImageView? = null
    private var clBabyState: ConstraintLayout? = null
    private var deviceStateSubImage: AppCompatImageView? = null
    private var deviceStateSub: TextView? = null
    private var deviceStateSub01: TextView? = null
    private var ivLightSetting: AppCompatImageView? = null
    private var rlNightNurse: CardView? = null
    private var rlChildBenefit: CardView? = null
    // FM
    private var fmLayout: CardView? = null
    private var ivSdcard: ImageView? = null
    // 设置
    private var ivSetting: TextView? = null
    private var ivSpace: View? = null
    private var ivMenu: LinearLayout? = null
    private var deviceMenuScroll: ScrollView? = null
    private var proLoadingLayout: LinearLayout? = null
    private var proLoadingView: CricleProgressBarTextView? = null
    private var slMenu: VerticalDrawerControlLayout? = null
    private var sdCardMenu: ControlMenuView? = null
    private var controlView: ControlView? = null
    private var btnMenuReset: AppCompatTextView? = null
    private var btnMenuFence: AppCompatTextView? = null
    // 标题
    private var titleText: TextView? = null
    private var ivPlaybackSetting: TextView? = null
    private var tvCurMusic: TextView? = null
    private var musicCheck: TextView? = null
    private var modeTitleTv: TextView? = null
    private var modeDetailTv: MarqueeTextView? = null
    private var modeIcon: AppCompatImageView? = null
    private var cardMode: CardView? = null
    private var wifiOfflineSize: TextView? = null
    private var wifiSize: TextView? = null
    private var unFullTemperature: TextView? = null
    private var unFullHumidity: TextView? = null
    private var babyGuardState: TextView? = null
    private var babyGuardTitle: TextView? = null
    private var babyGuardImage: PAGImageView? = null
    private var babyGuardLoadView: AppCompatImageView? = null
    private var babyGuardText: TextView? = null
    private var babyGuardTextTop: TextView? = null
    private var rlUsingTutorial: TextView? = null
    private var deviceConnectState: TextView? = null
    private var checkReasonView: TextView? = null
    private var rlFmButton: RelativeLayout? = null
    private var btnFmParlor: CardView? = null
    private var btnFmParlorLayout: LinearLayout? = null
    private var fmParlorCheck: AppCompatImageView? = null

    private var isDragTipShowing = false
    // 是否全屏
    private var isFullScreen = false
    private var handler: Handler? = null
    private var savedText = ""
    private val audioQueue = AudioPlayer()
    private val controlPlayEvent: () -> Unit
    private val controlPlayFinished: () -> Unit
    private val controlListener: (Int) -> Unit

    /**
     * The drawer only restyles the controls when no playback is running. Progress exactly 0 counts
     * as closed: the controls show, the icon is unselected and the bottom corners are rounded. Any
     * other value, even partly open, hides the controls and uses a flat white background.
     */
    private fun setupDragCallback() {
        slMenu!!.onDragCallback = object : VerticalDrawerControlLayout.DragCallback {
            override fun onProgress(progress: Float) {
                if (isPlaying) return
                // The callback can fire after the fragment has detached, so it stops when there is
                // no activity.
                val act = mActivity ?: return
                if (progress == 0f) {
                    setControlVisible(true)
                    speakIcon!!.setImageResource(R.drawable.babypro_menu_unselect)
                    // Density 0 loads the drawable for the density of the current configuration.
                    controlLayout!!.background = act.resources.getDrawableForDensity(R.drawable.shape_ractangle_bottom_witer_rad15, 0, null)
                } else {
                    setControlVisible(false)
                    speakIcon!!.setImageResource(R.drawable.babypro_menu_select)

                    controlLayout!!.setBackgroundColor(act.resources.getColor(R.color.white, null))
                }
            }
        }
    }
    /**
     * Every line is a safe call, so a null view is ignored. Selection is what starts the
     * scrolling, and it only works with single-line and ellipsize set.
     */
    private fun enableMarquee(textView: TextView?) {
        textView?.ellipsize = TextUtils.TruncateAt.MARQUEE // 设置跑马灯模式
        textView?.isSingleLine = true                       // 单行显示必须开启
        textView?.isSelected = true                         // 触发跑马灯必须 selected = true
        textView?.isFocusable = true                        // 某些情况下需要可聚焦
        textView?.isFocusableInTouchMode = true             // 触摸模式下需要可聚焦
    }
    /**
     * Control view events and SD card menu events go to one shared handler. Call this after
     * bindViews, because before that both views are null and the safe calls do nothing.
     */
    private fun bindControlListeners() {
        controlView?.onControlListener = controlListener
        sdCardMenu?.onControlListener = controlListener
    }



    /**
     * Three bands: below 30 uses state01, 30 to 59 uses state02, 60 and above uses state03. A
     * negative value falls into the first band. Throws if wifiSize has not been bound yet.
     */
    private fun updateWifiIcon(wifiNum: Int) {
        when {
            wifiNum < 30 -> wifiSize!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(R.drawable.ic_wifi_state01, 0, null), null, null, null
            )
            wifiNum < 60 -> wifiSize!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(R.drawable.ic_wifi_state02, 0, null), null, null, null
            )
            else -> wifiSize!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(R.drawable.ic_wifi_state03, 0, null), null, null, null
            )
        }
    }

    /**
     * Any id missing from the layout leaves its field null. Later code that uses !! on that field
     * will then throw.
     */
    private fun bindViews() {
        babyPortraitTopLayout = rootView?.findViewById(R.id.portraitTopLayout)
        rlPortraitTitle = rootView?.findViewById(R.id.rl_portrait_title)
        baby2NewDeviceButtonUtil = rootView?.findViewById(R.id.bottomLayout)
        rlPicture = rootView?.findViewById(R.id.rl_picture)
        cardPicture = rootView?.findViewById(R.id.card_picture)
        rlSettingLayout = rootView?.findViewById(R.id.rl_setting)
        deviceName = rootView?.findViewById(R.id.tv_title)
        updateFirmwareTips = rootView?.findViewById(R.id.update_firmware_tips)
        ivBack = rootView?.findViewById(R.id.iv_back)
        bgImage = rootView?.findViewById(R.id.iv_cover)
        monitor = rootView?.findViewById(R.id.tv_monitor)
        full_screen = rootView?.findViewById(R.id.full_screen)
        float_window = rootView?.findViewById(R.id.float_window)
        btnStartVideo = rootView?.findViewById(R.id.bt_videoRecord)
        tvRecordTime = rootView?.findViewById(R.id.tv_record_time)
        btnMic = rootView?.findViewById(R.id.bt_speak)
        btnSound = rootView?.findViewById(R.id.bt_voice)
        volumeLayout = rootView?.findViewById(R.id.rlayout_reconding)
        btQuality = rootView?.findViewById(R.id.quality_change)
        btSavePicture = rootView?.findViewById(R.id.bt_picture)
        ivMonitorBackground = rootView?.findViewById(R.id.monitor_top)
        noPictureImage = rootView?.findViewById(R.id.iv_no_picture)
        noPictureLayout = rootView?.findViewById(R.id.noPictureLayout)
        ivLight = rootView?.findViewById(R.id.iv_light)
        playingBg = rootView?.findViewById(R.id.iv_monitor_background)
        clBabyState = rootView?.findViewById(R.id.cl_baby_state)
        deviceStateSubImage = rootView?.findViewById(R.id.iv_device_state)
        deviceStateSub = rootView?.findViewById(R.id.tv_device_state)
        deviceStateSub01 = rootView?.findViewById(R.id.tv_device_state01)
        ivLightSetting = rootView?.findViewById(R.id.iv_sleep)
        rlNightNurse = rootView?.findViewById(R.id.card_sleep)
        rlChildBenefit = rootView?.findViewById(R.id.card_baby_guard)
        fmLayout = rootView?.findViewById(R.id.card_fm)
        ivSdcard = rootView?.findViewById(R.id.iv_sdcard)
        ivSetting = rootView?.findViewById(R.id.tv_setting)
        ivSpace = rootView?.findViewById(R.id.view_space)
        ivMenu = rootView?.findViewById(R.id.monitor_control)
        deviceMenuScroll = rootView?.findViewById(R.id.scrollView)
        proLoadingLayout = rootView?.findViewById(R.id.proLoadingLayout)
        proLoadingView = rootView?.findViewById(R.id.proLoadingView)
        slMenu = rootView?.findViewById(R.id.vertical_drawer_control_layout)
        sdCardMenu = rootView?.findViewById(R.id.controlMenuView)
        btnMenuReset = rootView?.findViewById(R.id.btn_menu_reset)
        btnMenuFence = rootView?.findViewById(R.id.btn_menu_fence)

        titleText = rootView?.findViewById(R.id.tv_title_full)
        ivPlaybackSetting = rootView?.findViewById(R.id.tv_playback_setting)

        tvCurMusic = rootView?.findViewById(R.id.tv_cur_music)
        musicCheck = rootView?.findViewById(R.id.musicCheck)

        modeTitleTv = rootView?.findViewById(R.id.modeTitleTv)
        modeDetailTv = rootView?.findViewById(R.id.modeDetailTv)
        modeIcon = rootView?.findViewById(R.id.modeIcon)
        cardMode = rootView?.findViewById(R.id.card_mode)
        wifiOfflineSize = rootView?.findViewById(R.id.tv_wifi_offline_size)
        wifiSize = rootView?.findViewById(R.id.tv_wifi_size)
        unFullTemperature = rootView?.findViewById(R.id.unFullTemperature)
        unFullHumidity = rootView?.findViewById(R.id.unFullHumidity)

        babyGuardState = rootView?.findViewById(R.id.baby_guard_state)
        babyGuardTitle = rootView?.findViewById(R.id.baby_guard_title)

        babyGuardImage = rootView?.findViewById(R.id.babyGuardImage)
        babyGuardLoadView = rootView?.findViewById(R.id.babyGuardLoadView)
        babyGuardText = rootView?.findViewById(R.id.babyGuardText)
        babyGuardTextTop = rootView?.findViewById(R.id.babyGuardTextTop)
        rlUsingTutorial = rootView?.findViewById(R.id.usingTutorial)
        deviceConnectState = rootView?.findViewById(R.id.deviceConnectState)
        checkReasonView = rootView?.findViewById(R.id.checkReasonView)
        rlFmButton = rootView?.findViewById(R.id.fl_fm_button)

        btnFmParlor = rootView?.findViewById(R.id.cardFmParlor)
        btnFmParlorLayout = rootView?.findViewById(R.id.fmParlorLayout)
        fmParlorCheck = rootView?.findViewById(R.id.fmParlorCheck)

        // Must run after slMenu and rlFmButton are looked up, or the player would receive null
        // views.
        audioQueue.attach(getActivity(), slMenu, rlFmButton, controlPlayEvent, controlPlayFinished)


        // Called last so that every view it may touch is already bound.
        updateVipStatus()
    }

    /**
     * Takes the part after the first underscore, so "x_75%" and "75%" both end up as 75; a
     * trailing underscore leaves an empty string and nothing is updated. The number must be an
     * integer once "%" is removed, otherwise toInt throws NumberFormatException.
     */
    private fun updateWifiState(wifiState: String) {
        // 1.解析wifi信息
        var wifiState = wifiState
        if (wifiState.contains("_")) {
            val stateList = wifiState.split("_")
            wifiState = stateList[1]
        }

        // 非全屏
        if (!isFullScreen) {
            wifiSize!!.visibility = View.VISIBLE
        } else {
            wifiSize!!.visibility = View.INVISIBLE
        }

        // 2.开始更新数据
        if (wifiState.isNotEmpty()) {
            var wifiWithoutPercent: String
            if (wifiState.contains("_")) {
                wifiWithoutPercent = wifiState.substringAfter("_")
            } else {
                wifiWithoutPercent = wifiState
            }
            // Strips every "%" before parsing, e.g. "75%" gives 75, which selects the third icon.
            val wifiNum = wifiWithoutPercent.replace("%", "").toInt()
            startCountdown(wifiNum)
            updateWifiIcon(wifiNum)
        }
    }

    private fun showFhdSwitchDialog() {
        // Does nothing once the fragment is detached, because the dialog needs a live activity.
        val act = mActivity ?: return

        val content = resources.getString(R.string.baby_3k_content)
        val cancelText = resources.getString(R.string.baby_2k_not_reminder)
        val confirmText = resources.getString(R.string.confirm)
        val confirmColor = resources.getColor(R.color.app_color, null)

        val dialog = CommonDialog.getOrCreate(act).apply {
            setContentWithGravity(
                content,
                act.resources.getColor(R.color.black, null),
                Gravity.START
            )

            setCancelTextAndColor(
                cancelText,
                act.resources.getColor(R.color.basis_gray, null)
            )

            setConfirmTextAndColor(
                confirmText,
                confirmColor
            )

            // 横屏处理
            if (isFullScreen) {
                // In full screen the dialog takes half the screen width and stays immersive, so
                // the system bars do not come back over the video.
                setDialogWidth((ScreenUtils.getScreenWidth(act) * 0.5).toInt())
                setImmersive(true)
            }
            setDialogGravity(Gravity.CENTER)

            // Both buttons restart the stream on "super/3k". Only confirm also calls dismissGuide.
            setDialogListener(object : DialogActionListener {
                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    dismissGuide()

                    // The current stream is stopped before the new one starts, with the same sound
                    // setting kept.
                    TencentIOT.getInstance().apply {
                        stopStream()
                        startStream(monitor, "super/3k", 0, isSoundOn)
                    }

                    showMessage(0, R.string.live_view_switching_to_fhd_please_wait)
                }

                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()

                    TencentIOT.getInstance().apply {
                        stopStream()
                        startStream(monitor, "super/3k", 0, isSoundOn)
                    }

                    showMessage(0, R.string.live_view_switching_to_fhd_please_wait)
                }
            })
        }

        dialog.show()
    }


    companion object {

        /**
         * The age is stored under "babyAge" and may be null.
         */
        fun newInstance(age: String?): Baby2NewDeviceFragment {
            val args = Bundle()
            val fragment = Baby2NewDeviceFragment()
            args.putString("babyAge", age)
            fragment.arguments = args
            return fragment
        }

    }

}
