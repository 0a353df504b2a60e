/*
 * Keeps one XPopup popup holding BabyProTencentPlaybackCalendarPopupView. show builds it from the
 * given anchor view, date, schemes and listeners, and stores it for the hide and dismiss calls.
 * dismissAfterDelay runs hidePopup later on the main thread.
 */
package playback.calendar

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import c8.a_2
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.babyprotencent.view.popup.BabyProTencentPlaybackCalendarPopupView
import g8.f_2

object CalendarPopupManager {
    private var popupView: BasePopupView? = null
    private var dismissImmediately = false

    fun onDelayElapsed() {
        hidePopup()
    }

    fun dismissPopup() {
        if (popupView != null) {
            if (popupView!!.H()) {
                popupView!!.v()
            }
        }
        popupView = null
    }

    val isPopupShowing: Boolean
        get() = popupView != null && popupView!!.H()

    fun show(
        mContext: Context,
        view: View?,
        selectedDate: IntArray?,
        schemes: List<String>?,
        selectListener: DateSelectCallback?,
        listener: f_2?
    ): CalendarPopupManager {
        val popupView = BabyProTencentPlaybackCalendarPopupView(
            mContext,
            false,
            selectedDate,
            schemes,
            selectListener
        )
        // Replaces any stored popup; a previous one is not dismissed here.
        this.popupView = a_2.a_3(mContext)
            .f(false)
            .e(false)
            .b(view)
            .o(listener)
            .a(popupView)
        return this
    }

    /**
     * Acts only when H() is false. With dismissImmediately set it calls v() and drops the
     * reference; otherwise it calls Q() and keeps the reference.
     */
    fun hidePopup() {
        if (popupView != null) {
            if (!popupView!!.H()) {
                if (dismissImmediately) {
                    popupView!!.v()
                    popupView = null
                } else {
                    popupView!!.Q()
                }
            }
        }
    }

    fun dismissAfterDelay(delayMillis: Long) {
        if (dismissImmediately) {
            return
        }
        // The Handler is not kept, so this call cannot be cancelled and acts on whatever popup is
        // stored when it fires.
        Handler(Looper.getMainLooper()).postDelayed({ this.onDelayElapsed() }, delayMillis)
    }
}
