package com.bridarex.device

import android.content.Intent
import android.os.Looper
import app.config.ServerConfig
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.util.SpUtils
import com.bridarex.device.activity.BabyCurveActivity
import com.bridarex.device.widget.CurveChart
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.tencent.xnet.XP2PCamera
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vendorapi.VendorApiServer

/**
 * D7: the room's temperature and humidity over the last day, as the camera's thermometer read it,
 * drawn on the curve page over the camera's open XP2P link.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class BabyCurveTest {
    private val context = RuntimeEnvironment.getApplication()
    private val productId = "CURVE7"
    private val deviceName = "curve_cam"
    private val baseUrl = ServerConfig.baseUrl

    @After
    fun tearDown() {
        Baby2App.disconnect()
        ServerConfig.baseUrl = baseUrl
    }

    private fun waitUntil(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    @Test
    fun theThermometerReadingIsDrawn() {
        System.setProperty("libimagedecrypt.tencentKey", "stand-in-app-key,stand-in-app-secret")
        val camera = XP2PCamera.register(productId, deviceName, "secret-$productId")
        camera.sense(23.46, 55.9)
        val server = VendorApiServer.shared()
        ServerConfig.baseUrl = server.url()
        val user = synchronized(server.store) { server.store.addUser("13900000077", "pw") }
        SpUtils.putString(context, "TOKEN", synchronized(server.store) { server.store.signIn(user) })
        SpUtils.putString(context, "USERUID", user.userId)
        // The camera's link, opened as its live view opens it.
        Baby2App.camera = IOTCamera(
            "", "", "device-$productId", "Cam", "", 30, 0, 0, 0, "1", "baby", "", "", "", "", "",
            1, 0, "", "", "", "", productId, deviceName, "secret-$productId", "", ""
        )
        Baby2App.saveDeviceBase("$productId/$deviceName")
        Baby2App.initDevice()
        assertTrue("linked", waitUntil { Baby2App.status == TencentIOT.CONNECTED })

        // As the camera's settings open it: the link's id, and the key its commands are sealed with.
        val intent = Intent(context, BabyCurveActivity::class.java)
            .putExtra("deviceId", "$productId/$deviceName").putExtra("secret", deviceName)
        val page = Robolectric.buildActivity(BabyCurveActivity::class.java, intent).setup().get()
        val temperature = page.findViewById<CurveChart>(R.id.tempCurveChart)
        val humidity = page.findViewById<CurveChart>(R.id.humCurveChart)
        assertTrue("drawn", waitUntil { temperature.data?.entryCount == 1 && humidity.data?.entryCount == 1 })
        assertEquals(23.5f, temperature.data.yMax, 0f)
        assertEquals(55f, humidity.data.yMax, 0f)
    }
}
