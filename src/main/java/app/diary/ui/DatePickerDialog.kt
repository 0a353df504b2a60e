/*
 * Shows a bottom-sheet wheel picker for year, month, day, hour and minute. showTimePicker seeds
 * the five string fields from a dash-separated time, then bindPickerViews fills one WheelView per
 * part. The month and day lists live in Ref.ObjectRef holders shared by the year, month and day
 * listeners. Changing the year rebuilds both months and days, and changing the month rebuilds
 * days. The fields must be set before binding, because the initial lists and selections are
 * derived from them.
 */
package app.diary.ui

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.view.WheelView
import com.bridarex.feed_diary.R
import app.dialog2.BottomSheetInputDialog
import androidx.core.content.ContextCompat
import java.util.Calendar
import kotlin.jvm.internal.Ref

class DatePickerDialog {

    /**
     * These hold the current selection without the 年/月/日 suffix. Matching against wheel items
     * works only when month, day, hour and minute are two-digit strings such as "05".
     */
    var year: String = ""
    var month: String = ""
    var day: String = ""
    var hour: String = ""
    var minute: String = ""

    /**
     * month is zero-based, as in Calendar. For month 1 (February) this yields "01日" up to "28日" or
     * "29日", depending on the year.
     */
    fun getDaysOfMonth(year: Int, month: Int): List<String> {
        val calendar = Calendar.getInstance()
        val result = mutableListOf<String>()
        // Pinning the day to 1 keeps the date inside the requested month. A day such as 31 with
        // month 1 would roll the lenient Calendar into March and report March's length instead.
        calendar.set(year, month, 1)
        val totalDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        for (i in 1..totalDays) {
            val dayStr = if (i < 10) "0$i" else "$i"
            result.add("${dayStr}日")
        }
        return result
    }

    /**
     * Produces "00" to "23" with no suffix, so hour values are compared as bare two-digit strings.
     */
    fun buildHourList(): List<String> {
        val hourList = mutableListOf<String>()
        for (i in 0..23) {
            val hour = if (i < 10) "0$i" else "$i"
            hourList.add(hour)
        }
        return hourList
    }

    fun showTimePicker(
        activity: Activity,
        currentTime: String,
        onSelected: (year: String, month: String, day: String, hour: String, minute: String) -> Unit
    ) {
        // currentTime must contain at least five dash-separated parts, in the order year, month,
        // day, hour, minute. With fewer parts this throws IndexOutOfBoundsException before the
        // dialog is created.
        val dateTime = currentTime.split("-")
        year = dateTime[0]
        month = dateTime[1]
        day = dateTime[2]
        hour = dateTime[3]
        minute = dateTime[4]

        val dialog = BottomSheetInputDialog(activity, R.style.BottomSheetDialogStyle)
        val view = activity.layoutInflater.inflate(R.layout.diary_select_time, null)
        bindPickerViews(activity, view, dialog, onSelected)
        dialog.setContentView(view)
        dialog.show()
    }

    private fun bindPickerViews(
        activity: Activity,
        view: View,
        dialog: BottomSheetDialog,
        onSelected: (year: String, month: String, day: String, hour: String, minute: String) -> Unit
    ) {
        val cancelView = view.findViewById<TextView?>(R.id.cancelView)
        val confirmView = view.findViewById<TextView?>(R.id.confirmView)
        val yearView = view.findViewById<WheelView?>(R.id.yearView)
        val monthView = view.findViewById<WheelView?>(R.id.monthView)
        val dayView = view.findViewById<WheelView?>(R.id.dayView)
        val hourView = view.findViewById<WheelView?>(R.id.hourView)
        val minuteView = view.findViewById<WheelView?>(R.id.minuteView)
        val yearList = buildYearList()
        // indexOf yields -1 when a field has no matching item, for example an unpadded month "5".
        // That -1 is passed to the wheel unchanged.
        setupWheel(
            activity,
            yearView!!,
            yearList,
            yearList.indexOf("${year}年")
        )
        // Mutable holders let the year and month listeners replace these lists. The month, day and
        // confirm handlers then see the new list rather than the one captured at bind time.
        val monthItems = Ref.ObjectRef<List<String>>().apply {
            // The fields must be assigned before binding, as showTimePicker does.
            element = buildMonthList(year.toInt())
        }
        setupWheel(
            activity,
            monthView!!,
            monthItems.element!!,
            monthItems.element!!.indexOf("${month}月")
        )
        val dayItems = Ref.ObjectRef<List<String>>().apply {
            // month is stored one-based, so subtracting 1 gives Calendar's zero-based month.
            element = getDaysOfMonth(year.toInt(), month.toInt() - 1)
        }
        setupWheel(
            activity,
            dayView!!,
            dayItems.element!!,
            dayItems.element!!.indexOf("${day}日")
        )
        val hourList = buildHourList()
        setupWheel(
            activity,
            hourView!!,
            hourList,
            hourList.indexOf(hour)
        )
        val minuteList = buildMinuteList()
        setupWheel(
            activity,
            minuteView!!,
            minuteList,
            minuteList.indexOf(minute)
        )
        // Year changes rebuild both the month and day wheels, and month changes rebuild only the
        // day wheel. Day changes only update the day field. The hour and minute wheels have no
        // listener and are read only on confirm.
        yearView.setOnItemSelectListener(
            WheelYearListener(
                this,
                yearList,
                monthItems,
                activity,
                monthView,
                dayItems,
                dayView
            )
        )
        monthView.setOnItemSelectListener { i ->
            onMonthSelected(
                this,
                monthItems,
                dayItems,
                activity,
                dayView,
                i
            )
        }
        dayView.setOnItemSelectListener { i ->
            onDaySelected(
                this,
                dayItems,
                i
            )
        }
        cancelView?.setOnClickListener {
            dismissOnClick(dialog, it)
        }

        confirmView?.setOnClickListener {
            onConfirmClick(
                onSelected,
                yearList,
                yearView,
                monthItems,
                monthView,
                dayItems,
                dayView,
                hourList,
                hourView,
                minuteList,
                minuteView,
                dialog,
                it
            )
        }
    }

    /**
     * Reapplies the items and selection in full. This is how the month and day wheels are
     * refreshed after the year or month changes.
     */
    private fun setupWheel(
        activity: Activity,
        wheel: WheelView,
        items: List<String>,
        selectedIndex: Int
    ) {
        wheel.apply {
            setVisibleItemCount(7)
            setItems(items)
            setCenterTextSize(22f)
            setOuterTextSize(20f)
            setSelectedIndex(selectedIndex)
            setTypeface(ScreenUtils.getFont(R.font.alibabapupuiti_medium))
            setTextColor(
                ContextCompat.getColor(activity, R.color.basis_gray_2),
                ContextCompat.getColor(activity, R.color.black)
            )
            setDividerConfig(null)
        }
    }

    private fun buildMinuteList(): List<String> {
        val minuteList = mutableListOf<String>()
        for (i in 0..59) {
            val minute = if (i < 10) "0$i" else "$i"
            minuteList.add(minute)
        }
        return minuteList
    }

    /**
     * For the current year, the months stop at the calendar's current month. In May this gives
     * "01月".."05月". Other years give all 12.
     */
    private fun buildMonthList(year: Int): List<String> {
        val calendar = Calendar.getInstance()
        val maxMonth = if (year == calendar.get(Calendar.YEAR)) {
            // 当年的月份上限取当前月份
            calendar.get(Calendar.MONTH) + 1
        } else {
            12
        }
        val monthList = mutableListOf<String>()
        for (i in 1..maxMonth) {
            val month = if (i < 10) "0$i" else "$i"
            monthList.add("${month}月")
        }
        return monthList
    }

    private fun buildYearList(): List<String> {
        // Years run from 1970 through the calendar's current year inclusive, each with a 年 suffix.
        // A year outside that span in currentTime finds no match.
        val startYear = 1970
        val endYear = Calendar.getInstance().get(Calendar.YEAR)
        val years = mutableListOf<String>()
        for (i in startYear..endYear) {
            years.add("${i}年")
        }
        return years
    }

    companion object {
        fun yearSelectionChanged(
            picker: DatePickerDialog,
            year: List<String>,
            monthItems: Ref.ObjectRef<List<String>>,
            activity: Activity,
            monthWheel: WheelView,
            dayItems: Ref.ObjectRef<List<String>>,
            dayWheel: WheelView,
            i: Int
        ) {
            applyYearSelection(
                picker = picker,
                year = year,
                monthItems = monthItems,
                activity = activity,
                monthWheel = monthWheel,
                dayItems = dayItems,
                dayWheel = dayWheel,
                index = i,
            )
        }

        /**
         * Rebuilds the months for the new year, keeping the old month when it is present and
         * otherwise picking the last one. Example: with old month "11", switching to the current
         * year in May gives "01月".."05月". The lookup returns -1 and falls back to index 4, month
         * becomes "05", and May's 31 days are loaded. A missing day likewise falls back to the
         * last day, but picker.day keeps its old value.
         */
        fun applyYearSelection(
            picker: DatePickerDialog,
            year: List<String>,
            monthItems: Ref.ObjectRef<List<String>>,
            activity: Activity,
            monthWheel: WheelView,
            dayItems: Ref.ObjectRef<List<String>>,
            dayWheel: WheelView,
            index: Int
        ) {
            val selectedYear = year[index].replace("年", "")
            picker.year = selectedYear
            monthItems.element = picker.buildMonthList(picker.year.toInt())
            val monthIndex = monthItems.element!!.indexOf("${picker.month}月").let { mIndex ->
                if (mIndex < 0) monthItems.element!!.lastIndex else mIndex
            }
            picker.month = monthItems.element!![monthIndex].replace("月", "")
            picker.setupWheel(
                activity,
                monthWheel,
                monthItems.element!!,
                monthIndex
            )
            // monthIndex works as Calendar's zero-based month because the month list always starts
            // at "01月", so index 4 is the fifth month.
            dayItems.element = picker.getDaysOfMonth(
                picker.year.toInt(),
                monthIndex
            )
            picker.setupWheel(
                activity,
                dayWheel,
                dayItems.element!!,
                dayItems.element!!.indexOf("${picker.day}日").let { dayIndex ->
                    if (dayIndex < 0) dayItems.element!!.lastIndex else dayIndex
                }
            )
        }

        fun onMonthSelected(
            picker: DatePickerDialog,
            monthItems: Ref.ObjectRef<List<String>>,
            dayItems: Ref.ObjectRef<List<String>>,
            activity: Activity,
            dayWheel: WheelView,
            i: Int
        ) {
            val selectedMonth = monthItems.element!![i].replace("月", "")
            picker.month = selectedMonth
            // This indexOf lands back on i, since the month was just taken from position i. The
            // result is used as the zero-based Calendar month.
            dayItems.element = picker.getDaysOfMonth(
                picker.year.toInt(),
                monthItems.element!!.indexOf("${picker.month}月")
            )
            picker.setupWheel(
                activity,
                dayWheel,
                dayItems.element!!,
                // 原日期在新月份中不存在时选中最后一天
                dayItems.element!!.indexOf("${picker.day}日").let { dayIndex ->
                    if (dayIndex < 0) dayItems.element!!.lastIndex else dayIndex
                }
            )
        }

        fun onDaySelected(picker: DatePickerDialog, dayItems: Ref.ObjectRef<List<String>>, i: Int) {
            // Only records the day. The stored value becomes the preferred day when the month or
            // year changes later.
            val selectedDay = dayItems.element[i].replace("日", "")
            picker.day = selectedDay
        }

        fun dismissOnClick(dialog: BottomSheetDialog, it: View) {
            dialog.dismiss()
        }

        fun onConfirmClick(
            onSelected: (
                year: String,
                month: String,
                day: String,
                hour: String,
                minute: String
            ) -> Unit,
            yearList: List<String>,
            yearView: WheelView,
            monthItems: Ref.ObjectRef<List<String>>,
            monthView: WheelView,
            dayItems: Ref.ObjectRef<List<String>>,
            dayView: WheelView,
            hourList: List<String>,
            hourView: WheelView,
            minuteList: List<String>,
            minuteView: WheelView,
            dialog: BottomSheetDialog,
            it: View
        ) {
            // The values come from each wheel's selectedIndex against the current lists, with
            // suffixes stripped. The picker fields are not read, so they need not agree with the
            // wheels.
            onSelected(
                yearList[yearView.selectedIndex].replace("年", ""),
                monthItems.element!![monthView.selectedIndex].replace("月", ""),
                dayItems.element!![dayView.selectedIndex].replace("日", ""),
                hourList[hourView.selectedIndex],
                minuteList[minuteView.selectedIndex]
            )
            dialog.dismiss()
        }
    }

}
