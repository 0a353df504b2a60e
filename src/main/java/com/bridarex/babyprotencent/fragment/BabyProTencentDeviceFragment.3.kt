package com.bridarex.babyprotencent.fragment

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.f_2
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.device.util.AspectRatioLayouter
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import app.dialog.DeviceController
import app.dialog.FenceDialogFragment
import app.dialog.NoticeDialog
import me.FeatureSwitch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Device fragment for the Tencent IoT baby monitor.
 */

class BabyProTencentDeviceFragment : BaseDialogFragment(), View.OnClickListener,
    NoticeDialog.ControlListener, FenceDialogFragment.OnFenceActionListener,
    DeviceController.DeviceListener,
    TencentMonitor.OnSurfaceRenderListener {

    // ─── Camera / streaming ───
    private var camera: IOTCamera? = null
    var monitor: TencentMonitor? = null
    var videoQuality = 1
    val resolutionLabels = intArrayOf(R.string.baby_monitor_resolution_2k, R.string.baby_monitor_resolution_1080, R.string.baby_monitor_resolution_360)

    // ─── Device state ───
    var permissionStatus = 0
    var babyVoicePermission = 0
    var babyAge: String? = null
    var settings: String? = null
    var autoPlay: Boolean = true
    /**
     * Assigned only in initDeviceInfo(); reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var deviceId: String

    // ─── UI elements ───
    var recordButton: ImageView? = null
    var videoButton: ImageView? = null
    var babyStateLayout: ConstraintLayout? = null
    var sleepCard: CardView? = null
    var recordLayout: RelativeLayout? = null
    var fullRecordLayout: RelativeLayout? = null
    var fullRecordTime: TextView? = null
    var recordTimeView: TextView? = null
    var titleView: TextView? = null
    var resolutionButton: ButtonM? = null
    var fullSpeakButton: ImageView? = null
    var actionButton: ButtonM? = null
    var primaryButton: ButtonM? = null
    var isFullScreen: Boolean = false
    var isSleeping: Boolean = false
    var drawerLayout: VerticalDrawerControlLayout? = null
    var divider: View? = null
    var backButton: ImageView? = null
    var captureImage: ImageView? = null
    var floatIcon: ImageView? =null
    var controlView: ControlView? = null
    var photoButton: ImageView? = null
    var pictureButton: ImageView? = null
    var controlImage: ImageView? = null
    var deviceNameSummary: TextView? = null
    var cardView2: CardView? = null
    var muteButton: ImageView? = null
    var loadingView: TextView? = null
    var lockButton: ImageView? = null
    var fullBackVideoView: ImageView? = null
    var actionTextRight: AppCompatTextView? = null
    var contentLayout: ConstraintLayout? = null
    var floatWindowButton: ImageView? = null
    var deviceStateSubView: TextView? = null
    var dismissLayout: RelativeLayout? = null
    var cardView: CardView? = null
    var bottomLayout2: RelativeLayout? = null
    var bottomBar: LinearLayout? = null
    var deviceStateIcon: ImageView? = null
    var backButton2: ImageView? = null
    var actionTextLeft: AppCompatTextView? = null
    var cardImage: ImageView? = null
    var extraButton: ImageView? = null
    var landscapeVoiceIcon: ImageView? = null
    var playbackSettingView: TextView? = null

    // ─── Handler ───
    var handler: Handler? = null

    // ─── Pending state ───
    var isBusy: Boolean = false
    var permissions: Array<String>? = null

    private val clickListener: f_2.c_2

    companion object {
        /**
         * 创建新实例
         * @param version 存入参数 babyAge 的值
         */
        fun newInstance(version: String): BabyProTencentDeviceFragment {
            val fragment = BabyProTencentDeviceFragment()
            fragment.arguments = Bundle().apply {
                // The key must match the one read in initDeviceInfo().
                putString("babyAge", version)
            }
            return fragment
        }
    }

    /**
     * Fills in the device id, permissions and names from the camera and reads the arguments.
     */
    private fun initDeviceInfo() {
        var id = BabyProTencentApp.getCurrentDeviceId()
        if (id.length == 0) {
            // Fallback id used when the app has no current id, e.g. "productId/deviceName". With
            // no camera, both parts become the text "null".
            id = camera?.productId + "/" + camera?.deviceName
        }
        deviceId = id
        permissionStatus = camera?.permissionStatus ?: 0
        babyVoicePermission = camera?.babyVoicePermission ?: 0
        titleView!!.text = camera?.name ?: getString(R.string.baby_monitor_pro)
        deviceNameSummary!!.text = camera?.name ?: getString(R.string.baby_monitor_pro)
        settings = camera?.settings
        titleView!!.setSingleLine(true)
        titleView!!.isSelected = true
        deviceNameSummary!!.setSingleLine(true)
        deviceNameSummary!!.isSelected = true
        // The drawer gets true when permissionStatus is 0 or permissionControl is exactly "0". A
        // null permissionControl counts as not "0".
        drawerLayout!!.setPermissionStatus(
            permissionStatus == 0 || TextUtils.equals("0", camera?.permissionControl)
        )
        // A non-zero status hides the loading text and lock button and widens the divider to
        // dp_45. It also parses the stored settings.
        if (permissionStatus != 0) {
            loadingView!!.visibility = View.GONE
            lockButton!!.visibility = View.GONE
            divider!!.visibility = View.VISIBLE
            val params = divider!!.layoutParams as RelativeLayout.LayoutParams
            params.width = resources.getDimensionPixelSize(R.dimen.dp_45)
            divider!!.layoutParams = params
            playbackSettingView!!.visibility =
                if (!TextUtils.equals("0", camera?.permissionReview)) View.GONE else View.VISIBLE
            if (!TextUtils.equals("0", camera?.permissionControl)) {
                controlView!!.visibility = View.GONE
            }
            parseSettings(settings)
        } else {
            // Each change is posted to its own view and runs after 500 ms. A view that is null at
            // either moment is skipped.
            loadingView?.postDelayed({ loadingView?.visibility = View.VISIBLE }, 500L)
            lockButton?.postDelayed({
                lockButton?.visibility = if (FeatureSwitch.shouldHideEntry()) View.GONE else View.VISIBLE
            }, 500L)
            divider?.postDelayed({ divider?.visibility = View.GONE }, 500L)
        }
        // Without arguments this returns with babyAge unchanged. Every other field has already
        // been filled by this point.
        val bundle = arguments ?: return
        babyAge = bundle.getString("babyAge")
    }

    /**
     * Updates the record button state based on fullscreen mode.
     */
    private fun updateRecordIcon(recording: Boolean, timeText: String) {
        // Both record buttons are disabled while recording, whatever the screen mode.
        videoButton!!.setEnabled(!recording)
        recordButton!!.setEnabled(!recording)

        // Only the current mode's layout is updated. The other keeps its old time text and
        // visibility.
        if (isFullScreen) {
            fullRecordTime!!.text = timeText
            fullRecordLayout!!.visibility = if (recording) View.VISIBLE else View.GONE
            recordButton!!.setImageResource(
                if (recording) R.drawable.live_view_iv_record_disable
                else R.drawable.live_view_iv_record_enable
            )
        } else {
            recordTimeView!!.text = timeText
            recordLayout!!.visibility = if (recording) View.VISIBLE else View.GONE
            videoButton!!.setImageResource(
                if (recording) R.drawable.simcam_window_video_press
                else R.drawable.simcam_window_video_nonpress
            )
        }
    }

    /**
     * Applies the quality setting and shows the given message as a toast.
     */
    private fun showError(q: Int, resId: Int) {
        // The quality is applied even when the fragment has no context. Only the toast is skipped
        // then.
        setQuality(q)
        context?.let {
            val message = it.getResources().getString(resId)
            ToastUtil.showTop(it, message)
        }
    }

    /**
     * Stores the video scale and resizes the monitor and its side controls to match.
     */
    private fun setVideoScale(scale: Int) {
        // Stored under "VideoScale" in the default MMKV instance.
        MMKV.defaultMMKV().encode("VideoScale", scale)
        // scale is also an index into permissions, so it must lie within that array's bounds.
        resolutionButton!!.text = permissions!![scale]
        floatIcon?.let {
            AspectRatioLayouter.layoutByScale(context, it, R.id.monitor_top, scale)
        }
        monitor?.let {
            AspectRatioLayouter.layoutByScale(context, it, R.id.monitor_top, scale)
        }
        contentLayout?.let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            // scale 1 gives 10 dp margins on both sides. Any other scale gives 48 dp.
            params.marginEnd = ScreenUtils.dpToPx(context, if (scale == 1) 10f else 48f)
            it.layoutParams = params
        }
        controlView?.let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.marginStart = ScreenUtils.dpToPx(context, if (scale == 1) 10f else 48f)
            it.layoutParams = params
        }
    }

    private fun setSleepViewState(sleeping: Boolean) {
        isSleeping = sleeping
        if (sleeping) {
            // The MP3 state is cleared before the sleep view is shown on the main thread.
            BabyProTencentApp.getDeviceData()?.mp3_state = 0
            lifecycleScope.launch(Dispatchers.Main) {
                showSleepView()
            }
        } else {
            // Message 661 is sent only while the sleep layout is visible. With no handler, nothing
            // happens.
            if (babyStateLayout?.visibility == View.VISIBLE) {
                // Lets the handler update the sleep layout that is still shown
                handler?.sendEmptyMessage(661)
            }
        }
    }

    /**
     * Asks the device for its online state, AI mode and MP3 playback info.
     */
    @Synchronized
    private fun queryDeviceState() {
        sendCommand("CHECK_ONLINE")
        sendCommand("GetAIMode")
        sendCommand("GET_MP3_PLAYINFO")
    }

    private fun setMarqueeStyle(view: TextView?) {
        // A null view leaves this a no-op.
        if (view != null) {
            view.maxLines = 9
        }
        if (view != null) {
            view.ellipsize = TextUtils.TruncateAt.MARQUEE
        }
        if (view != null) {
            view.isSingleLine = true
        }
        if (view != null) {
            // A marquee only scrolls while its view is selected.
            view.isSelected = true
        }
        if (view != null) {
            view.isFocusable = true
        }
        if (view != null) {
            view.isFocusableInTouchMode = true
        }
    }

    private fun bindClickListeners() {
        // Every view here and monitor must already be bound, or the !! calls throw.
        captureImage!!.setVisibility(View.VISIBLE)
        floatWindowButton!!.setVisibility(View.VISIBLE)
        backButton!!.setOnClickListener(this)
        captureImage!!.setOnClickListener(this)
        floatWindowButton!!.setOnClickListener(this)
        actionButton!!.setOnClickListener(this)
        videoButton!!.setOnClickListener(this)
        photoButton!!.setOnClickListener(this)
        muteButton!!.setOnClickListener(this)
        monitor!!.setOnSurfaceRenderListener(this)
        pictureButton!!.setOnClickListener(this)
        cardImage!!.setOnClickListener(this)
        backButton2!!.setOnClickListener(this)
        deviceStateIcon!!.setOnClickListener(this)
        cardView!!.setOnClickListener(this)
        lockButton!!.setOnClickListener(this)
        deviceStateSubView!!.setOnClickListener(this)
        // Controls start disabled when the listeners are bound.
        setControlsEnabled(false)
        fullBackVideoView!!.setOnClickListener(this)
        recordButton!!.setOnClickListener(this)
        landscapeVoiceIcon!!.setOnClickListener(this)
        fullSpeakButton!!.setOnClickListener(this)
        primaryButton!!.setOnClickListener(this)
        resolutionButton!!.setOnClickListener(this)
        extraButton!!.setOnClickListener(this)
        sleepCard!!.setOnClickListener(this)
        cardView2!!.setOnClickListener(this)
        bottomLayout2!!.setOnClickListener(this)
        contentLayout!!.setOnClickListener(this)
        bottomBar!!.setFocusable(false)
        actionTextLeft!!.setOnClickListener(this)
        actionTextRight!!.setOnClickListener(this)
        playbackSettingView!!.setOnClickListener(this)
        // This replaces the listener set on cardView above, so cardView clicks reach clickListener
        // and not onClick.
        cardView!!.setOnClickListener(clickListener)
        dismissLayout!!.setOnClickListener(clickListener)
        setupDrawerCallback()
        bindControlListeners()
        // Monitor taps toggle the controls and do not go through onClick.
        monitor!!.setOnClickListener(View.OnClickListener { v: View? -> updateControlsVisibility() })
    }

    private fun setViewWidth(view: TextView?, expectedWidth: Int) {
        if (view != null) {
            val layoutParams = view.getLayoutParams() as ConstraintLayout.LayoutParams

            // expectedWidth is a dimension resource id, resolved to pixels here.
            layoutParams.width = resources.getDimensionPixelSize(expectedWidth)
            view.setLayoutParams(layoutParams)
        }
    }
}
