package com.bridarex.magicbox.ui.dialog

import android.app.Activity
import android.content.Context
import app.dialog2.LoadingDialog
import com.blankj.utilcode.util.ActivityUtils

/** One loading dialog over the top page whose message follows the speech being recognised. */
object LoadingDialogHelper {
    private var dialog: LoadingDialog? = null

    val instance: LoadingDialogHelper get() = this

    fun show(message: String) {
        val activity: Activity = ActivityUtils.getTopActivity() ?: return
        dismiss()
        dialog = LoadingDialog(activity).setMessage(message).also { it.show() }
    }

    fun updateMessage(message: String) {
        dialog?.setMessage(message)
    }

    /** Shows the dialog over the page of context when none is showing yet. */
    fun updateSwitchVisibility(context: Context) {
        if (dialog?.isShowing != true && context is Activity) {
            dialog = LoadingDialog(context).setMessage("").also { it.show() }
        }
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
