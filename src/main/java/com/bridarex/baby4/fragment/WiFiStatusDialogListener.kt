/*
 * Handles the dialog's two buttons. Cancel only dismisses the dialog. Confirm opens the Wi-Fi
 * status screen with the stored signal value when app data exists, then dismisses the dialog
 * either way.
 */
package com.bridarex.baby4.fragment

import android.app.Dialog
import android.os.Bundle
import com.bridarex.baby4.base.Baby4App
import com.bridarex.device.activity.WiFiStatusActivity
import listener.DialogActionListener

/**
 * Dialog listener that opens the Wi-Fi status screen with the current signal value on confirm.
 */
class WiFiStatusDialogListener(private val fragment: Baby4DeviceFragment) : DialogActionListener {

    override fun onCancel(dialog: Dialog) {
        dialog.dismiss()
    }

    override fun onConfirm(dialog: Dialog) {
        val data = Baby4App.data
        if (data != null) {
            val bundle = Bundle()
            // Both bundle keys receive the same WIFI_SIGNAL value.
            bundle.putString("wifi_strength", data.WIFI_SIGNAL)
            bundle.putString("wifi_quality", data.WIFI_SIGNAL)
            fragment.launchActivity(WiFiStatusActivity::class.java, bundle)
        }
        dialog.dismiss()
    }
}
