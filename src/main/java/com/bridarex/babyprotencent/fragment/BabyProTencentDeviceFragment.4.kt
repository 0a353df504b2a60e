package com.bridarex.babyprotencent.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.blankj.utilcode.util.SpanUtils
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.view.ButtonM
import com.bridarex.decoding.floatWindow.FloatWindowReceiver
import com.bridarex.device.widget.ControlMenuView
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.device.widget.popupwindow.MusicListPopup
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog.DeviceController
import app.dialog.FenceDialogFragment
import app.dialog.NoticeDialog
import ya.DialogActionListener
import me.DisplayModeHelper

class BabyProTencentDeviceFragment :
    BaseDialogFragment(),
    View.OnClickListener,
    NoticeDialog.ControlListener,
    FenceDialogFragment.OnFenceActionListener,
    DeviceController.DeviceListener,
    TencentMonitor.OnSurfaceRenderListener {
    private var rootView: View? = null
    private var loadingTipLayout: LinearLayout? = null
    private var controlView: ControlView? = null
    private var drawerControlLayout: VerticalDrawerControlLayout? = null
    private var fullScreenTitleLayout: RelativeLayout? = null
    private var fullScreenBottomLayout: ConstraintLayout? = null
    private var controlMenuView: ControlMenuView? = null
    private var autoReloadLayout: ConstraintLayout? = null
    private var contentLayout: ConstraintLayout? = null
    private var snapshotImage: ImageView? = null
    private var videoRecordImage: ImageView? = null
    private var bottomLayout: RelativeLayout? = null
    private var fullControlImage: ImageView? = null
    private var fullVideoRecordImage: ImageView? = null
    private var voiceImage: ImageView? = null
    private var floatWindowImage: ImageView? = null
    private var menuImage: ImageView? = null
    private var fullRecordLayout: RelativeLayout? = null
    private var fullRecordTimeTv: TextView? = null
    private var qualityButton: ButtonM? = null
    private var scaleButton: ButtonM? = null
    private var cardImage: ImageView? = null
    private var mainCard: CardView? = null
    private var sleepCard: CardView? = null
    private var musicCard: CardView? = null
    private var tvPtz: TextView? = null
    private var tvChangeRoute: TextView? = null
    private var popupView: BasePopupView? = null
    private var deviceController: DeviceController? = null
    private var currentPosition = 0
    private var currentText = ""
    private var channelId = 4
    private var isFullScreen = false
    private val onControlListener: (Int) -> Unit
    private val deviceStatusCallback: TencentIOT.OnDeviceStatusCallback

    companion object {
        /**
         * babyAge goes into the arguments bundle under the key "babyAge". The framework keeps
         * arguments when it recreates the fragment.
         */
        fun newInstance(babyAge: String): BabyProTencentDeviceFragment {
            val fragment = BabyProTencentDeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            fragment.arguments = bundle
            return fragment
        }
    }

    private fun setupDrawerCallback() {
        drawerControlLayout!!.setOnDragCallback(object : VerticalDrawerControlLayout.DragCallback {
            override fun onProgress(progress: Float) {
                // While the record layout is shown, dragging the drawer leaves the controls
                // untouched.
                if (isRecordLayoutShown()) {
                    return
                }
                if (mActivity == null) {
                    return
                }
                // Only an exact 0f restores the controls, white icon and rounded bottom
                // background. Any other progress, even a tiny one, hides the controls and uses a
                // flat white background.
                if (progress == 0f) {
                    setControlsVisible(true)
                    menuIcon!!.setImageResource(R.drawable.babypro_menu_unselect)
                    containerLayout!!.background =
                        mActivity!!.resources.getDrawableForDensity(
                            R.drawable.shape_ractangle_bottom_witer_rad15, 0, null
                        )
                    return
                }
                setControlsVisible(false)
                menuIcon!!.setImageResource(R.drawable.babypro_menu_select)
                containerLayout!!.setBackgroundColor(
                    mActivity!!.resources.getColor(R.color.white, null)
                )
            }
        })
    }

    private fun bindFullscreenViews() {
        floatWindowImage = rootView?.findViewById(R.id.full_float_window)
        fullScreenBottomLayout = rootView?.findViewById(R.id.ll_fullscreen_bottom)
        fullScreenTitleLayout = rootView?.findViewById(R.id.rl_fullscreen_title)
        snapshotImage = rootView?.findViewById(R.id.btn_full_snapshot)
        videoRecordImage = rootView?.findViewById(R.id.btn_full_videoRecord)
        fullControlImage = rootView?.findViewById(R.id.btn_full_speak)
        voiceImage = rootView?.findViewById(R.id.btn_local_voice)
        qualityButton = rootView?.findViewById(R.id.qualitychange_bt)
        scaleButton = rootView?.findViewById(R.id.videoScale)
        fullRecordTimeTv = rootView?.findViewById(R.id.fullRecord_time)
        fullRecordLayout = rootView?.findViewById(R.id.fullRecord_layout)
        fullVideoRecordImage = rootView?.findViewById(R.id.fullback_video)
        controlView = rootView?.findViewById(R.id.landscapeControl)
        // The scale button is forced visible whatever the layout declares.
        scaleButton?.visibility = View.VISIBLE
    }

    private fun bindControlListeners() {
        controlView?.setOnControlListener(onControlListener)
        controlMenuView?.setOnControlListener(onControlListener)
    }

    private fun restartLoading() {
        hideControls()
        y2()
        startProgress(90f)
    }

    private fun openRouteSettings(view: View) {
        val activity = activity
        val camera = BabyProTencentApp.getCurrentCamera()
        MusicListPopup.show(activity, 32, camera?.deviceId)
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun registerFloatWindowReceiver() {
        val filter = IntentFilter()
        filter.addAction("com.bridarex.cn.aiothd.action.FLOATWINDOW")
        // From API 33 the exported flag can be passed. RECEIVER_EXPORTED lets broadcasts sent by
        // other apps reach the shared receiver. Older versions take no flag, which is why the lint
        // warning is suppressed.
        if (Build.VERSION.SDK_INT >= 33) {
            activity?.registerReceiver(FloatWindowReceiver.getInstance(), filter, Context.RECEIVER_EXPORTED)
        } else {
            activity?.registerReceiver(FloatWindowReceiver.getInstance(), filter)
        }
    }

    private fun showConnectSlowTip() {
        stopProgress()
        // The slow-connection tip replaces the auto-reload view, and controls are disabled until
        // loading resumes.
        loadingTipLayout!!.visibility = View.VISIBLE
        autoReloadLayout!!.visibility = View.GONE
        tvPtz?.visibility = View.VISIBLE
        tvChangeRoute?.visibility = View.VISIBLE
        // The route text opens the music list popup for the current camera. The camera may be
        // null, in which case a null deviceId is passed.
        tvChangeRoute?.setOnClickListener(::openRouteSettings)
        setControlsEnabled(false)
        // With the default channelId of 4, this branch runs and appends a clickable route link
        // that reports the device as offline. Above 11, only the plain tip is shown.
        if (channelId <= 11) {
            SpanUtils.with(tvPtz)
                .a(resources.getString(R.string.device_connect_slow))
                .m(resources.getColor(R.color.white, null))
                .a(resources.getString(R.string.change_route))
                .setClickSpan(object : ClickableSpan() {
                    override fun onClick(view: View) {
                        this@BabyProTencentDeviceFragment.onDeviceOffline()
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.setColor(resources.getColor(R.color.growth_tips_color, null))
                        ds.setUnderlineText(true)
                    }
                })
                .f()
        } else {
            // With no link after it, the full-width comma that joined the tip to the link text is
            // removed.
            val text = resources.getString(R.string.device_connect_slow).replace("，", "")
            SpanUtils.with(tvPtz)
                .a(text)
                .m(resources.getColor(R.color.white, null))
                .f()
        }
    }

    private fun showGuide() {
        if (J0()) {
            return
        }
        val menuPage = GuidePage.newInstance().addHighLight(menuImage, HighLight.Shape.CIRCLE)
            .setLayoutRes(R.layout.babyprotencent_view_guide_menu)
        val shape = HighLight.Shape.ROUND_RECTANGLE
        val sleepPage = GuidePage.newInstance()
            .addHighLight(sleepCard, shape, 35, 0, t4.a_2(R.layout.babyprotencent_view_guide_sleep, 48))
        val musicPage = GuidePage.newInstance()
            .addHighLight(musicCard, shape, 35, 0, t4.a_2(R.layout.babyprotencent_view_guide_music, 80))
        val videoPage = GuidePage.newInstance()
            .addHighLight(mainCard, shape, 43, 0, t4.a_2(R.layout.babyprotencent_view_guide2, 48))
        val activity = activity
        // The guide is built only while the activity is alive. A finishing activity would have no
        // window for the overlay.
        if (activity != null && !activity.isFinishing) {
            val builder = p4.a_2.a(activity)
            builder.d("BabyProTencentDeviceGuide")
            builder.b(false)
            // Simple mode skips the menu and sleep pages, so only the music and video pages are
            // shown, in that order.
            if (!DisplayModeHelper.isSimpleMode()) {
                builder.a(menuPage)
                builder.a(sleepPage)
            }
            builder.a(musicPage)
            builder.a(videoPage)
            builder.f()
        }
    }

    private fun showFirmwareDialog(
        targetVer: String,
        changeLog: String,
        fileSize: Int,
        fileUrl: String
    ) {
        // If the fragment has no activity, nothing is shown.
        val activity = mActivity ?: return
        // The null check allows only one firmware dialog. This method never clears
        // deviceController, so later calls show nothing.
        if (com.blankj.utilcode.util.a_2.c(activity) && deviceController == null) {
            deviceController = DeviceController.newInstance(
                targetVer,
                changeLog,
                fileSize,
                fileUrl,
                32,
                this
            )
            deviceController?.G2(false)
            deviceController?.S2(getParentFragmentManager(), "firmwareDialog")
        }
    }

    private fun showFhdUnsupported() {
        // Without an activity the dialog is skipped.
        val activity = mActivity ?: return
        val content = resources.getString(R.string.baby_2k_content)
        val rightTip = resources.getString(R.string.baby_2k_not_reminder)
        val confirm = resources.getString(R.string.confirm)
        val color = resources.getColor(R.color.app_color, null)
        CommonDialog.getOrCreate(activity)
            .setContentWithGravity(
                content,
                activity.resources.getColor(R.color.black, null),
                Gravity.START
            )
            .setCancelTextAndColor(rightTip, activity.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(confirm, color)
            .apply {
                // In full screen the dialog is capped at half the screen width. For example, 2400
                // px gives 1200. It is also made immersive so the system bars stay hidden.
                if (isFullScreen) {
                    this.setDialogWidth((ScreenUtils.getScreenWidth(activity) * 0.5).toInt())
                    this.setImmersive(true)
                }
            }
            .setDialogGravity(Gravity.CENTER)
            .setListener(object : DialogActionListener {
                // The left button, labelled with the not-remind text, also records the device as
                // seen. Apart from that, it does the same as the right button.
                override fun onLeftClick(dialog: Dialog) {
                    dialog.dismiss()
                    markDeviceSeen()
                    // The current stream is stopped before the 2k stream starts, so only one
                    // stream is running during the switch.
                    TencentIOT.getInstance().stopStream()
                    TencentIOT.getInstance().startStream(
                        streamMonitor, "super/2k", 0, autoAdjust
                    )
                    // The surface text shows a wait message until the new stream renders.
                    onSurfaceSizeChanged(0, R.string.live_view_switching_to_fhd_please_wait)
                }

                override fun onRightClick(dialog: Dialog) {
                    dialog.dismiss()
                    TencentIOT.getInstance().stopStream()
                    TencentIOT.getInstance().startStream(
                        streamMonitor, "super/2k", 0, autoAdjust
                    )
                    onSurfaceSizeChanged(0, R.string.live_view_switching_to_fhd_please_wait)
                }
            }).show()
    }

    private fun showFloatWindowPermissionDialog() {
        CommonDialog.getOrCreate(activity)
            .setTitleAndColor(
                resources.getString(R.string.float_window_permission),
                resources.getColor(R.color.basis_black, null)
            )
            .setContentAndColor(
                resources.getString(R.string.float_window_permission_tips),
                resources.getColor(R.color.basis_black, null)
            )
            .setCancelText(getString(R.string.Cancel))
            .setConfirmTextAndColor(
                getString(R.string.dialog_permission_confirm),
                resources.getColor(R.color.growth_tips_color, null)
            )
            .setListener(object : DialogActionListener {
                override fun onLeftClick(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onRightClick(dialog: Dialog) {
                    dialog.dismiss()
                    // This opens the system screen that grants draw-over-other-apps permission.
                    // intentLauncher must already be set, or this throws.
                    intentLauncher!!.a(Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"))
                }
            }).show()
    }
}
