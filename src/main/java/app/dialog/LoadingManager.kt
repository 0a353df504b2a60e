package app.dialog

import android.app.Activity
import app.dialog2.LoadingDialog

/**
 * The one loading dialog that fragments and helpers show over their activity: set the message,
 * show it on an activity, hide it when the work is done.
 */
object LoadingManager {

    private var dialog: LoadingDialog? = null
    private var message: String = ""

    fun builder(): LoadingManager = this

    fun getInstance(): LoadingManager = this

    fun get(): LoadingManager = this

    /** The message of the next showing. */
    fun showLoading(text: String?): LoadingManager = message(text)

    fun message(text: String?): LoadingManager {
        message = text ?: ""
        dialog?.setMessage(message)
        return this
    }

    /** Shows the dialog on the activity, replacing one that is showing on another activity. */
    fun show(activity: Activity?) {
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        if (dialog?.ownerActivity !== activity) {
            cancel()
            dialog = LoadingDialog(activity).also { it.setOwnerActivity(activity) }
        }
        dialog?.setMessage(message)?.show()
    }

    /** Hides the dialog; the text becomes the message of its next showing. */
    fun hide(text: String? = null) {
        message = text ?: ""
        dialog?.takeIf { it.isShowing }?.dismiss()
    }

    fun isShowing(): Boolean = dialog?.isShowing == true

    fun dismiss() = cancel()

    /** Hides the dialog and lets go of its activity. */
    fun cancel() {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }
}
