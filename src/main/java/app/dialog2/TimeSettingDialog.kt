/*
 * Shows a small popup near the top-right corner with two choices, reports 0 or 1 to the caller and
 * closes itself after either pick.
 */
package app.dialog2

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.bridarex.baselib.R
import com.bridarex.baselib.util.ScreenUtils
object TimeSettingDialog {

    fun show(
        mContext: Context,
        tartView: View,
        onSelect: (Int) -> Unit
    ) {
        val dialog = Dialog(mContext, R.style.BaseDialogFullStyle)
        val dialogView = LayoutInflater.from(mContext)
            .inflate(R.layout.dialog_time_dairy_setting, FrameLayout(mContext), false)
        dialog.setContentView(dialogView)
        dialog.setCanceledOnTouchOutside(true)

        val window: Window = dialog.window!!
        val params: WindowManager.LayoutParams = window.attributes

        // With END gravity, x is measured inward from the right edge, so the popup sits 5 dp from
        // that edge.
        window.setGravity(Gravity.TOP or Gravity.END)
        val all_img = dialogView.findViewById<TextView>(R.id.allImage)
        val setting = dialogView.findViewById<TextView>(R.id.setting)

        params.x = ScreenUtils.dpToPx(mContext, 5f)
        // y is 95% of the anchor's height, e.g. an anchor 200 px tall gives 190 px; an anchor not
        // yet measured has height 0 and gives 0.
        params.y = (tartView.height * 0.95).toInt()

        window.attributes = params

        all_img.setOnClickListener {
            // The callback runs before dismiss, so it sees the dialog still showing.
            onSelect(0)
            dialog.dismiss()
        }
        setting.setOnClickListener {
            onSelect(1)
            dialog.dismiss()
        }

        dialog.show()
    }
}
