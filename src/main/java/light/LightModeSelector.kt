package light

import android.app.Activity
import android.view.View
import android.view.ViewGroup

/**
 * The light page's mode buttons: the children of the mode layout are modes 1, 2, ... (mode 0 is
 * the manual setting, no button). A tap reports its mode; setMode marks the current one.
 */
class LightModeSelector {
    private var buttons: List<View> = emptyList()

    fun bind(activity: Activity, layout: View, onSelect: (Int) -> Unit) {
        val group = layout as? ViewGroup ?: return
        buttons = (0 until group.childCount).map { group.getChildAt(it) }
        buttons.forEachIndexed { index, button -> button.setOnClickListener { onSelect(index + 1) } }
    }

    fun setMode(mode: Int) {
        buttons.forEachIndexed { index, button -> button.isSelected = index + 1 == mode }
    }
}
