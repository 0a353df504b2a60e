/*
 * Handles the Wi-Fi strength dialog's buttons. Cancel only closes the dialog. Confirm passes the
 * shared app data's WIFI_SIGNAL to WiFiStatusActivity in a Bundle, then closes the dialog.
 */
package com.bridarex.baby4.fragment

import android.app.Dialog
import android.os.Bundle
import com.bridarex.baby4.base.Baby4App
import com.bridarex.device.activity.WiFiStatusActivity
import listener.DialogActionListener

class WifiStrengthDialogListener(
    private val fragment: Baby4DeviceFragment
) : DialogActionListener {
    override fun onCancel(dialog: Dialog) {
        dialog.dismiss()
    }

    override fun onConfirm(dialog: Dialog) {
        // If no app data is loaded, confirm opens no page and only falls through to the dismiss
        // below.
        Baby4App.data?.let { data ->
            val bundle = Bundle().apply {
                putString("wifi_strength", data.WIFI_SIGNAL)
                putString("wifi_quality", data.WIFI_SIGNAL)
            }
            fragment.openPage(WiFiStatusActivity::class.java, bundle)
        }
        dialog.dismiss()
    }

}
