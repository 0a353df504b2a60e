/*
 * Adapts two plain callbacks to DialogActionListener: each button click dismisses the dialog, if
 * one is given, and then runs its matching callback.
 */
package com.bridarex.smart_frame.base

import android.app.Dialog
import dialog.DialogActionListener

class DialogClickListener(
    private val onCancel: (() -> Unit),
    private val onConfirm: (() -> Unit)
) : DialogActionListener {

    override fun onCancelClick(dialog: Dialog?) {
        // A null dialog skips the dismiss, but the callback still runs.
        dialog?.dismiss()
        onCancel()
    }

    override fun onConfirmClick(dialog: Dialog?) {
        dialog?.dismiss()
        onConfirm()
    }
}
