package com.bridarex.tencent_iot

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import app.config.ServerConfig
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.net.HttpClient
import com.bridarex.cn.aiothd.AppTestSupport
import com.bridarex.device.R
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.stream.Cmd
import com.tencent.xnet.XP2PCamera
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import vendorapi.CameraEventRoutes
import vendorapi.Store
import vendorapi.VendorApiServer

/**
 * What the tests of the Tencent camera modules (types 30-38) share, as a rule around each test: the
 * XP2P stand-in camera registered under the device list's ids, an account signed in on the HTTP
 * stand-in that answers the camera's P2P info, the camera's answers as every page's callback hears
 * them, and the camera and main page as Home's card of the type hands them over (IOT-CAMERA).
 * disconnect drops the module's link after the test.
 */
class TencentCameraTestSupport(
    productIdPrefix: String,
    val deviceName: String,
    private val deviceType: Int,
    private val nickname: String,
    private val disconnect: () -> Unit = {}
) : ExternalResource() {
    val context = RuntimeEnvironment.getApplication()
    val productId = productIdPrefix + serial.incrementAndGet()
    val deviceId = "device-$productId"
    /** The link's id, as the camera pages name it (productId/deviceName). */
    val linkId = "$productId/$deviceName"
    lateinit var camera: XP2PCamera
    lateinit var user: Store.User
    val replies = CopyOnWriteArrayList<JSONObject>()
    /** The SEI texts of the video the app plays (one a second of the camera's stream). */
    val seis = CopyOnWriteArrayList<String>()
    private val baseUrl = ServerConfig.baseUrl
    /** The pages a test opened that are still open: closed after it, so no later test hears them. */
    private val openPages = CopyOnWriteArrayList<Activity>()
    private val pageLog = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { openPages.add(activity) }
        override fun onActivityDestroyed(activity: Activity) { openPages.remove(activity) }
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    /** What the camera answers, as every page's callback hears it; listened to once listen() is called. */
    val replyLog = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(deviceId: String, jsonDict: String) {
            replies.add(JSONObject(jsonDict))
        }

        override fun onInfoSEI(seiInfo: String?) {
            seiInfo?.let { seis.add(it) }
        }

        override fun onDeviceMsgArrived(dev_id: String?, buffer: ByteArray?, len: Int) {}
        override fun avDataRecvHandle(dev_id: String?, data_type: ByteArray?, len: Int) {}
    }

    override fun before() {
        // The app key and secret that XP2PAppConfig gets from HttpUtils.getTencentKey.
        System.setProperty("libimagedecrypt.tencentKey", "stand-in-app-key,stand-in-app-secret")
        camera = XP2PCamera.register(productId, deviceName, "secret-$productId")
        // ServerConfig may have been read before the stand-in set app.server.
        ServerConfig.baseUrl = VendorApiServer.shared().url()
        user = AppTestSupport.signedIn("1380000" + productId.takeLast(4), "pw")
        context.registerActivityLifecycleCallbacks(pageLog)
        // A CommonDialog that an earlier test left open (on its page, gone with that test's looper)
        // stays the shared one, whose show() then shows nothing: as on a fresh start of the app, none.
        CommonDialog::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Robolectric's player reads no file: as Android's for a file it can't read, it gives no length.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(0, 0) }
    }

    override fun after() {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        val cmd = TencentIOT::class.java.getDeclaredField("cmd").apply { isAccessible = true }.get(TencentIOT.getInstance()) as Cmd
        val sending = Cmd::class.java.getDeclaredField("cmdJob").apply { isAccessible = true }.get(cmd) as Job?
        for (page in openPages.reversed()) {
            val state = (page as? LifecycleOwner)?.lifecycle?.currentState ?: Lifecycle.State.RESUMED
            runCatching {
                page.finish()
                if (state.isAtLeast(Lifecycle.State.RESUMED)) instrumentation.callActivityOnPause(page)
                if (state.isAtLeast(Lifecycle.State.STARTED)) instrumentation.callActivityOnStop(page)
                instrumentation.callActivityOnDestroy(page)
            }
            if (EventBus.getDefault().isRegistered(page)) EventBus.getDefault().unregister(page)
        }
        context.unregisterActivityLifecycleCallbacks(pageLog)
        TencentIOT.getInstance().unregisterCallback(replyLog)
        // A link a page began is started once its P2P info comes back: that answer is awaited here,
        // so the link is closed with this test, not started on the next test's camera link.
        val calls = HttpClient.instance.getClient().dispatcher
        AppTestSupport.waitUntil(10) { calls.runningCallsCount() + calls.queuedCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
        disconnect()
        // A command the link was still waiting on when its pages closed it goes back on the queue once
        // its wait runs out; queued there, it would stand in for the next test's own command of that name.
        if (sending?.isCancelled == true) {
            runBlocking { withTimeoutOrNull(5000) { sending.join() } }
            cmd.stopSendCmd()
        }
        ServerConfig.baseUrl = baseUrl
    }

    fun listen() = TencentIOT.getInstance().registerCallback(replyLog)

    /** The camera's answer to the command, once it has come (null if none came within 30 s). */
    fun reply(command: String): JSONObject? {
        AppTestSupport.waitUntil(30) { replies.any { it.optString("REQUEST_CMD") == command } }
        return replies.lastOrNull { it.optString("REQUEST_CMD") == command }
    }

    /** The camera bound to the account on the HTTP stand-in, as Home's device list holds it. */
    fun bindOnServer() = synchronized(AppTestSupport.store()) {
        user.devices.add(mutableMapOf<String, Any>(
            "deviceId" to deviceId, "deviceName" to nickname, "deviceType" to deviceType,
            "productId" to productId, "p2pDeviceName" to deviceName, "deviceSecrect" to "secret-$productId"
        ))
    }

    /** The camera as Home's card of the type hands it over (IOT-CAMERA). */
    fun iotCamera() = IOTCamera(
        "", "", deviceId, nickname, "", deviceType, 0, 0, 0, "1", "baby", "", "", "", "", "",
        1, 0, "", "", "", "", productId, deviceName, "secret-$productId", "", ""
    )

    /** The module's main page as Home's card opens it, on its live tab. */
    fun <T : Activity> openMainPage(page: Class<T>): T {
        val intent = Intent(context, page).putExtra("IOT-CAMERA", iotCamera().toString())
        return Robolectric.buildActivity(page, intent).setup().get()
    }

    /**
     * The camera's events of today on the HTTP stand-in: a cry at 08:10, an out-of-fence alert at
     * 09:30 (fence_1.mp4), and another camera's cry at 09:40. Gives today's date.
     */
    fun cameraReportsEventsToday(): String {
        val store = AppTestSupport.store()
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        synchronized(store) {
            CameraEventRoutes.of(store).add(CameraEventRoutes.Event("cry-$productId", deviceId, "BabyCrying", "cry_1.mp4", "$today 08:10:00"))
            CameraEventRoutes.of(store).add(CameraEventRoutes.Event("fence-$productId", deviceId, "OutOfFence", "fence_1.mp4", "$today 09:30:00"))
            CameraEventRoutes.of(store).add(CameraEventRoutes.Event("other-$productId", "other-$productId", "BabyCrying", "other.mp4", "$today 09:40:00"))
        }
        return today
    }

    companion object {
        private val serial = AtomicInteger()

        /**
         * The cameras paired over Bluetooth: the scan page that scanIntent opens finds the camera
         * bluetoothName, whose row is picked and whose link is accepted; the Wi-Fi step that opens takes
         * "Kitchen" from the networks offered and a password. Gives the Wi-Fi step's intent.
         */
        fun pairOverBluetoothAndPickWifi(
            scanIntent: Intent, scanPage: Class<out Activity>, wifiPage: Class<out Activity>, bluetoothName: String
        ): Intent {
            val context = RuntimeEnvironment.getApplication()
            assertEquals(scanPage.name, scanIntent.component!!.className)
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            shadowOf(adapter).setEnabled(true)
            val scan = Robolectric.buildActivity(scanPage, scanIntent).setup().visible().get()
            val camera = adapter.getRemoteDevice("00:11:22:33:44:55")
            shadowOf(camera).setName(bluetoothName)
            for (callback in shadowOf(adapter.bluetoothLeScanner).scanCallbacks) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(camera, null, -50, 0))
            }
            shadowOf(Looper.getMainLooper()).idle()
            scan.findViewById<RecyclerView>(R.id.wifiRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The camera accepts the link: the page goes on to the Wi-Fi step.
            shadowOf(camera).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED)
            shadowOf(Looper.getMainLooper()).idle()
            val wifiIntent = shadowOf(scan).nextStartedActivity
            assertEquals(wifiPage.name, wifiIntent.component!!.className)

            val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            shadowOf(wifi).setScanResults(arrayListOf(network("Nursery"), network("Kitchen")))
            val step = Robolectric.buildActivity(wifiPage, wifiIntent).setup().visible().get()
            step.findViewById<View>(R.id.wifi_list_iv).performClick()
            val networks = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listView)
            assertEquals(2, networks.adapter.count)
            shadowOf(networks).performItemClick(1)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Kitchen", step.findViewById<EditText>(R.id.et_wifi_account).text.toString())
            step.findViewById<EditText>(R.id.et_wifi_pwd).setText("secret123")
            assertTrue(step.findViewById<View>(R.id.tv_next_step).isClickable)
            return wifiIntent
        }

        fun grantBluetoothPermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
        )

        private fun network(ssid: String) = android.net.wifi.ScanResult().apply {
            SSID = ssid
            BSSID = "02:00:00:00:00:" + ssid.length
            level = -50
            frequency = 2437
        }
    }
}
