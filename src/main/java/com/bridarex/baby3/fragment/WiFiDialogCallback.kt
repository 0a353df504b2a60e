/*
 * Dialog listener that, on confirm, opens WiFiStatusActivity with the WIFI_SIGNAL value from
 * Baby3App data and then dismisses; on cancel it only dismisses.
 */
package com.bridarex.baby3.fragment

import android.app.Dialog
import android.os.Bundle
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.device.activity.WiFiStatusActivity
import listener.DialogActionListener

class WiFiDialogCallback(private val fragment: Baby3DeviceFragment) : DialogActionListener {
    override fun onConfirm(dialog: Dialog) {
        // With no shared data this returns before dismiss, so the dialog stays open.
        if (Baby3App.data == null) {
            return
        }

        val bundle = Bundle().apply {
            putString("wifi_strength",Baby3App.data!!.WIFI_SIGNAL)
            putString("wifi_quality",Baby3App.data!!.WIFI_SIGNAL)
        }
        ActivityNavigator.startActivity(fragment.mContext, WiFiStatusActivity::class.java, bundle)

        dialog.dismiss()
    }

    override fun onCancel(dialog: Dialog) {
        dialog.dismiss()
    }
}
