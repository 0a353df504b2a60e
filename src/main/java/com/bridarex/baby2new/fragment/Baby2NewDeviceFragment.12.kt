package com.bridarex.baby2new.fragment

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import c.b_2
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.AspectRatioUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.SpUtils
import com.bridarex.device.widget.ControlMenuView
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog.DeviceController
import app.dialog.NoticeDialog
import tracker.DeviceTracker
import vi.c_2

class Baby2NewDeviceFragment : BaseDialogFragment(), View.OnClickListener, NoticeDialog.ControlListener,
    DeviceController.DeviceListener, TencentMonitor.OnSurfaceRenderListener {

    companion object {
        /**
         * babyAge goes into the arguments bundle rather than a field so it survives the system
         * recreating the fragment; a null age is stored as null.
         */
        fun newInstance(babyAge: String?): Baby2NewDeviceFragment {
            val fragment = Baby2NewDeviceFragment()
            val args = Bundle().apply {
                putString("babyAge", babyAge)
            }
            fragment.arguments = args
            return fragment
        }
    }

    private var rootView: View? = null
    private var videoContainer: ConstraintLayout? = null
    private var camera: IOTCamera? = null

    private var statusText: TextView? = null

    private var controlLayout3: ConstraintLayout? = null
    private var actionButton: AppCompatImageView? = null
    private var controlMenu: ControlMenuView? = null

    private var loadingLayout: ConstraintLayout? = null
    private var handler: Handler? = null

    private var animation: AnimationDrawable? = null

    private var overlayPermissionLauncher: b_2<Intent>? = null

    override fun initData() {
        super.initData()
        refreshPanelVisibility()
        showGuide()
        // The stored value per device is compared with today's date, and any value from an earlier
        // day is blanked, so the saved entry only ever holds today's value or empty.
        if (SpUtils.getString(context, camera?.deviceId) != DateTimeHelper.getTodayDate()) {
            SpUtils.putString(context, camera?.deviceId, "")
        }
    }

    override fun needRegisterEvents(): Boolean {
        return true
    }

    private var videoScaleNames: Array<String>? = null
    var fullscreenContainer: AppCompatImageView? = null
    private var retryTimes = 0

    override fun getContentView(): View {
        if (!c_2.c().j(this)) {
            c_2.c().q(this)
        }

        // Bound to the main looper so handlerCallback can touch views directly.
        handler = Handler(Looper.getMainLooper(), handlerCallback)
        videoScaleNames = arrayOf(
            context.getString(R.string.baby_fullscreen_scale),
            "16:9"
        )
        camera = Baby2NewApp.getCurrentCamera()

        // Without the overlay permission, register a launcher so it can be requested
        if (!Settings.canDrawOverlays(getActivity())) {
            // The launcher is only registered while overlay permission is missing, so it stays
            // null once the permission is granted.
            overlayPermissionLauncher = registerForActivityResult(d.d_2()) {
                handleActivityResult(this@Baby2NewDeviceFragment, it)
            }
        } else {
            registerFloatReceiver()
        }

        // The inflated view is kept and reused, so later calls rebind the same view tree instead
        // of inflating again.
        if (rootView == null) {
            rootView = View.inflate(context, R.layout.baby2new_fragment_device_unfullscreen, null)
        }
        bindViews()
        findFullscreenViews()
        refreshDeviceInfo()

        loadingLayout = rootView?.findViewById(R.id.autoReload)
        loadingLayout?.setOnClickListener { ignoreClick(it) }

        AspectRatioUtils.setAspectHeight(context, videoContainer)
        AspectRatioUtils.setAspectHeight(context, fullscreenContainer)

        setControlEnabled(true)

        bindClickListeners()

        updateVoiceIcon(false)
        showLoadingState(false)
        camera?.deviceId?.let {
            DeviceTracker.track(context, it)
        }
        // rootView was set above if it was null, so the assertion cannot fail here.
        return rootView!!
    }

    private val handlerCallback: Handler.Callback
    private var currentStep = -1

}
