/*
 * Checks the home-screen widget end to end. It seeds one baby with two bottle feeds dated today in
 * the vendor store and saves that baby as the selected one in SpUtils. It then starts androidx
 * startup so WorkManager can run, places a NavigationWidget, and runs the service the placement
 * started. Finally it waits until the widget's views show the newer feed and the day's total. The
 * server is started once for the class before any test signs in.
 */
package com.bridarex.widget

import android.appwidget.AppWidgetManager
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.bridarex.baselib.util.SpUtils
import com.bridarex.cn.aiothd.AppTestSupport.signedIn
import com.bridarex.cn.aiothd.AppTestSupport.waitFor
import com.bridarex.widget.provider.NavigationWidget
import com.bridarex.widget.service.UnifiedWidgetService
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vendorapi.DiaryRoutes
import vendorapi.VendorApiServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class NavigationWidgetTest {

    /**
     * A widget placed on the home screen asks its service for the chosen baby's latest
     * records, and the service shows the newest bottle feed and the day's bottle total.
     */
    @Test
    fun placedWidgetShowsTheLatestRecordsOfTheChosenBaby() {
        val app = RuntimeEnvironment.getApplication()
        val user = signedIn("13800000302", "abc12345")
        val store = VendorApiServer.shared().store
        val diaries = DiaryRoutes.of(store)
        // The date uses Locale.ROOT so that the yyyy-MM-dd text put into the memo times is the
        // same whatever the device locale is.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
        synchronized(store) {
            diaries.babies.add(DiaryRoutes.Baby("leo", user.userId).apply { nickname = "Leo"; dateBirth = "2024-03-01" })
            // Two feeds today: 90 ml at 00:10 and 150 ml at 00:30. The widget should show 00:30
            // and 150ml as the latest and "2次/240ml" for the day (2 feeds, 90 + 150).
            for ((mid, time, ml) in listOf(Triple("w1", "00:10", "90"), Triple("w2", "00:30", "150"))) {
                // Each memo starts with every MEMO_FIELDS key mapped to an empty string, and the
                // fields this test needs are then written over those keys.
                diaries.memos.add(DiaryRoutes.MEMO_FIELDS.associateWith { "" as Any }.toMutableMap().apply {
                    putAll(mapOf("mid" to mid, "userId" to user.userId, "babyId" to "leo", "type" to "Powderedmilk",
                        "startTime" to "$today $time", "time" to today, "value" to ml,
                        "createTime" to "${today}T$time:00.000+0000"))
                })
            }
        }
        // This id must match the Baby created above as "leo", or the widget would look up another
        // baby's records.
        SpUtils.putString(app, "selected_baby_id", "leo")
        SpUtils.putString(app, "selected_baby_name", "Leo")
        // Android starts the app's providers with the process; WorkManager starts from one.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.bridarex.cn.aiothd.androidx-startup")

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Placing the widget is expected to start UnifiedWidgetService, whose intent is taken next
        // through nextStartedService.
        val widgetId = widgets.createWidget(NavigationWidget::class.java, R.layout.widget_layout)
        // The provider started the widget service: it runs as Android would run it.
        Robolectric.buildService(UnifiedWidgetService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

        // Reads a TextView's text from the widget's current views on each call, so waitFor sees
        // updates as the service pushes them.
        val widget = { id: Int -> widgets.getViewFor(widgetId).findViewById<TextView>(id).text.toString() }
        waitFor { widget(R.id.bottleRecordTimeTv) == "00:30" && widget(R.id.bottleRecordCountTv) == "2次/240ml" }
        assertEquals("150ml", widget(R.id.bottleRightRecordTv))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Calling shared() here brings the server up before any test runs.
            VendorApiServer.shared()
        }
    }
}
