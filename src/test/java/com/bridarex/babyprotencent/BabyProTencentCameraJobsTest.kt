package com.bridarex.babyprotencent

import android.content.ComponentCallbacks2
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.babyprotencent.activity.BabyProTencentMainActivity
import com.bridarex.babyprotencent.activity.BabyProTencentMessagePlayerActivity
import com.bridarex.babyprotencent.activity.BabyProTencentNurseryRhymesActivity
import com.bridarex.babyprotencent.activity.BabyProTencentSongPlayerActivity
import com.bridarex.babyprotencent.activity.BabyProTencentSongTimedShutdownActivity
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.babyprotencent.fragment.BabyProTencentDeviceFragment
import com.bridarex.babyprotencent.fragment.BabyProTencentMusicFragment
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.cn.aiothd.AppTestSupport.clickRow
import com.bridarex.cn.aiothd.AppTestSupport.nextPage
import com.bridarex.cn.aiothd.AppTestSupport.waitFor
import com.bridarex.tencent_iot.TencentCameraTestSupport
import com.bridarex.tencent_iot.TencentIOT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The baby camera of type 32 (com.bridarex.babyprotencent) against the XP2P stand-in camera and
 * the HTTP stand-in: its main page as Home's card opens it, and each job's page as the live view
 * opens it, with the camera Home hands over.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class BabyProTencentCameraJobsTest {
    @get:Rule
    val tencentCamera = TencentCameraTestSupport("PROTX", "protencent_cam", 32, "BabyPro") { BabyProTencentApp.disconnect() }

    /** The camera as Home's card of type 32 hands it over, linked, with the state it reports. */
    private fun openCamera() {
        BabyProTencentApp.camera = tencentCamera.iotCamera()
        BabyProTencentApp.saveDeviceBase(tencentCamera.linkId)
        BabyProTencentApp.initDevice()
        waitFor { BabyProTencentApp.status == TencentIOT.CONNECTED }
        tencentCamera.listen()
        TencentIOT.getInstance().sendCmdSync(BabyProTencentApp.productId, BabyProTencentApp.deviceName, "SET_SLEEP_MODE,0", 0)
        BabyProTencentApp.updateDeviceData(tencentCamera.reply("SET_SLEEP_MODE")?.toString())
        assertEquals("awake", "0", BabyProTencentApp.data?.YSGN)
    }

    /** Home's card of type 32 opens the main page on its live tab, which links the camera and reads its state. */
    @Test
    fun liveTabLinksTheCameraFromHomesCard() {
        tencentCamera.listen()
        val main = tencentCamera.openMainPage(BabyProTencentMainActivity::class.java)
        assertTrue("live tab", main.supportFragmentManager.findFragmentByTag("Baby2DeviceFragment") is BabyProTencentDeviceFragment)
        waitFor { BabyProTencentApp.status == TencentIOT.CONNECTED }
        assertTrue("state read", tencentCamera.reply("CHECK_ONLINE") != null)
    }

    /** Back in front after the background, the live tab still hears the camera's replies. */
    @Test
    fun liveTabHearsTheCameraAfterTheBackground() {
        val main = Robolectric.buildActivity(BabyProTencentMainActivity::class.java,
            Intent(tencentCamera.context, BabyProTencentMainActivity::class.java).putExtra("IOT-CAMERA", tencentCamera.iotCamera().toString())).setup()
        waitFor { BabyProTencentApp.status == TencentIOT.CONNECTED }
        // The static handler is bound to this test's app, as the app's one Application binds it.
        BaseApplication.mainHandler = android.os.Handler(Looper.getMainLooper(), BaseApplication.getInstance().messageCallback)
        BaseApplication.getInstance().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        main.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        main.restart().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        TencentIOT.getInstance().sendCmdSync(BabyProTencentApp.productId, BabyProTencentApp.deviceName, "SET_SLEEP_MODE,0", 0)
        waitFor { BabyProTencentApp.data?.YSGN == "0" }
    }

    /** Back from the background, the live tab shown again after the message tab links the camera anew. */
    @Test
    fun liveTabShownAgainAfterTheBackgroundLinksTheCamera() {
        val page = Robolectric.buildActivity(BabyProTencentMainActivity::class.java,
            Intent(tencentCamera.context, BabyProTencentMainActivity::class.java).putExtra("IOT-CAMERA", tencentCamera.iotCamera().toString())).setup()
        waitFor { BabyProTencentApp.status == TencentIOT.CONNECTED }
        BaseApplication.mainHandler = android.os.Handler(Looper.getMainLooper(), BaseApplication.getInstance().messageCallback)
        BaseApplication.getInstance().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        page.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        page.restart().resume()
        assertEquals(-1003, BabyProTencentApp.camera?.babyState)
        page.get().findViewById<View>(R.id.main_rb_alert).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        page.get().findViewById<View>(R.id.main_rb_device).performClick()
        waitFor { BabyProTencentApp.camera?.babyState == 1004 }
    }

    /** An event clip already saved stays saved when its download is tapped again and the page is left. */
    @Test
    fun aSavedClipStaysWhenThePageIsLeft() {
        BabyProTencentApp.camera = tencentCamera.iotCamera()
        val intent = Intent(tencentCamera.context, BabyProTencentMessagePlayerActivity::class.java)
            .putExtra("deviceId", tencentCamera.deviceId).putExtra("eventName", "event/1700000000_cry.mp4")
        val page = Robolectric.buildActivity(BabyProTencentMessagePlayerActivity::class.java, intent).setup()
        val saved = arrayOfNulls<String>(1)
        FilePathUtil.createMediaFile(page.get(), tencentCamera.deviceId, "1700000000.mp4", saved)
        File(saved[0]!!).writeBytes(ByteArray(64))
        page.get().findViewById<View>(R.id.iv_title_right).performClick()
        val downloaded = page.get().getString(R.string.file_downloaded)
        waitFor { downloaded == ShadowToast.getTextOfLatestToast()?.toString() }
        page.pause()
        assertTrue("saved clip kept", File(saved[0]!!).exists())
    }

    /** The main page's message tab lists the camera's events of the day. */
    @Test
    fun messageTabListsTheDaysEvents() {
        tencentCamera.cameraReportsEventsToday()
        val intent = Intent(tencentCamera.context, BabyProTencentMainActivity::class.java).putExtra("IOT-CAMERA", tencentCamera.iotCamera().toString())
        val page = Robolectric.buildActivity(BabyProTencentMainActivity::class.java, intent).setup()
        val main = page.get()
        main.findViewById<android.view.View>(R.id.main_rb_alert).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val tab = main.supportFragmentManager.findFragmentByTag("Baby2MessageFragment")!!
        val list = tab.requireView().findViewById<RecyclerView>(R.id.visitorsRecyclerView)
        waitFor { list.adapter?.itemCount == 2 }
        // Closed, so its tabs hear no later test's camera.
        page.pause().stop().destroy()
    }

    /** A lullaby picked on the nursery-rhyme page plays on the camera, and a 30-minute sleep timer is set on it. */
    @Test
    fun lullabyPlaysWithASleepTimer() {
        openCamera()
        val page = Robolectric.buildActivity(
            BabyProTencentNurseryRhymesActivity::class.java, Intent(tencentCamera.context, BabyProTencentNurseryRhymesActivity::class.java)
        ).setup().get()
        val lullabies = page.supportFragmentManager.fragments.filterIsInstance<BabyProTencentMusicFragment>().single()
        clickRow(lullabies.recyclerView, 0)
        val player = nextPage(page, BabyProTencentSongPlayerActivity::class.java)
        val playing = tencentCamera.reply("SET_LULLABY_PLAY")
        assertEquals(BabyProTencentApp.getLullabyList()[0], playing?.optString("mp3_name"))
        assertEquals(1, playing?.optInt("mp3_state"))

        player.findViewById<android.view.View>(R.id.tv_timer_stop).performClick()
        val timer = nextPage(player, BabyProTencentSongTimedShutdownActivity::class.java)
        clickRow(timer.findViewById(R.id.recyclerVie), 2)
        assertEquals("30", tencentCamera.reply("SET_PLAYTIME")?.optString("PLAYTIME"))
    }

    /** The timed shutdown's custom row opens the minute wheel, and its 25 minutes set the camera to stop playing after 25 minutes. */
    @Test
    fun customSleepTimerSetsTheWheelsMinutes() {
        openCamera()
        val timer = Robolectric.buildActivity(BabyProTencentSongTimedShutdownActivity::class.java).setup().get()
        clickRow(timer.findViewById(R.id.recyclerVie), 5)
        val wheel = timer.wheelView!!
        wheel.setSelectedIndex(4)
        wheel.rootView.findViewById<android.view.View>(R.id.btn_confirm).performClick()
        assertEquals("25", tencentCamera.reply("SET_PLAYTIME")?.optString("PLAYTIME"))
    }
}
