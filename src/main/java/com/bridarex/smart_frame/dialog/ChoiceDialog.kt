/*
 * Shows a bottom-aligned choice dialog at 90% of screen width with camera, album and cancel
 * entries, and returns the shown dialog. The camera entry reports 1 and the album entry reports 2
 * through onSelect, each after dismissing; cancel and outside touches only dismiss.
 */
package com.bridarex.smart_frame.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.smart_frame.R

object ChoiceDialog {

    fun show(context: Context, onSelect: (Int) -> Unit): Dialog {
        val dialog = Dialog(context, R.style.no_title)
        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.smart_frame_dialog_choice, FrameLayout(context), false)
        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(true)

        val window = dialog.window!!
        val params = window.attributes
        window.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        // The width is set on the attributes object and takes effect once it is assigned back to
        // the window below; a 1080px screen gives 972px.
        params.width = (ScreenUtils.getScreenWidth(context) * 0.9).toInt()

        val tvCamera = contentView.findViewById<TextView>(R.id.camera)
        val tvAlbum = contentView.findViewById<TextView>(R.id.photo_album)
        val tvCancel = contentView.findViewById<TextView>(R.id.cancel)

        window.attributes = params

        tvCamera.setOnClickListener {
            dialog.dismiss()
            onSelect(1) // 拍照
        }

        tvAlbum.setOnClickListener {
            dialog.dismiss()
            onSelect(2) // 相册
        }

        tvCancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
        return dialog
    }
}
