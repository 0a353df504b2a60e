package dialog

import android.content.Context
import android.view.View
import android.widget.PopupMenu
import com.bridarex.device.R

/**
 * The time album's settings menu under the title bar's right icon: 0 opens the wonderful moments,
 * 1 the liked-clip download setting.
 */
object PopupHelper {

    @JvmStatic
    fun showPopup(context: Context, anchor: View?, onItemSelected: (Int) -> Unit) {
        val menu = PopupMenu(context, anchor ?: return)
        menu.menu.add(0, 0, 0, R.string.wonderful_video)
        menu.menu.add(0, 1, 1, R.string.like_setting)
        menu.setOnMenuItemClickListener { item ->
            onItemSelected(item.itemId)
            true
        }
        menu.show()
    }
}
