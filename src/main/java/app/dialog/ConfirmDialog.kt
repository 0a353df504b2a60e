/*
 * Builds a platform AlertDialog, shows it and returns it so the caller can dismiss it later; the
 * cancel button just closes it.
 */
package app.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/** A question with cancel and confirm; onConfirm runs on confirm. */
object ConfirmDialog {
    fun show(
        context: Context,
        title: String,
        content: String,
        cancelText: String,
        confirmText: String,
        confirmTextColor: Int? = null,
        onConfirm: () -> Unit
    ): AlertDialog {
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(content)
            .setNegativeButton(cancelText, null)
            .setPositiveButton(confirmText) { _, _ -> onConfirm() }
            .show()
        // The button exists only once the dialog is shown, so the colour is set after show().
        confirmTextColor?.let { dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(it) }
        return dialog
    }
}
