/*
 * Layout params whose applyMargins overwrites marginInfo.margin with 0, in place, before
 * delegating to GuideComponent's own margin handling.
 */
package ui.layout

import android.view.View
import android.view.ViewGroup
import guide.GuideComponent

/**
 * 应用边距前先将边距置零的布局参数。
 */
class NoMarginLayoutParams(width: Int, height: Int) : GuideComponent(width, height) {
    override fun applyMargins(marginInfo: GuideComponent.MarginInfo, viewGroup: ViewGroup, view: View) {
        marginInfo.margin = 0
        super.applyMargins(marginInfo, viewGroup, view)
    }
}
