/*
 * Shows a VIP promotion dialog at most once per default MMKV store. show() returns early if a
 * dialog is already on screen or the persisted flag is set. Otherwise it sizes the window, picks
 * renew, view-rights or open content from type, and records the flag after showing. The dialog
 * ignores back and outside taps, so only the action or close button dismisses it; the action also
 * runs onSelect.
 */
package com.bridarex.vip.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.vip.R
import com.tencent.mmkv.MMKV
import java.util.Locale

class VipMainDialog {

    /**
     * Kept so that a second show() is ignored while this one is visible.
     */
    var dialog: Dialog? = null

    /**
     * 显示VIP主页弹窗，只显示一次
     *
     * @param context 上下文
     * @param type 类型 1-续费 2-查看权益 其他-开通
     * @param monthPrice 月价格
     * @param onSelect 操作按钮回调
     */
    fun show(context: Context, type: Int, monthPrice: Double, onSelect: () -> Unit) {
        if (dialog?.isShowing == true) return
        // The flag is written true at the end of each completed show(), so after the first display
        // this line returns for every later call until the stored value changes.
        if (MMKV.defaultMMKV().getBoolean("VIP_RIGHTS_VIEW", false)) return
        val dialog = Dialog(context, R.style.BaseDialogFullStyle)
        val view: View = LayoutInflater.from(context).inflate(
            R.layout.vip_dialog_main,
            FrameLayout(context),
            false
        )
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        val window = dialog.window!!
        val windowLayoutParams = window.attributes
        window.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        val screenHeight = ScreenUtils.getScreenHeight(context)
        val screenWidth = ScreenUtils.getScreenWidth(context)
        // 屏幕宽高比较大时缩小弹窗宽度占比
        val dialogWidthRatio = if (screenWidth.toFloat() / screenHeight > 0.5467512f) 0.4f else 0.95f
        windowLayoutParams.width = (screenWidth * dialogWidthRatio).toInt()
        // Assigning the attributes back is what applies the new width to the window.
        window.attributes = windowLayoutParams
        val rightsView = view.findViewById<AppCompatTextView>(R.id.rightsView)
        val actionView = view.findViewById<AppCompatTextView>(R.id.actionView)
        val closeView = view.findViewById<AppCompatImageView>(R.id.closeView)
        val noneVipView = view.findViewById<AppCompatTextView>(R.id.noneVipView)
        // Any value other than 1 or 2, for example 0, falls through to the open-now content.
        when (type) {
            1 -> {
                // 续费
                rightsView.visibility = View.GONE
                noneVipView.visibility = View.GONE
                actionView.text = context.resources.getString(R.string.vip_renew)
            }

            2 -> {
                // 查看权益
                rightsView.visibility = View.VISIBLE
                noneVipView.visibility = View.GONE
                actionView.text = context.resources.getString(R.string.vip_view_rights)
            }

            else -> {
                // 开通
                rightsView.visibility = View.GONE
                noneVipView.visibility = View.VISIBLE
                // monthPrice is passed as a Double, so the resource's format specifier must accept
                // a floating-point value or String.format throws.
                noneVipView.text =
                    String.format(Locale.getDefault(),
                        context.resources.getString(R.string.vip_month_price),
                        monthPrice
                    )
                actionView.text = context.resources.getString(R.string.vip_open_now)
            }
        }
        actionView.setOnClickListener { onSelectClick(dialog, onSelect, it) }
        closeView.setOnClickListener { onCloseClick(dialog, it) }
        dialog.show()
        // Stored after show() so that the isShowing check at the top sees this instance.
        this.dialog = dialog
        // Written only once the dialog is on screen; if anything above throws, the flag stays
        // unset and the next call tries again.
        MMKV.defaultMMKV().encode("VIP_RIGHTS_VIEW", true)
    }

    companion object {
        private fun onSelectClick(
            dialog: Dialog,
            onSelect: () -> Unit,
            view: View?
        ) {
            // Dismissed before onSelect runs, so whatever onSelect opens is not covered by this
            // dialog.
            dialog.dismiss()
            onSelect()
        }

        private fun onCloseClick(
            dialog: Dialog,
            view: View?
        ) {
            dialog.dismiss()
        }
    }
}
