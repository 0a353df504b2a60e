package com.bridarex.reminder

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vendorapi.ReminderRoutes
import vendorapi.VendorApiServer

@RunWith(RobolectricTestRunner::class)
class ReminderTest {

    /**
     * The reminder's page, opened as the home page's parts card opens it, shows the settings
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

    /**
     * With a camera bound, the page opened as the parts card opens it (the account's device
     * types) lists the rings of the camera's events under its ring row, and a ring opens its page.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun theRingRowListsTheCamerasRings() {
        val user = signedIn("13800000702", "abc12345")
        val store = VendorApiServer.shared().store
        synchronized(store) {
            user.devices.add(mutableMapOf<String, Any>("deviceId" to "REM2", "deviceType" to 7))
            ReminderRoutes.comesOn(store, "REM2")
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), ReminderActivity::class.java)
            .putExtra("deviceId", "REM2").putIntegerArrayListExtra("deviceTypeList", arrayListOf(7, 30))
        val page = Robolectric.buildActivity(ReminderActivity::class.java, intent).setup().visible().get()
        val rings = page.findViewById<RecyclerView>(R.id.rl_ring_content)
        waitFor { rings.adapter?.itemCount == 8 }
        page.findViewById<View>(R.id.cl_ring).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        rings.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("BabyCrying", shadowOf(page).nextStartedActivity.getStringExtra("eventName"))
    }
}
