/*
 * Shows a full-height calendar panel at the screen's end edge for picking a playback date. The
 * selected date, the days that have records and the listener are held in singleton fields. Callers
 * chain selectDate, setSchemes and setSelectListener, then call show, which builds a new Dialog
 * and wires the calendar's listeners. Those listeners replace the shared selectedDate, refresh the
 * label and report to the listener, while days missing from schemes get a no-records toast. The
 * fields persist between shows until they are overwritten.
 */
package playback.calendar

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.u_2
import com.blankj.utilcode.util.x_2
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.bridarex.babyprotencent.R
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil

object CalendarDialog {
    /**
     * The latest dialog from show. dismissDialog clears it, and the dismiss listener clears it
     * only while it still points at the dialog being dismissed.
     */
    private var dialog: Dialog? = null
    /**
     * Expected as [year, month, day]; any other size formats to an empty label.
     */
    private var selectedDate: IntArray? = null
    /**
     * Days with records, as dash-separated year-month-day text. The intercept check reads this
     * field each time it runs, so changing it while the dialog is open takes effect without
     * redrawing the marks already set.
     */
    private var schemes: List<String>? = null
    private var selectListener: DateSelectCallback? = null
    private val TAG: String? = CalendarDialog::class.java.getSimpleName()

    fun selectDate(date: IntArray?): CalendarDialog {
        selectedDate = date
        return this
    }

    fun setSelectListener(listener: DateSelectCallback?): CalendarDialog {
        selectListener = listener
        return this
    }

    fun setSchemes(schemes: List<String>?): CalendarDialog {
        CalendarDialog.schemes = schemes
        return this
    }

    /**
     * Reads the fields at call time and shows a fresh dialog. A dialog from an earlier call is
     * replaced in the field without being dismissed here.
     */
    fun show(mContext: Context) {
        dialog = Dialog(mContext, R.style.BaseDialogFullStyle)
        val view: View = LayoutInflater.from(mContext)
            .inflate(R.layout.babyprotencent_playback_calendar_popup_full, null)
        dialog!!.setContentView(view)
        dialog!!.setCanceledOnTouchOutside(true)
        val dialogWindow: Window = dialog!!.getWindow()!!
        val lp: WindowManager.LayoutParams = dialogWindow.getAttributes()
        dialogWindow.setGravity(Gravity.END)
        // The upward animation is used only when u_2.h() is true and the API level is above 29;
        // every other case slides in from the right.
        if (u_2.h() && Build.VERSION.SDK_INT > 29) {
            dialogWindow.setWindowAnimations(R.style.DialogUpAnimationStyle)
        } else {
            dialogWindow.setWindowAnimations(R.style.DialogRightAnimationStyle)
        }
        dialogWindow.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL)
        dialogWindow.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The width is 40 percent of x_2.e(), truncated, so 1080 gives 432. These attributes are
        // applied last, so this width replaces the MATCH_PARENT width set just above, while the
        // height stays full.
        lp.width = (x_2.e() * 0.4).toInt()
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialogWindow.setAttributes(lp)
        val calendarLayout = dialog!!.findViewById<LinearLayout?>(R.id.calendarLayout)
        val yearMonthDayTv = dialog!!.findViewById<TextView?>(R.id.yearMonthDayTv)
        val calendarView = dialog!!.findViewById<CalendarView?>(R.id.calendarView)
        yearMonthDayTv?.setVisibility(View.VISIBLE)
        calendarView?.setSelectSingleMode()
        // Keeps the current day and takes the new year and month, so [y, 3, 15] becomes [y, 4, 15]
        // after moving to month 4, with the day carried over as is. With no selection, or one
        // shorter than three, nothing happens. Month changes report through onDateChanged.
        calendarView?.setOnMonthChangeListener { year: Int, month: Int ->
            val day = selectedDate?.getOrNull(2) ?: return@setOnMonthChangeListener
            selectedDate = intArrayOf(year, month, day)
            yearMonthDayTv?.setText(formatDate(selectedDate))
            if (selectListener != null) {
                selectListener!!.onDateChanged(selectedDate)
            }
        }
        calendarView?.setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
            override fun a(calendar: Calendar, isClick: Boolean) {
                // Replaces the selection with this day and passes the library Calendar and isClick
                // through unchanged. onDateChanged is not called on this path.
                selectedDate = intArrayOf(calendar.getYear(), calendar.getMonth(), calendar.getDay())
                yearMonthDayTv?.setText(formatDate(selectedDate))
                if (selectListener != null) {
                    selectListener!!.onDateSelected(calendar, isClick)
                }
            }

            override fun p(calendar: Calendar) {
            }
        })
        calendarView?.setOnCalendarInterceptListener(object : CalendarView.OnCalendarInterceptListener {
            // Shows the no-records toast only when isFocus is true; a false value does nothing.
            override fun a(calendar: Calendar, isFocus: Boolean) {
                if (isFocus) {
                    ToastUtil.showCenter(mContext, mContext.getResources().getString(R.string.playback_no_records))
                }
            }

            override fun b(calendar: Calendar): Boolean {
                val data = formatDate(
                    intArrayOf(
                        calendar.getYear(),
                        calendar.getMonth(),
                        calendar.getDay()
                    )
                )
                // Returns true for days not listed in schemes. Schemes must match formatDate text
                // exactly: month 7 and day 4 become "07" and "04", so unpadded entries never
                // match. A null schemes list is treated like an empty one.
                return schemes?.contains(data) != true
            }
        })
        yearMonthDayTv?.setText(formatDate(selectedDate))
        // Each entry is split on '-' and its three fields are parsed with toInt, so padded and
        // unpadded numbers both parse: "07" gives 7. An entry without three integer fields throws
        // here. Every mark uses app_color and empty text, keyed by the Calendar's toString.
        if (schemes != null && !schemes!!.isEmpty()) {
            val map: MutableMap<String?, Calendar> = HashMap<String?, Calendar>()
            for (scheme in schemes!!) {
                val year = scheme.split("-").toTypedArray()[0].toInt()
                val month = scheme.split("-").toTypedArray()[1].toInt()
                val day = scheme.split("-").toTypedArray()[2].toInt()
                map[createScheme(
                    year,
                    month,
                    day,
                    mContext.getResources().getColor(R.color.app_color),
                    ""
                ).toString()] = createScheme(
                    year,
                    month,
                    day,
                    mContext.getResources().getColor(R.color.app_color),
                    ""
                )
            }
            calendarView?.setSchemeDate(map)
        }
        if (selectedDate != null && selectedDate!!.size == 3 && calendarView != null) {
            calendarView.m(
                selectedDate!![0],
                selectedDate!![1], selectedDate!![2]
            )
        }
        // The window is non-focusable while the immersive flags are applied, so gaining focus does
        // not bring the system bars back. Focus is restored just after show.
        dialog!!.getWindow()!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        if (dialog!!.getWindow() != null && dialog!!.getWindow()!!.getDecorView() != null) {
            hideSystemUi(dialog!!.getWindow()!!.getDecorView())
        }
        dialog!!.show()
        dialog!!.getWindow()!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        // Registered after show; on dismiss it calls ScreenUtils.hideNavigationBar. The parameter
        // shadows the field, hence the qualified name. The identity check keeps a newer dialog's
        // reference when an older one is dismissed.
        dialog!!.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                ScreenUtils.hideNavigationBar(mContext)
                if (CalendarDialog.dialog === dialog) CalendarDialog.dialog = null
            }
        })
    }

    /**
     * Dismisses only a showing dialog but clears the reference in every case, so isDialogShowing
     * then returns false.
     */
    fun dismissDialog() {
        if (dialog != null) {
            if (dialog!!.isShowing()) {
                dialog!!.dismiss()
            }
        }
        dialog = null
    }

    fun isDialogShowing(): Boolean {
        return dialog != null && dialog!!.isShowing()
    }

    /**
     * Pads month and day to two digits and leaves the year as is: [5, 7, 12] gives "5-07-12".
     * Null, or any size other than three, gives an empty string. Scheme entries are compared
     * against this text.
     */
    fun formatDate(date: IntArray?): String {
        if (date != null && date.size == 3) {
            val y: String = date[0].toString()
            var m: String = date[1].toString()
            var d: String = date[2].toString()
            if (m.length == 1) m = "0$m"
            if (d.length == 1) d = "0$d"
            return "$y-$m-$d"
        }
        return ""
    }

    fun createScheme(year: Int, month: Int, day: Int, color: Int, text: String?): Calendar {
        val calendar = Calendar()
        calendar.setYear(year)
        calendar.setMonth(month)
        calendar.setDay(day)
        calendar.setSchemeColor(color)
        calendar.setScheme(text)
        return calendar
    }

    /**
     * Replaces all system UI flags on the view. The status and navigation bars are hidden and the
     * layout extends under them. The sticky immersive flag lets a swipe show the bars briefly
     * before they hide again.
     */
    fun hideSystemUi(decorView: View) {
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
}
