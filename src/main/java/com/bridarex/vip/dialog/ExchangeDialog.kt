/*
 * Shows a bottom sheet with one code input and passes the typed text to the caller when the
 * confirm card is tapped. show wires the click in initView before setting the view as the sheet's
 * content.
 */
package com.bridarex.vip.dialog

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import app.dialog2.BottomSheetInputDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bridarex.vip.R

class ExchangeDialog {
    fun show(activity: Activity, onConfirm: (String) -> Unit) {
        val dialog = BottomSheetInputDialog(activity, R.style.BottomSheetDialogStyle)

        val view = activity.layoutInflater.inflate(R.layout.vip_dialog_exchange, FrameLayout(activity), false).also {
            initView(it, dialog, onConfirm)
        }

        dialog.setContentView(view)
        dialog.show()
    }

    private fun initView(view: View, dialog: BottomSheetDialog, onConfirm: (String) -> Unit) {
        val confirmCardView = view.findViewById<CardView>(R.id.confirmCardView)
        val welfareCodeInput = view.findViewById<AppCompatEditText>(R.id.welfareCodeInput)

        confirmCardView.setOnClickListener {
            // A null Editable becomes an empty string, so onConfirm always gets a non-null value
            // even when nothing was typed. The sheet closes only after the callback returns.
            val content = welfareCodeInput.text?.toString()
            onConfirm.invoke(content ?: "")
            dialog.dismiss()
        }
    }
}
