package com.bridarex.baby2

import android.content.Intent
import android.os.Looper
import android.widget.CompoundButton
import app.config.ServerConfig
import com.bridarex.baby2.activity.Baby2CameraSettingActivity
import com.bridarex.baby2.base.Baby2App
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
 * The baby camera of type 30 (com.bridarex.baby2) against the XP2P stand-in camera and the HTTP
 * stand-in: each job's page as the live view opens it, with the camera Home hands over.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class Baby2CameraJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val productId = "BABY2P" + serial.incrementAndGet()
    private val deviceName = "baby2_cam"
    private lateinit var camera: XP2PCamera
    private val baseUrl = ServerConfig.baseUrl

    @Before
    fun setUp() {
        System.setProperty("libimagedecrypt.tencentKey", "stand-in-app-key,stand-in-app-secret")
        camera = XP2PCamera.register(productId, deviceName, "secret-$productId")
        val server = VendorApiServer.shared()
        ServerConfig.baseUrl = server.url()
        val user = synchronized(server.store) { server.store.addUser("1390000" + productId.takeLast(4), "pw") }
        SpUtils.putString(context, "TOKEN", synchronized(server.store) { server.store.signIn(user) })
        SpUtils.putString(context, "USERUID", user.userId)
    }

    @After
    fun tearDown() {
        Baby2App.disconnect()
        ServerConfig.baseUrl = baseUrl
    }

    private fun waitUntil(seconds: Long = 10, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    /** The camera as Home's card of type 30 hands it over (IOT-CAMERA), and the link it opens. */
    private fun openCamera() {
        val iotCamera = IOTCamera(
            "", "", "device-$productId", "Baby2", "", 30, 0, 0, 0, "1", "baby", "", "", "", "", "",
            1, 0, "", "", "", "", productId, deviceName, "secret-$productId", "", ""
        )
        Baby2App.camera = iotCamera
        Baby2App.saveDeviceBase("$productId/$deviceName")
        Baby2App.initDevice()
        assertTrue("linked", waitUntil { Baby2App.status == TencentIOT.CONNECTED })
    }

    /** C7: picture and sound, the indicator light switched on reaches the camera. */
    @Test
    fun cameraSettingsSwitchTheLight() {
        openCamera()
        val intent = Intent(context, Baby2CameraSettingActivity::class.java).putExtra("deviceId", "device-$productId")
        val activity = Robolectric.buildActivity(Baby2CameraSettingActivity::class.java, intent).setup().get()
        activity.findViewById<CompoundButton>(R.id.switch_button_ild).isChecked = true
        assertTrue(waitUntil { Baby2App.data?.LED == "1" })
    }

    private companion object {
        val serial = AtomicInteger()
    }
}
