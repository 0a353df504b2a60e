/*
 * Shows three alert dialogs: two NumberPicker choosers that pick builds from fixed value lists,
 * and a plain info message.
 */
package app.picker

import android.app.Activity
import android.app.AlertDialog
import android.widget.NumberPicker
import com.bridarex.reminder.R

/** The reminder's pickers (R1): its volume (0 to 10), how long it rings (5 to 60 s), and its device info. */
class PickerDialogs private constructor() {

    companion object {
        /**
         * Created eagerly with the companion, so getInstance always returns the same object.
         */
        private val instance = PickerDialogs()

        @JvmStatic
        fun getInstance() = instance
    }

    /**
     * The wheel holds list positions, not values: displayedValues shows the numbers, and confirm
     * maps the position back to a value. A current value not in the list gives indexOf -1, which
     * is coerced to 0; e.g. 7 among the durations starts the wheel at 5.
     */
    private fun pick(activity: Activity, title: Int, values: List<Int>, current: Int, onPicked: (Int) -> Unit) {
        val picker = NumberPicker(activity).apply {
            minValue = 0
            maxValue = values.size - 1
            displayedValues = values.map { it.toString() }.toTypedArray()
            value = values.indexOf(current).coerceAtLeast(0)
        }
        AlertDialog.Builder(activity).setTitle(title).setView(picker)
            .setNegativeButton(R.string.common_dialog_cancel, null)
            .setPositiveButton(R.string.common_dialog_confirm) { _, _ -> onPicked(values[picker.value]) }
            .show()
    }

    fun showVolumePicker(activity: Activity, current: Int, onPicked: (Int) -> Unit) =
        pick(activity, R.string.reminder_volume, (0..10).toList(), current, onPicked)

    /**
     * Twelve values, 5 through 60 in steps of 5; the chosen value is passed on as a string.
     */
    fun showPlayDurationPicker(activity: Activity, current: Int, onPicked: (String) -> Unit) =
        pick(activity, R.string.reminder_play_duration, (5..60 step 5).toList(), current) { onPicked(it.toString()) }

    /**
     * A null ssid or mac is formatted as an empty string.
     */
    fun showDeviceInfo(activity: Activity, ssid: String?, mac: String?, electric: String) {
        AlertDialog.Builder(activity).setTitle(R.string.reminder_device_info)
            .setMessage(activity.getString(R.string.reminder_device_info_text, ssid ?: "", mac ?: "", electric))
            .setPositiveButton(R.string.common_dialog_confirm, null)
            .show()
    }
}
