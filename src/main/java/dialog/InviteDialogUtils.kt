package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import com.bridarex.cn.aiothd.R

/**
 * The invitation to share another account's cloud album: who invites (the masked phone number),
 * accept or refuse; closing it any other way only dismisses it.
 */
object InviteDialogUtils {

    @JvmStatic
    fun showInviteDialog(
        context: Context,
        phone: String,
        headImage: String?,
        onAccept: () -> Unit,
        onRefuse: () -> Unit,
        onDismiss: () -> Unit
    ): Dialog {
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.invite_dialog_title)
            .setMessage(context.getString(R.string.invite_dialog_message, phone))
            .setPositiveButton(R.string.invite_dialog_accept) { _, _ -> onAccept() }
            .setNegativeButton(R.string.invite_dialog_refuse) { _, _ -> onRefuse() }
            .create()
        dialog.setOnDismissListener { onDismiss() }
        dialog.show()
        return dialog
    }
}
