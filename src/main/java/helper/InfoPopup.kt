package helper

import android.app.Activity
import android.app.AlertDialog
import com.bridarex.sleep_report.R

/** The sleep report's note on how sleep is monitored, in a dialog of the given size. */
object InfoPopup {
    private var width = 0
    private var height = 0

    fun setWidth(width: Int) = apply { this.width = width }

    fun setHeight(height: Int) = apply { this.height = height }

    fun show(activity: Activity) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.sleep_monitor)
            .setMessage(R.string.sleep_monitor_tips)
            .setPositiveButton(android.R.string.ok, null)
            .show()
        dialog.window?.setLayout(width, height)
    }
}
