package com.bridarex.smart_frame

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baselib.net.HttpClient
import com.bridarex.cn.aiothd.AppTestSupport.clickRow
import com.bridarex.cn.aiothd.AppTestSupport.nextPage
import com.bridarex.cn.aiothd.AppTestSupport.routeInThisApp
import com.bridarex.cn.aiothd.AppTestSupport.signedIn
import com.bridarex.cn.aiothd.AppTestSupport.waitFor
import com.bridarex.device_share.activity.DeviceShareMainActivity
import com.bridarex.device_share.activity.DeviceShareManageActivity
import com.bridarex.smart_frame.activity.SmartFrameAlbumActivity
import com.bridarex.smart_frame.activity.SmartFrameDeviceInfoActivity
import com.bridarex.smart_frame.activity.SmartFrameMainActivity
import com.bridarex.smart_frame.activity.SmartFrameNewImageActivity
import com.bridarex.smart_frame.activity.SmartFrameSettingActivity
import com.bridarex.smart_frame.activity.SmartFrameTimeDiaryActivity
import com.bridarex.smart_frame.base.SmartFrameApp
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import smartframe.SmartFrameDevice
import vendorapi.CloudRoutes
import vendorapi.OssObjects
import vendorapi.SmartFrameRoutes
import vendorapi.Store
import vendorapi.VendorApiServer

@RunWith(RobolectricTestRunner::class)
class SmartFrameTest {

    private val deviceId = "SF-A1B2C3D4E5F6"
    private val frame = SmartFrameDevice("A1:B2:C3:D4:E5:F6")
    private val store = VendorApiServer.shared().store
    private var main: ActivityController<SmartFrameMainActivity>? = null

    /** The main page closes, as the user leaves it: the link to the frame goes down. */
    @After
    fun closeTheMainPage() {
        main?.pause()?.stop()?.destroy()
    }

    /** The account with the frame bound, and the frame in Bluetooth reach of the phone. */
    private fun ownerWithFrame(phone: String): Store.User {
        val user = signedIn(phone, "abc12345")
        synchronized(store) {
            user.devices.add(mutableMapOf("deviceId" to deviceId, "deviceType" to 202, "deviceName" to "Frame", "permissionStatus" to 0))
            // What the frame last reported to the server over Wi-Fi (none would make the main page's
            // server answer clear the state the frame gave over Bluetooth).
            SmartFrameRoutes.of(store)[deviceId] = SmartFrameRoutes.Frame().apply { attributes = frame.state.deepCopy() }
        }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_ADVERTISE)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter.getRemoteDevice("A1:B2:C3:D4:E5:F6")).setGattConnectionInterceptor { gatt ->
            val link = shadowOf(gatt)
            link.addDiscoverableService(frame.service())
            link.setGattCallback(frame.attach(gatt, link.gattCallback))
        }
        return user
    }

    /**
     * The frame's main page as its home card opens it, once the phone has the frame's state over
     * Bluetooth and the page's server calls are answered (a late answer would set the state back).
     */
    /** The frame's settings page, opened from its main page, once it shows what the frame reported. */
    private fun settingsPage(phone: String): SmartFrameSettingActivity {
        ownerWithFrame(phone)
        val main = mainPage()
        main.findViewById<View>(R.id.settingLayout).performClick()
        val settings = nextPage(main, SmartFrameSettingActivity::class.java)
        waitFor { settings.findViewById<TextView>(R.id.firmwareVersion).text == "v1.0.3" }
        return settings
    }

    private fun mainPage(): SmartFrameMainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), SmartFrameMainActivity::class.java)
            .putExtra("deviceName", "Frame").putExtra("deviceId", deviceId).putExtra("deviceType", 202)
            .putExtra("permissionStatus", 0).putExtra("deviceAttributes", frame.state.toString())
        main = Robolectric.buildActivity(SmartFrameMainActivity::class.java, intent).setup()
        val page = main!!.get()
        val http = HttpClient.instance.getClient().dispatcher
        waitFor {
            frame.commands.any { it.get("cmd").asString == "APPS_SYS" } && SmartFrameApp.isConnected.value == true &&
                http.runningCallsCount() == 0 && http.queuedCallsCount() == 0
        }
        return page
    }

    /**
     * A picture the user liked in the diary goes to the frame: album, from the diary, picked,
     * next, preview, send. The server keeps the picture in the frame's album (its file in OSS) and
     * the frame is told over Bluetooth to fetch its album.
     */
    @Test
    fun aDiaryPictureIsSentToTheFrame() {
        val user = ownerWithFrame("13800001801")
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        VendorApiServer.shared().oss.put(OssObjects.BUCKET, "m/frame_1.jpg", jpeg)
        synchronized(store) {
            CloudRoutes.of(store).moments.add(CloudRoutes.Moment("b1", "cam-1", user.userId, "m/frame_1.jpg", "",
                "m/frame_1.jpg", "", "2025-05-01 08:00:00").apply { liked = true })
        }
        val main = mainPage()
        main.findViewById<View>(R.id.albumLayout).performClick()
        val album = nextPage(main, SmartFrameAlbumActivity::class.java)
        album.findViewById<View>(R.id.diaryView).performClick()
        val diary = nextPage(album, SmartFrameTimeDiaryActivity::class.java)
        val grid = diary.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { grid.adapter!!.itemCount == 1 }
        // The mark picks the picture once it is fetched from the cloud.
        waitFor {
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            grid.layout(0, 0, 1080, 1920)
            grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.checkView).performClick()
            diary.findViewById<TextView>(R.id.selectNextView).text.endsWith("(1)")
        }
        diary.findViewById<View>(R.id.selectNextView).performClick()
        val crop = nextPage(diary, SmartFrameNewImageActivity::class.java)
        waitFor { crop.findViewById<TextView>(R.id.indexView).text == "1/1" }
        crop.findViewById<View>(R.id.previewTextView).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.save).performClick()

        waitFor { frame.imageUpdates == 1 }
        val sent = synchronized(store) { SmartFrameRoutes.of(store)[deviceId]!!.album.single() }
        assertEquals(deviceId, sent["deviceId"])
        assertNotNull(VendorApiServer.shared().oss.get(OssObjects.BUCKET, "${sent["img"]}.bin"))
        waitFor { shadowOf(crop).resultCode == Activity.RESULT_OK && crop.isFinishing }
    }

    /**
     * The frame's settings show what the frame reported over Bluetooth; switching its own
     * picture changes off changes the frame; its device info shows its model and address.
     */
    @Test
    fun theSettingsChangeTheFrameAndShowItsInfo() {
        val settings = settingsPage("13800001802")

        settings.findViewById<View>(R.id.imagesAutoLayout).performClick()
        waitFor { frame.state.get("images_auto").asString == "0" }
        waitFor { SmartFrameApp.deviceDataInfo.value!!.images_auto == "0" }

        settings.findViewById<View>(R.id.deviceInfoLayout).performClick()
        val info = nextPage(settings, SmartFrameDeviceInfoActivity::class.java)
        assertEquals("SF-202", info.findViewById<TextView>(R.id.deviceModel).text.toString())
        assertEquals("A1:B2:C3:D4:E5:F6", info.findViewById<TextView>(R.id.deviceMac).text.toString())
    }

    /** The wake-up interval picked among the picker's rows as the dialog shows them (8 hours) is set on the frame. */
    @Test
    fun theWakeUpIntervalPickedIsSetOnTheFrame() {
        val settings = settingsPage("13800001806")

        settings.findViewById<View>(R.id.timerLayout).performClick()
        val picker = ShadowDialog.getLatestDialog()
        val rows = picker.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { rows.childCount == 5 }
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.timeView).text.startsWith("8") }.performClick()
        picker.findViewById<View>(R.id.save).performClick()
        waitFor { settings.findViewById<TextView>(R.id.timerView).text.startsWith("8") }
    }

    /** Out of the frame's Bluetooth reach, a setting goes to the server, which keeps it for the frame. */
    @Test
    fun outOfReachASettingGoesThroughTheServer() {
        val user = signedIn("13800001805", "abc12345")
        synchronized(store) {
            user.devices.add(mutableMapOf("deviceId" to deviceId, "deviceType" to 202, "deviceName" to "Frame", "permissionStatus" to 0))
            // What the frame last reported to the server over Wi-Fi.
            SmartFrameRoutes.of(store)[deviceId] = SmartFrameRoutes.Frame().apply { attributes = frame.state.deepCopy() }
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), SmartFrameMainActivity::class.java)
            .putExtra("deviceId", deviceId).putExtra("deviceType", 202).putExtra("deviceAttributes", frame.state.toString())
        main = Robolectric.buildActivity(SmartFrameMainActivity::class.java, intent).setup()
        main!!.get().findViewById<View>(R.id.settingLayout).performClick()
        val settings = nextPage(main!!.get(), SmartFrameSettingActivity::class.java)
        settings.findViewById<View>(R.id.imagesAutoLayout).performClick()
        waitFor { synchronized(store) { SmartFrameRoutes.of(store)[deviceId]?.attributes?.get("images_auto")?.asString == "0" } }
        assertEquals(0, frame.commands.size)
    }

    /**
     * Sharing: in the share list the frame opens its share page (the route the frame's table
     * names), which lists the account the frame is shared with.
     */
    @Test
    fun theShareListOpensTheFramesSharePage() {
        val owner = ownerWithFrame("13800001803")
        val friend = signedIn("13800001804", "abc12345")
        signedIn("13800001803", "abc12345")
        synchronized(store) {
            store.shares.add(mutableMapOf("deviceId" to deviceId, "deviceName" to "Frame", "deviceType" to 202,
                "ownerUid" to owner.userId, "uId" to friend.userId, "userName" to "Grandma", "phone" to friend.phone,
                "permissionStatus" to 1))
        }
        routeInThisApp()
        val shares = Robolectric.buildActivity(DeviceShareMainActivity::class.java).setup().get()
        val list = shares.findViewById<RecyclerView>(com.bridarex.device_share.R.id.recyclerView)
        waitFor { list.adapter?.itemCount == 1 }
        clickRow(list, 0)
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(DeviceShareManageActivity::class.java.name, opened.component!!.className)
        assertEquals(deviceId, opened.getStringExtra("deviceId"))
        val manage = Robolectric.buildActivity(DeviceShareManageActivity::class.java, opened).setup().get()
        val accounts = manage.findViewById<RecyclerView>(com.bridarex.device_share.R.id.recyclerView)
        waitFor { accounts.adapter?.itemCount == 1 }
    }
}
