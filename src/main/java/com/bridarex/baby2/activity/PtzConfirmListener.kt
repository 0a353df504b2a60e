/*
 * Handles the PTZ tracking confirm dialog raised by Baby2SettingSleepActivity. Cancel restores the
 * switch, and confirm sends the PTZ_TRACK command that matches the switch state.
 */
package com.bridarex.baby2.activity

import android.app.Dialog

import listener.DialogActionListener

class PtzConfirmListener(
    private val mActivity: Baby2SettingSleepActivity?
) : DialogActionListener {
    override fun onCancel(dialog: Dialog) {
        dialog.dismiss()
        // The switch toggled on click, so cancelling flips it back.
        mActivity!!.getPtzSwitch().setChecked(!mActivity!!.getPtzSwitch().isChecked())
    }

    override fun onConfirm(dialog: Dialog) {
        // For example, a checked switch sends "PTZ_TRACK,1".
        if (!mActivity!!.getPtzSwitch().isChecked()) {
            mActivity!!.sendCommandFromDialog("PTZ_TRACK,0")
        } else {
            mActivity!!.sendCommandFromDialog("PTZ_TRACK,1")
        }
        dialog.dismiss()
    }
}
