package com.bridarex.baby4

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import audio.AudioState
import com.bridarex.baby4.activity.Baby4CalibrationActivity
import com.bridarex.baby4.activity.Baby4MainActivity
import com.bridarex.baby4.activity.Baby4PlayBackActivity
import com.bridarex.baby4.activity.Baby4SettingActivity
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baby4.fragment.Baby4DeviceFragment
import com.bridarex.babypro.view.playback.BabyProProProPlaybackView
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.view.ArcProgressBar
import com.bridarex.cn.aiothd.AppTestSupport.waitFor
import com.bridarex.tencent_iot.TencentCameraTestSupport
import com.bridarex.tencent_iot.TencentIOT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The main page of the baby camera of type 37 (com.bridarex.baby4) against the XP2P stand-in camera and the HTTP
 * stand-in, opened as Home's card opens its main page (IOT-CAMERA).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class Baby4MainPageJobsTest {
    @get:Rule
    val tencentCamera = TencentCameraTestSupport("BABY4P", "baby4_cam", 37, "Baby4") { Baby4App.disconnect() }

    private fun openMain() = tencentCamera.openMainPage(Baby4MainActivity::class.java)

    /** Home's card opens the main page on its live tab, which links the camera. */
    @Test
    fun liveTabLinksTheCameraFromHomesCard() {
        val main = openMain()
        assertTrue("live tab", main.supportFragmentManager.findFragmentByTag("Baby4DeviceFragment") is Baby4DeviceFragment)
        waitFor { Baby4App.status == TencentIOT.CONNECTED }
    }

    /** The live tab's gear opens the settings, which close again when left. */
    @Test
    fun gearOpensTheSettings() {
        tencentCamera.listen()
        val main = openMain()
        waitFor { Baby4App.status == TencentIOT.CONNECTED && tencentCamera.reply("CHECK_ONLINE") != null }
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.rl_setting).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Baby4SettingActivity::class.java.name, opened?.component?.className)
        val settings = Robolectric.buildActivity(Baby4SettingActivity::class.java, opened).setup()
        settings.get().finish()
        settings.pause().stop().destroy()
    }

    /** The main page's message tab lists the camera's events of the day; a row opens its clip. */
    @Test
    fun messageTabListsTheDaysEvents() {
        tencentCamera.cameraReportsEventsToday()
        val main = openMain()
        main.findViewById<View>(R.id.main_rb_alert).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val tab = main.supportFragmentManager.findFragmentByTag("Baby4MessageFragment")!!
        val list = tab.requireView().findViewById<RecyclerView>(R.id.rv_message)
        waitFor { list.adapter?.itemCount == 2 && list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("fence_1.mp4", shadowOf(main).nextStartedActivity.getStringExtra("eventName"))
    }

    /** The playback page reads the camera's recordings onto the time line. */
    @Test
    fun playbackShowsTheCamerasRecordings() {
        Baby4App.camera = tencentCamera.iotCamera()
        Baby4App.saveDeviceBase(tencentCamera.linkId)
        Baby4App.initDevice()
        waitFor { Baby4App.status == TencentIOT.CONNECTED }
        val playback = Robolectric.buildActivity(Baby4PlayBackActivity::class.java).setup().get()
        val timeline = playback.findViewById<BabyProProProPlaybackView>(R.id.babypro_playbackView)
        waitFor { timeline.videoInfoList.isNotEmpty() }
    }

    /** The live tab's speaker button turns the sound off and, tapped again, back on. */
    @Test
    fun speakerButtonTurnsTheSoundOffAndBackOn() {
        val main = openMain()
        waitFor { Baby4App.status == TencentIOT.CONNECTED }
        shadowOf(Looper.getMainLooper()).idle()
        val liveTab = main.supportFragmentManager.findFragmentByTag("Baby4DeviceFragment")!!
        val speaker = liveTab.requireView().findViewById<View>(R.id.btn_local_voice)
        speaker.performClick()
        assertEquals(6, AudioState.voiceMode)
        speaker.performClick()
        assertEquals(5, AudioState.voiceMode)
    }

    /** The calibration page takes a temperature of a lone minus sign as a wrong value and stays open. */
    @Test
    fun calibrationTakesALoneMinusSignAsAWrongValue() {
        val page = Robolectric.buildActivity(Baby4CalibrationActivity::class.java).setup().get()
        page.findViewById<EditText>(R.id.et_tem).setText("-")
        page.findViewById<View>(R.id.tv_calibration_tem).performClick()
        assertFalse(page.isFinishing)
    }

    /** A calibration dial laid out with 50 °C draws its arc to that value: (50 + 20) * 270 / 100 = 189°. */
    @Test
    fun calibrationDialDrawsTheValueItIsLaidOutWith() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.current_value, "50").addAttribute(R.attr.unit, "1").build()
        val dial = ArcProgressBar(RuntimeEnvironment.getApplication(), attrs)
        dial.animator.end()
        assertEquals(189f, dial.animatedAngle, 0.01f)
    }
}
