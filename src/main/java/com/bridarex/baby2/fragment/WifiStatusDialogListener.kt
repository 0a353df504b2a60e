package com.bridarex.baby2.fragment

import android.app.Dialog
import android.os.Bundle

import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.device.activity.WiFiStatusActivity

import dialog.DialogActionListener

class WifiStatusDialogListener(private val fragment: Baby2DeviceFragment) :
    DialogActionListener {

    override fun openWifiStatus(dialog: Dialog) {
        // With no device data, returns early and leaves the dialog open.
        if (Baby2App.baby2Data() == null) {
            return
        }
        // Both wifi_strength and wifi_quality carry the same WIFI_SIGNAL value.
        val bundle = Bundle().apply {
            putString("wifi_strength", Baby2App.baby2Data()!!.WIFI_SIGNAL)
        }

        val bean = Baby2App.baby2Data()!!
        bundle.putString("wifi_quality", bean.WIFI_SIGNAL)

        ActivityNavigator.updateSwitchVisibility(
            fragment.activity,
            WiFiStatusActivity::class.java,
            bundle
        )
        // Dismissed only after navigation has been requested.
        dialog.dismiss()
    }

    override fun cancelDialog(dialog: Dialog) {
        dialog.dismiss()
    }
}
