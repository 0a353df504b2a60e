package com.bridarex.baby2

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.config.ServerConfig
import com.bridarex.baby2.activity.Baby2CameraSettingActivity
import com.bridarex.baby2.activity.Baby2MainActivity
import com.bridarex.baby2.activity.Baby2FirmwareUpdateActivity
import com.bridarex.baby2.activity.Baby2NurseryRhymesActivity
import com.bridarex.baby2.activity.Baby2SettingAloneActivity
import com.bridarex.baby2.activity.Baby2SettingDailyMomentActivity
import com.bridarex.baby2.activity.Baby2VirtualFenceActivity
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2.fragment.Baby2DeviceFragment
import com.bridarex.baby2.fragment.FmFragment
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.util.SpUtils
import com.bridarex.device_share.activity.DeviceShareManageActivity
import com.bridarex.device_share.activity.DeviceShareSetAccountActivity
import com.bridarex.device_share.manager.DeviceShareLauncher
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.tencent.xnet.XP2PCamera
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vendorapi.VendorApiServer
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baby2.activity.Baby2MessagePlayerActivity
import com.bridarex.baby2.activity.Baby2PlayBackActivity
import com.bridarex.baby2.activity.Baby2SettingActivity
import com.bridarex.babypro.view.playback.BabyProProProPlaybackView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.robolectric.shadows.ShadowDialog
import vendorapi.CameraEventRoutes

/**
 * The baby camera of type 30 (com.bridarex.baby2) against the XP2P stand-in camera and the HTTP
 * stand-in: each job's page as the live view opens it, with the camera Home hands over.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class Baby2CameraJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val productId = "BABY2P" + serial.incrementAndGet()
    private val deviceName = "baby2_cam"
    private lateinit var camera: XP2PCamera
    private val baseUrl = ServerConfig.baseUrl
    private val replies = CopyOnWriteArrayList<JSONObject>()

    /** What the camera answers, as every page's callback sees it. */
    private val replyLog = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(deviceId: String, jsonDict: String) {
            replies.add(JSONObject(jsonDict))
        }

        override fun onInfoSEI(seiInfo: String?) {}
        override fun onDeviceMsgArrived(dev_id: String?, buffer: ByteArray?, len: Int) {}
        override fun avDataRecvHandle(dev_id: String?, data_type: ByteArray?, len: Int) {}
    }

    @Before
    fun setUp() {
        System.setProperty("libimagedecrypt.tencentKey", "stand-in-app-key,stand-in-app-secret")
        camera = XP2PCamera.register(productId, deviceName, "secret-$productId")
        val server = VendorApiServer.shared()
        ServerConfig.baseUrl = server.url()
        val user = synchronized(server.store) { server.store.addUser("1390000" + productId.takeLast(4), "pw") }
        SpUtils.putString(context, "TOKEN", synchronized(server.store) { server.store.signIn(user) })
        SpUtils.putString(context, "USERUID", user.userId)
    }

    @After
    fun tearDown() {
        TencentIOT.getInstance().unregisterCallback(replyLog)
        Baby2App.disconnect()
        ServerConfig.baseUrl = baseUrl
    }

    private fun waitUntil(seconds: Long = 30, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    /** The camera as Home's card of type 30 hands it over (IOT-CAMERA). */
    private fun iotCamera() = IOTCamera(
        "", "", "device-$productId", "Baby2", "", 30, 0, 0, 0, "1", "baby", "", "", "", "", "",
        1, 0, "", "", "", "", productId, deviceName, "secret-$productId", "", ""
    )

    /** The main page as Home's card opens it, on its live tab. */
    private fun openMain(): Baby2MainActivity {
        val intent = Intent(context, Baby2MainActivity::class.java).putExtra("IOT-CAMERA", iotCamera().toString())
        return Robolectric.buildActivity(Baby2MainActivity::class.java, intent).setup().get()
    }

    /** The link the camera's pages open. */
    private fun openCamera() {
        Baby2App.camera = iotCamera()
        Baby2App.saveDeviceBase("$productId/$deviceName")
        Baby2App.initDevice()
        assertTrue("linked", waitUntil { Baby2App.status == TencentIOT.CONNECTED })
        TencentIOT.getInstance().registerCallback(replyLog)
        // As the live view does before any page opens: the camera's state from CHECK_ONLINE.
        TencentIOT.getInstance().sendCmdSync(Baby2App.productId, Baby2App.deviceName, "CHECK_ONLINE", 0)
        Baby2App.updateDeviceData(reply("CHECK_ONLINE")?.toString())
        assertTrue("state", Baby2App.data != null)
    }

    private fun <T : android.app.Activity> open(page: Class<T>): T {
        val intent = Intent(context, page).putExtra("deviceId", "device-$productId")
        return Robolectric.buildActivity(page, intent).setup().get()
    }

    /** The camera's answer to the command NAME, once it has come. */
    private fun reply(name: String): JSONObject? {
        waitUntil { replies.any { it.optString("REQUEST_CMD") == name } }
        return replies.lastOrNull { it.optString("REQUEST_CMD") == name }
    }

    /** C7: picture and sound, the indicator light switched on reaches the camera. */
    @Test
    fun cameraSettingsSwitchTheLight() {
        openCamera()
        val activity = open(Baby2CameraSettingActivity::class.java)
        activity.findViewById<CompoundButton>(R.id.switch_button_ild).isChecked = true
        assertTrue(waitUntil { Baby2App.data?.LED == "1" })
    }

    /** C5: a lullaby picked on the nursery-rhyme page plays on the awake camera. */
    @Test
    fun lullabyPlaysOnTheCamera() {
        openCamera()
        // Woken as the live view's sleep button does.
        TencentIOT.getInstance().sendCmdSync(Baby2App.productId, Baby2App.deviceName, "SET_SLEEP_MODE,0", 0)
        assertEquals("0", reply("SET_SLEEP_MODE")?.optString("YSGN"))
        val activity = open(Baby2NurseryRhymesActivity::class.java)
        waitUntil(seconds = 2) { false }
        val tab = activity.supportFragmentManager.fragments.filterIsInstance<FmFragment>().single()
        val list = tab.view as ListView
        list.performItemClick(list, 0, 0)
        val playing = reply("SET_LULLABY_PLAY")
        assertEquals(Baby2App.getLullabyList()[0], playing?.optString("mp3_name"))
        assertEquals(1, playing?.optInt("mp3_state"))
    }

    /** C8: the new firmware the camera reports is installed on it from the update page. */
    @Test
    fun firmwareUpdateIsSentToTheCamera() {
        openCamera()
        // The camera runs 130 and has 132 waiting (VER "installed/new", FIRMWARE 1).
        for (command in listOf("VER,130/132", "FIRMWARE,1", "CHECK_ONLINE")) {
            TencentIOT.getInstance().sendCmdSync(Baby2App.productId, Baby2App.deviceName, command, 0)
        }
        waitUntil { reply("CHECK_ONLINE")?.optString("VER") == "130/132" }
        Baby2App.updateDeviceData(reply("CHECK_ONLINE").toString())
        val activity = open(Baby2FirmwareUpdateActivity::class.java)
        val update = activity.findViewById<View>(R.id.btn_update)
        assertEquals(View.VISIBLE, update.visibility)
        update.performClick()
        assertEquals("132", reply("UPGRADE_FIRMWARE")?.optString("UPGRADE_FIRMWARE"))
    }

    /** C4: daily moments, night snapshots switched on reach the camera. */
    @Test
    fun dailyMomentsTakeNightSnapshots() {
        openCamera()
        val activity = open(Baby2SettingDailyMomentActivity::class.java)
        activity.findViewById<CompoundButton>(R.id.switch_btn_light).performClick()
        assertEquals("0", reply("DISABLE_NIGHT_SNAP")?.optString("DISABLE_NIGHT_SNAP"))
    }

    /** C6: the alone-care mode is put in use on the camera, and the page shows it in use. */
    @Test
    fun aloneCareModeIsPutInUse() {
        openCamera()
        val activity = open(Baby2SettingAloneActivity::class.java)
        val use = activity.findViewById<TextView>(R.id.using)
        use.performClick()
        assertEquals("3", reply("SetAIMode")?.optString("CurAIMode"))
        val using = activity.getString(R.string.babypro2_setting_sleep_using)
        assertTrue(waitUntil { use.text.toString() == using })
    }

    /** C6b: the danger fence is shown on the live picture. */
    @Test
    fun fenceIsShownOnThePicture() {
        openCamera()
        val activity = open(Baby2VirtualFenceActivity::class.java)
        activity.findViewById<View>(R.id.switch_button_monitor).performClick()
        assertEquals("1", reply("DISPLAY_FENCE_AREA")?.optString("DISPLAY_FENCE_AREA"))
    }

    private companion object {
        val serial = AtomicInteger()
    }

    /** C7, share: the settings' share row opens the share page, and the camera goes to another account by its phone. */
    @Test
    fun settingsShareTheCameraWithAnotherAccount() {
        val server = VendorApiServer.shared()
        val deviceId = "device-$productId"
        val other = synchronized(server.store) {
            server.store.userByToken(SpUtils.getString(context, "TOKEN"))!!.devices
                .add(mutableMapOf<String, Any>("deviceId" to deviceId, "deviceName" to "Baby2", "deviceType" to 30))
            server.store.addUser("1380000" + productId.takeLast(4), "pw")
        }
        DeviceShareLauncher.openManageActivity(context, 30, deviceId, "Baby2")
        val manage = Robolectric.buildActivity(DeviceShareManageActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        val add = manage.findViewById<View>(com.bridarex.device_share.R.id.addShare)
        assertTrue("share list loaded", waitUntil { add.isClickable })
        add.performClick()
        val page = Robolectric.buildActivity(DeviceShareSetAccountActivity::class.java, shadowOf(manage).nextStartedActivity).setup().get()
        page.findViewById<EditText>(com.bridarex.device_share.R.id.shareAccountEdit).setText(other.phone)
        page.findViewById<View>(com.bridarex.device_share.R.id.shareConfirmView).performClick()
        assertTrue("shared", waitUntil { page.isFinishing })
        assertTrue(synchronized(server.store) { other.devices.any { it["deviceId"] == deviceId } })
    }

    /** C1: Home's card of type 30 opens the main page on its live tab, which links the camera and reads its state. */
    @Test
    fun liveMonitorLinksTheCameraFromHomesCard() {
        TencentIOT.getInstance().registerCallback(replyLog)
        val main = openMain()
        assertTrue("live tab", main.supportFragmentManager.findFragmentByTag("Baby2DeviceFragment") is Baby2DeviceFragment)
        assertTrue("linked", waitUntil { Baby2App.status == TencentIOT.CONNECTED })
        assertTrue("state read", reply("CHECK_ONLINE") != null)
    }

    /** C2: the main page's message tab lists the camera's events of the day; one opened as a clip is deleted, and the list reloads without it. */
    @Test
    fun messageTabListsTheDaysEventsAndDeletesOne() {
        val store = VendorApiServer.shared().store
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        synchronized(store) {
            CameraEventRoutes.of(store).add(CameraEventRoutes.Event("cry-$productId", "device-$productId", "BabyCrying", "cry_1.mp4", "$today 08:10:00"))
            CameraEventRoutes.of(store).add(CameraEventRoutes.Event("fence-$productId", "device-$productId", "OutOfFence", "fence_1.mp4", "$today 09:30:00"))
            CameraEventRoutes.of(store).add(CameraEventRoutes.Event("other-$productId", "other-$productId", "BabyCrying", "other.mp4", "$today 09:40:00"))
        }
        val main = openMain()
        main.findViewById<View>(R.id.main_rb_alert).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val tab = main.supportFragmentManager.findFragmentByTag("Baby2MessageFragment")!!
        val list = tab.requireView().findViewById<RecyclerView>(R.id.visitorsRecyclerView)
        assertTrue("the day's events", waitUntil { list.adapter?.itemCount == 2 && list.findViewHolderForAdapterPosition(0) != null })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("fence_1.mp4", opened.getStringExtra("eventName"))
        val clip = Robolectric.buildActivity(Baby2MessagePlayerActivity::class.java, opened).setup().get()
        assertTrue(waitUntil { clip.findViewById<TextView>(R.id.tv_event_time).text.toString() == "$today 09:30:00" })
        clip.findViewById<View>(R.id.tv_delete).performClick()
        assertTrue("deleted", waitUntil { clip.isFinishing })
        shadowOf(main).receiveResult(opened, shadowOf(clip).resultCode, shadowOf(clip).resultIntent)
        assertTrue("reloaded", waitUntil { list.adapter?.itemCount == 1 })
    }

    /** C3: the playback page lists the minutes recorded on the camera's card and plays them back. */
    @Test
    fun playbackListsTheRecordingAndPlaysIt() {
        openCamera()
        val activity = open(Baby2PlayBackActivity::class.java)
        val view = activity.findViewById<BabyProProProPlaybackView>(R.id.babypro_playbackView)
        assertTrue("recorded minutes", waitUntil { view.videoInfoList.isNotEmpty() })
        assertTrue("playing", waitUntil { view.playStatus })
    }

    /** C7: the live tab's settings row opens the settings, which show the camera's name. */
    @Test
    fun settingsOpenFromTheLiveTab() {
        val main = openMain()
        assertTrue("linked", waitUntil { Baby2App.status == TencentIOT.CONNECTED })
        main.findViewById<View>(R.id.rl_setting).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Baby2SettingActivity::class.java.name, opened.component?.className)
        val settings = Robolectric.buildActivity(Baby2SettingActivity::class.java, opened).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Baby2", settings.findViewById<TextView>(R.id.tv_camera_name).text.toString())
    }

    /** C9: resetting the Wi-Fi from the settings sends the camera back to pairing (it leaves its network). */
    @Test
    fun resetWifiSendsTheCameraBackToPairing() {
        openCamera()
        val settings = open(Baby2SettingActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        settings.findViewById<View>(R.id.rl_reset_wifi).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(com.bridarex.baselib.R.id.dialogSureTv).performClick()
        assertTrue("off its network", waitUntil { !camera.isOn })
    }
}
