package com.bridarex.baby2.fragment

import android.app.Dialog
import android.os.Bundle
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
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
import androidx.fragment.app.DialogFragment
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.w_2
import com.bridarex.baby2.R
import com.bridarex.baby2.activity.Baby2FirmwareUpdateActivity
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2.widget.Baby2HeartChart
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.CommonUtils
import com.bridarex.baselib.view.ButtonM
import com.bridarex.baselib.view.MarqueeTextView
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.tencent.BabyTencentAISettingDialog
import com.bridarex.device.util.AudioPlayer
import com.bridarex.device.widget.ControlMenuView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog.DeviceController
import app.dialog.NoticeDialog
import listener.DialogActionListener

class Baby2DeviceFragment : BaseDialogFragment(), View.OnClickListener, NoticeDialog.ControlListener,
    DeviceController.DeviceListener, TencentMonitor.OnSurfaceRenderListener {

    var monitor: TencentMonitor? = null
    var controlsLayout: LinearLayout? = null
    var scrollView: ScrollView? = null
    var bottomLeftControl: TextView? = null
    /**
     * Quality level compared in showConnectingTips; values up to 11 get the change-route link.
     */
    var currentQuality = 4
    var batteryText: TextView? = null
    var deleteIcon: ImageView? = null
    var backButton: ImageView? = null
    var titleText: TextView? = null
    var breathCoverImage: ImageView? = null
    var bottomRightControl: TextView? = null
    var statusText: TextView? = null
    var controlLayout: RelativeLayout? = null
    var breathStateText: TextView? = null
    var unitText: TextView? = null
    var coverImage: ImageView? = null
    var backIcon: ImageView? = null
    var backIcon3: ImageView? = null
    var cameraNameEchoText: TextView? = null
    var awakeLayout: ConstraintLayout? = null
    var recordTimeText: TextView? = null
    var breathIconView: View? = null
    var qualityChangeButton: ButtonM? = null
    var buttonM: ButtonM? = null
    var breathCountText: TextView? = null
    var heartChart: Baby2HeartChart? = null
    var layoutHeart: RelativeLayout? = null
    var bottomLayout2: RelativeLayout? = null
    var cardHeart: CardView? = null
    var cardExtra: CardView? = null
    var sleepCard: CardView? = null
    var noPictureImage: ImageView? = null
    var layoutBottom: ConstraintLayout? = null
    var floatWindowButton: ImageView? = null
    var speakButton: ImageView? = null
    var albumIcon2: ImageView? = null
    var pictureButton: ImageView? = null
    val fmPlayer = AudioPlayer()
    var ageText: AppCompatTextView? = null
    var qualityText: AppCompatTextView? = null
    var monitorBackgroundImage: ImageView? = null
    var sleepLayout: ConstraintLayout? = null
    var breathCardView: CardView? = null
    var batteryIcon: ImageView? = null
    var deviceStateIcon: ImageView? = null
    var deviceStateText: TextView? = null
    var deviceStateTextSecondary: TextView? = null
    var hintView2: TextView? = null
    var bottomPanel: RelativeLayout? = null
    var fmParlorCheckView: AppCompatImageView? = null
    var bottomCard: CardView? = null
    var cardBottom: CardView? = null
    var rootView: View? = null
    var drawerLayout: VerticalDrawerControlLayout? = null
    var isFullScreen = false
    var controlMenuView: ControlMenuView? = null
    var cameraCard: CardView? = null
    var bottomRow: RelativeLayout? = null
    var deviceConnectStateText: TextView? = null
    var breathText: TextView? = null
    var currentMusicText: TextView? = null
    var hintView: TextView? = null
    var aiModeText: TextView? = null
    var breathIcon: ImageView? = null
    var loadingProgressView: CricleProgressBarTextView? = null
    var camera: IOTCamera? = null
    var checkOnlineLayout: RelativeLayout? = null
    var aiModeIcon: AppCompatImageView? = null
    var babyAge2: String? = null
    var babyAge3: String? = null
    /**
     * 0 is the only value that allows the AI setting dialog and the firmware check after a dialog
     * result.
     */
    var permissionStatus = 0
    var firmwareVersion: String? = null
    var modeNames: Array<String>? = null
    var marqueeText: MarqueeTextView? = null
    var bottomBar: LinearLayout? = null
    var breathStateTipsText: TextView? = null
    var firmwareDialog: DeviceController? = null
    var modeText: TextView? = null
    var loadingLayout: LinearLayout? = null
    var autoReloadLayout: ConstraintLayout? = null
    var cameraIcon3: ImageView? = null
    var cameraIcon2: ImageView? = null
    var albumIcon: ImageView? = null

    var aiSettingShown = false

    lateinit var onLiveStart: () -> Unit
    lateinit var onLiveStop: () -> Unit

    /**
     * Picks a Wi-Fi icon for the strength level: below 30 gives state01, 30 to 59 gives state02,
     * and 60 or more gives state03. Negative values fall into the first band. It requires
     * bindViews() to have run, because bottomRightControl is dereferenced with !!.
     */
    fun updateWifiIcon(i: Int) {
        if (i < 30) {
            // Density 0 makes the platform use the current configuration's density. The three
            // nulls clear any top, end and bottom drawables.
            bottomRightControl!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(
                    R.drawable.ic_wifi_state01, 0, null
                ), null, null, null
            )
        } else if (i < 60) {
            bottomRightControl!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(
                    R.drawable.ic_wifi_state02, 0, null
                ), null, null, null
            )
        } else {
            bottomRightControl!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(
                    R.drawable.ic_wifi_state03, 0, null
                ), null, null, null
            )
        }
    }

    /**
     * Teardown is handed to the application instance rather than handled in this fragment.
     */
    override fun destroy() {
        Baby2App.instance.onDeviceDestroy()
    }

    /**
     * If rootView is null, every view field stays null, and later !! accesses such as
     * bottomRightControl or loadingLayout will throw.
     */
    fun bindViews() {
        titleText = rootView?.findViewById(R.id.tv_title)
        layoutHeart = rootView?.findViewById(R.id.portraitTopLayout)
        bottomRow = rootView?.findViewById(R.id.rl_portrait_title)
        bottomLayout2 = rootView?.findViewById(R.id.bottomLayout)
        cardHeart = rootView?.findViewById(R.id.rl_picture)
        cardExtra = rootView?.findViewById(R.id.card_picture)
        controlLayout = rootView?.findViewById(R.id.rl_setting)
        backIcon3 = rootView?.findViewById(R.id.update_firmware_tips)
        backButton = rootView?.findViewById(R.id.iv_back)
        coverImage = rootView?.findViewById(R.id.iv_cover)
        monitor = rootView?.findViewById(R.id.tv_monitor)
        backIcon = rootView?.findViewById(R.id.full_screen)
        floatWindowButton = rootView?.findViewById(R.id.float_window)
        albumIcon = rootView?.findViewById(R.id.bt_videoRecord)
        recordTimeText = rootView?.findViewById(R.id.tv_record_time)
        speakButton = rootView?.findViewById(R.id.bt_speak)
        albumIcon2 = rootView?.findViewById(R.id.bt_voice)
        bottomPanel = rootView?.findViewById(R.id.rlayout_reconding)
        qualityChangeButton = rootView?.findViewById(R.id.quality_change)
        pictureButton = rootView?.findViewById(R.id.bt_picture)
        awakeLayout = rootView?.findViewById(R.id.monitor_top)
        noPictureImage = rootView?.findViewById(R.id.iv_no_picture)
        layoutBottom = rootView?.findViewById(R.id.noPictureLayout)
        cameraIcon3 = rootView?.findViewById(R.id.iv_light)
        monitorBackgroundImage = rootView?.findViewById(R.id.iv_monitor_background)
        sleepLayout = rootView?.findViewById(R.id.cl_baby_state)
        deviceStateIcon = rootView?.findViewById(R.id.iv_device_state)
        deviceStateText = rootView?.findViewById(R.id.tv_device_state)
        deviceStateTextSecondary = rootView?.findViewById(R.id.tv_device_state01)
        batteryIcon = rootView?.findViewById(R.id.iv_sleep)
        sleepCard = rootView?.findViewById(R.id.card_sleep)
        bottomCard = rootView?.findViewById(R.id.card_breathe_monitoring)
        cardBottom = rootView?.findViewById(R.id.card_fm)
        deleteIcon = rootView?.findViewById(R.id.iv_sdcard)
        hintView2 = rootView?.findViewById(R.id.tv_setting)
        breathIconView = rootView?.findViewById(R.id.view_space)
        controlsLayout = rootView?.findViewById(R.id.monitor_control)
        scrollView = rootView?.findViewById(R.id.scrollView)
        loadingLayout = rootView?.findViewById(R.id.proLoadingLayout)
        loadingProgressView = rootView?.findViewById(R.id.proLoadingView)
        drawerLayout = rootView?.findViewById(R.id.vertical_drawer_control_layout)
        controlMenuView = rootView?.findViewById(R.id.controlMenuView)
        ageText = rootView?.findViewById(R.id.btn_menu_reset)
        qualityText = rootView?.findViewById(R.id.btn_menu_fence)
        cameraNameEchoText = rootView?.findViewById(R.id.tv_title_full)
        modeText = rootView?.findViewById(R.id.tv_playback_setting)
        currentMusicText = rootView?.findViewById(R.id.tv_cur_music)
        hintView = rootView?.findViewById(R.id.musicCheck)
        aiModeText = rootView?.findViewById(R.id.modeTitleTv)
        marqueeText = rootView?.findViewById(R.id.modeDetailTv)
        aiModeIcon = rootView?.findViewById(R.id.modeIcon)
        cameraCard = rootView?.findViewById(R.id.card_mode)
        bottomLeftControl = rootView?.findViewById(R.id.tv_wifi_offline_size)
        bottomRightControl = rootView?.findViewById(R.id.tv_wifi_size)
        batteryText = rootView?.findViewById(R.id.unFullTemperature)
        statusText = rootView?.findViewById(R.id.unFullHumidity)
        breathStateTipsText = rootView?.findViewById(R.id.breath_state_tips)
        breathIcon = rootView?.findViewById(R.id.breath_state_cover)
        breathCoverImage = rootView?.findViewById(R.id.breath_cover)
        breathCountText = rootView?.findViewById(R.id.tv_heart)
        heartChart=rootView?.findViewById(R.id.heart_chart)
        breathStateText = rootView?.findViewById<TextView>(R.id.tv_breath_state)
        unitText = rootView?.findViewById(R.id.usingTutorial)
        deviceConnectStateText = rootView?.findViewById(R.id.deviceConnectState)
        breathText = rootView?.findViewById(R.id.checkReasonView)
        checkOnlineLayout = rootView?.findViewById(R.id.fl_fm_button)
        breathCardView = rootView?.findViewById(R.id.cardFmParlor)
        bottomBar = rootView?.findViewById(R.id.fmParlorLayout)
        fmParlorCheckView = rootView?.findViewById(R.id.fmParlorCheck)
        // onLiveStart and onLiveStop are lateinit, so they must be assigned before bindViews() is
        // called, or reading them here throws UninitializedPropertyAccessException.
        fmPlayer.bind(L(), drawerLayout, checkOnlineLayout, onLiveStart, onLiveStop)
        updateVipStatus()
    }

    /**
     * Keeps only the part between the first and second underscore, then drops "%" before parsing.
     * For example, "x_75%" becomes 75, which feeds the countdown check and the third Wi-Fi icon.
     * "x_" leaves an empty string, so nothing is updated. Any other non-numeric remainder makes
     * toInt() throw NumberFormatException.
     */
    fun updateWifiSize(str: String) {
        var str = str
        if (str.contains("_")) {
            str = str.split("_")[1]
        }
        bottomRightControl!!.visibility = if (this.isFullScreen) View.INVISIBLE else View.VISIBLE
        if (!TextUtils.isEmpty(str)) {
            // After the split above, str holds no underscore, so this takes the plain branch.
            var substring = if (str.contains("_")) str.substringAfterLast("_") else str
            substring = substring.replace("%", "")
            startCountdownIfNeeded(substring.toInt())
            updateWifiIcon(substring.toInt())
        }
    }

    /**
     * The dialog is always dismissed first. Result 0 opens the firmware update screen for this
     * device. Result 1 runs the firmware check only when babyAge3 is "1", permissionStatus is 0
     * and firmwareVersion is non-empty. Any other result only dismisses.
     */
    override fun onDialogResult(dialogFragment: DialogFragment, i: Int) {
        dialogFragment.dismiss()
        if (i != 0) {
            if (i == 1) {
                if (!TextUtils.isEmpty(babyAge3) && !TextUtils.isEmpty(this.firmwareVersion)) {
                    if ("1" == babyAge3 && this.permissionStatus == 0) {
                        checkFirmwareUpdate(this.firmwareVersion!!)
                        return
                    }
                    return
                }
                return
            }
            return
        }
        val bundle = Bundle()
        bundle.putString("deviceId", this.camera?.deviceId)
        bundle.putString("BEAT", "")
        ActivityNavigator.startActivity(
            mActivity, Baby2FirmwareUpdateActivity::class.java, bundle
        )
    }

    fun showHighResDialog() {
        // Without an attached activity, no dialog is shown and the stream is left unchanged.
        val activity = mActivity ?: return
        val string = resources.getString(R.string.baby_2k_content)
        val string2 = resources.getString(R.string.baby_2k_not_reminder)
        val string3 = resources.getString(R.string.confirm)
        val color = resources.getColor(R.color.app_color, null)
        val commonDialog = CommonDialog.create(activity)
        commonDialog.setContentWithGravity(
            string, activity.resources.getColor(R.color.black, null), 8388611
        )
        commonDialog.setCancelTextAndColor(
            string2, activity.resources.getColor(R.color.basis_gray, null)
        )
        commonDialog.setConfirmTextAndColor(string3, color)
        // In full screen the dialog takes half the screen width and stays immersive, so the system
        // bars are not brought back.
        if (isFullScreen) {
            commonDialog.setDialogWidth((CommonUtils.getScreenWidth(activity) * 0.5).toInt())
            commonDialog.setImmersive(true)
        }
        commonDialog.setDialogGravity(Gravity.CENTER)
        // Confirm and cancel both switch the stream to "super/2k". Cancel carries the "don't
        // remind" text but still switches. The old stream is stopped before the new one starts.
        commonDialog.setActionListener(object : DialogActionListener {
            override fun onConfirm(dialog: Dialog) {
                dialog.dismiss()
                // Confirm also calls onRetry before restarting the stream. Cancel does not.
                onRetry(this@Baby2DeviceFragment)
                val instance = TencentIOT.instance
                instance.stopStream()
                TencentIOT.instance
                    .startStream(getMonitor(this@Baby2DeviceFragment), "super/2k", 0, isSoundEnabled(this@Baby2DeviceFragment))
                onVideoSizeChanged(this@Baby2DeviceFragment, 0, R.string.live_view_switching_to_fhd_please_wait)
            }

            override fun onCancel(dialog: Dialog) {
                dialog.dismiss()
                val instance = TencentIOT.instance
                instance.stopStream()
                TencentIOT.instance
                    .startStream(getMonitor(this@Baby2DeviceFragment), "super/2k", 0, isSoundEnabled(this@Baby2DeviceFragment))
                onVideoSizeChanged(this@Baby2DeviceFragment, 0, R.string.live_view_switching_to_fhd_please_wait)
            }
        }).show()
    }

    fun showAiSettingDialog() {
        // Shown only while permissionStatus is 0 and aiSettingShown is false. The baby's age is
        // passed in months, derived from babyAge2.
        if (permissionStatus == 0 && !aiSettingShown) {
            val dialog = BabyTencentAISettingDialog
            val fragmentManager = t2()
            val i = CommonUtils.getAgeInMonths(babyAge2)
            dialog.show(fragmentManager, i, camera?.deviceId) { openSleepSettings(this@Baby2DeviceFragment) }
        }
    }

    /**
     * When shown again, babyState -1003 shows the connecting state and 0 shows the offline state.
     * Any other value, including a missing camera or babyState, starts the preview. super is
     * called after either branch.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            release()
        } else {
            val iOTCamera: IOTCamera? = this.camera
            val valueOf = iOTCamera?.babyState
            if (valueOf == null || valueOf.toInt() != -1003) {
                if (valueOf != null && valueOf.toInt() == 0) {
                    showOfflineState()
                    return
                }
                startPreview()
            } else {
                showConnectingState()
            }
        }
        super.onHiddenChanged(hidden)
    }

    fun hasBabyState(): Boolean {
        val iOTCamera: IOTCamera? = this.camera
        // A missing camera or babyState counts as 0, so only a positive state returns true.
        return (iOTCamera?.babyState ?: 0) > 0
    }

    fun showConnectingTips() {
        // The timer is stopped before the loading state is shown, and the buttons stay disabled
        // until another state re-enables them.
        stopTimer()

        loadingLayout!!.visibility = View.VISIBLE
        autoReloadLayout!!.visibility = View.GONE
        deviceConnectStateText?.visibility = View.VISIBLE
        breathText?.visibility = View.VISIBLE
        breathText?.setOnClickListener { view: View ->
            showDevicePopup(this, view)
        }

        setButtonsClickable(false)
        // With the default quality of 4, the clickable "change route" link is shown. Above 11, the
        // full-width comma is stripped and the message is shown without a link.
        if (currentQuality <= 11) {
            SpanUtils.with(
                deviceConnectStateText
            ).a(
                resources.getString(R.string.device_connect_slow)
            ).m(resources.getColor(R.color.white, null)).a(
                resources.getString(R.string.change_route)
            ).setClickSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    onStartOver(this@Baby2DeviceFragment)
                }

                override fun updateDrawState(textPaint: TextPaint) {
                    textPaint.setColor(resources.getColor(R.color.growth_tips_color, null))
                    textPaint.isUnderlineText = true
                }
            }).f()
        } else {
            val text = resources.getString(R.string.device_connect_slow).replace("，", "")
            SpanUtils.with(deviceConnectStateText).a(text).m(resources.getColor(R.color.white, null))
                .f()
        }
    }

    fun is2KAvailable(): Boolean {
        // The flag is stored per device. With no camera, the key ends in "null", so all
        // camera-less lookups share one entry.
        return w_2.d("BABY2").a(
            "BABY2_2K_" + camera?.deviceId
        )
    }

    fun isVersionChanged(str: String?): Boolean {
        // TextUtils.equals treats two nulls as equal, so a null version with nothing stored counts
        // as unchanged.
        return !TextUtils.equals(
            str, w_2.d("BABY2").h("BABY2_VER_" + camera?.deviceId)
        )
    }

    companion object {
        /**
         * The age travels in the fragment arguments under "babyAge", so it is restored when the
         * fragment is recreated.
         */
        fun newInstance(babyAge: String?): Baby2DeviceFragment {
            val baby2DeviceFragment = Baby2DeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            baby2DeviceFragment.setArguments(bundle)
            return baby2DeviceFragment
        }
    }
}
