/*
 * Shows at most one promotion dialog at a time and holds it in a single field. The field is set
 * when the dialog is built and cleared on dismiss, so calls made while it is showing are ignored.
 * The claim image and its enabled state follow dialogStatus, and the claim and more buttons
 * dismiss the dialog before running their callbacks.
 */
package ui.promotion

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.promotion.R
import com.tencent.mm.opensdk.utils.Log

internal object PromotionDialog {

    private var dialog: Dialog? = null

    fun show(context: Context, dialogStatus: Int, onClaim: () -> Unit, onMore: () -> Unit) {
        if (dialog != null && dialog!!.isShowing) {
            return
        }
        // Any exception while building or showing, including a missing window, is logged rather
        // than thrown. A dialog left unshown fails the isShowing check and is replaced on the next
        // call.
        runCatching {
            val dialog = Dialog(context, R.style.BaseDialogFullStyle)
            this.dialog = dialog
            val v = LayoutInflater.from(context).inflate(R.layout.dialog_promotion_action, FrameLayout(context), false)
            dialog.setContentView(v)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            val window = dialog.window!!
            val params = window.attributes
            window.setGravity(Gravity.CENTER)
            // Width is 80% of the screen width, so 1080 px gives 864.
            params.width = (ScreenUtils.getScreenWidth(context) * 0.8).toInt()
            window.attributes = params

            val moreView = v.findViewById<AppCompatTextView>(R.id.moreAction)
            moreView.paint.isUnderlineText = true
            val claimView = v.findViewById<AppCompatImageView>(R.id.claimView)
            val closeView = v.findViewById<AppCompatImageView>(R.id.closeView)

            // Status 1 shows the claimed image, 3 shows the claim image, and any other value shows
            // sold out; only status 3 leaves the image clickable.
            claimView.background = when (dialogStatus) {
                1 -> {
                    context.resources.getDrawableForDensity(R.drawable.promotion_dialog_claimed, 0, null)
                }

                3 -> context.resources.getDrawableForDensity(R.drawable.promotion_dialog_claim, 0, null)

                else -> context.resources.getDrawableForDensity(R.drawable.promotion_dialog_sold_out, 0, null)
            }
            claimView.isEnabled = dialogStatus == 3

            claimView.setOnClickListener {
                dialog.dismiss()
                onClaim.invoke()
            }
            moreView.setOnClickListener {
                dialog.dismiss()
                onMore.invoke()
            }
            closeView.setOnClickListener {
                dialog.dismiss()
            }

            // Clears the field on every dismiss path, including the close button.
            dialog.setOnDismissListener {
                this.dialog = null
            }
            dialog.show()
            dialog
        }.onFailure {
            Log.e("PromotionDialog", "加载PromotionDialog弹窗出现异常:[$it]")
        }

    }
}
