/*
 * Sizes a view in a ConstraintLayout. It fills the parent when originalHeight is 0, and otherwise
 * gets a 16:9 box that fills the width on screens narrower than 16:9 and the height on the rest. A
 * non-null originalWidth becomes the id the top and bottom are constrained to.
 */
package com.bridarex.device.util

import com.bridarex.baselib.util.ScreenUtils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * 屏幕宽高比布局辅助方法。
 */
object ViewAspectHelper {
    fun applyAspectRatio(context: Context, view: View, originalWidth: Int?, originalHeight: Int) {
        // Throws ClassCastException unless the view already has ConstraintLayout params.
        var layoutParams = view.layoutParams as ConstraintLayout.LayoutParams
        if (originalHeight == 0) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            var widthWithDp = ScreenUtils.getScreenWidth(context).toFloat()
            var heightWithDp = ScreenUtils.getScreenHeight(context).toFloat()
            var d = widthWithDp / heightWithDp
            // A 1080x2340 screen gives 0.46 < 1.78, so the width fills and the height is
            // width·9/16. A 2340x1080 screen gives 2.17, so the height fills and the width is
            // derived.
            if (d < 16f / 9f) {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = 0
                layoutParams.dimensionRatio = "h,16:9"
            } else {
                layoutParams.width = 0
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.dimensionRatio = "w,16:9"
            }
        }
        if (originalWidth != null) {
            layoutParams.topToTop = originalWidth
            layoutParams.bottomToBottom = originalWidth
        }
        view.layoutParams = layoutParams
    }
}
