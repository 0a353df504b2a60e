package com.bridarex.baby2plus.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.activity.Baby2PlusSettingSleepActivity
import com.bridarex.baby2plus.widget.Baby2PlusHeartChart
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.view.ButtonM
import com.bridarex.baselib.view.MarqueeTextView
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.tencent.BabyTencentAISettingDialog
import com.bridarex.device.util.BackgroundImageHelper
import com.bridarex.device.widget.ControlMenuView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import ui.miniplayer.AlbumRepository
import ui.miniplayer.VipBadgeHelper
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import w9.ConfirmDialogListener

/**
 * Device screen fragment. It also receives app-update and firmware-update results and surface
 * render events from the TencentMonitor.
 */
class Baby2PlusDeviceFragment() : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.UpdateListener, FirmwareUpdateDialog.UpdateResultCallback,
    TencentMonitor.OnSurfaceRenderListener {
    private var marqueeTitle: MarqueeTextView? = null
    private var deviceTitleView: TextView? = null
    private var tvNetwork: TextView? = null
    private var offlineTextView: TextView? = null
    private var hintView: TextView? = null
    private var flFmButton: RelativeLayout? = null
    private var fmTipsText: TextView? = null
    private var musicCheckText: TextView? = null
    private var permissionLevel = 0
    private var modeText: TextView? = null
    private var modeIcon: AppCompatImageView? = null
    private var fmParlorCheck: AppCompatImageView? = null
    private var sleepCard: CardView? = null
    private var cardBottom: CardView? = null 
    private var errorCode = 4
    private var reviewView: TextView? = null
    private var cardPicture: CardView? = null
    private var breatheStatusText: TextView? = null
    private var cardPlayer: CardView? = null
    private var controlContainer: View? = null
    private var rlBottomBar: RelativeLayout? = null
    private var recordLayout: RelativeLayout? = null
    private var babyAge2: String? = null
    private var isLandscape = false
    private var bottomLayout: RelativeLayout? = null
    private var controlLayout: LinearLayout? = null
    private var animationView: ConstraintLayout? = null
    private var bottomBar: LinearLayout? = null
    private var monitor: TencentMonitor? = null
    private var progressView: CricleProgressBarTextView? = null
    private var tipsText: TextView? = null
    private var breathStateTips: TextView? = null
    private var previewLayout: TextView? = null
    private var humidityText: TextView? = null
    private var isAutoRefresh: Boolean = true
    private var breathStateCover: ImageView? = null
    private var drawerLayout: VerticalDrawerControlLayout? = null
    private var breathCover: ImageView? = null
    private var controlMenuView: ControlMenuView? = null
    private var heartChart: Baby2PlusHeartChart? = null
    private val controlLayoutHelper = BackgroundImageHelper()
    /**
     * Kept as fields so the same lambda objects are handed to controlLayoutHelper.
     */
    private val onCloseAction = { hideToast() }
    private val onDismissAction = { showDots(false) }
    private var animationImage: ImageView? = null
    private var fullScreen: ImageView? = null
    private var floatWindow: ImageView? = null
    private var closeIcon2: ImageView? = null
    private var btVideoRecord: ImageView? = null
    private var btSpeak: ImageView? = null
    private var btVoice: ImageView? = null
    private var btPicture: ImageView? = null
    private var btnStop: ButtonM? = null
    private var ivNext: ImageView? = null
    private var fullScreenButton: ImageView? = null
    private var hideIcon: ImageView? = null
    private var camera: IOTCamera? = null
    private var ivBack: ImageView? = null
    private var popupView: BasePopupView? = null
    private var awakeLayout: ConstraintLayout? = null
    private var ivHome: ImageView? = null
    private var clBabyState: ConstraintLayout? = null
    private var backButton: ImageView? = null
    private var infoView: TextView? = null
    private var aiDialogShown: Boolean = false
    private var timerText: TextView? = null
    var deviceId = ""
    private var deviceNameText: TextView? = null
    private var fmParlorLayout: LinearLayout? = null
    private var babyModeCard: CardView? = null
    private var cardLeft: CardView? = null
    private var connectHintView: TextView? = null
    private var breathCard: CardView? = null
    private var btnMenuReset: AppCompatTextView? = null
    private var btnMenuFence: AppCompatTextView? = null
    private var rootView: View? = null
    private var portraitTopLayout: RelativeLayout? = null
    private var micLayout: RelativeLayout? = null
    private var btnRecord: ButtonM? = null
    private var deviceStatusIcon: ImageView? = null
    private var scrollView: ScrollView? = null
    private var liveControls: TextView? = null
    private var wifiSizeText: TextView? = null
    private var usingTutorialText: TextView? = null
    private var babyAge3: String? = null


    companion object {


        /**
         * The age goes into the arguments bundle under "babyAge", which the framework restores
         * when the fragment is recreated. Null is stored as it is.
         */
        @JvmStatic
        fun newInstance(babyAge: String?): Baby2PlusDeviceFragment {
            val baby2PlusDeviceFragment = Baby2PlusDeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            baby2PlusDeviceFragment.arguments = bundle
            return baby2PlusDeviceFragment
        }
    }


    /**
     * This must run after rootView is set. Every lookup is null-safe, so with no rootView all
     * fields stay null. Each field holds the view for the given layout ID whatever its own name,
     * e.g. ivHome holds update_firmware_tips and backButton holds iv_sleep.
     */
    private fun bindViews() {
        portraitTopLayout = rootView?.findViewById(R.id.portraitTopLayout)
        micLayout = rootView?.findViewById(R.id.rl_portrait_title)
        bottomLayout = rootView?.findViewById(R.id.bottomLayout)
        cardPlayer = rootView?.findViewById(R.id.rl_picture)
        cardPicture = rootView?.findViewById(R.id.card_picture)
        rlBottomBar = rootView?.findViewById(R.id.rl_setting)
        deviceNameText = rootView?.findViewById(R.id.tv_title)
        ivHome = rootView?.findViewById(R.id.update_firmware_tips)
        ivBack = rootView?.findViewById(R.id.iv_back)
        animationImage = rootView?.findViewById(R.id.iv_cover)
        monitor = rootView?.findViewById(R.id.tv_monitor)
        fullScreen = rootView?.findViewById(R.id.full_screen)
        floatWindow = rootView?.findViewById(R.id.float_window)
        btVideoRecord = rootView?.findViewById(R.id.bt_videoRecord)
        timerText = rootView?.findViewById(R.id.tv_record_time)
        btSpeak = rootView?.findViewById(R.id.bt_speak)
        btVoice = rootView?.findViewById(R.id.bt_voice)
        recordLayout = rootView?.findViewById(R.id.rlayout_reconding)
        btnRecord = rootView?.findViewById(R.id.quality_change)
        btPicture = rootView?.findViewById(R.id.bt_picture)
        awakeLayout = rootView?.findViewById(R.id.monitor_top)
        ivNext = rootView?.findViewById(R.id.iv_no_picture)
        animationView = rootView?.findViewById(R.id.noPictureLayout)
        fullScreenButton = rootView?.findViewById(R.id.iv_light)
        hideIcon = rootView?.findViewById(R.id.iv_monitor_background)
        clBabyState = rootView?.findViewById(R.id.cl_baby_state)
        deviceStatusIcon = rootView?.findViewById(R.id.iv_device_state)
        offlineTextView = rootView?.findViewById(R.id.tv_device_state)
        hintView = rootView?.findViewById(R.id.tv_device_state01)
        backButton = rootView?.findViewById(R.id.iv_sleep)
        sleepCard = rootView?.findViewById(R.id.card_sleep)
        breathCard = rootView?.findViewById(R.id.card_breathe_monitoring)
        cardBottom = rootView?.findViewById(R.id.card_fm)
        closeIcon2 = rootView?.findViewById(R.id.iv_sdcard)
        infoView = rootView?.findViewById(R.id.tv_setting)
        controlContainer = rootView?.findViewById(R.id.view_space)
        controlLayout = rootView?.findViewById(R.id.monitor_control)
        scrollView = rootView?.findViewById(R.id.scrollView)
        bottomBar = rootView?.findViewById(R.id.proLoadingLayout)
        progressView = rootView?.findViewById(R.id.proLoadingView)
        drawerLayout = rootView?.findViewById(R.id.vertical_drawer_control_layout)
        controlMenuView = rootView?.findViewById(R.id.controlMenuView)
        btnMenuReset = rootView?.findViewById(R.id.btn_menu_reset)
        btnMenuFence = rootView?.findViewById(R.id.btn_menu_fence)
        deviceTitleView = rootView?.findViewById(R.id.tv_title_full)
        reviewView = rootView?.findViewById(R.id.tv_playback_setting)
        fmTipsText = rootView?.findViewById(R.id.tv_cur_music)
        musicCheckText = rootView?.findViewById(R.id.musicCheck)
        modeText = rootView?.findViewById(R.id.modeTitleTv)
        marqueeTitle = rootView?.findViewById(R.id.modeDetailTv)
        modeIcon = rootView?.findViewById(R.id.modeIcon)
        cardLeft = rootView?.findViewById(R.id.card_mode)
        liveControls = rootView?.findViewById(R.id.tv_wifi_offline_size)
        wifiSizeText = rootView?.findViewById(R.id.tv_wifi_size)
        previewLayout = rootView?.findViewById(R.id.unFullTemperature)
        humidityText = rootView?.findViewById(R.id.unFullHumidity)
        breathStateTips = rootView?.findViewById(R.id.breath_state_tips)
        breathStateCover = rootView?.findViewById(R.id.breath_state_cover)
        breathCover = rootView?.findViewById(R.id.breath_cover)
        tipsText = rootView?.findViewById(R.id.tv_heart)
        heartChart = rootView?.findViewById(R.id.heart_chart)
        breatheStatusText = rootView?.findViewById(R.id.tv_breath_state)
        usingTutorialText = rootView?.findViewById(R.id.usingTutorial)
        connectHintView = rootView?.findViewById(R.id.deviceConnectState)
        tvNetwork = rootView?.findViewById(R.id.checkReasonView)
        flFmButton = rootView?.findViewById(R.id.fl_fm_button)
        babyModeCard = rootView?.findViewById(R.id.cardFmParlor)
        fmParlorLayout = rootView?.findViewById(R.id.fmParlorLayout)
        fmParlorCheck = rootView?.findViewById(R.id.fmParlorCheck)

        // The helper is bound to the drawer and the FM button. The two actions are vals, so each
        // bind gets the same instances: close hides the toast and dismiss hides the dots.
        controlLayoutHelper.bind(
            activity,
            drawerLayout,
            flFmButton,
            onCloseAction,
            onDismissAction
        )
        // This runs last because it finds the VIP badges through rootView. It reads camera as it
        // is at this point.
        updateVipStatus()
    }


    /**
     * 解析信号字符串并更新wifi信号显示
     */
    private fun setMessageStop(message: String) {
        // Only the part after the first underscore is shown. For example, "wifi_75%" becomes "75%"
        // and "a_b_c" becomes "b". A string with no underscore is used as it is.
        val showText: String = if (message.contains("_")) message.split("_")[1] else message
        // This requires bindViews to have run, or the !! throws. INVISIBLE rather than GONE keeps
        // the view's space in the landscape layout.
        wifiSizeText!!.visibility = if (isLandscape) View.INVISIBLE else View.VISIBLE
        // An empty value, such as the one from "wifi_", leaves the progress and wifi state
        // unchanged.
        if (showText.length > 0) {
            // "75%" becomes "75", which then drives both the progress timer and the wifi state.
            // Anything that is still not an integer, such as "75.5" or "N/A", makes toInt throw
            // NumberFormatException.
            val waterNum: String = showText.replace("%", "")
            startProgressTimer(waterNum.toInt())
            setWifiState(waterNum.toInt())
        }
    }

    /**
     * 显示4k规则弹窗
     */
    private fun showFourKDialog() {
        // The local val shadows the field. With no context, no dialog is shown.
        val mContext: Context = this.mContext ?: return
        val explain = resources.getString(R.string.baby_4k_content)
        val content = resources.getString(R.string.baby_2k_not_reminder)
        val hit = resources.getString(R.string.confirm)
        val ctc = resources.getColor(R.color.app_color, null)
        CommonDialog.getOrCreate(mContext)
            .apply {
                setContent(explain, mContext.resources.getColor(R.color.black, null), Gravity.START)
                setNegativeText(content, mContext.resources.getColor(R.color.basis_gray, null))
                setPositiveText(hit, ctc)
                // In landscape the dialog is half the screen width, so a 2340 px wide screen gives
                // a 1170 px dialog.
                if (isLandscape) {
                    setWidth(
                        (ScreenUtils.getScreenWidth(mContext)
                                * 0.5).toInt()
                    )
                    setLandscape(true)
                }
                setGravity(Gravity.CENTER)
            }
            .setOnClickListener(object : ConfirmDialogListener() {
                // Both buttons dismiss the dialog and restart the stream with the same "super/4k"
                // request and the current sound state. Only this one also calls autoShowControls.
                override fun onNegativeClick(dialog: Dialog) {
                    dialog.dismiss()
                    autoShowControls()
                    // The running stream is stopped before the new one is started on the same
                    // monitor view.
                    TencentIOT.getInstance().stopStream()
                    TencentIOT.getInstance()
                        .startStream(monitor, "super/4k", 0, isSoundOn)
                    showHint(0, R.string.live_view_switching_to_fhd_please_wait)
                }

                override fun onPositiveClick(dialog: Dialog) {
                    dialog.dismiss()
                    TencentIOT.getInstance().stopStream()
                    TencentIOT.getInstance()
                        .startStream(monitor, "super/4k", 0, isSoundOn)
                    showHint(0, R.string.live_view_switching_to_fhd_please_wait)
                }
            })
            .showDialog()
    }

    /**
     * 显示AI设置弹窗
     */
    private fun showAiSettingDialog() {
        // The dialog opens only for permissionLevel 0 and only while aiDialogShown is false.
        if (permissionLevel == 0 && !aiDialogShown) {
            BabyTencentAISettingDialog.show(
                childFragmentManager,
                ScreenUtils.getAgeInMonths(babyAge3),
                camera?.deviceId
            ) {
                // Confirming in the AI dialog opens the sleep settings screen with no extras.
                ActivityNavigator.startActivity(activity, Baby2PlusSettingSleepActivity::class.java, null)
            }
        }
    }

    private fun updateVipStatus() {
        val badge1 = rootView?.findViewById<AppCompatImageView>(R.id.vipStatusView)
        val badge2 = rootView?.findViewById<AppCompatImageView>(R.id.vipStatusViewParlor)
        // With no camera, a device type of 0 is checked. Either way both badges get a definite
        // visibility.
        if (AlbumRepository.supportsVip(camera?.deviceType?:0)) {
            badge1?.visibility = View.VISIBLE
            badge2?.visibility = View.VISIBLE
            // This needs the fragment attached to an AppCompatActivity. A null or different host
            // makes the cast throw.
            VipBadgeHelper().showVipStatus(activity as AppCompatActivity,camera?.originalUid,arrayOf(badge1,badge2))
        } else {
            badge1?.visibility = View.GONE
            badge2?.visibility = View.GONE
        }
    }


    /**
     * A missing camera or babyState counts as 0, so only a positive state returns true.
     */
    private fun hasBabyState() : Boolean {
        val babyState = camera?.babyState?: 0
        return babyState > 0
    }
}
