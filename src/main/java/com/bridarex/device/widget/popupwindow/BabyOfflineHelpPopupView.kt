/*
 * Shows a bottom help popup whose title and six text blocks come from string resources. Blocks two
 * and six are each built from three strings, with the middle part in growth_tips_color and the
 * outer parts in basis_black. The close icon only dismisses the popup, while the confirm button
 * dismisses it and then starts DialogManager. Every dismissal resets the shared OfflineHelpState
 * flag to false.
 */
package com.bridarex.device.widget.popupwindow

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SpanUtils
import com.lxj.xpopup.core.BottomPopupView
import com.bridarex.device.R
import manager.DialogManager

/**
 * 宝宝离线帮助弹窗
 */
class BabyOfflineHelpPopupView : BottomPopupView {
    constructor(context: Context) : super(context)

    override fun onDismiss() {
        // The flag is reset before super.onDismiss(), so it already reads false while the
        // dismissal runs.
        OfflineHelpState.isShowing = false
        super.onDismiss()
    }

    override fun onCreate() {
        super.onCreate()
        val closeTv = findViewById<ImageView>(R.id.closeTv)
        val dialogTitle = findViewById<TextView>(R.id.dialog_title)
        val dialogContent1 = findViewById<TextView>(R.id.dialog_content_1)
        val dialogContent2 = findViewById<TextView>(R.id.dialog_content_2)
        val dialogContent3 = findViewById<TextView>(R.id.dialog_content_3)
        val dialogContent4 = findViewById<TextView>(R.id.dialog_content_4)
        val dialogContent5 = findViewById<TextView>(R.id.dialog_content_5)
        val dialogContent6 = findViewById<TextView>(R.id.dialog_content_6)
        closeTv.setOnClickListener {
            if (isShow()) {
                dismiss()
            }
        }
        findViewById<View>(R.id.dialog_confirm)
            .setOnClickListener {
                // Both buttons go through the same isShow() check before dismiss(). The confirm button also
                // starts DialogManager, and only after dismiss() has run.
                if (isShow()) {
                    dismiss()
                    DialogManager.getInstance(context).start()
                }
            }
        val black = resources.getColor(R.color.basis_black, null)
        val yellow = resources.getColor(R.color.growth_tips_color, null)
        dialogTitle.setText(R.string.dialog_baby_offline_help_title)
        dialogContent1.setText(R.string.dialog_baby_offline_help_content_1)
        // Each setForegroundColor applies to the part appended just before it, so the three parts
        // come out black, yellow, black.
        SpanUtils.with(dialogContent2)
            .append(resources.getString(R.string.dialog_baby_offline_help_content_2_1)) //黑色
            .setForegroundColor(black).append(resources.getString(R.string.dialog_baby_offline_help_content_2_2)) //黄色
            .setForegroundColor(yellow).append(resources.getString(R.string.dialog_baby_offline_help_content_2_3)) //黑色
            .setForegroundColor(black).create()
        dialogContent3.setText(R.string.dialog_baby_offline_help_content_3)
        dialogContent4.setText(R.string.dialog_baby_offline_help_content_4)
        dialogContent5.setText(R.string.dialog_baby_offline_help_content_5)
        SpanUtils.with(dialogContent6)
            .append(resources.getString(R.string.dialog_baby_offline_help_content_6_1)) //黑色
            .setForegroundColor(black).append(resources.getString(R.string.dialog_baby_offline_help_content_6_2)) //黄色
            .setForegroundColor(yellow).append(resources.getString(R.string.dialog_baby_offline_help_content_6_3)) //黑色
            .setForegroundColor(black).create()
    }

    override fun getImplLayoutId(): Int {
        return R.layout.popup_baby_offline_help
    }
}

/**
 * One process-wide flag shared by all instances; this popup only ever sets it to false.
 */
internal object OfflineHelpState {
    var isShowing = false
}
