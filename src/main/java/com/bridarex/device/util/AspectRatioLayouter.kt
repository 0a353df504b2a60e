/*
 * Sizes a view inside a ConstraintLayout either to fill its parent or to the largest 16:9 box the
 * screen's proportions allow, then optionally pins its top and bottom to an anchor view.
 */
package com.bridarex.device.util

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.bridarex.baselib.util.ScreenUtils

object AspectRatioLayouter {

    fun adjustLayout(context: Context, view: View, anchorId: Int?, layoutMode: Int) {
        // The view's current params must already be ConstraintLayout params, or this cast throws.
        val params = view.layoutParams as ConstraintLayout.LayoutParams
        if (layoutMode == 0) {
            params.width = ConstraintLayout.LayoutParams.MATCH_PARENT
            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
        } else {
            val width = ScreenUtils.getScreenWidth(context)
            val height = ScreenUtils.getScreenHeight(context)
            // A portrait 1080x2340 screen gives 0.46, which is below 16/9 (about 1.78), so width
            // fills and height becomes 1080*9/16 = 607.5; a wider screen takes the other branch.
            if (width / height.toFloat() < 16 / 9f) {
                // fill width, height follows 16:9
                params.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                params.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                params.dimensionRatio = "h,16:9"

            } else {
                // fill height, width follows 16:9
                params.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                params.dimensionRatio = "w,16:9"
            }
        }
        anchorId?.let {
            params.topToTop = anchorId
            params.bottomToBottom = anchorId
        }

        // Reassigning the params makes the view pick up the changes and lay out again.
        view.layoutParams = params
    }

}
