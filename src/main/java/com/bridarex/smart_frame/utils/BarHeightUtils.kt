package com.bridarex.smart_frame.utils

import android.app.Activity
import android.graphics.drawable.Drawable
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar

/** The system bars' heights, and the numbered check mark of the picture pages. */
object BarHeightUtils {

    /** The navigation bar's height, 0 where the screen shows none. */
    fun getBarHeight(activity: Activity): Int =
        if (ImmersionBar.hasNavigationBar(activity)) ImmersionBar.getNavigationBarHeight(activity) else 0

    fun getStatusBarHeight(activity: Activity): Int = ImmersionBar.getStatusBarHeight(activity)

    /** A checked mark shows the picture's place in the selection on the given background; unchecked is empty. */
    fun setCheckState(view: TextView?, checked: Boolean, text: String, checkedBackground: Drawable?) {
        view ?: return
        view.text = if (checked) text else ""
        view.isSelected = checked
        if (checked) view.background = checkedBackground else view.setBackgroundResource(com.bridarex.smart_frame.R.drawable.smart_frame_uncheck_shape)
    }
}
