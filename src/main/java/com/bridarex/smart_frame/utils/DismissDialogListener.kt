/*
 * Dialog listener that closes the dialog on both cancel and confirm, and ignores a null dialog.
 */
package com.bridarex.smart_frame.utils

import android.app.Dialog
import listener.DialogActionListener

class DismissDialogListener : DialogActionListener{
    override fun onCancel(dialog: Dialog?) {
        dialog?.dismiss()
    }

    override fun onConfirm(dialog: Dialog?) {
        dialog?.dismiss()
    }
}
