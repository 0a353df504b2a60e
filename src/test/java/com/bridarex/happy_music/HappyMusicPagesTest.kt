/*
 * Robolectric tests drive the music box pages against a camera that the TencentCameraTestSupport
 * rule provides for each test, and against server routes filled through the shared store. The
 * first test connects the camera and sets it awake. It opens the music home from the main page's
 * card, picks the album added to the store, and checks that tapping its song makes the camera hold
 * the song's id and a playing state. The second test collects a song through CollectApi. It then
 * checks the collect page's list, tab count, server collection and empty view after the song's
 * tick is tapped. The third test connects the camera as the live tab does and checks the request
 * the timer page sends.
 */
package com.bridarex.happy_music

import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import api.CollectApi
import com.bridarex.baby2.activity.Baby2MainActivity
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.cn.aiothd.AppTestSupport
import com.bridarex.cn.aiothd.AppTestSupport.waitFor
import com.bridarex.happy_music.activity.HappyMusicAlbumActivity
import com.bridarex.happy_music.activity.HappyMusicCollectActivity
import com.bridarex.happy_music.activity.HappyMusicDetailActivity
import com.bridarex.happy_music.activity.HappyMusicTimerActivity
import com.bridarex.happy_music.adapter.HappyMusicAlbumAdapter
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.happy_music.manager.CollectType
import com.bridarex.tencent_iot.TencentCameraTestSupport
import com.bridarex.tencent_iot.TencentIOT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vendorapi.MusicBoxRoutes

/** The music box's collection and its timer, on the camera a live tab hands it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class HappyMusicPagesTest {
    /**
     * Each test gets this rule's camera, and the trailing block handed to the rule calls
     * Baby2App.disconnect().
     */
    @get:Rule
    val tencentCamera = TencentCameraTestSupport("MUSICB", "baby2_cam", 30, "Baby2") { Baby2App.disconnect() }

    /** The awake camera's live tab: its music card opens the home, whose album's song a tap plays on the camera. */
    @Test
    fun songOfTheServersAlbumPlaysFromTheLiveTabsCard() {
        val store = AppTestSupport.store()
        // The album's categoryId is the one the song below carries, so opening this album lists
        // that song.
        MusicBoxRoutes.addAlbum(store, mutableMapOf<String, Any>("categoryId" to "album-live", "categoryName" to "Bedtime"))
        MusicBoxRoutes.addSong(store, mutableMapOf<String, Any>("pmId" to "pm-live", "title" to "Twinkle", "categoryId" to "album-live", "categoryIds" to "album-live"))
        // Listening starts before the main page opens, so the CHECK_ONLINE the page sends can be
        // found by reply() in the wait below.
        tencentCamera.listen()
        val main = tencentCamera.openMainPage(Baby2MainActivity::class.java)
        waitFor { Baby2App.status == TencentIOT.CONNECTED && tencentCamera.reply("CHECK_ONLINE") != null }
        // Sleep mode is switched off directly, and the test waits until the app's device data
        // shows YSGN as "0" before tapping the card.
        TencentIOT.getInstance().sendCmdSync(Baby2App.productId, Baby2App.deviceName, "SET_SLEEP_MODE,0", 0)
        waitFor { Baby2App.data?.YSGN == "0" }
        // Running the main looper's pending work lets the page apply that state before the card is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle()

        main.findViewById<View>(com.bridarex.baby2.R.id.card_fm).performClick()
        val home = AppTestSupport.nextPage(main, HappyMusicDetailActivity::class.java)
        val albums = home.findViewById<RecyclerView>(R.id.albumRecyclerView)
        waitFor { albums.adapter != null }
        // The album's row is found by its name rather than taken from a fixed position, because
        // the list shows whatever albums the server returns.
        val albumAt = (0 until albums.adapter!!.itemCount).first { (albums.adapter as HappyMusicAlbumAdapter).getItem(it)?.categoryName == "Bedtime" }
        AppTestSupport.clickRow(albums, albumAt)
        val album = AppTestSupport.nextPage(home, HappyMusicAlbumActivity::class.java)
        val songs = album.findViewById<ListView>(R.id.playList)
        waitFor { songs.adapter != null }
        // The song list's adapter holds titles, so its first item is the added song's title.
        assertEquals("Twinkle", songs.adapter.getItem(0))
        // The click goes through the list's item listener with no row view and id 0, which is
        // enough to pick the first song.
        songs.performItemClick(null, 0, 0)
        // Playing is confirmed on the camera side: its CUR_PLAYID must be the song's pmId and its
        // MusicState "1".
        waitFor { tencentCamera.camera.setting("CUR_PLAYID") == "pm-live" && tencentCamera.camera.setting("MusicState") == "1" }
    }

    /** A song the user collected (as the mini player's list collects it) is listed; its tick uncollects it on the server. */
    @Test
    fun collectedSongIsListedAndUncollected() {
        val store = AppTestSupport.store()
        MusicBoxRoutes.addSong(store, mutableMapOf<String, Any>("pmId" to "pm-1", "title" to "Twinkle", "categoryId" to "album-1", "categoryIds" to "album-1"))
        var collected = false
        // The callback only flips the flag, so the wait below holds the test until the server has
        // accepted the collect.
        CollectApi.addCollect(tencentCamera.context, "pm-1", CollectType.Song.type) { collected = true }
        waitFor { collected }

        val page = Robolectric.buildActivity(HappyMusicCollectActivity::class.java).setup().get()
        val songs = page.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { songs.adapter!!.itemCount == 1 }
        // The song tab's label carries the count in brackets, so one collected song ends the text
        // with "(1)".
        assertTrue(page.findViewById<RadioButton>(R.id.collectSong).text.endsWith("(1)"))
        // The list is measured and laid out at a fixed size so that a view holder exists for
        // position 0; without layout, findViewHolderForAdapterPosition gives null.
        songs.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        songs.layout(0, 0, 1080, 1920)
        songs.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.collectStatus).performClick()
        waitFor { songs.adapter!!.itemCount == 0 }
        // Uncollecting must reach the server as well as the list, so the store's collection for
        // the user is checked to be empty.
        assertTrue(MusicBoxRoutes.collectionOf(store, tencentCamera.user.userId).isEmpty())
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.emptyView).visibility)
    }

    /** The timer's 30-minute row sets the camera to stop the music after 30 minutes. */
    @Test
    fun timerSetsTheCameraToStopPlaying() {
        // Linked and handed to the music box as the live tab does.
        Baby2App.camera = tencentCamera.iotCamera()
        // The device is saved and initialised first, and the test waits for CONNECTED before
        // listening and handing the camera to HappyMusicApp.
        Baby2App.saveDeviceBase(tencentCamera.linkId)
        Baby2App.initDevice()
        waitFor { Baby2App.status == TencentIOT.CONNECTED }
        tencentCamera.listen()
        HappyMusicApp.connectCamera(listOf(tencentCamera.deviceId), tencentCamera.iotCamera())

        val timer = Robolectric.buildActivity(HappyMusicTimerActivity::class.java).setup().get()
        // Row 2 of the timer list is the 30-minute row this test relies on.
        AppTestSupport.clickRow(timer.findViewById(R.id.recyclerView), 2)
        // The camera's replies are searched for a SET_PLAYTIME request whose PLAYTIME is "30".
        waitFor { tencentCamera.replies.any { it.optString("REQUEST_CMD") == "SET_PLAYTIME" && it.optString("PLAYTIME") == "30" } }
    }
}
