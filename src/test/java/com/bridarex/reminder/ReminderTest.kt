package com.bridarex.reminder

import android.content.Intent
import android.widget.TextView
import com.bridarex.cn.aiothd.AppTestSupport.signedIn
import com.bridarex.cn.aiothd.AppTestSupport.waitFor
import com.bridarex.reminder.activity.ReminderActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vendorapi.ReminderRoutes
import vendorapi.VendorApiServer

@RunWith(RobolectricTestRunner::class)
class ReminderTest {

    /**
     * R1: the reminder's page, opened as the home page's parts card opens it, shows the settings
     * the device reported (volume on the page's scale, ring time), and its switch turns the
     * device off.
     */
    @Test
    fun thePageShowsTheReminderAndItsSwitchTurnsItOff() {
        val user = signedIn("13800000701", "abc12345")
        val store = VendorApiServer.shared().store
        val reminder = ReminderRoutes.Reminder("REM1")
        synchronized(store) {
            user.devices.add(mutableMapOf<String, Any>("deviceId" to "REM1", "deviceType" to 7))
            ReminderRoutes.of(store)["REM1"] = reminder
        }

        val intent = Intent(RuntimeEnvironment.getApplication(), ReminderActivity::class.java)
            .putExtra("deviceId", "REM1").putExtra("deviceName", "Nursery")
        val page = Robolectric.buildActivity(ReminderActivity::class.java, intent).setup().get()

        val text = { id: Int -> page.findViewById<TextView>(id).text.toString() }
        waitFor { text(R.id.tv_voice_detail) == "5" }
        assertEquals("30s", text(R.id.tv_time_detail))

        page.findViewById<android.view.View>(R.id.iv_device_switch).performClick()
        waitFor { synchronized(store) { reminder.config.get("state").asInt == 0 } }
    }
}
