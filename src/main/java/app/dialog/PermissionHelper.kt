/*
 * Shows a CommonDialog confirmation with the recycle text, and a bottom sheet whose trimmed entry
 * goes to onConfirm. Each dialog closes itself before its callback runs, and neither keeps state
 * between calls.
 */
package app.dialog

import android.app.Activity
import android.app.Dialog
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import app.dialog2.BottomSheetInputDialog
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.cloud.R
import listener.DialogActionListener

/**
 * The cloud drive's two small dialogs: a confirmation before files go away, and a line of text to
 * name a folder.
 */
object PermissionHelper {

    fun showConfirmDialog(activity: Activity, onCancel: () -> Unit, onConfirm: () -> Unit) {
        CommonDialog.getOrCreate(activity)
            .setContent(activity.getString(R.string.cloud_recycle_confirm))
            .setCancelText(activity.getString(R.string.dialog_negative_button_cancel))
            .setConfirmText(activity.getString(R.string.confirm))
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog?) {
                    dialog?.dismiss()
                    onCancel()
                }

                override fun onConfirm(dialog: Dialog?) {
                    dialog?.dismiss()
                    onConfirm()
                }
            })
            .show()
    }

    /**
     * An empty entry is not handed on.
     */
    fun showInputDialog(activity: Activity, title: String, text: String, onConfirm: (String) -> Unit) {
        val dialog = BottomSheetInputDialog(activity, R.style.BottomSheetDialogStyle)
        // A throwaway FrameLayout parent lets the layout's root keep its layout parameters, while
        // attachToRoot false leaves the view free for setContentView.
        val view = activity.layoutInflater.inflate(R.layout.cloud_dialog_input, FrameLayout(activity), false)
        // An empty title falls back to the create-album text.
        view.findViewById<TextView>(R.id.inputTitle).text = title.ifEmpty { activity.getString(R.string.cloud_create_album) }
        val input = view.findViewById<EditText>(R.id.inputText)
        input.setText(text)
        view.findViewById<TextView>(R.id.inputConfirm).setOnClickListener {
            // The text is trimmed first, so an entry of only spaces counts as empty and the sheet
            // stays open.
            val content = input.text.toString().trim()
            if (content.isNotEmpty()) {
                dialog.dismiss()
                onConfirm(content)
            }
        }
        dialog.setContentView(view)
        dialog.show()
    }
}
