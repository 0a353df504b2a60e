package com.bridarex.magicbox

import android.Manifest
import android.app.Activity
import com.bridarex.magicbox.ui.activity.DevConfigWifiActivity
import com.bridarex.magicbox.ui.activity.MagicBoxConnectGuideActivity
import com.bridarex.magicbox.ui.activity.MagicBoxConnectSearchBluetoothActivity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.cn.aiothd.AppTestSupport.clickRow
import com.bridarex.cn.aiothd.DeviceRadio
import com.bridarex.cn.aiothd.AppTestSupport.signedIn
import com.bridarex.cn.aiothd.AppTestSupport.store
import com.bridarex.cn.aiothd.AppTestSupport.waitFor
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.data.PrintImageType
import com.bridarex.magicbox.ui.activity.MagicBoxDeviceNameActivity
import com.bridarex.magicbox.ui.activity.MagicBoxEnlightenmentActivity
import com.bridarex.magicbox.ui.activity.MagicBoxFavoriteImageLibraryActivity
import com.bridarex.magicbox.ui.activity.MagicBoxFavoriteImagePreviewActivity
import com.bridarex.magicbox.ui.activity.MagicBoxFirmwareUpdateActivity
import com.bridarex.magicbox.ui.activity.MagicBoxPrintHistoryActivity
import com.bridarex.magicbox.ui.activity.MagicBoxPrintPreviewActivity
import com.bridarex.magicbox.ui.activity.MagicBoxMainActivity
import com.bridarex.magicbox.ui.activity.MagicBoxMemoActivity
import com.bridarex.magicbox.ui.activity.MagicBoxSettingsActivity
import com.bridarex.magicbox.ui.activity.MagicBoxVoiceToImageActivity
import com.bridarex.baselib.util.SpUtils
import com.bridarex.cn.aiothd.activity.MainActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.junit.Assert.assertFalse
import com.bridarex.mqtt.aliyun.AliyunMqttApplication
import com.bridarex.mqtt.aliyun.magicbox.CheckMqttOnline
import com.bridarex.mqtt.aliyun.magicbox.MqttOnlineListener
import java.util.concurrent.atomic.AtomicBoolean
import magicboxdevice.MagicBoxStandIn
import pairing.PairingDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vendorapi.MagicBoxRoutes

/** The magic box's jobs, each against the MQTT broker and the box stand-in. */
@RunWith(RobolectricTestRunner::class)
class MagicBoxJobsTest {

    private val boxes = mutableListOf<MagicBoxStandIn>()

    @After
    fun boxesOff() = boxes.forEach { it.stop() }

    /** A signed-in account with one box online, and the app's MQTT link to it (as Home's box tab makes it). */
    private fun online(phone: String, deviceId: String): DeviceData {
        val user = signedIn(phone, "abc12345")
        boxes.add(MagicBoxTestSupport.boxOf(user, deviceId))
        AliyunMqttApplication.getInstance().initMqtt(RuntimeEnvironment.getApplication(), listOf(deviceId))
        // Online once the box answers a report on the app's link (the link may still be switching to this box).
        val answered = AtomicBoolean()
        var asked = 0L
        waitFor {
            if (System.currentTimeMillis() - asked > 2000) {
                asked = System.currentTimeMillis()
                CheckMqttOnline.checkMqttOnline(deviceId, false, 2000, object : MqttOnlineListener {
                    override fun onOnlineResult(mDeviceId: String, isOnline: Boolean) {
                        if (isOnline) answered.set(true)
                    }
                })
            }
            answered.get()
        }
        return MagicBoxTestSupport.dataOf(deviceId)
    }

    private fun <T : Activity> open(page: Class<T>, device: DeviceData): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), page).putExtras(Bundle().apply { putSerializable("deviceData", device) })
        return Robolectric.buildActivity(page, intent).setup().get()
    }

    /** The page the last tap started (the box's pages start theirs from the app or the top page). */
    private fun <T : Activity> next(from: Activity, page: Class<T>): T {
        // Started pages are recorded for the whole app: earlier pages' starts come first.
        var intent: Intent? = null
        waitFor {
            intent = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == page.name }
            intent != null
        }
        return Robolectric.buildActivity(page, intent).setup().get()
    }

    private fun settings(deviceId: String) = synchronized(store()) {
        store().usersByPhone.values.flatMap { it.devices }.first { it["deviceId"] == deviceId }["settings"] as String
    }


    /** Taps the device row of the open device sheet once the box shows online; gives the sheet's page root. */
    private fun chooseBoxIn(page: Activity) {
        val decor = page.window.decorView
        waitFor {
            val list = decor.findViewById<RecyclerView>(R.id.selectDeviceRv)
            if (list != null && list.adapter!!.itemCount == 1) clickRow(list, 0)
            decor.findViewById<TextView>(R.id.printStatusTv) != null
        }
    }

    private fun printedRecord(box: MagicBoxStandIn): Map<String, Any?> {
        waitFor { box.printed.isNotEmpty() }
        return synchronized(store()) { MagicBoxRoutes.of(store()).records.first { it["id"].toString() == box.printed[0] } }
    }

    /** A cropped photo is printed on the box (the record keeps the photo), and the history lists it. */
    @Test
    fun aPhotoIsPrintedAndListedInTheHistory() {
        val device = online("13800002011", "MB1")
        val photo = java.io.File(RuntimeEnvironment.getApplication().cacheDir, "crop.jpg")
        photo.outputStream().use { android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        val intent = Intent(RuntimeEnvironment.getApplication(), MagicBoxPrintPreviewActivity::class.java)
            .putExtra("deviceData", device).putExtra("path", photo.path)
        val page = Robolectric.buildActivity(MagicBoxPrintPreviewActivity::class.java, intent).setup().get()
        waitFor { page.selectedDevice?.deviceId == "MB1" }

        page.findViewById<android.view.View>(R.id.printBtn).performClick()
        val record = printedRecord(boxes[0])
        assertEquals(PrintImageType.ORIGINAL.value, record["imageType"])
        waitFor { page.window.decorView.findViewById<TextView>(R.id.printStatusTv)?.text.toString() == page.getString(R.string.print_status_success) }

        val history = open(MagicBoxPrintHistoryActivity::class.java, device)
        waitFor { history.findViewById<RecyclerView>(R.id.printPhotoRV).adapter!!.itemCount == 1 }
    }

    /** A photo printed while the history is open shows once when the next page is loaded. */
    @Test
    fun aPrintMadeWhileTheHistoryIsOpenIsListedOnce() {
        val device = online("13800002019", "MB9")
        val userId = store().usersByPhone["13800002019"]!!.userId
        val print = { id: Long ->
            synchronized(store()) {
                MagicBoxRoutes.of(store()).records.add(0, mutableMapOf("id" to id, "deviceId" to "MB9", "imageType" to 1,
                    "imageTypeQy" to 1, "isSuccess" to 1, "printStatus" to 0, "isReprint" to 0,
                    "createTime" to "2026-12-18 10:00:00", "userId" to userId))
            }
        }
        (90001L..90010L).forEach(print)
        val history = open(MagicBoxPrintHistoryActivity::class.java, device)
        val rows = history.findViewById<RecyclerView>(R.id.printPhotoRV)
        waitFor { rows.adapter!!.itemCount == 10 }

        val shown = AtomicBoolean()
        rows.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = shown.set(true)
        })
        print(90011L)
        // The next page loads once the first page's refresh has settled.
        waitFor { history.findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.smartRefreshLayout).autoLoadMore() }
        waitFor { shown.get() }
        // The next page starts with the print the first page ended with: it is not listed twice.
        assertEquals(10, rows.adapter!!.itemCount)
    }

    /** The box's main page lists the prints of that box, not those of the account's other box. */
    @Test
    fun theBoxPageListsOnlyItsOwnPrints() {
        val device = online("13800002021", "MB11")
        val userId = store().usersByPhone["13800002021"]!!.userId
        synchronized(store()) {
            listOf("MB11", "MB12").forEachIndexed { i, box -> MagicBoxRoutes.of(store()).records.add(mutableMapOf("id" to 91001L + i,
                "deviceId" to box, "imageType" to 1, "imageTypeQy" to 1, "isSuccess" to 1, "printStatus" to 0, "isReprint" to 0,
                "createTime" to "2026-12-18 10:00:00", "userId" to userId)) }
        }
        val rows = open(MagicBoxMainActivity::class.java, device).findViewById<RecyclerView>(R.id.printPhotoRV)
        waitFor { rows.adapter!!.itemCount > 0 }
        assertEquals(1, rows.adapter!!.itemCount)
    }

    /** A favourite picture, opened from the favourites library, is printed on the box. */
    @Test
    fun aFavouriteIsPrintedFromTheLibrary() {
        val device = online("13800002012", "MB2")
        // A picture made earlier and kept as a favourite (as the voice page keeps one).
        val user = store().usersByPhone["13800002012"]!!
        synchronized(store()) {
            val favs = MagicBoxRoutes.of(store()).favorites
            favs.add(mutableMapOf<String, Any?>("id" to 900L, "printRecordId" to 0, "userId" to user.userId, "deviceId" to "MB2",
                "imageUrl" to "print-record/star.png", "createTime" to "2026-01-01 00:00:00", "createTimestamp" to 0L, "record" to null))
        }
        val library = open(MagicBoxFavoriteImageLibraryActivity::class.java, device)
        val list = library.findViewById<RecyclerView>(R.id.imageLibraryRV)
        waitFor { list.adapter!!.itemCount == 1 }
        clickRow(list, 0)
        val preview = next(library, MagicBoxFavoriteImagePreviewActivity::class.java)

        preview.findViewById<android.view.View>(R.id.printBtn).performClick()
        chooseBoxIn(preview)
        preview.window.decorView.findViewById<android.view.View>(R.id.printConfirmBtn).performClick()
        assertEquals("print-record/star.png", printedRecord(boxes[0])["url"])
    }

    /** A learning card of the server's folders is printed on the box. */
    @Test
    fun aLearningCardIsPrinted() {
        val device = online("13800002013", "MB3")
        val animals = MagicBoxRoutes.addEnlightenmentDir(store(), 0, "Animals")
        MagicBoxRoutes.addEnlightenmentItem(store(), animals, "Cat", "cards/cat.png")
        val page = open(MagicBoxEnlightenmentActivity::class.java, device)
        val list = page.findViewById<RecyclerView>(R.id.enlightenmentCardRV)
        waitFor { (list.adapter?.itemCount ?: 0) >= 1 }
        clickRow(list, 0)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.itemPrintTv).performClick()
        chooseBoxIn(page)
        page.window.decorView.findViewById<android.view.View>(R.id.printConfirmBtn).performClick()
        assertEquals("cards/cat.png", printedRecord(boxes[0])["url"])
    }

    /**
     * From the add-device guide, the box whose pairing button was pressed is found by the BLE
     * scan, connected, gets the Wi-Fi and a bind key, and binds itself to the account (the radio of
     * the start command, DeviceRadio, with the box of stubs/pairing).
     */
    @Test
    fun theBoxIsPairedOverBle() {
        val user = signedIn("13800002016", "abc12345")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        MagicBoxTestSupport.broker()
        val box = PairingDevice(201)
        DeviceRadio.pairingButtonPressed(box)

        val guide = Robolectric.buildActivity(MagicBoxConnectGuideActivity::class.java).setup().get()
        guide.findViewById<android.view.View>(com.bridarex.magicbox.R.id.tv_next_wifi).performClick()
        val search = next(guide, MagicBoxConnectSearchBluetoothActivity::class.java)
        val list = search.findViewById<RecyclerView>(R.id.bluetoothScanRv)
        waitFor { list.adapter!!.itemCount == 1 }

        clickRow(list, 0)
        val wifi = next(search, DevConfigWifiActivity::class.java)
        waitFor { ble.BleConnectionManager.isConnected() }
        wifi.findViewById<EditText>(R.id.ssidEt).setText("Home")
        wifi.findViewById<EditText>(R.id.passwordEt).setText("secret12")
        wifi.findViewById<android.view.View>(R.id.nextBtn).performClick()
        waitFor { wifi.isFinishing }
        synchronized(store()) { assertEquals(201, user.devices.first { it["deviceId"] == box.deviceId }["deviceType"]) }
    }

    /** A print style chosen in the box's settings is kept by the server; the firmware update runs on the box. */
    @Test
    fun boxSettingsKeepThePrintStyleAndUpdateTheFirmware() {
        val device = online("13800002015", "MB5")
        MagicBoxRoutes.addFirmware(store(), 2, "1.1.0", "firmware/1.1.0.bin")
        synchronized(store()) {
            store().usersByPhone.values.flatMap { it.devices }.first { it["deviceId"] == "MB5" }["settings"] = "{\"styleId\":1,\"textStyleId\":4}"
        }
        val page = open(MagicBoxSettingsActivity::class.java, device)
        // The page shows the box's settings as the server keeps them (picture-only text) before the tap.
        waitFor { page.findViewById<TextView>(R.id.printStylePictureTv).currentTextColor == page.getColor(R.color.white) }

        page.findViewById<android.view.View>(R.id.printStyleLittleKidsCl).performClick()
        waitFor { settings("MB5").contains("\"styleId\":\"2\"") }

        page.findViewById<android.view.View>(R.id.settingBarFirmwareUpdate).performClick()
        val firmware = next(page, MagicBoxFirmwareUpdateActivity::class.java)
        val state = { firmware.findViewById<TextView>(R.id.otaStateTv).text.toString() }
        waitFor { state() == firmware.getString(R.string.device_ota_new_version, "v1.1.0") }
        firmware.findViewById<android.view.View>(R.id.otaUpdateBtn).performClick()
        waitFor { boxes[0].version == "1.1.0" && firmware.currentVersion == "1.1.0" }
    }

    /** A name typed on the box's name page and confirmed is kept by the server. */
    @Test
    fun theBoxIsRenamed() {
        val page = open(MagicBoxDeviceNameActivity::class.java, online("13800002020", "MB10"))
        page.findViewById<EditText>(R.id.inputName).setText("Kids room")
        page.findViewById<com.hjq.bar.TitleBar>(R.id.titleBar).rightView.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { synchronized(store()) { store().usersByPhone["13800002020"]!!.devices.first { it["deviceId"] == "MB10" }["deviceName"] == "Kids room" } }
    }

    /** A memo typed on its page is printed by the box chosen in the device sheet. */
    @Test
    fun aMemoIsPrintedOnTheBox() {
        val device = online("13800002014", "MB4")
        MagicBoxRoutes.addMemoLabel(store(), "Stars", "memo/stars.png")
        val page = open(MagicBoxMemoActivity::class.java, device)
        waitFor { page.findViewById<RecyclerView>(R.id.memoBorderRv).adapter!!.itemCount == 1 }
        clickRow(page.findViewById(R.id.memoBorderRv), 0)
        page.findViewById<EditText>(R.id.memoEt).setText("Buy milk")

        page.findViewById<android.view.View>(R.id.printBtn).performClick()
        chooseBoxIn(page)
        assertEquals("Buy milk", printedRecord(boxes[0])["url"])
        waitFor { page.window.decorView.findViewById<TextView>(R.id.printStatusTv).text.toString() == page.getString(R.string.print_status_success) }
    }

    /** A picture drawn from typed words is printed when the print sheet's print button is pressed. */
    @Test
    fun aPictureDrawnFromTypedWordsIsPrinted() {
        val device = online("13800002017", "MB7")
        val page = open(MagicBoxVoiceToImageActivity::class.java, device)
        page.findViewById<EditText>(R.id.promptEt).setText("A red kite")
        page.findViewById<android.view.View>(R.id.generateBtn).performClick()
        waitFor { page.printRecordId != null }

        page.findViewById<android.view.View>(R.id.printBtn).performClick()
        chooseBoxIn(page)
        // The sheet shows the picture; the box prints it once the sheet's print button is pressed.
        assertFalse(com.bridarex.cn.aiothd.AppTestSupport.waitUntil(2) { boxes[0].printed.isNotEmpty() })
        page.window.decorView.findViewById<android.view.View>(R.id.printConfirmBtn).performClick()
        printedRecord(boxes[0])
        waitFor { page.window.decorView.findViewById<TextView>(R.id.printStatusTv).text.toString() == page.getString(R.string.print_status_success) }
    }

    /** The box unbound from its settings page is gone from Home, back on it. */
    @Test
    fun theBoxUnboundFromItsSettingsIsGoneFromHome() {
        val device = online("13800002018", "MB8")
        val user = store().usersByPhone["13800002018"]!!
        val app = RuntimeEnvironment.getApplication()
        SpUtils.put(app, "show_privacy", false)
        SpUtils.put(app, "mode" + user.userId, 0)
        com.bridarex.cn.aiothd.AppTestSupport.routeInThisApp()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        val tabs = { home.get().findViewById<RecyclerView>(com.bridarex.cn.aiothd.R.id.groupRecyclerView) }
        waitFor { tabs().adapter?.itemCount == 1 }

        val page = open(MagicBoxSettingsActivity::class.java, device)
        page.findViewById<android.view.View>(R.id.unbindDeviceBtn).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { tabs().adapter?.itemCount == 0 }
        home.pause().stop().destroy()
    }
}
