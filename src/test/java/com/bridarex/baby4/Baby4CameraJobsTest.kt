package com.bridarex.baby4

import android.content.Intent
import com.bridarex.baby4.activity.Baby4BlueScanActivity
import com.bridarex.baby4.activity.Baby4ConfigWifiActivity
import com.bridarex.baby4.activity.Baby4ConnectGuideActivity
import com.bridarex.tencent_iot.TencentCameraTestSupport.Companion.grantBluetoothPermissions
import com.bridarex.tencent_iot.TencentCameraTestSupport.Companion.pairOverBluetoothAndPickWifi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The baby camera of type 37 (com.bridarex.baby4): its pages as the app opens them. */
@RunWith(RobolectricTestRunner::class)
class Baby4CameraJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    /** The Bluetooth guide scans, the camera found is connected, and the Wi-Fi step takes a picked network. */
    @Test
    fun pairingGoesFromTheGuideThroughTheBleScanToTheWifiStep() {
        grantBluetoothPermissions()
        // As the bind-type page hands over a Bluetooth pairing of this type.
        val guideIntent = Intent(context, Baby4ConnectGuideActivity::class.java)
            .putExtra("FLAG_AROUT", "BABY4_TENCENT").putExtra("deviceType", 37).putExtra("BLUETOOTH_TYPE", true)
        val guide = Robolectric.buildActivity(Baby4ConnectGuideActivity::class.java, guideIntent).setup().get()
        guide.findViewById<android.view.View>(R.id.tv_next_wifi).performClick()
        pairOverBluetoothAndPickWifi(
            shadowOf(guide).nextStartedActivity, Baby4BlueScanActivity::class.java, Baby4ConfigWifiActivity::class.java, "HMBB SC-AI28"
        )
    }
}
