package com.bridarex.baby4

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.config.ServerConfig
import com.bridarex.baby4.activity.Baby4MainActivity
import com.bridarex.baby4.activity.Baby4PlayBackActivity
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baby4.fragment.Baby4DeviceFragment
import com.bridarex.babypro.view.playback.BabyProProProPlaybackView
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.util.SpUtils
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.tencent.xnet.XP2PCamera
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vendorapi.CameraEventRoutes
import vendorapi.VendorApiServer

/**
 * The main page of the baby camera of type 37 (com.bridarex.baby4) against the XP2P stand-in camera and the HTTP
 * stand-in, opened as Home's card opens its main page (IOT-CAMERA).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class Baby4MainPageJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val productId = "BABY4P" + serial.incrementAndGet()
    private val deviceName = "baby4_cam"
    private val baseUrl = ServerConfig.baseUrl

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
        Baby4App.disconnect()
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

    /** The camera as Home's card of type 37 hands it over (IOT-CAMERA). */
    private fun iotCamera() = IOTCamera(
        "", "", "device-$productId", "Baby4", "", 37, 0, 0, 0, "1", "baby", "", "", "", "", "",
        1, 0, "", "", "", "", productId, deviceName, "secret-$productId", "", ""
    )

    private fun openMain(): Baby4MainActivity {
        val intent = Intent(context, Baby4MainActivity::class.java).putExtra("IOT-CAMERA", iotCamera().toString())
        return Robolectric.buildActivity(Baby4MainActivity::class.java, intent).setup().get()
    }

    /** C1: Home's card opens the main page on its live tab, which links the camera. */
    @Test
    fun liveTabLinksTheCameraFromHomesCard() {
        val main = openMain()
        assertTrue("live tab", main.supportFragmentManager.findFragmentByTag("Baby4DeviceFragment") is Baby4DeviceFragment)
        assertTrue("linked", waitUntil { Baby4App.status == TencentIOT.CONNECTED })
    }

    /** C2: the main page's message tab lists the camera's events of the day; a row opens its clip. */
    @Test
    fun messageTabListsTheDaysEvents() {
        val store = VendorApiServer.shared().store
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        synchronized(store) {
            CameraEventRoutes.of(store).add(CameraEventRoutes.Event("cry-$productId", "device-$productId", "BabyCrying", "cry_1.mp4", "$today 08:10:00"))
            CameraEventRoutes.of(store).add(CameraEventRoutes.Event("fence-$productId", "device-$productId", "OutOfFence", "fence_1.mp4", "$today 09:30:00"))
            CameraEventRoutes.of(store).add(CameraEventRoutes.Event("other-$productId", "other-$productId", "BabyCrying", "other.mp4", "$today 09:40:00"))
        }
        val main = openMain()
        main.findViewById<View>(R.id.main_rb_alert).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val tab = main.supportFragmentManager.findFragmentByTag("Baby4MessageFragment")!!
        val list = tab.requireView().findViewById<RecyclerView>(R.id.rv_message)
        assertTrue("the day's events", waitUntil { list.adapter?.itemCount == 2 && list.findViewHolderForAdapterPosition(0) != null })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("fence_1.mp4", shadowOf(main).nextStartedActivity.getStringExtra("eventName"))
    }

    /** C3: the playback page reads the camera's recordings onto the time line. */
    @Test
    fun playbackShowsTheCamerasRecordings() {
        Baby4App.camera = iotCamera()
        Baby4App.saveDeviceBase("$productId/$deviceName")
        Baby4App.initDevice()
        assertTrue("linked", waitUntil { Baby4App.status == TencentIOT.CONNECTED })
        val playback = Robolectric.buildActivity(Baby4PlayBackActivity::class.java).setup().get()
        val timeline = playback.findViewById<BabyProProProPlaybackView>(R.id.babypro_playbackView)
        assertTrue("recordings on the time line", waitUntil { timeline.videoInfoList.isNotEmpty() })
    }

    private companion object {
        val serial = AtomicInteger()
    }
}
