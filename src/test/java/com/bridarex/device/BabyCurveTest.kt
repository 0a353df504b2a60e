package com.bridarex.device

import android.content.Intent
import com.bridarex.baby2.base.Baby2App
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
import org.robolectric.annotation.Config

/**
 * D7: the room's temperature and humidity over the last day, as the camera's thermometer read it,
 * drawn on the curve page over the camera's open XP2P link.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class BabyCurveTest {
    @get:Rule
    val tencentCamera = TencentCameraTestSupport("CURVE", "curve_cam", 30, "Cam") { Baby2App.disconnect() }

    @Test
    fun theThermometerReadingIsDrawn() {
        tencentCamera.camera.sense(23.46, 55.9)
        // The camera's link, opened as its live view opens it.
        Baby2App.camera = tencentCamera.iotCamera()
        Baby2App.saveDeviceBase(tencentCamera.linkId)
        Baby2App.initDevice()
        waitFor { Baby2App.status == TencentIOT.CONNECTED }

        // As the camera's settings open it: the link's id, and the key its commands are sealed with.
        val intent = Intent(tencentCamera.context, BabyCurveActivity::class.java)
            .putExtra("deviceId", tencentCamera.linkId).putExtra("secret", tencentCamera.deviceName)
        val page = Robolectric.buildActivity(BabyCurveActivity::class.java, intent).setup().get()
        val temperature = page.findViewById<CurveChart>(R.id.tempCurveChart)
        val humidity = page.findViewById<CurveChart>(R.id.humCurveChart)
        waitFor { temperature.data?.entryCount == 1 && humidity.data?.entryCount == 1 }
        assertEquals(23.5f, temperature.data.yMax, 0f)
        assertEquals(55f, humidity.data.yMax, 0f)
    }
}
