/*
 * Shows a promotion banner at the bottom of a RelativeLayout no more than once per local calendar
 * day. showPromotion checks the stamp that markPromotionShown stores under one preferences key,
 * inflates and places the banner, picks the claim image by promotion type, and wires claim to
 * PromotionDialog and close to removal. Only closing writes a new stamp.
 */
package promotion2

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import app.promotion.applyBlur
import com.bridarex.baselib.net.NetUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.promotion.R
import java.time.Instant
import java.time.ZoneId
import promotion.PromotionDialog

object PromotionBanner {

    /**
     * Has no body, but registering it as the banner's listener makes the banner clickable, so taps
     * on its blank area stop there instead of reaching views underneath.
     */
    private fun ignoreClick(view: View?) {
    }

    private fun claimPromotion(
        context: Context,
        type: Int,
        onClaim: () -> Unit,
        onMore: () -> Unit
    ) {
        PromotionDialog.showPromotionDialog(context, type, onClaim, onMore)
    }

    /**
     * Removes first, then stamps the time, so a closed banner is not offered again until the local
     * date changes.
     */
    private fun removePromotion(rl_root: RelativeLayout, promotionView: View, context: Context) {
        rl_root.removeView(promotionView)
        markPromotionShown(context)
    }

    private fun invokeOnClick(onClaim: () -> Unit, it: View?) {
        onClaim()
    }

    private fun invokeOnClose(onClose: () -> Unit, it: View?) {
        onClose()
    }

    fun showPromotion(
        context: Context?,
        parent: RelativeLayout,
        promotionType: Int,
        onClaim: () -> Unit,
        onMore: () -> Unit
    ) {
        context ?: return
        if (!shouldShowPromotion(context)) {
            return
        }

        // The throwaway FrameLayout with attachToRoot false only lets the layout attributes
        // resolve; the params built next replace them before the view is added.
        val inflate = LayoutInflater.from(context)
            .inflate(
                R.layout.item_main_promotion,
                FrameLayout(context),
                false
            )
        // Full width less 12dp per side, content height, 12dp above the bottom edge.
        val lp = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            marginStart = ScreenUtils.dpToPx(context, 12.0f)
            marginEnd = ScreenUtils.dpToPx(context, 12.0f)
            bottomMargin = ScreenUtils.dpToPx(context, 12.0f)
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            addRule(RelativeLayout.ALIGN_PARENT_END)
        }
        inflate.layoutParams = lp
        parent.addView(inflate)
        inflate.setOnClickListener { ignoreClick(it) }
        // Type 1 gets the claimed image, 3 the claim image and any other value the sold-out image;
        // the same type goes to the dialog on claim.
        val drawable = when (promotionType) {
            1 -> {
                context.resources.getDrawableForDensity(
                    R.drawable.promotion_bottom_claimed,
                    0,
                    null
                )
            }

            3 -> {
                context.resources.getDrawableForDensity(
                    R.drawable.promotion_bottom_claim,
                    0,
                    null
                )
            }

            else -> {
                context.resources.getDrawableForDensity(
                    R.drawable.promotion_bottom_sold_out,
                    0,
                    null
                )
            }
        }
        bindButtons(inflate, drawable, {
            claimPromotion(context, promotionType, onClaim, onMore)
        }, {
            removePromotion(parent, inflate, context)
        })
    }

    fun bindButtons(
        inflate: View,
        promotionDrawable: Drawable?,
        onClaim: () -> Unit,
        onClose: () -> Unit
    ) {
        val promotionBackground = inflate.findViewById<AppCompatImageView>(R.id.promotionBackground)
        promotionBackground.applyBlur()
        val view = inflate.findViewById<AppCompatImageView>(R.id.claimView)
        val closeView = inflate.findViewById<AppCompatImageView>(R.id.closeView)
        // A null drawable leaves the claim button with no background.
        view.background = promotionDrawable
        view.setOnClickListener { invokeOnClick(onClaim, it) }
        closeView.setOnClickListener { invokeOnClose(onClose, it) }
    }

    /**
     * Compares local dates in the default zone, not elapsed time: 23:30 and 00:10 the next morning
     * differ, while 00:10 and 23:50 on one date do not.
     */
    fun isDifferentDay(timestamp1: Long, timestamp2: Long): Boolean {
        val date1 = Instant.ofEpochMilli(timestamp1).atZone(ZoneId.systemDefault()).toLocalDate()
        val date2 = Instant.ofEpochMilli(timestamp2).atZone(ZoneId.systemDefault()).toLocalDate()
        return date1 != date2
    }

    fun shouldShowPromotion(context: Context): Boolean {
        // Any exception while reading or parsing the stamp returns true, so an unreadable stamp
        // shows the banner.
        val lastShownTimestamp = try {
            val lastShownString = SpUtils.getString(context, "six_year_promotion")
            lastShownString.toLong()
        } catch (e: Exception) {
            return true
        }
        return isDifferentDay(lastShownTimestamp, NetUtils.getCurrentNetworkTime())
    }

    /**
     * Does nothing when no view with that id is in parent, and records no stamp, so the banner can
     * return the same day.
     */
    fun removePromotionView(parent: RelativeLayout) {
        val view = parent.findViewById<View>(R.id.promotionView)
        if (view != null) {
            parent.removeView(view)
        }
    }

    fun markPromotionShown(context: Context) {
        val currentTime = NetUtils.getCurrentNetworkTime()
        SpUtils.putString(context, "six_year_promotion", currentTime.toString())
    }

}
