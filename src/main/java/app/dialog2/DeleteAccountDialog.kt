/*
 * Builds and shows a centered account-deletion confirmation dialog that collects a reason and
 * hands it to the caller. The confirm button depends on two inputs, the agreement checkbox and the
 * reason text. The row click handler and the text watcher both recompute the same rule, so the
 * button follows whichever input changed last. Window width is set on the params early and written
 * back just before show.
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
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baselib.R
import com.bridarex.baselib.util.ScreenUtils
object DeleteAccountDialog {

    /**
     * 单一账号注销确认 Dialog
     */
    fun show(
        context: Context,
        onConfirm: (String) -> Unit
    ) {
        val dialog = Dialog(context, R.style.BaseDialogFullStyle)
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_delete_account_single, FrameLayout(context), false)
        dialog.setContentView(dialogView)
        dialog.setCanceledOnTouchOutside(true)

        // Without a window the function returns before any listener is attached, so the dialog is
        // never shown and onConfirm is never called.
        val window = dialog.window ?: return
        val params: WindowManager.LayoutParams = window.attributes
        window.setGravity(Gravity.CENTER)
        // Width is 85% of the screen, e.g. 1080 px gives 918 px; it takes effect only once params
        // are written back before show.
        params.width = (ScreenUtils.getScreenWidth(context) * 0.85).toInt()

        // 初始化视图
        val deleteReason = dialogView.findViewById<AppCompatEditText>(R.id.deleteReason)
        val boxAgree = dialogView.findViewById<CheckBox>(R.id.box_agree)
        val rlAgree = dialogView.findViewById<LinearLayout>(R.id.rl_agree)

        // 设置文本样式
        val deleteView = dialogView.findViewById<TextView>(R.id.reasonView)
        // The asterisk and the tips text share one color and the reason label uses another, giving
        // a three-part colored line.
        SpanUtils.with(deleteView)
            .append("*").setForegroundColor(Color.parseColor("#FFF55558"))
            .append(context.resources.getString(R.string.delete_account_reason))
            .setForegroundColor(Color.parseColor("#FF131317"))
            .append(context.resources.getString(R.string.delete_account_tips))
            .setForegroundColor(Color.parseColor("#FFF55558"))
            .create()

        val tvDeleteSure = dialogView.findViewById<TextView>(R.id.tv_delete_sure)
        val tvDeleteCancel = dialogView.findViewById<TextView>(R.id.deleteAccount_cancel)

        // 设置监听器
        rlAgree.setOnClickListener {
            // Tapping anywhere on the row flips the checkbox, and the button state is then
            // recomputed from the new value.
            boxAgree.isChecked = !boxAgree.isChecked
            // 更新确认按钮状态
            tvDeleteSure.isEnabled = boxAgree.isChecked && deleteReason.text?.length ?: 0 > 4
            tvDeleteSure.alpha = if (boxAgree.isChecked && deleteReason.text?.length ?: 0 > 4) 1f else 0.5f
        }

        // 监听输入框变化
        deleteReason.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // 更新确认按钮状态
                tvDeleteSure.isEnabled = boxAgree.isChecked && s?.length ?: 0 > 4
                tvDeleteSure.alpha = if (boxAgree.isChecked && s?.length ?: 0 > 4) 1f else 0.5f
            }
        })

        tvDeleteSure.setOnClickListener {
            dialog.dismiss()
            // The dialog is dismissed first, but the view still holds its text, which is passed
            // untrimmed, or as an empty string if the text is null.
            val reason = deleteReason.text?.toString() ?: ""
            onConfirm(reason)
        }

        tvDeleteCancel.setOnClickListener {
            dialog.dismiss()
        }

        window.attributes = params
        dialog.show()
    }
}
