package com.bridarex.baby2new

import android.os.Looper
import app.config.ServerConfig
import com.bridarex.baby2new.activity.Baby2NewPlayBackActivity
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.babypro.view.playback.BabyProProProPlaybackView
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.util.SpUtils
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.tencent.xnet.XP2PCamera
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vendorapi.VendorApiServer

/**
 * The baby camera of type 34 (com.bridarex.baby2new) against the XP2P stand-in camera and the HTTP
 * stand-in, linked as its main page links the camera that Home hands over (IOT-CAMERA).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class Baby2NewCameraJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val productId = "BABY2N" + serial.incrementAndGet()
    private val deviceName = "baby2new_cam"
    private val deviceId = "device-$productId"
    private val baseUrl = ServerConfig.baseUrl

    @Before
    fun setUp() {
        System.setProperty("libimagedecrypt.tencentKey", "stand-in-app-key,stand-in-app-secret")
        XP2PCamera.register(productId, deviceName, "secret-$productId")
        val server = VendorApiServer.shared()
        ServerConfig.baseUrl = server.url()
        val user = synchronized(server.store) { server.store.addUser("1370000" + productId.takeLast(4), "pw") }
        SpUtils.putString(context, "TOKEN", synchronized(server.store) { server.store.signIn(user) })
        SpUtils.putString(context, "USERUID", user.userId)
    }

    @After
    fun tearDown() {
        Baby2NewApp.disconnect()
        ServerConfig.baseUrl = baseUrl
    }

    private fun waitUntil(seconds: Long = 30, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    private fun camera() = IOTCamera(
        "", "", deviceId, "Baby2New", "", 34, 0, 0, 0, "1", "baby", "", "", "", "", "",
        1, 0, "", "", "", "", productId, deviceName, "secret-$productId", "", ""
    )

    /** C3: playback reads the camera's recordings (record.db) onto the time line. */
    @Test
    fun playbackShowsTheCamerasRecordings() {
        // Linked as the main page links it (readIntentExtras), before the live view's playback button.
        Baby2NewApp.camera = camera()
        Baby2NewApp.saveDeviceBase("$productId/$deviceName")
        Baby2NewApp.initDevice()
        assertTrue("linked", waitUntil { Baby2NewApp.status == TencentIOT.CONNECTED })
        val playback = Robolectric.buildActivity(Baby2NewPlayBackActivity::class.java).setup().get()
        val timeline = playback.findViewById<BabyProProProPlaybackView>(R.id.babypro_playbackView)
        assertTrue("recordings on the time line", waitUntil { timeline.videoInfoList.isNotEmpty() })
    }

    private companion object {
        val serial = AtomicInteger()
    }
}
