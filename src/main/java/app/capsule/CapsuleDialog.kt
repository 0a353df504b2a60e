/*
 * Shows one full-screen modal at a time with an image loaded from a string source, plus an open
 * button and a close button that each dismiss the modal before running their own callback. The
 * single Dialog lives in a shared field. Both show functions refuse to build a new one while the
 * stored dialog is showing. The dismiss listener clears the field only if the dismissed dialog is
 * still the stored one. The image and video variants differ only in the layout they inflate.
 */
package app.capsule

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.time_diary.R

object CapsuleDialog {
    /**
     * Holds the current dialog and is reset to null on dismissal, which lets the next show call
     * build a fresh one.
     */
    private var dialog: Dialog? = null


    fun showImageDialog(
        context: Context, showImage: String,
        onOpen: () -> Unit,
        onClose: () -> Unit
    ) {
        // A call made while a dialog is visible does nothing, so the visible dialog is neither
        // replaced nor stacked over.
        if (isDialogShowing()) return
        dialog = Dialog(context, R.style.BaseDialogFullStyle)
        // Identity check: if a newer dialog has already been stored, an older dialog's dismissal
        // leaves the field alone.
        dialog?.setOnDismissListener { d -> if (dialog === d) dialog = null }
        val view = LayoutInflater.from(context).inflate(R.layout.time_capsule_new_image_dialog, null)
        dialog?.setContentView(view)
        // Taps outside the dialog do not close it.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.window?.let {
            val layoutParams = it.attributes
            // These size changes edit the attributes object only and take effect once it is
            // assigned back to the window below.
            with(layoutParams) {
                it.setGravity(Gravity.CENTER)
                width = ScreenUtils.getScreenWidth(context)
                height = ScreenUtils.getScreenHeight(context)
            }
            val obmeTixImageView = view.findViewById<AppCompatImageView>(R.id.obmeTixImageView)
            val closeCapsuleView = view.findViewById<AppCompatImageView>(R.id.closeCapsuleView)
            val openCapsuleView = view.findViewById<TextView>(R.id.openCapsuleView)
            // Reassigning the attributes applies the full-screen width and height along with the
            // centred gravity.
            it.attributes = layoutParams
            // If no request manager is returned, the image view stays empty and the dialog is
            // still shown.
            GlideProvider.getRequestManager(context)
                ?.load(showImage)
                ?.into(obmeTixImageView)
            // Dismissing first means the dialog no longer reports showing when onOpen runs, so the
            // callback can open another capsule dialog.
            openCapsuleView.setOnClickListener {
                dialog?.dismiss()
                onOpen.invoke()
            }
            closeCapsuleView.setOnClickListener {
                dialog?.dismiss()
                onClose.invoke()
            }
            // Show is called only inside the window block, so a dialog without a window is built
            // but never displayed.
            dialog?.show()
        }
    }

    /**
     * Gives the same result as isDialogShowing: false when no dialog is stored or it is hidden.
     */
    fun isShowing(): Boolean {
        return dialog?.isShowing ?: false
    }

    fun isDialogShowing(): Boolean {
        return dialog?.isShowing == true
    }


    /**
     * Same flow as showImageDialog, but it inflates the video layout; showImage is still loaded as
     * an image into the view with the same id.
     */
    fun showVideoDialog(
        context: Context, showImage: String,
        onOpen: () -> Unit,
        onClose: () -> Unit
    ) {
        if (isDialogShowing()) return
        dialog = Dialog(context, R.style.BaseDialogFullStyle)
        dialog?.setOnDismissListener { d -> if (dialog === d) dialog = null }
        val view = LayoutInflater.from(context).inflate(R.layout.time_capsule_new_video_dialog, null)
        dialog?.setContentView(view)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.window?.let {
            val layoutParams = it.attributes
            with(layoutParams) {
                it.setGravity(Gravity.CENTER)
                width = ScreenUtils.getScreenWidth(context)
                height = ScreenUtils.getScreenHeight(context)
            }
            val obmeTixImageView = view.findViewById<AppCompatImageView>(R.id.obmeTixImageView)
            val closeCapsuleView = view.findViewById<AppCompatImageView>(R.id.closeCapsuleView)
            val openCapsuleView = view.findViewById<TextView>(R.id.openCapsuleView)
            it.attributes = layoutParams
            GlideProvider.getRequestManager(context)
                ?.load(showImage)
                ?.into(obmeTixImageView)
            openCapsuleView.setOnClickListener {
                dialog?.dismiss()
                onOpen.invoke()
            }
            closeCapsuleView.setOnClickListener {
                dialog?.dismiss()
                onClose.invoke()
            }
            dialog?.show()
        }
    }

}
