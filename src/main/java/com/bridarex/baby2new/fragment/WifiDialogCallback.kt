/*
 * Listens for actions on a Wi-Fi dialog. Cancel only dismisses it. Confirm puts the device's
 * WIFI_SIGNAL value into a Bundle, opens WiFiStatusActivity with the fragment's context, then
 * dismisses.
 */
package com.bridarex.baby2new.fragment

import listener.DialogActionListener
import android.app.Dialog
import android.os.Bundle

import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.device.activity.WiFiStatusActivity


class WifiDialogCallback(private val fragment: Baby2NewDeviceFragment) : DialogActionListener {

    override fun onCancel(dialog: Dialog) {
        dialog.dismiss()
    }

    override fun onConfirm(dialog: Dialog) {
        val companion = Baby2NewApp.Companion
        // With no device data this returns before dismiss, so the dialog stays open.
        if (companion.getDeviceData() == null) return
        val bundle = Bundle()
        bundle.putString("wifi_strength", companion.getDeviceData()!!.WIFI_SIGNAL)
        bundle.putString("wifi_quality", companion.getDeviceData()!!.WIFI_SIGNAL)
        ActivityNavigator.startActivity(
            fragment.mContext,
            WiFiStatusActivity::class.java, bundle
        )
        dialog.dismiss()
    }
}
