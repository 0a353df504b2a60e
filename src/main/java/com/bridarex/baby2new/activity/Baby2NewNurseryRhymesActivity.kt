/*
 * Shows a two-page screen of music and FM fragments above a player bar that controls a remote
 * device through TencentIOT commands and mirrors what the device reports. While the activity is
 * resumed, it registers a command callback and polls for play info. Each valid reply is parsed
 * into Baby2NewApp's shared data, and a main-thread Handler message then redraws the bar and
 * passes the title and play info to the fragments. The click handlers read that same shared data
 * to build play, pause and next commands, so what they send depends on the last reply parsed.
 * onPause undoes everything onResume starts.
 */
package com.bridarex.baby2new.activity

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
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baby2.fragment.FmFragment
import com.bridarex.baby2.fragment.LullabyFragment
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.utils.TencentTimer

class Baby2NewNurseryRhymesActivity : BaseActivity2() {

    private var tabLayout: SlidingTabLayout? = null
    private var viewPager: ViewPager? = null
    private var progressBar: CricleProgressBarTextView? = null
    private var playStatusView: ImageView? = null
    private var nextView: ImageView? = null
    private var titleView: TextView? = null
    /**
     * Only the handler callback writes this, from the last parsed sleep state. While it is true,
     * the play and next buttons show a toast instead of sending anything.
     */
    private var sleeping = false

    private var fmFragment: FmFragment? = null
    private var musicFragment: LullabyFragment? = null

    /**
     * Every command goes to the device whose id and name Baby2NewApp currently holds. Replies come
     * back through commandCallback, not as a return value.
     */
    private fun sendCommand(cmd: String) {
        TencentIOT.instance.sendCmdSync(
            Baby2NewApp.productId,
            Baby2NewApp.deviceName,
            cmd,
            0
        )
    }

    // Asks the device for its playback info once a second
    private fun startPolling() {
        // Paired with stopPolling in onPause, so polling runs only between onResume and onPause.
        timer.start(0L, 1000L) {
            requestPlayInfo()
        }
    }

    private fun requestPlayInfo() {
        sendCommand("GET_MP3_PLAYINFO")
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2new_activity_nursery_rhymes
    }

    private val timer = TencentTimer()
    override fun initView() {
        super.initView()
        sendCommand("SET_SYNC_ALBUM")
        val view = findViewById<ImageView>(R.id.iv_back)
        tabLayout = findViewById(R.id.tabLayout)
        viewPager = findViewById(R.id.viewPager)
        progressBar = findViewById(R.id.progress_bar)
        playStatusView = findViewById(R.id.iv_play_status)
        nextView = findViewById(R.id.iv_next)
        titleView = findViewById(R.id.tv_music_title)
        val contentView = findViewById<ConstraintLayout>(R.id.cl_content)
        view.setOnClickListener { finish() }
        playStatusView?.setOnClickListener(this)
        nextView?.setOnClickListener(this)
        contentView.setOnClickListener(this)
        // The ring stays at zero until a GET_MP3_PLAYINFO reply with a non-zero maximum arrives.
        progressBar?.setProgressNum(0f, false)

        setupViewPager()
    }

    private fun setupViewPager() {
        val titles = arrayOf(
            getString(R.string.baby_FM),
            getString(R.string.baby_FM_music)
        )
        // Both fragments get the camera's permission status, or 0 when Baby2NewApp has no camera.
        fmFragment = FmFragment.create(Baby2NewApp.camera?.getPermissionStatus() ?: 0, Baby2NewApp)
        musicFragment =
            LullabyFragment.create(Baby2NewApp.deviceId, Baby2NewApp.camera?.getPermissionStatus() ?: 0, Baby2NewApp)

        // The adapter indexes this list and the titles array with the same position. Both must
        // keep the same length, or getItem or getPageTitle will go out of bounds.
        val fragments = arrayListOf<Fragment>(
            musicFragment!!,
            fmFragment!!,
        )

        viewPager!!.adapter = TabPagerAdapter(
            fragments,
            titles,
            supportFragmentManager
        )
        tabLayout!!.setViewPager(viewPager, titles)
    }

    class TabPagerAdapter(
        private val fragments: List<Fragment>,
        private val titles: Array<String>,
        fm: FragmentManager
    ) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int = fragments.size
        override fun getItem(position: Int): Fragment = fragments[position]
        override fun getPageTitle(position: Int): CharSequence = titles[position]
    }

    override fun onClick(v: View) {
        super.onClick(v)
        // Every branch does nothing until some device data has been parsed, including the content
        // tap, which does not itself read data.
        val data = Baby2NewApp.data ?: return
        when (v.id) {
            R.id.iv_play_status -> {
                if (ClickUtils.isFastClick(playStatusView!!)) return
                if (!sleeping) {
                    val state = data.MusicState
                    val musicTitle = data.mp3_name
                    val mode = data.album_id
                    val channel = data.play_id
                    // Example: with state "1", mode "Music" and title "A", this sends
                    // SET_LULLABY_PLAY,pause,A. With any other state and a mode other than Music,
                    // it sends SET_FM_PLAY,<mode>,<channel>,play.
                    val cmd = if ("1" == state) {
                        if ("Music" == mode) {
                            "SET_LULLABY_PLAY,pause,$musicTitle"
                        } else {
                            "SET_FM_PLAY,$mode,$channel,pause"
                        }
                    } else {
                        if ("Music" == mode) {
                            "SET_LULLABY_PLAY,play,$musicTitle"
                        } else {
                            "SET_FM_PLAY,$mode,$channel,play"
                        }
                    }
                    sendCommand(cmd)
                    // Each control command is followed by CHECK_ONLINE, the same command onResume
                    // sends.
                    sendCommand("CHECK_ONLINE")
                } else {
                    ToastUtil.show(mActivity, getString(R.string.baby_sleeping))
                }
            }

            R.id.iv_next -> {
                if (ClickUtils.isFastClick(nextView!!)) return
                if (!sleeping) {
                    val musicTitle = data.mp3_name
                    val playModel = data.album_id
                    val frequency = data.play_id
                    val isTip = data.SPEAKER

                    // A tip flag of "1" blocks next with a toast before any command is sent.
                    // Play/pause does not check it.
                    if (!TextUtils.isEmpty(isTip) && "1" == isTip) {
                        ToastUtil.show(
                            mActivity, mActivity.resources.getString(
                                com.bridarex.baselib.R.string.baby_voice_music_tips
                            )
                        )
                        return
                    }
                    if ("Music" == playModel) {
                        val list = Baby2NewApp.getLullabyList()
                        if (list.isNotEmpty()) {
                            // Plays the song after the current one, wrapping around to the first
                            for (j in list.indices) {
                                if (musicTitle == list[j]) {
                                    if (j == list.size - 1) {
                                        sendCommand(
                                            "SET_LULLABY_PLAY" +
                                                    "," + "play" + "," + list[0]
                                        )
                                    } else {
                                        sendCommand(
                                            "SET_LULLABY_PLAY" +
                                                    "," + "play" + "," + list[j + 1]
                                        )
                                    }
                                    // Returning here means a matched music skip never sends
                                    // CHECK_ONLINE. Only FM skips and unmatched titles reach it.
                                    return
                                }
                            }
                        }
                    } else {
                        sendCommand("SET_FM_PLAY,$playModel,$frequency,next")
                    }
                    sendCommand("CHECK_ONLINE")
                } else {
                    ToastUtil.show(mActivity, getString(R.string.baby_sleeping))
                }
            }

            R.id.cl_content -> {
                // isFm is always true here, whichever page is showing.
                val bundle = Bundle().apply {
                    putInt("permissionStatus", Baby2NewApp.camera?.getPermissionStatus() ?: 0)
                    putBoolean("isFm", true)
                }
                ActivityNavigator.startActivity(this, Baby2NewApp.songPlayerPage(), bundle)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The order matters: stopping the timer ends new requests, and clearing the queue drops
        // any redraw already posted before the callback is unregistered.
        stopPolling()
        handler.removeCallbacksAndMessages(null)
        TencentIOT.instance.unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        Baby2NewApp.setCurrentActivity(this@Baby2NewNurseryRhymesActivity)
        TencentIOT.instance.registerCallback(commandCallback)
        startPolling()
        sendCommand("CHECK_ONLINE")
    }

    private fun stopPolling() {
        timer.stop()
    }

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(topic: String, cmd: String) {
            // Only commands that pass JsonUtil.isJsonString touch the shared data. Parsing runs on the
            // callback's thread, and the view update is posted to the main looper as what 99.
            if (JsonUtil.isJsonString(cmd)) {
                Baby2NewApp.updateDeviceData(cmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(traceId: String?, data: ByteArray?, len: Int) = Unit
        override fun onInfoSEI(sei: String?) = Unit
        override fun avDataRecvHandle(traceId: String?, data: ByteArray?, size: Int) = Unit
    }

    /**
     * lazy defers reading callback until the first message is sent. That matters because callback
     * is declared below and is initialised after this property.
     */
    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper(), callback)
    }

    // Refreshes the player views from the data the device last reported
    private val callback = Handler.Callback { message ->
        if (message.what == 99) {
            // Any loading indicator is hidden on every refresh, even when no data is available
            // yet.
            hideLoading()
            val data = Baby2NewApp.data ?: return@Callback false

            val cmdType = data.REQUEST_CMD
            val sleepState = data.YSGN
            val musicTitle = data.mp3_name
            val maxProgress = data.mp3_full_sec
            val progress = data.mp3_current_sec
            val isPlaying = data.mp3_state
            val musicInfo = data.album_id

            // A sleep state of "1" sets the pause icon, which the isPlaying check below keeps;
            // otherwise the icon follows isPlaying.
            if ("1" == sleepState) {
                sleeping = true
                playStatusView!!.setImageResource(R.drawable.iv_baby_fm_bottom_pause)
            } else {
                sleeping = false
            }
            fmFragment?.setSleeping(sleeping)
            if (isPlaying == 1 && !sleeping) {
                playStatusView!!.setImageResource(R.drawable.iv_fm_bottom_playing)
            } else {
                playStatusView!!.setImageResource(R.drawable.iv_baby_fm_bottom_pause)
            }

            // Only GET_MP3_PLAYINFO replies with a non-zero maximum move the ring, so other
            // replies leave it as it was. For example, a maximum of 180 with progress 45 shows a
            // quarter ring.
            if ("GET_MP3_PLAYINFO" == cmdType) {
                if (maxProgress != 0) {
                    progressBar!!.setMaxNum(maxProgress)
                    progressBar!!.setProgressNum(progress.toFloat(), false)
                }
            }
            // The title view takes even an empty title, but the fragments receive only non-empty
            // values.
            titleView!!.text = musicTitle
            if (fmFragment != null && !TextUtils.isEmpty(musicTitle)) {
                fmFragment?.updateMusicName(musicTitle)
            }
            if (musicFragment != null && !TextUtils.isEmpty(musicInfo)) {
                musicFragment?.updatePlayState(musicInfo, isPlaying)
            }
        }
        // Every message counts as handled. false is returned only when what is 99 and no data has
        // been parsed.
        return@Callback true
    }
}
