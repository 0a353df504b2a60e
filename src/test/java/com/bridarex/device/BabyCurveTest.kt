package com.bridarex.device

import android.os.Looper
import android.view.View
import com.bridarex.baby4.activity.Baby4MainActivity
import com.bridarex.baby4.activity.Baby4SettingActivity
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.cn.aiothd.AppTestSupport.waitFor
import com.bridarex.device.activity.BabyCurveActivity
import com.bridarex.device.widget.CurveChart
import com.bridarex.tencent_iot.TencentCameraTestSupport
import com.bridarex.tencent_iot.TencentIOT
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The room's temperature and humidity over the last day, as the camera's thermometer read it,
 * drawn on the curve page over the camera's open XP2P link.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class BabyCurveTest {
    @get:Rule
    val tencentCamera = TencentCameraTestSupport("CURVE", "curve_cam", 37, "Cam") { Baby4App.disconnect() }

    /** Baby4's live tab from Home's card, its settings, and their temperature curve. */
    @Test
    fun theThermometerReadingIsDrawn() {
        val page = openCurvePage().get()
        val temperature = page.findViewById<CurveChart>(R.id.tempCurveChart)
        val humidity = page.findViewById<CurveChart>(R.id.humCurveChart)
        waitFor { temperature.data?.entryCount == 1 && humidity.data?.entryCount == 1 }
        assertEquals(23.5f, temperature.data.yMax, 0f)
        assertEquals(55f, humidity.data.yMax, 0f)
    }

    /** The page sent to the background and brought back asks the camera again and draws its new reading. */
    @Test
    fun theNewReadingIsDrawnWhenThePageComesBack() {
        val page = openCurvePage()
        val temperature = page.get().findViewById<CurveChart>(R.id.tempCurveChart)
        waitFor { temperature.data?.entryCount == 1 }
        page.pause().stop()
        tencentCamera.camera.sense(26.04, 58.2)
        page.restart().resume()
        waitFor { temperature.data?.entryCount == 2 }
        assertEquals(26.0f, temperature.data.yMax, 0f)
    }

    /** Opens the curve page as the user does: Home's card, the live tab's settings, the curve row. */
    private fun openCurvePage(): ActivityController<BabyCurveActivity> {
        tencentCamera.camera.sense(23.46, 55.9)
        tencentCamera.listen()
        val main = tencentCamera.openMainPage(Baby4MainActivity::class.java)
        waitFor { Baby4App.status == TencentIOT.CONNECTED && tencentCamera.reply("CHECK_ONLINE") != null }
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.rl_setting).performClick()
        val settings = Robolectric.buildActivity(Baby4SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        settings.findViewById<View>(R.id.rl_temp_curve).performClick()
        return Robolectric.buildActivity(BabyCurveActivity::class.java, shadowOf(settings).nextStartedActivity).setup()
    }
}
