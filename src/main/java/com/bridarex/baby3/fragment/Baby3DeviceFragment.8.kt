package com.bridarex.baby3.fragment

import android.os.Bundle
import android.view.TextureView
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
import com.bridarex.baby3.R
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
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
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog

/**
 * Hosts the live monitor page for one device and also receives app update, firmware update and
 * surface render callbacks.
 */
class Baby3DeviceFragment : BaseDialogFragment(), View.OnClickListener,
    AppUpdateDialog.UpdateListener,
    FirmwareUpdateDialog.UpdateResultCallback,
    TencentMonitor.OnSurfaceRenderListener {

    var speakButton: ImageView? = null

    // 设备名称
    var deviceNameShadowView: TextView? = null

    // 录制时间
    var recordTimeText: TextView? = null

    var voiceButton: ImageView? = null

    var deviceStateIcon: ImageView? = null

    var deviceStateText: TextView? = null

    var hideIcon: ImageView? = null

    var deviceStateText2: TextView? = null

    var currentMusicText: TextView? = null

    var musicCheckText: TextView? = null

    var modeText: TextView? = null

    var featureText: MarqueeTextView? = null

    var modeIcon: AppCompatImageView? = null

    var cardMode: CardView? = null

    var labelText: TextView? = null

    var offlineView: TextView? = null

    var firmwareTipsIcon: ImageView? = null

    var fmButtonLayout: RelativeLayout? = null

    var fmCard: CardView? = null

    var bottomLayout: LinearLayout? = null

    var fmParlorCheck: AppCompatImageView? = null

    var recordArea: RelativeLayout? = null

    var bottomLayout2: LinearLayout? = null

    var loadingProgress: CricleProgressBarTextView? = null

    var bottomLayout3: RelativeLayout? = null

    var bottomCard: CardView? = null

    var scrollView: ScrollView? = null

    var controlContainer: LinearLayout? = null

    var bottomLayout4: RelativeLayout? = null

    var popupAnchor: RelativeLayout? = null

    var connectTipView: TextView? = null

    var bottomText: TextView? = null

    var statusText: TextView? = null

    var primaryText: TextView? = null

    var humidityText: TextView? = null

    var contentLayout2: ConstraintLayout? = null

    var fullscreenImage: ImageView? = null

    var contentView: ImageView? = null

    var momentLayout: ConstraintLayout? = null

    var controlPanel: ConstraintLayout? = null

    var babyStateLayout: ConstraintLayout? = null

    var fullScreenIcon: ImageView? = null

    var recordButton: ImageView? = null

    var cameraButton: ButtonM? = null

    var actionButton: ButtonM? = null

    var fullScreenButton: ImageView? = null

    var closeButton: ImageView? = null

    var sleepCard: CardView? = null

    var hotPhotoIcon: ImageView? = null

    var hotPhotoEnterText: TextView? = null

    var controlPanel2: View? = null

    var hotPhotoStateText: TextView? = null

    var hotPhotoLabel: TextView? = null

    var textureView: TextureView? = null

    var hotPhotoCard: CardView? = null

    var tempDistanceText: TextView? = null

    var hotPhotoLayout: RelativeLayout? = null

    var hotPhotoClosedLayout: RelativeLayout? = null

    var deviceNameText: TextView? = null

    var backButton: ImageView? = null

    var coverImage: ImageView? = null

    var qualityLabel: AppCompatTextView? = null

    var fenceButton: AppCompatTextView? = null

    var pictureButton: ImageView? = null

    var qualityButton: ButtonM? = null

    var momentCard: CardView? = null

    var mainLayout: RelativeLayout? = null

    var pictureLayoutCard: CardView? = null

    var infoText: TextView? = null

    var sdCardIcon: ImageView? = null

    var modeIcon2: ImageView? = null

    var loadingText: TextView? = null

    var rootView: View? = null

    var permissionView: View? = null

    var drawerLayout: VerticalDrawerControlLayout? = null

    var controlMenuView: ControlMenuView? = null

    var contentLayout: RelativeLayout? = null

    /**
     * Chooses between the full-screen and portrait views in setPlayState.
     */
    var isFullScreen = false

    var btnVoice: ImageView? = null

    var controlView: ControlView? = null

    var monitor: TencentMonitor? = null

    var hotMonitor: TencentMonitor? = null

    var valueNo3: TextView? = null

    val ageHelp = BackgroundImageHelper()

    var deviceName: String? = null

    var phoneName: String = ""

    /**
     * Indexed by the scale index in setQualityIndex to get the quality button label.
     */
    var titles: Array<String>? = null

    val onOpenCallback: () -> Unit

    val onCloseCallback: () -> Unit

    val surfaceListener: TextureView.SurfaceTextureListener

    val controlListener: (Int) -> Unit

    companion object {
        private const val ARG_AGE = "babyAge"

        /**
         * Stores the age under "babyAge" in the arguments rather than in a field, so the value is
         * restored when the system recreates the fragment through its no-argument constructor.
         */
        fun newInstance(babyAge: String) = Baby3DeviceFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_AGE, babyAge)
            }
        }
    }

    private fun initDrawerCallback() {
        drawerLayout!!.setOnDragCallback(object : VerticalDrawerControlLayout.OnDragCallback {
            override fun onDrag(progress: Float) {
                // Drags are ignored entirely while isFirmwareUpdateCancelled() is true, so neither
                // auto refresh nor the drawer look changes.
                if (isFirmwareUpdateCancelled()) {
                    return
                }

                // The drag can arrive after the fragment has detached; without a context the
                // resources below cannot be read.
                if (context == null) return

                // Only an exact progress of 0 counts as closed. Any partial drag already stops
                // auto refresh and switches to the open look.
                if (progress == 0f) {
                    setAutoRefresh(true)
                    ivSnapshot!!.setImageResource(R.drawable.babypro_menu_unselect)
                    drawerBar!!.background = context.resources
                        .getDrawableForDensity(R.drawable.shape_ractangle_bottom_witer_rad15, 0, null)
                } else {
                    setAutoRefresh(false)
                    ivSnapshot!!.setImageResource(R.drawable.babypro_menu_select)
                    drawerBar!!.setBackgroundColor(context.resources.getColor(R.color.white, null))
                }
            }
        })
    }

    private fun setPlayState(isPlaying: Boolean, timeText: String) {
        // While recording, the voice and record buttons are disabled in both layouts, whichever
        // one is showing.
        btnVoice!!.isEnabled = !isPlaying
        recordButton!!.isEnabled = !isPlaying
        // isFullScreen picks which set of views shows the time and the recording area. The other
        // set is left as it was, so it is not updated until this is called again in that mode.
        if (isFullScreen) {
            valueNo3!!.text = timeText
            contentLayout!!.visibility = if (isPlaying) { View.VISIBLE } else { View.GONE }
            recordButton!!.setImageResource(
                if (isPlaying) { R.drawable.live_view_iv_record_disable }
                else { R.drawable.live_view_iv_record_enable }
            )
        } else {
            recordTimeText!!.text = timeText
            recordArea!!.visibility = if (isPlaying) { View.VISIBLE } else { View.GONE }
            // In portrait the record state is shown on btnVoice's image, while full screen shows
            // it on recordButton's image.
            btnVoice!!.setImageResource(
                if (isPlaying) { R.drawable.simcam_window_video_press }
                else { R.drawable.simcam_window_video_nonpress }
            )
        }
    }

    private fun updateDeviceStateWithToast(state: Int, messageRes: Int) {
        // The state is always updated; the toast is skipped when the fragment has no context.
        updateDeviceState(state)
        context?.let {
            ToastUtil.show(it, it.resources.getString(messageRes))
        }
    }

    // 保存画面比例，并按比例调整监控画面和两侧控制栏的边距
    private fun setQualityIndex(index: Int) {
        MMKV.defaultMMKV().encode("VideoScale", index)
        // titles must be set and must hold an entry at index, or this throws after the new value
        // has been saved.
        qualityButton!!.text = titles!![index]
        // The background image and the live monitor are scaled with the same index against
        // monitor_top, so the placeholder and the video keep the same frame.
        fullscreenImage?.let {
            ViewAspectHelper.applyScale(context, it, R.id.monitor_top, index)
        }
        monitor?.let {
            ViewAspectHelper.applyScale(context, it, R.id.monitor_top, index)
        }
        controlPanel?.let {
            // Both margin blocks assume the parent is a ConstraintLayout; any other parent makes
            // the cast throw.
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.marginEnd = ScreenUtils.dpToPx(context, if (index == 1) 10f else 48f)
            // Assigning the params back makes the view request a new layout; changing the margin
            // field alone would not move the view.
            it.layoutParams = params
        }
        controlView?.let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            // controlView takes marginStart while controlPanel takes marginEnd, so the two bars
            // move inward or outward together on opposite sides.
            params.marginStart = ScreenUtils.dpToPx(context, if (index == 1) 10f else 48f)
            it.layoutParams = params
        }
    }

    private fun bindControlListeners() {
        // Portrait controls and the drawer menu share one listener, so a command behaves the same
        // from either place.
        controlView?.setOnControlListener(controlListener)
        controlMenuView?.setOnControlListener(controlListener)
    }

    private fun bindViews() {
        // Every lookup goes through rootView, so if it is null each field here is set to null.
        bottomLayout4 = rootView?.findViewById(R.id.portraitTopLayout)
        popupAnchor = rootView?.findViewById(R.id.rl_portrait_title)
        bottomLayout3 = rootView?.findViewById(R.id.bottomLayout)
        pictureLayoutCard = rootView?.findViewById(R.id.rl_picture)
        momentCard = rootView?.findViewById(R.id.card_picture)
        mainLayout = rootView?.findViewById(R.id.rl_setting)
        deviceNameText = rootView?.findViewById(R.id.tv_title)
        firmwareTipsIcon = rootView?.findViewById(R.id.update_firmware_tips)
        backButton = rootView?.findViewById(R.id.iv_back)
        coverImage = rootView?.findViewById(R.id.iv_cover)
        monitor = rootView?.findViewById(R.id.tv_monitor)
        hotMonitor = rootView?.findViewById(R.id.hotMonitor)
        fullScreenButton = rootView?.findViewById(R.id.full_screen)
        closeButton = rootView?.findViewById(R.id.float_window)
        btnVoice = rootView?.findViewById(R.id.bt_videoRecord)
        recordTimeText = rootView?.findViewById(R.id.tv_record_time)
        speakButton = rootView?.findViewById(R.id.bt_speak)
        voiceButton = rootView?.findViewById(R.id.bt_voice)
        recordArea = rootView?.findViewById(R.id.rlayout_reconding)
        cameraButton = rootView?.findViewById(R.id.quality_change)
        pictureButton = rootView?.findViewById(R.id.bt_picture)
        contentLayout2 = rootView?.findViewById(R.id.monitor_top)
        contentView = rootView?.findViewById(R.id.iv_no_picture)
        momentLayout = rootView?.findViewById(R.id.noPictureLayout)
        fullScreenIcon = rootView?.findViewById(R.id.iv_light)
        fullscreenImage = rootView?.findViewById(R.id.iv_monitor_background)
        babyStateLayout = rootView?.findViewById(R.id.cl_baby_state)
        deviceStateIcon = rootView?.findViewById(R.id.iv_device_state)
        deviceStateText = rootView?.findViewById(R.id.tv_device_state)
        deviceStateText2 = rootView?.findViewById(R.id.tv_device_state01)
        hideIcon = rootView?.findViewById(R.id.iv_sleep)
        sleepCard = rootView?.findViewById(R.id.card_sleep)
        hotPhotoCard = rootView?.findViewById(R.id.cardHotPhoto)
        fmCard = rootView?.findViewById(R.id.card_fm)
        sdCardIcon = rootView?.findViewById(R.id.iv_sdcard)
        loadingText = rootView?.findViewById(R.id.tv_setting)
        permissionView = rootView?.findViewById(R.id.view_space)
        controlContainer = rootView?.findViewById(R.id.monitor_control)
        scrollView = rootView?.findViewById(R.id.scrollView)
        bottomLayout2 = rootView?.findViewById(R.id.proLoadingLayout)
        loadingProgress = rootView?.findViewById(R.id.proLoadingView)
        drawerLayout = rootView?.findViewById(R.id.vertical_drawer_control_layout)
        controlMenuView = rootView?.findViewById(R.id.controlMenuView)
        qualityLabel = rootView?.findViewById(R.id.btn_menu_reset)
        fenceButton = rootView?.findViewById(R.id.btn_menu_fence)
        deviceNameShadowView = rootView?.findViewById(R.id.tv_title_full)
        labelText = rootView?.findViewById(R.id.tv_playback_setting)
        currentMusicText = rootView?.findViewById(R.id.tv_cur_music)
        musicCheckText = rootView?.findViewById(R.id.musicCheck)
        modeText = rootView?.findViewById(R.id.modeTitleTv)
        featureText = rootView?.findViewById(R.id.modeDetailTv)
        modeIcon = rootView?.findViewById(R.id.modeIcon)
        cardMode = rootView?.findViewById(R.id.card_mode)
        offlineView = rootView?.findViewById(R.id.tv_wifi_offline_size)
        infoText = rootView?.findViewById(R.id.tv_wifi_size)
        primaryText = rootView?.findViewById(R.id.unFullTemperature)
        humidityText = rootView?.findViewById(R.id.unFullHumidity)
        statusText = rootView?.findViewById(R.id.usingTutorial)
        connectTipView = rootView?.findViewById(R.id.deviceConnectState)
        bottomText = rootView?.findViewById(R.id.checkReasonView)
        fmButtonLayout = rootView?.findViewById(R.id.fl_fm_button)
        bottomCard = rootView?.findViewById(R.id.cardFmParlor)
        bottomLayout = rootView?.findViewById(R.id.fmParlorLayout)
        fmParlorCheck = rootView?.findViewById(R.id.fmParlorCheck)
        hotPhotoEnterText = rootView?.findViewById(R.id.tv_hot_photo_enter)
        controlPanel2 = rootView?.findViewById(R.id.view_line_hot_photo)
        hotPhotoStateText = rootView?.findViewById(R.id.tv_hot_photo_state)
        textureView = rootView?.findViewById(R.id.hot_photo_view)
        // hot_photo_view must exist in the layout; this line throws when it is missing or rootView
        // is null.
        textureView!!.surfaceTextureListener = surfaceListener
        tempDistanceText = rootView?.findViewById(R.id.tv_temp_distance)
        hotPhotoLayout = rootView?.findViewById(R.id.rl_hot_photo)
        hotPhotoClosedLayout = rootView?.findViewById(R.id.rl_hot_photo_sleeping)
        hotPhotoIcon = rootView?.findViewById(R.id.iv_hot_photo_sleeping)
        hotPhotoLabel = rootView?.findViewById(R.id.tv_hot_photo_sleeping)
        // The hot photo monitor and its texture view start hidden even though the surface listener
        // is already attached.
        hotMonitor?.visibility = View.GONE
        textureView?.visibility = View.GONE
        // Runs only after drawerLayout and fmButtonLayout are bound, because both are passed in
        // here.
        ageHelp.attach(getActivity(), drawerLayout, fmButtonLayout, onOpenCallback, onCloseCallback)
        // Called last so that every view it may touch is already bound.
        updateVipStatus()
    }

}
