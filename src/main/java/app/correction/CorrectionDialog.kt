/*
 * Shows a one-time tip dialog that plays a looping PAG animation and has close and confirm
 * buttons. Calls to show() do nothing while an earlier dialog is still showing, or once the MMKV
 * flag BABY4_CORRECTION_TIPS is true. Otherwise show() builds the dialog and sizes it from the
 * screen aspect ratio. It then shows the dialog, keeps it in the singleton field and stores the
 * flag, so every later call returns early.
 */
package app.correction

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import com.bridarex.baby4.R
import com.bridarex.baselib.util.ScreenUtils
import com.tencent.mmkv.MMKV
import org.libpag.PAGFile
import org.libpag.PAGImageView

object CorrectionDialog {

    /**
     * Holds the last shown dialog; it is read only for the isShowing guard.
     */
    private var dialog: Dialog? = null

    fun show(context: Context) {
        if (dialog != null && dialog!!.isShowing) {
            return
        }
        val tips = MMKV.defaultMMKV().getBoolean("BABY4_CORRECTION_TIPS", false)
        if (tips) {
            return
        }
        val dialog = Dialog(context, R.style.BaseDialogFullStyle)
        val rootView = LayoutInflater.from(context).inflate(
            R.layout.baby4_dialog_correction,
            FrameLayout(context),
            false
        )
        dialog.setContentView(rootView)
        dialog.setCanceledOnTouchOutside(false)
        // With both cancel paths off, only the close and confirm views can dismiss the dialog.
        dialog.setCancelable(false)
        val window = dialog.window
        val layoutParams = window!!.attributes
        window.setGravity(Gravity.CENTER)
        val screenHeight = ScreenUtils.getScreenHeight(context)
        val screenWidth = ScreenUtils.getScreenWidth(context)
        // For example, 1080x1920 gives 0.5625, which is above the threshold, so the width is 432
        // px; 1080x2400 gives 0.45, so the width is 864 px.
        val aspect = screenWidth / screenHeight.toFloat()
        // Wider screens get a narrower dialog
        layoutParams.width = (screenWidth * if (aspect > 0.5467512f) 0.4f else 0.8f).toInt()
        window.attributes = layoutParams
        val background = rootView.findViewById<PAGImageView>(R.id.background)
        val confirmView = rootView.findViewById<CardView>(R.id.confirmCardView)
        val closeView = rootView.findViewById<AppCompatImageView>(R.id.closeView)
        background.setPath(PAGFile.Load(context.assets, "baby4_correction.pag").path())
        // A repeat count of -1 makes the PAG animation loop indefinitely.
        background.setRepeatCount(-1)
        background.play()
        closeView.setOnClickListener {
            dialog.dismiss()
        }
        confirmView.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
        CorrectionDialog.dialog = dialog
        // The flag is written as soon as the dialog is shown, so the tip counts as seen whichever
        // button closes it.
        MMKV.defaultMMKV().encode("BABY4_CORRECTION_TIPS", true)
    }
}
