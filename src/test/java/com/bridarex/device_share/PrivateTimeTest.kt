/*
 * Opens DeviceSharePrivateTimeActivity with a window from 21:00 to 09:00 on one day, then opens
 * the day picker dialog and taps its week list. findList searches the dialog's view tree depth
 * first for the first RecyclerView. tap lays that list out before each click so a row holder
 * exists. The test expects a toast when the only chosen day is tapped off, and expects the page's
 * result to carry the single day left after two more taps.
 */
package com.bridarex.device_share

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.device_share.activity.DeviceSharePrivateTimeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Private time: the week days of a shared camera's private window are picked in the picker's
 * week list (WeekSelectAdapter); a tap toggles a day, the last day can't be taken off, and the
 * page hands the days back to the permission page.
 */
@RunWith(RobolectricTestRunner::class)
class PrivateTimeTest {

    @Test
    fun weekDaysAreToggledAndOneDayStays() {
        // One day is chosen at the start, and list position 1 is that day, since tapping it alone
        // brings the at-least-one toast.
        val intent = Intent().putExtra("babyPrivateTimePermission", 0)
            .putExtra("startTime", "21:00").putExtra("endTime", "09:00").putExtra("days", "周一")
        val page = Robolectric.buildActivity(DeviceSharePrivateTimeActivity::class.java, intent).setup().get()
        page.findViewById<View>(R.id.rl_privaet_set_layout).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val week = findList(dialog.window!!.decorView)!!

        tap(week, 1)
        // Runs the main looper so anything the tap queued, the toast included, has happened before
        // the toast is read.
        ShadowLooper.idleMainLooper()
        assertEquals(page.getString(R.string.must_above_one), ShadowToast.getTextOfLatestToast())
        // Position 3 is added first; only then can position 1 be taken off, leaving position 3's
        // day as the result.
        tap(week, 3)
        tap(week, 1)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        page.finish()
        // The result set when the dialog was confirmed is read back through the shadow.
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        assertEquals("周三", shadowOf(page).resultIntent.getStringExtra("days"))
    }

    private fun tap(week: RecyclerView, position: Int) {
        // The width is exactly 600 and the height at most 4000, so all rows fit. Laying out again
        // before each tap keeps a holder for the row even after the previous tap changed the list.
        week.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        week.layout(0, 0, 600, week.measuredHeight)
        week.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun findList(view: View): RecyclerView? {
        if (view is RecyclerView) return view
        // Children are searched in order, depth first; the first RecyclerView found ends the
        // search.
        if (view is ViewGroup) for (i in 0 until view.childCount) findList(view.getChildAt(i))?.let { return it }
        return null
    }
}
