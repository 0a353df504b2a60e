/*
 * Scales and shifts ViewPager2 pages by their offset from the centre. Pages beyond one page width
 * stay at 90% size; pages within it move between full size and 90% and slide down by a share of
 * the parent's spare height.
 */
package app.pager.transform

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import mathutil.RangeUtil
import kotlin.math.abs

class ScalePageTransformer : ViewPager2.PageTransformer {
    private val scale = 0.90F
    override fun transformPage(page: View, position: Float) {
        when {
            position < -1 -> {
                page.scaleX = scale
                page.scaleY = scale
            }
            position <= 1 -> {
                // Shrink towards the minimum scale as the page moves away from the centre
                val value = RangeUtil.clamp(scale, 1 - abs(position) * (1 - scale))
                page.scaleX = value
                page.scaleY = value
                val parentHeight = (page.parent as View).height
                // With parent height 1000, page height 800 and position 1, the shift is (1000 -
                // 720) / 2 = 140 px downward.
                page.translationY = ((parentHeight - page.height * scale) / 2) * abs(position)
            }
            else -> {
                page.scaleX = scale
                page.scaleY = scale
            }
        }
    }
}
