package com.bridarex.baby2plus

import android.content.Intent
import android.os.Looper
import app.config.ServerConfig
import com.bridarex.baby2plus.activity.Baby2PlusMainActivity
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baby2plus.fragment.Baby2PlusDeviceFragment
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.util.SpUtils
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.tencent.xnet.XP2PCamera
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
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
 * The baby camera of type 31 (com.bridarex.baby2plus) against the XP2P stand-in camera and the HTTP
 * stand-in, opened as Home's card opens it (IOT-CAMERA).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class Baby2PlusCameraJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val productId = "BABY2PLUS" + serial.incrementAndGet()
    private val deviceName = "baby2plus_cam"
    private val baseUrl = ServerConfig.baseUrl
    private val replies = CopyOnWriteArrayList<JSONObject>()

    private val replyLog = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(deviceId: String, jsonDict: String) {
            replies.add(JSONObject(jsonDict))
        }

        override fun onInfoSEI(seiInfo: String?) {}
        override fun onDeviceMsgArrived(dev_id: String?, buffer: ByteArray?, len: Int) {}
        override fun avDataRecvHandle(dev_id: String?, data_type: ByteArray?, len: Int) {}
    }

    @Before
    fun setUp() {
        System.setProperty("libimagedecrypt.tencentKey", "stand-in-app-key,stand-in-app-secret")
        XP2PCamera.register(productId, deviceName, "secret-$productId")
        val server = VendorApiServer.shared()
        ServerConfig.baseUrl = server.url()
        val user = synchronized(server.store) { server.store.addUser("1380000" + productId.takeLast(4), "pw") }
        SpUtils.putString(context, "TOKEN", synchronized(server.store) { server.store.signIn(user) })
        SpUtils.putString(context, "USERUID", user.userId)
    }

    @After
    fun tearDown() {
        TencentIOT.getInstance().unregisterCallback(replyLog)
        Baby2PlusApp.disconnect()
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

    private fun iotCamera() = IOTCamera(
        "", "", "device-$productId", "Baby2Plus", "", 31, 0, 0, 0, "1", "baby", "", "", "", "", "",
        1, 0, "", "", "", "", productId, deviceName, "secret-$productId", "", ""
    )

    /** C1: Home's card of type 31 opens the main page on its live tab, which links the camera and reads its state. */
    @Test
    fun liveMonitorLinksTheCameraFromHomesCard() {
        TencentIOT.getInstance().registerCallback(replyLog)
        val intent = Intent(context, Baby2PlusMainActivity::class.java).putExtra("IOT-CAMERA", iotCamera().toString())
        val main = Robolectric.buildActivity(Baby2PlusMainActivity::class.java, intent).setup().get()
        assertTrue("live tab", main.supportFragmentManager.findFragmentByTag("Baby2PlusDeviceFragment") is Baby2PlusDeviceFragment)
        assertTrue("linked", waitUntil { Baby2PlusApp.status == TencentIOT.CONNECTED })
        assertTrue("state read", waitUntil { replies.any { it.optString("REQUEST_CMD") == "CHECK_ONLINE" } })
    }

    private companion object {
        val serial = AtomicInteger()
    }
}
