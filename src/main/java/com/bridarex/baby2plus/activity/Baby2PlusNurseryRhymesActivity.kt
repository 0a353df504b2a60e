/*
 * Shows the nursery-rhyme screen: a two-page pager of song-list and FM fragments above a bottom
 * player bar that mirrors and controls playback on the connected device. While the screen is
 * resumed, it registers a command callback with the IoT client and polls the device for play info.
 * Each valid reply is stored in the app-wide data, and the main-thread handler is signalled to
 * redraw the bar and notify both fragments from that data. The play, next and content taps read
 * the same stored data to build the lullaby or FM command string that is sent back to the device.
 */
package com.bridarex.baby2plus.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.SlidingTabLayout
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baby2.fragment.FmFragment
import com.bridarex.baby2.fragment.LullabyFragment
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.utils.TencentTimer

/**
 * 童谣（底部播放器）
 */
class Baby2PlusNurseryRhymesActivity : BaseActivity2() {
    private var tabLayout: SlidingTabLayout? = null
    private var viewPager: ViewPager? = null
    private var progressBar: CricleProgressBarTextView? = null
    private var playStatusIcon: ImageView? = null
    private var nextButton: ImageView? = null
    private var musicTitleView: TextView? = null

    /**
     * Set by the handler when the stored isPlay flag is "1"; while true, the play and next taps
     * only show a toast and send nothing.
     */
    private var isSleeping = false

    private var fmFragment: FmFragment? = null
    private var musicFragment: LullabyFragment? = null

    /**
     * Started in onResume and stopped in onPause, so the device is polled only while this screen
     * is in front.
     */
    private val timer = TencentTimer()

    override fun getLayoutId(): Int = R.layout.baby2plus_activity_nursery_rhymes

    override fun initViews() {
        super.initViews()
        // Sent once per view setup, before any callback is registered, so its reply only arrives
        // if the callback is registered when it comes in.
        sendCommand("SET_SYNC_ALBUM")

        val baby_nursery_rhymes_back = findViewById<ImageView>(R.id.iv_back)
        val baby_rhymes_tablayout = findViewById<SlidingTabLayout>(R.id.tabLayout)
        val baby_rhymes_viewPager = findViewById<ViewPager>(R.id.viewPager)
        val baby_rhymes_progress = findViewById<CricleProgressBarTextView>(R.id.progress_bar)
        val baby_rhymes_play = findViewById<ImageView>(R.id.iv_play_status)
        val baby_rhymes_next = findViewById<ImageView>(R.id.iv_next)
        val baby_rhymes_title = findViewById<TextView>(R.id.tv_music_title)
        val baby_nursery_rhymes_detail = findViewById<ConstraintLayout>(R.id.cl_content)

        // Assign the views to the class-level properties
        tabLayout = baby_rhymes_tablayout
        viewPager = baby_rhymes_viewPager
        progressBar = baby_rhymes_progress
        playStatusIcon = baby_rhymes_play
        nextButton = baby_rhymes_next
        musicTitleView = baby_rhymes_title

        baby_nursery_rhymes_back.setOnClickListener(::onBackClick)
        playStatusIcon?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)
        baby_nursery_rhymes_detail.setOnClickListener(this)

        // The ring stays at zero until a GET_MP3_PLAYINFO reply with a non-zero play count sets
        // its maximum and value.
        progressBar?.setProgressNum(0f, false)

        setupViewPager()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun setupViewPager() {
        val titles = arrayOf(resources.getString(R.string.baby_FM), resources.getString(R.string.baby_FM_music))

        // With no camera, both fragments get a permission status of 0.
        fmFragment = FmFragment.create(Baby2PlusApp.camera?.permissionStatus ?: 0, Baby2PlusApp)
        musicFragment = LullabyFragment.create(Baby2PlusApp.deviceId, Baby2PlusApp.camera?.permissionStatus ?: 0, Baby2PlusApp)

        val fragments: MutableList<Fragment> = mutableListOf()
        // Insertion order fixes the pager positions; the adapter reads the titles array by the
        // same position.
        fragments.add(musicFragment!!)
        fragments.add(fmFragment!!)

        val pagerAdapter = TitlePagerAdapter(fragments, titles, supportFragmentManager)
        viewPager!!.adapter = pagerAdapter
        tabLayout!!.setViewPager(viewPager, titles)
    }

    /**
     * Only replies that pass JsonUtil validation are saved into the shared app data. The callback
     * then signals the main-looper handler with message 99 instead of touching views itself.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, data: ByteArray?, length: Int) = Unit
        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, length: Int) = Unit
        override fun onInfoSEI(info: String?) = Unit

        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2PlusApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }
    }

    /**
     * Redraws from the latest shared data snapshot, not from the reply string, so several queued
     * 99 messages all show the newest state.
     */
    private val handler: Handler = Handler(Looper.getMainLooper(), Handler.Callback {
        if (it.what == 99) {
            dismissLoading()
            val data = Baby2PlusApp.data ?: return@Callback false

            val dataType = data.REQUEST_CMD
            val isPlay = data.YSGN
            val songName = data.mp3_name
            val playTimes = data.mp3_full_sec
            val playSurplus = data.mp3_current_sec
            val playStatus = data.mp3_state
            val songNameLullaby = data.album_id

            if ("1" == isPlay) {
                isSleeping = true
                playStatusIcon!!.setImageResource(R.drawable.iv_baby_fm_bottom_pause)
            } else {
                isSleeping = false
            }

            fmFragment?.setSleeping(isSleeping)

            // While sleeping, the pause icon set just above stays; otherwise the shown icon
            // follows the play status.
            if (playStatus == 1 && !isSleeping) {
                playStatusIcon!!.setImageResource(R.drawable.iv_fm_bottom_playing)
            } else {
                playStatusIcon!!.setImageResource(R.drawable.iv_baby_fm_bottom_pause)
            }

            // The maximum is never set to zero. For example, playTimes 300 with playSurplus 120
            // gives a ring of 120 out of 300.
            if ("GET_MP3_PLAYINFO" == dataType && playTimes != 0) {
                progressBar!!.setMaxNum(playTimes)
                progressBar!!.setProgressNum(playSurplus.toFloat(), false)
            }

            // The title is updated even when empty, but the fragments are told about a song only
            // when the name is non-empty.
            musicTitleView!!.text = songName

            if (fmFragment != null && !TextUtils.isEmpty(songName)) {
                fmFragment?.updateMusicName(songName)
            }

            if (musicFragment != null && !TextUtils.isEmpty(songNameLullaby)) {
                musicFragment?.updatePlayState(songNameLullaby, playStatus)
            }
        }
        true
    })

    /**
     * Every branch works from the last stored snapshot; if nothing has been received yet, the tap
     * is ignored.
     */
    override fun onClick(v: View) {
        super.onClick(v)

        val data = Baby2PlusApp.data ?: return
        val songIdLullaby = data.MusicState
        val songName = data.mp3_name
        val songNameLullaby = data.album_id
        val songIdOnline = data.play_id
        val isVoiceMusicPlaying = data.SPEAKER

        when (v.id) {
            R.id.iv_play_status -> {
                // Repeated taps within the ClickUtils window are dropped, so the device does not
                // receive a burst of toggles.
                if (ClickUtils.isFastClick(playStatusIcon!!)) return

                if (!isSleeping) {
                    // songIdLullaby "1" sends pause and anything else sends play. A
                    // songNameLullaby of "Music" picks the lullaby command keyed by song name;
                    // otherwise the FM command uses the online song id.
                    sendCommand(if ("1" == songIdLullaby) {
                        if ("Music" == songNameLullaby) "SET_LULLABY_PLAY,pause,$songName" else "SET_FM_PLAY,$songNameLullaby,$songIdOnline,pause"
                    } else {
                        if ("Music" == songNameLullaby) "SET_LULLABY_PLAY,play,$songName" else "SET_FM_PLAY,$songNameLullaby,$songIdOnline,play"
                    })
                    sendCommand("CHECK_ONLINE")
                } else {
                    ToastUtil.show(mActivity, getString(R.string.baby_sleeping))
                }
            }

            R.id.iv_next -> {
                if (ClickUtils.isFastClick(nextButton!!)) return

                if (!isSleeping) {
                    // Skipping is refused while the voice-music flag is "1".
                    if (!TextUtils.isEmpty(isVoiceMusicPlaying) && "1" == isVoiceMusicPlaying) {
                        ToastUtil.show(mActivity, mActivity.resources.getString(com.bridarex.baselib.R.string.baby_voice_music_tips))
                        return
                    } else if ("Music" == songNameLullaby) {
                        // Finds the current song by a linear scan of the app-wide song list; the
                        // first matching index wins.
                        var flage = false
                        var position = 0
                        if (!Baby2PlusApp.getLullabyList().isEmpty()) {
                            for (i in Baby2PlusApp.getLullabyList().indices) {
                                if (songName == Baby2PlusApp.getLullabyList()[i]) {
                                    flage = true
                                    position = i
                                    break
                                }
                            }
                        }
                        if (flage) {
                            // The next song wraps around: with a list of 3 and the current song at
                            // index 2, index 0 is played. A found song returns early, so
                            // CHECK_ONLINE is not sent.
                            if (position == (Baby2PlusApp.getLullabyList().size - 1)) {
                                sendCommand("SET_LULLABY_PLAY,play,${Baby2PlusApp.getLullabyList()[0]}")
                            } else {
                                sendCommand("SET_LULLABY_PLAY,play,${Baby2PlusApp.getLullabyList()[position + 1]}")
                            }
                            return
                        }
                    } else {
                        // FM skipping is left to the device through the "next" action.
                        sendCommand("SET_FM_PLAY,$songNameLullaby,$songIdOnline,next")
                    }
                    // Reached after an FM skip and also when a lullaby song is not in the list, in
                    // which case only CHECK_ONLINE is sent.
                    sendCommand("CHECK_ONLINE")
                } else {
                    ToastUtil.show(mActivity, getString(R.string.baby_sleeping))
                }
            }

            R.id.cl_content -> {
                val bundle = Bundle()
                bundle.putInt("permissionStatus", Baby2PlusApp.camera?.permissionStatus ?: 0)
                bundle.putBoolean("isFm", true)
                // Opens the player screen in FM mode with the same permission status passed to the
                // fragments.
                ActivityNavigator.startActivity(this, Baby2PlusApp.songPlayerPage(), bundle)
            }
        }
    }

    /**
     * Polling stops first, then pending redraws are dropped and the callback removed, so no reply
     * can update views while the screen is paused.
     */
    override fun onPause() {
        super.onPause()
        stopPolling()
        handler.removeCallbacksAndMessages(null)
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    /**
     * The callback is registered before polling starts, so the first poll reply is caught.
     */
    override fun onResume() {
        super.onResume()
        Baby2PlusApp.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
        startPolling()
        sendCommand("CHECK_ONLINE")
    }

    private fun startPolling() {
        // Each timer tick asks the device for play info, which in turn drives the handler redraw.
        timer.start(0, 1000) {
            sendCommand("GET_MP3_PLAYINFO")
        }
    }

    private fun stopPolling() {
        timer.stop()
    }

    /**
     * Every command goes to the device id and name currently held by Baby2PlusApp, with a final
     * argument of 0.
     */
    private fun sendCommand(cmd: String) {
        TencentIOT.getInstance().sendCmdSync(Baby2PlusApp.productId, Baby2PlusApp.deviceName, cmd, 0)
    }

    /**
     * Pages and titles are looked up by the same index, so the titles array must have at least as
     * many entries as there are fragments.
     */
    class TitlePagerAdapter(
        private val mFragments: List<Fragment>,
        private val mTitles: Array<String>,
        fm: FragmentManager
    ) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int = mFragments.size

        override fun getItem(position: Int): Fragment = mFragments[position]

        override fun getPageTitle(position: Int): CharSequence = mTitles[position]
    }
}
