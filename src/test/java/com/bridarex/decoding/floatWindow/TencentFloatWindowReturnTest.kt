package com.bridarex.decoding.floatWindow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import androidx.test.platform.app.InstrumentationRegistry
import com.bridarex.baby2.activity.Baby2MainActivity
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2new.activity.Baby2NewMainActivity
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.cn.aiothd.AppTestSupport
import com.bridarex.cn.aiothd.AppTestSupport.waitFor
import com.bridarex.decoding.R
import com.bridarex.tencent_iot.TencentCameraTestSupport
import com.bridarex.tencent_iot.device.IOTCamera
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/**
 * The Tencent cameras: the live tab's float-window button leaves the main page for the
 * floating window, whose full-screen button goes back to the camera's main page by its route
 * (groups baby2_tencent and baby2new_tencent), with the camera the window showed.
 */
@RunWith(RobolectricTestRunner::class)
class TencentFloatWindowReturnTest {
    @get:Rule
    val baby2 = TencentCameraTestSupport("FLOAT2P", "baby2_cam", 30, "Baby2") { Baby2App.disconnect() }

    @get:Rule
    val baby2new = TencentCameraTestSupport("FLOAT2N", "baby2new_cam", 34, "Baby2New") { Baby2NewApp.disconnect() }

    @After
    fun closeWindow() = FloatWindowReceiver.getInstance().closeWindow()

    /** Opens the main page as Home's card does, taps the float window, then its full-screen button; gives the page it went back to. */
    private fun <T : Activity> floatAndReturn(page: Class<T>, camera: TencentCameraTestSupport): Intent {
        ShadowSettings.setCanDrawOverlays(true)
        AppTestSupport.routeInThisApp()
        val main = camera.openMainPage(page)
        main.findViewById<View>(com.bridarex.baby2.R.id.float_window).performClick()
        // The window is added through the receiver's own context's window manager.
        var full: View? = null
        waitFor { full = WindowManagerGlobal.getInstance().windowViews.firstNotNullOfOrNull { it.findViewById<View>(R.id.fullBtn) }; full != null }
        full!!.performClick()
        var back: Intent? = null
        waitFor { back = shadowOf(camera.context).nextStartedActivity; back != null }
        assertEquals(page.name, back!!.component!!.className)
        return back!!
    }

    /** Opens the main page and taps the float window: the window's receiver takes no other app's broadcast, the broadcast goes to this app alone, and the finished page then closes. */
    private fun <T : Activity> floatWithinTheApp(page: Class<T>, camera: TencentCameraTestSupport) {
        ShadowSettings.setCanDrawOverlays(true)
        val main = camera.openMainPage(page)
        val registrations = shadowOf(camera.context).registeredReceivers.filter { it.broadcastReceiver === FloatWindowReceiver.getInstance() }
        assertTrue(registrations.isNotEmpty())
        assertTrue(registrations.all { it.flags and Context.RECEIVER_NOT_EXPORTED != 0 })
        main.findViewById<View>(com.bridarex.baby2.R.id.float_window).performClick()
        val sent = shadowOf(camera.context).broadcastIntents.last { it.action == FloatWindowReceiver.FLOAT_WINDOW_ACTION }
        assertEquals(camera.context.packageName, sent.`package`)
        shadowOf(Looper.getMainLooper()).idle()
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(main); callActivityOnStop(main); callActivityOnDestroy(main) }
    }

    @Test
    fun baby2FloatWindowStaysInTheApp() = floatWithinTheApp(Baby2MainActivity::class.java, baby2)

    @Test
    fun baby2NewFloatWindowStaysInTheApp() = floatWithinTheApp(Baby2NewMainActivity::class.java, baby2new)

    @Test
    fun baby2FloatWindowGoesBackToTheMainPage() {
        val back = floatAndReturn(Baby2MainActivity::class.java, baby2)
        assertEquals(baby2.deviceId, Gson().fromJson(back.getStringExtra("IOT-CAMERA"), IOTCamera::class.java).deviceId)
    }

    @Test
    fun baby2NewFloatWindowGoesBackToTheMainPage() {
        val back = floatAndReturn(Baby2NewMainActivity::class.java, baby2new)
        assertEquals(baby2new.deviceId, Gson().fromJson(back.getStringExtra("IOT-CAMERA"), IOTCamera::class.java).deviceId)
    }
}
