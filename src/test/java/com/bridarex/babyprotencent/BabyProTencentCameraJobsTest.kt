package com.bridarex.babyprotencent

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import app.config.ServerConfig
import com.bridarex.babyprotencent.activity.BabyProTencentNurseryRhymesActivity
import com.bridarex.babyprotencent.activity.BabyProTencentSongPlayerActivity
import com.bridarex.babyprotencent.activity.BabyProTencentSongTimedShutdownActivity
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.babyprotencent.fragment.BabyProTencentMusicFragment
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.util.SpUtils
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.tencent.xnet.XP2PCamera
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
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
import vendorapi.VendorApiServer

/**
 * The baby camera of type 32 (com.bridarex.babyprotencent) against the XP2P stand-in camera and
 * the HTTP stand-in: each job's page as the live view opens it, with the camera Home hands over.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class BabyProTencentCameraJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val productId = "PROTX" + System.nanoTime() % 100000
    private val deviceName = "protencent_cam"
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
        val user = synchronized(server.store) { server.store.addUser("1370000" + productId.takeLast(4), "pw") }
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

    private fun reply(name: String): JSONObject? {
        waitUntil { replies.any { it.optString("REQUEST_CMD") == name } }
        return replies.lastOrNull { it.optString("REQUEST_CMD") == name }
    }

    /** The camera as Home's card of type 32 hands it over, linked, with the state it reports. */
    private fun openCamera() {
        BabyProTencentApp.camera = IOTCamera(
            "", "", "device-$productId", "BabyPro", "", 32, 0, 0, 0, "1", "baby", "", "", "", "", "",
            1, 0, "", "", "", "", productId, deviceName, "secret-$productId", "", ""
        )
        BabyProTencentApp.saveDeviceBase("$productId/$deviceName")
        BabyProTencentApp.initDevice()
        assertTrue("linked", waitUntil { BabyProTencentApp.status == TencentIOT.CONNECTED })
        TencentIOT.getInstance().registerCallback(replyLog)
        TencentIOT.getInstance().sendCmdSync(BabyProTencentApp.productId, BabyProTencentApp.deviceName, "SET_SLEEP_MODE,0", 0)
        BabyProTencentApp.updateDeviceData(reply("SET_SLEEP_MODE")?.toString())
        assertEquals("awake", "0", BabyProTencentApp.data?.YSGN)
    }

    /** The page the last one started, opened as Android would. */
    private fun <T : Activity> next(from: Activity, page: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(page.name, intent.component?.className)
        return Robolectric.buildActivity(page, intent).setup().get()
    }

    private fun clickRow(list: RecyclerView, position: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        val exactly = android.view.View.MeasureSpec.EXACTLY
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, exactly), android.view.View.MeasureSpec.makeMeasureSpec(1920, exactly))
        list.layout(0, 0, 1080, 1920)
        assertTrue("row $position of ${list.adapter?.itemCount}", list.adapter!!.itemCount > position)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** C5: a lullaby picked on the nursery-rhyme page plays on the camera, and a 30-minute sleep timer is set on it. */
    @Test
    fun lullabyPlaysWithASleepTimer() {
        openCamera()
        val page = Robolectric.buildActivity(
            BabyProTencentNurseryRhymesActivity::class.java, Intent(context, BabyProTencentNurseryRhymesActivity::class.java)
        ).setup().get()
        val lullabies = page.supportFragmentManager.fragments.filterIsInstance<BabyProTencentMusicFragment>().single()
        clickRow(lullabies.recyclerView, 0)
        val player = next(page, BabyProTencentSongPlayerActivity::class.java)
        val playing = reply("SET_LULLABY_PLAY")
        assertEquals(BabyProTencentApp.getLullabyList()[0], playing?.optString("mp3_name"))
        assertEquals(1, playing?.optInt("mp3_state"))

        player.findViewById<android.view.View>(R.id.tv_timer_stop).performClick()
        val timer = next(player, BabyProTencentSongTimedShutdownActivity::class.java)
        clickRow(timer.findViewById(R.id.recyclerVie), 2)
        assertEquals("30", reply("SET_PLAYTIME")?.optString("PLAYTIME"))
    }
}
