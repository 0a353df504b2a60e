package com.bridarex.device.widget.popupwindow

import android.app.Activity
import com.lxj.xpopup.XPopup

/**
 * Opens the device popups of the pairing pages.
 */
object DevicePopupHelper {

    /** The notice to read before binding; onConfirm runs once the user confirms it. */
    fun showConfirm(activity: Activity, onConfirm: () -> Unit) {
        XPopup.Builder(activity)
            .asCustom(Baby3ReadMeBeforeBindPopupView(activity) { onConfirm() })
            .show()
    }
}
