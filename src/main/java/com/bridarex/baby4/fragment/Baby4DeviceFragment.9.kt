package com.bridarex.baby4.fragment

import android.app.Dialog
import android.os.Bundle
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
import com.bridarex.baby4.R
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.view.ButtonM
import com.bridarex.baselib.view.MarqueeTextView
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.util.BackgroundImageHelper
import com.bridarex.device.util.ViewAspectHelper
import com.bridarex.device.widget.ControlMenuView
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import org.libpag.PAGImageView
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog

/**
 * Fragment for the device live view. It handles recording state, video scaling, the control drawer
 * and the status cards, and receives app and firmware update results and monitor render events.
 */
class Baby4DeviceFragment : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.UpdateListener,
    FirmwareUpdateDialog.UpdateResultCallback, TencentMonitor.OnSurfaceRenderListener {

    private var babyAge = ""
    val deviceController = BackgroundImageHelper()
    private var isSleeping = false
    private var isLandscape = false
    private var controlsVisible = false
    /**
     * Display labels for the video scale types, indexed by the scale type value passed to
     * applyVideoScale.
     */
    private var scaleLabels: Array<String>? = null
    var loadingDialog: Dialog? = null

    // Assigned in the constructor
    val onSuccessCallback: Function0<Unit>
    val onFailureCallback: Function0<Unit>
    /**
     * Shared by controlView and controlMenu through setupControlListeners.
     */
    val controlListener: Function1<Int, Unit>

    private fun setupDrawerCallback() {
        // Only an offset of exactly 0.0 counts as a closed drawer. Any other offset, however
        // small, is treated as open and turns auto-play off.
        drawerLayout!!.setOnDragCallback(object : VerticalDrawerControlLayout.OnDragCallback {
            override fun onDrag(slideOffset: Float) {
                // The drag is ignored in the new speak layout and after the fragment has lost its
                // context, so no resources are loaded while detached.
                if (isNewSpeakLayout(this@Baby4DeviceFragment)) return
                if (context == null) return
                if (slideOffset == 0.0f) {
                    setAutoPlay(this@Baby4DeviceFragment, true)
                    getSnapshotView(this@Baby4DeviceFragment)!!.setImageResource(R.drawable.babypro_menu_unselect)
                    getProgressLayout(this@Baby4DeviceFragment)!!.background =
                        loadDrawable(this@Baby4DeviceFragment, R.drawable.shape_ractangle_bottom_witer_rad15)
                } else {
                    setAutoPlay(this@Baby4DeviceFragment, false)
                    getSnapshotView(this@Baby4DeviceFragment)!!.setImageResource(R.drawable.babypro_menu_select)
                    getProgressLayout(this@Baby4DeviceFragment)!!
                        .setBackgroundColor(getResolvedColor(this@Baby4DeviceFragment, R.color.white))
                }
            }
        })
    }

    /**
     * CHECK_ONLINE is sent on every call, even when the name is unchanged.
     */
    private fun showPlayingStatus() {
        sendCommand("CHECK_ONLINE")
        fmButtonLayout?.visibility = View.VISIBLE
        // An empty babyAge leaves both music labels untouched. setPlayingName still receives the
        // empty value below.
        if (babyAge.isNotEmpty()) {
            batteryText?.text = q0().getString(R.string.device_playing) + babyAge
            marqueeText(batteryText)
            batteryLevelText?.text = q0().getString(R.string.device_playing) + babyAge
            marqueeText(batteryLevelText)
        }
        deviceController.setPlayingName(babyAge)
    }

    /**
     * Both record triggers are disabled for as long as recording runs, whatever the orientation.
     * The `!!` calls require these views to be bound first.
     */
    private fun updateRecordingView(isRecording: Boolean, timeText: String) {
        nightIcon!!.setEnabled(!isRecording)
        recordButton!!.setEnabled(!isRecording)
        // Landscape shows the timer in errorText and swaps the record button icon. Portrait uses
        // clockText and the nightIcon image instead.
        if (isLandscape) {
            errorText!!.text = timeText
            fullRecordLayout!!.visibility = if (isRecording) View.VISIBLE else View.GONE
            recordButton!!.setImageResource(if (isRecording) R.drawable.live_view_iv_record_disable else R.drawable.live_view_iv_record_enable)
        } else {
            clockText!!.text = timeText
            playLayout!!.visibility = if (isRecording) View.VISIBLE else View.GONE
            nightIcon!!.setImageResource(if (isRecording) R.drawable.simcam_window_video_press else R.drawable.simcam_window_video_nonpress)
        }
    }

    /**
     * One listener serves both the on-screen control view and the menu, so input from either
     * reaches the same handler. Whichever view is still null is skipped.
     */
    private fun setupControlListeners() {
        controlView?.setOnControlListener(controlListener)
        controlMenu?.setOnControlListener(controlListener)
    }

    /**
     * Every lookup goes through rootView, so if it is null all these fields stay null.
     */
    private fun findViews() {
        portraitTopLayout = rootView?.findViewById(R.id.portraitTopLayout)
        portraitTitleLayout = rootView?.findViewById(R.id.rl_portrait_title)
        bottomLayout = rootView?.findViewById(R.id.bottomLayout)
        pictureLayout = rootView?.findViewById(R.id.rl_picture)
        pictureCard = rootView?.findViewById(R.id.card_picture)
        settingLayout = rootView?.findViewById(R.id.rl_setting)
        titleText = rootView?.findViewById(R.id.tv_title)
        firmwareUpdateTips = rootView?.findViewById(R.id.update_firmware_tips)
        backButton = rootView?.findViewById(R.id.iv_back)
        coverImage = rootView?.findViewById(R.id.iv_cover)
        monitorView = rootView?.findViewById(R.id.tv_monitor)
        fullscreenButton = rootView?.findViewById(R.id.full_screen)
        floatWindowButton = rootView?.findViewById(R.id.float_window)
        nightIcon = rootView?.findViewById(R.id.bt_videoRecord)
        clockText = rootView?.findViewById(R.id.tv_record_time)
        speakButton = rootView?.findViewById(R.id.bt_speak)
        voiceButton = rootView?.findViewById(R.id.bt_voice)
        playLayout = rootView?.findViewById(R.id.rlayout_reconding)
        qualityButton = rootView?.findViewById(R.id.quality_change)
        pictureButton = rootView?.findViewById(R.id.bt_picture)
        monitorTopLayout = rootView?.findViewById(R.id.monitor_top)
        noPictureIcon = rootView?.findViewById(R.id.iv_no_picture)
        noPictureLayout = rootView?.findViewById(R.id.noPictureLayout)
        controlButton = rootView?.findViewById(R.id.bt_control)
        lightIcon = rootView?.findViewById(R.id.bt_light)
        fullscreenButton2 = rootView?.findViewById(R.id.iv_monitor_background)
        babyStateLayout = rootView?.findViewById(R.id.cl_baby_state)
        deviceStateIcon = rootView?.findViewById(R.id.iv_device_state)
        deviceStateText = rootView?.findViewById(R.id.tv_device_state)
        deviceStateSubText = rootView?.findViewById(R.id.tv_device_state01)
        sleepIcon = rootView?.findViewById(R.id.iv_sleep)
        sleepCard = rootView?.findViewById(R.id.card_sleep)
        babyGuardCard = rootView?.findViewById(R.id.card_baby_guard)
        cardFm = rootView?.findViewById(R.id.card_fm)
        cardElderlyFm = rootView?.findViewById(R.id.cardElderlyFm)
        privacyCard = rootView?.findViewById(R.id.cardPrivacy)
        privacySongLayout = rootView?.findViewById(R.id.privacySongLayout)
        privacyToggle = rootView?.findViewById(R.id.switchPrivacy)
        sdcardIcon = rootView?.findViewById(R.id.iv_sdcard)
        settingText = rootView?.findViewById(R.id.tv_setting)
        spaceView = rootView?.findViewById(R.id.view_space)
        monitorControlLayout = rootView?.findViewById(R.id.monitor_control)
        scrollView = rootView?.findViewById(R.id.scrollView)
        loadingLayout = rootView?.findViewById(R.id.proLoadingLayout)
        progressView = rootView?.findViewById(R.id.proLoadingView)
        drawerLayout = rootView?.findViewById(R.id.vertical_drawer_control_layout)
        controlMenu = rootView?.findViewById(R.id.controlMenuView)
        resetMenuButton = rootView?.findViewById(R.id.btn_menu_reset)
        fenceMenuButton = rootView?.findViewById(R.id.btn_menu_fence)
        fullTitleText = rootView?.findViewById(R.id.tv_title_full)
        playbackSettingText = rootView?.findViewById(R.id.tv_playback_setting)
        batteryText = rootView?.findViewById(R.id.tv_cur_music)
        batteryLevelText = rootView?.findViewById(R.id.tv_elderly_cur_music)
        musicCheckText = rootView?.findViewById(R.id.musicCheck)
        elderlyMusicCheckText = rootView?.findViewById(R.id.musicElderlyCheck)
        modeTitleText = rootView?.findViewById(R.id.modeTitleTv)
        modeDetailText = rootView?.findViewById(R.id.modeDetailTv)
        modeIcon = rootView?.findViewById(R.id.modeIcon)
        modeCard = rootView?.findViewById(R.id.card_mode)
        wifiOfflineSizeText = rootView?.findViewById(R.id.tv_wifi_offline_size)
        wifiSizeText = rootView?.findViewById(R.id.tv_wifi_size)
        temperatureText = rootView?.findViewById(R.id.unFullTemperature)
        humidityText = rootView?.findViewById(R.id.unFullHumidity)
        babyGuardStateText = rootView?.findViewById(R.id.baby_guard_state)
        babyGuardTitleText = rootView?.findViewById(R.id.baby_guard_title)
        babyGuardImage = rootView?.findViewById(R.id.babyGuardImage)
        babyGuardLoadIcon = rootView?.findViewById(R.id.babyGuardLoadView)
        babyGuardText = rootView?.findViewById(R.id.babyGuardText)
        babyGuardTopText = rootView?.findViewById(R.id.babyGuardTextTop)
        helpText = rootView?.findViewById(R.id.usingTutorial)
        deviceConnectStateText = rootView?.findViewById(R.id.deviceConnectState)
        checkReasonText = rootView?.findViewById(R.id.checkReasonView)
        fmButtonLayout = rootView?.findViewById(R.id.fl_fm_button)
        cardFmParlor = rootView?.findViewById(R.id.cardFmParlor)
        fmParlorLayout = rootView?.findViewById(R.id.fmParlorLayout)
        fmParlorCheckIcon = rootView?.findViewById(R.id.fmParlorCheck)
        // bind receives drawerLayout and fmButtonLayout, so it must run after both are looked up.
        // initViewState comes last because it reads the fields set here.
        deviceController.bind(getActivity(), drawerLayout, fmButtonLayout, onSuccessCallback, onFailureCallback)
        initViewState()
    }

    /**
     * Persists the scale choice under the MMKV key "VideoScale" before any view is touched.
     * scaleType must be a valid index into scaleLabels, and scaleLabels must already be set, or
     * the label lookup throws.
     */
    private fun applyVideoScale(scaleType: Int) {
        MMKV.defaultMMKV().encode("VideoScale", scaleType)
        videoScaleButton!!.text = scaleLabels!![scaleType]
        // The background image and the monitor are both sized against R.id.monitor_top with the
        // same scale type, so they keep matching proportions.
        fullscreenButton2?.let {
            ViewAspectHelper.applyAspectRatio(
                context,
                it, R.id.monitor_top,
                scaleType
            )
        }
        monitorView?.let {
            ViewAspectHelper.applyAspectRatio(
                context,
                it,
                R.id.monitor_top,
                scaleType
            )
        }
        // The bottom control bar's end margin depends on the scale type. Type 1 gives 10dp and
        // every other value gives 48dp.
        bottomControlLayout?.let {
            (it.layoutParams as ConstraintLayout.LayoutParams).marginEnd =
                ScreenUtils.dpToPx(context, if (scaleType == 1) 10.0f else 48.0f)
            // Mutating the margin alone does not relayout the view. Reassigning the same params
            // object makes setLayoutParams request a new layout so the margin takes effect.
            it.layoutParams = it.layoutParams
        }
        // This mirrors the bottom bar but on the start edge: 10dp for type 1, 48dp otherwise.
        controlView?.let {
            (it.layoutParams as ConstraintLayout.LayoutParams).marginStart =
                ScreenUtils.dpToPx(context, if (scaleType == 1) 10.0f else 48.0f)
            // Same reassignment as above, so the changed marginStart is applied.
            it.layoutParams = it.layoutParams
        }
    }

    /**
     * Returns true when the action should be blocked because the baby is sleeping. The message is
     * shown only while a context exists, but the block applies either way.
     */
    private fun handleSleepingState(): Boolean {
        if (isSleeping) {
            if (context != null) {
                showMessage(2, R.string.baby_sleeping)
            }
            return true
        }
        return false
    }

    var rootView: View? = null
    var controlView: ControlView? = null
    var controlMenu: ControlMenuView? = null
    var controlButton: ImageView? = null

    private var fmButtonLayout: RelativeLayout? = null
    private var cardFmParlor: CardView? = null
    private var fmParlorLayout: LinearLayout? = null
    private var fmParlorCheckIcon: AppCompatImageView? = null

    var portraitTopLayout: RelativeLayout? = null
    var portraitTitleLayout: RelativeLayout? = null
    var settingLayout: RelativeLayout? = null
    var pictureLayout: CardView? = null
    var pictureCard: CardView? = null
    var playLayout: RelativeLayout? = null
    var errorText: TextView? = null
    var clockText: TextView? = null
    var deviceStateIcon: AppCompatImageView? = null
    var deviceStateText: TextView? = null
    var deviceStateSubText: TextView? = null
    var babyGuardImage: PAGImageView? = null
    var babyGuardLoadIcon: AppCompatImageView? = null
    var babyGuardCard: CardView? = null
    var cardFm: CardView? = null
    var cardElderlyFm: CardView? = null
    var sleepCard: CardView? = null
    var privacyCard: CardView? = null
    var privacySongLayout: LinearLayout? = null
    var monitorControlLayout: LinearLayout? = null
    var privacyToggle: AppCompatImageView? = null
    var scrollView: ScrollView? = null
    var bottomLayout: RelativeLayout? = null
    var loadingLayout: LinearLayout? = null
    var progressView: CricleProgressBarTextView? = null
    var drawerLayout: VerticalDrawerControlLayout? = null
    var bottomControlLayout: ConstraintLayout? = null
    var monitorTopLayout: ConstraintLayout? = null
    var babyStateLayout: ConstraintLayout? = null
    var noPictureLayout: ConstraintLayout? = null
    var lightIcon: ImageView? = null
    var nightIcon: ImageView? = null
    var voiceButton: ImageView? = null
    var speakButton: ImageView? = null
    var resetMenuButton: AppCompatTextView? = null
    var fenceMenuButton: AppCompatTextView? = null
    var titleText: TextView? = null
    var fullTitleText: TextView? = null
    var settingText: TextView? = null
    var firmwareUpdateTips: ImageView? = null
    var backButton: ImageView? = null
    var sdcardIcon: ImageView? = null
    var spaceView: View? = null
    var fullscreenButton: AppCompatImageView? = null
    var fullscreenButton2: AppCompatImageView? = null
    var floatWindowButton: AppCompatImageView? = null
    var pictureButton: AppCompatImageView? = null
    var noPictureIcon: AppCompatImageView? = null
    var monitorView: TencentMonitor? = null
    var qualityButton: ButtonM? = null
    var videoScaleButton: ButtonM? = null
    var batteryText: TextView? = null
    var recordButton: AppCompatImageView? = null
    var fullLightIcon: AppCompatImageView? = null
    var batteryLevelText: TextView? = null
    var sleepIcon: AppCompatImageView? = null
    var musicCheckText: TextView? = null
    var elderlyMusicCheckText: TextView? = null
    var modeTitleText: TextView? = null
    var modeDetailText: MarqueeTextView? = null
    var modeIcon: AppCompatImageView? = null
    var modeCard: CardView? = null
    var playbackSettingText: TextView? = null
    var wifiOfflineSizeText: TextView? = null
    var wifiSizeText: TextView? = null
    var temperatureText: TextView? = null
    var humidityText: TextView? = null
    var babyGuardStateText: TextView? = null
    var babyGuardTitleText: TextView? = null
    var babyGuardText: TextView? = null
    var babyGuardTopText: TextView? = null
    var helpText: TextView? = null
    var deviceConnectStateText: TextView? = null
    var checkReasonText: TextView? = null
    var coverImage: AppCompatImageView? = null
    var fullRecordLayout: RelativeLayout? = null

    companion object {
        /**
         * babyAge may be null. It is stored in the arguments bundle under the key "babyAge".
         */
        fun newInstance(babyAge: String?): Baby4DeviceFragment {
            val fragment = Baby4DeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            fragment.arguments = bundle
            return fragment
        }

        fun setMonitoringFlag(fragment: Baby4DeviceFragment, b: Boolean) {
            fragment.controlsVisible = b
        }

        fun getResolvedColor(fragment: Baby4DeviceFragment, res: Int): Int {
            return fragment.getColorCompat(res)
        }

        fun refreshIfVisible(fragment: Baby4DeviceFragment, refresh: Boolean) {
            if (refresh) fragment.sendRefreshEvent()
        }

        fun setDeviceStatusText(fragment: Baby4DeviceFragment, text: String) {
            fragment.accessDevice(text)
        }

        fun onSettingsChanged(fragment: Baby4DeviceFragment) {
            fragment.show4kDialog()
        }

        fun setDialog(fragment: Baby4DeviceFragment, dialog: Dialog?) {
            fragment.loadingDialog = dialog
        }

        fun refreshStatus(fragment: Baby4DeviceFragment) {
            fragment.checkWatchPermission()
        }
    }

}
