package picker

import android.app.Activity
import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.NumberPicker
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.device_share.R
import com.bridarex.device_share.data.WheelData
import com.bridarex.device_share.manager.WatchTimeUtils
import device.share.adapter.WeekSelectAdapter

/**
 * Picks a daily time window and its week days: a start wheel over DateTimeHelper's time slots,
 * an end wheel over its copy list (the lists that indexOfHourMinute and indexOfTimeSlot search),
 * and device.share's week list (WeekSelectAdapter: a tap toggles a day, one day stays chosen) over
 * WatchTimeUtils' week. OK hands the choice on as WheelData, the days as their names joined by ",".
 */
class FmControlPanel {

    fun show(activity: Activity, selectDays: List<Int>, startIndex: Int, endIndex: Int, onPicked: (WheelData) -> Unit) {
        val starts = DateTimeHelper.getTimeSlots()
        val ends = DateTimeHelper.getTimeSlotsCopy()
        val startWheel = wheel(activity, starts, startIndex)
        val endWheel = wheel(activity, ends, endIndex)
        val wheels = LinearLayout(activity)
        wheels.addView(startWheel)
        wheels.addView(endWheel)
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.addView(wheels)
        val weekDays = WatchTimeUtils.getWeekDays()
        val week = WeekSelectAdapter(weekDays.toMutableList(), selectDays.toMutableList())
        week.setOnItemClickListener { _, _, position -> week.toggleSelection(position) }
        root.addView(RecyclerView(activity).also {
            it.layoutManager = LinearLayoutManager(activity)
            it.adapter = week
        })
        AlertDialog.Builder(activity)
            .setTitle(R.string.device_share_pre_private)
            .setView(root)
            .setNegativeButton(R.string.common_dialog_cancel, null)
            .setPositiveButton(R.string.common_dialog_ok) { _, _ ->
                val days = weekDays.filterIndexed { i, _ -> i in week.getSelectedPositions() }.joinToString(",")
                onPicked(WheelData(starts[startWheel.value], ends[endWheel.value], startWheel.value, endWheel.value, days))
            }
            .show()
    }

    private fun wheel(activity: Activity, items: List<String>, index: Int): NumberPicker {
        val picker = NumberPicker(activity)
        picker.minValue = 0
        picker.maxValue = items.size - 1
        picker.displayedValues = items.toTypedArray()
        picker.value = index.coerceIn(0, items.size - 1)
        return picker
    }
}
