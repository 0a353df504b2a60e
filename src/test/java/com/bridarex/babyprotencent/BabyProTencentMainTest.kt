package com.bridarex.babyprotencent

import android.content.Intent
import android.os.Looper
import app.config.ServerConfig
import com.bridarex.babyprotencent.activity.BabyProTencentMainActivity
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.babyprotencent.fragment.BabyProTencentDeviceFragment
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.util.SpUtils
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.tencent.xnet.XP2PCamera
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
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
 * The Tencent baby camera of type 32 (com.bridarex.babyprotencent) against the XP2P stand-in
 * camera and the HTTP stand-in: its main page as Home's card opens it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class BabyProTencentMainTest {
    private val context = RuntimeEnvironment.getApplication()
    private val productId = "BPROTX" + System.nanoTime() % 100000
    private val deviceName = "babyprotencent_cam"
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
        val user = synchronized(server.store) { server.store.addUser("1391000" + productId.takeLast(4), "pw") }
        SpUtils.putString(context, "TOKEN", synchronized(server.store) { server.store.signIn(user) })
        SpUtils.putString(context, "USERUID", user.userId)
    }

    @After
    fun tearDown() {
        TencentIOT.getInstance().unregisterCallback(replyLog)
        BabyProTencentApp.disconnect()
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

    /** C1: Home's card of type 32 opens the main page on its live tab, which links the camera and reads its state. */
    @Test
    fun liveTabLinksTheCameraFromHomesCard() {
        TencentIOT.getInstance().registerCallback(replyLog)
        val camera = IOTCamera(
            "", "", "device-$productId", "BabyPro", "", 32, 0, 0, 0, "1", "baby", "", "", "", "", "",
            1, 0, "", "", "", "", productId, deviceName, "secret-$productId", "", ""
        )
        val intent = Intent(context, BabyProTencentMainActivity::class.java).putExtra("IOT-CAMERA", camera.toString())
        val main = Robolectric.buildActivity(BabyProTencentMainActivity::class.java, intent).setup().get()
        assertTrue("live tab", main.supportFragmentManager.findFragmentByTag("Baby2DeviceFragment") is BabyProTencentDeviceFragment)
        assertTrue("linked", waitUntil { BabyProTencentApp.status == TencentIOT.CONNECTED })
        assertTrue("state read", waitUntil { replies.any { it.optString("REQUEST_CMD") == "CHECK_ONLINE" } })
    }
}
