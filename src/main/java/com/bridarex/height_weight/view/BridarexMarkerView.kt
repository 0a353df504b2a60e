/*
 * The marker's look is fixed once at construction. Highlighted markers get the yellow background,
 * 12sp text and a 9dp top margin; the others get green, 10sp and 4dp. On each refresh it shows the
 * entry's y value with a unit picked by type. getOffset places the marker centred above the
 * touched point.
 */
package com.bridarex.height_weight.view

import android.annotation.SuppressLint
import android.content.Context
import android.widget.RelativeLayout
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.height_weight.R

/**
 * 图表标记UI View
 */
@SuppressLint("ViewConstructor")
class BridarexMarkerView(
    context: Context?,
    layoutResource: Int,
    val type: Int,//  0 身高  1 体重
    private val highlighted: Boolean
) :
    MarkerView(context, layoutResource) {
    private val markText: TextView = findViewById(R.id.tvMark)
    private val markLayout: RelativeLayout = findViewById(R.id.markParent)
    init {
        // The cast requires tvMark to sit inside a RelativeLayout; the margin is edited in place
        // on the existing params object.
        val lay = markText.layoutParams as RelativeLayout.LayoutParams
        if (highlighted) {
            markLayout.background =
                context?.resources?.getDrawableForDensity(R.drawable.hei_wei_text_yellow, 0, null)
            markText.textSize = 12f
            lay.topMargin = ScreenUtils.dpToPx(context, 9f)
        } else {
            markLayout.background =
                context?.resources?.getDrawableForDensity(R.drawable.hei_wei_text_green, 0, null)
            markText.textSize = 10f
            lay.topMargin = ScreenUtils.dpToPx(context, 4f)
        }
    }

    override fun refreshContent(e: Entry, highlight: Highlight) {
        // Example: e.y of 120.5 with type 0 shows "120.5cm"; any type other than 0, not only 1,
        // gets "kg".
        markText.text = "${e.y}" + if (type == 0) "cm" else "kg"
        super.refreshContent(e, highlight)
    }

    override fun getOffset(): MPPointF {
        // For a 100×40 px marker the offset is (-50, -40), so the point falls at the marker's
        // bottom centre.
        return MPPointF(-(width / 2).toFloat(), -height.toFloat())
    }
}
