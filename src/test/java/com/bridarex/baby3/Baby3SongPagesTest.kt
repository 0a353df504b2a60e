package com.bridarex.baby3

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baby3.activity.Baby3SongListActivity
import com.bridarex.baby3.activity.Baby3SongTimedShutdownActivity
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.cn.aiothd.AppTestSupport
import com.bridarex.cn.aiothd.AppTestSupport.waitFor
import com.bridarex.tencent_iot.TencentCameraTestSupport
import com.bridarex.tencent_iot.TencentIOT
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Type 33: the song list's player bar and the timed shutdown, on the camera its main page linked. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class Baby3SongPagesTest {
    @get:Rule
    val tencentCamera = TencentCameraTestSupport("BABY3S", "baby3_cam", 33, "Baby3") { Baby3App.disconnect() }

    private fun send(command: String) =
        TencentIOT.getInstance().sendCmdSync(Baby3App.productId, Baby3App.deviceName, command, 0)

    /**
     * The bar shows the lullaby the awake camera plays and its next button plays the one after it;
     * the timed shutdown's 30-minute row sets the camera to stop playing after 30 minutes.
     */
    @Test
    fun songListPlaysTheNextLullabyAndTheTimerStopsThePlayer() {
        // Linked as the main page links the camera Home hands over.
        Baby3App.camera = tencentCamera.iotCamera()
        Baby3App.saveDeviceBase(tencentCamera.linkId)
        Baby3App.initDevice()
        waitFor { Baby3App.status == TencentIOT.CONNECTED }
        tencentCamera.listen()
        send("SET_SLEEP_MODE,0")
        send("CHECK_ONLINE")
        Baby3App.updateDeviceData(tencentCamera.reply("CHECK_ONLINE").toString())
        val lullabies = Baby3App.getLullabyList()
        send("SET_LULLABY_PLAY,play,${lullabies[0]}")

        val intent = Intent(tencentCamera.context, Baby3SongListActivity::class.java)
            .putExtra("fmId", "Music").putExtra("name", "Lullabies")
        val list = Robolectric.buildActivity(Baby3SongListActivity::class.java, intent).setup().get()
        waitFor { list.findViewById<TextView>(R.id.tv_music_title).text.toString() == lullabies[0] }
        list.findViewById<View>(R.id.iv_next).performClick()
        waitFor { tencentCamera.replies.any { it.optString("REQUEST_CMD") == "SET_LULLABY_PLAY" && it.optString("mp3_name") == lullabies[1] } }

        val timer = Robolectric.buildActivity(Baby3SongTimedShutdownActivity::class.java).setup().get()
        AppTestSupport.clickRow(timer.findViewById<RecyclerView>(R.id.recyclerVie), 2)
        waitFor { tencentCamera.replies.any { it.optString("REQUEST_CMD") == "SET_PLAYTIME" && it.optString("PLAYTIME") == "30" } }
    }
}
