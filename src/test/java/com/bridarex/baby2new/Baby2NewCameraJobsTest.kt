package com.bridarex.baby2new

import com.bridarex.baby2new.activity.Baby2NewPlayBackActivity
import com.bridarex.baby2new.activity.Baby2NewMainActivity
import com.bridarex.baby2new.activity.Baby2NewSettingActivity
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baby2new.fragment.Baby2NewDeviceFragment
import android.widget.TextView
import org.junit.Assert.assertTrue
import com.bridarex.babypro.view.playback.BabyProProProPlaybackView
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.cn.aiothd.AppTestSupport.waitFor
import com.bridarex.tencent_iot.TencentCameraTestSupport
import com.bridarex.tencent_iot.TencentIOT
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The baby camera of type 34 (com.bridarex.baby2new) against the XP2P stand-in camera and the HTTP
 * stand-in, linked as its main page links the camera that Home hands over (IOT-CAMERA).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class Baby2NewCameraJobsTest {
    @get:Rule
    val tencentCamera = TencentCameraTestSupport("BABY2N", "baby2new_cam", 34, "Baby2New") { Baby2NewApp.disconnect() }

    /**
     * Home's card opens the main page on its live tab, which links the camera, reads its state
     * (its care mode) and shows the room's reading from the camera's video.
     */
    @Test
    fun liveTabLinksTheCameraFromHomesCard() {
        tencentCamera.camera.sense(23.46, 55.9)
        tencentCamera.listen()
        val main = tencentCamera.openMainPage(Baby2NewMainActivity::class.java)
        assertTrue("live tab", main.supportFragmentManager.findFragmentByTag("Baby2NewDeviceFragment") is Baby2NewDeviceFragment)
        waitFor { Baby2NewApp.status == TencentIOT.CONNECTED && tencentCamera.reply("GetAIMode") != null }
        val text = { id: Int -> main.findViewById<TextView>(id).text.toString() }
        waitFor { text(R.id.unFullTemperature) == "23.46℃" && text(R.id.unFullHumidity) == "55%" }
        assertTrue(text(R.id.modeTitleTv), text(R.id.modeTitleTv).endsWith("·睡眠"))
    }

    /** The settings page closes when left. */
    @Test
    fun settingsCloseWhenLeft() {
        Baby2NewApp.camera = tencentCamera.iotCamera()
        val intent = android.content.Intent(tencentCamera.context, Baby2NewSettingActivity::class.java)
            .putExtra("deviceId", tencentCamera.deviceId).putExtra("deviceName", "Baby2New")
        val settings = Robolectric.buildActivity(Baby2NewSettingActivity::class.java, intent).setup()
        settings.get().finish()
        settings.pause().stop().destroy()
    }

    /** Playback reads the camera's recordings (record.db) onto the time line. */
    @Test
    fun playbackShowsTheCamerasRecordings() {
        // Linked as the main page links it (readIntentExtras), before the live view's playback button.
        Baby2NewApp.camera = tencentCamera.iotCamera()
        Baby2NewApp.saveDeviceBase(tencentCamera.linkId)
        Baby2NewApp.initDevice()
        waitFor { Baby2NewApp.status == TencentIOT.CONNECTED }
        val playback = Robolectric.buildActivity(Baby2NewPlayBackActivity::class.java).setup().get()
        val timeline = playback.findViewById<BabyProProProPlaybackView>(R.id.babypro_playbackView)
        waitFor { timeline.videoInfoList.isNotEmpty() }
    }
}
