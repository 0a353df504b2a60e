/*
 * Shows a bottom sheet warning whose card button only dismisses it; nothing is reported back to
 * the caller.
 */
package com.bridarex.smart_frame.dialog

import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.bridarex.smart_frame.R
import com.google.android.material.bottomsheet.BottomSheetDialog

object WarnDialog {

    fun show(activity: AppCompatActivity) {
        val dialog = BottomSheetDialog(activity, R.style.BottomSheetDialogStyle)
        val contentView = activity.layoutInflater
            .inflate(R.layout.smart_frame_dialog_warn, FrameLayout(activity), false)

        contentView.findViewById<CardView>(R.id.knowCardView).setOnClickListener {
            dialog.dismiss()
        }

        dialog.setContentView(contentView)
        dialog.show()
    }

}
