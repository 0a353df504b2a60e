package com.bridarex.baby2.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import audio.AudioState
import c.b_2
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.blankj.utilcode.util.f_2
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby2.R
import com.bridarex.baby2.activity.Baby2SettingSleepActivity
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.CommonUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.device.util.AspectRatioLayouter
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.popupwindow.MusicListPopup
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import app.dialog.DeviceController
import app.dialog.NoticeDialog
import guide.MomentGuideAnchor
import me.DisplayModeHelper
import vip.DeviceTypeChecker
import vip.VipStatusLoader

class Baby2DeviceFragment : BaseDialogFragment(),
    View.OnClickListener,
    NoticeDialog.ControlListener,
    DeviceController.DeviceListener,
    TencentMonitor.OnSurfaceRenderListener {
    private var monitor: TencentMonitor? = null
    private var camera: IOTCamera? = null

    private var popupView: BasePopupView? = null
    private var rootView: View? = null
    private var loadingDialog: Dialog? = null

    // UI icons/buttons
    private var backIcon: ImageView? = null
    private var floatWindowButton: ImageView? = null
    private var backIcon2: ImageView? = null
    private var pictureButton: ImageView? = null
    private var controlView: ControlView? = null
    private var controlLayout: RelativeLayout? = null
    private var fullscreenBar: ConstraintLayout? = null
    private var sleepCard: CardView? = null
    private var bottomLayout: RelativeLayout? = null
    private var controlsLayout: LinearLayout? = null
    private var cardHeart: CardView? = null
    private var recordButton: ImageView? = null
    private var ageText: AppCompatTextView? = null
    private var cameraIcon: ImageView? = null
    private var qualityText: AppCompatTextView? = null
    private var backVideoButton: ImageView? = null
    private var backIcon3: ImageView? = null
    private var batteryIcon: ImageView? = null
    private var deviceStateIcon: ImageView? = null
    private var scaleButton: ButtonM? = null
    private var qualityButton: ButtonM? = null
    private var cameraIcon2: ImageView? = null
    private var localVoiceButton: ImageView? = null
    private var cameraIcon3: ImageView? = null
    private var deviceStateTextSecondary: TextView? = null
    private var unitText: TextView? = null
    private var backButton: ImageView? = null
    private var hintView: TextView? = null
    private var speakButton: ImageView? = null
    private var albumIcon: ImageView? = null
    private var albumIcon2: ImageView? = null
    private var qualityChangeButton: ButtonM? = null
    private var monitorBackgroundImage: ImageView? = null

    // Feature view
    private var breathCardView: CardView? = null
    private var cameraCard: CardView? = null
    private var bottomCard: CardView? = null
    private var cardExtra: CardView? = null
    private var bottomBar: LinearLayout? = null
    private var statusText: TextView? = null
    private var cardBottom: CardView? = null
    private var modeText: TextView? = null

    private val clickGuard: f_2.c_2

    private var firmwareDialog: DeviceController? = null
    private var handler: Handler? = null
    private var modeNames: Array<String>? = null
    private var isLoading = false
    private var babyAge = ""
    private var currentQuality = 4
    private var currentPlayId: String? = null
    private var autoPlay = true
    private var isFullScreen = false
    private var deviceName = ""
    private var captureMode = ""
    private var retryCount = 0
    private var firmwareChecked = false
    private var cameraReady = false
    private var accountRole = 0
    private var intentLauncher: b_2<Intent>? = null

    companion object {
        /**
         * The age is passed in the arguments bundle under "babyAge".
         */
        fun newInstance(babyAge: String): Baby2DeviceFragment {
            val fragment = Baby2DeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            fragment.arguments = bundle
            return fragment
        }
    }

    private fun bindListeners() {
        // These two buttons are forced visible before their listeners are attached.
        floatWindowButton!!.visibility = View.VISIBLE
        backIcon2!!.visibility = View.VISIBLE
        backIcon!!.setOnClickListener(this)
        floatWindowButton!!.setOnClickListener(this)
        backIcon2!!.setOnClickListener(this)
        qualityChangeButton!!.setOnClickListener(this)
        albumIcon!!.setOnClickListener(this)
        speakButton!!.setOnClickListener(this)
        albumIcon2!!.setOnClickListener(this)

        // The fragment gets surface render callbacks from the monitor through its
        // TencentMonitor.OnSurfaceRenderListener implementation.
        monitor!!.setOnSurfaceRenderListener(this)

        pictureButton!!.setOnClickListener(this)
        hintView!!.setOnClickListener(this)

        cameraIcon3!!.setOnClickListener(this)
        backButton!!.setOnClickListener(this)

        deviceStateIcon!!.setOnClickListener(this)
        cardHeart!!.setOnClickListener(this)
        batteryIcon!!.setOnClickListener(this)
        deviceStateTextSecondary!!.setOnClickListener(this)

        // Click listeners stay attached, but the buttons start out unclickable until
        // setButtonsClickable is called again with true.
        setButtonsClickable(false)

        backVideoButton!!.setOnClickListener(this)
        recordButton!!.setOnClickListener(this)
        localVoiceButton!!.setOnClickListener(this)
        cameraIcon2!!.setOnClickListener(this)

        qualityButton!!.setOnClickListener(this)
        scaleButton!!.setOnClickListener(this)
        cameraIcon!!.setOnClickListener(this)

        sleepCard!!.setOnClickListener(this)
        cardBottom!!.setOnClickListener(this)
        bottomLayout!!.setOnClickListener(this)
        fullscreenBar!!.setOnClickListener(this)
        controlsLayout!!.isFocusable = false

        ageText!!.setOnClickListener(this)
        qualityText!!.setOnClickListener(this)
        modeText!!.setOnClickListener(this)
        cameraCard!!.setOnClickListener(this)
        bottomCard!!.setOnClickListener(this)
        bottomBar!!.setOnClickListener(this)
        breathCardView!!.setOnClickListener(this)

        // Debounced clicks for these two views replace the plain listener
        cardHeart!!.setOnClickListener(clickGuard)
        controlLayout!!.setOnClickListener(clickGuard)

        setupDrawer()
        bindControlListeners()

        // A tap on the video only toggles the control overlay and does not go through onClick.
        monitor!!.setOnClickListener { toggleControlVisibility() }

        unitText!!.setOnClickListener { X5WebLauncher.open(activity) }
    }

    private fun onPermissionChecked(granted: Boolean) {
        if (granted) {
            continueAfterPermission()
        }
    }

    /**
     * Persists the scale under "VideoScale" and uses it as an index into modeNames, so scale must
     * lie within modeNames and modeNames must already be set. Scale 1 gives 10dp side margins and
     * any other value gives 48dp.
     */
    private fun setVideoScale(scale: Int) {
        MMKV.defaultMMKV().encode("VideoScale", scale)
        scaleButton!!.text = modeNames!![scale]
        monitorBackgroundImage?.let {
            AspectRatioLayouter.applyScale(context, it, R.id.monitor_top, scale)
        }
        monitor?.let {
            AspectRatioLayouter.applyScale(context, it, R.id.monitor_top, scale)
        }

        fullscreenBar?.let {
            // The cast assumes both views sit in a ConstraintLayout parent. Reassigning
            // layoutParams afterwards makes the new margin take effect.
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.setMarginEnd(CommonUtils.dpToPx(context, if (scale == 1) 10f else 48f))
            it.layoutParams = params
        }

        controlView?.let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.setMarginStart(CommonUtils.dpToPx(context, if (scale == 1) 10f else 48f))
            it.layoutParams = params
        }
    }

    private fun showGuideOverlay() {
        // The whole guide is skipped when J0() returns true.
        if (J0()) {
            return
        }
        val page1 = GuidePage.newInstance().addHighLight(
            sleepCard,
            HighLight.Shape.ROUND_RECTANGLE,
            35,
            0,
            t4.a_2(R.layout.baby2_view_guide_sleep, Gravity.TOP),
        )
        val page3 = GuidePage.newInstance().addHighLight(
            cameraCard,
            HighLight.Shape.ROUND_RECTANGLE,
            35,
            0,
            t4.a_2(R.layout.baby2_view_guide_breath, Gravity.TOP),
        )
        val page5 = GuidePage.newInstance().addHighLight(
            cardExtra,
            HighLight.Shape.ROUND_RECTANGLE,
            35,
            0,
            MomentGuideAnchor(R.layout.baby2_view_guide_moment, Gravity.TOP)
        )
        // No guide is built on a missing or finishing activity.
        val act = activity
        if (act != null && !act.isFinishing) {
            val guide: q4.a_2 = p4.a_2.a(activity)
            guide.d("Baby2DeviceGuide")
            guide.b(false)

            // The sleep and breath pages are added only outside the DisplayModeHelper mode and
            // only for babyMode 0 or 3. The moment page is always added.
            if (!DisplayModeHelper.isActive()) {
                if (camera?.babyMode == 0) {
                    guide.a(page1)
                    guide.a(page3)
                } else if (camera?.babyMode == 3) {
                    guide.a(page1)
                    guide.a(page3)
                }
            }

            guide.a(page5)
            guide.f()
        }
    }

    /**
     * The result's content is ignored, and any return refreshes the device info.
     */
    private fun onLauncherResult(result: ActivityResult) {
        refreshDeviceInfo()
    }

    // Swallows clicks without any action
    private fun ignoreClick(view: View) {}

    private fun updateVipStatus() {
        val vipStatusView: AppCompatImageView? = rootView?.findViewById(R.id.vipStatusView)
        val vipStatusViewParlor: AppCompatImageView? = rootView?.findViewById(R.id.vipStatusViewParlor)
        // With no camera, deviceType 0 is checked instead.
        if (DeviceTypeChecker.supportsVip(camera?.deviceType ?: 0)) {
            vipStatusView?.visibility = View.VISIBLE
            vipStatusViewParlor?.visibility = View.VISIBLE
            // The activity must be an AppCompatActivity while the fragment is attached, or this
            // cast throws.
            VipStatusLoader().load(
                activity as AppCompatActivity,
                camera?.originalUid,
                arrayOf(vipStatusView, vipStatusViewParlor)
            )
        } else {
            vipStatusView?.visibility = View.GONE
            vipStatusViewParlor?.visibility = View.GONE
        }
    }

    private fun openSleepSettings() {
        ActivityNavigator.start(activity, Baby2SettingSleepActivity::class.java, null)
    }

    private fun onMusicListClick(view: View) {
        MusicListPopup.show(activity, 30, Baby2App.getCamera()?.deviceId)
    }

    private fun showFirmwareDialog(title: String, content: String, type: Int, extra: String) {
        // Without a context, no dialog is shown.
        val hostActivity = context ?: return
        // While firmwareDialog is non-null, later calls show nothing, so only one firmware dialog
        // can be open.
        if (com.blankj.utilcode.util.a_2.c(hostActivity) && firmwareDialog == null) {
            firmwareDialog = DeviceController.newInstance(title, content, type, extra, 30, this)
            // G2(false) is applied before the dialog is shown.
            firmwareDialog?.G2(false)
            firmwareDialog?.S2(t2(), "firmwareDialog")
        }
    }

    private fun pauseMusic() {
        // Without cached device data, the data is reloaded and no pause command is sent.
        if (Baby2App.getData() == null) {
            reloadDeviceData()
            return
        }
        // Account role 1 gets a toast and no command.
        if (accountRole == 1) {
            ToastUtil.showTop(context, resources.getString(R.string.share_accout_no_permission))
            return
        }
        if (isCameraConnected()) {
            // For example, album "Music" with music "m1" sends "SET_LULLABY_PLAY,pause,m1". Album
            // "fm" with play id "7" sends "SET_FM_PLAY,fm,7,pause".
            val curAlbum = Baby2App.getData()!!.getCUR_ALBUM()
            val curPlayId = Baby2App.getData()!!.getCUR_PLAYID()
            val curMusic = Baby2App.getData()!!.getCUR_MUSIC()
            // Lullabies and FM albums use different pause commands
            sendCommand(
                if ("Music" == curAlbum) "SET_LULLABY_PLAY,pause,$curMusic"
                else "SET_FM_PLAY,$curAlbum,$curPlayId,pause"
            )
        } else {
            ToastUtil.show(context, getString(R.string.camera_connet))
        }
    }

    /**
     * In full screen the speaker icon in the full-screen controls changes, otherwise the windowed
     * icon does. AudioState.mode is updated in both cases.
     */
    private fun updateVoiceIcon(muted: Boolean) {
        if (isFullScreen) {
            localVoiceButton!!.setImageResource(
                if (muted) R.drawable.live_view_iv_voice_disable else R.drawable.live_view_iv_voice_enable
            )
        } else {
            albumIcon2!!.setImageResource(
                if (muted) R.drawable.simcam_window_voice_nonpress else R.drawable.simcam_window_voice_press
            )
        }
        // Mode 6 is set when muted and 5 otherwise.
        AudioState.mode = if (muted) 6 else 5
    }

    /**
     * Once the permission is granted, the pending captureMode decides the action. Any value other
     * than "picture" or "videoRecord" does nothing.
     */
    private fun onCameraPermissionResult(granted: Boolean) {
        if (!granted) {
            return
        }
        if ("picture" == captureMode) {
            takeSnapshot()
        } else if ("videoRecord" == captureMode) {
            stopRecording()
        }
    }

    /**
     * This follows the same captureMode dispatch as the camera permission result.
     */
    private fun onStoragePermissionResult(granted: Boolean) {
        if (!granted) {
            return
        }
        if ("picture" == captureMode) {
            takeSnapshot()
        } else if ("videoRecord" == captureMode) {
            stopRecording()
        }
    }

    private fun onAudioPermissionResult(granted: Boolean) {
        if (!granted) {
            return
        }
        // Talk starts 1000 ms after the grant. Without a handler it never starts.
        handler?.postDelayed({ startTalk() }, 1000L)
    }

    private fun formatSdCard() {
        sendCommand("FORMAT_SDCARD")
    }

    private fun onRecordPermissionResult(granted: Boolean) {
        if (!granted) {
            return
        }
        // This follows the same delayed start as the audio permission result.
        handler?.postDelayed({ startTalk() }, 1000L)
    }
}
