package com.bridarex.tencent_iot

import android.database.sqlite.SQLiteDatabase
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.cn.aiothd.AppTestSupport.waitFor
import com.bridarex.cn.aiothd.AppTestSupport.waitUntil
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.xnet.XP2P
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The camera link of the Tencent modules (types 30-38) through TencentIOT, as their pages use it,
 * with the P2P info from the HTTP stand-in, to the camera stand-in: commands and replies, the live
 * and playback streams, the SD card's record list, and the paths they rest on when the camera is
 * off, silent or busy.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class TencentCameraLinkTest {
    @get:Rule
    val tencentCamera = TencentCameraTestSupport("PRODUCT", "baby_cam", 30, "Cam")
    private val context = tencentCamera.context
    private val productId = tencentCamera.productId
    private val deviceName = tencentCamera.deviceName
    private val id = tencentCamera.linkId
    private val camera get() = tencentCamera.camera
    private lateinit var iot: TencentIOT
    /**
     * These lists are written from the link's callbacks and read by waitFor polls, and a
     * copy-on-write list lets a read iterate while a write goes on.
     */
    private val statuses = CopyOnWriteArrayList<Int>()
    private val replies = CopyOnWriteArrayList<JSONObject>()
    private val seis = CopyOnWriteArrayList<String>()
    private val received = CopyOnWriteArrayList<ByteArray>()

    private val callback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(deviceId: String, jsonDict: String) {
            replies.add(JSONObject(jsonDict))
        }

        override fun onInfoSEI(seiInfo: String?) {
            seiInfo?.let { seis.add(it) }
        }

        override fun onDeviceMsgArrived(dev_id: String?, buffer: ByteArray?, len: Int) {}

        override fun avDataRecvHandle(dev_id: String?, data_type: ByteArray?, len: Int) {
            // Only the first len bytes are copied, so each stored chunk is its own array of just
            // the valid data; joined in order, the chunks rebuild a downloaded file.
            data_type?.let { received.add(it.copyOf(len)) }
        }
    }

    @Before
    fun setUp() {
        iot = TencentIOT()
        iot.registerCallback(callback)
    }

    @After
    fun tearDown() {
        iot.stopStream()
        iot.stopService(id)
    }

    /**
     * With no argument the camera's current P2P info is used; each status the service reports is
     * appended in order, so tests can check both membership and the latest status.
     */
    private fun start(xp2pInfo: String = camera.xp2pInfo) {
        iot.startService(context, "device-$productId", productId, deviceName, xp2pInfo) { statuses.add(it) }
    }

    /** As the camera pages open the link: the P2P info from the HTTP API, then the service. */
    private fun connect() {
        var info: String? = null
        DeviceRequestParams.fetchP2pInfo(deviceName, productId) { info = it }
        waitFor { info != null }
        assertEquals(camera.xp2pInfo, info)
        start(info!!)
        waitFor { TencentIOT.CONNECTED in statuses }
    }

    /** As the camera pages send: the link id, the device name as the key, the command, channel 0. */
    private fun send(command: String) = iot.sendCmdSync(id, deviceName, command, 0)

    /**
     * Returns the newest reply whose REQUEST_CMD matches, or null if none has come.
     */
    private fun reply(command: String) = replies.lastOrNull { it.optString("REQUEST_CMD") == command }

    @Test
    fun commandIsAnsweredAndTheSettingKept() {
        connect()
        send("SET_LED,1")
        waitFor { reply("SET_LED") != null }
        send("CHECK_ONLINE")
        waitFor { reply("CHECK_ONLINE") != null }
        // LED reads "1" only if the earlier SET_LED,1 was kept by the camera.
        assertEquals("1", reply("CHECK_ONLINE")!!.getString("LED"))
        assertEquals(deviceName, reply("CHECK_ONLINE")!!.getString("DEVID"))
    }

    @Test
    fun liveStreamReportsTheRoomAndRecords() {
        connect()
        iot.startStream(TencentMonitor(context), TencentIOT.HIGH, 0, true)
        waitFor { seis.isNotEmpty() }
        val state = JSONObject(seis.first())
        assertTrue(state.has("tmp") && state.has("hum") && state.has("frameNumber"))

        val file = File.createTempFile("live", ".flv")
        assertEquals(0, iot.startRecord(file.path))
        // Waiting for at least one more SEI after recording starts makes sure frames arrived while
        // the file was being written.
        val before = seis.size
        waitFor { seis.size > before }
        assertEquals(0, iot.stopRecord())
        assertEquals("FLV", file.readBytes().copyOf(3).toString(Charsets.US_ASCII))
        // An FLV header is 9 bytes and the first previous-tag-size field 4 more, so 13 bytes;
        // anything longer means at least one tag was written.
        assertTrue(file.length() > 13)
        assertFalse(TencentIOT.CONNECTED_FAILED in statuses)
    }

    @Test
    fun recordListDownloadsAndPlaybackPlays() {
        connect()
        var finished = false
        iot.startFile(id, "record.db") { msg, _ -> if (msg == XP2P.DOWNLOAD_FINISH) finished = true }
        waitFor { finished }
        val db = File.createTempFile("record", ".db")
        // The chunks are concatenated in the order they arrived, giving the whole database file.
        db.writeBytes(received.fold(ByteArray(0)) { all, chunk -> all + chunk })
        SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY).use {
            // Newest row first; moveToFirst is false if the table has no recorded minute, which
            // fails the assert.
            it.rawQuery("SELECT timestamp FROM video_1min ORDER BY id DESC", null).use { rows ->
                assertTrue("a recorded minute", rows.moveToFirst())
                val minute = rows.getLong(0)
                iot.playFile(TencentMonitor(context), 1, minute, 2, true, null)
            }
        }
        // An SEI carrying frameNumber after playFile shows playback frames are arriving.
        waitFor { seis.any { JSONObject(it).has("frameNumber") } }
    }

    @Test
    fun cameraOffFailsTheLinkAndStaleInfoIsRefused() {
        camera.powerOff()
        start()
        waitFor { TencentIOT.CONNECTED_FAILED in statuses }
        iot.stopService(id)

        // The info is taken while the camera is off, before powerOn, and then reused after it.
        val stale = camera.xp2pInfo
        camera.powerOn()
        // Cleared so the CONNECTED_FAILED from the first attempt cannot satisfy or spoil the
        // checks that follow.
        statuses.clear()
        start(stale)
        // A refused check (1010) reaches the pages as disconnected.
        waitFor { TencentIOT.DISCONNECTED in statuses }
        assertFalse(TencentIOT.CONNECTED in statuses)
        iot.stopService(id)

        connect()
        camera.powerOff()
        // The last status, not any earlier one, must be DISCONNECTED once the camera goes off
        // under a live link.
        waitFor { statuses.lastOrNull() == TencentIOT.DISCONNECTED }
    }

    @Test
    fun unansweredCommandIsDroppedAndTheNextOneGoesThrough() {
        connect()
        camera.powerOff()
        send("CHECK_ONLINE")
        waitFor { statuses.lastOrNull() == TencentIOT.DISCONNECTED }
        // Four tries of 2 s each, none answered: no reply reaches the pages.
        waitUntil(5) { false }
        // The wait above only lets time pass; after it, no CHECK_ONLINE reply must have been
        // recorded.
        assertEquals(null, reply("CHECK_ONLINE"))

        iot.stopService(id)
        camera.powerOn()
        statuses.clear()
        // The callback is registered again before the new link, as setUp does, so the new link's
        // replies reach the lists.
        iot.registerCallback(callback)
        connect()
        send("CHECK_ONLINE")
        waitFor { reply("CHECK_ONLINE") != null }
    }

    @Test
    fun talkIsRefusedWhileTheCameraChannelIsBusy() {
        connect()
        // Another talk holds the camera's one channel: its reply has status 1.
        XP2P.runSendService(id, "channel=0", true)
        iot.startSpeech(context, id, 0)
        waitUntil(2) { false }
        // Zero bytes heard means no audio got through while the channel was held.
        assertEquals(0L, camera.heardBytes)

        // Freeing the channel is what lets the second startSpeech reach the camera.
        XP2P.stopSendService(id, null)
        iot.startSpeech(context, id, 0)
        waitFor { camera.heardBytes > 0 }
        iot.stopSpeech(id)
    }
}
