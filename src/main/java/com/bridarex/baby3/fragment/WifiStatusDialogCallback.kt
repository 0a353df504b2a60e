/*
 * Listens to a Wi-Fi status dialog: cancel only dismisses, while confirm copies the signal from
 * Baby3App.data into a Bundle, opens WiFiStatusActivity from the fragment's context, then
 * dismisses.
 */
package com.bridarex.baby3.fragment

import android.app.Dialog
import android.os.Bundle
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.device.activity.WiFiStatusActivity
import listener.DialogActionListener

class WifiStatusDialogCallback(private val fragment: Baby3DeviceFragment) :
    DialogActionListener {
    override fun onCancel(dialog: Dialog) {
        dialog.dismiss()
    }

    override fun onConfirm(dialog: Dialog) {
        // Without device data, confirm returns early and the dialog stays shown.
        if (Baby3App.data == null) {
            return
        }
        val bundle = Bundle()
        bundle.putString(
            "wifi_strength",
            Baby3App.data!!.WIFI_SIGNAL
        )
        bundle.putString(
            "wifi_quality",
            Baby3App.data!!.WIFI_SIGNAL
        )
        ActivityNavigator.startActivity(
            fragment.context,
            WiFiStatusActivity::class.java,
            bundle
        )
        dialog.dismiss()
    }
}
