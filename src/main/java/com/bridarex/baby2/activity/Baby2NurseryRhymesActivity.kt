/*
 * Drives a playback screen for a device's lullaby and FM audio. While resumed, it registers a
 * command callback and polls the device with GET_MP3_PLAYINFO. Each valid reply is stored through
 * Baby2App and signalled to a main-looper Handler as message 99, which reads the stored play info
 * back and refreshes the play icon, the circular progress, the title and the two tab fragments.
 * Clicks read the same stored info to build SET_LULLABY_PLAY or SET_FM_PLAY command strings, or to
 * open Baby2SongPlayerActivity. onPause tears down polling, pending messages and the callback.
 */
package com.bridarex.baby2.activity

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
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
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

/**
 * 儿歌 / FM 播放页：轮询设备播放信息，并控制播放、下一首
 */
class Baby2NurseryRhymesActivity : BaseActivity2() {
    // ---------------- View refs ----------------
    private var tabLayout: SlidingTabLayout? = null
    private var viewPager: ViewPager? = null
    private var progressBar: CricleProgressBarTextView? = null
    private var playStatusView: ImageView? = null
    private var nextView: ImageView? = null
    private var titleView: TextView? = null
    /**
     * Set from onOffStatus on every refresh; while true, play and next clicks show a sleeping
     * toast instead of sending commands.
     */
    private var sleeping: Boolean = false
    /**
     * Both fragments are created in initTabs and kept here, so each refresh can push sleeping
     * state, track name and play state into the pages.
     */
    private var fmFragment: FmFragment? = null
    private var lullabyFragment: LullabyFragment? = null

    override fun getLayoutId(): Int {
        return R.layout.baby2_activity_nursery_rhymes
    }

    override fun initViews() {
        super.initViews()
        // Sent once per view setup, unlike the polling and CHECK_ONLINE commands that start again
        // on every resume.
        sendCommand("SET_SYNC_ALBUM")
        val back = findViewById<ImageView>(R.id.iv_back)
        tabLayout = findViewById(R.id.tabLayout)
        viewPager = findViewById(R.id.viewPager)
        progressBar = findViewById(R.id.progress_bar)
        playStatusView = findViewById(R.id.iv_play_status)
        nextView = findViewById(R.id.iv_next)
        titleView = findViewById(R.id.tv_music_title)
        val cl_content = findViewById<ConstraintLayout>(R.id.cl_content)
        back.setOnClickListener { v -> this.close(v) }
        playStatusView?.setOnClickListener(this)
        nextView?.setOnClickListener(this)
        cl_content.setOnClickListener(this)
        // The ring starts empty until a GET_MP3_PLAYINFO reply supplies a non-zero total time.
        progressBar?.setProgressNum(0f)
        initTabs()
    }

    // 向设备发送命令
    private fun sendCommand(cmd: String) {
        // The device id and name are read from Baby2App on every call, so each command goes to
        // whichever device Baby2App holds at that moment.
        TencentIOT.getInstance().sendCmdSync(
            Baby2App.productId,
            Baby2App.deviceName,
            cmd,
            0
        )
    }

    // -------------- 收听命令回调 -----------------
    private val commandCallback: TencentIOT.OnCommandCallback =
        object : TencentIOT.OnCommandCallback {
            override fun commandRequest(id: String, requestCmd: String) {
                // Replies that fail CmdUtil validation are dropped without touching the stored
                // info or the UI.
                if (JsonUtil.isJsonString(requestCmd)) {
                    Baby2App.updateDeviceData(
                        requestCmd
                    )
                    // Only a signal is posted; the handler re-reads Baby2App, so each refresh
                    // shows whatever info was stored last.
                    handler.sendEmptyMessage(99)
                }
            }

            // Raw device messages, SEI data and AV frames are ignored on this screen.
            override fun onDeviceMsgArrived(pDeviceId: String?, pOriginMsg: ByteArray?, pMsgLen: Int) {
            }

            override fun onInfoSEI(SEI: String?) {
            }

            override fun avDataRecvHandle(
                pDeviceId: String?, avFrameInfo: ByteArray?, nFrameLen: Int
            ) {
            }
        }

    private val timer = TencentTimer()
    private fun startPolling() {
        // TencentTimer gets arguments 0 and 1000, and each tick sends a fresh play-info request
        // whose reply drives a refresh.
        timer.start(
            0,
            1000
        ) { sendCommand("GET_MP3_PLAYINFO") }
    }

    private fun stopPolling() {
        timer.stop()
    }

    // 收到播放信息后在主线程刷新界面
    private val messageCallback: Handler.Callback =
        Handler.Callback { msg ->
            when (msg.what) {
                99 -> {
                    // The loading indicator is cleared for any message 99, even when the stored
                    // info then turns out to be null.
                    hideLoading()
                    // 更新播放状态
                    val musicInfo = Baby2App.data ?: return@Callback false
                    // The fields of the stored play info, named as the camera sends them;
                    // the local names record how this code uses each one.
                    val command = musicInfo.REQUEST_CMD
                    val onOffStatus = musicInfo.YSGN
                    val musicName = musicInfo.mp3_name
                    val totalTime = musicInfo.mp3_full_sec
                    val progress = musicInfo.mp3_current_sec
                    val playStatus = musicInfo.mp3_state
                    val mark = musicInfo.album_id

                    // 更新 sleeping status
                    if ("1" == onOffStatus) {
                        sleeping = true
                        playStatusView!!.setImageResource(R.drawable.iv_baby_fm_bottom_pause)
                    } else {
                        sleeping = false
                    }
                    fmFragment?.setSleeping(sleeping)

                    // While sleeping, the pause icon set above stays; otherwise a playStatus of 1
                    // shows the playing icon and any other value shows the pause icon.
                    if (playStatus == 1 && !sleeping) {
                        playStatusView!!.setImageResource(R.drawable.iv_fm_bottom_playing)
                    } else {
                        playStatusView!!.setImageResource(R.drawable.iv_baby_fm_bottom_pause)
                    }
                    // Progress is taken only from GET_MP3_PLAYINFO replies, and a zero total is
                    // skipped so the ring never gets a zero maximum; for example, totalTime 240
                    // with progress 60 sets max 240 and fills a quarter.
                    if ("GET_MP3_PLAYINFO" == command) {
                        if (totalTime != 0) {
                            progressBar!!.setMaxNum(totalTime.toFloat())
                            progressBar!!.setProgressNum(progress.toFloat())
                        }
                    }
                    // 更新播放信息
                    titleView!!.text = musicName
                    // Empty names or marks are not forwarded, so the fragments keep their last
                    // values, while the title view takes the name even when it is empty.
                    fmFragment?.takeIf { !TextUtils.isEmpty(musicName) }?.updateMusicName(musicName)
                    lullabyFragment?.takeIf { !TextUtils.isEmpty(mark) }?.updatePlayState(mark, playStatus)
                }
            }
            // Every message, including ones other than 99, is reported as handled.
            true
        }

    /**
     * Declared after messageCallback because property initializers run in order and the Handler
     * captures the callback when it is constructed; the main looper makes the refresh run on the
     * main thread whichever thread posted 99.
     */
    private val handler = Handler(
        Looper.getMainLooper(),
        messageCallback
    )

    override fun onPause() {
        super.onPause()
        stopPolling()
        // Dropping queued messages stops a reply that arrived just before pausing from refreshing
        // a hidden screen.
        handler.removeCallbacksAndMessages(null)
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(
            this
        )
        // The callback is registered before polling starts, so the reply to the immediate first
        // poll has a listener.
        TencentIOT.getInstance().registerCallback(commandCallback)
        startPolling()
        sendCommand("CHECK_ONLINE")
    }

    private fun close(view: View) {
        finish()
    }

    override fun onClick(v: View) {
        super.onClick(v)
        val id = v.id
        // Clicks act only once play info has been stored; with none, every click, including
        // cl_content, does nothing.
        val musicInfo = Baby2App.data
        musicInfo?.let {
            // Commands are comma-joined from these fields. For example, mark "Music" with
            // musicName "X" gives SET_LULLABY_PLAY,play,X, while other marks give
            // SET_FM_PLAY,<mark>,<sn>,play.
            val playState = it.MusicState
            val musicName = it.mp3_name
            val mark = it.album_id
            val sn = it.play_id
            val ableOffFm = it.FM_MODE

            when (id) {
                R.id.iv_play_status -> {

                    // ClickUtil swallows rapid repeat taps on this view.
                    if (ClickUtils.isFastClick(playStatusView!!)) {
                        return
                    }
                    // 判断设备是否休眠中
                    if (sleeping) {
                        ToastUtil.showCenter(
                            this,
                            getString(R.string.baby_sleeping)
                        )
                        return
                    }

                    // A playState of "1" sends a pause request; any other value, including null,
                    // requests play.
                    if ("1" == playState) {
                        if (mark == "Music") {
                            sendCommand("SET_LULLABY_PLAY" + "," + "pause," + musicName)
                        } else {
                            sendCommand("SET_FM_PLAY" + "," + mark + "," + sn + ",pause")
                        }
                    } else {
                        if (mark == "Music") {
                            sendCommand("SET_LULLABY_PLAY" + "," + "play," + musicName)
                        } else {
                            sendCommand("SET_FM_PLAY" + "," + mark + "," + sn + ",play")
                        }
                    }
                    // CHECK_ONLINE is sent after every play or pause command.
                    sendCommand("CHECK_ONLINE")
                }

                R.id.iv_next -> {
                    if (ClickUtils.isFastClick(nextView!!)) return
                    // 判断设备是否休眠中
                    if (sleeping) {
                        ToastUtil.showCenter(
                            this,
                            getString(R.string.baby_sleeping)
                        )
                        return
                    }

                    // When ableOffFm is "1", skipping is refused with a tip and nothing is sent.
                    if (!TextUtils.isEmpty(ableOffFm) && "1" == ableOffFm) {
                        ToastUtil.showCenter(
                            this,
                            resources.getString(com.bridarex.baselib.R.string.baby_voice_music_tips)
                        )
                        return
                    }
                    // The next lullaby wraps around the list. With [A, B, C], musicName C has i =
                    // 2 = size - 1, so A is requested; musicName A requests B.
                    if (mark == "Music") {
                        if (Baby2App.getLullabyList()
                            .isNotEmpty()
                        ) {
                            for (i in Baby2App.getLullabyList()
                                .indices) {
                                val configBabyBean = Baby2App
                                if (musicName == configBabyBean.getLullabyList()[i]) {
                                    if (i == configBabyBean.getLullabyList().size - 1) {
                                        sendCommand("SET_LULLABY_PLAY" + "," + "play," + configBabyBean.getLullabyList()[0])
                                    } else {
                                        sendCommand("SET_LULLABY_PLAY" + "," + "play," + configBabyBean.getLullabyList()[i + 1])
                                    }
                                    // Returning here means no CHECK_ONLINE follows a lullaby skip;
                                    // if musicName is not in the list, no skip is sent and only
                                    // CHECK_ONLINE goes out.
                                    return
                                }
                            }
                        }
                    } else {
                        // FM skipping is left to the device through the "next" argument, with mark
                        // and sn as the stored info gave them.
                        sendCommand("SET_FM_PLAY" + "," + mark + "," + sn + ",next")
                    }
                    sendCommand("CHECK_ONLINE")
                }

                R.id.cl_content -> {
                    val bundle = Bundle()
                    val cameraInfo = Baby2App.camera
                    // A missing camera passes permissionStatus 0; isFm is always true from this
                    // screen.
                    bundle.putInt("permissionStatus", cameraInfo?.permissionStatus ?: 0)
                    bundle.putBoolean("isFm", true)
                    ActivityNavigator.start(
                        this,
                        Baby2SongPlayerActivity::class.java,
                        bundle
                    )
                }
            }
        }
    }

    private fun initTabs() {
        val fragments: MutableList<Fragment> = ArrayList()
        val titles = arrayOf(
            resources.getString(R.string.baby_FM),
            resources.getString(R.string.baby_FM_music)
        )

        // 创建 FmFragment 和 LullabyFragment
        val cameraInfo = Baby2App.camera
        val permissionStatus = cameraInfo?.permissionStatus ?: 0
        // Both fragments receive the camera permissionStatus, which defaults to 0 when no camera
        // is stored.
        fmFragment = FmFragment.create(permissionStatus)
        lullabyFragment = LullabyFragment.create(
            Baby2App.deviceId,
            Baby2App.camera?.permissionStatus ?: 0
        )
        // The lullaby page is added first, so it is page 0 and the FM page is page 1.
        fragments.add(lullabyFragment!!)
        fragments.add(fmFragment!!)

        // 创建适配器并设置给 ViewPager
        val adapter = TabPagerAdapter(fragments, titles, supportFragmentManager)
        viewPager!!.adapter = adapter

        // 设置 TabLayout 与 ViewPager 关联
        tabLayout!!.setViewPager(viewPager, titles)
    }

    /**
     * Serves a fixed fragment list and title array by index; titles needs at least as many entries
     * as fragments, or getPageTitle indexes past its end.
     */
    class TabPagerAdapter(
        private val fragments: List<Fragment>,
        private val titles: Array<String>,
        fm: FragmentManager
    ) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }
    }

}
