/*
 * Dialog listener whose confirm opens WiFiStatusActivity with the shared WIFI_SIGNAL value in a
 * bundle, and whose cancel only closes the dialog.
 */
package com.bridarex.baby2new.fragment

import listener.DialogActionListener
import android.app.Dialog
import android.os.Bundle
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.device.activity.WiFiStatusActivity

class WifiStatusDialogListener(private val fragment : Baby2NewDeviceFragment) : DialogActionListener{
    override fun onConfirm(dialog: Dialog) {
        // Without shared data nothing happens and the dialog stays open.
        if (Baby2NewApp.data == null) return
        val bundle = Bundle()
        bundle.putString(
            "wifi_strength",
            Baby2NewApp.data!!.WIFI_SIGNAL
        )
        bundle.putString(
            "wifi_quality",
            Baby2NewApp.data!!.WIFI_SIGNAL
        )
        ActivityNavigator.startActivity(fragment.mActivity, WiFiStatusActivity::class.java, bundle)
        // The dialog is dismissed only after navigation has been started.
        dialog.dismiss()
    }

    override fun onCancel(dialog: Dialog) {
        dialog.dismiss()
    }
}
