/*
 * Shows a bottom sheet that confirms either an exchange or a claim of points. show() builds the
 * sheet and inflates the layout. bindContent() fills the title and tip text according to
 * isExchange and wires the confirm button. The companion's onConfirmClick() then runs the caller's
 * callback and closes the sheet.
 */
package com.bridarex.vip.dialog

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.dialog2.BottomSheetInputDialog
import com.bridarex.vip.R
import java.util.Locale

class ExchangeSuccessDialog {

    fun show(
        activity: Activity,
        isExchange: Boolean,
        points: Int,
        onConfirm: (String) -> Unit,
    ) {
        val dialog = BottomSheetInputDialog(
            activity,
            R.style.BottomSheetDialogStyle
        )
        val rootView = FrameLayout(activity)
        // Inflating against a throwaway FrameLayout with attach=false lets the layout's root
        // params resolve without adding the view to any parent, so setContentView can take it as
        // is.
        val view = activity.layoutInflater.inflate(
            R.layout.vip_dialog_exchange_success,
            rootView,
            false
        )
        bindContent(activity, view, isExchange, points, dialog, onConfirm)
        dialog.setContentView(view)
        dialog.show()
    }

    fun bindContent(
        activity: Activity,
        view: View,
        isExchange: Boolean,
        points: Int,
        dialog: BottomSheetDialog,
        onConfirm: (String) -> Unit,
    ) {
        val confirmCardView = view.findViewById<CardView>(R.id.confirmCardView)
        val titleView = view.findViewById<TextView>(R.id.titleView)
        val successTips = view.findViewById<TextView>(R.id.successTips)
        titleView.text = if (isExchange) {
            activity.getString(R.string.vip_exchange_success)
        } else {
            activity.getString(R.string.vip_get_success)
        }
        // points is read only in the non-exchange branch; an exchange always shows the fixed tip.
        // For example, points 50 reaches the format string as the text "50".
        if (isExchange) {
            successTips.text = activity.getString(R.string.vip_exchange_success_0)
        } else {
            successTips.text = String.format(
                Locale.getDefault(),
                activity.getString(R.string.vip_get_success_0),
                points.toString()
            )
        }
        confirmCardView.setOnClickListener {
            onConfirmClick(onConfirm, dialog, it)
        }
    }

    companion object {
        private fun onConfirmClick(
            onConfirm: (String) -> Unit,
            dialog: BottomSheetDialog,
            it: View?
        ) {
            // The callback runs before dismiss, so it is called while the sheet is still open. Its
            // argument is constant and carries nothing from the view.
            onConfirm.invoke("")
            dialog.dismiss()
        }
    }
}
