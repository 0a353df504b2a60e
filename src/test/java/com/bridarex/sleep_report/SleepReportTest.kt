package com.bridarex.sleep_report

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.bridarex.cn.aiothd.AppTestSupport.signedIn
import com.bridarex.cn.aiothd.AppTestSupport.waitFor
import com.bridarex.sleep_report.activity.SleepReportActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vendorapi.SleepRoutes
import vendorapi.VendorApiServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SleepReportTest {

    /**
     * The sleep report of a camera, opened as its live page opens it, sums up the night the
     * camera reported (yesterday 08:00 to today 08:00): the total, the longest sleep, the cries
     * and the movements. A sleep before 08:00 of yesterday belongs to the day before.
     */
    @Test
    fun theReportSumsUpLastNightsSleeps() {
        val report = openReport("13800000401", "CAM30")

        val text = { id: Int -> report.findViewById<TextView>(id).text.toString() }
        waitFor { text(R.id.tv_sleep_total_time) == "7时40分" }
        assertEquals("5时10分", text(R.id.tv_sleep_max_time))
        assertEquals("2次", text(R.id.tv_sleep_cry_number))
        assertEquals("1次", text(R.id.tv_sleep_moving_number))
    }

    /** Last night, longer than any night of the week before it, earns the baby a medal. */
    @Test
    fun aNightLongerThanTheWeekBeforeEarnsAMedal() {
        val report = openReport("13800000402", "CAM31")

        waitFor { report.findViewById<View>(R.id.rl_baby_sleep_medal).hasOnClickListeners() }
    }

    /** The report of a camera that reported last night's sleeps, opened as its live page opens it. */
    private fun openReport(phone: String, deviceId: String): SleepReportActivity {
        val user = signedIn(phone, "abc12345")
        val store = VendorApiServer.shared().store
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
        val yesterday = day.format(Date(System.currentTimeMillis() - 24 * 3600_000L))
        val today = day.format(Date())
        synchronized(store) {
            user.devices.add(mutableMapOf<String, Any>("deviceId" to deviceId, "deviceType" to 30))
            SleepRoutes.of(store).apply {
                sleeps.add(SleepRoutes.Stretch(deviceId, "$yesterday 06:00:00", "$yesterday 07:30:00", 0))
                sleeps.add(SleepRoutes.Stretch(deviceId, "$yesterday 21:00:00", "$yesterday 23:30:00", 0))
                sleeps.add(SleepRoutes.Stretch(deviceId, "$today 01:00:00", "$today 06:10:00", 0))
                moments.add(SleepRoutes.Moment(deviceId, "$yesterday 21:30:00", true))
                moments.add(SleepRoutes.Moment(deviceId, "$yesterday 22:10:00", true))
                moments.add(SleepRoutes.Moment(deviceId, "$today 02:00:00", false))
            }
        }

        val intent = Intent(RuntimeEnvironment.getApplication(), SleepReportActivity::class.java)
            .putExtra("deviceId", deviceId).putExtra("deviceType", 30)
        return Robolectric.buildActivity(SleepReportActivity::class.java, intent).setup().get()
    }
}
