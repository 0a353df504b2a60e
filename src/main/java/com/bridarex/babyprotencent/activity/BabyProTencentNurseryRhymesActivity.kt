/*
 * Shows a two-tab screen for a device's FM and nursery-rhyme playback, with a bottom bar for
 * play/pause, next track, title and progress. While resumed, it polls the device every tick with
 * GET_MP3_PLAYINFO through TencentIOT. Command replies that pass the JSON check are stored in
 * BabyProTencentApp, then message 99 is sent to the main-looper handler. The handler reads that
 * shared device data to refresh the bar, the sleep lock and both fragments' selections. Clicks
 * read the same shared data to build play, pause or next commands, and onResume/onPause register
 * and unregister the callback and start and stop the polling.
 */
package com.bridarex.babyprotencent.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.flyco.tablayout.SlidingTabLayout
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.babyprotencent.fragment.BabyProTencentMusicFragment
import com.bridarex.babyprotencent.fragment.FmFragment
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.utils.TencentTimer

class BabyProTencentNurseryRhymesActivity : BaseActivity2() {

    private var slidingTabLayout: SlidingTabLayout? = null
    private var viewPager: ViewPager? = null

    private var progressBar: CricleProgressBarTextView? = null
    private var playStatusIcon: ImageView? = null
    private var nextIcon: ImageView? = null
    private var musicTitleView: TextView? = null

    /**
     * Set by the handler from YSGN; while true, the play and next buttons only show the sleeping
     * toast and send nothing.
     */
    private var isSleeping = false//是否进入了睡眠模式
    /**
     * Holds a BabyProTencentMusicFragment shown on the second tab; it gets the lock state and the
     * current song name.
     */
    private var fmFragment: BabyProTencentMusicFragment? = null
    /**
     * Holds an FmFragment shown on the first tab; it gets album_id and mp3_state.
     */
    private var musicFragment: FmFragment? = null

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onDeviceMsgArrived(productID: String?, data: ByteArray?, len: Int) {

        }


        // Replies that fail the JSON check are dropped with no UI update; accepted ones replace
        // the shared data, and the view refresh is routed through the main-looper handler as
        // message 99.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                BabyProTencentApp.updateDeviceData(requestCmd)
                handler.run { this.sendEmptyMessage(99) }
            }
        }


        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {

        }

        override fun onInfoSEI(productID: String?) {

        }
    }

    /**
     * Started in onResume and stopped in onPause, so the device is only polled while this screen
     * is in the foreground.
     */
    private val pollTimer = TencentTimer()

    // 设备轮询
    private fun startPolling() {
        pollTimer.start(0L, 1000L) {
            requestPlayInfo(this@BabyProTencentNurseryRhymesActivity)
        }
    }

    private fun stopPolling() {
        pollTimer.stop()
    }

    private fun requestPlayInfo(activity: BabyProTencentNurseryRhymesActivity) {
        activity.sendCommand("GET_MP3_PLAYINFO")
    }

    /**
     * For message 99 it returns true once the shared data is applied, or false when
     * BabyProTencentApp.data is still null; other message codes are accepted and ignored.
     */
    private val handler = Handler(Looper.getMainLooper()) {
        when (it.what) {
            99 -> {

                dismissLoading()
                BabyProTencentApp.data?.let { iotData ->
                    val status = iotData.REQUEST_CMD
                    val playType = iotData.YSGN
                    val fmSong = iotData.mp3_name
                    val powerMode = iotData.mp3_state
                    val curSeconds = iotData.mp3_current_sec
                    val allSeconds = iotData.mp3_full_sec
                    val licenceVideo = iotData.album_id
                    // A YSGN value of "1" marks sleep mode, which also locks the
                    // BabyProTencentMusicFragment below.
                    if ("1" == playType) {
                        isSleeping = true
                        playStatusIcon!!.setImageResource(R.drawable.iv_baby_fm_bottom_pause)
                    } else {
                        isSleeping = false
                    }
                    if (fmFragment != null) {
                        fmFragment!!.setLocked(isSleeping)
                    }
                    // The playing icon needs both mp3_state 1 and no sleep; any other state, such
                    // as 0, or sleep mode shows the pause icon.
                    if (powerMode == 1 && !isSleeping) {
                        playStatusIcon!!.setImageResource(R.drawable.iv_fm_bottom_playing)
                    } else {
                        playStatusIcon!!.setImageResource(R.drawable.iv_baby_fm_bottom_pause)
                    }
                    // Only GET_MP3_PLAYINFO replies with a nonzero length move the bar, so
                    // setMaxNum never receives zero; for example, 30 of 180 seconds sets max 180
                    // and progress 30.
                    if ("GET_MP3_PLAYINFO" == status && 0 != allSeconds) {
                        progressBar!!.setMaxNum(allSeconds.toFloat())
                        progressBar!!.setProgressNum(curSeconds.toFloat(), false)
                    }
                    musicTitleView!!.text = fmSong
                    // Selections are forwarded only when the song name or album id is non-empty,
                    // so a reply without them keeps the fragments' last selection.
                    if (fmFragment != null && !TextUtils.isEmpty(fmSong)) {
                        fmFragment!!.selectAlbum(fmSong)
                    }
                    if (musicFragment != null && !TextUtils.isEmpty(licenceVideo) ) {
                        musicFragment!!.selectFm(licenceVideo, powerMode)
                    }
                    true
                } ?: false
            }

            else -> true
        }
    }

    /**
     * Titles and fragments are paired by index: baby_FM with the FmFragment and baby_FM_music with
     * the BabyProTencentMusicFragment. Both fragments get the camera's permissionStatus, or 0 when
     * there is no camera.
     */
    private fun setupViewPager() {
        val titleStr = arrayOf(
            resources.getString(R.string.baby_FM),
            resources.getString(R.string.baby_FM_music)
        )
        val tencent = BabyProTencentApp.Companion
        val camera = tencent.camera


        fmFragment = BabyProTencentMusicFragment.newInstance(camera?.permissionStatus ?: 0)
        musicFragment = FmFragment.newInstance(tencent.productId, camera?.permissionStatus ?: 0)
        val fragments: MutableList<Fragment> = ArrayList()
        fragments.add(musicFragment!!)
        fragments.add(fmFragment!!)

        val adapter = TabPagerAdapter(fragments, titleStr, supportFragmentManager)

        viewPager!!.adapter = adapter
        slidingTabLayout!!.setViewPager(viewPager, titleStr)
    }

    /**
     * Every device command goes through here, addressed by the product id and device name kept in
     * BabyProTencentApp.
     */
    private fun sendCommand(cmd: String) {
        val instance = TencentIOT.getInstance()
        val tencent = BabyProTencentApp.Companion
        instance.sendCmdSync(tencent.productId, tencent.deviceName, cmd, 0)
    }

    override fun getLayoutId(): Int {
        return R.layout.babyprotencent_activity_nursery_rhymes
    }

    override fun hasTitleBar(): Boolean {
        return false
    }

    /**
     * setupViewPager must run after the tab layout and pager are looked up, because it
     * dereferences both with !!.
     */
    override fun initViews() {
        super.initViews()
        sendCommand("SET_SYNC_ALBUM")
        val iv_back = findViewById<View>(R.id.iv_back)
        slidingTabLayout = findViewById(R.id.tabLayout)
        viewPager = findViewById(R.id.viewPager)
        // 初始化MusicTab相关控件
        progressBar = findViewById(R.id.progress_bar)
        playStatusIcon = findViewById(R.id.iv_play_status)
        nextIcon = findViewById(R.id.iv_next)
        musicTitleView = findViewById(R.id.tv_music_title)
        val cl_content = findViewById<View>(R.id.cl_content)
        iv_back.setOnClickListener{
            closeActivity(this@BabyProTencentNurseryRhymesActivity,it)
        }
        if (playStatusIcon != null) {
            playStatusIcon!!.setOnClickListener(this)
        }
        if (nextIcon != null) {
            nextIcon!!.setOnClickListener(this)
        }
        cl_content.setOnClickListener(this)
        if (progressBar != null) {
            progressBar!!.setProgressNum(0f, false)
        }
        setupViewPager()
    }

    private fun closeActivity(activity: BabyProTencentNurseryRhymesActivity, view: View) {
        activity.finish()
    }

    /**
     * Returns at once when no device data has arrived yet, so before the first reply no click does
     * anything, including opening the detail page.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        val viewId = v.id
        val instance = BabyProTencentApp.Companion
        val iotData = instance.data ?: return

        val uuid = iotData.MusicState
        val fmSong = iotData.mp3_name
        val licenceVideo = iotData.album_id
        val songName = iotData.play_id

        val playMode = iotData.SPEAKER
        if (viewId == R.id.iv_play_status) {

            // Repeated taps caught by the fast-click check are ignored.
            if (ClickUtils.isFastClick(playStatusIcon!!)) {
                return
            }
            // MusicState "1" counts as playing, so the command pauses; otherwise it plays. An
            // album_id of "Music" selects lullaby commands keyed by song name, while any other
            // value selects FM commands with the album id and play_id. For example, album "Music",
            // song "A", state "1" gives "SET_LULLABY_PLAY,pause,A".
            if (!isSleeping) {


                // 播放状态
                val sendCommand = if ("1" == uuid) {
                    // 暂停
                    if ("Music" == licenceVideo) "SET_LULLABY_PLAY,pause,$fmSong" else "SET_FM_PLAY,$licenceVideo,$songName,pause"
                } else {
                    // 播放
                    if ("Music" == licenceVideo) "SET_LULLABY_PLAY,play,$fmSong" else "SET_FM_PLAY,$licenceVideo,$songName,play"
                }

                sendCommand(sendCommand)
                // A CHECK_ONLINE is sent after each play or pause command.
                sendCommand("CHECK_ONLINE")
            } else {
                ToastUtil.showBottom2(mActivity, getString(R.string.baby_sleeping))
            }
        } else if (viewId == R.id.iv_next) {

            if (ClickUtils.isFastClick(nextIcon!!)) {
                return
            }
            if (!isSleeping) {


                // When SPEAKER is "1", next is refused with a tip toast and no command is sent.
                if (!TextUtils.isEmpty(playMode) && "1" == playMode) {
                    val activity = mActivity
                    ToastUtil.showBottom2(
                        activity,
                        activity.resources.getString(com.bridarex.baselib.R.string.baby_voice_music_tips)
                    )
                    return
                }
                // 下一首
                if ("Music" == licenceVideo ) {
                    //播放列表非空
                    val songList = instance.getLullabyList()

                    // The lullaby list wraps around: with the list [A, B, C], current A sends B
                    // and current C sends A. Both branches return, so no CHECK_ONLINE follows; if
                    // the current song is not in the list, no play command is sent and only
                    // CHECK_ONLINE goes out.
                    if (songList.isNotEmpty()) {
                        //循环播放列表
                        for (i in instance.getLullabyList().indices) {
                            if (fmSong == instance.getLullabyList()[i]) {
                                //列表循环-列表最后一首歌时
                                if (i == instance.getLullabyList().size - 1) {
                                    sendCommand("SET_LULLABY_PLAY,play," + instance.getLullabyList()[0])
                                    return
                                }

                                //列表循环-不是列表最后一首歌时
                                sendCommand("SET_LULLABY_PLAY,play," + instance.getLullabyList()[i + 1])
                                return
                            }
                        }
                    }

                } else {
                    val category = licenceVideo
                    // FM tracks are not stepped here; the device is asked for the next item in the
                    // current album.
                    sendCommand("SET_FM_PLAY,$category,$songName,next")
                }

                //刷新播放状态
                sendCommand("CHECK_ONLINE")
            } else {
                ToastUtil.showBottom2(mActivity, getString(R.string.baby_sleeping))
            }
        } else if (viewId == R.id.cl_content) {

            //播放详情页
            val bundle = Bundle()
            val camera = instance.camera
            bundle.putInt("permissionStatus", camera?.permissionStatus ?: 0)
            bundle.putBoolean("isFm", true)
            ActivityNavigator.startActivity(
                this,
                BabyProTencentSongPlayerActivity::class.java,
                bundle
            )
        }
    }

    override fun onPause() {
        super.onPause()
        stopPolling()
        // Dropping queued messages stops a pending refresh from touching the views after pause.
        handler.removeCallbacksAndMessages(null)
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        // Registers this screen with the app, then resumes callbacks and polling and asks for a
        // CHECK_ONLINE.
        BabyProTencentApp.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
        startPolling()
        sendCommand("CHECK_ONLINE")
    }

    /**
     * Serves a fixed fragment list; titles must have the same length and order as fragments,
     * because both are indexed by the same position.
     */
    class TabPagerAdapter(
        private val fragments: List<Fragment>,
        private val titles: Array<String>,
        fm: FragmentManager
    ) :
        FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }
    }

}
