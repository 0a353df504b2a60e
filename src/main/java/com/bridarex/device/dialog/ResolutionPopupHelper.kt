/*
 * Keeps one helper per Context in a shared concurrent map and uses it to build a custom resolution
 * popup anchored to a view. getInstance returns the stored helper or creates and stores one. show
 * builds the popup but does not display it; hidePopup, reached directly or through hideDelayed and
 * dismissDelayed, displays a built popup that is not already showing. dismiss and reset drop the
 * popup and remove the map entry, so the next getInstance for that Context creates a fresh helper.
 */
package com.bridarex.device.dialog

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.enums.PopupAnimation
import popup.PopupConfig
import listener.ResolutionListener
import java.util.concurrent.ConcurrentHashMap

/**
 * 清晰度弹窗
 */
class ResolutionPopupHelper {
    companion object {
        private val instances = ConcurrentHashMap<Context, ResolutionPopupHelper>()

        fun getInstances(): ConcurrentHashMap<Context, ResolutionPopupHelper> {
            return instances
        }

        @JvmStatic
        fun getInstance(context: Context): ResolutionPopupHelper {
            return getOrCreate(context)
        }

        /**
         * If another thread stored a helper between the lookup and putIfAbsent, that stored helper
         * is returned and the new one is dropped.
         */
        private fun getOrCreate(context: Context): ResolutionPopupHelper {
            val instances1 = getInstances()
            var inst = instances1[context]
            if (inst == null) {
                inst = ResolutionPopupHelper(context)
                val old = instances1.putIfAbsent(context, inst)
                if (old != null) {
                    inst = old
                }
            }
            return inst
        }

        fun dismissDelayed(helper: ResolutionPopupHelper) {
            helper.hidePopup()
        }
    }

    private var popupView: BasePopupView? = null
    private val context: Context
    private var dismissImmediately = false

    private constructor(context: Context) {
        this.context = context
        // A new helper starts with no popup. The reset inside dismiss() also removes this context's
        // entry before getOrCreate stores this helper.
        dismiss()
    }
    /**
     * Dismisses only a popup that is showing, but always clears the reference and the map entry.
     */
    fun dismiss() {
        if (popupView?.isShow() == true) {
            popupView?.dismiss()
        }
        reset()
    }
    fun isShowing(): Boolean {
        return popupView?.isShow()== true
    }
    fun reset() {
        popupView = null
        instances.remove(context)
    }

    fun show(
        deviceType: String,
        anchorView: View?,
        currentWindowsView: View?,
        selectedIndex: Int,
        singleMode: Boolean = true,
        listener: ResolutionListener?
    ): ResolutionPopupHelper {
        val customPopup = DeviceRealPlayResolutionPopupView(
            context,
            selectedIndex,
            deviceType,
            singleMode,
            listener
        )
        // Uses the measured height of the current window view, or 100 when none is given.
        val height = if (currentWindowsView != null) currentWindowsView.measuredHeight else 100
        // destroyOnDismiss(false) keeps the popup view after it is dismissed, so the same
        // popupView can be shown again by hidePopup.
        popupView = PopupConfig.PopupBuilder(context)
            .shadowBackground(false)
            .destroyOnDismiss(false)
            .popupHeight(height)
            .atView(anchorView)
            .popupAnimation(PopupAnimation.TranslateFromRight)
            .viewMode(true)
            .asCustom(customPopup)
        return this
    }

    /**
     * Does nothing when no popup was built or it is already showing; with dismissImmediately false
     * it shows the popup.
     */
    fun hidePopup() {
        if (popupView == null || popupView?.isShow() == true) {
            return
        }
        if (dismissImmediately) {
            popupView?.dismiss()
            reset()
        } else {
            popupView?.show()
        }
    }

    /**
     * Runs dismissDelayed on the main thread after delayMills milliseconds, unless
     * dismissImmediately is set.
     */
    fun hideDelayed(delayMills: Long) {
        if (dismissImmediately) {
            return
        }
        Handler(Looper.getMainLooper()).postDelayed({
            dismissDelayed(this)
        }, delayMills)
    }
}
