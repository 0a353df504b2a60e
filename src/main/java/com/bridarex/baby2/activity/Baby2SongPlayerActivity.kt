/*
 * Shows the song the camera is playing and lets the bar's play and pause reach the camera. On
 * resume the page registers a command callback, draws whatever state is cached, and asks the
 * camera for its play info. JSON replies update Baby2App's data and redraw on the main thread. The
 * callback is unregistered on pause, so replies only update the page while it is in front. A
 * toggle sends a play or pause command and then CHECK_ONLINE.
 */
package com.bridarex.baby2.activity

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.tencent_iot.TencentIOT

/**
 * The song the camera plays, opened from the lullaby page's player bar (permissionStatus, isFm):
 * its name and state from the camera's play info, and play or pause as the bar sends them.
 */
class Baby2SongPlayerActivity : BaseActivity2() {
    private var nameView: TextView? = null
    private var playView: ImageView? = null
    private val handler = Handler(Looper.getMainLooper())

    private val callback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            // Replies that are not JSON are dropped.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2App.updateDeviceData(requestCmd)
                // The view update is posted to the main looper, since the callback is not assumed
                // to run on the UI thread.
                handler.post { showSong() }
            }
        }

        override fun onInfoSEI(info: String?) {}
        override fun onDeviceMsgArrived(module: String?, data: ByteArray?, data_len: Int) {}
        override fun avDataRecvHandle(module: String?, data: ByteArray?, data_len: Int) {}
    }

    override fun getLayoutId(): Int = R.layout.baby2_activity_song_player

    override fun onLayoutInit() {
        super.onLayoutInit()
        nameView = findViewById(R.id.tv_song_name)
        playView = findViewById(R.id.iv_play_status)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        // A viewer without control (permissionStatus other than 0) only sees the song.
        if (intent.getIntExtra("permissionStatus", 0) == 0) {
            playView!!.setOnClickListener { togglePlay() }
        }
    }

    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this)
        // The callback is registered before GET_MP3_PLAYINFO is sent, so the reply to it is
        // caught.
        TencentIOT.getInstance().registerCallback(callback)
        showSong()
        sendCommand("GET_MP3_PLAYINFO")
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(callback)
    }

    private fun showSong() {
        // With no state yet, the views keep their layout defaults until a reply arrives.
        val data = Baby2App.data ?: return
        nameView!!.text = data.mp3_name
        playView!!.setImageResource(
            if (data.mp3_state == 1) R.drawable.iv_fm_bottom_playing else R.drawable.iv_baby_fm_bottom_pause
        )
    }

    /** As the player bar: lullabies ("Music") by name, FM by album and programme. */
    private fun togglePlay() {
        val data = Baby2App.data ?: return
        // The action comes from MusicState, "1" meaning it is playing, so the command sent is
        // pause; otherwise play.
        val action = if ("1" == data.MusicState) "pause" else "play"
        if (data.album_id == "Music") {
            sendCommand("SET_LULLABY_PLAY,$action,${data.mp3_name}")
        } else {
            sendCommand("SET_FM_PLAY,${data.album_id},${data.play_id},$action")
        }
        // CHECK_ONLINE follows every play or pause command.
        sendCommand("CHECK_ONLINE")
    }

    private fun sendCommand(cmd: String) {
        // Commands go to the product and device that Baby2App currently holds.
        TencentIOT.getInstance().sendCmdSync(Baby2App.productId, Baby2App.deviceName, cmd, 0)
    }
}
