/*
 * Shows a bottom dialog with Edit, Delete and Cancel that cannot be closed by back press or an
 * outside touch, so one of the three buttons must close it. Edit and Delete run their callback
 * first and then dismiss.
 */
package app.diary.ui

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.feed_diary.R

class EditDeleteDialog {
    fun show(context: Context, onEdit: () -> Unit, onDelete: () -> Unit) {
        val dialog = Dialog(context, R.style.BaseDialogFullStyle)
        val view = LayoutInflater.from(context).inflate(R.layout.diary_dialog_edit, null)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        // With no window the method returns before show, so nothing appears and neither callback
        // can fire.
        val window = dialog.window ?: return
        val layoutParams = window.attributes
        window.setGravity(Gravity.BOTTOM)
        layoutParams.width = (ScreenUtils.getScreenWidth(context) * 0.9).toInt()
        // With bottom gravity, this lifts the dialog 20 dp above the bottom edge.
        layoutParams.y = ScreenUtils.dpToPx(context, 20.0f)
        val tvEdit = view.findViewById<TextView>(R.id.edit)
        val tvDelete = view.findViewById<TextView>(R.id.delete)
        val cancel = view.findViewById<TextView>(R.id.cancel)
        window.attributes = layoutParams
        cancel.setOnClickListener { dialog.dismiss() }
        tvEdit.setOnClickListener {
            onEdit()
            dialog.dismiss()
        }
        tvDelete.setOnClickListener {
            onDelete()
            dialog.dismiss()
        }
        dialog.show()
    }
}
