package com.bridarex.baby3

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.bridarex.baby3.activity.Baby3BlueScanActivity
import com.bridarex.baby3.activity.Baby3BodyTempMonitorActivity
import com.bridarex.baby3.activity.Baby3ConfigWifiActivity
import com.bridarex.baby3.activity.Baby3ConnectGuideActivity
import com.bridarex.baby3.activity.Baby3FaceDetectionActivity
import com.bridarex.baby3.activity.Baby3MainActivity
import com.bridarex.baby3.activity.Baby3SettingActivity
import com.bridarex.baby3.activity.Baby3SettingSleepActivity
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baby3.fragment.Baby3DeviceFragment
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.cn.aiothd.AppTestSupport.waitFor
import com.bridarex.cn.aiothd.PhoneScreen
import com.bridarex.tencent_iot.TencentCameraTestSupport
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.TencentCameraTestSupport.Companion.grantBluetoothPermissions
import com.bridarex.tencent_iot.TencentCameraTestSupport.Companion.pairOverBluetoothAndPickWifi
import com.tencent.mmkv.MMKV
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The baby camera of type 33 (com.bridarex.baby3): its pages as the app opens them, on a screen that shows the live picture. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class, shadows = [PhoneScreen::class])
class Baby3CameraJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @get:Rule
    val tencentCamera = TencentCameraTestSupport("BABY3P", "baby3_cam", 33, "Baby3") { Baby3App.disconnect() }

    /** Home's card of type 33 opens the main page on its live tab, which links the camera and reads its state. */
    @Test
    fun liveTabLinksTheCameraFromHomesCard() {
        val main = openLinkedMainPage()
        assertTrue("live tab", main.supportFragmentManager.findFragmentByTag("Baby3DeviceFragment") is Baby3DeviceFragment)
        assertTrue("state read", tencentCamera.reply("CHECK_ONLINE") != null)
    }

    /** With the standard quality (2) kept from an earlier visit, the live tab starts the picture in it. */
    @Test
    fun liveTabStartsOnTheSavedStandardQuality() {
        MMKV.defaultMMKV().encode("baby3_save_quality", 2)
        val main = openLinkedMainPage()
        val live = main.supportFragmentManager.findFragmentByTag("Baby3DeviceFragment") as Baby3DeviceFragment
        waitFor { live.qualityIndex == 2 }
    }

    /** The temperature page takes the camera's calibrate answer that carries no value without crashing. */
    @Test
    fun tempPageTakesACalibrateAnswerWithoutValue() {
        openLinkedMainPage()
        val temp = Robolectric.buildActivity(Baby3BodyTempMonitorActivity::class.java).setup()
        val crashes = CopyOnWriteArrayList<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            // The camera's answer to the bare name carries the name but no value.
            TencentIOT.getInstance().sendCmdSync(Baby3App.productId, Baby3App.deviceName, "BODY_TEMP_CALIBRATE", 0)
            TencentIOT.getInstance().sendCmdSync(Baby3App.productId, Baby3App.deviceName, "CHECK_ONLINE", 0)
            // Answers are handed to every page in turn: one after it means the page has had it.
            waitFor {
                val asked = tencentCamera.replies.indexOfFirst { it.optString("REQUEST_CMD") == "BODY_TEMP_CALIBRATE" }
                asked >= 0 && tencentCamera.replies.drop(asked).any { it.optString("REQUEST_CMD") == "CHECK_ONLINE" }
            }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(emptyList<Throwable>(), crashes.toList())
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        temp.pause().stop().destroy()
    }

    /** The main page as Home's card opens it, once its live tab has linked the camera. */
    private fun openLinkedMainPage(): Baby3MainActivity {
        tencentCamera.listen()
        val main = tencentCamera.openMainPage(Baby3MainActivity::class.java)
        waitFor { Baby3App.status == TencentIOT.CONNECTED }
        return main
    }

    /**
     * Once the live picture plays (the screen shows the camera's frames), the gear opens the
     * settings with the camera's name; the record duration picked there reaches the camera and is
     * checked when the settings open again.
     */
    @Test
    fun gearOpensTheSettingsOnceTheLivePictureIsShown() {
        val main = openLinkedMainPage()
        val gear = main.findViewById<View>(R.id.rl_setting)
        // A tap as the frames that came meanwhile are shown, with no second of the page's own clock passing.
        waitFor {
            Thread.sleep(700)
            shadowOf(Looper.getMainLooper()).idle()
            gear.performClick()
            shadowOf(main).peekNextStartedActivity() != null
        }
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Baby3SettingActivity::class.java.name, opened?.component?.className)
        val settings = Robolectric.buildActivity(Baby3SettingActivity::class.java, opened).setup()
        assertEquals("Baby3", settings.get().findViewById<TextView>(R.id.tv_camera_name).text.toString())
        settings.get().findViewById<View>(R.id.duration30s).performClick()
        assertEquals("30", tencentCamera.reply("SET_RECORD_TIMES")?.optString("RECORDTIME"))
        settings.pause().stop().destroy()
        waitFor { Baby3App.data?.RECORDTIME == "30" }
        val again = Robolectric.buildActivity(Baby3SettingActivity::class.java, opened).setup()
        assertTrue(again.get().findViewById<RadioButton>(R.id.duration30s).isChecked)
        again.pause().stop().destroy()
    }

    /** The sleep settings' face-cover row opens baby2's face page on this camera: its switch goes to this camera's link. */
    @Test
    fun faceCoverPageSendsItsSwitchToThisCamera() {
        openLinkedMainPage()
        val sleep = Robolectric.buildActivity(Baby3SettingSleepActivity::class.java).setup()
        sleep.get().findViewById<android.view.View>(R.id.faceCoverLayout).performClick()
        val faceIntent = shadowOf(sleep.get()).nextStartedActivity
        assertEquals(Baby3FaceDetectionActivity::class.java.name, faceIntent.component!!.className)
        val face = Robolectric.buildActivity(Baby3FaceDetectionActivity::class.java, faceIntent).setup()
        face.get().findViewById<android.view.View>(R.id.switch_btn_face).performClick()
        assertTrue("switch sent", tencentCamera.reply("BLOCK_DETECT") != null)
        face.pause().stop().destroy()
        sleep.pause().stop().destroy()
    }

    /** The Bluetooth guide scans, the camera found is connected, and the Wi-Fi step takes a picked network. */
    @Test
    fun pairingGoesFromTheGuideThroughTheBleScanToTheWifiStep() {
        grantBluetoothPermissions()
        // As the add-device page opens the guide of this type (it pairs over Bluetooth only).
        val guideIntent = Intent(context, Baby3ConnectGuideActivity::class.java)
            .putExtra("FLAG_AROUT", "BABY3_TENCENT").putExtra("smallImg", "smallImg")
        val guide = Robolectric.buildActivity(Baby3ConnectGuideActivity::class.java, guideIntent).setup().get()
        guide.findViewById<android.view.View>(R.id.tv_next_wifi).performClick()
        // The notice to read before binding opens first; its confirm goes on to the scan.
        guide.window.decorView.findViewById<android.view.View>(R.id.tv_confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val wifiIntent = pairOverBluetoothAndPickWifi(
            shadowOf(guide).nextStartedActivity, Baby3BlueScanActivity::class.java, Baby3ConfigWifiActivity::class.java, "hmbb-3-4455"
        )
        assertEquals("BABY3_TENCENT", wifiIntent.getStringExtra("FLAG_AROUT"))
    }
}
