package com.bridarex.baby2plus.fragment

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.view.ButtonM
import com.bridarex.device.util.ViewAspectHelper
import com.bridarex.device.widget.ControlMenuView
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import config.AppConfig
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import guide.GuideHelper
import guidecomponent.GuideComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import momentguide.MomentGuideComponent

class Baby2PlusDeviceFragment : BaseDialogFragment(), View.OnClickListener,
    AppUpdateDialog.UpdateListener, FirmwareUpdateDialog.UpdateResultCallback,
    TencentMonitor.OnSurfaceRenderListener {

    private var monitor: TencentMonitor? = null
    private var camera: IOTCamera? = null
    private var ivBackVideo: ImageView? = null
    private var hideIcon: ImageView? = null

    private var controlView: ControlView? = null
    private var controlMenuView: ControlMenuView? = null

    private var resolutionLabels: Array<String>? = null
    private var drawerLayout: VerticalDrawerControlLayout? = null

    private var btnStop: ButtonM? = null

    private var drawerExpanded: Boolean = false
    private var clFullscreenBottom: ConstraintLayout? = null

    private var clBabyState: ConstraintLayout? = null
    private var breathCard: CardView? = null
    private var cardPicture: CardView? = null
    private var breathStateCover: ImageView? = null
    private var handler: Handler? = null
    private var aiDialogShown: Boolean = false
    private var sleepCard: CardView? = null
    private var reviewView: TextView? = null
    private var tvWifiState: TextView? = null
    private var stateText: String = ""
    private var tipText: String = ""

    // ------------------------------------------------------------------
    // Video scale
    // ------------------------------------------------------------------

    private fun setVideoScale(scale: Int) {
        MMKV.defaultMMKV().encode("VideoScale", scale)
        // scale doubles as an index into resolutionLabels, so it must lie within that array's
        // bounds.
        btnStop!!.text = resolutionLabels!![scale]

        hideIcon?.let { ViewAspectHelper.applyAspectRatio(context, it, R.id.monitor_top, scale) }
        monitor?.let { ViewAspectHelper.applyAspectRatio(context, it, R.id.monitor_top, scale) }

        clFullscreenBottom?.apply {
            // The cast requires the parent to be a ConstraintLayout. Reassigning layoutParams
            // makes the view lay out again with the new margin.
            val lp = layoutParams as ConstraintLayout.LayoutParams
            // Scale 1 gets a 10dp end margin and every other scale gets 48dp; controlView below
            // mirrors the same rule on its start margin.
            lp.marginEnd = ScreenUtils.dpToPx(this@Baby2PlusDeviceFragment.context, if (scale == 1) 10f else 48f)
            layoutParams = lp
        }

        controlView?.apply {
            val lp = layoutParams as ConstraintLayout.LayoutParams
            lp.marginStart = ScreenUtils.dpToPx(this@Baby2PlusDeviceFragment.context, if (scale == 1) 10f else 48f)
            layoutParams = lp
        }
    }

    // ------------------------------------------------------------------
    // Guide
    // ------------------------------------------------------------------

    private fun showGuide() {
        // When J0() returns true, no guide page is built or shown.
        if (J0()) return

        val sleepGuide = GuidePage.newInstance()
            .addHighLight(
                sleepCard,
                HighLight.Shape.ROUND_RECTANGLE,
                35,
                0,
                GuideComponent(R.layout.baby2plus_view_guide_sleep, 48)
            )

        val breathGuide = GuidePage.newInstance()
            .addHighLight(
                breathCard,
                HighLight.Shape.ROUND_RECTANGLE,
                35,
                0,
                GuideComponent(R.layout.baby2plus_view_guide_breath, 48)
            )

        val momentGuide = GuidePage.newInstance()
            .addHighLight(
                cardPicture,
                HighLight.Shape.ROUND_RECTANGLE,
                35,
                0,
                MomentGuideComponent(R.layout.baby2plus_view_guide_moment, 48)
            )

        // No guide is shown while the activity is null or finishing.
        activity?.takeIf { !it.isFinishing }?.let { act ->
            GuideHelper.with(act).apply {
                setLabel("Baby2PlusDeviceGuide")
                alwaysShow(false)
                // Modes 0 and 3 both add the sleep page, then the breath page. Other modes and CES
                // builds show only the moment page.
                if (!AppConfig.isCES()) {
                    when {
                        camera?.babyMode == 0 -> {
                            addGuidePage(sleepGuide)
                            addGuidePage(breathGuide)
                        }

                        camera?.babyMode == 3 -> {
                            addGuidePage(sleepGuide)
                            addGuidePage(breathGuide)
                        }
                    }
                }
                // The moment page is always added, and always last.
                addGuidePage(momentGuide)
            }.show()
        }
    }

    private fun setSleepViewState(enabled: Boolean) {
        // The flag takes the requested value before branching, so it reflects the latest call in
        // both paths.
        aiDialogShown = enabled
        if (enabled) {
            Baby2PlusApp.getBaby2PlusData()?.setMp3_state(0)
            // Launched in lifecycleScope, so onRetry is cancelled if the lifecycle ends before it
            // runs.
            lifecycleScope.launch(Dispatchers.Main) {
                onRetry()
            }
        } else {
            // Message 661 is sent only while clBabyState is visible.
            if (clBabyState?.visibility == View.VISIBLE) {
                handler?.sendEmptyMessage(661)
            }
        }
    }

    // ------------------------------------------------------------------
    // Drag callback
    // ------------------------------------------------------------------

    private fun setupDragCallback() {
        drawerLayout!!.setOnDragCallback(object :
            VerticalDrawerControlLayout.OnDragCallback {
            override fun onDrag(dragOffset: Float) {
                // Drags are ignored during a firmware update or once the fragment has no context.
                if (isUpdatingFirmware) return
                if (context == null) return
                // Only an offset of exactly 0 restores the unselected icon and rounded background.
                // Any nonzero offset, including a partial drag, switches to the selected icon and
                // plain white.
                if (dragOffset == 0f) {
                    setVisibleToUser(true)
                    statusIcon!!.setImageResource(R.drawable.babypro_menu_unselect)
                    controlLayout!!.setBackground(
                        context.resources.getDrawableForDensity(
                            R.drawable.shape_ractangle_bottom_witer_rad15,
                            0,
                            null
                        )
                    )
                } else {
                    setVisibleToUser(false)
                    statusIcon!!.setImageResource(R.drawable.babypro_menu_select)
                    controlLayout!!.setBackgroundColor(
                        context.resources.getColor(
                            R.color.white,
                            null
                        )
                    )
                }
            }
        })
    }

    // ------------------------------------------------------------------
    // Marquee helper
    // ------------------------------------------------------------------

    private fun setMarqueeStyle(view: TextView?) {
        view?.apply {
            maxLines = 9
            ellipsize = TextUtils.TruncateAt.MARQUEE
            // Setting single-line mode also limits the view to one line, replacing the maxLines
            // value above.
            isSingleLine = true
            // The marquee only scrolls while the view is selected.
            isSelected = true
            isFocusable = true
            isFocusableInTouchMode = true
        }
    }

    // ------------------------------------------------------------------
    // Control listeners
    // ------------------------------------------------------------------

    private fun bindControlListeners() {
        // Both views share one listener, so lights and volume behave the same from either control.
        controlView?.setOnControlListener(controlListener)
        controlMenuView?.setOnControlListener(controlListener)
    }

    private fun setWifiState(wifiState: Int) {
        // Below 30 maps to state01, 30 to 59 to state02, and 60 or more to state03. For example,
        // 45 shows state02 and any negative value shows state01.
        if (wifiState < 30) {
            tvWifiState!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(
                    R.drawable.ic_wifi_state01,
                    0,
                    null
                ), null, null, null
            )
        } else if (wifiState < 60) {
            tvWifiState!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(
                    R.drawable.ic_wifi_state02,
                    0,
                    null
                ), null, null, null
            )
        } else {
            tvWifiState!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(
                    R.drawable.ic_wifi_state03,
                    0,
                    null
                ), null, null, null
            )
        }
    }

    /**
     * Ids other than these four are ignored.
     */
    private val controlListener: (Int) -> Unit = { id ->
        when (id) {
            ControlView.CONTROL_LIGHTS_ON -> {
                monitor?.setUVEnable(true, null)
            }

            ControlView.CONTROL_LIGHTS_OFF -> {
                monitor?.setUVEnable(false, null)
            }

            ControlView.CONTROL_VOLUME_ON -> setSoundEnabled(true)
            ControlView.CONTROL_VOLUME_OFF -> setSoundEnabled(false)
        }
    }

    companion object {
        fun newInstance(title: String?): Baby2PlusDeviceFragment {
            val baby2PlusDeviceFragment = Baby2PlusDeviceFragment()
            val bundle = Bundle()
            // The title is stored under the "babyAge" key and may be null.
            bundle.putString("babyAge", title)
            baby2PlusDeviceFragment.arguments = bundle
            return baby2PlusDeviceFragment
        }
    }
}
