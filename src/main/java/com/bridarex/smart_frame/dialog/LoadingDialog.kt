/*
 * Builds a centred loading dialog with a message and an optionally animated icon, and returns it
 * without showing it, so the caller must call show and dismiss. Outside touches don't cancel it.
 */
package com.bridarex.smart_frame.dialog

import android.app.Dialog
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bridarex.smart_frame.R
import resource.ResourceUtils

object LoadingDialog {

    fun show(
        activity: AppCompatActivity,
        text: String,
        drawable: Drawable?
    ): Dialog {
        val dialog = Dialog(activity, R.style.BaseDialogFullStyle)
        val contentView = LayoutInflater.from(activity)
            .inflate(R.layout.smart_frame_dialog_loading, FrameLayout(activity), false)
        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(false)

        dialog.window?.setGravity(Gravity.CENTER)

        val loadingView = contentView.findViewById<AppCompatImageView>(R.id.loadingView)
        val loadTextView = contentView.findViewById<AppCompatTextView>(R.id.loadTextView)

        loadTextView.text = text
        // The given drawable itself is tinted white and used as the image view's background; a
        // null drawable leaves no icon.
        drawable?.setTint(ResourceUtils.getColor(R.color.white))
        loadingView.background = drawable

        // Starting is posted to the view's queue so it runs after this method returns; only
        // Animatable drawables animate.
        loadingView.post {
            (drawable as? Animatable)?.start()
        }

        return dialog
    }
}
