/*
 * Keeps at most one promotion dialog tracked in currentDialog. showPromotionDialog returns early
 * if a tracked dialog is still showing with a live or absent owner. Otherwise it builds a
 * non-cancelable dialog at 80% of screen width, with a claim image chosen by promotionStatus. Each
 * button dismisses the dialog before running its callback, and the dismiss listener clears
 * currentDialog. Any Throwable during setup is caught and logged, so the caller sees no exception.
 */
package promotion

import android.app.Activity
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

object PromotionDialog {
    /**
     * Set before setup starts and cleared only by the dismiss listener. If a later step throws,
     * the field keeps an unshown dialog, and the next call proceeds because isShowing is false.
     */
    private var currentDialog: Dialog? = null

    /**
     * 显示促销弹窗
     * @param context 上下文
     * @param promotionStatus 促销状态：1-已领取，3-可领取，其他-已下架
     * @param onClaim 领取按钮点击事件
     * @param onMore 更多活动点击事件
     */
    fun showPromotionDialog(
        context: Context,
        promotionStatus: Int,
        onClaim: () -> Unit,
        onMore: () -> Unit
    ) {
        try {
            // 如果当前有弹窗在显示，不重复显示
            val shown = currentDialog
            val owner = shown?.ownerActivity
            // A showing dialog whose owner is finishing or destroyed counts as stale and is
            // replaced. A null owner, from a non-Activity context, counts as live, so that dialog
            // blocks new ones.
            if (shown?.isShowing == true && (owner == null || !(owner.isFinishing || owner.isDestroyed))) {
                return
            }

            val dialog = Dialog(context, R.style.BaseDialogFullStyle)
            (context as? Activity)?.let { dialog.setOwnerActivity(it) }
            currentDialog = dialog

            val root = LayoutInflater.from(context).inflate(
                R.layout.dialog_promotion_action, FrameLayout(context), false
            )
            dialog.setContentView(root)
            dialog.setCanceledOnTouchOutside(false)
            // Back presses and outside touches are both ignored, so only the three views below
            // close the dialog.
            dialog.setCancelable(false)

            val windowWidth = ScreenUtils.getScreenWidth(context)
            val w = dialog.window!!
            val lp = w.attributes
            w.setGravity(Gravity.CENTER)
            // The width is truncated to an integer, e.g. a 1080 px screen gives 864 px. Height
            // keeps whatever the window attributes already hold.
            lp.width = (windowWidth * 0.8).toInt()
            w.attributes = lp

            val moreView = root.findViewById<AppCompatTextView>(R.id.moreAction)
            moreView.paint.isUnderlineText = true
            val claimView = root.findViewById<AppCompatImageView>(R.id.claimView)
            val closeView = root.findViewById<AppCompatImageView>(R.id.closeView)

            // 根据促销状态设置图片和按钮
            val drawable = when (promotionStatus) {
                3 -> {
                    context.resources.getDrawableForDensity(
                        R.drawable.promotion_dialog_claim, 0, null
                    )
                }
                1 -> {
                    context.resources.getDrawableForDensity(
                        R.drawable.promotion_dialog_claimed, 0, null
                    )
                }
                else -> {
                    context.resources.getDrawableForDensity(
                        R.drawable.promotion_dialog_sold_out, 0, null
                    )
                }
            }

            claimView.background = drawable
            // Only status 3 enables the claim view, and a disabled view does not deliver clicks,
            // so onClaim can only fire when the promotion is claimable.
            claimView.isEnabled = promotionStatus == 3

            claimView.setOnClickListener {
                // Dismissing first means the callback runs with the dialog already closed and no
                // longer reported as showing.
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

            // Clearing the field lets the next call build a fresh dialog instead of checking a
            // dismissed one.
            dialog.setOnDismissListener {
                currentDialog = null
            }

            dialog.show()
        } catch (e: Throwable) {
            Log.e("PromotionDialog", "加载PromotionDialog弹窗出现异常:[$e]")
        }
    }
}
