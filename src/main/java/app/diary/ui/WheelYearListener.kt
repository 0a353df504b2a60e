/*
 * Adapts WheelView.OnItemSelectListener to DatePickerDialog.yearSelectionChanged. It passes the
 * selected index together with the picker, the year list, the shared month and day holders and
 * both wheels it was built with, so that a year change rebuilds the month and day wheels.
 */
package app.diary.ui

import android.app.Activity
import com.bridarex.baselib.view.WheelView
import kotlin.jvm.internal.Ref

class WheelYearListener(
    private val picker: DatePickerDialog,
    private val yearItems: List<String>,
    private val monthItemsRef: Ref.ObjectRef<List<String>>,
    private val activity: Activity,
    private val monthWheel: WheelView,
    private val dayItemsRef: Ref.ObjectRef<List<String>>,
    private val dayWheel: WheelView
) : WheelView.OnItemSelectListener {
    override fun onItemSelected(index: Int) {
        DatePickerDialog.yearSelectionChanged(
            picker = picker,
            year = yearItems,
            monthItems = monthItemsRef,
            activity = activity,
            monthWheel = monthWheel,
            dayItems = dayItemsRef,
            dayWheel = dayWheel,
            i = index,
        )
    }
}
