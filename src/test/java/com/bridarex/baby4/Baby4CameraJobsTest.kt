package com.bridarex.baby4

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baby4.activity.Baby4BlueScanActivity
import com.bridarex.baby4.activity.Baby4ConfigWifiActivity
import com.bridarex.baby4.activity.Baby4ConnectGuideActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The baby camera of type 37 (com.bridarex.baby4): its pages as the app opens them. */
@RunWith(RobolectricTestRunner::class)
class Baby4CameraJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    /** C9: the Bluetooth guide scans, the camera found is connected, and the Wi-Fi step takes a picked network. */
    @Test
    fun pairingGoesFromTheGuideThroughTheBleScanToTheWifiStep() {
        shadowOf(context).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
        )
        // As the bind-type page hands over a Bluetooth pairing of this type.
        val guideIntent = Intent(context, Baby4ConnectGuideActivity::class.java)
            .putExtra("FLAG_AROUT", "BABY4_TENCENT").putExtra("deviceType", 37).putExtra("BLUETOOTH_TYPE", true)
        val guide = Robolectric.buildActivity(Baby4ConnectGuideActivity::class.java, guideIntent).setup().get()
        guide.findViewById<android.view.View>(R.id.tv_next_wifi).performClick()
        val scanIntent = shadowOf(guide).nextStartedActivity
        assertEquals(Baby4BlueScanActivity::class.java.name, scanIntent.component!!.className)

        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val scan = Robolectric.buildActivity(Baby4BlueScanActivity::class.java, scanIntent).setup().visible().get()
        val camera = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(camera).setName("HMBB SC-AI28")
        for (callback in shadowOf(adapter.bluetoothLeScanner).scanCallbacks) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(camera, null, -50, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
        val list = scan.findViewById<RecyclerView>(com.bridarex.device.R.id.wifiRecyclerView)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The camera accepts the link: the page goes on to the Wi-Fi step.
        shadowOf(camera).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED)
        shadowOf(Looper.getMainLooper()).idle()
        val wifiIntent = shadowOf(scan).nextStartedActivity
        assertEquals(Baby4ConfigWifiActivity::class.java.name, wifiIntent.component!!.className)

        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setScanResults(arrayListOf(network("Nursery"), network("Kitchen")))
        val step = Robolectric.buildActivity(Baby4ConfigWifiActivity::class.java, wifiIntent).setup().visible().get()
        step.findViewById<android.view.View>(R.id.wifi_list_iv).performClick()
        val networks = ShadowDialog.getLatestDialog().findViewById<ListView>(com.bridarex.device.R.id.listView)
        assertEquals(2, networks.adapter.count)
        shadowOf(networks).performItemClick(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Kitchen", step.findViewById<EditText>(R.id.et_wifi_account).text.toString())
        step.findViewById<EditText>(R.id.et_wifi_pwd).setText("secret123")
        assertTrue(step.findViewById<android.view.View>(R.id.tv_next_step).isClickable)
    }

    private fun network(ssid: String) = android.net.wifi.ScanResult().apply {
        SSID = ssid
        BSSID = "02:00:00:00:00:" + ssid.length
        level = -50
        frequency = 2437
    }
}
