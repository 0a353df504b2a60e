/*
 * Shows one FM album's voice list for a Baby3 device and lets the user play, pause or skip tracks
 * by sending text commands through TencentIOT. initData loads the list over HTTP and fills the
 * adapter and fmIdList. Device state arrives as commands on commandCallback, is parsed into
 * Baby3App's shared data, and then drives the UI on the main thread through handler message 99.
 * While the screen is resumed, a timer asks the device for play info every second; onPause undoes
 * everything onResume set up.
 */
package com.bridarex.baby3.activity

import app.message.FmListAdapter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.ServerConfig
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.babyprotencent.bean.FMListBean
import com.bridarex.baby2.fragment.FmFragment
import com.bridarex.baby2.fragment.LullabyFragment
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.HttpCallback
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.utils.TencentTimer
import okhttp3.Call
import com.bridarex.baselib.util.DeviceRequestParams
import java.io.IOException

class Baby3SongListActivity : BaseActivity2() {

    private var recyclerView: RecyclerView? = null
    private var adapter: FmListAdapter? = null
    private var titleLayout: TitleLayout? = null
    private var progressBar: CricleProgressBarTextView? = null
    private var musicTitleView: TextView? = null
    /**
     * Set in the handler when the device reports state "1"; while true, every play, next and row
     * tap shows a toast instead of sending a command.
     */
    private var sleeping = false
    private var playStatusView: ImageView? = null
    private var nextView: ImageView? = null
    private var contentLayout: ConstraintLayout? = null
    private var lullabyFragment: FmFragment? = null
    private var fmFragment: LullabyFragment? = null
    /**
     * Read from the camera in initData and only passed on to the fragments and the player screen.
     */
    private var permissionStatus = 0
    /**
     * Replaced by the server's data on each successful request; it stays null if the response has
     * no data.
     */
    private var fmList: List<FMListBean.FMListDetailBean>? = ArrayList()
    /**
     * Voice ids appended in the same order as fmList, so an index here is also the adapter row
     * used by updatePlayingItem.
     */
    private val fmIdList = ArrayList<String?>()
    /**
     * This screen's album id from the intent, compared with the device's CUR_ALBUM before any row
     * is marked as playing.
     */
    private var fmId: String? = ""

    // Always reports the device as online
    private fun isOnline(): Boolean {
        return true
    }

    private fun requestFmList(
        deviceId: String,
        fmId: String?,
    ) {

        val accesstokenStr = "100"
        val pageNumStr = "0"

        val url = ServerConfig.getServerPath("app/baby/fm/v20201030/getFmVoiceInfos", 260)
        // fmId is non-null here because initData only calls this after checking it is non-empty.
        OkHttp3Utils.getInstance().post(
            url, UrlParamUtil.toDataMap(DeviceRequestParams.signFmPage(deviceId, accesstokenStr, pageNumStr, fmId!!)),
            object : HttpCallback<FMListBean?>() {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.failed_to_get_data))
                    }
                }


                override fun onSuccess(fmListBean: FMListBean?) {
                    if (fmListBean == null) {
                        ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.failed_to_get_data))
                        return
                    }
                    // A result code of 500713 sends the user to login, 1 is success, and any other
                    // code is shown as an error toast.
                    if (500713 == fmListBean.is_success) {
                        Router.jumpToLogin(mActivity, true, true)
                    } else if (1 == fmListBean.is_success) {
                        fmList = fmListBean.data
                        // Copied into a mutable list so the adapter gets its own list rather than
                        // the bean's.
                        fmList = fmList?.toMutableList()

                        fmList?.let {
                            for (fmListBean1 in fmList!!) {
                                fmIdList.add(fmListBean1?.voiceId)
                            }
                        }
                        initRecyclerView()

                    } else {
                        ToastUtil.showErrorCode(mActivity, fmListBean.is_success)
                    }
                }
            },
        )
    }

    /**
     * Builds a fresh adapter on every call, so each successful request replaces the rows instead
     * of adding to them.
     */
    private fun initRecyclerView() {
        adapter = FmListAdapter(fmList)
        recyclerView!!.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        recyclerView!!.adapter = adapter

        // Row taps open the player screen, while taps on the row's play control send a play or
        // pause command directly.
        adapter!!.setOnItemChildClickListener { adapter, view, position ->


            val fmList1 = (adapter as FmListAdapter).data

            val id = view.id
            if (id == R.id.parentLayout) {
                if (sleeping) {
                    ToastUtil.show(mActivity, getString(R.string.baby_sleeping))
                    return@setOnItemChildClickListener
                }
                // A SPEAKER value of "1" blocks playback and shows a tip, the same check that
                // togglePlay and the next button make.
                if (Baby3App.data != null) {
                    val tencentIOTData = Baby3App.data!!
                    if ("1" == tencentIOTData.SPEAKER) {
                        ToastUtil.show(
                            mActivity, mActivity.resources.getString(
                                com.bridarex.baselib.R.string
                                    .baby_voice_music_tips
                            )
                        )
                        return@setOnItemChildClickListener
                    }
                }

                // With fmId "a" and voiceId "b", the order is "SET_FM_PLAY,a,b,play"; the player
                // screen receives it together with the list position.
                val orderFm = "SET_FM_PLAY," + fmList1[position]!!.fmId + "," + fmList1[position]!!.voiceId + ",play"

                val bundle = Bundle()
                bundle.putInt("position", position)
                bundle.putString("setOrder", orderFm)
                bundle.putStringArrayList("fmIdList", fmIdList)
                bundle.putString("musicName", fmList1[position]!!.voiceName)
                bundle.putString("VoiceImgPath", fmList1[position]!!.voiceImgPath)
                bundle.putBoolean("isFm", true)
                bundle.putInt("permissionStatus", permissionStatus)
                ActivityNavigator.startActivity(
                    this@Baby3SongListActivity,
                    Baby3App.songPlayerPage(),
                    bundle
                )
            } else if (id == R.id.item_play_status_pro) {
                togglePlay(fmList1[position]!!.fmId, fmList1[position]!!.voiceName, fmList1[position]!!.voiceId)
            }
        }

        // Marks the row the device is already playing as soon as the list appears, using the last
        // parsed device state.
        if (Baby3App.data != null) {
            updatePlayingItem(Baby3App.data!!.play_id, Baby3App.data!!.mp3_state)
        }
    }

    /**
     * Chooses a command from the device's musicState and the album. "Music" means the lullaby list
     * and sends SET_LULLABY_PLAY with the track name; any other album sends SET_FM_PLAY with album
     * and play id.
     */
    private fun togglePlay(album: String?, musicName: String?, playId: String?) {
        if (Baby3App.data == null) {
            return
        }
        val speaker = Baby3App.data!!.SPEAKER
        val musicState = Baby3App.data!!.MusicState
        val submitMusicOrder: String

        if (!sleeping) {
            if (!TextUtils.isEmpty(speaker) && "1" == speaker) {
                ToastUtil.show(
                    this, resources.getString(
                        com.bridarex.baselib.R.string
                            .baby_voice_music_tips
                    )
                )
                return
            }
            if (isOnline()) {
                // With music playing ("1"), an FM track that is not CUR_PLAYID is started, and the
                // current one is paused. With music stopped, the track is always played.
                submitMusicOrder = if ("1" == musicState) {
                    if ("Music" == album) {
                        "SET_LULLABY_PLAY,pause," + musicName
                    } else {
                        if (playId != Baby3App.data!!.CUR_PLAYID) {
                            "SET_FM_PLAY," + album + "," + playId + ",play"
                        } else {
                            "SET_FM_PLAY," + album + "," + playId + ",pause"
                        }
                    }
                } else {
                    if ("Music" == album) {
                        "SET_LULLABY_PLAY,play," + musicName
                    } else {
                        "SET_FM_PLAY," + album + "," + playId + ",play"
                    }
                }

                sendCmd(submitMusicOrder)
                // Each control command is followed by CHECK_ONLINE.
                sendCmd("CHECK_ONLINE")
            } else {
                ToastUtil.show(this, resources.getString(R.string.baby_offline))
            }
        } else {
            ToastUtil.show(this, getString(R.string.baby_sleeping))
        }
    }

    private fun sendCmd(cmd: String) {
        TencentIOT.instance.sendCmdSync(Baby3App.productId, Baby3App.deviceName, cmd, 0)
    }

    override fun getLayoutId(): Int {
        return R.layout.baby3_activity_song_list
    }

    /**
     * Dereferences the views with !!, so initViews must already have bound them. It also fails if
     * there is no camera or the intent has no extras.
     */
    override fun initData() {
        super.initData()
        val camera = Baby3App.camera!!
        val bundle =
            intent.extras!!
        val deviceId = camera.deviceId
        permissionStatus = camera.permissionStatus
        fmId = bundle.getString("fmId")
        val name = bundle.getString("name")
        if (!TextUtils.isEmpty(name)) {
            titleLayout!!.setMiddleText(name)
        }
        if (Baby3App.data != null) {
            musicTitleView!!.text = Baby3App.data!!.CUR_MUSIC
        }
        // The list is only requested when both a device id and an album id exist; otherwise the
        // list stays empty.
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(fmId)) {
            requestFmList(deviceId, fmId)
        }
        // Resets the progress ring to zero until the first GET_MP3_PLAYINFO reply sets its
        // maximum.
        progressBar!!.setProgressNum(0f, false)
        playStatusView!!.setOnClickListener(this)
        nextView!!.setOnClickListener(this)
        contentLayout!!.setOnClickListener(this)

        lullabyFragment = FmFragment.create(permissionStatus, Baby3App)
        fmFragment = LullabyFragment.create(camera.deviceId, permissionStatus, Baby3App)

    }

    override fun initViews() {
        super.initViews()
        recyclerView = findViewById<View?>(R.id.recyclerView) as RecyclerView?
        titleLayout = findViewById<View?>(R.id.tl_title) as TitleLayout?
        progressBar = findViewById<View?>(R.id.progress_bar) as CricleProgressBarTextView?
        musicTitleView = findViewById(R.id.tv_music_title)
        playStatusView = findViewById<ImageView?>(R.id.iv_play_status)
        contentLayout = findViewById<ConstraintLayout?>(R.id.cl_content)
        nextView = findViewById(R.id.iv_next)
        titleLayout?.setOnLeftViewClickListener(TitleLayout.OnLeftViewClickListener { this@Baby3SongListActivity.finish() })
    }

    override fun onClick(view: View) {
        super.onClick(view)
        val id = view.id
        // The bottom controls act on the device's current track, not on the list, so nothing
        // happens until device data has been parsed at least once.
        if (Baby3App.data == null) return
        val musicTitle = Baby3App.data!!.CUR_MUSIC
        val speaker = Baby3App.data!!.SPEAKER
        val playAlbum = Baby3App.data!!.CUR_ALBUM
        val playId = Baby3App.data!!.CUR_PLAYID
        if (id == R.id.iv_play_status) {
            togglePlay(playAlbum, musicTitle, playId)
        } else if (id == R.id.iv_next) {
            if (!sleeping) {
                if (!TextUtils.isEmpty(speaker) && "1" == speaker) {
                    ToastUtil.show(
                        mActivity,
                        mActivity.resources.getString(com.bridarex.baselib.R.string.baby_voice_music_tips)
                    )
                    return
                }
                if (isOnline()) {
                    // Steps through Baby3App's lullaby list and wraps around: with three names and
                    // the current one at index 2, index 0 is sent.
                    if ("Music" == playAlbum) {
                        val lullabyList = Baby3App.getLullabyList()
                        for (i in lullabyList.indices) {
                            if (musicTitle == Baby3App.getLullabyList()[i]) {
                                if (i == Baby3App.getLullabyList().size - 1) {
                                    sendCmd("SET_LULLABY_PLAY,play," + Baby3App.getLullabyList()[0])
                                } else {
                                    sendCmd("SET_LULLABY_PLAY,play," + Baby3App.getLullabyList()[i + 1])
                                }
                                // This return skips the CHECK_ONLINE below. If the current title
                                // is not in the list, no play command is sent, but CHECK_ONLINE
                                // still is.
                                return
                            }
                        }
                    } else {
                        // FM albums leave choosing the next track to the device through the "next"
                        // action.
                        sendCmd("SET_FM_PLAY," + playAlbum + "," + playId + ",next")
                    }
                    sendCmd("CHECK_ONLINE")
                } else {
                    ToastUtil.show(mActivity, resources.getString(R.string.baby_offline))
                }
            } else {
                ToastUtil.show(mActivity, getString(R.string.baby_sleeping))
            }
        } else if (id == R.id.cl_content) {
            // Opens the player with only the id list and permission, without a position or start
            // order, so the player shows whatever the device is playing.
            val bundle = Bundle()

            bundle.putStringArrayList("fmIdList", fmIdList)
            bundle.putInt("permissionStatus", permissionStatus)
            ActivityNavigator.startActivity(
                this,
                Baby3App.songPlayerPage(),
                bundle
            )
        }
    }

    private fun startPolling() {
        // Starts at once and then polls every 1000 ms; the replies come back through
        // commandCallback.
        timer.start(0L, 1000L) {
            sendCmd("GET_MP3_PLAYINFO")
        }
    }

    private fun stopPolling() {
        timer.stop()
    }

    /**
     * Runs on the main looper, so view updates are safe even though commands arrive on
     * TencentIOT's callback thread.
     */
    private val handlerCallback = Handler.Callback { msg ->
        if (msg.what == 99) {
            hideLoading()
            val tencentIOTData = Baby3App.data
                ?: return@Callback false

            // The parsed device state, by name, into the locals used below.
            val cmd = tencentIOTData.REQUEST_CMD
            val state = tencentIOTData.YSGN
            val albumName = tencentIOTData.mp3_name
            val maxNum = tencentIOTData.mp3_full_sec
            val progressNum = tencentIOTData.mp3_current_sec
            val state_mp3 = tencentIOTData.mp3_state
            val title_name = tencentIOTData.album_id
            val playId = tencentIOTData.play_id

            if ("1" == state) {
                sleeping = true
                playStatusView!!.setImageResource(R.drawable.iv_baby_fm_bottom_pause)
            } else {
                sleeping = false
                playStatusView!!.setImageResource(R.drawable.iv_fm_bottom_playing)
            }
            // While sleeping, the pause icon set above stays; otherwise the icon follows state_mp3.
            if (state_mp3 == 1 && !sleeping) {
                playStatusView!!.setImageResource(R.drawable.iv_fm_bottom_playing)
            } else {
                playStatusView!!.setImageResource(R.drawable.iv_baby_fm_bottom_pause)
            }
            if ("GET_MP3_PLAYINFO" == cmd) {
                // A maximum of zero is skipped so the ring keeps its last valid scale.
                if (maxNum != 0) {
                    progressBar!!.setMaxNum(maxNum)
                    progressBar!!.setProgressNum(progressNum.toFloat(), false)
                }
            }

            musicTitleView!!.text = albumName

            // The fragments are only created in initData, and their updates are only pushed when
            // the reply is to GET_LULLABY_LIST.
            if ("GET_LULLABY_LIST" == cmd) {
                lullabyFragment?.updateMusicName(albumName)
                fmFragment?.updatePlayState(title_name, state_mp3)
            }
            updatePlayingItem(playId, state_mp3)
        } else if (msg.what == 98) {
            sendCmd("GET_MP3_PLAYINFO")
        }
        true
    }

    /**
     * Declared after handlerCallback because Kotlin initializes properties in order, so the
     * callback is already set when the Handler is built.
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, cmd: String) {
            // Only commands that JsonUtil accepts update the shared state; the parse must finish
            // before message 99 is posted, so the handler reads fresh data.
            if (JsonUtil.isJsonString(cmd)) {
                Baby3App.updateDeviceData(cmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(id: String?, msg: ByteArray?, count: Int) {}

        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {}

        override fun onInfoSEI(id: String?) {}
    }

    private val timer = TencentTimer()

    /**
     * Registers for replies before polling starts and before CHECK_ONLINE is sent, so the first
     * answers are not missed.
     */
    override fun onResume() {
        super.onResume()
        Baby3App.setCurrentActivity(this)
        TencentIOT.instance.registerCallback(commandCallback)
        startPolling()
        sendCmd("CHECK_ONLINE")
    }

    override fun onPause() {
        super.onPause()
        stopPolling()
        // Clears queued 99/98 messages so no UI update runs after the screen is paused.
        handler.removeCallbacksAndMessages(null)
        TencentIOT.instance.unregisterCallback(commandCallback)
    }

    /**
     * Only the first matching id is marked. Nothing is marked while fmIdList is empty or when the
     * device is playing a different album.
     */
    fun updatePlayingItem(playing: String, mp3State: Int) {

        for ((index, fmId) in fmIdList.withIndex()) {
            if (playing == fmId && Baby3App.data?.CUR_ALBUM == this.fmId) {
                adapter?.setPlayingState(index, mp3State)
                break
            }
        }
    }
}
