/*
 * Handles the two buttons of a Wi-Fi status dialog. On confirm, it reads the app-wide device data
 * and puts its WIFI_SIGNAL into a bundle under both "wifi_strength" and "wifi_quality". It then
 * opens WiFiStatusActivity from the fragment's activity and dismisses the dialog. Cancel only
 * dismisses.
 */
package com.bridarex.baby2.fragment

import android.app.Dialog
import android.os.Bundle

import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.device.activity.WiFiStatusActivity

import listener.DialogActionListener

class WifiStatusDialogListener(private val fragment: Baby2DeviceFragment) :
    DialogActionListener {

    override fun onConfirm(dialog: Dialog) {
        // Without device data, nothing is opened and the dialog is left showing.
        if (Baby2App.data == null) {
            return
        }
        val bundle = Bundle().apply {
            putString("wifi_strength", Baby2App.data!!.WIFI_SIGNAL)
        }

        val bean = Baby2App.data!!
        bundle.putString("wifi_quality", bean.WIFI_SIGNAL)

        ActivityNavigator.start(
            fragment.activity,
            WiFiStatusActivity::class.java,
            bundle
        )
        dialog.dismiss()
    }

    override fun onCancel(dialog: Dialog) {
        dialog.dismiss()
    }
}
