package helper

import android.app.Activity
import android.app.Dialog
import android.widget.TextView
import com.bridarex.sleep_report.R

/**
 * The sleep report's explanation of sleep monitoring, shown over the page in a dialog of the
 * size set before show().
 */
object InfoPopup {

    private var width = 0
    private var height = 0

    fun setWidth(width: Int): InfoPopup {
        this.width = width
        return this
    }

    fun setHeight(height: Int): InfoPopup {
        this.height = height
        return this
    }

    fun show(activity: Activity) {
        val text = TextView(activity)
        val padding = (activity.resources.displayMetrics.density * 16).toInt()
        text.setPadding(padding, padding, padding, padding)
        text.text = activity.getString(R.string.sleep_monitor_info)
        val dialog = Dialog(activity)
        dialog.setTitle(R.string.sleep_monitor)
        dialog.setContentView(text)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        dialog.window?.setLayout(width, height)
    }
}
