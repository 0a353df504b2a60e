package com.bridarex.baby2plus

import com.bridarex.baby2plus.activity.Baby2PlusMainActivity
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baby2plus.fragment.Baby2PlusDeviceFragment
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.cn.aiothd.AppTestSupport.waitFor
import com.bridarex.tencent_iot.TencentCameraTestSupport
import com.bridarex.tencent_iot.TencentIOT
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import com.bridarex.baby2plus.activity.Baby2PlusSettingActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The baby camera of type 31 (com.bridarex.baby2plus) against the XP2P stand-in camera and the HTTP
 * stand-in, opened as Home's card opens it (IOT-CAMERA).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class Baby2PlusCameraJobsTest {
    @get:Rule
    val tencentCamera = TencentCameraTestSupport("BABY2PLUS", "baby2plus_cam", 31, "Baby2Plus") { Baby2PlusApp.disconnect() }

    /** Home's card of type 31 opens the main page on its live tab, which links the camera and reads its state. */
    @Test
    fun liveMonitorLinksTheCameraFromHomesCard() {
        tencentCamera.listen()
        val main = tencentCamera.openMainPage(Baby2PlusMainActivity::class.java)
        assertTrue("live tab", main.supportFragmentManager.findFragmentByTag("Baby2PlusDeviceFragment") is Baby2PlusDeviceFragment)
        waitFor { Baby2PlusApp.status == TencentIOT.CONNECTED }
        assertTrue("state read", tencentCamera.reply("CHECK_ONLINE") != null)
    }

    /**
     * Once the live picture's first frames are on the screen, the gear opens the settings, which
     * close again when left.
     */
    @Test
    fun gearOpensTheSettingsOnceTheLivePictureIsShown() {
        tencentCamera.listen()
        val main = tencentCamera.openMainPage(Baby2PlusMainActivity::class.java)
        waitFor { Baby2PlusApp.status == TencentIOT.CONNECTED && tencentCamera.reply("CHECK_ONLINE") != null }
        TencentIOT.getInstance().sendCmdSync(Baby2PlusApp.productId, Baby2PlusApp.deviceName, "SET_SLEEP_MODE,0", 0)
        waitFor { Baby2PlusApp.data?.YSGN == "0" }
        // The camera's frames are played; the screen shows them on the live picture (Robolectric has
        // no TextureView of its own, so its texture updates are told here as the display gives them).
        waitFor { tencentCamera.seis.isNotEmpty() }
        val picture = main.findViewById<TextureView>(R.id.tv_monitor)
        repeat(2) { picture.surfaceTextureListener!!.onSurfaceTextureUpdated(SurfaceTexture(0)) }
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.rl_setting).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Baby2PlusSettingActivity::class.java.name, opened?.component?.className)
        val settings = Robolectric.buildActivity(Baby2PlusSettingActivity::class.java, opened).setup()
        settings.get().finish()
        settings.pause().stop().destroy()
    }

    /** The main page's message tab lists the camera's events of the day. */
    @Test
    fun messageTabListsTheDaysEvents() {
        tencentCamera.cameraReportsEventsToday()
        val main = tencentCamera.openMainPage(Baby2PlusMainActivity::class.java)
        main.findViewById<View>(R.id.main_rb_alert).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val tab = main.supportFragmentManager.findFragmentByTag("Baby2PlusMessageFragment")!!
        val list = tab.requireView().findViewById<RecyclerView>(R.id.visitorsRecyclerView)
        waitFor { list.adapter?.itemCount == 2 }
    }
}
