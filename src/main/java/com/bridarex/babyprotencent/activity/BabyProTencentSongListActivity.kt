/*
 * Shows the voice items of one FM album for the current device and sends play, pause and next
 * commands to the device through TencentIOT. onPostInit posts a request for the album's items, and
 * a successful reply builds the RecyclerView adapter and a parallel list of voice ids. While the
 * screen is resumed, a timer keeps sending GET_MP3_PLAYINFO. Each JSON reply goes into
 * BabyProTencentApp.updateDeviceData, and then message 99 on the main-thread handler redraws the
 * title, progress, play icon and highlighted row from BabyProTencentApp.data. Every control reads
 * that shared device state, and the controls refuse to act while the baby is marked sleeping or
 * SPEAKER is "1".
 */
package com.bridarex.babyprotencent.activity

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
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.babyprotencent.bean.FMListBean
import com.bridarex.babyprotencent.fragment.BabyProTencentMusicFragment
import com.bridarex.babyprotencent.fragment.FmFragment
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.utils.TencentTimer
import app.message.FmListAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import app.config.ServerConfig
import java.io.IOException
import okhttp3.Call

/**
 * onPostInit dereferences the view fields with !!, so it depends on onLayoutInit having filled
 * them first.
 */
class BabyProTencentSongListActivity : BaseActivity2() {

    private var recyclerView: RecyclerView? = null
    private var adapter: FmListAdapter? = null
    private var titleLayout: TitleLayout? = null
    private var progressBar: CricleProgressBarTextView? = null
    private var musicTitleView: TextView? = null
    /**
     * Set only by message 99 from YSGN ("1" means sleeping); while true, the row, play and next
     * controls show a toast instead of sending anything.
     */
    private var isSleeping: Boolean = false
    private var playStatusView: ImageView? = null
    private var nextView: ImageView? = null
    private var contentLayout: ConstraintLayout? = null
    private var songFragment: BabyProTencentMusicFragment? = null
    private var playerFragment: FmFragment? = null
    /**
     * Copied from the camera in onPostInit and passed to both fragments and to the player
     * activity.
     */
    private var permissionStatus = 0
    private var fmList: List<FMListBean.FMListDetailBean>? = ArrayList()
    /**
     * Voice ids in list order, so after one load index i here is row i of the adapter;
     * updatePlayingItem depends on this.
     */
    private val fmIdList = ArrayList<String?>()
    /**
     * Album id this screen was opened for; updatePlayingItem compares it with the device's
     * CUR_ALBUM.
     */
    private var fmId: String? = ""


    /**
     * Only commandRequest reacts, and only to JSON payloads; other text is dropped. It stores the
     * payload and leaves all view work to the main-looper handler through message 99.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(id: String?) {}
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                BabyProTencentApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }
        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, channel: Int) {}
        override fun avDataRecvHandle(id: String?, data: ByteArray?, channel: Int) {}
    }


    private val timer = TencentTimer()

    /**
     * Message 99 rebuilds the UI from BabyProTencentApp.data; the handler returns false without
     * touching views if that data is null.
     */
    private val handler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            99 -> {
                dismissLoading()
                val bean = BabyProTencentApp.data ?: return@Handler false
                val component2 = bean.REQUEST_CMD
                val component27 = bean.YSGN
                val component40 = bean.mp3_name
                val component69 = bean.mp3_full_sec
                val component70 = bean.mp3_current_sec
                val current_playstatus = bean.mp3_state
                val component77 = bean.album_id
                val component78 = bean.play_id
                // YSGN "1" marks sleeping, and the flag set here guards the click handlers.
                if ("1" == component27){
                    isSleeping = true
                    playStatusView!!.setImageResource(R.drawable.iv_baby_fm_bottom_pause)
                }else{
                    isSleeping = false
                    playStatusView!!.setImageResource(R.drawable.iv_fm_bottom_playing)
                }
                // While sleeping, the pause icon set just above stays; otherwise the shown icon
                // follows the play status.
                if (current_playstatus == 1 && !isSleeping){
                    playStatusView!!.setImageResource(R.drawable.iv_fm_bottom_playing)
                }else{
                    playStatusView!!.setImageResource(R.drawable.iv_baby_fm_bottom_pause)
                }

                // Progress is set only for GET_MP3_PLAYINFO replies with a non-zero length, so the
                // bar never gets a max of 0; e.g. full 200, current 50 gives max 200, progress 50.
                if ("GET_MP3_PLAYINFO" == component2){
                    if (0 != component69) {
                        progressBar!!.setMaxNum(component69.toFloat())
                        progressBar!!.setProgressNum(component70.toFloat(),false)
                    }
                }
                musicTitleView!!.text = component40

                // A lullaby-list reply moves the selection in the song fragment by name and in the
                // FM fragment by album id.
                if ("GET_LULLABY_LIST" == component2){
                    songFragment?.selectMusic(component40)
                    playerFragment?.let {
                        it.selectFm(component77,current_playstatus)
                    }
                }
                // Runs for every message 99, so the highlighted row follows play_id and mp3_state
                // on each poll.
                updatePlayingItem(component78,current_playstatus)
            }

            98 -> sendCommand("GET_MP3_PLAYINFO")
        }
        true
    }

    // Online state is not checked here
    private fun isOnline(): Boolean {
        return true
    }

    /**
     * fmId must be non-null because of the !!; onPostInit calls this only after checking that it
     * is not empty.
     */
    private fun loadFmList(deviceID: String, fmId: String?) {
        val url = ServerConfig.getServerPath("app/baby/fm/v20201030/getFmVoiceInfos", 260)
        val okHttp3Utils = OkHttp3Utils.getInstance()

        okHttp3Utils.post(url, UrlParamUtil.toDataMap(DeviceRequestParams.signFmPage(deviceID,"100", "0", fmId!!)),
            object : JsonCallback<FMListBean>() {
                override fun onError(call: Call, e: IOException) {
                    ToastUtil.showCenter(currentActivity, currentActivity.resources.getString(R.string.failed_to_get_data))
                }

                override fun onSuccess(bean: FMListBean?) {
                    if(bean == null){
                        ToastUtil.showCenter(currentActivity, currentActivity.resources.getString(R.string.failed_to_get_data))
                        return
                    }
                    // 500713 sends the user to login, 1 means success, and any other code is shown
                    // as an error toast.
                    when(bean.is_success){
                        500713 -> Router.jumpToLogin(currentActivity, true, true)
                        1 -> {
                            fmList = bean.data
                            // Keeps a mutable copy of the list the response gave.
                            fmList = fmList?.toMutableList()
                            // fmIdList is filled before the list is built, so the playing-item
                            // lookup inside initList finds this load's ids.
                            fmList?.let {
                                for (item in it){
                                    fmIdList.add(item?.voiceId)
                                }
                            }
                            initList()
                        }
                        else -> {
                            ToastUtil.showErrorCode(currentActivity,bean.is_success)
                        }
                    }
                }
            })
    }

    private fun initList() {
        // Builds a new adapter on each call; child clicks go to onItemChildClick.
        adapter = FmListAdapter(fmList)
        recyclerView!!.layoutManager = LinearLayoutManager(currentActivity, RecyclerView.VERTICAL, false)
        recyclerView!!.adapter = adapter
        adapter!!.setOnItemChildClickListener { adapter1, view, i -> onItemChildClick(adapter1, view, i) }
        //设置当前正在播放的item
        if (BabyProTencentApp.data != null) {
            // Highlights the playing row at once from the cached device state instead of waiting
            // for the next poll.
            updatePlayingItem(BabyProTencentApp.data!!.play_id, BabyProTencentApp.data!!.mp3_state)
        }
    }

    private fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
        val list = (adapter as FmListAdapter).data
        // A tap on the row opens the player screen with a prepared command instead of sending it
        // from here, e.g. fmId "12", voiceId "34" gives "SET_FM_PLAY,12,34,play".
        if (view.id == R.id.parentLayout) {
            if (isSleeping) {
                ToastUtil.showDefault(currentActivity, getString(R.string.baby_sleeping))
                return
            }
            if (BabyProTencentApp.data != null && "1" == BabyProTencentApp.data!!.SPEAKER) {
                ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(com.bridarex.baselib.R.string.baby_voice_music_tips))
                return
            }
            val msg = ("SET_FM_PLAY," + (list[i] as FMListBean.FMListDetailBean).fmId) + "," + (list[i] as FMListBean.FMListDetailBean).voiceId + "," + "play"
            val bundle = Bundle()
            bundle.putInt("position", i)
            bundle.putString("setOrder", msg)
            bundle.putStringArrayList("fmIdList", fmIdList)
            bundle.putString("musicName", (list[i] as FMListBean.FMListDetailBean).voiceName)
            bundle.putString("VoiceImgPath", (list[i] as FMListBean.FMListDetailBean).voiceImgPath)
            bundle.putBoolean("isFm", true)
            bundle.putInt("permissionStatus", permissionStatus)
            ActivityNavigator.startActivity(this, BabyProTencentSongPlayerActivity::class.java, bundle)
        } else if (view.id == R.id.item_play_status_pro) {
            togglePlay((list[i] as FMListBean.FMListDetailBean).fmId, (list[i] as FMListBean.FMListDetailBean).voiceName, (list[i] as FMListBean.FMListDetailBean).voiceId)
        }
    }

    fun onBackClicked(view: View?) {
        finish()
    }

    /**
     * Does nothing when no device state has arrived. MusicState "1" means playing, and the fmId
     * "Music" selects the lullaby command form instead of the FM form.
     */
    private fun togglePlay(fmId: String?, musicName: String?, voiceId: String?) {
        if(BabyProTencentApp.data == null) return
        val SPEAKER = BabyProTencentApp.data!!.SPEAKER
        val play_state = BabyProTencentApp.data!!.MusicState
        var msg: String?
        if(!isSleeping) {
            if (!TextUtils.isEmpty(SPEAKER) && SPEAKER == "1") {
                ToastUtil.showDefault(this, resources.getString(com.bridarex.baselib.R.string.baby_voice_music_tips))
                return
            }
            if (isOnline()) {
                if ("1" == play_state) {
                    if ("Music" == fmId) {
                        msg = "SET_LULLABY_PLAY,pause,$musicName"
                    } else {
                        // While playing, the voice that is already current is paused and any other
                        // voice is started.
                        msg = if (voiceId != BabyProTencentApp.data!!.CUR_PLAYID) {
                            "SET_FM_PLAY," + fmId + "," + voiceId + "," + "play"
                        } else {
                            "SET_FM_PLAY," + fmId + "," + voiceId + "," + "pause"
                        }
                    }
                } else {
                    msg = if ("Music" == fmId) {
                        "SET_LULLABY_PLAY,play,$musicName"
                    } else {
                        "SET_FM_PLAY," + fmId + "," + voiceId + "," + "play"
                    }
                }
                // CHECK_ONLINE always follows the play or pause command.
                sendCommand(msg)
                sendCommand("CHECK_ONLINE")
            } else {
                ToastUtil.showDefault(this, resources.getString(R.string.baby_offline))
            }
        }else{
            ToastUtil.showDefault(this, getString(R.string.baby_sleeping))
        }

    }

    /**
     * Every command goes to the product and device names held by BabyProTencentApp; the reply
     * comes back through commandCallback.
     */
    private fun sendCommand(msg: String) {
        TencentIOT.getInstance().sendCmdSync(BabyProTencentApp.productId,BabyProTencentApp.deviceName, msg, 0)
    }

    private fun startPolling() {
        // Each timer tick asks for play info, and each answer ends in message 99.
        timer.start(0,1000) { pollPlayInfo() }
    }

    private fun pollPlayInfo() {
        sendCommand("GET_MP3_PLAYINFO")
    }

    private fun stopPolling() {
        timer.stop()
    }

    /**
     * Marks the first row whose voice id equals playId, but only when the device's current album
     * is this screen's album. The method stops at that match even if the adapter is not built yet,
     * and it changes nothing when no id matches.
     */
    fun updatePlayingItem(playId: String, isPlay: Int) {
        for (i in fmIdList.indices) {
            if (playId == fmIdList[i]) {
                if (BabyProTencentApp.data?.CUR_ALBUM == fmId) {
                    if (adapter != null) {
                        adapter!!.setPlayingState(i, isPlay)
                    }
                    return
                }
            }
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.babyprotencent_activity_song_list
    }

    override fun onPostInit() {
        super.onPostInit()
        val camera = BabyProTencentApp.camera
        val extras = intent.extras
        val deviceId = camera!!.deviceId
        permissionStatus = camera.permissionStatus
        // extras must be present because of the !!; "fmId" picks the album and "name", if not
        // empty, becomes the title.
        fmId = extras!!.getString("fmId")
        val name = extras.getString("name")
        if (!TextUtils.isEmpty(name)) {
            titleLayout!!.setMiddleText(name)
        }
        if (BabyProTencentApp.data != null) {
            musicTitleView!!.text = BabyProTencentApp.data!!.CUR_MUSIC
        }
        // The list is requested only when both the device id and the album id are present.
        if(!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(fmId)) {
            loadFmList(deviceId, fmId)
        }
        progressBar!!.setProgressNum(0f, false)

        playStatusView!!.setOnClickListener(this)
        nextView!!.setOnClickListener(this)
        contentLayout!!.setOnClickListener(this)

        // Both fragments are created here so that the GET_LULLABY_LIST branch of message 99 has
        // targets to update.
        songFragment = BabyProTencentMusicFragment.newInstance(permissionStatus)
        playerFragment = FmFragment.newInstance(camera.deviceId,permissionStatus)
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        recyclerView = findViewById(R.id.recyclerView)
        titleLayout = findViewById(R.id.tl_title)
        progressBar = findViewById(R.id.progress_bar)
        musicTitleView = findViewById(R.id.tv_music_title)
        playStatusView = findViewById(R.id.iv_play_status)
        contentLayout = findViewById(R.id.cl_content)
        nextView = findViewById(R.id.iv_next)
        // The title's left view runs onBackClicked, which closes the screen.
        titleLayout?.setOnLeftViewClickListener{
            onBackClicked(it)
        }
    }

    override fun isImmersiveEnabled(): Boolean {
        return false
    }

    override fun onClick(view: View) {
        super.onClick(view)

        // Every button works on the device's current track (CUR_MUSIC, CUR_ALBUM, CUR_PLAYID), not
        // on a row, and does nothing before device state exists.
        if(BabyProTencentApp.data == null) return
        val music = BabyProTencentApp.data!!.CUR_MUSIC
        val SPEAKER = BabyProTencentApp.data!!.SPEAKER
        val fmId = BabyProTencentApp.data!!.CUR_ALBUM
        val voiceId = BabyProTencentApp.data!!.CUR_PLAYID
        when (view.id) {
            R.id.iv_play_status -> {
                togglePlay(fmId, music, voiceId)
            }
            R.id.iv_next -> {
                if(isSleeping){
                    ToastUtil.showDefault(currentActivity, getString(R.string.baby_sleeping))
                    return
                }
                if (!TextUtils.isEmpty(SPEAKER) && SPEAKER == "1") {
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(com.bridarex.baselib.R.string.baby_voice_music_tips))
                    return
                }
                if (isOnline()) {
                    // For lullabies, the track after the current one is found in
                    // BabyProTencentApp.getLullabyList, wrapping to the first after the last: with
                    // 3 names and the current at index 2, index 0 is sent. If the current name is
                    // not in the list, only CHECK_ONLINE is sent.
                    if ("Music" == fmId) {
                        for (i in 0 until BabyProTencentApp.getLullabyList().size) {
                            if (music == BabyProTencentApp.getLullabyList()[i]) {
                                if (i == BabyProTencentApp.getLullabyList().size - 1) {
                                    // This return skips the CHECK_ONLINE below, which only the FM
                                    // path and the not-found case reach.
                                    sendCommand("SET_LULLABY_PLAY,play," + BabyProTencentApp.getLullabyList()[0].toString())
                                    return
                                } else {
                                    sendCommand("SET_LULLABY_PLAY,play," + BabyProTencentApp.getLullabyList()[i + 1])
                                    return
                                }
                            }
                        }
                    } else {
                        // For FM the device picks the next item itself from the "next" action.
                        sendCommand("SET_FM_PLAY,$fmId,$voiceId,next")
                    }
                    sendCommand("CHECK_ONLINE")
                } else {
                    ToastUtil.showDefault(currentActivity, resources.getString(R.string.baby_offline))
                }
            }
            // Opens the player with only the id list and permission, without a position or
            // command.
            R.id.cl_content -> {
                val bundle = Bundle()
                bundle.putStringArrayList("fmIdList", fmIdList)
                bundle.putInt("permissionStatus",permissionStatus)
                ActivityNavigator.startActivity(this, BabyProTencentSongPlayerActivity::class.java, bundle)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stopping the timer, clearing queued messages and unregistering the callback together
        // keep device replies from updating this screen while it is paused.
        stopPolling()
        handler.removeCallbacksAndMessages(null)
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        BabyProTencentApp.setCurrentActivity(this)
        // Mirror of onPause: the callback is registered before polling starts so that the first
        // replies are received.
        TencentIOT.getInstance().registerCallback(commandCallback)
        startPolling()
        sendCommand("CHECK_ONLINE")
    }

}
