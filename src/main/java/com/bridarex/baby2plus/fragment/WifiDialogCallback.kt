/*
 * Handles a dialog's buttons: cancel only closes it, while confirm opens the WiFi status screen
 * with signal values from app-wide data and then closes it.
 */
package com.bridarex.baby2plus.fragment

import listener.DialogActionListener
import android.app.Dialog
import android.os.Bundle
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.device.activity.WiFiStatusActivity

class WifiDialogCallback(
    private val fragment: Baby2PlusDeviceFragment,
) : DialogActionListener {
    override fun onCancel(dialog: Dialog) {
        dialog.dismiss()
    }

    override fun onConfirm(dialog: Dialog) {
        // Without data, confirm returns early and the dialog stays open.
        if (Baby2PlusApp.data == null) return
        val bundle = Bundle().apply {
            putString("wifi_strength", Baby2PlusApp.data!!.WIFI_SIGNAL)
            putString("wifi_quality", Baby2PlusApp.data!!.WIFI_SIGNAL)
        }
        // The screen is started from the fragment's context before the dialog is dismissed.
        ActivityNavigator.startActivity(fragment.mContext, WiFiStatusActivity::class.java, bundle)
        dialog.dismiss()
    }
}
