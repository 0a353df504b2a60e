/*
 * Holds one full-screen dialog in the shared dialog field and shows an image or a video variant of
 * it. Both variants load showImage through Glide into the same image view and wire an open button
 * and a close button. A show call does nothing while the held dialog is showing. Each button
 * dismisses first and then runs the caller's callback.
 */
package obmetix

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.time_diary.R

object ObmeTixDialog {
    /**
     * Static for Java callers through JvmField; null before the first show and after the held
     * dialog is dismissed, and replaced by each show call that gets past the showing check.
     */
    @JvmField
    var dialog: Dialog? = null

    /**
     * Dismissing before onOpen means isAnyDialogShowing already reports false inside the callback,
     * so the callback can show another dialog from this object.
     */
    private fun onImageOpenClick(onOpen: () -> Unit, view: View) {
        dialog?.dismiss()
        onOpen()
    }

    private fun onImageCloseClick(onClose: () -> Unit, view: View) {
        dialog?.dismiss()
        onClose()
    }

    private fun onVideoOpenClick(onOpen: () -> Unit, view: View) {
        dialog?.dismiss()
        onOpen()
    }

    private fun onVideoCloseClick(onClose: () -> Unit, view: View) {
        dialog?.dismiss()
        onClose()
    }


    fun showImageDialog(
        context: Context,
        showImage: String,
        onOpen: () -> Unit,
        onClose: () -> Unit
    ) {
        // Returns silently while a dialog is up, so neither onOpen nor onClose runs for the
        // rejected request.
        if (isAnyDialogShowing()) return
        dialog = Dialog(context, R.style.BaseDialogFullStyle)
        // Dismiss listeners run after dismissal, by which time a button callback may already have
        // stored a newer dialog; the identity check keeps that newer one from being cleared.
        dialog?.setOnDismissListener { d -> if (dialog === d) dialog = null }
        val view = LayoutInflater.from(context).inflate(R.layout.time_capsule_new_image_dialog, null)
        dialog?.setContentView(view)
        // Only outside touches are blocked; a back press can still cancel the dialog, which runs
        // neither callback while the listener still clears the field.
        dialog?.setCanceledOnTouchOutside(false)
        // Views are wired and show is called only inside this block, so with no window the dialog
        // is stored but never shown.
        dialog?.window?.let {
            val layoutParams = it.attributes
            it.setGravity(Gravity.CENTER)
            layoutParams.width = ScreenUtils.getScreenWidth(context)
            layoutParams.height = ScreenUtils.getScreenHeight(context)
            val obmeTixImageView = view.findViewById<AppCompatImageView>(R.id.obmeTixImageView)
            val close = view.findViewById<AppCompatImageView>(R.id.closeCapsuleView)
            val open = view.findViewById<TextView>(R.id.openCapsuleView)
            it.attributes = layoutParams
            GlideProvider.getRequestManager(context)?.load(showImage)?.into(obmeTixImageView)
            open.setOnClickListener { view1 ->
                onImageOpenClick(onOpen, view1)
            }

            close.setOnClickListener { view1 ->
                onImageCloseClick(onClose, view1)
            }
            dialog?.show()
        }
    }

    /**
     * Same steps as showImageDialog with the video layout; showImage is loaded into the image view
     * here too.
     */
    fun showVideoDialog(
        context: Context,
        showImage: String,
        onOpen: () -> Unit,
        onClose: () -> Unit
    ) {
        if (isAnyDialogShowing()) return
        dialog = Dialog(context, R.style.BaseDialogFullStyle)
        dialog?.setOnDismissListener { d -> if (dialog === d) dialog = null }
        val view = LayoutInflater.from(context).inflate(R.layout.time_capsule_new_video_dialog, null)
        dialog?.setContentView(view)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.window?.let {
            val layoutParams = it.attributes
            it.setGravity(Gravity.CENTER)
            layoutParams.width = ScreenUtils.getScreenWidth(context)
            layoutParams.height = ScreenUtils.getScreenHeight(context)
            val obmeTixImageView = view.findViewById<AppCompatImageView>(R.id.obmeTixImageView)
            val close = view.findViewById<AppCompatImageView>(R.id.closeCapsuleView)
            val open = view.findViewById<TextView>(R.id.openCapsuleView)
            it.attributes = layoutParams
            GlideProvider.getRequestManager(context)?.load(showImage)?.into(obmeTixImageView)
            open.setOnClickListener { view1 ->
                onVideoOpenClick(onOpen, view1)
            }

            close.setOnClickListener { view1 ->
                onVideoCloseClick(onClose, view1)
            }
            dialog?.show()
        }
    }

    fun isDialogVisible(): Boolean {
        return dialog?.isShowing ?: false
    }

    fun isAnyDialogShowing(): Boolean {
        return dialog?.isShowing == true
    }
}
