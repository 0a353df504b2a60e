package dialog

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import com.bridarex.device_share.R

/**
 * Asks for the name under which a shared account shows on the share pages; OK hands the trimmed
 * text to the listener.
 */
class ShareNicknameDialog {

    private var listener: ((String) -> Unit)? = null

    fun setOnNicknameListener(listener: (String) -> Unit): ShareNicknameDialog {
        this.listener = listener
        return this
    }

    fun show(activity: Activity, current: String?) {
        val input = EditText(activity)
        input.setText(current.orEmpty())
        input.setHint(R.string.enter_nickname)
        AlertDialog.Builder(activity)
            .setTitle(R.string.nickname)
            .setView(input)
            .setNegativeButton(R.string.common_dialog_cancel, null)
            .setPositiveButton(R.string.common_dialog_ok) { _, _ ->
                listener?.invoke(input.text.toString().trim())
            }
            .show()
    }
}
