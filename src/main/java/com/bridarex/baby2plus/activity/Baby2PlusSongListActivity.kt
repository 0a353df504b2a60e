/*
 * Shows one FM album's voice list for the current camera device and mirrors the device's playback
 * state in a bottom bar. initData fetches the list over HTTP into fmList and fmIdList and builds
 * the adapter. While the screen is resumed, a timer asks the device for GET_MP3_PLAYINFO every
 * second. The IoT command callback lets Baby2PlusApp.parseCommand store each reply in
 * Baby2PlusApp.data, then posts message 99 so the bar and the highlighted row refresh on
 * the main thread. Taps on rows or on the bar become SET_FM_PLAY or SET_LULLABY_PLAY command
 * strings, each blocked while isSleeping is set or SPEAKER is "1".
 */
package com.bridarex.baby2plus.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.babyprotencent.bean.FMListBean
import com.bridarex.baby2.fragment.FmFragment
import com.bridarex.baby2.fragment.LullabyFragment
import com.bridarex.baselib.R as BaselibR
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
import com.chad.library.adapter.base.BaseQuickAdapter
import app.config.ServerConfig
import app.message.FmListAdapter
import com.bridarex.baselib.util.DeviceRequestParams
import java.io.IOException
import okhttp3.Call

class Baby2PlusSongListActivity : BaseActivity2() {
    private var recyclerView: RecyclerView? = null
    private var titleLayout: TitleLayout? = null
    private var progressBar: CricleProgressBarTextView? = null
    private var musicTitleView: TextView? = null
    private var playStatusView: ImageView? = null
    private var nextView: ImageView? = null
    private var contentLayout: ConstraintLayout? = null
    private var adapter: FmListAdapter? = null
    /**
     * Set only by message 99 from the device's sleepState; while true, every play, next and row
     * tap shows the baby_sleeping toast instead of sending a command.
     */
    private var isSleeping = false
    private var musicInfoFragment: FmFragment? = null
    private var lullabyListFragment: LullabyFragment? = null
    /**
     * Copied from the current camera in initData and passed unchanged to both fragments and to the
     * player screen.
     */
    private var permissionStatus = 0
    /**
     * Replaced by a copy of the server list on a successful load; the adapter is built on this
     * copy.
     */
    private var fmList: List<FMListBean.FMListDetailBean>? = ArrayList()
    /**
     * Voice ids in list order, so an index here matches the adapter row; updatePlayingItem uses it
     * to find which row is playing.
     */
    private val fmIdList = ArrayList<String?>()
    /**
     * The album this screen shows; only when the device's CUR_ALBUM equals it does a row get
     * marked as playing.
     */
    private var fmId: String? = ""

    /**
     * Invalid command strings are dropped; valid ones are parsed into shared state first, and only
     * then is message 99 posted, so the handler always reads the fresh mp3PlayInfo.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2PlusApp.updateDeviceData(requestCmd)
                // The handler is built on the main looper, so the view updates for 99 run on the
                // main thread whichever thread delivers the command.
                handler.sendEmptyMessage(99)
            }

        }
        override fun onDeviceMsgArrived(
            deviceId: String?, msgContent: ByteArray?, msgContentLen: Int
        ) {
        }

        override fun onInfoSEI(info: String?) {
        }

        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {
        }
    }

    private val playInfoTimer = TencentTimer()

    /**
     * Message 99 redraws the bar and the list from Baby2PlusApp.data. Message 98 just
     * requests new play info, which returns later as another 99.
     */
    private val messageCallback = object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                99 -> {
                    hideLoading()
                    val data = Baby2PlusApp.data
                    // No parsed info yet: the message is reported as unhandled and no view is
                    // touched.
                    if (data == null) {
                        return false
                    }
                    val cmdType = data.REQUEST_CMD
                    val sleepState = data.YSGN
                    val mp3Name = data.mp3_name
                    val maxNum = data.mp3_full_sec
                    val progressNum = data.mp3_current_sec
                    val mp3State = data.mp3_state
                    val lullabyInfo = data.album_id
                    val playId = data.play_id
                    if ("1" == sleepState) {
                        isSleeping = true
                        playStatusView!!.setImageResource(R.drawable.iv_baby_fm_bottom_pause)
                    } else {
                        isSleeping = false
                        playStatusView!!.setImageResource(R.drawable.iv_fm_bottom_playing)
                    }
                    // While sleeping, the pause icon set just above stays; otherwise the shown
                    // icon follows mp3State.
                    if (mp3State == 1 && !isSleeping) {
                        playStatusView!!.setImageResource(R.drawable.iv_fm_bottom_playing)
                    } else {
                        playStatusView!!.setImageResource(R.drawable.iv_baby_fm_bottom_pause)
                    }
                    // Progress comes only from play-info replies, and a maximum of 0 is skipped so
                    // the bar keeps its last range.
                    if ("GET_MP3_PLAYINFO" == cmdType && maxNum != 0) {
                        progressBar!!.setMaxNum(maxNum)
                        progressBar!!.setProgressNum(progressNum.toFloat(), false)
                    }
                    musicTitleView!!.text = mp3Name
                    // Only lullaby-list replies reach the two fragments.
                    if ("GET_LULLABY_LIST" == cmdType) {
                        musicInfoFragment?.updateMusicName(mp3Name)
                        lullabyListFragment?.updatePlayState(lullabyInfo, mp3State)
                    }
                    updatePlayingItem(playId, mp3State)
                }
                98 -> {
                    sendCommand("GET_MP3_PLAYINFO")
                }
            }
            return true
        }
    }
    private val handler = Handler(Looper.getMainLooper(), messageCallback)

    private fun isOnline(): Boolean = true

    /**
     * Requires a non-null fmId; initData calls this only after checking that deviceId and fmId are
     * non-empty.
     */
    private fun loadFmList(deviceId: String, fmId: String?) {
        val url = ServerConfig.getServerPath("app/baby/fm/v20201030/getFmVoiceInfos", 260)
        OkHttp3Utils.getInstance().post(
            url,
            UrlParamUtil.toDataMap(DeviceRequestParams.signFmPage(deviceId, "100", "0", fmId!!)),
            object : HttpCallback<FMListBean?>() {
                override fun onSuccess(response: FMListBean?) {
                    if (response == null) {
                        ToastUtil.show(activity, activity.resources.getString(R.string.failed_to_get_data))
                        return
                    }
                    // An is_success of 500713 sends the user to login, 1 means data arrived, and
                    // any other value is shown as an error code toast.
                    if (500713 == response.is_success) {
                        Router.jumpToLogin(activity, true, true)
                    } else if (1 == response.is_success) {
                        fmList = response.data
                        fmList = fmList?.toList() //复制一份列表数据
                        // Ids are appended, not replaced, so fmIdList keeps every id loaded so far
                        // in this activity.
                        fmList?.forEach {
                            fmIdList.add(it?.voiceId)
                        }
                        // The adapter is built after fmIdList is filled, so the updatePlayingItem
                        // call inside setupRecyclerView can mark the playing row at once.
                        setupRecyclerView()
                    } else {
                        ToastUtil.showErrorCode(activity, response.is_success)
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        ToastUtil.show(activity, activity.resources.getString(R.string.failed_to_get_data))
                    }
                }
            })
    }

    private fun setupRecyclerView() {
        adapter = FmListAdapter(fmList)
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.adapter = adapter
        adapter?.setOnItemChildClickListener { baseQuickAdapter, view, i -> onItemChildClick(baseQuickAdapter, view, i) }
        // Highlights the playing row at once from the last known state instead of waiting for the
        // next poll.
        val data = Baby2PlusApp.data
        if (data != null) {
            updatePlayingItem(data.play_id, data.mp3_state)
        }
    }

    /**
     * Row taps are read through the adapter's own data list, so index i matches the tapped row.
     */
    private fun onItemChildClick(baseQuickAdapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
        val fmData = (baseQuickAdapter as FmListAdapter).data
        when (view.id) {
            R.id.parentLayout -> {
                if (isSleeping) {
                    ToastUtil.showDefault(activity, getString(R.string.baby_sleeping))
                    return
                }
                val data = Baby2PlusApp.data
                // A SPEAKER value of "1" blocks music playback and shows baby_voice_music_tips
                // instead.
                if (data != null && "1" == data.SPEAKER) {
                    ToastUtil.showDefault(activity, activity.resources.getString(BaselibR.string.baby_voice_music_tips))
                    return
                }
                // For example, fmId "12" and voiceId "7" give "SET_FM_PLAY,12,7,play". The player
                // screen receives this string as setOrder rather than having it sent here.
                val cmd = "SET_FM_PLAY," + fmData[i].fmId + "," + fmData[i].voiceId + ",play"
                val bundle = Bundle()
                bundle.putInt("position", i)
                bundle.putString("setOrder", cmd)
                bundle.putStringArrayList("fmIdList", fmIdList)
                bundle.putString("musicName", fmData[i].voiceName)
                bundle.putString("VoiceImgPath", fmData[i].voiceImgPath)
                bundle.putBoolean("isFm", true)
                bundle.putInt("permissionStatus", permissionStatus)
                ActivityNavigator.start(this, Baby2PlusApp.songPlayerPage(), bundle)
            }

            R.id.item_play_status_pro -> {
                togglePlay(fmData[i].fmId, fmData[i].voiceName, fmData[i].voiceId)
            }
        }
    }

    fun onBackClick(view: View) {
        finish()
    }

    /**
     * Returns silently until play info has arrived, then applies the same sleep and speaker guards
     * as the other tap handlers before building a command.
     */
    private fun togglePlay(album: String?, musicName: String?, playId: String?) {
        val data = Baby2PlusApp.data ?: return
        val speaker = data.SPEAKER
        val musicState = data.MusicState
        if (isSleeping) {
            ToastUtil.showDefault(this, getString(R.string.baby_sleeping))
            return
        }
        if (!TextUtils.isEmpty(speaker) && "1" == speaker) {
            ToastUtil.showDefault(this, resources.getString(BaselibR.string.baby_voice_music_tips))
            return
        }
        if (isOnline()) {
            // While music is playing, a lullaby is paused by name. An FM voice is paused only if
            // it is the current one; any other voice is played. For example, album "42", playId
            // "7" and CUR_PLAYID "7" give "SET_FM_PLAY,42,7,pause", while CUR_PLAYID "9" gives
            // "...,7,play". When nothing is playing, the command always plays.
            val cmd =  if ("1" == musicState) {
                if ("Music" == album) {
                    "SET_LULLABY_PLAY,pause,$musicName"
                } else {
                    if (playId != data.CUR_PLAYID) {
                        "SET_FM_PLAY,$album,$playId,play"
                    } else {
                        "SET_FM_PLAY,$album,$playId,pause"
                    }
                }
            } else {
                if ("Music" == album) {
                    "SET_LULLABY_PLAY,play,$musicName"
                } else {
                    "SET_FM_PLAY,$album,$playId,play"
                }
            }
            sendCommand(cmd)
            // A CHECK_ONLINE request follows every control command.
            sendCommand("CHECK_ONLINE")
        } else {
            ToastUtil.showDefault(this, resources.getString(R.string.baby_offline))
        }
    }

    /**
     * Sends to the product and device currently held in Baby2PlusApp.
     */
    private fun sendCommand(command: String) {
        TencentIOT.getInstance().sendCmdSync(
            Baby2PlusApp.productId,
            Baby2PlusApp.deviceName,
            command,
            0
        )
    }

    private fun startPolling() {
        // Fires immediately and then every 1000 ms until stopPolling; each reply comes back
        // through commandCallback as message 99.
        playInfoTimer.start(0, 1000) {
            sendCommand("GET_MP3_PLAYINFO")
        }
    }

    private fun stopPolling() {
        playInfoTimer.stop()
    }

    /**
     * Finds the first index whose id equals playId, and marks that row with state only if the
     * device's CUR_ALBUM is this screen's fmId. For example, fmIdList ["a","b","c"] with playId
     * "b" marks row 1. The return leaves the whole method because forEachIndexed is inline.
     */
    fun updatePlayingItem(playId: String, state: Int) {
        fmIdList.forEachIndexed { index, value ->
            if (playId == value) {
                val data = Baby2PlusApp.data
                if (data?.CUR_ALBUM == fmId) {
                    adapter?.setPlayingState(index, state)
                    return
                }
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.baby2plus_activity_song_list

    /**
     * Uses the views bound in initView through !!, and requires a current camera and intent
     * extras; a missing one throws.
     */
    override fun initData() {
        super.initData()
        val camera = Baby2PlusApp.camera
        val bundle = intent.extras
        val deviceId = camera!!.deviceId
        permissionStatus = camera.permissionStatus
        fmId = bundle!!.getString("fmId")
        val name = bundle.getString("name")
        if (!TextUtils.isEmpty(name)) {
            titleLayout!!.setMiddleText(name)
        }
        val data = Baby2PlusApp.data
        if (data != null) {
            musicTitleView!!.text = data.CUR_MUSIC
        }
        // Without both ids no request is made and the list stays empty.
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(fmId)) {
            loadFmList(deviceId, fmId)
        }
        progressBar!!.setProgressNum(0f, false)
        playStatusView!!.setOnClickListener(this)
        nextView!!.setOnClickListener(this)
        contentLayout!!.setOnClickListener(this)
        // Both fragments are created here and receive updates in message 99, but this class never
        // attaches them.
        musicInfoFragment = FmFragment.create(permissionStatus, Baby2PlusApp)
        lullabyListFragment = LullabyFragment.create(camera.deviceId, permissionStatus, Baby2PlusApp)
    }

    override fun initView() {
        super.initView()
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        titleLayout = findViewById<TitleLayout>(R.id.tl_title)
        progressBar = findViewById<CricleProgressBarTextView>(R.id.progress_bar)
        musicTitleView = findViewById<TextView>(R.id.tv_music_title)
        playStatusView = findViewById<ImageView>(R.id.iv_play_status)
        contentLayout = findViewById<ConstraintLayout>(R.id.cl_content)
        nextView = findViewById<ImageView>(R.id.iv_next)

        titleLayout?.setOnLeftViewClickListener {
            onBackClick(it)
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)
        val idx = view.id
        // Bar taps do nothing until play info has arrived, because they act on the device's
        // current album and id.
        val data = Baby2PlusApp.data ?: return
        val mp3Name = data.CUR_MUSIC
        val speaker = data.SPEAKER
        val album = data.CUR_ALBUM
        val playId = data.CUR_PLAYID
        if (idx == R.id.iv_play_status) {
            togglePlay(album, mp3Name, playId)
        } else if (idx == R.id.iv_next) {
            if (isSleeping) {
                ToastUtil.showDefault(activity, getString(R.string.baby_sleeping))
                return
            }
            if (!TextUtils.isEmpty(speaker) && "1" == speaker) {
                ToastUtil.showDefault(activity, activity.resources.getString(BaselibR.string.baby_voice_music_tips))
                return
            }
            if (isOnline()) {
                // The lullaby "next" wraps around Baby2PlusApp.getLullabyList(). With three names and
                // the current one at index 2, it plays index 0, otherwise i + 1. A match returns
                // before CHECK_ONLINE is sent. If the name is not in the list, no play command is
                // sent and only CHECK_ONLINE goes out.
                if ("Music" == album) {
                    for (i in 0 until Baby2PlusApp.getLullabyList().size) {
                        if (mp3Name == Baby2PlusApp.getLullabyList()[i]) {
                            if (i == (Baby2PlusApp.getLullabyList().size
                                    - 1)
                            ) {
                                sendCommand("SET_LULLABY_PLAY,play," + Baby2PlusApp.getLullabyList()[0])
                            } else {
                                sendCommand("SET_LULLABY_PLAY,play," + Baby2PlusApp.getLullabyList()[i + 1])
                            }
                            return
                        }
                    }
                } else {
                    // For FM albums the device picks the next voice itself.
                    sendCommand("SET_FM_PLAY,$album,$playId,next")
                }
                sendCommand("CHECK_ONLINE")
            } else {
                ToastUtil.showDefault(activity, resources.getString(R.string.baby_offline))
            }
        } else if (idx == R.id.cl_content) {
            // Unlike a row tap, this opens the player with only the id list and permission, with
            // no position or command.
            val bundle = Bundle()
            bundle.putStringArrayList("fmIdList", fmIdList)
            bundle.putInt("permissionStatus", permissionStatus)
            ActivityNavigator.start(this, Baby2PlusApp.songPlayerPage(), bundle)
        }
    }

    override fun onPause() {
        super.onPause()
        // Polling stops first, then any queued 98 or 99 messages are cleared, then the callback is
        // removed, so no refresh runs against the hidden screen.
        stopPolling()
        handler.removeCallbacksAndMessages(null)
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        Baby2PlusApp.setCurrentActivity(this)
        // Registers before polling starts, so the first GET_MP3_PLAYINFO reply has a listener.
        TencentIOT.getInstance().registerCallback(commandCallback)
        startPolling()
        sendCommand("CHECK_ONLINE")
    }
}
