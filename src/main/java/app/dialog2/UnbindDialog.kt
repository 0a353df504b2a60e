/*
 * Wraps an unbinding confirmation dialog whose confirm button is enabled only when the typed text
 * matches a specific phrase. The instance keeps the current Dialog in a field so it can be closed
 * later through dismiss(). Confirm only invokes onDelete and leaves the dialog open, while cancel
 * closes it.
 */
package app.dialog2

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baselib.R
import com.bridarex.baselib.util.ScreenUtils
/**
 * 解绑确认 Dialog
 */
class UnbindDialog(private val context: Context) {
    /**
     * Set by show and cleared by dismiss; null means no dialog is held.
     */
    private var dialog: Dialog? = null

    fun show(onDelete: () -> Unit) {
        dialog = Dialog(context, R.style.BaseDialogFullStyle)
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_unbinding_single, FrameLayout(context), false)
        dialog!!.setContentView(dialogView)
        dialog!!.setCanceledOnTouchOutside(true)

        val window = dialog!!.window!!
        val params: WindowManager.LayoutParams = window.attributes
        window.setGravity(Gravity.CENTER)
        // Width is 90% of the screen, e.g. 1080 px gives 972 px; params are applied here, before
        // the content views are wired.
        params.width = (ScreenUtils.getScreenWidth(context) * 0.9).toInt()
        window.attributes = params

        val deleteReason = dialogView.findViewById<AppCompatEditText>(R.id.deleteReason)

        val deleteView = dialogView.findViewById<TextView>(R.id.deleteView)
        // Four segments alternate between two colors; the second string, shown in the asterisk's
        // color, is the phrase the text watcher later requires.
        SpanUtils.with(deleteView)
            .append("*").setForegroundColor(Color.parseColor("#FFF55558"))
            .append(context.resources.getString(R.string.unbind_tips_1))
            .setForegroundColor(Color.parseColor("#FF131317"))
            .append(context.resources.getString(R.string.unbind_tips_2))
            .setForegroundColor(Color.parseColor("#FFF55558"))
            .append(context.resources.getString(R.string.unbind_tips_3))
            .setForegroundColor(Color.parseColor("#FF131317"))
            .create()

        val tvDeleteSure = dialogView.findViewById<TextView>(R.id.tv_delete_sure)
        val tvDeleteCancel = dialogView.findViewById<TextView>(R.id.deleteAccount_cancel)

        deleteReason.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {
                // 输入内容与提示文字一致时才允许确认
                if (s.toString() == context.getString(R.string.unbind_tips_2)) {
                    tvDeleteSure.isEnabled = true
                    tvDeleteSure.alpha = 1.0f
                } else {
                    tvDeleteSure.isEnabled = false
                    tvDeleteSure.alpha = 0.5f
                }
            }
        })

        tvDeleteSure.setOnClickListener {
            // The dialog stays open here; closing it is left to dismiss().
            onDelete()
        }

        tvDeleteCancel.setOnClickListener {
            dismiss()
        }

        dialog!!.show()
    }

    fun dismiss() {
        // Only a showing dialog is dismissed and cancelled, but the field is cleared either way,
        // so a second call does nothing.
        dialog?.let {
            if (it.isShowing) {
                it.dismiss()
                it.cancel()
            }
        }
        dialog = null
    }
}
